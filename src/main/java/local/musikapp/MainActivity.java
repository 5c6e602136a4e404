/*
 * Hosts the Capacitor bridge and registers the app's own plugins before the bridge is built. It
 * lets the WebView start media without a user gesture. While VolumeKeysPlugin is capturing, the
 * hardware volume keys go to that plugin, and onPause releases the capture whenever the activity
 * leaves the foreground.
 */
package local.musikapp;

import android.os.Bundle;
import android.view.KeyEvent;

import com.getcapacitor.BridgeActivity;

/**
 * Registriert vor dem Laden der WebView eigene Plugins.
 *
 * registerPlugin muss vor super.onCreate stehen, damit die Bridge die Klasse
 * sicher findet.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PlaybackLockPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(OfflineStorePlugin.class);
        registerPlugin(AppIconPlugin.class);
        registerPlugin(VolumeKeysPlugin.class);
        registerPlugin(ShareImagePlugin.class);
        // The bridge and its WebView exist only after super.onCreate, so getBridge() is used below
        // it.
        super.onCreate(savedInstanceState);

        // Wiedergabe in der WebView auch ohne vorherige Berührung erlauben.
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    // Beim Verlassen der App gehen die Lautstärketasten wieder an Android.
    @Override
    public void onPause() {
        // Released before super.onPause, so the capture is already off when the activity stops.
        VolumeKeysPlugin.release();
        super.onPause();
    }

    // Solange VolumeKeysPlugin die Tasten abfängt, gehen sie nicht an Android,
    // sondern an die App.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean volume = code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN;
        // Other keys, and volume keys while not capturing, take the normal path to the system.
        if (!volume || !VolumeKeysPlugin.isCapturing()) {
            return super.dispatchKeyEvent(event);
        }
        // Only key-down reports, so a single press gives one "up" or "down". Holding the key
        // produces repeated ACTION_DOWN events and therefore repeated reports.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            VolumeKeysPlugin.report(code == KeyEvent.KEYCODE_VOLUME_UP ? "up" : "down");
        }
        // Auch das Loslassen wird verbraucht.
        return true;
    }
}
