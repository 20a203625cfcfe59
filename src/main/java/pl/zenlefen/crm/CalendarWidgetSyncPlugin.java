/*
 * Capacitor plugin that lets the web layer redraw the home-screen widgets and learn which widget
 * or overlay tap opened the app. refresh runs onUpdate over every placed instance of four widget
 * providers and then tells each one's list collection to reload. getPendingAction turns the intent
 * MainActivity holds into a JS object with the action, the date and any optional ids.
 */
package pl.zenlefen.crm;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CalendarWidgetSync")
public class CalendarWidgetSyncPlugin extends Plugin {

    @PluginMethod
    public void refresh(PluginCall call) {
        Context ctx = getContext();
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);

        int[] miniIds = mgr.getAppWidgetIds(new ComponentName(ctx, CalendarWidgetProvider.class));
        // CalendarWidgetProvider keeps all its state in SharedPreferences, so a fresh instance
        // draws the same as the one the system creates.
        new CalendarWidgetProvider().onUpdate(ctx, mgr, miniIds);
        // onUpdate redraws only the frame; the list needs this separate notify to fetch its items
        // again.
        for (int id : miniIds) mgr.notifyAppWidgetViewDataChanged(id, R.id.widget_agenda_list);

        // Each provider type is refreshed the same way, using its own list view id.
        int[] dayIds = mgr.getAppWidgetIds(new ComponentName(ctx, CalendarDayWidgetProvider.class));
        new CalendarDayWidgetProvider().onUpdate(ctx, mgr, dayIds);
        for (int id : dayIds) mgr.notifyAppWidgetViewDataChanged(id, R.id.widget_hour_list);

        int[] weekIds = mgr.getAppWidgetIds(new ComponentName(ctx, WeekWidgetProvider.class));
        new WeekWidgetProvider().onUpdate(ctx, mgr, weekIds);
        for (int id : weekIds) mgr.notifyAppWidgetViewDataChanged(id, R.id.widget_week_list);

        int[] notesIds = mgr.getAppWidgetIds(new ComponentName(ctx, NotesWidgetProvider.class));
        new NotesWidgetProvider().onUpdate(ctx, mgr, notesIds);
        for (int id : notesIds) mgr.notifyAppWidgetViewDataChanged(id, R.id.widget_notes_list);

        call.resolve();
    }

    @PluginMethod
    public void getPendingAction(PluginCall call) {
        JSObject out = new JSObject();
        // If there is no intent, or it lacks the widget action extra, the result is {action:
        // null}.
        Intent intent = MainActivity.consumePendingWidgetIntent();
        String action = intent != null ? intent.getStringExtra(CalendarWidgetProvider.EXTRA_WIDGET_ACTION) : null;
        if (action != null) {
            out.put("action", action);
            out.put("date", intent.getStringExtra(CalendarWidgetProvider.EXTRA_DATE));
            // hour, noteId and leadId are added only when the intent carried them; leadId comes
            // from the caller overlay's "open_lead" intent.
            if (intent.hasExtra("widgetHour")) {
                out.put("hour", intent.getIntExtra("widgetHour", -1));
            }
            if (intent.hasExtra("widgetNoteId")) {
                out.put("noteId", intent.getStringExtra("widgetNoteId"));
            }
            if (intent.hasExtra("widgetLeadId")) {
                out.put("leadId", intent.getStringExtra("widgetLeadId"));
            }
        } else {
            // The key is put as an explicit null so that JS still sees an action key.
            out.put("action", (Object) null);
        }
        call.resolve(out);
    }
}
