/*
 * Moves the configuration from server, H2 client or shared mode back to a single local H2 file,
 * either keeping the existing data (TAKEOVER) or starting with a new empty database (FRESH).
 * prepareSwitchToLocal snapshots the relevant config keys before anything changes, and the failure
 * paths write that snapshot back. TAKEOVER finishes in one call. FRESH returns okNeedsEigenbetrieb
 * and keeps the snapshot in a static field until the caller reports the Eigenbetrieb dialog's
 * outcome through finalizeFreshAfterEigenbetrieb, which either commits the local setup or restores
 * the previous mode. A completed switch is confirmed only once the local file shows a customer row
 * with ID 1.
 */
package core.db;

import core.Config;
import core.DBConnectionManager;
import core.DBManager;
import core.DBPathHelper;
import core.DatabaseInitializer;
import core.db.h2.H2ClientConnectService;
import core.db.h2.H2DatabaseEncryption;
import core.db.migration.MigrationH2CredentialPreserver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import util.LogManager;

/**
 * Wechsel vom Server-/Client-/Shared-Modus zurück auf lokalen H2-Einzelplatz.
 * Zwei Pfade: Server-Daten übernehmen oder lokal neu beginnen.
 */
public final class LocalModeSwitchService {

    private static final LogManager logger = LogManager.getInstance();
    /**
     * Holds the snapshot of a FRESH switch between prepareFreshLocal and
     * finalizeFreshAfterEigenbetrieb. Only one pending switch fits, so a second FRESH preparation
     * overwrites the first snapshot.
     */
    private static volatile Map<String, String> pendingFreshSnapshot;

    public enum PathChoice {
        TAKEOVER,
        FRESH
    }

    /**
     * Immutable outcome; needsEigenbetriebDialog is true only when built through
     * okNeedsEigenbetrieb, which prepareFreshLocal returns on success.
     */
    public static final class Result {
        private final boolean success;
        private final String message;
        private final boolean needsEigenbetriebDialog;

        Result(boolean success, String message, boolean needsEigenbetriebDialog) {
            this.success = success;
            this.message = message;
            this.needsEigenbetriebDialog = needsEigenbetriebDialog;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public boolean needsEigenbetriebDialog() {
            return needsEigenbetriebDialog;
        }

        public static Result ok(String message) {
            return new Result(true, message, false);
        }

        public static Result okNeedsEigenbetrieb(String message) {
            return new Result(true, message, true);
        }

        public static Result fail(String message) {
            return new Result(false, message, false);
        }
    }

    private LocalModeSwitchService() {
    }

    /**
     * Any one of server database, client mode or the shared flag is enough. The shared flag is
     * parsed as a boolean string, so anything but "true" (in any case) means off.
     */
    public static boolean isRemoteOrServerMode() {
        return Config.isServerDatabase()
                || Config.isClientMode()
                || Boolean.parseBoolean(Config.get("db.shared.enabled", "false"));
    }

    /**
     * The snapshot is taken before either path touches the configuration, so an exception thrown
     * anywhere inside them can still restore the prior values.
     */
    public static Result prepareSwitchToLocal(PathChoice choice) {
        if (choice == null) {
            return Result.fail("Bitte wählen Sie einen Wechsel-Pfad.");
        }
        Map<String, String> snapshot = snapshotRelevantConfig();
        try {
            if (choice == PathChoice.TAKEOVER) {
                return takeoverToLocal(snapshot);
            }
            return prepareFreshLocal(snapshot);
        } catch (Exception ex) {
            logger.logError("Wechsel auf lokal fehlgeschlagen", ex);
            // Restores and saves the values from the snapshot before reporting the exception text.
            rollbackConfig(snapshot);
            // Only the FRESH path closes the pool and resets the provider, which is why only then
            // the restored database is opened again.
            if (choice == PathChoice.FRESH) {
                reopenConfiguredDatabase();
            }
            return Result.fail("Wechsel fehlgeschlagen:\n" + ex.getMessage());
        }
    }

    /** Sichert die für den Moduswechsel relevanten Config-Werte. */
    public static Map<String, String> snapshotRelevantConfig() {
        String[] keys = {
                "db.type", "db.host", "db.port", "db.name", "db.user", "db.password",
                "db.ssl.enabled", "db.ssl.verifyServerCertificate",
                "db.path", "db.shared.enabled", "db.shared.path", "db.shared.password",
                "h2.host", "h2.port", "h2.encryption.key",
                "app.setup.completed"
        };
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : keys) {
            // Missing keys are recorded as empty strings, so a rollback writes "" for them instead
            // of leaving them absent.
            map.put(key, Config.get(key, ""));
        }
        return map;
    }

