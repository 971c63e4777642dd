package util;

import core.ExternalServicesConfig;

import java.awt.Desktop;
import java.net.URI;

/**
 * Handler für OAuth-Authentifizierung über API
 * Startet den OAuth-Flow über die API des Servers und öffnet den Browser
 */
public class OAuthCallbackHandler {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Speichert die letzte generierte Authorization-URL für manuelle Öffnung
     */
    private static volatile String lastAuthorizationUrl = null;

    /**
     * Timeout für OAuth-Flow in Sekunden (5 Minuten)
     */
    private static final int TIMEOUT_SECONDS = 300;

    /**
     * Ergebnis-Klasse für OAuth-Tests
     */
    public static class OAuthResult {
        /**
         * The factories set status to "SUCCESS", "ERROR" or "TIMEOUT". category, message and code
         * may be null.
         */
        private final boolean success;
        private final String status;
        private final String category;
        private final String message;
        private final String code;

        public OAuthResult(boolean success, String status, String category, String message, String code) {
            this.success = success;
            this.status = status;
            this.category = category;
            this.message = message;
            this.code = code;
        }

        public static OAuthResult success() {
            return new OAuthResult(true, "SUCCESS", null, null, null);
        }

        public static OAuthResult error(String category, String message, String code) {
            return new OAuthResult(false, "ERROR", category, message, code);
        }

        public static OAuthResult timeout() {
            return new OAuthResult(false, "TIMEOUT", "Zeitüberschreitung",
                "Die Authentifizierung wurde nicht innerhalb von 5 Minuten abgeschlossen.", null);
        }

        public static OAuthResult connectionError(String message) {
            return new OAuthResult(false, "ERROR", "Verbindungsfehler", message, null);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getStatus() {
            return status;
        }

        public String getCategory() {
            return category;
        }

        public String getMessage() {
            return message;
        }

        public String getCode() {
            return code;
        }

        /**
         * Formatiert die Fehlermeldung für die Anzeige
         */
        public String getFormattedError() {
            // Null or empty parts are left out, so a success result yields only the header line.
            StringBuilder sb = new StringBuilder();
            sb.append("Microsoft-Authentifizierung fehlgeschlagen.\n\n");

            if (category != null && !category.isEmpty()) {
                sb.append("Fehlertyp: ").append(category).append("\n");
            }

            if (message != null && !message.isEmpty()) {
                sb.append("\n").append(message).append("\n");
            }

            if (code != null && !code.isEmpty()) {
                sb.append("\nFehlercode: ").append(code);
            }

            return sb.toString();
        }
    }

    /**
     * Gibt die letzte Authorization-URL zurück
     * (für manuelle Öffnung durch Benutzer)
     */
    public static String getLastAuthorizationUrl() {
        return lastAuthorizationUrl;
    }

