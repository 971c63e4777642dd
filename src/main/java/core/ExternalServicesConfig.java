package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import util.LogManager;

/**
 * Verwaltet die Konfiguration für die Integration externer Dienste (ASPSMS, SMS-/E-Mail-Verifizierung, SMTP, API)
 * in einer dedizierten Properties-Datei.
 * 
 * Die Konfiguration wird im Unterverzeichnis "config" des Basisverzeichnisses (DBPathHelper) als
 * external_services_config.properties gespeichert.
 * 
 * Funktionalität: Persistente Speicherung und Verwaltung der Konfigurationseinstellungen für SMS, E-Mail und SMTP.
 */
public class ExternalServicesConfig {
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Resolved once at class initialisation; a later change of the base path does not move this
     * file.
     */
    private static final String PROGRAMDATA_CONFIG_PATH = 
        DBPathHelper.getBasePath() + File.separator + "config" + File.separator + "external_services_config.properties";
    
    // Standard-OAuth-Client-ID, die gesetzt wird, falls keine Client-ID konfiguriert ist.
    public static final String PRODUCT_OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
    
    private static Properties externalServicesProps = new Properties();

    /**
     * These keys are stored encrypted in the local file. They are the set re-keyed by
     * migrateLegacyEncryption and the set never forwarded to shared config by
     * syncExternalValueToSharedConfig. Adding a key here changes both.
     */
    private static final String[] ENCRYPTED_PROPERTY_KEYS = {
        "aspsms.password",
        "smtp.password",
        "smtp.oauth.client.secret",
        "smtp.oauth.access.token",
        "smtp.oauth.refresh.token",
        "api.key"
    };
    
    static {
        // The order matters. Loading must come first. The client-ID default is applied before
        // migration, so migration's save also persists it. On failure only the defaults and the
        // client ID are applied, and migration is skipped.
        try {
            loadExternalServicesConfig();
            ensureProductOAuthClientId();
            migrateLegacyEncryption();
        } catch (Exception e) {
            logger.logError("Fehler beim initialen Laden der externen Dienste-Konfiguration – Standardwerte werden verwendet", e);
            // Initialisiere mit Standardwerten bei Fehler
            initializeDefaultProperties();
            ensureProductOAuthClientId();
        }
    }
    
    /**
     * Lädt die externe Dienste-Konfiguration aus der Konfigurationsdatei im Konfigurationsverzeichnis
     * und fällt als Fallback auf Ressourcen-Verzeichnis zurück.
     * 
     * Funktionalität: Lädt die Konfiguration für externe Dienste aus der Properties-Datei.
     */
    public static void loadExternalServicesConfig() {
        // Cleared first so that a reload drops keys that were removed from the file. Until load
        // finishes, other threads can see missing keys.
        externalServicesProps.clear();
        
        // Versuche zunächst aus dem Konfigurationsverzeichnis zu lesen
        File programDataFile = new File(PROGRAMDATA_CONFIG_PATH);
        // A readable local file wins outright and the classpath resource is not consulted. If the
        // file fails to load, the resource is tried next.
        if (programDataFile.exists()) {
            try (FileInputStream fis = new FileInputStream(programDataFile)) {
                externalServicesProps.load(fis);
                logger.logInfo("Externe Dienste-Konfiguration aus C:\\Acme\\config geladen: " + PROGRAMDATA_CONFIG_PATH);
                return;
            } catch (IOException e) {
                logger.logError("Fehler beim Laden der externen Dienste-Konfiguration aus C:\\Acme\\config", e);
            }
        }
        
        // Fallback: Versuche aus Ressourcen zu laden
        boolean loadedFromResource = false;
        try (InputStream is = ExternalServicesConfig.class.getClassLoader()
                .getResourceAsStream("external_services_config.properties")) {
            if (is != null) {
                externalServicesProps.load(is);
                logger.logInfo("Externe Dienste-Konfiguration aus Ressourcen geladen");
                loadedFromResource = true;
            }
        } catch (IOException e) {
            logger.logError("Fehler beim Laden der externen Dienste-Konfiguration aus Ressourcen", e);
        }
        
        // Falls weder Datei noch Ressource geladen werden konnte, initialisiere mit Standardwerten
        if (!loadedFromResource && !programDataFile.exists()) {
            logger.logWarning("Keine externe Dienste-Konfiguration gefunden - verwende Standardwerte");
            initializeDefaultProperties();
            // Speichere Standardwerte in die Konfigurationsdatei
            saveExternalServicesConfig();
        }
    }

    /**
     * Migriert verschlüsselte Werte über PasswordEncryption auf den aktuellen Schlüssel
     * und speichert die lokale Config, falls sich dabei etwas geändert hat.
     */
    private static void migrateLegacyEncryption() {
        boolean changed = false;
        for (String key : ENCRYPTED_PROPERTY_KEYS) {
            String encrypted = externalServicesProps.getProperty(key);
            if (encrypted == null || encrypted.trim().isEmpty()) {
                continue;
            }
            // A non-null result means the value was re-keyed. Null leaves the stored value
            // untouched.
            String migrated = PasswordEncryption.migrateEncryptedValue(encrypted);
            if (migrated != null) {
                externalServicesProps.setProperty(key, migrated);
                changed = true;
                logger.logInfo("ExternalServices-Eigenschaft '" + key + "' zum aktuellen Key migriert");
            }
        }
        // The file is written at most once, and only if at least one value changed.
        if (changed) {
            saveExternalServicesConfig();
            logger.logInfo("ExternalServices-Konfiguration nach Legacy-Migration gespeichert");
        }
    }
    
