/*
 * Platzhalter für die öffentliche OpenPLZ API (openplzapi.org, kein Teil des Programms): beantwortet
 * GET /ch/Localities?postalCode=NNNN wie das Original mit einem JSON-Array der Ortschaften zur PLZ,
 * je {"postalCode","name","commune":{"name"},"canton":{"shortName"}}, aus einer Datendatei mit Zeilen
 * "PLZ;Ortschaft;Gemeinde;Kanton" (# = Kommentar). Unbekannte PLZ ergeben [].
 * Aufruf: java stubs/plz-host/PlzHost.java <port> stubs/plz-host/localities.csv
 * Programm darauf zeigen lassen: openplz.api.url=http://localhost:<port> in external_services_config.properties
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class PlzHost {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Map<String, List<String[]>> byPlz = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) {
            String[] f = line.split(";", -1);
            if (!line.isBlank() && !line.startsWith("#") && f.length >= 4) {
                byPlz.computeIfAbsent(f[0].trim(), k -> new ArrayList<>()).add(f);
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> {
            int status = 200;
            String body;
            if (!ex.getRequestURI().getPath().equalsIgnoreCase("/ch/Localities")) {
                status = 404;
                body = "{\"title\":\"Not Found\",\"status\":404}";
            } else if (!"GET".equals(ex.getRequestMethod())) {
                status = 405;
                body = "{\"title\":\"Method Not Allowed\",\"status\":405}";
            } else {
                String plz = "";
                String query = ex.getRequestURI().getRawQuery();
                for (String p : query == null ? new String[0] : query.split("&")) {
                    if (p.startsWith("postalCode=")) {
                        plz = URLDecoder.decode(p.substring(11), StandardCharsets.UTF_8).trim();
                    }
                }
                StringJoiner arr = new StringJoiner(",", "[", "]");
                for (String[] f : byPlz.getOrDefault(plz, List.of())) {
                    // Only these four values are returned, whereas the public OpenPLZ API also
                    // sends keys and further data for each locality, such as the district and the
                    // canton's full name; a client of this stub never sees them.
                    arr.add("{\"postalCode\":" + json(f[0]) + ",\"name\":" + json(f[1])
                            + ",\"commune\":{\"name\":" + json(f[2]) + "},\"canton\":{\"shortName\":" + json(f[3]) + "}}");
                }
                body = arr.toString();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        });
        server.start();
        System.out.println("OpenPLZ-Platzhalter auf Port " + port + ", " + byPlz.size() + " Postleitzahlen");
    }

    private static String json(String s) {
        return "\"" + s.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
