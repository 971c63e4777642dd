/*
 * Forwards reads and writes of product master data (product types, filtrations, Verarbeitung
 * entries, Gebinde, packaging units, account categories, report mappings, production presets) to
 * one service object per area, created once in the private constructor of a lazily built
 * singleton. An SQLException is logged and turned into an empty list, false or null, while several
 * create and update methods let IllegalArgumentException through so a validation message reaches
 * the caller. Some read results sit in three concurrent maps and five volatile fields; successful
 * writes call clearCache, which drops all of them so the next read goes back to the services.
 */
package core;

import dto.FiltrationDTO;
import dto.GebindeDTO;
import dto.KategorieAuswahlEintrag;
import dto.RohstoffDTO;
import dto.VerarbeitungDTO;
import dto.VerpackungseinheitDTO;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import service.FiltrationService;
import service.GebindeService;
import service.KategorieService;
import service.ProduktionsVoreinstellungVerwaltungService;
import service.RapportMappingService;
import service.RohstoffService;
import service.VerarbeitungService;
import service.VerpackungseinheitService;

import util.ContainerIconCatalog;
import util.LogManager;

/**
 * Besides the caches below it holds no per-caller state; every caller obtains the same object from
 * getInstance, so a clearCache triggered by one part of the program empties the caches seen by all
 * others.
 */
public class ProductConfigurationManager {

    /**
     * Logger obtained once for the class; database errors are logged together with the exception,
     * while validation refusals are logged at info or warning level with their message only.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Declared volatile so that a thread reading a non-null value outside the lock in getInstance
     * also sees the fully constructed object and its final service fields.
     */
    private static volatile ProductConfigurationManager instance;
    /**
     * Private monitor used only for creating the singleton, kept apart from the instance monitor
     * that synchronized (this) uses for the lazily loaded fields.
     */
    private static final Object instanceLock = new Object();

    /**
     * Service references are final and assigned once in the constructor; the manager itself
     * contains no SQL and adds caching, defaulting and error handling around the service calls.
     */
    private final GebindeService gebindeService;
    private final RohstoffService rohstoffService;
    private final VerarbeitungService verarbeitungService;
    private final FiltrationService filtrationService;
    private final VerpackungseinheitService verpackungseinheitService;
    private final KategorieService kategorieService;
    private final RapportMappingService rapportMappingService;
    private final ProduktionsVoreinstellungVerwaltungService produktionsVoreinstellungVerwaltungService;

    /**
     * Allowed Gebinde names per Haltbarkeit value. The "gebinde_" prefix also keeps the key
     * non-null, which ConcurrentHashMap requires: a null argument yields the key "gebinde_null"
     * and is cached like any other.
     */
    private final Map<String, List<String>> gebindeCache = new ConcurrentHashMap<>();
    /**
     * Filtration name lists per produktArt, keyed "verarbeitung_" plus the argument and filled by
     * getZulaessigeFiltration.
     */
    private final Map<String, List<String>> verarbeitungCache = new ConcurrentHashMap<>();
    /**
     * Cached answer of the one-argument hatVerpackungseinheit per Gebinde name; unlike the two
     * list caches it stores false as well as true.
     */
    private final Map<String, Boolean> verpackungseinheitCache = new ConcurrentHashMap<>();

    /**
     * Lazily loaded snapshots: null means not yet loaded or reset by clearCache; once set they are
     * returned without a database call until the next clearCache.
     */
    private volatile List<Map<String, Object>> cachedAlleGebindeMitId;
    /**
     * Boxed so that null can mark "not checked yet" apart from a stored true or false.
     */
    private volatile Boolean cachedGebindeInitialized;
    private volatile List<KategorieAuswahlEintrag> cachedFruchtKategorien;
    private volatile List<KategorieAuswahlEintrag> cachedVerarbeitungKategorien;

    /**
     * Private so that instances only come from getInstance; the services are created eagerly here,
     * so the first getInstance call pays for constructing all eight.
     */
    private ProductConfigurationManager() {
        this.gebindeService = new GebindeService();
        this.rohstoffService = new RohstoffService();
        this.verarbeitungService = new VerarbeitungService();
        this.filtrationService = new FiltrationService();
        this.verpackungseinheitService = new VerpackungseinheitService();
        this.kategorieService = new KategorieService();
        this.rapportMappingService = new RapportMappingService();
        this.produktionsVoreinstellungVerwaltungService = new ProduktionsVoreinstellungVerwaltungService();
    }

