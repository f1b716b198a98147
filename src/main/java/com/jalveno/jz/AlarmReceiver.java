/*
 * Handles a fired alarm broadcast. For a non-snooze alarm it switches off a matching one-time
 * entry in the stored list, then re-arms every alarm through AlarmRing.schedule so that repeating
 * entries get their next time. It then brings up the ringing screen in two ways: as a full-screen
 * ongoing notification and by starting RingActivity directly. Each way has its own try block, so a
 * failure in one does not stop the other.
 */
package com.jalveno.jz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent it) {
        String id = it.getStringExtra("id");
        String label = it.getStringExtra("label");
        boolean snooze = it.getBooleanExtra("snooze", false);
        try {
            // Snooze broadcasts carry the id "snooze", which no stored entry uses, so they skip
            // the one-time update.
            if (!snooze && id != null) {
                JSONArray a = new JSONArray(AlarmRing.get(c));
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    if (id.equals(o.optString("id"))) {
                        JSONArray d = o.optJSONArray("days");
                        // An alarm whose days array is missing or empty fires once and is turned
                        // off. A weekday alarm stays on, and schedule below finds its next date.
                        if (d == null || d.length() == 0) o.put("on", false);
                    }
                }
                AlarmRing.save(c, a.toString());
            }
            // This runs for snoozes too, so the armed alarm set is rebuilt whenever anything
            // rings.
            AlarmRing.schedule(c);
        } catch (Exception e) {
        }
        // When the sn extra is absent the snooze length falls back to 5 minutes, the same default
        // AlarmRing.pi uses.
        Intent full = new Intent(c, RingActivity.class)
                .putExtra("label", label == null ? "" : label)
                .putExtra("sound", it.getStringExtra("sound"))
                .putExtra("sn", it.getIntExtra("sn", 5))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel("jz_alarm", "المنبه", NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(null, null);
                ch.enableVibration(false);
                nm.createNotificationChannel(ch);
                b = new Notification.Builder(c, "jz_alarm");
            } else b = new Notification.Builder(c).setPriority(Notification.PRIORITY_MAX);
            int ico = c.getResources().getIdentifier("ic_stat", "drawable", c.getPackageName());
            // FLAG_UPDATE_CURRENT refreshes the label, sound and snooze extras on the
            // request-code-6 intent each time an alarm rings.
            PendingIntent fp = PendingIntent.getActivity(c, 6, full, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.setSmallIcon(ico).setContentTitle("جاهز؟")
                    .setContentText(label == null || label.length() == 0 ? "المنبه" : label)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setFullScreenIntent(fp, true)
                    .setContentIntent(fp)
                    .setOngoing(true);
            // The fixed id 7001 makes a new alarm replace the previous notification instead of
            // stacking beside it.
            nm.notify(7001, b.build());
        } catch (Exception e) {
        }
        try {
            c.startActivity(full);
        } catch (Exception e) {
        }
    }
}
