/*
 * JDBC repository for raw-material rows in Tabelle_Rohstoff, their filtration approvals in
 * _FiltrationFreigabe and the order rows in Tabelle_Auftrag that refer to them. Every DTO read
 * goes through mapRowWithStaffeln, which maps the flat columns and then has
 * ErpTransferStaffelSupport load the tiered data, while insert and update bind the same fourteen
 * columns and afterwards save that tiered data under the row id. All methods work on the caller's
 * Connection and never open, commit or close it, so grouping several calls into one transaction is
 * up to the caller. fuehreZusammen merges several raw materials into one by moving approvals and
 * order references, filling gaps in the target's metadata, deleting each source and finally
 * carrying a name change over to the orders.
 */
package repo;

import dto.ErpTransferStammdatenTyp;
import dto.RohstoffDTO;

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
 * Holds no instance state; every method works solely through the Connection passed in.
 */
public class RohstoffRepo {
        /**
         * Mirrors the fifteen-column list that the SELECT statements below write out in full and
         * that mapRow reads, so a new column has to be added to each of those statements as well.
         */
        private static final String SELECT_COLS = "Rohstoff_ID, Bezeichnung, Status, ProduktionsKonto_Rohstoff_Kategorie_ID, Icon_Pfad, ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, ErpTransferMwstId, ErpTransferMwstSatz, ErpTransferErfolgskonto, ErpTransferZusatztext, ErpTransferSyncStatus, ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus";

        /**
         * Returns null when no row has the id, otherwise the mapped row with its tiered data
         * already loaded.
         */
        public RohstoffDTO findById(Connection conn, int rohstoffId) throws SQLException {
                String sql = "SELECT Rohstoff_ID, Bezeichnung, Status, ProduktionsKonto_Rohstoff_Kategorie_ID, Icon_Pfad, ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, ErpTransferMwstId, ErpTransferMwstSatz, ErpTransferErfolgskonto, ErpTransferZusatztext, ErpTransferSyncStatus, ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus FROM Tabelle_Rohstoff WHERE Rohstoff_ID = ?";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                        stmt.setInt(1, rohstoffId);
                        try (ResultSet rs = stmt.executeQuery()) {
                                if (rs.next()) {
                                        // The tiered data is loaded on the same connection while
                                        // this ResultSet is still open.
                                        return mapRowWithStaffeln(conn, rs);
                                }
                        }
                }

