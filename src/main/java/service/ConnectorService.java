/*
 * Pulls online signups from the admin API into the local Tabelle_Online_Signup table and pushes
 * local per-day capacities back to the server. A signup import first resolves a start date, either
 * full or incremental with an overlap, and then fetches the list. Inside one transaction it
 * inserts unseen records and raises the day's Registered_Kg. It then asks the server to mark
 * records whose status is CONFIRMED, RECEIVED or missing as IMPORTED, commits, and stores today as
 * the next incremental anchor. The capacity sync reads qualifying Tabelle_Online_Capacity rows,
 * sends each day separately and stamps Last_Sync_At after each day the server accepted. Both flows
 * use one AdminApiService instance, whose last request error is read right after a failed fetch.
 */
package service;

import core.AdminApiConfig;
import core.DBManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import util.LogManager;

/**
 * Service für die Synchronisierung mit dem Server über die Admin-API.
 * 
 * Funktionen:
 * - Importiere Online-Anmeldungen vom Server
 * - Synchronisiere lokale Kapazitäten mit dem Server
 */
public class ConnectorService {
    /**
     * Both flows log their timing lines, prefixed with [TIMING], through this shared logger.
     */
    private static final LogManager logger = LogManager.getInstance();

    /** Voll-Sync: frühester Kalendertag für Anmeldungen. */
    private static final String SIGNUP_FULL_SYNC_FROM_DATE = "1900-01-01";

    /** Properties-Key: zuletzt gespeichertes Import-Datum (yyyy-MM-dd). */
    private static final String SIGNUP_LAST_IMPORT_DATE_KEY = "admin.api.signups.last.import.date";

    /** Überlappungstage beim inkrementellen Import. */
    private static final int SIGNUP_INCREMENTAL_OVERLAP_DAYS = 3;
    
    /**
     * Created once per ConnectorService. The import reads getLastRequestException from this same
     * instance directly after getSignups, so the cause reported for a failed fetch is whatever
     * this instance recorded for that request.
     */
    private final AdminApiService adminApiService;
    
    /**
     * Ergebnis eines Signup-Imports inkl. der rohen Server-Daten.
     */
    public static final class SignupImportResult {
        /**
         * Counts only the signups inserted locally in this run. Records skipped as duplicates,
         * records without an id and failed inserts are not included.
         */
        private final int importedCount;
        private final List<Map<String, Object>> fetchedSignups;
        private final String fromDate;
        private final boolean fetchSucceeded;
        private final Throwable failureCause;

        /**
         * Short form for results without a failure cause. It is used for the blank-key,
         * empty-response and successful-commit paths.
         */
        SignupImportResult(int importedCount, List<Map<String, Object>> fetchedSignups,
                String fromDate, boolean fetchSucceeded) {
            this(importedCount, fetchedSignups, fromDate, fetchSucceeded, null);
        }

        SignupImportResult(int importedCount, List<Map<String, Object>> fetchedSignups,
                String fromDate, boolean fetchSucceeded, Throwable failureCause) {
            this.importedCount = importedCount;
            // A null list is replaced by an empty one, so getFetchedSignups never returns null,
            // even after a failed fetch.
            this.fetchedSignups = fetchedSignups != null ? fetchedSignups : new ArrayList<>();
            this.fromDate = fromDate;
            this.fetchSucceeded = fetchSucceeded;
            this.failureCause = failureCause;
        }
        
        public int getImportedCount() {
            return importedCount;
        }
        
        /**
         * Abgerufene Server-Anmeldungen. Leer, wenn der Server im abgerufenen Zeitraum keine Einträge
         * liefert oder der Abruf fehlgeschlagen ist.
         */
        public List<Map<String, Object>> getFetchedSignups() {
            return fetchedSignups;
        }
        
        /** Von-Datum des Abrufs (yyyy-MM-dd) oder {@code null}, wenn kein API-Key angegeben war. */
        public String getFromDate() {
            return fromDate;
        }
        
        /** {@code true}, wenn die Server-Anmeldungen vollständig abgerufen werden konnten. */
        public boolean isFetchSucceeded() {
            return fetchSucceeded;
        }

        /** Ursache bei {@link #isFetchSucceeded()} == {@code false}, sonst {@code null}. */
        public Throwable getFailureCause() {
            return failureCause;
        }
    }

    /**
     * Each service builds its own AdminApiService instance; nothing is injected.
     */
    public ConnectorService() {
        this.adminApiService = new AdminApiService();
    }
    
    /**
     * Importiert Online-Anmeldungen vom Server (Voll-Sync) und speichert sie in der lokalen Datenbank.
     * Nur Status CONFIRMED/RECEIVED werden danach auf dem Server als IMPORTED markiert;
     * Status CANCELLED wird lokal nur übernommen (kein Kapazitäts-Increment, kein Batch-IMPORTED auf dem Server).
     * 
     * @param apiKey API-Key für Authentifizierung
     * @return Anzahl der erfolgreich importierten neuen Anmeldungen
     */
    public int importOnlineSignups(String apiKey) {
        // Defaults to a full sync from the earliest calendar day, so every server signup is
        // fetched and duplicates are filtered locally.
        return importOnlineSignups(apiKey, true);
    }

