package core;

import core.db.h2.H2DBPermissionManager;
import core.db.h2.H2DBRepairManager;
import core.db.h2.H2ServerManager;
import core.db.migration.MigrationH2CredentialPreserver;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.DatabaseStructureChecker;
import util.LogManager;

/**
 * DBManager - Verwaltet die Datenbankverbindung über HikariCP Connection Pool
 * und stellt zentrale Datenbankoperationen bereit.
 * 
 * Die meisten Methoden delegieren an DBConnectionManager, DBTransactionManager,
 * DBSequenceManager, DBDiagnosticManager sowie die H2-Hilfsklassen.
 */
public class DBManager {
    
    /**
     * Logger instance.
     */
    private static final LogManager logger;
    
    /**
     * Generische Transaktionsschnittstelle.
     */
    @FunctionalInterface
    public interface DatabaseOperation<T> {
        T execute(Connection connection) throws SQLException;
    }

    /**
     * This has the same shape as DatabaseOperation. It is the value-returning variant used by
     * inTransaction.
     */
    @FunctionalInterface
    public interface TransactionFunction<T> {
        T apply(Connection connection) throws SQLException;
    }

    // Transaktionsarbeit ohne Rückgabewert.
    @FunctionalInterface
    public interface TransactionConsumer {
        void accept(Connection connection) throws SQLException;
    }

    /**
     * Generische ResultSet-Callback für Lambda-Kompatibilität.
     */
    @FunctionalInterface
    public interface ResultSetCallback<T> {
        T process(ResultSet resultSet) throws SQLException;
    }

    /**
     * Generische Callback für Prepared Statements.
     */
    @FunctionalInterface
    public interface PreparedStatementCallback<T> {
        T process(PreparedStatement statement) throws SQLException;
    }

    /**
     * Generische Callback für Prepared Statements mit Keys.
     */
    @FunctionalInterface
    public interface PreparedStatementWithKeysCallback<T> {
        /**
         * This has the same signature as PreparedStatementCallback. A separate type lets
         * executePreparedStatementWithKeys take its own callback type.
         */
        T process(PreparedStatement statement) throws SQLException;
    }
    
    static {
        // SLF4J konfigurieren, bevor der Logger abgerufen wird
        DBConnectionManager.configureSLF4JProperties();
        
        // Logger erst NACH der SLF4J-Konfiguration abrufen
        logger = LogManager.getInstance();
    }
    
