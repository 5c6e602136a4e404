/*
 * Launches MainActivity with the launch intent that the package manager resolves. It asserts that
 * the launch entry is the IconOrange alias, that the bridge registered each of the six plugins by
 * name, and that the WebView may play media without a user gesture.
 */
package local.musikapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchBuildsTheBridgeWithTheSixPlugins() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("local.musikapp");
        // The launcher resolves to the IconOrange alias, the entry that AppIconPluginTest reads
        // back as "orange".
        assertEquals("local.musikapp.IconOrange", launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Bridge bridge = activity.getBridge();
        for (String name : new String[] {"AppIcon", "AppUpdate", "OfflineStore", "PlaybackLock", "ShareImage", "VolumeKeys"}) {
            // The plugin name is the assertion message, so a failure shows which plugin is
            // missing.
            assertNotNull(name, bridge.getPlugin(name));
        }
        assertFalse(bridge.getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
    }
}
