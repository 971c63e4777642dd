package core;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

/**
 * Verwaltet den Datenbankpfad für lokale, Shared- und Netzlaufwerk-Modi
 */
public class DatabasePathManager {
    private static final Logger LOGGER = Logger.getLogger(DatabasePathManager.class.getName());
    private static String currentDatabasePath;
    private static boolean databaseExistedBeforeInit = false;
    @Deprecated
    private static boolean isNetworkMode = false;
    private static boolean networkFallbackActive = false;

    /**
     * Initialisiert den Datenbankpfad basierend auf der Konfiguration
     * Wird beim Start der Anwendung aufgerufen
     */
    public static void initialize() {
        // The deprecated network-drive mode is checked first and takes precedence over the shared
        // settings.
        if (Config.isNetworkDatabaseEnabled() && !networkFallbackActive) {
            LOGGER.warning("DEPRECATED: db.network.enabled=true. Bitte auf H2-TCP-Mehrplatz (db.shared.enabled) oder Server-Datenbank (MariaDB/MySQL) umstellen. Netzlaufwerk-Modus bleibt vorübergehend aktiv, wird aber nicht weiterentwickelt.");
            initializeNetworkMode();
            return;
        }

        // KRITISCH: Prüfe db.shared.enabled BEVOR wir überhaupt irgendwo anders schauen!
        // Bei aktiviertem Shared-DB darf NUR der db.shared.path verwendet werden!
        String sharedEnabled = Config.get("db.shared.enabled", "false");
        String sharedPath = Config.get("db.shared.path", "");
        
        // Shared mode requires both "true" (case-insensitive) and a non-blank path. Otherwise the
        // local rules below apply.
        if (sharedEnabled.equalsIgnoreCase("true") && sharedPath != null && !sharedPath.trim().isEmpty()) {
            // Shared-Modus aktiv: VERWENDE NUR Shared-Pfad, KEINE Ausnahmen!
            String normalized = sharedPath.trim();
            // A path ending in ".mv.db" (any case) is used as the file itself. Anything else is
            // treated as a directory and gets "/MainDatabase.mv.db" appended, e.g. "X:\\data"
            // becomes "X:\\data/MainDatabase.mv.db".
            if (normalized.toLowerCase().endsWith(".mv.db")) {
                currentDatabasePath = normalized;
                LOGGER.info("Verwende SHARED-Datenbankpfad (direkte Datei): " + currentDatabasePath);
            } else {
                String dbType = Config.getDatabaseType();
                String dbName = "h2".equalsIgnoreCase(dbType) ? "MainDatabase.mv.db" : "MainDatabase.mv.db";
                if (!normalized.endsWith("/") && !normalized.endsWith("\\")) normalized += "/";
                currentDatabasePath = normalized + dbName;
                LOGGER.info("Verwende SHARED-Datenbankpfad (Fallback): " + currentDatabasePath);
            }
            
            // Setze Status VOR dem Return
            File dbFile = new File(currentDatabasePath);
            // Existence is recorded before anything opens the database. Callers can therefore tell
            // a new file from an existing one.
            databaseExistedBeforeInit = dbFile.exists();
            LOGGER.info("Datenbank existierte vor Initialisierung: " + databaseExistedBeforeInit);
            return; // WICHTIG: Früh zurückkehren, KEINE weiteren Pfade berücksichtigen!
        }

        // Nur wenn Shared NICHT aktiviert ist, dann normale Logik
        String configPath = Config.getDatabasePath();
        if (configPath != null && !configPath.trim().isEmpty()) {
            currentDatabasePath = configPath;
            LOGGER.info("Verwende Datenbank aus Konfiguration: " + currentDatabasePath);
        } else {
            // Fallback nur wenn nichts konfiguriert ist
            String dbType = Config.getDatabaseType();
            String dbName = "h2".equalsIgnoreCase(dbType) ? "MainDatabase.mv.db" : "MainDatabase.mv.db";
            
            // Verwende neuen Standardpfad oder alten ProgramData-Pfad mit Rückwärtskompatibilität
            String newDefaultPath = DBPathHelper.getDefaultDatabasePath() + ".mv.db";
            // The new default path gets ".mv.db" appended to the helper's base path.
            File newDefaultFile = new File(newDefaultPath);
            String oldProgramDataPath = System.getenv("ProgramData") + File.separator + "Cidaris" + File.separator + "db" + File.separator + dbName;
            File oldProgramDataFile = new File(oldProgramDataPath);
            
            // The old ProgramData file is used only while no file exists at the new default path.
            // Once the new one exists, it always wins.
            if (oldProgramDataFile.exists() && !newDefaultFile.exists()) {
                // Alte Datenbank existiert in ProgramData, neue nicht → verwende alte (Rückwärtskompatibilität)
                currentDatabasePath = oldProgramDataPath;
                LOGGER.info("Verwende bestehende Datenbank aus ProgramData (Rückwärtskompatibilität): " + currentDatabasePath);
            } else {
                currentDatabasePath = newDefaultPath;
                LOGGER.info("Verwende Standard-Datenbank: " + currentDatabasePath);
            }
        }

        File dbFile = new File(currentDatabasePath);
        databaseExistedBeforeInit = dbFile.exists();
        LOGGER.info("Datenbank existierte vor Initialisierung: " + databaseExistedBeforeInit);
    }
    
