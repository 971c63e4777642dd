/*
 * Points the application's configuration at an existing MySQL or MariaDB server database without
 * copying or deleting any data. The caller fills a ConnectRequest, and
 * applyConnectToExistingServer runs the setup guards and checks the fields. It then backs up the
 * config file, captures the current database credentials and writes the new db.* values. Next it
 * reads those values back, tests the connection, checks that the Cidaris schema exists and that a
 * CustomerID 1 row exists, and finally saves the properties and resets the provider and dialect
 * caches. Every failure after the capture calls
 * MigrationH2CredentialPreserver.restoreH2Credentials and comes back as a SwitchResult rather than
 * an exception.
 */
package core.db.migration;

import core.Config;
import core.db.DataSourceFactory;
import core.db.DatabaseDialects;
import core.db.DatabaseType;
import core.db.relational.RelationalDatabaseProvider;
import core.db.relational.RelationalSqlDialect;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import util.BackupManager;
import util.LogManager;
import util.MigrationLogger;

/**
 * Bestehende MySQL/MariaDB-Server-Datenbank als Live-Ziel eintragen — ohne Export/Import von H2-Daten.
 * <p>
 * <strong>Alle</strong> Verbindungsdaten inkl. Passwort werden in {@code config.properties}
 * gespeichert.
 */
public final class ServerDbClientSwitchService {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Mutable input filled by the caller. The defaults are MySQL on port 3306 with SSL on, and
     * server-certificate verification is off because a boolean field starts false.
     */
    public static final class ConnectRequest {
        public DatabaseType databaseType = DatabaseType.MYSQL;
        public String host;
        public int port = 3306;
        public String databaseName;
        public String user;
        public String password;
        public boolean sslEnabled = true;
        public boolean verifyServerCertificate;
    }

    /**
     * Immutable outcome of a switch attempt; the message is user-facing German text for both
     * success and failure and may contain line breaks.
     */
    public static final class SwitchResult {
        private final boolean success;
        private final String message;

        SwitchResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Static entry points only; no instances.
     */
    private ServerDbClientSwitchService() {
    }

    /**
     * Prüft die Server-Verbindung und schreibt die Server-Parameter (inkl. Passwort) in {@code config.properties}.
     */
    public static SwitchResult applyConnectToExistingServer(ConnectRequest request) {
        // Normal path outside first install, so the feature check and the already-in-server-mode
        // check both apply.
        return applyConnectToExistingServer(request, false);
    }