    /**
     * Initialisiert die Datenbank mit HikariCP Connection Pool.
     */
    public static void initialize() {
        // Verhindere Mehrfach-Initialisierung
        if (DBConnectionManager.isHikariCPInitialized()) {
            // Repeated calls are no-ops once the pool exists. They log and return before any
            // configuration is read.
            logger.logInfo("DBManager bereits mit HikariCP initialisiert");
            return;
        }
        
        try {
            boolean serverDb = Config.isServerDatabase();
            if (Config.isConfigOverlayActive()) {
                logger.logWarning("Config-Overlay aktiv: "
                        + Config.getActiveConfigOverlayPath() + " — db.type="
                        + Config.getDatabaseType());
            }

            logger.logInfo(serverDb
                    ? "=== INITIALISIERE SERVER-DATENBANK ==="
                    : "=== INITIALISIERE HIKARICP ===");

            // Bei H2: eine fehlgeschlagene, noch ausstehende Migration reparieren
            if (!serverDb) {
                // This runs only for H2, and before validation, server start and pool creation. A
                // failed pending migration is repaired before anything opens the database file.
                core.db.migration.MigrationH2CredentialPreserver.repairIfPendingMigrationFailed();
            }

            // 1. Systemvalidierung durchführen
            if (!validateSystemRequirements()) {
                throw new RuntimeException("Systemvoraussetzungen nicht erfüllt");
            }
            
                        // These stay false for server databases. Steps 6 and 9 below then take the
                        // local-database branches for logging.
                        boolean isNAS = false;
                        boolean isOneDrive = false;
                        boolean isSharedDb = false;

                        if (serverDb) {
                            // 2a. Server-Datenbank: Betriebslage anhand Host:Port:Name protokollieren
                            String host = Config.getDatabaseHost();
                            int port = Config.getDatabasePort();
                            String dbName = Config.getDatabaseName();
                            String kind = Config.getServerDatabaseKindLabel();
                            // Host and name must be non-blank. The port is taken as configured,
                            // without a check.
                            if (host == null || host.trim().isEmpty()
                                    || dbName == null || dbName.trim().isEmpty()) {
                                throw new RuntimeException(kind + "-Konfiguration unvollständig (db.host, db.name)");
                            }
                            logger.logInfo(kind + "-Ziel: " + host + ":" + port + "/" + dbName);
                        } else {
                            // 2. H2-Datenbankpfad validieren und initialisieren
                            DatabasePathManager.initialize();

                            String dbPath = DatabasePathManager.getCurrentDatabasePath();
                            // A null or blank path stops initialization before any file or server
                            // work.
                            if (dbPath == null || dbPath.trim().isEmpty()) {
                                throw new RuntimeException("Datenbankpfad ist null oder leer");
                            }

                            logger.logInfo("Datenbankpfad: " + dbPath);

                            // 3. Datenbank bei Bedarf initialisieren
                            if (!DatabaseInitializer.initializeDatabaseIfNeeded()) {
                                // No exception is thrown. Repair is left to the first connection
                                // attempt.
                                logger.logWarning(
                                    "Datenbankinitialisierung nicht möglich (mögliche Korruption) - Reparatur wird beim Verbindungsversuch eingeleitet");
                                // KEIN Fehler werfen - System soll fortfahren und bei Verbindung reparieren
                            }

                            // 4. Prüfe Datenbankserver-Bedarf (für Netzwerk, OneDrive oder Shared-DB)
                            isNAS = DBPathHelper.isNetworkPath(dbPath);
                            isOneDrive = DBPathHelper.isOneDrivePath(dbPath);
                            isSharedDb = Config.isSharedDatabaseEnabled();

                            // 5. Datenbankserver starten (nur bei Shared/Netzwerk/OneDrive)
                            if (isSharedDb || isNAS || isOneDrive) {
                                // The server is started only when none is running. A failed start
                                // does not stop initialization and falls back to a local
                                // connection.
                                if (!isH2ServerRunning()) {
                                    logger.logInfo("Datenbankserver wird benötigt - versuche zu starten...");
                                    boolean serverStarted = startH2Server();
                                    if (!serverStarted) {
                                        logger.logWarning("Datenbankserver konnte nicht gestartet werden - verwende lokale Verbindung");
                                    } else {
                                        logger.logInfo("Datenbankserver erfolgreich gestartet");
                                    }
                                } else {
                                    logger.logInfo("Datenbankserver läuft bereits");
                                }
                            } else {
                                logger.logDebug("Lokale Datenbank - H2-Server nicht benötigt");
                            }
                        }
            
            // 6. HikariCP initialisieren (über DBConnectionManager)
            if (!DBConnectionManager.initializeHikariCP()) {
                // It returns normally without throwing, so steps 7 to 12 (schema, seed data,
                // sequences, columns, traceability, structure check) are all skipped. The caller
                // gets no signal of this from this method.
                logger.logWarning(
                    "Connection-Pool-Initialisierung nicht möglich - Verbindung wird beim nächsten Zugriff erneut versucht");
                // KEIN Fehler werfen
                return;
            }
            
                        if (isSharedDb || isNAS || isOneDrive) {
                            logger.logInfo("Connection-Pool erfolgreich initialisiert");
                        } else {
                            logger.logDebug("Connection-Pool erfolgreich initialisiert (lokale Datenbank)");
                        }
            
            // 7. Datenbankschema versichern (nur fehlende Tabellen)
            if (!DatabaseInitializer.createTablesOnly()) {
                // Only a failure here aborts startup. The later steps 8 and 10 to 12 just log a
                // warning and continue.
                throw new RuntimeException("Tabellenerstellung fehlgeschlagen");
            }
            logger.logInfo("Datenbankschema geprüft - alle Tabellen vorhanden");

            // 8. Kategorie-Stammdaten versichern
            try {
                // This must come after step 7, because the seed rows need the tables it creates.
                KategorieSchemaBootstrap.ensureSeedData();
            } catch (Exception e) {
                logger.logWarning("Kategorie-Stammdaten konnten nicht geprüft werden: " + e.getMessage());
            }

            // 9. Sequenz-Reparatur nach Verbindungsaufbau (nur für H2)
            if (Config.isH2Database()) {
                // Sequence repair runs for every H2 setup. Only the banner differs, and a shared
                // database on a local path logs no banner at all.
                if (!isSharedDb && !isNAS && !isOneDrive) {
                    logger.logInfo("=== SEQUENZ-REPARATUR ===");
                } else if (isNAS || isOneDrive) {
                    logger.logInfo("=== SEQUENZ-REPARATUR (NETZLAUFWERK) ===");
                }
                DBSequenceManager.repairSequencesDirect();
            } else {
                logger.logDebug("MariaDB-Modus: H2-Sequenz-Reparatur übersprungen");
            }

            // 10. DeleteStatus-Spalten sicherstellen
            try {
                DatabaseInitializer.ensureDeleteStatusColumns();
            } catch (Exception e) {
                logger.logWarning("Fehler bei DeleteStatus-Spalten-Prüfung: " + e.getMessage());
            }
            
            // 11. Traceability-Konfiguration laden
            try {
                TraceabilityConfig.loadTraceabilityConfig();
                logger.logInfo("Traceability-Konfiguration erfolgreich geladen");
            } catch (Exception e) {
                logger.logWarning("Fehler beim Laden der Traceability-Konfiguration: " + e.getMessage());
            }
            
            // 12. Datenbankstruktur-Prüfung
            try {
                DatabaseStructureChecker.checkAllDatabaseTables();
            } catch (Exception e) {
                logger.logWarning("Fehler bei der Datenbankstruktur-Überprüfung: " + e.getMessage());
            }
            
            logger.logInfo("=== HIKARICP INITIALISIERUNG ERFOLGREICH ===");
            
		} catch (RuntimeException e) {
			// A corruption or encryption cause is logged as a warning, not an error. The exception
			// is still rethrown with its original type, so callers can react to it.
			if (core.db.h2.H2DBRepairManager.isCorruptionOrEncryptionCause(e)) {
				logger.logWarning("HikariCP-Initialisierung fehlgeschlagen (korrupte Datenbank) - Reparatur wird eingeleitet");
			} else {
				logger.logError("Fehler bei der HikariCP-Initialisierung", e);
			}
			throw e;
		} catch (Exception e) {
			if (core.db.h2.H2DBRepairManager.isCorruptionOrEncryptionCause(e)) {
				logger.logWarning("HikariCP-Initialisierung fehlgeschlagen (korrupte Datenbank) - Reparatur wird eingeleitet");
			} else {
				logger.logError("Fehler bei der HikariCP-Initialisierung", e);
			}
			// Checked exceptions are wrapped. Callers of initialize therefore only ever see
			// RuntimeException.
			throw new RuntimeException("HikariCP-Initialisierung fehlgeschlagen", e);
		}
    }

    
    /**
     * Validiert Systemvoraussetzungen für die Datenbankoperation.
     * 
     * @return true wenn alle Voraussetzungen erfüllt sind, false sonst
     */
    private static boolean validateSystemRequirements() {
        try {
            // 1. Java-Version prüfen
            String javaVersion = System.getProperty("java.version");
            // A missing or blank java.version fails validation outright.
            if (javaVersion == null || javaVersion.trim().isEmpty()) {
                logger.logError("Java-Version konnte nicht ermittelt werden", new Exception("Java-Version unbekannt"));
                return false;
            }
            logger.logInfo("Java-Version: " + javaVersion);
            
            // 2. Speicher prüfen
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            long usedMemory = totalMemory - freeMemory;
            
            // Verfügbarer Speicher: Restbudget der JVM bis maxMemory
            long availableMemory = maxMemory - usedMemory;
            
            logger.logInfo("Speicher - Max: " + maxMemory / 1024 / 1024 + " MB, " +
                         "Verwendet: " + usedMemory / 1024 / 1024 + " MB, " +
                         "Frei (Heap): " + freeMemory / 1024 / 1024 + " MB, " +
                         "Verfügbar (JVM): " + availableMemory / 1024 / 1024 + " MB");
            
            // Mindest-Schwelle für verfügbaren Speicher: 256 MB
            if (availableMemory < 256 * 1024 * 1024) {
                logger.logWarning("Wenig Speicher verfügbar (JVM-Restbudget): " + availableMemory / 1024 / 1024 + " MB");
            }
            
            // 3. Temp-Verzeichnis prüfen
            String tempDir = System.getProperty("java.io.tmpdir");
            // If java.io.tmpdir is not set, this check is skipped and validation can still pass.
            if (tempDir != null) {
                File tempFile = new File(tempDir);
                if (!tempFile.canWrite()) {
                    logger.logError("Keine Schreibrechte im Temp-Verzeichnis: " + tempDir, 
                                  new Exception("Schreibrechte fehlen"));
                    return false;
                }
            }
            
            logger.logInfo("Systemvoraussetzungen validiert");
            return true;
            
		} catch (RuntimeException e) {
			logger.logError("Fehler bei der Systemvalidierung", e);
			return false;
		} catch (Exception e) {
			logger.logError("Fehler bei der Systemvalidierung", e);
			return false;
		}
    }
    
