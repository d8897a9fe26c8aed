/*
 * Robolectric tests that run NotifyWorker through WorkManager against the OpenMeteo and Aemet
 * servers. They check what the worker posts, what it saves in the "tiempo-notify" preferences and
 * the snapshot, and how configure schedules work. Each test first stores a Madrid snapshot and
 * settings, since the worker reads the place and its switches from them. check then enqueues a
 * one-off worker and waits for SUCCEEDED, while only and titles read the shadow
 * NotificationManager. cap builds one CAP alert as text, which the Aemet server publishes and
 * NotifyRulesTest parses directly.
 */
package com.personal.tiempo.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.personal.tiempo.MainActivity;
import com.personal.tiempo.Snapshots;
import com.personal.tiempo.widget.WidgetData;

import host.Aemet;
import host.OpenMeteo;
import host.Page;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * One hour row of temperature and WMO code, enough for the forecast the worker fetches.
     */
    private static final double[][] MILD = {{12, 2}};

    private void settings(String json) throws Exception {
        // Stored through Snapshots.store, which commits, so the worker started next reads these
        // settings.
        Snapshots.store(app, WidgetData.NOTIFY_SETTINGS_KEY, new JSONObject(json));
    }

    /** Runs the main thread until the work has finished, and fails if it has not within a minute. */
    private WorkInfo.State await(UUID id) throws Exception {
        // The state is read before the deadline, so finished work returns at once; the final state
        // is returned so callers can tell SUCCEEDED from CANCELLED or FAILED.
        long until = System.currentTimeMillis() + 60_000;
        WorkInfo.State state;
        while (!(state = WorkManager.getInstance(app).getWorkInfoById(id).get().getState()).isFinished()) {
            assertTrue("The check is still " + state, System.currentTimeMillis() < until);
            // Idling lets main-thread tasks run between polls, and the sleep gives the worker
            // thread time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return state;
    }

    private List<String> titles() {
        // Sorting makes the list independent of the order in which notifications were posted.
        String[] out = shadowOf(notifications).getAllNotifications().stream()
                .map(n -> n.extras.getString(Notification.EXTRA_TITLE)).sorted().toArray(String[]::new);
        return Arrays.asList(out);
    }

    private void check() throws Exception {
        // OneTimeWorkRequest.from adds no constraints, so the worker can run at once; asserting
        // SUCCEEDED makes a failing run fail the test.
        OneTimeWorkRequest request = OneTimeWorkRequest.from(NotifyWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        assertEquals(WorkInfo.State.SUCCEEDED, await(request.getId()));
    }

    private static final long HOUR = 3_600_000;
    /**
     * The MADRID ring (latitude,longitude) holds the snapshot's 40.4168, -3.7038, and BILBAO holds
     * 43.263, -2.935, the place of the move test; the two rings do not overlap.
     */
    private static final String MADRID = "40.0,-4.2 40.9,-4.2 40.9,-3.2 40.0,-3.2";
    private static final String BILBAO = "43.0,-3.2 43.5,-3.2 43.5,-2.5 43.0,-2.5";

    static String cap(String level, long onset, long expires, String zone, String polygon) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        // Times are written in UTC with their offset, so parsing does not depend on the default
        // zone that zoneAt changes.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Tests alter this text by plain replacement (the language tag, the date prefix, the
        // phenomenon name, the zone), so those substrings must stay as written.
        return "<alert><info><language>es-ES</language><event>Aviso</event><onset>" + iso.format(onset)
                + "</onset><expires>" + iso.format(expires) + "</expires><description>Máximas de 40 ºC</description>"
                + "<parameter><valueName>AEMET-Meteoalerta nivel</valueName><value>" + level + "</value></parameter>"
                + "<parameter><valueName>AEMET-Meteoalerta parametro</valueName><value>AT;Temperaturas máximas;40 ºC</value></parameter>"
                + "<area><areaDesc>Zona " + zone + "</areaDesc><polygon>" + polygon + "</polygon><geocode>"
                + "<valueName>AEMET-Meteoalerta zona</valueName><value>" + zone + "</value></geocode></area></info></alert>";
    }

    private Notification only() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Fails unless exactly one notification is showing.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** A fixed-offset zone in which the device clock now reads the given hour. */
    private static TimeZone zoneAt(int hour) {
        // Wanted hour minus the current UTC hour, folded into -12..+14: at 23:xx UTC, hour 9 gives
        // -14, then +10, and GMT+10 reads 09:xx.
        int offset = hour - (int) (System.currentTimeMillis() / HOUR % 24);
        offset = offset < -12 ? offset + 24 : offset > 14 ? offset - 24 : offset;
        return TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", offset));
    }

    @Test
    public void setKeyKeepsTheKeyEncryptedAndAnEmptyOneClearsIt() throws Exception {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
        // The call reports success and the key reads back through KeyVault.
        assertTrue(page.call("Notify", "setKey", new JSONObject().put("key", "clave-aemet")).getBoolean("success"));
        assertEquals("clave-aemet", KeyVault.load(app));
        String stored = app.getSharedPreferences("tiempo-notify-key", Context.MODE_PRIVATE).getString("data", "");
        // The stored value differs from the plain Base64 of the key, so the key is not kept as
        // readable text.
        assertNotEquals(Base64.encodeToString("clave-aemet".getBytes(), Base64.NO_WRAP), stored);

        // An empty key removes it, after which load returns null.
        assertTrue(page.call("Notify", "setKey", new JSONObject().put("key", "")).getBoolean("success"));
        assertNull(KeyVault.load(app));
    }

    @Test
    public void configureSchedulesTheChecksOrCancelsThem() throws Exception {
        Snapshots.store(app, WidgetData.SNAPSHOT_KEY, Snapshots.madrid(System.currentTimeMillis()));
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
        WorkManager work = WorkManager.getInstance(app);
        // One quarter at 0.4 mm, raining now.
        try (OpenMeteo server = new OpenMeteo(TimeZone.getTimeZone(Snapshots.ZONE), MILD, new double[] {0.4})) {
            settings("{\"rain\":true}");
            page.call("Notify", "configure", null);
            // configure keeps one periodic unique work, "tiempo-notify", and also runs
            // "tiempo-notify-now" at once, whose result is the rain notice.
            List<WorkInfo> periodic = work.getWorkInfosForUniqueWork("tiempo-notify").get();
            assertEquals(1, periodic.size());
            assertEquals(WorkInfo.State.SUCCEEDED, await(work.getWorkInfosForUniqueWork("tiempo-notify-now").get().get(0).getId()));
            assertEquals(Arrays.asList("🌧 Empieza a llover en Madrid"), titles());
        }
        settings("{\"rain\":false,\"warnings\":false}");
        page.call("Notify", "configure", null);
        // Turning both rain and warnings off cancels the periodic work.
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("tiempo-notify").get().get(0).getState());
    }

    @Test
    public void rainIsToldOncePerEpisode() throws Exception {
        Snapshots.store(app, WidgetData.SNAPSHOT_KEY, Snapshots.madrid(System.currentTimeMillis()));
        settings("{\"rain\":true}");
        TimeZone zone = TimeZone.getTimeZone(Snapshots.ZONE);
        // Dry for half an hour, then 0.6 per quarter.
        try (OpenMeteo server = new OpenMeteo(zone, MILD, new double[] {0, 0, 0.6, 0.6})) {
            check();
            String title = only().extras.getString(Notification.EXTRA_TITLE);
            // The minutes until rain depend on where the clock falls within the current quarter,
            // so several values are accepted.
            assertTrue(title, title.matches("🌧 Lluvia en unos (15|20|25|30) min en Madrid"));
            assertTrue(only().extras.getString(Notification.EXTRA_TEXT).startsWith("Moderada hacia las "));
            // Clearing the shade first shows that the second check, seeing the same rain, posts
            // nothing new.
            notifications.cancelAll();
            check();
            assertTrue(titles().isEmpty());
        }
        // A dry check ends the episode, so the rain that follows is told again.
        try (OpenMeteo server = new OpenMeteo(zone, MILD, new double[] {0, 0, 0, 0})) {
            check();
        }
        try (OpenMeteo server = new OpenMeteo(zone, MILD, new double[] {0.4})) {
            check();
            assertEquals("🌧 Empieza a llover en Madrid", only().extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Débil ahora · según el modelo", only().extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void aSilentNightHoldsTheRainBack() throws Exception {
        Snapshots.store(app, WidgetData.SNAPSHOT_KEY, Snapshots.madrid(System.currentTimeMillis()));
        settings("{\"rain\":true,\"night\":\"silence\"}");
        SharedPreferences state = app.getSharedPreferences("tiempo-notify", Context.MODE_PRIVATE);
        TimeZone device = TimeZone.getDefault();
        try (OpenMeteo server = new OpenMeteo(TimeZone.getTimeZone(Snapshots.ZONE), MILD, new double[] {0.4})) {
            // The device clock is made to read 02:00; with the silent night set, the check
            // succeeds but records no run.
            TimeZone.setDefault(zoneAt(2));
            check();
            assertEquals(0, state.getLong("lastRun", 0));
            // At 09:00, with the last run marked three hours back across the night, rain already
            // falling is noted as an episode yet not notified.
            TimeZone.setDefault(zoneAt(9));
            state.edit().putLong("lastRun", System.currentTimeMillis() - 3 * HOUR).commit();
            check();
            assertTrue(titles().isEmpty());
            assertTrue(state.getBoolean("rainEpisode", false));
        } finally {
            // The default zone is global to the JVM, so it is put back even when an assertion
            // fails.
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void warningsArePostedRaisedLoweredAndWithdrawn() throws Exception {
        // Cut to whole seconds because the CAP times carry seconds only, so the onset read back
        // equals the one sent.
        long now = System.currentTimeMillis() / 1000 * 1000;
        Snapshots.store(app, WidgetData.SNAPSHOT_KEY, Snapshots.madrid(now));
        settings("{\"warnings\":true,\"minLevel\":\"amarillo\"}");
        KeyVault.save(app, "clave");
        // A rojo alert over the BILBAO ring, published in every bulletin here and never notified,
        // since Madrid lies outside it.
        String elsewhere = cap("rojo", now - HOUR, now + 5 * HOUR, "754801", BILBAO);
        try (Aemet aemet = new Aemet("clave")) {
            aemet.publish("72", Arrays.asList(cap("naranja", now - HOUR, now + 5 * HOUR, "722802", MADRID), elsewhere));
            check();
            // The worker also writes the warning into the snapshot, as the badge entry the widgets
            // show.
            assertEquals("⚠ Aviso naranja por temperaturas máximas en Madrid", only().extras.getString(Notification.EXTRA_TITLE));
            JSONObject badge = WidgetData.snapshot(app).getJSONArray("warnings").getJSONObject(0);
            assertEquals("naranja", badge.getString("level"));
            assertEquals(1, WidgetData.snapshot(app).getJSONArray("warnings").length());

            // Raised to rojo: still one notification, now with no group.
            aemet.publish("72", Arrays.asList(cap("rojo", now - HOUR, now + 5 * HOUR, "722802", MADRID), elsewhere));
            NotifyWorker.settingsChanged(app);
            check();
            assertEquals("⚠ Aviso rojo por temperaturas máximas en Madrid", only().extras.getString(Notification.EXTRA_TITLE));
            assertNull(only().getGroup());

            // Lowered to amarillo: still one notification, now in the silent group.
            aemet.publish("72", Arrays.asList(cap("amarillo", now - HOUR, now + 5 * HOUR, "722802", MADRID), elsewhere));
            NotifyWorker.settingsChanged(app);
            check();
            assertEquals("⚠ Aviso amarillo por temperaturas máximas en Madrid", only().extras.getString(Notification.EXTRA_TITLE));
            assertEquals(NotificationCompat.GROUP_KEY_SILENT, only().getGroup());

            // Withdrawn: the notification goes and the snapshot's warnings empty.
            aemet.publish("72", Arrays.asList(elsewhere));
            NotifyWorker.settingsChanged(app);
            check();
            assertTrue(titles().isEmpty());
            assertEquals(0, WidgetData.snapshot(app).getJSONArray("warnings").length());
        }
    }

    @Test
    public void warningsBelowTheFloorOrWithAWrongKeyStayQuietAndAMoveClearsThem() throws Exception {
        long now = System.currentTimeMillis() / 1000 * 1000;
        Snapshots.store(app, WidgetData.SNAPSHOT_KEY, Snapshots.madrid(now));
        settings("{\"warnings\":true,\"minLevel\":\"naranja\"}");
        // The stored key differs from the one the server accepts, so the first check posts
        // nothing.
        KeyVault.save(app, "otra");
        try (Aemet aemet = new Aemet("clave")) {
            aemet.publish("72", Arrays.asList(cap("naranja", now - HOUR, now + 5 * HOUR, "722802", MADRID),
                    cap("amarillo", now, now + 5 * HOUR, "722802", MADRID)));
            check();
            assertTrue(titles().isEmpty());
            KeyVault.save(app, "clave");
            NotifyWorker.settingsChanged(app);
            check();
            // Only naranja is posted; amarillo lies below the naranja floor.
            assertEquals(Arrays.asList("⚠ Aviso naranja por temperaturas máximas en Madrid"), titles());

            // The place moves to Bilbao, area 75, with a fresh fetchedAt; the Madrid notice is
            // withdrawn and the saved "warnings" state is removed.
            Snapshots.store(app, WidgetData.SNAPSHOT_KEY, Snapshots.madrid(now).put("name", "Bilbao")
                    .put("latitude", 43.263).put("longitude", -2.935).put("area", "75"));
            check();
            assertTrue(titles().isEmpty());
            assertNull(app.getSharedPreferences("tiempo-notify", Context.MODE_PRIVATE).getString("warnings", null));
        }
    }

    @Test
    public void permissionAnswersAfterTheUsersChoice() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity.getBridge());
        // Without request the call only reports the current state, which is not granted.
        assertFalse(page.call("Notify", "permission", null).getJSONObject("data").getBoolean("granted"));
        for (int choice : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            // Kept to prove below that this round made a new request.
            ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
            // post returns the call id without waiting, because the answer only comes after the
            // user chooses.
            String asked = page.post("Notify", "permission", new JSONObject().put("request", true));
            // The call runs on the plugin thread; the user answers once that thread is done asking.
            CountDownLatch asking = new CountDownLatch(1);
            activity.getBridge().execute(asking::countDown);
            assertTrue(asking.await(60, TimeUnit.SECONDS));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertNotSame(before, request);
            assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
            // Granting in the shadow app first keeps the app's permission state in line with the
            // answer delivered below.
            if (choice == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // The user's choice comes back the way the system delivers it.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                    Activity.RESULT_OK, new Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {choice}));
            // Waits for one response to the posted call; granted follows the choice, false in the
            // first round and true in the second.
            assertEquals(choice == PackageManager.PERMISSION_GRANTED,
                    page.await(asked, 1).get(0).getJSONObject("data").getBoolean("granted"));
        }
    }
}
