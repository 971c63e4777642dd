/*
 * Turns a passed readiness report into a configuration switch to the migration target type.
 * applySwitchToMariaDb checks the setup guard and the report, backs up the config file, then
 * rewrites database type and credentials, saves, clears the dialect cache and records the switch
 * time. The result message announces a restart.
 */
package core.db.migration;

import core.Config;
import core.db.DatabaseDialects;

import java.io.File;

import util.BackupManager;
import util.LogManager;
import util.MigrationLogger;

/**
 * Schreibt das Ziel-Datenbanktyp in die Konfiguration (Neustart erforderlich).
 */
public final class MariaDbSwitchService {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Immutable outcome with a success flag and a user-facing message.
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

    private MariaDbSwitchService() {
    }

    public static SwitchResult applySwitchToMariaDb(MigrationSwitchReport report) {
        if (!MariaDbSetupGuard.isMariaDbFeatureAllowed()) {
            return new SwitchResult(false, MariaDbSetupGuard.FIRST_INSTALL_MESSAGE);
        }
        // A null report counts as not ready, so no configuration value is changed.
        if (report == null || !report.isReadyForSwitch()) {
            return new SwitchResult(false,
                "Umschaltung nicht möglich — nicht alle Pflichtprüfungen bestanden.");
        }

        // The backup runs before any value is changed, and its outcome is only logged; a failed
        // backup does not stop the switch.
        File configFile = new File(Config.getConfigFilePath());
        if (configFile != null && configFile.exists()) {
            boolean backedUp = BackupManager.getInstance().backupConfigFile(configFile);
            MigrationLogger.logBackup("Config vor MariaDB-Umschaltung",
                configFile.getAbsolutePath(), backedUp);
        }

        // Production settings take the target type and the migration-target credentials, the
        // preserved H2 credentials are discarded and shared mode is turned off, all before the
        // single save below.
        Config.setValue("db.type", Config.getMigrationTargetDatabaseType().getConfigValue());
        Config.applyMariaDbMigrationTargetCredentialsToProduction();
        MigrationH2CredentialPreserver.clearPreserved();
        Config.setValue("db.shared.enabled", "false");

        if (!Config.saveProperties()) {
            return new SwitchResult(false, "config.properties konnte nicht gespeichert werden.");
        }

        // The cache is reset only after a successful save; recordSwitchApplied then writes the
        // switch timestamp and saves a second time.
        DatabaseDialects.resetCache();
        MariaDbMigrationState.recordSwitchApplied();

        String msg = "Zielserver-Konfiguration gespeichert — Neustart wird ausgeführt.\n"
            + "Export-Referenz: " + (report.getExportDirectory() != null
                ? report.getExportDirectory().toAbsolutePath() : "—");
        logger.logInfo("Zielserver-Aktivierung in Config: " + msg);
        MigrationLogger.logStep("SWITCH", "Zielserver aktiviert — Neustart");

        return new SwitchResult(true, msg);
    }
}
