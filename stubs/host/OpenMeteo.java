package host;

import com.sun.net.httpserver.HttpExchange;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Open-Meteo's forecast API (https://api.open-meteo.com/v1/forecast) on this machine.
 * It answers the hourly, daily and minutely_15 blocks that a request asks for, laid on the clock
 * at the time of the request in the place's zone (timezone=auto gives that zone), with times in
 * unix seconds (timeformat=unixtime) and temperatures in °C, or °F when asked. Values come from
 * the weather table that whoever starts it hands over: one row {°C, WMO code} per hour from the
 * local midnight of today (repeated when the table runs out), and the precipitation in mm of each
 * quarter-hour from the current one on (none after the table). Daily values are computed from
 * the hours: highest and lowest temperature, and the highest code of the day.
 */
public final class OpenMeteo extends Server {
    private static final long QUARTER = 15 * 60_000L;
    private final TimeZone zone;
    private final double[][] hours;
    private final double[] quarters;

    public OpenMeteo(TimeZone zone, double[][] hours, double[] quarters) throws Exception {
        super("api.open-meteo.com");
        this.zone = zone;
        this.hours = hours;
        this.quarters = quarters;
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        Map<String, String> q = query(exchange);
        // Requests without timeformat=unixtime are refused, while Open-Meteo defaults to ISO 8601
        // times. The timezone parameter is never read, so times always follow the constructor's
        // zone, where Open-Meteo uses GMT unless asked otherwise.
        if (!exchange.getRequestURI().getPath().equals("/v1/forecast") || !q.containsKey("latitude")
                || !q.containsKey("longitude") || !"unixtime".equals(q.get("timeformat"))) {
            json(exchange, 400, new JSONObject().put("error", true)
                    .put("reason", "Only /v1/forecast with latitude, longitude and timeformat=unixtime is served"));
            return;
        }
        boolean fahrenheit = "fahrenheit".equals(q.get("temperature_unit"));
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance(zone);
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int days = Integer.parseInt(q.getOrDefault("forecast_days", "7"));

        JSONObject out = new JSONObject().put("latitude", Double.parseDouble(q.get("latitude")))
                .put("longitude", Double.parseDouble(q.get("longitude"))).put("timezone", zone.getID())
                .put("utc_offset_seconds", zone.getOffset(now) / 1000);
        JSONArray hTime = new JSONArray(), hTemp = new JSONArray(), hCode = new JSONArray(), hDay = new JSONArray();
        JSONArray dTime = new JSONArray(), dMax = new JSONArray(), dMin = new JSONArray(), dCode = new JSONArray();
        for (int d = 0, row = 0; d < days; d++) {
            dTime.put(day.getTimeInMillis() / 1000);
            double max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
            int code = 0;
            for (int h = 0; h < 24; h++, row++) {
                double[] value = hours[row % hours.length];
                double temp = fahrenheit ? Math.round((value[0] * 9 / 5 + 32) * 10) / 10.0 : value[0];
                int hour = day.get(Calendar.HOUR_OF_DAY);
                hTime.put(day.getTimeInMillis() / 1000);
                hTemp.put(temp);
                hCode.put((int) value[1]);
                // is_day is fixed to 08:00–17:59 local time here, while Open-Meteo derives it from
                // the sun.
                hDay.put(hour >= 8 && hour < 18 ? 1 : 0);
                max = Math.max(max, temp);
                min = Math.min(min, temp);
                code = Math.max(code, (int) value[1]);
                day.add(Calendar.HOUR_OF_DAY, 1);
            }
            dMax.put(max);
            dMin.put(min);
            dCode.put(code);
        }
        JSONObject[] blocks = {
                new JSONObject().put("time", hTime).put("temperature_2m", hTemp).put("weather_code", hCode)
                        .put("is_day", hDay),
                new JSONObject().put("time", dTime).put("weather_code", dCode).put("temperature_2m_max", dMax)
                        .put("temperature_2m_min", dMin)};
        String[] names = {"hourly", "daily"};
        for (int b = 0; b < 2; b++) {
            if (!q.containsKey(names[b])) continue;
            JSONObject asked = new JSONObject().put("time", blocks[b].get("time"));
            for (String variable : q.get(names[b]).split(",")) {
                if (variable.equals("time") || !blocks[b].has(variable)) {
                    json(exchange, 400, new JSONObject().put("error", true).put("reason", "Unknown variable " + variable));
                    return;
                }
                asked.put(variable, blocks[b].get(variable));
            }
            out.put(names[b], asked);
        }
        // A minutely_15 value other than exactly precipitation is silently ignored, whereas
        // Open-Meteo rejects variables it does not know.
        if ("precipitation".equals(q.get("minutely_15"))) {
            JSONArray time = new JSONArray(), rain = new JSONArray();
            long end = now - now % QUARTER + QUARTER;
            for (int i = 0; i < Integer.parseInt(q.getOrDefault("forecast_minutely_15", "96")); i++) {
                time.put((end + i * QUARTER) / 1000);
                rain.put(i < quarters.length ? quarters[i] : 0.0);
            }
            out.put("minutely_15", new JSONObject().put("time", time).put("precipitation", rain));
        }
        json(exchange, 200, out);
    }
}
