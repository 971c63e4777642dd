/*
 * Decides whether a numbered module may be shown and used, by combining several sources: a lazily
 * built static cache of the local module catalog (name, description and status per code), a
 * LizenzManager passed in or set globally, a 30-day demo recorded in a file under the base path,
 * the shared configuration in client mode, and a properties file of modules that were ever active.
 * performStartupModuleSync is meant to run first at startup. It loads ModuleConfig, optionally
 * syncs online, publishes the cache and pushes activation states to SharedConfigManager; later
 * lookups that find no cache rebuild it from local config via loadModuleInfo. Every access check
 * first passes the display gate, so a catalog status of 0 blocks a module outside developer mode
 * whatever the license says. A refused checkModuleAccess shows a Swing panel offering a one-time
 * demo, which writes the demo file plus a SHA-256 sidecar and restarts the application.
 */
package core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import util.LicenseDialogUtils;
import util.LogManager;

/**
 * Zentrale Klasse für die Prüfung von Modulrechten und Lizenzierungen.
 * 
 * <p>Die aktiven Module werden über das LizenzManager-Objekt, den lokalen Modul-Cache,
 * Demo-Freischaltungen und die Modul-Historie ermittelt.</p>
 * 
 * <h2>Verwendung:</h2>
 * <pre>
 * // Modul prüfen und bei fehlendem Recht Dialog anzeigen
 * if (LicenseChecker.checkKundeModule(lizenzManager, this)) {
 *     // Modul nutzen
 * }
 * 
 * // Modul nur prüfen ohne Dialog
 * if (LicenseChecker.isModuleActive(lizenzManager, LicenseChecker.MODUL_KUNDE)) {
 *     // Modul nutzen
 * }
 * </pre>
 * 
 * <h2>Multi-User/Multi-PC Modus:</h2>
 * <p>Modul 06 (Multi-PC) erlaubt die Nutzung einer gemeinsamen Datenbank.</p>
 * 
 */
public class LicenseChecker {
    
    // Modul-Cache für schnellen Zugriff - THREAD-SICHER
    // ConcurrentHashMap für zusätzliche Thread-Sicherheit bei parallelen Modulprüfungen
    private static volatile java.util.Map<String, String[]> moduleCache = null;
    /**
     * Monitor for every write of moduleCache: the startup sync, the lazy build, clearing,
     * reloading and adding fallback names. Readers access the volatile field without taking it.
     */
    private static final Object moduleCacheLock = new Object();

    // Modul-Code Konstanten (globale Verfügbarkeit)
    public static final String MODUL_CORELOGIC = "01";
    /**
     * Module codes are two-character strings compared with equals against catalog keys, demo file
     * entries and history keys, so the leading zero matters: "9" never matches "09".
     */
    public static final String MODUL_KUNDE = "09";
    /** Modulcode ERPTransfer (Config/Lizenz/Module). */
    public static final String MODUL_ERPTRANSFER = "03";
    /** Modulcode LabelPrint (Config/Lizenz/Module). */
    public static final String MODUL_LABELPRINT = "05";
    
    public static final String MODUL_MULTI_PC = "06";  // Modul für Multi-User/Multi-PC Betrieb mit gemeinsamer Datenbank
    public static final String MODUL_DATENAUSWERTUNG = "07";  // Modul für erweiterte Datenauswertungen und Produktionskontierung

    /**
     * Globaler LizenzManager für modulübergreifende Prüfungen
     * 
     * THREAD-SICHER: volatile für sofortige Sichtbarkeit zwischen Threads
     */
	private static volatile LizenzManager globalLizenzManager = null;
    
    /**
     * Setzt den globalen LizenzManager für modulübergreifende Prüfungen
     * 
     * @param lizenzManager Der zu setzende LizenzManager
     */
    public static void setGlobalLizenzManager(LizenzManager lizenzManager) {
        // Only the reference is stored. istModulFuerAnzeigeFreigegeben, istLabelPrintAktiv and
        // istErpTransferAktiv fall back to it when given null. performStartupModuleSync syncs
        // license activation only if it is already set, so set it before that sync to include it.
        globalLizenzManager = lizenzManager;
    }
    
    /**
     * Liefert den aktuell gesetzten globalen LizenzManager, sofern vorhanden.
     *
     * @return globaler LizenzManager oder null, wenn (noch) nicht gesetzt
     */
    public static LizenzManager getGlobalLizenzManager() {
        // May be null before setGlobalLizenzManager runs; callers must handle that.
        return globalLizenzManager;
    }
    
    /**
     * Prüft, ob Multi-User/Multi-PC Zugriff erlaubt ist (Modul 06 über den globalen LizenzManager).
     * 
     * @return true wenn Modul 06 (Multi-PC) aktiv ist, sonst false
     */
    public static boolean hasMultiPCAccess() {
        // With no global manager set, isModuleActive can still return true, but only through
        // developer mode, a running file demo or the shared configuration in client mode.
        return isModuleActive(globalLizenzManager, MODUL_MULTI_PC);
    }
    
    /**
     * Prüft, ob gemeinsame Datenbank verwendet werden kann.
     * Alias für hasMultiPCAccess().
     * 
     * @return true wenn Modul 06 aktiv ist, sonst false
     */
    public static boolean canUseSharedDatabase() {
        // Same result as hasMultiPCAccess, including the fallbacks that apply when no global
        // manager is set.
        return hasMultiPCAccess();
    }

    /**
     * Beim Programmstart: Modulkonfiguration laden, bei Internetverbindung online abgleichen und den
     * Modul-Cache aus der lokalen Config aufbauen. Fehlt das Internet ganz, wird ein Offline-Hinweis vorgemerkt.
     */
    public static void performStartupModuleSync() {
        // The whole sync runs under the lock, so a concurrent lazy load in loadModuleInfo waits
        // until the finished cache is published. A non-null cache means a sync or lazy load
        // already happened, and the sync is not repeated until clearModuleCache or
        // reloadModuleInfo resets it.
        synchronized (moduleCacheLock) {
            if (moduleCache != null) {
                return;
            }
            // Filled as a local map first and published only at the end, so readers never see a
            // half-built cache.
            java.util.Map<String, String[]> newCache = new java.util.concurrent.ConcurrentHashMap<>();
            boolean internetAvailable = ConnectionManager.isInternetAvailable();
            LogManager.getInstance().logInfo("Startup-Modul-Sync (online: " + internetAvailable + ")");
            // The local catalog is loaded in both branches, and the cache below is always built
            // from ModuleConfig.getAllModules(), whether or not the online sync succeeds.
            ModuleConfig.loadModuleConfig();
            if (internetAvailable) {
                LogManager.getInstance().logInfo("Führe Online-Abgleich der Module durch...");
                if (!ModuleConfig.tryStartupOnlineSync()) {
                    LogManager.getInstance().logInfo("Online-Abgleich nicht möglich - verwende lokalen Modul-Cache");
                }
            } else {
                // Hinweis vor Login/Hauptfenster: nur bei komplett fehlender allgemeiner Internet-Erreichbarkeit.
                // Ist das Internet erreichbar, aber der Modulkatalog nicht, wird mit dem lokalen
                // Modul-Cache weitergearbeitet und nur ein Log-Eintrag geschrieben.
                if (!ConnectionManager.isGeneralInternetAvailable()) {
                    // Only flags the notice; showInternetUnavailableInfoIfPending has to be called
                    // later, for example from the login window, to display it.
                    setPendingInternetUnavailableInfo(true);
                } else {
                    LogManager.getInstance().logInfo("Internet vorhanden, aber Modulkatalog nicht erreichbar – arbeite offline mit lokalem Cache");
                }
            }
            java.util.Map<String, String[]> localModules = ModuleConfig.getAllModules();
            if (localModules != null && !localModules.isEmpty()) {
                for (java.util.Map.Entry<String, String[]> entry : localModules.entrySet()) {
                    String code = entry.getKey();
                    if (!newCache.containsKey(code)) {
                        String[] info = entry.getValue();
                        // Each entry is normalised to exactly three elements. For example,
                        // {"Kunden"} becomes {"Kunden", "", "0"}, so a missing status counts as
                        // catalog status 0 and hides the module from non-developers.
                        String name = info != null && info.length > 0 ? info[0] : "Unbekanntes Modul (" + code + ")";
                        String description = info != null && info.length > 1 ? info[1] : "";
                        String status = info != null && info.length > 2 ? info[2] : "0";
                        newCache.put(code, new String[] { name, description, status });
                    }
                }
            }
            // Assigning the volatile field publishes the fully built map to all threads in one
            // write.
            moduleCache = new java.util.concurrent.ConcurrentHashMap<>(newCache);
            LogManager.getInstance().logInfo("Modul-Cache initialisiert: " + moduleCache.size() + " Module (nur noch lokaler Zugriff)");
            // Runs after publication and receives the live cache map, then the license state if a
            // global manager exists.
            SharedConfigManager.syncModuleActivationStates(moduleCache);
            if (globalLizenzManager != null) {
                SharedConfigManager.syncLicenseModuleActivation(globalLizenzManager);
            }
        }
    }
    
