package util;

import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * ============================================================
 * Taskleisten-Icon Hilfsklasse
 * 
 * Stellt sicher, dass das Anwendungs-Icon auch in der Taskleiste
 * angezeigt wird (Java 9+ Taskbar-API)
 * 
 * Wird die Taskleiste nicht unterstützt, bleibt es beim Fenster-Icon.
 * 
 * NUTZT ZENTRALE ICON-QUELLE: /rsc/cidaris_icon.svg
 * ============================================================
 */
public class TaskbarIconManager {
    
    /**
     * Shared application logger; every failure path below logs and returns false instead of
     * throwing.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Stays true once any call has set a taskbar icon; nothing in this class resets it to false.
     */
    private static boolean iconSetSuccessfully = false;
    
    /**
     * Setzt das Standard-Anwendungs-Icon für die Taskleiste
     * 
     * Nutzt UIUtils.getAppIconImage() für zentrale Icon-Verwaltung
     * 
     * @return true wenn Icon erfolgreich gesetzt wurde
     */
    public static boolean setDefaultTaskbarIcon() {
        // Each check returns false early, so callers only need to test the boolean result.
        try {
            // 1. Prüfen ob Taskbar unterstützt wird
            if (!Taskbar.isTaskbarSupported()) {
                logger.logDebug("Taskbar wird auf dieser Plattform nicht unterstützt");
                return false;
            }
            
            // Only called after isTaskbarSupported(), because getTaskbar() throws
            // UnsupportedOperationException on platforms without a taskbar.
            Taskbar taskbar = Taskbar.getTaskbar();
            
            // 2. Prüfen ob ICON_IMAGE Feature unterstützt wird
            if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                logger.logDebug("ICON_IMAGE-Feature wird auf dieser Plattform nicht unterstützt");
                return false;
            }
            
            // 3. Icon über zentrale Quelle laden (UIUtils)
            Image iconImage = UIUtils.getAppIconImage();
            
            // A missing icon is logged as a warning rather than debug, since the platform supports
            // the taskbar and only the image is lacking.
            if (iconImage == null) {
                logger.logWarning("Taskleisten-Icon konnte nicht geladen werden (zentrale Quelle: /rsc/cidaris_icon.svg)");
                return false;
            }
            
            // 4. Taskleisten-Icon setzen
            taskbar.setIconImage(iconImage);
            // Set only after setIconImage returned without throwing.
            iconSetSuccessfully = true;
            logger.logDebug("Taskleisten-Icon erfolgreich gesetzt (zentrale Quelle)");
            return true;
            
        } catch (UnsupportedOperationException e) {
            // Plattform unterstützt Taskbar nicht
            logger.logDebug("Taskleisten-Icon wird auf dieser Plattform nicht unterstützt: " + e.getMessage());
            return false;
            
        } catch (SecurityException e) {
            logger.logWarning("Keine Berechtigung zum Setzen des Taskleisten-Icons: " + e.getMessage());
            return false;
            
        } catch (Exception e) {
            logger.logDebug("Fehler beim Setzen des Taskleisten-Icons: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Setzt ein spezifisches Icon für die Taskleiste
     * 
     * Nutzt UIUtils für HighDPI-Icons
     * 
     * @param iconPath Pfad zum Icon (z.B. "/rsc/custom_icon.png")
     * @param width Ziel-Breite für HighDPI
     * @param height Ziel-Höhe für HighDPI
     * @return true wenn Icon erfolgreich gesetzt wurde
     */
    public static boolean setTaskbarIcon(String iconPath, int width, int height) {
        // Same checks as setDefaultTaskbarIcon, but without debug logs for the unsupported cases.
        try {
            // 1. Prüfen ob Taskbar unterstützt wird
            if (!Taskbar.isTaskbarSupported()) {
                return false;
            }
            
            Taskbar taskbar = Taskbar.getTaskbar();
            if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                return false;
            }
            
            // 2. HighDPI-Icon laden via zentralen UIUtils
            ImageIcon icon = UIUtils.createHighDPIIcon(iconPath, width, height);
            // A null icon from UIUtils means the path could not be loaded; the taskbar is left
            // unchanged.
            if (icon == null) {
                return false;
            }
            
            // 3. Taskleisten-Icon setzen
            Taskbar.getTaskbar().setIconImage(icon.getImage());
            iconSetSuccessfully = true;
            return true;
            
        } catch (Exception e) {
            logger.logDebug("Fehler beim Setzen des Taskleisten-Icons: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Setzt App-Icon für ein Window (Fenster + Taskleiste)
     * 
     * Für JFrame, JDialog - setzt sowohl Fenster- als auch Taskleisten-Icon.
     * Verwendet die zentrale Icon-Quelle aus UIUtils (/rsc/cidaris_icon.svg)
     * 
     * @param window Das JFrame, JDialog oder andere Window
     * @return true wenn mindestens eines der beiden Icons gesetzt wurde
     */
    public static boolean setAppIcon(Window window) {
        if (window == null) {
            logger.logDebug("TaskbarIconManager.setAppIcon: Window ist null");
            return false;
        }
        
        // The window icon and the taskbar icon are tracked separately, so a failure in one does
        // not stop the other.
        boolean windowIconSuccess = false;
        boolean taskbarIconSuccess = false;
        
        try {
            // 1. Fenster-Icon setzen (zentrale Quelle)
            Image iconImage = UIUtils.getAppIconImage();
            if (iconImage != null) {
                window.setIconImage(iconImage);
                windowIconSuccess = true;
            } else {
                logger.logWarning("App-Icon (zentrale Quelle) ist null - Fenster-Icon konnte nicht gesetzt werden");
            }
        } catch (Exception e) {
            // Window icon errors are swallowed here so the taskbar step below still runs.
            logger.logDebug("Fehler beim Setzen des Fenster-Icons: " + e.getMessage());
        }
        
        // 2. Taskleisten-Icon setzen
        taskbarIconSuccess = setDefaultTaskbarIcon();
        
        // 3. Erfolg wenn mindestens eines der Icons gesetzt wurde
        boolean overallSuccess = windowIconSuccess || taskbarIconSuccess;
        
        // If only the taskbar icon succeeded, no message is logged, but true is still returned.
        if (overallSuccess && windowIconSuccess && taskbarIconSuccess) {
            logger.logDebug("Fenster- und Taskbar-Icon erfolgreich gesetzt für: " + 
                    window.getClass().getSimpleName());
        } else if (windowIconSuccess) {
            logger.logDebug("Nur Fenster-Icon gesetzt (Taskbar nicht unterstützt) für: " + 
                    window.getClass().getSimpleName());
        }
        
        return overallSuccess;
    }
    
    /**
     * Überladene Methode für JFrame
     * 
     * @param frame Das JFrame
     * @return true wenn Icon erfolgreich gesetzt wurde
     */
    public static boolean setAppIcon(JFrame frame) {
        // The cast selects the Window overload; without it this call would resolve to itself and
        // recurse without end.
        return setAppIcon((Window) frame);
    }
    
    /**
     * Überladene Methode für JDialog
     * 
     * @param dialog Der JDialog
     * @return true wenn Icon erfolgreich gesetzt wurde
     */
    public static boolean setAppIcon(JDialog dialog) {
        // The cast selects the Window overload; without it this call would resolve to itself and
        // recurse without end.
        return setAppIcon((Window) dialog);
    }
    
    /**
     * Prüft ob ein Taskleisten-Icon gesetzt wurde
     */
    public static boolean isIconSet() {
        return iconSetSuccessfully;
    }
    
    /**
     * Prüft ob Taskbar-Icon-Support auf dem System verfügbar ist
     * 
     * @return true wenn Taskbar-Icon-Support verfügbar ist
     */
    public static boolean isSupported() {
        try {
            // Short-circuit order matters: getTaskbar() is only reached when a taskbar exists.
            return Taskbar.isTaskbarSupported() && 
                   Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE);
        } catch (Exception e) {
            // Any exception while probing is treated as unsupported.
            return false;
        }
    }
    
    /**
     * Gibt Diagnose-Informationen über Taskbar-Support zurück
     * 
     * Für Debugging-Zwecke
     * 
     * @return String mit Diagnose-Infos
     */
    public static String getSupportInfo() {
        try {
            if (!Taskbar.isTaskbarSupported()) {
                return "Taskbar nicht unterstützt";
            }
            
            Taskbar taskbar = Taskbar.getTaskbar();
            StringBuilder info = new StringBuilder();
            // Produces two lines, for example "Taskbar unterstützt: Ja" followed by "ICON_IMAGE
            // unterstützt: Nein".
            info.append("Taskbar unterstützt: Ja\n");
            info.append("ICON_IMAGE unterstützt: ")
                .append(taskbar.isSupported(Taskbar.Feature.ICON_IMAGE) ? "Ja" : "Nein");
            
            return info.toString();
            
        } catch (Exception e) {
            // The error message goes into the result instead of being thrown, so callers can
            // always print the result.
            return "Fehler beim Prüfen der Taskbar-Unterstützung: " + e.getMessage();
        }
    }
}
