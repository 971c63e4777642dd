package util;

import core.ExternalServicesConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP-Client für das API-Backend.
 * 
 * Stellt Methoden für GET, POST und DELETE-Requests bereit.
 * Alle Requests senden den API-Key aus ExternalServicesConfig im Header "X-API-Key".
 * 
 * Der letzte Server-Fehler wird statisch (volatile) für eine begrenzte Dauer gemerkt.
 */
public class ApiClient {
    
    private static final LogManager logger = LogManager.getInstance();
    
    // Timeout-Konstanten für API-Requests - Standard: 10s Connect, 30s Read
    private static final int CONNECT_TIMEOUT = 10000;  // 10 Sekunden
    /**
     * Both values are milliseconds and are passed straight to HttpURLConnection, where 0 means
     * wait without limit.
     */
    private static final int READ_TIMEOUT = 30000;     // 30 Sekunden
    
    // Server-Fehler-Tracking
    private static volatile Integer lastServerError = null;
    private static volatile long lastServerErrorTime = 0;
    /**
     * One value serves as the window for both isServerReachable and getLastServerError. An error
     * at time t is reported until t + 60000 ms.
     */
    private static final long SERVER_ERROR_CACHE_DURATION = 60000; // 60 Sekunden gültig
    
    /**
     * Liefert die API-Basis-URL aus der Konfiguration.
     * Trailing slash wird entfernt.
     * 
     * @return API-Basis-URL
     */
    public static String getApiBaseUrl() {
        String url = ExternalServicesConfig.getApiBaseUrl();
        // Entferne trailing slash falls vorhanden
        if (url != null && !url.trim().isEmpty()) {
            // Only one trailing slash is removed: "…/v1/" becomes "…/v1", while "…/v1//" keeps one
            // slash.
            return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        }
        return "https://api.service.example/v1"; // Fallback
    }
    
    /**
     * Liefert den API-Key aus der Konfiguration.
     * 
     * @return API-Key aus ExternalServicesConfig
     */
    public static String getApiKey() {
        return ExternalServicesConfig.getApiKey();
    }
    
    /**
     * Führt einen HTTP GET-Request aus.
     * 
     * @param endpoint Endpunkt-Pfad (z.B. "/pojos" oder "/pojos/reverse")
     * @return Response-Body als String, oder null bei Fehler
     */
    public static String get(String endpoint) {
        return request("GET", endpoint, null);
    }
    
    /**
     * Führt einen HTTP POST-Request aus.
     * 
     * @param endpoint Endpunkt-Pfad (z.B. "/pojos" oder "/pojos/batch")
     * @param jsonBody JSON-Body als String
     * @return Response-Body als String, oder null bei Fehler
     */
    public static String post(String endpoint, String jsonBody) {
        return request("POST", endpoint, jsonBody);
    }
    
    /** POST mit eigenen Timeouts. */
    public static String post(String endpoint, String jsonBody, int connectTimeoutMs, int readTimeoutMs) {
        // These timeouts apply only to this call; the constants stay the default for every other
        // request.
        return request("POST", endpoint, jsonBody, connectTimeoutMs, readTimeoutMs);
    }
    
    /**
     * Führt einen HTTP DELETE-Request aus.
     * 
     * @param endpoint Endpunkt-Pfad (z.B. "/pojos" für alle POJOs)
     * @return Response-Body als String, oder null bei Fehler
     */
    public static String delete(String endpoint) {
        return request("DELETE", endpoint, null);
    }
    
    /**
     * Führt einen HTTP-Request aus.
     * 
     * @param method HTTP-Methode (GET, POST, DELETE)
     * @param endpoint Endpunkt-Pfad
     * @param jsonBody JSON-Body (nur für POST, sonst null)
     * @return Response-Body als String, oder null bei Fehler
     */
    private static String request(String method, String endpoint, String jsonBody) {
        return request(method, endpoint, jsonBody, CONNECT_TIMEOUT, READ_TIMEOUT);
    }
    
