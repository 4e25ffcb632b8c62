/*
 * Writes one byte range of a file from an input stream. It blocks until the range is full, the
 * stream ends, an error occurs or stop() is called. saveData opens the file for random access at
 * startPos, reports start, each write and the end through the listener, and closes the file before
 * the end callback. stop() only sets a flag that is checked between reads, so the loop notices it
 * only after a blocked read returns.
 */
package com.brarano.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;

/**
 * 将下载的数据写入文件中的指定区间
 */
public class FileSaver {

    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * 文件的完整路径
     */
    private String mFilePath;
    /**
     * 数据块的大小
     */
    private long mBlockSize;
    /**
     * 数据块的结束位置（不包含）
     */
    private long mEndPos;
    private OnFileSaveListener mOnFileSaveListener;
    /**
     * 是否未在保存数据
     */
    private volatile boolean mIsStopped = true;
    /**
     * 是否要求停止
     */
    private volatile boolean mIsNeedStop = false;

    public FileSaver(String filePath, long blockSize, long endPos) {
        mFilePath = filePath;
        mBlockSize = blockSize;
        mEndPos = endPos;
    }

    public void setOnFileSaveListener(OnFileSaveListener onFileSaveListener) {
        mOnFileSaveListener = onFileSaveListener;
    }

    /**
     * 从startPos开始保存数据，直到数据块结束、数据流结束或者被停止，阻塞执行
     */
    public void saveData(InputStream inputStream, long startPos) {
        // Both flags are reset on each call, so a saver can be run again for a later attempt after
        // an earlier one ended.
        mIsNeedStop = false;
        mIsStopped = false;
        int downloadedSize = 0;
        boolean result = false;
        Exception exception = null;
        RandomAccessFile randomAccessFile = null;
        try {
            File saveFile = new File(mFilePath);
            File parentFile = saveFile.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            randomAccessFile = new RandomAccessFile(saveFile, "rw");
            // Seeking past the current file length is allowed, so blocks can be written in any
            // order.
            randomAccessFile.seek(startPos);
            if (mOnFileSaveListener != null) {
                mOnFileSaveListener.onSaveDataStart();
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            long pos = startPos;
            int len = 0;
            // The loop reads only while pos is below mEndPos, so a range that is already full on
            // entry writes nothing and counts as success.
            while (!mIsNeedStop && pos < mEndPos && (len = inputStream.read(buffer)) != -1) {
                // 不写超出数据块的数据
                if (pos + len > mEndPos) {
                    // The last read is clipped to the range. For example, with mEndPos 1000, pos
                    // 996 and 8192 bytes read, only 4 bytes are written and the rest are
                    // discarded.
                    len = (int) (mEndPos - pos);
                }
                randomAccessFile.write(buffer, 0, len);
                pos += len;
                downloadedSize += len;
                if (mOnFileSaveListener != null) {
                    mOnFileSaveListener.onSavingData(len, mBlockSize);
                }
            }
            // 数据块写完；数据流在数据块结束前断开按网络异常处理
            result = pos >= mEndPos;
            // A stop leaves len at the last count rather than -1, so it ends with result false and
            // no exception. Only an early end of stream becomes an error.
            if (!result && len == -1) {
                exception = new SocketException("数据流提前结束");
            }
        } catch (Exception e) {
            exception = e;
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The flag is set before the end callback, so the listener already sees isStopped() as
            // true.
            mIsStopped = true;
            if (mOnFileSaveListener != null) {
                mOnFileSaveListener.onSaveDataEnd(downloadedSize, result, exception);
            }
        }
    }

    public boolean isStopped() {
        // This is also true right after stop() is requested, while the loop may still be waiting
        // on its current read.
        return mIsStopped || mIsNeedStop;
    }

    public void stop() {
        mIsNeedStop = true;
    }

    /**
     * 保存数据的监听
     */
    public interface OnFileSaveListener {

        /**
         * 开始保存
         */
        void onSaveDataStart();

        /**
         * 正在保存
         *
         * @param increaseSize 本次写入的大小
         * @param totalSize    数据块的大小
         */
        void onSavingData(int increaseSize, long totalSize);

        /**
         * 保存结束
         *
         * @param downloadedSize 本次保存的大小
         * @param result         是否正常结束
         * @param ex             异常，停止时为null
         */
        void onSaveDataEnd(int downloadedSize, boolean result, Exception ex);
    }
}
