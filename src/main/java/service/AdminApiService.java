/*
 * Wraps the admin HTTP API for production-day capacities, online signups and widget origins. Each
 * public method builds a path and an optional JSON body, passes them to call, and converts the
 * returned text with toList or toMap. call checks the key, serves cacheable GETs from a shared
 * cache, paces requests through one shared client and retries 429, 5xx and I/O failures. It also
 * clears the cache after every non-GET. Failures return null and leave status, server message and
 * exception in per-instance fields that the error accessors read.
 */
package service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import core.AdminApiConfig;
import util.LogManager;
import util.LogRedaction;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP/JSON-Client der Admin-API "Cidaris Connect": Produktionstage (Kapazitäten), Online-Anmeldungen
 * und Widget-Origins.
 *
 * Einstellungen aus {@link AdminApiConfig}: Basis-URL, Header-Name des API-Keys (admin.api.key.header),
 * Timeout, Wiederholungen (bei IOException / HTTP 5xx), Mindestabstand zwischen Anfragen, Wartezeit bei
 * HTTP 429 (Retry-After, höchstens getRateLimitMaxWaitMs) und Cache-TTL für die Widget-Origins (jede
 * schreibende Anfrage leert den Cache). Anmeldungen und Kapazitäten ändert auch das Buchungs-Widget:
 * sie kommen immer frisch vom Server.
 *
 * Konvention: null (bzw. false) bei Fehler; Ursache und HTTP-Status bleiben als Zustand des letzten
 * Aufrufs dieser Instanz abrufbar. Zahlen kommen als Number (ganze Zahlen als Long, sonst Double).
 *
 * Transport über java.net.http.HttpClient statt HttpURLConnection, weil HttpURLConnection kein PATCH kann.
 */
public class AdminApiService {

    private static final LogManager logger = LogManager.getInstance();
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Type LIST_TYPE = new TypeToken<List<Map<String, Object>>>() { }.getType();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    // GET-Cache für alle Instanzen: URL + Key -> {Zeitpunkt, Body}
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();
    /**
     * Guards lastRequestAt so the pause between requests holds across threads and instances.
     */
    private static final Object PACE_LOCK = new Object();
    /**
     * Time of the last send in epoch milliseconds; it starts at 0, so the first request never
     * waits.
     */
    private static long lastRequestAt;
    /**
     * Built on first use by client and then shared by all instances.
     */
    private static HttpClient client;

    // Zustand des letzten Aufrufs dieser Instanz
    private volatile Throwable lastRequestException;
    /**
     * Volatile, so another thread sees the values of the last finished call; concurrent calls on
     * one instance overwrite each other's values.
     */
    private volatile int lastStatus; // 0 = keine HTTP-Antwort
    private volatile String lastServerMessage;

    public boolean ping(String apiKey) {
        // Any 2xx counts as reachable, since call returns "" for an empty body rather than null.
        return call("GET", "/ping", null, apiKey, false) != null;
    }

    public List<Map<String, Object>> getCapacities(String apiKey, String fromDate, String toDate) {
        // A null from or to date leaves that parameter out of the query.
        return toList(call("GET", "/capacities" + query("from", fromDate, "to", toDate, null, null), null, apiKey, false));
    }

    public Map<String, Object> createOrUpdateCapacity(String dayDate, Double maxKg, Double reservedLocalKg, String status, String apiKey) {
        // Sends the same body as updateCapacity; the two differ only in the HTTP method.
        return toMap(call("PUT", "/capacities/" + enc(dayDate), capacityBody(maxKg, reservedLocalKg, status), apiKey, false));
    }

    public Map<String, Object> updateCapacity(String dayDate, Double maxKg, Double reservedLocalKg, String status, String apiKey) {
        return toMap(call("PATCH", "/capacities/" + enc(dayDate), capacityBody(maxKg, reservedLocalKg, status), apiKey, false));
    }

    public Map<String, Object> softDeleteCapacity(String dayDate, String apiKey) {
        return toMap(call("DELETE", "/capacities/" + enc(dayDate), null, apiKey, false));
    }

    public List<Map<String, Object>> getSignups(String apiKey, String fromDate, String toDate, String status) {
        return toList(call("GET", "/signups" + query("from", fromDate, "to", toDate, "status", status), null, apiKey, false));
    }