    /**
     * @param duringFirstInstall Erstinstallation — überspringt Feature- und Server-Modus-Prüfung und markiert
     *                           das Setup als abgeschlossen
     */
    public static SwitchResult applyConnectToExistingServer(ConnectRequest request,
                                                              boolean duringFirstInstall) {
        // This guard runs even during first install; its IllegalStateException message becomes the
        // failure text instead of propagating.
        try {
            MariaDbSetupGuard.ensureServerDbClientConnectAllowed();
        } catch (IllegalStateException ex) {
            return new SwitchResult(false, ex.getMessage());
        }
        // Skipped during first install, as the parameter documents, so setup can connect before
        // the feature check would allow it.
        if (!duringFirstInstall) {
            try {
                MariaDbSetupGuard.ensureMariaDbFeatureAllowed();
            } catch (IllegalStateException ex) {
                return new SwitchResult(false, ex.getMessage());
            }
        }
        // The null check comes after the guards, so a null request while a guard fails reports the
        // guard's message instead.
        if (request == null) {
            return new SwitchResult(false, "Verbindungsdaten fehlen.");
        }
        // Refuses a second switch when the app already runs against a server; first install
        // bypasses this so the initial connection can be made.
        if (!duringFirstInstall && Config.isServerDatabase()) {
            return new SwitchResult(false,
                    "Cidaris ist bereits im Server-Modus (" + Config.getServerDatabaseKindLabel() + ").");
        }
        if (request.databaseType == null || !request.databaseType.isServerDatabase()) {
            return new SwitchResult(false, "Server-Typ muss MySQL oder MariaDB sein.");
        }
        if (request.host == null || request.host.isBlank()) {
            return new SwitchResult(false, "Host des Zielservers ist nicht konfiguriert.");
        }
        if (request.databaseName == null || request.databaseName.isBlank()) {
            return new SwitchResult(false, "Name der Zieldatenbank ist nicht konfiguriert.");
        }
        if (request.user == null || request.user.isBlank()) {
            return new SwitchResult(false, "Benutzer des Zielservers ist nicht konfiguriert.");
        }
        // A blank password is rejected because the password is stored as given and later compared
        // exactly by verifyPendingServerConfig.
        if (request.password == null || request.password.isBlank()) {
            return new SwitchResult(false, "Passwort des Zielservers ist nicht konfiguriert.");
        }
        // Only TCP ports 1 to 65535 pass: 0 or 70000 fail, while the default 3306 passes.
        if (request.port <= 0 || request.port > 65535) {
            return new SwitchResult(false, "Port muss zwischen 1 und 65535 liegen.");
        }

        // Set only after the capture succeeds, so the catch block restores credentials only when
        // there is something captured to restore.
        boolean h2CredentialsCaptured = false;
        try {
            // The backup is made only when the config file exists, and its result is merely
            // logged: a failed backup does not stop the switch.
            File configFile = new File(Config.getConfigFilePath());
            if (configFile.exists()) {
                boolean backedUp = BackupManager.getInstance().backupConfigFile(configFile);
                logMigrationSafely(() -> MigrationLogger.logBackup("Config vor Server-Client-Umschaltung",
                        configFile.getAbsolutePath(), backedUp));
            }
            // Captures the current user and password before db.user and db.password are
            // overwritten below, so the failure paths can put them back.
            MigrationH2CredentialPreserver.capturePreservingOnly(Config.getDatabaseUser(), Config.getDatabasePassword());
            h2CredentialsCaptured = true;

            // From here the new server settings are written into Config; they reach the file only
            // through saveProperties further down.
            Config.setValue("db.shared.enabled", "false");
            Config.setMigrationTargetDatabaseType(request.databaseType);
            Config.setValue("db.type", request.databaseType.getConfigValue());
            Config.setValue("db.host", request.host.trim());
            Config.setValue("db.port", String.valueOf(request.port));
            Config.setValue("db.name", request.databaseName.trim());
            Config.setValue("db.user", request.user.trim());
            // Unlike host, name and user, the password is stored untrimmed, so leading or trailing
            // spaces stay part of it.
            Config.setValue("db.password", request.password);
            Config.setValue("db.ssl.enabled", request.sslEnabled ? "true" : "false");
            Config.setValue("db.ssl.verifyServerCertificate", request.verifyServerCertificate ? "true" : "false");
            // The migration target credentials are cleared because this switch performs no
            // migration.
            Config.setValue("migration.mariadb.target.user", "");
            Config.setValue("migration.mariadb.target.password", "");
            // Records the switch time as ISO local date-time, i.e. date, a 'T' separator, then
            // hours, minutes and seconds.
            Config.setValue("migration.mariadb.switched_at",
                    LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));

            // Three checks run in a fixed order: the in-memory read-back, then connection and
            // schema, then the CustomerID 1 row. Each returns null on success, and the first
            // non-null result is returned after restoring credentials.
            SwitchResult verifyResult = verifyPendingServerConfig(request);
            if (verifyResult != null) {
                MigrationH2CredentialPreserver.restoreH2Credentials();
                return verifyResult;
            }
            SwitchResult schemaResult = verifyCidarisSchemaPresent(request);
            if (schemaResult != null) {
                MigrationH2CredentialPreserver.restoreH2Credentials();
                return schemaResult;
            }
            SwitchResult eigenResult = verifyEigenbetriebPresent(request);
            if (eigenResult != null) {
                MigrationH2CredentialPreserver.restoreH2Credentials();
                return eigenResult;
            }
            // Set before saveProperties so the completed-setup flag is saved together with the
            // server settings.
            if (duringFirstInstall) {
                Config.setValue("app.setup.completed", "true");
            }
            if (!Config.saveProperties()) {
                MigrationH2CredentialPreserver.restoreH2Credentials();
                return new SwitchResult(false, "config.properties konnte nicht gespeichert werden.");
            }

            // Cached providers and dialects are dropped so later lookups build them for the newly
            // configured database type.
            DataSourceFactory.resetProviderCache();
            DatabaseDialects.resetCache();

            String msg = "Verbindung zu " + request.host + ":" + request.port + "/"
                    + request.databaseName + " (" + request.databaseType.getConfigValue() + ") gespeichert.\n"
                    + "Cidaris wird neu gestartet.\n\n"
                    + "Hinweis: Es wurden keine Daten importiert oder gelöscht.";
            // The message's line breaks are replaced with spaces so the log entry stays on one
            // line.
            logger.logInfo("Server-Client-Umschaltung: " + msg.replace("\n", " "));
            logMigrationSafely(() -> MigrationLogger.logStep("CLIENT_SWITCH",
                    "db.type=" + request.databaseType.getConfigValue() + " ohne Migration"));
            return new SwitchResult(true, msg);
        } catch (Exception ex) {
            logger.logError("Server-Client-Umschaltung fehlgeschlagen", ex);
            if (h2CredentialsCaptured) {
                MigrationH2CredentialPreserver.restoreH2Credentials();
            }
            return new SwitchResult(false, "Umschaltung fehlgeschlagen:\n" + ex.getMessage());
        }
    }

