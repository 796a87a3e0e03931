/*
 * Draws the current-weather widget: location, emoji, temperature, feels-like temperature, wind and
 * a rain badge. onUpdate can be reached from the system or from the widget's own refresh
 * broadcast. It fetches one JSON payload on WidgetDataFetcher's shared executor and renders every
 * instance from it. Each render wires two taps. A tap on the whole widget opens MainActivity with
 * a deep-link URL, and the refresh button sends ACTION_REFRESH back to this provider, which
 * re-runs onUpdate for all instances.
 */
package app.alrador.meteo.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.alrador.meteo.MainActivity;
import app.alrador.meteo.R;

import org.json.JSONObject;

public class CurrentWeatherWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_REFRESH = "app.alrador.meteo.ACTION_REFRESH_CURRENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super handles the standard widget broadcasts first. The refresh action is matched here
        // and re-collects every instance of this provider, because the broadcast carries no widget
        // id.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, CurrentWeatherWidgetProvider.class));
            onUpdate(context, mgr, ids);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds == null || appWidgetIds.length == 0) return;
        // goAsync keeps the broadcast alive while the fetch runs off the main thread. Calling
        // finish in the finally block releases it even if fetching or drawing throws.
        PendingResult pendingResult = goAsync();
        WidgetDataFetcher.EXECUTOR.execute(() -> {
            try {
                // One fetch serves every instance, and a null result still renders each widget in
                // its offline state.
                JSONObject data = WidgetDataFetcher.fetchWidgetData(context);
                for (int id : appWidgetIds) {
                    updateSingleWidget(context, appWidgetManager, id, data);
                }
            } finally {
                pendingResult.finish();
            }
        });
    }

    private void updateSingleWidget(Context context, AppWidgetManager mgr, int widgetId, JSONObject data) {
        // A fresh RemoteViews replaces the widget's whole view set, so any view not set below
        // falls back to its layout default.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_current);

        String deepLink = "https://weatherapp.example/";
        if (data != null) {
            String location = data.optString("locationName", "AlraDor");
            deepLink = data.optString("deepLinkWeather", deepLink);
            JSONObject cur = data.optJSONObject("current");
            JSONObject rain = data.optJSONObject("rainAlert");

            views.setTextViewText(R.id.tv_location, location);
            if (cur != null) {
                views.setTextViewText(R.id.tv_emoji, cur.optString("emoji", "🌤️"));
                // optInt truncates fractional numbers, so a temp of 21.7 shows as 21°, and a
                // missing value shows as 0°.
                views.setTextViewText(R.id.tv_temp, cur.optInt("temp", 0) + "°");
                views.setTextViewText(R.id.tv_details, "Sens. " + cur.optInt("apparentTemp", 0) + "° · " + cur.optInt("windSpeed", 0) + " km/h");
            }
            if (rain != null) {
                // Only "raining" and "soon" get their own badge style; any other status, including
                // a missing one, gets the dry style.
                String status = rain.optString("status", "dry");
                String label = rain.optString("label", "Sin lluvia (2h)");
                views.setTextViewText(R.id.tv_rain_badge, label);
                if ("raining".equals(status)) {
                    views.setInt(R.id.tv_rain_badge, "setBackgroundResource", R.drawable.widget_badge_rain);
                    views.setTextColor(R.id.tv_rain_badge, android.graphics.Color.parseColor("#7DD3FC"));
                } else if ("soon".equals(status)) {
                    views.setInt(R.id.tv_rain_badge, "setBackgroundResource", R.drawable.widget_badge_soon);
                    views.setTextColor(R.id.tv_rain_badge, android.graphics.Color.parseColor("#FCD34D"));
                } else {
                    views.setInt(R.id.tv_rain_badge, "setBackgroundResource", R.drawable.widget_badge_dry);
                    views.setTextColor(R.id.tv_rain_badge, android.graphics.Color.parseColor("#6EE7B7"));
                }
            }
        } else {
            // Without data only the badge text changes, so location and temperature keep their
            // layout defaults.
            views.setTextViewText(R.id.tv_rain_badge, "Sin conexión");
        }

        // Tap: open app at specific location weather
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.putExtra(MainActivity.EXTRA_WIDGET_URL, deepLink);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the widget id as the request code gives each instance its own PendingIntent. With
        // one shared code, FLAG_UPDATE_CURRENT would let the last render overwrite every widget's
        // deep-link extra.
        PendingIntent openPi = PendingIntent.getActivity(context, widgetId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, openPi);

        // Refresh button
        Intent refreshIntent = new Intent(context, CurrentWeatherWidgetProvider.class);
        refreshIntent.setAction(ACTION_REFRESH);
        // Each instance gets its own refresh request code; for example, widget 7 uses 7 to open
        // the app and 10007 to refresh.
        PendingIntent refreshPi = PendingIntent.getBroadcast(context, widgetId + 10000, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_refresh, refreshPi);

        mgr.updateAppWidget(widgetId, views);
    }
}
