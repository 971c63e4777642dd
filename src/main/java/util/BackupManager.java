package util;

import core.Config;
import core.DBManager;
import core.DBPathHelper;
import core.DatabasePathManager;
import core.db.backup.BackupSettings;
import core.db.backup.CentralBackupRegister;
import core.db.backup.OnlineBackupCopyService;
import core.db.backup.ServerDbDumpBackupStrategy;

import gui.component.InfoBarPanel;
import gui.util.DatabaseBusyUi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import service.NotificationService;

/**
 * Verwaltet automatische und manuelle Backups der Datenbank und Konfigurationsdateien.
 *
 * <p>Unterstützt verschiedene Backup-Frequenzen (täglich, wöchentlich, monatlich, beim Schließen).</p>
 * <p><strong>Hinweis:</strong> Ein Backup ist eine Kopie – es lässt sich nicht in die laufende Datenbank einspielen oder „wiederherstellen“.</p>
 */
public class BackupManager {

    /** Intervall der Backup-Prüfung (6 Stunden). */
    private static final int BACKUP_CHECK_INTERVAL_HOURS = 6;

    /** Wartezeit nach Schließen von Datenbankverbindungen (ms). */
    private static final long CONNECTION_CLOSE_WAIT_MS = 3000;

    /** Wartezeit nach Garbage Collection (ms). */
    private static final long GC_WAIT_MS = 1000;

    /** Wartezeit zwischen Backup-Versuchen (ms). */
    private static final long RETRY_DELAY_MS = 2000;

    /** Wartezeit zwischen Versuchen, die Lock-Datei zu löschen (ms). */
    private static final long LOCK_DELETE_RETRY_DELAY_MS = 500;

    /** Wartezeit nach Wiedereröffnen der Verbindung (ms). */
    private static final long REOPEN_CONNECTION_WAIT_MS = 1000;

    /** Wartezeit nach Schließen der Verbindungen vor dem automatischen Backup (ms). */
    private static final long AUTOMATIC_BACKUP_WAIT_MS = 2000;

    /** Wartezeit nach Lock-Datei-Löschung vor Backup (ms). */
    private static final long FINAL_WAIT_AFTER_LOCK_DELETE_MS = 2000;

    /** Maximale Anzahl an Wiederholungsversuchen für Backup. */
    private static final int MAX_RETRIES = 5;

    /** Maximale Anzahl fehlgeschlagener automatischer Backups pro Kalendertag. */
    public static final int MAX_AUTO_BACKUP_FAILURES_PER_DAY = 5;

    /**
     * The failure counter is kept per calendar day. The date key holds today's ISO date
     * (yyyy-MM-dd) and the count key a decimal number; a different date resets the count to 0.
     */
    private static final String CFG_AUTO_FAIL_DATE = "backup.auto.daily.fail.date";
    private static final String CFG_AUTO_FAIL_COUNT = "backup.auto.daily.fail.count";

    /** Maximale Anzahl an Versuchen zum Löschen von Lock-Dateien. */
    private static final int MAX_LOCK_DELETE_RETRIES = 5;

    /** Standard-Anzahl an Backups, die behalten werden (alte rotieren). */
    private static final int DEFAULT_BACKUP_KEEP_COUNT = 5;

    /** Technischer Standardwert Aufbewahrung der vom Programm ausgelösten Sicherungen (Tage). */
    public static final int BACKUP_RETENTION_OPERATIONAL_DEFAULT_DAYS = 180;

    /** Obere Grenze für Config/UI (6 Monate). */
    public static final int BACKUP_RETENTION_OPERATIONAL_MAX_DAYS = 180;

    private static final String CLIENT_BACKUP_DISABLED_LOG =
            "Backup deaktiviert: Anwendung läuft im Client-Modus, Backups werden nur auf dem Server-PC erstellt.";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile BackupManager instance;
    private final ScheduledExecutorService scheduler;
    /**
     * Prevents a second fixed-rate task when onOperationalBackupSettingsChanged calls
     * startBackupSchedule again.
     */
    private final AtomicBoolean scheduleStarted = new AtomicBoolean(false);
    private static final Logger LOGGER = Logger.getLogger(BackupManager.class.getName());

    /**
     * Dateiname aus dem Produktionspfad (Dateiname ohne .mv.db) plus Datum, sonst Standard; stabil unabhängig vom Backup-Ordner.
     */
    private static String buildExternalYearlyBackupMvDbFileName() {
        // Example: "D:/data/Kasse.mv.db" gives the base "Kasse" and the name
        // "Kasse_yyyy-MM-dd.mv.db". Any failure or an empty result keeps the default base.
        String dbPath = canonicalProductionDatabasePathForFileBackup();
        String base = "Produktionsdatenbank";
        if (dbPath != null && !dbPath.isBlank()) {
            try {
                String norm = dbPath.replace('\\', '/');
                int slash = norm.lastIndexOf('/');
                String fileName = slash >= 0 ? norm.substring(slash + 1) : norm;
                if (fileName.toLowerCase(Locale.ROOT).endsWith(".mv.db")) {
                    fileName = fileName.substring(0, fileName.length() - ".mv.db".length());
                }
                String cleaned = sanitizeBackupFilenameOnly(fileName);
                // Strips a second suffix, so "a.mv.db.mv.db" ends up as "a".
                if (cleaned.toLowerCase(Locale.ROOT).endsWith(".mv.db")) {
                    cleaned = cleaned.substring(0, cleaned.length() - ".mv.db".length());
                }
                if (!cleaned.isEmpty()) {
                    base = cleaned;
                }
            } catch (Exception ignored) {
                // Standardname
            }
        }
        String datePart = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
        // The ISO date contains only digits and hyphens, so sanitizing can change only the base
        // part.
        String composed = sanitizeBackupFilenameOnly(base + "_" + datePart);
        if (!composed.toLowerCase(Locale.ROOT).endsWith(".mv.db")) {
            composed = composed + ".mv.db";
        }
        return composed;
    }

    /**
     * Keeps the last path segment, replaces control characters and <>:"|?*'; with '_', and trims.
     * Null or an empty result gives the default name. Example: "x/a:b?.mv.db" gives "a_b_.mv.db".
     */
    private static String sanitizeBackupFilenameOnly(String name) {
        if (name == null) {
            return "Produktionsdatenbank_Extern";
        }
        String n = name.replace('\\', '/');
        int slash = n.lastIndexOf('/');
        if (slash >= 0) {
            n = n.substring(slash + 1);
        }
        StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c < 32 || "<>:\"|?*';".indexOf(c) >= 0) {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        String out = sb.toString().trim();
        return out.isEmpty() ? "Produktionsdatenbank_Extern" : out;
    }

    /**
     * Erkennt dieselben Datei-Pfade, falls Programm und Props leicht unterschiedlich getippt sind.
     */
    private static boolean samePhysicalDatabaseFile(String pathA, String pathB) {
        // Two nulls count as equal; one null counts as different.
        if (pathA == null || pathB == null) {
            return pathA == pathB;
        }
        String a = pathA.trim();
        String b = pathB.trim();
        // A blank path against a non-blank one is different; two blanks are equal.
        if (a.isEmpty() || b.isEmpty()) {
            return a.equalsIgnoreCase(b);
        }
        try {
            // Normalized paths are compared first without touching the disk. Canonical paths are
            // used only if both files exist; they also resolve links and letter case on
            // case-insensitive file systems.
            Path pa = Paths.get(a).normalize();
            Path pb = Paths.get(b).normalize();
            if (pa.equals(pb)) {
                return true;
            }
            File fa = pa.toFile();
            File fb = pb.toFile();
            if (fa.exists() && fb.exists()) {
                return fa.getCanonicalFile().equals(fb.getCanonicalFile());
            }
        } catch (Exception ignored) {
        }
        // Invalid paths or missing files fall back to a case-insensitive string compare.
        return a.equalsIgnoreCase(b);
    }

    /**
     * Kanonischer Pfad der H2-Datei für Datei-Backups: Der konfigurierte Produktionspfad wird bevorzugt.
     * Existiert er nicht, wird der aktuell geöffnete Pfad (<code>DatabasePathManager</code>) verwendet.
     * Abweichungen zwischen beiden werden im Log gewarnt.
     */
    private static String canonicalProductionDatabasePathForFileBackup() {
        // Both lookups are guarded separately, so a failing one leaves its value empty instead of
        // aborting the method.
        String configuredTrim = "";
        try {
            String configured = Config.getResolvedProductionDatabasePath();
            configuredTrim = configured != null ? configured.trim() : "";
        } catch (Exception ignored) {
            // configuredTrim bleibt leer
        }

        String runtimeTrim = "";
        try {
            String runtime = DatabasePathManager.getCurrentDatabasePath();
            if (runtime != null && !runtime.trim().isEmpty()) {
                runtimeTrim = runtime.trim();
            }
        } catch (Exception ignored) {
        }

        // Without a configured path, the runtime path is returned, which may be empty.
        if (configuredTrim.isEmpty()) {
            return runtimeTrim;
        }
        File cfgFile = new File(configuredTrim);
        File runFile = runtimeTrim.isEmpty() ? null : new File(runtimeTrim);
        // An existing configured file always wins, even when a different database file is the one
        // open.
        if (cfgFile.exists()) {
            if (runFile != null && runFile.exists()
                    && !samePhysicalDatabaseFile(configuredTrim, runtimeTrim)) {
                LOGGER.warning("Datei-Backup nutzt den konfigurierten Datenbank-Pfad; dieser unterscheidet sich von der "
                        + "aktuell geladenen Datenbank — bitte db.path / Shared / Netzwerk prüfen. Konfiguriert: "
                        + configuredTrim + " | Laufzeit: " + runtimeTrim);
            }
            return configuredTrim;
        }
        if (runFile != null && runFile.exists()) {
            LOGGER.warning("Konfigurierter Datenbank-Pfad nicht gefunden (" + configuredTrim
                    + "). Backup verwendet den aktiven Laufzeit-Pfad der geöffneten Datenbank: " + runtimeTrim);
            return runtimeTrim;
        }
        LOGGER.warning("Konfigurierter Datenbank-Pfad existiert nicht ("
                + configuredTrim + ") und kein gültiger Laufzeit-Fallback mit vorhandener Datei.");
        // Neither file exists: the configured path is returned anyway. Callers then find no file
        // and skip the database copy.
        return configuredTrim;
    }

    private BackupManager() {

        // Created even when backups are disabled, so shutdown() and a later settings change have a
        // scheduler to work with.
        this.scheduler = Executors.newScheduledThreadPool(1);
        // Directories and the schedule are set up only when either the file copy or the SQL dump
        // is allowed.
        if (isOperationalBackupAllowed()) {

            createBackupDirectories();
            startBackupSchedule();
        } else if (Config.isServerDatabase()) {

            LOGGER.info("Backup deaktiviert: " + Config.getServerDatabaseKindLabel()
                    + "-Modus — SQL-Dump-Option aus; Sicherung serverseitig (mysqldump/NAS/Cloud) oder Option aktivieren.");
        } else {

            LOGGER.info(CLIENT_BACKUP_DISABLED_LOG);
        }
    }
    
    /**
     * Liefert den Basis-Pfad für Backups.
     *
     * @return Backup-Verzeichnis (Standard: db.path/Backups oder benutzerdefiniert)
     */
    public String getBackupBasePath() {

        // A custom path is taken as given and made absolute against the working directory. Any
        // ".." in the raw string, even inside a name like "a..b", switches to the default path.
        String customPath = Config.get("backup.base.path", null);
        if (customPath != null && !customPath.isEmpty()) {

            try {
                Path normalized = Paths.get(customPath).normalize().toAbsolutePath();

                if (customPath.contains("..")) {

                    LOGGER.warning("Path-Traversal-Versuch erkannt im Backup-Pfad: " + customPath + " - verwende Standard-Pfad");
                    return DBPathHelper.getBasePath() + File.separator + "Backups";
                }
                return normalized.toString();
            } catch (Exception e) {

                LOGGER.warning("Ungültiger Backup-Pfad in Konfiguration: " + customPath + " - verwende Standard-Pfad");
                return DBPathHelper.getBasePath() + File.separator + "Backups";
            }
        }

        return DBPathHelper.getBasePath() + File.separator + "Backups";
    }
    
    /**
     * Prüft, ob der Backup-Pfad dem Standardverzeichnis entspricht.
     *
     * @return true, wenn der Backup-Pfad dem Standard entspricht
     */
    public boolean isBackupPathDefault() {

        // Comparing normalized absolute paths treats "X/Backups" and "X/Backups/." as equal. On
        // error the path counts as the default, which makes the yearly backup refuse to run.
        String defaultPath = DBPathHelper.getBasePath() + File.separator + "Backups";
        try {
            Path current = Paths.get(getBackupBasePath()).normalize().toAbsolutePath();
            Path defaultP = Paths.get(defaultPath).normalize().toAbsolutePath();
            return current.equals(defaultP);
        } catch (Exception e) {
            // Bei Fehler: Wenn Pfad nicht aufgelöst werden kann, als Standard behandeln
            return true;
        }
    }
    
