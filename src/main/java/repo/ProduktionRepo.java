/*
 * Reads and writes rows of Tabelle_Produktion over plain JDBC, and joins Auftrag, Hauptauftrag,
 * Kunde, Los, Einsatz, Herkunft, Freigabe and position tables for list views, the trash view, lock
 * status, export and label data. Each database method works on a Connection the caller passes in
 * and neither opens nor closes it, while statements and result sets are closed by
 * try-with-resources. Lookups that return ProduktionDTO go through mapResultSetToDTO, and list
 * views build HashMaps keyed by column-like names. The paged methods build one WHERE clause and an
 * ordered parameter list, run a COUNT query and then a data query with the same parameters plus
 * LIMIT/OFFSET, and return both results in ProduktionPage. The multi-table hard delete refuses to
 * run unless the caller holds an open transaction.
 */
package repo;

import core.IdFilterUtils;
import core.SqlIdentifierValidator;
import core.db.CustomerSqlFragments;

import dto.ProduktionDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import service.LabelPrintContext;

import util.KundeDisplayStrings;
import util.LogManager;

/**
 * Repository für Datenbankoperationen auf der Tabelle_Produktion Standard JDBC ohne Hibernate
 */
public class ProduktionRepo {

    /**
     * Findet eine Produktion anhand der ID
     */
    public ProduktionDTO findById(Connection conn, long prodId) throws SQLException {
        // Selects the twelve columns that mapResultSetToDTO reads directly. MHD and MHD_Manuell
        // are not selected, so the mapper catches the SQLException for the missing column and
        // keeps null and false for them.
        String sql = "SELECT Prod_ID, Auftrag_ID, Produktionsdatum, Lieferdatum, Status, " +
                "Produktionstyp, Bemerkung, DeleteStatus, ArchiviertAm, " +
                "Art_Kategorie_ID, Verarbeitung_Kategorie_ID, Filtration_Kategorie_ID " +
                "FROM Tabelle_Produktion WHERE Prod_ID = ?";


        try (PreparedStatement stmt = conn.prepareStatement(sql);) {
            stmt.setLong(1, prodId);

            try (ResultSet rs = stmt.executeQuery();) {

                // Prod_ID is used as the key, so at most one row is expected and only the first
                // row is mapped.
                if (rs.next()) {
                    return mapResultSetToDTO(rs);
                }
            }
        }
        // An unknown prodId gives null, not an exception, so callers must check the result.
        return null;
    }

