/*
 * Hands each list request to a new AgendaWidgetFactory, passing on the intent that carries the
 * widget id.
 */
package pl.zenlefen.crm;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class AgendaWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AgendaWidgetFactory(getApplicationContext(), intent);
    }
}
