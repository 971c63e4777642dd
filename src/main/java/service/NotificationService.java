/*
 * Collects system status hints about SMS sending, e-mail sending, API keys, backups and the
 * database connection pool into one shared list of Notification objects for display. refresh runs
 * each private check in a fixed order into a fresh list, swaps that list into the stored one under
 * its lock, and then posts every registered change listener to the Swing event thread. The
 * listeners then read the new state through getNotifications or the count methods. refreshAsync
 * does the same work on a single daemon worker thread. The cached SMS credit value and its
 * timestamp persist across refresh calls, so the remote credit query is repeated only after ten
 * minutes unless no non-negative value is cached yet.
 */
package service;

import core.AdminApiConfig;
import core.Config;
import core.ConnectionManager;
import core.DBManager;
import core.ExternalServicesConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import util.ASPSMSService;
import util.BackupManager;
import util.LogManager;

/**
 * Zentraler Notification-Service für systemweite Hinweise (z.B. ASPSMS, SMTP, Backup, Datenbank).
 * Thread-Schutz via synchronized.
 * Listener-Callbacks werden auf dem EDT (SwingUtilities.invokeLater) ausgeführt.
 * Hintergrund-Refreshs laufen auf dem Executor-Thread.
 */
public class NotificationService {

    /**
     * Stays null until the first getInstance call creates the one instance.
     */
    private static NotificationService instance;

    /**
     * Schweregrad einer Benachrichtigung.
     */
    public enum Severity {
        INFO,
        WARNING,
        ERROR
    }

    /**
     * Einzelne Benachrichtigung mit Quelle, Schweregrad, Nachricht und Icon.
     */
    public static class Notification {
        /**
         * All five fields are final and set only in the constructor, so a Notification never
         * changes after creation; values are stored as passed, without null checks.
         */
        private final String source;
        private final String title;
        private final String message;
        private final Severity severity;
        private final String iconPath;

        public Notification(String source, String title, String message, Severity severity, String iconPath) {
            this.source = source;
            this.title = title;
            this.message = message;
            this.severity = severity;
            this.iconPath = iconPath;
        }

        public String getSource() { return source; }
        public String getTitle() { return title; }
        public String getMessage() { return message; }
        public Severity getSeverity() { return severity; }

        /*
         * Gibt den Icon-Pfad zurück
         */
        public String getIconPath() { return iconPath; }
    }

    private final LogManager logger = LogManager.getInstance();
    /**
     * Every access synchronizes on this list itself; refresh replaces its whole content and the
     * getters only read it.
     */
    private final List<Notification> notifications = new ArrayList<>();

