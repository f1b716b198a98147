/*
 * Runs the alarm screen. onCreate reads the label, sound and snooze minutes from the launching
 * intent, lets the window show over the lock screen, and builds the right-to-left layout in code.
 * It then starts a looping alarm sound, a repeating vibration and a two-minute timer. Every way
 * out (stop, snooze, back key, timer) goes through stopAll. The done flag makes teardown happen
 * once, and onDestroy repeats the sound and vibration teardown under that same flag.
 */
package com.jalveno.jz;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

/** Fullscreen alarm-ringing screen: shows label + clock, stop/snooze buttons. Shown over the lockscreen. */
public class RingActivity extends Activity {

    MediaPlayer mediaPlayer; Vibrator vibrator;
    /**
     * done turns true on the first teardown; after that, a late call such as the timer firing
     * after stop returns at once. sound defaults to "jz", which takes the bundled-file branch;
     * only "sys" selects a system tone.
     */
    Handler handler = new Handler(); String label = "", sound = "jz"; int snoozeMinutes = 5; boolean done = false;

    TextView createTextView(String t, int sp, int color, Typeface tf) {
        TextView tv = new TextView(this); tv.setText(t); tv.setTextSize(sp); tv.setTextColor(color); tv.setGravity(Gravity.CENTER);
        if (tf != null) tv.setTypeface(tf); return tv;
    }

