/*
 * Reads the table names of the current database through INFORMATION_SCHEMA, using the filter
 * condition of the active DatabaseDialects entry. Names are stored in upper case so that existence
 * checks ignore case. expectedTables passes DatabaseInitializer's list through unchanged.
 */
package core.db.migration;

import core.DatabaseInitializer;
import core.db.DatabaseDialects;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class MigrationTableNames {

    private MigrationTableNames() {
    }

    static Set<String> loadExistingTableNamesUpper(Connection conn) throws SQLException {
        Set<String> tables = new HashSet<>();
        String sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE "
                + DatabaseDialects.current().getInformationSchemaCondition();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                if (name != null) {
                    // Locale.ROOT keeps upper-casing independent of the default locale, and
                    // tableExists converts the same way, so both sides compare alike.
                    tables.add(name.toUpperCase(Locale.ROOT));
                }
            }
        }
        return tables;
    }

    /**
     * Expects the upper-cased set from loadExistingTableNamesUpper; a set holding mixed-case names
     * would fail to match.
     */
    static boolean tableExists(Set<String> existingUpper, String tableName) {
        return existingUpper.contains(tableName.toUpperCase(Locale.ROOT));
    }

    static String[] expectedTables() {
        return DatabaseInitializer.getExpectedTableNames();
    }
}
