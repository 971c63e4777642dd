package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import util.LogManager;

/**
 * Verwaltet die Admin-API Konfiguration (sensible Daten)
 */
public class AdminApiConfig {
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Shared static state for the whole process; every getter and setter reads and writes this one
     * instance.
     */
    private static Properties adminApiProps = new Properties();
    private static boolean isLoaded = false;
    
    // Konfigurationsdatei-Pfade (Priorität: ProgrammData > config/ > Ressourcen)
    private static final String DEFAULT_CONFIG_PATH = "config/admin_api_config.properties";
    /**
     * Fixed when the class is initialised, so later changes to the base path do not move the file
     * read or written here.
     */
    private static final String PROGRAMMDATA_CONFIG_PATH = DBPathHelper.getBasePath() + File.separator + "config" + File.separator + "admin_api_config.properties";
    
    /**
     * Lädt die Admin-API Konfiguration
     * Priorität: ProgrammData-Konfiguration > config/ > Ressourcen
     */
    public static void loadAdminApiConfig()
    {
        // Later calls do nothing until reloadAdminApiConfig resets the flag.
        if (isLoaded)
        {
            return;
        }
        
        boolean loaded = false;
        
        try
        {
            // 1. Versuche ProgrammData
            File programmDataFile = new File(PROGRAMMDATA_CONFIG_PATH);
            if (!loaded && programmDataFile.exists() && programmDataFile.canRead())
            {
                try (FileInputStream fis = new FileInputStream(programmDataFile))
                {
                    // If reading fails partway, entries already read stay in adminApiProps and the
                    // next source is loaded on top of them.
                    adminApiProps.load(fis);
                    logger.logInfo("Admin-API-Konfiguration aus " + PROGRAMMDATA_CONFIG_PATH + " geladen");
                    loaded = true;
                }
                catch (IOException e)
                {
                    logger.logWarning("Admin-API-Konfiguration in " + PROGRAMMDATA_CONFIG_PATH + " existiert, aber kann nicht gelesen werden: " + e.getMessage() + ", verwende Fallback");
                }
            }
            
            // 2. Versuche config/ Verzeichnis
            if (!loaded)
            {
                File configFile = new File(DEFAULT_CONFIG_PATH);
                if (configFile.exists() && configFile.canRead())
                {
                    try (FileInputStream fis = new FileInputStream(configFile))
                    {
                        adminApiProps.load(fis);
                        logger.logInfo("Admin-API-Konfiguration aus " + DEFAULT_CONFIG_PATH + " geladen");
                        loaded = true;
                    }
                    catch (IOException e)
                    {
                        logger.logWarning("Admin-API-Konfiguration in " + DEFAULT_CONFIG_PATH + " existiert, aber kann nicht gelesen werden: " + e.getMessage() + ", verwende Ressourcen");
                    }
                }
            }
            
            // 3. Versuche Ressourcen als Fallback
            if (!loaded)
            {
                // getResourceAsStream returns null when the resource is absent. An IOException
                // here goes to the outer catch and leads to defaults.
                try (InputStream is = AdminApiConfig.class.getClassLoader().getResourceAsStream("admin_api_config.properties"))
                {
                    if (is != null)
                    {
                        adminApiProps.load(is);
                        logger.logInfo("Admin-API-Konfiguration aus Ressourcen geladen");
                        loaded = true;
                    }
                }
            }
            
            // Defaults are applied only when no source loaded at all. A loaded file missing some
            // keys relies on the per-call default values instead.
            if (!loaded)
            {
                logger.logWarning("Keine Admin-API-Konfigurationsdatei gefunden, verwende Standardwerte");
                loadDefaultValues();
            }
            
        }
        catch (IOException e)
        {
            logger.logError("Fehler beim Laden der Admin-API-Konfiguration", e);
            // setProperty overwrites, so defaults replace any values that were read before the
            // error.
            loadDefaultValues();
        }
        
        // Set before migration so that any ensureLoaded reached during migration does not start a
        // second load.
        isLoaded = true;
        migrateLegacyEncryption();
    }
    
