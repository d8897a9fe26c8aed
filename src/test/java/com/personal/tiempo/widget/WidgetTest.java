/*
 * Places widgets through Robolectric's AppWidgetManager shadow, stores snapshots and settings with
 * Snapshots, and reads back texts, visibilities, colours, tap intents and scheduled alarms. The
 * helpers place a widget and return its live view, read a TextView's text, and click a view to get
 * the activity it started. The tests cover each widget size's content, the empty state when the
 * snapshot is missing or has run out, and the background and transparency settings. They also
 * cover night mode, and the day-change alarm that repaints medium and large widgets and is
 * cancelled when only small ones remain.
 */
package com.personal.tiempo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.personal.tiempo.R;
import com.personal.tiempo.Snapshots;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    private View place(Class<? extends BaseWidget> kind, int layout) {
        // createWidget makes the widget and runs its first update, so the view already shows the
        // snapshot stored before this call. getViewFor returns the live view, which later updates
        // reapply in place, so tests can keep it and read it again after updateAll.
        return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(kind, layout));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent tap(View root, int id) {
        // performClick fires the view's pending intent. getNextStartedActivity then returns the
        // activity intent it recorded and removes it, or returns null if none was started.
        root.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private void storeMadrid(JSONArray warnings) throws Exception {
        // The snapshot starts at the current time, so the widgets find a current hour in it.
        long now = System.currentTimeMillis();
        Snapshots.store(app, WidgetData.SNAPSHOT_KEY, Snapshots.madrid(now).put("warnings", warnings));
    }

    @Test
    public void smallShowsNowAndOpensToday() throws Exception {
        storeMadrid(new JSONArray());
        View small = place(SmallWidget.class, R.layout.widget_small);
        assertEquals("Madrid", text(small, R.id.w_name));
        // The expected figures are those Snapshots.madrid holds for the current hour and for
        // today; the range shows the high first, then the low.
        assertEquals("10°", text(small, R.id.w_temp));
        assertEquals("18° / 9°", text(small, R.id.w_range));
        assertEquals(View.VISIBLE, small.findViewById(R.id.w_icon).getVisibility());
        assertEquals(View.GONE, small.findViewById(R.id.w_empty).getVisibility());
        Intent open = tap(small, R.id.w_root);
        // The target travels both in the action and in the extra. Distinct actions matter because
        // PendingIntent treats intents that differ only in their extras as the same.
        assertEquals("tiempo.widget.today", open.getAction());
        assertEquals("today", open.getStringExtra(WidgetRender.EXTRA_OPEN));
    }

    @Test
    public void mediumShowsLabelDateHoursAndTheWorstWarning() throws Exception {
        long now = System.currentTimeMillis();
        // amarillo and naranja are active now, while rojo starts a minute later. The badge
        // expected below is naranja, so a warning that has not started is skipped.
        storeMadrid(new JSONArray()
                .put(new JSONObject().put("level", "amarillo").put("onset", now - 60_000).put("expires", now + 60_000))
                .put(new JSONObject().put("level", "rojo").put("onset", now + 60_000).put("expires", now + 120_000))
                .put(new JSONObject().put("level", "naranja").put("onset", now - 60_000).put("expires", now + 60_000)));
        View medium = place(MediumWidget.class, R.layout.widget_medium);
        assertEquals("Lluvia", text(medium, R.id.w_label));
        String today = Snapshots.format("yyyy-MM-dd").format(now);
        assertEquals(WidgetRender.widgetDate(today), text(medium, R.id.w_date));
        TextView firstHour = medium.findViewById(R.id.w_hours).findViewById(R.id.h_temp);
        // findViewById returns the first match in depth-first order, so this is the first of the
        // six hour entries.
        assertEquals("11°", firstHour.getText().toString());
        assertEquals(6, ((ViewGroup) medium.findViewById(R.id.w_hours)).getChildCount());
        ImageView badge = medium.findViewById(R.id.w_warn);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge's content description names the level and the action, so screen readers
        // announce both.
        assertEquals("Aviso naranja. Abrir el aviso", badge.getContentDescription().toString());
        // Tapping the badge opens the warnings target instead of the root's today target.
        assertEquals("warnings", tap(medium, R.id.w_warn).getStringExtra(WidgetRender.EXTRA_OPEN));
    }

    @Test
    public void largeShowsClockDateAndTheDaysThatFit() throws Exception {
        storeMadrid(new JSONArray());
        int id = shadowOf(manager).createWidget(LargeWidget.class, R.layout.widget_large);
        View large = shadowOf(manager).getViewFor(id);
        // longDate yields the weekday and the date as two strings, taken from the device's
        // calendar at this moment.
        String[] date = WidgetRender.longDate(Calendar.getInstance());
        assertEquals(date[0], text(large, R.id.w_weekday));
        assertEquals(date[1], text(large, R.id.w_date));
        ViewGroup days = large.findViewById(R.id.w_days);
        // With no size options set, the days area shows three days and no badge, since no warnings
        // were stored.
        assertEquals(3, days.getChildCount());
        assertEquals(View.GONE, large.findViewById(R.id.w_warn).getVisibility());
        // The clock opens the system alarms screen rather than the app.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(large, R.id.w_clock).getAction());

        Bundle low = new Bundle();
        // A maximum height of 190 lies between the 182 and 215 steps of largeRows at scale 1, so
        // one row fits; the assertions show that the days go while the hours stay.
        low.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 190);
        manager.updateAppWidgetOptions(id, low);
        // updateAll repaints every placed widget from the stored data, and the kept view shows the
        // new layout.
        WidgetRender.updateAll(app);
        assertEquals(View.GONE, large.findViewById(R.id.w_days).getVisibility());
        assertEquals(View.VISIBLE, large.findViewById(R.id.w_hours).getVisibility());
    }

    @Test
    public void withoutSnapshotShowsTheEmptyText() {
        // With no snapshot stored, the content and place are hidden and the empty text shows, but
        // the weekday still shows.
        View large = place(LargeWidget.class, R.layout.widget_large);
        assertEquals(View.VISIBLE, large.findViewById(R.id.w_empty).getVisibility());
        assertEquals(View.GONE, large.findViewById(R.id.w_content).getVisibility());
        assertEquals(View.GONE, large.findViewById(R.id.w_place).getVisibility());
        assertEquals(View.VISIBLE, large.findViewById(R.id.w_weekday).getVisibility());
    }

    @Test
    public void aForecastThatRunsOutLeavesNoBadgeOrOldWeatherBehind() throws Exception {
        long now = System.currentTimeMillis();
        storeMadrid(new JSONArray().put(new JSONObject().put("level", "rojo").put("onset", now).put("expires", now + 60_000)));
        View large = place(LargeWidget.class, R.layout.widget_large);
        View small = place(SmallWidget.class, R.layout.widget_small);
        // The replacement snapshot starts two days ago, so it has no current hour. Repainting must
        // therefore drop the red badge and the earlier content description instead of leaving them
        // behind.
        Snapshots.store(app, WidgetData.SNAPSHOT_KEY, Snapshots.madrid(now - 2 * 86_400_000L));
        WidgetRender.updateAll(app);
        assertEquals(View.VISIBLE, large.findViewById(R.id.w_empty).getVisibility());
        assertEquals(View.GONE, large.findViewById(R.id.w_warn).getVisibility());
        // A null description on the small root shows that the spoken summary is cleared, not kept
        // from the earlier paint.
        assertNull(small.findViewById(R.id.w_root).getContentDescription());
    }

    @Test
    public void backgroundAndTransparencySettings() throws Exception {
        storeMadrid(new JSONArray());
        // Transparency 40 gives image alpha 153, since 255 × (100 − 40) / 100 = 153. On a light
        // background at that level the text is dark and unshadowed; at 70 it turns white with a
        // shadow.
        Snapshots.store(app, WidgetData.SETTINGS_KEY, new JSONObject().put("bg", "light").put("transparency", 40));
        View plain = place(SmallWidget.class, R.layout.widget_small);
        assertEquals(153, ((ImageView) plain.findViewById(R.id.w_bg)).getImageAlpha());
        TextView name = plain.findViewById(R.id.w_name);
        assertEquals(0xFF141A26, name.getCurrentTextColor());
        assertEquals(0f, name.getShadowRadius(), 0f);

        Snapshots.store(app, WidgetData.SETTINGS_KEY, new JSONObject().put("bg", "light").put("transparency", 70));
        TextView shadowed = place(SmallWidget.class, R.layout.widget_small).findViewById(R.id.w_name);
        assertTrue(shadowed.getShadowRadius() > 0);
        assertEquals(Color.WHITE, shadowed.getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "night")
    public void followsTheNightModeUnlessTheBackgroundIsFixed() throws Exception {
        storeMadrid(new JSONArray());
        Snapshots.store(app, WidgetData.SETTINGS_KEY, new JSONObject().put("bg", "auto"));
        TextView name = place(SmallWidget.class, R.layout.widget_small).findViewById(R.id.w_name);
        assertEquals(Color.WHITE, name.getCurrentTextColor());
    }

    @Test
    public void armsTheDayChangeAtTheNearestMidnight() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // The device zone (New York) and the snapshot zone (Tokyo) differ, so the alarm time shows
        // which midnight is used. The default zone is process-wide, which is why finally restores
        // it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Snapshots.store(app, WidgetData.SNAPSHOT_KEY,
                    Snapshots.madrid(System.currentTimeMillis()).put("timezone", "Asia/Tokyo"));
            View large = place(LargeWidget.class, R.layout.widget_large);
            // With only a large widget placed, the single alarm is at the device's next midnight,
            // not the snapshot's.
            assertEquals(midnight("America/New_York"), onlyAlarm().triggerAtTime);
            Snapshots.store(app, WidgetData.SNAPSHOT_KEY, Snapshots.madrid(System.currentTimeMillis())
                    .put("timezone", "Asia/Tokyo").put("name", "Toledo"));
            // Firing the alarm and draining the main looper delivers the broadcast, which repaints
            // the kept large view with the newer snapshot.
            shadowOf(alarms).fireAlarm(onlyAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Toledo", text(large, R.id.w_name));
            place(MediumWidget.class, R.layout.widget_medium);
            // With a medium widget added there is still exactly one alarm, now at whichever of the
            // two midnights comes first.
            assertEquals(Math.min(midnight("Asia/Tokyo"), midnight("America/New_York")), onlyAlarm().triggerAtTime);
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void cancelsTheDayChangeWithoutMediumOrLarge() {
        // An alarm is set first with request code 0, the update action and MediumWidget as target.
        // Placing only a small widget must remove it, which shows the widget cancels a matching
        // pending intent.
        PendingIntent earlier = PendingIntent.getBroadcast(app, 0, new Intent(app, MediumWidget.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PendingIntent.FLAG_IMMUTABLE);
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 60_000, earlier);
        place(SmallWidget.class, R.layout.widget_small);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    /**
     * Fails unless exactly one alarm is scheduled, so a duplicate or a missing alarm is caught
     * here.
     */
    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    /**
     * Computes the next midnight in the given zone plus 30 seconds, the trigger the widgets are
     * expected to use. For example, at 15:00 on the 5th it gives 00:00:30 on the 6th.
     */
    private static long midnight(String zone) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 30);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
