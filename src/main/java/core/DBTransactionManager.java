package core;

import core.db.h2.H2DBPermissionManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import util.KundenImportContext;
import util.LogManager;

/**
 * Manager für Datenbanktransaktionen.
 * Verwendet try-with-resources, lambda functions und zentrale Fehlerbehandlung.
 * Bietet einen konsistenten Weg für alle Datenbankoperationen im Projekt.
 * 
 * <p><strong>Hauptziele:</strong>
 * <ul>
 *   <li>Zentrale Transaktionsverwaltung</li>
 *   <li>Automatisches Resource-Cleanup und Exception-Handling</li>
 *   <li>Lambda-Expressions für konsistente DB-Zugriffe</li>
 *   <li>Einheitliche Fehlerbehandlung mit Rollback-Mechanismen</li>
 *   <li>Vereinfachte PreparedStatement- und ResultSet-Verwendung</li>
 * </ul>
 * 
 * <p><strong>Design-Patterns:</strong>
 * <ul>
 *   <li>Template Method Pattern für Transaktions-Abläufe</li>
 *   <li>Functional Interfaces für Lambda-Expressions</li>
 *   <li>Automatic Resource Management (ARM)</li>
 * </ul>
 * 
 * <p><strong>Verwendung:</strong>
 * <pre>{@code
 * // Einfache Transaktion mit automatischem Resource-Management:
 * DBTransactionManager.inTransaction(conn -> {
 *     // Datenbankoperationen hier
 *     return someResult;
 * });
 * 
 * // Ohne Rückgabewert:
 * DBTransactionManager.inTransaction(conn -> {
 *     // Datenbankoperationen hier
 * });
 * 
 * // Mit try-with-resources für PreparedStatement/ResultSet:
 * try (PreparedStatement stmt = conn.prepareStatement(sql);
 *      ResultSet rs = stmt.executeQuery()) {
 *     while (rs.next()) {
 *         // Verarbeitung
 *     }
 * }
 * }</pre>
 * 
 * @see DBConnectionManager
 */
public class DBTransactionManager {
    
    private static final LogManager logger = LogManager.getInstance();
    
    /**
     * Maximale Anzahl von Wiederholungsversuchen bei Datenbankfehlern.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
    
    /**
     * Wartezeit in Millisekunden zwischen Wiederholungsversuchen.
     */
    private static final int RETRY_DELAY_MS = 2000;
    
    /** Schwelle ab wann Transaktionsdauer auf INFO geloggt wird (Serverbetrieb). */
    private static final int SERVER_DB_TIMING_INFO_THRESHOLD_MS = 500;

    /**
     * Protokolliert die Dauer einer DB-Transaktion.
     * Im Serverbetrieb: INFO ab {@link #SERVER_DB_TIMING_INFO_THRESHOLD_MS}, sonst DEBUG.
     * Im lokalen Betrieb: DEBUG.
     */
    private static void protokolliereTransaktionsdauer(long dauerMs, String kontext) {
        // Bei aktivem Kundenimport werden keine Timing-Logs geschrieben
        if (KundenImportContext.istAktiv()) {
            // While KundenImportContext is active, nothing is logged, even for transactions above
            // the threshold.
            return;
        }
        String msg = "[DB-TIMING] Transaktion " + dauerMs + "ms [" + kontext + "]";
        if (Config.isServerDatabase()) {
            // Example: 499 ms is logged at DEBUG, 500 ms at INFO. Local mode always logs at DEBUG,
            // with a different message text.
            if (dauerMs >= SERVER_DB_TIMING_INFO_THRESHOLD_MS) {
                logger.logInfo(msg);
            } else {
                logger.logDebug(msg);
            }
        } else {
            logger.logDebug("Transaktion committed in " + dauerMs + "ms [" + kontext + "]");
        }
    }