    /**
     * Initialisiert die Standard-Einstellungen für die externe Dienste-Konfiguration.
     */
    private static void initializeDefaultProperties() {
        // ASPSMS Konfiguration - Standardwerte
        externalServicesProps.setProperty("aspsms.enabled", "false");
        // Keys stored as "" count as present. Getters with a default then return "" or false
        // instead of their default. For example, smtp.host yields "".
        externalServicesProps.setProperty("aspsms.userkey", "");
        externalServicesProps.setProperty("aspsms.password", "");
        externalServicesProps.setProperty("aspsms.originator", "");
        externalServicesProps.setProperty("aspsms.test.mode", "false");
        externalServicesProps.setProperty("sms.tested", "false");
        
        // SMS Verifizierung Konfiguration - Standardwerte
        externalServicesProps.setProperty("sms.verification.enabled", "false");
        externalServicesProps.setProperty("sms.verification.required", "false");
        externalServicesProps.setProperty("sms.verification.code.length", "6");
        externalServicesProps.setProperty("sms.verification.code.validity.minutes", "10");
        externalServicesProps.setProperty("sms.verification.message.template", "Ihr Verifizierungscode: {CODE}");
        
        // E-Mail Verifizierung Konfiguration - Standardwerte
        externalServicesProps.setProperty("email.verification.enabled", "false");
        externalServicesProps.setProperty("email.verification.required", "false");
        externalServicesProps.setProperty("email.verification.code.length", "6");
        externalServicesProps.setProperty("email.verification.code.validity.minutes", "10");
        externalServicesProps.setProperty("email.verification.message.template", 
            "Guten Tag,\n\nvielen Dank für Ihre Anfrage. Im Folgenden finden Sie Ihren Verifizierungscode:\n\n" +
            "Verifizierungscode: {CODE}\n\n" +
            "Dieser Code ist 10 Minuten lang gültig. Bitte geben Sie diesen Code zur Verifizierung Ihrer E-Mail-Adresse ein.\n\n" +
            "Falls Sie diese Anfrage nicht gestellt haben, können Sie diese E-Mail ignorieren.\n\n" +
            "Mit freundlichen Gruessen\n" +
            "Acme System");
        
        // SMTP Konfiguration - Standardwerte
        externalServicesProps.setProperty("smtp.enabled", "false");
        externalServicesProps.setProperty("smtp.auth.method", "OAUTH");
        externalServicesProps.setProperty("smtp.host", "");
        externalServicesProps.setProperty("smtp.port", "");
        externalServicesProps.setProperty("smtp.username", "");
        externalServicesProps.setProperty("smtp.password", "");
        externalServicesProps.setProperty("smtp.from.email", "");
        externalServicesProps.setProperty("smtp.from.name", "");
        externalServicesProps.setProperty("smtp.starttls.enable", "true");
        externalServicesProps.setProperty("smtp.ssl.enable", "");
        // The OAuth access and refresh tokens and oauth.connected get no default entry. Their
        // getters return null or false while the keys are absent.
        externalServicesProps.setProperty("smtp.oauth.client.id", PRODUCT_OAUTH_CLIENT_ID);
        externalServicesProps.setProperty("smtp.oauth.client.secret", "");
        // Standard-Redirect-URI für den OAuth-Callback
        externalServicesProps.setProperty("smtp.oauth.redirect.uri", "https://api.acme.example/v1/mail/oauth/microsoft/callback");
        
        // API-Konfiguration - Standardwerte
        externalServicesProps.setProperty("api.base.url", "https://api.acme.example/v1");
        externalServicesProps.setProperty("api.key", "");
        externalServicesProps.setProperty("api.key.tested", "false");

        // Test-Mail Konfiguration
        externalServicesProps.setProperty("smtp.testmail.success", "false");
    }

    /**
     * Stellt sicher, dass eine OAuth-Client-ID gesetzt ist, und speichert die Config, falls ergänzt.
     * Das Client-Secret bleibt dabei unveraendert und wird nicht durch Standardwerte ueberschrieben.
     */
    private static void ensureProductOAuthClientId() {
        // A blank ID, for instance one cleared through setSMTPOAuthClientId, is replaced by the
        // default on every class load.
        String current = externalServicesProps.getProperty("smtp.oauth.client.id", "");
        if (current != null && !current.isBlank()) {
            return;
        }

        externalServicesProps.setProperty("smtp.oauth.client.id", PRODUCT_OAUTH_CLIENT_ID);
        logger.logInfo("OAuth Client-ID aus Installations-Default gesetzt");
        File target = new File(PROGRAMDATA_CONFIG_PATH);
        // Saves only where the file or its directory already exists, so this step never creates
        // the config directory.
        if (target.getParentFile() != null && (target.exists() || target.getParentFile().exists())) {
            saveExternalServicesConfig();
        }
    }
    
