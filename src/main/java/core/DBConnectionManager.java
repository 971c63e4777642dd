/*
 * Manages all database access: it builds a HikariCP pool for H2 (embedded file URL or TCP server
 * URL), a pool for the deprecated network-share mode, and configs for MySQL/MariaDB pools that
 * outside code installs. When no usable pool exists it falls back to one shared direct H2
 * connection. Shared static state is split across two locks: hikariLock guards dataSource and
 * isHikariCPInitialized, and connectionLock guards the fallback connection. The volatile
 * intentionallyDisconnected flag makes getConnection and isDatabaseAvailable refuse work after
 * forceDisconnect until resetDisconnectedState. H2 startup runs in this order: path check, write
 * check, optional server start, credentials, URL, raw JDBC test (with migration or repair), pool
 * creation, then a test through the pool.
 */
package core;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import core.db.DataSourceFactory;
import core.db.DatabaseType;
import core.db.h2.H2DBPermissionManager;
import core.db.h2.H2DBRepairManager;
import core.db.h2.H2DatabaseEncryption;
import core.db.h2.H2ServerManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import util.LogManager;

/**
 * Verwaltet die Datenbankverbindungen mit Pooling und Konfiguration (HikariCP)
 */
public class DBConnectionManager {
    private static final LogManager logger = LogManager.getInstance();

    // Konfigurationskonstanten
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 30_000;
    /**
     * Pool defaults in milliseconds, used only when the matching hikaricp.* key is missing from
     * Config: idle connections are retired after 60 000 ms (one minute), and every connection is
     * replaced after at most 300 000 ms (five minutes) in the H2 pool.
     */
    private static final int DEFAULT_IDLE_TIMEOUT_MS = 60_000;
    private static final int DEFAULT_MAX_LIFETIME_MS = 300_000;
    private static final int DEFAULT_VALIDATION_TIMEOUT_MS = 5_000;
    /**
     * Default for the h2.lock_timeout key, appended to H2 URLs as LOCK_TIMEOUT when the URL does
     * not already carry one. It is package-visible so other classes in the core package can use
     * the same value.
     */
    static final int DEFAULT_H2_LOCK_TIMEOUT_MS = 5_000;
    static final int DEFAULT_H2_SERVER_PORT = 9092;

    /**
     * Set as the H2 pool's connection test query; the relational config below does not set one, so
     * that pool relies on the driver's own validation.
     */
    private static final String CONNECTION_TEST_QUERY = "SELECT 1";
    /**
     * Passed as data source properties to both the H2 pool and the relational pool; the network
     * pool uses its own smaller values of 100 and 1024 instead.
     */
    private static final String PREP_STMT_CACHE_SIZE = "250";
    private static final String PREP_STMT_SQL_LIMIT = "2048";

    /**
     * Pause before the single retry that getConnection makes when the pool reports it has no free
     * connection.
     */
    private static final int POOL_EXHAUSTION_RETRY_DELAY_MS = 1000;
    /**
     * Pause between closing every connection and starting a repair, so the file is released before
     * the repair opens it.
     */
    private static final int CORRUPTION_RECOVERY_DELAY_MS = 1000;

    /**
     * Unlike the other constants this one is in seconds, because it goes to Connection.isValid,
     * which takes seconds.
     */
    private static final int CONNECTION_VALIDATION_TIMEOUT_SEC = 2;

    // HikariCP DataSource für Connection-Pooling
    private static HikariDataSource dataSource = null;
    /**
     * Becomes true only after a connection has been borrowed from the pool successfully. It is
     * cleared by handleHikariCPInitializationError, shutdownHikariCP and forceDisconnect, and
     * every reader also checks that dataSource is non-null and open.
     */
    private static boolean isHikariCPInitialized = false;
    /**
     * Guards both dataSource and isHikariCPInitialized. Because Java monitors are reentrant, code
     * that already holds it (reopenConnections, closeAllConnections) can call methods that lock it
     * again without deadlocking.
     */
    private static final Object hikariLock = new Object();

    // Fallback: Single connection für Abwärtskompatibilität
    private static Connection connection = null;
    /**
     * Guards the single fallback connection, which is shared by every caller of getConnection
     * whenever the pool is not used.
     */
    private static final Object connectionLock = new Object();

    // Flag, um zu verhindern, dass die Fallback-Warnung mehrfach angezeigt wird
    private static boolean fallbackWarningShown = false;
    private static final Object fallbackWarningLock = new Object();
    /** Temporär keine Fallback-Warnung anzeigen. */
    private static volatile boolean fallbackWarningTemporarilySuppressed = false;

    // Flag, um zu verhindern, dass nach einem Server-Shutdown Verbindungen
    // ungewollt wiederhergestellt werden (z.B. durch UI-Polling)
    private static volatile boolean intentionallyDisconnected = false;

    /**
     * A compareAndSet guard for connect(). A second call made while one is running, whether nested
     * or from another thread, returns at once instead of waiting for the lock.
     */
    private static final AtomicBoolean connectInProgress = new AtomicBoolean(false);

    /**
     * Initialisiert HikariCP für Connection-Pooling
     */
    public static boolean initializeHikariCP() {
        // The generic entry point used by reopenConnections. It delegates to DataSourceFactory, so
        // which pool is built depends on that factory and not on this class.
        return DataSourceFactory.initializeHikariCP();
    }

    /**
     * Initialisiert das H2-spezifische HikariCP-Pool.
     */
    public static boolean initializeH2HikariCP() {
        // Returns false for ordinary validation failures, such as a missing path, an unwritable
        // file, missing credentials or a failed pool test. It rethrows runtime exceptions and
        // wraps checked ones, but only after handleHikariCPInitializationError has closed any
        // partly built pool. Callers therefore have to handle both a false result and an
        // exception.
        try {
            logger.logInfo("Initialisiere HikariCP...");

            // A null result already means the path was null or blank and has been logged, so the
            // method just reports failure here.
            String dbPath = validateHikariCPInputs();
            if (dbPath == null) {
                return false;
            }

            // Teste Schreibzugriff auf die Datenbankdatei
            H2DBPermissionManager.DatabaseFilePermissionResult permissionResult = H2DBPermissionManager.ensureDatabaseFileWritable(dbPath);
            // Checks write access before any connection is opened, so a read-only file fails here
            // with a clear message instead of failing later inside the driver.
            if (!permissionResult.isWritable()) {
                logger.logError("Datenbankdatei ist nicht beschreibbar: " + permissionResult.getErrorMessage(),
                              permissionResult.getException());
                return false;
            }

            DbBetriebmodus betriebmodus = DbBetriebmodus.current();
            // Network mode leaves this method completely and hands the raw path to the separate
            // network pool setup. None of the server, encryption-URL or pre-test steps below run
            // in that case.
            if (DatabasePathManager.isNetworkMode()) {
                logger.logWarning("Deprecated: Netzlaufwerk-DB-Modus aktiv. Bitte auf H2-TCP-Mehrplatz oder Server-Datenbank umstellen.");
                return initializeNetworkHikariCP(dbPath);
            }

            // NAS/OneDrive: H2-Server vor JDBC-URL starten
            boolean isNASForServer = dbPath != null && DBPathHelper.isNetworkPath(dbPath);
            boolean isOneDriveForServer = dbPath != null && DBPathHelper.isOneDrivePath(dbPath);
            if ((betriebmodus.isH2Server() || isNASForServer || isOneDriveForServer)
                    && !betriebmodus.isH2Client()
                    && !H2ServerManager.isH2ServerRunning()) {
                logger.logInfo("H2-Server für Verbindungspool wird gestartet (vor JDBC-URL, z.B. nach Wiederherstellung)...");
                if (!H2ServerManager.startH2Server()) {
                    logger.logWarning("H2-Server konnte nicht gestartet werden – Verbindung kann auf Embedded zurückfallen");
                }
            }

            // Prüfe ob NAS-Pfad
            boolean isNAS = dbPath != null && DBPathHelper.isNetworkPath(dbPath);
            boolean isOneDrive = dbPath != null && DBPathHelper.isOneDrivePath(dbPath);

            boolean isRemoteClient = betriebmodus.isH2Tcp();
            // BASIC/LOCAL_PRIMARY: Nutzen lokale Datenbank (Server-Flags zählen nur wenn Server aktiv)
            boolean isLocal = betriebmodus.isLocalH2() && !isNAS && !isOneDrive && !H2ServerManager.isH2ServerRunning();

            // isLocal, computed above, is true only in local H2 mode with a path that is neither a
            // NAS path nor flagged by isOneDrivePath, and with no server running. It mainly
            // silences info logging. For example, in local mode after the server start above,
            // isLocal is false, so the URL and user are logged.
            String[] credentials = getDatabaseCredentials(isLocal);
            if (credentials == null) {
                return false;
            }
            // Only the user is taken from this array. createHikariCPJdbcUrl reads the password
            // from Config again, using the same shared/non-shared rule.
            String dbUser = credentials[0];

            // Bereinige Pfad für HikariCP-URLs
            dbPath = DBPathHelper.normalizeDatabasePath(dbPath);

            // Positions in the array are fixed: 0 is the JDBC URL, 1 is the key plus password
            // joined by a space, and 2 is the raw encryption key that the migration path needs.
            String[] jdbcConfig = createHikariCPJdbcUrl(dbPath, isLocal, isOneDrive);
            String jdbcUrl = jdbcConfig[0];
            String combinedPassword = jdbcConfig[1];
            String encryptionKey = jdbcConfig[2];

            // NAS-Konfiguration prüfen/warnen
            if (isNAS) {
                // The NAS message is only logged as an error; initialization still goes on with
                // the NAS path.
                logNASConfigurationWarning(dbPath);
            }

            if (!isLocal) {
                logger.logInfo("HikariCP URL: " + jdbcUrl);
                logger.logInfo("HikariCP Benutzer: " + dbUser);
            }

            // The config is built first, but the pool object is created only after the raw test
            // passes, so a failing test never leaves a half-started pool behind.
            HikariConfig config = configureHikariCPPool(jdbcUrl, dbUser, combinedPassword);

            // The raw DriverManager test may migrate an unencrypted file or repair a corrupt one.
            // It returns true after a successful repair, so initialization continues with the same
            // config.
            if (!testHikariCPConnectionBeforeDataSource(jdbcUrl, dbUser, combinedPassword, dbPath, encryptionKey)) {
                return false;
            }

            // The new pool is published under hikariLock. isHikariCPInitialized stays false until
            // the test through the pool below succeeds, so getConnection does not use the pool
            // before then.
            synchronized (hikariLock) {
                dataSource = new HikariDataSource(config);
            }

            // HikariCP-Ausgaben nur bei nicht-lokalem Betrieb anzeigen
            if (!isLocal) {
                logger.logInfo("HikariCP konfiguriert - URL: " + jdbcUrl);
                logger.logInfo("Pool-Grösse: " + config.getMaximumPoolSize() + " (min: " + config.getMinimumIdle() + ")");
            }

            // On failure this test closes the pool and sets dataSource to null, so later
            // getConnection calls take the fallback path.
            if (!testHikariCPConnectionAfterDataSource(isLocal)) {
                return false;
            }

            if (!isLocal) {
                logger.logInfo("HikariCP erfolgreich initialisiert");
            }
            return true;

        } catch (RuntimeException e) {
            // Runtime exceptions, such as a missing encryption key or a failed migration, are
            // passed on unchanged after cleanup.
            handleHikariCPInitializationError(e);
            throw e;
        } catch (Exception e) {
            handleHikariCPInitializationError(e);
            throw new RuntimeException("HikariCP-Konfiguration fehlgeschlagen", e);
        }
    }

