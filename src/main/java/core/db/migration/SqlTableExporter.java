/*
 * Writes one table to a UTF-8 SQL file: comment headers with source, table and columns, then
 * INSERT statements of up to 100 rows each. The export columns and skipped legacy columns come
 * from MigrationSchemaColumns, and each value is formatted by SqlLiteralFormatter. A missing table
 * or an empty column list produces a header-only file. exportTable returns the number of rows
 * written.
 */
package core.db.migration;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Exportiert eine Tabelle als SQL-Datei mit mehrzeiligen INSERT-Statements.
 */
final class SqlTableExporter {

    /** Anzahl Zeilen je INSERT-Statement. */
    private static final int INSERT_BATCH_SIZE = 100;

    private SqlTableExporter() {
    }

    /**
     * Returns the number of exported rows, 0 when the table is absent or has no export columns; an
     * existing file at sqlFile is overwritten.
     */
    static long exportTable(Connection conn, String tableName, Path sqlFile, String sourceLabel) throws SQLException, IOException {
        if (!tableExists(conn, tableName)) {
            writeEmptyExport(sqlFile, tableName, sourceLabel);
            return 0;
        }
        long rowCount = 0;
        List<String> exportColumns = MigrationSchemaColumns.resolveExportColumns(conn, tableName);
        List<String> skippedColumns = MigrationSchemaColumns.readSkippedLegacyColumns(conn, tableName);
        if (exportColumns.isEmpty()) {
            writeEmptyExport(sqlFile, tableName, sourceLabel);
            return 0;
        }
        // The SELECT uses the names unquoted, as the source connection expects, while the INSERT
        // text below quotes them with backticks for the target.
        String selectSql = "SELECT " + String.join(", ", exportColumns) + " FROM " + tableName;
        try (Statement select = conn.createStatement();
             ResultSet rs = select.executeQuery(selectSql);
             BufferedWriter writer = Files.newBufferedWriter(sqlFile, StandardCharsets.UTF_8)) {
            writer.write("-- Cidaris Export (" + sourceLabel + ")");
            writer.newLine();
            writer.write("-- Tabelle: " + tableName);
            writer.newLine();
            writer.write("-- Spalten: " + String.join(", ", exportColumns));
            writer.newLine();
            if (!skippedColumns.isEmpty()) {
                writer.write("-- Legacy-Spalten ausgelassen (nicht im Zielschema): "
                        + String.join(", ", skippedColumns));
                writer.newLine();
            }
            writer.newLine();
            ResultSetMetaData meta = rs.getMetaData();
            int columnCount = meta.getColumnCount();
            // Guards the positional mapping: value i of each row must belong to column i of the
            // INSERT column list.
            if (columnCount <= 0 || columnCount != exportColumns.size()) {
                throw new SQLException("Export für " + tableName
                        + ": Spaltenanzahl ResultSet=" + columnCount
                        + ", erwartet=" + exportColumns.size());
            }

            StringBuilder columnList = new StringBuilder();
            for (int i = 0; i < exportColumns.size(); i++) {
                String columnName = exportColumns.get(i);
                if (columnName == null || columnName.trim().isEmpty()) {
                    throw new SQLException("Export für " + tableName
                            + ": ungültiger Spaltenname an Index " + (i + 1));
                }
                if (i > 0) {
                    columnList.append(", ");
                }
                columnList.append(SqlMigrationIdentifiers.quote(columnName));
            }
            String insertPrefix = "INSERT INTO " + SqlMigrationIdentifiers.quote(tableName)
                    + " (" + columnList + ") VALUES ";

            // Rows accumulate as "(...), (...)" until 100 are collected. For example, 250 rows
            // give INSERTs of 100 and 100 inside the loop, and one of 50 after it.
            StringBuilder valueBatch = new StringBuilder();
            int batchCount = 0;
            while (rs.next()) {
                StringBuilder values = new StringBuilder();
                for (int i = 1; i <= columnCount; i++) {
                    if (i > 1) {
                        values.append(", ");
                    }
                    values.append(SqlLiteralFormatter.formatValue(rs, i, meta.getColumnType(i)));
                }
                if (values.length() == 0) {
                    throw new SQLException("Export für " + tableName + ": leere VALUES-Zeile");
                }
                if (batchCount > 0) {
                    valueBatch.append(", ");
                }
                valueBatch.append('(').append(values).append(')');
                batchCount++;
                rowCount++;

                if (batchCount >= INSERT_BATCH_SIZE) {
                    writer.write(insertPrefix);
                    writer.write(valueBatch.toString());
                    writer.write(';');
                    writer.newLine();
                    valueBatch.setLength(0);
                    batchCount = 0;
                }
            }

            // Flushes the last partial batch; with zero rows no INSERT is written and only the
            // headers remain.
            if (batchCount > 0) {
                writer.write(insertPrefix);
                writer.write(valueBatch.toString());
                writer.write(';');
                writer.newLine();
            }
        }
        return rowCount;
    }

    private static void writeEmptyExport(Path sqlFile, String tableName, String sourceLabel) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(sqlFile, StandardCharsets.UTF_8)) {
            writer.write("-- Cidaris Export (" + sourceLabel + ", Tabelle nicht vorhanden oder leer)");
            writer.newLine();
            writer.write("-- Tabelle: " + tableName);
            writer.newLine();
        }
    }

    /**
     * Tries the name as given and then in upper case, because some databases store unquoted names
     * in upper case.
     */
    static boolean tableExists(Connection conn, String tableName) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getTables(null, null, tableName, new String[]{"TABLE"})) {
            if (rs.next()) {
                return true;
            }
        }
        try (ResultSet rs = conn.getMetaData().getTables(null, null, tableName.toUpperCase(), new String[]{"TABLE"})) {
            return rs.next();
        }
    }

}
