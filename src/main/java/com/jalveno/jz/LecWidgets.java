/*
 * Builds the home-screen widget views from the schedule data that LecStore loads, and pushes them
 * to every placed widget instance. refreshAll loads the data once, then calls refreshKind for each
 * provider class with a kind code: 0 is today's list, 1 is the attendance ring, and 10–13 are the
 * next-lecture card in four styles. If building a view throws, a bare layout with only the
 * tap-to-open intent is pushed instead. When nothing is left today, the today and next views both
 * fall back to nextDay. The next card also draws its own background bitmap through setBg and
 * makeBackground.
 */
package com.jalveno.jz;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class LecWidgets {

    /**
     * Resolves a view id by name at runtime through getIdentifier, which returns 0 when no such
     * resource exists; res does the same for any resource type.
     */
    static int vid(Context c, String n) { return c.getResources().getIdentifier(n,"id", c.getPackageName()); }
    static int res(Context c, String t, String n) { return c.getResources().getIdentifier(n, t, c.getPackageName()); }

    static PendingIntent open(Context c) {
        // Every root tap uses request code 4 and the same intent, so all widgets share one
        // PendingIntent, which FLAG_UPDATE_CURRENT refreshes instead of duplicating.
        return PendingIntent.getActivity(c, 4, new Intent(c, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    }

    static void refreshAll(Context c) {
        AppWidgetManager mgr;
        JSONObject d;
        // If the manager or the store load throws, no widget of any kind is refreshed.
        try {
            mgr = AppWidgetManager.getInstance(c);
            d = LecStore.load(c);
        } catch (Throwable e) { return; }
        refreshKind(c, mgr, d, LecWidget.class, 0);
        refreshKind(c, mgr, d, AttWidget.class, 1);
        refreshKind(c, mgr, d, NextWidget.class, 10);
        refreshKind(c, mgr, d, NextNavy.class, 11);
        refreshKind(c, mgr, d, NextGlassL.class, 12);
        refreshKind(c, mgr, d, NextGlassD.class, 13);
    }

    static void refreshKind(Context c, AppWidgetManager mgr, JSONObject d, Class<?> cls, int kind) {
        int[] ids;
        try { ids = mgr.getAppWidgetIds(new ComponentName(c, cls)); } catch (Throwable e) { return; }
        for (int id : ids) {
            try {
                // kind - 10 maps kinds 10..13 to styles 0..3, which index nextLayouts and select
                // the makeBackground style.
                RemoteViews v = kind == 0 ? today(c, d) : (kind == 1 ? buildAttendanceView(c, d) : next(c, d, kind - 10, mgr, id));
                mgr.updateAppWidget(id, v);
            } catch (Throwable e) {
                // The fallback picks the same base layout the kind would use, so a failed build
                // still shows the widget frame and opens the app on tap.
                try {
                    int base = kind == 0 ? res(c,"layout","w_today") : (kind == 1 ? res(c,"layout","w_att") : res(c,"layout", nextLayouts[kind - 10]));
                    RemoteViews v = new RemoteViews(c.getPackageName(), base);
                    v.setOnClickPendingIntent(vid(c,"w_root"), open(c));
                    mgr.updateAppWidget(id, v);
                } catch (Throwable e2) {}
            }
        }
    }

    // أول يوم فيه محاضرات كمان — يرجع [Calendar, JSONArray, daysOffset] أو null
    static Object[] nextDay(JSONObject d, Calendar from) {
        // Checks days 1 through 120 after from, never from itself, and returns the first day that
        // has items. For example, from a Thursday with Friday empty and Saturday holding two
        // lectures, it returns [Saturday, its two items, 2]. Callers cast the three slots in this
        // order.
        for (int i = 1; i <= 120; i++) {
            Calendar x = (Calendar) from.clone();
            x.add(Calendar.DAY_OF_MONTH, i);
            JSONArray it = LecStore.items(d, LecStore.key(x));
            if (it.length() > 0) return new Object[]{x, it, i};
        }
        return null;
    }

    static String dayLabel(Calendar x, int daysOff) {
        // An offset of exactly 1 shows the word for tomorrow; any later day shows its weekday
        // name.
        return daysOff == 1 ? "بكرة" : LecStore.dayName(x);
    }

    // ---------------- Today ----------------
    static RemoteViews today(Context c, JSONObject d) {
        RemoteViews v = new RemoteViews(c.getPackageName(), res(c,"layout","w_today"));
        Calendar now = Calendar.getInstance();
        JSONArray it = LecStore.items(d, LecStore.key(now));
        String lbl = LecStore.dayName(now);
        int nowM = now.get(Calendar.HOUR_OF_DAY)*60 + now.get(Calendar.MINUTE);
        int idx = it.length() == 0 ? -1 : LecStore.pick(it, nowM);

        // لما يخلص اليوم يعرض يوم المحاضرة الجاية وياخده كله (مش ناقصة)
        if (it.length() == 0 || idx < 0) {
            Object[] nd = nextDay(d, now);
            if (nd != null) { it = (JSONArray) nd[1]; lbl = dayLabel((Calendar) nd[0], (int) nd[2]); }
        }
        v.setTextViewText(vid(c,"w_day"), lbl);
        // There are four fixed rows, w_r1..w_r4. Each item is an array holding the time at index
        // 0, the name at 2 and the colour string at 3. Rows past the end of the list are hidden.
        for (int i = 0; i < 4; i++) {
            int rid = vid(c,"w_r"+(i+1));
            if (i < it.length()) {
                JSONArray x = it.optJSONArray(i);
                v.setViewVisibility(rid, android.view.View.VISIBLE);
                v.setTextViewText(vid(c,"w_t"+(i+1)), LecStore.fmt12(x.optString(0)));
                v.setTextViewText(vid(c,"w_n"+(i+1)), x.optString(2));
                // parseColor throws on an empty or malformed string, which leaves the layout's own
                // colour on that bar.
                try { v.setInt(vid(c,"w_b"+(i+1)), "setBackgroundColor", Color.parseColor(x.optString(3))); } catch (Exception ignore) {}
            } else {
                v.setViewVisibility(rid, android.view.View.GONE);
            }
        }
        v.setViewVisibility(vid(c,"w_empty"), it.length()==0 ? android.view.View.VISIBLE : android.view.View.GONE);
        // With six items, four rows are shown and the overflow line reads "+ 2".
        if (it.length() > 4) {
            v.setViewVisibility(vid(c,"w_more"), android.view.View.VISIBLE);
            v.setTextViewText(vid(c,"w_more"), "+ " + (it.length()-4) + " محاضرات كمان");
        } else {
            v.setViewVisibility(vid(c,"w_more"), android.view.View.GONE);
        }
        v.setOnClickPendingIntent(vid(c,"w_root"), open(c));
        return v;
    }

    // ---------------- Attendance ring ----------------
    static RemoteViews buildAttendanceView(Context c, JSONObject d) {
        RemoteViews v = new RemoteViews(c.getPackageName(), res(c,"layout","w_att"));
        JSONObject st = d.optJSONObject("stats");
        // Missing stats gives 0 counts and pct -1, which displays a dash.
        int att = st == null ? 0 : st.optInt("att");
        int abs = st == null ? 0 : st.optInt("abs");
        int pct = st == null ? -1 : st.optInt("pct", -1);
        int un = st == null ? 0 : st.optInt("un");
        // With no attended, absent or un entries, any stored pct is overridden so the ring shows a
        // dash and the no-records subtitle.
        if (att + abs + un == 0) pct = -1;
        Bitmap bmp = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(36); p.setStrokeCap(Paint.Cap.ROUND);
        // The 320px bitmap is inset by 28, so half the 36px stroke (18) still leaves a 10px margin
        // inside the edge.
        RectF r = new RectF(28, 28, 320-28, 320-28);
        p.setColor(Color.parseColor("#EEF2F8")); cv.drawArc(r, 0, 360, false, p);
        // The arc starts at -90 degrees (the top) and sweeps clockwise; pct 75 sweeps 270 degrees.
        // A pct of 0 draws only the grey track.
        if (pct > 0) { p.setColor(Color.parseColor("#2E9E6B")); cv.drawArc(r, -90, 360f*pct/100f, false, p); }
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        t.setColor(Color.parseColor("#1F3A5F")); t.setTextAlign(Paint.Align.CENTER);
        t.setTextSize(78); t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        String pctText = pct < 0 ? "-" : (pct + "%");
        // The baseline is shifted down 27px so the 78px text sits near the vertical centre.
        cv.drawText(pctText, 320/2f, 320/2f + 27, t);
        v.setImageViewBitmap(vid(c,"w_ring"), bmp);
        v.setTextViewText(vid(c,"w_sub"), pct < 0 ? "لسه مفيش تسجيل" : ("حضرت "+att+" • غبت "+abs));
        v.setOnClickPendingIntent(vid(c,"w_root"), open(c));
        return v;
    }

    // ---------------- Next Lecture ----------------
    static final String[] nextLayouts = {"w_next","w_next_navy","w_next_gl","w_next_gd"};

    /** بيولّد خلفية مرسومة حسب الستايل (0-3) واللون، بنسبة شفافية للجلاس.
     *  accent: لو فيه لون محاضرة بيترسم شريط عمودي ملوّن على حافة الكارت؛
     *  0 يعني بدون شريط. للجلاس بتترسم لميعة علوية وحدود فاتحة. */
    static Bitmap makeBackground(Context c, int style, int wpx, int hpx, int accent, int alphaPref) {
        float d = c.getResources().getDisplayMetrics().density;
        float rad = 24 * d;
        float stripW = 8 * d;          // عرض الشريط العمودي على الحافة
        boolean glass = style >= 2;
        // Glass styles clamp the preference to 30..100 and scale it to 0..255, so 60 gives 153.
        // Non-glass styles are fully opaque.
        int a = glass ? Math.max(30, Math.min(100, alphaPref)) * 255 / 100 : 255;
        // Styles 0 and 2 are white; styles 1 and 3 are navy.
        int col = style == 0 ? 0xFFFFFFFF : (style == 2 ? 0xFFFFFFFF : 0xFF1F3A5F);
        Bitmap b = Bitmap.createBitmap(wpx, hpx, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        // طبقة الكارت مقصوصة من اليمين لما يبقى فيه شريط ملوّن
        Bitmap layer = Bitmap.createBitmap(wpx, hpx, Bitmap.Config.ARGB_8888);
        Canvas lc = new Canvas(layer);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rr = new RectF(0, 0, wpx, hpx);
        p.setColor((a << 24) | (col & 0xFFFFFF));
        lc.drawRoundRect(rr, rad, rad, p);
        if (glass) {
            // لميعة علوية خفيفة
            Paint gl = new Paint(Paint.ANTI_ALIAS_FLAG);
            gl.setShader(new android.graphics.LinearGradient(0, 0, 0, hpx*0.45f,
                0x47FFFFFF, 0x00FFFFFF, android.graphics.Shader.TileMode.CLAMP));
            // SRC_ATOP keeps the sheen only on pixels the card already covers, so the rounded
            // corners stay transparent.
            gl.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_ATOP));
            lc.drawRect(rr, gl);
        }
        // Clearing the right strip stops a translucent card from showing through beneath the
        // accent strip drawn later.
        if (accent != 0) { // قص منطقة الشريط من داخل الكارت
            Paint cut = new Paint();
            cut.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
            lc.drawRect(wpx - stripW, 0, wpx, hpx, cut);
        }
        cv.drawBitmap(layer, 0, 0, null);
        // الشريط العمودي على الحافة (لون المحاضرة)
        if (accent != 0) {
            // The strip is drawn as a full rounded card and then erased except its rightmost
            // stripW, so it keeps the card's rounded right corners.
            Bitmap sb = Bitmap.createBitmap(wpx, hpx, Bitmap.Config.ARGB_8888);
            Canvas sc = new Canvas(sb);
            // The accent's alpha is forced opaque whatever parseColor returned.
            Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG); sp.setColor(0xFF000000 | accent);
            sc.drawRoundRect(rr, rad, rad, sp);            // شكل الكارت بلون
            Paint erase = new Paint(); erase.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
            sc.drawRect(0, 0, wpx - stripW, hpx, erase);    // مسح الجزء الأيسر، نسيب الشريط
            cv.drawBitmap(sb, 0, 0, null);
        }
        // حدود لميعة على الجلاس
        if (glass) {
            Paint bd = new Paint(Paint.ANTI_ALIAS_FLAG); bd.setStyle(Paint.Style.STROKE);
            bd.setStrokeWidth(1.5f * d); bd.setColor(style == 2 ? 0x73FFFFFF : 0x59FFFFFF);
            // The border is inset by one density unit so the stroke is not cut off at the bitmap
            // edge.
            cv.drawRoundRect(new RectF(d, d, wpx - d, hpx - d), rad, rad, bd);
        }
        return b;
    }

    static void setBg(Context c, RemoteViews v, AppWidgetManager mgr, int id, int style, int accent) {
        // Any failure here leaves the background image unset and the rest of the view intact.
        try {
            float den = c.getResources().getDisplayMetrics().density;
            Bundle o = mgr.getAppWidgetOptions(id);
            // Width comes from the minimum-width option and height from the maximum-height option;
            // missing values default to 300x110 dp.
            int wdp = o == null ? 0 : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int hdp = o == null ? 0 : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
            if (hdp <= 0) hdp = 110; if (wdp <= 0) wdp = 300;
            int wpx = Math.round(wdp*den), hpx = Math.round(hdp*den);
            // Both sides shrink by 10% until the area is at most 1,200,000 pixels. For example,
            // 1200x1200 (1,440,000) becomes 1080x1080 (1,166,400).
            while ((long) wpx*hpx > 1_200_000L) { wpx = wpx*9/10; hpx = hpx*9/10; } // صغّر الرسمة لحد ما المساحة تبقى في الحدود
            // Per-widget transparency is read from prefs "wop" under "w"+id, defaulting to 60 for
            // light glass and 55 for dark glass.
            int alphaPref = style >= 2 ? c.getSharedPreferences("wop",Context.MODE_PRIVATE).getInt("w"+id, style==2?60:55) : 100;
            Bitmap bg = makeBackground(c, style, wpx, hpx, accent, alphaPref);
            v.setImageViewBitmap(vid(c,"w_bgi"), bg);
        } catch (Throwable e) {}
    }

    // وضع كارت مدمج: الوقت واحد في النص (يوم بإسمه + بكرة)
    static void compact(Context c, RemoteViews v) {
        // next() calls this first, and only the running-lecture path undoes it.
        v.setViewVisibility(vid(c,"w_nt"), android.view.View.VISIBLE);
        v.setViewVisibility(vid(c,"w_nt2"), android.view.View.GONE);
        v.setViewVisibility(vid(c,"w_brow"), android.view.View.GONE);
    }

    static RemoteViews next(Context c, JSONObject d, int style, AppWidgetManager mgr, int id) {
        RemoteViews v = new RemoteViews(c.getPackageName(), res(c,"layout", nextLayouts[style]));
        Calendar now = Calendar.getInstance();
        String k = LecStore.key(now);
        int nowM = now.get(Calendar.HOUR_OF_DAY)*60 + now.get(Calendar.MINUTE);
        JSONArray it = LecStore.items(d, k);
        int idx = LecStore.pick(it, nowM);
        int bid = vid(c,"w_btn"), qid = vid(c,"w_q");
        v.setOnClickPendingIntent(vid(c,"w_root"), open(c));
        compact(c, v);

        // This path always paints the background without an accent strip.
        if (idx < 0) { // خلصت اللي النهارده → يوم المحاضرة الجاية (لو مختلف يوضح يومها)
            Object[] nd = nextDay(d, now);
            if (nd != null) {
                JSONArray ndIt = (JSONArray) nd[1];
                JSONArray x = ndIt.optJSONArray(0);
                String lbl = dayLabel((Calendar) nd[0], (int) nd[2]);
                String tm = LecStore.fmt12(x.optString(0));
                StringBuilder sb = new StringBuilder(tm);
                // A day with three lectures shows the first lecture's time followed by "+2".
                if (ndIt.length() > 1) sb.append("  +").append(ndIt.length()-1);
                v.setTextViewText(vid(c,"w_nl"), lbl);
                v.setTextViewText(vid(c,"w_nn"), x.optString(2));
                v.setTextViewText(vid(c,"w_nt"), sb.toString());
            } else {
                // With no lecture day found within 120 days, the label depends on whether today
                // had any lectures at all.
                v.setTextViewText(vid(c,"w_nl"), it.length()==0 ? "النهارده" : "خلصت");
                v.setTextViewText(vid(c,"w_nn"), it.length()==0 ? "مفيش محاضرات" : "محاضرات النهارده");
                v.setTextViewText(vid(c,"w_nt"), "");
            }
            setBg(c, v, mgr, id, style, 0);
            return v;
        }
        JSONArray x = it.optJSONArray(idx);
        String t = x.optString(0), name = x.optString(2);
        // A lecture counts as running once its start minute is at or before now. Item index 6 set
        // to 1 marks attendance as already recorded.
        boolean running = LecStore.mins(t) <= nowM;
        boolean done = x.optInt(6, 0) == 1;
        v.setTextViewText(vid(c,"w_nl"), running ? "دلوقتي" : "الجاية");
        v.setTextViewText(vid(c,"w_nn"), name);
        v.setTextViewText(vid(c,"w_nt"), LecStore.fmt12(t));

        // An upcoming lecture gets no button row and no accent strip.
        if (!running) { setBg(c, v, mgr, id, style, 0); return v; } // لسه مبدأتش: بدون زر تحضير

        v.setTextViewText(vid(c,"w_nt2"), LecStore.fmt12(t));
        v.setViewVisibility(vid(c,"w_nt"), android.view.View.GONE);
        v.setViewVisibility(vid(c,"w_nt2"), android.view.View.VISIBLE);
        v.setViewVisibility(vid(c,"w_brow"), android.view.View.VISIBLE);
        if (done) {
            v.setTextViewText(bid, "تم التسجيل");
            v.setTextColor(bid, Color.parseColor("#1D7A4F"));
            v.setInt(bid, "setBackgroundResource", res(c,"drawable","w_btn_done"));
        } else {
            v.setTextViewText(bid, "سجّل حضور");
            v.setTextColor(bid, 0xFFFFFFFF);
            v.setInt(bid, "setBackgroundResource", res(c,"drawable","w_btn_on"));
            // The broadcast to LecReceiver carries action jz.MARK, the lecture id from index 5,
            // and today's key.
            v.setOnClickPendingIntent(bid, PendingIntent.getBroadcast(c, 5,
                new Intent(c, LecReceiver.class).setAction("jz.MARK").putExtra("id", x.optString(5)).putExtra("key", k),
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        }
        Intent qi = new Intent(c, QuickAdd.class).putExtra("sid", x.optString(5)).putExtra("name", x.optString(2)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // PendingIntent matching ignores extras, so the per-lecture data URI is what gives each
        // lecture its own intent under the shared request code 6.
        qi.setData(Uri.parse("jz://quick/" + x.optString(5)));
        v.setOnClickPendingIntent(qid, PendingIntent.getActivity(c, 6, qi,
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        // A colour that fails to parse leaves acc at 0, which makeBackground reads as no strip.
        int acc = 0; try { acc = Color.parseColor(x.optString(3)); } catch (Exception e) {}
        setBg(c, v, mgr, id, style, acc);
        return v;
    }
}