    /**
     * Speichert die externe Dienste-Konfiguration in die Konfigurationsdatei im Konfigurationsverzeichnis.
     * 
     * Funktionalität: Schreibt die aktuelle Konfiguration des Systems in die Properties-Datei.
     * 
     * @return true, wenn das Speichern erfolgreich war, sonst false.
     */
    public static boolean saveExternalServicesConfig() {
        // Stelle sicher, dass das Verzeichnis existiert
        File configFile = new File(PROGRAMDATA_CONFIG_PATH);
        File configDir = configFile.getParentFile();
        // The result of mkdirs is not checked. If the directory is still missing, opening the
        // stream fails and false is returned.
        if (configDir != null && !configDir.exists()) {
            configDir.mkdirs();
        }
        
        // Rewrites the whole file from memory, so keys not currently loaded are lost.
        // Properties.store also writes a timestamp comment line.
        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            externalServicesProps.store(fos, "Acme Externe Dienste Konfiguration");
            logger.logInfo("Externe Dienste-Konfiguration gespeichert: " + PROGRAMDATA_CONFIG_PATH);
            return true;
        } catch (IOException e) {
            logger.logError("Fehler beim Speichern der externen Dienste-Konfiguration", e);
            return false;
        }
    }
    
    /**
     * Lädt die Konfiguration neu.
     */
    public static void reloadExternalServicesConfig() {
        // Only reloads the values. The client-ID default and encryption migration run once, at
        // class initialisation.
        loadExternalServicesConfig();
    }
    
    /**
     * Holt einen String-Wert aus der externen Dienste-Konfiguration.
     */
    public static String getExternalServiceValue(String key) {
        // A non-blank shared-config value always overrides the local file. A blank shared value
        // falls back to the local one. The lookup uses the key as given, without the api.*
        // renaming used when writing.
        String dbValue = SharedConfigManager.get(key);
        if (dbValue != null && !dbValue.trim().isEmpty()) {
            return dbValue;
        }

        return externalServicesProps.getProperty(key);
    }

    /**
     * Liefert NUR den lokalen Config-Wert ohne Shared-Config-Override.
     */
    public static String getLocalOnlyExternalServiceValue(String key) {
        // Bypasses shared config, so a caller can compare the local value with the effective one.
        return key == null ? null : externalServicesProps.getProperty(key);
    }
    
    /**
     * Holt einen String-Wert mit Default aus der externen Dienste-Konfiguration.
     */
    public static String getExternalServiceValue(String key, String defaultValue) {
        String dbValue = SharedConfigManager.get(key);
        if (dbValue != null && !dbValue.trim().isEmpty()) {
            return dbValue;
        }

        return externalServicesProps.getProperty(key, defaultValue);
    }

    /**
     * Setzt einen String-Wert in der externen Dienste-Konfiguration.
     */
    public static void setExternalServiceValue(String key, String value) {
        // Changes stay in memory until saveExternalServicesConfig is called; none of the setters
        // here write the file. A null removes the key locally but is sent to shared config as "".
        if (value == null) {
            externalServicesProps.remove(key);
        } else {
            externalServicesProps.setProperty(key, value);
        }

        syncExternalValueToSharedConfig(key, value);
    }

    private static void syncExternalValueToSharedConfig(String key, String value) {
        // Skipped when shared config is off or read-only, so a local change then diverges from
        // shared config without notice.
        if (key == null || key.trim().isEmpty() || !SharedConfigManager.isEnabled() || SharedConfigManager.isReadOnly()) {
            return;
        }

        // Sensible Werte explizit aus der zentralen Shared-Config ausschließen.
        if (isEncryptedExternalKey(key)) {
            return;
        }

        // Nur Schlüssel synchronisieren, die von der Shared-Config verwaltet werden
        String sharedKey = mapExternalKeyToSharedKey(key);
        if (!SharedConfigManager.isKeyManagedBySharedConfig(sharedKey)) {
            return;
        }

        SharedConfigManager.set(sharedKey, value != null ? value : "");
    }

    private static boolean isEncryptedExternalKey(String key) {
        for (String encryptedKey : ENCRYPTED_PROPERTY_KEYS) {
            if (encryptedKey.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only these three keys are renamed for shared config; every other key is used unchanged.
     */
    private static String mapExternalKeyToSharedKey(String key) {
        if ("api.base.url".equals(key)) {
            return "api.con.base.url";
        }
        if ("api.key.tested".equals(key)) {
            return "api.con.key.tested";
        }
        if ("api.key".equals(key)) {
            return "api.con.key";
        }
        return key;
    }
    
    /**
     * Holt einen boolean-Wert aus der externen Dienste-Konfiguration.
     */
    public static boolean getExternalServiceBoolean(String key, boolean defaultValue) {
        String value = getExternalServiceValue(key);
        if (value == null) {
            return defaultValue;
        }
        // Only "true", case-insensitive and trimmed, counts as true. "1" or "yes" give false. The
        // default applies only when the key is absent, so a stored "" gives false.
        return "true".equalsIgnoreCase(value.trim());
    }
    
    /**
     * Holt einen int-Wert aus der externen Dienste-Konfiguration.
     */
    public static int getExternalServiceInt(String key, int defaultValue) {
        String value = getExternalServiceValue(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // An unparsable value falls back to the default with a warning. For example, smtp.port
            // is stored as "" by the defaults, so getSMTPPort logs a warning and returns 587.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.logWarning("Ungültiger Integer-Wert für " + key + ": " + value);
            return defaultValue;
        }
    }
    
    // ========== ASPSMS Spezifische Methoden ==========
    
    /**
     * Prüft, ob ASPSMS aktiviert ist.
     */
    public static boolean isASPSMSEnabled() {
        return getExternalServiceBoolean("aspsms.enabled", false);
    }
    
    /**
     * Holt den ASPSMS-Benutzerschlüssel aus der Konfiguration.
     */
    public static String getASPSMSUserkey() {
        return getExternalServiceValue("aspsms.userkey");
    }
    
    /**
     * Holt das ASPSMS-Passwort.
     * 
     * @return das Passwort im Klartext, oder null, wenn nicht gesetzt oder Entschlüsselung fehlgeschlagen ist
     */
    public static String getASPSMSPassword() {
        // A shared-config value is plaintext and returned as is. The local value is encrypted and
        // is decrypted here.
        String dbValue = SharedConfigManager.get("aspsms.password");
        if (dbValue != null && !dbValue.trim().isEmpty()) {
            return dbValue;
        }

        String encrypted = externalServicesProps.getProperty("aspsms.password");
        
        if (encrypted != null && !encrypted.trim().isEmpty()) {
            return PasswordEncryption.decryptPassword(encrypted);
        }
        
        return null;
    }
    
    /**
     * Setzt das ASPSMS-Passwort und verschlüsselt es.
     * 
     * @param password das ASPSMS-Passwort im Klartext
     */
    public static void setASPSMSPassword(String password) {
        // Shared config receives the trimmed plaintext directly, because the sync path excludes
        // encrypted keys. It is written before encryption is attempted. If encryption then fails,
        // shared config already has the new password while the local value and local tested flag
        // are unchanged.
        if (SharedConfigManager.isEnabled() && !SharedConfigManager.isReadOnly()) {
            SharedConfigManager.set("aspsms.password", password != null ? password.trim() : "");
            // Passwort-Änderung hebt Tested-Status auf
            SharedConfigManager.set("sms.tested", "false");
        }
        if (password != null && !password.trim().isEmpty()) {
            String encrypted = PasswordEncryption.encryptPassword(password);
            if (encrypted != null) {
                setExternalServiceValue("aspsms.password", encrypted);
                // Passwort-Änderung hebt Tested-Status auf
                setExternalServiceValue("sms.tested", "false");
            } else {
                logger.logError("Fehler beim Verschlüsseln des ASPSMS-Passworts", new Exception("Verschlüsselung fehlgeschlagen"));
            }
        } else {
            setExternalServiceValue("aspsms.password", "");
            // Passwort-Änderung hebt Tested-Status auf
            setExternalServiceValue("sms.tested", "false");
        }
    }
    
    /**
     * Prüft, ob ASPSMS einmal erfolgreich getestet wurde.
     */
    public static boolean isSMSTested() {
        // When shared config is enabled, its value decides alone. A missing shared value means
        // false and the local flag is ignored.
        if (SharedConfigManager.isEnabled()) {
            String dbValue = SharedConfigManager.get("sms.tested");
            return dbValue != null && Boolean.parseBoolean(dbValue.trim());
        }
        return getExternalServiceBoolean("sms.tested", false);
    }
    
    /**
     * Setzt den Tested-Status für ASPSMS.
     */
    public static void setSMSTested(boolean tested) {
        // Unlike setApiKeyTested, this reaches shared config only through the sync, so only if
        // "sms.tested" is managed there.
        setExternalServiceValue("sms.tested", tested ? "true" : "false");
    }
    
    /**
     * Holt den ASPSMS-Absender aus der Konfiguration.
     */
    public static String getASPSMSOriginator() {
        return getExternalServiceValue("aspsms.originator");
    }
    
    /**
     * Prüft, ob der Testmodus aktiviert ist.
     */
    public static boolean isASPSMSTestMode() {
        return getExternalServiceBoolean("aspsms.test.mode", false);
    }
    
    /**
     * Holt die Basis-URL der ASPSMS-JSON-Schnittstelle.
     * 
     * @return die Basis-URL, Standard: "https://json.aspsms.com"
     */
    public static String getASPSMSApiUrl() {
        return getExternalServiceValue("aspsms.api.url", "https://json.aspsms.com");
    }
    
    // ========== SMS Verifizierung Methoden ==========
    
    /**
     * Prüft, ob SMS-Verifizierung aktiviert ist (technisch).
     */
    public static boolean isSMSVerificationEnabled() {
        return getExternalServiceBoolean("sms.verification.enabled", false);
    }
    
    /**
     * Prüft, ob SMS-Verifizierung technisch verfügbar ist.
     * Erfordert: sms.verification.enabled=true UND smsTested=true
     */
    public static boolean isSMSVerificationAvailable() {
        // Both the enabled flag and a successful test are required. Changing the password resets
        // the tested flag, which makes verification unavailable again.
        return getExternalServiceBoolean("sms.verification.enabled", false) && isSMSTested();
    }
    
    /**
     * Prüft, ob SMS-Verifizierung erforderlich ist.
     */
    public static boolean isSMSVerificationRequired() {
        return getExternalServiceBoolean("sms.verification.required", false);
    }
    
    /**
     * Holt die Länge des Verifizierungscodes.
     */
    public static int getSMSVerificationCodeLength() {
        return getExternalServiceInt("sms.verification.code.length", 6);
    }
    
    /**
     * Holt die Gültigkeitsdauer des Verifizierungscodes in Minuten.
     */
    public static int getSMSVerificationCodeValidityMinutes() {
        return getExternalServiceInt("sms.verification.code.validity.minutes", 10);
    }
    
    /**
     * Holt das Nachrichtentemplate für SMS-Verifizierung.
     */
    public static String getSMSVerificationMessageTemplate() {
        String template = getExternalServiceValue("sms.verification.message.template");
        // A blank template falls back to the built-in text, which contains the {CODE} placeholder.
        if (template != null && !template.trim().isEmpty()) {
            return template;
        }
        return "Ihr Verifizierungscode: {CODE}";
    }
    
    // ========== E-Mail Verifizierung Methoden ==========
    
    /**
     * Prüft, ob E-Mail-Verifizierung aktiviert ist.
     */
    public static boolean isEmailVerificationEnabled() {
        return getExternalServiceBoolean("email.verification.enabled", false);
    }
    
    /**
     * Prüft, ob E-Mail-Verifizierung erforderlich ist.
     */
    public static boolean isEmailVerificationRequired() {
        return getExternalServiceBoolean("email.verification.required", false);
    }
    
    /**
     * Holt die Länge des Verifizierungscodes für E-Mails.
     */
    public static int getEmailVerificationCodeLength() {
        return getExternalServiceInt("email.verification.code.length", 6);
    }
    
    /**
     * Holt die Gültigkeitsdauer des Verifizierungscodes für E-Mails in Minuten.
     */
    public static int getEmailVerificationCodeValidityMinutes() {
        return getExternalServiceInt("email.verification.code.validity.minutes", 10);
    }
    
    /**
     * Holt das Nachrichtentemplate für E-Mail-Verifizierung.
     */
    public static String getEmailVerificationMessageTemplate() {
        String template = getExternalServiceValue("email.verification.message.template");
        if (template != null && !template.trim().isEmpty()) {
            return template;
        }
        // This text names a fixed ten-minute validity, independent of the configured validity
        // minutes.
        return "Guten Tag,\n\nvielen Dank für Ihre Anfrage. Im Folgenden finden Sie Ihren Verifizierungscode:\n\n" +
               "Verifizierungscode: {CODE}\n\n" +
               "Dieser Code ist 10 Minuten lang gültig. Bitte geben Sie diesen Code zur Verifizierung Ihrer E-Mail-Adresse ein.\n\n" +
               "Falls Sie diese Anfrage nicht gestellt haben, können Sie diese E-Mail ignorieren.\n\n" +
               "Mit freundlichen Gruessen\n" +
               "Acme System";
    }
    
    // ========== SMTP Spezifische Methoden ==========
    
    /**
     * Prüft, ob SMTP aktiviert ist.
     */
    public static boolean isSMTPEnabled() {
        return getExternalServiceBoolean("smtp.enabled", false);
    }
    
    /**
     * Holt die SMTP-Authentifizierungsmethode (Standard: OAUTH).
     */
    public static String getSMTPAuthMethod() {
        return getExternalServiceValue("smtp.auth.method", "OAUTH");
    }
    
    /**
     * Holt den SMTP-Host.
     */
    public static String getSMTPHost() {
        // The default host applies only when the key is absent. After initializeDefaultProperties
        // the stored "" is returned instead.
        return getExternalServiceValue("smtp.host", "smtp.office365.com");
    }
    
    /**
     * Holt den SMTP-Port.
     */
    public static int getSMTPPort() {
        return getExternalServiceInt("smtp.port", 587);
    }
    
    /**
     * Holt den SMTP-Benutzernamen.
     */
    public static String getSMTPUsername() {
        return getExternalServiceValue("smtp.username");
    }
    
    /**
     * Holt das SMTP-Passwort.
     * 
     * @return das Passwort im Klartext, oder null, wenn nicht gesetzt oder Entschlüsselung fehlgeschlagen ist
     */
    public static String getSMTPPassword() {
        String dbValue = SharedConfigManager.get("smtp.password");
        if (dbValue != null && !dbValue.trim().isEmpty()) {
            return dbValue;
        }

        String encrypted = externalServicesProps.getProperty("smtp.password");
        
        if (encrypted != null && !encrypted.trim().isEmpty()) {
            return PasswordEncryption.decryptPassword(encrypted);
        }
        
        return null;
    }
    
    /**
     * Setzt das SMTP-Passwort und verschlüsselt es.
     * 
     * @param password das SMTP-Passwort im Klartext
     */
    public static void setSMTPPassword(String password) {
        if (SharedConfigManager.isEnabled() && !SharedConfigManager.isReadOnly()) {
            // Shared config gets the trimmed plaintext. Locally the untrimmed password is
            // encrypted, so the two can differ by surrounding whitespace.
            SharedConfigManager.set("smtp.password", password != null ? password.trim() : "");
        }
        if (password != null && !password.trim().isEmpty()) {
            String encrypted = PasswordEncryption.encryptPassword(password);
            if (encrypted != null) {
                setExternalServiceValue("smtp.password", encrypted);
            } else {
                logger.logError("Fehler beim Verschlüsseln des SMTP-Passworts", new Exception("Verschlüsselung fehlgeschlagen"));
            }
        } else {
            setExternalServiceValue("smtp.password", "");
        }
    }
    
    /**
     * Holt die Absender-E-Mail-Adresse.
     */
    public static String getSMTPFromEmail() {
        return getExternalServiceValue("smtp.from.email");
    }

    /**
     * Setzt die Absender-E-Mail-Adresse.
     */
    public static void setSMTPFromEmail(String email) {
        setExternalServiceValue("smtp.from.email", email);
    }

    /**
     * Holt den Absender-Namen.
     */
    public static String getSMTPFromName() {
        return getExternalServiceValue("smtp.from.name", "Acme");
    }
    
    /**
     * Prüft, ob STARTTLS aktiviert ist.
     */
    public static boolean isSMTPStartTLSEnabled() {
        // True applies only when the key is absent. A stored "" reads as false.
        return getExternalServiceBoolean("smtp.starttls.enable", true);
    }
    
    /**
     * Prüft, ob SSL aktiviert ist.
     */
    public static boolean isSMTPSSLEnabled() {
        return getExternalServiceBoolean("smtp.ssl.enable", false);
    }
    
    /**
     * Holt die OAuth Client-ID.
     */
    public static String getSMTPOAuthClientId() {
        return getExternalServiceValue("smtp.oauth.client.id");
    }
    
    /**
     * Setzt die OAuth Client-ID.
     */
    public static void setSMTPOAuthClientId(String clientId) {
        // The ID is stored trimmed. A blank ID is stored as "" and is replaced by the default ID
        // on the next class load.
        if (clientId != null && !clientId.trim().isEmpty()) {
            setExternalServiceValue("smtp.oauth.client.id", clientId.trim());
        } else {
            setExternalServiceValue("smtp.oauth.client.id", "");
        }
    }
    
    /**
     * Holt das OAuth Client-Secret.
     * 
     * @return das Client-Secret im Klartext, oder null, wenn nicht gesetzt oder Entschlüsselung fehlgeschlagen ist
     */
    public static String getSMTPOAuthClientSecret() {
        String dbValue = SharedConfigManager.get("smtp.oauth.client.secret");
        if (dbValue != null && !dbValue.trim().isEmpty()) {
            return dbValue;
        }

        String encrypted = externalServicesProps.getProperty("smtp.oauth.client.secret");
        
        if (encrypted == null || encrypted.trim().isEmpty()) {
            logger.logWarning("OAuth Client-Secret ist nicht in der Konfiguration vorhanden");
            return null;
        }
        
        // Decryption can report failure by returning null or by throwing; both cases give null
        // here.
        try {
            String decrypted = PasswordEncryption.decryptPassword(encrypted);
            if (decrypted == null) {
                logger.logError("Fehler beim Entschlüsseln des OAuth Client-Secrets - Entschlüsselung gab null zurück", 
                    new Exception("Entschlüsselung fehlgeschlagen"));
                return null;
            }
            // Es wird nur die Länge geloggt, nicht das Secret selbst
            logger.logDebug("OAuth Client-Secret erfolgreich entschlüsselt (Länge: " + decrypted.length() + " Zeichen)");
            return decrypted;
        } catch (Exception e) {
            logger.logError("Fehler beim Entschlüsseln des OAuth Client-Secrets", e);
            return null;
        }
    }
    
    /**
     * Setzt das OAuth Client-Secret und verschlüsselt es.
     * 
     * @param clientSecret das Client-Secret im Klartext
     */
    public static void setSMTPOAuthClientSecret(String clientSecret) {
        if (SharedConfigManager.isEnabled() && !SharedConfigManager.isReadOnly()) {
            SharedConfigManager.set("smtp.oauth.client.secret", clientSecret != null ? clientSecret.trim() : "");
        }
        if (clientSecret != null && !clientSecret.trim().isEmpty()) {
            String encrypted = PasswordEncryption.encryptPassword(clientSecret);
            if (encrypted != null) {
                setExternalServiceValue("smtp.oauth.client.secret", encrypted);
            } else {
                logger.logError("Fehler beim Verschlüsseln des OAuth Client-Secrets", new Exception("Verschlüsselung fehlgeschlagen"));
            }
        } else {
            setExternalServiceValue("smtp.oauth.client.secret", "");
        }
    }
    
    /**
     * Holt die OAuth Redirect-URI.
     */
    public static String getSMTPOAuthRedirectUri() {
        return getExternalServiceValue("smtp.oauth.redirect.uri", "https://api.acme.example/v1/mail/oauth/microsoft/callback");
    }
    
    /**
     * Holt das OAuth Access Token.
     * 
     * @return das Access Token im Klartext, oder null, wenn nicht gesetzt oder Entschlüsselung fehlgeschlagen ist
     */
    public static String getSMTPOAuthAccessToken() {
        // Tokens are never sent to shared config by the sync path. A shared value under this key
        // would still be passed to decryption as if encrypted.
        String encrypted = getExternalServiceValue("smtp.oauth.access.token");
        
        if (encrypted == null || encrypted.trim().isEmpty()) {
            return null;
        }
        
        return PasswordEncryption.decryptPassword(encrypted);
    }
    
    /**
     * Setzt das OAuth Access Token und verschlüsselt es.
     * 
     * @param accessToken das Access Token im Klartext
     */
    public static void setSMTPOAuthAccessToken(String accessToken) {
        if (accessToken != null && !accessToken.trim().isEmpty()) {
            String encrypted = PasswordEncryption.encryptPassword(accessToken);
            if (encrypted != null) {
                setExternalServiceValue("smtp.oauth.access.token", encrypted);
            } else {
                logger.logError("Fehler beim Verschlüsseln des OAuth Access Tokens", new Exception("Verschlüsselung fehlgeschlagen"));
            }
        } else {
            setExternalServiceValue("smtp.oauth.access.token", "");
        }
    }
    
    /**
     * Holt das OAuth Refresh Token.
     * 
     * @return das Refresh Token im Klartext, oder null, wenn nicht gesetzt oder Entschlüsselung fehlgeschlagen ist
     */
    public static String getSMTPOAuthRefreshToken() {
        String encrypted = getExternalServiceValue("smtp.oauth.refresh.token");
        
        if (encrypted == null || encrypted.trim().isEmpty()) {
            return null;
        }
        
        return PasswordEncryption.decryptPassword(encrypted);
    }
    
    /**
     * Setzt das OAuth Refresh Token und verschlüsselt es.
     * 
     * @param refreshToken das Refresh Token im Klartext
     */
    public static void setSMTPOAuthRefreshToken(String refreshToken) {
        if (refreshToken != null && !refreshToken.trim().isEmpty()) {
            String encrypted = PasswordEncryption.encryptPassword(refreshToken);
            if (encrypted != null) {
                setExternalServiceValue("smtp.oauth.refresh.token", encrypted);
            } else {
                logger.logError("Fehler beim Verschlüsseln des OAuth Refresh Tokens", new Exception("Verschlüsselung fehlgeschlagen"));
            }
        } else {
            setExternalServiceValue("smtp.oauth.refresh.token", "");
        }
    }
    
    /**
     * Holt die Basis-URL der OpenPLZ API (Ortschaften nach PLZ, siehe util.OpenPLZClient).
     * 
     * @return die Basis-URL, Standard: "https://openplzapi.org"
     */
    public static String getOpenPLZApiUrl() {
        return getExternalServiceValue("openplz.api.url", "https://openplzapi.org");
    }
    
    // ========== API-Konfiguration Methoden ==========
    
    /**
     * Holt die API-Basis-URL.
     * 
     * @return die API-Basis-URL, Standard: "https://api.acme.example/v1"
     */
    public static String getApiBaseUrl() {
        String dbValue = SharedConfigManager.get("api.con.base.url");
        if (dbValue != null && !dbValue.trim().isEmpty()) {
            return dbValue;
        }

        // Reads the renamed key from shared config directly, because getExternalServiceValue would
        // query the unrenamed one.
        return externalServicesProps.getProperty("api.base.url", "https://api.acme.example/v1");
    }
    
    /**
     * Setzt die API-Basis-URL.
     * 
     * @param url die API-Basis-URL
     */
    public static void setApiBaseUrl(String url) {
        // A blank or null URL resets to the built-in default base URL. It is written to shared
        // config under the renamed key even when that key is not managed there. The following sync
        // may write it again.
        String value = (url != null && !url.trim().isEmpty()) ? url.trim() : "https://api.acme.example/v1";
        if (SharedConfigManager.isEnabled() && !SharedConfigManager.isReadOnly()) {
            SharedConfigManager.set("api.con.base.url", value);
        }
        setExternalServiceValue("api.base.url", value);
    }
    
    /**
     * Holt den API-Key (verschlüsselt gespeichert).
     * 
     * @return der API-Key im Klartext, oder null, wenn nicht gesetzt
     */
    public static String getApiKey() {
        // With shared config enabled, the shared "api.con.key" is authoritative, even when blank,
        // which returns null. The local encrypted value and the plaintext recovery below are
        // reached only when shared config is disabled.
        if (SharedConfigManager.isEnabled()) {
            String dbValue = SharedConfigManager.get("api.con.key");
            return (dbValue == null || dbValue.isBlank()) ? null : dbValue.trim();
        }

        String encrypted = externalServicesProps.getProperty("api.key");
        
        if (encrypted == null || encrypted.trim().isEmpty()) {
            return null;
        }
        
        String decrypted = PasswordEncryption.decryptPassword(encrypted);
        // The decrypted key is trimmed before it is returned.
        if (decrypted != null) {
            return decrypted.trim();
        }

        // Entschlüsselung fehlgeschlagen – möglicherweise wurde fälschlicherweise Klartext gespeichert
        if (!encrypted.contains(":") && !encrypted.matches("^[A-Za-z0-9+/=]{20,}$")) {
            String rawKey = encrypted.trim();
            logger.logWarning("API-Key war unverschlüsselt gespeichert – wird jetzt verschlüsselt.");
            setApiKey(rawKey);
            saveExternalServicesConfig();
            return rawKey;
        }

        logger.logError(
            "API-Key konnte nicht entschlüsselt werden. Möglicherweise wurde der Master-Key geändert " +
            "oder die Daten sind korrupt. Bitte den API-Key neu eingeben.",
            new Exception("API-Key Entschlüsselung fehlgeschlagen"));
        return null;
    }
    
    /**
     * Setzt den API-Key und verschlüsselt ihn.
     * 
     * @param apiKey der API-Key im Klartext
     */
    public static void setApiKey(String apiKey) {
        // Shared config receives the trimmed plaintext and a reset tested flag, before local
        // encryption is tried.
        if (SharedConfigManager.isEnabled() && !SharedConfigManager.isReadOnly()) {
            SharedConfigManager.set("api.con.key", apiKey != null ? apiKey.trim() : "");
            // API-Key-Änderung hebt Tested-Status auf
            SharedConfigManager.set("api.con.key.tested", "false");
        }
        if (apiKey != null && !apiKey.trim().isEmpty()) {
            String encrypted = PasswordEncryption.encryptPassword(apiKey);
            if (encrypted != null) {
                setExternalServiceValue("api.key", encrypted);
                // API-Key-Änderung hebt Tested-Status auf
                setExternalServiceValue("api.key.tested", "false");
            } else {
                logger.logError("Fehler beim Verschlüsseln des API-Keys", new Exception("Verschlüsselung fehlgeschlagen"));
            }
        } else {
            setExternalServiceValue("api.key", "");
            // API-Key-Löschung hebt Tested-Status auf
            setExternalServiceValue("api.key.tested", "false");
        }
    }
    
    /**
     * Prüft, ob der API-Key einmal erfolgreich getestet wurde.
     */
    public static boolean isApiKeyTested() {
        // With shared config enabled, a missing shared flag means false and the local flag is not
        // consulted.
        if (SharedConfigManager.isEnabled()) {
            String dbValue = SharedConfigManager.get("api.con.key.tested");
            return dbValue != null && Boolean.parseBoolean(dbValue.trim());
        }
        return getExternalServiceBoolean("api.key.tested", false);
    }
    
    /**
     * Setzt den Tested-Status für den API-Key.
     */
    public static void setApiKeyTested(boolean tested) {
        String value = tested ? "true" : "false";
        // Written to shared config directly, regardless of whether the key is managed there. The
        // later sync covers the managed case again.
        if (SharedConfigManager.isEnabled() && !SharedConfigManager.isReadOnly()) {
            SharedConfigManager.set("api.con.key.tested", value);
        }
        setExternalServiceValue("api.key.tested", value);
    }

    // ========== Test-Mail Methoden ==========
    
    /**
     * Prüft, ob ein Test-E-Mail erfolgreich versendet wurde.
     */
    public static boolean isTestMailSuccess() {
        // With shared config enabled, only the shared flag counts; a missing value is false.
        if (SharedConfigManager.isEnabled()) {
            String dbValue = SharedConfigManager.get("smtp.testmail.success");
            return dbValue != null && Boolean.parseBoolean(dbValue.trim());
        }
        return getExternalServiceBoolean("smtp.testmail.success", false);
    }

    /**
     * Setzt den Erfolg-Status für ein Test-E-Mail.
     */
    public static void setTestMailSuccess(boolean success) {
        // Reaches shared config only if that key is managed there.
        setExternalServiceValue("smtp.testmail.success", success ? "true" : "false");
    }

    // ========== OAuth-Verbindungsstatus ==========

    /**
     * Prüft, ob die OAuth-Verbindung in der Konfiguration als verbunden markiert ist (Standard: false).
     */
    public static boolean isOAuthConnected() {
        // No default entry exists, so this is false until the flag has been set once.
        return getExternalServiceBoolean("oauth.connected", false);
    }

    /**
     * Setter zum Setzen des OAuth-Verbindungsstatus.
     */
    public static void setOAuthConnected(boolean connected) {
        setExternalServiceValue("oauth.connected", connected ? "true" : "false");
    }
}
