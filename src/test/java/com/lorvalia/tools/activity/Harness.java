package com.lorvalia.tools.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import device.Device;
import server.FotaServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on the device stand-in, with the stub FOTA server where a test starts one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    /** The version that MainActivity makes of the device's build id and build date. */
    static final String DEVICE_VERSION = "robolectric15ALR1.240830.041.<20250801_0800>";
    /**
     * Differs from DEVICE_VERSION only in its stamp, 20261201_0800 against 20250801_0800.
     * FotaServer compares just the text after the last '<', and "20261201_0800>" sorts after
     * "20250801_0800>", so a device on DEVICE_VERSION is offered the package.
     */
    static final String NEWER_VERSION = "robolectric15ALR1.240830.041.<20261201_0800>";
    /**
     * The one package path the tests use for downloaded and manually placed packages. It is
     * deleted both before and after each test, so no test sees a file left by another.
     */
    static final File OTA = new File("/sdcard/ota.zip");

    /**
     * Both stay null until startServer runs, which is why tearDown checks server before stopping
     * it.
     */
    FotaServer server;
    File packageFile;

    @Before
    public void setUpDevice() {
        // Static fields keep their values from one test to the next within a Robolectric sandbox,
        // so the app's flags and single-instance references are cleared before each test.
        AppConfig.ready = false;
        FotaApplication.downloader = null;
        FotaApplication.downloadInProgress = false;
        FindNewViewsion.instance = null;
        Install.instance = null;
        Setting.instance = null;
        // Device.setUp gives each test an 80% battery, Wi-Fi and a mounted /sdcard. A test that
        // needs other values, such as setBattery(25), changes them after this has run.
        Device.setUp();
        OTA.delete();
    }

    @After
    public void tearDown() {
        // The downloader exists only if a test started a download; reset runs before the server
        // stops.
        if (FotaApplication.downloader != null) {
            FotaApplication.downloader.reset();
        }
        if (server != null) {
            server.stop();
        }
        OTA.delete();
    }

    /**
     * The preferences file the app keeps its settings and update data in. Tests write it with
     * commit() so values are stored before the app reads them.
     */
    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("checkedState", Context.MODE_PRIVATE);
    }

    /** Starts the stub server with a package of the given size, and points the app at it. */
    void startServer(String version, int size) throws Exception {
        // A new temp file for each call. It is removed when the JVM exits, not at tearDown.
        packageFile = File.createTempFile("update", ".zip");
        packageFile.deleteOnExit();
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes repeatable: startServer(v, 1024) always writes the
        // same 1 KB.
        new Random(size).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(packageFile)) {
            out.write(data);
        }
        // Port 0 lets the system choose a free port; url() reads back the one bound. The notes
        // keep their blank line and indentation as the update text.
        server = new FotaServer(packageFile, version, 0, "Fixes the clock\n\n  Faster start\n");
        prefs().edit().putString("server_url", server.url()).commit();
    }

    static <T extends Activity> T start(Class<T> activity) {
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be clicked at once.
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** Opens the activity that the given one has started, as the system does. */
    static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call follows the next
        // started activity in order. If nothing was started, intent is null and this throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    static boolean startedNext(Activity from, Class<?> next) {
        // peek leaves the intent queued, so a later follow or check still finds it.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        return intent != null && intent.getComponent().getClassName().equals(next.getName());
    }

    /** Runs the main looper, its clock moving with the wait, until the condition holds or the timeout. */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The timeout is measured in wall-clock time, because the work being awaited may run on
        // real threads.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each round advances the paused main looper's clock by 20 ms and runs what falls due.
            // The real sleep below then gives background threads, such as downloads and the HTTP
            // server, time to run. With millis 0 the looper is idled once: a true condition
            // returns, and a false one fails at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
