/*
 * Checks, for the place stored in the widget snapshot, whether rain is due within the hour and
 * whether AEMET warnings cover that point, and posts or withdraws notifications to match. doWork
 * takes the class lock and calls check. check reads the settings and snapshot, applies the night
 * silence window and resets per-place state when the rounded coordinates change. It then runs
 * checkRain and, behind a 30-minute throttle, checkWarnings. State between runs lives in the
 * "tiempo-notify" preferences (place, lastRun, lastWarnings, rainEpisode, warnings map) and in the
 * static settingsGen/checkedGen pair. Failures inside either check are swallowed, and every return
 * path reports success.
 */
package com.personal.tiempo.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.personal.tiempo.R;
import com.personal.tiempo.widget.WidgetData;
import com.personal.tiempo.widget.WidgetRender;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Worker that checks AEMET warnings and rain in the next hour for the widget's place. */
public class NotifyWorker extends Worker {

    /**
     * Channel ids registered in channels(); post also compares against CH_WARNINGS to choose the
     * priority.
     */
    static final String CH_WARNINGS = "avisos";
    static final String CH_RAIN = "lluvia";
    private static final String STATE = "tiempo-notify";
    private static final String AEMET = "https://opendata.aemet.es/opendata/api/";
    /**
     * 30 minutes, that is 1_800_000 ms between warnings fetches.
     */
    private static final long WARNINGS_EVERY_MS = 30 * 60_000L;
    /**
     * Rain uses this fixed id, while warningId yields 100 to 100_099, so the rain notification
     * never shares an id with a warning.
     */
    private static final int RAIN_ID = 1;

    /** Bumped when the notification settings change, so the next run skips the
     *  WARNINGS_EVERY_MS throttle. */
    private static volatile int settingsGen;
    /** Last settingsGen whose warnings check succeeded. */
    private static int checkedGen;
    /**
     * Uses two means to bypass the throttle: a new generation makes check see settingsStale, and
     * removing lastWarnings makes the elapsed-time test read from 0.
     */
    static void settingsChanged(Context ctx) {
        settingsGen++;
        ctx.getSharedPreferences(STATE, Context.MODE_PRIVATE).edit()
                .remove("lastWarnings").apply();
    }

    public NotifyWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    /**
     * Holding the class lock keeps two runs from interleaving their reads and writes of the shared
     * preferences and checkedGen.
     */
    @NonNull
    @Override
    public Result doWork() {
        synchronized (NotifyWorker.class) {
            return check();
        }
    }

    private Result check() {
        int genAtStart = settingsGen; // capture start so a concurrent settings change is detected
        Context ctx = getApplicationContext();
        JSONObject settings = WidgetData.json(WidgetData.prefs(ctx).getString(WidgetData.NOTIFY_SETTINGS_KEY, null));
        JSONObject snap = WidgetData.snapshot(ctx);
        // With no settings or snapshot there is nothing to check; returning success means
        // WorkManager does not retry the run.
        if (settings == null || snap == null) return Result.success();
        boolean warnings = settings.optBoolean("warnings");
        boolean rain = settings.optBoolean("rain");
        if (!warnings && !rain) return Result.success();
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return Result.success();

        long now = System.currentTimeMillis();
        // Quiet hours are 23:00 to 07:59 on the device clock. Returning here, before lastRun is
        // written, is what later lets silentAllowed recognise the first run after the quiet hours.
        if ("silence".equals(settings.optString("night"))) {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hour >= 23 || hour < 8) return Result.success();
        }
        // The channels are registered before any post, since posting to a channel that does not
        // exist fails on API 26 and above.
        channels(ctx);
        String name = snap.optString("name");
        double lat = snap.optDouble("latitude"), lon = snap.optDouble("longitude");
        // The place's time zone is used only to format the times shown; Europe/Madrid applies when
        // the snapshot has none.
        TimeZone tz = TimeZone.getTimeZone(snap.optString("timezone", "Europe/Madrid"));

