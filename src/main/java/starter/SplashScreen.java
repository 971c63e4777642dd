/*
 * Shows an undecorated startup window with a progress bar and runs the whole application startup
 * on a background thread that the constructor starts. The thread checks for updates and then
 * initializes the database on a separate daemon executor with a two-minute limit. It then syncs
 * modules, prepares configuration and runs the first-install dialog when one is required. After
 * waiting so the window stays up at least three seconds, it hands login and the FrameStart window
 * to the EDT. Every step reports through updateProgress, which blocks the worker until the EDT has
 * shown that step. Most step failures are only logged and startup continues with reduced function;
 * an exception escaping the steps shows an error dialog and shuts down.
 */
package starter;

import core.Config;
import core.DBConnectionManager;
import core.DBManager;
import core.DataRefreshManager;
import core.DatabasePathManager;
import core.DbBetriebmodus;
import core.FirstInstallManager;
import core.LicenseChecker;
import core.LizenzManager;
import core.SharedConfigManager;
import core.SharedDbClientMonitor;
import core.ShutdownManager;
import core.UserManager;
import core.db.h2.H2DBRepairManager;
import core.db.h2.H2ServerManager;

import gui.FrameStart;
import gui.LoginDialog;
import gui.MainFrameAdmin;
import gui.MainFrameClient;
import gui.MainFrameProduction;
import gui.UIConstants;
import gui.dialog.LizenzReminderDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import updater.UpdateController;

import util.LogManager;
import util.TaskbarIconManager;
import util.UIUtils;

public class SplashScreen extends JFrame {

    /**
     * License passed in by the caller; the layout reads it for the licensee line, and the final
     * step reads it for the expiry reminder and FrameStart.
     */
    private LizenzManager lizenz;
    private JLabel statusLabel;
    private JProgressBar progressBar;
    /**
     * Last step shown on the bar; written only inside updateProgress's EDT task.
     */
    private int currentProgress = 0;
    /**
     * Upper bound of the progress bar and divisor for the percentage, so step 12 shows 100%.
     */
    private final int TOTAL_STEPS = 12;
    /**
     * Prevents a second start of the main window or the error dialog; set just before the main
     * window is queued or in the outer catch.
     */
    private boolean applicationStarted = false;
    /**
     * How long a client-mode start waits for the server's ready flag before database
     * initialization throws.
     */
    private static final long CLIENT_SERVER_READY_TIMEOUT_MS = 15_000;
    /**
     * Longest time the worker blocks on the database future; after that the future is cancelled
     * and startup continues without a confirmed database.
     */
    private static final long DATABASE_INIT_TIMEOUT_MS = 120_000;
    /**
     * Measured from the start of the worker thread; any shortfall is slept off before the main
     * window is started.
     */
    private static final long MIN_SPLASH_DISPLAY_MS = 3_000;

    /**
     * Liefert das zentrale App-Icon (UIUtils.ICON)
     */
    public static ImageIcon getAppIcon() {
        return UIUtils.ICON;
    }

