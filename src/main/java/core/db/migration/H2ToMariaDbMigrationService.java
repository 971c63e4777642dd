/*
 * Runs the H2→MariaDB migration and reports every outcome as a MigrationResult instead of
 * throwing. The migration exports the H2 data into a new export directory, imports it on the
 * server target and compares row counts. runFullMigration does all three steps, exportOnly only
 * the export, and importFromExistingExport the import and validation of an earlier bundle. The
 * full run and the import capture a config snapshot before changing anything. On a validation
 * mismatch or a caught exception, failWithRollback hands that snapshot to
 * MariaDbMigrationRollbackService and merges its message into the result.
 */
package core.db.migration;

import core.Config;
import core.db.DatabaseType;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Map;

import util.LogManager;
import util.MigrationLogger;

/**
 * Exportiert Daten aus H2 und importiert sie in MariaDB.
 */
public final class H2ToMariaDbMigrationService {

    private static final LogManager logger = LogManager.getInstance();

    private H2ToMariaDbMigrationService() {}

    public static MigrationResult runFullMigration(MigrationProgressListener listener) {
        // The snapshot is taken before the guards, so a rollback restores the configuration as it
        // was when the run started.
        MigrationConfigSnapshot configSnapshot = MigrationConfigSnapshot.capture();
        // Stays null until the export directory is created, so failures in the guards or the
        // pre-backup reach failWithRollback with a null directory.
        Path exportDir = null;
        try {
            MariaDbSetupGuard.ensureMariaDbFeatureAllowed();
            ensureH2SourceMode();
            MigrationH2CredentialPreserver.ensureH2CredentialsActive();
            String preBackupPath = null;
            if (listener != null) {
                listener.onPhase("Erstelle Sicherungs-Backup (still)…");
            }
            // The path of this silent pre-backup appears only in the success result; the failure
            // results do not carry it.
            preBackupPath = MigrationPreBackupHelper.createSilentPreMigrationBackup();

            if (listener != null) {
                listener.onPhase("Schritt 1/3: Bestehende Daten exportieren");
            }
            exportDir = H2DataExporter.createExportDirectory();
            MigrationExportManifest manifest = H2DataExporter.exportToDirectory(exportDir, listener);
            manifest.getAllRowCounts();

            if (listener != null) {
                listener.onPhase("Schritt 2/3: Daten auf Zielserver importieren");
            }
            MariaDbMigrationConnectionFactory.validateMariaDbTargetConfig();
            Map<String, Long> imported = MariaDbDataImporter.importFromExportDirectory(exportDir, listener);

            if (listener != null) {
                listener.onPhase("Schritt 3/3: Daten prüfen");
            }
            // Compares row counts after the import. Any differing table sends the run into
            // rollback, and the result keeps the imported counts and the mismatches.
            Map<String, Long> mismatches = MariaDbDataImporter.validateRowCounts(exportDir);
            if (!mismatches.isEmpty()) {
                return failWithRollback(configSnapshot, exportDir,
                        MigrationResult.validationFailure(
                                "Die Datenprüfung nach dem Import ist fehlgeschlagen. "
                                        + "Nicht alle Datensätze wurden vollständig übernommen.",
                                exportDir, imported, mismatches));
            }

            MigrationLogger.logMigrationComplete();
            MariaDbMigrationState.recordSuccessfulMigration(exportDir);

            // Sums the imported rows and counts tables with rows. Counts of 3, 0 and 5 give 8
            // rows, 3 tables and 2 tables with data.
            long totalRows = imported.values().stream().mapToLong(Long::longValue).sum();
            long tablesWithData = imported.values().stream().filter(c -> c > 0).count();
            String msg = "Migration erfolgreich. Export: " + exportDir.toAbsolutePath()
                    + "\nSicherungskopie: " + exportDir.resolve(manifest.getBackupFileName())
                    + "\nImportierte Tabellen: " + imported.size()
                    + " (" + tablesWithData + " mit Daten)"
                    + "\nÜbernommene Datensätze: " + totalRows;
            logger.logInfo(msg);
            return MigrationResult.success(msg, exportDir, imported, preBackupPath);

        } catch (SQLException e) {
            MigrationLogger.logError("Migration SQL-Fehler: " + e.getMessage(), e);
            return failWithRollback(configSnapshot, exportDir,
                    MigrationResult.failure(MigrationUserMessages.failureFromException(e), exportDir));
        } catch (IOException e) {
            MigrationLogger.logError("Migration I/O-Fehler: " + e.getMessage(), e);
            return failWithRollback(configSnapshot, exportDir,
                    MigrationResult.failure("Der Datenexport ist fehlgeschlagen.", exportDir));
        } catch (IllegalStateException e) {
            MigrationLogger.logError("Migration abgebrochen: " + e.getMessage(), e);
            return failWithRollback(configSnapshot, exportDir,
                    MigrationResult.failure(MigrationUserMessages.failureFromException(e), exportDir));
        } catch (RuntimeException e) {
            MigrationLogger.logError("Migration abgebrochen: " + e.getMessage(), e);
            return failWithRollback(configSnapshot, exportDir,
                    MigrationResult.failure(MigrationUserMessages.failureFromException(e), exportDir));
        }
    }