    /**
     * A null snapshot does nothing, not even a save.
     */
    public static void rollbackConfig(Map<String, String> snapshot) {
        if (snapshot == null) {
            return;
        }
        restoreConfig(snapshot);
        Config.saveProperties();
        logger.logInfo("Config nach abgebrochenem Lokal-Wechsel wiederhergestellt");
    }

    /**
     * Changes values in memory only; each caller decides whether to save, so failures before the
     * first save need only this restore.
     */
    private static void restoreConfig(Map<String, String> snapshot) {
        for (Map.Entry<String, String> e : snapshot.entrySet()) {
            Config.setValue(e.getKey(), e.getValue() != null ? e.getValue() : "");
        }
    }

    /**
     * Server databases are refused and sent to the separate assistant; without client mode or the
     * shared flag there is nothing to switch. Client mode copies the remote data into a new local
     * file, while shared mode keeps the file at db.path (or the default path) and only drops the
     * shared settings.
     */
    private static Result takeoverToLocal(Map<String, String> snapshot) throws Exception {
        if (Config.isServerDatabase()) {
            restoreConfig(snapshot);
            return Result.fail("Für den Wechsel von " + Config.getServerDatabaseKindLabel()
                    + " auf lokal bitte den Assistenten „Auf H2 umschalten“ verwenden.\n"
                    + "Er übernimmt die Server-Daten sicher in eine lokale Datenbank.");
        }
        if (!Config.isClientMode() && !Boolean.parseBoolean(Config.get("db.shared.enabled", "false"))) {
            restoreConfig(snapshot);
            return Result.fail("Es ist kein Server-/Client-Modus aktiv.");
        }

        // Client mode first copies the remote database to the default local path; the local flags
        // are set in memory before the copy (so it gets the local key) and saved only if it succeeds.
        if (Config.isClientMode()) {
            H2ClientConnectService.ConnectRequest remote = currentH2ClientRequest();
            String localBase = DBPathHelper.getDefaultDatabasePath();
            // db.path needs the ".mv.db" file name, while the copy below takes the base path
            // without the suffix.
            applyLocalH2Flags(localBase + ".mv.db");
            H2ClientConnectService.Result copy = H2ClientConnectService.scriptRemoteToLocalFile(remote, localBase);
            if (!copy.isSuccess()) {
                restoreConfig(snapshot);
                return Result.fail(copy.getMessage());
            }
            if (!Config.saveProperties()) {
                restoreConfig(snapshot);
                return Result.fail("Konfiguration konnte nicht gespeichert werden.");
            }
            // This check runs after the save, so a failure must restore and save again to undo the
            // flags already written.
            if (!localEigenbetriebPresent(localBase)) {
                restoreConfig(snapshot);
                Config.saveProperties();
                return Result.fail("Übernahme fehlgeschlagen: Eigenbetrieb fehlt in der lokalen Kopie.");
            }
            return Result.ok("Server-Daten wurden übernommen. Bitte Cidaris neu starten.");
        }

        String path = Config.get("db.path", "");
        if (path == null || path.isBlank()) {
            path = DBPathHelper.getDefaultDatabasePath() + ".mv.db";
        }
        applyLocalH2Flags(path);
        if (!Config.saveProperties()) {
            restoreConfig(snapshot);
            return Result.fail("Konfiguration konnte nicht gespeichert werden.");
        }
        // Strips the suffix in any case, e.g. "data/app.MV.DB" gives "data/app"; a path without
        // that suffix is used unchanged as the base.
        String base = path.toLowerCase().endsWith(".mv.db")
                ? path.substring(0, path.length() - ".mv.db".length()) : path;
        if (!localEigenbetriebPresent(base)) {
            restoreConfig(snapshot);
            Config.saveProperties();
            return Result.fail("Lokal wurde kein Eigenbetrieb gefunden.\n"
                    + "Bitte „Neu beginnen“ wählen oder den Eigenbetrieb auf dem Server prüfen.");
        }
        return Result.ok("Auf Einzelplatz umgestellt. Bitte Cidaris neu starten.");
    }

