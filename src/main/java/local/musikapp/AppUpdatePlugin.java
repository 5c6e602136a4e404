/*
 * Downloads an update APK with the system DownloadManager into the app's external Downloads
 * folder, then opens the package installer on it through a FileProvider URI. install checks the
 * URL, removes any earlier file, registers the completion receiver once, enqueues the download and
 * resolves at once. The outcome arrives later as a "finished" event carrying ok. downloadId and
 * receiver are shared between install and the receiver, and handleOnDestroy unregisters the
 * receiver.
 */
package local.musikapp;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Laedt die Update-Datei und oeffnet danach Android's normalen Installationsdialog.
 * Das Laden uebernimmt der DownloadManager des Systems - das laeuft durch, wenn der Bildschirm aus
 * geht oder die App im Hintergrund ist, und zeigt einen Fortschritt im Benachrichtigungsfeld.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    /**
     * A fixed name means every update lands on the same path, the one updateFile and openInstaller
     * use.
     */
    private static final String FILE_NAME = "Musikapp-Update.apk";

    /**
     * -1 means nothing has been enqueued yet. The receiver compares each broadcast against this
     * field, so only the download from the latest install call opens the installer.
     */
    private long downloadId = -1;
    private BroadcastReceiver receiver;

    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url");
        // A missing url or any scheme other than https is rejected before any file or download is
        // touched.
        if (url == null || !url.startsWith("https://")) {
            call.reject("Ungültige Adresse für das Update.");
            return;
        }

        Context context = getContext();
        File file = updateFile();
        // Removes the file left by an earlier update, so the installer later opens only freshly
        // downloaded content at this path.
        if (file.exists()) file.delete();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle("MX-Audio-Update")
                .setDescription(call.getString("version", ""))
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, FILE_NAME);

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            call.reject("Das Handy kann gerade nichts herunterladen.");
            return;
        }

        // The receiver is registered before enqueue, so a download that finishes very quickly
        // still has a listener.
        listen(manager);
        // Replacing the id means an earlier download still running is ignored when it completes.
        downloadId = manager.enqueue(request);
        // Resolving does not wait for the download; success or failure is reported only through
        // the "finished" listener event.
        call.resolve();
    }

    private File updateFile() {
        return new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FILE_NAME);
    }

    private void listen(DownloadManager manager) {
        // Only one receiver per plugin instance. It reads downloadId when each broadcast arrives,
        // not when it was created.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Completion broadcasts for other downloads are ignored.
                if (id != downloadId) return;

                boolean ok = false;
                // A missing row or any status other than STATUS_SUCCESSFUL, such as STATUS_FAILED,
                // leaves ok false.
                try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        ok = status == DownloadManager.STATUS_SUCCESSFUL;
                    }
                }

                JSObject result = new JSObject();
                result.put("ok", ok);
                if (ok) {
                    // If building the content URI or starting the installer throws, the event
                    // reports ok false instead of the exception escaping onReceive.
                    try {
                        openInstaller();
                    } catch (Exception e) {
                        result.put("ok", false);
                    }
                }
                // Sent for every matching download, successful or not, so the frontend always
                // learns the outcome.
                notifyListeners("finished", result);
            }
        };
        // Registered on the plugin context, and it stays registered until handleOnDestroy.
        ContextCompat.registerReceiver(getContext(), receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                // Der DownloadManager-Sender laeuft nicht in unserem Prozess.
                ContextCompat.RECEIVER_EXPORTED);
    }

    private void openInstaller() {
        Context context = getContext();
        // The authority is "<package>.fileprovider", and updateFile must lie within the paths that
        // provider exposes; otherwise getUriForFile throws and the event reports false.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", updateFile());
        // The read grant lets the installer open the content URI. NEW_TASK is required because
        // startActivity is called on a Context rather than on an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void handleOnDestroy() {
        if (receiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so it is swallowed. Clearing the field lets a later install register
            // again.
            try { getContext().unregisterReceiver(receiver); } catch (IllegalArgumentException ignored) {}
            receiver = null;
        }
    }
}