    public Map<String, Object> updateSignupStatus(Long id, String status, String apiKey) {
        return toMap(call("PATCH", "/signups/" + id, Map.of("status", status), apiKey, false));
    }

    /** Markiert die Anmeldungen auf dem Server als IMPORTED; Antwort mit updated, total, notFound. */
    public Map<String, Object> batchUpdateSignupStatus(List<Long> ids, String apiKey) {
        return toMap(call("POST", "/signups/status", Map.of("ids", ids, "status", "IMPORTED"), apiKey, false));
    }

    public List<Map<String, Object>> getWidgetOrigins(String apiKey) {
        // The only cacheable request: origins may come from the cache until the TTL runs out, and
        // any add or delete clears it.
        return toList(call("GET", "/widget-origins", null, apiKey, true));
    }

    public Map<String, Object> addWidgetOrigin(String origin, String apiKey) {
        return toMap(call("POST", "/widget-origins", Map.of("origin", origin), apiKey, false));
    }

    public boolean deleteWidgetOrigin(Integer id, String apiKey) {
        // Success is any 2xx answer; the body is not parsed.
        return call("DELETE", "/widget-origins/" + id, null, apiKey, false) != null;
    }

    public Throwable getLastRequestException() {
        return lastRequestException;
    }

    public boolean wasLastErrorWidgetOriginConflict() {
        // Reads the status of the latest call on this instance, so it must be asked right after
        // the call in question.
        return lastStatus == 409;
    }

    /** Meldung für den Benutzer, nachdem addWidgetOrigin kein Ergebnis geliefert hat. */
    public String getWidgetOriginAddFailureUserMessage() {
        // Checks run from specific statuses to general ones. Status 0 means no HTTP answer, and
        // then the recorded exception picks the text. A 2xx here means the request succeeded but
        // its body could not be turned into a map.
        int s = lastStatus;
        // Example: HTTP 422 with {"message":"x"} gives "Die Domain wurde vom Server abgelehnt: x".
        String detail = lastServerMessage != null ? ": " + lastServerMessage : ".";
        if (s == 409) return "Diese Domain ist bereits eingetragen.";
        if (s == 400 || s == 422) return "Die Domain wurde vom Server abgelehnt" + detail;
        if (s == 401 || s == 403) return "Der API-Key ist ungültig oder hat keine Berechtigung.";
        if (s >= 200 && s < 300) return "Der Server hat keine Daten zur neuen Domain zurückgegeben.";
        if (s > 0) return "Die Domain konnte nicht hinzugefügt werden (HTTP " + s + ")" + detail;
        if (lastRequestException instanceof IOException) return "Der Server ist nicht erreichbar. Bitte prüfen Sie die Verbindung.";
        return "Die Domain konnte nicht hinzugefügt werden"
                + (lastRequestException != null ? ": " + lastRequestException.getMessage() : ".");
    }

    private static Map<String, Object> capacityBody(Double maxKg, Double reservedLocalKg, String status) {
        // LinkedHashMap keeps maxKg, reservedLocalKg and status in this order in the JSON.
        Map<String, Object> body = new LinkedHashMap<>(); // null-Werte lässt Gson weg
        body.put("maxKg", maxKg);
        body.put("reservedLocalKg", reservedLocalKg);
        body.put("status", status);
        return body;
    }

    private static String query(String k1, String v1, String k2, String v2, String k3, String v3) {
        StringBuilder sb = new StringBuilder();
        // Pairs with a null key or value are skipped; the first kept pair starts with '?', later
        // ones with '&'. E.g. from "a b" and to null give "?from=a%20b".
        String[][] params = { { k1, v1 }, { k2, v2 }, { k3, v3 } };
        for (String[] p : params) {
            if (p[0] != null && p[1] != null) sb.append(sb.length() == 0 ? '?' : '&').append(p[0]).append('=').append(enc(p[1]));
        }
        return sb.toString();
    }

