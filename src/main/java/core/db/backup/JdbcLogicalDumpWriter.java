/*
 * Writes a restorable SQL script of the application's tables using only JDBC, for use when no dump
 * tool is found. writeDump opens one connection and runs all reads in a single REPEATABLE READ
 * transaction. For each expected table that exists, writeTable emits DROP TABLE, the server's own
 * CREATE TABLE text and batched INSERT statements. formatValue turns each column value into an SQL
 * literal, with escape and formatBinary handling strings and bytes. Foreign key checks are
 * switched off around the whole script.
 */
package core.db.backup;

import core.Config;
import core.DBManager;
import core.DatabaseInitializer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

/**
 * SQL-Dump ohne {@code mariadb-dump} — liest die Schema-Tabellen über JDBC und erzeugt einen
 * ausführbaren SQL-Dump (DROP / CREATE / INSERT).
 */
final class JdbcLogicalDumpWriter {

    private static final Logger LOGGER = Logger.getLogger(JdbcLogicalDumpWriter.class.getName());
    /**
     * Rows per INSERT statement. Example: 250 rows give two full statements of 100 and one of 50.
     */
    private static final int INSERT_BATCH_SIZE = 100;
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private JdbcLogicalDumpWriter() {}

    static void writeDump(Path sqlFile) throws SQLException, IOException {
        Files.createDirectories(sqlFile.getParent());
        String kind = Config.getServerDatabaseKindLabel();
        String schema = Config.getDatabaseName();
        // Only the table names the initializer expects are dumped, in that array's order. Other
        // tables in the schema are left out.
        String[] tables = DatabaseInitializer.getExpectedTableNames();

        try (Connection conn = DBManager.getConnection();
             BufferedWriter writer = Files.newBufferedWriter(sqlFile, StandardCharsets.UTF_8)) {
            // The previous settings are saved so that the finally block can restore them, whether
            // the dump succeeds or fails.
            boolean previousAutoCommit = conn.getAutoCommit();
            int previousIsolation = conn.getTransactionIsolation();
            conn.setAutoCommit(false);
            // All SELECTs run in one transaction at REPEATABLE READ, so the tables are read as one
            // consistent view, to the extent the server's isolation provides it.
            conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            try {
                writer.write("-- Cidaris SQL-Dump (JDBC-Fallback, " + kind + ")");
                writer.newLine();
                writer.write("-- Schema: " + schema);
                writer.newLine();
                writer.write("-- " + LocalDateTime.now());
                writer.newLine();
                writer.newLine();
                // With foreign key checks off, the DROP and CREATE statements can run in array
                // order even when tables reference each other. The checks are switched back on at
                // the end of the script.
                writer.write("SET FOREIGN_KEY_CHECKS=0;");
                writer.newLine();
                writer.newLine();

                for (String table : tables) {
                    if (!tableExists(conn, table)) {
                        continue;
                    }
                    writeTable(conn, writer, table);
                }

                writer.write("SET FOREIGN_KEY_CHECKS=1;");
                writer.newLine();
                // Only reads take place, so the commit just ends the transaction.
                conn.commit();
            } catch (SQLException | IOException e) {
                try {
                    conn.rollback();
                } catch (SQLException rollbackEx) {
                    LOGGER.warning("Rollback nach JDBC-Dump: " + rollbackEx.getMessage());
                }
                // The original exception is rethrown after the rollback. The partly written file
                // is not deleted here.
                throw e;
            } finally {
                try {
                    // The settings are restored before try-with-resources closes the connection
                    // and the writer.
                    conn.setTransactionIsolation(previousIsolation);
                    conn.setAutoCommit(previousAutoCommit);
                } catch (SQLException e) {
                    LOGGER.warning("Verbindung nach JDBC-Dump zurücksetzen: " + e.getMessage());
                }
            }
        }

        LOGGER.info("JDBC-SQL-Dump geschrieben: " + sqlFile);
    }

    private static void writeTable(Connection conn, BufferedWriter writer, String table)
            throws SQLException, IOException {
        String quoted = quote(table);
        String createSql = readCreateTable(conn, table);

        writer.write("-- Tabelle: " + table);
        writer.newLine();
        writer.write("DROP TABLE IF EXISTS " + quoted + ";");
        writer.newLine();
        // When SHOW CREATE TABLE yields nothing, only the DROP and the INSERTs are written for
        // that table.
        if (createSql != null && !createSql.isBlank()) {
            writer.write(createSql);
            // A semicolon is appended only if the server's statement text lacks one.
            if (!createSql.trim().endsWith(";")) {
                writer.write(';');
            }
            writer.newLine();
        }
        writer.newLine();

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM " + quoted)) {
            ResultSetMetaData meta = rs.getMetaData();
            int columnCount = meta.getColumnCount();
            if (columnCount <= 0) {
                return;
            }

            StringBuilder columnList = new StringBuilder();
            for (int i = 1; i <= columnCount; i++) {
                if (i > 1) {
                    columnList.append(", ");
                }
                columnList.append(quote(meta.getColumnLabel(i)));
            }

            String insertPrefix = "INSERT INTO " + quoted + " (" + columnList + ") VALUES ";
            StringBuilder valueBatch = new StringBuilder();
            int batchCount = 0;

            while (rs.next()) {
                // Rows are joined with commas into one VALUES list. After the hundredth row, the
                // statement is written and the buffer is cleared.
                if (batchCount > 0) {
                    valueBatch.append(", ");
                }
                valueBatch.append('(');
                for (int i = 1; i <= columnCount; i++) {
                    if (i > 1) {
                        valueBatch.append(", ");
                    }
                    valueBatch.append(formatValue(rs, i, meta.getColumnType(i)));
                }
                valueBatch.append(')');

                if (++batchCount >= INSERT_BATCH_SIZE) {
                    writer.write(insertPrefix);
                    writer.write(valueBatch.toString());
                    writer.write(';');
                    writer.newLine();
                    valueBatch.setLength(0);
                    batchCount = 0;
                }
            }

            // Writes the final partial batch. An empty table produces no INSERT at all.
            if (batchCount > 0) {
                writer.write(insertPrefix);
                writer.write(valueBatch.toString());
                writer.write(';');
                writer.newLine();
            }
        }

