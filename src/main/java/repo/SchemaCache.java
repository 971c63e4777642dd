package repo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Statischer Cache fuer Tabellen- und Spalten-Informationen, um mehrfache
 * INFORMATION_SCHEMA-Abfragen zu vermeiden.
 */
public final class SchemaCache {

    private SchemaCache() {}

    // Schluessel ist der Tabellenname in Grossbuchstaben,
    // Wert ist die Menge aller Spaltennamen in Grossbuchstaben
    private static final ConcurrentHashMap<String, Set<String>> COLUMNS_BY_TABLE = new ConcurrentHashMap<>();

    /**
     * Prueft ob eine Spalte in einer bestimmten Tabelle existiert.
     */
    public static boolean columnExists(Connection conn, String tableName, String columnName)
            throws SQLException {
        // A null table or column name returns false without touching the database or the cache.
        if (tableName == null || columnName == null) return false;
        Set<String> columns = getColumns(conn, tableName.toUpperCase());
        return columns.contains(columnName.toUpperCase());
    }

    /**
     * Prueft ob eine Tabelle existiert (d.h. mindestens eine Spalte hat).
     */
    public static boolean tableExists(Connection conn, String tableName)
            throws SQLException {
        if (tableName == null) return false;
        Set<String> columns = getColumns(conn, tableName.toUpperCase());
        return !columns.isEmpty();
    }

    private static Set<String> getColumns(Connection conn, String upperTable)
            throws SQLException {
        Set<String> cached = COLUMNS_BY_TABLE.get(upperTable);
        if (cached != null) {
            return cached;
        }

        // Leere Ergebnisse werden nicht gecacht
        Set<String> loaded = loadColumns(conn, upperTable);
        // Because empty results are not cached, a table that does not exist yet is queried again
        // on every call. It shows up once it has columns, with no invalidate needed.
        if (!loaded.isEmpty()) {
            COLUMNS_BY_TABLE.put(upperTable, loaded);
        }
        return loaded;
    }

    private static Set<String> loadColumns(Connection conn, String upperTable)
            throws SQLException {
        Set<String> columns = new HashSet<>();
        // There is no schema filter, so same-named tables in different schemas add their columns
        // to one set. UPPER makes the match ignore the stored case.
        String sql = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, upperTable);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String col = rs.getString(1);
                    if (col != null) {
                        columns.add(col.toUpperCase());
                    }
                }
            }
        }
        // The same cached set is handed to every caller, so it is read-only and no caller can
        // change what the others see.
        return Collections.unmodifiableSet(columns);
    }

    /**
     * Invalidiert den Cache fuer eine bestimmte Tabelle.
     */
    public static void invalidate(String tableName) {
        if (tableName != null) {
            COLUMNS_BY_TABLE.remove(tableName.toUpperCase());
        }
    }

    /**
     * Invalidiert den gesamten Cache.
     */
    public static void invalidateAll() {
        COLUMNS_BY_TABLE.clear();
    }

    // --- Convenience-Methoden fuer ResultSet-Spaltenpruefungen ---

    /**
     * Prueft ob ein ResultSet eine bestimmte Spalte enthaelt (per Spaltenlabel oder Spaltenname).
     */
    public static boolean hasColumn(ResultSet rs, String columnLabel) throws SQLException {
        if (rs == null || columnLabel == null) return false;
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        // JDBC column indexes run from 1 to count inclusive.
        for (int i = 1; i <= count; i++) {
            // Matches either the alias or the underlying name, ignoring case, so "a AS b" is found
            // under both a and b.
            if (columnLabel.equalsIgnoreCase(meta.getColumnLabel(i)) ||
                    columnLabel.equalsIgnoreCase(meta.getColumnName(i))) {
                return true;
            }
        }
        return false;
    }
}
