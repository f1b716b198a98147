/*
 * Robolectric tests of MainActivity: the startup state, the checks on both JSON boxes and what
 * saving each one sets up, the merge of QuickAdd tasks and widget marks on resume, and the path
 * from file pick to copy, list and open. open builds the activity through setup(), so onCreate and
 * onResume both run, and then idles the main looper. save types into a box and presses the button
 * right after it, which is where MainActivity.section puts the save button.
 */
package com.jalveno.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalveno.jahez.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() { Fx.noon(); }

    static MainActivity open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fx.idle();
        return a;
    }

    /** Clicks the save button that follows the box. */
    static void save(EditText box, String text) {
        box.setText(text);
        ViewGroup p = (ViewGroup) box.getParent();
        // Relies on the save button being the next sibling of the box.
        p.getChildAt(p.indexOfChild(box) + 1).performClick();
    }

    @Test
    public void opensWithItsBoxesAndSetsTheAppGoing() {
        MainActivity a = open();
        assertEquals(MainActivity.NO_ACCOUNT, a.account.getText().toString());
        // A fresh store loads as an empty object and an empty alarm list, and startup has already
        // set a jz.REFRESH alarm.
        assertEquals("{}", a.state.getText().toString());
        assertEquals("[]", a.alarms.getText().toString());
        assertNotNull(Fx.alarm("jz.REFRESH"));
    }

    @Test
    public void savesAScheduleOnlyWhenItIsAJsonObject() throws Exception {
        MainActivity a = open();
        // A widget is bound before saving, so the refresh after the save has a view to fill.
        int w = Fx.widgets().createWidget(LecWidget.class, R.layout.w_today);
        save(a.state, "[1]");
        assertEquals("الجدول مش JSON سليم", ShadowToast.getTextOfLatestToast());
        // A JSON array is rejected with the toast and leaves the store as {}.
        assertEquals("{}", LecStore.load(a).toString());
        // One lecture tomorrow from 09:00 to 10:30 and one today from one to two hours ahead, with
        // on set at the top level.
        JSONObject st = Fx.day(new JSONObject().put("on", true), 1, Fx.lec("a", "09:00", "10:30"));
        Fx.day(st, 0, Fx.lec("b", Fx.hm(60), Fx.hm(120)));
        save(a.state, st.toString());
        assertEquals(st.toString(), LecStore.load(a).toString());
        // The save reschedules: the digest alarm is set for tomorrow's key, and jz.TASK and jz.PRE
        // alarms exist as well.
        assertEquals(Fx.key(1), Fx.alarm("jz.DIGEST").getStringExtra("for"));
        assertNotNull(Fx.alarm("jz.TASK"));
        assertNotNull(Fx.alarm("jz.PRE"));
        // The widget shows today's day name, lecture b's start in 12-hour form and its name, each
        // as a text of its own.
        assertEquals(LecStore.dayName(java.util.Calendar.getInstance()) + "|" + LecStore.fmt12(Fx.hm(60)) + "|مادة b|",
                Fx.texts(Fx.widgets().getViewFor(w)));
    }

    @Test
    public void savesAlarmsOnlyWhenTheyAreAJsonArray() throws Exception {
        MainActivity a = open();
        AlarmManager am = a.getSystemService(AlarmManager.class);
        // A single object is not an array, so no alarm clock is set.
        save(a.alarms, "{\"id\":\"x\",\"h\":7,\"m\":0}");
        assertEquals("المنبهات مش JSON سليم", ShadowToast.getTextOfLatestToast());
        assertNull(am.getNextAlarmClock());
        save(a.alarms, "[{\"id\":\"x\",\"h\":7,\"m\":0,\"label\":\"صحيان\"}]");
        // The next alarm clock is the time AlarmRing.next works out for 07:00.
        assertEquals(AlarmRing.next(new JSONObject("{\"h\":7,\"m\":0}")), am.getNextAlarmClock().getTriggerTime());
        assertEquals("صحيان", Fx.alarm("jz.ALARM").getStringExtra("label"));
    }

    @Test
    public void takesQuickAddTasksAndWidgetMarksOnResume() throws Exception {
        // Tomorrow holds lecture s1, which lets the merge find the name for a task whose sub is
        // s1.
        Fx.save(Fx.day(new JSONObject(), 1, Fx.lec("s1", "09:00", "10:30")));
        Activity q = Robolectric.buildActivity(QuickAdd.class,
                new Intent(Fx.app(), QuickAdd.class).putExtra("sid", "s1").putExtra("name", "مادة s1")).setup().get();
        Fx.click(q.getWindow().getDecorView(), "تكليف");
        Fx.all(q.getWindow().getDecorView(), EditText.class).get(0).setText("حل الشيت");
        Fx.click(q.getWindow().getDecorView(), "حفظ");
        // Two marks are queued for today; opening MainActivity should report 2 and empty the
        // pending list.
        LecStore.addPending(Fx.app(), "a|" + Fx.key(0));
        LecStore.addPending(Fx.app(), "b|" + Fx.key(0));
        MainActivity a = open();
        JSONObject task = LecStore.load(a).getJSONArray("tasks").getJSONObject(0);
        // The merged task keeps the keys d, n, k and t in that order: d is tomorrow's key, and n
        // is the lecture name found by matching s1.
        assertEquals("{\"d\":\"" + Fx.key(1) + "\",\"n\":\"مادة s1\",\"k\":\"تكليف\",\"t\":\"حل الشيت\"}", task.toString());
        assertEquals("مادة s1 • تكليف: حل الشيت", LecStore.taskText(LecStore.load(a), System.currentTimeMillis())[1]);
        // After the merge, both the task queue and the pending marks are empty.
        assertEquals("[]", LecStore.peekTasks(a));
        assertEquals("اتسجل حضور 2 من الودجت", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", LecStore.takePending(a));
    }

    @Test
    public void addsAPickedFileListsItAndOpensIt() throws Exception {
        MainActivity a = open();
        Fx.click(a.getWindow().getDecorView(), "إضافة ملف");
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri u = Uri.parse("content://docs/notes.pdf");
        shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream("%PDF".getBytes()));
        // Delivers the pick as a result, which runs onActivityResult and copies the registered
        // bytes.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(u));
        File[] files = FileShare.dir(a).listFiles();
        assertEquals(1, files.length);
        // The stored name is digits, an underscore, then notes.pdf.
        assertEquals(true, files[0].getName().matches("\\d+_notes\\.pdf"));
        assertEquals("%PDF", new String(Files.readAllBytes(files[0].toPath())));
        // The list shows the name without the time prefix.
        assertEquals("notes.pdf|", Fx.texts(a.files));
        a.files.getChildAt(0).performClick();
        Intent read = shadowOf(a).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(files[0].getName(), read.getStringExtra("f"));
        assertEquals("notes.pdf", read.getStringExtra("name"));
        // img is false because the name ends in .pdf.
        assertEquals(false, read.getBooleanExtra("img", true));
    }
}
