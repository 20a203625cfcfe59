/*
 * Supplies a fixed list of hourly rows for one widget's day view. load reads the shared JSON
 * payload and this widget's offset from calendar_day_widget_state, the same key the provider
 * changes on prev/next. It then sorts the chosen day's events into one list per hour. getViewAt
 * builds a row per hour, stacking an event block for each event or one empty block, and sets a
 * fill-in intent whose action depends on whether the hour has events. The provider's
 * notifyAppWidgetViewDataChanged reaches onDataSetChanged, which reloads.
 */
package pl.zenlefen.crm;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides the hour rows shown in the daily calendar widget (ListView).
 * Reads the JSON payload from the CapacitorStorage SharedPreferences key
 * "calendar_widget_data" and buckets the selected day's events by start hour.
 */
public class CalendarDayWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final int START_HOUR = 8;
    private static final int END_HOUR   = 21;
    private static final int HOURS_COUNT = END_HOUR - START_HOUR + 1; // 14

    private final Context context;
    private final int appWidgetId;

    /** Pre-bucketed events per row: bucket index = hour - START_HOUR. */
    private List<List<JSONObject>> buckets = new ArrayList<>();

    CalendarDayWidgetFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    @Override
    public void onCreate() { load(); }

    @Override
    public void onDataSetChanged() { load(); }

    private void load() {
        // A fresh list is built on each load, so every hour has an empty bucket even when reading
        // fails.
        buckets = new ArrayList<>();
        for (int i = 0; i < HOURS_COUNT; i++) buckets.add(new ArrayList<JSONObject>());

        try {
            SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            String raw = prefs.getString("calendar_widget_data", "{}");
            JSONObject data = new JSONObject(raw);

            SharedPreferences sp = context.getSharedPreferences("calendar_day_widget_state", Context.MODE_PRIVATE);
            int offset = sp.getInt("offset_" + appWidgetId, 0);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, offset);
            String selectedDate = df.format(cal.getTime());

            JSONObject days = data.optJSONObject("days");
            JSONObject day = days != null ? days.optJSONObject(selectedDate) : null;
            // A missing day or event array leaves all buckets empty, so every row offers
            // add_event.
            if (day == null) return;
            JSONArray evs = day.optJSONArray("events");
            if (evs == null) return;
            for (int i = 0; i < evs.length(); i++) {
                JSONObject ev = evs.getJSONObject(i);
                // Events are bucketed by the floor of start, or 9 if it is missing. Out-of-range
                // hours are clamped: start 7.5 lands in the 8:00 row and start 22 in the 21:00
                // row.
                int h0 = (int) Math.floor(ev.optDouble("start", 9));
                int idx = h0 - START_HOUR;
                if (idx < 0) idx = 0;
                if (idx >= HOURS_COUNT) idx = HOURS_COUNT - 1;
                buckets.get(idx).add(ev);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onDestroy() {}

    /**
     * There is always one row per hour, whatever the event count.
     */
    @Override
    public int getCount() { return HOURS_COUNT; }

    @Override
    public RemoteViews getViewAt(int position) {
        int hour = START_HOUR + position;
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_day_hour);
        row.setTextViewText(R.id.widget_hour_time, hour + ":00");
        // Clears the container so it holds only the blocks added below.
        row.removeAllViews(R.id.widget_hour_events);

        List<JSONObject> events = buckets.get(position);
        Intent fillIntent = new Intent();
        if (events.isEmpty()) {
            // Empty hour → tap sends the "add_event" action for this hour.
            RemoteViews eventRow = new RemoteViews(context.getPackageName(), R.layout.widget_hour_empty_block);
            row.addView(R.id.widget_hour_events, eventRow);
            fillIntent.putExtra(CalendarDayWidgetProvider.EXTRA_WIDGET_ACTION, "add_event");
        } else {
            for (JSONObject ev : events) {
                RemoteViews eventRow = new RemoteViews(context.getPackageName(), R.layout.widget_hour_event_block);
                // If missing, start falls back to the row's hour and end to one hour after start.
                double start = ev.optDouble("start", hour);
                double end = ev.optDouble("end", start + 1);
                String title = ev.optString("title", "");
                String txt;
                // Only events longer than an hour show a range: 9.5 to 11 gives "9:30–11:00
                // title", while 9 to 10 gives "9:00  title".
                if (end - start > 1.0) {
                    txt = formatHM(start) + "–" + formatHM(end) + "  " + title;
                } else {
                    txt = formatHM(start) + "  " + title;
                }
                eventRow.setTextViewText(R.id.widget_hour_event_text, txt);
                String color = ev.optString("color", "#4338ca");
                try {
                    // An unparsable color makes parseColor throw, and the catch below lets the
                    // block keep its layout background.
                    eventRow.setInt(R.id.widget_hour_event_text, "setBackgroundColor", Color.parseColor(color));
                } catch (Exception ignored) { /* keep default */ }
                row.addView(R.id.widget_hour_events, eventRow);
            }
            fillIntent.putExtra(CalendarDayWidgetProvider.EXTRA_WIDGET_ACTION, "open_day");
        }
        // The hour is sent with both actions. The date comes from the provider's template intent.
        fillIntent.putExtra(CalendarDayWidgetProvider.EXTRA_HOUR, hour);
        row.setOnClickFillInIntent(R.id.widget_hour_row, fillIntent);
        return row;
    }

    @Override public RemoteViews getLoadingView() { return null; }
    @Override public int getViewTypeCount() { return 1; }
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return true; }

    /**
     * Uses the same H:MM conversion as the agenda list: minutes round and 60 rolls over, so 13.999
     * gives 14:00.
     */
    private String formatHM(double hourFloat) {
        int h = (int) Math.floor(hourFloat);
        int m = (int) Math.round((hourFloat - h) * 60);
        if (m == 60) { h += 1; m = 0; }
        return h + ":" + (m < 10 ? "0" + m : String.valueOf(m));
    }
}
