package device;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for what a device gives the app and Robolectric does not: the build date, a mounted
 * /sdcard with its free space, a network and a charged battery.
 */
public class Device {

    /** 2025-08-01 08:00 in Asia/Shanghai. */
    public static final String BUILD_DATE_UTC = "1754006400";

    public static void setUp() {
        ShadowSystemProperties.override("ro.build.date.utc", BUILD_DATE_UTC);
        File sdcard = new File("/sdcard");
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeSpace(sdcard.getUsableSpace());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        setBattery(80);
    }

    public static void setFreeSpace(long bytes) {
        int blocks = (int) (bytes / 4096);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /** A ConnectivityManager.TYPE_* network, or none for null. */
    public static void setNetwork(Integer type) {
        Context context = RuntimeEnvironment.getApplication();
        NetworkInfo info = type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /**
     * Only the level and the scale of 100 are set. The system's battery broadcast also carries
     * extras such as status and plugged, which are absent here.
     */
    public static void setBattery(int percent) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, percent);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }
}
