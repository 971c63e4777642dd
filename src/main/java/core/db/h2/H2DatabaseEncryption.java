package core.db.h2;

import core.Config;
import core.DBPathHelper;
import core.PasswordEncryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import util.LogManager;

/**
 * Supplies the key H2 uses for CIPHER=AES. On disk the key is stored only after PasswordEncryption
 * has encrypted it with the master key. Callers always receive the plain Base64 key.
 */
public class H2DatabaseEncryption {
    
    private static final LogManager logger = LogManager.getInstance();
    private static final String H2_ENCRYPTION_CONFIG_FILE = "h2_encryption.properties";
    private static final String H2_KEY_ENCRYPTION_KEY = "H2_DB_ENCRYPTION_KEY";

    /**
     * Generiert einen neuen H2-Verschlüsselungsschlüssel
     * @return Der generierte Schlüssel (Base64-kodiert)
     */
    public static String generateH2EncryptionKey() {
        // 32 random bytes encode to a 44-character Base64 string (11 groups of four, with one '='
        // pad). Base64 contains no space, so the split in combinePassword stays unambiguous.
        // Returns null on failure, and every caller treats null as "no key".
        try {
            SecureRandom random = new SecureRandom();
            byte[] keyBytes = new byte[32]; // 256-bit Schlüssel
            random.nextBytes(keyBytes);
            String key = Base64.getEncoder().encodeToString(keyBytes);
            
            logger.logDebug("Neuer H2-Verschlüsselungsschlüssel generiert");
            return key;
        } catch (RuntimeException e) {
            logger.logError("Fehler beim Generieren des H2-Verschlüsselungsschlüssels", e);
            return null;
        }
    }

