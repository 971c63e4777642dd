/*
 * Rebuilds an H2 target database from an export directory. The manifest is loaded first, then the
 * H2 schema is created under the H2 dialect and committed. Each table's SQL file is imported with
 * foreign key checks off, with one commit per table. Identity counters are then moved past the
 * imported keys before the checks are turned back on. The per-table counts are returned in
 * manifest order, and a separate method compares counts against the export.
 */
package core.db.migration;

import core.DatabaseInitializer;
import core.db.DatabaseDialects;
import core.db.h2.H2Dialect;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import util.MigrationLogger;

/**
 * Importiert SQL-Export-Dateien in das aktuelle H2-Ziel (Schema + Daten).
 */
public final class H2DataImporter {

    private H2DataImporter() {
    }

    public static Map<String, Long> importFromExportDirectory(Path exportDir,
            MigrationProgressListener listener) throws SQLException, IOException {
        // Loading the manifest first means a missing or unreadable manifest fails before any
        // connection is opened.
        MigrationExportManifest manifest = MigrationExportManifest.load(exportDir);
        MigrationLogger.logStep("IMPORT", "Starte H2-Import aus " + exportDir);
        Map<String, Long> importedCounts = new LinkedHashMap<>();
        H2Dialect dialect = H2Dialect.INSTANCE;

        boolean[] owned = new boolean[1];
        try (Connection conn = H2MigrationConnectionFactory.openConnection(owned)) {
            // Auto-commit is off, so the explicit commits below set the boundaries: the schema,
            // then each table separately. An error in table n leaves the schema and the tables
            // before it committed.
            conn.setAutoCommit(false);
            // Schema creation runs with the H2 dialect active. The lambda cannot throw a checked
            // SQLException, so it wraps the error as a RuntimeException.
            DatabaseDialects.runWithDialect(dialect, () -> {
                try {
                    if (!DatabaseInitializer.createTablesOnConnectionForMigration(conn)) {
                        throw new SQLException("H2-Schema konnte nicht erstellt werden");
                    }
                    conn.commit();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });

            // Checks stay off while tables load in manifest order, so a row can arrive before the
            // row it references.
            dialect.setForeignKeyChecks(conn, false);
            // Tables are imported in the order the manifest lists, which the export set from the
            // schema definition.
            String[] tables = manifest.getTableNames();
            Path dataDir = exportDir.resolve("data");
            SqlImportOptions importOptions = SqlImportOptions.migrationTarget();

            int index = 0;
            for (String table : tables) {
                index++;
                if (listener != null) {
                    listener.onTableProgress(table, index, tables.length);
                }
                long rows = SqlTableImporter.importTableFromFile(conn, dialect, table,
                        dataDir.resolve(table + ".sql"), importOptions);
                importedCounts.put(table, rows);
                conn.commit();
                MigrationLogger.logDatabaseOperation("IMPORT", table, (int) Math.min(rows, Integer.MAX_VALUE));
            }

            // This must run after all rows are in, so that later inserts do not collide with
            // imported identity values.
            syncAutoIncrements(conn, dialect);
            dialect.setForeignKeyChecks(conn, true);
            conn.commit();
        }

        MigrationLogger.logStep("IMPORT", "H2-Import abgeschlossen");
        return importedCounts;
    }

    /**
     * For each identity column reported by the dialect, the counter is restarted at the highest
     * existing value plus one. For example, a maximum id of 41 restarts the counter at 42.
     */
    private static void syncAutoIncrements(Connection conn, H2Dialect dialect) throws SQLException {
        try (Statement query = conn.createStatement();
             ResultSet rs = query.executeQuery(dialect.getIdentityColumnsQuery())) {
            while (rs.next()) {
                String table = rs.getString("TABLE_NAME");
                String column = rs.getString("COLUMN_NAME");
                long nextId = queryMaxPlusOne(conn, table, column);
                // An empty table yields 1 through COALESCE, so its counter is left unchanged.
                if (nextId > 1) {
                    dialect.restartAutoIncrement(conn, table, column, nextId);
                }
            }
        }
    }

    private static long queryMaxPlusOne(Connection conn, String table, String column) throws SQLException {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COALESCE(MAX(" + column + "), 0) + 1 FROM " + table)) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        return 1;
    }

    /**
     * A null ownership array is passed because the factory checks for it and skips the flag. The
     * supplier wraps connection errors as unchecked exceptions.
     */
    public static Map<String, Long> validateRowCounts(Path exportDir) throws SQLException, IOException {
        return MigrationDataValidator.validateRowCounts(exportDir, () -> {
            try {
                return H2MigrationConnectionFactory.openConnection(null);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, "H2");
    }
}
