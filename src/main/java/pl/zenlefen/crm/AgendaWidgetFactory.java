/*
 * Builds the rows of a per-widget agenda list. load reads the shared JSON payload and this
 * widget's day offset, works out the matching date, and fills rows. onCreate and onDataSetChanged
 * both call load, so each data-change notification rereads storage. getViewAt turns a row into a
 * time/title line whose tap carries an open_day action and the date chosen in the last load. load
 * and getViewAt share both the date and the row list.
 */
package pl.zenlefen.crm;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * Provides the rows for the agenda widget (ListView).
 *
 * For the current day we render the agenda; for other days we show every
 * event of that date with its start time.
 */
public class AgendaWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    /**
     * Taken from the launching intent. It is -1 when absent, and the offset is then read under
     * "offset_-1".
     */
    private final int appWidgetId;

    /** Pre-rendered rows (already formatted as JSON objects: { time, title, ... }). */
    private final List<JSONObject> rows = new ArrayList<>();
    /**
     * Date of the last load in yyyy-MM-dd form. Every row's tap sends it, so all rows share one
     * date.
     */
    private String selectedDate = "";

    public AgendaWidgetFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    /**
     * Turns fractional hours into H:MM. Minutes round, and 60 rolls into the next hour: 9.5 gives
     * 9:30, 9.05 gives 9:03, 9.999 gives 10:00. Hours are not zero-padded.
     */
    private String formatHM(double hourFloat) {
        int h = (int) Math.floor(hourFloat);
        int m = (int) Math.round((hourFloat - h) * 60);
        if (m == 60) { h += 1; m = 0; }
        return h + ":" + (m < 10 ? "0" + m : String.valueOf(m));
    }

    /**
     * A parse failure ends loading quietly, and rows added before it remain.
     */
    private void load() {
        rows.clear();
        try {
            SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            String raw = prefs.getString("calendar_widget_data", "{}");
            JSONObject data = new JSONObject(raw);

            SharedPreferences sp = context.getSharedPreferences("calendar_mini_widget_state", Context.MODE_PRIVATE);
            // The offset comes from a different preferences file than the day widget uses and is
            // keyed by widget id. 0 means today.
            int offset = sp.getInt("offset_" + appWidgetId, 0);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, offset);
            selectedDate = df.format(cal.getTime());

            if (offset == 0) {
                JSONArray agenda = data.optJSONArray("agenda");
                if (agenda != null) {
                    for (int i = 0; i < agenda.length(); i++) {
                        // Agenda entries are stored as given, so they must already carry the time
                        // and title fields that getViewAt reads.
                        rows.add(agenda.getJSONObject(i));
                    }
                }
            } else {
                JSONObject days = data.optJSONObject("days");
                JSONObject day = days != null ? days.optJSONObject(selectedDate) : null;
                JSONArray evs = day != null ? day.optJSONArray("events") : null;
                if (evs != null) {
                    for (int i = 0; i < evs.length(); i++) {
                        JSONObject ev = evs.getJSONObject(i);
                        JSONObject row = new JSONObject();
                        // An event without a start shows as 9:00.
                        row.put("time", formatHM(ev.optDouble("start", 9)));
                        row.put("title", ev.optString("title", ""));
                        rows.add(row);
                    }
                }
            }
        } catch (Exception ignored) { /* keep empty */ }
    }

    @Override
    public void onCreate() { load(); }

    @Override
    public void onDataSetChanged() { load(); }

    @Override
    public void onDestroy() { rows.clear(); }

    @Override
    public int getCount() { return rows.size(); }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_agenda_row);
        JSONObject r = rows.get(position);
        row.setTextViewText(R.id.widget_agenda_time, r.optString("time", ""));
        row.setTextViewText(R.id.widget_agenda_title, r.optString("title", ""));

        Intent fillIntent = new Intent();
        fillIntent.putExtra(CalendarDayWidgetProvider.EXTRA_WIDGET_ACTION, "open_day");
        fillIntent.putExtra(CalendarDayWidgetProvider.EXTRA_DATE, selectedDate);
        row.setOnClickFillInIntent(R.id.widget_agenda_row, fillIntent);
        return row;
    }

    @Override public RemoteViews getLoadingView() { return null; }
    @Override public int getViewTypeCount() { return 1; }
    /**
     * Ids are list positions and are reported stable, but positions change when load rebuilds the
     * list.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return true; }
}
