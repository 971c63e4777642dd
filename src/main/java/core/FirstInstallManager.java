package core;

import gui.dialog.FirstTimeSetupDialog;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import util.LogManager;

/**
 * Zentrale Verwaltung des Erstinstallationsvorgangs.
 * 
 * Entscheidet:
 * - Ob es sich um eine Erstinstallation handelt
 * - Ob eine Internetverbindung vorhanden sein muss (User kann neu prüfen oder Programm beenden)
 * - Ob Module/Lizenzen geladen werden müssen
 * - Ob der Setup-Dialog angezeigt werden soll
 * 
 * <p><strong>Ablauf:</strong></p>
 * <ol>
 *   <li>{@link #isRequired()} — prüft ob Erstinstallation</li>
 *   <li>{@link #ensureInternetConnection()} — falls ja: blockiert bis Internet vorhanden</li>
 *   <li>{@link #loadModuleConfigSafe()} — lädt die Modulkonfiguration</li>
 *   <li>{@link #showSetupDialog(JFrame)} — zeigt den Setup-Dialog</li>
 * </ol>
 * 
 * @see FirstTimeSetupDialog
 * @see ConnectionManager
 */
public class FirstInstallManager {
    
    private static final LogManager logger = LogManager.getInstance();
    
    /** Private Konstruktor — Utility-Klasse */
    private FirstInstallManager() {}
    
    /**
     * Prüft, ob es sich um eine Erstinstallation handelt.
     * 
     * @return true wenn die Ersteinrichtung laut {@link Config} noch nicht abgeschlossen ist
     */
    public static boolean isRequired() {
        // Only the Config flag decides here. isSetupDialogRequired() asks FirstTimeSetupDialog
        // instead and can differ.
        return !Config.isFirstTimeSetupCompleted();
    }
    
    /**
     * Prüft, ob der Setup-Dialog angezeigt werden muss.
     * Delegiert an {@link FirstTimeSetupDialog#isFirstTimeSetupRequired(boolean)}.
     * 
     * @return true wenn der Setup-Dialog angezeigt werden soll
     */
    public static boolean isSetupDialogRequired() {
        return FirstTimeSetupDialog.isFirstTimeSetupRequired(true);
    }
    
