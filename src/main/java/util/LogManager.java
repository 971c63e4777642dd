package util;

import core.Config;
import core.DBPathHelper;
import core.TraceabilityConfig;

import debug.DebugWindowLogHandler;
import debug.FrameDebugLog;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages application-wide logging functionality using java.util.logging.
 * Provides both standard log methods and safe variants that fall back to console output if logging fails.
 * Implements the Singleton pattern for central access to the logging service.
 */
public class LogManager {
    private static final String LOG_FILE = "cidaris.log";
    private static final Logger LOGGER = Logger.getLogger(LogManager.class.getName());
    private static volatile LogManager instance;
    private Path logPath;
    private FileHandler fileHandler;
    /**
     * Volatile so the unsynchronized first check sees a value set under the lock.
     */
    private static volatile boolean loggerInitialized = false;

    /**
     * Entry starts are found by the timestamp that createFileHandler writes ("yyyy-MM-dd
     * HH:mm:ss"). If that format changes, grouping and the retention cutoff stop recognising
     * entries, and every line then counts as an undated entry that is always kept.
     */
    private static final Pattern LOG_ENTRY_START = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})");
    private static final DateTimeFormatter LOG_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final long LOG_MAINTENANCE_INTERVAL_HOURS = 6;

    /**
     * ErrorManager that suppresses internal logging error messages
     * from being printed to the console.
     */
    private static class SilentErrorManager extends ErrorManager {
        @Override
        public void error(String msg, Exception ex, int code) {
            // Intentionally empty — suppress all internal logging errors
        }
    }
    
    private LogManager() {
        setupLogger();
    }
    
    /**
     * Returns the Singleton instance of the LogManager.
     * 
     * @return The LogManager instance
     */
    public static LogManager getInstance() {
        // Double-checked locking; it relies on instance being volatile.
        if (instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Sets up the logger with file and console handlers.
     */
    private void setupLogger() {
        if (loggerInitialized) return;
        synchronized (LogManager.class) {
            if (loggerInitialized) return;
            // The flag is set before the work is done, so a setup that fails with an IOException
            // is not retried by later calls. Maintenance then returns early if logPath stayed
            // null.
            loggerInitialized = true;

            try {
                // Clean up any existing handlers
                for (Handler handler : LOGGER.getHandlers()) {
                    LOGGER.removeHandler(handler);
                    handler.close();
                }

                // Create logs directory
                Path logDir = Paths.get(DBPathHelper.getBasePath(), "logs");
                System.out.println("Log-Verzeichnis: " + logDir);

                if (!Files.exists(logDir)) {
                    Files.createDirectories(logDir);
                    System.out.println("Log-Verzeichnis erstellt: " + logDir);
                }

                logPath = logDir.resolve(LOG_FILE);
                System.out.println("Log-Datei-Pfad: " + logPath);
                // Content is trimmed before any FileHandler is opened, so the rewrite and move
                // happen while no handler holds the file.
                maintainLogFileContent(logPath);

                // Clean up old log files
                purgeOldLogFiles(logDir);

                openFileHandler(logDir);
                schedulePeriodicLogMaintenance();

                System.out.println("Logger erfolgreich eingerichtet: " + logPath);
            } catch (IOException e) {
                System.err.println("Fehler beim Einrichten des Loggers: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the rotating file handler without altering active log content.
     *
     * @param logDir Directory that contains the active log file
     * @throws IOException If the file handler cannot be created
     */
    private void openFileHandler(Path logDir) throws IOException {
        // Closing first keeps at most one FileHandler attached across the repeated reopen cycles
        // of maintenance.
        closeFileHandlerOnly();
        fileHandler = createFileHandler(logDir);
        // Suppress internal JDK logging errors
        fileHandler.setErrorManager(new SilentErrorManager());

        ConsoleHandler consoleHandler = null;
        // An existing ConsoleHandler or debug window handler is reused, so reopening never adds a
        // second copy and no message is printed twice.
        for (Handler handler : LOGGER.getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                consoleHandler = (ConsoleHandler) handler;
                break;
            }
        }

        if (consoleHandler == null) {
            consoleHandler = new ConsoleHandler();
            consoleHandler.setFormatter(new SimpleFormatter());
            consoleHandler.setErrorManager(new SilentErrorManager());
            LOGGER.addHandler(consoleHandler);
        }

        boolean hasDebugHandler = false;
        for (Handler handler : LOGGER.getHandlers()) {
            if (handler instanceof DebugWindowLogHandler) {
                hasDebugHandler = true;
                break;
            }
        }
        if (!hasDebugHandler) {
            DebugWindowLogHandler debugHandler = new DebugWindowLogHandler();
            LOGGER.addHandler(debugHandler);
        }

        Level effectiveLevel = resolveEffectiveLogLevel();
        LOGGER.setLevel(effectiveLevel);
        fileHandler.setLevel(effectiveLevel);
        consoleHandler.setLevel(effectiveLevel);
        // Parent handlers are turned off so records do not also reach the root logger's console
        // output.
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(fileHandler);
    }

    /**
     * Creates a file handler with size-based content retention.
     * Timestamp-based rotation is handled through log file maintenance.
     *
     * @param logDir Directory that contains the log files
     * @return The configured file handler
     * @throws IOException If the log file cannot be opened
     */
    private FileHandler createFileHandler(Path logDir) throws IOException {
        // A single generation with append=true keeps one file across restarts. For example, a
        // limit of 100 MB is 104,857,600 bytes.
        long limitBytes = getLogRotationMaxMb() * 1024L * 1024L;
        // The path is built with forward slashes because FileHandler patterns use '/' as the
        // separator.
        String pattern = logDir.toAbsolutePath().toString().replace('\\', '/') + "/"
            + (logPath != null ? logPath.getFileName().toString() : LOG_FILE);
        FileHandler handler = new FileHandler(pattern, limitBytes, 1, true);
        handler.setFormatter(new SimpleFormatter() {
            @Override
            public String format(LogRecord record) {
                String text = String.format("%s [%s] %s: %s%n",
                    LocalDateTime.now().format(LOG_TIMESTAMP_FORMAT),
                    record.getLevel(),
                    record.getLoggerName(),
                    record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(sw));
                    text += sw;
                }
                return text;
            }
        });
        return handler;
    }

    /**
     * Resolves the active log level.
     * Normal application logs start at INFO so FINE/CONFIG diagnostics do not fill
     * the logs. Developer/debug mode keeps ALL diagnostics available.
     *
     * @return Effective log level
     */
    private Level resolveEffectiveLogLevel() {
        try {
            // Debug mode overrides log.level and always yields ALL. Any failure while reading the
            // configuration falls back to INFO.
            if (Config.isDebugModeEnabled()) {
                return Level.ALL;
            }
            return parseConfiguredLogLevel(Config.get("log.level", null));
        } catch (Exception e) {
            return Level.INFO;
        }
    }

    /**
     * Converts a stored log level value to a JUL level.
     *
     * @param configured Stored log level value
     * @return Matching JUL level or INFO as fallback
     */
    private static Level parseConfiguredLogLevel(String configured) {
        String raw = configured;
        // A blank log.level defers to TraceabilityConfig, and an exception from it is treated as
        // "INFO".
        if (raw == null || raw.isBlank()) {
            try {
                raw = TraceabilityConfig.getLogLevel();
            } catch (Exception ignored) {
                raw = "INFO";
            }
        }
        if (raw == null || raw.isBlank()) {
            return Level.INFO;
        }
        return switch (raw.trim().toUpperCase(Locale.ROOT)) {
            // Configured verbose values cap at FINE; ALL comes only from debug mode.
            case "DEBUG", "ALL", "FINEST", "FINER", "FINE" -> Level.FINE;
            case "WARN", "WARNING" -> Level.WARNING;
            case "ERROR", "SEVERE" -> Level.SEVERE;
            default -> Level.INFO;
        };
    }

    /**
     * Schedules periodic log file maintenance on a daemon thread.
     */
    private void schedulePeriodicLogMaintenance() {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Cidaris-LogMaintenance");
            // A daemon thread so the scheduler does not keep the JVM alive. It is created once
            // because setupLogger runs only once.
            thread.setDaemon(true);
            return thread;
        });
        // Exceptions are caught so one failed run does not cancel all later runs. The first run
        // comes after 6 hours, because startup has already trimmed the log.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                performLogMaintenance(false);
            } catch (Exception e) {
                System.err.println("Fehler bei der periodischen Log-Wartung: " + e.getMessage());
            }
        }, LOG_MAINTENANCE_INTERVAL_HOURS, LOG_MAINTENANCE_INTERVAL_HOURS, TimeUnit.HOURS);
    }

    /**
     * Performs log file maintenance without forcing a full technical log rotation.
     * The day-based rotation is handled by periodic cleanup of log contents.
     */
    public void performLogMaintenance() {
        performLogMaintenance(true);
    }

    private void performLogMaintenance(boolean logResult) {
        // This uses the same lock as setupLogger. While the file handler is closed, records reach
        // only the console and debug window handlers.
        synchronized (LogManager.class) {
            if (!loggerInitialized || logPath == null) {
                return;
            }

            Path logDir = logPath.getParent();
            try {
                closeFileHandlerOnly();
                boolean changed = false;
                if (Files.exists(logPath)) {
                    changed = maintainLogFileContent(logPath);
                }
                // The purge is evaluated first so the || cannot skip it.
                changed = purgeOldLogFiles(logDir) || changed;
                openFileHandler(logDir);

                // This is logged after reopening, so the message lands in the file, and only when
                // something was removed.
                if (logResult && changed) {
                    logInfo("Log-Wartung abgeschlossen (Aufbewahrung: " + getLogRetentionDays()
                        + " Tage, Rotation: " + getLogRotationMaxMb() + " MB)");
                }
            } catch (IOException e) {
                System.err.println("Fehler bei der Log-Wartung: " + e.getMessage());
                // The handler is reopened even after a failure, so file logging resumes.
                try {
                    if (logDir != null) {
                        openFileHandler(logDir);
                    }
                } catch (IOException reopenError) {
                    System.err.println("Log-Datei-Handler konnte nicht wieder geöffnet werden: "
                        + reopenError.getMessage());
                }
            }
        }
    }

    static int getLogRetentionDays() {
        try {
            String daysVal = Config.get("log.retention.days", "30");
            // The value is clamped to 1..3650; for example, " 0 " becomes 1. An unparsable value
            // gives 30.
            return Math.max(1, Math.min(3650, Integer.parseInt(daysVal.trim())));
        } catch (Exception e) {
            return 30;
        }
    }

    static int getLogRotationMaxMb() {
        try {
            String mbVal = Config.get("log.rotation.max.mb", "100");
            // The value is clamped to 1..1000 MB. An unparsable value gives 100.
            return Math.max(1, Math.min(1000, Integer.parseInt(mbVal.trim())));
        } catch (Exception e) {
            return 100;
        }
    }

    /**
     * Removes log entries older than the configured retention period and then removes
     * the oldest remaining entries until the configured rotation size is respected.
     *
     * @param logFile The active application log file
     * @return true when the file was rewritten
     */
    static boolean maintainLogFileContent(Path logFile) {
        if (logFile == null || !Files.isRegularFile(logFile)) {
            return false;
        }

        try {
            List<String> lines = Files.readAllLines(logFile, StandardCharsets.UTF_8);
            if (lines.isEmpty()) {
                return false;
            }

            List<List<String>> entries = groupLogEntries(lines);
            LocalDateTime cutoff = LocalDateTime.now().minusDays(getLogRetentionDays());
            List<List<String>> kept = new ArrayList<>();
            for (List<String> entry : entries) {
                LocalDateTime timestamp = parseLogEntryTimestamp(entry.get(0));
                // Entries whose first line has no parseable timestamp are always kept. With 30
                // retention days, only entries stamped earlier than now minus 30 days are removed.
                if (timestamp == null || !timestamp.isBefore(cutoff)) {
                    kept.add(entry);
                }
            }

            long maxBytes = getLogRotationMaxMb() * 1024L * 1024L;
            // Oldest entries are dropped first until the estimate fits. For example, the default
            // 100 MB gives 104,857,600 bytes. The loop ends with an empty list if even one entry
            // is larger than that.
            while (!kept.isEmpty() && estimateEntriesSizeBytes(kept) > maxBytes) {
                kept.remove(0);
            }

            // Returns false without rewriting when no entry was removed.
            if (kept.size() == entries.size()
                    && estimateEntriesSizeBytes(kept) <= maxBytes) {
                return false;
            }

            // Writing to a sibling temp file and moving it atomically means the log is either the
            // old or the new content, never half written. If the move fails, the IOException path
            // returns false and the log stays as it was.
            Path tempFile = logFile.resolveSibling(logFile.getFileName() + ".tmp");
            try (BufferedWriter writer = Files.newBufferedWriter(tempFile, StandardCharsets.UTF_8)) {
                for (List<String> entry : kept) {
                    // Lines inside an entry are joined with line breaks, and every entry ends with
                    // one, so each line is terminated.
                    for (int i = 0; i < entry.size(); i++) {
                        writer.write(entry.get(i));
                        if (i < entry.size() - 1) {
                            writer.newLine();
                        }
                    }
                    writer.newLine();
                }
            }
            Files.move(tempFile, logFile,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            System.err.println("Fehler beim Bereinigen der Log-Datei " + logFile + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Lines that follow a timestamped line, such as stack traces, stay with that entry so they are
     * kept or dropped together. Lines before the first timestamp form their own entry, and blank
     * lines in that position are skipped.
     */
    private static List<List<String>> groupLogEntries(List<String> lines) {
        List<List<String>> entries = new ArrayList<>();
        List<String> current = null;
        for (String line : lines) {
            Matcher matcher = LOG_ENTRY_START.matcher(line);
            if (matcher.find()) {
                current = new ArrayList<>();
                current.add(line);
                entries.add(current);
            } else if (current != null) {
                current.add(line);
            } else if (!line.isBlank()) {
                current = new ArrayList<>();
                current.add(line);
                entries.add(current);
            }
        }
        return entries;
    }

    private static LocalDateTime parseLogEntryTimestamp(String line) {
        if (line == null) {
            return null;
        }
        Matcher matcher = LOG_ENTRY_START.matcher(line);
        if (!matcher.find()) {
            return null;
        }
        try {
            // The regex checks only digits, so an impossible date fails here and the entry counts
            // as undated.
            return LocalDateTime.parse(matcher.group(1), LOG_TIMESTAMP_FORMAT);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * This must mirror the writer loop in maintainLogFileContent. Each line is counted in UTF-8
     * bytes and each line break as one byte; for example, the entry ["abc", "de"] counts 3 + 1 + 2
     * + 1 = 7.
     */
    private static long estimateEntriesSizeBytes(List<List<String>> entries) {
        long total = 0;
        for (List<String> entry : entries) {
            for (int i = 0; i < entry.size(); i++) {
                total += entry.get(i).getBytes(StandardCharsets.UTF_8).length;
                if (i < entry.size() - 1) {
                    total += 1;
                }
            }
            total += 1;
        }
        return total;
    }

    private void closeFileHandlerOnly() {
        if (fileHandler == null) {
            return;
        }
        // The handler is removed before closing so no record is sent to a closed handler. Setting
        // it to null makes a repeated call a no-op.
        LOGGER.removeHandler(fileHandler);
        try {
            fileHandler.flush();
            fileHandler.close();
        } catch (Exception ignored) {
            // Best effort.
        }
        fileHandler = null;
    }

    /**
     * Re-evaluates the effective log level after configuration changes
     * and applies it to the logger and all its handlers.
     */
    public void refreshLogLevel() {
        // Unlike openFileHandler, this also sets the level of the debug window handler.
        Level effectiveLevel = resolveEffectiveLogLevel();
        LOGGER.setLevel(effectiveLevel);
        for (Handler handler : LOGGER.getHandlers()) {
            handler.setLevel(effectiveLevel);
        }
    }

    /**
     * Logs an informational message.
     * 
     * @param message The message to log
     */
    public void logInfo(String message) {
        LOGGER.info(message);
    }
    
    /**
     * Logs a warning message.
     * 
     * @param message The warning message
     */
    public void logWarning(String message) {
        LOGGER.warning(message);
    }
    
    /**
     * Logs an error message with exception details.
     * 
     * @param message The error message
     * @param throwable The exception that caused the error
     */
    public void logError(String message, Throwable throwable) {
        LOGGER.log(Level.SEVERE, message, throwable);
    }
    
    /**
     * Logs a debug message.
     * 
     * @param message The debug message
     */
    public void logDebug(String message) {
        LOGGER.fine(message);
    }
    
    /**
     * Safe variant of logInfo that falls back to console output if logging fails.
     * 
     * @param message The message to log
     */
    public void logInfoSafe(String message) {
        // Only Exception is caught; an Error still propagates.
        try {
            LOGGER.info(message);
        } catch (Exception e) {
            System.out.println("[INFO] " + message);
        }
    }
    
    /**
     * Safe variant of logWarning that falls back to console output if logging fails.
     * 
     * @param message The warning message
     */
    public void logWarningSafe(String message) {
        try {
            LOGGER.warning(message);
        } catch (Exception e) {
            System.err.println("[WARNING] " + message);
        }
    }
    
    /**
     * Safe variant of logError that falls back to console output if logging fails.
     * 
     * @param message The error message
     * @param throwable The exception that caused the error
     */
    public void logErrorSafe(String message, Throwable throwable) {
        try {
            LOGGER.log(Level.SEVERE, message, throwable);
        } catch (Exception e) {
            System.err.println("[ERROR] " + message);
            if (throwable != null) {
                throwable.printStackTrace(System.err);
            }
        }
    }
    
    /**
     * Specialized method for detailed OAuth logging.
     * Logs to standard logger, console, and debug window if debug mode is enabled.
     * Includes level-based filtering.
     * 
     * @param level The log level (INFO, WARNING, ERROR, DEBUG)
     * @param message The message to log
     * @param throwable An optional exception that caused the error
     */
    public void logOAuth(String level, String message, Throwable throwable) {

        // The debug window copy ignores the logger level. Any failure there is swallowed so the
        // standard log still runs.
        try {
            boolean isDebugModeEnabled = Config.isDebugModeEnabled();

            if (isDebugModeEnabled) {
                try {
                    String timestamp = LocalDateTime.now().format(
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

                    String debugMessage = String.format("[%s] [OAuth] [%s] %s%n", 
                        timestamp, level, message);
                    
                    if (throwable != null) {
                        debugMessage += "  Exception: " + throwable.getMessage() + "\n";
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        throwable.printStackTrace(pw);
                        debugMessage += sw.toString() + "\n";
                    }
                    
                    // Write to debug log asynchronously
                    FrameDebugLog.appendTextAsync(debugMessage);

                } catch (Exception e) {

                }
            }
        } catch (Exception e) {

        }
        
        // Level-based filtering for standard log
        switch (level.toUpperCase()) {
            case "INFO":
                logInfo(message);
                break;
            case "WARNING":
            case "WARN":
                logWarning(message);
                break;
            case "ERROR":
            case "SEVERE":
                logError(message, throwable);
                break;
            // Unknown levels become FINE and are dropped unless the effective level is FINE or
            // lower.
            case "DEBUG":
            default:
                logDebug(message);
                break;
        }
    }
    
    /**
     * Overload for OAuth logging without an exception.
     */
    public void logOAuth(String level, String message) {
        logOAuth(level, message, null);
    }
    
    /**
     * Deletes all log entries from the log file.
     */
    public void clearLog() {
        try {
            if (Files.exists(logPath)) {
                // The file is truncated rather than deleted, so the open handler keeps appending
                // to the same path.
                Files.write(logPath, new byte[0], StandardOpenOption.TRUNCATE_EXISTING);
                logInfo("Log-Datei wurde gelöscht");
            }
        } catch (IOException e) {
            logError("Fehler beim Löschen der Log-Datei", e);
        }
    }
    
    /**
     * Returns the entire content of the log file.
     * 
     * @return The content of the log file, or an empty string on error
     */
    public String getLogContent() {
        try {
            if (!Files.exists(logPath)) {
                return "";
            }
            return new String(Files.readAllBytes(logPath));
        } catch (IOException e) {
            logError("Fehler beim Lesen der Log-Datei", e);
            return "";
        }
    }

    /**
     * Returns the active rotating log file.
     *
     * @return Active log file path
     */
    public Path getActiveLogPath() {
        return logPath;
    }

    /**
     * Removes and closes all {@link FileHandler} instances attached to the
     * {@code LogManager.class.getName()} JUL logger so file handles are released.
     * Intended for use during application shutdown. Does not rethrow on close failure.
     */
    public static void closeFileHandlersForShutdown() {
        // The logger is found by name, so this works even if getInstance was never called.
        // Clearing instance.fileHandler makes a later closeFileHandlerOnly a no-op.
        Logger log = Logger.getLogger(LogManager.class.getName());
        for (Handler handler : log.getHandlers()) {
            if (handler instanceof FileHandler) {
                log.removeHandler(handler);
                try {
                    handler.flush();
                    handler.close();
                } catch (Exception ignored) {
                    // best-effort shutdown
                }
            }
        }
        if (instance != null) {
            instance.fileHandler = null;
        }
    }
    
    
    private boolean purgeOldLogFiles(Path logDir) {
        int retentionDays = getLogRetentionDays();
        // Long arithmetic is needed here. The maximum of 3650 days is 315,360,000,000 ms, which
        // overflows an int. The default 30 days is 2,592,000,000 ms.
        long cutoffMs = System.currentTimeMillis() - (retentionDays * 24L * 60L * 60L * 1000L);
        boolean deletedAny = false;

        try (DirectoryStream<Path> stream =
                 Files.newDirectoryStream(logDir, "cidaris*.log")) {
            for (Path p : stream) {
                String fileName = p.getFileName().toString();
                // Never delete the active log file or temporary maintenance files here.
                if (LOG_FILE.equals(fileName) || fileName.endsWith(".tmp")) continue;
                try {
                    // Age is judged by file modification time, not by the entries inside the file.
                    if (Files.getLastModifiedTime(p).toMillis() < cutoffMs) {
                        Files.delete(p);
                        deletedAny = true;
                        System.out.println("Alte Log-Datei gelöscht: " + fileName);
                    }
                } catch (IOException e) {
                    System.err.println("Konnte Log-Datei nicht löschen: " + p + " - " + e.getMessage());
                }
            }
        } catch (IOException e) {
            System.err.println("Fehler beim Bereinigen der Log-Dateien: " + e.getMessage());
        }
        return deletedAny;
    }
}
