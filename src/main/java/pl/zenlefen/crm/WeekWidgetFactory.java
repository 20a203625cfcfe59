/*
 * Builds the rows of a home-screen collection widget from calendar JSON stored in shared
 * preferences under "calendar_widget_data", in one of three modes: month, day, or week (the
 * fallback). Each widget instance keeps its own mode and offset in a separate preferences file,
 * with keys suffixed by its widget id. load() runs on creation and on every data-set change, reads
 * the "days" map, and fills one structure: a 6×7 month grid of dates and event counts, 14 hourly
 * lists for one day, or a 7×14 day-by-hour grid. getCount and getViewAt switch on the same mode
 * field, and every cell carries a fill-in intent with an action, a date and sometimes an hour.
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

// Orientacja kalendarza: rząd = GODZINA (8:00–21:00), kolumna = DZIEŃ TYGODNIA
// (pon–nd). Każde zdarzenie trafia do komórki (dzień × godzina startu).
// Zdarzenia zaczynające się przed 8:00 lub po 21:00 trafiają odpowiednio do
// pierwszego lub ostatniego wiersza godzin.
public class WeekWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    /**
     * Read from the launching intent and -1 when the extra is absent, so the preference keys below
     * would then be, for example, "mode_-1".
     */
    private final int appWidgetId;

    // Tryb widoku danego widżetu + lista dni (yyyy-MM-dd) tygodnia.
    private String mode = "week";
    /**
     * Filled only by the week branch of load(), so entries stay null until a week load reaches
     * them, which weekRow guards against.
     */
    private final String[] weekDates = new String[7];

    // Zakres godzin siatki: 14 wierszy od 8:00.
    private static final int HOURS_COUNT = 14;
    /**
     * With 14 rows, the grid rows cover the hours 8 to 21. Earlier or later starts are clamped
     * into the first or last row.
     */
    private static final int START_HOUR = 8;

    // Stan trybu DNIA (jedna kolumna = dzień): [godzina(0-13)] = zdarzenia
    private String dayDate = "";
    /**
     * Replaced with a fresh list on each day-mode load, so events from an earlier load never pile
     * up.
     */
    private List<List<JSONObject>> dayGrid = new ArrayList<>();
    // Tryb TYGODNIA: [dzień tygodnia 0(pon)-6(nd)][godzina(0-13)] = zdarzenia
    private List<List<List<JSONObject>>> weekGrid = new ArrayList<>();

    // Tryb MIESIĄCA: siatka 6 tyg. × 7 dni (pon–nd), dotyk otwiera dzień.
    private static final int MONTH_ROWS = 6;
    /**
     * These four arrays are indexed [week row][weekday column, Monday = 0] and are overwritten in
     * place on each month load.
     */
    private final String[][] monthDates = new String[MONTH_ROWS][7];
    private final int[][] monthDayNum = new int[MONTH_ROWS][7];
    private final boolean[][] monthInMonth = new boolean[MONTH_ROWS][7];
    private final int[][] monthCount = new int[MONTH_ROWS][7];
    /**
     * Uses the same yyyy-MM-dd format as monthDates, so the plain string equality in monthRow
     * marks today's cell.
     */
    private String todayStr = "";

    // id komórek dni tygodnia (pon → nd)
    private static final int[] WEEK_CELL_IDS = {
        R.id.widget_week_cell1, R.id.widget_week_cell2, R.id.widget_week_cell3,
        R.id.widget_week_cell4, R.id.widget_week_cell5, R.id.widget_week_cell6,
        R.id.widget_week_cell7
    };
    private static final int[] MONTH_CELL_IDS = {
        R.id.widget_month_cell1, R.id.widget_month_cell2, R.id.widget_month_cell3,
        R.id.widget_month_cell4, R.id.widget_month_cell5, R.id.widget_month_cell6,
        R.id.widget_month_cell7
    };
    private static final int[] MONTH_NUM_IDS = {
        R.id.widget_month_num1, R.id.widget_month_num2, R.id.widget_month_num3,
        R.id.widget_month_num4, R.id.widget_month_num5, R.id.widget_month_num6,
        R.id.widget_month_num7
    };
    private static final int[] MONTH_CNT_IDS = {
        R.id.widget_month_cnt1, R.id.widget_month_cnt2, R.id.widget_month_cnt3,
        R.id.widget_month_cnt4, R.id.widget_month_cnt5, R.id.widget_month_cnt6,
        R.id.widget_month_cnt7
    };
    private static final int END_HOUR = START_HOUR + HOURS_COUNT - 1; // 21

    public WeekWidgetFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            -1
        );
    }

    /**
     * Turns fractional hours into "H:MM" without zero-padding the hour, e.g. 9.5 gives h=9, m=30
     * and "9:30". 9.999 rounds m to 60, which carries over into "10:00".
     */
    private String formatHM(double hours) {
        int h = (int) Math.floor(hours);
        int m = (int) Math.round((hours - h) * 60);
        if (m == 60) { h += 1; m = 0; }
        return h + ":" + (m < 10 ? "0" + m : String.valueOf(m));
    }

    private void load() {
        // Any exception in this body is swallowed, so a malformed payload leaves the structures as
        // far as they were filled and shows no error.
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                "CapacitorStorage", Context.MODE_PRIVATE
            );
            // A missing key yields "{}", which has no "days", so days is null and every lookup
            // below is skipped, giving empty cells.
            String raw = prefs.getString("calendar_widget_data", "{}");
            JSONObject root = new JSONObject(raw);
            JSONObject days = root.optJSONObject("days");

            // Tryb widoku + offset — indywidualnie dla TEGO widżetu.
            SharedPreferences ws = context.getSharedPreferences(
                "calendar_week_widget_state", Context.MODE_PRIVATE
            );
            // Any stored value other than "month" or "day" falls through to the week branch at the
            // end.
            mode = ws.getString("mode_" + appWidgetId, "week");

            // Dzisiejsza data.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            todayStr = fmt.format(Calendar.getInstance().getTime());

            if ("month".equals(mode)) {
                int monthOffset = ws.getInt("monthOffset_" + appWidgetId, 0);
                Calendar m = Calendar.getInstance();
                // Calendar.add rolls over year boundaries, e.g. offset -1 in January gives
                // December of the previous year. displayedMonth is read before moving to day 1,
                // but setting the day does not change the month.
                m.add(Calendar.MONTH, monthOffset);
                int displayedMonth = m.get(Calendar.MONTH);
                m.set(Calendar.DAY_OF_MONTH, 1);
                int dow = m.get(Calendar.DAY_OF_WEEK);
                // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7. A 1st falling on Wednesday (4)
                // gives 2-4 = -2, so the grid starts two days earlier. Sunday needs -6 because
                // MONDAY-SUNDAY would be +1 and step forward.
                int offToMon = (dow == Calendar.SUNDAY) ? -6 : (Calendar.MONDAY - dow);
                m.add(Calendar.DAY_OF_MONTH, offToMon); // 1. komórka siatki (pon)
                // 42 cells always cover the month. At most 6 leading days plus 31 days is 37, and
                // the rest spill into the next month with monthInMonth false.
                for (int row = 0; row < MONTH_ROWS; row++) {
                    for (int col = 0; col < 7; col++) {
                        String dstr = fmt.format(m.getTime());
                        monthDates[row][col] = dstr;
                        monthDayNum[row][col] = m.get(Calendar.DAY_OF_MONTH);
                        monthInMonth[row][col] =
                            (m.get(Calendar.MONTH) == displayedMonth);
                        // The count is just the length of that date's "events" array. It stays 0
                        // when the date, its object or the array is missing.
                        int c = 0;
                        if (days != null) {
                            JSONObject dayObj = days.optJSONObject(dstr);
                            JSONArray dEvents = dayObj != null
                                ? dayObj.optJSONArray("events") : null;
                            if (dEvents != null) c = dEvents.length();
                        }
                        monthCount[row][col] = c;
                        m.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
                // Returns early, so weekGrid and dayGrid keep whatever an earlier load put there.
                // They are not read while mode is "month".
                return;
            }

            // Tryb DNIA: 1 dzień × 14 godzin.
            if ("day".equals(mode)) {
                int dayOffset = ws.getInt("dayOffset_" + appWidgetId, 0);
                Calendar dd = Calendar.getInstance();
                dd.add(Calendar.DAY_OF_MONTH, dayOffset);
                dayDate = fmt.format(dd.getTime());
                dayGrid = new ArrayList<>();
                for (int hr = 0; hr < HOURS_COUNT; hr++)
                    dayGrid.add(new ArrayList<JSONObject>());
                if (days != null) {
                    JSONObject data = days.optJSONObject(dayDate);
                    JSONArray events = data != null
                        ? data.optJSONArray("events") : null;
                    if (events != null) {
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject ev = events.getJSONObject(i);
                            // Buckets by whole start hour, e.g. start 13.75 gives floor 13 - 8 =
                            // row 5, 6.5 gives -2 and is clamped to row 0, and 23 gives 15 and is
                            // clamped to row 13. A missing "start" counts as 9, so row 1.
                            int hr = (int) Math.floor(ev.optDouble("start", 9)) - START_HOUR;
                            if (hr < 0) hr = 0;
                            if (hr >= HOURS_COUNT) hr = HOURS_COUNT - 1;
                            dayGrid.get(hr).add(ev);
                        }
                    }
                }
                return;
            }

            int weekOffset = ws.getInt("weekOffset_" + appWidgetId, 0);
            Calendar c = Calendar.getInstance();
            // Multiplying by 7 shifts by whole weeks from today before snapping back to that
            // week's Monday.
            c.add(Calendar.DATE, weekOffset * 7);
            // Cofnij do poniedziałku bieżąco wyświetlanego tygodnia.
            int dow = c.get(Calendar.DAY_OF_WEEK); // 1=nd..7=sob
            int offToMon = (dow == Calendar.SUNDAY) ? -6 : (Calendar.MONDAY - dow);
            c.add(Calendar.DATE, offToMon);

            // Rebuilt as 7 day columns of 14 empty hour lists before filling, so the
            // get(dayIdx).get(hr) calls below always find a list.
            weekGrid = new ArrayList<>();
            for (int dy = 0; dy < 7; dy++) {
                List<List<JSONObject>> col = new ArrayList<>();
                for (int hr = 0; hr < HOURS_COUNT; hr++)
                    col.add(new ArrayList<JSONObject>());
                weekGrid.add(col);
            }

            for (int dayIdx = 0; dayIdx < 7; dayIdx++) {
                String dateStr = fmt.format(c.getTime());
                weekDates[dayIdx] = dateStr;
                if (days != null) {
                    JSONObject dayData = days.optJSONObject(dateStr);
                    JSONArray events = dayData != null
                        ? dayData.optJSONArray("events") : null;
                    if (events != null) {
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject ev = events.getJSONObject(i);
                            // Uses the same bucketing and clamping as day mode, so an event shows
                            // in the same hour row in both views.
                            int hr = (int) Math.floor(ev.optDouble("start", 9)) - START_HOUR;
                            if (hr < 0) hr = 0;
                            if (hr >= HOURS_COUNT) hr = HOURS_COUNT - 1;
                            weekGrid.get(dayIdx).get(hr).add(ev);
                        }
                    }
                }
                c.add(Calendar.DATE, 1);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Both entry points reload everything from preferences, so a mode or offset change takes
     * effect on the next onDataSetChanged.
     */
    @Override public void onCreate() { load(); }
    @Override public void onDataSetChanged() { load(); }
    @Override public void onDestroy() {}

    @Override
    public int getCount() {
        // Month mode has one row per week (6). Day and week modes have one row per hour (14).
        if ("month".equals(mode)) return MONTH_ROWS;
        return HOURS_COUNT;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Must switch on the same mode that load() used, because each row builder reads only its
        // own structure.
        if ("month".equals(mode)) return monthRow(position);
        return "day".equals(mode) ? dayRow(position) : weekRow(position);
    }

    // Wiersz miesiąca = tydzień × 7 dni pon–nd; dotyk otwiera dzień.
    private RemoteViews monthRow(int row) {
        RemoteViews rowViews = new RemoteViews(
            context.getPackageName(),
            R.layout.widget_week_month_row
        );
        for (int col = 0; col < 7; col++) {
            rowViews.setTextViewText(
                MONTH_NUM_IDS[col],
                String.valueOf(monthDayNum[row][col])
            );
            int c = monthCount[row][col];
            // Shows, for example, "● 3" for three events. Days without events get an empty string
            // so the text does not linger.
            rowViews.setTextViewText(MONTH_CNT_IDS[col], c > 0 ? "● " + c : "");
            boolean today = monthDates[row][col].equals(todayStr);
            // Today gets the circle drawable and a white number. Other days get the plain cell
            // background and a lighter or darker number depending on whether they belong to the
            // displayed month.
            if (today) {
                rowViews.setTextColor(MONTH_NUM_IDS[col], 0xFFFFFFFF);
                rowViews.setInt(MONTH_CELL_IDS[col], "setBackgroundResource",
                    R.drawable.widget_today_circle);
            } else {
                rowViews.setInt(MONTH_CELL_IDS[col], "setBackgroundResource",
                    R.drawable.widget_week_cell_bg);
                rowViews.setTextColor(MONTH_NUM_IDS[col],
                    monthInMonth[row][col] ? 0xFFCBD5E1 : 0xFF475569);
            }
            // Fill-in extras are merged into the collection's pending-intent template on click, so
            // each day cell opens its own date.
            Intent fillIn = new Intent();
            fillIn.putExtra("widgetAction", "open_day");
            fillIn.putExtra("widgetDate", monthDates[row][col]);
            rowViews.setOnClickFillInIntent(MONTH_CELL_IDS[col], fillIn);
        }
        return rowViews;
    }

    // Wiersz dnia = 1 godzina; zdarzenia po pionowej liście bloków.
    private RemoteViews dayRow(int hrIdx) {
        int hour = START_HOUR + hrIdx;
        RemoteViews row = new RemoteViews(
            context.getPackageName(),
            R.layout.widget_week_day_row
        );
        row.setTextViewText(
            R.id.widget_day_row_time,
            hour < 10 ? "0" + hour : String.valueOf(hour)
        );
        // Cleared before adding blocks, so the cell holds only this hour's events.
        row.removeAllViews(R.id.widget_day_cell);

        List<JSONObject> events = dayGrid.get(hrIdx);
        for (JSONObject ev : events) {
            RemoteViews block = new RemoteViews(
                context.getPackageName(),
                R.layout.widget_hour_event_block
            );
            // Label example: start 14.25 and title "Call" give "14:15  Call". A missing start
            // falls back to the row's hour.
            String label = formatHM(ev.optDouble("start", hour))
                + "  " + ev.optString("title", "");
            block.setTextViewText(R.id.widget_hour_event_text, label);
            String color = ev.optString("color", "#4338ca");
            // Color.parseColor throws on an unparseable string. Catching it leaves the block with
            // the layout's default background.
            try {
                block.setInt(
                    R.id.widget_hour_event_text,
                    "setBackgroundColor",
                    Color.parseColor(color)
                );
            } catch (Exception ignored) {}
            row.addView(R.id.widget_day_cell, block);
        }

        Intent fillIn = new Intent();
        // An empty hour offers adding an event there, and an hour with events opens the day. Both
        // carry the date and hour.
        if (events.isEmpty()) fillIn.putExtra("widgetAction", "add_event");
        else fillIn.putExtra("widgetAction", "open_day");
        fillIn.putExtra("widgetDate", dayDate);
        fillIn.putExtra("widgetHour", hour);
        row.setOnClickFillInIntent(R.id.widget_day_row, fillIn);
        return row;
    }

    /**
     * Builds one hour row across all seven weekday cells, each with its own event blocks and click
     * intent.
     */
    private RemoteViews weekRow(int idx) {
        int hour = START_HOUR + idx;
        RemoteViews row = new RemoteViews(
            context.getPackageName(),
            R.layout.widget_week_hour_row
        );

        row.setTextViewText(
            R.id.widget_week_row_time,
            hour < 10 ? "0" + hour : String.valueOf(hour)
        );

        for (int dayIdx = 0; dayIdx < 7; dayIdx++) {
            int cellId = WEEK_CELL_IDS[dayIdx];
            // Each cell is emptied before its blocks are added, the same way as in dayRow.
            row.removeAllViews(cellId);

            List<JSONObject> events = weekGrid.get(dayIdx).get(idx);
            for (JSONObject ev : events) {
                RemoteViews block = new RemoteViews(
                    context.getPackageName(),
                    R.layout.widget_week_event
                );
                block.setTextViewText(
                    R.id.widget_week_event_text,
                    ev.optString("title", "")
                );
                String color = ev.optString("color", "#4338ca");
                try {
                    block.setInt(
                        R.id.widget_week_event_text,
                        "setBackgroundColor",
                        Color.parseColor(color)
                    );
                } catch (Exception ignored) {}
                row.addView(cellId, block);
            }

            // Pusta komórka = dodaj zdarzenie; komórka ze zdarzeniami =
            // otwórz ten dzień. Per komórka, więc wypełnionych i pustych dni
            // można dotykać niezależnie w tym samym wierszu godziny.
            Intent fillIn = new Intent();
            fillIn.putExtra(
                "widgetAction",
                events.isEmpty() ? "add_event" : "open_day"
            );
            // Falls back to "" when load() did not fill this weekday's date.
            fillIn.putExtra(
                "widgetDate",
                weekDates[dayIdx] != null ? weekDates[dayIdx] : ""
            );
            fillIn.putExtra("widgetHour", hour);
            row.setOnClickFillInIntent(cellId, fillIn);
        }

        return row;
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    @Override public RemoteViews getLoadingView() { return null; }
    /**
     * Matches the three row layouts: month row, day row and week hour row.
     */
    @Override public int getViewTypeCount() { return 3; }
    /**
     * The position serves as the id. The row count is fixed per mode, so position identifies the
     * same week or hour across reloads.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return true; }
}
