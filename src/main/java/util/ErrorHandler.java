package util;

import core.Config;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Zentrale Fehlerbehandlung für einheitliche Error-Handling-Patterns in der Cidaris-Anwendung.
 * Bietet gemeinsame Funktionen für Try-Catch-Blöcke mit Logging, Benutzer-Feedback und Fallback-Mechanismen.
 */
public class ErrorHandler {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Führt eine Operation sicher aus mit standardisierter Fehlerbehandlung.
     * Loggt Fehler und zeigt einen Fehlerdialog an.
     *
     * @param operation Die auszuführende Operation
     * @param operationName Name der Operation für Logging und Fehlermeldungen
     * @param parentComponent Übergeordnetes Swing-Component für Fehlerdialog
     * @return true bei Erfolg, false bei Fehler
     */
    public static boolean executeSafely(Runnable operation, String operationName,
        Component parentComponent) {
        // Only Exception is caught; any Error reaches the caller.
        try {
            operation.run();
            return true;
        } catch (Exception e) {
            handleError(e, operationName, parentComponent);
            return false;
        }
    }

    /**
     * Führt eine Operation sicher aus mit Rückgabe-Wert.
     * Bei Fehler wird der Standard-Wert zurückgegeben.
     *
     * @param <T> Rückgabetyp der Operation
     * @param operation Die auszuführende Operation
     * @param defaultValue Standard-Wert bei Fehler
     * @param operationName Name der Operation für Logging und Fehlermeldungen
     * @param parentComponent Übergeordnetes Swing-Component für Fehlerdialog
     * @return Ergebnis der Operation oder defaultValue bei Fehler
     */
    public static <T> T executeSafely(Supplier<T> operation, T defaultValue, String operationName,
        Component parentComponent) {
        try {
            return operation.get();
        } catch (Exception e) {
            handleError(e, operationName, parentComponent);
            return defaultValue;
        }
    }

