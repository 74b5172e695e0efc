package device;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;

/**
 * Stand-in for the device's recovery, which Robolectric does not publish: records the package it
 * is given and reboots into recovery through PowerManager.
 */
@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {

    public static File installedPackage;

    @Implementation
    protected static void installPackage(Context context, File packageFile) {
        installedPackage = packageFile;
        System.out.println("recovery: installing " + packageFile + ", rebooting to " + PowerManager.REBOOT_RECOVERY_UPDATE);
        context.getSystemService(PowerManager.class).reboot(PowerManager.REBOOT_RECOVERY_UPDATE);
    }

    @Resetter
    public static void reset() {
        installedPackage = null;
    }
}
