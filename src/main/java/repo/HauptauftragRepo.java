/*
 * Reads and writes Hauptauftrag rows, and joins customer, Auftrag and Produktion tables to build
 * overview lists and archive views. Every method takes the caller's JDBC Connection, prepares its
 * own statement, binds parameters and closes statement and result set through try-with-resources.
 * No state is kept between calls, so transactions and commits stay with the caller. Single-record
 * reads go through mapResultSetToDTO into HauptauftragDTO. Overview queries share the aggregate
 * SQL from uebersichtAktiveProduktionAggregateSql, map each row into a string-keyed map and
 * condense article values with toCompactSummary. Multi-step writes such as archiving run several
 * UPDATEs in a fixed order on the same connection.
 */
package repo;

import core.IdFilterUtils;
import core.db.CustomerSqlFragments;
import core.db.DatabaseDialects;

import dto.HauptauftragDTO;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Year;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import model.AuftragStatus;

/**
 * Repository für Hauptauftrag-Datenbankoperationen.
 */
public class HauptauftragRepo {

    /** Anzahl Jahre rueckwaerts ab dem aktuellen Jahr fuer die Jahresauswahl. */
    public static final int JAHRES_ANZEIGE_BEREICH = 9;

    /**
     * Aggregat-Spalten fuer die Hauptauftrags-Uebersicht (nur Posten mit Produktion werden beruecksichtigt).
     *
     * Je Artikel-Spalte: ...Erste = kleinster nicht-leerer Wert, ...Count = Anzahl verschiedener Werte.
     */
    private static String uebersichtAktiveProduktionAggregateSql() {
        // Every aggregate is wrapped in CASE WHEN p.Prod_ID IS NOT NULL, so Auftrag rows that
        // joined no Produktion are ignored. NULLIF(TRIM(x), '') turns blank and whitespace-only
        // values into NULL, which MIN and COUNT skip. For example, Rohstoff values 'A', ' A ', ''
        // and 'B' give RohstoffErste 'A' and RohstoffCount 2. The fragment relies on the aliases a
        // and p in the surrounding query. It ends with a comma and a space, so the caller must
        // append at least one more select item.
        return "COUNT(DISTINCT p.Prod_ID) as AnzahlPosten, " +
            "MIN(CASE WHEN p.Prod_ID IS NOT NULL THEN NULLIF(TRIM(a.Rohstoff), '') END) as RohstoffErste, " +
            "COUNT(DISTINCT CASE WHEN p.Prod_ID IS NOT NULL THEN NULLIF(TRIM(a.Rohstoff), '') END) as RohstoffCount, " +
            "MIN(CASE WHEN p.Prod_ID IS NOT NULL THEN NULLIF(TRIM(a.Filtration), '') END) as FiltrationErste, " +
            "COUNT(DISTINCT CASE WHEN p.Prod_ID IS NOT NULL THEN NULLIF(TRIM(a.Filtration), '') END) as FiltrationCount, " +
            "MIN(CASE WHEN p.Prod_ID IS NOT NULL THEN NULLIF(TRIM(a.Verarbeitung), '') END) as VerarbeitungErste, " +
            "COUNT(DISTINCT CASE WHEN p.Prod_ID IS NOT NULL THEN NULLIF(TRIM(a.Verarbeitung), '') END) as VerarbeitungCount, ";
    }