    /**
     * Stellt Verbindung zur Datenbank her.
     */
    public static void connect() {
        DBConnectionManager.connect();
    }
    
    /**
     * Trennt die Verbindung zur Datenbank.
     */
    public static void disconnect() {
        DBConnectionManager.disconnect();
    }
    
    /**
     * Liefert eine Datenbankverbindung zurück.
     * 
     * @return Datenbankverbindung
     * @throws SQLException bei Verbindungsfehlern
     */
    public static synchronized Connection getConnection() throws SQLException {
        // Static synchronized, so it shares the DBManager class lock with closeAllConnections and
        // reopenConnections. Through this class, no connection is handed out while those two are
        // running.
        return DBConnectionManager.getConnection();
    }
    
    /**
     * Prüft, ob die Datenbank verfügbar ist.
     * 
     * @return true wenn Datenbankverbindung verfügbar
     */
    public static boolean isDatabaseAvailable() {
        return DBConnectionManager.isDatabaseAvailable();
    }
    
    /**
     * Schliesst eine Datenbankverbindung ordnungsgemäss.
     * 
     * @param connection Zu schliessende Verbindung
     */
    public static void closeConnection(Connection connection) {
        try {
            // Null or already-closed connections are ignored.
            if (connection != null && !connection.isClosed()) {
                // Offene Transaktion zurückrollen
                try {
                    // Uncommitted work is rolled back only when auto-commit is off. A failed
                    // rollback is logged, and the connection is still closed.
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } catch (SQLException e) {
                    logger.logWarning("Fehler beim Rollback der Verbindung: " + e.getMessage());
                }
                
                connection.close();
                logger.logDebug("Datenbankverbindung ordnungsgemäss geschlossen");
            }
        } catch (SQLException e) {
            // A failure to close is only logged, so callers never get an exception from this
            // method.
            logger.logWarning("Fehler beim Schliessen der Datenbankverbindung: " + e.getMessage());
        }
    }
    
