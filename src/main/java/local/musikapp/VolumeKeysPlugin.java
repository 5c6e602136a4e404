/*
 * Bridges volume-key presses into JavaScript through shared static state. setCapture turns capture
 * on or off, other classes ask isCapturing before handling a key, and they call report to send a
 * volumeKey event with its direction.
 */
package local.musikapp;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Meldet Lauter/Leiser-Tasten als "volumeKey"-Ereignis an JavaScript,
 * solange das Abfangen über setCapture eingeschaltet ist.
 */
@CapacitorPlugin(name = "VolumeKeys")
public class VolumeKeysPlugin extends Plugin {

    // Statisch, damit andere Klassen ohne Plugin-Referenz darauf zugreifen
    // können; volatile, weil aus verschiedenen Threads gelesen und geschrieben.
    private static volatile boolean capture = false;
    /**
     * Set by load to the most recently loaded plugin and cleared on destroy. report sends events
     * only through it.
     */
    private static volatile VolumeKeysPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    @PluginMethod
    public void setCapture(PluginCall call) {
        capture = Boolean.TRUE.equals(call.getBoolean("on", false));
        call.resolve();
    }

    /** Gibt die Lautstärketasten wieder an das System zurück. */
    static void release() {
        capture = false;
    }

    static boolean isCapturing() {
        return capture && instance != null;
    }

    static void report(String direction) {
        // The local copy keeps the null check and the notify call on the same object, even if
        // handleOnDestroy clears instance in between.
        VolumeKeysPlugin self = instance;
        if (self == null) return;
        JSObject detail = new JSObject();
        detail.put("direction", direction);
        self.notifyListeners("volumeKey", detail);
    }

    // Beim Beenden das Abfangen abschalten und die Instanz vergessen.
    @Override
    protected void handleOnDestroy() {
        capture = false;
        instance = null;
    }
}
