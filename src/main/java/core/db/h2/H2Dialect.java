/*
 * Builds and runs H2-specific SQL for schema changes, metadata lookups and upserts behind the
 * SqlDialect interface. The DDL helpers concatenate the given names into statements and run them
 * on a connection the caller supplies; they close only their own Statement. Existence checks query
 * INFORMATION_SCHEMA for the PUBLIC schema with bound, case-insensitive parameters. The class
 * holds no state and is used through INSTANCE.
 */
package core.db.h2;

import core.db.DatabaseType;
import core.db.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

/**
 * SQL-Dialekt für H2-Datenbank: MERGE, ALTER TABLE ADD COLUMN IF NOT EXISTS, RESTART WITH,
 * REFERENTIAL_INTEGRITY und IDENTITY.
 */
public final class H2Dialect implements SqlDialect {

    public static final H2Dialect INSTANCE = new H2Dialect();

    private H2Dialect() {
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.H2;
    }

    @Override
    public String getJdbcProductName() {
        return "H2";
    }

    @Override
    public String getInformationSchemaCondition() {
        // tableExists and columnExists both embed this filter, so tables outside the PUBLIC schema
        // are reported as absent.
        return "TABLE_SCHEMA = 'PUBLIC'";
    }

    @Override
    public String mapColumnType(String columnDefinition) {
        // Null stays null; anything else is only trimmed and gets no type translation, e.g. ' INT
        // NOT NULL ' becomes 'INT NOT NULL'.
        if (columnDefinition == null) return null;
        return columnDefinition.trim();
    }

    @Override
    public void setForeignKeyChecks(Connection conn, boolean enabled) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // This switches H2's foreign-key enforcement for the database; a caller that passes
            // false has to pass true afterwards, because nothing here restores it.
            stmt.execute("SET REFERENTIAL_INTEGRITY " + (enabled ? "TRUE" : "FALSE"));
        }
    }

    @Override
    public void restartAutoIncrement(Connection conn, String tableName, String columnName, long nextId) throws SQLException {
        // tableName und columnName werden direkt ins SQL eingesetzt und müssen vom Aufrufer validiert sein
        String sql = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " RESTART WITH " + nextId;
        // nextId becomes the next generated value, e.g. 101 after rows with ids up to 100 were
        // copied in.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    @Override
    public void addColumnIfNotExists(Connection conn, String tableName, String columnName, String columnDefinition) throws SQLException {
        // IF NOT EXISTS makes repeated calls harmless: an existing column is left as it is and no
        // error is raised.
        String sql = "ALTER TABLE " + tableName + " ADD COLUMN IF NOT EXISTS " + columnName + " " + mapColumnType(columnDefinition);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    @Override
    public void modifyColumn(Connection conn, String tableName, String columnName, String newDefinition) throws SQLException {
        // newDefinition goes in as given, without mapColumnType, and a missing column makes H2
        // throw SQLException.
        String sql = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " " + newDefinition;
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    @Override
    public boolean tableExists(Connection conn, String tableName) throws SQLException {
        // Suche case-insensitive, da Tabellennamen ggf. in Großbuchstaben vorliegen
        String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE " + getInformationSchemaCondition()
                + " AND UPPER(TABLE_NAME) = UPPER(?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, tableName);
            try (ResultSet rs = stmt.executeQuery()) {
                // COUNT(*) always yields one row, so a count above zero means a match; the
                // comparison is in upper case, so 'users' matches USERS.
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    @Override
    public boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
        // Suche case-insensitive für Tabellen- und Spaltennamen
        String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE " + getInformationSchemaCondition()
                + " AND UPPER(TABLE_NAME) = UPPER(?) AND UPPER(COLUMN_NAME) = UPPER(?)";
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
        if (columns == null || columns.isEmpty()) {
            throw new IllegalArgumentException("columns darf nicht leer sein");
        }
        if (keyColumns == null || keyColumns.isEmpty()) {
            throw new IllegalArgumentException("keyColumns darf nicht leer sein");
        }
        // For table T, columns [ID, NAME] and keys [ID] this yields MERGE INTO T (ID, NAME) KEY
        // (ID) VALUES (?, ?), which updates a row matching the key columns or inserts a new one.
        String colList = String.join(", ", columns);
        String placeholders = columns.stream().map(c -> "?").collect(Collectors.joining(", "));
        String keyList = String.join(", ", keyColumns);
        
        // H2 unterstützt MERGE INTO mit explizitem KEY
        return "MERGE INTO " + table + " (" + colList + ") KEY (" + keyList + ") VALUES (" + placeholders + ")";
    }

    @Override
    public boolean supportsH2ServerLifecycle() {
        return true;
    }

    @Override
    public boolean usesFileDatabase() {
        return true;
    }

    @Override
    public String adaptDdl(String ddl) {
        return ddl;
    }

    /**
     * With no KEY clause, H2 matches rows on the table's primary key.
     */
    public String buildMergeValuesSql(String table, java.util.List<String> columns) {
        String colList = String.join(", ", columns);
        String placeholders = columns.stream().map(c -> "?").collect(java.util.stream.Collectors.joining(", "));
        return "MERGE INTO " + table + " (" + colList + ") VALUES (" + placeholders + ")";
    }

    public String getIdentityColumnsQuery() {
        // Returns one TABLE_NAME, COLUMN_NAME row per identity column outside INFORMATION_SCHEMA,
        // which fits the parameters of disableIdentityCache.
        return "SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS " +
                "WHERE IS_IDENTITY = 'YES' AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'";
    }

    public void disableIdentityCache(Connection conn, String tableName, String columnName) throws SQLException {
        // The column name is double-quoted, so its case must match exactly, while the table name
        // is unquoted; both IF EXISTS clauses turn a missing table or column into a no-op.
        String sql = "ALTER TABLE IF EXISTS " + tableName + " ALTER COLUMN IF EXISTS \"" + columnName + "\" SET NO CACHE";
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    @Override
    public String sqlTimestampYearsAgoParam() {
        // The placeholder takes a positive year count: binding 5 gives DATEADD('YEAR', -5,
        // CURRENT_TIMESTAMP), five years before now.
        return "DATEADD('YEAR', -?, CURRENT_TIMESTAMP)";
    }
}
