/*
 * Turns technical migration, JDBC and connection-test messages into short German texts for
 * operators. failureFromTechnicalMessage does the mapping with ordered rules, where the first
 * match wins. If no rule matches, it returns the text itself only when the text is short and free
 * of technical markers, and a generic failure otherwise. failureFromException feeds it the root
 * cause's message, sanitizeResultMessageForUser splits off a rollback part and appends a log hint,
 * and connectionTestFailure maps ping results and may add an SSL hint.
 */
package core.db.migration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Übersetzt technische Migrations- und JDBC-Meldungen in kurze, bedienerfreundliche Texte.
 */
public final class MigrationUserMessages {

    /**
     * appendLogHint adds this text once and never to a message that already contains it.
     */
    static final String LOG_HINT = "Technische Details wurden im Anwendungsprotokoll erfasst.";

    static final String PHASE_SILENT_BACKUP = "Erstelle Sicherungs-Backup (still)…";
    static final String PHASE_EXPORT = "Schritt 1/3: Bestehende Daten exportieren";
    static final String PHASE_ONLINE_BACKUP_DONE = "Online-Sicherungskopie erstellt";
    static final String PHASE_IMPORT = "Schritt 2/3: Daten auf Zielserver importieren";
    static final String PHASE_VALIDATE = "Schritt 3/3: Daten prüfen";
    static final String PHASE_TARGET_PREPARE = "Zieldatenbank vorbereiten…";
    static final String PHASE_SCHEMA = "Tabellenstruktur prüfen und anlegen…";

    /**
     * sanitizeRollbackFragment searches for these exact texts, so rewording them changes which
     * rollback fragments are kept.
     */
    static final String ROLLBACK_TARGET_RESET = "Import auf dem Zielserver wurde zurückgesetzt.";
    static final String ROLLBACK_TARGET_FAILED = "Zurücksetzen des Zielservers ist fehlgeschlagen.";
    static final String ROLLBACK_CONFIG_RESTORED = "Bisherige Zugangsdaten wiederhergestellt.";
    static final String ROLLBACK_CONFIG_FAILED = "Wiederherstellen der Zugangsdaten ist fehlgeschlagen.";

    static final String ERR_TARGET_HOST = "Host des Zielservers ist nicht konfiguriert.";
    static final String ERR_TARGET_DATABASE = "Name der Zieldatenbank ist nicht konfiguriert.";
    static final String ERR_TARGET_USER = "Benutzer des Zielservers ist nicht konfiguriert.";
    static final String ERR_TARGET_PASSWORD = "Passwort des Zielservers ist nicht konfiguriert.";
    static final String ERR_SCHEMA_CREATE = "Tabellenstruktur auf dem Zielserver konnte nicht angelegt werden.";
    static final String ERR_IMPORT_FAILED = "Der Datenimport auf den Zielserver ist fehlgeschlagen.";
    public static final String ERR_MIGRATION_FAILED = "Die Migration konnte nicht abgeschlossen werden.";
    static final String ERR_EXPORT_FAILED = "Der Datenexport ist fehlgeschlagen.";
    static final String ERR_VALIDATION_FAILED = "Die Datenprüfung nach dem Import ist fehlgeschlagen. "
            + "Nicht alle Datensätze wurden vollständig übernommen.";
    static final String ERR_TARGET_CREDENTIALS = "Zugangsdaten zum Zielserver sind ungültig (Benutzer oder Passwort).";
    static final String ERR_TARGET_UNREACHABLE =
            "Der Zielserver ist nicht erreichbar. Bitte Host, Port, Netzwerk und Firewall prüfen.";
    static final String ERR_TARGET_SSL =
            "TLS/SSL-Verbindung fehlgeschlagen. Bitte TLS/SSL und «Zertifikat prüfen» kontrollieren "
                    + "(Hosting/NAS oft: TLS an, Zertifikat prüfen aus).";
    static final String ERR_CONNECTION_TEST =
            "Verbindung zum Zielserver fehlgeschlagen. Bitte Zugangsdaten, SSL-Einstellungen und Netzwerk prüfen.";

