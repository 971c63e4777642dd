/*
 * Watches for a shutdown signal from the server on a client running in shared-database mode,
 * polling every three seconds on a scheduled task and reacting once when the signal appears. start
 * checks the configuration and the isRunning flag, then schedules checkForShutdownSignal. When
 * that check sees the signal it sets disconnected, calls stop, forces the database disconnect and
 * queues a modal dialog on the Swing event thread. The two atomic flags are shared between calling
 * threads and the polling thread: isRunning makes start and stop idempotent, and disconnected
 * limits the reaction to one per singleton lifetime.
 */
package core;

import core.db.h2.H2ServerManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import util.LogManager;

/**
 * Client-seitige Überwachung für Shared-DB-Mode auf dem Client.
 * 
 * Shutdown-Signal-Polling:
 * - Prüft periodisch, ob der Server die DB heruntergefahren hat
 * - Bei Erkennung: DB-Verbindung trennen + Popup-Hinweis anzeigen
 * 
 * Singleton-Pattern für zentrale Verwaltung.
 */
public class SharedDbClientMonitor {
    
    private static final LogManager logger = LogManager.getInstance();

    // Singleton
    private static volatile SharedDbClientMonitor instance;
    
    // Polling-Intervall in Sekunden
    private static final int POLL_INTERVAL_SECONDS = 3;
    
    // ScheduledFuture für das Polling
    private ScheduledFuture<?> pollingTask;
    
    // Status
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set once on the first detected signal and never cleared in the code shown, so every later
     * check returns at once and isDisconnected keeps reporting true.
     */
    private final AtomicBoolean disconnected = new AtomicBoolean(false);
    
    /**
     * Privater Konstruktor - Singleton.
     */
    private SharedDbClientMonitor() { }
    
    /**
     * Gibt die Singleton-Instanz zurück.
     */
    public static SharedDbClientMonitor getInstance() {
        // Double-checked locking: the unlocked read skips synchronization once the instance
        // exists. The volatile field lets other threads see a fully built object. The second check
        // inside the lock stops two racing callers from both creating one.
        if (instance == null) {
            synchronized (SharedDbClientMonitor.class) {
                if (instance == null) {
                    instance = new SharedDbClientMonitor();
                }
            }
        }
        return instance;
    }
    
    /**
     * Startet das Shutdown-Signal-Polling.
     * Startet nur, wenn Shared-DB aktiv ist und der Client-Modus läuft.
     */
    public void start() {
        // Prüfe ob Client-Modus und Shared-Mode aktiv
        if (!Config.isSharedDatabaseEnabled()) {
            logger.logDebug("SharedDbClientMonitor: Shared-DB nicht aktiviert - Monitor nicht gestartet");
            return;
        }
        
        if (!Config.isClientMode()) {
            logger.logDebug("SharedDbClientMonitor: Kein Client-Modus - Monitor nicht gestartet");
            return;
        }
        
        // Only the call that flips the flag from false to true schedules a task, so repeated or
        // concurrent start calls create no second poller. The first check runs after 3 seconds,
        // then every 3 seconds.
        if (isRunning.compareAndSet(false, true)) {
            logger.logInfo("SharedDbClientMonitor: Starte Shutdown-Signal-Polling (Intervall: " + POLL_INTERVAL_SECONDS + "s)");
            
            // Polling über ThreadManager
            pollingTask = ThreadManager.getInstance().scheduleAtFixedRate(
                this::checkForShutdownSignal,
                POLL_INTERVAL_SECONDS,
                POLL_INTERVAL_SECONDS,
                TimeUnit.SECONDS
            );
        }
    }
    
    /**
     * Stoppt das Polling.
     */
    public void stop() {
        // Only the caller that flips the flag back cancels. cancel(false) does not interrupt a
        // check that is already running, which matters because stop is also called from inside
        // checkForShutdownSignal on the polling thread.
        if (isRunning.compareAndSet(true, false)) {
            if (pollingTask != null && !pollingTask.isCancelled()) {
                pollingTask.cancel(false);
                pollingTask = null;
            }
            logger.logInfo("SharedDbClientMonitor: Polling gestoppt");
        }
    }
    
    /**
     * Prüft, ob der Server ein Shutdown-Signal gesetzt hat.
     * Bei Erkennung: DB trennen und Popup anzeigen.
     */
    private void checkForShutdownSignal() {
        // Nur einmal reagieren (nach Disconnect)
        if (disconnected.get()) {
            return;
        }
        
        try {
            // Any exception from the signal query is logged only at debug level and swallowed, so
            // a transient failure simply means the next poll, three seconds later, tries again.
            if (H2ServerManager.isShutdownSignalActive()) {
                // The second compareAndSet ensures only one of two overlapping runs goes on to
                // disconnect and show the dialog.
                if (disconnected.compareAndSet(false, true)) {
                    // Stopping first cancels future scheduled runs before the connection is torn
                    // down. Any run that still starts returns at once because disconnected is
                    // already true.
                    logger.logWarning("SharedDbClientMonitor: Shutdown-Signal vom Server erkannt!");
                    
                    // Polling stoppen
                    stop();
                    
                    // DB trennen und Popup anzeigen
                    disconnectAndNotify();
                }
            }
        } catch (Exception e) {
            logger.logDebug("SharedDbClientMonitor: Fehler beim Prüfen des Shutdown-Signals: " + e.getMessage());
        }
    }
    
