/*
 * Builds the file locations of config.properties and its .bak backup in two places. One is a
 * config folder under the base path from DBPathHelper, the other a config folder under the JVM
 * working directory. A slash-prefixed resource-style path is also offered. Each getter rebuilds
 * its Path from the current values on every call.
 */
package core;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Dateipfade für Konfigurationsdateien (ProgramData, ProgramFiles, intern).
 */
public class ConfigPaths {
    private static final String CONFIG_DIR = "config";
    private static final String CONFIG_FILE = "config.properties";
    private static final String BACKUP_FILE = "config.properties.bak";

    public static String getBasePath() {
        return DBPathHelper.getBasePath();
    }

    public static Path getProgramDataPath() {
        return Paths.get(getBasePath(), CONFIG_DIR, CONFIG_FILE);
    }

    public static Path getProgramDataBackupPath() {
        return Paths.get(getBasePath(), CONFIG_DIR, BACKUP_FILE);
    }

    // ProgramFiles-Pfade (relativ zum Arbeitsverzeichnis)
    public static Path getProgramFilesPath() {
        // Resolved against the user.dir system property, so the result depends on the directory
        // the JVM was started from.
        return Paths.get(System.getProperty("user.dir"), CONFIG_DIR, CONFIG_FILE);
    }

    public static Path getProgramFilesBackupPath() {
        return Paths.get(System.getProperty("user.dir"), CONFIG_DIR, BACKUP_FILE);
    }

    // Interner Pfad
    public static String getInternalPath() {
        return "/" + CONFIG_DIR + "/" + CONFIG_FILE;
    }

    /**
     * Creates the config folder under the base path, with any missing parent folders, and does
     * nothing when it already exists.
     */
    public static void createProgramDataDirectory() {
        File dir = getProgramDataPath().getParent().toFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