    /**
     * Prüft, ob H2-Server läuft.
     * 
     * @return true wenn H2-Server läuft
     */
    public static boolean isH2ServerRunning() {
    	return H2ServerManager.isH2ServerRunning();
    }
    
    /**
     * Startet H2-Server.
     * 
     * @return true wenn Server erfolgreich gestartet
     */
    public static boolean startH2Server() {
        return H2ServerManager.startH2Server();
    }
    
    /**
     * Korrigiert Produktionsabstände.
     */
    public static void korrigiereProduktionsAbstaende() {
        DBSequenceManager.korrigiereProduktionsAbstaende();
    }
    
    /**
     * Testet H2-Server-Verbindung.
     * 
     * @return true wenn Verbindung erfolgreich
     */
    public static boolean testH2ServerConnection() {
    	return H2ServerManager.testH2ServerConnection();
    }
    
    /**
     * Holt Pool-Statistiken für Connection-Pool-Informationen.
     * 
     * @return Map mit Pool-Statistiken
     */
    public static Map<String, Object> getPoolStats() {
        return DBConnectionManager.getPoolStats();
    }
    
    /**
     * Herunterfahren der HikariCP Connection Pools.
     */
    public static void shutdownHikariCP() {
        DBConnectionManager.shutdownHikariCP();
    }
    
    
    // =====================================================================
    // CONNECTION-MANAGEMENT
    // =====================================================================
    
