/*
 * Manages customer records between callers and KundeRepo, running each repository call inside
 * DBManager.inTransaction; write operations first call AccessControl.requireWriteAccess, except
 * when the first-installation record is saved. Lookups by primary key go through a DatabaseCache.
 * Each update, status change or delete removes the matching findById entry and calls
 * DBCacheManager.invalidateCustomerCache after its transaction returns. Creating a customer checks
 * the name rule and the uniqueness of phone numbers, e-mail and AgroOffice number, then inserts
 * the record and writes an audit entry in one transaction. A CSV batch import skips rows that
 * match an existing customer on normalized name and address fields, and collects per-row errors
 * instead of aborting.
 */
package service;

import core.AccessControl;
import core.DBCacheManager;
import core.DBManager;
import core.UserManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.Kunde;

import repo.KundeRepo;

import util.AuditLogUtil;
import util.CommonUtils;
import util.DatabaseCache;
import util.KundeDisplayStrings;
import util.KundenImportTimeoutSupport;
import util.LogManager;

/**
 * Vollständiger Service für Kunden-Verwaltung - Business Logic Layer
 */
public class KundeService {

    /**
     * Static, so the static import logging helper and the instance methods share it.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Each service instance creates its own repository, and every database access passes the
     * connection handed in by DBManager to it.
     */
    private final KundeRepo kundeRepo = new KundeRepo();

    // Schlüsselsuche nach PK läuft über diesen DatabaseCache (Cache-Key kunde_findById_*).
    private final DatabaseCache dbCache = DatabaseCache.getInstance();

    /**
     * Lifetime value passed to cacheValue for each cached findById result.
     */
    private static final int KUNDE_CACHE_TTL = 300;

    // ========== Abfragen / Suche ==========

    /**
     * Findet einen Kunden anhand der ID
     */
    public Kunde findById(long kundeId) throws SQLException {
        // Key is the fixed prefix plus the id, e.g. id 42 gives kunde_findById_42. The
        // invalidation helper and both batch methods build the same string to remove entries, so
        // the prefix must stay identical everywhere.
        String cacheKey = "kunde_findById_" + kundeId;

        // A hit returns the cached object itself without touching the database; the cast relies on
        // only Kunde values being stored under this prefix.
        Kunde cached = (Kunde) dbCache.getCachedValue(cacheKey);
        if (cached != null) {
            return cached;
        }

        // On a miss the repository lookup runs in its own transaction.
        Kunde result = DBManager.inTransaction(conn -> kundeRepo.findById(conn, kundeId));

        // Only found customers are cached, so an unknown id queries the database on every call.
        if (result != null) {
            dbCache.cacheValue(cacheKey, result, KUNDE_CACHE_TTL);
        }

        return result;
    }

    /**
     * Sucht Kunden nach Suchbegriff
     */
    public List<Kunde> sucheKunden(String suchbegriff) throws SQLException {
        // The search term is passed unchanged; handling of null or empty terms is left to the
        // repository.
        return DBManager.inTransaction(conn -> kundeRepo.sucheKunden(conn, suchbegriff));
    }

    // ========== Persistierung ==========

