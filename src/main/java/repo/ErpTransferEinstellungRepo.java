package repo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Repository für {@code Tabelle_ErpTransferEinstellung}.
 *
 * <p>Lese- und Schreibvorgänge auf den ERP-Transfer-Konfigurationsschlüsseln.
 */
public class ErpTransferEinstellungRepo {

    /**
     * Gibt alle Schlüssel-Wert-Paare als Map zurück.
     * Schlüssel ist immer trimmed, Wert kann {@code null} sein.
     */
    public Map<String, String> findAll(Connection conn) throws SQLException {
        // LinkedHashMap keeps the key order from the SQL sort.
        Map<String, String> map = new LinkedHashMap<>();
        String sql = "SELECT ConfigKey, ConfigValue FROM Tabelle_ErpTransferEinstellung ORDER BY ConfigKey ASC";
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String key = rs.getString("ConfigKey");
                // Blank keys are skipped. Keys that differ only by surrounding whitespace collapse
                // after trimming, and the later row wins.
                if (key == null || key.isBlank()) continue;
                map.put(key.trim(), rs.getString("ConfigValue"));
            }
        }
        return map;
    }

    /**
     * Ruft einen einzelnen Wert per Schlüssel ab.
     *
     * @param conn Datenbank-Verbindung
     * @param key  Konfigurationsschlüssel
     * @return Konfigurationswert oder {@code null}, wenn der Schlüssel nicht existiert
     */
    public String get(Connection conn, String key) throws SQLException {
        if (key == null || key.isBlank()) return null;
        String sql = "SELECT ConfigValue FROM Tabelle_ErpTransferEinstellung WHERE ConfigKey = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The key is trimmed, matching how findAll and upsert treat keys.
            stmt.setString(1, key.trim());
            try (ResultSet rs = stmt.executeQuery()) {
                // A stored NULL value and a missing key both return null.
                if (rs.next()) return rs.getString(1);
            }
        }
        return null;
    }

    /**
     * Legt einen Konfigurationswert an oder aktualisiert ihn.
     * Bestehende Schlüssel werden überschrieben.
     *
     * @param conn  Datenbank-Verbindung
     * @param key   Konfigurationsschlüssel
     * @param value Konfigurationswert
     */
    public void upsert(Connection conn, String key, String value) throws SQLException {
        // Null or blank keys are ignored without an error.
        if (key == null || key.isBlank()) return;
        String k = key.trim();
        // Null is stored as "", so values written here never read back as null.
        String v = value != null ? value : "";

        // 1. Versuch: UPDATE
        String update = "UPDATE Tabelle_ErpTransferEinstellung SET ConfigValue = ? WHERE ConfigKey = ?";
        // The update runs first; the insert runs only when no row changed. Both use the caller's
        // connection, so the caller's transaction decides whether the pair is atomic.
        try (PreparedStatement stmt = conn.prepareStatement(update)) {
            stmt.setString(1, v);
            stmt.setString(2, k);
            int rows = stmt.executeUpdate();
            if (rows > 0) return;
        }
        // 2. Falls nicht vorhanden: INSERT
        String insert = "INSERT INTO Tabelle_ErpTransferEinstellung (ConfigKey, ConfigValue) VALUES (?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(insert)) {
            stmt.setString(1, k);
            stmt.setString(2, v);
            stmt.executeUpdate();
        }
    }

    /**
     * Setzt mehrere Werte nacheinander über {@link #upsert(Connection, String, String)}.
     */
    public void upsertAll(Connection conn, Map<String, String> values) throws SQLException {
        // Entries are written in the map's iteration order. Blank keys are skipped by upsert.
        if (values == null || values.isEmpty()) return;
        for (Map.Entry<String, String> e : values.entrySet()) {
            upsert(conn, e.getKey(), e.getValue());
        }
    }

    /**
     * Löscht einen Konfigurationsschlüssel.
     *
     * @param conn Datenbank-Verbindung
     * @param key  Konfigurationsschlüssel
     */
    public void delete(Connection conn, String key) throws SQLException {
        if (key == null || key.isBlank()) return;
        try (PreparedStatement stmt = conn.prepareStatement(
                "DELETE FROM Tabelle_ErpTransferEinstellung WHERE ConfigKey = ?")) {
            stmt.setString(1, key.trim());
            stmt.executeUpdate();
        }
    }

    /**
     * Prüft, ob ein Konfigurationsschlüssel existiert.
     *
     * @param conn Datenbank-Verbindung
     * @param key  Konfigurationsschlüssel
     * @return {@code true}, wenn der Schlüssel existiert und sein Wert nicht {@code null} ist
     */
    public boolean hasKey(Connection conn, String key) throws SQLException {
        // False for a key whose stored value is NULL, even though the row exists.
        return get(conn, key) != null;
    }
}
