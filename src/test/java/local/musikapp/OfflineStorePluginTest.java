/*
 * Exercises OfflineStore on a Robolectric external storage folder, with the store rooted at "MX
 * Audio" inside it. The tests cover the access status and the settings screen opened to request
 * access. They cover chunked base64 appends read back whole or as a range, and text that is
 * replaced. They cover listing, removal and wipe. They also cover refusal of names that leave the
 * root, and of writes and reads once all-files access is withdrawn. Bytes cross the bridge as
 * base64, so the helpers convert between UTF-8 text and base64.
 */
package local.musikapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OfflineStorePluginTest {

    private WebLayer web;
    private File root;

    @Before
    public void storage() {
        // The external folder is added before WebLayer launches the activity, and root is computed
        // after it, so both resolve against that folder.
        ShadowEnvironment.addExternalDir("storage");
        web = new WebLayer();
        root = new File(Environment.getExternalStorageDirectory(), "MX Audio");
    }

    /** The user withdraws all-files access in the system settings. */
    private void deny() {
        // Sets the all-files op to MODE_ERRORED for the app's uid and package. Before this call
        // status reports granted, so access counts as given by default here.
        shadowOf(web.activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                web.activity.getApplicationInfo().uid, "local.musikapp", AppOpsManager.MODE_ERRORED);
    }

    private JSONObject call(String method, String options) throws Exception {
        return WebLayer.data(web.call("OfflineStore", method, options));
    }

    private String reject(String method, String options) throws Exception {
        return WebLayer.error(web.call("OfflineStore", method, options));
    }

    private static String base64(String text) {
        // NO_WRAP yields one line without line breaks, so the result fits inside a JSON string.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String text(String base64) {
        // Base64.DEFAULT decoding ignores line breaks, so it reads the plugin's output whether or
        // not it is wrapped.
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void statusAndRequestAccess() throws Exception {
        JSONObject status = call("status", "{}");
        assertTrue(status.getBoolean("granted"));
        assertEquals(root.getAbsolutePath(), status.getString("path"));
        deny();
        status = call("status", "{}");
        assertFalse(status.getBoolean("granted"));
        // The path is reported even while access is denied.
        assertEquals(root.getAbsolutePath(), status.getString("path"));

        call("requestAccess", "{}");
        Intent settings = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings screen is opened for this app through a "package:" data URI.
        assertEquals("package:local.musikapp", settings.getDataString());
    }

    @Test
    public void appendedChunksReadBackWholeAndAsRange() throws Exception {
        call("append", "{\"name\":\"Audio/a.mp3\",\"data\":\"" + base64("alt") + "\"}");
        // truncate drops the earlier "alt", so the file restarts with "0123". The next append adds
        // "456789" for 10 bytes in all.
        call("append", "{\"name\":\"Audio/a.mp3\",\"data\":\"" + base64("0123") + "\",\"truncate\":true}");
        call("append", "{\"name\":\"Audio/a.mp3\",\"data\":\"" + base64("456789") + "\"}");
        // Appending also creates a .nomedia file in the root.
        assertTrue(new File(root, ".nomedia").isFile());

        JSONObject whole = call("read", "{\"name\":\"Audio/a.mp3\"}");
        assertEquals("0123456789", text(whole.getString("data")));
        // Offset 6 leaves only 4 of the 10 bytes, so length 100 is cut to "6789". size still
        // reports the whole file, 10.
        JSONObject range = call("read", "{\"name\":\"Audio/a.mp3\",\"offset\":6,\"length\":100}");
        assertEquals("6789", text(range.getString("data")));
        assertEquals(10, range.getInt("size"));
        // Reading a missing file is rejected rather than returning empty data.
        assertEquals("Nicht vorhanden", reject("read", "{\"name\":\"Audio/b.mp3\"}"));
    }

    @Test
    public void textIsReplacedAndReadBack() throws Exception {
        call("writeText", "{\"name\":\"lists.json\",\"text\":\"alt und länger\"}");
        call("writeText", "{\"name\":\"lists.json\",\"text\":\"Grüße aus Köln\"}");
        assertEquals("Grüße aus Köln", call("readText", "{\"name\":\"lists.json\"}").getString("text"));
        // readText of a missing file resolves but carries no text key.
        assertFalse(call("readText", "{\"name\":\"other.json\"}").has("text"));
    }

    @Test
    public void listRemoveAndWipe() throws Exception {
        call("append", "{\"name\":\"Audio/a.mp3\",\"data\":\"" + base64("abc") + "\"}");
        call("writeText", "{\"name\":\"Audio/sub/b.txt\",\"text\":\"b\"}");
        call("writeText", "{\"name\":\"lists.json\",\"text\":\"[]\"}");

        // Without dir the listing covers Audio. It returns only a.mp3 (3 bytes, "abc"): the sub
        // folder and the root's lists.json are not among the entries.
        JSONArray audio = call("list", "{}").getJSONArray("files");
        assertEquals(1, audio.length());
        assertEquals("a.mp3", audio.getJSONObject(0).getString("name"));
        assertEquals(3, audio.getJSONObject(0).getInt("size"));
        // dir names a folder relative to the root.
        assertEquals("b.txt", call("list", "{\"dir\":\"Audio/sub\"}").getJSONArray("files").getJSONObject(0).getString("name"));

        call("remove", "{\"name\":\"Audio/a.mp3\"}");
        assertEquals(0, call("list", "{}").getJSONArray("files").length());
        call("wipe", "{}");
        // wipe removes everything in the root except the .nomedia file.
        assertEquals(Arrays.asList(".nomedia"), Arrays.asList(root.list()));
    }

    @Test
    public void namesOutsideTheRootAndMissingAccessAreRefused() throws Exception {
        // One options object serves all three methods: the name escapes the root via "..", data is
        // empty and text is set.
        String outside = "{\"name\":\"../x\",\"data\":\"\",\"text\":\"x\"}";
        assertEquals("Ungültiger Pfad", reject("append", outside));
        assertEquals("Ungültiger Pfad", reject("writeText", outside));
        assertEquals("Ungültiger Pfad", reject("read", outside));
        // Nothing was created in the root's parent folder.
        assertFalse(new File(root.getParentFile(), "x").exists());

        call("writeText", "{\"name\":\"Audio/a.txt\",\"text\":\"a\"}");
        deny();
        String denied = "Kein Zugriff auf den Speicher";
        // Without access, append, writeText and read reject with one message. readText, list,
        // remove and wipe still resolve but do nothing, as the surviving file at the end shows.
        assertEquals(denied, reject("append", "{\"name\":\"Audio/a.txt\",\"data\":\"\"}"));
        assertEquals(denied, reject("writeText", "{\"name\":\"Audio/a.txt\",\"text\":\"b\"}"));
        assertEquals(denied, reject("read", "{\"name\":\"Audio/a.txt\"}"));
        assertFalse(call("readText", "{\"name\":\"Audio/a.txt\"}").has("text"));
        assertEquals(0, call("list", "{}").getJSONArray("files").length());
        call("remove", "{\"name\":\"Audio/a.txt\"}");
        call("wipe", "{}");
        assertTrue(new File(root, "Audio/a.txt").isFile());
    }
}