    /**
     * Startet den vollständigen OAuth-Flow (blockierend, innerhalb von SwingWorker verwenden)
     * @param senderEmail E-Mail-Adresse für die OAuth-Verbindung
     * @return OAuthResult mit Status und ggf. Fehlerdetails
     */
    public static OAuthResult startOAuthFlowWithResult(String senderEmail) {
        // Cleared first so an early return never leaves the URL from a previous flow visible to
        // getLastAuthorizationUrl.
        lastAuthorizationUrl = null; // Reset

        logger.logOAuth("INFO", "Starte OAuth-Flow über API für " + LogRedaction.redactEmail(senderEmail));

        try {
            // Schritt 1: API-Aufruf zum Starten des OAuth-Flows
            String requestBody = "{\"email\":\"" + escapeJSON(senderEmail) + "\"}";
            // The body is built by hand. escapeJSON keeps the address valid inside the quotes, and
            // a null address becomes an empty string.
            String response = ApiClient.post("/mail/oauth/connect", requestBody);

            // A null or blank response is treated as an unreachable server.
            if (response == null || response.trim().isEmpty()) {
                logger.logOAuth("ERROR", "API-Request fehlgeschlagen: Keine Response erhalten.");
                return OAuthResult.connectionError(
                    "Der API-Server ist nicht erreichbar.\n\n" +
                    "Mögliche Ursachen:\n" +
                    "- Server ist vorübergehend nicht verfügbar (502/503)\n" +
                    "- Keine Internetverbindung\n" +
                    "- API-Base-URL oder API-Key sind falsch");
            }

            // Schritt 2: Extrahiere oauthUrl (Authorization-URL) aus der Response
            String authUrl = ApiClient.extractJsonValue(response, "oauthUrl");
            // Falls back to the key "authorizationUrl" when "oauthUrl" is missing or blank.
            if (authUrl == null || authUrl.trim().isEmpty()) {
                // Versuche alternative Feldnamen
                authUrl = ApiClient.extractJsonValue(response, "authorizationUrl");
            }
            String state = ApiClient.extractJsonValue(response, "state");

            if (authUrl == null || authUrl.trim().isEmpty()) {
                logger.logOAuth("ERROR", "API-Response enthält keine Authorization-URL (oauthUrl)");
                logger.logOAuth("DEBUG", "Response: " + LogRedaction.redact(response));
                return OAuthResult.connectionError(
                    "Der Server hat keine gültige Authentifizierungs-URL zurückgegeben.\n\n" +
                    "Bitte prüfen Sie die API-Konfiguration.");
            }

            logger.logOAuth("INFO", "Authorization-URL erhalten: " + authUrl);
            if (state != null) {
                logger.logOAuth("INFO", "State-Parameter erhalten: " + state);
            }

            // Speichere die URL für manuelle Öffnung, falls der Browser nicht geöffnet werden kann
            lastAuthorizationUrl = authUrl;

            // Schritt 3: Browser öffnen
            logger.logOAuth("INFO", "Öffne Browser für Microsoft-Authentifizierung...");
            // Failing to open the browser does not end the flow. Polling continues, and the user
            // can open getLastAuthorizationUrl() by hand.
            if (Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().browse(new URI(authUrl));
                    logger.logOAuth("INFO", "Browser wurde geöffnet - warte auf Benutzer-Login...");
                } catch (Exception e) {
                    logger.logOAuth("WARNING", "Browser konnte nicht automatisch geöffnet werden: " + e.getMessage());
                }
            } else {
                logger.logOAuth("WARNING", "Desktop-Browser kann nicht geöffnet werden.");
            }

            // Schritt 4: Polling-Loop zum Prüfen des OAuth-Callback-Status
            logger.logOAuth("INFO", "Warte auf OAuth-Callback (max. " + TIMEOUT_SECONDS + " Sekunden)...");
            long startTime = System.currentTimeMillis();
            // (300 + 10) * 1000 = 310000 ms, ten seconds longer than the five minutes named in the
            // timeout message.
            long timeoutMillis = (TIMEOUT_SECONDS + 10) * 1000L; // +10 Sekunden Puffer

            // The loop sleeps before each check, so the first poll happens after 2 s and about 155
            // polls fit in the window. An interrupt during the sleep reaches the catch below as a
            // connection error.
            while (System.currentTimeMillis() - startTime < timeoutMillis) {
                // Warte kurz vor dem nächsten Check (alle 2 Sekunden)
                Thread.sleep(2000);

                // Prüfe Callback-Status mit state-Parameter (falls vorhanden)
                if (state != null && !state.isEmpty()) {
                    String statusResponse = ApiClient.get("/mail/oauth/callback-status?state=" + state);

                    if (statusResponse != null && !statusResponse.trim().isEmpty()) {
                        String statusValue = ApiClient.extractJsonValue(statusResponse, "status");

                        // Any other status value, or a null or blank response, keeps the loop
                        // polling.
                        if ("SUCCESS".equals(statusValue)) {
                            logger.logOAuth("INFO", "OAuth-Verbindung erfolgreich hergestellt für " + LogRedaction.redactEmail(senderEmail));
                            return OAuthResult.success();
                        } else if ("ERROR".equals(statusValue)) {
                            // Fehler-Details extrahieren
                            String errorCategory = ApiClient.extractJsonValue(statusResponse, "category");
                            String errorMsg = ApiClient.extractJsonValue(statusResponse, "message");
                            String errorCode = ApiClient.extractJsonValue(statusResponse, "code");

                            logger.logOAuth("ERROR", "OAuth-Callback fehlgeschlagen: " +
                                (errorCategory != null ? errorCategory : "") + " - " +
                                (errorMsg != null ? errorMsg : "Unbekannter Fehler"));

                            // Missing category and message get defaults, but the code may stay
                            // null.
                            return OAuthResult.error(
                                errorCategory != null ? errorCategory : "Unbekannter Fehler",
                                errorMsg != null ? errorMsg : "Die Authentifizierung ist fehlgeschlagen.",
                                errorCode);
                        }
                        // Bei anderem Status weiter pollen
                    }
                } else {
                    // Alternative ohne state: Prüfe OAuth-Accounts
                    String accountsResponse = ApiClient.get("/mail/oauth/accounts");
                    // Without a state value, success means the address occurs anywhere in the
                    // accounts response text. A null address makes contains throw, and the catch
                    // turns that into a connection error.
                    if (accountsResponse != null && accountsResponse.contains(senderEmail)) {
                        logger.logOAuth("INFO", "OAuth-Verbindung erfolgreich hergestellt für " + LogRedaction.redactEmail(senderEmail));
                        return OAuthResult.success();
                    }
                }
            }

            // Timeout erreicht
            logger.logOAuth("WARNING", "OAuth-Flow Timeout: Benutzer hat sich nicht innerhalb von " +
                TIMEOUT_SECONDS + " Sekunden authentifiziert");
            return OAuthResult.timeout();

        } catch (Exception e) {
            // Every exception, including interruption, is returned as a connection error rather
            // than thrown.
            logger.logOAuth("ERROR", "Fehler beim Starten des OAuth-Flows", e);
            return OAuthResult.connectionError("Unerwarteter Fehler: " + e.getMessage());
        }
    }

