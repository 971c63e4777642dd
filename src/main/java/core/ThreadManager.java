package core;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import util.LogManager;

/**
 * Singleton ThreadManager für die Verwaltung von Threads und ExecutorService.
 * Bietet eine zentrale Verwaltung für Thread-Pools.
 */
public class ThreadManager {
    
    private static final LogManager logger = LogManager.getInstance();
    private static final int MAX_TASK_QUEUE_SIZE = 5000; // Maximale Anzahl Tasks in der Queue
    private static final int QUEUE_WARNING_THRESHOLD = 4500; // Warnung bei 90% der max. Queue-Größe
    /**
     * volatile is required for the double-checked locking in getInstance(), so no thread can see a
     * partly constructed instance.
     */
    private static volatile ThreadManager instance;
    
    private final ThreadPoolExecutor executorService;
    private final ScheduledExecutorService scheduledExecutorService;
    private final AtomicInteger activeThreads;
    private final AtomicInteger queueSaturationWarnings = new AtomicInteger(0);
    private final AtomicBoolean isShutdown = new AtomicBoolean(false);
    private final Object shutdownLock = new Object();
    
    private ThreadManager() {
        // Thread-Pool für allgemeine Aufgaben mit Queue-Limit
        int corePoolSize = Runtime.getRuntime().availableProcessors();
        // Threads beyond corePoolSize start only once the 5000-slot queue is full. With 4
        // processors, that means 4 workers until the queue fills, then up to 8. When both are
        // exhausted, CallerRunsPolicy runs the task on the submitting thread, so execute() can
        // block its caller for the length of the task.
        this.executorService = new ThreadPoolExecutor(
            corePoolSize,
            corePoolSize * 2,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(MAX_TASK_QUEUE_SIZE),
            new CidarisThreadFactory(),
            new ThreadPoolExecutor.CallerRunsPolicy() // Führt Task im aufrufenden Thread aus wenn Queue voll
        );
        
        // Scheduled ExecutorService für geplante Aufgaben
        this.scheduledExecutorService = Executors.newScheduledThreadPool(2, new DaemonThreadFactory());
        
        this.activeThreads = new AtomicInteger(0);
    }
    
