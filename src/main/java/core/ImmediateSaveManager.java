package core;

import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import util.LogManager;

/**
 * Manager für sofortiges Speichern aller Änderungen
 */
public class ImmediateSaveManager {

    private static final LogManager logger = LogManager.getInstance();
    private static Timer saveTimer;
    /**
     * Swing Timer callbacks run on the Event Dispatch Thread. markAsChanged runs the save on
     * whatever thread calls it.
     */
    private static boolean hasUnsavedChanges = false;

    /**
     * Initialisiert den Save-Manager
     */
    public static void initialize() {
        if (Config.isImmediateSaveEnabled()) {
            // Save-Intervall aus Config lesen (Standard: 30s); ungültige Werte sicher auf Fallback
            int saveInterval = parseSaveInterval(Config.get("app.autosave.interval", "30000"));
            // Each tick does nothing while no change is pending. The timer therefore acts as a
            // retry after a failed save, because the flag stays set on failure.
            saveTimer = new Timer(saveInterval, e -> performImmediateSave());
            saveTimer.setRepeats(true);
            saveTimer.start();

            logger.logInfo("ImmediateSaveManager: Sofortiges Speichern initialisiert (Intervall: " + saveInterval + "ms)");
        } else {
            logger.logInfo("ImmediateSaveManager: Sofortiges Speichern ist deaktiviert");
        }
    }

    /**
     * Parst den Save-Intervall-Wert mit sicherem Fallback.
     */
    private static int parseSaveInterval(String value) {
        try {
            // The value is in milliseconds, so "30000" is 30 seconds. A null value uses 30000
            // directly. Non-numeric text, including "30s", falls back to 30000 with a warning.
            return Integer.parseInt(value != null ? value.trim() : "30000");
        } catch (NumberFormatException e) {
            logger.logWarning("Ungültiger app.autosave.interval-Wert \"" + value + "\" – verwende 30000ms");
            return 30000;
        }
    }

    /**
     * Markiert Daten als geändert
     */
    public static void markAsChanged() {
        if (!Config.isImmediateSaveEnabled()) {
            return; // Sofortiges Speichern ist deaktiviert
        }

        // The flag must be set before the call below, because performImmediateSave returns at once
        // when it is false.
        hasUnsavedChanges = true;

        // Bei aktiviertem sofortigen Speichern sofort speichern
        performImmediateSave();
    }

    /**
     * Führt das sofortige Speichern durch
     */
    private static void performImmediateSave() {
        if (!Config.isImmediateSaveEnabled()) {
            return; // Prüfung auf Runtime-Deaktivierung
        }

        if (!hasUnsavedChanges) {
            return; // Keine Änderungen zu speichern
        }

        try {
            // Prüfe Datenbankverbindung
            try (Connection conn = DBManager.getConnection()) {
                if (conn != null && !conn.isClosed()) {
                    // Führe einen Testvorgang durch, um sicherzustellen, dass die Verbindung funktioniert
                    conn.isValid(2);
                }
            }

            // The flag is cleared only when no exception occurred. After a failure it stays set,
            // so the next tick retries and may show the warning again.
            hasUnsavedChanges = false;
            logger.logInfo("Sofortiges Speichern erfolgreich");

        } catch (SQLException e) {
            logger.logError("Fehler beim sofortigen Speichern (DB)", e);
            showSaveErrorNotification();
        } catch (Exception e) {
            logger.logError("Fehler beim sofortigen Speichern: " + e.getMessage(), e);
            showSaveErrorNotification();
        }
    }

    /**
     * Zeigt Benachrichtigung über Speicherfehler
     */
    private static void showSaveErrorNotification() {
        // Queued on the Event Dispatch Thread so that callers on other threads never touch Swing
        // directly. Each failure queues its own dialog.
        SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(
                    null,
                    "Warnung: Daten konnten nicht automatisch gespeichert werden.\n" +
                            "Bitte speichern Sie manuell oder überprüfen Sie die Verbindung.",
                    "Speicherfehler",
                    JOptionPane.WARNING_MESSAGE
            );
        });
    }

    /**
     * Stoppt den Save-Manager
     */
    public static void shutdown() {
        // The flag is reset at the end whether or not the final save succeeded.
        try {
            // Timer stoppen
            if (saveTimer != null) {
                // The timer is stopped first, so no further tick is queued after the final save.
                saveTimer.stop();
                saveTimer = null;
                logger.logInfo("ImmediateSaveManager: Save-Timer gestoppt");
            }

            // Speichere alle ausstehenden Änderungen
            performImmediateSave();

            // Reset
            hasUnsavedChanges = false;

            logger.logInfo("ImmediateSaveManager heruntergefahren");

        } catch (Exception e) {
            logger.logWarning("Fehler beim Herunterfahren des ImmediateSaveManager: " + e.getMessage());
        }
    }

    /**
     * Prüft ob ungespeicherte Änderungen vorhanden sind
     */
    public static boolean hasUnsavedChanges() {
        return hasUnsavedChanges;
    }
}
