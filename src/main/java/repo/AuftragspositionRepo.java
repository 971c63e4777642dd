package repo;

import dto.AuftragspositionDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Repository für CRUD-Operationen auf der Tabelle_Auftragsposition
 */
public class AuftragspositionRepo {
    
    /**
     * Findet eine Auftragsposition anhand der ID
     * 
     * @param conn Datenbankverbindung (muss aktiv sein)
     * @param auftragspositionId Eindeutige ID der Auftragsposition
     * @return AuftragspositionDTO oder null wenn nicht gefunden
     * @throws SQLException Bei Datenbankfehlern
     */
    public AuftragspositionDTO findById(Connection conn, long auftragspositionId) throws SQLException {
        // The column list must contain every column mapResultSetToDTO reads, or the mapping fails.
        String sql = "SELECT Auftragsposition_ID, Auftrag_ID, Gebinde_ID, " +
                     "AnzGebinde, AnzGebinde_Typ, Verpackungseinheit_ID, " +
                     "AnzVerpackungseinheit, AnzVerpackungseinheit_Typ, Bemerkung, Status " +
                     "FROM Tabelle_Auftragsposition WHERE Auftragsposition_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, auftragspositionId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToDTO(rs);
                }
            }
        }
        
        // Returns null, not an exception, when no row matches.
        return null;
    }
    
    /**
     * Findet alle Auftragspositionen für einen bestimmten Auftrag
     * 
     * @param conn Datenbankverbindung (muss aktiv sein)
     * @param auftragId ID des Auftrags
     * @return Liste von AuftragspositionDTOs (kann leer sein)
     * @throws SQLException Bei Datenbankfehlern
     */
    public List<AuftragspositionDTO> findByAuftrag(Connection conn, long auftragId) throws SQLException {
        // No Status filter, so positions set to 'Inaktiv' by delete are returned too.
        String sql = "SELECT Auftragsposition_ID, Auftrag_ID, Gebinde_ID, " +
                     "AnzGebinde, AnzGebinde_Typ, Verpackungseinheit_ID, " +
                     "AnzVerpackungseinheit, AnzVerpackungseinheit_Typ, Bemerkung, Status " +
                     "FROM Tabelle_Auftragsposition WHERE Auftrag_ID = ? " +
                     "ORDER BY Auftragsposition_ID";
        
        List<AuftragspositionDTO> results = new ArrayList<>();
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, auftragId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToDTO(rs));
                }
            }
        }
        
        return results;
    }
    
    /**
     * Fügt eine neue Auftragsposition in die Datenbank ein
     * 
     * @param conn Datenbankverbindung (muss aktiv sein)
     * @param dto AuftragspositionDTO mit den Daten (Auftragsposition_ID wird ignoriert)
     * @return Die generierte Auftragsposition_ID
     * @throws SQLException Bei Datenbankfehlern
     */
    public long insert(Connection conn, AuftragspositionDTO dto) throws SQLException {
        String sql = "INSERT INTO Tabelle_Auftragsposition " +
                     "(Auftrag_ID, Gebinde_ID, AnzGebinde, " +
                     "AnzGebinde_Typ, Verpackungseinheit_ID, AnzVerpackungseinheit, " +
                     "AnzVerpackungseinheit_Typ, Bemerkung, Status) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        // RETURN_GENERATED_KEYS is required for getGeneratedKeys below to return the new ID.
        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setLong(1, dto.getAuftragId());
            // Gebinde_ID is always written, with no NULL path.
            stmt.setInt(2, dto.getGebindeId());
            
            // AnzGebinde (kann null sein)
            if (dto.getAnzGebinde() != null) {
                // The null check is needed because unboxing a null Integer into setInt throws
                // NullPointerException.
                stmt.setInt(3, dto.getAnzGebinde());
            } else {
                stmt.setNull(3, Types.INTEGER);
            }
            stmt.setString(4, dto.getAnzGebindeTyp());
            
            // Verpackungseinheit_ID (kann null sein)
            if (dto.getVerpackungseinheitId() != null) {
                stmt.setInt(5, dto.getVerpackungseinheitId());
            } else {
                stmt.setNull(5, Types.INTEGER);
            }
            
            // AnzVerpackungseinheit (kann null sein)
            if (dto.getAnzVerpackungseinheit() != null) {
                stmt.setInt(6, dto.getAnzVerpackungseinheit());
            } else {
                stmt.setNull(6, Types.INTEGER);
            }
            stmt.setString(7, dto.getAnzVerpackungseinheitTyp());
            stmt.setString(8, dto.getBemerkung());
            // A null status defaults to "Aktiv" on insert only. The 'Aktiv' filters in
            // findByAuftragUndGebinde and findeGebindeUndMengeByAuftrag rely on this to see new
            // rows.
            stmt.setString(9, dto.getStatus() != null ? dto.getStatus() : "Aktiv");
            
            stmt.executeUpdate();
            
            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeys.getLong(1);
                } else {
                    // The row has already been inserted when this is thrown. Rolling it back is up
                    // to the caller's transaction.
                    throw new SQLException("Fehler beim Abrufen der generierten Auftragsposition_ID");
                }
            }
        }
    }
    
    /**
     * Aktualisiert eine bestehende Auftragsposition in der Datenbank
     * 
     * @param conn Datenbankverbindung (muss aktiv sein)
     * @param dto AuftragspositionDTO mit den Daten (Auftragsposition_ID muss gesetzt sein)
     * @throws SQLException Bei Datenbankfehlern
     */
    public void update(Connection conn, AuftragspositionDTO dto) throws SQLException {
        String sql = "UPDATE Tabelle_Auftragsposition SET " +
                     "Auftrag_ID = ?, Gebinde_ID = ?, AnzGebinde = ?, " +
                     "AnzGebinde_Typ = ?, Verpackungseinheit_ID = ?, " +
                     "AnzVerpackungseinheit = ?, AnzVerpackungseinheit_Typ = ?, " +
                     "Bemerkung = ?, Status = ? WHERE Auftragsposition_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, dto.getAuftragId());
            stmt.setInt(2, dto.getGebindeId());
            
            // AnzGebinde (kann null sein)
            if (dto.getAnzGebinde() != null) {
                stmt.setInt(3, dto.getAnzGebinde());
            } else {
                stmt.setNull(3, Types.INTEGER);
            }
            stmt.setString(4, dto.getAnzGebindeTyp());
            
            // Verpackungseinheit_ID (kann null sein)
            if (dto.getVerpackungseinheitId() != null) {
                stmt.setInt(5, dto.getVerpackungseinheitId());
            } else {
                stmt.setNull(5, Types.INTEGER);
            }
            
            // AnzVerpackungseinheit (kann null sein)
            if (dto.getAnzVerpackungseinheit() != null) {
                stmt.setInt(6, dto.getAnzVerpackungseinheit());
            } else {
                stmt.setNull(6, Types.INTEGER);
            }
            stmt.setString(7, dto.getAnzVerpackungseinheitTyp());
            stmt.setString(8, dto.getBemerkung());
            // No default here, unlike insert. A null status is written as NULL, and the row then
            // drops out of all 'Aktiv' filters.
            stmt.setString(9, dto.getStatus());
            stmt.setLong(10, dto.getAuftragspositionId());
            
            int affectedRows = stmt.executeUpdate();
            // Zero affected rows means the ID did not exist. This is reported as SQLException
            // rather than ignored.
            if (affectedRows == 0) {
                throw new SQLException("Keine Auftragsposition mit ID " + 
                    dto.getAuftragspositionId() + " gefunden");
            }
        }
    }
    
    /**
     * Löscht eine Auftragsposition aus der Datenbank (setzt Status auf 'Inaktiv')
     * 
     * @param conn Datenbankverbindung (muss aktiv sein)
     * @param auftragspositionId ID der zu löschenden Auftragsposition
     * @throws SQLException Bei Datenbankfehlern
     */
    public void delete(Connection conn, long auftragspositionId) throws SQLException {
        // Status auf 'Inaktiv' setzen statt physisch löschen
        String sql = "UPDATE Tabelle_Auftragsposition SET Status = 'Inaktiv' " +
                     "WHERE Auftragsposition_ID = ?";
        
        // Soft delete: the row stays in the table and is still returned by findById and
        // findByAuftrag.
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, auftragspositionId);
            
            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Keine Auftragsposition mit ID " + 
                    auftragspositionId + " gefunden");
            }
        }
    }
    
    /**
     * Findet alle Auftragspositionen für einen bestimmten Auftrag und ein bestimmtes Gebinde (aktiv)
     * 
     * @param conn Datenbankverbindung (muss aktiv sein)
     * @param auftragId ID des Auftrags
     * @param gebindeId ID des Gebindes
     * @return Liste von AuftragspositionDTOs (kann leer sein)
     * @throws SQLException Bei Datenbankfehlern
     */
    public List<AuftragspositionDTO> findByAuftragUndGebinde(Connection conn, long auftragId, int gebindeId) 
            throws SQLException {
        String sql = "SELECT Auftragsposition_ID, Auftrag_ID, Gebinde_ID, " +
                     "AnzGebinde, AnzGebinde_Typ, Verpackungseinheit_ID, " +
                     "AnzVerpackungseinheit, AnzVerpackungseinheit_Typ, Bemerkung, Status " +
                     "FROM Tabelle_Auftragsposition WHERE Auftrag_ID = ? AND Gebinde_ID = ? AND Status = 'Aktiv' " +
                     "ORDER BY Auftragsposition_ID";
        
        List<AuftragspositionDTO> results = new ArrayList<>();
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, auftragId);
            stmt.setInt(2, gebindeId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToDTO(rs));
                }
            }
        }
        
        return results;
    }
    
    /**
     * Findet Gebinde_ID und Anzahl Gebinde für einen Auftrag aus Auftragsposition
     * (nur aktive Positionen mit gesetzter Anzahl).
     * 
     * @param conn Datenbankverbindung (muss aktiv sein)
     * @param auftragId ID des Auftrags
     * @return Liste von Maps mit Gebinde_ID und anzahlGebinde (kann leer sein)
     * @throws SQLException Bei Datenbankfehlern
     */
    public List<Map<String, Object>> findeGebindeUndMengeByAuftrag(Connection conn, int auftragId) throws SQLException {
        // Rows with NULL AnzGebinde are excluded in SQL, so getInt below never turns a NULL into
        // 0.
        String sql = "SELECT ap.Gebinde_ID, ap.AnzGebinde as anzahlGebinde " +
                     "FROM Tabelle_Auftragsposition ap " +
                     "WHERE ap.Auftrag_ID = ? AND ap.AnzGebinde IS NOT NULL AND ap.Status = 'Aktiv'";
        
        List<Map<String, Object>> results = new ArrayList<>();
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // auftragId is an int here, while the other finders take a long.
            stmt.setInt(1, auftragId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // The keys "Gebinde_ID" and "anzahlGebinde", the SQL alias, are the contract
                    // with callers. Renaming either breaks readers of these maps.
                    Map<String, Object> row = new HashMap<>();
                    row.put("Gebinde_ID", rs.getInt("Gebinde_ID"));
                    row.put("anzahlGebinde", rs.getInt("anzahlGebinde"));
                    results.add(row);
                }
            }
        }
        
        return results;
    }
    
    /**
     * Mappt ein ResultSet auf ein AuftragspositionDTO
     */
    private AuftragspositionDTO mapResultSetToDTO(ResultSet rs) throws SQLException {
        // getInt returns 0 for SQL NULL. wasNull must be called directly after each getInt, before
        // any other read, to tell NULL apart from a real 0.
        Integer anzGebinde = rs.getInt("AnzGebinde");
        if (rs.wasNull()) {
            anzGebinde = null;
        }
        
        Integer verpackungseinheitId = rs.getInt("Verpackungseinheit_ID");
        if (rs.wasNull()) {
            verpackungseinheitId = null;
        }
        
        Integer anzVerpackungseinheit = rs.getInt("AnzVerpackungseinheit");
        if (rs.wasNull()) {
            anzVerpackungseinheit = null;
        }
        
        // The argument order must match the AuftragspositionDTO constructor. Several parameters
        // share a type, so a swap would still compile.
        return new AuftragspositionDTO(
            rs.getLong("Auftragsposition_ID"),
            rs.getLong("Auftrag_ID"),
            rs.getInt("Gebinde_ID"),
            anzGebinde,
            rs.getString("AnzGebinde_Typ"),
            verpackungseinheitId,
            anzVerpackungseinheit,
            rs.getString("AnzVerpackungseinheit_Typ"),
            rs.getString("Bemerkung"),
            rs.getString("Status")
        );
    }
}
