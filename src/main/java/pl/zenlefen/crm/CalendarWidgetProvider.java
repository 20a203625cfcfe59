/*
 * Draws a home-screen widget with a Monday-to-Sunday strip of day numbers and an agenda list, and
 * handles the broadcasts its own buttons send back. Each widget keeps two integers in the
 * STATE_PREFS store: the selected day as an offset from today, and the shown week as an offset in
 * weeks. onReceive changes one of them and then calls updateWidget to redraw. updateWidget reads
 * day labels and marked days from the JSON the app keeps under "calendar_widget_data" in
 * "CapacitorStorage", and hands the list to AgendaWidgetService. The build helpers make the
 * PendingIntents that route taps back into onReceive or open MainActivity with an action and a
 * date.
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
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarWidgetProvider extends AppWidgetProvider {

    /**
     * onReceive matches on these action strings, so each one must stay distinct.
     */
    public static final String ACTION_REFRESH   = "pl.zenlefen.crm.CALENDAR_WIDGET_REFRESH";
    public static final String ACTION_SELECT_DAY = "pl.zenlefen.crm.CALENDAR_WIDGET_SELECT_DAY";
    public static final String ACTION_PREV_WEEK  = "pl.zenlefen.crm.CALENDAR_WIDGET_PREV_WEEK";
    public static final String ACTION_NEXT_WEEK  = "pl.zenlefen.crm.CALENDAR_WIDGET_NEXT_WEEK";
    /**
     * CalendarWidgetSyncPlugin.getPendingAction reads EXTRA_DATE and EXTRA_WIDGET_ACTION back from
     * the intent that opened the app.
     */
    public static final String EXTRA_DATE       = "widgetDate";
    public static final String EXTRA_OFFSET     = "widgetOffset";
    public static final String EXTRA_WIDGET_ACTION = "widgetAction";
    /**
     * This SharedPreferences file holds "offset_<id>" and "weekOffset_<id>" for each widget id.
     */
    public static final String STATE_PREFS      = "calendar_mini_widget_state";

    /**
     * The three id arrays are indexed together by day position 0..6 from Monday, so each needs
     * seven entries in the same order.
     */
    private static final int[] WEEK_NUM_IDS = {
        R.id.widget_week_day1_num, R.id.widget_week_day2_num, R.id.widget_week_day3_num,
        R.id.widget_week_day4_num, R.id.widget_week_day5_num, R.id.widget_week_day6_num,
        R.id.widget_week_day7_num
    };
    private static final int[] WEEK_DOT_IDS = {
        R.id.widget_week_day1_dot, R.id.widget_week_day2_dot, R.id.widget_week_day3_dot,
        R.id.widget_week_day4_dot, R.id.widget_week_day5_dot, R.id.widget_week_day6_dot,
        R.id.widget_week_day7_dot
    };
    private static final int[] WEEK_CONTAINER_IDS = {
        R.id.widget_week_day1, R.id.widget_week_day2, R.id.widget_week_day3,
        R.id.widget_week_day4, R.id.widget_week_day5, R.id.widget_week_day6,
        R.id.widget_week_day7
    };

    /**
     * Besides the system, the refresh action and CalendarWidgetSyncPlugin call this directly to
     * redraw every given id.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The call to super still routes system update broadcasts to onUpdate; the custom actions
        // below are handled in addition.
        super.onReceive(context, intent);
        String action = intent.getAction();
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        if (ACTION_SELECT_DAY.equals(action)) {
            // Without a widget id the tap does nothing, because all state is keyed per widget.
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // The offset counts from today as it was when the strip was drawn, not from the
                // shown week; a tap on a cell three days ahead stores 3.
                int newOffset = intent.getIntExtra(EXTRA_OFFSET, 0);
                context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
                    .edit().putInt("offset_" + id, newOffset).apply();
                updateWidget(context, mgr, id);
                // Redrawing the frame does not reload the collection, so the list is told its data
                // changed, letting it follow the new day.
                mgr.notifyAppWidgetViewDataChanged(id, R.id.widget_agenda_list);
            }
        } else if (ACTION_PREV_WEEK.equals(action) || ACTION_NEXT_WEEK.equals(action)) {
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
                // Next adds one week and previous subtracts one; the selected day is left alone.
                int week = prefs.getInt("weekOffset_" + id, 0) + (ACTION_NEXT_WEEK.equals(action) ? 1 : -1);
                // The clamp keeps navigation within 13 weeks on either side of the current week.
                if (week < -13) week = -13;
                if (week > 13) week = 13;
                prefs.edit().putInt("weekOffset_" + id, week).apply();
                updateWidget(context, mgr, id);
            }
        } else if (ACTION_REFRESH.equals(action)) {
            // Refresh covers every placed instance of this provider, not a single id.
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, CalendarWidgetProvider.class));
            onUpdate(context, mgr, ids);
            for (int id : ids) mgr.notifyAppWidgetViewDataChanged(id, R.id.widget_agenda_list);
        }
    }

    /**
     * Builds the whole RemoteViews for one widget and replaces the widget's views with it.
     */
    private void updateWidget(Context context, AppWidgetManager mgr, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);

        SharedPreferences capPrefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        // With no stored data the default "{}" parses to an empty object, which gives no labels
        // and no dots.
        String dataStr = capPrefs.getString("calendar_widget_data", "{}");
        SharedPreferences stateP = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        int dayOffset = stateP.getInt("offset_" + widgetId, 0);

        // Locale.US keeps the digits ASCII, so the formatted dates match the yyyy-MM-dd keys in
        // the JSON.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar today = Calendar.getInstance();
        String todayStr = sdf.format(today.getTime());
        Calendar selected = Calendar.getInstance();
        // selected is today plus dayOffset days, so an offset of 0 means today.
        selected.add(Calendar.DAY_OF_MONTH, dayOffset);
        String selectedStr = sdf.format(selected.getTime());

        int weekOffset = stateP.getInt("weekOffset_" + widgetId, 0);
        Calendar weekStart = Calendar.getInstance();
        // The code first moves by whole weeks and then snaps back to that week's Monday.
        weekStart.add(Calendar.DAY_OF_MONTH, weekOffset * 7);
        int dow = weekStart.get(Calendar.DAY_OF_WEEK);
        // Calendar.SUNDAY is 1 and MONDAY is 2, so Sunday steps back 6 days and every other day
        // steps by 2 - dow; Thursday (5) steps by -3.
        weekStart.add(Calendar.DAY_OF_MONTH, (dow == Calendar.SUNDAY) ? -6 : (Calendar.MONDAY - dow));

        String label = "DZISIEJSZY PLAN";
        try {
            JSONObject root = new JSONObject(dataStr);
            // For any day other than today, the header is days[selectedStr].label, falling back to
            // the raw date when that day or its label is absent.
            if (dayOffset != 0) {
                JSONObject days = root.optJSONObject("days");
                JSONObject selData = days != null ? days.optJSONObject(selectedStr) : null;
                label = selData != null ? selData.optString("label", selectedStr) : selectedStr;
            }
            // "week" is read as a list of date strings, and each one that falls in the strip shows
            // a dot under its day.
            JSONArray wk = root.optJSONArray("week");
            Set<String> dotDays = new HashSet<>();
            if (wk != null) {
                for (int i = 0; i < wk.length(); i++) dotDays.add(wk.optString(i));
            }

            Calendar dayCal = (Calendar) weekStart.clone();
            for (int i = 0; i < 7; i++) {
                String ds = sdf.format(dayCal.getTime());
                views.setTextViewText(WEEK_NUM_IDS[i], String.valueOf(dayCal.get(Calendar.DAY_OF_MONTH)));
                // The selected day gets the filled circle, and today gets only the accent colour
                // when it is not selected. Background 0 clears a circle left from an earlier
                // render.
                if (ds.equals(selectedStr)) {
                    views.setInt(WEEK_NUM_IDS[i], "setBackgroundResource", R.drawable.widget_today_circle);
                    views.setTextColor(WEEK_NUM_IDS[i], 0xFFFFFFFF);
                } else if (ds.equals(todayStr)) {
                    views.setInt(WEEK_NUM_IDS[i], "setBackgroundResource", 0);
                    views.setTextColor(WEEK_NUM_IDS[i], 0xFF818CF8);
                } else {
                    views.setInt(WEEK_NUM_IDS[i], "setBackgroundResource", 0);
                    views.setTextColor(WEEK_NUM_IDS[i], 0xFFCBD5E1);
                }
                views.setViewVisibility(WEEK_DOT_IDS[i], dotDays.contains(ds) ? android.view.View.VISIBLE : android.view.View.GONE);
                // This is the day distance from now to the cell, rounded so an hour's
                // daylight-saving shift does not put it off by one. A cell two days ahead gives
                // 48h / 24h = 2.
                int off = Math.round((dayCal.getTimeInMillis() - today.getTimeInMillis()) / (24f * 60 * 60 * 1000));
                // Request codes are 200..206 plus widgetId * 10, and the data URI differs per
                // widget and offset, so the cells keep separate PendingIntents.
                views.setOnClickPendingIntent(WEEK_CONTAINER_IDS[i], buildSelectIntent(context, widgetId, off, i + 200));
                dayCal.add(Calendar.DAY_OF_MONTH, 1);
            }
            views.setTextViewText(R.id.widget_empty, dayOffset == 0 ? "Brak spotkań na dziś 🎉" : "Brak spotkań");
        } catch (Exception e) {
            views.setTextViewText(R.id.widget_empty, "Otwórz aplikację, aby odświeżyć");
        }
        views.setTextViewText(R.id.widget_header_label, label);

        Intent svcIntent = new Intent(context, AgendaWidgetService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // A per-widget data URI is needed because Intent equality ignores extras; without it, all
        // widgets could share one adapter intent.
        svcIntent.setData(Uri.parse("widget://zenlefen/agenda/" + widgetId));
        views.setRemoteAdapter(R.id.widget_agenda_list, svcIntent);
        // widget_empty is shown whenever the adapter reports no items.
        views.setEmptyView(R.id.widget_agenda_list, R.id.widget_empty);

        // Mutable template so list items can supply their own fill-in extras.
        Intent tmplIntent = new Intent(context, MainActivity.class);
        tmplIntent.setAction(Intent.ACTION_MAIN);
        tmplIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        tmplIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code widgetId + 150 gives each widget its own list template.
        PendingIntent tmplPending = PendingIntent.getActivity(
            context, widgetId + 150, tmplIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setPendingIntentTemplate(R.id.widget_agenda_list, tmplPending);

        // The voice-note button always sends today's date, while add-event sends the selected day.
        views.setOnClickPendingIntent(R.id.widget_mic,      buildOpenIntent(context, "voice_note", todayStr, 100));
        views.setOnClickPendingIntent(R.id.widget_add_task, buildOpenIntent(context, "add_event", selectedStr, 101));
        views.setOnClickPendingIntent(R.id.widget_week_prev, buildWeekNavIntent(context, ACTION_PREV_WEEK, widgetId));
        views.setOnClickPendingIntent(R.id.widget_week_next, buildWeekNavIntent(context, ACTION_NEXT_WEEK, widgetId));

        mgr.updateAppWidget(widgetId, views);
    }

    /**
     * Uses request code 2500 + id for next and 2600 + id for previous, plus a URI holding the id
     * and the action, so each widget's arrows stay apart. The intent is immutable because nothing
     * is filled in.
     */
    private PendingIntent buildWeekNavIntent(Context context, String action, int widgetId) {
        Intent intent = new Intent(context, CalendarWidgetProvider.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setData(Uri.parse("widget://zenlefen/mini/" + widgetId + "/" + action));
        int req = (ACTION_NEXT_WEEK.equals(action) ? 2500 : 2600) + widgetId;
        return PendingIntent.getBroadcast(context, req, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The offset goes both into the extra and into the data URI. The URI makes each cell's intent
     * distinct, so FLAG_UPDATE_CURRENT cannot overwrite another cell's offset.
     */
    private PendingIntent buildSelectIntent(Context context, int widgetId, int dayOffset, int req) {
        Intent intent = new Intent(context, CalendarWidgetProvider.class);
        intent.setAction(ACTION_SELECT_DAY);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra(EXTRA_OFFSET, dayOffset);
        intent.setData(Uri.parse("widget://zenlefen/mini/" + widgetId + "/" + dayOffset));
        return PendingIntent.getBroadcast(context, req + widgetId * 10, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Opens MainActivity carrying the action and date, which getPendingAction later reads via
     * MainActivity.consumePendingWidgetIntent.
     */
    private PendingIntent buildOpenIntent(Context context, String action, String date, int req) {
        Intent i = new Intent(context, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.putExtra(EXTRA_WIDGET_ACTION, action);
        i.putExtra(EXTRA_DATE, date);
        // Every widget uses the same request codes, so the action and date in the data URI keep
        // two widgets with different selected days from sharing one PendingIntent.
        i.setData(Uri.parse("widget://zenlefen/mini/open/" + action + "/" + date));
        // Reuse the existing MainActivity instead of stacking a new instance.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, req, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
