/*
 * Finds storage mount points by running the mount command and filtering its output, then picks one
 * that is not the primary external storage. getStoragePaths collects the candidate paths and
 * always appends the primary path if it is missing. getExternalSdPath returns the first path that
 * is neither the primary path nor its parent. Candidate lists and chosen paths are logged along
 * the way.
 */
package com.lorvalia.tools.activity;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SdCardUtils {

    /**
     * 获取sdcard路径
     */
    public static String getExternalSdPath() {
        List<String> sdcardPaths = getStoragePaths();
        log("-----卡的路径------"+sdcardPaths);
        // The primary path is always in the list, so more than one entry means at least one other
        // candidate was found; otherwise the result is null.
        if (sdcardPaths.size() > 1) {
            for (String path : sdcardPaths) {
                if (path != null && !path.equals(getPrimaryStoragePath()) && !path.equals(getStorageParentPath())) {
                    log("-------SdCardUtils--返回路径"+path);
                    return path;
                }
            }
        }
        return null;
    }

    private static void log(String msg) {
        AppConfig.log("SdCardUtils", msg);
    }

    public static String getPrimaryStoragePath() {
        log("-------firstpath------" + Environment.getExternalStorageDirectory().getPath());
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getStorageParentPath() {
        return Environment.getExternalStorageDirectory().getParent();

    }

    public static List<String> getStoragePaths() {
        List<String> storagePaths = new ArrayList<String>();
        String firstpath = getPrimaryStoragePath();
        try {
            Process process = Runtime.getRuntime().exec("mount");

            InputStream is = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                // A line containing any of these substrings is dropped, even when the word appears
                // only in its mount options.
                if (line.contains("secure")) continue;
                if (line.contains("asec")) continue;
                if (line.contains("system")) continue;
                if (line.contains("cache")) continue;
                if (line.contains("sys")) continue;
                if (line.contains("data")) continue;
                if (line.contains("tmpfs")) continue;
                if (line.contains("shell")) continue;
                if (line.contains("root")) continue;
                if (line.contains("acct")) continue;
                if (line.contains("proc")) continue;
                if (line.contains("misc")) continue;
                if (line.contains("obb")) continue;

                // The third space-separated field is taken as the mount point. It is kept only if
                // it contains "sd" or "storage" and is not already listed, so duplicates are
                // dropped and the order of first appearance is kept.
                if (line.contains("fat") || line.contains("fuse") || line.contains("ntfs") || line.contains("sdcardfs")) {
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {
                        String path = columns[2];
                        if (path != null && !storagePaths.contains(path) && (path.contains("sd") || path.contains("storage"))) {
                            storagePaths.add(columns[2]);
                        }
                    }
                }
            }
            br.close();
            process.destroy();
        } catch (Exception e) {
            // A failure to run or read mount is printed, and the paths gathered so far are kept.
            e.printStackTrace();
        }
        // Makes sure the primary path is present even when mount yielded nothing.
        if (!storagePaths.contains(firstpath)) {
            storagePaths.add(firstpath);
        }
        return storagePaths;
    }
}
