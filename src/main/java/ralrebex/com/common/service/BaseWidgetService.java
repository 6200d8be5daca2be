/*
 * Base for widget-updating intent services: each handled intent builds a fresh RemoteViews from
 * the layout given at construction, lets the subclass fill it through updateWidget, then pushes it
 * to all instances of the provider class returned by getWidgetClass. Any exception from these
 * steps is logged and swallowed, so the widget keeps its previous views.
 */
package ralrebex.com.common.service;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ralrebex.com.common.util.Logger;

public abstract class BaseWidgetService extends IntentService {

	private final int layoutId;

	public BaseWidgetService(String name, int layoutId) {
		super(name);
		this.layoutId = layoutId;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			Context context = getApplication().getApplicationContext();

			RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
			updateWidget(context, views);

			ComponentName widget = new ComponentName(this, getWidgetClass());
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(widget, views);
		} catch (Exception e) {
			Logger.error("Widget error", e);
		}
	}

	protected abstract Class<? extends AppWidgetProvider> getWidgetClass();

	protected abstract void updateWidget(Context context, RemoteViews views);

}
