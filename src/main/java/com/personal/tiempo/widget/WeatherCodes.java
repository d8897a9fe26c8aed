/*
 * Static lookup from a numeric weather code to a Spanish label and to day and night drawable
 * names. The table is filled once in a static block and never changes afterwards. WidgetData reads
 * it when it builds the hours and days of a fetched forecast.
 */
package com.personal.tiempo.widget;

import java.util.HashMap;
import java.util.Map;

/** Códigos de clima WMO: etiqueta e íconos de día y de noche. */
final class WeatherCodes {
    /**
     * Each value is {label, dayIcon, nightIcon}; label reads index 0, and icon reads index 1 or 2.
     */
    private static final Map<Integer, String[]> CODES = new HashMap<>();

    static {
        put(0, "Despejado", "wx_clear_day", "wx_clear_night");
        put(1, "Mayormente despejado", "wx_mostly_clear_day", "wx_mostly_clear_night");
        put(2, "Parcialmente nuboso", "wx_partly_cloudy_day", "wx_partly_cloudy_night");
        // Codes without a sun or moon in their picture use the same drawable name in both slots,
        // so the isDay flag makes no difference for them.
        put(3, "Cubierto", "wx_overcast", "wx_overcast");
        put(45, "Niebla", "wx_fog_day", "wx_fog_night");
        put(48, "Niebla con escarcha", "wx_fog_day", "wx_fog_night");
        put(51, "Llovizna débil", "wx_partly_cloudy_day_drizzle", "wx_partly_cloudy_night_drizzle");
        put(53, "Llovizna", "wx_drizzle", "wx_drizzle");
        put(55, "Llovizna intensa", "wx_drizzle", "wx_drizzle");
        put(56, "Llovizna helada", "wx_sleet", "wx_sleet");
        put(57, "Llovizna helada intensa", "wx_sleet", "wx_sleet");
        put(61, "Lluvia débil", "wx_partly_cloudy_day_rain", "wx_partly_cloudy_night_rain");
        put(63, "Lluvia", "wx_rain", "wx_rain");
        put(65, "Lluvia fuerte", "wx_extreme_rain", "wx_extreme_rain");
        put(66, "Lluvia helada", "wx_sleet", "wx_sleet");
        put(67, "Lluvia helada fuerte", "wx_sleet", "wx_sleet");
        put(71, "Nieve débil", "wx_partly_cloudy_day_snow", "wx_partly_cloudy_night_snow");
        put(73, "Nieve", "wx_snow", "wx_snow");
        put(75, "Nieve fuerte", "wx_extreme_snow", "wx_extreme_snow");
        put(77, "Granos de nieve", "wx_snow", "wx_snow");
        put(80, "Chubascos débiles", "wx_partly_cloudy_day_rain", "wx_partly_cloudy_night_rain");
        put(81, "Chubascos", "wx_rain", "wx_rain");
        put(82, "Chubascos muy fuertes", "wx_extreme_rain", "wx_extreme_rain");
        put(85, "Chubascos de nieve", "wx_partly_cloudy_day_snow", "wx_partly_cloudy_night_snow");
        put(86, "Chubascos de nieve fuertes", "wx_extreme_snow", "wx_extreme_snow");
        put(95, "Tormenta", "wx_thunderstorms_day_rain", "wx_thunderstorms_night_rain");
        put(96, "Tormenta con granizo", "wx_thunderstorms_day_hail", "wx_thunderstorms_night_hail");
        put(99, "Tormenta con granizo fuerte", "wx_thunderstorms_day_hail", "wx_thunderstorms_night_hail");
    }

    private WeatherCodes() {}

    private static void put(int code, String label, String day, String night) {
        CODES.put(code, new String[] {label, day, night});
    }

    /**
     * Never returns null, so every hour gets some text. A null code gives "Sin dato", and a code
     * missing from the table gives its number, e.g. 42 gives "Código 42".
     */
    static String label(Integer code) {
        if (code == null) return "Sin dato";
        String[] c = CODES.get(code);
        return c == null ? "Código " + code : c[0];
    }

    /**
     * Returns null for a null or unknown code. Callers in WidgetData.fetch store that as JSON
     * null, and WidgetData.iconRes turns a null name into resource 0.
     */
    static String icon(Integer code, boolean isDay) {
        String[] c = code == null ? null : CODES.get(code);
        return c == null ? null : c[isDay ? 1 : 2];
    }
}
