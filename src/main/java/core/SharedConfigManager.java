/*
 * Keeps a process-wide cache of configuration values stored in a shared database table, decides
 * which keys belong there, and writes changes back with per-category permission checks. initialize
 * must run first: it reads the local enable flag and client mode, then loads the table, or
 * migrates old .properties files when the table is empty, or leaves the mode enabled but empty.
 * Reads go through get, which returns null whenever the mode is off, so callers fall back to local
 * Config. Writes update the static sharedProps cache and then upsert rows inside DBManager
 * transactions, and they are refused in client mode. The reload methods either replace the whole
 * cache or refresh selected keys and categories from the database.
 */
package core;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.text.Normalizer;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import repo.SharedConfigRepo;

import util.LosNummerFormat;

/**
 * Zentrale Shared-Config-API.
 *
 * Die Werte liegen in der Datenbank und werden im Speicher gespiegelt.
 * Optionale Migration aus alten .properties erfolgt nur einmalig in die DB, falls dort noch keine Werte liegen.
 */
public class SharedConfigManager {

    private static final Logger LOGGER = Logger.getLogger(SharedConfigManager.class.getName());

    /**
     * One repository instance is used by every static method; each repository call here receives
     * the Connection explicitly from its caller.
     */
    private static final SharedConfigRepo repo = new SharedConfigRepo();

    // In-Memory-Cache (spiegelt DB wider)
    private static Properties sharedProps = new Properties();
    /**
     * True only after initialize or createNewSharedConfig found the mode switched on and reached
     * the database. get, containsKey and every write path return early while it is false, and
     * disableSharedConfig or a load failure sets it back to false.
     */
    private static boolean isEnabled = false;
    /**
     * Assigned from Config.isClientMode at the end of initialize and cleared by
     * createNewSharedConfig; while true, set, deleteKey, saveSharedConfig and the sync methods
     * write nothing.
     */
    private static boolean isReadOnly = false; // Client-PCs: nur Lesen
    /**
     * Set by initialize on both the disabled and the enabled path; the targeted reload methods
     * require it together with isEnabled.
     */
    private static boolean isInitialized = false;

    // Mapping: Key-Prefix → Kategorie
    private static final java.util.Map<String, String> CATEGORY_MAP = new java.util.LinkedHashMap<>();
    /**
     * Exact keys kept out of the shared table even where a category prefix would match them;
     * admin.api.dev.url, for example, would otherwise fall under ADMIN_API.
     */
    private static final java.util.Set<String> EXCLUDED_SHARED_KEYS = java.util.Set.of(
            "admin.api.dev.url",
            "erptansfer.export.dir",
            "app.developer"
    );
    /**
     * Prefixes of keys that stay on each machine; isKeyManagedBySharedConfig and migrateProperties
     * test these before looking at categories. The backup entries list narrow sub-prefixes, so
     * backup.last.run stays local while backup.auto.enabled is not matched here and is shared
     * under BACKUP.
     */
    private static final String[] MACHINE_LOCAL_PREFIXES = {
            "db.",
            "migration.",
            "h2.",
            "module.db.",
            "module.catalog.",
            "shared.config.",
            "db.shared.",
            "db.network.",
            "db.mode",
            "backup.base.",
            "backup.dump.",
            "backup.last.",
            "backup.auto.daily.",
            "backup.log.",
            "backup.perf.",
            "login.remember."
    };

    // Keys der Rechtstexte (AGB / Datenschutz)
    public static final String SHARED_KEY_LEGAL_AGB_TEXT = "legal.agb.text";
    public static final String SHARED_KEY_LEGAL_DATENSCHUTZ_TEXT = "legal.datenschutz.text";

    /**
     * Exact comparison against the two legal text keys, so null or any other key yields false.
     */
    public static boolean isLegalTextSharedConfigKey(String key) {
        return SHARED_KEY_LEGAL_AGB_TEXT.equals(key) || SHARED_KEY_LEGAL_DATENSCHUTZ_TEXT.equals(key);
    }

    static {
        // determineCategory returns the first matching prefix in insertion order, so a narrower
        // prefix must be put before a broader one. traceability.legal.x gives TRACEABILITY_LEGAL
        // only because that entry is checked before traceability., and ui.logo.customer.path gives
        // PDF_DOKUMENTE because its entry precedes ui.logo.. Entries without a trailing dot, such
        // as app.padding, also match longer keys like app.padding.top.
        CATEGORY_MAP.put("los.nummer.", "LOSNUMMER");
        CATEGORY_MAP.put("charge.", "TRACEABILITY_CHARGE");
        CATEGORY_MAP.put("traceability.legal.", "TRACEABILITY_LEGAL");
        CATEGORY_MAP.put("traceability.status.", "TRACEABILITY_STATUS");
        CATEGORY_MAP.put("traceability.", "TRACEABILITY");
        CATEGORY_MAP.put("smtp.", "SMTP");
        CATEGORY_MAP.put("aspsms.", "ASPSMS");
        CATEGORY_MAP.put("sms.tested", "ASPSMS");
        CATEGORY_MAP.put("sms.verification.", "SMS_VERIFICATION");
        CATEGORY_MAP.put("email.verification.", "EMAIL_VERIFICATION");
        CATEGORY_MAP.put("api.con.", "CONNECTOR_API");
        CATEGORY_MAP.put("admin.api.", "ADMIN_API");
        CATEGORY_MAP.put("app.content.bg.", "DESIGN");
        CATEGORY_MAP.put("app.header.bg.", "DESIGN");
        CATEGORY_MAP.put("app.footer.bg.", "DESIGN");
        CATEGORY_MAP.put("app.button.bg.", "DESIGN");
        CATEGORY_MAP.put("app.text.color", "DESIGN");
        CATEGORY_MAP.put("app.warning.color", "DESIGN");
        CATEGORY_MAP.put("app.success.color", "DESIGN");
        CATEGORY_MAP.put("app.error.color", "DESIGN");
        CATEGORY_MAP.put("app.border.", "DESIGN");
        CATEGORY_MAP.put("app.padding", "DESIGN");
        CATEGORY_MAP.put("app.spacing", "DESIGN");
        CATEGORY_MAP.put("pdf.brief.", "PDF_DOKUMENTE");
        CATEGORY_MAP.put("lieferschein.", "PDF_DOKUMENTE");
        CATEGORY_MAP.put("ui.logo.customer.", "PDF_DOKUMENTE");
        CATEGORY_MAP.put("ui.logo.", "DESIGN");
        CATEGORY_MAP.put("locale.", "LOCALE");
        CATEGORY_MAP.put("archiv.", "ARCHIV");
        CATEGORY_MAP.put("verantwortliche.person.", "BETRIEBSANGABEN");
        CATEGORY_MAP.put("client.info.", "CLIENT_UI");
        CATEGORY_MAP.put("module.active.", "MODULES");
        CATEGORY_MAP.put("license.module.", "LICENSE_MODULES");
        CATEGORY_MAP.put("license.valid.until", "LICENSE_MODULES");
        CATEGORY_MAP.put("produktionskontierung.enabled", "FEATURES");
        CATEGORY_MAP.put("labelprint.enabled", "FEATURES");
        CATEGORY_MAP.put("erptransfer.enabled", "FEATURES");
        CATEGORY_MAP.put("legal.", "LEGAL");
        CATEGORY_MAP.put("backup.online.", "BACKUP");
        CATEGORY_MAP.put("backup.frequency", "BACKUP");
        CATEGORY_MAP.put("backup.auto.enabled", "BACKUP");
        CATEGORY_MAP.put("backup.retention.days", "BACKUP");
        CATEGORY_MAP.put("backup.serverdb.enabled", "BACKUP");
    }

