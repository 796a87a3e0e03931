/*
 * Hosts the app's web bridge, asks for location access and handles taps that come from the
 * home-screen widgets. Widgets launch it with a URL extra, and both onCreate and onNewIntent pass
 * that URL to handleWidgetDeepLink. That method loads the URL into the bridge's WebView only when
 * it is an https link on the app's own host. Location is asked for in two stages: foreground
 * access first, then background access on Android 10+. Every return to the app and every
 * permission answer triggers a refresh of all widgets.
 */
package app.alrador.meteo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.alrador.meteo.widgets.WidgetDataFetcher;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Extra key shared with the widget providers, which store the tap target URL under it.
     */
    public static final String EXTRA_WIDGET_URL = "extra_widget_url";
    /**
     * Separate request codes let onRequestPermissionsResult tell the foreground prompt from the
     * background prompt.
     */
    private static final int REQ_FOREGROUND_LOCATION = 1001;
    private static final int REQ_BACKGROUND_LOCATION = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permissions are checked before the deep link is loaded, and both steps run on every
        // fresh creation, including a launch from a widget.
        ensureLocationPermissions();
        handleWidgetDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps a later getIntent() from returning the original launch
        // intent instead of this one.
        setIntent(intent);
        handleWidgetDeepLink(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Al volver a la app refrescamos todos los widgets.
        WidgetDataFetcher.refreshAllWidgets(this);
    }

    private void handleWidgetDeepLink(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra(EXTRA_WIDGET_URL);
        if (url == null) return;
        // Only load https links whose host is exactly the app's own site
        Uri uri = Uri.parse(url);
        if (!"https".equals(uri.getScheme()) || !"weatherapp.example".equals(uri.getHost())) return;

        // If the bridge or its WebView does not exist yet, the link is dropped rather than queued.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // Posting puts the load on the WebView's message queue, so it runs after work already
        // posted there and not inside this call.
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(url));
    }

    private void ensureLocationPermissions() {
        boolean hasFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        
        // The foreground pair is requested only when neither precision is held; holding either one
        // skips straight to the background check.
        if (!hasFine && !hasCoarse) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, REQ_FOREGROUND_LOCATION);
        } else {
            // Si ya tiene permisos de ubicación "foreground" (en uso), verificamos el "background" (siempre)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean hasBg = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (!hasBg) {
                    // Background location is asked for in a request of its own, and only once a
                    // foreground grant already exists.
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    }, REQ_BACKGROUND_LOCATION);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_FOREGROUND_LOCATION) {
            // Después de conceder el primer permiso, pedir también el de fondo en Android 10+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only coarse is re-checked here, so a grant of coarse alone, or of both, leads on
                // to the background prompt.
                boolean hasCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean hasBg = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                
                if (hasCoarse && !hasBg) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    }, REQ_BACKGROUND_LOCATION);
                }
            }
            // Widgets refresh after either answer, whether access was granted or denied.
            WidgetDataFetcher.refreshAllWidgets(this);
        } else if (requestCode == REQ_BACKGROUND_LOCATION) {
            WidgetDataFetcher.refreshAllWidgets(this);
        }
    }
}
