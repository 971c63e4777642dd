/*
 * Reads, checks and writes rows of Tabelle_Rapport_Mapping, each of which links a processing
 * category, an optional type category and an optional container account to a report account. Every
 * method works on a Connection supplied by the caller and closes only the statements and result
 * sets it opens itself, so connection lifetime and transactions stay with the caller. Neither
 * insert nor update checks for duplicates. existsKonflikt can be run first for that, with the
 * row's own ID passed as the exclusion when updating. All three normalise a blank container
 * account to NULL in the same way, so the check and the writes agree.
 */
package repo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Zugriff auf Tabelle_Rapport_Mapping.
 */
public class RapportMappingRepo {

    /** Alle Mapping-Einträge mit Kategorie-Namen für die Anzeige. */
    public List<Map<String, Object>> findAllForDisplay(Connection conn) throws SQLException {
        // The INNER JOINs leave out any mapping whose processing category ID or report account has
        // no Tabelle_Kategorie row. The LEFT JOINs keep mappings that have no type category or
        // container account, and those rows get null Konto and Bezeichnung columns. gk and rk are
        // joined on Konto rather than on ID, so each category row carrying that Konto produces its
        // own output row.
        String sql = "SELECT m.Mapping_ID, m.Verarbeitung_Kat_ID, vk.Konto AS Verarbeitung_Konto, vk.Bezeichnung AS Verarbeitung_Bezeichnung, " +
                "m.Art_Kat_ID, ak.Konto AS Art_Kat_Konto, ak.Bezeichnung AS Art_Kat_Bezeichnung, " +
                "m.Gebinde_Konto, gk.Bezeichnung AS Gebinde_Bezeichnung, " +
                "m.Rapport_Konto, rk.Bezeichnung AS Rapport_Bezeichnung " +
                "FROM Tabelle_Rapport_Mapping m " +
                "INNER JOIN Tabelle_Kategorie vk ON vk.Kategorie_ID = m.Verarbeitung_Kat_ID " +
                "LEFT JOIN Tabelle_Kategorie ak ON ak.Kategorie_ID = m.Art_Kat_ID " +
                "LEFT JOIN Tabelle_Kategorie gk ON gk.Konto = m.Gebinde_Konto " +
                "INNER JOIN Tabelle_Kategorie rk ON rk.Konto = m.Rapport_Konto " +
                "ORDER BY vk.Konto, ak.Konto, m.Gebinde_Konto, m.Rapport_Konto";
        List<Map<String, Object>> out = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // LinkedHashMap keeps the keys in insertion order, so code iterating a row sees
                // the columns in exactly this sequence.
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("mappingId", rs.getInt("Mapping_ID"));
                // No wasNull check is needed here: the INNER JOIN on this column already rules out
                // NULL, because NULL never equals a Kategorie_ID.
                row.put("verarbeitungKatId", rs.getInt("Verarbeitung_Kat_ID"));
                row.put("verarbeitungKonto", rs.getString("Verarbeitung_Konto"));
                row.put("verarbeitungBezeichnung", rs.getString("Verarbeitung_Bezeichnung"));
                // getInt returns 0 for SQL NULL. wasNull tells a stored 0 apart from a missing
                // type category, so a mapping without a type puts null under "artKatId" instead of
                // 0.
                int artKid = rs.getInt("Art_Kat_ID");
                row.put("artKatId", rs.wasNull() ? null : artKid);
                row.put("artKatKonto", rs.getString("Art_Kat_Konto"));
                row.put("artKatBezeichnung", rs.getString("Art_Kat_Bezeichnung"));
                row.put("gebindeKonto", rs.getString("Gebinde_Konto"));
                row.put("gebindeBezeichnung", rs.getString("Gebinde_Bezeichnung"));
                row.put("rapportKonto", rs.getString("Rapport_Konto"));
                row.put("rapportBezeichnung", rs.getString("Rapport_Bezeichnung"));
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Prüft, ob bereits ein Mapping mit derselben Verarbeitung, Art (NULL = ohne Art),
     * demselben Gebinde (leer = NULL) und demselben Rapport-Konto existiert.
     * excludeMappingId (falls gesetzt) wird dabei nicht berücksichtigt.
     */
    public boolean existsKonflikt(Connection conn, int verarbeitungKatId, Integer artKatId,
                                  String gebindeKontoOrNull, String rapportKonto, Integer excludeMappingId)
            throws SQLException {
        // The WHERE clause is assembled in pieces because "= ?" never matches NULL in SQL. A
        // missing type or container gets IS NULL instead, and a placeholder is appended only for
        // values that are present.
        StringBuilder sql = new StringBuilder("SELECT 1 FROM Tabelle_Rapport_Mapping WHERE Verarbeitung_Kat_ID = ? AND ");
        if (artKatId == null) {
            sql.append("Art_Kat_ID IS NULL AND ");
        } else {
            sql.append("Art_Kat_ID = ? AND ");
        }
        // A container account made only of spaces counts as empty here, just as insert and update
        // store it as NULL.
        boolean gebindeLeer = gebindeKontoOrNull == null || gebindeKontoOrNull.trim().isEmpty();
        if (gebindeLeer) {
            sql.append("Gebinde_Konto IS NULL AND ");
        } else {
            sql.append("Gebinde_Konto = ? AND ");
        }
        sql.append("Rapport_Konto = ?");
        if (excludeMappingId != null) {
            sql.append(" AND Mapping_ID <> ?");
        }
        try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            // i is the next placeholder index, and the bindings follow the same conditions as the
            // appended clauses. Example: artKatId null, container " 12 ", exclusion 7 binds 1 to
            // verarbeitungKatId, 2 to "12", 3 to rapportKonto and 4 to 7.
            int i = 1;
            stmt.setInt(i++, verarbeitungKatId);
            if (artKatId != null) stmt.setInt(i++, artKatId);
            if (!gebindeLeer) stmt.setString(i++, gebindeKontoOrNull.trim());
            // rapportKonto is bound untrimmed. A null value matches no row, since "= NULL" is
            // never true.
            stmt.setString(i++, rapportKonto);
            if (excludeMappingId != null) stmt.setInt(i, excludeMappingId);
            try (ResultSet rs = stmt.executeQuery()) {
                // One row is enough to report a conflict, so only the first row of the result is
                // read.
                return rs.next();
            }
        }
    }