    /**
     * Initialisiert die Shared Config.
     * 1. Prüft ob shared.config.enabled gesetzt ist (bzw. Auto-Discovery auf Client-PCs)
     * 2. Lädt Werte aus der DB
     * 3. Falls leer: Migration aus alten File-Mechanismen
     * 4. Falls weiterhin leer: aktiviert, Befüllung beim ersten Speichern
     */
    public static void initialize() {
        // The local flag counts as on only for a case-insensitive "true"; any other value,
        // including the "false" default, counts as off.
        String enabled = Config.get("shared.config.enabled", "false");
        boolean enabledByLocalFlag = "true".equalsIgnoreCase(enabled);
        boolean clientMode = Config.isClientMode();
        // Client-Gerät: ohne lokales Flag trotzdem verwaltete Keys aus gemeinsamer DB nachziehen (Logo, Farben, Moduldefinitionen …).
        boolean autoDetectOnClient = !enabledByLocalFlag && clientMode;

        // Possible outcomes: with the local flag on, the table is loaded, or migrated and then
        // loaded, or left empty but enabled. With the flag off on a client that finds rows, the
        // flag is written to the local config and the same loading follows. In every other case
        // the mode stays off.
        try {
            Connection conn = DBManager.getConnection();
            try {
                // hasData is read once and decides both whether a client auto-enables and whether
                // loading or migration follows.
                boolean hasData = repo.hasData(conn);

                if (!enabledByLocalFlag) {
                    // This return happens before isReadOnly is assigned at the end of the method,
                    // so in the disabled case that field keeps its earlier value; the finally
                    // block still closes the connection.
                    if (!autoDetectOnClient || !hasData) {
                        LOGGER.info("Shared Config ist deaktiviert");
                        isEnabled = false;
                        isInitialized = true;
                        return;
                    }
                    LOGGER.info("Shared Config Auto-Discovery: Client hat Shared-Werte in DB gefunden");
                    // Persisting the flag means later starts take the enabled path directly,
                    // without depending on auto-discovery.
                    Config.setValue("shared.config.enabled", "true");
                    Config.saveProperties();
                }

                // Modus aktiv: Daten aus DB laden
                if (hasData) {
                    // findAll supplies a new Properties object that replaces the cache rather than
                    // being merged into it.
                    sharedProps = repo.findAll(conn);
                    isEnabled = true;
                    LOGGER.info("Shared Config geladen: " + sharedProps.size() + " Einträge aus DB");
                } else {
                    // DB leer → einmalige Migration aus alten Dateien
                    boolean migrated = migrateFromPropertiesFiles(conn);
                    // Migration returns true only if at least one source file contributed a key,
                    // and it refuses to run in client mode, so a client with the local flag and an
                    // empty table ends up enabled with an empty cache.
                    if (migrated) {
                        sharedProps = repo.findAll(conn);
                        isEnabled = true;
                        LOGGER.info("Shared Config migriert und geladen: " + sharedProps.size() + " Einträge");
                    } else {
                        LOGGER.info("Shared Config aktiviert aber leer - wird beim ersten Speichern befüllt");
                        // Enabled with an empty cache: get returns null for every key until values
                        // are written.
                        isEnabled = true;
                    }
                }
            } finally {
                conn.close();
            }
        } catch (Exception e) {
            // Any failure in this block, including getConnection, leaves the mode off, but the
            // code below still marks the manager initialized.
            LOGGER.severe("Fehler beim Laden der Shared Config aus DB: " + e.getMessage());
            isEnabled = false;
        }

        // Client-Modus: Read-Only
        isReadOnly = Config.isClientMode();
        isInitialized = true;

        if (isReadOnly) {
            LOGGER.info("Shared Config im Read-Only-Modus (Client-PC)");
        }
    }

    /**
     * Liest einen Wert.
     * Prüft zuerst Shared Config, sonst null (Caller fallback auf lokale Config).
     */
    public static String get(String key) {
        // A null return tells the caller to use its local Config value; disabled mode and a null
        // key look the same to the caller as a missing entry.
        if (!isEnabled || key == null) {
            return null;
        }
        return sharedProps.getProperty(key);
    }

    /** Robust fuer Callsites, die Existenz zusaetzlich absichern. */
    public static boolean containsKey(String key) {
        // Mirrors get: false whenever the mode is off, whatever the cache holds.
        if (!isEnabled || key == null) {
            return false;
        }
        return sharedProps.containsKey(key);
    }

