/*
 * Plain JUnit tests of the rule code behind notifications, all against a fixed NOW. They cover Cap
 * turning CAP XML into warnings and choosing the ones for a place, and bulletins packed with
 * Aemet.tar. They also cover Rain reading quarter-hour precipitation and NotifyWorker.when wording
 * a warning's time span.
 */
package com.personal.tiempo.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import host.Aemet;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class NotifyRulesTest {
    /**
     * NOW is 08:00 in Madrid summer time, 06:00 UTC.
     */
    private static final long HOUR = 3_600_000, NOW = Cap.time("2026-06-17T08:00:00+02:00");
    private static final TimeZone MADRID = TimeZone.getTimeZone("Europe/Madrid");
    /**
     * Points are written latitude,longitude, and the ring encloses the Madrid place used in the
     * other tests.
     */
    private static final String LAND = "40.0,-4.2 40.9,-4.2 40.9,-3.2 40.0,-3.2";

    @Test
    public void capKeepsSpanishInfosOfKnownLevelsWithTheirZonesAndRings() {
        // Five alerts go in and two come out. The en-GB one, the morado one and the one whose time
        // is not ISO are dropped. The one with an empty phenomenon name is kept and named after
        // its event, "Aviso".
        String xml = NotifyTest.cap("naranja", NOW, NOW + 90_000, "722802", LAND + " bad,point")
                + NotifyTest.cap("naranja", NOW, NOW, "1", LAND).replace("es-ES", "en-GB")
                + NotifyTest.cap("morado", NOW, NOW, "2", LAND)
                + NotifyTest.cap("rojo", NOW, NOW, "3", LAND).replace("2026-06-17T", "17/06 ")
                + NotifyTest.cap("amarillo", NOW, NOW, "4", LAND).replace("AT;Temperaturas máximas;", "AT;;");
        List<Cap.Warning> warnings = Cap.parse(xml);
        assertEquals(2, warnings.size());
        Cap.Warning first = warnings.get(0);
        // The key joins zone, phenomenon code and onset in milliseconds.
        assertEquals("722802|AT|" + NOW, first.key());
        assertEquals("Temperaturas máximas", first.phenomenonName);
        // An expiry 90 s after NOW is expected back as 120 s after it.
        assertEquals(NOW + 120_000, first.expires);
        assertEquals(4, first.polygons.get(0).length);
        // The malformed point is skipped, leaving four, and each point is stored longitude first.
        assertArrayEquals(new double[] {-4.2, 40.0}, first.polygons.get(0)[0], 0);
        assertEquals("Aviso", warnings.get(1).phenomenonName);
        assertEquals(-1, Cap.time("mañana"));
    }

    @Test
    public void capMatchesAPlaceInsideItsZoneOrNearItsCoast() {
        List<Cap.Warning> warnings = Cap.parse(NotifyTest.cap("amarillo", NOW, NOW + HOUR, "722802", LAND)
                + NotifyTest.cap("amarillo", NOW, NOW + HOUR, "722802", LAND)
                + NotifyTest.cap("verde", NOW, NOW + HOUR, "722803", LAND)
                + NotifyTest.cap("rojo", NOW - HOUR, NOW, "722804", LAND)
                + NotifyTest.cap("naranja", NOW, NOW + HOUR, "281401C", "41.0,-4.2 41.5,-4.2 41.5,-3.2 41.0,-3.2"));
        // At 40.4 N, inside LAND, the two identical amarillo alerts count once and verde is
        // ignored. The rojo alert ending exactly at NOW is over, and the 281401C ring, which
        // starts at 41.0, is out.
        assertEquals(1, Cap.forPlace(warnings, -3.7, 40.4, NOW).size());
        // 40.95 N lies north of LAND and 0.05° short of the 281401C ring, and that zone is still
        // expected to match.
        List<Cap.Warning> coast = Cap.forPlace(warnings, -3.7, 40.95, NOW);
        assertEquals(1, coast.size());
        assertEquals("281401C", coast.get(0).zone);
        // An hour later the amarillo alert has reached its expiry and is no longer active.
        assertEquals(0, Cap.forPlace(warnings, -3.7, 40.4, NOW + HOUR).size());
    }

    @Test
    public void aBulletinNeedsALandZoneAndACompleteTar() {
        String coastal = NotifyTest.cap("amarillo", NOW, NOW + HOUR, "281401C", LAND);
        // A bulletin holding only the 281401C zone is rejected, and so is a tar cut to its first
        // 700 bytes.
        assertThrows(IllegalArgumentException.class, () -> Cap.bulletin(Aemet.tar(Arrays.asList(coastal))));
        byte[] tar = Aemet.tar(Arrays.asList(coastal.replace("281401C", "722802")));
        assertEquals(1, Cap.bulletin(tar).size());
        assertThrows(IllegalArgumentException.class, () -> Cap.untar(Arrays.copyOf(tar, 700)));
    }

    @Test
    public void rainLooksAtTheFourQuartersFromNow() {
        // The times are Unix seconds, 900 s apart; the test expects each to mark the end of its
        // quarter, so the first quarter starts one quarter before NOW.
        long[] starts = Rain.starts(new long[] {NOW / 1000, NOW / 1000 + 900, NOW / 1000 + 1800, NOW / 1000 + 2700, NOW / 1000 + 3600});
        assertEquals(NOW - Rain.QUARTER, starts[0]);
        // The 9.0 quarter ended at NOW and is ignored, the current one is dry and the next holds
        // 0.05, so rain is due at NOW + QUARTER with the rate expected to be moderate.
        Rain.NextHour later = Rain.nextHour(starts, new Double[] {9.0, 0.0, 0.05, 1.0, 0.0}, NOW);
        assertEquals("later", later.kind);
        assertEquals(NOW + Rain.QUARTER, later.start);
        assertEquals("moderate", later.rate);
        // Against that, 0.1 in the current quarter reads as now, 0.04 alone as dry, and a null gap
        // as unknown; running past the last quarter also gives unknown.
        assertEquals("now", Rain.nextHour(starts, new Double[] {0.0, 0.1, 0.0, 0.0, 0.0}, NOW).kind);
        assertEquals("dry", Rain.nextHour(starts, new Double[] {0.0, 0.04, 0.0, 0.0, 0.0}, NOW).kind);
        assertEquals("unknown", Rain.nextHour(starts, new Double[] {0.0, 0.1, null, 0.0, 0.0}, NOW).kind);
        assertEquals("unknown", Rain.nextHour(starts, new Double[] {0.0, 0.0, 0.0, 0.0, 0.0}, NOW + Rain.QUARTER).kind);
        assertEquals("light", Rain.rate(0.5));
        assertEquals("heavy", Rain.rate(3.76));
    }

    @Test
    public void warningTimesReadAsSpanish() {
        // From 08:00, +2 h and +10 h read as 10:00 to 18:00 today, and +16 h ends at midnight,
        // written 00:00. +25 h from a warning already started reads as in force until tomorrow
        // 09:00. +38 h to +46 h spans Thursday 22:00 to Friday 06:00.
        assertEquals("Hoy de 10:00 a 18:00", NotifyWorker.when(NOW + 2 * HOUR, NOW + 10 * HOUR, NOW, MADRID));
        assertEquals("Hoy de 10:00 a 00:00", NotifyWorker.when(NOW + 2 * HOUR, NOW + 16 * HOUR, NOW, MADRID));
        assertEquals("En vigor hasta mañana a las 09:00", NotifyWorker.when(NOW, NOW + 25 * HOUR, NOW, MADRID));
        assertEquals("Desde mañana a las 22:00 hasta el viernes a las 06:00",
                NotifyWorker.when(NOW + 38 * HOUR, NOW + 46 * HOUR, NOW, MADRID));
    }
}
