/*
 * Handles the alarm broadcasts and the attendance action. Each branch reloads the stored state and
 * checks that the alarm still applies when it fires. It then posts a notification built from
 * LecStore text, or, for attendance, marks a lecture attended. After any action, even one that
 * threw, all alarms are rescheduled and widgets refreshed.
 */
package com.jalveno.jz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class LecReceiver extends BroadcastReceiver {
    /**
     * Posts nothing when the user has disabled notifications. A notification with the same id
     * replaces the earlier one, so the digest uses 10, tasks use 12 and lecture warnings use 20
     * and above.
     */
    static void notify(Context context, String title, String text, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel is allowed, so this runs on every call.
            manager.createNotificationChannel(new NotificationChannel("lec", "محاضرات", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "lec");
        } else {
            builder = new Notification.Builder(context);
        }
        // The icon is looked up by resource name at runtime, and a missing one yields 0.
        int icon = context.getResources().getIdentifier("ic_stat", "drawable", context.getPackageName());
        PendingIntent open = PendingIntent.getActivity(context, 3,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text.replace("\n", " • "))
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true);
        // A missing or unreadable asset only leaves the notification without a large icon.
        try {
            InputStream in = context.getAssets().open("mark.png");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap != null) {
                builder.setLargeIcon(Bitmap.createScaledBitmap(bitmap, 192, 192, true));
            }
        } catch (Exception ignored) {
        }
        manager.notify(id, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction() == null ? "" : intent.getAction();
        try {
            if (action.equals("jz.DIGEST")) {
                JSONObject st = LecStore.load(context);
                String forDate = intent.getStringExtra("for");
                Calendar today = Calendar.getInstance();
                // Keys compare in date order because they are zero-padded. A digest firing after
                // midnight finds forDate equal to today and is skipped.
                if (forDate != null && forDate.compareTo(LecStore.key(today)) > 0) {
                    String[] parts = forDate.split("-");
                    today.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]), 12, 0, 0);
                    String[] digest = LecStore.digest(st, today);
                    if (digest != null && LecStore.on(st)) {
                        notify(context, digest[0], digest[1], 10);
                    }
                }
            } else if (action.equals("jz.TASK")) {
                JSONObject st = LecStore.load(context);
                long scheduled = intent.getLongExtra("t", 0);
                long now = System.currentTimeMillis();
                // Accepts a firing from one minute early up to six hours (21600000 ms) late, and
                // drops any later one.
                if (LecStore.tpre(st) && scheduled > 0 && now >= scheduled - 60000 && now - scheduled <= 21600000) {
                    String[] task = LecStore.taskText(st, scheduled);
                    if (task != null) {
                        notify(context, task[0], task[1], 12);
                    }
                }
            } else if (action.equals("jz.PRE")) {
                JSONObject st = LecStore.load(context);
                long lectureTime = intent.getLongExtra("t", 0);
                long now = System.currentTimeMillis();
                // Drops the warning if the lecture has already started or is more than 30 minutes
                // away.
                if (LecStore.pre(st) && lectureTime > now && lectureTime - now <= 30 * 60000) {
                    String[] pre = LecStore.preText(st, lectureTime);
                    if (pre != null) {
                        // The id is minutes since the epoch modulo 1000, plus 20, giving the range
                        // 20 to 1019. Warnings for different start times therefore usually get
                        // separate notifications.
                        notify(context, pre[0], pre[1], (int) (lectureTime / 60000 % 1000 + 20));
                    }
                }
            } else if (action.equals("jz.MARK")) {
                String id = intent.getStringExtra("id");
                String key = intent.getStringExtra("key");
                JSONObject st = LecStore.load(context);
                Calendar now = Calendar.getInstance();
                int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                // Attendance counts only while a lecture with this id is in progress today: its
                // start is at or before the current minute and its end is after it.
                JSONArray todayItems = LecStore.items(st, LecStore.key(now));
                boolean liveNow = false;
                for (int i = 0; i < todayItems.length(); i++) {
                    JSONArray item = todayItems.optJSONArray(i);
                    if (item != null && id != null && id.equals(item.optString(5)) &&
                            LecStore.mins(item.optString(0)) <= nowMinutes && LecStore.mins(item.optString(1)) > nowMinutes) {
                        liveNow = true;
                    }
                }
                // The key must be today's, so a stale action from an earlier day does nothing.
                // mark returns false when the lecture is already flagged, so a repeated tap saves
                // nothing and queues nothing.
                if (liveNow && key != null && key.equals(LecStore.key(now)) && LecStore.mark(st, key, id)) {
                    LecStore.save(context, st.toString());
                    // Queued as "id|key" for later pickup through takePending.
                    LecStore.addPending(context, id + "|" + key);
                    Toast.makeText(context, "تم تسجيل الحضور", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ignored) {
        }
        LecAlarm.schedule(context);
        if (action.equals("jz.REFRESH")) {
            AlarmRing.schedule(context);
        }
        LecWidgets.refreshAll(context);
    }
}
