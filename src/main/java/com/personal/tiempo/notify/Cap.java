package com.personal.tiempo.notify;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Avisos CAP de AEMET dentro de un tar: cada XML es un boletín con varios
 * info/area y polígonos por zona. Se filtran los avisos en español y de nivel
 * conocido, y se cruzan con la posición de un lugar.
 */
public final class Cap
{
  /** Distancia máxima en km a la que un aviso de zona costera alcanza un lugar. */
  static final double COAST_KM = 15.0;
  /**
   * Compiled tag patterns, one per tag name, reused across calls; the concurrent map lets parallel
   * callers share it.
   */
  private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

  private Cap() {}

  /** Hay al menos un polígono de tierra. Los zonificados por costa (sufijo "C") no cuentan. */
  static boolean hasLand(List<Warning> warnings)
  {
    // Any single land polygon is enough; coastal zones never count even if their ring is valid.
    for (Warning warning : warnings)
      for (double[][] polygon : warning.polygons)
        if (isLand(warning, polygon)) return true;
    return false;
  }

  static final class Warning
  {
    String level, phenomenon, phenomenonName, zone, zoneName, description;
    long onset, expires;
    final List<double[][]> polygons = new ArrayList<>();

    /**
     * Level is not part of the key, so two levels for the same zone, phenomenon and onset collapse
     * to whichever comes first.
     */
    String key() { return zone + "|" + phenomenon + "|" + onset; }
  }

  /**
   * Higher means more severe; "verde" and any unknown level rank 0.
   */
  public static int rank(String level)
  {
    switch (level) {
      case "amarillo": return 1;
      case "naranja": return 2;
      case "rojo": return 3;
      default: return 0;
    }
  }

  /** Todos los avisos de los XML del tar. */
  static List<Warning> bulletin(byte[] tar)
  {
    List<Warning> out = new ArrayList<>();
    for (Entry entry : untar(tar))
      if (entry.name.endsWith(".xml"))
        out.addAll(parse(new String(entry.data, StandardCharsets.UTF_8)));
    // Un boletín sin ningún polígono de tierra se trata como error.
    if (!hasLand(out)) throw new IllegalArgumentException("Boletín de avisos vacío o sin zonas");
    return out;
  }

  /** Avisos vigentes que afectan a un lugar: dentro del poligono de su zona AEMET.
   *  Las zonificadas por costa valen también hasta COAST_KM de su polígono. */
  static List<Warning> forPlace(List<Warning> warnings, double lon, double lat, long now)
  {
    List<Warning> out = new ArrayList<>();
    // Un aviso por zona, fenomeno e inicio, aunque varios poligonos contengan el lugar.
    Set<String> seen = new HashSet<>();
    for (Warning warning : warnings) {
      // Expiry was rounded up to a whole minute in parse, so a warning stays active until that
      // minute ends.
      if (warning.level.equals("verde") || warning.expires <= now) continue;
      for (double[][] polygon : warning.polygons) {
        // Fewer than three vertices cannot enclose anything; such rings can come from dropped
        // malformed points.
        if (polygon.length < 3) continue;
        if (!(inPolygon(lon, lat, polygon)
            || (warning.zone.endsWith("C") && distanceKm(lon, lat, polygon) <= COAST_KM)))
          continue;
        if (seen.add(warning.key())) out.add(warning);
        // One matching polygon is enough for this warning; the seen set handles duplicates across
        // separate warnings.
        break;
      }
    }
    return out;
  }

