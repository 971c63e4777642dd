/*
 * Lazily created singleton that sends every migration message to three sinks: its own append-only
 * file, LogManager and AsyncLogger. The first static call creates the instance, which resolves the
 * log file under the base path's logs directory and immediately writes a start banner, so the
 * banner marks the first use in the process rather than an explicit start call. Step, warning and
 * error counts live in AtomicLongs that only ever increase; logMigrationComplete and
 * getMigrationStats read them. Each file write opens, appends and closes the file, and I/O
 * failures are printed to System.err instead of being thrown.
 */
package util;

import core.DBPathHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Spezieller Logger für Migrationen.
 * Schreibt alle Meldungen zusätzlich in eine eigene Migrations-Log-Datei und zählt Schritte, Warnungen und Fehler.
 */
public class MigrationLogger {
    
    /**
     * Also used on its own, relative to the working directory, as the fallback path when the logs
     * directory cannot be prepared.
     */
    private static final String MIGRATION_LOG_FILE = "migration.log";
    private static final String MIGRATION_LOG_DIR = "logs";
    /**
     * Millisecond precision lets entries written in quick succession still be told apart in the
     * file.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    
    /**
     * Only read and written inside the synchronized getInstance.
     */
    private static MigrationLogger instance;
    private final LogManager mainLogger;
    private final AsyncLogger asyncLogger;
    private final File migrationLogFile;
    /**
     * The counters are never reset, so numbering continues across several migrations within the
     * same process; the first step, warning or error is numbered 1.
     */
    private final AtomicLong stepCounter = new AtomicLong(0);
    private final AtomicLong errorCounter = new AtomicLong(0);
    private final AtomicLong warningCounter = new AtomicLong(0);
    
    /**
     * Order matters: both loggers and the file must be assigned before logMigrationStart runs,
     * because it writes to all three.
     */
    private MigrationLogger() {
        this.mainLogger = LogManager.getInstance();
        this.asyncLogger = AsyncLogger.getInstance();
        this.migrationLogFile = createMigrationLogFile();
        
        // Migration-Log beginnen
        logMigrationStart();
    }
    
    /**
     * Singleton-Instanz abrufen
     */
    public static synchronized MigrationLogger getInstance() {
        // Synchronization keeps concurrent first callers from creating two instances and writing
        // two start banners.
        if (instance == null) {
            instance = new MigrationLogger();
        }
        return instance;
    }
    
    /**
     * Erstellt die Migrations-Log-Datei
     */
    private File createMigrationLogFile() {
        try {
            // createDirectories also creates missing parent directories and does not fail if the
            // directory already exists.
            Path logDir = Paths.get(DBPathHelper.getBasePath(), MIGRATION_LOG_DIR);
            if (!Files.exists(logDir)) {
                Files.createDirectories(logDir);
            }
            
            File logFile = logDir.resolve(MIGRATION_LOG_FILE).toFile();
            if (!logFile.exists()) {
                // The boolean result is ignored; either way the file exists afterwards unless an
                // IOException is thrown.
                logFile.createNewFile();
            }
            
            return logFile;
            
        } catch (IOException e) {
            System.err.println("Fehler beim Erstellen der Migrations-Log-Datei: " + e.getMessage());
            // A failure here only prints to System.err; later writes then target the relative
            // fallback file.
            return new File(MIGRATION_LOG_FILE); // Fallback
        }
    }
    
    /**
     * Protokolliert den Start einer Migration
     */
    private void logMigrationStart() {
        String message = "=== MIGRATION GESTARTET ===";
        writeToMigrationLog(message);
        mainLogger.logInfo(message);
        asyncLogger.info(message);
    }
    
