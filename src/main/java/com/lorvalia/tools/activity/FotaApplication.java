/*
 * Holds process-wide static state: the single Downloader that the update screen, its handler and
 * its receiver share, fixed build and version values, and flags. startDownload is where a
 * downloader is created, always replacing the previous one, so callers read the downloader field
 * again after calling it.
 */
package com.lorvalia.tools.activity;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

public class FotaApplication extends Application {


    /**
     * Null until startDownload runs; the update screen sets it back to null on cancel and on
     * destroy.
     */
    public static Downloader downloader;
    public static int buildType = 1;
    public static int versionCode = 36;
    public static String appVersion = "4.8.3";
    public static String platformVersion = "4.8.3";
    /**
     * True only while the update screen's Wi-Fi branch prepares the download.
     */
    public static boolean downloadInProgress = false;


    public static boolean enabled;
    public static boolean verifyDisabled;

    /**
     * Blocks the calling thread for 500 ms whenever an old downloader exists, so it belongs off
     * the main thread, as the update screen calls it from worker threads.
     */
    public static void startDownload(String url, String path, int threadCount, Context context, Handler handler, String where) {
        if (downloader != null) {
            downloader.reset();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            downloader = null;
        }
        // The URL, path, thread count, context, handler and where are passed on unchanged.
        downloader = new Downloader(url, path, threadCount, context, handler, where);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Debug mode is switched off at process start, before any activity is created.
            AppConfig.debug = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
