package app.alrador.meteo.widgets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import widgetapi.WidgetApiServer;

/** Plays the home screen for the tests: places widgets, sends the system's broadcasts, reads views. */
public final class WidgetHost {
    static final Class<?>[] PROVIDERS = {CurrentWeatherWidgetProvider.class, HourlyWeatherWidgetProvider.class,
            MiniTempWidgetProvider.class, RadarWidgetProvider.class};
    private static int nextId = 1;

    private WidgetHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static HttpsServer startServer() throws Exception {
        return WidgetApiServer.start(Paths.get(WidgetHost.class.getResource("/forecast.csv").toURI()));
    }

    /**
     * Robolectric hands an explicit broadcast also to every receiver whose filter matches its
     * action, where a device hands it to the named one only; so each provider is registered again
     * under a filter of its own, which explicit broadcasts still reach by class.
     */
    public static void deliverExplicitBroadcastsOnly() throws Exception {
        shadowOf(app()).clearRegisteredReceivers();
        for (Class<?> provider : PROVIDERS) {
            app().registerReceiver((BroadcastReceiver) provider.getDeclaredConstructor().newInstance(),
                    new IntentFilter(provider.getName()), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    public static int place(Class<?> provider) {
        int id = nextId++;
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, new ComponentName(app(), provider));
        return id;
    }

    /** Sends the update broadcast as the system does and waits until the widgets are drawn. */
    public static void update(Class<?> provider, int... ids) throws Exception {
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    public static void send(Intent broadcast) throws Exception {
        app().sendBroadcast(broadcast);
        settle();
    }

    /** Runs the main looper, waits until both executor threads are past what was queued, runs it again. */
    public static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch arrived = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) {
            WidgetDataFetcher.EXECUTOR.execute(() -> {
                arrived.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        assertTrue(arrived.await(60, TimeUnit.SECONDS));
        release.countDown();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view of a placed widget, as the home screen does, and waits for what it starts. */
    public static void click(int widgetId, int viewId) throws Exception {
        view(widgetId).findViewById(viewId).performClick();
        settle();
    }

    public static View view(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
    }

    public static String text(int widgetId, int viewId) {
        return textView(widgetId, viewId).getText().toString();
    }

    public static TextView textView(int widgetId, int viewId) {
        return view(widgetId).findViewById(viewId);
    }

    /** Grants location access and gives the GPS provider a last-known fix at lat/lng. */
    public static void locateAt(double lat, double lng, long time) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        fix(LocationManager.GPS_PROVIDER, lat, lng, time);
    }

    public static void fix(String provider, double lat, double lng, long time) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        shadowOf(lm).setProviderEnabled(provider, true);
        shadowOf(lm).simulateLocation(location);
    }
}
