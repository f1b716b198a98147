/*
 * On any broadcast it receives, re-arms lecture alarms and ring alarms and then refreshes all
 * widgets, without checking the intent's action.
 */
package com.jalveno.jz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent it) {
        LecAlarm.schedule(c);
        AlarmRing.schedule(c);
        LecWidgets.refreshAll(c);
    }
}
