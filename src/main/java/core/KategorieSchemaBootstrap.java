/*
 * Seeds default account categories, the filtration accounts and the default report mapping into
 * tables that must already exist, all within one `DBManager.inTransaction` call. `ensureSeedData`
 * runs the steps in a fixed order. Categories come first because the mapping inserts look up
 * `Kategorie_ID` values by account number and would match nothing in an empty category table.
 * Filtration accounts follow, and each is added only if it is absent, so existing databases gain
 * them. The mapping is written last, and only into an empty table. An `SQLException` is logged as
 * a warning and not rethrown.
 */
package core;

import core.db.DatabaseDialects;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import util.LogManager;

/**
 * Spielt Standard-Kategorien, Standard-Rapport-Mapping und Filtration-Konten ein.
 *
 * <p><b>Hinweis:</b> Dieses Modul legt <b>keine</b> Tabellen an; fehlt eine Tabelle, wird der jeweilige Schritt
 * übersprungen.
 */
public final class KategorieSchemaBootstrap {

    /**
     * One shared logger for the warning and the two info messages.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Account number and label pairs written in this order by `insertDefaultKategorienIfEmpty`.
     * The mapping SQL selects categories by these account strings ('3100', '3200', '1300' and
     * others), so renumbering an entry here changes which mapping rows are created. Entries 4000
     * to 4200 repeat the rows in `ensureFiltrationKontenExist`.
     */
    private static final String[][] DEFAULT_KATEGORIEN = {
        {"1000", "Früchte"},
        {"1100", "Kernobst"},
        {"1110", "Äpfel"},
        {"1111", "Braeburn"},
        {"1112", "Gala"},
        {"1113", "Boskoop"},
        {"1114", "Cox Orange"},
        {"1115", "Golden Delicious"},
        {"1116", "Idared"},
        {"1120", "Birnen"},
        {"1121", "Williams"},
        {"1122", "Conference"},
        {"1130", "Quitten"},
        {"1200", "Beeren"},
        {"1210", "Holunder"},
        {"1211", "Schwarzer Holunder"},
        {"1220", "Johannisbeeren"},
        {"1300", "Trauben"},
        {"1301", "Blauer Burgunder"},
        {"1302", "Riesling-Silvaner"},
        {"2000", "Gebinde"},
        {"2100", "Flaschen"},
        {"2110", "Glas"},
        {"2111", "Glas 0.5L"},
        {"2112", "Glas 1.0L"},
        {"2120", "PET"},
        {"2121", "PET 0.5L"},
        {"2122", "PET 1.0L"},
        {"2123", "PET 1.5L"},
        {"2200", "Bag-in-Box"},
        {"2201", "BiB 3L"},
        {"2202", "BiB 5L"},
        {"2203", "BiB 10L"},
        {"2204", "BiB 20L"},
        {"2300", "Ballons"},
        {"2301", "Ballon 5L"},
        {"2302", "Ballon 10L"},
        {"2303", "Ballon 15L"},
        {"2304", "Ballon 25L"},
        {"2400", "Fässer"},
        {"2401", "Holzfass 30L"},
        {"2900", "Übrige Gebinde"},
        {"2910", "Offen"},
        {"3000", "Verarbeitung"},
        {"3100", "Frisch"},
        {"3200", "Pasteurisiert"},
        {"3300", "Vergoren"},
        {"3310", "Apfelwein"},
        {"3320", "Apfelschaumwein"},
        {"3400", "Verdünnt"},
        {"3410", "Schorle"},
        {"3500", "Mischsaft"},
        {"3600", "Destillat"},
        {"4000", "Filtration"},
        {"4100", "Naturtrüb"},
        {"4200", "Geklärt"}
    };

