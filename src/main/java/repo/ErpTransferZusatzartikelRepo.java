/*
 * Reads and fully rewrites the list of additional articles in Tabelle_ErpTransferZusatzartikel.
 * replaceAll deletes all rows and batch-inserts each entry that has a non-blank id, numbering
 * SortOrder in list order, and findAll reads the rows back in that order through mapRow. Writing
 * stores blank texts as NULL, while reading fills in defaults: empty strings for missing texts,
 * price 0, unit "Stk" and quantity 1. A round trip therefore does not reproduce nulls, except for
 * MindermengeLiter.
 */
package repo;

import core.ErpTransferConfig;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Repo für die Tabelle_ErpTransferZusatzartikel (Zusatzartikel des
 * ERP-Transfers: Bezeichnung, Artikel-Nr, Preis, Einheit, MwSt, Erfolgskonto,
 * automatisch, Mindermenge, Menge, aktiv).
 */
public class ErpTransferZusatzartikelRepo {

    /**
     * The column order matches the INSERT list in replaceAll.
     */
    private static final String SELECT_COLS =
            "Id, ArtikelNummer, Bezeichnung, Preis, Einheit, MwstId, Erfolgskonto, "
                    + "Aktiv, Automatisch, MindermengeLiter, Menge, SortOrder";

    /**
     * Sorting by SortOrder, with Id as the tie-breaker, returns the list in the order replaceAll
     * saved it.
     */
    public List<ErpTransferConfig.Zusatzartikel> findAll(Connection conn) throws SQLException {
        String sql = "SELECT " + SELECT_COLS + " FROM Tabelle_ErpTransferZusatzartikel "
                + "ORDER BY SortOrder ASC, Id ASC";
        List<ErpTransferConfig.Zusatzartikel> list = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                list.add(mapRow(rs));
            }
        }
        return list;
    }

    /**
     * COUNT(*) yields one row, and 0 is only a fallback.
     */
    public int count(Connection conn) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT COUNT(*) FROM Tabelle_ErpTransferZusatzartikel");
             ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** Ersetzt alle Einträge (DELETE + INSERT auf der Connection des Aufrufers). */
    public void replaceAll(Connection conn, List<ErpTransferConfig.Zusatzartikel> items)
            throws SQLException {
        // The delete runs before the null check, so null or an empty list clears the table.
        try (PreparedStatement del = conn.prepareStatement(
                "DELETE FROM Tabelle_ErpTransferZusatzartikel")) {
            del.executeUpdate();
        }
        if (items == null || items.isEmpty()) return;
        String sql = "INSERT INTO Tabelle_ErpTransferZusatzartikel ("
                + "Id, ArtikelNummer, Bezeichnung, Preis, Einheit, MwstId, Erfolgskonto, "
                + "Aktiv, Automatisch, MindermengeLiter, Menge, SortOrder"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            int order = 0;
            for (ErpTransferConfig.Zusatzartikel z : items) {
                // Entries without an id are skipped before order++, so SortOrder stays contiguous.
                // The id is trimmed, while the other texts are trimmed by setNullableString.
                if (z == null || z.id == null || z.id.isBlank()) continue;
                stmt.setString(1, z.id.trim());
                ErpTransferJdbc.setNullableString(stmt, 2, z.artikelNummer);
                ErpTransferJdbc.setNullableString(stmt, 3, z.bezeichnung);
                ErpTransferJdbc.setNullableBigDecimal(stmt, 4, z.preis);
                ErpTransferJdbc.setNullableString(stmt, 5, z.einheit);
                ErpTransferJdbc.setNullableString(stmt, 6, z.mwstId);
                ErpTransferJdbc.setNullableString(stmt, 7, z.erfolgskonto);
                stmt.setBoolean(8, z.aktiv);
                stmt.setBoolean(9, z.automatisch);
                // A missing minimum quantity is stored as NULL and read back as null, without a
                // default.
                ErpTransferJdbc.setNullableBigDecimal(stmt, 10, z.mindermengeLiter);
                // Fehlende oder nicht positive Menge → Standardmenge 1
                BigDecimal menge = z.menge != null && z.menge.compareTo(BigDecimal.ZERO) > 0
                        ? z.menge : BigDecimal.ONE;
                // For example, a quantity of 0 or -2 is stored as 1, while 2.5 is kept.
                stmt.setBigDecimal(11, menge);
                stmt.setInt(12, order++);
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
    }

    private static ErpTransferConfig.Zusatzartikel mapRow(ResultSet rs) throws SQLException {
        ErpTransferConfig.Zusatzartikel z = new ErpTransferConfig.Zusatzartikel();
        // The id is taken as stored, without the trimming or blank-to-null step used for the other
        // text columns.
        z.id = rs.getString("Id");
        z.artikelNummer = nullToEmpty(ErpTransferJdbc.readOptionalString(rs, "ArtikelNummer"));
        z.bezeichnung = nullToEmpty(ErpTransferJdbc.readOptionalString(rs, "Bezeichnung"));
        // Fehlender Preis wird als 0 gelesen
        BigDecimal preis = rs.getBigDecimal("Preis");
        // A NULL price becomes 0, unlike MindermengeLiter, which stays null.
        z.preis = rs.wasNull() || preis == null ? BigDecimal.ZERO : preis;
        String einheit = ErpTransferJdbc.readOptionalString(rs, "Einheit");
        // readOptionalString already returns null for blank text, so "Stk" covers both NULL and
        // whitespace-only units.
        z.einheit = einheit == null || einheit.isBlank() ? "Stk" : einheit;
        z.mwstId = nullToEmpty(ErpTransferJdbc.readOptionalString(rs, "MwstId"));
        z.erfolgskonto = nullToEmpty(ErpTransferJdbc.readOptionalString(rs, "Erfolgskonto"));
        // getBoolean returns false for SQL NULL, so missing flags read as inactive and not
        // automatic.
        z.aktiv = rs.getBoolean("Aktiv");
        z.automatisch = rs.getBoolean("Automatisch");
        BigDecimal mm = rs.getBigDecimal("MindermengeLiter");
        z.mindermengeLiter = rs.wasNull() ? null : mm;
        // Zeilen ohne gesetzte oder mit nicht positiver Menge → 1
        BigDecimal menge = rs.getBigDecimal("Menge");
        // This applies the same rule as the write side, so rows written elsewhere with 0 or NULL
        // still read as quantity 1.
        z.menge = rs.wasNull() || menge == null || menge.compareTo(BigDecimal.ZERO) <= 0
                ? BigDecimal.ONE : menge;
        return z;
    }

    /**
     * This turns a missing text into "" so that callers of mapRow get non-null strings for these
     * fields.
     */
    private static String nullToEmpty(String s) { return s == null ? "" : s; }
}
