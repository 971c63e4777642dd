/*
 * Counts cache hits and misses, query counts and times, and timed method calls per string key,
 * each in a concurrent map of AtomicLong counters. It turns them into a text report or a JSON
 * string. getInstance lazily creates the one shared instance, and creating it starts a daemon
 * thread that samples heap use every five seconds to track a peak. Callers feed data through the
 * record methods and measureMethod. Averages and hit rates are not stored but derived at read time
 * by dividing the paired totals, so resetMetrics only needs to clear counters.
 */
package util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Performance-Monitor für Cidaris
 * 
 * Überwacht CacheManager-Performance, Datenbankzugriffe und Systemmetriken.
 * Bietet detaillierte Statistiken für Optimierungsentscheidungen.
 */
public class PerformanceMonitor {
    
    private static final Logger LOGGER = Logger.getLogger(PerformanceMonitor.class.getName());
    
    /**
     * Assigned only inside the synchronized getInstance, so it is created at most once.
     */
    private static PerformanceMonitor instance;
    
    // Cache-Metriken
    private final Map<String, AtomicLong> cacheHits = new ConcurrentHashMap<>();
    /**
     * Kept apart from cacheHits, so a key can exist in one map and not the other; readers fall
     * back to zero for the missing side.
     */
    private final Map<String, AtomicLong> cacheMisses = new ConcurrentHashMap<>();
    
    // Datenbank-Metriken
    private final Map<String, AtomicLong> queryCounts = new ConcurrentHashMap<>();
    /**
     * Holds the summed milliseconds per query type; divided by the matching queryCounts entry to
     * get an average.
     */
    private final Map<String, AtomicLong> queryTimes = new ConcurrentHashMap<>();
    
    // Methoden-Metriken
    private final Map<String, AtomicLong> methodCalls = new ConcurrentHashMap<>();
    /**
     * Summed milliseconds per method name, including calls that ended in an exception.
     */
    private final Map<String, AtomicLong> methodTimes = new ConcurrentHashMap<>();
    
    // System-Metriken
    private final AtomicLong totalMemoryUsage = new AtomicLong(0);
    /**
     * Written by the monitor thread and set back to zero by resetMetrics.
     */
    private final AtomicLong peakMemoryUsage = new AtomicLong(0);
    /**
     * Rises only through recordGC; nothing in this class detects collections itself.
     */
    private final AtomicLong gcCount = new AtomicLong(0);
    
    /**
     * Starting the sampler here ties one monitor thread to the single instance built by
     * getInstance.
     */
    private PerformanceMonitor() {
        LOGGER.info("PerformanceMonitor initialisiert");
        // Memory-Monitoring in separatem Thread
        startMemoryMonitoring();
    }
    
    /**
     * Synchronized so that two threads calling first at the same time cannot build two instances
     * and two monitor threads.
     */
    public static synchronized PerformanceMonitor getInstance() {
        if (instance == null) {
            instance = new PerformanceMonitor();
        }
        return instance;
    }
    
    /**
     * Erfasst Cache-Hit
     */
    public void recordCacheHit(String cacheKey) {
        // computeIfAbsent creates the counter atomically on first use, so concurrent callers with
        // a new key share one AtomicLong.
        cacheHits.computeIfAbsent(cacheKey, k -> new AtomicLong(0)).incrementAndGet();
    }
    
    /**
     * Erfasst Cache-Miss
     */
    public void recordCacheMiss(String cacheKey) {
        cacheMisses.computeIfAbsent(cacheKey, k -> new AtomicLong(0)).incrementAndGet();
    }
    
    /**
     * Erfasst Datenbankzugriff
     */
    public void recordQuery(String queryType, long executionTimeMs) {
        queryCounts.computeIfAbsent(queryType, k -> new AtomicLong(0)).incrementAndGet();
        // The duration is added as given; two queries of 10 and 30 ms leave count 2 and total 40,
        // which averages to 20.
        queryTimes.computeIfAbsent(queryType, k -> new AtomicLong(0)).addAndGet(executionTimeMs);
    }
    
    /**
     * Erfasst Methodenaufruf-Zeit
     */
    public <T> T measureMethod(String methodName, MethodExecutor<T> executor) throws Exception {
        // Wall-clock milliseconds, so calls shorter than one millisecond add 0.
        long startTime = System.currentTimeMillis();
        
        // Aufruf zählen
        methodCalls.computeIfAbsent(methodName, k -> new AtomicLong(0)).incrementAndGet();
        
        // The call was counted before execute, so failed calls also enter the average.
        try {
            T result = executor.execute();
            long executionTime = System.currentTimeMillis() - startTime;
            
            // Zeit erfassen
            methodTimes.computeIfAbsent(methodName, k -> new AtomicLong(0)).addAndGet(executionTime);
            
            return result;
        } catch (Exception e) {
            // Time is still recorded on failure, and the same exception is rethrown unchanged to
            // the caller.
            long executionTime = System.currentTimeMillis() - startTime;
            methodTimes.computeIfAbsent(methodName, k -> new AtomicLong(0)).addAndGet(executionTime);
            throw e;
        }
    }
    