    /**
     * Schliesst alle Datenbankverbindungen temporär, z. B. für Backup-Operationen.
     */
    public static synchronized void closeAllConnections() {
        DBConnectionManager.closeAllConnections();
    }
    
    /**
     * Öffnet alle Datenbankverbindungen wieder.
     */
    public static synchronized void reopenConnections() {
        DBConnectionManager.reopenConnections();
    }
    
    
    /**
     * Prüft Schreibrechte für die aktuelle Datenbankdatei und erstellt
     * eine Diagnose-Nachricht mit Lösungsvorschlägen.
     * 
     * @return Diagnose-Nachricht mit Schreibrechten-Status und Lösungsvorschlägen
     */
    public static String checkDatabasePermissions() {
        String dbPath = DatabasePathManager.getCurrentDatabasePath();
        return H2DBPermissionManager.checkDatabasePermissions(dbPath);
    }
    
    /**
     * Versucht, Schreibrechte für die aktuelle Datenbankdatei
     * automatisch zu reparieren.
     * 
     * @return true wenn die Reparatur erfolgreich war, sonst false
     */
    public static boolean tryRepairDatabasePermissions() {
        String dbPath = DatabasePathManager.getCurrentDatabasePath();
        return H2DBPermissionManager.tryRepairDatabasePermissions(dbPath);
    }
    