    /**
     * The rollback always runs, and its message is appended after a blank line. The
     * application-log note is added once, only if neither part already contains it. A base result
     * with a non-empty mismatch map is rebuilt as a validation failure with its original row
     * counts; every other case becomes a plain failure.
     */
    private static MigrationResult failWithRollback(MigrationConfigSnapshot configSnapshot, Path exportDir,
            MigrationResult baseResult) {
        MariaDbMigrationRollbackService.RollbackResult rollback =
                MariaDbMigrationRollbackService.rollbackAfterFailedMigration(configSnapshot);
        // The rollback message names the outcome of each phase, also when one of them failed.
        String message = baseResult.getMessage() + "\n\n" + rollback.getMessage();
        if (!message.contains("Technische Details wurden im Anwendungsprotokoll erfasst.")) {
            message = message + "\n\nTechnische Details wurden im Anwendungsprotokoll erfasst.";
        }
        if (baseResult.getValidationMismatches() != null && !baseResult.getValidationMismatches().isEmpty()) {
            return MigrationResult.validationFailure(message, exportDir,
                    baseResult.getRowCounts(), baseResult.getValidationMismatches());
        }
        return MigrationResult.failure(message, exportDir);
    }

    /**
     * Exports without a config snapshot or rollback, as it does not touch the import target. On
     * failure the result carries no export directory, even if one was already created.
     */
    public static MigrationResult exportOnly(MigrationProgressListener listener) {
        try {
            ensureH2SourceMode();
            Path exportDir = H2DataExporter.createExportDirectory();
            MigrationExportManifest manifest = H2DataExporter.exportToDirectory(exportDir, listener);
            String msg = "Export abgeschlossen: " + exportDir.toAbsolutePath()
                    + "\nH2-Backup: " + exportDir.resolve(manifest.getBackupFileName());
            return MigrationResult.success(msg, exportDir, manifest.getAllRowCounts());
        } catch (SQLException | IOException | IllegalStateException e) {
            MigrationLogger.logError("Export fehlgeschlagen: " + e.getMessage(), e);
            return MigrationResult.failure("Der Datenexport ist fehlgeschlagen.", null);
        }
    }

    public static MigrationResult importFromExistingExport(Path exportDir, MigrationProgressListener listener) {
        MigrationConfigSnapshot configSnapshot = MigrationConfigSnapshot.capture();
        try {
            // A bundle is accepted only if its directory holds a migration.manifest file. This
            // check returns before any rollback because nothing has changed yet.
            if (exportDir == null || !exportDir.resolve("migration.manifest").toFile().exists()) {
                return MigrationResult.failure("Ungültiges Export-Verzeichnis (Manifest fehlt)", exportDir);
            }
            MariaDbMigrationConnectionFactory.validateMariaDbTargetConfig();
            Map<String, Long> imported = MariaDbDataImporter.importFromExportDirectory(exportDir, listener);
            Map<String, Long> mismatches = MariaDbDataImporter.validateRowCounts(exportDir);
            if (!mismatches.isEmpty()) {
                return failWithRollback(configSnapshot, exportDir,
                        MigrationResult.validationFailure(
                                "Die Datenprüfung nach dem Import ist fehlgeschlagen. "
                                        + "Nicht alle Datensätze wurden vollständig übernommen.",
                                exportDir, imported, mismatches));
            }
            MigrationLogger.logMigrationComplete();
            MariaDbMigrationState.recordSuccessfulMigration(exportDir);
            return MigrationResult.success("Import aus Export erfolgreich: " + exportDir.toAbsolutePath(),
                    exportDir, imported);
        } catch (SQLException | IOException e) {
            MigrationLogger.logError("Import fehlgeschlagen: " + e.getMessage(), e);
            return failWithRollback(configSnapshot, exportDir,
                    MigrationResult.failure(MigrationUserMessages.failureFromException(e), exportDir));
        }
    }

    /**
     * The IllegalStateException thrown here is caught by runFullMigration and exportOnly and
     * turned into a failure result.
     */
    private static void ensureH2SourceMode() {
        if (Config.getConfiguredDatabaseType() != DatabaseType.H2) {
            throw new IllegalStateException(
                    "Export erfordert aktiven H2-Betrieb (db.type=h2). Overlay/Produktion prüfen.");
        }
    }
}
