/*
 * Gives the database dialogs table names, connection diagnostics and the parts of a CSV round
 * trip: paged table reads for export, duplicate checks and typed inserts for import, and an
 * identity restart on H2 afterwards. Table and column names pass SqlIdentifierValidator before
 * they are concatenated into SQL, while values go in as parameters. Import methods read each
 * column's SQL type and nullability from an empty query and bind text by that type. An empty field
 * therefore becomes NULL or '' the same way in checks and in inserts.
 */
package service;

import core.Config;
import core.DBCacheManager;
import core.DBManager;
import core.SqlIdentifierValidator;
import core.db.DatabaseDialects;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalTime;
import java.util.Collections;
import java.util.List;

import util.LogManager;

/**
 * Datenbank-Verwaltung für Diagnose-Dialog und Datenbank-Konfiguration (CSV-Export/-Import).
 * Verbindungs- und Diagnosefunktionen delegieren an {@link DBManager} / {@link DBCacheManager}.
 */
public class DatabaseAdminService {

    private static final LogManager logger = LogManager.getInstance();

    /** Offene Ergebnismenge eines Export-Abschnitts; {@link #close()} gibt Statement und Verbindung frei. */
    public static class ExportData implements AutoCloseable {
        /**
         * ExportData owns these three resources, and the caller must close it, because
         * exportTableDataChunk hands over its open connection.
         */
        private final Connection connection;
        private final PreparedStatement statement;
        private final ResultSet resultSet;

        ExportData(Connection connection, PreparedStatement statement, ResultSet resultSet) {
            this.connection = connection;
            this.statement = statement;
            this.resultSet = resultSet;
        }

        public ResultSet getResultSet() {
            return resultSet;
        }

        public ResultSetMetaData getMetaData() throws SQLException {
            return resultSet.getMetaData();
        }

        @Override
        public void close() throws SQLException {
            try (connection; statement; resultSet) {
                // closes result set, statement and connection in this order
            }
        }
    }

    public void disconnect() {
        DBManager.disconnect();
    }

    public String testDatabaseConnection() {
        return DBManager.testDatabaseConnection();
    }

    public String solveDatabaseProblem() {
        return DBManager.solveDatabaseProblem();
    }

    public void clearAllCachesAndReconnect() {
        DBCacheManager.clearAllCachesAndReconnect();
    }

    public List<String> getAllTableNames() {
        return DBManager.getAllTableNames();
    }

