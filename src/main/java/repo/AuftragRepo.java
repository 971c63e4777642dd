package repo;

import dto.AuftragDTO;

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

import model.AuftragStatus;

/**
 * Repository für Auftrag-basierte Datenabfragen
 */
public class AuftragRepo {
    /**
     * Findet einen Auftrag anhand seiner ID
     *
     * @param conn Die Datenbankverbindung
     * @param auftragId Die Auftrag-ID
     * @return AuftragDTO oder null wenn nicht gefunden
     * @throws SQLException bei Datenbankfehlern
     */
    public AuftragDTO findById(Connection conn, long auftragId) throws SQLException {
        // This column list is repeated in every DTO query and must keep the names that
        // mapResultSetToDTO reads.
        String sql = "SELECT Auftrag_ID, Hauptauftrag_ID, Knd_ID, Datum, Rohstoff, Verarbeitung, Filtration, Status, Bemerkung, DeleteStatus, Rohstoff_ID, Verarbeitung_ID, Filtration_ID " +
                     "FROM Tabelle_Auftrag " +
                     "WHERE Auftrag_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, auftragId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Auftrag_ID is looked up as a key. Only the first row is mapped; no row
                    // yields null.
                    return mapResultSetToDTO(rs);
                }
            }
        }

        return null;
    }

    /**
     * Findet alle Aufträge für einen bestimmten Hauptauftrag
     *
     * @param conn Die Datenbankverbindung
     * @param hauptauftragId Die Hauptauftrag-ID
     * @return Liste von AuftragDTOs
     * @throws SQLException bei Datenbankfehlern
     */
    public List<AuftragDTO> findByHauptauftrag(Connection conn, long hauptauftragId) throws SQLException {
        String sql = "SELECT Auftrag_ID, Hauptauftrag_ID, Knd_ID, Datum, Rohstoff, Verarbeitung, Filtration, Status, Bemerkung, DeleteStatus, Rohstoff_ID, Verarbeitung_ID, Filtration_ID " +
                     "FROM Tabelle_Auftrag " +
                     "WHERE Hauptauftrag_ID = ? " +
                     "ORDER BY Auftrag_ID";

        // An unknown Hauptauftrag yields an empty list, never null.
        List<AuftragDTO> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, hauptauftragId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToDTO(rs));
                }
            }
        }

        return results;
    }

    /**
     * Findet alle Aufträge für mehrere Hauptaufträge in EINER Query (kein N+1)
     *
     * @param conn Die Datenbankverbindung
     * @param hauptauftragIds Liste von Hauptauftrag-IDs
     * @return Map: Hauptauftrag_ID -> Liste von AuftragDTOs
     * @throws SQLException bei Datenbankfehlern
     */
    public Map<Long, List<AuftragDTO>> findByHauptauftragIds(Connection conn, List<Long> hauptauftragIds) throws SQLException {
        Map<Long, List<AuftragDTO>> result = new HashMap<>();

        // Null or empty input returns an empty map without a query, because "IN ()" is not valid
        // SQL.
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return result;
        }

        // Erstelle IN-Clause
        StringBuilder placeholders = new StringBuilder();
        // There is one placeholder per id. For example, three ids give "?, ?, ?".
        for (int i = 0; i < hauptauftragIds.size(); i++) {
            if (i > 0) placeholders.append(", ");
            placeholders.append("?");
        }

        String sql = "SELECT Auftrag_ID, Hauptauftrag_ID, Knd_ID, Datum, Rohstoff, Verarbeitung, Filtration, Status, Bemerkung, DeleteStatus, Rohstoff_ID, Verarbeitung_ID, Filtration_ID " +
                     "FROM Tabelle_Auftrag " +
                     "WHERE Hauptauftrag_ID IN (" + placeholders + ") " +
                     "ORDER BY Hauptauftrag_ID, Auftrag_ID";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < hauptauftragIds.size(); i++) {
                // Every element must be non-null, since unboxing a null Long throws
                // NullPointerException before the query runs. Duplicate ids are bound twice, which
                // IN tolerates.
                stmt.setLong(i + 1, hauptauftragIds.get(i));
            }

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    AuftragDTO dto = mapResultSetToDTO(rs);
                    Long hId = dto.getHauptauftragId();
                    // hId is never null here, because IN never matches a NULL Hauptauftrag_ID.
                    // Each list stays in Auftrag_ID order because of the ORDER BY.
                    result.computeIfAbsent(hId, k -> new ArrayList<>()).add(dto);
                }
            }
        }

        return result;
    }

    /**
     * Findet Aufträge per Batch-Query
     *
     * @param conn Die Datenbankverbindung
     * @param auftragIds Liste von Auftrag-IDs
     * @return Map: Auftrag_ID -> AuftragDTO
     * @throws SQLException bei Datenbankfehlern
     */
    public Map<Long, AuftragDTO> findByIds(Connection conn, List<Long> auftragIds) throws SQLException {
        Map<Long, AuftragDTO> result = new HashMap<>();

        if (auftragIds == null || auftragIds.isEmpty()) {
            return result;
        }

        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < auftragIds.size(); i++) {
            if (i > 0) placeholders.append(", ");
            placeholders.append("?");
        }

        String sql = "SELECT Auftrag_ID, Hauptauftrag_ID, Knd_ID, Datum, Rohstoff, Verarbeitung, Filtration, Status, Bemerkung, DeleteStatus, Rohstoff_ID, Verarbeitung_ID, Filtration_ID " +
                     "FROM Tabelle_Auftrag " +
                     "WHERE Auftrag_ID IN (" + placeholders + ")";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < auftragIds.size(); i++) {
                stmt.setLong(i + 1, auftragIds.get(i));
            }

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    AuftragDTO dto = mapResultSetToDTO(rs);
                    // Duplicate input ids collapse to one entry, and ids without a row are simply
                    // absent from the map.
                    result.put(dto.getAuftragId(), dto);
                }
            }
        }

        return result;
    }

    /**
     * Findet alle Aufträge von einem Kunden
     *
     * @param conn Die Datenbankverbindung
     * @param kndId Die Kunden-ID
     * @return Liste von AuftragDTOs
     * @throws SQLException bei Datenbankfehlern
     */
    public List<AuftragDTO> findByKunde(Connection conn, int kndId) throws SQLException {
        // The newest orders come first. Rows with equal Datum have no defined order among
        // themselves.
        String sql = "SELECT Auftrag_ID, Hauptauftrag_ID, Knd_ID, Datum, Rohstoff, Verarbeitung, Filtration, Status, Bemerkung, DeleteStatus, Rohstoff_ID, Verarbeitung_ID, Filtration_ID " +
                     "FROM Tabelle_Auftrag " +
                     "WHERE Knd_ID = ? " +
                     "ORDER BY Datum DESC";

        List<AuftragDTO> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, kndId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToDTO(rs));
                }
            }
        }

        return results;
    }

    /**
     * Findet alle gelöschten Aufträge (für Admin-Ansicht)
     *
     * Gibt Maps zurück mit Feldern:
     * Auftrag_ID, Hauptauftrag_ID, Datum, Status, DeleteStatus, ArchiviertAm, Kunde
     *
     * @param conn Die Datenbankverbindung
     * @return Liste von Maps mit Auftragsdaten
     * @throws SQLException bei Datenbankfehlern
     */
    public List<Map<String, Object>> findeGeloeschte(Connection conn) throws SQLException {
        String sql = "SELECT a.Auftrag_ID, a.Hauptauftrag_ID, a.Datum, a.Status, a.DeleteStatus, a.ArchiviertAm, " +
                     core.db.CustomerSqlFragments.kundeDisplayNameCase("k", "a.Knd_ID") + " as Kunde " +
                     "FROM Tabelle_Auftrag a " +
                     "LEFT JOIN Tabelle_Kunde k ON a.Knd_ID = k.CustomerID " +
                     "WHERE LOWER(TRIM(COALESCE(a.DeleteStatus, ''))) = 'deleted' " +
                     "ORDER BY a.Datum DESC";
        return ladeAuftragDeleteRows(conn, sql);
    }

    /**
     * Aufträge mit gesetztem ArchiviertAm (ohne gelöschte).
     */
    public List<Map<String, Object>> findeArchivierte(Connection conn) throws SQLException {
        String sql = "SELECT a.Auftrag_ID, a.Hauptauftrag_ID, a.Datum, a.Status, a.DeleteStatus, a.ArchiviertAm, " +
                     core.db.CustomerSqlFragments.kundeDisplayNameCase("k", "a.Knd_ID") + " as Kunde " +
                     "FROM Tabelle_Auftrag a " +
                     "LEFT JOIN Tabelle_Kunde k ON a.Knd_ID = k.CustomerID " +
                     "WHERE a.ArchiviertAm IS NOT NULL " +
                     "AND LOWER(TRIM(COALESCE(a.DeleteStatus, ''))) <> 'deleted' " +
                     "ORDER BY a.ArchiviertAm DESC";
        return ladeAuftragDeleteRows(conn, sql);
    }

    public List<Map<String, Object>> findeGeloeschteUndArchivierte(Connection conn) throws SQLException {
        // The two result sets never overlap, because findeArchivierte excludes 'deleted' rows. The
        // list is a plain concatenation, not re-sorted: deleted rows come first by Datum DESC,
        // then archived rows by ArchiviertAm DESC.
        List<Map<String, Object>> all = new ArrayList<>(findeGeloeschte(conn));
        all.addAll(findeArchivierte(conn));
        return all;
    }

    /**
     * Both callers must select the seven columns read below under these exact names, including the
     * alias Kunde.
     */
    private List<Map<String, Object>> ladeAuftragDeleteRows(Connection conn, String sql) throws SQLException {
        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                // getLong/getTimestamp here return 0 or null without a wasNull check. A NULL
                // Hauptauftrag_ID therefore shows up as 0 in these maps, not as null as in
                // mapResultSetToDTO.
                row.put("Auftrag_ID", rs.getLong("Auftrag_ID"));
                row.put("Hauptauftrag_ID", rs.getLong("Hauptauftrag_ID"));
                row.put("Datum", rs.getTimestamp("Datum"));
                row.put("Status", rs.getString("Status"));
                row.put("DeleteStatus", rs.getString("DeleteStatus"));
                row.put("ArchiviertAm", rs.getTimestamp("ArchiviertAm"));
                row.put("Kunde", rs.getString("Kunde"));
                results.add(row);
            }
        }
        return results;
    }

    /**
     * Admin-Übersicht: alle Aufträge mit Kunden- und Hauptauftragsdaten (ohne gelöschte/archivierte).
     */
    public List<Map<String, Object>> findeAlleMitKundeFuerAdminUebersicht(Connection conn) throws SQLException {
        // The INNER JOIN drops orders whose Hauptauftrag row is missing. Auftrag_ID is used for
        // ordering but is not put into the row maps.
        String sql = "SELECT a.Hauptauftrag_ID, a.Knd_ID, a.Datum, a.Rohstoff, a.Verarbeitung, a.Filtration, a.Status, "
                + core.db.CustomerSqlFragments.kundeDisplayNameCase("k", "a.Knd_ID") + " as Kunde, "
                + core.db.CustomerSqlFragments.kundeOrtCase("k") + " as Ort, k.Land as Land "
                + "FROM Tabelle_Auftrag a "
                + "INNER JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID "
                + "LEFT JOIN Tabelle_Kunde k ON a.Knd_ID = k.CustomerID AND "
                + core.IdFilterUtils.buildJoinCustomerIdFilter("k") + " "
                + "WHERE " + core.IdFilterUtils.buildIdFilter("a", "Auftrag_ID", false) + " "
                + "AND " + core.IdFilterUtils.buildActiveNonArchivedFilter("a") + " "
                + "AND " + core.IdFilterUtils.buildHauptauftragActiveNonArchived("h") + " "
                + "ORDER BY a.Hauptauftrag_ID DESC, a.Auftrag_ID DESC";

        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                row.put("Hauptauftrag_ID", rs.getLong("Hauptauftrag_ID"));
                // A NULL Knd_ID appears as 0 here.
                row.put("Knd_ID", rs.getInt("Knd_ID"));
                row.put("Datum", rs.getTimestamp("Datum"));
                row.put("Rohstoff", rs.getString("Rohstoff"));
                row.put("Verarbeitung", rs.getString("Verarbeitung"));
                row.put("Filtration", rs.getString("Filtration"));
                row.put("Status", rs.getString("Status"));
                row.put("Kunde", rs.getString("Kunde"));
                row.put("Ort", rs.getString("Ort"));
                row.put("Land", rs.getString("Land"));
                results.add(row);
            }
        }
        return results;
    }

    /**
     * Erstellt einen neuen Auftrag
     *
     * @param conn Die Datenbankverbindung
     * @param dto Das AuftragDTO
     * @return Die generierte Auftrag_ID
     * @throws SQLException bei Datenbankfehlern
     */
    public long insert(Connection conn, AuftragDTO dto) throws SQLException {
        String sql = "INSERT INTO Tabelle_Auftrag (Hauptauftrag_ID, Knd_ID, Datum, Rohstoff, Verarbeitung, Filtration, Status, Bemerkung, DeleteStatus, Rohstoff_ID, Verarbeitung_ID, Filtration_ID) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            if (dto.getHauptauftragId() != null) {
                stmt.setLong(1, dto.getHauptauftragId());
            } else {
                // A missing Hauptauftrag is stored as NULL rather than 0.
                stmt.setNull(1, Types.INTEGER);
            }
            stmt.setInt(2, dto.getKndId());
            stmt.setTimestamp(3, dto.getDatum());
            stmt.setString(4, dto.getRohstoff());
            stmt.setString(5, dto.getVerarbeitung());
            stmt.setString(6, dto.getFiltration());
            // Status: ohne explizite Angabe AuftragStatus.OFFEN
            stmt.setString(7, dto.getStatus() != null ? dto.getStatus() : model.AuftragStatus.OFFEN.dbValue());
            stmt.setString(8, dto.getBemerkung());
            stmt.setString(9, dto.getDeleteStatus());
            // Katalog-IDs: null-faehig, NULL wenn freie Eingabe
            setNullableInt(stmt, 10, dto.getRohstoffId());
            setNullableInt(stmt, 11, dto.getVerarbeitungId());
            setNullableInt(stmt, 12, dto.getFiltrationId());

            stmt.executeUpdate();

            // The first generated-key column is taken as the new Auftrag_ID.
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }

        // This is reached only when no key came back. The row has already been inserted by then,
        // so a caller inside a transaction must roll back to discard it.
        throw new SQLException("Fehler beim Abrufen der generierten Auftrag_ID");
    }

    /**
     * Aktualisiert einen bestehenden Auftrag
     *
     * @param conn Die Datenbankverbindung
     * @param dto Das AuftragDTO
     * @throws SQLException bei Datenbankfehlern
     */
    public void update(Connection conn, AuftragDTO dto) throws SQLException {
        String sql = "UPDATE Tabelle_Auftrag SET " +
                     "Hauptauftrag_ID = ?, Knd_ID = ?, Datum = ?, " +
                     "Rohstoff = ?, Verarbeitung = ?, Filtration = ?, " +
                     "Status = ?, Bemerkung = ?, DeleteStatus = ?, " +
                     "Rohstoff_ID = ?, Verarbeitung_ID = ?, Filtration_ID = ? " +
                     "WHERE Auftrag_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            if (dto.getHauptauftragId() != null) {
                stmt.setLong(1, dto.getHauptauftragId());
            } else {
                stmt.setNull(1, Types.INTEGER);
            }
            stmt.setInt(2, dto.getKndId());
            stmt.setTimestamp(3, dto.getDatum());
            stmt.setString(4, dto.getRohstoff());
            stmt.setString(5, dto.getVerarbeitung());
            stmt.setString(6, dto.getFiltration());
            // Unlike insert, a null status is not replaced by OFFEN here; it is written as NULL.
            stmt.setString(7, dto.getStatus());
            stmt.setString(8, dto.getBemerkung());
            stmt.setString(9, dto.getDeleteStatus());
            // Katalog-IDs: null-faehig, NULL wenn freie Eingabe
            setNullableInt(stmt, 10, dto.getRohstoffId());
            setNullableInt(stmt, 11, dto.getVerarbeitungId());
            setNullableInt(stmt, 12, dto.getFiltrationId());
            stmt.setLong(13, dto.getAuftragId());

            int affectedRows = stmt.executeUpdate();
            // Zero affected rows means the Auftrag_ID does not exist, which is reported as an
            // SQLException rather than ignored.
            if (affectedRows == 0) {
                throw new SQLException("Kein Auftrag mit ID " + dto.getAuftragId() + " gefunden");
            }
        }
    }

    /**
     * Aktualisiert nur den Status eines Auftrags
     *
     * <p>Ist der neue Status schreibgeschuetzt (abgeschlossen), wird zusaetzlich
     * AbgeschlossenAm gesetzt, sofern es noch leer ist.</p>
     *
     * @param conn Die Datenbankverbindung
     * @param auftragId Die Auftrag-ID
     * @param status Der neue Status
     * @throws SQLException bei Datenbankfehlern
     */
    public void updateStatus(Connection conn, long auftragId, String status) throws SQLException {
        String sql = "UPDATE Tabelle_Auftrag SET Status = ? WHERE Auftrag_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, status);
            stmt.setLong(2, auftragId);

            // The status is written first, so an unknown id throws before any completion timestamp
            // is touched. The two updates are separate statements and are only atomic if the
            // caller's connection runs them in one transaction.
            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Kein Auftrag mit ID " + auftragId + " gefunden");
            }
        }

        // abgeschlossen => Abschluss-Datum erfassen (erstes Mal zaehlt)
        if (model.AuftragStatus.istSchreibgeschuetzt(status)) {
            // Only the first switch to a read-only status records a time. Moving back to an
            // editable status leaves AbgeschlossenAm as it is.
            setzeAbgeschlossenAmIfNull(conn, auftragId);
        }
    }

    /**
     * Setzt AbgeschlossenAm = CURRENT_TIMESTAMP, aber NUR wenn
     * das Feld noch nicht gesetzt ist.
     *
     * @return Anzahl betroffener Zeilen (0 = war schon gesetzt oder Auftrag nicht gefunden)
     */
    public int setzeAbgeschlossenAmIfNull(Connection conn, long auftragId) throws SQLException {
        // The IS NULL guard makes repeated calls harmless. A return of 0 cannot tell an
        // already-set field from a missing order.
        String sql = "UPDATE Tabelle_Auftrag SET AbgeschlossenAm = CURRENT_TIMESTAMP "
                + "WHERE Auftrag_ID = ? AND AbgeschlossenAm IS NULL";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, auftragId);
            return stmt.executeUpdate();
        }
    }

    /**
     * Archiviert einen Auftrag (ArchiviertAm = Zeitpunkt).
     * Setzt zusätzlich Produktion.ArchiviertAm, wenn zum Auftrag Produktionen existieren.
     */
    public void archiviereAuftrag(Connection conn, long auftragId) throws SQLException {
        // An already archived order keeps its original timestamp. There is no row-count check, so
        // an unknown id passes silently.
        String sql = "UPDATE Tabelle_Auftrag SET ArchiviertAm = CURRENT_TIMESTAMP WHERE Auftrag_ID = ? AND ArchiviertAm IS NULL";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, auftragId);
            stmt.executeUpdate();
        }
        // Productions that were already archived keep their own earlier timestamp.
        String sqlProd = "UPDATE Tabelle_Produktion SET ArchiviertAm = COALESCE(ArchiviertAm, CURRENT_TIMESTAMP) WHERE Auftrag_ID = ? AND ArchiviertAm IS NULL";
        try (PreparedStatement stmt = conn.prepareStatement(sqlProd)) {
            stmt.setLong(1, auftragId);
            stmt.executeUpdate();
        }
    }

    /**
     * Hebt die Archivierung wieder auf (ArchiviertAm = NULL).
     * Setzt zusätzlich Produktion.ArchiviertAm aller zum Auftrag gehörenden Produktionen auf NULL.
     */
    public void archivierungAufheben(Connection conn, long auftragId) throws SQLException {
        // Productions are cleared before the order. Every production of the order is cleared,
        // including ones that already had an ArchiviertAm before the order was archived. No row
        // count is checked, so an unknown id does nothing.
        String sqlProd = "UPDATE Tabelle_Produktion SET ArchiviertAm = NULL WHERE Auftrag_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sqlProd)) {
            stmt.setLong(1, auftragId);
            stmt.executeUpdate();
        }
        String sql = "UPDATE Tabelle_Auftrag SET ArchiviertAm = NULL WHERE Auftrag_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, auftragId);
            stmt.executeUpdate();
        }
    }

    /**
     * Aktualisiert nur die Bemerkung eines Auftrags
     *
     * @param conn Die Datenbankverbindung
     * @param auftragId Die Auftrag-ID
     * @param bemerkung Die neue Bemerkung
     * @throws SQLException bei Datenbankfehlern
     */
    public void updateBemerkung(Connection conn, long auftragId, String bemerkung) throws SQLException {
        String sql = "UPDATE Tabelle_Auftrag SET Bemerkung = ? WHERE Auftrag_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, bemerkung);
            stmt.setLong(2, auftragId);

            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Kein Auftrag mit ID " + auftragId + " gefunden");
            }
        }
    }

    /**
     * Aktualisiert den DeleteStatus aller Aufträge eines Hauptauftrags
     *
     * @param conn Die Datenbankverbindung
     * @param hauptauftragId Die Hauptauftrag-ID
     * @param deleteStatus Der neue DeleteStatus
     * @return Anzahl der betroffenen Aufträge
     * @throws SQLException bei Datenbankfehlern
     */
    public int updateDeleteStatusByHauptauftrag(Connection conn, long hauptauftragId, String deleteStatus) throws SQLException {
        // No row-count check is done here; 0 is a valid result when the Hauptauftrag has no
        // orders.
        String sql = "UPDATE Tabelle_Auftrag SET DeleteStatus = ? WHERE Hauptauftrag_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, deleteStatus);
            stmt.setLong(2, hauptauftragId);

            return stmt.executeUpdate();
        }
    }

    /**
     * Setzt den DeleteStatus eines einzelnen Auftrags.
     *
     * @param conn         Datenbankverbindung
     * @param auftragId    Auftrag_ID
     * @param deleteStatus Der neue DeleteStatus
     * @throws SQLException bei Datenbankfehlern oder wenn kein Auftrag mit der ID existiert
     */
    public void updateDeleteStatus(Connection conn, long auftragId, String deleteStatus) throws SQLException {
        String sql = "UPDATE Tabelle_Auftrag SET DeleteStatus = ? WHERE Auftrag_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, deleteStatus);
            stmt.setLong(2, auftragId);

            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Kein Auftrag mit ID " + auftragId + " gefunden");
            }
        }
    }

    /**
     * Stellt einen einzelnen Auftrag wieder her (DeleteStatus = NULL).
     *
     * @param conn      Datenbankverbindung
     * @param auftragId Auftrag_ID
     * @throws SQLException wenn kein Auftrag mit der ID existiert
     */
    public void wiederherstelleAuftrag(Connection conn, long auftragId) throws SQLException {
        String sql = "UPDATE Tabelle_Auftrag SET DeleteStatus = NULL WHERE Auftrag_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, auftragId);
            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Kein Auftrag mit ID " + auftragId + " gefunden");
            }
        }
    }

    /**
     * Setzt den DeleteStatus 'discontinued' auf 'active' zurueck, aber nur fuer
     * Auftraege, deren Hauptauftrag 'active' ist und einen abgeschlossenen Status
     * (AuftragStatus.SQL_FERTIG_WERTE) hat.
     *
     * @param conn Datenbankverbindung
     * @return Anzahl betroffener Auftraege
     * @throws SQLException bei Datenbankfehlern
     */
    public int setzeDiscontinuedAufActiveNurAbgeschlossene(Connection conn) throws SQLException {
        // 'discontinued' and 'active' are matched after TRIM but without LOWER, so these
        // comparisons are case-sensitive, unlike the 'deleted' checks in the admin lists.
        // AuftragStatus.SQL_FERTIG_WERTE is spliced into the SQL text, so it must already be a
        // comma-separated list of quoted literals in lower case to match LOWER(Status).
        String sql = "UPDATE Tabelle_Auftrag SET DeleteStatus = 'active' "
                + "WHERE TRIM(COALESCE(DeleteStatus, '')) = 'discontinued' "
                + "  AND Hauptauftrag_ID IN (SELECT Hauptauftrag_ID FROM Tabelle_Hauptauftrag "
                + "     WHERE TRIM(COALESCE(DeleteStatus, '')) = 'active' "
                + "       AND LOWER(TRIM(COALESCE(Status, ''))) IN (" + AuftragStatus.SQL_FERTIG_WERTE + "))";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            return stmt.executeUpdate();
        }
    }

    /**
     * Lädt alle Bemerkungen für einen Hauptauftrag
     *
     * @param conn Die Datenbankverbindung
     * @param hauptauftragId Die Hauptauftrag-ID
     * @return Liste von Bemerkungen (non-empty)
     * @throws SQLException bei Datenbankfehlern
     */
    public List<String> getBemerkungenByHauptauftrag(Connection conn, long hauptauftragId) throws SQLException {
        String sql = "SELECT Bemerkung FROM Tabelle_Auftrag " +
                     "WHERE Hauptauftrag_ID = ? " +
                     "AND (Bemerkung IS NOT NULL AND Bemerkung != '') " +
                     "ORDER BY Auftrag_ID";

        List<String> bemerkungen = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, hauptauftragId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String bemerkung = rs.getString("Bemerkung");
                    // The SQL already drops NULL and '', but whitespace-only remarks pass it and
                    // are filtered here. Kept remarks are returned untrimmed.
                    if (bemerkung != null && !bemerkung.trim().isEmpty()) {
                        bemerkungen.add(bemerkung);
                    }
                }
            }
        }

        return bemerkungen;
    }

    /**
     * Prüft für mehrere Hauptaufträge auf Bemerkungen – über Auftrag-, Produktion- und Position-Ebene.
     * Quellen:
     *   1) Tabelle_Auftrag.Bemerkung
     *   2) Tabelle_Produktion.Bemerkung (nach DeleteStatus gefilterte Produktionen)
     *   3) Tabelle_Produktionsposition.Bemerkung (alle Positionen dieser Produktionen)
     *
     * @param conn Datenbankverbindung
     * @param hauptauftragIds Liste von Hauptauftrag-IDs
     * @return Map: Hauptauftrag_ID -> true/false (hat Bemerkungen auf irgendeiner Ebene)
     */
    public Map<Long, Boolean> hasBemerkungenByHauptauftragIds(Connection conn, List<Long> hauptauftragIds) throws SQLException {
        Map<Long, Boolean> result = new HashMap<>();

        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return result;
        }

        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < hauptauftragIds.size(); i++) {
            if (i > 0) placeholders.append(", ");
            placeholders.append("?");
        }

        // Alle Ebenen in EINER Query (kein N+1)
        String sql =
                "SELECT a.Hauptauftrag_ID, " +
                "MAX(CASE WHEN (a.Bemerkung IS NOT NULL AND TRIM(a.Bemerkung) <> '') " +
                "          OR (p.Bemerkung IS NOT NULL AND TRIM(p.Bemerkung) <> '') " +
                "          OR (pp.Bemerkung IS NOT NULL AND TRIM(pp.Bemerkung) <> '') " +
                "     THEN 1 ELSE 0 END) AS cnt " +
                "FROM Tabelle_Auftrag a " +
                "LEFT JOIN Tabelle_Produktion p ON p.Auftrag_ID = a.Auftrag_ID " +
                "  AND " + core.IdFilterUtils.buildJoinDeleteStatusFilter("p") + " " +
                "LEFT JOIN Tabelle_Produktionsposition pp ON pp.Prod_ID = p.Prod_ID " +
                "WHERE a.Hauptauftrag_ID IN (" + placeholders + ") " +
                "GROUP BY a.Hauptauftrag_ID";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < hauptauftragIds.size(); i++) {
                stmt.setLong(i + 1, hauptauftragIds.get(i));
            }

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getLong("Hauptauftrag_ID"), rs.getInt("cnt") > 0);
                }
            }
        }

        // Ids that have no Auftrag rows produce no result row and are filled in as false here. For
        // example, input [5, 7] where only 5 has orders gives {5: x, 7: false}. Null entries are
        // skipped here, but binding above would already have thrown on them.
        for (Long hId : hauptauftragIds) {
            if (hId != null) {
                result.putIfAbsent(hId, false);
            }
        }

        return result;
    }

    /**
     * Holt die Kunden-ID aus einem Hauptauftrag
     *
     * @param conn Die Datenbankverbindung
     * @param hauptauftragId Die Hauptauftrag-ID
     * @return Die Kunden-ID oder -1 wenn nicht gefunden
     * @throws SQLException bei Datenbankfehlern
     */
    public int getKundenIdFromHauptauftrag(Connection conn, long hauptauftragId) throws SQLException {
        String sql = "SELECT Knd_ID FROM Tabelle_Hauptauftrag WHERE Hauptauftrag_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, hauptauftragId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("Knd_ID");
                }
            }
        }

        // -1 means "no such Hauptauftrag". A row with NULL Knd_ID returns 0, because getInt maps
        // NULL to 0.
        return -1;
    }

    /**
     * Lädt Kunde, Hauptauftrag und Sorte (aus der Rohstoff-Spalte) eines Auftrags.
     *
     * @return Daten oder null wenn der Auftrag nicht existiert
     */
    public AuftragDaten loadAuftragDaten(Connection conn, int auftragId) throws SQLException {
        String sql = "SELECT a.Knd_ID, a.Hauptauftrag_ID, a.Rohstoff "
                   + "FROM Tabelle_Auftrag a "
                   + "WHERE a.Auftrag_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, auftragId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    AuftragDaten daten = new AuftragDaten();
                    Object kndIdObj = rs.getObject("Knd_ID");
                    // Both fields stay null when the column is NULL. Hauptauftrag_ID is read as
                    // int here, not long.
                    if (kndIdObj != null && !rs.wasNull()) {
                        daten.kndId = rs.getInt("Knd_ID");
                    }
                    Object hauptauftragIdObj = rs.getObject("Hauptauftrag_ID");
                    if (hauptauftragIdObj != null && !rs.wasNull()) {
                        daten.hauptauftragId = rs.getInt("Hauptauftrag_ID");
                    }
                    // Sorteninfo kommt direkt aus der Rohstoff-Spalte
                    String art = rs.getString("Rohstoff");
                    // Blank or whitespace-only values leave sorte null. Kept values are trimmed.
                    if (art != null && !art.trim().isEmpty()) {
                        daten.sorte = art.trim();
                    }
                    return daten;
                }
                return null;
            }
        }
    }

    /**
     * Auftrags-Kopfdaten mit null-faehigen Feldern.
     */
    public static class AuftragDaten {
        /**
         * Each field is null when the column is NULL.
         */
        public Integer kndId;
        public Integer hauptauftragId;
        /** Inhalt der Rohstoff-Spalte, null falls leer */
        public String sorte;
    }

    /**
     * Hilfsmethode zum Mapping von ResultSet zu AuftragDTO
     */
    private AuftragDTO mapResultSetToDTO(ResultSet rs) throws SQLException {
        // Hauptauftrag_ID kann NULL sein – getLong() liefert dann 0
        // Deshalb nutzen wir wasNull() um sicherzustellen, dass NULL als null gespeichert wird
        Long hauptauftragId = rs.getLong("Hauptauftrag_ID");
        if (rs.wasNull()) {
            hauptauftragId = null;
        }

        // Katalog-IDs (null-faehig, NULL wenn freie Eingabe)
        Integer rohstoffId = readNullableInt(rs, "Rohstoff_ID");
        Integer verarbeitungId = readNullableInt(rs, "Verarbeitung_ID");
        Integer filtrationId = readNullableInt(rs, "Filtration_ID");

        // Knd_ID is read with getInt, so a NULL customer id becomes 0 in the DTO.
        AuftragDTO dto = new AuftragDTO(
            rs.getLong("Auftrag_ID"),
            hauptauftragId,
            rs.getInt("Knd_ID"),
            rs.getTimestamp("Datum"),
            rs.getString("Rohstoff"),
            rs.getString("Verarbeitung"),
            rs.getString("Filtration"),
            rs.getString("Status"),
            rs.getString("Bemerkung"),
            rs.getString("DeleteStatus"),
            rohstoffId,
            verarbeitungId,
            filtrationId
        );
        return dto;
    }

    /**
     * Liest eine nullable int-Spalte
     */
    private static Integer readNullableInt(ResultSet rs, String column) throws SQLException {
        Object obj = rs.getObject(column);
        if (obj == null || rs.wasNull()) {
            return null;
        }
        // The column must map to a numeric Java type or the cast throws ClassCastException.
        // intValue narrows, so values outside the int range do not survive.
        return ((Number) obj).intValue();
    }

    /**
     * Setzt einen nullable int-Parameter (null -> NULL in der Datenbank)
     */
    private static void setNullableInt(PreparedStatement stmt, int index, Integer value) throws SQLException {
        // A null value becomes an SQL NULL instead of a NullPointerException from unboxing.
        if (value != null) {
            stmt.setInt(index, value);
        } else {
            stmt.setNull(index, Types.INTEGER);
        }
    }
}
