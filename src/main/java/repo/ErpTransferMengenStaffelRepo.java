/*
 * Loads, replaces and deletes the quantity-scale rows of one master record in
 * Tabelle_ErpTransferMengenStaffel, keyed by the type's enum name and the record id. replaceAll
 * first calls deleteByStammdaten and then batch-inserts the new rows in sorted order. Everything
 * runs on the caller's connection without commit or rollback here, so whether delete and insert
 * succeed together depends on the caller's transaction. A null type or an id of zero or less turns
 * each method into a no-op, or into an empty result for findByStammdaten.
 */
package repo;

import dto.ErpTransferMengenStaffel;
import dto.ErpTransferStammdatenTyp;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * JDBC-Repo für die ausgelagerte Staffel-Tabelle
 * {@code Tabelle_ErpTransferMengenStaffel}. Die Staffeln werden separat vom
 * Stammdatensatz geladen bzw. gespeichert; der Aufrufer entscheidet, ob und wann.
 */
public class ErpTransferMengenStaffelRepo {

    /**
     * These are the nine data columns in the same order as the INSERT list after its two key
     * columns StammdatenTyp and StammdatenId.
     */
    private static final String SELECT_COLS =
            "AbMenge, BedingungGebindeId, RabattPct, ArtikelNr, Rechnungsbezeichnung, "
                    + "Preis, MwstId, MwstSatz, Erfolgskonto";