    /** Standard-Rapportkonten je Verarbeitungskategorie. */
    private static final String[] DEFAULT_RAPPORT_MAPPING_SQL = {
        "INSERT INTO Tabelle_Rapport_Mapping (Verarbeitung_Kat_ID, Art_Kat_ID, Gebinde_Konto, Rapport_Konto) "
                + "SELECT k.Kategorie_ID, NULL, '2100', '3200' FROM Tabelle_Kategorie k WHERE k.Konto = '3200'",
        "INSERT INTO Tabelle_Rapport_Mapping (Verarbeitung_Kat_ID, Art_Kat_ID, Gebinde_Konto, Rapport_Konto) "
                + "SELECT k.Kategorie_ID, NULL, '2200', '3200' FROM Tabelle_Kategorie k WHERE k.Konto = '3200'",
        "INSERT INTO Tabelle_Rapport_Mapping (Verarbeitung_Kat_ID, Art_Kat_ID, Gebinde_Konto, Rapport_Konto) "
                + "SELECT k.Kategorie_ID, NULL, '2300', '3200' FROM Tabelle_Kategorie k WHERE k.Konto = '3200'",
        "INSERT INTO Tabelle_Rapport_Mapping (Verarbeitung_Kat_ID, Art_Kat_ID, Gebinde_Konto, Rapport_Konto) "
                + "SELECT k.Kategorie_ID, NULL, NULL, '3100' FROM Tabelle_Kategorie k WHERE k.Konto = '3100'",
        "INSERT INTO Tabelle_Rapport_Mapping (Verarbeitung_Kat_ID, Art_Kat_ID, Gebinde_Konto, Rapport_Konto) "
                + "SELECT k.Kategorie_ID, NULL, NULL, '3310' FROM Tabelle_Kategorie k WHERE k.Konto = '3310'",
        "INSERT INTO Tabelle_Rapport_Mapping (Verarbeitung_Kat_ID, Art_Kat_ID, Gebinde_Konto, Rapport_Konto) "
                + "SELECT k.Kategorie_ID, NULL, NULL, '3320' FROM Tabelle_Kategorie k WHERE k.Konto = '3320'",
        "INSERT INTO Tabelle_Rapport_Mapping (Verarbeitung_Kat_ID, Art_Kat_ID, Gebinde_Konto, Rapport_Konto) "
                + "SELECT k.Kategorie_ID, NULL, NULL, '3500' FROM Tabelle_Kategorie k WHERE k.Konto = '3500'",
        "INSERT INTO Tabelle_Rapport_Mapping (Verarbeitung_Kat_ID, Art_Kat_ID, Gebinde_Konto, Rapport_Konto) "
                + "SELECT k.Kategorie_ID, NULL, NULL, '3410' FROM Tabelle_Kategorie k WHERE k.Konto = '3410'",
        "INSERT INTO Tabelle_Rapport_Mapping (Verarbeitung_Kat_ID, Art_Kat_ID, Gebinde_Konto, Rapport_Konto) "
                + "SELECT kv.Kategorie_ID, ka.Kategorie_ID, NULL, '3200' "
                + "FROM Tabelle_Kategorie kv, Tabelle_Kategorie ka "
                + "WHERE kv.Konto = '3200' AND ka.Konto = '1300'",
    };

    /**
     * Static-only helper; never instantiated.
     */
    private KategorieSchemaBootstrap() {
    }

    public static void ensureSeedData() {
        try {
            DBManager.inTransaction(conn -> {
                // Without the category table, every step is skipped, including the mapping, whose
                // inserts read from this table.
                if (!tableExists(conn, "Tabelle_Kategorie")) {
                    return true;
                }
                // On a fresh database this already inserts 4000 to 4200, so the next call finds
                // them and inserts nothing.
                insertDefaultKategorienIfEmpty(conn);
                ensureFiltrationKontenExist(conn);
                insertDefaultRapportMappingIfEmpty(conn);
                return true;
            });
        } catch (SQLException e) {
            // Only `SQLException` is caught, and only its message is logged; startup continues
            // with whatever seed data existed before.
            logger.logWarning("KategorieSchemaBootstrap: " + e.getMessage());
        }
    }

