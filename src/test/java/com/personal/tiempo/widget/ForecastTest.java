/*
 * Tests WidgetData's rule for when to fetch. It also follows the path from an update broadcast,
 * through a fetch from the OpenMeteo server, to a saved snapshot and a repainted small widget.
 */
package com.personal.tiempo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.personal.tiempo.R;
import com.personal.tiempo.Snapshots;

import host.OpenMeteo;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
    private static final long HOUR = 3_600_000;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aStaleSnapshotIsRefetchedSavedAndRepainted() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(SmallWidget.class, R.layout.widget_small);
        long now = System.currentTimeMillis();
        // Ten hours old and in Fahrenheit: stale, and the unit must survive the refetch.
        Snapshots.store(app, WidgetData.SNAPSHOT_KEY, Snapshots.madrid(now - 10 * HOUR).put("unit", "F"));
        // One hour row, 20 °C with code 61, and no quarter-hour data.
        try (OpenMeteo server = new OpenMeteo(TimeZone.getTimeZone(Snapshots.ZONE), new double[][] {{20, 61}}, new double[0])) {
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(new ComponentName(app, SmallWidget.class))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
            TextView temp = shadowOf(manager).getViewFor(id).findViewById(R.id.w_temp);
            long until = System.currentTimeMillis() + 60_000;
            // 20 °C shows as 68° in Fahrenheit (20 × 9 / 5 + 32); polling against a one-minute
            // deadline waits for the fetch and the repaint.
            while (!temp.getText().toString().equals("68°")) {
                assertTrue("The widget still shows " + temp.getText(), System.currentTimeMillis() < until);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject saved = WidgetData.snapshot(app);
        JSONArray hours = saved.getJSONArray("hours");
        // The saved snapshot is rebuilt from the current hour: 36 hours with the first at or
        // before now, the label expected for the served row, and five days starting today in
        // Madrid.
        assertEquals(36, hours.length());
        assertTrue(hours.getJSONObject(0).getLong("t") <= now);
        assertEquals("Lluvia débil", hours.getJSONObject(0).getString("label"));
        assertEquals(5, saved.getJSONArray("days").length());
        assertEquals(Snapshots.format("yyyy-MM-dd").format(now), saved.getJSONArray("days").getJSONObject(0).getString("d"));
        assertEquals("68°", ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.w_temp)).getText().toString());
    }

    @Test
    public void fetchesWhenStaleOrShortAtMostEveryFifteenMinutesAndForTheSamePlaceOnly() throws Exception {
        long now = System.currentTimeMillis();
        // fresh was fetched now; stale carries an hour-old fetchedAt.
        JSONObject fresh = Snapshots.madrid(now), stale = Snapshots.madrid(now).put("fetchedAt", now - HOUR);
        // No snapshot means no place, so there is nothing to fetch.
        assertFalse(WidgetData.needsFetch(app, null, now));
        assertFalse(WidgetData.needsFetch(app, fresh, now));
        assertTrue(WidgetData.needsFetch(app, stale, now));
        // Fetched just now but built 31 hours ago, so only five of its 36 hours lie ahead, and it
        // is still refetched.
        assertTrue(WidgetData.needsFetch(app, Snapshots.madrid(now - 31 * HOUR).put("fetchedAt", now), now));

        // A copy of stale moved to another latitude, so stale itself keeps Madrid's.
        Snapshots.store(app, WidgetData.SNAPSHOT_KEY, new JSONObject(stale.toString()).put("latitude", 43.263));
        try (OpenMeteo server = new OpenMeteo(TimeZone.getTimeZone(Snapshots.ZONE), new double[][] {{20, 61}}, new double[0])) {
            // The stored place no longer matches the one asked for, so fetch returns false and
            // leaves the stored fetchedAt as it was.
            assertFalse(WidgetData.fetch(app, stale, now));
        }
        assertEquals(now - HOUR, WidgetData.snapshot(app).getLong("fetchedAt"));
        // That attempt at now holds further fetches off for fifteen minutes: at 14 minutes none is
        // due, at 15 one is.
        assertFalse(WidgetData.needsFetch(app, stale, now + 14 * 60_000));
        assertTrue(WidgetData.needsFetch(app, stale, now + 15 * 60_000));
    }
}