    /**
     * Builds and shows the window synchronously, then starts the worker thread and returns at
     * once; all later work happens on that thread and on the EDT.
     */
    public SplashScreen(LizenzManager lizenz) {
        this.lizenz = lizenz;

        // Direktstart übernimmt FrameStart nach Datenbank-, Konfigurations- und Modulstart (unten).

        initSplashLayout();

        // ===== CIDARIS STARTVORGANG =====
        updateProgress(0, "Starte Cidaris...");
        // Startup worker: each step moves the bar forward through updateProgress, and the short
        // sleeps only pause so each status text stays readable.
        new Thread(() -> {
            try {
                // Reference time for the minimum display duration checked before the main window
                // starts.
                long startTime = System.currentTimeMillis();

                // Schritt 1-2: Update prüfen (Prüfen und Anzeigen)
                updateProgress(1, "Prüfe auf Updates...");
                Thread.sleep(300);
                try {
                    // The check runs synchronously on this worker; any Throwable from it is caught
                    // below, so a failing check only skips the update step.
                    boolean updateAvailable = UpdateController.checkOnlineVersionSync();
                    if (updateAvailable) {
                        updateProgress(2, "Prüfe auf Updates...");
                        try {
                            UpdateController.showUpdateDialog();
                        } catch (Exception e) {
                            // Message shown as class simple name plus message when the message is
                            // non-blank, e.g. "IOException: timeout", otherwise the class name
                            // alone.
                            String details = (e.getMessage() != null && !e.getMessage().isBlank())
                                    ? e.getClass().getSimpleName() + ": " + e.getMessage() : e.getClass().getSimpleName();
                            LogManager.getInstance().logError("[SPLASH] Fehler beim Anzeigen des Update-Dialogs: " + details, e);
                        }
                        Thread.sleep(500);
                    } else {
                        updateProgress(2, "Kein Update – weiter…");
                        Thread.sleep(200);
                    }
                } catch (Throwable t) {
                    String details = (t.getMessage() != null && !t.getMessage().isBlank())
                            ? t.getClass().getSimpleName() + ": " + t.getMessage() : t.getClass().getSimpleName();
                    LogManager.getInstance().logError("[SPLASH] Update-Prüfung fehlgeschlagen: " + details, t);
                    updateProgress(2, "Weiter ohne Update-Prüfung…");
                    Thread.sleep(200);
                }

                // Schritt 3-5: H2-/Datenbankverbindung (vor Konfiguration, damit geteilte Konfiguration geladen werden kann)
                updateProgress(3, "Datenbank wird vorbereitet...");
                Thread.sleep(200);
                updateProgress(4, "Starte Datenbankverbindung…");
                Thread.sleep(200);

                // Stays false unless the database future completes normally within the limit; step
                // 11 reads it to choose its status text.
                final boolean[] dbInitOk = {false};
                // Daemon thread, so an initialization that keeps running after cancellation does
                // not keep the JVM alive.
                final ExecutorService dbInitExecutor = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "Cidaris-Splash-DB-Init");
                    t.setDaemon(true);
                    return t;
                });
                // Checked exceptions from initializeDatabaseWithStatus are wrapped in a
                // RuntimeException here; the ExecutionException handler below unwraps that layer
                // again.
                final Future<?> dbInitFuture = dbInitExecutor.submit(() -> {
                    try {
                        initializeDatabaseWithStatus();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });

                // Decides below whether the executor is stopped with shutdownNow or shutdown.
                boolean dbInitTimedOut = false;
                try {
                    try {
                        dbInitFuture.get(DATABASE_INIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                        dbInitOk[0] = true;
                    } catch (TimeoutException te) {
                        dbInitTimedOut = true;
                        // cancel(true) interrupts the initialization thread, so a pending
                        // Thread.sleep there throws InterruptedException.
                        dbInitFuture.cancel(true);
                        LogManager.getInstance().logError(
                            "[SPLASH] Datenbankinitialisierung: Zeitüberschreitung nach "
                                + (DATABASE_INIT_TIMEOUT_MS / 1000) + " s – Programm startet mit Einschränkung", te);
                        updateProgress(8, "Datenbank-Timeout – Starte mit Einschränkung…");
                        Thread.sleep(800);
                    } catch (ExecutionException ee) {
                        // Unwraps ExecutionException, then the RuntimeException added at
                        // submission, leaving the exception thrown by
                        // initializeDatabaseWithStatus, which itself wraps the original cause.
                        Throwable cause = (ee.getCause() != null) ? ee.getCause() : ee;
                        if (cause instanceof RuntimeException re && re.getCause() instanceof Exception nested) {
                            cause = nested;
                        }
                        // A cause recognised as corruption or encryption is only logged as a
                        // warning; any other cause is logged as an error with its stack trace.
                        if (cause instanceof Exception dbEx && H2DBRepairManager.isCorruptionOrEncryptionCause(dbEx)) {
                            LogManager.getInstance().logWarning(
                                "Datenbank beschädigt – Reparatur wird beim nächsten Verbindungsversuch eingeleitet");
                        } else {
                            LogManager.getInstance().logError(
                                "Datenbankinitialisierung fehlgeschlagen – Programm startet trotzdem", cause);
                        }
                        // Jumps the bar to step 8 so progress continues from where database
                        // initialization would have ended.
                        updateProgress(8, "Starte mit Einschränkung…");
                        Thread.sleep(800);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag before cancelling the database task.
                        Thread.currentThread().interrupt();
                        dbInitFuture.cancel(true);
                        LogManager.getInstance().logError("[SPLASH] Datenbankinitialisierung unterbrochen", ie);
                        updateProgress(8, "Starte mit Einschränkung…");
                        Thread.sleep(800);
                    }
                } finally {
                    // After a timeout the task may still be running, so shutdownNow interrupts it;
                    // otherwise the task has ended and an orderly shutdown is enough.
                    if (dbInitTimedOut) {
                        dbInitExecutor.shutdownNow();
                    } else {
                        dbInitExecutor.shutdown();
                    }
                }

                // Schritt 9: Startup-Sync der Module (nach DB, noch vor User-Login)
                updateProgress(9, "Synchronisiere Module…");
                try {
                    // Runs whether or not database initialization succeeded; a failure only
                    // produces a warning.
                    LicenseChecker.performStartupModuleSync();
                } catch (Exception e) {
                    LogManager.getInstance().logWarning("[SPLASH] Modul-Laden übersprungen: " + e.getMessage());
                }
                Thread.sleep(200);

                // Schritt 10: Konfiguration initialisieren (nach DB-Init, damit geteilte Konfiguration geladen wird)
                updateProgress(10, "Lade Einstellungen...");
                Thread.sleep(200);

                try {
                    // Creates the configuration file only when it is missing; the result is only
                    // logged, and startup continues either way.
                    if (!Config.hasAGBFile()) {
                        updateProgress(10, "Lade Einstellungen...");
                        Thread.sleep(300);
                        boolean agbInitialized = Config.initializeAGBFile();
                        if (agbInitialized) {
                            LogManager.getInstance().logInfo("[SPLASH] Konfiguration erfolgreich initialisiert");
                        } else {
                            LogManager.getInstance().logWarning("[SPLASH] Konfiguration konnte nicht initialisiert werden");
                        }
                    } else {
                        LogManager.getInstance().logInfo("[SPLASH] Konfiguration geladen");
                    }
                } catch (Exception e) {
                    LogManager.getInstance().logWarning("[SPLASH] Fehler bei der Konfigurationsprüfung: " + e.getMessage());
                }
                
                // Repeats step 10 with the same text, so the bar does not move here.
                updateProgress(10, "Lade Einstellungen...");
                Thread.sleep(200);

                // Schritt 11: Erstinstallation-Prüfung (am Ende, nachdem DB/Modus feststehen)
                final boolean[] firstTimeSetupCompleted = {false};
                try {
                    // Setup path: checks network, shows the setup dialog and ends the worker if
                    // the user cancels; otherwise setup counts as done.
                    if (FirstInstallManager.isSetupDialogRequired()) {
                        updateProgress(11, "Prüfe Netzwerk…");
                        // Network is checked before the setup dialog is prepared; an exception
                        // here is caught by the outer handler of this step.
                        FirstInstallManager.ensureInternetConnection();
                        updateProgress(11, "Bereite Einrichtung vor…");
                        Thread.sleep(300);

                        final boolean[] setupSuccessful = new boolean[1];
                        try {
                            // invokeAndWait runs the dialog on the EDT while this worker waits;
                            // the splash is hidden for the dialog and shown again afterwards.
                            SwingUtilities.invokeAndWait(() -> {
                                ((javax.swing.JFrame) SplashScreen.this).setVisible(false);
                                setupSuccessful[0] = FirstInstallManager.showSetupDialog(null);
                                ((javax.swing.JFrame) SplashScreen.this).setVisible(true);
                            });
                            // Cancelled setup requests shutdown and returns, ending the worker
                            // without starting the main window.
                            if (!setupSuccessful[0]) {
                                LogManager.getInstance().logInfo("Erstinstallation abgebrochen – Programm wird beendet");
                                ShutdownManager.getInstance().shutdown();
                                return;
                            }
                            firstTimeSetupCompleted[0] = true;
                        } catch (InvocationTargetException e) {
                            // A failing dialog requests shutdown; the flag stays false, so the
                            // main window start below is skipped.
                            LogManager.getInstance().logError("Fehler beim Erstinstallation-Dialog", e);
                            ShutdownManager.getInstance().shutdown();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            LogManager.getInstance().logError("Erstinstallation-Dialog unterbrochen", e);
                            ShutdownManager.getInstance().shutdown();
                        }
                    } else {
                        // Only the status text differs here: set up but database not ready versus
                        // the normal check; both paths mark setup as completed.
                        if (Config.isFirstTimeSetupCompleted() && !dbInitOk[0]) {
                            updateProgress(11, "Bereite Anwendung vor…");
                        } else {
                            updateProgress(11, "Prüfe Ersteinrichtung…");
                        }
                        Thread.sleep(200);
                        firstTimeSetupCompleted[0] = true;
                    }
                } catch (Exception e) {
                    // Any other exception in this step is logged as a warning and treated as setup
                    // completed, so startup continues.
                    LogManager.getInstance().logWarning("Fehler bei Erstinstallationsprüfung: " + e.getMessage());
                    updateProgress(11, "Fahre fort…");
                    Thread.sleep(200);
                    firstTimeSetupCompleted[0] = true;
                }

                // Schritt 12: Hauptanwendung starten
                updateProgress(12, "Starte Anwendung...");
                Thread.sleep(300);

                // Mindestens 3 Sekunden Splash anzeigen
                long elapsedTime = System.currentTimeMillis() - startTime;
                // Example: after 2,400 ms elapsed the worker sleeps 600 ms more; after 5,000 ms
                // remainingTime is 0 and there is no sleep.
                long remainingTime = Math.max(0, MIN_SPLASH_DISPLAY_MS - elapsedTime);
                if (remainingTime > 0) {
                    Thread.sleep(remainingTime);
                }

                // Hauptanwendung starten
                if (!applicationStarted && firstTimeSetupCompleted[0]) {
                    // Läuft bereits ein Herunterfahren/Neustart (z. B. nach der Erstinstallation),
                    // wird FrameStart nicht mehr gestartet, damit kein doppelter Start auftritt.
                    if (ShutdownManager.getInstance().isShuttingDown()) {
                        // A shutdown already in progress, for example one requested by
                        // first-install setup, ends the worker here so FrameStart is not started a
                        // second time.
                        LogManager.getInstance().logInfo("Neustart nach Erstinstallation läuft — Splash beendet ohne FrameStart");
                        return;
                    }
                    // Set before the reminder and the EDT task are queued, so the outer catch no
                    // longer shows its error dialog.
                    applicationStarted = true;

                    // Lizenz-Reminder nur anzeigen, wenn das Ablaufdatum höchstens 30 Tage entfernt ist
                    if (lizenz.getVerbleibendeTage() <= 30 && lizenz.getVerbleibendeTage() > 0 && !LizenzReminderDialog.isReminderSuppressed()) {
                        LizenzReminderDialog.showLizenzReminder(
                                null, // kein Parent-Frame für Hauptanwendung
                                lizenz.getVerbleibendeTage(),
                                lizenz.getGueltigkeit(),
                                lizenz.isDemoModus(),
                                lizenz.getLizenznehmer()
                        );
                    }

                    // Login and main window creation run on the EDT after the worker has finished
                    // its steps.
                    SwingUtilities.invokeLater(() -> {
                        try {
                            // When this returns false the task ends without creating FrameStart,
                            // and the splash is not disposed here.
                            if (!LoginDialog.requireLoginOrExit(this)) {
                                return;
                            }
                            // Constructing FrameStart may already complete a direct start, per the
                            // note in the constructor.
                            FrameStart frameStart = new FrameStart(lizenz, false);
                            // Without an authenticated user the task ends here and the splash is
                            // not disposed.
                            if (!UserManager.getInstance().isAuthenticated()) {
                                return;
                            }
                            // Nach einem Direktstart hat FrameStart sich bereits geschlossen.
                            if (frameStart.isDisplayable()) {
                                // isDisplayable is false when FrameStart has already disposed
                                // itself after a direct start, so only a still-displayable frame
                                // is shown.
                                frameStart.setVisible(true);
                            }
                            // Splash is disposed only after the main window has been created or
                            // has finished.
                            SplashScreen.this.dispose();
                        } catch (Exception e) {
                            LogManager.getInstance().logError("[SPLASH] Fehler beim Starten des Hauptfensters", e);
                        }
                    });
                }

            } catch (Exception e) {
                // Reached by any exception not handled inside a step, including an
                // InterruptedException from one of the sleeps.
                LogManager.getInstance().logError("Fehler beim Start", e);
                // Error dialog only when the main window has not been queued; on the EDT the
                // dialog is shown, then the splash is disposed and shutdown is requested.
                if (!applicationStarted) {
                    applicationStarted = true;
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                                "Fehler beim Start:\n" + e.getMessage(),
                                "Fehler", JOptionPane.ERROR_MESSAGE);
                        dispose();
                        ShutdownManager.getInstance().shutdown();
                    });
                }
            }
        }).start();
    }

    /**
     * Must run before the first updateProgress call, because it creates progressBar and
     * statusLabel and updateProgress uses progressBar without a null check.
     */
    private void initSplashLayout() {
        setUndecorated(true);
        setSize(500, 300);
        // Centers on the screen; called after setSize so the final size is used for centering.
        setLocationRelativeTo(null);

        getContentPane().setBackground(Color.WHITE);
        setLayout(new BorderLayout());
        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(Color.WHITE);
        add(content, BorderLayout.CENTER);

        /* Fixe Marken-CIDARIS-Zeile (400×100), horizontal/vertikal mittig in eigenem GridBag-Wrapper */
        JPanel brandMark = UIUtils.createProductLogoLabel(400, 100);
        // GridBagLayout with a single child keeps the fixed 400×100 logo centered in whatever
        // space the CENTER region gets.
        JPanel brandWrap = new JPanel(new GridBagLayout());
        brandWrap.setOpaque(false);
        brandWrap.add(brandMark);
        brandWrap.setBorder(BorderFactory.createEmptyBorder(30, 10, 10, 10));
        content.add(brandWrap, BorderLayout.CENTER);

        // Range 0 to TOTAL_STEPS lets setValue take the step number directly.
        progressBar = new JProgressBar(0, TOTAL_STEPS);
        progressBar.setIndeterminate(false);
        progressBar.setStringPainted(true);
        // Initial text; updateProgress replaces it with the computed percentage.
        progressBar.setString("0%");
        progressBar.setPreferredSize(new Dimension(350, 30));
        progressBar.setMinimumSize(new Dimension(350, 30));
        progressBar.setMaximumSize(new Dimension(350, 30));
        progressBar.setBackground(new Color(240, 240, 240));
        progressBar.setForeground(Config.getUiSpecialActionColor());
        progressBar.setBorderPainted(true);
        progressBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(150, 150, 150), 2),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));
        progressBar.setFont(UIConstants.getDefaultFont().deriveFont(Font.BOLD, 14f));
        progressBar.setOpaque(true);
        progressBar.setVisible(true);

        statusLabel = new JLabel("Starte Cidaris...", SwingConstants.CENTER);
        statusLabel.setFont(UIConstants.getDefaultFont());
        statusLabel.setForeground(new Color(100, 100, 100));
        statusLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Licensee from the license, falling back to Config.getLicensee() when it is null, blank
        // or the literal unlicensed marker.
        String licensee = lizenz != null ? lizenz.getLizenznehmer() : null;
        if (licensee == null || licensee.trim().isEmpty() || "Unlizenzierte Version".equals(licensee)) {
            licensee = Config.getLicensee();
        }
        // With a licensee the line reads "Cidaris – Version <app.version> · <licensee>", trimmed;
        // without one the licensee part is left out.
        String infoText = licensee != null && !licensee.trim().isEmpty()
                ? String.format("%s – Version %s · %s",
                    "Cidaris",
                    Config.getValue("app.version"),
                    licensee.trim())
                : String.format("%s – Version %s",
                    "Cidaris",
                    Config.getValue("app.version"));
        JLabel lblInfo = new JLabel(infoText, SwingConstants.CENTER);
        lblInfo.setFont(UIConstants.getDefaultFont().deriveFont(12f));
        lblInfo.setForeground(new Color(150, 150, 150));
        lblInfo.setBorder(BorderFactory.createEmptyBorder(0, 10, 20, 10));

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBackground(Color.WHITE);
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

        JPanel progressPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        progressPanel.setBackground(Color.WHITE);
        progressPanel.add(progressBar);
        bottomPanel.add(progressPanel, BorderLayout.NORTH);

        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        statusPanel.setBackground(Color.WHITE);
        statusPanel.add(statusLabel);
        bottomPanel.add(statusPanel, BorderLayout.CENTER);

        JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        infoPanel.setBackground(Color.WHITE);
        infoPanel.add(lblInfo);
        bottomPanel.add(infoPanel, BorderLayout.SOUTH);

        content.add(bottomPanel, BorderLayout.SOUTH);

        // App-Icon in Windows-Task-Leiste sofort setzen
        TaskbarIconManager.setAppIcon(this);

        // Shown from the thread that calls the constructor, before the worker thread exists.
        setVisible(true);

        // UI sofort aktualisieren
        SwingUtilities.invokeLater(() -> {
            progressBar.repaint();
            statusLabel.repaint();
            repaint();
        });
    }

    /**
     * Null guard covers calls before the layout exists; the normal caller is updateProgress on the
     * EDT.
     */
    private void updateStatus(String status) {
        if (statusLabel != null) {
            statusLabel.setText(status);
            statusLabel.repaint();
        }
    }

    /**
     * Fortschritt und Status synchron auf dem EDT setzen.
     */
    private void updateProgress(int step, String status) {
        // Percentage uses integer division: step 5 gives 500 / 12 = 41%, step 12 gives 100%.
        Runnable uiUpdate = () -> {
            currentProgress = step;
            progressBar.setValue(currentProgress);
            int percentage = (currentProgress * 100) / TOTAL_STEPS;
            progressBar.setString(percentage + "%");
            updateStatus(status);
            progressBar.repaint();
            statusLabel.repaint();
            // Flushes pending drawing so each step appears at once instead of waiting for the next
            // paint cycle.
            Toolkit.getDefaultToolkit().sync();
        };
        // On the EDT the task runs directly, because invokeAndWait must not be called from the
        // EDT.
        if (SwingUtilities.isEventDispatchThread()) {
            uiUpdate.run();
        } else {
            try {
                // Blocks the caller until the EDT has applied the step; if interrupted, the flag
                // is restored and the update may still run later.
                SwingUtilities.invokeAndWait(uiUpdate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                LogManager.getInstance().logWarning("Splash-Fortschritt konnte nicht synchron aktualisiert werden: " + e.getMessage());
            }
        }
    }

    /**
     * Datenbankinitialisierung mit Status-Updates (H2-Modus: Server vs. eingebettet)
     */
    private void initializeDatabaseWithStatus() throws Exception {
        // Runs on the executor thread and drives steps 5 to 9; any exception is rethrown wrapped
        // with a fixed prefix and the original as its cause.
        try {
            updateProgress(5, "Prüfe Datenbank…");
            Thread.sleep(120);

            DbBetriebmodus betriebmodus = DbBetriebmodus.current();

            // Server mode marks the server not ready until DBManager.initialize has finished; it
            // is set ready again near the end.
            if (betriebmodus.isH2Server()) {
                updateProgress(5, "Bereite Datenbank vor…");
                H2ServerManager.setServerReady(false);
            }

            // Client mode only shows a connection check; other modes look at the local database
            // path, where file existence changes only the status text.
            if (betriebmodus.isH2Client()) {
                updateProgress(5, "Prüfe Verbindung…");
                Thread.sleep(250);
            } else {
                updateProgress(5, "Suche Datenbankdatei…");
                String dbPath = DatabasePathManager.getCurrentDatabasePath();
                if (dbPath != null) {
                    File dbFile = new File(dbPath);
                    if (!dbFile.exists()) {
                        updateProgress(5, "Neue Datenbank wird angelegt…");
                        Thread.sleep(500);
                    } else {
                        updateProgress(5, "Datenbankdatei gefunden…");
                        Thread.sleep(300);
                    }
                } else {
                    updateProgress(5, "Ermittle Datenbank…");
                    Thread.sleep(300);
                }
            }

            if (betriebmodus.isH2Client()) {
                updateProgress(6, "Warte auf Server…");
                // Waits up to 15 s; on failure it disconnects and throws, which reaches the worker
                // as an ExecutionException.
                boolean serverReady = H2ServerManager.waitForServerReady(CLIENT_SERVER_READY_TIMEOUT_MS);
                if (!serverReady) {
                    updateProgress(7, "Server nicht erreichbar…");
                    DBConnectionManager.disconnect();
                    Thread.sleep(500);
                    throw new Exception("Server nicht bereit nach " + (CLIENT_SERVER_READY_TIMEOUT_MS / 1000) + " Sekunden - Client startet ohne DB");
                }
                updateProgress(6, "Server verbunden…");
                Thread.sleep(150);
            }

            updateProgress(6, "Verbinde mit Datenbank…");
            // Opens the actual database connection; an exception here skips everything below.
            DBManager.initialize();
            Thread.sleep(200);

            updateProgress(8, "Bereite Anwendung vor…");
            Thread.sleep(200);

            if (betriebmodus.isH2Server()) {
                H2ServerManager.setServerReady(true);
            }
            // Called in every mode once the connection is up.
            H2ServerManager.clearShutdownSignalOnStartup();

            // Both background services start only after the connection succeeded.
            SharedDbClientMonitor.getInstance().start();
            DataRefreshManager.getInstance().start();

            updateProgress(9, "Lade weitere Einstellungen…");
            // Shared settings are loaded from the database and merged into Config, which is why
            // database initialization runs before the settings step.
            SharedConfigManager.initialize();
            Config.mergeSharedConfig(SharedConfigManager.getSharedProperties());
            // A failed user reload only logs a warning and does not fail initialization.
            try {
                UserManager.getInstance().reloadFromDatabase();
            } catch (Exception userEx) {
                LogManager.getInstance().logWarning("Benutzer-Reload nach DB-Init: " + userEx.getMessage());
            }
        } catch (Exception e) {
            // Keeps the original exception as cause so the worker can unwrap it for the corruption
            // check.
            throw new Exception("Datenbankinitialisierung fehlgeschlagen: " + e.getMessage(), e);
        }
    }
}
