/*
 * Implements the SqlDialect operations shared by the MariaDB and MySQL dialects, leaving URL
 * building and the driver class to subclasses. Metadata checks query INFORMATION_SCHEMA for the
 * current database only and compare names case-insensitively. Column definitions and DDL both pass
 * through the VARCHAR(1000000) to LONGTEXT mapping, and adaptDdl also turns ALTER TABLE … ALTER
 * COLUMN into MODIFY COLUMN. Table and column names go into generated SQL exactly as given,
 * without added quoting.
 */
package core.db.relational;

import core.db.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Gemeinsamer Basis-Dialekt für relationale Zielsysteme (MariaDB, MySQL).
 */
public abstract class RelationalSqlDialect implements SqlDialect {

    /**
     * Matches only the exact text VARCHAR(1000000), in any case; other lengths or inner spaces are
     * left as they are.
     */
    private static final Pattern VARCHAR_1M =
            Pattern.compile("(?i)VARCHAR\\(1000000\\)");

    /**
     * Used with lookingAt, so the DDL must begin with ALTER TABLE name ALTER COLUMN name plus
     * whitespace, where each name is either unquoted without spaces or double-quoted.
     */
    private static final Pattern H2_ALTER_COLUMN =
            Pattern.compile("(?i)ALTER\\s+TABLE\\s+([^\\s\"]+|\"[^\"]+\")\\s+ALTER\\s+COLUMN\\s+([^\\s\"]+|\"[^\"]+\")\\s+");

    /** Baut die JDBC-URL für den Zielserver */
    public abstract String buildJdbcUrl(String host, int port, String databaseName, boolean sslEnabled, boolean verifyServerCertificate);

    /** Vollqualifizierter Name der JDBC-Treiberklasse */
    public abstract String getJdbcDriverClassName();

    @Override
    public String getInformationSchemaCondition() {
        return "TABLE_SCHEMA = DATABASE()";
    }

    @Override
    public String mapColumnType(String columnDefinition) {
        // Null gives null; otherwise the definition is trimmed first, e.g. ' varchar(1000000) NOT
        // NULL' becomes 'LONGTEXT NOT NULL'.
        if (columnDefinition == null) {
            return null;
        }
        String mapped = columnDefinition.trim();
        // VARCHAR(1000000) wird als LONGTEXT angelegt
        mapped = VARCHAR_1M.matcher(mapped).replaceAll("LONGTEXT");
        return mapped;
    }

