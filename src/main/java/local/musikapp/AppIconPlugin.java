/*
 * Lets the web frontend read and switch the active launcher entry by mapping frontend ids to
 * activity aliases and changing their enabled state through the PackageManager. get reports the
 * first alias marked enabled, and set enables the chosen one before disabling the rest.
 * DONT_KILL_APP keeps the running app alive while components change.
 */
package local.musikapp;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Verwaltet die Launcher-Icons als Activity-Aliase: Jeder Alias ist ein eigener Starteintrag mit
 * einem eigenen Icon. Genau der eine wird dauerhaft eingeschaltet, die anderen ausgeschaltet.
 */
@CapacitorPlugin(name = "AppIcon")
public class AppIconPlugin extends Plugin {

    // id im Frontend  ->  Alias aus AndroidManifest.xml
    private static final String[][] ICONS = {{"orange", "IconOrange"}, {"blau", "IconBlau"}};

    /**
     * Uses the runtime package name plus the fixed local.musikapp prefix, so every alias name in
     * ICONS must exist under that prefix.
     */
    private ComponentName component(String alias) {
        return new ComponentName(getContext().getPackageName(), "local.musikapp." + alias);
    }

    @PluginMethod
    public void get(PluginCall call) {
        PackageManager pm = getContext().getPackageManager();
        // Falls back to the first entry, "orange". An alias never changed at runtime reports
        // COMPONENT_ENABLED_STATE_DEFAULT, not ENABLED, so before the first set call the answer is
        // always "orange".
        String id = ICONS[0][0];
        for (String[] entry : ICONS) {
            // If several aliases are explicitly enabled, the last one in ICONS wins.
            if (pm.getComponentEnabledSetting(component(entry[1])) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                id = entry[0];
            }
        }
        JSObject result = new JSObject();
        result.put("id", id);
        call.resolve(result);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String id = call.getString("id", "");
        String target = null;
        for (String[] e : ICONS) {
            // A missing parameter becomes "" and matches nothing. For example, "blau" maps to
            // IconBlau, while "gruen" leaves target null and is rejected.
            if (e[0].equals(id)) target = e[1];
        }
        if (target == null) {
            call.reject("Unbekanntes Icon");
            return;
        }

        PackageManager pm = getContext().getPackageManager();
        // Erst den neuen freigeben, dann die alten - sonst gaebe es kurz keinen Starteintrag.
        pm.setComponentEnabledSetting(component(target),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // Every alias except the target is disabled, so after a successful call exactly one listed
        // alias is explicitly enabled.
        for (String[] e : ICONS) {
            if (!e[1].equals(target)) {
                pm.setComponentEnabledSetting(component(e[1]),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
        call.resolve();
    }
}
