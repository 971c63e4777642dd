/*
 * Runs administrative database tasks for traceability across the production, lot, usage and origin
 * tables: existence checks, counts, duplicate detection and removal, statistics and origin
 * lookups. Most methods open their own DBManager.inTransaction block and return whatever the
 * lambda yields, so consecutive calls do not share a transaction. Methods that touch
 * Tabelle_Einsatz first call tabelleExistiert and fall back to an empty or reduced result when it
 * is absent. The release path loads order statuses and, if enabled, compliance data in bulk. It
 * then filters the ids one by one and hands the passing ones to ProduktionsfreigabeService in a
 * single call.
 */
package service;

import core.DBManager;
import core.SqlIdentifierValidator;
import core.traceability.LegalComplianceManager;
import core.traceability.LosManager;

import dto.TraceabilityComplianceConfig;
import dto.TraceabilityComplianceData;
import dto.TraceabilityFreigabeResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import model.AuftragStatus;

import util.LogManager;

/**
 * Administrative Hilfsfunktionen für Rückverfolgbarkeit (Herkunft, Duplikate, Konformität).
 */
public class TraceabilityAdminService {
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Upper-cases both the stored name and the argument, so "tabelle_einsatz" and
     * "Tabelle_Einsatz" both match. Returns false when the count is zero.
     */
    public boolean tabelleExistiert(String tabelleName) throws SQLException {
        return DBManager.inTransaction(conn -> {
            String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, tabelleName);
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next() && rs.getInt(1) > 0;
                }
            }
        });
    }

    /**
     * Counts joined production/lot rows whose Prod_ID has no usage row at all. Productions without
     * a lot drop out through the Los_ID IS NOT NULL filter. The count is per joined row, so one
     * production with two lot rows and no usage contributes 2.
     */
    public int zaehleFehlendeVerknuepfungen() throws SQLException {
        return DBManager.inTransaction(conn -> {
            String sql = """
                SELECT COUNT(*) as missing_count 
                FROM Tabelle_Produktion p
                LEFT JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID
                LEFT JOIN Tabelle_Einsatz e ON c.Prod_ID = e.Prod_ID
                WHERE c.Los_ID IS NOT NULL AND e.Prod_ID IS NULL
                """;
            try (PreparedStatement stmt = conn.prepareStatement(sql);
                 ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("missing_count");
                }
            }
            // Reached only if COUNT(*) yields no row, so callers always get a number.
            return 0;
        });
    }

    /**
     * Keeps the smallest Einsatz_ID of each (Prod_ID, Herkunft_ID) pair and deletes the rest. Rows
     * 4, 9 and 12 for pair (5, 2) leave only 4, and the method returns 2. Returns 0 without
     * touching the database when the table is missing.
     */
    public int bereinigeDoppelteEinsatzVerknuepfungen() throws SQLException {
        // Check if rückverfolgbarkeit table exists
        if (!tabelleExistiert("Tabelle_Einsatz")) {
            return 0;
        }

        return DBManager.inTransaction(conn -> {
            String sql = """
                DELETE FROM Tabelle_Einsatz
                WHERE Einsatz_ID NOT IN (
                  SELECT MIN(Einsatz_ID)
                  FROM Tabelle_Einsatz
                  GROUP BY Prod_ID, Herkunft_ID
                )
                """;
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                return stmt.executeUpdate();
            }
        });
    }

    /**
     * Each result row holds a category and the number of groups that contain duplicates, not the
     * number of surplus rows. Prod_ID 5 with three lot rows and Prod_ID 6 with two gives Anzahl 2.
     */
    public List<Map<String, Object>> findeDuplikate() throws SQLException {
        // Check if rückverfolgbarkeit table exists first
        boolean rueckverfolgbarkeitExists = tabelleExistiert("Tabelle_Einsatz");

        String checkDuplicatesSql;
        // The second UNION branch reads Tabelle_Einsatz, so it is only included when that table
        // exists. Otherwise the query would fail.
        if (rueckverfolgbarkeitExists) {
            checkDuplicatesSql = """
                SELECT 'Doppelte Los-Einträge' as Typ, COUNT(*) as Anzahl
                FROM (SELECT Prod_ID, COUNT(*) as cnt FROM Tabelle_Los
                GROUP BY Prod_ID HAVING COUNT(*) > 1) duplicates
                UNION ALL
                SELECT 'Doppelte Einsatz-Verknüpfungen' as Typ, COUNT(*) as Anzahl
                FROM (SELECT Prod_ID, Herkunft_ID, COUNT(*) as cnt FROM Tabelle_Einsatz
                GROUP BY Prod_ID, Herkunft_ID HAVING COUNT(*) > 1) duplicates
                """;
        } else {
            checkDuplicatesSql = """
                SELECT 'Doppelte Los-Einträge' as Typ, COUNT(*) as Anzahl
                FROM (SELECT Prod_ID, COUNT(*) as cnt FROM Tabelle_Los
                GROUP BY Prod_ID HAVING COUNT(*) > 1) duplicates
                """;
        }

        // The SQL string is chosen before the transaction so the lambda only captures an
        // effectively final value.
        return DBManager.inTransaction(conn -> {
            List<Map<String, Object>> result = new ArrayList<>();
            try (PreparedStatement stmt = conn.prepareStatement(checkDuplicatesSql);
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("Typ", rs.getString("Typ"));
                    row.put("Anzahl", rs.getInt("Anzahl"));
                    result.add(row);
                }
            }
            return result;
        });
    }

    /**
     * Returns the deleted-row counts keyed "Charge" and, only when Tabelle_Einsatz exists,
     * "Einsatz". Callers must therefore handle a missing "Einsatz" key.
     */
    public Map<String, Integer> bereinigeAlleDuplikate() throws SQLException {
        Map<String, Integer> result = new HashMap<>();

        // First cleanup duplicate Los-Einträge
        int deletedCharges = bereinigeDoppelteChargeEintraege();
        result.put("Charge", deletedCharges);

        // Then cleanup duplicate Einsatz-Verknüpfungen
        if (tabelleExistiert("Tabelle_Einsatz")) {
            // bereinigeDoppelteEinsatzVerknuepfungen checks table existence again and runs its
            // delete in its own inTransaction call, separate from the lot cleanup.
            int deletedEinsatz = bereinigeDoppelteEinsatzVerknuepfungen();
            result.put("Einsatz", deletedEinsatz);
        }

        return result;
    }

    /**
     * Numbers the lot rows of each Prod_ID by Erstellt_am and deletes every row ranked above 1,
     * keeping the earliest. Three rows for one Prod_ID get rn 1, 2 and 3, so two are deleted. The
     * inner select is wrapped in the derived table "ranked" because the window result can only be
     * filtered from an outer query.
     */
    public int bereinigeDoppelteChargeEintraege() throws SQLException {
        return DBManager.inTransaction(conn -> {
            String sql = "DELETE FROM Tabelle_Los WHERE Los_ID IN (SELECT Los_ID FROM (" +
                " SELECT Los_ID, ROW_NUMBER() OVER (PARTITION BY Prod_ID ORDER BY Erstellt_am) as rn " +
                " FROM Tabelle_Los) ranked WHERE rn > 1)";

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                return stmt.executeUpdate();
            }
        });
    }

    /**
     * Issues the same keep-smallest-Einsatz_ID delete as bereinigeDoppelteEinsatzVerknuepfungen
     * and returns its affected-row count. Returns 0 when the table is missing.
     */
    public int bereinigeDoppelteEinsatzVerknuepfungenBehalteErste() throws SQLException {
        // Check if rückverfolgbarkeit table exists first
        if (!tabelleExistiert("Tabelle_Einsatz")) {
            return 0;
        }

        return DBManager.inTransaction(conn -> {
            // Delete duplicates but keep the first entry (smallest Einsatz_ID)
            String deleteSql = """
                DELETE FROM Tabelle_Einsatz WHERE Einsatz_ID NOT IN (
                SELECT MIN(Einsatz_ID) FROM Tabelle_Einsatz 
                GROUP BY Prod_ID, Herkunft_ID
                )""";

            try (PreparedStatement stmt = conn.prepareStatement(deleteSql)) {
                return stmt.executeUpdate();
            }
        });
    }

    /**
     * Returns one labelled count per row in UNION ALL order. Three rows come back without
     * Tabelle_Einsatz and five with it.
     */
    public List<Map<String, Object>> holeStatistiken() throws SQLException {
        boolean rueckverfolgbarkeitExists = tabelleExistiert("Tabelle_Einsatz");

        String statsSql;
        if (rueckverfolgbarkeitExists) {
            statsSql = """
                SELECT 'Herkunftseinträge' as Tabelle, COUNT(*) as Anzahl FROM Tabelle_Herkunft
                UNION ALL
                SELECT 'Los-Einträge' as Tabelle, COUNT(*) as Anzahl FROM Tabelle_Los
                UNION ALL
                SELECT 'Produktionen mit Los' as Tabelle, COUNT(*) as Anzahl FROM Tabelle_Los
                UNION ALL
                SELECT 'Einsatz-Verknüpfungen' as Tabelle, COUNT(*) as Anzahl FROM Tabelle_Einsatz
                UNION ALL
                SELECT 'Verknüpfte Produktionen' as Tabelle, COUNT(DISTINCT p.Prod_ID) as Anzahl
                FROM Tabelle_Produktion p
                JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID
                JOIN Tabelle_Einsatz e ON e.Prod_ID = p.Prod_ID
                """;
        } else {
            statsSql = """
                SELECT 'Herkunftseinträge' as Tabelle, COUNT(*) as Anzahl FROM Tabelle_Herkunft
                UNION ALL
                SELECT 'Los-Einträge' as Tabelle, COUNT(*) as Anzahl FROM Tabelle_Los
                UNION ALL
                SELECT 'Produktionen mit Los' as Tabelle, COUNT(*) as Anzahl FROM Tabelle_Los
                """;
        }

        return DBManager.inTransaction(conn -> {
            List<Map<String, Object>> result = new ArrayList<>();
            try (PreparedStatement stmt = conn.prepareStatement(statsSql);
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("Tabelle", rs.getString("Tabelle"));
                    row.put("Anzahl", rs.getInt("Anzahl"));
                    result.add(row);
                }
            }
            return result;
        });
    }

    /**
     * A table name cannot be bound as a statement parameter, so the name returned by the validator
     * is concatenated into the DROP. Nothing is dropped, and no error is raised, when the table
     * does not exist.
     */
    public void loescheTabelleFallsVorhanden(String tabelleName) throws SQLException {
        String safeTableName = SqlIdentifierValidator.validateIdentifier(tabelleName, "Tabellenname");
        if (tabelleExistiert(safeTableName)) {
            DBManager.inTransaction(conn -> {
                String sql = "DROP TABLE " + safeTableName;
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.executeUpdate();
                }
                return null;
            });
        }
    }

    /**
     * Returns an empty list without querying when Tabelle_Einsatz is missing or the id is null or
     * blank. The trimmed id is bound against Tabelle_Einsatz.Prod_ID.
     */
    public List<Map<String, Object>> findeHerkunftFuerCharge(String chargeId) throws SQLException {
        if (!tabelleExistiert("Tabelle_Einsatz")) {
            return new ArrayList<>();
        }

        String cid = chargeId != null ? chargeId.trim() : "";
        if (cid.isEmpty()) {
            return new ArrayList<>();
        }

        List<Map<String, Object>> result = DBManager.inTransaction(conn -> {
            String sql = "SELECT h.Herkunftsart, h.Sorte, h.Menge_kg, h.Produktionsmethode " +
                "FROM Tabelle_Herkunft h " +
                "INNER JOIN Tabelle_Einsatz e ON h.Herkunft_ID = e.Herkunft_ID " +
                "WHERE e.Prod_ID = ? " +
                "ORDER BY h.Herkunft_ID";
            List<Map<String, Object>> rows = new ArrayList<>();
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, cid);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> herkunft = new HashMap<>();
                        herkunft.put("Herkunftsart", rs.getString("Herkunftsart"));
                        herkunft.put("Sorte", rs.getString("Sorte"));
                        // getDouble returns 0.0 for SQL NULL, so wasNull is checked to store null
                        // instead of an invented quantity of 0.
                        double mengeRaw = rs.getDouble("Menge_kg");
                        herkunft.put("Menge_kg", rs.wasNull() ? null : mengeRaw);
                        herkunft.put("Produktionsmethode", rs.getString("Produktionsmethode"));
                        rows.add(herkunft);
                    }
                }
            }
            return rows;
        });
        // Effektive Mengen je Herkunft über den HerkunftService ergänzen.
        new HerkunftService().ergaenzeEffektiveMengenKgFuerCharge(cid, result);
        return result;
    }

    /**
     * Builds one "?" per id, so [3, 8, 11] becomes "?, ?, ?" with ids bound at indexes 1 to 3. The
     * early return also prevents an empty "IN ()", which is invalid SQL. Ids with no production
     * row are absent from the map.
     */
    public Map<Long, TraceabilityComplianceData> loadComplianceDataByProdIds(List<Long> prodIds) throws SQLException {
        if (prodIds == null || prodIds.isEmpty()) {
            return java.util.Collections.emptyMap();
        }

        return DBManager.inTransaction(conn -> {
            String placeholders = prodIds.stream()
                .map(id -> "?")
                .collect(java.util.stream.Collectors.joining(", "));
            // The LEFT JOIN keeps productions without a lot, giving them a null Los_ID. The EXISTS
            // subquery turns any usage row for the lot's Prod_ID into 1 and otherwise 0.
            String sql = "SELECT p.Prod_ID, p.Produktionsdatum, c.Los_ID, "
                + "CASE WHEN EXISTS (SELECT 1 FROM Tabelle_Einsatz e WHERE e.Prod_ID = c.Prod_ID) THEN 1 ELSE 0 END AS HerkunftVorhanden "
                + "FROM Tabelle_Produktion p "
                + "LEFT JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID "
                + "WHERE p.Prod_ID IN (" + placeholders + ")";

            Map<Long, TraceabilityComplianceData> result = new HashMap<>();
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                for (int i = 0; i < prodIds.size(); i++) {
                    stmt.setLong(i + 1, prodIds.get(i));
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        long prodId = rs.getLong("Prod_ID");
                        Timestamp produktionsdatum = rs.getTimestamp("Produktionsdatum");
                        String chargeId = rs.getString("Los_ID");
                        boolean hasOrigin = rs.getInt("HerkunftVorhanden") == 1;
                        // Keyed by Prod_ID with put, so if a production has several lot rows, the
                        // last one read replaces the earlier ones.
                        result.put(prodId, new TraceabilityComplianceData(chargeId, produktionsdatum, hasOrigin));
                    }
                }
            }
            return result;
        });
    }

    /**
     * Checks run in a fixed order and the first failure is returned as text. A null result means
     * the data passes. config is dereferenced whenever data is non-null. With only
     * requireOriginData set and chargeId "  ", the trimmed id is empty and the result is
     * "Compliance: Herkunftsdaten fehlen (keine Charge-ID)".
     */
    public String buildComplianceBlockReason(TraceabilityComplianceData data, TraceabilityComplianceConfig config) {
        if (data == null) {
            return "Konformitätsdaten nicht verfügbar";
        }

        String chargeId = data.chargeId() != null ? data.chargeId().trim() : "";
        if (config.requireChargeId()) {
            if (chargeId.isEmpty()) {
                return "Compliance: Charge-ID fehlt";
            }
            if (!LosManager.isValidChargeId(chargeId)) {
                return "Compliance: Charge-ID ungültig (" + chargeId + ")";
            }
        }

        if (config.requireProductionDate() && data.produktionsdatum() == null) {
            return "Compliance: Produktionsdatum fehlt";
        }

        if (config.requireOriginData()) {
            if (chargeId.isEmpty()) {
                return "Compliance: Herkunftsdaten fehlen (keine Charge-ID)";
            }
            if (!data.hasOriginData()) {
                return "Compliance: Herkunftsdaten fehlen";
            }
        }

        return null;
    }

    /**
     * Freigabe von Produktionen anhand von Statuschecks und optionaler Compliance-Prüfung.
     */
    public TraceabilityFreigabeResult freigebeProduktionenMitCompliance(List<Long> prodIds,
                                                                        TraceabilityComplianceConfig complianceConfig,
                                                                        String userId,
                                                                        LogCallback logCallback) throws SQLException {
        // Null or empty input yields a result with zero released ids, without any database access.
        if (prodIds == null || prodIds.isEmpty()) {
            return new TraceabilityFreigabeResult(0, java.util.Collections.emptyList(), java.util.Collections.emptyList());
        }

        List<String> nichtFreigebar = new ArrayList<>();
        List<Long> freigebbareProdIds = new ArrayList<>();

        // Statusdaten für alle Produktionen in einer Abfrage holen
        Map<Long, Map<String, Object>> statusByProdId = DBManager.inTransaction(conn -> {
            // One placeholder per id, bound in list order from index 1, so all statuses come from
            // a single query. The LEFT JOINs keep productions with no order or main order, giving
            // them null ids and statuses.
            String placeholders = prodIds.stream().map(id -> "?").collect(java.util.stream.Collectors.joining(", "));
            String sql = "SELECT p.Prod_ID, p.Auftrag_ID, a.Status AS AuftragStatus, h.Status AS HauptauftragStatus "
                    + "FROM Tabelle_Produktion p "
                    + "LEFT JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID "
                    + "LEFT JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID "
                    + "WHERE p.Prod_ID IN (" + placeholders + ")";
            Map<Long, Map<String, Object>> result = new HashMap<>();
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                for (int i = 0; i < prodIds.size(); i++) {
                    stmt.setLong(i + 1, prodIds.get(i));
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> row = new HashMap<>();
                        // getObject is used so a missing Auftrag_ID stays null. getInt would turn
                        // it into 0.
                        row.put("Auftrag_ID", rs.getObject("Auftrag_ID"));
                        row.put("AuftragStatus", rs.getString("AuftragStatus"));
                        row.put("HauptauftragStatus", rs.getString("HauptauftragStatus"));
                        result.put(rs.getLong("Prod_ID"), row);
                    }
                }
            }
            return result;
        });

        // Compliance data is only loaded when enabled. complianceConfig itself must be non-null
        // because enabled() is called unconditionally.
        Map<Long, TraceabilityComplianceData> complianceByProdId = complianceConfig.enabled()
            ? loadComplianceDataByProdIds(prodIds)
            : java.util.Collections.emptyMap();

        // Iterates the caller's list, not the query result, so every requested id ends up either
        // releasable or in nichtFreigebar with a reason. The checks run in order: not found, no
        // order, order status, main order status, compliance. The first failure wins.
        for (Long prodId : prodIds) {
            Map<String, Object> row = statusByProdId.get(prodId);
            if (row == null) {
                nichtFreigebar.add("Produktion " + prodId + " (nicht gefunden)");
                continue;
            }

            Object auftragIdObj = row.get("Auftrag_ID");
            if (auftragIdObj == null) {
                // Produktionen ohne Auftragsverknüpfung dürfen nicht freigegeben werden.
                nichtFreigebar.add("Produktion " + prodId + " (keine Auftrag-ID)");
                continue;
            }

            String auftragStatus = (String) row.get("AuftragStatus");
            if (!AuftragStatus.istProduktionFertig(auftragStatus)) {
                // A null or blank status is reported as "unbekannt" so the message always carries
                // a status text.
                String statusText = auftragStatus != null && !auftragStatus.trim().isEmpty()
                    ? auftragStatus.trim()
                    : "unbekannt";
                nichtFreigebar.add("Produktion " + prodId + " (Auftragstatus: " + statusText + ")");
                continue;
            }

            String hauptauftragStatus = (String) row.get("HauptauftragStatus");
            // Nur wenn ein Hauptauftragstatus vorhanden ist, darf er blockieren.
            // Fehlende Hauptauftrag-Verknüpfung gilt als freigegeben.
            if (hauptauftragStatus != null && !hauptauftragStatus.trim().isEmpty()
                && !AuftragStatus.istProduktionFertig(hauptauftragStatus)) {
                nichtFreigebar.add("Produktion " + prodId + " (Hauptauftragstatus: "
                    + hauptauftragStatus.trim() + ")");
                continue;
            }

            if (complianceConfig.enabled()) {
                // A null value from the map, meaning the production had no compliance row, yields
                // the "Konformitätsdaten nicht verfügbar" reason.
                String complianceReason = buildComplianceBlockReason(complianceByProdId.get(prodId), complianceConfig);
                if (complianceReason != null) {
                    nichtFreigebar.add("Produktion " + prodId + " (" + complianceReason + ")");
                    if (logCallback != null) {
                        logCallback.log("Freigabe gesperrt für Produktion " + prodId + ": " + complianceReason);
                    }
                    try {
                        TraceabilityComplianceData cd = complianceByProdId.get(prodId);
                        // The audit entry uses the charge id only when compliance data exists for
                        // this production, otherwise null.
                        LegalComplianceManager.addAuditEntry(
                            "RELEASE_BLOCKED_COMPLIANCE",
                            cd != null ? cd.chargeId() : null,
                            userId,
                            "Freigabe blockiert für Produktion " + prodId + ": " + complianceReason,
                            "EU-Verordnung (EG) 178/2002 Art. 18 - Rückverfolgbarkeit"
                        );
                    } catch (Exception ignored) {
                        // Audit-Logging darf Freigabe nicht blockieren
                    }
                    continue;
                }
            }

            freigebbareProdIds.add(prodId);
        }

        // Starts as an immutable empty list, so the result carries no warnings when nothing was
        // releasable.
        List<String> mhdWarnungen = java.util.List.of();
        if (!freigebbareProdIds.isEmpty()) {
            ProduktionsfreigabeService freigabeService = new ProduktionsfreigabeService();
            // All passing ids are released in one bulk call with the same user and note. The
            // returned warning texts are kept for the result.
            mhdWarnungen = freigabeService.freigebenBulk(freigebbareProdIds, userId, "Produktion freigegeben");
            // MHD-Warnungen an den Log-Callback weitergeben
            if (logCallback != null) {
                for (String w : mhdWarnungen) {
                    logCallback.log(w);
                }
            }
        }

        // The released count equals the size of the id list passed to the bulk release.
        return new TraceabilityFreigabeResult(freigebbareProdIds.size(), freigebbareProdIds, nichtFreigebar, mhdWarnungen);
    }

    /**
     * Returns only one origin row, even when several are linked, or null when the production has
     * none. The IS NOT NULL filter on h.Herkunft_ID drops productions whose LEFT JOINs found no
     * origin.
     */
    public Map<String, Object> findeHerkunftFuerProduktion(int prodId) throws SQLException {
        return DBManager.inTransaction(conn -> {
            String sql = "SELECT h.Herkunftsart, h.Sorte, h.Menge_kg, h.Produktionsmethode, h.Parzelle " +
                "FROM Tabelle_Produktion p " +
                "LEFT JOIN Tabelle_Einsatz e ON e.Prod_ID = p.Prod_ID " +
                "LEFT JOIN Tabelle_Herkunft h ON e.Herkunft_ID = h.Herkunft_ID " +
                "WHERE p.Prod_ID = ? AND h.Herkunft_ID IS NOT NULL LIMIT 1";

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setInt(1, prodId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        Map<String, Object> herkunft = new HashMap<>();
                        herkunft.put("Herkunftsart", rs.getString("Herkunftsart"));
                        herkunft.put("Sorte", rs.getString("Sorte"));
                        // As above, wasNull keeps a NULL quantity as null rather than 0.0.
                        double mengeRaw = rs.getDouble("Menge_kg");
                        herkunft.put("Menge_kg", rs.wasNull() ? null : mengeRaw);
                        herkunft.put("Produktionsmethode", rs.getString("Produktionsmethode"));
                        herkunft.put("Parzelle", rs.getString("Parzelle"));
                        return herkunft;
                    }
                }
            }
            return null;
        });
    }

    /**
     * Single-method interface, so callers can pass a lambda or method reference.
     * freigebeProduktionenMitCompliance accepts null and then skips logging.
     */
    @FunctionalInterface
    public interface LogCallback {
        void log(String message);
    }
}