    /**
     * Erstellt einen neuen Kunden.
     *
     * @throws IllegalArgumentException bei ungültigen Daten (z.B. leerer Name bei Privatperson)
     */
    public long erstelleKunde(Kunde kunde) throws SQLException {
        // The access check comes before validation and before any database query.
        AccessControl.requireWriteAccess();
        if (kunde == null) {
            throw new IllegalArgumentException("Kunde darf nicht null sein");
        }

        // Ids are assigned by kundeRepo.insert; a positive id means an existing record, which
        // speichereKunde sends to the update path instead.
        if (kunde.getId() > 0) {
            throw new IllegalArgumentException("Neuer Kunde darf keine ID haben");
        }

        // Business Logic Validation
        if (kunde.isIstOrganisation()) {
            // Whitespace-only names count as empty because of trim().
            if (kunde.getOrganisationsname() == null || kunde.getOrganisationsname().trim().isEmpty()) {
                throw new IllegalArgumentException("Organisationsname ist bei Organisationen erforderlich");
            }
        } else {
            // A private person needs at least one of name or first name, e.g. name null with first
            // name "Anna" passes, while both blank fails.
            if ((kunde.getName() == null || kunde.getName().trim().isEmpty()) &&
                    (kunde.getVorname() == null || kunde.getVorname().trim().isEmpty())) {
                throw new IllegalArgumentException("Name oder Vorname ist bei Privatpersonen erforderlich");
            }
        }

        // Validierung: Telefonnummer und E-Mail-Adresse
        // Nur ausführen, wenn eine Telefonnummer oder E-Mail-Adresse angegeben wurde

        // Überprüfe Telefonnummer 1
        if (kunde.getTel1() != null && !kunde.getTel1().trim().isEmpty()) {
            // existiertTelefonnummer trims and normalizes the number before the lookup.
            if (existiertTelefonnummer(kunde.getTel1())) {
                throw new IllegalArgumentException(
                    "Telefonnummer " + kunde.getTel1() + " ist bereits registriert. " +
                    "Es kann kein neuer Kunde mit dieser Telefonnummer erstellt werden."
                );
            }
        }

        // Überprüfe Telefonnummer 2
        if (kunde.getTel2() != null && !kunde.getTel2().trim().isEmpty()) {
            // Same lookup as for Tel1, with a message that names the mobile number.
            if (existiertTelefonnummer(kunde.getTel2())) {
                throw new IllegalArgumentException(
                    "Mobilnummer " + kunde.getTel2() + " ist bereits registriert. " +
                    "Es kann kein neuer Kunde mit dieser Mobilnummer erstellt werden."
                );
            }
        }

        // Überprüfe E-Mail-Adresse
        if (kunde.getEmail() != null && !kunde.getEmail().trim().isEmpty()) {
            // The address goes to existiertEmail untrimmed; only the emptiness test above trims
            // it.
            if (existiertEmail(kunde.getEmail())) {
                throw new IllegalArgumentException(
                    "E-Mail-Adresse " + kunde.getEmail() + " ist bereits registriert. " +
                    "Es kann kein neuer Kunde mit dieser E-Mail-Adresse erstellt werden."
                );
            }
        }

        // Runs after the field checks, so their messages take precedence; it throws
        // IllegalArgumentException when another customer already holds the same AgroOffice number.
        pruefeAgroKundenNrEindeutig(kunde);

        // Insert, audit entry and log line share one transaction callback, and the id returned is
        // the one the repository assigned.
        return DBManager.inTransaction(conn -> {
            long neueId = kundeRepo.insert(conn, kunde);
            // LinkedHashMap keeps insertion order, so the audit entry lists the fields in the
            // order written here.
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("IstOrganisation", String.valueOf(kunde.isIstOrganisation()));
            fields.put("Organisationsname", AuditLogUtil.auditValue(kunde.getOrganisationsname()));
            fields.put("Name", AuditLogUtil.auditValue(kunde.getName()));
            fields.put("Vorname", AuditLogUtil.auditValue(kunde.getVorname()));
            fields.put("Strasse", AuditLogUtil.auditValue(kunde.getStrasse()));
            fields.put("PLZ", AuditLogUtil.auditValue(kunde.getPlz()));
            fields.put("Ort", AuditLogUtil.auditValue(kunde.getOrt()));
            fields.put("Tel1", AuditLogUtil.auditValue(kunde.getTel1()));
            fields.put("Email", AuditLogUtil.auditValue(kunde.getEmail()));
            fields.put("Status", String.valueOf(kunde.isStatus()));
            AuditLogUtil.logInsertWithFields("Tabelle_Kunde", String.valueOf(neueId), fields);
            logger.logInfo("Kunde erstellt mit ID: " + neueId);
            return neueId;
        });
    }

    /**
     * Aktualisiert einen bestehenden Kunden.
     *
     * @throws IllegalArgumentException bei ungültigen Daten
     */
    public void aktualisiereKunde(Kunde kunde) throws SQLException {
        AccessControl.requireWriteAccess();
        if (kunde == null) {
            throw new IllegalArgumentException("Kunde darf nicht null sein");
        }

        // Zero and negative ids stand for unsaved customers and are rejected.
        if (kunde.getId() <= 0) {
            throw new IllegalArgumentException("Kunden-ID ist erforderlich für Update");
        }

        // Prüfe ob Kunde existiert
        Kunde existierenderKunde = findById(kunde.getId());
        // Existence is checked through findById, so a cached copy can satisfy this check without a
        // query.
        if (existierenderKunde == null) {
            throw new IllegalArgumentException("Kunde mit ID " + kunde.getId() + " existiert nicht");
        }

        // Business Logic Validation
        if (kunde.isIstOrganisation()) {
            // Same name rule as in erstelleKunde; phone and e-mail are not compared against other
            // customers on update.
            if (kunde.getOrganisationsname() == null || kunde.getOrganisationsname().trim().isEmpty()) {
                throw new IllegalArgumentException("Organisationsname ist bei Organisationen erforderlich");
            }
        } else {
            if ((kunde.getName() == null || kunde.getName().trim().isEmpty()) &&
                    (kunde.getVorname() == null || kunde.getVorname().trim().isEmpty())) {
                throw new IllegalArgumentException("Name oder Vorname ist bei Privatpersonen erforderlich");
            }
        }

        // The customer's own id is excluded, so keeping an unchanged number passes.
        pruefeAgroKundenNrEindeutig(kunde);

        // The audit entry records only that the record changed, with no old or new field values.
        DBManager.inTransactionVoid(conn -> {
            kundeRepo.update(conn, kunde);
            AuditLogUtil.logUpdate("Tabelle_Kunde", String.valueOf(kunde.getId()), "Record", null, "aktualisiert");
            logger.logInfo("Kunde aktualisiert: ID " + kunde.getId());
        });

        // If the transaction throws, this line is not reached and the caches keep their entries.
        invalidiereKundeCachesNachDbAenderung(kunde.getId());
    }

