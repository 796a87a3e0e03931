/*
 * Drives MainActivity under Robolectric to check three duties of the launch path. It asks for
 * location in two steps: coarse and fine together as request 1001, then background alone as 1002.
 * It sends an appwidget update broadcast to widget providers after each permission answer and on
 * resume. It loads a widget's deep link into the bridge WebView only when the link is HTTPS on the
 * app's own host. The broadcast helpers read Robolectric's one growing record of sent intents, so
 * a test takes a count before the step it checks and compares only what came after it.
 */
package app.alrador.meteo;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.alrador.meteo.widgets.CurrentWeatherWidgetProvider;
import app.alrador.meteo.widgets.RadarWidgetProvider;
import app.alrador.meteo.widgets.WidgetHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the launcher intent a home screen sends and runs the activity through setup, which
     * takes it from create to resume; a null URL leaves the widget extra out, as a plain app
     * launch does.
     */
    private static ActivityController<MainActivity> launch(String widgetUrl) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(WidgetHost.app(), MainActivity.class);
        if (widgetUrl != null) intent.putExtra(MainActivity.EXTRA_WIDGET_URL, widgetUrl);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * This size marks where the next step's broadcasts will start in the shared record.
     */
    private static int broadcastCount() {
        return shadowOf(WidgetHost.app()).getBroadcastIntents().size();
    }

    /** The update broadcasts sent since the first ones, as "provider short name: ids". */
    private static List<String> widgetUpdatesSince(int first) {
        List<String> sent = new ArrayList<>();
        List<Intent> all = shadowOf(WidgetHost.app()).getBroadcastIntents();
        // Broadcasts with other actions are skipped. For id 7 an entry reads
        // ".widgets.CurrentWeatherWidgetProvider: [7]", because the short class name drops the
        // package prefix; a broadcast without ids would read "null".
        for (Intent i : all.subList(first, all.size())) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())) {
                int[] ids = i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                sent.add(i.getComponent().getShortClassName() + ": " + java.util.Arrays.toString(ids));
            }
        }
        return sent;
    }

    @Test
    public void launchAsksForForegroundPairThenBackgroundAlone() {
        // No location permission is held yet, so the first request carries both foreground
        // permissions together.
        PermissionsRequest first = shadowOf(launch(null).get()).getLastRequestedPermission();
        assertEquals(1001, first.requestCode);
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, first.requestedPermissions);

        // With coarse granted, a fresh launch must not ask for foreground again; background
        // location goes out alone, as Android requires it to be asked after foreground access.
        shadowOf(WidgetHost.app()).grantPermissions(ACCESS_COARSE_LOCATION);
        PermissionsRequest second = shadowOf(launch(null).get()).getLastRequestedPermission();
        assertEquals(1002, second.requestCode);
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, second.requestedPermissions);
    }

    /** Answers the pending permission prompt as the system does, through the activity result. */
    private static void answer(MainActivity activity, int[] results) {
        // The permission request is recorded as an activity started for result; the names extra
        // repeats the requested permissions so the results array pairs with them index by index.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void permissionAnswersAskForBackgroundAndRefreshWidgets() throws Exception {
        // A placed widget gives the refresh after each answer an id to send; the count taken after
        // launch leaves out the broadcasts sent on resume.
        int id = WidgetHost.place(CurrentWeatherWidgetProvider.class);
        MainActivity activity = launch(null).get();
        int launched = broadcastCount();

        // The result intent does not change Robolectric's granted set, so coarse is granted here
        // to match the GRANTED answer that follows.
        shadowOf(WidgetHost.app()).grantPermissions(ACCESS_COARSE_LOCATION);
        answer(activity, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        PermissionsRequest background = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, background.requestCode);
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, background.requestedPermissions);
        assertEquals(List.of(".widgets.CurrentWeatherWidgetProvider: [" + id + "]"), widgetUpdatesSince(launched));

        // Denying background still brings one update for the placed widget, so widgets redraw
        // whichever way the answer goes.
        int answered = broadcastCount();
        answer(activity, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(".widgets.CurrentWeatherWidgetProvider: [" + id + "]"), widgetUpdatesSince(answered));
        // Lets the work started by these updates finish before the test ends, so it cannot spill
        // into the next test.
        WidgetHost.settle();
    }

    @Test
    public void widgetLinksLoadOnlyWhenHttpsOnOwnHost() {
        ActivityController<MainActivity> controller = launch("https://weatherapp.example/radar?lat=40.4165");
        // The link is loaded through the main looper, so the looper is idled before reading what
        // the WebView got.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        assertEquals("https://weatherapp.example/radar?lat=40.4165", lastLoaded(activity));

        // A second link that arrives while the activity is open comes through onNewIntent and must
        // replace the page.
        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra(MainActivity.EXTRA_WIDGET_URL, "https://weatherapp.example/?lat=43.2630"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://weatherapp.example/?lat=43.2630", lastLoaded(activity));

        // Each refused link must leave the last good page loaded: plain http, a host that only
        // starts with the app's host name, and a foreign host.
        for (String refused : new String[]{"http://weatherapp.example/", "https://weatherapp.example.evil/",
                "https://other.example/"}) {
            controller.newIntent(new Intent(activity, MainActivity.class)
                    .putExtra(MainActivity.EXTRA_WIDGET_URL, refused));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("https://weatherapp.example/?lat=43.2630", lastLoaded(activity));
        }
    }

    private static String lastLoaded(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void resumeUpdatesOnlyProvidersWithPlacedWidgets() throws Exception {
        // Each provider now gets only the broadcasts that name it, so the drawn widgets below
        // prove which providers ran.
        WidgetHost.deliverExplicitBroadcastsOnly();
        int current = WidgetHost.place(CurrentWeatherWidgetProvider.class);
        int radar = WidgetHost.place(RadarWidgetProvider.class);
        launch(null);
        // The hourly and mini providers have no placed widgets and get no broadcast; the two sent
        // broadcasts come in this order, each with only its own id.
        assertEquals(List.of(".widgets.CurrentWeatherWidgetProvider: [" + current + "]",
                ".widgets.RadarWidgetProvider: [" + radar + "]"), widgetUpdatesSince(0));

        // Each broadcast reaches its provider's onUpdate, which draws that widget (offline here).
        WidgetHost.settle();
        assertEquals("Sin conexión", WidgetHost.text(current, R.id.tv_rain_badge));
        assertEquals("Sin conexión", WidgetHost.text(radar, R.id.tv_radar_badge));
    }
}
