/*
 * Reads and writes rows of Tabelle_Kategorie over a connection the caller supplies, and the first
 * digit of Konto decides the area: 1 Rohstoff/Frucht, 2 Gebinde, 3 Verarbeitung, 4 Filtration.
 * Selection lists return active rows with a non-blank Bezeichnung for one prefix, sorted by Konto.
 * Check methods ask whether an ID or an account is active and lies in a given prefix. Admin
 * methods list, look up, update and insert rows. Every query method opens and closes its own
 * statement and result set but leaves the connection open and uncommitted, so the caller owns the
 * connection and the transaction.
 */
package repo;

import dto.KategorieAuswahlEintrag;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Zugriff auf Tabelle Tabelle_Kategorie (Konten, Bezeichnung, Status).
 */
public class KategorieRepo {

    /**
     * Builds the Gebinde list inline, with the same mapping queryAuswahlListe applies; it returns
     * an empty list, not null, when no row matches.
     */
    public List<KategorieAuswahlEintrag> findAktiveGebindeKontenMitBezeichnung(Connection conn)
            throws SQLException {
        // LIKE '2%' is a text prefix match, so an account such as 20100 qualifies; rows whose
        // Bezeichnung is null or only whitespace are dropped so the selection shows no blank
        // entries.
        String sql = "SELECT Kategorie_ID, Konto, Bezeichnung FROM Tabelle_Kategorie "
                + "WHERE Status = 'Aktiv' AND Konto LIKE '2%' "
                + "AND Bezeichnung IS NOT NULL AND LENGTH(TRIM(Bezeichnung)) > 0 "
                + "ORDER BY Konto";
        List<KategorieAuswahlEintrag> list = new ArrayList<>();
        // try-with-resources closes the result set and statement even when reading a row throws,
        // while the connection stays open for the caller.
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                list.add(new KategorieAuswahlEintrag(
                        rs.getInt("Kategorie_ID"),
                        rs.getString("Konto"),
                        rs.getString("Bezeichnung")));
            }
        }
        return list;
    }

    /**
     * True only when the ID exists, its Status is 'Aktiv' and its Konto starts with 2; an unknown
     * ID, an inactive row or a row in another area all yield false.
     */
    public boolean istAktiveGebindeKategorie(Connection conn, int kategorieId) throws SQLException {
        String sql = "SELECT 1 FROM Tabelle_Kategorie WHERE Kategorie_ID = ? AND Status = 'Aktiv' "
                + "AND Konto LIKE '2%'";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, kategorieId);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the existence of a first row matters, and the selected constant 1 is never
                // read.
                return rs.next();
            }
        }
    }

    /**
     * Aktive Kategorien mit Konto 1xxxx (Roh/Frucht).
     */
    public List<KategorieAuswahlEintrag> findAktiveFruchtKontenMitBezeichnung(Connection conn)
            throws SQLException {
        // Same filter as the Gebinde list but with prefix 1; row mapping is delegated to
        // queryAuswahlListe.
        String sql = "SELECT Kategorie_ID, Konto, Bezeichnung FROM Tabelle_Kategorie "
                + "WHERE Status = 'Aktiv' AND Konto LIKE '1%' "
                + "AND Bezeichnung IS NOT NULL AND LENGTH(TRIM(Bezeichnung)) > 0 "
                + "ORDER BY Konto";
        return queryAuswahlListe(conn, sql);
    }

    /**
     * Aktive Kategorien mit Konto 3xxxx (Verarbeitung/Sorte), analog zur Frucht-Auswahl.
     */
    public List<KategorieAuswahlEintrag> findAktiveVerarbeitungKontenMitBezeichnung(Connection conn)
            throws SQLException {
        String sql = "SELECT Kategorie_ID, Konto, Bezeichnung FROM Tabelle_Kategorie "
                + "WHERE Status = 'Aktiv' AND Konto LIKE '3%' "
                + "AND Bezeichnung IS NOT NULL AND LENGTH(TRIM(Bezeichnung)) > 0 "
                + "ORDER BY Konto";
        return queryAuswahlListe(conn, sql);
    }

    /**
     * Prefix 4 variant, matching the Filtration label from bereichLabelFuerKonto.
     */
    public List<KategorieAuswahlEintrag> findAktiveFiltrationKontenMitBezeichnung(Connection conn)
            throws SQLException {
        String sql = "SELECT Kategorie_ID, Konto, Bezeichnung FROM Tabelle_Kategorie "
                + "WHERE Status = 'Aktiv' AND Konto LIKE '4%' "
                + "AND Bezeichnung IS NOT NULL AND LENGTH(TRIM(Bezeichnung)) > 0 "
                + "ORDER BY Konto";
        return queryAuswahlListe(conn, sql);
    }

    /**
     * Prefix 1 counterpart of istAktiveGebindeKategorie, with the same false cases.
     */
    public boolean istAktiveFruchtKategorie(Connection conn, int kategorieId) throws SQLException {
        String sql = "SELECT 1 FROM Tabelle_Kategorie WHERE Kategorie_ID = ? AND Status = 'Aktiv' "
                + "AND Konto LIKE '1%'";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, kategorieId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Prefix 3 counterpart of the ID checks above.
     */
    public boolean istAktiveVerarbeitungKategorie(Connection conn, int kategorieId) throws SQLException {
        String sql = "SELECT 1 FROM Tabelle_Kategorie WHERE Kategorie_ID = ? AND Status = 'Aktiv' "
                + "AND Konto LIKE '3%'";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, kategorieId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Prefix 4 counterpart of the ID checks above.
     */
    public boolean istAktiveFiltrationKategorie(Connection conn, int kategorieId) throws SQLException {
        String sql = "SELECT 1 FROM Tabelle_Kategorie WHERE Kategorie_ID = ? AND Status = 'Aktiv' "
                + "AND Konto LIKE '4%'";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, kategorieId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Alle Kategorien nach Konto: interne ID, Konto, Bezeichnung, Status und Bereich. */
    public List<Map<String, Object>> findAllOrdered(Connection conn) throws SQLException {
        // No status or prefix filter, so inactive rows and accounts outside 1 to 4 are included.
        String sql = "SELECT Kategorie_ID, Konto, Bezeichnung, Status FROM Tabelle_Kategorie ORDER BY Konto";
        List<Map<String, Object>> out = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // LinkedHashMap keeps the keys in insertion order, so consumers that iterate a row
                // see kategorieId, konto, bezeichnung, status, bereich in that order.
                Map<String, Object> row = new LinkedHashMap<>();
                String konto = rs.getString("Konto");
                row.put("kategorieId", rs.getInt("Kategorie_ID"));
                row.put("konto", konto);
                row.put("bezeichnung", rs.getString("Bezeichnung"));
                row.put("status", rs.getString("Status"));
                // The label is derived rather than stored: Konto "30500" gets "Verarbeitung", and
                // a null Konto gets "".
                row.put("bereich", bereichLabelFuerKonto(konto));
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Bezeichnung und Konto für eine Kategorie-ID.
     * @return [0]=Konto, [1]=Bezeichnung, null wenn nicht gefunden
     */
    public String[] findKontoUndBezeichnungById(Connection conn, int kategorieId) throws SQLException {
        String sql = "SELECT Konto, Bezeichnung FROM Tabelle_Kategorie WHERE Kategorie_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, kategorieId);
            try (ResultSet rs = ps.executeQuery()) {
                // The ID matches at most one row, so only the first is read.
                if (rs.next()) {
                    return new String[]{rs.getString("Konto"), rs.getString("Bezeichnung")};
                }
            }
        }
        // null means the ID was not found, unlike a found row with a null Bezeichnung, which
        // returns an array whose second element is null.
        return null;
    }

    /**
     * @return Anzahl aktualisierter Zeilen
     */
    public int updateBezeichnungUndStatus(Connection conn, int kategorieId, String bezeichnung, String status)
            throws SQLException {
        // Both columns are overwritten together, so a caller that changes only one of them must
        // pass the current value of the other.
        String sql = "UPDATE Tabelle_Kategorie SET Bezeichnung = ?, Status = ? WHERE Kategorie_ID = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, bezeichnung);
            ps.setString(2, status);
            ps.setInt(3, kategorieId);
            // A result of 0 means no row has that ID; no exception is thrown in that case.
            return ps.executeUpdate();
        }
    }

    /**
     * Exact match without trimming, unlike the istAktives...Konto checks, and status and area are
     * ignored.
     */
    public boolean existsKonto(Connection conn, String konto) throws SQLException {
        String sql = "SELECT 1 FROM Tabelle_Kategorie WHERE Konto = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, konto);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * @return generierte Kategorie_ID
     */
    public int insert(Connection conn, String konto, String bezeichnung, String status) throws SQLException {
        // Kategorie_ID is left out so the database generates it.
        String sql = "INSERT INTO Tabelle_Kategorie (Konto, Bezeichnung, Status) VALUES (?, ?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, konto);
            // A null Bezeichnung is bound as SQL NULL with an explicit VARCHAR type.
            if (bezeichnung == null) ps.setNull(2, java.sql.Types.VARCHAR);
            else ps.setString(2, bezeichnung);
            // A null status defaults to 'Aktiv', so a new row with a non-blank Bezeichnung and a
            // prefix of 1 to 4 appears in the selection lists at once.
            ps.setString(3, status != null ? status : "Aktiv");
            ps.executeUpdate();
            try (ResultSet gk = ps.getGeneratedKeys()) {
                // The first generated key column is taken as the new Kategorie_ID.
                if (gk.next()) return gk.getInt(1);
            }
        }
        // Reached only when the driver returns no generated key after executeUpdate has already
        // run; nothing is rolled back here.
        throw new SQLException("Keine Kategorie_ID nach INSERT");
    }

    /**
     * Null, empty or whitespace-only input returns false without a query; otherwise the trimmed
     * value must match Konto exactly, be 'Aktiv' and start with 2, so " 20100 " is looked up as
     * "20100".
     */
    public boolean istAktivesGebindeKonto(Connection conn, String konto) throws SQLException {
        if (konto == null || konto.trim().isEmpty()) {
            return false;
        }
        String sql = "SELECT 1 FROM Tabelle_Kategorie WHERE Konto = ? AND Status = 'Aktiv' "
                + "AND Konto LIKE '2%'";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, konto.trim());
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Same trimming and false cases as istAktivesGebindeKonto, but with prefix 3.
     */
    public boolean istAktivesRapportKonto(Connection conn, String konto) throws SQLException {
        if (konto == null || konto.trim().isEmpty()) {
            return false;
        }
        String sql = "SELECT 1 FROM Tabelle_Kategorie WHERE Konto = ? AND Status = 'Aktiv' "
                + "AND Konto LIKE '3%'";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, konto.trim());
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Same trimming and false cases as istAktivesGebindeKonto, but with prefix 1.
     */
    public boolean istAktivesRohstoffKonto(Connection conn, String konto) throws SQLException {
        if (konto == null || konto.trim().isEmpty()) {
            return false;
        }
        String sql = "SELECT 1 FROM Tabelle_Kategorie WHERE Konto = ? AND Status = 'Aktiv' "
                + "AND Konto LIKE '1%'";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, konto.trim());
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Bereichs-Label aus der ersten Ziffer der Kontonummer. */
    public static String bereichLabelFuerKonto(String konto) {
        // Null or "" gives an empty label, which is distinct from "Sonstiges".
        if (konto == null || konto.isEmpty()) return "";
        // Only the first character counts: "2" and "29999" both give "Gebinde", while "5000" or "
        // 1000" with a leading space give "Sonstiges".
        switch (konto.charAt(0)) {
            case '1': return "Rohstoff";
            case '2': return "Gebinde";
            case '3': return "Verarbeitung";
            case '4': return "Filtration";
            default: return "Sonstiges";
        }
    }

    /** Reihenfolge der vier Bereichs-Labels für Tab-Filter. */
    public static String[] bereichLabelsTabFilterReihenfolge() {
        // A new array is built on each call, so callers can change it freely; the labels must stay
        // identical to those returned by bereichLabelFuerKonto for tab filtering to match.
        return new String[] { "Rohstoff", "Gebinde", "Verarbeitung", "Filtration" };
    }

    /**
     * Shared mapper for the Frucht, Verarbeitung and Filtration lists; the SQL takes no parameters
     * and must select the columns Kategorie_ID, Konto and Bezeichnung under those names.
     */
    private List<KategorieAuswahlEintrag> queryAuswahlListe(Connection conn, String sql)
            throws SQLException {
        List<KategorieAuswahlEintrag> list = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                list.add(new KategorieAuswahlEintrag(
                        rs.getInt("Kategorie_ID"),
                        rs.getString("Konto"),
                        rs.getString("Bezeichnung")));
            }
        }
        return list;
    }

}