    /**
     * Liefert die Singleton-Instanz.
     *
     * @return BackupManager-Instanz
     */
    public static BackupManager getInstance() {

        // The unsynchronized first check keeps later calls free of locking. The second check under
        // the lock stops two threads from building two instances.
        if (instance == null) {

            synchronized (BackupManager.class) {

                if (instance == null) {

                    instance = new BackupManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Erstellt die benötigten Backup-Verzeichnisse.
     */
    private void createBackupDirectories() {

        try {
            Files.createDirectories(Paths.get(getBackupBasePath()));
        } catch (IOException e) {

            LOGGER.warning("Fehler beim Erstellen der Backup-Verzeichnisse: " + e.getMessage());
        }
    }
    
    /**
     * Startet den Backup-Zeitplan.
     */
    private void startBackupSchedule() {

        if (!scheduleStarted.compareAndSet(false, true)) {

            return;
        }
        // The first check runs 30 s after construction, then every 6 × 3600 = 21600 s. All checks
        // run on the single scheduler thread, so they never overlap.
        scheduler.scheduleAtFixedRate(this::checkAndPerformBackupIfNeeded, 30, BACKUP_CHECK_INTERVAL_HOURS * 3600L, TimeUnit.SECONDS);
    }

    /**
     * Wird nach Änderung von Backup-/Cloud-/Retention-Einstellungen aus dem Optionen-Dialog aufgerufen.
     */
    public void onOperationalBackupSettingsChanged() {

        // Nothing is stopped when backups become disallowed; each scheduled check returns early on
        // its own.
        if (!isOperationalBackupAllowed()) {

            return;
        }
        createBackupDirectories();
        startBackupSchedule();
    }
    
    /**
     * Prüft, ob ein Backup erforderlich ist und führt es aus.
     */
    private void checkAndPerformBackupIfNeeded() {

        try {
            // Checked again on every run, because mode and settings can change after the schedule
            // was started.
            if (!isOperationalBackupAllowed()) {

                return;
            }

            // Prüfe zuerst, ob automatisches Backup aktiviert ist
            boolean autoBackupEnabled = "true".equalsIgnoreCase(Config.get("backup.auto.enabled", "true"));
            if (!autoBackupEnabled) {

                LOGGER.fine("Automatisches Backup ist deaktiviert – überspringe Prüfung.");
                return;
            }

            // Syncing first resets a stale count from an earlier day before the limit is compared.
            syncDailyAutoFailureCounterToToday();
            if (getAutoBackupFailureCountToday() >= MAX_AUTO_BACKUP_FAILURES_PER_DAY) {

                LOGGER.info("Automatisches Backup heute ausgesetzt: bereits " + MAX_AUTO_BACKUP_FAILURES_PER_DAY
                        + " fehlgeschlagene Versuche — bis zum nächsten Kalendertag keine weiteren automatischen Versuche.");
                return;
            }

            String backupFrequency = Config.get("backup.frequency", "daily");
            LocalDateTime lastBackup = getLastBackupTime();

            boolean backupNeeded = false;
            String reason = "";

            switch (backupFrequency.toLowerCase()) {
                case "daily":
                    // ChronoUnit.DAYS counts whole 24-hour spans, not calendar days. A backup at
                    // 23:00 and a check at 08:00 the next morning give 0, so the daily backup
                    // becomes due only at a check made at least 24 hours after the last one.
                    if (lastBackup == null || ChronoUnit.DAYS.between(lastBackup, LocalDateTime.now()) >= 1) {

                        backupNeeded = true;
                        reason = "Tägliches Backup fällig";
                    }
                    break;
                case "weekly":
                    if (lastBackup == null || ChronoUnit.DAYS.between(lastBackup, LocalDateTime.now()) >= 7) {

                        backupNeeded = true;
                        reason = "Wöchentliches Backup fällig";
                    }
                    break;
                case "monthly":
                    if (lastBackup == null || ChronoUnit.DAYS.between(lastBackup, LocalDateTime.now()) >= 30) {

                        backupNeeded = true;
                        reason = "Monatliches Backup fällig";
                    }
                    break;
                // on_close is never due here; that backup runs through performBackupOnClose.
                case "on_close":

                    break;

                // Unknown frequencies behave like daily.
                default:
                    if (lastBackup == null || ChronoUnit.DAYS.between(lastBackup, LocalDateTime.now()) >= 1) {

                        backupNeeded = true;
                        reason = "Tägliches Backup fällig";
                    }
                    break;
            }

            if (backupNeeded) {
                int minIntervalDays;
                // The minimum interval must match the thresholds above. on_close never reaches
                // this point, because backupNeeded stays false.
                switch (backupFrequency.toLowerCase()) {
                    case "weekly":
                        minIntervalDays = 7;
                        break;
                    case "monthly":
                        minIntervalDays = 30;
                        break;
                    default:
                        minIntervalDays = 1;
                        break;
                }
                // The register decides whether this PC runs the backup. A false result is only
                // logged and does not count as a failure.
                if (CentralBackupRegister.tryClaimAutomaticBackup(minIntervalDays)) {
                    LOGGER.info("Automatisches Backup wird ausgeführt: " + reason
                            + " — Hinweis: Es wird eine Sicherungskopie erstellt (keine Wiederherstellung / kein Überschreiben durch älteres Backup).");
                    performAutomaticBackup();
                } else {
                    LOGGER.info("Zentrales Backup-Register: kein Lauf auf diesem PC — bereits aktuell oder anderer PC sichert");
                }
            }
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Prüfen des Backup-Status: " + e.getMessage());
        }
    }
    
    /**
     * Liefert die Zeit des letzten Backups (lokal oder aus dem zentralen Register).
     *
     * @return LocalDateTime des letzten Backups oder null
     */
    private LocalDateTime getLastBackupTime() {

        try {
            // The newer of the local and the central time wins, and either may be missing. Any
            // error makes the time unknown, which makes the backup due.
            LocalDateTime local = getLocalLastBackupTime();
            LocalDateTime central = CentralBackupRegister.readLastBackupTime().orElse(null);
            if (local == null) {
                return central;
            }
            if (central == null) {
                return local;
            }
            return local.isAfter(central) ? local : central;
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Ermitteln der letzten Backup-Zeit: " + e.getMessage());
            return null;
        }
    }

    /**
     * Letztes Backup nur aus lokaler Konfiguration bzw. Backup-Verzeichnis (ohne zentrales Register).
     */
    private LocalDateTime getLocalLastBackupTime() {

        try {
            // A stored timestamp takes precedence over the folder scan below. If it is present but
            // not in ISO_LOCAL_DATE_TIME form, parse throws and the outer catch returns null. The
            // folder scan is then skipped as well, and the check treats the database as never
            // backed up.
            String lastBackupStr = Config.get("backup.last.backup", null);
            if (lastBackupStr != null) {
                return LocalDateTime.parse(lastBackupStr, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            }

            Path backupPath = Paths.get(getBackupBasePath());
            if (!Files.exists(backupPath)) {
                return null;
            }

            LocalDateTime latestBackup = null;
            // Only direct children of the backup base are scanned, and only folders named
            // yyyy-MM-dd count. Such a folder stands for midnight of its day, so a folder named
            // for today makes the daily backup due again from midnight tomorrow.
            try (Stream<Path> paths = Files.walk(backupPath, 1)) {
                latestBackup = paths
                        .filter(Files::isDirectory)
                        .filter(path -> !path.equals(backupPath))
                        .map(path -> path.getFileName().toString())
                        .filter(dirName -> dirName.matches("\\d{4}-\\d{2}-\\d{2}"))
                        .map(dirName -> {
                            try {
                                // The pattern accepts impossible dates such as 9999-99-99.
                                // LocalDate.parse rejects them, and the null is filtered out
                                // instead of stopping the scan.
                                return LocalDate.parse(dirName).atStartOfDay();
                            } catch (Exception e) {

                                return null;
                            }
                        })
                        .filter(date -> date != null)
                        .max(LocalDateTime::compareTo)
                        .orElse(null);
            }

            return latestBackup;
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Ermitteln der letzten Backup-Zeit: " + e.getMessage());
            return null;
        }
    }

    /**
     * Setzt den Tageszaehler fuer fehlgeschlagene automatische Backups zurueck,
     * wenn das Kalenderdatum nicht zum gespeicherten Tag passt.
     */
    public void syncDailyAutoFailureCounterToToday() {

        LocalDate today = LocalDate.now();
        String stored = Config.get(CFG_AUTO_FAIL_DATE, "");
        // A plain string compare of ISO dates. An empty or foreign value also triggers the reset.
        if (!today.toString().equals(stored)) {
            Config.setValue(CFG_AUTO_FAIL_DATE, today.toString());
            Config.setValue(CFG_AUTO_FAIL_COUNT, "0");
            Config.saveProperties();
        }
    }

    /**
     * Anzahl fehlgeschlagener automatischer Backup-Laeufe am aktuellen Kalendertag (nach Sync).
     */
    public int getAutoBackupFailureCountToday() {

        // Calling this can write and save the config when the day has changed.
        syncDailyAutoFailureCounterToToday();
        return parseIntSafe(Config.get(CFG_AUTO_FAIL_COUNT, "0"));
    }

    public boolean isAutoBackupSuppressedForTodayDueToFailures() {

        return getAutoBackupFailureCountToday() >= MAX_AUTO_BACKUP_FAILURES_PER_DAY;
    }

    private static void clearAutomaticBackupDailyFailures() {

        // Not saved here; saveBackupTimestamp saves right after this call.
        Config.setValue(CFG_AUTO_FAIL_DATE, LocalDate.now().toString());
        Config.setValue(CFG_AUTO_FAIL_COUNT, "0");
    }

    private void recordAutomaticBackupRunFailed() {

        syncDailyAutoFailureCounterToToday();
        // A non-numeric count reads as 0, so counting restarts at 1.
        int c = parseIntSafe(Config.get(CFG_AUTO_FAIL_COUNT, "0")) + 1;
        Config.setValue(CFG_AUTO_FAIL_COUNT, String.valueOf(c));
        Config.saveProperties();
        LOGGER.warning("Automatisches Backup fehlgeschlagen (Versuch " + c + " von max. "
                + MAX_AUTO_BACKUP_FAILURES_PER_DAY + " für heute gezählt).");
        // The notification fires at the fifth failure and at any later one. From then on, the
        // scheduled check skips automatic runs until the date changes.
        if (c >= MAX_AUTO_BACKUP_FAILURES_PER_DAY) {

            LOGGER.warning("Automatisches Backup: Tageslimit " + MAX_AUTO_BACKUP_FAILURES_PER_DAY
                    + " fehlgeschlagene Versuche erreicht — bis morgen keine weiteren automatischen Versuche.");
            try {

                NotificationService.getInstance().refreshAsync();
            } catch (Exception ex) {

                LOGGER.fine("NotificationService nach Backup-Tageslimit: " + ex.getMessage());
            }
        }
    }

    private static int parseIntSafe(String s) {

        // Null, blank or non-numeric input gives 0; surrounding spaces are allowed.
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {

            return 0;
        }
    }

    /**
     * Speichert den Zeitstempel des letzten erfolgreichen Backups in der Konfiguration.
     */
    private void saveBackupTimestamp(boolean forYearly) {

        // ISO_LOCAL_DATE_TIME matches the parsing in getLocalLastBackupTime and
        // getLastManualBackupTime.
        String now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        Config.setValue("backup.last.backup", now);
        // Only the yearly run sets the manual timestamp that isYearlyManualBackupOverdue reads.
        if (forYearly) {
            Config.setValue("backup.last.manual", now);
        }
        // A success clears today's failure count, so the limit counts failures since the last
        // success on the same day.
        clearAutomaticBackupDailyFailures();
        Config.saveProperties();
        refreshInfobarAfterBackupStateChange();
    }

    /**
     * Aktualisiert Infoleisten derselben JVM, damit der Backup-Status ohne Neustart aktuell bleibt.
     */
    private void refreshInfobarAfterBackupStateChange() {

        try {
            InfoBarPanel.refreshAllInfoBars();
        } catch (Exception e) {

            LOGGER.fine("Infoleiste nach Backup-Aktualisierung: " + e.getMessage());
        }
    }
    
    /**
     * Liefert den Zeitpunkt des letzten manuellen Backups.
     *
     * @return Zeitpunkt oder null
     */
    private LocalDateTime getLastManualBackupTime() {

        try {
            String lastManualStr = Config.get("backup.last.manual", null);
            if (lastManualStr == null) {
                return null;
            }
            return LocalDateTime.parse(lastManualStr, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        } catch (Exception e) {

            return null;
        }
    }
    
    /**
     * Liefert das Datum des letzten manuellen Backups als String.
     *
     * @return Datum als String oder "Nie"
     */
    public String getLastManualBackupDateString() {

        LocalDateTime last = getLastManualBackupTime();
        if (last != null) {
            return last.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        }
        return "Nie";
    }
    
    /**
     * Prüft, ob das jährliche manuelle Backup überfällig ist.
     *
     * @return true, wenn ein Backup überfällig ist
     */
    public boolean isYearlyManualBackupOverdue() {

        // Not overdue when no backup may run at all.
        if (!isOperationalBackupAllowed()) {

            return false;
        }
        LocalDateTime last = getLastManualBackupTime();
        if (last == null) {
            return true;
        }
        // Overdue after 365 whole 24-hour spans; a backup that never ran counts as overdue.
        return ChronoUnit.DAYS.between(last, LocalDateTime.now()) >= 365;
    }
    
    /**
     * Erstellt ein Backup beim Schließen der Anwendung.
     */
    public void performBackupOnClose() {

        try {
            // Returns without a dialog in client mode, or with a server database that has no SQL
            // dump.
            if (!isOperationalBackupAllowed()) {

                return;
            }
            // The manual backup reports its own errors in dialogs and catches exceptions; the
            // steps below run only when it stored a new timestamp on success.
            String timestampBefore = Config.get("backup.last.backup", null);
            performManualBackup();
            if (!java.util.Objects.equals(timestampBefore, Config.get("backup.last.backup", null))) {
                Config.setValue("backup.last.backup", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                Config.saveProperties();
                refreshInfobarAfterBackupStateChange();
            }
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Backup beim Schliessen: " + e.getMessage());
        }
    }
    
    /**
     * Führt ein automatisches Backup durch.
     */
    private void performAutomaticBackup() {

        // The AtomicBooleans serve as flags for the finally block. A run that returns before
        // "started" is set counts neither as failed nor as successful.
        AtomicBoolean backupLaufErfolgreich = new AtomicBoolean(false);
        AtomicBoolean backupLaufGestartet = new AtomicBoolean(false);
        boolean busyUiActive = false;
        try {
            if (!isOperationalBackupAllowed()) {

                return;
            }

            // A server database gets a dump only. Connections stay open and no file copy is tried.
            if (isServerDbSqlDumpBackupAllowed()) {
                DatabaseBusyUi.beginAutoBackupOnEdt();
                busyUiActive = true;
                DatabaseBusyUi.updateProgressOnEdt(5);
                LOGGER.info("Starte automatisches SQL-Dump-Backup...");
                backupLaufGestartet.set(true);
                String backupFrequency = Config.get("backup.frequency", "daily");
                boolean dumpOk = performServerDbSqlDump(backupFrequency.toLowerCase());
                DatabaseBusyUi.updateProgressOnEdt(dumpOk ? 90 : 70);
                if (dumpOk) {
                    afterSuccessfulOperationalBackup(false);
                    backupLaufErfolgreich.set(true);
                }
                // The return still passes through finally, where a failed dump is counted as a
                // failed run.
                return;
            }

            DatabaseBusyUi.beginAutoBackupOnEdt();
            busyUiActive = true;
            DatabaseBusyUi.updateProgressOnEdt(5);
            LOGGER.info("Starte automatisches Backup (Erstellung einer Kopie — keine Datenbank-Wiederherstellung)...");
            backupLaufGestartet.set(true);

            String backupFrequency = Config.get("backup.frequency", "daily");
            String backupType = backupFrequency.toLowerCase();

            boolean backupSuccess = false;
            boolean connectionsClosed = false;

            // Methode B: Direkte Dateikopie zuerst (Verbindungen werden vorher geschlossen)
            LOGGER.info("Versuch 1: Direkte Dateikopie (kein ZIP)");
            try {

                DatabaseBusyUi.updateProgressOnEdt(15);
                // closeDatabaseConnections catches its own errors, so this flag is set even if
                // closing failed.
                closeDatabaseConnections();
                connectionsClosed = true;
                DatabaseBusyUi.updateProgressOnEdt(25);
                try {

                    Thread.sleep(AUTOMATIC_BACKUP_WAIT_MS);
                } catch (InterruptedException e) {

                    Thread.currentThread().interrupt();
                }
            } catch (Exception e) {

                LOGGER.warning("Konnte Datenbankverbindungen nicht schliessen: " + e.getMessage());
            }

            DatabaseBusyUi.updateProgressOnEdt(40);
            // The file copy runs against the closed database, so this process does not write to
            // the file while it is being copied.
            backupSuccess = performDirectFileBackup(backupType);
            DatabaseBusyUi.updateProgressOnEdt(backupSuccess ? 85 : 55);

            if (backupSuccess) {

                LOGGER.info("Automatisches Backup erfolgreich mit Dateikopie abgeschlossen (kein ZIP)");

                if (connectionsClosed) {

                    try {

                        reopenDatabaseConnections();
                    } catch (Exception e) {

                        LOGGER.warning("Fehler beim Wiederöffnen der Datenbankverbindungen: " + e.getMessage());
                    }
                }

                afterSuccessfulOperationalBackup(false);
                backupLaufErfolgreich.set(true);
                return;
            }

            // Methode A: H2 BACKUP TO als Fallback (braucht offene Verbindung)
            LOGGER.warning("Dateikopie fehlgeschlagen - verwende Fallback: H2 BACKUP TO");
            DatabaseBusyUi.updateProgressOnEdt(60);
            // BACKUP TO runs as SQL and needs an open connection. After reopening,
            // connectionsClosed is false, so the later branches do not reopen a second time.
            reopenDatabaseConnections();
            connectionsClosed = false;
            backupSuccess = performH2BackupTo(backupType);
            DatabaseBusyUi.updateProgressOnEdt(backupSuccess ? 85 : 70);

            if (backupSuccess) {

                LOGGER.info("Automatisches Backup erfolgreich mit H2 BACKUP TO abgeschlossen");
                afterSuccessfulOperationalBackup(false);
                backupLaufErfolgreich.set(true);
                return;
            }

            // Fallback 3: NIO-Methode
            LOGGER.warning("H2 BACKUP TO fehlgeschlagen - versuche alternative Methode (NIO)");
            DatabaseBusyUi.updateProgressOnEdt(75);
            // This runs with the connections open since the reopen above.
            boolean alternativeSuccess = performAlternativeBackup(backupType);
            DatabaseBusyUi.updateProgressOnEdt(alternativeSuccess ? 85 : 80);
            if (alternativeSuccess) {

                LOGGER.info("Alternative Backup-Methode erfolgreich");

                if (connectionsClosed) {

                    try {

                        reopenDatabaseConnections();
                    } catch (Exception e) {

                        LOGGER.warning("Fehler beim Wiederöffnen der Datenbankverbindungen: " + e.getMessage());
                    }
                }

                afterSuccessfulOperationalBackup(false);
                backupLaufErfolgreich.set(true);
            } else {

                LOGGER.warning("Automatisches Backup fehlgeschlagen - alle Methoden versucht");

                if (connectionsClosed) {

                    try {

                        reopenDatabaseConnections();
                    } catch (Exception e) {

                        LOGGER.warning("Fehler beim Wiederöffnen der Datenbankverbindungen: " + e.getMessage());
                    }
                }
            }

        } catch (Exception e) {

            LOGGER.warning("Fehler beim automatischen Backup: " + e.getMessage());

            try {

                // Reopens whether or not the connections had been closed before the error.
                reopenDatabaseConnections();
            } catch (Exception reopenError) {

                LOGGER.warning("Fehler beim Wiederöffnen der Datenbankverbindungen: " + reopenError.getMessage());
            }
        } finally {
            // The busy indicator ends on every path, including early returns and exceptions.
            if (busyUiActive) {
                DatabaseBusyUi.endOnEdt();
            }
            if (backupLaufErfolgreich.get()) {
                refreshInfobarAfterBackupStateChange();
            }
            // Only a run that started and did not succeed is counted, both in the local daily
            // counter and in the central register.
            if (backupLaufGestartet.get() && !backupLaufErfolgreich.get()) {

                recordAutomaticBackupRunFailed();
                CentralBackupRegister.recordFailure();
            }
        }
    }

    /**
     * Jahresbackup in das konfigurierte Backup-Verzeichnis; das Standardverzeichnis wird abgelehnt.
     */
    public void performYearlyManualBackup() {

        // The default folder, or one that cannot be resolved, is refused with a dialog.
        if (isBackupPathDefault()) {

            LOGGER.warning("Jährliches Backup abgelehnt: Backup-Verzeichnis ist Standardverzeichnis (muss externe Festplatte sein)");
            showBackupErrorMessage("Das jährliche Backup muss auf externer Festplatte erfolgen. Bitte Backup-Verzeichnis ändern.");
            return;
        }
        performManualBackupImpl(true);
    }

    /**
     * Führt ein manuelles Backup durch.
     */
    public void performManualBackup() {

        performManualBackupImpl(false);
    }

    private void performManualBackupImpl(boolean forYearly) {

        boolean busyUiActive = false;
        try {
            // The dump branch uses the type "manual". The yearly flag still sets the manual
            // timestamp on success.
            if (isServerDbSqlDumpBackupAllowed()) {
                DatabaseBusyUi.beginManualBackupOnEdt();
                busyUiActive = true;
                DatabaseBusyUi.updateProgressOnEdt(10);
                LOGGER.info("Starte manuelles SQL-Dump-Backup...");
                boolean dumpOk = performServerDbSqlDump("manual");
                DatabaseBusyUi.updateProgressOnEdt(dumpOk ? 90 : 70);
                if (dumpOk) {
                    afterSuccessfulOperationalBackup(forYearly);
                    showBackupSuccessMessage();
                } else {
                    showBackupErrorMessage("SQL-Dump fehlgeschlagen. Details stehen im Anwendungsprotokoll.");
                }
                return;
            }

            // Client mode returns silently; a server database without dump shows a hint dialog.
            if (!isH2DatabaseFileBackupAllowed()) {
                if (Config.isServerDatabase()) {
                    showMariaDbBackupHintDialog();
                }
                return;
            }
            DatabaseBusyUi.beginManualBackupOnEdt();
            busyUiActive = true;
            DatabaseBusyUi.updateProgressOnEdt(5);
            LOGGER.info("Starte manuelles Backup...");

            // Only the yearly run has a fixed file name; normal manual runs use the timed label.
            String externalMvDbFileName = null;
            if (forYearly) {
                externalMvDbFileName = buildExternalYearlyBackupMvDbFileName();
            }

            boolean backupSuccess = false;
            boolean connectionsWereClosed = false;

            // Bei manuellem Backup immer mit direkter Kopie beginnen
            LOGGER.info("Versuch 1: Direkte Dateikopie (kein ZIP)");
            DatabaseBusyUi.updateProgressOnEdt(15);
            closeDatabaseConnections();
            connectionsWereClosed = true;
            DatabaseBusyUi.updateProgressOnEdt(25);

            // Warte 3 Sekunden nach dem Schließen der Verbindungen
            // Dies gibt Windows Zeit, die Dateisperren freizugeben
            try {
                // Together with the waits inside closeDatabaseConnections, this makes at least 12
                // s before the copy starts. copyFileRobust then adds another 2 s before its first
                // attempt.
                Thread.sleep(CONNECTION_CLOSE_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            DatabaseBusyUi.updateProgressOnEdt(40);
            backupSuccess = performDirectFileBackup("manual", externalMvDbFileName);
            DatabaseBusyUi.updateProgressOnEdt(backupSuccess ? 85 : 55);
            if (backupSuccess) {
                // Connections are reopened before the success dialog and the timestamp.
                reopenDatabaseConnections();
                LOGGER.info("Manuelles Backup erfolgreich mit Dateikopie abgeschlossen (kein ZIP)");
                showBackupSuccessMessage();
                afterSuccessfulOperationalBackup(forYearly);
                return;
            }

            // Fallback 2: H2 BACKUP TO (braucht offene Verbindung)
            DatabaseBusyUi.updateProgressOnEdt(60);
            reopenDatabaseConnections();
            connectionsWereClosed = false;
            // The same fixed name as in the direct copy, so the yearly file keeps its name on
            // either path.
            backupSuccess = performH2BackupTo("manual", externalMvDbFileName);
            DatabaseBusyUi.updateProgressOnEdt(backupSuccess ? 85 : 70);
            if (backupSuccess) {
                showBackupSuccessMessage();
                afterSuccessfulOperationalBackup(forYearly);
                return;
            }

            // Fallback 3: NIO-Methode
            LOGGER.warning("Dateikopie fehlgeschlagen - versuche alternative Methode (NIO)");
            DatabaseBusyUi.updateProgressOnEdt(75);
            // Connections are open again at this point.
            boolean alternativeSuccess = performAlternativeBackup("manual", externalMvDbFileName);
            DatabaseBusyUi.updateProgressOnEdt(alternativeSuccess ? 85 : 80);
            if (alternativeSuccess) {

                LOGGER.info("Alternative Backup-Methode erfolgreich");

                if (connectionsWereClosed) {

                    reopenDatabaseConnections();
                }

                showBackupSuccessMessage();
                afterSuccessfulOperationalBackup(forYearly);
            } else {

                LOGGER.warning("Alle Backup-Methoden sind fehlgeschlagen");

                if (connectionsWereClosed) {

                    reopenDatabaseConnections();
                }

                showBackupErrorMessage("Alle Backup-Methoden sind fehlgeschlagen. Bitte versuchen Sie es später erneut.");
            }

        } catch (Exception e) {

            LOGGER.warning("Fehler beim manuellen Backup: " + e.getMessage());
            try {
                reopenDatabaseConnections();
            } catch (Exception reopenError) {

                LOGGER.warning("Fehler beim Wiederöffnen der Datenbankverbindungen: " + reopenError.getMessage());
            }
            showBackupErrorMessage(e.getMessage());
        } finally {
            if (busyUiActive) {
                DatabaseBusyUi.endOnEdt();
            }
        }
    }
    
    /**
     * Führt ein H2 BACKUP-Dateibackup durch (Methode A - empfohlen).
     *
     * @param backupType Backup-Typ (daily, weekly, monthly, manual, on_close)
     * @return true, wenn das Backup erfolgreich war
     */
    private boolean performH2BackupTo(String backupType) {

        return performH2BackupTo(backupType, null);
    }

    private boolean performH2BackupTo(String backupType, String optionalManualMvDbFileName) {

        try {
            LOGGER.info("Starte H2 BACKUP TO (Methode A - empfohlen)...");

            // Erstelle Zieldatei-Pfad (ZIP-Datei)
            String backupDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            // All methods share one folder per day, so several runs on the same day mix their
            // files in it.
            Path backupDir = Paths.get(getBackupBasePath(), backupDate);
            LOGGER.info("H2 BACKUP TO Ziel (konfiguriertes Backup-Verzeichnis): " + getBackupBasePath() + " → " + backupDir);
            Files.createDirectories(backupDir);

            // Wenn Zielpfad ein NAS-Pfad ist, erstelle zuerst lokal und kopiere dann
            Path finalBackupDir = backupDir;
            boolean isNetworkPath = isNetworkPath(backupDir);
            Path localBackupDir = null;

            if (isNetworkPath) {

                LOGGER.warning("Zielpfad ist ein Netzwerkpfad - erstelle lokales Backup und kopiere anschliessend");
                // The millisecond suffix gives every run its own temporary folder.
                localBackupDir = Paths.get(System.getProperty("java.io.tmpdir"), "Cidaris_Backup_" + System.currentTimeMillis());
                Files.createDirectories(localBackupDir);
                finalBackupDir = localBackupDir;
            }

            // Index 0 is the .mv.db name; index 1 is the ZIP name with the same stem.
            String[] mvZip = resolveProductionBackupMvDbAndZip(backupType, optionalManualMvDbFileName);
            String mvDbFileName = mvZip[0];
            String backupZipFileName = mvZip[1];
            Path backupZipPath = finalBackupDir.resolve(backupZipFileName);
            String logStem = logStemFromMvDbFileName(mvDbFileName);

            // Verbinde zur Datenbank
            try (Connection conn = DBManager.getConnection();
                    Statement stmt = conn.createStatement()) {

                // H2 BACKUP TO Befehl ausfuehren
                // Sichere Backup-Pfad-Erstellung: Verhindere SQL-Injection
                String backupPathStr = backupZipPath.toString().replace("\\", "/");
                // The path is pasted into an SQL string literal, so a quote, a semicolon or a
                // comment marker would change the statement. Such paths are refused with an
                // SQLException, which the catch below turns into false. Backslashes were turned
                // into slashes first; Java file handling on Windows accepts those too.
                if (backupPathStr.contains("'") || backupPathStr.contains(";") || backupPathStr.contains("--")) {

                    throw new SQLException("Ungültiger Backup-Pfad: enthält nicht erlaubte Zeichen");
                }
                String backupSql = "BACKUP TO '" + backupPathStr + "'";
                LOGGER.info("Führe H2 BACKUP TO aus: " + backupZipPath);
                stmt.execute(backupSql);
                LOGGER.info("H2 BACKUP TO erfolgreich: " + backupZipPath);

                // Validiere Backup
                if (!validateBackup(backupZipPath)) {

                    // validateBackup checks that the ZIP exists, is not empty and has at least one
                    // entry.
                    LOGGER.warning("Backup-Validierung fehlgeschlagen");
                    return false;
                }

                // Extrahiere .mv.db aus ZIP und lösche ZIP
                try {
                    String backupMvDbFileName = mvDbFileName;
                    Path backupMvDbPath = finalBackupDir.resolve(backupMvDbFileName);

                    // A failed extraction leaves the ZIP as the only copy of this run and still
                    // counts as success for a local target.
                    if (extractMvDbFromZip(backupZipPath, backupMvDbPath)) {

                        LOGGER.info("Backup .mv.db Datei extrahiert: " + backupMvDbPath);

                        // Lösche ZIP-Datei nach erfolgreicher Extraktion
                        try {

                            // Deleting the ZIP after extraction leaves only the .mv.db; a failed
                            // delete keeps both files.
                            Files.delete(backupZipPath);
                            LOGGER.info("ZIP-Datei nach erfolgreicher Extraktion gelöscht: " + backupZipPath);
                        } catch (Exception deleteEx) {

                            LOGGER.warning("Konnte ZIP-Datei nicht löschen (nicht kritisch): " + deleteEx.getMessage());
                            // Fehler beim Löschen ist nicht kritisch, das Backup ist trotzdem erfolgreich
                        }
                    } else {

                        LOGGER.warning("Konnte .mv.db aus ZIP nicht extrahieren - ZIP-Backup bleibt erhalten");
                        // Backup ist trotzdem erfolgreich, auch wenn Extraktion fehlschlagen sollte
                    }

                } catch (Exception e) {

                    LOGGER.warning("Fehler beim Extrahieren der .mv.db aus ZIP: " + e.getMessage());
                    // Backup ist trotzdem erfolgreich, auch wenn Extraktion fehlschlagen sollte
                }

                // Wenn Zielpfad ein NAS-Pfad ist, kopiere Backup vom lokalen Pfad zum NAS
                if (isNetworkPath && localBackupDir != null) {

                    // The network folder receives only the extracted .mv.db. Extra database files,
                    // config files and the log are written directly to backupDir on the share, not
                    // to the temporary folder.
                    Path nasBackupMvDbPath = backupDir.resolve(mvDbFileName);

                    LOGGER.info("Kopiere Backup auf NAS");
                    boolean nasCopyOk = false;

                    // Kopiere extrahierte .mv.db zum NAS
                    try {

                        Path localMvDbPath = finalBackupDir.resolve(mvDbFileName);
                        // The copy to the network folder happens only when extraction produced the
                        // local file. Otherwise a warning is logged, and the method reports
                        // failure.
                        if (Files.exists(localMvDbPath)) {

                            Files.copy(localMvDbPath, nasBackupMvDbPath, StandardCopyOption.REPLACE_EXISTING);
                            nasCopyOk = true;
                            LOGGER.info("Backup .mv.db erfolgreich auf NAS kopiert");

                            // Lösche lokales Backup
                            try {
                                Files.delete(localMvDbPath);
                            } catch (Exception e) {

                                LOGGER.warning("Konnte lokales Backup nicht löschen: " + e.getMessage());
                            }
                        } else {

                            LOGGER.warning("Lokale .mv.db Datei nicht gefunden für NAS-Kopie");
                        }
                    } catch (Exception e) {

                        LOGGER.warning("Fehler beim Kopieren auf NAS: " + e.getMessage());
                    }
                    try {
                        deleteDirectoryRecursively(localBackupDir);
                    } catch (Exception e) {

                        LOGGER.warning("Konnte lokales Backup nicht löschen: " + e.getMessage());
                    }
                    if (!nasCopyOk) {

                        return false;
                    }
                }

                // Sichere zusätzliche Datenbankdateien (falls vorhanden)
                backupAdditionalDatabaseFiles(backupDir, backupType);

                // Sichere Konfigurationsdateien
                backupConfigFiles(backupDir);

                // Erstelle Backup-Log
                createBackupLog(backupDir.toString(),
                        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")),
                        backupType, logStem);

                // Bereinige alte Backups
                cleanupOldBackups();

                // True is returned only after a valid ZIP and a written log. An IOException from
                // createBackupLog goes to the outer catch and makes the run false, even though the
                // backup file already exists.
                return true;
            }
        } catch (SQLException e) {

            LOGGER.warning("H2 BACKUP TO fehlgeschlagen (SQL-Fehler): " + e.getMessage());

            // A message mentioning admin gets an extra hint; the result is false either way.
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("admin")) {

                LOGGER.warning("Möglicherweise fehlen Admin-Rechte für BACKUP TO - verwende Fallback");
            }
            return false;
        } catch (Exception e) {

            LOGGER.warning("H2 BACKUP TO fehlgeschlagen: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Extrahiert die .mv.db Datei aus einer ZIP-Datei.
     *
     * @param zipPath Pfad zur ZIP-Datei
     * @param targetPath Zielpfad für die extrahierte .mv.db Datei
     * @return true, wenn die Extraktion erfolgreich war
     */
    private boolean extractMvDbFromZip(Path zipPath, Path targetPath) {

        try {
            LOGGER.info("Extrahiere .mv.db aus ZIP: " + zipPath + " -> " + targetPath);

            // Only the first entry ending in .mv.db is extracted. FileOutputStream truncates an
            // existing target of the same name.
            try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(zipPath.toFile())) {

                java.util.Enumeration<? extends java.util.zip.ZipEntry> entries = zipFile.entries();

                while (entries.hasMoreElements()) {

                    java.util.zip.ZipEntry entry = entries.nextElement();
                    // Directory entries are skipped.
                    String entryName = entry.getName();

                    // Suche nach der .mv.db Datei im ZIP
                    if (entryName.endsWith(".mv.db") && !entry.isDirectory()) {

                        LOGGER.info("Gefundene .mv.db Datei im ZIP: " + entryName);

                        // Extrahiere Datei in den Zielpfad
                        try (java.io.InputStream is = zipFile.getInputStream(entry); java.io.FileOutputStream fos = new java.io.FileOutputStream(targetPath.toFile())) {

                            byte[] buffer = new byte[8192];
                            int bytesRead;

                            while ((bytesRead = is.read(buffer)) != -1) {

                                fos.write(buffer, 0, bytesRead);
                            }
                        }

                        LOGGER.info("Erfolgreich extrahiert: " + targetPath);
                        return true;
                    }
                }

                LOGGER.warning("Keine .mv.db Datei im ZIP gefunden");
                return false;
            }
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Extrahieren der .mv.db aus ZIP: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Prüft, ob ein Pfad ein Netzwerkpfad ist.
     *
     * @param path Pfad zum Prüfen
     * @return true, wenn es ein Netzwerkpfad ist
     */
    private boolean isNetworkPath(Path path) {

        try {
            // Prüfe, ob der Pfad ein UNC-Pfad ist (\\server\share)
            String pathStr = path.toString();
            // Two leading backslashes mark a UNC path.
            if (pathStr.startsWith("\\\\")) {

                LOGGER.info("Pfad ist UNC-Netzwerkpfad: " + pathStr);
                return true;
            }

            // Für lokale Laufwerke mit Buchstaben (z.B. E:\)
            if (pathStr.length() >= 2 && pathStr.charAt(1) == ':') {

                // Prüfe, ob das Laufwerk ein Netzwerklaufwerk ist
                // Einfache Heuristik: Versuche den FileStore zu bekommen
                try {

                    // Only drive-letter paths get the FileStore check, and the type is matched
                    // loosely for smb, cifs or nfs. Paths without a drive letter, such as Unix
                    // mounts, always count as local.
                    FileStore store = Files.getFileStore(path);
                    String type = store.type();
                    if (type != null && (type.toLowerCase().contains("smb")
                            || type.toLowerCase().contains("cifs")
                            || type.toLowerCase().contains("nfs"))) {

                        LOGGER.info("Pfad ist Netzwerkpfad (FileStore-Typ: " + type + "): " + pathStr);
                        return true;
                    }
                } catch (Exception e) {

                    // FileStore nicht ermittelbar: als lokaler Pfad behandeln

                }
            }

            return false;
        } catch (Exception e) {

            // On an unexpected error, only the UNC test decides.
            LOGGER.warning("Fehler bei Netzwerkpfad-Prüfung: " + e.getMessage());

            // Im Zweifelsfall als Netzwerkpfad behandeln, wenn UNC-Pfad
            return path.toString().startsWith("\\\\");
        }
    }
    
    /**
     * Validiert ein Backup (prüft Dateiexistenz und ZIP-Struktur).
     *
     * @param backupPath Pfad zum Backup
     * @return true, wenn das Backup gültig ist
     */
    private boolean validateBackup(Path backupPath) {

        try {
            if (!Files.exists(backupPath)) {

                LOGGER.warning("Backup-Datei existiert nicht: " + backupPath);
                return false;
            }

            // Prüfe Dateigröße
            long fileSize = Files.size(backupPath);
            // A zero-byte file is rejected whatever its name. The ZIP check below applies only to
            // names ending in lower-case .zip.
            if (fileSize == 0) {

                LOGGER.warning("Backup-Datei ist leer: " + backupPath);
                return false;
            }

            // Prüfe ZIP-Struktur (wenn es eine ZIP-Datei ist)
            if (backupPath.toString().endsWith(".zip")) {

                try {

                    try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(backupPath.toFile())) {
                        // Prüfe, ob ZIP Einträge hat
                        if (zipFile.size() == 0) {

                            LOGGER.warning("Backup-ZIP ist leer: " + backupPath);
                            return false;
                        }
                        LOGGER.info("Backup-ZIP ist gültig, enthält " + zipFile.size() + " Einträge");
                    }
                } catch (Exception e) {

                    LOGGER.warning("Backup-ZIP ist ungültig: " + e.getMessage());
                    return false;
                }
            }

            LOGGER.info("Backup-Validierung erfolgreich: " + backupPath + " (" + fileSize + " Bytes)");
            return true;
        } catch (Exception e) {

            LOGGER.warning("Fehler bei Backup-Validierung: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Führt ein direktes Backup der Datenbankdateien durch (Methode B - Fallback).
     *
     * @param backupType Backup-Typ (daily, weekly, monthly, manual, on_close)
     * @return true, wenn das Backup erfolgreich war
     */
    private boolean performDirectFileBackup(String backupType) {

        return performDirectFileBackup(backupType, null);
    }

    /**
     * Writes the database copy straight into the date folder, whether it is a network path or not,
     * then the extra database files, config files and the log. Unlike the other two methods, it
     * does not run cleanupOldBackups.
     */
    private boolean performDirectFileBackup(String backupType, String optionalManualMvDbFileName) {

        try {
            LOGGER.info("Versuche direktes Datei-Backup (Methode B - Fallback)...");

            // Erstelle Zieldatei-Pfad
            String backupDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            Path backupDir = Paths.get(getBackupBasePath(), backupDate);
            LOGGER.info("Datei-Backup-Ziel (konfiguriertes Backup-Verzeichnis): " + getBackupBasePath() + " → " + backupDir);

            Files.createDirectories(backupDir);

            // Prüfe, ob Zielpfad ein Netzwerkpfad ist
            Path finalBackupDir = backupDir;
            // A network target is only logged; the copy writes there directly.
            if (isNetworkPath(backupDir)) {

                LOGGER.warning("Zielpfad ist ein Netzwerkpfad - dies ist erlaubt, da Verbindungen geschlossen sind (Methode B)");
                // Bei Methode B kann direkt auf NAS geschrieben werden, da Verbindungen geschlossen sind
            }

            // Only the .mv.db name is used here; no ZIP is made.
            String[] mvZip = resolveProductionBackupMvDbAndZip(backupType, optionalManualMvDbFileName);
            String mvDbFileName = mvZip[0];
            String logStem = logStemFromMvDbFileName(mvDbFileName);

            // Nur Produktionsdatenbank-Datei sichern
            String MainDatabaseDbPath = canonicalProductionDatabasePathForFileBackup();

            // When the resolved path is empty or the file does not exist, no database copy is
            // made. The method still goes on with extra files, config and log and returns true.
            if (MainDatabaseDbPath != null && !MainDatabaseDbPath.isEmpty()) {

                File MainDatabaseDb = new File(MainDatabaseDbPath);

                // Prüfe, ob .mv.db Datei existiert
                if (MainDatabaseDb.exists()) {

                    Path backupPath = finalBackupDir.resolve(mvDbFileName);

                    LOGGER.info("Sichere Produktionsdatenbank direkt: " + MainDatabaseDb.getAbsolutePath() + " -> " + backupPath);

                    // A failed or invalid copy returns false before any extra files are written.
                    try {

                        // Versuche Datei-Kopie mit Retry-Mechanismus
                        if (!copyFileRobust(MainDatabaseDb, backupPath.toFile())) {

                            return false;
                        }

                        LOGGER.info("Produktionsdatenbank erfolgreich gesichert");

                        // Prüfe Backup-Datei
                        if (!validateBackup(backupPath)) {

                            LOGGER.warning("Backup-Validierung fehlgeschlagen");
                            return false;
                        }
                    } catch (Exception e) {

                        LOGGER.warning("Direkte Kopie der Produktionsdatenbank fehlgeschlagen: " + e.getMessage());
                        return false;
                    }
                }
            }

            // Sichere zusätzliche Datenbankdateien (falls vorhanden)
            backupAdditionalDatabaseFiles(backupDir, backupType);

            // Sichere Konfigurationsdateien
            backupConfigFiles(backupDir);

            // Erstelle Backup-Log
            try {
                // A log failure is logged but leaves the result true.
                createBackupLog(backupDir.toString(),
                        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")),
                        backupType, logStem);
            } catch (IOException e) {

                LOGGER.warning("Backup-Log konnte nicht erstellt werden: " + e.getMessage());
            }

            LOGGER.info("Direktes Datei-Backup erfolgreich abgeschlossen");
            return true;

        } catch (Exception e) {

            LOGGER.warning("Fehler beim direkten Datei-Backup: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Kopiert eine Datei robust mit mehreren Retry-Mechanismen.
     *
     * @param source Quelldatei
     * @param target Zieldatei
     * @return true, wenn die Kopie erfolgreich war
     */
    private boolean copyFileRobust(File source, File target) {

        // Each of the five attempts starts with a 2000 ms sleep. Even a first-try success costs 2
        // s, and five failed attempts cost at least 10 s of sleeping.
        final int maxRetries = 5;
        final int retryDelay = 2000; // 2 Sekunden zwischen Versuchen

        for (int attempt = 1; attempt <= maxRetries; attempt++) {

            try {
                LOGGER.info("Versuch " + attempt + " von " + maxRetries + " für robuste Dateikopie");

                // Warte vor jedem Versuch
                Thread.sleep(retryDelay);

                // Versuche verschiedene Kopier-Methoden
                boolean success = false;

                // Methode 1: Standard Java NIO
                try {

                    // The next copy method is tried only when the previous one threw.
                    // copyFileWithFileChannel catches its own errors and returns false, so its
                    // false result ends this attempt.
                    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    success = true;
                    LOGGER.info("Robuste Kopie erfolgreich mit Standard-Methode");
                } catch (Exception e) {

                    LOGGER.warning("Standard-Methode fehlgeschlagen: " + e.getMessage());

                    // Methode 2: Falls Standard fehlgeschlagen, versuche FileChannel
                    try {

                        success = copyFileWithFileChannel(source, target);
                        if (success) {

                            LOGGER.info("Robuste Kopie erfolgreich mit FileChannel-Methode");
                        }
                    } catch (Exception e2) {

                        LOGGER.warning("FileChannel-Methode fehlgeschlagen: " + e2.getMessage());

                        // Methode 3: Falls FileChannel mit Ausnahme fehlschlägt, versuche Stream-Kopie
                        try {

                            success = copyFileWithRetry(source, target);
                            if (success) {

                                LOGGER.info("Robuste Kopie erfolgreich mit Stream-Methode");
                            }
                        } catch (Exception e3) {

                            LOGGER.warning("Stream-Methode fehlgeschlagen: " + e3.getMessage());
                        }
                    }
                }

                if (success) {

                    return true;
                }

                LOGGER.warning("Versuch " + attempt + " fehlgeschlagen");
                if (attempt < maxRetries) {

                    LOGGER.info("Warte " + retryDelay + "ms vor dem nächsten Versuch...");
                }
            } catch (Exception e) {

                // An interrupt during the leading sleep lands here. Thread.sleep has already
                // cleared the interrupt flag, so the retry sleep below still runs; only a second
                // interrupt there restores the flag and ends the loop.
                LOGGER.warning("Fehler bei Versuch " + attempt + ": " + e.getMessage());

                if (attempt < maxRetries) {

                    try {

                        Thread.sleep(retryDelay);
                    } catch (InterruptedException ie) {

                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Kopiert eine Datei mit FileChannel (für Dateien mit Zugriffsproblemen).
     *
     * @param source Quelldatei
     * @param target Zieldatei
     * @return true, wenn die Kopie erfolgreich war
     */
    private boolean copyFileWithFileChannel(File source, File target) {

        try (java.io.FileInputStream fis = new java.io.FileInputStream(source); java.io.FileOutputStream fos = new java.io.FileOutputStream(target); java.nio.channels.FileChannel sourceChannel = fis.getChannel();
                java.nio.channels.FileChannel targetChannel = fos.getChannel()) {

            // Versuche Lock zu bekommen
            java.nio.channels.FileLock sourceLock = sourceChannel.tryLock(0, Long.MAX_VALUE, true);
            // tryLock with shared set to true asks for a read lock over the whole file. Null means
            // another program holds a conflicting lock, and the copy gives up without waiting.
            if (sourceLock == null) {

                LOGGER.warning("Konnte Quelldatei nicht sperren");
                return false;
            }
            try {
                // Transferiere Daten
                targetChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
                // The source lock is released in the finally block, even when transferFrom throws.
                return true;
            } finally {
                sourceLock.release();
            }
        } catch (Exception e) {

            LOGGER.warning("FileChannel-Kopierung fehlgeschlagen: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Kopiert eine Datei mit Retry-Mechanismus (für schwierige Zugriffsprobleme).
     *
     * @param source Quelldatei
     * @param target Zieldatei
     * @return true, wenn die Kopie erfolgreich war
     */
    private boolean copyFileWithRetry(File source, File target) {

        // Three attempts with a 1000 ms sleep before each, so every call costs at least 1 s. The
        // target is reopened and truncated on every attempt.
        final int maxRetries = 3;
        final int retryDelay = 1000; // 1 Sekunde zwischen Versuchen

        for (int attempt = 1; attempt <= maxRetries; attempt++) {

            try {
                LOGGER.info("Versuch " + attempt + " von " + maxRetries + " für Dateikopie");

                // Warte vor jedem Versuch
                Thread.sleep(retryDelay);

                // Versuche Datei zu öffnen und zu kopieren
                try (java.io.FileInputStream fis = new java.io.FileInputStream(source); java.io.FileOutputStream fos = new java.io.FileOutputStream(target)) {

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) != -1) {

                        fos.write(buffer, 0, bytesRead);
                    }
                }
                // Returns after the first complete copy.
                return true; // Erfolgreich

            } catch (Exception e) {

                LOGGER.warning("Versuch " + attempt + " fehlgeschlagen: " + e.getMessage());
                if (attempt < maxRetries) {

                    LOGGER.info("Warte " + retryDelay + "ms vor dem nächsten Versuch...");
                }
            }
        }
        return false; // Alle Versuche fehlgeschlagen
    }
    
    /**
     * Schliesst alle Datenbankverbindungen für ein zuverlässiges Backup.
     *
     * <p>Flow:</p>
     * <ol>
     * <li>H2-Verbindungen schliessen (inklusive zusätzlichem SHUTDOWN)</li>
     * <li>Warten auf vollständiges Schliessen (3 Sekunden)</li>
     * <li>Garbage Collection aufrufen (frees Streams)</li>
     * <li>.lock.db Datei löschen (entfernt alte Sperre)</li>
     * </ol>
     */
    private void closeDatabaseConnections() {

        try {
            // The order matters: connections are closed before the lock file is touched, because
            // H2 keeps its .lock.db while the database is open. The sleeps add up to at least 3000
            // + 1000 + 3000 + 2000 = 9000 ms, plus up to 2000 ms of lock-delete retries.
            LOGGER.info("Schliesse alle Datenbankverbindungen...");

            // 1. H2-spezifische Schliessung (schliesst Streams besser)
            closeH2Connections();

            // 2. Warten auf vollständiges Schliessen der Verbindungen
            waitForConnectionClose();

            // 3. Garbage Collection aufrufen (frees Streams)
            performGarbageCollection();

            // 4. Warte 3 Sekunden nach Garbage Collection, bevor .lock.db gelöscht wird
            // Dies gibt Windows Zeit, die Dateisperren freizugeben
            try {

                Thread.sleep(3000);
                LOGGER.info("3 Sekunden gewartet nach Garbage Collection für Freigabe der Dateisperren");
            } catch (InterruptedException e) {

                Thread.currentThread().interrupt();
                LOGGER.warning("Wartezeit nach Garbage Collection unterbrochen");
            }

            // 5. JETZT .lock.db Datei löschen (nur nachdem alles geschlossen ist)
            deleteLockFiles();

            // 6. Warte 2 Sekunden nach Lock-Datei-Löschung, bevor Backup startet
            try {

                Thread.sleep(2000);
                LOGGER.info("2 Sekunden gewartet nach Lock-Datei-Löschung");
            } catch (InterruptedException e) {

                Thread.currentThread().interrupt();
                LOGGER.warning("Wartezeit nach Lock-Datei-Löschung unterbrochen");
            }

            LOGGER.info("Alle Datenbankverbindungen geschlossen");
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Schliessen der Datenbankverbindungen: " + e.getMessage());
        }
    }
    
    /**
     * Schliesst H2-Datenbankverbindungen vollständig.
     *
     * <p>Führt closeAllConnections() aus und versucht zusätzlich ein SHUTDOWN,
     * um sicherzustellen, dass alle Streams geschlossen werden.</p>
     */
    private void closeH2Connections() {

        // 1. Schliesse alle DBManager-Verbindungen
        try {

            // Pooled connections are closed first, so the SHUTDOWN below runs on a fresh
            // connection of its own.
            core.DBManager.closeAllConnections();
            LOGGER.info("Alle DBManager-Verbindungen geschlossen");
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Schliessen der DBManager-Verbindungen: " + e.getMessage());
        }

        // 2. Zusätzliche H2-spezifische Schliessung: Führe SHUTDOWN aus, um Streams zu schliessen
        // WICHTIG: Dies geschieht NACH closeAllConnections(), damit die Verbindung bereits geschlossen ist
        // Wir erstellen eine neue Verbindung nur für den SHUTDOWN-Befehl
        try {

            // SHUTDOWN and lock-file deletion use the currently open path, not the configured
            // production path that the file copy uses.
            String dbPath = core.DatabasePathManager.getCurrentDatabasePath();
            LOGGER.info("Versuche zusätzlichen H2-SHUTDOWN für: " + dbPath);
            if (dbPath != null && !dbPath.trim().isEmpty()) {

                String h2Path = dbPath;
                if (h2Path.endsWith(".mv.db")) {

                    // Six characters is the length of ".mv.db". The H2 URL names the database
                    // without that suffix, so "D:/data/Kasse.mv.db" becomes "D:/data/Kasse".
                    h2Path = h2Path.substring(0, h2Path.length() - 6);
                }

                // Lade Verschlüsselungsschlüssel
                String encryptionKey = core.db.h2.H2DatabaseEncryption.loadH2EncryptionKey();
                // Without a key, no SHUTDOWN is attempted; the driver check and the later steps
                // still run.
                if (encryptionKey != null) {

                    String dbUser = Config.getDatabaseUser();
                    String dbPassword = Config.getDatabasePassword();
                    // For an encrypted H2 database, the password field holds the file password,
                    // one space, then the user password. The key must therefore come first. A
                    // wrong split makes the SHUTDOWN connection fail, and that is only logged
                    // below.
                    String combinedPassword = encryptionKey + " " + dbPassword;

                    // Erstelle verschlüsselte H2-URL für den SHUTDOWN
                    String shutdownUrl = core.db.h2.H2DatabaseEncryption.createEncryptedH2Url(h2Path, false);
                    LOGGER.info("Versuche SHUTDOWN mit URL: " + shutdownUrl);

                    // Versuche Verbindung zu öffnen und SHUTDOWN auszuführen
                    try (java.sql.Connection shutdownConn = java.sql.DriverManager.getConnection(
                            shutdownUrl,
                            dbUser,
                            combinedPassword)) {
                        // SHUTDOWN closes the database together with all its connections. An
                        // exception here is expected when the database is already closed.
                        shutdownConn.createStatement().execute("SHUTDOWN");
                        LOGGER.info("H2-Datenbank explizit heruntergefahren (SHUTDOWN-Befehl nach closeAllConnections)");
                    } catch (Exception e) {

                        // Ignoriere Fehler - kann normal sein, wenn Datenbank bereits geschlossen ist
                        LOGGER.warning("H2-SHUTDOWN nicht möglich (kann normal sein, wenn bereits geschlossen): " + e.getMessage());
                    }
                } else {

                    LOGGER.warning("Verschlüsselungsschlüssel nicht verfügbar für SHUTDOWN");
                }
            }
        } catch (Exception e) {

            LOGGER.warning("Fehler beim zusätzlichen H2-SHUTDOWN: " + e.getMessage());
        }

        // 3. Registrierte H2-Treiber prüfen (nur Protokollierung, keine Deregistrierung)
        try {

            // This loop only logs; no driver is deregistered.
            java.util.Enumeration<java.sql.Driver> drivers = java.sql.DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {

                try {

                    java.sql.Driver driver = drivers.nextElement();
                    if (driver.getClass().getName().contains("h2")) {
                        // Der Treiber selbst wird nicht geschlossen; closeAllConnections() reicht
                        LOGGER.info("H2 Treiber gefunden und wird geschlossen");
                    }
                } catch (Exception e) {

                    LOGGER.warning("Fehler beim Schliessen der Treiber: " + e.getMessage());
                }
            }
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Schliessen der Treiber: " + e.getMessage());
        }
    }
    
    /**
     * Wartet auf das vollständige Schliessen der Verbindungen.
     *
     * <p>Wartet 3 Sekunden, damit Windows Zeit hat, die Dateisperren freizugeben.
     * Dies ist wichtig für Shared-Network-Pfade, wo Dateisperren länger dauern koennen.</p>
     */
    private void waitForConnectionClose() {

        // Warte 3 Sekunden, damit Windows Zeit hat, die Dateisperren freizugeben
        // Dies ist besonders wichtig für Shared-Network-Pfade
        try {

            Thread.sleep(3000);
            LOGGER.info("3 Sekunden gewartet für das Schliessen der Verbindungen");
        } catch (InterruptedException e) {

            Thread.currentThread().interrupt();
            LOGGER.warning("Wartezeit beim Schliessen der Verbindungen unterbrochen");
        }
    }
    
    /**
     * Führt Garbage Collection aus, um Dateisperren freizugeben.
     *
     * <p>Dies ist besonders wichtig für Streams und Ressourcen, die noch nicht
     * vollständig freigegeben wurden.</p>
     */
    private void performGarbageCollection() {

        try {
            // System.gc only requests a collection. Two calls one second apart give unreferenced
            // streams that still hold file handles a better chance of being released.
            System.gc();
            LOGGER.info("Garbage Collection aufgerufen (1. Durchlauf)");
        } catch (Exception e) {

            LOGGER.warning("Fehler bei Garbage Collection: " + e.getMessage());
        }

        // Warte kurz nach erstem GC, dann nochmal
        try {

            Thread.sleep(1000);
        } catch (InterruptedException e) {

            Thread.currentThread().interrupt();
        }

        try {
            System.gc();
            LOGGER.info("Garbage Collection aufgerufen (2. Durchlauf)");
        } catch (Exception e) {

            LOGGER.warning("Fehler bei zweiter Garbage Collection: " + e.getMessage());
        }
    }
    
    /**
     * Loescht die H2 Lock-Datei der aktuell geöffneten Datenbank.
     *
     * <p><strong>NUR</strong> für die .lock.db Datei der aktuell geöffneten Datenbank.
     * Nutzt den Pfad aus DatabasePathManager, um sicherzustellen, dass nur
     * die Lock-Datei dieser Datenbank gelöscht wird.</p>
     * <p><strong>WICHTIG:</strong> Loescht NUR .lock.db Dateien - .trace.db und andere Dateien werden NICHT gelöscht.</p>
     * <p>Mit Retry-Mechanismus für hartnäckige Sperren.</p>
     */
    private void deleteLockFiles() {

        try {
            // Nutze den aktuellen Pfad aus DatabasePathManager
            String dbPath = core.DatabasePathManager.getCurrentDatabasePath();
            // Only a path ending in .mv.db yields a lock file name: "X.mv.db" becomes "X.lock.db".
            // Any other path skips deletion silently.
            if (dbPath != null && dbPath.endsWith(".mv.db")) {

                String lockFilePath = dbPath.substring(0, dbPath.length() - 6) + ".lock.db";
                File lockFile = new File(lockFilePath);

                if (lockFile.exists()) {

                    LOGGER.info("H2 .lock Datei gefunden, versuche zu löschen: " + lockFilePath);

                    // Versuche zu löschen mit Retry-Mechanismus
                    boolean deleted = false;
                    // Up to five deletes with 500 ms between them, so at most 2000 ms of waiting.
                    // A lock file that survives is logged, and the backup still goes on.
                    for (int attempt = 1; attempt <= MAX_LOCK_DELETE_RETRIES; attempt++) {

                        try {

                            if (lockFile.delete()) {

                                LOGGER.info("H2 .lock Datei erfolgreich gelöscht (Versuch " + attempt + ")");
                                deleted = true;
                                break;
                            }
                        } catch (Exception e) {

                            LOGGER.warning("Fehler beim Löschen der .lock Datei (Versuch " + attempt + "): " + e.getMessage());
                        }

                        if (attempt < MAX_LOCK_DELETE_RETRIES) {

                            // An interrupt here is caught by the outer catch and ends the
                            // remaining attempts.
                            Thread.sleep(LOCK_DELETE_RETRY_DELAY_MS); // Kurz warten vor nächstem Versuch
                        }
                    }

                    if (!deleted) {

                        LOGGER.warning("Konnte H2 .lock Datei nicht löschen: " + lockFilePath);
                    }
                    return;
                }
            }
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Löschen der H2 .lock Datei: " + e.getMessage());
        }
    }
    
    /**
     * Öffnet die Datenbankverbindungen nach dem Backup wieder.
     *
     * <p>Flow:</p>
     * <ol>
     * <li>Kurz warten (1 Sekunde)</li>
     * <li>DBManager.reopenConnections() aufrufen</li>
     * <li>Fehler nur protokollieren</li>
     * </ol>
     */
    private void reopenDatabaseConnections() {

        try {
            LOGGER.info("Öffne Datenbankverbindungen wieder...");

            // Warte kurz, damit alle Lock-Dateien bereinigt sind
            try {

                // A one-second pause before reopening. An interrupt only shortens it; reopening
                // still happens.
                Thread.sleep(1000);
            } catch (InterruptedException e) {

                Thread.currentThread().interrupt();
                LOGGER.warning("Wartezeit beim Wiederöffnen unterbrochen");
            }

            // Öffne DBManager-Verbindung wieder
            try {

                core.DBManager.reopenConnections();
                LOGGER.info("Datenbankverbindungen wieder geöffnet");
            } catch (Exception e) {

                LOGGER.warning("Fehler beim Wiederöffnen der DBManager-Verbindung: " + e.getMessage());
            }
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Wiederöffnen der Datenbankverbindungen: " + e.getMessage());
        }
    }
    
    
    /**
     * Generiert die automatische Backup-Bezeichnung basierend auf dem Backup-Typ.
     * 
     * @param backupType Backup-Typ (daily, weekly, monthly, manual, on_close)
     * @return Automatische Backup-Bezeichnung
     */
    private static String getBackupLabel(String backupType) {
        // Labels have minute precision. Two runs of the same type within one minute produce the
        // same file name, and the later copy replaces the earlier one. Example for daily:
        // "Täglich_dd.MM.yyyy_HH-mm".
        LocalDateTime now = LocalDateTime.now();
        String timeStr = now.format(DateTimeFormatter.ofPattern("HH-mm"));
        String dateStr = now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        
        // backupType must not be null. Unknown types get the generic "Backup_" prefix.
        switch (backupType.toLowerCase()) {
            case "daily":
                return "Täglich_" + dateStr + "_" + timeStr;
            case "weekly":
                return "Wöchentlich_" + dateStr + "_" + timeStr;
            case "monthly":
                return "Monatlich_" + dateStr + "_" + timeStr;
            case "manual":
                return "Manuell_" + dateStr + "_" + timeStr;
            case "on_close":
                return "BeimSchliessen_" + dateStr + "_" + timeStr;
            default:
                return "Backup_" + dateStr + "_" + timeStr;
        }
    }

    /**
     * Liefert die Dateinamen der produktiven .mv.db und der ZIP-Datei.
     * Optional fuer manuelle Backups ein vorgegebener Name (z. B. Jahresbackup).
     */
    private static String[] resolveProductionBackupMvDbAndZip(String backupType, String optionalManualMvDbFileName) {

        // A fixed name is used only for the type "manual"; any other type ignores it and falls
        // back to the timed label.
        if (optionalManualMvDbFileName != null && !optionalManualMvDbFileName.isBlank()
                && "manual".equalsIgnoreCase(backupType)) {

            // Directories in the given name are dropped, then invalid characters are replaced and
            // the suffix is added. Example: "Kasse_yyyy-MM-dd" gives "Kasse_yyyy-MM-dd.mv.db" and
            // "Kasse_yyyy-MM-dd.zip".
            String mv = Paths.get(optionalManualMvDbFileName.trim()).getFileName().toString();
            mv = sanitizeBackupFilenameOnly(mv);
            if (!mv.toLowerCase(Locale.ROOT).endsWith(".mv.db")) {

                mv = mv + ".mv.db";
            }
            String zip = mv.substring(0, mv.length() - ".mv.db".length()) + ".zip";
            return new String[] { mv, zip };
        }
        String label = getBackupLabel(backupType);
        return new String[] {
                "Produktionsdatenbank_" + label + ".mv.db",
                "Produktionsdatenbank_" + label + ".zip"
        };
    }

    private static String logStemFromMvDbFileName(String mvDbFileName) {

        if (mvDbFileName == null) {
            return "";
        }
        // Strips one trailing .mv.db in any letter case, and only at the very end. The result
        // names the log file as Backup_Log_<stem>.txt.
        return mvDbFileName.replaceFirst("(?i)\\.mv\\.db\\z", "");
    }
    
    /**
     * Sichert zusätzliche Datenbankdateien im gleichen Verzeichnis wie die Produktionsdatenbank.
     * Wird von allen Backup-Methoden verwendet.
     * 
     * @param backupDir Backup-Zielverzeichnis
     * @param backupType Backup-Typ für die Bezeichnung
     */
    private void backupAdditionalDatabaseFiles(Path backupDir, String backupType) {

        try {
            String dbPath = canonicalProductionDatabasePathForFileBackup();

            if (dbPath != null && !dbPath.isEmpty()) {

                // Uses the parent folder of the production file. A bare file name has no parent,
                // and then nothing is copied.
                File dbDirectory = new File(dbPath).getParentFile();
                if (dbDirectory != null && dbDirectory.exists() && dbDirectory.isDirectory()) {
                    
                    // Filtere nur H2-Datenbankdateien (.mv.db, .trace.db, .lock.db)
                    File[] dbFiles = dbDirectory.listFiles((dir, name) -> 
                            name.endsWith(".mv.db") || name.endsWith(".trace.db") || name.endsWith(".lock.db"));
                    
                    if (dbFiles != null) {
                        for (File dbFile : dbFiles) {
                            // Dateien mit "MainDatabase" oder "container" im Namen überspringen
                            if (!dbFile.getName().contains("MainDatabase") && !dbFile.getName().contains("container")) {
                                String backupLabel = getBackupLabel(backupType);
                                // Only .mv.db names get the label inserted: "Kunden.mv.db" becomes
                                // "Zusatz_Kunden_<label>.mv.db". "Kunden.trace.db" and
                                // "Kunden.lock.db" only get the prefix, so later runs on the same
                                // day overwrite them. Names containing MainDatabase or container
                                // (case-sensitive) are skipped; the production file itself is
                                // copied again here unless its name contains one of them.
                                String backupFileName = "Zusatz_" + dbFile.getName().replace(".mv.db", "_" + backupLabel + ".mv.db");
                                Path backupPath = backupDir.resolve(backupFileName);
                                
                                try {
                                    Files.copy(dbFile.toPath(), backupPath, StandardCopyOption.REPLACE_EXISTING);
                                    LOGGER.info("Zusätzliche Datenbankdatei gesichert: " + backupFileName);
                                } catch (Exception e) {
                                    LOGGER.warning("Fehler beim Sichern der zusätzlichen Datenbankdatei " + dbFile.getName() + ": " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warning("Fehler beim Sichern der zusätzlichen Datenbankdateien: " + e.getMessage());
        }
    }
    
    /**
     * Sichert die wichtigen Konfigurationsdateien aus dem Config-Verzeichnis.
     * Wird von allen Backup-Methoden verwendet.
     * 
     * @param backupDir Backup-Zielverzeichnis
     */
    private void backupConfigFiles(Path backupDir) {

        try {
            // Suche nach Config-Verzeichnis
            Path configDirPath = findConfigDirectory();

            if (configDirPath != null && Files.exists(configDirPath) && Files.isDirectory(configDirPath)) {
                // Erstelle config-Unterverzeichnis im Backup
                Path configBackupSubDir = backupDir.resolve("config");
                Files.createDirectories(configBackupSubDir);
                // Sichere alle Dateien rekursiv
                backupConfigFilesRecursive(configDirPath, configBackupSubDir, configDirPath);
            } else {

                LOGGER.warning("Config-Verzeichnis nicht gefunden: " + configDirPath);
            }
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Sichern der Konfigurationsdateien: " + e.getMessage());
        }
    }
    
    /**
     * Findet das Config-Verzeichnis.
     * Reihenfolge: DBPathHelper-Basispfad > ProgramData > user.dir.
     * Wird für Config-Backup-Operationen verwendet.
     * 
     * @return Path des Config-Verzeichnisses oder null, wenn nicht gefunden
     */
    private Path findConfigDirectory() {

        try {
            // 1. Prüfe DBPathHelper (für Server-Share/Shared/Lokal-Modus)
            String basePath = DBPathHelper.getBasePath();
            Path configPath = Paths.get(basePath, "config");
            if (Files.exists(configPath) && Files.isDirectory(configPath)) {

                return configPath;
            }

            // 2. Fallback: %ProgramData%\Cidaris\config
            String programData = System.getenv("ProgramData");
            if (programData != null && !programData.isEmpty()) {

                Path programDataPath = Paths.get(programData, "Cidaris", "config");
                if (Files.exists(programDataPath) && Files.isDirectory(programDataPath)) {

                    return programDataPath;
                }
            }

            // 3. Fallback: user.dir
            String userDir = System.getProperty("user.dir");
            if (userDir == null || userDir.isEmpty()) {

                return null;
            }
            Path userDirPath = Paths.get(userDir, "config");
            if (Files.exists(userDirPath) && Files.isDirectory(userDirPath)) {

                return userDirPath;
            }
            return null;
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Finden des Config-Verzeichnisses: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Sichert Config-Dateien rekursiv auf allen Ebenen.
     * Wird von backupConfigFiles() verwendet.
     * 
     * @param sourceDir Quellverzeichnis (config-Verzeichnis)
     * @param targetDir Zielverzeichnis (config-Unterverzeichnis im Backup)
     * @param baseDir Basis-Verzeichnis für relative Pfad-Berechnung
     */
    private void backupConfigFilesRecursive(Path sourceDir, Path targetDir, Path baseDir) {

        try {
            if (!Files.exists(sourceDir) || !Files.isDirectory(sourceDir)) {

                return;
            }

            List<String> gesicherteDateien = new ArrayList<>(); // Sammle alle gesicherten Dateien
            List<String> fehlgeschlageneDateien = new ArrayList<>(); // Sammle fehlgeschlagene Dateien

            // Walks all depths. The lists are filled from a sequential stream, so plain ArrayLists
            // are enough.
            try (Stream<Path> stream = Files.walk(sourceDir)) {
                stream
                    .filter(Files::isRegularFile)
                    .forEach(sourceFile -> {
                        try {
                            // The lower-case name makes all suffix tests case-insensitive.
                            String fileName = sourceFile.getFileName().toString().toLowerCase();

                            // Berechne relativen Pfad für relativePathStr (wird für Filter benötigt)
                            Path relativePath = baseDir.relativize(sourceFile);
                            // A lower-case path with forward slashes, so the license/ test matches
                            // on every platform and in any letter case.
                            String relativePathStr = relativePath.toString().toLowerCase().replace("\\", "/");

                            // EXPLIZITER AUSSCHLUSS: license/-Verzeichnis
                            // Prüfe, ob die Datei im license/-Verzeichnis liegt
                            if (relativePathStr.startsWith("license/")) {

                                // Verzeichnis license/ wird komplett ignoriert und NICHT gesichert
                                return;
                            }

                            // EXPLIZITER AUSSCHLUSS: master.key wird NICHT gesichert
                            if (fileName.equals("master.key")) {

                                // Sicherheitscheck: master.key darf nie gesichert werden
                                return;
                            }

                            // Prüfe, ob die Datei gesichert werden soll
                            boolean shouldBackup = false;

                            // Sichere .properties, .txt, .key, .licensekey Dateien
                            if (fileName.endsWith(".properties") || fileName.endsWith(".txt") || fileName.endsWith(".key") || fileName.endsWith(".licensekey")) {

                                shouldBackup = true;
                            }
                            // Schliesse temporäre, Backup- und Lock-Dateien aus
                            if (fileName.endsWith(".bak") || fileName.endsWith(".tmp") || fileName.endsWith(".lock") || fileName.startsWith("~")) {

                                // Exclusions are checked after the inclusion, so they win; a name
                                // like "~notes.txt" is skipped.
                                shouldBackup = false;
                            }

                            if (shouldBackup) {
                                Path targetFile = targetDir.resolve(relativePath);

                                // Erstelle Zielverzeichnis, falls nicht vorhanden
                                Files.createDirectories(targetFile.getParent());

                                // Kopiere Datei
                                Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
                                // Sub-folders are recreated under config/, and a rerun on the same
                                // day overwrites the earlier copies.
                                gesicherteDateien.add(relativePath.toString()); // Relativen Pfad für bessere Lesbarkeit
                            }
                        } catch (Exception e) {

                            String relativePath = baseDir.relativize(sourceFile).toString();
                            fehlgeschlageneDateien.add(relativePath);
                            LOGGER.warning("Fehler beim Sichern der Datei " + sourceFile + ": " + e.getMessage());
                        }
                    });
            }

            // Logge alle gesicherten Dateien zusammengefasst
            if (!gesicherteDateien.isEmpty()) {

                if (gesicherteDateien.size() == 1) {

                    LOGGER.info("Konfigurationsdatei gesichert: " + gesicherteDateien.get(0));
                } else {

                    LOGGER.info(gesicherteDateien.size() + " Konfigurationsdateien erfolgreich gesichert: " + String.join(", ", gesicherteDateien));
                }
            }

            // Logge fehlgeschlagene Dateien zusammengefasst
            if (!fehlgeschlageneDateien.isEmpty()) {

                if (fehlgeschlageneDateien.size() == 1) {

                    LOGGER.warning("Fehler beim Sichern der Datei: " + fehlgeschlageneDateien.get(0));
                } else {

                    LOGGER.warning(fehlgeschlageneDateien.size() + " Dateien konnten nicht gesichert werden: " + String.join(", ", fehlgeschlageneDateien));
                }
            }
        } catch (Exception e) {

            LOGGER.warning("Fehler bei rekursiver Config-Sicherung: " + e.getMessage());
        }
    }
    
    
    /**
     * Erzeugt einen SHA-256-Hash (Hex) für eine Datei.
     */
    private String computeSha256Hex(Path file) {

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream is = Files.newInputStream(file)) {

                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {

                    digest.update(buffer, 0, read);
                }
            }

            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder(64);
            for (byte b : hash) {

                // Two lower-case hex digits per byte, so 32 bytes give 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {

            LOGGER.warning("SHA-256-Berechnung fehlgeschlagen für " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Erstellt ein Backup-Log mit Informationen über das Backup und Prüfsummen.
     * 
     * @param backupDir Backup-Verzeichnis
     * @param timestamp Zeitstempel
     * @param backupType Backup-Typ
     * @param backupLabel Bezeichnung
     * @throws IOException wenn die Log-Datei nicht erstellt oder beschrieben werden kann
     */
    private void createBackupLog(String backupDir, String timestamp, String backupType, String backupLabel) throws IOException {

        Path backupDirPath = Paths.get(backupDir);
        // FileWriter truncates the file, so a second run with the same stem on the same day
        // replaces the earlier log.
        Path logFile = backupDirPath.resolve("Backup_Log_" + backupLabel + ".txt");

        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile.toFile()))) {

            writer.println("=== BACKUP-LOG ===");
            writer.println("Datum: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")));
            writer.println("Typ: " + backupType);
            writer.println("Bezeichnung: " + backupLabel);
            writer.println("Verzeichnis: " + backupDir);
            writer.println("Status: Erfolgreich");
            writer.println("");
            writer.println("--- Prüfsummen (SHA-256) ---");

            if (Files.exists(backupDirPath)) {

                // Hashes every .mv.db and .zip in the date folder, including earlier runs of the
                // same day and the Zusatz_ copies, sorted by path. A file that cannot be read gets
                // no line and is then not checked by verifyBackupIntegrity.
                Files.list(backupDirPath)
                        .filter(p -> {
                            String name = p.getFileName().toString().toLowerCase();
                            return name.endsWith(".mv.db") || name.endsWith(".zip");
                        })
                        .sorted()
                        .forEach(p -> {
                            String hash = computeSha256Hex(p);
                            if (hash != null) {

                                // This "name: hash" format is what parseHashFromLog splits on.
                                writer.println(p.getFileName() + ": " + hash);
                                LOGGER.info("SHA-256 für " + p.getFileName() + " berechnet");
                            }
                        });
            }

            writer.println("============================");
        }

        LOGGER.info("Backup-Log mit Prüfsummen erstellt: " + logFile);
    }
    
    /**
     * Prüft die Integrität einer Backup-Datei gegen die im Backup-Log gespeicherte Prüfsumme.
     * Geprüft wird nur, wenn ein Backup-Log mit Prüfsumme für die Datei vorhanden ist.
     *
     * @param backupFile Pfad zur Backup-Datei (.mv.db oder .zip)
     * @return true wenn die Prüfsumme übereinstimmt oder keine Prüfsumme hinterlegt ist,
     *         false wenn die Datei fehlt oder die Prüfsumme abweicht
     */
    public boolean verifyBackupIntegrity(Path backupFile) {

        // A missing or non-regular file fails; the log lookup only happens for an existing file.
        if (backupFile == null || !Files.exists(backupFile) || !Files.isRegularFile(backupFile)) {

            return false;
        }

        Path backupDir = backupFile.getParent();
        if (backupDir == null) {

            return false;
        }

        String fileName = backupFile.getFileName().toString();

        try {
            // Suche nach passendem Backup_Log
            List<Path> logFiles = Files.list(backupDir)
                    .filter(p -> p.getFileName().toString().startsWith("Backup_Log_")
                            && p.getFileName().toString().endsWith(".txt"))
                    .collect(Collectors.toList());

            // The first log, in the order Files.list returns, that has an entry for this file
            // decides. Several logs in one folder can list the same file, so an older entry may be
            // the one compared.
            for (Path logFile : logFiles) {

                String expectedHash = parseHashFromLog(logFile, fileName);
                if (expectedHash != null) {

                    // Prüfsumme vorhanden: aktuelle Prüfsumme berechnen und vergleichen
                    String actualHash = computeSha256Hex(backupFile);
                    if (actualHash == null) {

                        return false;
                    }

                    boolean ok = expectedHash.equalsIgnoreCase(actualHash);
                    if (!ok) {

                        LOGGER.warning("Backup-Integritätsprüfung fehlgeschlagen: " + fileName + " – Prüfsumme weicht ab");
                    }
                    return ok;
                }
            }

            // Keine Prüfsumme im Backup_Log → Prüfung wird übersprungen
            LOGGER.info("Kein Backup-Log mit Prüfsumme für " + fileName + " gefunden – Überspringe Prüfung");
            // No hash found counts as success, so a file without a log entry passes.
            return true;

        } catch (IOException e) {

            LOGGER.warning("Fehler bei Backup-Integritätsprüfung: " + e.getMessage());
            return false;
        }
    }

    /**
     * Parst die erwartete Prüfsumme für eine Datei aus dem Backup-Log.
     *
     * @param logFile Backup_Log-Datei
     * @param fileName Name der Datei, deren Prüfsumme gesucht wird
     * @return SHA-256-Hash als Hex-String oder null, wenn nicht gefunden
     */
    private String parseHashFromLog(Path logFile, String fileName) throws IOException {

        boolean inHashSection = false;
        List<String> lines = Files.readAllLines(logFile);

        for (String line : lines) {

            // The section starts after the checksum heading and ends at the closing line of '='
            // signs that createBackupLog writes.
            if (line.contains("--- Prüfsummen")) {

                inHashSection = true;
                continue;
            }
            if (inHashSection) {

                if (line.contains("====")) {

                    break;
                }
                // Format: "dateiname.mv.db: abcd1234..."
                int colon = line.indexOf(": ");
                // Splits at the first ": ", so the name part must not contain that sequence. Names
                // are compared exactly, including letter case.
                if (colon > 0) {

                    String name = line.substring(0, colon).trim();
                    if (name.equals(fileName)) {

                        return line.substring(colon + 2).trim();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Aufbewahrungstage für die vom Programm erstellten Sicherungen (lokales Verzeichnis, SQL-Dump-Ordner usw.).
     * Wert aus der Konfiguration, begrenzt auf 1 bis {@value #BACKUP_RETENTION_OPERATIONAL_MAX_DAYS} Tage.
     */
    public static int getEffectiveOperationalBackupRetentionDays() {

        try {
            String raw = Config.get("backup.retention.days",
                    String.valueOf(BACKUP_RETENTION_OPERATIONAL_DEFAULT_DAYS));
            int parsed = Integer.parseInt(raw.trim());
            // Clamps to 1..180: "0" gives 1, "365" gives 180, and a non-number gives the default
            // of 180.
            return Math.max(1, Math.min(BACKUP_RETENTION_OPERATIONAL_MAX_DAYS, parsed));
        } catch (NumberFormatException ex) {

            return BACKUP_RETENTION_OPERATIONAL_DEFAULT_DAYS;
        }
    }

    /**
     * Bereinigt alte Backups (die älter als die konfigurierte Aufbewahrungsdauer sind).
     */
    private void cleanupOldBackups() {

        try {
            int retention = getEffectiveOperationalBackupRetentionDays();
            Path backupPath = Paths.get(getBackupBasePath());
            if (!Files.exists(backupPath)) {

                return;
            }

            // With 180 days, a folder dated exactly 180 days ago is kept and anything older is
            // deleted. The folder name decides, not the file times.
            LocalDate cutoffDate = LocalDate.now().minusDays(retention);

            // Only direct children named yyyy-MM-dd are considered; other folders under the base
            // path are never deleted.
            Files.walk(backupPath, 1)
                    .filter(Files::isDirectory)
                    .filter(path -> !path.equals(backupPath))
                    .forEach(path -> {
                        try {
                            String dirName = path.getFileName().toString();
                            if (dirName.matches("\\d{4}-\\d{2}-\\d{2}")) {
                                LocalDate backupDate = LocalDate.parse(dirName);
                                if (backupDate.isBefore(cutoffDate)) {

                                    // Lösche altes Backup
                                    deleteDirectoryRecursively(path);
                                    LOGGER.info("Altes Backup gelöscht: " + dirName);
                                }
                            }
                        } catch (Exception e) {

                            LOGGER.warning("Fehler beim Bereinigen des Backups " + path + ": " + e.getMessage());
                        }
                    });
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Bereinigen alter Backups: " + e.getMessage());
        }
    }
    
    /**
     * Löscht ein Verzeichnis rekursiv.
     *
     * @param path Pfad zum Verzeichnis
     * @throws IOException wenn das Löschen fehlschlägt
     */
    private void deleteDirectoryRecursively(Path path) throws IOException {

        // Reverse path order puts every child before its parent, because a child's path extends
        // its parent's. Folders are thus emptied before they are removed. A failed delete is
        // logged and the rest continue.
        Files.walk(path)
                .sorted((a, b) -> b.compareTo(a)) // Reverse order (delete files before directories)
                .forEach(p -> {
                    try {
                        Files.delete(p);
                    } catch (IOException e) {

                        LOGGER.warning("Fehler beim Löschen von " + p + ": " + e.getMessage());
                    }
                });
    }
    
    /**
     * Aktualisiert die Backup-Frequenz.
     *
     * @param newFrequency neue Frequenz (daily, weekly, monthly, on_close)
     */
    public void updateBackupSchedule(String newFrequency) {

        // The frequency is stored as given. The check and overdue logic lower-case it and treat
        // unknown values as daily.
        Config.setValue("backup.frequency", newFrequency);
        Config.saveProperties();
        // Setze letzten Backup-Zeitpunkt zurück, damit das Backup sofort wieder geprüft wird
        Config.setValue("backup.last.backup", null);
        Config.saveProperties();
        LOGGER.info("Backup-Frequenz geändert auf: " + newFrequency);
    }
    
    /**
     * Setzt die Anzahl der Aufbewahrungstage für alte Backups.
     *
     * @param days Anzahl der Tage (wird auf {@value #BACKUP_RETENTION_OPERATIONAL_MAX_DAYS} begrenzt)
     */
    public void setRetentionDays(int days) {

        // The same 1..180 clamp as when reading the value.
        int clamped = Math.max(1, Math.min(BACKUP_RETENTION_OPERATIONAL_MAX_DAYS, days));
        Config.setValue("backup.retention.days", String.valueOf(clamped));
        Config.saveProperties();
    }
    
    /**
     * Setzt einen benutzerdefinierten Pfad fuer Backups.
     *
     * @param newPath neuer Backup-Basispfad oder null fuer Standardpfad
     */
    public void setBackupBasePath(String newPath) {

        if (newPath != null && !newPath.trim().isEmpty()) {

            Config.setValue("backup.base.path", newPath.trim());
        } else {

            Config.setValue("backup.base.path", null);
        }
        Config.saveProperties();
        try {

            Files.createDirectories(Paths.get(getBackupBasePath()));
        } catch (IOException e) {

            LOGGER.warning("Backup-Verzeichnis nach Pfadänderung konnte nicht angelegt werden: " + e.getMessage());
        }
    }
    
    /**
     * Liefert den aktuellen Backup-Status.
     *
     * @return Status-String
     */
    public String getBackupStatus() {

        // Server database without dump: the status text comes from Config.
        if (Config.isServerDatabase() && !isServerDbSqlDumpBackupAllowed()) {

            return Config.getServerDatabaseBackupStatusMessage();
        }
        // Client mode with a local file database shows only a notice.
        if (Config.isClientMode() && !Config.isServerDatabase()) {

            return "Client-Modus: Backups werden ausschliesslich am Server-PC erstellt.";
        }
        String frequency = Config.get("backup.frequency", "daily");
        LocalDateTime lastBackup = getLastBackupTime();
        String retentionDays = String.valueOf(getEffectiveOperationalBackupRetentionDays());
        String currentPath = getBackupBasePath();
        String lastBackupStr;
        String lastBackupDateStr = "";
        if (lastBackup != null) {

            // Zero whole days shows "Heute" even for a backup made yesterday evening.
            long daysSinceLastBackup = ChronoUnit.DAYS.between(lastBackup, LocalDateTime.now());
            if (daysSinceLastBackup == 0) {

                lastBackupStr = "Heute";
            } else if (daysSinceLastBackup == 1) {

                lastBackupStr = "Gestern";
            } else {

                lastBackupStr = "Vor " + daysSinceLastBackup + " Tagen";
            }
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
            lastBackupDateStr = " (" + lastBackup.format(formatter) + ")";
        } else {

            lastBackupStr = "Nie";
        }
        return String.format("Backup-Frequenz: %s | Letztes Backup: %s%s | Aufbewahrung: %s Tage | Pfad: %s%s%s",
                frequency, lastBackupStr, lastBackupDateStr, retentionDays, currentPath,
                isServerDbSqlDumpBackupAllowed() ? " | SQL-Dump" : "",
                BackupSettings.isOnlineCopyEnabled()
                        ? " | Online: " + OnlineBackupCopyService.getNormalizedOnlinePath()
                        : "");
    }
    
    /**
     * Liefert das Datum des letzten Backups als String.
     *
     * @return Datum als dd.MM.yyyy oder "Nie"
     */
    public String getLastBackupDateString() {

        LocalDateTime lastBackup = getLastBackupTime();
        if (lastBackup != null) {

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
            return lastBackup.format(formatter);
        }
        return "Nie";
    }
    
    /**
     * Überprüft, ob ein Backup überfällig ist.
     *
     * @return true, wenn ein Backup überfällig ist
     */
    public boolean isBackupOverdue() {

        if (!isOperationalBackupAllowed()) {

            return false;
        }
        String frequency = Config.get("backup.frequency", "daily");
        LocalDateTime lastBackup = getLastBackupTime();
        if (lastBackup == null) {

            return true; // Niemals gesichert
        }

        long daysSinceLastBackup = ChronoUnit.DAYS.between(lastBackup, LocalDateTime.now());

        switch (frequency.toLowerCase()) {
            case "daily":
                return daysSinceLastBackup >= 1;
            case "weekly":
                return daysSinceLastBackup >= 7;
            case "monthly":
                return daysSinceLastBackup >= 30;
            case "on_close":

                return false;
            default:
                return daysSinceLastBackup >= 1;
        }
    }
    
    /**
     * Fährt den Backup-Scheduler herunter.
     */
    public void shutdown() {

        if (scheduler != null && !scheduler.isShutdown()) {

            LOGGER.info("BackupManager wird heruntergefahren...");
            scheduler.shutdown();
            try {

                // Five seconds for a running backup to end, then interruption and two more
                // seconds.
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {

                    LOGGER.warning("BackupManager Scheduler konnte nicht geordnet beendet werden, erzwinge Beendigung");
                    scheduler.shutdownNow();
                    // Warte kurz nach shutdownNow(), um sicherzustellen, dass alle Tasks abgebrochen wurden
                    if (!scheduler.awaitTermination(2, TimeUnit.SECONDS)) {

                        LOGGER.warning("BackupManager Scheduler konnte auch nach shutdownNow() nicht vollständig beendet werden");
                    }
                }
                LOGGER.info("BackupManager wurde heruntergefahren");
            } catch (InterruptedException e) {

                LOGGER.warning("Unterbrechung beim Herunterfahren des BackupManagers");
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        } else {

            LOGGER.fine("BackupManager ist bereits heruntergefahren oder Scheduler ist null");
        }
    }

    /**
     * Erstellt ein Backup einer Datei, wenn das Backup zu alt oder nicht vorhanden ist.
     *
     * @param sourcePath Pfad zur Quelldatei
     * @param backupFileName Name der Backup-Datei
     * @return true, wenn das Backup erstellt wurde
     */
    public static boolean createBackupIfNeeded(Path sourcePath, String backupFileName) {

        try {

            // sourcePath needs a parent directory. For a bare file name getParent returns null,
            // and the resulting exception is not an IOException, so it propagates to the caller.
            Path backupPath = sourcePath.getParent().resolve(backupFileName);

            // Pruefe, ob Backup bereits existiert und aktuell ist
            if (Files.exists(backupPath) && Files.getLastModifiedTime(sourcePath).compareTo(Files.getLastModifiedTime(backupPath)) <= 0) {

                // Skips when the backup's modification time is the same as or newer than the
                // source's.
                return false; // Backup ist bereits aktuell
            }

            // Erstelle Backup
            Files.copy(sourcePath, backupPath, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.info("Backup erstellt: " + backupPath);
            return true;
        } catch (IOException e) {

            LOGGER.warning("Fehler beim Erstellen des Backups für " + sourcePath + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Erstellt ein Backup einer Datei (unabhängig vom Alter).
     *
     * @param sourcePath Pfad zur Quelldatei
     * @param backupFileName Name der Backup-Datei
     * @return true, wenn das Backup erstellt wurde
     */
    public static boolean createBackup(Path sourcePath, String backupFileName) {

        try {

            Path backupPath = sourcePath.getParent().resolve(backupFileName);

            // Erstelle Backup (überschreibt bestehendes)
            Files.copy(sourcePath, backupPath, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.info("Backup erstellt: " + backupPath);
            return true;
        } catch (IOException e) {

            LOGGER.warning("Fehler beim Erstellen des Backups für " + sourcePath + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Prüft, ob ein Backup existiert.
     *
     * @param sourcePath Pfad zur Quelldatei
     * @param backupFileName Name der Backup-Datei
     * @return true, wenn das Backup existiert
     */
    public static boolean backupExists(Path sourcePath, String backupFileName) {

        // The same parent requirement as in createBackupIfNeeded.
        Path backupPath = sourcePath.getParent().resolve(backupFileName);
        return Files.exists(backupPath);
    }
    
    /**
     * Führt ein Backup mit der alternativen Methode (NIO) durch.
     *
     * @param backupType Backup-Typ (daily, weekly, monthly, manual, on_close)
     * @return true, wenn das Backup erfolgreich war
     */
    private boolean performAlternativeBackup(String backupType) {

        return performAlternativeBackup(backupType, null);
    }

    private boolean performAlternativeBackup(String backupType, String optionalManualMvDbFileName) {

        try {
            LOGGER.info("Versuche Backup mit alternativer Methode...");

            // NIO-Methode verwenden
            return performNIOBackup(backupType, optionalManualMvDbFileName);
        } catch (Exception e) {

            LOGGER.warning("Fehler bei alternativer Backup-Methode: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Führt ein Backup mit Java NIO durch (Methode C - robuster Fallback).
     *
     * @param backupType Backup-Typ (daily, weekly, monthly, manual, on_close)
     * @return true, wenn das Backup erfolgreich war
     */
    private boolean performNIOBackup(String backupType, String optionalManualMvDbFileName) {

        try {
            LOGGER.info("Starte NIO-Backup...");

            // Erstelle Zieldatei-Pfad
            String backupDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            Path backupDir = Paths.get(getBackupBasePath(), backupDate);
            LOGGER.info("NIO-Backup-Ziel (konfiguriertes Backup-Verzeichnis): " + getBackupBasePath() + " → " + backupDir);

            Files.createDirectories(backupDir);

            // This stays true when no database file is found, so such a run still succeeds. Only a
            // failed copy of an existing file turns it false.
            boolean overallSuccess = true;

            String[] mvZip = resolveProductionBackupMvDbAndZip(backupType, optionalManualMvDbFileName);
            String mvDbFileName = mvZip[0];
            String logStem = logStemFromMvDbFileName(mvDbFileName);

            // Sichere Produktionsdatenbank mit NIO
            String MainDatabaseDbPath = canonicalProductionDatabasePathForFileBackup();

            if (MainDatabaseDbPath != null && !MainDatabaseDbPath.isEmpty()) {

                File MainDatabaseDb = new File(MainDatabaseDbPath);

                if (MainDatabaseDb.exists()) {

                    // Written straight into the date folder, even on a network path.
                    Path backupPath = backupDir.resolve(mvDbFileName);
                    LOGGER.info("Sichere Produktionsdatenbank mit NIO: " + MainDatabaseDb.getAbsolutePath() + " -> " + backupPath);

                    // COPY_ATTRIBUTES carries the source's last-modified time over to the copy. To
                    // findLatestBackup, which ranks by lastModified, this backup therefore looks
                    // as old as the database file it came from.
                    if (!performNIOFileCopy(MainDatabaseDb.toPath(), backupPath)) {

                        overallSuccess = false;
                        LOGGER.warning("NIO-Backup der Produktionsdatenbank fehlgeschlagen");
                    } else {

                        LOGGER.info("Produktionsdatenbank erfolgreich mit NIO gesichert");
                    }
                }
            }

            // Sichere zusätzliche Datenbankdateien (falls vorhanden)
            backupAdditionalDatabaseFiles(backupDir, backupType);

            // Sichere Konfigurationsdateien
            backupConfigFiles(backupDir);

            // Erstelle Backup-Log
            createBackupLog(backupDir.toString(),
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")),
                    backupType, logStem);

            // Bereinige alte Backups
            cleanupOldBackups();

            if (overallSuccess) {

                LOGGER.info("NIO-Backup erfolgreich abgeschlossen");
            }

            // Extra files, config files, the log and the retention cleanup have run even when the
            // database copy failed and this returns false.
            return overallSuccess;

        } catch (Exception e) {

            LOGGER.warning("Fehler beim NIO-Backup: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Führt eine NIO-Dateikopie durch (Fallback für NIO-Backup).
     *
     * @param source Quelle-Pfad
     * @param target Zielpfad
     * @return true, wenn die Kopie erfolgreich war
     */
    private boolean performNIOFileCopy(Path source, Path target) {

        try {
            // Verwende NIO für zuverlässigere Kopie
            Files.copy(source, target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            return true;
        } catch (Exception e) {

            LOGGER.warning("NIO-Kopie fehlgeschlagen: " + e.getMessage());

            // Fallback: Verwende robuste Kopie-Methoden
            try {

                // The FileChannel copy is reached only when Files.copy threw. It catches its own
                // errors, so its false is returned directly.
                return copyFileWithFileChannel(source.toFile(), target.toFile());
            } catch (Exception e2) {

                LOGGER.warning("FileChannel-Fallback fehlgeschlagen: " + e2.getMessage());

                // Letzter Fallback: Stream-Kopie mit Retry
                try {

                    return copyFileWithRetry(source.toFile(), target.toFile());
                } catch (Exception e3) {

                    LOGGER.warning("Stream-Copy-Fallback fehlgeschlagen: " + e3.getMessage());
                    return false;
                }
            }
        }
    }
    
    /**
     * Zeigt eine Erfolgsmeldung nach einem erfolgreichen Backup.
     */
    private void showBackupSuccessMessage() {

        try {

            // Dialogs are shown on the event dispatch thread. The backup path in the message is
            // read when the dialog is built, not when the backup ran.
            SwingUtilities.invokeLater(() -> {
                StringBuilder msg = new StringBuilder();
                msg.append("Backup erfolgreich erstellt!\n\n");
                msg.append("Lokal: ").append(getBackupBasePath());
                if (BackupSettings.isOnlineCopyEnabled()) {

                    String online = OnlineBackupCopyService.getNormalizedOnlinePath();
                    if (!online.isBlank()) {

                        msg.append("\nOnline-Verzeichnis: ").append(online);
                    }
                }
                JOptionPane.showMessageDialog(null, msg.toString(), "Backup erfolgreich",
                        JOptionPane.INFORMATION_MESSAGE);
            });
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Anzeigen der Erfolgsmeldung: " + e.getMessage());
        }
    }

    private void showMariaDbBackupHintDialog() {

        try {

            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                    Config.getServerDatabaseBackupUnavailableDialogMessage(),
                    "Backup über Cidaris nicht verfügbar",
                    JOptionPane.INFORMATION_MESSAGE));
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Anzeigen des MariaDB-Backup-Hinweises: " + e.getMessage());
        }
    }

    /**
     * Zeigt eine Fehlermeldung nach einem fehlgeschlagenen Backup.
     *
     * @param message Fehlermeldung
     */
    private void showBackupErrorMessage(String message) {

        try {

            SwingUtilities.invokeLater(()
                    -> JOptionPane
                    .showMessageDialog(null,
                            "Backup fehlgeschlagen!\n\n" + message + "\n\n"
                            + "Bitte versuchen Sie es erneut oder starten Sie die Anwendung neu.",
                            "Backup fehlgeschlagen", JOptionPane.ERROR_MESSAGE));
        } catch (Exception e) {

            LOGGER.warning("Fehler beim Anzeigen der Fehlermeldung: " + e.getMessage());
        }
    }
    
    /**
     * Erstellt ein automatisches Backup der Datenbank.
     *
     * @param dbPath Pfad zur Datenbankdatei
     * @return true, falls Backup erfolgreich erstellt wurde
     */
    public boolean createAutomaticBackup(String dbPath) {

        try {
            // Refused in client mode and with a server database.
            if (!isBackupExecutionAllowed()) {

                return false;
            }
            if (dbPath == null || dbPath.trim().isEmpty()) {

                return false;
            }

            // Erstelle Backup-Pfad
            String backupDate
                    = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            Path backupDir = Paths.get(getBackupBasePath(), backupDate);
            Files.createDirectories(backupDir);

            // Erstelle Backup-Dateinamen
            String dbFileName = new File(dbPath).getName();
            // The timestamp suffix gives every call its own file, e.g.
            // "Kasse.mv.db.backup.<millis>". The cleanup after the copy keeps only the newest five
            // files in this date folder whose names contain .backup, .bak or .old.
            String backupFileName
                    = dbFileName + ".backup." + System.currentTimeMillis();
            Path backupPath = backupDir.resolve(backupFileName);

            // Kopiere Datenbankdatei
            File dbFile = new File(dbPath);
            if (!dbFile.exists()) {

                return false;
            }

            Files.copy(dbFile.toPath(), backupPath,
                    StandardCopyOption.REPLACE_EXISTING);

            LOGGER.info("Automatisches Backup erstellt: " + backupPath);

            // Bereinige alte Backups
            cleanupOldBackups(backupDir.toString());

            return true;

        } catch (Exception e) {

            LOGGER.warning("Fehler beim Erstellen des automatischen Backups: "
                    + e.getMessage());
            return false;
        }
    }
    
    /**
     * Erstellt ein Backup einer Konfigurationsdatei.
     *
     * @param configFile Konfigurationsdatei
     * @return true, falls Backup erfolgreich erstellt wurde
     */
    public boolean backupConfigFile(File configFile) {

        try {
            if (!isLocalConfigBackupAllowed()) {

                return false;
            }
            if (configFile == null || !configFile.exists()) {

                return false;
            }

            // Erstelle Backup-Pfad
            String backupDate
                    = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            Path backupDir = Paths.get(getBackupBasePath(), backupDate);
            Files.createDirectories(backupDir);

            // Erstelle Backup-Dateinamen
            String configFileName = configFile.getName();
            // Same-named files from the same day overwrite each other.
            Path backupPath = backupDir.resolve(configFileName);

            // Kopiere Konfigurationsdatei
            Files.copy(configFile.toPath(), backupPath,
                    StandardCopyOption.REPLACE_EXISTING);

            LOGGER.info("Konfigurations-Backup erstellt: " + backupPath);
            return true;

        } catch (Exception e) {

            LOGGER.warning("Fehler beim Erstellen des Config-Backups: "
                    + e.getMessage());
            return false;
        }
    }
    
    /**
     * Erstellt ein Datenbank-Backup für die Migration.
     * Schließt zuerst alle Datenbankverbindungen und erstellt dann das Backup.
     *
     * @param dbPath Pfad zur Datenbankdatei
     * @param label Bezeichnung für das Backup
     * @return Pfad zum Backup oder null bei Fehler
     */
    public String backupDatabaseForMigration(String dbPath, String label) {

        return backupDatabaseForMigration(dbPath, label, true);
    }
    
    /**
     * Erstellt ein Datenbank-Backup für die Migration.
     *
     * @param dbPath Pfad zur Datenbankdatei
     * @param label Label für das Backup
     * @param reopenConnections true, wenn die Datenbankverbindungen nach dem Backup wieder geöffnet werden sollen
     * @return Pfad zum Backup oder null bei Fehler
     */
    public String backupDatabaseForMigration(String dbPath, String label, boolean reopenConnections) {

        boolean connectionsClosed = false;
        try {
            // Returns null without touching connections when file backups are not allowed or the
            // path is blank.
            if (!isBackupExecutionAllowed()) {

                return null;
            }
            if (dbPath == null || dbPath.trim().isEmpty()) {

                return null;
            }

            // Schließe alle Datenbankverbindungen vor dem Backup
            LOGGER.info("Schliesse Datenbankverbindungen für Migration-Backup...");
            try {

                // closeDatabaseConnections already waits about nine seconds, and three more follow
                // here. It catches its own errors, so connectionsClosed is set even if closing
                // failed.
                closeDatabaseConnections();
                connectionsClosed = true;

                // Warte 3 Sekunden nach dem Schließen der Verbindungen
                Thread.sleep(3000);
                LOGGER.info("3 Sekunden gewartet für vollständige Verbindungsunterbrechung");
            } catch (Exception e) {

                LOGGER.warning("Fehler beim Schliessen der Datenbankverbindungen: " + e.getMessage());
                // Fortfahren, auch wenn das Schließen fehlschlägt
            }

            String backupDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            Path backupDirPath = Paths.get(getBackupBasePath(), backupDate);

            Files.createDirectories(backupDirPath);

            File backupDir = backupDirPath.toFile();

            // Erstelle Backup der Datenbankdatei
            File dbFile = new File(dbPath);
            if (!dbFile.exists()) {

                // Stelle Verbindungen wieder her, falls sie geschlossen wurden
                if (connectionsClosed && reopenConnections) {
                    try {

                        reopenDatabaseConnections();
                    } catch (Exception e) {

                        LOGGER.warning("Fehler beim Wiederöffnen der Datenbankverbindungen: " + e.getMessage());
                    }
                }
                return null;
            }

            String dbFileName = dbFile.getName();
            // "Kasse.mv.db" becomes "Kasse_backup.mv.db"; a name without .mv.db is kept unchanged.
            String backupFileName = dbFileName.replace(".mv.db", "_backup.mv.db");
            File backupFile = new File(backupDir, backupFileName);
            // copyFileRobust sleeps 2 s before its first try. With reopenConnections false, the
            // caller must reopen the database itself on every path.
            if (copyFileRobust(dbFile, backupFile)) {

                LOGGER.info("Migration-Backup erstellt: " + backupFile.getAbsolutePath());

                // Stelle Verbindungen wieder her, falls sie geschlossen wurden und reopenConnections true ist
                if (connectionsClosed && reopenConnections) {
                    try {

                        reopenDatabaseConnections();
                    } catch (Exception e) {

                        LOGGER.warning("Fehler beim Wiederöffnen der Datenbankverbindungen: " + e.getMessage());
                        // Fortfahren, auch wenn das Wiederöffnen fehlschlägt
                    }
                }

                return backupFile.getAbsolutePath();
            }

            // Stelle Verbindungen wieder her, falls sie geschlossen wurden
            if (connectionsClosed && reopenConnections) {
                try {

                    reopenDatabaseConnections();
                } catch (Exception e) {

                    LOGGER.warning("Fehler beim Wiederöffnen der Datenbankverbindungen: " + e.getMessage());
                }
            }

            return null;

        } catch (Exception e) {

            LOGGER.warning("Fehler beim Erstellen des Migration-Backups: " + e.getMessage());

            // Stelle Verbindungen wieder her, falls sie geschlossen wurden
            if (connectionsClosed && reopenConnections) {
                try {

                    reopenDatabaseConnections();
                } catch (Exception reopenError) {

                    LOGGER.warning("Fehler beim Wiederöffnen der Datenbankverbindungen: " + reopenError.getMessage());
                }
            }

            return null;
        }
    }
    
    /**
     * Erstellt ein Backup einer beliebigen Datei.
     *
     * @param file Datei zum Sichern
     * @param category Kategorie für das Backup
     * @return true, falls Backup erfolgreich erstellt wurde
     */
    public boolean backupFile(File file, String category) {

        try {
            if (!isBackupExecutionAllowed()) {

                return false;
            }
            if (file == null || !file.exists()) {

                return false;
            }

            // Erstelle Backup-Pfad
            String backupDate
                    = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            Path backupDir = Paths.get(getBackupBasePath(), backupDate);
            Files.createDirectories(backupDir);

            // Erstelle Backup-Dateinamen
            String fileName = file.getName();
            Path backupPath = backupDir.resolve(fileName);

            // Kopiere Datei
            Files.copy(file.toPath(), backupPath,
                    StandardCopyOption.REPLACE_EXISTING);

            LOGGER.info("Datei-Backup erstellt: " + backupPath);
            return true;

        } catch (Exception e) {

            LOGGER.warning("Fehler beim Erstellen des Datei-Backups: "
                    + e.getMessage());
            return false;
        }
    }
    
    /**
     * Sucht nach dem neuesten Backup für eine gegebene Datenbankdatei.
     *
     * @param dbPath Pfad zur Datenbankdatei
     * @return Pfad zum neuesten Backup oder null, falls keines gefunden wurde
     */
    public String findLatestBackup(String dbPath) {

        try {
            if (dbPath == null || dbPath.trim().isEmpty()) {

                return null;
            }

            String dbFileName = new File(dbPath).getName();

            // Suche nach Backups im zentralen Backup-Verzeichnis
            long latestTime = 0;
            String latestBackup = null;

            // Suche im konfigurierten Backup-Ordner
            try {

                File backupBaseDir = new File(getBackupBasePath());
                if (backupBaseDir.exists()) {
                    // Durchsuche Datumsordner (yyyy-MM-dd Format)
                    File[] dateDirs = backupBaseDir.listFiles(File::isDirectory);

                    if (dateDirs != null) {

                        for (File dateDir : dateDirs) {

                            // Prüfe, ob es ein Datumsordner ist (yyyy-MM-dd)
                            String dirName = dateDir.getName();
                            // Only date folders are searched, and within them only .mv.db or .zip
                            // files whose name contains the database file name or one of the fixed
                            // words.
                            if (dirName.matches("\\d{4}-\\d{2}-\\d{2}")) {
                                // Suche nach Backup-Dateien in diesem Datum-Ordner
                                File[] backupFiles = dateDir.listFiles((dir, name) -> {
                                    // NUR standalone .mv.db und .zip sind wiederherstellbar – nicht unter "logs" o. ä.
                                    boolean isRestorableFormat = name.endsWith(".mv.db") || name.endsWith(".zip");
                                    boolean matchesDbName = name.contains(dbFileName)
                                            || name.contains("Produktionsdatenbank")
                                            || name.contains("MainDatabase");
                                    return isRestorableFormat && matchesDbName;
                                });

                                if (backupFiles != null) {

                                    for (File file : backupFiles) {

                                        // The newest modification time wins across all locations;
                                        // on a tie, the first file found is kept.
                                        if (file.lastModified() > latestTime) {

                                            latestTime = file.lastModified();
                                            latestBackup = file.getAbsolutePath();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {

                LOGGER.warning("Fehler beim Suchen im zentralen Backup-Ordner: " + e.getMessage());
            }

            // Suche im gleichen Verzeichnis wie die Datenbankdatei (Fallback)
            String basePath = dbPath.endsWith(".mv.db")
                    ? dbPath.substring(0, dbPath.length() - 6) : dbPath;

            // Suche nach verschiedenen Backup-Mustern
            String[] backupPatterns = {
                basePath + ".backup.mv.db",
                basePath + ".backup",
                basePath + ".bak.mv.db",
                basePath + ".bak",
                basePath + ".old.mv.db",
                basePath + ".old"
            };

            // Sibling files next to the database compete with the backup folder by modification
            // time.
            for (String pattern : backupPatterns) {

                File backupFile = new File(pattern);
                if (backupFile.exists() && backupFile.lastModified() > latestTime) {

                    latestTime = backupFile.lastModified();
                    latestBackup = pattern;
                }
            }

            // Suche nach weiteren Backups mit gleichem Namensanfang
            File dbDir = new File(basePath).getParentFile();
            if (dbDir != null && dbDir.exists()) {

                // A prefix match on the database name without .mv.db, plus one of the markers
                // anywhere in the name.
                File[] files = dbDir.listFiles((dir, name)
                        -> name.startsWith(new File(basePath).getName())
                        && (name.contains(".backup") || name.contains(".bak")
                        || name.contains(".old")));

                if (files != null) {

                    for (File file : files) {

                        if (file.lastModified() > latestTime) {

                            latestTime = file.lastModified();
                            latestBackup = file.getAbsolutePath();
                        }
                    }
                }
            }

            return latestBackup;

        } catch (Exception e) {

            LOGGER.warning("Fehler beim Suchen nach Backups: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Bereinigt alte Backups und behält nur die neuesten.
     * Nutzt zentrale Default-Konstante, um Konsistenz über alle Backup-Methoden sicherzustellen.
     *
     * @param backupDirPath Pfad zum Backup-Verzeichnis
     */
    public void cleanupOldBackups(String backupDirPath) {

        cleanupOldBackups(backupDirPath, DEFAULT_BACKUP_KEEP_COUNT);
    }
    
    /**
     * Bereinigt alte Backups und behält nur die angegebene Anzahl der neuesten.
     *
     * @param backupDirPath Pfad zum Backup-Verzeichnis
     * @param keepCount Anzahl der zu behaltenden Backups
     */
    public void cleanupOldBackups(String backupDirPath, int keepCount) {

        try {
            File backupDir = new File(backupDirPath);
            if (backupDir == null || !backupDir.exists()) {

                return;
            }

            // Only names containing .backup, .bak or .old are counted, so backups named by the
            // timed labels are not touched. Example: 7 matches with keepCount 5 delete the 2
            // oldest; keepCount 0 deletes all of them.
            File[] backupFiles = backupDir.listFiles((dir, name)
                    -> name.contains(".backup") || name.contains(".bak")
                    || name.contains(".old"));

            if (backupFiles != null && backupFiles.length > keepCount) {
                // Sortiere nach Änderungsdatum (älteste zuerst)
                Arrays.sort(backupFiles, (f1, f2)
                        -> Long.compare(f1.lastModified(), f2.lastModified()));

                // Lösche alte Backups
                int filesToDelete = backupFiles.length - keepCount;
                for (int i = 0; i < filesToDelete; i++) {

                    if (backupFiles[i].delete()) {

                        LOGGER.info("Altes Backup gelöscht: " + backupFiles[i].getName());
                    }
                }
            }

        } catch (Exception e) {

            LOGGER.warning("Fehler beim Bereinigen alter Backups: " + e.getMessage());
        }
    }

    /**
     * Nur bei lokaler H2-Datei (kein Client-Modus, keine Server-Datenbank): Dateikopie der .mv.db als Backup.
     */
    public static boolean isH2DatabaseFileBackupAllowed() {

        // Client mode and server databases both rule out copying the local file.
        return !Config.isClientMode() && !Config.isServerDatabase();
    }

    /**
     * Server-Datenbank: SQL-Dump, wenn die Dump-Strategie es erlaubt.
     */
    public static boolean isServerDbSqlDumpBackupAllowed() {

        return ServerDbDumpBackupStrategy.isAllowed();
    }

    /**
     * Ob im Hintergrund-Backup (Operativ / Kalender) Daten gesichert werden duerfen.
     */
    public static boolean isOperationalBackupAllowed() {

        // Background backups run when either the file copy or the SQL dump is allowed.
        return isH2DatabaseFileBackupAllowed() || isServerDbSqlDumpBackupAllowed();
    }

    private boolean isLocalConfigBackupAllowed() {

        return !Config.isClientMode();
    }

    private boolean isBackupExecutionAllowed() {

        // The public single-file helpers follow only the file-backup rule, so they refuse with a
        // server database even when the SQL dump is allowed.
        return isH2DatabaseFileBackupAllowed();
    }

    private void afterSuccessfulOperationalBackup(boolean forYearly) {

        // The timestamp is saved first, so a failed online copy does not make the backup due
        // again; that failure is recorded in the central register instead.
        saveBackupTimestamp(forYearly);
        copyDatabaseFileToOnlineDirectory();
    }

    /**
     * Kopiert die neueste Sicherung aus dem lokalen Backup-Verzeichnis ins Online-Verzeichnis
     * und trägt das Ergebnis im zentralen Backup-Register ein.
     */
    private void copyDatabaseFileToOnlineDirectory() {

        try {
            Path copied = OnlineBackupCopyService.copyLatestFromLocalBackupDir(
                    getBackupBasePath(), getEffectiveOperationalBackupRetentionDays());
            // The register receives the copied path; an exception records a failure instead.
            CentralBackupRegister.recordSuccess(copied);
        } catch (Exception e) {

            LOGGER.warning("Zentrale Backup-Kopie nach Backup: " + e.getMessage());
            CentralBackupRegister.recordFailure();
        }
    }

    private boolean performServerDbSqlDump(String backupType) {

        try {
            String backupDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            Path backupDir = Paths.get(getBackupBasePath(), backupDate);
            LOGGER.info("SQL-Dump-Ziel: " + backupDir);
            // The dump goes into the same date folder scheme as the file backups, so the retention
            // cleanup afterwards also covers dump folders.
            Path sqlFile = ServerDbDumpBackupStrategy.dumpTo(backupDir, backupType);
            LOGGER.info("SQL-Dump erstellt: " + sqlFile);
            // Cleanup by retention days runs only after a successful dump.
            cleanupOldBackups();
            return true;
        } catch (Exception e) {

            LOGGER.warning("SQL-Dump fehlgeschlagen: " + e.getMessage());
            return false;
        }
    }

}
