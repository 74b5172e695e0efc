/*
 * Runs the background check cycle. An alarm set by scheduleServiceAlarm starts the service, and
 * onStartCommand stops at once unless autoCheckCycleFlag is on. Otherwise FotaConnect answers to
 * the handler on the main looper. The handler drives registration, the download of an offered
 * package, and then either the install screen or a failure report. Every path except 0x150 and
 * 0x111 ends in scheduleNext, which saves today under year, month and day in "checkedState"; that
 * saved day is the base for the next alarm.
 */
package com.lorvalia.tools.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.Calendar;

/**
 * The scheduled update check. The alarm starts this service, which checks the server as
 * MainActivity does and downloads a new version in the background, then sets the next alarm.
 */
public class UpdateScheduler extends Service {

    private SharedPreferences preferences;
    private FotaConnect connect;

    private static void log(String msg) {
        AppConfig.log("UpdateScheduler", msg);
    }

    /**
     * Sets the alarm at the saved day plus the check cycle: 1 one week, 2 two weeks, 3 one month.
     */
    public static void scheduleServiceAlarm(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("checkedState", Context.MODE_PRIVATE);
        Calendar c = Calendar.getInstance();
        // If the date keys are missing, today's fields are used. Because the current time of day
        // is kept, the first alarm falls one cycle from now.
        c.set(prefs.getInt("year", c.get(Calendar.YEAR)), prefs.getInt("month", c.get(Calendar.MONTH)),
                prefs.getInt("day", c.get(Calendar.DAY_OF_MONTH)));
        // For example, a base of 10 March with cycle 2 gives 24 March, and cycle 3 gives 10 April.
        // Any value other than 3 counts in weeks, so 4 would mean 28 days.
        int cycle = prefs.getInt("checkCycle", 1);
        if (cycle == 3) {
            c.add(Calendar.MONTH, 1);
        } else {
            c.add(Calendar.DAY_OF_MONTH, 7 * cycle);
        }
        // Request code 0 with the same Intent gives the same PendingIntent every time, so a new
        // alarm replaces the pending one instead of adding a second.
        PendingIntent operation = PendingIntent.getService(context, 0, new Intent(context, UpdateScheduler.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP measures the time on the wall clock and wakes the device when it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), operation);
        log("next check " + c.getTime());
    }

    /**
     * Keeps the downloader's last status code.
     */
    public static void saveDownloadState(Context context, long code) {
        context.getSharedPreferences("checkedState", Context.MODE_PRIVATE).edit()
                .putLong("download_state", code).commit();
    }

    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // After registering, the service sets ready and checks again. The early return
                // skips scheduleNext, so the service stays alive for the second answer.
                case 0x150:
                    AppConfig.ready = true;
                    connect.sendDeviceInfo();
                    return true;
                case 0x111:
                    // The download's prepare and start run on a new thread rather than on the main
                    // looper that this handler uses.
                    final String url = preferences.getString("patch_url", "");
                    new Thread() {
                        @Override
                        public void run() {
                            // Passing this handler means the finish code (313) and failure code
                            // (278) handled below come back to this callback.
                            FotaApplication.startDownload(url, "/sdcard/ota.zip", FindNewViewsion.downloadThreadCount,
                                    UpdateScheduler.this, handler, "service");
                            FotaApplication.downloader.prepare();
                            FotaApplication.downloader.start();
                        }
                    }.start();
                    return true;
                // 313 means the download finished. Its segment rows are dropped, a type 10 report
                // is queued, and the running version is saved for the comparison after install;
                // then Install opens. FLAG_ACTIVITY_NEW_TASK is required to start an activity from
                // a service.
                case 313:
                    FotaApplication.downloader.deleteInfos(preferences.getString("patch_url", ""));
                    AppUtils.saveReport(UpdateScheduler.this, 0, 10);
                    AppUtils.saveOldPatch(UpdateScheduler.this);
                    Intent intent = new Intent(UpdateScheduler.this, Install.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case 278:
                    // 278 is a download failure. It is queued as a type 11 report with code 11001,
                    // to go out with the next check.
                    AppUtils.saveReport(UpdateScheduler.this, 11001, 11);
                    break;
                // 0x110, 0x120, 0x126 and any other code simply move on to the next alarm; no
                // consent dialog is shown from here.
                default:
                    break;
            }
            scheduleNext();
            return true;
        }
    });

    /**
     * Saves today as the day the cycle counts from, sets the next alarm and stops.
     */
    private void scheduleNext() {
        Calendar c = Calendar.getInstance();
        // Today becomes the cycle's base only when a run ends here, so the interval counts from
        // the last handled run.
        preferences.edit().putInt("year", c.get(Calendar.YEAR)).putInt("month", c.get(Calendar.MONTH))
                .putInt("day", c.get(Calendar.DAY_OF_MONTH)).commit();
        scheduleServiceAlarm(this);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        preferences = getSharedPreferences("checkedState", Context.MODE_PRIVATE);
        // With auto-check off, the service stops without setting another alarm, so the cycle stays
        // off until something schedules it again.
        if (!preferences.getBoolean("autoCheckCycleFlag", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        connect = new FotaConnect();
        connect.initialize(this, handler);
        connect.sendDeviceInfo();
        // START_NOT_STICKY means the system does not restart this service on its own if the
        // process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