    /**
     * Lädt Modul-Informationen aus der lokalen Config (kein Zugriff auf Zentralserver zur Laufzeit).
     */
    private static void loadModuleInfo() {
        // Double-checked locking. The unlocked check keeps lookups lock-free once the cache
        // exists. The second check inside the lock stops two racing threads from both building it,
        // and volatile makes the published map visible.
        if (moduleCache == null) {
            synchronized (moduleCacheLock) {
                if (moduleCache == null) {
                    java.util.Map<String, String[]> newCache = new java.util.concurrent.ConcurrentHashMap<>();
                    // Reads only what ModuleConfig already holds; this path never contacts the
                    // network.
                    java.util.Map<String, String[]> localModules = ModuleConfig.getAllModules();
                    if (localModules != null && !localModules.isEmpty()) {
                        for (java.util.Map.Entry<String, String[]> entry : localModules.entrySet()) {
                            String code = entry.getKey();
                            String[] info = entry.getValue();
                            String name = info != null && info.length > 0 ? info[0] : "Unbekanntes Modul (" + code + ")";
                            String description = info != null && info.length > 1 ? info[1] : "";
                            String status = info != null && info.length > 2 ? info[2] : "0";
                            newCache.put(code, new String[] { name, description, status });
                        }
                        LogManager.getInstance().logInfo("Modul-Cache aus lokaler Config geladen: " + newCache.size() + " Module");
                    }
                    // An empty local config still yields an empty, non-null cache, so later calls
                    // do not retry until clearModuleCache or reloadModuleInfo resets the field.
                    moduleCache = newCache;
                }
            }
        }
    }
    
    /**
     * Bestimmt anhand des Status-Felds im Modul-Cache, ob ein Modul als aktiv gilt.
     *
     * @param modulCode Der Modulcode (z.B. "09" für Kundenmodul)
     * @return true wenn Status = 1 (aktiv), sonst false
     */
    public static boolean isModulAktivFromDbCache(String modulCode) {
        // Builds the cache on demand, so this works even when performStartupModuleSync has not
        // run.
        loadModuleInfo();
        if (moduleCache == null) {
            return false;
        }
        String[] info = moduleCache.get(modulCode);
        if (info == null || info.length < 3) {
            return false;
        }
        // Status is the third element, and only an exact "1" counts. A value with surrounding
        // spaces fails here, although isKnownCatalogStatusZero trims before comparing.
        return "1".equals(info[2]);
    }

    /**
     * Zentraler Gate fuer die PC-UI-Anzeige eines Modul-Tabs / modulgebundenen UI-Elements.
     *
     * Reihenfolge:
     * 1) Katalog status=0 → Modul gesperrt, sofern nicht Entwicklermodus
     *    (siehe {@link #isKnownCatalogStatusZero(String)}).
     * 2) Sonst sichtbar bei Status 1 im Modul-Cache, aktiver Lizenz, aktivem Modul in der
     *    gemeinsamen Konfiguration (Client-Modus) oder Eintrag in der Modul-Historie.
     */
    public static boolean istModulFuerAnzeigeFreigegeben(LizenzManager lizenzManager, String modulCode) {
        // The checks below run in this order, and the first match decides.
        if (modulCode == null || modulCode.isEmpty()) {
            return false;
        }
        // A status-0 catalog entry short-circuits everything: developer mode alone decides, so
        // neither a license, the shared configuration nor the history can show such a module
        // otherwise.
        if (isKnownCatalogStatusZero(modulCode)) {
            return Config.isDeveloperModeEnabled();
        }
        // Catalog status 1 shows the module even without a license; actually using it still goes
        // through isModuleActive or checkModuleAccess.
        if (isModulAktivFromDbCache(modulCode)) {
            return true;
        }
        // A null argument falls back to the global manager, so the display gate sees the license
        // even when callers pass null.
        LizenzManager lm = lizenzManager != null ? lizenzManager : globalLizenzManager;
        if (lm != null && lm.istModulAktiv(modulCode)) {
            return true;
        }
        // In client mode, activation stored in the shared configuration counts as well.
        if (Config.isClientMode() && SharedConfigManager.isLicenseModuleActiveInShared(modulCode)) {
            return true;
        }
        // Historisch freigeschaltet (jemals aktiv): UI-Tab bleibt sichtbar. Für den Zugriff
        // gelten zusaetzlich die Prüfungen in checkModuleAccess / isModuleActive.
        return ladeHistorischeModule().contains(modulCode);
    }

    /**
     * Liest den Status aus dem Modulkatalog (lokale Config).
     * Eintrag vorhanden mit Status <code>0</code> → harte Sperre fuer Nicht-Dev;
     * fehlender Eintrag oder <code>1</code> → keine Gate-Sperre durch diese Regel.
     */
    public static boolean isKnownCatalogStatusZero(String modulCode) {
        if (modulCode == null || modulCode.isEmpty()) {
            return false;
        }
        // The cache is checked first, and its status is trimmed, so " 0" also counts as zero.
        loadModuleInfo();
        if (moduleCache != null) {
            String[] info = moduleCache.get(modulCode);
            if (info != null && info.length > 2 && info[2] != null) {
                return "0".equals(info[2].trim());
            }
        }
        // Reached when the code is missing from the cache or its status is null; ModuleConfig is
        // then asked directly.
        if (ModuleConfig.moduleExists(modulCode)) {
            return "0".equals(ModuleConfig.getModuleStatus(modulCode));
        }
        // Codes unknown to both sources are not blocked by this rule; the other checks decide.
        return false;
    }

    /**
     * Prüft, ob das Modul sichtbar sein darf; entspricht
     * {@link #istModulFuerAnzeigeFreigegeben} ohne LizenzManager.
     */
    public static boolean isModulSichtbar(String modulCode) {
        // Passing null makes the display gate use the global manager.
        return istModulFuerAnzeigeFreigegeben(null, modulCode);
    }

    /** Vorgemerkter Hinweis, wenn beim Startup-Sync kein Internet verfügbar war. */
    private static volatile boolean pendingInternetUnavailableInfo = false;

    /**
     * Verhindert mehrfaches Anzeigen (z. B. bei erneuter Anmeldung in derselben Sitzung).
     */
    private static volatile boolean internetUnavailableInfoShown = false;

    /**
     * Title and text of the offline notice, shown at most once per application run.
     */
    private static final String OFFLINE_INFO_TITLE = "Offline-Modus";
    private static final String OFFLINE_INFO_MESSAGE =
        "Keine Internetverbindung verfügbar.\n" +
        "Möglicherweise stehen erweiterte Funktionen nicht zur Verfügung.";

    /**
     * Package-private; within this class it is set to true only by performStartupModuleSync, when
     * even general internet access is missing.
     */
    static void setPendingInternetUnavailableInfo(boolean pending) {
        pendingInternetUnavailableInfo = pending;
    }

    /**
     * Zeigt einmal pro App-Start eine Info, wenn beim Startup-Sync kein Internet verfügbar war.
     *
     * @param parent Eltern-Fenster für den Dialog (z. B. Login oder neues Hauptfenster)
     */
    public static void showInternetUnavailableInfoIfPending(java.awt.Window parent) {
        // Nothing is pending, so the call does nothing.
        if (!pendingInternetUnavailableInfo) {
            return;
        }
        // Already shown once in this run: the new request is just discarded.
        if (internetUnavailableInfoShown) {
            pendingInternetUnavailableInfo = false;
            return;
        }
        // Both flags are updated before scheduling, so a second call arriving before the event
        // thread runs the dialog finds it already shown.
        internetUnavailableInfoShown = true;
        pendingInternetUnavailableInfo = false;
        // invokeLater moves the dialog onto the Swing event dispatch thread, so this method may be
        // called from any thread.
        javax.swing.SwingUtilities.invokeLater(() -> showOfflineModeInfo(parent));
    }