    /**
     * An existing default file is moved aside first, e.g. "db/app.mv.db" becomes
     * "db/app_vor_Neustart_<millis>.mv.db", so the new database starts empty while the old file is
     * kept.
     */
    private static Result prepareFreshLocal(Map<String, String> snapshot) throws Exception {
        String localPath = DBPathHelper.getDefaultDatabasePath() + ".mv.db";
        File localFile = new File(localPath);
        if (localFile.exists()) {
            Path bak = Path.of(localPath.replace(".mv.db", "") + "_vor_Neustart_" + System.currentTimeMillis() + ".mv.db");
            Files.move(localFile.toPath(), bak, StandardCopyOption.REPLACE_EXISTING);
        }
        File parent = localFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        applyLocalH2Flags(localPath);
        // The new file gets the preserved H2 credentials (if any), as DBManager.initialize expects.
        MigrationH2CredentialPreserver.restoreH2Credentials();
        Config.setValue("app.setup.completed", "true");
        if (!Config.saveProperties()) {
            restoreConfig(snapshot);
            return Result.fail("Konfiguration konnte nicht gespeichert werden.");
        }
        // Pool, provider and dialect still belong to the previous (server or remote) database; the
        // new local database and the Eigenbetrieb dialog after it must use the local flags.
        DBConnectionManager.closeAllConnections();
        DataSourceFactory.resetProviderCache();
        // On failure the snapshot is restored and saved and the previous database reopened; the
        // moved-aside file stays where it is.
        if (!DatabaseInitializer.initializeDatabaseIfNeeded()) {
            restoreConfig(snapshot);
            Config.saveProperties();
            reopenConfiguredDatabase();
            return Result.fail("Lokale Datenbank konnte nicht initialisiert werden.");
        }
        // Stored only after the local database is ready, so finalizeFreshAfterEigenbetrieb finds a
        // snapshot only for a switch that got this far.
        pendingFreshSnapshot = snapshot;
        return Result.okNeedsEigenbetrieb("Lokale Datenbank wurde neu angelegt. "
                + "Bitte richten Sie jetzt den Eigenbetrieb ein.");
    }

    /** Nach Eigenbetrieb-Dialog: Snapshot löschen oder bei Abbruch rollback. */
    public static Result finalizeFreshAfterEigenbetrieb(boolean eigenbetriebSaved) {
        // Read and cleared at once, so a repeated call cannot restore the same snapshot twice;
        // without a snapshot, a cancel only reports failure.
        Map<String, String> snapshot = pendingFreshSnapshot;
        pendingFreshSnapshot = null;
        if (!eigenbetriebSaved) {
            if (snapshot != null) {
                restoreConfig(snapshot);
                Config.saveProperties();
                reopenConfiguredDatabase();
            }
            return Result.fail("Wechsel abgebrochen — vorheriger Modus wurde wiederhergestellt.");
        }
        // The base comes from the resolved production path when it ends in .mv.db; otherwise the
        // default path is checked.
        String path = Config.getResolvedProductionDatabasePath();
        String base = path != null && path.toLowerCase().endsWith(".mv.db")
                ? path.substring(0, path.length() - ".mv.db".length()) : DBPathHelper.getDefaultDatabasePath();
        if (!localEigenbetriebPresent(base)) {
            if (snapshot != null) {
                restoreConfig(snapshot);
                Config.saveProperties();
                reopenConfiguredDatabase();
            }
            return Result.fail("Eigenbetrieb fehlt — Wechsel wurde zurückgesetzt.");
        }
        applyLocalH2Flags(base + ".mv.db");
        Config.setValue("app.setup.completed", "true");
        Config.saveProperties();
        return Result.ok("Lokaler Neustart abgeschlossen. Bitte Cidaris neu starten.");
    }

    /** After a rolled-back FRESH switch: leave the local database and open the restored one again. */
    private static void reopenConfiguredDatabase() {
        // Order matters: the current pool is closed, then the cached provider and dialect are
        // dropped so the next provider is chosen from the restored db.type, and only then is the
        // database opened again.
        DBConnectionManager.closeAllConnections();
        DataSourceFactory.resetProviderCache();
        DBManager.initialize();
    }

