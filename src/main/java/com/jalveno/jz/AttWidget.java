/*
 * Ignores the given widget ids and refreshes every app widget through LecWidgets.refreshAll on
 * each update.
 */
package com.jalveno.jz;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class AttWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        LecWidgets.refreshAll(c);
    }
}