    /**
     * Shows the notice unconditionally; the once-per-run logic lives only in
     * showInternetUnavailableInfoIfPending.
     */
    public static void showOfflineModeInfo(java.awt.Window parent) {
        util.LicenseDialogUtils.showInfo(parent, OFFLINE_INFO_TITLE, OFFLINE_INFO_MESSAGE);
    }
    
    /**
     * Löscht den Modul-Cache
     * Kann bei Bedarf aufgerufen werden, um aktuelle Modul-Infos neu zu laden
     * 
     * THREAD-SICHER: Synchronisiert
     */
    public static void clearModuleCache() {
        // The next lookup rebuilds the cache from local config only. performStartupModuleSync
        // would also run in full again, because it skips only while the cache is non-null.
        synchronized (moduleCacheLock) {
            moduleCache = null;
            LogManager.getInstance().logInfo("Modul-Cache gelöscht");
        }
    }
    
    /**
     * Lädt Modul-Informationen neu (kein Zentralserver) und initialisiert den Cache.
     * 
     * THREAD-SICHER: Synchronisiert
     */
    public static void reloadModuleInfo() {
        // loadModuleInfo takes the same monitor again, which Java's reentrant locks allow. Threads
        // entering loadModuleInfo meanwhile block until the new map is published.
        synchronized (moduleCacheLock) {
            moduleCache = null; // Cache löschen
            LogManager.getInstance().logInfo("Neuladen der Modul-Informationen aus lokaler Config");
            loadModuleInfo(); // Cache neu aufbauen
        }
    }
    
    /**
     * Liefert die Anzahl der im Cache geladenen Module
     * Hilfsmethode für Diagnosezwecke
     * 
     * @return Die Anzahl der Module im Cache, oder 0 wenn kein Cache vorhanden ist
     */
    public static int getModuleCacheSize() {
        loadModuleInfo(); // Stellt sicher, dass der Cache geladen ist
        // The null check covers a concurrent clearModuleCache running between the load and this
        // read.
        return moduleCache != null ? moduleCache.size() : 0;
    }
    
    /**
     * Initialisiert die Modul-Historie
     * Markiert alle aktuell aktiven Module als "jemals freigeschaltet"
     * 
     * @param lizenzManager Der LizenzManager mit aktuellen Modulrechten
     */
    public static void initialisiereModulHistorie(LizenzManager lizenzManager) {
        // A null manager leaves the history unchanged.
        if (lizenzManager == null) {
            return;
        }
        
        // Alle aktuell aktiven Module in der Historie speichern
        Set<String> aktiveModule = lizenzManager.getAktiveModule();
        // Each module triggers a full read and rewrite of the history file, so n active modules
        // cost n file writes.
        for (String modulCode : aktiveModule) {
            speichereModulInHistorie(modulCode);
        }
    }
    
    /**
     * Prüft die Berechtigung für ein Modul und zeigt ggf. einen Dialog
     * 
     * <p><b>UI-Methode:</b> Ist das Modul sichtbar, aber weder lizenziert noch
     * per Demo aktiv, wird ein Dialog "Modul nicht freigeschaltet" angezeigt.
     * Für nicht sichtbare Module wird ohne Dialog false geliefert.</p>
     * 
     * @param lizenzManager Der LizenzManager mit aktuellen Modulrechten
     * @param modulCode Der zu prüfende Modulcode (z.B. "09" für Kunden)
     * @param parentComponent Die übergeordnete Komponente für den Dialog
     * @return true wenn Zugriff erlaubt, false wenn gesperrt
     */
    public static boolean checkModuleAccess(LizenzManager lizenzManager, String modulCode, Component parentComponent) {
        // Unsichtbare/Gesperrte Module dürfen nicht zugänglich sein
        if (!istModulFuerAnzeigeFreigegeben(lizenzManager, modulCode)) {
            // Hidden or blocked modules return false silently, with no dialog.
            return false;
        }

        // Katalog-Status 0 im Entwicklermodus: direkt erlauben, bevor Demo/Lizenz geprüft werden.
        if (Config.isDeveloperModeEnabled() && isKnownCatalogStatusZero(modulCode)) {
            // Developer mode unlocks status-0 modules before any license or demo check, mirroring
            // the display gate.
            return true;
        }

        // Nur lokaler LizenzManager-Cache!
        if (lizenzManager != null && lizenzManager.isDemoModus()) {
            // The manager's demo mode grants every module. Unlike isModuleActive, these checks
            // write nothing to the history.
            return true;
        }
        // Only the manager as passed is used here, with no fallback to the global one.
        if (lizenzManager != null && lizenzManager.istModulAktiv(modulCode)) {
            return true;
        }

        // Demo aktiv?
        if (istModulDemoAktiv(modulCode)) {
            // The file-based 30-day demo for this specific module.
            return true;
        }
		
		// Zugriff verweigert - Dialog anzeigen
		showModuleNotAvailableDialog(parentComponent, modulCode);
		// Reached for visible modules that have neither a license nor a demo, for example modules
		// visible only through the history or catalog status 1. Unlike isModuleActive, shared
		// client-mode activation is not consulted here.
		return false;
    }
    
    /**
     * Prüft, ob ein Modul aktiv ist (ohne Dialog)
     * 
     * <p>Berücksichtigt den übergebenen LizenzManager, Demo-Freischaltungen und im
     * Client-Modus die gemeinsame Konfiguration. Aktive Module werden in der
     * Modul-Historie vermerkt.</p>
     * 
     * @param lizenzManager Der LizenzManager mit aktuellen Modulrechten
     * @param modulCode Der zu prüfende Modulcode (z.B. "09" für Kunden)
     * @return true wenn Modul aktiv ist, sonst false
     */
    public static boolean isModuleActive(LizenzManager lizenzManager, String modulCode) {
        // Unsichtbare/Gesperrte Module sind nie aktiv
        if (!istModulFuerAnzeigeFreigegeben(lizenzManager, modulCode)) {
            // Same display gate as checkModuleAccess, so visibility is a precondition for being
            // active.
            return false;
        }

        // Katalog-Status 0 im Entwicklermodus: als aktiv melden.
        if (Config.isDeveloperModeEnabled() && isKnownCatalogStatusZero(modulCode)) {
            // Status-0 modules count as active only in developer mode, and they are not recorded
            // in the history.
            return true;
        }

        // Nur lokaler LizenzManager-Cache!
        if (lizenzManager != null && lizenzManager.isDemoModus()) {
            // Every positive check through demo mode or the license rewrites the history file, so
            // the module stays visible after the license changes.
            speichereModulInHistorie(modulCode);
            return true;
        }
        if (lizenzManager != null && lizenzManager.istModulAktiv(modulCode)) {
            // Modul ist in dieser Lizenz aktiv - merken für zukünftige Lizenzen
            speichereModulInHistorie(modulCode);
            // Recorded for the same reason as the demo-mode case, so a later license without this
            // module still shows it.
            return true;
        }

        // Demo aktiv?
        if (istModulDemoAktiv(modulCode)) {
            // A file demo is deliberately not recorded, so an expired demo leaves no history entry
            // that would keep the module visible.
            return true;
        }

        // Client PCs also accept activation from the shared configuration, and record it in the
        // history.
        if (Config.isClientMode() && SharedConfigManager.isLicenseModuleActiveInShared(modulCode)) {
            speichereModulInHistorie(modulCode);
            return true;
        }

        // No license, demo or shared activation applies.
        return false;
    }
    