    /**
     * Changes values in memory only. Host, shared settings and h2.encryption.key are reset, while
     * h2.port, db.user and db.password stay. Backslashes become slashes, e.g. C:\data\app.mv.db
     * gives C:/data/app.mv.db, and a null or blank path leaves db.path unchanged.
     */
    private static void applyLocalH2Flags(String dbPathMv) {
        Config.setValue("db.type", "h2");
        Config.setValue("h2.host", "localhost");
        Config.setValue("db.shared.enabled", "false");
        Config.setValue("db.shared.path", "");
        Config.setValue("h2.encryption.key", "");
        if (dbPathMv != null && !dbPathMv.isBlank()) {
            Config.setValue("db.path", dbPathMv.replace('\\', '/'));
        }
    }

    /**
     * Built from the current client settings, with defaults localhost, 9092 and sa. The remote
     * database name comes from db.shared.path and the password from db.shared.password.
     */
    private static H2ClientConnectService.ConnectRequest currentH2ClientRequest() {
        H2ClientConnectService.ConnectRequest req = new H2ClientConnectService.ConnectRequest();
        req.host = Config.get("h2.host", "localhost");
        req.port = Config.get("h2.port", "9092");
        req.databaseName = Config.get("db.shared.path", "");
        req.user = Config.get("db.user", "sa");
        req.password = Config.get("db.shared.password", "");
        req.encryptionKey = Config.get("h2.encryption.key", "");
        return req;
    }

    /**
     * Any error counts as absent. A failed first attempt is retried once without IFEXISTS and
     * without cipher, as user sa with an empty password. If that also fails, the result is false.
     */
    private static boolean localEigenbetriebPresent(String fileDbBaseWithoutSuffix) {
        try {
            // IFEXISTS=TRUE makes the open fail when the file is missing instead of creating an
            // empty database. The Eigenbetrieb counts as present when Tabelle_Kunde has a row with
            // CustomerID 1. Opened like the program start does: with the local key, if there is one.
            String url = "jdbc:h2:file:" + fileDbBaseWithoutSuffix.replace('\\', '/')
                    + ";MODE=MySQL;LOCK_TIMEOUT=5000;IFEXISTS=TRUE"
                    + (H2DatabaseEncryption.loadH2EncryptionKey() != null ? ";CIPHER=AES" : "");
            // Loads the H2 driver explicitly; if it is missing, the exception leads into the
            // fallback below.
            Class.forName("org.h2.Driver");
            try (Connection conn = DriverManager.getConnection(url,
                    Config.get("db.user", "sa"), resolveLocalPassword());
                    PreparedStatement ps = conn.prepareStatement(
                            "SELECT COUNT(*) FROM Tabelle_Kunde WHERE CustomerID = ?")) {
                ps.setInt(1, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    // COUNT(*) returns one row, so the check is whether that count is above zero.
                    return rs.next() && rs.getInt(1) > 0;
                }
            }
        } catch (Exception ex) {
            logger.logWarning("Lokale Eigenbetrieb-Prüfung: " + ex.getMessage());
            try {
                String url = "jdbc:h2:file:" + fileDbBaseWithoutSuffix.replace('\\', '/')
                        + ";MODE=MySQL;LOCK_TIMEOUT=5000";
                try (Connection conn = DriverManager.getConnection(url, "sa", "");
                        PreparedStatement ps = conn.prepareStatement(
                                "SELECT COUNT(*) FROM Tabelle_Kunde WHERE CustomerID = ?")) {
                    ps.setInt(1, 1);
                    try (ResultSet rs = ps.executeQuery()) {
                        return rs.next() && rs.getInt(1) > 0;
                    }
                }
            } catch (Exception ex2) {
                logger.logWarning("Lokale Eigenbetrieb-Prüfung (Fallback): " + ex2.getMessage());
                return false;
            }
        }
    }

    /**
     * Non-blank local key (h2_encryption.properties) and password are joined by one space, e.g.
     * key "k" and password "p" give "k p"; without a key the password alone is used.
     */
    private static String resolveLocalPassword() {
        String enc = H2DatabaseEncryption.loadH2EncryptionKey();
        String pwd = Config.get("db.password", "");
        // A blank password becomes empty, so key "k" with a blank password yields "k " with a
        // trailing space.
        if (pwd == null || pwd.isBlank()) {
            pwd = "";
        }
        if (enc != null && !enc.isBlank()) {
            return enc + " " + pwd;
        }
        return pwd;
    }
}
