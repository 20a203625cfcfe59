/*
 * Hands the widget list a WeekWidgetFactory built from the application context and the binding
 * intent.
 */
package pl.zenlefen.crm;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WeekWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WeekWidgetFactory(getApplicationContext(), intent);
    }
}
