/*
 * Turns the JSON held under "notes_widget_data" in the "CapacitorStorage" preferences into the
 * rows of a widget list. load() re-reads and re-parses that string whenever the host calls
 * onCreate or onDataSetChanged, refilling the notes list that getCount and getViewAt then read.
 * Each row shows a title and a date and carries a fill-in intent with action "open_note" and the
 * note's id.
 */
package pl.zenlefen.crm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides the rows of the notes widget (ListView) from the CapacitorStorage key
 * "notes_widget_data": { count, notes: [{ id, title, date }] }.
 */
public class NotesWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;

    /**
     * Parsed note objects in stored order; a row's position is its index here.
     */
    private final List<JSONObject> notes = new ArrayList<>();

    /**
     * The intent is not read, so every widget bound to this factory shows the same notes.
     */
    public NotesWidgetFactory(Context context, Intent intent) {
        this.context = context;
    }

    private void load() {
        notes.clear();
        try {
            SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            // A missing key falls back to "{}", which gives zero rows.
            JSONObject data = new JSONObject(prefs.getString("notes_widget_data", "{}"));
            JSONArray arr = data.optJSONArray("notes");
            if (arr != null) {
                // A non-object element throws here; the catch below then stops the loop, and
                // entries added before it stay.
                for (int i = 0; i < arr.length(); i++) notes.add(arr.getJSONObject(i));
            }
        } catch (Exception ignored) { /* keep empty */ }
    }

    @Override
    public void onCreate() { load(); }

    @Override
    public void onDataSetChanged() { load(); }

    @Override
    public void onDestroy() { notes.clear(); }

    @Override
    public int getCount() { return notes.size(); }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_notes_row);
        JSONObject n = notes.get(position);
        // Absent fields show as empty text rather than failing the row.
        row.setTextViewText(R.id.widget_notes_row_title, n.optString("title", ""));
        row.setTextViewText(R.id.widget_notes_row_date, n.optString("date", ""));

        // Merged into the list's template intent, which opens MainActivity.
        Intent fillIntent = new Intent();
        fillIntent.putExtra(CalendarDayWidgetProvider.EXTRA_WIDGET_ACTION, "open_note");
        // A note without "id" sends an empty id.
        fillIntent.putExtra(CalendarDayWidgetProvider.EXTRA_NOTE_ID, n.optString("id", ""));
        row.setOnClickFillInIntent(R.id.widget_notes_row, fillIntent);
        return row;
    }

    @Override public RemoteViews getLoadingView() { return null; }
    @Override public int getViewTypeCount() { return 1; }
    /**
     * Ids are positions, so they only stay stable while the order of the stored array is
     * unchanged.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return true; }
}
