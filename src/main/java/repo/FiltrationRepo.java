/*
 * Maps rows of Tabelle_Filtration to FiltrationDTO objects and writes them back, with each read,
 * insert, update and delete of a row also handing the Staffel price entries to
 * ErpTransferStaffelSupport under the FILTRATION type. All SELECT finders share one column list
 * and one row mapper, and the ErpTransfer columns are read and bound by ErpTransferJdbc instead of
 * here. Every method takes its Connection from the caller and never opens or closes it, so
 * transaction boundaries belong to the caller. The release table _FiltrationFreigabe is only
 * cleared or joined here, never written.
 */
package repo;

import dto.ErpTransferStammdatenTyp;
import dto.FiltrationDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class FiltrationRepo {

    /**
     * Column list shared by the four SELECT finders; the text block strips its indentation and,
     * because the closing quotes follow the last name, adds no trailing newline, so it can be
     * concatenated between "SELECT " and " FROM". The ErpTransfer columns must stay in this list
     * because mapRow passes the same result set to ErpTransferJdbc.read.
     */
    private static final String SELECT_COLS =
            """
            Filtration_ID, Bezeichnung, Status, ProduktionsKonto_Filtration_Kategorie_ID, Icon_Pfad, ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, ErpTransferMwstId, ErpTransferMwstSatz, ErpTransferErfolgskonto, ErpTransferZusatztext, ErpTransferSyncStatus, ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus""";

    /**
     * Builds the DTO from the current row only, without Staffel prices; the result set must
     * already be positioned by next().
     */
    private static FiltrationDTO mapRow(ResultSet rs) throws SQLException {
        FiltrationDTO dto = new FiltrationDTO(
            rs.getInt("Filtration_ID"),
            rs.getString("Bezeichnung"),
            rs.getString("Status")
        );
        // getInt yields 0 for SQL NULL, so wasNull is checked right after it to tell a missing
        // category apart from ID 0. It has to come before readIconPfad, because wasNull only
        // reports the most recently read column.
        int kat = rs.getInt("ProduktionsKonto_Filtration_Kategorie_ID");
        dto.setProdIstFiltrationKategorieId(rs.wasNull() ? null : kat);
        dto.setIconPfad(readIconPfad(rs));
        ErpTransferJdbc.read(rs, dto);
        return dto;
    }

    /**
     * Mapping plus Laden der Staffelpreise.
     */
    private static FiltrationDTO mapRowWithStaffeln(Connection conn, ResultSet rs) throws SQLException {
        FiltrationDTO dto = mapRow(rs);
        // The Staffel load needs the ID from the already mapped row, so mapping has to happen
        // first.
        ErpTransferStaffelSupport.load(conn, ErpTransferStammdatenTyp.FILTRATION, dto.getFiltrationId(), dto);
        return dto;
    }

    /**
     * Schreibt {@code Icon_Pfad}. null / leer -> SQL NULL; sonst Text (getrimmt).
     */
    private static void setIconPfad(PreparedStatement stmt, int index, String iconPfad) throws SQLException {
        // For example, " icons/a.png " is stored as "icons/a.png", while "" or "   " is stored as
        // SQL NULL rather than an empty string.
        if (iconPfad == null || iconPfad.isBlank()) {
            stmt.setNull(index, Types.VARCHAR);
        } else {
            stmt.setString(index, iconPfad.trim());
        }
    }

    /** Liest den gespeicherten Icon-Pfad; SQL NULL oder leer -> null (kein Icon). */
    private static String readIconPfad(ResultSet rs) throws SQLException {
        String raw = rs.getString("Icon_Pfad");
        // A stored blank value is treated the same as NULL, so callers only ever see null or a
        // trimmed, non-empty path.
        if (rs.wasNull() || raw == null || raw.isBlank()) {
            return null;
        }
        return raw.trim();
    }

    /**
     * Findet eine Filtration anhand der ID (inkl. Staffelpreise).
     */
    public FiltrationDTO findById(Connection conn, int filtrationId) throws SQLException {
        String sql = "SELECT " + SELECT_COLS + " FROM Tabelle_Filtration WHERE Filtration_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, filtrationId);
            try (ResultSet rs = stmt.executeQuery()) {
                // With no matching row the method falls through and returns null instead of
                // throwing.
                if (rs.next()) {
                    return mapRowWithStaffeln(conn, rs);
                }
            }
        }
        return null;
    }

    /**
     * Findet eine Filtration anhand der Bezeichnung (eindeutig, inkl. Staffelpreise).
     */
    public FiltrationDTO findByBezeichnung(Connection conn, String bezeichnung) throws SQLException {
        // A null or blank name short-circuits to null without querying the database.
        if (bezeichnung == null || bezeichnung.isBlank()) {
            return null;
        }
        String sql = "SELECT " + SELECT_COLS + " FROM Tabelle_Filtration WHERE Bezeichnung = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The search value is trimmed, so " Kieselgur " matches a row stored as "Kieselgur",
            // whereas insert and existiertFiltration pass the name unchanged.
            stmt.setString(1, bezeichnung.trim());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Only the first row is mapped; any further rows with the same name are
                    // ignored.
                    return mapRowWithStaffeln(conn, rs);
                }
            }
        }
        return null;
    }

    /**
     * Findet alle Filtrationen (inkl. Staffelpreise).
     */
    public List<FiltrationDTO> findAll(Connection conn) throws SQLException {
        // Sorted by name; an empty table yields an empty list, not null.
        String sql = "SELECT " + SELECT_COLS + " FROM Tabelle_Filtration ORDER BY Bezeichnung";
        List<FiltrationDTO> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // The same connection is passed to the Staffel load while the outer result set is
                // still open.
                results.add(mapRowWithStaffeln(conn, rs));
            }
        }
        return results;
    }

    /**
     * Findet alle aktiven Filtrationen (inkl. Staffelpreise).
     */
    public List<FiltrationDTO> findAktive(Connection conn) throws SQLException {
        // Only rows whose Status is exactly 'Aktiv' are returned, which is also the value insert
        // uses as its default.
        String sql = "SELECT " + SELECT_COLS + " FROM Tabelle_Filtration WHERE Status = 'Aktiv' ORDER BY Bezeichnung";
        List<FiltrationDTO> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                results.add(mapRowWithStaffeln(conn, rs));
            }
        }
        return results;
    }

    /**
     * Fuegt eine neue Filtration ein.
     * 
     * @param dto Die einzufuegende Filtration
     * @return Die generierte ID
     */
    public int insert(Connection conn, FiltrationDTO dto) throws SQLException {
        // Fourteen placeholders: name, status, category and icon take positions 1 to 4, and the
        // ten ErpTransfer columns take 5 to 14 in the order listed here.
        String sql = "INSERT INTO Tabelle_Filtration "
                + "(Bezeichnung, Status, ProduktionsKonto_Filtration_Kategorie_ID, Icon_Pfad, "
                + "ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, ErpTransferMwstId, ErpTransferMwstSatz, "
                + "ErpTransferErfolgskonto, ErpTransferZusatztext, ErpTransferSyncStatus, "
                + "ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, dto.getBezeichnung());
            // A null status is stored as "Aktiv", so a new row appears in findAktive unless the
            // DTO sets another status.
            stmt.setString(2, dto.getStatus() != null ? dto.getStatus() : "Aktiv");
            // A null category is written as SQL NULL, mirroring the wasNull handling in mapRow.
            if (dto.getProdIstFiltrationKategorieId() != null) {
                stmt.setInt(3, dto.getProdIstFiltrationKategorieId());
            } else {
                stmt.setNull(3, Types.INTEGER);
            }
            setIconPfad(stmt, 4, dto.getIconPfad());
            // ErpTransferJdbc.bind fills the ErpTransfer placeholders starting at index 5.
            ErpTransferJdbc.bind(stmt, 5, dto);

            stmt.executeUpdate();

            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    int id = generatedKeys.getInt(1);
                    // The Staffel prices are saved only after the generated ID is known, because
                    // they are keyed by that ID.
                    ErpTransferStaffelSupport.save(conn, ErpTransferStammdatenTyp.FILTRATION, id, dto);
                    return id;
                } else {
                    // Reached if the driver returns no generated key; the row may already have
                    // been inserted by then.
                    throw new SQLException("Fehler beim Abrufen der generierten Filtration_ID");
                }
            }
        }
    }

    /**
     * Aktualisiert eine vorhandene Filtration.
     * 
     * @param dto Die zu aktualisierende Filtration (mit gesetzter filtrationId)
     */
    public void update(Connection conn, FiltrationDTO dto) throws SQLException {
        String sql = "UPDATE Tabelle_Filtration SET "
                + "Bezeichnung = ?, Status = ?, ProduktionsKonto_Filtration_Kategorie_ID = ?, Icon_Pfad = ?, "
                + "ErpTransferArtikelNr = ?, ErpTransferEinheit = ?, ErpTransferPreis = ?, ErpTransferMwstId = ?, "
                + "ErpTransferMwstSatz = ?, ErpTransferErfolgskonto = ?, ErpTransferZusatztext = ?, "
                + "ErpTransferSyncStatus = ?, ErpTransferRechnungsbezeichnung = ?, ErpTransferMengenPreisModus = ? "
                + "WHERE Filtration_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, dto.getBezeichnung());
            // Unlike insert, a null status is not replaced and is written as given.
            stmt.setString(2, dto.getStatus());
            if (dto.getProdIstFiltrationKategorieId() != null) {
                stmt.setInt(3, dto.getProdIstFiltrationKategorieId());
            } else {
                stmt.setNull(3, Types.INTEGER);
            }
            setIconPfad(stmt, 4, dto.getIconPfad());
            ErpTransferJdbc.bind(stmt, 5, dto);
            // The WHERE placeholder sits at 15, after the 4 own columns and the 10 ErpTransfer
            // columns bound from index 5.
            stmt.setInt(15, dto.getFiltrationId());

            int affectedRows = stmt.executeUpdate();
            // An unknown ID raises an exception before any Staffel prices are saved.
            if (affectedRows == 0) {
                throw new SQLException("Keine Verarbeitung mit ID " + dto.getFiltrationId() + " gefunden");
            }
            // Staffel prices are written under the existing ID only after the row update
            // succeeded.
            ErpTransferStaffelSupport.save(conn, ErpTransferStammdatenTyp.FILTRATION, dto.getFiltrationId(), dto);
        }
    }

    /**
     * Loescht eine Filtration nach ID.
     */
    public void delete(Connection conn, int filtrationId) throws SQLException {
        // Staffel entries are removed first, so none remain under the ID once the row is gone;
        // this happens even if the row itself turns out not to exist.
        ErpTransferStaffelSupport.delete(conn, ErpTransferStammdatenTyp.FILTRATION, filtrationId);
        String sql = "DELETE FROM Tabelle_Filtration WHERE Filtration_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, filtrationId);
            // A missing ID is reported as an exception rather than silently ignored.
            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Keine Verarbeitung mit ID " + filtrationId + " gefunden");
            }
        }
    }

    /**
     * Prueft, ob eine Filtration mit der angegebenen Bezeichnung bereits existiert.
     * 
     * @param bezeichnung Die Bezeichnung zum Suchen
     * @return true, falls die Filtration bereits existiert
     */
    public boolean existiertFiltration(Connection conn, String bezeichnung) throws SQLException {
        String sql = "SELECT COUNT(*) FROM Tabelle_Filtration WHERE Bezeichnung = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The name is compared exactly as passed, without trimming.
            stmt.setString(1, bezeichnung);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // COUNT(*) always returns one row, so the result is true when at least one row
                    // has this name.
                    return rs.getInt(1) > 0;
                }
            }
        }
        return false;
    }

    /**
     * Loescht alle Freigaben einer bestimmten Filtration.
     * 
     * @param filtrationId Die ID der Filtration, deren Freigaben geloescht werden sollen
     */
    public void loescheFreigaben(Connection conn, int filtrationId) throws SQLException {
        String sql = "DELETE FROM _FiltrationFreigabe WHERE Filtration_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, filtrationId);
            // The number of deleted rows is not checked, so a Filtration without releases is not
            // an error.
            stmt.executeUpdate();
        }
    }

    /**
     * Findet alle fuer einen Rohstoff zugelassenen Filtrationen.
     * 
     * @param produktArt Die Rohstoff-Art zum Suchen
     * @return Liste mit allen zugelassenen Filtrationen
     */
    public List<String> findZulaessigeFiltrationByRohstoff(Connection conn, String produktArt) throws SQLException {
        // Walks from the raw material, found by its name, through the release table to the
        // Filtration, keeping only releases marked Zulaessig, and orders the result by Filtration
        // ID rather than by name.
        String sql = "SELECT v.Bezeichnung FROM Tabelle_Filtration v "
                + "INNER JOIN _FiltrationFreigabe vf ON v.Filtration_ID = vf.Filtration_ID "
                + "INNER JOIN Tabelle_Rohstoff a ON a.Rohstoff_ID = vf.Rohstoff_ID "
                + "WHERE a.Bezeichnung = ? AND vf.Zulaessig = TRUE "
                + "ORDER BY v.Filtration_ID";

        // Only the names are returned; an unknown raw material or one without releases gives an
        // empty list.
        List<String> result = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, produktArt);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getString("Bezeichnung"));
                }
            }
        }
        return result;
    }
}
