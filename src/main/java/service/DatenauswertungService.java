/*
 * Computes production statistics for charts and a yearly quantity report: liters by month, week,
 * day, year, processing art, Eigen/Lohn type, container, customer and filtration, plus yield,
 * order lead times and order status counts. Most methods read the container volume map from
 * ProductConfigurationManager, then inside DBManager.inTransaction read active Produktionsposition
 * rows and turn each into liters as Menge times volume, summing into maps keyed by the chart
 * dimension. Where a method checks for "Alle", the year filter is dropped; other methods bind the
 * year string directly. The quantity report sums liters in SQL through a ranked mapping CTE and
 * shapes its rows from an optional per-year layout.
 */
package service;

import core.DBManager;
import core.IdFilterUtils;
import core.ProductConfigurationManager;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import repo.RapportMengenLayoutRepo;

import util.LogManager;

/**
 * The only instance field is the layout repository, and each public method opens its own
 * transaction through DBManager, so no data is carried from one call to the next.
 */
public class DatenauswertungService {

    /** Filter-Wert „Alle“ für das Jahr: keine Einschränkung auf ein Kalenderjahr. */
    public static final String JAHR_FILTER_ALLE = "Alle";

    /**
     * Returns true only for a non-null string equal to "Alle" after trimming, ignoring case; "
     * alle " is true and null is false. Methods call it twice, once to append the YEAR placeholder
     * and once to bind it, so both checks must stay in step or the placeholder count and the bound
     * parameters no longer match.
     */
    public static boolean istJahrFilterAlle(String jahr) {
        return jahr != null && JAHR_FILTER_ALLE.equalsIgnoreCase(jahr.trim());
    }

    /**
     * Shared logger, used for the debug traces of the year comparisons and for a warning when the
     * layout table cannot be built.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Reads the per-year report layout (match rules and row definitions) for
     * ladeMengenrapportObstverarbeitungDaten; each call there passes the open connection, so
     * layout reads run inside the same transaction as the liter queries.
     */
    private final RapportMengenLayoutRepo rapportMengenLayoutRepo = new RapportMengenLayoutRepo();

    /** Kundennummer einer Produktion: Auftrag.Knd_ID, fehlt sie/ist 0 → Hauptauftrag.Knd_ID. */
    private static final String SQL_EFFEKTIVE_KND_ID = "COALESCE(NULLIF(a.Knd_ID, 0), ha.Knd_ID)";
    /**
     * Activity filter for the production alias p, built once by IdFilterUtils; every query that
     * concatenates it must alias Tabelle_Produktion as p.
     */
    private static final String SQL_PRODUKTION_AKTIV = IdFilterUtils.buildDeleteStatusFilter("p");

    /** Basis: Auftragsdatum + spätestes Produktionsdatum pro Auftrag_ID. */
    private static final String SQL_AUFTRAG_DATUM_LETZTE_PRODUKTION_BASE =
            "SELECT a.Auftrag_ID AS Auftrag_ID, a.Datum AS AuftragDatum, pmx.mx AS LetzteProduktion "
                    + "FROM Tabelle_Auftrag a "
                    + "INNER JOIN ( "
                    + "  SELECT Auftrag_ID, MAX(Produktionsdatum) AS mx FROM Tabelle_Produktion "
                    + "  WHERE (DeleteStatus IS NULL OR DeleteStatus = 'active') "
                    + "    AND Auftrag_ID IS NOT NULL AND Auftrag_ID <> 0 "
                    + "  GROUP BY Auftrag_ID "
                    + ") pmx ON pmx.Auftrag_ID = a.Auftrag_ID "
                    + "WHERE (a.DeleteStatus IS NULL OR a.DeleteStatus = 'active') ";

    /**
     * Eigenproduktion (Produktionstyp Eigen, ohne Auftrag oder Kundennr. 1) vs. Lohnproduktion (sonst).
     */
    private static String sqlLohnEigenTypCase() {
        // The expression refers to the aliases p, a and ha, so a query using it must join
        // Tabelle_Auftrag as a and Tabelle_Hauptauftrag as ha; both callers use left joins.
        // Example: Knd_ID 0 on the order and 1 on the main order gives effective customer 1, hence
        // Eigen; a production with Auftrag_ID 0 is Eigen by the ID test alone. Every row gets
        // either Eigen or Lohn, never NULL.
        return "CASE WHEN (p.Produktionstyp IN ('Eigenproduktion', 'Eigen') "
                + "OR p.Auftrag_ID = 0 OR p.Auftrag_ID IS NULL "
                + "OR " + SQL_EFFEKTIVE_KND_ID + " = 1) THEN 'Eigen' ELSE 'Lohn' END";
    }

    /**
     * Hilfsmethode: Lädt Gebinde-Volumenmap (Gebinde_ID -> Volumen in Liter)
     */
    private Map<Integer, Double> ladeGebindeVolumenMap() {
        // Keys are container IDs, values liters per container. Every liter figure in this class
        // except the quantity report multiplies a position's Menge by this value, so a container
        // missing here adds nothing to any total.
        Map<Integer, Double> gebindeIdToVolumen = new HashMap<>();
        try {
            List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
            for (Map<String, Object> gebindeItem : alleGebinde) {
                // The cast sits outside the inner try: an id that is not an Integer throws to the
                // outer catch, which ends the loop and keeps the entries read so far.
                Integer id = (Integer) gebindeItem.get("id");
                Object mengeObj = gebindeItem.get("menge");
                if (id != null && mengeObj != null) {
                    try {
                        // Accepts a Double as is, or any value whose text parses as a number, e.g.
                        // "0.75" becomes 0.75; unparsable text is skipped by the inner catch.
                        Double volumen = mengeObj instanceof Double ? (Double) mengeObj : Double.parseDouble(mengeObj.toString());
                        // Zero or negative volumes are left out, so callers treat a missing key
                        // and an unusable volume the same way and skip the position.
                        if (volumen != null && volumen > 0) {
                            gebindeIdToVolumen.put(id, volumen);
                        }
                    } catch (Exception e) {
                        // Ignoriere ungültige Volumen-Werte
                    }
                }
            }
        } catch (Exception e) {
            // Ignoriere Fehler beim Laden der Gebinde
        }
        // Empty when configuration loading fails; callers then return zero or empty results
        // instead of raising an error.
        return gebindeIdToVolumen;
    }

    /**
     * Wie {@link #ladeGebindeVolumenMap} für Anzeigename (Gebinde_ID -> Bezeichnung).
     */
    private Map<Integer, String> ladeGebindeNameMap() {
        // Built from the same configuration list as the volume map, but the label is taken via
        // toString, so non-String labels are kept too; only the art distributions read this map,
        // through artLabelFuerVerteilung.
        Map<Integer, String> map = new HashMap<>();
        try {
            List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
            for (Map<String, Object> gebindeItem : alleGebinde) {
                Integer id = (Integer) gebindeItem.get("id");
                Object bez = gebindeItem.get("bezeichnung");
                if (id != null && bez != null) {
                    map.put(id, bez.toString());
                }
            }
        } catch (Exception e) {
            // optional
        }
        return map;
    }

    /** Verarbeitungsart: generische Caption „Sonstiges…“/„Benutzerdefiniert…“ + freier Text nur im Gebinde → anzeigen. */
    private static String artLabelFuerVerteilung(String art, int gebindeId, Map<Integer, String> gebindeNamen) {
        // All shown callers filter out a null art before calling, so this branch only guards
        // direct use.
        if (art == null) {
            return null;
        }
        String a = art.trim();
        // Six spellings count as generic: Sonstiges and Benutzerdefiniert, each bare, with three
        // dots or with the single ellipsis character, compared without regard to case.
        boolean generischSonstiges = a.equalsIgnoreCase("Sonstiges")
                || a.equalsIgnoreCase("Sonstiges...")
                || a.equalsIgnoreCase("Sonstiges\u2026")
                || a.equalsIgnoreCase("Benutzerdefiniert")
                || a.equalsIgnoreCase("Benutzerdefiniert...")
                || a.equalsIgnoreCase("Benutzerdefiniert\u2026");
        if (generischSonstiges) {
            String gebindeName = gebindeNamen.get(gebindeId);
            // The container label replaces the generic art only when it starts with "Sonstiges: "
            // exactly, case and space included; e.g. art "Sonstiges…" on a container labelled
            // "Sonstiges: Quitte " gives "Sonstiges: Quitte", while any other label keeps the art.
            if (gebindeName != null && gebindeName.startsWith("Sonstiges: ")) {
                return gebindeName.trim();
            }
        }
        // Non-generic arts come back trimmed, so "Apfel " and "Apfel" fall into one chart slice.
        return a;
    }