    /**
     * Escaped String für JSON
     */
    private static String escapeJSON(String str) {
        if (str == null) {
            return "";
        }
        // Backslashes must be escaped first, or the backslashes added for quotes and control
        // characters would be doubled. Example: a"b becomes a\"b, whereas escaping the quote first
        // would give a\\"b.
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }

    /**
     * Prüft, ob eine OAuth-Verbindung für eine E-Mail-Adresse besteht
     *
     * Hinweis: Diese Methode prüft nur den lokalen Config-Status (schnell, ohne API-Call).
     * Für eine serverseitige Prüfung siehe {@link #hasOAuthConnection(String)}.
     *
     * @param senderEmail E-Mail-Adresse, die geprüft werden soll
     * @return true, wenn OAuth-Verbindung besteht, sonst false
     */
    public static boolean checkOAuthConnectionStatus(String senderEmail) {
        // Only a blank address is rejected here. For any other address the answer is the single
        // global flag, not a per-address status.
        if (senderEmail == null || senderEmail.trim().isEmpty()) {
            return false;
        }

        // Prüfe den OAuth-Status in ExternalServicesConfig
        return ExternalServicesConfig.isOAuthConnected();
    }

    /**
     * Markiert eine OAuth-Verbindung als aktiv in ExternalServicesConfig,
     * setzt die Absender-Adresse und speichert die Config
     *
     * @param senderEmail E-Mail-Adresse, für die die Verbindung hergestellt wurde
     */
    public static void markOAuthConnected(String senderEmail) {
        // All values are set before the single save, so they are persisted together.
        ExternalServicesConfig.setOAuthConnected(true);
        ExternalServicesConfig.setSMTPFromEmail(senderEmail);
        ExternalServicesConfig.saveExternalServicesConfig();
        logger.logOAuth("INFO", "OAuth-Verbindung als aktiv gespeichert für " + LogRedaction.redactEmail(senderEmail));
    }

    /**
     * Markiert eine OAuth-Verbindung als nicht mehr aktiv in ExternalServicesConfig,
     * setzt den Testmail-Status zurück und leert die gespeicherten Tokens
     *
     * @param senderEmail E-Mail-Adresse (für Token-Löschung), oder null
     */
    public static void markOAuthDisconnected(String senderEmail) {
        // Local flags and tokens are cleared and saved even for a null address. Only the
        // OAuthTokenManager deletion needs a non-blank one.
        ExternalServicesConfig.setOAuthConnected(false);
        ExternalServicesConfig.setTestMailSuccess(false);
        ExternalServicesConfig.setSMTPOAuthAccessToken("");
        ExternalServicesConfig.setSMTPOAuthRefreshToken("");
        ExternalServicesConfig.saveExternalServicesConfig();
        if (senderEmail != null && !senderEmail.trim().isEmpty()) {
            OAuthTokenManager.deleteTokens(senderEmail);
        }
        logger.logOAuth("INFO", "OAuth-Verbindung als getrennt gespeichert für " + LogRedaction.redactEmail(senderEmail));
    }