    /**
     * Schreibt eine Nachricht in die Migrations-Log-Datei
     */
    private void writeToMigrationLog(String message) {
        // Append mode keeps the content of earlier runs; the writer is closed after each message,
        // so no file handle is held between calls.
        try (FileWriter writer = new FileWriter(migrationLogFile, true)) {
            String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMATTER);
            // %n writes the platform line separator, so every message ends up on its own line.
            writer.write(String.format("[%s] %s%n", timestamp, message));
            writer.flush();
            
        } catch (IOException e) {
            System.err.println("Fehler beim Schreiben in Migrations-Log: " + e.getMessage());
        }
    }
    
    /**
     * Protokolliert einen Migrationsschritt
     */
    public static void logStep(String stepName, String description) {
        MigrationLogger logger = getInstance();
        // incrementAndGet returns the new value, so the first step is printed as SCHRITT 1.
        long stepNumber = logger.stepCounter.incrementAndGet();
        
        String message = String.format("[SCHRITT %d] %s: %s", stepNumber, stepName, description);
        logger.writeToMigrationLog(message);
        logger.mainLogger.logInfo(message);
        logger.asyncLogger.info(message);
    }
    
    /**
     * Protokolliert einen Migrationsschritt mit zusätzlichen Details
     */
    public static void logStepWithDetails(String stepName, String description, String details) {
        MigrationLogger logger = getInstance();
        long stepNumber = logger.stepCounter.incrementAndGet();
        
        String message = String.format("[SCHRITT %d] %s: %s", stepNumber, stepName, description);
        // The details line is indented by two spaces and written as a separate entry with its own
        // timestamp.
        String detailMessage = String.format("  Details: %s", details);
        
        logger.writeToMigrationLog(message);
        logger.writeToMigrationLog(detailMessage);
        logger.mainLogger.logInfo(message);
        logger.mainLogger.logInfo(detailMessage);
        logger.asyncLogger.info(message);
        logger.asyncLogger.info(detailMessage);
    }
    
    /**
     * Protokolliert einen Migrationsschritt mit Fortschrittsanzeige
     */
    public static void logStepWithProgress(String stepName, String description, int current, int total) {
        MigrationLogger logger = getInstance();
        long stepNumber = logger.stepCounter.incrementAndGet();
        
        // The cast to double happens before dividing, so current 3 and total 8 give 37.5 and the
        // text "(3/8 - 37.5%)"; with total 0 no exception is thrown and the percentage prints as
        // Infinity, or NaN when current is also 0.
        double percentage = (double) current / total * 100;
        String message = String.format("[SCHRITT %d] %s: %s (%d/%d - %.1f%%)", 
            stepNumber, stepName, description, current, total, percentage);
        
        logger.writeToMigrationLog(message);
        logger.mainLogger.logInfo(message);
        logger.asyncLogger.info(message);
    }
    
    /**
     * Protokolliert eine Warnung
     */
    public static void logWarning(String warning) {
        MigrationLogger logger = getInstance();
        // Warnings have their own counter, independent of the step numbering.
        long warningNumber = logger.warningCounter.incrementAndGet();
        
        String message = String.format("[WARNUNG %d] %s", warningNumber, warning);
        logger.writeToMigrationLog(message);
        logger.mainLogger.logWarning(message);
        logger.asyncLogger.warn(message);
    }
    
    /**
     * Protokolliert einen Fehler
     */
    public static void logError(String error) {
        // Passing null means only the numbered error line is written to the file.
        logError(error, null);
    }
    
    /**
     * Protokolliert einen Fehler mit Exception
     */
    public static void logError(String error, Throwable throwable) {
        MigrationLogger logger = getInstance();
        long errorNumber = logger.errorCounter.incrementAndGet();
        
        String message = String.format("[FEHLER %d] %s", errorNumber, error);
        logger.writeToMigrationLog(message);
        
        // Only the throwable's own frames are written; its cause chain does not appear in the
        // migration file.
        if (throwable != null) {
            logger.writeToMigrationLog("Exception: " + throwable.getClass().getSimpleName() + " - " + throwable.getMessage());
            logger.writeToMigrationLog("Stack Trace: " + logger.getStackTrace(throwable));
        }
        
        // The throwable, possibly null, is handed on unchanged to both other loggers.
        logger.mainLogger.logError(message, throwable);
        logger.asyncLogger.error(message, throwable);
    }
    
    /**
     * Protokolliert eine Datenbankoperation
     */
    public static void logDatabaseOperation(String operation, String table, int affectedRows) {
        // Database operations are logged without touching any counter.
        MigrationLogger logger = getInstance();
        
        String message = String.format("DB-Operation: %s auf Tabelle '%s' - %d Zeilen betroffen", 
            operation, table, affectedRows);
        
        logger.writeToMigrationLog(message);
        logger.mainLogger.logInfo(message);
        logger.asyncLogger.info(message);
    }
    
    /**
     * Protokolliert Performance-Informationen
     */
    public static void logPerformance(String operation, long durationMs) {
        MigrationLogger logger = getInstance();
        
        String message = String.format("Performance: %s - %d ms", operation, durationMs);
        logger.writeToMigrationLog(message);
        
        // The check is strictly greater: 5000 ms is logged as info, 5001 ms as a warning with the
        // prefix, while the file line never carries the prefix.
        if (durationMs > 5000) { // Warnung bei > 5 Sekunden
            logger.mainLogger.logWarning("Langsame Operation: " + message);
            logger.asyncLogger.warn("Langsame Operation: " + message);
        } else {
            logger.mainLogger.logInfo(message);
            logger.asyncLogger.info(message);
        }
    }
    
    /**
     * Protokolliert Backup-Operationen
     */
    public static void logBackup(String backupType, String backupPath, boolean success) {
        MigrationLogger logger = getInstance();
        
        // A failed backup is reported as a warning, not an error, and does not raise the error
        // count.
        String status = success ? "ERFOLGREICH" : "FEHLGESCHLAGEN";
        String message = String.format("Backup %s: %s - %s", backupType, backupPath, status);
        
        logger.writeToMigrationLog(message);
        
        if (success) {
            logger.mainLogger.logInfo(message);
            logger.asyncLogger.info(message);
        } else {
            logger.mainLogger.logWarning(message);
            logger.asyncLogger.warn(message);
        }
    }
    
    /**
     * Protokolliert Validierungsschritte
     */
    public static void logValidation(String validationType, boolean passed, String details) {
        MigrationLogger logger = getInstance();
        
        // As with backups, a failed validation goes out as a warning and leaves the counters
        // unchanged.
        String status = passed ? "BESTANDEN" : "FEHLGESCHLAGEN";
        String message = String.format("Validierung %s: %s - %s", validationType, status, details);
        
        logger.writeToMigrationLog(message);
        
        if (passed) {
            logger.mainLogger.logInfo(message);
            logger.asyncLogger.info(message);
        } else {
            logger.mainLogger.logWarning(message);
            logger.asyncLogger.warn(message);
        }
    }
    
    /**
     * Protokolliert das Ende einer Migration
     */
    public static void logMigrationComplete() {
        MigrationLogger logger = getInstance();
        
        // The success banner is written whatever the counters show; the three counter lines go
        // only to the migration file, not to the other loggers.
        String message = "=== MIGRATION ERFOLGREICH ABGESCHLOSSEN ===";
        logger.writeToMigrationLog(message);
        logger.writeToMigrationLog("Schritte ausgeführt: " + logger.stepCounter.get());
        logger.writeToMigrationLog("Warnungen: " + logger.warningCounter.get());
        logger.writeToMigrationLog("Fehler: " + logger.errorCounter.get());
        
        logger.mainLogger.logInfo(message);
        logger.asyncLogger.info(message);
    }
    
    /**
     * Liefert die Migrationsstatistik als Text
     */
    public static String getMigrationStats() {
        // Reading the statistics does not reset anything and, like every static method, creates
        // the instance and its start banner if none exists yet.
        MigrationLogger logger = getInstance();
        
        return String.format("Migration-Statistiken:\n" +
                           "  Schritte: %d\n" +
                           "  Warnungen: %d\n" +
                           "  Fehler: %d\n" +
                           "  Log-Datei: %s",
                           logger.stepCounter.get(),
                           logger.warningCounter.get(),
                           logger.errorCounter.get(),
                           logger.migrationLogFile.getAbsolutePath());
    }
    
    /**
     * Formatiert den Stack Trace einer Exception zeilenweise
     */
    private String getStackTrace(Throwable throwable) {
        // Each frame becomes its own line starting with "    at", so the text after "Stack Trace:
        // " continues over the following lines of the file.
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : throwable.getStackTrace()) {
            sb.append("    at ").append(element.toString()).append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Liest den aktuellen Migrations-Log-Inhalt
     */
    public static String getMigrationLogContent() {
        MigrationLogger logger = getInstance();
        
        try {
            // Returns the whole file, including entries from earlier runs, decoded with the
            // platform default charset, the same one FileWriter uses when writing.
            return new String(Files.readAllBytes(logger.migrationLogFile.toPath()));
        } catch (IOException e) {
            return "Fehler beim Lesen der Migrations-Log-Datei: " + e.getMessage();
        }
    }
}