    /**
     * Lädt alle Staffel-Zeilen für den angegebenen Stammdatensatz, sortiert
     * nach aufsteigender Menge und danach nach Gebinde-Id.
     */
    public List<ErpTransferMengenStaffel> findByStammdaten(Connection conn, ErpTransferStammdatenTyp typ, int stammdatenId)
            throws SQLException {
        // Invalid keys return a fresh mutable list instead of querying.
        if (typ == null || stammdatenId <= 0) {
            return new ArrayList<>();
        }
        String sql = "SELECT " + SELECT_COLS + " FROM Tabelle_ErpTransferMengenStaffel "
                + "WHERE StammdatenTyp = ? AND StammdatenId = ? "
                + "ORDER BY AbMenge ASC, BedingungGebindeId ASC";
        List<ErpTransferMengenStaffel> list = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The enum constant's name is the stored type key, so renaming a constant would leave
            // rows stored under the old name unmatched.
            stmt.setString(1, typ.name());
            stmt.setInt(2, stammdatenId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ErpTransferMengenStaffel s = new ErpTransferMengenStaffel();
                    // AbMenge is read without the optional-read helper, so an error on this column
                    // propagates instead of becoming null.
                    s.setAbMenge(rs.getBigDecimal("AbMenge"));
                    // A NULL gebinde id stays null, which marks the standard scale row as opposed
                    // to a variant for a specific gebinde.
                    s.setBedingungGebindeId(ErpTransferJdbc.readOptionalInteger(rs, "BedingungGebindeId"));
                    BigDecimal rabatt = rs.getBigDecimal("RabattPct");
                    // wasNull is checked right after getBigDecimal, because the next get call
                    // would overwrite its result.
                    s.setRabattPct(rs.wasNull() ? null : rabatt);
                    // Text columns are trimmed, and blank values become null through the shared
                    // reader.
                    s.setArtikelNr(ErpTransferJdbc.readOptionalString(rs, "ArtikelNr"));
                    s.setRechnungsbezeichnung(ErpTransferJdbc.readOptionalString(rs, "Rechnungsbezeichnung"));
                    BigDecimal preis = rs.getBigDecimal("Preis");
                    s.setPreis(rs.wasNull() ? null : preis);
                    s.setMwstId(ErpTransferJdbc.readOptionalString(rs, "MwstId"));
                    s.setMwstSatz(ErpTransferJdbc.readOptionalString(rs, "MwstSatz"));
                    s.setErfolgskonto(ErpTransferJdbc.readOptionalString(rs, "Erfolgskonto"));
                    list.add(s);
                }
            }
        }
        return list;
    }

    /**
     * Ersetzt alle Staffel-Zeilen für den angegebenen Stammdatensatz
     * vollständig durch {@code staffeln} (DELETE + INSERT auf der Connection
     * des Aufrufers). Ein leerer/null-Parameter löscht nur.
     */
    public void replaceAll(Connection conn, ErpTransferStammdatenTyp typ, int stammdatenId,
                           List<ErpTransferMengenStaffel> staffeln) throws SQLException {
        if (typ == null || stammdatenId <= 0) {
            return;
        }
        // The delete runs before the empty check, so a null or empty list clears the record's
        // scales instead of keeping them.
        deleteByStammdaten(conn, typ, stammdatenId);
        if (staffeln == null || staffeln.isEmpty()) {
            return;
        }
        // Deterministische Reihenfolge: Standard (null) zuerst, dann Gebinde-
        // Varianten aufsteigend je Gebinde-Id, je Variante aufsteigende Menge.
        List<ErpTransferMengenStaffel> sorted = new ArrayList<>(staffeln);
        // For example, rows with gebinde ids null, 3 and 1 are ordered null, 1, 3, because null is
        // mapped to Integer.MIN_VALUE. Within one id the rows ascend by AbMenge, with a null
        // AbMenge treated as 0. nullsLast moves null list entries to the end, and the loop skips
        // them.
        sorted.sort(Comparator.nullsLast(Comparator
                .comparing((ErpTransferMengenStaffel s) -> s.getBedingungGebindeId() != null
                        ? s.getBedingungGebindeId().intValue() : Integer.MIN_VALUE)
                .thenComparing(s -> s.getAbMenge() != null ? s.getAbMenge() : BigDecimal.ZERO)));
        String sql = "INSERT INTO Tabelle_ErpTransferMengenStaffel ("
                + "StammdatenTyp, StammdatenId, AbMenge, BedingungGebindeId, RabattPct, "
                + "ArtikelNr, Rechnungsbezeichnung, Preis, MwstId, MwstSatz, Erfolgskonto"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (ErpTransferMengenStaffel s : sorted) {
                // Entries without an AbMenge are dropped silently, since the threshold quantity is
                // the only column bound without a null helper.
                if (s == null || s.getAbMenge() == null) {
                    continue;
                }
                stmt.setString(1, typ.name());
                stmt.setInt(2, stammdatenId);
                stmt.setBigDecimal(3, s.getAbMenge());
                ErpTransferJdbc.setNullableInteger(stmt, 4, s.getBedingungGebindeId());
                ErpTransferJdbc.setNullableBigDecimal(stmt, 5, s.getRabattPct());
                ErpTransferJdbc.setNullableString(stmt, 6, s.getArtikelNr());
                ErpTransferJdbc.setNullableString(stmt, 7, s.getRechnungsbezeichnung());
                ErpTransferJdbc.setNullableBigDecimal(stmt, 8, s.getPreis());
                ErpTransferJdbc.setNullableString(stmt, 9, s.getMwstId());
                ErpTransferJdbc.setNullableString(stmt, 10, s.getMwstSatz());
                ErpTransferJdbc.setNullableString(stmt, 11, s.getErfolgskonto());
                stmt.addBatch();
            }
            // All rows are sent in one batch, so nothing is inserted until every entry has been
            // bound.
            stmt.executeBatch();
        }
    }

    /**
     * replaceAll also calls this to clear the old rows. It removes every row for the type and id
     * pair, whatever its gebinde id.
     */
    public void deleteByStammdaten(Connection conn, ErpTransferStammdatenTyp typ, int stammdatenId) throws SQLException {
        if (typ == null || stammdatenId <= 0) {
            return;
        }
        String sql = "DELETE FROM Tabelle_ErpTransferMengenStaffel "
                + "WHERE StammdatenTyp = ? AND StammdatenId = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, typ.name());
            stmt.setInt(2, stammdatenId);
            stmt.executeUpdate();
        }
    }
}
