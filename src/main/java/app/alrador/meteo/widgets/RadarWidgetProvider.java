/*
 * Drives the radar home-screen widget. A refresh broadcast first marks every placed instance as
 * loading, then onUpdate moves the work onto the shared fetcher executor and keeps the broadcast
 * alive with goAsync until finish runs in the finally block. On that worker thread, one JSON
 * payload and one radar composite bitmap are fetched and reused for all widget IDs.
 * updateSingleWidget then fills each widget's text, image and click targets from them. A null
 * payload still produces a widget with an offline badge, so the click handlers are always
 * reattached.
 */
package app.alrador.meteo.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import app.alrador.meteo.MainActivity;
import app.alrador.meteo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * RadarWidgetProvider — lógica de actualización del widget de radar.
 * Genera un composite bitmap (mapa base + tile radar) y lo muestra en el widget.
 */
public class RadarWidgetProvider extends AppWidgetProvider {

    /**
     * Custom action set on the refresh button's broadcast intent and matched again in onReceive.
     */
    public static final String ACTION_REFRESH = "app.alrador.meteo.ACTION_REFRESH_RADAR";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Only the refresh action is handled here; standard update broadcasts already reach
        // onUpdate through super.onReceive.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, RadarWidgetProvider.class));
            for (int id : ids) {
                RemoteViews loading = new RemoteViews(context.getPackageName(), R.layout.widget_radar);
                loading.setTextViewText(R.id.tv_radar_time, "...");
                // partiallyUpdateAppWidget changes only the time text to the placeholder and
                // leaves the rest of the current layout in place, giving immediate feedback before
                // the network work starts.
                mgr.partiallyUpdateAppWidget(id, loading);
            }
            // Every placed instance is refreshed, not only the one whose button was tapped.
            onUpdate(context, mgr, ids);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Returning before goAsync means no worker task is queued when no widget is placed.
        if (appWidgetIds == null || appWidgetIds.length == 0) return;

        // goAsync keeps the broadcast pending after onUpdate returns; finish in the finally block
        // must run on every path, including exceptions, or the broadcast is never completed.
        final PendingResult pendingResult = goAsync();
        WidgetDataFetcher.EXECUTOR.execute(() -> {
            try {
                // 1. Obtener JSON principal
                JSONObject data = WidgetDataFetcher.fetchWidgetData(context);

                // 2. Descargar composite radar
                Bitmap radarBmp = null;
                // The composite is built once and shared by all IDs; it stays null when there is
                // no payload or no radar object, and then no image is set.
                if (data != null) {
                    JSONObject radarObj = data.optJSONObject("radar");
                    if (radarObj != null) {
                        String baseTileUrl  = radarObj.optString("baseTileUrl", "");
                        String radarTileUrl = radarObj.optString("radarTileUrl", "");
                        // Marker fractions default to 0.5, the centre of the tile;
                        // buildRadarComposite clamps them to the image bounds.
                        float markerX = (float) radarObj.optDouble("markerX", 0.5);
                        float markerY = (float) radarObj.optDouble("markerY", 0.5);
                        radarBmp = WidgetDataFetcher.buildRadarComposite(
                            baseTileUrl, radarTileUrl, markerX, markerY);
                    }
                }

                // 3. Actualizar widgets
                for (int id : appWidgetIds) {
                    updateSingleWidget(context, appWidgetManager, id, data, radarBmp);
                }
            } finally {
                pendingResult.finish();
            }
        });
    }

    private void updateSingleWidget(Context context,
                                    AppWidgetManager mgr,
                                    int widgetId,
                                    JSONObject data,
                                    Bitmap radarBmp) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_radar);

        // Fallback target for the click intent, replaced by deepLinkRadar when the payload has
        // one.
        String deepLink = "https://weatherapp.example/radar";

        if (data != null) {
            String locationName = data.optString("locationName", "Radar");
            deepLink = data.optString("deepLinkRadar", deepLink);

            views.setTextViewText(R.id.tv_radar_title, "📡 Radar · " + locationName);

            // Hora del último frame
            JSONObject radarObj = data.optJSONObject("radar");
            if (radarObj != null) {
                long frameTime = radarObj.optLong("frameTime", 0L);
                // frameTime is in seconds, so it is scaled to milliseconds for Date; for example,
                // 3600 becomes 3600000 ms. A zero or missing value leaves the time view unset, so
                // the placeholder set by a refresh stays visible.
                if (frameTime > 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    String timeStr = sdf.format(new Date(frameTime * 1000L));
                    views.setTextViewText(R.id.tv_radar_time, timeStr);
                }
            }

            // Badge: condición + temperatura + estado lluvia
            JSONObject current   = data.optJSONObject("current");
            JSONObject rainAlert = data.optJSONObject("rainAlert");

            // For example, emoji "☀", temp 21 and label "Dry" give "☀ 21° · Dry". With no current
            // object the badge is just the label, with neither it is empty, and a missing temp
            // shows 0°.
            String badge = "";
            if (current != null) {
                String emoji = current.optString("emoji", "");
                int    temp  = current.optInt("temp", 0);
                badge = emoji + " " + temp + "°";
            }
            if (rainAlert != null) {
                String rainLabel = rainAlert.optString("label", "");
                badge = badge.isEmpty() ? rainLabel : badge + " · " + rainLabel;
            }
            views.setTextViewText(R.id.tv_radar_badge, badge);

        } else {
            // Without a payload (no response and no usable cache), title and time are left unset
            // and only the offline badge is written.
            views.setTextViewText(R.id.tv_radar_badge, "Sin conexión");
        }

        // Aplicar bitmap de radar
        if (radarBmp != null) {
            views.setImageViewBitmap(R.id.iv_radar, radarBmp);
        }

        // Click imagen → radar en la app
        Intent intentInApp = new Intent(context, MainActivity.class);
        intentInApp.putExtra(MainActivity.EXTRA_WIDGET_URL, deepLink);
        intentInApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 40000 + widgetId gives each widget its own PendingIntent, so widget 7 gets
        // 40007. FLAG_UPDATE_CURRENT replaces the extras so the latest deep link is used.
        PendingIntent appPi = PendingIntent.getActivity(context,
            40000 + widgetId, intentInApp,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.iv_radar, appPi);
        views.setOnClickPendingIntent(R.id.tv_radar_title, appPi);
        views.setOnClickPendingIntent(R.id.tv_radar_badge, appPi);

        // Botón actualizar
        Intent refreshIntent = new Intent(context, RadarWidgetProvider.class);
        refreshIntent.setAction(ACTION_REFRESH);
        // The refresh broadcast uses its own code range, 50000 + widgetId, so widget 7 gets 50007.
        PendingIntent refreshPi = PendingIntent.getBroadcast(context,
            50000 + widgetId, refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_refresh, refreshPi);

        // Full update: replaces the widget's views with this RemoteViews, including every click
        // intent set above.
        mgr.updateAppWidget(widgetId, views);
    }
}