    View createButton(String t, int bg, int fg, Typeface tf, View.OnClickListener cl) {
        TextView b = createTextView(t, 18, fg, tf); b.setPadding(0, 36, 0, 36);
        GradientDrawable gd = new GradientDrawable(); gd.setColor(bg); gd.setCornerRadius(80);
        b.setBackground(gd); b.setOnClickListener(cl); return b;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowWhenLocked and setTurnScreenOn exist from API 27, so older versions get the same
        // effect through window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else { getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // A missing label becomes empty so the length check below can skip that row. A missing sn
        // extra means 5 minutes, and a value of 0 or less hides the snooze button.
        label = getIntent().getStringExtra("label"); if (label == null) label = "";
        String s = getIntent().getStringExtra("sound"); if (s != null) sound = s;
        snoozeMinutes = getIntent().getIntExtra("sn", 5);

        // If the font asset fails to load, cairo stays null and createTextView keeps the default
        // typeface.
        Typeface cairo = null; try { cairo = Typeface.createFromAsset(getAssets(), "Cairo.ttf"); } catch (Exception ignored) {}

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(60, 140, 60, 80);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF14233E, 0xFF1F3A5F, 0xFF2B7BB9}));
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // لوقو التطبيق داخل دائرة.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(360, 360); lp.setMargins(0, 0, 0, 30);
        Logo logo = new Logo(this); logo.setLayoutParams(lp);
        root.addView(logo);

        TextView appName = createTextView("جاهز؟", 56, 0xFFFFFFFF, cairo); appName.setTypeface(cairo, Typeface.BOLD);
        root.addView(appName);
        // شريط برتقالي تحت الاسم مع هامش سفلي.
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(280, 14); ulp.setMargins(0, 0, 0, 40);
        Under under = new Under(this); under.setLayoutParams(ulp);
        root.addView(under);

        if (label.length() > 0) root.addView(createTextView(label, 20, 0xCCFFFFFF, cairo));

        // Converts to 12-hour form: hour 0 becomes 12 and 13 becomes 1, and minutes below ten get
        // a leading zero, so 13:07 shows as 1:07. The AM/PM marker goes on the date line instead.
        Calendar c = Calendar.getInstance(); int hr24 = c.get(Calendar.HOUR_OF_DAY), mn = c.get(Calendar.MINUTE); int hr12 = hr24 % 12; if (hr12 == 0) hr12 = 12;
        TextView timeTv = createTextView(hr12 + ":" + (mn < 10 ? "0" : "") + mn, 84, 0xFFFFFFFF, cairo);
        // LTR keeps the hours before the minutes inside the RTL root.
        timeTv.setTypeface(cairo, Typeface.BOLD); timeTv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); root.addView(timeTv);

        // Index 0 is empty because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7. Calendar.MONTH
        // is zero-based, so ms needs no padding.
        String[] ds = {"", "الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"};
        String[] ms = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};
        String dateStr = (hr24 < 12 ? "ص" : "م") + " • " + ds[c.get(Calendar.DAY_OF_WEEK)] + "، " + c.get(Calendar.DAY_OF_MONTH) + " " + ms[c.get(Calendar.MONTH)];
        root.addView(createTextView(dateStr, 18, 0xCCFFFFFF, cairo));

        // مساحة مرنة تدفع الأزرار لأسفل الشاشة.
        View spacer = new View(this); LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(1, 0, 1f); root.addView(spacer, slp);

        // الأزرار: صف أفقي في أسفل الصفحة. على اليمين "إيقاف" ثم "غفوة" (RTL).
        LinearLayout bottomRow = new LinearLayout(this); bottomRow.setOrientation(LinearLayout.HORIZONTAL); bottomRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        View stopBtn = createButton("إيقاف", 0xFFF26B3A, 0xFFFFFFFF, cairo, new View.OnClickListener() { @Override public void onClick(View v) { stopAll(); } });
        // Zero width with weight 1 splits the row equally between the buttons; when snooze is
        // hidden, stop takes the full width.
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); stp.setMargins(10, 0, 10, 0); bottomRow.addView(stopBtn, stp);
        // زر الغفوة
        if (snoozeMinutes > 0) {
            // Passes label, minutes and sound to AlarmRing.snooze, then tears down this ring
            // through stopAll.
            View snoozeBtn = createButton("غفوة " + snoozeMinutes + " دقايق", 0x33FFFFFF, 0xFFFFFFFF, cairo, new View.OnClickListener() { @Override public void onClick(View v) { AlarmRing.snooze(RingActivity.this, label, snoozeMinutes, sound); stopAll(); } });
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); sp.setMargins(10, 0, 10, 0); bottomRow.addView(snoozeBtn, sp);
        }
        root.addView(bottomRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // صوت المنبّه
        try { mediaPlayer = new MediaPlayer();
            // The sys branch uses the default alarm URI and falls back to the default ringtone if
            // none is set. Any other value plays the bundled ring.wav, copied once into the cache
            // directory so it can be given as a file path. A failed copy deletes the partial file
            // and rethrows, so the next ring retries the copy.
            if ("sys".equals(sound)) { Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM); if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE); mediaPlayer.setDataSource(this, u); }
            else { File f = new File(getCacheDir(), "ring.wav"); if (!f.exists()) { try (InputStream is = getAssets().open("ring.wav"); FileOutputStream fos = new FileOutputStream(f)) { byte[] b = new byte[8192]; int r; while ((r = is.read(b)) > 0) fos.write(b, 0, r); } catch (Exception e) { f.delete(); throw e; } } mediaPlayer.setDataSource(f.getAbsolutePath()); }
            // Audio attributes are set before prepare so playback goes to the alarm stream.
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // Any failure in this block is swallowed, leaving the screen up but silent.
            mediaPlayer.setLooping(true); mediaPlayer.prepare(); mediaPlayer.start();
        } catch (Exception ignored) {}
        // Pattern {0, 700, 500} with repeat index 0 means: start at once, vibrate 700 ms, pause
        // 500 ms, then loop until cancel.
        try { vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE); vibrator.vibrate(new long[]{0, 700, 500}, 0); } catch (Exception ignored) {}
        // إيقاف تلقائي بعد دقيقتين
        handler.postDelayed(new Runnable() { @Override public void run() { stopAll(); } }, 120000);
    }

    /**
     * Stops and releases the player, cancels vibration, removes notification 7001 and finishes.
     * Each step has its own try so one failure does not skip the rest.
     */
    void stopAll() { if (done) return; done = true; try { if (mediaPlayer != null) { mediaPlayer.stop(); mediaPlayer.release(); } } catch (Exception ignored) {} try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {} try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(7001); } catch (Exception ignored) {} finish(); }

    /** زر الرجوع: نعتبره مثل الإيقاف. */
    @Override public void onBackPressed() { stopAll(); }

    /**
     * Covers destruction that did not go through stopAll: the player and vibrator are torn down
     * the same way, but the notification is left in place.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (!done) { done = true; try { if (mediaPlayer != null) { mediaPlayer.stop(); mediaPlayer.release(); } } catch (Exception ignored) {} try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {} } }

    /**
     * Draws the emblem scaled to the view. Every coordinate and stroke width is a fraction of r,
     * which is 96% of half the shorter side so the rim stays inside the bounds. At the 360×360
     * size used above, r is 172.8 and the rim stroke is about 5.2 px.
     */
    static class Logo extends View {
        Logo(Context c) { super(c); }
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            float r = Math.min(w, h) / 2f * 0.96f;

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xFF1F3A5F); canvas.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(r * 0.03f); p.setColor(0xFFE8EEF8); canvas.drawCircle(cx, cy, r, p);

            // خط عمودي أبيض مع سهمين فوقه وتحته داخل الدائرة.
            p.setStrokeWidth(r * 0.075f); p.setColor(0xFFFFFFFF); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawLine(cx, cy - r * 0.20f, cx, cy + r * 0.20f, p);
            Path up = new Path(); up.moveTo(cx - r * 0.30f, cy - r * 0.50f); up.lineTo(cx, cy - r * 0.20f); up.lineTo(cx + r * 0.30f, cy - r * 0.50f); canvas.drawPath(up, p);
            Path dn = new Path(); dn.moveTo(cx - r * 0.20f, cy + r * 0.62f); dn.lineTo(cx, cy + r * 0.20f); dn.lineTo(cx + r * 0.20f, cy + r * 0.62f); canvas.drawPath(dn, p);
            // نقطة برتقالية فوق المركز
            p.setStyle(Paint.Style.FILL); p.setColor(0xFFF26B3A); canvas.drawCircle(cx, cy - r * 0.36f, r * 0.12f, p);
        }
    }

    // شريط برتقالي سميك تحت الاسم
    static class Under extends View {
        Under(Context c) { super(c); }
        /**
         * Stroke width equals the view height and caps are round, so the line is inset by half the
         * height at each end. For the 280×14 bar, mid is 7 and the line runs from 7 to 273, with
         * the caps filling out to 0 and 280.
         */
        @Override protected void onDraw(Canvas canvas) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(0xFFF26B3A); p.setStrokeWidth(getHeight()); p.setStrokeCap(Paint.Cap.ROUND);
            float mid = getHeight() / 2f; canvas.drawLine(mid, mid, getWidth() - mid, mid, p);
        }
    }
}
