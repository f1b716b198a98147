/*
 * Sets one home-screen widget's background opacity. onCreate reads the widget id from the
 * launching intent and shows a seek bar covering 30 to 100 percent, with a title that updates
 * live. On OK, the value is stored in the "wop" preferences under "w" plus the id,
 * LecWidgets.refreshAll is called, and the id is returned with RESULT_OK. Closing any other way
 * leaves RESULT_CANCELED.
 */
package com.jalveno.jz;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** شاشة بسيطة تطلع لما يحطوا ودجت: شريط شفافية + زر "تمام". يحفظ ويحدّث الودجات. */
public class WidgetConfig extends Activity {

    /**
     * Zero means no id was supplied, and onCreate then finishes at once.
     */
    int widgetId = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED); // الافتراضي لو سكّر — ما يتضاف شي

        Intent i = getIntent();
        if (i != null && i.getExtras() != null) widgetId = i.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if (widgetId == 0) { finish(); return; }

        // Density is truncated to an int, so 2.75 gives 2 and the paddings scale in whole
        // multiples.
        final int d = (int) getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(d * 22, d * 20, d * 22, d * 18);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        final TextView title = new TextView(this);
        title.setTextSize(17); title.setTextColor(Color.parseColor("#1F3A5F")); title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(Gravity.START);
        title.setTextDirection(View.TEXT_DIRECTION_RTL);

        final SeekBar seek = new SeekBar(this);
        seek.setMax(70); // 30..100
        // Progress 0..70 is offset by 30. The stored value is clamped first, so a stored 20 shows
        // as 30, and the default 60 gives progress 30.
        int cur = Math.max(30, Math.min(100, getSharedPreferences("wop", MODE_PRIVATE).getInt("w" + widgetId, 60)));
        seek.setProgress(cur - 30);
        title.setText("شفافية الخلفية: " + (seek.getProgress() + 30) + "%");
        TextView hint = new TextView(this);
        hint.setTextSize(13); hint.setTextColor(Color.parseColor("#667791"));
        hint.setText("الكلام والزرارين بيفضلوا واضحين. الأقل = أشفّ.");
        hint.setTextDirection(View.TEXT_DIRECTION_RTL);
        hint.setGravity(Gravity.START);

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Uses the same +30 offset as the saved value.
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) { title.setText("شفافية الخلفية: " + (p + 30) + "%"); }
            @Override public void onStartTrackingTouch(SeekBar sb) {} @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        Button ok = new Button(this);
        ok.setText("تمام");
        ok.setTextColor(Color.WHITE);
        ok.setBackgroundColor(Color.parseColor("#F26B3A"));
        ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // commit writes before returning, so refreshAll runs after the new value, progress
            // plus 30, is saved.
            getSharedPreferences("wop", MODE_PRIVATE).edit().putInt("w" + widgetId, seek.getProgress() + 30).commit();
            LecWidgets.refreshAll(WidgetConfig.this);
            Intent res = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, res); finish();
        }});

        root.addView(title); root.addView(seek); root.addView(hint);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = d * 14;
        root.addView(ok, lp);
        setContentView(root);
    }
}
