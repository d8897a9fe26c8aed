package host;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.security.Security;

/**
 * Stand-in for the parts of a device that Robolectric lacks, set up before the app's own code
 * runs: an installed WebView package, a validated Wi-Fi network with internet (the servers that
 * the app reaches are stood in for on this machine), the AndroidKeyStore provider, and the start of the
 * manifest's content providers (androidx.startup, which starts WorkManager). Robolectric keeps
 * static state from one test to the next, so the singletons of a former start are dropped first,
 * as a new process would have none.
 */
public class Device extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        // The WebView package and version are fixed here, whereas a device reports whichever
        // WebView provider is installed.
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        ConnectivityManager network = getSystemService(ConnectivityManager.class);
        // The active network is always validated Wi-Fi with internet, while on a device it changes
        // with connectivity.
        Shadows.shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        Security.removeProvider(AndroidKeyStore.NAME);
        Security.addProvider(new AndroidKeyStore());
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
    }
}