        writer.newLine();
    }

    /**
     * SHOW CREATE TABLE returns the table name in column 1 and the full statement in column 2. No
     * row, or fewer than two columns, gives null.
     */
    private static String readCreateTable(Connection conn, String table) throws SQLException {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SHOW CREATE TABLE " + quote(table))) {
            if (rs.next()) {
                int cols = rs.getMetaData().getColumnCount();
                if (cols >= 2) {
                    return rs.getString(2);
                }
            }
        }
        return null;
    }

    /**
     * If the exact name is not found, the lookup is repeated with the name in upper case.
     */
    private static boolean tableExists(Connection conn, String table) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getTables(null, null, table, new String[]{"TABLE"})) {
            if (rs.next()) {
                return true;
            }
        }
        try (ResultSet rs = conn.getMetaData().getTables(null, null, table.toUpperCase(), new String[]{"TABLE"})) {
            return rs.next();
        }
    }

    /**
     * Backticks enclose the name, and any backtick inside it is doubled: a`b becomes `a``b`.
     */
    private static String quote(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }

    private static String formatValue(ResultSet rs, int columnIndex, int sqlType) throws SQLException {
        Object value = rs.getObject(columnIndex);
        // SQL NULL is written as the keyword NULL before any type-specific handling.
        if (value == null || rs.wasNull()) {
            return "NULL";
        }

        switch (sqlType) {
            case Types.BIT, Types.BOOLEAN -> {
                // Booleans become 1 or 0. A Boolean true, or any value whose text is "1", counts
                // as true.
                return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) ? "1" : "0";
            }
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
                    Types.REAL, Types.FLOAT, Types.DOUBLE, Types.DECIMAL, Types.NUMERIC -> {
                // NaN and infinite values have no SQL literal, so they are written as NULL.
                if (value instanceof Float f && (f.isNaN() || f.isInfinite())) {
                    return "NULL";
                }
                if (value instanceof Double d && (d.isNaN() || d.isInfinite())) {
                    return "NULL";
                }
                if (value instanceof BigDecimal bd) {
                    // toPlainString avoids exponent notation: 1E+3 is written as 1000.
                    return bd.toPlainString();
                }
                return String.valueOf(value);
            }
            case Types.DATE -> {
                // Date and LocalDate values print as yyyy-MM-dd and are quoted without escaping.
                if (value instanceof Date || value instanceof LocalDate) {
                    return "'" + value + "'";
                }
                return "'" + escape(String.valueOf(value)) + "'";
            }
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> {
                if (value instanceof Timestamp ts) {
                    // The pattern has no fraction field, so fractional seconds are dropped from
                    // the literal.
                    return "'" + TIMESTAMP_FORMAT.format(ts.toLocalDateTime()) + "'";
                }
                if (value instanceof LocalDateTime ldt) {
                    return "'" + TIMESTAMP_FORMAT.format(ldt) + "'";
                }
                return "'" + escape(String.valueOf(value)) + "'";
            }
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> {
                // Bytes are re-read with getBytes so that binary columns always go through
                // formatBinary.
                return formatBinary(rs.getBytes(columnIndex));
            }
            case Types.CLOB, Types.NCLOB, Types.LONGVARCHAR, Types.LONGNVARCHAR -> {
                if (value instanceof Clob clob) {
                    // Clob positions start at 1. The length is capped at Integer.MAX_VALUE because
                    // getSubString takes an int.
                    return "'" + escape(clob.getSubString(1, (int) Math.min(clob.length(), Integer.MAX_VALUE))) + "'";
                }
                return "'" + escape(String.valueOf(value)) + "'";
            }
            default -> {
                // Values of other types that hold a byte array are written as hex. Everything else
                // becomes an escaped string literal.
                if (value instanceof byte[] bytes) {
                    return formatBinary(bytes);
                }
                return "'" + escape(String.valueOf(value)) + "'";
            }
        }
    }

    private static String formatBinary(byte[] bytes) {
        if (bytes == null) {
            return "NULL";
        }
        // An empty array is written as an empty string literal rather than a bare 0x.
        if (bytes.length == 0) {
            return "''";
        }
        StringBuilder sb = new StringBuilder(2 + bytes.length * 2);
        sb.append("0x");
        for (byte b : bytes) {
            // Each byte becomes two upper-case hex digits, so byte -1 becomes FF and the array {1,
            // -1} gives 0x01FF.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Backslashes and single quotes are both doubled; for example, it's becomes it''s.
     */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("'", "''");
    }
}
