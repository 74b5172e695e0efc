/*
 * Holds process-wide static state: the device values that FotaConnect puts into each request, and
 * the flags that the screens and the scheduler set. Nothing here is saved; every field starts at
 * its default in each process until a caller fills it.
 */
package com.lorvalia.tools.activity;

import android.util.Log;

/**
 * The global state that every screen shares: the device values sent with each update check and
 * the flags that the screens set.
 */
public class AppConfig {
    public static boolean debug = false;
    /**
     * Once true, FotaConnect skips registration and goes straight to the check. UpdateScheduler
     * sets it after the 0x150 answer.
     */
    public static boolean ready = false;
    public static boolean checked = false;
    public static boolean installPending = false;

    public static String softVersion;
    public static int projectId;
    public static int stateDevice;
    public static int appId;
    public static int platform;
    public static int mode;
    public static int countSucc;
    public static int countSent;
    public static int countStart;
    public static int gdprFlag;
    public static String activateId;

    /**
     * Writes to the log only while debug is set.
     */
    public static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
