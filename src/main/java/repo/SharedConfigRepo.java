/*
 * Reads and writes key/value rows of the SYSTEM_SHARED_CONFIG table through a caller-supplied JDBC
 * connection, which each method uses but never closes. Reads return java.util.Properties or a
 * single string. Writes go through one dialect-built upsert statement that the single and batch
 * paths share via bindUpsert, so both store the same five columns. Deletes and the row-count check
 * run plain SQL.
 */
package repo;

import core.db.DatabaseDialects;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Repository-Klasse für SYSTEM_SHARED_CONFIG.
 * UPSERT-Operationen für geteilte Konfigurationswerte.
 */
public class SharedConfigRepo {

    /**
     * Positions 1 to 5 in bindUpsert follow exactly this list, so adding or moving a column here
     * needs the matching change there.
     */
    private static final List<String> UPSERT_COLUMNS = Arrays.asList(
            "CONFIG_KEY", "CONFIG_VALUE", "CATEGORY", "UPDATED_AT", "UPDATED_BY");
    /**
     * CONFIG_KEY alone decides whether an upsert updates an existing row or inserts a new one.
     */
    private static final List<String> UPSERT_KEY_COLUMNS = List.of("CONFIG_KEY");

    private static String upsertSql() {
        // The SQL text is rebuilt on every call from whichever dialect is current at that moment;
        // it is not kept in a field.
        return DatabaseDialects.current().buildUpsertSql(
                "SYSTEM_SHARED_CONFIG", UPSERT_COLUMNS, UPSERT_KEY_COLUMNS);
    }

    private static void bindUpsert(PreparedStatement stmt, String key, String value,
                                   String category, String updatedBy) throws SQLException {
        stmt.setString(1, key);
        if (value != null) {
            stmt.setString(2, value);
        } else {
            // A null value is stored as SQL NULL. findAll and findByCategory later skip such rows,
            // and findByKey returns null for them just as it does for a missing key.
            stmt.setNull(2, java.sql.Types.VARCHAR);
        }
        stmt.setString(3, category);
        // The timestamp is taken for each bound row, so entries in one batch can carry times a few
        // milliseconds apart.
        stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
        stmt.setString(5, updatedBy);
    }

    /**
     * Lädt alle Shared Config Werte als Properties.
     */
    public Properties findAll(Connection conn) throws SQLException {
        Properties props = new Properties();
        String sql = "SELECT CONFIG_KEY, CONFIG_VALUE FROM SYSTEM_SHARED_CONFIG";
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String key = rs.getString("CONFIG_KEY");
                String value = rs.getString("CONFIG_VALUE");
                // Rows with a null key or value are skipped because Properties, being a Hashtable,
                // throws NullPointerException on null keys or values.
                if (key != null && value != null) {
                    props.setProperty(key, value);
                }
            }
        }
        return props;
    }

    /**
     * Lädt Shared Config Werte nach Kategorie als Properties.
     */
    public Properties findByCategory(Connection conn, String category) throws SQLException {
        Properties props = new Properties();
        // With a null category the comparison CATEGORY = NULL is never true in SQL, so the result
        // is empty rather than the rows that have no category.
        String sql = "SELECT CONFIG_KEY, CONFIG_VALUE FROM SYSTEM_SHARED_CONFIG WHERE CATEGORY = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, category);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String key = rs.getString("CONFIG_KEY");
                    String value = rs.getString("CONFIG_VALUE");
                    if (key != null && value != null) {
                        props.setProperty(key, value);
                    }
                }
            }
        }
        return props;
    }

    /**
     * Lädt einen einzelnen Config Wert.
     */
    public String findByKey(Connection conn, String key) throws SQLException {
        String sql = "SELECT CONFIG_VALUE FROM SYSTEM_SHARED_CONFIG WHERE CONFIG_KEY = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, key);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Null means either that no row has this key or that the row's value is NULL;
                    // callers cannot tell the two apart.
                    return rs.getString("CONFIG_VALUE");
                }
            }
        }
        return null;
    }

    /**
     * Speichert einen einzelnen Wert (UPSERT).
     */
    public void upsert(Connection conn, String key, String value,
                       String category, String updatedBy) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(upsertSql())) {
            bindUpsert(stmt, key, value, category, updatedBy);
            stmt.executeUpdate();
        }
    }

    /**
     * Speichert mehrere Config Werte in einem Batch (UPSERT).
     */
    public void upsertBatch(Connection conn, Map<String, String> entries,
                            String category, String updatedBy) throws SQLException {
        // For a null or empty map nothing is prepared or sent.
        if (entries == null || entries.isEmpty()) return;

        try (PreparedStatement stmt = conn.prepareStatement(upsertSql())) {
            // Rows are added in the map's iteration order, and each gets the same category and
            // updatedBy.
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                bindUpsert(stmt, entry.getKey(), entry.getValue(), category, updatedBy);
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
    }

    /**
     * Prüft ob bereits Shared Config Daten vorhanden sind.
     */
    public boolean hasData(Connection conn) throws SQLException {
        String sql = "SELECT COUNT(*) FROM SYSTEM_SHARED_CONFIG";
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                // Any row at all counts as data, including one whose value is NULL.
                return rs.getInt(1) > 0;
            }
        }
        return false;
    }

    /**
     * Löscht alle Shared Config Einträge.
     */
    public void deleteAll(Connection conn) throws SQLException {
        String sql = "DELETE FROM SYSTEM_SHARED_CONFIG";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.executeUpdate();
        }
    }

    /**
     * Löscht einen einzelnen Config Eintrag.
     */
    public void deleteByKey(Connection conn, String key) throws SQLException {
        String sql = "DELETE FROM SYSTEM_SHARED_CONFIG WHERE CONFIG_KEY = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, key);
            stmt.executeUpdate();
        }
    }
}