    /**
     * Invalidiert nach Mutationen den Kundencache im {@link DBCacheManager} und den
     * findById-Eintrag im {@link DatabaseCache}.
     */
    private void invalidiereKundeCachesNachDbAenderung(long kundeId) {
        // Ids of zero or below skip both invalidations.
        if (kundeId <= 0) {
            return;
        }
        // Clears the broader customer cache first, then the single findById entry for this id.
        DBCacheManager.invalidateCustomerCache();
        dbCache.remove("kunde_findById_" + kundeId);
    }

    /**
     * Speichert einen Kunden (erstellen oder aktualisieren)
     */
    public long speichereKunde(Kunde kunde) throws SQLException {
        // Erstinstallation: der Eigenbetrieb (ID 1) wird angelegt, bevor es einen Benutzer gibt
        if (kunde.getId() != 1 || UserManager.getInstance().getUserCount() > 0) {
            // Write access is skipped only when the id is 1 and no users exist, e.g. id 1 with 0
            // users skips it, while id 1 with 3 users or id 5 with 0 users does not. kunde must be
            // non-null, since getId is called before any check.
            AccessControl.requireWriteAccess();
        }
        // A positive id updates the record if it exists and otherwise inserts with that id; zero
        // or negative delegates to erstelleKunde, which assigns the id.
        if (kunde.getId() > 0) {
            // Existiert bereits, also aktualisieren
            Kunde existierenderKunde = findById(kunde.getId());
            if (existierenderKunde != null) {
                // aktualisiereKunde repeats the access check and the existence lookup.
                aktualisiereKunde(kunde);
                return kunde.getId();
            } else {
                // ID vorgegeben, aber existiert nicht - erstellen mit vorgegebener ID
                pruefeAgroKundenNrEindeutig(kunde);
                // This branch keeps the caller's id and runs only the AgroOffice check, not the
                // name, phone and e-mail checks of erstelleKunde. No cache removal is needed,
                // because findById returned null and therefore stored nothing for this id.
                return DBManager.inTransaction(conn -> {
                    long neueId = kundeRepo.insertWithId(conn, kunde);
                    Map<String, String> fields = new LinkedHashMap<>();
                    fields.put("IstOrganisation", String.valueOf(kunde.isIstOrganisation()));
                    fields.put("Organisationsname", AuditLogUtil.auditValue(kunde.getOrganisationsname()));
                    fields.put("Name", AuditLogUtil.auditValue(kunde.getName()));
                    fields.put("Vorname", AuditLogUtil.auditValue(kunde.getVorname()));
                    fields.put("Strasse", AuditLogUtil.auditValue(kunde.getStrasse()));
                    fields.put("PLZ", AuditLogUtil.auditValue(kunde.getPlz()));
                    fields.put("Ort", AuditLogUtil.auditValue(kunde.getOrt()));
                    fields.put("Tel1", AuditLogUtil.auditValue(kunde.getTel1()));
                    fields.put("Email", AuditLogUtil.auditValue(kunde.getEmail()));
                    fields.put("Status", String.valueOf(kunde.isStatus()));
                    AuditLogUtil.logInsertWithFields("Tabelle_Kunde", String.valueOf(neueId), fields);
                    logger.logInfo("Kunde mit vorgegebener ID erstellt: " + neueId);
                    return neueId;
                });
            }
        } else {
            // Neu erstellen
            return erstelleKunde(kunde);
        }
    }

    // ========== Spezielle Abfragen / Filter ==========

    /**
     * Findet Kunden mit Filter
     */
    public List<Kunde> findeMitFilter(String suchtext, String statusFilter, String typFilter, int maxResults) throws SQLException {
        // Filter values and maxResults go to the repository unchanged.
        return DBManager.inTransaction(conn -> kundeRepo.findeMitFilter(conn, suchtext, statusFilter, typFilter, maxResults));
    }

    // ========== Status-Verwaltung ==========

    /**
     * Aktualisiert den Status eines Kunden
     */
    public void aktualisiereStatus(long kundeId, boolean status) throws SQLException {
        AccessControl.requireWriteAccess();
        // Ids of zero or below are rejected before a transaction is opened.
        if (kundeId <= 0) {
            throw new IllegalArgumentException("Kunden-ID ist erforderlich");
        }

        DBManager.inTransactionVoid(conn -> {
            // The old record is read in the same transaction before the update so the audit entry
            // can show the previous status; if none is found, the old value is logged as false.
            Kunde alt = kundeRepo.findById(conn, kundeId);
            kundeRepo.updateStatus(conn, kundeId, status);
            AuditLogUtil.logUpdate("Tabelle_Kunde", String.valueOf(kundeId), "Status",
                String.valueOf(alt != null && alt.isStatus()), String.valueOf(status));
            logger.logInfo("Kunden-Status aktualisiert: ID " + kundeId + " -> " + status);
        });

        // Runs only after the transaction has returned without an exception.
        invalidiereKundeCachesNachDbAenderung(kundeId);
    }