    /**
     * Starts with a space because connectionTestFailure appends it directly to the mapped message.
     */
    static final String HINT_SSL_WHEN_UNREACHABLE =
            " Hinweis: Bei aktivem TLS/SSL ggf. «Zertifikat prüfen» deaktivieren oder TLS/SSL testweise ausschalten; "
                    + "Server-Typ (MySQL/MariaDB) prüfen.";

    /**
     * Captures the first non-whitespace token after the phrase as the table name, found anywhere
     * in the text and regardless of case.
     */
    private static final Pattern TABLE_IMPORT_ERROR = Pattern.compile(
            "Importfehler in Tabelle\\s+(\\S+)", Pattern.CASE_INSENSITIVE);

    private MigrationUserMessages() {
    }

    public static String failureFromException(Throwable error) {
        if (error == null) {
            return ERR_MIGRATION_FAILED;
        }
        Throwable root = error;
        // Walks down to the deepest cause, stopping at a throwable whose cause is itself.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // Only the root message is used, so the messages of wrapping exceptions are ignored; a
        // null root message gives the generic failure.
        return failureFromTechnicalMessage(root.getMessage(), root);
    }

    static String failureFromTechnicalMessage(String technical, Throwable error) {
        if (technical == null || technical.isBlank()) {
            return ERR_MIGRATION_FAILED;
        }

        // Rule order matters here. "Importfehler in Tabelle ORDERS: SQL syntax" yields the
        // table-specific text «ORDERS», not ERR_IMPORT_FAILED, even though "SQL syntax" also
        // matches a later rule.
        Matcher tableMatcher = TABLE_IMPORT_ERROR.matcher(technical);
        if (tableMatcher.find()) {
            return "Der Datenimport für die Tabelle «" + tableMatcher.group(1) + "» ist fehlgeschlagen.";
        }
        if (containsAny(technical, "Validierung fehlgeschlagen", "weichen ab", "validation failure")) {
            return ERR_VALIDATION_FAILED;
        }
        if (containsAny(technical, "Access denied", "authentication failed",
                "Access denied for user")) {
            return ERR_TARGET_CREDENTIALS;
        }
        // TLS rules come before reachability rules, so a text containing both "SSLException" and
        // "Connection refused" is reported as a TLS problem.
        if (containsAny(technical, "SSLHandshake", "SSLException", "PKIX", "certificate_unknown",
                "sun.security.validator", "TLS handshake", "SSL connection error")) {
            return ERR_TARGET_SSL;
        }
        if (containsAny(technical, "Communications link failure", "Connection refused",
                "Connect timed out", "UnknownHostException", "No route to host",
                "Network is unreachable")) {
            return ERR_TARGET_UNREACHABLE;
        }
        if (containsAny(technical, "SQL syntax", "SQL-Fehler", "SQLException", "INSERT INTO", "jdbc:")) {
            return ERR_IMPORT_FAILED;
        }
        // These three checks are case-sensitive, unlike the containsAny rules above them.
        if (technical.contains("Export erfordert")) {
            return "Migration ist nur im lokalen Datenbankbetrieb möglich.";
        }
        if (technical.startsWith("Ungültiges Export-Verzeichnis")) {
            return "Das Export-Verzeichnis ist ungültig oder unvollständig.";
        }
        if (technical.startsWith("Export fehlgeschlagen") || technical.startsWith("I/O-Fehler")) {
            return ERR_EXPORT_FAILED;
        }
        if (error instanceof IllegalStateException && isLikelyUserSafe(technical)) {
            return technical;
        }
        // Any text of at most 280 characters without technical markers is passed through
        // unchanged.
        if (isLikelyUserSafe(technical) && !looksTechnical(technical)) {
            return technical;
        }
        return ERR_MIGRATION_FAILED;
    }

