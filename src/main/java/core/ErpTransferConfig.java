/*
 * Keeps invoice-export settings in static caches: scalar key/value settings, a list of VAT codes
 * with a default id, and a list of extra invoice lines. These are backed by three repositories in
 * the main database, and only the export folder stays in a local properties file. load() reads the
 * local file once, then ensureDbBackend() runs a one-time migration from legacy properties, a
 * cache reload and the insertion of missing default keys, all in one transaction. Setters update
 * the caches first and write through to the database when the backend is ready; otherwise they
 * queue values in the pending fields, which are re-applied on the next successful
 * ensureDbBackend(). save() writes the local file and then rewrites all three tables from the
 * caches, and the remaining methods build user-facing messages and apply the own-production and
 * invoice-number rules.
 */
package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import repo.ErpTransferEinstellungRepo;
import repo.ErpTransferMwstCodeRepo;
import repo.ErpTransferZusatzartikelRepo;

import util.LogManager;

/**
 * ERPTransfer-Einstellungen (AgroOffice-Schnittstelle).
 * <p>
 * Persistenz in der Hauptdatenbank (Einstellungen, MWST-Codes, Zusatzartikel).
 * Lokal bleibt nur {@code erptansfer.export.dir}.
 */
public final class ErpTransferConfig {

    private static final LogManager logger = LogManager.getInstance();
    /**
     * Resolved once when the class initialises; after save() the file holds only the export folder
     * key.
     */
    private static final String CONFIG_PATH = DBPathHelper.getBasePath() + File.separator + "config"
            + File.separator + "erptansfer_config.properties";

    /**
     * All keys share the "erptansfer." prefix, which isPersistedInDbSettings uses to decide which
     * legacy properties move into the settings table during migration.
     */
    public static final String KEY_MWST_CODES = "erptansfer.mwst.codes";
    public static final String KEY_MWST_DEFAULT_ID = "erptansfer.mwst.default.id";
    public static final String KEY_MWST_OHNE = "erptansfer.mwst.ohne";
    /** @deprecated Erfolgskonto ist immer Pflicht — Export wird bei fehlendem Konto abgebrochen. */
    @Deprecated
    public static final String KEY_ERFOLGSKONTO = "erptansfer.erfolgskonto";
    /** @deprecated Erfolgskonto ist immer Pflicht — Export wird bei fehlendem Konto abgebrochen. */
    @Deprecated
    public static final String KEY_ERFOLGSKONTO_OHNE = "erptansfer.erfolgskonto.ohne";
    public static final String KEY_ZUSATZ_IDS = "erptansfer.zusatz.ids";
    public static final String KEY_EXPORT_DIR = "erptansfer.export.dir";
    /**
     * Marker written as "true" by the migration and by every save(); while the table holds it with
     * that value, migrateFromLegacyIfNeeded returns at once.
     */
    public static final String KEY_DB_MIGRATED = "erptansfer.db.migrated";

    public static final String KEY_ZV_ID = "erptansfer.zv.id";
    public static final String KEY_ZAHLUNGSART = "erptansfer.zahlungsart";
    public static final String KEY_AKTIVKONTO = "erptansfer.aktivkonto";
    public static final String KEY_QR_IBAN = "erptansfer.qr.iban";
    public static final String KEY_QR_BANKCODE = "erptansfer.qr.bankcode";
    public static final String KEY_ZAHLUNGSFRIST = "erptansfer.zahlungsfrist";
    public static final String KEY_RGNR_PREFIX = "erptansfer.rgnr.prefix";
    public static final String KEY_EIGENPRODUKTION_AUSSCHLIESSEN = "erptansfer.eigenproduktion.ausschliessen";
    /** Fester MWST-Code 0/0 für «Ohne MWST». */
    public static final MwstCode OHNE_MWST = new MwstCode("0", "0");

    /**
     * The code strings are what gets stored under KEY_ZAHLUNGSART; the default "7" in
     * defaultScalarSettings is the code of QR_RECHNUNG.
     */
    public enum ZahlungsArt {
        ROTER_ES("1", "Roter ES"),
        ESR("2", "ESR"),
        LSV("3", "LSV"),
        DEBIT_DIRECT("4", "DebitDirect"),
        LSV_PLUS("5", "LSV+"),
        E_RECHNUNG("6", "E-Rechnung"),
        QR_RECHNUNG("7", "QR-Rechnung");

        public final String code;
        public final String label;

        ZahlungsArt(String code, String label) {
            this.code = code;
            this.label = label;
        }

        public String display() {
            return code + " – " + label;
        }

        /**
         * Trims the input and compares it with each code, so " 3 " gives LSV; null, blank or
         * unknown input such as "9" falls back to QR_RECHNUNG.
         */
        public static ZahlungsArt fromCode(String code) {
            if (code == null || code.isBlank()) return QR_RECHNUNG;
            String c = code.trim();
            for (ZahlungsArt z : values()) {
                if (z.code.equals(c)) return z;
            }
            return QR_RECHNUNG;
        }
    }

    /**
     * Immutable id/rate pair; null parts become "", so id comparisons elsewhere never meet null.
     */
    public static final class MwstCode {
        public final String id;
        public final String satz;

        public MwstCode(String id, String satz) {
            this.id = id != null ? id.trim() : "";
            this.satz = satz != null ? satz.trim() : "";
        }

        /**
         * Both parts must be non-empty after trimming; parseMwstCodes and setMwstCodes drop codes
         * that fail this.
         */
        public boolean isValid() {
            return !id.isEmpty() && !satz.isEmpty();
        }
    }

    /** Zusätzliche Position für den Rechnungsexport. */
    public static final class Zusatzartikel {
        public String id;
        public String artikelNummer = "";
        public String bezeichnung = "";
        public BigDecimal preis = BigDecimal.ZERO;
        public String einheit = "Stk";
        public String mwstId = "";
        public String erfolgskonto = "";
        public boolean aktiv = true;
        /** Automatisch beim Export. */
        public boolean automatisch = false;
        /** Optionale Mindermenge in Litern. */
        public BigDecimal mindermengeLiter;
        /** Menge für den Export. */
        public BigDecimal menge = BigDecimal.ONE;

        /**
         * A zero price still passes; only a null price fails. Both the manual and automatic list
         * filters and the missing-account label lists rely on this check.
         */
        public boolean isExportierbar() {
            return aktiv && bezeichnung != null && !bezeichnung.isBlank()
                    && artikelNummer != null && !artikelNummer.isBlank()
                    && preis != null;
        }
    }

    /**
     * Holds the export folder plus whatever other keys the local file contained; those other keys
     * are only read as a source during migration.
     */
    private static final Properties localProps = new Properties();

