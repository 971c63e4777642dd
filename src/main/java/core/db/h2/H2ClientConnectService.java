package core.db.h2;

import core.Config;
import core.db.DataSourceFactory;
import core.db.DatabaseDialects;
import core.db.LocalModeSwitchService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.h2.api.ErrorCode;

import util.BackupManager;
import util.LogManager;

/**
 * Diese Installation als Client eines H2-TCP-Servers (Cidaris-Server-PC im LAN) einrichten,
 * sowie die Server-Daten in eine lokale H2-Datei übernehmen (Wechsel zurück auf Einzelplatz).
 * Gegenstück zu {@link core.db.migration.ServerDbClientSwitchService} für MariaDB/MySQL.
 */
public final class H2ClientConnectService {

    private static final LogManager logger = LogManager.getInstance();

    /** Eingaben wie im Dialog (alles Text, auch der Port); leere Felder werden bei der Prüfung abgewiesen. */
    public static final class ConnectRequest {
        public String host;
        public String port;
        public String databaseName;
        public String user;
        public String password;
        public String encryptionKey;
    }

    /** Ergebnis mit einer Meldung für den Benutzer, bei Erfolg wie bei Fehler. */
    public static final class Result {
        private final boolean success;
        private final String message;

        Result(boolean success, String message) {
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

    private H2ClientConnectService() {
    }

    /** Öffnet testweise eine Verbindung zum H2-Server. */
    public static Result testConnection(ConnectRequest request) {
        Result invalid = validate(request);
        if (invalid != null) {
            return invalid;
        }
        try (Connection conn = open(request)) {
            return new Result(true, "Verbindung zu " + describe(request) + " erfolgreich.");
        } catch (Exception e) {
            logger.logWarning("H2-Client-Verbindungstest fehlgeschlagen: " + e.getMessage());
            return new Result(false, userMessage(request, e,
                    "Verbindung zu " + describe(request) + " fehlgeschlagen:\n"));
        }
    }

    /** Der Server muss den Eigenbetrieb (Kunde ID 1 in {@code Tabelle_Kunde}) bereits enthalten. */
    public static Result verifyEigenbetriebPresent(ConnectRequest request) {
        Result invalid = validate(request);
        if (invalid != null) {
            return invalid;
        }
        try (Connection conn = open(request);
             PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM Tabelle_Kunde WHERE CustomerID = ?")) {
            ps.setInt(1, 1);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) {
                    return new Result(true, "Verbindung erfolgreich – Eigenbetrieb auf dem Server gefunden.");
                }
            }
            return new Result(false, "Auf dem Server wurde kein Eigenbetrieb (Kunde ID 1) gefunden.\n"
                    + "Bitte zuerst den Betrieb auf dem Server einrichten.");
        } catch (SQLException e) {
            if (e.getErrorCode() == ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1
                    || e.getErrorCode() == ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1) {
                return new Result(false, "Die Datenbank " + describe(request)
                        + " enthält keine Cidaris-Tabellen.\nBitte Datenbankname prüfen.");
            }
            logger.logError("Eigenbetrieb-Prüfung auf H2-Server fehlgeschlagen", e);
            return new Result(false, userMessage(request, e, "Eigenbetrieb konnte nicht geprüft werden:\n"));
        }
    }

