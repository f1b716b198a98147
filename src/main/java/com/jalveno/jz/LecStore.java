/*
 * Keeps the lecture schedule as one JSON object in private preferences and derives the rest from
 * it: which lectures fall on a date, when each alarm is due, notification text and attendance
 * marks. A date's lectures come from an explicit entry under "days" or, for dates after "wend",
 * from weekly rules. Each lecture is a positional array whose first two slots are start and end as
 * hh:mm. Two separate queues in the same preferences hold attendance marks and new tasks until
 * they are taken or acknowledged.
 */
package com.jalveno.jz;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class LecStore {
    static final String PREF = "lec";
    static final int PRE_MIN = 10;

    /**
     * apply writes to disk asynchronously, but the in-memory preferences update at once, so an
     * immediate load sees the new value.
     */
    static void save(Context c, String json) {
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("j", json).apply();
    }

    /**
     * Missing or unparseable JSON yields an empty object, so callers get the defaults of the opt
     * getters.
     */
    static JSONObject load(Context c) {
        try {
            return new JSONObject(c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("j", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    // Date key in the form yyyy-MM-dd
    static String key(Calendar cal) {
        // For example, month index 2 and day 5 give "-03-05". The zero padding makes string
        // comparison of keys follow date order.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        return cal.get(Calendar.YEAR) + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
    }

    /**
     * An explicit array under "days" wins and is returned by reference, so callers that change it
     * change st. Rules apply only to dates strictly after wend. With no wend, or on or before it,
     * the day is empty.
     */
    static JSONArray items(JSONObject st, String dateKey) {
        JSONObject days = st.optJSONObject("days");
        if (days != null && days.optJSONArray(dateKey) != null) {
            return days.optJSONArray(dateKey);
        }
        JSONArray rules = st.optJSONArray("rules");
        String wend = st.optString("wend", "");
        if (rules != null && wend.length() != 0 && dateKey.compareTo(wend) > 0) {
            return fromRules(rules, dateKey);
        }
        return new JSONArray();
    }

    static JSONArray fromRules(JSONArray rules, String dateKey) {
        JSONArray out = new JSONArray();
        try {
            String[] p = dateKey.split("-");
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]), 12, 0, 0);
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so modulo 7 gives Saturday 0, Sunday
            // 1, through Friday 6. Rule day lists must use this numbering.
            int dow = cal.get(Calendar.DAY_OF_WEEK) % 7;
            ArrayList<JSONArray> list = new ArrayList<>();
            for (int i = 0; i < rules.length(); i++) {
                JSONObject r = rules.optJSONObject(i);
                if (r == null) {
                    continue;
                }
                String start = r.optString("start", "");
                String end = r.optString("end", "");
                // A rule without a start is skipped. Start and end are inclusive bounds, and an
                // empty end leaves the rule open-ended.
                if (start.length() == 0 || dateKey.compareTo(start) < 0 ||
                        (end.length() > 0 && dateKey.compareTo(end) > 0)) {
                    continue;
                }
                JSONArray dayList = r.optJSONArray("days");
                boolean inDays = false;
                for (int j = 0; dayList != null && j < dayList.length(); j++) {
                    if (dayList.optInt(j, -1) == dow) {
                        inDays = true;
                    }
                }
                if (!inDays) {
                    continue;
                }
                // Entry layout: from, to, name, color, place, id, attended flag
                JSONArray entry = new JSONArray();
                entry.put(r.optString("from"));
                entry.put(r.optString("to"));
                entry.put(r.optString("name"));
                entry.put(r.optString("color"));
                entry.put(r.optString("place"));
                entry.put(r.optString("id"));
                entry.put(0);
                list.add(entry);
            }
            // Sorting compares start strings, so times must be zero-padded hh:mm to come out in
            // time order.
            Collections.sort(list, new Comparator<JSONArray>() {
                @Override
                public int compare(JSONArray a, JSONArray b) {
                    return a.optString(0).compareTo(b.optString(0));
                }
            });
            for (JSONArray each : list) {
                out.put(each);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * For example, "13:05" gives 785. Text without a colon or with non-numeric parts gives 0,
     * which reads as midnight.
     */
    static int mins(String hhmm) {
        try {
            String[] p = hhmm.split(":");
            return Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * For example, "13:05" gives hour 13 and shows as 1:05 with the suffix for hours from 12 on.
     * "00:30" becomes 12:30 with the suffix for hours before 12.
     */
    static String fmt12(String hhmm) {
        int total = mins(hhmm);
        int h = total / 60;
        int m = total % 60;
        String suffix = h < 12 ? "ص" : "م";
        int h12 = h % 12;
        if (h12 == 0) {
            h12 = 12;
        }
        return h12 + ":" + (m < 10 ? "0" : "") + m + " " + suffix;
    }

    static final String[] DOW = {"الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"};

    static String dayName(Calendar cal) {
        // The index is DAY_OF_WEEK minus 1, so DOW must be in Sunday-first order.
        return DOW[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Digests are off unless "on" is set, while lecture warnings and task reminders below default
     * to on.
     */
    static boolean on(JSONObject st) {
        return st.optBoolean("on", false);
    }

    static boolean pre(JSONObject st) {
        return st.optBoolean("pre", true);
    }

    /**
     * Scans today and the next 13 days for the earliest start whose warning, PRE_MIN minutes
     * before it, is still in the future. It stops at the first day that has one and returns -1 if
     * none. For example, at 09:55 a 10:00 lecture is skipped because 09:50 has passed, and a 10:30
     * one is chosen.
     */
    static long nextPre(JSONObject st, long now) {
        long best = -1;
        for (int d = 0; d < 14; d++) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(now);
            cal.add(Calendar.DATE, d);
            JSONArray dayItems = items(st, key(cal));
            for (int i = 0; i < dayItems.length(); i++) {
                JSONArray item = dayItems.optJSONArray(i);
                if (item == null) {
                    continue;
                }
                int startMinutes = mins(item.optString(0));
                Calendar when = (Calendar) cal.clone();
                when.set(Calendar.HOUR_OF_DAY, startMinutes / 60);
                when.set(Calendar.MINUTE, startMinutes % 60);
                when.set(Calendar.SECOND, 0);
                when.set(Calendar.MILLISECOND, 0);
                long timeAt = when.getTimeInMillis();
                // Items are not assumed to be sorted, so each day is checked in full.
                if (timeAt - PRE_MIN * 60000 > now && (best < 0 || timeAt < best)) {
                    best = timeAt;
                }
            }
            if (best > 0) {
                break;
            }
        }
        return best;
    }

    /**
     * Collects every lecture that day whose start matches the lecture's hour and minute, one per
     * line, so lectures that share a start share one warning. Returns null when none matches, for
     * example after the schedule has changed.
     */
    static String[] preText(JSONObject st, long lectureTime) {
        Calendar lecture = Calendar.getInstance();
        lecture.setTimeInMillis(lectureTime);
        String startTime = (lecture.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") + lecture.get(Calendar.HOUR_OF_DAY) + ":" +
                (lecture.get(Calendar.MINUTE) < 10 ? "0" : "") + lecture.get(Calendar.MINUTE);
        JSONArray todayItems = items(st, key(lecture));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < todayItems.length(); i++) {
            JSONArray item = todayItems.optJSONArray(i);
            if (item == null || mins(item.optString(0)) != mins(startTime)) {
                continue;
            }
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(item.optString(2)).append(" • ").append(fmt12(item.optString(0)));
            String place = item.optString(4);
            if (place.length() > 0) {
                text.append(" • ").append(place);
            }
        }
        if (text.length() == 0) {
            return null;
        }
        return new String[]{"المحاضرة قربت", text.toString()};
    }

    static boolean tpre(JSONObject st) {
        return st.optBoolean("tpre", true);
    }

    /**
     * Does the same computation as nextDigest but ignores the "on" setting: the next digest clock
     * time strictly after now, today or tomorrow.
     */
    static long nextTaskTime(JSONObject st, long now) {
        int digestMins = mins(digestTime(st));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, digestMins / 60);
        cal.set(Calendar.MINUTE, digestMins % 60);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A time equal to now moves to tomorrow, so an alarm handled at its own minute is not set
        // again for the same instant.
        if (cal.getTimeInMillis() <= now) {
            cal.add(Calendar.DATE, 1);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Matches tasks whose "d" equals the day after t, so a reminder firing in the evening lists
     * the next day's tasks.
     */
    static String[] taskText(JSONObject st, long t) {
        String tomorrowKey = tomorrowKeyOf(t);
        JSONArray tasks = st.optJSONArray("tasks");
        if (tasks == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task == null || !tomorrowKey.equals(task.optString("d"))) {
                continue;
            }
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(task.optString("n"));
            String kind = task.optString("k");
            String note = task.optString("t");
            if (kind.length() > 0) {
                text.append(" • ").append(kind);
            }
            if (note.length() > 0) {
                text.append(": ").append(note);
            }
        }
        if (text.length() == 0) {
            return null;
        }
        return new String[]{"مطلوب لمحاضرة بكرة", text.toString()};
    }

    static String digestTime(JSONObject st) {
        String time = st.optString("time", "20:00");
        return time.length() == 0 ? "20:00" : time;
    }

    /**
     * Returns -1 when digests are off, which schedule treats as no alarm. For example, with time
     * 20:00, at 19:00 it gives 20:00 today and at 21:00 it gives 20:00 tomorrow.
     */
    static long nextDigest(JSONObject st, long now) {
        if (!on(st)) {
            return -1;
        }
        int digestMins = mins(digestTime(st));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, digestMins / 60);
        cal.set(Calendar.MINUTE, digestMins % 60);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() <= now) {
            cal.add(Calendar.DATE, 1);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Calendar handles month and year rollover, so the last day of a month gives the first day of
     * the next.
     */
    static String tomorrowKeyOf(long t) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t);
        cal.add(Calendar.DATE, 1);
        return key(cal);
    }

    /**
     * Returns null for a day with no lectures. Otherwise it gives one line per lecture with the
     * 12-hour start, the name and the place in parentheses.
     */
    static String[] digest(JSONObject st, Calendar forDay) {
        JSONArray dayItems = items(st, key(forDay));
        if (dayItems.length() == 0) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < dayItems.length(); i++) {
            JSONArray item = dayItems.optJSONArray(i);
            if (item == null) {
                continue;
            }
            if (i > 0) {
                text.append("\n");
            }
            text.append(fmt12(item.optString(0))).append("  ").append(item.optString(2));
            String place = item.optString(4);
            if (place.length() > 0) {
                text.append(" (").append(place).append(")");
            }
        }
        return new String[]{"محاضراتك بكرة (" + dayName(forDay) + ")", text.toString()};
    }

    /**
     * Returns the index of the first lecture whose end is later than nowMinutes. When items are in
     * start order, that is the lecture in progress or the next one, and -1 once all have ended.
     * For example, at 10:45 with lectures ending at 10:30 and 12:00, it returns 1.
     */
    static int pick(JSONArray dayItems, int nowMinutes) {
        for (int i = 0; i < dayItems.length(); i++) {
            JSONArray item = dayItems.optJSONArray(i);
            if (item != null && mins(item.optString(1)) > nowMinutes) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the attended flag in slot 6 on each lecture that day with this id that is not yet
     * flagged, and returns whether any changed. It edits st only, so the caller must save.
     */
    static boolean mark(JSONObject st, String dayKey, String id) {
        try {
            JSONArray dayItems = items(st, dayKey);
            boolean changed = false;
            for (int i = 0; i < dayItems.length(); i++) {
                JSONArray item = dayItems.optJSONArray(i);
                if (item != null && id.equals(item.optString(5)) && item.optInt(6, 0) == 0) {
                    item.put(6, 1);
                    changed = true;
                }
            }
            if (changed) {
                // A day from the rules is a new array: keep it under "days" so the flag is saved.
                JSONObject days = st.optJSONObject("days");
                if (days == null) {
                    days = new JSONObject();
                    st.put("days", days);
                }
                days.put(dayKey, dayItems);
                JSONObject stats = st.optJSONObject("stats");
                if (stats == null) {
                    stats = new JSONObject();
                    st.put("stats", stats);
                }
                // For example, att going from 2 to 3 with abs 1 and un 0 gives pct round(300 / 4)
                // = 75. Only att is raised here.
                int att = stats.optInt("att") + 1;
                int abs = stats.optInt("abs");
                int un = stats.optInt("un");
                stats.put("att", att);
                int denom = att + abs + un;
                stats.put("pct", denom == 0 ? -1 : Math.round(att * 100f / denom));
            }
            return changed;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the earliest of tomorrow at 00:05 and any of today's start or end times still ahead.
     * The time is five seconds past the minute, so the current minute already equals the boundary
     * when it fires. For example, at 09:30 with a 10:00 to 11:30 lecture, it returns 10:00:05.
     */
    static long nextRefresh(JSONObject st, long now) {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(now);
        Calendar tomorrow = (Calendar) current.clone();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 5);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        long best = tomorrow.getTimeInMillis();
        JSONArray todayItems = items(st, key(current));
        int nowMinutes = current.get(Calendar.HOUR_OF_DAY) * 60 + current.get(Calendar.MINUTE);
        for (int i = 0; i < todayItems.length(); i++) {
            JSONArray item = todayItems.optJSONArray(i);
            if (item == null) {
                continue;
            }
            int[] bounds = {mins(item.optString(0)), mins(item.optString(1))};
            for (int k = 0; k < bounds.length; k++) {
                int minute = bounds[k];
                // A boundary equal to the current minute is skipped because it has already been
                // reached.
                if (minute > nowMinutes) {
                    Calendar when = (Calendar) current.clone();
                    when.set(Calendar.HOUR_OF_DAY, minute / 60);
                    when.set(Calendar.MINUTE, minute % 60);
                    when.set(Calendar.SECOND, 5);
                    when.set(Calendar.MILLISECOND, 0);
                    if (when.getTimeInMillis() < best) {
                        best = when.getTimeInMillis();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Appends to the "pend" queue of attendance marks. A parse failure leaves the queue unchanged.
     */
    static void addPending(Context c, String entry) {
        try {
            SharedPreferences prefs = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            JSONArray pending = new JSONArray(prefs.getString("pend", "[]"));
            pending.put(entry);
            prefs.edit().putString("pend", pending.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the whole queue as JSON text and empties it, so each entry is handed out once.
     */
    static String takePending(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String current = prefs.getString("pend", "[]");
        prefs.edit().putString("pend", "[]").apply();
        return current;
    }

    /**
     * The tpend queue is read, changed and written under the class lock. commit writes
     * synchronously before the lock is released, so an add and an ack cannot interleave between
     * read and write.
     */
    static void addTask(Context c, String sub, String date, String kind, String text) {
        synchronized (LecStore.class) {
            try {
                SharedPreferences prefs = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                JSONArray tasks = new JSONArray(prefs.getString("tpend", "[]"));
                JSONObject task = new JSONObject();
                // The id is "n" followed by the current millis and a random number below 100000.
                // ackTasks uses it to remove the task.
                task.put("id", "n" + System.currentTimeMillis() + (int) (Math.random() * 100000));
                task.put("sub", sub);
                task.put("date", date);
                task.put("kind", kind);
                task.put("text", text);
                tasks.put(task);
                prefs.edit().putString("tpend", tasks.toString()).commit();
            } catch (Exception ignored) {
            }
        }
    }

    static String peekTasks(Context c) {
        synchronized (LecStore.class) {
            return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("tpend", "[]");
        }
    }

    /**
     * Removes from tpend each task whose id appears in the given JSON array. Unknown ids are
     * ignored, and tasks added meanwhile stay.
     */
    static void ackTasks(Context c, String idsJson) {
        synchronized (LecStore.class) {
            try {
                SharedPreferences prefs = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                JSONArray acked = new JSONArray(idsJson);
                JSONArray pending = new JSONArray(prefs.getString("tpend", "[]"));
                JSONArray remaining = new JSONArray();
                HashSet<String> doneIds = new HashSet<>();
                for (int i = 0; i < acked.length(); i++) {
                    doneIds.add(acked.optString(i));
                }
                for (int i = 0; i < pending.length(); i++) {
                    JSONObject task = pending.optJSONObject(i);
                    if (task != null && !doneIds.contains(task.optString("id"))) {
                        remaining.put(task);
                    }
                }
                prefs.edit().putString("tpend", remaining.toString()).commit();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Searches from the day after from up to 120 days ahead for the first day with a lecture of
     * this id. Returns that day's key, or an empty string if none is found.
     */
    static String nextOcc(JSONObject st, String markerId, Calendar from) {
        for (int d = 1; d <= 120; d++) {
            Calendar day = (Calendar) from.clone();
            day.add(Calendar.DATE, d);
            JSONArray dayItems = items(st, key(day));
            for (int i = 0; i < dayItems.length(); i++) {
                JSONArray item = dayItems.optJSONArray(i);
                if (item != null && markerId.equals(item.optString(5))) {
                    return key(day);
                }
            }
        }
        return "";
    }
}