    /**
     * Validiert die Eingabeparameter für HikariCP
     * @return dbPath wenn valid, null wenn ungültig
     */
    private static String validateHikariCPInputs() {
        // A path made only of whitespace counts as missing, just like null; the logged exception
        // only carries the stack trace.
        String dbPath = DatabasePathManager.getCurrentDatabasePath();

        if (dbPath == null || dbPath.trim().isEmpty()) {
            logger.logError("Datenbankpfad ist null oder leer", new Exception("Ungültiger Datenbankpfad"));
            return null;
        }

        return dbPath;
    }

    /**
     * Holt die Datenbank-Anmeldedaten
     * @return String-Array mit [dbUser, dbPassword] oder null bei Fehler
     */
    private static String[] getDatabaseCredentials(boolean isLocal) {
        // The shared-database flag decides which password is used. Both the user and the password
        // must be non-blank after trimming, otherwise null is returned and the caller stops. On
        // success it returns a two-element array of user and password.
        String dbUser = Config.getDatabaseUser();
        String dbPassword;
        if (Config.isSharedDatabaseEnabled()) {
            dbPassword = Config.getSharedDatabasePassword();
            if (!isLocal) {
                logger.logInfo("Shared-DB aktiv – verwende Passwort aus lokaler Config für Verbindung");
            }
        } else {
            dbPassword = Config.getDatabasePassword();
        }

        if (dbUser == null || dbUser.trim().isEmpty()) {
            logger.logError("Datenbankbenutzer ist null oder leer", new Exception("Ungültiger Datenbankbenutzer"));
            return null;
        }

        if (dbPassword == null || dbPassword.trim().isEmpty()) {
            logger.logError("Datenbankpasswort ist null oder leer", new Exception("Ungültiges Datenbankpasswort"));
            return null;
        }

        return new String[]{dbUser, dbPassword};
    }

    /**
     * Erstellt die JDBC-URL für HikariCP mit Verschlüsselung (PFLICHT für H2)
     * @return String-Array mit [jdbcUrl, combinedPassword, encryptionKey]
     */
    private static String[] createHikariCPJdbcUrl(String dbPath, boolean isLocal, boolean isOneDrive) {
        // SICHERHEITSANFORDERUNG: Verschlüsselung ist PFLICHT für H2-Datenbank
        String encryptionKey = H2DatabaseEncryption.loadH2EncryptionKey();
        // A missing key throws instead of returning null. initializeH2HikariCP's catch block
        // cleans up and rethrows it, so the caller cannot silently continue without a key.
        if (encryptionKey == null) {
            logger.logError("KRITISCH: H2-Verschlüsselungsschlüssel nicht verfügbar!",
                          new Exception("Verschlüsselungsschlüssel fehlt"));
            throw new RuntimeException("H2-Verschlüsselungsschlüssel nicht verfügbar");
        }

        // Same password rule as getDatabaseCredentials, read again here because only the combined
        // form goes into the pool config.
        String dbPassword = Config.isSharedDatabaseEnabled() ?
                Config.getSharedDatabasePassword() :
                Config.getDatabasePassword();

        // With CIPHER, H2 expects the file password and the user password in one string separated
        // by a space, key first. A key "k" and a password "p" become "k p".
        String combinedPassword = encryptionKey + " " + dbPassword;
        int lockTimeout = Config.getIntValue("h2.lock_timeout", DEFAULT_H2_LOCK_TIMEOUT_MS);

        String jdbcUrl;

        // Embedded mode applies only when no local server runs and the mode is not client. A
        // running server or client mode gives a TCP URL to the configured host and port, so in
        // client mode the URL is TCP even with no local server.
        if (!H2ServerManager.isH2ServerRunning() && !DbBetriebmodus.current().isH2Client()) {
            // Verwende Embedded-Modus falls Server nicht läuft (lokaler BASIC-Modus)
            if (!isLocal) {
                logger.logInfo("Verwende lokale Embedded-Datenbankverbindung (BASIC-Modus) mit Verschlüsselung");
            }
            String baseUrl = H2DatabaseEncryption.createEncryptedH2Url(dbPath, false, encryptionKey);

            StringBuilder urlBuilder = new StringBuilder(baseUrl);
            // LOCK_TIMEOUT is appended only when the URL built by H2DatabaseEncryption lacks it,
            // so the setting is never duplicated; with the default this adds ";LOCK_TIMEOUT=5000".
            if (!baseUrl.contains("LOCK_TIMEOUT")) {
                urlBuilder.append(";LOCK_TIMEOUT=").append(lockTimeout);
            }
            // Socket file locking is added only for paths flagged by isOneDrivePath and only if
            // the URL has no FILE_LOCK yet.
            if (isOneDrive && !baseUrl.contains("FILE_LOCK")) {
                urlBuilder.append(";FILE_LOCK=SOCKET");
            }
            jdbcUrl = urlBuilder.toString();
        } else {
            String serverHost = Config.getH2ServerHost();
            int serverPort = Config.getH2ServerPort();
            // The TCP URL names the database by its bare file name, taken from dbPath, not by the
            // full local path.
            String dbName = extractDatabaseName(dbPath);

            if (DbBetriebmodus.current().isH2Client()) {
                logger.logInfo("Client-Modus: Verwende TCP-Verbindung zum Remote-Server " + serverHost + ":" + serverPort);
            }

            String tcpUrl = H2DatabaseEncryption.createEncryptedTcpUrl(serverHost, serverPort, dbName, encryptionKey);

            StringBuilder urlBuilder = new StringBuilder(tcpUrl);
            if (!tcpUrl.contains("LOCK_TIMEOUT")) {
                urlBuilder.append(";LOCK_TIMEOUT=").append(lockTimeout);
            }
            if (isOneDrive) {
                urlBuilder.append(";FILE_LOCK=SOCKET");
            }
            jdbcUrl = urlBuilder.toString();
        }

        // Returns the URL, the combined password and the raw key in the order initializeH2HikariCP
        // indexes them.
        return new String[]{jdbcUrl, combinedPassword, encryptionKey};
    }

    /**
     * Konfiguriert den HikariCP-Pool
     */
    private static HikariConfig configureHikariCPPool(String jdbcUrl, String dbUser, String dbPassword) {
        // The SLF4J properties are set before the pool is built, because the simple logger reads
        // them when it initializes; set afterwards they may not apply.
        configureSLF4JProperties();

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(jdbcUrl);
        config.setUsername(dbUser);
        config.setPassword(dbPassword);

        // Default H2 pool size is 20 connections with 5 kept idle. The hikaricp.* keys are the
        // same ones the relational and network configs read, so one Config entry changes every
        // pool type.
        config.setMaximumPoolSize(Config.getIntValue("hikaricp.maximum_pool_size", 20));
        config.setMinimumIdle(Config.getIntValue("hikaricp.minimum_idle", 5));
        config.setConnectionTimeout(Config.getIntValue("hikaricp.connection_timeout",
            DEFAULT_CONNECTION_TIMEOUT_MS));
        config.setIdleTimeout(Config.getIntValue("hikaricp.idle_timeout",
            DEFAULT_IDLE_TIMEOUT_MS));
        config.setMaxLifetime(Config.getIntValue("hikaricp.max_lifetime",
            DEFAULT_MAX_LIFETIME_MS));
        // A keepalive every 30 s keeps idle connections checked well inside the 60 s idle timeout
        // and the 300 s lifetime.
        config.setKeepaliveTime(Config.getIntValue("hikaricp.keepalive_time", 30_000));
        config.setValidationTimeout(Config.getIntValue("hikaricp.validation_timeout",
            DEFAULT_VALIDATION_TIMEOUT_MS));
        // A connection held for more than 30 s without being closed is reported by HikariCP as a
        // possible leak; it is logged, not closed.
        config.setLeakDetectionThreshold(Config.getIntValue("hikaricp.leak_detection_threshold", 30_000));
        config.setRegisterMbeans(true);
        config.setPoolName("Cidaris-H2-Pool");

        // These keys are handed to the JDBC driver as data source properties unchanged.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", PREP_STMT_CACHE_SIZE);
        config.addDataSourceProperty("prepStmtCacheSqlLimit", PREP_STMT_SQL_LIMIT);
        config.addDataSourceProperty("useServerPrepStmts", "true");
        config.addDataSourceProperty("rewriteBatchedStatements", "true");
        config.setConnectionTestQuery(CONNECTION_TEST_QUERY);

        return config;
    }

    /**
     * HikariCP für MySQL/MariaDB – ohne H2-Cipher/H2-Pool-Defaults.
     */
    public static HikariConfig createRelationalHikariConfig(String jdbcUrl, String user, String password,
                                                            DatabaseType databaseType, String poolName) {
        configureSLF4JProperties();
        // Any type other than MYSQL, including null, selects the MariaDB driver class.
        String driverClass = databaseType == DatabaseType.MYSQL ? "com.mysql.cj.jdbc.Driver" : "org.mariadb.jdbc.Driver";

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(jdbcUrl);
        config.setDriverClassName(driverClass);
        config.setUsername(user);
        config.setPassword(password);

        config.setMaximumPoolSize(Config.getIntValue("hikaricp.maximum_pool_size", 20));
        // This differs from the H2 pool: 3 idle connections instead of 5, and a default lifetime
        // of 270 000 ms (4.5 minutes) instead of 300 000 ms.
        config.setMinimumIdle(Config.getIntValue("hikaricp.minimum_idle", 3));
        config.setConnectionTimeout(Config.getIntValue("hikaricp.connection_timeout",
            DEFAULT_CONNECTION_TIMEOUT_MS));
        config.setIdleTimeout(Config.getIntValue("hikaricp.idle_timeout",
            DEFAULT_IDLE_TIMEOUT_MS));
        config.setMaxLifetime(Config.getIntValue("hikaricp.max_lifetime",
            270_000));
        config.setKeepaliveTime(Config.getIntValue("hikaricp.keepalive_time", 30_000));
        config.setValidationTimeout(Config.getIntValue("hikaricp.validation_timeout",
            DEFAULT_VALIDATION_TIMEOUT_MS));
        config.setLeakDetectionThreshold(Config.getIntValue("hikaricp.leak_detection_threshold", 30_000));
        config.setRegisterMbeans(true);
        // A null or blank pool name falls back to the default server pool name.
        config.setPoolName(poolName != null && !poolName.isBlank() ? poolName : "Cidaris-Server-Pool");

        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", PREP_STMT_CACHE_SIZE);
        config.addDataSourceProperty("prepStmtCacheSqlLimit", PREP_STMT_SQL_LIMIT);
        config.addDataSourceProperty("useServerPrepStmts", "true");
        config.addDataSourceProperty("rewriteBatchedStatements", "true");
        // The only property here that the H2 pool does not get; the rest match
        // configureHikariCPPool. The method only returns the config, and the caller is expected to
        // run testJdbcConnectionBeforePool and then installHikariPool.
        config.addDataSourceProperty("useLocalSessionState", "true");

        return config;
    }

