/*
 * Unlike AEMET OpenData, which serves many other endpoints, only the latest area warnings request
 * and the data links it hands out are answered here; every other path gets the 404 JSON.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for AEMET OpenData's warnings API (https://opendata.aemet.es) on this machine. A
 * request for avisos_cap/ultimoelaborado/area/{area} must carry the api_key it was started with;
 * it answers with the metadata JSON whose "datos" link, on the same host, serves a tar packed from
 * the CAP XML documents last published for that area. Errors are AEMET's JSON with its "estado".
 */
public final class Aemet extends Server {
    private static final String HOST = "https://opendata.aemet.es";
    private static final String AREA = "/opendata/api/avisos_cap/ultimoelaborado/area/";
    private static final String DATA = "/opendata/sh/";
    private final String key;
    private final Map<String, List<String>> bulletins = new ConcurrentHashMap<>();
    private final Map<String, byte[]> data = new ConcurrentHashMap<>();

    public Aemet(String key) throws Exception {
        super("opendata.aemet.es");
        this.key = key;
    }

    /** Makes these CAP documents the latest bulletin of the area. */
    public void publish(String area, List<String> capXml) {
        bulletins.put(area, capXml);
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] tar = path.startsWith(DATA) ? data.get(path.substring(DATA.length())) : null;
        List<String> bulletin = path.startsWith(AREA) ? bulletins.get(path.substring(AREA.length())) : null;
        if (tar != null) {
            send(exchange, 200, "application/x-tar", tar);
        } else if (!path.startsWith(AREA)) {
            error(exchange, 404, "No hay datos que satisfagan esos criterios");
        } else if (!key.equals(query(exchange).get("api_key"))) {
            error(exchange, 401, "API key invalido");
        } else if (bulletin == null) {
            error(exchange, 404, "No hay datos que satisfagan esos criterios");
        } else {
            String token = UUID.randomUUID().toString();
            data.put(token, tar(bulletin));
            json(exchange, 200, new JSONObject().put("descripcion", "exito").put("estado", 200)
                    .put("datos", HOST + DATA + token));
        }
    }

    private static void error(HttpExchange exchange, int estado, String text) throws Exception {
        json(exchange, estado, new JSONObject().put("descripcion", text).put("estado", estado));
    }

    /** A ustar archive with one regular file per document and the two closing zero blocks. */
    public static byte[] tar(List<String> documents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < documents.size(); i++) {
            byte[] body = documents.get(i).getBytes(StandardCharsets.UTF_8);
            byte[] header = new byte[512];
            field(header, 0, "aviso" + i + ".xml");
            field(header, 100, "0000644");
            field(header, 108, "0000000");
            field(header, 116, "0000000");
            field(header, 124, String.format("%011o", body.length));
            field(header, 136, String.format("%011o", System.currentTimeMillis() / 1000));
            field(header, 148, "        ");
            header[156] = '0';
            field(header, 257, "ustar");
            field(header, 263, "00");
            int sum = 0;
            for (byte b : header) sum += b & 0xFF;
            field(header, 148, String.format("%06o", sum));
            header[154] = 0;
            out.write(header, 0, 512);
            out.write(body, 0, body.length);
            out.write(new byte[(512 - body.length % 512) % 512], 0, (512 - body.length % 512) % 512);
        }
        out.write(new byte[1024], 0, 1024);
        return out.toByteArray();
    }

    private static void field(byte[] header, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, header, offset, bytes.length);
    }
}