    /**
     * Double-checked locking: the first test skips the lock once the instance exists, the second
     * test inside the lock stops two threads that both saw null from each building their own
     * manager.
     */
    public static ProductConfigurationManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ProductConfigurationManager();
                }
            }
        }
        return instance;
    }

    /** Prüft, ob in der Ursachenkette eine {@code InterruptedException} steckt. */
    private static boolean isInterruptionRelated(Throwable t) {
        // Walks the cause chain starting with t itself; e.g. a RuntimeException caused by an
        // SQLException that is caused by an InterruptedException yields true on the third step,
        // and reaching a null cause yields false.
        while (t != null) {
            if (t instanceof InterruptedException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * Asks DBManager directly rather than a service; setFiltrationsFreigaben uses this as a guard
     * before it issues its series of writes.
     */
    public boolean isConnectionAvailable() {
        return DBManager.isDatabaseAvailable();
    }

    /**
     * Returns the Gebinde names the service allows for the given Haltbarkeit, served from
     * gebindeCache when present; on an SQLException it logs and returns a new empty list that is
     * not cached, so the next call queries again.
     */
    public List<String> getZulaessigeGebinde(String haltbarkeit) {
        String cacheKey = "gebinde_" + haltbarkeit;

        // A hit returns the cached list object itself, so a caller that modifies the returned list
        // changes what later callers receive for the same key.
        if (gebindeCache.containsKey(cacheKey)) {
            return gebindeCache.get(cacheKey);
        }

        try {
            List<String> gebindeList = gebindeService.findZulaessigeGebindeByVerarbeitung(haltbarkeit);
            // An empty result is stored only when another thread has put the same key in the
            // meantime; otherwise empty lists stay uncached and a repeated call for that
            // Haltbarkeit goes back to the service, while a non-empty list stays cached until
            // clearCache.
            if (!gebindeList.isEmpty() || gebindeCache.containsKey(cacheKey)) {
                gebindeCache.put(cacheKey, gebindeList);
            }
            return gebindeList;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden der zulässigen Gebinde für Haltbarkeit: " + haltbarkeit, e);
            return new ArrayList<>();
        }
    }

    /**
     * Same pattern as getZulaessigeGebinde for the filtrations allowed for a product type: cache
     * hit first, non-empty results cached under the "verarbeitung_" key, a fresh uncached empty
     * list on failure.
     */
    public List<String> getZulaessigeFiltration(String produktArt) {
        String cacheKey = "verarbeitung_" + produktArt;

        if (verarbeitungCache.containsKey(cacheKey)) {
            return verarbeitungCache.get(cacheKey);
        }

        try {
            List<String> verarbeitungList = filtrationService.findZulaessigeFiltrationByRohstoff(produktArt);
            // Mirrors the Gebinde rule: e.g. a product type with no allowed filtration returns an
            // empty list and is queried again on the next call.
            if (!verarbeitungList.isEmpty() || verarbeitungCache.containsKey(cacheKey)) {
                verarbeitungCache.put(cacheKey, verarbeitungList);
            }
            return verarbeitungList;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden der zulässigen Verarbeitungen für Art: " + produktArt, e);
            return new ArrayList<>();
        }
    }

    /**
     * Cached check whether a Gebinde has a packaging unit; both outcomes are cached, so a stored
     * false keeps answering false until clearCache runs.
     */
    public boolean hatVerpackungseinheit(String gebindeBezeichnung) {
        String cacheKey = "verpackungseinheit_" + gebindeBezeichnung;

        if (verpackungseinheitCache.containsKey(cacheKey)) {
            return verpackungseinheitCache.get(cacheKey);
        }

        try {
            boolean hatVerpackungseinheit = gebindeService.hatVerpackungseinheit(gebindeBezeichnung);
            verpackungseinheitCache.put(cacheKey, hatVerpackungseinheit);
            return hatVerpackungseinheit;
        } catch (SQLException e) {
            // A failed check returns false without caching it, so a later call reaches the service
            // again.
            logger.logError("ProductConfigurationManager: Fehler beim Prüfen der Verpackungseinheit für Gebinde: " + gebindeBezeichnung, e);
            return false;
        }
    }

    /**
     * Checks one specific packaging unit for a Gebinde; this overload bypasses
     * verpackungseinheitCache and queries on every call, returning false on an SQLException.
     */
    public boolean hatVerpackungseinheit(String gebindeBezeichnung, String verpackungseinheitBezeichnung) {
        try {
            return gebindeService.hatVerpackungseinheit(gebindeBezeichnung, verpackungseinheitBezeichnung);
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Prüfen der Verpackungseinheit", e);
            return false;
        }
    }

    /**
     * Shortcut for the packaging unit named exactly "Karton", going through the uncached
     * two-argument check.
     */
    public boolean hatKartonVerpackung(String gebindeBezeichnung) {
        return hatVerpackungseinheit(gebindeBezeichnung, "Karton");
    }

    /**
     * Uncached: each call reads the Verarbeitung names from the service; an SQLException gives an
     * empty list.
     */
    public List<String> getAlleVerarbeitungen() {
        try {
            return verarbeitungService.findAllBezeichnungen();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden der Haltbarkeiten", e);
            return new ArrayList<>();
        }
    }

    /**
     * Uncached list of product type names from the Rohstoff service, or an empty list after a
     * logged SQLException.
     */
    public List<String> getAlleRohstoffe() {
        try {
            return rohstoffService.findAllBezeichnungen();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden der Produktarten", e);
            return new ArrayList<>();
        }
    }

    /**
     * Looks up the product type named exactly "Sonstiges" and reports whether it is active; false
     * when no such row exists or the lookup fails.
     */
    public boolean istSonstigesErlaubt() {
        try {
            // Database errors inside getAlleRohstoffeMitID already become an empty list there,
            // which makes the loop find nothing and the method return false.
            List<Map<String, Object>> produktArten = getAlleRohstoffeMitID();
            for (Map<String, Object> art : produktArten) {
                Object bezeichnungObj = art.get("bezeichnung");
                // The first row whose bezeichnung is exactly "Sonstiges" decides; names such as
                // "Sonstiges: Kiwi" do not match because equals compares the whole string.
                if (bezeichnungObj != null && "Sonstiges".equals(bezeichnungObj.toString())) {
                    Object statusObj = art.get("status");
                    Object statusStrObj = art.get("statusString");

                    // A String in statusString wins over a Boolean in status: statusString "Aktiv"
                    // gives true, statusString "inaktiv" gives false even if status is TRUE, and
                    // only when statusString is missing or not a String does a Boolean status
                    // decide; any other combination gives false.
                    String statusStr = (statusStrObj instanceof String) ? (String) statusStrObj : null;
                    if (statusStr == null && statusObj instanceof Boolean) {
                        return (Boolean) statusObj;
                    }
                    return statusStr != null && "Aktiv".equals(statusStr);
                }
            }
            return false;
        } catch (Exception e) {
            logger.logError("ProductConfigurationManager: Fehler beim Prüfen, ob Sonstiges erlaubt ist", e);
            return false;
        }
    }

    /**
     * Drops every cached value at once: the map caches are emptied and the volatile fields reset
     * to null so the lazy getters reload on their next call. Writes call it after success, so a
     * change in one area also invalidates the caches of unrelated areas.
     */
    public void clearCache() {
        gebindeCache.clear();
        verarbeitungCache.clear();
        verpackungseinheitCache.clear();
        cachedAlleGebindeMitId = null;
        cachedGebindeInitialized = null;
        cachedFruchtKategorien = null;
        cachedVerarbeitungKategorien = null;
        // The filtration category field is declared further down the class but is reset here like
        // the others.
        cachedFiltrationKategorien = null;
        logger.logInfo("ProductConfigurationManager: Cache geleert");
    }

    /**
     * Uncached list of filtration names; an SQLException gives an empty list.
     */
    public List<String> getAlleFiltrationen() {
        try {
            return filtrationService.findAllBezeichnungen();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden der Verarbeitungen", e);
            return new ArrayList<>();
        }
    }

    /**
     * Delegates the existence check; a database failure reads as "does not exist", so callers
     * cannot tell the two apart from the return value.
     */
    public boolean existiertProduktArt(String bezeichnung) {
        try {
            return rohstoffService.existiertRohstoff(bezeichnung);
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Prüfen der Existenz der Produktart: " + bezeichnung, e);
            return false;
        }
    }

    /**
     * Frucht-Konten für die Auswahl beim Anlegen einer Fruchtart (nur Status aktiv), inkl. Kontonummer und Bezeichnung.
     */
    public List<KategorieAuswahlEintrag> getFruchtKategorienFuerAuswahl() {
        // Reads the volatile field once into a local so the fast path checks and returns the same
        // reference even if clearCache nulls the field concurrently.
        List<KategorieAuswahlEintrag> cached = cachedFruchtKategorien;
        if (cached != null) {
            return cached;
        }
        // Locks on the manager itself, which the other lazy getters also use, so loading one list
        // blocks the others while the query runs; the second check inside the lock returns what a
        // thread that held the lock before has just loaded.
        synchronized (this) {
            if (cachedFruchtKategorien != null) {
                return cachedFruchtKategorien;
            }
            try {
                cachedFruchtKategorien = kategorieService.findAktiveFruchtKontenMitBezeichnung();
                return cachedFruchtKategorien;
            } catch (SQLException e) {
                logger.logError("ProductConfigurationManager: Fehler beim Laden der Frucht-Kategorien", e);
                // A failed load caches an empty list, unlike the map caches: the selection stays
                // empty without new queries until clearCache runs.
                cachedFruchtKategorien = new ArrayList<>();
                return cachedFruchtKategorien;
            }
        }
    }

    /**
     * Verarbeitungs-Konten für die Auswahl (inkl. Kontonummer und Bezeichnung).
     */
    public List<KategorieAuswahlEintrag> getVerarbeitungKategorienFuerAuswahl() {
        // Same lazy, double-checked loading as getFruchtKategorienFuerAuswahl, here for the
        // Verarbeitung accounts.
        List<KategorieAuswahlEintrag> cached = cachedVerarbeitungKategorien;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            if (cachedVerarbeitungKategorien != null) {
                return cachedVerarbeitungKategorien;
            }
            try {
                cachedVerarbeitungKategorien = kategorieService.findAktiveVerarbeitungKontenMitBezeichnung();
                return cachedVerarbeitungKategorien;
            } catch (SQLException e) {
                logger.logError("ProductConfigurationManager: Fehler beim Laden der Verarbeitungs-Kategorien", e);
                // The failure is remembered as an empty list until the next clearCache.
                cachedVerarbeitungKategorien = new ArrayList<>();
                return cachedVerarbeitungKategorien;
            }
        }
    }

    /**
     * Backing field for getFiltrationKategorienFuerAuswahl; null means not loaded.
     */
    private volatile List<KategorieAuswahlEintrag> cachedFiltrationKategorien;

    /**
     * Filtrations-Konten für die Dialogauswahl (gleiche Semantik wie Frucht/Verarbeitung).
     */
    public List<KategorieAuswahlEintrag> getFiltrationKategorienFuerAuswahl() {
        // Same double-checked pattern as the other category getters, sharing the same monitor.
        List<KategorieAuswahlEintrag> cached = cachedFiltrationKategorien;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            if (cachedFiltrationKategorien != null) {
                return cachedFiltrationKategorien;
            }
            try {
                cachedFiltrationKategorien = kategorieService.findAktiveFiltrationKontenMitBezeichnung();
                return cachedFiltrationKategorien;
            } catch (SQLException e) {
                logger.logError("ProductConfigurationManager: Fehler beim Laden der Filtrations-Kategorien", e);
                // An empty list stored here is returned on later calls without retrying the query.
                cachedFiltrationKategorien = new ArrayList<>();
                return cachedFiltrationKategorien;
            }
        }
    }

    /**
     * Shortest overload: no production account category and status "Aktiv"; it ends in the
     * four-argument version with a null icon, which then uses the default product type icon.
     */
    public boolean addRohstoff(String bezeichnung) {
        return addRohstoff(bezeichnung, null, "Aktiv");
    }

    /**
     * Adds a null icon path, so the default icon is chosen in the full version.
     */
    public boolean addRohstoff(String bezeichnung, Integer produktionsKontoRohstoffKategorieId, String status) {
        return addRohstoff(bezeichnung, produktionsKontoRohstoffKategorieId, status, null);
    }

    /**
     * Creates a product type, clears the caches and returns true; on failure it either rethrows a
     * validation error or logs and returns false.
     */
    public boolean addRohstoff(String bezeichnung, Integer produktionsKontoRohstoffKategorieId, String status,
            String iconPfad) {
        try {
            // A null status falls back to "Aktiv"; an empty status string is passed on unchanged.
            RohstoffDTO dto = new RohstoffDTO(0, bezeichnung, status != null ? status : "Aktiv");
            dto.setProdIstRohstoffKategorieId(produktionsKontoRohstoffKategorieId);
            // A null or blank icon path, e.g. "   ", is replaced by the catalog default for
            // product types.
            dto.setIconPfad(iconPfad != null && !iconPfad.isBlank() ? iconPfad
                    : ContainerIconCatalog.getDefaultProduktartIconPath());
            rohstoffService.erstelleRohstoff(dto);
            clearCache();
            return true;
        } catch (IllegalArgumentException e) {
            logger.logInfo("ProductConfigurationManager: " + e.getMessage());
            throw e;
        } catch (SQLException e) {
            // An SQLException whose direct cause is an IllegalArgumentException is treated as a
            // validation error and rethrown as that cause; other SQL failures are logged and yield
            // false.
            IllegalArgumentException iae = illegalArgumentAusTransaktionsSql(e);
            if (iae != null) {
                logger.logInfo("ProductConfigurationManager: " + iae.getMessage());
                throw iae;
            }
            logger.logError("ProductConfigurationManager: Fehler beim Hinzufügen der Produktart: " + bezeichnung, e);
            return false;
        }
    }

    /**
     * Creates or reuses a product type named "Sonstiges: <text>" with status "temporaer" and
     * returns its id, or null for null or blank input and for failures.
     */
    public Integer addRohstoffAndGetId(String bezeichnung) {
        try {
            if (bezeichnung == null) {
                return null;
            }
            String raw = bezeichnung.trim();
            if (raw.isEmpty()) {
                return null;
            }
            String canonical;
            // Normalises the name so that both "Kiwi" and " Sonstiges:   Kiwi " become "Sonstiges:
            // Kiwi"; the prefix test needs the space after the colon.
            if (raw.startsWith("Sonstiges: ")) {
                String suffix = raw.substring("Sonstiges: ".length()).trim();
                if (suffix.isEmpty()) {
                    return null;
                }
                canonical = "Sonstiges: " + suffix;
            } else {
                canonical = "Sonstiges: " + raw;
            }
            // Reuse avoids a second row for the same free text: the lookup scans all product types
            // and compares trimmed names exactly, so "Sonstiges: kiwi" and "Sonstiges: Kiwi" count
            // as different.
            Integer existingId = findProduktArtIdByName(canonical);
            if (existingId != null) {
                logger.logInfo("ProductConfigurationManager: Sonstiges-Produktart bereits vorhanden, wiederverwendet, ID: "
                        + existingId + ", " + canonical);
                return existingId;
            }
            // New entries get status "temporaer" and the default icon; no category is set here.
            RohstoffDTO dto = new RohstoffDTO(0, canonical, "temporaer");
            dto.setIconPfad(ContainerIconCatalog.getDefaultProduktartIconPath());
            int newId = rohstoffService.erstelleRohstoff(dto);
            clearCache();
            logger.logInfo("ProductConfigurationManager: Temporäre Produktart erfolgreich hinzugefügt mit ID: " + newId);
            return newId;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Hinzufügen der temporären Produktart: " + bezeichnung, e);
            return null;
        } catch (IllegalArgumentException e) {
            logger.logInfo("ProductConfigurationManager: " + e.getMessage());
            return null;
        }
    }

    /**
     * Legt für eine Bezeichnung «Sonstiges: …» eine temporäre Produktart an, sofern sie noch nicht existiert.
     */
    public void ensureTemporaereSonstigesProduktArtIfMissing(String volleBezeichnung) {
        // Only names with the exact prefix "Sonstiges: " are handled; other names, null and a
        // prefix with nothing after it are ignored without a log entry.
        if (volleBezeichnung == null || !volleBezeichnung.startsWith("Sonstiges: ")) {
            return;
        }
        String frei = volleBezeichnung.substring("Sonstiges: ".length()).trim();
        if (frei.isEmpty()) {
            return;
        }
        // Passes the bare text, e.g. "Kiwi" from "Sonstiges: Kiwi", because addRohstoffAndGetId
        // adds the prefix back and reuses an existing entry instead of creating a second one.
        Integer id = addRohstoffAndGetId(frei);
        if (id == null) {
            logger.logWarning("ProductConfigurationManager: Sonstiges-Art konnte nicht angelegt/aufgelöst werden: " + volleBezeichnung);
        }
    }

    /**
     * Finds a product type id by exact, trimmed name through a linear scan of
     * getAlleRohstoffeMitID; null for null or blank input, no match, or an exception.
     */
    public Integer findProduktArtIdByName(String bezeichnung) {
        try {
            if (bezeichnung == null) {
                return null;
            }
            String needle = bezeichnung.trim();
            if (needle.isEmpty()) {
                return null;
            }

            List<Map<String, Object>> alleArten = getAlleRohstoffeMitID();
            for (Map<String, Object> art : alleArten) {
                Object bezeichnungObj = art.get("bezeichnung");
                // Both sides are trimmed, so a stored " Apfel " matches the input "Apfel"; the
                // first matching row wins.
                if (bezeichnungObj != null && needle.equals(bezeichnungObj.toString().trim())) {
                    // Expects the id value to be an Integer; a different type throws
                    // ClassCastException, which the catch below turns into null.
                    return (Integer) art.get("id");
                }
            }
            return null;
        } catch (Exception e) {
            logger.logError("ProductConfigurationManager: Fehler beim Suchen der Produktart: " + bezeichnung, e);
            return null;
        }
    }

    /**
     * Looks only at the immediate cause: an SQLException caused directly by an
     * IllegalArgumentException yields that exception, while one nested a level deeper yields null.
     */
    private static IllegalArgumentException illegalArgumentAusTransaktionsSql(SQLException e) {
        Throwable cause = e.getCause();
        if (cause instanceof IllegalArgumentException) {
            return (IllegalArgumentException) cause;
        }
        return null;
    }

    /**
     * Renames a product type and keeps its other fields; false when no row has the id, with the
     * same exception handling as addRohstoff.
     */
    public boolean updateProduktArt(int rohstoffId, String neueBezeichnung) {
        try {
            RohstoffDTO dto = rohstoffService.findById(rohstoffId);
            if (dto != null) {
                dto.setBezeichnung(neueBezeichnung);
                rohstoffService.aktualisiereRohstoff(dto);
                clearCache();
                return true;
            }
            return false;
        } catch (IllegalArgumentException e) {
            logger.logInfo("ProductConfigurationManager: " + e.getMessage());
            throw e;
        } catch (SQLException e) {
            IllegalArgumentException iae = illegalArgumentAusTransaktionsSql(e);
            if (iae != null) {
                logger.logInfo("ProductConfigurationManager: " + iae.getMessage());
                throw iae;
            }
            logger.logError("ProductConfigurationManager: Fehler beim Aktualisieren der Produktart ID " + rohstoffId, e);
            return false;
        }
    }

    /**
     * Passes a null icon path, so the stored icon is kept.
     */
    public boolean updateProduktArt(int rohstoffId, String bezeichnung, String status,
            Integer produktionsKontoRohstoffKategorieId) {
        return updateProduktArt(rohstoffId, bezeichnung, status, produktionsKontoRohstoffKategorieId, null);
    }

    /**
     * Full update: bezeichnung and category are written as given, so a null category clears it, a
     * null status becomes "Aktiv", and only a null iconPfad keeps the stored icon while a blank
     * one is written.
     */
    public boolean updateProduktArt(int rohstoffId, String bezeichnung, String status,
            Integer produktionsKontoRohstoffKategorieId, String iconPfad) {
        try {
            RohstoffDTO dto = rohstoffService.findById(rohstoffId);
            if (dto == null) {
                return false;
            }
            dto.setBezeichnung(bezeichnung);
            dto.setStatus(status != null ? status : "Aktiv");
            dto.setProdIstRohstoffKategorieId(produktionsKontoRohstoffKategorieId);
            if (iconPfad != null) {
                dto.setIconPfad(iconPfad);
            }
            rohstoffService.aktualisiereRohstoff(dto);
            clearCache();
            return true;
        } catch (IllegalArgumentException e) {
            logger.logInfo("ProductConfigurationManager: " + e.getMessage());
            throw e;
        } catch (SQLException e) {
            IllegalArgumentException iae = illegalArgumentAusTransaktionsSql(e);
            if (iae != null) {
                logger.logInfo("ProductConfigurationManager: " + iae.getMessage());
                throw iae;
            }
            logger.logError("ProductConfigurationManager: Fehler beim Aktualisieren der Produktart ID " + rohstoffId, e);
            return false;
        }
    }

    /**
     * Validation refusals from the service are logged as warnings and reported as false instead of
     * being rethrown, unlike the product type create and update methods.
     */
    public boolean deleteProduktArt(int rohstoffId) {
        try {
            rohstoffService.loescheRohstoff(rohstoffId);
            clearCache();
            return true;
        } catch (IllegalArgumentException e) {
            logger.logWarning("ProductConfigurationManager: " + e.getMessage());
            return false;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Löschen der Produktart ID " + rohstoffId, e);
            return false;
        }
    }

    /**
     * Uncached row maps for all product types; istSonstigesErlaubt, findProduktArtIdByName and
     * addRohstoffAndGetId query through here on each call.
     */
    public List<Map<String, Object>> getAlleRohstoffeMitID() {
        try {
            return rohstoffService.findAllAsMap();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden aller Produktarten mit IDs", e);
            return new ArrayList<>();
        }
    }

    /**
     * Idempotent add: an existing name returns true without writing or clearing caches; a new
     * filtration gets status "Aktiv", the default filtration icon and no category.
     */
    public boolean addFiltration(String bezeichnung) {
        try {
            if (filtrationService.existiertFiltration(bezeichnung)) {
                logger.logInfo("Verarbeitungsart '" + bezeichnung + "' existiert bereits - überspringe Einfügung");
                return true;
            }
            FiltrationDTO dto = new FiltrationDTO(0, bezeichnung, "Aktiv");
            dto.setIconPfad(ContainerIconCatalog.getDefaultFiltrationIconPath());
            filtrationService.erstelleFiltration(dto);
            clearCache();
            logger.logInfo("Verarbeitungsart erfolgreich hinzugefügt: " + bezeichnung);
            return true;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Hinzufügen der Verarbeitungsart: " + bezeichnung, e);
            return false;
        }
    }

    /**
     * Renames a filtration and keeps its other fields; false when the id is unknown or the update
     * fails.
     */
    public boolean updateFiltration(int filtrationId, String neueBezeichnung) {
        try {
            FiltrationDTO dto = filtrationService.findById(filtrationId);
            if (dto != null) {
                dto.setBezeichnung(neueBezeichnung);
                filtrationService.aktualisiereFiltration(dto);
                clearCache();
                return true;
            }
            return false;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Aktualisieren der Verarbeitungsart ID " + filtrationId, e);
            return false;
        }
    }

    /**
     * Writes the status exactly as given, null included, unlike the Stammdaten methods which fall
     * back to "Aktiv".
     */
    public boolean updateFiltrationStatus(int filtrationId, String status) {
        try {
            FiltrationDTO dto = filtrationService.findById(filtrationId);
            if (dto != null) {
                dto.setStatus(status);
                filtrationService.aktualisiereFiltration(dto);
                clearCache();
                return true;
            }
            return false;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Aktualisieren des Status für Verarbeitung ID " + filtrationId, e);
            return false;
        }
    }

    /**
     * Caches are cleared only after the service returns; an SQLException gives false.
     */
    public boolean deleteFiltration(int filtrationId) {
        try {
            filtrationService.loescheFiltration(filtrationId);
            clearCache();
            return true;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Löschen der Verarbeitungsart ID " + filtrationId, e);
            return false;
        }
    }

    /**
     * Uncached id and name rows for all filtrations; setFiltrationsFreigaben builds its loop from
     * this list.
     */
    public List<Map<String, Object>> getAlleFiltrationenMitID() {
        try {
            return filtrationService.findAllAsMap();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden aller Verarbeitungsarten mit IDs", e);
            return new ArrayList<>();
        }
    }

    /**
     * Treats an exception as an integrity violation if a link of its cause chain is an
     * SQLIntegrityConstraintViolationException or an SQLException with SQLState "23000", the
     * standard integrity constraint violation class; e.g. a wrapper SQLException with state null
     * whose cause carries "23000" returns true on the second step.
     */
    private static boolean isSqlDuplicateKey(Throwable t) {
        while (t != null) {
            if (t instanceof SQLIntegrityConstraintViolationException) {
                return true;
            }
            if (t instanceof SQLException) {
                String state = ((SQLException) t).getSQLState();
                if ("23000".equals(state)) {
                    return true;
                }
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * Passes a null icon path, so the default filtration icon is used.
     */
    public boolean erstelleFiltrationStammdaten(String bezeichnung, String status, Integer prodFiltrationKategorieId) {
        return erstelleFiltrationStammdaten(bezeichnung, status, prodFiltrationKategorieId, null);
    }

    /**
     * Creates a filtration with a trimmed name; an empty or already existing name throws
     * IllegalArgumentException, which is not caught here because only SQLException is, so it
     * reaches the caller.
     */
    public boolean erstelleFiltrationStammdaten(String bezeichnung, String status, Integer prodFiltrationKategorieId,
            String iconPfad) {
        String bez = bezeichnung != null ? bezeichnung.trim() : "";
        try {
            if (bez.isEmpty()) {
                throw new IllegalArgumentException("Bezeichnung ist erforderlich.");
            }
            // The pre-check gives a readable message for the usual duplicate; a duplicate that
            // still reaches the database is translated into the same message below.
            if (filtrationService.existiertFiltration(bez)) {
                throw new IllegalArgumentException("Eine Verarbeitung mit dieser Bezeichnung existiert bereits.");
            }
            // Null and empty status both become "Aktiv", a wider default than addRohstoff, which
            // replaces only null.
            FiltrationDTO dto = new FiltrationDTO(0, bez, status != null && !status.isEmpty() ? status : "Aktiv");
            dto.setProdIstFiltrationKategorieId(prodFiltrationKategorieId);
            dto.setIconPfad(iconPfad != null && !iconPfad.isBlank() ? iconPfad
                    : ContainerIconCatalog.getDefaultFiltrationIconPath());
            filtrationService.erstelleFiltration(dto);
            clearCache();
            return true;
        } catch (SQLException e) {
            // Integrity violations anywhere in the cause chain become the duplicate-name message;
            // other SQL failures are logged and yield false.
            if (isSqlDuplicateKey(e)) {
                throw new IllegalArgumentException("Eine Verarbeitung mit dieser Bezeichnung existiert bereits.");
            }
            logger.logError("ProductConfigurationManager: Fehler beim Anlegen der Verarbeitung: " + bez, e);
            return false;
        }
    }

    /**
     * Passes a null icon path, so the stored icon is kept.
     */
    public boolean aktualisiereFiltrationStammdaten(int filtrationId, String bezeichnung, String status, Integer prodFiltrationKategorieId) {
        return aktualisiereFiltrationStammdaten(filtrationId, bezeichnung, status, prodFiltrationKategorieId, null);
    }

    /**
     * Updates a filtration by id: validates the trimmed name, returns false for an unknown id,
     * rejects a name held by another filtration, then writes name, status and category.
     */
    public boolean aktualisiereFiltrationStammdaten(int filtrationId, String bezeichnung, String status,
            Integer prodFiltrationKategorieId, String iconPfad) {
        try {
            String neu = bezeichnung != null ? bezeichnung.trim() : "";
            if (neu.isEmpty()) {
                throw new IllegalArgumentException("Bezeichnung ist erforderlich.");
            }
            FiltrationDTO dto = filtrationService.findById(filtrationId);
            if (dto == null) {
                return false;
            }
            // The uniqueness query runs only when the name changes; e.g. renaming id 5 to a name
            // found on id 7 throws, while a lookup that returns id 5 itself passes.
            if (!neu.equals(dto.getBezeichnung())) {
                FiltrationDTO other = filtrationService.findByBezeichnung(neu);
                if (other != null && other.getFiltrationId() != filtrationId) {
                    throw new IllegalArgumentException("Eine Verarbeitung mit dieser Bezeichnung existiert bereits.");
                }
            }
            dto.setBezeichnung(neu);
            dto.setStatus(status != null && !status.isEmpty() ? status : "Aktiv");
            // The category is overwritten as given, so passing null clears an existing assignment.
            dto.setProdIstFiltrationKategorieId(prodFiltrationKategorieId);
            // Only null keeps the current icon; unlike creation, a blank string is written as it
            // is.
            if (iconPfad != null) {
                dto.setIconPfad(iconPfad);
            }
            filtrationService.aktualisiereFiltration(dto);
            clearCache();
            return true;
        } catch (SQLException e) {
            if (isSqlDuplicateKey(e)) {
                throw new IllegalArgumentException("Eine Verarbeitung mit dieser Bezeichnung existiert bereits.");
            }
            logger.logError("ProductConfigurationManager: Fehler beim Aktualisieren der Verarbeitung ID " + filtrationId, e);
            return false;
        }
    }

    /**
     * Resolves a trimmed name to its filtration id through the filtration service; null for blank
     * input, no match, or a database error.
     */
    public Integer findVerarbeitungIdByBezeichnung(String bezeichnung) {
        if (bezeichnung == null || bezeichnung.isBlank()) {
            return null;
        }
        try {
            FiltrationDTO filtration = filtrationService.findByBezeichnung(bezeichnung.trim());
            return filtration != null ? filtration.getFiltrationId() : null;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: findVerarbeitungIdByBezeichnung", e);
            return null;
        }
    }

    /** Aktive Gebinde-Konten für die Auswahl. */
    public List<KategorieAuswahlEintrag> getGebindeKategorienFuerAuswahl() {
        // Not cached, unlike the fruit, Verarbeitung and filtration category lists; each call
        // queries the service.
        try {
            return kategorieService.findAktiveGebindeKontenMitBezeichnung();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden der Gebinde-Kategorien", e);
            return new ArrayList<>();
        }
    }

    /** Sortierte Zeilen für die Kategorien-Verwaltung. */
    public List<Map<String, Object>> getAlleKategorienFuerVerwaltung() {
        // Uncached rows for category administration, in the order the service returns them.
        try {
            return kategorieService.findAllKategorienOrdered();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden der Kategorien-Liste", e);
            return new ArrayList<>();
        }
    }

    /**
     * Validation refusals are logged at info level and reported as false; on success all caches
     * are cleared so the cached category selections reload.
     */
    public boolean updateKategorieStammdaten(int kategorieId, String bezeichnung, String status) {
        try {
            kategorieService.aktualisiereKategorieStammdaten(kategorieId, bezeichnung, status);
            clearCache();
            return true;
        } catch (IllegalArgumentException e) {
            logger.logInfo("ProductConfigurationManager: Kategorie: " + e.getMessage());
            return false;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Aktualisieren der Kategorie ID " + kategorieId, e);
            return false;
        }
    }

    /**
     * Legt ein neues Produktions-Konto an.
     *
     * @return neue Kategorie-ID oder {@code null} bei Validierungsfehler / DB-Fehler
     */
    public Integer insertKategorieStammdaten(String konto, String bezeichnung, String status) {
        // Returns the new id from the service; validation and database failures both give null, so
        // the caller only sees that it failed.
        try {
            int id = kategorieService.legeNeuesKontoAn(konto, bezeichnung, status);
            clearCache();
            return id;
        } catch (IllegalArgumentException e) {
            logger.logInfo("ProductConfigurationManager: Neues Konto: " + e.getMessage());
            return null;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Anlegen des Kontos " + konto, e);
            return null;
        }
    }

    /**
     * Uncached report mapping rows prepared by the service for display.
     */
    public List<Map<String, Object>> getAlleRapportMappingsMitDetails() {
        try {
            return rapportMappingService.findAllForDisplay();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden des Rapport-Mappings", e);
            return new ArrayList<>();
        }
    }

    /**
     * Passes the mapping fields straight to the service; validation refusals become false with an
     * info log, database errors false with an error log.
     */
    public boolean addRapportMapping(int verarbeitungKatId, Integer artKatIdOrNull, String gebindeKontoOrNull,
            String rapportKonto) {
        try {
            rapportMappingService.insert(verarbeitungKatId, artKatIdOrNull, gebindeKontoOrNull, rapportKonto);
            clearCache();
            return true;
        } catch (IllegalArgumentException e) {
            logger.logInfo("ProductConfigurationManager: Rapport-Mapping: " + e.getMessage());
            return false;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Anlegen des Rapport-Mappings", e);
            return false;
        }
    }

    /**
     * Same handling as addRapportMapping, addressed by mappingId.
     */
    public boolean updateRapportMapping(int mappingId, int verarbeitungKatId, Integer artKatIdOrNull,
            String gebindeKontoOrNull, String rapportKonto) {
        try {
            rapportMappingService.update(mappingId, verarbeitungKatId, artKatIdOrNull, gebindeKontoOrNull, rapportKonto);
            clearCache();
            return true;
        } catch (IllegalArgumentException e) {
            logger.logInfo("ProductConfigurationManager: Rapport-Mapping: " + e.getMessage());
            return false;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Aktualisieren des Rapport-Mappings", e);
            return false;
        }
    }

    /**
     * Only SQLException is caught; an IllegalArgumentException from the service passes on to the
     * caller.
     */
    public boolean deleteRapportMapping(int mappingId) {
        try {
            rapportMappingService.delete(mappingId);
            clearCache();
            return true;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Löschen des Rapport-Mappings", e);
            return false;
        }
    }

    /**
     * Overload chain: this version adds a null category, the next adds a null icon path, and the
     * last builds the DTO, so a call here stores no category and the default Gebinde icon.
     */
    public boolean addGebinde(String bezeichnung, String einheit, Double menge, Double preis, Integer verpackungseinheitId, int sortierung, String status) {
        return addGebinde(bezeichnung, einheit, menge, preis, verpackungseinheitId, null, sortierung, status);
    }

    public boolean addGebinde(String bezeichnung, String einheit, Double menge, Double preis, Integer verpackungseinheitId, Integer kategorieId, int sortierung, String status) {
        return addGebinde(bezeichnung, einheit, menge, preis, verpackungseinheitId, kategorieId, sortierung, status, null);
    }

    public boolean addGebinde(String bezeichnung, String einheit, Double menge, Double preis, Integer verpackungseinheitId, Integer kategorieId,
            int sortierung, String status, String iconPfad) {
        try {
            // The price goes through BigDecimal.valueOf, which uses the double's shortest decimal
            // string: 1.1 becomes 1.1, whereas new BigDecimal(1.1) would be
            // 1.100000000000000088817841970012523233890533447265625. A null price stays null and a
            // null status becomes "Aktiv".
            GebindeDTO dto = new GebindeDTO(0, bezeichnung, einheit, menge, preis != null ? BigDecimal.valueOf(preis) : null,
                    verpackungseinheitId, sortierung, status != null ? status : "Aktiv");
            dto.setKategorieId(kategorieId);
            dto.setIconPfad(iconPfad != null && !iconPfad.isBlank() ? iconPfad
                    : ContainerIconCatalog.getDefaultGebindeIconPath());
            gebindeService.erstelleGebinde(dto);
            clearCache();
            logger.logInfo("ProductConfigurationManager: Gebinde erfolgreich hinzugefügt: " + bezeichnung);
            return true;
        } catch (IllegalArgumentException e) {
            logger.logInfo("ProductConfigurationManager: " + e.getMessage());
            return false;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Hinzufügen des Gebindes: " + bezeichnung, e);
            return false;
        }
    }

    /**
     * Like addGebinde but returns the id from the service, with null as the failure value.
     */
    public Integer addGebindeAndGetId(String bezeichnung, String einheit, Double menge, Double preis, Integer verpackungseinheitId, int sortierung, String status) {
        return addGebindeAndGetId(bezeichnung, einheit, menge, preis, verpackungseinheitId, null, sortierung, status);
    }

    public Integer addGebindeAndGetId(String bezeichnung, String einheit, Double menge, Double preis, Integer verpackungseinheitId, Integer kategorieId,
            int sortierung, String status) {
        return addGebindeAndGetId(bezeichnung, einheit, menge, preis, verpackungseinheitId, kategorieId, sortierung, status, null);
    }

    public Integer addGebindeAndGetId(String bezeichnung, String einheit, Double menge, Double preis, Integer verpackungseinheitId, Integer kategorieId,
            int sortierung, String status, String iconPfad) {
        try {
            GebindeDTO dto = new GebindeDTO(0, bezeichnung, einheit, menge, preis != null ? BigDecimal.valueOf(preis) : null,
                    verpackungseinheitId, sortierung, status != null ? status : "Aktiv");
            dto.setKategorieId(kategorieId);
            dto.setIconPfad(iconPfad != null && !iconPfad.isBlank() ? iconPfad
                    : ContainerIconCatalog.getDefaultGebindeIconPath());
            // The id comes from erstelleGebinde; the caches are cleared before it is returned, so
            // a following getAlleGebindeMitID reloads from the service.
            int neueId = gebindeService.erstelleGebinde(dto);
            clearCache();
            logger.logInfo("ProductConfigurationManager: Gebinde erfolgreich hinzugefügt mit ID: " + neueId + ", Bezeichnung: " + bezeichnung);
            return neueId;
        } catch (IllegalArgumentException e) {
            logger.logInfo("ProductConfigurationManager: " + e.getMessage());
            return null;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Hinzufügen des Gebindes: " + bezeichnung, e);
            return null;
        }
    }

    /**
     * Going through this overload writes a null category, so it clears an existing Gebinde
     * category rather than keeping it.
     */
    public boolean updateGebinde(int gebindeId, String bezeichnung, String einheit, Double menge, Double preis, Integer verpackungseinheitId, int sortierung, String status) {
        return updateGebinde(gebindeId, bezeichnung, einheit, menge, preis, verpackungseinheitId, null, sortierung, status);
    }

    public boolean updateGebinde(int gebindeId, String bezeichnung, String einheit, Double menge, Double preis, Integer verpackungseinheitId, Integer kategorieId,
            int sortierung, String status) {
        return updateGebinde(gebindeId, bezeichnung, einheit, menge, preis, verpackungseinheitId, kategorieId, sortierung, status, null);
    }

    /**
     * Loads the Gebinde, overwrites each editable field with the arguments (null price and
     * category stored as null, null status as "Aktiv"), keeps the icon only when iconPfad is null,
     * and saves in place; false for an unknown id or an SQLException.
     */
    public boolean updateGebinde(int gebindeId, String bezeichnung, String einheit, Double menge, Double preis, Integer verpackungseinheitId, Integer kategorieId,
            int sortierung, String status, String iconPfad) {
        try {
            GebindeDTO dto = gebindeService.findById(gebindeId);
            if (dto == null) {
                return false;
            }
            dto.setBezeichnung(bezeichnung);
            dto.setEinheit(einheit);
            dto.setMenge(menge);
            dto.setPreis(preis != null ? BigDecimal.valueOf(preis) : null);
            dto.setVerpackungseinheitId(verpackungseinheitId);
            dto.setKategorieId(kategorieId);
            dto.setSortierung(sortierung);
            dto.setStatus(status != null ? status : "Aktiv");
            if (iconPfad != null) {
                dto.setIconPfad(iconPfad);
            }
            gebindeService.aktualisiereGebinde(dto);
            clearCache();
            return true;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Aktualisieren des Gebindes ID " + gebindeId, e);
            return false;
        }
    }

    /**
     * Speichert die Bearbeitung eines Gebindes über die versionierende Service-Methode und liefert die resultierende ID.
     */
    public Integer speichereGebindeBearbeitung(int gebindeId, String bezeichnung, String einheit, Double menge, Double preis,
            Integer verpackungseinheitId, Integer kategorieId, int sortierung, String status, String iconPfad) {
        // Maps the arguments onto the loaded DTO like updateGebinde, but saves through
        // speichereBearbeitungMitVersionierung and returns the id that call yields instead of
        // gebindeId; null for an unknown id or an SQLException, while an IllegalArgumentException
        // is not caught.
        try {
            GebindeDTO dto = gebindeService.findById(gebindeId);
            if (dto == null) {
                return null;
            }
            dto.setBezeichnung(bezeichnung);
            dto.setEinheit(einheit);
            dto.setMenge(menge);
            dto.setPreis(preis != null ? BigDecimal.valueOf(preis) : null);
            dto.setVerpackungseinheitId(verpackungseinheitId);
            dto.setKategorieId(kategorieId);
            dto.setSortierung(sortierung);
            dto.setStatus(status != null ? status : "Aktiv");
            if (iconPfad != null) {
                dto.setIconPfad(iconPfad);
            }
            int resultId = gebindeService.speichereBearbeitungMitVersionierung(dto);
            clearCache();
            return resultId;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Speichern der Gebinde-Bearbeitung ID " + gebindeId, e);
            return null;
        }
    }

    /**
     * Writes the status string as given, without the "Aktiv" fallback used by the edit methods.
     */
    public boolean updateGebindeStatus(int gebindeId, String status) {
        try {
            gebindeService.aktualisiereStatus(gebindeId, status);
            clearCache();
            return true;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Aktualisieren des Status für Gebinde ID " + gebindeId, e);
            return false;
        }
    }

    /**
     * Leaves the usage check and deletion to the service; caches are cleared only when it reports
     * success, and false covers both a refusal and a database failure.
     */
    public boolean deleteTemporaerGebindeIfUnused(int gebindeId) {
        try {
            boolean success = gebindeService.loescheTemporaerIfUnused(gebindeId);
            if (success) {
                clearCache();
            }
            return success;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Löschen des temporären Gebindes ID " + gebindeId, e);
            return false;
        }
    }

    /**
     * Sets the literal status "deaktiviert", the same value deactivateVerpackungseinheit writes
     * for packaging units.
     */
    public boolean deactivateGebinde(int gebindeId) {
        try {
            gebindeService.aktualisiereStatus(gebindeId, "deaktiviert");
            clearCache();
            logger.logInfo("ProductConfigurationManager: Gebinde ID " + gebindeId + " wurde deaktiviert");
            return true;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Deaktivieren des Gebindes ID " + gebindeId, e);
            return false;
        }
    }

    /**
     * Lazily cached rows for all Gebinde, with the same double-checked pattern and shared monitor
     * as the category getters; a failed load caches an empty list until clearCache.
     */
    public List<Map<String, Object>> getAlleGebindeMitID() {
        List<Map<String, Object>> cached = cachedAlleGebindeMitId;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            if (cachedAlleGebindeMitId != null) {
                return cachedAlleGebindeMitId;
            }
            try {
                cachedAlleGebindeMitId = gebindeService.findAllAsMap();
                return cachedAlleGebindeMitId;
            } catch (SQLException e) {
                logger.logError("ProductConfigurationManager: Fehler beim Laden der Gebinde", e);
                cachedAlleGebindeMitId = new ArrayList<>();
                return cachedAlleGebindeMitId;
            }
        }
    }

    /**
     * Caches the service's initialization check; a failure is stored as false, so the method keeps
     * answering false without asking again until clearCache runs.
     */
    public boolean areGebindeInitialized() {
        Boolean cached = cachedGebindeInitialized;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            if (cachedGebindeInitialized != null) {
                return cachedGebindeInitialized;
            }
            try {
                cachedGebindeInitialized = gebindeService.areGebindeInitialized();
                return cachedGebindeInitialized;
            } catch (SQLException e) {
                logger.logError("ProductConfigurationManager: Fehler beim Prüfen der Gebinde-Initialisierung", e);
                cachedGebindeInitialized = false;
                return cachedGebindeInitialized;
            }
        }
    }

    /**
     * Only active packaging units, read through findAktiveAsMap; not cached.
     */
    public List<Map<String, Object>> getAlleVerpackungseinheiten() {
        try {
            return verpackungseinheitService.findAktiveAsMap();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden der Verpackungseinheiten", e);
            return new ArrayList<>();
        }
    }

    /**
     * Includes inactive units; same service call as getAlleVerpackungseinheitenMitID, the two
     * differ only in their log message.
     */
    public List<Map<String, Object>> getAlleVerpackungseinheitenMitStatus() {
        try {
            return verpackungseinheitService.findAllAsMap();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden der Verpackungseinheiten", e);
            return new ArrayList<>();
        }
    }

    public boolean addVerpackungseinheit(String bezeichnung, String einheit, Integer menge, int sortierung, String status) {
        return addVerpackungseinheit(bezeichnung, einheit, menge, sortierung, status, null);
    }

    /**
     * Creates a packaging unit with an integer quantity; a null status becomes "Aktiv" and a null
     * or blank icon the packaging default, and database failures give false.
     */
    public boolean addVerpackungseinheit(String bezeichnung, String einheit, Integer menge, int sortierung, String status, String iconPfad) {
        try {
            VerpackungseinheitDTO dto = new VerpackungseinheitDTO(0, bezeichnung, einheit, menge, sortierung, status != null ? status : "Aktiv");
            dto.setIconPfad(iconPfad != null && !iconPfad.isBlank() ? iconPfad
                    : ContainerIconCatalog.getDefaultVerpackungIconPath());
            verpackungseinheitService.erstelleVerpackungseinheit(dto);
            clearCache();
            return true;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Hinzufügen der Verpackungseinheit: " + bezeichnung, e);
            return false;
        }
    }

    public boolean updateVerpackungseinheit(int verpackungseinheitId, String neueBezeichnung, String einheit, Integer menge, int sortierung, String status) {
        return updateVerpackungseinheit(verpackungseinheitId, neueBezeichnung, einheit, menge, sortierung, status, null);
    }

    /**
     * Overwrites name, unit, quantity, sort order and status on the loaded DTO; only a null
     * iconPfad keeps the stored icon, and an unknown id gives false.
     */
    public boolean updateVerpackungseinheit(int verpackungseinheitId, String neueBezeichnung, String einheit, Integer menge, int sortierung, String status,
            String iconPfad) {
        try {
            VerpackungseinheitDTO dto = verpackungseinheitService.findById(verpackungseinheitId);
            if (dto == null) {
                return false;
            }
            dto.setBezeichnung(neueBezeichnung);
            dto.setEinheit(einheit);
            dto.setMenge(menge);
            dto.setSortierung(sortierung);
            dto.setStatus(status != null ? status : "Aktiv");
            if (iconPfad != null) {
                dto.setIconPfad(iconPfad);
            }
            verpackungseinheitService.aktualisiereVerpackungseinheit(dto);
            clearCache();
            return true;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Aktualisieren der Verpackungseinheit ID " + verpackungseinheitId, e);
            return false;
        }
    }

    /**
     * Status-only change to the literal "deaktiviert"; activateVerpackungseinheit below writes
     * "Aktiv".
     */
    public boolean deactivateVerpackungseinheit(int verpackungseinheitId) {
        try {
            verpackungseinheitService.aktualisiereStatus(verpackungseinheitId, "deaktiviert");
            clearCache();
            return true;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Deaktivieren der Verpackungseinheit ID " + verpackungseinheitId, e);
            return false;
        }
    }

    public boolean activateVerpackungseinheit(int verpackungseinheitId) {
        try {
            verpackungseinheitService.aktualisiereStatus(verpackungseinheitId, "Aktiv");
            clearCache();
            return true;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Aktivieren der Verpackungseinheit ID " + verpackungseinheitId, e);
            return false;
        }
    }

    /**
     * Same query as getAlleVerpackungseinheitenMitStatus, inactive units included.
     */
    public List<Map<String, Object>> getAlleVerpackungseinheitenMitID() {
        try {
            return verpackungseinheitService.findAllAsMap();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden aller Verpackungseinheiten mit IDs", e);
            return new ArrayList<>();
        }
    }

    /**
     * Adds a Verarbeitung with status "Aktiv" and the default icon; unlike addFiltration it makes
     * no existence check first, so handling of a duplicate name is left to the service and
     * database.
     */
    public boolean addVerarbeitung(String bezeichnung) {
        try {
            VerarbeitungDTO dto = new VerarbeitungDTO(0, bezeichnung, "Aktiv");
            dto.setIconPfad(ContainerIconCatalog.getDefaultVerarbeitungIconPath());
            verarbeitungService.erstelleVerarbeitung(dto);
            clearCache();
            return true;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Hinzufügen der Haltbarkeit: " + bezeichnung, e);
            return false;
        }
    }

    public boolean updateVerarbeitung(int verarbeitungId, String neueBezeichnung) {
        try {
            VerarbeitungDTO dto = verarbeitungService.findById(verarbeitungId);
            if (dto != null) {
                dto.setBezeichnung(neueBezeichnung);
                verarbeitungService.aktualisiereVerarbeitung(dto);
                clearCache();
                return true;
            }
            return false;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Aktualisieren der Haltbarkeit ID " + verarbeitungId, e);
            return false;
        }
    }

    /**
     * The status is written as given, null included.
     */
    public boolean updateVerarbeitungStatus(int verarbeitungId, String status) {
        try {
            VerarbeitungDTO dto = verarbeitungService.findById(verarbeitungId);
            if (dto != null) {
                dto.setStatus(status);
                verarbeitungService.aktualisiereVerarbeitung(dto);
                clearCache();
                return true;
            }
            return false;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Aktualisieren des Status für Haltbarkeit ID " + verarbeitungId, e);
            return false;
        }
    }

    /**
     * Validation refusals from the service are logged as warnings and reported as false, the same
     * handling as deleteProduktArt.
     */
    public boolean deleteVerarbeitung(int verarbeitungId) {
        try {
            verarbeitungService.loescheVerarbeitung(verarbeitungId);
            clearCache();
            return true;
        } catch (IllegalArgumentException e) {
            logger.logWarning("ProductConfigurationManager: " + e.getMessage());
            return false;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Löschen der Haltbarkeit ID " + verarbeitungId, e);
            return false;
        }
    }

    /**
     * Uncached id and name rows for all Verarbeitung entries.
     */
    public List<Map<String, Object>> getAlleVerarbeitungenMitID() {
        try {
            return verarbeitungService.findAllAsMap();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden aller Haltbarkeiten mit IDs", e);
            return new ArrayList<>();
        }
    }

    /**
     * Legt eine Haltbarkeit mit Stammkonto-Zuordnung an.
     *
     * @param prodVerarbeitungKategorieId darf {@code null} sein
     * @throws IllegalArgumentException bei leerer Bezeichnung oder Duplikat
     */
    public boolean erstelleVerarbeitungStammdaten(String bezeichnung, String status, Integer prodVerarbeitungKategorieId) {
        return erstelleVerarbeitungStammdaten(bezeichnung, status, prodVerarbeitungKategorieId, null);
    }

    /**
     * Unlike erstelleFiltrationStammdaten there is no existence query before inserting; duplicates
     * are recognised only from the integrity violation in the SQLException and reported with the
     * Haltbarkeit message.
     */
    public boolean erstelleVerarbeitungStammdaten(String bezeichnung, String status, Integer prodVerarbeitungKategorieId,
            String iconPfad) {
        String bez = bezeichnung != null ? bezeichnung.trim() : "";
        try {
            if (bez.isEmpty()) {
                throw new IllegalArgumentException("Bezeichnung ist erforderlich.");
            }
            VerarbeitungDTO dto = new VerarbeitungDTO(0, bez, status != null && !status.isEmpty() ? status : "Aktiv");
            dto.setProdIstVerarbeitungKategorieId(prodVerarbeitungKategorieId);
            dto.setIconPfad(iconPfad != null && !iconPfad.isBlank() ? iconPfad
                    : ContainerIconCatalog.getDefaultVerarbeitungIconPath());
            verarbeitungService.erstelleVerarbeitung(dto);
            clearCache();
            return true;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (SQLException e) {
            if (isSqlDuplicateKey(e)) {
                throw new IllegalArgumentException("Eine Haltbarkeit mit dieser Bezeichnung existiert bereits.");
            }
            logger.logError("ProductConfigurationManager: Fehler beim Anlegen der Haltbarkeit: " + bez, e);
            return false;
        }
    }

    /**
     * Aktualisiert Bezeichnung, Status und Stammkonto-Zuordnung für eine Haltbarkeit.
     *
     * @return {@code true} bei Erfolg; {@code false} wenn kein Datensatz für die ID existiert
     */
    public boolean aktualisiereVerarbeitungStammdaten(int verarbeitungId, String bezeichnung, String status,
            Integer prodVerarbeitungKategorieId) {
        return aktualisiereVerarbeitungStammdaten(verarbeitungId, bezeichnung, status, prodVerarbeitungKategorieId, null);
    }

    /**
     * Same steps as aktualisiereFiltrationStammdaten: non-empty trimmed name, false for an unknown
     * id, uniqueness check only on a changed name, null or empty status to "Aktiv", category
     * overwritten, icon kept only for null.
     */
    public boolean aktualisiereVerarbeitungStammdaten(int verarbeitungId, String bezeichnung, String status,
            Integer prodVerarbeitungKategorieId, String iconPfad) {
        try {
            String neu = bezeichnung != null ? bezeichnung.trim() : "";
            if (neu.isEmpty()) {
                throw new IllegalArgumentException("Bezeichnung ist erforderlich.");
            }
            VerarbeitungDTO dto = verarbeitungService.findById(verarbeitungId);
            if (dto == null) {
                return false;
            }
            if (!neu.equals(dto.getBezeichnung())) {
                VerarbeitungDTO other = verarbeitungService.findByBezeichnung(neu);
                // Another row holding the new name blocks the rename; finding the row itself
                // passes.
                if (other != null && other.getVerarbeitungId() != verarbeitungId) {
                    throw new IllegalArgumentException("Eine Haltbarkeit mit dieser Bezeichnung existiert bereits.");
                }
            }
            dto.setBezeichnung(neu);
            dto.setStatus(status != null && !status.isEmpty() ? status : "Aktiv");
            dto.setProdIstVerarbeitungKategorieId(prodVerarbeitungKategorieId);
            if (iconPfad != null) {
                dto.setIconPfad(iconPfad);
            }
            verarbeitungService.aktualisiereVerarbeitung(dto);
            clearCache();
            return true;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (SQLException e) {
            if (isSqlDuplicateKey(e)) {
                throw new IllegalArgumentException("Eine Haltbarkeit mit dieser Bezeichnung existiert bereits.");
            }
            logger.logError("ProductConfigurationManager: Fehler beim Aktualisieren der Haltbarkeit ID " + verarbeitungId, e);
            return false;
        }
    }

    /**
     * Resolves a trimmed Haltbarkeit name to its Verarbeitung id; null for blank input, no match
     * or an SQLException.
     */
    public Integer findHaltbarkeitIdByBezeichnung(String bezeichnung) {
        if (bezeichnung == null || bezeichnung.isBlank()) {
            return null;
        }
        try {
            VerarbeitungDTO haltbarkeit = verarbeitungService.findByBezeichnung(bezeichnung.trim());
            return haltbarkeit != null ? haltbarkeit.getVerarbeitungId() : null;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: findHaltbarkeitIdByBezeichnung", e);
            return null;
        }
    }

    /**
     * Sets or removes one product type and filtration release; caches are cleared and an info line
     * logged only when the service reports success.
     */
    public boolean setFiltrationsFreigabe(int rohstoffId, int filtrationId, boolean zulaessig) {
        try {
            boolean success = rohstoffService.setzeFiltrationsFreigabe(rohstoffId, filtrationId, zulaessig);
            if (success) {
                clearCache();
                logger.logInfo("ProductConfigurationManager: Verarbeitungsfreigabe gesetzt - Rohstoff_ID: " + rohstoffId + ", Filtration_ID: " + filtrationId + ", Zulaessig: " + zulaessig);
            }
            return success;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Setzen der Verarbeitungsfreigabe", e);
            return false;
        }
    }

    /**
     * Rewrites the releases of one product type against the full filtration list: a filtration
     * whose name appears in zulaessigeVerarbeitungen is set allowed, the others not allowed; e.g.
     * filtrations A, B, C with the list [A, C] gives A true, B false, C true.
     */
    public boolean setFiltrationsFreigaben(int rohstoffId, List<String> zulaessigeVerarbeitungen) {
        // With no database connection nothing is attempted and false is returned.
        if (!isConnectionAvailable()) {
            logger.logError("ProductConfigurationManager: Keine Datenbankverbindung verfügbar", new Exception("Verbindung nicht verfügbar"));
            return false;
        }

        try {
            List<Map<String, Object>> alleVerarbeitungen = getAlleFiltrationenMitID();
            boolean success = true;

            // A failed single release does not stop the loop; the remaining releases are still
            // written and the overall result becomes false. Each successful step clears the caches
            // again.
            for (Map<String, Object> verarbeitung : alleVerarbeitungen) {
                String verarbeitungName = (String) verarbeitung.get("bezeichnung");
                int filtrationId = (Integer) verarbeitung.get("id");
                // Matching uses List.contains, so it is exact and case-sensitive; a null list
                // throws NullPointerException, caught below as false, unless there are no
                // filtrations at all, in which case the result is true.
                boolean zulaessig = zulaessigeVerarbeitungen.contains(verarbeitungName);
                boolean freigabeSuccess = setFiltrationsFreigabe(rohstoffId, filtrationId, zulaessig);
                if (!freigabeSuccess) {
                    success = false;
                }
            }

            return success;
        } catch (Exception e) {
            logger.logError("ProductConfigurationManager: Fehler beim Setzen der Verarbeitungsfreigaben für Rohstoff_ID: " + rohstoffId, e);
            return false;
        }
    }

    /**
     * Sets or removes one Verarbeitung and Gebinde release; caches are cleared only on reported
     * success.
     */
    public boolean setGebindeFreigabe(int verarbeitungId, int gebindeId, boolean zulaessig) {
        try {
            boolean success = verarbeitungService.setzeGebindeFreigabe(verarbeitungId, gebindeId, zulaessig);
            if (success) {
                clearCache();
            }
            return success;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Setzen der Gebindefreigabe", e);
            return false;
        }
    }

    /**
     * Uncached release rows between product types and filtrations; empty on an SQLException.
     */
    public List<Map<String, Object>> getAlleVerarbeitungsFreigaben() {
        try {
            return rohstoffService.findeAlleVerarbeitungsFreigaben();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden aller Verarbeitungsfreigaben", e);
            return new ArrayList<>();
        }
    }

    /**
     * Uncached release rows between Verarbeitung entries and Gebinde; empty on an SQLException.
     */
    public List<Map<String, Object>> getAlleGebindeFreigaben() {
        try {
            return verarbeitungService.findeAlleGebindeFreigaben();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden aller Gebindefreigaben", e);
            return new ArrayList<>();
        }
    }

    /**
     * Copies the Gebinde releases from one id to another through the service; caches are cleared
     * only when it reports success.
     */
    public boolean uebertrageGebindeFreigaben(int alteGebindeId, int neueGebindeId) {
        try {
            boolean success = verarbeitungService.uebertrageGebindeFreigaben(alteGebindeId, neueGebindeId);
            if (success) {
                clearCache();
            }
            return success;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Übertragen der Gebindefreigaben", e);
            return false;
        }
    }

    /**
     * Uncached overview rows of production presets; empty list on an SQLException.
     */
    public List<Map<String, Object>> getProduktionsVoreinstellungenUebersicht() {
        try {
            return produktionsVoreinstellungVerwaltungService.ladeUebersichtZeilen();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden der Standard-Produktionskontierung", e);
            return new ArrayList<>();
        }
    }

    /** Lädt alle Auftragsbezüge. */
    public List<Map<String, Object>> getAlleAuftragsbezuege() {
        // Uncached list from the presets service; empty on an SQLException.
        try {
            return produktionsVoreinstellungVerwaltungService.ladeAlleAuftragsbezuege();
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Fehler beim Laden der Auftragsbezüge", e);
            return new ArrayList<>();
        }
    }

    /**
     * Removes the preset described by a row map; a null row returns false before any service call,
     * and validation refusals give false with an info log.
     */
    public boolean entferneProduktionsVoreinstellung(Map<String, Object> zeile) {
        if (zeile == null) {
            return false;
        }
        try {
            produktionsVoreinstellungVerwaltungService.entfernen(zeile);
            clearCache();
            return true;
        } catch (IllegalArgumentException e) {
            logger.logInfo("ProductConfigurationManager: " + e.getMessage());
            return false;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Kontierung entfernen", e);
            return false;
        }
    }

    /**
     * Saves a changed category for the row; a null row gives false, neueKategorieId is passed on
     * unchanged with null included, and an IllegalArgumentException is not caught here, unlike in
     * entferneProduktionsVoreinstellung.
     */
    public boolean speichereProduktionsVoreinstellungBearbeitet(Map<String, Object> zeile, Integer neueKategorieId) {
        if (zeile == null) {
            return false;
        }
        try {
            produktionsVoreinstellungVerwaltungService.speichernBearbeitung(zeile, neueKategorieId);
            clearCache();
            return true;
        } catch (SQLException e) {
            logger.logError("ProductConfigurationManager: Kontierung speichern", e);
            return false;
        }
    }
}
