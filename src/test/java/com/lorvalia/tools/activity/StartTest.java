/*
 * Checks what the main screen shows on start: the version it builds from the device's build id and
 * build date, and the start counter in the preferences. It also checks that settings show the
 * app's 32-character activate id, and that the left button closes the screen.
 */
package com.lorvalia.tools.activity;

import android.widget.TextView;

import com.lorvalia.tools.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends Harness {

    @Test
    public void startShowsVersionAndOpensSettings() throws Exception {
        MainActivity main = start(MainActivity.class);
        assertEquals("Current version\n" + DEVICE_VERSION,
                ((TextView) main.findViewById(R.id.current_version)).getText().toString());
        // After the first start the counter reads 2; the start at the end raises it to 3.
        assertEquals(2, prefs().getInt("count_start", 0));

        main.findViewById(R.id.iv_set).performClick();
        Setting setting = (Setting) follow(main);
        // The Settings screen is reached by following the intent the settings icon started. It
        // shows AppConfig.activateId as it was set during the start.
        assertEquals(AppConfig.activateId, ((TextView) setting.findViewById(R.id.rl_activateid)).getText().toString());
        assertEquals(32, AppConfig.activateId.length());

        main.findViewById(R.id.ll_left).performClick();
        assertTrue(main.isFinishing());

        start(MainActivity.class);
        assertEquals(3, prefs().getInt("count_start", 0));
    }
}
