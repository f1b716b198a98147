/*
 * Robolectric tests that deliver an alarm intent straight to AlarmReceiver and drive the ring
 * screen it starts. setUp moves the default time zone so that it is about noon, and registers a
 * ten-minute sound file with the media player shadow. ring builds the same PendingIntent that
 * AlarmRing makes, fires it, opens RingActivity from the next started activity and idles the
 * looper. assertStopped is the shared check that the screen, its notification and its vibration
 * have all ended.
 */
package com.jalveno.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** An alarm firing (job 4) and the ring screen (job 5). */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    @Before
    public void setUp() {
        Fx.noon();
        // The cache-dir ring.wav gets a duration of 600000 ms and no preparation delay, so a
        // player given that path can prepare and keep playing through the two-minute check.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(Fx.app().getCacheDir(), "ring.wav").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /**
     * Reads the id extra of each scheduled alarm, in the shadow's order.
     */
    static List<String> scheduledIds() {
        List<String> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : Fx.alarms().getScheduledAlarms()) {
            ids.add(shadowOf(a.operation).getSavedIntent().getStringExtra("id"));
        }
        return ids;
    }

    /** Fires an alarm as AlarmRing sets it, and opens the ring screen that it starts. */
    static RingActivity ring(int snooze) {
        // These are the values the snooze test expects back: the label as given, sound "jz", and
        // the snooze minutes carried as the sn extra.
        PendingIntent p = AlarmRing.pi(Fx.app(), "a", "صحيان", false, PendingIntent.FLAG_UPDATE_CURRENT, "jz", snooze);
        new AlarmReceiver().onReceive(Fx.app(), shadowOf(p).getSavedIntent());
        RingActivity r = Robolectric.buildActivity(RingActivity.class, shadowOf(Fx.app()).getNextStartedActivity()).setup().get();
        Fx.idle();
        return r;
    }

    static void assertStopped(RingActivity r) {
        assertTrue(r.isFinishing());
        // 7001 is the notification id the first test finds after an alarm fires.
        assertNull(Fx.note(7001));
        assertFalse(shadowOf(r.vibrator).isVibrating());
    }

    @Test
    public void anAlarmNotifiesStartsTheRingScreenAndOnlyARepeatingOneIsSetAgain() throws Exception {
        String hm = Fx.hm(30);
        // Turns HH:mm into numbers: if hm(30) is "12:35", the JSON gets "h":12,"m":35. With the
        // clock at about noon, that time falls later on the same day.
        String at = "\"h\":" + Integer.parseInt(hm.substring(0, 2)) + ",\"m\":" + Integer.parseInt(hm.substring(3));
        AlarmRing.save(Fx.app(), "[{\"id\":\"once\"," + at + ",\"label\":\"صحيان\",\"sound\":\"sys\",\"snooze\":7},"
                + "{\"id\":\"week\"," + at + ",\"days\":[0,1,2,3,4,5,6]}]");
        AlarmRing.schedule(Fx.app());
        // Both alarms are set, in list order, before either one fires.
        assertEquals(Arrays.asList("once", "week"), scheduledIds());
        Intent once = shadowOf(Fx.alarms().getScheduledAlarms().get(0).operation).getSavedIntent();
        new AlarmReceiver().onReceive(Fx.app(), once);

        Notification n = Fx.note(7001);
        assertNotNull(n.fullScreenIntent);
        Intent ring = shadowOf(Fx.app()).getNextStartedActivity();
        assertEquals(RingActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("صحيان", ring.getStringExtra("label"));
        assertEquals("sys", ring.getStringExtra("sound"));
        assertEquals(7, ring.getIntExtra("sn", 0));
        JSONArray stored = new JSONArray(AlarmRing.get(Fx.app()));
        // After firing, the one-off alarm is switched off in storage, the repeating one is left
        // without an on key, and only the repeating one is set again.
        assertFalse(stored.getJSONObject(0).getBoolean("on"));
        assertFalse(stored.getJSONObject(1).has("on"));
        assertEquals(Arrays.asList("week"), scheduledIds());
    }

    @Test
    public void theRingScreenRingsUntilStopBackOrTwoMinutes() {
        RingActivity r = ring(7);
        // The label is a visible text of its own, hence the trailing separator.
        assertTrue(Fx.texts(r.getWindow().getDecorView()).contains("صحيان|"));
        assertTrue(r.mediaPlayer.isPlaying());
        assertTrue(r.mediaPlayer.isLooping());
        assertTrue(shadowOf(r.vibrator).isVibrating());
        Fx.click(r.getWindow().getDecorView(), "إيقاف");
        assertStopped(r);

        r = ring(0);
        // With snooze 0, no snooze button is shown.
        assertFalse(Fx.texts(r.getWindow().getDecorView()).contains("غفوة"));
        r.onBackPressed();
        assertStopped(r);

        r = ring(5);
        // Two minutes of main-looper time with no button pressed must end the ringing on its own.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertStopped(r);
    }

    @Test
    public void snoozeSetsAnAlarmClockWithTheSameLabelAndSound() {
        RingActivity r = ring(7);
        long now = System.currentTimeMillis();
        Fx.click(r.getWindow().getDecorView(), "غفوة 7 دقايق");
        assertStopped(r);
        // Snoozing sets an alarm clock about seven minutes ahead; the 5000 ms slack covers the
        // time between reading now and the click.
        long at = r.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime();
        assertTrue(Math.abs(at - now - 7 * 60000) < 5000);
        // The new alarm carries the same label, sound and snooze minutes, plus a snooze flag set
        // to true.
        Intent snooze = Fx.alarm("jz.ALARM");
        assertEquals("صحيان", snooze.getStringExtra("label"));
        assertEquals("jz", snooze.getStringExtra("sound"));
        assertEquals(7, snooze.getIntExtra("sn", 0));
        assertTrue(snooze.getBooleanExtra("snooze", false));
    }
}