    /**
     * Trennt die DB-Verbindung und zeigt ein Popup an.
     */
    private void disconnectAndNotify() {
        // DB-Verbindung komplett trennen
        disconnectDatabase();
        
        // Popup im EDT anzeigen
        SwingUtilities.invokeLater(this::showDisconnectedDialog);
    }
    
    /**
     * Trennt die Datenbankverbindung vollständig.
     */
    private void disconnectDatabase() {
        // A failed disconnect is only logged as a warning. disconnectAndNotify does not check the
        // outcome, so the dialog is shown either way.
        try {
            logger.logInfo("SharedDbClientMonitor: Trenne Datenbankverbindung vollständig (forceDisconnect)...");
            
            core.DBConnectionManager.forceDisconnect();
            
            logger.logInfo("SharedDbClientMonitor: Datenbankverbindung vollständig getrennt");
        } catch (Exception e) {
            logger.logWarning("SharedDbClientMonitor: Fehler beim Trennen der DB-Verbindung: " + e.getMessage());
        }
    }
    
    /**
     * Zeigt das DB-Disconnect-Popup.
     */
    private void showDisconnectedDialog() {
        // Runs on the event dispatch thread through invokeLater. Because the dialog is
        // application-modal, setVisible below blocks until one of the buttons disposes it.
        try {
            // Suche aktives Fenster
            Window parentWindow = findActiveWindow();
            
            // Erstelle Modal-Dialog
            JDialog dialog = new JDialog(parentWindow, "Verbindung getrennt", 
                Dialog.ModalityType.APPLICATION_MODAL);
            // The window close control is disabled, so the dialog can only be closed with OK or
            // the exit button.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setResizable(false);
            dialog.setAlwaysOnTop(true);
            
            // Content Panel
            JPanel contentPanel = new JPanel(new BorderLayout(15, 12));
            contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 25, 20, 25));
            contentPanel.setBackground(Color.WHITE);
            
            // Warning Icon
            JLabel iconLabel = new JLabel(UIManager.getIcon("OptionPane.warningIcon"));
            contentPanel.add(iconLabel, BorderLayout.WEST);
            
            // Text Panel
            JPanel textPanel = new JPanel(new BorderLayout(5, 8));
            textPanel.setOpaque(false);
            
            JLabel titleLabel = new JLabel("Datenbankverbindung getrennt");
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 14f));
            textPanel.add(titleLabel, BorderLayout.NORTH);
            
            JLabel messageLabel = new JLabel(
                "<html>Der Server hat die gemeinsame Datenbank<br>"
                + "heruntergefahren. Die Verbindung wurde getrennt.<br><br>"
                + "Funktionen, die eine Datenbankverbindung benötigen,<br>"
                + "stehen bis zum Neustart nicht zur Verfügung.</html>");
            messageLabel.setFont(messageLabel.getFont().deriveFont(Font.PLAIN, 12f));
            textPanel.add(messageLabel, BorderLayout.CENTER);
            
            contentPanel.add(textPanel, BorderLayout.CENTER);
            
            // Button Panel
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 0));
            buttonPanel.setOpaque(false);
            
            JButton okButton = new JButton("OK");
            okButton.setPreferredSize(new Dimension(120, 32));
            okButton.addActionListener(e -> dialog.dispose());
            
            JButton exitButton = new JButton("Programm beenden");
            exitButton.setPreferredSize(new Dimension(160, 32));
            // Disposing first ends the modal loop before the application shutdown is started.
            exitButton.addActionListener(e -> {
                dialog.dispose();
                ShutdownManager.getInstance().shutdown();
            });
            
            buttonPanel.add(okButton);
            buttonPanel.add(exitButton);
            
            contentPanel.add(buttonPanel, BorderLayout.SOUTH);
            
            dialog.setContentPane(contentPanel);
            dialog.pack();
            dialog.setLocationRelativeTo(parentWindow);
            dialog.setVisible(true);
            
        } catch (Exception e) {
            logger.logError("SharedDbClientMonitor: Fehler beim Anzeigen des Disconnect-Popups", e);
        }
    }
    
    /**
     * Findet ein sichtbares JFrame oder null.
     */
    private Window findActiveWindow() {
        // Returns the first visible JFrame in the order getWindows gives, which need not be the
        // focused one. If it returns null, the dialog has no owner and setLocationRelativeTo(null)
        // centers it on screen.
        Window[] windows = Window.getWindows();
        for (Window window : windows) {
            if (window != null && window.isVisible() && window instanceof JFrame) {
                return window;
            }
        }
        return null;
    }
    
    /**
     * Prüft, ob die Verbindung getrennt wurde.
     */
    public boolean isDisconnected() {
        // Lets other code check from any thread whether a shutdown signal was already handled.
        return disconnected.get();
    }
}
