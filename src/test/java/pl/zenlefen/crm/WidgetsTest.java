/*
 * Drives the four home-screen widgets through Robolectric's AppWidgetManager: widgets are created,
 * their views are tapped, their list services' factories are bound, and refresh broadcasts are
 * sent. The tests check text, dot visibility and the extras of the MainActivity intents that taps
 * start. Data is written to "CapacitorStorage" before creating or refreshing a widget, because
 * widgets read it when they render. list() replaces the launcher's adapter with one built on the
 * service's factory. The tests cover paging and its limits, view modes, and re-rendering every
 * widget from the page's refresh call.
 */
package pl.zenlefen.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class WidgetsTest extends AppTest {

    /** The mini calendar's event dots, Monday first. */
    private static final int[] DOTS = {R.id.widget_week_day1_dot, R.id.widget_week_day2_dot, R.id.widget_week_day3_dot,
        R.id.widget_week_day4_dot, R.id.widget_week_day5_dot, R.id.widget_week_day6_dot, R.id.widget_week_day7_dot};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * commit() makes the write visible at once to the provider that renders next.
     */
    private void store(String key, String json) {
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString(key, json).commit();
    }

    /**
     * Local date offset from today, for example -2 for two days ago, in the yyyy-MM-dd form the
     * stored data uses as keys.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** Days from today back to this week's Monday. */
    private static int mondayOffset() {
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. For Wednesday, (4+5)%7 gives 2, so the
        // offset is -2; for Sunday it is -6; for Monday it is 0.
        return -((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** Taps a view of the placed widget; returns the activity it opened, after any broadcast is handled. */
    private Intent tap(int widgetId, int viewId) {
        // Clicks may fire broadcasts to the provider, so the looper is drained before reading the
        // started activity; the result is null if nothing was started.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String extras(Intent i) {
        // Absent string extras print as "null", as in ".MainActivity open_note null b"; the hour
        // and note id are appended only when present.
        return i.getComponent().getShortClassName() + " " + i.getStringExtra("widgetAction") + " " + i.getStringExtra("widgetDate")
            + (i.hasExtra("widgetHour") ? " " + i.getIntExtra("widgetHour", -1) : "")
            + (i.hasExtra("widgetNoteId") ? " " + i.getStringExtra("widgetNoteId") : "");
    }

    /** Fills the widget's list from its service's factory as the launcher's adapter does. */
    private ListView list(int widgetId, int listId, Class<? extends RemoteViewsService> service) {
        Intent bind = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The bind intent carries the widget id, as the host passes it, so the factory can read
        // the widget's own state.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service).onGetViewFactory(bind);
        factory.onCreate();
        ListView list = widgets.getViewFor(widgetId).findViewById(listId);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return factory.getCount(); }
            @Override public Object getItem(int position) { return null; }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View old, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // FLAG_WIDGET_IS_COLLECTION_CHILD, which the launcher's adapter sets on each row.
                ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class, 2));
                FrameLayout frame = new FrameLayout(app);
                frame.addView(row.apply(app, frame));
                return frame;
            }
        });
        // A tall exact size lays out every row as a child, so getChildAt(position) below equals
        // the row at that position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    private void broadcast(String action) {
        // Limiting the broadcast to this package delivers it to the app's own receivers.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(ListView list, int position, int viewId) {
        return ((TextView) list.getChildAt(position).findViewById(viewId)).getText().toString();
    }

    private Intent tapRow(ListView list, int position) {
        // Goes through the list's item-click path, where the template intent merges with the row's
        // fill-in intent.
        list.performItemClick(list.getChildAt(position), position, position);
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent tapInRow(ListView list, int position, int viewId) {
        // Clicks a view inside the row, for rows whose cells each carry their own fill-in intent.
        list.getChildAt(position).findViewById(viewId).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void miniCalendarWeekStripAgendaAndDaySelection() {
        // Next week's Monday, the day selected after paging forward.
        String nextMonday = day(mondayOffset() + 7);
        store("calendar_widget_data", "{\"week\":[\"" + day(0) + "\"],\"agenda\":[{\"time\":\"9:00\",\"title\":\"Spotkanie\"}],"
            + "\"days\":{\"" + nextMonday + "\":{\"label\":\"Poniedziałek\",\"events\":[{\"start\":10.5,\"title\":\"Demo\"}]}}}");
        int id = widgets.createWidget(CalendarWidgetProvider.class, R.layout.widget_calendar);
        assertEquals("DZISIEJSZY PLAN", text(id, R.id.widget_header_label));
        // Monday-first index of today in the week strip; only today's dot shows, because "week"
        // lists only today.
        int todayIndex = -mondayOffset();
        for (int i = 0; i < 7; i++) {
            assertEquals(i == todayIndex ? View.VISIBLE : View.GONE, widgets.getViewFor(id).findViewById(DOTS[i]).getVisibility());
        }
        ListView agenda = list(id, R.id.widget_agenda_list, AgendaWidgetService.class);
        assertEquals("9:00 Spotkanie", rowText(agenda, 0, R.id.widget_agenda_time) + " " + rowText(agenda, 0, R.id.widget_agenda_title));
        // Tapping an agenda row opens today's day view; the mic opens a voice note for today.
        assertEquals(".MainActivity open_day " + day(0), extras(tapRow(agenda, 0)));
        assertEquals(".MainActivity voice_note " + day(0), extras(tap(id, R.id.widget_mic)));

        tap(id, R.id.widget_week_next);
        // After paging, the first cell shows next Monday's day number without a leading zero, for
        // example "07" becomes "7".
        assertEquals(nextMonday.substring(8).replaceFirst("^0", ""), text(id, R.id.widget_week_day1_num));
        tap(id, R.id.widget_week_day1);
        // Selecting a day shows its label, and the agenda switches to its events; start 10.5 is
        // shown as "10:30".
        assertEquals("Poniedziałek", text(id, R.id.widget_header_label));
        agenda = list(id, R.id.widget_agenda_list, AgendaWidgetService.class);
        assertEquals("10:30 Demo", rowText(agenda, 0, R.id.widget_agenda_time) + " " + rowText(agenda, 0, R.id.widget_agenda_title));
        assertEquals(".MainActivity add_event " + nextMonday, extras(tap(id, R.id.widget_add_task)));

        app.getSharedPreferences(CalendarWidgetProvider.STATE_PREFS, Context.MODE_PRIVATE).edit().putInt("weekOffset_" + id, 13).commit();
        tap(id, R.id.widget_week_next);
        // With the stored week offset at 13, another next tap leaves it at 13, so paging stops
        // there.
        assertEquals(13, app.getSharedPreferences(CalendarWidgetProvider.STATE_PREFS, Context.MODE_PRIVATE).getInt("weekOffset_" + id, 0));
        store("calendar_widget_data", "{\"days\":{\"" + nextMonday + "\":{\"label\":\"Pon.\"}}}");
        broadcast(CalendarWidgetProvider.ACTION_REFRESH);
        // The refresh re-reads the data and keeps the selected day, whose label changed.
        assertEquals("Pon.", text(id, R.id.widget_header_label));
    }

    @Test
    public void dayWidgetLabelPinnedNoteHoursAndClampedPaging() {
        store("calendar_widget_data", "{\"pinnedNote\":{\"id\":\"n5\",\"title\":\"Ważne\",\"preview\":\"Zadzwonić\"},\"days\":{\""
            + day(0) + "\":{\"events\":[{\"start\":9.5,\"end\":11,\"title\":\"Klient\"},{\"start\":6,\"title\":\"Wcześnie\"}]},\""
            + day(1) + "\":{\"label\":\"czw., 17 grudnia\"}}}");
        int id = widgets.createWidget(CalendarDayWidgetProvider.class, R.layout.widget_calendar_day);
        // Today has no label in the data, so its date string is shown.
        assertEquals(day(0), text(id, R.id.widget_day_label));
        assertEquals("📌 Ważne Zadzwonić", text(id, R.id.widget_day_pinned_title) + " " + text(id, R.id.widget_day_pinned_preview));
        assertEquals(".MainActivity open_note " + day(0) + " n5", extras(tap(id, R.id.widget_day_pinned)));

        ListView hours = list(id, R.id.widget_hour_list, CalendarDayWidgetService.class);
        // Fourteen hour rows, row i standing for hour 8+i; the 6:00 event has no earlier row and
        // is shown in the 8:00 row with its own time.
        assertEquals(14, hours.getAdapter().getCount());
        assertEquals("8:00 6:00  Wcześnie", rowText(hours, 0, R.id.widget_hour_time) + " " + rowText(hours, 0, R.id.widget_hour_event_text));
        assertEquals("9:30–11:00  Klient", rowText(hours, 1, R.id.widget_hour_event_text));
        // A row with an event opens that day at the row's hour; an empty row adds an event at its
        // hour.
        assertEquals(".MainActivity open_day " + day(0) + " 9", extras(tapRow(hours, 1)));
        assertEquals(".MainActivity add_event " + day(0) + " 10", extras(tapRow(hours, 2)));
        assertEquals(".MainActivity voice_note " + day(0), extras(tap(id, R.id.widget_day_mic)));

        tap(id, R.id.widget_day_next);
        assertEquals("czw., 17 grudnia", text(id, R.id.widget_day_label));
        for (int i = 0; i < 4; i++) tap(id, R.id.widget_day_prev);
        // Four back taps from tomorrow stop at two days before today, not three.
        assertEquals(day(-2), text(id, R.id.widget_day_label));
        store("calendar_widget_data", "{\"days\":{\"" + day(-2) + "\":{\"label\":\"pon., 14 grudnia\"}}}");
        broadcast(CalendarDayWidgetProvider.ACTION_REFRESH);
        // The refresh keeps the current day and shows its new label.
        assertEquals("pon., 14 grudnia", text(id, R.id.widget_day_label));
    }

    @Test
    public void weekWidgetModesGridsAndTaps() {
        String monday = day(mondayOffset());
        store("calendar_widget_data", "{\"days\":{\"" + monday + "\":{\"label\":\"pon.\",\"events\":[{\"start\":10,\"title\":\"Zespół\"}]}}}");
        // Ids ten apart: one widget's add and mic request codes are the other's template and add.
        int[] ids = widgets.createWidgets(WeekWidgetProvider.class, R.layout.widget_week, 11);
        int id = ids[0];
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, mondayOffset());
        // The header's week number follows ISO rules: weeks start on Monday and the first week has
        // at least four days.
        c.setMinimalDaysInFirstWeek(4);
        c.setFirstDayOfWeek(Calendar.MONDAY);
        assertEquals("Tydzień " + c.get(Calendar.WEEK_OF_YEAR), text(id, R.id.widget_week_sub));
        assertEquals("pon." + c.get(Calendar.DAY_OF_MONTH), text(id, R.id.widget_week_h1));
        ListView grid = list(id, R.id.widget_week_list, WeekWidgetService.class);
        // Grid rows start at hour 8, so row 2 is the 10:00 row holding Monday's event.
        assertEquals("10 Zespół", rowText(grid, 2, R.id.widget_week_row_time) + " " + rowText(grid, 2, R.id.widget_week_event_text));
        assertEquals(".MainActivity open_day " + monday + " 10", extras(tapInRow(grid, 2, R.id.widget_week_cell1)));
        // Add uses the first day of the shown week; the mic always uses today.
        assertEquals(".MainActivity add_event " + monday, extras(tap(id, R.id.widget_week_add)));
        assertEquals(".MainActivity voice_note " + day(0), extras(tap(id, R.id.widget_week_mic)));

        tap(id, R.id.widget_mode_month);
        assertEquals("Miesiąc", text(id, R.id.widget_week_sub));
        grid = list(id, R.id.widget_week_list, WeekWidgetService.class);
        // Month mode lists six week rows; the loop finds the row whose Monday cell counts one
        // event.
        assertEquals(6, grid.getAdapter().getCount());
        int row = 0;
        while (!rowText(grid, row, R.id.widget_month_cnt1).equals("● 1")) row++;
        assertEquals(c.get(Calendar.DAY_OF_MONTH) + "", rowText(grid, row, R.id.widget_month_num1));
        assertEquals(".MainActivity open_day " + monday, extras(tapInRow(grid, row, R.id.widget_month_cell1)));
        for (int i = 0; i < 3; i++) tap(id, R.id.widget_week_prev);
        // Three back taps in month mode stop the month offset at -1.
        assertEquals(-1, app.getSharedPreferences(WeekWidgetProvider.STATE_PREFS, Context.MODE_PRIVATE).getInt("monthOffset_" + id, 0));

        tap(id, R.id.widget_mode_day);
        assertEquals(day(0) + " Dziś", text(id, R.id.widget_week_title) + " " + text(id, R.id.widget_week_sub));
        grid = list(id, R.id.widget_week_list, WeekWidgetService.class);
        // Day mode opens on today, labelled "Dziś"; tapping the empty first row adds an event at
        // 8.
        assertEquals(".MainActivity add_event " + day(0) + " 8", extras(tapRow(grid, 0)));
        tap(id, R.id.widget_week_next);
        // Tomorrow has no subtitle; after the refresh its stored label becomes the title.
        assertEquals(day(1) + " ", text(id, R.id.widget_week_title) + " " + text(id, R.id.widget_week_sub));
        store("calendar_widget_data", "{\"days\":{\"" + day(1) + "\":{\"label\":\"jutro\"}}}");
        broadcast(WeekWidgetProvider.ACTION_REFRESH);
        assertEquals("jutro", text(id, R.id.widget_week_title));
    }

    @Test
    public void notesWidgetCountListTapsAndRefreshBroadcast() {
        store("notes_widget_data", "{\"count\":3,\"notes\":[{\"id\":\"a\",\"title\":\"Pierwsza\",\"date\":\"16.12\"},"
            + "{\"id\":\"b\",\"title\":\"Druga\",\"date\":\"15.12\"},{\"id\":\"c\",\"title\":\"Trzecia\",\"date\":\"14.12\"}]}");
        int id = widgets.createWidget(NotesWidgetProvider.class, R.layout.widget_notes);
        // The count uses Polish plural forms: 1 notatka, 2–4 and 22 notatki, 0 and 5 notatek.
        assertEquals("3 notatki", text(id, R.id.widget_notes_count));
        ListView notes = list(id, R.id.widget_notes_list, NotesWidgetService.class);
        assertEquals("Druga 15.12", rowText(notes, 1, R.id.widget_notes_row_title) + " " + rowText(notes, 1, R.id.widget_notes_row_date));
        // A tapped row opens its note by id with no date; add, mic and header start new_note,
        // voice_note and an open_note without an id.
        assertEquals(".MainActivity open_note null b", extras(tapRow(notes, 1)));
        assertEquals(".MainActivity new_note null", extras(tap(id, R.id.widget_notes_add)));
        assertEquals(".MainActivity voice_note null", extras(tap(id, R.id.widget_notes_mic)));
        assertEquals(".MainActivity open_note null", extras(tap(id, R.id.widget_notes_header)));

        for (String count : new String[]{"1 notatka", "5 notatek", "0 notatek", "22 notatki"}) {
            // Only the count is stored, so the list becomes empty while the header text updates.
            store("notes_widget_data", "{\"count\":" + count.split(" ")[0] + "}");
            broadcast(NotesWidgetProvider.ACTION_REFRESH);
            assertEquals(count, text(id, R.id.widget_notes_count));
        }
    }

    @Test
    public void refreshFromThePageRerendersEveryWidget() throws Exception {
        int mini = widgets.createWidget(CalendarWidgetProvider.class, R.layout.widget_calendar);
        int day = widgets.createWidget(CalendarDayWidgetProvider.class, R.layout.widget_calendar_day);
        int week = widgets.createWidget(WeekWidgetProvider.class, R.layout.widget_week);
        int notes = widgets.createWidget(NotesWidgetProvider.class, R.layout.widget_notes);
        // Widgets created before any data exist render with defaults, such as "0 notatek".
        assertEquals("0 notatek", text(notes, R.id.widget_notes_count));
        store("notes_widget_data", "{\"count\":2}");
        store("calendar_widget_data", "{\"week\":[\"" + day(0) + "\"],\"days\":{\"" + day(0) + "\":{\"label\":\"śr., 16 grudnia\"}}}");
        // Puts the week widget in day mode, so its title shows today's stored label.
        app.getSharedPreferences(WeekWidgetProvider.STATE_PREFS, Context.MODE_PRIVATE).edit().putString("mode_" + week, "day").commit();

        start(launcherIntent());
        // A single page call must re-render all four widgets from the updated data.
        assertTrue(call("CalendarWidgetSync", "refresh", "{}").getBoolean("success"));
        assertEquals("2 notatki", text(notes, R.id.widget_notes_count));
        // For today, the day widget shows "Dziś" in place of the label's part before the first
        // comma.
        assertEquals("Dziś, 16 grudnia", text(day, R.id.widget_day_label));
        assertEquals("śr., 16 grudnia", text(week, R.id.widget_week_title));
        assertEquals(View.VISIBLE, widgets.getViewFor(mini).findViewById(DOTS[-mondayOffset()]).getVisibility());
    }
}