    /**
     * Matches the name case-insensitively, because databases may store identifiers in upper or
     * lower case. The dialect supplies the schema restriction. It returns false when the count is
     * 0 or no row comes back.
     */
    private static boolean tableExists(Connection conn, String tableName) throws SQLException {
        String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE "
                + DatabaseDialects.current().getInformationSchemaCondition()
                + " AND UPPER(TABLE_NAME) = UPPER(?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * The table name is concatenated into the SQL, so callers pass only the fixed table names used
     * in this class. It returns 0 if the query yields no row.
     */
    private static int countRows(Connection conn, String table) throws SQLException {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** Stellt sicher, dass Filtration-Kategorien (4000–4200) in bestehenden Datenbanken vorhanden sind. */
    static void ensureFiltrationKontenExist(Connection conn) throws SQLException {
        // Checked again here because this package-visible method can be called without
        // `ensureSeedData`.
        if (!tableExists(conn, "Tabelle_Kategorie")) {
            return;
        }
        String[][] rows = {
            {"4000", "Filtration"},
            {"4100", "Naturtrüb"},
            {"4200", "Geklärt"},
        };
        // The `NOT EXISTS` guard makes the insert idempotent per account. The account is bound
        // twice, as the inserted value (1) and in the guard (3). Example: with 4000 present and
        // 4100 and 4200 missing, only 4100 and 4200 are inserted.
        String ins = "INSERT INTO Tabelle_Kategorie (Konto, Bezeichnung, Status) "
                + "SELECT ?, ?, 'Aktiv' WHERE NOT EXISTS (SELECT 1 FROM Tabelle_Kategorie t WHERE t.Konto = ?)";
        try (PreparedStatement ps = conn.prepareStatement(ins)) {
            for (String[] row : rows) {
                ps.setString(1, row[0]);
                ps.setString(2, row[1]);
                ps.setString(3, row[0]);
                ps.executeUpdate();
            }
        }
    }

    static void insertDefaultKategorienIfEmpty(Connection conn) throws SQLException {
        // Seeding is all or nothing: a table holding even one row gets none of the defaults, and
        // no missing entries are filled in.
        if (countRows(conn, "Tabelle_Kategorie") > 0) {
            return;
        }
        String ins = "INSERT INTO Tabelle_Kategorie (Konto, Bezeichnung, Status) VALUES (?, ?, 'Aktiv')";
        try (PreparedStatement ps = conn.prepareStatement(ins)) {
            for (String[] row : DEFAULT_KATEGORIEN) {
                ps.setString(1, row[0]);
                ps.setString(2, row[1]);
                // Rows are batched and sent in one `executeBatch` call rather than one round trip
                // per account.
                ps.addBatch();
            }
            ps.executeBatch();
        }
        // The logged count is the array length and is not taken from the batch results.
        logger.logInfo("KategorieSchemaBootstrap: Standard-Kategorien eingespielt ("
                + DEFAULT_KATEGORIEN.length + " Konten)");
    }

    static void insertDefaultRapportMappingIfEmpty(Connection conn) throws SQLException {
        // Returning silently here leaves the category seeding in place.
        if (!tableExists(conn, "Tabelle_Rapport_Mapping")) {
            return;
        }
        // Any existing mapping row suppresses all defaults, so user edits are never overwritten or
        // duplicated.
        if (countRows(conn, "Tabelle_Rapport_Mapping") > 0) {
            return;
        }
        try (Statement st = conn.createStatement()) {
            // Each statement inserts one row per category with the matching account, or none if
            // that account is missing. The last statement pairs every '3200' category with every
            // '1300' category, so the defaults yield exactly one row per statement.
            for (String sql : DEFAULT_RAPPORT_MAPPING_SQL) {
                st.executeUpdate(sql);
            }
        }
        logger.logInfo("KategorieSchemaBootstrap: Standard-Rapport-Mapping eingespielt");
    }
}
