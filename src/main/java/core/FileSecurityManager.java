/*
 * Detects changes to configuration and license files by comparing their SHA-256 hashes with values
 * kept in a central properties file under the base path. Checking is soft: a mismatch only logs a
 * warning and makes the check return false, while missing files and errors count as valid.
 * validateCriticalFiles, monitorFileChanges and loadSecureProperties all go through
 * validateFileIntegrity, which records a file's first hash as its baseline. saveSecureProperties
 * backs up the file, writes it, then stores the new hash both centrally and in a ".hash" file
 * beside it, so the next check matches. The only state shared between calls is on disk; nothing is
 * cached in memory.
 */
package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import util.LogManager;

/**
 * Sicherheitsmanager für Dateien im Cidaris-System
 * Implementiert Integritätsprüfung und Manipulationsschutz
 */
public class FileSecurityManager {
    private static final LogManager logger = LogManager.getInstance();
    
    // Kritische Dateien die besonders geschützt werden müssen
    private static final String[] CRITICAL_FILES = {
        "config/config.properties",
        "config/security.properties", 
        "config/traceability_config.properties",
        "config/license/cidaris.licensekey",
        "config/cidaris.licensekey"
    };
    
    // Backup-Verzeichnis für kritische Dateien
    private static final String BACKUP_DIR = "config/backup/";
    
    // Pfad zur zentralen Hash-Speicherung (unter dem Basis-Pfad)
    private static final String SECURITY_HASHES_PATH = DBPathHelper.getBasePath() + java.io.File.separator + "config" + java.io.File.separator + "security_hashes.properties";

    /** Normalisiert einen (ggf. absoluten) Pfad auf den Schlüssel in security_hashes.properties. */
    private static String normalizeIntegrityStorageKey(String filePath) {
        // Null or empty input is returned unchanged, so callers get back exactly what they passed.
        if (filePath == null || filePath.isEmpty()) {
            return filePath;
        }
        // Backslashes become forward slashes so Windows and Unix paths map to the same key.
        String norm = filePath.replace('\\', '/');
        // Known critical files win first, e.g. "C:\app\config\security.properties" becomes
        // "C:/app/config/security.properties", which ends with "/config/security.properties" and
        // yields "config/security.properties".
        for (String rel : CRITICAL_FILES) {
            if (norm.endsWith("/" + rel) || norm.equals(rel)) {
                return rel;
            }
        }
        // Fallback for other files: the first "/config/" segment is kept without its leading
        // slash, e.g. "/opt/x/config/other.properties" gives "config/other.properties".
        int cfg = norm.indexOf("/config/");
        if (cfg >= 0) {
            return norm.substring(cfg + 1);
        }
        return norm;
    }
    
    /**
     * Validiert die Integrität aller kritischen Dateien
     */
    public static boolean validateCriticalFiles() {
        logger.logDebug("Validiere Integrität kritischer Dateien...");
        // The loop does not stop at the first mismatch, so every file is checked and each unseen
        // file gets its baseline hash stored.
        boolean allValid = true;
        
        for (String filePath : CRITICAL_FILES) {
            if (!validateFileIntegrity(filePath)) {
                allValid = false;
            }
        }
        
        if (allValid) {
            logger.logDebug("Alle kritischen Dateien sind unverändert");
        } else {
            logger.logWarning(
                "Mindestens eine kritische Datei weicht vom gespeicherten Integritäts-Hash ab (Soft-Mode: Betrieb nicht blockiert; Speichern über die Anwendung aktualisiert den Hash)."
            );
        }
        
        // False means at least one existing file differs from its stored hash; missing files and
        // check errors never cause false.
        return allValid;
    }
    
    /**
     * Validiert die Integrität einer spezifischen Datei
     */
    private static boolean validateFileIntegrity(String filePath) {
        try {
            java.io.File file = new java.io.File(filePath);
            if (!file.exists()) {
                logger.logWarning("Integritätsprüfung: Datei nicht gefunden: " + filePath);
                // A missing file is reported but counts as valid, so optional files such as the
                // two license key locations do not fail the check.
                return true; // Datei existiert nicht, das ist OK
            }
            
            // Berechne aktuellen Hash
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The whole file is read into memory before hashing, unlike calculateFileHash, which
            // streams; both yield the same lowercase hex form.
            byte[] fileBytes = Files.readAllBytes(file.toPath());
            byte[] hash = digest.digest(fileBytes);
            String currentHash = bytesToHex(hash);
            
            // Lade gespeicherten Hash
            String expectedHash = loadExpectedHash(filePath);
            
            // Without a stored hash, the current content is trusted and saved as the reference for
            // later checks.
            if (expectedHash == null) {
                // Erster Hash - speichere ihn
                logger.logDebug("Integritätsprüfung: Erster Hash gespeichert für: " + filePath);
                saveExpectedHash(filePath, currentHash);
                return true;
            }
            
            // Vergleiche Hashes
            boolean isValid = currentHash.equals(expectedHash);
            if (isValid) {
                return true;
            }
            // Kein Rollback, kein FATAL: Dateiinhalt weicht vom zuletzt gespeicherten Hash ab.
            // Die Datei wird trotzdem geladen; der Hash wird beim nächsten Speichern aktualisiert.
            logger.logWarning(
                "Integritäts-Hash abweichend: " + filePath
                    + " (gespeichert: " + expectedHash.substring(0, 8) + "…, aktuell: " + currentHash.substring(0, 8)
                    + "…). Soft-Mode: Datei wird trotzdem geladen. Speichern über die Anwendung aktualisiert den Hash."
            );
            // This is the only path that returns false: the file exists, a hash is stored and the
            // two differ.
            return false;
            
        } catch (Exception e) {
            logger.logError("Fehler bei Integritätsprüfung: " + filePath, e);
            // Any failure, including read errors or a missing SHA-256 provider, is logged and
            // counts as valid so startup is not blocked.
            return true; // Fehler blockieren den Betrieb nicht
        }
    }
    