    @Override
    public void setForeignKeyChecks(Connection conn, boolean enabled) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // Without GLOBAL this affects only the current session of the connection.
            stmt.execute("SET FOREIGN_KEY_CHECKS = " + (enabled ? "1" : "0"));
        }
    }

    @Override
    public void restartAutoIncrement(Connection conn, String tableName, String columnName, long nextId)
            throws SQLException {
        // MySQL keeps the counter per table, e.g. table ORDERS with nextId 42 gives ALTER TABLE
        // ORDERS AUTO_INCREMENT = 42.
        String sql = "ALTER TABLE " + tableName + " AUTO_INCREMENT = " + nextId;
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    @Override
    public void addColumnIfNotExists(Connection conn, String tableName, String columnName, String columnDefinition)
            throws SQLException {
        // Checking through columnExists first makes repeated calls add the column only once.
        if (columnExists(conn, tableName, columnName)) {
            return;
        }
        String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " "
                + mapColumnType(columnDefinition);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    @Override
    public void modifyColumn(Connection conn, String tableName, String columnName, String newDefinition)
            throws SQLException {
        // MODIFY COLUMN replaces the whole definition, so newDefinition must carry every attribute
        // to keep, such as NOT NULL or DEFAULT.
        String sql = "ALTER TABLE " + tableName + " MODIFY COLUMN " + columnName + " "
                + mapColumnType(newDefinition);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    @Override
    public boolean tableExists(Connection conn, String tableName) throws SQLException {
        // The name is a bind parameter compared with UPPER on both sides, so FOO, foo and Foo
        // count as the same table in the current database.
        String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE "
                + getInformationSchemaCondition() + " AND UPPER(TABLE_NAME) = UPPER(?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, tableName);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    @Override
    public boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
        String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE "
                + getInformationSchemaCondition() + " AND UPPER(TABLE_NAME) = UPPER(?) AND UPPER(COLUMN_NAME) = UPPER(?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, tableName);
            stmt.setString(2, columnName);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    @Override
    public String buildUpsertSql(String table, List<String> columns, List<String> keyColumns) {
        // Builds INSERT … ON DUPLICATE KEY UPDATE with one '?' per column in list order, and key
        // columns are left out of the update list by case-insensitive name. Example: columns [ID,
        // NAME] with key [id] give INSERT INTO t (ID, NAME) VALUES (?, ?) ON DUPLICATE KEY UPDATE
        // NAME = VALUES(NAME).
        if (columns == null || columns.isEmpty()) {
            throw new IllegalArgumentException("columns darf nicht leer sein");
        }
        if (keyColumns == null || keyColumns.isEmpty()) {
            throw new IllegalArgumentException("keyColumns darf nicht leer sein");
        }
        Set<String> keys = new HashSet<>();
        for (String key : keyColumns) {
            keys.add(key.toUpperCase());
        }
        String colList = String.join(", ", columns);
        String placeholders = columns.stream().map(c -> "?").collect(Collectors.joining(", "));
        List<String> updates = columns.stream()
                .filter(c -> !keys.contains(c.toUpperCase()))
                .map(c -> c + " = VALUES(" + c + ")")
                .collect(Collectors.toList());
        // When every column is a key, an assignment such as ID = ID keeps the UPDATE clause
        // syntactically valid without changing data.
        if (updates.isEmpty()) {
            String firstKey = keyColumns.get(0);
            updates.add(firstKey + " = " + firstKey);
        }
        String updateClause = String.join(", ", updates);
        return "INSERT INTO " + table + " (" + colList + ") VALUES (" + placeholders + ") "
                + "ON DUPLICATE KEY UPDATE " + updateClause;
    }

    @Override
    public boolean supportsH2ServerLifecycle() {
        return false;
    }

    @Override
    public boolean usesFileDatabase() {
        return false;
    }

    @Override
    public String sqlConcat(String... parts) {
        // Null or empty input throws, and a single part is returned unchanged; ('a', 'b') gives
        // CONCAT(a, b).
        if (parts == null || parts.length == 0) {
            throw new IllegalArgumentException("parts darf nicht leer sein");
        }
        if (parts.length == 1) {
            return parts[0];
        }
        return "CONCAT(" + String.join(", ", parts) + ")";
    }

    public String getAutoIncrementColumnsQuery() {
        // Lists table and column names of every column in the current database whose EXTRA
        // contains auto_increment.
        return "SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE "
                + getInformationSchemaCondition() + " AND EXTRA LIKE '%auto_increment%'";
    }

    @Override
    public String adaptDdl(String ddl) {
        if (ddl == null) {
            return null;
        }
        String sql = VARCHAR_1M.matcher(ddl).replaceAll("LONGTEXT");
        // The rewrite happens only when the DDL begins with ALTER TABLE … ALTER COLUMN and
        // contains no RESTART WITH, and only the first ALTER COLUMN changes. Example: ALTER TABLE
        // T ALTER COLUMN C VARCHAR(1000000) becomes ALTER TABLE T MODIFY COLUMN C LONGTEXT.
        if (H2_ALTER_COLUMN.matcher(sql).lookingAt() && !sql.toUpperCase().contains("RESTART WITH")) {
            sql = sql.replaceFirst("(?i)ALTER\\s+COLUMN", "MODIFY COLUMN");
        }
        return sql;
    }
}