    /**
     * Reads back the values just written and returns null only when all of them match. The type is
     * compared by identity, the host trimmed and case-insensitively, the user trimmed but
     * case-sensitively, and the password exactly as entered.
     */
    private static SwitchResult verifyPendingServerConfig(ConnectRequest request) {
        DatabaseType configuredType = Config.getConfiguredDatabaseType();
        if (configuredType != request.databaseType) {
            return new SwitchResult(false,
                    "Datenbank-Typ konnte nicht gesetzt werden (aktuell: "
                            + configuredType.getConfigValue() + ", erwartet: " + request.databaseType.getConfigValue() + ").");
        }
        String configuredHost = Config.getValue("db.host", "");
        if (configuredHost == null || !configuredHost.trim().equalsIgnoreCase(request.host.trim())) {
            return new SwitchResult(false, "Datenbank-Host konnte nicht gespeichert werden.");
        }
        String configuredUser = Config.getValue("db.user", "");
        if (configuredUser == null || !configuredUser.trim().equals(request.user.trim())) {
            return new SwitchResult(false, "Datenbank-Benutzer konnte nicht gespeichert werden.");
        }
        String configuredPassword = Config.getDatabasePassword();
        if (configuredPassword == null || !configuredPassword.equals(request.password)) {
            return new SwitchResult(false, "Datenbank-Passwort konnte nicht gespeichert werden.");
        }
        return null;
    }

