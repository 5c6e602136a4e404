/*
 * Tests ShareImage's share and save. share writes the decoded bytes into the app cache under
 * share/, with a file-safe name. It then opens a chooser around an ACTION_SEND that carries a
 * FileProvider content URI. save inserts a pending MediaStore image row, writes the bytes through
 * the resolver, then clears the pending flag. Data that is not valid base64 is rejected with a
 * message prefixed by the action.
 */
package local.musikapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareImagePluginTest {

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2};
    /**
     * NO_WRAP keeps the base64 on one line for use inside JSON.
     */
    private static final String DATA = Base64.encodeToString(PNG, Base64.NO_WRAP);

    private final WebLayer web = new WebLayer();
    /**
     * The shadow resolver records inserts, updates and deletes, and it captures the bytes written
     * to a registered URI.
     */
    private final ShadowContentResolver media = shadowOf(web.activity.getContentResolver());

    @Test
    public void shareOpensTheChooserOnTheCachedFile() throws Exception {
        // The data comes as a data URL; only the part after the comma is decoded, as the file's
        // content shows.
        WebLayer.data(web.call("ShareImage", "share",
                "{\"data\":\"data:image/png;base64," + DATA + "\",\"name\":\"Mix: A/B\",\"title\":\"Mix teilen\"}"));
        // "Mix: A/B" becomes "Mix_ A_B.png": the ':' and '/' turn into '_', the space is kept and
        // ".png" is appended.
        File file = new File(web.activity.getCacheDir(), "share/Mix_ A_B.png");
        assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));

        Intent chooser = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The space in the file name is percent-encoded as %20 in the content URI.
        assertEquals("content://local.musikapp.fileprovider/share/Mix_%20A_B.png", uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void saveWritesAPendingImageThenPublishesIt() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The first insert into the images table is expected to get id 1. The stream is registered
        // there beforehand so the written bytes are captured.
        media.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), written);
        WebLayer.data(web.call("ShareImage", "save", "{\"data\":\"" + DATA + "\",\"name\":\"Mix\"}"));

        ContentValues inserted = media.getInsertStatements().get(0).getContentValues();
        assertEquals("Mix.png", inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/MX Audio", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The row is inserted with IS_PENDING 1, and the later update sets it to 0 once the bytes
        // are written.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertArrayEquals(PNG, written.toByteArray());
        ContentValues updated = media.getUpdateStatements().get(0).getContentValues();
        assertEquals(0, (int) updated.getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }

    @Test
    public void dataThatIsNotBase64IsRejected() throws Exception {
        // "a=b" is not valid base64, so decoding fails in both methods.
        String bad = "{\"data\":\"a=b\"}";
        assertTrue(WebLayer.error(web.call("ShareImage", "share", bad)).startsWith("Teilen ging nicht: "));
        assertTrue(WebLayer.error(web.call("ShareImage", "save", bad)).startsWith("Speichern ging nicht: "));
        // The failed save deleted the row it had inserted at id 1.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", media.getDeletedUris().get(0).toString());
    }
}
