/*
 * Checks the AppIcon plugin through the simulated web layer. get reports the current icon id. set
 * with a known id enables that launcher alias and disables the other one. An unknown or absent id
 * is rejected and leaves both aliases untouched.
 */
package local.musikapp;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppIconPluginTest {

    private final WebLayer web = new WebLayer();
    private final PackageManager pm = web.activity.getPackageManager();

    /**
     * Reads the enabled setting of a launcher alias in local.musikapp. DEFAULT means the alias
     * still has its state from the manifest.
     */
    private int state(String alias) {
        return pm.getComponentEnabledSetting(new ComponentName("local.musikapp", "local.musikapp." + alias));
    }

    @Test
    public void setSwitchesTheLauncherEntry() throws Exception {
        // Before any set, get reports "orange", the alias that the launch intent resolves to in
        // MainActivityTest.
        assertEquals("orange", WebLayer.data(web.call("AppIcon", "get", "{}")).getString("id"));
        // data() asserts that the call succeeded; its return value is not used here.
        WebLayer.data(web.call("AppIcon", "set", "{\"id\":\"blau\"}"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("IconBlau"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("IconOrange"));
        assertEquals("blau", WebLayer.data(web.call("AppIcon", "get", "{}")).getString("id"));
    }

    @Test
    public void unknownOrMissingIdIsRejectedAndChangesNothing() throws Exception {
        assertEquals("Unbekanntes Icon", WebLayer.error(web.call("AppIcon", "set", "{\"id\":\"gruen\"}")));
        assertEquals("Unbekanntes Icon", WebLayer.error(web.call("AppIcon", "set", "{}")));
        // DEFAULT, rather than ENABLED or DISABLED, shows that a rejected set changed no component
        // at all.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("IconBlau"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("IconOrange"));
    }
}
