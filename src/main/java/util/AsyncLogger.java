/*
 * Collects log entries from any thread in a bounded queue and writes them in batches to a log file
 * on one daemon worker thread. Callers reach the single lazily created instance through
 * getInstance or the static helpers, and log() only enqueues, dropping the oldest entry when the
 * queue is full. The worker waits for an entry, gathers up to 100 within about one second, then
 * writes and flushes them while holding the writer's lock, which flush(), the periodic scheduler
 * and shutdown() also take. If the log directory or file cannot be opened, entries are still taken
 * from the queue and counted but not written. shutdown() stops accepting entries, waits up to
 * about five seconds for the queue to drain, stops both executors and closes the writer.
 */
package util;

import core.DBPathHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Asynchroner Logger für bessere Performance und nicht-blockierendes Logging.
 * 
 * Features:
 * - Asynchrones Schreiben in separatem Thread
 * - Batch-Processing für bessere Performance
 * - Verschiedene Log-Level
 * - Statistiken über Log-Aktivitäten
 */
public class AsyncLogger {
    
    // Konfiguration
    private static final int MAX_QUEUE_SIZE = 10000;
    /**
     * Upper limit of entries per write; the worker also stops collecting after about 1000 ms,
     * whichever comes first.
     */
    private static final int BATCH_SIZE = 100;
    /**
     * Used both as the initial delay and the period of the scheduled flush, which only runs when a
     * writer was opened.
     */
    private static final long FLUSH_INTERVAL = 5000L; // 5 Sekunden
    /**
     * Resolved under a "logs" folder below DBPathHelper.getBasePath(); the file is opened for
     * appending, so a restart adds to the existing file.
     */
    private static final String LOG_FILE_NAME = "cidaris_async.log";
    
    /**
     * Log-Level
     */
    public enum LogLevel {
        DEBUG, INFO, WARN, ERROR
    }
    
    /**
     * Log-Eintrag
     */
    private static class LogEntry {
        private final LocalDateTime timestamp;
        private final LogLevel level;
        private final String message;
        private final Throwable throwable;
        private final String threadName;
        
        /**
         * Runs on the thread that calls log(), so timestamp and threadName record where and when
         * the entry was created, not when the worker writes it.
         */
        public LogEntry(LogLevel level, String message, Throwable throwable) {
            this.timestamp = LocalDateTime.now();
            this.level = level;
            this.message = message;
            this.throwable = throwable;
            this.threadName = Thread.currentThread().getName();
        }
        
        @Override
        public String toString() {
            // Produces ISO local date-time, the level and the thread name in brackets, then the
            // message; a throwable adds a newline and its stack trace, so one entry can span
            // several lines in the file.
            StringBuilder sb = new StringBuilder();
            sb.append(timestamp.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            sb.append(" [").append(level).append("] ");
            sb.append("[").append(threadName).append("] ");
            sb.append(message);
            
            if (throwable != null) {
                sb.append("\n").append(throwableToString(throwable));
            }
            
            return sb.toString();
        }
        
        private String throwableToString(Throwable t) {
            // Renders the stack trace as printStackTrace prints it, caused-by sections included,
            // into a string instead of stderr.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            return sw.toString();
        }
    }
    
    /**
     * Bounded to MAX_QUEUE_SIZE (10000); producers never block on it because log() uses offer, not
     * put.
     */
    private final BlockingQueue<LogEntry> logQueue;
    private final ExecutorService executor;
    private final AtomicBoolean running;
    /**
     * Counts entries the worker has processed, also when no file is open, so it grows even without
     * any file output.
     */
    private final AtomicLong totalLogs;
    /**
     * Counts entries that displaced the oldest queued one because the queue was full.
     */
    private final AtomicLong droppedLogs;
    /**
     * Both logFile and writer are null when opening the file failed; every use of writer checks
     * for null first.
     */
    private final File logFile;
    private final PrintWriter writer;
    private final ScheduledExecutorService scheduler;
    
    /**
     * Guarded only by the synchronized getInstance; it is never reset, not even by shutdown().
     */
    private static AsyncLogger instance;
    
