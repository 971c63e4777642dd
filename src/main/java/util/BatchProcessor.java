/*
 * Runs parameterised SQL statements in bulk on a shared pool of four daemon threads. Each public
 * insert, update or delete call returns a future, takes its own connection from DBManager, binds
 * every row of the data list in order, and commits after each full chunk of batchSize rows and
 * once more for any leftover rows. Each call also adds its counts to the process-wide totals that
 * getStats reports. executeParallelBatches starts several such jobs at once and joins them in list
 * order, and the static helpers route through one lazily created shared instance.
 */
package util;

import core.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Batch-Processing-System für effiziente Datenbankoperationen
 */
public class BatchProcessor {
    /**
     * Upper bound for the batch size chosen by the two-argument overloads; a smaller data list
     * lowers it to the list's own size.
     */
    private static final int DEFAULT_BATCH_SIZE = 1000;
    private static final int MAX_BATCH_SIZE = 10000;
    private static final long BATCH_TIMEOUT_MS = 5000;
    
    /**
     * Four worker threads run every batch job, so at most four jobs hold a connection at once
     * while further jobs wait in the pool's queue.
     */
    private final ExecutorService executor;
    /**
     * Running totals across every job this instance has run; atomics are used because jobs finish
     * on different pool threads.
     */
    private final AtomicLong totalProcessed = new AtomicLong(0);
    private final AtomicLong totalErrors = new AtomicLong(0);
    
    /**
     * Created on the first getInstance call and shared by the static convenience helpers.
     */
    private static BatchProcessor instance;
    
