/*
 * Loads and edits quantity-report layouts stored in three tables: layouts with a first valid year,
 * display rows of a layout, and ordered match rules that map report accounts to aggregation keys.
 * findLayoutIdForBerichtsjahr picks the layout for a report year. Its rules and rows are then read
 * in stored order, either as plain definitions or with their technical IDs for editing. Every
 * update and delete of a single row or rule filters on Layout_ID as well as its own ID and throws
 * unless exactly one row changed, so an ID from another layout is rejected. Rows form a tree
 * through Parent_Zeile_ID. All methods use the caller's connection and leave transactions to the
 * caller.
 */
package repo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Holds no state: every method runs its own statement on the connection it is given.
 */
public final class RapportMengenLayoutRepo {

    /**
     * One match rule without its Match_ID and Layout_ID, as returned by loadMatches. The String
     * fields hold null where the column is NULL.
     */
    public record MatchRule(int reihenfolge, String aggregationsSchluessel, String rapportKonto,
                            String matchArtKonto, String gebindePrefix) {}

    /**
     * A display row without its ID or parent. summeSchluesselListe is kept as the stored string
     * and is not split here.
     */
    public record ZeileDef(int sortierung, String anzeigeNr, String anzeigeText, String zeilenTyp,
                           String aggregationsSchluessel, String summeSchluesselListe) {}

    /**
     * A layout's ID, name and first year of validity, as listed by listLayouts.
     */
    public record LayoutInfo(int layoutId, String name, int gueltigAbJahr) {}
    /** Zeile inkl. technischer ID und Parent. */
    public record ZeileMitId(int zeileId, int layoutId, int sortierung, String anzeigeNr, String anzeigeText,
                             String zeilenTyp, String aggregationsSchluessel, String summeSchluesselListe,
                             Integer parentId) {}
    /**
     * MatchRule's fields plus Match_ID and Layout_ID, which updateMatch and deleteMatch need as
     * keys.
     */
    public record MatchMitId(int matchId, int layoutId, int reihenfolge, String aggregationsSchluessel,
                             String rapportKonto, String matchArtKonto, String gebindeKontoPrefix) {}

