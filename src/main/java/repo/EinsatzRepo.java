/*
 * Reads and writes rows of Tabelle_Einsatz, each linking one Prod_ID to one Herkunft_ID, over a
 * connection the caller owns. The finders share mapResultSetToDTO to build EinsatzDTO objects, and
 * the existence checks count matching rows. existiertEinsatzByCharge first resolves a Los through
 * LosRepo and then reuses the production check. findLosIdsByAuftrag reads Tabelle_Los and
 * Tabelle_Produktion instead of this table.
 */
package repo;

import dto.EinsatzDTO;
import dto.LosDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class EinsatzRepo {

    /**
     * Returns null when no row has this id.
     */
    public EinsatzDTO findById(Connection conn, long einsatzId) throws SQLException {
        String sql = "SELECT Einsatz_ID, Prod_ID, Herkunft_ID FROM Tabelle_Einsatz WHERE Einsatz_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, einsatzId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return mapResultSetToDTO(rs);
            }
        }
        return null;
    }

    public List<EinsatzDTO> findByProduktion(Connection conn, long prodId) throws SQLException {
        // Rows come back in Einsatz_ID order. A prodId with no rows gives an empty list, not null.
        String sql = "SELECT Einsatz_ID, Prod_ID, Herkunft_ID FROM Tabelle_Einsatz WHERE Prod_ID = ? ORDER BY Einsatz_ID";
        List<EinsatzDTO> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) results.add(mapResultSetToDTO(rs));
            }
        }
        return results;
    }

    public List<EinsatzDTO> findByHerkunft(Connection conn, int herkunftId) throws SQLException {
        // Herkunft_ID is bound as int here, while findProdIdByHerkunftId binds it as long.
        String sql = "SELECT Einsatz_ID, Prod_ID, Herkunft_ID FROM Tabelle_Einsatz WHERE Herkunft_ID = ? ORDER BY Einsatz_ID";
        List<EinsatzDTO> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, herkunftId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) results.add(mapResultSetToDTO(rs));
            }
        }
        return results;
    }

    public List<EinsatzDTO> findBySorte(Connection conn, String sorte) throws SQLException {
        // The inner join drops Einsatz rows whose Herkunft_ID has no row in Tabelle_Herkunft.
        // sorte is bound unchanged, without trimming, so it must match the stored Sorte value as
        // the database compares it.
        String sql = "SELECT e.Einsatz_ID, e.Prod_ID, e.Herkunft_ID FROM Tabelle_Einsatz e " +
                     "INNER JOIN Tabelle_Herkunft h ON e.Herkunft_ID = h.Herkunft_ID " +
                     "WHERE h.Sorte = ? ORDER BY e.Einsatz_ID";
        List<EinsatzDTO> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, sorte);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) results.add(mapResultSetToDTO(rs));
            }
        }
        return results;
    }

    public List<String> findLosIdsByAuftrag(Connection conn, int auftragId) throws SQLException {
        // Collects the Los_ID of every Los whose production belongs to the given Auftrag_ID. There
        // is no ORDER BY, so the database decides the order.
        String sql = "SELECT c.Los_ID FROM Tabelle_Los c " +
                     "JOIN Tabelle_Produktion p ON c.Prod_ID = p.Prod_ID " +
                     "WHERE p.Auftrag_ID = ?";
        List<String> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, auftragId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) results.add(rs.getString("Los_ID"));
            }
        }
        return results;
    }

    public long insert(Connection conn, EinsatzDTO dto) throws SQLException {
        // Only the two link columns are written, and Einsatz_ID is read back as a generated key.
        String sql = "INSERT INTO Tabelle_Einsatz (Prod_ID, Herkunft_ID) VALUES (?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setLong(1, dto.getProdId());
            stmt.setInt(2, dto.getHerkunftId());
            stmt.executeUpdate();
            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                // Unlike BenutzerRepo.insert, a missing key raises an SQLException instead of
                // returning -1. The new id is returned but not stored in dto.
                if (generatedKeys.next()) return generatedKeys.getLong(1);
                throw new SQLException("Fehler beim Abrufen der generierten Einsatz_ID");
            }
        }
    }

    public void deleteByProduktion(Connection conn, long prodId) throws SQLException {
        // Removes every link of this production at once, whatever its Herkunft.
        String sql = "DELETE FROM Tabelle_Einsatz WHERE Prod_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            stmt.executeUpdate();
        }
    }

    /**
     * Verknüpfte Produktion zu einer Quellen-Herkunft ({@code Tabelle_Einsatz.Herkunft_ID}).
     */
    public Long findProdIdByHerkunftId(Connection conn, long herkunftId) throws SQLException {
        // If several rows share this Herkunft, LIMIT 1 without ORDER BY returns whichever one the
        // database picks.
        String sql = "SELECT Prod_ID FROM Tabelle_Einsatz WHERE Herkunft_ID = ? LIMIT 1";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, herkunftId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                long prodId = rs.getLong("Prod_ID");
                // getLong reports SQL NULL as 0, so wasNull is checked to return null instead of
                // 0. Null is also returned when no row exists.
                return rs.wasNull() ? null : prodId;
            }
        }
    }

    /**
     * Prüft, ob bereits ein Einsatz zwischen der angegebenen Produktion und Herkunft existiert.
     */
    public boolean existiertEinsatz(Connection conn, long prodId, int herkunftId) throws SQLException {
        // COUNT(*) yields one row even when nothing matches, so the result is true exactly when at
        // least one link for this production and Herkunft pair exists.
        String sql = "SELECT COUNT(*) FROM Tabelle_Einsatz WHERE Prod_ID = ? AND Herkunft_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            stmt.setInt(2, herkunftId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                }
            }
        }
        return false;
    }

    /**
     * Prüft, ob für die angegebene Produktion bereits ein Einsatz hinterlegt ist
     * (d. h. mindestens ein Eintrag in {@code Tabelle_Einsatz} ohne Restriktion auf eine bestimmte Herkunft).
     */
    public boolean existiertEinsatzByProduktion(Connection conn, long prodId) throws SQLException {
        // Same counting check as existiertEinsatz, but any Herkunft counts.
        String sql = "SELECT COUNT(*) FROM Tabelle_Einsatz WHERE Prod_ID = ?";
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

    private EinsatzDTO mapResultSetToDTO(ResultSet rs) throws SQLException {
        // Einsatz_ID becomes null when the column is NULL. Prod_ID and Herkunft_ID are read as
        // primitives, so a NULL there arrives as 0.
        Long einsatzId = rs.getLong("Einsatz_ID");
        if (rs.wasNull()) einsatzId = null;
        return new EinsatzDTO(einsatzId, rs.getLong("Prod_ID"), rs.getInt("Herkunft_ID"));
    }

    /**
     * Chargen-ID-Variante von {@link #existiertEinsatzByProduktion(Connection, long)}:
     * Lookup der Charge, anschliessend Prüfung wie bei der Produktions-ID.
     *
     * @param losId Chargen-ID (String)
     * @return {@code true}, wenn ein Einsatz für die zur Charge gehörende Produktion existiert
     */
    public boolean existiertEinsatzByCharge(Connection conn, String losId) throws SQLException {
        // A null or blank id returns false without any query.
        if (losId == null || losId.isBlank()) {
            return false;
        }
        // The id is trimmed before the lookup. A new LosRepo is created on each call and works on
        // the same connection.
        LosDTO los = new LosRepo().findById(conn, losId.trim());
        if (los == null) {
            return false; // unbekannte Charge → kein Einsatz
        }
        // True means the production of this Los has at least one Einsatz row, with any Herkunft.
        return existiertEinsatzByProduktion(conn, los.getProdId());
    }
}
