/*
 * Checks VolumeKeys through the activity's dispatchKeyEvent. While capture is on, a volume key
 * press is consumed and sent as a volumeKey event with direction up or down. A key release is
 * consumed without an event. Other keys, capture turned off, or a paused activity leave the key to
 * the normal path and send nothing. Each test first registers the listener and turns capture on.
 */
package local.musikapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumeKeysPluginTest {

    private final WebLayer web = new WebLayer();
    /**
     * Callback id of the volumeKey listener; its events arrive under it.
     */
    private String listener;

    @Before
    public void capture() throws Exception {
        listener = web.post("VolumeKeys", "addListener", "{\"eventName\":\"volumeKey\"}");
        WebLayer.data(web.call("VolumeKeys", "setCapture", "{\"on\":true}"));
    }

    /**
     * Returns dispatchKeyEvent's result; true means the key was consumed.
     */
    private boolean press(int action, int code) {
        return web.activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void volumeKeysReachTheWebLayerWhileCaptured() throws Exception {
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("up", WebLayer.data(web.next(listener)).getString("direction"));
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("down", WebLayer.data(web.next(listener)).getString("direction"));
        // The release is consumed as well, but it sends no event.
        assertTrue(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertNull(web.received());
    }

    @Test
    public void otherKeysAndUncapturedVolumeKeysTakeTheNormalPath() throws Exception {
        // A non-volume key is not consumed, even while capture is on.
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        WebLayer.data(web.call("VolumeKeys", "setCapture", "{\"on\":false}"));
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(web.received());
    }

    @Test
    public void pauseEndsTheCapture() throws Exception {
        // Pausing alone ends capture; no setCapture call is made.
        web.controller.pause();
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(web.received());
    }
}