    /**
     * The endpoint must not be null; it is dereferenced before the try block, so that exception
     * reaches the caller instead of producing a null result.
     */
    private static String request(String method, String endpoint, String jsonBody, int connectTimeoutMs, int readTimeoutMs) {
        // API-Key holen
        String apiKey = getApiKey();
        // No request is sent without a key, so a missing key returns null without touching the
        // server-error state.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            logger.logOAuth("ERROR", "API-Key ist nicht konfiguriert", 
                new Exception("API-Key fehlt"));
            return null;
        }
        apiKey = apiKey.trim();
        
        // Basis-URL holen und Endpoint anhängen
        String baseUrl = getApiBaseUrl();
        // This joins the base and the endpoint with exactly one slash: base "…/v1" plus "pojos" or
        // "/pojos" both give "…/v1/pojos".
        String url = baseUrl + (endpoint.startsWith("/") ? endpoint : "/" + endpoint);
        
        // TIMING: Start der ApiClient-Operation
        long requestStartTime = System.currentTimeMillis();
        String requestTimestamp = LocalDateTime.now().format(
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        logger.logDebug("[TIMING] ApiClient " + method + " " + endpoint + " - Request gesendet um " + requestTimestamp);
        
        HttpURLConnection conn = null;
        try {
            URI uri = new URI(url);
            URL urlObj = uri.toURL();
            conn = (HttpURLConnection) urlObj.openConnection();
            
            // HTTPS Hostname-Verifizierung aktivieren (wichtig für Sicherheit)
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                // Sets this connection's verifier to the JVM-wide default, so any verifier
                // installed elsewhere for this connection is replaced.
                httpsConn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            }
            
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            
            // Authorization per Header "X-API-Key"
            conn.setRequestProperty("X-API-Key", apiKey);
            
            // Body senden (nur wenn vorhanden)
            if (jsonBody != null && !jsonBody.trim().isEmpty()) {
                // A body is written only when it is non-blank; a blank body sends a request with
                // no content.
                conn.setDoOutput(true);
                long sendStart = System.currentTimeMillis();
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
                long sendDuration = System.currentTimeMillis() - sendStart;
                // The logged size counts UTF-16 characters, not bytes sent. "ä" counts as 1 here
                // but is 2 bytes in UTF-8.
                logger.logDebug("[TIMING] ApiClient " + method + " " + endpoint + " - Body senden: " + sendDuration + "ms (Body-Grösse: " + jsonBody.length() + " Zeichen)");
            }
            
            // Antwort empfangen - TIMING für HTTP-Request-Antwort (Warten auf Antwort)
            long responseStart = System.currentTimeMillis();
            // This call blocks until the status line arrives. A refused connection or timeout here
            // goes to the IOException branch below.
            int responseCode = conn.getResponseCode();
            long responseCodeDuration = System.currentTimeMillis() - responseStart;
            String responseTimestamp = LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
            logger.logDebug("[TIMING] ApiClient " + method + " " + endpoint + " - Antwort erhalten um " + responseTimestamp + " (HTTP " + responseCode + ") - Warten auf Antwort: " + responseCodeDuration + "ms");
            
            String responseBody = null;
            
            // TIMING für Response-Body-Lesen
            long readStart = System.currentTimeMillis();
            
            // 2xx = Erfolg
            if (responseCode >= 200 && responseCode < 300) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine);
                    }
                    responseBody = response.toString();
                }
            } else {
                // Fehler-Response (4xx, 5xx) - Error-Body lesen für besseres Debugging
                InputStream errorStream = conn.getErrorStream();
                if (errorStream == null) {
                    // For status codes of 400 and above, getInputStream throws an IOException.
                    // That ends the request in the IOException branch, which returns null without
                    // updating the server-error state.
                    errorStream = conn.getInputStream(); // Fallback
                }
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(errorStream, StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine);
                    }
                    responseBody = response.toString();
                }
                
                // Fehler loggen mit Error-Body für besseres Debugging
                String errorMessage = "API-Request fehlgeschlagen: HTTP " + responseCode;
                
                // Fehlerbehandlung für spezifische HTTP-Status-Codes
                if (responseCode >= 500) {
                    // Server-Fehler: Kennzeichnen als Server-Problem
                    lastServerError = responseCode;
                    lastServerErrorTime = System.currentTimeMillis();
                    errorMessage += " (Server-Fehler - bitte versuchen Sie es später erneut)";
                    if (responseBody != null && !responseBody.trim().isEmpty()) {
                        // Only 5xx bodies are logged, and only after redaction; 4xx bodies are
                        // read but not logged.
                        errorMessage += " | Server-Antwort: " + LogRedaction.redact(responseBody);
                    }
                    logger.logOAuth("ERROR", errorMessage);
                } else if (responseCode == 401 || responseCode == 403) {
                    // Authentifizierungs-Fehler - nicht als Server-Problem kennzeichnen
                    lastServerError = null;
                    errorMessage += " (Authentifizierungs-Fehler - bitte prüfen Sie den API-Key)";
                    logger.logOAuth("ERROR", errorMessage);
                } else if (responseCode == 404) {
                    // Endpoint nicht gefunden
                    lastServerError = null; // Kein Server-Problem, nur falsche URL
                    errorMessage += " (Endpoint nicht gefunden)";
                    logger.logOAuth("WARNING", errorMessage);
                } else {
                    // Andere Fehler (z.B. 400, 422) - nicht als Server-Problem kennzeichnen
                    lastServerError = null;
                    logger.logOAuth("WARNING", errorMessage);
                }
            }
            
            long readDuration = System.currentTimeMillis() - readStart;
            long totalDuration = System.currentTimeMillis() - requestStartTime;
            int responseSize = responseBody != null ? responseBody.length() : 0;
            logger.logDebug("[TIMING] ApiClient " + method + " " + endpoint + " - Body lesen: " + readDuration + "ms (Antwort-Grösse: " + responseSize + " Zeichen) | GESAMT: " + totalDuration + "ms");
            
            // Callers get null for every non-2xx code, including 3xx. The error body is used only
            // for logging, and the cause can be told apart only through getLastServerError.
            if (responseCode >= 200 && responseCode < 300) {
                return responseBody;
            } else {
                return null;
            }
            
        } catch (IOException e) {
            long errorDuration = System.currentTimeMillis() - requestStartTime;
            
            // Server-Nichterreichbarkeit erkennen (ConnectException, Timeout)
            if (e instanceof ConnectException || 
                e instanceof SocketTimeoutException) {
                // 0 is a marker, not an HTTP code. It means the connect or read timed out or the
                // connection was refused.
                lastServerError = 0; // 0 = Server nicht erreichbar (kein HTTP-Code)
                lastServerErrorTime = System.currentTimeMillis();
            }
            
            logger.logOAuth("ERROR", 
                "[TIMING] Fehler beim API-Request: " + method + " " + url + " - " + e.getMessage() + " (nach " + errorDuration + "ms)");
            return null;
        } catch (Exception e) {
            long errorDuration = System.currentTimeMillis() - requestStartTime;
            logger.logOAuth("ERROR", 
                "[TIMING] Fehler beim API-Request: " + method + " " + url + " - " + e.getMessage() + " (nach " + errorDuration + "ms)");
            return null;
        } finally {
            if (conn != null) {
                // The connection is released on every path, including early returns and
                // exceptions.
                conn.disconnect();
            }
        }
    }
    
    /**
     * Prüft, ob der Server erreichbar ist (basierend auf letztem Fehler-Status).
     * 
     * @return true wenn kein kürzlicher Server-Fehler vorliegt
     */
    public static boolean isServerReachable() {
        // Wenn kürzlich ein Server-Fehler (5xx oder Connection-Fehler) aufgetreten ist, ist Server nicht erreichbar
        long now = System.currentTimeMillis();
        // Both fields are read separately without a lock, so a concurrent update can pair a new
        // code with an old timestamp for a moment.
        if (lastServerError != null && (now - lastServerErrorTime) < SERVER_ERROR_CACHE_DURATION) {
            return false;
        }
        return true;
    }
    
    /**
     * Liefert den letzten Server-Fehler-Status (falls vorhanden).
     * 
     * @return HTTP-Status-Code des letzten Server-Fehlers (0 = Connection-Fehler), oder null wenn kein kürzlicher Fehler
     */
    public static Integer getLastServerError() {
        long now = System.currentTimeMillis();
        if (lastServerError != null && (now - lastServerErrorTime) < SERVER_ERROR_CACHE_DURATION) {
            return lastServerError;
        }
        return null;
    }
    
    /**
     * Extrahiert einen Wert aus einem JSON-String (einfaches Parsing ohne Library).
     * Unterstützt Strings, Zahlen und Booleans.
     * 
     * @param json JSON-String (kann null sein)
     * @param key Schlüssel, nach dem gesucht werden soll
     * @return Wert als String, oder null wenn nicht gefunden
     */
    public static String extractJsonValue(String json, String key) {
        // This finds the first occurrence of the quoted key anywhere in the text, including nested
        // objects and string values. Example: for {"id": 42, "name":"x"}, "id" gives "42" and
        // "name" gives "x".
        if (json == null || json.trim().isEmpty()) return null;
        
        String searchKey = "\"" + key + "\"";
        int start = json.indexOf(searchKey);
        if (start < 0) return null;
        
        int colon = json.indexOf(":", start);
        if (colon < 0) return null;
        
        // Überspringe Whitespace
        int valueStart = colon + 1;
        while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
            valueStart++;
        }
        if (valueStart >= json.length()) return null;
        
        // Bestimme Wert-Typ
        char firstChar = json.charAt(valueStart);
        
        // Boolean oder null
        if (firstChar == 't' || firstChar == 'f') {
            if (json.substring(valueStart).startsWith("true")) return "true";
            if (json.substring(valueStart).startsWith("false")) return "false";
        }
        // A JSON null returns null, the same result as a missing key.
        if (firstChar == 'n' && json.substring(valueStart).startsWith("null")) {
            return null;
        }
        
        // String (in Anführungszeichen)
        if (firstChar == '"') {
            int startQuote = valueStart + 1;
            // The string value ends at the next quote character and is returned without
            // unescaping.
            int endQuote = json.indexOf("\"", startQuote);
            if (endQuote < 0) return null;
            return json.substring(startQuote, endQuote);
        }
        
        // Zahl (Ziffern, Punkt, Vorzeichen und Exponent)
        int valueEnd = valueStart;
        // Only number characters are scanned. A value starting with anything else, such as "{",
        // "[" or a word other than true or false, yields null.
        while (valueEnd < json.length() && 
               (Character.isDigit(json.charAt(valueEnd)) || 
                json.charAt(valueEnd) == '.' || 
                json.charAt(valueEnd) == '-' ||
                json.charAt(valueEnd) == '+' ||
                json.charAt(valueEnd) == 'e' ||
                json.charAt(valueEnd) == 'E')) {
            valueEnd++;
        }
        if (valueEnd > valueStart) {
            return json.substring(valueStart, valueEnd);
        }
        
        return null;
    }
}