    /**
     * Lädt alle verfügbaren Jahre aus den Produktionen
     */
    public Set<String> ladeVerfuegbareJahre() throws SQLException {
        // The TreeSet with reverse order decides the final order, newest first; four-digit year
        // strings sort as text the same way as numbers, e.g. "2024" before "2023". Duplicates
        // cannot occur because of DISTINCT and the set.
        return DBManager.inTransaction(conn -> {
            Set<String> jahre = new TreeSet<>(Collections.reverseOrder());
            String sql = "SELECT DISTINCT YEAR(p.Produktionsdatum) AS Jahr " +
                        "FROM Tabelle_Produktion p " +
                        "WHERE p.Produktionsdatum IS NOT NULL AND " + SQL_PRODUKTION_AKTIV + " " +
                        "ORDER BY Jahr DESC";
            
            try (PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Rows without a production date are already excluded in SQL, so each value
                    // here is a year.
                    String jahr = rs.getString("Jahr");
                    jahre.add(jahr);
                }
            }
            return jahre;
        });
    }

    /**
     * Lädt Daten für Monatsverlauf
     * Gruppiert nach Monat, summiert Liter aus Tabelle_Produktionsposition
     */
    public List<Map<String, Object>> ladeMonatsDaten(String jahr) throws SQLException {
        // The volume map is loaded before the transaction starts; the lambda only captures the
        // finished map.
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        
        return DBManager.inTransaction(conn -> {
            List<Map<String, Object>> results = new ArrayList<>();
            
            // Lade Produktionen des Jahres und berechne Liter pro Monat
            Map<Integer, Double> monatLiter = new HashMap<>();
            
            // Always filters on one year: unlike ladeWochenDaten this method does not check for
            // "Alle", so jahr is expected to be a concrete year string, which is bound as text.
            String sql = "SELECT MONTH(p.Produktionsdatum) AS Monat, " +
                        "pp.Gebinde_ID, " +
                        "pp.Menge " +
                        "FROM Tabelle_Produktion p " +
                        "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                        "WHERE YEAR(p.Produktionsdatum) = ? AND " +
                        "pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND " +
                        SQL_PRODUKTION_AKTIV;
            
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, jahr);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int monat = rs.getInt("Monat");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        // getInt reads SQL NULL as 0; the Menge IS NOT NULL condition keeps that
                        // case out for Menge, but a NULL Gebinde_ID reads as container 0 and is
                        // looked up as such.
                        int menge = rs.getInt("Menge");
                        
                        // Berechne Liter
                        Double volumen = gebindeVolumen.get(gebindeId);
                        if (volumen != null && volumen > 0) {
                            // Example: 120 containers of 5.0 L add 600.0 L to that month. Months
                            // with no convertible position never get a key and so produce no row.
                            double liter = menge * volumen;
                            monatLiter.put(monat, monatLiter.getOrDefault(monat, 0.0) + liter);
                        }
                    }
                }
            }
            
            // Konvertiere zu Liste
            for (Map.Entry<Integer, Double> entry : monatLiter.entrySet()) {
                // Rows follow HashMap order, not month order, and Monat is stored as text such as
                // "3", so sorting the list as text would put "10" before "2".
                Map<String, Object> row = new HashMap<>();
                row.put("Monat", String.valueOf(entry.getKey()));
                row.put("Liter", entry.getValue());
                results.add(row);
            }
            
            return results;
        });
    }

    /**
     * Lädt Daten für Wochenverlauf
     * Gruppiert nach Kalenderwochen, summiert Liter aus Tabelle_Produktionsposition
     * Bei „Alle“ werden alle Jahre geladen
     */
    public List<Map<String, Object>> ladeWochenDaten(String jahr) throws SQLException {
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        
        return DBManager.inTransaction(conn -> {
            List<Map<String, Object>> results = new ArrayList<>();
            
            // Lade Produktionen und berechne Liter pro Woche
            Map<String, Double> wocheLiter = new HashMap<>(); // Woche -> Liter
            
            String sql = "SELECT p.Produktionsdatum, " +
                        "pp.Gebinde_ID, " +
                        "pp.Menge " +
                        "FROM Tabelle_Produktion p " +
                        "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                        "WHERE pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND " +
                        SQL_PRODUKTION_AKTIV;
            
            // The year clause is the only placeholder and is appended after the fixed filters, so
            // parameter 1 is bound only when the clause was added.
            if (!istJahrFilterAlle(jahr)) {
                sql += " AND YEAR(p.Produktionsdatum) = ?";
            }
            
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                if (!istJahrFilterAlle(jahr)) {
                    ps.setString(1, jahr);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Date prodDate = rs.getDate("Produktionsdatum");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        
                        if (prodDate != null) {
                            // Berechne Kalenderwoche (ISO-Woche: wochenbasiertes Jahr-Woche)
                            LocalDate localDate = prodDate.toLocalDate();
                            // The week-based year pairs with the ISO week, not the calendar year:
                            // 2024-12-30, a Monday, is in ISO week 1 of 2025 and gives "2025-01",
                            // while 2024-12-29 gives "2024-52". The SQL year filter uses the
                            // calendar year, so with a concrete year such a late-December day is
                            // included although its key names the next year.
                            int year = localDate.get(WeekFields.ISO.weekBasedYear());
                            int week = localDate.get(WeekFields.ISO.weekOfWeekBasedYear());
                            // Zero padding makes text order equal chronological order across years
                            // and weeks.
                            String woche = String.format("%04d-%02d", year, week); // Format: "2024-15" für Woche 15 von 2024
                            
                            // Berechne Liter
                            Double volumen = gebindeVolumen.get(gebindeId);
                            if (volumen != null && volumen > 0) {
                                double liter = menge * volumen;
                                wocheLiter.put(woche, wocheLiter.getOrDefault(woche, 0.0) + liter);
                            }
                        }
                    }
                }
            }
            
            // Konvertiere zu Liste
            for (Map.Entry<String, Double> entry : wocheLiter.entrySet()) {
                // One row per week key in HashMap order; weeks without liters are absent rather
                // than zero.
                Map<String, Object> row = new HashMap<>();
                row.put("Woche", entry.getKey());
                row.put("Liter", entry.getValue());
                results.add(row);
            }
            
            return results;
        });
    }

    /**
     * Lädt Daten für Tagesverlauf
     * Gruppiert nach Tagen, summiert Liter aus Tabelle_Produktionsposition
     */
    public List<Map<String, Object>> ladeTagesDaten(String jahr) throws SQLException {
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        
        return DBManager.inTransaction(conn -> {
            List<Map<String, Object>> results = new ArrayList<>();
            
            // Lade Produktionen und berechne Liter pro Tag
            Map<String, Double> tagLiter = new HashMap<>(); // Tag -> Liter
            
            // Like ladeMonatsDaten it always binds jahr as the year. Days are keyed as ISO dates
            // such as "2024-09-17", which sort chronologically as text.
            String sql = "SELECT p.Produktionsdatum, " +
                        "pp.Gebinde_ID, " +
                        "pp.Menge " +
                        "FROM Tabelle_Produktion p " +
                        "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                        "WHERE YEAR(p.Produktionsdatum) = ? AND " +
                        "pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND " +
                        SQL_PRODUKTION_AKTIV;
            
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, jahr);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Date prodDate = rs.getDate("Produktionsdatum");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        
                        if (prodDate != null) {
                            // Formatiere das Datum als String im Format "YYYY-MM-DD"
                            String tag = prodDate.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE);
                            
                            // Berechne Liter
                            Double volumen = gebindeVolumen.get(gebindeId);
                            if (volumen != null && volumen > 0) {
                                double liter = menge * volumen;
                                tagLiter.put(tag, tagLiter.getOrDefault(tag, 0.0) + liter);
                            }
                        }
                    }
                }
            }
            
            // Konvertiere zu Liste
            for (Map.Entry<String, Double> entry : tagLiter.entrySet()) {
                Map<String, Object> row = new HashMap<>();
                row.put("Tag", entry.getKey());
                row.put("Liter", entry.getValue());
                results.add(row);
            }
            
            return results;
        });
    }

    /**
     * Lädt Daten für Verarbeitungsarten-Verteilung
     * Gruppiert nach Verarbeitungsart, summiert Liter aus Tabelle_Produktionsposition
     * Bei „Alle“ werden alle Jahre geladen
     */
    public List<Map<String, Object>> ladeArtVergleichDaten(String jahr) throws SQLException {
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        Map<Integer, String> gebindeNamen = ladeGebindeNameMap();
        
        return DBManager.inTransaction(conn -> {
            List<Map<String, Object>> results = new ArrayList<>();
            
            // Lade Produktionen mit Verarbeitungsart und berechne Liter pro Art
            Map<String, Double> artLiter = new HashMap<>(); // Verarbeitungsart -> Liter
            
            // The inner join to Tabelle_Auftrag drops productions without an order, so Eigen
            // positions with Auftrag_ID 0 or NULL never appear in this distribution; the art comes
            // from the order's Rohstoff column.
            String sql = "SELECT a.Rohstoff, " +
                        "pp.Gebinde_ID, " +
                        "pp.Menge " +
                        "FROM Tabelle_Produktion p " +
                        "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                        "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                        "WHERE pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND " +
                        SQL_PRODUKTION_AKTIV;
            
            if (!istJahrFilterAlle(jahr)) {
                sql += " AND YEAR(p.Produktionsdatum) = ?";
            }
            
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                if (!istJahrFilterAlle(jahr)) {
                    ps.setString(1, jahr);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String art = rs.getString("Rohstoff");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        
                        // Berechne Liter
                        Double volumen = gebindeVolumen.get(gebindeId);
                        // Positions are skipped when the order has no Rohstoff or the container
                        // has no usable volume.
                        if (volumen != null && volumen > 0 && art != null) {
                            double liter = menge * volumen;
                            // Labels are normalised before summing, so generic arts on the same
                            // "Sonstiges: …" container merge into one slice with their liters
                            // added.
                            String label = artLabelFuerVerteilung(art, gebindeId, gebindeNamen);
                            artLiter.put(label, artLiter.getOrDefault(label, 0.0) + liter);
                        }
                    }
                }
            }
            
            // Konvertiere zu Liste
            for (Map.Entry<String, Double> entry : artLiter.entrySet()) {
                Map<String, Object> row = new HashMap<>();
                row.put("Rohstoff", entry.getKey());
                row.put("Liter", entry.getValue());
                results.add(row);
            }
            
            return results;
        });
    }

    /**
     * Lädt Daten für Gebinde-Aufteilung
     * Gruppiert nach Gebinde-Art, summiert Gebinde-Anzahl
     */
    public Map<String, Double> ladeGebindeAufteilungDaten(String jahr) throws SQLException {
        // Lade Gebinde-Namen-Map
        Map<Integer, String> gebindeIdToName = new HashMap<>();
        // Builds its own name map rather than calling ladeGebindeNameMap; the String cast means a
        // non-String label throws and the outer catch ends the loop with the names read so far.
        try {
            List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
            for (Map<String, Object> gebindeItem : alleGebinde) {
                Integer id = (Integer) gebindeItem.get("id");
                String bezeichnung = (String) gebindeItem.get("bezeichnung");
                if (id != null && bezeichnung != null) {
                    gebindeIdToName.put(id, bezeichnung);
                }
            }
        } catch (Exception e) {
            // Ignoriere Fehler
        }
        
        return DBManager.inTransaction(conn -> {
            Map<String, Double> gebindeMap = new HashMap<>();
            
            // Counts containers, not liters, and always filters on one year.
            String sql = "SELECT pp.Gebinde_ID, pp.Menge " +
                        "FROM Tabelle_Produktion p " +
                        "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                        "WHERE YEAR(p.Produktionsdatum) = ? AND " +
                        "pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND " +
                        SQL_PRODUKTION_AKTIV;
            
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, jahr);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        
                        // Hole Gebinde-Name
                        String gebindeName = gebindeIdToName.get(gebindeId);
                        if (gebindeName == null) {
                            // IDs without a configured label are shown as "Gebinde <id>", e.g.
                            // "Gebinde 17", so their counts still appear.
                            gebindeName = "Gebinde " + gebindeId;
                        }
                        
                        // Summiere Gebinde-Anzahl
                        if (menge > 0) {
                            // Only positive counts are summed. The map is keyed by display label,
                            // so two IDs sharing a label add into one entry.
                            gebindeMap.put(gebindeName, gebindeMap.getOrDefault(gebindeName, 0.0) + menge);
                        }
                    }
                }
            }
            
            return gebindeMap;
        });
    }

    /**
     * Lädt Daten für Vergleich Lohn-/Eigenproduktion
     * Gruppiert nach Produktionstyp, summiert Liter aus Tabelle_Produktionsposition
     */
    public List<Map<String, Object>> ladeProduktionsTypVergleichDaten(String jahr) throws SQLException {
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        
        return DBManager.inTransaction(conn -> {
            List<Map<String, Object>> results = new ArrayList<>();
            
            // Lade Produktionen mit Produktionstyp und berechne Liter
            Map<String, Double> typLiter = new HashMap<>(); // Produktionstyp -> Liter
            
            // Typ comes from the shared CASE expression, so the split matches the quantity report;
            // the left joins keep productions without an order, which the CASE then marks Eigen.
            String sql = "SELECT " + sqlLohnEigenTypCase() + " AS Typ, " // CASE expression as Typ
                        + "pp.Gebinde_ID, "
                        + "pp.Menge "
                        + "FROM Tabelle_Produktion p "
                        + "LEFT JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID "
                        + "LEFT JOIN Tabelle_Hauptauftrag ha ON a.Hauptauftrag_ID = ha.Hauptauftrag_ID "
                        + "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID "
                        + "WHERE YEAR(p.Produktionsdatum) = ? AND "
                        + "pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND "
                        + SQL_PRODUKTION_AKTIV;
            
            
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, jahr);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String typ = rs.getString("Typ");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        
                        // Berechne Liter
                        Double volumen = gebindeVolumen.get(gebindeId);
                        // Prüfe ob typ nicht null ist
                        if (volumen != null && volumen > 0 && typ != null) {
                            // Since the CASE yields only Eigen or Lohn, the result has at most two
                            // rows.
                            double liter = menge * volumen;
                            typLiter.put(typ, typLiter.getOrDefault(typ, 0.0) + liter);
                        }
                    }
                }
            }
            
            // Konvertiere zu Liste
            for (Map.Entry<String, Double> entry : typLiter.entrySet()) {
                Map<String, Object> row = new HashMap<>();
                row.put("Typ", entry.getKey());
                row.put("Liter", entry.getValue());
                results.add(row);
            }
            
            return results;
        });
    }

    /**
     * Lädt Daten für Jahresvergleich
     * Gruppiert nach Jahr, summiert Liter aus Tabelle_Produktionsposition
     */
    public List<Map<String, Object>> ladeJahresvergleichDaten() throws SQLException {
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        
        return DBManager.inTransaction(conn -> {
            List<Map<String, Object>> results = new ArrayList<>();
            
            // Lade alle Produktionen und berechne Liter pro Jahr
            Map<String, Double> jahrLiter = new HashMap<>();
            
            // No year filter: every active position is read and grouped by YEAR(Produktionsdatum);
            // a production without a date gives a null year, which getString returns as null and
            // which is skipped below.
            String sql = "SELECT YEAR(p.Produktionsdatum) AS Jahr, " +
                        "pp.Gebinde_ID, " +
                        "pp.Menge " +
                        "FROM Tabelle_Produktion p " +
                        "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                        "WHERE pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND " +
                        SQL_PRODUKTION_AKTIV;
            
            try (PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String jahr = rs.getString("Jahr");
                    int gebindeId = rs.getInt("Gebinde_ID");
                    int menge = rs.getInt("Menge");
                    
                    // Berechne Liter
                    Double volumen = gebindeVolumen.get(gebindeId);
                    if (volumen != null && volumen > 0 && jahr != null) {
                        double liter = menge * volumen;
                        jahrLiter.put(jahr, jahrLiter.getOrDefault(jahr, 0.0) + liter);
                    }
                }
            }
            
            // Konvertiere zu Liste
            for (Map.Entry<String, Double> entry : jahrLiter.entrySet()) {
                Map<String, Object> row = new HashMap<>();
                // Jahr keys stay text such as "2023", and the list is in HashMap order, not sorted
                // by year.
                row.put("Jahr", entry.getKey());
                row.put("Liter", entry.getValue());
                results.add(row);
            }
            
            return results;
        });
    }

    /**
     * Monatliche Jahreslitern für drei Kalenderjahre: J = {@code basisJahr}, J-1 und J-2.
     * Quelle: tatsächliche Produktionsdaten, Gebindemenge × Gebindevolumen wie in den übrigen Verläufen.
     *
     * <p>Zusätzlich enthält das Ergebnis eine Serie linearer Monatsdurchschnitt über
     * alle verfügbaren Produktionsjahre (aktuelle DB-Lage), damit Vergleichswerte und ein
     * Trend über mehrere Jahre sichtbar werden.</p>
     *
     * @param basisJahr 4-stelliges Kalenderjahr, oder „Alle“ (dann nur ein Eintrag „error“)
     */
    public Map<String, Object> ladeJahresliterDreiJahreNachMonat(String basisJahr) throws SQLException {
        Map<String, Object> err = new HashMap<>();
        // Checked before parsing because "Alle" would make parseJahrOrThrow throw; the caller
        // instead gets a map holding only the "error" key and no series.
        if (istJahrFilterAlle(basisJahr)) {
            err.put("error", "Bitte ein konkretes Jahr wählen (nicht „Alle“).");
            return err;
        }
        // Non-numeric input throws IllegalArgumentException here, before any database access.
        final int y = parseJahrOrThrow(basisJahr);
        final int y1 = y - 1;
        final int y2 = y - 2;
        Map<Integer, Double> mapY = new HashMap<>();
        Map<Integer, Double> mapY1 = new HashMap<>();
        Map<Integer, Double> mapY2 = new HashMap<>();
        Map<Integer, Map<Integer, Double>> alleJahreMonatLiter = new HashMap<>();
        // Mutable holder for the smallest and largest year, needed because the transaction lambda
        // may only capture effectively final locals; starting at MAX_VALUE and MIN_VALUE means min
        // greater than max signals that no usable row was seen.
        int[] langfristMinMaxJahr = {Integer.MAX_VALUE, Integer.MIN_VALUE};

        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();

        // The lambda returns null; its results leave through the maps and array captured above,
        // which is why they are declared outside the transaction.
        DBManager.inTransaction(conn -> {
            String sql = "SELECT YEAR(p.Produktionsdatum) AS Jahr, MONTH(p.Produktionsdatum) AS Monat, "
                    + "pp.Gebinde_ID, pp.Menge "
                    + "FROM Tabelle_Produktion p "
                    + "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID "
                    + "WHERE YEAR(p.Produktionsdatum) IN (?, ?, ?) AND "
                    + "pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND "
                    + SQL_PRODUKTION_AKTIV;
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // Years are bound as ints here, while most other methods bind the year string.
                ps.setInt(1, y);
                ps.setInt(2, y1);
                ps.setInt(3, y2);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int jahrVal = rs.getInt("Jahr");
                        int monat = rs.getInt("Monat");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        Double volumen = gebindeVolumen.get(gebindeId);
                        if (volumen == null || volumen <= 0) {
                            continue;
                        }
                        double liter = menge * volumen;
                        Map<Integer, Double> target;
                        // The IN list admits only the three years, so the final else branch
                        // receives exactly the rows of year y-2.
                        if (jahrVal == y) {
                            target = mapY;
                        } else if (jahrVal == y1) {
                            target = mapY1;
                        } else {
                            target = mapY2;
                        }
                        // merge adds to an existing month or inserts it; two March positions of
                        // 200 L and 150 L leave 350.0 under key 3.
                        target.merge(monat, liter, Double::sum);
                    }
                }
            }
            // Langfristvergleich: alle Kalenderjahre in der DB (unabhängig von der UI-Auswahl)
            String sqlAlleJahre = "SELECT YEAR(p.Produktionsdatum) AS Jahr, MONTH(p.Produktionsdatum) AS Monat, "
                    + "pp.Gebinde_ID, pp.Menge "
                    + "FROM Tabelle_Produktion p "
                    + "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID "
                    + "WHERE p.Produktionsdatum IS NOT NULL AND "
                    + "pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND "
                    + SQL_PRODUKTION_AKTIV;
            // Second pass over every year in the database feeds the long-term mean, independent of
            // the chosen basis year.
            try (PreparedStatement ps = conn.prepareStatement(sqlAlleJahre);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int jahrVal = rs.getInt("Jahr");
                    int monat = rs.getInt("Monat");
                    int gebindeId = rs.getInt("Gebinde_ID");
                    int menge = rs.getInt("Menge");
                    Double volumen = gebindeVolumen.get(gebindeId);
                    if (volumen == null || volumen <= 0) {
                        continue;
                    }
                    double liter = menge * volumen;
                    // Min and max move only for rows with a usable volume, so a year whose
                    // positions all lack a volume does not widen the span.
                    langfristMinMaxJahr[0] = Math.min(langfristMinMaxJahr[0], jahrVal);
                    langfristMinMaxJahr[1] = Math.max(langfristMinMaxJahr[1], jahrVal);
                    alleJahreMonatLiter
                            .computeIfAbsent(jahrVal, k -> new HashMap<>())
                            .merge(monat, liter, Double::sum);
                }
            }
            return null;
        });

        String[] monate = {"Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez"};
        List<String> labels = new ArrayList<>();
        List<Double> v0 = new ArrayList<>();
        List<Double> v1 = new ArrayList<>();
        List<Double> v2 = new ArrayList<>();
        // All twelve months are always present; missing months become 0.0, so the three series
        // stay index-aligned with labels.
        for (int m = 1; m <= 12; m++) {
            labels.add(monate[m - 1]);
            v0.add(mapY.getOrDefault(m, 0.0));
            v1.add(mapY1.getOrDefault(m, 0.0));
            v2.add(mapY2.getOrDefault(m, 0.0));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("labels", labels);
        data.put("valuesBasis", v0);
        data.put("valuesVor1", v1);
        data.put("valuesVor2", v2);
        data.put("jahrBasis", String.valueOf(y));
        data.put("jahrVor1", String.valueOf(y1));
        data.put("jahrVor2", String.valueOf(y2));

        List<Double> vLang = new ArrayList<>(12);
        // The mean divides by every calendar year in the span, and years without data count as
        // zero: with March 300 L in 2019, nothing in 2020 and 600 L in 2021 the span has 3 years
        // and the March mean is 300.0.
        if (langfristMinMaxJahr[0] <= langfristMinMaxJahr[1]) {
            int yMin = langfristMinMaxJahr[0];
            int yMax = langfristMinMaxJahr[1];
            int anzahlJahre = (yMax - yMin) + 1;
            for (int m = 1; m <= 12; m++) {
                double summe = 0;
                for (int yy = yMin; yy <= yMax; yy++) {
                    Map<Integer, Double> proMonat = alleJahreMonatLiter.get(yy);
                    summe += (proMonat != null) ? proMonat.getOrDefault(m, 0.0) : 0.0;
                }
                vLang.add(summe / anzahlJahre);
            }
            data.put("langfristJahrVon", String.valueOf(yMin));
            data.put("langfristJahrBis", String.valueOf(yMax));
        } else {
            // Without data the series is twelve zeros and both span bounds are empty strings, so
            // the result always has the same keys.
            for (int i = 0; i < 12; i++) {
                vLang.add(0.0);
            }
            data.put("langfristJahrVon", "");
            data.put("langfristJahrBis", "");
        }
        data.put("valuesLangfristMittel", vLang);
        return data;
    }

    /**
     * Lädt Daten für Monatsvergleich mit Vorjahr
     * Zeigt aktuelles Jahr und Vorjahr pro Monat
     * Bei „Alle“ wird eine einzige Serie über alle Jahre geladen
     */
    public Map<String, Object> ladeMonatsvergleichVorjahr(String jahr) throws SQLException {
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        
        // With "Alle" the whole history is summed per month into one series; valuesVorjahr is
        // filled with zeros and nurEineSerie tells the view to show only valuesAktuell, labelled
        // "Alle Jahre". Only this branch sets those two keys.
        if (istJahrFilterAlle(jahr)) {
            return DBManager.inTransaction(conn -> {
                Map<String, Object> data = new HashMap<>();
                Map<Integer, Double> sumMap = new HashMap<>();
                String sql = "SELECT MONTH(p.Produktionsdatum) AS Monat, pp.Gebinde_ID, pp.Menge "
                        + "FROM Tabelle_Produktion p "
                        + "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID "
                        + "WHERE pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND "
                        + SQL_PRODUKTION_AKTIV;
                try (PreparedStatement ps = conn.prepareStatement(sql);
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int monat = rs.getInt("Monat");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        Double volumen = gebindeVolumen.get(gebindeId);
                        if (volumen != null && volumen > 0) {
                            sumMap.merge(monat, menge * volumen, Double::sum);
                        }
                    }
                }
                String[] monate = {"Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez"};
                List<String> labels = new ArrayList<>();
                List<Double> valuesAktuell = new ArrayList<>();
                List<Double> valuesVorjahr = new ArrayList<>();
                for (int i = 1; i <= 12; i++) {
                    labels.add(monate[i - 1]);
                    valuesAktuell.add(sumMap.getOrDefault(i, 0.0));
                    valuesVorjahr.add(0.0);
                }
                data.put("labels", labels);
                data.put("valuesAktuell", valuesAktuell);
                data.put("valuesVorjahr", valuesVorjahr);
                data.put("nurEineSerie", true);
                data.put("serieAktuellLabel", "Alle Jahre");
                return data;
            });
        }
        
        // Parsed only to compute the previous year; the current year is still bound as the
        // original string, and the previous year as the text of the int.
        final int jahrInt = parseJahrOrThrow(jahr);
        final int vorjahr = jahrInt - 1;
        logger.logDebug("[Datenauswertung] Lade Monatsvergleich: Aktuell=" + jahr + ", Vorjahr=" + vorjahr);
        
        return DBManager.inTransaction(conn -> {
            // Test: Prüfe alle verfügbaren Jahre in der DB
            try (PreparedStatement testPs = conn.prepareStatement("SELECT DISTINCT YEAR(Produktionsdatum) AS Jahr FROM Tabelle_Produktion WHERE Produktionsdatum IS NOT NULL ORDER BY Jahr");
                 ResultSet testRs = testPs.executeQuery()) {
                // Diagnostic pass that only logs each distinct production year; its catch logs the
                // error and carries on, so a failure here does not stop the comparison.
                logger.logDebug("[Datenauswertung] Verfügbare Jahre in DB:");
                while (testRs.next()) {
                    logger.logDebug("  - Jahr: " + testRs.getString("Jahr"));
                }
            } catch (Exception e) {
                logger.logError("[Datenauswertung] Fehler bei Test-Abfrage", e);
            }
            Map<String, Object> data = new HashMap<>();
            List<String> labels = new ArrayList<>();
            List<Double> valuesAktuell = new ArrayList<>();
            List<Double> valuesVorjahr = new ArrayList<>();
            
            String[] monate = {"Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez"};
            
            // Lade Daten für aktuelles Jahr
            Map<Integer, Double> aktuellMap = new HashMap<>();
            
            String sqlAktuell = "SELECT MONTH(p.Produktionsdatum) AS Monat, " +
                        "pp.Gebinde_ID, " +
                        "pp.Menge " +
                        "FROM Tabelle_Produktion p " +
                        "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                        "WHERE YEAR(p.Produktionsdatum) = ? AND " +
                        "pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND " +
                        SQL_PRODUKTION_AKTIV;
            
            // The row counters only feed the debug log lines below.
            int aktuellCount = 0;
            try (PreparedStatement ps = conn.prepareStatement(sqlAktuell)) {
                ps.setString(1, jahr);
                logger.logDebug("[Datenauswertung] SQL Aktuell: " + sqlAktuell + " mit Jahr=" + jahr);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        aktuellCount++;
                        int monat = rs.getInt("Monat");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        
                        Double volumen = gebindeVolumen.get(gebindeId);
                        if (volumen != null && volumen > 0) {
                            double liter = menge * volumen;
                            aktuellMap.put(monat, aktuellMap.getOrDefault(monat, 0.0) + liter);
                        }
                    }
                }
            }
            logger.logDebug("[Datenauswertung] Aktuell: " + aktuellCount + " Datensätze gefunden, " + aktuellMap.size() + " Monate mit Daten");
            
            // Lade Daten für Vorjahr
            Map<Integer, Double> vorjahrMap = new HashMap<>();
            
            String sqlVorjahr = "SELECT MONTH(p.Produktionsdatum) AS Monat, " +
                        "pp.Gebinde_ID, " +
                        "pp.Menge " +
                        "FROM Tabelle_Produktion p " +
                        "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                        "WHERE YEAR(p.Produktionsdatum) = ? AND " +
                        "pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND " +
                        SQL_PRODUKTION_AKTIV;
            
            int vorjahrCount = 0;
            try (PreparedStatement ps = conn.prepareStatement(sqlVorjahr)) {
                // Previous year bound as text, e.g. jahr "2024" gives "2023".
                ps.setString(1, String.valueOf(vorjahr));
                logger.logDebug("[Datenauswertung] SQL Vorjahr: " + sqlVorjahr + " mit Jahr=" + vorjahr);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        vorjahrCount++;
                        int monat = rs.getInt("Monat");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        
                        Double volumen = gebindeVolumen.get(gebindeId);
                        if (volumen != null && volumen > 0) {
                            double liter = menge * volumen;
                            vorjahrMap.put(monat, vorjahrMap.getOrDefault(monat, 0.0) + liter);
                        }
                    }
                }
            }
            logger.logDebug("[Datenauswertung] Vorjahr: " + vorjahrCount + " Datensätze gefunden, " + vorjahrMap.size() + " Monate mit Daten");
            
            // Fülle alle 12 Monate
            for (int i = 1; i <= 12; i++) {
                // Twelve entries per series with 0.0 for empty months, keeping labels,
                // valuesAktuell and valuesVorjahr aligned by index.
                labels.add(monate[i - 1]);
                valuesAktuell.add(aktuellMap.getOrDefault(i, 0.0));
                valuesVorjahr.add(vorjahrMap.getOrDefault(i, 0.0));
            }
            
            data.put("labels", labels);
            data.put("valuesAktuell", valuesAktuell);
            data.put("valuesVorjahr", valuesVorjahr);
            
            return data;
        });
    }

    /**
     * Lädt Daten für Verarbeitungsarten-Vergleich mit Vorjahr
     * Zeigt Verteilung der Verarbeitungsarten für aktuelles Jahr und Vorjahr
     * Bei „Alle“ wird eine einzige Serie über alle Jahre geladen
     */
    public Map<String, Object> ladeArtenVergleichVorjahr(String jahr) throws SQLException {
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        Map<Integer, String> gebindeNamen = ladeGebindeNameMap();
        
        // Same "Alle" shape as the monthly comparison: one series over all years with zero
        // previous-year values and the nurEineSerie flag.
        if (istJahrFilterAlle(jahr)) {
            return DBManager.inTransaction(conn -> {
                Map<String, Object> data = new HashMap<>();
                Map<String, Double> aktuellMap = new HashMap<>();
                String sqlAlle = "SELECT a.Rohstoff, pp.Gebinde_ID, pp.Menge "
                        + "FROM Tabelle_Produktion p "
                        + "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID "
                        + "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID "
                        + "WHERE pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND "
                        + SQL_PRODUKTION_AKTIV;
                try (PreparedStatement ps = conn.prepareStatement(sqlAlle);
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String art = rs.getString("Rohstoff");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        Double volumen = gebindeVolumen.get(gebindeId);
                        if (volumen != null && volumen > 0 && art != null) {
                            String label = artLabelFuerVerteilung(art, gebindeId, gebindeNamen);
                            aktuellMap.merge(label, menge * volumen, Double::sum);
                        }
                    }
                }
                // Labels are sorted alphabetically only in this branch; the year branch below
                // collects them in a HashSet and has no fixed order.
                List<String> sorted = new ArrayList<>(aktuellMap.keySet());
                Collections.sort(sorted);
                List<String> labels = new ArrayList<>();
                List<Double> valuesAktuell = new ArrayList<>();
                List<Double> valuesVorjahr = new ArrayList<>();
                for (String art : sorted) {
                    labels.add(art);
                    valuesAktuell.add(aktuellMap.get(art));
                    valuesVorjahr.add(0.0);
                }
                data.put("labels", labels);
                data.put("valuesAktuell", valuesAktuell);
                data.put("valuesVorjahr", valuesVorjahr);
                data.put("nurEineSerie", true);
                data.put("serieAktuellLabel", "Alle Jahre");
                return data;
            });
        }
        
        // parseJahrOrThrow rejects non-numeric input before the transaction; the parsed value is
        // only used for the previous year, while the current year is bound as the original string.
        final int vorjahr = parseJahrOrThrow(jahr) - 1;
        logger.logDebug("[Datenauswertung] Lade Artenvergleich: Aktuell=" + jahr + ", Vorjahr=" + vorjahr);
        
        return DBManager.inTransaction(conn -> {
            Map<String, Object> data = new HashMap<>();
            List<String> labels = new ArrayList<>();
            List<Double> valuesAktuell = new ArrayList<>();
            List<Double> valuesVorjahr = new ArrayList<>();
            
            // Lade Daten für aktuelles Jahr
            Map<String, Double> aktuellMap = new HashMap<>();
            String sqlAktuell = "SELECT a.Rohstoff, " +
                        "pp.Gebinde_ID, " +
                        "pp.Menge " +
                        "FROM Tabelle_Produktion p " +
                        "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                        "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                        "WHERE YEAR(p.Produktionsdatum) = ? AND " +
                        "pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND " +
                        SQL_PRODUKTION_AKTIV;
            
            int aktuellCount = 0;
            try (PreparedStatement ps = conn.prepareStatement(sqlAktuell)) {
                ps.setString(1, jahr);
                logger.logDebug("[Datenauswertung] SQL Arten Aktuell: " + sqlAktuell + " mit Jahr=" + jahr);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        aktuellCount++;
                        String art = rs.getString("Rohstoff");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        
                        Double volumen = gebindeVolumen.get(gebindeId);
                        if (volumen != null && volumen > 0 && art != null) {
                            double liter = menge * volumen;
                            // Labels are normalised per position, so the same generic art can land
                            // in different slices depending on the container label.
                            String label = artLabelFuerVerteilung(art, gebindeId, gebindeNamen);
                            aktuellMap.put(label, aktuellMap.getOrDefault(label, 0.0) + liter);
                        }
                    }
                }
            }
            logger.logDebug("[Datenauswertung] Arten Aktuell: " + aktuellCount + " Datensätze gefunden, " + aktuellMap.size() + " verschiedene Arten");
            
            // Lade Daten für Vorjahr
            Map<String, Double> vorjahrMap = new HashMap<>();
            String sqlVorjahr = "SELECT a.Rohstoff, " +
                        "pp.Gebinde_ID, " +
                        "pp.Menge " +
                        "FROM Tabelle_Produktion p " +
                        "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                        "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                        "WHERE YEAR(p.Produktionsdatum) = ? AND " +
                        "pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND " +
                        SQL_PRODUKTION_AKTIV;
            
            int vorjahrCount = 0;
            try (PreparedStatement ps = conn.prepareStatement(sqlVorjahr)) {
                ps.setString(1, String.valueOf(vorjahr));
                logger.logDebug("[Datenauswertung] SQL Arten Vorjahr: " + sqlVorjahr + " mit Jahr=" + vorjahr);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        vorjahrCount++;
                        String art = rs.getString("Rohstoff");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        
                        Double volumen = gebindeVolumen.get(gebindeId);
                        if (volumen != null && volumen > 0 && art != null) {
                            double liter = menge * volumen;
                            String label = artLabelFuerVerteilung(art, gebindeId, gebindeNamen);
                            vorjahrMap.put(label, vorjahrMap.getOrDefault(label, 0.0) + liter);
                        }
                    }
                }
            }
            logger.logDebug("[Datenauswertung] Arten Vorjahr: " + vorjahrCount + " Datensätze gefunden, " + vorjahrMap.size() + " verschiedene Arten");
            
            // Kombiniere alle Arten aus beiden Jahren
            Set<String> allArts = new HashSet<>();
            // The union of both years' labels gives each art one row; an art present in only one
            // year gets 0.0 for the other, e.g. an art sold only last year shows current 0.0 and
            // its previous-year liters.
            allArts.addAll(aktuellMap.keySet());
            allArts.addAll(vorjahrMap.keySet());
            
            for (String art : allArts) {
                labels.add(art);
                valuesAktuell.add(aktuellMap.getOrDefault(art, 0.0));
                valuesVorjahr.add(vorjahrMap.getOrDefault(art, 0.0));
            }
            
            data.put("labels", labels);
            data.put("valuesAktuell", valuesAktuell);
            data.put("valuesVorjahr", valuesVorjahr);
            
            return data;
        });
    }

    /**
     * Tag-für-Tag Liter für {@code jahr}, optional nur für den angegebenen Monat (1–12);
     * bei {@link #JAHR_FILTER_ALLE} ohne Einschränkung auf ein Kalenderjahr.
     */
    public List<Map<String, Object>> ladeTagesAuflistung(String jahr, Integer monat1bis12OrNull) throws SQLException {
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        
        return DBManager.inTransaction(conn -> {
            List<Map<String, Object>> results = new ArrayList<>();
            Map<String, Double> tagLiter = new HashMap<>();
            
            String sql = "SELECT p.Produktionsdatum, " +
                        "pp.Gebinde_ID, " +
                        "pp.Menge " +
                        "FROM Tabelle_Produktion p " +
                        "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                        "WHERE pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND " +
                        SQL_PRODUKTION_AKTIV;
            
            // Placeholders are appended month first, then year, and bound in the same order
            // through pi: jahr "2023" with month 9 binds 9 at index 1 and "2023" at index 2; with
            // "Alle" only the month is bound, at index 1.
            if (monat1bis12OrNull != null) {
                sql += " AND MONTH(p.Produktionsdatum) = ?";
            }
            if (!istJahrFilterAlle(jahr)) {
                sql += " AND YEAR(p.Produktionsdatum) = ?";
            }
            
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                int pi = 1;
                if (monat1bis12OrNull != null) {
                    ps.setInt(pi++, monat1bis12OrNull);
                }
                if (!istJahrFilterAlle(jahr)) {
                    ps.setString(pi, jahr);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Date prodDate = rs.getDate("Produktionsdatum");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        
                        if (prodDate != null) {
                            // Formatiere das Datum als String im Format "YYYY-MM-DD"
                            String tag = prodDate.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE);
                            
                            Double volumen = gebindeVolumen.get(gebindeId);
                            if (volumen != null && volumen > 0) {
                                double liter = menge * volumen;
                                tagLiter.put(tag, tagLiter.getOrDefault(tag, 0.0) + liter);
                            }
                        }
                    }
                }
            }
            
            // Days without convertible positions are absent, and rows come in HashMap order.
            for (Map.Entry<String, Double> entry : tagLiter.entrySet()) {
                Map<String, Object> row = new HashMap<>();
                row.put("Tag", entry.getKey());
                row.put("Liter", entry.getValue());
                results.add(row);
            }
            
            return results;
        });
    }

    /**
     * Lädt Datenstruktur für Mengenrapport OBST-Verarbeitung
     * Struktur:
     * - Gesamtergebnis: Gesamtmengen
     * - Kategorien: Verarbeitungen nach verschiedenen Kategorien (1.1, 1.2, 1.3, ...)
     * - Lohn-/Eigenproduktion
     * - Bio-/Konventionelle Produktion
     */
    public Map<String, Object> ladeMengenrapportObstverarbeitungDaten(String jahr) throws SQLException {
        return DBManager.inTransaction(conn -> {
            // Initialisiere Datenstruktur (jahr ist als Parameter übergeben)
            Map<String, Double> kategorien = new HashMap<>();  // Liter je Rapport-Zeile (ge-mappte Verarbeitungen)
            // One-element arrays serve as mutable totals inside the lambda, which cannot reassign
            // captured locals.
            double[] gesamtLiter = {0.0};
            double[] lohnLiter = {0.0};
            double[] eigenLiter = {0.0};
            double[] bioKg = {0.0};
            double[] konvKg = {0.0};

            // Parsed inside the transaction, so "Alle" or non-numeric input throws
            // IllegalArgumentException from within DBManager.inTransaction.
            int jahrInt = parseJahrOrThrow(jahr);
            // The layout is chosen by report year. When one is found, its rules and its rows each
            // replace the built-in mapping only if that list is non-empty, so a layout with rows
            // but no rules still uses mengenrapportZeilenSchluessel for the keys.
            Optional<Integer> layoutOpt = rapportMengenLayoutRepo.findLayoutIdForBerichtsjahr(conn, jahrInt);
            List<RapportMengenLayoutRepo.MatchRule> matchRules = null;
            List<RapportMengenLayoutRepo.ZeileDef> zeileDefs = null;
            if (layoutOpt.isPresent()) {
                int lid = layoutOpt.get();
                List<RapportMengenLayoutRepo.MatchRule> mr = rapportMengenLayoutRepo.loadMatches(conn, lid);
                List<RapportMengenLayoutRepo.ZeileDef> zd = rapportMengenLayoutRepo.loadZeilen(conn, lid);
                if (!mr.isEmpty()) {
                    matchRules = mr;
                }
                if (!zd.isEmpty()) {
                    zeileDefs = zd;
                }
            }

            // The CTE text carries one placeholder, the year, so each query built on it binds
            // jahrInt at index 1 and nothing else.
            String rankedCte = rapportMappingRankedCte();

            // 1) Mapping: pro Position bestes Rapport-Mapping (via Verarbeitungsart-Kategorie), Quelle Rapport_Konto
            String sqlAgg = rankedCte
                    + "SELECT Rapport_Konto, Gebinde_Kat_Konto, Match_Art_Kat_Konto, SUM(ZeilenLiter) AS Liter FROM ranked WHERE rn = 1 "
                    + "GROUP BY Rapport_Konto, Gebinde_Kat_Konto, Match_Art_Kat_Konto";
            // Each group is one combination of report account, container category account and
            // matched art account; several groups can map to the same key, which is why the liters
            // are added to any existing value rather than stored.
            try (PreparedStatement ps = conn.prepareStatement(sqlAgg)) {
                ps.setInt(1, jahrInt);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String rapportKonto = rs.getString("Rapport_Konto");
                        String gebindeKatKonto = rs.getString("Gebinde_Kat_Konto");
                        String matchArtKonto = rs.getString("Match_Art_Kat_Konto");
                        double liter = rs.getDouble("Liter");
                        // Key choice: the layout's match rules when present, otherwise the fixed
                        // account mapping.
                        String schluessel = matchRules != null
                                ? resolveMengenrapportSchluesselFromRules(matchRules, rapportKonto, gebindeKatKonto, matchArtKonto)
                                : mengenrapportZeilenSchluessel(rapportKonto, gebindeKatKonto, matchArtKonto);
                        kategorien.put(schluessel, kategorien.getOrDefault(schluessel, 0.0) + liter);
                    }
                }
            }

            // 2) Lohn/Eigen und Gesamt über die bestgemappten Positionen
            String sqlTot = rankedCte
                    + "SELECT SUM(CASE WHEN Typ = 'Lohn' THEN ZeilenLiter ELSE 0 END) AS LohnLiter, SUM(CASE WHEN Typ = 'Eigen' THEN ZeilenLiter ELSE 0 END) AS EigenLiter, SUM(ZeilenLiter) AS GesamtLiter FROM ranked WHERE rn = 1";
            // Totals read the same rn = 1 rows as the grouping above, so Gesamt equals the sum of
            // all kategorien values up to rounding, Lohn plus Eigen equals Gesamt, and positions
            // without any mapping are left out of all of them.
            try (PreparedStatement ps = conn.prepareStatement(sqlTot)) {
                ps.setInt(1, jahrInt);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        lohnLiter[0] = rs.getDouble("LohnLiter");
                        eigenLiter[0] = rs.getDouble("EigenLiter");
                        gesamtLiter[0] = rs.getDouble("GesamtLiter");
                    }
                }
            }

            // 3) Bio/Konventionell (kg Rohstoff je Herkunft)
            try {
                // The organic share is by raw-material kilograms per Herkunft row joined through
                // active Einsatz rows, not by liters, and jahr is bound as text. Any failure in
                // this block is swallowed, leaving the kilogram totals as far as they got, at
                // worst 0.
                String sqlHerkunft =
                        "SELECT h.Produktionsmethode, COALESCE(h.Menge_kg, 0) AS Menge_kg " +
                        "FROM Tabelle_Produktion p " +
                        "JOIN Tabelle_Einsatz e ON p.Prod_ID = e.Prod_ID AND " + "(e.DeleteStatus IS NULL OR e.DeleteStatus = 'active') " +
                        "JOIN Tabelle_Herkunft h ON e.Herkunft_ID = h.Herkunft_ID " +
                        "WHERE YEAR(p.Produktionsdatum) = ? AND " + SQL_PRODUKTION_AKTIV;
                try (PreparedStatement ps = conn.prepareStatement(sqlHerkunft)) {
                    ps.setString(1, jahr);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            String pm = rs.getString("Produktionsmethode");
                            double kg = rs.getDouble("Menge_kg");
                            // A method whose lowercased text contains "bio" counts as organic;
                            // null or any other text counts as conventional.
                            if (pm != null && pm.toLowerCase().contains("bio")) {
                                bioKg[0] += kg;
                            } else {
                                konvKg[0] += kg;
                            }
                        }
                    }
                }
            } catch (Exception ignore) {}

            // Konvertiere zu Map für einfachere Verwendung
            Map<String, Object> rapport = new HashMap<>();
            rapport.put("jahr", jahr);
            rapport.put("kategorien", kategorien);
            rapport.put("gesamtLiter", gesamtLiter[0]);
            rapport.put("lohnLiter", lohnLiter[0]);
            rapport.put("eigenLiter", eigenLiter[0]);

            // Percentages fall back to 0 when there are no liters instead of dividing by zero;
            // 3000 L Lohn of 12000 L gives 25.0.
            double lohnProzent = gesamtLiter[0] > 0 ? (lohnLiter[0] / gesamtLiter[0]) * 100 : 0;
            double eigenProzent = gesamtLiter[0] > 0 ? (eigenLiter[0] / gesamtLiter[0]) * 100 : 0;
            rapport.put("lohnProzent", lohnProzent);
            rapport.put("eigenProzent", eigenProzent);

            // Bio/Konventionell Prozente
            double totalKg = bioKg[0] + konvKg[0];
            // Same zero guard for kilograms; 400 kg organic and 1600 kg conventional give 20.0 and
            // 80.0.
            double bioProzent = totalKg > 0 ? (bioKg[0] / totalKg) * 100 : 0;
            double konvProzent = totalKg > 0 ? (konvKg[0] / totalKg) * 100 : 0;
            rapport.put("bioProzent", bioProzent);
            rapport.put("konvProzent", konvProzent);

            // Tabelle kann aus dem Rapport-Layout (Zeilen) aufgebaut werden; ohne Layout: Fallback-Zeilen.
            List<Map<String, Object>> rapportTabelleZeilen = null;
            // Layout rows are tried first; an exception is logged as a warning and, like an empty
            // result, leads to the fixed fallback table.
            if (zeileDefs != null) {
                try {
                    rapportTabelleZeilen = buildRapportTabelleZeilen(kategorien, zeileDefs);
                } catch (Exception ex) {
                    logger.logWarning("Mengenrapport: rapportTabelleZeilen aus Layout nicht erzeugbar: " + ex.getMessage());
                }
            }
            if (rapportTabelleZeilen == null || rapportTabelleZeilen.isEmpty()) {
                rapportTabelleZeilen = buildFallbackRapportTabelleZeilen(kategorien);
            }
            rapport.put("rapportTabelleZeilen", rapportTabelleZeilen);

            return rapport;
        });
    }

    /** Ermittelt den Mengenrapport-Schlüssel aus den Match-Regeln des Layouts; die erste passende Regel gewinnt. */
    private static String resolveMengenrapportSchluesselFromRules(
            List<RapportMengenLayoutRepo.MatchRule> rules,
            String rapportKonto, String gebindeKatKonto, String matchArtKonto) {
        // A rule field that is null or empty acts as a wildcard. Account fields must match
        // exactly, the container field is a prefix test, and rule order matters because the first
        // full match returns. Example: a rule with Rapport-Konto "3200", no art account and prefix
        // "21" matches a group with accounts "3200" and "2105" and returns that rule's key.
        for (RapportMengenLayoutRepo.MatchRule r : rules) {
            if (r.rapportKonto() != null && !r.rapportKonto().isEmpty()) {
                if (rapportKonto == null || !r.rapportKonto().equals(rapportKonto)) {
                    continue;
                }
            }
            if (r.matchArtKonto() != null && !r.matchArtKonto().isEmpty()) {
                if (matchArtKonto == null || !r.matchArtKonto().equals(matchArtKonto)) {
                    continue;
                }
            }
            if (r.gebindePrefix() != null && !r.gebindePrefix().isEmpty()) {
                if (gebindeKatKonto == null || !gebindeKatKonto.startsWith(r.gebindePrefix())) {
                    continue;
                }
            }
            return r.aggregationsSchluessel();
        }
        // Groups no rule matches land in the catch-all key 1.2_Übrige_Gebinde, which the fallback
        // table shows as its own row.
        return "1.2_Übrige_Gebinde";
    }

    /**
     * Turns layout row definitions into table rows in layout order. A row of type SUMME_KEYS, in
     * any case, adds the kategorien values named in its comma-separated key list, e.g.
     * "1.2_Kleinflaschen, 1.2_25L_Ballon" with 100 and 50 gives 150; any other row reads its
     * single aggregation key, 0.0 if absent. Rows whose type contains SUMME are flagged as sums,
     * and non-sum rows numbered "1.2" are indented.
     */
    private static List<Map<String, Object>> buildRapportTabelleZeilen(
            Map<String, Double> kategorien, List<RapportMengenLayoutRepo.ZeileDef> defs) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (RapportMengenLayoutRepo.ZeileDef z : defs) {
            double liter;
            if ("SUMME_KEYS".equalsIgnoreCase(z.zeilenTyp())) {
                liter = 0;
                String raw = z.summeSchluesselListe();
                if (raw != null && !raw.isBlank()) {
                    for (String part : raw.split(",")) {
                        String key = part.trim();
                        if (!key.isEmpty()) {
                            liter += kategorien.getOrDefault(key, 0.0);
                        }
                    }
                }
            } else {
                liter = kategorien.getOrDefault(z.aggregationsSchluessel(), 0.0);
            }
            boolean summe = z.zeilenTyp() != null && z.zeilenTyp().toUpperCase().contains("SUMME");
            boolean indent = !summe && "1.2".equals(z.anzeigeNr());
            Map<String, Object> row = new HashMap<>();
            row.put("nr", z.anzeigeNr());
            row.put("kategorie", z.anzeigeText());
            row.put("liter", liter);
            row.put("summe", summe);
            row.put("indent", indent);
            out.add(row);
        }
        return out;
    }

    /**
     * Builds the fixed twelve-row table used when no layout rows apply. The first row, 1.1, is the
     * total of all eleven keys and the sixth is the total of the four pasteurised keys; both are
     * flagged as sums and the four pasteurised detail rows are indented. Example: 1000 L
     * Kleinflaschen, 500 L Ballon and 2000 L Apfelwein give total pasteurised 1500 and row 1.1
     * 3500. Keys other than these eleven never show up here.
     */
    private static List<Map<String, Object>> buildFallbackRapportTabelleZeilen(Map<String, Double> kategorien) {
        String k1 = "1.1_Süssmost_gepresst";
        String k2k = "1.2_Kleinflaschen";
        String k2b = "1.2_25L_Ballon";
        String k2bib = "1.2_Bag-in-Box";
        String k2u = "1.2_Übrige_Gebinde";
        String k3 = "1.3_Apfelwein";
        String k4 = "1.4_Apfelschaumwein";
        String k5 = "1.5_Mischsäfte";
        String k6s = "1.6_Schorle";
        String k6a = "1.6_Andere_Fruchtsäfte";
        String k157 = "1.57_Traubensaft";

        double totalPasteurisiert = kategorien.getOrDefault(k2k, 0.0)
                + kategorien.getOrDefault(k2b, 0.0)
                + kategorien.getOrDefault(k2bib, 0.0)
                + kategorien.getOrDefault(k2u, 0.0);
        double totalGesamt = totalPasteurisiert
                + kategorien.getOrDefault(k1, 0.0)
                + kategorien.getOrDefault(k3, 0.0)
                + kategorien.getOrDefault(k4, 0.0)
                + kategorien.getOrDefault(k5, 0.0)
                + kategorien.getOrDefault(k6s, 0.0)
                + kategorien.getOrDefault(k6a, 0.0)
                + kategorien.getOrDefault(k157, 0.0);

        List<Map<String, Object>> out = new ArrayList<>();
        out.add(rapportZeile("1.1", "Süssmost selber gepresst", totalGesamt, true, false));
        out.add(rapportZeile("1.2", "Süssmost pasteurisiert – Kleinflaschen (PET+Glas) bis 3 Liter", kategorien.getOrDefault(k2k, 0.0), false, true));
        out.add(rapportZeile("1.2", "Süssmost pasteurisiert – 25-Liter Ballon", kategorien.getOrDefault(k2b, 0.0), false, true));
        out.add(rapportZeile("1.2", "Süssmost pasteurisiert – Bag-in-Box", kategorien.getOrDefault(k2bib, 0.0), false, true));
        out.add(rapportZeile("1.2", "Süssmost pasteurisiert – Übrige Gebinde", kategorien.getOrDefault(k2u, 0.0), false, true));
        out.add(rapportZeile("1.2", "Süssmost pasteurisiert – Total pasteurisiert", totalPasteurisiert, true, false));
        out.add(rapportZeile("1.3", "Apfelwein", kategorien.getOrDefault(k3, 0.0), false, false));
        out.add(rapportZeile("1.4", "Apfelschaumwein", kategorien.getOrDefault(k4, 0.0), false, false));
        out.add(rapportZeile("1.5", "Übrige Säfte – Mischsäfte", kategorien.getOrDefault(k5, 0.0), false, false));
        out.add(rapportZeile("1.6", "Übrige Säfte – verdünnter Saft (Schorle)", kategorien.getOrDefault(k6s, 0.0), false, false));
        out.add(rapportZeile("1.6", "Übrige Säfte – andere reine Fruchtsäfte (z.B. Birnen)", kategorien.getOrDefault(k6a, 0.0), false, false));
        out.add(rapportZeile("1.57", "Übrige Säfte – Traubensaft", kategorien.getOrDefault(k157, 0.0), false, false));
        return out;
    }

    /**
     * Row map with the same five keys as buildRapportTabelleZeilen, so the view reads layout and
     * fallback rows alike.
     */
    private static Map<String, Object> rapportZeile(String nr, String kategorie, double liter, boolean summe, boolean indent) {
        Map<String, Object> row = new HashMap<>();
        row.put("nr", nr);
        row.put("kategorie", kategorie);
        row.put("liter", liter);
        row.put("summe", summe);
        row.put("indent", indent);
        return row;
    }

    /**
     * CTE: pro {@code Produktionsposition} die beste Zeile aus
     * {@code Tabelle_Rapport_Mapping.Rapport_Konto} über die Verarbeitungsart-Kategorie (p.*_Kategorie_ID);
     * Mappings mit passender Art-Kategorie haben Vorrang.
     */
    private static String rapportMappingRankedCte() {
        // Joins each active position to every mapping whose processing category matches its
        // production, whose art category matches or is NULL, and whose container account matches
        // or is NULL. ROW_NUMBER ranks art-specific mappings before generic ones, then by lowest
        // Mapping_ID; callers keep rn = 1, so each position counts once. Inner joins drop
        // positions without a mapping or processing category, or whose report account has no
        // Tabelle_Kategorie row. Liters use Tabelle_Gebinde.Menge, 0 when missing, not the
        // configuration volume map.
        return "WITH ranked AS ( "
                + "SELECT pp.Produktionsposition_ID, "
                + sqlLohnEigenTypCase() + " AS Typ, "
                + "m.Rapport_Konto, COALESCE(kg.Konto, '') AS Gebinde_Kat_Konto, "
                + "ak.Konto AS Match_Art_Kat_Konto, "
                + "(pp.Menge * COALESCE(g.Menge, 0)) AS ZeilenLiter, "
                + "ROW_NUMBER() OVER (PARTITION BY pp.Produktionsposition_ID ORDER BY "
                + "CASE WHEN m.Art_Kat_ID IS NOT NULL THEN 0 ELSE 1 END, m.Mapping_ID"
                + ") AS rn "
                + "FROM Tabelle_Produktionsposition pp "
                + "INNER JOIN Tabelle_Produktion p ON p.Prod_ID = pp.Prod_ID "
                + "LEFT JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID "
                + "LEFT JOIN Tabelle_Hauptauftrag ha ON a.Hauptauftrag_ID = ha.Hauptauftrag_ID "
                + "INNER JOIN Tabelle_Gebinde g ON g.Gebinde_ID = pp.Gebinde_ID "
                + "LEFT JOIN Tabelle_Kategorie kg ON kg.Kategorie_ID = g.Kategorie_ID "
                + "INNER JOIN Tabelle_Rapport_Mapping m ON m.Verarbeitung_Kat_ID = p.Verarbeitung_Kategorie_ID "
                + "AND (m.Art_Kat_ID = p.Art_Kategorie_ID OR m.Art_Kat_ID IS NULL) "
                + "AND (m.Gebinde_Konto IS NULL OR (kg.Konto IS NOT NULL AND m.Gebinde_Konto = kg.Konto)) "
                + "LEFT JOIN Tabelle_Kategorie ak ON ak.Kategorie_ID = m.Art_Kat_ID "
                + "INNER JOIN Tabelle_Kategorie rk ON rk.Konto = m.Rapport_Konto "
                + "WHERE YEAR(p.Produktionsdatum) = ? AND "
                + "(p.DeleteStatus IS NULL OR p.DeleteStatus = 'active') "
                + "AND p.Verarbeitung_Kategorie_ID IS NOT NULL "
                + "AND pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL "
                + ") ";
    }

    /**
     * Fallback-Schlüssel ohne Layout-Regeln: aus Match-Art-Konto, Rapport-Konto und Gebinde-Konto.
     */
    private static String mengenrapportZeilenSchluessel(String rapportKonto, String gebindeKatKonto, String matchArtKonto) {
        // Without a report account the group falls into the catch-all key.
        if (rapportKonto == null) {
            return "1.2_Übrige_Gebinde";
        }
        // The art check runs before the switch because "3200" alone would otherwise go to the
        // container-based keys; art "1300" with report "3200" gives 1.57_Traubensaft.
        if ("1300".equals(matchArtKonto) && "3200".equals(rapportKonto)) {
            return "1.57_Traubensaft";
        }
        // Fixed account-to-key table; this function never returns 1.6_Andere_Fruchtsäfte, so only
        // layout rules can fill that key.
        switch (rapportKonto) {
            case "3100": return "1.1_Süssmost_gepresst";
            case "3310": return "1.3_Apfelwein";
            case "3320": return "1.4_Apfelschaumwein";
            case "3500": return "1.5_Mischsäfte";
            case "3410": return "1.6_Schorle";
            case "3200":
                return mengenrapportPasteurGebindeSchluessel(gebindeKatKonto);
            default:
                return "1.2_Übrige_Gebinde";
        }
    }

    /**
     * Picks the pasteurised sub-row by the start of the container category account: "22" gives
     * Bag-in-Box, "23" 25L_Ballon, "21" Kleinflaschen; null, empty or any other start gives
     * Übrige_Gebinde. E.g. "2310" yields 1.2_25L_Ballon.
     */
    private static String mengenrapportPasteurGebindeSchluessel(String gebindeKatKonto) {
        if (gebindeKatKonto == null || gebindeKatKonto.isEmpty()) {
            return "1.2_Übrige_Gebinde";
        }
        if (gebindeKatKonto.startsWith("22")) {
            return "1.2_Bag-in-Box";
        }
        if (gebindeKatKonto.startsWith("23")) {
            return "1.2_25L_Ballon";
        }
        if (gebindeKatKonto.startsWith("21")) {
            return "1.2_Kleinflaschen";
        }
        return "1.2_Übrige_Gebinde";
    }

    /** Gesamtliter für ein Jahr (oder „Alle“), optional eingeschränkt auf einen Monat (1–12). */
    public double ladeGesamtLiterJahrOptionalMonat(String jahr, Integer monat1bis12) throws SQLException {
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        return DBManager.inTransaction(conn -> {
            String sql = "SELECT MONTH(p.Produktionsdatum) AS Monat, pp.Gebinde_ID, pp.Menge "
                    + "FROM Tabelle_Produktion p "
                    + "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID "
                    + "WHERE pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND "
                    + "(p.DeleteStatus IS NULL OR p.DeleteStatus = 'active') ";
            // Here the year placeholder comes before the month, the reverse of
            // ladeTagesAuflistung, and binding follows the same order: jahr "2024" with month 5
            // binds "2024" at index 1 and 5 at index 2.
            if (!istJahrFilterAlle(jahr)) {
                sql += "AND YEAR(p.Produktionsdatum) = ? ";
            }
            if (monat1bis12 != null) {
                sql += "AND MONTH(p.Produktionsdatum) = ? ";
            }
            double sum = 0;
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                int pi = 1;
                if (!istJahrFilterAlle(jahr)) {
                    ps.setString(pi++, jahr);
                }
                if (monat1bis12 != null) {
                    ps.setInt(pi, monat1bis12);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        Double volumen = gebindeVolumen.get(gebindeId);
                        if (volumen != null && volumen > 0) {
                            sum += menge * volumen;
                        }
                    }
                }
            }
            // 0.0 when nothing matches or no matching container has a usable volume.
            return sum;
        });
    }

    /** Rohstoffeinsatz gesamt (kg), identische Filter wie Liter-Aggregat. */
    public double ladeGesamtKgRohstoffJahrOptionalMonat(String jahr, Integer monat1bis12) throws SQLException {
        return DBManager.inTransaction(conn -> {
            // One aggregated row; COALESCE turns an empty match into 0, so the final return 0.0 is
            // reached only if no row comes back at all. Each active Einsatz row adds its
            // Herkunft's Menge_kg, so a Herkunft linked twice counts twice.
            String sql = "SELECT COALESCE(SUM(h.Menge_kg), 0) AS Kg FROM Tabelle_Produktion p "
                    + "JOIN Tabelle_Einsatz e ON p.Prod_ID = e.Prod_ID AND "
                    + "(e.DeleteStatus IS NULL OR e.DeleteStatus = 'active') "
                    + "JOIN Tabelle_Herkunft h ON e.Herkunft_ID = h.Herkunft_ID "
                    + "WHERE (p.DeleteStatus IS NULL OR p.DeleteStatus = 'active') ";
            if (!istJahrFilterAlle(jahr)) {
                sql += "AND YEAR(p.Produktionsdatum) = ? ";
            }
            if (monat1bis12 != null) {
                sql += "AND MONTH(p.Produktionsdatum) = ? ";
            }
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                int pi = 1;
                if (!istJahrFilterAlle(jahr)) {
                    ps.setString(pi++, jahr);
                }
                if (monat1bis12 != null) {
                    ps.setInt(pi, monat1bis12);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getDouble("Kg");
                    }
                }
            }
            return 0.0;
        });
    }

    /**
     * Ausbeute in Prozent (L / kg Rohstoff × 100) über Produktionen mit Rohstoffkg &gt; 0.
     * Bei keinen Mengen: {@link Double#NaN}.
     */
    public double ladeAusbeuteProzentJahrOptionalMonat(String jahr, Integer monat1bis12) throws SQLException {
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        return DBManager.inTransaction(conn -> {
            // Kilograms are loaded first; without any production that has raw material the result
            // is NaN and the liter query is not run.
            Map<Integer, Double> kgByProd = ladeKgRohstoffProProduktion(conn, jahr, monat1bis12);
            if (kgByProd.isEmpty()) {
                return Double.NaN;
            }
            Map<Integer, Double> literByProd = ladeLiterProProduktion(conn, gebindeVolumen, jahr, monat1bis12);
            double kgSum = 0;
            double literSum = 0;
            // Only productions with kilograms enter either sum, so liters of productions without
            // raw-material data are left out. Example: production A with 1000 kg and 700 L,
            // production B with no kg and 300 L give 700 / 1000 × 100 = 70.0.
            for (Map.Entry<Integer, Double> e : kgByProd.entrySet()) {
                double kg = e.getValue() != null ? e.getValue() : 0;
                if (kg <= 1e-3) {
                    continue;
                }
                kgSum += kg;
                literSum += literByProd.getOrDefault(e.getKey(), 0.0);
            }
            // Keeps the division below from using a near-zero denominator.
            if (kgSum <= 1e-3) {
                return Double.NaN;
            }
            return (literSum / kgSum) * 100.0;
        });
    }

    /**
     * Sums Menge_kg per production over active Einsatz rows, with optional year then month
     * placeholders bound in that order. Herkunft rows with NULL or non-positive kg are filtered in
     * SQL, and totals of 0.001 kg or less are dropped, so each returned value is above that
     * threshold.
     */
    private Map<Integer, Double> ladeKgRohstoffProProduktion(Connection conn, String jahr, Integer monat1bis12) throws SQLException {
        Map<Integer, Double> kgByProd = new HashMap<>();
        String sql = "SELECT p.Prod_ID, COALESCE(SUM(h.Menge_kg), 0) AS Kg "
                + "FROM Tabelle_Produktion p "
                + "JOIN Tabelle_Einsatz e ON p.Prod_ID = e.Prod_ID AND "
                + "(e.DeleteStatus IS NULL OR e.DeleteStatus = 'active') "
                + "JOIN Tabelle_Herkunft h ON e.Herkunft_ID = h.Herkunft_ID "
                + "WHERE (p.DeleteStatus IS NULL OR p.DeleteStatus = 'active') AND h.Menge_kg IS NOT NULL AND h.Menge_kg > 0 ";
        if (!istJahrFilterAlle(jahr)) {
            sql += "AND YEAR(p.Produktionsdatum) = ? ";
        }
        if (monat1bis12 != null) {
            sql += "AND MONTH(p.Produktionsdatum) = ? ";
        }
        sql += "GROUP BY p.Prod_ID";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            int pi = 1;
            if (!istJahrFilterAlle(jahr)) {
                ps.setString(pi++, jahr);
            }
            if (monat1bis12 != null) {
                ps.setInt(pi, monat1bis12);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    double kg = rs.getDouble("Kg");
                    if (kg > 1e-3) {
                        kgByProd.put(rs.getInt("Prod_ID"), kg);
                    }
                }
            }
        }
        return kgByProd;
    }

    /**
     * Sums liters per production from active positions through the configuration volume map, with
     * year then month placeholders; productions whose containers all lack a volume are absent
     * rather than 0.
     */
    private Map<Integer, Double> ladeLiterProProduktion(Connection conn, Map<Integer, Double> gebindeVolumen,
            String jahr, Integer monat1bis12) throws SQLException {
        Map<Integer, Double> literByProd = new HashMap<>();
        String sql = "SELECT p.Prod_ID, pp.Gebinde_ID, pp.Menge FROM Tabelle_Produktion p "
                + "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID "
                + "WHERE pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND "
                + "(p.DeleteStatus IS NULL OR p.DeleteStatus = 'active') ";
        if (!istJahrFilterAlle(jahr)) {
            sql += "AND YEAR(p.Produktionsdatum) = ? ";
        }
        if (monat1bis12 != null) {
            sql += "AND MONTH(p.Produktionsdatum) = ? ";
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            int pi = 1;
            if (!istJahrFilterAlle(jahr)) {
                ps.setString(pi++, jahr);
            }
            if (monat1bis12 != null) {
                ps.setInt(pi, monat1bis12);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int prodId = rs.getInt("Prod_ID");
                    int gebindeId = rs.getInt("Gebinde_ID");
                    int menge = rs.getInt("Menge");
                    Double volumen = gebindeVolumen.get(gebindeId);
                    if (volumen != null && volumen > 0) {
                        literByProd.merge(prodId, menge * volumen, Double::sum);
                    }
                }
            }
        }
        return literByProd;
    }

    /**
     * Verteilung nach Tabelle_Auftrag.Status, optional auf das Auftragsjahr gefiltert; fehlender Status zählt als offen.
     */
    public Map<String, Long> ladeAuftragStatusVerteilung(String jahr) throws SQLException {
        return DBManager.inTransaction(conn -> {
            // All five buckets start at 0 so the result always has the same keys and the increment
            // below never meets a missing key.
            Map<String, Long> buckets = new HashMap<>();
            buckets.put("offen", 0L);
            buckets.put("begonnen", 0L);
            buckets.put("beendet", 0L);
            buckets.put("abgeschlossen", 0L);
            buckets.put("sonstige", 0L);

            // The year filter uses the order date, not a production date.
            String sql = "SELECT Status FROM Tabelle_Auftrag WHERE "
                    + "(DeleteStatus IS NULL OR DeleteStatus = 'active')";
            if (!istJahrFilterAlle(jahr)) {
                sql += " AND YEAR(Datum) = ?";
            }
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                if (!istJahrFilterAlle(jahr)) {
                    ps.setString(1, jahr);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String raw = rs.getString("Status");
                        // NULL counts as offen and "in_bearbeitung" joins begonnen; matches ignore
                        // case and surrounding spaces, and any other text, including an empty
                        // string, counts as sonstige.
                        String key = "sonstige";
                        if (raw != null) {
                            String t = raw.trim();
                            if (t.equalsIgnoreCase("offen")) {
                                key = "offen";
                            } else if (t.equalsIgnoreCase("begonnen") || t.equalsIgnoreCase("in_bearbeitung")) {
                                key = "begonnen";
                            } else if (t.equalsIgnoreCase("beendet")) {
                                key = "beendet";
                            } else if (t.equalsIgnoreCase("abgeschlossen")) {
                                key = "abgeschlossen";
                            }
                        } else {
                            key = "offen";
                        }
                        buckets.put(key, buckets.get(key) + 1L);
                    }
                }
            }
            return buckets;
        });
    }

    /** Ergebnis für die Top-Kunden-Ansicht; {@code hasMore} = es gäbe weitere Kunden über dem Limit hinaus. */
    public static final class TopKundenNachLiterPage {
        /**
         * At most the requested number of rows, sorted by liters descending; the constructor keeps
         * the list it is given.
         */
        public final List<Map<String, Object>> rows;
        /**
         * True when at least one more customer exists beyond the returned rows.
         */
        public final boolean hasMore;

        public TopKundenNachLiterPage(List<Map<String, Object>> rows, boolean hasMore) {
            this.rows = rows;
            this.hasMore = hasMore;
        }
    }

    /**
     * Returns only the rows and drops the hasMore flag.
     */
    public List<Map<String, Object>> ladeTopKundenNachLiter(String jahr, int limit) throws SQLException {
        return ladeTopKundenNachLiterMitFortsetzung(jahr, limit).rows;
    }

    /**
     * Top-Kunden nach Liter; liest bis {@code limit + 1} Zeilen um {@code hasMore} zu ermitteln.
     */
    public TopKundenNachLiterPage ladeTopKundenNachLiterMitFortsetzung(String jahr, int limit) throws SQLException {
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        // A limit of zero or less is treated as 1.
        final int take = Math.max(1, limit);
        return DBManager.inTransaction(conn -> {
            Map<String, Double> nameToLiter = new HashMap<>();
            // The customer comes from the order's own Knd_ID, without the main-order fallback used
            // for the Eigen/Lohn split; the left join keeps orders whose customer row is missing.
            String sql = "SELECT a.Auftrag_ID, k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, "
                    + "k.Vorname, k.Name, k.CustomerID, pp.Gebinde_ID, pp.Menge "
                    + "FROM Tabelle_Produktion p "
                    + "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID "
                    + "LEFT JOIN Tabelle_Kunde k ON a.Knd_ID = k.CustomerID "
                    + "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID "
                    + "WHERE pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND "
                    + "(p.DeleteStatus IS NULL OR p.DeleteStatus = 'active') AND "
                    + "(a.DeleteStatus IS NULL OR a.DeleteStatus = 'active')";
            if (!istJahrFilterAlle(jahr)) {
                sql += " AND YEAR(p.Produktionsdatum) = ?";
            }
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                int pi = 1;
                if (!istJahrFilterAlle(jahr)) {
                    ps.setString(pi++, jahr);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // getBoolean reads NULL as false, so an order without a customer row takes
                        // the person branch and, having no names, becomes "Kunde 0" since getInt
                        // also reads NULL as 0.
                        boolean firma = rs.getBoolean("IstOrganisation");
                        String fname = rs.getString("Organisationsname");
                        String fz = rs.getString("Organisationszusatz");
                        String vn = rs.getString("Vorname");
                        String nm = rs.getString("Name");
                        int cid = rs.getInt("CustomerID");
                        String display;
                        // Organisation label is the name, then ", " and the suffix when present;
                        // name "Obsthof" with suffix "Filiale Nord" gives "Obsthof, Filiale Nord",
                        // and a suffix alone is used on its own.
                        if (firma) {
                            display = fname != null ? fname.trim() : "";
                            if (fz != null && !fz.trim().isEmpty()) {
                                display = display.isEmpty() ? fz.trim() : display + ", " + fz.trim();
                            }
                            if (display.isEmpty()) {
                                display = "Kunde " + cid;
                            }
                        } else {
                            display = ((vn != null ? vn.trim() : "") + " " + (nm != null ? nm.trim() : "")).trim();
                            if (display.isEmpty()) {
                                display = "Kunde " + cid;
                            }
                        }
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        Double vol = gebindeVolumen.get(gebindeId);
                        if (vol != null && vol > 0) {
                            // Liters are grouped by display label, so two customers with the same
                            // label add into one entry.
                            nameToLiter.merge(display, menge * vol, Double::sum);
                        }
                    }
                }
            }
            List<Map<String, Object>> list = new ArrayList<>();
            // Sorted by liters descending and cut at take + 1: limit 10 with 14 customers keeps 11
            // here, then hasMore is true and the first 10 are returned as a new list.
            nameToLiter.entrySet().stream()
                    .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
                    .limit((long) take + 1L)
                    .forEach(e -> {
                        Map<String, Object> row = new HashMap<>();
                        row.put("name", e.getKey());
                        row.put("liter", e.getValue());
                        list.add(row);
                    });
            // With take + 1 rows or fewer read, more than take rows can only mean at least one
            // further customer exists.
            boolean hasMore = list.size() > take;
            List<Map<String, Object>> rowsOut = hasMore ? new ArrayList<>(list.subList(0, take)) : list;
            return new TopKundenNachLiterPage(rowsOut, hasMore);
        });
    }

    /**
     * Liter geklärt (Filtration ≠ „…natur…“) vs. naturtrüb je Monat (Produktionsdatum), für Balkendiagramm.
     */
    public Map<String, Object> ladeVerarbeitungGeklaertNaturtruebMonatsliter(String jahr) throws SQLException {
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        return DBManager.inTransaction(conn -> {
            Map<Integer, Double> gekMonat = new HashMap<>();
            Map<Integer, Double> natMonat = new HashMap<>();
            // The left join keeps productions without an order; COALESCE turns a missing
            // Filtration into an empty string, which is classed as geklärt.
            String sql = "SELECT MONTH(p.Produktionsdatum) AS Monat, COALESCE(a.Filtration, '') AS Filtration, "
                    + "pp.Gebinde_ID, pp.Menge FROM Tabelle_Produktion p "
                    + "LEFT JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID "
                    + "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID "
                    + "WHERE pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND "
                    + "(p.DeleteStatus IS NULL OR p.DeleteStatus = 'active')";
            if (!istJahrFilterAlle(jahr)) {
                sql += " AND YEAR(p.Produktionsdatum) = ?";
            }
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                if (!istJahrFilterAlle(jahr)) {
                    ps.setString(1, jahr);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int monat = rs.getInt("Monat");
                        String ver = rs.getString("Filtration");
                        int gebindeId = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        Double vol = gebindeVolumen.get(gebindeId);
                        if (vol == null || vol <= 0) {
                            continue;
                        }
                        double lit = menge * vol;
                        // Any Filtration containing "natur" in any case counts as naturtrüb;
                        // everything else, including empty text, goes to geklärt.
                        boolean natur = ver != null && ver.toLowerCase().contains("natur");
                        if (natur) {
                            natMonat.merge(monat, lit, Double::sum);
                        } else {
                            gekMonat.merge(monat, lit, Double::sum);
                        }
                    }
                }
            }
            String[] monate = {"Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez"};
            List<Double> vG = new ArrayList<>();
            List<Double> vN = new ArrayList<>();
            for (int m = 1; m <= 12; m++) {
                vG.add(gekMonat.getOrDefault(m, 0.0));
                vN.add(natMonat.getOrDefault(m, 0.0));
            }
            Map<String, Object> out = new HashMap<>();
            // Labels are a fixed-size list view of the month array; both series always have twelve
            // entries aligned with it.
            out.put("labels", Arrays.asList(monate));
            out.put("geklaert", vG);
            out.put("naturtrueb", vN);
            return out;
        });
    }

    /**
     * Gebinde-Typen nach Literanteil (absteigende Reihenfolge), optional auf Jahr gefiltert.
     */
    public List<Map<String, Object>> ladeGebindeLiterRanking(String jahr, int limit) throws SQLException {
        Map<Integer, String> gebindeIdToName = new HashMap<>();
        // Volumes and names both come from the configuration; a failure loading names only leaves
        // IDs without a label, shown later as "Gebinde <id>".
        Map<Integer, Double> volMap = ladeGebindeVolumenMap();
        try {
            List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
            for (Map<String, Object> gebindeItem : alleGebinde) {
                Integer id = (Integer) gebindeItem.get("id");
                String bezeichnung = (String) gebindeItem.get("bezeichnung");
                if (id != null && bezeichnung != null) {
                    gebindeIdToName.put(id, bezeichnung);
                }
            }
        } catch (Exception ignore) {
        }
        // Liters are grouped by container ID, unlike ladeGebindeAufteilungDaten which groups by
        // label; names are attached only to the rows that survive the limit.
        Map<Integer, Double> literById = new HashMap<>();
        return DBManager.inTransaction(conn -> {
            String sql = "SELECT pp.Gebinde_ID, pp.Menge FROM Tabelle_Produktion p "
                    + "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID "
                    + "WHERE pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL AND "
                    + "(p.DeleteStatus IS NULL OR p.DeleteStatus = 'active')";
            if (!istJahrFilterAlle(jahr)) {
                sql += " AND YEAR(p.Produktionsdatum) = ?";
            }
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                if (!istJahrFilterAlle(jahr)) {
                    ps.setString(1, jahr);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int gid = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        Double vol = volMap.get(gid);
                        // Positions with non-positive counts are skipped along with containers
                        // that have no usable volume.
                        if (vol != null && vol > 0 && menge > 0) {
                            literById.merge(gid, menge * vol, Double::sum);
                        }
                    }
                }
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            // Descending by liters; a limit below 1 still returns the top entry.
            literById.entrySet().stream()
                    .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
                    .limit(Math.max(1, limit))
                    .forEach(e -> {
                        Map<String, Object> row = new HashMap<>();
                        String name = gebindeIdToName.getOrDefault(e.getKey(), "Gebinde " + e.getKey());
                        row.put("name", name);
                        row.put("liter", e.getValue());
                        rows.add(row);
                    });
            return rows;
        });
    }

    /**
     * Mittlere Durchlaufzeit je Auftragsmonat, mittels spätestem {@code Tabelle_Produktion.Produktionsdatum} pro {@code Auftrag_ID}.
     * Dauer in Tagen (Bruchteil) = (Produktionszeit − Auftragszeit) / 24 h; Monate ohne Daten: {@link Double#NaN}.
     */
    public double[] ladeDurchschnittDurchlaufzeitTageProAuftragsmonat(String jahr) throws SQLException {
        return DBManager.inTransaction(conn -> {
            // The base query already ends in a WHERE clause with a trailing space, so the year
            // filter is appended starting with AND; the year applies to the order date.
            String sql = SQL_AUFTRAG_DATUM_LETZTE_PRODUKTION_BASE;
            if (!istJahrFilterAlle(jahr)) {
                sql += "AND YEAR(a.Datum) = ? ";
            }
            double[] sum = new double[12];
            int[] cnt = new int[12];
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                if (!istJahrFilterAlle(jahr)) {
                    ps.setString(1, jahr);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Values pass through dateTimeFromJdbc because the column type decides
                        // which object getObject returns; unrecognised types yield null and the
                        // row is skipped.
                        LocalDateTime tAuf = dateTimeFromJdbc(rs.getObject("AuftragDatum"));
                        LocalDateTime tProd = dateTimeFromJdbc(rs.getObject("LetzteProduktion"));
                        if (tAuf == null || tProd == null) {
                            continue;
                        }
                        // Example: an order on 1 March at 00:00 with last production on 3 March at
                        // 12:00 gives 2.5 days, added at index 2, since the order month is shifted
                        // to 0–11.
                        double days = durchlaufzeitTageFractional(tAuf, tProd);
                        int m = tAuf.getMonthValue() - 1;
                        sum[m] += days;
                        cnt[m]++;
                    }
                }
            }
            double[] out = new double[12];
            for (int i = 0; i < 12; i++) {
                // Months without orders get NaN instead of 0, so an empty month can be told apart
                // from a zero average.
                out[i] = cnt[i] > 0 ? sum[i] / cnt[i] : Double.NaN;
            }
            return out;
        });
    }

    /**
     * Same query as the monthly variant, averaged over all matching orders; NaN when no order has
     * both dates. Lead times of 1.0, 2.0 and 6.0 days give 3.0.
     */
    public double ladeDurchschnittDurchlaufzeitTage(String jahr) throws SQLException {
        return DBManager.inTransaction(conn -> {
            String sql = SQL_AUFTRAG_DATUM_LETZTE_PRODUKTION_BASE;
            if (!istJahrFilterAlle(jahr)) {
                sql += "AND YEAR(a.Datum) = ? ";
            }
            double sumDays = 0;
            int n = 0;
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                if (!istJahrFilterAlle(jahr)) {
                    ps.setString(1, jahr);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        LocalDateTime tAuf = dateTimeFromJdbc(rs.getObject("AuftragDatum"));
                        LocalDateTime tProd = dateTimeFromJdbc(rs.getObject("LetzteProduktion"));
                        if (tAuf != null && tProd != null) {
                            sumDays += durchlaufzeitTageFractional(tAuf, tProd);
                            n++;
                        }
                    }
                }
            }
            return n > 0 ? sumDays / (double) n : Double.NaN;
        });
    }

    /**
     * Durchlaufzeit-Kennzahlen (Mittel, Min, Max, Ausreisser über 5 Tage), Punkte Tage vs. Liter je Auftrag
     * und Histogramm der Durchlaufzeiten.
     */
    public Map<String, Object> ladeDurchlaufzeitAuswertungDetail(String jahr) throws SQLException {
        Map<Integer, Double> gebindeVol = ladeGebindeVolumenMap();
        return DBManager.inTransaction(conn -> {
            Map<String, Object> out = new HashMap<>();
            // Insertion order keeps punkteTage and punkteLiter aligned with the query order; a
            // repeated Auftrag_ID would overwrite, so each order gives one point.
            LinkedHashMap<Integer, Double> auftragToTage = new LinkedHashMap<>(); // Auftrag_ID -> Tage
            String sql = SQL_AUFTRAG_DATUM_LETZTE_PRODUKTION_BASE;
            if (!istJahrFilterAlle(jahr)) {
                sql += "AND YEAR(a.Datum) = ? ";
            }
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                if (!istJahrFilterAlle(jahr)) {
                    ps.setString(1, jahr);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        LocalDateTime tAuf = dateTimeFromJdbc(rs.getObject("AuftragDatum"));
                        LocalDateTime tProd = dateTimeFromJdbc(rs.getObject("LetzteProduktion"));
                        if (tAuf == null || tProd == null) {
                            continue;
                        }
                        int aid = rs.getInt("Auftrag_ID");
                        auftragToTage.put(aid, durchlaufzeitTageFractional(tAuf, tProd));
                    }
                }
            }
            int n = auftragToTage.size();
            out.put("n", n);
            // With no orders every key is still set, with NaN statistics, empty lists and five
            // zero buckets, so the view reads the same keys either way.
            if (n == 0) {
                out.put("avgTage", Double.NaN);
                out.put("minTage", Double.NaN);
                out.put("maxTage", Double.NaN);
                out.put("ausreisserCount", 0);
                out.put("punkteTage", List.<Double> of());
                out.put("punkteLiter", List.<Double> of());
                out.put("histCounts", new int[] {0, 0, 0, 0, 0});
                return out;
            }
            Map<Integer, Double> literByAuftrag = new HashMap<>();
            // Liters are summed over all active productions of each order, without the year filter
            // that was applied to the order date.
            mergeProduktionsliterProAuftragIds(conn, auftragToTage.keySet(), gebindeVol, literByAuftrag);
            List<Double> punkteTage = new ArrayList<>(n);
            List<Double> punkteLiter = new ArrayList<>(n);
            double sumDays = 0;
            // These start values make the first duration replace both bounds.
            double minD = Double.MAX_VALUE;
            double maxD = -Double.MAX_VALUE;
            int ausreisser = 0;
            int[] hist = new int[5]; // 0–1, 1–2, 2–3, 3–5, >5
            for (Map.Entry<Integer, Double> e : auftragToTage.entrySet()) {
                double d = e.getValue();
                double lit = literByAuftrag.getOrDefault(e.getKey(), 0.0);
                punkteTage.add(d);
                punkteLiter.add(lit);
                sumDays += d;
                minD = Math.min(minD, d);
                maxD = Math.max(maxD, d);
                // An outlier is strictly above 5 days, matching histogram bucket 4; exactly 5.0
                // days falls in bucket 3 and is not counted.
                if (d > 5.0) {
                    ausreisser++;
                }
                hist[histogramBucketDurchlauf(d)]++;
            }
            out.put("avgTage", sumDays / n);
            out.put("minTage", minD);
            out.put("maxTage", maxD);
            out.put("ausreisserCount", ausreisser);
            out.put("punkteTage", punkteTage);
            out.put("punkteLiter", punkteLiter);
            out.put("histCounts", hist);
            return out;
        });
    }

    /**
     * The upper bound 5 is inclusive while the lower bounds 1, 2 and 3 start new buckets: 2.0 days
     * goes to bucket 2, 5.0 to bucket 3 and 5.01 to bucket 4.
     */
    private static int histogramBucketDurchlauf(double days) {
        if (days < 1.0) {
            return 0;
        }
        if (days < 2.0) {
            return 1;
        }
        if (days < 3.0) {
            return 2;
        }
        if (days <= 5.0) {
            return 3;
        }
        return 4;
    }

    /**
     * Adds liters per order ID into literOut, querying at most 400 IDs per statement so the IN
     * list stays bounded; 950 IDs run as batches of 400, 400 and 150. Null or empty input returns
     * without a query, and each batch binds its IDs in list order to one placeholder each.
     */
    private static void mergeProduktionsliterProAuftragIds(
            Connection conn,
            Collection<Integer> auftragIds,
            Map<Integer, Double> gebindeVol,
            Map<Integer, Double> literOut) throws SQLException {
        if (auftragIds == null || auftragIds.isEmpty()) {
            return;
        }
        List<Integer> idList = new ArrayList<>(auftragIds);
        final int batchSize = 400;
        for (int i = 0; i < idList.size(); i += batchSize) {
            int end = Math.min(i + batchSize, idList.size());
            List<Integer> sub = idList.subList(i, end);
            String in = sub.stream().map(x -> "?").collect(Collectors.joining(","));
            String sqlLit = "SELECT p.Auftrag_ID, pp.Gebinde_ID, pp.Menge "
                    + "FROM Tabelle_Produktion p "
                    + "INNER JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID "
                    + "WHERE (p.DeleteStatus IS NULL OR p.DeleteStatus = 'active') "
                    + "AND pp.Status = 'Aktiv' AND pp.Menge IS NOT NULL "
                    + "AND p.Auftrag_ID IN (" + in + ")";
            try (PreparedStatement ps = conn.prepareStatement(sqlLit)) {
                int pi = 1;
                for (int id : sub) {
                    ps.setInt(pi++, id);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int aid = rs.getInt("Auftrag_ID");
                        int gid = rs.getInt("Gebinde_ID");
                        int menge = rs.getInt("Menge");
                        Double vol = gebindeVol.get(gid);
                        if (vol != null && vol > 0) {
                            literOut.merge(aid, menge * vol, Double::sum);
                        }
                    }
                }
            }
        }
    }

    /** JDBC: bevorzugt {@link Timestamp}, sonst Datum. */
    private static LocalDateTime dateTimeFromJdbc(Object value) {
        if (value == null) {
            return null;
        }
        // Timestamp and java.sql.Date both extend java.util.Date, so they are checked before the
        // generic java.util.Date branch; reordering would send them through the time-zone
        // conversion at the end.
        if (value instanceof Timestamp ts) {
            return ts.toLocalDateTime();
        }
        if (value instanceof Date d) {
            // Date-only values become midnight, so a lead time measured from a date-only order
            // starts at 00:00 of that day.
            return d.toLocalDate().atStartOfDay();
        }
        if (value instanceof LocalDateTime ldt) {
            return ldt;
        }
        if (value instanceof LocalDate ld) {
            return ld.atStartOfDay();
        }
        if (value instanceof java.util.Date ud) {
            return LocalDateTime.ofInstant(ud.toInstant(), ZoneId.systemDefault());
        }
        return null;
    }

    /** Dauer in Tagen mit Bruchteil; eine negative Dauer ergibt 0. */
    private static double durchlaufzeitTageFractional(LocalDateTime start, LocalDateTime ende) {
        // Duration spans month and year boundaries; milliseconds divided by 86,400,000 give
        // fractional days, e.g. 36 hours becomes 1.5. An end before the start yields 0 instead of
        // a negative time.
        long ms = Duration.between(start, ende).toMillis();
        if (ms < 0) {
            return 0.0;
        }
        return ms / 86_400_000.0;
    }

    /** Ausbeute in Prozent (Liter / kg Rohstoff × 100) je Kalendermonat; 0 für Monate ohne Rohstoffkg. */
    public List<Double> ladeAusbeuteProzentProMonat(String jahr) throws SQLException {
        Map<Integer, Double> literMonat = new HashMap<>();
        Map<Integer, Double> kgMonat = new HashMap<>();
        Map<Integer, Double> gebindeVolumen = ladeGebindeVolumenMap();
        // Three reads share one transaction: kilograms per production, the month of each
        // production and liters per production; the results leave through the captured maps, and
        // the lambda itself returns null.
        DBManager.inTransaction(conn -> {
            Map<Integer, Double> kgByProd = ladeKgRohstoffProProduktion(conn, jahr, null);
            Map<Integer, Integer> monatByProd = new HashMap<>();
            String sqlM = "SELECT p.Prod_ID, MONTH(p.Produktionsdatum) AS Monat FROM Tabelle_Produktion p "
                    + "WHERE (p.DeleteStatus IS NULL OR p.DeleteStatus = 'active') ";
            if (!istJahrFilterAlle(jahr)) {
                sqlM += "AND YEAR(p.Produktionsdatum) = ? ";
            }
            try (PreparedStatement ps = conn.prepareStatement(sqlM)) {
                if (!istJahrFilterAlle(jahr)) {
                    ps.setString(1, jahr);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        monatByProd.put(rs.getInt("Prod_ID"), rs.getInt("Monat"));
                    }
                }
            }
            Map<Integer, Double> literByProd = ladeLiterProProduktion(conn, gebindeVolumen, jahr, null);
            for (Map.Entry<Integer, Double> e : kgByProd.entrySet()) {
                int prodId = e.getKey();
                double kg = e.getValue() != null ? e.getValue() : 0;
                if (kg <= 1e-3) {
                    continue;
                }
                // Productions not returned by the month query are skipped; that query uses the
                // same year and deletion filter as the kilogram helper.
                Integer monat = monatByProd.get(prodId);
                if (monat == null) {
                    continue;
                }
                kgMonat.merge(monat, kg, Double::sum);
                literMonat.merge(monat, literByProd.getOrDefault(prodId, 0.0), Double::sum);
            }
            return null;
        });
        List<Double> out = new ArrayList<>();
        for (int m = 1; m <= 12; m++) {
            double kg = kgMonat.getOrDefault(m, 0.0);
            double l = literMonat.getOrDefault(m, 0.0);
            // Example: March with 2000 kg and 1300 L gives 65.0; a month without kilograms gives
            // 0.0 rather than NaN, unlike ladeAusbeuteProzentJahrOptionalMonat.
            if (kg > 1e-3) {
                out.add((l / kg) * 100.0);
            } else {
                out.add(0.0);
            }
        }
        return out;
    }
    
    /**
     * Hilfsmethode: Konvertiert Jahres-String zu Integer
     */
    private static int parseJahrOrThrow(String jahr) {
        // Null, empty or blank input throws; otherwise surrounding spaces are removed, so " 2024 "
        // parses to 2024.
        if (jahr == null || jahr.trim().isEmpty()) {
            throw new IllegalArgumentException("Jahr darf nicht leer sein");
        }
        try {
            return Integer.parseInt(jahr.trim());
        } catch (NumberFormatException e) {
            // Non-numeric text such as "Alle" throws IllegalArgumentException carrying the
            // original value and cause, so callers that accept "Alle" check for it before calling.
            throw new IllegalArgumentException("Ungültiges Jahr: " + jahr, e);
        }
    }
}