    /**
     * Liest einen Wert mit Fallback.
     */
    public static String get(String key, String defaultValue) {
        // Because get returns null when disabled, the default is returned in that case too; a
        // stored empty string is returned as it is, not replaced by the default.
        String value = get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Liefert true, wenn der Key gemaess ShareConfig-Konzept bewusst nur lokal
     * verbleiben soll.
     */
    public static boolean isMachineLocalConfigKey(String key) {
        // A null key counts as machine-local, which keeps it out of sharing. Matching is by
        // prefix, so db.url and login.remember.user are both local.
        if (key == null) return true;
        for (String prefix : MACHINE_LOCAL_PREFIXES) {
            if (key.startsWith(prefix) || key.equals(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Liefert true, wenn der Key fachlich unter ShareConfig-Verwaltung steht.
     */
    public static boolean isKeyManagedBySharedConfig(String key) {
        // Three filters in order: excluded exact keys, machine-local prefixes, then the category
        // map. smtp.host passes all three and is managed, while db.url (machine-local),
        // app.developer (excluded) and foo.bar (category UNKNOWN) all return false.
        if (key == null || EXCLUDED_SHARED_KEYS.contains(key)) {
            return false;
        }
        if (isMachineLocalConfigKey(key)) {
            return false;
        }
        // Nur Keys mit bekannter Kategorie werden geteilt.
        return !"UNKNOWN".equals(determineCategory(key));
    }

    /**
     * Spiegelt eine lokale Config-Aenderung bei aktiviertem ShareConfig-Modus
     * auf shared_config (falls fachlich erlaubt).
     */
    public static void syncFromLocalConfigChange(String key, String plainValue) {
        // Silent pre-checks: set would log warnings for read-only or disabled mode, which this
        // path avoids. set then repeats the managed-key check and adds the permission check.
        if (!isEnabled || isReadOnly || key == null) {
            return;
        }
        if (!isKeyManagedBySharedConfig(key)) {
            return;
        }
        set(key, plainValue);
    }

    /**
     * Setzt einen Shared-Config-Wert in der DB.
     * Nicht erlaubt im Client-Modus (read-only).
     */
    public static void set(String key, String value) {
        // Checks run in this order: read-only, enabled, null key, managed key, write permission.
        // Only when all pass does persistKey touch the cache and the database; a null value is
        // accepted and removes the key from the cache.
        if (isReadOnly) {
            LOGGER.warning("Client-Modus: Shared Config ist read-only - kann '" + key + "' nicht setzen");
            return;
        }
        if (!isEnabled) {
            LOGGER.warning("Shared Config ist nicht aktiviert - kann Wert nicht setzen: " + key);
            return;
        }
        if (key == null) {
            return;
        }
        if (!isKeyManagedBySharedConfig(key)) {
            LOGGER.fine("Shared Config: Key nicht verwaltet, überspringe: " + key);
            return;
        }
        // canWriteKey logs its own reason, so this returns quietly.
        if (!canWriteKey(key)) {
            return;
        }
        persistKey(key, value);
    }

    /**
     * Entfernt einen Shared-Config-Eintrag vollständig.
     */
    public static void deleteKey(String key) {
        // Only null and blank keys are rejected here; there is no managed-key check, so any key
        // whose category the caller may write, or any key during an internal write, can be
        // deleted.
        if (isReadOnly) return;
        if (!isEnabled || key == null || key.isBlank()) return;
        if (!canWriteKey(key) && !isInternalWrite()) return;

        // Cache sofort bereinigen
        sharedProps.remove(key);

        // By this point the cache entry is already removed; a failing delete is only logged and
        // does not put the entry back.
        String user = currentUserForAudit();
        try {
            DBManager.inTransactionVoid(conn -> {
                repo.deleteByKey(conn, key);
            });
            LOGGER.info("Shared Config: Key gelöscht: " + key + " (User=" + user + ")");
        } catch (Exception e) {
            LOGGER.warning("Shared Config: Key konnte nicht gelöscht werden: " + key + " (" + e.getMessage() + ")");
        }
    }

    /**
     * Schreibrecht mit bekannter erforderlicher Permission (UI prüft ebenfalls).
     */
    public static boolean canWriteSharedWithPermission(UserPermission permission) {
        // For callers that already know the required permission, such as the UI. Unlike
        // canWriteKey it has no internal-write bypass, and it returns false whenever the mode is
        // off or read-only.
        if (!isEnabled || isReadOnly || permission == null) {
            return false;
        }
        return AccessControl.isAuthenticated() && AccessControl.hasPermission(permission);
    }

    /**
     * INTERNAL_WRITE is a per-thread flag that starts as FALSE. While it is TRUE for the current
     * thread, canWriteKey, deleteKey and saveSharedConfig skip the login and permission checks;
     * its value on one thread has no effect on writes from another.
     */
    private static boolean isInternalWrite() {
        return Boolean.TRUE.equals(INTERNAL_WRITE.get());
    }

    /** Markiert internen Schreibzugriff ohne User-Session. */
    private static final ThreadLocal<Boolean> INTERNAL_WRITE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private static void persistKey(String key, String value) {
        // The category is derived from the key rather than passed in, so the stored row carries
        // the same category that determineCategory reports.
        String category = determineCategory(key);
        // The cache changes before the transaction runs, so readers in this process see the new
        // value at once. A null value removes the key from the cache while the upsert still
        // receives null.
        if (value != null) {
            sharedProps.setProperty(key, value);
        } else {
            sharedProps.remove(key);
        }
        String user = currentUserForAudit();
        try {
            DBManager.inTransactionVoid(conn -> {
                repo.upsert(conn, key, value, category, user);
            });
            // Only non-blank values are reported to Config.noteSharedConfigKey, and only after the
            // transaction returned without an exception.
            if (value != null && !value.isBlank()) {
                Config.noteSharedConfigKey(key);
            }
        } catch (Exception e) {
            LOGGER.severe("Fehler beim Speichern von Shared Config Key '" + key + "': " + e.getMessage());
        }
    }

    /**
     * Internal writes pass at once; otherwise a logged-in user needs the permission mapped from
     * the key's category. smtp.password maps to SMTP and needs CONFIG_KRITISCH, legal.agb.text
     * maps to LEGAL and needs CONFIG_ALLGEMEIN, and a key with category UNKNOWN gets no permission
     * and is denied.
     */
    private static boolean canWriteKey(String key) {
        if (isInternalWrite()) {
            return true;
        }
        if (!AccessControl.isAuthenticated()) {
            LOGGER.fine("Shared Config: Schreiben ohne Anmeldung übersprungen: " + key);
            return false;
        }
        UserPermission needed = permissionForCategory(determineCategory(key));
        if (needed == null) {
            LOGGER.fine("Shared Config: Keine Schreibberechtigung für Kategorie von " + key);
            return false;
        }
        if (!AccessControl.hasPermission(needed)) {
            LOGGER.warning("Shared Config: Keine Berechtigung " + needed + " für '" + key + "'");
            return false;
        }
        return true;
    }

    /** Kategorie → benötigte Schreibberechtigung. */
    static UserPermission permissionForCategory(String category) {
        // Three tiers: the general settings categories need CONFIG_ALLGEMEIN, BETRIEBSANGABEN
        // needs the permission of the same name, and mail, SMS, API, feature, module and license
        // categories need CONFIG_KRITISCH. Null, UNKNOWN or any unlisted category returns null,
        // which canWriteKey treats as no write permission.
        if (category == null) {
            return null;
        }
        switch (category) {
            case "LEGAL", "DESIGN", "LOCALE", "CLIENT_UI", "PDF_DOKUMENTE",
                 "TRACEABILITY", "TRACEABILITY_CHARGE", "TRACEABILITY_LEGAL", "TRACEABILITY_STATUS",
                 "LOSNUMMER", "ARCHIV", "BACKUP" -> {
                return UserPermission.CONFIG_ALLGEMEIN;
            }
            case "BETRIEBSANGABEN" -> {
                return UserPermission.BETRIEBSANGABEN;
            }
            case "SMTP", "ASPSMS", "SMS_VERIFICATION", "EMAIL_VERIFICATION",
                 "CONNECTOR_API", "ADMIN_API", "SECURITY",
                 "FEATURES", "MODULES", "LICENSE_MODULES" -> {
                return UserPermission.CONFIG_KRITISCH;
            }
            default -> {
            }
        }
        return null;
    }

    private static String currentUserForAudit() {
        // Audit name for writes: the current user, or "system" when there is none, when it is
        // blank, or when the lookup throws, so the lookup never stops a write.
        try {
            String user = UserManager.getInstance().getCurrentUser();
            if (user == null || user.isBlank()) {
                return "system";
            }
            return user;
        } catch (Exception e) {
            return "system";
        }
    }

    /**
     * Speichert alle Shared-Config-Werte aus dem Cache in die DB (Upsert).
     */
    public static boolean saveSharedConfig() {
        // Writes the whole cache back, not only changed keys. Unmanaged keys are skipped, and any
        // exception ends in a logged false return.
        if (isReadOnly) {
            LOGGER.warning("Client-Modus: Shared Config ist read-only");
            return false;
        }
        if (!isEnabled) {
            LOGGER.warning("Shared Config ist nicht aktiviert");
            return false;
        }
        if (!isInternalWrite() && !AccessControl.isAuthenticated()) {
            LOGGER.warning("Shared Config: saveSharedConfig ohne Anmeldung abgelehnt");
            return false;
        }

        String user = currentUserForAudit();

        try {
            // Each upsertBatch call takes a single category for its whole batch, so keys are
            // grouped first and all batches run in one transaction. For example, smtp.host and
            // smtp.port form one SMTP batch and legal.agb.text a LEGAL batch.
            DBManager.inTransactionVoid(conn -> {
                // Kategorisiert gruppieren
                java.util.Map<String, java.util.Map<String, String>> categorized = new java.util.HashMap<>();

                for (String key : sharedProps.stringPropertyNames()) {
                    if (!isKeyManagedBySharedConfig(key)) {
                        continue;
                    }
                    String category = determineCategory(key);
                    categorized.computeIfAbsent(category, k -> new java.util.HashMap<>())
                            .put(key, sharedProps.getProperty(key));
                }

                for (java.util.Map.Entry<String, java.util.Map<String, String>> entry : categorized.entrySet()) {
                    repo.upsertBatch(conn, entry.getValue(), entry.getKey(), user);
                }
            });

            LOGGER.info("Shared Config gespeichert: " + sharedProps.size() + " Einträge");
            return true;
        } catch (Exception e) {
            LOGGER.severe("Fehler beim Speichern der Shared Config: " + e.getMessage());
            return false;
        }
    }

    /**
     * Überladung für Kompatibilität mit alten Aufrufen (force-Flag ignoriert).
     */
    public static boolean saveSharedConfig(boolean force) {
        // The flag is ignored; the call behaves exactly like saveSharedConfig().
        return saveSharedConfig();
    }

    /**
     * Synchronisiert den Modul-Katalogstatus
     * in die Shared Config (module.active.<code> und module.active.name.<slug>).
     *
     * Wichtig: diese Werte sind KEINE Lizenzwirkung, sondern nur Katalog-/Sichtbarkeitsdaten.
     */
    public static void syncModuleActivationStates(java.util.Map<String, String[]> modules) {
        if (!isEnabled || isReadOnly) return;
        if (modules == null || modules.isEmpty()) return;

        java.util.Map<String, String> activationEntries = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, String[]> entry : modules.entrySet()) {
            String moduleCode = entry.getKey();
            if (moduleCode == null || moduleCode.trim().isEmpty()) continue;

            String[] info = entry.getValue();
            // Status is the third array slot and counts as active only when it trims to "1"; a
            // shorter or null array, or a null status, means inactive. Example: code " LAB " with
            // info {"Labor Öko", "x", "1"} yields module.active.LAB=true and
            // module.active.name.labor.oko=true.
            String status = (info != null && info.length > 2) ? info[2] : "0";
            boolean isActive = "1".equals(status == null ? "0" : status.trim());
            String activeValue = Boolean.toString(isActive);

            String normalizedCode = moduleCode.trim();

            // 1) Kanonisch nach Modulcode
            activationEntries.put("module.active." + normalizedCode, activeValue);

            // 2) Optional: slug-basierter Key nach module_name, falls nutzbar
            String moduleName = (info != null && info.length > 0) ? info[0] : null;
            // The name slug is an extra alias. When the name is null or blank, or reduces to
            // nothing, only the code-based key is written.
            String moduleSlug = normalizeModuleName(moduleName);
            if (moduleSlug != null && !moduleSlug.isEmpty()) {
                activationEntries.put("module.active.name." + moduleSlug, activeValue);
            }
        }

        // Every entry may have been skipped for a blank code, in which case nothing is cached or
        // written.
        if (activationEntries.isEmpty()) return;

        // Cache direkt aktualisieren, damit UI nach Save sofort konsistent ist
        for (java.util.Map.Entry<String, String> e : activationEntries.entrySet()) {
            sharedProps.setProperty(e.getKey(), e.getValue());
        }

        String user = currentUserForAudit();
        try {
            // All keys go in under the fixed MODULES category, which is also what
            // determineCategory gives for module.active.; a failure here is only logged, and the
            // cache keeps the values set above.
            DBManager.inTransaction(conn -> {
                repo.upsertBatch(conn, activationEntries, "MODULES", user);
                return null;
            });
            LOGGER.info("Modul-Katalogstatus in Shared Config synchronisiert: " + activationEntries.size() + " Einträge");
        } catch (Exception e) {
            LOGGER.severe("Fehler beim Synchronisieren des Modul-Katalogstatus: " + e.getMessage());
        }
    }

    /**
     * Spiegelt die aktuelle Lizenz-Modulwirkung (aktive Module + license.valid.until)
     * bei aktiver Shared Config in shared_config (Server-PC).
     *
     * Kategorie LICENSE_MODULES.
     */
    public static void syncLicenseModuleActivation(LizenzManager lizenz) {
        // Every catalog code gets a license.module.<code> entry, so a module the license lacks is
        // stored as "false" rather than left absent. Example: catalog codes A and B with active
        // codes B and C give A=false, B=true and C=true.
        if (!isEnabled || isReadOnly) return;
        if (lizenz == null) return;

        Set<String> aktiveModule = lizenz.getAktiveModule();
        if (aktiveModule == null) {
            aktiveModule = Set.of();
        }

        java.util.Map<String, String> entries = new java.util.LinkedHashMap<>();

        // Alle bekannten Modul-Codes aus Katalog + aktive Codes erfassen
        Set<String> codes = new java.util.LinkedHashSet<>();
        java.util.Map<String, String[]> catalog = ModuleConfig.getAllModules();
        if (catalog != null) {
            codes.addAll(catalog.keySet());
        }
        for (String code : aktiveModule) {
            if (code != null && !code.isBlank()) {
                codes.add(code.trim());
            }
        }

        // A separate trimmed set lets the membership test below work on trimmed codes, so " B " in
        // the license still marks B as active.
        Set<String> aktiveNormalized = new java.util.HashSet<>();
        for (String code : aktiveModule) {
            if (code != null && !code.isBlank()) {
                aktiveNormalized.add(code.trim());
            }
        }

        for (String code : codes) {
            if (code == null || code.isBlank()) continue;
            String normalized = code.trim();
            entries.put("license.module." + normalized, Boolean.toString(aktiveNormalized.contains(normalized)));
        }

        String gueltigBis = lizenz.getGueltigkeit();
        // license.valid.until is only written for a real value; a blank value or "unbekannt"
        // leaves any earlier stored value as it was.
        if (gueltigBis != null && !gueltigBis.isBlank() && !"unbekannt".equalsIgnoreCase(gueltigBis.trim())) {
            entries.put("license.valid.until", gueltigBis.trim());
        }

        // Reached only when the catalog is empty or missing, no active codes remain, and there is
        // no usable validity value.
        if (entries.isEmpty()) return;

        // Cache direkt aktualisieren
        for (java.util.Map.Entry<String, String> e : entries.entrySet()) {
            sharedProps.setProperty(e.getKey(), e.getValue());
        }

        String user = currentUserForAudit();
        try {
            DBManager.inTransaction(conn -> {
                repo.upsertBatch(conn, entries, "LICENSE_MODULES", user);
                return null;
            });
            LOGGER.info("Lizenz-Modulaktivierung in Shared Config synchronisiert: "
                    + aktiveNormalized.size() + " aktiv / " + entries.size() + " Keys");
        } catch (Exception e) {
            LOGGER.severe("Fehler beim Synchronisieren der Lizenz-Modulaktivierung: " + e.getMessage());
        }
    }

    /**
     * Liest die in shared_config gespeicherte Lizenz-Modulwirkung (inkl. license.valid.until).
     */
    public static boolean isLicenseModuleActiveInShared(String modulCode) {
        // Expiry is checked before the module flag. A date parsed as ISO yyyy-MM-dd that lies
        // before today turns every module off, while the end day itself still counts because
        // isAfter is strict. A missing or unparseable date skips the expiry check. The module flag
        // must then read "true", compared case-insensitively after trimming; any other value, or
        // no value, gives false.
        if (!isEnabled || modulCode == null || modulCode.isBlank()) {
            return false;
        }
        String until = get("license.valid.until");
        if (until != null && !until.isBlank()) {
            try {
                java.time.LocalDate end = java.time.LocalDate.parse(until.trim());
                if (java.time.LocalDate.now().isAfter(end)) {
                    return false;
                }
            } catch (Exception e) {
                LOGGER.fine("license.valid.until ungültig, ignoriere Ablaufprüfung: " + until);
            }
        }
        String value = get("license.module." + modulCode.trim());
        return value != null && Boolean.parseBoolean(value.trim());
    }

    /**
     * Lädt die Shared Config neu aus der Datenbank und wendet gemergte Properties an.
     */
    public static boolean reload() {
        // Unlike initialize, reload does nothing when the mode is off and never runs the
        // migration.
        if (!isEnabled) return false;

        try {
            Connection conn = DBManager.getConnection();
            try {
                // The whole cache object is replaced, so a Properties reference obtained earlier
                // from getSharedProperties no longer reflects the cache.
                sharedProps = repo.findAll(conn);
                LOGGER.info("Shared Config neu geladen: " + sharedProps.size() + " Einträge");
            } finally {
                conn.close();
            }

            // Properties auf Config anwenden
            Config.mergeSharedConfig(sharedProps);
            return true;
        } catch (Exception e) {
            LOGGER.severe("Fehler beim Neuladen der Shared Config: " + e.getMessage());
            return false;
        }
    }

    /**
     * Aktualisiert AGB/Datenschutz im Cache und spiegelt sie in die lokalen Dateien.
     */
    public static void reloadLegalTextsFromDatabase() {
        // Only the two legal text keys are refreshed in the cache, then Config writes them to the
        // local files; other cached keys stay as they are.
        if (!isEnabled || !isInitialized) return;
        try {
            Connection conn = DBManager.getConnection();
            try {
                applyLegalTextFromDb(conn, SHARED_KEY_LEGAL_AGB_TEXT);
                applyLegalTextFromDb(conn, SHARED_KEY_LEGAL_DATENSCHUTZ_TEXT);
            } finally {
                conn.close();
            }
            Config.syncLegalTextsFromSharedConfigToLocalFiles();
        } catch (Exception e) {
            LOGGER.warning("Rechtstexte aus Shared Config konnten nicht aktualisiert werden: " + e.getMessage());
        }
    }

    /**
     * Aktualisiert verwaltete API-Schlüssel aus der DB im Cache.
     */
    public static void reloadApiKeysFromDatabase() {
        if (!isEnabled || !isInitialized) return;
        try {
            Connection conn = DBManager.getConnection();
            try {
                // Each listed key is refreshed through applySharedValueFromDb: a null from
                // findByKey keeps the cached value, and a blank value removes it.
                applySharedValueFromDb(conn, "api.con.key");
                applySharedValueFromDb(conn, "api.con.key.tested");
                applySharedValueFromDb(conn, "api.con.base.url");
                applySharedValueFromDb(conn, "admin.api.admin.key");
                applySharedValueFromDb(conn, "admin.api.admin.key.verified");
                applySharedValueFromDb(conn, "admin.api.base.url");
                applySharedValueFromDb(conn, "admin.api.enabled");
            } finally {
                conn.close();
            }
        } catch (Exception e) {
            LOGGER.warning("API-Keys aus Shared Config konnten nicht aktualisiert werden: " + e.getMessage());
        }
    }

    /**
     * Aktualisiert Lizenz-Modulwirkung im Cache (license.module.* / license.valid.until).
     */
    public static void reloadLicenseModulesFromDatabase() {
        if (!isEnabled || !isInitialized) return;
        try {
            Connection conn = DBManager.getConnection();
            try {
                // Only keys returned for LICENSE_MODULES are touched: a blank value removes the
                // key and any other value overwrites it, while cached license keys missing from
                // the result are kept.
                Properties licenseProps = repo.findByCategory(conn, "LICENSE_MODULES");
                for (String key : licenseProps.stringPropertyNames()) {
                    String value = licenseProps.getProperty(key);
                    if (value == null || value.isBlank()) {
                        sharedProps.remove(key);
                    } else {
                        sharedProps.setProperty(key, value);
                    }
                }
            } finally {
                conn.close();
            }
        } catch (Exception e) {
            LOGGER.warning("Lizenz-Module aus Shared Config konnten nicht aktualisiert werden: " + e.getMessage());
        }
    }

    /**
     * Laedt R\u00fcckverfolgbarkeits-Einstellungen (Charge, Status, Rechtliches, Losnummer)
     * aus der DB in den Cache – null-Werte \u2192 Key entfernen.
     */
    public static void reloadTraceabilitySettingsFromDatabase() {
        if (!isEnabled || !isInitialized) return;
        try {
            Connection conn = DBManager.getConnection();
            try {
                // The five categories are merged one after another on the same connection; cached
                // keys that the database does not return for these categories are kept.
                mergeCategoryIntoSharedProps(conn, "TRACEABILITY");
                mergeCategoryIntoSharedProps(conn, "TRACEABILITY_CHARGE");
                mergeCategoryIntoSharedProps(conn, "TRACEABILITY_LEGAL");
                mergeCategoryIntoSharedProps(conn, "TRACEABILITY_STATUS");
                mergeCategoryIntoSharedProps(conn, "LOSNUMMER");
            } finally {
                conn.close();
            }
        } catch (Exception e) {
            LOGGER.warning("R\u00fcckverfolgbarkeits-Einstellungen aus Shared Config konnten nicht aktualisiert werden: " + e.getMessage());
        }
    }

    private static void mergeCategoryIntoSharedProps(Connection conn, String category) throws Exception {
        // Unlike the license reload, a blank value is stored as it is here; only a null value
        // removes the key.
        Properties cat = repo.findByCategory(conn, category);
        for (String key : cat.stringPropertyNames()) {
            String value = cat.getProperty(key);
            if (value == null) {
                sharedProps.remove(key);
            } else {
                sharedProps.setProperty(key, value);
            }
        }
    }

    private static void applyLegalTextFromDb(Connection conn, String key) throws Exception {
        applySharedValueFromDb(conn, key);
    }

    private static void applySharedValueFromDb(Connection conn, String key) throws Exception {
        // Three outcomes: a null from findByKey leaves the cache unchanged, a blank string removes
        // the key, and anything else replaces the cached value.
        String value = repo.findByKey(conn, key);
        if (value == null) {
            return;
        }
        if (value.isBlank()) {
            sharedProps.remove(key);
        } else {
            sharedProps.setProperty(key, value);
        }
    }

    /**
     * Erstellt eine neue Shared Config und aktiviert den Modus.
     * Sammelt aktuelle Werte aus der lokalen Config als Defaults.
     */
    public static boolean createNewSharedConfig() {
        // Order matters. Defaults are written to the table first, and only if that transaction
        // succeeds is the local enable flag saved and the cache reloaded from the database, so the
        // cache reflects what the table holds rather than the collected map.
        if (Config.isClientMode()) {
            LOGGER.warning("Client-Modus: Kann keine neue Shared Config erstellen");
            return false;
        }

        String user = currentUserForAudit();

        try {
            java.util.Map<String, java.util.Map<String, String>> categorizedDefaults = collectDefaultValues();
            DBManager.inTransactionVoid(conn -> {
                for (java.util.Map.Entry<String, java.util.Map<String, String>> entry : categorizedDefaults.entrySet()) {
                    repo.upsertBatch(conn, entry.getValue(), entry.getKey(), user);
                }
            });

            Config.setValue("shared.config.enabled", "true");
            Config.saveProperties();

            Connection conn = DBManager.getConnection();
            try {
                sharedProps = repo.findAll(conn);
            } finally {
                conn.close();
            }

            // Read-only is cleared directly, making the manager writable even after an earlier
            // initialize; the client-mode guard above keeps clients from reaching this line.
            isEnabled = true;
            isReadOnly = false;
            LOGGER.info("Neue Shared Config erstellt: " + sharedProps.size() + " Einträge");
            return true;
        } catch (Exception e) {
            LOGGER.severe("Fehler beim Erstellen der Shared Config: " + e.getMessage());
            return false;
        }
    }

    /**
     * Legacy-Überladung (Pfad wird nicht mehr verwendet).
     */
    public static boolean createNewSharedConfig(String configPath) {
        // The path argument is ignored.
        return createNewSharedConfig();
    }

    /**
     * Deaktiviert den Mehrrechnerbetrieb und löscht die Shared-Werte aus der DB.
     */
    public static void disableSharedConfig() {
        // A failed delete is only logged. The local flag is still switched off and the cache
        // cleared, so the mode ends up off on this machine either way.
        if (Config.isClientMode()) {
            LOGGER.warning("Client-Modus: Kann Shared Config nicht deaktivieren");
            return;
        }

        try {
            DBManager.inTransactionVoid(conn -> {
                repo.deleteAll(conn);
            });
        } catch (Exception e) {
            LOGGER.severe("Fehler beim Löschen der Shared Config aus DB: " + e.getMessage());
        }

        Config.setValue("shared.config.enabled", "false");
        Config.saveProperties();
        isEnabled = false;
        sharedProps.clear();
        LOGGER.info("Shared Config deaktiviert");
    }

    // ---- Getter ----

    public static boolean isEnabled() {
        return isEnabled;
    }

    public static boolean isReadOnly() {
        return isReadOnly;
    }

    public static boolean isInitialized() {
        // True only when initialize has run and the mode is on; the field alone also stays true
        // after a start with the mode off.
        return isInitialized && isEnabled;
    }

    /**
     * Gibt alle geladenen Shared-Config-Properties zurück.
     */
    public static Properties getSharedProperties() {
        // Returns the live cache object, not a copy: changes made through it alter what get
        // returns, and reload, initialize or createNewSharedConfig later swap in a new object.
        return sharedProps;
    }

    // ---- Migration (einmalig, optional) ----

    /**
     * Migriert Werte aus alten lokalen .properties-Dateien in shared_config (nur wenn DB leer).
     * Quellen: alte shared_config.properties-Pfade, External-Services, Traceability, Admin-API, ERP-Transfer.
     * Dateien bleiben erhalten (keine Löschung).
     */
    private static boolean migrateFromPropertiesFiles(Connection conn) {
        // Called from initialize only when the table is empty, and it runs only outside client
        // mode. Each source is tried on its own, read errors are logged per file, and the result
        // is true if any source wrote at least one key. Files are left in place.
        if (Config.isClientMode()) {
            LOGGER.info("Client-Modus: Migration wird nur am Server durchgeführt");
            return false;
        }

        // The audit user for migrated rows is the operating-system account name, or "migration"
        // when that property is missing.
        String user = System.getProperty("user.name", "migration");
        boolean anyMigrated = false;

        // 1) Alte shared_config.properties (Pfad aus shared.config.path)
        String sharedPath = Config.get("shared.config.path", "");
        // Once a readable old file has been loaded, its path setting is emptied even if no key was
        // imported; an exception while reading leaves the path in place.
        if (sharedPath != null && !sharedPath.trim().isEmpty()) {
            File oldSharedFile = new File(sharedPath.trim());
            if (oldSharedFile.exists() && oldSharedFile.canRead()) {
                try {
                    Properties oldProps = loadPropertiesFile(oldSharedFile);
                    int count = migrateProperties(conn, oldProps, "shared_config.properties", user);
                    if (count > 0) {
                        anyMigrated = true;
                        LOGGER.info("Migration: " + count + " Keys aus shared_config.properties importiert");
                    }
                    // shared.config.path leeren (Pfad nicht mehr nutzen)
                    Config.setValue("shared.config.path", "");
                } catch (Exception e) {
                    LOGGER.warning("Migration: Fehler beim Lesen von shared_config.properties: " + e.getMessage());
                }
            }
        }

        // 2) External-Services-Dateien (Kategorien SMTP, ASPSMS, …)
        anyMigrated |= migratePropertiesFile(
                conn,
                "C:\\AppVendor\\config\\external_services_config.properties",
                "external_services_config.properties",
                user
        );

        // 3) TraceabilityConfig
        anyMigrated |= migratePropertiesFile(
                conn,
                "C:\\AppVendor\\config\\traceability_config.properties",
                "traceability_config.properties",
                user
        );

        // 4) Admin-API
        anyMigrated |= migratePropertiesFile(
                conn,
                "C:\\AppVendor\\config\\admin_api_config.properties",
                "admin_api_config.properties",
                user
        );

        // 5) ERP-Transfer (Basispfad/config, danach fester Konfigurationsordner)
        String erpPath = DBPathHelper.getBasePath() + File.separator + "config"
                + File.separator + "erptansfer_config.properties";
        // Two locations are tried in turn, first under the base path and then in the fixed folder;
        // the second runs whether or not the first found a file.
        anyMigrated |= migratePropertiesFile(
                conn,
                erpPath,
                "erptansfer_config.properties",
                user
        );
        anyMigrated |= migratePropertiesFile(
                conn,
                "C:\\AppVendor\\config\\erptansfer_config.properties",
                "erptansfer_config.properties",
                user
        );

        if (anyMigrated) {
            LOGGER.info("Migration abgeschlossen - .properties-Dateien bleiben als Fallback erhalten");
        }
        return anyMigrated;
    }

    /**
     * A missing or unreadable file counts as nothing migrated and is not logged; a readable file
     * with no usable key also returns false.
     */
    private static boolean migratePropertiesFile(Connection conn, String filePath, String sourceName, String user) {
        File file = new File(filePath);
        if (!file.exists() || !file.canRead()) {
            return false;
        }
        try {
            Properties props = loadPropertiesFile(file);
            int count = migrateProperties(conn, props, sourceName, user);
            if (count > 0) {
                LOGGER.info("Migration: " + count + " Keys aus " + sourceName + " importiert");
                return true;
            }
        } catch (Exception e) {
            LOGGER.warning("Migration: Fehler beim Lesen von " + sourceName + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Übernimmt Properties in shared_config (verschlüsselte Werte werden dabei entschlüsselt).
     */
    private static int migrateProperties(Connection conn, Properties sourceProps, String sourceName, String user)
            throws Exception {
        int count = 0;
        // Keys are skipped in this order: machine-local, no known category, blank value. The
        // category check and the stored row both use the category of the mapped name.
        for (String key : sourceProps.stringPropertyNames()) {
            if (isMachineLocalConfigKey(key)) continue;
            String category = determineCategory(migrateKeyName(key));
            if ("UNKNOWN".equals(category)) continue;
            if (key.startsWith("shared.config.")) continue;

            String value = sourceProps.getProperty(key);
            if (value == null || value.trim().isEmpty()) continue;

            // Keys auf die kanonischen Shared-Namen mappen (z. B. api.key → api.con.key)
            String dbKey = migrateKeyName(key);
            String plainValue = decryptIfNeeded(value);

            String dbCategory = determineCategory(dbKey);
            repo.upsert(conn, dbKey, plainValue, dbCategory, user);
            // count is the number of rows upserted, which both callers compare against zero to
            // decide whether the source contributed.
            count++;
        }
        return count;
    }

    /**
     * Only these three old names are renamed, for example api.key becomes api.con.key; every other
     * key passes through unchanged.
     */
    private static String migrateKeyName(String key) {
        return switch (key) {
            case "api.key" -> "api.con.key";
            case "api.base.url" -> "api.con.base.url";
            case "api.key.tested" -> "api.con.key.tested";
            default -> key;
        };
    }

    /**
     * A value is a candidate only if it contains a colon and the text before the first colon is 20
     * to 30 characters long. A value without a colon, or with a 3-character prefix before it, is
     * returned unchanged. For candidates, a decryption that throws or yields a blank result also
     * returns the original value.
     */
    private static String decryptIfNeeded(String value) {
        if (value != null && !value.trim().isEmpty() && value.contains(":")) {
            String[] parts = value.split(":", 2);
            if (parts.length == 2 && parts[0].length() >= 20 && parts[0].length() <= 30) {
                try {
                    String decrypted = PasswordEncryption.decryptPassword(value);
                    if (decrypted != null && !decrypted.trim().isEmpty()) {
                        return decrypted;
                    }
                } catch (Exception e) {
                    // Nicht verschlüsselt
                }
            }
        }
        return value;
    }

    /**
     * Properties.load on a byte stream reads ISO 8859-1 with backslash escapes; try-with-resources
     * closes the stream even when load throws.
     */
    private static Properties loadPropertiesFile(File file) throws IOException {
        Properties props = new Properties();
        try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
            props.load(fis);
        }
        return props;
    }

    // ---- Erstanlage (collectDefaultValues) ----

    private static java.util.Map<String, java.util.Map<String, String>> collectDefaultValues() {
        // Builds category to key/value maps from this machine's local settings for the first write
        // of a new table. addIfPresent drops blank values, so only settings with content are
        // seeded, and a later value for the same key in the same category replaces an earlier one.
        java.util.Map<String, java.util.Map<String, String>> result = new java.util.HashMap<>();

        // Design-Einstellungen
        collectDesignDefaults(result);

        // External-Services (aus aktueller ExternalServicesConfig-Ladelogik)
        collectExternalServicesDefaults(result);

        // Traceability
        collectTraceabilityDefaults(result);

        // Admin-API
        collectAdminApiDefaults(result);

        // Locale / Formate
        addIfPresent(result, "LOCALE", "locale.date.pattern", Config.get("locale.date.pattern", "dd.MM.yyyy"));
        addIfPresent(result, "LOCALE", "locale.country.display.enabled", Config.get("locale.country.display.enabled", "false"));
        addIfPresent(result, "LOCALE", "locale.country.selective", Config.get("locale.country.selective", "true"));
        addIfPresent(result, "LOCALE", "locale.country.codes", Config.get("locale.country.codes"));
        addIfPresent(result, "LOCALE", "locale.country.names", Config.get("locale.country.names"));

        // Betriebsangaben / UI-Vorgaben
        addIfPresent(result, "BETRIEBSANGABEN", "verantwortliche.person.name", Config.get("verantwortliche.person.name", ""));
        addIfPresent(result, "BETRIEBSANGABEN", "verantwortliche.person.funktion", Config.get("verantwortliche.person.funktion", ""));
        addIfPresent(result, "LOSNUMMER", "los.nummer.format", Config.get("los.nummer.format", LosNummerFormat.DATUM.configWert()));
        addIfPresent(result, "CLIENT_UI", "client.info.programm.vorgaben", Config.get("client.info.programm.vorgaben", ""));
        collectModuleActivationDefaults(result);

        // Feature-Flags
        addIfPresent(result, "FEATURES", "produktionskontierung.enabled", Config.get("produktionskontierung.enabled", "false"));
        addIfPresent(result, "FEATURES", "labelprint.enabled", Config.get("labelprint.enabled", "false"));
        addIfPresent(result, "FEATURES", "erptransfer.enabled", Config.get("erptransfer.enabled", "false"));

        return result;
    }

    private static void collectDesignDefaults(java.util.Map<String, java.util.Map<String, String>> result) {
        // The category is fixed to DESIGN for every listed key rather than taken from
        // determineCategory.
        String[] designKeys = {
                "app.content.bg.color", "app.header.bg.color", "app.footer.bg.color",
                "app.button.bg.color", "app.text.color",
                "app.warning.color", "app.success.color", "app.error.color",
                "app.border.color", "app.padding", "app.spacing", "app.border.radius",
                "ui.logo.customer.path", "ui.logo.customer.height"
        };
        for (String key : designKeys) {
            addIfPresent(result, "DESIGN", key, Config.get(key));
        }
    }

    private static void collectExternalServicesDefaults(java.util.Map<String, java.util.Map<String, String>> result) {
        // SMTP and ASPSMS values, including the password and client secret entries, pass through
        // decryptIfNeeded, while the two verification groups below are stored exactly as read.
        String[] smtpKeys = {
                "smtp.enabled", "smtp.auth.method", "smtp.host", "smtp.port", "smtp.username",
                "smtp.password", "smtp.from.email", "smtp.from.name",
                "smtp.starttls.enable", "smtp.ssl.enable",
                "smtp.oauth.client.id", "smtp.oauth.client.secret", "smtp.oauth.redirect.uri",
                "smtp.testmail.success"
        };
        for (String key : smtpKeys) {
            String value = ExternalServicesConfig.getLocalOnlyExternalServiceValue(key);
            addIfPresent(result, "SMTP", key, decryptIfNeeded(value));
        }

        String[] aspsmsKeys = {"aspsms.enabled", "aspsms.userkey", "aspsms.password",
                "aspsms.originator", "aspsms.test.mode", "sms.tested"};
        for (String key : aspsmsKeys) {
            String value = ExternalServicesConfig.getLocalOnlyExternalServiceValue(key);
            addIfPresent(result, "ASPSMS", key, decryptIfNeeded(value));
        }

        String[] smsVerKeys = {
                "sms.verification.enabled", "sms.verification.required",
                "sms.verification.code.length", "sms.verification.code.validity.minutes",
                "sms.verification.message.template"
        };
        for (String key : smsVerKeys) {
            String value = ExternalServicesConfig.getLocalOnlyExternalServiceValue(key);
            addIfPresent(result, "SMS_VERIFICATION", key, value);
        }

        String[] emailVerKeys = {
                "email.verification.enabled", "email.verification.required",
                "email.verification.code.length", "email.verification.code.validity.minutes",
                "email.verification.message.template"
        };
        for (String key : emailVerKeys) {
            String value = ExternalServicesConfig.getLocalOnlyExternalServiceValue(key);
            addIfPresent(result, "EMAIL_VERIFICATION", key, value);
        }

        // The connector values are read under their old local names and stored under the api.con.
        // names, the same renaming that migrateKeyName applies.
        String apiBaseUrl = ExternalServicesConfig.getLocalOnlyExternalServiceValue("api.base.url");
        addIfPresent(result, "CONNECTOR_API", "api.con.base.url", apiBaseUrl);
        String apiKey = ExternalServicesConfig.getLocalOnlyExternalServiceValue("api.key");
        addIfPresent(result, "CONNECTOR_API", "api.con.key", decryptIfNeeded(apiKey));
        String apiKeyTested = ExternalServicesConfig.getLocalOnlyExternalServiceValue("api.key.tested");
        addIfPresent(result, "CONNECTOR_API", "api.con.key.tested", apiKeyTested);
    }

    private static void collectTraceabilityDefaults(java.util.Map<String, java.util.Map<String, String>> result) {
        // The local-only value is preferred, with getTraceabilityValue as the fallback when it is
        // null or blank. Keys whose category is UNKNOWN are filed under TRACEABILITY instead of
        // being dropped.
        for (String key : TraceabilityConfig.SETTINGS_TAB_SHARED_KEYS) {
            String value = TraceabilityConfig.getLocalOnlyTraceabilityValue(key);
            if (value == null || value.isBlank()) {
                value = TraceabilityConfig.getTraceabilityValue(key);
            }
            String category = determineCategory(key);
            if ("UNKNOWN".equals(category)) {
                category = "TRACEABILITY";
            }
            addIfPresent(result, category, key, value);
        }
    }

    private static void collectAdminApiDefaults(java.util.Map<String, java.util.Map<String, String>> result) {
        String[] adminKeys = {
                "admin.api.enabled", "admin.api.base.url", "admin.api.environment",
                "admin.api.admin.key", "admin.api.admin.key.verified", "admin.api.setup.max.step",
                "admin.api.key.header", "admin.api.timeout.ms", "admin.api.retry.max",
                "admin.api.retry.delay.ms",
                "admin.api.capacity.enabled", "admin.api.capacity.auto.sync", "admin.api.capacity.sync.interval.ms",
                "admin.api.signups.enabled", "admin.api.signups.auto.sync", "admin.api.signups.sync.interval.ms",
                "admin.api.widget.origins.enabled", "admin.api.widget.origins.auto.sync",
                "admin.api.mail.enabled", "admin.api.mail.auto.sync",
                "admin.api.infra.enabled", "admin.api.infra.health.check.interval.ms",
                "admin.api.logging.enabled", "admin.api.log.level", "admin.api.log.retention.days",
                "admin.api.security.encryption.enabled", "admin.api.security.audit.trail.enabled",
                "admin.api.security.ssl.verify", "admin.api.cache.size", "admin.api.cache.ttl.ms",
                "admin.api.batch.size", "admin.api.debug.mode", "admin.api.debug.detailed.errors",
                "admin.api.test.mode"
        };
        // Every admin value passes through decryptIfNeeded, so key-like entries that match its
        // colon pattern are seeded in decrypted form.
        for (String key : adminKeys) {
            String value = AdminApiConfig.getLocalOnlyAdminApiValue(key);
            addIfPresent(result, "ADMIN_API", key, decryptIfNeeded(value));
        }
    }

    private static void collectModuleActivationDefaults(java.util.Map<String, java.util.Map<String, String>> result) {
        // Aktueller Stand aus dem Modul-Katalog (nicht Lizenz).
        java.util.Map<String, String[]> modules = ModuleConfig.getAllModules();
        // Uses the same status rule as syncModuleActivationStates. Since activeValue is always
        // "true" or "false", each non-blank code adds at least its module.active entry.
        if (modules == null || modules.isEmpty()) return;

        for (java.util.Map.Entry<String, String[]> entry : modules.entrySet()) {
            String moduleCode = entry.getKey();
            if (moduleCode == null || moduleCode.trim().isEmpty()) continue;

            String[] info = entry.getValue();
            String status = (info != null && info.length > 2) ? info[2] : "0";
            boolean isActive = "1".equals(status == null ? "0" : status.trim());
            String activeValue = Boolean.toString(isActive);

            addIfPresent(result, "MODULES", "module.active." + moduleCode.trim(), activeValue);

            String moduleName = (info != null && info.length > 0) ? info[0] : null;
            String moduleSlug = normalizeModuleName(moduleName);
            if (moduleSlug != null && !moduleSlug.isEmpty()) {
                addIfPresent(result, "MODULES", "module.active.name." + moduleSlug, activeValue);
            }
        }
    }

    private static void addIfPresent(java.util.Map<String, java.util.Map<String, String>> result,
                                      String category, String key, String value) {
        // Null, empty and whitespace-only values are skipped, and a category's inner map is
        // created only when its first value is added.
        if (value != null && !value.trim().isEmpty()) {
            result.computeIfAbsent(category, k -> new java.util.HashMap<>()).put(key, value);
        }
    }

    private static String normalizeModuleName(String moduleName) {
        if (moduleName == null || moduleName.trim().isEmpty()) {
            return null;
        }
        // Produces a lowercase dotted slug. "  Lager & Versand!" trims to "Lager & Versand!",
        // lowercases to "lager & versand!", turns each non-alphanumeric run into a dot to give
        // "lager.versand.", and loses the trailing dot to give "lager.versand". NFD plus mark
        // removal turns "É" into "e". A name like "!!!" ends up empty, which callers skip.
        String normalized = Normalizer.normalize(moduleName.trim(), Normalizer.Form.NFD);
        normalized = normalized.replaceAll("\\p{M}", "");
        normalized = normalized.toLowerCase(java.util.Locale.ROOT);
        normalized = normalized.replaceAll("[^a-z0-9]+", ".");
        normalized = normalized.replaceAll("^\\.+|\\.+$", "");
        return normalized;
    }

    // ---- Hilfsmethoden ----

    /**
     * Bestimmt die Kategorie basierend auf dem Key-Prefix.
     */
    static String determineCategory(String key) {
        // The first match in CATEGORY_MAP insertion order wins; null or no match gives UNKNOWN,
        // which isKeyManagedBySharedConfig and migrateProperties treat as not shared. For example,
        // app.border.radius matches app.border. and returns DESIGN, and los.nummer.format returns
        // LOSNUMMER.
        if (key == null) return "UNKNOWN";

        for (java.util.Map.Entry<String, String> entry : CATEGORY_MAP.entrySet()) {
            if (key.startsWith(entry.getKey()) || key.equals(entry.getKey())) {
                return entry.getValue();
            }
        }

        return "UNKNOWN";
    }

    private static void showErrorDialog(String title, String message) {
        try {
            // invokeLater queues the dialog on the Swing event thread and returns at once, so the
            // catch only covers failures while queuing, not errors raised by the dialog itself.
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
            });
        } catch (Exception e) {
            LOGGER.severe("Konnte Fehlermeldung nicht anzeigen: " + e.getMessage());
        }
    }
}
