/*
 * Places widgets of each provider through WidgetHost, sends the update, refresh, paging and delete
 * broadcasts a home screen would, and reads the drawn views to check text, colours, the radar
 * image and the intent a tap starts. setUp starts a fresh local widget API server for each test. A
 * test that needs offline behaviour stops the server itself with stopServer, which also nulls the
 * field so tearDown skips it. The expected values come from the forecast file the server reads:
 * Madrid when no location is known, Bilbao raining now, and Seville with rain within two hours.
 */
package app.alrador.meteo.widgets;

import static app.alrador.meteo.widgets.WidgetHost.app;
import static app.alrador.meteo.widgets.WidgetHost.click;
import static app.alrador.meteo.widgets.WidgetHost.place;
import static app.alrador.meteo.widgets.WidgetHost.text;
import static app.alrador.meteo.widgets.WidgetHost.textView;
import static app.alrador.meteo.widgets.WidgetHost.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import app.alrador.meteo.MainActivity;
import app.alrador.meteo.R;

import com.sun.net.httpserver.HttpsServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetProvidersTest {
    private static final String MADRID_LINK = "https://weatherapp.example/?lat=40.4165&lng=-3.7026";
    private static final int WHITE = Color.parseColor("#FFFFFF");
    private static final int DIMMED = Color.parseColor("#475569");
    private HttpsServer server;

    @Before
    public void setUp() throws Exception {
        // This makes each update reach only the provider it names, so one widget id is not drawn
        // by other providers too.
        WidgetHost.deliverExplicitBroadcastsOnly();
        server = WidgetHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop(0);
        // Stopping the server first and settling after lets any queued work finish, offline,
        // before the next test starts.
        WidgetHost.settle();
    }

    private void stopServer() {
        server.stop(0);
        server = null;
    }

    /**
     * The tests read the widget code's cached answer and its per-widget page keys from this
     * preferences file.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("alrador_widget_prefs", Context.MODE_PRIVATE);
    }

    private static void assertOpensAppAt(String url) {
        // Takes the next started activity off Robolectric's queue, so each call checks the intent
        // of a new tap.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra(MainActivity.EXTRA_WIDGET_URL));
    }

    @Test
    public void currentWidgetShowsTheAnswerAndOpensTheAppAtItsLink() throws Exception {
        int id = place(CurrentWeatherWidgetProvider.class);
        update(CurrentWeatherWidgetProvider.class, id);
        assertEquals("Madrid", text(id, R.id.tv_location));
        assertEquals("☀️", text(id, R.id.tv_emoji));
        assertEquals("21°", text(id, R.id.tv_temp));
        assertEquals("Sens. 20° · 12 km/h", text(id, R.id.tv_details));
        // The English label shows that the request carried locale en; otherwise the server answers
        // in Spanish.
        assertEquals("No rain (2h)", text(id, R.id.tv_rain_badge));
        assertEquals(Color.parseColor("#6EE7B7"), textView(id, R.id.tv_rain_badge).getCurrentTextColor());

        // A tap on the root must open MainActivity with the weather deep link for the place shown.
        click(id, R.id.widget_root);
        assertOpensAppAt(MADRID_LINK);
    }

    @Test
    public void currentBadgeIsStyledByRainStatus() throws Exception {
        int id = place(CurrentWeatherWidgetProvider.class);
        // Granting permission and a fix at Bilbao moves the request there, and the server marks it
        // raining because its first hour has precipitation.
        WidgetHost.locateAt(43.2630, -2.9350, 1_000L);
        update(CurrentWeatherWidgetProvider.class, id);
        assertEquals("Raining now", text(id, R.id.tv_rain_badge));
        assertEquals(Color.parseColor("#7DD3FC"), textView(id, R.id.tv_rain_badge).getCurrentTextColor());

        // Seville is dry now but has rain in one of the next two hours, so the server gives it the
        // soon status.
        WidgetHost.locateAt(37.3891, -5.9845, 2_000L);
        update(CurrentWeatherWidgetProvider.class, id);
        assertEquals("Rain within 2h", text(id, R.id.tv_rain_badge));
        assertEquals(Color.parseColor("#FCD34D"), textView(id, R.id.tv_rain_badge).getCurrentTextColor());
    }

    /** Without an answer or a cache both instances show offline; a refresh tap on one redraws both. */
    private void offlineThenRefreshRedrawsEveryInstance(Class<?> provider, int badgeId, int titleId, String title)
            throws Exception {
        // Two instances of one provider check that offline and refresh both reach every placed id,
        // not just the tapped one.
        int first = place(provider);
        int second = place(provider);
        // The server stops before this test's first fetch, so there is neither an answer nor a
        // cached one.
        stopServer();
        update(provider, first, second);
        assertEquals("Sin conexión", text(first, badgeId));
        assertEquals("Sin conexión", text(second, badgeId));

        server = WidgetHost.startServer();
        // The refresh tap on the first instance alone must redraw the second as well.
        click(first, R.id.btn_refresh);
        assertEquals(title, text(first, titleId));
        assertEquals(title, text(second, titleId));
    }

    @Test
    public void currentWidgetOfflineThenRefreshRedrawsEveryInstance() throws Exception {
        offlineThenRefreshRedrawsEveryInstance(CurrentWeatherWidgetProvider.class, R.id.tv_rain_badge,
                R.id.tv_location, "Madrid");
    }

    @Test
    public void hourlyWidgetPagesSixHoursAndDimsArrowsAtTheEnds() throws Exception {
        int id = place(HourlyWeatherWidgetProvider.class);
        update(HourlyWeatherWidgetProvider.class, id);
        // A page holds six hours in slots h0 to h5; prev is dimmed because there is no earlier
        // page.
        assertEquals("0-6h", text(id, R.id.tv_page_range));
        assertEquals("21°", text(id, R.id.h0_temp));
        assertEquals("60%", text(id, R.id.h5_prob));
        assertEquals(DIMMED, textView(id, R.id.btn_prev).getCurrentTextColor());
        assertEquals(WHITE, textView(id, R.id.btn_next).getCurrentTextColor());

        // Prev on the first page must leave the page unchanged.
        click(id, R.id.btn_prev);
        assertEquals("0-6h", text(id, R.id.tv_page_range));

        click(id, R.id.btn_next);
        assertEquals("6-12h", text(id, R.id.tv_page_range));
        // Slot h0 now holds the seventh hour.
        assertEquals("18°", text(id, R.id.h0_temp));
        assertEquals(WHITE, textView(id, R.id.btn_prev).getCurrentTextColor());
        assertEquals(WHITE, textView(id, R.id.btn_next).getCurrentTextColor());

        // The last page holds the 13th and 14th hours; its four other slots are cleared.
        click(id, R.id.btn_next);
        // This is the third next tap from the first page; it finds no later page and must stay
        // put. With 14 hours the last page starts at 12, and its label ends at 14 rather than 18.
        click(id, R.id.btn_next);
        assertEquals("12-14h", text(id, R.id.tv_page_range));
        assertEquals("13°", text(id, R.id.h1_temp));
        assertEquals("", text(id, R.id.h2_temp));
        assertEquals("", text(id, R.id.h5_time));
        assertEquals(DIMMED, textView(id, R.id.btn_next).getCurrentTextColor());
    }

    @Test
    public void hourlyRefreshResetsEveryPageAndRemovalDropsThePageKey() throws Exception {
        int first = place(HourlyWeatherWidgetProvider.class);
        int second = place(HourlyWeatherWidgetProvider.class);
        update(HourlyWeatherWidgetProvider.class, first, second);
        click(first, R.id.btn_next);
        click(second, R.id.btn_next);
        assertEquals("6-12h", text(second, R.id.tv_page_range));

        // Refresh must send every instance back to the first page, not only the tapped one.
        click(first, R.id.btn_refresh);
        assertEquals("0-6h", text(first, R.id.tv_page_range));
        assertEquals("0-6h", text(second, R.id.tv_page_range));

        // The delete broadcast names one id, so that widget's page key must go while the other
        // instance's key stays.
        WidgetHost.send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app(), HourlyWeatherWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        assertFalse(prefs().contains("hourly_page_" + first));
        assertTrue(prefs().contains("hourly_page_" + second));
    }

    @Test
    public void miniWidgetShowsEmojiAndTemperatureAndOpensTheApp() throws Exception {
        int id = place(MiniTempWidgetProvider.class);
        update(MiniTempWidgetProvider.class, id);
        assertEquals("☀️", text(id, R.id.tv_mini_emoji));
        assertEquals("21°", text(id, R.id.tv_mini_temp));

        // Like the current widget, the mini widget must open the app at Madrid's weather link.
        click(id, R.id.widget_root);
        assertOpensAppAt(MADRID_LINK);
    }

    @Test
    public void radarWidgetShowsCompositeTitleFrameTimeAndBadge() throws Exception {
        int id = place(RadarWidgetProvider.class);
        update(RadarWidgetProvider.class, id);
        // The radar image is the composite built from the two tiles, 512 pixels square.
        ImageView radar = WidgetHost.view(id).findViewById(R.id.iv_radar);
        Bitmap composite = ((BitmapDrawable) radar.getDrawable()).getBitmap();
        assertEquals(512, composite.getWidth());
        assertEquals(512, composite.getHeight());
        assertEquals("📡 Radar · Madrid", text(id, R.id.tv_radar_title));
        assertEquals("☀️ 21° · No rain (2h)", text(id, R.id.tv_radar_badge));

        // The frame time is read from the cached answer because the server derives it from the
        // clock, rounding down to a multiple of 600 seconds. It is in seconds, hence the factor
        // 1000 before formatting as local hours and minutes.
        long frameTime = new JSONObject(prefs().getString("last_widget_json", null))
                .getJSONObject("radar").getLong("frameTime");
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(frameTime * 1000L)),
                text(id, R.id.tv_radar_time));
    }

    @Test
    public void radarWidgetOfflineThenRefreshRedrawsEveryInstance() throws Exception {
        offlineThenRefreshRedrawsEveryInstance(RadarWidgetProvider.class, R.id.tv_radar_badge,
                R.id.tv_radar_title, "📡 Radar · Madrid");
    }
}