    /**
     * Lädt Standardwerte
     */
    private static void loadDefaultValues() {
        // The admin API starts disabled with an empty key and setup step 0.
        adminApiProps.setProperty("admin.api.enabled", "false");
        adminApiProps.setProperty("admin.api.base.url", "https://api.fruvana.example/v1");
        adminApiProps.setProperty("admin.api.dev.url", "http://localhost:8080/v1");
        adminApiProps.setProperty("admin.api.environment", "production");
        adminApiProps.setProperty("admin.api.admin.key", "");
        adminApiProps.setProperty("admin.api.admin.key.verified", "false");
        adminApiProps.setProperty("admin.api.setup.max.step", "0");
        adminApiProps.setProperty("admin.api.key.header", "X-API-Key");
        adminApiProps.setProperty("admin.api.timeout.ms", "30000");
        adminApiProps.setProperty("admin.api.retry.max", "3");
        adminApiProps.setProperty("admin.api.retry.delay.ms", "2000");
        adminApiProps.setProperty("admin.api.capacity.enabled", "true");
        adminApiProps.setProperty("admin.api.capacity.auto.sync", "false");
        // 3600000 ms is one hour. The health check interval of 60000 ms is one minute, the cache
        // TTL of 300000 ms is five minutes, and the timeout of 30000 ms is thirty seconds.
        adminApiProps.setProperty("admin.api.capacity.sync.interval.ms", "3600000");
        adminApiProps.setProperty("admin.api.signups.enabled", "true");
        adminApiProps.setProperty("admin.api.signups.auto.sync", "false");
        adminApiProps.setProperty("admin.api.signups.sync.interval.ms", "3600000");
        adminApiProps.setProperty("admin.api.widget.origins.enabled", "true");
        adminApiProps.setProperty("admin.api.widget.origins.auto.sync", "false");
        adminApiProps.setProperty("admin.api.mail.enabled", "true");
        adminApiProps.setProperty("admin.api.mail.auto.sync", "false");
        adminApiProps.setProperty("admin.api.infra.enabled", "true");
        adminApiProps.setProperty("admin.api.infra.health.check.interval.ms", "60000");
        adminApiProps.setProperty("admin.api.logging.enabled", "true");
        adminApiProps.setProperty("admin.api.log.level", "INFO");
        adminApiProps.setProperty("admin.api.log.retention.days", "30");
        adminApiProps.setProperty("admin.api.security.encryption.enabled", "true");
        adminApiProps.setProperty("admin.api.security.audit.trail.enabled", "true");
        adminApiProps.setProperty("admin.api.security.ssl.verify", "true");
        adminApiProps.setProperty("admin.api.cache.size", "1000");
        adminApiProps.setProperty("admin.api.cache.ttl.ms", "300000");
        adminApiProps.setProperty("admin.api.batch.size", "100");
        adminApiProps.setProperty("admin.api.min.request.interval.ms", "0");
        adminApiProps.setProperty("admin.api.debug.mode", "false");
        adminApiProps.setProperty("admin.api.debug.detailed.errors", "false");
        adminApiProps.setProperty("admin.api.test.mode", "false");
    }
    
    /**
     * Migriert einen gespeicherten Admin-API-Key auf den aktuellen Master-Key
     * und speichert die Konfiguration, falls eine Migration erfolgt ist.
     */
    private static void migrateLegacyEncryption() {
        String encrypted = adminApiProps.getProperty("admin.api.admin.key");
        // A blank key has nothing to migrate.
        if (encrypted == null || encrypted.trim().isEmpty())
        {
            return;
        }
        // Null means no migration happened, and nothing is written.
        String migrated = PasswordEncryption.migrateEncryptedValue(encrypted);
        if (migrated != null)
        {
            adminApiProps.setProperty("admin.api.admin.key", migrated);
            // Always saves to the ProgrammData path, even when the configuration came from config/
            // or the resources.
            saveAdminApiConfig();
            logger.logInfo("Admin-API-Key zum aktuellen Master-Key migriert");
        }
    }

    /**
     * Speichert die Admin-API Konfiguration im ProgrammData-Verzeichnis
     */
    public static boolean saveAdminApiConfig()
    {
        try
        {
            // Writes every entry in adminApiProps, including defaults and values set through
            // setAdminApiValue. The result is true only when the file was written.
            String basePath = DBPathHelper.getBasePath();
            File configDir = new File(basePath + File.separator + "config");
            if (!configDir.exists())
            {
                configDir.mkdirs();
            }
            
            File configFile = new File(PROGRAMMDATA_CONFIG_PATH);
            try (FileOutputStream fos = new FileOutputStream(configFile))
            {
                adminApiProps.store(fos, "Fruvana Admin-API-Konfiguration");
                logger.logInfo("Admin-API-Konfiguration gespeichert: " + configFile.getAbsolutePath());
                return true;
            }
        }
        catch (IOException e)
        {
            logger.logError("Fehler beim Speichern der Admin-API-Konfiguration", e);
            return false;
        }
    }
    