    /**
     * Findet alle Produktionen für einen Auftrag
     */
    public List<ProduktionDTO> findByAuftrag(Connection conn, long auftragId) throws SQLException {
        // There is no DeleteStatus or ArchiviertAm condition, so deleted and archived productions
        // of the Auftrag are returned too, newest Produktionsdatum first.
        String sql = "SELECT Prod_ID, Auftrag_ID, Produktionsdatum, Lieferdatum, Status, " +
                "Produktionstyp, Bemerkung, DeleteStatus, ArchiviertAm, " +
                "Art_Kategorie_ID, Verarbeitung_Kategorie_ID, Filtration_Kategorie_ID " +
                "FROM Tabelle_Produktion WHERE Auftrag_ID = ? " +
                "ORDER BY Produktionsdatum DESC";

        // An Auftrag without productions yields an empty list, never null.
        List<ProduktionDTO> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);) {
            stmt.setLong(1, auftragId);

            try (ResultSet rs = stmt.executeQuery();) {

                while (rs.next()) {
                    results.add(mapResultSetToDTO(rs));
                }
            }
        }
        return results;
    }

    /**
     * Liefert für den Papierkorb gelöschte und archivierte Produktionen mit Losnummer,
     * Kunde (mit Standort), Produktartdaten und Status der neuesten Charge.
     */
    public List<Map<String, Object>> findeGeloeschteUndArchivierteMitChargeUndKunde(Connection conn) throws SQLException {
        // Trash query. The first Los_ID subquery takes the newest Los row by Erstellt_am, with
        // Los_ID DESC as a tie-breaker. The second ranks non-blank Los_ID values ahead of null or
        // blank ones before it applies the same ordering. The Status subquery trims the newest Los
        // status and turns a blank value or a missing Los row into 'Aktiv'. The WHERE compares
        // DeleteStatus trimmed and lowercased, so ' Deleted ' counts, and any row with
        // ArchiviertAm set also qualifies.
        String sql = "SELECT p.Prod_ID, " +
                "p.Auftrag_ID, " +
                "p.DeleteStatus, " +
                "(SELECT c2.Los_ID FROM Tabelle_Los c2 WHERE c2.Prod_ID = p.Prod_ID " +
                " ORDER BY c2.Erstellt_am DESC, c2.Los_ID DESC LIMIT 1) AS Los_ID, " +
                "p.Produktionsdatum, " +
                "(SELECT l.Los_ID FROM Tabelle_Los l WHERE l.Prod_ID = p.Prod_ID " +
                " ORDER BY CASE WHEN l.Los_ID IS NOT NULL AND TRIM(l.Los_ID) <> '' THEN 0 ELSE 1 END, " +
                " l.Erstellt_am DESC, l.Los_ID DESC LIMIT 1) AS Los_ID, " +
                CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID") + " as Kunde, " +
                CustomerSqlFragments.kundeOrtCase("k") + " as Ort, " +
                "k.Land as Land, " +
                "a.Rohstoff, a.Verarbeitung, a.Filtration, " +
                // Status = Charge-Status (fallback Aktiv)
                "COALESCE(NULLIF(TRIM((SELECT c3.Status FROM Tabelle_Los c3 " +
                " WHERE c3.Prod_ID = p.Prod_ID ORDER BY c3.Erstellt_am DESC, c3.Los_ID DESC LIMIT 1)), ''), 'Aktiv') as Status " +
                "FROM Tabelle_Produktion p " +
                "LEFT JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "  AND " + IdFilterUtils.buildJoinIdFilter("a", "Auftrag_ID") + " " +
                "LEFT JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID " +
                "  AND " + IdFilterUtils.buildJoinIdFilter("h", "Hauptauftrag_ID") + " " +
                "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID " +
                "  AND " + IdFilterUtils.buildJoinCustomerIdFilter("k") + " " +
                "WHERE " + IdFilterUtils.buildIdFilter("p", "Prod_ID", false) + " " +
                "  AND (LOWER(TRIM(COALESCE(p.DeleteStatus, ''))) = 'deleted' " +
                "       OR p.ArchiviertAm IS NOT NULL " +
                "       OR LOWER(TRIM(COALESCE(p.DeleteStatus, ''))) = 'archived') " +
                "ORDER BY p.Prod_ID DESC";

        // One HashMap per production, newest Prod_ID first, as ordered by the SQL.
        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                row.put("Prod_ID", rs.getInt("Prod_ID"));
                // getObject keeps a null Auftrag_ID as null, whereas getInt would turn it into 0.
                row.put("Auftrag_ID", rs.getObject("Auftrag_ID"));
                row.put("DeleteStatus", rs.getString("DeleteStatus"));
                row.put("Los_ID", rs.getString("Los_ID"));
                row.put("Produktionsdatum", rs.getTimestamp("Produktionsdatum"));

                String losId = rs.getString("Los_ID");
                // Losnummer is the display value: a null or whitespace-only Los_ID such as "  "
                // becomes "N/A", while Los_ID keeps the raw value.
                row.put("Losnummer", (losId != null && !losId.trim().isEmpty()) ? losId : "N/A");

                // The display string is built from the SQL name expression, Ort and Land by
                // KundeDisplayStrings, in the same format as the production overview.
                row.put("Kunde", KundeDisplayStrings.kundeMitStandortWieProduktionsUebersicht(
                        rs.getString("Kunde"), rs.getString("Ort"), rs.getString("Land")));

                row.put("Rohstoff", rs.getString("Rohstoff"));
                row.put("Verarbeitung", rs.getString("Verarbeitung"));
                row.put("Filtration", rs.getString("Filtration"));

                // Status has already been given its 'Aktiv' default in SQL, so it is not null
                // here.
                row.put("Status", rs.getString("Status"));

                results.add(row);
            }
        }
        return results;
    }

    /**
     * Lists only productions whose DeleteStatus is 'deleted', ignoring case and surrounding
     * spaces, newest Produktionsdatum first. The customer comes from the Auftrag's own Knd_ID.
     * Kunde is the Organisationsname, or else "Vorname Name" via CONCAT.
     */
    public List<Map<String, Object>> findeGeloeschte(Connection conn) throws SQLException {
        String sql = "SELECT p.Prod_ID, p.Auftrag_ID, a.Hauptauftrag_ID, p.Produktionsdatum, " +
                "p.Status, p.DeleteStatus, p.ArchiviertAm, " +
                "COALESCE(k.Organisationsname, CONCAT(k.Vorname, ' ', k.Name)) as Kunde " +
                "FROM Tabelle_Produktion p " +
                "LEFT JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "LEFT JOIN Tabelle_Kunde k ON a.Knd_ID = k.CustomerID " +
                "WHERE LOWER(TRIM(COALESCE(p.DeleteStatus, ''))) = 'deleted' " +
                "ORDER BY p.Produktionsdatum DESC";
        return ladeProduktionDeleteRows(conn, sql);
    }

    /**
     * Lists archived productions, meaning ArchiviertAm is set, while leaving out rows marked
     * 'deleted', newest archive time first. A row that is both deleted and archived therefore
     * appears only in findeGeloeschte.
     */
    public List<Map<String, Object>> findeArchivierte(Connection conn) throws SQLException {
        String sql = "SELECT p.Prod_ID, p.Auftrag_ID, a.Hauptauftrag_ID, p.Produktionsdatum, " +
                "p.Status, p.DeleteStatus, p.ArchiviertAm, " +
                "COALESCE(k.Organisationsname, CONCAT(k.Vorname, ' ', k.Name)) as Kunde " +
                "FROM Tabelle_Produktion p " +
                "LEFT JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "LEFT JOIN Tabelle_Kunde k ON a.Knd_ID = k.CustomerID " +
                "WHERE p.ArchiviertAm IS NOT NULL " +
                "AND LOWER(TRIM(COALESCE(p.DeleteStatus, ''))) <> 'deleted' " +
                "ORDER BY p.ArchiviertAm DESC";
        return ladeProduktionDeleteRows(conn, sql);
    }

    public List<Map<String, Object>> findeGeloeschteUndArchivierte(Connection conn) throws SQLException {
        // Deleted rows come first, then archived ones. The two WHERE clauses exclude each other on
        // the 'deleted' test, so no production appears in both parts.
        List<Map<String, Object>> all = new ArrayList<>(findeGeloeschte(conn));
        all.addAll(findeArchivierte(conn));
        return all;
    }

    /**
     * Shared row mapper for findeGeloeschte and findeArchivierte. The SQL passed in must select
     * exactly the column labels read here.
     */
    private List<Map<String, Object>> ladeProduktionDeleteRows(Connection conn, String sql) throws SQLException {
        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                row.put("Prod_ID", rs.getInt("Prod_ID"));
                // getInt turns a null Auftrag_ID into 0 in these rows.
                row.put("Auftrag_ID", rs.getInt("Auftrag_ID"));
                long hauptauftragId = rs.getLong("Hauptauftrag_ID");
                // wasNull must follow the getLong call directly. When there is no Auftrag or
                // Hauptauftrag, the Hauptauftrag_ID key is left out of the map rather than stored
                // as 0.
                if (!rs.wasNull()) {
                    row.put("Hauptauftrag_ID", hauptauftragId);
                }
                row.put("Kunde", rs.getString("Kunde"));
                row.put("Produktionsdatum", rs.getTimestamp("Produktionsdatum"));
                row.put("Status", rs.getString("Status"));
                row.put("DeleteStatus", rs.getString("DeleteStatus"));
                row.put("ArchiviertAm", rs.getTimestamp("ArchiviertAm"));
                results.add(row);
            }
        }
        return results;
    }

    /**
     * Stellt eine gelöschte Produktion wieder her
     */
    public void wiederherstelleProduktion(Connection conn, long prodId) throws SQLException {
        // Clears only DeleteStatus. ArchiviertAm is left as it is, so a restored production that
        // was also archived stays archived. An unknown prodId updates nothing and raises no error.
        String sql = "UPDATE Tabelle_Produktion SET DeleteStatus = NULL WHERE Prod_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql);) {
            stmt.setLong(1, prodId);
            stmt.executeUpdate();
        }
    }

    /**
     * Archiviert eine Produktion
     */
    public void archiviereProduktion(Connection conn, long prodId) throws SQLException {
        // The ArchiviertAm IS NULL guard keeps the first archive timestamp when this is called
        // again for a production that is already archived.
        String sql = "UPDATE Tabelle_Produktion SET ArchiviertAm = CURRENT_TIMESTAMP WHERE Prod_ID = ? AND ArchiviertAm IS NULL";
        try (PreparedStatement stmt = conn.prepareStatement(sql);) {
            stmt.setLong(1, prodId);
            stmt.executeUpdate();
        }
    }

    /**
     * Hebt die Archivierung einer Produktion auf
     */
    public void archivierungAufheben(Connection conn, long prodId) throws SQLException {
        // Clears the archive timestamp whatever its value and leaves DeleteStatus unchanged, so a
        // deleted production stays deleted.
        String sql = "UPDATE Tabelle_Produktion SET ArchiviertAm = NULL WHERE Prod_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql);) {
            stmt.setLong(1, prodId);
            stmt.executeUpdate();
        }
    }

    /**
     * Seitendaten für Chargenverwaltung (Charge = Los).
     *
     * @param rows     Kompakte Karten-/Listenzeilen für das aktuelle LIMIT/OFFSET-Fenster
     * @param totalCount Gesamtanzahl passender Produktionszeilen vor Paging
     */
    public static final class ProduktionPage {
        /**
         * Rows for the requested LIMIT/OFFSET window only, while totalCount covers all matching
         * rows, so the UI can compute the number of pages.
         */
        private final List<Map<String, Object>> rows;
        private final int totalCount;

        public ProduktionPage(List<Map<String, Object>> rows, int totalCount) {
            // A null list becomes an immutable empty list, and a negative count is clamped to 0. A
            // list passed in is stored as the same object.
            this.rows = rows != null ? rows : List.of();
            this.totalCount = Math.max(0, totalCount);
        }

        public List<Map<String, Object>> rows() {
            return rows;
        }

        public int totalCount() {
            return totalCount;
        }
    }

    /**
     * Findet alle aktiven Produktionen mit ihrer neuesten Charge und gibt die relevanten Daten zurück
     * Enthält Kundeninformationen (Name und Ort) für die bessere Anzeige auf den Karten
     */
    public List<Map<String, Object>> findeMitChargen(Connection conn) throws SQLException {
        // A limit of -1 means no LIMIT clause, so all active productions are returned and the
        // count in the page is discarded.
        return findeMitChargenPaged(conn, false, -1, 0).rows();
    }

    /**
     * Wie {@link #findeMitChargen(Connection)}, mit optionalem Papierkorb-Modus und LIMIT/OFFSET für die UI.
     */
    public ProduktionPage findeMitChargenPaged(Connection conn, boolean includeDeletedArchived, int limit, int offset) throws SQLException {
        // Null search, release filter and year mean that only the delete-status condition applies.
        return findeMitChargenPaged(conn, includeDeletedArchived, limit, offset, null, null, null);
    }

    /**
     * Wie {@link #findeMitChargenPaged(Connection, boolean, int, int)}, mit optionaler SQL-Freitextsuche
     * über Prod-ID, Hauptauftrag-/Auftrag-ID, Charge-ID und Kundenname/-ort sowie optionalem
     * Freigabe- und Jahresfilter.
     */
    public ProduktionPage findeMitChargenPaged(Connection conn, boolean includeDeletedArchived, int limit, int offset,
                                               String searchText, String freigebenFilter, Integer jahr) throws SQLException {
        // The parameter list must hold values in the same order as the ? placeholders appended to
        // where, because one list is bound to both the COUNT statement and the data statement.
        String baseWhere = buildProduktionDeleteWhere(includeDeletedArchived);
        StringBuilder where = new StringBuilder(baseWhere);
        List<Object> params = new ArrayList<>();

        String search = searchText != null ? searchText.trim() : "";
        if (!search.isEmpty()) {
            // Both sides are lowercased, so matching ignores case. For example, "AB12" becomes
            // "%ab12%". Numeric IDs are cast to VARCHAR(32), so "12" also finds Prod_ID 312. The
            // Hauptauftrag falls back from the joined row to the Auftrag's column and then to 0.
            String like = "%" + search.toLowerCase(Locale.ROOT) + "%";
            where.append(" AND (")
                    .append("LOWER(CAST(p.Prod_ID AS VARCHAR(32))) LIKE ?")
                    .append(" OR LOWER(CAST(COALESCE(h.Hauptauftrag_ID, a.Hauptauftrag_ID, 0) AS VARCHAR(32))) LIKE ?")
                    .append(" OR LOWER(CAST(COALESCE(p.Auftrag_ID, 0) AS VARCHAR(32))) LIKE ?")
                    .append(" OR LOWER(COALESCE((")
                    .append("SELECT c.Los_ID FROM Tabelle_Los c WHERE c.Prod_ID = p.Prod_ID ")
                    .append("ORDER BY c.Erstellt_am DESC, c.Los_ID DESC LIMIT 1), '')) LIKE ?")
                    .append(" OR LOWER(COALESCE((")
                    .append("SELECT l.Los_ID FROM Tabelle_Los l WHERE l.Prod_ID = p.Prod_ID ")
                    .append("ORDER BY CASE WHEN l.Los_ID IS NOT NULL AND TRIM(l.Los_ID) <> '' THEN 0 ELSE 1 END, ")
                    .append("l.Erstellt_am DESC, l.Los_ID DESC LIMIT 1), '')) LIKE ?")
                    .append(" OR LOWER(COALESCE(").append(CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID"))
                    .append(", '')) LIKE ?")
                    .append(" OR LOWER(COALESCE(").append(CustomerSqlFragments.kundeOrtCase("k"))
                    .append(", '')) LIKE ?")
                    .append(')');
            // Seven values for the seven LIKE placeholders appended above. Adding or removing a
            // search column needs the same change here, or every later parameter shifts.
            params.add(like);
            params.add(like);
            params.add(like);
            params.add(like);
            params.add(like);
            params.add(like);
            params.add(like);
        }

        // A null or non-positive year turns the filter off. Rows without a Produktionsdatum are
        // excluded explicitly when the filter is on.
        if (jahr != null && jahr > 0) {
            where.append(" AND p.Produktionsdatum IS NOT NULL")
                    .append(" AND EXTRACT(YEAR FROM p.Produktionsdatum) = ?");
            params.add(jahr);
        }

        String freigeben = freigebenFilter != null ? freigebenFilter.trim() : "";
        // Only "Ja" or "Nein" (trimmed, any case) switch this filter on, and any other value is
        // ignored. When it is on, deleted and archived DeleteStatus values are excluded even in
        // trash mode. A production counts as released if it has a Produktionsfreigabe row with
        // Freigegeben TRUE, or if its Auftrag status is 'abgeschlossen' or 'verrechnet'. "Nein"
        // applies NOT to that expression.
        if ("Ja".equalsIgnoreCase(freigeben) || "Nein".equalsIgnoreCase(freigeben)) {
            where.append(" AND (p.DeleteStatus IS NULL OR LOWER(TRIM(p.DeleteStatus)) NOT IN ('deleted', 'archived'))");
            String freigebenExpr = "(EXISTS (SELECT 1 FROM Tabelle_Produktionsfreigabe pf WHERE pf.Prod_ID = p.Prod_ID AND pf.Freigegeben = TRUE) " +
                    "OR LOWER(TRIM(COALESCE(a.Status, ''))) IN ('abgeschlossen', 'verrechnet'))";
            if ("Ja".equalsIgnoreCase(freigeben)) {
                where.append(" AND ").append(freigebenExpr);
            } else {
                where.append(" AND NOT ").append(freigebenExpr);
            }
        }

        // LEFT JOINs keep productions that have no Auftrag, Hauptauftrag or customer. The customer
        // is reached through the Hauptauftrag's Knd_ID, and the search expressions above depend on
        // the aliases a, h and k defined here.
        String fromJoins =
                "FROM Tabelle_Produktion p " +
                        "LEFT JOIN Tabelle_Auftrag a ON a.Auftrag_ID = p.Auftrag_ID " +
                        "  AND " + IdFilterUtils.buildJoinIdFilter("a", "Auftrag_ID") + " " +
                        "LEFT JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID " +
                        "  AND " + IdFilterUtils.buildJoinIdFilter("h", "Hauptauftrag_ID") + " " +
                        "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID " +
                        "  AND " + IdFilterUtils.buildJoinCustomerIdFilter("k") + " ";

        int totalCount;
        // The COUNT query uses the same FROM and WHERE without ORDER BY or LIMIT, so totalCount is
        // the number of matches before paging.
        String countSql = "SELECT COUNT(*) " + fromJoins + "WHERE " + where;
        try (PreparedStatement countStmt = conn.prepareStatement(countSql)) {
            bindParams(countStmt, params);
            try (ResultSet rs = countStmt.executeQuery()) {
                totalCount = rs.next() ? rs.getInt(1) : 0;
            }
        }

        // Newest Prod_ID first. Auftrag_Status is selected so the mapper can expose the order
        // status beside the production status.
        String sql = "SELECT p.Prod_ID, p.Auftrag_ID, h.Hauptauftrag_ID, p.DeleteStatus, " +
                "(SELECT c.Los_ID FROM Tabelle_Los c WHERE c.Prod_ID = p.Prod_ID " +
                " ORDER BY c.Erstellt_am DESC, c.Los_ID DESC LIMIT 1) AS Los_ID, " +
                "p.Produktionsdatum, p.Status, a.Status AS Auftrag_Status, " +
                "(SELECT l.Los_ID FROM Tabelle_Los l WHERE l.Prod_ID = p.Prod_ID " +
                " ORDER BY CASE WHEN l.Los_ID IS NOT NULL AND TRIM(l.Los_ID) <> '' THEN 0 ELSE 1 END, " +
                " l.Erstellt_am DESC, l.Los_ID DESC LIMIT 1) AS Los_ID, " +
                (CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID") + " as Kunde, " +
                CustomerSqlFragments.kundeOrtCase("k") + " as Ort, " +
                "k.Land as Land " +
                fromJoins +
                "WHERE " + where + " ORDER BY p.Prod_ID DESC");
        // A limit of 0 or less disables paging, and the offset is then ignored. With limit 20 and
        // offset 40, rows 41 to 60 of the ordering are returned.
        if (limit > 0) {
            sql += " LIMIT ? OFFSET ?";
        }

        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // bindParams returns the next free index. With a search text and a year, eight filter
            // values take positions 1 to 8, the limit goes to 9 and the offset to 10. A negative
            // offset is clamped to 0.
            int idx = bindParams(stmt, params);
            if (limit > 0) {
                stmt.setInt(idx++, limit);
                stmt.setInt(idx, Math.max(0, offset));
            }
            try (ResultSet rs = stmt.executeQuery()) {

                while (rs.next()) {
                    results.add(mapRowToMitChargen(rs));
                }
            }
        }
        return new ProduktionPage(results, totalCount);
    }

    public List<Integer> findeVerfuegbareJahreMitChargen(Connection conn, boolean includeDeletedArchived)
            throws SQLException {
        // Offers the years for the year filter, newest first, with the same delete-status
        // condition as the card list but without joins, search or release filter.
        String where = buildProduktionDeleteWhere(includeDeletedArchived);
        String sql = "SELECT DISTINCT EXTRACT(YEAR FROM p.Produktionsdatum) AS Jahr " +
                "FROM Tabelle_Produktion p WHERE " + where +
                " AND p.Produktionsdatum IS NOT NULL ORDER BY Jahr DESC";
        List<Integer> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                results.add(rs.getInt("Jahr"));
            }
        }
        return results;
    }

    /**
     * Binds filter values from position 1 upwards. Integer goes to setInt, Long to setLong, and
     * anything else is bound as its toString() text or as null. The return value is the next free
     * index, for example 4 after three values.
     */
    private static int bindParams(PreparedStatement stmt, List<Object> params) throws SQLException {
        int idx = 1;
        for (Object p : params) {
            if (p instanceof Integer) {
                stmt.setInt(idx++, (Integer) p);
            } else if (p instanceof Long) {
                stmt.setLong(idx++, (Long) p);
            } else {
                stmt.setString(idx++, p != null ? p.toString() : null);
            }
        }
        return idx;
    }

    /**
     * Builds the shared WHERE prefix starting with the Prod_ID filter. In trash mode the normal
     * delete-status filter is ORed with DeleteStatus exactly 'deleted' or 'archived', so those
     * rows are added to the active ones rather than replacing them.
     */
    private static String buildProduktionDeleteWhere(boolean includeDeletedArchived) {
        StringBuilder where = new StringBuilder();
        where.append(IdFilterUtils.buildIdFilter("p", "Prod_ID", false)).append(' ');
        if (includeDeletedArchived) {
            where.append(" AND ((")
                    .append(IdFilterUtils.buildDeleteStatusFilter("p"))
                    .append(")")
                    .append(" OR p.DeleteStatus IN ('deleted', 'archived'))");
        } else {
            where.append(" AND ").append(IdFilterUtils.buildDeleteStatusFilter("p"));
        }
        return where.toString();
    }

    /**
     * Maps one card row. The try blocks let the mapper accept a result set without
     * Hauptauftrag_ID, Auftrag_Status or the customer columns, and put defaults in place of
     * throwing.
     */
    private static Map<String, Object> mapRowToMitChargen(ResultSet rs) throws SQLException {
        Map<String, Object> row = new HashMap<>();
        row.put("Prod_ID", rs.getInt("Prod_ID"));
        row.put("Auftrag_ID", rs.getObject("Auftrag_ID"));
        try {
            row.put("Hauptauftrag_ID", rs.getObject("Hauptauftrag_ID"));
        } catch (SQLException e) {
            row.put("Hauptauftrag_ID", null);
        }
        String chargeId = rs.getString("Los_ID");
        // Los_ID is never null in this map: a missing Los becomes "", while Losnummer below shows
        // "N/A" for null or blank values.
        row.put("Los_ID", chargeId != null ? chargeId : "");
        String losnummer = rs.getString("Los_ID");
        row.put("Losnummer", (losnummer != null && !losnummer.trim().isEmpty()) ? losnummer : "N/A");
        row.put("Produktionsdatum", rs.getTimestamp("Produktionsdatum"));
        row.put("Status", rs.getString("Status"));
        try {
            row.put("Auftrag_Status", rs.getString("Auftrag_Status"));
        } catch (SQLException ignored) {
            row.put("Auftrag_Status", null);
        }
        row.put("DeleteStatus", rs.getString("DeleteStatus"));
        // Every row in this view reports the fixed order kind "Standard".
        row.put("AuftragArt", "Standard");

        try {
            // The helper returns name and place as a two-element array. If it gives {"Hofgut",
            // "Bern"}, Kunde becomes "Hofgut, Bern", and with an empty place only the name
            // remains.
            String[] nameOrt = KundeDisplayStrings.kundeNameUndOrtWieProduktionsUebersicht(
                    rs.getString("Kunde"), rs.getString("Ort"), rs.getString("Land"));
            row.put("KundenName", nameOrt[0]);
            row.put("KundenOrt", nameOrt[1]);
            String kombiniert = nameOrt[1].isEmpty() ? nameOrt[0] : nameOrt[0] + ", " + nameOrt[1];
            row.put("Kunde", kombiniert);
        } catch (SQLException ignored) {
            row.put("Kunde", "N/A");
            row.put("KundenName", "N/A");
            row.put("KundenOrt", "");
        }

        return row;
    }

    /**
     * Findet alle Produktionen ohne Charge (nicht erledigt)
     */
    public List<Map<String, Object>> findeProduktionenOhneCharge(Connection conn) throws SQLException {
        // The LEFT JOIN combined with Los_ID IS NULL keeps only productions that have no Los row
        // with a Los_ID. Productions without an Auftrag are excluded.
        String sql = "SELECT p.Prod_ID, p.Auftrag_ID " +
                "FROM Tabelle_Produktion p " +
                "LEFT JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID " +
                "WHERE " + IdFilterUtils.buildIdFilter("p", "Prod_ID", false) + " " +
                "  AND " + IdFilterUtils.buildIdFilter("p", "Auftrag_ID", true) + " " +
                "  AND c.Los_ID IS NULL " +
                "  AND p.Auftrag_ID IS NOT NULL";

        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                row.put("Prod_ID", rs.getInt("Prod_ID"));
                // getInt is safe here because the WHERE clause already requires Auftrag_ID to be
                // set.
                row.put("Auftrag_ID", rs.getInt("Auftrag_ID"));
                results.add(row);
            }
        }
        return results;
    }

    /**
     * Findet alle Auftrags-IDs die noch keine Charge haben
     */
    public List<Integer> findeAuftragIdsOhneCharge(Connection conn) throws SQLException {
        // DISTINCT reports an Auftrag once even if several of its productions have no Los. No
        // delete-status or ID filter is applied, so deleted productions count.
        String sql = "SELECT DISTINCT p.Auftrag_ID FROM Tabelle_Produktion p " +
                "LEFT JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID " +
                "WHERE c.Los_ID IS NULL AND p.Auftrag_ID IS NOT NULL";
        List<Integer> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                results.add(rs.getInt("Auftrag_ID"));
            }
        }
        return results;
    }

    /**
     * Findet die Produktions-ID für eine Auftrags-ID
     */
    public Integer findeProdIdByAuftrag(Connection conn, int auftragId) throws SQLException {
        // LIMIT 1 without ORDER BY, so for an Auftrag with several productions the row returned is
        // whichever the database yields first. Compare findProdIdByAuftrag, which takes the
        // highest Prod_ID and returns -1 instead of null.
        String sql = "SELECT Prod_ID FROM Tabelle_Produktion WHERE Auftrag_ID = ? LIMIT 1";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, auftragId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("Prod_ID");
                }
            }
        }
        return null;
    }

    /**
     * Findet alle Produktions-IDs für einen Auftrag
     */
    public List<Long> findProdIdsByAuftrag(Connection conn, long auftragId) throws SQLException {
        // Returns every production of the Auftrag in no defined order, including deleted and
        // archived ones.
        String sql = "SELECT Prod_ID FROM Tabelle_Produktion WHERE Auftrag_ID = ?";
        List<Long> prodIds = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, auftragId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    prodIds.add(rs.getLong("Prod_ID"));
                }
            }
        }
        return prodIds;
    }

    /**
     * Soft-delete für alle Produktionen eines Auftrags gemäß DeleteStatus-System.
     *
     * @return Liste der betroffenen Prod_ID
     */
    public List<Long> softDeleteByAuftragAndReturnProdIds(Connection conn, long auftragId) throws SQLException {
        // The IDs are read before the update, so the returned list also contains productions that
        // were already marked deleted before this call.
        List<Long> prodIds = findProdIdsByAuftrag(conn, auftragId);

        // Marks all productions of the Auftrag with 'deleted' in one statement and does not check
        // how many rows changed.
        String updateSql = "UPDATE Tabelle_Produktion SET DeleteStatus = 'deleted' WHERE Auftrag_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(updateSql)) {
            stmt.setLong(1, auftragId);
            stmt.executeUpdate();
        }
        return prodIds;
    }

    /**
     * Ermittelt alle aktiven Produktionen für die direkten Teilaufträge eines Hauptauftrags.
     */
    public List<Long> findProduktionsIdsByHauptauftrag(Connection conn, long hauptauftragId) throws SQLException {
        // Active here means DeleteStatus is NULL or exactly 'active'. ArchiviertAm is not checked.
        String sql = "SELECT p.Prod_ID FROM Tabelle_Produktion p " +
                "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "WHERE a.Hauptauftrag_ID = ? " +
                "AND (p.DeleteStatus IS NULL OR p.DeleteStatus = 'active')";
        return queryProdIds(conn, sql, hauptauftragId);
    }

    /**
     * Aktive Produktionen mit zugehöriger Hauptauftrag_ID in einem Batch-Query laden.
     *
     * @param conn               bestehende Verbindung
     * @param hauptauftragIds    Hauptaufträge, deren Produktionen geladen werden sollen
     * @return Liste aktiver Produktionen mit Hauptauftrag-ID (leer bei leerer Eingabe)
     */
    public List<ProduktionMitHauptauftrag> findAktiveMitHauptauftragByHauptauftragIds(
            Connection conn, List<Long> hauptauftragIds) throws SQLException {
        List<ProduktionMitHauptauftrag> results = new ArrayList<>();
        // Returns early for null or empty input, because an empty IN () list would be invalid SQL.
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return results;
        }

        String placeholders = inPlaceholders(hauptauftragIds.size());
        // Selects the DTO columns plus a.Hauptauftrag_ID. The IN list gets one placeholder per ID,
        // bound in list order from position 1.
        String sql = "SELECT p.Prod_ID, p.Auftrag_ID, p.Produktionsdatum, p.Lieferdatum, p.Status, " +
                "p.Produktionstyp, p.Bemerkung, p.DeleteStatus, p.ArchiviertAm, " +
                "p.Art_Kategorie_ID, p.Verarbeitung_Kategorie_ID, p.Filtration_Kategorie_ID, " +
                "a.Hauptauftrag_ID " +
                "FROM Tabelle_Produktion p " +
                "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "WHERE a.Hauptauftrag_ID IN (" + placeholders + ") " +
                "AND (p.DeleteStatus IS NULL OR p.DeleteStatus = 'active')";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < hauptauftragIds.size(); i++) {
                stmt.setLong(i + 1, hauptauftragIds.get(i));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(new ProduktionMitHauptauftrag(
                            mapResultSetToDTO(rs),
                            rs.getLong("Hauptauftrag_ID")));
                }
            }
        }
        return results;
    }

    /**
     * Pairs a mapped production with the Hauptauftrag its Auftrag belongs to, so batch callers can
     * group the results by parent.
     */
    public record ProduktionMitHauptauftrag(ProduktionDTO produktion, long hauptauftragId) {
    }

    /**
     * Builds a comma-separated list of placeholders: a count of 3 gives "?, ?, ?", and a count of
     * 0 gives an empty string.
     */
    private static String inPlaceholders(int count) {
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                placeholders.append(", ");
            }
            placeholders.append("?");
        }
        return placeholders.toString();
    }

    /**
     * Ermittelt alle Produktionen für einen Hauptauftrag inklusive gelöschter.
     */
    public List<Long> findAllProduktionsIdsByHauptauftrag(Connection conn, long hauptauftragId) throws SQLException {
        // Same join as findProduktionsIdsByHauptauftrag, without the DeleteStatus condition, so
        // deleted and archived productions are included.
        String sql = "SELECT p.Prod_ID FROM Tabelle_Produktion p " +
                "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "WHERE a.Hauptauftrag_ID = ?";
        return queryProdIds(conn, sql, hauptauftragId);
    }

    public List<Long> findAllProduktionsIdsByAuftrag(Connection conn, long auftragId) throws SQLException {
        // Returns every Prod_ID of the Auftrag regardless of status, through the shared
        // single-parameter helper.
        String sql = "SELECT Prod_ID FROM Tabelle_Produktion WHERE Auftrag_ID = ?";
        return queryProdIds(conn, sql, auftragId);
    }

    /**
     * The SQL passed in must contain exactly one placeholder and select a Prod_ID column. The id
     * is bound as a long at position 1.
     */
    private List<Long> queryProdIds(Connection conn, String sql, long id) throws SQLException {
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong("Prod_ID"));
                }
            }
        }
        return ids;
    }

    /**
     * Soft-delete aller Produktionen in der Liste gemäß DeleteStatus-System.
     *
     * @return Anzahl tatsächlich soft-gelöschter Produktionen
     */
    public int softDeleteProduktionenByIds(Connection conn, List<Long> prodIds) throws SQLException {
        // Null or empty input returns 0 without preparing a statement.
        if (prodIds == null || prodIds.isEmpty()) {
            return 0;
        }

        String updateSql = "UPDATE Tabelle_Produktion SET DeleteStatus = 'deleted' WHERE Prod_ID = ?";
        int count = 0;
        // One prepared statement is reused and run once per ID. The count includes every ID that
        // matched a row, even one already marked deleted, and a duplicate ID is counted twice.
        try (PreparedStatement stmt = conn.prepareStatement(updateSql)) {
            for (Long prodId : prodIds) {
                stmt.setLong(1, prodId);
                if (stmt.executeUpdate() > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Lädt Gebindedaten für eine Charge
     * Gibt eine Liste von Maps zurück mit Gebinde-ID und Anzahl (Menge aus Produktionsposition)
     * Nutzt die direkte Verbindung zwischen Produktion und Produktionsposition über Prod_ID
     */
    public List<Map<String, Object>> ladeGebindeMengenFuerCharge(Connection conn, String chargeId) throws SQLException {
        // Menge ist bereits in Anzahl Gebinde (Integer)
        String sql = "SELECT pp.Gebinde_ID, pp.Menge as anzahlGebinde " +
                "FROM Tabelle_Produktion p " +
                "JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID " +
                "JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                "WHERE c.Los_ID = ? AND pp.Status = 'Aktiv'";
        
        // Keys are lowerCamel ("gebindeId", "anzahlGebinde"), unlike the column-style keys of the
        // other maps. Only positions with Status exactly 'Aktiv' are read, reached through Los_ID
        // to Prod_ID.
        List<Map<String, Object>> rows = new ArrayList<>();

        try (PreparedStatement stmt = conn.prepareStatement(sql);) {
            stmt.setString(1, chargeId);

            try (ResultSet rs = stmt.executeQuery();) {

                while (rs.next()) {
                    // Sichere Konvertierung: null-Werte verhindern
                    int gId = rs.getInt("Gebinde_ID");
                    // wasNull has to be checked right after each getInt, because getInt returns 0
                    // for NULL and a null ID would otherwise look like Gebinde 0.
                    if (rs.wasNull()) {
                        continue; // Überspringe Zeile mit null Gebinde_ID
                    }
                    int aVal = rs.getInt("anzahlGebinde");
                    if (rs.wasNull()) {
                        continue; // Überspringe Zeile mit null Menge
                    }

                    Map<String, Object> row = new HashMap<>();
                    row.put("gebindeId", gId);
                    row.put("anzahlGebinde", aVal);
                    rows.add(row);
                }
            }
        }

        return rows;
    }

    /**
     * Prüft, ob eine Produktion vollständig rückverfolgbar ist
     * Bedingungen:
     * 1. Charge vorhanden
     * 2. Mindestens ein Einsatz vorhanden
     * 3. Mindestens eine Herkunft über alle Einsätze der Charge
     *
     * @param conn Datenbankverbindung
     * @param prodId Produktions-ID
     * @return true wenn rückverfolgbar, false sonst
     */
    public boolean istVollstaendigRueckverfolgbar(Connection conn, long prodId) throws SQLException {
        // Prüfe 1: Charge vorhanden?
        String chargeSql = "SELECT Los_ID FROM Tabelle_Los WHERE Prod_ID = ?";
        // Reads only the first Los row the query returns. A production with no Los, or with a null
        // or blank Los_ID, is never traceable.
        String chargeId = null;
        try (PreparedStatement stmt = conn.prepareStatement(chargeSql)) {
            stmt.setLong(1, prodId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    chargeId = rs.getString("Los_ID");
                }
            }
        }

        if (chargeId == null || chargeId.trim().isEmpty()) {
            return false; // Keine Charge vorhanden
        }

        // Prüfe 2: Tabelle_Einsatz existiert?
        String checkTableSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER('Tabelle_Einsatz')";
        boolean einsatzTableExists = false;
        try (PreparedStatement stmt = conn.prepareStatement(checkTableSql);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next() && rs.getInt(1) > 0) {
                einsatzTableExists = true;
            }
        }

        if (einsatzTableExists) {
            // Prüfe 3: Mindestens ein Einsatz vorhanden?
            String einsatzCheckSql = "SELECT COUNT(*) as count FROM Tabelle_Einsatz WHERE Prod_ID = ?";
            int einsatzCount = 0;
            try (PreparedStatement stmt = conn.prepareStatement(einsatzCheckSql)) {
                stmt.setLong(1, prodId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        einsatzCount = rs.getInt("count");
                    }
                }
            }

            // The Einsatz table exists, but this production has no Einsatz row, so it is not
            // traceable.
            if (einsatzCount == 0) {
                return false; // Keine Einsätze vorhanden
            }

            // Prüfe 4: Mindestens eine Herkunft über alle Einsätze der Charge?
            String herkunftCheckSql = "SELECT COUNT(*) as count FROM Tabelle_Einsatz e " +
                                     "INNER JOIN Tabelle_Herkunft h ON e.Herkunft_ID = h.Herkunft_ID " +
                                     "WHERE e.Prod_ID = ?";
            int herkunftCount = 0;
            try (PreparedStatement stmt = conn.prepareStatement(herkunftCheckSql)) {
                stmt.setLong(1, prodId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        herkunftCount = rs.getInt("count");
                    }
                }
            }

            return herkunftCount > 0; // Mindestens eine Herkunft vorhanden
        } else {
            // Wenn Einsatz-Tabelle nicht existiert, gilt Charge als ausreichend
            return true;
        }
    }

    /**
     * Ermittelt den Produktionstyp für eine Charge
     */
    public String getProduktionstypByChargeId(Connection conn, String chargeId) throws SQLException {
        // Finds the production through its Los. Returns null both when no Los matches and when
        // Produktionstyp is NULL.
        String sql = "SELECT p.Produktionstyp FROM Tabelle_Produktion p " +
                "JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID WHERE c.Los_ID = ? LIMIT 1";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, chargeId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString("Produktionstyp") : null;
            }
        }
    }

    /**
     * Prüft, ob eine Spalte in einer Tabelle existiert
     * Nutzt den gemeinsamen SchemaCache für konsistente Ergebnisse
     */
    public boolean existiertSpalte(Connection conn, String tabelle, String spalte) throws SQLException {
        // SQL-Injection-Schutz: Validiere Tabellen- und Spaltennamen
        String safeTableName = SqlIdentifierValidator.validateIdentifier(tabelle, "Tabellenname");
        // Both identifiers pass through SqlIdentifierValidator before the SchemaCache lookup, and
        // the values it returns are the ones used.
        String safeColumnName = SqlIdentifierValidator.validateIdentifier(spalte, "Spaltenname");
        
        // Nutze SchemaCache für konsistente Ergebnisse
        return SchemaCache.columnExists(conn, safeTableName, safeColumnName);
    }

    /**
     * Whitelist für erlaubte SQL-Typen bei ALTER TABLE ADD COLUMN.
     * Nur diese Patterns werden akzeptiert, um SQL-Injection zu verhindern.
     */
    private static final java.util.regex.Pattern[] ALLOWED_COLUMN_TYPES = {
        // VARCHAR mit Länge
        java.util.regex.Pattern.compile("^VARCHAR\\(\\d{1,4}\\)$", java.util.regex.Pattern.CASE_INSENSITIVE),
        // INTEGER/INT
        java.util.regex.Pattern.compile("^INT(EGER)?$", java.util.regex.Pattern.CASE_INSENSITIVE),
        // BIGINT
        java.util.regex.Pattern.compile("^BIGINT$", java.util.regex.Pattern.CASE_INSENSITIVE),
        // DATE
        java.util.regex.Pattern.compile("^DATE$", java.util.regex.Pattern.CASE_INSENSITIVE),
        // TIMESTAMP
        java.util.regex.Pattern.compile("^TIMESTAMP$", java.util.regex.Pattern.CASE_INSENSITIVE),
        // BOOLEAN
        java.util.regex.Pattern.compile("^BOOLEAN$", java.util.regex.Pattern.CASE_INSENSITIVE),
        // CLOB (für TEXT-ähnliches)
        java.util.regex.Pattern.compile("^CLOB$", java.util.regex.Pattern.CASE_INSENSITIVE),
        // DOUBLE
        java.util.regex.Pattern.compile("^DOUBLE$", java.util.regex.Pattern.CASE_INSENSITIVE),
    };

    /**
     * Validiert den Spaltentyp gegen die Whitelist erlaubter SQL-Typen.
     *
     * @param spaltenDefinition Zu validierender Spaltentyp
     * @return Validierter Spaltentyp (getrimmt)
     * @throws SQLException bei ungültigem Spaltentyp
     */
    private static String validateSpaltenDefinition(String spaltenDefinition) throws SQLException {
        // Null or blank input is rejected. The trimmed text must match one whole-string pattern,
        // ignoring case. For example, " varchar(255) " is accepted and returned as "varchar(255)".
        // "VARCHAR(10000)" fails because the length is limited to four digits, and "INT NOT NULL"
        // fails because of the anchors.
        if (spaltenDefinition == null || spaltenDefinition.trim().isEmpty()) {
            throw new SQLException("Spaltentyp-Definition darf nicht leer sein");
        }
        String trimmed = spaltenDefinition.trim();
        for (java.util.regex.Pattern pattern : ALLOWED_COLUMN_TYPES) {
            if (pattern.matcher(trimmed).matches()) {
                return trimmed;
            }
        }
        throw new SQLException("Ungültiger Spaltentyp: \"" + trimmed + "\" "
            + "(nur Whitelist-Typen erlaubt: VARCHAR(n), INT, BIGINT, DATE, TIMESTAMP, BOOLEAN, CLOB, DOUBLE)");
    }

    /**
     * Fügt eine Spalte zu einer Tabelle hinzu, falls sie noch nicht existiert
     * Nutzt den SchemaCache nur für die Vorprüfung, invalidiert aber immer nach DDL-Operationen
     *
     * SICHERHEITSHINWEIS: spaltenDefinition wird gegen eine Whitelist erlaubter SQL-Typen
     * validiert. Nur die folgenden Typen sind erlaubt:
     * VARCHAR(n), INT, INTEGER, BIGINT, DATE, TIMESTAMP, BOOLEAN, CLOB, DOUBLE
     */
    public void fuegeSpalteHinzu(Connection conn, String tabelle, String spalte, String spaltenDefinition) throws SQLException {
        // SQL-Injection-Schutz: Validiere Tabellen- und Spaltennamen
        String safeTableName = SqlIdentifierValidator.validateIdentifier(tabelle, "Tabellenname");
        // All three inputs are validated before any database access, so invalid input throws
        // without touching the schema.
        String safeColumnName = SqlIdentifierValidator.validateIdentifier(spalte, "Spaltenname");
        // Validiere Spaltentyp gegen Whitelist erlaubter SQL-Typen
        String safeColumnType = validateSpaltenDefinition(spaltenDefinition);

        if (!existiertSpalte(conn, safeTableName, safeColumnName)) {
            // DDL identifiers cannot be bound as parameters, which is why the validated names and
            // type are joined into the statement text.
            String sql = "ALTER TABLE " + safeTableName + " ADD COLUMN " + safeColumnName + " " + safeColumnType;
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                // The cache is invalidated after a successful ALTER so that the next
                // existiertSpalte call sees the new column.
                stmt.executeUpdate();
                // Cache invalidieren nach DDL-Operation
                SchemaCache.invalidate(safeTableName);
            } catch (SQLException e) {
                // Prüfe ob Spalte bereits existiert (Race Condition - kann trotz Prüfung auftreten)
                if (e.getMessage() != null && (e.getMessage().contains("Duplicate") ||
                    e.getMessage().contains("already exists") ||
                    e.getMessage().contains("Doppelter Feldname"))) {
                    // Cache invalidieren, da Spalte existiert
                    SchemaCache.invalidate(safeTableName);
                    LogManager.getInstance().logInfo(
                        "ProduktionRepo: Spalte " + safeColumnName + " existiert bereits in " + safeTableName);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Ermittelt Liter-Wert aus Tabelle_Produktion
     *
     * @param conn Datenbankverbindung
     * @param prodId Produktions-ID
     * @return Liter-Wert (nur wenn größer 0) oder null wenn nicht vorhanden
     */
    public Double findeLiter(Connection conn, int prodId) throws SQLException {
        // The Liter > 0 condition sits in the SQL, so a missing production, a NULL value and
        // values such as 0 or -2.5 all give null.
        String sql = "SELECT Liter FROM Tabelle_Produktion WHERE Prod_ID = ? AND Liter IS NOT NULL AND Liter > 0";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, prodId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble("Liter");
                }
            }
        }
        return null;
    }

    /**
     * Löscht eine Produktion endgültig aus der Datenbank.
     *
     * <p><b>Transaktionshinweis:</b> Diese Methode löscht mehrere abhängige Zeilen in fester Reihenfolge
     * und setzt daher eine <em>bestehende</em> DB-Transaktion voraus. Bei autoCommit-Verbindungen wird
     * eine {@link SQLException} geworfen, um einen inkonsistenten Teil-Löschzustand zu verhindern.
     * Ohne aktive Transaktion wäre ein partielles Commit zwischen den Einzeldeletes (Einsatz -> Los ->
     * Produktionsfreigabe -> Produktionsposition -> Produktion) möglich.</p>
     *
     * @param conn Datenbankverbindung (muss sich in einer aktiven Transaktion befinden)
     * @param prodId Produktions-ID
     * @throws SQLException wenn {@code conn.getAutoCommit()} {@code true} ist (keine aktive Transaktion
     *                      für mehrstufige Löschung), oder bei DB-Fehlern
     */
    public void loescheProduktionEndgueltig(Connection conn, long prodId) throws SQLException {
        // The autoCommit check comes before the first DELETE, so a call without a transaction
        // changes nothing.
        requireActiveTransaction(conn, "loescheProduktionEndgueltig");
        // Löscht alle Zeilen von Tabelle_Einsatz, bei denen die Prod_ID der aktuellen Produktion übereinstimmt
        String sql1 = "DELETE FROM Tabelle_Einsatz WHERE Prod_ID = ? ";

        try (PreparedStatement ps1 = conn.prepareStatement(sql1);) {
            ps1.setLong(1, prodId);
            // Child rows are deleted before the production row in this order: Einsatz, Los,
            // release data, then positions. Rows that still reference Prod_ID are gone before the
            // parent row is removed.
            ps1.executeUpdate(); // Führt den SQL Befehl aus und löscht die Einsätze
        }

        // Löscht alle Chargen, die mit der aktuellen Produktion verbunden sind
        String sql2 = "DELETE FROM Tabelle_Los WHERE Prod_ID = ?";
        try (PreparedStatement ps2 = conn.prepareStatement(sql2);) {
            ps2.setLong(1, prodId);
            ps2.executeUpdate(); // Führt den SQL Befehl aus und löscht die Chargen
        }

        // Löscht erneut alle Chargen der aktuellen Produktion
        String sql4 = "DELETE FROM Tabelle_Los WHERE Prod_ID = ?";
        try (PreparedStatement ps3 = conn.prepareStatement(sql4)) {
            ps3.setLong(1, prodId);
            ps3.executeUpdate();
        }

        // Removes the release history before the release state, between the Los and position
        // deletes.
        loescheProduktionsfreigabeDaten(conn, prodId);


        // Löscht den kompletten Plan in der Produktionsposition
        String sql5 = "DELETE FROM Tabelle_Produktionsposition WHERE Prod_ID = ?";
        try (PreparedStatement ps5 = conn.prepareStatement(sql5);) {
            ps5.setLong(1, prodId);
            ps5.executeUpdate(); // Führt den SQL Befehl aus und löscht alle Produktions Positionen
        }

        // Löscht Eintrag aus Tabelle_Produktion
        String sql6 = "DELETE FROM Tabelle_Produktion WHERE Prod_ID = ?";
        try (PreparedStatement ps6 = conn.prepareStatement (sql6);) {
            ps6.setLong(1, prodId);
            // Nothing is committed here. The caller commits or rolls back the whole sequence.
            ps6.executeUpdate();

        }

    }

    /**
     * Entfernt Freigabe-Historie und Freigabezustand einer Produktion.
     * Wird in {@link #loescheProduktionEndgueltig(Connection, long)} vor dem Löschen der Produktion aufgerufen.
     */
    private void loescheProduktionsfreigabeDaten(Connection conn, long prodId) throws SQLException {
        // The history rows are deleted first, then the current release row of the same production.
        String sqlHist = "DELETE FROM Tabelle_Produktionsfreigabe_Historie WHERE Prod_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sqlHist)) {
            ps.setLong(1, prodId);
            ps.executeUpdate();
        }
        String sqlFreigabe = "DELETE FROM Tabelle_Produktionsfreigabe WHERE Prod_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sqlFreigabe)) {
            ps.setLong(1, prodId);
            ps.executeUpdate();
        }
    }

    /**
     * Findet alle Details für die Export-XLS Tabelle
     * Gibt eine Map mit allen relevanten Daten der ersten Ergebniszeile zurück
     *
     * @param conn Datenbankverbindung
     * @param prodId Produktions-ID
     * @return Map mit allen Daten oder null wenn nicht gefunden
     */
    public Map<String, Object> findeVollstaendigeDetails(Connection conn, long prodId) throws SQLException {
        // Kunden-Adresse ist direkt in Tabelle_Kunde gespeichert
        String sql = "SELECT p.Prod_ID, c.Los_ID, p.Produktionsdatum, p.Produktionstyp, " +
                "a.Auftrag_ID, a.Rohstoff as Produktart, a.Verarbeitung, a.Filtration, " +
                "k.CustomerID, k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, " +
                "k.Name, k.Vorname, k.Strasse, k.Strassennummer, k.Adresszusatz, " +
                "k.Postfach, k.Postfachnummer, k.PLZ, k.Ort, k.Land, " +
                "h.Herkunftsart, h.Sorte, h.Menge_kg as Herkunftsmenge, h.Bemerkung " +
                "FROM Tabelle_Produktion p " +
                "LEFT JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID " +
                "LEFT JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "LEFT JOIN Tabelle_Kunde k ON a.Knd_ID = k.CustomerID " +
                "LEFT JOIN Tabelle_Einsatz e ON c.Prod_ID = e.Prod_ID " +
                "LEFT JOIN Tabelle_Herkunft h ON e.Herkunft_ID = h.Herkunft_ID " +
                "WHERE p.Prod_ID = ?";

        // The LEFT JOINs to Los, Einsatz and Herkunft can produce one row per combination. Only
        // the first row is mapped, so with several Los or Einsatz rows only one Herkunft appears
        // in the result, and which one is not fixed by the query.
        try (PreparedStatement stmt = conn.prepareStatement(sql);) {
            stmt.setLong(1, prodId);
            try (ResultSet rs = stmt.executeQuery();) {

                if (rs.next()) {

                    Map<String, Object> row = new HashMap<>();
                    row.put("Prod_ID", rs.getInt("Prod_ID"));
                    row.put("Los_ID", rs.getString("Los_ID"));
                    // getDate is used rather than getTimestamp, so the export receives the date
                    // without its time part.
                    row.put("Produktionsdatum", rs.getDate("Produktionsdatum"));
                    row.put("Produktionstyp", rs.getString("Produktionstyp"));
                    row.put("Auftrag_ID", rs.getInt("Auftrag_ID"));
                    row.put("Produktart", rs.getString("Produktart"));
                    row.put("Verarbeitung", rs.getString("Verarbeitung"));
                    row.put("Filtration", rs.getString("Filtration"));
                    
                    // Name aus Organisationsname, Organisationszusatz oder Name/Vorname in Tabelle_Kunde
                    // Prüfe zuerst, ob Kunde überhaupt vorhanden ist
                    Object customerIdObj = rs.getObject("CustomerID");
                    // getObject is checked first because getInt returns 0 for NULL. A CustomerID
                    // of 0 or less is treated as no customer and stored as null.
                    int customerId = 0;
                    if (customerIdObj != null) {
                        customerId = rs.getInt("CustomerID");
                    }
                    row.put("CustomerID", customerId > 0 ? customerId : null);
                    
                    // Namensfelder nur laden, wenn eine CustomerID vorhanden ist
                    boolean istOrganisation = false;
                    if (customerId > 0) {
                        // IstOrganisation is read only when SchemaCache.hasColumn confirms it for
                        // this result set. Otherwise the customer is handled as a private person.
                        if (SchemaCache.hasColumn(rs, "IstOrganisation")) {
                            istOrganisation = rs.getBoolean("IstOrganisation");
                        }
                    }
                    String organisationsname = customerId > 0 ? rs.getString("Organisationsname") : null;
                    String organisationszusatz = customerId > 0 ? rs.getString("Organisationszusatz") : null;
                    String name = customerId > 0 ? rs.getString("Name") : null;
                    String vorname = customerId > 0 ? rs.getString("Vorname") : null;
                    
                    // Wenn keine CustomerID vorhanden ist, bleibt Kunde = null
                    String kundenName = "";
                    if (customerId > 0) {
                        // An organisation with Organisationsname "Hofgut" and Zusatz "AG" becomes
                        // "Hofgut AG". A blank Organisationsname gives an empty name even if a
                        // Zusatz exists. A private person with Vorname "A" and Name "B" becomes "A
                        // B", and either part alone is used as it is.
                        if (istOrganisation) {
                            // Organisation: Organisationsname + Organisationszusatz
                            if (organisationsname != null && !organisationsname.trim().isEmpty()) {
                                kundenName = organisationsname;
                                if (organisationszusatz != null && !organisationszusatz.trim().isEmpty()) {
                                    kundenName += " " + organisationszusatz;
                                }
                            }
                        } else {
                            // Privatperson: Vorname + Name
                            if (vorname != null && !vorname.trim().isEmpty()) {
                                kundenName = vorname;
                            }
                            if (name != null && !name.trim().isEmpty()) {
                                if (!kundenName.isEmpty()) kundenName += " ";
                                kundenName += name;
                            }
                        }
                    }
                    // Fallback: Wenn CustomerID vorhanden ist, aber kein Name, setze "Kunde X" als Platzhalter
                    if (kundenName.isEmpty() && customerId > 0) {
                        // If a customer exists but has no usable name, the name becomes a
                        // placeholder, for example "Kunde 17" for CustomerID 17.
                        kundenName = "Kunde " + customerId;
                    }
                    // Setze Kunde nur wenn CustomerID vorhanden ist (auch als Platzhalter)
                    row.put("Kunde", kundenName.isEmpty() ? null : kundenName);
                    
                    // Adresse zusammenbauen
                    String strasse = rs.getString("Strasse");
                    String strassennummer = rs.getString("Strassennummer");
                    String adresszusatz = rs.getString("Adresszusatz");
                    String postfach = rs.getString("Postfach");
                    String postfachnummer = rs.getString("Postfachnummer");
                    
                    StringBuilder adresseBuilder = new StringBuilder();
                    // Example: Strasse "Hauptweg", number "3", Adresszusatz "Hof 2", Postfach
                    // "Postfach", number "12" gives "Hauptweg 3, Hof 2, Postfach 12". A street
                    // number without a street, or a box number without a Postfach, is dropped.
                    // With nothing set, the address is "".
                    if (strasse != null && !strasse.trim().isEmpty()) {
                        adresseBuilder.append(strasse);
                        if (strassennummer != null && !strassennummer.trim().isEmpty()) {
                            adresseBuilder.append(" ").append(strassennummer);
                        }
                    }
                    if (adresszusatz != null && !adresszusatz.trim().isEmpty()) {
                        if (adresseBuilder.length() > 0) adresseBuilder.append(", ");
                        adresseBuilder.append(adresszusatz);
                    }
                    if (postfach != null && !postfach.trim().isEmpty()) {
                        if (adresseBuilder.length() > 0) adresseBuilder.append(", ");
                        adresseBuilder.append(postfach);
                        if (postfachnummer != null && !postfachnummer.trim().isEmpty()) {
                            adresseBuilder.append(" ").append(postfachnummer);
                        }
                    }
                    row.put("Adresse", adresseBuilder.toString());
                    row.put("PLZ", rs.getString("PLZ"));
                    row.put("Ort", rs.getString("Ort"));
                    row.put("Land", rs.getString("Land"));
                    row.put("Herkunftsart", rs.getString("Herkunftsart"));
                    row.put("Sorte", rs.getString("Sorte"));
                    // getDouble gives 0.0 when there is no Herkunft, so the export shows 0.0
                    // rather than null.
                    row.put("Herkunftsmenge", rs.getDouble("Herkunftsmenge"));
                    row.put("Bemerkung", rs.getString("Bemerkung"));

                    return row;
                }
            }
        }
        // Null means no production with this Prod_ID exists.
        return null;
    }

    /**
     * Findet alle Eigenproduktion-Produktionen, die noch keinen Einsatz haben.
     *
     * @return Liste von Maps mit Prod_ID, Auftrag_ID, Los_ID, Produktionstyp, Produktionsdatum, Status
     */
    public List<Map<String, Object>> findEigenproduktionenOhneEinsatz(Connection conn) throws SQLException {
        // Findet alle Eigenproduktion-Produktionen, die:
        // 1. Produktionstyp = 'Eigenproduktion' oder 'Eigen' haben
        // 2. Keinen Einsatz haben
        String sql = "SELECT p.Prod_ID, p.Auftrag_ID, p.Produktionstyp, " +
                "p.Produktionsdatum, p.Status, " +
                "c.Los_ID " +
                "FROM Tabelle_Produktion p " +
                "LEFT JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID " +
                "WHERE (p.Produktionstyp = 'Eigenproduktion' OR p.Produktionstyp = 'Eigen') " +
                "AND NOT EXISTS ( " +
                "  SELECT 1 FROM Tabelle_Einsatz e " +
                "  INNER JOIN Tabelle_Los c2 ON c2.Prod_ID = e.Prod_ID " +
                "  WHERE c2.Prod_ID = p.Prod_ID " +
                ") " +
                "ORDER BY p.Prod_ID DESC";

        // The NOT EXISTS joins Einsatz to Los on Prod_ID, so a production counts as having an
        // Einsatz only when it has both an Einsatz and a Los row. The LEFT JOIN to Los returns one
        // row per Los, or one row with a null Los_ID. The type must be exactly 'Eigenproduktion'
        // or 'Eigen'.
        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                row.put("Prod_ID", rs.getInt("Prod_ID"));
                // getInt turns a NULL Auftrag_ID into 0 in these rows.
                row.put("Auftrag_ID", rs.getInt("Auftrag_ID"));
                row.put("Produktionstyp", rs.getString("Produktionstyp"));
                row.put("Produktionsdatum", rs.getTimestamp("Produktionsdatum"));
                row.put("Status", rs.getString("Status"));
                String losId = rs.getString("Los_ID");
                row.put("Los_ID", losId);
                results.add(row);
            }
        }
        return results;
    }

    /**
     * Findet alle Produktionen mit Kundeninformationen für Filteroptionen
     * Lädt Produktion.DeleteStatus und Kunde.Name für Statusfilter.
     */
    public List<Map<String, Object>> findeAlleMitKundenInfo(Connection conn) throws SQLException {
        // The INNER JOINs drop productions without an Auftrag, or whose Auftrag or Hauptauftrag
        // fails the delete-status filters. The customer is joined by LEFT JOIN through the
        // Auftrag's Knd_ID, so the name and place expressions may be null. Ordered newest
        // Produktionsdatum first.
        String sql = "SELECT p.Prod_ID, p.Auftrag_ID, p.Produktionsdatum, p.Status, " +
                "p.DeleteStatus, " +
                CustomerSqlFragments.kundeDisplayNameCase("k", "a.Knd_ID") + " as KundenName, " +
                CustomerSqlFragments.kundeOrtCase("k") + " as KundenOrt " +
                "FROM Tabelle_Produktion p " +
                "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "  AND " + IdFilterUtils.buildJoinDeleteStatusFilter("a") + " " +
                "  AND " + IdFilterUtils.buildJoinIdFilter("a", "Auftrag_ID") + " " +
                "INNER JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID " +
                "  AND " + IdFilterUtils.buildHauptauftragDeleteStatusActiveOnly("h") + " " +
                "LEFT JOIN Tabelle_Kunde k ON a.Knd_ID = k.CustomerID " +
                "  AND " + IdFilterUtils.buildJoinCustomerIdFilter("k") + " " +
                "WHERE " + IdFilterUtils.buildIdFilter("p", "Prod_ID", false) + " " +
                "  AND " + IdFilterUtils.buildDeleteStatusFilter("p") + " " +
                "  AND " + IdFilterUtils.buildIdFilter("a", "Auftrag_ID", false) + " " +
                "  AND " + IdFilterUtils.buildCustomerIdFilter("k", true) + " " +
                "ORDER BY p.Produktionsdatum DESC";

        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                row.put("Prod_ID", rs.getInt("Prod_ID"));
                row.put("Auftrag_ID", rs.getInt("Auftrag_ID"));
                row.put("Produktionsdatum", rs.getTimestamp("Produktionsdatum"));
                row.put("Status", rs.getString("Status"));
                row.put("DeleteStatus", rs.getString("DeleteStatus"));
                row.put("KundenName", rs.getString("KundenName"));
                row.put("KundenOrt", rs.getString("KundenOrt"));
                results.add(row);
            }
        }
        return results;
    }

    /**
     * Findet alle Produktionen mit Kundeninformationen, gefiltert nach Datumsbereich.
     * Liefert dieselben Felder wie {@link #findeAlleMitKundenInfo(Connection)}.
     *
     * @param conn Datenbankverbindung
     * @param vonInclusive Startdatum (inkl.) oder null
     * @param bisExclusive Enddatum (exkl.) oder null
     */
    public List<Map<String, Object>> findeAlleMitKundenInfoGefiltert(Connection conn,
                                                                    Timestamp vonInclusive,
                                                                    Timestamp bisExclusive) throws SQLException {
        // A limit of -1 returns all matching rows, and the count in the page is not used.
        return findeAlleMitKundenInfoGefiltertPaged(conn, vonInclusive, bisExclusive, -1, 0).rows();
    }

    public ProduktionPage findeAlleMitKundenInfoGefiltertPaged(Connection conn,
                                                               Timestamp vonInclusive,
                                                               Timestamp bisExclusive,
                                                               int limit,
                                                               int offset) throws SQLException {
        // Same filters as findeAlleMitKundenInfo, so the unfiltered and filtered views agree when
        // both dates are null.
        StringBuilder where = new StringBuilder();
        where.append(IdFilterUtils.buildIdFilter("p", "Prod_ID", false)).append(' ')
                .append(" AND ").append(IdFilterUtils.buildDeleteStatusFilter("p")).append(' ')
                .append(" AND ").append(IdFilterUtils.buildIdFilter("a", "Auftrag_ID", false)).append(' ')
                .append(" AND ").append(IdFilterUtils.buildCustomerIdFilter("k", true)).append(' ');

        List<Object> params = new ArrayList<>();
        // The date range is half-open, from von up to but not including bis, and either bound may
        // be null. With von at the first instant of a year and bis at the first instant of the
        // next year, exactly that year is covered.
        if (vonInclusive != null) {
            where.append(" AND p.Produktionsdatum >= ? ");
            params.add(vonInclusive);
        }
        if (bisExclusive != null) {
            where.append(" AND p.Produktionsdatum < ? ");
            params.add(bisExclusive);
        }

        // fromJoin already ends with the WHERE clause, so the COUNT and data statements are
        // guaranteed to use identical filters.
        String fromJoin = "FROM Tabelle_Produktion p " +
                "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "  AND " + IdFilterUtils.buildJoinDeleteStatusFilter("a") + " " +
                "  AND " + IdFilterUtils.buildJoinIdFilter("a", "Auftrag_ID") + " " +
                "INNER JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID " +
                "  AND " + IdFilterUtils.buildHauptauftragDeleteStatusActiveOnly("h") + " " +
                "LEFT JOIN Tabelle_Kunde k ON a.Knd_ID = k.CustomerID " +
                "  AND " + IdFilterUtils.buildJoinCustomerIdFilter("k") + " " +
                "WHERE " + where;

        int totalCount;
        try (PreparedStatement countStmt = conn.prepareStatement("SELECT COUNT(*) " + fromJoin)) {
            for (int i = 0; i < params.size(); i++) {
                // setObject passes the Timestamp bounds on as typed values. The parameters hold
                // only Timestamps, added in von-then-bis order.
                countStmt.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = countStmt.executeQuery()) {
                totalCount = rs.next() ? rs.getInt(1) : 0;
            }
        }

        StringBuilder sql = new StringBuilder(
                "SELECT p.Prod_ID, p.Auftrag_ID, p.Produktionsdatum, p.Status, p.DeleteStatus, " +
                        CustomerSqlFragments.kundeDisplayNameCase("k", "a.Knd_ID") + " as KundenName, " +
                        CustomerSqlFragments.kundeOrtCase("k") + " as KundenOrt " +
                        fromJoin +
                        " ORDER BY p.Produktionsdatum DESC");
        if (limit > 0) {
            sql.append(" LIMIT ? OFFSET ?");
        }

        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            int idx = 1;
            for (Object param : params) {
                stmt.setObject(idx++, param);
            }
            if (limit > 0) {
                // The limit and offset follow the date parameters. With both dates set, the limit
                // is bound at 3 and the offset at 4. A negative offset is clamped to 0.
                stmt.setInt(idx++, limit);
                stmt.setInt(idx, Math.max(0, offset));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("Prod_ID", rs.getInt("Prod_ID"));
                    row.put("Auftrag_ID", rs.getInt("Auftrag_ID"));
                    row.put("Produktionsdatum", rs.getTimestamp("Produktionsdatum"));
                    row.put("Status", rs.getString("Status"));
                    row.put("DeleteStatus", rs.getString("DeleteStatus"));
                    row.put("KundenName", rs.getString("KundenName"));
                    row.put("KundenOrt", rs.getString("KundenOrt"));
                    results.add(row);
                }
            }
        }
        return new ProduktionPage(results, totalCount);
    }

    public List<Integer> findeVerfuegbareJahreMitKundenInfo(Connection conn) throws SQLException {
        // Uses the same Auftrag/Hauptauftrag joins and delete filters as the customer list,
        // without the customer join, and returns the years newest first for the year selector.
        String sql = "SELECT DISTINCT EXTRACT(YEAR FROM p.Produktionsdatum) AS Jahr " +
                "FROM Tabelle_Produktion p " +
                "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "  AND " + IdFilterUtils.buildJoinDeleteStatusFilter("a") + " " +
                "  AND " + IdFilterUtils.buildJoinIdFilter("a", "Auftrag_ID") + " " +
                "INNER JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID " +
                "  AND " + IdFilterUtils.buildHauptauftragDeleteStatusActiveOnly("h") + " " +
                "WHERE " + IdFilterUtils.buildIdFilter("p", "Prod_ID", false) + " " +
                "  AND " + IdFilterUtils.buildDeleteStatusFilter("p") + " " +
                "  AND p.Produktionsdatum IS NOT NULL " +
                "ORDER BY Jahr DESC";
        List<Integer> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                results.add(rs.getInt("Jahr"));
            }
        }
        return results;
    }

    /**
     * Ermittelt den Gesperrt-Status für mehrere Hauptaufträge in einem Query.
     *
     * <p>Logik:
     * <ul>
     *   <li>Für jede (Sub-)Auftrag_ID wird die <b>neueste</b> Produktion (höchste Prod_ID) herangezogen.</li>
     *   <li>Hat ein Hauptauftrag <b>mindestens eine</b> neueste Produktion mit freigegebener
     *       Produktion (Tabelle_Produktionsfreigabe.Freigegeben = TRUE), Los-Eintrag und
     *       (falls Tabelle_Einsatz existiert) Einsatz mit Herkunft, so gilt der Auftrag als gesperrt.</li>
     *   <li>Ältere Produktionen sind für den Gesperrt-Status nicht relevant.</li>
     * </ul>
     *
     * @param conn            Datenbankverbindung
     * @param hauptauftragIds Liste der Hauptauftrag-IDs
     * @return Map: Hauptauftrag_ID → gesperrt (true/false)
     */
    public Map<Long, Boolean> findeGesperrtStatusByHauptauftragIds(Connection conn, List<Long> hauptauftragIds) throws SQLException {
        Map<Long, Boolean> result = new java.util.HashMap<>();
        // Null or empty input returns an empty map without querying.
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return result;
        }
        for (Long id : hauptauftragIds) {
            // Every non-null ID starts as false, so Hauptauftraege without any qualifying
            // production still appear in the result. Rows from the query overwrite these defaults.
            if (id != null) result.put(id, false);
        }

        // Platzhalter für IN-Klausel
        StringBuilder placeholders = new StringBuilder();
        // The same placeholder list is used in two IN clauses, so the IDs are bound twice below.
        for (int i = 0; i < hauptauftragIds.size(); i++) {
            if (i > 0) placeholders.append(", ");
            placeholders.append("?");
        }

        boolean einsatzTableExists = tableExists(conn, "TABELLE_EINSATZ");
        // When Tabelle_Einsatz exists, locking also requires an Einsatz with a joined Herkunft for
        // the Los's production. Otherwise that condition is left out entirely.
        String einsatzClause = einsatzTableExists ?
                " AND EXISTS (SELECT 1 FROM Tabelle_Einsatz e " +
                        "INNER JOIN Tabelle_Herkunft h ON e.Herkunft_ID = h.Herkunft_ID " +
                        "WHERE e.Prod_ID = c.Prod_ID) " : "";

        // latest_prod picks, for each Auftrag, the highest positive Prod_ID that is not deleted or
        // archived (trimmed, exact lowercase values). The outer query uses MAX(CASE) over the
        // joined release and Los rows, so one qualifying latest production is enough. For example,
        // a Hauptauftrag with Auftraege whose latest productions score 1 and 0 gives MAX 1, which
        // means locked.
        String sql =
                "WITH latest_prod AS (" +
                "  SELECT p.Auftrag_ID, MAX(p.Prod_ID) AS Prod_ID " +
                "  FROM Tabelle_Produktion p " +
                "  INNER JOIN Tabelle_Auftrag a ON a.Auftrag_ID = p.Auftrag_ID " +
                "  WHERE a.Hauptauftrag_ID IN (" + placeholders + ") " +
                "    AND p.Prod_ID > 0 " +
                "    AND (p.DeleteStatus IS NULL OR TRIM(COALESCE(p.DeleteStatus, '')) NOT IN ('deleted', 'archived')) " +
                "  GROUP BY p.Auftrag_ID" +
                ") " +
                "SELECT a.Hauptauftrag_ID, " +
                "       MAX(CASE " +
                "             WHEN pf.Freigegeben = TRUE " +
                "              AND c.Los_ID IS NOT NULL " +
                "              AND TRIM(c.Los_ID) <> '' " +
                einsatzClause +
                "            THEN 1 ELSE 0 END) AS Gesperrt " +
                "FROM latest_prod lp " +
                "INNER JOIN Tabelle_Auftrag a ON a.Auftrag_ID = lp.Auftrag_ID " +
                "LEFT JOIN Tabelle_Produktionsfreigabe pf ON pf.Prod_ID = lp.Prod_ID " +
                "LEFT JOIN Tabelle_Los c ON c.Prod_ID = lp.Prod_ID " +
                "WHERE a.Hauptauftrag_ID IN (" + placeholders + ") " +
                "GROUP BY a.Hauptauftrag_ID";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            int idx = 1;
            // With three IDs, positions 1 to 3 feed the CTE and positions 4 to 6 feed the outer
            // WHERE.
            for (Long id : hauptauftragIds) stmt.setLong(idx++, id);
            for (Long id : hauptauftragIds) stmt.setLong(idx++, id);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Gesperrt is 0 or 1 from the MAX(CASE). Any value above 0 means locked.
                    result.put(rs.getLong("Hauptauftrag_ID"), rs.getInt("Gesperrt") > 0);
                }
            }
        }
        return result;
    }

    /**
     * Ermittelt den Gesperrt-Status für alle Sub-Aufträge eines Hauptauftrags.
     *
     * <p>Nutzt dieselbe Neueste-Produktion-Logik wie {@link #findeGesperrtStatusByHauptauftragIds}.
     */
    public Map<Long, Boolean> findeGesperrtStatusBySubauftrag(Connection conn, long hauptauftragId) throws SQLException {
        // Keyed by Auftrag_ID, with no defaults: an Auftrag that has no production which is
        // neither deleted nor archived is missing from the map, instead of being stored as false.
        Map<Long, Boolean> result = new java.util.HashMap<>();

        boolean einsatzTableExists = tableExists(conn, "TABELLE_EINSATZ");
        String einsatzClause = einsatzTableExists ?
                " AND EXISTS (SELECT 1 FROM Tabelle_Einsatz e " +
                        "INNER JOIN Tabelle_Herkunft h ON e.Herkunft_ID = h.Herkunft_ID " +
                        "WHERE e.Prod_ID = c.Prod_ID) " : "";

        String sql =
                "WITH latest_prod AS (" +
                "  SELECT p.Auftrag_ID, MAX(p.Prod_ID) AS Prod_ID " +
                "  FROM Tabelle_Produktion p " +
                "  INNER JOIN Tabelle_Auftrag a ON a.Auftrag_ID = p.Auftrag_ID " +
                "  WHERE a.Hauptauftrag_ID = ? " +
                "    AND p.Prod_ID > 0 " +
                "    AND (p.DeleteStatus IS NULL OR TRIM(COALESCE(p.DeleteStatus, '')) NOT IN ('deleted', 'archived')) " +
                "  GROUP BY p.Auftrag_ID" +
                ") " +
                "SELECT lp.Auftrag_ID, " +
                "       MAX(CASE " +
                "             WHEN pf.Freigegeben = TRUE " +
                "              AND c.Los_ID IS NOT NULL " +
                "              AND TRIM(c.Los_ID) <> '' " +
                einsatzClause +
                "            THEN 1 ELSE 0 END) AS Gesperrt " +
                "FROM latest_prod lp " +
                "LEFT JOIN Tabelle_Produktionsfreigabe pf ON pf.Prod_ID = lp.Prod_ID " +
                "LEFT JOIN Tabelle_Los c ON c.Prod_ID = lp.Prod_ID " +
                "GROUP BY lp.Auftrag_ID";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The only placeholder is the Hauptauftrag filter inside the CTE. The outer query
            // needs no filter because latest_prod is already limited.
            stmt.setLong(1, hauptauftragId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getLong("Auftrag_ID"), rs.getInt("Gesperrt") > 0);
                }
            }
        }
        return result;
    }

    /**
     * Findet Kunden-ID für eine Produktion
     *
     * @param conn Datenbankverbindung
     * @param prodId Produktions-ID
     * @return Kunden-ID oder null wenn nicht gefunden
     */
    public Integer findeKundenIdFuerProduktion(Connection conn, long prodId) throws SQLException {
        // The LEFT JOINs return a row for any existing production, with a null CustomerID when
        // there is no Auftrag or customer.
        String sql = "SELECT k.CustomerID " +
                "FROM Tabelle_Produktion p " +
                "LEFT JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "LEFT JOIN Tabelle_Kunde k ON a.Knd_ID = k.CustomerID " +
                "WHERE p.Prod_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int customerId = rs.getInt("CustomerID");
                    // wasNull separates a NULL CustomerID from 0, so both an unknown production
                    // and a production without a customer give null.
                    return rs.wasNull() ? null : customerId;
                }
            }
        }
        return null;
    }

    /**
     * Lädt alle Produktionen
     */
    public List<ProduktionDTO> findAll(Connection conn) throws SQLException {
        // Loads every production without any status filter, newest Produktionsdatum first.
        String sql = "SELECT Prod_ID, Auftrag_ID, Produktionsdatum, Lieferdatum, Status, " +
                "Produktionstyp, Bemerkung, DeleteStatus, ArchiviertAm, " +
                "Art_Kategorie_ID, Verarbeitung_Kategorie_ID, Filtration_Kategorie_ID " +
                "FROM Tabelle_Produktion " +
                "ORDER BY Produktionsdatum DESC";

        List<ProduktionDTO> results = new ArrayList<>();

        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                results.add(mapResultSetToDTO(rs));
            }
        }

        return results;
    }

    /**
     * Fügt eine neue Produktion ein
     * @return Generierte Prod_ID
     */
    public long insert(Connection conn, ProduktionDTO dto) throws SQLException {
        // ArchiviertAm, MHD and MHD_Manuell are not inserted and keep their column defaults.
        // Prod_ID is generated by the database.
        String sql = "INSERT INTO Tabelle_Produktion (Auftrag_ID, Produktionsdatum, Lieferdatum, Status, " +
                "Produktionstyp, Bemerkung, DeleteStatus, Art_Kategorie_ID, " +
                "Verarbeitung_Kategorie_ID, Filtration_Kategorie_ID) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);) {
            stmt.setLong(1, dto.getAuftragId());
            stmt.setTimestamp(2, dto.getProduktionsdatum());
            stmt.setTimestamp(3, dto.getLieferdatum());
            stmt.setString(4, dto.getStatus());
            stmt.setString(5, dto.getProduktionstyp());
            stmt.setString(6, dto.getBemerkung());
            stmt.setString(7, dto.getDeleteStatus());
            // A null category ID is bound as SQL NULL of type INTEGER rather than 0.
            setIntegerOrNull(stmt, 8, dto.getArtKategorieId());
            setIntegerOrNull(stmt, 9, dto.getVerarbeitungKategorieId());
            setIntegerOrNull(stmt, 10, dto.getFiltrationKategorieId());

            stmt.executeUpdate();

            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    // The first column of the generated keys is taken as the new Prod_ID.
                    return generatedKeys.getLong(1);
                } else {
                    // If the driver returns no key, the row may already be inserted within the
                    // caller's transaction when this exception is thrown.
                    throw new SQLException("Fehler beim Abrufen der generierten Prod_ID");
                }
            }
        }
    }

    /**
     * Aktualisiert eine Produktion
     */
    public void update(Connection conn, ProduktionDTO dto) throws SQLException {
        // Overwrites every column except Prod_ID, ArchiviertAm, MHD and MHD_Manuell, including
        // DeleteStatus, so a DTO whose DeleteStatus is null also clears a deletion.
        String sql = "UPDATE Tabelle_Produktion SET Auftrag_ID = ?, Produktionsdatum = ?, " +
                "Lieferdatum = ?, Status = ?, Produktionstyp = ?, Bemerkung = ?, " +
                "DeleteStatus = ?, Art_Kategorie_ID = ?, " +
                "Verarbeitung_Kategorie_ID = ?, Filtration_Kategorie_ID = ? " +
                "WHERE Prod_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql);) {
            stmt.setLong(1, dto.getAuftragId());
            stmt.setTimestamp(2, dto.getProduktionsdatum());
            stmt.setTimestamp(3, dto.getLieferdatum());
            stmt.setString(4, dto.getStatus());
            stmt.setString(5, dto.getProduktionstyp());
            stmt.setString(6, dto.getBemerkung());
            stmt.setString(7, dto.getDeleteStatus());
            setIntegerOrNull(stmt, 8, dto.getArtKategorieId());
            setIntegerOrNull(stmt, 9, dto.getVerarbeitungKategorieId());
            setIntegerOrNull(stmt, 10, dto.getFiltrationKategorieId());
            stmt.setLong(11, dto.getProdId());

            int affectedRows = stmt.executeUpdate();
            // Zero updated rows means the Prod_ID does not exist, and this is reported as an
            // exception rather than ignored.
            if (affectedRows == 0) {
                throw new SQLException("Keine Produktion mit ID " + dto.getProdId() + " gefunden");
            }
        }
    }

    /**
     * Aktualisiert nur den Status einer Produktion
     */
    public void updateStatus(Connection conn, long prodId, String status) throws SQLException {
        String sql = "UPDATE Tabelle_Produktion SET Status = ? WHERE Prod_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql);) {
            stmt.setString(1, status);
            stmt.setLong(2, prodId);

            // An unknown prodId is reported by an exception, unlike the archive and restore
            // updates, which ignore the row count.
            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Keine Produktion mit ID " + prodId + " gefunden");
            }
        }
    }

    /**
     * Sucht die neueste Produktion für einen Auftrag
     */
    public ProduktionDTO findNeuesteByAuftrag(Connection conn, long auftragId) throws SQLException {
        // "Newest" means the highest Prod_ID, not the latest Produktionsdatum. Deleted and
        // archived productions are considered too.
        String sql = "SELECT Prod_ID, Auftrag_ID, Produktionsdatum, Lieferdatum, Status, " +
                "Produktionstyp, Bemerkung, DeleteStatus, ArchiviertAm, " +
                "Art_Kategorie_ID, Verarbeitung_Kategorie_ID, Filtration_Kategorie_ID " +
                "FROM Tabelle_Produktion WHERE Auftrag_ID = ? " +
                "ORDER BY Prod_ID DESC LIMIT 1";

        try (PreparedStatement stmt = conn.prepareStatement(sql);) {
            stmt.setLong(1, auftragId);

            try (ResultSet rs = stmt.executeQuery();) {

                if (rs.next()) {
                    return mapResultSetToDTO(rs);
                }
            }
        }
        return null;
    }

    /**
     * Liefert alle distinct Bemerkungstexte aus Auftrag, Produktion und Produktionsposition zum Hauptauftrag,
     * gruppiert nach Auftrag_ID.
     */
    public Map<Long, List<String>> findAlleBemerkungstexteByHauptauftrag(Connection conn, long hauptauftragId) throws SQLException {
        // Three UNION ALL branches collect remarks from the Auftrag, its non-deleted productions,
        // and those productions' positions. Each branch has its own placeholder. ORDER BY sorts
        // only by Auftrag_ID, so the order of remarks within one Auftrag is not fixed by the SQL.
        String produktionJoin = "INNER JOIN Tabelle_Produktion p ON p.Auftrag_ID = a.Auftrag_ID " +
                " AND " + IdFilterUtils.buildJoinDeleteStatusFilter("p") + " ";
        String sql = "SELECT a.Auftrag_ID, TRIM(a.Bemerkung) AS Bemerkung FROM Tabelle_Auftrag a " +
                "WHERE a.Hauptauftrag_ID = ? " +
                "  AND a.Bemerkung IS NOT NULL AND TRIM(a.Bemerkung) <> '' " +
                "UNION ALL " +
                "SELECT a.Auftrag_ID, TRIM(p.Bemerkung) AS Bemerkung FROM Tabelle_Auftrag a " +
                produktionJoin +
                "WHERE a.Hauptauftrag_ID = ? " +
                "  AND p.Bemerkung IS NOT NULL AND TRIM(p.Bemerkung) <> '' " +
                "UNION ALL " +
                "SELECT a.Auftrag_ID, TRIM(pp.Bemerkung) AS Bemerkung FROM Tabelle_Auftrag a " +
                produktionJoin +
                "INNER JOIN Tabelle_Produktionsposition pp ON pp.Prod_ID = p.Prod_ID " +
                "WHERE a.Hauptauftrag_ID = ? " +
                "  AND pp.Bemerkung IS NOT NULL AND TRIM(pp.Bemerkung) <> '' " +
                "ORDER BY Auftrag_ID";
        // The same ID is passed three times, once for each UNION branch placeholder.
        return collectBemerkungenByAuftrag(conn, sql, hauptauftragId, hauptauftragId, hauptauftragId);
    }

    /**
     * Liefert distinct Produktionsbemerkungen zum Hauptauftrag, gruppiert nach Auftrag_ID.
     */
    public Map<Long, List<String>> findProduzentenBemerkungstexteByHauptauftrag(Connection conn, long hauptauftragId) throws SQLException {
        // Same as the full remark query but without the Auftrag's own remark, so only two
        // placeholders are bound.
        String produktionJoin = "INNER JOIN Tabelle_Produktion p ON p.Auftrag_ID = a.Auftrag_ID " +
                " AND " + IdFilterUtils.buildJoinDeleteStatusFilter("p") + " ";
        String sql = "SELECT a.Auftrag_ID, TRIM(p.Bemerkung) AS Bemerkung FROM Tabelle_Auftrag a " +
                produktionJoin +
                "WHERE a.Hauptauftrag_ID = ? " +
                "  AND p.Bemerkung IS NOT NULL AND TRIM(p.Bemerkung) <> '' " +
                "UNION ALL " +
                "SELECT a.Auftrag_ID, TRIM(pp.Bemerkung) AS Bemerkung FROM Tabelle_Auftrag a " +
                produktionJoin +
                "INNER JOIN Tabelle_Produktionsposition pp ON pp.Prod_ID = p.Prod_ID " +
                "WHERE a.Hauptauftrag_ID = ? " +
                "  AND pp.Bemerkung IS NOT NULL AND TRIM(pp.Bemerkung) <> '' " +
                "ORDER BY Auftrag_ID";
        return collectBemerkungenByAuftrag(conn, sql, hauptauftragId, hauptauftragId);
    }

    private static Map<Long, List<String>> collectBemerkungenByAuftrag(Connection conn, String sql, long... params) throws SQLException {
        // LinkedHashMap keeps the Auftrag order from the query, and LinkedHashSet drops duplicate
        // remarks per Auftrag while keeping first occurrences. For example, rows "Bio", "Bio" and
        // "eilig" for Auftrag 7 give [Bio, eilig].
        Map<Long, LinkedHashSet<String>> gesammelt = new LinkedHashMap<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setLong(i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    long auftragId = rs.getLong("Auftrag_ID");
                    String bemerkung = rs.getString("Bemerkung");
                    // The values are trimmed again and blank ones skipped, so the result holds no
                    // empty or padded text even if the SQL passes one.
                    if (bemerkung == null || bemerkung.trim().isEmpty()) {
                        continue;
                    }
                    gesammelt.computeIfAbsent(auftragId, id -> new LinkedHashSet<>()).add(bemerkung.trim());
                }
            }
        }

        Map<Long, List<String>> result = new LinkedHashMap<>();
        for (Map.Entry<Long, LinkedHashSet<String>> entry : gesammelt.entrySet()) {
            // Each set is copied into an ArrayList, so callers receive lists in first-seen order.
            result.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return result;
    }

    /**
     * Prüft, ob für einen Auftrag bereits eine Produktion existiert
     */
    public boolean existiertFuerAuftrag(Connection conn, long auftragId) throws SQLException {
        // Counts productions of every status, so a deleted production still makes this return
        // true.
        String sql = "SELECT COUNT(*) FROM Tabelle_Produktion WHERE Auftrag_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql);) {
            stmt.setLong(1, auftragId);

            try (ResultSet rs = stmt.executeQuery();) {

                if (rs.next()) {
                    return rs.getInt(1) > 0;
                }
            }
        }
        return false;
    }

    /**
     * Sucht Produktion-ID des neusten Produktionseintrags für einen Auftrag
     */
    public long findProdIdByAuftrag(Connection conn, long auftragId) throws SQLException {
        // Takes the highest Prod_ID and returns -1 when none exists. The similarly named
        // findeProdIdByAuftrag returns an unordered Integer or null instead.
        String sql = "SELECT Prod_ID FROM Tabelle_Produktion WHERE Auftrag_ID = ? " +
                "ORDER BY Prod_ID DESC LIMIT 1";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, auftragId);

            try (ResultSet rs = stmt.executeQuery()) {

                if (rs.next()) {
                    return rs.getLong("Prod_ID");
                }
            }
        }
        return -1;
    }

    /**
     * Aktualisiert die Produktionen eines bestimmten Auftrags
     * (wirft eine SQLException, wenn keine Produktion zum Auftrag existiert)
     */
    public void updateByAuftrag(Connection conn, long auftragId, ProduktionDTO dto) throws SQLException {
        // Updates every production of the Auftrag, deleted ones included, and leaves Auftrag_ID,
        // DeleteStatus, ArchiviertAm and the MHD fields unchanged.
        String sql = "UPDATE Tabelle_Produktion SET Produktionsdatum = ?, " +
                "Lieferdatum = ?, Status = ?, Produktionstyp = ?, Bemerkung = ?, " +
                "Art_Kategorie_ID = ?, Verarbeitung_Kategorie_ID = ?, Filtration_Kategorie_ID = ? " +
                "WHERE Auftrag_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql);) {
            stmt.setTimestamp(1, dto.getProduktionsdatum());
            stmt.setTimestamp(2, dto.getLieferdatum());
            stmt.setString(3, dto.getStatus());
            stmt.setString(4, dto.getProduktionstyp());
            stmt.setString(5, dto.getBemerkung());
            setIntegerOrNull(stmt, 6, dto.getArtKategorieId());
            setIntegerOrNull(stmt, 7, dto.getVerarbeitungKategorieId());
            setIntegerOrNull(stmt, 8, dto.getFiltrationKategorieId());
            stmt.setLong(9, auftragId);

            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Keine Produktion mit Auftrag_ID " + auftragId + " gefunden");
            }
        }
    }

    /**
     * Findet alle aktiven Produktionen mit neuester Charge und gibt Kundeninfo zurück
     * Für die Kartenansicht ohne Gewicht-Berechnungen
     */
    public List<Map<String, Object>> findeMitChargeUndKunde(Connection conn) throws SQLException {
        // A limit of -1 returns all active productions without paging.
        return findeMitChargeUndKundePaged(conn, false, -1, 0).rows();
    }

    /**
     * Wie {@link #findeMitChargeUndKunde(Connection)}, mit optionalem Papierkorb-Modus und LIMIT/OFFSET.
     */
    public ProduktionPage findeMitChargeUndKundePaged(Connection conn, boolean includeDeletedArchived, int limit, int offset)
            throws SQLException {
        // Null search, status and year leave only the delete-status condition in place.
        return findeMitChargeUndKundePaged(conn, includeDeletedArchived, limit, offset, null, null, null);
    }

    public ProduktionPage findeMitChargeUndKundePaged(Connection conn, boolean includeDeletedArchived, int limit, int offset,
                                                      String searchText, String statusFilter, Integer jahr) throws SQLException {
        // Charge-Status = Status der NEUESTEN Charge-Zeile (zuletzt erstellt).
        String chargeStatusExpr =
                "COALESCE(NULLIF(TRIM((SELECT c3.Status FROM Tabelle_Los c3 " +
                        "WHERE c3.Prod_ID = p.Prod_ID ORDER BY c3.Erstellt_am DESC, c3.Los_ID DESC LIMIT 1)), ''), 'Aktiv')";
        // Newest Los_ID by Erstellt_am, with Los_ID DESC breaking ties. It is used only for
        // searching.
        String chargeIdExpr =
                "(SELECT c2.Los_ID FROM Tabelle_Los c2 WHERE c2.Prod_ID = p.Prod_ID " +
                        "ORDER BY c2.Erstellt_am DESC, c2.Los_ID DESC LIMIT 1)";
        // Prefers a non-blank Los_ID over newer rows that have a null or blank ID. It is used for
        // both search and display.
        String losIdExpr =
                "(SELECT l.Los_ID FROM Tabelle_Los l WHERE l.Prod_ID = p.Prod_ID " +
                        "ORDER BY CASE WHEN l.Los_ID IS NOT NULL AND TRIM(l.Los_ID) <> '' THEN 0 ELSE 1 END, " +
                        "l.Erstellt_am DESC, l.Los_ID DESC LIMIT 1)";
        String baseWhere = buildProduktionDeleteWhere(includeDeletedArchived);
        StringBuilder where = new StringBuilder(baseWhere);
        List<Object> params = new ArrayList<>();

        String search = searchText != null ? searchText.trim() : "";
        if (!search.isEmpty()) {
            String like = "%" + search.toLowerCase(Locale.ROOT) + "%";
            where.append(" AND (")
                    .append("LOWER(CAST(p.Prod_ID AS VARCHAR(32))) LIKE ?")
                    .append(" OR LOWER(CAST(COALESCE(h.Hauptauftrag_ID, a.Hauptauftrag_ID, 0) AS VARCHAR(32))) LIKE ?")
                    .append(" OR LOWER(CAST(COALESCE(p.Auftrag_ID, 0) AS VARCHAR(32))) LIKE ?")
                    .append(" OR LOWER(COALESCE(").append(chargeIdExpr).append(", '')) LIKE ?")
                    .append(" OR LOWER(COALESCE(").append(losIdExpr).append(", '')) LIKE ?")
                    .append(" OR LOWER(COALESCE(").append(CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID"))
                    .append(", '')) LIKE ?")
                    .append(" OR LOWER(COALESCE(").append(CustomerSqlFragments.kundeOrtCase("k"))
                    .append(", '')) LIKE ?")
                    .append(" OR LOWER(COALESCE(a.Rohstoff, '')) LIKE ?")
                    .append(" OR LOWER(COALESCE(a.Verarbeitung, '')) LIKE ?")
                    .append(" OR LOWER(COALESCE(a.Filtration, '')) LIKE ?")
                    .append(')');
            // The search condition has ten LIKE placeholders, and this loop must add exactly as
            // many values.
            for (int i = 0; i < 10; i++) {
                params.add(like);
            }
        }
        if (jahr != null && jahr > 0) {
            where.append(" AND p.Produktionsdatum IS NOT NULL")
                    .append(" AND EXTRACT(YEAR FROM p.Produktionsdatum) = ?");
            params.add(jahr);
        }
        String status = statusFilter != null ? statusFilter.trim() : "";
        // An empty filter or "Alle" (any case) disables status filtering. The value is lowercased
        // with the German locale and compared with the lowercased newest Los status. Filtering for
        // "Aktiv" therefore also matches productions without any Los, because of the 'Aktiv'
        // default.
        if (!status.isEmpty() && !"Alle".equalsIgnoreCase(status)) {
            where.append(" AND LOWER(").append(chargeStatusExpr).append(") = ?");
            params.add(status.toLowerCase(Locale.GERMAN));
        }

        // The same joins as findeMitChargenPaged, so the customer again comes from the
        // Hauptauftrag, and the search uses the aliases a, h and k.
        String fromJoins =
                "FROM Tabelle_Produktion p " +
                        "LEFT JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                        "  AND " + IdFilterUtils.buildJoinIdFilter("a", "Auftrag_ID") + " " +
                        "LEFT JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID " +
                        "  AND " + IdFilterUtils.buildJoinIdFilter("h", "Hauptauftrag_ID") + " " +
                        "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID " +
                        "  AND " + IdFilterUtils.buildJoinCustomerIdFilter("k") + " ";

        int totalCount;
        // The filter parameters are bound without LIMIT/OFFSET, so totalCount is the number of
        // matches before paging.
        String countSql = "SELECT COUNT(*) " + fromJoins + "WHERE " + where;
        try (PreparedStatement countStmt = conn.prepareStatement(countSql)) {
            bindParams(countStmt, params);
            try (ResultSet rs = countStmt.executeQuery()) {
                totalCount = rs.next() ? rs.getInt(1) : 0;
            }
        }

        String sql = "SELECT p.Prod_ID, p.Auftrag_ID, h.Hauptauftrag_ID, p.DeleteStatus, p.Produktionsdatum, " +
                losIdExpr + " AS Los_ID, " +
                CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID") + " as Kunde, " +
                CustomerSqlFragments.kundeOrtCase("k") + " as Ort, " +
                "k.Land as Land, " +
                "a.Rohstoff, a.Verarbeitung, a.Filtration, " +
                // Status nur aus der neuesten Charge
                chargeStatusExpr + " as Status " +
                fromJoins +
                "WHERE " + where + " ORDER BY p.Prod_ID DESC";
        if (limit > 0) {
            // With limit > 0, the limit and offset go to the two positions after the filter
            // values, as returned by bindParams.
            sql += " LIMIT ? OFFSET ?";
        }

        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            int idx = bindParams(stmt, params);
            if (limit > 0) {
                stmt.setInt(idx++, limit);
                stmt.setInt(idx, Math.max(0, offset));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapRowToMitChargeUndKunde(rs));
                }
            }
        }
        return new ProduktionPage(results, totalCount);
    }

    /**
     * Unlike mapRowToMitChargen, Los_ID may stay null here, and Losnummer shows "N/A" for a null
     * or blank value.
     */
    private static Map<String, Object> mapRowToMitChargeUndKunde(ResultSet rs) throws SQLException {
        Map<String, Object> row = new HashMap<>();
        row.put("Prod_ID", rs.getInt("Prod_ID"));
        row.put("Auftrag_ID", rs.getObject("Auftrag_ID"));
        try {
            row.put("Hauptauftrag_ID", rs.getObject("Hauptauftrag_ID"));
        } catch (SQLException e) {
            row.put("Hauptauftrag_ID", null);
        }
        row.put("DeleteStatus", rs.getString("DeleteStatus"));
        row.put("Los_ID", rs.getString("Los_ID"));
        try {
            row.put("Produktionsdatum", rs.getTimestamp("Produktionsdatum"));
        } catch (SQLException e) {
            row.put("Produktionsdatum", null);
        }
        String losId = rs.getString("Los_ID");
        row.put("Losnummer", (losId != null && !losId.trim().isEmpty()) ? losId : "N/A");

        String[] nameOrt = KundeDisplayStrings.kundeNameUndOrtWieProduktionsUebersicht(
                rs.getString("Kunde"), rs.getString("Ort"), rs.getString("Land"));
        row.put("KundenName", nameOrt[0]);
        row.put("KundenOrt", nameOrt[1]);
        // Kunde is "Name, Ort", or just the name when no place is known.
        row.put("Kunde", nameOrt[1].isEmpty() ? nameOrt[0] : nameOrt[0] + ", " + nameOrt[1]);

        row.put("Rohstoff", rs.getString("Rohstoff"));
        row.put("Verarbeitung", rs.getString("Verarbeitung"));
        row.put("Filtration", rs.getString("Filtration"));
        row.put("Status", rs.getString("Status"));
        return row;
    }

    /**
     * Findet alle Abnehmer für eine Charge.
     *
     * @param conn Database connection
     * @param chargeId Charge-ID (Los_ID)
     * @return Liste der Abnehmer mit Kundeninfo
     */
    public List<Map<String, Object>> findeAbnehmerFuerCharge(Connection conn, String chargeId) throws SQLException {
        // All joins up to the customer are INNER, so a Los yields rows only when its production,
        // Auftrag, Hauptauftrag and customer all resolve. The customer comes from the Auftrag, or
        // else from the Hauptauftrag. Each active position produces a row; without positions there
        // is one row with null Menge and Gebinde. Lieferdatum falls back to Produktionsdatum.
        String sql = "SELECT " +
                CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID") + " as Name, " +
                CustomerSqlFragments.kundeStrasseExpr("k") + " as Strasse, " +
                "k.Adresszusatz, k.Postfach, k.Postfachnummer, " +
                "k.Anrede, k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Organisationszusatz2, " +
                "k.Vorname, k.Name as Nachname, " +
                "k.PLZ, k.Ort, k.Land, " +
                "a.Rohstoff, a.Verarbeitung, a.Filtration, " +
                "pp.Menge, g.Bezeichnung as Gebinde, " +
                "COALESCE(p.Lieferdatum, p.Produktionsdatum) as Lieferdatum, " +
                "k.Tel1, k.Tel2, k.Email " +
                "FROM Tabelle_Los c " +
                "INNER JOIN Tabelle_Produktion p ON c.Prod_ID = p.Prod_ID " +
                "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "  AND " + IdFilterUtils.buildJoinIdFilter("a", "Auftrag_ID") + " " +
                "INNER JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID " +
                "  AND " + IdFilterUtils.buildJoinIdFilter("h", "Hauptauftrag_ID") + " " +
                // Kunde aus dem Auftrag, sonst aus dem Hauptauftrag
                "INNER JOIN Tabelle_Kunde k ON COALESCE(a.Knd_ID, h.Knd_ID) = k.CustomerID " +
                "  AND " + IdFilterUtils.buildJoinCustomerIdFilter("k") + " " +
                "LEFT JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID AND pp.Status = 'Aktiv' " +
                "LEFT JOIN Tabelle_Gebinde g ON pp.Gebinde_ID = g.Gebinde_ID " +
                "WHERE c.Los_ID = ? " +
                "ORDER BY pp.Produktionsposition_ID";

        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, chargeId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("Name", rs.getString("Name"));
                    row.put("Strasse", rs.getString("Strasse"));
                    row.put("Adresszusatz", rs.getString("Adresszusatz"));
                    row.put("Postfach", rs.getString("Postfach"));
                    row.put("Postfachnummer", rs.getString("Postfachnummer"));
                    row.put("Anrede", rs.getString("Anrede"));
                    // getBoolean returns false for a NULL IstOrganisation.
                    row.put("IstOrganisation", rs.getBoolean("IstOrganisation"));
                    row.put("Organisationsname", rs.getString("Organisationsname"));
                    row.put("Organisationszusatz", rs.getString("Organisationszusatz"));
                    row.put("Organisationszusatz2", rs.getString("Organisationszusatz2"));
                    row.put("Vorname", rs.getString("Vorname"));
                    row.put("Nachname", rs.getString("Nachname"));
                    row.put("PLZ", rs.getString("PLZ"));
                    row.put("Ort", rs.getString("Ort"));
                    row.put("Land", rs.getString("Land"));
                    String art = rs.getString("Rohstoff");
                    String verarbeitung = rs.getString("Filtration");
                    row.put("Rohstoff", art);
                    row.put("Filtration", verarbeitung);
                    // Produktname is derived by LabelPrintContext from the Rohstoff and Filtration
                    // values read just above.
                    row.put("Produktname", LabelPrintContext.artUndVerarbeitungFuerProduktionsetikett(art, verarbeitung));
                    // getObject keeps a missing Menge as null rather than 0.
                    row.put("Menge", rs.getObject("Menge"));
                    row.put("Gebinde", rs.getString("Gebinde"));
                    row.put("Lieferdatum", rs.getTimestamp("Lieferdatum"));
                    row.put("Tel1", rs.getString("Tel1"));
                    row.put("Tel2", rs.getString("Tel2"));
                    row.put("Email", rs.getString("Email"));
                    results.add(row);
                }
            }
        }
        return results;
    }

    /**
     * Findet alle Daten für die Export-Übersicht (Abnehmer mit Plan)
     *
     * @param conn Database connection
     * @return Liste mit Produktionsdatum, Name, Ort, Rohstoff, Verarbeitung, Filtration und
     *         Positionen (bis zu 2 Einträge mit GebindeBezeichnung und Menge); nur Produktionen mit Positionen
     */
    public List<Map<String, Object>> findeExportUebersicht(Connection conn) throws SQLException {
        // Liest Gebindedaten aus Tabelle_Produktionsposition mit für jede Produktion bis zu 2 Gebindeinträgen
        String sql = "SELECT p.Prod_ID, p.Produktionsdatum, " +
                "CASE WHEN k.IstOrganisation = TRUE THEN COALESCE(k.Organisationsname, '') ELSE CONCAT(COALESCE(k.Vorname, ''), ' ', COALESCE(k.Name, '')) END as Name, " +
                "k.Ort, a.Rohstoff, a.Verarbeitung, a.Filtration, " +
                "pp.Produktionsposition_ID, pp.Menge, g.Bezeichnung as GebindeBezeichnung " +
                "FROM Tabelle_Produktion p " +
                "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "INNER JOIN Tabelle_Kunde k ON a.Knd_ID = k.CustomerID " +
                "LEFT JOIN Tabelle_Produktionsposition pp ON pp.Prod_ID = p.Prod_ID AND pp.Status = 'Aktiv' " +
                "LEFT JOIN Tabelle_Gebinde g ON pp.Gebinde_ID = g.Gebinde_ID " +
                "WHERE " + IdFilterUtils.buildIdFilter("p", "Prod_ID", false) + " " +
                "  AND " + IdFilterUtils.buildIdFilter("a", "Auftrag_ID", false) + " " +
                "  AND " + IdFilterUtils.buildCustomerIdFilter("k", false) + " " +
                "  AND (p.DeleteStatus IS NULL OR p.DeleteStatus != 'deleted') " +
                "ORDER BY p.Produktionsdatum DESC, p.Prod_ID, pp.Produktionsposition_ID";

        // Gruppiere nach Prod_ID, da pro Produktion mehrere pp-Einträge existieren können
        Map<Long, Map<String, Object>> groupedByProd = new LinkedHashMap<>();
        
        // The SQL sorts by Prod_ID and then position ID within each Produktionsdatum, so all rows
        // of one production arrive together. The LinkedHashMap keeps that order. The CASE builds
        // the name from Organisationsname or "Vorname Name", and empty parts become ''. Only
        // DeleteStatus exactly 'deleted' is excluded.
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                long prodId = rs.getLong("Prod_ID");
                Map<String, Object> row = groupedByProd.get(prodId);
                
                if (row == null) {
                    // Neue Produktion - Initialisiere Row
                    row = new HashMap<>();
                    row.put("Produktionsdatum", rs.getDate("Produktionsdatum"));
                    row.put("Name", rs.getString("Name"));
                    row.put("Ort", rs.getString("Ort"));
                    row.put("Rohstoff", rs.getString("Rohstoff"));
                    row.put("Verarbeitung", rs.getString("Verarbeitung"));
                    row.put("Filtration", rs.getString("Filtration"));
                    row.put("Positionen", new ArrayList<Map<String, Object>>());
                    groupedByProd.put(prodId, row);
                }
                
                // Füge Gebindeinformationen hinzu (bis zu 2 Positionen)
                String gebindeBezeichnung = rs.getString("GebindeBezeichnung");
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> positionen = (List<Map<String, Object>>) row.get("Positionen");
                // Positions without a Gebinde description are skipped, and after two positions
                // further rows of the same production are ignored, so the lowest two position IDs
                // are kept.
                if (gebindeBezeichnung != null && positionen.size() < 2) {
                    Map<String, Object> pos = new HashMap<>();
                    pos.put("GebindeBezeichnung", gebindeBezeichnung);
                    // getInt turns a NULL Menge into 0.
                    pos.put("Menge", rs.getInt("Menge"));
                    positionen.add(pos);
                }
            }
        }
        
        // Konvertiere zu Ergebnis-Liste
        List<Map<String, Object>> results = new ArrayList<>();
        
        for (Map.Entry<Long, Map<String, Object>> entry : groupedByProd.entrySet()) {
            Map<String, Object> row = entry.getValue();
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> positionen = (List<Map<String, Object>>) row.get("Positionen");
            
            // Füge die Row hinzu, wenn mindestens eine Position vorhanden ist
            if (!positionen.isEmpty()) {
                results.add(row);
            }
        }
        
        return results;
    }

    /**
     * Prüft, ob eine Tabelle existiert
     * Nutzt den gemeinsamen SchemaCache für konsistente Ergebnisse
     *
     * @param conn Database connection
     * @param tableName Table name (uppercase)
     * @return true if table exists
     */
    private boolean tableExists(Connection conn, String tableName) throws SQLException {
        // Nutze SchemaCache für konsistente Ergebnisse
        return SchemaCache.tableExists(conn, tableName);
    }

    /**
     * Stellt sicher, dass für mehrstufige Schreibvorgänge eine aktive DB-Transaktion gehalten wird.
     *
     * <p>Methoden dieser Repository-Klasse, die mehrere abhängige DELETE-Statements in fixer Reihenfolge
     * ausführen (z.&nbsp;B. {@link #loescheProduktionEndgueltig(Connection, long)}), dürfen nicht im
     * autoCommit-Modus laufen, da sonst partielle Teilzustände bei einem Fehler dauerhaft gespeichert würden.</p>
     *
     * @param conn             bestehende Verbindung (sein <code>autoCommit</code>-Status wird hier nicht geändert)
     * @param operation        Lesbarer Name der Operation für aussagekräftige Fehlermeldungen
     * @throws SQLException    wenn die Verbindung im autoCommit-Modus steht und damit keine atomare Transaktion hält
     */
    private static void requireActiveTransaction(Connection conn, String operation) throws SQLException {
        // Only the autoCommit flag is checked, and the connection's mode is never changed here. An
        // open connection with autoCommit off passes.
        if (conn.getAutoCommit()) {
            throw new SQLException("Operation '" + operation
                    + "' erfordert eine aktive Transaktion (conn.setAutoCommit(false) bzw. DBManager.inTransaction),"
                    + " um referenzielle Konsistenz bei mehrstufigen Schreibvorgängen sicherzustellen.");
        }
    }

    /**
     * Aktualisiert MHD und MHD_Manuell Flag für eine Produktion.
     *
     * WICHTIG: Nur die expliziten Parameter werden gesetzt, andere Felder bleiben unverändert!
     *
     * @param conn Datenbankverbindung
     * @param prodId Produktions-ID
     * @param mhd MHD-Datum (kann null sein)
     * @param manuell true wenn MHD manuell geändert wurde, false für automatisch berechnet
     */
    public void updateMhd(Connection conn, long prodId, java.sql.Date mhd, boolean manuell) throws SQLException {
        // Sets only the two MHD columns. A null mhd is bound as SQL NULL of type DATE. An unknown
        // prodId is ignored silently.
        String sql = "UPDATE Tabelle_Produktion SET MHD = ?, MHD_Manuell = ? WHERE Prod_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            if (mhd != null) {
                stmt.setDate(1, mhd);
            } else {
                stmt.setNull(1, java.sql.Types.DATE);
            }
            stmt.setBoolean(2, manuell);
            stmt.setLong(3, prodId);
            stmt.executeUpdate();
        }
    }

    /**
     * Mappt ResultSet auf ProduktionDTO
     */
    private ProduktionDTO mapResultSetToDTO(ResultSet rs) throws SQLException {
        // MHD und MHD_Manuell sind optional - verwende null/false als Default
        java.sql.Date mhd = null;
        // MHD and MHD_Manuell are read in one try block. If MHD is missing from the query, the
        // flag read is skipped and stays false. No SELECT in this class includes these columns, so
        // DTOs from these queries carry null and false.
        boolean mhdManuell = false;
        try {
            mhd = rs.getDate("MHD");
            mhdManuell = rs.getBoolean("MHD_Manuell");
        } catch (SQLException e) {
            // Spalten sind nicht in jeder Abfrage enthalten
        }

        ProduktionDTO dto = new ProduktionDTO(
                rs.getLong("Prod_ID"),
                rs.getLong("Auftrag_ID"),
                rs.getTimestamp("Produktionsdatum"),
                rs.getTimestamp("Lieferdatum"),
                rs.getString("Status"),
                rs.getString("Produktionstyp"),
                rs.getString("Bemerkung"),
                rs.getString("DeleteStatus"),
                mhd,
                mhdManuell
        );

        // Kategorie-Felder laden (können NULL sein)
        dto.setArtKategorieId(getIntegerOrNull(rs, "Art_Kategorie_ID"));
        // The category columns go through getIntegerOrNull so that NULL stays null instead of
        // becoming 0.
        dto.setVerarbeitungKategorieId(getIntegerOrNull(rs, "Verarbeitung_Kategorie_ID"));
        dto.setFiltrationKategorieId(getIntegerOrNull(rs, "Filtration_Kategorie_ID"));

        // ArchiviertAm laden (optional, falls die Spalte nicht in der Abfrage enthalten ist)
        try {
            // ArchiviertAm is optional in the same way as MHD. When the column is missing, the DTO
            // keeps its default.
            dto.setArchiviertAm(rs.getTimestamp("ArchiviertAm"));
        } catch (SQLException e) {
            // Spalte fehlt in der Abfrage
        }

        return dto;
    }

    /**
     * Liest einen Integer-Wert sicher aus ResultSet (NULL → null)
     */
    private static Integer getIntegerOrNull(ResultSet rs, String column) throws SQLException {
        // getObject returns null for SQL NULL. Otherwise any Number the driver returns, for
        // example a Long or BigDecimal of 5, becomes Integer 5 through intValue.
        Object o = rs.getObject(column);
        if (o == null || rs.wasNull()) {
            return null;
        }
        return ((Number) o).intValue();
    }

    /**
     * Setzt einen Integer-Parameter auf PreparedStatement (null → NULL)
     */
    private static void setIntegerOrNull(PreparedStatement stmt, int index, Integer value) throws SQLException {
        // A null value is bound as SQL NULL of type INTEGER, so optional categories are stored as
        // NULL, not 0.
        if (value == null) {
            stmt.setNull(index, java.sql.Types.INTEGER);
        } else {
            stmt.setInt(index, value);
        }
    }

    /**
     * Zählt Produktionen eines Kunden (Kunde aus Auftrag, sonst aus Hauptauftrag).
     */
    public int zaehleByKunde(Connection conn, int kndId) throws SQLException {
        // INNER JOIN requires an Auftrag. The customer is taken from the Auftrag, or else from its
        // Hauptauftrag. There is no status filter, so deleted and archived productions are
        // counted. The result is 0 when nothing matches.
        String sql = "SELECT COUNT(*) FROM Tabelle_Produktion p" +
                " INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID" +
                " LEFT JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID" +
                " WHERE COALESCE(a.Knd_ID, h.Knd_ID) = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, kndId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        return 0;
    }

}
