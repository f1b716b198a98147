/*
 * Stores the alarm list as a JSON array string in the "alarms" preferences and turns it into
 * AlarmManager alarm clocks. schedule cancels the ids it armed last time, which are remembered
 * under "ids". It then computes each enabled alarm's time with next and arms one broadcast to
 * AlarmReceiver per alarm. snooze arms a single separate broadcast, and pi ties every
 * PendingIntent to an alarm id through its request code.
 */
package com.jalveno.jz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmRing {
    static String get(Context c) { return c.getSharedPreferences("alarms", Context.MODE_PRIVATE).getString("json", "[]"); }

    static void save(Context c, String j) { c.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().putString("json", j).apply(); }

    /**
     * Returns the first moment strictly after now at h:m:00.000 that falls on a listed weekday, or
     * on any day when days is empty. Otherwise it returns -1, which a missing h or m also
     * produces.
     */
    static long next(JSONObject o) {
        try {
            JSONArray days = o.optJSONArray("days");
            Calendar now = Calendar.getInstance();
            // Eight offsets cover today through the same weekday next week. At 08:00, a 07:30
            // alarm for today's weekday is already past at offset 0 and is found at offset 7.
            for (int off = 0; off < 8; off++) {
                Calendar t = (Calendar) now.clone();
                t.add(Calendar.DAY_OF_YEAR, off);
                t.set(Calendar.HOUR_OF_DAY, o.getInt("h"));
                t.set(Calendar.MINUTE, o.getInt("m"));
                t.set(Calendar.SECOND, 0);
                t.set(Calendar.MILLISECOND, 0);
                if (t.getTimeInMillis() <= now.getTimeInMillis()) continue;
                if (days == null || days.length() == 0) return t.getTimeInMillis();
                for (int i = 0; i < days.length(); i++) {
                    // Stored day values are compared with Calendar.DAY_OF_WEEK, which runs from
                    // Sunday 1 to Saturday 7, after dow maps 0 to 7.
                    if (dow(days.getInt(i)) == t.get(Calendar.DAY_OF_WEEK)) return t.getTimeInMillis();
                }
            }
        } catch (Exception e) { }
        return -1;
    }

    static PendingIntent pi(Context c, String id, String label, boolean snooze, int flags) {
        return pi(c, id, label, snooze, flags, "jz", 5);
    }

    static PendingIntent pi(Context c, String id, String label, boolean snooze, int flags, String sound, int sn) {
        Intent ai = new Intent(c, AlarmReceiver.class).setAction("jz.ALARM")
                .putExtra("id", id).putExtra("label", label == null ? "" : label).putExtra("snooze", snooze)
                .putExtra("sound", sound).putExtra("sn", sn);
        // Adding 100000 gives an alarm and a snooze with the same id different slots. For example,
        // a hash of 123456789 gives 56789, or 156789 for a snooze.
        int rc = Math.abs(id.hashCode()) % 100000 + (snooze ? 100000 : 0);
        return PendingIntent.getBroadcast(c, rc, ai, PendingIntent.FLAG_IMMUTABLE | flags);
    }

    static void schedule(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            SharedPreferences sp = c.getSharedPreferences("alarms", Context.MODE_PRIVATE);
            for (String id : sp.getString("ids", "").split(",")) {
                if (id.length() == 0) continue;
                // Extras are ignored when PendingIntents are matched, so this lookup with an empty
                // label still finds the one armed with real values. FLAG_NO_CREATE returns null
                // rather than creating one.
                PendingIntent p = pi(c, id, "", false, PendingIntent.FLAG_NO_CREATE);
                if (p != null) {
                    am.cancel(p);
                    p.cancel();
                }
            }
            JSONArray a = new JSONArray(get(c));
            StringBuilder ids = new StringBuilder();
            PendingIntent show = PendingIntent.getActivity(c, 5, new Intent(c, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (!o.optBoolean("on", true)) continue;
                long t = next(o);
                if (t < 0) continue;
                String id = o.getString("id");
                PendingIntent p = pi(c, id, o.optString("label"), false, PendingIntent.FLAG_UPDATE_CURRENT, o.optString("sound", "jz"), o.optInt("snooze", 5));
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, show), p);
                ids.append(id).append(",");
            }
            sp.edit().putString("ids", ids.toString()).apply();
        } catch (Exception e) { }
    }

    static void snooze(Context c, String label, int minutes, String sound) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            PendingIntent show = PendingIntent.getActivity(c, 5, new Intent(c, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The long multiply keeps the millisecond count from overflowing int. Passing minutes
            // as sn makes a repeat snooze use the same length, and the fixed id "snooze" means a
            // new snooze replaces a pending one.
            long at = System.currentTimeMillis() + minutes * 60000L;
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show),
                    pi(c, "snooze", label, true, PendingIntent.FLAG_UPDATE_CURRENT, sound, minutes));
        } catch (Exception e) { }
    }

    static int dow(int d) { return d == 0 ? 7 : d; }
}
