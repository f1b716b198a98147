/*
 * Shared test helpers: a time zone that puts now at about noon, time and date keys relative to
 * now, and lecture rows and days in LecStore's state shape. They also look things up in the
 * shadowed alarm, notification and widget managers, and walk view trees to read visible texts and
 * click by label. all is the depth-first walk that texts and click are built on.
 */
package com.jalveno.jz;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Test helpers: a day built around now, the app's alarms, notifications, widgets and views. */
class Fx {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A time zone in which it is now about noon, so a schedule built around now holds on any day. */
    static void noon() {
        // Minutes since midnight UTC: the millis are taken modulo one day, then divided into
        // minutes.
        long utcMin = System.currentTimeMillis() % 86400000L / 60000;
        // The offset is noon minus that: at 15:00 UTC, utcMin is 900, the offset is -180 minutes
        // and local time reads 12:00. The offset stays within ±12 hours.
        TimeZone.setDefault(new SimpleTimeZone((int) (720 - utcMin) * 60000, "noon"));
    }

    static String hm(int addMin) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, addMin);
        // Zero-padded 24-hour HH:mm, the form that AlarmTest parses back and that lecture rows
        // store.
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    static String key(int addDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, addDays);
        return LecStore.key(c);
    }

    static JSONArray lec(String id, String from, String to) {
        // A lecture row as stored under a date: from, to, name, color, a place string, id, 0.
        // MainActivity.takeTasks reads the name at index 2 and matches index 5 against a task's
        // sub.
        return new JSONArray().put(from).put(to).put("مادة " + id).put("#2E9E6B").put("قاعة 1").put(id).put(0);
    }

    /** Puts the lectures under "days" for today plus addDays. */
    static JSONObject day(JSONObject st, int addDays, JSONArray... lecs) throws Exception {
        // days is created on first use, and a second call for the same date replaces that date's
        // lectures.
        if (!st.has("days")) st.put("days", new JSONObject());
        JSONArray a = new JSONArray();
        for (JSONArray l : lecs) a.put(l);
        st.getJSONObject("days").put(key(addDays), a);
        return st;
    }

    static void save(JSONObject st) { LecStore.save(app(), st.toString()); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static ShadowAlarmManager alarms() { return shadowOf(app().getSystemService(AlarmManager.class)); }

    /** The last alarm set with this action, or null. */
    static ShadowAlarmManager.ScheduledAlarm set(String action) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // There is no break, so a later match replaces an earlier one and the last alarm set
            // wins.
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) found = a;
        }
        return found;
    }

    /** The intent of the last alarm set with this action, or null. */
    static Intent alarm(String action) {
        ShadowAlarmManager.ScheduledAlarm a = set(action);
        return a == null ? null : shadowOf(a.operation).getSavedIntent();
    }

    static Notification note(int id) {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * A notification without big text gives the string "null".
     */
    static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)); }

    static ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(app())); }

    /** The texts of the visible TextViews under v, joined with "|". */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // Each shown text is followed by "|", so a single label reads "notes.pdf|", and a tree
        // with no shown text gives "".
        for (TextView t : all(v, TextView.class)) if (shown(t, v)) b.append(t.getText()).append('|');
        return b.toString();
    }

    static boolean shown(View v, View root) {
        // Walks from v up to root and fails on any hidden view along the way, then checks root
        // itself; v must lie under root.
        for (; v != root; v = (View) v.getParent()) if (v.getVisibility() != View.VISIBLE) return false;
        return root.getVisibility() == View.VISIBLE;
    }

    static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        // Pre-order: a view comes before its children, and children are visited in index order, so
        // click takes the earliest match in that order.
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        }
        return out;
    }

    /** Clicks the first view under root whose text is t. */
    static void click(View root, String t) {
        for (TextView v : all(root, TextView.class)) {
            // contentEquals compares with any CharSequence text; idling after the click lets
            // posted work run before the test checks anything.
            if (t.contentEquals(v.getText())) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no view with text " + t);
    }
}
