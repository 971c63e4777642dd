/*
 * Sends mail through the user's configured account by choosing one of two routes. sendEmail checks
 * the enable flag and the recipient first. It then either requires an active Microsoft OAuth
 * connection and hands over to sendEmailViaAPI, or validates host, user and password and hands
 * over to SystemMailService.sendViaSmtp with a prepared sender. Every outcome is a boolean, and
 * the reasons appear only in the log. isSystemOtpViaApiAvailable stands apart and only reports
 * whether the API route is usable.
 */
package util;

import com.google.gson.JsonObject;

import core.ExternalServicesConfig;

import javax.mail.internet.InternetAddress;

/**
 * E-Mail-Versand über das vom Benutzer konfigurierte Konto (Einstellungen › Dienste).
 * PASSWORD: eigener SMTP-Server (javax.mail, gleicher Versandweg wie {@link SystemMailService}).
 * OAUTH: Microsoft-Konto, das über die Connector-API verbunden ist; der Versand läuft über die API.
 */
public final class EmailService {
    private static final LogManager logger = LogManager.getInstance();
    /** Connector-API: POST {"to":…,"subject":…,"body":…}; jede 2xx-Antwort gilt als gesendet. */
    private static final String API_SEND_ENDPOINT = "/mail/send";

    private EmailService() {}

    /** Sendet über das konfigurierte Konto (SMTP-Passwort oder Microsoft-OAuth über die API). */
    public static boolean sendEmail(String to, String subject, String body) {
        if (!ExternalServicesConfig.isSMTPEnabled()) {
            logger.logWarning("E-Mail-Versand ist nicht aktiviert (smtp.enabled=false)");
            return false;
        }
        if (to == null || to.isBlank()) {
            logger.logWarning("E-Mail-Empfänger ist leer");
            return false;
        }
        String fromEmail = ExternalServicesConfig.getSMTPFromEmail();
        // Any value other than "OAUTH" in any case, including null, falls back to the SMTP
        // password route.
        if ("OAUTH".equalsIgnoreCase(ExternalServicesConfig.getSMTPAuthMethod())) {
            if (!OAuthCallbackHandler.checkOAuthConnectionStatus(fromEmail)) {
                logger.logWarning("E-Mail-Versand: keine aktive Microsoft-Verbindung (OAuth)");
                return false;
            }
            return sendEmailViaAPI(to, subject, body);
        }
        String user = ExternalServicesConfig.getSMTPUsername();
        String pass = ExternalServicesConfig.getSMTPPassword();
        String host = ExternalServicesConfig.getSMTPHost();
        // The password is tested with isEmpty rather than isBlank and is passed on untrimmed,
        // unlike host and user.
        if (host == null || host.isBlank() || user == null || user.isBlank() || pass == null || pass.isEmpty()) {
            logger.logWarning("E-Mail-Versand: SMTP-Host, Benutzername oder Passwort fehlt");
            return false;
        }
        if (fromEmail == null || fromEmail.isBlank()) {
            // When no sender address is configured, the SMTP username is used as the sender.
            fromEmail = user;
        }
        String fromName = ExternalServicesConfig.getSMTPFromName();
        try {
            // Absender als RFC-822-Text mit kodiertem Namen, den sendViaSmtp wieder einliest
            String from = fromName == null || fromName.isBlank() ? fromEmail.trim()
                    : new InternetAddress(fromEmail.trim(), fromName.trim(), "UTF-8").toString();
            return SystemMailService.sendViaSmtp(to.trim(), subject, body, host.trim(),
                    ExternalServicesConfig.getSMTPPort(), user.trim(), pass, from,
                    ExternalServicesConfig.isSMTPStartTLSEnabled(), ExternalServicesConfig.isSMTPSSLEnabled());
        } catch (java.io.UnsupportedEncodingException e) {
            logger.logError("E-Mail-Versand: Absendername ungültig", e);
            return false;
        }
    }

    /** Sendet über die Connector-API (Basis-URL und API-Key aus ExternalServicesConfig). */
    public static boolean sendEmailViaAPI(String to, String subject, String body) {
        if (to == null || to.isBlank()) {
            logger.logWarning("E-Mail-Empfänger ist leer");
            return false;
        }
        JsonObject json = new JsonObject();
        json.addProperty("to", to.trim());
        json.addProperty("subject", subject);
        json.addProperty("body", body);
        // Success only means ApiClient.post returned something other than null; the content of the
        // response is not inspected.
        boolean ok = ApiClient.post(API_SEND_ENDPOINT, json.toString()) != null;
        if (ok) {
            logger.logInfo("E-Mail über API gesendet an " + LogRedaction.redactEmail(to));
        } else {
            logger.logWarning("E-Mail-Versand über API fehlgeschlagen an " + LogRedaction.redactEmail(to));
        }
        return ok;
    }

    /** API-Route nutzbar: API-Key gesetzt und getestet, Server nicht kürzlich unerreichbar. */
    public static boolean isSystemOtpViaApiAvailable() {
        // All three conditions are required. Because of short-circuit evaluation, the reachability
        // check runs only when a tested key exists.
        String key = ExternalServicesConfig.getApiKey();
        return key != null && !key.isBlank() && ExternalServicesConfig.isApiKeyTested()
                && ApiClient.isServerReachable();
    }
}
