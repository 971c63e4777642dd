/*
 * Reads and writes rows of Tabelle_Produktionsposition over a connection the caller supplies and
 * owns, turning each row into a ProduktionspositionDTO through the one private mapper at the end.
 * Lookups go by position id, by one production, or by many productions at once in a single IN
 * query whose rows are grouped into a map. Insert returns the generated key and defaults Status to
 * "Aktiv", update overwrites every column, and removal only sets Status to 'Inaktiv', for one
 * position or for all active positions of a production. A join query lists Gebinde and Menge of
 * the active positions across all productions of an order. Each method closes its own statements
 * and result sets but never commits, so transaction boundaries belong to the caller.
 */
package repo;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository for Produktionsposition (required material/packaging positions for a production).
 * Positionen werden NIE gelöscht, stattdessen wird Status auf "Inaktiv" gesetzt.
 */
public class ProduktionspositionRepo {

    /**
     * Finds a production position by produktionspositionId
     * @param conn Database connection
     * @param produktionspositionId production position ID
     * @return ProduktionspositionDTO or null if not found
     */
    public dto.ProduktionspositionDTO findById(java.sql.Connection conn, long produktionspositionId) throws java.sql.SQLException {
        // The selected columns must cover every name mapResultSetToDTO reads; a new DTO column has
        // to be added here, in findByProduktion and in findByProduktionIds alike.
        String sql = "SELECT Produktionsposition_ID, Prod_ID, Gebinde_ID, Menge, Menge_Typ, " +
                     "Verpackungseinheit_ID, AnzVerpackungseinheit, AnzVerpackungseinheit_Typ, " +
                     "Bemerkung, Status " +
                     "FROM Tabelle_Produktionsposition " +
                     "WHERE Produktionsposition_ID = ?";
        try (java.sql.PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, produktionspositionId);
            try (java.sql.ResultSet rs = stmt.executeQuery()) {
                // No Status filter applies, so a position already set to 'Inaktiv' is still
                // returned; null comes back only when the id has no row at all.
                if (rs.next()) {
                    return mapResultSetToDTO(rs);
                }
            }
        }
        return null;
    }

    /**
     * Finds all production positions for a given production
     * @param conn Database connection
     * @param prodId production ID
     * @return List of Produktionsposition DTOs
     */
    public List<dto.ProduktionspositionDTO> findByProduktion(java.sql.Connection conn, long prodId) throws java.sql.SQLException {
        String sql = "SELECT Produktionsposition_ID, Prod_ID, Gebinde_ID, Menge, Menge_Typ, " +
                     "Verpackungseinheit_ID, AnzVerpackungseinheit, AnzVerpackungseinheit_Typ, " +
                     "Bemerkung, Status " +
                     "FROM Tabelle_Produktionsposition " +
                     "WHERE Prod_ID = ? " +
                     "ORDER BY Produktionsposition_ID";
        // Stays empty, never null, when the production has no positions; inactive positions are
        // included, ordered by their id.
        List<dto.ProduktionspositionDTO> results = new ArrayList<>();
        try (java.sql.PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            try (java.sql.ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToDTO(rs));
                }
            }
        }
        return results;
    }

    /**
     * Finds all production positions for multiple productions in a single query.
     *
     * @param conn Database connection
     * @param prodIds List of production IDs
     * @return Map von Prod_ID zu Liste von ProduktionspositionDTO
     * @throws java.sql.SQLException bei Datenbankfehlern
     */
    public java.util.Map<Long, List<dto.ProduktionspositionDTO>> findByProduktionIds(java.sql.Connection conn, List<Long> prodIds) throws java.sql.SQLException {
        java.util.Map<Long, List<dto.ProduktionspositionDTO>> result = new java.util.HashMap<>();
        // The early return keeps the map mutable for callers and avoids building "IN ()", which is
        // not valid SQL.
        if (prodIds == null || prodIds.isEmpty()) {
            return result;
        }

        // IN-Klausel mit Platzhaltern
        StringBuilder placeholders = new StringBuilder();
        // One "?" per id, comma-separated, e.g. three ids give "?, ?, ?"; the ids themselves are
        // bound later as parameters, never concatenated into the SQL.
        for (int i = 0; i < prodIds.size(); i++) {
            if (i > 0) placeholders.append(", ");
            placeholders.append("?");
        }

        String sql = "SELECT Produktionsposition_ID, Prod_ID, Gebinde_ID, Menge, Menge_Typ, " +
                     "Verpackungseinheit_ID, AnzVerpackungseinheit, AnzVerpackungseinheit_Typ, " +
                     "Bemerkung, Status " +
                     "FROM Tabelle_Produktionsposition " +
                     "WHERE Prod_ID IN (" + placeholders + ") " +
                     "ORDER BY Prod_ID, Produktionsposition_ID";

        try (java.sql.PreparedStatement stmt = conn.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1, so the id at list index i goes to placeholder i +
            // 1; a null element fails when it is unboxed for setLong.
            for (int i = 0; i < prodIds.size(); i++) {
                stmt.setLong(i + 1, prodIds.get(i));
            }
            try (java.sql.ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    dto.ProduktionspositionDTO dto = mapResultSetToDTO(rs);
                    // Rows are grouped under their Prod_ID, each list keeps the ORDER BY position
                    // order, and ids without positions get no key at all, so callers must handle a
                    // missing entry rather than an empty list.
                    result.computeIfAbsent(dto.getProdId(), k -> new ArrayList<>()).add(dto);
                }
            }
        }
        return result;
    }

    /**
     * Inserts a new production position
     * @param conn Database connection
     * @param dto Produktionsposition DTO to insert
     * @return Generated produktionspositionId
     */
    public long insert(java.sql.Connection conn, dto.ProduktionspositionDTO dto) throws java.sql.SQLException {
        String sql = "INSERT INTO Tabelle_Produktionsposition (" +
                     "Prod_ID, Gebinde_ID, Menge, Menge_Typ, " +
                     "Verpackungseinheit_ID, AnzVerpackungseinheit, AnzVerpackungseinheit_Typ, " +
                     "Bemerkung, Status" +
                     ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // RETURN_GENERATED_KEYS makes the driver hand back the database-assigned
        // Produktionsposition_ID, which is read after executeUpdate.
        try (java.sql.PreparedStatement stmt = conn.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
            stmt.setLong(1, dto.getProdId());
            stmt.setInt(2, dto.getGebindeId());
            // Nullable Integer fields go through setNull with type INTEGER because setInt takes a
            // primitive; the same pattern repeats for Verpackungseinheit_ID and
            // AnzVerpackungseinheit.
            if (dto.getMenge() != null) {
                stmt.setInt(3, dto.getMenge());
            } else {
                stmt.setNull(3, java.sql.Types.INTEGER);
            }
            stmt.setString(4, dto.getMengeTyp());
            if (dto.getVerpackungseinheitId() != null) {
                stmt.setInt(5, dto.getVerpackungseinheitId());
            } else {
                stmt.setNull(5, java.sql.Types.INTEGER);
            }
            if (dto.getAnzVerpackungseinheit() != null) {
                stmt.setInt(6, dto.getAnzVerpackungseinheit());
            } else {
                stmt.setNull(6, java.sql.Types.INTEGER);
            }
            stmt.setString(7, dto.getAnzVerpackungseinheitTyp());
            stmt.setString(8, dto.getBemerkung());
            // Without a Status in the DTO the row is stored as "Aktiv", which is the value
            // deactivateAllByProduktion and findeGebindeUndMengeByAuftrag filter on.
            stmt.setString(9, dto.getStatus() != null ? dto.getStatus() : "Aktiv");
            
            stmt.executeUpdate();
            try (java.sql.ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                // Only the first generated key is read; if the driver returns none, the exception
                // is raised after the row was already inserted, so the caller's transaction
                // decides whether it remains.
                if (generatedKeys.next()) {
                    return generatedKeys.getLong(1);
                } else {
                    throw new java.sql.SQLException("Fehler beim Abrufen der generierten Produktionsposition_ID");
                }
            }
        }
    }

    /**
     * Updates an existing production position
     * @param conn Database connection
     * @param dto Produktionsposition DTO to update
     */
    public void update(java.sql.Connection conn, dto.ProduktionspositionDTO dto) throws java.sql.SQLException {
        // Every column is overwritten, including Prod_ID and Status, so the DTO must carry the
        // complete current state; unlike insert, no "Aktiv" default is applied to a null Status.
        String sql = "UPDATE Tabelle_Produktionsposition SET " +
                     "Prod_ID = ?, Gebinde_ID = ?, Menge = ?, Menge_Typ = ?, " +
                     "Verpackungseinheit_ID = ?, AnzVerpackungseinheit = ?, AnzVerpackungseinheit_Typ = ?, " +
                     "Bemerkung = ?, Status = ? " +
                     "WHERE Produktionsposition_ID = ?";
        try (java.sql.PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, dto.getProdId());
            stmt.setInt(2, dto.getGebindeId());
            if (dto.getMenge() != null) {
                stmt.setInt(3, dto.getMenge());
            } else {
                stmt.setNull(3, java.sql.Types.INTEGER);
            }
            stmt.setString(4, dto.getMengeTyp());
            if (dto.getVerpackungseinheitId() != null) {
                stmt.setInt(5, dto.getVerpackungseinheitId());
            } else {
                stmt.setNull(5, java.sql.Types.INTEGER);
            }
            if (dto.getAnzVerpackungseinheit() != null) {
                stmt.setInt(6, dto.getAnzVerpackungseinheit());
            } else {
                stmt.setNull(6, java.sql.Types.INTEGER);
            }
            stmt.setString(7, dto.getAnzVerpackungseinheitTyp());
            stmt.setString(8, dto.getBemerkung());
            stmt.setString(9, dto.getStatus());
            stmt.setLong(10, dto.getProduktionspositionId());
            
            int affectedRows = stmt.executeUpdate();
            // Zero affected rows means no position with that id exists, and this is reported as an
            // SQLException instead of being ignored.
            if (affectedRows == 0) {
                throw new java.sql.SQLException("Keine Produktionsposition mit ID " + dto.getProduktionspositionId() + " gefunden");
            }
        }
    }

    /**
     * Deactivates all active positions for a production (status = 'Inaktiv').
     * Positionen werden NIE gelöscht, stattdessen wird Status deaktiviert.
     * @param conn Database connection
     * @param prodId production ID
     * @return Anzahl der deaktivierten Positionen
     */
    public int deactivateAllByProduktion(java.sql.Connection conn, long prodId) throws java.sql.SQLException {
        // Only rows currently 'Aktiv' change, so the returned count leaves out positions that were
        // already inactive, e.g. three active and one inactive position return 3; a production
        // with none returns 0 without error.
        String sql = "UPDATE Tabelle_Produktionsposition SET Status = 'Inaktiv' WHERE Prod_ID = ? AND Status = 'Aktiv'";
        try (java.sql.PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            return stmt.executeUpdate();
        }
    }

    /**
     * Deactivates a production position by setting status to 'Inaktiv'.
     * Positionen werden NIE gelöscht, stattdessen wird Status deaktiviert.
     * @param conn Database connection
     * @param produktionspositionId production position ID
     */
    public void delete(java.sql.Connection conn, long produktionspositionId) throws java.sql.SQLException {
        // The row is kept and only its Status changes; the WHERE clause does not check the current
        // Status, only the id.
        String sql = "UPDATE Tabelle_Produktionsposition SET Status = 'Inaktiv' WHERE Produktionsposition_ID = ?";
        try (java.sql.PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, produktionspositionId);
            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new java.sql.SQLException("Keine Produktionsposition mit ID " + produktionspositionId + " gefunden");
            }
        }
    }

    /**
     * Findet alle aktiven Positionen mit Gebinde und Menge für einen Auftrag.
     * 
     * @param conn Datenbankverbindung
     * @param auftragId Auftrags-ID
     * @return Liste von Maps mit Gebinde_ID und anzahlGebinde
     * @throws java.sql.SQLException bei SQL-Fehlern
     */
    public java.util.List<java.util.Map<String, Object>> findeGebindeUndMengeByAuftrag(java.sql.Connection conn, int auftragId) throws java.sql.SQLException {
        // Menge is returned under the alias anzahlGebinde; rows with NULL Menge or a Status other
        // than 'Aktiv' are excluded, and there is one row per position with no summing, so the
        // same Gebinde_ID can appear several times.
        String sql = "SELECT pp.Gebinde_ID, pp.Menge as anzahlGebinde " +
                     "FROM Tabelle_Produktion p " +
                     "JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                     "WHERE p.Auftrag_ID = ? " +
                     "AND pp.Menge IS NOT NULL " +
                     "AND pp.Status = 'Aktiv'";
        java.util.List<java.util.Map<String, Object>> results = new ArrayList<>();
        try (java.sql.PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, auftragId);
            try (java.sql.ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Each row becomes its own map keyed "Gebinde_ID" and "anzahlGebinde", both
                    // holding boxed Integer values.
                    java.util.Map<String, Object> row = new java.util.HashMap<>();
                    row.put("Gebinde_ID", rs.getInt("Gebinde_ID"));
                    row.put("anzahlGebinde", rs.getInt("anzahlGebinde"));
                    results.add(row);
                }
            }
        }
        return results;
    }

    private dto.ProduktionspositionDTO mapResultSetToDTO(java.sql.ResultSet rs) throws java.sql.SQLException {
        // getInt returns 0 for SQL NULL, so wasNull must be checked right after each read and
        // before the next getter; e.g. a NULL Menge becomes null instead of 0.
        Integer menge = rs.getInt("Menge");
        if (rs.wasNull()) menge = null;
        
        Integer verpackungseinheitId = rs.getInt("Verpackungseinheit_ID");
        if (rs.wasNull()) verpackungseinheitId = null;
        
        Integer anzVerpackungseinheit = rs.getInt("AnzVerpackungseinheit");
        if (rs.wasNull()) anzVerpackungseinheit = null;
        
        // Values are read by column name, so SELECT order does not matter, but the arguments must
        // follow the DTO constructor's positional order from position id through Status.
        return new dto.ProduktionspositionDTO(
            rs.getLong("Produktionsposition_ID"),
            rs.getLong("Prod_ID"),
            rs.getInt("Gebinde_ID"),
            menge,
            rs.getString("Menge_Typ"),
            verpackungseinheitId,
            anzVerpackungseinheit,
            rs.getString("AnzVerpackungseinheit_Typ"),
            rs.getString("Bemerkung"),
            rs.getString("Status")
        );
    }
}