    /**
     * Prüft, ob das Demo für ein Modul bereits gestartet wurde
     * @param modulCode Der Modulcode
     * @return true wenn Demo für dieses Modul bereits gestartet wurde, sonst false
     */
    private static boolean istModulDemoGestartet(String modulCode) {
        try {
            // Same path as istModulDemoAktiv and starteModulDemo: license/demo.info below the
            // database base path.
            String demoDatei = DBPathHelper.getBasePath() + File.separator + 
                "license" + File.separator + "demo.info";
            
            java.nio.file.Path demoPath = Paths.get(demoDatei);
            // No demo file means no demo was ever started.
            if (!Files.exists(demoPath)) {
                return false;
            }
            
            List<String> zeilen = Files.readAllLines(demoPath);
            for (String zeile : zeilen) {
                if (zeile.startsWith("demoModule=")) {
                    // 11 is the length of "demoModule=". For example, "demoModule=09, 05" splits
                    // into "09" and " 05", and trimming lets both match.
                    String moduleCodes = zeile.substring(11); // "demoModule=".length()
                    String[] codes = moduleCodes.split(",");
                    for (String code : codes) {
                        if (code.trim().equals(modulCode)) {
                            // "Started" only means listed; the start date and checksum play no
                            // part here, unlike istModulDemoAktiv.
                            return true; // Demo für dieses Modul wurde bereits gestartet
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            // A read failure is treated as never started, so the dialog would offer the demo
            // again.
            return false; // Bei Fehler annehmen, dass Demo nicht gestartet wurde
        }
    }
    
    /**
     * Prüft, ob Demo für das Modul aktiv ist (< 30 Tage seit erstem Start)
     * @param modulCode Der zu prüfende Modulcode
     * @return true wenn Demo für dieses Modul aktiv ist
     */
    private static boolean istModulDemoAktiv(String modulCode) {
        try {
            String demoDatei = DBPathHelper.getBasePath() + File.separator + 
                "license" + File.separator + "demo.info";
            
            java.nio.file.Path demoPath = Paths.get(demoDatei);
            // Without a demo file no module has a running demo.
            if (!Files.exists(demoPath)) {
                return false;
            }
            
            // Prüfsumme der Demo-Datei vergleichen, sofern vorhanden
            java.nio.file.Path shaPath = Paths.get(demoDatei + ".sha256");
            // The checksum is checked only when the .sha256 sidecar exists; if it is absent, the
            // content is used as it is.
            if (Files.exists(shaPath)) {
                String demoInhalt = new String(Files.readAllBytes(demoPath));
                String gespeicherterHash = new String(Files.readAllBytes(shaPath)).trim();
                // Hashes the file text the same way starteModulDemo hashes what it wrote, so both
                // produce comparable Base64 strings.
                String berechneterHash = erstelleSHA256Hash(demoInhalt);
                
                // Any edit to demo.info after writing changes the hash, and the demo is then
                // treated as inactive for every module.
                if (!gespeicherterHash.equals(berechneterHash)) {
                    return false; // Prüfsumme stimmt nicht, Manipulationsversuch
                }
            }
            
            List<String> zeilen = Files.readAllLines(demoPath);
            LocalDate demoStart = null;
            Set<String> demoModule = new HashSet<>();
            
            for (String zeile : zeilen) {
                if (zeile.startsWith("demoStart=")) {
                    // 10 is the length of "demoStart=". LocalDate.parse expects ISO yyyy-MM-dd;
                    // any other text throws and ends up in the catch below as "no demo".
                    String startDatum = zeile.substring(10);
                    demoStart = LocalDate.parse(startDatum);
                } else if (zeile.startsWith("demoModule=")) {
                    // If the file has several demoModule lines, the codes from all of them are
                    // merged; a later demoStart line overrides an earlier one.
                    String moduleCodes = zeile.substring(11); // "demoModule=".length()
                    String[] codes = moduleCodes.split(",");
                    for (String code : codes) {
                        demoModule.add(code.trim());
                    }
                }
            }
            
            // Prüfe ob dieses Modul Demo-berechtigt ist
            if (!demoModule.contains(modulCode)) {
                // The date is irrelevant when this module is not listed.
                return false; // Demo nicht für dieses Modul berechtigt
            }
            
            // Listed modules without a start line get no demo time.
            if (demoStart == null) {
                return false;
            }
            
            // Prüfe ob unter 30 Tage
            LocalDate heute = LocalDate.now();
            // Whole days between start and today. Started today gives 0 and started 29 days ago
            // gives 29, both active; 30 days ago gives 30, which is expired. The demo therefore
            // covers the start day plus 29 more days.
            long tageSeitStart = ChronoUnit.DAYS.between(demoStart, heute);
            
            return tageSeitStart < 30;
            
        } catch (Exception e) {
            // Parse and I/O errors are logged and treated as no demo, never as access.
            LogManager.getInstance().logError("Fehler beim Prüfen der Demo", e);
            return false; // Bei Fehler keine Demo
        }
    }
    
    /**
     * Zeigt einen Dialog für gesperrte Module
     */
    private static void showModuleNotAvailableDialog(Component parentComponent, String modulCode) {
        // Default text for the license case; the "Datenbank" checks in the panel builder only
        // react to custom messages containing that word.
        showModuleNotAvailableDialog(parentComponent, modulCode, "Dieses Modul ist in Ihrer Lizenz nicht enthalten.");
    }
    
    /**
     * Zeigt einen Dialog für gesperrte Module mit spezifischer Nachricht
     */
    private static void showModuleNotAvailableDialog(Component parentComponent, String modulCode, String customMessage) {
        // WICHTIG: Module-Info muss geladen sein!
        loadModuleInfo();
        
        // Modul-Name und Beschreibung ermitteln
        String modulName = getModuleName(modulCode);
        // Both lookups fall back to ModuleConfig and, for the name, to "Unbekanntes Modul (code)",
        // so the dialog always has text.
        String modulDescription = getModuleDescription(modulCode);

        // The panel is built before the dialog opens; its demo and shop buttons act on
        // parentComponent, not on the dialog.
        JPanel panel = buildModulNichtFreigeschaltetInhalt(parentComponent, modulCode, modulName, modulDescription, customMessage);
        LicenseDialogUtils.showCustomContent(parentComponent, "Modul nicht freigeschaltet", panel, LicenseDialogUtils.Type.INFO);
    }

    /**
     * Text goes into HTML labels, so it is escaped first; null becomes an empty string.
     */
    private static String escapeModulDialogHtml(String s) {
        if (s == null) {
            return "";
        }
        // The ampersand is replaced first so the entities added afterwards are not escaped twice;
        // for example "A<B" becomes "A&lt;B". Newlines become <br> because HTML labels ignore line
        // breaks.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br>");
    }

    private static JPanel buildModulNichtFreigeschaltetInhalt(Component parentComponent, String modulCode, String modulName,
            String modulDescription, String customMessage) {
        // Pixel width of the HTML div so Swing's HTML renderer wraps long text. Bordered cards
        // subtract their padding (textW - 20 and textW - 28) to fit the same column.
        final int textW = 400;
        Color textPrimary = Config.getAppTextColor();
        Color muted = new Color(0x66, 0x66, 0x66);
        Font bodyFont = Config.getAppTextFont();
        Font bodyBold = bodyFont.deriveFont(Font.BOLD);
        Font titleFont = Config.getAppFontH5();

        // A single GridBag column: each section takes the next row via row++, and gbc.insets is
        // reset per row to set the gap below it.
        JPanel root = new JPanel(new GridBagLayout());
        root.setOpaque(true);
        root.setBackground(Color.WHITE);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 14, 0);
        int row = 0;

        // Betroffenes Modul
        JPanel modulKopf = new JPanel();
        modulKopf.setLayout(new BoxLayout(modulKopf, BoxLayout.Y_AXIS));
        modulKopf.setOpaque(false);
        modulKopf.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel modulHint = new JLabel("Betroffenes Modul");
        modulHint.setFont(bodyBold);
        modulHint.setForeground(muted);
        modulHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        modulKopf.add(modulHint);
        modulKopf.add(Box.createVerticalStrut(4));
        // Shows name and code together, for example "Kunden  (09)", so the code is visible even
        // when the name is a fallback.
        JLabel modulTitel = new JLabel(modulName + "  (" + modulCode + ")");
        modulTitel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        modulTitel.setForeground(textPrimary);
        modulTitel.setAlignmentX(Component.LEFT_ALIGNMENT);
        modulKopf.add(modulTitel);
        gbc.gridy = row++;
        root.add(modulKopf, gbc);

        // Beschreibung
        JLabel descTitel = new JLabel("Beschreibung");
        descTitel.setFont(titleFont);
        descTitel.setForeground(textPrimary);
        gbc.insets = new Insets(0, 0, 6, 0);
        gbc.gridy = row++;
        root.add(descTitel, gbc);
        final String descHtml;
        // Null or blank descriptions get an italic grey placeholder instead of an empty area.
        final boolean descLeer = modulDescription == null || modulDescription.isBlank();
        if (descLeer) {
            descHtml = "<span style='color:#888888;font-style:italic'>"
                    + escapeModulDialogHtml("Keine Beschreibung verfügbar.") + "</span>";
        } else {
            descHtml = escapeModulDialogHtml(modulDescription.trim());
        }
        // The fixed-width div makes the label wrap instead of widening the dialog.
        JLabel descText = new JLabel("<html><div style='width:" + textW + "px'>" + descHtml + "</div></html>");
        descText.setFont(bodyFont);
        gbc.insets = new Insets(0, 0, 14, 0);
        gbc.gridy = row++;
        root.add(descText, gbc);

        // Karte: Modul nicht aktiv in der Lizenz
        JPanel statusBox = new JPanel(new BorderLayout(10, 0));
        statusBox.setOpaque(true);
        statusBox.setBackground(new Color(0xFF, 0xF8, 0xF8));
        statusBox.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0xE8, 0xE8, 0xE8), 1),
                BorderFactory.createEmptyBorder(10, 0, 10, 12)));
        JPanel statusStrip = new JPanel();
        statusStrip.setPreferredSize(new Dimension(4, 1));
        statusStrip.setMinimumSize(new Dimension(4, 1));
        statusStrip.setBackground(new Color(0xDC, 0x35, 0x45));
        statusStrip.setOpaque(true);
        statusBox.add(statusStrip, BorderLayout.WEST);
        // The custom message is escaped like all other text before being wrapped in HTML.
        JLabel statusLbl = new JLabel("<html><div style='width:" + (textW - 20) + "px'>"
                + "<span style='color:#c62828'><i>" + escapeModulDialogHtml(customMessage) + "</i></span></div></html>");
        statusLbl.setFont(bodyFont);
        statusBox.add(statusLbl, BorderLayout.CENTER);
        gbc.insets = new Insets(0, 0, 14, 0);
        gbc.gridy = row++;
        root.add(statusBox, gbc);

