package local.musikapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

/** Plays the web layer: launches MainActivity, posts bridge messages and reads what comes back. */
final class WebLayer {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    private final WebView webView = activity.getBridge().getWebView();
    private final MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    private int callbacks;

    WebLayer() {
        // androidx FileProvider keeps its roots in a static map, while each test has new app folders.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a plugin method as the web layer does and waits for its reply. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        return next(post(plugin, method, options));
    }

    /** Posts a call without waiting; returns its callback id, under which replies and events come. */
    String post(String plugin, String method, String options) throws JSONException {
        String id = String.valueOf(++callbacks);
        bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Waits for the next message to the web layer under the callback id. */
    JSONObject next(String id) throws Exception {
        for (int i = 0; i < 1000; i++) {
            JSONObject message = received();
            if (message != null && id.equals(message.getString("callbackId"))) return message;
            Thread.sleep(5);
        }
        throw new AssertionError("no message for callback " + id);
    }

    /** Runs what is due on the main thread and returns the message it sent since the last read, if any. */
    JSONObject received() throws JSONException {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith(FROM_NATIVE)) return null;
        webView.evaluateJavascript("", null); // marks the message as read
        return new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
    }

    /** The data of a message that succeeded. */
    static JSONObject data(JSONObject message) throws JSONException {
        if (!message.getBoolean("success")) throw new AssertionError("rejected: " + message);
        JSONObject data = message.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /** The text of a message that was rejected. */
    static String error(JSONObject message) throws JSONException {
        if (message.getBoolean("success")) throw new AssertionError("resolved: " + message);
        return message.getJSONObject("error").getString("message");
    }
}
