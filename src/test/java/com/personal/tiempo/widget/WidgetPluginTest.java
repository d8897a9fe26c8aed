/*
 * Drives the Widget plugin through the page bridge of a running MainActivity under Robolectric.
 * The first test places a small and a large widget, reads status for the widget count and the
 * night flag, then stores a Madrid snapshot and calls refresh to check that the small widget
 * repaints its place name. The second starts the activity from a widget open intent and checks
 * that an open listener receives that target. It then checks the events that follow two later
 * intents, the second of which carries a warning key.
 */
package com.personal.tiempo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import com.personal.tiempo.MainActivity;
import com.personal.tiempo.R;
import com.personal.tiempo.Snapshots;

import host.Page;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void statusCountsAndRefreshRepaintsThroughTheBridge() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Only the small widget's id is kept, because only its view is read after the refresh; the
        // large one exists so that status reports a count of 2.
        int small = shadowOf(manager).createWidget(SmallWidget.class, R.layout.widget_small);
        shadowOf(manager).createWidget(LargeWidget.class, R.layout.widget_large);
        // setup() takes the activity through creation to resumed, so its bridge exists before the
        // page calls into it.
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());

        JSONObject status = page.call("Widget", "status", null).getJSONObject("data");
        assertEquals(2, status.getInt("count"));
        assertFalse(status.getBoolean("night"));

        // The snapshot is stored after both widgets were placed, so their first paint had no
        // snapshot and the name checked below must come from the refresh.
        Snapshots.store(app, WidgetData.SNAPSHOT_KEY, Snapshots.madrid(System.currentTimeMillis()));
        assertTrue(page.call("Widget", "refresh", null).getBoolean("success"));
        TextView name = shadowOf(manager).getViewFor(small).findViewById(R.id.w_name);
        assertEquals("Madrid", name.getText().toString());
    }

    @Test
    public void tellsThePageWhatOpenedTheAppOnce() throws Exception {
        // The activity is launched with the same open intent that a widget tap sends, whose action
        // and extra both carry the target.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, WidgetRender.openIntent(app, "today")).setup();
        Page page = new Page(controller.get().getBridge());
        // The launching intent's target still reaches this listener even though the listener is
        // added after the activity has started.
        String listener = page.post("Widget", "addListener", new JSONObject().put("eventName", "open"));
        assertEquals("{\"target\":\"today\"}", page.await(listener, 1).get(0).getJSONObject("data").toString());

        // Two intents reach the running activity: a hand-built one with only the open extra, then
        // a warning intent with its own action and the warning key as an extra.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra(WidgetRender.EXTRA_OPEN, "today"));
        controller.newIntent(WidgetRender.openIntent(app, "warning")
                .setAction("tiempo.notify.72C|AT|1").putExtra(WidgetRender.EXTRA_KEY, "72C|AT|1"));

        List<JSONObject> events = page.await(listener, 2);
        assertEquals(2, events.size());
        JSONObject second = events.get(1).getJSONObject("data");
        assertEquals("warning", second.getString("target"));
        assertEquals("72C|AT|1", second.getString("key"));
    }
}
