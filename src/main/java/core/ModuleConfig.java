package core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Zentrale Klasse für die Verwaltung der Modulnamen
 * Bietet Online-Abgleich und Offline-Fallback-Mechanismus
 */
public class ModuleConfig {

    private static final Logger LOGGER = Logger.getLogger(ModuleConfig.class.getName());
    
    // Pfad zur lokalen Konfigurationsdatei
    private static final String MODULE_CONFIG_FILE = 
        DBPathHelper.getBasePath() + File.separator + "config" + File.separator + "module_config.properties";
    
    // Cache für alle Modulinformationen
    private static volatile Map<String, String[]> moduleConfig = null;
    
    // Session-Flag für einmaligen Online-Abgleich (einmal pro App-Start)
    private static volatile boolean startupOnlineSyncAttempted = false;
    /**
     * Set to true as soon as a startup sync attempt begins, not only when it succeeds. It is not
     * volatile, unlike the flag next to it.
     */
    private static boolean sessionSynced = false;
    
    // Metadaten in der Konfigurationsdatei
    private static final String META_LAST_SYNC_DATE = "meta.lastSyncDate";
    private static final String META_LAST_SYNC_VERSION = "meta.lastSyncVersion";
    private static final String META_LAST_CATALOG_UPDATED_AT = "meta.lastCatalogUpdatedAt";
    /**
     * Dates are stored and compared as yyyy-MM-dd strings, for example "2024-03-05".
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ISO_LOCAL_DATE;

    /** Nach {@link #forceLoadModulesFromWeb()} ein Mal pro Download-Sync die tägliche Drosselung übergehen. */
    private static volatile boolean forceSyncBypassThrottle = false;

    // Modulinformationen - Name, Beschreibung, Status (1=aktiv, 0=inaktiv)
    private static final Map<String, String[]> DEFAULT_MODULES = new HashMap<>();
    
    static {
        // Standard-Module (nur für Offline-Fallback)
        DEFAULT_MODULES.put("01", new String[]{"CoreLogic", "Basismodul (Produktion, Kundenverwaltung)", "1"});
        // These defaults apply only when the config file is missing or unreadable. They also serve
        // as a per-code fallback for names and descriptions.
        DEFAULT_MODULES.put("02", new String[]{"TraceControl", "Rückverfolgbarkeit von Losen", "1"});
        DEFAULT_MODULES.put("03", new String[]{"ERPTransfer", "ERP/CSV-Export", "1"});
        DEFAULT_MODULES.put("04", new String[]{"PayBridge", "Zahlungs-Integration (Datatrans)", "1"});
        DEFAULT_MODULES.put("05", new String[]{"LabelPrint", "Etiketten-Druck", "1"});
        DEFAULT_MODULES.put("06", new String[]{"MultiSync", "Multi-PC-Datenzugriff", "1"});
        DEFAULT_MODULES.put("07", new String[]{"DataView", "Analyse der Produktion", "1"});
        DEFAULT_MODULES.put("08", new String[]{"APIConnect", "Externe Kommunikation / API", "1"});
        DEFAULT_MODULES.put("09", new String[]{"Kundenmodul", "Kundenterminal (MainFrameClient)", "0"});
    }
    
    /**
     * Lädt die lokale Modulkonfiguration (ohne Online-Abgleich).
     */
    public static void loadModuleConfig() {
        ensureLocalCacheLoaded();
    }

    private static void ensureLocalCacheLoaded() {
        // An empty map also triggers a reload. A file without any module.* keys is therefore
        // re-read on every call.
        if (moduleConfig == null || moduleConfig.isEmpty()) {
            loadFromLocalFile();
        }
    }