    /**
     * Trennt eine OAuth-Verbindung für eine E-Mail-Adresse über die API
     * @param senderEmail E-Mail-Adresse, für die die Verbindung getrennt werden soll
     * @return true, wenn die Verbindung erfolgreich getrennt wurde, sonst false
     */
    public static boolean disconnectOAuth(String senderEmail) {
        logger.logOAuth("INFO", "Trenne OAuth-Verbindung für " + LogRedaction.redactEmail(senderEmail));

        try {
            // Hole aktuelle Accounts
            String accountsResponse = ApiClient.get("/mail/oauth/accounts");
            if (accountsResponse == null || accountsResponse.trim().isEmpty()) {
                logger.logOAuth("WARNING", "Keine Accounts gefunden");
                return false;
            }

            // Extrahiere ID des Accounts mit der passenden E-Mail
            String accountId = extractAccountIdFromResponse(accountsResponse, senderEmail);
            if (accountId == null) {
                logger.logOAuth("WARNING", "Account nicht gefunden für " + LogRedaction.redactEmail(senderEmail));
                return false;
            }

            // Trenne Verbindung über API
            String deleteResponse = ApiClient.delete("/mail/oauth/accounts/" + accountId);

            // Any non-null delete response, including an empty one, counts as success.
            if (deleteResponse != null) {
                logger.logOAuth("INFO", "OAuth-Verbindung erfolgreich getrennt für " + LogRedaction.redactEmail(senderEmail));
                return true;
            } else {
                logger.logOAuth("ERROR", "Fehler beim Trennen der OAuth-Verbindung");
                return false;
            }

        } catch (Exception e) {
            logger.logOAuth("ERROR", "Fehler beim Trennen der OAuth-Verbindung", e);
            return false;
        }
    }

    /**
     * Prüft, ob eine OAuth-Verbindung für eine E-Mail-Adresse besteht
     * @param senderEmail E-Mail-Adresse, die geprüft werden soll
     * @return true, wenn eine OAuth-Verbindung besteht, sonst false
     */
    public static boolean hasOAuthConnection(String senderEmail) {
        if (senderEmail == null || senderEmail.trim().isEmpty()) {
            return false;
        }

        try {
            String accountsResponse = ApiClient.get("/mail/oauth/accounts");
            if (accountsResponse == null || accountsResponse.trim().isEmpty()) {
                return false;
            }

            // Prüfe, ob der Account mit der E-Mail-Adresse existiert und CONNECTED ist
            String emailPattern = "\"email\":\"" + senderEmail + "\"";
            // Matching needs compact JSON, exactly "email":"<address>" with no space after the
            // colon. Every occurrence is checked, so a later CONNECTED entry for the same address
            // still counts.
            int searchIndex = 0;
            boolean foundConnected = false;

            while (true) {
                int emailIndex = accountsResponse.indexOf(emailPattern, searchIndex);
                if (emailIndex < 0) {
                    break;
                }

                // This takes the first "status": after the address, so status must follow email
                // inside each account object, or a later account's status is read.
                int statusIndex = accountsResponse.indexOf("\"status\":", emailIndex);
                if (statusIndex < 0) {
                    searchIndex = emailIndex + emailPattern.length();
                    continue;
                }

                // 9 is the length of "status":, so the search for the opening quote starts right
                // after the colon.
                int statusValueStart = accountsResponse.indexOf("\"", statusIndex + 9);
                if (statusValueStart < 0) {
                    searchIndex = emailIndex + emailPattern.length();
                    continue;
                }

                int statusValueEnd = accountsResponse.indexOf("\"", statusValueStart + 1);
                if (statusValueEnd < 0) {
                    searchIndex = emailIndex + emailPattern.length();
                    continue;
                }

                String status = accountsResponse.substring(statusValueStart + 1, statusValueEnd);
                if ("CONNECTED".equals(status)) {
                    foundConnected = true;
                    break;
                }

                searchIndex = emailIndex + emailPattern.length();
            }

            return foundConnected;

        } catch (Exception e) {
            logger.logOAuth("ERROR", "Fehler beim Prüfen der OAuth-Verbindung", e);
            return false;
        }
    }

    /**
     * Extrahiert die Account-ID aus der API-Response
     */
    private static String extractAccountIdFromResponse(String json, String email) {
        int emailIndex = json.indexOf("\"email\":\"" + email + "\"");
        if (emailIndex < 0) {
            return null;
        }

        int idStart = json.lastIndexOf("\"id\":", emailIndex);
        if (idStart < 0) {
            return null;
        }

        int colonIndex = json.indexOf(":", idStart);
        if (colonIndex < 0) {
            return null;
        }

        int valueStart = colonIndex + 1;
        while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
            valueStart++;
        }

        if (valueStart >= json.length()) {
            return null;
        }

        // Quoted ids are returned without their quotes. Unquoted ones are taken only as a run of
        // digits, so a negative or non-numeric value yields null.
        if (json.charAt(valueStart) == '"') {
            int startQuote = valueStart + 1;
            int endQuote = json.indexOf("\"", startQuote);
            if (endQuote < 0) {
                return null;
            }
            return json.substring(startQuote, endQuote);
        } else {
            int end = valueStart;
            while (end < json.length() && Character.isDigit(json.charAt(end))) {
                end++;
            }
            if (end > valueStart) {
                return json.substring(valueStart, end);
            }
        }

        return null;
    }
}
