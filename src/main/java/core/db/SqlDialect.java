package core.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Engine-spezifische SQL-Bausteine für Schema, Migrationen und einfache Queries.
 */
public interface SqlDialect {

    DatabaseType getDatabaseType();

    /** Produktname der Engine (z. B. H2, MySQL, MariaDB). */
    String getJdbcProductName();

    /**
     * WHERE-Bedingung für information_schema.columns.TABLE_SCHEMA/CATALOG.
     * @return SQL-Fragment ohne führendes AND
     */
    String getInformationSchemaCondition();

    String mapColumnType(String anyColumnType);

    void setForeignKeyChecks(Connection conn, boolean enabled) throws SQLException;

    void restartAutoIncrement(Connection conn, String tableName, String columnName, long nextId) throws SQLException;

    void addColumnIfNotExists(Connection conn, String table, String columnDef, String afterColumn) throws SQLException;

    /** ALTER TABLE … MODIFY COLUMN. */
    void modifyColumn(Connection conn, String table, String columnDef, String afterColumn) throws SQLException;

    boolean tableExists(Connection conn, String tableName) throws SQLException;

    boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException;

    /** UPSERT-Statement für Tabelle, Spalten und Schlüsselspalten. */
    String buildUpsertSql(String table, List<String> columns, List<String> keyColumns);

    /** H2-Server auf localhost (TCP/SHUTDOWN). */
    boolean supportsH2ServerLifecycle();

    /** Datei-basierte DB. */
    boolean usesFileDatabase();

    /** Optionale DDL-Anpassungen vor Ausführung (z. B. CLOB → Engine-spezifisch). */
    default String adaptDdl(String ddl) {
        return ddl;
    }

    /**
     * Plattformneutrale Zeichenkettenverknüpfung für einfache Fälle (H2 / MySQL / MariaDB).
     * Für nullsichere WHERE-kritische Ausdrücke weiterhin {@code CONCAT_WS} verwenden.
     */
    default String sqlConcat(String... parts) {
        // Null or no parts throw; a single part is returned unchanged.
        if (parts == null || parts.length == 0) {
            throw new IllegalArgumentException("parts darf nicht leer sein");
        }
        if (parts.length == 1) {
            return parts[0];
        }
        // Parts are joined without parentheses, e.g. ("a.X", "' '", "a.Y") gives "a.X || ' ' ||
        // a.Y". Compound parts should therefore come already bracketed or wrapped in a function
        // such as TRIM or COALESCE. A NULL operand makes the whole result NULL.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(" || ");
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Zeitpunkt vor einer Anzahl Jahren (Parameter ? = Anzahl Jahre).
     */
    default String sqlTimestampYearsAgoParam() {
        // Takes exactly one bind parameter, the number of years; binding 10 gives the current
        // timestamp minus ten years.
        return "DATE_SUB(CURRENT_TIMESTAMP, INTERVAL ? YEAR)";
    }
}