        // Clear state belonging to a previous location before evaluating the new one.
        SharedPreferences sp = ctx.getSharedPreferences(STATE, Context.MODE_PRIVATE);
        // Rounds to three decimals, so 40.41678,-3.70379 becomes "40.417,-3.704" and small shifts
        // of the coordinates do not count as a move.
        String place = String.format(Locale.ROOT, "%.3f,%.3f", lat, lon);
        String lastPlace = sp.getString("place", null);
        if (lastPlace == null) {
            sp.edit().putString("place", place).apply();
        } else if (!lastPlace.equals(place)) {
            JSONObject old = WidgetData.json(sp.getString("warnings", null));
            NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
            if (old != null) {
                for (Iterator<String> k = old.keys(); k.hasNext(); )
                    nm.cancel(warningId(k.next()));
            }
            nm.cancel(RAIN_ID);
            sp.edit().clear().putString("place", place).apply();
        }

        long lastRun = sp.getLong("lastRun", 0);
        // True only for the first run after the quiet hours. For example, lastRun is yesterday at
        // 22:50 and now is 08:15, so lastRun is before today's 08:00. At 08:45, lastRun is 08:15
        // and the value is false. lastRun > 0 excludes the first run ever and the first run after
        // a move.
        boolean silentAllowed = "silence".equals(settings.optString("night"))
                && lastRun > 0 && lastRun < atHour(now, TimeZone.getDefault(), 8);
        // Recorded before the checks, so a failed check still counts as a run.
        sp.edit().putLong("lastRun", now).apply();

        if (rain) {
            try {
                checkRain(ctx, sp, name, lat, lon, tz, now, silentAllowed);
            } catch (Exception ignored) {
                // Unknown state — never report dry or wet from here.
            }
        }

