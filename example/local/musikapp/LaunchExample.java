/*
 * Starts the app as Android's launcher would, under Robolectric: asks the package manager for the
 * launcher entry of local.musikapp, launches MainActivity through it, and prints the app's plugins
 * that the bridge registered and the page that its WebView loads.
 * Run: mvn -q test -Dtest=LaunchExample
 */
package local.musikapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("local.musikapp");
        Bridge bridge = Robolectric.buildActivity(MainActivity.class, launch).setup().get().getBridge();
        for (String id : new String[] {"AppIcon", "AppUpdate", "OfflineStore", "PlaybackLock", "ShareImage", "VolumeKeys"}) {
            PluginHandle plugin = bridge.getPlugin(id);
            System.out.println("plugin " + id + ": " + (plugin == null ? "missing" : plugin.getInstance().getClass().getName()));
        }
        System.out.println("page: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
