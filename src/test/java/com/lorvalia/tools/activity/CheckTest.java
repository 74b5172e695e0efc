/*
 * Robolectric tests for the check flow against the test server set up by Harness. Each test starts
 * MainActivity, clicks checkUpdate and waits for the resulting screen, dialog or toast. Together
 * they cover a newer version, the same version with queued reports, the consent dialog, a stopped
 * server and no network; the last test checks Packet framing directly.
 */
package com.lorvalia.tools.activity;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvalia.tools.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CheckTest extends Harness {

    /**
     * Only the newest toast is compared, so an earlier toast with the same text does not count.
     */
    private static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerPackageOpensFindNewViewsionWithItsValues() throws Exception {
        startServer(NEWER_VERSION, 3 * 1024 * 1024);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.checkUpdate).performClick();
        waitFor(() -> startedNext(main, FindNewViewsion.class), 10000);

        FindNewViewsion found = (FindNewViewsion) follow(main);
        assertEquals("Version：" + NEWER_VERSION, ((TextView) found.findViewById(R.id.tv_versionID)).getText().toString());
        // 3 * 1024 * 1024 bytes is shown as 3.00MB.
        assertEquals("Size：3.00MB", ((TextView) found.findViewById(R.id.versionSize)).getText().toString());
        ListView notes = found.findViewById(R.id.lv_content);
        assertEquals(2, notes.getAdapter().getCount());
        // Item 1 is the second of the two note lines, leading spaces included.
        assertEquals("  Faster start", notes.getAdapter().getItem(1));
        // The stored patch_url and patch_md5 match the file that the server is serving.
        assertEquals(server.url() + "/package/" + packageFile.getName(), prefs().getString("patch_url", ""));
        assertEquals(Md5Utils.fileMd5(packageFile), prefs().getString("patch_md5", ""));
    }

    @Test
    public void sameVersionToastsNoNewVersionAndHandsOverReports() throws Exception {
        startServer(DEVICE_VERSION, 1024);
        MainActivity main = start(MainActivity.class);
        // Queues one type 21 report before the check, so the server should receive exactly that
        // report.
        AppUtils.saveReport(main, 7, 21);
        main.findViewById(R.id.checkUpdate).performClick();
        waitFor(() -> toasted("No new version"), 10000);
        assertEquals(1, server.reports.size());
        assertEquals(21, server.reports.get(0).getInt("type"));

        // the server has them, so the next check sends none
        main.findViewById(R.id.checkUpdate).performClick();
        // Clears the first check's toast so that the wait below passes only on the second check's
        // toast. This works because the answer arrives later, on another thread.
        ShadowToast.reset();
        waitFor(() -> toasted("No new version"), 10000);
        assertEquals(1, server.reports.size());
        // Three good answers: the registration and the check made by the first click, plus the
        // check made by the second click.
        assertEquals(3, prefs().getInt("count_succ", 0));
    }

    @Test
    public void consentIsAskedFirstWhenTheServerWantsIt() throws Exception {
        startServer(NEWER_VERSION, 1024);
        // The registration answer now carries is_gdpr 1, so the check waits for consent.
        server.isGdpr = 1;
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.checkUpdate).performClick();
        waitFor(() -> main.dataDialog != null && main.dataDialog.isShowing(), 10000);

        main.dataDialog.findViewById(R.id.bt_no).performClick();
        assertTrue(toasted("No new version"));
        // The default is true, so this assertion passes only if false was actually saved.
        assertFalse(prefs().getBoolean("acceptData", true));

        main.findViewById(R.id.checkUpdate).performClick();
        // The dialog comes back because refusing consent did not store it as given.
        waitFor(() -> main.dataDialog.isShowing(), 10000);
        main.dataDialog.findViewById(R.id.bt_yes).performClick();
        waitFor(() -> startedNext(main, FindNewViewsion.class), 10000);
        assertTrue(prefs().getBoolean("acceptData", false));
    }

    @Test
    public void noServerToastsServerError() throws Exception {
        startServer(NEWER_VERSION, 1024);
        // With the server stopped the connection fails, which FotaConnect turns into 0x126 and the
        // screen into this toast.
        server.stop();
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.checkUpdate).performClick();
        waitFor(() -> toasted("The server did not answer. Please try again later."), 10000);
    }

    @Test
    public void noNetworkShowsTheTipUntilOk() throws Exception {
        // With no network at all, the check stops at a tip dialog before any request is made.
        Device.setNetwork(null);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.checkUpdate).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        tip.findViewById(R.id.tv_ok).performClick();
        assertFalse(tip.isShowing());
    }

    @Test
    public void packetsRoundTripAndADamagedOneIsRefused() throws Exception {
        Packet packet = new Packet((byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 'L', (byte) 'V', "check");
        byte[] framed = packet.pack("check", "{\"has_new\":0}");
        assertEquals("{\"has_new\":0}", new String(Packet.unpack(framed, "check", 1, 1, null), "UTF-8"));
        // Flipping one bit of the last byte must make unpack return null.
        framed[framed.length - 1] ^= 1;
        assertNull(Packet.unpack(framed, "check", 1, 1, null));
    }
}
