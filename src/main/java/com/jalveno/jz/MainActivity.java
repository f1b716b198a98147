/*
 * Builds the whole screen in code: an account line with sign-in, sign-out and delete buttons, two
 * editable JSON boxes for the stored schedule and the alarm list, and a list of course files
 * copied into FileShare's folder. Each box is parsed as JSON before it is stored, and the matching
 * scheduling and widget-refresh calls then run again. onResume first merges QuickAdd's queued
 * tasks into the stored schedule and only then reloads the schedule box, so the box shows the
 * merged tasks. It also reports how many widget marks LecStore.takePending handed over. Picked
 * files come back through onActivityResult, are copied under a time-stamped name, and the list is
 * rebuilt.
 */
package com.jalveno.jz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main screen: the account line, the schedule and alarms as editable JSON, and the course files.
 */
public class MainActivity extends Activity {
    /**
     * Shown whenever no account is signed in; the sign-out and delete handlers and the shared
     * sign-in callback all fall back to it, and MainActivityTest compares against it.
     */
    static final String NO_ACCOUNT = "مش داخل بحساب";
    /**
     * Request code for the file picker; onActivityResult ignores results carrying any other code.
     */
    static final int PICK = 7;
    TextView account;
    EditText state, alarms;
    LinearLayout files;
    /**
     * Screen density truncated to an int and used as the dp multiplier for every margin and
     * padding, so with a density of 3.0 a margin of 6 becomes 18 px. It is set in onCreate before
     * the first call to add; until then it is 0 and every margin would be 0.
     */
    int d;
    /**
     * Version name handed to every GSign.run call; it stays empty if the package lookup throws.
     */
    String ver = "";

    /**
     * Shared sign-in callback: only status "ok" shows name and email joined by a bullet, and every
     * other status puts back NO_ACCOUNT. The startup check uses it directly, and the sign-in
     * button wraps it to add a toast on "err".
     */
    final GSign.Done signed = new GSign.Done() {
        public void on(String status, String name, String email) {
            account.setText("ok".equals(status) ? name + " • " + email : NO_ACCOUNT);
        }
    };

    /**
     * Text size is in sp, and color is a hex string for Color.parseColor, which throws on a
     * malformed value; labels run right to left.
     */
    TextView text(String t, int sp, String color) {
        TextView v = new TextView(this);
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(Color.parseColor(color));
        v.setGravity(Gravity.START);
        v.setTextDirection(View.TEXT_DIRECTION_RTL);
        return v;
    }

    Button button(String t, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(t);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(Color.parseColor("#F26B3A"));
        b.setOnClickListener(l);
        return b;
    }

    /**
     * Adds v at full width with a top margin of top dp, scaled by d.
     */
    void add(LinearLayout root, View v, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = top * d;
        root.addView(v, p);
    }

    /** A titled JSON box with its save button. */
    EditText section(LinearLayout root, String title, View.OnClickListener save) {
        // Lays out title, box and save button in that order; MainActivityTest.save finds the
        // button as the child right after the box, so nothing may be inserted between them.
        add(root, text(title, 17, "#1F3A5F"), 18);
        EditText e = new EditText(this);
        e.setSingleLine(false);
        e.setMinLines(4);
        e.setGravity(Gravity.START | Gravity.TOP);
        // The JSON is written left to right even though the rest of the screen is right to left.
        e.setTextDirection(View.TEXT_DIRECTION_LTR);
        e.setTextSize(13);
        add(root, e, 6);
        add(root, button("حفظ", save), 6);
        return e;
    }

