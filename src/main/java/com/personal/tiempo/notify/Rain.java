package com.personal.tiempo.notify;

/** Open-Meteo minutely_15 → "does it rain in the next hour, and roughly when". */
final class Rain {
    /** Length of a minutely_15 interval, ms. */
    static final long QUARTER = 15 * 60_000L;
    /** Precipitation (mm) from which a quarter-hour counts as wet. */
    static final double WET = 0.05;

    private Rain() {}

    /** Bucket start times. The API stamps them at the END of the interval, so a shower in
     *  the bucket labelled "14:15" may fall at any point between 14:00 and 14:15. */
    static long[] starts(long[] t) {
        long[] s = new long[t.length];
        // Seconds become ms, minus one quarter. Example: a bucket stamped 1700000900 starts at
        // 1700000000000 ms.
        for (int i = 0; i < t.length; i++) s[i] = t[i] * 1000 - QUARTER;
        return s;
    }

    /** Intensity class of a quarter-hour total, judged in mm/h. */
    static String rate(double mm) {
        double perHour = mm * 4; // mm per quarter-hour -> mm/h
        // 0.5 mm in a quarter is 2 mm/h, which is light. 0.6 mm is 2.4 mm/h, which is moderate.
        // Anything over 3.75 mm is heavy.
        return perHour <= 2 ? "light" : perHour <= 15 ? "moderate" : "heavy";
    }

    static final class NextHour {
        String kind = "unknown"; // now | later | dry | unknown
        long start = -1;         // bucket start, ms
        String rate;             // rate of the wettest bucket
    }

    /** Looks at the four quarter-hours starting with the one in which {@code now} falls. */
    static NextHour nextHour(long[] starts, Double[] values, long now) {
        NextHour out = new NextHour();
        int first = -1;
        for (int i = 0; i < starts.length; i++) {
            // The first bucket that ends after now is the current quarter. If now falls exactly on
            // a bucket's end, the next bucket is used.
            if (starts[i] + QUARTER > now) { first = i; break; }
        }
        if (first < 0 || first + 4 > starts.length) return out;

        int wet = -1;
        double maximum = 0;
        for (int i = 0; i < 4; i++) {
            Double v = values[first + i];
            // A gap anywhere in the window makes the hour unknown, even after a wet bucket.
            if (v == null) return out;
            if (wet < 0 && v >= WET) wet = i;
            maximum = Math.max(maximum, v);
        }
        if (wet < 0) { out.kind = "dry"; return out; }
        out.kind = wet == 0 ? "now" : "later";
        out.start = starts[first + wet];
        // Uses the maximum over all four buckets, not only the first wet one.
        out.rate = rate(maximum);
        return out;
    }
}
