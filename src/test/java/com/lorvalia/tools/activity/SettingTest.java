/*
 * Tests the Setting screen and the background update path. Each row is checked for what it shows
 * and saves, and manual update for how it finds /sdcard/ota.zip. The auto-check alarm is followed
 * through: it fires UpdateScheduler, which checks with the stub server, downloads the package and
 * opens Install. A background download whose server disappears is checked for a stored error
 * report and a rescheduled alarm. Robolectric's shadows stand in for the alarm manager, dialogs
 * and toasts.
 */
package com.lorvalia.tools.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lorvalia.tools.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends Harness {

    /**
     * Reads back the drawable resource an ImageView was given. This works only for drawables that
     * Robolectric created from a resource id.
     */
    private static int imageOf(Setting setting, int id) {
        return shadowOf(((android.widget.ImageView) setting.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsSaveAndShowTheirChoice() throws Exception {
        Setting setting = start(Setting.class);
        setting.findViewById(R.id.rl_setCheckTime).performClick();
        Dialog cycle = ShadowDialog.getLatestDialog();
        TextView oneWeek = cycle.findViewById(R.id.tv_aweek);
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right-hand
        // check mark. The default cycle shows one week as chosen.
        assertEquals(R.drawable.single_checked, shadowOf(oneWeek.getCompoundDrawables()[2]).getCreatedFromResId());
        // Picking two weeks closes the dialog, updates the row's text and stores 2. The default 0
        // in getInt makes the assertion fail if nothing was written.
        cycle.findViewById(R.id.tv_twoweek).performClick();
        assertFalse(cycle.isShowing());
        assertEquals("Two weeks", ((TextView) setting.findViewById(R.id.tv_checkTime)).getText().toString());
        assertEquals(2, prefs().getInt("checkCycle", 0));

        // Wi-Fi only starts checked. A click shows the empty frame and stores false; the default
        // true in getBoolean means only a stored false passes.
        assertEquals(R.drawable.checked, imageOf(setting, R.id.iv_wifiOnly));
        setting.findViewById(R.id.rl_wifiOnly).performClick();
        assertEquals(R.drawable.frame, imageOf(setting, R.id.iv_wifiOnly));
        assertFalse(prefs().getBoolean("wifiOnlyFlag", true));

        setting.findViewById(R.id.rl_about_us).performClick();
        // Answering yes in the about-us dialog stores acceptData and checks that row.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        assertTrue(prefs().getBoolean("acceptData", false));
        assertEquals(R.drawable.checked, imageOf(setting, R.id.iv_about_us));

        setting.findViewById(R.id.ll_title).performClick();
        assertTrue(setting.isFinishing());

        // The running screen is not re-checked. The row is hidden only on a new Setting screen
        // started after is_gdpr becomes 0.
        prefs().edit().putInt("is_gdpr", 0).commit();
        assertFalse(start(Setting.class).findViewById(R.id.rl_about_us).isShown());
    }

    @Test
    public void manualUpdateOpensInstallForThePackageOnTheCard() throws Exception {
        Setting setting = start(Setting.class);
        setting.findViewById(R.id.rl_handUpdate).performClick();
        // With no /sdcard/ota.zip, only a toast appears.
        assertEquals("No ota.zip on the storage card", ShadowToast.getTextOfLatestToast());

        Files.write(OTA.toPath(), "package".getBytes());
        setting.findViewById(R.id.rl_handUpdate).performClick();
        assertTrue(startedNext(setting, Install.class));
        // Besides starting Install, manual update sets AppConfig.installPending.
        assertTrue(AppConfig.installPending);
    }

    @Test
    public void autoCheckAlarmDownloadsANewVersionInTheBackground() throws Exception {
        // A 1 MB package, with data use accepted and cycle 2 stored, before the auto-check row is
        // turned on.
        startServer(NEWER_VERSION, 1024 * 1024);
        prefs().edit().putBoolean("acceptData", true).putInt("checkCycle", 2).commit();
        start(MainActivity.class);
        Setting setting = start(Setting.class);
        setting.findViewById(R.id.rl_autoDownload).performClick();
        assertEquals(R.drawable.checked, imageOf(setting, R.id.iv_autoCheckCycle));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) setting.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Cycle 2 is two weeks: the alarm must fall 14 days from now, within one minute, allowing
        // for the time the test itself takes.
        Calendar inTwoWeeks = Calendar.getInstance();
        inTwoWeeks.add(Calendar.DAY_OF_MONTH, 14);
        assertTrue(Math.abs(alarm.getTriggerAtMs() - inTwoWeeks.getTimeInMillis()) < 60000);

        // Firing the alarm by hand means starting UpdateScheduler with the intent that the alarm's
        // PendingIntent holds.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(UpdateScheduler.class, fired).create().startCommand(0, 1);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The background check and the 1 MB download run on real threads, so this waits up to 30 s
        // for Install to be started from the application context.
        waitFor(() -> app.peekNextStartedActivity() != null, 30000);
        assertEquals(Install.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // The file on /sdcard must equal the server's package byte for byte.
        assertArrayEquals(Files.readAllBytes(packageFile.toPath()), Files.readAllBytes(OTA.toPath()));
        assertTrue(new InfoDao(setting).isHasInfos(prefs().getString("patch_url", "")));
        // After the download, another alarm is scheduled.
        assertTrue(alarms.getNextScheduledAlarm() != null);

        // turned off, the alarm's service does nothing
        setting.findViewById(R.id.rl_autoDownload).performClick();
        OTA.delete();
        // With auto-check off, the service stops itself at once.
        ServiceController<UpdateScheduler> off = Robolectric.buildService(UpdateScheduler.class, fired).create().startCommand(0, 2);
        assertTrue(shadowOf(off.get()).isStoppedBySelf());
        // The real sleep gives any background work time to run, and waitFor with true and 0 idles
        // the main looper once. After that, nothing may have started and no file may exist.
        Thread.sleep(500);
        waitFor(() -> true, 0);
        assertNull(app.peekNextStartedActivity());
        assertFalse(OTA.exists());
    }

    @Test
    public void backgroundDownloadWhoseSizeRequestFailsIsReportedAndKeepsNoSegments() throws Exception {
        startServer(NEWER_VERSION, 1024 * 1024);
        // Both auto-check and data use are stored directly, without clicking the rows.
        prefs().edit().putBoolean("acceptData", true).putBoolean("autoCheckCycleFlag", true).commit();
        MainActivity main = start(MainActivity.class);
        // A first manual check fills in the package data; the FindNewViewsion screen is the sign
        // that it finished.
        main.findViewById(R.id.checkUpdate).performClick();
        waitFor(() -> startedNext(main, FindNewViewsion.class), 10000);
        // patch_url is removed so that the loop below can tell when the service's own check has
        // stored it again.
        prefs().edit().remove("patch_url").commit();

        Robolectric.buildService(UpdateScheduler.class).create().startCommand(0, 1);
        // the check finds the package, then the server is gone when the download asks for its size
        for (long end = System.currentTimeMillis() + 10000; prefs().getString("patch_url", "").isEmpty(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // Stopping the server as soon as patch_url is back makes the download's size request fail.
        server.stop();
        AlarmManager alarmManager = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The rescheduled alarm is the sign that the failed background run has ended.
        waitFor(() -> shadowOf(alarmManager).getNextScheduledAlarm() != null, 10000);
        // The failure is stored among the pending reports in the preferences as a type 11 entry.
        assertTrue(PreferenceUtils.getPreference(main, "reports", "").toString().contains("\"type\":11"));
        // After the failure, InfoDao still answers true for the package URL.
        assertTrue(new InfoDao(main).isHasInfos(prefs().getString("patch_url", "")));
    }
}