    /**
     * Prüft Verbindung und Eigenbetrieb und schreibt dann die Client-Einstellungen in
     * {@code config.properties} (dieselben Schlüssel wie die Client-Einstellungen der Datenbank-Seite).
     *
     * @param duringFirstInstall Erstinstallation — markiert das Setup zusätzlich als abgeschlossen
     */
    public static Result persistClientConnection(ConnectRequest request, boolean duringFirstInstall) {
        Result check = testConnection(request);
        if (check.isSuccess()) {
            check = verifyEigenbetriebPresent(request);
        }
        if (!check.isSuccess()) {
            return check;
        }
        Map<String, String> snapshot = LocalModeSwitchService.snapshotRelevantConfig();
        try {
            File configFile = new File(Config.getConfigFilePath());
            if (configFile.exists() && !BackupManager.getInstance().backupConfigFile(configFile)) {
                logger.logWarning("Config-Sicherung vor H2-Client-Umschaltung fehlgeschlagen");
            }
            Config.setValue("db.type", "h2");
            Config.setValue("h2.port", String.valueOf(port(request)));
            Config.setValue("db.shared.path", request.databaseName.trim());
            Config.setValue("db.shared.enabled", "true");
            Config.setValue("db.user", user(request));
            Config.setValue("db.shared.password", request.password != null ? request.password : "");
            Config.setValue("h2.encryption.key", request.encryptionKey != null ? request.encryptionKey.trim() : "");
            if (duringFirstInstall) {
                Config.setValue("app.setup.completed", "true");
            }
            // h2.host last: it switches Config into client mode.
            Config.setValue("h2.host", request.host.trim());
            if (!Config.saveProperties()) {
                LocalModeSwitchService.rollbackConfig(snapshot);
                return new Result(false, "config.properties konnte nicht gespeichert werden.");
            }
            DataSourceFactory.resetProviderCache();
            DatabaseDialects.resetCache();
            logger.logInfo("H2-Client-Verbindung gespeichert: " + describe(request));
            return new Result(true, "Verbindung zu " + describe(request) + " gespeichert.");
        } catch (Exception e) {
            logger.logError("H2-Client-Verbindung konnte nicht gespeichert werden", e);
            LocalModeSwitchService.rollbackConfig(snapshot);
            return new Result(false, "Speichern fehlgeschlagen:\n" + e.getMessage());
        }
    }

