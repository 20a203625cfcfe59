/*
 * Drives a home-screen calendar widget with day, week and month modes, keeping each widget's mode
 * and per-mode offsets from today in SharedPreferences keyed by widget id. onReceive handles the
 * mode-switch, previous/next and refresh broadcasts: it writes the new state, then calls
 * updateWidget and tells the list adapter its data changed. updateWidget reads that state and
 * fills the title, subtitle, day-name headers and mode toggles. It also binds the list to
 * WeekWidgetService and wires the buttons to PendingIntents built by the helper methods.
 * Navigation offsets are bounded per mode through clamp.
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
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class WeekWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_PREV = "pl.zenlefen.crm.CALENDAR_WEEK_PREV";
    public static final String ACTION_NEXT = "pl.zenlefen.crm.CALENDAR_WEEK_NEXT";
    public static final String ACTION_SET_MODE = "pl.zenlefen.crm.CALENDAR_WEEK_SET_MODE";
    public static final String ACTION_REFRESH = "pl.zenlefen.crm.CALENDAR_WEEK_REFRESH";
    public static final String STATE_PREFS = "calendar_week_widget_state";
    public static final String EXTRA_MODE = "widgetMode";

    /**
     * Largest offset allowed in either direction on previous/next, per mode: weeks ±4, months ±1,
     * days ±35.
     */
    private static final int WEEK_CLAMP = 4;
    private static final int MONTH_CLAMP = 1;
    private static final int DAY_CLAMP = 35;

    /**
     * Seven header cells from Monday to Sunday, indexed in parallel with DAY_SHORT; setDayHeaders
     * walks both arrays with the same index from 0 to 6.
     */
    private static final int[] HEADER_IDS = {
            R.id.widget_week_h1, R.id.widget_week_h2, R.id.widget_week_h3,
            R.id.widget_week_h4, R.id.widget_week_h5, R.id.widget_week_h6,
            R.id.widget_week_h7,
    };
    private static final String[] DAY_SHORT = {
            "pon.", "wt.", "śr.", "czw.", "pt.", "sob.", "niedz."
    };
    /**
     * Indexed directly by Calendar.MONTH, which runs from 0 for January to 11 for December.
     */
    private static final String[] MONTHS = {
            "styczeń", "luty", "marzec", "kwiecień", "maj", "czerwiec",
            "lipiec", "sierpień", "wrzesień", "październik", "listopad", "grudzień"
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs the base dispatch first, so the standard update broadcasts still reach onUpdate
        // before the custom actions below are checked.
        super.onReceive(context, intent);
        String action = intent.getAction();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        if (ACTION_SET_MODE.equals(action)) {
            // -1 marks a broadcast without a widget id; such intents change nothing.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId != -1) {
                String mode = intent.getStringExtra(EXTRA_MODE);
                // A missing mode falls back to "week", the same default every read of "mode_"
                // uses.
                if (mode == null) mode = "week";
                context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
                        .edit().putString("mode_" + appWidgetId, mode).apply();
                updateWidget(context, manager, appWidgetId);
                // Without this notification the list would keep showing rows for the previous
                // mode.
                manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_week_list);
            }
        } else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId != -1) {
                int direction = ACTION_NEXT.equals(action) ? 1 : -1;
                SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
                // Each mode stores its own offset key, so switching modes keeps the other modes'
                // positions.
                String mode = prefs.getString("mode_" + appWidgetId, "week");
                if ("day".equals(mode)) {
                    // Example: at a stored day offset of 35, next gives 36, which clamp turns back
                    // into 35.
                    int offset = clamp(prefs.getInt("dayOffset_" + appWidgetId, 0) + direction, DAY_CLAMP);
                    prefs.edit().putInt("dayOffset_" + appWidgetId, offset).apply();
                } else if ("month".equals(mode)) {
                    int offset = clamp(prefs.getInt("monthOffset_" + appWidgetId, 0) + direction, MONTH_CLAMP);
                    prefs.edit().putInt("monthOffset_" + appWidgetId, offset).apply();
                } else {
                    int offset = clamp(prefs.getInt("weekOffset_" + appWidgetId, 0) + direction, WEEK_CLAMP);
                    prefs.edit().putInt("weekOffset_" + appWidgetId, offset).apply();
                }
                updateWidget(context, manager, appWidgetId);
                manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_week_list);
            }
        } else if (ACTION_REFRESH.equals(action)) {
            // Refresh is not tied to one widget id; it redraws every placed instance of this
            // provider.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, WeekWidgetProvider.class));
            for (int id : ids) {
                updateWidget(context, manager, id);
                manager.notifyAppWidgetViewDataChanged(id, R.id.widget_week_list);
            }
        }
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_week);
        SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        String mode = prefs.getString("mode_" + appWidgetId, "week");
        // Locale.US keeps the ISO strings in Western digits, so they match todayIso and the date
        // keys of the cached JSON whatever the device locale.
        SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String todayIso = isoFmt.format(Calendar.getInstance().getTime());

        // Mode toggles
        styleToggle(views, R.id.widget_mode_day, "day".equals(mode));
        styleToggle(views, R.id.widget_mode_week, "week".equals(mode));
        styleToggle(views, R.id.widget_mode_month, "month".equals(mode));

        views.setOnClickPendingIntent(R.id.widget_mode_day, buildModeIntent(context, appWidgetId, "day", 850));
        views.setOnClickPendingIntent(R.id.widget_mode_week, buildModeIntent(context, appWidgetId, "week", 851));
        views.setOnClickPendingIntent(R.id.widget_mode_month, buildModeIntent(context, appWidgetId, "month", 852));

        // Date passed with the "add event" action
        String addDate;
        // Day mode hides the day-name row and shows the selected date's label instead.
        if ("day".equals(mode)) {
            views.setViewVisibility(R.id.widget_week_daynames, View.GONE);
            int dayOffset = prefs.getInt("dayOffset_" + appWidgetId, 0);
            Calendar header = Calendar.getInstance();
            header.add(Calendar.DAY_OF_MONTH, dayOffset);
            // Read label from cached widget data
            String isoDay = isoFmt.format(header.getTime());
            String titleText = isoDay;
            try {
                // Reads a JSON string stored under "calendar_widget_data", looking up days → ISO
                // date → label. A missing key or a parse error leaves the plain ISO date as the
                // title.
                SharedPreferences cache = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
                String json = cache.getString("calendar_widget_data", "{}");
                JSONObject root = new JSONObject(json);
                JSONObject days = root.optJSONObject("days");
                JSONObject d = days != null ? days.optJSONObject(isoDay) : null;
                if (d != null) titleText = d.optString("label", isoDay);
            } catch (Exception ignored) {}
            views.setTextViewText(R.id.widget_week_title, titleText);
            // The "Dziś" subtitle appears only when the shown day is today.
            views.setTextViewText(R.id.widget_week_sub, dayOffset == 0 ? "Dziś" : "");
            addDate = isoDay;
        } else if ("month".equals(mode)) {
            views.setViewVisibility(R.id.widget_week_daynames, View.VISIBLE);
            int monthOffset = prefs.getInt("monthOffset_" + appWidgetId, 0);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, monthOffset);
            views.setTextViewText(R.id.widget_week_title, MONTHS[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR));
            views.setTextViewText(R.id.widget_week_sub, "Miesiąc");
            // Month mode headers always come from the current week and show names only, so
            // monthOffset changes the title but not the headers. The add button then uses today.
            Calendar header = weekStartFor(0);
            setDayHeaders(views, header, isoFmt, todayIso, false);
            addDate = todayIso;
        } else {
            views.setViewVisibility(R.id.widget_week_daynames, View.VISIBLE);
            int weekOffset = prefs.getInt("weekOffset_" + appWidgetId, 0);
            Calendar header = weekStartFor(weekOffset);
            // In week mode the add button prefills the Monday of the shown week.
            addDate = isoFmt.format(header.getTime());

            // Works on a clone, so the week-numbering settings below do not touch the Calendar
            // passed to setDayHeaders. The month and year come from the Monday, so a week spanning
            // two months is titled with the earlier one.
            Calendar title = (Calendar) header.clone();
            views.setTextViewText(R.id.widget_week_title, MONTHS[title.get(Calendar.MONTH)] + " " + title.get(Calendar.YEAR));
            // A Monday start with at least four days in the first week gives ISO-8601 week
            // numbers; both must be set before WEEK_OF_YEAR is read.
            title.setFirstDayOfWeek(Calendar.MONDAY);
            title.setMinimalDaysInFirstWeek(4);
            views.setTextViewText(R.id.widget_week_sub, "Tydzień " + title.get(Calendar.WEEK_OF_YEAR));
            setDayHeaders(views, header, isoFmt, todayIso, true);
        }

        Intent svc = new Intent(context, WeekWidgetService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so the per-widget data URI keeps the adapter intents of
        // different widgets apart.
        svc.setData(Uri.parse("widget://zenlefen/week/" + appWidgetId));
        views.setRemoteAdapter(R.id.widget_week_list, svc);

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setAction(Intent.ACTION_MAIN);
        openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The template must be mutable so the list rows' fill-in intents can add their extras to
        // it; its request code is the widget id plus 800.
        PendingIntent template = PendingIntent.getActivity(context, appWidgetId + 800, openIntent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.widget_week_list, template);

        views.setOnClickPendingIntent(R.id.widget_week_prev, buildNavIntent(context, ACTION_PREV, appWidgetId));
        views.setOnClickPendingIntent(R.id.widget_week_next, buildNavIntent(context, ACTION_NEXT, appWidgetId));
        // The add button carries the date chosen per mode above, while the mic button always
        // carries today.
        views.setOnClickPendingIntent(R.id.widget_week_add, buildOpenIntent(context, "add_event", addDate, appWidgetId + 810));
        views.setOnClickPendingIntent(R.id.widget_week_mic, buildOpenIntent(context, "voice_note", todayIso, appWidgetId + 820));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Shifts today by whole weeks, then steps back to that week's Monday. Example: on a Wednesday
     * (DAY_OF_WEEK 4) it adds MONDAY(2) − 4 = −2 days. Sunday (1) would give +1 that way, hence
     * the explicit −6.
     */
    private Calendar weekStartFor(int weekOffset) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, weekOffset * 7);
        int dow = start.get(Calendar.DAY_OF_WEEK);
        start.add(Calendar.DAY_OF_MONTH, dow == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dow);
        return start;
    }

    /**
     * Labels are the short name plus, when showDay is set, the day of month (e.g. "pon.12").
     * Today's cell is white and the others are slate grey, so a week without today has no
     * highlight.
     */
    private void setDayHeaders(RemoteViews views, Calendar weekStart, SimpleDateFormat isoFmt, String todayIso, boolean showDay) {
        Calendar day = (Calendar) weekStart.clone();
        for (int i = 0; i < 7; i++) {
            String dayIso = isoFmt.format(day.getTime());
            boolean isToday = dayIso.equals(todayIso);
            String label = DAY_SHORT[i];
            if (showDay) label += day.get(Calendar.DAY_OF_MONTH);
            views.setTextViewText(HEADER_IDS[i], label);
            views.setTextColor(HEADER_IDS[i], isToday ? 0xFFFFFFFF : 0xFF94A3B8);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Only the toggle for the current mode gets the highlighted background and white text.
     */
    private void styleToggle(RemoteViews views, int viewId, boolean active) {
        if (active) {
            views.setInt(viewId, "setBackgroundResource", R.drawable.widget_mode_active_bg);
            views.setTextColor(viewId, 0xFFFFFFFF);
        } else {
            // Resource id 0 clears the background.
            views.setInt(viewId, "setBackgroundResource", 0);
            views.setTextColor(viewId, 0xFF94A3B8);
        }
    }

    /**
     * Request codes are reqBase plus ten times the widget id; for widget 3 these are 880, 881 and
     * 882. The data URI holds the id and mode, so each toggle's intent stays distinct even where
     * codes coincide.
     */
    private PendingIntent buildModeIntent(Context context, int appWidgetId, String mode, int reqBase) {
        Intent intent = new Intent(context, WeekWidgetProvider.class);
        intent.setAction(ACTION_SET_MODE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(EXTRA_MODE, mode);
        intent.setData(Uri.parse("widget://zenlefen/week/" + appWidgetId + "/mode/" + mode));
        return PendingIntent.getBroadcast(context, reqBase + appWidgetId * 10, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent buildNavIntent(Context context, String action, int appWidgetId) {
        Intent intent = new Intent(context, WeekWidgetProvider.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.parse("widget://zenlefen/week/" + appWidgetId + "/" + action));
        // Next uses 830 plus the id and previous uses 840 plus the id (widget 5: 835 and 845). The
        // action in the data URI separates them from other widgets' codes.
        int req = ACTION_NEXT.equals(action) ? 830 + appWidgetId : 840 + appWidgetId;
        return PendingIntent.getBroadcast(context, req, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent buildOpenIntent(Context context, String action, String date, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("widgetAction", action);
        intent.putExtra("widgetDate", date);
        // Request codes repeat across widgets whose ids are ten apart (one's mic is the other's
        // add), so the action in the data URI keeps those PendingIntents apart.
        intent.setData(Uri.parse("widget://zenlefen/week/open/" + action));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Bounds n to [−max, max]; for example, clamp(−5, 4) returns −4.
     */
    private int clamp(int n, int max) {
        if (n < -max) return -max;
        if (n > max) return max;
        return n;
    }
}
