package host;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

import java.security.Security;

/**
 * Stand-in for the parts of a device that Robolectric lacks, set up before the app's own code
 * runs: an installed WebView package and the AndroidKeyStore provider.
 */
public class Device extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Security.removeProvider(AndroidKeyStore.NAME);
        Security.addProvider(new AndroidKeyStore());
    }
}