    /**
     * Aktualisiert den Status für mehrere Kunden gleichzeitig (Batch-Operation)
     */
    public int aktualisiereStatusBatch(List<Long> kundenIds, boolean status) throws SQLException {
        AccessControl.requireWriteAccess();
        // A null or empty list returns 0 after the access check, without opening a transaction.
        if (kundenIds == null || kundenIds.isEmpty()) {
            return 0;
        }

        int count = DBManager.inTransaction(conn -> {
            int n = 0;
            for (Long kundeId : kundenIds) {
                // Non-positive ids are skipped silently; elements must be non-null, because this
                // comparison unboxes the Long.
                if (kundeId > 0) {
                    // A failing id is logged and skipped so the remaining ids are still updated,
                    // and n counts only calls that did not throw. No per-id audit entry is written
                    // here, unlike loescheKundeBatch.
                    try {
                        kundeRepo.updateStatus(conn, kundeId, status);
                        n++;
                    } catch (SQLException e) {
                        logger.logWarning("Fehler beim Aktualisieren des Status für Kunde " + kundeId + ": " + e.getMessage());
                    }
                }
            }
            logger.logInfo(n + " Kunden-Status aktualisiert");
            return n;
        });

        // The customer cache is cleared once and each positive id's findById entry is removed,
        // including ids whose update failed.
        DBCacheManager.invalidateCustomerCache();
        for (Long kundeId : kundenIds) {
            if (kundeId != null && kundeId > 0) {
                dbCache.remove("kunde_findById_" + kundeId);
            }
        }

        // Returns the number of successful updates, e.g. ids [3, 0, 7] with both real updates
        // succeeding gives 2.
        return count;
    }

    /**
     * Löscht einen Kunden (Soft Delete)
     */
    public void loescheKunde(long kundeId) throws SQLException {
        // Same order as the status update: access check, id check, transaction, then cache
        // invalidation.
        AccessControl.requireWriteAccess();
        if (kundeId <= 0) {
            throw new IllegalArgumentException("Kunden-ID ist erforderlich");
        }

        DBManager.inTransactionVoid(conn -> {
            kundeRepo.loescheKunde(conn, kundeId);
            // Logged as an update of DeleteStatus rather than as a removal, matching the soft
            // delete.
            AuditLogUtil.logUpdate("Tabelle_Kunde", String.valueOf(kundeId), "DeleteStatus", null, "deleted");
            logger.logInfo("Kunde gelöscht (soft delete): ID " + kundeId);
        });

        invalidiereKundeCachesNachDbAenderung(kundeId);
    }

    /**
     * Löscht mehrere Kunden gleichzeitig (Soft Delete - Batch-Operation)
     */
    public int loescheKundeBatch(List<Long> kundenIds) throws SQLException {
        AccessControl.requireWriteAccess();
        if (kundenIds == null || kundenIds.isEmpty()) {
            return 0;
        }

        // Same per-id loop as aktualisiereStatusBatch, but each successful delete also writes its
        // own audit entry.
        int count = DBManager.inTransaction(conn -> {
            int n = 0;
            for (Long kundeId : kundenIds) {
                if (kundeId > 0) {
                    try {
                        kundeRepo.loescheKunde(conn, kundeId);
                        AuditLogUtil.logUpdate("Tabelle_Kunde", String.valueOf(kundeId), "DeleteStatus", null, "deleted");
                        n++;
                    } catch (SQLException e) {
                        logger.logWarning("Fehler beim Löschen von Kunde " + kundeId + ": " + e.getMessage());
                    }
                }
            }
            logger.logInfo(n + " Kunden gelöscht (soft delete)");
            return n;
        });

        // Cache removal runs once after the transaction, for every positive id in the input.
        DBCacheManager.invalidateCustomerCache();
        for (Long kundeId : kundenIds) {
            if (kundeId != null && kundeId > 0) {
                dbCache.remove("kunde_findById_" + kundeId);
            }
        }

        return count;
    }

    // ========== Spezial-Suchen für Import ==========

    /**
     * Findet einen Kunden mit dem angegebenen Organisationsnamen
     */
    public Kunde findeNachOrganisationsname(String organisationsname) throws SQLException {
        // Blank names return null without opening a transaction, just as a search that finds
        // nothing would.
        if (organisationsname == null || organisationsname.trim().isEmpty()) {
            return null;
        }
        return DBManager.inTransaction(conn -> kundeRepo.findeNachOrganisationsname(conn, organisationsname));
    }

    /**
     * Findet einen Kunden mit dem angegebenen Nachnamen
     */
    public Kunde findeNachName(String name) throws SQLException {
        // Same blank-input rule as findeNachOrganisationsname.
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        return DBManager.inTransaction(conn -> kundeRepo.findeNachName(conn, name));
    }

