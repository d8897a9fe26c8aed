/*
 * Reads and writes the widget's JSON snapshot in shared preferences, resolves it into a View for a
 * given instant, and refreshes it from the Open-Meteo forecast API. BaseWidget calls snapshot,
 * then needsFetch, then fetch on a worker thread. fetch rebuilds the hours and days arrays and
 * passes them to patchSnapshot, which writes them only if the coordinates still match and then
 * repaints through WidgetRender. A separate preferences file records the last fetch attempt, and
 * needsFetch uses it to throttle retries.
 */
package com.personal.tiempo.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.personal.tiempo.notify.Cap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lado nativo del widget: snapshot guardado, vista para un instante y
 * actualización propia del pronóstico contra Open-Meteo cuando se queda viejo.
 */
public final class WidgetData {
    /** Preferencias que comparte la app con el plugin. */
    public static final String PREFS = "CapacitorStorage";
    public static final String SNAPSHOT_KEY = "widget.snapshot.v1";
    public static final String NOTIFY_SETTINGS_KEY = "notify.settings.v1";
    static final String SETTINGS_KEY = "widget.settings.v1";

    /** Después de esto el widget sale a buscar los datos por su cuenta. */
    static final long STALE_MS = 45L * 60_000;
    /** Mínimo entre intentos: si no hay red, no martillar la API en cada pintado. */
    private static final long RETRY_MS = 15L * 60_000;
    /**
     * Name of the preferences file, separate from PREFS, that holds only the lastAttempt timestamp
     * written by fetch and read by needsFetch.
     */
    private static final String OWN = "tiempo-widget";

    private WidgetData() {}

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * These defaults stay in place when no settings are stored or the stored JSON is malformed.
     */
    static final class Settings {
        String bg = "dark";
        int transparency = 25; // 0..100
    }

    static Settings settings(Context context) {
        Settings s = new Settings();
        String raw = prefs(context).getString(SETTINGS_KEY, null);
        if (raw != null) {
            try {
                JSONObject v = new JSONObject(raw);
                s.bg = v.optString("bg", s.bg);
                // Out-of-range values are clamped, e.g. 140 becomes 100 and -5 becomes 0.
                s.transparency = Math.max(0, Math.min(100, v.optInt("transparency", s.transparency)));
            } catch (JSONException ignored) {}
        }
        return s;
    }

