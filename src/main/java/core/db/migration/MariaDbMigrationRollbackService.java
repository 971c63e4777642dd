/*
 * Undoes a failed migration in two independent phases: dropping the expected tables on the target
 * server, then clearing the recorded validation state and restoring the previous credentials from
 * the snapshot and the preserved H2 values. A failure in the first phase is logged and does not
 * stop the second. Both outcomes are collected into one message and returned as a RollbackResult.
 */
package core.db.migration;

import java.sql.SQLException;

import util.LogManager;
import util.MigrationLogger;

/**
 * Fachlicher Rollback: Zielserver zurücksetzen und bisherige Zugangsdaten wiederherstellen.
 */
public final class MariaDbMigrationRollbackService {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Immutable outcome: success is true only when both rollback phases completed, and the message
     * holds one sentence from each phase.
     */
    public static final class RollbackResult {
        private final boolean success;
        private final String message;

        RollbackResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    private MariaDbMigrationRollbackService() {
    }

    /**
     * Löscht auf dem Zielserver nur Cidaris-Tabellen, setzt Validierungsstatus zurück
     * und stellt H2-Zugangsdaten aus der Snapshot-Config wieder her.
     */
    public static RollbackResult rollbackAfterFailedMigration(MigrationConfigSnapshot configSnapshot) {
        StringBuilder details = new StringBuilder();
        boolean mariaDbOk = false;
        boolean configOk = false;

        try {
            clearMariaDbImportedData();
            mariaDbOk = true;
            details.append("Import auf dem Zielserver wurde zurückgesetzt.").append(' ');
        } catch (SQLException e) {
            MigrationLogger.logError("Zielserver-Rollback fehlgeschlagen: " + e.getMessage(), e);
            details.append("Zurücksetzen des Zielservers ist fehlgeschlagen.").append(' ');
        }

        // Catches any Exception, not only SQLException, so a runtime failure while writing the
        // config still yields a result instead of propagating; a null snapshot skips its restore,
        // but the H2 credentials are still restored.
        try {
            MariaDbMigrationState.clearValidationState();
            if (configSnapshot != null) {
                configSnapshot.restore();
            }
            MigrationH2CredentialPreserver.restoreH2Credentials();
            configOk = true;
            details.append("Bisherige Zugangsdaten wiederhergestellt.");
        } catch (Exception e) {
            MigrationLogger.logError("Config-Rollback fehlgeschlagen: " + e.getMessage(), e);
            details.append("Wiederherstellen der Zugangsdaten ist fehlgeschlagen.");
        }

        // Example: the table drop fails and the config restore succeeds, so success is false, the
        // message starts with the failure sentence, and only a warning is logged without the
        // ROLLBACK step.
        boolean success = mariaDbOk && configOk;
        String message = details.toString().trim();
        if (success) {
            logger.logInfo("Migration-Rollback: " + message);
            MigrationLogger.logStep("ROLLBACK", message);
        } else {
            logger.logWarning("Migration-Rollback unvollständig: " + message);
        }
        return new RollbackResult(success, message);
    }

    private static void clearMariaDbImportedData() throws SQLException {
        MariaDbTargetDataCleaner.dropAllExpectedTablesOnTarget();
    }
}
