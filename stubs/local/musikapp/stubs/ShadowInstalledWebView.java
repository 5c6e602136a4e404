/*
 * Stand-in for the WebView package that a device has installed, which Robolectric lacks: it
 * reports a current system WebView, so the Capacitor bridge's version check finds one. All else
 * is Robolectric's own ShadowWebView.
 */
package local.musikapp.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowInstalledWebView extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }
}
