/*
 * Runs an operation up to maxRetries times, optionally bounding each attempt with a timeout, and
 * sleeps retryDelayMs between attempts. With a positive timeout the operation runs through
 * CompletableFuture and the caller waits on it; otherwise it runs on the calling thread. Timeouts
 * and failures are logged and retried, an interrupt while waiting for a result ends the run early,
 * and when all attempts fail the last exception is logged as an error. The Runnable variant
 * reports success as a boolean; the Supplier variant returns the result or a caller-supplied
 * default.
 */
package util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

public class RetryWithTimeout {
    
    private static final LogManager logger = LogManager.getInstance();
    
    
    public static boolean executeWithRetryAndTimeout(
            Runnable operation, 
            int maxRetries, 
            long retryDelayMs, 
            long timeoutMs,
            String operationName) {
        
        // Values below 1 are clamped so at least one attempt runs, e.g. 0 gives one attempt.
        if (maxRetries < 1) {
            logger.logWarning("maxRetries muss mindestens 1 sein, verwende 1");
            maxRetries = 1;
        }
        
        Exception lastException = null;
        
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                if (timeoutMs > 0) {
                    // Mit Timeout
                    Future<?> future = CompletableFuture.runAsync(operation);
                    try {
                        future.get(timeoutMs, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        // Cancelling ends the wait for this attempt; the next attempt starts a new
                        // future.
                        future.cancel(true);
                        logger.logWarning(operationName + " - Timeout nach " + timeoutMs + "ms (Versuch " + attempt + "/" + maxRetries + ")");
                        lastException = new TimeoutException("Operation überschritt Timeout von " + timeoutMs + "ms");
                        
                        // Bei Timeout: Warte vor nächstem Versuch (außer es ist der letzte)
                        if (attempt < maxRetries) {
                            waitWithInterruptHandling(retryDelayMs);
                        }
                        // continue skips the success path; on the last attempt the loop ends and
                        // this TimeoutException is logged as the final cause.
                        continue;
                    } catch (InterruptedException e) {
                        future.cancel(true);
                        // An interrupt of the waiting thread restores the interrupt flag and stops
                        // all further attempts.
                        Thread.currentThread().interrupt();
                        logger.logWarning(operationName + " unterbrochen (Versuch " + attempt + "/" + maxRetries + ")");
                        return false;
                    } catch (ExecutionException e) {
                        // A failure inside the operation is unwrapped and rethrown, so the outer
                        // catch counts it as a failed attempt like a synchronous exception.
                        throw new RuntimeException(e.getCause());
                    }
                } else {
                    // Ohne Timeout
                    operation.run();
                }
                
                // Erfolg!
                if (attempt > 1) {
                    // Logged only when success needed more than one attempt.
                    logger.logInfo(operationName + " erfolgreich nach " + attempt + " Versuchen");
                }
                return true;
                
            } catch (Exception e) {
                // Only the most recent exception is kept for the final error log.
                lastException = e;
                logger.logWarning(operationName + " fehlgeschlagen (Versuch " + attempt + "/" + maxRetries + "): " + e.getMessage());
                
                // Warte vor nächstem Versuch (außer es ist der letzte)
                if (attempt < maxRetries) {
                    waitWithInterruptHandling(retryDelayMs);
                }
            }
        }
        
        // Alle Versuche fehlgeschlagen
        logger.logError(operationName + " fehlgeschlagen nach " + maxRetries + " Versuchen", lastException);
        return false;
    }
    
    /**
     * Same loop as the Runnable variant; defaultValue is returned on interrupt or after all
     * attempts fail, so a default equal to a real result cannot be told apart from it.
     */
    public static <T> T executeWithRetryAndTimeout(
            Supplier<T> operation,
            T defaultValue,
            int maxRetries,
            long retryDelayMs,
            long timeoutMs,
            String operationName) {
        
        if (maxRetries < 1) {
            logger.logWarning("maxRetries muss mindestens 1 sein, verwende 1");
            maxRetries = 1;
        }
        
        Exception lastException = null;
        
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                T result;
                
                if (timeoutMs > 0) {
                    // Mit Timeout
                    Future<T> future = CompletableFuture.supplyAsync(operation);
                    try {
                        result = future.get(timeoutMs, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        future.cancel(true);
                        logger.logWarning(operationName + " - Timeout nach " + timeoutMs + "ms (Versuch " + attempt + "/" + maxRetries + ")");
                        lastException = new TimeoutException("Operation überschritt Timeout von " + timeoutMs + "ms");
                        
                        if (attempt < maxRetries) {
                            waitWithInterruptHandling(retryDelayMs);
                        }
                        continue;
                    } catch (InterruptedException e) {
                        future.cancel(true);
                        Thread.currentThread().interrupt();
                        logger.logWarning(operationName + " unterbrochen (Versuch " + attempt + "/" + maxRetries + ")");
                        return defaultValue;
                    } catch (ExecutionException e) {
                        throw new RuntimeException(e.getCause());
                    }
                } else {
                    // Ohne Timeout
                    result = operation.get();
                }
                
                // Erfolg!
                if (attempt > 1) {
                    logger.logInfo(operationName + " erfolgreich nach " + attempt + " Versuchen");
                }
                return result;
                
            } catch (Exception e) {
                lastException = e;
                logger.logWarning(operationName + " fehlgeschlagen (Versuch " + attempt + "/" + maxRetries + "): " + e.getMessage());
                
                if (attempt < maxRetries) {
                    waitWithInterruptHandling(retryDelayMs);
                }
            }
        }
        
        // Alle Versuche fehlgeschlagen
        logger.logError(operationName + " fehlgeschlagen nach " + maxRetries + " Versuchen", lastException);
        return defaultValue;
    }
    
    /**
     * An interrupted sleep restores the interrupt flag and throws a RuntimeException that reaches
     * the caller of the retry method. When thrown after a timeout, the attempt's catch takes it
     * first, and its next sleep fails at once because the flag is still set.
     */
    private static void waitWithInterruptHandling(long delayMs) {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Retry-Operation unterbrochen", ie);
        }
    }
    
    public static long calculateTotalTimeout(int maxRetries, long retryDelayMs, long timeoutMs) {
        if (timeoutMs <= 0) {
            // Without a per-attempt timeout there is no bound to compute.
            return 0; // Kein Timeout
        }
        // Counts only timeouts and delays: 3 attempts, 1000 ms timeout and 500 ms delay give
        // 3*1000 + 2*500 = 4000 ms.
        return (maxRetries * timeoutMs) + ((maxRetries - 1) * retryDelayMs);
    }
}
