/*
 * Checks PlaybackLock's set method against Robolectric's power and wifi managers. playing holds a
 * CPU wake lock and one wifi lock, and an empty options object releases both. hold drops the wifi
 * lock but keeps the CPU lock for three minutes. Destroying the activity releases both.
 */
package local.musikapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackLockPluginTest {

    private final WebLayer web = new WebLayer();
    /**
     * Taken once the activity is set up and before any set call, so it is the latest wake lock
     * created during launch; the tests treat it as the plugin's lock.
     */
    private final PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
    /**
     * The wifi service is taken from the application context.
     */
    private final WifiManager wifi = (WifiManager) web.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    private void set(String options) throws Exception {
        WebLayer.data(web.call("PlaybackLock", "set", options));
    }

    @Test
    public void playingHoldsBothAndEmptyReleasesBoth() throws Exception {
        set("{\"playing\":true}");
        assertTrue(cpu.isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        set("{}");
        assertFalse(cpu.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void holdKeepsOnlyTheCpuForThreeMinutes() throws Exception {
        set("{\"playing\":true}");
        set("{\"hold\":true}");
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        // At 179 s the CPU lock is still held. Two more seconds reach 181 s, past the 180 s limit,
        // so the release that was queued on the main looper runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertTrue(cpu.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(cpu.isHeld());
    }

    @Test
    public void destroyReleasesBoth() throws Exception {
        set("{\"playing\":true}");
        // The lifecycle is taken down through pause and stop to destroy.
        web.controller.pause().stop().destroy();
        assertFalse(cpu.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }
}
