/*
 * Writes db.type=h2 into the configuration once a readiness report allows it. It returns a
 * SwitchResult with a success flag and a user message instead of throwing. The steps run in a
 * fixed order: the feature guard, the report check, the config backup and saving the new type.
 * Last come resetting the dialect cache and recording the switch in H2MigrationState.
 */
package core.db.migration;

import core.Config;
import core.db.DatabaseDialects;

import java.io.File;

import util.BackupManager;
import util.LogManager;
import util.MigrationLogger;

/**
 * Nimmt nach bestandener Prüfung die Config-Umstellung db.type=h2 vor.
 */
public final class H2SwitchService {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Immutable outcome of applySwitchToH2; a message is set for success and failure alike.
     */
    public static final class SwitchResult {
        private final boolean success;
        private final String message;

        SwitchResult(boolean success, String message) {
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

    private H2SwitchService() {}

    public static SwitchResult applySwitchToH2(MigrationSwitchReport report) {
        if (!MariaDbSetupGuard.isMariaDbFeatureAllowed()) {
            return new SwitchResult(false,
                    "Der Umzug auf einen Server-Datenbank steht erst nach abgeschlossener Erstinstallation zur Verfügung.\n"
                            + "Bitte zuerst den Ersteinrichtungs-Assistenten abschliessen (lokaler Eigenbetrieb oder Verbindung zu bestehendem Server).");
        }
        // A null report is treated the same as a report that is not ready.
        if (report == null || !report.isReadyForSwitch()) {
            return new SwitchResult(false,
                    "Umschaltung nicht möglich — nicht alle Pflichtprüfungen bestanden.");
        }

        File configFile = new File(Config.getConfigFilePath());
        if (configFile.exists()) {
            // The backup outcome is only logged; a failed backup does not stop the switch.
            boolean backedUp = BackupManager.getInstance().backupConfigFile(configFile);
            MigrationLogger.logBackup("Config vor H2-Umschaltung", configFile.getAbsolutePath(), backedUp);
        }

        Config.setValue("db.type", "h2");
        // If saving fails, the method returns before the dialect cache is reset and before the
        // switch is recorded.
        if (!Config.saveProperties()) {
            return new SwitchResult(false, "config.properties konnte nicht gespeichert werden.");
        }

        DatabaseDialects.resetCache();
        H2MigrationState.recordSwitchApplied();

        String msg = "db.type=h2 gespeichert.\n"
                + "Bitte Cidaris vollständig neu starten.\n"
                + "H2-Datenbank: " + Config.getResolvedProductionDatabasePath();
        logger.logInfo("H2-Umschaltung in Config: " + msg);
        MigrationLogger.logStep("SWITCH", "db.type=h2 gespeichert — Neustart erforderlich");
        return new SwitchResult(true, msg);
    }
}
