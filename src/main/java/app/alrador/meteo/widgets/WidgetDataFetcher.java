/*
 * Supplies data to the widget providers. resolveCoordinates picks a latitude and longitude from
 * the device's last known location or saved preferences, and fetchWidgetData sends them to the
 * widget endpoint and caches the raw JSON. buildRadarComposite downloads two map tiles through
 * downloadBitmap and draws them under a position marker. Callers run these blocking network
 * methods on EXECUTOR. The preferences file is the shared state: it keeps the last coordinates and
 * the last good response, so a failed request falls back to stale data. refreshAllWidgets asks
 * every widget provider class to update.
 */
package app.alrador.meteo.widgets;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * WidgetDataFetcher — descarga los datos del widget desde /api/widget y
 * los cachea en SharedPreferences para uso offline.
 * Se ejecuta en un ExecutorService estático (no en el hilo principal de broadcast).
 */
public final class WidgetDataFetcher {

    /**
     * Endpoint to which fetchWidgetData appends the lat, lng and locale query parameters.
     */
    private static final String API_BASE = "https://weatherapp.example/api/widget";
    private static final String PREFS_NAME = "alrador_widget_prefs";
    /**
     * Raw JSON text of the last response that parsed successfully.
     */
    private static final String KEY_JSON = "last_widget_json";
    /**
     * Coordinates are stored as long bit patterns because SharedPreferences has no double type;
     * doubleToRawLongBits and longBitsToDouble round-trip the value exactly.
     */
    private static final String KEY_LAT = "last_lat";
    private static final String KEY_LNG = "last_lng";

    // Ubicación por defecto (Madrid)
    private static final double DEFAULT_LAT = 40.4165;
    private static final double DEFAULT_LNG = -3.70256;

    private WidgetDataFetcher() {
    }

    // ---- Executor compartido ----
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Devuelve [lat, lng] — preferencia: última ubicación conocida → última posición guardada → Madrid
     */
    public static double[] resolveCoordinates(Context context) {
        // The saved pair, or the defaults before anything is saved, is the result whenever no fix
        // is found below.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        double lat = Double.longBitsToDouble(prefs.getLong(KEY_LAT, Double.doubleToRawLongBits(DEFAULT_LAT)));
        double lng = Double.longBitsToDouble(prefs.getLong(KEY_LNG, Double.doubleToRawLongBits(DEFAULT_LNG)));

        boolean hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Without either location permission, the saved or default pair is returned and the
        // location service is never queried.
        if (!hasFine && !hasCoarse) {
            return new double[]{lat, lng};
        }

        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return new double[]{lat, lng};

            Location best = null;
            java.util.List<String> providers = lm.getProviders(true);
            
            // On Android 12+, also try the "fused" provider when it is not among the enabled providers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !providers.contains("fused")) {
                try {
                    Location fused = lm.getLastKnownLocation("fused");
                    if (fused != null) {
                        best = fused;
                    }
                } catch (SecurityException | IllegalArgumentException ignored) {}
            }