    /**
     * Erstellt eine lokale Kopie der Datenbank als Fallback,
     * wenn die Originaldatei nicht beschreibbar ist.
     * 
     * @return true wenn die Kopie erfolgreich erstellt wurde
     */
    public static boolean createWritableDatabaseCopy() {
        return DBDiagnosticManager.createWritableDatabaseCopy();
    }

    
    /**
     * Umfassende Datenbankproblem-Lösung mit automatischer Diagnose und Reparatur.
     * Diese Methode führt alle verfügbaren Lösungsansätze in der richtigen Reihenfolge durch.
     * 
     * @return Detaillierte Ergebnis-Nachricht mit allen durchgeführten Schritten
     */
    public static String solveDatabaseProblem() {
        StringBuilder result = new StringBuilder();
        result.append("=== Datenbankproblem-Lösung ===\n\n");
        
        // Schritt 0: Netzwerk-Problem erkennen
        String dbPath = DatabasePathManager.getCurrentDatabasePath();
        // This is the same test as in initialize and solveNASDatabaseProblem: UNC paths and
        // drive letters of network drives count as network, a local drive such as "C:\data" does not.
        boolean isNetworkPath = DBPathHelper.isNetworkPath(dbPath);
        
        if (isNetworkPath) {
            result.append("🌐 Netzwerkdatenbank erkannt: ").append(dbPath).append("\n\n");
            result.append("Netzwerkdatenbanken können zu Schreibproblemen führen.\n");
            result.append("   Ursachen: Netzwerkprobleme, Dateisperren, Berechtigungen\n\n");
        }
        
        // Schritt 1: Automatische Reparatur versuchen
        result.append("Schritt 1: Automatische Reparatur...\n");
        // Steps run in order, and the first that succeeds returns at once. The later steps, and
        // the detailed diagnosis, run only when every earlier one has failed.
        boolean repairSuccess = tryRepairDatabasePermissions();
        if (repairSuccess) {
            result.append("Automatische Reparatur erfolgreich!\n\n");
            return result.toString();
        } else {
            result.append("Automatische Reparatur fehlgeschlagen.\n\n");
        }
        
        // Schritt 2: Lokale Kopie erstellen
        result.append("Schritt 2: Erstelle lokale Kopie...\n");
        boolean copySuccess = createWritableDatabaseCopy();
        if (copySuccess) {
            result.append("Lokale Kopie erfolgreich erstellt!\n");
            result.append("   Die Anwendung verwendet jetzt eine lokale Kopie der Datenbank.\n");
            result.append("   Versuchen Sie die Operation erneut.\n\n");
            return result.toString();
        } else {
            result.append("Erstellung der lokalen Kopie fehlgeschlagen.\n\n");
        }
        
                // Schritt 3: Verbindung erneuern
                result.append("🔄 Schritt 3: Erneuere Datenbankverbindung...\n");
                boolean reconnectSuccess = false;
                try {
                    // This calls DBConnectionManager directly rather than the synchronized
                    // wrappers in this class, so it does not take the DBManager class lock.
                    core.DBConnectionManager.reopenConnections();
                    // Success means a connection could be obtained and was open.
                    // Try-with-resources closes the test connection again.
                    try (Connection testConn = core.DBConnectionManager.getConnection()) {
                        if (testConn != null && !testConn.isClosed()) {
                            reconnectSuccess = true;
                        }
                    }
                } catch (Exception e) {
                    logger.logWarning("Fehler beim Erneuern der Verbindung: " + e.getMessage());
                }
                if (reconnectSuccess) {
                    result.append("Datenbankverbindung erfolgreich erneuert!\n");
                    result.append("   Versuchen Sie die Operation erneut.\n\n");
                    return result.toString();
                } else {
                    result.append("Erneuerung der Datenbankverbindung fehlgeschlagen.\n\n");
                }
        
        // Schritt 4: Detaillierte Diagnose
        result.append("Schritt 4: Detaillierte Diagnose...\n");
        result.append(checkDatabasePermissions());
        
        // Netzwerk-spezifische Lösungsvorschläge
        if (isNetworkPath) {
            result.append("🌐 Netzwerkdatenbank-spezifische Lösungen:\n");
            result.append("1. Prüfen Sie die Netzwerkverbindung\n");
            result.append("2. Stellen Sie sicher, dass der Netzwerkpfad erreichbar ist\n");
            result.append("3. Prüfen Sie die Netzwerkberechtigungen\n");
            result.append("4. Kopieren Sie die Datenbank lokal und verwenden Sie die lokale Kopie\n");
            result.append("5. Synchronisieren Sie später mit der Netzwerkdatenbank\n\n");
        }
        
        // Allgemeine Lösungsvorschläge
        result.append("🔒 Allgemeine Lösungsvorschläge für Dateisperre:\n");
        result.append("1. Schliessen Sie alle anderen Cidaris-Instanzen\n");
        result.append("2. Prüfen Sie den Task-Manager auf andere Prozesse\n");
        result.append("3. Warten Sie 30 Sekunden und versuchen Sie es erneut\n");
        result.append("4. Starten Sie Cidaris neu\n");
        result.append("5. Starten Sie den Computer neu\n\n");
        
        return result.toString();
    }
    
