/*
 * Checks the widget rules without any placed widgets. The tests cover how WidgetData.view picks
 * the current hour, today's range, the later days and the worst active warning from a snapshot at
 * a given instant, and how WidgetRender chooses a date form and the number of large-widget rows.
 * They also check the Spanish date strings.
 */
package com.personal.tiempo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.personal.tiempo.Snapshots;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class WidgetRulesTest {
    private static final long HOUR = 3_600_000;

    private static JSONObject warning(String level, long onset, long expires) throws Exception {
        return new JSONObject().put("level", level).put("onset", onset).put("expires", expires);
    }

    @Test
    public void viewPicksTheCurrentHourTodaysRangeLaterDaysAndTheWorstActiveWarning() throws Exception {
        // start is the fixed instant rounded down to a whole hour, so now falls 1 ms into the 31st
        // hour of the snapshot.
        long start = 1_800_000_000_000L - 1_800_000_000_000L % HOUR;
        long now = start + 30 * HOUR + 1;
        // rojo ends exactly at now and naranja starts 1 ms after it, so the expected amarillo
        // shows that onset counts as active, expires does not, and amarillo ranks above verde.
        JSONObject snap = Snapshots.madrid(start).put("warnings", new JSONArray()
                .put(warning("amarillo", now, now + 1))
                .put(warning("rojo", now - 2, now))
                .put(warning("naranja", now + 1, now + 2))
                .put(warning("verde", now - 1, now + 1)));
        WidgetData.View view = WidgetData.view(snap, now);
        assertEquals(Integer.valueOf(40), view.cur.temp);
        assertEquals(5, view.next.length);
        assertEquals(Integer.valueOf(19), view.max);
        assertEquals(Integer.valueOf(8), view.min);
        assertEquals(3, view.days.length);
        assertEquals(Integer.valueOf(20), view.days[0].max);
        assertEquals("amarillo", view.warning);

        // A time before the first hour, or 36 hours after the start, gives null because the
        // snapshot holds no hour for it.
        assertNull(WidgetData.view(snap, start - 1));
        assertNull(WidgetData.view(snap, start + 36 * HOUR));
    }

    @Test
    public void dateFormFitsTheFullDateThenTheShortOneThenNone() {
        // Raising the third argument from 120 to 130 moves from the full form (0) to the short one
        // (1), and lowering the first from 200 to 120 then leaves no form (2).
        assertEquals(0, WidgetRender.dateForm(200, 80, 120, 50));
        assertEquals(1, WidgetRender.dateForm(200, 80, 130, 50));
        assertEquals(2, WidgetRender.dateForm(120, 80, 130, 50));
    }

    @Test
    public void largeRowsDependOnHeightAndFontScale() {
        // A height of 0 gives the full two rows; at scale 1 the steps fall at 215 and 182, and at
        // scale 1.3 the same 215 yields only one row.
        assertEquals(2, WidgetRender.largeRows(0, 1f));
        assertEquals(2, WidgetRender.largeRows(215, 1f));
        assertEquals(1, WidgetRender.largeRows(214, 1f));
        assertEquals(1, WidgetRender.largeRows(182, 1f));
        assertEquals(0, WidgetRender.largeRows(181, 1f));
        assertEquals(1, WidgetRender.largeRows(215, 1.3f));
    }

    @Test
    public void datesInSpanish() {
        assertEquals("Miércoles 17 jun", WidgetRender.widgetDate("2026-06-17"));
        assertEquals("Mié 17", WidgetRender.shortDate("2026-06-17"));
        assertEquals("Miércoles 17 de junio", WidgetRender.spokenDate("2026-06-17"));
        assertEquals("Dom", WidgetRender.shortWeekday("2026-12-20"));
        // A date not in yyyy-MM-dd form gives an empty string rather than an exception.
        assertEquals("", WidgetRender.widgetDate("17/06"));
    }
}
