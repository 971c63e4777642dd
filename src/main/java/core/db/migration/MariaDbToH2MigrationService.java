/*
 * Moves data from the configured MariaDB server into the local H2 database and reports the outcome
 * as a MigrationResult instead of throwing. A full run checks that the feature is allowed and that
 * a server database is configured. It takes a silent pre-backup, exports MariaDB into a new export
 * directory described by a manifest, and copies the H2 target file into that same directory. It
 * then imports the export files into H2, compares row counts against the manifest, and records the
 * migration as successful only when every count matches. A second entry point skips the export and
 * backup steps and reimports a directory that was exported earlier.
 */
package core.db.migration;

import core.Config;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Map;

import util.LogManager;
import util.MigrationLogger;

/**
 * Orchestriert MariaDB → H2: Export (JDBC), H2-Backup, Import in H2.
 */
public final class MariaDbToH2MigrationService {
    private static final LogManager logger = LogManager.getInstance();

    private MariaDbToH2MigrationService() {
    }

    /**
     * The listener may be null; every phase call is guarded. Only SQLException, IOException and
     * IllegalStateException become failure results, so any other runtime exception still reaches
     * the caller.
     */
    public static MigrationResult runFullMigration(MigrationProgressListener listener) {
        try {
            MariaDbSetupGuard.ensureMariaDbFeatureAllowed();
            ensureMariaDbSourceMode();

            String preBackupPath = null;
            if (listener != null) {
                listener.onPhase("Erstelle Sicherungs-Backup der H2-Datei (still)…");
            }
            // The helper catches its own exceptions and returns null when nothing was saved, so a
            // failed pre-backup does not stop the migration.
            preBackupPath = MigrationPreBackupHelper.createSilentPreMigrationBackup();

            if (listener != null) {
                listener.onPhase("Schritt 1/4: MariaDB-Daten exportieren (SQL)");
            }
            Path exportDir = MariaDbDataExporter.createExportDirectory();
            MigrationExportManifest manifest = MariaDbDataExporter.exportToDirectory(exportDir, listener);
            Map<String, Long> exported = manifest.getAllRowCounts();

            if (listener != null) {
                listener.onPhase("Schritt 2/4: H2-Zieldatei sichern");
            }
            // This must run after the export, because the export creates the directory and the
            // manifest that this step rewrites.
            backupH2Target(exportDir, manifest);

            if (listener != null) {
                listener.onPhase("Schritt 3/4: H2-Import aus Export-Dateien");
            }
            Map<String, Long> imported = H2DataImporter.importFromExportDirectory(exportDir, listener);
            if (listener != null) {
                listener.onPhase("Schritt 4/4: Zeilenanzahl validieren");
            }
            // A non-empty map means at least one table's count in H2 differs from the manifest, so
            // the migration is not recorded as successful.
            Map<String, Long> mismatches = H2DataImporter.validateRowCounts(exportDir);
            if (!mismatches.isEmpty()) {
                // The validation failure carries the exported counts from the manifest, not the
                // imported counts.
                return MigrationResult.validationFailure(
                        "Die Datenprüfung nach dem Import ist fehlgeschlagen. Nicht alle Datensätze wurden vollständig übernommen.",
                        exportDir, exported, mismatches);
            }

            // The success state is written only after validation passes.
            H2MigrationState.recordSuccessfulMigration(exportDir);
            String msg = "Migration MariaDB→H2 erfolgreich. Export: " + exportDir.toAbsolutePath()
                    + "\nH2-Datei-Backup: " + exportDir.resolve(MigrationExportManifest.BACKUP_H2_TARGET)
                    + "\nImportierte Tabellen: " + imported.size();
            logger.logInfo(msg);
            MigrationLogger.logMigrationComplete();
            return MigrationResult.success(msg, exportDir, exported, preBackupPath);
        } catch (SQLException e) {
            MigrationLogger.logError("Migration SQL-Fehler: " + e.getMessage(), e);
            // The result carries no export directory, even if the export had already created one.
            return MigrationResult.failure(MigrationUserMessages.failureFromException(e), null);
        } catch (IOException e) {
            MigrationLogger.logError("Migration I/O-Fehler: " + e.getMessage(), e);
            return MigrationResult.failure("Der Datenexport ist fehlgeschlagen.", null);
        } catch (IllegalStateException e) {
            MigrationLogger.logError("Migration abgebrochen: " + e.getMessage(), e);
            return MigrationResult.failure(MigrationUserMessages.failureFromException(e), null);
        }
    }

    /**
     * Copies the H2 database file into the export directory, then records that backup file name in
     * the manifest and rewrites it. setExportMeta also refreshes the manifest's version and
     * timestamp, and it keeps the source path the exporter stored.
     */
    private static void backupH2Target(Path exportDir, MigrationExportManifest manifest) throws IOException {
        H2DataExporter.backupH2DatabaseFile(exportDir);
        manifest.setExportMeta(MigrationExportManifest.SOURCE_MARIADB,
                manifest.getSourcePath(),
                MigrationExportManifest.BACKUP_H2_TARGET);
        manifest.write(exportDir);
    }

    public static MigrationResult importFromExistingExport(Path exportDir, MigrationProgressListener listener) {
        try {
            // Only the presence of the manifest file is checked here; its version is checked
            // later, when it is loaded.
            if (exportDir == null || !exportDir.resolve("migration.manifest").toFile().exists()) {
                return MigrationResult.failure("Das Export-Verzeichnis ist ungültig oder unvollständig.", exportDir);
            }
            // This path runs without the feature guard, the server-mode check and the pre-backup
            // that a full migration performs.
            Map<String, Long> imported = H2DataImporter.importFromExportDirectory(exportDir, listener);
            Map<String, Long> mismatches = H2DataImporter.validateRowCounts(exportDir);
            if (!mismatches.isEmpty()) {
                return MigrationResult.validationFailure(
                        "Die Datenprüfung nach dem Import ist fehlgeschlagen. Nicht alle Datensätze wurden vollständig übernommen.",
                        exportDir, imported, mismatches);
            }
            H2MigrationState.recordSuccessfulMigration(exportDir);
            MigrationLogger.logMigrationComplete();
            return MigrationResult.success(
                    "Import aus Export erfolgreich: " + exportDir.toAbsolutePath(), exportDir, imported);
        } catch (SQLException | IOException e) {
            MigrationLogger.logError("Import fehlgeschlagen: " + e.getMessage(), e);
            return MigrationResult.failure(MigrationUserMessages.failureFromException(e), exportDir);
        }
    }

    private static void ensureMariaDbSourceMode() {
        // A failed check throws IllegalStateException, which runFullMigration turns into a failure
        // result.
        if (!Config.getConfiguredDatabaseType().isServerDatabase()) {
            throw new IllegalStateException(
                    "Export erfordert aktiven Server-Betrieb (db.type=mariadb oder db.type=mysql).");
        }
    }
}
