package com.personal.tiempo.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.personal.tiempo.MainActivity;
import com.personal.tiempo.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Arma las vistas de los widgets (pequeño, mediano y grande) con RemoteViews a
 * partir de la instantánea y de los ajustes de fondo y transparencia.
 */
public final class WidgetRender {
    /**
     * Static helpers only; never instantiated.
     */
    private WidgetRender() {}

    /**
     * Sizes index KINDS and LAYOUTS, so the values must stay 0, 1 and 2 in this order.
     */
    static final int SMALL = 0, MEDIUM = 1, LARGE = 2;

    public static final String EXTRA_OPEN = "tiempo.open";
    public static final String EXTRA_KEY = "tiempo.key";

    private static final Class<?>[] KINDS = {SmallWidget.class, MediumWidget.class, LargeWidget.class};
    /**
     * One row per size: column 0 is the plain layout and column 1 the shadow layout, picked by the
     * shadow index in build.
     */
    private static final int[][] LAYOUTS = {
            {R.layout.widget_small, R.layout.widget_small_shadow},
            {R.layout.widget_medium, R.layout.widget_medium_shadow},
            {R.layout.widget_large, R.layout.widget_large_shadow},
    };
    private static final String[] WEEKDAYS = {"Domingo", "Lunes", "Martes", "Miércoles",
            "Jueves", "Viernes", "Sábado"};
    private static final String[] SHORT_MONTHS = {"ene", "feb", "mar", "abr", "may", "jun",
            "jul", "ago", "sept", "oct", "nov", "dic"};
    private static final String[] LONG_MONTHS = {"enero", "febrero", "marzo", "abril", "mayo",
            "junio", "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"};
    /**
     * Width cap used when measuring the place name in mediumDate.
     */
    private static final String MIN_NAME = "Valladoli";

    private static final int WHITE = 0xFFFFFFFF;
    private static final int LIGHT_BG = 0xFFF4F6FA;
    private static final int DARK_BG = 0xFF141A26;
    private static final int TEXT_ON_LIGHT = 0xFF141A26;
    private static final int DIM_ON_DARK = 0xFFD5DAE4;
    private static final int DIM_ON_LIGHT = 0xFF4A5466;

    // Transparencia a partir de la cual se usa la capa con sombra.
    private static final int SHADOW_FROM = 70;