    /**
     * Kopiert die Server-Datenbank per {@code SCRIPT} in eine neue lokale H2-Datei
     * {@code localBase + ".mv.db"}. Die Kopie gehört dem lokalen Benutzer ({@code db.user}/
     * {@code db.password}) und ist mit dem lokalen Schlüssel verschlüsselt (Config muss dafür schon auf
     * lokal stehen), so wie der Programmstart sie öffnet. Eine vorhandene Datei wird beiseitegelegt
     * und bei einem Fehler zurückgeholt.
     */
    public static Result scriptRemoteToLocalFile(ConnectRequest request, String localBase) throws IOException {
        Result invalid = validate(request);
        if (invalid != null) {
            return invalid;
        }
        if (localBase == null || localBase.isBlank()) {
            return new Result(false, "Kein lokaler Datenbankpfad angegeben.");
        }
        String base = localBase.replace('\\', '/');
        Path target = Path.of(base + ".mv.db");
        Path aside = null;
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        if (Files.exists(target)) {
            aside = Path.of(base + "_vor_Uebernahme_" + System.currentTimeMillis() + ".mv.db");
            Files.move(target, aside, StandardCopyOption.REPLACE_EXISTING);
        }
        long rows = 0;
        // Loaded after moving the old file aside: without a key file a new local key is created.
        String localKey = H2DatabaseEncryption.loadH2EncryptionKey();
        try (Connection remote = open(request);
             Statement remoteSt = remote.createStatement();
             Connection local = DriverManager.getConnection("jdbc:h2:file:" + base + (localKey != null ? ";CIPHER=AES" : ""),
                     Config.getDatabaseUser(), H2DatabaseEncryption.combinePassword(localKey, Config.getDatabasePassword()));
             Statement localSt = local.createStatement()) {
            local.setAutoCommit(false);
            // Plain SCRIPT (without TO) returns the statements as rows to this client; SCRIPT TO
            // would write the file on the server PC.
            try (ResultSet rs = remoteSt.executeQuery("SCRIPT")) {
                while (rs.next()) {
                    localSt.execute(rs.getString(1));
                    rows++;
                }
            }
            local.commit();
            localSt.execute("SHUTDOWN");
        } catch (Exception e) {
            logger.logError("Übernahme der H2-Server-Daten fehlgeschlagen", e);
            Files.deleteIfExists(target);
            Files.deleteIfExists(Path.of(base + ".trace.db"));
            if (aside != null) {
                Files.move(aside, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return new Result(false, userMessage(request, e, "Server-Daten konnten nicht übernommen werden:\n"));
        }
        logger.logInfo("H2-Server-Daten lokal übernommen: " + describe(request) + " -> " + target
                + " (" + rows + " Anweisungen)" + (aside != null ? ", bisherige Datei: " + aside : ""));
        return new Result(true, "Server-Daten wurden nach " + target + " übernommen.");
    }

    /** Null when the request can be used, else the message for the first missing field. */
    private static Result validate(ConnectRequest request) {
        if (request == null) {
            return new Result(false, "Verbindungsdaten fehlen.");
        }
        if (request.host == null || request.host.isBlank()) {
            return new Result(false, "Bitte die Server-IP angeben.");
        }
        if (request.databaseName == null || request.databaseName.isBlank()) {
            return new Result(false, "Bitte den Datenbanknamen angeben.");
        }
        if (port(request) < 0) {
            return new Result(false, "Port muss eine Zahl zwischen 1 und 65535 sein.");
        }
        return null;
    }

    /** Blank port means 9092 (H2 default); -1 for anything that is not a valid TCP port. */
    private static int port(ConnectRequest request) {
        if (request.port == null || request.port.isBlank()) {
            return 9092;
        }
        try {
            int p = Integer.parseInt(request.port.trim());
            return p >= 1 && p <= 65535 ? p : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String user(ConnectRequest request) {
        return request.user == null || request.user.isBlank() ? "sa" : request.user.trim();
    }

    private static String describe(ConnectRequest request) {
        return request.host.trim() + ":" + port(request) + "/" + request.databaseName.trim();
    }

    private static Connection open(ConnectRequest request) throws SQLException {
        String key = request.encryptionKey != null ? request.encryptionKey.trim() : "";
        String url = H2DatabaseEncryption.createEncryptedTcpUrl(request.host.trim(), port(request),
                request.databaseName.trim(), key);
        return DriverManager.getConnection(url, user(request),
                H2DatabaseEncryption.combinePassword(key, request.password != null ? request.password : ""));
    }

    /** German text for the usual H2 connection errors; anything else is prefix plus the technical message. */
    private static String userMessage(ConnectRequest request, Exception e, String prefix) {
        int code = e instanceof SQLException sql ? sql.getErrorCode() : 0;
        return switch (code) {
            case ErrorCode.CONNECTION_BROKEN_1 -> "H2-Server " + request.host.trim() + ":" + port(request)
                    + " ist nicht erreichbar.\nLäuft Cidaris auf dem Server-PC? IP-Adresse, Port und Firewall prüfen.";
            case ErrorCode.WRONG_USER_OR_PASSWORD -> "Benutzer oder Passwort ist falsch.";
            case ErrorCode.FILE_ENCRYPTION_ERROR_1 -> "Der Verschlüsselungs-Key passt nicht zur Server-Datenbank.";
            // Without CIPHER an encrypted file reads as corrupted.
            case ErrorCode.FILE_CORRUPTED_1 -> request.encryptionKey == null || request.encryptionKey.isBlank()
                    ? "Die Server-Datenbank ist verschlüsselt – bitte den Verschlüsselungs-Key angeben."
                    : prefix + e.getMessage();
            case ErrorCode.DATABASE_NOT_FOUND_1, ErrorCode.DATABASE_NOT_FOUND_WITH_IF_EXISTS_1,
                 ErrorCode.REMOTE_DATABASE_NOT_FOUND_1 ->
                    "Datenbank „" + request.databaseName.trim() + "“ wurde auf dem Server nicht gefunden.";
            default -> prefix + e.getMessage();
        };
    }
}