    /**
     * Importiert Online-Anmeldungen.
     *
     * @param apiKey   API-Key für Authentifizierung
     * @param fullSync {@code true}: voller Import ab Kalenderbeginn.
     *                 {@code false}: inkrementeller Import ab (letzter Import − Überlappung).
     * @return Anzahl neu importierter Datensätze
     */
    public int importOnlineSignups(String apiKey, boolean fullSync) {
        // Only the count survives. A failed fetch and an empty response both yield 0, so callers
        // that must tell them apart use importOnlineSignupsDetailed.
        return importOnlineSignupsDetailed(apiKey, fullSync).getImportedCount();
    }

    /**
     * Importiert Online-Anmeldungen und liefert den vollständigen Import-Status inkl. abgerufener
     * Server-Datensätze.
     */
    public SignupImportResult importOnlineSignupsDetailed(String apiKey, boolean fullSync) {
        // A missing or blank key returns at once with a null from-date. The server is not
        // contacted and the stored anchor is not touched.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            logger.logWarning("ConnectorService: Kein API-Key angegeben");
            return new SignupImportResult(0, null, null, false);
        }

        long importTotalStart = System.currentTimeMillis();
        String importStartTimestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        logger.logInfo("[TIMING] ===== IMPORT GESTARTET um " + importStartTimestamp + " =====");

        // Resolved outside the try so that every later result, including the error result, can
        // report the window that was requested.
        String fromDate = resolveSignupFromDate(fullSync);

        try {
            // Schritt 1: Online-Anmeldungen vom Server abrufen
            long fetchStart = System.currentTimeMillis();
            // The code below treats a null list as a failed request and an empty list as a
            // successful fetch with nothing new. The other two arguments are passed as null.
            List<Map<String, Object>> signups = adminApiService.getSignups(apiKey, fromDate, null, null);
            long fetchDuration = System.currentTimeMillis() - fetchStart;
            logger.logInfo("[TIMING] ConnectorService: Anmeldungen vom Server abrufen (" + (fullSync ? "voll" : "inkrementell ab " + fromDate) + "): " + fetchDuration + "ms" +
                (signups != null ? " (" + signups.size() + " Datensätze)" : " (null)"));
            // The anchor for the next incremental run is stored only once the server answered
            // with an empty list or the local commit went through. A failed fetch, insert or
            // commit leaves it unchanged, so the next incremental run fetches the same days again.
            if (signups != null && signups.isEmpty()) {
                persistLastSignupImportDate();
            }

            if (signups == null || signups.isEmpty()) {
                long totalDuration = System.currentTimeMillis() - importTotalStart;
                // On the failure path the cause comes from the API service rather than from an
                // exception, because this code treats a null list as the failure signal.
                if (signups == null) {
                    Throwable cause = adminApiService.getLastRequestException();
                    logger.logInfo("[TIMING] ConnectorService: Abruf fehlgeschlagen | GESAMT: " + totalDuration + "ms");
                    logger.logWarning("ConnectorService: Anmeldungen konnten nicht vom Server geladen werden"
                            + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""));
                    return new SignupImportResult(0, null, fromDate, false, cause);
                }
                logger.logInfo("[TIMING] ConnectorService: Keine neuen Anmeldungen | GESAMT: " + totalDuration + "ms");
                logger.logInfo("ConnectorService: Keine neuen Anmeldungen zum Importieren");
                return new SignupImportResult(0, signups, fromDate, true);
            }
            
