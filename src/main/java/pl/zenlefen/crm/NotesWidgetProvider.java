/*
 * Builds the notes home-screen widget for each placed widget id. Each build reads a JSON object
 * stored under "notes_widget_data" in the "CapacitorStorage" preferences and shows its note count
 * with a Polish plural. It binds the list to NotesWidgetService and attaches PendingIntents that
 * open MainActivity with a "widgetAction" extra. Rebuilds come from the system through onUpdate,
 * or from a broadcast carrying ACTION_REFRESH, which also makes each list reload its rows.
 */
package pl.zenlefen.crm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import org.json.JSONObject;

public class NotesWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_REFRESH = "pl.zenlefen.crm.NOTES_WIDGET_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Each id gets its own RemoteViews and request codes, so one widget's update never
        // overwrites another's click targets.
        for (int widgetId : appWidgetIds) {
            updateWidget(context, manager, widgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super.onReceive routes the standard widget broadcasts to onUpdate, but the custom
        // refresh action is not one of them, so every placed widget of this provider is looked up
        // and rebuilt here.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, NotesWidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            for (int id : ids) {
                updateWidget(context, mgr, id);
                // Re-binding the adapter does not by itself make the list fetch fresh rows; this
                // call asks its factory to reload data.
                mgr.notifyAppWidgetViewDataChanged(id, R.id.widget_notes_list);
            }
        }
    }

    private void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_notes);

        // Count
        try {
            SharedPreferences sp = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            // With nothing stored, "{}" gives a count of 0 and the label "0 notatek"; malformed
            // JSON throws, and the catch blanks the count instead.
            String raw = sp.getString("notes_widget_data", "{}");
            JSONObject data = new JSONObject(raw);
            int count = data.optInt("count", 0);
            String label;
            // Counts ending in 2–4, except 12–14, get "notatki", 1 gets "notatka", and everything
            // else gets "notatek" (0 → "0 notatek", 22 → "22 notatki", 12 → "12 notatek").
            if (count == 1) {
                label = "1 notatka";
            } else if (count % 10 >= 2 && count % 10 <= 4 && (count % 100 < 12 || count % 100 > 14)) {
                label = count + " notatki";
            } else {
                label = count + " notatek";
            }
            views.setTextViewText(R.id.widget_notes_count, label);
        } catch (Exception e) {
            views.setTextViewText(R.id.widget_notes_count, "");
        }

        // ListView adapter
        Intent svcIntent = new Intent(context, NotesWidgetService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Intent equality ignores extras, so the per-widget data URI keeps the system from sharing
        // one list adapter between widgets.
        svcIntent.setData(Uri.parse("widget://zenlefen/notes/" + widgetId));
        views.setRemoteAdapter(R.id.widget_notes_list, svcIntent);
        views.setEmptyView(R.id.widget_notes_list, R.id.widget_notes_empty);

        // Item row click template
        Intent rowIntent = new Intent(context, MainActivity.class);
        rowIntent.setAction(Intent.ACTION_MAIN);
        rowIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        rowIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The row template must be mutable so each row's fill-in intent can add its own data; 900
        // plus the widget id separates widgets.
        PendingIntent rowPending = PendingIntent.getActivity(context, 900 + widgetId, rowIntent,
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.widget_notes_list, rowPending);

        // Add button
        views.setOnClickPendingIntent(R.id.widget_notes_add,
            buildOpenIntent(context, "new_note", 910 + widgetId));

        // Mic button
        views.setOnClickPendingIntent(R.id.widget_notes_mic,
            buildOpenIntent(context, "voice_note", 930 + widgetId));

        // Header
        views.setOnClickPendingIntent(R.id.widget_notes_header,
            buildOpenIntent(context, "open_note", 920 + widgetId));

        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Returns an immutable PendingIntent that brings MainActivity forward with "widgetAction" set
     * to the given action. FLAG_UPDATE_CURRENT replaces the extras of a matching existing intent
     * rather than keeping stale ones.
     */
    private PendingIntent buildOpenIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("widgetAction", action);
        // Request codes repeat across widgets whose ids are ten apart, so the action in the data
        // URI keeps those PendingIntents apart.
        intent.setData(Uri.parse("widget://zenlefen/notes/open/" + action));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
