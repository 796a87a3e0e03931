/*
 * Calls WidgetDataFetcher against the local widget API server to check three behaviours. The first
 * is how it picks the coordinates it asks about. The second is that it keeps the last good answer
 * for when the server cannot be reached. The third is how it composes the radar image from the two
 * tiles and the marker fractions in the answer.
 */
package app.alrador.meteo.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WidgetDataFetcherTest {
    private HttpsServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void asksForNewestFixThenSavedPairThenMadrid() throws Exception {
        server = WidgetHost.startServer();
        // With no permission and no fix yet, the request goes out with Madrid's coordinates, which
        // the server echoes to four decimals in the link.
        JSONObject madrid = WidgetDataFetcher.fetchWidgetData(WidgetHost.app());
        assertEquals("Madrid", madrid.getString("locationName"));
        assertEquals("https://weatherapp.example/?lat=40.4165&lng=-3.7026", madrid.getString("deepLinkWeather"));

        WidgetHost.locateAt(43.2630, -2.9350, 2_000_000L);
        // The GPS fix at Bilbao is newer (time 2,000,000 against 1,000,000), so it wins over the
        // network fix at Seville.
        WidgetHost.fix(LocationManager.NETWORK_PROVIDER, 37.3891, -5.9845, 1_000_000L);
        JSONObject newest = WidgetDataFetcher.fetchWidgetData(WidgetHost.app());
        assertEquals("Bilbao", newest.getString("locationName"));
        assertEquals("https://weatherapp.example/?lat=43.2630&lng=-2.9350", newest.getString("deepLinkWeather"));

        // Once permission is gone the newer Seville fix is not read, and the pair saved from the
        // Bilbao answer is asked about instead.
        shadowOf(WidgetHost.app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        WidgetHost.fix(LocationManager.GPS_PROVIDER, 37.3891, -5.9845, 3_000_000L);
        assertEquals("Bilbao", WidgetDataFetcher.fetchWidgetData(WidgetHost.app()).getString("locationName"));
    }

    @Test
    public void goodAnswerIsCachedForWhenTheServerIsDown() throws Exception {
        // With nothing cached and no server running, the fetcher returns null.
        assertNull(WidgetDataFetcher.fetchWidgetData(WidgetHost.app()));

        server = WidgetHost.startServer();
        JSONObject fresh = WidgetDataFetcher.fetchWidgetData(WidgetHost.app());
        // With the server down, the second call can only return the answer saved by the first.
        server.stop(0);
        server = null;
        assertEquals(fresh.toString(), WidgetDataFetcher.fetchWidgetData(WidgetHost.app()).toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void radarCompositeDrawsBothTilesUnderTheMarker() throws Exception {
        server = WidgetHost.startServer();
        JSONObject radar = WidgetDataFetcher.fetchWidgetData(WidgetHost.app()).getJSONObject("radar");
        float markerX = (float) radar.getDouble("markerX");
        float markerY = (float) radar.getDouble("markerY");
        // Native graphics mode makes Robolectric draw real pixels, so the colours below can be
        // read back from the composite.
        Bitmap composite = WidgetDataFetcher.buildRadarComposite(radar.getString("baseTileUrl"),
                radar.getString("radarTileUrl"), markerX, markerY);
        assertEquals(512, composite.getWidth());
        assertEquals(512, composite.getHeight());
        // Madrid is dry now, so the radar tile is clear and the base tile's colour shows.
        assertEquals(Color.rgb(0xE5, 0xE7, 0xD8), composite.getPixel(0, 0));
        // The marker fractions scale to the composite's size: a markerX of 0.5 would land on pixel
        // 256.
        assertEquals(Color.parseColor("#0284C7"), composite.getPixel((int) (512 * markerX), (int) (512 * markerY)));

        // The base path matches no tile route, so the server answers 404, and the empty radar URL
        // gives nothing to fetch; pixel (0,0) then shows the dark background colour.
        Bitmap withoutTiles = WidgetDataFetcher.buildRadarComposite(
                "https://weatherapp.example/tiles/missing.png", "", markerX, markerY);
        assertEquals(Color.parseColor("#0F172A"), withoutTiles.getPixel(0, 0));
    }
}
