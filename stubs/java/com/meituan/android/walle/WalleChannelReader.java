// Stand-in for Walle (com.meituan.android.walle), a library no registry serves; written from its callers.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the channel written into the app's APK: the JSON {"channel":"..."} stored under id
 * 0x71777777 in the APK Signing Block that sits just before the zip central directory.
 * Gives null when the file is not such an APK or holds no channel.
 */
public final class WalleChannelReader {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;

    private WalleChannelReader() {
    }

    public static String getChannel(Context context) {
        try {
            File apk = new File(context.getApplicationInfo().sourceDir);
            String json = readChannelBlock(apk);
            if (json == null) {
                return null;
            }
            String channel = new JSONObject(json).optString("channel", null);
            return channel == null || channel.length() == 0 ? null : channel;
        } catch (Exception e) {
            return null;
        }
    }

    private static String readChannelBlock(File apk) throws Exception {
        if (!apk.isFile()) {
            return null;
        }
        RandomAccessFile raf = new RandomAccessFile(apk, "r");
        try {
            long size = raf.length();
            // end of central directory: signature 0x06054b50, at least 22 bytes from the end
            int tail = (int) Math.min(size, 22 + 0xFFFF);
            byte[] buf = new byte[tail];
            raf.seek(size - tail);
            raf.readFully(buf);
            ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
            int eocd = -1;
            for (int i = tail - 22; i >= 0; i--) {
                if (b.getInt(i) == 0x06054b50) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                return null;
            }
            long cdOffset = b.getInt(eocd + 16) & 0xFFFFFFFFL;
            if (cdOffset < 32) {
                return null;
            }
            // block footer: size (8) + magic "APK Sig Block 42" (16)
            byte[] footer = new byte[24];
            raf.seek(cdOffset - 24);
            raf.readFully(footer);
            ByteBuffer f = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN);
            if (f.getLong(8) != 0x20676953204b5041L || f.getLong(16) != 0x3234206b636f6c42L) {
                return null;
            }
            long blockSize = f.getLong(0);
            long start = cdOffset - blockSize - 8;
            if (blockSize < 24 || start < 0) {
                return null;
            }
            byte[] pairs = new byte[(int) (blockSize - 24)];
            raf.seek(start + 8);
            raf.readFully(pairs);
            ByteBuffer p = ByteBuffer.wrap(pairs).order(ByteOrder.LITTLE_ENDIAN);
            while (p.remaining() >= 12) {
                long len = p.getLong();
                int id = p.getInt();
                int valueLen = (int) (len - 4);
                if (valueLen < 0 || valueLen > p.remaining()) {
                    return null;
                }
                if (id == CHANNEL_BLOCK_ID) {
                    byte[] value = new byte[valueLen];
                    p.get(value);
                    return new String(value, "UTF-8");
                }
                p.position(p.position() + valueLen);
            }
            return null;
        } finally {
            raf.close();
        }
    }
}