    /**
     * Lädt den H2-Verschlüsselungsschlüssel aus der Konfigurationsdatei.
     * Im Client-Modus wird zuerst aus der Client-Konfiguration geladen (Server-Schlüssel).
     * @return Der entschlüsselte Schlüssel oder null
     */
    public static String loadH2EncryptionKey() {
        // Lookup order is client config, then the primary file, then the legacy file, then a
        // freshly created key. A new key is made only outside client mode, and only when no .mv.db
        // file exists, because a new key cannot open a database written with the old one. Null
        // means no usable key.
        try {
            // Im Client-Modus: Schlüssel aus Client-Konfiguration laden
            boolean isClientMode = Config.isClientMode();
            if (isClientMode) {
                String clientConfigKey = Config.get("h2.encryption.key", "");
                if (clientConfigKey != null && !clientConfigKey.trim().isEmpty()) {
                    // Im Client-Modus kommt der Schlüssel vom Server in der Config (bereits entschlüsselt)
                    logger.logDebug("H2-Verschlüsselungsschlüssel aus Client-Konfiguration geladen (Server: " + Config.getH2ServerHost() + ")");
                    return clientConfigKey;
                } else {
                    // Im Client-Modus: Wenn kein Schlüssel in Config, versuche trotzdem lokale Datei (falls vorhanden)
                    // Aber logge Warnung, da Client keine Datenbank erstellen sollte
                    logger.logWarning("WARNUNG: Client-Modus aktiv, aber kein Verschlüsselungsschlüssel konfiguriert! Bitte den Schlüssel vom Server unter 'Verbindungsinfo für Clients' kopieren.");
                }
            }
            
            // Aktuellen und Legacy-Pfad probieren
            String configPath = getH2EncryptionConfigPath();
            File configFile = new File(configPath);
            // The legacy path is tried only when the primary file is absent, so the primary file
            // wins when both exist.
            if (!configFile.exists()) {
                String legacyPath = getLegacyH2EncryptionConfigPath();
                if (legacyPath != null) {
                    File legacyFile = new File(legacyPath);
                    if (legacyFile.exists()) {
                        configFile = legacyFile;
                        configPath = legacyPath;
                        logger.logInfo("H2-Verschlüsselungsschlüssel aus Legacy-Pfad geladen: " + legacyPath);
                    }
                }
            }
            if (!configFile.exists()) {
                // Im Client-Modus: Wenn keine lokale Konfiguration vorhanden ist, kann kein Schlüssel erstellt werden
                if (isClientMode) {
                    logger.logWarning("Im Client-Modus kann kein lokaler Schlüssel erstellt werden - der Schlüssel muss vom Server kommen!");
                    return null;
                }
                // Nur bei bestehender Datenbank: kein neuen Schlüssel erstellen, um Wiederherstellung zu ermöglichen
                String dbPathForNew = Config.getDatabasePath();
                if (dbPathForNew != null && !dbPathForNew.trim().isEmpty()) {
                    // The configured path may carry the .mv.db suffix or not; for example
                    // "data/app" is checked as "data/app.mv.db".
                    File dbFileCheck = new File(dbPathForNew.endsWith(".mv.db") ? dbPathForNew : dbPathForNew + ".mv.db");
                    if (dbFileCheck.exists()) {
                        logger.logWarning("h2_encryption.properties fehlt, aber Datenbank existiert – bitte aus Backup wiederherstellen. Kein neuer Schlüssel erstellt.");
                        return null;
                    }
                }
                logger.logDebug("H2-Verschlüsselungskonfiguration existiert nicht, erstelle neue");
                return createNewH2EncryptionConfig();
            }
            
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(configFile)) {
                props.load(fis);
            }
            
            String encryptedKey = props.getProperty("h2.encryption.key");
            String decryptedKey = null;
            if (encryptedKey != null && !encryptedKey.trim().isEmpty()) {
                // Schlüssel zum aktuellen Master-Key migrieren, falls nötig
                migrateH2KeyIfNeeded(configPath, props, encryptedKey);
                
                // Schlüssel entschlüsseln (erforderlich, da Schlüssel mit Master-Key verschlüsselt gespeichert ist)
                decryptedKey = PasswordEncryption.decryptPassword(encryptedKey);
            }
            // Null here covers three cases: no key property, a blank property, or a value
            // PasswordEncryption could not decrypt.
            if (decryptedKey == null) {
                // Im Client-Modus: Ohne verwendbaren lokalen Schlüssel kann kein Schlüssel erstellt werden
                if (isClientMode) {
                    logger.logWarning("Im Client-Modus kann kein lokaler Schlüssel erstellt werden - der Schlüssel muss vom Server kommen!");
                    return null;
                }
                // Nur bei bestehender Datenbank: kein neuen Schlüssel erstellen (Master-Key evtl. geändert/nicht verfügbar)
                String dbPath = Config.getDatabasePath();
                if (dbPath != null && !dbPath.trim().isEmpty()) {
                    File dbFile = new File(dbPath.endsWith(".mv.db") ? dbPath : dbPath + ".mv.db");
                    if (dbFile.exists()) {
                        logger.logWarning("H2-Verschlüsselungsschlüssel konnte nicht entschlüsselt werden (z.B. Master-Key geändert). Bestehende Datenbank existiert – erstelle KEINEN neuen Schlüssel, um Wiederherstellung zu ermöglichen. Bitte master.key und/oder h2_encryption.properties aus Backup wiederherstellen.");
                        return null;
                    }
                }
                logger.logWarning("H2-Verschlüsselungsschlüssel konnte nicht geladen werden, erstelle neuen");
                return createNewH2EncryptionConfig();
            }
            
            logger.logDebug("H2-Verschlüsselungsschlüssel erfolgreich aus lokaler Datei geladen");
            // This runs after migration, so the copy receives the rewritten value. A failed copy
            // is only logged, and the loaded key is still returned.
            if (!configPath.equals(getH2EncryptionConfigPath())) {
                copyToPrimaryConfigPath(configFile, getH2EncryptionConfigPath());
            }
            return decryptedKey;

        } catch (IOException | SecurityException e) {
            logger.logError("Fehler beim Laden des H2-Verschlüsselungsschlüssels", e);
            // Im Client-Modus niemals neuen Schlüssel erstellen
            String serverHost = Config.get("h2.host", "localhost");
            // Here client mode is derived from h2.host. Any non-empty host other than "localhost"
            // counts as client mode, and then no key is created.
            boolean isClientMode = !"localhost".equals(serverHost) && !serverHost.isEmpty();
            if (isClientMode) {
                return null;
            }
            // Nur bei bestehender Datenbank: kein neuen Schlüssel erstellen
            String dbPath = Config.getDatabasePath();
            if (dbPath != null && !dbPath.trim().isEmpty()) {
                File dbFile = new File(dbPath.endsWith(".mv.db") ? dbPath : dbPath + ".mv.db");
                if (dbFile.exists()) {
                    logger.logWarning("Bestehende Datenbank gefunden – kein neuer H2-Schlüssel erstellt.");
                    return null;
                }
            }
            logger.logWarning("H2-Verschlüsselungsschlüssel konnte nicht geladen werden, erstelle neuen");
            return createNewH2EncryptionConfig();
        }
    }

    /**
     * Erstellt eine neue H2-Verschlüsselungskonfiguration
     * @return Der neu erstellte Schlüssel
     */
    private static String createNewH2EncryptionConfig() {
        // Writes the primary file, replacing any existing one, including one whose key could not
        // be decrypted. Callers reach this only when no database file exists. Returns the plain
        // key, not the encrypted form that is stored.
        try {
            String newKey = generateH2EncryptionKey();
            if (newKey == null) {
                return null;
            }
            
            // Schlüssel mit dem Master-Key verschlüsseln
            String encryptedKey = PasswordEncryption.encryptPassword(newKey);
            
            if (encryptedKey == null) {
                logger.logError("Fehler beim Verschlüsseln des H2-Schlüssels", new Exception("H2-Schlüssel Verschlüsselung fehlgeschlagen"));
                return null;
            }
            
            // Konfigurationsdatei erstellen oder aktualisieren
            String configPath = getH2EncryptionConfigPath();
            File configFile = new File(configPath);
            // The path always contains separators, so getParentFile is non-null. A false result
            // from mkdirs is ignored; a missing directory then surfaces as an IOException when the
            // file is opened below.
            configFile.getParentFile().mkdirs();
            
            Properties props = new Properties();
            props.setProperty("h2.encryption.key", encryptedKey);
            // Creation time in epoch milliseconds.
            props.setProperty("h2.encryption.created", String.valueOf(System.currentTimeMillis()));
            props.setProperty("h2.encryption.version", "1.0");
            
            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                props.store(fos, "H2 Database Encryption Configuration");
            }
            
            logger.logDebug("Neue H2-Verschlüsselungskonfiguration erstellt: " + configPath);
            return newKey;
            
        } catch (IOException | SecurityException e) {
            logger.logError("Fehler beim Erstellen der H2-Verschlüsselungskonfiguration", e);
            return null;
        }
    }

    /**
     * Gibt den Pfad zur H2-Verschlüsselungskonfigurationsdatei zurück (Basispfad + config).
     */
    private static String getH2EncryptionConfigPath() {
        return DBPathHelper.getBasePath() + File.separator + "config" + File.separator + "h2_encryption.properties";
    }

    /**
     * Kopiert die H2-Verschlüsselungskonfiguration von einem Quellpfad (z.B. Legacy) an einen Zielpfad.
     * Fehler werden nur geloggt, nicht geworfen – der Schlüssel ist bereits geladen.
     */
    private static void copyToPrimaryConfigPath(File sourceFile, String targetPath) {
        try {
            File targetFile = new File(targetPath);
            targetFile.getParentFile().mkdirs();
            // Copies rather than moves, so the legacy file stays in place.
            Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.logInfo("H2-Verschlüsselungskonfiguration von Legacy-Pfad nach " + targetPath + " kopiert");
        } catch (Exception e) {
            logger.logWarning("Konnte H2-Config nicht nach Standard-Pfad kopieren: " + e.getMessage());
        }
    }

    /** Legacy-Pfad unter ProgramData (Rückwärtskompatibilität). */
    private static String getLegacyH2EncryptionConfigPath() {
        // Without a ProgramData environment variable there is no legacy path, and null is
        // returned.
        String programData = System.getenv("ProgramData");
        if (programData != null && !programData.isEmpty()) {
            return programData + File.separator + "Cidaris" + File.separator + "config" + File.separator + "h2_encryption.properties";
        }
        return null;
    }

    /**
     * Migriert den verschlüsselten H2-Schlüssel zum aktuellen Master-Key, falls nötig,
     * und schreibt die Konfiguration zurück. Fehler werden nur geloggt.
     */
    private static void migrateH2KeyIfNeeded(String configPath, Properties props, String encryptedKey) {
        try {
            // A null result means the value needs no migration, and the file is left untouched.
            // The caller still decrypts the value as it was read before migration.
            String migrated = PasswordEncryption.migrateEncryptedValue(encryptedKey);
            if (migrated != null) {
                props.setProperty("h2.encryption.key", migrated);
                try (FileOutputStream fos = new FileOutputStream(configPath)) {
                    props.store(fos, "H2 Database Encryption Configuration");
                }
                logger.logInfo("H2-Verschlüsselungsschlüssel zum aktuellen Master-Key migriert");
            }
        } catch (Exception e) {
            logger.logWarning("Fehler bei der Migration des H2-Verschlüsselungsschlüssels: " + e.getMessage());
        }
    }

    /**
     * Prüft ob H2-Datenbankverschlüsselung aktiviert ist
     * @return true wenn Verschlüsselung aktiviert ist
     */
    public static boolean isH2EncryptionEnabled() {
        // This is not a pure check: loading can create and write a new key file.
        try {
            String key = loadH2EncryptionKey();
            return key != null && !key.trim().isEmpty();
        } catch (Exception e) {
            logger.logWarning("Fehler beim Prüfen der H2-Verschlüsselung: " + e.getMessage());
            return false;
        }
    }

    /**
     * Erstellt eine verschlüsselte H2-Datenbankverbindung
     * @param basePath Der Basis-Pfad der Datenbank
     * @param isShared Ob die Datenbank im Shared-Modus laufen soll
     * @return Die JDBC-URL für die verschlüsselte H2-Datenbank
     */
    public static String createEncryptedH2Url(String basePath, boolean isShared) {
        // The key never goes into the URL; the same key must reach the password through
        // combinePassword. If loading yields null here, the overload below tries to load it once
        // more.
        String encryptionKey = loadH2EncryptionKey();
        return createEncryptedH2Url(basePath, isShared, encryptionKey);
    }
    
    /**
     * Erstellt eine verschlüsselte H2-Datenbankverbindung mit einem übergebenen Schlüssel
     * @param basePath Basis-Pfad der Datenbank (ohne .mv.db Extension)
     * @param isShared Ob geteilt (AUTO_SERVER) verwendet werden soll
     * @param encryptionKey Der Verschlüsselungsschlüssel (bei null wird er geladen)
     * @return Die JDBC-URL mit Verschlüsselung, oder unverschlüsselt, falls kein Schlüssel verfügbar ist
     */
    public static String createEncryptedH2Url(String basePath, boolean isShared, String encryptionKey) {
        try {
            // Wenn kein Schlüssel übergeben wurde, aus der Konfiguration laden
            if (encryptionKey == null) {
                encryptionKey = loadH2EncryptionKey();
            }
            
            if (encryptionKey == null) {
                logger.logWarning("H2-Verschlüsselungsschlüssel nicht verfügbar, verwende unverschlüsselte Verbindung");
                return createUnencryptedH2Url(basePath, isShared);
            }
            
            // Whether the file exists only affects logging. The URL is the same for a new file and
            // an existing one.
            File dbFile = new File(basePath + ".mv.db");
            boolean dbExists = dbFile.exists();
            if (dbExists) {
                logger.logDebug("Bestehende Datenbank gefunden - verwende verschlüsselte Verbindung");
            }
            
            // Der Schlüssel wird als erster Teil des Passworts übergeben, dann das Benutzerpasswort
            // (siehe combinePassword)
            StringBuilder url = new StringBuilder();
            url.append("jdbc:h2:").append(basePath);
            // An encrypted file needs both this flag and the key at the front of the password.
            url.append(";CIPHER=AES");
            
            // DB_CLOSE_DELAY=-1 hält die Datenbank offen, bis explizit geschlossen wird
            url.append(";DB_CLOSE_DELAY=-1");
            
            // DB_CLOSE_ON_EXIT=FALSE verhindert, dass die Datenbank beim Beenden der VM automatisch geschlossen wird
            url.append(";DB_CLOSE_ON_EXIT=FALSE");
            
            // AUTO_SERVER lets other processes open the same file through a server started by the
            // first connection. Port 0 leaves the choice of port to H2.
            if (isShared) {
                url.append(";AUTO_SERVER=TRUE");
                url.append(";AUTO_SERVER_PORT=0");
            }
            
            String finalUrl = url.toString();
            logger.logDebug("Verschlüsselte H2-Datenbankverbindung konfiguriert");
            
            return finalUrl;
            
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen der verschlüsselten H2-URL", e);
            // Nur bei Exception: Fallback auf unverschlüsselte Verbindung
            logger.logWarning("Verwende unverschlüsselte H2-Verbindung als Fallback");
            return createUnencryptedH2Url(basePath, isShared);
        }
    }
    
    /**
     * Erstellt eine unverschlüsselte H2-URL
     * @param basePath Basis-Pfad der Datenbank
     * @param isShared Ob geteilt (AUTO_SERVER) verwendet werden soll
     * @return Die unverschlüsselte JDBC-URL
     */
    private static String createUnencryptedH2Url(String basePath, boolean isShared) {
        StringBuilder url = new StringBuilder();
        url.append("jdbc:h2:").append(basePath);
        url.append(";DB_CLOSE_DELAY=-1");
        url.append(";DB_CLOSE_ON_EXIT=FALSE");
        
        if (isShared) {
            url.append(";AUTO_SERVER=TRUE");
            url.append(";AUTO_SERVER_PORT=0");
        }
        
        return url.toString();
    }

    /**
     * Erstellt eine TCP-Verbindungs-URL für den Client-Modus (jdbc:h2:tcp://host:port/dbname).
     * 
     * @param serverHost Der Server-Hostname oder IP
     * @param serverPort Der Server-Port
     * @param dbName Der Datenbank-Name
     * @param encryptionKey Der Verschlüsselungsschlüssel; wenn gesetzt, wird CIPHER=AES angehängt
     * @return Die JDBC-URL für TCP-Verbindung
     */
    public static String createEncryptedTcpUrl(String serverHost, int serverPort, String dbName, String encryptionKey) {
        StringBuilder url = new StringBuilder();
        url.append("jdbc:h2:tcp://").append(serverHost).append(":").append(serverPort).append("/").append(dbName);
        
        // This flag must match the password: when it is set, the password has to come from
        // combinePassword with the same key.
        if (encryptionKey != null && !encryptionKey.isEmpty()) {
            url.append(";CIPHER=AES");
        }
        
        // Expliziter LOCK_TIMEOUT
        url.append(";LOCK_TIMEOUT=5000");
        
        // DB_CLOSE_ON_EXIT=FALSE verhindert, dass die Datenbank geschlossen wird
        url.append(";DB_CLOSE_ON_EXIT=FALSE");
        
        logger.logDebug("TCP-URL erstellt: jdbc:h2:tcp://" + serverHost + ":" + serverPort + "/" + dbName + 
                       (encryptionKey != null ? " (verschlüsselt)" : " (unverschlüsselt)"));
        
        return url.toString();
    }
    
    /**
     * Kombiniert Verschlüsselungsschlüssel und Benutzerpasswort für H2
     * @param encryptionKey Der H2-Verschlüsselungsschlüssel
     * @param userPassword Das Benutzerpasswort
     * @return Das kombinierte Passwort für H2
     */
    public static String combinePassword(String encryptionKey, String userPassword) {
        // H2 splits the password at the first space into file password and user password. For
        // example, key "abc=" and user password "pw" become "abc= pw". A null or empty key yields
        // the user password alone, which matches a URL without CIPHER.
        if (encryptionKey == null || encryptionKey.isEmpty()) {
            return userPassword;
        }
        return encryptionKey + " " + userPassword;
    }

    /**
     * Testet ob die H2-Verschlüsselung korrekt funktioniert
     * @return true wenn der Test erfolgreich war
     */
    public static boolean testH2Encryption() {
        try {
            logger.logDebug("=== H2-Verschlüsselungstest ===");
            
            // Test 1: Schlüssel laden
            String key = loadH2EncryptionKey();
            if (key == null) {
                logger.logError("❌ H2-Verschlüsselungsschlüssel konnte nicht geladen werden", new Exception("H2-Schlüssel Laden fehlgeschlagen"));
                return false;
            }
            logger.logDebug("H2-Verschlüsselungsschlüssel erfolgreich geladen");
            
            // Test 2: URL generieren
            String encryptedUrl = createEncryptedH2Url("test", false);
            // Die URL muss CIPHER=AES enthalten und darf kein FILE_PASSWORD enthalten
            if (!encryptedUrl.contains("CIPHER=AES") || encryptedUrl.contains("FILE_PASSWORD=")) {
                logger.logError("❌ H2-URL enthält keine Verschlüsselungsparameter oder enthält FILE_PASSWORD (falsch)", new Exception("H2-URL Verschlüsselung fehlgeschlagen"));
                return false;
            }
            logger.logDebug("Verschlüsselte H2-URL erfolgreich generiert (CIPHER=AES)");
            
            // Test 3: Konfigurationsdatei prüfen
            String configPath = getH2EncryptionConfigPath();
            File configFile = new File(configPath);
            // A missing file only warns, because in client mode the key comes from the config and
            // no file is expected.
            if (configFile.exists()) {
                logger.logDebug("H2-Verschlüsselungskonfigurationsdatei existiert: " + configPath);
            } else {
                logger.logWarning("⚠️ H2-Verschlüsselungskonfigurationsdatei existiert nicht");
            }
            
            logger.logDebug("H2-Verschlüsselungstest erfolgreich abgeschlossen");
            return true;
            
        } catch (Exception e) {
            logger.logError("❌ H2-Verschlüsselungstest fehlgeschlagen", e);
            return false;
        }
    }
}