    /**
     * Testet JDBC-Verbindung ohne HikariDataSource zu installieren.
     * @return true wenn DriverManager eine gültige Verbindung liefert
     */
    public static boolean testJdbcConnectionBeforePool(String jdbcUrl, String user, String password) {
        // Opens one direct connection through DriverManager, without any pool, and
        // try-with-resources closes it again. Any SQLException becomes false; other exceptions
        // pass through to the caller.
        try {
            try (Connection testConn = DriverManager.getConnection(jdbcUrl, user, password)) {
                if (testConn == null || testConn.isClosed()) {
                    logger.logError("JDBC Test-Verbindung ist null oder geschlossen",
                        new SQLException("Ungültige Verbindung"));
                    return false;
                }
                return true;
            }
        } catch (SQLException e) {
            logger.logError("JDBC Verbindungstest fehlgeschlagen: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Richtet nach erfolgreichem Server-Login den HikariCP-Pool ein (nach JDBC-Test).
     */
    public static boolean installHikariPool(HikariConfig config, boolean quietSuccessLog) {
        // An open previous pool is closed first, so switching databases does not leave its
        // connections and threads running. Close errors are only debug-logged, because the new
        // pool replaces the old one either way.
        synchronized (hikariLock) {
            // Alten Pool schließen, falls einer aktiv ist — verhindert Pool-Leaks beim DB-Wechsel
            if (dataSource != null && !dataSource.isClosed()) {
                try {
                    dataSource.close();
                } catch (Exception e) {
                    logger.logDebug("Alte DataSource beim Pool-Wechsel: " + e.getMessage());
                }
            }
            dataSource = new HikariDataSource(config);
        }
        logger.logInfo("HikariCP konfiguriert - Pool: " + config.getPoolName());
        logger.logInfo("Pool-Grösse: " + config.getMaximumPoolSize() + " (min: " + config.getMinimumIdle() + ")");
        // The boolean only silences the success log. A failed test closes this new pool and sets
        // dataSource to null.
        return testHikariCPConnectionAfterDataSource(quietSuccessLog);
    }

    /**
     * Konfiguriert die SLF4J-Systemeigenschaften zur Unterdrückung von HikariCP-Ausgaben
     */
    static void configureSLF4JProperties() {
        // These are process-wide system properties, so they affect every SLF4J simple logger in
        // the JVM: level error, no decorations, and output to standard out.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "error");
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "false");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        System.setProperty("org.slf4j.simpleLogger.showLogName", "false");
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", "false");
        System.setProperty("org.slf4j.simpleLogger.levelInBrackets", "false");
        System.setProperty("org.slf4j.simpleLogger.useColor", "false");
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.cacheOutputStream", "false");
    }

    /**
     * Testet die Verbindung vor der DataSource-Erstellung
     * @return true wenn erfolgreich, false bei Fehler
     */
    private static boolean testHikariCPConnectionBeforeDataSource(String jdbcUrl, String dbUser, String dbPassword, String dbPath, String encryptionKey) {
        // Errors are sorted in a fixed order: encryption cause first, then corruption. Any other
        // SQLException is wrapped in a RuntimeException rather than returned as false, so
        // initializeH2HikariCP's catch block cleans up and rethrows.
        try (Connection testConn = DriverManager.getConnection(jdbcUrl, dbUser, dbPassword)) {
            if (testConn == null || testConn.isClosed()) {
                throw new SQLException("Test-Verbindung ist null oder geschlossen");
            }
            return true;

        } catch (SQLException testException) {
            if (H2DBRepairManager.isEncryptionErrorCause(testException)) {
                return handleEncryptionError(jdbcUrl, dbUser, dbPath, encryptionKey, dbPassword, testException);
            } else if (H2DBRepairManager.isCorruptionCause(testException)) {
                return handleDatabaseCorruption(testException);
            }
            throw new RuntimeException("Datenbankverbindung fehlgeschlagen", testException);
        }
    }

    /**
     * Behandelt Verschlüsselungsfehler.
     * Ist die Datenbank unverschlüsselt, wird sie automatisch in eine verschlüsselte Datenbank migriert.
     */
    private static boolean handleEncryptionError(String jdbcUrl, String dbUser, String dbPath, String encryptionKey, String dbPassword, SQLException testException) {
        // An encryption error that is really corruption goes straight to repair; trying an
        // unencrypted open would not help in that case.
        if (H2DBRepairManager.isCorruptionCause(testException)) {
            logger.logWarning("Verschlüsselungsfehler ist durch Datenbankkorruption verursacht - keine Migration, sondern Reparatur nötig");
            return handleDatabaseCorruption(testException);
        }

        logger.logWarning("Verschlüsselungsfehler erkannt - prüfe ob Datenbank unverschlüsselt ist...");

        // Removing ";CIPHER=AES" gives the plain URL, and the plain database password without the
        // key is used with it. If that connection opens, the file is unencrypted.
        String unencryptedUrl = jdbcUrl.replace(";CIPHER=AES", "");
        Connection testConnUnencrypted = null;
        try {
            testConnUnencrypted = DriverManager.getConnection(unencryptedUrl, dbUser, Config.getDatabasePassword());
            // The probe connection is closed and set to null before migration, so the catch below
            // does not close it a second time.
            closeConnectionSafely(testConnUnencrypted);
            testConnUnencrypted = null;

            logger.logWarning("Datenbank ist NICHT verschlüsselt - starte automatische Migration zu verschlüsselter Datenbank...");

            // Migration gets both URLs, the key and the plain password, so it can read the old
            // file and write the encrypted one.
            boolean migrationResult = DBManager.migrateDatabaseToEncryptedInternal(dbPath, unencryptedUrl, jdbcUrl, dbUser, Config.getDatabasePassword(), encryptionKey);

            // A failed migration throws instead of returning false, which stops initialization
            // even though the file itself opens.
            if (!migrationResult) {
                throw new RuntimeException("Datenbank ist nicht verschlüsselt und automatische Migration fehlgeschlagen. " +
                                         "Laut Memory muss die H2-Datenbank immer verschlüsselt sein.", testException);
            }

            logger.logInfo("Datenbank erfolgreich zu verschlüsselter Datenbank migriert!");

            // After migration the combined password is built with the non-shared database
            // password, matching the password passed to the migration.
            String combinedPasswordAfterMigration = encryptionKey + " " + Config.getDatabasePassword();
            // Verifies the migrated file with the encrypted URL. A failure here is turned into a
            // RuntimeException, which the outer catch for SQLException does not catch, so it
            // reaches the caller.
            try (Connection testConnEncrypted = DriverManager.getConnection(jdbcUrl, dbUser, combinedPasswordAfterMigration)) {
                if (testConnEncrypted == null || testConnEncrypted.isClosed()) {
                    throw new SQLException("Verschlüsselte Verbindung nach Migration ist null oder geschlossen");
                }
                logger.logInfo("Verschlüsselte Verbindung nach Migration erfolgreich!");
                return true;
            } catch (SQLException retryException) {
                logger.logError("Fehler nach Migration - verschlüsselte Verbindung fehlgeschlagen", retryException);
                throw new RuntimeException("Migration erfolgreich, aber verschlüsselte Verbindung fehlgeschlagen", retryException);
            }
        } catch (SQLException unencryptedException) {
            // If the file cannot be opened without encryption either, both branches go to repair
            // with the original exception; only the logged reason differs.
            closeConnectionSafely(testConnUnencrypted);
            if (H2DBRepairManager.isCorruptionCause(unencryptedException)) {
                logger.logWarning("Auch unverschlüsselte Verbindung meldet Korruption - leite Reparatur ein");
                return handleDatabaseCorruption(testException);
            }
            logger.logWarning("Datenbank kann weder mit noch ohne Verschlüsselung geöffnet werden - möglicherweise falscher Schlüssel");
            return handleDatabaseCorruption(testException);
        }
    }

    /**
     * Behandelt Datenbankkorruption mit automatischer Reparatur
     */
    private static boolean handleDatabaseCorruption(SQLException testException) {
        // Closes everything, including the pool, the fallback connection and, in H2 mode, the
        // server (through shutdownHikariCP). It then waits one second and repairs the file at the
        // current path read from DatabasePathManager. The boolean result is passed back up, and
        // true lets initialization go on.
        logger.logWarning("Datenbankkorruption erkannt - schliesse alle Verbindungen vor Reparatur...");
        logConnectionCount("initializeHikariCP: VOR closeAllConnections");

        closeAllConnections();

        safeSleep(CORRUPTION_RECOVERY_DELAY_MS);

        logConnectionCount("initializeHikariCP: NACH closeAllConnections");

        logger.logWarning("Versuche automatische Reparatur...");
        String dbPathForRepair = DatabasePathManager.getCurrentDatabasePath();

        if (DBManager.repairCorruptedDatabaseInternal(dbPathForRepair)) {
            logger.logInfo("Datenbank erfolgreich repariert - setze HikariCP-Initialisierung fort...");
            logConnectionCount("initializeHikariCP: NACH REPARATUR");
            return true;
        } else {
            logger.logWarning("Datenbankreparatur abgebrochen oder fehlgeschlagen - Verbindung nicht verfügbar");
            logConnectionCount("initializeHikariCP: REPARATUR FEHLGESCHLAGEN");
            return false;
        }
    }

    /**
     * Schliesst eine Verbindung sicher ohne Ausnahmen zu werfen
     */
    private static void closeConnectionSafely(Connection conn) {
        // Accepts null and already-closed connections and swallows close errors, so it can be used
        // in catch blocks without hiding the original exception.
        try {
            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
        } catch (SQLException ignored) {
        }
    }

    /**
     * Testet die Verbindung nach der DataSource-Erstellung
     * @return true wenn erfolgreich, false bei Fehler
     */
    private static boolean testHikariCPConnectionAfterDataSource(boolean isLocal) {
        // Precondition: dataSource has just been assigned and is non-null. A successful borrow
        // sets the initialized flag. Any failure closes the pool and sets it to null, so
        // getConnection later falls back instead of using a broken pool. The parameter only
        // controls logging.
        synchronized (hikariLock) {
            try (Connection testConn = dataSource.getConnection()) {
                if (testConn == null || testConn.isClosed()) {
                    logger.logError("HikariCP-Verbindungstest fehlgeschlagen", new Exception("Verbindung ist null oder geschlossen"));
                    dataSource.close();
                    dataSource = null;
                    return false;
                }

                if (!isLocal) {
                    logger.logInfo("HikariCP-Verbindungstest erfolgreich");
                }
                isHikariCPInitialized = true;
                return true;
            } catch (SQLException e) {
                logger.logError("HikariCP-Verbindungstest fehlgeschlagen", e);
                dataSource.close();
                dataSource = null;
                return false;
            }
        }
    }

    /**
     * Behandelt Fehler bei der HikariCP-Initialisierung
     */
    private static void handleHikariCPInitializationError(Exception e) {
        // Corruption or encryption causes are logged as warnings only, because repair code handles
        // them elsewhere. In every case the flag is cleared and any pool is closed and set to null
        // under the lock.
        if (H2DBRepairManager.isCorruptionOrEncryptionCause(e)) {
            logger.logWarning("HikariCP-Konfiguration fehlgeschlagen (korrupte Datenbank): " + e.getMessage());
        } else {
            logger.logError("Fehler bei der HikariCP-Konfiguration", e);
        }
        synchronized (hikariLock) {
            isHikariCPInitialized = false;
            if (dataSource != null) {
                try {
                    dataSource.close();
                } catch (Exception ignored) {
                }
                dataSource = null;
            }
        }
    }

    /**
     * Loggt eine Warnung für NAS-Konfigurationsprobleme
     */
    private static void logNASConfigurationWarning(String dbPath) {
        // Only logs; callers go on using the NAS path.
        logger.logError("=== KRITISCH: Live-Datenbank auf NAS/SMB erkannt ===", new Exception("Verbotene Konfiguration"));
        logger.logError("Datenbankpfad: " + dbPath, null);
        logger.logError("Laut H2-Datenbank-Betriebskonzept ist eine Live-DB auf NAS/SMB VERBOTEN!", null);
        logger.logError("Bitte verschieben Sie die Datenbank auf einen lokalen Pfad auf dem DB-Server.", null);
        logger.logError("Erlaubt sind nur Backups, Exporte und Archivdaten auf NAS.", null);
    }

    /**
     * Initialisiert HikariCP für Netzlaufwerk-Zugriff (deprecated).
     * Verwendet UNC-Pfad und vereinfachte Pool-Konfiguration für SMB.
     * Empfehlung: H2-Server-Modus oder Server-Datenbank nutzen.
     */
    public static boolean initializeNetworkHikariCP(String dbPath) {
        // Uses its own credentials and host from the network-specific Config entries. If the share
        // cannot be reached, it works on a local copy, whose path is read again after
        // createLocalCopy. It throws the same way as initializeH2HikariCP but does no migration or
        // repair.
        try {
            logger.logInfo("Initialisiere HikariCP für Netzlaufwerk-Modus...");
            
            // Prüfe Netzlaufwerk-Konfiguration
            if (!Config.validateNetworkDatabaseConfig()) {
                logger.logError("Netzlaufwerk-Konfiguration ist ungültig", 
                    new Exception("Ungültige Netzlaufwerk-Konfiguration"));
                return false;
            }
            
            // Prüfe ob Netzlaufwerk erreichbar ist
            if (!DatabasePathManager.isNetworkReachable()) {
                logger.logWarning("Netzlaufwerk nicht erreichbar - erstelle lokale Kopie");
                if (!DatabasePathManager.createLocalCopy()) {
                    logger.logError("Konnte keine lokale Kopie erstellen", 
                        new Exception("Lokale Kopie-Erstellung fehlgeschlagen"));
                    return false;
                }
                // After the local copy is made, the current path points to that copy, so the write
                // check and the URL below refer to it.
                dbPath = DatabasePathManager.getCurrentDatabasePath();
            }

            // Teste Schreibzugriff auf die Netzlaufwerk-Datei einmalig beim Start
            H2DBPermissionManager.DatabaseFilePermissionResult permissionResult = H2DBPermissionManager.ensureDatabaseFileWritable(dbPath);
            // The write check runs once, before the pool starts, not on every connection.
            if (!permissionResult.isWritable()) {
                logger.logError("Netzlaufwerk-Datenbankdatei ist nicht beschreibbar: " + permissionResult.getErrorMessage(),
                              permissionResult.getException());
                return false;
            }

            // Netzlaufwerk-Anmeldedaten abrufen
            String dbUser = Config.getNetworkDatabaseUser();
            String dbPassword = Config.getNetworkDatabasePassword();

            // User and password must both be non-blank; whitespace alone counts as missing.
            if (dbUser == null || dbUser.trim().isEmpty()) {
                logger.logError("Netzlaufwerk-Benutzer ist null oder leer", 
                    new Exception("Ungültiger Netzlaufwerk-Benutzer"));
                return false;
            }
            
            if (dbPassword == null || dbPassword.trim().isEmpty()) {
                logger.logError("Netzlaufwerk-Passwort ist null oder leer", 
                    new Exception("Ungültiges Netzlaufwerk-Passwort"));
                return false;
            }
            
            // Konfiguriere SLF4J-Ausgaben
            configureSLF4JProperties();
            
            // Konfiguriere HikariCP für Netzlaufwerk-Zugriff
            HikariConfig config = new HikariConfig();

            String uncPath;
            // H2 erwartet .mv.db Erweiterung weglassen
            dbPath = DBPathHelper.removeMvDbExtension(dbPath);

            // H2 Netzlaufwerk-URL mit konfigurierbarem LOCK_TIMEOUT
            String networkHost = Config.getNetworkDatabaseHost();
            // Builds a UNC path from the configured host by removing colons and turning forward
            // slashes into backslashes. With host "srv" and path "D:/data/app" the result is
            // \\srv\D\data\app.
            uncPath = "\\\\" + networkHost + "\\" + dbPath.replace(":", "").replace("/", "\\");
            // Same lock timeout key and default as the other H2 URLs.
            int lockTimeout = Config.getIntValue("h2.lock_timeout", DEFAULT_H2_LOCK_TIMEOUT_MS);
            
            // SICHERHEITSANFORDERUNG: Verschlüsselung ist PFLICHT für H2-Datenbank
            String encryptionKey = H2DatabaseEncryption.loadH2EncryptionKey();
            // As in the other H2 paths, a missing key is fatal and throws, here without any pool
            // having been created.
            if (encryptionKey == null) {
                logger.logError("KRITISCH: H2-Verschlüsselungsschlüssel nicht verfügbar für Netzlaufwerk!",
                              new Exception("Verschlüsselungsschlüssel fehlt"));
                throw new RuntimeException("H2-Verschlüsselungsschlüssel nicht verfügbar");
            }
            
            // The URL is fixed rather than built by H2DatabaseEncryption. AUTO_SERVER=TRUE is H2's
            // mixed mode, which lets several processes open the same file. DB_CLOSE_ON_EXIT=FALSE
            // stops H2's shutdown hook from closing the database on JVM exit.
            String jdbcUrl = String.format("jdbc:h2:%s;CIPHER=AES;LOCK_TIMEOUT=%d;AUTO_SERVER=TRUE;DB_CLOSE_ON_EXIT=FALSE", 
                uncPath, lockTimeout);
            
            // Kombiniere Verschlüsselungsschlüssel mit dem Benutzerpasswort
            String combinedPassword = encryptionKey + " " + dbPassword;
            
            // Unlike the H2 path, URL and user are always logged here.
            logger.logInfo("Netzlaufwerk HikariCP URL: " + jdbcUrl);
            logger.logInfo("Netzlaufwerk Benutzer: " + dbUser);
            
            config.setJdbcUrl(jdbcUrl);
            config.setUsername(dbUser);
            config.setPassword(combinedPassword);
            
            // Vereinfachte Pool-Konfiguration für Netzlaufwerk
            config.setMaximumPoolSize(Config.getIntValue("hikaricp.maximum_pool_size", 10));
            config.setMinimumIdle(Config.getIntValue("hikaricp.minimum_idle", 3));
            config.setConnectionTimeout(Config.getIntValue("hikaricp.connection_timeout", 15_000));
            config.setIdleTimeout(Config.getIntValue("hikaricp.idle_timeout", 300_000)); // 5 Minuten
            config.setMaxLifetime(Config.getIntValue("hikaricp.max_lifetime", 600_000)); // 10 Minuten
            config.setKeepaliveTime(Config.getIntValue("hikaricp.keepalive_time", 60_000));
            config.setValidationTimeout(Config.getIntValue("hikaricp.validation_timeout", 10_000));
            config.setLeakDetectionThreshold(Config.getIntValue("hikaricp.leak_detection_threshold", 60_000));
            config.setRegisterMbeans(true);
            config.setPoolName("Cidaris-Network-Pool");
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "100");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "1024");
            // Server-side prepared statements are switched off in this pool only; the others
            // enable them.
            config.addDataSourceProperty("useServerPrepStmts", "false"); // Für Netzlaufwerk deaktiviert
            config.addDataSourceProperty("rewriteBatchedStatements", "true");
            config.setConnectionTestQuery("SELECT 1");
            
            synchronized (hikariLock) {
                dataSource = new HikariDataSource(config);
            }
            logger.logInfo("Netzlaufwerk HikariCP konfiguriert - URL: " + jdbcUrl);
            logger.logInfo("Pool-Grösse: " + config.getMaximumPoolSize() + " (min: " + config.getMinimumIdle() + ")");
            
            // Verbindung testen
            try (Connection testConn = dataSource.getConnection()) {
                if (testConn == null || testConn.isClosed()) {
                    logger.logError("Netzlaufwerk HikariCP-Verbindungstest fehlgeschlagen", 
                        new Exception("Verbindung ist null oder geschlossen"));
                    return false;
                }
                
                logger.logInfo("Netzlaufwerk HikariCP-Verbindungstest erfolgreich");
                synchronized (hikariLock) {
                    isHikariCPInitialized = true;
                }
            }
            
            logger.logInfo("Netzlaufwerk HikariCP erfolgreich initialisiert");
            return true;
            
        } catch (RuntimeException e) {
            // Failures are logged and rethrown without closing the pool that may already have been
            // assigned.
            logger.logError("Fehler bei der Netzlaufwerk HikariCP-Konfiguration", e);
            throw e;
        } catch (Exception e) {
            logger.logError("Fehler bei der Netzlaufwerk HikariCP-Konfiguration", e);
            throw new RuntimeException("Netzlaufwerk HikariCP-Konfiguration fehlgeschlagen", e);
        }
    }
    
