/*
 * Loads a SQL export bundle into the configured migration target server over a single connection.
 * It drops and recreates the expected tables, imports each table's data/<table>.sql in manifest
 * order, realigns auto-increment counters and commits. Row counts are checked separately through
 * MigrationDataValidator.
 */
package core.db.migration;

import core.Config;
import core.DatabaseInitializer;
import core.db.DatabaseDialects;
import core.db.DatabaseType;
import core.db.relational.RelationalSqlDialect;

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
 * Importiert SQL-Exportdateien in MariaDB.
 */
public final class MariaDbDataImporter {

    private MariaDbDataImporter() {}

    public static Map<String, Long> importFromExportDirectory(Path exportDir, MigrationProgressListener listener)
            throws SQLException, IOException {
        // The manifest is loaded first, so an unreadable bundle fails before any connection is
        // opened.
        MigrationExportManifest manifest = MigrationExportManifest.load(exportDir);
        MigrationLogger.logStep("IMPORT", "Starte MariaDB-Import aus " + exportDir);
        MariaDbMigrationConnectionFactory.validateServerTargetConfig();

        // The target type comes from the migration settings. The dialect chosen for it drives
        // table creation, foreign-key toggling and counter resets.
        DatabaseType targetType = Config.getMigrationTargetDatabaseType();
        RelationalSqlDialect dialect = DatabaseDialects.relationalForType(targetType);
        Map<String, Long> importedCounts = new LinkedHashMap<>();

        try (Connection conn = MariaDbMigrationConnectionFactory.openConnection(targetType)) {
            conn.setAutoCommit(false);
            if (listener != null) {
                listener.onPhase("Zieldatenbank vorbereiten…");
            }
            MariaDbTargetDataCleaner.dropAllExpectedTables(conn);
            if (listener != null) {
                listener.onPhase("Tabellenstruktur prüfen und anlegen…");
            }
            // Table creation runs with the target dialect active and is committed before any data
            // is loaded. The lambda cannot throw SQLException, so failures leave it as a
            // RuntimeException. This step and the drop above sit outside the rollback block below.
            DatabaseDialects.runWithDialect(dialect, () -> {
                try {
                    if (!DatabaseInitializer.createTablesOnConnectionForMigration(conn)) {
                        throw new SQLException("Tabellenstruktur auf dem Zielserver konnte nicht angelegt werden.");
                    }
                    conn.commit();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });
            // Foreign-key checks are off during loading, so tables can be filled in manifest order
            // even when one references a table loaded later. They are turned back on before the
            // final commit.
            dialect.setForeignKeyChecks(conn, false);

            String[] tables = manifest.getTableNames();
            Path dataDir = exportDir.resolve("data");
            SqlImportOptions importOptions = SqlImportOptions.migrationTarget();
            // Progress index is one-based, so the third of 12 tables reports 3 of 12.
            int tableIndex = 0;
            try {
                for (String table : tables) {
                    tableIndex++;
                    if (listener != null) {
                        listener.onTableProgress(table, tableIndex, tables.length);
                    }
                    MigrationLogger.logStep("IMPORT", "Importiere Tabelle " + table);
                    long rows = SqlTableImporter.importTableFromFile(conn, dialect, table,
                            dataDir.resolve(table + ".sql"), importOptions);
                    importedCounts.put(table, rows);
                    // The row count is capped at Integer.MAX_VALUE for the int-based log call.
                    MigrationLogger.logDatabaseOperation("IMPORT", table, (int) Math.min(rows, Integer.MAX_VALUE));
                }
                syncAutoIncrements(conn, dialect);
                dialect.setForeignKeyChecks(conn, true);
                conn.commit();
            } catch (Exception e) {
                try {
                    conn.rollback();
                } catch (SQLException rollbackEx) {
                    MigrationLogger.logWarning("MariaDB-Transaktions-Rollback: " + rollbackEx.getMessage());
                }
                if (e instanceof SQLException sqlEx) {
                    throw sqlEx;
                }
                if (e instanceof IOException ioEx) {
                    throw ioEx;
                }
                throw new SQLException("Der Datenimport auf den Zielserver ist fehlgeschlagen.", e);
            }
        }

        MigrationLogger.logStep("IMPORT", "MariaDB-Import abgeschlossen");
        return importedCounts;
    }

    /**
     * The dialect query yields TABLE_NAME and COLUMN_NAME for the auto-increment columns. Each
     * counter is restarted at the column's highest value plus one, so new inserts start after the
     * imported keys.
     */
    private static void syncAutoIncrements(Connection conn, RelationalSqlDialect dialect) throws SQLException {
        try (Statement query = conn.createStatement();
                ResultSet rs = query.executeQuery(dialect.getAutoIncrementColumnsQuery())) {
            while (rs.next()) {
                String table = rs.getString("TABLE_NAME");
                String column = rs.getString("COLUMN_NAME");
                long nextId = queryMaxPlusOne(conn, table, column);
                // An empty table gives COALESCE(NULL, 0) + 1 = 1 and is skipped. A table whose
                // highest key is 41 restarts at 42.
                if (nextId > 1) {
                    dialect.restartAutoIncrement(conn, table, column, nextId);
                }
            }
        }
    }

    /**
     * Falls back to 1 when the query returns no row, which the caller treats like an empty table.
     */
    private static long queryMaxPlusOne(Connection conn, String table, String column) throws SQLException {
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(
                        "SELECT COALESCE(MAX(" + column + "), 0) + 1 FROM " + table)) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        return 1;
    }

    /**
     * Wraps the connection opening in a supplier for MigrationDataValidator and turns its
     * SQLException into a RuntimeException. This uses the no-argument openConnection, unlike the
     * import, which passes the target type.
     */
    public static Map<String, Long> validateRowCounts(Path exportDir) throws SQLException, IOException {
        return MigrationDataValidator.validateRowCounts(exportDir,
                () -> {
                    try {
                        return MariaDbMigrationConnectionFactory.openConnection();
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }, "MariaDB/MySQL");
    }
}