  static boolean inPolygon(double lon, double lat, double[][] ring)
  {
    boolean inside = false;
    // Even-odd ray casting with points as {lon, lat}. The first condition guarantees yi != yj, so
    // the division never divides by zero. Points exactly on an edge may land either way.
    for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
      double xi = ring[i][0], yi = ring[i][1], xj = ring[j][0], yj = ring[j][1];
      if ((yi > lat) != (yj > lat)
          && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi)
        inside = !inside;
    }
    return inside;
  }

  /** Polígono de tierra: zona no costera y anillo con al menos tres vértices. */
  static boolean isLand(Warning warning, double[][] ring)
  {
    return !warning.zone.endsWith("C") && ring.length >= 3;
  }

  /** Distancia en km al segmento mas cercano del anillo. */
  static double distanceKm(double lon, double lat, double[][] ring)
  {
    // Flat-earth approximation in km per degree: at lat 40, cos is about 0.766, so one degree of
    // longitude is about 85.3 km.
    double kx = Math.cos(Math.toRadians(lat)) * 111.32, ky = 110.57;
    double best = Double.POSITIVE_INFINITY;
    for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
      double ax = (ring[j][0] - lon) * kx, ay = (ring[j][1] - lat) * ky;
      double bx = (ring[i][0] - lon) * kx, by = (ring[i][1] - lat) * ky;
      double dx = bx - ax, dy = by - ay;
      double len = dx * dx + dy * dy;
      // Projects the place (the origin) onto segment a-b and clamps to the segment; a zero-length
      // segment uses its endpoint a.
      double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
      best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
    }
    return best;
  }

  static List<Warning> parse(String xml)
  {
    List<Warning> out = new ArrayList<>();
    for (String info : all(xml, "info")) {
      if (!tag(info, "language").equals("es-ES")) continue;
      String level = param(info, "AEMET-Meteoalerta nivel");
      if (!level.equals("verde") && !level.equals("amarillo") && !level.equals("naranja") && !level.equals("rojo")) continue;
      // The -1 limit keeps empty fields, so an empty name is detected and falls back to the event
      // tag.
      String[] parts = param(info, "AEMET-Meteoalerta parametro").split(";", -1);
      long onset = time(tag(info, "onset"));
      long expires = time(tag(info, "expires"));
      // An unparseable onset or expiry drops the whole info block with all its areas.
      if (onset < 0 || expires < 0) continue;
      for (String area : all(info, "area")) {
        Warning warning = new Warning();
        warning.level = level;
        warning.phenomenon = parts.length > 0 ? parts[0] : "";
        warning.phenomenonName = unescape(parts.length > 1 && !parts[1].isEmpty() ? parts[1] : tag(info, "event"));
        warning.zone = "";
        // The last matching geocode wins; zone stays "" when none matches.
        for (String geo : all(area, "geocode"))
          if (tag(geo, "valueName").equals("AEMET-Meteoalerta zona")) warning.zone = tag(geo, "value");
        warning.zoneName = unescape(tag(area, "areaDesc"));
        warning.description = unescape(tag(info, "description"));
        for (String polygon : all(area, "polygon")) {
          List<double[]> ring = new ArrayList<>();
          // CAP points are "lat,lon" separated by whitespace; they are stored swapped as {lon,
          // lat}. Points that do not parse are dropped silently.
          for (String point : tag(polygon, "polygon").split("\\s+")) {
            String[] ll = point.split(",");
            if (ll.length == 2) try
              {
                ring.add(new double[]{Double.parseDouble(ll[1]), Double.parseDouble(ll[0])});
              }
              catch (NumberFormatException ignored) {}
          }
          warning.polygons.add(ring.toArray(new double[0][]));
        }
        warning.onset = onset;
        // Rounds up to a whole minute in ms: 90000 becomes (149999 / 60000) * 60000 = 120000.
        // Onset is not rounded.
        warning.expires = (expires + 59999) / 60000 * 60000;
        out.add(warning);
      }
    }
    return out;
  }

  /** Instante ISO 8601 con desplazamiento, en ms; -1 si no se entiende. */
  static long time(String value)
  {
    try {
      // A new formatter each call, since SimpleDateFormat is not thread-safe. XXX accepts both
      // "+01:00" and "Z".
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).parse(value).getTime();
    }
    catch (ParseException | IllegalArgumentException e) {
      return -1;
    }
  }

  static final class Entry
  {
    final String name;
    final byte[] data;

    Entry(String name, byte[] data) { this.name = name; this.data = data; }
  }

  /**
   * Tar headers are 512 bytes: name in the first 100, octal size at 124, type byte at 156. An
   * empty name marks the end block. Running past the data, including a missing end block, throws.
   */
  static List<Entry> untar(byte[] data)
  {
    List<Entry> out = new ArrayList<>();
    int offset = 0;
    for (;;) {
      if (offset + 512 > data.length) throw new IllegalArgumentException("Boletín de avisos incompleto");
      String name = cstr(data, offset, 100);
      if (name.isEmpty()) break;
      String octal = cstr(data, offset + 124, 12).trim();
      int size = octal.isEmpty() ? 0 : Integer.parseInt(octal, 8);
      if (offset + 512 + size > data.length) throw new IllegalArgumentException("Boletín de avisos incompleto");
      char type = (char) data[offset + 156];
      // Only regular files: '0', or NUL as written by older tar versions.
      if (type == '0' || type == 0) {
        byte[] entry = new byte[size];
        System.arraycopy(data, offset + 512, entry, 0, size);
        out.add(new Entry(name, entry));
      }
      // Data is padded to 512-byte blocks: size 700 advances 512 + 1024.
      offset += 512 + ((size + 511) / 512) * 512;
    }
    return out;
  }

  private static String cstr(byte[] data, int offset, int length)
  {
    int end = offset;
    while (end < offset + length && data[end] != 0) end++;
    // Stops at the first NUL or at length. ISO-8859-1 maps each byte to exactly one char.
    return new String(data, offset, end - offset, StandardCharsets.ISO_8859_1);
  }

  private static Pattern pattern(String tag)
  {
    // Non-greedy, and [\s\S] spans newlines. Only bare <tag> is matched, without attributes or
    // prefixes.
    return PATTERNS.computeIfAbsent(tag, t -> Pattern.compile("<" + t + ">([\\s\\S]*?)</" + t + ">"));
  }

  private static String tag(String xml, String tag)
  {
    Matcher matcher = pattern(tag).matcher(xml);
    return matcher.find() ? matcher.group(1).trim() : "";
  }

  private static List<String> all(String xml, String tag)
  {
    List<String> out = new ArrayList<>();
    Matcher matcher = pattern(tag).matcher(xml);
    while (matcher.find()) out.add(matcher.group());
    return out;
  }

  private static String unescape(String value)
  {
    return value
      .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
      .replace("&apos;", "'").replace("&amp;", "&");
  }

  private static String param(String xml, String name)
  {
    for (String parameter : all(xml, "parameter"))
      if (tag(parameter, "valueName").equals(name)) return tag(parameter, "value");
    return "";
  }
}