    public static String sanitizeResultMessageForUser(String message) {
        if (message == null || message.isBlank()) {
            return ERR_MIGRATION_FAILED;
        }
        // Splits at a blank line followed by "Rollback:"; only the first two pieces are used, and
        // any later ones are dropped.
        String[] parts = message.split("\\n\\nRollback:");
        String main = parts[0].trim();
        String rollback = parts.length > 1 ? parts[1].trim() : "";

        // A null error is passed, so the IllegalStateException branch never applies here.
        String userMain = failureFromTechnicalMessage(main, null);
        if (rollback.isEmpty()) {
            return appendLogHint(userMain);
        }
        String userRollback = sanitizeRollbackFragment(rollback);
        // Example: "Export fehlgeschlagen: x\n\nRollback: Bisherige Zugangsdaten
        // wiederhergestellt." becomes ERR_EXPORT_FAILED, then the rollback text, then the log
        // hint, each separated by a blank line.
        return appendLogHint(userMain + "\n\n" + userRollback);
    }

    public static String connectionTestFailure(String pingResult) {
        return connectionTestFailure(pingResult, false);
    }

    public static String connectionTestFailure(String pingResult, boolean sslWasEnabled) {
        if (pingResult == null || pingResult.isBlank()) {
            return ERR_CONNECTION_TEST;
        }
        // Strips an "ERROR|" prefix before mapping the text.
        String msg = pingResult.startsWith("ERROR|") ? pingResult.substring("ERROR|".length()).trim()
                : pingResult.trim();
        String mapped = failureFromTechnicalMessage(msg, null);
        // A generic migration failure is replaced by the connection-test wording, because a ping
        // is not a migration.
        if (ERR_MIGRATION_FAILED.equals(mapped)) {
            mapped = ERR_CONNECTION_TEST;
        }
        // The SSL hint is added only to unreachable or generic results; mapped TLS or credential
        // errors come back without it.
        if (sslWasEnabled && (ERR_TARGET_UNREACHABLE.equals(mapped) || ERR_CONNECTION_TEST.equals(mapped))) {
            return mapped + HINT_SSL_WHEN_UNREACHABLE;
        }
        return mapped;
    }

    public static String targetCheckFailure(Throwable error) {
        if (error == null) {
            return "Der Zielserver konnte nicht geprüft werden.";
        }
        String msg = error.getMessage();
        // Uses the top-level message as it stands, without unwrapping causes or applying the
        // mapping rules.
        if (msg != null && isLikelyUserSafe(msg) && !looksTechnical(msg)) {
            return msg;
        }
        return "Der Zielserver konnte nicht geprüft werden.";
    }

    private static String sanitizeRollbackFragment(String rollback) {
        if (rollback.contains(ROLLBACK_TARGET_RESET)
                || rollback.contains(ROLLBACK_CONFIG_RESTORED)) {
            // A successful rollback text is kept, minus any "Rollback-Warnung:" prefix.
            return rollback.replaceAll("Rollback-Warnung:\\s*", "").trim();
        }
        // Any other rollback failure text is replaced by this fixed wording.
        if (rollback.contains("Rollback fehlgeschlagen") || rollback.contains("fehlgeschlagen:")) {
            return ROLLBACK_TARGET_FAILED;
        }
        // Rollback text that matches no rule is returned unchanged.
        return rollback;
    }

    private static String appendLogHint(String message) {
        if (message == null || message.isBlank()) {
            return LOG_HINT;
        }
        if (message.contains(LOG_HINT)) {
            return message;
        }
        return message + "\n\n" + LOG_HINT;
    }

    private static boolean looksTechnical(String text) {
        // The bare word "Exception" is matched case-insensitively, so any text mentioning an
        // exception counts as technical.
        return containsAny(text, "INSERT INTO", "SELECT ", "SQL:", "jdbc:",
                "near '", "SQLException", "java.", "Exception", "0x", "VALUES (", "Syntax error");
    }

    private static boolean isLikelyUserSafe(String text) {
        // Texts longer than 280 characters are treated as unsafe, so they fall through to the
        // generic message.
        return !text.isBlank() && text.length() <= 280 && !looksTechnical(text);
    }

    private static boolean containsAny(String haystack, String... needles) {
        if (haystack == null) {
            return false;
        }
        // Both sides are lower-cased, which makes every rule that uses containsAny
        // case-insensitive.
        String lower = haystack.toLowerCase();
        for (String needle : needles) {
            if (lower.contains(needle.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