    /**
     * Lädt einen Hauptauftrag nach ID.
     *
     * @param conn Datenbankverbindung
     * @param hauptauftragId Hauptauftrag_ID
     * @return HauptauftragDTO oder null wenn nicht gefunden
     * @throws SQLException bei Datenbankfehlern
     */
    public HauptauftragDTO findById(Connection conn, long hauptauftragId) throws SQLException {
        // This column list matches what mapResultSetToDTO reads by name; findByIds and findByKunde
        // use the same list.
        String sql = "SELECT Hauptauftrag_ID, Knd_ID, Datum, Status, Bemerkung, DeleteStatus, Abbruchgrund " +
                    "FROM Tabelle_Hauptauftrag WHERE Hauptauftrag_ID = ?";
        
        // The statement and the result set below are closed automatically, even when mapping
        // throws.
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, hauptauftragId);
            try (ResultSet rs = stmt.executeQuery()) {
                // Hauptauftrag_ID is compared by equality, so at most one row is expected; only
                // the first row is mapped.
                if (rs.next()) {
                    return mapResultSetToDTO(rs);
                }
            }
        }
        // No matching row gives null rather than an exception, so callers must check for null.
        return null;
    }

    /**
     * Lädt mehrere Hauptaufträge in einem Query (N+1 vermeiden).
     *
     * @param conn Datenbankverbindung
     * @param hauptauftragIds Liste der Hauptauftrag_IDs
     * @return Map Hauptauftrag_ID -> Hauptauftrag (leere Map bei leerer Liste)
     * @throws SQLException bei Datenbankfehlern
     */
    public Map<Long, HauptauftragDTO> findByIds(Connection conn, List<Long> hauptauftragIds) throws SQLException {
        // The result is a HashMap, so its iteration order is not the input order. IDs with no row
        // are simply absent.
        Map<Long, HauptauftragDTO> result = new HashMap<>();
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return result;
        }
        // Null entries are dropped because setLong takes a primitive long, and unboxing a null
        // Long would throw a NullPointerException during binding.
        List<Long> ids = new ArrayList<>();
        for (Long id : hauptauftragIds) {
            if (id != null) {
                ids.add(id);
            }
        }
        // If the list held only nulls, the method returns here, because an IN clause with no
        // placeholders would be invalid SQL.
        if (ids.isEmpty()) {
            return result;
        }
        // Builds one placeholder per ID, for example "?, ?, ?" for three IDs. The values are bound
        // below, not concatenated into the SQL.
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                placeholders.append(", ");
            }
            placeholders.append("?");
        }
        // The placeholder string is the only dynamic part of this SQL; it never contains input
        // values.
        String sql = "SELECT Hauptauftrag_ID, Knd_ID, Datum, Status, Bemerkung, DeleteStatus, Abbruchgrund " +
                "FROM Tabelle_Hauptauftrag WHERE Hauptauftrag_ID IN (" + placeholders + ")";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < ids.size(); i++) {
                // JDBC parameter indexes start at 1, so list position i is bound at index i + 1.
                stmt.setLong(i + 1, ids.get(i));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    HauptauftragDTO dto = mapResultSetToDTO(rs);
                    // A duplicated input ID matches the same row once in IN, so it produces one
                    // map entry.
                    result.put(dto.getHauptauftragId(), dto);
                }
            }
        }
        return result;
    }

    /**
     * Hauptaufträge fuer die Status-Korrektur:
     * - alle aktiven, nicht-archivierten Hauptaufträge
     * - sowie abgebrochene (discontinued) Hauptaufträge, die noch nicht fertig sind.
     */
    public List<Long> findeIdsFuerStatusKorrektur(Connection conn) throws SQLException {
        // A row is selected if it passes the ID filter and either counts as active and not
        // archived, or is discontinued with a status outside the finished values. IdFilterUtils
        // supplies the filter fragments. COALESCE, TRIM and LOWER normalize the status first, so a
        // NULL status is compared as an empty string and mixed case still matches.
        String sql = "SELECT h.Hauptauftrag_ID FROM Tabelle_Hauptauftrag h WHERE " +
            IdFilterUtils.buildIdFilter("h", "Hauptauftrag_ID", false) + " " +
            "  AND (" +
            "    (" + IdFilterUtils.buildHauptauftragActiveNonArchived("h") + ") " +
            "    OR (" +
            "      " + IdFilterUtils.buildHauptauftragDeleteStatusDiscontinued("h") + " " +
            "      AND LOWER(TRIM(COALESCE(h.Status, ''))) NOT IN (" + AuftragStatus.SQL_FERTIG_WERTE + ") " +
            "    )" +
            "  ) ORDER BY h.Hauptauftrag_ID";
        // The IDs come back in ascending order because of ORDER BY h.Hauptauftrag_ID.
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // Reads by column index 1, the only selected column.
                ids.add(rs.getLong(1));
            }
        }
        return ids;
    }

    /**
     * Liefert die IDs, deren Hauptauftrag oder ein zugehoeriger Auftrag einen schreibgeschuetzten Status hat.
     */
    public Set<Long> findeSchreibgeschuetzteIds(Connection conn, List<Long> hauptauftragIds) throws SQLException {
        // A HashSet makes the result unordered and free of duplicates.
        Set<Long> result = new HashSet<>();
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return result;
        }
        // The list is presized to the input size; null entries are skipped for the same unboxing
        // reason as in findByIds.
        List<Long> ids = new ArrayList<>(hauptauftragIds.size());
        for (Long id : hauptauftragIds) {
            if (id != null) {
                ids.add(id);
            }
        }
        // An all-null input returns before any SQL is built, so the IN list is never empty.
        if (ids.isEmpty()) {
            return result;
        }
        // Builds the placeholders the same way as findByIds, one "?" per remaining ID.
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                placeholders.append(", ");
            }
            placeholders.append("?");
        }
        // An ID is returned if its own normalized status, or the status of any Auftrag under it,
        // is in the write-protected list. For example, with inputs 5 and 7, where 5 has a
        // protected status itself and 7 has one protected Auftrag, both are returned. IDs with
        // neither condition, or with no row, are left out.
        String sql = "SELECT h.Hauptauftrag_ID FROM Tabelle_Hauptauftrag h " +
            "WHERE h.Hauptauftrag_ID IN (" + placeholders + ") " +
            "  AND (" +
            "    LOWER(TRIM(COALESCE(h.Status, ''))) IN (" + AuftragStatus.SQL_SCHREIBGESCHUETZT_WERTE + ") " +
            "    OR EXISTS (" +
            "      SELECT 1 FROM Tabelle_Auftrag a " +
            "      WHERE a.Hauptauftrag_ID = h.Hauptauftrag_ID " +
            "        AND LOWER(TRIM(COALESCE(a.Status, ''))) IN (" + AuftragStatus.SQL_SCHREIBGESCHUETZT_WERTE + ")" +
            "    )" +
            "  )";
        // Binds the IDs in list order to match the placeholders in the IN clause.
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < ids.size(); i++) {
                stmt.setLong(i + 1, ids.get(i));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getLong(1));
                }
            }
        }
        // The caller can test set membership to decide which Hauptaufträge must not be edited.
        return result;
    }

    /**
     * Lädt alle Hauptaufträge für einen Kunden.
     *
     * @param conn Datenbankverbindung
     * @param kndId Kunden-ID
     * @return Liste von HauptauftragDTO
     * @throws SQLException bei Datenbankfehlern
     */
    public List<HauptauftragDTO> findByKunde(Connection conn, int kndId) throws SQLException {
        // Returns the customer's rows newest first by Datum.
        String sql = "SELECT Hauptauftrag_ID, Knd_ID, Datum, Status, Bemerkung, DeleteStatus, Abbruchgrund " +
                "FROM Tabelle_Hauptauftrag WHERE Knd_ID = ? ORDER BY Datum DESC";
        
        // No match gives an empty list, never null.
        List<HauptauftragDTO> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The customer ID is bound as an int, matching the DTO's Knd_ID type.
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
     * Jahre mit aktiven, nicht-archivierten Hauptaufträgen, hoechstens JAHRES_ANZEIGE_BEREICH Jahre zurueck.
     */
    public List<Integer> findeVerfuegbareJahre(Connection conn) throws SQLException {
        // Year.now() reads the system clock in the default time zone, so the year boundary follows
        // the server's zone.
        int aktuellesJahr = Year.now().getValue();
        // If the current year is Y, minJahr is Y minus 9. The selection therefore covers at most
        // ten distinct years, including Y itself.
        int minJahr = aktuellesJahr - JAHRES_ANZEIGE_BEREICH;
        // EXTRACT(YEAR ...) appears in both the select list and the WHERE clause. DISTINCT
        // collapses each year to one row, and ORDER BY Jahr DESC puts the newest year first.
        String sql = "SELECT DISTINCT EXTRACT(YEAR FROM h.Datum) as Jahr " +
                "FROM Tabelle_Hauptauftrag h " +
                "WHERE " + IdFilterUtils.buildHauptauftragActiveNonArchived("h") + " " +
                "  AND h.Datum IS NOT NULL " +
                "  AND EXTRACT(YEAR FROM h.Datum) >= ? " +
                "ORDER BY Jahr DESC";
        List<Integer> jahre = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The lower year bound is the only parameter; the active/non-archived filter is a
            // fixed SQL fragment.
            stmt.setInt(1, minJahr);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int jahr = rs.getInt("Jahr");
                    // getInt returns 0 for SQL NULL, so wasNull is checked to keep a NULL year
                    // from showing up as year 0.
                    if (!rs.wasNull()) {
                        jahre.add(jahr);
                    }
                }
            }
        }
        return jahre;
    }

    /**
     * Fügt einen neuen Hauptauftrag ein.
     * Ohne Status wird "offen" gesetzt; StatusGeaendertAm ist das Datum oder die aktuelle Zeit.
     *
     * @param conn Datenbankverbindung
     * @param dto HauptauftragDTO mit Daten
     * @return Generierte Hauptauftrag_ID
     * @throws SQLException bei Datenbankfehlern
     */
    public long insert(Connection conn, HauptauftragDTO dto) throws SQLException {
        String sql;
        // Abbruchgrund is not part of the insert, so a new row starts without an abort reason even
        // if the DTO carries one.
        sql = "INSERT INTO Tabelle_Hauptauftrag (Knd_ID, Datum, Status, StatusGeaendertAm, Bemerkung, DeleteStatus) " +
              "VALUES (?, ?, ?, ?, ?, ?)";
        long generatedId;
        // RETURN_GENERATED_KEYS asks the driver to return the database-generated Hauptauftrag_ID
        // after executeUpdate.
        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setInt(1, dto.getKndId());
            // Datum is passed exactly as the DTO holds it. Only StatusGeaendertAm below gets a
            // fallback.
            stmt.setTimestamp(2, dto.getDatum());
            // A DTO without a status is stored with the dbValue of AuftragStatus.OFFEN.
            stmt.setString(3, dto.getStatus() != null ? dto.getStatus() : AuftragStatus.OFFEN.dbValue());
            // StatusGeaendertAm takes Datum when present, otherwise the JVM's current time. This
            // is the application clock, unlike the CURRENT_TIMESTAMP that updateStatus uses.
            stmt.setTimestamp(4, dto.getDatum() != null ? dto.getDatum() : new Timestamp(System.currentTimeMillis()));
            stmt.setString(5, dto.getBemerkung());
            stmt.setString(6, dto.getDeleteStatus());
            stmt.executeUpdate();
            // The generated-keys result set is read right after the insert on the same statement,
            // before the statement closes.
            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    generatedId = generatedKeys.getLong(1);
                } else {
                    // If the driver returns no key, an exception is thrown even though the row may
                    // already be inserted in the caller's transaction; rolling back is up to the
                    // caller.
                    throw new SQLException("Fehler beim Abrufen der generierten Hauptauftrag_ID");
                }
            }
        }
        return generatedId;
    }

    /**
     * Aktualisiert einen bestehenden Hauptauftrag.
     *
     * @param conn Datenbankverbindung
     * @param dto HauptauftragDTO mit aktualisierten Daten
     * @throws SQLException bei Datenbankfehlern
     */
    public void update(Connection conn, HauptauftragDTO dto) throws SQLException {
        // All five columns are overwritten with the DTO's values, nulls included.
        // StatusGeaendertAm, ArchiviertAm and Abbruchgrund are not touched, so a status change
        // made through this method does not refresh StatusGeaendertAm as updateStatus does.
        String sql = "UPDATE Tabelle_Hauptauftrag SET Knd_ID = ?, Datum = ?, Status = ?, " +
                     "Bemerkung = ?, DeleteStatus = ? WHERE Hauptauftrag_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, dto.getKndId());
            stmt.setTimestamp(2, dto.getDatum());
            stmt.setString(3, dto.getStatus());
            stmt.setString(4, dto.getBemerkung());
            stmt.setString(5, dto.getDeleteStatus());
            stmt.setLong(6, dto.getHauptauftragId());
            
            // The affected-row count tells an unknown ID apart from a successful write.
            int affectedRows = stmt.executeUpdate();
            // Zero rows means no row with this ID exists, and that is reported as an SQLException.
            if (affectedRows == 0) {
                throw new SQLException("Kein Hauptauftrag mit ID " + dto.getHauptauftragId() + " gefunden");
            }
        }
    }

    /**
     * Aktualisiert nur den Status eines Hauptauftrags.
     * StatusGeaendertAm wird auf CURRENT_TIMESTAMP gesetzt.
     *
     * @param conn Datenbankverbindung
     * @param hauptauftragId Hauptauftrag_ID
     * @param status Neuer Status
     * @throws SQLException bei Datenbankfehlern
     */
    public void updateStatus(Connection conn, long hauptauftragId, String status) throws SQLException {
        // Status and StatusGeaendertAm change in one statement, and the timestamp comes from the
        // database clock.
        String sql = "UPDATE Tabelle_Hauptauftrag SET Status = ?, StatusGeaendertAm = CURRENT_TIMESTAMP WHERE Hauptauftrag_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, status);
            stmt.setLong(2, hauptauftragId);
            int affectedRows = stmt.executeUpdate();
            // An unknown ID raises an SQLException instead of silently doing nothing.
            if (affectedRows == 0) {
                throw new SQLException("Kein Hauptauftrag mit ID " + hauptauftragId + " gefunden");
            }
        }
    }

    /**
     * Aktualisiert nur die Bemerkung eines Hauptauftrags.
     *
     * @param conn Datenbankverbindung
     * @param hauptauftragId Hauptauftrag_ID
     * @param bemerkung Neue Bemerkung (kann null sein)
     * @throws SQLException bei Datenbankfehlern
     */
    public void updateBemerkung(Connection conn, long hauptauftragId, String bemerkung) throws SQLException {
        // Only Bemerkung changes; passing null clears it.
        String sql = "UPDATE Tabelle_Hauptauftrag SET Bemerkung = ? WHERE Hauptauftrag_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, bemerkung);
            stmt.setLong(2, hauptauftragId);
            
            int affectedRows = stmt.executeUpdate();
            // Zero affected rows is treated as a missing Hauptauftrag.
            if (affectedRows == 0) {
                throw new SQLException("Kein Hauptauftrag mit ID " + hauptauftragId + " gefunden");
            }
        }
    }

    /**
     * Aktualisiert nur den Löschstatus eines Hauptauftrags.
     *
     * @param conn Datenbankverbindung
     * @param hauptauftragId Hauptauftrag_ID
     * @param deleteStatus Neuer Löschstatus ("active", "discontinued", "deleted")
     * @throws SQLException bei Datenbankfehlern
     */
    public void updateDeleteStatus(Connection conn, long hauptauftragId, String deleteStatus) throws SQLException {
        // The value is written as given; nothing here checks it against the values listed in the
        // Javadoc.
        String sql = "UPDATE Tabelle_Hauptauftrag SET DeleteStatus = ? WHERE Hauptauftrag_ID = ?";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, deleteStatus);
            stmt.setLong(2, hauptauftragId);
            
            int affectedRows = stmt.executeUpdate();
            // Zero affected rows is reported as an SQLException, the same as in the other
            // single-column updates.
            if (affectedRows == 0) {
                throw new SQLException("Kein Hauptauftrag mit ID " + hauptauftragId + " gefunden");
            }
        }
    }

    /**
     * Liefert alle geloeschten Hauptaufträge mit Zusatzinfos (Kundenname).
     *
     * @param conn Datenbankverbindung
     * @return Liste von Maps mit Hauptauftrag-Daten
     * @throws SQLException bei Datenbankfehlern
     */
    public List<Map<String, Object>> findeGeloeschte(Connection conn) throws SQLException {
        // The LEFT JOIN keeps rows whose customer is missing, with the display name then built
        // from h.Knd_ID by the CustomerSqlFragments expression. DeleteStatus is trimmed and
        // lowercased before the comparison, so values such as ' Deleted ' also match.
        String sql =
            "SELECT h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.DeleteStatus, h.ArchiviertAm, " +
            CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID") + " as Kunde " +
            "FROM Tabelle_Hauptauftrag h " +
            "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID " +
            "WHERE LOWER(TRIM(COALESCE(h.DeleteStatus, ''))) = 'deleted' " +
            "ORDER BY h.Datum DESC";

        // The shared loader reads exactly the seven selected column names, so the select list here
        // must keep them.
        return ladeHauptauftragDeleteRows(conn, sql);
    }

    /**
     * Liefert nur archivierte Hauptaufträge, die noch nicht endgueltig geloescht sind.
     * Geloeschte Archive erscheinen ausschliesslich in findeGeloeschte().
     */
    public List<Map<String, Object>> findeArchivierte(Connection conn) throws SQLException {
        // Rows with DeleteStatus 'deleted' are excluded here, so a deleted row that is also
        // archived appears only in findeGeloeschte. Because of this, the two lists never overlap.
        // A NULL DeleteStatus becomes '' and passes the <> test.
        String sql =
            "SELECT h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.DeleteStatus, h.ArchiviertAm, " +
            CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID") + " as Kunde " +
            "FROM Tabelle_Hauptauftrag h " +
            "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID " +
            "WHERE h.ArchiviertAm IS NOT NULL " +
            "  AND LOWER(TRIM(COALESCE(h.DeleteStatus, ''))) <> 'deleted' " +
            "ORDER BY h.ArchiviertAm DESC";

        // Same row mapping as findeGeloeschte; this list is ordered by archive time, newest first.
        return ladeHauptauftragDeleteRows(conn, sql);
    }

    /** Geloeschte und archivierte Hauptaufträge in einer Liste. */
    public List<Map<String, Object>> findeGeloeschteUndArchivierte(Connection conn) throws SQLException {
        // Deleted rows come first, ordered by Datum, followed by archived rows ordered by
        // ArchiviertAm; the combined list is not re-sorted. The two WHERE clauses are disjoint, so
        // no ID appears twice.
        List<Map<String, Object>> alle = new ArrayList<>(findeGeloeschte(conn));
        alle.addAll(findeArchivierte(conn));
        return alle;
    }

    /**
     * Runs a parameterless SQL string and maps every row. The SQL must select Hauptauftrag_ID,
     * Knd_ID, Datum, Status, DeleteStatus, ArchiviertAm and Kunde under exactly these names.
     */
    private List<Map<String, Object>> ladeHauptauftragDeleteRows(Connection conn, String sql) throws SQLException {
        List<Map<String, Object>> results = new ArrayList<>();

        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                // Here the ID is read as a long, while the overview mapper below reads it with
                // getInt.
                row.put("Hauptauftrag_ID", rs.getLong("Hauptauftrag_ID"));
                // getInt returns 0 when Knd_ID is NULL, so a missing customer ID shows up as 0 in
                // the map.
                row.put("Knd_ID", rs.getInt("Knd_ID"));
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
     * Stellt einen Hauptauftrag wieder her (Loeschstatus entfernen).
     *
     * @param conn Datenbankverbindung
     * @param hauptauftragId ID des Hauptauftrags
     * @throws SQLException bei Datenbankfehlern
     */
    public void wiederherstelleHauptauftrag(Connection conn, long hauptauftragId) throws SQLException {
        // Restoring sets DeleteStatus to NULL, not to a named status. Queries that use COALESCE
        // compare this as an empty string.
        String sql = "UPDATE Tabelle_Hauptauftrag SET DeleteStatus = NULL WHERE Hauptauftrag_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, hauptauftragId);
            // The affected-row count is not checked, so an unknown ID completes without error.
            stmt.executeUpdate();
        }
    }

    /**
     * Archiviert einen Hauptauftrag samt Aufträgen und Produktionen (setzt ArchiviertAm, wo noch leer).
     *
     * @param conn Datenbankverbindung
     * @param hauptauftragId ID des Hauptauftrags
     * @throws SQLException bei Datenbankfehlern
     */
    public void archiviereHauptauftrag(Connection conn, long hauptauftragId) throws SQLException {
        // The IS NULL condition keeps the first archive timestamp on repeated calls, so archiving
        // twice does not move ArchiviertAm. The order is Hauptauftrag, then Auftrag, then
        // Produktion.
        String sqlHa = "UPDATE Tabelle_Hauptauftrag SET ArchiviertAm = CURRENT_TIMESTAMP " +
            "WHERE Hauptauftrag_ID = ? AND ArchiviertAm IS NULL";
        try (PreparedStatement stmt = conn.prepareStatement(sqlHa)) {
            stmt.setLong(1, hauptauftragId);
            stmt.executeUpdate();
        }
        // Only Auftrag rows without a timestamp are updated, so rows archived earlier keep their
        // own time.
        String sqlAuftrag = "UPDATE Tabelle_Auftrag SET ArchiviertAm = COALESCE(ArchiviertAm, CURRENT_TIMESTAMP) " +
            "WHERE Hauptauftrag_ID = ? AND ArchiviertAm IS NULL";
        try (PreparedStatement stmt = conn.prepareStatement(sqlAuftrag)) {
            stmt.setLong(1, hauptauftragId);
            stmt.executeUpdate();
        }
        // Produktion rows are found through a subquery on Tabelle_Auftrag.Hauptauftrag_ID. That
        // subquery does not depend on the archive state just written, so the step finds all
        // Produktion rows of the Hauptauftrag whatever the order of the two steps above.
        String sqlProd = "UPDATE Tabelle_Produktion SET ArchiviertAm = COALESCE(ArchiviertAm, CURRENT_TIMESTAMP) " +
            "WHERE Auftrag_ID IN (SELECT Auftrag_ID FROM Tabelle_Auftrag WHERE Hauptauftrag_ID = ?) " +
            "AND ArchiviertAm IS NULL";
        try (PreparedStatement stmt = conn.prepareStatement(sqlProd)) {
            stmt.setLong(1, hauptauftragId);
            stmt.executeUpdate();
        }
    }

    /**
     * Hebt die Archivierung eines Hauptauftrags samt Aufträgen und Produktionen auf (setzt ArchiviertAm = NULL).
     *
     * @param conn Datenbankverbindung
     * @param hauptauftragId ID des Hauptauftrags
     * @throws SQLException bei Datenbankfehlern
     */
    public void archivierungAufheben(Connection conn, long hauptauftragId) throws SQLException {
        // Clearing runs in reverse order: Produktion, then Auftrag, then Hauptauftrag. There is no
        // IS NOT NULL condition, so every Auftrag and Produktion under the Hauptauftrag loses its
        // ArchiviertAm, including rows that were archived separately.
        String sqlProd = "UPDATE Tabelle_Produktion SET ArchiviertAm = NULL " +
            "WHERE Auftrag_ID IN (SELECT Auftrag_ID FROM Tabelle_Auftrag WHERE Hauptauftrag_ID = ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sqlProd)) {
            stmt.setLong(1, hauptauftragId);
            stmt.executeUpdate();
        }
        // Clears all Auftrag rows of this Hauptauftrag in one statement.
        String sqlAuftrag = "UPDATE Tabelle_Auftrag SET ArchiviertAm = NULL WHERE Hauptauftrag_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sqlAuftrag)) {
            stmt.setLong(1, hauptauftragId);
            stmt.executeUpdate();
        }
        // The Hauptauftrag itself is cleared last. If a step fails, a caller that rolls back gets
        // the earlier state back.
        String sqlHa = "UPDATE Tabelle_Hauptauftrag SET ArchiviertAm = NULL WHERE Hauptauftrag_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sqlHa)) {
            stmt.setLong(1, hauptauftragId);
            stmt.executeUpdate();
        }
    }

    /**
     * Setzt AbgeschlossenAm nur, wenn es noch nicht gesetzt ist.
     *
     * @return Anzahl aktualisierter Zeilen (0 = Zeitstempel war bereits gesetzt)
     */
    public int setzeAbgeschlossenAmIfNull(Connection conn, long hauptauftragId) throws SQLException {
        // The IS NULL condition makes the call idempotent: the first call returns 1 and sets the
        // time, and later calls return 0. An unknown ID also returns 0.
        String sql = "UPDATE Tabelle_Hauptauftrag SET AbgeschlossenAm = CURRENT_TIMESTAMP " +
            "WHERE Hauptauftrag_ID = ? AND AbgeschlossenAm IS NULL";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, hauptauftragId);
            return stmt.executeUpdate();
        }
    }

    /** Hauptaufträge, die fuer eine Archiv-Erinnerung infrage kommen (aktiv, fertig, aelter als N Jahre). */
    public int zaehleArchivReminderKandidaten(Connection conn, int jahre) throws SQLException {
        // Candidates are active, not archived, have status 'abgeschlossen' or 'verrechnet' after
        // normalization, and have an AbgeschlossenAm older than the given number of years. The
        // dialect supplies the date arithmetic. The only parameter bound below is the year count
        // at index 1.
        String sql =
            "SELECT COUNT(*) FROM Tabelle_Hauptauftrag h " +
            "WHERE " + IdFilterUtils.buildHauptauftragActiveNonArchived("h") + " " +
            "  AND LOWER(TRIM(COALESCE(h.Status, ''))) IN ('abgeschlossen', 'verrechnet') " +
            "  AND h.AbgeschlossenAm IS NOT NULL " +
            "  AND h.AbgeschlossenAm < " + DatabaseDialects.current().sqlTimestampYearsAgoParam();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The year count is clamped to at least 1, so 0 or a negative value counts as one year
            // back.
            stmt.setInt(1, Math.max(1, jahre));
            try (ResultSet rs = stmt.executeQuery()) {
                // COUNT(*) always returns one row; the 0 fallback covers the case where it does
                // not.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Archiviert alle Hauptaufträge, die fuer eine Archiv-Erinnerung infrage kommen.
     *
     * @return Anzahl archivierter Hauptaufträge
     */
    public int archiviereReminderKandidaten(Connection conn, int jahre) throws SQLException {
        // This WHERE clause must stay identical to the one in zaehleArchivReminderKandidaten, so
        // that the count shown before archiving matches the number archived.
        String select =
            "SELECT h.Hauptauftrag_ID FROM Tabelle_Hauptauftrag h " +
            "WHERE " + IdFilterUtils.buildHauptauftragActiveNonArchived("h") + " " +
            "  AND LOWER(TRIM(COALESCE(h.Status, ''))) IN ('abgeschlossen', 'verrechnet') " +
            "  AND h.AbgeschlossenAm IS NOT NULL " +
            "  AND h.AbgeschlossenAm < " + DatabaseDialects.current().sqlTimestampYearsAgoParam();
        // All IDs are collected first, so the select's result set is closed before the archive
        // updates run on the same connection.
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(select)) {
            // The same clamping as in the count method: at least one year.
            stmt.setInt(1, Math.max(1, jahre));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
        }
        for (Long id : ids) {
            // Each call runs three UPDATEs. If one fails partway, the earlier archives stay in
            // place unless the caller rolls back the transaction.
            archiviereHauptauftrag(conn, id);
        }
        // Returns the number of selected candidates, not a summed count of updated rows.
        return ids.size();
    }

    /** Setzt DeleteStatus 'discontinued' auf 'active', sofern der Status fertig ist. */
    public int setDiscontinuedAufActiveNurAbgeschlossene(Connection conn) throws SQLException {
        // DeleteStatus is trimmed here but not lowercased, so only the exact lowercase value
        // 'discontinued' matches. Status is lowercased and compared with the finished values.
        String sql = "UPDATE Tabelle_Hauptauftrag SET DeleteStatus = 'active' " +
            "WHERE TRIM(COALESCE(DeleteStatus, '')) = 'discontinued' " +
            "  AND LOWER(TRIM(COALESCE(Status, ''))) IN (" + AuftragStatus.SQL_FERTIG_WERTE + ")";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Returns the number of rows switched to 'active'; 0 when nothing matched.
            return stmt.executeUpdate();
        }
    }

    /**
     * Lädt alle Hauptaufträge mit Kundeninformationen und Aggregationen über Produktionen.
     * Verwendet NULLIF(TRIM(x),'') gegen Leer-/Whitespace-Varianten in Artikel-Spalten.
     * Wichtig: Entfernte Hauptaufträge werden nicht geladen.
     *
     * @param conn Datenbankverbindung
     * @return Liste von Maps mit HA-Daten inkl. Kundendaten und Artikel-Aggregationen
     * @throws SQLException bei Datenbankfehlern
     */
    public List<Map<String, Object>> findeMitKundenUndProduktion(Connection conn) throws SQLException {
        // The filters for customer, Auftrag and Produktion sit in the ON clauses, not in WHERE.
        // Excluded children therefore drop out of the aggregates without removing the Hauptauftrag
        // row. A Hauptauftrag without any Produktion still appears, with AnzahlPosten 0 and empty
        // summaries. MAX(COALESCE(h.StatusGeaendertAm, h.Datum)) is needed because that column is
        // not in GROUP BY; all rows of a group share the same h values, so MAX simply returns it.
        String sql = 
            "SELECT h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.Bemerkung, " +
            "k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Name, k.Vorname, k.PLZ, k.Land, " +
            CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID") + " as Kunde, " +
            CustomerSqlFragments.kundeOrtCase("k") + " as Ort, " +
            uebersichtAktiveProduktionAggregateSql() +
            "CASE WHEN h.Bemerkung IS NOT NULL AND TRIM(h.Bemerkung) != '' THEN 'ICON_EYE Anzeigen' ELSE '' END as BemerkungAnzeige, " +
            "MAX(p.Produktionsdatum) as Produktionsdatum, " +
            "MAX(COALESCE(h.StatusGeaendertAm, h.Datum)) as StatusGeaendertAm " +
            "FROM Tabelle_Hauptauftrag h " +
            "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID " +
            "  AND " + IdFilterUtils.buildJoinCustomerIdFilter("k") + " " +
            "LEFT JOIN Tabelle_Auftrag a ON h.Hauptauftrag_ID = a.Hauptauftrag_ID " +
            "  AND " + IdFilterUtils.buildJoinActiveNonArchivedFilter("a") + " " +
            "  AND " + IdFilterUtils.buildJoinIdFilter("a", "Auftrag_ID") + " " +
            "LEFT JOIN Tabelle_Produktion p ON a.Auftrag_ID = p.Auftrag_ID " +
            "  AND " + IdFilterUtils.buildJoinActiveNonArchivedFilter("p") + " " +
            "  AND " + IdFilterUtils.buildJoinIdFilter("p", "Prod_ID") + " " +
            "WHERE " + IdFilterUtils.buildIdFilter("h", "Hauptauftrag_ID", false) + " " +
            "  AND " + IdFilterUtils.buildHauptauftragActiveNonArchived("h") + " " +
            "GROUP BY h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.Bemerkung, " +
            "k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Name, k.Vorname, k.PLZ, k.Ort, k.Land " +
            "ORDER BY h.Hauptauftrag_ID DESC";

        // An empty list comes back when no row passes the filters.
        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // Mapping is shared with the by-ID and paged variants through
                // mapRowToHauptauftragMitKunde.
                results.add(mapRowToHauptauftragMitKunde(rs));
            }
        }
        return results;
    }

    /**
     * Lädt einen aktiven Hauptauftrag mit Kundeninformationen und Aggregationen (wie findeMitKundenUndProduktion).
     */
    public List<Map<String, Object>> findeMitKundenUndProduktionById(Connection conn, long hauptauftragId)
            throws SQLException {
        // The same query as findeMitKundenUndProduktion, plus an equality condition on the ID. The
        // list therefore holds zero or one element, and the ORDER BY has no effect on it.
        String sql =
            "SELECT h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.Bemerkung, " +
            "k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Name, k.Vorname, k.PLZ, k.Land, " +
            CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID") + " as Kunde, " +
            CustomerSqlFragments.kundeOrtCase("k") + " as Ort, " +
            uebersichtAktiveProduktionAggregateSql() +
            "CASE WHEN h.Bemerkung IS NOT NULL AND TRIM(h.Bemerkung) != '' THEN 'ICON_EYE Anzeigen' ELSE '' END as BemerkungAnzeige, " +
            "MAX(p.Produktionsdatum) as Produktionsdatum, " +
            "MAX(COALESCE(h.StatusGeaendertAm, h.Datum)) as StatusGeaendertAm " +
            "FROM Tabelle_Hauptauftrag h " +
            "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID " +
            "  AND " + IdFilterUtils.buildJoinCustomerIdFilter("k") + " " +
            "LEFT JOIN Tabelle_Auftrag a ON h.Hauptauftrag_ID = a.Hauptauftrag_ID " +
            "  AND " + IdFilterUtils.buildJoinActiveNonArchivedFilter("a") + " " +
            "  AND " + IdFilterUtils.buildJoinIdFilter("a", "Auftrag_ID") + " " +
            "LEFT JOIN Tabelle_Produktion p ON a.Auftrag_ID = p.Auftrag_ID " +
            "  AND " + IdFilterUtils.buildJoinActiveNonArchivedFilter("p") + " " +
            "  AND " + IdFilterUtils.buildJoinIdFilter("p", "Prod_ID") + " " +
            "WHERE " + IdFilterUtils.buildIdFilter("h", "Hauptauftrag_ID", false) + " " +
            "  AND " + IdFilterUtils.buildHauptauftragActiveNonArchived("h") + " " +
            "  AND h.Hauptauftrag_ID = ? " +
            "GROUP BY h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.Bemerkung, " +
            "k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Name, k.Vorname, k.PLZ, k.Ort, k.Land " +
            "ORDER BY h.Hauptauftrag_ID DESC";

        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The ID is the only bound parameter, because every other filter is a fixed SQL
            // fragment.
            stmt.setLong(1, hauptauftragId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapRowToHauptauftragMitKunde(rs));
                }
            }
        }
        return results;
    }

    /**
     * Uebersicht im Datumsbereich (Hauptauftrags-Ebene).
     *
     * @param conn DB
     * @param vonDatum inkl.
     * @param bisDatum inkl.
     */
    public List<Map<String, Object>> findeMitKundenUndProduktionImZeitraum(
            Connection conn, java.sql.Date vonDatum, java.sql.Date bisDatum) throws SQLException {
        // A null status filter means no status restriction.
        return findeMitKundenUndProduktionImZeitraum(conn, vonDatum, bisDatum, null);
    }

    /**
     * @param statusFilter leer/Alle = kein Statusfilter; sonst komma-separierte Werte
     */
    public List<Map<String, Object>> findeMitKundenUndProduktionImZeitraum(
            Connection conn, java.sql.Date vonDatum, java.sql.Date bisDatum, String statusFilter) throws SQLException {
        // Limit -1 disables LIMIT and OFFSET, so every matching row is returned. The count query
        // still runs, but its result is discarded here.
        return findeMitKundenUndProduktionImZeitraumPaged(conn, vonDatum, bisDatum, statusFilter, null, -1, 0).rows();
    }

    /**
     * Uebersicht im Zeitraum mit SQL-LIMIT/OFFSET und optionaler Volltextsuche.
     *
     * @param limit &lt;=0 ohne LIMIT
     */
    public UebersichtPage findeMitKundenUndProduktionImZeitraumPaged(
            Connection conn,
            java.sql.Date vonDatum,
            java.sql.Date bisDatum,
            String statusFilter,
            String suche,
            int limit,
            int offset) throws SQLException {
        // An empty list means no status condition is added at all.
        List<String> dbStatuses = resolveStatusFilterDbValues(statusFilter);
        // A null search text is treated as empty, which means no search condition.
        String sucheTrim = suche != null ? suche.trim() : "";
        boolean hasSuche = !sucheTrim.isEmpty();
        // Lowercasing with Locale.ROOT keeps the pattern independent of the default locale,
        // matching the SQL LOWER on the column side. For example, " Ma " becomes "%ma%". Any % or
        // _ the user types is kept and acts as a LIKE wildcard.
        String like = "%" + sucheTrim.toLowerCase(java.util.Locale.ROOT) + "%";
        String kundeExpr = CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID");
        String ortExpr = CustomerSqlFragments.kundeOrtCase("k");

        // The WHERE clause is built once and used by both the count query and the data query. Both
        // therefore bind the same parameters in the same order through bindUebersichtFilterParams.
        StringBuilder where = new StringBuilder();
        where.append("WHERE ").append(IdFilterUtils.buildIdFilter("h", "Hauptauftrag_ID", false)).append(' ');
        where.append("  AND ").append(IdFilterUtils.buildHauptauftragActiveNonArchived("h")).append(' ');
        where.append("  AND CAST(h.Datum AS DATE) >= ? AND CAST(h.Datum AS DATE) <= ? ");
        // One placeholder per resolved status; for example, two statuses give "IN (?,?)". This
        // comparison has no COALESCE, so a row with a NULL status never matches when a status
        // filter is active.
        if (!dbStatuses.isEmpty()) {
            where.append(" AND LOWER(TRIM(h.Status)) IN (");
            for (int i = 0; i < dbStatuses.size(); i++) {
                if (i > 0) where.append(',');
                where.append('?');
            }
            where.append(") ");
        }
        // Seven LIKE conditions are added here, and bindUebersichtFilterParams binds exactly seven
        // search values; the two counts must stay equal.
        if (hasSuche) {
            where.append(" AND (");
            where.append("LOWER(CAST(h.Hauptauftrag_ID AS CHAR(32))) LIKE ?");
            where.append(" OR LOWER(").append(kundeExpr).append(") LIKE ?");
            where.append(" OR LOWER(").append(ortExpr).append(") LIKE ?");
            where.append(" OR LOWER(COALESCE(k.Name, '')) LIKE ?");
            where.append(" OR LOWER(COALESCE(k.Vorname, '')) LIKE ?");
            where.append(" OR LOWER(COALESCE(k.Organisationsname, '')) LIKE ?");
            where.append(" OR LOWER(COALESCE(k.PLZ, '')) LIKE ?");
            where.append(") ");
        }

        // The count query joins only the customer, because the WHERE clause refers only to h and
        // k. Without the Auftrag and Produktion joins, each Hauptauftrag is counted once as long
        // as the customer join matches at most one row.
        String fromKunde = "FROM Tabelle_Hauptauftrag h " +
            "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID " +
            "  AND " + IdFilterUtils.buildJoinCustomerIdFilter("k") + " ";

        // The count covers every matching Hauptauftrag, independent of limit and offset.
        String countSql = "SELECT COUNT(*) " + fromKunde + where;
        int totalCount;
        try (PreparedStatement countStmt = conn.prepareStatement(countSql)) {
            bindUebersichtFilterParams(countStmt, vonDatum, bisDatum, dbStatuses, hasSuche, like);
            try (ResultSet rs = countStmt.executeQuery()) {
                // The fallback to 0 is for an empty count result set.
                totalCount = rs.next() ? rs.getInt(1) : 0;
            }
        }

        // The Auftrag and Produktion joins are appended after fromKunde, and the shared WHERE
        // follows all joins. This order must be kept, because the WHERE text is reused unchanged
        // from the count query.
        String dataSql =
            "SELECT h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.Bemerkung, " +
            "k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Name, k.Vorname, k.PLZ, k.Land, " +
            kundeExpr + " as Kunde, " +
            ortExpr + " as Ort, " +
            uebersichtAktiveProduktionAggregateSql() +
            "CASE WHEN h.Bemerkung IS NOT NULL AND TRIM(h.Bemerkung) != '' THEN 'ICON_EYE Anzeigen' ELSE '' END as BemerkungAnzeige, " +
            "MAX(p.Produktionsdatum) as Produktionsdatum, " +
            "MAX(COALESCE(h.StatusGeaendertAm, h.Datum)) as StatusGeaendertAm " +
            fromKunde +
            "LEFT JOIN Tabelle_Auftrag a ON h.Hauptauftrag_ID = a.Hauptauftrag_ID " +
            "  AND " + IdFilterUtils.buildJoinActiveNonArchivedFilter("a") + " " +
            "  AND " + IdFilterUtils.buildJoinIdFilter("a", "Auftrag_ID") + " " +
            "LEFT JOIN Tabelle_Produktion p ON a.Auftrag_ID = p.Auftrag_ID " +
            "  AND " + IdFilterUtils.buildJoinActiveNonArchivedFilter("p") + " " +
            "  AND " + IdFilterUtils.buildJoinIdFilter("p", "Prod_ID") + " " +
            where +
            "GROUP BY h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.Bemerkung, " +
            "k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Name, k.Vorname, k.PLZ, k.Ort, k.Land " +
            "ORDER BY h.Hauptauftrag_ID DESC";
        // LIMIT and OFFSET are appended after ORDER BY only when limit is positive, which adds two
        // more placeholders.
        if (limit > 0) {
            dataSql += " LIMIT ? OFFSET ?";
        }

        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(dataSql)) {
            // The binder returns the next free parameter index, so limit and offset are bound
            // right after the filter values.
            int next = bindUebersichtFilterParams(stmt, vonDatum, bisDatum, dbStatuses, hasSuche, like);
            if (limit > 0) {
                stmt.setInt(next++, limit);
                // A negative offset is clamped to 0. For example, limit 50 with offset -10 reads
                // the first 50 rows.
                stmt.setInt(next, Math.max(0, offset));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapRowToHauptauftragMitKunde(rs));
                }
            }
        }
        // The page combines the limited rows with the unlimited total, for paging controls.
        return new UebersichtPage(results, totalCount);
    }

    /**
     * Binds values in the order their placeholders appear in the WHERE clause: from-date, to-date,
     * each status, then seven search values. It returns the next free index. For example, with two
     * statuses and a search text, the dates go to indexes 1 and 2, the statuses to 3 and 4, the
     * search values to 5 through 11, and it returns 12.
     */
    private static int bindUebersichtFilterParams(
            PreparedStatement stmt,
            java.sql.Date vonDatum,
            java.sql.Date bisDatum,
            List<String> dbStatuses,
            boolean hasSuche,
            String like) throws SQLException {
        int param = 1;
        // The dates are compared against CAST(h.Datum AS DATE), so both bounds are inclusive whole
        // days.
        stmt.setDate(param++, vonDatum);
        stmt.setDate(param++, bisDatum);
        for (String dbStatus : dbStatuses) {
            stmt.setString(param++, dbStatus);
        }
        if (hasSuche) {
            // Seven matches the number of LIKE conditions: ID, customer display name, Ort, Name,
            // Vorname, Organisationsname and PLZ.
            for (int i = 0; i < 7; i++) {
                stmt.setString(param++, like);
            }
        }
        // The return value is the index for any parameter that follows, such as LIMIT.
        return param;
    }

    /** Ergebnis einer paginierten Uebersichtsabfrage (Zeilen + Gesamtanzahl fuer UI). */
    public static final class UebersichtPage {
        /**
         * Never null: the constructor replaces a null list with an immutable empty list.
         */
        private final List<Map<String, Object>> rows;
        /**
         * Never negative, because the constructor clamps it to 0.
         */
        private final int totalCount;

        public UebersichtPage(List<Map<String, Object>> rows, int totalCount) {
            // A null row list becomes an immutable empty list, so rows() can be iterated without a
            // null check.
            this.rows = rows != null ? rows : java.util.List.of();
            // A negative count is stored as 0.
            this.totalCount = Math.max(0, totalCount);
        }

        public List<Map<String, Object>> rows() {
            return rows;
        }

        public int totalCount() {
            return totalCount;
        }
    }

    /** Mappt die komma-separierten Filterwerte auf kanonische DB-Strings. */
    static List<String> resolveStatusFilterDbValues(String statusFilter) {
        // The result list keeps the order of first appearance, which is also the order in which
        // the IN placeholders are bound.
        List<String> out = new ArrayList<>();
        // Null, blank, or "Alle" in any letter case means no filter, returned as an empty list.
        if (statusFilter == null || statusFilter.isBlank()
            || "Alle".equalsIgnoreCase(statusFilter.trim())) {
            return out;
        }
        // Splits on commas and trims each token. Empty tokens and "Alle" tokens are skipped, and
        // tokens that AuftragStatus.tryParse cannot parse are dropped silently. For example, "a,
        // ,Alle,a" yields at most one entry, for a.
        for (String part : statusFilter.split(",")) {
            String token = part.trim();
            if (token.isEmpty() || "Alle".equalsIgnoreCase(token)) {
                continue;
            }
            AuftragStatus.tryParse(token).ifPresent(st -> {
                // Duplicates are removed by database value, so two tokens that map to the same
                // status produce only one placeholder.
                if (!out.contains(st.dbValue())) {
                    out.add(st.dbValue());
                }
            });
        }
        // If no token parses, the list is empty. The query then has no status condition and
        // returns all statuses, rather than matching nothing.
        return out;
    }

    /**
     * The map keys mirror the select aliases of the overview queries. Every key read here must be
     * selected by each query that uses this mapper.
     */
    private Map<String, Object> mapRowToHauptauftragMitKunde(ResultSet rs) throws SQLException {
        Map<String, Object> hauptauftrag = new HashMap<>();
        // The ID is read with getInt here, while the delete/archive loader reads it as a long.
        hauptauftrag.put("Hauptauftrag_ID", rs.getInt("Hauptauftrag_ID"));
        hauptauftrag.put("Knd_ID", rs.getInt("Knd_ID"));
        hauptauftrag.put("Datum", rs.getTimestamp("Datum"));
        hauptauftrag.put("Status", rs.getString("Status"));
        hauptauftrag.put("Bemerkung", rs.getString("Bemerkung"));
        // getBoolean returns false for NULL, for example when no customer row joined.
        hauptauftrag.put("IstOrganisation", rs.getBoolean("IstOrganisation"));
        hauptauftrag.put("Organisationsname", rs.getString("Organisationsname"));
        hauptauftrag.put("Organisationszusatz", rs.getString("Organisationszusatz"));
        hauptauftrag.put("Name", rs.getString("Name"));
        hauptauftrag.put("Vorname", rs.getString("Vorname"));
        hauptauftrag.put("PLZ", rs.getString("PLZ"));
        hauptauftrag.put("Ort", rs.getString("Ort"));
        hauptauftrag.put("Land", rs.getString("Land"));
        hauptauftrag.put("Kunde", rs.getString("Kunde"));
        hauptauftrag.put("AnzahlPosten", rs.getInt("AnzahlPosten"));
        // The article type summary is built from the Rohstoff aggregate columns, which
        // toCompactSummary reads as RohstoffErste and RohstoffCount.
        hauptauftrag.put("ArtSummary", toCompactSummary(rs, "Rohstoff"));
        hauptauftrag.put("FiltrationSummary", toCompactSummary(rs, "Filtration"));
        hauptauftrag.put("VerarbeitungSummary", toCompactSummary(rs, "Verarbeitung"));
        hauptauftrag.put("BemerkungAnzeige", rs.getString("BemerkungAnzeige"));
        hauptauftrag.put("Produktionsdatum", rs.getTimestamp("Produktionsdatum"));
        // StatusGeaendertAm goes through a helper that falls back to Datum.
        putStatusGeaendertAm(hauptauftrag, rs);
        return hauptauftrag;
    }

    /**
     * If reading StatusGeaendertAm throws an SQLException, for example because the column is not
     * in the result set, Datum is stored under that key instead. If Datum cannot be read either,
     * that exception propagates.
     */
    private static void putStatusGeaendertAm(Map<String, Object> hauptauftrag, ResultSet rs) throws SQLException {
        try {
            hauptauftrag.put("StatusGeaendertAm", rs.getTimestamp("StatusGeaendertAm"));
        } catch (SQLException e) {
            hauptauftrag.put("StatusGeaendertAm", rs.getTimestamp("Datum"));
        }
    }

    /**
     * Lädt aktive Hauptaufträge mit Kundeninformationen und Aggregationen über Produktionen.
     * Verwendet NULLIF(TRIM(x),'') gegen Leer-/Whitespace-Varianten in Artikel-Spalten.
     * Wichtig: Entfernte und archivierte Hauptaufträge werden nicht geladen.
     *
     * @param conn Datenbankverbindung
     * @return Liste von Maps mit HA-Daten inkl. Kundendaten und Artikel-Aggregationen
     * @throws SQLException bei Datenbankfehlern
     */
    public List<Map<String, Object>> findeAktiveMitKundenUndProduktion(Connection conn) throws SQLException {
        // The same SQL as findeMitKundenUndProduktion, but mapped inline. The keys below repeat
        // mapRowToHauptauftragMitKunde and must be changed together with it.
        String sql = 
            "SELECT h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.Bemerkung, " +
            "k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Name, k.Vorname, k.PLZ, k.Land, " +
            CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID") + " as Kunde, " +
            CustomerSqlFragments.kundeOrtCase("k") + " as Ort, " +
            uebersichtAktiveProduktionAggregateSql() +
            "CASE WHEN h.Bemerkung IS NOT NULL AND TRIM(h.Bemerkung) != '' THEN 'ICON_EYE Anzeigen' ELSE '' END as BemerkungAnzeige, " +
            "MAX(p.Produktionsdatum) as Produktionsdatum, " +
            "MAX(COALESCE(h.StatusGeaendertAm, h.Datum)) as StatusGeaendertAm " +
            "FROM Tabelle_Hauptauftrag h " +
            "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID " +
            "  AND " + IdFilterUtils.buildJoinCustomerIdFilter("k") + " " +
            "LEFT JOIN Tabelle_Auftrag a ON h.Hauptauftrag_ID = a.Hauptauftrag_ID " +
            "  AND " + IdFilterUtils.buildJoinActiveNonArchivedFilter("a") + " " +
            "  AND " + IdFilterUtils.buildJoinIdFilter("a", "Auftrag_ID") + " " +
            "LEFT JOIN Tabelle_Produktion p ON a.Auftrag_ID = p.Auftrag_ID " +
            "  AND " + IdFilterUtils.buildJoinActiveNonArchivedFilter("p") + " " +
            "  AND " + IdFilterUtils.buildJoinIdFilter("p", "Prod_ID") + " " +
            "WHERE " + IdFilterUtils.buildIdFilter("h", "Hauptauftrag_ID", false) + " " +
            "  AND " + IdFilterUtils.buildHauptauftragActiveNonArchived("h") + " " +
            "GROUP BY h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.Bemerkung, " +
            "k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Name, k.Vorname, k.PLZ, k.Ort, k.Land " +
            "ORDER BY h.Hauptauftrag_ID DESC";

        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // One new map per row; the key set is the same as in the shared mapper.
                Map<String, Object> hauptauftrag = new HashMap<>();
                hauptauftrag.put("Hauptauftrag_ID", rs.getInt("Hauptauftrag_ID"));
                hauptauftrag.put("Knd_ID", rs.getInt("Knd_ID"));
                hauptauftrag.put("Datum", rs.getTimestamp("Datum"));
                hauptauftrag.put("Status", rs.getString("Status"));
                hauptauftrag.put("Bemerkung", rs.getString("Bemerkung"));
                hauptauftrag.put("IstOrganisation", rs.getBoolean("IstOrganisation"));
                hauptauftrag.put("Organisationsname", rs.getString("Organisationsname"));
                hauptauftrag.put("Organisationszusatz", rs.getString("Organisationszusatz"));
                hauptauftrag.put("Name", rs.getString("Name"));
                hauptauftrag.put("Vorname", rs.getString("Vorname"));
                hauptauftrag.put("PLZ", rs.getString("PLZ"));
                hauptauftrag.put("Ort", rs.getString("Ort"));
                hauptauftrag.put("Land", rs.getString("Land"));
                hauptauftrag.put("Kunde", rs.getString("Kunde"));
                hauptauftrag.put("AnzahlPosten", rs.getInt("AnzahlPosten"));
                hauptauftrag.put("ArtSummary", toCompactSummary(rs, "Rohstoff"));
                hauptauftrag.put("FiltrationSummary", toCompactSummary(rs, "Filtration"));
                hauptauftrag.put("VerarbeitungSummary", toCompactSummary(rs, "Verarbeitung"));
                hauptauftrag.put("BemerkungAnzeige", rs.getString("BemerkungAnzeige"));
                hauptauftrag.put("Produktionsdatum", rs.getTimestamp("Produktionsdatum"));
                // Uses the same fallback to Datum as the shared mapper.
                putStatusGeaendertAm(hauptauftrag, rs);
                results.add(hauptauftrag);
            }
        }
        return results;
    }

    /**
     * Lädt abgeschlossene Hauptaufträge mit Kundeninformationen und Aggregationen über Produktionen.
     * Verwendet NULLIF(TRIM(x),'') gegen Leer-/Whitespace-Varianten in Artikel-Spalten.
     * Wichtig: Nur unarchivierte, nicht entfernte Hauptaufträge werden geladen.
     *
     * @param conn Datenbankverbindung
     * @return Liste von Maps mit HA-Daten inkl. Kundendaten und Artikel-Aggregationen
     * @throws SQLException bei Datenbankfehlern
     */
    public List<Map<String, Object>> findeAbgeschlosseneMitKundenUndProduktion(Connection conn) throws SQLException {
        // Differs from the active list only by the extra condition that the normalized status is
        // one of the finished values.
        String sql = 
            "SELECT h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.Bemerkung, " +
            "k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Name, k.Vorname, k.PLZ, k.Land, " +
            CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID") + " as Kunde, " +
            CustomerSqlFragments.kundeOrtCase("k") + " as Ort, " +
            uebersichtAktiveProduktionAggregateSql() +
            "CASE WHEN h.Bemerkung IS NOT NULL AND TRIM(h.Bemerkung) != '' THEN 'ICON_EYE Anzeigen' ELSE '' END as BemerkungAnzeige, " +
            "MAX(p.Produktionsdatum) as Produktionsdatum, " +
            "MAX(COALESCE(h.StatusGeaendertAm, h.Datum)) as StatusGeaendertAm " +
            "FROM Tabelle_Hauptauftrag h " +
            "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID " +
            "  AND " + IdFilterUtils.buildJoinCustomerIdFilter("k") + " " +
            "LEFT JOIN Tabelle_Auftrag a ON h.Hauptauftrag_ID = a.Hauptauftrag_ID " +
            "  AND " + IdFilterUtils.buildJoinActiveNonArchivedFilter("a") + " " +
            "  AND " + IdFilterUtils.buildJoinIdFilter("a", "Auftrag_ID") + " " +
            "LEFT JOIN Tabelle_Produktion p ON a.Auftrag_ID = p.Auftrag_ID " +
            "  AND " + IdFilterUtils.buildJoinActiveNonArchivedFilter("p") + " " +
            "  AND " + IdFilterUtils.buildJoinIdFilter("p", "Prod_ID") + " " +
            "WHERE " + IdFilterUtils.buildIdFilter("h", "Hauptauftrag_ID", false) + " " +
            "  AND " + IdFilterUtils.buildHauptauftragActiveNonArchived("h") + " " +
            "  AND LOWER(TRIM(COALESCE(h.Status, ''))) IN (" + AuftragStatus.SQL_FERTIG_WERTE + ") " +
            "GROUP BY h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.Bemerkung, " +
            "k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Name, k.Vorname, k.PLZ, k.Ort, k.Land " +
            "ORDER BY h.Hauptauftrag_ID DESC";

        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // The mapping mirrors mapRowToHauptauftragMitKunde, so the consumers of both lists
                // see the same keys.
                Map<String, Object> hauptauftrag = new HashMap<>();
                hauptauftrag.put("Hauptauftrag_ID", rs.getInt("Hauptauftrag_ID"));
                hauptauftrag.put("Knd_ID", rs.getInt("Knd_ID"));
                hauptauftrag.put("Datum", rs.getTimestamp("Datum"));
                hauptauftrag.put("Status", rs.getString("Status"));
                hauptauftrag.put("Bemerkung", rs.getString("Bemerkung"));
                hauptauftrag.put("IstOrganisation", rs.getBoolean("IstOrganisation"));
                hauptauftrag.put("Organisationsname", rs.getString("Organisationsname"));
                hauptauftrag.put("Organisationszusatz", rs.getString("Organisationszusatz"));
                hauptauftrag.put("Name", rs.getString("Name"));
                hauptauftrag.put("Vorname", rs.getString("Vorname"));
                hauptauftrag.put("PLZ", rs.getString("PLZ"));
                hauptauftrag.put("Ort", rs.getString("Ort"));
                hauptauftrag.put("Land", rs.getString("Land"));
                hauptauftrag.put("Kunde", rs.getString("Kunde"));
                hauptauftrag.put("AnzahlPosten", rs.getInt("AnzahlPosten"));
                hauptauftrag.put("ArtSummary", toCompactSummary(rs, "Rohstoff"));
                hauptauftrag.put("FiltrationSummary", toCompactSummary(rs, "Filtration"));
                hauptauftrag.put("VerarbeitungSummary", toCompactSummary(rs, "Verarbeitung"));
                hauptauftrag.put("BemerkungAnzeige", rs.getString("BemerkungAnzeige"));
                hauptauftrag.put("Produktionsdatum", rs.getTimestamp("Produktionsdatum"));
                putStatusGeaendertAm(hauptauftrag, rs);
                results.add(hauptauftrag);
            }
        }
        
        return results;
    }

    /**
     * Lädt nicht abgeschlossene Hauptaufträge mit Kundeninformationen und Aggregationen über Produktionen.
     * Wichtig: Nur abgebrochene (discontinued) Hauptaufträge, deren Status nicht fertig ist, werden geladen.
     *
     * @param conn Datenbankverbindung
     * @return Liste von Maps mit HA-Daten inkl. Kundendaten und Anzahl Posten
     * @throws SQLException bei Datenbankfehlern
     */
    public List<Map<String, Object>> findeNichtAbgeschlosseneMitKundenUndProduktion(Connection conn) throws SQLException {
        // This query selects no article aggregate columns. The mapping below therefore must not
        // call toCompactSummary, whose columns would be missing. The Auftrag join uses a different
        // filter fragment than the overview queries. Abbruchgrund is selected and, for that
        // reason, also appears in GROUP BY.
        String sql = 
            "SELECT h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.Bemerkung, h.Abbruchgrund, " +
            "k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Name, k.Vorname, k.PLZ, k.Land, " +
            CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID") + " as Kunde, " +
            CustomerSqlFragments.kundeOrtCase("k") + " as Ort, " +
            "COUNT(DISTINCT p.Prod_ID) as AnzahlPosten, " +
            "CASE WHEN h.Bemerkung IS NOT NULL AND TRIM(h.Bemerkung) != '' THEN 'ICON_EYE Anzeigen' ELSE '' END as BemerkungAnzeige, " +
            "MAX(p.Produktionsdatum) as Produktionsdatum, " +
            "MAX(COALESCE(h.StatusGeaendertAm, h.Datum)) as StatusGeaendertAm " +
            "FROM Tabelle_Hauptauftrag h " +
            "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID " +
            "  AND " + IdFilterUtils.buildJoinCustomerIdFilter("k") + " " +
            "LEFT JOIN Tabelle_Auftrag a ON h.Hauptauftrag_ID = a.Hauptauftrag_ID " +
            "  AND " + IdFilterUtils.buildJoinDeleteStatusExcludeDeletedArchived("a") + " " +
            "  AND " + IdFilterUtils.buildJoinIdFilter("a", "Auftrag_ID") + " " +
            "LEFT JOIN Tabelle_Produktion p ON a.Auftrag_ID = p.Auftrag_ID " +
            "  AND " + IdFilterUtils.buildJoinActiveNonArchivedFilter("p") + " " +
            "  AND " + IdFilterUtils.buildJoinIdFilter("p", "Prod_ID") + " " +
            "WHERE " + IdFilterUtils.buildIdFilter("h", "Hauptauftrag_ID", false) + " " +
            "  AND " + IdFilterUtils.buildHauptauftragDeleteStatusDiscontinued("h") + " " +
            "  AND (LOWER(TRIM(COALESCE(h.Status, ''))) NOT IN (" + AuftragStatus.SQL_FERTIG_WERTE + ")) " +
            "GROUP BY h.Hauptauftrag_ID, h.Knd_ID, h.Datum, h.Status, h.Bemerkung, h.Abbruchgrund, " +
            "k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Name, k.Vorname, k.PLZ, k.Ort, k.Land " +
            "ORDER BY h.Hauptauftrag_ID DESC";

        // Rows are ordered by ID, newest first; an empty list means no discontinued, unfinished
        // Hauptauftrag.
        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> hauptauftrag = new HashMap<>();
                hauptauftrag.put("Hauptauftrag_ID", rs.getInt("Hauptauftrag_ID"));
                hauptauftrag.put("Knd_ID", rs.getInt("Knd_ID"));
                hauptauftrag.put("Datum", rs.getTimestamp("Datum"));
                hauptauftrag.put("Status", rs.getString("Status"));
                hauptauftrag.put("Bemerkung", rs.getString("Bemerkung"));
                hauptauftrag.put("IstOrganisation", rs.getBoolean("IstOrganisation"));
                hauptauftrag.put("Organisationsname", rs.getString("Organisationsname"));
                hauptauftrag.put("Organisationszusatz", rs.getString("Organisationszusatz"));
                hauptauftrag.put("Name", rs.getString("Name"));
                hauptauftrag.put("Vorname", rs.getString("Vorname"));
                hauptauftrag.put("PLZ", rs.getString("PLZ"));
                hauptauftrag.put("Ort", rs.getString("Ort"));
                hauptauftrag.put("Land", rs.getString("Land"));
                hauptauftrag.put("Kunde", rs.getString("Kunde"));
                // AnzahlPosten is the number of distinct joined Produktion IDs, 0 when none
                // joined.
                hauptauftrag.put("AnzahlPosten", rs.getInt("AnzahlPosten"));
                hauptauftrag.put("BemerkungAnzeige", rs.getString("BemerkungAnzeige"));
                hauptauftrag.put("Produktionsdatum", rs.getTimestamp("Produktionsdatum"));
                putStatusGeaendertAm(hauptauftrag, rs);
                // If reading Abbruchgrund throws, the key is left out of the map entirely rather
                // than set to null, so consumers must handle a missing key.
                try {
                    hauptauftrag.put("Abbruchgrund", rs.getString("Abbruchgrund"));
                } catch (SQLException e) {
                    // Spalte existiert möglicherweise noch nicht - ignorieren
                }
                results.add(hauptauftrag);
            }
        }
        return results;
    }

    /**
     * Lädt die Bemerkung eines Hauptauftrags.
     *
     * @param conn Datenbankverbindung
     * @param hauptauftragId Hauptauftrag_ID
     * @return Bemerkung oder null wenn nicht gefunden
     * @throws SQLException bei Datenbankfehlern
     */
    public String getBemerkung(Connection conn, long hauptauftragId) throws SQLException {
        // Reads a single column for the ID.
        String sql = "SELECT Bemerkung FROM Tabelle_Hauptauftrag WHERE Hauptauftrag_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, hauptauftragId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("Bemerkung");
                }
            }
        }
        // null is returned both for an unknown ID and for a stored NULL Bemerkung; callers cannot
        // tell the two apart.
        return null;
    }

    /**
     * Aktualisiert den Abbruchgrund eines Hauptauftrags.
     *
     * @param conn Datenbankverbindung
     * @param hauptauftragId Hauptauftrag_ID
     * @param abbruchgrund Abbruchgrund
     * @throws SQLException bei Datenbankfehlern
     */
    public void updateAbbruchgrund(Connection conn, long hauptauftragId, String abbruchgrund) throws SQLException {
        // Unlike updateBemerkung, the affected-row count is not checked, so an unknown ID
        // completes without an exception.
        String sql = "UPDATE Tabelle_Hauptauftrag SET Abbruchgrund = ? WHERE Hauptauftrag_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, abbruchgrund);
            stmt.setLong(2, hauptauftragId);
            stmt.executeUpdate();
        }
    }


    /**
     * Baut eine kompakte Zusammenfassung aus Count und erster Art.
     * - Bei 1 Art: "Art"
     * - Bei >1 Arten: "Art +N weitere" (kompakt, keine lange kommaseparierte Liste)
     *
     * @param rs ResultSet mit Artikel-Aggregationen
     * @param baseColumn Basis-Spaltenname (gelesen werden baseColumn + "Erste" und baseColumn + "Count")
     * @return Zusammenfassung oder "" wenn im Aggregat keine Werte vorhanden sind
     * @throws SQLException bei Datenbankfehlern
     */
    private String toCompactSummary(ResultSet rs, String baseColumn) throws SQLException {
        // Reads the pair of columns produced by uebersichtAktiveProduktionAggregateSql for the
        // given base name, for example RohstoffErste and RohstoffCount.
        String erste = rs.getString(baseColumn + "Erste");
        // getInt returns 0 for a NULL count.
        int count = rs.getInt(baseColumn + "Count");
        // No first value means no article data, so the result is an empty string.
        if (erste == null || erste.trim().isEmpty()) {
            return "";
        }
        // A non-positive count also gives an empty string, so both columns must carry data before
        // anything is shown.
        if (count <= 0) {
            return "";
        }
        if (count == 1) {
            // With exactly one distinct value, that value is shown alone.
            return erste;
        } else {
            // Adds how many further distinct values exist. For example, first value X with count 3
            // gives "X +2 weitere".
            return erste + " +" + (count - 1) + " weitere";
        }
    }

    /**
     * Mappt ResultSet-Zeile auf HauptauftragDTO.
     * Abbruchgrund wird nur gelesen, wenn die Spalte im ResultSet vorhanden ist.
     *
     * @param rs ResultSet mit Hauptauftrag-Daten
     * @return HauptauftragDTO
     * @throws SQLException bei Datenbankfehlern
     */
    private HauptauftragDTO mapResultSetToDTO(ResultSet rs) throws SQLException {
        // Abbruchgrund is read only when SchemaCache.hasColumn reports the column in this result
        // set; otherwise the DTO gets null.
        String abbruchgrund = SchemaCache.hasColumn(rs, "Abbruchgrund") ? rs.getString("Abbruchgrund") : null;
        // The arguments are positional and must follow the order of the HauptauftragDTO
        // constructor parameters.
        return new HauptauftragDTO(
            rs.getLong("Hauptauftrag_ID"),
            rs.getInt("Knd_ID"),
            rs.getTimestamp("Datum"),
            rs.getString("Status"),
            rs.getString("Bemerkung"),
            rs.getString("DeleteStatus"),
            abbruchgrund
        );
    }
}
