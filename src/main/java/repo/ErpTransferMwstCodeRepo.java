/*
 * Reads and rewrites the VAT code catalog in Tabelle_ErpTransferMwstCode. findAll returns the
 * codes ordered by SortOrder and then Id, and findDefaultId returns the first code flagged as
 * default in that same order. replaceAll deletes every row and then inserts the valid codes in
 * list order with SortOrder 0, 1, 2 and so on, flagging one chosen default id. As a result,
 * findAll returns the list in the order it was saved. All statements run on the caller's
 * connection.
 */
package repo;

import core.ErpTransferConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Repo für die Tabelle_ErpTransferMwstCode (Katalog der ERP-Transfer-MwSt-Codes).
 */
public class ErpTransferMwstCodeRepo {

    public List<ErpTransferConfig.MwstCode> findAll(Connection conn) throws SQLException {
        String sql = "SELECT Id, Satz, IstDefault, SortOrder FROM Tabelle_ErpTransferMwstCode "
                + "ORDER BY SortOrder ASC, Id ASC";
        List<ErpTransferConfig.MwstCode> list = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // Only Id and Satz reach the result. IstDefault is read separately through
                // findDefaultId.
                list.add(new ErpTransferConfig.MwstCode(rs.getString("Id"), rs.getString("Satz")));
            }
        }
        return list;
    }

    /** Liefert die Id des ersten als Standard markierten Codes oder null. */
    public String findDefaultId(Connection conn) throws SQLException {
        // If several rows are flagged, the one with the lowest SortOrder and then the lowest Id
        // wins.
        String sql = "SELECT Id FROM Tabelle_ErpTransferMwstCode WHERE IstDefault = TRUE "
                + "ORDER BY SortOrder ASC, Id ASC";
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) return rs.getString(1);
        }
        return null;
    }

    public int count(Connection conn) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT COUNT(*) FROM Tabelle_ErpTransferMwstCode");
             ResultSet rs = stmt.executeQuery()) {
            // COUNT(*) always yields one row, so the 0 branch only guards against an empty result.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** Ersetzt alle Einträge (DELETE + INSERT auf der Connection des Aufrufers);
     *  der gültige Default wird als Standard markiert (Fallback auf den ersten
     *  gültigen Eintrag, falls kein gültiger Default gesetzt ist). */
    public void replaceAll(Connection conn, List<ErpTransferConfig.MwstCode> codes, String defaultId)
            throws SQLException {
        // The delete runs before the null check, so null or an empty list leaves the catalog
        // empty.
        try (PreparedStatement del = conn.prepareStatement("DELETE FROM Tabelle_ErpTransferMwstCode")) {
            del.executeUpdate();
        }
        if (codes == null || codes.isEmpty()) return;

        // The requested default is trimmed before comparison, but the code ids are compared
        // exactly as stored in the list.
        String def = defaultId != null ? defaultId.trim() : "";
        boolean known = false;
        for (ErpTransferConfig.MwstCode c : codes) {
            if (c != null && c.isValid() && c.id.equals(def)) {
                known = true;
                break;
            }
        }
        // For example, codes A and B with defaultId " B " give B, since the trimmed value is
        // known. With defaultId "C" no valid code matches, so the first valid code, A, becomes the
        // default.
        String effectiveDefault = known ? def : null;
        if (effectiveDefault == null) {
            for (ErpTransferConfig.MwstCode c : codes) {
                if (c != null && c.isValid()) {
                    effectiveDefault = c.id;
                    break;
                }
            }
        }

        String sql = "INSERT INTO Tabelle_ErpTransferMwstCode (Id, Satz, IstDefault, SortOrder) "
                + "VALUES (?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            int order = 0;
            for (ErpTransferConfig.MwstCode c : codes) {
                // Invalid entries are skipped before order++, so the stored SortOrder values stay
                // contiguous.
                if (c == null || !c.isValid()) continue;
                stmt.setString(1, c.id);
                stmt.setString(2, c.satz);
                // The flag is set by comparing against the resolved id, so a requested default
                // that does not exist is never written.
                stmt.setBoolean(3, c.id.equals(effectiveDefault));
                stmt.setInt(4, order++);
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
    }
}