    /** Alle Kunden laden (für CSV-Export). */
    public List<Kunde> findeAlleFuerExport() throws SQLException {
        // Loads every record the repository returns for export in one transaction.
        return DBManager.inTransaction(conn -> kundeRepo.findeAlleFuerExport(conn));
    }

    /**
     * Zeichenketten-Vergleich für CSV-Import: getrimmt und klein.
     */
    private static String normImportStr(String s) {
        // Null becomes the empty string, so null and blank compare equal, e.g. "  Müller " becomes
        // "müller"; toLowerCase uses the default locale.
        return s == null ? "" : s.trim().toLowerCase();
    }

    /**
     * Wenn beide Werte gesetzt sind: müssen übereinstimmen. Wenn eine Seite leer ist:
     * kein Abweichen in diesem Feld (z. B. CSV ohne Ort bei DB mit Ort).
     */
    private static boolean importfeldUebereinstimmendWennBeideGesetzt(String aus, String ausDb) {
        String a = normImportStr(aus);
        String b = normImportStr(ausDb);
        // Example: " Bonn " vs "bonn" gives true, "" vs "Berlin" gives true, "Bonn" vs "Berlin"
        // gives false.
        if (!a.isEmpty() && !b.isEmpty()) {
            return a.equals(b);
        }
        return true;
    }

    /**
     * CSV-Import Privatperson: Dubletten = Nachname, Vorname, PLZ sowie Ort, Straße und Straßennr.
     * (letztere nur, wenn auf beiden Seiten gesetzt).
     */
    public static boolean istPrivatImportDuplikatVonKundeDaten(
            String name,
            String vorname,
            String plz,
            String ort,
            String strasse,
            String strassennummer,
            Kunde k) {
        // Only private-person records can match; organisations are compared by
        // istFirmaImportDuplikatVonKundeDaten.
        if (k == null || k.isIstOrganisation()) {
            return false;
        }
        // Without a name or PLZ in the import row, no record counts as a duplicate.
        if (name == null || name.trim().isEmpty() || plz == null || plz.trim().isEmpty()) {
            return false;
        }
        if (!normImportStr(name).equals(normImportStr(k.getName()))) {
            return false;
        }
        // The first name must match after normalization, so an empty import first name matches
        // only a record whose first name is empty or null, e.g. null vs "Anna" is no duplicate.
        if (!normImportStr(vorname).equals(normImportStr(k.getVorname()))) {
            return false;
        }
        if (!normImportStr(plz).equals(normImportStr(k.getPlz()))) {
            return false;
        }
        // From here on, a field that is empty on either side does not block the match.
        if (!importfeldUebereinstimmendWennBeideGesetzt(ort, k.getOrt())) {
            return false;
        }
        if (!importfeldUebereinstimmendWennBeideGesetzt(strasse, k.getStrasse())) {
            return false;
        }
        if (!importfeldUebereinstimmendWennBeideGesetzt(strassennummer, k.getStrassennummer())) {
            return false;
        }
        // Example: import Meier, Hans, 12345, empty place, Hauptstr, 5 against a record Meier,
        // Hans, 12345, Dorf, Hauptstr, 5 returns true, because the empty place is ignored.
        return true;
    }

    /**
     * CSV-Import Firma: Dubletten = Organisationsname, Organisationszusatz, PLZ + Ort + Straße + Straßennr.,
     * kein Telefon.
     */
    public static boolean istFirmaImportDuplikatVonKundeDaten(
            String organisationsname,
            String organisationszusatz,
            String plz,
            String ort,
            String strasse,
            String strassennummer,
            Kunde k) {
        // Only organisation records can match a company row.
        if (k == null || !k.isIstOrganisation()) {
            return false;
        }
        if (organisationsname == null || organisationsname.trim().isEmpty()) {
            return false;
        }
        // Organisation name and PLZ are both required; if either is missing, there is no
        // duplicate.
        if (plz == null || plz.trim().isEmpty()) {
            return false;
        }
        // Name and PLZ must match strictly; addition, place, street and number must match only
        // when set on both sides.
        if (!normImportStr(organisationsname).equals(normImportStr(k.getOrganisationsname()))) {
            return false;
        }
        if (!normImportStr(plz).equals(normImportStr(k.getPlz()))) {
            return false;
        }
        if (!importfeldUebereinstimmendWennBeideGesetzt(organisationszusatz, k.getOrganisationszusatz())) {
            return false;
        }
        if (!importfeldUebereinstimmendWennBeideGesetzt(ort, k.getOrt())) {
            return false;
        }
        if (!importfeldUebereinstimmendWennBeideGesetzt(strasse, k.getStrasse())) {
            return false;
        }
        if (!importfeldUebereinstimmendWennBeideGesetzt(strassennummer, k.getStrassennummer())) {
            return false;
        }
        return true;
    }

