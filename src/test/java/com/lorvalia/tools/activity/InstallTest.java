/*
 * Tests the Install screen against preferences seeded as a finished download would leave them.
 * They cover the confirm dialog leading to recovery, refusal on a failed md5 check, a missing file
 * or a low battery, leaving the screen, and the reports that the next update check sends after a
 * build change.
 */
package com.lorvalia.tools.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.PowerManager;
import android.widget.TextView;

import com.lorvalia.tools.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import device.Device;
import device.ShadowRecoverySystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InstallTest extends Harness {

    /** A downloaded package, and the md5 that the server gave for it: its own where md5 is null. */
    private Install downloaded(String md5) throws Exception {
        // The package is the seven bytes "package"; its own md5 is what a passing check needs.
        Files.write(OTA.toPath(), "package".getBytes());
        // With md5 null the stored value is the file's own md5, so the check passes. Any other
        // value makes it fail, as in aPackageThatFailsItsCheckOrIsMissingIsRefused.
        prefs().edit().putString("patch_md5", md5 == null ? Md5Utils.fileMd5(OTA) : md5).putString("AppStyle", "ota")
                .putString("PatchName", "update.zip").putString("patch_version", NEWER_VERSION).commit();
        return start(Install.class);
    }

    private static Dialog installDialog(Install install) {
        install.findViewById(R.id.tv_installNow).performClick();
        // getLatestDialog gives null where no dialog was shown in this test, which
        // lowBatteryRefusesToInstall relies on.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void confirmInstallsThePackageThroughRecovery() throws Exception {
        Install install = downloaded(null);
        // The label comes from patch_version in the preferences. Its colon is the full-width one,
        // so a plain ':' would not match.
        assertEquals("Version：" + NEWER_VERSION, ((TextView) install.findViewById(R.id.tv_versionID)).getText().toString());
        Dialog dialog = installDialog(install);
        assertEquals("ota / update.zip", ((TextView) dialog.findViewById(R.id.tv_paths)).getText().toString());

        // Cancel closes the dialog and leaves both buttons enabled, so the user can still choose
        // again.
        dialog.findViewById(R.id.confirm_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(install.findViewById(R.id.tv_installNow).isEnabled());
        assertTrue(install.findViewById(R.id.tv_installlater).isEnabled());

        // A fresh dialog is opened for the confirm. ShadowRecoverySystem records the file, and the
        // PowerManager shadow records the recovery-update reboot reason.
        installDialog(install).findViewById(R.id.confirm_ok).performClick();
        assertEquals(OTA, ShadowRecoverySystem.installedPackage);
        PowerManager power = (PowerManager) install.getSystemService(Context.POWER_SERVICE);
        assertEquals(PowerManager.REBOOT_RECOVERY_UPDATE, shadowOf(power).getRebootReasons().get(0));
    }

    @Test
    public void aPackageThatFailsItsCheckOrIsMissingIsRefused() throws Exception {
        // 32 hex digits that are not the md5 of "package", so the check fails.
        Install install = downloaded("0123456789abcdef0123456789abcdef");
        installDialog(install).findViewById(R.id.confirm_ok).performClick();
        assertEquals("The package failed its check", ShadowToast.getTextOfLatestToast());

        // The same screen is used again with the file gone, so the second toast must come from the
        // missing file rather than from the md5.
        OTA.delete();
        installDialog(install).findViewById(R.id.confirm_ok).performClick();
        assertEquals("The package is missing", ShadowToast.getTextOfLatestToast());
        // Neither refusal reached RecoverySystem.
        assertNull(ShadowRecoverySystem.installedPackage);
    }

    @Test
    public void lowBatteryRefusesToInstall() throws Exception {
        // The new sticky battery broadcast replaces the 80% one from setUp; 25 lies under the 30%
        // that the toast names.
        Device.setBattery(25);
        installDialog(downloaded(null));
        assertEquals("Battery below 30%. Please charge before installing.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void laterBackAndSettingsLeaveTheScreen() throws Exception {
        Install install = downloaded(null);
        install.findViewById(R.id.iv_set3).performClick();
        assertTrue(startedNext(install, Setting.class));
        install.findViewById(R.id.tv_installlater).performClick();
        assertTrue(install.isFinishing());
        // A second Install is needed because the first is already finishing after "later".
        Install back = start(Install.class);
        back.findViewById(R.id.ll_left).performClick();
        assertTrue(back.isFinishing());
    }

    @Test
    public void theNextStartReportsWhetherTheBuildChanged() throws Exception {
        // The first start is followed by saveOldPatch, then a start with the build unchanged. The
        // display id is then changed before the next saveOldPatch and start. After these,
        // "ota_update" is not stored.
        start(MainActivity.class);
        AppUtils.saveOldPatch(RuntimeEnvironment.getApplication());
        start(MainActivity.class);
        ShadowSystemProperties.override("ro.build.display.id", "robolectric 15 ALR2");
        AppUtils.saveOldPatch(RuntimeEnvironment.getApplication());
        MainActivity main = start(MainActivity.class);
        assertFalse(prefs().contains("ota_update"));

        // The server is started only now. The URL goes into the preferences before the check is
        // clicked.
        startServer(NEWER_VERSION, 1024);
        main.findViewById(R.id.checkUpdate).performClick();
        // The reports arrive with the check request; FotaServer keeps them in the order the
        // request lists them, here type 21 first and then 20.
        waitFor(() -> server.reports.size() == 2, 10000);
        assertEquals(21, server.reports.get(0).getInt("type"));
        assertEquals(20, server.reports.get(1).getInt("type"));
    }
}
