/*
 * Fetches the module catalog JSON from the URL in Config and turns it into rows of {code, name,
 * description, status}. downloadCatalogJson performs the HTTP download and its checks,
 * fetchCatalogSnapshot parses the result with Gson, and normalizeCode and normalizeStatus clean
 * each entry. Download and parse failures only log a warning and yield an empty snapshot, so
 * callers detect failure by emptiness rather than by exceptions. isCatalogHostReachable checks
 * only that a TCP connection can be opened. testCatalogFetch returns a "STATUS|message" string for
 * display.
 */
package core;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import util.LogManager;
import util.SSLHelper;

/**
 * Lädt den Lizenz-Modulkatalog von der konfigurierten JSON-URL.
 */
public final class ModuleCatalogClient {

    public static final String DEFAULT_CATALOG_URL =
            "https://files.vendor.example/modules/modules.json";

    /**
     * Prefixes for testCatalogFetch results; the message follows after a "|" separator.
     */
    public static final String TEST_SUCCESS = "SUCCESS";
    public static final String TEST_WARNING = "WARNING";
    public static final String TEST_ERROR = "ERROR";

    private static final LogManager logger = LogManager.getInstance();
    private static final Gson GSON = new Gson();
    /**
     * Used as the TCP connect timeout and also passed as both timeout arguments of the HTTP
     * download.
     */
    private static final int REACHABILITY_TIMEOUT_MS = 5000;

    private ModuleCatalogClient() {}

    /**
     * The constructor replaces null arguments with "" and an immutable empty list, so callers can
     * read updatedAt and modules without null checks.
     */
    public static final class CatalogSnapshot {
        public final String updatedAt;
        public final List<String[]> modules;

        public CatalogSnapshot(String updatedAt, List<String[]> modules) {
            this.updatedAt = updatedAt != null ? updatedAt : "";
            this.modules = modules != null ? modules : List.of();
        }

        public boolean isEmpty() {
            return modules.isEmpty();
        }
    }

    /**
     * Gson target for the top-level JSON object; fields missing from the JSON stay null or 0.
     */
    private static final class CatalogRoot {
        @SerializedName("schemaVersion") int schemaVersion;
        @SerializedName("updatedAt") String updatedAt;
        @SerializedName("modules") List<CatalogModule> modules;
    }

    private static final class CatalogModule {
        @SerializedName("code") String code;
        @SerializedName("name") String name;
        @SerializedName("description") String description;
        /**
         * Declared as Object so that both numeric and string JSON values can be bound; Gson binds
         * a JSON number here as a Double.
         */
        @SerializedName("status") Object status;
    }

    /**
     * Modulkatalog inklusive {@code updatedAt} aus dem JSON holen.
     */
    public static CatalogSnapshot fetchCatalogSnapshot() {
        // A null or blank body already means the download failed and was logged, so an empty
        // snapshot is returned without parsing.
        String json = downloadCatalogJson();
        if (json == null || json.isBlank()) {
            return new CatalogSnapshot("", List.of());
        }
        try {
            CatalogRoot root = GSON.fromJson(json, CatalogRoot.class);
            if (root == null || root.modules == null || root.modules.isEmpty()) {
                logger.logWarning("Modulkatalog: JSON ohne Module");
                return new CatalogSnapshot("", List.of());
            }
            List<String[]> result = new ArrayList<>();
            for (CatalogModule m : root.modules) {
                // Entries without a code are dropped silently, so the result can hold fewer
                // modules than the JSON.
                if (m == null || m.code == null || m.code.isBlank()) {
                    continue;
                }
                // For example, "7" becomes "07", which matches the two-digit codes used elsewhere.
                String code = normalizeCode(m.code.trim());
                String name = m.name != null ? m.name.trim() : "";
                String description = m.description != null ? m.description.trim() : "";
                String status = normalizeStatus(m.status);
                result.add(new String[]{code, name, description, status});
            }
            String updatedAt = root.updatedAt != null ? root.updatedAt.trim() : "";
            logger.logInfo("Modulkatalog geladen: " + result.size() + " Module"
                    + (updatedAt.isEmpty() ? "" : " (updatedAt=" + updatedAt + ")"));
            return new CatalogSnapshot(updatedAt, result);
        } catch (Exception e) {
            logger.logWarning("Modulkatalog konnte nicht geparst werden: " + e.getMessage());
            return new CatalogSnapshot("", List.of());
        }
    }

    /**
     * Alle Module aus dem Katalog (nur Listeninhalt).
     */
    public static List<String[]> fetchAllModules() {
        // Copies the rows into a new list because the snapshot's list may be the immutable
        // List.of().
        return new ArrayList<>(fetchCatalogSnapshot().modules);
    }

