/*
 * Reads and writes rows of Tabelle_Verpackungseinheit over a JDBC connection the caller passes in.
 * This class neither opens nor closes that connection. Every read selects the shared SELECT_COLS
 * list and maps each row in mapResultSetToDTO. That method fills the base fields, lets
 * ErpTransferJdbc.read fill the ERP transfer fields, then loads the staffel data through
 * ErpTransferStaffelSupport on the same connection. Insert and update bind the six base columns
 * and let ErpTransferJdbc.bind fill parameters 7 onward. Only after the row statement succeeds do
 * they call ErpTransferStaffelSupport.save with the row's ID.
 */
package repo;

import dto.ErpTransferStammdatenTyp;
import dto.VerpackungseinheitDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Repository für Verpackungseinheit-Operationen
 */
public class VerpackungseinheitRepo {
    
    /**
     * Rows are read by column name, so order here is free, but every column mapResultSetToDTO
     * reads by name must appear in this list or the getter throws SQLException.
     */
    private static final String SELECT_COLS =
            "Verpackungseinheit_ID, Bezeichnung, Einheit, Menge, Sortierung, Status, Icon_Pfad, ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, ErpTransferMwstId, ErpTransferMwstSatz, ErpTransferErfolgskonto, ErpTransferZusatztext, ErpTransferSyncStatus, ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus";

