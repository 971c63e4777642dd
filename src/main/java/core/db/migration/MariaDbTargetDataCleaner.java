/*
 * Inspects the migration target server and removes the application's expected tables from it. Each
 * operation loads the target's table names once in upper case and matches them against the
 * expected list, so only tables from that list are counted or dropped.
 * dropAllExpectedTablesOnTarget opens its own connection and commits, while the package-level
 * methods work on a connection the caller owns.
 */
package core.db.migration;

import core.Config;
import core.DatabaseInitializer;
import core.db.DatabaseDialects;
import core.db.relational.RelationalSqlDialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import util.MigrationLogger;

/**
 * Inspiziert und bereinigt den MariaDB-Zielserver vor dem Datenimport.
 */
public final class MariaDbTargetDataCleaner {

    public static final class TargetState {
        private final long rowCount;
        private final int existingTableCount;

        TargetState(long rowCount, int existingTableCount) {
            this.rowCount = rowCount;
            this.existingTableCount = existingTableCount;
        }

        public long getRowCount() {
            return rowCount;
        }

        public int getExistingTableCount() {
            return existingTableCount;
        }

        public boolean hasCidarisObjects() {
            return existingTableCount > 0 || rowCount > 0;
        }
    }

    private MariaDbTargetDataCleaner() {
    }

    public static TargetState inspectTarget() throws SQLException {
        MariaDbMigrationConnectionFactory.validateMariaDbTargetConfig();
        try (Connection conn = MariaDbMigrationConnectionFactory.openConnection()) {
            Set<String> existing = MigrationTableNames.loadExistingTableNamesUpper(conn);
            int tableCount = countExpectedTablesPresent(existing);
            // The row count is set to 1 when any expected table exists and to 0 otherwise, so it
            // acts as a flag; hasCidarisObjects therefore follows the table count here.
            return new TargetState(tableCount > 0 ? 1L : 0L, tableCount);
        }
    }

    static int countExistingTables(Connection conn) throws SQLException {
        Set<String> existing = MigrationTableNames.loadExistingTableNamesUpper(conn);
        return countExpectedTablesPresent(existing);
    }

    /**
     * Example: if 3 of the expected names appear in the upper-case set, the result is 3.
     */
    private static int countExpectedTablesPresent(Set<String> existingUpper) {
        int count = 0;
        for (String table : MigrationTableNames.expectedTables()) {
            if (MigrationTableNames.tableExists(existingUpper, table)) {
                count++;
            }
        }
        return count;
    }

    static long dropAllExpectedTables(Connection conn) throws SQLException {
        RelationalSqlDialect dialect = DatabaseDialects.relationalForType(Config.getMigrationTargetDatabaseType());
        Set<String> existingUpper = MigrationTableNames.loadExistingTableNamesUpper(conn);
        int tablesBefore = countExpectedTablesPresent(existingUpper);
        // Foreign key checks are off while dropping, so a table referenced by another can be
        // removed in any order; they are switched back on afterwards.
        dialect.setForeignKeyChecks(conn, false);
        String[] tables = DatabaseInitializer.getExpectedTableNames();
        int dropped = 0;
        // Walks the expected names from last to first and drops only tables found in the name set
        // loaded above.
        for (int i = tables.length - 1; i >= 0; i--) {
            String table = tables[i];
            if (MigrationTableNames.tableExists(existingUpper, table)) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute("DROP TABLE IF EXISTS " + table);
                    dropped++;
                }
            }
        }
        dialect.setForeignKeyChecks(conn, true);
        if (dropped > 0) {
            MigrationLogger.logStep("IMPORT", "Zielserver zurückgesetzt: "
                + dropped + " Tabellen entfernt"
                + (tablesBefore > 0 ? " (" + tablesBefore + " Cidaris-Tabellen)" : ""));
        }
        // Returns the count of expected tables found before dropping, taken from the same name
        // set, not the number of drops.
        return tablesBefore;
    }

    public static void dropAllExpectedTablesOnTarget() throws SQLException {
        try (Connection conn = MariaDbMigrationConnectionFactory.openConnection()) {
            // Auto-commit is turned off and the work is committed once at the end; if an exception
            // escapes, commit is skipped and try-with-resources closes the connection.
            conn.setAutoCommit(false);
            dropAllExpectedTables(conn);
            conn.commit();
        }
    }
}
