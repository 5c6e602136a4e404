/*
 * Keeps the app's offline files in a "MX Audio" folder at the top of shared external storage.
 * Every file method first checks all-files access with granted and passes names through resolve,
 * which keeps paths inside that folder. requestAccess only opens the system settings page, and
 * status reports whether access exists. Writes create missing folders and a .nomedia marker
 * through ready. Binary data travels as Base64 (append, read) and text as UTF-8 (writeText,
 * readText). Without access, writes reject, while readText, list, remove and wipe resolve with
 * empty or no results.
 */
package local.musikapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Legt den Offline-Speicher im gemeinsamen Verzeichnis /MX Audio/ ab.
 *
 * Nötig ist der Zugriff auf alle Dateien; ohne ihn wird nichts gelesen oder geschrieben.
 */
@CapacitorPlugin(name = "OfflineStore")
public class OfflineStorePlugin extends Plugin {

    private File root() {
        return new File(Environment.getExternalStorageDirectory(), "MX Audio");
    }

    private boolean granted() {
        // Below Android 11 (R) this is always false, so no method reads or writes there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager();
    }

    // Nur Pfade innerhalb des Stammordners zulassen, damit niemand über .. herauskommt.
    private File resolve(String name) throws IOException {
        // A null or empty name is rejected, which also stops a missing parameter from resolving to
        // the root itself.
        if (name == null || name.isEmpty()) throw new IOException("Kein Name");
        File file = new File(root(), name);
        // The trailing separator makes the prefix test exact. With root <r>/MX Audio,
        // "Audio/a.mp3" passes, "../MX Audio2/x" fails even though it shares the prefix "MX
        // Audio", and "." fails because the root's own canonical path lacks the separator.
        String inside = root().getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(inside)) throw new IOException("Ungültiger Pfad");
        return file;
    }

    private void ready(File dir) throws IOException {
        // A false result from mkdirs is an error only when the folder still does not exist
        // afterwards.
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Ordner lässt sich nicht anlegen");
        // .nomedia hält die Dateien aus der Galerie.
        File nomedia = new File(root(), ".nomedia");
        // The marker always goes into the root, even when dir is a subfolder; the createNewFile
        // result is not checked.
        if (!nomedia.exists()) nomedia.createNewFile();
    }

    private void empty(File dir) {
        File[] inside = dir.listFiles();
        if (inside == null) return;
        for (File file : inside) {
            if (file.isDirectory()) empty(file);
            file.delete();
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", granted());
        // The path is reported even without access, so the frontend can show it.
        result.put("path", root().getAbsolutePath());
        call.resolve(result);
    }

    @PluginMethod
    public void requestAccess(PluginCall call) {
        try {
            // First tries the settings page for this app alone, addressed through a "package:"
            // URI.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            // Manche Systeme mögen die direkte Adresse nicht - dann zur Übersicht.
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (Exception inner) {
                call.reject("Die Einstellung lässt sich nicht öffnen.");
                return;
            }
        }
        // Resolves once a settings screen opens; whether access was granted must be checked
        // afterwards with status.
        call.resolve();
    }

    /**
     * Hängt Base64-Daten an eine Datei an (truncate: neu beginnen).
     */
    @PluginMethod
    public void append(PluginCall call) {
        if (!granted()) {
            call.reject("Kein Zugriff auf den Speicher");
            return;
        }
        try {
            File file = resolve(call.getString("name"));
            ready(file.getParentFile());
            // Invalid Base64 throws IllegalArgumentException, which the catch below turns into a
            // rejection. Missing data decodes to zero bytes, so truncate with no data leaves an
            // empty file.
            byte[] data = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
            boolean truncate = Boolean.TRUE.equals(call.getBoolean("truncate", false));
            // The append flag is the negation of truncate. A chunked upload sends its first chunk
            // with truncate true and the rest without it.
            try (FileOutputStream out = new FileOutputStream(file, !truncate)) {
                out.write(data);
            }
            call.resolve();
        } catch (IOException | IllegalArgumentException e) {
            call.reject(e.getMessage() == null ? "Schreiben fehlgeschlagen" : e.getMessage());
        }
    }

    /** Liest Bytes aus einer Datei - optional nur einen Bereich. */
    @PluginMethod
    public void read(PluginCall call) {
        if (!granted()) {
            call.reject("Kein Zugriff auf den Speicher");
            return;
        }
        try {
            File file = resolve(call.getString("name"));
            if (!file.isFile()) {
                call.reject("Nicht vorhanden");
                return;
            }
            // JSON numbers below 2^31 arrive as Integer, which PluginCall.getLong ignores.
            long offset = call.getData().optLong("offset", 0L);
            int length = call.getInt("length", 1024 * 1024);
            // Clamps to the bytes actually present. For example, with a 2,500,000-byte file,
            // offset 2,000,000 and the default 1 MiB length, remaining is 500,000. An offset at or
            // past the end gives an empty result.
            long remaining = Math.max(0, Math.min(length, file.length() - offset));
            byte[] data = new byte[(int) remaining];
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(offset);
                raf.readFully(data);
            }
            JSObject result = new JSObject();
            result.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
            // size is the whole file length, so a caller reading in chunks is done once offset
            // plus the decoded length reaches it.
            result.put("size", file.length());
            call.resolve(result);
        } catch (IOException e) {
            call.reject(e.getMessage() == null ? "Lesen fehlgeschlagen" : e.getMessage());
        }
    }

    @PluginMethod
    public void writeText(PluginCall call) {
        if (!granted()) {
            call.reject("Kein Zugriff auf den Speicher");
            return;
        }
        try {
            File file = resolve(call.getString("name"));
            ready(file.getParentFile());
            // Erst in eine Hilfsdatei, dann umbenennen: ein abgebrochenes Schreiben
            // darf die vorhandene Datei nicht zerschnitten hinterlassen.
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp, false)) {
                out.write(call.getString("text", "").getBytes(StandardCharsets.UTF_8));
            }
            // If the first rename fails, the existing target is deleted and the rename tried once
            // more; a second failure rejects.
            if (!temp.renameTo(file)) {
                file.delete();
                if (!temp.renameTo(file)) throw new IOException("Umbenennen fehlgeschlagen");
            }
            call.resolve();
        } catch (IOException e) {
            call.reject(e.getMessage() == null ? "Schreiben fehlgeschlagen" : e.getMessage());
        }
    }

    @PluginMethod
    public void readText(PluginCall call) {
        JSObject result = new JSObject();
        // A missing or unreadable file, like missing access, resolves with no "text" key instead
        // of rejecting.
        if (!granted()) {
            call.resolve(result);
            return;
        }
        try {
            File file = resolve(call.getString("name"));
            if (file.isFile()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                try (FileInputStream in = new FileInputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) bytes.write(buffer, 0, read);
                }
                result.put("text", bytes.toString("UTF-8"));
            }
        } catch (IOException e) {
            // Bei Fehlern kommt einfach kein Text zurück.
        }
        call.resolve(result);
    }

    @PluginMethod
    public void list(PluginCall call) {
        JSObject result = new JSObject();
        JSArray files = new JSArray();
        if (granted()) {
            try {
                // Defaults to the "Audio" folder. Only regular files directly inside it are
                // listed, without descending into subfolders.
                File dir = resolve(call.getString("dir", "Audio"));
                // listFiles gives null when the folder does not exist or is not a directory, which
                // leaves the list empty.
                File[] entries = dir.listFiles();
                if (entries != null) {
                    for (File entry : entries) {
                        if (!entry.isFile()) continue;
                        JSObject item = new JSObject();
                        item.put("name", entry.getName());
                        item.put("size", entry.length());
                        files.put(item);
                    }
                }
            } catch (IOException ignored) {
                // Ungültiger Ordnername: leere Liste.
            }
        }
        result.put("files", files);
        call.resolve(result);
    }

    @PluginMethod
    public void remove(PluginCall call) {
        if (granted()) {
            try {
                File file = resolve(call.getString("name"));
                // Only regular files are deleted. Folders, missing files, rejected names and
                // missing access all resolve without error.
                if (file.isFile()) file.delete();
            } catch (IOException ignored) {}
        }
        call.resolve();
    }

    /** Entfernt alle Dateien und Ordner im Stammordner außer .nomedia. */
    @PluginMethod
    public void wipe(PluginCall call) {
        if (granted()) {
            File[] entries = root().listFiles();
            if (entries != null) {
                for (File entry : entries) {
                    // Ordner erst leeren, sonst lässt er sich nicht löschen.
                    // Clears every level: nested folders are emptied before they are deleted, then
                    // the top-level folder itself. No delete result is checked.
                    if (entry.isDirectory()) empty(entry);
                    // The .nomedia marker is a file, so the folder branch above never touches it
                    // and it survives the wipe.
                    if (entry.getName().equals(".nomedia")) continue;
                    entry.delete();
                }
            }
        }
        call.resolve();
    }
}
