/*
 * Exports the H2 source database for migration into an export directory. It opens one connection,
 * first writes an H2 online backup ZIP into the directory, and then writes one SQL file per
 * expected table under data/. Row counts go into a manifest, which is written after the connection
 * is closed. A separate call can later move the H2 database file itself into the export directory,
 * so an import can build a new file.
 */
package core.db.migration;

import core.Config;
import core.DatabaseInitializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import util.LogManager;
import util.MigrationLogger;

/**
 * Exportiert Daten und Struktur aus der aktuellen H2-Quelldatenbank.
 */
public final class H2DataExporter {

    private static final LogManager logger = LogManager.getInstance();

    private H2DataExporter() {
    }

    public static Path createExportDirectory() throws IOException {
        return MigrationExportPaths.createExportDirectory();
    }

    public static MigrationExportManifest exportToDirectory(Path exportDir,
            MigrationProgressListener listener) throws SQLException, IOException {
        MigrationLogger.logStep("EXPORT", "Starte H2-Export nach " + exportDir);
        // The table list comes from the schema definition, not from the database, so every
        // expected table is exported and listed in the manifest in this order.
        String[] tables = DatabaseInitializer.getExpectedTableNames();
        MigrationExportManifest manifest = new MigrationExportManifest();
        // The manifest records the source type, the resolved H2 path and the backup file name,
        // which matches the file createH2OnlineBackup writes below.
        manifest.setExportMeta("h2", Config.getResolvedProductionDatabasePath(), "h2_online_backup.zip");

        boolean[] owned = new boolean[1];
        try (Connection conn = H2MigrationConnectionFactory.openConnection(owned)) {
            // The backup runs before any table export. If it fails, the exception leaves the
            // method before any data file or manifest is written.
            createH2OnlineBackup(conn, exportDir.resolve("h2_online_backup.zip"));
            if (listener != null) {
                listener.onPhase("Online-Sicherungskopie erstellt");
            }

            Path dataDir = exportDir.resolve("data");
            exportTables(conn, tables, dataDir, manifest, listener, "H2");
        }

        // The manifest is completed and written only after every table has been exported. A
        // failure partway through therefore leaves data files but no manifest.
        manifest.finalizeTableList(tables);
        manifest.write(exportDir);
        MigrationLogger.logStep("EXPORT", "H2-Export abgeschlossen: " + exportDir);
        return manifest;
    }

    /**
     * The directory must already exist, so the export directory has to be created before this
     * call. Otherwise a SQLException is thrown before any SQL runs.
     */
    static void createH2OnlineBackup(Connection conn, Path backupFile) throws SQLException {
        if (backupFile.getParent() == null || !Files.isDirectory(backupFile.getParent())) {
            throw new SQLException("Export-Verzeichnis existiert nicht: " + backupFile.getParent());
        }
        // Backslashes become forward slashes, so C:\exp\h2_online_backup.zip is embedded as
        // C:/exp/h2_online_backup.zip. The path is then escaped before it goes inside the quoted
        // BACKUP TO literal.
        String backupPath = backupFile.toAbsolutePath().toString().replace('\\', '/');
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("BACKUP TO '" + SqlLiteralFormatter.escapeString(backupPath) + "'");
            logger.logInfo("H2 BACKUP TO erstellt: " + backupPath);
            MigrationLogger.logBackup("H2-Online", backupPath, true);
        } catch (SQLException e) {
            MigrationLogger.logBackup("H2-Online", backupPath, false);
            throw e;
        }
    }

    static void exportTables(Connection conn, String[] tables, Path dataDir,
            MigrationExportManifest manifest, MigrationProgressListener listener,
            String sourceLabel) throws SQLException, IOException {
        int index = 0;
        for (String table : tables) {
            // The index is 1-based, so the listener sees 1 of n through n of n.
            index++;
            if (listener != null) {
                listener.onTableProgress(table, index, tables.length);
            }
            long rows = SqlTableExporter.exportTable(conn, table,
                    dataDir.resolve(table + ".sql"), sourceLabel);
            manifest.setTableRowCount(table, rows);
            // The row count is clamped only for the log. For example, 3,000,000,000 rows are
            // logged as 2147483647, while the manifest keeps the full long value.
            MigrationLogger.logDatabaseOperation("EXPORT", table, (int) Math.min(rows, Integer.MAX_VALUE));
        }
    }

    /**
     * Moves the H2 file to h2_target_backup.mv.db (replacing an earlier one), so the import builds
     * a new file with the current credentials; after the switch to MariaDB the old file's H2
     * credentials are no longer known. A missing file is only a warning, but an unset path throws.
     */
    public static void backupH2DatabaseFile(Path exportDir) throws IOException {
        String dbPath = Config.getResolvedProductionDatabasePath();
        if (dbPath == null || dbPath.isBlank()) {
            throw new IOException("H2-Datenbankpfad ist nicht konfiguriert");
        }
        Path source = Path.of(dbPath);
        if (!Files.isRegularFile(source)) {
            MigrationLogger.logWarning("H2-Zieldatei existiert noch nicht — kein Datei-Backup: " + dbPath);
            return;
        }
        Path target = exportDir.resolve("h2_target_backup.mv.db");
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        MigrationLogger.logBackup("H2-Datei", target.toString(), true);
    }
}