                return null;
        }

        /**
         * Null or blank input returns null without touching the database; when several rows share
         * the name, only the first one the database returns is mapped.
         */
        public RohstoffDTO findByBezeichnung(Connection conn, String bezeichnung) throws SQLException {
                if (bezeichnung == null || bezeichnung.isBlank()) {
                        return null;
                }

                String sql = "SELECT Rohstoff_ID, Bezeichnung, Status, ProduktionsKonto_Rohstoff_Kategorie_ID, Icon_Pfad, ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, ErpTransferMwstId, ErpTransferMwstSatz, ErpTransferErfolgskonto, ErpTransferZusatztext, ErpTransferSyncStatus, ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus FROM Tabelle_Rohstoff WHERE Bezeichnung = ?";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                        // The name is trimmed before matching, so " Weizen " looks up the row
                        // stored as "Weizen".
                        stmt.setString(1, bezeichnung.trim());
                        try (ResultSet rs = stmt.executeQuery()) {
                                if (rs.next()) {
                                        return mapRowWithStaffeln(conn, rs);
                                }
                        }
                }

                return null;
        }

        /**
         * Returns an empty list, never null, when the table has no rows.
         */
        public List<RohstoffDTO> findAll(Connection conn) throws SQLException {
                String sql = "SELECT Rohstoff_ID, Bezeichnung, Status, ProduktionsKonto_Rohstoff_Kategorie_ID, Icon_Pfad, ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, ErpTransferMwstId, ErpTransferMwstSatz, ErpTransferErfolgskonto, ErpTransferZusatztext, ErpTransferSyncStatus, ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus FROM Tabelle_Rohstoff ORDER BY Bezeichnung";

                List<RohstoffDTO> results = new ArrayList<>();

                try (PreparedStatement stmt = conn.prepareStatement(sql);
                                ResultSet rs = stmt.executeQuery()) {

                        while (rs.next()) {
                                // Each row costs one extra tiered-data load, made while the outer
                                // ResultSet is still open on the same connection.
                                results.add(mapRowWithStaffeln(conn, rs));
                        }
                }

                return results;
        }

        /**
         * Filters on the literal 'Aktiv', the same value insert writes when the DTO carries no
         * status.
         */
        public List<RohstoffDTO> findAktive(Connection conn) throws SQLException {
                String sql = "SELECT Rohstoff_ID, Bezeichnung, Status, ProduktionsKonto_Rohstoff_Kategorie_ID, Icon_Pfad, ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, ErpTransferMwstId, ErpTransferMwstSatz, ErpTransferErfolgskonto, ErpTransferZusatztext, ErpTransferSyncStatus, ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus FROM Tabelle_Rohstoff WHERE Status = 'Aktiv' ORDER BY Bezeichnung";

                List<RohstoffDTO> results = new ArrayList<>();

                try (PreparedStatement stmt = conn.prepareStatement(sql);
                                ResultSet rs = stmt.executeQuery()) {

                        while (rs.next()) {
                                results.add(mapRowWithStaffeln(conn, rs));
                        }
                }

                return results;
        }

        /**
         * Returns the database-generated Rohstoff_ID; the DTO's own id is not used here.
         */
        public int insert(Connection conn, RohstoffDTO dto) throws SQLException {
                String sql = "INSERT INTO Tabelle_Rohstoff (Bezeichnung, Status, ProduktionsKonto_Rohstoff_Kategorie_ID, Icon_Pfad, ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, ErpTransferMwstId, ErpTransferMwstSatz, ErpTransferErfolgskonto, ErpTransferZusatztext, ErpTransferSyncStatus, ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                        stmt.setString(1, dto.getBezeichnung());
                        // A null status is stored as "Aktiv", so new rows without a status show up
                        // in findAktive.
                        stmt.setString(2, dto.getStatus() != null ? dto.getStatus() : "Aktiv");

                        // getInt-style binding cannot carry null, so a missing category is written
                        // as SQL NULL explicitly.
                        if (dto.getProdIstRohstoffKategorieId() != null) {
                                stmt.setInt(3, dto.getProdIstRohstoffKategorieId());
                        } else {
                                stmt.setNull(3, Types.INTEGER);
                        }

                        setIconPfad(stmt, 4, dto.getIconPfad());
                        // The ten ErpTransfer columns take placeholders 5 to 14 in the column
                        // order of the statement above.
                        ErpTransferJdbc.bind(stmt, 5, dto);

                        stmt.executeUpdate();

                        try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                                if (generatedKeys.next()) {
                                        int id = generatedKeys.getInt(1);
                                        // Tiered data can only be saved once the generated id is
                                        // known, which is why this happens after executeUpdate.
                                        ErpTransferStaffelSupport.save(conn, ErpTransferStammdatenTyp.ROHSTOFF, id, dto);
                                        return id;
                                } else {
                                        // Reached when the driver returns no key; the INSERT
                                        // itself has already run at this point.
                                        throw new SQLException("Fehler beim Abrufen der generierten Rohstoff_ID");
                                }
                        }
                }
        }

        /**
         * Matches the row by getRohstoffId and, unlike insert, writes the status exactly as given,
         * including null.
         */
        public void update(Connection conn, RohstoffDTO dto) throws SQLException {
                String sql = "UPDATE Tabelle_Rohstoff SET Bezeichnung = ?, Status = ?, ProduktionsKonto_Rohstoff_Kategorie_ID = ?, Icon_Pfad = ?, ErpTransferArtikelNr = ?, ErpTransferEinheit = ?, ErpTransferPreis = ?, ErpTransferMwstId = ?, ErpTransferMwstSatz = ?, ErpTransferErfolgskonto = ?, ErpTransferZusatztext = ?, ErpTransferSyncStatus = ?, ErpTransferRechnungsbezeichnung = ?, ErpTransferMengenPreisModus = ? WHERE Rohstoff_ID = ?";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                        stmt.setString(1, dto.getBezeichnung());
                        stmt.setString(2, dto.getStatus());

                        if (dto.getProdIstRohstoffKategorieId() != null) {
                                stmt.setInt(3, dto.getProdIstRohstoffKategorieId());
                        } else {
                                stmt.setNull(3, Types.INTEGER);
                        }

                        setIconPfad(stmt, 4, dto.getIconPfad());
                        ErpTransferJdbc.bind(stmt, 5, dto);
                        // The id is bound at 15 because placeholders 5 to 14 are taken by the
                        // ErpTransfer columns.
                        stmt.setInt(15, dto.getRohstoffId());

                        int affectedRows = stmt.executeUpdate();

                        // With no matching row the exception is thrown before any tiered data is
                        // saved.
                        if (affectedRows == 0) {
                                throw new SQLException("Keine Art mit ID " + dto.getRohstoffId() + " gefunden");
                        }

                        // Saves the DTO's tiered data under the existing id after the row update
                        // succeeded.
                        ErpTransferStaffelSupport.save(conn, ErpTransferStammdatenTyp.ROHSTOFF, dto.getRohstoffId(), dto);
                }
        }

        /**
         * Removes the tiered data first and then the row; when the id matches no row the
         * tiered-data delete has already run by the time the exception is thrown. Approval rows in
         * _FiltrationFreigabe are not touched here.
         */
        public void delete(Connection conn, int rohstoffId) throws SQLException {
                ErpTransferStaffelSupport.delete(conn, ErpTransferStammdatenTyp.ROHSTOFF, rohstoffId);
                String sql = "DELETE FROM Tabelle_Rohstoff WHERE Rohstoff_ID = ?";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                        stmt.setInt(1, rohstoffId);
                        int affectedRows = stmt.executeUpdate();

                        if (affectedRows == 0) {
                                throw new SQLException("Keine Art mit ID " + rohstoffId + " gefunden");
                        }
                }
        }

        /**
         * Maps only the current row and leaves the cursor where it is.
         */
        private static RohstoffDTO mapRow(ResultSet rs) throws SQLException {
                RohstoffDTO dto = new RohstoffDTO(
                                rs.getInt("Rohstoff_ID"),
                                rs.getString("Bezeichnung"),
                                rs.getString("Status"));
                // getInt returns 0 for SQL NULL, so wasNull right after it tells a real category 0
                // apart from a missing one; a NULL column ends up as null in the DTO.
                int prodKategorieId = rs.getInt("ProduktionsKonto_Rohstoff_Kategorie_ID");
                dto.setProdIstRohstoffKategorieId(rs.wasNull() ? null : prodKategorieId);
                dto.setIconPfad(readIconPfad(rs));
                // Copies the ErpTransfer columns of the current row into the DTO.
                ErpTransferJdbc.read(rs, dto);
                return dto;
        }

        /**
         * Shared by every finder, so all returned DTOs carry their tiered data.
         */
        private static RohstoffDTO mapRowWithStaffeln(Connection conn, ResultSet rs) throws SQLException {
                RohstoffDTO dto = mapRow(rs);
                ErpTransferStaffelSupport.load(conn, ErpTransferStammdatenTyp.ROHSTOFF, dto.getRohstoffId(), dto);
                return dto;
        }

        /**
         * Normalises the path on write: null or blank becomes SQL NULL, anything else is trimmed,
         * so "  a.png " is stored as "a.png".
         */
        private static void setIconPfad(java.sql.PreparedStatement stmt, int index, String iconPfad)
                        throws SQLException {
                if (iconPfad == null || iconPfad.isBlank()) {
                        stmt.setNull(index, Types.VARCHAR);
                } else {
                        stmt.setString(index, iconPfad.trim());
                }
        }

        /**
         * Applies the same rule on read, so a blank or NULL column comes back as null and stored
         * text is returned trimmed.
         */
        private static String readIconPfad(ResultSet rs) throws SQLException {
                String icon = rs.getString("Icon_Pfad");
                return rs.wasNull() || icon == null || icon.isBlank() ? null : icon.trim();
        }

        /**
         * True when at least one row has exactly this name; the name is compared as passed,
         * without trimming.
         */
        public boolean existiertRohstoff(Connection conn, String bezeichnung) throws SQLException {
                String sql = "SELECT COUNT(*) FROM Tabelle_Rohstoff WHERE Bezeichnung = ?";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                        stmt.setString(1, bezeichnung);
                        try (ResultSet rs = stmt.executeQuery()) {
                                if (rs.next()) {
                                        return rs.getInt(1) > 0;
                                }
                        }
                }

                return false;
        }

        /**
         * Same count but excluding one id, so a row never conflicts with its own name: with id 5
         * named "Weizen", asking ("Weizen", 5) gives false and ("Weizen", 6) gives true.
         */
        public boolean existiertAndereArtMitBezeichnung(Connection conn, String bezeichnung, int ausserArtId) throws SQLException {
                String sql = "SELECT COUNT(*) FROM Tabelle_Rohstoff WHERE Bezeichnung = ? AND Rohstoff_ID <> ?";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                        stmt.setString(1, bezeichnung);
                        stmt.setInt(2, ausserArtId);
                        try (ResultSet rs = stmt.executeQuery()) {
                                if (rs.next()) {
                                        return rs.getInt(1) > 0;
                                }
                        }
                }
                return false;
        }

        /**
         * Counts approval rows for the raw material regardless of whether Zulaessig is true or
         * false.
         */
        public boolean existierenFreigaben(Connection conn, int rohstoffId) throws SQLException {
                String sql = "SELECT COUNT(*) FROM _FiltrationFreigabe WHERE Rohstoff_ID = ?";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                        stmt.setInt(1, rohstoffId);
                        try (ResultSet rs = stmt.executeQuery()) {
                                if (rs.next()) {
                                        return rs.getInt(1) > 0;
                                }
                        }
                }

                return false;
        }

        /**
         * Insert-or-update for one raw material and filtration pair; returns true when the
         * executed statement changed at least one row.
         */
        public boolean setzeFiltrationsFreigabe(Connection conn, int rohstoffId, int filtrationId, boolean zulaessig)
                        throws SQLException {

                String checkSql = "SELECT COUNT(*) FROM _FiltrationFreigabe WHERE Rohstoff_ID = ? AND Filtration_ID = ?";

                try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
                        checkStmt.setInt(1, rohstoffId);
                        checkStmt.setInt(2, filtrationId);

                        try (ResultSet rs = checkStmt.executeQuery()) {
                                // An existing pair is updated in place, otherwise a new row is
                                // inserted, so each call leaves the pair with the given Zulaessig
                                // value.
                                if (rs.next() && rs.getInt(1) > 0) {
                                        String updateSql = "UPDATE _FiltrationFreigabe SET Zulaessig = ? WHERE Rohstoff_ID = ? AND Filtration_ID = ?";
                                        try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                                                updateStmt.setBoolean(1, zulaessig);
                                                updateStmt.setInt(2, rohstoffId);
                                                updateStmt.setInt(3, filtrationId);
                                                return updateStmt.executeUpdate() > 0;
                                        }
                                } else {
                                        String insertSql = "INSERT INTO _FiltrationFreigabe (Rohstoff_ID, Filtration_ID, Zulaessig) VALUES (?, ?, ?)";
                                        try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                                                insertStmt.setInt(1, rohstoffId);
                                                insertStmt.setInt(2, filtrationId);
                                                insertStmt.setBoolean(3, zulaessig);
                                                return insertStmt.executeUpdate() > 0;
                                        }
                                }
                        }
                }
        }

        /**
         * The inner joins leave out approvals whose raw material or filtration row no longer
         * exists; results are sorted by raw-material name, then filtration name.
         */
        public List<Map<String, Object>> findeAlleVerarbeitungsFreigaben(Connection conn) throws SQLException {
                String sql = "SELECT vf.Rohstoff_ID, vf.Filtration_ID, vf.Zulaessig, " +
                                "a.Bezeichnung as ArtBezeichnung, v.Bezeichnung as VerarbeitungBezeichnung " +
                                "FROM _FiltrationFreigabe vf " +
                                "INNER JOIN Tabelle_Rohstoff a ON vf.Rohstoff_ID = a.Rohstoff_ID " +
                                "INNER JOIN Tabelle_Filtration v ON vf.Filtration_ID = v.Filtration_ID " +
                                "ORDER BY a.Bezeichnung, v.Bezeichnung";

                List<Map<String, Object>> freigaben = new ArrayList<>();

                try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                                Map<String, Object> freigabe = new HashMap<>();
                                freigabe.put("rohstoffId", rs.getInt("Rohstoff_ID"));
                                freigabe.put("filtrationId", rs.getInt("Filtration_ID"));
                                // getBoolean returns false for SQL NULL, so a NULL Zulaessig
                                // appears as false in the map.
                                freigabe.put("zulaessig", rs.getBoolean("Zulaessig"));
                                freigabe.put("artBezeichnung", rs.getString("ArtBezeichnung"));
                                freigabe.put("verarbeitungBezeichnung", rs.getString("VerarbeitungBezeichnung"));
                                freigaben.add(freigabe);
                        }
                }

                return freigaben;
        }

        /**
         * Merges the source raw materials into the target and returns how many non-null ids other
         * than the target were given. For target 5 and sources [7, 5, null, 9], ids 7 and 9 are
         * merged, 5 and null are skipped, and 2 is returned.
         */
        public int fuehreZusammen(Connection conn, int zielArtId, List<Integer> quellArtIds, String ggfNeueBezeichnung)
                        throws SQLException {
                // Rejected before any database access.
                if (quellArtIds == null || quellArtIds.isEmpty()) {
                        throw new IllegalArgumentException("Mindestens ein Quell-Rohstoff ist erforderlich");
                }

                RohstoffDTO ziel = findById(conn, zielArtId);
                if (ziel == null) {
                        throw new SQLException("Ziel-Rohstoff ID " + zielArtId + " nicht gefunden");
                }
                // Kept so the else branch below can tell whether the target's name changed during
                // the merge.
                String zielBezAlt = ziel.getBezeichnung();

                for (Integer quellId : quellArtIds) {
                        // Null entries and the target itself are skipped so the target is never
                        // merged into and deleted by itself.
                        if (quellId == null || quellId.intValue() == zielArtId) {
                                continue;
                        }

                        // A source id given twice fails here on its second pass, because the first
                        // pass already deleted that row.
                        RohstoffDTO quelle = findById(conn, quellId);
                        if (quelle == null) {
                                throw new SQLException("Quell-Rohstoff ID " + quellId + " nicht gefunden");
                        }

                        // References are moved before the source is deleted; the name rewrite uses
                        // the target's current name.
                        uebertrageReferenzenAufZiel(conn, quellId, zielArtId, quelle.getBezeichnung(), ziel.getBezeichnung());
                        ergaenzeZielMetadatenAusQuelle(conn, zielArtId, quelle);
                        loescheRohstoffNachUmhaengen(conn, quellId);
                        // Reloaded because ergaenzeZielMetadatenAusQuelle may have written new
                        // values, and the next iteration needs the current name and fields.
                        ziel = findById(conn, zielArtId);
                        if (ziel == null) {
                                throw new SQLException("Ziel-Rohstoff nach Zusammenführung nicht mehr gefunden");
                        }
                }

                if (ggfNeueBezeichnung != null && !ggfNeueBezeichnung.isBlank()) {
                        String neu = ggfNeueBezeichnung.trim();
                        // The check excludes the target itself, so renaming it to a name only it
                        // already has does not fail.
                        if (existiertAndereArtMitBezeichnung(conn, neu, zielArtId)) {
                                throw new SQLException("Eine Produktart mit der Bezeichnung \"" + neu + "\" existiert bereits.");
                        }
                        RohstoffDTO aktualisiert = findById(conn, zielArtId);
                        // update also saves the reloaded tiered data again; it runs only when the
                        // name actually differs.
                        if (aktualisiert != null && !neu.equals(aktualisiert.getBezeichnung())) {
                                String altBez = aktualisiert.getBezeichnung();
                                aktualisiert.setBezeichnung(neu);
                                update(conn, aktualisiert);
                                // Carries the rename over to orders, matching them by target id or
                                // by the old name.
                                aktualisiereAuftragsRohstoffBezeichnung(conn, altBez, neu, zielArtId);
                        }
                } else if (zielBezAlt != null) {
                        RohstoffDTO aktuell = findById(conn, zielArtId);
                        if (aktuell != null && aktuell.getBezeichnung() != null) {
                                aktualisiereAuftragsRohstoffBezeichnung(conn, zielBezAlt, aktuell.getBezeichnung(), zielArtId);
                        }
                }

                // Counts with the same filter as the loop, so skipped ids are not included.
                return (int) quellArtIds.stream()
                                .filter(id -> id != null && id.intValue() != zielArtId)
                                .count();
        }

        /**
         * Moves everything that points at the source onto the target: approvals, order ids and,
         * where the names differ, the order name text.
         */
        private void uebertrageReferenzenAufZiel(Connection conn, int quellId, int zielId, String quellBezeichnung, String zielBezeichnung)
                        throws SQLException {
                // Copies only approvals for filtrations the target has no row for yet, so the
                // target's own decision wins: source approves filtration 3 and target forbids it,
                // the target keeps the ban.
                String copyFreigabe =
                                "INSERT INTO _FiltrationFreigabe (Rohstoff_ID, Filtration_ID, Zulaessig) "
                                + "SELECT ?, f.Filtration_ID, f.Zulaessig FROM _FiltrationFreigabe f "
                                + "WHERE f.Rohstoff_ID = ? AND NOT EXISTS ("
                                + "  SELECT 1 FROM _FiltrationFreigabe z "
                                + "  WHERE z.Rohstoff_ID = ? AND z.Filtration_ID = f.Filtration_ID"
                                + ")";
                try (PreparedStatement ps = conn.prepareStatement(copyFreigabe)) {
                        ps.setInt(1, zielId);
                        ps.setInt(2, quellId);
                        ps.setInt(3, zielId);
                        ps.executeUpdate();
                }

                // Source approvals are removed after the copy, so none of them stay on the source
                // id.
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM _FiltrationFreigabe WHERE Rohstoff_ID = ?")) {
                        ps.setInt(1, quellId);
                        ps.executeUpdate();
                }

                // Repoints orders by id; orders that only store the name text are handled by the
                // update below.
                try (PreparedStatement ps = conn.prepareStatement("UPDATE Tabelle_Auftrag SET Rohstoff_ID = ? WHERE Rohstoff_ID = ?")) {
                        ps.setInt(1, zielId);
                        ps.setInt(2, quellId);
                        ps.executeUpdate();
                }

                // The text rewrite runs only when both names are non-blank and differ; for source
                // "Weizen alt" and target "Weizen", orders with Rohstoff "Weizen alt" become
                // "Weizen".
                if (quellBezeichnung != null && !quellBezeichnung.isBlank()
                                && zielBezeichnung != null && !zielBezeichnung.isBlank()
                                && !quellBezeichnung.equals(zielBezeichnung)) {
                        try (PreparedStatement ps = conn.prepareStatement(
                                        "UPDATE Tabelle_Auftrag SET Rohstoff = ? WHERE Rohstoff = ?")) {
                                ps.setString(1, zielBezeichnung);
                                ps.setString(2, quellBezeichnung);
                                ps.executeUpdate();
                        }
                }
        }

        /**
         * Does nothing when either name is null or both are equal; otherwise renames orders linked
         * to the target by id as well as orders that only carry the old name text.
         */
        private void aktualisiereAuftragsRohstoffBezeichnung(Connection conn, String altBez, String neuBez, int zielArtId)
                        throws SQLException {
                if (altBez == null || neuBez == null || altBez.equals(neuBez)) {
                        return;
                }
                try (PreparedStatement ps = conn.prepareStatement(
                                "UPDATE Tabelle_Auftrag SET Rohstoff = ? WHERE Rohstoff_ID = ? OR Rohstoff = ?")) {
                        ps.setString(1, neuBez);
                        ps.setInt(2, zielArtId);
                        ps.setString(3, altBez);
                        ps.executeUpdate();
                }
        }

        /**
         * Fills gaps in the target from the source without overwriting values the target already
         * has; it reloads the target so earlier merges in the same loop are taken into account.
         */
        private void ergaenzeZielMetadatenAusQuelle(Connection conn, int zielId, RohstoffDTO quelle) throws SQLException {
                RohstoffDTO ziel = findById(conn, zielId);
                if (ziel == null || quelle == null) {
                        return;
                }
                boolean changed = false;
                // The category is taken over only when the target has none.
                if (ziel.getProdIstRohstoffKategorieId() == null && quelle.getProdIstRohstoffKategorieId() != null) {
                        ziel.setProdIstRohstoffKategorieId(quelle.getProdIstRohstoffKategorieId());
                        changed = true;
                }
                // A null or blank target icon is replaced by a non-blank source icon.
                if ((ziel.getIconPfad() == null || ziel.getIconPfad().isBlank()) && quelle.getIconPfad() != null && !quelle.getIconPfad().isBlank()) {
                        ziel.setIconPfad(quelle.getIconPfad());
                        changed = true;
                }
                // A temporary target becomes active when the source is active; safeStatus trims
                // and the comparison ignores case, so " TEMPORAER" and "aktiv" match.
                if ("temporaer".equalsIgnoreCase(safeStatus(ziel)) && "Aktiv".equalsIgnoreCase(safeStatus(quelle))) {
                        ziel.setStatus("Aktiv");
                        changed = true;
                }
                // All gap fills go out in one update, and nothing is written when no field
                // changed.
                if (changed) {
                        update(conn, ziel);
                }
        }

        /**
         * Maps a null status to the empty string so the case-insensitive comparisons above simply
         * fail instead of throwing.
         */
        private static String safeStatus(RohstoffDTO dto) {
                return dto.getStatus() != null ? dto.getStatus().trim() : "";
        }

        /**
         * Deletes the source's tiered data, its approvals and then its row, in that order, so no
         * dependent rows remain when the row goes.
         */
        private void loescheRohstoffNachUmhaengen(Connection conn, int rohstoffId) throws SQLException {
                ErpTransferStaffelSupport.delete(conn, ErpTransferStammdatenTyp.ROHSTOFF, rohstoffId);
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM _FiltrationFreigabe WHERE Rohstoff_ID = ?")) {
                        ps.setInt(1, rohstoffId);
                        ps.executeUpdate();
                }
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM Tabelle_Rohstoff WHERE Rohstoff_ID = ?")) {
                        ps.setInt(1, rohstoffId);
                        int affectedRows = ps.executeUpdate();
                        // Zero deleted rows means the source vanished during the merge, which
                        // aborts fuehreZusammen with this exception.
                        if (affectedRows == 0) {
                                throw new SQLException("Rohstoff ID " + rohstoffId + " konnte nach dem Umhängen nicht gelöscht werden");
                        }
                }
        }
}
