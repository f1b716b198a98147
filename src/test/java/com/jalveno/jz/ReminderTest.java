/*
 * Each test saves a schedule state and lets LecAlarm.schedule register its alarms. It then passes
 * the registered intent, or a hand-built one with changed extras, to LecReceiver and checks the
 * notification under its ID: 10 for the digest, 12 for tasks, and one derived from the time for
 * the pre-lecture note. After each hit the tests clear notifications and change one thing, to show
 * that nothing is posted then. The refresh and boot tests share assertRebuiltBy.
 */
package com.jalveno.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.jalveno.jahez.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reminders that LecAlarm sets (jobs 6, 7, 8), refresh (job 9) and boot (job 10). */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    @Before
    public void setUp() { Fx.noon(); }

    static void receive(Intent i) { new LecReceiver().onReceive(Fx.app(), i); }

    static Intent intent(String action) { return new Intent(Fx.app(), LecReceiver.class).setAction(action); }

    /**
     * Cancelling all notifications between steps makes a later null from Fx.note mean that the
     * last receive posted nothing, rather than letting an older notification answer the check.
     */
    static void clear() { Fx.app().getSystemService(NotificationManager.class).cancelAll(); }

    static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }

    @Test
    public void eveningDigestListsTomorrowsLecturesWhenOn() throws Exception {
        JSONObject st = Fx.day(new JSONObject().put("on", true), 1, Fx.lec("a", "09:00", "10:30"), Fx.lec("b", "13:00", "14:00"));
        Fx.save(st);
        LecAlarm.schedule(Fx.app());
        Intent digest = Fx.alarm("jz.DIGEST");
        receive(digest);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals("محاضراتك بكرة (" + LecStore.dayName(tomorrow) + ")", title(Fx.note(10)));
        // Lectures come one per line with 12-hour starts: "09:00" is expected as "9:00 ص" and
        // "13:00" as "1:00 م", since 13 − 12 = 1, with the other suffix.
        assertEquals("9:00 ص  مادة a (قاعة 1)\n1:00 م  مادة b (قاعة 1)", Fx.text(Fx.note(10)));
        clear();
        // st.put returns st itself, so each later step keeps the earlier changes; with "on" false
        // the same digest alarm posts nothing.
        Fx.save(st.put("on", false));
        receive(digest);
        assertNull(Fx.note(10));
        Fx.save(Fx.day(st.put("on", true), 0, Fx.lec("c", "18:00", "19:00")));
        receive(intent("jz.DIGEST").putExtra("for", Fx.key(0)));
        assertNull(Fx.note(10));
        Fx.save(st.put("days", new JSONObject()));
        receive(digest);
        assertNull(Fx.note(10));
    }

    @Test
    public void taskReminderListsTasksDueTomorrow() throws Exception {
        JSONObject st = new JSONObject().put("time", Fx.hm(1)).put("tasks", new JSONArray()
                .put(new JSONObject().put("d", Fx.key(1)).put("n", "مادة a").put("k", "تكليف").put("t", "حل الشيت"))
                .put(new JSONObject().put("d", Fx.key(2)).put("n", "مادة b")));
        Fx.save(st);
        LecAlarm.schedule(Fx.app());
        Intent task = Fx.alarm("jz.TASK");
        receive(task);
        assertEquals("مطلوب لمحاضرة بكرة", title(Fx.note(12)));
        assertEquals("مادة a • تكليف: حل الشيت", Fx.text(Fx.note(12)));
        clear();
        // 3600000 ms is one hour, so this TASK intent's "t" lies an hour ahead, and the intent is
        // expected to post nothing.
        receive(intent("jz.TASK").putExtra("t", System.currentTimeMillis() + 3600000));
        assertNull(Fx.note(12));
        st.getJSONArray("tasks").remove(0);
        Fx.save(st);
        receive(task);
        assertNull(Fx.note(12));
        Fx.save(st.put("tpre", false));
        LecAlarm.schedule(Fx.app());
        assertNull(Fx.alarm("jz.TASK"));
    }

    @Test
    public void preLectureReminderComesTenMinutesAhead() throws Exception {
        JSONObject st = Fx.day(new JSONObject(), 0, Fx.lec("a", Fx.hm(15), Fx.hm(75)));
        Fx.save(st);
        LecAlarm.schedule(Fx.app());
        Intent pre = Fx.alarm("jz.PRE");
        long t = pre.getLongExtra("t", 0);
        // The alarm is expected to fire 10 × 60000 = 600000 ms, ten minutes, before the "t" that
        // the PRE intent carries.
        assertEquals(t - 10 * 60000, Fx.set("jz.PRE").triggerAtTime);
        receive(pre);
        // The ID is whole minutes since the epoch, modulo 1000, plus 20, so it lies between 20 and
        // 1019: t = 1,000,000,020,000 ms gives 16,666,667 minutes, then 667, then ID 687.
        int id = (int) (t / 60000 % 1000 + 20);
        assertEquals("المحاضرة قربت", title(Fx.note(id)));
        assertEquals("مادة a • " + LecStore.fmt12(Fx.hm(15)) + " • قاعة 1", Fx.text(Fx.note(id)));
        clear();
        receive(intent("jz.PRE").putExtra("t", t + 20 * 60000));
        assertNull(Fx.note((int) ((t + 20 * 60000) / 60000 % 1000 + 20)));
        // With "pre" false even the original intent posts nothing, so the receiver checks the
        // switch when the alarm fires.
        Fx.save(st.put("pre", false));
        receive(pre);
        assertNull(Fx.note(id));
    }

    /** The widget is added before the schedule, so only a rebuild shows the lecture. */
    static void assertRebuiltBy(Runnable r) throws Exception {
        int w = Fx.widgets().createWidget(NextWidget.class, R.layout.w_next);
        String from = Fx.hm(30);
        Fx.save(Fx.day(new JSONObject(), 0, Fx.lec("a", from, Fx.hm(90))));
        AlarmRing.save(Fx.app(), "[{\"id\":\"x\",\"h\":7,\"m\":0}]");
        r.run();
        // The refresh is expected at today's lecture start plus 5 seconds, with millis at 0; the
        // parsing takes "HH:mm", so "12:30" gives hour 12 and minute 30.
        Calendar boundary = Calendar.getInstance();
        boundary.set(Calendar.HOUR_OF_DAY, Integer.parseInt(from.substring(0, 2)));
        boundary.set(Calendar.MINUTE, Integer.parseInt(from.substring(3)));
        boundary.set(Calendar.SECOND, 5);
        boundary.set(Calendar.MILLISECOND, 0);
        assertEquals(boundary.getTimeInMillis(), Fx.set("jz.REFRESH").triggerAtTime);
        assertNotNull(Fx.alarm("jz.PRE"));
        assertNotNull(Fx.app().getSystemService(AlarmManager.class).getNextAlarmClock());
        assertTrue(Fx.texts(Fx.widgets().getViewFor(w)).contains("مادة a"));
    }

    @Test
    public void refreshRebuildsAlarmsAlarmClocksAndWidgets() throws Exception {
        assertRebuiltBy(() -> receive(intent("jz.REFRESH")));
    }

    @Test
    public void bootRebuildsAlarmsAlarmClocksAndWidgets() throws Exception {
        assertRebuiltBy(() -> new BootReceiver().onReceive(Fx.app(), new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }
}
