/*
 * Decides which columns of a table a migration export carries. It reads the table's real columns
 * through an empty query. It then keeps those canonical columns from DatabaseInitializer that
 * exist in the source, matching case-insensitively and keeping canonical order and spelling. If
 * there is no canonical list or nothing matches, it uses all source columns.
 * readSkippedLegacyColumns returns the complement: the source columns left out of the export.
 */
package core.db.migration;

import core.DatabaseInitializer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Spaltenermittlung für den Migrations-Export.
 */
final class MigrationSchemaColumns {

    private MigrationSchemaColumns() {
    }

    /**
     * Example: source [id, Name, OLD_FLAG] and canonical [ID, NAME, CREATED] give [ID, NAME], with
     * the canonical spelling rather than the source's.
     */
    static List<String> resolveExportColumns(Connection conn, String tableName) throws SQLException {
        List<String> source = readSourceColumns(conn, tableName);
        // A table with no columns returns the empty list at once, without looking up canonical
        // names.
        if (source.isEmpty()) {
            return source;
        }
        List<String> canonical = DatabaseInitializer.getCanonicalTableColumnNames(tableName);
        if (!canonical.isEmpty()) {
            Map<String, String> sourceByUpper = indexSourceByUpper(source);
            List<String> exportColumns = new ArrayList<>();
            for (String column : canonical) {
                String actualName = sourceByUpper.get(column.toUpperCase());
                if (actualName != null) {
                    exportColumns.add(column);
                }
            }
            // If no canonical name matches, falling back to every source column avoids an export
            // with zero columns.
            if (!exportColumns.isEmpty()) {
                return exportColumns;
            }
        }
        return new ArrayList<>(source);
    }

    static List<String> readSkippedLegacyColumns(Connection conn, String tableName) throws SQLException {
        List<String> source = readSourceColumns(conn, tableName);
        // The metadata query runs twice here, once directly and once inside resolveExportColumns.
        List<String> export = resolveExportColumns(conn, tableName);
        LinkedHashSet<String> exportUpper = new LinkedHashSet<>();
        for (String col : export) {
            exportUpper.add(col.toUpperCase());
        }
        List<String> skipped = new ArrayList<>();
        for (String col : source) {
            // Comparison is done in upper case, so case differences alone never mark a column as
            // skipped; in the example above, only OLD_FLAG is returned.
            if (!exportUpper.contains(col.toUpperCase())) {
                skipped.add(col);
            }
        }
        return skipped;
    }

    private static Map<String, String> indexSourceByUpper(List<String> source) {
        Map<String, String> byUpper = new HashMap<>();
        for (String column : source) {
            // putIfAbsent keeps the first spelling when two source columns differ only in case.
            byUpper.putIfAbsent(column.toUpperCase(), column);
        }
        return byUpper;
    }

    private static List<String> readSourceColumns(Connection conn, String tableName) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1=0")) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                String label = meta.getColumnLabel(i);
                // The column label (alias) is preferred, and the column name is used when the
                // label is null or blank.
                if (label != null && !label.isBlank()) {
                    columns.add(label);
                } else {
                    columns.add(meta.getColumnName(i));
                }
            }
        }
        return columns;
    }
}