    /**
     * Initialisiert den Netzlaufwerk-Modus mit gemeinsamer Datenbank
     */
    private static void initializeNetworkMode() {
        isNetworkMode = true;
        LOGGER.info("=== INITIALISIERE NETZLAUFWERK-MODUS ===");
        
        if (!Config.validateNetworkDatabaseConfig()) {
            LOGGER.severe("Netzlaufwerk-Konfiguration ist ungültig - verwende lokalen Modus");
            // isNetworkMode is reset before falling back, so isLocalMode reports true after the
            // fallback.
            isNetworkMode = false;
            networkFallbackActive = true;
            try {
                initialize(); // Fallback auf lokalen Modus
            } finally {
                networkFallbackActive = false;
            }
            return;
        }
        
        String networkPath = Config.getNetworkDatabasePath();
        if (networkPath != null && !networkPath.trim().isEmpty()) {
            currentDatabasePath = networkPath;
            LOGGER.info("Netzlaufwerk Hauptdatenbankpfad: " + currentDatabasePath);
            
            // Prüfe ob Datenbank existiert
            File dbFile = new File(currentDatabasePath);
            databaseExistedBeforeInit = dbFile.exists();
            LOGGER.info("Netzlaufwerk-Datenbank existierte vor Initialisierung: " + databaseExistedBeforeInit);
        } else {
            LOGGER.severe("Netzlaufwerk-Pfad ist leer - verwende lokalen Modus");
            isNetworkMode = false;
            networkFallbackActive = true;
            try {
                initialize(); // Fallback auf lokalen Modus
            } finally {
                networkFallbackActive = false;
            }
        }
    }
    
    /**
     * Gibt den aktuellen Datenbankpfad zurück
     * @return Der aktuelle Datenbankpfad
     */
    public static String getCurrentDatabasePath() {
        // The path is initialized lazily on first access.
        if (currentDatabasePath == null) {
            initialize();
        }
        // Wenn Shared-DB aktiviert ist, verwende IMMER den aktuellen db.shared.path
        String sharedEnabled = Config.get("db.shared.enabled", "false");
        String sharedPath = Config.get("db.shared.path", "");
        // The shared settings are re-read on every call. A changed db.shared.path takes effect
        // without re-initializing, and the stored path is bypassed.
        if (sharedEnabled.equalsIgnoreCase("true") && sharedPath != null && !sharedPath.trim().isEmpty()) {
            String normalized = sharedPath.trim();
            if (normalized.toLowerCase().endsWith(".mv.db")) return normalized; // Vollständiger Dateiname
            String dbType = Config.getDatabaseType();
            String dbName = "h2".equalsIgnoreCase(dbType) ? "MainDatabase.mv.db" : "MainDatabase.mv.db";
            String base = normalized.endsWith("/") || normalized.endsWith("\\") ? normalized : normalized + "/";
            return base + dbName;
        }
        // Shared-DB aktiviert, aber ohne Pfad: konfigurierten lokalen Pfad verwenden
        if (sharedEnabled.equalsIgnoreCase("true") && (sharedPath == null || sharedPath.trim().isEmpty())) {
            String localPath = Config.getDatabasePath();
            if (localPath != null && !localPath.trim().isEmpty()) {
                return localPath;
            }
        }
        // Fallback: Verwende den gespeicherten Pfad
        return currentDatabasePath;
    }
    