    /**
     * Stellt sicher, dass eine Internetverbindung zum Server besteht.
     * 
     * <p>Bei Erstinstallation wird <strong>immer</strong> geprüft.</p>
     * 
     * <p><strong>Verhalten:</strong></p>
     * <ul>
     *   <li>Keine Internetverbindung → Meldung mit "Erneut prüfen" oder "Beenden"</li>
     *   <li>Server nicht erreichbar → Meldung mit "Erneut prüfen" oder "Beenden"</li>
     *   <li>"Erneut prüfen" → Cache löschen und neu testen</li>
     *   <li>"Beenden" → {@code ShutdownManager.getInstance().shutdown()}</li>
     * </ul>
     * 
     */
    public static void ensureInternetConnection() {
        if (!isRequired()) {
            return; // Keine Erstinstallation – keine Prüfung nötig
        }
        
        logger.logInfo("Erstinstallation: Prüfe Internetverbindung und Server-Erreichbarkeit...");
        
        // Cache löschen für frischen Verbindungstest
        ConnectionManager.resetCache();
        
        // There is no retry limit. The loop ends only when the server is reachable or the user
        // chooses to quit.
        while (!ConnectionManager.isInternetAvailable()) {
            // Unterscheiden ob Internet vorhanden oder nicht
            boolean hasInternet = ConnectionManager.isGeneralInternetAvailable();
            
            String title, message;
            if (!hasInternet) {
                logger.logWarning("Erstinstallation: Keine Internetverbindung erkannt");
                title = "Erstinstallation – Internetverbindung erforderlich";
                message = """
                    Für die Erstinstallation von Cidaris ist eine aktive Internetverbindung
                    zwingend erforderlich.
                    
                    Bitte stellen Sie sicher, dass eine Internetverbindung besteht
                    und klicken Sie auf 'Erneut prüfen'.
                    
                    Ohne Internetverbindung kann die Erstinstallation nicht durchgeführt werden.""";
            } else {
                logger.logWarning("Erstinstallation: Internet vorhanden, aber Cidaris-Server nicht erreichbar");
                title = "Erstinstallation – Server nicht erreichbar";
                message = """
                    Eine Internetverbindung besteht, aber der Cidaris-Server ist
                    momentan nicht erreichbar.
                    
                    Mögliche Ursachen:
                    • Der Server wird gerade gewartet
                    • Eine Firewall blockiert die Verbindung (Port 3306)
                    • Der Server ist vorübergehend nicht verfügbar
                    
                    Bitte versuchen Sie es in einigen Minuten erneut.""";
            }
            
            // The dialog is modal and blocks the calling thread. A null parent centers it on the
            // screen.
            int choice = JOptionPane.showOptionDialog(
                null,
                message,
                title,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                new String[]{"Erneut prüfen", "Beenden"},
                "Erneut prüfen"
            );
            
            // Index 0 is "Erneut prüfen". Closing the window returns -1, so it is treated like
            // "Beenden".
            if (choice != 0) {
                // "Beenden" wurde gewählt
                logger.logInfo("Benutzer hat Erstinstallation abgebrochen – Programm wird beendet");
                // If shutdown() returns without ending the process, the loop resets the cache and
                // checks again.
                ShutdownManager.getInstance().shutdown();
            }
            
            // Cache nochmal löschen und erneut prüfen
            ConnectionManager.resetCache();
        }
        
        logger.logInfo("Erstinstallation: Internetverbindung und Server erfolgreich verifiziert");
    }
    
    /**
     * Lädt die Modul- und Lizenzkonfiguration.
     * 
     * <p>Bei einem Fehler wird eine Meldung angezeigt und das Programm beendet.</p>
     * 
     */
    public static void loadModuleConfigSafe() {
        try {
            // Only IllegalStateException is handled; any other exception propagates to the caller.
            ModuleConfig.loadModuleConfig();
        } catch (IllegalStateException e) {
            logger.logError("Erstinstallation: ModuleConfig konnte nicht geladen werden", e);
            
            JOptionPane.showMessageDialog(null,
                    e.getMessage(),
                    "Erstinstallation – Fehler",
                    JOptionPane.ERROR_MESSAGE);
            
            ShutdownManager.getInstance().shutdown();
        }
    }
    
    /**
     * Zeigt den Setup-Dialog an, falls erforderlich.
     * 
     * <p>Führt vorher einen erneuten Internet-Check durch.</p>
     * 
     * @param parent Das Eltern-JFrame (darf {@code null} sein)
     * @return true wenn der Setup-Dialog erfolgreich abgeschlossen wurde
     */
    public static boolean showSetupDialog(JFrame parent) {
        logger.logInfo("Erstinstallation: Starte Setup-Dialog...");
        
        // Vor dem Dialog nochmal prüfen ob Internet da ist
        ConnectionManager.resetCache();
        // The cache is reset first, so the result is fresh rather than the earlier cached value.
        if (!ConnectionManager.isInternetAvailable()) {
            logger.logWarning("Erstinstallation: Verbindung vor Setup-Dialog nicht verfügbar – prüfe erneut");
            // This returns at once when isRequired() is false. With setup marked complete there is
            // then no blocking, and the dialog call below still runs.
            ensureInternetConnection(); // Blockiert erneut bis Verbindung wieder da
        }
        
        boolean result = FirstTimeSetupDialog.showIfRequired(parent);
        
        if (result) {
            logger.logInfo("Erstinstallation: Setup-Dialog erfolgreich abgeschlossen");
        } else {
            logger.logWarning("Erstinstallation: Setup-Dialog wurde abgebrochen");
        }
        
        return result;
    }
}
