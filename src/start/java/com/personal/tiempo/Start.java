/*
 * Runs the app once under Robolectric and prints the visible text of the small, medium and large
 * widgets, then the title and text of every posted notification. It reads a place JSON (the
 * snapshot property, or src/start/madrid.json) and fills the ONSET and EXPIRES marks of the
 * bulletin file. It then opens the OpenMeteo and Aemet servers and plays the page through Page
 * calls and the system through update broadcasts and WorkManager. Every wait goes through until,
 * which idles the main looper between polls. Both servers stay open until the widgets have painted
 * and the unique "tiempo-notify-now" work has finished. All printing happens after they close,
 * from the state left in the widget views and the shadow NotificationManager.
 */
package com.personal.tiempo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.personal.tiempo.widget.LargeWidget;
import com.personal.tiempo.widget.MediumWidget;
import com.personal.tiempo.widget.SmallWidget;
import com.personal.tiempo.widget.WidgetData;

import host.Aemet;
import host.OpenMeteo;
import host.Page;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on its host, Robolectric, with the stand-ins of stubs/ up, and prints what each
 * widget shows and each notification posted:
 *
 *     mvn -q test -Dtest=Start [-Dsnapshot=place.json]
 *
 * It plays the launcher's, the system's and the web page's parts only. The launcher places the
 * three widgets; the app is launched; the page stores the place (from the snapshot file, by default
 * src/start/madrid.json) and the notification settings, and calls Widget.refresh, Notify.setKey and
 * Notify.configure; the system sends the widgets their update, and WorkManager runs the check.
 * The forecast server answers from the weather table below and the warnings server with
 * src/start/aviso.xml, active from an hour ago, for the place's area.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The same string is given to the Aemet server and stored through Notify.setKey; NotifyTest
     * shows that a key the server does not accept leaves warnings unposted.
     */
    private static final String KEY = "clave-de-prueba";
    /** °C and WMO code for each hour from midnight. */
    private static final double[][] DAY = {{6, 0}, {6, 0}, {5, 0}, {5, 0}, {4, 1}, {4, 1}, {4, 2}, {5, 2},
            {7, 2}, {9, 3}, {11, 3}, {12, 61}, {13, 63}, {13, 63}, {14, 61}, {14, 3}, {13, 3}, {12, 2},
            {10, 1}, {9, 1}, {8, 0}, {8, 0}, {7, 0}, {7, 0}};
    /** mm in each quarter-hour from now: a shower in half an hour. */
    private static final double[] SHOWER = {0, 0, 0.3, 0.8, 0.5};

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The JSON is stored as the snapshot unchanged and is also read here for its timezone and
        // area, so those two fields decide the zone the forecast server answers in and the area
        // the bulletin is published under.
        JSONObject place = new JSONObject(read(System.getProperty("snapshot", "src/start/madrid.json")));
        // The XXX pattern writes the offset, such as +02:00, so the times stay exact whatever
        // default zone the JVM has.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        long now = System.currentTimeMillis();
        // Onset is one hour before now and expiry six hours after, so the warning is in force
        // throughout the run: at 12:00 it reads 11:00 to 18:00.
        String bulletin = read("src/start/aviso.xml").replace("ONSET", iso.format(now - 3_600_000))
                .replace("EXPIRES", iso.format(now + 6 * 3_600_000));

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The ids keep the order small, medium, large, which the kinds array and the printed names
        // below rely on.
        int[] ids = {shadowOf(widgets).createWidget(SmallWidget.class, R.layout.widget_small),
                shadowOf(widgets).createWidget(MediumWidget.class, R.layout.widget_medium),
                shadowOf(widgets).createWidget(LargeWidget.class, R.layout.widget_large)};

        // A place without a timezone makes the server use UTC; try-with-resources closes both
        // servers before anything is printed.
        try (OpenMeteo meteo = new OpenMeteo(TimeZone.getTimeZone(place.optString("timezone", "UTC")), DAY, SHOWER);
             Aemet aemet = new Aemet(KEY)) {
            aemet.publish(place.optString("area"), Arrays.asList(bulletin));
            // setup() takes the activity through create, start and resume, so its bridge exists
            // before Page wraps it.
            Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
            // commit writes synchronously, so the snapshot and the settings (warnings and rain on,
            // floor amarillo) are in place before refresh and the update broadcasts read them.
            WidgetData.prefs(app).edit().putString(WidgetData.SNAPSHOT_KEY, place.toString())
                    .putString(WidgetData.NOTIFY_SETTINGS_KEY, "{\"warnings\":true,\"rain\":true,\"minLevel\":\"amarillo\"}")
                    .commit();
            page.call("Widget", "refresh", null);
            // The key is stored before configure starts the check, which needs it to ask for
            // warnings.
            page.call("Notify", "setKey", new JSONObject().put("key", KEY));

            Class<?>[] kinds = {SmallWidget.class, MediumWidget.class, LargeWidget.class};
            for (int i = 0; i < 3; i++) {
                // One update per widget class, each naming only its own id, as the system sends
                // it.
                app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(new ComponentName(app, kinds[i]))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {ids[i]}));
            }
            // Without a place the widgets show their empty text and fetch nothing.
            boolean placed = WidgetData.snapshot(app) != null;
            // Only the small widget's content view is watched; its turning visible is taken as the
            // sign that the forecast has been painted.
            View content = shadowOf(widgets).getViewFor(ids[0]).findViewById(R.id.w_content);
            until("the widgets' forecast", () -> !placed || content.getVisibility() == View.VISIBLE);

            page.call("Notify", "configure", null);
            WorkManager work = WorkManager.getInstance(app);
            // get(0) expects configure to have enqueued the unique immediate work; with an empty
            // list the wait would end in an exception instead of the timeout message.
            until("the check", () -> work.getWorkInfosForUniqueWork("tiempo-notify-now").get().get(0)
                    .getState().isFinished());
        }
        // One more pass lets main-thread tasks left by the finished worker run before the views
        // and notifications are read.
        idle();
        String[] names = {"Pequeño", "Mediano", "Grande"};
        for (int i = 0; i < 3; i++) {
            List<String> shown = new ArrayList<>();
            shown(shadowOf(widgets).getViewFor(ids[i]), shown);
            System.out.println(names[i] + ": " + String.join(" | ", shown));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Aviso: " + n.extras.getString(Notification.EXTRA_TITLE) + " — "
                    + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    /** Runs the main thread until the condition holds; fails if it has not within a minute. */
    private static void until(String what, Callable<Boolean> done) throws Exception {
        // The condition is checked before the deadline, so one that already holds returns at once;
        // the deadline is read only after a false result.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Still waiting for " + what);
            // Idling runs queued main-thread tasks, and the short sleep gives background threads
            // such as the fetch and the worker time to move.
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** The texts that a person sees, and the badge by its description. */
    private static void shown(View view, List<String> out) {
        // A view that is not visible hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // The warning badge adds its content description in brackets; if it is also a TextView its
        // text follows.
        if (view.getId() == R.id.w_warn) out.add("[" + view.getContentDescription() + "]");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are walked depth first in index order, so the texts come out in layout
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
