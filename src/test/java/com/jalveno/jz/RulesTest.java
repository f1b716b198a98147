/*
 * Calls the static LecStore and AlarmRing helpers directly on JSON states built in each test, with
 * no receiver or screen. It compares their results with times from at() or id lists from ids().
 * The cases cover day lectures and weekly rules, next pre-lecture and refresh times, marking, next
 * occurrence and alarm times.
 */
package com.jalveno.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The schedule and alarm rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() { Fx.noon(); }

    static JSONObject rule(String id, String from, String start, String end, int day) throws Exception {
        return new JSONObject().put("id", id).put("from", from).put("to", "23:00").put("start", start).put("end", end)
                .put("days", new JSONArray().put(day));
    }

    /**
     * Element 5 of each item array is taken as its id; ids are space-joined and trimmed, so a day
     * with no items gives "".
     */
    static String ids(JSONObject st, String day) {
        StringBuilder b = new StringBuilder();
        JSONArray items = LecStore.items(st, day);
        for (int i = 0; i < items.length(); i++) b.append(items.optJSONArray(i).optString(5)).append(' ');
        return b.toString().trim();
    }

    /** Today plus addDays at hh:mm, in millis. */
    static long at(int addDays, String hm, int sec) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, addDays);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hm.substring(3)));
        c.set(Calendar.SECOND, sec);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void itemsTakeADaysEntryFirstAndRulesOnlyAfterWend() throws Exception {
        // 2026-01-03 is a Saturday, stored as day 0; 2026-01-04 a Sunday, day 1.
        JSONObject st = new JSONObject().put("wend", "2026-01-03").put("rules", new JSONArray()
                .put(rule("sat", "09:00", "2026-01-03", "2026-01-10", 0))
                .put(rule("late", "11:00", "2026-01-01", "", 1))
                .put(rule("early", "08:30", "2026-01-05", "", 1)));
        // No rule matches on the "wend" day itself, only on later days; "sat" still applies on its
        // "end" day a week later but not the week after, so "end" counts as inclusive.
        assertEquals("", ids(st, "2026-01-03"));
        assertEquals("sat", ids(st, "2026-01-10"));
        assertEquals("", ids(st, "2026-01-17"));
        assertEquals("late", ids(st, "2026-01-04"));
        // Rules are listed by "from", not by array order: "early" at 08:30 comes before "late" at
        // 11:00.
        assertEquals("early late", ids(st, "2026-01-11"));
        assertEquals("", ids(st, "2026-01-09"));
        st.put("days", new JSONObject().put("2026-01-11", new JSONArray()));
        assertEquals("", ids(st, "2026-01-11"));
        st.put("wend", "");
        assertEquals("", ids(st, "2026-01-10"));
    }

    @Test
    public void nextPreSkipsLecturesTenMinutesAwayAndStopsAtTheFirstDay() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject st = Fx.day(new JSONObject(), 0, Fx.lec("a", Fx.hm(5), Fx.hm(60)), Fx.lec("b", Fx.hm(40), Fx.hm(90)));
        Fx.day(st, 1, Fx.lec("c", "08:00", "09:00"));
        // nextPre is expected to return b's start itself, not ten minutes earlier, passing over a.
        // Without b it moves on to the next day with a lecture, and with no lectures at all it
        // gives -1.
        assertEquals(at(0, Fx.hm(40), 0), LecStore.nextPre(st, now));
        Fx.day(st, 0, Fx.lec("a", Fx.hm(5), Fx.hm(60)));
        assertEquals(at(1, "08:00", 0), LecStore.nextPre(st, now));
        assertEquals(-1, LecStore.nextPre(new JSONObject(), now));
    }

    @Test
    public void nextRefreshIsTheNextBoundaryOrFiveAfterMidnight() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject st = Fx.day(new JSONObject(), 0, Fx.lec("a", Fx.hm(-30), Fx.hm(20)), Fx.lec("b", Fx.hm(50), Fx.hm(90)));
        // The next boundary here is a's end, returned 5 seconds late; with nothing scheduled it is
        // 00:05:00 tomorrow, with no extra seconds.
        assertEquals(at(0, Fx.hm(20), 5), LecStore.nextRefresh(st, now));
        assertEquals(at(1, "00:05", 0), LecStore.nextRefresh(new JSONObject(), now));
    }

    @Test
    public void markCountsALectureOnceAndKeepsThePercentage() throws Exception {
        JSONObject st = Fx.day(new JSONObject().put("stats", new JSONObject().put("abs", 2)), 0, Fx.lec("a", "09:00", "10:00"));
        assertTrue(LecStore.mark(st, Fx.key(0), "a"));
        assertFalse(LecStore.mark(st, Fx.key(0), "a"));
        assertFalse(LecStore.mark(st, Fx.key(0), "b"));
        // pct is att out of att + abs: 1 of 3 is 33.3, stored as 33; the repeated mark and the
        // unknown mark leave att at 1.
        assertEquals("{\"abs\":2,\"att\":1,\"pct\":33}", st.getJSONObject("stats").toString());
    }

    @Test
    public void nextOccurrenceStartsTomorrow() throws Exception {
        JSONObject st = Fx.day(Fx.day(new JSONObject(), 0, Fx.lec("a", "09:00", "10:00")), 3, Fx.lec("a", "09:00", "10:00"));
        assertEquals(Fx.key(3), LecStore.nextOcc(st, "a", Calendar.getInstance()));
        assertEquals("", LecStore.nextOcc(st, "b", Calendar.getInstance()));
    }

    @Test
    public void alarmNextMapsStoredDaysAndSkipsATimeAlreadyPast() throws Exception {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so % 7 gives Saturday 0, Sunday 1 and
        // Friday 6, the stored day numbers.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7;
        assertEquals(at(0, "13:00", 0), AlarmRing.next(new JSONObject("{\"h\":13,\"m\":0}")));
        // Without "days", or with an empty array, the alarm is daily, so 11:00, already past,
        // moves to tomorrow; (today + 2) % 7 wraps, turning Friday's 6 into Sunday's 1.
        assertEquals(at(1, "11:00", 0), AlarmRing.next(new JSONObject("{\"h\":11,\"m\":0,\"days\":[]}")));
        assertEquals(at(7, "11:00", 0), AlarmRing.next(new JSONObject("{\"h\":11,\"m\":0,\"days\":[" + today + "]}")));
        assertEquals(at(2, "11:00", 0), AlarmRing.next(new JSONObject("{\"h\":11,\"m\":0,\"days\":[" + (today + 2) % 7 + "]}")));
        assertEquals(-1, AlarmRing.next(new JSONObject("{\"m\":0}")));
    }
}
