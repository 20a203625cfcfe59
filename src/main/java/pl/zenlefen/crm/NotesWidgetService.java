/*
 * Supplies widget lists with a NotesWidgetFactory built from the application context and
 * requesting intent.
 */
package pl.zenlefen.crm;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class NotesWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new NotesWidgetFactory(getApplicationContext(), intent);
    }
}
