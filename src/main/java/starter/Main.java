/*
 * Starts the application: it exits early if another instance holds the lock or the system is not
 * Windows, then prepares logging, the optional debug window, shutdown handling, graphics, look and
 * feel, taskbar icon and directories. It loads the license from the configured path, calls the
 * shutdown manager if the license is not valid, registers the license object with LicenseChecker,
 * and finally opens the splash screen on the Swing event thread. All steps run once, in this
 * order, on the main thread.
 */
package starter;

import com.formdev.flatlaf.FlatLightLaf;

import core.Config;
import core.DBPathHelper;
import core.FileInitializer;
import core.GraphicsOptimizer;
import core.LicenseChecker;
import core.LizenzManager;
import core.ShutdownManager;
import core.SingleInstanceManager;

import debug.FrameDebugLog;
import debug.LogRedirector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import util.LicenseDialogUtils;
import util.LogManager;
import util.TaskbarIconManager;

/**
 * Main - Einstiegspunkt für Cidaris
 */
public class Main {
    private static final LogManager logger = LogManager.getInstance();
    
    /**
     * Hauptmethode
     */
    public static void main(String[] args) {
        // Single-Instance Sperre prüfen
        if (!SingleInstanceManager.checkAndCreateLock()) {
            logger.logWarning("Cidaris läuft bereits - Programm wird beendet");
            // Exit status 0 treats a second launch as a normal end, while the non-Windows case
            // below exits with status 1.
            System.exit(0);
        }

        logger.logInfo("=== CIDARIS START ===");

        // Nur Microsoft Windows unterstützt – Nicht-Windows: Warnung anzeigen und beenden
        if (!DBPathHelper.isWindows()) {
            logger.logWarning("Cidaris wurde auf Nicht-Windows gestartet - Beendigung");
            JOptionPane.showMessageDialog(null,
                "Cidaris benötigt Microsoft Windows.\n\nDie Ausführung wird auf diesem Betriebssystem nicht unterstützt.",
                "Betriebssystem nicht unterstützt",
                JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        // Log-Level neu laden
        logger.refreshLogLevel();
        
        // Debug-Modus: Fenster anzeigen und System.out/err umleiten
        if (Config.isDebugModeEnabled()) {
            // The debug window is opened before output is redirected, so redirected System.out and
            // System.err text has a window to appear in.
            FrameDebugLog.showWindow();
            LogRedirector.redirectSystemOut();
            logger.logInfo("Debug-Modus aktiv: Cidaris-Logs und System.out/err erscheinen im Debug-Fenster (zusätzlich cidaris.log)");
        }
        
        // ShutdownManager initialisieren
        ShutdownManager shutdownManager = ShutdownManager.getInstance();
        ShutdownManager.registerShutdownHook();
        
        // GraphicsOptimizer initialisieren
        GraphicsOptimizer.initialize();
        
        // FlatLaf Look and Feel setzen
        try {
            FlatLightLaf.setup();
        } catch (Exception e) {
            logger.logError("FlatLaf konnte nicht initialisiert werden", e);
        }
        
        // Taskbar-Icon setzen
        TaskbarIconManager.setDefaultTaskbarIcon();
        
        // Verzeichnisse initialisieren
        FileInitializer.initDirectories();
        
        // Lizenz laden/prüfen
        String licensePath = Config.getLicensePath();
        logger.logDebug("Lizenzpfad: " + licensePath);
        LizenzManager lizenz = new LizenzManager(licensePath);
        // The validity check is evaluated again in the condition below rather than stored in a
        // variable.
        logger.logDebug("Lizenz geladen - gültig: " + lizenz.istLizenzGueltig());
        
        if (!lizenz.istLizenzGueltig()) {
            LicenseDialogUtils.showError(null, "Lizenzproblem",
                "Die Lizenz ist ungültig oder abgelaufen.\nDas Programm wird beendet.");
            // Unlike the two earlier exits, an invalid license ends the program through the
            // shutdown manager instead of a direct System.exit call.
            shutdownManager.shutdown();
        }
        
        // Modul-Historie initialisieren
        LicenseChecker.initialisiereModulHistorie(lizenz);
        
        // Lizenzmanager für zentrale Modulprüfung registrieren
        LicenseChecker.setGlobalLizenzManager(lizenz);
        
        // Grafik-Optimierungen anzeigen (nur im Debug-Modus)
        if (Config.isDebugModeEnabled()) {
            logger.logInfo("Grafik-Info: " + GraphicsOptimizer.getGraphicsInfo());
        }
        
        // GUI starten
        SwingUtilities.invokeLater(() -> new SplashScreen(lizenz));
    }
}
