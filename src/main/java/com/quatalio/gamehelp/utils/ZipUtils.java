/*
 * Unpacks a downloaded game archive into a folder under Contants.ZIP_PATH named by folderName,
 * keeping the archive's directory layout. It returns the path of the first extracted file whose
 * name ends in ".apk", and throws if there is none.
 */
package com.quatalio.gamehelp.utils;

import com.quatalio.gamehelp.contents.Contants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded game archive (.zip/.kpk) for ZipManager.
 */
public class ZipUtils {

    /**
     * 解压到 ZIP_PATH/folderName，返回其中apk的路径
     *
     * @param zipPath    压缩包路径
     * @param folderName 解压目录名（游戏id）
     */
    public static String UnZipFolder(String zipPath, String folderName) throws Exception {
        // Entries resolve relative to this folder, so "x/game.apk" becomes
        // ZIP_PATH/folderName/x/game.apk.
        File folder = new File(Contants.ZIP_PATH + File.separator + folderName);
        String apkPath = null;
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry zipEntry;
            byte[] buffer = new byte[8192];
            // getNextEntry returns null at the end of the archive.
            while ((zipEntry = inZip.getNextEntry()) != null) {
                File file = new File(folder, zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Entries can arrive without directory entries for their parents, so the parent
                // directories are created here.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    // On a ZipInputStream, read returns -1 at the end of the current entry, not at
                    // the end of the archive.
                    while ((len = inZip.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
                // Only the first matching entry in archive order is kept; later .apk files are
                // extracted but not returned.
                if (apkPath == null && file.getName().endsWith(".apk")) {
                    apkPath = file.getPath();
                }
            }
        } finally {
            inZip.close();
        }
        // The whole archive is extracted before this check, so its files stay on disk even when no
        // APK is found.
        if (apkPath == null) {
            throw new Exception("no apk in " + zipPath);
        }
        return apkPath;
    }
}