    /**
     * Erreichbarkeit des Katalog-Hosts prüfen.
     */
    public static boolean isCatalogHostReachable() {
        try {
            URI uri = URI.create(Config.getModuleCatalogUrl());
            String host = uri.getHost();
            if (host == null || host.isBlank()) {
                return false;
            }
            // getPort returns -1 when the URL has no explicit port, so the default port is chosen
            // from the scheme, 443 for https and 80 otherwise.
            int port = uri.getPort();
            if (port <= 0) {
                port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
            }
            // A successful TCP connect counts as reachable; no HTTP request is sent, and the
            // socket is closed right away.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), REACHABILITY_TIMEOUT_MS);
                return true;
            }
        } catch (Exception e) {
            logger.logDebug("Modulkatalog-Host nicht erreichbar: " + e.getMessage());
            return false;
        }
    }

    /**
     * Verbindungstest für den Modulkatalog.
     */
    public static String testCatalogFetch() {
        try {
            String url = Config.getModuleCatalogUrl();
            if (url == null || url.isBlank()) {
                return TEST_ERROR + "|Modulkatalog-URL fehlt (module.catalog.url)";
            }
            // The scheme is checked before any network traffic, so an http URL fails without a
            // download.
            if (!url.toLowerCase().startsWith("https://")) {
                return TEST_ERROR + "|Modulkatalog-URL muss mit https:// beginnen:\n" + url;
            }
            List<String[]> modules = fetchAllModules();
            if (modules.isEmpty()) {
                return TEST_ERROR + "|Katalog nicht ladbar oder leer.\nURL: " + url;
            }
            StringBuilder names = new StringBuilder();
            int shown = 0;
            for (String[] m : modules) {
                // At most five modules are listed; with seven modules, five lines are written,
                // followed by "…".
                if (shown >= 5) {
                    names.append("\n…");
                    break;
                }
                names.append("\n• ").append(m[0]).append(" ").append(m[1]);
                shown++;
            }
            return TEST_SUCCESS + "|Modulkatalog erreichbar.\nURL: " + url
                    + "\nModule: " + modules.size() + names;
        } catch (Exception e) {
            return TEST_ERROR + "|Unerwarteter Fehler: " + e.getMessage();
        }
    }

    private static String downloadCatalogJson() {
        String url = Config.getModuleCatalogUrl();
        if (url == null || url.isBlank()) {
            logger.logWarning("module.catalog.url ist nicht konfiguriert");
            return null;
        }

        HttpURLConnection conn = null;
        try {
            conn = SSLHelper.openConnection(url, REACHABILITY_TIMEOUT_MS, REACHABILITY_TIMEOUT_MS);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                logger.logWarning("Modulkatalog: HTTP " + code + " für " + url);
                return null;
            }
            String contentType = conn.getContentType();
            // An HTML page, such as an error page sent with status 200, is rejected even though
            // the HTTP code was OK.
            if (contentType != null && contentType.toLowerCase().contains("text/html")) {
                logger.logWarning("Modulkatalog: Server liefert HTML statt JSON");
                return null;
            }
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                String body = sb.toString().trim();
                // The body must start with "{" because it is parsed as an object into CatalogRoot;
                // a JSON array or plain text is rejected here.
                if (body.isEmpty() || !body.startsWith("{")) {
                    logger.logWarning("Modulkatalog: ungültige Antwort (kein JSON-Objekt)");
                    return null;
                }
                return body;
            }
        } catch (Exception e) {
            logger.logWarning("Modulkatalog-Download fehlgeschlagen: " + e.getMessage());
            return null;
        } finally {
            // The connection is released on every path, including the early returns and the
            // exceptions above.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A numeric code is zero-padded to two digits, so "3" becomes "03" and "123" stays "123". A
     * non-numeric code such as "A1" is returned unchanged.
     */
    private static String normalizeCode(String code) {
        try {
            int n = Integer.parseInt(code);
            return String.format("%02d", n);
        } catch (NumberFormatException e) {
            return code;
        }
    }

    /**
     * Every value is reduced to "1" or "0". For example, Gson's Double 2.0 becomes "1", the string
     * "5" becomes "1", and null, "abc" and "1.0" all become "0" because parseInt rejects them.
     */
    private static String normalizeStatus(Object status) {
        if (status == null) {
            return "0";
        }
        if (status instanceof Number) {
            return ((Number) status).intValue() != 0 ? "1" : "0";
        }
        String raw = status.toString().trim();
        if ("1".equals(raw) || "0".equals(raw)) {
            return raw;
        }
        try {
            return Integer.parseInt(raw) != 0 ? "1" : "0";
        } catch (NumberFormatException e) {
            return "0";
        }
    }
}