    /**
     * A single worker thread means queued refreshAsync calls run one after another, never
     * concurrently with each other; the daemon flag keeps this thread from holding the JVM open at
     * exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NotificationService");
        t.setDaemon(true);
        return t;
    });

    /** Cached ASPSMS credits check */
    private double cachedASPSMSCredits = -1;
    /**
     * Millis of the last credit query that returned a value; 0 together with the initial -1 credit
     * value forces a query on the first SMS check, and a negative credit value suppresses any
     * credit notification.
     */
    private long lastCheckTimestamp = 0;
    /** Check interval: 10 minutes */
    private static final long CHECK_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10);

    /**
     * Synchronized on itself; notifyListeners iterates a copy, so a listener may add or remove
     * listeners while notification is under way.
     */
    private final List<Runnable> changeListeners = new ArrayList<>();

    private NotificationService() {
    }

    /**
     * Returns the singleton instance (created on first access).
     */
    public static synchronized NotificationService getInstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new NotificationService();
        }
        return instance;
    }

    /**
     * Registriert einen Listener, der bei Änderungen der Benachrichtigungen informiert wird.
     */
    public void addChangeListener(Runnable listener) {
        synchronized (changeListeners) {
            // Duplicates are allowed: a Runnable added twice is posted twice per refresh, and one
            // removeChangeListener call removes only one of those entries.
            changeListeners.add(listener);
        }
    }

    /**
     * Removes a previously registered change listener.
     */
    public void removeChangeListener(Runnable listener) {
        synchronized (changeListeners) {
            changeListeners.remove(listener);
        }
    }

    private void notifyListeners() {
        List<Runnable> copy;
        synchronized (changeListeners) {
            // The copy is taken under the lock and the dispatch happens outside it, so slow
            // listener registration never blocks the loop.
            copy = new ArrayList<>(changeListeners);
        }
        for (Runnable r : copy) {
            try {
                // invokeLater only enqueues the Runnable; the listener runs later on the event
                // thread, so exceptions thrown by the listener itself are not caught here, only
                // failures of the enqueue call.
                SwingUtilities.invokeLater(r);
            } catch (Exception e) {
                logger.logDebug("NotificationService: Listener-Fehler: " + e.getMessage());
            }
        }
    }

    /**
     * Refreshes the notification list asynchronously.
     * Runs the check on the executor thread; notifies listeners via EDT.
     */
    public void refreshAsync() {
        // Any exception from refresh is logged inside the task, so a failing check leaves the
        // previous list in place, no listener fires, and the worker stays usable; after shutdown,
        // submit itself throws RejectedExecutionException to the caller.
        executor.submit(() -> {
            try {
                refresh();
            } catch (Exception e) {
                logger.logWarning("NotificationService: Fehler beim Aktualisieren: " + e.getMessage());
            }
        });
    }

    /**
     * Refreshes the notification list synchronously.
     * Runs check logic on the calling thread; notifies listeners always on EDT.
     */
    public void refresh() {
        // Building the new list outside the lock keeps readers unblocked during slow checks such
        // as the remote credit query; the call order below is the order in which entries appear in
        // getNotifications.
        List<Notification> fresh = new ArrayList<>();
        // The SMS and SMTP checks have no surrounding try/catch for their configuration and
        // connection calls, so an exception there leaves refresh before the swap and the old list
        // stays.
        checkASPSMS(fresh);
        checkSMTP(fresh);
        checkAdminApi(fresh);
        checkBackup(fresh);
        checkDatabase(fresh);

        // Atomarer Austausch der gesamten Liste
        synchronized (notifications) {
            // Clear and addAll run in one synchronized block, so a reader never sees an empty or
            // half-filled list.
            notifications.clear();
            notifications.addAll(fresh);
        }
        // Called after the lock is released; each listener runs later on the event thread and then
        // sees the swapped list.
        notifyListeners();
        logger.logDebug("NotificationService: " + fresh.size() + " Benachrichtigung(en) aktualisiert");
    }

    /**
     * Gibt die aktuellen Benachrichtigungen als Kopie zurück (Thread-sicher).
     */
    public List<Notification> getNotifications() {
        synchronized (notifications) {
            // The caller gets a new list, so changes to it don't affect the stored one; the
            // Notification objects inside are shared but cannot change.
            return new ArrayList<>(notifications);
        }
    }

    /**
     * Gibt die Anzahl der aktuellen Benachrichtigungen zurück.
     */
    public int getCount() {
        synchronized (notifications) {
            return notifications.size();
        }
    }

    /**
     * Gibt die Anzahl der Benachrichtigungen für einen bestimmten Schweregrad zurück.
     */
    public int getCountBySeverity(Severity severity) {
        synchronized (notifications) {
            // Compares enum constants by identity; every check below passes a non-null severity,
            // so a null argument counts 0.
            return (int) notifications.stream().filter(n -> n.getSeverity() == severity).count();
        }
    }

    // ==================== PRÜFLOGIK ====================

    /**
     * ASPSMS notifications: not configured, untested, credits < 50 (ERROR below 10)
     */
    private void checkASPSMS(List<Notification> list) {
        // SMS-Versand benötigt allgemeines Internet – Prüfung überspringen bei Offline-Modus
        if (!ConnectionManager.isGeneralInternetAvailable()) return;
        // Skip if service is disabled
        if (!ExternalServicesConfig.isASPSMSEnabled()) {
            return;
        }

        // Whitespace-only values count as missing; with missing credentials the method returns
        // before the test hint and the credit query.
        String userkey = ExternalServicesConfig.getASPSMSUserkey();
        String password = ExternalServicesConfig.getASPSMSPassword();

        // Hinweis: nicht konfiguriert
        if (userkey == null || userkey.trim().isEmpty() ||
            password == null || password.trim().isEmpty()) {
            list.add(new Notification(
                    "ASPSMS",
                    "SMS-Dienst nicht konfiguriert",
                    "ASPSMS ist aktiviert, aber Userkey oder Passwort fehlen. SMS-Versand ist nicht möglich.",
                    Severity.WARNING,
                    "/rsc/Icon/svg/comment-alt.svg"
            ));
            return;
        }

        // Hinweis: nicht getestet
        if (!ExternalServicesConfig.isSMSTested()) {
            // This INFO hint does not end the method, so the credit check still follows for
            // configured but untested sending.
            list.add(new Notification(
                    "ASPSMS",
                    "SMS-Versand nicht getestet",
                    "Der SMS-Dienst wurde noch nicht mit einer Test-SMS überprüft.",
                    Severity.INFO,
                    "/rsc/Icon/svg/comment-alt.svg"
            ));
        }

        // Prüfe Credits (nur wenn noetig)
        long now = System.currentTimeMillis();
        // Queries when more than ten minutes have passed or no usable value is cached. Example: a
        // query at t=0 returns 120; a refresh at t=5 min reuses 120, one at t=11 min queries
        // again. If the query throws, neither field changes, so the next refresh retries at once.
        if (now - lastCheckTimestamp > CHECK_INTERVAL_MS || cachedASPSMSCredits < 0) {
            try {
                // Nur pruefen wenn Internet verfuegbar
                if (ConnectionManager.isGeneralInternetAvailable()) {
                    cachedASPSMSCredits = ASPSMSService.checkCredits();
                    // A negative returned value is cached as well, which keeps the cache-empty
                    // condition above true and triggers a new query on every refresh.
                    lastCheckTimestamp = now;
                }
            } catch (Exception e) {
                logger.logDebug("NotificationService: ASPSMS Credits-Check fehlgeschlagen: " + e.getMessage());
            }
        }

        // Example: 42.0 gives WARNING, 7.5 gives ERROR, while 50.0 or more or a negative value
        // gives nothing; String.format uses the default locale, so a German locale shows "7,5".
        if (cachedASPSMSCredits >= 0 && cachedASPSMSCredits < 50.0) {
            Severity sev = cachedASPSMSCredits < 10.0 ? Severity.ERROR : Severity.WARNING;
            String credits = String.format("%.1f", cachedASPSMSCredits);
            list.add(new Notification(
                    "ASPSMS",
                    "SMS-Guthaben niedrig (" + credits + " Credits)",
                    "Das ASPSMS-Guthaben beträgt nur noch " + credits + " Credits. "
                            + "Bei weniger als 50 Credits wird empfohlen, das Konto aufzuladen, um den SMS-Versand sicherzustellen.",
                    sev,
                    "/rsc/Icon/svg/comment-alt.svg"
            ));
        }
    }

    /**
     * Prüft die SMTP-Konfiguration (Host, ggf. OAuth, Testmail-Status).
     */
    private void checkSMTP(List<Notification> list) {
        // E-Mail-Versand benoetigt allgemeines Internet - Pruefung ueberspringen bei Offline-Modus
        if (!ConnectionManager.isGeneralInternetAvailable()) return;
        if (!ExternalServicesConfig.isSMTPEnabled()) {
            return;
        }

        String authMethod = ExternalServicesConfig.getSMTPAuthMethod();
        // Any auth method other than "OAUTH" in any case, including null, takes the host and
        // username branch below.
        boolean isOAuth = "OAUTH".equalsIgnoreCase(authMethod);

        if (isOAuth) {
            if (!ExternalServicesConfig.isOAuthConnected()) {
                list.add(new Notification(
                        "E-Mail",
                        "OAuth nicht verbunden",
                        "Der E-Mail-Versand ist auf OAuth eingestellt, aber die OAuth-Verbindung ist nicht aktiv.",
                        Severity.WARNING,
                        "/rsc/Icon/svg/envelope.svg"
                ));
                return;
            }
        } else {
            String host = ExternalServicesConfig.getSMTPHost();
            String username = ExternalServicesConfig.getSMTPUsername();
            if (host == null || host.trim().isEmpty() || username == null || username.trim().isEmpty()) {
                list.add(new Notification(
                        "E-Mail",
                        "SMTP nicht vollständig konfiguriert",
                        "Der E-Mail-Versand ist aktiviert, aber SMTP-Host oder Benutzername fehlen.",
                        Severity.WARNING,
                        "/rsc/Icon/svg/envelope.svg"
                ));
                return;
            }
        }

        // Reached only when the configuration above is complete, because both incomplete cases
        // return early; so at most one SMTP hint besides the test-mail hint is ever added.
        if (!ExternalServicesConfig.isTestMailSuccess()) {
            list.add(new Notification(
                    "E-Mail",
                    "Test-Mail nicht erfolgreich",
                    "Es wurde noch keine erfolgreiche Test-Mail versendet. "
                            + "Bitte prüfen Sie die SMTP-Konfiguration in den Einstellungen.",
                    Severity.INFO,
                    "/rsc/Icon/svg/envelope.svg"
            ));
        }
    }

    /**
     * Prüft den Status des Connector-API-Keys und des Admin-API-Keys.
     */
    private void checkAdminApi(List<Notification> list) {
        // Nur warnen wenn ein API-Key eingetragen, aber nicht verifiziert ist
        String apiKey = ExternalServicesConfig.getApiKey();
        // Returning here also skips the admin key check below, even when an admin key is set.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            return;
        }

        if (!ExternalServicesConfig.isApiKeyTested()) {
            list.add(new Notification(
                    "Connector API",
                    "API-Key nicht verifiziert",
                    "Der Connector API-Key wurde eingetragen, aber noch nicht erfolgreich getestet.",
                    Severity.INFO,
                    "/rsc/Icon/svg/plug-connection.svg"
            ));
        }

        // Admin API-Key warnen wenn eingetragen aber nicht verifiziert
        String adminKey = AdminApiConfig.getAdminApiKey();
        // A whitespace-only admin key counts as not entered and gives no hint.
        if (adminKey != null && !adminKey.trim().isEmpty() && !AdminApiConfig.isAdminApiKeyVerified()) {
            list.add(new Notification(
                    "Cidaris Connect",
                    "Admin API-Key nicht verifiziert",
                    "Der Admin API-Key wurde eingetragen, aber noch nicht erfolgreich verifiziert.",
                    Severity.INFO,
                    "/rsc/Icon/svg/plug-connection.svg"
            ));
        }
    }

    /**
     * Prüft den Backup-Status (automatisches Backup deaktiviert, heute nach Fehlversuchen eingestellt, überfällig).
     * Im Client-Modus sowie im Server-DB-Modus ohne erlaubtes SQL-Dump-Backup entfaellt die gesamte Pruefung.
     */
    private void checkBackup(List<Notification> list) {
        try {
            // The whole check sits in the try, so any exception is logged at debug level and
            // entries this method already added stay in the list.
            if (Config.isClientMode()) {
                return;
            }
            if (Config.isServerDatabase() && !BackupManager.isServerDbSqlDumpBackupAllowed()) {
                return;
            }
            // A missing setting defaults to enabled; any value other than "true" in any case, such
            // as "yes", counts as disabled.
            boolean autoEnabled = "true".equalsIgnoreCase(Config.get("backup.auto.enabled", "true"));
            if (!autoEnabled) {
                list.add(new Notification(
                        "Backup",
                        "Automatisches Backup deaktiviert",
                        "Das automatische Backup ist deaktiviert. "
                                + "Es wird empfohlen, regelmässige Backups einzurichten, um Datenverlust zu vermeiden.",
                        Severity.INFO,
                        "/rsc/Icon/svg/database-management.svg"
                ));
                return;
            }

            // Automatisches Backup heute wegen Fehlversuchen eingestellt (unabhaengig von isBackupOverdue)
            BackupManager bm = BackupManager.getInstance();
            // Checked independently of the overdue test below, so both backup notifications can
            // appear together.
            if (bm.isAutoBackupSuppressedForTodayDueToFailures()) {
                int fehlversuche = bm.getAutoBackupFailureCountToday();
                list.add(new Notification(
                        "Backup",
                        "Automatisches Backup heute eingestellt",
                        "Heute sind bereits " + fehlversuche + " automatische Backup-Versuche fehlgeschlagen (Maximum 5). "
                                + "Weitere automatische Versuche erfolgen erst wieder am nächsten Kalendertag. "
                                + "Bitte prüfen Sie Zielpfad, Speicherplatz und Berechtigungen oder führen Sie ein manuelles Backup durch.",
                        Severity.ERROR,
                        "/rsc/Icon/svg/database-management.svg"
                ));
            }

            // Überfällig: ERROR wenn noch nie gesichert, sonst WARNING
            if (bm.isBackupOverdue()) {
                String lastBackup = bm.getLastBackupDateString();
                // Only an exact, case-sensitive match of "Nie" raises ERROR; any other text gives
                // WARNING.
                Severity sev = "Nie".equals(lastBackup) ? Severity.ERROR : Severity.WARNING;
                list.add(new Notification(
                        "Backup",
                        "Backup überfällig",
                        "Das letzte Backup war: " + lastBackup + ". "
                                + "Bitte führen Sie ein manuelles Backup durch oder prüfen Sie die Backup-Einstellungen.",
                        sev,
                        "/rsc/Icon/svg/database-management.svg"
                ));
            }
        } catch (Exception e) {
            logger.logDebug("NotificationService: Backup-Check fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Meldet Threads, die im Verbindungspool auf eine Datenbankverbindung warten.
     */
    private void checkDatabase(List<Notification> list) {
        try {
            Map<String, Object> stats = DBManager.getPoolStats();
            if (stats != null) {
                Object waitingObj = stats.get("threadsAwaitingConnection");
                // A missing or non-numeric value adds nothing; intValue narrows a Long or Double,
                // e.g. 3.9 becomes 3.
                if (waitingObj instanceof Number) {
                    int waiting = ((Number) waitingObj).intValue();
                    // Zero waiting threads add nothing, so an idle pool yields no database entry.
                    if (waiting > 0) {
                        list.add(new Notification(
                                "Datenbank",
                                "Datenbankverbindungen ausgelastet",
                                waiting + " Thread(s) warten auf eine Datenbankverbindung. "
                                        + "Dies kann zu Verzögerungen führen.",
                                Severity.WARNING,
                                "/rsc/Icon/svg/database-management.svg"
                        ));
                    }
                }
            }
        } catch (Exception e) {
            logger.logDebug("NotificationService: DB-Check fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Shuts down the background executor.
     */
    public void shutdown() {
        // Interrupts a running refresh and drops queued ones; the instance stays the singleton but
        // can no longer run refreshAsync.
        executor.shutdownNow();
    }
}