            int importedCount = 0;
            long dbStart = System.currentTimeMillis();
            // The connection is opened only when there is something to process. Try-with-resources
            // closes it after the commit or the rollback.
            try (Connection conn = DBManager.getConnection()) {
                long dbConnDuration = System.currentTimeMillis() - dbStart;
                logger.logInfo("[TIMING] ConnectorService: DB-Verbindung herstellen: " + dbConnDuration + "ms");
                
                // Disables auto-commit so that all inserts and Registered_Kg changes of this run
                // become visible together at the commit below, or are discarded together by the
                // rollback.
                conn.setAutoCommit(false);
                
                try {
                    // Sammle erfolgreich importierte IDs für Batch-Update
                    List<Long> signupIdsToUpdate = new ArrayList<>();
                    int skippedAlreadyImported = 0;
                    int skippedNoId = 0;
                    
                    // Records are handled in server order. A record inserted earlier in the same
                    // run is found by the duplicate check, because that check runs on the same
                    // connection and transaction.
                    for (int i = 0; i < signups.size(); i++) {
                        Map<String, Object> signup = signups.get(i);
                        long recordStart = System.currentTimeMillis();
                        
                        // A missing or non-numeric id skips the record, counted only in
                        // skippedNoId. Such records are neither stored locally nor marked on the
                        // server.
                        Long serverSignupId = getLongValue(signup.get("id"));
                        if (serverSignupId == null) {
                            skippedNoId++;
                            continue;
                        }
                        
                        // Prüfe, ob bereits importiert
                        long checkStart = System.currentTimeMillis();
                        boolean alreadyImported = isSignupAlreadyImported(conn, serverSignupId);
                        long checkDuration = System.currentTimeMillis() - checkStart;
                        
                        if (alreadyImported) {
                            skippedAlreadyImported++;
                            continue;
                        }
                        
                        // Erstelle lokale Anmeldung
                        long insertStart = System.currentTimeMillis();
                        // A null local id means the day was blank or no row or key came back; the
                        // record is logged as failed and the run continues. A malformed dayDate
                        // instead throws and rolls back the whole run.
                        Long localId = insertOnlineSignup(conn, signup, serverSignupId);
                        long insertDuration = System.currentTimeMillis() - insertStart;
                        
                        // Only successful inserts reach the server mark and the capacity change.
                        // For example, a CANCELED record is stored as CANCELLED but is neither
                        // marked IMPORTED nor added to Registered_Kg.
                        if (localId != null) {
                            importedCount++;
                            // Sammle ID für Batch-Status-Update (Status auf Server IMPORTED)
                            if (shouldBatchMarkImportedOnServerAfterInsert(signup.get("status"))) {
                                signupIdsToUpdate.add(serverSignupId);
                            }
                            // Aktualisiere lokale Kapazität (Registered_Kg)
                            long capacityUpdateStart = System.currentTimeMillis();
                            // The capacity is adjusted in the same transaction, so a later failure
                            // also rolls back the added kilograms.
                            if (shouldAdjustLocalCapacityKgForImportedSignup(signup.get("status"))) {
                                updateLocalCapacityRegisteredKg(conn, signup);
                            }
                            long capacityUpdateDuration = System.currentTimeMillis() - capacityUpdateStart;
                            long recordDuration = System.currentTimeMillis() - recordStart;
                            logger.logInfo("[TIMING] ConnectorService: Datensatz " + (i+1) + "/" + signups.size() + 
                                " (ID=" + serverSignupId + ") - Importiert! " +
                                "Check: " + checkDuration + "ms, Insert: " + insertDuration + "ms, " +
                                "Kapazität-Update: " + capacityUpdateDuration + "ms | " +
                                "Datensatz-Gesamt: " + recordDuration + "ms");
                        } else {
                            long recordDuration = System.currentTimeMillis() - recordStart;
                            logger.logWarning("[TIMING] ConnectorService: Datensatz " + (i+1) + "/" + signups.size() + 
                                " (ID=" + serverSignupId + ") - Insert fehlgeschlagen! " +
                                "Check: " + checkDuration + "ms, Insert: " + insertDuration + "ms | " +
                                "Datensatz-Gesamt: " + recordDuration + "ms");
                        }
                    }
                    
                    logger.logInfo("[TIMING] ConnectorService: Lokale DB-Verarbeitung abgeschlossen - " +
                        importedCount + " importiert, " + skippedAlreadyImported + " bereits vorhanden, " + skippedNoId + " ohne ID");
                    
                    // Schritt 2: Batch-Update Status auf IMPORTED auf dem Server
                    if (!signupIdsToUpdate.isEmpty()) {
                        // The server call happens before the local commit.
                        // batchUpdateSignupStatusOnServer catches its own exceptions, so a server
                        // error does not stop the commit.
                        long batchStart = System.currentTimeMillis();
                        batchUpdateSignupStatusOnServer(apiKey, signupIdsToUpdate);
                        long batchDuration = System.currentTimeMillis() - batchStart;
                        logger.logInfo("[TIMING] ConnectorService: Batch-Status-Update auf Server (" + signupIdsToUpdate.size() + " IDs): " + batchDuration + "ms");
                    }
                    
                    // Schritt 3: Commit
                    long commitStart = System.currentTimeMillis();
                    // If the commit throws, the catch below rolls back, and the outer catch
                    // reports a failed result with an imported count of 0.
                    conn.commit();
                    long commitDuration = System.currentTimeMillis() - commitStart;
                    logger.logInfo("[TIMING] ConnectorService: DB-Commit: " + commitDuration + "ms");
                    persistLastSignupImportDate();
                    
                    long totalDuration = System.currentTimeMillis() - importTotalStart;
                    // The average divides the whole run time, fetch included, by the imported
                    // count using integer division. For example, 950 ms for 3 imported records
                    // logs 316ms per record.
                    logger.logInfo("[TIMING] ===== IMPORT ABGESCHLOSSEN: " + importedCount + " Datensätze in " + 
                        totalDuration + "ms (" + (importedCount > 0 ? (totalDuration / importedCount) + "ms pro Datensatz" : "keine importiert") + ") =====");
                    logger.logInfo("ConnectorService: " + importedCount + " Anmeldungen erfolgreich importiert");
                    return new SignupImportResult(importedCount, signups, fromDate, true);
                    
                } catch (Exception e) {
                    // The rollback discards every insert and Registered_Kg change of this run. The
                    // exception is rethrown so the outer catch builds the failure result.
                    conn.rollback();
                    long totalDuration = System.currentTimeMillis() - importTotalStart;
                    logger.logError("[TIMING] ConnectorService: Fehler beim Import nach " + totalDuration + "ms - Rollback durchgeführt", e);
                    throw e;
                }
            }
            
        } catch (Exception e) {
            long totalDuration = System.currentTimeMillis() - importTotalStart;
            logger.logError("[TIMING] ConnectorService: Fehler beim Abrufen von Online-Anmeldungen nach " + totalDuration + "ms", e);
            // Any exception thrown in the try ends here: imported count 0, an empty fetched list,
            // the requested fromDate, and the anchor left as it was.
            return new SignupImportResult(0, null, fromDate, false, e);
        }
    }
    
    /**
     * Synchronisiert lokale Kapazitäten mit dem Server.
     * 
     * @param apiKey API-Key für Authentifizierung
     * @return Anzahl der synchronisierten Kapazitäten
     */
    public int syncCapacitiesToServer(String apiKey) {
        // Same blank-key guard as the import; nothing is read from the database in that case.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            logger.logWarning("ConnectorService: Kein API-Key angegeben");
            return 0;
        }
        
        long syncTotalStart = System.currentTimeMillis();
        String syncStartTimestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        logger.logInfo("[TIMING] ===== CAPACITY-SYNC GESTARTET um " + syncStartTimestamp + " =====");
        
        try {
            // Schritt 1: Lokale Kapazitäten laden
            long loadStart = System.currentTimeMillis();
            // Loaded on a separate connection that is closed before any server call is made.
            List<Map<String, Object>> localCapacities = loadLocalCapacities();
            long loadDuration = System.currentTimeMillis() - loadStart;
            logger.logInfo("[TIMING] ConnectorService: Lokale Kapazitäten laden: " + loadDuration + "ms" +
                (localCapacities != null ? " (" + localCapacities.size() + " Datensätze)" : " (null)"));
            
            // An empty result returns 0, the same value the catch below returns on failure.
            if (localCapacities == null || localCapacities.isEmpty()) {
                long totalDuration = System.currentTimeMillis() - syncTotalStart;
                logger.logInfo("[TIMING] ConnectorService: Keine Kapazitäten zum Synchronisieren | GESAMT: " + totalDuration + "ms");
                logger.logInfo("ConnectorService: Keine lokalen Kapazitäten zum Synchronisieren");
                return 0;
            }
            
            int syncedCount = 0;
            int skippedCount = 0;
            
            // Schritt 2: Kapazitäten auf Server synchronisieren
            for (int i = 0; i < localCapacities.size(); i++) {
                // Each day is sent on its own. There is no batch call and no transaction spanning
                // the days.
                Map<String, Object> capacity = localCapacities.get(i);
                long recordStart = System.currentTimeMillis();
                
                // Loader rows always carry a numeric maxKg, because SQL NULL reads as 0.0. So here
                // only a row with a NULL Day_Date, which has no dayDate key, is skipped.
                String dayDate = (String) capacity.get("dayDate");
                Double maxKg = getDoubleValue(capacity.get("maxKg"));
                Double reservedLocalKg = getDoubleValue(capacity.get("reservedLocalKg"));
                String status = (String) capacity.get("status");
                
                if (dayDate == null || maxKg == null) {
                    skippedCount++;
                    continue;
                }
                
                // Kapazität auf Server erstellen/aktualisieren
                long apiStart = System.currentTimeMillis();
                // reservedLocalKg and status are passed as read, so days with status DELETED or a
                // null status are sent as well.
                Map<String, Object> result = adminApiService.createOrUpdateCapacity(
                    dayDate, maxKg, reservedLocalKg, status, apiKey);
                long apiDuration = System.currentTimeMillis() - apiStart;
                
                // A null response counts as a failed day and leaves Last_Sync_At untouched for
                // that day.
                if (result != null) {
                    syncedCount++;
                    // Aktualisiere Sync-Zeitstempel in lokaler Datenbank
                    long dbUpdateStart = System.currentTimeMillis();
                    // The stamp is written on its own connection for each day, right after the
                    // server accepted it. A database error there is only logged, and the day still
                    // counts as synced.
                    updateLocalCapacitySyncTime(dayDate);
                    long dbUpdateDuration = System.currentTimeMillis() - dbUpdateStart;
                    long recordDuration = System.currentTimeMillis() - recordStart;
                    logger.logInfo("[TIMING] ConnectorService: Kapazität " + (i+1) + "/" + localCapacities.size() + 
                        " (" + dayDate + ") - Sync erfolgreich! " +
                        "API: " + apiDuration + "ms, DB-Update: " + dbUpdateDuration + "ms | " +
                        "Datensatz-Gesamt: " + recordDuration + "ms");
                } else {
                    long recordDuration = System.currentTimeMillis() - recordStart;
                    logger.logWarning("[TIMING] ConnectorService: Kapazität " + (i+1) + "/" + localCapacities.size() + 
                        " (" + dayDate + ") - Sync fehlgeschlagen! " +
                        "API: " + apiDuration + "ms | " +
                        "Datensatz-Gesamt: " + recordDuration + "ms");
                }
            }
            
            // The average per synced day uses integer division over the whole run time, so skipped
            // and failed days also raise it.
            long totalDuration = System.currentTimeMillis() - syncTotalStart;
            logger.logInfo("[TIMING] ===== CAPACITY-SYNC ABGESCHLOSSEN: " + syncedCount + " synchronisiert, " + 
                skippedCount + " übersprungen in " + totalDuration + "ms (" + 
                (syncedCount > 0 ? (totalDuration / syncedCount) + "ms pro Datensatz" : "keine synchronisiert") + ") =====");
            logger.logInfo("ConnectorService: " + syncedCount + " Kapazitäten erfolgreich synchronisiert");
            return syncedCount;
            
        } catch (Exception e) {
            // An exception aborts the remaining days and returns 0, even when some days were
            // already sent and stamped.
            long totalDuration = System.currentTimeMillis() - syncTotalStart;
            logger.logError("[TIMING] ConnectorService: Fehler beim Synchronisieren nach " + totalDuration + "ms", e);
            return 0;
        }
    }
    
    /** Überlappungsfenster beim inkrementellen Abruf, am letzten Import verankert. */
    private String resolveSignupFromDate(boolean fullSync) {
        // A full sync ignores the stored anchor.
        if (fullSync) {
            return SIGNUP_FULL_SYNC_FROM_DATE;
        }
        // With no stored anchor, as on a first run, the method also falls back to a full sync.
        String last = AdminApiConfig.getAdminApiValue(SIGNUP_LAST_IMPORT_DATE_KEY);
        if (last == null || last.trim().isEmpty()) {
            return SIGNUP_FULL_SYNC_FROM_DATE;
        }
        try {
            // Expects the yyyy-MM-dd text written by persistLastSignupImportDate. Any other form
            // lands in the catch and means a full sync.
            LocalDate anchor = LocalDate.parse(last.trim());
            LocalDate today = LocalDate.now();
            // An anchor after today is clamped to today, so the window never starts later than
            // three days before today.
            if (anchor.isAfter(today)) {
                anchor = today;
            }
            // The window starts three days before the anchor. An import saved on day D fetches
            // from D minus 3 next time; the overlap records are refetched, and the duplicate check
            // skips them.
            return anchor.minusDays(SIGNUP_INCREMENTAL_OVERLAP_DAYS)
                    .format(DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (Exception e) {
            // A parse error is logged and answered with a full sync, not thrown.
            logger.logWarning("ConnectorService: Ungültiges letztes Import-Datum '"
                    + last + "' - verwende Voll-Sync");
            return SIGNUP_FULL_SYNC_FROM_DATE;
        }
    }

    /**
     * Stores today's ISO date under the anchor key and saves the configuration. Failures are only
     * logged and never change the import result.
     */
    private void persistLastSignupImportDate() {
        try {
            AdminApiConfig.setAdminApiValue(SIGNUP_LAST_IMPORT_DATE_KEY,
                    LocalDate.now().toString());
            AdminApiConfig.saveAdminApiConfig();
        } catch (Exception e) {
            logger.logWarning("ConnectorService: Konnte letztes Signup-Import-Datum nicht speichern: "
                    + e.getMessage());
        }
    }

    /**
     * Prüft, ob eine Anmeldung bereits importiert wurde.
     * 
     * @param conn Datenbankverbindung
     * @param serverSignupId Server-ID der Anmeldung
     * @return true, wenn bereits importiert
     * @throws SQLException bei Datenbankfehler
     */
    private boolean isSignupAlreadyImported(Connection conn, Long serverSignupId) throws SQLException {
        // Any existing row with this server id counts, regardless of its local status.
        String sql = "SELECT COUNT(*) FROM Tabelle_Online_Signup WHERE Server_Signup_ID = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, serverSignupId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // COUNT(*) yields one row, so the false fallback below is reached only if none
                    // comes back.
                    return rs.getInt(1) > 0;
                }
            }
        }
        return false;
    }
    
    /**
     * Bildet den API-Status auf den lokalen Status ab: CANCELED wird zu CANCELLED,
     * bekannte Status bleiben erhalten, fehlende oder unbekannte werden zu CONFIRMED.
     */
    private static String mapApiSignupStatusToLocalDb(Object statusObj) {
        // Examples: null gives CONFIRMED, " canceled" gives CANCELLED, "received" gives RECEIVED,
        // and "PENDING" gives CONFIRMED.
        if (statusObj == null) return "CONFIRMED";
        // Upper-casing with Locale.ROOT keeps the comparison independent of the default locale,
        // such as Turkish dotted i rules.
        String s = statusObj.toString().trim().toUpperCase(Locale.ROOT);
        if ("CANCELED".equals(s)) {
            s = "CANCELLED";
        }
        // Known values pass through unchanged after normalisation. RECEIVED has its own branch
        // with the same effect.
        switch (s) {
            case "CONFIRMED":
            case "IMPORTED":
            case "CANCELLED":
                return s;
            case "RECEIVED":
                return s;
            default:
                return "CONFIRMED";
        }
    }

    /** Batch-Update auf IMPORTED am Server nur für CONFIRMED/RECEIVED oder fehlenden Status. */
    private static boolean shouldBatchMarkImportedOnServerAfterInsert(Object statusObj) {
        // A missing status is marked, matching the mapper, which stores it as CONFIRMED.
        if (statusObj == null) return true;
        String s = statusObj.toString().trim().toUpperCase(Locale.ROOT);
        if ("CANCELED".equals(s)) {
            s = "CANCELLED";
        }
        // IMPORTED, CANCELLED and unknown values are not marked. For example, "PENDING" is stored
        // as CONFIRMED by the mapper but is not sent in the batch.
        return "CONFIRMED".equals(s) || "RECEIVED".equals(s);
    }

    /** Registered_Kg nicht bei server-seitigem CANCELLED anpassen. */
    private static boolean shouldAdjustLocalCapacityKgForImportedSignup(Object statusObj) {
        // A missing status is treated like a booking and adds its kilograms.
        if (statusObj == null) return true;
        String s = statusObj.toString().trim().toUpperCase(Locale.ROOT);
        if ("CANCELED".equals(s)) {
            s = "CANCELLED";
        }
        // Only CANCELLED or CANCELED is excluded; IMPORTED and unknown values still add to
        // Registered_Kg.
        return !"CANCELLED".equals(s);
    }

    /**
     * Erstellt eine neue lokale Anmeldung in der Datenbank.
     */
    private Long insertOnlineSignup(Connection conn, Map<String, Object> signup, Long serverSignupId) throws SQLException {
        // Ten placeholders are filled in order. Imported_At holds the local import time and
        // Server_Created_At the server's creation time.
        String sql = """
            INSERT INTO Tabelle_Online_Signup (
                Server_Signup_ID, Day_Date, Amount_Kg, Customer_Name, Phone, Email, Note,
                Status, Server_Created_At, Imported_At
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

        // Requests generated keys so the new local id can be returned; the caller only tests it
        // for null.
        try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setLong(1, serverSignupId);

            String dayDateStr = (String) signup.get("dayDate");
            // A missing or blank day returns null before anything is executed, and the caller logs
            // it as a failed insert. The statement is still closed by the try.
            if (dayDateStr == null || dayDateStr.trim().isEmpty()) {
                return null;
            }
            // Requires strict yyyy-MM-dd. A non-matching value throws DateTimeParseException,
            // which is not an SQLException and rolls back the entire run in the caller.
            LocalDate dayDate = LocalDate.parse(dayDateStr.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            pstmt.setDate(2, Date.valueOf(dayDate));

            // Missing or non-numeric amounts are stored as 0. For example, "3,5" fails Double
            // parsing and becomes 0.
            Double amountKg = getDoubleValue(signup.get("amountKg"));
            pstmt.setBigDecimal(3, BigDecimal.valueOf(amountKg != null ? amountKg : 0.0));

            // The name is never stored as NULL; an absent name becomes the empty string. Phone,
            // email and note may be NULL.
            String customerName = (String) signup.get("customerName");
            pstmt.setString(4, customerName != null ? customerName : "");

            pstmt.setString(5, (String) signup.get("phone"));
            pstmt.setString(6, (String) signup.get("email"));
            pstmt.setString(7, (String) signup.get("note"));
            pstmt.setString(8, mapApiSignupStatusToLocalDb(signup.get("status")));

            // Needs an ISO timestamp with an offset. A value without an offset, or one that cannot
            // be parsed, is stored as NULL rather than failing the record.
            String createdAtStr = (String) signup.get("createdAt");
            if (createdAtStr != null) {
                try {
                    OffsetDateTime createdAt = OffsetDateTime.parse(createdAtStr);
                    pstmt.setTimestamp(9, Timestamp.from(createdAt.toInstant()));
                } catch (Exception e) {
                    pstmt.setTimestamp(9, null);
                }
            } else {
                pstmt.setTimestamp(9, null);
            }

            // Uses the local clock at insert time, inside the still-open transaction.
            pstmt.setTimestamp(10, new Timestamp(System.currentTimeMillis()));

            int rowsAffected = pstmt.executeUpdate();
            // Null is returned when no row was written or the driver returned no key row.
            if (rowsAffected > 0) {
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Aktualisiert den Status einer Anmeldung auf dem Server.
     * 
     * @param apiKey API-Key für Authentifizierung
     * @param serverSignupId Server-ID der Anmeldung
     * @param status Neuer Status (z.B. "IMPORTED")
     */
    private void updateSignupStatusOnServer(String apiKey, Long serverSignupId, String status) {
        try {
            // Single-record variant of the server status change. Null responses and exceptions are
            // only logged.
            Map<String, Object> result = adminApiService.updateSignupStatus(serverSignupId, status, apiKey);
            if (result != null) {
                logger.logInfo("ConnectorService: Status für Signup " + serverSignupId + " erfolgreich auf " + status + " aktualisiert");
            } else {
                logger.logWarning("ConnectorService: Status-Update für Signup " + serverSignupId + " fehlgeschlagen (API-Endpoint möglicherweise nicht verfügbar)");
            }
        } catch (Exception e) {
            // Fehler nur protokollieren, nicht weiterwerfen
            logger.logWarning("ConnectorService: Status-Update für Signup " + serverSignupId + " fehlgeschlagen: " + e.getMessage());
        }
    }
    
    /**
     * Aktualisiert den Status mehrerer Anmeldungen auf dem Server auf IMPORTED (Batch-Operation).
     * 
     * @param apiKey API-Key für Authentifizierung
     * @param signupIds Liste der Server-IDs zum Aktualisieren
     */
    private void batchUpdateSignupStatusOnServer(String apiKey, List<Long> signupIds) {
        // A null or empty list sends nothing.
        if (signupIds == null || signupIds.isEmpty()) {
            return;
        }
        
        try {
            // One request carries all collected ids.
            Map<String, Object> result = adminApiService.batchUpdateSignupStatus(signupIds, apiKey);
            if (result != null) {
                // Counts are read leniently. If updated or total is missing, a non-null response
                // logs nothing.
                Long updated = getLongValue(result.get("updated"));
                Long total = getLongValue(result.get("total"));
                Long notFound = getLongValue(result.get("notFound"));
                
                // For example, a response with updated 5, total 6 and notFound 1 logs 5 of 6, plus
                // a warning for 1 not found.
                if (updated != null && total != null) {
                    logger.logInfo("ConnectorService: Batch-Update erfolgreich - " + updated + " von " + total + " Anmeldungen aktualisiert");
                    if (notFound != null && notFound > 0) {
                        logger.logWarning("ConnectorService: " + notFound + " Anmeldungen wurden nicht gefunden");
                    }
                }
            } else {
                logger.logWarning("ConnectorService: Batch-Update fehlgeschlagen (API-Endpoint möglicherweise nicht verfügbar)");
            }
        } catch (Exception e) {
            // Fehler nur protokollieren, der lokale Import läuft weiter
            logger.logWarning("ConnectorService: Batch-Update fehlgeschlagen: " + e.getMessage());
        }
    }
    
    /**
     * Aktualisiert die lokale Kapazität (Registered_Kg) für einen Tag.
     */
    private void updateLocalCapacityRegisteredKg(Connection conn, Map<String, Object> signup) throws SQLException {
        // Reads the day again from the raw server map; a null day means no capacity change.
        String dayDateStr = (String) signup.get("dayDate");
        if (dayDateStr == null) {
            return;
        }
        LocalDate dayDate = LocalDate.parse(dayDateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        
        Double amountKg = getDoubleValue(signup.get("amountKg"));
        // Zero, negative or missing amounts leave the capacity untouched.
        if (amountKg == null || amountKg <= 0) {
            return;
        }
        
        // Hole aktuelle Kapazität (Registered_Kg)
        String checkSql = "SELECT Online_Capacity_ID, Registered_Kg, Status FROM Tabelle_Online_Capacity WHERE Day_Date = ?";
        // Reads and then writes on the transaction's connection, so later signups for the same day
        // in one run see the earlier increment.
        try (PreparedStatement pstmt = conn.prepareStatement(checkSql)) {
            pstmt.setDate(1, Date.valueOf(dayDate));
            
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // Kapazität existiert, aktualisiere Registered_Kg (außer bei DELETED)
                    String capStatus = rs.getString("Status");
                    // Days marked DELETED, in any case and with surrounding spaces, are not
                    // changed, so signups for them add nothing.
                    if (capStatus != null && "DELETED".equalsIgnoreCase(capStatus.trim())) {
                        return;
                    }
                    // Adds to the stored value; SQL NULL reads as 0. For example, Registered_Kg
                    // 12.5 plus a 4 kg signup writes 16.5.
                    double currentRegistered = rs.getDouble("Registered_Kg");
                    double newRegistered = currentRegistered + amountKg;
                    
                    String updateSql = "UPDATE Tabelle_Online_Capacity SET Registered_Kg = ?, Updated_At = CURRENT_TIMESTAMP WHERE Day_Date = ?";
                    try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                        updateStmt.setBigDecimal(1, BigDecimal.valueOf(newRegistered));
                        updateStmt.setDate(2, Date.valueOf(dayDate));
                        updateStmt.executeUpdate();
                    }
                } else {
                    // Kapazität existiert nicht, erstelle mit Registered_Kg
                    String insertSql = "INSERT INTO Tabelle_Online_Capacity (Day_Date, Registered_Kg, Updated_At) VALUES (?, ?, CURRENT_TIMESTAMP)";
                    // A day without a capacity row gets one holding only the registered amount.
                    // Max_Kg and Status are not set here.
                    try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                        insertStmt.setDate(1, Date.valueOf(dayDate));
                        insertStmt.setBigDecimal(2, BigDecimal.valueOf(amountKg));
                        insertStmt.executeUpdate();
                    }
                }
            }
        }
    }
    
    /**
     * Lädt lokale Kapazitäten aus der Datenbank für Server-Sync.
     */
    private List<Map<String, Object>> loadLocalCapacities() throws SQLException {
        // Builds one map per row with the keys dayDate, maxKg, reservedLocalKg and status, which
        // are the keys syncCapacitiesToServer reads.
        List<Map<String, Object>> capacities = new ArrayList<>();
        
        // Nur Tage mit Max_Kg > 0 synchronisieren; als DELETED markierte Tage werden immer mitgeladen.
        String sql = """
            SELECT Day_Date, Max_Kg, Reserved_Local_Kg, Status 
            FROM Tabelle_Online_Capacity 
            WHERE (UPPER(TRIM(COALESCE(Status, ''))) = 'DELETED')
            OR (UPPER(TRIM(COALESCE(Status, ''))) <> 'DELETED' AND Max_Kg > 0)
            ORDER BY Day_Date
            """;
        
        // COALESCE turns a NULL status into an empty string, so such rows count as not deleted and
        // need Max_Kg above 0. Ordering by Day_Date makes the sync send the oldest day first.
        try (Connection conn = DBManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            
            while (rs.next()) {
                Map<String, Object> capacity = new HashMap<>();
                Date dayDate = rs.getDate("Day_Date");
                // A NULL Day_Date leaves the key absent, which makes the sync loop skip that row.
                if (dayDate != null) {
                    capacity.put("dayDate", dayDate.toLocalDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
                }
                // getDouble maps SQL NULL to 0.0, so these two keys are never null.
                capacity.put("maxKg", rs.getDouble("Max_Kg"));
                capacity.put("reservedLocalKg", rs.getDouble("Reserved_Local_Kg"));
                capacity.put("status", rs.getString("Status"));
                capacities.add(capacity);
            }
        }
        
        return capacities;
    }
    
    /**
     * Aktualisiert den Sync-Zeitstempel einer lokalen Kapazität.
     * 
     * @param dayDate Tag (yyyy-MM-dd Format)
     */
    public void updateLocalCapacitySyncTime(String dayDate) {
        // Null or blank input is ignored.
        if (dayDate == null || dayDate.trim().isEmpty()) {
            return;
        }
        
        // Opens its own connection on each call, separate from any import transaction.
        try (Connection conn = DBManager.getConnection()) {
            String sql = "UPDATE Tabelle_Online_Capacity SET Last_Sync_At = CURRENT_TIMESTAMP, Updated_At = CURRENT_TIMESTAMP WHERE Day_Date = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                // Accepts only yyyy-MM-dd. A parse failure is not caught here, because only
                // SQLException is handled.
                LocalDate date = LocalDate.parse(dayDate.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                pstmt.setDate(1, Date.valueOf(date));
                pstmt.executeUpdate();
            }
        } catch (SQLException e) {
            // Database errors are logged and swallowed, so callers cannot tell whether the stamp
            // was written.
            logger.logError("ConnectorService: Fehler beim Aktualisieren der Sync-Zeit", e);
        }
    }
    
    // Helper-Methoden für Type-Conversion
    
    private Long getLongValue(Object value) {
        // Numbers are truncated, so 12.9 gives 12. Strings must be plain integers: "42" gives 42,
        // but "42.0" gives null.
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    /**
     * Lenient conversion for decimals: numbers widen to double and strings are parsed. Anything
     * unparseable, such as "3,5", gives null instead of throwing.
     */
    private Double getDoubleValue(Object value) {
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