    private static String enc(String s) {
        // URLEncoder form-encodes a space as '+', which is rewritten to %20; a literal plus was
        // already encoded as %2B and is not affected.
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private List<Map<String, Object>> toList(String body) {
        if (body == null) return null;
        try {
            // Gson yields null for an empty body or the JSON literal null, which is recorded as a
            // failure like malformed JSON.
            List<Map<String, Object>> list = GSON.fromJson(body, LIST_TYPE);
            if (list == null) throw new IOException("Leere Antwort statt JSON-Liste");
            return list;
        } catch (Exception e) {
            lastRequestException = e;
            logger.logWarning("AdminApiService: Ungültige Listen-Antwort: " + e.getMessage());
            return null;
        }
    }

    private Map<String, Object> toMap(String body) {
        if (body == null) return null;
        // A blank 2xx body, such as a DELETE may return, counts as success and yields an empty
        // map.
        if (body.isBlank()) return new LinkedHashMap<>();
        try {
            return GSON.fromJson(body, MAP_TYPE);
        } catch (Exception e) {
            lastRequestException = e;
            logger.logWarning("AdminApiService: Ungültige Antwort: " + e.getMessage());
            return null;
        }
    }

    /**
     * Führt eine Anfrage aus: liefert den Body bei 2xx (leer = ""), sonst null. GET-Antworten mit
     * cacheable=true kommen bis zur Cache-TTL aus dem Cache; jede andere Methode leert ihn danach.
     */
    private String call(String method, String path, Object body, String apiKey, boolean cacheable) {
        // Resets the per-instance state first, so the error accessors never report an earlier
        // call.
        lastRequestException = null;
        lastStatus = 0;
        lastServerMessage = null;
        if (apiKey == null || apiKey.isBlank()) {
            lastRequestException = new IllegalStateException("Kein API-Key angegeben");
            return null;
        }
        String base = AdminApiConfig.getBaseUrl().trim();
        // Strips one trailing slash from the base so it joins with the path's leading slash
        // without doubling it.
        String url = (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
        // The API key is part of the cache key, so an answer fetched with one key is never served
        // for another.
        String cacheKey = url + '\n' + apiKey.trim();
        long ttl = AdminApiConfig.getCacheTtlMs();
        if (cacheable && ttl > 0) {
            Object[] hit = CACHE.get(cacheKey);
            // Example: with TTL 60000, an entry stored 30000 ms ago is returned without a request,
            // and lastStatus is set to 200 so it reads like a fresh success.
            if (hit != null && System.currentTimeMillis() - (Long) hit[0] < ttl) {
                lastStatus = 200;
                return (String) hit[1];
            }
        }
        try {
            String header = AdminApiConfig.getAdminApiValue("admin.api.key.header", "X-API-Key");
            int timeout = AdminApiConfig.getApiTimeout();
            HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url))
                    .header("Accept", "application/json")
                    .header(header == null || header.isBlank() ? "X-API-Key" : header.trim(), apiKey.trim())
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8));
            // Content-Type is set only when there is a JSON body.
            if (body != null) rb.header("Content-Type", "application/json");
            if (timeout > 0) rb.timeout(Duration.ofMillis(timeout));
            HttpRequest request = rb.build();
            // attempt counts from 0, so retries = 2 allows up to three sends; a negative setting
            // counts as 0.
            int retries = Math.max(0, AdminApiConfig.getMaxRetries());
            for (int attempt = 0; ; attempt++) {
                // Reset on every attempt, so a Retry-After wait does not carry into the next
                // attempt.
                long waitMs = AdminApiConfig.getRetryDelay();
                try {
                    pace();
                    long start = System.currentTimeMillis();
                    HttpResponse<String> resp = client(timeout).send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                    int status = resp.statusCode();
                    lastStatus = status;
                    logger.logDebug("AdminApiService: " + method + " " + path + " -> HTTP " + status + " (" + (System.currentTimeMillis() - start) + "ms)");
                    if (status >= 200 && status < 300) {
                        lastRequestException = null;
                        String text = resp.body() != null ? resp.body() : "";
                        // Only successful cacheable answers are stored; error answers never enter
                        // the cache.
                        if (cacheable && ttl > 0) CACHE.put(cacheKey, new Object[] { System.currentTimeMillis(), text });
                        return text;
                    }
                    lastServerMessage = serverMessage(resp.body());
                    // Recorded even when a retry follows; a later attempt overwrites it.
                    lastRequestException = new IOException("HTTP " + status + " bei " + method + " " + path
                            + (lastServerMessage != null ? ": " + lastServerMessage : ""));
                    if (status == 429) {
                        // Retry-After in seconds becomes milliseconds, e.g. "5" gives 5000; a
                        // non-numeric value such as an HTTP date gives -1, and the configured
                        // retry delay is used instead.
                        long retryAfter = resp.headers().firstValue("Retry-After").map(v -> {
                            try { return Long.parseLong(v.trim()) * 1000L; } catch (NumberFormatException e) { return -1L; }
                        }).orElse(-1L);
                        // Either way the wait is capped at the rate-limit maximum.
                        waitMs = Math.min(retryAfter >= 0 ? retryAfter : waitMs, AdminApiConfig.getRateLimitMaxWaitMs());
                    }
                    // Other 4xx statuses fail at once without a retry.
                    if ((status == 429 || status >= 500) && attempt < retries) {
                        logger.logWarning("AdminApiService: " + method + " " + path + " -> HTTP " + status + ", neuer Versuch in " + waitMs + "ms");
                        Thread.sleep(Math.max(0, waitMs));
                        continue;
                    }
                    logger.logWarning("AdminApiService: " + method + " " + path + " fehlgeschlagen: HTTP " + status
                            + (resp.body() != null && !resp.body().isBlank() ? " | Server-Antwort: " + LogRedaction.redact(resp.body()) : ""));
                    return null;
                } catch (IOException e) {
                    // There is no HTTP answer, so the status goes back to 0, which the
                    // error-message method treats as unreachable.
                    lastStatus = 0;
                    lastRequestException = e;
                    if (attempt < retries) {
                        logger.logWarning("AdminApiService: " + method + " " + path + " - " + e + ", neuer Versuch in " + waitMs + "ms");
                        Thread.sleep(Math.max(0, waitMs));
                        continue;
                    }
                    logger.logWarning("AdminApiService: " + method + " " + url + " nicht erreichbar: " + e);
                    return null;
                }
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since the interruption cleared it, so callers up the
            // stack still see the interrupt.
            Thread.currentThread().interrupt();
            lastRequestException = e;
            return null;
        } catch (Exception e) {
            lastRequestException = e;
            logger.logError("AdminApiService: Fehler bei " + method + " " + url, e);
            return null;
        } finally {
            // Runs on every exit, success or failure, so after any write the next cacheable GET
            // goes to the server.
            if (!"GET".equals(method)) CACHE.clear();
        }
    }

    /** Text aus "message" oder "error" eines JSON-Fehler-Bodys, sonst null. */
    private static String serverMessage(String body) {
        try {
            // Gson returns null for a null or empty body, which is handled like a body without a
            // message.
            Map<String, Object> m = GSON.fromJson(body, MAP_TYPE);
            // "message" wins over "error" when both are present; non-string values are turned into
            // text, e.g. the number 5 as "5".
            Object msg = m == null ? null : m.get("message") != null ? m.get("message") : m.get("error");
            return msg != null ? String.valueOf(msg) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Hält admin.api.min.request.interval.ms zwischen zwei Anfragen ein (über alle Instanzen). */
    private static void pace() throws InterruptedException {
        long min = AdminApiConfig.getMinRequestIntervalMs();
        synchronized (PACE_LOCK) {
            // The lock is held while sleeping, so waiting threads queue and each send is at least
            // min ms after the previous one; e.g. min 200, last send at 1000, now 1050 gives a 150
            // ms sleep.
            long wait = lastRequestAt + min - System.currentTimeMillis();
            if (min > 0 && wait > 0) Thread.sleep(wait);
            // Recorded after any wait, and also when pacing is off.
            lastRequestAt = System.currentTimeMillis();
        }
    }

    private static synchronized HttpClient client(int timeoutMs) {
        // Synchronized so only one client is ever built; its connect timeout comes from the first
        // call's value, while later timeouts apply only per request through the request builder.
        if (client == null) {
            HttpClient.Builder b = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
            if (timeoutMs > 0) b.connectTimeout(Duration.ofMillis(timeoutMs));
            client = b.build();
        }
        return client;
    }
}