    /**
     * Gibt eine Datenbankverbindung zurück
     * Verwendet HikariCP-Pool.
     * @return Connection aus dem Pool
     */
    public static synchronized Connection getConnection() throws SQLException {
        // Verhindere Verbindungen nach geplantem Server-Shutdown
        if (intentionallyDisconnected) {
            // After forceDisconnect every call fails here, before any pool or fallback code runs,
            // until resetDisconnectedState clears the flag.
            throw new SQLException("Datenbankverbindung wurde getrennt (Server heruntergefahren). " +
                "Bitte starten Sie das Programm neu, sobald der Server wieder verfügbar ist.");
        }

        // Verbindung unter hikariLock aus dem Pool holen; die Query-Ausführung erfolgt ausserhalb
        synchronized (hikariLock) {
            // The pool is used only when the flag is set and the pool exists and is open. The
            // method is also synchronized on the class, so getConnection, closeAllConnections and
            // reopenConnections never overlap.
            if (isHikariCPInitialized && dataSource != null && !dataSource.isClosed()) {
                try {
                    Connection conn = dataSource.getConnection();
                    try {
                        // Verbindung testen – für Server-DB-Pool überspringen
                        if (!Config.isServerDatabase() && !conn.isValid(CONNECTION_VALIDATION_TIMEOUT_SEC)) {
                            logger.logWarning("Ungültige Verbindung erhalten, versuche neue...");
                            conn.close();
                            conn = dataSource.getConnection();
                        }

                        // If the writability check fails, the borrowed connection is closed so it
                        // goes back to the pool, and the failure reaches the caller.
                        ensureConnectionWritable(conn);
                    } catch (SQLException checkException) {
                        closeConnectionSafely(conn);
                        throw checkException;
                    }
                    return conn;
                } catch (SQLException e) {
                    // Walks the whole cause chain; an interrupted thread gets the exception at
                    // once, with no retry and no error log.
                    for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                        if (cause instanceof InterruptedException) {
                            logger.logDebug("Verbindungsanfrage abgebrochen (Thread unterbrochen)");
                            throw e;
                        }
                    }
                    // Pool exhaustion is recognized by HikariCP's timeout message text. After one
                    // second, if the sleep was not interrupted, one more borrow is tried. If the
                    // retry fails it is logged and the original exception is thrown. Both locks
                    // are held during the wait, so other callers queue behind it.
                    if (e.getMessage().contains("Connection is not available")) {
                        logger.logError("HikariCP Connection Pool erschöpft - versuche Pool-Reset", e);
                        if (safeSleep(POOL_EXHAUSTION_RETRY_DELAY_MS)) {
                            try {
                                Connection retryConn = dataSource.getConnection();
                                try {
                                    ensureConnectionWritable(retryConn);
                                } catch (SQLException writeException) {
                                    closeConnectionSafely(retryConn);
                                    throw writeException;
                                }
                                return retryConn;
                            } catch (SQLException retryException) {
                                logger.logError("Pool-Reset fehlgeschlagen", retryException);
                            }
                        }
                    }
                    logger.logError("Fehler beim Holen der HikariCP-Verbindung", e);
                    throw e;
                }
            }
        }