    /** Neues Mapping einfügen. artKatId null = ohne Art. */
    public void insert(Connection conn, int verarbeitungKatId, Integer artKatId,
                      String gebindeKontoOrNull, String rapportKonto) throws SQLException {
        String sql = "INSERT INTO Tabelle_Rapport_Mapping (Verarbeitung_Kat_ID, Art_Kat_ID, Gebinde_Konto, Rapport_Konto) VALUES (?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, verarbeitungKatId);
            // A null artKatId is written as SQL NULL of type INTEGER, meaning "without type".
            if (artKatId == null) {
                stmt.setNull(2, Types.INTEGER);
            } else {
                stmt.setInt(2, artKatId);
            }
            // Same normalisation as in existsKonflikt: the account is trimmed, and null or blank
            // becomes NULL.
            if (gebindeKontoOrNull != null && !gebindeKontoOrNull.trim().isEmpty()) {
                stmt.setString(3, gebindeKontoOrNull.trim());
            } else {
                stmt.setString(3, null);
            }
            stmt.setString(4, rapportKonto);
            stmt.executeUpdate();
        }
    }

    /**
     * Overwrites all four columns of the mapping with this ID, applying the same NULL rules for
     * type and container as insert.
     */
    public void update(Connection conn, int mappingId, int verarbeitungKatId, Integer artKatId,
                       String gebindeKontoOrNull, String rapportKonto) throws SQLException {
        String sql = "UPDATE Tabelle_Rapport_Mapping SET Verarbeitung_Kat_ID = ?, Art_Kat_ID = ?, Gebinde_Konto = ?, Rapport_Konto = ? WHERE Mapping_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, verarbeitungKatId);
            if (artKatId == null) {
                stmt.setNull(2, Types.INTEGER);
            } else {
                stmt.setInt(2, artKatId);
            }
            if (gebindeKontoOrNull != null && !gebindeKontoOrNull.trim().isEmpty()) {
                stmt.setString(3, gebindeKontoOrNull.trim());
            } else {
                stmt.setString(3, null);
            }
            stmt.setString(4, rapportKonto);
            stmt.setInt(5, mappingId);
            int n = stmt.executeUpdate();
            // No affected row means mappingId does not exist. It is reported as an SQLException
            // rather than ignored.
            if (n == 0) throw new SQLException("Rapport-Mapping nicht gefunden: Mapping_ID=" + mappingId);
        }
    }

    /**
     * Removes one mapping by ID and throws an SQLException when nothing was deleted.
     */
    public void delete(Connection conn, int mappingId) throws SQLException {
        String sql = "DELETE FROM Tabelle_Rapport_Mapping WHERE Mapping_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, mappingId);
            int n = stmt.executeUpdate();
            if (n == 0) throw new SQLException("Rapport-Mapping nicht gefunden: Mapping_ID=" + mappingId);
        }
    }
}
