package repo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Repository für den Audit Trail von Produktionen (Tabelle_Audit_Trail).
 * Protokolliert Produktionsereignisse.
 */
public class AuditTrailRepo {
    
    /**
     * Protokolliert ein Produktionsereignis im Audit Trail.
     * 
     * @param conn Datenbankverbindung (muss aktiv sein)
     * @param prodId Produktions-ID
     * @param action Aktion (z.B. "LOS_CREATED", "CHARGE_GENERATED")
     * @param userId Benutzer-ID, der die Aktion durchgeführt hat
     * @param details Detaillierte Beschreibung (optional)
     * @param legalBasis Rechtsgrundlage für die Aktion (optional)
     * @throws SQLException Bei Datenbankfehlern
     */
    public void insert(Connection conn, long prodId, String action, String userId,
                      String details, String legalBasis) throws SQLException {
        String sql = "INSERT INTO Tabelle_Audit_Trail (Prod_ID, Action, User_ID, Details, Legal_Basis) " +
                     "VALUES (?, ?, ?, ?, ?)";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // prodId is always written as given. Unlike AuditLogRepo, values of 0 or less are not
            // mapped to NULL.
            stmt.setLong(1, prodId);
            stmt.setString(2, action);
            // userId is stored unchanged here, while AuditLogRepo normalises it with UserManager
            // first.
            stmt.setString(3, userId);
            stmt.setString(4, details);
            stmt.setString(5, legalBasis);
            
            stmt.executeUpdate();
        }
    }
    
    /**
     * Prüft, ob für eine Produktion mindestens ein Los in Tabelle_Los existiert.
     * 
     * @param conn Datenbankverbindung (muss aktiv sein)
     * @param prodId Produktions-ID
     * @return true wenn ein Los existiert, false sonst
     * @throws SQLException Bei Datenbankfehlern
     */
    public boolean existiertLosFuerProduktion(Connection conn, long prodId) throws SQLException {
        // COUNT(*) always yields one row. The false fallback below is reached only if the driver
        // returns none.
        String sql = "SELECT COUNT(*) FROM Tabelle_Los WHERE Prod_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Prüft, ob für eine Produktion ein gültiger Audit Trail-Eintrag existiert
     * (Aktion CHARGE_GENERATED, CHARGE_CREATED oder LOS_CREATED).
     * 
     * @param conn Datenbankverbindung (muss aktiv sein)
     * @param prodId Produktions-ID
     * @return true wenn ein gültiger Audit Trail-Eintrag existiert, false sonst
     * @throws SQLException Bei Datenbankfehlern
     */
    public boolean hatGueltigenAuditTrail(Connection conn, long prodId) throws SQLException {
        // Action names must match exactly the strings written through insert. A new creation
        // action counts only once it is added to this IN list.
        String sql = "SELECT COUNT(*) FROM Tabelle_Audit_Trail " +
                     "WHERE Prod_ID = ? AND Action IN ('CHARGE_GENERATED', 'CHARGE_CREATED', 'LOS_CREATED')";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                }
            }
        }
        
        return false;
    }
}