    /**
     * Spezielle Lösung für NAS-Datenbank-Probleme.
     * Führt zusätzliche Prüfungen für Netzwerk-Datenbanken durch.
     */
    public static String solveNASDatabaseProblem() {
        StringBuilder result = new StringBuilder();
        result.append("=== NAS-Datenbankproblem-Lösung ===\n\n");
        
        String dbPath = DatabasePathManager.getCurrentDatabasePath();
        // This is the same test as in initialize. Keep the two in step, or a path can be
        // treated as NAS here and not there.
        boolean isNASPath = DBPathHelper.isNetworkPath(dbPath);
        
        if (!isNASPath) {
            result.append("Keine NAS-Datenbank erkannt.\n");
            result.append("   Verwende Standard-Problemlösung...\n\n");
            // The header built above is dropped, and the caller gets only the general report.
            return solveDatabaseProblem();
        }
        
        result.append("🌐 NAS-Datenbank erkannt: ").append(dbPath).append("\n\n");
        result.append("Typische NAS-Probleme:\n");
        result.append("   • Netzwerkverbindung instabil\n");
        result.append("   • Dateisperren durch andere Benutzer\n");
        result.append("   • Unzureichende Schreibberechtigungen\n");
        result.append("   • NAS-Cache-Probleme\n\n");
        
        // Spezielle NAS-Behandlung
        result.append("Schritt 1: Netzwerkverbindung prüfen...\n");
        File dbFile = new File(dbPath);
        // Reachability is judged by existence and readability only. Write access is not tested
        // here.
        if (dbFile.exists() && dbFile.canRead()) {
            result.append("Netzwerkverbindung funktioniert\n\n");
        } else {
            result.append("Netzwerkverbindung problematisch\n");
            result.append("   Versuche lokale Kopie zu erstellen...\n\n");
            
            // If the copy fails, the report falls through to the general hints and does not
            // mention the failed copy.
            boolean copySuccess = createWritableDatabaseCopy();
            if (copySuccess) {
                result.append("Lokale Kopie erfolgreich erstellt!\n");
                result.append("   Die Anwendung verwendet jetzt eine lokale Kopie.\n");
                result.append("   Versuchen Sie die Operation erneut.\n\n");
                return result.toString();
            }
        }
        
        // Hinweise zur lokalen Kopie und manuelle Lösungsvorschläge
        result.append("💡 NAS-spezifische Lösung:\n");
        result.append("   Erstellen Sie eine lokale Kopie der Datenbank.\n");
        result.append("   Dies löst alle NAS-Berechtigungsprobleme.\n\n");
        
        result.append("Automatische Lösung verfügbar:\n");
        result.append("   • Lokale Kopie wird in ~/Cidaris/ erstellt\n");
        result.append("   • Alle Änderungen werden lokal gespeichert\n");
        result.append("   • Synchronisation mit NAS kann später erfolgen\n\n");
        
        result.append("Manuelle Lösungsvorschläge:\n");
        result.append("1. Prüfen Sie die NAS-Berechtigungen\n");
        result.append("2. Stellen Sie sicher, dass Sie Schreibzugriff haben\n");
        result.append("3. Prüfen Sie, ob andere Benutzer die Datei verwenden\n");
        result.append("4. Warten Sie 30 Sekunden und versuchen Sie es erneut\n");
        result.append("5. Kopieren Sie die Datenbank manuell lokal\n\n");
        
        return result.toString();
    }
    
    /**
     * Testet die Datenbankverbindung und gibt Diagnose-Informationen zurück.
     * 
     * @return Ergebnis-Nachricht mit Test-Status
     */
    public static String testDatabaseConnection() {
        return DBDiagnosticManager.testDatabaseConnection();
    }
    
    /**
     * Versucht automatisch, das Read-Only-Problem zu beheben.
     * 
     * @return Ergebnis-Nachricht mit den durchgeführten Lösungsschritten
     */
    public static String fixReadOnlyProblem() {
        return DBDiagnosticManager.fixReadOnlyProblem();
    }


    // ============= TRANSAKTIONSUNTERSTÜTZUNG =============

    /**
     * Führt eine JDBC-Update-Abfrage (INSERT, UPDATE, DELETE) über ein bereits
     * vorbereitetes PreparedStatement aus und liefert die Anzahl betroffener Zeilen zurück.
     *
     * Delegiert an DBTransactionManager.
     *
     * @param stmt vorbereitetes Statement
     * @return Anzahl betroffener Zeilen
     * @throws SQLException bei Ausführungsfehlern
     */
    public static int executeUpdate(PreparedStatement stmt) throws SQLException {
        return DBTransactionManager.executeUpdate(stmt);
    }
    
    /**
     * Führt eine Datenbankoperation als Transaktion aus.
     * Delegiert an DBTransactionManager.
     */
    public static <T> T executeTransaction(DatabaseOperation<T> operation, String operationName) throws SQLException {
        // The method reference adapts this interface to the type DBTransactionManager expects.
        // Commit and rollback behaviour is decided there.
        return DBTransactionManager.executeTransaction(operation::execute, operationName);
    }

