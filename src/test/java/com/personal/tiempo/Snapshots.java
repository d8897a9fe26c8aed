/*
 * Builds snapshot JSON in the shape the page stores and writes values into the WidgetData
 * preferences, with every day and hour string taken in Madrid time so it agrees with the
 * snapshot's timezone field.
 */
package com.personal.tiempo;

import android.content.Context;

import com.personal.tiempo.widget.WidgetData;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Snapshots and settings as the page stores them. */
public final class Snapshots {
    public static final String ZONE = "Europe/Madrid";

    /** Madrid from the current hour on: 36 hours (10° and up) and five days (today 18°/9°). */
    public static JSONObject madrid(long now) throws JSONException {
        SimpleDateFormat day = format("yyyy-MM-dd"), hour = format("HH");
        JSONArray hours = new JSONArray(), days = new JSONArray();
        // Floors now to the whole hour in epoch time, which is also a local hour boundary because
        // Madrid's offset is whole hours: 10:37:12 becomes 10:00:00.
        long first = now - now % 3_600_000;
        for (int i = 0; i < 36; i++) {
            long t = first + i * 3_600_000L;
            // Temperatures climb by one a step, 10° for the current hour up to 45° for the 36th.
            hours.put(new JSONObject().put("t", t).put("h", hour.format(t)).put("d", day.format(t))
                    .put("temp", 10 + i).put("icon", "wx_rain").put("label", "Lluvia"));
        }
        for (int i = 0; i < 5; i++) {
            // Days step 24 hours from now, so the maximum runs 18° to 22° and the minimum 9° to
            // 5°.
            days.put(new JSONObject().put("d", day.format(now + i * 86_400_000L))
                    .put("max", 18 + i).put("min", 9 - i).put("icon", "wx_clear_day"));
        }
        // fetchedAt is now, which ForecastTest treats as fresh, and warnings starts empty for the
        // worker to fill.
        return new JSONObject().put("v", 1).put("name", "Madrid").put("latitude", 40.4168)
                .put("longitude", -3.7038).put("timezone", ZONE).put("area", "72").put("unit", "C")
                .put("fetchedAt", now).put("hours", hours).put("days", days).put("warnings", new JSONArray());
    }

    public static SimpleDateFormat format(String pattern) {
        // Locale.ROOT keeps digits and field forms independent of the device locale.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone(ZONE));
        return f;
    }

    public static void store(Context context, String key, JSONObject value) {
        // commit rather than apply, so a read straight after sees the value.
        WidgetData.prefs(context).edit().putString(key, value.toString()).commit();
    }
}
