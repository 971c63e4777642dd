/*
 * Handles time limits for customer imports. berechneTimeoutMs scales a limit with the row count
 * within configurable bounds. ausfuehrenMitTimeout runs work on a fresh daemon thread and turns an
 * overrun into KundenImportTimeoutException. istTimeoutFehler recognises a timeout anywhere in a
 * cause chain, either by exception type or by message text. timeoutHinweisFuerPhase builds the
 * German user hint for a given phase name.
 */
package util;

import core.Config;

import java.net.SocketTimeoutException;
import java.sql.SQLTimeoutException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Zeitueberwachung und Abbruch-Meldungen fuer Kunden-Importe.
 */
public final class KundenImportTimeoutSupport {

    private static final int DEFAULT_MIN_MS = 120_000;
    private static final int DEFAULT_MAX_MS = 900_000;
    private static final int DEFAULT_PER_ROW_MS = 400;

    private KundenImportTimeoutSupport() {
    }

    public static long berechneTimeoutMs(int zeilenAnzahl) {
        int min = Config.getIntValue("kunden.import.timeout.min.ms", DEFAULT_MIN_MS);
        int max = Config.getIntValue("kunden.import.timeout.max.ms", DEFAULT_MAX_MS);
        int perRow = Config.getIntValue("kunden.import.timeout.per_row.ms", DEFAULT_PER_ROW_MS);
        // With defaults, 500 rows give 120000 + 500 * 400 = 320000 ms, and 2000 rows give 920000.
        // Negative counts are treated as zero, and the long cast keeps the product from
        // overflowing int.
        long t = min + (long) Math.max(0, zeilenAnzahl) * perRow;
        // Clamps into [min, max], so 920000 becomes 900000; if max is configured below min, max
        // wins.
        return Math.min(max, Math.max(min, t));
    }

    public static boolean istTimeoutFehler(Throwable t) {
        // Walks the whole cause chain, so a timeout wrapped in other exceptions is still detected.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof TimeoutException
                    || c instanceof SocketTimeoutException
                    || c instanceof SQLTimeoutException
                    || c instanceof KundenImportTimeoutException) {
                return true;
            }
            String msg = c.getMessage();
            if (msg != null) {
                // Matching is case-insensitive and also treats a pool message about an unavailable
                // connection as a timeout.
                String m = msg.toLowerCase(Locale.GERMAN);
                if (m.contains("timeout")
                        || m.contains("timed out")
                        || m.contains("zeitüberschreitung")
                        || m.contains("zeitueberschreitung")
                        || m.contains("connection is not available")
                        || m.contains("lock") && m.contains("timeout")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String timeoutHinweisFuerPhase(String phase) {
        return phase + " hat zu lange gedauert (Zeitüberschreitung).\n\n"
                + "Mögliche Ursachen: langsame Datenbankverbindung, sehr viele Zeilen oder eine temporäre Datenbanksperre.\n\n"
                + "Bitte die Verbindung prüfen und den Import ggf. in kleineren Dateien erneut versuchen.";
    }

    /**
     * Fuehrt Arbeit in einem Hintergrund-Thread aus und bricht nach Timeout ab.
     */
    public static <T> T ausfuehrenMitTimeout(Supplier<T> work, long timeoutMs, String phase) throws Exception {
        // Each call creates its own single-thread executor; the daemon flag keeps a stuck task
        // from holding the JVM open, and the thread name carries the phase.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "KundenImport-" + phase);
            t.setDaemon(true);
            return t;
        });
        Future<T> future = executor.submit(work::get);
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) only interrupts the worker, so work that ignores interrupts may keep
            // running in the background.
            future.cancel(true);
            throw new KundenImportTimeoutException(phase, timeoutMs, e);
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so callers see what the work itself threw; only a
            // cause that is neither an Exception nor an Error keeps the wrapper.
            Throwable cause = e.getCause();
            if (cause instanceof Exception ex) {
                throw ex;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw e;
        } finally {
            // Runs after success as well as failure, so no call leaves an idle executor behind.
            executor.shutdownNow();
        }
    }

    public static final class KundenImportTimeoutException extends Exception {
        private final String phase;
        private final long timeoutMs;

        public KundenImportTimeoutException(String phase, long timeoutMs, Throwable cause) {
            // Integer division reports whole seconds, for example 320000 ms gives 320 and 1500 ms
            // gives 1.
            super(phase + " – Zeitüberschreitung nach " + (timeoutMs / 1000) + " Sekunden", cause);
            this.phase = phase;
            this.timeoutMs = timeoutMs;
        }

        public String getPhase() {
            return phase;
        }

        public long getTimeoutMs() {
            return timeoutMs;
        }
    }
}