        // Demo nur wenn keine Datenbank-Meldung und Demo noch nicht gestartet
        if (!customMessage.contains("Datenbank") && !istModulDemoGestartet(modulCode)) {
            // The demo card appears only when the message does not contain "Datenbank" (a
            // case-sensitive substring test) and the module is not yet listed in demo.info, which
            // keeps the demo one-time per module.
            JPanel demoKarte = new JPanel(new GridBagLayout());
            demoKarte.setOpaque(true);
            demoKarte.setBackground(new Color(0xF3, 0xFA, 0xF4));
            demoKarte.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(0xC8, 0xE6, 0xC9), 1),
                    BorderFactory.createEmptyBorder(14, 14, 14, 14)));
            GridBagConstraints dg = new GridBagConstraints();
            dg.gridx = 0;
            dg.weightx = 1;
            dg.fill = GridBagConstraints.HORIZONTAL;
            dg.anchor = GridBagConstraints.WEST;
            JLabel demoTitel = new JLabel("30-Tage-Demo");
            demoTitel.setFont(titleFont);
            demoTitel.setForeground(new Color(0x1B, 0x5E, 0x20));
            dg.gridy = 0;
            dg.insets = new Insets(0, 0, 8, 0);
            demoKarte.add(demoTitel, dg);
            JLabel demoInfo = new JLabel("<html><div style='width:" + (textW - 28) + "px'>"
                    + escapeModulDialogHtml("Sie können dieses Modul einmalig 30 Tage testen. Danach ist eine Lizenz erforderlich.")
                    + "</div></html>");
            demoInfo.setFont(bodyFont);
            demoInfo.setForeground(muted);
            dg.gridy = 1;
            dg.insets = new Insets(0, 0, 12, 0);
            demoKarte.add(demoInfo, dg);
            JButton demoButton = new JButton("30-Tage-Demo starten");
            demoButton.setFont(bodyBold);
            demoButton.setForeground(Color.WHITE);
            demoButton.setBackground(new Color(0x2E, 0x7D, 0x32));
            demoButton.setContentAreaFilled(true);
            demoButton.setOpaque(true);
            demoButton.setFocusPainted(false);
            demoButton.putClientProperty("JButton.buttonType", "roundRect");
            demoButton.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));
            demoButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            // The button only starts the demo; starteModulDemo checks the file again and then
            // restarts the application.
            demoButton.addActionListener(ev -> starteModulDemo(parentComponent, modulCode, modulName));
            dg.gridy = 2;
            dg.insets = new Insets(0, 0, 0, 0);
            demoKarte.add(demoButton, dg);
            gbc.gridy = row++;
            gbc.insets = new Insets(0, 0, 14, 0);
            root.add(demoKarte, gbc);
        } else if (!customMessage.contains("Datenbank") && istModulDemoGestartet(modulCode) && !istModulDemoAktiv(modulCode)) {
            JPanel abgelaufen = new JPanel(new BorderLayout());
            abgelaufen.setOpaque(true);
            abgelaufen.setBackground(new Color(0xFF, 0xF5, 0xF5));
            abgelaufen.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(0xFF, 0xCD, 0xD2), 1),
                    BorderFactory.createEmptyBorder(10, 12, 10, 12)));
            JLabel demoAbgelaufenLabel = new JLabel("<html><div style='width:" + textW + "px'>"
                    + "<i style='color:#b71c1c'>" + escapeModulDialogHtml("Die 30-Tage-Demo für dieses Modul ist abgelaufen.") + "</i></div></html>");
            demoAbgelaufenLabel.setFont(bodyFont);
            abgelaufen.add(demoAbgelaufenLabel, BorderLayout.CENTER);
            gbc.gridy = row++;
            gbc.insets = new Insets(0, 0, 14, 0);
            root.add(abgelaufen, gbc);
        }

        // Hinweis auf Lizenzerwerb, außer bei Datenbank-Meldungen
        if (!customMessage.contains("Datenbank")) {
            // The purchase section is also left out for "Datenbank" messages; for every other
            // message it is the last row.
            JPanel shopZeile = new JPanel(new GridBagLayout());
            shopZeile.setOpaque(false);
            GridBagConstraints sg = new GridBagConstraints();
            sg.gridx = 0;
            sg.weightx = 1;
            sg.fill = GridBagConstraints.HORIZONTAL;
            sg.anchor = GridBagConstraints.WEST;
            JLabel hinweis = new JLabel("Lizenz erwerben");
            hinweis.setFont(titleFont);
            hinweis.setForeground(textPrimary);
            sg.gridy = 0;
            sg.insets = new Insets(0, 0, 6, 0);
            shopZeile.add(hinweis, sg);
            JLabel shopText = new JLabel("<html><div style='width:" + textW + "px'>"
                    + escapeModulDialogHtml("Weitere Informationen und Lizenzen finden Sie auf unserer Website.") + "</div></html>");
            shopText.setFont(bodyFont);
            shopText.setForeground(muted);
            sg.gridy = 1;
            sg.insets = new Insets(0, 0, 8, 0);
            shopZeile.add(shopText, sg);
            JButton linkButton = new JButton("Beispielsoft öffnen");
            linkButton.setFont(bodyBold);
            linkButton.setForeground(Config.getUiSpecialActionColor());
            linkButton.setContentAreaFilled(false);
            linkButton.setBorderPainted(false);
            linkButton.setOpaque(false);
            linkButton.setHorizontalAlignment(SwingConstants.LEFT);
            linkButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            linkButton.setToolTipText("https://www.beispielsoft.example");
            // Desktop.getDesktop throws where the platform has no desktop support, and browse
            // throws when no browser can be launched; both end in the error dialog with the
            // address to open by hand.
            linkButton.addActionListener(ev -> {
                try {
                    java.awt.Desktop.getDesktop().browse(new URI("https://www.beispielsoft.example"));
                } catch (Exception ex) {
                    util.LicenseDialogUtils.showError(parentComponent, "Browser-Fehler",
                            "Konnte Browser nicht öffnen.\nBitte besuchen Sie manuell: https://www.beispielsoft.example");
                }
            });
            sg.gridy = 2;
            sg.insets = new Insets(0, 0, 0, 0);
            shopZeile.add(linkButton, sg);
            gbc.gridy = row++;
            gbc.insets = new Insets(4, 0, 0, 0);
            root.add(shopZeile, gbc);
        }

        return root;
    }
    
    /**
     * Startet die Demo für ein spezifisches Modul durch Speicherung in der Demo-Datei.
     * Die Anwendung startet dann automatisch neu.
     */
    private static void starteModulDemo(Component parentComponent, String modulCode, String modulName) {
        try {
            String demoDatei = DBPathHelper.getBasePath() + File.separator + 
                "license" + File.separator + "demo.info";
            
            // Same demo file location as the readers above.
            java.nio.file.Path demoPath = Paths.get(demoDatei);
            
            // Prüfe ob Demo für dieses Modul bereits gestartet wurde
            if (Files.exists(demoPath)) {
                List<String> zeilen = Files.readAllLines(demoPath);
                
                for (String zeile : zeilen) {
                    if (zeile.startsWith("demoModule=")) {
                        String moduleCodes = zeile.substring(11);
                        String[] codes = moduleCodes.split(",");
                        for (String code : codes) {
                            if (code.trim().equals(modulCode)) {
                                // Demo für dieses Modul wurde bereits gestartet - nur OK-Button
                                LicenseDialogUtils.showInfo(parentComponent,
                                    "Demo bereits aktiv",
                                    "Eine Demo für Modul '" + modulName + "' wurde bereits gestartet.\n\nDie Demo kann nur einmalig pro Modul aktiviert werden.");
                                return; // Abbruch ohne Restart
                            }
                        }
                    }
                }
            }
            
            // Erstelle Demo-Datei oder füge Modul hinzu
            String demoInhalt;
            // First demo ever: the file records today as demoStart, and the license directory is
            // created if missing.
            if (!Files.exists(demoPath)) {
                // Neue Demo-Datei erstellen
                demoInhalt = "demoStart=" + LocalDate.now() + "\ndemoModule=" + modulCode;
                Files.createDirectories(demoPath.getParent());
            } else {
                // Demo-Datei erweitern
                List<String> zeilen = Files.readAllLines(demoPath);
                String demoStartZeile = null;
                Set<String> aktuelleModule = new HashSet<>();
                
                // Lese existierende Datei-Inhalte
                for (String zeile : zeilen) {
                    if (zeile.startsWith("demoStart=")) {
                        demoStartZeile = zeile;
                    } else if (zeile.startsWith("demoModule=")) {
                        String moduleCodes = zeile.substring(11);
                        String[] codes = moduleCodes.split(",");
                        for (String code : codes) {
                            aktuelleModule.add(code.trim());
                        }
                    }
                }
                
                // Wenn keine demoStart-Zeile vorhanden, erstelle eine
                if (demoStartZeile == null) {
                    // A file without a start line gets today's date, which starts the window now.
                    demoStartZeile = "demoStart=" + LocalDate.now();
                }
                
                // Füge neues Modul hinzu
                aktuelleModule.add(modulCode);
                
                // Erstelle neuen Inhalt
                demoInhalt = demoStartZeile + "\ndemoModule=" + 
                    String.join(",", aktuelleModule);
            }
            
            // Overwrites the whole file; lines other than demoStart and demoModule are not carried
            // over.
            Files.write(demoPath, demoInhalt.getBytes());
            
            // Prüfsumme erstellen und speichern
            String sha256Hash = erstelleSHA256Hash(demoInhalt);
            java.nio.file.Path shaPath = Paths.get(demoDatei + ".sha256");
            Files.write(shaPath, sha256Hash.getBytes());
            
            // The restart below is what makes the new demo take effect in the running checks.
            LicenseDialogUtils.showInfo(parentComponent,
                "Demo gestartet",
                "Demo für Modul '" + modulName + "' erfolgreich gestartet!\n\nDas Modul ist jetzt für 30 Tage verfügbar.\nDas Programm wird neu gestartet, um die Änderungen zu übernehmen.");
            
            // Neustart der Anwendung
            restartApplication();
            
        } catch (Exception e) {
            // Any I/O failure shows the exception message; in that case no restart happens.
            LicenseDialogUtils.showError(parentComponent, "Demo-Fehler", "Fehler beim Starten der Demo: " + e.getMessage());
        }
    }
    
    /**
     * Erstellt eine SHA-256-Prüfsumme für den gegebenen Text
     * @param inhalt Der zu hashende Text
     * @return Base64-kodierte SHA-256-Prüfsumme
     */
    private static String erstelleSHA256Hash(String inhalt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // UTF-8 bytes are hashed, and the 32-byte SHA-256 digest is Base64-encoded into a
            // 44-character string.
            byte[] hash = md.digest(inhalt.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            LogManager.getInstance().logError("Fehler beim Erstellen der SHA-256-Prüfsumme", e);
            // Returns null on failure, and the caller writes or compares that value as is.
            return null;
        }
    }
    
    /**
     * Startet die Anwendung über ShutdownManager neu.
     */
    private static void restartApplication() {
        // Delegates entirely to ShutdownManager.
        ShutdownManager.getInstance().restartApplication();
    }
    
    /**
     * Liefert den Modulnamen.
     * <ol>
     *   <li>Modul-Cache (aus der lokalen Modulkonfiguration)</li>
     *   <li>ModuleConfig (wird bei Erfolg in den Cache übernommen)</li>
     *   <li>Fallback: {@code Unbekanntes Modul (xx)}</li>
     * </ol>
     */
    public static String getModuleName(String modulCode) {
        // Null or blank codes get a generic name without a code suffix.
        if (modulCode == null || modulCode.trim().isEmpty()) {
            LogManager.getInstance().logWarning("getModuleName() aufgerufen mit leerem Modul-Code");
            return "Unbekanntes Modul";
        }
        
        loadModuleInfo();
        // defensive: moduleCache kann theoretisch null sein
        if (moduleCache == null) {
            // Covers a concurrent clearModuleCache between the load and this check.
            LogManager.getInstance().logWarning("Modul-Cache ist null nach loadModuleInfo() - verwende Fallback");
            return ModuleConfig.getModuleName(modulCode);
        }
        // Cache entries are three-element arrays with the name first.
        String[] moduleInfo = moduleCache.get(modulCode);
		
		// Wenn Modul aus Cache gefunden und Name nicht leer, verwenden
		if (moduleInfo != null && moduleInfo.length > 0 && 
			moduleInfo[0] != null && !moduleInfo[0].trim().isEmpty()) {
			// Non-blank cached names are returned untrimmed.
			return moduleInfo[0];
		}
		
		// Fallback: Versuche lokale Module-Datei
		String fallbackName = ModuleConfig.getModuleName(modulCode);
		// A ModuleConfig result starting with "Unbekanntes Modul" counts as not found.
		if (fallbackName != null && !fallbackName.startsWith("Unbekanntes Modul")) {
			// Synchronisiere mit Cache
			synchronized (moduleCacheLock) {
				// Only codes missing from the cache entirely are added. A cached entry with a
				// blank name stays unchanged, and the fallback name is returned without being
				// cached.
				if (moduleCache != null && !moduleCache.containsKey(modulCode)) {
					String description = ModuleConfig.getModuleDescription(modulCode);
					String status = ModuleConfig.getModuleStatus(modulCode);
					moduleCache.put(modulCode, new String[]{fallbackName, description, status});
					LogManager.getInstance().logInfo("Modul aus lokaler Datei zum Cache hinzugefügt: " + 
						modulCode + " = " + fallbackName);
				}
			}
			return fallbackName;
		}
		
		// Fallback: Zeige Modul-Code
        String unknownName = "Unbekanntes Modul (" + modulCode + ")";
		return unknownName;
    }
    
	/**
	 * Liefert die Modulbeschreibung
	 * 
	 * THREAD-SICHER: Verwendet volatile Variable (moduleCache) für sofortige Sichtbarkeit
	 * 
	 * <p><b>Prüfpfad:</b></p>
	 * <ol>
	 *   <li>Suche Modulbeschreibung im Modul-Cache</li>
	 *   <li>Fallback: Greife auf die lokale Config zurück</li>
	 * </ol>
	 * 
	 * @param modulCode Der Modulcode
	 * @return Die Modulbeschreibung oder Datei-Fallback
	 */
	public static String getModuleDescription(String modulCode) {
		// Looks in the cache first and falls back to ModuleConfig.
		loadModuleInfo();
		String[] moduleInfo = moduleCache != null ? moduleCache.get(modulCode) : null;
		
		// Wenn Modul im Cache gefunden und Beschreibung nicht leer, verwenden
		if (moduleInfo != null && moduleInfo.length > 1 && 
			moduleInfo[1] != null && !moduleInfo[1].trim().isEmpty()) {
			// Trimmed here, while getModuleName returns the cached name untrimmed.
			return moduleInfo[1].trim();
		}
		
		// Fallback: Lokaler Cache der Konfiguration
		return ModuleConfig.getModuleDescription(modulCode);
	}
	
	/**
	 * Liefert alle sichtbaren Modulcodes
	 * 
	 * THREAD-SICHER: Verwendet synchronisierte Cache-Initialisierung
	 * 
	 * @return Array aller Modulcodes, die im Cache, in der lokalen Konfiguration oder in der Historie bekannt sind
     */
    public static String[] getAllModuleCodes() {
        // No manager is passed; the overload below does not use the parameter in its own checks.
        return getAllModuleCodes(null);
    }

    public static String[] getAllModuleCodes(LizenzManager lizenzManager) {
        // Collects a set from three sources (cache, ModuleConfig, history), so a code found in
        // several places appears once.
        loadModuleInfo();

        java.util.Set<String> sichtbareModule = new java.util.HashSet<>();
        // Read once, so all three loops use the same developer setting.
        boolean developer = Config.isDeveloperModeEnabled();

        if (moduleCache != null) {
            for (String code : moduleCache.keySet()) {
                // Catalog status 0 hides a code from every source unless developer mode is on.
                if (isKnownCatalogStatusZero(code) && !developer) continue;
                String[] moduleInfo = moduleCache.get(code);
                // Statuses other than "1", for example "2", are never listed; "0" is listed only
                // in developer mode.
                String status = (moduleInfo != null && moduleInfo.length > 2) ? moduleInfo[2] : "1";
                if ("1".equals(status) || (developer && "0".equals(status))) {
                    sichtbareModule.add(code);
                }
            }
        }

        try {
            // Adds codes the cache lacks, for example ones added to ModuleConfig after the cache
            // was built; a missing status here defaults to "0", not "1".
            java.util.Map<String, String[]> localModules = ModuleConfig.getAllModules();
            if (localModules != null && !localModules.isEmpty()) {
                for (java.util.Map.Entry<String, String[]> e : localModules.entrySet()) {
                    String code = e.getKey();
                    if (isKnownCatalogStatusZero(code) && !developer) continue;
                    String[] info = e.getValue();
                    String status = (info != null && info.length > 2) ? info[2] : "0";
                    if (("1".equals(status) || (developer && "0".equals(status))) && !sichtbareModule.contains(code)) {
                        sichtbareModule.add(code);
                        LogManager.getInstance().logDebug("Modul " + code + " aus lokaler Konfiguration hinzugefügt");
                    }
                }
            }
        } catch (Exception e) {
            // Failures in this source are only logged; the codes already collected are still
            // returned.
            LogManager.getInstance().logWarning("Fehler beim Laden lokaler Module: " + e.getMessage());
        }

        // History codes are added whatever their license or catalog status, unless status 0 blocks
        // them, so modules that were ever active stay listed.
        for (String code : ladeHistorischeModule()) {
            if (isKnownCatalogStatusZero(code) && !developer) continue;
            sichtbareModule.add(code);
        }

        // Order is unspecified because of the HashSet; callers that need a stable order must sort.
        return sichtbareModule.toArray(new String[0]);
    }
	
	/**
	 * Lädt alle Module aus der Historie
	 * @return Set von Modulcodes, die jemals freigeschaltet waren
	 */
	private static Set<String> ladeHistorischeModule() {
		// Read fresh from disk on every call, with no caching, so the display gate reads the file
		// for each module it checks.
		Set<String> historischeModule = new HashSet<>();
		
		try {
			String historieDatei = DBPathHelper.getBasePath() + File.separator + 
				"config" + File.separator + "module_history.properties";
			
			java.nio.file.Path historiePath = Paths.get(historieDatei);
			// A missing history file means no historical modules.
			if (Files.exists(historiePath)) {
				Properties props = new Properties();
				try (InputStream input = Files.newInputStream(historiePath)) {
					props.load(input);
				}
				
				// Lade alle Module aus der Historie
				for (String key : props.stringPropertyNames()) {
					// Keys look like "module.09=true", and 7 is the length of "module.". Other
					// keys are ignored, as are values other than a case-insensitive "true".
					if (key.startsWith("module.")) {
						String modulCode = key.substring(7); // "module.".length() = 7
						if ("true".equalsIgnoreCase(props.getProperty(key))) {
							historischeModule.add(modulCode);
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged, and whatever was collected (usually nothing) is returned.
			LogManager.getInstance().logError("Fehler beim Laden der Modul-Historie", e);
		}
		
		return historischeModule;
	}
	
	/**
	 * Speichert ein Modul in der Historie (wurde jemals freigeschaltet)
	 * @param modulCode Der zu speichernde Modulcode
	 */
	private static void speichereModulInHistorie(String modulCode) {
		// A read-modify-write of the whole file: existing entries are loaded, the module is set to
		// true, and everything is stored again.
		try {
			String historieDatei = DBPathHelper.getBasePath() + File.separator + 
				"config" + File.separator + "module_history.properties";
			java.nio.file.Path historiePath = Paths.get(historieDatei);
			
			// Lade existierende Historie
			Properties props = new Properties();
			if (Files.exists(historiePath)) {
				try (InputStream input = Files.newInputStream(historiePath)) {
					props.load(input);
				}
			}
			
			// Markiere Modul als "jemals aktiv"
			props.setProperty("module." + modulCode, "true");
			
			// Speichere zurück
			Files.createDirectories(historiePath.getParent());
			// Properties.store writes the comment line and a timestamp header, then all entries;
			// failures are logged and do not change the caller's result.
			try (OutputStream output = Files.newOutputStream(historiePath)) {
				props.store(output, "Beispielsoft Modul-Historie - Module die jemals aktiv waren");
			}
		} catch (Exception e) {
			LogManager.getInstance().logError("Fehler beim Speichern der Modul-Historie", e);
		}
	}

	/**
	 * Liefert alle Modulcodes, einschließlich solche mit Status 0 (nicht freigeschaltet)
	 * Lädt die Modul-Informationen aus den lokalen Caches (ohne Netzwerkabruf)
	 * 
	 * THREAD-SICHER: Verwendet synchronisierte Cache-Initialisierung
	 * 
	 * <p><b>Prüfpfad:</b></p>
	 * <ol>
	 *   <li>Primärquelle: moduleCache</li>
	 *   <li>Fallback: getAllModuleCodes()</li>
	 * </ol>
	 * 
	 * @return Array aller Modulcodes, einschließlich der nicht freigeschaltenen
	 */
	public static String[] getAllModuleCodesIncludingInactive() {
		// Cache einmalig laden
		loadModuleInfo();
		
		// Verwende den bereits geladenen Cache wenn vorhanden
		if (moduleCache != null && !moduleCache.isEmpty()) {
			// Returns all cached codes, including status 0, even outside developer mode.
			return moduleCache.keySet().toArray(new String[0]);
		}
		
		// Fallback: getAllModuleCodes() (Codes aus Cache, lokaler Konfiguration und Historie)
		return getAllModuleCodes();
	}
	
	/**
	 * Liefert vollständige Modul-Informationen für alle Module (aktiv und inaktiv)
	 * Lädt die Modul-Informationen aus den lokalen Caches (ohne Netzwerkabruf)
	 * 
	 * THREAD-SICHER: Verwendet volatile Variable (moduleCache)
	 * 
	 * <p><b>Prüfpfad:</b></p>
	 * <ol>
	 *   <li>Primärquelle: Kopie von moduleCache</li>
	 *   <li>Fallback: aus getAllModuleCodes() aufgebaute Map</li>
	 * </ol>
	 * 
	 * @return Map mit Modulcode als Schlüssel und String-Array [Name, Beschreibung, Status] als Wert
	 */
	public static java.util.Map<String, String[]> getAllModuleInfoIncludingInactive() {
		// Cache einmalig laden
		loadModuleInfo();
		
		// Verwende den bereits geladenen Cache wenn vorhanden
		if (moduleCache != null && !moduleCache.isEmpty()) {
			// Kopie erstellen, um Original-Cache zu schützen
			return new ConcurrentHashMap<>(moduleCache);
		}
		
		// Fallback: baue strukturierte Map mit Modul-Codes, Name, Beschreibung und Status
			java.util.Map<String, String[]> fallbackInfo = new ConcurrentHashMap<>();
		// Reached only when the cache is null or empty. This fallback list excludes status-0 codes
		// outside developer mode, unlike the cache branch.
		String[] codes = getAllModuleCodes();
		for (String code : codes) {
			// getModuleName may add this code to the cache with its ModuleConfig status, which the
			// status lookup below then picks up; otherwise the status is "0".
			String name = getModuleName(code);
			String description = getModuleDescription(code);
			// Status nur aus geladenem Cache (keine net-Abfrage)
			String status = (moduleCache != null && moduleCache.containsKey(code))
				? (moduleCache.get(code).length > 2 ? moduleCache.get(code)[2] : "0")
				: "0";
			// Every value has the same [name, description, status] shape as a cache entry.
			fallbackInfo.put(code, new String[]{name, description, status});
		}
		return fallbackInfo;
	}
	
	// ==================== Konvenience-Methoden für häufig verwendete Module ====================
	
	/**
	 * Prüft das KUNDENMODUL (09)
	 * @return true wenn Modul aktiv
	 */
	public static boolean checkKundeModule(LizenzManager lizenzManager, Component parentComponent) {
		// Shows the dialog when access is refused.
		return checkModuleAccess(lizenzManager, MODUL_KUNDE, parentComponent);
	}
	
    /**
     * Prüft das KERN-Logik-Modul (01)
     * @return true wenn Modul aktiv
     */
    public static boolean checkCoreLogicModule(LizenzManager lizenzManager, Component parentComponent) {
        // Same checks and dialog behaviour as checkModuleAccess.
        return checkModuleAccess(lizenzManager, MODUL_CORELOGIC, parentComponent);
    }
    
    /**
     * Prüft das MULTI-PC Modul (06)
     * @return true wenn Modul aktiv
     */
    public static boolean checkMultiPCModule(LizenzManager lizenzManager, Component parentComponent) {
        // Passes the given manager through unchanged; there is no global fallback for the license
        // check, unlike hasMultiPCAccess.
        return checkModuleAccess(lizenzManager, MODUL_MULTI_PC, parentComponent);
    }
    
    /**
     * Prüft das Datenauswertungs-Modul (07)
     * @return true wenn Modul aktiv
     */
    public static boolean checkDatenauswertungModule(LizenzManager lizenzManager, Component parentComponent) {
        // A module check only; the Produktionskontierung config switch is not consulted here.
        return checkModuleAccess(lizenzManager, MODUL_DATENAUSWERTUNG, parentComponent);
    }
    
    /**
     * Prüft explizit, ob die Produktionskontierung freigeschaltet und im Dev-Modus aktiviert ist.
     * Diese Funktion darf nur unter dieser Bedingung verwendbar sein.
     *
     * @param lizenzManager LizenzManager oder null
     * @return true, wenn Dev-Modus aktiv, Modul 07 aktiv und die Produktionskontierung in der Config aktiviert ist
     */
    public static boolean istProduktionskontierungAktiv(LizenzManager lizenzManager) {
        // && short-circuits: outside developer mode isModuleActive is never called, so nothing is
        // recorded in the history.
        return Config.isDeveloperModeEnabled()
            && isModuleActive(lizenzManager, MODUL_DATENAUSWERTUNG)
            && Config.isProduktionskontierungEnabled();
    }

	/**
	 * LabelPrint: Modul 05 <b>und</b> Freigabe in der Konfiguration ({@code Config.isLabelPrintEnabled()}).
	 * Bloße Lizenz ohne Freigabe in der Konfiguration zählt nicht.
	 *
	 * @param lizenzManager LizenzManager oder null (dann der globale)
	 * @return true, wenn Modul lizenziert und LabelPrint in der Konfiguration aktiviert ist
	 */
	public static boolean istLabelPrintAktiv(LizenzManager lizenzManager) {
		// Resolved to the global manager here because isModuleActive itself uses the manager as
		// given for its license checks.
		LizenzManager lm = lizenzManager != null ? lizenzManager : globalLizenzManager;
		// The license is checked first and the config switch second, so an unlicensed module fails
		// whatever the switch says.
		return isModuleActive(lm, MODUL_LABELPRINT) && Config.isLabelPrintEnabled();
	}

	/**
	 * Prüft LabelPrint: Modul 05 und Konfiguration (siehe {@link #istLabelPrintAktiv(LizenzManager)}).
	 *
	 * @param lizenzManager LizenzManager oder null (dann der globale)
	 * @param parentComponent übergeordnete Komponente für Info-Dialog bei fehlender Freigabe
	 * @return true nur wenn Lizenz und Menü-Konfiguration zutreffen
	 */
	public static boolean checkLabelPrintModule(LizenzManager lizenzManager, Component parentComponent) {
		// Licensed and enabled: nothing to show.
		if (istLabelPrintAktiv(lizenzManager)) {
			return true;
		}
		// Lizenz fehlt → standardisierter Modul-Dialog; sonst Hinweis auf fehlende Menü-Option.
		LizenzManager lm = lizenzManager != null ? lizenzManager : globalLizenzManager;
		// Checked again separately to tell a missing license apart from a disabled config switch.
		if (!isModuleActive(lm, MODUL_LABELPRINT)) {
			// Delegates with the caller's original argument so the standard not-licensed dialog
			// with the demo offer is shown.
			return checkModuleAccess(lizenzManager, MODUL_LABELPRINT, parentComponent);
		}
		// Licensed but switched off in the configuration: a plain hint pointing to the menu
		// switch, without a demo offer.
		LicenseDialogUtils.showInfo(parentComponent, "LabelPrint nicht aktiviert",
				"LabelPrint ist lizenziert, aber noch nicht aktiviert.\n\n"
						+ "Aktivieren Sie «LabelPrint nutzen» unter\nKonfiguration / Lizenz / Module.");
		// A disabled config switch blocks access even though the license is present.
		return false;
	}

	/**
	 * ERPTransfer: Modul 03 <b>und</b> Freigabe in der Konfiguration ({@code Config.isErpTransferEnabled()}).
	 * Bloße Lizenz ohne Freigabe im Menü zählt nicht.
	 *
	 * @param lizenzManager LizenzManager oder null (dann der globale)
	 * @return true, wenn Modul lizenziert und ERPTransfer in der Konfiguration aktiviert ist
	 */
	public static boolean istErpTransferAktiv(LizenzManager lizenzManager) {
		// Resolved to the global manager because isModuleActive does not fall back for its license
		// checks.
		LizenzManager lm = lizenzManager != null ? lizenzManager : globalLizenzManager;
		// Both conditions are required; the license is checked first.
		return isModuleActive(lm, MODUL_ERPTRANSFER) && Config.isErpTransferEnabled();
	}

	/**
	 * Prüft ERPTransfer: Modul 03 und Menü (siehe {@link #istErpTransferAktiv(LizenzManager)}).
	 *
	 * @param lizenzManager LizenzManager oder null (dann der globale)
	 * @param parentComponent übergeordnete Komponente für Info-Dialog bei fehlender Freigabe
	 * @return true nur wenn Lizenz und Menü-Konfiguration zutreffen
	 */
	public static boolean checkErpTransferModule(LizenzManager lizenzManager, Component parentComponent) {
		// Licensed and enabled: nothing to show.
		if (istErpTransferAktiv(lizenzManager)) {
			return true;
		}
		// Same resolution as in istErpTransferAktiv, so the two checks agree.
		LizenzManager lm = lizenzManager != null ? lizenzManager : globalLizenzManager;
		// Distinguishes a missing license from a disabled config switch.
		if (!isModuleActive(lm, MODUL_ERPTRANSFER)) {
			// Delegates so the standard not-licensed dialog with the demo offer appears.
			return checkModuleAccess(lizenzManager, MODUL_ERPTRANSFER, parentComponent);
		}
		// Licensed but not enabled in the configuration: a hint pointing to the menu switch.
		LicenseDialogUtils.showInfo(parentComponent, "ERPTransfer nicht aktiviert",
				"ERPTransfer ist lizenziert, aber noch nicht aktiviert.\n\n"
						+ "Aktivieren Sie «ERPTransfer nutzen» unter\nKonfiguration / Lizenz / Module.");
		// The disabled switch blocks access despite the license.
		return false;
	}
}
