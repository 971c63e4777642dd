package core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import util.LogManager;

/**
 * Holds the application's base directory and the database path rules. Every member is static, so
 * all callers share one cached base path.
 */
public class DBPathHelper {

    private static final LogManager logger = LogManager.getInstance();

    // Einmal ermittelte Cidaris-Basis, danach für die gesamte Laufzeit fest.
    private static volatile String cachedBasePath;

    /** 
     * Basis-Pfad für alle Cidaris-Verzeichnisse.
     * Config-Installation und Datenbank verwenden denselben Wert.
     */
    public static String getBasePath() {
        // Double-checked locking. The volatile field is read once into a local, so after the first
        // computation callers return without taking the lock.
        String cached = cachedBasePath;
        if (cached != null) {
            return cached;
        }

        synchronized (DBPathHelper.class) {
            // Checked again under the lock, because another thread may have set the value between
            // the unlocked read and entering the monitor.
            if (cachedBasePath != null) {
                return cachedBasePath;
            }
            
            // Computed only once. Later changes to os.name or user.home do not affect the result
            // for the rest of the run.
            cachedBasePath = preferredBasePath();
            return cachedBasePath;
        }
    }

    private static String preferredBasePath() {
        if (isWindows()) {
            // On Windows this is a fixed drive root, "C:\Cidaris". Elsewhere it is under the home
            // directory, e.g. "/home/u/Cidaris".
            return "C:" + File.separator + "Cidaris";
        }
        return System.getProperty("user.home") + File.separator + "Cidaris";
    }
    
    public static boolean isWindows() {
        // A missing os.name falls back to "", which gives false. The match is a substring test on
        // the lower-cased name.
        return System.getProperty("os.name", "")
            .toLowerCase()
            .contains("win");
    }
    
    /**
     * Normalisiert den Datenbankpfad und entfernt die .mv.db Endung, falls vorhanden.
     */
    public static String normalizeDatabasePath(String dbPath) {
        if (dbPath == null || dbPath.trim().isEmpty()) {
            logger.logError("KRITISCH: dbPath ist null oder leer - verwende Fallback",
                new Exception("Ungültiger Datenbankpfad"));
            return getDefaultDatabasePath();
        }
        
        // Gives the base name without the H2 file suffix, e.g. "data/MainDatabase.mv.db" becomes
        // "data/MainDatabase".
        dbPath = removeMvDbExtension(dbPath);
        
        // Erneute Validierung nach removeMvDbExtension
        if (dbPath == null || dbPath.trim().isEmpty()) {
            logger.logError("KRITISCH: dbPath ist leer nach .mv.db-Entfernung - verwende Fallback",
                new Exception("Ungültiger Datenbankpfad"));
            return getDefaultDatabasePath();
        }
        
        // Stelle sicher, dass der Pfad nicht mit einem Separator endet
        if (dbPath.endsWith("/") || dbPath.endsWith("\\")) {
            logger.logWarning("dbPath endet mit Separator - füge MainDatabase hinzu");
            dbPath = dbPath + "MainDatabase";
        }
        
        return dbPath;
    }
    
    /**
     * Entfernt die .mv.db Endung aus einem Pfad, falls vorhanden.
     */
    public static String removeMvDbExtension(String dbPath) {
        if (dbPath != null && dbPath.endsWith(".mv.db")) {
            // 6 is the length of ".mv.db". The match is case-sensitive, so ".MV.DB" is left in
            // place.
            return dbPath.substring(0, dbPath.length() - 6);
        }
        return dbPath;
    }
    
    /**
     * Erstellt einen Standard-Datenbankpfad als Fallback.
     */
    public static String getDefaultDatabasePath() {
        // For example "C:\Cidaris\database\MainDatabase" on Windows.
        return getBasePath() + File.separator + "database" + File.separator + "MainDatabase";
    }

