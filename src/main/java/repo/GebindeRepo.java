/*
 * Reads and writes rows of Tabelle_Gebinde over a JDBC Connection that the caller passes to every
 * method and that the methods here do not close. Every row read goes through mapResultSetToDTO,
 * which turns nullable columns into nulls and then has ErpTransferJdbc and
 * ErpTransferStaffelSupport fill the ERP fields. insert and update bind the same ten ERP columns
 * and store the Staffel data only after the main row is written. Deletion and merging are limited
 * to Gebinde whose trimmed Status is "temporaer", and no method here commits, so grouping the
 * steps of a merge into one transaction is up to the caller.
 */
package repo;

import dto.ErpTransferStammdatenTyp;
import dto.GebindeDTO;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GebindeRepo {

    /**
     * Column list shared by all four finders so that mapResultSetToDTO can read the same labels
     * from each result; a column added here is only carried into the DTO if the mapping reads it
     * as well.
     */
    private static final String GEBINDE_SELECT_COLS =
            "Gebinde_ID, Bezeichnung, Einheit, Menge, Preis, Verpackungseinheit_ID, Kategorie_ID, Sortierung, Status, Icon_Pfad, "
                    + "ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, ErpTransferMwstId, ErpTransferMwstSatz, "
                    + "ErpTransferErfolgskonto, ErpTransferZusatztext, ErpTransferSyncStatus, "
                    + "ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus";

    /**
     * @param conn bestehende Verbindung
     * @param gebindeId Gebinde_ID
     * @return DTO oder null wenn nicht gefunden
     */
    public GebindeDTO findById(Connection conn, int gebindeId) throws SQLException {
        String sql = "SELECT " + GEBINDE_SELECT_COLS + " FROM Tabelle_Gebinde WHERE Gebinde_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, gebindeId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Only the first matching row is mapped; an unknown ID falls through to null,
                    // which fuehreTemporaereZusammen turns into an SQLException.
                    return mapResultSetToDTO(conn, rs);
                }
            }
        }
        return null;
    }

    /**
     * Lädt mehrere Gebinde in einem Query.
     *
     * @param conn bestehende Verbindung
     * @param gebindeIds IDs der benötigten Gebinde
     * @return Map Gebinde_ID → Gebinde
     */
    public Map<Integer, GebindeDTO> findByIds(Connection conn, Collection<Integer> gebindeIds) throws SQLException {
        Map<Integer, GebindeDTO> result = new HashMap<>();
        // A null or empty collection gives an empty map without touching the database.
        if (gebindeIds == null || gebindeIds.isEmpty()) {
            return result;
        }

        // Null and non-positive IDs are dropped, e.g. [3, null, 0, 7] leaves [3, 7]; if nothing
        // survives, no query is sent, because an empty IN () list is not valid SQL.
        List<Integer> ids = new ArrayList<>();
        for (Integer id : gebindeIds) {
            if (id != null && id > 0) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return result;
        }

        // One placeholder per surviving ID, so [3, 7] builds "?, ?"; the IDs themselves are bound
        // as parameters and never concatenated into the SQL.
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) placeholders.append(", ");
            placeholders.append("?");
        }

        String sql = "SELECT " + GEBINDE_SELECT_COLS
                + " FROM Tabelle_Gebinde WHERE Gebinde_ID IN (" + placeholders + ")";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < ids.size(); i++) {
                // JDBC parameter indexes start at 1, hence i + 1 for list position i.
                stmt.setInt(i + 1, ids.get(i));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    GebindeDTO dto = mapResultSetToDTO(conn, rs);
                    // The map is keyed by Gebinde_ID, so IDs without a row are simply absent
                    // rather than mapped to null.
                    result.put(dto.getGebindeId(), dto);
                }
            }
        }
        return result;
    }

    /**
     * Lädt alle Gebinde (aktiv und inaktiv), sortiert nach Sortierung und Bezeichnung.
     * 
     * @param conn Datenbankverbindung
     * @return Liste aller Gebinde-DTOs (sortiert)
     * @throws SQLException wenn ein Datenbankfehler auftritt
     */
    public List<GebindeDTO> findAll(Connection conn) throws SQLException {
        // No Status filter, so temporary and inactive Gebinde are included.
        String sql = "SELECT " + GEBINDE_SELECT_COLS
                + " FROM Tabelle_Gebinde ORDER BY Sortierung, Bezeichnung";

        List<GebindeDTO> results = new ArrayList<>();

        // Statement and result set share one try so both are closed even when mapping throws.
        try (PreparedStatement stmt = conn.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                // Each mapped row also loads its Staffel data over the same connection while this
                // result set is still open.
                results.add(mapResultSetToDTO(conn, rs));
            }
        }

        return results;
    }

    /**
     * Lädt alle aktiven Gebinde, sortiert nach Sortierung und Bezeichnung.
     * 
     * @param conn Datenbankverbindung
     * @return Liste aller aktiven Gebinde-DTOs (sortiert)
     * @throws SQLException wenn ein Datenbankfehler auftritt
     */
    public List<GebindeDTO> findAktive(Connection conn) throws SQLException {
        // Status must equal 'Aktiv' exactly; "temporaer" and "Inaktiv" rows are left out.
        String sql = "SELECT " + GEBINDE_SELECT_COLS
                + " FROM Tabelle_Gebinde WHERE Status = 'Aktiv' ORDER BY Sortierung, Bezeichnung";
        List<GebindeDTO> results = new ArrayList<>();

        try (PreparedStatement stmt = conn.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                results.add(mapResultSetToDTO(conn, rs));
            }
        }

        return results;
    }

    /**
     * @param conn bestehende Verbindung
     * @param dto Gebinde (gebindeId wird ignoriert / vom DB vergeben)
     * @return generierte Gebinde_ID
     */
    public int insert(Connection conn, GebindeDTO dto) throws SQLException {
        // Nineteen placeholders: indexes 1 to 9 are bound below, the ten ERP columns follow from
        // index 10 in exactly this column order.
        String sql = "INSERT INTO Tabelle_Gebinde (Bezeichnung, Einheit, Menge, Preis, "
                + "Verpackungseinheit_ID, Kategorie_ID, Sortierung, Status, Icon_Pfad, "
                + "ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, "
                + "ErpTransferMwstId, ErpTransferMwstSatz, ErpTransferErfolgskonto, "
                + "ErpTransferZusatztext, ErpTransferSyncStatus, ErpTransferRechnungsbezeichnung, "
                + "ErpTransferMengenPreisModus) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // RETURN_GENERATED_KEYS is what lets the database-assigned Gebinde_ID be read back after
        // the insert.
        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, dto.getBezeichnung());
            stmt.setString(2, dto.getEinheit());

            // Nullable wrappers go through setNull with a matching SQL type, because passing a
            // null Double or Integer to setDouble or setInt would throw a NullPointerException
            // while unboxing.
            if (dto.getMenge() != null) {
                stmt.setDouble(3, dto.getMenge());
            } else {
                stmt.setNull(3, Types.DOUBLE);
            }

            if (dto.getPreis() != null) {
                stmt.setBigDecimal(4, dto.getPreis());
            } else {
                stmt.setNull(4, Types.DECIMAL);
            }

            if (dto.getVerpackungseinheitId() != null) {
                stmt.setInt(5, dto.getVerpackungseinheitId());
            } else {
                stmt.setNull(5, Types.INTEGER);
            }

            if (dto.getKategorieId() != null) {
                stmt.setInt(6, dto.getKategorieId());
            } else {
                stmt.setNull(6, Types.INTEGER);
            }

            stmt.setInt(7, dto.getSortierung());

            // A null Status is stored as "Aktiv" on insert; update writes the DTO's Status as it
            // is.
            String status = dto.getStatus() != null ? dto.getStatus() : "Aktiv";
            stmt.setString(8, status);

            // A blank icon path is stored as NULL, otherwise it is trimmed, e.g. " a.png " becomes
            // "a.png".
            setIconPfad(stmt, 9, dto.getIconPfad());
            // ERP values start at index 10, right after Icon_Pfad at 9.
            ErpTransferJdbc.bind(stmt, 10, dto);

            stmt.executeUpdate();

            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    int id = generatedKeys.getInt(1);
                    // The Staffel data is saved only after the row exists because it is keyed by
                    // the new ID; when no key comes back, the SQLException leaves the already
                    // inserted row in place.
                    ErpTransferStaffelSupport.save(conn, ErpTransferStammdatenTyp.GEBINDE, id, dto);
                    return id;
                } else {
                    throw new SQLException("Fehler beim Abrufen der generierten Gebinde_ID");
                }
            }
        }
    }

    /**
     * @param conn bestehende Verbindung
     * @param dto Gebinde mit gesetzter Gebinde_ID
     */
    public void update(Connection conn, GebindeDTO dto) throws SQLException {
        // Same column order as insert, with Gebinde_ID as the twentieth parameter in the WHERE
        // clause.
        String sql = "UPDATE Tabelle_Gebinde SET Bezeichnung = ?, Einheit = ?, Menge = ?, "
                + "Preis = ?, Verpackungseinheit_ID = ?, Kategorie_ID = ?, Sortierung = ?, "
                + "Status = ?, Icon_Pfad = ?, "
                + "ErpTransferArtikelNr = ?, ErpTransferEinheit = ?, ErpTransferPreis = ?, "
                + "ErpTransferMwstId = ?, ErpTransferMwstSatz = ?, ErpTransferErfolgskonto = ?, "
                + "ErpTransferZusatztext = ?, ErpTransferSyncStatus = ?, ErpTransferRechnungsbezeichnung = ?, "
                + "ErpTransferMengenPreisModus = ? "
                + "WHERE Gebinde_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, dto.getBezeichnung());
            stmt.setString(2, dto.getEinheit());

            if (dto.getMenge() != null) {
                stmt.setDouble(3, dto.getMenge());
            } else {
                stmt.setNull(3, Types.DOUBLE);
            }

            if (dto.getPreis() != null) {
                stmt.setBigDecimal(4, dto.getPreis());
            } else {
                stmt.setNull(4, Types.DECIMAL);
            }

            if (dto.getVerpackungseinheitId() != null) {
                stmt.setInt(5, dto.getVerpackungseinheitId());
            } else {
                stmt.setNull(5, Types.INTEGER);
            }

            if (dto.getKategorieId() != null) {
                stmt.setInt(6, dto.getKategorieId());
            } else {
                stmt.setNull(6, Types.INTEGER);
            }

            stmt.setInt(7, dto.getSortierung());
            // Unlike insert, a null Status is written as NULL here.
            stmt.setString(8, dto.getStatus());
            setIconPfad(stmt, 9, dto.getIconPfad());
            ErpTransferJdbc.bind(stmt, 10, dto);
            // Index 20 because 9 plain columns and 10 ERP columns come before the WHERE parameter.
            stmt.setInt(20, dto.getGebindeId());

            int affectedRows = stmt.executeUpdate();

            // Zero affected rows means the ID does not exist; throwing before the Staffel save
            // keeps Staffel data from being written for a missing Gebinde.
            if (affectedRows == 0) {
                throw new SQLException("Kein Gebinde mit ID " + dto.getGebindeId() + " gefunden");
            }
            // The Staffel data is written again on every successful update, so it always follows
            // the DTO passed in.
            ErpTransferStaffelSupport.save(conn, ErpTransferStammdatenTyp.GEBINDE, dto.getGebindeId(), dto);
        }
    }

    /**
     * @param conn bestehende Verbindung
     * @param gebindeId zu löschende Gebinde_ID (muss temporär sein)
     * @return true wenn gelöscht
     */
    public boolean deleteTemporaerIfUnused(Connection conn, int gebindeId) throws SQLException {
        // Erst prüfen, ob das Gebinde temporär ist
        String checkStatusSql = "SELECT Status FROM Tabelle_Gebinde WHERE Gebinde_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(checkStatusSql)) {
            stmt.setInt(1, gebindeId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String status = rs.getString("Status");
                    // Status is trimmed before comparing, so "temporaer " still counts; a null or
                    // any other status returns false before the usage checks run.
                    if (status == null || !"temporaer".equals(status.trim())) {
                        return false; // Nicht temporär -> nicht löschen
                    }
                } else {
                    // An unknown ID returns false, the same result as a refused deletion.
                    return false; // Gebinde nicht gefunden
                }
            }
        }

        // Prüfen, ob das Gebinde in Tabelle_Produktionsposition verwendet wird
        String checkUsageSql = "SELECT COUNT(*) FROM Tabelle_Produktionsposition WHERE Gebinde_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(checkUsageSql)) {
            stmt.setInt(1, gebindeId);
            try (ResultSet rs = stmt.executeQuery()) {
                // Any production position that still uses the Gebinde blocks the deletion.
                if (rs.next() && rs.getInt(1) > 0) {
                    return false; // Gebinde wird noch verwendet -> nicht löschen
                }
            }
        }

        // Prüfen, ob das Gebinde in _GebindeFreigabe referenziert wird
        String checkFreigabeSql = "SELECT COUNT(*) FROM _GebindeFreigabe WHERE Gebinde_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(checkFreigabeSql)) {
            stmt.setInt(1, gebindeId);
            try (ResultSet rs = stmt.executeQuery()) {
                // Freigabe rows block deletion too, so deletion only goes ahead once the count
                // above found none for this ID.
                if (rs.next() && rs.getInt(1) > 0) {
                    return false; // Gebinde wird in _GebindeFreigabe referenziert -> nicht löschen
                }
            }
        }

        // Erst Verknüpfungen in _GebindeFreigabe löschen (falls vorhanden)
        String deleteFreigabeSql = "DELETE FROM _GebindeFreigabe WHERE Gebinde_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(deleteFreigabeSql)) {
            stmt.setInt(1, gebindeId);
            stmt.executeUpdate();
        }
        // Staffel data for this Gebinde is removed before the main row, while the ID still exists
        // in Tabelle_Gebinde.
        ErpTransferStaffelSupport.delete(conn, ErpTransferStammdatenTyp.GEBINDE, gebindeId);

        // Jetzt kann das temporäre Gebinde gelöscht werden
        String deleteSql = "DELETE FROM Tabelle_Gebinde WHERE Gebinde_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(deleteSql)) {
            stmt.setInt(1, gebindeId);
            int affectedRows = stmt.executeUpdate();
            // true only when the main row was actually removed by this statement.
            return affectedRows > 0;
        }
    }

    /**
     * Lädt alle zulässigen aktiven Gebinde für eine bestimmte Verarbeitung
     * 
     * @param conn Datenbankverbindung
     * @param haltbarkeit Bezeichnung der Verarbeitung
     * @return Liste der zulässigen Gebinde (sortiert)
     * @throws SQLException wenn ein Datenbankfehler auftritt
     */
    public List<String> findZulaessigeGebindeByVerarbeitung(Connection conn, String haltbarkeit) throws SQLException {
        // The parameter is compared with Tabelle_Verarbeitung.Bezeichnung; only active Gebinde
        // whose Freigabe has Zulaessig TRUE are returned, ordered by Sortierung alone.
        String sql = "SELECT g.Bezeichnung FROM Tabelle_Gebinde g " +
                "INNER JOIN _GebindeFreigabe gf ON g.Gebinde_ID = gf.Gebinde_ID " +
                "INNER JOIN Tabelle_Verarbeitung h ON h.Verarbeitung_ID = gf.Verarbeitung_ID " +
                "WHERE h.Bezeichnung = ? AND g.Status = 'Aktiv' AND gf.Zulaessig = TRUE " +
                "ORDER BY g.Sortierung";

        List<String> result = new ArrayList<>();

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, haltbarkeit);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Only the names are collected; a Gebinde appears once for each matching
                    // Verarbeitung row with that Bezeichnung.
                    result.add(rs.getString("Bezeichnung"));
                }
            }
        }

        return result;
    }

    /**
     * @param conn Datenbankverbindung
     * @param gebindeBezeichnung Bezeichnung des Gebindes
     * @return true wenn Gebinde existiert und eine Verpackungseinheit zugewiesen hat
     */
    public boolean hatVerpackungseinheit(Connection conn, String gebindeBezeichnung) throws SQLException {
        // Looks the Gebinde up by Bezeichnung, not by ID; any matching row with a
        // Verpackungseinheit is enough, and the Gebinde's Status is not checked.
        String sql = "SELECT g.Verpackungseinheit_ID FROM Tabelle_Gebinde g " +
                "WHERE g.Bezeichnung = ? AND g.Verpackungseinheit_ID IS NOT NULL";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, gebindeBezeichnung);

            try (ResultSet rs = stmt.executeQuery()) {
                // Whether a first row exists is itself the answer.
                return rs.next();
            }
        }
    }

    /**
     * @param conn Datenbankverbindung
     * @param gebindeBezeichnung Bezeichnung des Gebindes
     * @param verpackungseinheitBezeichnung Bezeichnung der Verpackungseinheit
     * @return true wenn die Verpackungseinheit dem Gebinde zugewiesen ist, sonst false
     */
    public boolean hatVerpackungseinheit(Connection conn, String gebindeBezeichnung, String verpackungseinheitBezeichnung)
            throws SQLException {
        // Both names must match and the Verpackungseinheit must be 'Aktiv'; the Gebinde's own
        // Status is not checked here.
        String sql = "SELECT v.Bezeichnung FROM Tabelle_Gebinde g " +
                "INNER JOIN Tabelle_Verpackungseinheit v ON g.Verpackungseinheit_ID = v.Verpackungseinheit_ID " +
                "WHERE g.Bezeichnung = ? AND v.Bezeichnung = ? AND v.Status = 'Aktiv'";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, gebindeBezeichnung);
            stmt.setString(2, verpackungseinheitBezeichnung);

            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * @param conn Datenbankverbindung
     * @return true wenn Gebinde bereits initialisiert sind
     * @throws SQLException wenn ein Datenbankfehler auftritt
     */
    public boolean areGebindeInitialized(Connection conn) throws SQLException {
        // Prüfe ob mindestens ein aktives Gebinde existiert
        String checkGebindeSql = "SELECT COUNT(*) FROM Tabelle_Gebinde WHERE Status = 'Aktiv'";

        try (PreparedStatement stmt = conn.prepareStatement(checkGebindeSql);
                ResultSet rs = stmt.executeQuery()) {

            // COUNT(*) yields one row even on an empty table, so a zero count is what signals that
            // no active Gebinde exists.
            if (rs.next() && rs.getInt(1) == 0) {
                return false; // Keine aktiven Gebinde vorhanden
            }
        }

        // Prüfe ob mindestens eine zulässige _GebindeFreigabe-Verknüpfung existiert
        String checkGebindeFreigabeSql = "SELECT COUNT(*) FROM _GebindeFreigabe gf "
                + "INNER JOIN Tabelle_Gebinde g ON g.Gebinde_ID = gf.Gebinde_ID "
                + "INNER JOIN Tabelle_Verarbeitung h ON h.Verarbeitung_ID = gf.Verarbeitung_ID "
                + "WHERE g.Status = 'Aktiv' AND gf.Zulaessig = TRUE";

        // Joining Tabelle_Verarbeitung means Freigaben whose Verarbeitung_ID has no matching row
        // do not count.
        try (PreparedStatement stmt = conn.prepareStatement(checkGebindeFreigabeSql);
                ResultSet rs = stmt.executeQuery()) {

            if (rs.next() && rs.getInt(1) == 0) {
                return false; // Keine _GebindeFreigabe-Verknüpfungen vorhanden
            }
        }

        // Reached only when both counts were non-zero.
        return true; // Beide Bedingungen erfüllt
    }

    /**
     * Nur für Gebinde mit {@code Status = temporaer}. Überträgt Freigaben, Produktionspositionen und
     * Auftragspositionen der Quellen auf das Ziel; gleiche Produktion/Gebinde bzw. Auftrag/Gebinde mit
     * gleichem Status werden in der Zielzeile addiert, die Quellzeile wird auf Status {@code Inaktiv}
     * gesetzt. Danach werden die Quell-Gebinde gelöscht.
     *
     * @param conn Verbindung
     * @param zielGebindeId bleibende Gebinde_ID
     * @param quellGebindeIds IDs der zu entfernenden Quell-Gebinde (ohne Ziel)
     * @param ggfNeueBezeichnung optional zusätzlich setzen
     * @return Anzahl der entfernten Quell-Gebinde
     * @throws SQLException bei DB-Fehlern
     * @throws IllegalArgumentException bei ungültigen Eingaben
     */
    public int fuehreTemporaereZusammen(Connection conn, int zielGebindeId, List<Integer> quellGebindeIds,
            String ggfNeueBezeichnung) throws SQLException {
        // An empty source list is rejected before anything is read or written.
        if (quellGebindeIds == null || quellGebindeIds.isEmpty()) {
            throw new IllegalArgumentException("Mindestens ein Quell-Gebinde ist erforderlich");
        }

        // The target is loaded and checked once, before any source is touched, using the same
        // trimmed "temporaer" test as deleteTemporaerIfUnused.
        GebindeDTO ziel = findById(conn, zielGebindeId);
        if (ziel == null) {
            throw new SQLException("Ziel-Gebinde ID " + zielGebindeId + " nicht gefunden");
        }
        if (ziel.getStatus() == null || !"temporaer".equals(ziel.getStatus().trim())) {
            throw new SQLException("Zusammenführen nur für benutzerdefinierte (temporäre) Gebinde erlaubt");
        }

        for (Integer quellId : quellGebindeIds) {
            // Null entries and the target's own ID are skipped; the Integer is unboxed, so IDs are
            // compared by value.
            if (quellId == null || quellId == zielGebindeId) {
                continue;
            }
            // Each source is checked just before it is merged, so an error on a later source comes
            // after earlier sources were already moved and deleted on this connection unless the
            // caller rolls back.
            GebindeDTO quelle = findById(conn, quellId);
            if (quelle == null) {
                throw new SQLException("Quell-Gebinde ID " + quellId + " nicht gefunden");
            }
            if (quelle.getStatus() == null || !"temporaer".equals(quelle.getStatus().trim())) {
                throw new SQLException("Quell-Gebinde «" + quelle.getBezeichnung()
                        + "» ist nicht temporär und kann nicht zusammengeführt werden");
            }

            // References move first, then empty target fields are filled, then the source is
            // deleted, so nothing here still points at the source ID when its row is removed.
            uebertrageReferenzenAufZiel(conn, quellId, zielGebindeId);
            ergaenzeZielMetadatenAusQuelle(conn, zielGebindeId, quelle);
            loescheGebindeNachUmhaengen(conn, quellId);
        }

        // A blank new name is ignored; otherwise it is trimmed and compared with the name the
        // target had before the loop.
        if (ggfNeueBezeichnung != null && !ggfNeueBezeichnung.isBlank()) {
            String neu = ggfNeueBezeichnung.trim();
            if (!neu.equals(ziel.getBezeichnung())) {
                // The target is reloaded so that update writes the fields filled in from the
                // sources instead of the older copy loaded at the start.
                GebindeDTO aktualisiert = findById(conn, zielGebindeId);
                if (aktualisiert != null) {
                    aktualisiert.setBezeichnung(neu);
                    update(conn, aktualisiert);
                }
            }
        }

        // Counts the non-null entries that differ from the target, e.g. [5, null, 9, target] gives
        // 2.
        return (int) quellGebindeIds.stream().filter(id -> id != null && id != zielGebindeId).count();
    }

    /**
     * Moves everything that references quellId onto zielId: Freigaben first, then production
     * positions, then order positions.
     */
    private void uebertrageReferenzenAufZiel(Connection conn, int quellId, int zielId) throws SQLException {
        // Freigaben: nur kopieren, was für das Ziel noch nicht existiert
        String copyFreigabe = "INSERT INTO _GebindeFreigabe (Verarbeitung_ID, Gebinde_ID, Zulaessig) "
                + "SELECT f.Verarbeitung_ID, ?, f.Zulaessig FROM _GebindeFreigabe f WHERE f.Gebinde_ID = ? "
                + "AND NOT EXISTS (  SELECT 1 FROM _GebindeFreigabe z   WHERE z.Verarbeitung_ID = f.Verarbeitung_ID AND z.Gebinde_ID = ?)";
        // Example: if the source has Freigaben for Verarbeitung 1 and 2 and the target already has
        // 2, only 1 is copied and the target keeps its own Zulaessig value for 2.
        try (PreparedStatement ps = conn.prepareStatement(copyFreigabe)) {
            ps.setInt(1, zielId);
            ps.setInt(2, quellId);
            ps.setInt(3, zielId);
            ps.executeUpdate();
        }
        // All source Freigaben are then removed, including those skipped because the target
        // already had an entry.
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM _GebindeFreigabe WHERE Gebinde_ID = ?")) {
            ps.setInt(1, quellId);
            ps.executeUpdate();
        }

        mergeProduktionspositionen(conn, quellId, zielId);
        mergeAuftragspositionen(conn, quellId, zielId);
    }

    /** Gleiche Prod_ID + gleicher Status: Menge und ggf. AnzVerpackungseinheit addieren, Quellzeile Inaktiv. */
    private void mergeProduktionspositionen(Connection conn, int quellId, int zielId) throws SQLException {
        // Running sums per target row, so several sources paired with one target all add up.
        Map<Long, Double> mengeSumme = new HashMap<>();
        // Packaging counts are kept as Integer so that a sum of two NULLs can stay NULL.
        Map<Long, Integer> vpSumme = new HashMap<>();
        // Paare aus Quell- und Zielzeile innerhalb derselben Produktion mit gleichem Status
        String findKonflikt = "SELECT q.Produktionsposition_ID AS quell_pos, z.Produktionsposition_ID AS ziel_pos, "
                + "q.Menge AS quell_menge, z.Menge AS ziel_menge, q.AnzVerpackungseinheit AS quell_vp, z.AnzVerpackungseinheit AS ziel_vp "
                + "FROM Tabelle_Produktionsposition q INNER JOIN Tabelle_Produktionsposition z   ON z.Prod_ID = q.Prod_ID "
                + "AND z.Gebinde_ID = ? AND z.Status = q.Status WHERE q.Gebinde_ID = ?";

        // Each row pairs one source position with one target position in the same production and
        // with the same Status; source rows without such a partner do not appear here.
        try (PreparedStatement ps = conn.prepareStatement(findKonflikt)) {
            ps.setInt(1, zielId);
            ps.setInt(2, quellId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long zielPos = rs.getLong("ziel_pos");
                    long quellPos = rs.getLong("quell_pos");
                    // Example: target 10 paired with sources of 5 and 3 gives 15 after the first
                    // row and 18 after the second, because the second row starts from the stored
                    // 15.
                    double zielMenge = mengeSumme.containsKey(zielPos) ? mengeSumme.get(zielPos)
                            : nz(rs.getDouble("ziel_menge"));
                    // nz turns NaN into 0, and JDBC getDouble already returns 0 for SQL NULL, so a
                    // NULL quantity adds as 0.
                    double menge = zielMenge + nz(rs.getDouble("quell_menge"));
                    // The packaging count follows the same running total, but through
                    // addNullableInt so that NULL plus NULL stays NULL.
                    Object zielVp = vpSumme.containsKey(zielPos) ? vpSumme.get(zielPos) : rs.getObject("ziel_vp");
                    Integer vp = addNullableInt(zielVp, rs.getObject("quell_vp"));
                    mengeSumme.put(zielPos, menge);
                    vpSumme.put(zielPos, vp);

                    String upd = "UPDATE Tabelle_Produktionsposition SET Menge = ?, AnzVerpackungseinheit = ? "
                            + "WHERE Produktionsposition_ID = ?";
                    try (PreparedStatement ups = conn.prepareStatement(upd)) {
                        ups.setDouble(1, menge);
                        if (vp == null) {
                            ups.setNull(2, Types.INTEGER);
                        } else {
                            ups.setInt(2, vp);
                        }
                        ups.setLong(3, zielPos);
                        ups.executeUpdate();
                    }
                    // The paired source row is only set to Inaktiv, not deleted, so its own values
                    // remain in the table.
                    try (PreparedStatement del =
                            conn.prepareStatement("UPDATE Tabelle_Produktionsposition SET Status = 'Inaktiv' WHERE Produktionsposition_ID = ?")) {
                        del.setLong(1, quellPos);
                        del.executeUpdate();
                    }
                }
            }
        }

        // Finally every row still carrying the source ID, both the inactivated ones and those
        // without a partner, is switched to the target ID with its quantity and Status unchanged.
        try (PreparedStatement ps =
                conn.prepareStatement("UPDATE Tabelle_Produktionsposition SET Gebinde_ID = ? WHERE Gebinde_ID = ?")) {
            ps.setInt(1, zielId);
            ps.setInt(2, quellId);
            ps.executeUpdate();
        }
    }

    /**
     * Same merge scheme as for production positions, keyed on Auftrag_ID and summing AnzGebinde
     * only.
     */
    private void mergeAuftragspositionen(Connection conn, int quellId, int zielId) throws SQLException {
        // Running sums per target row, so several sources paired with one target all add up.
        Map<Long, Double> anzSumme = new HashMap<>();
        String findKonflikt =
                "SELECT q.Auftragsposition_ID AS quell_pos, z.Auftragsposition_ID AS ziel_pos, "
                        + "q.AnzGebinde AS quell_anz, z.AnzGebinde AS ziel_anz FROM Tabelle_Auftragsposition q "
                        + "INNER JOIN Tabelle_Auftragsposition z   ON z.Auftrag_ID = q.Auftrag_ID "
                        + "AND z.Gebinde_ID = ? AND z.Status = q.Status WHERE q.Gebinde_ID = ?";

        try (PreparedStatement ps = conn.prepareStatement(findKonflikt)) {
            ps.setInt(1, zielId);
            ps.setInt(2, quellId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long zielPos = rs.getLong("ziel_pos");
                    long quellPos = rs.getLong("quell_pos");
                    // Example: target AnzGebinde 4 with sources of 2 and 1 in the same order and
                    // status ends at 7.
                    double zielAnz = anzSumme.containsKey(zielPos) ? anzSumme.get(zielPos)
                            : nz(rs.getDouble("ziel_anz"));
                    double anz = zielAnz + nz(rs.getDouble("quell_anz"));
                    anzSumme.put(zielPos, anz);

                    try (PreparedStatement ups = conn.prepareStatement(
                            "UPDATE Tabelle_Auftragsposition SET AnzGebinde = ? WHERE Auftragsposition_ID = ?")) {
                        ups.setDouble(1, anz);
                        ups.setLong(2, zielPos);
                        ups.executeUpdate();
                    }
                    // The paired source position is set to Inaktiv rather than deleted.
                    try (PreparedStatement del =
                            conn.prepareStatement("UPDATE Tabelle_Auftragsposition SET Status = 'Inaktiv' WHERE Auftragsposition_ID = ?")) {
                        del.setLong(1, quellPos);
                        del.executeUpdate();
                    }
                }
            }
        }

        // All remaining source positions then move to the target ID unchanged.
        try (PreparedStatement ps =
                conn.prepareStatement("UPDATE Tabelle_Auftragsposition SET Gebinde_ID = ? WHERE Gebinde_ID = ?")) {
            ps.setInt(1, zielId);
            ps.setInt(2, quellId);
            ps.executeUpdate();
        }
    }

    /**
     * Fills only the target fields that are still empty from the source; with several sources the
     * first one that has a value wins, because later ones find the field already set.
     */
    private void ergaenzeZielMetadatenAusQuelle(Connection conn, int zielId, GebindeDTO quelle) throws SQLException {
        GebindeDTO ziel = findById(conn, zielId);
        if (ziel == null || quelle == null) {
            return;
        }
        boolean changed = false;
        if (ziel.getMenge() == null && quelle.getMenge() != null) {
            ziel.setMenge(quelle.getMenge());
            changed = true;
        }
        // A blank Einheit counts as empty, and a blank source Einheit is not copied.
        if ((ziel.getEinheit() == null || ziel.getEinheit().isBlank())
                && quelle.getEinheit() != null
                && !quelle.getEinheit().isBlank()) {
            ziel.setEinheit(quelle.getEinheit());
            changed = true;
        }
        if (ziel.getKategorieId() == null && quelle.getKategorieId() != null) {
            ziel.setKategorieId(quelle.getKategorieId());
            changed = true;
        }
        if (ziel.getVerpackungseinheitId() == null && quelle.getVerpackungseinheitId() != null) {
            ziel.setVerpackungseinheitId(quelle.getVerpackungseinheitId());
            changed = true;
        }
        if (ziel.getPreis() == null && quelle.getPreis() != null) {
            ziel.setPreis(quelle.getPreis());
            changed = true;
        }
        // The target is written only when something was filled in, and that update also saves its
        // Staffel data again.
        if (changed) {
            update(conn, ziel);
        }
    }

    /**
     * Removes Staffel data, then Freigaben, then the row itself, so the row is deleted last.
     */
    private void loescheGebindeNachUmhaengen(Connection conn, int gebindeId) throws SQLException {
        ErpTransferStaffelSupport.delete(conn, ErpTransferStammdatenTyp.GEBINDE, gebindeId);
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM _GebindeFreigabe WHERE Gebinde_ID = ?")) {
            ps.setInt(1, gebindeId);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM Tabelle_Gebinde WHERE Gebinde_ID = ?")) {
            ps.setInt(1, gebindeId);
            int n = ps.executeUpdate();
            // Zero deleted rows is treated as an error, because the source was checked to exist
            // just before.
            if (n == 0) {
                throw new SQLException("Gebinde ID " + gebindeId + " konnte nach dem Umhängen nicht gelöscht werden");
            }
        }
    }

    /**
     * Maps NaN to 0.0 so it cannot spread through the sums; every other value passes through
     * unchanged.
     */
    private static double nz(double v) {
        return Double.isNaN(v) ? 0.0 : v;
    }

    /**
     * Adds two values that are Numbers or null: (2, 3) gives 5, (null, 3) gives 3, and (null,
     * null) gives null.
     */
    private static Integer addNullableInt(Object objA, Object objB) {
        Integer ia = objA instanceof Number numA ? numA.intValue() : null;
        Integer ib = objB instanceof Number numB ? numB.intValue() : null;
        if (ia == null && ib == null) {
            return null;
        }
        return (ia != null ? ia : 0) + (ib != null ? ib : 0);
    }

    /**
     * wasNull always refers to the getter called just before it, so each check has to follow its
     * own getter directly.
     */
    private GebindeDTO mapResultSetToDTO(Connection conn, ResultSet rs) throws SQLException {
        // Menge kann NULL sein
        double menge = rs.getDouble("Menge");
        // getDouble returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart from a
        // missing quantity.
        Double mengeObj = rs.wasNull() ? null : menge;

        // Preis kann NULL sein
        BigDecimal preis = rs.getBigDecimal("Preis");

        // Verpackungseinheit_ID kann NULL sein
        Integer verpackungseinheitId = rs.getInt("Verpackungseinheit_ID");
        // getInt also returns 0 for NULL, so the boxed 0 is replaced by null here.
        if (rs.wasNull()) {
            verpackungseinheitId = null;
        }

        int kid = rs.getInt("Kategorie_ID");
        Integer kategorieId = rs.wasNull() ? null : kid;

        // The constructor takes the core columns; Kategorie and icon path are set afterwards.
        GebindeDTO dto = new GebindeDTO(rs.getInt("Gebinde_ID"), rs.getString("Bezeichnung"), rs.getString("Einheit"),
                mengeObj, preis, verpackungseinheitId, rs.getInt("Sortierung"), rs.getString("Status"));
        dto.setKategorieId(kategorieId);
        dto.setIconPfad(readIconPfad(rs));
        // ERP columns are read from the current row first, then Staffel data is loaded with a
        // separate call over the same connection.
        ErpTransferJdbc.read(rs, dto);
        ErpTransferStaffelSupport.load(conn, ErpTransferStammdatenTyp.GEBINDE, dto.getGebindeId(), dto);
        return dto;
    }

    /**
     * Stores a blank or null string as NULL, otherwise the trimmed text.
     */
    private static void setNullableString(PreparedStatement stmt, int index, String value) throws SQLException {
        if (value != null && !value.isBlank()) {
            stmt.setString(index, value.trim());
        } else {
            stmt.setNull(index, Types.VARCHAR);
        }
    }

    /**
     * Binds NULL of type DECIMAL when the value is null, otherwise the value unchanged.
     */
    private static void setNullableBigDecimal(PreparedStatement stmt, int index, java.math.BigDecimal value)
            throws SQLException {
        if (value != null) {
            stmt.setBigDecimal(index, value);
        } else {
            stmt.setNull(index, Types.DECIMAL);
        }
    }

    /**
     * Any SQLException, for example for a column the result does not contain, turns into null, as
     * do NULL and blank values; other text comes back trimmed.
     */
    private static String readOptionalString(ResultSet rs, String column) throws SQLException {
        try {
            String v = rs.getString(column);
            return rs.wasNull() || v == null || v.isBlank() ? null : v.trim();
        } catch (SQLException ex) {
            return null;
        }
    }

    /**
     * Returns null for SQL NULL and for any SQLException raised while reading the column.
     */
    private static java.math.BigDecimal readOptionalBigDecimal(ResultSet rs, String column) throws SQLException {
        try {
            java.math.BigDecimal v = rs.getBigDecimal(column);
            return rs.wasNull() ? null : v;
        } catch (SQLException ex) {
            return null;
        }
    }

    /**
     * Stores a blank or null path as NULL, otherwise the trimmed path.
     */
    private static void setIconPfad(PreparedStatement stmt, int index, String iconPfad) throws SQLException {
        if (iconPfad != null && !iconPfad.isBlank()) {
            stmt.setString(index, iconPfad.trim());
        } else {
            stmt.setNull(index, Types.VARCHAR);
        }
    }

    /**
     * Reads the icon path back with blank values turned into null and the rest trimmed, matching
     * what setIconPfad writes.
     */
    private static String readIconPfad(ResultSet rs) throws SQLException {
        String icon = rs.getString("Icon_Pfad");
        return rs.wasNull() || icon == null || icon.isBlank() ? null : icon.trim();
    }
}
