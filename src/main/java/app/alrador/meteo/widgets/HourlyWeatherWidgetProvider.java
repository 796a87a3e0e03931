/*
 * Draws the hourly forecast widget six hours at a time, with previous and next paging. Each
 * instance's page is stored in SharedPreferences under hourly_page_<id>. Arrow taps move the page
 * within 0..MAX_PAGES-1 and redraw at once from the JSON stored under last_widget_json, or through
 * a fresh fetch when that is missing. onUpdate fetches on WidgetDataFetcher's executor and renders
 * each instance at its stored page. Refresh resets every page to 0 first, and onDeleted drops the
 * keys of removed instances.
 */
package app.alrador.meteo.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import app.alrador.meteo.MainActivity;
import app.alrador.meteo.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class HourlyWeatherWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_REFRESH = "app.alrador.meteo.ACTION_REFRESH_HOURLY";
    public static final String ACTION_NEXT = "app.alrador.meteo.ACTION_NEXT_HOURLY";
    public static final String ACTION_PREV = "app.alrador.meteo.ACTION_PREV_HOURLY";
    private static final String PREFS_NAME = "alrador_widget_prefs";
    private static final String EXTRA_WIDGET_ID = "hourly_widget_id";
    /**
     * Number of hours shown per page; it must match the six slot ids in each array below.
     */
    private static final int PAGE_SIZE = 6;
    /**
     * Caps the page count at 8, so at most 48 hours can be reached.
     */
    private static final int MAX_PAGES = 8;

    // IDs of the 6 slots in the layout
    private static final int[] TIME_IDS = {R.id.h0_time, R.id.h1_time, R.id.h2_time, R.id.h3_time, R.id.h4_time, R.id.h5_time};
    private static final int[] EMOJI_IDS = {R.id.h0_emoji, R.id.h1_emoji, R.id.h2_emoji, R.id.h3_emoji, R.id.h4_emoji, R.id.h5_emoji};
    private static final int[] TEMP_IDS = {R.id.h0_temp, R.id.h1_temp, R.id.h2_temp, R.id.h3_temp, R.id.h4_temp, R.id.h5_temp};
    private static final int[] PROB_IDS = {R.id.h0_prob, R.id.h1_prob, R.id.h2_prob, R.id.h3_prob, R.id.h4_prob, R.id.h5_prob};

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        if (ACTION_REFRESH.equals(action)) {
            // The refresh broadcast carries no widget id, so every instance is refreshed and reset
            // to page 0.
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, HourlyWeatherWidgetProvider.class));
            // Reset pages on refresh
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            for (int id : ids) {
                // apply() writes to disk in the background, but the in-memory preferences change
                // at once, so onUpdate already reads page 0.
                prefs.edit().putInt("hourly_page_" + id, 0).apply();
            }
            onUpdate(context, mgr, ids);
        } else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
            // Arrow intents carry their widget id as an extra; if it is missing, the tap is
            // ignored.
            int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int page = prefs.getInt("hourly_page_" + widgetId, 0);
            int delta = ACTION_NEXT.equals(action) ? 1 : -1;
            // This clamp uses MAX_PAGES only, not the length of the data: at stored page 7, next
            // stays 7, and at 0, previous stays 0. The render clamps again to the real page count.
            int nextPage = Math.max(0, Math.min(MAX_PAGES - 1, page + delta));
            prefs.edit().putInt("hourly_page_" + widgetId, nextPage).apply();
            
            // Try updating instantly from SharedPreferences cache
            JSONObject cached = getCachedJson(prefs);
            if (cached != null) {
                updateSingleWidget(context, mgr, widgetId, cached, nextPage);
            } else {
                onUpdate(context, mgr, new int[]{widgetId});
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds == null || appWidgetIds.length == 0) return;
        // goAsync holds the broadcast open for the background fetch, and the finally block always
        // releases it.
        PendingResult pendingResult = goAsync();
        WidgetDataFetcher.EXECUTOR.execute(() -> {
            try {
                JSONObject data = WidgetDataFetcher.fetchWidgetData(context);
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                for (int id : appWidgetIds) {
                    // Each instance keeps its own page while sharing one fetched payload.
                    int page = prefs.getInt("hourly_page_" + id, 0);
                    updateSingleWidget(context, appWidgetManager, id, data, page);
                }
            } finally {
                pendingResult.finish();
            }
        });
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (int id : appWidgetIds) {
            // Without this, removed widget ids would leave stale page keys behind; a single editor
            // batches all the removals.
            editor.remove("hourly_page_" + id);
        }
        editor.apply();
    }

    private JSONObject getCachedJson(SharedPreferences prefs) {
        String raw = prefs.getString("last_widget_json", null);
        // A missing value and a parse failure both return null, which makes the caller fetch fresh
        // data.
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    private void updateSingleWidget(Context context, AppWidgetManager mgr, int widgetId, JSONObject data, int page) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_hourly);

        String deepLink = "https://weatherapp.example/";
        // These defaults cover null data or an empty hourly array: page 0 of 1, which dims both
        // arrows.
        int currentPage = 0;
        int totalPages = 1;

        if (data != null) {
            String location = data.optString("locationName", "AlraDor");
            deepLink = data.optString("deepLinkWeather", deepLink);
            
            views.setTextViewText(R.id.tv_location, location);

            JSONObject rain = data.optJSONObject("rainAlert");
            if (rain != null) {
                views.setTextViewText(R.id.tv_rain_summary, rain.optString("label", ""));
            }

            JSONArray hourly = data.optJSONArray("hourly");
            if (hourly != null && hourly.length() > 0) {
                // The page count rounds up and is then capped: 20 hours give ceil(20/6) = 4 pages,
                // and 60 hours give 10, capped to 8.
                totalPages = Math.min(MAX_PAGES, (int) Math.ceil(hourly.length() / (double) PAGE_SIZE));
                // The stored page may exceed what this payload holds, so it is clamped again; with
                // 4 pages, a stored page of 6 shows page 3.
                currentPage = Math.max(0, Math.min(totalPages - 1, page));
                int startIdx = currentPage * PAGE_SIZE;
                // The last page may be short: with 20 hours, page 3 covers indexes 18 and 19, is
                // labelled 18-20h, and slots 2 to 5 are cleared.
                int endIdx = Math.min(hourly.length(), startIdx + PAGE_SIZE);
                
                views.setTextViewText(R.id.tv_page_range, startIdx + "-" + endIdx + "h");

                for (int i = 0; i < PAGE_SIZE; i++) {
                    int hIdx = startIdx + i;
                    JSONObject h;
                    // The assignment inside the condition reads an entry only when its index is in
                    // range; a non-object entry also clears its slot.
                    if (hIdx < hourly.length() && (h = hourly.optJSONObject(hIdx)) != null) {
                        views.setTextViewText(TIME_IDS[i], h.optString("hour", "--"));
                        views.setTextViewText(EMOJI_IDS[i], h.optString("emoji", "🌤️"));
                        views.setTextViewText(TEMP_IDS[i], h.optInt("temp", 0) + "°");
                        views.setTextViewText(PROB_IDS[i], h.optInt("precipProb", 0) + "%");
                    } else {
                        // Clear out unused view items if there's no data left for this slot
                        views.setTextViewText(TIME_IDS[i], "");
                        views.setTextViewText(EMOJI_IDS[i], "");
                        views.setTextViewText(TEMP_IDS[i], "");
                        views.setTextViewText(PROB_IDS[i], "");
                    }
                }
            }
        }

        // Dim the arrows at the page boundaries
        views.setTextColor(R.id.btn_prev, currentPage > 0 ? android.graphics.Color.parseColor("#FFFFFF") : android.graphics.Color.parseColor("#475569"));
        // An arrow is white only when moving that way would change the page, and slate grey
        // otherwise.
        views.setTextColor(R.id.btn_next, currentPage < totalPages - 1 ? android.graphics.Color.parseColor("#FFFFFF") : android.graphics.Color.parseColor("#475569"));

        // 1. Clic General -> abrir app en la locación
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.putExtra(MainActivity.EXTRA_WIDGET_URL, deepLink);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The offsets 20000, 25000, 26000 and 30000 give each tap target its own request code per
        // instance, so FLAG_UPDATE_CURRENT does not replace another widget's extras.
        PendingIntent openPi = PendingIntent.getActivity(context, widgetId + 20000, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, openPi);

        // 2. Botón Anterior
        Intent prevIntent = new Intent(context, HourlyWeatherWidgetProvider.class);
        prevIntent.setAction(ACTION_PREV);
        // The widget id travels with the intent because onReceive must know which instance's page
        // to move.
        prevIntent.putExtra(EXTRA_WIDGET_ID, widgetId);
        PendingIntent prevPi = PendingIntent.getBroadcast(context, widgetId + 25000, prevIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_prev, prevPi);

        // 3. Botón Siguiente
        Intent nextIntent = new Intent(context, HourlyWeatherWidgetProvider.class);
        nextIntent.setAction(ACTION_NEXT);
        nextIntent.putExtra(EXTRA_WIDGET_ID, widgetId);
        PendingIntent nextPi = PendingIntent.getBroadcast(context, widgetId + 26000, nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_next, nextPi);

        // 4. Botón Refresh
        Intent refreshIntent = new Intent(context, HourlyWeatherWidgetProvider.class);
        refreshIntent.setAction(ACTION_REFRESH);
        PendingIntent refreshPi = PendingIntent.getBroadcast(context, widgetId + 30000, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_refresh, refreshPi);

        mgr.updateAppWidget(widgetId, views);
    }
}