    /**
     * In-memory copy of the settings table keyed by full property name; get() reads every
     * non-structured, non-local key from here. If the database cannot be reached it is filled with
     * defaults so readers still get values.
     */
    private static final Map<String, String> dbSettings = new LinkedHashMap<>();
    /** Scalar values set while the DB backend was not ready; re-applied after the cache reload. */
    private static final Map<String, String> pendingSettings = new LinkedHashMap<>();
    /** MWST codes and Zusatzartikel set while the DB backend was not ready; null when none. */
    private static List<MwstCode> pendingMwst;
    private static List<Zusatzartikel> pendingZusatz;
    /**
     * Never left empty by this class: reload seeds it with OHNE_MWST and setMwstCodes rejects an
     * empty valid list.
     */
    private static List<MwstCode> mwstCache = new ArrayList<>();
    private static String mwstDefaultIdCache = "0";
    private static List<Zusatzartikel> zusatzCache = new ArrayList<>();
    /**
     * Guards only the local file read; later load() calls still retry the database setup.
     */
    private static boolean loaded;
    /**
     * True only after the setup transaction completed; it decides between writing through to the
     * database and queuing in the pending fields.
     */
    private static boolean dbBackendReady;

    /**
     * Each repository call used here receives the Connection handed to the DBManager.inTransaction
     * callback, so reads and writes in one callback share a transaction.
     */
    private static final ErpTransferEinstellungRepo einstellungRepo = new ErpTransferEinstellungRepo();
    private static final ErpTransferMwstCodeRepo mwstRepo = new ErpTransferMwstCodeRepo();
    private static final ErpTransferZusatzartikelRepo zusatzRepo = new ErpTransferZusatzartikelRepo();

    private ErpTransferConfig() {
    }

    /**
     * The first call reads the local file, and a missing or unreadable file just leaves localProps
     * empty, with a warning in the unreadable case. Every call then tries ensureDbBackend, which
     * returns at once once ready, so plain getters keep retrying the database until it succeeds.
     */
    public static synchronized void load() {
        if (loaded) {
            ensureDbBackend();
            return;
        }
        File f = new File(CONFIG_PATH);
        if (f.exists() && f.canRead()) {
            try (FileInputStream in = new FileInputStream(f)) {
                localProps.load(in);
            } catch (IOException e) {
                logger.logWarning("ERPTransfer-Config (lokal) konnte nicht gelesen werden: " + e.getMessage());
            }
        }
        // Guarantees the export folder key exists, so get() on it returns "" instead of the
        // caller's default.
        if (localProps.getProperty(KEY_EXPORT_DIR) == null) {
            localProps.setProperty(KEY_EXPORT_DIR, "");
        }
        loaded = true;
        ensureDbBackend();
    }

    /**
     * Builds a fresh map on every call; it serves as the offline fallback, as the putIfAbsent
     * source in reload, as the set of keys persistMissingDefaultKeys inserts and as the base of
     * migrated scalars.
     */
    private static Map<String, String> defaultScalarSettings() {
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put(KEY_ZV_ID, "1");
        defaults.put(KEY_ZAHLUNGSART, "7");
        defaults.put(KEY_AKTIVKONTO, "1021");
        defaults.put(KEY_QR_IBAN, "");
        defaults.put(KEY_QR_BANKCODE, "000000");
        defaults.put(KEY_MWST_OHNE, "true");
        defaults.put(KEY_ZAHLUNGSFRIST, "30");
        defaults.put("erptansfer.nur.geprueft", "true");
        defaults.put("erptansfer.subauftrag.titel", "true");
        defaults.put("erptansfer.posten.text.typ", "2");
        defaults.put("erptansfer.subauftrag.titel.format", "{art}, Subauftrag Nr. {nr}");
        defaults.put(KEY_RGNR_PREFIX, "");
        defaults.put(KEY_EIGENPRODUKTION_AUSSCHLIESSEN, "true");
        return defaults;
    }

    /**
     * The order inside the transaction matters: migration first so legacy values land in the
     * tables before the reload reads them, then the reload replaces all caches, then missing
     * defaults are inserted, and last the pending in-memory values overlay what was read. The
     * pending values are only put into the caches here, not written to the database in this
     * transaction.
     */
    private static synchronized void ensureDbBackend() {
        if (dbBackendReady) {
            return;
        }
        try {
            DBManager.inTransaction(conn -> {
                migrateFromLegacyIfNeeded(conn);
                reloadCachesFromDb(conn);
                persistMissingDefaultKeys(conn);
                dbSettings.putAll(pendingSettings);
                if (pendingMwst != null) {
                    mwstCache = pendingMwst;
                    mwstDefaultIdCache = dbSettings.get(KEY_MWST_DEFAULT_ID);
                }
                if (pendingZusatz != null) {
                    zusatzCache = pendingZusatz;
                }
                return null;
            });
            // The flag and the pending clears run only after the transaction returned normally; on
            // any exception the pending data stays queued for the next attempt.
            dbBackendReady = true;
            pendingSettings.clear();
            pendingMwst = null;
            pendingZusatz = null;
        } catch (Exception e) {
            logger.logWarning("ERPTransfer-DB-Backend noch nicht verfügbar: " + e.getMessage());
            if (dbSettings.isEmpty()) {
                dbSettings.putAll(defaultScalarSettings());
            }
            if (mwstCache.isEmpty()) {
                mwstCache = new ArrayList<>(List.of(OHNE_MWST));
                mwstDefaultIdCache = OHNE_MWST.id;
            }
        }
    }

    /**
     * Null database values become "" and keys absent from the table take defaults in memory only.
     * An empty VAT table is seeded and written with OHNE_MWST as default, and when the repository
     * reports no default id the first code's id is used.
     */
    private static void reloadCachesFromDb(Connection conn) throws SQLException {
        dbSettings.clear();
        for (Map.Entry<String, String> e : einstellungRepo.findAll(conn).entrySet()) {
            dbSettings.put(e.getKey(), e.getValue() != null ? e.getValue() : "");
        }
        for (Map.Entry<String, String> e : defaultScalarSettings().entrySet()) {
            dbSettings.putIfAbsent(e.getKey(), e.getValue());
        }
        mwstCache = new ArrayList<>(mwstRepo.findAll(conn));
        if (mwstCache.isEmpty()) {
            mwstCache.add(OHNE_MWST);
            mwstRepo.replaceAll(conn, mwstCache, OHNE_MWST.id);
        }
        String def = mwstRepo.findDefaultId(conn);
        mwstDefaultIdCache = def != null ? def : mwstCache.get(0).id;
        zusatzCache = new ArrayList<>(zusatzRepo.findAll(conn));
    }

