/*
 * Asks every placed Widget instance to redraw from current preferences by broadcasting
 * ACTION_WIDGET_INIT to Widget once per id, each carrying its own id. Widget.onReceive handles
 * that action itself, dropping its clients and starting a router ping.
 */
package ru.jaldanix.pcwakeuppro;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class Utils {
	public static final String ACTION_WIDGET_INIT = "ru.jaldanix.pcwakeupro.widget.init";

	public static void updateWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] widgetIds =  appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget.class));
		// With no widgets placed, the id array is empty and nothing is sent.
		for (int i=0; i<widgetIds.length; i++) {
			final Intent intent = new Intent(context, Widget.class);
			intent.setAction(ACTION_WIDGET_INIT);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[i]);
			context.sendBroadcast(intent);
		}
	}
}