            // Every enabled provider is polled and the fix with the newest getTime wins, even
            // against a fused fix found above; providers that throw SecurityException are skipped.
            for (String provider : providers) {
                try {
                    Location loc = lm.getLastKnownLocation(provider);
                    if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                        best = loc;
                    }
                } catch (SecurityException ignored) {
                }
            }
            if (best != null) {
                lat = best.getLatitude();
                lng = best.getLongitude();
                // Persisting the fix lets later calls, even without permission, reuse it instead
                // of the defaults.
                prefs.edit().putLong(KEY_LAT, Double.doubleToRawLongBits(lat)).putLong(KEY_LNG, Double.doubleToRawLongBits(lng)).apply();
            }
        } catch (Exception ignored) {
        }
        return new double[]{lat, lng};
    }

    /**
     * Descarga el JSON del widget desde la API. Si falla, devuelve la última
     * versión cacheada o null.
     * Se debe llamar desde un hilo de background.
     */
    public static JSONObject fetchWidgetData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        double[] coords = resolveCoordinates(context);
        // Only two-letter language codes are sent; anything else falls back to es, for example a
        // three-letter code such as fil.
        String locale = Locale.getDefault().getLanguage();
        if (locale == null || locale.length() != 2) locale = "es";

        // Locale.US forces a dot decimal separator whatever the device locale, and %.4f rounds to
        // four decimals, so the defaults give lat=40.4165&lng=-3.7026.
        String urlStr = String.format(Locale.US, "%s?lat=%.4f&lng=%.4f&locale=%s", API_BASE, coords[0], coords[1], locale);

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Connect and read are each capped at 8000 ms; a timeout throws and drops into the
            // cached fallback.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", "AlraDor-AndroidWidget/1.0");

            // Any status other than 200 skips parsing and falls through to the cached copy.
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // readLine drops line breaks, which JSON does not need between tokens.
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                String jsonStr = sb.toString();
                // Parsing comes before caching, so text that is not valid JSON throws here and
                // never overwrites the previous cache.
                JSONObject json = new JSONObject(jsonStr);

                // Guardar en caché
                prefs.edit().putString(KEY_JSON, jsonStr).apply();
                return json;
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on success and failure alike, releasing the connection before the cache is
            // read.
            if (conn != null) conn.disconnect();
        }

        // Devolver última versión cacheada si falla el fetch
        String cached = prefs.getString(KEY_JSON, null);
        // A corrupt cached string is ignored and null is returned, which the radar provider shows
        // as its offline state.
        if (cached != null) {
            try {
                return new JSONObject(cached);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Descarga un bitmap desde una URL. Devuelve null si falla.
     */
    public static Bitmap downloadBitmap(String urlStr) {
        // A null or empty URL, such as the provider's optString default, returns null without any
        // request.
        if (urlStr == null || urlStr.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", "AlraDor-AndroidWidget/1.0");
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                // decodeStream yields null for data it cannot decode, which the composite treats
                // like a failed download.
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                return bmp;
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * Construye el bitmap compuesto 512×512 fusionando el tile base + radar.
     */
    public static Bitmap buildRadarComposite(String baseTileUrl, String radarTileUrl, float markerX, float markerY) {
        Bitmap base = downloadBitmap(baseTileUrl);
        Bitmap radar = downloadBitmap(radarTileUrl);

        // Fixed 512×512 output; both tiles are stretched to it whatever their size.
        int W = 512, H = 512;
        Bitmap composite = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(composite);
        // The background fill shows wherever a tile is missing or transparent.
        canvas.drawColor(Color.parseColor("#0F172A")); // fondo oscuro

        if (base != null) {
            Bitmap scaled = Bitmap.createScaledBitmap(base, W, H, true);
            canvas.drawBitmap(scaled, 0, 0, null);
            // createScaledBitmap can return the source itself when no scaling is needed, so the
            // identity check stops the same bitmap being recycled twice.
            base.recycle();
            if (scaled != base) scaled.recycle();
        }
        if (radar != null) {
            Paint radarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Alpha 195 of 255 lets the base map show through the radar layer.
            radarPaint.setAlpha(195); // ~76%
            Bitmap scaled = Bitmap.createScaledBitmap(radar, W, H, true);
            canvas.drawBitmap(scaled, 0, 0, radarPaint);
            radar.recycle();
            if (scaled != radar) scaled.recycle();
        }

        // Dibujar marcador de posición del usuario
        float mx = Math.max(16, Math.min(W - 16, W * markerX));
        float my = Math.max(16, Math.min(H - 16, H * markerY));
        Paint markerOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerOuter.setColor(Color.argb(90, 56, 189, 248));
        // Three concentric circles are drawn largest first so each smaller one sits on top:
        // translucent halo radius 18, white ring 9, coloured core 6.
        canvas.drawCircle(mx, my, 18f, markerOuter);
        Paint markerInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerInner.setColor(Color.WHITE);
        canvas.drawCircle(mx, my, 9f, markerInner);
        Paint markerCore = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerCore.setColor(Color.parseColor("#0284C7"));
        canvas.drawCircle(mx, my, 6f, markerCore);

        return composite;
    }

    /**
     * Solicita una actualización forzada de todos los widgets activos.
     */
    public static void refreshAllWidgets(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // Each provider class with placed widgets gets an explicit ACTION_APPWIDGET_UPDATE
        // broadcast carrying its own IDs, which reaches that provider's onUpdate; classes with no
        // placed instances are skipped.
        for (Class<?> cls : new Class[]{
                CurrentWeatherWidgetProvider.class,
                HourlyWeatherWidgetProvider.class,
                RadarWidgetProvider.class,
                MiniTempWidgetProvider.class
        }) {
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, cls));
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(context, cls);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }
    }
}