    /**
     * Atomare Transaktion über Lambda.
     * Delegiert an DBTransactionManager.
     */
    public static <T> T inTransaction(TransactionFunction<T> work) throws SQLException {
        // Work without a result goes through inTransactionVoid: an implicitly typed lambda with an
        // expression body, such as c -> save(c), would fit both overloads of one name.
        return DBTransactionManager.inTransaction(work::apply);
    }

    /**
     * Atomare Transaktion ohne Rückgabewert (Consumer).
     * Delegiert an DBTransactionManager.
     */
    public static void inTransactionVoid(TransactionConsumer work) throws SQLException {
        DBTransactionManager.inTransaction(work::accept);
    }

    /**
     * Führt eine SQL-Abfrage mit Callback aus.
     * Delegiert an DBTransactionManager.
     */
    public static <T> T executeQueryWithCallback(String sql, ResultSetCallback<T> callback) throws SQLException {
        return DBTransactionManager.executeQueryWithCallback(sql, callback::process);
    }

    /**
     * Führt ein Prepared Statement mit Callback aus.
     * Delegiert an DBTransactionManager.
     */
    public static <T> T executePreparedStatement(String sql, PreparedStatementCallback<T> callback) throws SQLException {
        return DBTransactionManager.executePreparedStatement(sql, callback::process);
    }

    /**
     * Erstellt ein Prepared Statement.
     * Delegiert an DBTransactionManager.
     */
    public static PreparedStatement prepareStatement(String sql) throws SQLException {
        return DBTransactionManager.prepareStatement(sql);
    }

    /**
     * Führt ein Prepared Statement mit Callback und generierten Keys aus.
     * Delegiert an DBTransactionManager.
     */
    public static <T> T executePreparedStatementWithKeys(String sql, PreparedStatementWithKeysCallback<T> callback) throws SQLException {
        return DBTransactionManager.executePreparedStatementWithKeys(sql, callback::process);
    }


    /**
     * Setzt die Hauptauftragsnummer-Sequenz zurück.
     */
    public static void resetHauptauftragSequence() {
        DBSequenceManager.resetHauptauftragSequence();
    }

    /**
     * Gibt alle Tabellennamen (ohne MSys-Tabellen) aus der Datenbank zurück.
     * 
     * @return Liste der Tabellennamen
     */
    public static List<String> getAllTableNames() {
        List<String> tableNames = new ArrayList<>();
        try (Connection conn = getConnection()) {
            DatabaseMetaData meta = conn.getMetaData();
            // Only the connection's own catalog and schema (H2: PUBLIC, without INFORMATION_SCHEMA;
            // MariaDB/MySQL: the configured database), limited to type TABLE. Views are excluded.
            try (ResultSet rs = meta.getTables(conn.getCatalog(), conn.getSchema(), "%", new String[] { "TABLE" })) {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    // MSys-Tabellen ausblenden (Access-spezifisch)
                    if (!tableName.toLowerCase().startsWith("msys")) {
                        tableNames.add(tableName);
                    }
                }
            }
        } catch (SQLException e) {
            // On error the names read so far are returned, possibly none. This method never
            // throws.
            logger.logError("Fehler beim Auslesen der Tabellennamen", e);
        }
        return tableNames;
    }
    
    /**
     * Erstellt ein Backup der Datenbank vor kritischen Operationen.
     */
    public static void createBackupBeforeOperation() {
        H2DBRepairManager.createBackupBeforeOperation();
    }

    // =======================
    // H2 REPARATUR / WARTUNG
    // =======================

    static boolean repairCorruptedDatabaseInternal(String dbPath) {
        return H2DBRepairManager.repairCorruptedDatabase(dbPath);
    }

    /**
     * These helpers are package-private and reachable only from classes in package core. The
     * credentials and key are passed through unchanged.
     */
    static boolean migrateDatabaseToEncryptedInternal(String dbPath, String unencryptedUrl, String encryptedUrl, String dbUser, String dbPassword, String encryptionKey) {
        return H2DBRepairManager.migrateDatabaseToEncrypted(dbPath, unencryptedUrl, encryptedUrl, dbUser, dbPassword, encryptionKey);
    }

    static boolean createNewDatabaseInternal(String dbPath) {
        return H2DBRepairManager.createNewDatabase(dbPath);
    }

}
