package repo;

import core.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Repository für Audit-Log-Einträge (Tabelle_AuditLog).
 * Protokolliert Änderungen an Feldern von Datensätzen.
 */
public class AuditLogRepo {
    
    /**
     * Fügt einen Audit-Log-Eintrag in die Datenbank hinzu.
     * 
     * @param conn Datenbankverbindung (muss aktiv sein)
     * @param userId Benutzer-ID, der die Änderung vorgenommen hat
     * @param aktion Aktion (z.B. "Update", "Insert", "Delete")
     * @param tabelle Tabellenname (z.B. "Tabelle_Produktion")
     * @param datensatzId ID des geänderten Datensatzes
     * @param feldname Feldname, der geändert wurde
     * @param alterWert Alter Wert (null für Insert)
     * @param neuerWert Neuer Wert (null für Delete)
     * @param ipAdresse IP-Adresse des Clients (optional)
     * @param begruendung Änderungsbegründung (optional)
     * @param prodId Produktions-ID (optional; null oder &lt;= 0 wird als NULL gespeichert)
     * @param legalBasis Rechtsgrundlage für die Änderung (optional)
     * @throws SQLException Bei Datenbankfehlern
     */
    public void insert(Connection conn, String userId, String aktion, String tabelle,
                      String datensatzId, String feldname, String alterWert, 
                      String neuerWert, String ipAdresse, String begruendung,
                      Long prodId, String legalBasis) throws SQLException {
        String sql = "INSERT INTO Tabelle_AuditLog (User_ID, Aktion, Tabelle, Datensatz_ID, " +
                     "Feldname, Alter_Wert, Neuer_Wert, IP_Adresse, Begruendung, Prod_ID, Legal_Basis) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The stored User_ID is whatever normalizeStoredUserId returns, so it may differ from
            // the userId argument.
            stmt.setString(1, UserManager.normalizeStoredUserId(userId));
            stmt.setString(2, aktion);
            stmt.setString(3, tabelle);
            stmt.setString(4, datensatzId);
            stmt.setString(5, feldname);
            stmt.setString(6, alterWert);
            stmt.setString(7, neuerWert);
            stmt.setString(8, ipAdresse);
            stmt.setString(9, begruendung);
            // Zero or negative IDs are stored as NULL, so a Prod_ID of 0 is never written.
            if (prodId != null && prodId > 0) {
                stmt.setLong(10, prodId);
            } else {
                stmt.setNull(10, java.sql.Types.BIGINT);
            }
            stmt.setString(11, legalBasis);
            
            // No commit happens here. Whether the row persists depends on the caller's connection
            // and transaction state.
            stmt.executeUpdate();
        }
    }
    
    /**
     * Findet alle Audit-Log-Einträge innerhalb eines Datumsbereichs.
     * 
     * @param conn Datenbankverbindung (muss aktiv sein)
     * @param from Startdatum (inklusiv)
     * @param to Enddatum (inklusiv)
     * @return Liste aller Audit-Log-Einträge, neueste zuerst
     * @throws SQLException Bei Datenbankfehlern
     */
    public List<Map<String, Object>> findByDateRange(Connection conn, LocalDate from, LocalDate to) 
            throws SQLException {
        // The range is half-open: "< start of the day after to" makes to inclusive for any time of
        // day. With from = to, the query covers that whole day up to, but excluding, the next
        // midnight.
        String sql = "SELECT AuditLog_ID, User_ID, Timestamp, Aktion, Tabelle, Datensatz_ID, " +
                     "Feldname, Alter_Wert, Neuer_Wert, IP_Adresse, Begruendung, Prod_ID, Legal_Basis " +
                     "FROM Tabelle_AuditLog " +
                     "WHERE Timestamp >= ? AND Timestamp < ? " +
                     "ORDER BY Timestamp DESC";
        
        List<Map<String, Object>> results = new ArrayList<>();
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Timestamp.valueOf(LocalDateTime) uses the JVM default time zone, so day boundaries
            // follow the server's local time. A null from or to throws NullPointerException.
            stmt.setObject(1, Timestamp.valueOf(from.atStartOfDay()));
            stmt.setObject(2, Timestamp.valueOf(to.plusDays(1).atStartOfDay()));
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // LinkedHashMap keeps insertion order, so the key order matches the column
                    // order. The keys are the column names that callers read.
                    Map<String, Object> row = new LinkedHashMap<>();
                    // getObject keeps the driver's numeric type and keeps SQL NULL as null, which
                    // getLong would turn into 0.
                    row.put("AuditLog_ID", rs.getObject("AuditLog_ID"));
                    row.put("User_ID", rs.getString("User_ID"));
                    row.put("Timestamp", rs.getTimestamp("Timestamp"));
                    row.put("Aktion", rs.getString("Aktion"));
                    row.put("Tabelle", rs.getString("Tabelle"));
                    row.put("Datensatz_ID", rs.getString("Datensatz_ID"));
                    row.put("Feldname", rs.getString("Feldname"));
                    row.put("Alter_Wert", rs.getString("Alter_Wert"));
                    row.put("Neuer_Wert", rs.getString("Neuer_Wert"));
                    row.put("IP_Adresse", rs.getString("IP_Adresse"));
                    row.put("Begruendung", rs.getString("Begruendung"));
                    row.put("Prod_ID", rs.getObject("Prod_ID"));
                    row.put("Legal_Basis", rs.getString("Legal_Basis"));
                    results.add(row);
                }
            }
        }
        
        return results;
    }
}
