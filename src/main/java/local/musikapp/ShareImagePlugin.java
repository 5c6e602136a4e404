/*
 * Takes a Base64 PNG from JavaScript and either hands it to other apps through the system share
 * sheet or stores it in the shared pictures collection. Both plugin methods read the same call
 * keys through bytes and name, so data and name mean the same in each. share works on any version,
 * while save needs the MediaStore columns of Android 10 and rejects earlier versions.
 */
package local.musikapp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Hängt ein PNG ans Teilen-Blatt oder legt es in Pictures/MX Audio ab.
 */
@CapacitorPlugin(name = "ShareImage")
public class ShareImagePlugin extends Plugin {

    /**
     * Dekodiert die Base64-Daten; ein vorangestellter Header wie
     * "data:image/png;base64," fällt dabei weg.
     */
    private static byte[] bytes(PluginCall call) {
        String data = call.getString("data", "");
        // Only the text after the first comma is kept, and without a comma the whole string is
        // decoded. A missing or empty value yields an empty array, so an empty file is written.
        // Invalid Base64 throws IllegalArgumentException, which both callers catch.
        int comma = data.indexOf(',');
        if (comma >= 0) data = data.substring(comma + 1);
        return Base64.decode(data, Base64.DEFAULT);
    }

    /** Ersetzt in Dateinamen unzulässige Zeichen und erzwingt die Endung .png. */
    private static String name(PluginCall call) {
        // Example: "Mix: A/B" becomes "Mix_ A_B.png". A name that already ends in .png keeps its
        // ending unchanged.
        String name = call.getString("name", "MX Audio.png").replaceAll("[\\\\/:*?\"<>|]", "_");
        return name.endsWith(".png") ? name : name + ".png";
    }

    /**
     * Schreibt das Bild in den Cache und teilt es über den FileProvider als
     * content://-Uri, da file://-Uris nicht an andere Apps gehen dürfen.
     */
    @PluginMethod
    public void share(PluginCall call) {
        try {
            Context ctx = getContext();
            File dir = new File(ctx.getCacheDir(), "share");
            dir.mkdirs();
            // The share subfolder is fixed, so a later share with the same name overwrites the
            // earlier file.
            File file = new File(dir, name(call));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes(call));
            }
            // getUriForFile throws if the file is not under a path configured for this authority,
            // and that exception lands in the catch below.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);

            // Lese-Erlaubnis auf die Uri für die Empfänger-App und die Auswahl.
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, call.getString("title", "Teilen"));
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("Teilen ging nicht: " + e.getMessage());
        }
    }

    /**
     * Speichert über den MediaStore; IS_PENDING hält das Bild verborgen, bis
     * es fertig geschrieben ist. Bei einem Fehler wird der Eintrag entfernt.
     */
    @PluginMethod
    public void save(PluginCall call) {
        // RELATIVE_PATH and IS_PENDING exist only from API 29, so older devices are turned away
        // before anything is inserted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Speichern geht erst ab Android 10. Teilen klappt trotzdem.");
            return;
        }
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name(call));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MX Audio");
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            call.reject("Die Galerie hat das Bild nicht angenommen.");
            return;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // Decoding happens only after the entry exists. Bad data, or a null stream from
            // openOutputStream, still reaches the catch, and the pending row is deleted.
            out.write(bytes(call));
        } catch (Exception e) {
            resolver.delete(uri, null, null);
            call.reject("Speichern ging nicht: " + e.getMessage());
            return;
        }
        // values is cleared so the update changes only IS_PENDING, which makes the finished image
        // visible.
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        call.resolve();
    }
}