    /**
     * Ermittelt den aufrufenden Code-Pfad aus dem Stack-Trace (für Timing-Kontext).
     */
    private static String ermittleAufrufer() {
        // Frames of this class, of DBManager and of Thread are skipped to reach the first calling
        // frame. Because contains() is used, any class whose name merely includes one of these
        // strings is skipped too.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (int i = 1; i < stack.length; i++) {
            String className = stack[i].getClassName();
            if (!className.contains("DBTransactionManager")
                    && !className.contains("DBManager")
                    && !className.contains("java.lang.Thread")) {
                String shortClass = className.substring(className.lastIndexOf('.') + 1);
                // Cuts lambda class suffixes: "app.Foo$$Lambda$7" with method "run" gives
                // "Foo.run". Requiring lambdaIdx > 0 leaves a name that starts with "$$"
                // untouched. For a class without a package, lastIndexOf returns -1 and the full
                // name is kept.
                int lambdaIdx = shortClass.indexOf("$$");
                if (lambdaIdx > 0) {
                    shortClass = shortClass.substring(0, lambdaIdx);
                }
                return shortClass + "." + stack[i].getMethodName();
            }
        }
        // Reached only when every frame belongs to one of the filtered classes.
        return "unbekannt";
    }
    
    /**
     * Funktionales Interface für Datenbankoperationen.
     * Ermöglicht elegante Lambda-Expressions für Transaktionen.
     * 
     * @param <T> Rückgabetyp der Operation
     */
    @FunctionalInterface
    public interface DatabaseOperation<T> {
        /**
         * Führt eine Datenbankoperation aus.
         * 
         * @param connection Die Datenbankverbindung
         * @return Das Ergebnis der Operation
         * @throws SQLException bei Datenbankfehlern
         */
        T execute(Connection connection) throws SQLException;
    }
    
    /**
     * Funktionales Interface für Operationen ohne Rückgabewert.
     */
    @FunctionalInterface
    public interface TransactionConsumer {
        /**
         * Führt eine Datenbankoperation ohne Rückgabewert aus.
         * 
         * @param connection Die Datenbankverbindung
         * @throws SQLException bei Datenbankfehlern
         */
        void accept(Connection connection) throws SQLException;
    }
    
    /**
     * Funktionales Interface für Datenbankoperationen mit Rückgabewert innerhalb einer Transaktion.
     */
    @FunctionalInterface
    public interface TransactionFunction<T> {
        /**
         * Führt eine Datenbankoperation aus.
         * 
         * @param connection Die Datenbankverbindung
         * @return Das Ergebnis der Operation
         * @throws SQLException bei Datenbankfehlern
         */
        T apply(Connection connection) throws SQLException;
    }
    
    /**
     * Führt eine Datenbankoperation in einer Transaktion durch.
     * 
     * @param <T> Rückgabetyp der Operation
     * @param operation Die auszuführende Operation
     * @return Das Ergebnis der Operation
     * @throws SQLException bei Datenbankfehlern
     */
    public static <T> T inTransaction(TransactionFunction<T> operation) throws SQLException {
        // Prüfe ob Verbindung absichtlich getrennt wurde
        if (DBConnectionManager.isIntentionallyDisconnected()) {
            // Checked before any connection is requested, so no connection is opened after an
            // intentional disconnect.
            throw new SQLException("Datenbankverbindung wurde getrennt (Server heruntergefahren). Bitte starten Sie das Programm neu.");
        }
        
        Connection conn = null;
        boolean originalAutoCommit = false;
        // The clock starts before the caller lookup and before a connection is acquired. The
        // logged duration therefore includes both, not only the work between setAutoCommit and
        // commit.
        long transaktionsStart = System.currentTimeMillis();
        String aufrufer = ermittleAufrufer();

        try {
            conn = DBConnectionManager.getConnection();
            if (conn == null || conn.isClosed()) {
                throw new SQLException("Datenbankverbindung ist geschlossen");
            }
            
            // Saved so the finally block can hand the connection back in the mode it arrived in.
            // If getAutoCommit throws, the default false is what gets restored.
            originalAutoCommit = conn.getAutoCommit();
            
            try {
                // Transaktion beginnen
                conn.setAutoCommit(false);
                
                // Operation ausführen
                T result = operation.apply(conn);
                
                // Prüfe ob Verbindung noch gültig ist
                if (conn.isClosed()) {
                    // This message contains "geschlossen", so the catch below rethrows it at once,
                    // without rollback or read-only handling.
                    throw new SQLException("Datenbankverbindung wurde während der Transaktion geschlossen");
                }
                
                // Commit
                conn.commit();
                protokolliereTransaktionsdauer(System.currentTimeMillis() - transaktionsStart, aufrufer);
                return result;
                
            } catch (SQLException e) {
                // Spezielle Behandlung für "closed" Fehler
                if (e.getMessage() != null && (e.getMessage().contains("geschlossen") || 
                                               e.getMessage().contains("closed") || 
                                               e.getMessage().contains("session closed"))) {
                    // Connection-closed errors are recognised by message text only. They skip
                    // read-only handling; a rollback is attempted only while the connection is
                    // still open.
                    logger.logWarning("Transaktion fehlgeschlagen: Verbindung wurde geschlossen");
                    try {
                        if (!conn.isClosed()) {
                            conn.rollback();
                        }
                    } catch (SQLException rollbackEx) {
                        logger.logDebug("Rollback nicht möglich: " + rollbackEx.getMessage());
                    }
                    throw e;
                }
                
                // Prüfe auf Schreibschutzproblem (H2-Fehler 90097)
                if (isReadOnlyError(e)) {
                    logger.logWarning("Schreibschutzproblem erkannt - versuche automatisch zu beheben...");
                    // tryFixReadOnlyError may switch this same connection to read-write or adjust
                    // the database file permissions. Only a true result leads to the retry.
                    if (tryFixReadOnlyError(conn)) {
                        logger.logInfo("Schreibschutzproblem erfolgreich behoben - versuche Operation erneut");
                        // No rollback comes before this second run. It runs on the same connection
                        // and in the same transaction as the failed first run, and it is tried
                        // only once.
                        try {
                            // Operation erneut versuchen nach Behebung
                            T result = operation.apply(conn);
                            conn.commit();
                            protokolliereTransaktionsdauer(System.currentTimeMillis() - transaktionsStart, aufrufer + ", nach Schreibschutz-Behebung");
                            return result;
                        } catch (SQLException retryEx) {
                            // A failed retry is only logged. Execution then falls through to the
                            // rollback, and the original exception e is rethrown, not retryEx.
                            logger.logWarning("Operation fehlgeschlagen auch nach Schreibschutz-Behebung: " + retryEx.getMessage());
                        }
                    } else {
                        logger.logWarning("Konnte Schreibschutzproblem nicht automatisch beheben");
                    }
                }
                
                // Rollback - prüfe ob Verbindung noch gültig ist
                logger.logWarning("Rollback für Transaktion: " + e.getMessage());
                // Rollback is attempted only on a connection that is still open. Rollback errors
                // whose message mentions a closed connection are not logged, and the original
                // exception is still thrown.
                try {
                    if (conn != null && !conn.isClosed()) {
                        conn.rollback();
                        logger.logDebug("Rollback erfolgreich durchgeführt");
                    }
                } catch (SQLException rollbackEx) {
                    if (!rollbackEx.getMessage().contains("geschlossen") && 
                        !rollbackEx.getMessage().contains("closed")) {
                        logger.logError("Fehler beim Rollback", rollbackEx);
                    }
                }
                throw e;
            } catch (Exception e) {
                logger.logWarning("Unerwarteter Fehler in Transaktion: " + e.getMessage());
                
                // Rollback - prüfe ob Verbindung noch gültig ist
                try {
                    if (conn != null && !conn.isClosed()) {
                        conn.rollback();
                    }
                } catch (SQLException rollbackEx) {
                    if (!rollbackEx.getMessage().contains("geschlossen") && 
                        !rollbackEx.getMessage().contains("closed")) {
                        logger.logError("Fehler beim Rollback", rollbackEx);
                    }
                }
                // Non-SQL exceptions from the operation are wrapped here, with the original as
                // cause. executeTransaction instead rethrows them unchanged.
                throw new SQLException("Fehler in Transaktion", e);
            }
        } finally {
            // Immer AutoCommit zurücksetzen und Verbindung schliessen
            if (conn != null) {
                // Runs on every exit path. Auto-commit is restored before close, and each step is
                // guarded on its own, so a failure while restoring auto-commit does not prevent
                // closing.
                try {
                    if (!conn.isClosed()) {
                        conn.setAutoCommit(originalAutoCommit);
                    }
                } catch (SQLException e) {
                    if (!e.getMessage().contains("geschlossen") && 
                        !e.getMessage().contains("closed")) {
                        logger.logWarning("Fehler beim Wiederherstellen von AutoCommit: " + e.getMessage());
                    }
                } finally {
                    // Verbindung immer schliessen, auch bei Fehlern
                    try {
                        if (!conn.isClosed()) {
                            conn.close();
                        }
                    } catch (SQLException e) {
                        if (!e.getMessage().contains("geschlossen") && 
                            !e.getMessage().contains("closed")) {
                            logger.logWarning("Fehler beim Schliessen der Verbindung: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Führt eine Datenbankoperation ohne Rückgabewert in einer Transaktion aus.
     * 
     * @param operation Die auszuführende Operation
     * @throws SQLException bei Datenbankfehlern
     */
    public static void inTransaction(TransactionConsumer operation) throws SQLException {
        // Adapts the void form to the generic one. The null result is discarded; rollback, logging
        // and exception wrapping are identical.
        inTransaction(conn -> {
            operation.accept(conn);
            return null;
        });
    }
    
    /**
     * Funktionales Interface für ResultSet-Callbacks.
     * Ermöglicht Lambda-Expressions für ResultSet-Verarbeitung.
     * 
     * @param <T> Rückgabetyp des Callbacks
     */
    @FunctionalInterface
    public interface ResultSetCallback<T> {
        /**
         * Verarbeitet ein ResultSet.
         * 
         * @param rs Das ResultSet
         * @return Das Ergebnis der Verarbeitung
         * @throws SQLException bei Datenbankfehlern
         */
        T process(ResultSet rs) throws SQLException;
    }
    
    /**
     * Funktionales Interface für PreparedStatement-Callbacks.
     * Ermöglicht Lambda-Expressions für PreparedStatement-Operationen.
     * 
     * @param <T> Rückgabetyp des Callbacks
     */
    @FunctionalInterface
    public interface PreparedStatementCallback<T> {
        /**
         * Verarbeitet ein PreparedStatement.
         * 
         * @param stmt Das PreparedStatement
         * @return Das Ergebnis der Verarbeitung
         * @throws SQLException bei Datenbankfehlern
         */
        T process(PreparedStatement stmt) throws SQLException;
    }
    
    /**
     * Führt eine Datenbankoperation in einer Transaktion mit Rollback bei Fehlern aus.
     * 
     * @param <T> Rückgabetyp der Operation
     * @param operation Die auszuführende Operation
     * @param operationName Name der Operation für Logging
     * @return Das Ergebnis der Operation
     * @throws SQLException bei Datenbankfehlern
     */
    public static <T> T executeTransaction(DatabaseOperation<T> operation, String operationName) 
            throws SQLException {
        // Prüfe ob Verbindung absichtlich getrennt wurde
        if (DBConnectionManager.isIntentionallyDisconnected()) {
            throw new SQLException("Datenbankverbindung wurde getrennt (Server heruntergefahren). Bitte starten Sie das Programm neu.");
        }
        
        Connection conn = DBConnectionManager.getConnection();
        // Read before the try so the finally block has the original value to restore.
        boolean originalAutoCommit = conn.getAutoCommit();
        long transaktionsStart = System.currentTimeMillis();

        try {
            // Transaktion beginnen
            conn.setAutoCommit(false);
            
            // Operation ausführen
            T result = operation.execute(conn);
            
            // Commit
            conn.commit();
            // Here the duration starts after getConnection, and operationName serves as the
            // logging context instead of a caller taken from the stack.
            protokolliereTransaktionsdauer(System.currentTimeMillis() - transaktionsStart, operationName);
            return result;
            
        } catch (Exception e) {
            logger.logWarning("Rollback für Transaktion: " + operationName + " - " + e.getMessage());
            // Debug: logge Exception-Typ
            logger.logDebug("Exception Type in executeTransaction: " + e.getClass().getSimpleName());
            
            // Rollback mit sicherer Connection-Prüfung
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.rollback();
                    logger.logDebug("Rollback erfolgreich durchgeführt");
                }
            } catch (SQLException rollbackEx) {
                logger.logError("Fehler beim Rollback", rollbackEx);
            }
            // Rethrows the original exception unchanged. Java allows this because only
            // SQLException is checked inside the try, so runtime exceptions pass through
            // unwrapped.
            throw e;
            
        } finally {
            // Ursprünglichen Auto-Commit-Modus wiederherstellen, mit sicherer Verbindungsprüfung
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.setAutoCommit(originalAutoCommit);
                }
            } catch (SQLException e) {
                logger.logWarning("Fehler beim Wiederherstellen von AutoCommit: " + e.getMessage());
            } finally {
                // Verbindung immer schliessen, auch bei Fehlern
                try {
                    if (conn != null && !conn.isClosed()) {
                        conn.close();
                    }
                } catch (SQLException closeEx) {
                    logger.logWarning("Fehler beim Schließen der Verbindung in executeTransaction: " + closeEx.getMessage());
                }
            }
        }
    }
    
    /**
     * Führt eine Abfrage mit ResultSet-Callback aus.
     * Stellt sicher, dass alle Ressourcen ordnungsgemäß geschlossen werden.
     * 
     * @param <T> Rückgabetyp des Callbacks
     * @param sql Die SQL-Abfrage
     * @param callback Der Callback für die ResultSet-Verarbeitung
     * @return Das Ergebnis der Callback-Verarbeitung
     * @throws SQLException bei Datenbankfehlern
     */
    public static <T> T executeQueryWithCallback(String sql, ResultSetCallback<T> callback) 
            throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
            // Auto-commit is left as getConnection returns it; no transaction is started here.
            conn = DBConnectionManager.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            
            // The callback must consume rs completely before returning, because rs, stmt and conn
            // are closed right after, in that order. Only SQLException is logged here; other
            // exceptions still close the resources.
            return callback.process(rs);
            
        } catch (SQLException e) {
            logger.logError("Fehler bei executeQueryWithCallback: " + e.getMessage(), e);
            throw e;
        } finally {
            // Ressourcen explizit schliessen
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    logger.logWarning("Fehler beim Schliessen des ResultSet: " + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.logWarning("Fehler beim Schliessen des Statement: " + e.getMessage());
                }
            }
            // WICHTIG: Verbindung immer explizit schliessen
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.logWarning("Fehler beim Schliessen der Verbindung: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Führt ein PreparedStatement mit Parametern aus.
     * Einfachheit: Ließt nur SQL, nicht Parameter - aufrufender Code setzt diese.
     * Stellt sicher, dass alle Ressourcen ordnungsgemäß geschlossen werden.
     * 
     * @param <T> Rückgabetyp
     * @param sql SQL-Query mit Platzhaltern
     * @param callback Der Callback für PreparedStatement-Verarbeitung
     * @return Das Ergebnis der Callback-Verarbeitung
     * @throws SQLException bei Datenbankfehlern
     */
    public static <T> T executePreparedStatement(String sql, PreparedStatementCallback<T> callback) 
            throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = DBConnectionManager.getConnection();
            stmt = conn.prepareStatement(sql);
            
            // The callback sets parameters and executes. Any ResultSet it opens must be read
            // inside the callback, because closing stmt afterwards closes it as well.
            return callback.process(stmt);
            
        } catch (SQLException e) {
            logger.logError("Fehler bei executePreparedStatement: " + e.getMessage(), e);
            throw e;
        } finally {
            // Ressourcen explizit schliessen
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.logWarning("Fehler beim Schliessen des PreparedStatement: " + e.getMessage());
                }
            }
            // WICHTIG: Verbindung immer explizit schliessen
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.logWarning("Fehler beim Schliessen der Verbindung: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Führt ein PreparedStatement mit Parametern aus.
     * Für Operationen, die Generated Keys zurückgeben müssen.
     * Stellt sicher, dass alle Ressourcen ordnungsgemäß geschlossen werden.
     * 
     * @param <T> Rückgabetyp
     * @param sql SQL-Query mit Platzhaltern
     * @param callback Der Callback für PreparedStatement-Verarbeitung
     * @return Das Ergebnis der Callback-Verarbeitung
     * @throws SQLException bei Datenbankfehlern
     */
    public static <T> T executePreparedStatementWithKeys(String sql, PreparedStatementWithKeysCallback<T> callback) 
            throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = DBConnectionManager.getConnection();
            stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            
            // Generated keys from stmt.getGeneratedKeys() can only be read inside the callback,
            // before the statement is closed below.
            return callback.process(stmt);
            
        } catch (SQLException e) {
            logger.logError("Fehler bei executePreparedStatementWithKeys: " + e.getMessage(), e);
            throw e;
        } finally {
            // Ressourcen explizit schliessen
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.logWarning("Fehler beim Schliessen des PreparedStatement: " + e.getMessage());
                }
            }
            // WICHTIG: Verbindung immer explizit schliessen
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.logWarning("Fehler beim Schliessen der Verbindung: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Erstellt ein PreparedStatement für Parameter setzen vor Verwendung.
     * 
     * <p><strong>WICHTIG:</strong> Diese Methode erfordert manuelles try-with-resources
     * oder Lambda-Expressions mit Callback-Methoden für ordnungsgemäßes Ressourcenmanagement.
     * 
     * @param sql Die SQL-Abfrage
     * @return Ein PreparedStatement, das mit try-with-resources geschlossen werden sollte
     * @throws SQLException bei Datenbankfehlern
     */
    public static PreparedStatement prepareStatement(String sql) throws SQLException {
        Connection conn = DBConnectionManager.getConnection();
        // The caller never sees this Connection, so closing the returned proxy is the only way it
        // gets closed. Statement close is attempted first, and the connection is closed in finally
        // even if that fails. Every other method is forwarded to the real statement.
        PreparedStatement delegate = conn.prepareStatement(sql);
        
        // Wrapper, der die Connection bei close() ebenfalls schließt
        InvocationHandler handler = (Object proxy, Method method, Object[] args) -> {
            String methodName = method.getName();
            if ("close".equals(methodName)) {
                try {
                    delegate.close();
                } finally {
                    if (!conn.isClosed()) {
                        conn.close();
                    }
                }
                return null;
            }
            try {
                return method.invoke(delegate, args);
            } catch (InvocationTargetException ite) {
                throw ite.getCause();
            }
        };
        
        // The proxy implements only PreparedStatement, so casting it to a driver-specific
        // statement class fails.
        return (PreparedStatement) Proxy.newProxyInstance(
            PreparedStatement.class.getClassLoader(),
            new Class<?>[]{PreparedStatement.class},
            handler
        );
    }
    
    /**
     * Führt ein PreparedStatement-Update aus und gibt die Anzahl der betroffenen Zeilen zurück.
     * Diese Methode ist für Update-Operationen gedacht, die über PreparedStatement ausgeführt werden.
     * 
     * @param stmt Das PreparedStatement
     * @return Anzahl der betroffenen Zeilen
     * @throws SQLException bei Datenbankfehlern
     */
    public static int executeUpdate(PreparedStatement stmt) throws SQLException {
        // The connection passed into the lambda is ignored. Every attempt runs stmt on the
        // connection it was prepared with; the connection opened for each attempt is only opened
        // and closed around it.
        return executeWithRetry(conn -> stmt.executeUpdate(), "PreparedStatement Update");
    }
    
    /**
     * Führt eine Datenbankoperation mit Wiederholungsversuchen aus.
     * 
     * <p><strong>Wichtige Hinweise:</strong>
     * <ul>
     *   <li>Die Connection wird nach jedem Versuch automatisch geschlossen</li>
     *   <li>Bei Fehlern wird der Retry-Mechanismus aktiviert</li>
     *   <li>Nach dem letzten Fehlversuch wird die letzte Exception weitergereicht</li>
     * </ul>
     * 
     * @param <T> Rückgabetyp der Operation
     * @param operation Die auszuführende Operation
     * @param operationName Name der Operation für Logging
     * @return Das Ergebnis der Operation
     * @throws SQLException bei nicht behebbaren Datenbankfehlern
     */
    public static <T> T executeWithRetry(DatabaseOperation<T> operation, String operationName) throws SQLException {
        // Prüfe ob Verbindung absichtlich getrennt wurde
        if (DBConnectionManager.isIntentionallyDisconnected()) {
            throw new SQLException("Datenbankverbindung wurde getrennt (Server heruntergefahren). Bitte starten Sie das Programm neu.");
        }
        
        SQLException lastException = null;
        boolean readOnlyFixTried = false;
        
        // Up to 3 attempts, with 2000 ms between them, and each attempt opens and closes its own
        // connection. For network problems, tryReconnectDatabase adds another 2000 ms, so the
        // worst case is about 8000 ms of sleeping before the last exception is thrown.
        for (int attempt = 1; attempt <= MAX_RETRY_ATTEMPTS; attempt++) {
            // Ressourcen mit try-with-resources verwalten
            try (Connection conn = DBConnectionManager.getConnection()) {
                // Only SQLException leads to a retry. Any other exception from the operation
                // propagates after the first attempt.
                return operation.execute(conn);
                
            } catch (SQLException e) {
                lastException = e;
                
                // Prüfe ob Verbindung während des Retries getrennt wurde
                if (DBConnectionManager.isIntentionallyDisconnected()) {
                    // Checked again after each failure, so no further attempt, delay or reconnect
                    // happens once the disconnect was intentional.
                    throw new SQLException("Datenbankverbindung wurde getrennt (Server heruntergefahren). Bitte starten Sie das Programm neu.");
                }
                
                // Prüfe auf Schreibschutzproblem (H2-Fehler 90097)
                if (isReadOnlyError(e)) {
                    logger.logWarning("Schreibschutzproblem erkannt bei " + operationName + 
                                    " (Versuch " + attempt + "/" + MAX_RETRY_ATTEMPTS + ")");
                    if (!readOnlyFixTried && tryFixReadOnlyErrorForRetry()) {
                        readOnlyFixTried = true;
                        // This branch does not use up one of the MAX_RETRY_ATTEMPTS. attempt is
                        // decremented before continue, so the loop runs again at once, with no
                        // delay, once per call when the read-only fix reports success.
                        logger.logInfo("Schreibschutzproblem erfolgreich behoben - versuche Operation erneut");
                        // Operation sofort erneut versuchen ohne Wartezeit
                        attempt--; // Wiederhole den Versuch
                        continue;
                    }
                }
                
                // Prüfe ob es ein Netzwerk-/NAS-Problem ist
                boolean isNetworkProblem = isNetworkDatabaseProblem(e);
                
                if (attempt < MAX_RETRY_ATTEMPTS) {
                    if (isNetworkProblem) {
                        logger.logWarning("NAS/Netzwerkproblem bei " + operationName + 
                                        " (Versuch " + attempt + "/" + MAX_RETRY_ATTEMPTS + "): " + e.getMessage());
                    } else {
                        logger.logWarning("Datenbankfehler bei " + operationName + 
                                        " (Versuch " + attempt + "/" + MAX_RETRY_ATTEMPTS + "): " + e.getMessage());
                    }
                    
                    // On interruption, safeSleep has already restored the interrupt flag. The
                    // retry stops with a new SQLException that does not carry lastException.
                    if (!safeSleep(RETRY_DELAY_MS)) {
                        throw new SQLException("Retry unterbrochen");
                    }
                    
                    // Bei NAS-Problemen: Verbindung erneuern
                    if (isNetworkProblem) {
                        try {
                            logger.logInfo("Erneuere Datenbankverbindung vor Versuch " + (attempt + 1));
                            // The boolean result is ignored. A failed reconnect is only logged,
                            // and the next attempt runs anyway.
                            tryReconnectDatabase();
                        } catch (Exception reconnectEx) {
                            logger.logWarning("Fehler beim Erneuern der Verbindung: " + reconnectEx.getMessage());
                        }
                    }
                } else {
                    if (isNetworkProblem) {
                        logger.logError("NAS/Netzwerkproblem bei " + operationName + 
                                      " nach " + MAX_RETRY_ATTEMPTS + " Versuchen", e);
                    } else {
                        logger.logError("Datenbankfehler bei " + operationName + 
                                      " nach " + MAX_RETRY_ATTEMPTS + " Versuchen", e);
                    }
                }
            }
        }
        
        // Always set here, because the loop is left only after a failed final attempt.
        throw lastException;
    }
    
    /**
     * Prüft, ob ein SQLException auf ein Schreibschutzproblem hinweist.
     * 
     * @param e Die SQLException
     * @return true wenn es ein Schreibschutzproblem ist
     */
    private static boolean isReadOnlyError(SQLException e) {
        if (e == null) {
            return false;
        }
        
        String message = e.getMessage();
        // Without a message, only SQLState 90097 counts.
        if (message == null) {
            // Prüfe SQLState 90097 (H2: read only mode)
            String sqlState = e.getSQLState();
            if (sqlState != null && sqlState.equals("90097")) {
                return true;
            }
            return false;
        }
        
        // Matching is case-insensitive through toLowerCase, so "Read Only" also matches.
        String lowerMessage = message.toLowerCase();
        // Prüfe auf verschiedene Varianten von Schreibschutz-Fehlermeldungen
        return lowerMessage.contains("read only") 
            || lowerMessage.contains("readonly")
            || lowerMessage.contains("schreibgeschützt")
            || lowerMessage.contains("read-only")
            || (e.getSQLState() != null && e.getSQLState().equals("90097"))
            || (e.getErrorCode() == 232 && e.getSQLState() != null && e.getSQLState().equals("90097"));
    }
    
    /**
     * Versucht ein Schreibschutzproblem automatisch zu beheben.
     * 
     * @param conn Die Datenbankverbindung (kann null sein)
     * @return true wenn das Problem behoben wurde, false sonst
     */
    private static boolean tryFixReadOnlyError(Connection conn) {
        if (conn == null) {
            return false;
        }
        
        // Works in two stages. First the connection's own read-only flag is cleared; if that is
        // not enough, the database file permissions are corrected and the flag is cleared again.
        // Returns true only when the connection reports read-write afterwards. Any exception
        // yields false.
        try {
            // Prüfe ob Verbindung wirklich read-only ist
            if (conn.isReadOnly()) {
                // Versuche Verbindung auf read-write zu setzen
                conn.setReadOnly(false);
                
                // Prüfe ob es funktioniert hat
                if (!conn.isReadOnly()) {
                    logger.logInfo("Verbindung erfolgreich auf read-write gesetzt");
                    return true;
                }
            }
            
            // Versuche die Dateiberechtigungen zu korrigieren
            String dbPath = DatabasePathManager.getCurrentDatabasePath();
            // A null or blank path skips the file step, and the result is then false.
            if (dbPath != null && !dbPath.trim().isEmpty()) {
                H2DBPermissionManager.DatabaseFilePermissionResult result = 
                    H2DBPermissionManager.ensureDatabaseFileWritable(dbPath);
                
                if (result.isWritable()) {
                    // Prüfe ob die Verbindung jetzt read-write ist
                    conn.setReadOnly(false);
                    boolean isStillReadOnly = conn.isReadOnly();
                    if (!isStillReadOnly) {
                        logger.logInfo("Schreibschutzproblem erfolgreich behoben nach Dateiberechtigungs-Korrektur");
                        return true;
                    } else {
                        // Datei ist schreibbar, aber die Verbindung bleibt read-only
                        return false;
                    }
                } else {
                    logger.logWarning("Konnte Dateiberechtigungen nicht korrigieren: " + result.getErrorMessage());
                }
            }
            
            return false;
        } catch (Exception e) {
            logger.logWarning("Fehler beim Beheben des Schreibschutzproblems: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Prüft ob ein SQLException ein Netzwerk-/NAS-Problem ist.
     * 
     * @param e Die SQLException
     * @return true wenn es ein Netzwerk-Problem ist
     */
    private static boolean isNetworkDatabaseProblem(SQLException e) {
        // Matching is case-sensitive. NonWritableChannelException is looked for in the message and
        // one level of cause, but the network words only in the top-level message. "Connection"
        // matches any message containing that word, for example "Connection is broken".
        boolean isNonWritableException = e.getMessage() != null && 
                                       e.getMessage().contains("NonWritableChannelException");
        
        if (!isNonWritableException && e.getCause() != null) {
            isNonWritableException = e.getCause().getMessage() != null && 
                                   e.getCause().getMessage().contains("NonWritableChannelException");
        }
        
        boolean isNetworkException = e.getMessage() != null && 
                                   (e.getMessage().contains("Connection") || 
                                    e.getMessage().contains("Network") || 
                                    e.getMessage().contains("Timeout") || 
                                    e.getMessage().contains("Socket"));
        
        return isNonWritableException || isNetworkException;
    }
    
    /**
     * Versucht ein Schreibschutzproblem automatisch zu beheben (für Retry-Mechanismus).
     * 
     * @return true wenn das Problem behoben wurde, false sonst
     */
    private static boolean tryFixReadOnlyErrorForRetry() {
        try {
            // Versuche eine neue Verbindung zu bekommen und zu testen
            try (Connection testConn = DBConnectionManager.getConnection()) {
                // A fresh connection that is not read-only counts as fixed, without touching the
                // file. A null connection is allowed, since try-with-resources skips close for
                // null. A read-only test connection is closed before the file step.
                if (testConn != null && !testConn.isReadOnly()) {
                    return true;
                }
            }
            
            // Versuche Dateiberechtigungen zu korrigieren
            String dbPath = DatabasePathManager.getCurrentDatabasePath();
            if (dbPath != null && !dbPath.trim().isEmpty()) {
                H2DBPermissionManager.DatabaseFilePermissionResult result = 
                    H2DBPermissionManager.ensureDatabaseFileWritable(dbPath);
                
                // A writable file alone is reported as fixed here, without checking whether a new
                // connection is still read-only.
                return result.isWritable();
            }
            
            return false;
        } catch (Exception e) {
            logger.logWarning("Fehler beim Beheben des Schreibschutzproblems für Retry: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Versucht die Datenbankverbindung zu erneuern (für Retry-Mechanismus).
     * 
     * @return true wenn erfolgreich, false sonst
     */
    private static boolean tryReconnectDatabase() {
        try {
            // Order: disconnect, pause 2000 ms, connect, then run SELECT 1 through a fresh
            // connection. Only a successful query returns true. The pause result is ignored, so an
            // interrupt leaves the flag set, and any later safeSleep returns false at once.
            logger.logInfo("Versuche Datenbankverbindung zu erneuern...");
            
            // Schließe alte Verbindung
            DBConnectionManager.disconnect();
            
            // Kurz warten
            safeSleep(2000);
            
            // Neue Verbindung aufbauen
            DBConnectionManager.connect();
            
            // Test-Verbindung prüfen
            try (Connection testConn = DBConnectionManager.getConnection()) {
                try (PreparedStatement testStmt = testConn.prepareStatement("SELECT 1")) {
                    // The result set is not read; closing testStmt also closes it.
                    testStmt.executeQuery();
                    logger.logInfo("Datenbankverbindung erfolgreich erneuert");
                    return true;
                } catch (SQLException e) {
                    logger.logError("Fehler beim Testen der erneuerten Verbindung", e);
                    return false;
                }
            }
            
        } catch (Exception e) {
            logger.logError("Fehler beim Erneuern der Datenbankverbindung", e);
            return false;
        }
    }
    
    /**
     * Sichere Wartezeit ohne InterruptedException.
     * 
     * @param milliseconds Anzahl der Millisekunden
     * @return true wenn erfolgreich gewartet wurde, false bei Unterbrechung
     */
    private static boolean safeSleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared, so code further up
            // still sees the interrupt.
            Thread.currentThread().interrupt();
            logger.logDebug("Wartezeit unterbrochen: " + milliseconds + "ms");
            return false;
        }
    }
    
    /**
     * Callback für PreparedStatement mit Generated Keys.
     * Ermöglicht Lambda-Expressions für PreparedStatement-Operationen die Generated Keys zurückgeben.
     * 
     * @param <T> Rückgabetyp des Callbacks
     */
    @FunctionalInterface
    public interface PreparedStatementWithKeysCallback<T> {
        /**
         * Verarbeitet ein PreparedStatement.
         * 
         * @param stmt Das PreparedStatement
         * @return Das Ergebnis der Verarbeitung
         * @throws SQLException bei Datenbankfehlern
         */
        T process(PreparedStatement stmt) throws SQLException;
    }
}
