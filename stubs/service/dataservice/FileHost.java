package dataservice;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in replacement for the outside file host of the car parks' floor-level maps, which can't
 * be reached here (not the real host): GET /example-bucket/public/maps/&lt;operator id&gt;/&lt;location
 * id&gt;/tiles.csv answers with the tile manifest that seed.json keeps for that location
 * ("TileManifest", lines level,zoom,x,y); any other file is 404. No tile images are kept, as the
 * maps stand-in draws none. DataService's server serves it, and the JVM's http.proxyHost and
 * http.proxyPort point the app's requests for that host at it.
 */
final class FileHost implements HttpHandler {

    static final String ROOT = "/example-bucket/public/";

    private final State _state;

    /** DataService's list of what it answered: each file asked for is added by its path below ROOT. */
    private final List<String> _answered;

    FileHost(State state, List<String> answered) {
        _state = state;
        _answered = answered;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring(ROOT.length());
        String manifest = manifest(file);
        System.out.println("FileHost " + file + " -> " + (manifest == null ? 404 : 200));
        byte[] bytes = manifest == null ? new byte[0] : manifest.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
        exchange.sendResponseHeaders(manifest == null ? 404 : 200, manifest == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        _answered.add(file);
    }

    /** The manifest kept for maps/&lt;operator id&gt;/&lt;location id&gt;/tiles.csv, or null. */
    private String manifest(String file) {
        String[] parts = file.split("/");
        if (parts.length != 4 || !parts[0].equals("maps") || !parts[3].equals("tiles.csv")) {
            return null;
        }
        for (JsonObject location : _state._publicParkingLocations) {
            if (location.has("TileManifest") && location.get("PublicParkingOperatorId").getAsString().equalsIgnoreCase(parts[1])
                    && location.get("Id").getAsString().equalsIgnoreCase(parts[2])) {
                return location.get("TileManifest").getAsString();
            }
        }
        return null;
    }
}
