/*
 * Draws the smallest widget, showing only an emoji and a temperature, with a tap that opens
 * MainActivity at the payload's deep link. It redraws only on system update calls, fetching one
 * payload on WidgetDataFetcher's shared executor for all instances. It has no refresh button or
 * broadcast of its own.
 */
package app.alrador.meteo.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.alrador.meteo.MainActivity;
import app.alrador.meteo.R;

import org.json.JSONObject;

public class MiniTempWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds == null || appWidgetIds.length == 0) return;
        // goAsync keeps the receiver alive during the background fetch, and finish runs in finally
        // so it is always released.
        PendingResult pendingResult = goAsync();
        WidgetDataFetcher.EXECUTOR.execute(() -> {
            try {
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
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mini);

        String deepLink = "https://weatherapp.example/";
        // With null data nothing is set, so the emoji and temperature show their layout defaults
        // and a tap opens the fallback link.
        if (data != null) {
            deepLink = data.optString("deepLinkWeather", deepLink);
            JSONObject cur = data.optJSONObject("current");
            if (cur != null) {
                views.setTextViewText(R.id.tv_mini_emoji, cur.optString("emoji", "🌤️"));
                views.setTextViewText(R.id.tv_mini_temp, cur.optInt("temp", 0) + "°");
            }
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.putExtra(MainActivity.EXTRA_WIDGET_URL, deepLink);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Offsetting the widget id by 60000 gives each instance its own request code, so each
        // widget keeps its own deep-link extra.
        PendingIntent openPi = PendingIntent.getActivity(context, 60000 + widgetId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, openPi);

        mgr.updateAppWidget(widgetId, views);
    }
}