    /**
     * Rebuilds every placed widget of every size, then re-arms the day-change alarm, so each full
     * update also schedules the next one.
     */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int size = SMALL; size <= LARGE; size++) {
            for (int id : ids(context, size)) {
                manager.updateAppWidget(id, build(context, size, id));
            }
        }
        scheduleMidnight(context);
    }

    private static int[] ids(Context context, int size) {
        return AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, KINDS[size]));
    }

    // Al cambiar de día hay que repintar aunque la instantánea no cambie. El
    // mediano cambia de día en la zona de la instantánea y el grande en la
    // local; la alarma va a la más próxima de las dos medianoches.
    private static void scheduleMidnight(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without the alarm service nothing is scheduled and no error is raised.
        if (alarms == null) return;
        int[] mediumIds = ids(context, MEDIUM);
        int[] largeIds = ids(context, LARGE);
        // Same request code and target every time, so this PendingIntent matches any earlier one.
        // set replaces a pending alarm for it, and cancel can remove it.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0,
                new Intent(context, MediumWidget.class)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        // AppWidgetProvider skips onUpdate for an empty id list, so without a
                        // medium widget the large ids go instead.
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                                mediumIds.length > 0 ? mediumIds : largeIds),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // No medium or large widgets means nothing shows a date, so any pending alarm is
        // cancelled.
        if (mediumIds.length == 0 && largeIds.length == 0) {
            alarms.cancel(alarm);
            return;
        }
        long when = Long.MAX_VALUE;
        if (mediumIds.length > 0) {
            JSONObject snapshot = WidgetData.snapshot(context);
            // A missing snapshot or an empty "timezone" falls back to the device zone.
            String tz = snapshot == null ? "" : snapshot.optString("timezone", "");
            when = nextMidnight(tz.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
        }
        // Long.MAX_VALUE only survives when there are no medium widgets, and then large widgets
        // exist, so the min always yields a real time.
        if (largeIds.length > 0) when = Math.min(when, nextMidnight(TimeZone.getDefault()));
        // Alarma RTC no exacta: no necesita el permiso SCHEDULE_EXACT_ALARM.
        alarms.set(AlarmManager.RTC, when, alarm);
    }

    private static long nextMidnight(TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        // Tomorrow at 00:00:30 in the given zone, built from the current time in that zone.
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 30); // margen tras el cambio de día
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Widgets colocados de todos los tamaños. */
    static int count(Context context) {
        return ids(context, SMALL).length + ids(context, MEDIUM).length
                + ids(context, LARGE).length;
    }

    static RemoteViews build(Context context, int size, int id) {
        WidgetData.Settings settings = WidgetData.settings(context);
        // Transparency 70 or more selects the shadow layouts and forces white text through
        // colors().
        int shadow = settings.transparency >= SHADOW_FROM ? 1 : 0;
        boolean medium = size == MEDIUM;
        boolean large = size == LARGE;
        RemoteViews views = new RemoteViews(context.getPackageName(), LAYOUTS[size][shadow]);

        // Transparency is a percentage, inverted into image alpha: 40 gives 255 × 0.6 = 153, 0
        // gives 255 and 100 gives 0.
        int alpha = Math.round(255f * (1f - settings.transparency / 100f));
        // "dark" fixes both modes to the dark fill and "light" fixes both to the light fill. Any
        // other value gives light by day and dark by night.
        int dayBg = "dark".equals(settings.bg) ? DARK_BG : LIGHT_BG;
        int nightBg = "light".equals(settings.bg) ? LIGHT_BG : DARK_BG;
        int[] dayColors = colors(dayBg == DARK_BG, shadow == 1);
        int[] nightColors = colors(nightBg == DARK_BG, shadow == 1);
        boolean night = (context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;

        // Fondo: opacidad según la transparencia y color según el modo claro u oscuro.
        views.setInt(R.id.w_bg, "setImageAlpha", alpha);
        color(views, R.id.w_bg, "setColorFilter", dayBg, nightBg, night);

        WidgetData.View view = WidgetData.view(WidgetData.snapshot(context), System.currentTimeMillis());

        // Textos: etiqueta, rango y vacío (y el nombre en el grande) van en el
        // tono atenuado; el resto en el principal.
        int[] texts = size == SMALL
                ? new int[]{R.id.w_name, R.id.w_temp, R.id.w_range, R.id.w_empty}
                : new int[]{R.id.w_name, R.id.w_temp, R.id.w_label, R.id.w_range, R.id.w_empty};
        for (int textId : texts) {
            boolean isDim = textId == R.id.w_label || textId == R.id.w_range
                    || textId == R.id.w_empty || (large && textId == R.id.w_name);
            int tone = isDim ? 1 : 0;
            color(views, textId, "setTextColor", dayColors[tone], nightColors[tone], night);
        }

        // Toda la tarjeta abre la vista Hoy; la hora del grande y el aviso
        // llevan después su propio intent.
        views.setOnClickPendingIntent(R.id.w_root, open(context, "today"));

        // Grande: día de la semana y fecha larga de hoy; la hora abre el reloj.
        if (large) {
            // Uses the device's current date, not the snapshot date.
            String[] parts = longDate(Calendar.getInstance());
            for (int textId : new int[]{R.id.w_clock, R.id.w_weekday, R.id.w_date}) {
                color(views, textId, "setTextColor", dayColors[0], nightColors[0], night);
            }
            views.setTextViewText(R.id.w_weekday, parts[0]);
            views.setTextViewText(R.id.w_date, parts[1]);
            views.setOnClickPendingIntent(R.id.w_clock, PendingIntent.getActivity(context, 1,
                    clockIntent(context), PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE));
            // The large description is set before the empty check, so it still reads the date when
            // there is no snapshot.
            views.setViewVisibility(R.id.w_place, view == null ? View.GONE : View.VISIBLE);
            String contentWeather = "";
            if (view != null) {
                contentWeather = ". " + view.name + ": " + deg(view.cur.temp) + ", "
                        + view.cur.label + ". Máxima " + deg(view.max) + ", mínima "
                        + deg(view.min)
                        + (view.warning == null ? "" : ". Aviso " + view.warning);
            }
            views.setContentDescription(R.id.w_root, parts[0] + " " + parts[1]
                    + contentWeather);
        }

        if (view == null) {
            // Sin instantánea: se muestra el texto de vacío.
            // The host may reapply over an earlier update, so the large badge and the other
            // sizes' description are cleared too.
            views.setViewVisibility(R.id.w_content, View.GONE);
            views.setViewVisibility(R.id.w_empty, View.VISIBLE);
            views.setViewVisibility(R.id.w_warn, View.GONE);
            if (!large) views.setContentDescription(R.id.w_root, null);
            return views;
        }
        views.setViewVisibility(R.id.w_content, View.VISIBLE);
        views.setViewVisibility(R.id.w_empty, View.GONE);

        views.setTextViewText(R.id.w_name, view.name);
        views.setTextViewText(R.id.w_temp, deg(view.cur.temp));
        views.setTextViewText(R.id.w_range, deg(view.max) + " / " + deg(view.min));
        // The icon stays INVISIBLE rather than GONE when unknown, which keeps its space.
        icon(context, views, R.id.w_icon, view.cur.icon);

        String whenSpoken = medium ? ", " + spokenDate(view.cur.d) : "";
        if (!large) {
            views.setContentDescription(R.id.w_root, view.name + whenSpoken + ": "
                    + deg(view.cur.temp) + ", " + view.cur.label + ". Máxima " + deg(view.max)
                    + ", mínima " + deg(view.min)
                    + (view.warning == null ? "" : ". Aviso " + view.warning));
        }
        if (size == SMALL) return views; // cajita: sin aviso, sin horas

        views.setTextViewText(R.id.w_label, view.cur.label);
        if (medium) {
            // Con letra muy grande la etiqueta se queda en una línea.
            float scale = context.getResources().getConfiguration().fontScale;
            // fontScale 1.5 or more limits the label to one line; below that it may take two.
            views.setInt(R.id.w_label, "setMaxLines", scale >= 1.5f ? 1 : 2);
        }
        if (medium) {
            String shown = mediumDate(context, id, view);
            views.setTextViewText(R.id.w_date, shown);
            views.setViewVisibility(R.id.w_date, shown.isEmpty() ? View.GONE : View.VISIBLE);
            color(views, R.id.w_date, "setTextColor", dayColors[0], nightColors[0], night);
        }
        if (view.warning != null) {
            views.setViewVisibility(R.id.w_warn, View.VISIBLE);
            // Color según el nivel del aviso: rojo, naranja o amarillo.
            views.setInt(R.id.w_warn, "setColorFilter", "rojo".equals(view.warning) ? 0xFFEF4444
                    : "naranja".equals(view.warning) ? 0xFFFB923C : 0xFFFACC15);
            views.setContentDescription(R.id.w_warn, "Aviso " + view.warning + ". Abrir el aviso");
            views.setOnClickPendingIntent(R.id.w_warn, open(context, "warnings"));
        } else views.setViewVisibility(R.id.w_warn, View.GONE);

        views.setInt(R.id.w_rule, "setImageAlpha", 64);
        color(views, R.id.w_rule, "setColorFilter", dayColors[0], nightColors[0], night);
        // The host keeps rows from an earlier update, so they are cleared before adding, or rows
        // would pile up.
        views.removeAllViews(R.id.w_hours);
        for (WidgetData.Hour hour : view.next) {
            RemoteViews row = new RemoteViews(context.getPackageName(),
                    shadow == 1 ? R.layout.widget_hour_shadow : R.layout.widget_hour);
            row.setTextViewText(R.id.h_time, hour.h + "h");
            row.setTextViewText(R.id.h_temp, deg(hour.temp));
            icon(context, row, R.id.h_icon, hour.icon);
            // La hora en el tono atenuado; la temperatura en el principal.
            color(row, R.id.h_time, "setTextColor", dayColors[1], nightColors[1], night);
            color(row, R.id.h_temp, "setTextColor", dayColors[0], nightColors[0], night);
            views.addView(R.id.w_hours, row);
        }
        if (!large) return views;

        // Filas que caben según la altura del widget y el tamaño de letra.
        int rows = largeRows(context, id);
        // The day list needs two rows of room and at least one day in the snapshot.
        boolean days = rows >= 2 && view.days.length > 0;
        views.setViewVisibility(R.id.w_hours, rows >= 1 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.w_rule2, days ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.w_days, days ? View.VISIBLE : View.GONE);
        views.setInt(R.id.w_rule2, "setImageAlpha", 64);
        color(views, R.id.w_rule2, "setColorFilter", dayColors[0], nightColors[0], night);
        // Cleared for the same reason as the hour rows.
        views.removeAllViews(R.id.w_days);
        for (WidgetData.Day day : view.days) {
            RemoteViews row = new RemoteViews(context.getPackageName(),
                    shadow == 1 ? R.layout.widget_day_shadow : R.layout.widget_day);
            row.setTextViewText(R.id.d_name, shortWeekday(day.d));
            row.setTextViewText(R.id.d_range, deg(day.max) + "/" + deg(day.min));
            icon(context, row, R.id.d_icon, day.icon);
            color(row, R.id.d_name, "setTextColor", dayColors[1], nightColors[1], night);
            color(row, R.id.d_range, "setTextColor", dayColors[0], nightColors[0], night);
            views.addView(R.id.w_days, row);
        }
        return views;
    }

    private static Intent clockIntent(Context context) {
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        PackageManager manager = context.getPackageManager();
        // Asks which app handles ACTION_SHOW_ALARMS, then opens that app's launcher entry. If
        // either lookup fails, the plain alarms intent is used.
        ResolveInfo activity = manager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Intent launch = activity == null ? null
                : manager.getLaunchIntentForPackage(activity.activityInfo.packageName);
        // NEW_TASK is needed because the intent starts from a widget, outside any activity.
        return (launch == null ? intent : launch).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Filas de abajo que caben en el grande. */
    private static int largeRows(Context context, int id) {
        Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(id);
        int height = options == null ? 0
                : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        float scale = context.getResources().getConfiguration().fontScale;
        return largeRows(height, scale);
    }

    // Alturas en dp; sin medida (0) se muestran las dos filas.
    static int largeRows(float heightDp, float fontScale) {
        // A height of 0 or less counts as unknown and shows both rows.
        if (heightDp <= 0f) return 2;
        // At fontScale 1: header 12+60+5+40 = 117, hours 65, rule 33, so 215 dp or more gives 2
        // rows, 182 or more gives 1, and less gives 0.
        float header = 12f + 60f * fontScale + 5f + Math.max(40f, 34f * fontScale);
        float hoursRule = 7f + Math.max(26f, 18f * fontScale);
        float hours = 30f + 35f * fontScale;
        if (heightDp >= header + hours + hoursRule) return 2;
        if (heightDp >= header + hours) return 1;
        return 0;
    }

    /** [principal, atenuado]: blanco sobre fondo oscuro o con sombra, oscuro sobre claro. */
    private static int[] colors(boolean background, boolean shadow) {
        // Shadow wins over the background: with shadow on, text is white even on the light fill.
        return background || shadow
                ? new int[]{WHITE, DIM_ON_DARK}
                : new int[]{TEXT_ON_LIGHT, DIM_ON_LIGHT};
    }

    private static void color(RemoteViews views, int id, String method, int light, int dark,
                              boolean night) {
        // From API 31 the system switches between the two colours on a mode change without a
        // rebuild. Earlier versions fix the colour for the current mode, so a later mode change
        // needs a new update.
        if (Build.VERSION.SDK_INT >= 31) {
            views.setColorInt(id, method, light, dark);
        } else {
            views.setInt(id, method, night ? dark : light);
        }
    }

    private static void icon(Context context, RemoteViews views, int id, String name) {
        int icon = WidgetData.iconRes(context, name);
        if (icon != 0) {
            views.setViewVisibility(id, View.VISIBLE);
            views.setImageViewResource(id, icon);
        } else {
            views.setViewVisibility(id, View.INVISIBLE);
        }
    }

    /** "Viernes 17 jun". */
    static String widgetDate(String date) {
        Calendar c = utcNoon(date);
        if (c == null) return "";
        // DAY_OF_WEEK runs 1 (Sunday) to 7, which matches WEEKDAYS after subtracting 1. MONTH is
        // already 0-based.
        return WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + c.get(Calendar.DAY_OF_MONTH)
                + " " + SHORT_MONTHS[c.get(Calendar.MONTH)];
    }

    /** "Vie 17": la forma corta del mediano. */
    static String shortDate(String date) {
        Calendar c = utcNoon(date);
        if (c == null) return "";
        return WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1].substring(0, 3)
                + " " + c.get(Calendar.DAY_OF_MONTH);
    }

    /** "Viernes 17 de junio": la fecha para la descripción accesible. */
    static String spokenDate(String date) {
        Calendar c = utcNoon(date);
        return c == null ? "" : String.join(" ", longDate(c));
    }

    /**
     * Fecha del mediano: entera, corta o ninguna, según lo que quepa junto al
     * nombre en el ancho del widget.
     */
    private static String mediumDate(Context context, int id, WidgetData.View view) {
        String full = widgetDate(view.cur.d);
        Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(id);
        int widthDp = options == null ? 0
                : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        // A width of 0 or less counts as unknown, and the full date is kept.
        if (widthDp <= 0) return full; // sin dato, no se recorta

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Paint font = new Paint();
        font.setTypeface(Typeface.DEFAULT_BOLD);
        // Same size and weight as the text in the layout, so the measured widths match what is
        // drawn.
        font.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                15f, metrics));
        // Width left for the name and date: 20 dp of padding, 26 dp for the warning button when
        // one is shown, and an 8 dp gap.
        float available = widthDp - 20f
                - (view.warning != null ? 26f : 0f) // sitio del botón de aviso
                - 8f;
        // The name counts at most as wide as MIN_NAME, so a long name alone never hides the date.
        // Pixels divided by density give dp.
        float nameDp = Math.min(font.measureText(view.name),
                font.measureText(MIN_NAME)) / metrics.density;
        switch (dateForm(available, nameDp,
                font.measureText(full) / metrics.density,
                font.measureText(shortDate(view.cur.d)) / metrics.density)) {
            case 0:
                return full;
            case 1:
                return shortDate(view.cur.d);
            default:
                return ""; // no cabe ninguna forma
        }
    }

    static String[] longDate(Calendar c) {
        return new String[]{WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1],
                c.get(Calendar.DAY_OF_MONTH) + " de "
                        + LONG_MONTHS[c.get(Calendar.MONTH)]};
    }

    /**
     * Qué forma de fecha cabe junto al nombre, por anchuras reales de texto:
     * 0 la entera, 1 la corta, 2 ninguna.
     */
    static int dateForm(float available, float name, float full, float short_) {
        // Example: available 200, name 80, full 130, short 50. 210 > 200, but 130 ≤ 200, so the
        // result is 1.
        if (name + full <= available) return 0;
        if (name + short_ <= available) return 1;
        return 2;
    }

    /** "Lun". */
    static String shortWeekday(String date) {
        Calendar c = utcNoon(date);
        if (c == null) return "";
        return WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1].substring(0, 3);
    }

    /** Fecha "aaaa-mm-dd" a mediodía UTC; null si no se puede leer. */
    private static Calendar utcNoon(String date) {
        try {
            // Fixed offsets for "aaaa-mm-dd". A null, short or non-numeric string throws, and the
            // catch turns that into null.
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(5, 7));
            int day = Integer.parseInt(date.substring(8, 10));
            // Noon in UTC keeps the day of the week the same whatever the device zone.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            c.set(year, month - 1, day, 12, 0);
            return c;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String deg(Integer value) {
        // null is shown as an em dash with no degree sign.
        return value == null ? "—" : value + "°";
    }

    static PendingIntent open(Context context, String to) {
        // The request code comes from the view name, so "today" and "warnings" get separate
        // PendingIntents, and FLAG_UPDATE_CURRENT does not overwrite one with the other.
        return PendingIntent.getActivity(context, to.hashCode(), openIntent(context, to),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** El intent que abre la app en una vista. */
    public static Intent openIntent(Context context, String to) {
        Intent intent = new Intent(context, MainActivity.class);
        // A distinct action per view also keeps the intents from being treated as equal.
        intent.setAction("tiempo.widget." + to);
        intent.putExtra(EXTRA_OPEN, to);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
