/*
 * Loads one table's rows from a SQL migration file. Unless the options promise a fresh empty
 * target, it first checks that the table exists. It then deletes all current rows, reads the file
 * line by line and joins lines into statements ending in ';'. It keeps only statements starting
 * with INSERT INTO, sanitizes and validates each against the table, and runs them in batches of
 * options.executeBatchSize. A failing batch is retried statement by statement so the first bad
 * INSERT is logged and raised, and the returned count is estimated from the SQL text rather than
 * taken from driver update counts.
 */
package core.db.migration;

import core.db.SqlDialect;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import util.MigrationLogger;

/**
 * Importiert eingebettete INSERT-Statements aus SQL-Migrationsdateien.
 */
final class SqlTableImporter {

    private SqlTableImporter() {}

    /**
     * Delegates to the five-argument form with SqlImportOptions.standard() and returns its
     * estimated row count.
     */
    static long importTableFromFile(Connection conn, SqlDialect dialect, String table, Path sqlFile)
            throws SQLException, IOException {
        return importTableFromFile(conn, dialect, table, sqlFile, SqlImportOptions.standard());
    }

    /**
     * Leert die Zieltabelle (DELETE FROM) und führt INSERT-Batches aus der Migrationsdatei aus.
     * Bei {@link SqlImportOptions#freshEmptyTarget} entfällt die Prüfung, ob die Tabelle im Ziel existiert.
     */
    static long importTableFromFile(Connection conn, SqlDialect dialect, String table, Path sqlFile,
                                    SqlImportOptions options) throws SQLException, IOException {
        // Skipping returns 0 and leaves the target untouched, and the existence query is not run
        // when the caller guarantees a fresh empty target.
        if (!options.freshEmptyTarget && !dialect.tableExists(conn, table)) {
            MigrationLogger.logWarning("Tabelle fehlt im Ziel, überspringe Import: " + table);
            return 0L;
        }
        // A missing or non-regular file returns 0 before the DELETE, so existing rows stay when
        // there is nothing to import.
        if (!Files.isRegularFile(sqlFile)) {
            return 0L;
        }

        // Runs in its own statement before any INSERT, and auto-commit is not changed here, so the
        // connection's setting decides whether the delete and the inserts commit together.
        clearTable(conn, table);

        long rows = 0;
        try (BufferedReader reader = Files.newBufferedReader(sqlFile, StandardCharsets.UTF_8);
             Statement stmt = conn.createStatement()) {
            // pending collects trimmed lines until one ends with ';', with a space appended after
            // each so that joined lines do not fuse tokens.
            StringBuilder pending = new StringBuilder();
            String line;
            List<String> batch = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Only blank lines and lines that start with '--' are dropped; a '--' after code
                // on the same line stays part of the statement.
                if (line.isEmpty() || line.startsWith("--")) {
                    continue;
                }
                pending.append(line).append(' ');
                // A statement ends only where a trimmed line ends with ';', so a ';' in the middle
                // of a line does not split it.
                if (!line.endsWith(";")) {
                    continue;
                }
                String sql = pending.toString().trim();
                pending.setLength(0);

                // Case-insensitive prefix check, so every other statement type is read and then
                // discarded.
                if (!sql.regionMatches(true, 0, "INSERT INTO", 0, 11)) {
                    continue;
                }
                // Sanitizing comes before validation, so validation sees the exact text that will
                // run, and a validation failure throws after the table was already emptied.
                sql = SqlInsertValidator.sanitizeForImport(sql);
                SqlInsertValidator.validateOrThrow(table, sql);
                batch.add(sql);
                // Example: with executeBatchSize 500, the 500th accepted INSERT sends the batch
                // and the list starts empty again.
                if (batch.size() >= options.executeBatchSize) {
                    rows += executeInsertBatch(stmt, table, batch);
                    batch.clear();
                }
            }
            // Text left after end of file is a last statement without a closing ';', which is
            // added so it is handled like the others.
            if (pending.length() > 0) {
                String sql = pending.toString().trim();
                if (!sql.endsWith(";")) {
                    sql = sql + ";";
                }
                if (sql.regionMatches(true, 0, "INSERT INTO", 0, 11)) {
                    sql = SqlInsertValidator.sanitizeForImport(sql);
                    SqlInsertValidator.validateOrThrow(table, sql);
                    batch.add(sql);
                }
            }
            if (!batch.isEmpty()) {
                rows += executeInsertBatch(stmt, table, batch);
            }
        }
        return rows;
    }

    /**
     * Returns the estimated rows via countRowsInInsert. A single statement runs alone so its error
     * carries the SQL preview. On BatchUpdateException, entries whose update count is not
     * EXECUTE_FAILED are only counted, while the rest, including any beyond the reported counts,
     * run one by one, and the first failure throws.
     */
    private static long executeInsertBatch(Statement stmt, String table, List<String> batch) throws SQLException {
        if (batch.isEmpty()) {
            return 0L;
        }
        if (batch.size() == 1) {
            executeSingleInsert(stmt, table, batch.get(0));
            return countRowsInInsert(batch.get(0));
        }
        try {
            long rows = 0L;
            for (String sql : batch) {
                stmt.addBatch(sql);
                rows += countRowsInInsert(sql);
            }
            stmt.executeBatch();
            return rows;
        } catch (BatchUpdateException batchEx) {
            MigrationLogger.logWarning("Batch-Import für " + table + " fehlgeschlagen — Einzelimport zur Fehleranalyse");
            long rows = 0L;
            int[] counts = batchEx.getUpdateCounts();
            for (int i = 0; i < batch.size(); i++) {
                String sql = batch.get(i);
                // Statements the driver already applied are counted, not executed a second time.
                if (counts != null && i < counts.length && counts[i] != Statement.EXECUTE_FAILED) {
                    rows += countRowsInInsert(sql);
                    continue;
                }
                rows += executeSingleInsert(stmt, table, sql);
            }
            return rows;
        }
    }

    /**
     * On failure, logs the driver message with a preview of the SQL and throws a new SQLException
     * naming the table, with the driver exception as cause.
     */
    private static long executeSingleInsert(Statement stmt, String table, String sql) throws SQLException {
        try {
            stmt.execute(sql);
            return countRowsInInsert(sql);
        } catch (SQLException ex) {
            MigrationLogger.logError("Import " + table + ": " + ex.getMessage()
                    + "\nSQL: " + SqlInsertValidator.preview(sql), ex);
            throw new SQLException("Importfehler in Tabelle " + table, ex);
        }
    }

    /**
     * Returns 0 for null or non-INSERT text and 1 when no VALUES appears. Otherwise it counts '('
     * outside single-quoted strings after VALUES, with a minimum of 1, and skips doubled quotes as
     * escapes. Example: INSERT INTO t VALUES (1,'a(b'),(2,'it''s') gives 2.
     */
    static long countRowsInInsert(String sql) {
        if (sql == null || !sql.regionMatches(true, 0, "INSERT INTO", 0, 11)) {
            return 0L;
        }
        int valuesIdx = indexOfIgnoreCase(sql, "VALUES");
        if (valuesIdx < 0) {
            return 1L;
        }
        long tuples = 0L;
        boolean inString = false;
        // Starts right after the six letters of the first case-insensitive VALUES match in the
        // text.
        for (int i = valuesIdx + 6; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                if (inString && i + 1 < sql.length() && sql.charAt(i + 1) == '\'') {
                    i++;
                } else {
                    inString = !inString;
                }
            } else if (!inString && c == '(') {
                tuples++;
            }
        }
        return Math.max(1L, tuples);
    }

    /**
     * Uppercases both strings in the default locale and returns -1 when the needle is absent.
     */
    private static int indexOfIgnoreCase(String haystack, String needle) {
        return haystack.toUpperCase().indexOf(needle.toUpperCase());
    }

    private static void clearTable(Connection conn, String table) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // Removes every row, with the name quoted by SqlMigrationIdentifiers before it goes
            // into the DELETE.
            stmt.execute("DELETE FROM " + SqlMigrationIdentifiers.quote(table));
        }
    }
}
