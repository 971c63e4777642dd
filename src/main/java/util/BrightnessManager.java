/*
 * Reads, lowers and restores the Windows screen brightness by starting PowerShell processes that
 * query and call the WMI brightness classes. dimSystem remembers the level read before the first
 * dim in shared static state, and restoreSystem writes that level back once and clears it, so a
 * dim followed by a restore brings back the starting level. Every method returns false or -1 on
 * non-Windows systems or on errors and logs the cause only at debug level.
 */
package util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Optional;

/**
 * Verwaltung der Windows-System-Helligkeit
 */
public final class BrightnessManager {
    
    private static final LogManager logger = LogManager.getInstance();
    
    /**
     * Brightness from before the first dim; null means nothing to restore, and later dims do not
     * overwrite it.
     */
    private static volatile Integer savedBrightness = null;
    /**
     * Only a true result is cached; a failed check is run again on the next call.
     */
    private static volatile boolean systemBrightnessSupported = false;
    
    private BrightnessManager() {
    }
    
    /**
     * Prüft, ob Windows-System-Helligkeitssteuerung verfügbar ist
     */
    public static boolean isSystemBrightnessSupported() {
        if (systemBrightnessSupported) return true;
        if (!isWindows()) return false;
        
        try {
            int current = getSystemBrightness();
            // Any reading of 0 or more counts as support; getSystemBrightness returns -1 on
            // failure.
            systemBrightnessSupported = current >= 0;
        } catch (Exception e) {
            logger.logDebug("System-Helligkeit nicht verfügbar: " + e.getMessage());
        }
        return systemBrightnessSupported;
    }
    
    /**
     * Liest aktuelle Windows-Bildschirmhelligkeit (0-100), -1 bei Fehler
     */
    public static int getSystemBrightness() {
        if (!isWindows()) return -1;
        try {
            // Prints the CurrentBrightness value of the monitor; only the first output line is
            // read, so with several monitors the first value is used.
            String script = "Get-WmiObject -Namespace root\\wmi -Class WmiMonitorBrightness | Select-Object -ExpandProperty CurrentBrightness";
            Process p = Runtime.getRuntime().exec(new String[]{
                "powershell.exe", "-NoProfile", "-Command", script
            });
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = r.readLine();
                if (line != null) {
                    // Returns straight away once a line is read, without waiting for the process;
                    // a line that is not a number throws and ends in -1.
                    return Integer.parseInt(line.trim());
                }
            }
            p.waitFor();
        } catch (Exception e) {
            logger.logDebug("Helligkeit auslesen: " + e.getMessage());
        }
        return -1;
    }
    
    /**
     * Reduziert die Windows-Bildschirmhelligkeit
     * @param targetBrightness Ziel-Helligkeit 0-100
     * @return true wenn erfolgreich
     */
    public static boolean dimSystem(int targetBrightness) {
        if (!isWindows()) return false;
        
        try {
            // Speichere aktuelle Helligkeit zum Wiederherstellen
            int current = getSystemBrightness();
            // Saves only if the reading worked and nothing is saved yet, so dimming twice still
            // keeps the level from before the first dim.
            if (current >= 0 && savedBrightness == null) {
                savedBrightness = current;
            }
            
            // Clamps the target to 0–100 before it goes into the script, so 150 becomes 100 and -5
            // becomes 0; success is judged only by PowerShell's exit code.
            String script = String.format(
                "$m = Get-WmiObject -Namespace root\\wmi -Class WmiMonitorBrightnessMethods; " +
                "$m.WmiSetBrightness(0, %d)",
                Math.max(0, Math.min(100, targetBrightness))
            );
            Process p = Runtime.getRuntime().exec(new String[]{
                "powershell.exe", "-NoProfile", "-Command", script
            });
            p.waitFor();
            return p.exitValue() == 0;
        } catch (Exception e) {
            logger.logDebug("System-Helligkeit reduzieren: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Stellt die ursprüngliche Windows-Bildschirmhelligkeit wieder her
     */
    public static boolean restoreSystem() {
        // Without a saved level, such as when no dim ran or the earlier read failed, there is
        // nothing to restore and the method returns false.
        if (!isWindows() || savedBrightness == null) return false;
        
        try {
            int target = savedBrightness;
            // Clears the saved level before running the script, so a failed restore cannot be
            // retried, and the next dim saves a new starting level.
            savedBrightness = null;
            
            String script = String.format(
                "$m = Get-WmiObject -Namespace root\\wmi -Class WmiMonitorBrightnessMethods; " +
                "$m.WmiSetBrightness(0, %d)",
                target
            );
            Process p = Runtime.getRuntime().exec(new String[]{
                "powershell.exe", "-NoProfile", "-Command", script
            });
            p.waitFor();
            return p.exitValue() == 0;
        } catch (Exception e) {
            logger.logDebug("System-Helligkeit wiederherstellen: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Liefert die gespeicherte Helligkeit, falls vorhanden
     */
    public static Optional<Integer> getSavedBrightness() {
        return Optional.ofNullable(savedBrightness);
    }
    
    private static boolean isWindows() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Matches any os.name that contains "win" in any letter case.
        return os.contains("win");
    }
}