    /**
     * Lädt einen Wert aus der Admin-API-Konfiguration
     * @param key Der Konfigurationsschlüssel
     * @param defaultValue Der Standardwert, falls der Schlüssel nicht existiert
     * @return Der Konfigurationswert oder der Standardwert
     */
    public static String getAdminApiValue(String key, String defaultValue)
    {
        // Wenn SharedConfigManager aktiviert ist und der Key dort verwaltet wird
        if (SharedConfigManager.isEnabled() && SharedConfigManager.isKeyManagedBySharedConfig(key))
        {
            // Prüfe, ob der Key in der DB existiert
            if (SharedConfigManager.containsKey(key))
            {
                String dbValue = SharedConfigManager.get(key);
                // Keys managed by shared config never fall back to the local file. If they are
                // absent from the DB, defaultValue is returned.
                return dbValue != null ? dbValue : defaultValue;
            }
            // Key nicht in DB → Standardwert
            return defaultValue;
        }
        
        // Fallback auf properties-Datei für nicht-DB-verwaltete Keys
        ensureLoaded();
        // Keys not managed by shared config are read only from the local properties.
        return adminApiProps.getProperty(key, defaultValue);
    }
    
    /**
     * Lädt einen Wert aus der Admin-API-Konfiguration ohne Standardwert
     * @param key Der Konfigurationsschlüssel
     * @return Der Konfigurationswert oder null, falls der Schlüssel nicht existiert
     */
    public static String getAdminApiValue(String key) {
        // Wenn SharedConfigManager aktiviert ist und der Key dort verwaltet wird
        if (SharedConfigManager.isEnabled() && SharedConfigManager.isKeyManagedBySharedConfig(key)) {
            // Prüfe, ob der Key in der DB existiert
            if (SharedConfigManager.containsKey(key)) {
                // Unlike the two-argument variant, a managed key that is absent from the DB yields
                // null.
                return SharedConfigManager.get(key);
            }
            // Key nicht in DB → null
            return null;
        }
        
        // Fallback auf properties-Datei für nicht-DB-verwaltete Keys
        ensureLoaded();
        return adminApiProps.getProperty(key);
    }

    /**
     * Lokaler Wert aus admin_api_config.properties ohne Shared-DB-Override.
     */
    public static String getLocalOnlyAdminApiValue(String key) {
        ensureLoaded();
        // Skips shared config entirely. A null key yields null instead of reaching Properties,
        // which does not accept null keys.
        return key == null ? null : adminApiProps.getProperty(key);
    }
    
    /**
     * Lädt einen Boolean-Wert aus der Admin-API-Konfiguration
     * @param key Der Konfigurationsschlüssel
     * @param defaultValue Der Standardwert
     * @return Der Boolean-Wert
     */
    public static boolean getAdminApiBoolean(String key, boolean defaultValue) {
        String value = getAdminApiValue(key);
        if (value == null) {
            return defaultValue;
        }
        // Any value other than "true" (case-insensitive) gives false, so defaultValue applies only
        // when the key is absent.
        return Boolean.parseBoolean(value);
    }
    