    /**
     * Gibt Cache-Hit-Rate zurück
     */
    public double getCacheHitRate(String cacheKey) {
        // getOrDefault with a fresh zero counter reads unknown keys without inserting them; 3 hits
        // and 1 miss give 0.75.
        long hits = cacheHits.getOrDefault(cacheKey, new AtomicLong(0)).get();
        long misses = cacheMisses.getOrDefault(cacheKey, new AtomicLong(0)).get();
        long total = hits + misses;
        
        // With no hits and no misses, 0.0 is returned instead of dividing by zero.
        return total > 0 ? (double) hits / total : 0.0;
    }
    
    /**
     * Gibt durchschnittliche Query-Zeit zurück
     */
    public double getAverageQueryTime(String queryType) {
        long count = queryCounts.getOrDefault(queryType, new AtomicLong(0)).get();
        long totalTime = queryTimes.getOrDefault(queryType, new AtomicLong(0)).get();
        
        // An unknown or never-recorded type yields 0.0 rather than NaN.
        return count > 0 ? (double) totalTime / count : 0.0;
    }
    
    /**
     * Gibt durchschnittliche Methoden-Zeit zurück
     */
    public double getAverageMethodTime(String methodName) {
        long count = methodCalls.getOrDefault(methodName, new AtomicLong(0)).get();
        long totalTime = methodTimes.getOrDefault(methodName, new AtomicLong(0)).get();
        
        return count > 0 ? (double) totalTime / count : 0.0;
    }
    
    /**
     * Gibt Performance-Report zurück
     */
    public String generatePerformanceReport() {
        StringBuilder report = new StringBuilder();
        report.append("=== CIDARIS PERFORMANCE REPORT ===\n");
        report.append("Erstellt: ").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).append("\n\n");
        
        // Cache-Statistiken
        report.append("--- CACHE PERFORMANCE ---\n");
        // Iterates only keys with at least one hit, so a key with only misses does not appear in
        // the report.
        for (String cacheKey : cacheHits.keySet()) {
            double hitRate = getCacheHitRate(cacheKey);
            long hits = cacheHits.get(cacheKey).get();
            long misses = cacheMisses.getOrDefault(cacheKey, new AtomicLong(0)).get();
            
            // The rate is scaled to percent, so 0.75 prints as 75.00; the default locale decides
            // the decimal separator here.
            report.append(String.format("%s: %.2f%% Hit-Rate (%d Hits, %d Misses)\n", 
                cacheKey, hitRate * 100, hits, misses));
        }
        
        // Datenbank-Statistiken
        report.append("\n--- DATENBANK PERFORMANCE ---\n");
        for (String queryType : queryCounts.keySet()) {
            double avgTime = getAverageQueryTime(queryType);
            long count = queryCounts.get(queryType).get();
            
            report.append(String.format("%s: %.2f ms Durchschnitt (%d Aufrufe)\n", 
                queryType, avgTime, count));
        }
        
        // Methoden-Statistiken
        report.append("\n--- METHODEN PERFORMANCE ---\n");
        for (String methodName : methodCalls.keySet()) {
            double avgTime = getAverageMethodTime(methodName);
            long count = methodCalls.get(methodName).get();
            
            report.append(String.format("%s: %.2f ms Durchschnitt (%d Aufrufe)\n", 
                methodName, avgTime, count));
        }
        
        // System-Statistiken
        report.append("\n--- SYSTEM PERFORMANCE ---\n");
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // Used memory is the allocated heap minus its free part; the percentage compares it
        // against maxMemory, not totalMemory.
        long usedMemory = totalMemory - freeMemory;
        long maxMemory = runtime.maxMemory();
        
        report.append(String.format("Memory Usage: %.2f MB / %.2f MB (%.1f%%)\n", 
            usedMemory / 1024.0 / 1024.0, 
            maxMemory / 1024.0 / 1024.0,
            (double) usedMemory / maxMemory * 100));
        
        report.append(String.format("Peak Memory: %.2f MB\n", 
            peakMemoryUsage.get() / 1024.0 / 1024.0));
        
        report.append(String.format("GC Count: %d\n", gcCount.get()));
        
