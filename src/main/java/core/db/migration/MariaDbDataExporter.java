/*
 * Exports every expected table from the configured MariaDB server into an export directory. It
 * writes per-table data under data/ and then the manifest. The table export itself is delegated to
 * H2DataExporter.exportTables, run on a MariaDB connection.
 */
package core.db.migration;

import core.Config;
import core.DatabaseInitializer;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import util.MigrationLogger;

/**
 * Exportiert alle Fachtabellen aus MariaDB in das Migrations-Exportverzeichnis.
 */
public final class MariaDbDataExporter {

    private MariaDbDataExporter() {}

    public static Path createExportDirectory() throws IOException {
        return MigrationExportPaths.createExportDirectory();
    }

    public static MigrationExportManifest exportToDirectory(Path exportDir, MigrationProgressListener listener)
            throws SQLException, IOException {
        MigrationLogger.logStep("EXPORT", "Starte MariaDB-Export nach " + exportDir);
        // Validates the server settings before connecting. The manifest records the source as
        // host:port/name; port 3306 and database name app give "host:3306/app".
        MariaDbMigrationConnectionFactory.validateMariaDbTargetConfig();

        String sourcePath = Config.getDatabaseHost() + ":" + Config.getDatabasePort()
                + "/" + Config.getDatabaseName();
        String[] tables = DatabaseInitializer.getExpectedTableNames();
        MigrationExportManifest manifest = new MigrationExportManifest();
        manifest.setExportMeta("mariadb", sourcePath, null);

        try (Connection conn = MariaDbMigrationConnectionFactory.openConnection()) {
            Path dataDir = exportDir.resolve("data");
            H2DataExporter.exportTables(conn, tables, dataDir, manifest, listener, "MariaDB");
        }

        // The table list is finalized and the manifest written only after every table is exported
        // and the connection is closed. An export that throws therefore writes no manifest in this
        // run.
        manifest.finalizeTableList(tables);
        manifest.write(exportDir);
        MigrationLogger.logStep("EXPORT", "MariaDB-Export abgeschlossen: " + exportDir);
        return manifest;
    }
}