    /**
     * Liest einen Abschnitt einer Tabelle (LIMIT/OFFSET, auf H2 und MariaDB/MySQL gleich). Sortiert
     * nach allen Spalten ausser LOBs, damit aufeinanderfolgende Abschnitte sich nicht überschneiden.
     */
    public ExportData exportTableDataChunk(String table, int offset, int limit) throws SQLException {
        // Validated first because the name is concatenated into the SQL.
        String t = SqlIdentifierValidator.validateIdentifier(table, "Tabellenname");
        Connection conn = DBManager.getConnection();
        PreparedStatement ps = null;
        try {
            StringBuilder order = new StringBuilder();
            // WHERE 1 = 0 returns no rows but full column metadata, which supplies the column
            // types for the sort order.
            try (PreparedStatement meta = conn.prepareStatement("SELECT * FROM " + t + " WHERE 1 = 0");
                 ResultSet mrs = meta.executeQuery()) {
                ResultSetMetaData md = mrs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    int type = md.getColumnType(i);
                    if (type != Types.BLOB && type != Types.CLOB && type != Types.NCLOB) {
                        // Sorts by column position; e.g. columns INTEGER, VARCHAR, BLOB give ORDER
                        // BY 1, 2.
                        order.append(order.length() == 0 ? "" : ", ").append(i);
                    }
                }
            }
            if (order.length() == 0) {
                // A table made only of LOB columns still gets an ORDER BY, on its first column.
                order.append(1);
            }
            ps = conn.prepareStatement("SELECT * FROM " + t + " ORDER BY " + order + " LIMIT ? OFFSET ?");
            ps.setInt(1, limit);
            ps.setInt(2, offset);
            // Connection and statement stay open and pass to ExportData, so they are not closed
            // here.
            return new ExportData(conn, ps, ps.executeQuery());
        } catch (SQLException e) {
            // Nothing is handed out, so statement and connection are released here.
            try (conn; PreparedStatement p = ps) {
                // ps is still null if preparing failed; try-with-resources skips null resources,
                // and errors from closing are attached to e as suppressed exceptions.
                throw e;
            }
        }
    }

    /** Dublettenprüfung für den CSV-Import: gibt es {@code value} schon in {@code column}? */
    public boolean existsInTable(String table, String column, String value) throws SQLException {
        String t = SqlIdentifierValidator.validateIdentifier(table, "Tabellenname");
        String c = SqlIdentifierValidator.validateIdentifier(column, "Spaltenname");
        try (Connection conn = DBManager.getConnection()) {
            ColumnInfo info = ColumnInfo.read(conn, t, new String[]{c});
            // An empty CSV field stands for NULL, as in insertRow (NOT NULL text columns: '').
            boolean isNull = (value == null || value.isEmpty()) && (info.nullable[0] || !isText(info.types[0]));
            // Example: an empty value on a NOT NULL VARCHAR column searches WHERE c = '', while on
            // a nullable or non-text column it searches WHERE c IS NULL.
            try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM " + t + " WHERE " + c
                    + (isNull ? " IS NULL" : " = ?") + " LIMIT 1")) {
                if (!isNull) {
                    // Uses the same conversion as insertRow, so a value is searched in the form it
                    // would be stored.
                    bind(ps, 1, value, info.types[0], info.nullable[0]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    // True if at least one row matches; LIMIT 1 fetches at most one.
                    return rs.next();
                }
            }
        }
    }

    /**
     * Fügt eine CSV-Zeile ein. Die Werte kommen als Text (so wie der Export sie schreibt) und werden
     * anhand des SQL-Typs der Spalte umgewandelt; ein leeres Feld wird zu NULL.
     */
    public void insertRow(String table, String[] columns, String[] values) throws SQLException {
        String t = SqlIdentifierValidator.validateIdentifier(table, "Tabellenname");
        if (columns == null || columns.length == 0) {
            throw new SQLException("Keine Spalten angegeben");
        }
        // Every column name is validated; the first invalid one stops the insert before any
        // connection is opened.
        String[] cols = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            cols[i] = SqlIdentifierValidator.validateIdentifier(columns[i], "Spaltenname");
        }
        String sql = "INSERT INTO " + t + " (" + String.join(", ", cols) + ") VALUES ("
                + String.join(", ", Collections.nCopies(cols.length, "?")) + ")";
        try (Connection conn = DBManager.getConnection()) {
            ColumnInfo info = ColumnInfo.read(conn, t, cols);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < cols.length; i++) {
                    // A value missing because the array is null or too short is bound like an
                    // empty field.
                    String v = values != null && i < values.length ? values[i] : null;
                    bind(ps, i + 1, v, info.types[i], info.nullable[i]);
                }
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            logger.logWarning("CSV-Zeile konnte nicht in '" + t + "' eingefügt werden: " + e.getMessage());
            // Logged with the table name, then rethrown to the caller.
            throw e;
        }
    }

    /**
     * Nach dem CSV-Import einer Tabelle: ist {@code column} eine Identity-Spalte, vergibt H2 neue
     * Schlüssel nach dem höchsten vorhandenen. MariaDB/MySQL (InnoDB) ziehen AUTO_INCREMENT beim
     * Einfügen grösserer Schlüssel selbst nach.
     */
    public void continueIdentityAfterImport(String table, String column) throws SQLException {
        String t = SqlIdentifierValidator.validateIdentifier(table, "Tabellenname");
        String c = SqlIdentifierValidator.validateIdentifier(column, "Spaltenname");
        if (!Config.isH2Database()) {
            return;
        }
        try (Connection conn = DBManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT " + c + " FROM " + t + " ORDER BY " + c + " DESC LIMIT 1");
             ResultSet rs = ps.executeQuery()) {
            // An empty table has no row, so nothing is restarted; e.g. a largest key of 41
            // restarts the identity at 42.
            if (rs.getMetaData().isAutoIncrement(1) && rs.next()) {
                DatabaseDialects.current().restartAutoIncrement(conn, t, c, rs.getLong(1) + 1);
            }
        }
    }

    /** SQL type and nullability of the given columns, read from an empty query on the table. */
    private record ColumnInfo(int[] types, boolean[] nullable) {
        static ColumnInfo read(Connection conn, String table, String[] cols) throws SQLException {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT " + String.join(", ", cols) + " FROM " + table + " WHERE 1 = 0");
                 ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int[] types = new int[cols.length];
                boolean[] nullable = new boolean[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    // Metadata columns are 1-based while the arrays are 0-based, so index i maps
                    // to column i + 1 in the order of cols.
                    types[i] = md.getColumnType(i + 1);
                    // Unknown nullability counts as nullable; only columnNoNulls means NOT NULL.
                    nullable[i] = md.isNullable(i + 1) != ResultSetMetaData.columnNoNulls;
                }
                return new ColumnInfo(types, nullable);
            }
        }
    }

    /**
     * Binds a CSV text value by column type. The export writes NULL and '' alike as an empty field,
     * so an empty field becomes NULL, except for a NOT NULL text column, which gets ''.
     */
    private static void bind(PreparedStatement ps, int idx, String value, int type, boolean nullable)
            throws SQLException {
        if (value == null || value.isEmpty()) {
            if (!nullable && isText(type)) {
                ps.setString(idx, "");
            } else {
                ps.setNull(idx, type);
            }
            return;
        }
        // Typed values are trimmed before parsing; the default branch stores the untrimmed text.
        String v = value.trim();
        try {
            switch (type) {
                case Types.BIT, Types.BOOLEAN ->
                        ps.setBoolean(idx, "1".equals(v) || Boolean.parseBoolean(v));
                // All integer types are parsed as long.
                case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT ->
                        ps.setLong(idx, Long.parseLong(v));
                case Types.DECIMAL, Types.NUMERIC -> ps.setBigDecimal(idx, new BigDecimal(v));
                case Types.REAL, Types.FLOAT, Types.DOUBLE -> ps.setDouble(idx, Double.parseDouble(v));
                // Dates must look like yyyy-mm-dd and timestamps like yyyy-mm-dd hh:mm:ss with
                // optional fractions, the forms Date.valueOf and Timestamp.valueOf accept.
                case Types.DATE -> ps.setDate(idx, Date.valueOf(v));
                case Types.TIME -> ps.setObject(idx, LocalTime.parse(v));
                case Types.TIMESTAMP -> ps.setTimestamp(idx, Timestamp.valueOf(v));
                default -> ps.setString(idx, value);
            }
        } catch (IllegalArgumentException e) {
            // Number, date and timestamp parse errors are IllegalArgumentExceptions and come out
            // as an SQLException that names the value and the 1-based parameter position.
            throw new SQLException("Ungültiger Wert '" + value + "' für Spalte " + idx, e);
        }
    }

    private static boolean isText(int type) {
        // LOB text types count as text too, so an empty field for a NOT NULL CLOB also becomes ''.
        return switch (type) {
            case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR,
                 Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB -> true;
            default -> false;
        };
    }
}
