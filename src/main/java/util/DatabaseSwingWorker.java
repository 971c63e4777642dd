package util;

import core.DBManager;

import java.sql.ResultSet;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.SwingWorker;

/**
 * SwingWorker-Helper für Datenbankoperationen, um UI-Blockierungen zu vermeiden.
 * Führt Datenbankabfragen in Hintergrundthreads aus und aktualisiert die UI erst nach Abschluss.
 * 
 * Verwendung:
 * <pre>
 * new DatabaseSwingWorker<List<Lieferant>>(
 *     "SELECT * FROM lieferanten",
 *     rs -> { // ResultSet Processor (wird im Hintergrund ausgeführt)
 *         List<Lieferant> lieferanten = new ArrayList<>();
 *         while (rs.next()) {
 *             lieferanten.add(new Lieferant(...));
 *         }
 *         return lieferanten;
 *     },
 *     lieferanten -> { // Success Callback (wird im EDT ausgeführt)
 *         // UI aktualisieren
 *         tabelle.setData(lieferanten);
 *     },
 *     ex -> { // Error Callback (wird im EDT ausgeführt)
 *         JOptionPane.showMessageDialog(this, "Fehler: " + ex.getMessage());
 *     }
 * ).execute();
 * </pre>
 */
public class DatabaseSwingWorker<T> extends SwingWorker<T, String> {
    
    /**
     * With the update constructor, T is expected to be Integer, because doInBackground returns the
     * affected row count.
     */
    private final String sql;
    private final Function<ResultSet, T> resultProcessor;
    private final Consumer<T> onSuccess;
    private final Consumer<Exception> onError;
    private final Consumer<String> onProgress;
    private final boolean isUpdate;
    
    /**
     * Erstellt einen DatabaseSwingWorker für SELECT-Abfragen.
     * 
     * @param sql SQL-Query (SELECT)
     * @param resultProcessor Funktion zum Verarbeiten des ResultSet (wird im Hintergrundthread ausgeführt)
     * @param onSuccess Callback bei Erfolg (wird im EDT ausgeführt)
     * @param onError Callback bei Fehler (wird im EDT ausgeführt)
     */
    public DatabaseSwingWorker(String sql, 
                               Function<ResultSet, T> resultProcessor,
                               Consumer<T> onSuccess,
                               Consumer<Exception> onError) {
        // This SELECT form has no progress reporting. onProgress stays null, so publish is never
        // called.
        this(sql, resultProcessor, onSuccess, onError, null, false);
    }
    
    /**
     * Erstellt einen DatabaseSwingWorker für SELECT-Abfragen mit Progress-Callback.
     */
    public DatabaseSwingWorker(String sql, 
                               Function<ResultSet, T> resultProcessor,
                               Consumer<T> onSuccess,
                               Consumer<Exception> onError,
                               Consumer<String> onProgress) {
        this(sql, resultProcessor, onSuccess, onError, onProgress, false);
    }
    
    /**
     * Erstellt einen DatabaseSwingWorker für INSERT/UPDATE/DELETE-Abfragen.
     * 
     * @param sql SQL-Query (INSERT/UPDATE/DELETE)
     * @param onSuccess Callback bei Erfolg (wird im EDT ausgeführt)
     * @param onError Callback bei Fehler (wird im EDT ausgeführt)
     */
    public DatabaseSwingWorker(String sql,
                               Consumer<T> onSuccess,
                               Consumer<Exception> onError) {
        // This update form has no result processor. The SQL runs through executeUpdate instead of
        // a query.
        this(sql, null, onSuccess, onError, null, true);
    }
    
    /**
     * Privater Konstruktor.
     */
    private DatabaseSwingWorker(String sql,
                               Function<ResultSet, T> resultProcessor,
                               Consumer<T> onSuccess,
                               Consumer<Exception> onError,
                               Consumer<String> onProgress,
                               boolean isUpdate) {
        this.sql = sql;
        this.resultProcessor = resultProcessor;
        this.onSuccess = onSuccess;
        this.onError = onError;
        this.onProgress = onProgress;
        this.isUpdate = isUpdate;
    }
    
    @Override
    protected T doInBackground() throws Exception {
        try {
            if (onProgress != null) {
                // Published messages reach onProgress later on the EDT through process, and one
                // call may carry several of them.
                publish("Starte Datenbankoperation...");
            }
            
            if (isUpdate) {
                // UPDATE/INSERT/DELETE-Operation
                if (onProgress != null) {
                    publish("Führe Update aus...");
                }
                int affectedRows = DBManager.executePreparedStatement(sql, stmt -> {
                    return stmt.executeUpdate();
                });
                
                // Für Updates: Gebe affected rows als Ergebnis zurück (als T cast)
                @SuppressWarnings("unchecked")
                T result = (T) Integer.valueOf(affectedRows);
                // The cast is erased and checks nothing here. If T is not Integer, a
                // ClassCastException appears only where onSuccess uses the value.
                return result;
            } else {
                // SELECT-Abfrage
                if (onProgress != null) {
                    publish("Führe Abfrage aus...");
                }
                // If resultProcessor is null, creating the method reference throws
                // NullPointerException here, and that ends in onError.
                return DBManager.executeQueryWithCallback(sql, resultProcessor::apply);
            }
        } catch (Exception e) {
            if (onProgress != null) {
                publish("Fehler: " + e.getMessage());
            }
            // Rethrowing lets SwingWorker keep the failure, so get() in done throws
            // ExecutionException and onError is called.
            throw e;
        }
    }
    
    @Override
    protected void process(java.util.List<String> chunks) {
        // Progress-Callback im EDT ausführen
        if (onProgress != null) {
            for (String chunk : chunks) {
                onProgress.accept(chunk);
            }
        }
    }
    
    @Override
    protected void done() {
        try {
            // done runs on the EDT after doInBackground has finished, so get() returns at once.
            T result = get();
            // With no onSuccess, the result is dropped.
            if (onSuccess != null) {
                // Success-Callback im EDT ausführen (automatisch durch SwingWorker)
                onSuccess.accept(result);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // then reports the exception.
            Thread.currentThread().interrupt();
            if (onError != null) {
                onError.accept(e);
            }
        } catch (ExecutionException e) {
            if (onError != null) {
                // onError takes only Exception, so a cause that is an Error or another Throwable
                // is wrapped in a RuntimeException.
                onError.accept(e.getCause() instanceof Exception 
                    ? (Exception) e.getCause() 
                    : new RuntimeException(e.getCause()));
            }
        }
    }
}