        // PFLICHT: MySQL/MariaDB nie per H2-Driver verbinden.
        if (Config.isServerDatabase() && !isHikariCPInitialized()) {
            // A server database with no pool must not reach the H2 fallback below, because that
            // code would build an H2 URL.
            throw new SQLException("MariaDB-Verbindungspool nicht initialisiert");
        }

        // Fallback: Einzelverbindung nur für H2
        synchronized (connectionLock) {
            // The fallback connection is created lazily and the same object is returned to every
            // caller. If any caller closes it, the next call reconnects through connect().
            if (connection == null || connection.isClosed()) {
                logger.logDebug("Erstelle neue Datenbankverbindung (Fallback-Modus)...");
                connect();

                // connect() reports failures by leaving connection null rather than throwing, so
                // this check turns that into an SQLException for the caller.
                if (connection == null || connection.isClosed()) {
                    throw new SQLException("Verbindung konnte nicht hergestellt werden");
                }
                // Writability is checked again on every reuse, because another caller may have
                // changed the shared connection's read-only state.
                ensureConnectionWritable(connection);
                logger.logDebug("Neue Datenbankverbindung erfolgreich erstellt (Fallback-Modus)");
            } else {
                logger.logDebug("Verwende bestehende Datenbankverbindung (Fallback)");
                ensureConnectionWritable(connection);
            }
            return connection;
        }
    }
    
    /**
     * Stellt eine Verbindung zur Datenbank her (Fallback-Methode)
     * Diese Methode wird nur verwendet, wenn HikariCP nicht verfügbar ist.
     * Bei Verbindungsfehlern wird automatisch eine Reparatur versucht.
     */
    public static void connect() {
        // Reentrancy-Guard: verschachtelte Aufrufe (z.B. durch die Swing Event-Pump) tun nichts,
        // die erste Instanz führt die Verbindung durch.
        if (!connectInProgress.compareAndSet(false, true)) {
            // A skipped nested call leaves the connection as it is; getConnection then finds it
            // null or closed and throws.
            logger.logWarning("connect() bereits aktiv - rekursiver Aufruf verhindert (z.B. durch Swing Event-Pump)");
            return;
        }

        try {
            _connectInternal();
        } finally {
            // Cleared in finally, so an exception during connecting cannot leave every later
            // connect() call blocked.
            connectInProgress.set(false);
        }
    }

    /**
     * Runs its checks in order: usable pool, server-database block, existing open connection,
     * path, file, then builds a TCP or embedded URL and connects. Every failure sets connection to
     * null and returns instead of throwing; only getConnection turns that null into an exception.
     */
    private static void _connectInternal() {
        synchronized (connectionLock) {
            // Prüfe, ob HikariCP verfügbar ist
            synchronized (hikariLock) {
                // A pool that hands out a valid connection ends the method without touching the
                // fallback field. For H2 a failed pool test falls through to a direct connection,
                // but for a server database it clears connection and stops.
                if (isHikariCPInitialized && dataSource != null && !dataSource.isClosed()) {
                    try {
                        try (Connection testConn = dataSource.getConnection()) {
                            if (testConn != null && testConn.isValid(CONNECTION_VALIDATION_TIMEOUT_SEC)) {
                                logger.logDebug("HikariCP-Verbindung verfügbar - verwende HikariCP statt direkter Verbindung");
                                return;
                            }
                        }
                    } catch (SQLException e) {
                        logger.logWarning("HikariCP-Verbindungstest fehlgeschlagen, verwende Fallback: " + e.getMessage());
                        // Server-modus: kein H2-Fallback verfügbar
                        if (Config.isServerDatabase()) {
                            logger.logDebug("MariaDB-Modus: HikariCP-Pool nicht verfügbar — kein H2-Fallback");
                            connection = null;
                            return;
                        }
                    }
                }
            }

            // Server-modus: ohne Pool ist keine DB-Arbeit zulässig
            if (Config.isServerDatabase() && !isHikariCPInitialized()) {
                // Server databases never get a direct H2 connection; the field is cleared so that
                // getConnection's null check reports the failure.
                logger.logDebug("MariaDB-Modus: HikariCP-Pool nicht initialisiert — kein H2-Fallback");
                connection = null;
                return;
            }

            // Prüfe, ob bereits eine gültige Verbindung existiert
            if (connection != null) {
                // An existing open connection is kept as it is. If isClosed itself throws, the
                // error is logged and a new connection is made below.
                try {
                    if (!connection.isClosed()) {
                        return;
                    }
                } catch (SQLException e) {
                    logger.logError("Fehler beim Überprüfen der Datenbankverbindung", e);
                }
            }
            
            // Prüfe, ob Datenbankpfad verfügbar ist
            String dbPath = DatabasePathManager.getCurrentDatabasePath();
            // Blank counts as missing here too.
            if (dbPath == null || dbPath.trim().isEmpty()) {
                logger.logError("Datenbankpfad ist null oder leer", 
                    new Exception("Datenbankpfad nicht verfügbar"));
                connection = null;
                return;
            }
            
            DbBetriebmodus betriebmodus = DbBetriebmodus.current();

            // REMOTE_CLIENT hat keinen lokalen Pfad – Dateiprüfung überspringen
            if (!betriebmodus.isH2Client()) {
                // Prüfe, ob Datei existiert bevor wir versuchen zu verbinden
                File dbFile = new File(dbPath);
                // Only non-client modes check the local file, because a remote client has no local
                // database file.
                if (!dbFile.exists()) {
                    logger.logError("Datenbankdatei existiert nicht: " + dbPath,
                        new FileNotFoundException(dbPath));
                    connection = null;
                    return;
                }
            }
            
            // H2-spezifische Verbindung erstellen
            String h2Path = DBPathHelper.removeMvDbExtension(dbPath);
            // User and password follow the same shared/non-shared rule as the pool path; the key
            // is added below, depending on the URL type.
            String user = Config.getDatabaseUser();
            String password;
            if (Config.isSharedDatabaseEnabled()) {
                password = Config.getSharedDatabasePassword();
            } else {
                password = Config.getDatabasePassword();
            }
            String url;
            
            // Spezial-Modus (TCP-Server for shared DB)
            if (betriebmodus.isH2Tcp()) {
                // Shared DB benötigt Datenbankserver für Multi-User-Zugriff
                if (!betriebmodus.isH2Client() && !H2ServerManager.isH2ServerRunning()) {
                    // In TCP mode a host that is not a client must run the server itself. If it
                    // cannot start, no direct file connection is tried.
                    logger.logWarning("Datenbankserver läuft nicht - versuche zu starten für Shared-DB...");
                    boolean serverStarted = H2ServerManager.startH2Server();
                    
                    if (!serverStarted) {
                        logger.logError("Datenbankserver konnte nicht gestartet werden - Shared-DB benötigt Server für Multi-User-Zugriff!", 
                            new Exception("Datenbankserver-Start fehlgeschlagen"));
                        connection = null;
                        return;
                    }
                }
                
                // Shared-DB: Verwende IMMER Server-URL für Multi-User-Zugriff
                String serverHost = Config.getH2ServerHost();
                int serverPort = Config.getH2ServerPort();
                
                // SICHERHEITSANFORDERUNG: Verschlüsselung ist PFLICHT für H2-Datenbank
                String encryptionKey = H2DatabaseEncryption.loadH2EncryptionKey();
                // A missing key makes the connection fail without a fallback to an unencrypted
                // URL.
                if (encryptionKey == null) {
                    logger.logError("KRITISCH: H2-Verschlüsselungsschlüssel nicht verfügbar für TCP-Verbindung!",
                                  new Exception("Verschlüsselungsschlüssel fehlt"));
                    connection = null;
                    return;
                }
                
                // Kombiniere Verschlüsselungsschlüssel mit dem Benutzerpasswort
                password = H2DatabaseEncryption.combinePassword(encryptionKey, password);
                
                // The name comes from h2Path, the path without its extension, as the TCP URL
                // expects.
                String dbName = extractDatabaseName(h2Path);
                url = H2DatabaseEncryption.createEncryptedTcpUrl(serverHost, serverPort, dbName, encryptionKey);
                
                // FILE_LOCK=SOCKET nur für OneDrive-Pfade
                boolean isOneDrive = DBPathHelper.isOneDrivePath(dbPath);
                // Socket locking is added only for paths flagged by isOneDrivePath, in this TCP
                // branch as well.
                if (isOneDrive) {
                    url = url + ";FILE_LOCK=SOCKET";
                    logger.logInfo("Verwende TCP-Verbindung mit FILE_LOCK=SOCKET (OneDrive-Modus) und Verschlüsselung");
                } else {
                    logger.logInfo("Verwende TCP-Verbindung (Shared-DB/Client-Modus) mit Verschlüsselung");
                }
                
            } else {
                // Standard-Modus: Verwende lokale Datei-URL
                
                // Prüfe, ob wir versuchen, eine NAS-Datenbank zu öffnen
                boolean isNAS = h2Path != null && DBPathHelper.isNetworkPath(h2Path);
                // A NAS path here is logged as critical but still opened.
                if (isNAS) {
                    logger.logError("=== KRITISCH: Live-Datenbank auf NAS/SMB erkannt ===", 
                        new Exception("Verbotene Konfiguration"));
                    logger.logError("Datenbankpfad: " + h2Path, null);
                    logger.logError("Laut H2-Datenbank-Betriebskonzept ist eine Live-DB auf NAS/SMB VERBOTEN!", null);
                    logger.logError("Bitte verschieben Sie die Datenbank auf einen lokalen Pfad.", null);
                    // Warnung, aber nicht abbrechen
                }
                
                // SICHERHEITSANFORDERUNG: Verschlüsselung ist PFLICHT für H2-Datenbank
                String encryptionKey = H2DatabaseEncryption.loadH2EncryptionKey();
                // Same rule as in the TCP branch: no key, no connection.
                if (encryptionKey == null) {
                    logger.logError("KRITISCH: H2-Verschlüsselungsschlüssel nicht verfügbar für lokale Verbindung!",
                                  new Exception("Verschlüsselungsschlüssel fehlt"));
                    connection = null;
                    return;
                }
                
                // Kombiniere Verschlüsselungsschlüssel mit dem Benutzerpasswort
                password = encryptionKey + " " + password;
                
                // Standard lokale Verbindung mit Verschlüsselung
                url = H2DatabaseEncryption.createEncryptedH2Url(h2Path, false, encryptionKey);
            }
            
            // Debug-level only, unlike the pool paths, which log at info level when not local.
            logger.logDebug("Verbindung zu: " + url);
            logger.logDebug("Benutzer: " + user);
            
            synchronized (hikariLock) {
                // Used only to tell the two cases apart in the log. A closed pool means a real
                // fallback, while a missing or uninitialized pool means the connection was made
                // during startup.
                if (dataSource != null && dataSource.isClosed()) {
                    logger.logWarning("Erstelle direkte Verbindung (Fallback-Modus) - HikariCP-Pool wurde geschlossen!");
                } else if (!isHikariCPInitialized || dataSource == null) {
                    logger.logDebug("Erstelle direkte Verbindung (Startup vor HikariCP-Initialisierung)");
                }
            }
            
            // Versuche die Verbindung herzustellen
            try {
                connection = DriverManager.getConnection(url, user, password);
                logger.logDebug("Mit H2-Datenbank verbunden: " + h2Path + " (User: " + user + ", Modus: " +
                    (betriebmodus.isH2Tcp() ? "TCP/Shared" : "Lokal") + ") [FALLBACK]");

                // The limited-mode dialog appears only when a pool existed and has been closed,
                // not during startup before any pool exists.
                boolean isRealFallback = false;
                synchronized (hikariLock) {
                    isRealFallback = (dataSource != null && dataSource.isClosed());
                }
                if (isRealFallback) {
                    showFallbackWarningOnce();
                }
            } catch (SQLException e) {
                // A file that is missing at this point is treated as a first install: no repair is
                // attempted and the connection stays null.
                if (!betriebmodus.isH2Client()) {
                    File dbFileCheck = new File(dbPath);
                    if (!dbFileCheck.exists()) {
                        logger.logInfo("Datenbankdatei existiert nicht (Erstinstallation?): " + dbPath);
                        connection = null;
                        return;
                    }
                }

                // Corruption or encryption errors trigger repair and then one retry with the same
                // URL and password. Other errors are only logged and end with a null connection.
                if (H2DBRepairManager.isCorruptionOrEncryptionCause(e)) {
                    logger.logWarning("Echte Datenbankbeschädigung erkannt: " + e.getMessage());
                    logger.logWarning("Starte automatische Reparatur...");
                    if (DBManager.repairCorruptedDatabaseInternal(dbPath)) {
                        logger.logInfo("Datenbank erfolgreich repariert, versuche erneuten Verbindungsaufbau...");
                        try {
                            connection = DriverManager.getConnection(url, user, password);
                            logger.logInfo("Verbindung nach Reparatur erfolgreich hergestellt");
                            return;
                        } catch (SQLException retryException) {
                            logger.logError("Verbindung nach Reparatur fehlgeschlagen", retryException);

                            // If the retry after repair also fails, the user is asked before the
                            // database is recreated, but only once first-time setup has finished.
                            // The dialog shown depends on whether the last restore lacked an
                            // encryption key. Before setup has finished, the database is recreated
                            // without asking.
                            if (Config.isFirstTimeSetupCompleted()) {
                                logger.logWarning("Erstinstallation abgeschlossen - frage Benutzer vor Neuerstellung der Datenbank");

                                boolean createNewDb;
                                if (H2DBRepairManager.wasLastRestoreMissingEncryptionKey()) {
                                    // DB-Dateien wiederhergestellt, aber kein Verschlüsselungsschlüssel
                                    createNewDb = H2DBRepairManager.showRestoreIncompleteMissingKeyDialog(dbPath);
                                } else {
                                    createNewDb = H2DBRepairManager.showNewDatabaseDialog(dbPath);
                                }

                                if (!createNewDb) {
                                    logger.logInfo("Benutzer hat neue Datenbank abgelehnt");
                                    connection = null;
                                    return;
                                }

                                logger.logInfo("Benutzer hat neue Datenbank genehmigt");
                            }

                            // After the new database has been created, DBManager.initialize runs
                            // and this method returns without assigning the fallback field itself.
                            logger.logWarning("Erstelle neue Datenbank als letzte Option...");
                            if (DBManager.createNewDatabaseInternal(dbPath)) {
                                try {
                                    DBManager.initialize();
                                    logger.logInfo("HikariCP und H2 Server nach Datenbankerstellung initialisiert");
                                    return;
                                } catch (Exception initException) {
                                    logger.logError("Fehler bei der Initialisierung nach Datenbankerstellung", initException);
                                }
                            }
                        }
                    } else {
                        // A cancelled or failed repair ends here without a retry.
                        logger.logWarning("Reparatur abgebrochen oder fehlgeschlagen - Verbindung nicht verfügbar");
                        connection = null;
                        return;
                    }
                } else {
                    logger.logError("Datenbankverbindungsfehler (nicht beschädigt): " + e.getMessage(), e);
                }

                // Every failure path that did not return earlier ends here with connection
                // cleared.
                logger.logError("Fehler bei DB-Verbindung zu " + dbPath, e);
                connection = null;
            }
        }
    }

    /**
     * Schließt die Datenbankverbindung.
     */
    public static void disconnect() {
        // Affects only the fallback connection; the pool and the server are left running. In
        // shared mode there is a 500 ms wait before closing.
        synchronized (connectionLock) {
            try {
                if (connection != null && !connection.isClosed()) {
                    // Spezielle Behandlung für Shared-Datenbank
                    if (Config.isSharedDatabaseEnabled()) {
                        logger.logInfo("Schliesse Shared-Datenbank-Verbindung...");
                        
                        // Kurze Verzögerung für andere Prozesse
                        safeSleep(500);
                    }
                    
                    // Setze AutoCommit auf true, um ausstehende Transaktionen zu committen
                    try {
                        // Per JDBC, turning auto-commit on during a transaction commits it, so
                        // pending work on this connection is saved, not discarded. closeConnection
                        // rolls back instead.
                        connection.setAutoCommit(true);
                    } catch (SQLException e) {
                        logger.logWarning("Konnte AutoCommit nicht auf true setzen: " + e.getMessage());
                    }
                    
                    // Schließe Verbindung normal
                    connection.close();
                    connection = null;
                    
                    if (Config.isLoggingEnabled()) {
                        logger.logInfo("DB-Verbindung geschlossen");
                    }
                }
                
                // Garbage Collection erzwingen und .lock.db Datei löschen
                System.gc();
                // The garbage collection, the pause and the lock file cleanup run even when no
                // connection was open, so a lock file from an earlier session is removed too.
                safeSleep(100);
                
                // Lösche .lock.db Datei falls vorhanden
                cleanupLockFile();
                
            } catch (SQLException e) {
                logger.logError("Fehler beim Schliessen der Datenbankverbindung", e);
            }
        }
    }
    
    /**
     * Schließt eine spezifische Datenbankverbindung ordnungsgemäß
     * 
     * @param connection Die zu schließende Verbindung
     */
    public static void closeConnection(Connection connection) {
        // Meant for connections that callers borrowed. Uncommitted work is rolled back when
        // auto-commit is off; closing a pooled connection returns it to HikariCP. Errors are only
        // logged. The parameter shadows the fallback field, so that field is not changed here.
        try {
            if (connection != null && !connection.isClosed()) {
                // Offene Transaktionen zurückrollen
                try {
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } catch (SQLException e) {
                    logger.logWarning("Fehler beim Rollback der Verbindung: " + e.getMessage());
                }
                
                // Schließe die Verbindung
                connection.close();
                
                logger.logDebug("Datenbankverbindung ordnungsgemäss geschlossen");
            }
        } catch (SQLException e) {
            logger.logWarning("Fehler beim Schliessen der Datenbankverbindung: " + e.getMessage());
        }
    }
    
    /**
     * Gibt Verbindungspool-Statistiken zurück
     */
    public static Map<String, Object> getPoolStats() {
        // The four pool counters are present only while a pool is open; readers such as
        // logConnectionCount use getOrDefault for that reason.
        Map<String, Object> stats = new ConcurrentHashMap<>();
        synchronized (hikariLock) {
            if (dataSource != null && !dataSource.isClosed()) {
                stats.put("activeConnections", dataSource.getHikariPoolMXBean().getActiveConnections());
                stats.put("idleConnections", dataSource.getHikariPoolMXBean().getIdleConnections());
                stats.put("totalConnections", dataSource.getHikariPoolMXBean().getTotalConnections());
                stats.put("threadsAwaitingConnection", dataSource.getHikariPoolMXBean().getThreadsAwaitingConnection());
                stats.put("hikariCPMode", true);
            } else {
                stats.put("hikariCPMode", false);
            }
        }
        // Reports false for non-H2 databases even if a server object exists.
        stats.put("h2ServerRunning", Config.isH2Database() && H2ServerManager.isH2ServerRunning());
        stats.put("databaseType", Config.getConfiguredDatabaseType().getConfigValue());
        return stats;
    }
    
    /**
     * Loggt aktuelle Verbindungsanzahl für Debug-Zwecke
     */
    private static void logConnectionCount(String context) {
        // Defaults of 0 and false keep the log line valid without a pool, and any failure only
        // produces a warning, so callers in repair paths are never interrupted.
        try {
            Map<String, Object> stats = getPoolStats();
            logger.logInfo(String.format("[VERBINDUNGS-STATUS] %s - Aktiv: %d, Idle: %d, Gesamt: %d, Wartend: %d, HikariCP: %s, H2-Server: %s",
                context,
                stats.getOrDefault("activeConnections", 0),
                stats.getOrDefault("idleConnections", 0),
                stats.getOrDefault("totalConnections", 0),
                stats.getOrDefault("threadsAwaitingConnection", 0),
                stats.getOrDefault("hikariCPMode", false),
                stats.getOrDefault("h2ServerRunning", false)));
        } catch (Exception e) {
            logger.logWarning("Fehler beim Loggen der Verbindungsanzahl: " + e.getMessage());
        }
    }

    /**
     * Closes the pool, stops the H2 server when H2 is configured, and clears the flag. The closed
     * pool stays in dataSource, which is how _connectInternal recognizes a real fallback and shows
     * the limited-mode dialog.
     */
    public static void shutdownHikariCP() {
        synchronized (hikariLock) {
            try {
                if (dataSource != null && !dataSource.isClosed()) {
                    logger.logInfo("Schliesse HikariCP DataSource...");
                    dataSource.close();
                    logger.logInfo("HikariCP DataSource erfolgreich geschlossen");
                }
            } catch (Exception e) {
                logger.logError("Fehler beim Schliessen der HikariCP DataSource", e);
            }
            // H2-Server nur stoppen bei H2-Betrieb
            try {
                // The server is stopped only for H2; a relational database has no local server
                // here.
                if (Config.isH2Database()) {
                    H2ServerManager.stopH2Server();
                }
            } catch (Exception e) {
                logger.logError("Fehler beim Stoppen des Datenbankservers", e);
            }

            // Cleared even if closing or stopping failed, so no code path keeps using the pool
            // afterwards.
            isHikariCPInitialized = false;
        }
    }
    
    /**
     * Schliesst alle Datenbankverbindungen (DataSource und Fallback-Connection)
     */
    public static synchronized void closeAllConnections() {
        // Synchronized on the class, so it cannot overlap getConnection. The pool is shut down
        // only while the flag is set, and then the fallback connection is closed. For H2 a
        // SHUTDOWN is issued and the lock file removed, with pauses in between.
        logger.logInfo("Schliesse alle Datenbankverbindungen...");
        logConnectionCount("closeAllConnections: START");
        
        // Schliesse HikariCP DataSource
        synchronized (hikariLock) {
            if (isHikariCPInitialized) {
                shutdownHikariCP();
            }
        }
        
        logConnectionCount("closeAllConnections: NACH shutdownHikariCP");
        
        // Schliesse Haupt-Fallback-Verbindung
        synchronized (connectionLock) {
            try {
                // The fallback field is cleared so the next getConnection builds a new connection
                // through connect().
                if (connection != null && !connection.isClosed()) {
                    logger.logInfo("Schliesse Haupt-DB-Verbindung...");
                    connection.close();
                    connection = null;
                    logger.logInfo("Haupt-DB-Verbindung erfolgreich geschlossen");
                }
                
                // Für H2-Datenbank: Führe SHUTDOWN durch
                if (Config.isH2Database()) {
                    try {
                        // SHUTDOWN needs a fresh direct connection to the embedded file, because
                        // the pool and the fallback connection are already closed at this point.
                        String dbPath = DatabasePathManager.getCurrentDatabasePath();
                        if (dbPath != null && !dbPath.isEmpty()) {
                            String h2Path = DBPathHelper.removeMvDbExtension(dbPath);

                            // With a key, the shutdown connection uses the same encrypted embedded
                            // URL and the same combined password rule as connect().
                            String encryptionKey = H2DatabaseEncryption.loadH2EncryptionKey();
                            if (encryptionKey != null) {
                                String dbUser = Config.getDatabaseUser();
                                String dbPlain = Config.isSharedDatabaseEnabled() ?
                                        Config.getSharedDatabasePassword() : Config.getDatabasePassword();
                                String combinedPassword = H2DatabaseEncryption.combinePassword(encryptionKey, dbPlain);
                                String shutdownUrl = H2DatabaseEncryption.createEncryptedH2Url(h2Path, false, encryptionKey);

                                try (Connection shutdownConn = DriverManager.getConnection(shutdownUrl, dbUser, combinedPassword)) {
                                    // H2's SHUTDOWN closes the database for every connection in
                                    // this process. Failures are only debug-logged, because the
                                    // database is often already closed.
                                    shutdownConn.createStatement().execute("SHUTDOWN");
                                    logger.logInfo("H2-Datenbank explizit heruntergefahren (verschlüsselt, nach Pool-Stopp)");
                                } catch (SQLException e) {
                                    logger.logDebug("H2-SHUTDOWN (verschlüsselt) nicht möglich: " + e.getMessage());
                                }
                            } else {
                                // Without a key a plain URL is tried, with DB_CLOSE_DELAY=0 so H2
                                // closes the database as soon as the last connection ends.
                                String shutdownUrl = "jdbc:h2:" + h2Path + ";DB_CLOSE_ON_EXIT=TRUE;DB_CLOSE_DELAY=0";
                                try (Connection shutdownConn = DriverManager.getConnection(shutdownUrl,
                                        Config.getDatabaseUser(), Config.getDatabasePassword())) {
                                    shutdownConn.createStatement().execute("SHUTDOWN");
                                    logger.logInfo("H2-Datenbank explizit heruntergefahren");
                                } catch (SQLException e) {
                                    logger.logDebug("H2-SHUTDOWN nicht möglich: " + e.getMessage());
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.logDebug("Fehler beim H2-SHUTDOWN: " + e.getMessage());
                    }

                    // Kurze Pause, damit Verbindungen sauber beendet werden
                    safeSleep(500);

                    // GarbageCollector erzwingen, damit H2-Driver-Referenzen freigegeben werden
                    System.gc();
                    // Garbage collection and short pauses run before the lock file is deleted, so
                    // the file is released first.
                    safeSleep(200);

                    // Lock-Files explizit löschen
                    cleanupLockFile();
                }
            } catch (Exception e) {
                logger.logWarning("Fehler beim Schliessen der Haupt-DB-Verbindung: " + e.getMessage());
            }
        }

        logConnectionCount("closeAllConnections: ENDE");
        logger.logInfo("Alle Verbindungen geschlossen");
    }
    
    /**
     * Öffnet die Datenbankverbindungen neu
     * Diese Methode sollte nur nach erfolgreichem closeAllConnections() aufgerufen werden
     */
    public static synchronized void reopenConnections() {
        // Expects closeAllConnections to have run, as its Javadoc says. A working pool means
        // nothing to do. Otherwise the generic factory initializer runs while hikariLock is held;
        // on success, caches are invalidated and a UI refresh is requested. Any failure falls
        // through to the single fallback connection.
        synchronized (hikariLock) {
            if (isHikariCPInitialized && dataSource != null && !dataSource.isClosed()) {
                logger.logDebug("HikariCP ist bereits verfügbar - keine Reinitialisierung nötig");
                return;
            } else {
                logger.logInfo("HikariCP wurde geschlossen - initialisiere es wieder...");

                try {
                    String dbPath = DatabasePathManager.getCurrentDatabasePath();
                    // A missing path skips pool setup and goes straight to the fallback attempt.
                    if (dbPath != null && !dbPath.trim().isEmpty()) {
                        if (initializeHikariCP()) {
                            logger.logInfo("HikariCP erfolgreich wieder initialisiert");
                            try {
                                // Cached data from before the reconnect is discarded, so screens
                                // reload from the reopened database.
                                DBCacheManager.invalidateAllCaches();
                            } catch (Exception cacheEx) {
                                logger.logDebug("Cache nach Reconnect invalidieren: " + cacheEx.getMessage());
                            }
                            notifyUiRefreshAfterDbReconnect();
                            return;
                        }
                        logger.logWarning("HikariCP-Reinitialisierung fehlgeschlagen - verwende Fallback");
                    } else {
                        logger.logWarning("Datenbankpfad nicht verfügbar - verwende Fallback");
                    }
                } catch (Exception e) {
                    logger.logWarning("Fehler bei HikariCP-Reinitialisierung: " + e.getMessage() + " - verwende Fallback");
                }
            }
        }

        // The fallback only counts as successful if the shared field holds an open connection
        // afterwards. connect() may also return early because the pool is usable, which leaves the
        // field as it was.
        synchronized (connectionLock) {
            try {
                logger.logInfo("Öffne neue Datenbankverbindungen (Fallback-Modus)...");
                connect();
                
                if (connection != null && !connection.isClosed()) {
                    logger.logInfo("Neue Datenbankverbindungen erfolgreich geöffnet (Fallback)");
                    try {
                        DBCacheManager.invalidateAllCaches();
                    } catch (Exception cacheEx) {
                        logger.logDebug("Cache nach Fallback-Reconnect: " + cacheEx.getMessage());
                    }
                    notifyUiRefreshAfterDbReconnect();
                } else {
                    logger.logWarning("Fehler beim Öffnen neuer Datenbankverbindungen");
                }
            } catch (Exception e) {
                logger.logError("Fehler beim Öffnen neuer Datenbankverbindungen: " + e.getMessage(), e);
            }
        }
    }

    /**
     * UI refresh failures are only debug-logged, so a missing refresh manager never makes a
     * reconnect fail.
     */
    private static void notifyUiRefreshAfterDbReconnect() {
        try {
            DataRefreshManager.getInstance().requestImmediateRefresh();
        } catch (Exception e) {
            logger.logDebug("UI-Refresh nach DB-Reconnect übersprungen: " + e.getMessage());
        }
    }
    
    /**
     * Zwingt das vollständige Schließen aller Verbindungen ohne Wiederherstellung.
     * Wird nach einem geplanten Server-Shutdown verwendet, damit die UI-Polling-Mechanismen
     * keine neuen Verbindungen aufbauen bzw. wiederherstellen.
     */
    public static void forceDisconnect() {
        // The flag is set first, so getConnection starts refusing before the pool closes. Then the
        // pool is closed and the flag cleared, and disconnect() closes the fallback. Unlike
        // closeAllConnections, this stops no H2 server and issues no SHUTDOWN.
        logger.logInfo("ForceDisconnect: Markiere Verbindung als getrennt und fahre Pool herunter...");
        intentionallyDisconnected = true;

        // HikariCP Pool sofort herunterfahren
        synchronized (hikariLock) {
            if (dataSource != null && !dataSource.isClosed()) {
                try {
                    dataSource.close();
                    logger.logInfo("ForceDisconnect: HikariCP DataSource geschlossen");
                } catch (Exception e) {
                    logger.logWarning("ForceDisconnect: Fehler beim Schliessen der DataSource: " + e.getMessage());
                }
            }
            isHikariCPInitialized = false;
        }

        // Alle Verbindungen schließen (ohne elegante H2-Shutdown-Logik)
        disconnect();

        logger.logInfo("ForceDisconnect: Datenbankverbindung vollständig getrennt");
    }

    /**
     * Gibt zurück, ob die Verbindung absichtlich getrennt wurde (z.B. nach geplantem Shutdown).
     * Wenn true, sollten keine Wiederverbindungen versucht werden.
     */
    public static boolean isIntentionallyDisconnected() {
        return intentionallyDisconnected;
    }

    /**
     * Setzt den "absichtlich getrennt"-Zustand zurück.
     * Sollte aufgerufen werden wenn die Anwendung bewusst neu gestartet wird.
     */
    public static void resetDisconnectedState() {
        // Only clears the flag; nothing is reopened, so the caller still has to initialize the
        // pool or call getConnection.
        intentionallyDisconnected = false;
        logger.logInfo("Disconnected-Zustand zurückgesetzt");
    }

    /**
     * Prüft, ob die Datenbank erreichbar ist, ohne neue Verbindungen wiederherzustellen.
     * Für UI-Polling sicher zu verwenden.
     */
    public static boolean isDatabaseAvailable() {
        // Never calls connect() and never creates the fallback. It borrows a pool connection
        // briefly (try-with-resources returns it), or else validates the existing fallback. A pool
        // borrow that fails returns false even if a fallback connection exists. isValid can block
        // up to two seconds while the lock is held.
        if (intentionallyDisconnected) {
            return false;
        }
        synchronized (hikariLock) {
            if (isHikariCPInitialized && dataSource != null && !dataSource.isClosed()) {
                try (Connection conn = dataSource.getConnection()) {
                    return conn.isValid(CONNECTION_VALIDATION_TIMEOUT_SEC);
                } catch (SQLException e) {
                    logger.logDebug("DBConnectionManager: Datenbank nicht erreichbar: " + e.getMessage());
                    return false;
                }
            }
        }
        // MariaDB-Modus: ohne HikariCP-Pool gibt es keine gültige (Fallback-)Verbindung
        if (Config.isServerDatabase()) {
            return false;
        }
        synchronized (connectionLock) {
            if (connection != null) {
                try {
                    return !connection.isClosed() && connection.isValid(CONNECTION_VALIDATION_TIMEOUT_SEC);
                } catch (SQLException e) {
                    logger.logDebug("DBConnectionManager: Fallback-Verbindung ungültig: " + e.getMessage());
                    return false;
                }
            }
            return false;
        }
    }

    public static boolean isHikariCPInitialized() {
        synchronized (hikariLock) { return isHikariCPInitialized; }
    }

    /**
     * Returns the current reference, which may be null or a pool that is already closed.
     */
    public static HikariDataSource getDataSource() {
        synchronized (hikariLock) { return dataSource; }
    }
    
    /**
     * Stellt sicher, dass eine Datenbankverbindung im read-write Modus geöffnet ist.
     * Setzt die Verbindung auf read-write falls sie auf read-only gesetzt ist.
     * 
     * @param conn Die Datenbankverbindung, die überprüft werden soll
     * @throws SQLException wenn die Verbindung nicht auf read-write gesetzt werden kann
     */
    private static void ensureConnectionWritable(Connection conn) throws SQLException {
        // For a server database only setReadOnly(false) is tried, and any SQLException reaches the
        // caller. For H2 the steps escalate: switch off read-only, check again, repair file
        // permissions, switch off again. Failures raise SQLState 90097; other SQLExceptions and
        // runtime errors are only logged, and the connection is still returned.
        if (conn == null) {
            return;
        }
        // This branch has no try, so driver errors from a server database propagate directly to
        // getConnection.
        if (Config.isServerDatabase()) {
            if (conn.isReadOnly()) {
                conn.setReadOnly(false);
            }
            return;
        }
        try {
            // Most H2 connections are already writable, so normally nothing below runs.
            if (conn.isReadOnly()) {
                logger.logWarning("Datenbankverbindung ist read-only - versuche auf read-write zu setzen...");
                conn.setReadOnly(false);
                
                // Prüfe erneut nach setReadOnly(false)
                if (conn.isReadOnly()) {
                    // The driver ignored the request, so the database file's permissions are
                    // checked next.
                    logger.logWarning("Konnte Verbindung nicht auf read-write setzen - prüfe Dateiberechtigungen");
                    
                    // Versuche Datenbankdatei beschreibbar zu machen
                    String dbPath = DatabasePathManager.getCurrentDatabasePath();
                    if (dbPath == null || dbPath.trim().isEmpty()) {
                        String errorMsg = "Datenbankpfad nicht verfügbar - kann Dateiberechtigungen nicht prüfen";
                        logger.logError(errorMsg, new SQLException(errorMsg));
                        throw new SQLException(errorMsg, "90097", 232);
                    }
                    
                    // The file path comes from DatabasePathManager, not from the connection, so
                    // the check applies to the current database file.
                    H2DBPermissionManager.DatabaseFilePermissionResult permissionResult = H2DBPermissionManager.ensureDatabaseFileWritable(dbPath);
                    if (!permissionResult.isWritable()) {
                        String errorMsg = "Datenbankdatei ist schreibgeschützt und konnte nicht korrigiert werden: " +
                                        permissionResult.getErrorMessage();
                        logger.logError(errorMsg, permissionResult.getException());
                        
                        // Werfe SQLException, damit der Aufrufer weiß, dass die Verbindung nicht beschreibbar ist
                        throw new SQLException(errorMsg, "90097", 232); // Database is read-only
                    }
                    
                    // Versuche erneut, auf read-write zu setzen
                    conn.setReadOnly(false);
                    // Even with corrected permissions the connection may stay read-only; that case
                    // also raises state 90097.
                    if (conn.isReadOnly()) {
                        String errorMsg = "Datenbankverbindung bleibt read-only trotz korrigierter Dateiberechtigungen";
                        logger.logError(errorMsg, new SQLException(errorMsg));
                        throw new SQLException(errorMsg, "90097", 232);
                    }
                    
                    logger.logInfo("Verbindung erfolgreich auf read-write gesetzt nach Dateiberechtigungs-Korrektur");
                } else {
                    logger.logInfo("Verbindung erfolgreich auf read-write gesetzt");
                }
            }
        } catch (SQLException e) {
            // Wenn es bereits eine SQLException mit SQL-State 90097 ist, weiterleiten
            if (e.getSQLState() != null && e.getSQLState().equals("90097")) {
                // Only the 90097 exceptions raised above reach the caller; any other SQLException
                // from isReadOnly or setReadOnly is downgraded to a warning.
                throw e;
            }
            // Ansonsten nur loggen, aber nicht als kritisch behandeln
            logger.logWarning("Fehler beim Prüfen/Setzen des read-only Status: " + e.getMessage());
        } catch (Exception e) {
            logger.logWarning("Unerwarteter Fehler beim Prüfen der Verbindungs-Berechtigungen: " + e.getMessage());
        }
    }
    
    /**
     * Führt eine Verzögerung aus, behandelt InterruptedException ordnungsgemäß.
     * Bei Unterbrechung des Threads wird der Interrupt-Flag wiederhergestellt.
     * @param milliseconds Wartezeit in Millisekunden
     * @return true wenn Wartezeit vollständig, false bei Unterbrechung
     */
    private static boolean safeSleep(long milliseconds) {
        // Restores the interrupt flag so callers further up still see the interruption.
        // getConnection uses a false result to skip its retry; the other callers ignore it.
        try {
            Thread.sleep(milliseconds);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.logDebug("Wartezeit unterbrochen: " + milliseconds + "ms");
            return false;
        }
    }
    
    /**
     * Bereinigt .lock.db Datei falls vorhanden
     */
    private static void cleanupLockFile() {
        // The lock file name is the result of removeMvDbExtension plus ".lock.db". The delete
        // result is not checked, and any error is only debug-logged.
        try {
            String dbPath = DatabasePathManager.getCurrentDatabasePath();
            if (dbPath != null && !dbPath.isEmpty()) {
                String h2Path = DBPathHelper.removeMvDbExtension(dbPath);
                
                // .lock.db Datei finden und löschen
                File lockFile = new File(h2Path + ".lock.db");
                if (lockFile.exists()) {
                    lockFile.delete();
                    logger.logDebug("H2 .lock Datei gelöscht: " + lockFile.getAbsolutePath());
                }
                
            }
        } catch (Exception e) {
            logger.logDebug("Fehler beim Löschen der .lock Datei: " + e.getMessage());
        }
    }

    /**
     * The suppression flag is checked without the lock and does not use up the one-time flag, so a
     * suppressed call leaves the dialog available for a later one. The flag is set under the lock,
     * so only the first caller schedules the dialog, which runs on the event dispatch thread and
     * does not block the connecting thread.
     */
    private static void showFallbackWarningOnce() {
        if (fallbackWarningTemporarilySuppressed) {
            return;
        }

        synchronized (fallbackWarningLock) {
            if (!fallbackWarningShown) {
                fallbackWarningShown = true;
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(
                        null,
                        "Die Datenbankverbindung arbeitet im eingeschränkten Modus.\n\n" +
                        "Die Anwendung ist weiterhin nutzbar. Falls Sie Verzögerungen bemerken, starten Sie Cidaris bitte neu.",
                        "Datenbankverbindung",
                        JOptionPane.INFORMATION_MESSAGE
                    );
                });
            }
        }
    }

    /**
     * Unterdrückt kurzzeitig die Fallback-Warnung (z.B. nach erfolgreicher Wiederherstellung).
     */
    public static void setFallbackWarningTemporarilySuppressed(boolean suppressed) {
        // Volatile, and it stays in effect until it is explicitly set back to false.
        fallbackWarningTemporarilySuppressed = suppressed;
    }

    /**
     * Null or blank input gives "MainDatabase". A trailing ".mv.db" (six characters, any case) is
     * removed, then everything up to the last slash or backslash. For example, C:\data\app.mv.db
     * becomes app. A path ending in a slash keeps its full text, and ".mv.db" alone becomes empty
     * and so "MainDatabase".
     */
    private static String extractDatabaseName(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "MainDatabase";
        }
        String result = path.trim();
        if (result.toLowerCase().endsWith(".mv.db")) {
            result = result.substring(0, result.length() - 6);
        }
        int lastSlash = Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\'));
        if (lastSlash >= 0 && lastSlash < result.length() - 1) {
            result = result.substring(lastSlash + 1);
        }
        return result.isEmpty() ? "MainDatabase" : result;
    }
}
