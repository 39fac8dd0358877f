/*
 * Widget provider that builds one shared set of simple display options when the class loads, and
 * on each widget update initializes the application's image loader with the given context.
 */
package com.jalmerio.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.jalmerio.UILApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class UILWidgetProvider extends AppWidgetProvider {
	private static DisplayImageOptions displayOptions;
	static {
		displayOptions = DisplayImageOptions.createSimple();
	}

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		UILApplication.initImageLoader(context);
	}
}
