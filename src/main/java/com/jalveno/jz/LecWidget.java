/*
 * Every system widget update redraws all widgets through LecWidgets.refreshAll and ignores the
 * given ids.
 */
package com.jalveno.jz;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class LecWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LecWidgets.refreshAll(context);
    }
}