    /**
     * Logs a warning only when at least one row failed, and writes nothing for a clean import.
     */
    private static void protokolliereKundenImportErgebnis(int importiert, int fehlerAnzahl) {
        if (fehlerAnzahl > 0) {
            logger.logWarning("Kunden-CSV-Import: " + importiert + " importiert, " + fehlerAnzahl + " Fehler (Details im Dialog)");
        }
    }

    /**
     * Importiert mehrere Kunden in einer einzigen Transaktion (für Import-Funktion).
     * Dubletten werden übersprungen, fehlerhafte Zeilen werden gesammelt.
     */
    public ImportErgebnis importiereKundenBatch(List<ImportKunde> importKunden) throws SQLException {
        // Checked once for the whole batch, before the empty-list shortcut.
        AccessControl.requireWriteAccess();
        // A null or empty list returns an empty result without opening a transaction.
        if (importKunden == null || importKunden.isEmpty()) {
            return new ImportErgebnis(0, 0, new ArrayList<>());
        }
        // One-element arrays let the transaction lambda change the counters, since captured locals
        // must be effectively final.
        int[] importiert = {0};
        int[] ueberschrieben = {0};
        // Filled inside the lambda; the list reference is captured, so adding to it is allowed.
        List<ImportFehler> fehler = new ArrayList<>();

        // All rows are processed in one transaction callback; its return value is not used, hence
        // the null below.
        DBManager.inTransaction(conn -> {
            for (ImportKunde ik : importKunden) {
                // The try wraps each row so a failure is recorded with its line number and the
                // loop moves on to the next row.
                try {
                    Kunde existierenderKunde = null;

                    if (ik.istOrganisation) {
                        // The duplicate search runs only when organisation name and PLZ are both
                        // present; otherwise the row is inserted without comparison.
                        if (ik.organisationsname != null && !ik.organisationsname.trim().isEmpty() && ik.plz != null && !ik.plz.trim().isEmpty()) {
                            // Candidates are loaded by organisation name and compared in memory,
                            // and the first matching candidate ends the search.
                            List<Kunde> kandidaten = kundeRepo.findeAktiveOrganisationenMitOrganisationsname(conn, ik.organisationsname);
                            for (Kunde k : kandidaten) {
                                if (istFirmaImportDuplikatVonKundeDaten(
                                        ik.organisationsname, ik.organisationszusatz,
                                        ik.plz, ik.ort, ik.strasse, ik.strassennummer, k)) {
                                    existierenderKunde = k;
                                    break;
                                }
                            }
                        }
                    } else {
                        if (ik.name != null && !ik.name.trim().isEmpty() && ik.plz != null && !ik.plz.trim().isEmpty()) {
                            // Candidates are loaded by surname only; first name, PLZ and address
                            // fields are compared by istPrivatImportDuplikatVonKundeDaten.
                            List<Kunde> kandidaten = kundeRepo.findeAktivePrivatpersonenMitNachname(conn, ik.name);
                            for (Kunde k : kandidaten) {
                                if (istPrivatImportDuplikatVonKundeDaten(
                                        ik.name, ik.vorname, ik.plz, ik.ort, ik.strasse, ik.strassennummer, k)) {
                                    existierenderKunde = k;
                                    break;
                                }
                            }
                        }
                    }

                    // A duplicate row is counted neither as imported nor as an error.
                    if (existierenderKunde != null) {
                        // Vollständige Dublette (inkl. Zusatzfelder) — Überspringen (Datensatz bleibt wie in der DB)
                        continue;
                    }

                    // Kunden-Objekt erstellen
                    Kunde kunde = new Kunde(0,
                        ik.istOrganisation, ik.organisationsname, ik.organisationszusatz,
                        ik.titel, ik.anrede, ik.name, ik.vorname,
                        ik.strasse, ik.strassennummer, ik.adresszusatz,
                        ik.postfach, ik.postfachnummer,
                        ik.land, ik.plz, ik.ort,
                        ik.tel1, ik.tel2, ik.email, ik.status
                    );

                    // Id 0 marks a new record for the insert; the Kunde constructor takes land
                    // before plz and ort, unlike ImportKunde. The uniqueness checks of
                    // erstelleKunde are not applied to imported rows.
                    kundeRepo.insert(conn, kunde);
                    importiert[0]++;
                } catch (SQLException | IllegalArgumentException ex) {
                    String msg = ex.getMessage();
                    // Timeout errors get a readable prefix, and a null message then becomes just
                    // that prefix; for other errors the stored message can be null.
                    if (KundenImportTimeoutSupport.istTimeoutFehler(ex)) {
                        msg = "Zeitüberschreitung oder Verbindungsproblem – Zeile übersprungen. "
                                + (msg != null ? msg : "");
                    }
                    fehler.add(new ImportFehler(ik.zeilennummer, msg));
                }
            }
            // Runs inside the callback, after the last row, with the final counts.
            protokolliereKundenImportErgebnis(importiert[0], fehler.size());
            return null;
        });

        // The same list that was filled inside the transaction is handed to the result.
        return new ImportErgebnis(importiert[0], ueberschrieben[0], fehler);
    }