    /**
     * Factory für benutzerdefinierte Thread-Namen.
     */
    private static class CidarisThreadFactory implements ThreadFactory {
        /**
         * Numbering starts at 1 for each factory instance, giving Cidaris-Worker-1,
         * Cidaris-Worker-2 and so on.
         */
        private final AtomicInteger counter = new AtomicInteger(1);
        
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Cidaris-Worker-" + counter.getAndIncrement());
            // Daemon workers do not keep the JVM alive, so queued or running tasks are cut off at
            // exit unless shutdown() has waited for them.
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> 
                logger.logError("Unbehandelte Ausnahme in Thread " + t.getName(), e));
            return thread;
        }
    }
    
    /**
     * Factory für Daemon-Threads.
     */
    private static class DaemonThreadFactory implements ThreadFactory {
        private final AtomicInteger counter = new AtomicInteger(1);
        
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Cidaris-Scheduled-" + counter.getAndIncrement());
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> 
                logger.logError("Unbehandelte Ausnahme in Scheduled Thread " + t.getName(), e));
            return thread;
        }
    }
    
    /**
     * Gibt die ThreadManager-Instanz zurück (Singleton).
     * 
     * @return Die ThreadManager-Instanz
     */
    public static ThreadManager getInstance() {
        if (instance == null) {
            synchronized (ThreadManager.class) {
                if (instance == null) {
                    instance = new ThreadManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Führt eine Aufgabe in einem Thread aus.
     * Verhindert Ausführung nach shutdown() und bleibt bei Problemen stabil.
     * 
     * @param task Die auszuführende Aufgabe
     */
    public void execute(Runnable task) {
        // Prüfe ob bereits heruntergefahren
        if (isShutdown.get()) {
            logger.logWarning("ThreadManager ist bereits heruntergefahren - Task wird nicht ausgeführt");
            return;
        }
        
        try {
            // Prüfe Queue-Größe und warne wenn nötig
            int currentQueueSize = executorService.getQueue().size();
            // 4500 is 90% of the 5000 limit. The size is a snapshot and can change before this
            // task is queued.
            if (currentQueueSize >= QUEUE_WARNING_THRESHOLD) {
                int warnCount = queueSaturationWarnings.incrementAndGet();
                // The counter is never reset, so the warning is logged on the 1st, 100th, 200th
                // and so on saturated submission over the object's lifetime, not per burst.
                if (warnCount == 1 || warnCount % 100 == 0) {
                    logger.logWarning("ThreadManager-Queue hoch ausgelastet: " + currentQueueSize + "/" + MAX_TASK_QUEUE_SIZE);
                }
            }
            
            // Wrappern um Zähler zu überwachen
            executorService.execute(() -> {
                // Counts tasks in progress, including those run on a caller thread by
                // CallerRunsPolicy. The finally keeps the count balanced even when an Error
                // propagates past the catch.
                activeThreads.incrementAndGet();
                try {
                    task.run();
                } catch (Exception e) {
                    logger.logError("Fehler beim Ausführen des Tasks", e);
                } finally {
                    activeThreads.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException e) {
            // Wenn ThreadPoolExecutor bereits heruntergefahren wurde, Task ablehnen
            logger.logWarning("Task wurde abgelehnt - ExecutorService ist möglicherweise heruntergefahren: " + e.getMessage());
        }
    }
    
    /**
     * Plant eine Aufgabe zur Ausführung nach einer Verzögerung.
     * 
     * @param task Die auszuführende Aufgabe
     * @param delay Die Verzögerung
     * @param unit Die Zeiteinheit
     * @return ScheduledFuture für die geplante Aufgabe
     */
    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        // Unlike execute(), this does not check the shutdown flag. After shutdown, the scheduled
        // executor rejects the task with RejectedExecutionException.
        return scheduledExecutorService.schedule(() -> {
            try {
                task.run();
            } catch (Exception e) {
                logger.logError("Fehler beim Ausführen des geplanten Tasks", e);
            }
        }, delay, unit);
    }
    
    /**
     * Plant eine wiederkehrende Aufgabe.
     * 
     * @param task Die auszuführende Aufgabe
     * @param initialDelay Die anfängliche Verzögerung
     * @param period Die Periode zwischen den Ausführungen
     * @param unit Die Zeiteinheit
     * @return ScheduledFuture für die geplante Aufgabe
     */
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        // Catching Exception keeps the periodic task alive, because a run that throws suppresses
        // all further runs. An Error still ends the series.
        return scheduledExecutorService.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (Exception e) {
                logger.logError("Fehler beim Ausführen des periodischen Tasks", e);
            }
        }, initialDelay, period, unit);
    }
    
    /**
     * Fährt alle Threads herunter (Graceful Shutdown).
     * Idempotent: kann mehrfach aufgerufen werden ohne bei Problemen zu crashen.
     */
    public void shutdown() {
        if (isShutdown.get()) {
            logger.logDebug("ThreadManager ist bereits heruntergefahren");
            return;
        }
        
        // Concurrent callers wait here until the first shutdown has finished, then leave through
        // the second check.
        synchronized (shutdownLock) {
            if (isShutdown.get()) {
                return; // Doppelte Sperre gegen Race-Conditions
            }
            
            logger.logInfo("ThreadManager wird heruntergefahren...");
            
            try {
                executorService.shutdown();
                scheduledExecutorService.shutdown();
                
                // Warte je Executor bis zu 60 Sekunden auf Beendigung aller Tasks
                long timeoutSeconds = 60L;
                boolean executorTerminated = false;
                boolean scheduledTerminated = false;
                
                // If this wait is interrupted, both termination flags stay false, so both
                // executors are forced down below. The restored interrupt flag then makes the
                // later two-second waits throw at once.
                try {
                    executorTerminated = executorService.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);
                    scheduledTerminated = scheduledExecutorService.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    logger.logError("Unterbrechung beim Warten auf Task-Beendigung", e);
                    Thread.currentThread().interrupt();
                }
                
                // Falls graceful shutdown nicht erfolgreich, force shutdown
                if (!executorTerminated) {
                    logger.logWarning("ExecutorService konnte nicht geordnet beendet werden, erzwinge Beendigung");
                    executorService.shutdownNow();
                    
                    // Versuche nochmal kurz (2s) auf Beendigung zu warten nach shutdownNow
                    try {
                        if (!executorService.awaitTermination(2, TimeUnit.SECONDS)) {
                            logger.logWarning("ExecutorService konnte auch nach shutdownNow() nicht vollständig beendet werden");
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                
                if (!scheduledTerminated) {
                    logger.logWarning("ScheduledExecutorService konnte nicht geordnet beendet werden, erzwinge Beendigung");
                    scheduledExecutorService.shutdownNow();
                    
                    // Versuche nochmal kurz (2s) auf Beendigung zu warten nach shutdownNow
                    try {
                        if (!scheduledExecutorService.awaitTermination(2, TimeUnit.SECONDS)) {
                            logger.logWarning("ScheduledExecutorService konnte auch nach shutdownNow() nicht vollständig beendet werden");
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                
                // The flag is set only after all waits, which can take up to 60 + 60 + 2 + 2 = 124
                // seconds. Until then, execute() still passes its flag check, and new submissions
                // meet the rejection policy of the already stopped executor.
                isShutdown.set(true);
                logger.logInfo("ThreadManager wurde heruntergefahren");
                
            } catch (Exception e) {
                // Fallback: Bei Problemen erzwinge Shutdown
                logger.logError("Kritischer Fehler beim Herunterfahren des ThreadManagers", e);
                
                try {
                    if (!executorService.isShutdown()) {
                        executorService.shutdownNow();
                    }
                    if (!scheduledExecutorService.isShutdown()) {
                        scheduledExecutorService.shutdownNow();
                    }
                } catch (Exception ex) {
                    logger.logError("Kritischer Fehler beim erzwungenen Beenden", ex);
                }
                
                isShutdown.set(true);
            }
        }
    }
    
    /**
     * Gibt die Anzahl der aktuell aktiven Threads zurück.
     * 
     * @return Anzahl aktiver Threads
     */
    public int getActiveThreadCount() {
        // Counts wrapped tasks currently running, not pool threads; idle workers are not included.
        return activeThreads.get();
    }
    
    /**
     * Gibt die Größe der wartenden Queue zurück.
     * 
     * @return Anzahl wartender Tasks
     */
    public int getQueueSize() {
        return executorService.getQueue().size();
    }
    
    /**
     * Prüft, ob der ThreadManager heruntergefahren wurde.
     * 
     * @return true wenn alle Executor-Services heruntergefahren sind
     */
    public boolean isShutdown() {
        // True only after shutdown(). forceShutdownAllExecutors() stops the executors but never
        // sets the flag, so this stays false and execute() keeps passing its flag check.
        return isShutdown.get() && executorService.isShutdown() && scheduledExecutorService.isShutdown();
    }
    
    /**
     * Erzwingt das Beenden aller Executor Services.
     */
    public void forceShutdownAllExecutors() {
        // Worst-case run time is 5 + 5 + 2 + 2 + 1 = 15 seconds. This method takes no lock and
        // does not touch isShutdown, so it can overlap a running shutdown().
        logger.logInfo("Beende alle Executor Services (geordnet, dann erzwungen)...");
        
        try {
            if (!executorService.isShutdown()) {
                executorService.shutdown();
            }
            
            if (!scheduledExecutorService.isShutdown()) {
                scheduledExecutorService.shutdown();
            }
            
            // Warte bis zu 5 Sekunden auf Beendigung
            int timeoutSeconds = 5;
            boolean executorTerminated = false;
            boolean scheduledTerminated = false;
            
            try {
                executorTerminated = executorService.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);
                scheduledTerminated = scheduledExecutorService.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.logWarning("Warten auf Task-Beendigung wurde unterbrochen");
                Thread.currentThread().interrupt();
            }
            
            // Falls graceful shutdown nicht erfolgreich, force shutdown
            if (!executorTerminated) {
                logger.logWarning("ExecutorService konnte nicht geordnet beendet werden, erzwinge Beendigung");
                executorService.shutdownNow();
                
                // Versuche nochmal kurz (2s) auf Beendigung zu warten nach shutdownNow
                try {
                    if (!executorService.awaitTermination(2, TimeUnit.SECONDS)) {
                        logger.logWarning("ExecutorService konnte auch nach shutdownNow() nicht vollständig beendet werden");
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            
            if (!scheduledTerminated) {
                logger.logWarning("ScheduledExecutorService konnte nicht geordnet beendet werden, erzwinge Beendigung");
                scheduledExecutorService.shutdownNow();
                
                // Versuche nochmal kurz (2s) auf Beendigung zu warten nach shutdownNow
                try {
                    if (!scheduledExecutorService.awaitTermination(2, TimeUnit.SECONDS)) {
                        logger.logWarning("ScheduledExecutorService konnte auch nach shutdownNow() nicht vollständig beendet werden");
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            
            // Zusätzliche Wartezeit für noch laufende Tasks
            if (!executorService.isTerminated() || !scheduledExecutorService.isTerminated()) {
                logger.logWarning("Einige Tasks konnten nicht beendet werden - finale Wartezeit...");
                try {
                    // Gib laufenden Tasks noch eine Sekunde
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            
            // Prüfe ob alle Executor Services erfolgreich beendet wurden
            if (executorService.isTerminated() && scheduledExecutorService.isTerminated()) {
                logger.logInfo("Alle Executor Services erfolgreich beendet");
            } else {
                logger.logWarning("Einige Executor Services konnten nicht vollständig beendet werden");
            }
            
        } catch (Exception e) {
            logger.logError("Fehler beim Beenden der Executor Services", e);
            
            // Fallback: Einfach sofort alle beenden
            try {
                if (!executorService.isShutdown()) {
                    executorService.shutdownNow();
                }
                
                if (!scheduledExecutorService.isShutdown()) {
                    scheduledExecutorService.shutdownNow();
                }
            } catch (Exception ex) {
                logger.logError("Kritischer Fehler beim erzwungenen Beenden der Executor Services", ex);
            }
        }
    }
}