    /** Layout für ein Berichtsjahr: gültig ab jahr <= berichtsjahr, spätestes Gültigkeitsjahr. */
    public Optional<Integer> findLayoutIdForBerichtsjahr(Connection conn, int berichtsjahr) throws SQLException {
        // Takes the largest Gueltig_ab_Jahr not after berichtsjahr. With layouts starting at years
        // 5 and 8, report year 7 selects the layout from 5 and year 8 the layout from 8. A report
        // year before every start matches nothing.
        String sql = "SELECT Layout_ID FROM Tabelle_Rapport_Mengen_Layout WHERE Gueltig_ab_Jahr <= ? ORDER BY Gueltig_ab_Jahr DESC LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, berichtsjahr);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(rs.getInt("Layout_ID"));
                }
            }
        }
        // Empty when no layout starts at or before the report year.
        return Optional.empty();
    }

    public List<MatchRule> loadMatches(Connection conn, int layoutId) throws SQLException {
        List<MatchRule> list = new ArrayList<>();
        // Sorting by Reihenfolge returns the rules in their configured order.
        String sql = "SELECT Reihenfolge, Aggregations_Schluessel, Rapport_Konto, Match_Art_Konto, Gebinde_Konto_Prefix "
                + "FROM Tabelle_Rapport_Mengen_Match WHERE Layout_ID = ? ORDER BY Reihenfolge ASC";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, layoutId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new MatchRule(
                            rs.getInt("Reihenfolge"),
                            rs.getString("Aggregations_Schluessel"),
                            rs.getString("Rapport_Konto"),
                            rs.getString("Match_Art_Konto"),
                            rs.getString("Gebinde_Konto_Prefix")));
                }
            }
        }
        return list;
    }

    /**
     * Rows in Sortierung order, without IDs or parent links; loadZeilenMitIds provides both for
     * building the tree.
     */
    public List<ZeileDef> loadZeilen(Connection conn, int layoutId) throws SQLException {
        List<ZeileDef> list = new ArrayList<>();
        String sql = "SELECT Sortierung, Anzeige_Nr, Anzeige_Text, Zeilen_Typ, Aggregations_Schluessel, Summe_Schluessel_Liste "
                + "FROM Tabelle_Rapport_Mengen_Zeile WHERE Layout_ID = ? ORDER BY Sortierung ASC";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, layoutId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new ZeileDef(
                            rs.getInt("Sortierung"),
                            rs.getString("Anzeige_Nr"),
                            rs.getString("Anzeige_Text"),
                            rs.getString("Zeilen_Typ"),
                            rs.getString("Aggregations_Schluessel"),
                            rs.getString("Summe_Schluessel_Liste")));
                }
            }
        }
        return list;
    }

    public List<LayoutInfo> listLayouts(Connection conn) throws SQLException {
        List<LayoutInfo> list = new ArrayList<>();
        String sql = "SELECT Layout_ID, Name, Gueltig_ab_Jahr FROM Tabelle_Rapport_Mengen_Layout "
                + "ORDER BY Gueltig_ab_Jahr DESC, Layout_ID ASC";
        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                list.add(new LayoutInfo(
                        rs.getInt("Layout_ID"),
                        rs.getString("Name"),
                        rs.getInt("Gueltig_ab_Jahr")));
            }
        }
        return list;
    }

    public List<ZeileMitId> loadZeilenMitIds(Connection conn, int layoutId) throws SQLException {
        List<ZeileMitId> list = new ArrayList<>();
        String sql = "SELECT Zeile_ID, Layout_ID, Sortierung, Anzeige_Nr, Anzeige_Text, Zeilen_Typ, "
                + "Aggregations_Schluessel, Summe_Schluessel_Liste, Parent_Zeile_ID "
                + "FROM Tabelle_Rapport_Mengen_Zeile WHERE Layout_ID = ? ORDER BY Sortierung ASC";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, layoutId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // wasNull separates root rows (NULL parent) from a parent ID of 0, which
                    // getInt alone would blur.
                    int parent = rs.getInt("Parent_Zeile_ID");
                    Integer parentId = rs.wasNull() ? null : parent;
                    list.add(new ZeileMitId(
                            rs.getInt("Zeile_ID"),
                            rs.getInt("Layout_ID"),
                            rs.getInt("Sortierung"),
                            rs.getString("Anzeige_Nr"),
                            rs.getString("Anzeige_Text"),
                            rs.getString("Zeilen_Typ"),
                            rs.getString("Aggregations_Schluessel"),
                            rs.getString("Summe_Schluessel_Liste"),
                            parentId));
                }
            }
        }
        return list;
    }

    public List<MatchMitId> loadMatchesMitIds(Connection conn, int layoutId) throws SQLException {
        List<MatchMitId> list = new ArrayList<>();
        String sql = "SELECT Match_ID, Layout_ID, Reihenfolge, Aggregations_Schluessel, Rapport_Konto, "
                + "Match_Art_Konto, Gebinde_Konto_Prefix FROM Tabelle_Rapport_Mengen_Match "
                + "WHERE Layout_ID = ? ORDER BY Reihenfolge ASC";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, layoutId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new MatchMitId(
                            rs.getInt("Match_ID"),
                            rs.getInt("Layout_ID"),
                            rs.getInt("Reihenfolge"),
                            rs.getString("Aggregations_Schluessel"),
                            rs.getString("Rapport_Konto"),
                            rs.getString("Match_Art_Konto"),
                            rs.getString("Gebinde_Konto_Prefix")));
                }
            }
        }
        return list;
    }

    public int maxSortierung(Connection conn, int layoutId) throws SQLException {
        // COALESCE turns the NULL that MAX gives for a layout without rows into 0, so max plus one
        // gives 1 for the first row.
        String sql = "SELECT COALESCE(MAX(Sortierung), 0) AS m FROM Tabelle_Rapport_Mengen_Zeile WHERE Layout_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, layoutId);
            try (ResultSet rs = ps.executeQuery()) {
                // An aggregate without GROUP BY returns exactly one row, so the 0 fallback only
                // covers a driver returning none.
                return rs.next() ? rs.getInt("m") : 0;
            }
        }
    }

    /**
     * Same pattern for rule order: 0 when the layout has no match rules yet.
     */
    public int maxMatchReihenfolge(Connection conn, int layoutId) throws SQLException {
        String sql = "SELECT COALESCE(MAX(Reihenfolge), 0) AS m FROM Tabelle_Rapport_Mengen_Match WHERE Layout_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, layoutId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt("m") : 0;
            }
        }
    }

    public int countMatchesMitAggregationsSchluessel(Connection conn, int layoutId, String schluessel) throws SQLException {
        // A null key returns 0 without a query. "= NULL" would count nothing anyway.
        if (schluessel == null) {
            return 0;
        }
        String sql = "SELECT COUNT(*) FROM Tabelle_Rapport_Mengen_Match WHERE Layout_ID = ? AND Aggregations_Schluessel = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, layoutId);
            ps.setString(2, schluessel);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    public void updateMatchAggregationsSchluessel(Connection conn, int layoutId, String alt, String neu) throws SQLException {
        // Nothing to do when either key is missing or the key does not change.
        if (alt == null || neu == null || alt.equals(neu)) {
            return;
        }
        // Renames the key in every rule of this layout that carries alt. No count check, so zero
        // affected rules is not an error.
        String sql = "UPDATE Tabelle_Rapport_Mengen_Match SET Aggregations_Schluessel = ? WHERE Layout_ID = ? AND Aggregations_Schluessel = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, neu);
            ps.setInt(2, layoutId);
            ps.setString(3, alt);
            ps.executeUpdate();
        }
    }

    /**
     * Inserts a row and returns its generated Zeile_ID. Parent_Zeile_ID is not among the inserted
     * columns; updateParentUndSortierung places the row in the tree.
     */
    public int insertZeile(Connection conn, int layoutId, int sortierung, String anzeigeNr, String anzeigeText,
                           String zeilenTyp, String aggregationsSchluessel, String summeSchluesselListe) throws SQLException {
        String sql = "INSERT INTO Tabelle_Rapport_Mengen_Zeile "
                + "(Layout_ID, Sortierung, Anzeige_Nr, Anzeige_Text, Zeilen_Typ, Aggregations_Schluessel, Summe_Schluessel_Liste) "
                + "VALUES (?,?,?,?,?,?,?)";
        // RETURN_GENERATED_KEYS is required for getGeneratedKeys to return the new ID.
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, layoutId);
            ps.setInt(2, sortierung);
            ps.setString(3, anzeigeNr);
            ps.setString(4, anzeigeText);
            ps.setString(5, zeilenTyp);
            ps.setString(6, aggregationsSchluessel);
            ps.setString(7, summeSchluesselListe);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getInt(1);
                }
            }
        }
        // Reached only when the driver delivers no generated key.
        throw new SQLException("Zeile_ID nicht ermittelt");
    }

    /**
     * Replaces all editable columns of one row, but not its parent.
     */
    public void updateZeile(Connection conn, int zeileId, int layoutId, int sortierung, String anzeigeNr,
                            String anzeigeText, String zeilenTyp, String aggregationsSchluessel,
                            String summeSchluesselListe) throws SQLException {
        String sql = "UPDATE Tabelle_Rapport_Mengen_Zeile SET Sortierung = ?, Anzeige_Nr = ?, Anzeige_Text = ?, "
                + "Zeilen_Typ = ?, Aggregations_Schluessel = ?, Summe_Schluessel_Liste = ? "
                + "WHERE Zeile_ID = ? AND Layout_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, sortierung);
            ps.setString(2, anzeigeNr);
            ps.setString(3, anzeigeText);
            ps.setString(4, zeilenTyp);
            ps.setString(5, aggregationsSchluessel);
            ps.setString(6, summeSchluesselListe);
            ps.setInt(7, zeileId);
            ps.setInt(8, layoutId);
            int n = ps.executeUpdate();
            // Anything other than one changed row means zeileId is unknown or belongs to a
            // different layout.
            if (n != 1) {
                throw new SQLException("Zeile nicht gefunden oder Layout-Konflikt");
            }
        }
    }

    /**
     * Moves a row within its sibling order without touching its other columns.
     */
    public void updateSortierung(Connection conn, int zeileId, int layoutId, int sortierung) throws SQLException {
        String sql = "UPDATE Tabelle_Rapport_Mengen_Zeile SET Sortierung = ? WHERE Zeile_ID = ? AND Layout_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, sortierung);
            ps.setInt(2, zeileId);
            ps.setInt(3, layoutId);
            int n = ps.executeUpdate();
            if (n != 1) {
                throw new SQLException("Zeile nicht gefunden oder Layout-Konflikt");
            }
        }
    }

    /** Setzt Parent_Zeile_ID und Sortierung. parentId null = Wurzel. */
    public void updateParentUndSortierung(Connection conn, int zeileId, int layoutId,
                                          Integer parentId, int sortierung) throws SQLException {
        String sql = "UPDATE Tabelle_Rapport_Mengen_Zeile SET Parent_Zeile_ID = ?, Sortierung = ? "
                + "WHERE Zeile_ID = ? AND Layout_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // A null parentId is stored as NULL and makes the row a root.
            if (parentId == null) {
                ps.setNull(1, Types.INTEGER);
            } else {
                ps.setInt(1, parentId);
            }
            ps.setInt(2, sortierung);
            ps.setInt(3, zeileId);
            ps.setInt(4, layoutId);
            int n = ps.executeUpdate();
            if (n != 1) {
                throw new SQLException("Zeile nicht gefunden oder Layout-Konflikt");
            }
        }
    }

    /**
     * Returns null for a root row and also for a zeileId that is not in this layout, so the two
     * cases look the same to the caller.
     */
    public Integer findParentId(Connection conn, int zeileId, int layoutId) throws SQLException {
        String sql = "SELECT Parent_Zeile_ID FROM Tabelle_Rapport_Mengen_Zeile WHERE Zeile_ID = ? AND Layout_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, zeileId);
            ps.setInt(2, layoutId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int p = rs.getInt(1);
                    return rs.wasNull() ? null : p;
                }
            }
        }
        return null;
    }

    /** Setzt bei allen Kindern von altParentId die Parent-Referenz auf neuParentId. */
    public void reparentChildren(Connection conn, int layoutId, int altParentId, Integer neuParentId) throws SQLException {
        // Changes only direct children; deeper descendants keep their current parent. Called
        // before deleteZeile with the deleted row's own parent as neuParentId, it moves that row's
        // children up one level.
        String sql = "UPDATE Tabelle_Rapport_Mengen_Zeile SET Parent_Zeile_ID = ? WHERE Layout_ID = ? AND Parent_Zeile_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (neuParentId == null) {
                ps.setNull(1, Types.INTEGER);
            } else {
                ps.setInt(1, neuParentId);
            }
            ps.setInt(2, layoutId);
            ps.setInt(3, altParentId);
            // No count check: a parent without children is not an error.
            ps.executeUpdate();
        }
    }

    /**
     * Deletes one row of the given layout. Its children are not changed here.
     */
    public void deleteZeile(Connection conn, int zeileId, int layoutId) throws SQLException {
        String sql = "DELETE FROM Tabelle_Rapport_Mengen_Zeile WHERE Zeile_ID = ? AND Layout_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, zeileId);
            ps.setInt(2, layoutId);
            int n = ps.executeUpdate();
            if (n != 1) {
                throw new SQLException("Zeile nicht gefunden");
            }
        }
    }

    /**
     * Inserts a match rule and returns its generated Match_ID, or throws when the driver returns
     * no key.
     */
    public int insertMatch(Connection conn, int layoutId, int reihenfolge, String aggregationsSchluessel,
                           String rapportKonto, String matchArtKonto, String gebindeKontoPrefix) throws SQLException {
        String sql = "INSERT INTO Tabelle_Rapport_Mengen_Match "
                + "(Layout_ID, Reihenfolge, Aggregations_Schluessel, Rapport_Konto, Match_Art_Konto, Gebinde_Konto_Prefix) "
                + "VALUES (?,?,?,?,?,?)";
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, layoutId);
            ps.setInt(2, reihenfolge);
            ps.setString(3, aggregationsSchluessel);
            ps.setString(4, rapportKonto);
            ps.setString(5, matchArtKonto);
            ps.setString(6, gebindeKontoPrefix);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getInt(1);
                }
            }
        }
        throw new SQLException("Match_ID nicht ermittelt");
    }

    /**
     * Replaces all editable fields of one rule. The Layout_ID condition stops a rule from being
     * edited through another layout.
     */
    public void updateMatch(Connection conn, int matchId, int layoutId, int reihenfolge, String aggregationsSchluessel,
                            String rapportKonto, String matchArtKonto, String gebindeKontoPrefix) throws SQLException {
        String sql = "UPDATE Tabelle_Rapport_Mengen_Match SET Reihenfolge = ?, Aggregations_Schluessel = ?, "
                + "Rapport_Konto = ?, Match_Art_Konto = ?, Gebinde_Konto_Prefix = ? "
                + "WHERE Match_ID = ? AND Layout_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, reihenfolge);
            ps.setString(2, aggregationsSchluessel);
            ps.setString(3, rapportKonto);
            ps.setString(4, matchArtKonto);
            ps.setString(5, gebindeKontoPrefix);
            ps.setInt(6, matchId);
            ps.setInt(7, layoutId);
            int n = ps.executeUpdate();
            if (n != 1) {
                throw new SQLException("Match-Regel nicht gefunden");
            }
        }
    }

    /**
     * Deletes one rule of the given layout and throws unless exactly one row was removed.
     */
    public void deleteMatch(Connection conn, int matchId, int layoutId) throws SQLException {
        String sql = "DELETE FROM Tabelle_Rapport_Mengen_Match WHERE Match_ID = ? AND Layout_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, matchId);
            ps.setInt(2, layoutId);
            int n = ps.executeUpdate();
            if (n != 1) {
                throw new SQLException("Match-Regel nicht gefunden");
            }
        }
    }
}
