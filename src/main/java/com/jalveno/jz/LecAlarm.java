/*
 * Rebuilds the app's alarms from the stored schedule state: a nightly digest, a reminder about the
 * next day's tasks, a warning shortly before the next lecture, and a refresh at the next lecture
 * boundary. Each alarm is a broadcast to LecReceiver, which calls schedule again after handling
 * it, so the chain keeps going. Each alarm is cancelled before it is set again, so repeated calls
 * leave at most one of each.
 */
package com.jalveno.jz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

public class LecAlarm {
    /**
     * The action and request code identify the alarm. Extras take no part in matching, so passing
     * null here still cancels one created with a date. FLAG_UPDATE_CURRENT swaps in the new
     * extras.
     */
    static PendingIntent pi(Context context, String action, int code, String forDate) {
        Intent intent = new Intent(context, LecReceiver.class).setAction(action);
        if (forDate != null) {
            intent.putExtra("for", forDate);
        }
        return PendingIntent.getBroadcast(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context context) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            JSONObject st = LecStore.load(context);
            long now = System.currentTimeMillis();
            manager.cancel(pi(context, "jz.DIGEST", 1, null));
            manager.cancel(pi(context, "jz.REFRESH", 2, null));
            long digestTime = LecStore.nextDigest(st, now);
            if (digestTime > 0) {
                // The extra carries the key of the day after the digest time. The receiver checks
                // it so that a late firing does not announce a day that has already begun.
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, digestTime,
                        pi(context, "jz.DIGEST", 1, LecStore.tomorrowKeyOf(digestTime)));
            }
            manager.cancel(pi(context, "jz.TASK", 5, null));
            if (LecStore.tpre(st)) {
                long taskAt = LecStore.nextTaskTime(st, now);
                PendingIntent taskIntent = PendingIntent.getBroadcast(context, 5,
                        new Intent(context, LecReceiver.class).setAction("jz.TASK").putExtra("t", taskAt),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, taskAt, taskIntent);
            }
            manager.cancel(pi(context, "jz.PRE", 4, null));
            if (LecStore.pre(st)) {
                long preTime = LecStore.nextPre(st, now);
                if (preTime > 0) {
                    PendingIntent preIntent = PendingIntent.getBroadcast(context, 4,
                            new Intent(context, LecReceiver.class).setAction("jz.PRE").putExtra("t", preTime),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // With PRE_MIN at 10, the trigger falls ten minutes before the lecture start
                    // carried in the extra.
                    long triggerAt = preTime - LecStore.PRE_MIN * 60000L;
                    // On Android 12 and later, an exact alarm is refused without exact-alarm
                    // permission, so an inexact one is used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
                        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, preIntent);
                    } else {
                        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, preIntent);
                    }
                }
            }
            // Plain RTC does not wake the device, so an overdue refresh runs when the device next
            // wakes.
            manager.setAndAllowWhileIdle(AlarmManager.RTC, LecStore.nextRefresh(st, now),
                    pi(context, "jz.REFRESH", 2, null));
        } catch (Exception ignored) {
        }
    }
}