        return report.toString();
    }
    
    /**
     * Startet Memory-Monitoring in separatem Thread
     */
    private void startMemoryMonitoring() {
        Thread monitorThread = new Thread(() -> {
            // Runs until interrupted; an interrupt during sleep arrives as InterruptedException
            // below.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Runtime runtime = Runtime.getRuntime();
                    long usedMemory = runtime.totalMemory() - runtime.freeMemory();
                    
                    // Accumulates every sample into a running sum.
                    totalMemoryUsage.addAndGet(usedMemory);
                    
                    // Peak-Memory aktualisieren
                    long currentPeak = peakMemoryUsage.get();
                    if (usedMemory > currentPeak) {
                        // compareAndSet writes the new peak only if no other write changed it
                        // since it was read.
                        peakMemoryUsage.compareAndSet(currentPeak, usedMemory);
                    }
                    
                    // Alle 5 Sekunden messen
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the exception cleared, then leaves the
                    // loop.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Other failures are logged and sampling continues on the next pass.
                    LOGGER.warning("Fehler beim Memory-Monitoring: " + e.getMessage());
                }
            }
        });
        
        // Daemon so this endless loop does not keep the JVM from exiting.
        monitorThread.setDaemon(true);
        monitorThread.setName("PerformanceMonitor-Memory");
        monitorThread.start();
    }
    
    /**
     * Erfasst GC-Ereignis (manuell aufrufen)
     */
    public void recordGC() {
        // Counts only what callers report.
        gcCount.incrementAndGet();
    }
    
    /**
     * Setzt alle Metriken zurück
     */
    public void resetMetrics() {
        // Clearing the maps drops keys entirely; the next record call recreates a zero counter
        // through computeIfAbsent.
        cacheHits.clear();
        cacheMisses.clear();
        queryCounts.clear();
        queryTimes.clear();
        methodCalls.clear();
        methodTimes.clear();
        totalMemoryUsage.set(0);
        peakMemoryUsage.set(0);
        gcCount.set(0);
        
        LOGGER.info("Performance-Metriken zurückgesetzt");
    }
    
    /**
     * Exportiert Metriken als JSON
     */
    public String exportAsJson() {
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        // LocalDateTime.toString gives an ISO-8601 local time without zone.
        json.append("  \"timestamp\": \"").append(LocalDateTime.now().toString()).append("\",\n");
        
        // Cache-Metriken
        json.append("  \"cache\": {\n");
        boolean first = true;
        // The first flag puts a comma before every entry except the first; an empty map yields an
        // object with just blank lines inside.
        for (String cacheKey : cacheHits.keySet()) {
            if (!first) json.append(",\n");
            double hitRate = getCacheHitRate(cacheKey);
            json.append(String.format("    \"%s\": {\n", cacheKey));
            // Locale.ROOT forces a dot as decimal separator so the value stays a valid JSON number
            // under any default locale.
            json.append(String.format(Locale.ROOT, "      \"hitRate\": %.4f,\n", hitRate));
            json.append(String.format("      \"hits\": %d,\n", cacheHits.get(cacheKey).get()));
            json.append(String.format("      \"misses\": %d\n", cacheMisses.getOrDefault(cacheKey, new AtomicLong(0)).get()));
            json.append("    }");
            first = false;
        }
        json.append("\n  },\n");
        
        // Query-Metriken
        json.append("  \"queries\": {\n");
        first = true;
        // Only query metrics follow; method timings appear in the text report but not in this
        // JSON.
        for (String queryType : queryCounts.keySet()) {
            if (!first) json.append(",\n");
            double avgTime = getAverageQueryTime(queryType);
            json.append(String.format("    \"%s\": {\n", queryType));
            json.append(String.format(Locale.ROOT, "      \"averageTime\": %.2f,\n", avgTime));
            json.append(String.format("      \"count\": %d\n", queryCounts.get(queryType).get()));
            json.append("    }");
            first = false;
        }
        json.append("\n  },\n");
        
        // System-Metriken
        json.append("  \"system\": {\n");
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        json.append(String.format("    \"memoryUsage\": %d,\n", usedMemory));
        json.append(String.format("    \"peakMemory\": %d,\n", peakMemoryUsage.get()));
        json.append(String.format("    \"gcCount\": %d\n", gcCount.get()));
        json.append("  }\n");
        
        json.append("}");
        return json.toString();
    }
    
    /**
     * Funktionales Interface für Methoden-Executor
     */
    @FunctionalInterface
    public interface MethodExecutor<T> {
        /**
         * May throw any checked exception, which measureMethod passes on after recording the time.
         */
        T execute() throws Exception;
    }
}