    /**
     * DTO für Import-Kunde (für Batch-Import)
     */
    public static class ImportKunde {
        /**
         * The fields mirror the Kunde constructor arguments one to one and are copied into a new
         * Kunde in importiereKundenBatch.
         */
        public final boolean istOrganisation;
        public final String organisationsname;
        public final String organisationszusatz;
        public final String titel;
        public final String anrede;
        public final String name;
        public final String vorname;
        public final String strasse;
        public final String strassennummer;
        public final String adresszusatz;
        public final String postfach;
        public final String postfachnummer;
        public final String plz;
        public final String ort;
        public final String land;
        public final String tel1;
        public final String tel2;
        public final String email;
        public final boolean status;
        public final int zeilennummer; // Für Fehlerberichterstattung

        /**
         * Parameter order puts plz, ort, land after the PO box fields, unlike the Kunde
         * constructor; most parameters are Strings, so a swapped order still compiles.
         */
        public ImportKunde(boolean istOrganisation, String organisationsname, String organisationszusatz,
                          String titel, String anrede, String name, String vorname,
                          String strasse, String strassennummer,
                          String adresszusatz, String postfach, String postfachnummer,
                          String plz, String ort, String land, String tel1, String tel2,
                          String email, boolean status, int zeilennummer) {
            this.istOrganisation = istOrganisation;
            this.organisationsname = organisationsname;
            this.organisationszusatz = organisationszusatz;
            this.titel = titel;
            this.anrede = anrede;
            this.name = name;
            this.vorname = vorname;
            this.strasse = strasse;
            this.strassennummer = strassennummer;
            this.adresszusatz = adresszusatz;
            this.postfach = postfach;
            this.postfachnummer = postfachnummer;
            this.plz = plz;
            this.ort = ort;
            this.land = land;
            this.tel1 = tel1;
            this.tel2 = tel2;
            this.email = email;
            this.status = status;
            this.zeilennummer = zeilennummer;
        }
    }

    /**
     * Ergebnis eines Batch-Imports
     */
    public static class ImportErgebnis {
        /**
         * Counts rows actually inserted; skipped duplicates and failed rows are not included.
         */
        public final int importiert;
        public final int ueberschrieben;
        public final List<ImportFehler> fehler;

        public ImportErgebnis(int importiert, int ueberschrieben, List<ImportFehler> fehler) {
            this.importiert = importiert;
            this.ueberschrieben = ueberschrieben;
            // A null list is replaced by an empty one so callers can iterate fehler without a null
            // check.
            this.fehler = fehler != null ? fehler : new ArrayList<>();
        }
    }

    /**
     * Fehler bei einem Import-Eintrag
     */
    public static class ImportFehler {
        /**
         * Taken from ImportKunde.zeilennummer as given by the caller.
         */
        public final int zeilennummer;
        public final String nachricht;

        public ImportFehler(int zeilennummer, String nachricht) {
            this.zeilennummer = zeilennummer;
            this.nachricht = nachricht;
        }
    }

    /**
     * The phone number is trimmed and normalized first; a missing or blank phone is passed as an
     * empty string rather than null.
     */
    public boolean existiertDuplikat(String kundenName, String plz, String ort, String tel1) throws SQLException {
        final String telNorm =
                tel1 != null && !tel1.trim().isEmpty()
                        ? CommonUtils.normalizePhoneForDuplicateLookup(tel1.trim())
                        : "";
        return DBManager.inTransaction(conn -> kundeRepo.existiertDuplikat(conn, kundenName, plz, ort, telNorm));
    }

    /**
     * Prüft auf Kunden-Dublette ohne Telefonnummer-Abgleich.
     */
    public boolean existiertKundeOhneTelefon(String kundenName, String plz, String ort) throws SQLException {
        // Same duplicate query without a phone number, all arguments passed unchanged.
        return DBManager.inTransaction(conn -> kundeRepo.existiertKundeOhneTelefon(conn, kundenName, plz, ort));
    }