        // area is null both when the key is missing and when it holds JSON null. In either case
        // the warnings check is skipped.
        String area = snap.isNull("area") ? null : snap.optString("area", null);
        String key = KeyVault.load(ctx);
        // A settings change bypasses the warnings throttle.
        boolean settingsStale = genAtStart != checkedGen;
        // For example, with lastWarnings at 10:00 and now at 10:20, only 20 minutes have passed,
        // so the fetch is skipped unless settingsStale.
        if (warnings && area != null && key != null
                && (settingsStale || now - sp.getLong("lastWarnings", 0) >= WARNINGS_EVERY_MS)) {
            try {
                checkWarnings(ctx, sp, name, lat, lon, tz, area, key,
                        settings.optString("minLevel", "amarillo"), now);
                sp.edit().putLong("lastWarnings", now).apply();
                // Stores the generation read at the start, not the current one. A settings change
                // made during this run therefore leaves settingsStale true for the next run.
                checkedGen = genAtStart;
            } catch (Exception ignored) {
                // Network/key failure — neither notify nor close bulletins on a guess.
            }
        }
        return Result.success();
    }

    /**
     * Returns the same calendar day in tz with the clock set to hour:00:00.000. Passing hour 0
     * gives local midnight.
     */
    private static long atHour(long t, TimeZone tz, int hour) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Asks for 8 quarter-hours, in unixtime seconds, so that at least four buckets from the
     * current one are usually available. Rain.starts shifts the end-stamped times to bucket starts
     * in ms.
     */
    private void checkRain(Context ctx, SharedPreferences sp, String name, double lat, double lon,
                           TimeZone tz, long now, boolean silent) throws Exception {
        String url = String.format(Locale.ROOT,
                "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f"
                        + "&minutely_15=precipitation&forecast_minutely_15=8&timezone=auto&timeformat=unixtime",
                lat, lon);
        JSONObject m = new JSONObject(new String(get(url), StandardCharsets.UTF_8))
                .getJSONObject("minutely_15");
        JSONArray times = m.getJSONArray("time"), precip = m.getJSONArray("precipitation");
        long[] t = new long[times.length()];
        // A null precipitation is kept as null, and Rain.nextHour then answers "unknown".
        Double[] p = new Double[times.length()];
        for (int i = 0; i < times.length(); i++) {
            t[i] = times.getLong(i);
            p[i] = precip.isNull(i) ? null : precip.getDouble(i);
        }
        Rain.NextHour nextHour = Rain.nextHour(Rain.starts(t), p, now);
        // rainEpisode allows one alert per wet spell. Only a "dry" answer clears it; "unknown"
        // leaves it unchanged.
        boolean episode = sp.getBoolean("rainEpisode", false);
        switch (nextHour.kind) {
            case "unknown":
                return;
            case "dry":
                if (episode) sp.edit().putBoolean("rainEpisode", false).apply();
                return;
            case "now":
            case "later":
                if (episode) return;
                if (silent && "now".equals(nextHour.kind)) {
                    // First run after the quiet hours with rain already falling: count the
                    // episode without alerting.
                    sp.edit().putBoolean("rainEpisode", true).apply();
                    return;
                }
                // The amount comes from the wettest of the four buckets, not from the first wet
                // one.
                String amount = "heavy".equals(nextHour.rate) ? "Fuerte"
                        : "moderate".equals(nextHour.rate) ? "Moderada" : "Débil";
                String title, text;
                if ("now".equals(nextHour.kind)) {
                    title = "Empieza a llover en " + name;
                    text = amount + " ahora · según el modelo";
                } else {
                    // Rounds to the nearest 5 minutes. A start at 14:30 with now at 14:17 is
                    // 780_000 ms, which is 2.6 units, rounded to 3, giving 15 min. max(5, …)
                    // covers starts that round to 0.
                    long mins = Math.round((nextHour.start - now) / 300_000.0) * 5;
                    title = "Lluvia en unos " + Math.max(5, mins) + " min en " + name;
                    text = amount + " hacia las " + hm(nextHour.start, tz) + " · según el modelo";
                }
                // The rain alert dismisses itself after 90 minutes.
                post(ctx, CH_RAIN, RAIN_ID, "🌧 " + title, text, open(ctx, "radar", null, RAIN_ID),
                        90 * 60_000L, false);
                sp.edit().putBoolean("rainEpisode", true).apply();
                return;
            default:
                return;
        }
    }

    /**
     * Keeps the preference "warnings" as a map from warning key to {rank, expires} for every
     * warning already notified. Each run compares that map with the warnings Cap.forPlace selects
     * from the latest bulletin for the area.
     */
    private void checkWarnings(Context ctx, SharedPreferences sp, String name, double lat, double lon,
                               TimeZone tz, String area, String key, String minLevel, long now) throws Exception {
        List<Cap.Warning> found = Cap.forPlace(
                Cap.bulletin(aemetBytes("avisos_cap/ultimoelaborado/area/" + area, key)), lon, lat, now);

        JSONObject active = WidgetData.json(sp.getString("warnings", null));
        if (active == null) active = new JSONObject();
        Set<String> live = new HashSet<>();
        for (Cap.Warning w : found) live.add(w.key());

        // keys() iterator allows remove() on the underlying JSONObject.
        for (Iterator<String> it = active.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONObject v = active.optJSONObject(k);
            // Entries that have expired are dropped without a cancel, because post gave their
            // notification a timeout that ends at expiry.
            if (v == null || v.optLong("expires") <= now) { it.remove(); continue; }
            if (!live.contains(k)) {
                // No longer in the bulletin: withdraw its notification.
                NotificationManagerCompat.from(ctx).cancel(warningId(k));
                it.remove();
            }
        }

        // The floor defaults to "amarillo" when the settings do not name one.
        int threshold = Cap.rank(minLevel);
        for (Cap.Warning w : found) {
            int rank = Cap.rank(w.level);
            JSONObject known = active.optJSONObject(w.key());
            // A warning already tracked stays tracked even if it falls below the floor, so later
            // level changes are still handled.
            if (rank < threshold && known == null) continue; // below the user's floor
            if (known != null && known.optInt("rank") == rank) continue; // already telling them
            boolean downgraded = known != null && known.optInt("rank") > rank;
            String title = "⚠ Aviso " + w.level + " por "
                    + w.phenomenonName.toLowerCase(new Locale("es", "ES")) + " en " + name;
            String text = when(w.onset, w.expires, now, tz) + (w.description.isEmpty() ? "" : " · " + w.description);
            int id = warningId(w.key());
            // A lowered level only replaces a notification that is still showing, and silently.
            if (!downgraded || showing(ctx, id)) {
                post(ctx, CH_WARNINGS, id, title, text, open(ctx, "warning", w.key(), id),
                        w.expires - now, downgraded);
            }
            // Recorded even when a downgrade was not shown, so the same rank is not evaluated
            // again on the next run.
            active.put(w.key(), new JSONObject().put("rank", rank).put("expires", w.expires));
        }
        sp.edit().putString("warnings", active.toString()).apply();

        // Hand the current warnings to the widget snapshot.
        WidgetData.patchSnapshot(ctx, lat, lon, j -> {
            JSONArray current = new JSONArray();
            for (Cap.Warning w : found) {
                // Only levels that Cap.rank puts at 1 or above reach the widget, whatever floor
                // the user chose.
                if (Cap.rank(w.level) >= 1) {
                    current.put(new JSONObject().put("level", w.level)
                            .put("onset", w.onset).put("expires", w.expires));
                }
            }
            j.put("warnings", current);
        });
    }

    /**
     * Scans this app's active notifications by id. It is used only to decide whether a downgrade
     * has something left to replace.
     */
    private static boolean showing(Context ctx, int id) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        for (StatusBarNotification s : nm.getActiveNotifications())
            if (s.getId() == id) return true;
        return false;
    }

    /**
     * For example, a hash of -123456789 gives a remainder of -56789, an absolute value of 56789,
     * and id 56889. Two keys whose hashes agree modulo 100_000 share an id.
     */
    private static int warningId(String key) { return 100 + Math.abs(key.hashCode() % 100_000); }

    /**
     * At 10:00 today, a warning active until 20:00 gives "En vigor hasta las 20:00". Tomorrow
     * 12:00 to 20:00 gives "Mañana de 12:00 a 20:00". Today 18:00 to tomorrow 06:00 gives "Desde
     * hoy a las 18:00 hasta mañana a las 06:00".
     */
    static String when(long onset, long expires, long now, TimeZone tz) {
        if (onset <= now)
            return "En vigor hasta " + dayPrefix(expires, now, tz, true) + "las " + hm(expires, tz);
        String t = dayPrefix(onset, now, tz, false);
        if (sameDay(onset, expires, tz)) return cap(t.trim()) + " de " + hm(onset, tz) + " a " + hm(expires, tz);
        return "Desde " + t + "a las " + hm(onset, tz) + " hasta "
                + dayPrefix(expires, now, tz, true) + "las " + hm(expires, tz);
    }

    private static String dayPrefix(long t, long now, TimeZone tz, boolean junction) {
        // Compares local midnights and rounds, so days of 23 or 25 hours at clock changes still
        // give whole day counts.
        long days = Math.round((atHour(t, tz, 0) - atHour(now, tz, 0)) / 86_400_000.0);
        if (days == 0) return junction ? "" : "hoy ";
        if (days == 1) return junction ? "mañana a " : "mañana ";
        // Any other day is named by its Spanish weekday, for example "el lunes ".
        SimpleDateFormat f = new SimpleDateFormat("EEEE", new Locale("es", "ES"));
        f.setTimeZone(tz);
        return "el " + f.format(t) + (junction ? " a " : " ");
    }

    private static boolean sameDay(long a, long b, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        f.setTimeZone(tz);
        // Subtracting 1 ms makes an expiry at exactly midnight count as the previous day, so 18:00
        // to 00:00 is one day.
        return f.format(a).equals(f.format(b - 1));
    }

    private static String cap(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    static String hm(long t, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.ROOT);
        f.setTimeZone(tz);
        return f.format(t);
    }

    static void channels(Context ctx) {
        // Channels exist only from API 26. Below that, post's priority sets the importance.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel a = new NotificationChannel(CH_WARNINGS,
                "Avisos de AEMET", NotificationManager.IMPORTANCE_HIGH);
        a.setDescription("Avisos meteorológicos nuevos o que suben de nivel en la ciudad del widget");
        NotificationChannel l = new NotificationChannel(CH_RAIN,
                "Lluvia en la próxima hora", NotificationManager.IMPORTANCE_DEFAULT);
        l.setDescription("Cuando el modelo prevé lluvia en la próxima hora en la ciudad del widget");
        nm.createNotificationChannel(a);
        nm.createNotificationChannel(l);
    }

    /** Opens the app on the given tab; warning notifications also carry their key. */
    private static PendingIntent open(Context ctx, String tab, String key, int id) {
        Intent i = WidgetRender.openIntent(ctx, tab);
        // A distinct action per key keeps PendingIntents for different warnings from matching,
        // because intent matching ignores extras. The request code id + 10_000 gives 10_001 for
        // rain.
        if (key != null) { i.putExtra(WidgetRender.EXTRA_KEY, key); i.setAction("tiempo.notify." + key); }
        return PendingIntent.getActivity(ctx, id + 10_000, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void post(Context ctx, String channel, int id, String title, String text,
                             PendingIntent open, long lifeMs, boolean silent) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_tiempo)
                .setContentTitle(title).setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(open).setAutoCancel(true)
                .setTimeoutAfter(Math.max(60_000L, lifeMs))
                .setSilent(silent)
                // Devices without channels take the importance from the priority.
                .setPriority(CH_WARNINGS.equals(channel)
                    ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        try { NotificationManagerCompat.from(ctx).notify(id, b.build()); }
        catch (SecurityException ignored) { /* permission revoked after the check */ }
    }

    // --- raw AEMET fetch ---

    private static byte[] aemetBytes(String path, String key) throws Exception {
        // A JSON body instead of the data is an error; a 404 on the first try is retried once.
        for (int attempt = 0; attempt < 2; attempt++) {
            // The first request returns metadata whose "datos" field holds the URL of the actual
            // content, which is then fetched separately.
            JSONObject meta = new JSONObject(text(get(
                    AEMET + path + "?api_key=" + URLEncoder.encode(key, "UTF-8"))));
            String datos = meta.optString("datos", "");
            if (!datos.startsWith("https://opendata.aemet.es/"))
                throw new Exception("AEMET sin datos: " + meta.optInt("estado"));
            byte[] body = get(datos);
            // Anything that does not start with '{', including an empty body, is returned as the
            // data itself.
            if (body.length <= 0 || body[0] != '{') return body;
            JSONObject err = new JSONObject(text(body));
            // Only a 404 "estado" on the first attempt leads to a second try. Any other error
            // object throws.
            if (err.optInt("estado") != 404 || attempt != 0)
                throw new Exception("AEMET: respuesta inesperada");
        }
        throw new Exception("AEMET: datos caducados");
    }

    /** UTF-8 when the bytes are valid, otherwise ISO-8859-15. */
    private static String text(byte[] body) {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            return new String(body, Charset.forName("ISO-8859-15"));
        }
    }

    private static byte[] get(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(20_000);
        try {
            int code = c.getResponseCode();
            // Error responses are read from the error stream.
            InputStream raw = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (raw == null) throw new Exception("HTTP " + code);
            byte[] body = WidgetData.readAll(raw);
            // A 404 body is returned rather than thrown, so that callers can inspect it. Any other
            // status of 400 or above throws after the body has been read.
            if (code >= 400 && code != 404) throw new Exception("HTTP " + code);
            return body;
        } finally { c.disconnect(); }
    }
}
