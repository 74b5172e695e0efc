/*
 * Robolectric tests for the package download that FindNewViewsion drives, against the Harness
 * server serving packageFile. They check that the whole file lands in OTA and Install opens; that
 * pausing keeps per-thread segments in InfoDao and resuming completes them; that cancelling
 * removes the file and the segments; and that failing ranges are retried, then reported. They also
 * check that losing Wi-Fi pauses the download and regaining it resumes; that concurrent thread
 * finishes raise exactly one 313 per download's worth; and that the button refuses to start
 * without Wi-Fi, a network or enough space.
 */
package com.lorvalia.tools.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvalia.tools.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;

import device.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends Harness {

    /**
     * 3,146,728 bytes, which is not a whole number of megabytes and does not divide evenly among
     * the three segments; the last segment ends at 3,146,727.
     */
    private static final int SIZE = 3 * 1024 * 1024 + 1000;

    /** What a check that found the package saves, then the screen that shows it. */
    private FindNewViewsion offer() throws Exception {
        startServer(NEWER_VERSION, SIZE);
        // patch_size is stored in KB: 3,146,728 / 1024 truncates to 3072.
        prefs().edit().putString("patch_url", url()).putInt("patch_size", SIZE / 1024)
                .putString("patch_version", NEWER_VERSION).commit();
        start(MainActivity.class);
        return start(FindNewViewsion.class);
    }

    /** The offered package's download on a slow server, once its first bytes have arrived. */
    private FindNewViewsion startSlowDownload() throws Exception {
        FindNewViewsion found = offer();
        // Each chunk of the reply is delayed by 60 ms, so pause and cancel land in the middle of
        // the download.
        server.chunkDelayMillis = 60;
        ProgressBar bar = found.findViewById(R.id.progressBar1);
        found.findViewById(R.id.downloadNewVersion).performClick();
        // Returns once some bytes have arrived, so every test built on this helper acts on a
        // download already under way.
        waitFor(() -> bar.getProgress() > 0, 10000);
        return found;
    }

        private String url() {
        return server.url() + "/package/" + packageFile.getName();
    }

    private static int reportType(int index) throws Exception {
        // Reads the queued reports straight from preferences. saveReport appends, so index 0 is
        // the oldest report.
        JSONArray reports = new JSONArray((String) PreferenceUtils.getPreference(RuntimeEnvironment.getApplication(), "reports", "[]"));
        return reports.getJSONObject(index).getInt("type");
    }

    private static boolean shows(ImageView view, int drawable) {
        // Matches a drawable by the resource id that Robolectric records when it creates the
        // drawable.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == drawable;
    }

    @Test
    public void downloadFillsThePackageAndOpensInstall() throws Exception {
        FindNewViewsion found = offer();
        found.findViewById(R.id.downloadNewVersion).performClick();
        waitFor(() -> startedNext(found, Install.class), 30000);

        // Byte-for-byte equality shows that each segment was written at its own offset.
        assertArrayEquals(Files.readAllBytes(packageFile.toPath()), Files.readAllBytes(OTA.toPath()));
        // 3,146,728 bytes shows as 3MB on both sides of the slash, so the size is shown in whole
        // megabytes.
        assertEquals("3MB/3MB", ((TextView) found.findViewById(R.id.tv_downloadpercent)).getText().toString());
        // A type 10 report is queued, and ota_update holds the version from before the install,
        // both saved when the download finished.
        assertEquals(10, reportType(0));
        assertEquals(DEVICE_VERSION, new JSONObject(prefs().getString("ota_update", "")).getString("softversion"));

        // a finished package sends the next start to Install
        MainActivity main = start(MainActivity.class);
        assertTrue(startedNext(main, Install.class));
    }

    @Test
    public void pauseKeepsTheSegmentsAndResumeFinishes() throws Exception {
        FindNewViewsion found = startSlowDownload();
        ProgressBar bar = found.findViewById(R.id.progressBar1);
        ImageView pause = found.findViewById(R.id.iv_downLoadPause);

        pause.performClick();
        assertTrue(shows(pause, R.drawable.c_dowm));
        assertEquals("Paused", ((TextView) found.findViewById(R.id.tv_downloading)).getText().toString());
        // Gives the paused threads time to stop and store their final sizes before the segments
        // are read.
        Thread.sleep(500);
        waitFor(() -> true, 0);
        List<DownloadInfo> segments = new InfoDao(found).getInfos(url());
        // One row for each of the three download threads.
        assertEquals(3, segments.size());
        int done = 0;
        for (DownloadInfo segment : segments) {
            // Every segment is only partly done. Its range is inclusive, so its length is end -
            // start + 1.
            assertTrue(segment.getCompleteSize() < segment.getEndPos() - segment.getStartPos() + 1);
            done += segment.getCompleteSize();
        }
        // The bar's progress equals the sum of the stored complete sizes, so the screen and the
        // database agree.
        assertEquals(done, bar.getProgress());
        // The last segment runs to SIZE - 1 and takes the remainder of the uneven split.
        assertEquals(SIZE - 1, segments.get(2).getEndPos());

        // a partial package sends the next start back to FindNewViewsion
        MainActivity main = start(MainActivity.class);
        assertTrue(startedNext(main, FindNewViewsion.class));

        server.chunkDelayMillis = 0;
        // A second click on the same view resumes the download, and the icon switches back to
        // pause.
        pause.performClick();
        assertTrue(shows(pause, R.drawable.pause));
        waitFor(() -> startedNext(found, Install.class), 30000);
        assertArrayEquals(Files.readAllBytes(packageFile.toPath()), Files.readAllBytes(OTA.toPath()));
    }

    @Test
    public void cancelDeletesThePackageAndItsSegments() throws Exception {
        FindNewViewsion found = startSlowDownload();

        found.findViewById(R.id.iv_downLoadCancel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the cancel dialog.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !OTA.exists(), 5000);
        // isHasInfos returning true means no rows remain for the url.
        assertTrue(new InfoDao(found).isHasInfos(url()));
        // Cancelling also clears the shared downloader and shows the download button again.
        assertNull(FotaApplication.downloader);
        assertTrue(found.findViewById(R.id.downloadNewVersion).isShown());
    }

    @Test
    public void failingRangesAreRetriedThenReported() throws Exception {
        FindNewViewsion found = offer();
        // From here on, every range request fails, so each segment thread runs into errors.
        server.failRanges = true;
        found.findViewById(R.id.downloadNewVersion).performClick();
        long start = System.currentTimeMillis();
        waitFor(() -> Downloader.retrying, 10000);
        // the screen waits for the next try without being held up
        assertTrue(System.currentTimeMillis() - start < 3000);
        // Allows up to 60 s for the retries to run out and the failure toast to appear.
        waitFor(() -> "The server did not answer. Please try again later.".equals(ShadowToast.getTextOfLatestToast()), 60000);
        // The failure is queued as a type 11 report, and the pause icon shows the stopped state.
        assertEquals(11, reportType(0));
        assertTrue(shows(found.findViewById(R.id.iv_downLoadPause), R.drawable.c_dowm));
    }

    @Test
    public void leavingWifiPausesAWifiOnlyDownloadUntilWifiReturns() throws Exception {
        FindNewViewsion found = startSlowDownload();

        // Switches to mobile data during a Wi-Fi-only download, then sends the connectivity
        // broadcast by hand so the screen reacts.
        Device.setNetwork(ConnectivityManager.TYPE_MOBILE);
        found.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> FotaApplication.downloader.isPaused(), 5000);
        assertTrue(shows(found.findViewById(R.id.iv_downLoadPause), R.drawable.c_dowm));

        server.chunkDelayMillis = 0;
        // Back on Wi-Fi, the same broadcast resumes the download, which then runs to the end.
        Device.setNetwork(ConnectivityManager.TYPE_WIFI);
        found.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> startedNext(found, Install.class), 30000);
        assertArrayEquals(Files.readAllBytes(packageFile.toPath()), Files.readAllBytes(OTA.toPath()));
    }

    @Test
    public void threadsFinishingTogetherReportOnce() throws Exception {
        // A one-element array, so the lambda can change the count.
        int[] finished = {0};
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            // Only 313, the finished code, is counted; the handler runs on the main looper.
            finished[0] += msg.what == 313 ? 1 : 0;
            return true;
        });
        // Port 1 is never contacted: only onThreadFinished is called, on a download with 4
        // threads.
        Downloader downloader = new Downloader("http://localhost:1/p.zip", OTA.getPath(), 4, RuntimeEnvironment.getApplication(), handler, "service");
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                // 4 threads each make 20000 calls, 80000 finishes in all. One 313 per 4 finishes
                // gives 20000, and a lost or doubled count under contention would change that
                // number.
                for (int n = 0; n < 20000; n++) {
                    downloader.onThreadFinished();
                }
            });
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        waitFor(() -> true, 0);
        assertEquals(20000, finished[0]);
    }

    @Test
    public void downloadIsRefusedWithoutWifiSpaceOrNetwork() throws Exception {
        // patch_size is 2048 KB. The free space set below is exactly 2048 * 1024 bytes, and even
        // that must be refused.
        prefs().edit().putString("patch_url", "http://localhost:1/package/p.zip").putInt("patch_size", 2048).commit();
        FindNewViewsion found = start(FindNewViewsion.class);

        // Mobile data is refused with the Wi-Fi-only toast.
        Device.setNetwork(ConnectivityManager.TYPE_MOBILE);
        found.findViewById(R.id.downloadNewVersion).performClick();
        assertEquals("Downloads are set to Wi-Fi only", ShadowToast.getTextOfLatestToast());

        Device.setNetwork(null);
        found.findViewById(R.id.downloadNewVersion).performClick();
        assertEquals("No network. Please connect to a network first.", ShadowToast.getTextOfLatestToast());

        Device.setNetwork(ConnectivityManager.TYPE_WIFI);
        Device.setFreeSpace(2048 * 1024);
        found.findViewById(R.id.downloadNewVersion).performClick();
        assertEquals("Not enough free space", ShadowToast.getTextOfLatestToast());
        // None of the refusals creates the package file.
        assertFalse(OTA.exists());
    }
}
