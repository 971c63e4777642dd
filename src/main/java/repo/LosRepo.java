package repo;

import dto.LosDTO;
import dto.LosStatusHistorieDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import util.LosAnzeige;
import util.LosNummerFormat;

/**
 * Repository-Klasse für Los-Datenbankoperationen
 */
public class LosRepo {
    
    /**
     * Findet einen Los anhand seiner ID
     * @param conn Die Database Connection
     * @param losId Die Los-ID
     * @return Das Los oder null wenn nicht gefunden
     * @throws SQLException Bei Datenbankfehlern
     */
    public LosDTO findById(Connection conn, String losId) throws SQLException {
        String sql = "SELECT Los_ID, Prod_ID, Bemerkung, Status, Grund, Erstellt_am FROM Tabelle_Los WHERE Los_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, losId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Los_ID is matched exactly, and only the first row is mapped.
                    return mapResultSetToDTO(rs);
                }
            }
        }
        
        return null;
    }
    
    /**
     * Findet alle Lose einer Produktion
     * @param conn Die Database Connection
     * @param prodId Die Produktions-ID
     * @return Liste aller Lose der Produktion
     * @throws SQLException Bei Datenbankfehlern
     */
    public List<LosDTO> findByProduktion(Connection conn, long prodId) throws SQLException {
        // Newest Lose come first. An unknown production gives an empty list, not null.
        String sql = "SELECT Los_ID, Prod_ID, Bemerkung, Status, Grund, Erstellt_am FROM Tabelle_Los WHERE Prod_ID = ? ORDER BY Erstellt_am DESC";
        
        List<LosDTO> results = new ArrayList<>();
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToDTO(rs));
                }
            }
        }
        
        return results;
    }
    
    /**
     * Fügt eine neue Los in die Datenbank ein
     * @param conn Die Database Connection
     * @param dto Das LosDTO
     * @throws SQLException Bei Datenbankfehlern
     */
    public void insert(Connection conn, LosDTO dto) throws SQLException {
        String sql = "INSERT INTO Tabelle_Los (Los_ID, Prod_ID, Bemerkung, Status, Grund, Erstellt_am) VALUES (?, ?, ?, ?, ?, ?)";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, dto.getLosId());
            stmt.setLong(2, dto.getProdId());
            stmt.setString(3, dto.getBemerkung());
            
            // Status wird nie leer gespeichert - Standardwert "Aktiv"
            String status = dto.getStatus();
            if (status == null || status.trim().isEmpty()) {
                status = "Aktiv";
            }
            stmt.setString(4, status);
            
            // Whitespace-only Grund is stored as NULL, not as an empty string. A non-blank value
            // is stored as given, including its surrounding spaces.
            if (dto.getGrund() != null && !dto.getGrund().trim().isEmpty()) {
                stmt.setString(5, dto.getGrund());
            } else {
                stmt.setNull(5, Types.VARCHAR);
            }
            
            if (dto.getErstelltAm() != null) {
                stmt.setTimestamp(6, dto.getErstelltAm());
            } else {
                // Wenn kein Erstellungsdatum gesetzt ist, verwende aktuelles Datum
                stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            }
            
            stmt.executeUpdate();
        }
    }
    
    /**
     * Aktualisiert eine bestehende Los
     * @param conn Die Database Connection
     * @param dto Das LosDTO mit geänderten Daten
     * @throws SQLException Bei Datenbankfehlern
     */
    public void update(Connection conn, LosDTO dto) throws SQLException {
        String sql = "UPDATE Tabelle_Los SET Prod_ID = ?, Bemerkung = ?, Status = ?, Grund = ?, Erstellt_am = ? WHERE Los_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, dto.getProdId());
            stmt.setString(2, dto.getBemerkung());
            // Unlike insert, update applies no defaults. Status, Erstellt_am and Bemerkung are
            // written exactly as the DTO holds them.
            stmt.setString(3, dto.getStatus());
            
            if (dto.getGrund() != null && !dto.getGrund().trim().isEmpty()) {
                stmt.setString(4, dto.getGrund());
            } else {
                stmt.setNull(4, Types.VARCHAR);
            }
            
            stmt.setTimestamp(5, dto.getErstelltAm());
            stmt.setString(6, dto.getLosId());
            
            int affectedRows = stmt.executeUpdate();
            
            // Zero affected rows means the Los_ID does not exist. This is raised as an error
            // rather than ignored silently.
            if (affectedRows == 0) {
                throw new SQLException("Keine Charge mit ID " + dto.getLosId() + " gefunden");
            }
        }
    }
    
    /**
     * Löscht eine Los aus der Datenbank
     * @param conn Die Database Connection
     * @param losId Die Los-ID
     * @throws SQLException Bei Datenbankfehlern
     */
    public void delete(Connection conn, String losId) throws SQLException {
        String sql = "DELETE FROM Tabelle_Los WHERE Los_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, losId);
            
            int affectedRows = stmt.executeUpdate();
            
            // Deleting a non-existent Los_ID is an error, not a no-op.
            if (affectedRows == 0) {
                throw new SQLException("Keine Charge mit ID " + losId + " gefunden");
            }
        }
    }
    
    /**
     * Löscht alle Lose einer Produktion
     * @param conn Die Database Connection
     * @param prodId Die Produktions-ID
     * @throws SQLException Bei Datenbankfehlern
     */
    public void deleteByProduktion(Connection conn, int prodId) throws SQLException {
        String sql = "DELETE FROM Tabelle_Los WHERE Prod_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, prodId);
            // No row-count check here: a production with no Lose is deleted without error.
            stmt.executeUpdate();
        }
    }
    
    /**
     * Prüft ob eine Los-ID bereits existiert
     * @param conn Die Database Connection
     * @param losId Die Los-ID
     * @return true wenn die ID existiert
     * @throws SQLException Bei Datenbankfehlern
     */
    public boolean existiertLosId(Connection conn, String losId) throws SQLException {
        // COUNT(*) always returns one row. The false below is reached only if the driver returns
        // none.
        String sql = "SELECT COUNT(*) FROM Tabelle_Los WHERE Los_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, losId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Findet die Los-ID für einen Auftrag (über Produktion)
     * @param conn Die Database Connection
     * @param auftragId Die Auftrags-ID
     * @return Die Los-ID oder null
     * @throws SQLException Bei Datenbankfehlern
     */
    public String findLosIdByAuftrag(Connection conn, int auftragId) throws SQLException {
        // One Auftrag can join to several Los rows. Only the first row is returned, and without
        // ORDER BY which row comes first is not fixed.
        String sql = "SELECT c.Los_ID FROM Tabelle_Produktion p " +
                     "JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID " +
                     "WHERE p.Auftrag_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, auftragId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("Los_ID");
                }
            }
        }
        
        return null;
    }
    
    /**
     * Findet die Los-ID für eine Produktion
     * @param conn Die Database Connection
     * @param prodId Die Produktions-ID
     * @return Die Los-ID oder null
     * @throws SQLException Bei Datenbankfehlern
     */
    public String findLosIdByProduktion(Connection conn, int prodId) throws SQLException {
        // If a production has several Lose, only the first row is returned, in no guaranteed
        // order.
        String sql = "SELECT Los_ID FROM Tabelle_Los WHERE Prod_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, prodId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("Los_ID");
                }
            }
        }
        
        return null;
    }
    
    /**
     * Prüft ob ein Los für einen Auftrag existiert (über Produktion)
     * @param conn Die Database Connection
     * @param auftragId Die Auftrags-ID
     * @return true wenn ein Los existiert
     * @throws SQLException Bei Datenbankfehlern
     */
    public boolean existiertLosFuerAuftrag(Connection conn, int auftragId) throws SQLException {
        String sql = "SELECT COUNT(*) FROM Tabelle_Los c " +
                     "JOIN Tabelle_Produktion p ON c.Prod_ID = p.Prod_ID " +
                     "WHERE p.Auftrag_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, auftragId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Zählt die Produktionen ohne Los
     * @param conn Die Database Connection
     * @return Anzahl der Produktionen ohne Los
     * @throws SQLException Bei Datenbankfehlern
     */
    public int zaehleProduktionenOhneLos(Connection conn) throws SQLException {
        // This counts only productions that belong to an Auftrag and have no Los row. Productions
        // without Auftrag_ID are not counted.
        String sql = "SELECT COUNT(*) FROM Tabelle_Produktion p " +
                     "LEFT JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID " +
                     "WHERE c.Los_ID IS NULL AND p.Auftrag_ID IS NOT NULL";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        
        return 0;
    }
    
    /**
     * Höchste laufende Nummer für einen Tag im gewählten Losnummern-Format.
     */
    public int findeHoechsteLfdNummer(Connection conn, LosNummerFormat format, LocalDate tag)
            throws SQLException {
        // A null format falls back to DATUM, so the prefix and the parsing always use the same
        // format.
        LosNummerFormat f = format != null ? format : LosNummerFormat.DATUM;
        String prefix = LosAnzeige.likePrefix(f, tag);
        String sql = "SELECT Los_ID FROM Tabelle_Los WHERE Los_ID LIKE ?";

        int max = 0;
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, prefix + "%");
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String id = rs.getString("Los_ID");
                    // The LIKE prefix can match IDs that do not fit the chosen format. Those rows
                    // are skipped, so only IDs that pass passtZumFormat count. With no matching
                    // rows the result is 0, so the next number starts at 1.
                    if (!LosAnzeige.passtZumFormat(f, id)) {
                        continue;
                    }
                    int n = LosAnzeige.laufendeNummer(f, id);
                    if (n > max) {
                        max = n;
                    }
                }
            }
        }
        return max;
    }

    /** Höchste laufende Nummer für ein Datums-Präfix */
    public int findeHoechsteLfdNummerFuerPrefix(Connection conn, String tagesPrefix)
            throws SQLException {
        // An empty prefix would turn the pattern into "%" and match every row. Null or blank input
        // therefore returns 0 without a query.
        if (tagesPrefix == null || tagesPrefix.isBlank()) {
            return 0;
        }
        String sql = "SELECT Los_ID FROM Tabelle_Los WHERE Los_ID LIKE ?";
        int max = 0;
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, tagesPrefix + "%");
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Unlike findeHoechsteLfdNummer, there is no format check here. Every ID that
                    // matches the prefix goes straight to laufendeNummer with the DATUM format.
                    int n = LosAnzeige.laufendeNummer(LosNummerFormat.DATUM,
                            rs.getString("Los_ID"));
                    if (n > max) {
                        max = n;
                    }
                }
            }
        }
        return max;
    }
    
    /**
     * Findet die letzte Los-ID für ein bestimmtes Datum
     * @param conn Die Database Connection
     * @param pattern Das LIKE-Pattern (Datumspräfix mit "%")
     * @return Die letzte Los-ID oder null
     * @throws SQLException Bei Datenbankfehlern
     */
    public String findeLetzteLosIdFuerDatum(Connection conn, String pattern) 
            throws SQLException {
        // The ordering compares Los_ID as text, so "last" means last in string order. For example,
        // a suffix "-10" sorts before "-9" unless the numbers have a fixed width. The pattern is
        // bound as given, so the caller must include the "%".
        String sql = "SELECT Los_ID FROM Tabelle_Los WHERE Los_ID LIKE ? " +
                     "ORDER BY Los_ID DESC LIMIT 1";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, pattern);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("Los_ID");
                }
            }
        }
        
        return null;
    }
    
    /**
     * Setzt das Erstellungsdatum für bestehende Lose (falls NULL)
     * @param conn Die Database Connection
     * @param losId Die Los-ID
     * @return true wenn erfolgreich aktualisiert
     * @throws SQLException Bei Datenbankfehlern
     */
    public boolean setzeErstellungsdatum(Connection conn, String losId) throws SQLException {
        // Prüfe ob Erstellt_am Spalte existiert
        String checkColumnSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS " +
                               "WHERE UPPER(TABLE_NAME) = 'TABELLE_LOS' AND UPPER(COLUMN_NAME) = 'ERSTELLT_AM'";
        boolean hasErstelltAm = false;
        // Table and column names are compared in upper case, so the check does not depend on how
        // the schema stored their case.
        try (PreparedStatement checkStmt = conn.prepareStatement(checkColumnSql);
             ResultSet rs = checkStmt.executeQuery()) {
            if (rs.next()) {
                hasErstelltAm = rs.getInt(1) > 0;
            }
        }
        
        // Wenn Spalte nicht existiert, tue nichts
        if (!hasErstelltAm) {
            // Without the column, nothing is updated and false is returned, the same result as
            // "nothing to do".
            return false;
        }
        
        // Only a NULL Erstellt_am is filled, so an existing date is never overwritten. The result
        // is false when the Los is missing or already has a date.
        String sql = "UPDATE Tabelle_Los SET Erstellt_am = ? WHERE Los_ID = ? AND (Erstellt_am IS NULL)";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setString(2, losId);
            
            return stmt.executeUpdate() > 0;
        }
    }
    
    /**
     * Mappt ein ResultSet auf ein LosDTO
     * @param rs Das ResultSet
     * @return Das LosDTO
     * @throws SQLException Bei Fehlern beim Lesen
     */
    private LosDTO mapResultSetToDTO(ResultSet rs) throws SQLException {
        LosDTO dto = new LosDTO(
            rs.getString("Los_ID"),
            rs.getLong("Prod_ID"),
            rs.getString("Bemerkung"),
            rs.getString("Status"),
            rs.getTimestamp("Erstellt_am")
        );
        // Grund is read only when the result set carries that column. Otherwise the DTO gets null
        // instead of the read failing. The constructor does not take Grund, so it is set here
        // separately.
        dto.setGrund(SchemaCache.hasColumn(rs, "Grund") ? rs.getString("Grund") : null);
        return dto;
    }
    
    // ========== LosStatusHistorie Methoden ==========
    
    /**
     * Fügt einen neuen Status-Historie-Eintrag ein
     * @param conn Die Database Connection
     * @param dto Das LosStatusHistorieDTO
     * @param produktionspositionId Optional: Produktionsposition_ID (wird verwendet, wenn dto keine enthält)
     * @return Die generierte Historie_ID
     * @throws SQLException Bei Datenbankfehlern
     */
    public long insertStatusHistorie(Connection conn, LosStatusHistorieDTO dto, Long produktionspositionId) throws SQLException {
        // Verwende produktionspositionId Parameter, falls dto.getProduktionspositionId() null ist
        Long posId = dto.getProduktionspositionId() != null ? dto.getProduktionspositionId() : produktionspositionId;
        
        String sql = "INSERT INTO Tabelle_Los_Status_Historie " +
                     "(Prod_ID, Status, Grund, Ursache, Begruendung, Produktionsposition_ID, Datum, User_ID) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        
        // RETURN_GENERATED_KEYS is needed to read back Historie_ID. If no key comes back, an
        // exception is thrown after the row has already been written. Whether that row stays
        // depends on the connection's commit handling.
        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setLong(1, dto.getProdId());
            stmt.setString(2, dto.getStatus());
            // Blank or whitespace-only Grund and Ursache are stored as NULL. Non-blank values are
            // stored untrimmed.
            if (dto.getGrund() != null && !dto.getGrund().trim().isEmpty()) {
                stmt.setString(3, dto.getGrund());
            } else {
                stmt.setNull(3, Types.VARCHAR);
            }
            if (dto.getUrsache() != null && !dto.getUrsache().trim().isEmpty()) {
                stmt.setString(4, dto.getUrsache());
            } else {
                stmt.setNull(4, Types.VARCHAR);
            }
            // Ohne Begruendung wird ein leerer String statt NULL gespeichert
            if (dto.getBegruendung() != null && !dto.getBegruendung().trim().isEmpty()) {
                stmt.setString(5, dto.getBegruendung());
            } else {
                stmt.setString(5, "");
            }
            if (posId != null) {
                stmt.setLong(6, posId);
            } else {
                stmt.setNull(6, Types.BIGINT);
            }
            if (dto.getDatum() != null) {
                stmt.setTimestamp(7, dto.getDatum());
            } else {
                stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            }
            stmt.setString(8, dto.getUserId());
            
            stmt.executeUpdate();
            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeys.getLong(1);
                } else {
                    throw new SQLException("Fehler beim Abrufen der generierten Historie_ID");
                }
            }
        }
    }
    
    /**
     * Findet alle Status-Historie-Einträge für eine Produktion
     * @param conn Die Database Connection
     * @param prodId Die Produktions-ID
     * @return Liste aller Historie-Einträge für die Produktion
     * @throws SQLException Bei Datenbankfehlern
     */
    public List<LosStatusHistorieDTO> findStatusHistorieByProdId(Connection conn, long prodId) throws SQLException {
        String sql = "SELECT Historie_ID, Prod_ID, Status, Grund, Ursache, Begruendung, Produktionsposition_ID, Datum, User_ID " +
                     "FROM Tabelle_Los_Status_Historie " +
                     "WHERE Prod_ID = ? " +
                     "ORDER BY Datum DESC, Historie_ID DESC";
        
        List<LosStatusHistorieDTO> results = new ArrayList<>();
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapStatusHistorieResultSetToDTO(rs));
                }
            }
        }
        
        return results;
    }
    
    /**
     * Mappt ein ResultSet auf ein LosStatusHistorieDTO
     * @param rs Das ResultSet
     * @return Das LosStatusHistorieDTO
     * @throws SQLException Bei Fehlern beim Lesen
     */
    private LosStatusHistorieDTO mapStatusHistorieResultSetToDTO(ResultSet rs) throws SQLException {
        LosStatusHistorieDTO dto = new LosStatusHistorieDTO();
        dto.setHistorieId(rs.getLong("Historie_ID"));
        dto.setProdId(rs.getLong("Prod_ID"));
        dto.setStatus(rs.getString("Status"));
        dto.setGrund(SchemaCache.hasColumn(rs, "Grund") ? rs.getString("Grund") : null);
        dto.setUrsache(rs.getString("Ursache"));
        dto.setBegruendung(rs.getString("Begruendung"));
        // getLong yields 0 for SQL NULL. Checking wasNull right after keeps a missing
        // Produktionsposition_ID as null rather than position 0.
        long posId = rs.getLong("Produktionsposition_ID");
        dto.setProduktionspositionId(rs.wasNull() ? null : posId);
        dto.setDatum(rs.getTimestamp("Datum"));
        dto.setUserId(rs.getString("User_ID"));
        return dto;
    }
    
    // ========== Charge-Methoden (delegieren an die Los-Methoden) ==========
    
    /** Entspricht findLosIdByProduktion() */
    public String findChargeIdByProduktion(Connection conn, int prodId) throws SQLException {
        // This is the same lookup under the Charge name. Results and nulls are identical to
        // findLosIdByProduktion.
        return findLosIdByProduktion(conn, prodId);
    }
    
    /** Entspricht findLosIdByAuftrag() */
    public String findChargeIdByAuftrag(Connection conn, int auftragId) throws SQLException {
        return findLosIdByAuftrag(conn, auftragId);
    }
    
    /** Entspricht existiertLosId() */
    public boolean existiertChargeId(Connection conn, String losId) throws SQLException {
        return existiertLosId(conn, losId);
    }
    
    /** Entspricht findeLetzteLosIdFuerDatum() */
    public String findeLetzteChargeIdFuerDatum(Connection conn, String pattern) throws SQLException {
        return findeLetzteLosIdFuerDatum(conn, pattern);
    }
}
