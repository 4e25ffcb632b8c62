/*
 * Recursively deletes a directory tree on storage.
 */
package com.quatalio.gamehelp.utils;

import java.io.File;

/**
 * SD卡文件操作
 */
public class SDCardUtils {

    private SDCardUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /** 删除目录及其中所有文件 */
    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // A path that does not exist returns false, just as a failed delete does.
            return false;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are emptied and removed first, since File.delete cannot
                    // remove a non-empty directory.
                    deleteDirectory(file.getPath());
                } else {
                    file.delete();
                }
            }
        }
        // The result reflects only the top directory; a child that failed to delete leaves it
        // non-empty, so it returns false.
        return dir.delete();
    }
}