    /**
     * Prüft, ob ein Pfad auf ein Netzlaufwerk zeigt.
     * 
     * - UNC-Pfade (\\server\share) werden sofort erkannt
     * - Laufwerkspfade (X:) werden über den kanonischen Pfad bzw. den Laufwerkstyp geprüft
     * - Kann der Typ nicht bestimmt werden, wird ein Netzlaufwerk angenommen
     */
    public static boolean isNetworkPath(String path) {
        // Früher Ausstieg bei null/leeren Pfaden
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        
        // The lower-cased copy is used only for pattern tests. File is built from the original
        // path.
        String lower = path.toLowerCase().trim();
        
        // UNC-Pfade (\\server\share) sind NETZLAUFWERKE - sofort erkannt
        if (lower.startsWith("\\\\")) {
            return true;
        }
        
        try {
            // Prüfung nur für Laufwerkspfade
            if (lower.matches("^[a-z]:.*")) {
                // Kanonischen Pfad nur prüfen, wenn die Datei existiert
                File file = new File(path);
                // The canonical form is only resolved for existing files. If it starts with two
                // backslashes, the path counts as network.
                if (file.exists()) {
                    String canonicalPath = file.getCanonicalPath();
                    if (canonicalPath.toLowerCase().startsWith("\\\\")) {
                        return true;
                    }
                }

                // For example "x:\data" gives "X".
                String driveLetter = lower.substring(0, 1).toUpperCase();
                if (isNetworkDriveByType(driveLetter)) {
                    return true;
                }

                return false;
            }
        } catch (IOException e) {
            logger.logWarning("Konnte Pfad-Typ nicht bestimmen (IO), nehme an es ist ein Netzlaufwerk: " + path);
            return true;
        } catch (RuntimeException e) {
            logger.logWarning("Konnte Pfad-Typ nicht bestimmen, nehme an es ist ein Netzlaufwerk: " + path);
            return true;
        }
        
        // Unbekannter Pfad-Typ -> Annahme: kein Netzlaufwerk
        return false;
    }

    /**
     * Prüft, ob ein Pfad auf eine OneDrive-Locale-Kopie zeigt.
     * 
     * @param path Pfad zur .mv.db Datei
     * @return true wenn OneDrive erkannt
     */
    public static boolean isOneDrivePath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        
        String lower = path.toLowerCase().trim();
        
        // OneDrive-Pfade erkennen (verschiedene Varianten)
        // Verwende contains statt startsWith für robustere Erkennung
        return lower.contains("onedrive");
    }

    /**
     * Prüft den Laufwerk-Typ via WMIC (nur Windows).
     * DriveType 4 = Netzlaufwerk, 3 = fest, 2 = Wechselmedium, 5 = CD-ROM
     */
    public static boolean isNetworkDriveByType(String driveLetter) {
        try {
            // Runs wmic through cmd. Where cmd cannot be started, the resulting IOException is
            // caught and the method returns false.
            ProcessBuilder pb = new ProcessBuilder("cmd", "/c",
                    "wmic", "logicaldisk", "where",
                    "DeviceID=\"" + driveLetter + ":\"",
                    "get", "DriveType",
                    "/value");

            Process process = pb.start();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("DriveType=")) {
                    // "/value" output lines look like "DriveType=4". A bare "DriveType=" makes
                    // index 1 throw, which is caught below and gives false.
                    String driveType = line.split("=")[1].trim();
                    return "4".equals(driveType);
                }
            }

            // Auf Prozessende warten, wenn kein DriveType gefunden wurde
            process.waitFor();

        } catch (IOException e) {
            logger.logWarning("Konnte Laufwerkstyp nicht prüfen für " + driveLetter + " (IO): " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
            logger.logWarning("Laufwerkstyp-Prüfung unterbrochen für " + driveLetter);
        } catch (RuntimeException e) {
            logger.logWarning("Konnte Laufwerkstyp nicht prüfen für " + driveLetter + ": " + e.getMessage());
        }
        // Every failure or missing line returns false. This is the opposite default to the catch
        // blocks in isNetworkPath.
        return false;
    }
}
