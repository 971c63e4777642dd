package core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import util.LogManager;

/**
 * Zentrale Klasse für Auto-Refresh im Shared-DB Mehrplatz-Modus.
 * 
 * Diese Klasse benachrichtigt in regelmäßigen Abständen (konfigurierbar)
 * alle registrierten Listener, damit sie ihre Daten neu laden können.
 * Alle UI-Tabs können sich als Listener registrieren.
 * 
 * Verwendung:
 *   DataRefreshManager.getInstance().addListener(this);
 *   DataRefreshManager.getInstance().start();
 * 
 * start() ist nur wirksam, wenn Shared-DB oder H2-TCP aktiv ist.
 */
public class DataRefreshManager {
    
    private static final LogManager logger = LogManager.getInstance();
    /**
     * The field is volatile so that double-checked locking in getInstance never hands another
     * thread a partly constructed instance.
     */
    private static volatile DataRefreshManager instance;
    
    /** Standard-Polling-Intervall in Sekunden */
    public static final int DEFAULT_INTERVAL_SECONDS = 30;
    /** Minimales Intervall in Sekunden (Schutz vor zu häufigem Polling) */
    public static final int MIN_INTERVAL_SECONDS = 5;
    /** Config-Key für das Auto-Refresh-Intervall */
    public static final String CONFIG_KEY = "data.refresh.interval.seconds";
    
    /** Interface für Komponenten die auf Daten-Refresh reagieren */
    public interface DataRefreshListener {
        /**
         * Wird bei jedem Refresh-Zyklus oder auf Anforderung aufgerufen.
         * Diese Methode wird auf dem EDT ausgeführt.
         */
        void onDataRefresh();
    }
    
    /**
     * Copy-on-write lets the EDT loop iterate a snapshot. A listener may add or remove listeners
     * inside onDataRefresh without a ConcurrentModificationException.
     */
    private final List<DataRefreshListener> listeners = new CopyOnWriteArrayList<>();
    private ScheduledFuture<?> refreshTask;
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private int currentIntervalSeconds;
    
    private DataRefreshManager() {
        // Privater Konstruktor für Singleton
    }
    