    /**
     * Prüft ob eine Telefonnummer bereits existiert
     */
    public boolean existiertTelefonnummer(String phoneNumber) throws SQLException {
        // Null or blank input means no lookup and returns false.
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return false;
        }
        final String normalized = CommonUtils.normalizePhoneForDuplicateLookup(phoneNumber.trim());
        // When normalization leaves nothing searchable, false is returned instead of querying with
        // an empty value.
        if (normalized.isEmpty()) {
            return false;
        }
        final String needle = normalized;
        return DBManager.inTransaction(conn -> kundeRepo.existiertTelefonnummer(conn, needle));
    }

    /**
     * Prüft ob eine E-Mail-Adresse bereits existiert
     */
    public boolean existiertEmail(String email) throws SQLException {
        // The address is passed as given, without trimming or a null check.
        return DBManager.inTransaction(conn -> kundeRepo.existiertEmail(conn, email));
    }

    /** Kunde mit derselben AgroOffice-Kundennummer (getrimmt), ausgenommen optional ein Datensatz. */
    public Kunde findeKundeMitAgroKundenNr(String agroKundenNr, long excludeCustomerId) throws SQLException {
        // A blank number returns null without opening a transaction.
        if (agroKundenNr == null || agroKundenNr.trim().isEmpty()) {
            return null;
        }
        // Trimmed before the lookup, so " A-17 " and "A-17" are treated alike.
        final String nr = agroKundenNr.trim();
        return DBManager.inTransaction(conn -> kundeRepo.findeNachAgroKundenNr(conn, nr, excludeCustomerId));
    }

    /**
     * Keeps each AgroOffice number on at most one customer; blank numbers are not checked.
     */
    private void pruefeAgroKundenNrEindeutig(Kunde kunde) throws SQLException {
        if (kunde == null) {
            return;
        }
        final String nr = kunde.getAgroKundenNr();
        if (nr == null || nr.trim().isEmpty()) {
            return;
        }
        // Saved customers exclude their own record; unsaved ones pass -1, which is not a positive
        // id.
        final long excludeId = kunde.getId() > 0 ? kunde.getId() : -1L;
        final Kunde anderer = findeKundeMitAgroKundenNr(nr, excludeId);
        if (anderer != null) {
            // The message names the other customer, with "ID n" passed to formatAnzeigename as
            // fallback text.
            final String anzeige = KundeDisplayStrings.formatAnzeigename(anderer, "ID " + anderer.getId());
            throw new IllegalArgumentException(
                    "AgroOffice-Kundennummer «" + nr.trim() + "» ist bereits vergeben bei «" + anzeige + "» (ID "
                            + anderer.getId()
                            + "). Jede Nummer darf nur einem Kunden zugeordnet sein.");
        }
    }

    // ========== Delegation zu KundeRepo ==========

    /**
     * Findet Kunden mit erweiterten Suchkriterien
     */
    public List<Kunde> sucheKundenErweitert(String feld1, String feld2, String plz, String typ, String telefonEmail) throws SQLException {
        // Each search delegate opens its own transaction and passes its arguments to the
        // repository unchanged.
        return DBManager.inTransaction(conn -> kundeRepo.sucheKundenErweitert(conn, feld1, feld2, plz, typ, telefonEmail));
    }

    /**
     * Normale Client-Suche über Suchfelder, PLZ, Typ und Telefon/E-Mail.
     */
    public List<Kunde> sucheKundenNormaleClientSuche(String feld1, String feld2, String plz, String typ, String telefonEmail)
            throws SQLException {
        // Same arguments as sucheKundenErweitert, routed to a different repository query.
        return DBManager.inTransaction(
                conn -> kundeRepo.sucheKundenNormaleClientSuche(conn, feld1, feld2, plz, typ, telefonEmail));
    }

    /**
     * Suche in Telefon- und E-Mail-Feldern
     */
    public List<Kunde> sucheKundenNachTelefonEmail(String telefonEmail, String typ) throws SQLException {
        // Only the combined phone/e-mail text and the type filter are passed.
        return DBManager.inTransaction(conn -> kundeRepo.sucheKundenNachTelefonEmail(conn, telefonEmail, typ));
    }

    /**
     * Sucht verifizierte Kunden
     */
    public List<Kunde> sucheVerifizierteKunden(String suchtext, String typ) throws SQLException {
        // Free text and type go to the repository unchanged.
        return DBManager.inTransaction(conn -> kundeRepo.sucheVerifizierteKunden(conn, suchtext, typ));
    }

    /**
     * Findet alle aktiven Kunden
     */
    public List<Kunde> findeAlleAktive() throws SQLException {
        // No filter arguments; the repository decides which records count as active.
        return DBManager.inTransaction(conn -> kundeRepo.findeAlleAktive(conn));
    }

    /**
     * Sucht Kunden nach Name und PLZ
     */
    public List<Kunde> sucheKundenNachNameUndPLZ(String name, String plz) throws SQLException {
        // Name and PLZ are passed untrimmed.
        return DBManager.inTransaction(conn -> kundeRepo.sucheKundenNachNameUndPLZ(conn, name, plz));
    }

    /**
     * Gibt die höchste verwendete Kunden-ID zurück
     */
    public int getMaxCustomerId() throws SQLException {
        // Returned as int, although ids are handled as long elsewhere in this class.
        return DBManager.inTransaction(conn -> kundeRepo.getMaxCustomerId(conn));
    }

    /**
     * Prüft ob eine Adresse existiert
     */
    public boolean existiertAdresse(String plz, String ort) throws SQLException {
        // Checks only PLZ and place, without any customer name.
        return DBManager.inTransaction(conn -> kundeRepo.existiertAdresse(conn, plz, ort));
    }
}
