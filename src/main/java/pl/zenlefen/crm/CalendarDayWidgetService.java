/*
 * Hands each hour-list request to a new CalendarDayWidgetFactory, passing on the intent that
 * carries the widget id.
 */
package pl.zenlefen.crm;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CalendarDayWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CalendarDayWidgetFactory(getApplicationContext(), intent);
    }
}