    public static DataRefreshManager getInstance() {
        if (instance == null) {
            synchronized (DataRefreshManager.class) {
                if (instance == null) {
                    instance = new DataRefreshManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Startet den Auto-Refresh, falls Shared-DB aktiviert ist und Intervall > 0.
     */
    public void start() {
        // Auto-refresh runs only in shared-DB or H2-TCP mode. Otherwise this returns without
        // changing any polling state.
        if (!Config.isSharedDatabaseEnabled() && !DbBetriebmodus.current().isH2Tcp()) {
            logger.logDebug("DataRefreshManager: Shared-DB nicht aktiviert - Auto-Refresh nicht gestartet");
            return;
        }
        
        // A non-numeric config value becomes 30 (see getConfiguredInterval). Zero or negative
        // values reach the check below and disable polling.
        int intervalSeconds = getConfiguredInterval();
        if (intervalSeconds <= 0) {
            logger.logInfo("DataRefreshManager: Auto-Refresh deaktiviert (Intervall: 0)");
            return;
        }
        
        startWithInterval(intervalSeconds);
    }
    
    /**
     * Startet den Auto-Refresh mit explizitem Intervall.
     */
    private void startWithInterval(int intervalSeconds) {
        // The old task must be cancelled and isRunning reset to false first. Otherwise the
        // compareAndSet below fails and the new interval is never scheduled.
        stopPolling(); // Vorheriges Polling stoppen
        
        // Values under the minimum are clamped, e.g. 2 becomes 5.
        if (intervalSeconds < MIN_INTERVAL_SECONDS) {
            intervalSeconds = MIN_INTERVAL_SECONDS;
        }
        
        this.currentIntervalSeconds = intervalSeconds;
        
        // The compareAndSet guarantees at most one scheduled task, even if two threads start at
        // once.
        if (isRunning.compareAndSet(false, true)) {
            logger.logInfo("DataRefreshManager: Starte Auto-Refresh (Intervall: " + intervalSeconds + "s)");
            // The initial delay equals the interval, so the first refresh fires one interval after
            // start, not immediately.
            refreshTask = ThreadManager.getInstance().scheduleAtFixedRate(
                this::notifyListeners,
                intervalSeconds,
                intervalSeconds,
                TimeUnit.SECONDS
            );
        }
    }
    
    /**
     * Stoppt den Auto-Refresh.
     */
    public void stop() {
        stopPolling();
        logger.logInfo("DataRefreshManager: Auto-Refresh gestoppt");
    }
    
    private void stopPolling() {
        if (isRunning.compareAndSet(true, false) && refreshTask != null && !refreshTask.isCancelled()) {
            // cancel(false) lets a notification that is already running finish. It does not
            // interrupt it.
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }
    
    /**
     * Aktualisiert das Refresh-Intervall dynamisch.
     * Stoppt und startet das Polling neu mit dem neuen Intervall.
     * 
     * @param newIntervalSeconds Neues Intervall in Sekunden (0 = deaktivieren)
     */
    public void updateInterval(int newIntervalSeconds) {
        if (newIntervalSeconds <= 0) {
            stop();
            // The interval is reset after stop() so that getCurrentIntervalSeconds and the
            // equality check below see 0.
            this.currentIntervalSeconds = 0;
            logger.logInfo("DataRefreshManager: Auto-Refresh deaktiviert");
            return;
        }
        
        if (newIntervalSeconds < MIN_INTERVAL_SECONDS) {
            newIntervalSeconds = MIN_INTERVAL_SECONDS;
        }
        
        // An unchanged interval on a running poller is left alone, so the existing schedule keeps
        // its timing.
        if (newIntervalSeconds == this.currentIntervalSeconds && isRunning.get()) {
            return; // Bereits mit diesem Intervall aktiv
        }
        
        logger.logInfo("DataRefreshManager: Intervall geändert auf " + newIntervalSeconds + "s");
        
        // Polling neu starten mit neuem Intervall
        stopPolling();
        startWithInterval(newIntervalSeconds);
    }
    
    /**
     * Initiiert sofort einen Daten-Refresh (außerhalb des regulären Zyklus).
     * Nützlich nach eigenen Schreiboperationen, damit die UI sofort aktualisiert wird.
     */
    public void requestImmediateRefresh() {
        // This works whether or not polling is running. It only needs registered listeners.
        notifyListeners();
    }
    
    /**
     * Benachrichtigt alle Listener über einen Daten-Refresh.
     * Führt die Benachrichtigung auf dem EDT aus.
     */
    private void notifyListeners() {
        if (listeners.isEmpty()) {
            return;
        }
        
        // Scheduler threads never call listeners directly; the call is posted to the EDT.
        // Listeners run in registration order. A thrown Exception is logged and the remaining
        // listeners still run.
        SwingUtilities.invokeLater(() -> {
            for (DataRefreshListener listener : listeners) {
                try {
                    listener.onDataRefresh();
                } catch (Exception e) {
                    logger.logWarning("DataRefreshManager: Fehler bei Listener-Benachrichtigung: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * Registriert einen Listener für Auto-Refresh Events.
     */
    public void addListener(DataRefreshListener listener) {
        // Null is ignored. A listener that is already registered (by equals) is not added twice,
        // so it is notified once per cycle.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            logger.logDebug("DataRefreshManager: Listener registriert (" + listeners.size() + " aktiv)");
        }
    }
    
    /**
     * Entfernt einen Listener.
     */
    public void removeListener(DataRefreshListener listener) {
        if (listener != null) {
            listeners.remove(listener);
            logger.logDebug("DataRefreshManager: Listener entfernt (" + listeners.size() + " aktiv)");
        }
    }
    
    /**
     * Liest das konfigurierte Auto-Refresh Intervall.
     * @return Intervall in Sekunden (0 oder negativ = deaktiviert)
     */
    public static int getConfiguredInterval() {
        try {
            // A missing key yields the default of 30. Negative values are passed through unchanged
            // and mean disabled.
            return Integer.parseInt(Config.get(CONFIG_KEY, String.valueOf(DEFAULT_INTERVAL_SECONDS)));
        } catch (NumberFormatException e) {
            return DEFAULT_INTERVAL_SECONDS;
        }
    }
    
    /**
     * @return true wenn Auto-Refresh aktiv ist
     */
    public boolean isRunning() {
        return isRunning.get();
    }
    
    /**
     * @return Aktuelles Polling-Intervall in Sekunden (0 wenn nicht aktiv)
     */
    public int getCurrentIntervalSeconds() {
        // Reports 0 whenever polling is stopped, even though the last interval is still stored.
        return isRunning.get() ? currentIntervalSeconds : 0;
    }
}
