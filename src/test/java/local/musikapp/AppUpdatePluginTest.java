/*
 * Drives AppUpdate's install through the simulated web layer and plays the system's part with
 * Robolectric's DownloadManager shadow. A "finished" listener is registered before each test.
 * install() starts the update and reads the id of the single queued download from the download
 * table. complete() then sets that request's status and broadcasts ACTION_DOWNLOAD_COMPLETE. The
 * test then reads the event under the listener's callback id and any activity the plugin started.
 */
package local.musikapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {

    private static final String URL = "https://example.org/musikapp.apk";

    private final WebLayer web = new WebLayer();
    private final DownloadManager downloads = (DownloadManager) web.activity.getSystemService(Context.DOWNLOAD_SERVICE);
    /**
     * Callback id of the "finished" listener; web.next(finished) waits for events under it.
     */
    private String finished;

    @Before
    public void listen() throws Exception {
        // Posted without waiting for a reply. Later events arrive under the returned id, so it
        // must be registered before install.
        finished = web.post("AppUpdate", "addListener", "{\"eventName\":\"finished\"}");
    }

    /** Starts an update and returns the id of the download it enqueued. */
    private long install() throws Exception {
        WebLayer.data(web.call("AppUpdate", "install", "{\"url\":\"" + URL + "\",\"version\":\"2.0\"}"));
        // One request shows that install queued exactly one download. The unfiltered Query returns
        // every row, so the first row is that download.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        try (Cursor row = downloads.query(new DownloadManager.Query())) {
            row.moveToFirst();
            return row.getLong(row.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
    }

    /** Plays the system: the download ends with the status and its completion is broadcast. */
    private void complete(long id, long reported, int status) {
        // The status is set before the broadcast, so it is already in place when the completion is
        // handled.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status);
        // reported may differ from id, which lets a test announce the completion of a download the
        // plugin never queued.
        web.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, reported));
    }

    @Test
    public void successfulDownloadOpensTheInstaller() throws Exception {
        long id = install();
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        assertEquals(URL, request.getUri().toString());
        File apk = new File(web.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Musikapp-Update.apk");
        // The download goes to the app's external downloads folder as Musikapp-Update.apk.
        assertEquals(apk.getAbsolutePath(), request.getDestination().getPath());

        complete(id, id, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(WebLayer.data(web.next(finished)).getBoolean("ok"));
        Intent installer = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the app's FileProvider authority with read
        // permission granted, not a file path.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("local.musikapp.fileprovider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedOrForeignDownloadsOpenNothing() throws Exception {
        long id = install();
        // id + 100 names a foreign download. No message follows (received() is null), so the
        // plugin ignores it.
        complete(id, id + 100, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(web.received());
        // A failed download reports ok false, and no installer is started.
        complete(id, id, DownloadManager.STATUS_FAILED);
        assertFalse(WebLayer.data(web.next(finished)).getBoolean("ok"));
        assertNull(shadowOf(web.activity).getNextStartedActivity());
    }

    @Test
    public void missingOrPlainHttpAddressIsRejected() throws Exception {
        String message = "Ungültige Adresse für das Update.";
        // A missing url and a plain http address get the same message, and neither queues a
        // download.
        assertEquals(message, WebLayer.error(web.call("AppUpdate", "install", "{}")));
        assertEquals(message, WebLayer.error(web.call("AppUpdate", "install", "{\"url\":\"http://example.org/a.apk\"}")));
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }
}