    /**
     * Returns null instead of throwing, both for null text and for text that is not a JSON object.
     */
    public static JSONObject json(String text) {
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Cambio a aplicar sobre el snapshot. */
    public interface Patch { void apply(JSONObject v) throws Exception; }

    /**
     * Aplica el parche sólo si el snapshot sigue siendo de esas coordenadas;
     * después lo guarda y repinta los widgets.
     */
    public static synchronized boolean patchSnapshot(Context context, double latitude, double longitude,
            Patch patch) {
        // Synchronized, so two patchSnapshot calls cannot interleave their read and write and lose
        // each other's changes.
        JSONObject v = snapshot(context);
        // Uses exact double comparison against the values fetch read from this same snapshot. If a
        // new location was saved in the meantime, the fetched data is discarded. A missing
        // coordinate reads as NaN and never matches.
        if (v == null || v.optDouble("latitude") != latitude || v.optDouble("longitude") != longitude) {
            return false;
        }
        try {
            patch.apply(v);
        } catch (Exception ignored) {
            // Nothing has been written yet, so a failing patch leaves the stored snapshot
            // unchanged.
            return false;
        }
        // apply updates the in-memory preferences at once and writes to disk later, so the repaint
        // that follows already sees the new snapshot.
        prefs(context).edit().putString(SNAPSHOT_KEY, v.toString()).apply();
        WidgetRender.updateAll(context);
        return true;
    }

    public static JSONObject snapshot(Context context) {
        String raw = prefs(context).getString(SNAPSHOT_KEY, null);
        if (raw == null) return null;
        try {
            JSONObject v = new JSONObject(raw);
            // Only version 1 is accepted; any other or missing v makes callers behave as if no
            // snapshot existed.
            return v.optInt("v") == 1 ? v : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static Integer optInt(JSONObject v, String key) {
        // A missing or null key gives null; numbers are rounded, e.g. 21.5 becomes 22.
        return v.isNull(key) ? null : (int) Math.round(v.optDouble(key));
    }

    /**
     * t is the hour's start in epoch milliseconds, h the two-digit local hour, and d the local
     * yyyy-MM-dd date, as fetch stores them.
     */
    static final class Hour {
        long t;
        String h, d, icon, label;
        Integer temp;
    }

    static final class Day {
        String d, icon;
        Integer max, min;
    }

    /** Lo que se le muestra al usuario, ya resuelto para un instante. */
    static final class View {
        Hour cur;
        Hour[] next;
        Day[] days;
        Integer max, min;
        String name;
        /** Peor aviso vigente (nivel Cap), o null. */
        String warning;
    }

    /**
     * Returns null when there is no snapshot, no hours array, or no hour whose one-hour slot
     * contains now.
     */
    static View view(JSONObject snap, long now) {
        if (snap == null) return null;
        JSONArray hours = snap.optJSONArray("hours");
        if (hours == null) return null;

        int cur = -1;
        for (int i = 0; i < hours.length(); i++) {
            long t = hours.optJSONObject(i).optLong("t");
            // Hour i is current when t <= now < t + 1h, e.g. t = 10:00 covers 10:00 up to just
            // before 11:00. The scan stops at the first match.
            if (t <= now && now < t + 3_600_000) { cur = i; break; }
        }
        if (cur < 0) return null;

        View v = new View();
        v.name = snap.optString("name");
        v.cur = hour(hours.optJSONObject(cur));
        // Takes up to six following hours. With 36 stored hours and cur = 33, only 2 remain, which
        // makes needsFetch ask for new data.
        int n = Math.min(6, hours.length() - cur - 1);
        v.next = new Hour[n];
        for (int i = 0; i < n; i++) v.next[i] = hour(hours.optJSONObject(cur + 1 + i));

        JSONArray days = snap.optJSONArray("days");
        List<Day> next = new ArrayList<>();
        if (days != null) {
            for (int i = 0; i < days.length(); i++) {
                JSONObject d = days.optJSONObject(i);
                String key = d.optString("d");
                // Day keys are yyyy-MM-dd strings, so comparing the strings orders them by date.
                // The current day supplies today's max and min, and later days fill up to three
                // forecast slots in array order.
                if (v.cur.d.equals(key)) {
                    v.max = optInt(d, "max");
                    v.min = optInt(d, "min");
                } else if (key.compareTo(v.cur.d) > 0 && next.size() < 3) {
                    Day day = new Day();
                    day.d = key;
                    day.max = optInt(d, "max");
                    day.min = optInt(d, "min");
                    day.icon = d.isNull("icon") ? null : d.optString("icon", null);
                    next.add(day);
                }
            }
        }
        v.days = next.toArray(new Day[0]);

        JSONArray warnings = snap.optJSONArray("warnings");
        if (warnings != null) {
            int worst = 0;
            for (int i = 0; i < warnings.length(); i++) {
                JSONObject w = warnings.optJSONObject(i);
                // Only warnings active now count, meaning onset <= now < expires. A missing time
                // reads as 0, so a warning without expires is never active.
                if (w.optLong("onset") > now || now >= w.optLong("expires")) continue;
                String level = w.optString("level");
                int r = Cap.rank(level);
                // Only a strictly greater rank replaces the current one. On a tie the earlier
                // warning stays, and a level ranked 0 or below is never chosen.
                if (r > worst) { worst = r; v.warning = level; }
            }
        }
        return v;
    }

    /**
     * Copies one stored hour. Missing text fields become empty strings, and a missing temp becomes
     * null.
     */
    private static Hour hour(JSONObject h) {
        Hour out = new Hour();
        out.t = h.optLong("t");
        out.h = h.optString("h");
        out.d = h.optString("d");
        out.temp = optInt(h, "temp");
        out.icon = h.isNull("icon") ? null : h.optString("icon", null);
        out.label = h.optString("label");
        return out;
    }

    // --- Pronóstico propio ---------------------------------------------------

    static boolean needsFetch(Context context, JSONObject snap, long now) {
        if (snap == null) return false; // sin ubicación no hay nada que pedir
        // Skips the fetch if the last attempt, whether it succeeded or failed, was under 15
        // minutes ago.
        if (now - context.getSharedPreferences(OWN, Context.MODE_PRIVATE).getLong("lastAttempt", 0) < RETRY_MS) {
            return false;
        }
        View v = view(snap, now);
        int ahead = v == null ? 0 : v.next.length;
        // Fetches when the data is over 45 minutes old, when no hour covers now, or when fewer
        // than six hours lie ahead. For example, data fetched 30 minutes ago with only 4 hours
        // ahead still triggers a fetch.
        return now - snap.optLong("fetchedAt") > STALE_MS || v == null || ahead < 6;
    }

    /**
     * Un solo pedido a open-meteo.com con las horas y los días juntos, y la zona
     * horaria de vuelta; el resultado se guarda en el snapshot si sigue siendo de
     * las mismas coordenadas.
     */
    static boolean fetch(Context context, JSONObject snap, long now) {
        // Recorded before the request, so a failed request still starts the retry wait.
        context.getSharedPreferences(OWN, Context.MODE_PRIVATE).edit().putLong("lastAttempt", now).apply();
        HttpURLConnection conn = null;
        try {
            // Unless the snapshot's unit is F, no unit parameter is sent and the API's default
            // unit applies.
            String fahrenheit = "F".equals(snap.optString("unit")) ? "&temperature_unit=fahrenheit" : "";
            // Locale.ROOT keeps a decimal point in the coordinates whatever the device language;
            // four decimals are sent.
            URL url = new URL(String.format(Locale.ROOT,
                    "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f"
                            + "&hourly=temperature_2m,weather_code,is_day"
                            + "&daily=weather_code,temperature_2m_max,temperature_2m_min"
                            + "&timezone=auto&timeformat=unixtime&forecast_days=5%s",
                    snap.getDouble("latitude"), snap.getDouble("longitude"), fahrenheit));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // A non-200 response returns false and leaves the snapshot untouched.
            if (conn.getResponseCode() != 200) return false;

            JSONObject d = new JSONObject(read(conn.getInputStream()));
            // The zone comes from the response, then the snapshot, then UTC. An unknown ID makes
            // TimeZone fall back to GMT.
            TimeZone zone = TimeZone.getTimeZone(d.optString("timezone", snap.optString("timezone", "UTC")));

            JSONObject hourly = d.getJSONObject("hourly");
            JSONArray times = hourly.getJSONArray("time");
            JSONArray temps = hourly.getJSONArray("temperature_2m");
            JSONArray codes = hourly.getJSONArray("weather_code");
            JSONArray isDay = hourly.getJSONArray("is_day");
            JSONArray hours = new JSONArray();
            Calendar c = Calendar.getInstance(zone, Locale.ROOT);
            // Keeps at most 36 hours, starting with the hour that contains now.
            for (int i = 0; i < times.length() && hours.length() < 36; i++) {
                long t = times.getLong(i) * 1000L;
                // Drops hours that have already ended. An hour that started before now but is
                // still running is kept, so view can find it as the current hour.
                if (t + 3_600_000 <= now) continue;
                c.setTimeInMillis(t);
                JSONObject h = new JSONObject();
                h.put("t", t);
                h.put("h", String.format(Locale.ROOT, "%02d", c.get(Calendar.HOUR_OF_DAY)));
                h.put("d", dateKey(c));
                // Rounds to whole degrees here, and keeps a null reading as JSON null.
                h.put("temp", temps.isNull(i) ? JSONObject.NULL : Math.round(temps.getDouble(i)));
                Integer code = codes.isNull(i) ? null : codes.getInt(i);
                // A missing is_day value counts as day.
                String icon = WeatherCodes.icon(code, isDay.optInt(i, 1) == 1);
                h.put("icon", icon != null ? icon : JSONObject.NULL);
                h.put("label", WeatherCodes.label(code));
                hours.put(h);
            }

            JSONObject daily = d.getJSONObject("daily");
            JSONArray dTimes = daily.getJSONArray("time");
            JSONArray dMax = daily.getJSONArray("temperature_2m_max");
            JSONArray dMin = daily.getJSONArray("temperature_2m_min");
            JSONArray dCodes = daily.optJSONArray("weather_code");
            JSONArray days = new JSONArray();
            for (int i = 0; i < dTimes.length(); i++) {
                // Las fechas del daily son medianoche local: se corren seis horas
                // para quedar dentro del día.
                c.setTimeInMillis(dTimes.getLong(i) * 1000L + 6 * 3_600_000L);
                JSONObject day = new JSONObject();
                day.put("d", dateKey(c));
                day.put("max", dMax.isNull(i) ? JSONObject.NULL : Math.round(dMax.getDouble(i)));
                day.put("min", dMin.isNull(i) ? JSONObject.NULL : Math.round(dMin.getDouble(i)));
                Integer code = dCodes == null || dCodes.isNull(i) ? null : dCodes.getInt(i);
                // Daily entries always use the day icon.
                String icon = code == null ? null : WeatherCodes.icon(code, true);
                day.put("icon", icon != null ? icon : JSONObject.NULL);
                days.put(day);
            }

            // Si se movió momentos antes, el snapshot trae otras coordenadas: descartar.
            return patchSnapshot(context, snap.getDouble("latitude"), snap.getDouble("longitude"), v -> {
                v.put("hours", hours);
                v.put("days", days);
                v.put("timezone", zone.getID());
                v.put("fetchedAt", now);
            });
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Builds the yyyy-MM-dd key in the calendar's zone; Calendar months start at 0, hence the +1.
     */
    private static String dateKey(Calendar c) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static String read(InputStream in) throws IOException {
        // The response body is decoded as UTF-8.
        return new String(readAll(in), StandardCharsets.UTF_8);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    // --- Recursos ------------------------------------------------------------

    private static final Map<String, Integer> ICON_CACHE = new HashMap<>();

    /** Resuelve el drawable por nombre, con caché. */
    static int iconRes(Context context, String name) {
        // A null name gives 0. A name with no matching drawable also gets 0 from getIdentifier,
        // and that 0 is cached too.
        if (name == null) return 0;
        Integer cached = ICON_CACHE.get(name);
        if (cached != null) return cached;
        int res = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        ICON_CACHE.put(name, res);
        return res;
    }
}