    /**
     * Führt eine Operation mit automatischer Wiederholung bei Fehlern aus.
     *
     * @param operation Die auszuführende Operation
     * @param maxRetries Maximale Anzahl an Versuchen
     * @param retryDelayMs Verzögerung zwischen Wiederholungen in Millisekunden
     * @param operationName Name der Operation für Logging und Fehlermeldungen
     * @param parentComponent Übergeordnetes Swing-Component für Fehlerdialog
     * @return true bei Erfolg, false bei Fehler nach allen Versuchen
     */
    public static boolean executeWithRetry(Runnable operation, int maxRetries, int retryDelayMs,
        String operationName, Component parentComponent) {
        // With maxRetries of 0 or less the loop never runs and lastException stays null.
        // handleError then returns without a log entry or dialog, and the result is false.
        Exception lastException = null;

        // maxRetries counts all attempts, not extra ones. A value of 3 means at most 3 runs and 2
        // pauses.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                operation.run();
                if (attempt > 1) {
                    logger.logInfo(
                        operationName + " erfolgreich nach " + attempt + " Versuchen");
                }
                return true;
            } catch (Exception e) {
                lastException = e;
                logger.logWarning(
                    operationName + " fehlgeschlagen (Versuch " + attempt + "/" + maxRetries + "): "
                        + e.getMessage());

                // There is no pause after the last failed attempt.
                if (attempt < maxRetries) {
                    try {
                        Thread.sleep(retryDelayMs);
                    } catch (InterruptedException ie) {
                        // Sets the interrupt flag again so callers still see the interruption. No
                        // further attempts are made.
                        Thread.currentThread().interrupt();
                        handleError(ie, operationName + " (unterbrochen)", parentComponent);
                        return false;
                    }
                }
            }
        }

        // Alle Versuche fehlgeschlagen
        handleError(lastException, operationName + " (nach " + maxRetries + " Versuchen)",
            parentComponent);
        return false;
    }

    /**
     * Zentrale Fehlerbehandlung für einheitliches Logging und Benutzer-Feedback.
     *
     * @param e Die aufgetretene Exception
     * @param operationName Name der Operation
     * @param parentComponent Übergeordnetes Swing-Component für Fehlerdialog
     */
    public static void handleError(Exception e, String operationName, Component parentComponent) {
        handleThrowable(e, operationName, parentComponent);
    }

    /**
     * Zentrale Fehlerbehandlung für {@link Throwable} inkl. {@link LinkageError};
     * VM-Fehler ({@link VirtualMachineError}) werden weitergeworfen.
     * Swing-Dialoge dürfen nur auf dem Event-Dispatch-Thread angezeigt werden — bei Aufruf von einem
     * Hintergrund-Thread wird der Dialog auf dem EDT nachträglich gezeigt.
     */
    public static void handleThrowable(Throwable t, String operationName, Component parentComponent) {
        // Null is ignored; executeWithRetry relies on this when no attempt ran.
        if (t == null) {
            return;
        }
        // Checked before logging, so these errors go straight back to the caller.
        if (t instanceof VirtualMachineError) {
            throw (VirtualMachineError) t;
        }
        String errorMessage = toUserMessage(t);
        logger.logError("Fehler bei " + operationName + ": " + errorMessage, t);

        String fullMessage;
        // Linkage errors and missing classes get a fixed restart hint instead of their own
        // message.
        if (t instanceof LinkageError || t instanceof ClassNotFoundException) {
            fullMessage = "Die Funktion steht gerade nicht zur Verfügung.\n"
                + "Bitte Cidaris neu starten und den Vorgang erneut ausführen.";
        } else if (t instanceof Exception ex) {
            String userMessage = getErrorMessage(ex);
            // Only the outer type decides the retry hint. An SQLException wrapped in another
            // exception gets the database text but no hint.
            if (ex instanceof SQLException || ex instanceof NullPointerException) {
                fullMessage = userMessage
                    + "\n\nBitte versuchen Sie es erneut. Falls das Problem weiterhin besteht, "
                    + "starten Sie die Anwendung neu oder kontaktieren Sie den Support.";
            } else {
                fullMessage = userMessage;
            }
        } else {
            fullMessage = INTERNAL_ERROR;
        }

        String title = "Fehler bei " + operationName;
        Runnable show = () -> JOptionPane.showMessageDialog(parentComponent, fullMessage, title,
            JOptionPane.ERROR_MESSAGE);

        // JOptionPane must run on the event dispatch thread. From other threads the dialog is
        // queued, and this method returns before it appears.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }

    /**
     * Wie {@link #executeSafely(Runnable, String, Component)}, aber fängt auch {@link LinkageError}.
     */
    public static boolean executeSafelyOnEdt(Runnable operation, String operationName,
        Component parentComponent) {
        // Unlike executeSafely, LinkageError is caught as well. Other Errors still reach the
        // caller.
        try {
            operation.run();
            return true;
        } catch (Exception | LinkageError t) {
            handleThrowable(t, operationName, parentComponent);
            return false;
        }
    }

    /**
     * Liefert die gleiche benutzerfreundliche Meldung wie nach {@link #handleError}, ohne Logging/Dialog.
     */
    public static String toUserMessage(Throwable t) {
        // Throwables that are not Exceptions are wrapped so the same mapping applies. The
        // wrapper's message is the throwable's toString(), which is then filtered like any other
        // message.
        if (t instanceof Exception e) {
            return getErrorMessage(e);
        }
        if (t == null) {
            return INTERNAL_ERROR;
        }
        return getErrorMessage(new Exception(t));
    }

    /** Fester Text für nicht explizit geprüfte Fehler (keine rohen Java-Meldungen). */
    public static final String INTERNAL_ERROR = "Ein unerwarteter Fehler ist aufgetreten.";

    /**
     * Erzeugt eine benutzerfreundliche Fehlermeldung.
     */
    private static String getErrorMessage(Exception e) {
        if (e == null) {
            return INTERNAL_ERROR;
        }

        // The cause chain is searched first, so an SQLException inside any other type still gets a
        // database message.
        SQLException sqlEx = findSqlException(e);
        if (sqlEx != null) {
            return sqlUserMessage(sqlEx);
        }

        if (e instanceof NullPointerException) {
            return INTERNAL_ERROR;
        }
        if (e instanceof IllegalArgumentException) {
            return userFacingOrInternal(e.getMessage(), "Ungültige Eingabe.");
        }
        if (e instanceof IllegalStateException) {
            return userFacingOrInternal(e.getMessage(), "Ungültiger Zustand.");
        }
        // Must stay before the IOException check because FileNotFoundException is a subclass. The
        // path in its message is never shown.
        if (e instanceof FileNotFoundException) {
            return "Datei nicht gefunden.";
        }
        if (e instanceof IOException) {
            return userFacingOrInternal(e.getMessage(), "Dateifehler.");
        }

        return userFacingOrInternal(e.getMessage(), INTERNAL_ERROR);
    }

    private static SQLException findSqlException(Throwable t) {
        Throwable cur = t;
        // Follows getCause() until null and returns the outermost SQLException found.
        while (cur != null) {
            if (cur instanceof SQLException sql) {
                return sql;
            }
            cur = cur.getCause();
        }
        return null;
    }

    private static String sqlUserMessage(SQLException sqlEx) {
        String message = sqlEx.getMessage();
        // Matching uses the lower-cased message, and the checks run in order. A message containing
        // both "locked" and "timeout" is reported as locked.
        String lower = message != null ? message.toLowerCase() : "";
        String sqlState = sqlEx.getSQLState();

        // SQL state 90097 counts as read-only even when the message text does not say so.
        if (lower.contains("read only") || lower.contains("readonly")
            || lower.contains("schreibgeschützt") || lower.contains("read-only")
            || "90097".equals(sqlState)) {
            if (Config.isServerDatabase()) {
                return "Die " + Config.getServerDatabaseKindLabel()
                    + "-Verbindung ist schreibgeschützt. Bitte Berechtigungen des Datenbankbenutzers prüfen.";
            }
            return "Die Datenbank ist schreibgeschützt. Das System versucht automatisch, das Problem zu beheben. Falls das Problem weiterhin besteht, prüfen Sie bitte die Dateiberechtigungen der Datenbankdatei.";
        }
        if (lower.contains("locked") || lower.contains("sperrt")) {
            if (Config.isServerDatabase()) {
                return "Die " + Config.getServerDatabaseKindLabel()
                    + "-Datenbank ist gesperrt oder blockiert. Bitte versuchen Sie es in ein paar Sekunden erneut.";
            }
            return "Die Datenbank ist gesperrt. Bitte versuchen Sie es in ein paar Sekunden erneut.";
        }
        if (lower.contains("connection") || lower.contains("verbindung")
            || lower.contains("communications link") || lower.contains("unknown host")) {
            if (Config.isServerDatabase()) {
                return "Verbindungsproblem zum " + Config.getServerDatabaseKindLabel()
                    + "-Server. Bitte Host, Port und Netzwerk prüfen.";
            }
            return "Verbindungsproblem zur Datenbank. Bitte prüfen Sie die Netzwerkverbindung.";
        }
        if (lower.contains("timeout")) {
            return "Zeitüberschreitung bei der Datenbankoperation. Bitte versuchen Sie es erneut.";
        }
        if (lower.contains("constraint") || lower.contains("unique") || lower.contains("duplicate")) {
            return "Datenkonflikt. Die eingegebenen Daten verletzen eine Regel.";
        }

        // Database errors that match nothing never show the raw driver text.
        return INTERNAL_ERROR;
    }

    /**
     * Zeigt nur fachliche Meldungen; technisch wirkende Texte werden ersetzt.
     */
    private static String userFacingOrInternal(String message, String fallback) {
        // Null or blank messages fall back to the category text; all others are trimmed.
        if (message == null || message.isBlank()) {
            return fallback;
        }
        String trimmed = message.trim();
        if (looksTechnical(trimmed)) {
            return INTERNAL_ERROR;
        }
        return trimmed;
    }

    private static boolean looksTechnical(String message) {
        String lower = message.toLowerCase();
        // The word checks ignore case; " at ", "com." and "org." are matched case-sensitively. Any
        // message containing "not found" is also replaced, even a domain message.
        return lower.contains("column ")
            || lower.contains("not found")
            || lower.contains("sql")
            || lower.contains("jdbc")
            || lower.contains("syntax")
            || lower.contains("resultset")
            || lower.contains("preparedstatement")
            || lower.contains("nullpointer")
            || lower.contains("exception")
            || message.contains(" at ")
            || message.contains("com.")
            || message.contains("org.");
    }

    /**
     * Validiert, dass ein Parameter nicht null ist.
     *
     * @param value Der zu prüfende Wert
     * @param parameterName Name des Parameters für Fehlermeldung
     * @throws IllegalArgumentException wenn value null ist
     */
    public static <T> T requireNonNull(T value, String parameterName) {
        if (value == null) {
            throw new IllegalArgumentException("Parameter '" + parameterName + "' darf nicht null sein");
        }
        return value;
    }

    /**
     * Validiert, dass ein String nicht null oder leer ist.
     *
     * @param value Der zu prüfende String
     * @param parameterName Name des Parameters für Fehlermeldung
     * @throws IllegalArgumentException wenn value null oder leer ist
     */
    public static String requireValidString(String value, String parameterName) {
        // Strings of only whitespace are rejected, but a valid value is returned untrimmed.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Parameter '" + parameterName + "' muss einen Wert haben");
        }
        return value;
    }

    /**
     * Führt eine Datenbankoperation sicher aus.
     *
     * @param <T> Rückgabetyp der Operation
     * @param operation Die auszuführende Operation
     * @param defaultValue Standard-Wert bei Fehler
     * @param operationName Name der Operation für Logging
     * @param parentComponent Übergeordnetes Swing-Component für Fehlerdialog
     * @return Ergebnis der Operation oder defaultValue bei Fehler
     */
    public static <T> T executeDatabaseOperation(Callable<T> operation, T defaultValue,
        String operationName, Component parentComponent) {
        // Both catch paths do the same: log, show a dialog and return the default value.
        try {
            return operation.call();
        } catch (SQLException e) {
            handleError(e, operationName, parentComponent);
            return defaultValue;
        } catch (Exception e) {
            handleError(e, operationName, parentComponent);
            return defaultValue;
        }
    }

    /**
     * Überprüft und loggt Verbindungszustand für Diagnosezwecke.
     *
     * @param conn Die zu überprüfende Connection
     * @param operationName Name der Operation
     * @return true wenn Verbindung gültig, false sonst
     */
    public static boolean validateConnection(Connection conn, String operationName) {
        // Each failure is logged with a newly created exception so the log entry carries a stack
        // trace.
        if (conn == null) {
            logger.logError("Verbindung ist null bei " + operationName,
                new NullPointerException("Connection is null"));
            return false;
        }
        try {
            // isClosed is checked first. isValid may contact the database and is bounded by the
            // timeout.
            if (conn.isClosed()) {
                logger.logError("Verbindung ist geschlossen bei " + operationName,
                    new IllegalStateException("Connection is closed"));
                return false;
            }
            if (!conn.isValid(2)) { // 2 Sekunden Timeout
                logger.logError("Verbindung ist ungültig bei " + operationName,
                    new IllegalStateException("Connection is invalid"));
                return false;
            }
            return true;
        } catch (SQLException e) {
            logger.logError("Fehler beim Prüfen der Verbindung bei " + operationName, e);
            return false;
        }
    }
}