    /**
     * Findet eine Verpackungseinheit anhand ihrer ID
     */
    public VerpackungseinheitDTO findById(Connection conn, int verpackungseinheitId) throws SQLException {
        String sql = "SELECT " + SELECT_COLS + " FROM Tabelle_Verpackungseinheit WHERE Verpackungseinheit_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, verpackungseinheitId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Only the first matching row is mapped; if no row matches, control falls
                    // through to the null return.
                    return mapResultSetToDTO(conn, rs);
                }
            }
        }
        // null signals that no row has this ID, so callers must check for it.
        return null;
    }
    
    /**
     * Findet alle Verpackungseinheiten
     */
    public List<VerpackungseinheitDTO> findAll(Connection conn) throws SQLException {
        // Bezeichnung breaks ties between rows with equal Sortierung.
        String sql = "SELECT " + SELECT_COLS + " FROM Tabelle_Verpackungseinheit ORDER BY Sortierung, Bezeichnung";
        List<VerpackungseinheitDTO> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // Mapping runs another staffel query per row while this ResultSet is still open,
                // so n rows cost n+1 queries and the connection must allow a second statement
                // during iteration.
                results.add(mapResultSetToDTO(conn, rs));
            }
        }
        return results;
    }
    
    /**
     * Findet alle aktiven Verpackungseinheiten
     */
    public List<VerpackungseinheitDTO> findAktive(Connection conn) throws SQLException {
        // Compares against the literal 'Aktiv', the same value insert writes when the DTO has no
        // status.
        String sql = "SELECT " + SELECT_COLS + " FROM Tabelle_Verpackungseinheit WHERE Status = 'Aktiv' ORDER BY Sortierung, Bezeichnung";
        List<VerpackungseinheitDTO> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                results.add(mapResultSetToDTO(conn, rs));
            }
        }
        return results;
    }
    
    /**
     * Speichert eine neue Verpackungseinheit und gibt die generierte ID zurück
     */
    public int insert(Connection conn, VerpackungseinheitDTO dto) throws SQLException {
        String sql = "INSERT INTO Tabelle_Verpackungseinheit (Bezeichnung, Einheit, Menge, Sortierung, Status, Icon_Pfad, ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, ErpTransferMwstId, ErpTransferMwstSatz, ErpTransferErfolgskonto, ErpTransferZusatztext, ErpTransferSyncStatus, ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        // RETURN_GENERATED_KEYS is needed to read the new Verpackungseinheit_ID that the staffel
        // save below is keyed on.
        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, dto.getBezeichnung());
            stmt.setString(2, dto.getEinheit());
            if (dto.getMenge() != null) {
                stmt.setInt(3, dto.getMenge());
            } else {
                // A null Menge is stored as SQL NULL, and mapResultSetToDTO turns it back into
                // null via wasNull.
                stmt.setNull(3, Types.INTEGER);
            }
            stmt.setInt(4, dto.getSortierung());
            // Only insert defaults a null status to "Aktiv"; update writes a null status
            // unchanged.
            stmt.setString(5, dto.getStatus() != null ? dto.getStatus() : "Aktiv");
            setIconPfad(stmt, 6, dto.getIconPfad());
            // bind must fill exactly the ten ERP placeholders 7 through 16; update relies on the
            // same count, because it binds its WHERE ID at index 17.
            ErpTransferJdbc.bind(stmt, 7, dto);
            
            stmt.executeUpdate();
            
            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    int id = generatedKeys.getInt(1);
                    // Staffel data is saved only after the main row exists, using its new ID. If
                    // that save throws, the inserted row stays unless the caller's transaction is
                    // rolled back.
                    ErpTransferStaffelSupport.save(conn, ErpTransferStammdatenTyp.VERPACKUNG, id, dto);
                    return id;
                } else {
                    // Without a generated key there is no ID to return or to save staffel data
                    // under, so the insert is reported as failed.
                    throw new SQLException("Fehler beim Abrufen der generierten Verpackungseinheit_ID");
                }
            }
        }
    }
    
    /**
     * Aktualisiert eine bestehende Verpackungseinheit
     */
    public void update(Connection conn, VerpackungseinheitDTO dto) throws SQLException {
        String sql = "UPDATE Tabelle_Verpackungseinheit SET Bezeichnung = ?, Einheit = ?, Menge = ?, Sortierung = ?, Status = ?, Icon_Pfad = ?, ErpTransferArtikelNr = ?, ErpTransferEinheit = ?, ErpTransferPreis = ?, ErpTransferMwstId = ?, ErpTransferMwstSatz = ?, ErpTransferErfolgskonto = ?, ErpTransferZusatztext = ?, ErpTransferSyncStatus = ?, ErpTransferRechnungsbezeichnung = ?, ErpTransferMengenPreisModus = ? WHERE Verpackungseinheit_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, dto.getBezeichnung());
            stmt.setString(2, dto.getEinheit());
            if (dto.getMenge() != null) {
                stmt.setInt(3, dto.getMenge());
            } else {
                stmt.setNull(3, Types.INTEGER);
            }
            stmt.setInt(4, dto.getSortierung());
            stmt.setString(5, dto.getStatus());
            setIconPfad(stmt, 6, dto.getIconPfad());
            ErpTransferJdbc.bind(stmt, 7, dto);
            // Index 17 is the WHERE placeholder, directly after the ten ERP parameters starting at
            // 7.
            stmt.setInt(17, dto.getVerpackungseinheitId());
            
            int affectedRows = stmt.executeUpdate();
            // Zero affected rows means the ID does not exist; throwing here also keeps the staffel
            // save from running for a missing row.
            if (affectedRows == 0) {
                throw new SQLException("Keine Verpackungseinheit mit ID " + dto.getVerpackungseinheitId() + " gefunden");
            }
            ErpTransferStaffelSupport.save(conn, ErpTransferStammdatenTyp.VERPACKUNG, dto.getVerpackungseinheitId(), dto);
        }
    }
    
    /**
     * Mappt ein ResultSet-Row zu einem VerpackungseinheitDTO
     */
    private VerpackungseinheitDTO mapResultSetToDTO(Connection conn, ResultSet rs) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull right afterwards is what separates NULL from a
        // stored 0.
        Integer menge = rs.getInt("Menge");
        if (rs.wasNull()) {
            menge = null;
        }
        VerpackungseinheitDTO dto = new VerpackungseinheitDTO(
                rs.getInt("Verpackungseinheit_ID"),
                rs.getString("Bezeichnung"),
                rs.getString("Einheit"),
                menge,
                rs.getInt("Sortierung"),
                rs.getString("Status")
        );
        dto.setIconPfad(readIconPfad(rs));
        ErpTransferJdbc.read(rs, dto);
        // Runs once per mapped row, which is where the per-row extra query in findAll and
        // findAktive comes from.
        ErpTransferStaffelSupport.load(conn, ErpTransferStammdatenTyp.VERPACKUNG, dto.getVerpackungseinheitId(), dto);
        return dto;
    }

    private static void setIconPfad(PreparedStatement stmt, int index, String iconPfad) throws SQLException {
        // Null, empty and whitespace-only paths are stored as NULL; other values are trimmed, e.g.
        // " a.png " is stored as "a.png".
        if (iconPfad == null || iconPfad.isBlank()) {
            stmt.setNull(index, Types.VARCHAR);
        } else {
            stmt.setString(index, iconPfad.trim());
        }
    }

    private static String readIconPfad(ResultSet rs) throws SQLException {
        String icon = rs.getString("Icon_Pfad");
        // Reading applies the same normalization, so a blank or padded value written elsewhere
        // still comes back as null or trimmed.
        if (rs.wasNull() || icon == null || icon.isBlank()) {
            return null;
        }
        return icon.trim();
    }
}
