/*
 * Drives the day widget. updateWidget builds the header, the pinned-note row and the prev/next and
 * mic buttons, and wires the hour list to CalendarDayWidgetService. The day shown is today plus an
 * offset kept in calendar_day_widget_state under "offset_<id>". Prev/next broadcasts come back to
 * onReceive, which shifts and clamps the offset, rebuilds the widget and notifies the list so its
 * factory reloads. ACTION_REFRESH does the same for every placed instance. The header and pinned
 * row read the same JSON payload in CapacitorStorage that the list factories read.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Daily calendar widget showing a ListView with hours 8:00–21:00.
 * - Top: day label + pinned note preview row
 * - Nav: prev / next switch days, mic starts a voice note for the selected day
 * - Body: ListView with one row per hour, routed via setPendingIntentTemplate.
 * The selected day offset is persisted per appWidgetId.
 */
public class CalendarDayWidgetProvider extends AppWidgetProvider {

    /**
     * Broadcast actions handled in onReceive. The buttons built in buildNavIntent send the prev
     * and next actions.
     */
    public static final String ACTION_REFRESH  = "pl.zenlefen.crm.CALENDAR_DAY_WIDGET_REFRESH";
    public static final String ACTION_PREV_DAY = "pl.zenlefen.crm.CALENDAR_DAY_WIDGET_PREV";
    public static final String ACTION_NEXT_DAY = "pl.zenlefen.crm.CALENDAR_DAY_WIDGET_NEXT";

    /**
     * Extra keys set on intents that open MainActivity. Both list factories also use the action,
     * date and hour keys in their fill-in intents.
     */
    public static final String EXTRA_WIDGET_ACTION = "widgetAction";
    public static final String EXTRA_DATE           = "widgetDate";
    public static final String EXTRA_HOUR           = "widgetHour";
    public static final String EXTRA_NOTE_ID        = "widgetNoteId";