    public BatchProcessor() {
        // Daemon threads let the JVM exit even if shutdown is never called; all four threads carry
        // the same name.
        this.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "BatchProcessor-Thread");
            t.setDaemon(true);
            return t;
        });
    }
    
    /**
     * Führt Batch-Insert-Operationen aus
     */
    public CompletableFuture<BatchResult> executeBatchInsert(
            String sql, List<Object[]> data, int batchSize) {
        
        // The body runs on this class's executor, not the common pool, and always completes
        // normally, because every SQLException is caught and turned into error counts.
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            int processed = 0;
            int errors = 0;
            
            // Both the statement and the connection are closed when the job ends, whether it
            // succeeds or fails.
            try (Connection conn = DBManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                
                // Auto-commit is switched off so each chunk becomes one transaction that the
                // explicit commit or rollback below ends.
                conn.setAutoCommit(false);
                
                for (int i = 0; i < data.size(); i++) {
                    Object[] row = data.get(i);
                    for (int j = 0; j < row.length; j++) {
                        // JDBC parameter indexes start at 1, so array element j binds to
                        // placeholder j + 1; each row must match the placeholder count of sql.
                        stmt.setObject(j + 1, row[j]);
                    }
                    stmt.addBatch();
                    processed++;
                    
                    // batchSize is used as a divisor, so it must be at least 1. With 2500 rows and
                    // size 1000 this fires at rows 1000 and 2000, and 500 rows are left for the
                    // remainder step.
                    if (processed % batchSize == 0) {
                        try {
                            // Commits right after each chunk, so chunks already committed stay in
                            // the database even if a later chunk is rolled back.
                            int[] results = stmt.executeBatch();
                            conn.commit();
                            
                            // Prüfe Ergebnisse
                            for (int result : results) {
                                // Only entries the driver reports as EXECUTE_FAILED count as
                                // errors; success counts and SUCCESS_NO_INFO are not checked
                                // further.
                                if (result == PreparedStatement.EXECUTE_FAILED) {
                                    errors++;
                                }
                            }
                            
                        } catch (SQLException e) {
                            conn.rollback();
                            // A failed chunk counts all of its rows as errors, since the rollback
                            // discards the whole chunk.
                            errors += batchSize;
                            AsyncLogger.logError("Batch-Insert Fehler", e);
                        }
                    }
                }
                
                // Verarbeite verbleibende Einträge
                if (processed % batchSize != 0) {
                    // Sends only the rows added since the last full chunk; with 2500 rows and size
                    // 1000 this is 2500 % 1000 = 500 rows.
                    try {
                        int[] results = stmt.executeBatch();
                        conn.commit();
                        
                        for (int result : results) {
                            if (result == PreparedStatement.EXECUTE_FAILED) {
                                errors++;
                            }
                        }
                        
                    } catch (SQLException e) {
                        conn.rollback();
                        // Only the leftover rows are counted here, such as 500 in the example
                        // above, because earlier chunks were handled in the loop.
                        errors += (processed % batchSize);
                        AsyncLogger.logError("Batch-Insert Fehler (Rest)", e);
                    }
                }
                
            } catch (SQLException e) {
                // A failure to get a connection or prepare the statement, or any other
                // SQLException not caught above, marks every row counted so far as an error; if it
                // happens before the loop, processed is still 0.
                errors = processed;
                AsyncLogger.logError("Batch-Insert Verbindungsfehler", e);
            }
            
            // Duration covers connection setup, binding and all commits, measured on the pool
            // thread.
            long duration = System.currentTimeMillis() - startTime;
            // These counts feed getStats; they add up across every job, not only this one.
            totalProcessed.addAndGet(processed);
            totalErrors.addAndGet(errors);
            
            AsyncLogger.logDatabaseOperation("Batch-Insert", duration);
            
            return new BatchResult(processed, errors, duration);
            
        }, executor);
    }
    
    /**
     * Führt Batch-Update-Operationen aus
     */
    public CompletableFuture<BatchResult> executeBatchUpdate(
            String sql, List<Object[]> data, int batchSize) {
        
        // Works the same way as executeBatchInsert, with chunked commits, per-chunk rollback and
        // the same error counting, and differs only in its log labels.
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            int processed = 0;
            int errors = 0;
            
            try (Connection conn = DBManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                
                conn.setAutoCommit(false);
                
                for (int i = 0; i < data.size(); i++) {
                    Object[] row = data.get(i);
                    for (int j = 0; j < row.length; j++) {
                        stmt.setObject(j + 1, row[j]);
                    }
                    stmt.addBatch();
                    processed++;
                    
                    if (processed % batchSize == 0) {
                        try {
                            int[] results = stmt.executeBatch();
                            conn.commit();
                            
                            for (int result : results) {
                                if (result == PreparedStatement.EXECUTE_FAILED) {
                                    errors++;
                                }
                            }
                            
                        } catch (SQLException e) {
                            conn.rollback();
                            errors += batchSize;
                            AsyncLogger.logError("Batch-Update Fehler", e);
                        }
                    }
                }
                
                if (processed % batchSize != 0) {
                    try {
                        int[] results = stmt.executeBatch();
                        conn.commit();
                        
                        for (int result : results) {
                            if (result == PreparedStatement.EXECUTE_FAILED) {
                                errors++;
                            }
                        }
                        
                    } catch (SQLException e) {
                        conn.rollback();
                        errors += (processed % batchSize);
                        AsyncLogger.logError("Batch-Update Fehler (Rest)", e);
                    }
                }
                
            } catch (SQLException e) {
                errors = processed;
                AsyncLogger.logError("Batch-Update Verbindungsfehler", e);
            }
            
            long duration = System.currentTimeMillis() - startTime;
            totalProcessed.addAndGet(processed);
            totalErrors.addAndGet(errors);
            
            AsyncLogger.logDatabaseOperation("Batch-Update", duration);
            
            return new BatchResult(processed, errors, duration);
            
        }, executor);
    }
    
    /**
     * Führt Batch-Delete-Operationen aus
     */
    public CompletableFuture<BatchResult> executeBatchDelete(
            String sql, List<Object[]> data, int batchSize) {
        
        // Works the same way as the insert and update jobs and differs only in its log labels;
        // delete parameters are bound row by row like any other statement.
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            int processed = 0;
            int errors = 0;
            
            try (Connection conn = DBManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                
                conn.setAutoCommit(false);
                
                for (int i = 0; i < data.size(); i++) {
                    Object[] row = data.get(i);
                    for (int j = 0; j < row.length; j++) {
                        stmt.setObject(j + 1, row[j]);
                    }
                    stmt.addBatch();
                    processed++;
                    
                    if (processed % batchSize == 0) {
                        try {
                            int[] results = stmt.executeBatch();
                            conn.commit();
                            
                            for (int result : results) {
                                if (result == PreparedStatement.EXECUTE_FAILED) {
                                    errors++;
                                }
                            }
                            
                        } catch (SQLException e) {
                            conn.rollback();
                            errors += batchSize;
                            AsyncLogger.logError("Batch-Delete Fehler", e);
                        }
                    }
                }
                
                if (processed % batchSize != 0) {
                    try {
                        int[] results = stmt.executeBatch();
                        conn.commit();
                        
                        for (int result : results) {
                            if (result == PreparedStatement.EXECUTE_FAILED) {
                                errors++;
                            }
                        }
                        
                    } catch (SQLException e) {
                        conn.rollback();
                        errors += (processed % batchSize);
                        AsyncLogger.logError("Batch-Delete Fehler (Rest)", e);
                    }
                }
                
            } catch (SQLException e) {
                errors = processed;
                AsyncLogger.logError("Batch-Delete Verbindungsfehler", e);
            }
            
            long duration = System.currentTimeMillis() - startTime;
            totalProcessed.addAndGet(processed);
            totalErrors.addAndGet(errors);
            
            AsyncLogger.logDatabaseOperation("Batch-Delete", duration);
            
            return new BatchResult(processed, errors, duration);
            
        }, executor);
    }
    
    /**
     * Führt Batch-Insert mit Standard-Batch-Größe aus
     */
    public CompletableFuture<BatchResult> executeBatchInsert(
            String sql, List<Object[]> data) {
        // Keeps the size between 1 and DEFAULT_BATCH_SIZE: 2500 rows give 1000, 3 rows give 3, and
        // an empty list gives 1, so the modulus never divides by zero.
        int batchSize = Math.max(1, Math.min(DEFAULT_BATCH_SIZE, data.size()));
        return executeBatchInsert(sql, data, batchSize);
    }
    
    /**
     * Führt Batch-Update mit Standard-Batch-Größe aus
     */
    public CompletableFuture<BatchResult> executeBatchUpdate(
            String sql, List<Object[]> data) {
        int batchSize = Math.max(1, Math.min(DEFAULT_BATCH_SIZE, data.size()));
        return executeBatchUpdate(sql, data, batchSize);
    }
    
    /**
     * Führt Batch-Delete mit Standard-Batch-Größe aus
     */
    public CompletableFuture<BatchResult> executeBatchDelete(
            String sql, List<Object[]> data) {
        int batchSize = Math.max(1, Math.min(DEFAULT_BATCH_SIZE, data.size()));
        return executeBatchDelete(sql, data, batchSize);
    }
    
    /**
     * Führt mehrere Batch-Operationen parallel aus
     */
    public CompletableFuture<List<BatchResult>> executeParallelBatches(
            List<BatchOperation> operations) {
        
        // Each operation's job is started as soon as it is visited, so the jobs run concurrently,
        // limited only by the four pool threads.
        List<CompletableFuture<BatchResult>> futures = new ArrayList<>();
        
        for (BatchOperation operation : operations) {
            CompletableFuture<BatchResult> future;
            
            switch (operation.getType()) {
                case INSERT:
                    future = executeBatchInsert(
                        operation.getSql(), 
                        operation.getData(), 
                        operation.getBatchSize()
                    );
                    break;
                case UPDATE:
                    future = executeBatchUpdate(
                        operation.getSql(), 
                        operation.getData(), 
                        operation.getBatchSize()
                    );
                    break;
                case DELETE:
                    future = executeBatchDelete(
                        operation.getSql(), 
                        operation.getData(), 
                        operation.getBatchSize()
                    );
                    break;
                default:
                    // Falls back to a finished empty result for any type not handled above, so the
                    // result list keeps one entry per operation.
                    future = CompletableFuture.completedFuture(
                        new BatchResult(0, 0, 0)
                    );
            }
            
            futures.add(future);
        }
        
        // allOf only waits for every job to finish; join then collects the results in the same
        // order as the operations list.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(v -> futures.stream()
                .map(CompletableFuture::join)
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll));
    }
    
    /**
     * Erhält Statistiken über die Batch-Verarbeitung
     */
    public String getStats() {
        // The error rate is errors divided by processed, times 100: 25 errors out of 1000 rows
        // prints 2.50%, and 0 rows prints 0.00% instead of dividing by zero.
        return String.format(
            "BatchProcessor-Statistiken:\n" +
            "Gesamt verarbeitet: %d\n" +
            "Gesamt Fehler: %d\n" +
            "Fehlerrate: %.2f%%",
            totalProcessed.get(),
            totalErrors.get(),
            totalProcessed.get() > 0 ? 
                (double) totalErrors.get() / totalProcessed.get() * 100 : 0
        );
    }
    
    /**
     * Beendet den Executor-Service
     */
    public void shutdown() {
        // Stops new jobs from being accepted, but jobs already queued are still run.
        executor.shutdown();
        try {
            // Waits up to 30 seconds for running jobs to finish before interrupting them with
            // shutdownNow.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so code further up can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }
    
    /**
     * Batch-Operation-Ergebnis
     */
    public static class BatchResult {
        /**
         * Result of one batch job that cannot be changed after creation; errors can exceed real
         * failures when a whole rolled-back chunk is counted.
         */
        private final int processed;
        private final int errors;
        private final long durationMs;
        
        public BatchResult(int processed, int errors, long durationMs) {
            this.processed = processed;
            this.errors = errors;
            this.durationMs = durationMs;
        }
        
        public int getProcessed() { return processed; }
        public int getErrors() { return errors; }
        public long getDurationMs() { return durationMs; }
        /**
         * A job counts as successful only when no row was counted as an error.
         */
        public boolean isSuccess() { return errors == 0; }
        public double getErrorRate() { 
            // Gives a percentage, for example 3 errors out of 200 rows gives 1.5, and 0 when
            // nothing was processed.
            return processed > 0 ? (double) errors / processed * 100 : 0; 
        }
        
        @Override
        public String toString() {
            return String.format(
                "BatchResult{processed=%d, errors=%d, duration=%dms, errorRate=%.2f%%}",
                processed, errors, durationMs, getErrorRate()
            );
        }
    }
    
    /**
     * Batch-Operation-Konfiguration
     */
    public static class BatchOperation {
        /**
         * Describes one job for executeParallelBatches; batchSize is passed on as given, so it
         * must be at least 1.
         */
        private final OperationType type;
        private final String sql;
        private final List<Object[]> data;
        private final int batchSize;
        
        public BatchOperation(OperationType type, String sql, 
                            List<Object[]> data, int batchSize) {
            this.type = type;
            this.sql = sql;
            this.data = data;
            this.batchSize = batchSize;
        }
        
        public OperationType getType() { return type; }
        public String getSql() { return sql; }
        public List<Object[]> getData() { return data; }
        public int getBatchSize() { return batchSize; }
    }
    
    /**
     * Operation-Typen
     */
    public enum OperationType {
        INSERT, UPDATE, DELETE
    }
    
    /**
     * Factory-Methode für Singleton-Instanz
     */
    public static synchronized BatchProcessor getInstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new BatchProcessor();
        }
        return instance;
    }
    
    /**
     * Convenience-Methoden für häufige Operationen
     */
    public static CompletableFuture<BatchResult> batchInsert(
            String sql, List<Object[]> data) {
        // These helpers use the shared instance and the default batch size; its counters add up
        // calls from every caller.
        return getInstance().executeBatchInsert(sql, data);
    }
    
    public static CompletableFuture<BatchResult> batchUpdate(
            String sql, List<Object[]> data) {
        return getInstance().executeBatchUpdate(sql, data);
    }
    
    public static CompletableFuture<BatchResult> batchDelete(
            String sql, List<Object[]> data) {
        return getInstance().executeBatchDelete(sql, data);
    }
    
    public static CompletableFuture<List<BatchResult>> parallelBatches(
            List<BatchOperation> operations) {
        return getInstance().executeParallelBatches(operations);
    }
}