    /**
     * Konvertiert Bytes zu Hex-String
     */
    private static String bytesToHex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 digest gives 64
        // characters; a byte of -1 formats as "ff".
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }
    
    /**
     * Lädt den erwarteten Hash für eine Datei aus der Properties-Datei
     */
    private static String loadExpectedHash(String filePath) {
        try {
            // The hashes file is reread on every call, so edits by saveExpectedHash are seen
            // immediately.
            java.nio.file.Path securityFile = Paths.get(SECURITY_HASHES_PATH);
            if (!Files.exists(securityFile)) {
                return null; // Keine Hashes gespeichert
            }
            
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(securityFile)) {
                props.load(in);
            }

            // Lookup order is the normalized key, then the raw path, then the slash form, so
            // entries written under older key styles are still found.
            String key = normalizeIntegrityStorageKey(filePath);
            String h = props.getProperty(key);
            if (h != null) {
                return h.trim();
            }
            h = props.getProperty(filePath);
            if (h != null) {
                return h.trim();
            }
            String slash = filePath.replace('\\', '/');
            // Without backslashes the slash form equals the raw path already tried, so a third
            // lookup would be redundant.
            if (slash.equals(filePath)) {
                return null;
            }
            h = props.getProperty(slash);
            return h == null ? null : h.trim();
        } catch (Exception e) {
            logger.logWarning("Fehler beim Laden des erwarteten Hash für: " + filePath + " - " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Speichert den erwarteten Hash für eine Datei in die Properties-Datei
     */
    private static void saveExpectedHash(String filePath, String hash) {
        try {
            java.nio.file.Path securityFile = Paths.get(SECURITY_HASHES_PATH);
            Files.createDirectories(securityFile.getParent());
            
            // Lade bestehende Properties oder erstelle neue
            Properties props = new Properties();
            // Existing entries are loaded first because store below rewrites the whole file;
            // skipping this would drop the hashes of all other files.
            if (Files.exists(securityFile)) {
                try (InputStream in = Files.newInputStream(securityFile)) {
                    props.load(in);
                }
            }
            String storageKey = normalizeIntegrityStorageKey(filePath);
            // Storing under the normalized key lets absolute and relative forms of the same path
            // later resolve to one entry.
            props.setProperty(storageKey, hash);
            
            // Speichere aktualisierte Properties
            try (java.io.OutputStream out = Files.newOutputStream(securityFile)) {
                props.store(out, "Security hashes for file integrity validation");
            }
            
            logger.logDebug("Hash gespeichert für: " + filePath);
            
        } catch (Exception e) {
            logger.logError("Fehler beim Speichern des Hash für: " + filePath, e);
        }
    }
    
    /**
     * Berechnet SHA-256 Hash einer Datei
     */
    private static String calculateFileHash(java.io.File file) throws IOException, NoSuchAlgorithmException {
        // Streams the file in 8 KB chunks and emits the same hex format as bytesToHex, so its
        // result can be compared with stored hashes.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        
        byte[] hashBytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hashBytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
    
    /**
     * Lädt den gespeicherten Hash einer Datei (.hash-Datei)
     */
    private static String loadStoredHash(String filePath) {
        try {
            // The sidecar hash sits next to the file with ".hash" appended, e.g.
            // "config/config.properties.hash".
            String hashFilePath = filePath + ".hash";
            java.io.File hashFile = new java.io.File(hashFilePath);
            if (!hashFile.exists()) {
                return null;
            }
            
            // Decoded with the platform default charset and trimmed so trailing newlines do not
            // affect comparisons.
            return new String(Files.readAllBytes(hashFile.toPath())).trim();
            
        } catch (Exception e) {
            logger.logWarning("Fehler beim Laden des gespeicherten Hashs: " + filePath);
            return null;
        }
    }
    
    /**
     * Speichert den Hash einer Datei
     */
    private static void saveFileHash(String filePath, String hash) {
        try {
            String hashFilePath = filePath + ".hash";
            java.io.File hashFile = new java.io.File(hashFilePath);
            hashFile.getParentFile().mkdirs();
            Files.write(hashFile.toPath(), hash.getBytes());
            logger.logDebug("Hash gespeichert: " + hashFilePath);
        } catch (Exception e) {
            logger.logError("Fehler beim Speichern des Hashs: " + filePath, e);
        }
    }
    
    /**
     * Erstellt ein Backup einer Datei
     */
    public static boolean createBackup(String filePath) {
        try {
            java.io.File sourceFile = new java.io.File(filePath);
            // A missing source returns false; for a file saved the first time,
            // saveSecureProperties only logs this and continues.
            if (!sourceFile.exists()) {
                logger.logWarning("Datei für Backup nicht gefunden: " + filePath);
                return false;
            }
            
            // Erstelle Backup-Verzeichnis
            java.io.File backupDir = new java.io.File(BACKUP_DIR);
            backupDir.mkdirs();
            
            // Erstelle Backup-Dateiname mit Zeitstempel
            String timestamp = String.valueOf(System.currentTimeMillis());
            String fileName = new File(filePath).getName();
            // Example: "config/config.properties" becomes
            // "config/backup/config.properties.<millis>.backup", so each save keeps a separate
            // copy.
            String backupPath = BACKUP_DIR + fileName + "." + timestamp + ".backup";
            
            // Kopiere Datei
            Files.copy(sourceFile.toPath(), Paths.get(backupPath));
            
            logger.logDebug("Backup erstellt: " + backupPath);
            return true;
            
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen des Backups: " + filePath, e);
            return false;
        }
    }
    
    /**
     * Lädt Properties mit Sicherheitsvalidierung
     */
    public static Properties loadSecureProperties(String filePath) {
        try {
            // Integritätsprüfung vor dem Laden (Soft-Mode: Abweichung blockiert nicht)
            validateFileIntegrity(filePath);
            
            Properties props = new Properties();
            // Read as UTF-8 through a reader, matching saveSecureProperties, instead of the
            // ISO-8859-1 that Properties.load(InputStream) uses.
            try (java.io.InputStreamReader isr = 
                new java.io.InputStreamReader(new java.io.FileInputStream(filePath), 
                StandardCharsets.UTF_8)) {
                props.load(isr);
            }
            
            logger.logDebug("Properties sicher geladen: " + filePath);
            return props;
            
        } catch (Exception e) {
            logger.logError("Fehler beim sicheren Laden der Properties: " + filePath, e);
            // Any failure, including a missing file, yields null rather than empty Properties, so
            // callers must check for null.
            return null;
        }
    }
    
    /**
     * Speichert Properties mit Sicherungsmaßnahmen
     */
    public static boolean saveSecureProperties(String filePath, Properties props) {
        try {
            // Erstelle Backup vor dem Speichern
            if (!createBackup(filePath)) {
                logger.logWarning("Backup-Erstellung fehlgeschlagen, speichere trotzdem...");
            }
            
            // Speichere Properties
            java.io.File file = new java.io.File(filePath);
            file.getParentFile().mkdirs();
            
            try (java.io.OutputStreamWriter osw = 
                new java.io.OutputStreamWriter(new java.io.FileOutputStream(file), 
                StandardCharsets.UTF_8)) {
                // The header comment contains the current time, so the file bytes and therefore
                // its hash change on every save even if the properties are the same.
                props.store(osw, "Cidaris Configuration - " + java.time.LocalDateTime.now());
            }
            
            // Aktualisiere Hash (.hash-Datei und zentrale security_hashes.properties)
            String newHash = calculateFileHash(file);
            saveFileHash(filePath, newHash);
            // Updating the central entry is what lets the next validateFileIntegrity call match;
            // without it, every save would show up as a deviation.
            saveExpectedHash(filePath, newHash);
            
            logger.logDebug("Properties sicher gespeichert: " + filePath);
            return true;
            
        } catch (Exception e) {
            logger.logError("Fehler beim sicheren Speichern der Properties: " + filePath, e);
            return false;
        }
    }
    
    /**
     * Überwacht Dateiänderungen in kritischen Dateien
     */
    public static int monitorFileChanges() {
        int changedFiles = 0;
        
        // Same checks as validateCriticalFiles, but the result is a count from 0 to the number of
        // critical files rather than a flag.
        for (String filePath : CRITICAL_FILES) {
            if (!validateFileIntegrity(filePath)) {
                changedFiles++;
            }
        }
        
        if (changedFiles > 0) {
            logger.logWarning("Überwachung: " + changedFiles + " kritische Datei(en) weichen vom gespeicherten Hash ab.");
        }
        
        return changedFiles;
    }
    
    /**
     * Initialisiert die Datei-Sicherheit
     */
    public static void initialize() {
        // Creates the backup directory, then validates, which on a first run stores baseline
        // hashes for every critical file that exists.
        logger.logDebug("Initialisiere Datei-Sicherheit...");
        
        // Erstelle Backup-Verzeichnis
        new java.io.File(BACKUP_DIR).mkdirs();
        
        // Validiere alle kritischen Dateien
        validateCriticalFiles();
        
        logger.logDebug("Datei-Sicherheit initialisiert");
    }
}