    /**
     * Einmal pro Session: Online-Abgleich mit dem Modulkatalog.
     */
    public static boolean tryStartupOnlineSync() {
        // Later calls in the same session never sync again. They only report whether this
        // session's attempt ran and the cache holds modules.
        if (startupOnlineSyncAttempted) {
            return sessionSynced && moduleConfig != null && !moduleConfig.isEmpty();
        }

        // The flag is set before syncing, so a sync that fails or throws is not retried until
        // forceLoadModulesFromWeb resets it.
        startupOnlineSyncAttempted = true;
        sessionSynced = true;
        // The local cache is loaded first, so modules are available even when the online sync
        // fails.
        ensureLocalCacheLoaded();

        if (!Config.isModuleCatalogConfigured()) {
            return moduleConfig != null && !moduleConfig.isEmpty();
        }

        if (syncFromOnlineCatalog()) {
            return true;
        }

        ensureLocalCacheLoaded();
        return moduleConfig != null && !moduleConfig.isEmpty();
    }
    
    /**
     * Liest das Datum/Version des letzten erfolgreichen Online-Abgleichs.
     * @return [0]=yyyy-MM-dd, [1]=version, [2]=catalogUpdatedAt (optional) oder null
     */
    private static String[] readLastSyncMeta() {
        // Returns null when there is no file, no date or a read error. Null makes a sync allowed.
        Path configPath = Paths.get(MODULE_CONFIG_FILE);
        if (!Files.exists(configPath)) {
            return null;
        }
        try (InputStream input = Files.newInputStream(configPath)) {
            Properties props = new Properties();
            props.load(input);
            String date = props.getProperty(META_LAST_SYNC_DATE);
            String version = props.getProperty(META_LAST_SYNC_VERSION);
            String catalogUpdatedAt = props.getProperty(META_LAST_CATALOG_UPDATED_AT, "");
            if (date == null || date.trim().isEmpty()) {
                return null;
            }
            return new String[]{
                date.trim(),
                version != null ? version.trim() : "",
                catalogUpdatedAt != null ? catalogUpdatedAt.trim() : ""
            };
        } catch (Exception e) {
            LOGGER.fine("Konnte Sync-Meta nicht lesen: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Prüft, ob beim Modulstart ein Online-Abgleich durchgeführt werden soll.
     *
     * Der Abgleich erfolgt bei jedem Modulstart, weil Lizenz-Status und Modulkatalog
     * sich serverseitig ändern können. Die App-Version steuert nur zusätzliches Logging.
     */
    private static boolean maySyncToday() {
        return isModulCatalogSyncAllowedToday();
    }

    /**
     * Öffentliche Prüfung für den Modulstart (gleiche Regeln wie internes {@link #maySyncToday()}).
     */
    public static boolean isModulCatalogSyncAllowedToday() {
        // This bypass is set only for the duration of forceLoadModulesFromWeb.
        if (forceSyncBypassThrottle) {
            return true;
        }

        String[] meta = readLastSyncMeta();
        if (meta == null) {
            return true;
        }

        String lastDate = meta[0];
        String lastVersion = meta[1];
        String today = LocalDate.now().format(DATE_FMT);
        String currentVersion = Config.getVersion();

        // The comparisons below only pick the log message. Every path through this method returns
        // true.
        if (!today.equals(lastDate)) {
            LOGGER.info("Starte täglichen Online-Abgleich der Modulkonfiguration...");
            return true;
        }
        if (!currentVersion.equals(lastVersion)) {
            LOGGER.info("App-Update erkannt - zusätzlicher Modul-Abgleich...");
            return true;
        }
        LOGGER.info("Modul-Abgleich beim Start (Status/Katalog können sich geändert haben)...");
        return true;
    }
    
    /**
     * Gibt alle Module als Liste zurück (für Menüs und Listenansichten)
     * @param includeInactive true = inkl. Module mit Status 0, false = nur aktive (Status=1)
     * @return Liste von [code, name, description, status]
     */
    public static List<String[]> getModulesAsList(boolean includeInactive) {
        // Result order follows the iteration order of the map, not the sorted module code.
        loadModuleConfig();
        
        List<String[]> result = new ArrayList<>();
        if (moduleConfig == null) {
            return result;
        }
        
        for (Map.Entry<String, String[]> e : moduleConfig.entrySet()) {
            String code = e.getKey();
            String[] info = e.getValue();
            String name = info != null && info.length > 0 ? info[0] : "";
            String desc = info != null && info.length > 1 ? info[1] : "";
            // A row without a status counts as inactive.
            String status = info != null && info.length > 2 ? info[2] : "0";
            
            if (includeInactive || "1".equals(status)) {
                result.add(new String[]{code, name, desc, status});
            }
        }
        
        return result;
    }
    
    /**
     * Holt aktuelle Modullisten aus dem Online-Katalog (modules.json)
     * Aktualisiert den Cache und speichert in lokalem Fallback
     * @return true wenn erfolgreich synchronisiert, sonst false
     */
    private static boolean syncFromOnlineCatalog() {
        try {
            // If ConnectionManager reports offline, nothing is fetched and the current cache stays
            // as it is.
            if (!ConnectionManager.isInternetAvailable()) {
                LOGGER.info("Modulkatalog nicht erreichbar - überspringe Online-Abgleich");
                return false;
            }

            if (!maySyncToday()) {
                loadFromLocalFile();
                return true;
            }

            ModuleCatalogClient.CatalogSnapshot snapshot = ModuleCatalogClient.fetchCatalogSnapshot();
            List<String[]> webModules = snapshot.modules;
            
            if (webModules != null && !webModules.isEmpty()) {
                String previousUpdatedAt = "";
                String[] meta = readLastSyncMeta();
                if (meta != null && meta.length > 2) {
                    previousUpdatedAt = meta[2] != null ? meta[2] : "";
                }

                // An unchanged updatedAt does not skip the update. The cache and the file are
                // still rewritten, which also refreshes lastSyncDate.
                if (!snapshot.updatedAt.isEmpty() && snapshot.updatedAt.equals(previousUpdatedAt)) {
                    LOGGER.info("Modulkatalog unverändert (updatedAt=" + snapshot.updatedAt + ") – Cache wird aktualisiert");
                } else if (!snapshot.updatedAt.isEmpty()) {
                    LOGGER.info("Modulkatalog geändert: " + previousUpdatedAt + " → " + snapshot.updatedAt);
                }

                Map<String, String[]> newConfig = new ConcurrentHashMap<>();
                
                // Füge alle Module vom Webcatalog hinzu
                for (String[] module : webModules) {
                    // Rows from fetchCatalogSnapshot always have four entries with the status
                    // already normalized. The checks below default anything else to "0".
                    String code = module[0];
                    String name = module[1];
                    String description = module.length > 2 ? module[2] : "";
                    String status = "0";
                    if (module.length > 3 && module[3] != null && !module[3].trim().isEmpty()) {
                        String raw = module[3].trim();
                        if ("1".equals(raw) || "0".equals(raw)) {
                            status = raw;
                        } else {
                            try {
                                status = Integer.parseInt(raw) != 0 ? "1" : "0";
                            } catch (NumberFormatException ignored) {
                                status = "0";
                            }
                        }
                    }
                    
                    // If a code appears twice, the later entry wins.
                    newConfig.put(code, new String[]{name, description, status});
                }
                
                // The whole map is swapped in one assignment, so readers see either the old map or
                // the new one. Modules missing from the catalog are dropped, and the defaults are
                // not merged back in.
                moduleConfig = newConfig;
                // The file is written after the swap. If saving fails, it is only logged, and the
                // new cache stays in use.
                saveToLocalFile(snapshot.updatedAt);
                
                LOGGER.info("Online-Abgleich erfolgreich: " + moduleConfig.size() + " Module geladen und lokal gespeichert");
                return true;
            } else {
                LOGGER.warning("Online-Abgleich: Keine Module aus dem Katalog erhalten");
                return false;
            }
            
        } catch (Exception e) {
            LOGGER.warning("Fehler beim Online-Abgleich: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Lädt Modulkonfiguration aus lokaler Konfigurationsdatei
     * Fallback für Offline-Betrieb
     */
    private static void loadFromLocalFile() {
        // An empty map is published before the file is read, so concurrent readers may briefly see
        // no modules.
        moduleConfig = new ConcurrentHashMap<>();
        
        Path configPath = Paths.get(MODULE_CONFIG_FILE);
        
        try {
            if (Files.exists(configPath)) {
                Properties props = new Properties();
                try (InputStream input = Files.newInputStream(configPath)) {
                    props.load(input);
                }
                
                // Lade alle Module aus der Properties-Datei
                // Format: module.01 = CoreLogic|Basismodul (Produktion, Kundenverwaltung)|1
                for (String key : props.stringPropertyNames()) {
                    if (key.startsWith("module.")) {
                        // "module.01" becomes "01". meta.* keys are skipped.
                        String moduleCode = key.substring(7); // Entferne "module." Prefix
                        String value = props.getProperty(key);
                        
                        // Format: Name|Beschreibung|Status
                        String[] parts = value.split("\\|", 3);
                        String name = parts.length > 0 ? parts[0] : "";
                        String description = parts.length > 1 ? parts[1] : "";
                        String status = parts.length > 2 ? parts[2] : "0";
                        
                        moduleConfig.put(moduleCode, new String[]{name, description, status});
                    }
                }
                
                LOGGER.info("Modulkonfiguration aus lokaler Datei geladen: " + moduleConfig.size() + " Module");
            } else {
                // Keine Konfigurationsdatei vorhanden - verwende Standard-Werte (Fallback für Offline)
                LOGGER.info("Keine lokale Modulkonfiguration vorhanden - verwende Standard-Modulnamen für Offline-Betrieb");
                // Defaults are used only when the file does not exist. An existing file with no
                // module entries leaves the map empty.
                moduleConfig = new ConcurrentHashMap<>(DEFAULT_MODULES);
            }
        } catch (Exception e) {
            LOGGER.warning("Fehler beim Laden der lokalen Modulkonfiguration: " + e.getMessage());
            // Fallback auf Standard-Module
            moduleConfig = new ConcurrentHashMap<>(DEFAULT_MODULES);
        }
    }
    
    /**
     * Speichert Modulkonfiguration in lokale Datei
     * Für Offline-Fallback und Caching
     */
    private static void saveToLocalFile() {
        // Keeps the catalog updatedAt from the last sync, because the file is rebuilt from scratch
        // on every save.
        String catalogUpdatedAt = "";
        String[] meta = readLastSyncMeta();
        if (meta != null && meta.length > 2 && meta[2] != null) {
            catalogUpdatedAt = meta[2];
        }
        saveToLocalFile(catalogUpdatedAt);
    }

    private static void saveToLocalFile(String catalogUpdatedAt) {
        try {
            Path configPath = Paths.get(MODULE_CONFIG_FILE);
            Files.createDirectories(configPath.getParent());
            
            Properties props = new Properties();
            
            // Speichere alle Module
            for (Map.Entry<String, String[]> entry : moduleConfig.entrySet()) {
                String[] info = entry.getValue();
                String name = info != null && info.length > 0 ? info[0] : "";
                String description = info != null && info.length > 1 ? info[1] : "";
                String status = info != null && info.length > 2 ? info[2] : "0";
                // Only the keys set here end up in the file. Any other key that was there before
                // is lost.
                props.setProperty("module." + entry.getKey(), name + "|" + description + "|" + status);
            }
            
            // Metadaten (Datum + Version des letzten Online-Abgleichs)
            props.setProperty(META_LAST_SYNC_DATE, LocalDate.now().format(DATE_FMT));
            props.setProperty(META_LAST_SYNC_VERSION, Config.getVersion());
            // A blank value removes lastCatalogUpdatedAt from the file, so the next catalog is
            // logged as changed.
            if (catalogUpdatedAt != null && !catalogUpdatedAt.isBlank()) {
                props.setProperty(META_LAST_CATALOG_UPDATED_AT, catalogUpdatedAt.trim());
            }
            
            try (OutputStream output = Files.newOutputStream(configPath)) {
                props.store(output, "Acme Modulkonfiguration - Online-Abgleich vom " + new Date());
            }
            
        } catch (IOException e) {
            LOGGER.warning("Fehler beim Speichern der lokalen Modulkonfiguration: " + e.getMessage());
        }
    }
    
    /**
     * Erzwingt einen erneuten Online-Abgleich und lädt die Module aus dem Katalog
     * (übergeht die tägliche Drosselung <em>einmalig</em> für diesen Aufruf).
     *
     * @return true wenn Module online geladen wurden oder ein lokaler Cache vorhanden ist, sonst false
     */
    public static boolean forceLoadModulesFromWeb() {
        LOGGER.info("Erzwinge erneuten Online-Abgleich der Modulkonfiguration...");

        ConnectionManager.resetCache();
        // All session flags and the cache are cleared first, so tryStartupOnlineSync reloads the
        // file and syncs again instead of returning early.
        forceSyncBypassThrottle = true;
        sessionSynced = false;
        startupOnlineSyncAttempted = false;
        moduleConfig = null;

        try {
            return tryStartupOnlineSync();
        } finally {
            // The bypass is reset even if the sync throws.
            forceSyncBypassThrottle = false;
        }
    }
    
    /**
     * Holt den Modulnamen für einen gegebenen Modulcode
     * Lädt Konfiguration automatisch falls nötig
     * @param moduleCode Der Modulcode (z.B. "01")
     * @return Der Modulname oder ein Fallback-Name
     */
    public static String getModuleName(String moduleCode) {
        loadModuleConfig();
        String[] moduleInfo = moduleConfig != null ? moduleConfig.get(moduleCode) : null;
        
        // An empty name in the config falls back to the defaults, and after that to "Unbekanntes
        // Modul (code)".
        if (moduleInfo != null && moduleInfo.length > 0 && moduleInfo[0] != null && !moduleInfo[0].isEmpty()) {
            return moduleInfo[0];
        }
        
        // Fallback auf Standard-Module
        String[] defaultInfo = DEFAULT_MODULES.get(moduleCode);
        if (defaultInfo != null && defaultInfo.length > 0) {
            return defaultInfo[0];
        }
        
        // Letzter Fallback
        return "Unbekanntes Modul (" + moduleCode + ")";
    }
    
    /**
     * Holt die Beschreibung für einen gegebenen Modulcode
     * Lädt Konfiguration automatisch falls nötig
     * @param moduleCode Der Modulcode (z.B. "01")
     * @return Die Modulbeschreibung oder Fallback
     */
    public static String getModuleDescription(String moduleCode) {
        loadModuleConfig();
        if (moduleCode == null || moduleCode.trim().isEmpty()) {
            return "Keine Beschreibung verfügbar";
        }
        
        String[] moduleInfo = moduleConfig != null ? moduleConfig.get(moduleCode) : null;
        
        if (moduleInfo != null && moduleInfo.length > 1 && moduleInfo[1] != null && !moduleInfo[1].trim().isEmpty()) {
            return moduleInfo[1].trim();
        }
        
        // Fallback auf Standard-Module
        String[] defaultInfo = DEFAULT_MODULES.get(moduleCode);
        if (defaultInfo != null && defaultInfo.length > 1 && defaultInfo[1] != null && !defaultInfo[1].trim().isEmpty()) {
            return defaultInfo[1].trim();
        }
        
        return "Keine Beschreibung verfügbar";
    }
    
    /**
     * Holt den Status für einen gegebenen Modulcode
     * Lädt Konfiguration automatisch falls nötig
     * @param moduleCode Der Modulcode (z.B. "01")
     * @return "1" für aktiv, "0" für inaktiv
     */
    public static String getModuleStatus(String moduleCode) {
        loadModuleConfig();
        // Relies on loadModuleConfig having assigned a non-null map, which loadFromLocalFile
        // always does.
        String[] moduleInfo = moduleConfig.get(moduleCode);
        
        if (moduleInfo != null && moduleInfo.length > 2) {
            return moduleInfo[2];
        }
        
        return "0"; // Standard: inaktiv
    }
    
    /**
     * Holt alle verfügbaren Modulcodes
     * Lädt Konfiguration automatisch falls nötig
     * @return Array mit allen Modulcodes
     */
    public static String[] getAllModuleCodes() {
        loadModuleConfig();
        return moduleConfig.keySet().toArray(new String[0]);
    }
    
    /**
     * Holt alle Module mit ihren Details
     * Lädt Konfiguration automatisch falls nötig
     * @return Map mit allen Modulen [Name, Beschreibung, Status]
     */
    public static Map<String, String[]> getAllModules() {
        loadModuleConfig();
        // Returns a copy, so changes by the caller do not touch the cache.
        return new ConcurrentHashMap<>(moduleConfig);
    }
    
    /**
     * Prüft ob ein Modulcode existiert
     * Lädt Konfiguration automatisch falls nötig
     * @param moduleCode Der zu prüfende Modulcode
     * @return true wenn das Modul existiert
     */
    public static boolean moduleExists(String moduleCode) {
        loadModuleConfig();
        return moduleConfig.containsKey(moduleCode);
    }
    
    /**
     * Aktualisiert die gesamte Modulkonfiguration
     * Speichert die Änderungen in der lokalen Datei
     * @param newModules Neue Modulkonfiguration mit [Name, Beschreibung, Status] Format
     */
    public static void updateModuleConfig(Map<String, String[]> newModules) {
        Map<String, String[]> normalized = new ConcurrentHashMap<>();
        // newModules must not be null. Each entry is padded to three fields, and the status is not
        // validated.
        for (Map.Entry<String, String[]> e : newModules.entrySet()) {
            String[] info = e.getValue();
            String name = info != null && info.length > 0 ? info[0] : "";
            String description = info != null && info.length > 1 ? info[1] : "";
            String status = info != null && info.length > 2 ? info[2] : "0";
            normalized.put(e.getKey(), new String[]{name, description, status});
        }
        // Replaces the whole configuration. Codes that are not in newModules disappear from both
        // the cache and the file.
        moduleConfig = normalized;
        saveToLocalFile();
        LOGGER.info("Modulkonfiguration aktualisiert: " + newModules.size() + " Module");
    }
    
    /**
     * Löscht den Cache und erzwingt erneutes Laden beim nächsten Zugriff
     */
    public static void clearCache() {
        moduleConfig = null;
        // startupOnlineSyncAttempted stays true here. A later tryStartupOnlineSync therefore
        // returns false without syncing, until forceLoadModulesFromWeb runs.
        sessionSynced = false;
        ConnectionManager.resetCache(); // Cache des ConnectionManagers löschen
        // startupOnlineSyncAttempted bleibt unverändert.
    }
    
    /**
     * Gibt den aktuellen Konfigurationsstatus zurück
     * @return String mit Konfigurationsinfos
     */
    public static String getModuleConfigStatus() {
        loadModuleConfig();
        
        StringBuilder status = new StringBuilder();
        status.append("Modulkonfiguration Status:\n");
        status.append("Anzahl Module: ").append(moduleConfig.size()).append("\n");
        status.append("Session-Sync durchgeführt: ").append(sessionSynced).append("\n");
        status.append("Internet verfügbar: ").append(ConnectionManager.isInternetAvailable()).append("\n");
        status.append("Konfigurationsdatei: ").append(MODULE_CONFIG_FILE).append("\n");
        
        // Prüfe Alter der lokalen Konfigurationsdatei
        try {
            Path configPath = Paths.get(MODULE_CONFIG_FILE);
            if (Files.exists(configPath)) {
                // The file's modification time is shown as the last sync time, and manual updates
                // change it too.
                long fileModified = Files.getLastModifiedTime(configPath).toMillis();
                status.append("Letzter Online-Abgleich: ").append(new Date(fileModified)).append("\n");
                
                // Integer division rounds down, so a file that is 90 minutes old shows as 1 hour.
                long ageInHours = (System.currentTimeMillis() - fileModified) / (1000 * 60 * 60);
                status.append("Alter: ").append(ageInHours).append(" Stunden\n");
            } else {
                status.append("Noch kein Online-Abgleich durchgeführt\n");
            }
        } catch (Exception e) {
            status.append("Fehler beim Prüfen der Datei: ").append(e.getMessage()).append("\n");
        }
        
        return status.toString();
    }
}