    /** Ziel-DB muss schon die Cidaris-Tabelle {@code Tabelle_Kunde} enthalten (kein automatischer CREATE TABLE). */
    private static SwitchResult verifyCidarisSchemaPresent(ConnectRequest request) {
        // First a connection test through the provider. Any reply that is null or does not start
        // with "SUCCESS|" becomes a user message from MigrationUserMessages that also takes the
        // SSL setting into account.
        RelationalDatabaseProvider provider = RelationalDatabaseProvider.forType(request.databaseType);
        String ping = provider.testConnectionWithCredentials(request.host, request.port, request.databaseName,
                request.user, request.password, request.sslEnabled, request.verifyServerCertificate);
        if (ping == null || !ping.startsWith("SUCCESS|")) {
            return new SwitchResult(false, MigrationUserMessages.connectionTestFailure(ping,
                    request.sslEnabled));
        }
        try {
            RelationalSqlDialect dialect = DatabaseDialects.relationalForType(request.databaseType);
            // Loads the dialect's driver class explicitly; a missing driver is reported by the
            // dedicated ClassNotFoundException branch.
            Class.forName(dialect.getJdbcDriverClassName());
            String jdbcUrl = dialect.buildJdbcUrl(request.host, request.port, request.databaseName,
                    request.sslEnabled, request.verifyServerCertificate);
            // Looks the table up in information_schema for the schema selected by the JDBC URL
            // (DATABASE()), so it finds Tabelle_Kunde in any catalog state without reading the
            // table itself.
            try (Connection conn = DriverManager.getConnection(jdbcUrl, request.user, request.password);
                 Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(
                 "SELECT 1 FROM information_schema.tables "
                         + "WHERE table_schema = DATABASE() AND table_name = 'Tabelle_Kunde' LIMIT 1")) {
                // No row means the database is reachable but empty, and the user is sent to the
                // data-migration assistant instead.
                if (!rs.next()) {
                    return new SwitchResult(false,
                            "Die Server-Datenbank ist erreichbar, enthält aber noch keine Cidaris-Tabellen (leer).\n\n"
                                    + "Für eine leere Hosting-Datenbank bitte den Assistenten „Daten auf Server umziehen“ verwenden "
                                    + "— der legt Schema an und überträgt Ihre lokalen Daten.\n\n"
                                    + "„Mit bestehender Server-Datenbank verbinden“ ist nur für eine bereits befüllte Cidaris-Datenbank gedacht.");
                }
            }
            return null;
        } catch (ClassNotFoundException e) {
            return new SwitchResult(false, request.databaseType.getConfigValue() + " JDBC-Treiber nicht gefunden");
        } catch (Exception e) {
            logger.logError("Schema-Prüfung auf Server-DB fehlgeschlagen", e);
            return new SwitchResult(false, "Server-Datenbank konnte nicht geprüft werden:\n" + e.getMessage());
        }
    }

    /**
     * Opens its own connection and counts rows of Tabelle_Kunde with CustomerID 1. A count above
     * zero returns null; zero or no result gives a failure, and any exception gives a failure
     * carrying its message.
     */
    private static SwitchResult verifyEigenbetriebPresent(ConnectRequest request) {
        try {
            RelationalSqlDialect dialect = DatabaseDialects.relationalForType(request.databaseType);
            Class.forName(dialect.getJdbcDriverClassName());
            String jdbcUrl = dialect.buildJdbcUrl(request.host, request.port, request.databaseName,
                    request.sslEnabled, request.verifyServerCertificate);
            try (Connection conn = DriverManager.getConnection(jdbcUrl, request.user, request.password);
                 PreparedStatement ps = conn.prepareStatement(
                         "SELECT COUNT(*) FROM Tabelle_Kunde WHERE CustomerID = ?")) {
                ps.setInt(1, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getInt(1) > 0) {
                        return null;
                    }
                }
            }
            return new SwitchResult(false,
                    "Auf dem Server wurde kein Eigenbetrieb (Kunde ID 1) gefunden.\n"
                            + "Bitte zuerst den Betrieb auf dem Server einrichten.");
        } catch (Exception e) {
            logger.logError("Eigenbetrieb-Prüfung auf Server-DB fehlgeschlagen", e);
            return new SwitchResult(false, "Eigenbetrieb konnte nicht geprüft werden:\n" + e.getMessage());
        }
    }

    /**
     * Migration-log failures are downgraded to a warning so logging problems never abort or fail
     * the switch.
     */
    private static void logMigrationSafely(Runnable action) {
        try {
            action.run();
        } catch (Exception ex) {
            logger.logWarning("Migrations-Log nicht schreibbar: " + ex.getMessage());
        }
    }
}