    /**
     * Aktualisiert den Datenbankpfad
     * @param newPath Der neue Datenbankpfad
     */
    public static void updateDatabasePath(String newPath) {
        // Null or blank paths are ignored. An updated path is still overridden by active shared
        // settings in getCurrentDatabasePath.
        if (newPath != null && !newPath.trim().isEmpty()) {
            currentDatabasePath = newPath;
            LOGGER.info("Datenbankpfad aktualisiert: " + currentDatabasePath);
        }
    }
    
    /**
     * Prüft ob es sich um ein lokales Datenbankverzeichnis handelt
     * @return true wenn es sich um einen lokalen Modus handelt
     */
    public static boolean isLocalMode() {
        // Shared mode counts as local here; only network-drive mode returns false.
        return !isNetworkMode;
    }
    
    /**
     * Prüft ob es sich um ein Shared-Datenbankverzeichnis handelt
     * @deprecated Shared-Modus entfällt; liefert immer false.
     */
    @Deprecated
    public static boolean isSharedMode() {
        // Always false, independent of db.shared.enabled.
        return false;
    }
    
    /**
     * Prüft ob der Netzlaufwerk-Modus aktiv ist
     * @deprecated Netzlaufwerk-Modus wird nicht mehr unterstützt.
     */
    @Deprecated
    public static boolean isNetworkMode() {
        return isNetworkMode;
    }
    
    /**
     * Prüft ob das Netzlaufwerk erreichbar ist
     * @return true wenn Netzlaufwerk erreichbar ist oder nicht im Netzlaufwerk-Modus
     * @deprecated Netzlaufwerk-Modus wird nicht mehr unterstützt.
     */
    @Deprecated
    public static boolean isNetworkReachable() {
        if (!isNetworkMode) {
            return true; // Nicht im Netzlaufwerk-Modus = immer erreichbar
        }
        
        try {
            String path = Config.getNetworkDatabasePath();
            File networkFile = new File(path);
            // The drive counts as reachable only if the file exists and is readable. Any
            // exception, including a null path, yields false.
            return networkFile.exists() && networkFile.canRead();
        } catch (Exception e) {
            LOGGER.warning("Fehler beim Prüfen der Netzlaufwerk-Erreichbarkeit: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Erstellt eine lokale Kopie der Netzlaufwerk-Datenbank (falls aktiviert)
     * @return true wenn lokale Kopie erstellt wurde
     * @deprecated Netzlaufwerk-Modus wird nicht mehr unterstützt.
     */
    @Deprecated
    public static boolean createLocalCopy() {
        if (!isNetworkMode) {
            return true; // Nicht im Netzlaufwerk-Modus = keine lokale Kopie nötig
        }
        
        try {
            String networkPath = getCurrentDatabasePath();
            String localPath = getLocalDatabasePath();
            
            // Prüfe ob lokales Verzeichnis existiert
            File localDir = new File(localPath).getParentFile();
            if (localDir != null && !localDir.exists()) {
                localDir.mkdirs();
            }
            
            // Kopiere Netzlaufwerk-Datenbank lokal
            File networkFile = new File(networkPath);
            File localFile = new File(localPath);
            
            if (networkFile.exists()) {
                // Each call overwrites the previous local copy completely.
                Files.copy(networkFile.toPath(), localFile.toPath(), 
                    StandardCopyOption.REPLACE_EXISTING);
                LOGGER.info("Lokale Kopie der Netzlaufwerk-Datenbank erstellt: " + localPath);
                return true;
            } else {
                LOGGER.warning("Netzlaufwerk-Datenbank existiert nicht: " + networkPath);
                return false;
            }
        } catch (Exception e) {
            LOGGER.severe("Fehler beim Erstellen der lokalen Kopie: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Gibt den lokalen Pfad für die Netzlaufwerk-Datenbank zurück
     * @return Lokaler Pfad für Netzlaufwerk-Datenbank
     */
    private static String getLocalDatabasePath() {
        // The local copy lives under the user's home directory, separate from every configured
        // path.
        String localDir = System.getProperty("user.home") + File.separator + "Cidaris" + File.separator + "database";
        return localDir + File.separator + "MainDatabase_local.mv.db";
    }
    
    /**
     * Wird beim Beenden aufgerufen
     */
    public static void shutdown() {
        // Keine spezielle Shutdown-Logik benötigt
    }

    /**
     * Gibt true zurück, wenn die Datenbank bereits existierte, bevor die Initialisierung durchgeführt wurde
     * @return true wenn die Datenbank bereits existierte
     */
    public static boolean databaseExistedBeforeInitialization() {
        // Reflects the most recent initialize() run. It stays false until initialize() has run.
        return databaseExistedBeforeInit;
    }
}
