/*
 * Shows a small dialog-sized form for attaching a task to the next lecture of one subject.
 * onCreate reads the subject id and name from the intent, asks LecStore for that subject's next
 * lecture date and builds the whole layout in code. The three chips write the chosen kind into the
 * shared field kind and repaint through paint(). Saving checks the kind, then the text, then the
 * date, and only when all three are present calls LecStore.addTask and closes the activity.
 */
package com.jalveno.jz;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class QuickAdd extends Activity {
    /**
     * Empty until a chip is tapped, so no chip starts highlighted and save refuses to go on; after
     * a tap it always holds one of the entries of kinds.
     */
    String kind = "";
    final String[] kinds = new String[]{"تكليف", "تحضير", "امتحان"};
    /**
     * Filled by onCreate's chip loop with one view per kinds index; paint() reads all three, so it
     * can only run after that loop.
     */
    TextView[] chips = new TextView[3];

    /**
     * Gives each chip a new rounded background, dark with white text when its label equals kind
     * and light otherwise, so at most one chip looks selected.
     */
    void paint() {
        for (int i = 0; i < 3; i++) {
            boolean sel = kinds[i].equals(kind);
            GradientDrawable g = new GradientDrawable();
            g.setCornerRadius(60);
            g.setColor(Color.parseColor(sel ? "#1F3A5F" : "#EEF2F8"));
            chips[i].setBackground(g);
            chips[i].setTextColor(sel ? Color.WHITE : Color.parseColor("#1F3A5F"));
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        final String sid = getIntent().getStringExtra("sid");
        final String name = getIntent().getStringExtra("name");
        // A null sid yields an empty string here and the activity then closes; nextOcc's result
        // may also be null or not a date, and both lead to the no-lecture text and block saving.
        String nd = sid == null ? "" : LecStore.nextOcc(LecStore.load(this), sid, Calendar.getInstance());
        if (sid == null) {
            finish();
            return;
        }
        // Whole-number scale for the paddings and margins below; the cast truncates, so a density
        // of 2.75 gives 2.
        final int d = (int) getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20 * d, 18 * d, 20 * d, 16 * d);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView t = new TextView(this);
        t.setText("مطلوب لـ " + name);
        t.setTextSize(18);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(Color.parseColor("#1F3A5F"));
        t.setGravity(Gravity.START);
        t.setTextDirection(View.TEXT_DIRECTION_RTL);
        final TextView info = new TextView(this);
        info.setTextSize(13);
        info.setTextColor(Color.parseColor("#667791"));
        info.setGravity(Gravity.START);
        info.setTextDirection(View.TEXT_DIRECTION_RTL);
        String pretty = "";
        // Only a ten-character value is parsed, reading characters 0-3 as year, 5-6 as month and
        // 8-9 as day.
        if (nd != null && nd.length() == 10) {
            try {
                Calendar c = Calendar.getInstance();
                // Calendar months are zero-based, so a month field of 03 is set as 2.
                c.set(Integer.parseInt(nd.substring(0, 4)), Integer.parseInt(nd.substring(5, 7)) - 1, Integer.parseInt(nd.substring(8, 10)));
                pretty = LecStore.dayName(c) + " " + nd;
            } catch (Exception e) {
                // A ten-character value that fails to parse is still shown as is, without a
                // weekday name.
                pretty = nd;
            }
        }
        info.setText(pretty.length() > 0 ? "للمحاضرة الجاية: " + pretty : "مفيش محاضرة جاية للمادة دي");
        LinearLayout chipRow = new LinearLayout(this);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);
        chipRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int i = 0; i < 3; i++) {
            // A final copy of i, because the anonymous listener can only capture final locals.
            final int idx = i;
            TextView c = new TextView(this);
            c.setText(kinds[i]);
            c.setTextSize(14);
            c.setPadding(14 * d, 8 * d, 14 * d, 8 * d);
            c.setGravity(Gravity.CENTER);
            c.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    kind = kinds[idx];
                    paint();
                }
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMarginEnd(8 * d);
            chipRow.addView(c, p);
            chips[i] = c;
        }
        // First paint runs with kind empty, so every chip gets the unselected look.
        paint();
        final EditText in = new EditText(this);
        in.setHint("اكتب المطلوب");
        in.setTextDirection(View.TEXT_DIRECTION_RTL);
        in.setGravity(Gravity.START);
        in.setSingleLine(false);
        in.setMinLines(2);
        LinearLayout br = new LinearLayout(this);
        br.setOrientation(LinearLayout.HORIZONTAL);
        br.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button save = new Button(this);
        save.setText("حفظ");
        save.setTextColor(Color.WHITE);
        save.setBackgroundColor(Color.parseColor("#F26B3A"));
        Button cancel = new Button(this);
        cancel.setText("إلغاء");
        // Final copy for the save listener; a null date becomes empty so the length check there
        // covers both cases.
        final String dateFinal = nd == null ? "" : nd;
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (kind.length() == 0) {
                    Toast.makeText(QuickAdd.this, "اختار النوع", Toast.LENGTH_SHORT).show();
                    return;
                }
                String t = in.getText().toString().trim();
                if (t.length() == 0) {
                    Toast.makeText(QuickAdd.this, "اكتب المطلوب", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (dateFinal.length() == 0) {
                    Toast.makeText(QuickAdd.this, "مفيش محاضرة جاية للمادة دي", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reached only when a kind, non-blank trimmed text and a date are all present.
                LecStore.addTask(QuickAdd.this, sid, dateFinal, kind, t);
                Toast.makeText(QuickAdd.this, "اتحفظ", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        pa.setMarginEnd(8 * d);
        br.addView(save, pa);
        br.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(t);
        root.addView(info);
        LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pr.topMargin = 12 * d;
        root.addView(chipRow, pr);
        LinearLayout.LayoutParams pi = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pi.topMargin = 8 * d;
        root.addView(in, pi);
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pb.topMargin = 10 * d;
        root.addView(br, pb);
        setContentView(root);
        // Sizes the window to 92% of the screen width, 993 px on a 1080 px wide screen, with the
        // height fitting the content.
        getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