    /**
     * Bounds for the day offset: from two days before today to seven days after.
     */
    private static final int MIN_OFFSET = -2;
    private static final int MAX_OFFSET = 7;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Keeps the base dispatch, so standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent);
        String action = intent.getAction();
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);

        if (ACTION_PREV_DAY.equals(action) || ACTION_NEXT_DAY.equals(action)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // Without a widget id there is nothing to update, so the tap is dropped.
            if (appWidgetId != -1) {
                SharedPreferences sp = context.getSharedPreferences("calendar_day_widget_state", Context.MODE_PRIVATE);
                // Steps the stored offset by one and clamps it: at 7 next stays 7, and at -2 prev
                // stays -2.
                int offset = sp.getInt("offset_" + appWidgetId, 0) + (ACTION_NEXT_DAY.equals(action) ? 1 : -1);
                if (offset < MIN_OFFSET) offset = MIN_OFFSET;
                if (offset > MAX_OFFSET) offset = MAX_OFFSET;
                sp.edit().putInt("offset_" + appWidgetId, offset).apply();
                updateWidget(context, mgr, appWidgetId);
                // Notifying the list makes the factory's onDataSetChanged reload with the new
                // offset. updateWidget alone only refreshes the header and the intents.
                mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hour_list);
            }
        } else if (ACTION_REFRESH.equals(action)) {
            ComponentName cn = new ComponentName(context, CalendarDayWidgetProvider.class);
            // Every placed instance is rebuilt, each with its own stored offset.
            int[] appWidgetIds = mgr.getAppWidgetIds(cn);
            for (int id : appWidgetIds) {
                updateWidget(context, mgr, id);
                mgr.notifyAppWidgetViewDataChanged(id, R.id.widget_hour_list);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateWidget(Context context, AppWidgetManager mgr, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_day);

        SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        SharedPreferences sp = context.getSharedPreferences("calendar_day_widget_state", Context.MODE_PRIVATE);
        // This is the same offset key the nav handler writes and the factory reads. It is 0 when
        // never set.
        int offset = sp.getInt("offset_" + appWidgetId, 0);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        String selectedDate = df.format(cal.getTime());

        // Falls back to the raw date when the payload has no label for that day.
        String label = selectedDate;
        try {
            String raw = prefs.getString("calendar_widget_data", "{}");
            JSONObject data = new JSONObject(raw);
            JSONObject days = data.optJSONObject("days");

            if (days != null) {
                JSONObject day = days.optJSONObject(selectedDate);
                if (day != null) label = day.optString("label", selectedDate);
            }
            // For today, the text after the first ", " is prefixed with "Dziś, ", so "X, Y"
            // becomes "Dziś, Y". A label without ", " is shown plain.
            views.setTextViewText(R.id.widget_day_label, offset == 0 && label.contains(", ") ? ("Dziś, " + label.substring(label.indexOf(", ") + 2)) : label);

            // Pinned note row.
            JSONObject pinned = data.optJSONObject("pinnedNote");
            // The pinned note sits at the top level of the payload, so the same note shows
            // whatever day is selected. Its tap opens the note, passing the note id when present.
            if (pinned != null) {
                String ptitle = pinned.optString("title", "Notatka");
                String prev = pinned.optString("preview", "");
                views.setViewVisibility(R.id.widget_day_pinned, android.view.View.VISIBLE);
                views.setTextViewText(R.id.widget_day_pinned_title, "📌 " + ptitle);
                views.setTextViewText(R.id.widget_day_pinned_preview, prev);

                PendingIntent openPinned = buildOpenIntent(
                    context, "open_note", selectedDate, appWidgetId + 300,
                    pinned.optString("id", "")
                );
                views.setOnClickPendingIntent(R.id.widget_day_pinned, openPinned);
            } else {
                views.setViewVisibility(R.id.widget_day_pinned, android.view.View.GONE);
            }
        } catch (Exception e) {
            // On a parse failure only the plain date is shown and the pinned row is hidden.
            views.setTextViewText(R.id.widget_day_label, label);
            views.setViewVisibility(R.id.widget_day_pinned, android.view.View.GONE);
        }

        // Nav buttons.
        PendingIntent prevPi = buildNavIntent(context, ACTION_PREV_DAY, appWidgetId);
        PendingIntent nextPi = buildNavIntent(context, ACTION_NEXT_DAY, appWidgetId);
        views.setOnClickPendingIntent(R.id.widget_day_prev, prevPi);
        views.setOnClickPendingIntent(R.id.widget_day_next, nextPi);
        // Each purpose adds its own offset to the widget id for the request code (300 pinned, 400
        // mic, 500 list template, 600 next, 700 prev). This keeps one widget's PendingIntents from
        // replacing each other under FLAG_UPDATE_CURRENT.
        PendingIntent micPi = buildOpenIntent(context, "voice_note", selectedDate, appWidgetId + 400, "");
        views.setOnClickPendingIntent(R.id.widget_day_mic, micPi);

        // ListView adapter for hours.
        Intent svcIntent = new Intent(context, CalendarDayWidgetService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Ensure each appWidget gets a fresh adapter (URI must be unique).
        svcIntent.setData(Uri.parse("widget://zenlefen/" + appWidgetId));
        // The adapter service reads the widget id extra to pick the stored offset.
        views.setRemoteAdapter(R.id.widget_hour_list, svcIntent);

        // Template intent for ListView items — FillInIntent (items) supply action+hour.
        Intent template = new Intent(context, MainActivity.class);
        template.setAction(Intent.ACTION_MAIN);
        template.addCategory(Intent.CATEGORY_LAUNCHER);
        template.putExtra(EXTRA_DATE, selectedDate);
        // Clear-top and single-top bring an existing MainActivity forward instead of stacking
        // another one.
        template.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_MUTABLE lets the rows' fill-in intents add action and hour to this template. The
        // immutable intents elsewhere take no fill-in.
        PendingIntent templatePi = PendingIntent.getActivity(
            context, appWidgetId + 500, template,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        views.setPendingIntentTemplate(R.id.widget_hour_list, templatePi);

        mgr.updateAppWidget(appWidgetId, views);
    }

    private PendingIntent buildNavIntent(Context ctx, String action, int appWidgetId) {
        Intent i = new Intent(ctx, CalendarDayWidgetProvider.class);
        i.setAction(action);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Make each PendingIntent unique by data URI
        i.setData(Uri.parse("widget://zenlefen/" + appWidgetId + "/" + action));
        // Next and prev get distinct request codes as well as distinct data URIs.
        int req = appWidgetId + (action.equals(ACTION_NEXT_DAY) ? 600 : 700);
        return PendingIntent.getBroadcast(ctx, req, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent buildOpenIntent(Context ctx, String action, String date, int requestCode, String noteId) {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra(EXTRA_WIDGET_ACTION, action);
        intent.putExtra(EXTRA_DATE, date);
        // An empty note id adds no extra, which is the case for the mic button.
        if (!noteId.isEmpty()) intent.putExtra(EXTRA_NOTE_ID, noteId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
