package service;

import core.AdminApiConfig;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import util.LogManager;

/**
 * Manager für automatische Synchronisation der Admin-API Services.
 * Starte/Stoppt automatische Synchronisationen basierend auf Konfiguration.
 */
public class AdminApiSyncManager {
    
    private static final LogManager logger = LogManager.getInstance();
    private static final long SHUTDOWN_WAIT_MS = 500L;

    
    /**
     * Created lazily in the synchronized getInstance, and there is only one instance per JVM.
     */
    private static AdminApiSyncManager instance;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> signupSyncTask;
    private ScheduledFuture<?> capacitySyncTask;
    private ConnectorService connectorService;
    private String apiKey;
    private boolean initialized = false;
    
    private AdminApiSyncManager() {
        this.connectorService = new ConnectorService();
        // Erstelle Scheduler mit 2 Daemon-Threads
        this.scheduler = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "AdminApiSyncManager");
            t.setDaemon(true);
            return t;
        });
    }

    
    /**
     * Singleton-Instanz abrufen
     */
    public static synchronized AdminApiSyncManager getInstance() {
        if (instance == null) {
            instance = new AdminApiSyncManager();
        }
        return instance;
    }
    
    /**
     * Initialisiert die automatische Synchronisation basierend auf der Konfiguration.
     * Startet geplante Tasks für Signup-Import und/oder Kapazitäts-Sync, falls aktiviert.
     *
     * @param apiKey Der API-Key für Server-Authentifizierung
     */
    public void initialize(String apiKey) {
        // Later calls are ignored, including ones with a different key. Changes go through
        // updateApiKey or reloadConfiguration.
        if (initialized) {
            logger.logWarning("AdminApiSyncManager: Bereits initialisiert");
            return;
        }
        
        // Prüfe ob Admin-API aktiviert ist
        if (!AdminApiConfig.isAdminApiEnabled()) {
            // initialized stays false here. A later initialize call checks again, while
            // reloadConfiguration and updateApiKey do nothing.
            logger.logInfo("AdminApiSyncManager: Admin-API ist deaktiviert - automatische Synchronisation nicht gestartet");
            return;
        }
        
        // The key is stored even if it is empty. The tasks are still scheduled and skip each run
        // with a warning.
        this.apiKey = apiKey;
        
        // Automatischer Import von Online-Anmeldungen (Signups)
        boolean signupSyncEnabled = AdminApiConfig.getAdminApiBoolean("admin.api.signups.auto.sync", false);
        if (signupSyncEnabled) {
            // The default 3600000 ms is 60 minutes. The log uses integer division, so 90000 ms is
            // shown as 1 minute and anything under 60000 ms as 0.
            long signupInterval = AdminApiConfig.getAdminApiLong("admin.api.signups.sync.interval.ms", 3600000L); // Default: 1 Stunde
            startSignupSync(signupInterval);
            logger.logInfo("AdminApiSyncManager: Automatischer Signup-Import gestartet (Intervall: " + signupInterval/1000/60 + " Minuten)");
        } else {
            logger.logInfo("AdminApiSyncManager: Automatischer Signup-Import ist deaktiviert");
        }
        
        // Automatische Kapazitäts-Synchronisation
        boolean capacitySyncEnabled = AdminApiConfig.getAdminApiBoolean("admin.api.capacity.auto.sync", false);
        if (capacitySyncEnabled) {
            long capacityInterval = AdminApiConfig.getAdminApiLong("admin.api.capacity.sync.interval.ms", 3600000L); // Default: 1 Stunde
            startCapacitySync(capacityInterval);
            logger.logInfo("AdminApiSyncManager: Automatische Kapazitäts-Synchronisation gestartet (Intervall: " + capacityInterval/1000/60 + " Minuten)");
        } else {
            logger.logInfo("AdminApiSyncManager: Automatische Kapazitäts-Synchronisation ist deaktiviert");
        }
        
        initialized = true;
    }
    
    /**
     * Startet den automatischen Signup-Import mit dem angegebenen Intervall.
     * Bricht einen bereits laufenden Task ab, bevor ein neuer gestartet wird.
     *
     * @param intervalMs Intervall zwischen den Ausführungen in Millisekunden
     */
    private void startSignupSync(long intervalMs) {
        // cancel(false) lets a run that is already in progress finish.
        if (signupSyncTask != null && !signupSyncTask.isCancelled()) {
            signupSyncTask.cancel(false);
        }
        
        // The first run comes one full interval after start, not immediately. An interval of zero
        // or less makes scheduleAtFixedRate throw IllegalArgumentException.
        signupSyncTask = scheduler.scheduleAtFixedRate(() -> {
            try {
                // The task reads the apiKey field on every run and does not capture it. A missing
                // key skips only this run, and the task stays scheduled.
                if (apiKey == null || apiKey.trim().isEmpty()) {
                    logger.logWarning("AdminApiSyncManager: Kein API-Key für Signup-Import verfügbar");
                    return;
                }
                
                logger.logInfo("AdminApiSyncManager: Starte automatischen Signup-Import...");
                int importedCount = connectorService.importOnlineSignups(apiKey, false);
                
                if (importedCount > 0) {
                    logger.logInfo("AdminApiSyncManager: " + importedCount + " Anmeldungen automatisch importiert");
                } else {
                    logger.logDebug("AdminApiSyncManager: Keine neuen Anmeldungen zum Importieren");
                }
                
            } catch (Exception e) {
                logger.logError("AdminApiSyncManager: Fehler beim automatischen Signup-Import", e);
            }
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Startet die automatische Kapazitäts-Synchronisation mit dem angegebenen Intervall.
     * Bricht einen bereits laufenden Task ab, bevor ein neuer gestartet wird.
     *
     * @param intervalMs Intervall zwischen den Ausführungen in Millisekunden
     */
    private void startCapacitySync(long intervalMs) {
        if (capacitySyncTask != null && !capacitySyncTask.isCancelled()) {
            capacitySyncTask.cancel(false);
        }
        
        capacitySyncTask = scheduler.scheduleAtFixedRate(() -> {
            try {
                if (apiKey == null || apiKey.trim().isEmpty()) {
                    logger.logWarning("AdminApiSyncManager: Kein API-Key für Kapazitäts-Sync verfügbar");
                    return;
                }
                
                logger.logInfo("AdminApiSyncManager: Starte automatische Kapazitäts-Synchronisation...");
                int syncedCount = connectorService.syncCapacitiesToServer(apiKey);
                
                if (syncedCount > 0) {
                    logger.logInfo("AdminApiSyncManager: " + syncedCount + " Kapazitäten automatisch synchronisiert");
                } else {
                    logger.logDebug("AdminApiSyncManager: Keine Kapazitäten zum Synchronisieren");
                }
                
            } catch (Exception e) {
                logger.logError("AdminApiSyncManager: Fehler bei der automatischen Kapazitäts-Synchronisation", e);
            }
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Aktualisiert den API-Key für beide Synchronisationen.
     * Startet laufende Tasks neu, damit der aktuelle Key verwendet wird.
     *
     * @param newApiKey Der neue API-Key
     */
    public void updateApiKey(String newApiKey) {
        // The key is stored even before initialize.
        this.apiKey = newApiKey;
        
        // Starte die Tasks neu mit dem neuen API-Key
        if (initialized) {
            // Prüfe und starte Signup-Sync neu
            boolean signupSyncEnabled = AdminApiConfig.getAdminApiBoolean("admin.api.signups.auto.sync", false);
            // Only a task that is running and still enabled is restarted. Restarting resets the
            // schedule, so the next run comes one full interval later.
            if (signupSyncEnabled && signupSyncTask != null && !signupSyncTask.isCancelled()) {
                long signupInterval = AdminApiConfig.getAdminApiLong("admin.api.signups.sync.interval.ms", 3600000L);
                startSignupSync(signupInterval);
            }
            
            // Prüfe und starte Capacity-Sync neu
            boolean capacitySyncEnabled = AdminApiConfig.getAdminApiBoolean("admin.api.capacity.auto.sync", false);
            if (capacitySyncEnabled && capacitySyncTask != null && !capacitySyncTask.isCancelled()) {
                long capacityInterval = AdminApiConfig.getAdminApiLong("admin.api.capacity.sync.interval.ms", 3600000L);
                startCapacitySync(capacityInterval);
            }
        }
    }
    
    /**
     * Liest die Konfiguration neu ein und startet/stoppt die Tasks entsprechend.
     * Stoppt alle Tasks und startet die aktivierten neu.
     */
    public void reloadConfiguration() {
        // Before a successful initialize this does nothing. It also does not check again whether
        // the Admin-API is enabled.
        if (!initialized) {
            return;
        }
        
        // Stoppe alle Tasks
        if (signupSyncTask != null && !signupSyncTask.isCancelled()) {
            signupSyncTask.cancel(false);
            signupSyncTask = null;
        }
        if (capacitySyncTask != null && !capacitySyncTask.isCancelled()) {
            capacitySyncTask.cancel(false);
            capacitySyncTask = null;
        }
        
        // Starte basierend auf neuer Konfiguration
        boolean signupSyncEnabled = AdminApiConfig.getAdminApiBoolean("admin.api.signups.auto.sync", false);
        // Unlike initialize, a task is restarted only when a non-empty key is present. Otherwise
        // it stays stopped until the next reload.
        if (signupSyncEnabled && apiKey != null && !apiKey.trim().isEmpty()) {
            long signupInterval = AdminApiConfig.getAdminApiLong("admin.api.signups.sync.interval.ms", 3600000L);
            startSignupSync(signupInterval);
            logger.logInfo("AdminApiSyncManager: Signup-Sync neu gestartet (Intervall: " + signupInterval/1000/60 + " Minuten)");
        }
        
        boolean capacitySyncEnabled = AdminApiConfig.getAdminApiBoolean("admin.api.capacity.auto.sync", false);
        if (capacitySyncEnabled && apiKey != null && !apiKey.trim().isEmpty()) {
            long capacityInterval = AdminApiConfig.getAdminApiLong("admin.api.capacity.sync.interval.ms", 3600000L);
            startCapacitySync(capacityInterval);
            logger.logInfo("AdminApiSyncManager: Capacity-Sync neu gestartet (Intervall: " + capacityInterval/1000/60 + " Minuten)");
        }
    }
    
    /**
     * Stoppt alle laufenden Synchronisationstasks und fährt den Scheduler herunter.
     * Wartet kurz und danach begrenzt auf die Beendigung des Schedulers.
     */
    public void shutdown() {
        // Early Return wenn bereits gestoppt
        if (!initialized && (scheduler == null || scheduler.isShutdown())) {
            logger.logDebug("AdminApiSyncManager ist bereits heruntergefahren");
            return;
        }
        
        logger.logInfo("AdminApiSyncManager wird heruntergefahren...");
        
        // Stoppe alle Tasks ohne lange zu warten
        if (signupSyncTask != null && !signupSyncTask.isCancelled()) {
            signupSyncTask.cancel(false);
            logger.logInfo("AdminApiSyncManager: Signup-Import gestoppt");
        }
        
        if (capacitySyncTask != null && !capacitySyncTask.isCancelled()) {
            capacitySyncTask.cancel(false);
            logger.logInfo("AdminApiSyncManager: Kapazitäts-Synchronisation gestoppt");
        }
        
        // Gib Tasks eine kleine Zeit zum Beenden
        try {
            // This fixed pause always blocks the calling thread for 500 ms.
            Thread.sleep(SHUTDOWN_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        // Stoppe Scheduler ohne lange zu warten
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            try {
                // Warte nur kurz auf Beendigung
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    logger.logWarning("AdminApiSyncManager Scheduler konnte nicht geordnet beendet werden, erzwinge Beendigung");
                    scheduler.shutdownNow();
                    // Warte nochmal kurz nach shutdownNow
                    if (!scheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                        logger.logWarning("AdminApiSyncManager Scheduler konnte auch nach shutdownNow() nicht vollständig beendet werden");
                    }
                }
            } catch (InterruptedException e) {
                logger.logWarning("Unterbrechung beim Herunterfahren des AdminApiSyncManagers");
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
            logger.logInfo("AdminApiSyncManager: Scheduler gestoppt");
        }
        
        // The scheduler cannot be restarted. After this, schedule calls are rejected.
        initialized = false;
        logger.logInfo("AdminApiSyncManager wurde heruntergefahren");
    }
    
    /**
     * Führt einen manuellen Signup-Import durch (außerhalb der automatischen Synchronisation).
     *
     * @return Anzahl der importierten Anmeldungen
     */
    public int manualSignupImport() {
        // Manual runs do not need initialize or an enabled Admin-API. Both a missing key and a
        // failure return 0, the same value as "nothing imported".
        if (apiKey == null || apiKey.trim().isEmpty()) {
            logger.logWarning("AdminApiSyncManager: Kein API-Key für manuellen Signup-Import verfügbar");
            return 0;
        }
        
        try {
            return connectorService.importOnlineSignups(apiKey);
        } catch (Exception e) {
            logger.logError("AdminApiSyncManager: Fehler beim manuellen Signup-Import", e);
            return 0;
        }
    }
    
    /**
     * Führt eine manuelle Kapazitäts-Synchronisation durch (außerhalb der automatischen Synchronisation).
     *
     * @return Anzahl der synchronisierten Kapazitäten
     */
    public int manualCapacitySync() {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            logger.logWarning("AdminApiSyncManager: Kein API-Key für manuelle Kapazitäts-Synchronisation verfügbar");
            return 0;
        }
        
        try {
            return connectorService.syncCapacitiesToServer(apiKey);
        } catch (Exception e) {
            logger.logError("AdminApiSyncManager: Fehler bei der manuellen Kapazitäts-Synchronisation", e);
            return 0;
        }
    }
}