    void toast(String t) {
        Toast.makeText(this, t, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Set the app going as BootReceiver does.
        LecAlarm.schedule(this);
        AlarmRing.schedule(this);
        LecWidgets.refreshAll(this);
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request, as do devices that already granted it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
        // A failed lookup leaves ver as the empty string.
        try {
            ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        d = (int) getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(18 * d, 18 * d, 18 * d, 18 * d);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView title = text("جاهز؟", 24, "#1F3A5F");
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);

        account = text(NO_ACCOUNT, 14, "#667791");
        add(root, account, 8);
        LinearLayout row = new LinearLayout(this);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button in = button("دخول بجوجل", new View.OnClickListener() {
            public void onClick(View v) {
                GSign.run(MainActivity.this, false, ver, new GSign.Done() {
                    public void on(String status, String name, String email) {
                        signed.on(status, name, email);
                        if ("err".equals(status)) toast("الدخول منفعش");
                    }
                });
            }
        });
        Button out = button("خروج", new View.OnClickListener() {
            public void onClick(View v) {
                GSign.signOut(MainActivity.this);
                account.setText(NO_ACCOUNT);
            }
        });
        Button del = button("امسح حسابي", new View.OnClickListener() {
            public void onClick(View v) {
                GSign.delete(MainActivity.this, new GSign.Done() {
                    public void on(String status, String name, String email) {
                        if ("ok".equals(status)) {
                            account.setText(NO_ACCOUNT);
                            toast("الحساب اتمسح");
                        } else toast("cancel".equals(status) ? "اتلغى" : "الحذف منفعش");
                    }
                });
            }
        });
        // Zero width with weight 1 gives each of the three buttons an equal third of the row; the
        // end margin spaces them, and in a right-to-left row the end is on the left.
        for (Button x : new Button[]{in, out, del}) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            p.setMarginEnd(6 * d);
            row.addView(x, p);
        }
        add(root, row, 6);

        state = section(root, "الجدول", new View.OnClickListener() {
            public void onClick(View v) {
                saveState();
            }
        });
        alarms = section(root, "المنبهات", new View.OnClickListener() {
            public void onClick(View v) {
                saveAlarms();
            }
        });
        // Only the alarms box is filled here; the schedule box is filled in onResume, which runs
        // after onCreate and again each time the screen comes back.
        alarms.setText(AlarmRing.get(this));

        add(root, text("الملفات", 17, "#1F3A5F"), 18);
        add(root, button("إضافة ملف", new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/*"}), PICK);
            }
        }), 6);
        files = new LinearLayout(this);
        files.setOrientation(LinearLayout.VERTICAL);
        add(root, files, 6);
        // files must already exist and be attached before listFiles fills it.
        listFiles();

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.parseColor("#F4F6FA"));
        sv.addView(root);
        setContentView(sv);
        // Startup sign-in check with the plain callback, so unlike the button it shows no failure
        // toast; it runs after setContentView, so the account line it updates is already on
        // screen.
        GSign.run(this, true, ver, signed);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tasks are merged before the schedule box is reloaded below; in the other order the box
        // would miss the new tasks until the next resume.
        takeTasks();
        try {
            // Unparsable pending data is skipped silently; with two marks queued, n is 2 and the
            // toast reports 2.
            int n = new JSONArray(LecStore.takePending(this)).length();
            if (n > 0) toast("اتسجل حضور " + n + " من الودجت");
        } catch (Exception e) {
        }
        try {
            // Overwrites the box on every resume, including any unsaved edits; toString(2) indents
            // nested values by two spaces.
            state.setText(LecStore.load(this).toString(2));
        } catch (Exception e) {
        }
        // GSign.beat runs on a fresh thread on every resume, off the main thread.
        new Thread(new Runnable() {
            public void run() {
                GSign.beat();
            }
        }).start();
    }

    /** QuickAdd's queue becomes state tasks {d, n, k, t}, then is acknowledged. */
    void takeTasks() {
        try {
            // Peek rather than take: the queue is cleared only by ackTasks at the end, so an
            // exception anywhere before that leaves every entry to be taken on the next resume.
            JSONArray q = new JSONArray(LecStore.peekTasks(this));
            if (q.length() == 0) return;
            JSONObject st = LecStore.load(this);
            JSONArray tasks = st.optJSONArray("tasks");
            // A state without a tasks array gets an empty one attached before entries are
            // appended.
            if (tasks == null) {
                tasks = new JSONArray();
                st.put("tasks", tasks);
            }
            JSONArray ids = new JSONArray();
            for (int i = 0; i < q.length(); i++) {
                JSONObject t = q.getJSONObject(i);
                String date = t.optString("date"), name = "";
                // The lecture name is looked up among that date's entries: index 5 of each lecture
                // array is compared with the task's sub, and index 2 supplies the name. The last
                // match wins, and no match leaves the name empty; a task with sub s1 on a day
                // holding Fx.lec("s1", …) takes that row's index 2 string.
                JSONArray day = LecStore.items(st, date);
                for (int j = 0; j < day.length(); j++) {
                    JSONArray x = day.optJSONArray(j);
                    if (x != null && t.optString("sub").equals(x.optString(5))) name = x.optString(2);
                }
                tasks.put(new JSONObject().put("d", date).put("n", name).put("k", t.optString("kind")).put("t", t.optString("text")));
                ids.put(t.optString("id"));
            }
            // Saving comes before acknowledging, so an exception while saving leaves the queue
            // intact for the next try.
            LecStore.save(this, st.toString());
            LecStore.ackTasks(this, ids.toString());
        } catch (Exception e) {
        }
    }

    void saveState() {
        JSONObject st;
        try {
            // Only a JSON object passes; text such as [1] throws here, and nothing is stored.
            st = new JSONObject(state.getText().toString());
        } catch (Exception e) {
            toast("الجدول مش JSON سليم");
            return;
        }
        // The parsed object is serialized again, so indentation typed into the box is not kept.
        LecStore.save(this, st.toString());
        // Rescheduling and the widget refresh follow the save, so they work from the new schedule.
        LecAlarm.schedule(this);
        LecWidgets.refreshAll(this);
        toast("الجدول اتحفظ");
    }

    void saveAlarms() {
        String j = alarms.getText().toString();
        try {
            // Parsed only to check that it is an array; a lone object such as {"h":7} is rejected.
            new JSONArray(j);
        } catch (Exception e) {
            toast("المنبهات مش JSON سليم");
            return;
        }
        // Unlike saveState, the text is stored exactly as typed, and the alarms are then scheduled
        // from it.
        AlarmRing.save(this, j);
        AlarmRing.schedule(this);
        toast("المنبهات اتحفظت");
    }

    /** Each file is shown by its name after the first "_", as FileShare.query shows it. */
    void listFiles() {
        // Rebuilt from scratch on each call, so calling it again after a copy shows the new file
        // without duplicating the others.
        files.removeAllViews();
        File[] all = FileShare.dir(this).listFiles();
        // File.listFiles returns null when the folder cannot be listed, and the list then stays
        // empty.
        if (all == null) return;
        // Sorted by name; names written by onActivityResult start with the time of adding, so they
        // come oldest first while those times have the same number of digits.
        Arrays.sort(all);
        for (File f : all) {
            final String n = f.getName();
            // Drops everything up to the first underscore, so 12_notes.pdf shows as notes.pdf; a
            // name with no underscore gives indexOf -1 and is shown whole.
            final String shown = n.substring(n.indexOf('_') + 1);
            TextView t = text(shown, 15, "#1F3A5F");
            t.setPadding(0, 10 * d, 0, 10 * d);
            t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The reader gets the stored name and the shown name; img is true for anything
                    // not ending in .pdf in any letter case, so notes.PDF opens as a PDF.
                    startActivity(new Intent(MainActivity.this, ReaderActivity.class).putExtra("f", n)
                            .putExtra("name", shown).putExtra("img", !shown.toLowerCase().endsWith(".pdf")));
                }
            });
            files.addView(t);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other request codes, cancelled picks and results without a URI.
        if (req != PICK || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri u = data.getData();
        // Fallback name; a non-null DISPLAY_NAME from the provider replaces it, and a failed query
        // keeps it.
        String name = u.getLastPathSegment();
        try {
            Cursor c = getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                if (c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
                c.close();
            }
        } catch (Exception e) {
        }
        // The time prefix keeps two picks of the same name apart, and it is the part that
        // listFiles strips before showing the name.
        File f = new File(FileShare.dir(this), System.currentTimeMillis() + "_" + name);
        // Both streams close when the block ends; the copy goes in 8192-byte chunks until read
        // stops returning bytes.
        try (InputStream in = getContentResolver().openInputStream(u); FileOutputStream out = new FileOutputStream(f)) {
            byte[] b = new byte[8192];
            int r;
            while ((r = in.read(b)) > 0) out.write(b, 0, r);
        } catch (Exception e) {
            // A file cut short by the failure is not kept.
            f.delete();
            toast("مش قادر أضيف الملف ده");
            return;
        }
        listFiles();
    }
}
