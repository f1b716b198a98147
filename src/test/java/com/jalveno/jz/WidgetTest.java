/*
 * Each test saves a state, creates a widget of one provider class through Fx.widgets and reads
 * back either the texts of its view, which the expected strings show joined with "|", or pixels of
 * its bitmaps. After a state change, LecWidgets.refreshAll redraws widgets that already exist.
 * Native graphics mode makes the ring and background bitmaps hold drawn pixels. Other tests drive
 * the WidgetConfig and QuickAdd activities and the mark button, and check what gets stored.
 */
package com.jalveno.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.jalveno.jahez.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The widgets (jobs 11 to 13), their opacity screen (14), marking (15) and quick add (16). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    @Before
    public void setUp() { Fx.noon(); }

    static View view(int w) { return Fx.widgets().getViewFor(w); }

    static String shown(int w) { return Fx.texts(view(w)); }

    /**
     * The casts expect the ImageView to hold a BitmapDrawable; any other drawable throws
     * ClassCastException.
     */
    static Bitmap image(int w, int id) {
        return ((BitmapDrawable) ((ImageView) view(w).findViewById(id)).getDrawable()).getBitmap();
    }

    static String dayName(int addDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, addDays);
        return LecStore.dayName(c);
    }

    @Test
    public void todayListsFourLecturesAndCountsTheRest() throws Exception {
        JSONArray[] six = new JSONArray[6];
        StringBuilder rows = new StringBuilder(dayName(0) + "|");
        for (int i = 0; i < 6; i++) {
            // Six lectures are made with starts 10 apart; only the first four get a time-and-name
            // row, and the rest are counted: 6 − 4 = 2.
            six[i] = Fx.lec("" + i, Fx.hm(30 + 10 * i), Fx.hm(35 + 10 * i));
            if (i < 4) rows.append(LecStore.fmt12(Fx.hm(30 + 10 * i))).append("|مادة ").append(i).append('|');
        }
        Fx.save(Fx.day(new JSONObject(), 0, six));
        int w = Fx.widgets().createWidget(LecWidget.class, R.layout.w_today);
        assertEquals(rows + "+ 2 محاضرات كمان|", shown(w));
    }

    @Test
    public void todayTurnsToTheNextLectureDayOrShowsTheEmptyText() throws Exception {
        JSONObject st = Fx.day(new JSONObject(), 0, Fx.lec("a", Fx.hm(-90), Fx.hm(-30)));
        Fx.save(Fx.day(st, 2, Fx.lec("b", "09:00", "10:00")));
        int w = Fx.widgets().createWidget(LecWidget.class, R.layout.w_today);
        // With today's lecture over, the widget moves to the lecture on day 2, heads it with that
        // day's name and shows 09:00 as "9:00 ص".
        assertEquals(dayName(2) + "|9:00 ص|مادة b|", shown(w));
        Fx.save(new JSONObject());
        LecWidgets.refreshAll(Fx.app());
        assertEquals(dayName(0) + "|مفيش محاضرات جاية|", shown(w));
    }

    @Test
    public void attendanceRingShowsThePercentageAndCounts() throws Exception {
        Fx.save(new JSONObject().put("stats", new JSONObject().put("att", 3).put("abs", 1).put("un", 0).put("pct", 75)));
        int w = Fx.widgets().createWidget(AttWidget.class, R.layout.w_att);
        assertEquals("حضرت 3 • غبت 1|", shown(w));
        // (292, 160) is a point of the ring bitmap expected in "#2E9E6B" for this 75 percent
        // state.
        assertEquals(Color.parseColor("#2E9E6B"), image(w, R.id.w_ring).getPixel(292, 160));
        Fx.save(new JSONObject());
        LecWidgets.refreshAll(Fx.app());
        assertEquals("لسه مفيش تسجيل|", shown(w));
    }

    @Test
    public void nextLectureInEachStyleBeforeAndWhileItRuns() throws Exception {
        Class<?>[] styles = {NextWidget.class, NextNavy.class, NextGlassL.class, NextGlassD.class};
        int[] layouts = {R.layout.w_next, R.layout.w_next_navy, R.layout.w_next_gl, R.layout.w_next_gd};
        int[] ids = new int[4];
        Fx.save(Fx.day(new JSONObject(), 0, Fx.lec("a", Fx.hm(20), Fx.hm(80))));
        for (int i = 0; i < 4; i++) {
            // asSubclass fails with ClassCastException for a class that is not an
            // AppWidgetProvider; styles and layouts are paired by index.
            ids[i] = Fx.widgets().createWidget(styles[i].asSubclass(android.appwidget.AppWidgetProvider.class), layouts[i]);
            assertEquals("الجاية|مادة a|" + LecStore.fmt12(Fx.hm(20)) + "|", shown(ids[i]));
            assertEquals(300, image(ids[i], R.id.w_bgi).getWidth());
        }
        Fx.save(Fx.day(new JSONObject(), 0, Fx.lec("a", Fx.hm(-10), Fx.hm(50)), Fx.lec("b", Fx.hm(60), Fx.hm(90))));
        LecWidgets.refreshAll(Fx.app());
        // While lecture a runs, every style switches its heading and adds the mark and add-task
        // button texts after the time.
        for (int w : ids) assertEquals("دلوقتي|مادة a|" + LecStore.fmt12(Fx.hm(-10)) + "|سجّل حضور|+ مطلوب|", shown(w));
    }

    @Test
    public void widgetConfigStoresTheGlassOpacityForThatWidget() throws Exception {
        Fx.save(Fx.day(new JSONObject(), 0, Fx.lec("a", Fx.hm(20), Fx.hm(80))));
        int w = Fx.widgets().createWidget(NextGlassL.class, R.layout.w_next_gl);
        Intent it = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, w);
        Activity c = Robolectric.buildActivity(WidgetConfig.class, it).setup().get();
        Fx.all(c.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(10);
        Fx.click(c.getWindow().getDecorView(), "تمام");
        // SeekBar progress 10 is expected to be stored as 40 under "w" plus the widget ID in the
        // "wop" preferences, so each widget keeps its own opacity.
        assertEquals(40, c.getSharedPreferences("wop", 0).getInt("w" + w, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(w, shadowOf(c).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(c.isFinishing());
        Bitmap bg = image(w, R.id.w_bgi);
        // 40 percent of 255 is 10200 / 100 = 102 in int division, the alpha expected at the middle
        // column, three quarters of the way down the background.
        assertEquals(40 * 255 / 100, Color.alpha(bg.getPixel(bg.getWidth() / 2, bg.getHeight() * 3 / 4)));

        Activity left = Robolectric.buildActivity(WidgetConfig.class, it).setup().get();
        left.finish();
        // Leaving without confirming returns RESULT_CANCELED, and an intent with no widget ID
        // makes the screen finish at once.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
        assertTrue(Robolectric.buildActivity(WidgetConfig.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void markingFromTheWidgetCountsOnceWhileTheLectureRuns() throws Exception {
        String today = Fx.key(0);
        Fx.save(Fx.day(new JSONObject().put("stats", new JSONObject().put("att", 1).put("abs", 1)), 0, Fx.lec("a", Fx.hm(-10), Fx.hm(50))));
        int w = Fx.widgets().createWidget(NextWidget.class, R.layout.w_next);
        view(w).findViewById(R.id.w_btn).performClick();
        Fx.idle();
        // att goes from 1 to 2; pct is 2 of 3 = 66.7, stored as 67, so it is rounded, not cut.
        assertEquals("{\"att\":2,\"abs\":1,\"pct\":67}", LecStore.load(Fx.app()).getJSONObject("stats").toString());
        // The queue entry is the lecture id and date key joined by "|"; takePending empties the
        // queue, as the "[]" expected further down shows.
        assertEquals("[\"a|" + today + "\"]", LecStore.takePending(Fx.app()));
        assertEquals("تم تسجيل الحضور", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(w).contains("|تم التسجيل|"));

        Intent mark = new Intent(Fx.app(), LecReceiver.class).setAction("jz.MARK").putExtra("id", "a").putExtra("key", today);
        // A second mark for the same lecture and day leaves att at 2.
        new LecReceiver().onReceive(Fx.app(), mark);
        assertEquals(2, LecStore.load(Fx.app()).getJSONObject("stats").getInt("att"));
        Fx.save(Fx.day(new JSONObject(), 0, Fx.lec("a", Fx.hm(20), Fx.hm(80))));
        new LecReceiver().onReceive(Fx.app(), mark);
        Fx.save(Fx.day(new JSONObject(), 0, Fx.lec("a", Fx.hm(-10), Fx.hm(50))));
        new LecReceiver().onReceive(Fx.app(), mark.putExtra("key", Fx.key(1)));
        // A mark for a lecture not yet running, or one with another day's key, is ignored: the
        // freshly saved states had no stats and still have none, and nothing is queued.
        assertTrue(LecStore.load(Fx.app()).isNull("stats"));
        assertEquals("[]", LecStore.takePending(Fx.app()));

        // A lecture from the weekly rules is counted and queued once too.
        Fx.save(new JSONObject().put("wend", Fx.key(-1)).put("rules", new JSONArray().put(new JSONObject()
                .put("start", Fx.key(-10)).put("days", new JSONArray("[0,1,2,3,4,5,6]"))
                .put("from", Fx.hm(-20)).put("to", Fx.hm(40)).put("name", "عربي").put("id", "ar"))));
        LecWidgets.refreshAll(Fx.app());
        // Two clicks on a lecture built from a rule that runs now still give att 1 and a single
        // queue entry.
        for (int i = 0; i < 2; i++) {
            view(w).findViewById(R.id.w_btn).performClick();
            Fx.idle();
        }
        assertEquals(1, LecStore.load(Fx.app()).getJSONObject("stats").getInt("att"));
        assertEquals("[\"ar|" + today + "\"]", LecStore.takePending(Fx.app()));
        assertTrue(shown(w).contains("|تم التسجيل|"));
    }

    @Test
    public void quickAddFromTheWidgetChecksKindTextAndNextLecture() throws Exception {
        Fx.save(Fx.day(Fx.day(new JSONObject(), 0, Fx.lec("a", Fx.hm(-10), Fx.hm(50))), 7, Fx.lec("a", "09:00", "10:30")));
        int w = Fx.widgets().createWidget(NextWidget.class, R.layout.w_next);
        view(w).findViewById(R.id.w_q).performClick();
        Intent qi = shadowOf(Fx.app()).getNextStartedActivity();
        // Each add builds a new QuickAdd from the captured intent; without a kind, or with only
        // spaces as text, nothing is stored.
        assertEquals("[]", add(qi, "حل الشيت", false, "اختار النوع"));
        assertEquals("[]", add(qi, "  ", true, "اكتب المطلوب"));
        String stored = add(qi, "فصل 3", true, "اتحفظ");
        JSONObject task = new JSONArray(stored).getJSONObject(0);
        // The task is dated to a's next occurrence on day 7, not to today's running lecture.
        assertEquals("a|" + Fx.key(7) + "|امتحان|فصل 3", task.getString("sub") + "|" + task.getString("date") + "|"
                + task.getString("kind") + "|" + task.getString("text"));
        qi.putExtra("sid", "none");
        // With "sid" set to an id that has no next lecture, the save is refused and the queue
        // stays as before.
        assertEquals(stored, add(qi, "فصل 3", true, "مفيش محاضرة جاية للمادة دي"));
    }

    /** Fills QuickAdd and saves; returns the task queue. */
    static String add(Intent qi, String text, boolean kind, String toast) {
        Activity q = Robolectric.buildActivity(QuickAdd.class, qi).setup().get();
        View root = q.getWindow().getDecorView();
        if (kind) Fx.click(root, "امتحان");
        Fx.all(root, EditText.class).get(0).setText(text);
        Fx.click(root, "حفظ");
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(toast.equals("اتحفظ"), q.isFinishing());
        // peekTasks leaves the queue in place: the last add still returns the task stored by the
        // one before.
        return LecStore.peekTasks(q);
    }
}