    /**
     * Lädt einen Integer-Wert aus der Admin-API-Konfiguration
     * @param key Der Konfigurationsschlüssel
     * @param defaultValue Der Standardwert
     * @return Der Integer-Wert
     */
    public static int getAdminApiInteger(String key, int defaultValue)
    {
        String value = getAdminApiValue(key);
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            // Whitespace is not trimmed, so " 5" is invalid and yields defaultValue with a
            // warning.
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            logger.logWarning("Ungültiger Integer-Wert für " + key + ": " + value + ", verwende Standardwert: " + defaultValue);
            return defaultValue;
        }
    }
    
    /**
     * Lädt einen Long-Wert aus der Admin-API-Konfiguration
     * @param key Der Konfigurationsschlüssel
     * @param defaultValue Der Standardwert
     * @return Der Long-Wert
     */
    public static long getAdminApiLong(String key, long defaultValue)
    {
        String value = getAdminApiValue(key);
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            logger.logWarning("Ungültiger Long-Wert für " + key + ": " + value + ", verwende Standardwert: " + defaultValue);
            return defaultValue;
        }
    }
    
    /**
     * Setzt einen Wert in der Admin-API-Konfiguration
     * @param key Der Konfigurationsschlüssel
     * @param value Der Wert
     */
    public static void setAdminApiValue(String key, String value) {
        // Wenn SharedConfigManager aktiviert und beschreibbar ist, schreibe in DB
        if (SharedConfigManager.isEnabled() && !SharedConfigManager.isReadOnly()) {
            // The DB is written only when shared config is enabled and writable.
            SharedConfigManager.set(key, value);
        }
        // Zusätzlich lokal in den Properties setzen
        ensureLoaded();
        // Always updated in memory only; nothing reaches disk until saveAdminApiConfig. Properties
        // rejects a null value.
        adminApiProps.setProperty(key, value);
    }
    
    /**
     * Setzt einen Boolean-Wert in der Admin-API-Konfiguration
     * @param key Der Konfigurationsschlüssel
     * @param value Der Boolean-Wert
     */
    public static void setAdminApiBoolean(String key, boolean value) {
        setAdminApiValue(key, String.valueOf(value));
    }
    
    /**
     * Setzt einen Integer-Wert in der Admin-API-Konfiguration
     * @param key Der Konfigurationsschlüssel
     * @param value Der Integer-Wert
     */
    public static void setAdminApiInteger(String key, int value) {
        setAdminApiValue(key, String.valueOf(value));
    }
    
    /**
     * Setzt einen Long-Wert in der Admin-API-Konfiguration
     * @param key Der Konfigurationsschlüssel
     * @param value Der Long-Wert
     */
    public static void setAdminApiLong(String key, long value) {
        setAdminApiValue(key, String.valueOf(value));
    }
    
    /**
     * Prüft, ob Admin-API aktiviert ist
     * @return true, wenn Admin-API aktiviert ist
     */
    public static boolean isAdminApiEnabled() {
        return getAdminApiBoolean("admin.api.enabled", false);
    }
    
    /**
     * Prüft, ob der Admin-API Schlüssel verifiziert wurde
     * @return true, wenn der API Schlüssel als verifiziert gespeichert ist
     */
    public static boolean isAdminApiKeyVerified() {
        // Prüfe zuerst SharedConfigManager (falls aktiviert)
        if (SharedConfigManager.isEnabled()) {
            String dbValue = SharedConfigManager.get("admin.api.admin.key.verified");
            // In shared mode only the DB decides. A missing value counts as unverified, and
            // surrounding whitespace is ignored.
            return dbValue != null && Boolean.parseBoolean(dbValue.trim());
        }
        // Fallback auf properties-Datei
        return getAdminApiBoolean("admin.api.admin.key.verified", false);
    }
    
    /**
     * Setzt den Verifizierungs-Status des Admin-API Schlüssels
     * @param verified true, wenn der Schlüssel verifiziert wurde
     */
    public static void setAdminApiKeyVerified(boolean verified) {
        setAdminApiBoolean("admin.api.admin.key.verified", verified);
    }
    
    /**
     * Speichert den Admin-API Schlüssel verschlüsselt
     * @param apiKey der zu speichernde API Schlüssel
     */
    public static void setAdminApiKey(String apiKey)
    {
        ensureLoaded();
        
        // Read before any write, so the comparison below sees the previous key.
        String oldKey = getAdminApiKey();
        
        // Wenn SharedConfigManager aktiviert und beschreibbar ist, schreibe in DB
        if (SharedConfigManager.isEnabled() && !SharedConfigManager.isReadOnly())
        {
            // The DB receives the trimmed key as given, while the local properties receive the
            // encrypted form.
            SharedConfigManager.set("admin.api.admin.key", apiKey != null ? apiKey.trim() : "");
        }
        
        if (apiKey != null && !apiKey.trim().isEmpty())
        {
            String encrypted = PasswordEncryption.encryptPassword(apiKey);
            if (encrypted == null)
            {
                // Kein stiller Fallback auf Klartext.
                logger.logError("Admin-API-Key konnte nicht verschlüsselt werden - Speichern wird abgebrochen", new IllegalStateException("Verschlüsselung fehlgeschlagen"));
                throw new IllegalStateException("Admin-API-Key konnte nicht sicher gespeichert werden.");
            }
            adminApiProps.setProperty("admin.api.admin.key", encrypted);
        }
        else
        {
            adminApiProps.setProperty("admin.api.admin.key", "");
        }
        
        // Key-Wechsel invalidiert Verifizierung und Setup-Fortschritt
        String newKey = (apiKey != null) ? apiKey : "";
        // Only a changed key resets verification and the setup step; resetSetupProgress then saves
        // the file. An unchanged key is not written to disk here.
        if (!oldKey.equals(newKey))
        {
            setAdminApiKeyVerified(false);
            resetSetupProgress();
            logger.logInfo("Admin-API-Schlüssel geändert – Verifizierung und Setup-Fortschritt zurückgesetzt");
        }
    }
    
    /**
     * Lädt den verschlüsselten Admin-API Schlüssel und entschlüsselt ihn
     * @return der entschlüsselte API Schlüssel oder leerer String
     */
    public static String getAdminApiKey() {
        // Im Shared-Config-Modus: Wert aus der Shared-Konfiguration
        if (SharedConfigManager.isEnabled()) {
            String dbValue = SharedConfigManager.get("admin.api.admin.key");
            // In shared mode the DB value is returned as stored, without decryption.
            return dbValue != null ? dbValue : "";
        }
        
        // Fallback auf properties-Datei
        ensureLoaded();
        String storedValue = adminApiProps.getProperty("admin.api.admin.key", "");
        
        // Wenn der Wert leer ist, gib leeren String zurück
        if (storedValue == null || storedValue.trim().isEmpty()) {
            return "";
        }
        
        // Prüfe, ob der Wert im Format "salt:encrypted" vorliegt (verschlüsselt)
        if (looksEncrypted(storedValue)) {
            // Versuche zu entschlüsseln
            String decrypted = PasswordEncryption.decryptPassword(storedValue);
            if (decrypted != null) {
                return decrypted;
            }
            logger.logWarning("Admin-API-Key konnte nicht entschlüsselt werden – verwende gespeicherten Wert");
            // A value that cannot be decrypted is returned as stored, ciphertext included.
            return storedValue;
        }
        
        // Wert ist nicht verschlüsselt - gib ihn zurück
        return storedValue;
    }
    
    /**
     * Lädt den gespeicherten Admin-API Schlüssel (ohne Entschlüsselung)
     * @return der gespeicherte API Schlüssel oder leerer String
     */
    public static String getAdminApiKeyEncrypted() {
        // Nutze getAdminApiValue, das SharedConfigManager unterstützt
        return getAdminApiValue("admin.api.admin.key", "");
    }
    
    /**
     * Prüft, ob ein API Schlüssel konfiguriert ist
     * @return true, wenn ein API Schlüssel gespeichert ist
     */
    public static boolean hasAdminApiKey() {
        // Nutze getAdminApiValue, das SharedConfigManager unterstützt
        String stored = getAdminApiValue("admin.api.admin.key", "");
        return stored != null && !stored.trim().isEmpty();
    }
    
    /**
     * Prüft, ob ein Wert verschlüsselt aussieht (Format: "base64salt:base64encrypted")
     * @param value der zu prüfende Wert
     * @return true, wenn der Wert im Format "salt:encrypted" vorliegt
     */
    private static boolean looksEncrypted(String value) {
        // For example "abc:def" is false. Both sides need at least 20 characters from the Base64
        // alphabet. With a split limit of 2, any further colons stay in the second part and fail
        // the pattern.
        if (value == null || !value.contains(":")) {
            return false;
        }
        String[] parts = value.split(":", 2);
        if (parts.length != 2) {
            return false;
        }
        // Beide Teile mindestens 20 Zeichen lang und Base64-Zeichen
        return parts[0].length() >= 20 && parts[1].length() >= 20 
            && parts[0].matches("^[A-Za-z0-9+/=]+$")
            && parts[1].matches("^[A-Za-z0-9+/=]+$");
    }
    
    /**
     * Gibt den höchsten abgeschlossenen Setup-Schritt zurück (0 = nichts abgeschlossen).
     * @return höchster fertiggestellter Schritt
     */
    public static int getSetupMaxStep() {
        return getAdminApiInteger("admin.api.setup.max.step", 0);
    }
    
    /**
     * Aktualisiert den höchsten abgeschlossenen Setup-Schritt (nur wenn höher als aktuell).
     * @param step der abgeschlossene Schritt
     */
    public static void updateSetupMaxStep(int step) {
        int currentMax = getSetupMaxStep();
        // The step only grows. With a stored 2, step 3 is saved, while step 1 or 2 writes nothing.
        if (step > currentMax) {
            setAdminApiInteger("admin.api.setup.max.step", step);
            saveAdminApiConfig();
        }
    }
    
    /**
     * Setzt den Setup-Fortschritt zurück.
     */
    public static void resetSetupProgress() {
        setAdminApiInteger("admin.api.setup.max.step", 0);
        saveAdminApiConfig();
    }
    
    /**
     * Gibt die Admin-API Basis-URL zurück (abhängig von der Umgebung)
     * @return die Basis-URL
     */
    public static String getBaseUrl() {
        // Umgebung "development" → Dev-URL, sonst Produktions-URL
        String environment = getAdminApiValue("admin.api.environment", "production");
        
        // Only the exact, case-sensitive "development" selects the dev URL; any other value gives
        // the production URL.
        if ("development".equals(environment)) {
            return getAdminApiValue("admin.api.dev.url", "http://localhost:8080/v1");
        } else {
            return getAdminApiValue("admin.api.base.url", "https://api.fruvana.example/v1");
        }
    }
    
    /**
     * Gibt die API-Timeout-Zeit in Millisekunden zurück
     * @return Timeout in Millisekunden
     */
    public static int getApiTimeout() {
        return getAdminApiInteger("admin.api.timeout.ms", 30000);
    }
    
    /**
     * Gibt die maximale Anzahl von Wiederholungsversuchen zurück
     * @return maximale Anzahl von Wiederholungen
     */
    public static int getMaxRetries() {
        return getAdminApiInteger("admin.api.retry.max", 3);
    }
    
    /**
     * Gibt die Verzögerung zwischen Wiederholungsversuchen in Millisekunden zurück
     * @return Verzögerung in Millisekunden
     */
    public static long getRetryDelay() {
        return getAdminApiLong("admin.api.retry.delay.ms", 2000L);
    }
    
    /**
     * Gibt die minimale Zeit zwischen zwei API-Anfragen in Millisekunden zurück
     * @return minimale Zeit in Millisekunden
     */
    public static long getMinRequestIntervalMs() {
        return getAdminApiLong("admin.api.min.request.interval.ms", 0L);
    }
    
    /**
     * Gibt die Cache-TTL (Time To Live) in Millisekunden zurück
     * @return TTL in Millisekunden
     */
    public static long getCacheTtlMs() {
        return getAdminApiLong("admin.api.cache.ttl.ms", 300000L);
    }
    
    /**
     * Gibt die maximale Wartezeit für Rate Limiting in Millisekunden zurück
     * @return maximale Wartezeit in Millisekunden
     */
    public static long getRateLimitMaxWaitMs() {
        // This key has no entry in the defaults, so 60000 ms applies unless it is set explicitly.
        return getAdminApiLong("admin.api.rate.limit.max.wait.ms", 60000L);
    }
    
    /**
     * Stellt sicher, dass die Konfiguration geladen ist
     */
    private static void ensureLoaded() {
        if (!isLoaded) {
            loadAdminApiConfig();
        }
    }
    
    /**
     * Lädt die Konfiguration neu
     */
    public static void reloadAdminApiConfig() {
        isLoaded = false;
        // Cleared before loading so that keys removed from the file do not survive the reload.
        adminApiProps.clear();
        loadAdminApiConfig();
    }
    
    /**
     * Gibt alle verfügbaren Konfigurationsschlüssel zurück
     * @return Array aller Schlüssel
     */
    public static String[] getAllKeys() {
        ensureLoaded();
        // Returns a snapshot; keys added later do not appear in it.
        return adminApiProps.keySet().toArray(new String[0]);
    }
    
    /**
     * Gibt alle Konfigurationswerte als Properties zurück
     * @return Properties mit allen Werten
     */
    public static Properties getAllProperties() {
        ensureLoaded();
        // Returns a copy so that callers cannot change the internal properties.
        Properties copy = new Properties();
        copy.putAll(adminApiProps);
        return copy;
    }
}