    /**
     * Reads the table again instead of dbSettings, because dbSettings already holds defaults from
     * putIfAbsent and cannot show which keys are absent in the database.
     */
    private static void persistMissingDefaultKeys(Connection conn) throws SQLException {
        Map<String, String> existing = einstellungRepo.findAll(conn);
        Map<String, String> missing = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : defaultScalarSettings().entrySet()) {
            if (!existing.containsKey(e.getKey())) {
                missing.put(e.getKey(), e.getValue() != null ? e.getValue() : "");
            }
        }
        if (!missing.isEmpty()) {
            einstellungRepo.upsertAll(conn, missing);
            dbSettings.putAll(missing);
            logger.logInfo("ERPTransfer: fehlende Einstellungsschlüssel in DB angelegt: " + missing.keySet());
        }
    }

    /**
     * Einmalige Migration aus lokaler Properties-Datei und optional Shared-Konfiguration.
     */
    private static void migrateFromLegacyIfNeeded(Connection conn) throws SQLException {
        // Any marker value other than "true" (case-insensitive) reruns the migration. The steps
        // are: copy the local properties, overlay shared configuration, convert the old single VAT
        // keys to list form, upsert scalars with the marker, and seed the VAT and extra-article
        // tables only if they are empty.
        if (einstellungRepo.hasKey(conn, KEY_DB_MIGRATED)
                && "true".equalsIgnoreCase(einstellungRepo.get(conn, KEY_DB_MIGRATED))) {
            return;
        }
        // Works on a copy so shared-config overrides never change localProps; only the export
        // folder is copied back at the end.
        Properties legacy = new Properties();
        for (String name : localProps.stringPropertyNames()) {
            legacy.setProperty(name, localProps.getProperty(name));
        }
        // Werte aus der Shared-Konfiguration haben Vorrang vor der lokalen Datei
        try {
            if (SharedConfigManager.isEnabled()) {
                for (String name : new ArrayList<>(legacy.stringPropertyNames())) {
                    String shared = SharedConfigManager.get(name);
                    if (shared != null) {
                        legacy.setProperty(name, shared);
                    }
                }
                for (String key : defaultScalarSettings().keySet()) {
                    String shared = SharedConfigManager.get(key);
                    if (shared != null) {
                        legacy.setProperty(key, shared);
                    }
                }
                for (String key : List.of(KEY_MWST_CODES, KEY_MWST_DEFAULT_ID, KEY_ZUSATZ_IDS,
                        "erptansfer.mwst.id", "erptansfer.mwst.satz")) {
                    String shared = SharedConfigManager.get(key);
                    if (shared != null) {
                        legacy.setProperty(key, shared);
                    }
                }
                // The shared article id list wins unless blank; for each id the ten per-article
                // field keys are fetched, e.g. id "z1" reads "erptansfer.zusatz.z1.preis".
                String idsRaw = firstNonBlank(SharedConfigManager.get(KEY_ZUSATZ_IDS),
                        legacy.getProperty(KEY_ZUSATZ_IDS, ""));
                if (idsRaw != null && !idsRaw.isBlank()) {
                    legacy.setProperty(KEY_ZUSATZ_IDS, idsRaw);
                    for (String id : idsRaw.split(",")) {
                        String tid = id != null ? id.trim() : "";
                        if (tid.isEmpty()) {
                            continue;
                        }
                        for (String field : List.of("artnr", "bez", "preis", "einheit", "mwst", "konto",
                                "aktiv", "auto", "mindermenge", "menge")) {
                            String zk = zusatzKey(tid, field);
                            String sv = SharedConfigManager.get(zk);
                            if (sv != null) {
                                legacy.setProperty(zk, sv);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.logWarning("ERPTransfer Shared-Legacy-Lesen: " + e.getMessage());
        }

        // Must run before scalars are built so the list-form VAT keys exist when the tables are
        // seeded.
        migrateLegacyMwstInProperties(legacy);

        // Scalars start from defaults, are overridden by legacy values, and then every other
        // "erptansfer." key that is neither local-only nor structured is added as-is, e.g.
        // "erptansfer.mwst.id".
        Map<String, String> scalars = new LinkedHashMap<>(defaultScalarSettings());
        for (String key : new ArrayList<>(scalars.keySet())) {
            String v = legacy.getProperty(key);
            if (v != null) {
                scalars.put(key, v);
            }
        }
        for (String name : legacy.stringPropertyNames()) {
            if (!isPersistedInDbSettings(name)) {
                continue;
            }
            scalars.put(name, legacy.getProperty(name));
        }
        scalars.put(KEY_DB_MIGRATED, "true");
        einstellungRepo.upsertAll(conn, scalars);

        // Seeded only when the table is empty, so codes already in the database are never
        // overwritten by legacy values; a blank default id falls back to the first parsed code.
        if (mwstRepo.count(conn) == 0) {
            List<MwstCode> codes = parseMwstCodes(legacy.getProperty(KEY_MWST_CODES, ""));
            if (codes.isEmpty()) {
                codes = List.of(OHNE_MWST);
            }
            String defId = legacy.getProperty(KEY_MWST_DEFAULT_ID, "");
            if (defId == null || defId.isBlank()) {
                defId = codes.get(0).id;
            }
            mwstRepo.replaceAll(conn, codes, defId);
        }

        // Likewise seeded only into an empty table, and nothing is written when no legacy article
        // has a description or number.
        if (zusatzRepo.count(conn) == 0) {
            List<Zusatzartikel> zusatz = readZusatzartikelFromLegacy(legacy);
            if (!zusatz.isEmpty()) {
                zusatzRepo.replaceAll(conn, zusatz);
            }
        }

        // Because the first shared-config pass can override the export folder key, a shared value
        // for it ends up in localProps here.
        if (legacy.getProperty(KEY_EXPORT_DIR) != null) {
            localProps.setProperty(KEY_EXPORT_DIR, legacy.getProperty(KEY_EXPORT_DIR));
        }
        logger.logInfo("ERPTransfer-Einstellungen in Hauptdatenbank migriert");
    }

    /**
     * Returns second even when it is itself blank or null.
     */
    private static String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        return second;
    }

    /**
     * Examples: "erptansfer.zv.id" is persisted; "erptansfer.export.dir",
     * "erptansfer.zusatz.z1.bez" and any key without the prefix are not.
     */
    private static boolean isPersistedInDbSettings(String key) {
        if (key == null || !key.startsWith("erptansfer.")) {
            return false;
        }
        if (isLocalOnlyKey(key) || isStructuredConfigKey(key)) {
            return false;
        }
        return true;
    }

    private static boolean isLocalOnlyKey(String key) {
        return KEY_EXPORT_DIR.equals(key);
    }

    /**
     * Covers the list keys and every per-article key; set() ignores these because they are only
     * changed through the list setters.
     */
    private static boolean isStructuredConfigKey(String key) {
        if (KEY_MWST_CODES.equals(key) || KEY_MWST_DEFAULT_ID.equals(key)
                || KEY_ZUSATZ_IDS.equals(key)) {
            return true;
        }
        return key.startsWith("erptansfer.zusatz.");
    }

    /**
     * If list-form codes exist, only a missing default id is filled with the first parsed id.
     * Otherwise one code is built from the old single keys with fallbacks "1" and "8.1", so a file
     * with neither key yields codes "1|8.1" and default "1".
     */
    private static void migrateLegacyMwstInProperties(Properties props) {
        String codes = props.getProperty(KEY_MWST_CODES, "").trim();
        if (!codes.isEmpty()) {
            if (props.getProperty(KEY_MWST_DEFAULT_ID, "").trim().isEmpty()) {
                List<MwstCode> list = parseMwstCodes(codes);
                if (!list.isEmpty()) {
                    props.setProperty(KEY_MWST_DEFAULT_ID, list.get(0).id);
                }
            }
            return;
        }

        String id = props.getProperty("erptansfer.mwst.id", "1").trim();
        String satz = props.getProperty("erptansfer.mwst.satz", "8.1").trim();
        if (id.isEmpty()) {
            id = "1";
        }
        if (satz.isEmpty()) {
            satz = "8.1";
        }
        props.setProperty(KEY_MWST_CODES, id + "|" + satz);
        props.setProperty(KEY_MWST_DEFAULT_ID, id);
    }

    /** Speichert nur Export-Ordner lokal; alle anderen Werte in der Hauptdatenbank. */
    public static synchronized void save() {
        // The local file is written before the database check, so the export folder is kept even
        // when save() then throws for an unreachable database.
        load();
        File f = new File(CONFIG_PATH);
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // A new Properties holds only the export folder, so any other keys read from the old local
        // file disappear from disk.
        Properties toStore = new Properties();
        String dir = localProps.getProperty(KEY_EXPORT_DIR, "");
        toStore.setProperty(KEY_EXPORT_DIR, dir != null ? dir : "");
        try (FileOutputStream out = new FileOutputStream(f)) {
            toStore.store(out, "Feldwerk ERPTransfer — lokal nur Export-Ordner; Rest in Hauptdatenbank");
        } catch (IOException e) {
            logger.logError("ERPTransfer-Config speichern fehlgeschlagen", e);
            throw new IllegalStateException(
                    "ERPTransfer-Einstellungen konnten nicht gespeichert werden: " + e.getMessage(), e);
        }

        // An unreachable database makes save() throw, so a caller cannot mistake memory-only
        // settings for saved ones.
        ensureDbBackend();
        if (!dbBackendReady) {
            throw new IllegalStateException(
                    "ERPTransfer-Datenbank nicht erreichbar — ZV/QR-IBAN und weitere Einstellungen wurden "
                            + "nicht gespeichert. Bitte DB-Verbindung prüfen und erneut speichern.");
        }
        try {
            // Rewrites all settings, the full VAT list with its default and all extra articles
            // from the caches in one transaction; null values are stored as "".
            DBManager.inTransaction(conn -> {
                Map<String, String> toUpsert = new LinkedHashMap<>(dbSettings);
                toUpsert.put(KEY_DB_MIGRATED, "true");
                for (Map.Entry<String, String> entry : new ArrayList<>(toUpsert.entrySet())) {
                    if (entry.getValue() == null) {
                        toUpsert.put(entry.getKey(), "");
                    }
                }
                einstellungRepo.upsertAll(conn, toUpsert);
                mwstRepo.replaceAll(conn, mwstCache, mwstDefaultIdCache);
                zusatzRepo.replaceAll(conn, zusatzCache);
                return null;
            });
            // Logs only whether the IBAN is set, not its value.
            logger.logInfo("ERPTransfer in DB gespeichert (QR-IBAN gesetzt="
                    + !get(KEY_QR_IBAN, "").isBlank() + ")");
        } catch (SQLException e) {
            logger.logError("ERPTransfer-DB speichern fehlgeschlagen", e);
            throw new IllegalStateException(
                    "ERPTransfer-Einstellungen konnten nicht in der DB gespeichert werden: " + e.getMessage(), e);
        }
    }

    /** Liefert die Schlüssel, die in der lokalen Properties-Quelle vorkommen. */
    public static synchronized Set<String> listPersistedKeys() {
        load();
        // Returns a copy holding only local property names, not database keys.
        return new LinkedHashSet<>(localProps.stringPropertyNames());
    }

    public static synchronized String getLocalRaw(String key) {
        // Raw local value, null when absent, without the key routing get() applies.
        load();
        return localProps.getProperty(key);
    }

    /**
     * Routing: the local-only key comes from localProps; the VAT list key is serialised from the
     * cache, e.g. "0|0;1|8.1"; the default id and the old single id/rate keys derive from the
     * default code; all other keys come from dbSettings. VAT-related keys therefore never return
     * defaultValue.
     */
    public static String get(String key, String defaultValue) {
        load();
        if (key == null) {
            return defaultValue;
        }
        if (isLocalOnlyKey(key)) {
            return localProps.getProperty(key, defaultValue);
        }
        if (KEY_MWST_CODES.equals(key)) {
            return serializeMwstCodes(getMwstCodes());
        }
        if (KEY_MWST_DEFAULT_ID.equals(key)) {
            return getDefaultMwstId();
        }
        if ("erptansfer.mwst.id".equals(key)) {
            return getDefaultMwstCode().id;
        }
        if ("erptansfer.mwst.satz".equals(key)) {
            return getDefaultMwstCode().satz;
        }
        String v = dbSettings.get(key);
        if (v != null) {
            return v;
        }
        return defaultValue;
    }

    /**
     * Mirrors get(): a VAT list string is parsed, and an empty or unparseable value becomes the
     * OHNE_MWST list while the current default id is kept if present. The rate key is ignored
     * because the rate follows from the default code, structured keys are ignored, and null is
     * stored as "".
     */
    public static void set(String key, String value) {
        load();
        if (key == null) {
            return;
        }
        if (isLocalOnlyKey(key)) {
            if (value == null) {
                localProps.remove(key);
            } else {
                localProps.setProperty(key, value);
            }
            return;
        }
        if (KEY_MWST_CODES.equals(key)) {
            List<MwstCode> codes = parseMwstCodes(value);
            setMwstCodes(codes.isEmpty() ? List.of(OHNE_MWST) : codes, getDefaultMwstId());
            return;
        }
        if (KEY_MWST_DEFAULT_ID.equals(key) || "erptansfer.mwst.id".equals(key)) {
            String id = value != null ? value.trim() : "";
            setMwstCodes(getMwstCodes(), id);
            return;
        }
        if ("erptansfer.mwst.satz".equals(key)) {
            return;
        }
        if (isStructuredConfigKey(key)) {
            return;
        }
        if (value == null) {
            dbSettings.put(key, "");
        } else {
            dbSettings.put(key, value);
        }
        // Queued before ensureDbBackend because a successful reload clears dbSettings; without the
        // pending copy the new value would be overwritten by the stored one before the upsert
        // below.
        if (!dbBackendReady) {
            pendingSettings.put(key, dbSettings.get(key));
        }
        ensureDbBackend();
        if (dbBackendReady) {
            try {
                String persistValue = value != null ? value : "";
                DBManager.inTransaction(conn -> {
                    einstellungRepo.upsert(conn, key, persistValue);
                    return null;
                });
            } catch (SQLException e) {
                logger.logError("ERPTransfer-Einstellung konnte nicht geschrieben werden (" + key + ")", e);
            }
        } else if (KEY_QR_IBAN.equals(key) || KEY_QR_BANKCODE.equals(key) || KEY_ZV_ID.equals(key)) {
            logger.logWarning("ERPTransfer: " + key + " nur im Speicher — DB noch nicht bereit");
        }
    }

    /**
     * "true" and "yes" (any case) or "1" count as true, anything else as false. A stored "" is
     * returned by get() instead of the default, so it reads as false even when defaultValue is
     * true.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String v = get(key, Boolean.toString(defaultValue));
        return "true".equalsIgnoreCase(v) || "1".equals(v) || "yes".equalsIgnoreCase(v);
    }

    public static void setBoolean(String key, boolean value) {
        set(key, Boolean.toString(value));
    }

    /**
     * Example: codes 0/0 and 1/8.1 give "0|0;1|8.1"; an empty list gives "".
     */
    private static String serializeMwstCodes(List<MwstCode> codes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codes.size(); i++) {
            MwstCode c = codes.get(i);
            if (i > 0) {
                sb.append(';');
            }
            sb.append(c.id).append('|').append(c.satz);
        }
        return sb.toString();
    }

    /** Anzeige-Label für die Eigenproduktion-Option. */
    public static final String LABEL_EIGENPRODUKTION_AUSSCHLIESSEN =
            "Eigenproduktion nicht als Rechnung exportieren";

    public static boolean isEigenproduktionAusschliessen() {
        return getBoolean(KEY_EIGENPRODUKTION_AUSSCHLIESSEN, true);
    }

    /** KND_ID 1 = eigene Firma (Eigenproduktion). */
    public static boolean isEigenproduktionHauptauftrag(int kndId) {
        return kndId == 1;
    }

    /**
     * Accepts either column spelling; a non-numeric value such as the String "1" yields false.
     */
    public static boolean isEigenproduktionHauptauftrag(Map<String, Object> haRow) {
        if (haRow == null) {
            return false;
        }
        Object kndObj = haRow.get("Knd_ID");
        if (kndObj == null) {
            kndObj = haRow.get("KND_ID");
        }
        if (kndObj instanceof Number) {
            return isEigenproduktionHauptauftrag(((Number) kndObj).intValue());
        }
        return false;
    }

    public static String messageEigenproduktionNichtExportiert(long hauptauftragId) {
        return "Auftrag " + hauptauftragId + " ist eine Eigenproduktion und wird deshalb nicht als Rechnung "
                + "exportiert.\n\n"
                + "Falls Eigenproduktionen mitexportiert werden sollen: unter ERPTransfer → Export-Verhalten "
                + "die Option «Eigenproduktion nicht als Rechnung exportieren» deaktivieren und speichern.";
    }

    public static String hinweisEigenproduktionUebersprungen(long hauptauftragId) {
        return "Auftrag " + hauptauftragId
                + ": Eigenproduktion — laut Einstellung nicht als Rechnung exportiert.";
    }

    public static String messageNurEigenproduktionKeineDatei() {
        return "Es wurde keine Rechnungsdatei erstellt.\n\n"
                + "Die Auswahl enthält nur Eigenproduktionen. Diese werden laut aktueller Einstellung "
                + "nicht exportiert.\n\n"
                + "Ändern unter: ERPTransfer → Export-Verhalten → «Eigenproduktion nicht als Rechnung exportieren».";
    }

    /** Nur Hauptaufträge mit Status «Beendet» oder «Abgeschlossen» werden exportiert. */
    public static String messageStatusNichtExportierbar(long hauptauftragId, String statusLabel) {
        String status = statusLabel != null && !statusLabel.isBlank() ? statusLabel.trim() : "unbekannt";
        return "Auftrag " + hauptauftragId + " hat den Status «" + status + "» und kann deshalb "
                + "nicht als Rechnung exportiert werden.\n\n"
                + "Exportiert werden Aufträge mit Status «Beendet» oder «Abgeschlossen». "
                + "Bereits «Verrechnet» nur nach ausdrücklicher Bestätigung (erneuter Export).";
    }

    /** Erneuter Export eines bereits als «Verrechnet» markierten Auftrags (RgNr bleibt erhalten). */
    public static String messageErneuterExportVerrechnetBestaetigen(long hauptauftragId) {
        // Embeds resolveRgNr, so the message shows the number with the currently stored prefix.
        return "Auftrag " + hauptauftragId + " hat den Status «Verrechnet».\n\n"
                + "Der Auftrag wurde bereits nach AgroOffice exportiert.\n"
                + "Die Rechnungsnummer (RgNr) bleibt unverändert (" + resolveRgNr(hauptauftragId) + "). "
                + "Ein erneuter Import in AgroOffice kann zu Doppelbuchungen führen oder eine bestehende "
                + "Rechnung überschreiben — je nach AgroOffice-Verhalten.\n\n"
                + "Trotzdem erneut als Rechnung exportieren?";
    }

    public static String messageErneuterExportVerrechnetBestaetigenMehrere(int anzahl) {
        return anzahl + " Aufträge haben den Status «Verrechnet» und wurden bereits nach AgroOffice exportiert.\n\n"
                + "Die Rechnungsnummern (RgNr) bleiben unverändert. Ein erneuter Import in AgroOffice kann zu "
                + "Doppelbuchungen führen oder bestehende Rechnungen überschreiben.\n\n"
                + "Diese Aufträge trotzdem erneut als Rechnung exportieren?";
    }

    public static String hinweisStatusNichtExportierbar(long hauptauftragId, String statusLabel) {
        String status = statusLabel != null && !statusLabel.isBlank() ? statusLabel.trim() : "?";
        return "Auftrag " + hauptauftragId + ": Status «" + status + "» — Export nur bei «Beendet»/«Abgeschlossen» "
                + "bzw. «Verrechnet» nach Bestätigung.";
    }

    /**
     * Optionales Preifix fuer die RgNr. Gespeichert wird nur der Ziffernteil; die finale Nummer
     * setzt sich immer aus Preifix + Auftrags-ID zusammen (z.B. Preifix 99 + Auftrag 5718 = 995718).
     */
    public static String getRgNrPrefix() {
        // Non-digits are stripped from the stored value, e.g. "R-99" becomes "99"; this matters
        // for values stored through set() or migration, which skip the digit check.
        String raw = get(KEY_RGNR_PREFIX, "").trim();
        if (raw.isEmpty()) {
            return "";
        }
        return raw.replaceAll("\\D", "");
    }

    public static void setRgNrPrefix(String prefix) {
        String v = prefix != null ? prefix.trim() : "";
        // A blank value clears the prefix; "9a" throws before anything is stored.
        if (!v.isEmpty() && !v.matches("\\d+")) {
            throw new IllegalArgumentException(
                    "Rechnungsnummer-Präfix darf nur Ziffern (0–9) enthalten, keine Buchstaben oder Sonderzeichen.");
        }
        set(KEY_RGNR_PREFIX, v);
    }

    public static String resolveRgNr(long hauptauftragId) {
        // Plain string concatenation: with an empty prefix, order 42 gives "42".
        return getRgNrPrefix() + hauptauftragId;
    }

    /**
     * Returns a copy so callers cannot change the cache; the result is never empty.
     */
    public static List<MwstCode> getMwstCodes() {
        load();
        if (mwstCache != null && !mwstCache.isEmpty()) {
            return new ArrayList<>(mwstCache);
        }
        return List.of(OHNE_MWST);
    }

    /**
     * Null codes throw; invalid entries are dropped, and an all-invalid list throws before any
     * state changes. An unknown default falls back to the first valid code, e.g. codes 1/8.1 and
     * 2/2.6 with default "5" give default "1". The default id and rate are mirrored into three
     * settings keys, and a database failure is only logged.
     */
    public static void setMwstCodes(List<MwstCode> codes, String defaultId) {
        Objects.requireNonNull(codes, "codes");
        List<MwstCode> valid = new ArrayList<>();
        for (MwstCode c : codes) {
            if (c != null && c.isValid()) {
                valid.add(c);
            }
        }
        if (valid.isEmpty()) {
            throw new IllegalArgumentException("Mindestens ein gültiger MWST-Code (ID + Satz) ist erforderlich.");
        }
        String def = defaultId != null ? defaultId.trim() : "";
        boolean known = false;
        for (MwstCode c : valid) {
            if (c.id.equals(def)) {
                known = true;
                break;
            }
        }
        mwstCache = new ArrayList<>(valid);
        mwstDefaultIdCache = known ? def : valid.get(0).id;
        dbSettings.put(KEY_MWST_DEFAULT_ID, mwstDefaultIdCache);
        dbSettings.put("erptansfer.mwst.id", mwstDefaultIdCache);
        dbSettings.put("erptansfer.mwst.satz", getDefaultMwstCode().satz);
        // Queued together with the mirrored settings so ensureDbBackend re-applies them over the
        // reloaded caches.
        if (!dbBackendReady) {
            pendingMwst = mwstCache;
            pendingSettings.put(KEY_MWST_DEFAULT_ID, mwstDefaultIdCache);
            pendingSettings.put("erptansfer.mwst.id", mwstDefaultIdCache);
            pendingSettings.put("erptansfer.mwst.satz", getDefaultMwstCode().satz);
        }
        if (dbBackendReady) {
            try {
                DBManager.inTransaction(conn -> {
                    mwstRepo.replaceAll(conn, mwstCache, mwstDefaultIdCache);
                    einstellungRepo.upsert(conn, KEY_MWST_DEFAULT_ID, mwstDefaultIdCache);
                    einstellungRepo.upsert(conn, "erptansfer.mwst.id", mwstDefaultIdCache);
                    einstellungRepo.upsert(conn, "erptansfer.mwst.satz", getDefaultMwstCode().satz);
                    return null;
                });
            } catch (SQLException e) {
                logger.logWarning("ERPTransfer-MWST speichern fehlgeschlagen: " + e.getMessage());
            }
        }
    }

    public static String getDefaultMwstId() {
        return getDefaultMwstCode().id;
    }

    /**
     * Falls back to the first code when the default id is not in the list; the list is never
     * empty, so get(0) has an element.
     */
    public static MwstCode getDefaultMwstCode() {
        List<MwstCode> codes = getMwstCodes();
        String defId = mwstDefaultIdCache != null ? mwstDefaultIdCache.trim() : "";
        for (MwstCode c : codes) {
            if (c.id.equals(defId)) {
                return c;
            }
        }
        return codes.get(0);
    }

    /** Standard-MWST-Code; bei «Ohne MWST» der feste Code 0/0. */
    public static MwstCode getEffectiveDefaultMwstCode() {
        if (isOhneMwst()) {
            return OHNE_MWST;
        }
        return getDefaultMwstCode();
    }

    /**
     * Defaults to true, matching the defaults map.
     */
    public static boolean isOhneMwst() {
        return getBoolean(KEY_MWST_OHNE, true);
    }

    /**
     * Turning the option off leaves the code list unchanged; turning it on also makes 0/0 the
     * default.
     */
    public static void setOhneMwst(boolean ohne) {
        setBoolean(KEY_MWST_OHNE, ohne);
        if (ohne) {
            ensureOhneMwstCodePresent();
        }
    }

    /** Stellt sicher, dass der feste Code 0/0 in der Liste vorhanden ist und «Ohne MWST» als Standard gilt. */
    public static void ensureOhneMwstCodePresent() {
        // Any existing entry with id "0" is replaced by the fixed 0/0 in place, so a stored "0|5"
        // becomes "0|0"; otherwise 0/0 is prepended. The default is then set to "0".
        List<MwstCode> codes = new ArrayList<>(getMwstCodes());
        boolean hasZero = false;
        for (MwstCode c : codes) {
            if ("0".equals(c.id)) {
                hasZero = true;
                break;
            }
        }
        if (hasZero) {
            for (int i = 0; i < codes.size(); i++) {
                if ("0".equals(codes.get(i).id)) {
                    codes.set(i, OHNE_MWST);
                    break;
                }
            }
        } else {
            codes.add(0, OHNE_MWST);
        }
        setMwstCodes(codes, OHNE_MWST.id);
    }

    public static MwstCode findMwstCode(String id) {
        // Trims the id and returns null for blank or unknown ids.
        if (id == null || id.isBlank()) {
            return null;
        }
        String needle = id.trim();
        for (MwstCode c : getMwstCodes()) {
            if (c.id.equals(needle)) {
                return c;
            }
        }
        return null;
    }

    public static String resolveMwstSatz(String mwstId) {
        // Order: the «Ohne MWST» flag wins with "0", then the matching code's rate, then the
        // default code's rate. With the flag off, an unknown id "9" and default 1/8.1, the result
        // is "8.1".
        if (isOhneMwst()) {
            return OHNE_MWST.satz;
        }
        MwstCode found = findMwstCode(mwstId);
        if (found != null && !found.satz.isEmpty()) {
            return found.satz;
        }
        return getDefaultMwstCode().satz;
    }

    /**
     * @deprecated Erfolgskonto ist immer Pflicht — kein globales Standardkonto.
     */
    @Deprecated
    public static String getDefaultErfolgskonto() {
        return "";
    }

    /**
     * @deprecated Erfolgskonto ist immer Pflicht — ignoriert.
     */
    @Deprecated
    public static void setDefaultErfolgskonto(String konto) {
        // Bewusst ohne Seiteneffekt.
    }

    /**
     * @deprecated Erfolgskonto ist immer Pflicht — ignoriert.
     */
    @Deprecated
    public static boolean isOhneErfolgskonto() {
        return false;
    }

    /**
     * @deprecated Erfolgskonto ist immer Pflicht — ignoriert.
     */
    @Deprecated
    public static void setOhneErfolgskonto(boolean ohne) {
        // no-op
    }

    /** Erfolgskonto der Position (nur Artikel-/Zusatzartikel-spezifisch, kein Fallback). */
    public static String resolveErfolgskontoForLine(String artikelKonto) {
        // Trims only; there is no fallback account, and null gives "".
        return artikelKonto != null ? artikelKonto.trim() : "";
    }

    public static boolean hatErfolgskonto(String artikelKonto) {
        return !resolveErfolgskontoForLine(artikelKonto).isEmpty();
    }

    /** Exportierbare automatische bzw. manuell ausgewählte Zusatzartikel ohne eigenes Erfolgskonto. */
    public static List<String> labelsZusatzartikelOhneErfolgskonto(Set<String> manuelleZusatzIds) {
        // Automatic exportable articles are always checked, manual ones only when their id is in
        // the given set. Labels are de-duplicated by text, so two articles with the same
        // description are listed once, automatic ones first.
        List<String> labels = new ArrayList<>();
        Set<String> gesehen = new LinkedHashSet<>();
        for (Zusatzartikel z : getAutomatischeZusatzartikel()) {
            if (!hatErfolgskonto(z.erfolgskonto)) {
                String label = zusatzartikelAnzeigeLabel(z);
                if (gesehen.add(label)) {
                    labels.add(label);
                }
            }
        }
        if (manuelleZusatzIds != null && !manuelleZusatzIds.isEmpty()) {
            for (Zusatzartikel z : getZusatzartikel()) {
                if (z != null && z.isExportierbar() && !z.automatisch && manuelleZusatzIds.contains(z.id)
                        && !hatErfolgskonto(z.erfolgskonto)) {
                    String label = zusatzartikelAnzeigeLabel(z);
                    if (gesehen.add(label)) {
                        labels.add(label);
                    }
                }
            }
        }
        return labels;
    }

    public static List<String> labelsAlleExportierbarenZusatzartikelOhneErfolgskonto() {
        List<String> labels = new ArrayList<>();
        Set<String> gesehen = new LinkedHashSet<>();
        // Checks every exportable article regardless of the automatic flag.
        for (Zusatzartikel z : getZusatzartikel()) {
            if (z != null && z.isExportierbar() && !hatErfolgskonto(z.erfolgskonto)) {
                String label = zusatzartikelAnzeigeLabel(z);
                if (gesehen.add(label)) {
                    labels.add(label);
                }
            }
        }
        return labels;
    }

    public static String zusatzartikelAnzeigeLabel(Zusatzartikel z) {
        // Label preference: description, then article number, then id, then "?".
        if (z == null) {
            return "?";
        }
        if (z.bezeichnung != null && !z.bezeichnung.isBlank()) {
            return z.bezeichnung.trim();
        }
        if (z.artikelNummer != null && !z.artikelNummer.isBlank()) {
            return z.artikelNummer.trim();
        }
        return z.id != null ? z.id : "?";
    }

    public static String messageErfolgskontoFehltBei(String name) {
        String n = name != null && !name.isBlank() ? name.trim() : "?";
        return "Erfolgskonto fehlt bei «" + n + "» — bitte in den Stammdaten hinterlegen.";
    }

    public static String messageErfolgskontoFehltStammdaten() {
        return "Erfolgskonto fehlt — bitte hinterlegen.\n\n"
                + "Ohne Erfolgskonto kann der AgroOffice-Export die Position nicht buchen.";
    }

    public static String messageExportAbbruchErfolgskonto(List<String> labels) {
        // Example: labels "A" and "B" give "• A" and "• B" on separate lines; null or empty gives
        // "—".
        String liste = labels != null && !labels.isEmpty()
                ? "• " + String.join("\n• ", labels)
                : "—";
        return "Export nicht gestartet — Erfolgskonto fehlt.\n\n"
                + liste
                + "\n\nBitte unter ERPTransfer → Zusatzartikel (bzw. Stammdaten) hinterlegen und speichern.";
    }

    public static String messageSpeichernAbbruchErfolgskonto(List<String> labels) {
        String liste = labels != null && !labels.isEmpty()
                ? "• " + String.join("\n• ", labels)
                : "—";
        return "Einstellungen nicht gespeichert — Erfolgskonto fehlt bei aktiven Zusatzartikeln:\n\n"
                + liste
                + "\n\nBitte in der Spalte «Konto» hinterlegen.";
    }

    public static List<Zusatzartikel> getZusatzartikel() {
        load();
        // New list, but the same article objects, so editing an element changes the cached article
        // until the next reload.
        return new ArrayList<>(zusatzCache);
    }

    /**
     * For each article: a blank id gets a new one, characters outside letters, digits, "_" and "-"
     * are removed, and an id already used in this call is replaced, e.g. "a b" and "ab" both
     * become "ab" and the second gets a fresh id. The passed objects are changed in place, the
     * whole list replaces the cache and the table, and a null list clears both.
     */
    public static void setZusatzartikel(List<Zusatzartikel> list) {
        load();
        List<Zusatzartikel> valid = new ArrayList<>();
        Set<String> usedIds = new LinkedHashSet<>();
        if (list != null) {
            for (Zusatzartikel z : list) {
                if (z == null) {
                    continue;
                }
                String id = z.id != null ? z.id.trim() : "";
                if (id.isEmpty()) {
                    id = newZusatzId();
                }
                id = sanitizeZusatzId(id);
                if (usedIds.contains(id)) {
                    id = newZusatzId();
                }
                usedIds.add(id);
                z.id = id;
                // A quantity of zero or below, or null, becomes 1.
                if (z.menge == null || z.menge.compareTo(BigDecimal.ZERO) <= 0) {
                    z.menge = BigDecimal.ONE;
                }
                if (z.einheit == null || z.einheit.isBlank()) {
                    z.einheit = "Stk";
                }
                if (z.preis == null) {
                    z.preis = BigDecimal.ZERO;
                }
                valid.add(z);
            }
        }
        zusatzCache = valid;
        if (!dbBackendReady) {
            // Queued so ensureDbBackend re-applies the list over the reloaded cache.
            pendingZusatz = zusatzCache;
        }
        if (dbBackendReady) {
            try {
                DBManager.inTransaction(conn -> {
                    zusatzRepo.replaceAll(conn, zusatzCache);
                    return null;
                });
            } catch (SQLException e) {
                logger.logWarning("ERPTransfer-Zusatzartikel speichern fehlgeschlagen: " + e.getMessage());
            }
        }
    }

    /**
     * Only exportable articles that are not automatic.
     */
    public static List<Zusatzartikel> getManuelleZusatzartikel() {
        List<Zusatzartikel> out = new ArrayList<>();
        for (Zusatzartikel z : getZusatzartikel()) {
            if (z.isExportierbar() && !z.automatisch) {
                out.add(z);
            }
        }
        return out;
    }

    /**
     * Only exportable articles flagged automatic.
     */
    public static List<Zusatzartikel> getAutomatischeZusatzartikel() {
        List<Zusatzartikel> out = new ArrayList<>();
        for (Zusatzartikel z : getZusatzartikel()) {
            if (z.isExportierbar() && z.automatisch) {
                out.add(z);
            }
        }
        return out;
    }

    public static String newZusatzId() {
        // "z" plus the first 8 hex digits of a random UUID; all characters survive
        // sanitizeZusatzId.
        return "z" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    private static String sanitizeZusatzId(String id) {
        String sanitized = id.trim().replaceAll("[^A-Za-z0-9_-]", "");
        // Input made only of removed characters, e.g. "###", gets a fresh generated id.
        return sanitized.isEmpty() ? newZusatzId() : sanitized;
    }

    private static String zusatzKey(String id, String field) {
        // Example: id "z1" and field "bez" give "erptansfer.zusatz.z1.bez".
        return "erptansfer.zusatz." + id + "." + field;
    }

    /**
     * Reads the comma-separated id list; blank entries are skipped and articles without
     * description and number are dropped.
     */
    private static List<Zusatzartikel> readZusatzartikelFromLegacy(Properties legacy) {
        List<Zusatzartikel> out = new ArrayList<>();
        String idsRaw = legacy.getProperty(KEY_ZUSATZ_IDS, "").trim();
        if (idsRaw.isEmpty()) {
            return out;
        }
        for (String id : idsRaw.split(",")) {
            String key = id != null ? id.trim() : "";
            if (key.isEmpty()) {
                continue;
            }
            Zusatzartikel z = readZusatzartikelFromLegacyProps(legacy, key);
            if (z != null) {
                out.add(z);
            }
        }
        return out;
    }

    /**
     * Missing fields take defaults: price 0, unit "Stk", active true, automatic false, quantity 1.
     * An unparseable minimum quantity becomes null, and a quantity of zero or below becomes 1.
     */
    private static Zusatzartikel readZusatzartikelFromLegacyProps(Properties legacy, String id) {
        String bez = legacy.getProperty(zusatzKey(id, "bez"), "").trim();
        String artnr = legacy.getProperty(zusatzKey(id, "artnr"), "").trim();
        if (bez.isEmpty() && artnr.isEmpty()) {
            return null;
        }
        Zusatzartikel z = new Zusatzartikel();
        z.id = id;
        z.artikelNummer = artnr;
        z.bezeichnung = bez;
        z.preis = parseDecimal(legacy.getProperty(zusatzKey(id, "preis"), "0"), BigDecimal.ZERO);
        z.einheit = blankOr(legacy.getProperty(zusatzKey(id, "einheit"), "Stk"), "Stk");
        z.mwstId = legacy.getProperty(zusatzKey(id, "mwst"), "").trim();
        z.erfolgskonto = legacy.getProperty(zusatzKey(id, "konto"), "").trim();
        z.aktiv = parseLegacyBoolean(legacy.getProperty(zusatzKey(id, "aktiv"), "true"), true);
        z.automatisch = parseLegacyBoolean(legacy.getProperty(zusatzKey(id, "auto"), "false"), false);
        String mm = legacy.getProperty(zusatzKey(id, "mindermenge"), "").trim();
        z.mindermengeLiter = mm.isEmpty() ? null : parseDecimal(mm, null);
        z.menge = parseDecimal(legacy.getProperty(zusatzKey(id, "menge"), "1"), BigDecimal.ONE);
        if (z.menge == null || z.menge.compareTo(BigDecimal.ZERO) <= 0) {
            z.menge = BigDecimal.ONE;
        }
        return z;
    }

    /**
     * Same truth values as getBoolean; a blank value gives the default.
     */
    private static boolean parseLegacyBoolean(String raw, boolean defaultValue) {
        if (raw == null || raw.isBlank()) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(raw) || "1".equals(raw) || "yes".equalsIgnoreCase(raw);
    }

    private static String blankOr(String value, String fallback) {
        return value != null && !value.isBlank() ? value.trim() : fallback;
    }

    /**
     * A comma is read as the decimal point, so "1,5" gives 1.5, while "1.000,5" becomes "1.000.5",
     * fails to parse and returns the fallback.
     */
    private static BigDecimal parseDecimal(String raw, BigDecimal fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return new BigDecimal(raw.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The format is "id|rate" entries joined by ";", and parts after the second "|" are ignored.
     * Example: "1|8.1; 2 ;|3" yields only 1/8.1, because "2" has no rate and "|3" has no id.
     */
    static List<MwstCode> parseMwstCodes(String raw) {
        List<MwstCode> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return Collections.emptyList();
        }
        for (String part : raw.split(";")) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] bits = item.split("\\|", -1);
            String id = bits.length > 0 ? bits[0].trim() : "";
            String satz = bits.length > 1 ? bits[1].trim() : "";
            MwstCode c = new MwstCode(id, satz);
            if (c.isValid()) {
                out.add(c);
            }
        }
        return out;
    }
}
