/*
 * Looks up Swiss localities for a postal code with one anonymous GET and maps the JSON array into
 * Locality objects with Gson. Blank input, a status other than 200, any exception and a null parse
 * all return an empty list. Callers therefore cannot tell an error from a code with no matches;
 * the details go only to the log. Locality and Commune mirror just the JSON fields that are read,
 * and Gson fills them by field name.
 */
package util;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import core.ExternalServicesConfig;

/**
 * Client für die öffentliche OpenPLZ API (Schweizer Ortschaften nach Postleitzahl).
 * Anonymer GET auf {basis}/ch/Localities?postalCode=NNNN, Basis-URL aus
 * ExternalServicesConfig ("openplz.api.url").
 */
public class OpenPLZClient {

    private static final LogManager logger = LogManager.getInstance();
    private static final Gson GSON = new Gson();
    // Kurze Timeouts, da die Suche beim Tippen der PLZ ausgelöst wird
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 5000;

    /**
     * Sucht die Schweizer Ortschaften zu einer PLZ.
     *
     * @return gefundene Ortschaften; leere Liste bei Fehler oder ohne Treffer
     */
    public static List<Locality> searchLocalitiesByPostalCode(String plz) {
        List<Locality> result = new ArrayList<>();
        if (plz == null || plz.isBlank()) {
            return result;
        }
        String base = ExternalServicesConfig.getOpenPLZApiUrl().trim();
        // A trailing slash is removed so that the path is joined with exactly one slash.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection conn = null;
        try {
            // The code is trimmed and URL-encoded, so spaces or symbols in the input cannot break
            // the query string.
            String url = base + "/ch/Localities?postalCode=" + URLEncoder.encode(plz.trim(), StandardCharsets.UTF_8);
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            int status = conn.getResponseCode();
            // Only exactly 200 is accepted; any other 2xx status is also treated as failure.
            if (status != HttpURLConnection.HTTP_OK) {
                logger.logWarning("OpenPLZ: HTTP " + status + " für PLZ " + plz);
                return result;
            }
            try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                // Gson fills the private fields by name and ignores unknown JSON fields. A body
                // consisting only of JSON null yields a null array, which the check below handles.
                Locality[] localities = GSON.fromJson(reader, Locality[].class);
                if (localities != null) {
                    for (Locality loc : localities) {
                        // Einträge ohne Ortsnamen sind für die Auswahl unbrauchbar
                        if (loc != null && loc.name != null && !loc.name.isBlank()) {
                            result.add(loc);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The catch covers a malformed URL, network and timeout errors, and JSON that does not
            // match the expected array.
            logger.logWarning("OpenPLZ-Abfrage für PLZ " + plz + " fehlgeschlagen: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /** Ortschaft aus der OpenPLZ-Antwort (nur die verwendeten Felder). */
    public static class Locality {
        /**
         * The field names must match the JSON keys "name" and "commune", because Gson maps them by
         * name.
         */
        private String name;
        private Commune commune;

        /** Ortsname (Ortschaft). */
        public String getName() {
            return name;
        }

        /** Name der politischen Gemeinde, null wenn nicht geliefert. */
        public String getCommuneName() {
            return commune != null ? commune.name : null;
        }
    }

    /**
     * This class mirrors the nested commune object, keeping only its name.
     */
    private static class Commune {
        private String name;
    }
}
