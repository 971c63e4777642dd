package core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import util.LogManager;

/**
 * Builds the folder layout under DBPathHelper.getBasePath() and seeds default files. Every failure
 * is only logged and never thrown, so startup continues.
 */
public class FileInitializer {
    private static final LogManager logger = LogManager.getInstance();

    private static final String[] SUBFOLDERS = {
        "config", "database", "license", "logs", "updates", "rsc"
    };

    /**
     * Erstellt alle notwendigen Unterverzeichnisse unter dem Basis-Pfad
     */
    public static void initDirectories() {
        String basePath = DBPathHelper.getBasePath();
        for (String folder : SUBFOLDERS) {
            Path path = Paths.get(basePath, folder);
            createDirectory(path);
        }

        // Standard-Lizenz-Unterverzeichnis explizit anlegen
        Path licensePath = Paths.get(basePath, "license");
        // "license" is already in SUBFOLDERS, so this call finds the folder present and at most
        // restores write permission.
        createDirectory(licensePath);

        // Default external_services_config.properties in den Config-Pfad kopieren
        Path externalServicesTarget = Paths.get(basePath, "config", "external_services_config.properties");
        // This runs after the loop, so the config folder normally exists already. An existing file
        // is never overwritten, so local edits survive.
        copyDefaultFileIfNotExists("/rsc/defaults/external_services_config.properties", externalServicesTarget);
    }

    /**
     * Erstellt ein Verzeichnis, falls es nicht existiert. Macht es schreibbar.
     */
    private static void createDirectory(Path path) {
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path);
                logger.logDebug("Erstellt: " + path);
                
                // Setze Berechtigungen nach Erstellung
                File dir = path.toFile();
                if (dir.exists()) {
                    // Passing false as the second argument grants write access to all users, not
                    // only the owner. The dos:readonly attribute exists only on DOS-style file
                    // systems; elsewhere setAttribute throws and the exception is ignored.
                    dir.setWritable(true, false);
                    try {
                        Files.setAttribute(path, "dos:readonly", false);
                    } catch (Exception e) {
                        // Ignoriere - ist normal auf Non-Windows Systemen
                    }
                    logger.logDebug("Berechtigungen gesetzt für: " + path);
                }
            } else {
                // Stelle sicher, dass bestehende Verzeichnisse schreibbar sind
                File dir = path.toFile();
                // Existing directories are only touched when they are not writable.
                if (!dir.canWrite()) {
                    dir.setWritable(true, false);
                    try {
                        Files.setAttribute(path, "dos:readonly", false);
                    } catch (Exception e) {
                        // Ignoriere - ist normal auf Non-Windows Systemen
                    }
                    logger.logDebug("Berechtigungen korrigiert für: " + path);
                }
            }
        } catch (IOException e) {
            // Only the failing folder is skipped; initDirectories carries on with the next entry.
            logger.logWarning("Fehler beim Erstellen von " + path + ": " + e.getMessage());
        }
    }

    /**
     * Kopiert eine Standard-Datei aus dem /rsc-Verzeichnis in das Zielverzeichnis (falls nicht vorhanden).
     */
    public static void copyDefaultFileIfNotExists(String resourcePath, String targetPath) {
        copyDefaultFileIfNotExists(resourcePath, Paths.get(targetPath));
    }
    
    /**
     * Kopiert eine Standard-Datei aus dem /rsc-Verzeichnis in das Zielverzeichnis (falls nicht vorhanden).
     */
    public static void copyDefaultFileIfNotExists(String resourcePath, Path targetPath) {
        if (!Files.exists(targetPath)) {
            try (InputStream in = FileInitializer.class.getResourceAsStream(resourcePath)) {
                if (in != null) {
                    // The parent is created here as well, so the copy also works when
                    // initDirectories has not run.
                    Files.createDirectories(targetPath.getParent());
                    Files.copy(in, targetPath);
                    logger.logDebug("Kopiert: " + resourcePath + " → " + targetPath);
                } else {
                    // A missing classpath resource leaves the target absent, so the next call
                    // tries again.
                    logger.logWarning("Resource nicht gefunden: " + resourcePath);
                }
            } catch (IOException e) {
                logger.logWarning("Fehler beim Kopieren von " + resourcePath + ": " + e.getMessage());
            }
        }
    }

    /**
     * Liefert den absoluten Pfad zu einer Datei im gewünschten Unterordner.
     */
    public static String getPath(String subFolder, String fileName) {
        // The parts are only joined; nothing checks that the folder or file exists.
        return Paths.get(DBPathHelper.getBasePath(), subFolder, fileName).toString();
    }

    /**
     * Testmethode – falls direkt ausgeführt.
     */
    public static void main(String[] args) {
        initDirectories();
    }
}