    /**
     * Erstellt einen neuen AsyncLogger.
     */
    private AsyncLogger() {
        this.logQueue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
        // Daemon thread, so it does not keep the JVM alive; entries still queued when the JVM
        // exits without shutdown() are not written.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AsyncLogger-Thread");
            t.setDaemon(true);
            return t;
        });
        this.running = new AtomicBoolean(true);
        this.totalLogs = new AtomicLong(0);
        this.droppedLogs = new AtomicLong(0);

        File resolvedLogFile = null;
        PrintWriter resolvedWriter = null;
        try {
            Path logDir = Paths.get(DBPathHelper.getBasePath(), "logs");
            Files.createDirectories(logDir);
            resolvedLogFile = logDir.resolve(LOG_FILE_NAME).toFile();
            resolvedWriter = new PrintWriter(new FileWriter(resolvedLogFile, true));
        } catch (IOException e) {
            // The failure is reported once on stderr and the logger stays usable, only without
            // file output.
            System.err.println("AsyncLogger: Log-Datei nicht verfügbar (" + e.getMessage()
                    + ") — asynchrones Datei-Logging deaktiviert");
        }
        this.logFile = resolvedLogFile;
        this.writer = resolvedWriter;

        this.scheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "AsyncLogger-Scheduler");
            t.setDaemon(true);
            return t;
        });
        
        // Worker-Thread starten
        startLoggingThread();

        // Flush-Scheduler starten
        if (this.writer != null) {
            // The scheduler is created either way and shut down in shutdown(), but only gets a
            // task when a file is open.
            startScheduler();
        }
    }
    
    /**
     * Gibt die Singleton-Instanz des AsyncLoggers zurück.
     */
    public static synchronized AsyncLogger getInstance() {
        // The first call builds the logger and starts its threads; later calls return the same
        // object even after shutdown(), whose log() then ignores every entry.
        if (instance == null) {
            instance = new AsyncLogger();
        }
        return instance;
    }
    
    /**
     * Startet den Logging-Thread.
     */
    private void startLoggingThread() {
        // The first entry is awaited in 100 ms polls, then further entries are polled in 100 ms steps.
        // Example: three entries arrive at once and nothing follows; about ten empty polls pass
        // and the batch is written after roughly 1000 ms.
        executor.submit(() -> {
            // running is only checked between batches; after shutdown() the worker ends once the
            // queue is empty and its last batch is written.
            while (running.get() || !logQueue.isEmpty()) {
                try {
                    // A fresh list per round; entries are written in the order they were queued.
                    List<LogEntry> batch = new ArrayList<>();
                    
                    // Warte auf mindestens einen Eintrag
                    LogEntry firstEntry = logQueue.poll(100, TimeUnit.MILLISECONDS);
                    // An empty poll just restarts the loop, so the running flag and the queue are
                    // re-checked at least every 100 ms while idle.
                    if (firstEntry == null) {
                        continue;
                    }
                    batch.add(firstEntry);
                    
                    // Sammle weitere Einträge für Batch-Processing
                    long startTime = System.currentTimeMillis();
                    // Ends as soon as BATCH_SIZE is reached; for example, 250 entries queued at
                    // once are written as batches of 100, 100 and 50.
                    while (batch.size() < BATCH_SIZE && 
                           (System.currentTimeMillis() - startTime) < 1000) {
                        LogEntry entry = logQueue.poll(100, TimeUnit.MILLISECONDS);
                        if (entry != null) {
                            batch.add(entry);
                        }
                    }
                    
                    // Schreibe Batch
                    writeBatch(batch);
                    
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends the worker; entries already collected
                    // in the current batch are not written, which is what happens when shutdown()
                    // falls back to shutdownNow().
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Any other failure is printed and the loop goes on with a new batch; the
                    // failed batch is not retried.
                    System.err.println("Fehler im AsyncLogger: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Startet den Flush-Scheduler.
     */
    private void startScheduler() {
        // The try/catch keeps the periodic task alive, because a scheduleAtFixedRate task that
        // throws is not run again.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                flush();
            } catch (Exception e) {
                System.err.println("Fehler beim periodischen Flushen: " + e.getMessage());
            }
        }, FLUSH_INTERVAL, FLUSH_INTERVAL, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Schreibt einen Batch von Log-Einträgen.
     */
    private void writeBatch(List<LogEntry> batch) {
        // Without a file the batch is only counted, so getStats still shows how many entries were
        // processed.
        if (writer == null) {
            totalLogs.addAndGet(batch.size());
            return;
        }
        // Locking on the writer keeps a batch from interleaving with the scheduled flush or with
        // close() in shutdown().
        synchronized (writer) {
            for (LogEntry entry : batch) {
                writer.println(entry.toString());
                totalLogs.incrementAndGet();
            }
            // Each batch is flushed right away, so the file is current within about a second of
            // logging.
            writer.flush();
        }
    }
    
    /**
     * Loggt eine Nachricht asynchron.
     */
    public void log(LogLevel level, String message) {
        log(level, message, null);
    }
    
    /**
     * Loggt eine Nachricht mit Exception asynchron.
     */
    public void log(LogLevel level, String message, Throwable throwable) {
        // After shutdown() entries are ignored silently and are not counted as dropped.
        if (!running.get()) {
            return;
        }
        
        LogEntry entry = new LogEntry(level, message, throwable);
        
        // offer fails at once when 10000 entries are queued; then the oldest entry is removed, the
        // new one added and droppedLogs increased by one.
        if (!logQueue.offer(entry)) {
            // Queue voll - entferne ältesten Eintrag und füge neuen hinzu
            logQueue.poll();
            logQueue.offer(entry);
            droppedLogs.incrementAndGet();
        }
    }
    
    /**
     * Convenience-Methoden für verschiedene Log-Level.
     */
    public void info(String message) {
        // The level helpers only fix the level; no level is filtered out, so DEBUG entries are
        // written like all others.
        log(LogLevel.INFO, message);
    }
    
    public void info(String message, Throwable throwable) {
        log(LogLevel.INFO, message, throwable);
    }
    
    public void warn(String message) {
        log(LogLevel.WARN, message);
    }
    
    public void warn(String message, Throwable throwable) {
        log(LogLevel.WARN, message, throwable);
    }
    
    public void error(String message) {
        log(LogLevel.ERROR, message);
    }
    
    public void error(String message, Throwable throwable) {
        log(LogLevel.ERROR, message, throwable);
    }
    
    public void debug(String message) {
        log(LogLevel.DEBUG, message);
    }
    
    public void debug(String message, Throwable throwable) {
        log(LogLevel.DEBUG, message, throwable);
    }
    
    /**
     * Erzwingt das Flushen aller ausstehenden Logs.
     */
    public void flush() {
        // Nothing to flush when no file could be opened.
        if (writer == null) {
            return;
        }
        synchronized (writer) {
            writer.flush();
        }
    }
    
    /**
     * Fährt den AsyncLogger herunter und wartet auf alle ausstehenden Logs.
     */
    public void shutdown() {
        // Only the first call gets past compareAndSet; repeated or concurrent calls return at
        // once, and log() stops accepting entries from this point on.
        if (!running.compareAndSet(true, false)) {
            return; // Bereits heruntergefahren
        }
        
        try {
            // Warte maximal 5 Sekunden auf verbleibende Logs
            int maxWaitIterations = 50;
            int iterations = 0;
            
            while (!logQueue.isEmpty() && iterations < maxWaitIterations) {
                try {
                    Thread.sleep(100);
                    iterations++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            // Remaining entries are only reported, not removed; the worker keeps draining them
            // while the executor waits for termination.
            if (!logQueue.isEmpty()) {
                System.err.println("AsyncLogger: Einige Log-Einträge konnten nicht verarbeitet werden");
            }
            
            // Shutdown beider Executor-Services
            executor.shutdown();
            scheduler.shutdown();
            
            try {
                // Each executor gets up to 5 seconds to finish, then shutdownNow interrupts it and
                // it gets 2 more seconds.
                boolean executorTerminated = executor.awaitTermination(5, TimeUnit.SECONDS);
                boolean schedulerTerminated = scheduler.awaitTermination(5, TimeUnit.SECONDS);
                
                if (!executorTerminated) {
                    executor.shutdownNow();
                    executor.awaitTermination(2, TimeUnit.SECONDS);
                }
                
                if (!schedulerTerminated) {
                    scheduler.shutdownNow();
                    scheduler.awaitTermination(2, TimeUnit.SECONDS);
                }
                
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                executor.shutdownNow();
                scheduler.shutdownNow();
            }
            
            // The final flush and close run after both executors have stopped or timed out, with
            // close under the same lock the worker writes under.
            flush();
            if (writer != null) {
                synchronized (writer) {
                    writer.close();
                }
            }
            
        } catch (Exception e) {
            // Any unexpected error skips closing the writer and only forces both executors down.
            System.err.println("Fehler beim Herunterfahren des AsyncLoggers: " + e.getMessage());
            // Notfall-Shutdown
            try {
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdownNow();
                }
                if (scheduler != null && !scheduler.isShutdown()) {
                    scheduler.shutdownNow();
                }
            } catch (Exception ignored) {
                // Ignoriere Fehler beim Notfall-Shutdown
            }
        }
    }
    
    /**
     * Gibt Statistiken über den Logger zurück.
     */
    public String getStats() {
        // Each counter is read separately, so the values are a snapshot that may not match each
        // other exactly while logging goes on.
        return String.format(
            "AsyncLogger-Statistiken:\n" +
            "Queue-Grösse: %d\n" +
            "Gesamt-Logs: %d\n" +
            "Verworfene Logs: %d\n" +
            "Läuft: %s",
            logQueue.size(),
            totalLogs.get(),
            droppedLogs.get(),
            running.get()
        );
    }
    
    /**
     * Statische Convenience-Methoden für häufige Log-Operationen.
     */
    public static void logInfo(String message) {
        // The static helpers go through getInstance, so the first of them to be used creates the
        // logger and starts its threads.
        getInstance().info(message);
    }
    
    public static void logInfo(String message, Throwable throwable) {
        getInstance().info(message, throwable);
    }
    
    public static void logWarn(String message) {
        getInstance().warn(message);
    }
    
    public static void logWarn(String message, Throwable throwable) {
        getInstance().warn(message, throwable);
    }
    
    public static void logError(String message) {
        getInstance().error(message);
    }
    
    public static void logError(String message, Throwable throwable) {
        getInstance().error(message, throwable);
    }
    
    public static void logDebug(String message) {
        getInstance().debug(message);
    }
    
    public static void logDebug(String message, Throwable throwable) {
        getInstance().debug(message, throwable);
    }
    
    /**
     * Loggt Performance-Informationen.
     */
    public static void logDatabaseOperation(String operation, long durationMs) {
        // Strictly greater than: 1000 ms is logged as DEBUG, 1001 ms as WARN.
        if (durationMs > 1000) { // Langsame Operationen als Warnung loggen
            getInstance().warn(String.format("Langsame DB-Operation: %s (%d ms)", operation, durationMs));
        } else {
            getInstance().debug(String.format("DB-Operation: %s (%d ms)", operation, durationMs));
        }
    }
    
    /**
     * Loggt UI-Performance-Informationen.
     */
    public static void logUIOperation(String operation, long durationMs) {
        // UI operations use a lower limit: 500 ms is DEBUG, 501 ms is WARN.
        if (durationMs > 500) { // UI-Operationen sollten schnell sein
            getInstance().warn(String.format("Langsame UI-Operation: %s (%d ms)", operation, durationMs));
        } else {
            getInstance().debug(String.format("UI-Operation: %s (%d ms)", operation, durationMs));
        }
    }
    
    /**
     * Loggt Datei-Operationen.
     */
    public static void logFileOperation(String operation, long durationMs) {
        // File operations use the highest limit: 2000 ms is DEBUG, 2001 ms is WARN.
        if (durationMs > 2000) { // Dateisystem-Operationen dürfen länger dauern
            getInstance().warn(String.format("Langsame Datei-Operation: %s (%d ms)", operation, durationMs));
        } else {
            getInstance().debug(String.format("Datei-Operation: %s (%d ms)", operation, durationMs));
        }
    }
}
