/*
 * Keeps the CPU, and during playback also Wi-Fi, awake on behalf of JavaScript through the single
 * set method. load creates both locks once, and set routes each call to acquire, linger or
 * release, which share the lingering flag and the two lock fields. A lock stays null when its
 * system service is missing, so every step checks for null first.
 */
package local.musikapp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Hält das Gerät und das WLAN während der Wiedergabe wach.
 *
 * "playing: true" hält CPU und WLAN wach, "hold: true" hält nach einer Pause
 * nur noch die CPU eine Weile wach, sonst wird alles freigegeben.
 */
@CapacitorPlugin(name = "PlaybackLock")
public class PlaybackLockPlugin extends Plugin {

    // Wie lange das Gerät nach einer Pause noch wach bleibt.
    private static final long LINGER = 3 * 60 * 1000;

    // Obergrenze für den Wiedergabe-Wakelock, damit er nicht endlos hält.
    private static final long TIMEOUT = 4L * 60 * 60 * 1000;

    // Beide nicht referenzgezählt: Ein release() gibt sie immer ganz frei.
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * True from the first hold until the next playing or release call, so repeated hold calls do
     * not restart the three-minute window.
     */
    private boolean lingering = false;

    @Override
    public void load() {
        // Application-Context, damit die Sperren nicht an der Activity hängen.
        Context app = getContext().getApplicationContext();

        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (power != null) {
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MXAudio:Wiedergabe");
            wakeLock.setReferenceCounted(false);
        }

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MXAudio:Wiedergabe");
            wifiLock.setReferenceCounted(false);
        }
    }

    @PluginMethod
    public void set(PluginCall call) {
        // Playing wins over hold. Both keys default to false, so a call with neither key, such as
        // {}, releases everything, and Boolean.TRUE.equals also treats a null value as false.
        if (Boolean.TRUE.equals(call.getBoolean("playing", false))) {
            acquire();
        } else if (Boolean.TRUE.equals(call.getBoolean("hold", false))) {
            linger();
        } else {
            release();
        }
        call.resolve();
    }

    private void linger() {
        // Eine bereits laufende Nachlaufzeit wird nicht neu gestartet.
        if (!lingering && wakeLock != null) {
            // Releasing before acquire(LINGER) ends any lock still held from playback, so a lock
            // taken for four hours now times out three minutes after the pause.
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock.acquire(LINGER);
            lingering = true;
        }
        // Das WLAN wird in der Nachlaufzeit nicht wach gehalten.
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }

    private void acquire() {
        lingering = false;
        // Runs on every playing update and acquires again with TIMEOUT each time, while the Wi-Fi
        // lock has no timeout and is taken only if not already held.
        if (wakeLock != null) wakeLock.acquire(TIMEOUT);
        if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
    }

    private void release() {
        lingering = false;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }

    // Beim Beenden alle Sperren freigeben.
    @Override
    protected void handleOnDestroy() {
        release();
    }
}
