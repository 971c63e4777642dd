package core;

import core.db.DatabaseType;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import util.SvgLoader;

/**
 * Die Config-Klasse verwaltet die zentrale Konfiguration der Anwendung, einschliesslich
 * Spracheinstellungen, Datenbank-, Drucker- und Benutzeroberflächen-Einstellungen.
 * Sie bietet Methoden zum Laden, Validieren und Zugreifen auf die Konfigurationswerte.
 */
public class Config {

    private static final Logger LOGGER = Logger.getLogger(Config.class.getName());
    /**
     * One Properties instance serves the whole process. Single get and set calls are synchronized
     * by Hashtable, but multi-step updates such as reload are not atomic.
     */
    private static final Properties props = new Properties();
    private static final String BACKUP_FILE = "config.properties.bak"; // Backup-Datei

    /**
     * Optional: dedizierte <code>config.properties</code> für Entwicklung/Test (z.&nbsp;B. lokaler MariaDB/MySQL-Server),
     * überschreibt nach dem Laden der Produktions-Config die übereinstimmenden Schlüssel im Arbeitsspeicher.
     * <br>Nicht gesetzt: es wird keine Datei unter <code>docs/</code> o.&nbsp;Ä. automatisch verwendet.
     * <br>Beispiel: <code>-Dcidaris.config.overlay=C:\temp\meine-dev-config.properties</code>
     */
    public static final String CONFIG_OVERLAY_SYSTEM_PROPERTY = "cidaris.config.overlay";

    /** Absoluter Pfad der zuletzt im Overlay ausgewerteten Datei oder {@code null}. */
    private static volatile String activeConfigOverlayPath;

    /**
     * Schlüssel, die aus der Shared Config übernommen wurden (Multi-PC).
     * Ihre Werte werden aus der Shared Config gelesen.
     */
    private static final Set<String> sharedConfigKeys = Collections.synchronizedSet(new HashSet<>());
    /**
     * This set is guarded by its own monitor in getValue. It is never cleared, so each missing key
     * is warned about once per process.
     */
    private static final Set<String> loggedWarnings = new HashSet<>(); // Verhindert mehrfache Logs für denselben Schlüssel

    /**
     * Speicherort der Konfigurationsdatei.
     * <br>Entwicklungs-Overlay: {@link #CONFIG_OVERLAY_SYSTEM_PROPERTY}.
     */
    private static final String PROGRAMDATA_PATH = DBPathHelper.getBasePath() + File.separator + "config" + File.separator + "config.properties";

    // Konstanten für Validierung
    private static final int MAX_COUNTRY_NAMES_LENGTH = 1000;
    /**
     * Load-time scans compare against this limit. The separate 10,000,000-character total limit
     * applies only in saveProperties.
     */
    private static final int MAX_PROPERTY_VALUE_LENGTH = 100000;

    // Listener-Liste für die Benachrichtigung über Konfigurationsänderungen
    private static final List<Runnable> configChangeListeners = new ArrayList<>();

    /**
     * Config-Felder, deren Inhalt (Windows-Dateipfad) bei Bedarf von ISO-8859-1-Lesart nach UTF-8 korrigiert wird.
     * <br>- <b>Nur</b> bei eindeutigen Mojibake-Indikatoren.
     * <br>- Bei <b>reiner</b> 7-Bit ASCII-Sequenz oder ohne Indikator: unverändert.
     * <br>Siehe {@link #repairLogoPathUtf8Mojibake(String, String)} / {@link #getValue(String)}.
     */
    private static final Set<String> LOGO_PATH_KEYS_UTF8_MOJIBAKE_REPAIR = Set.of(
            "ui.logo.customer.originalPath",
            "ui.logo.customer.path"
    );

    // Flag zur Verhinderung von gleichzeitigen Speichervorgängen
    private static boolean isSaving = false;

    // Sicherheits-Flag für kritische Einstellungen
    public static final Set<String> KRITISCHE_KEYS = Set.of(
        "db.path", "module.catalog.url", "db.encryption.enabled", "db.backup.enabled"
    );

    // Alter Lizenz-Pfad (für Migration)
    private static final String OLD_LICENSE_PATH_SLASH = "ProgramData/Cidaris";

    /** Passwort für den Entwicklermodus-Schutz (reserved products anzeigen). */
    public static final String DEVELOPER_MODE_UNLOCK_PASSWORD = "8164";

    /** Panel-Titel-Schriftgröße (h1): Dashboard, Admin, Einstellungsfenster. */
    private static final float PANEL_TITLE_FONT_SIZE = 26f;

    static {
        // Configuration is loaded during class initialization. An exception escaping here would
        // leave Config unusable for the rest of the JVM run.
        loadConfigInternal();
        // Stelle sicher, dass isSaving initial false ist
        isSaving = false;
    }

    /**
     * Liest den App-Icon-Pfad.
     */
    public static String getAppIconPath() {
        // This reads local props directly, so shared config and decryption do not apply to the
        // icon path.
        return props.getProperty("app.icon.path", "");
    }

    /**
     * Öffentliche Methode zum Neuladen der Konfiguration von außen.
     * Nützlich, wenn die Konfigurationsdatei extern geändert wurde.
     */
    public static void reloadConfig() {
        // Reloading clears props, so values set through setValue but not yet saved are lost.
        // Shared-key registration and the missing-key warning log are kept.
        LOGGER.info("Lade Konfiguration neu...");
        loadConfigInternal();
        LOGGER.info("Konfiguration erfolgreich neu geladen");
    }

    /**
     * Liest die Anwendungsversion aus der Konfiguration.
     * @return Versionsnummer als String
     */
    public static String getVersion() {
        return props.getProperty("app.version", "0.0.0");
    }

    /**
     * Holt einen Konfigurationswert als String.
     * @param key Der Schlüssel des Konfigurationswerts.
     * @return Der Wert des Schlüssels oder null.
     */
    public static String get(String key) {
        // Beyond the null check this behaves exactly like getValue(String).
        if (key == null) {
            LOGGER.warning("get: Schlüssel ist null");
            return null;
        }
        return getValue(key);
    }

    public static String getValue(String key) {
    if (key == null) {
        LOGGER.warning("getValue: Schlüssel ist null");
        return null;
    }

    // Prio 1: Shared Config hat Vorrang (Multi-PC), falls Key dort existiert
    String forcedShared = getForcedSharedConfigValue(key);
    if (forcedShared != null) {
        return repairLogoPathUtf8Mojibake(key, forcedShared);
    }

    // Prüfe ob der Schlüssel verschlüsselte Werte enthält
    if (shouldEncryptKey(key, null)) {
        String encryptedValue = props.getProperty(key);
        if (encryptedValue == null || encryptedValue.trim().isEmpty()) {
            return null;
        }
        
        // Behandle doppelt maskierte Werte (von Properties.store)
        String normalizedValue = normalizeEncryptedValue(encryptedValue);
        
        // The normalized form is tried first because Properties load/store can leave extra escape
        // backslashes in the Base64 text. The raw value is tried only when normalization actually
        // changed something.
        String decryptedValue = PasswordEncryption.decryptPassword(normalizedValue);
        if (decryptedValue != null && !decryptedValue.trim().isEmpty()) {
            return decryptedValue;
        } else if (!normalizedValue.equals(encryptedValue)) {
            // Versuche auch mit Original-Wert (falls Normalisierung nicht nötig war)
            decryptedValue = PasswordEncryption.decryptPassword(encryptedValue);
            if (decryptedValue != null && !decryptedValue.trim().isEmpty()) {
                LOGGER.fine("Entschlüsselung erfolgreich mit Original-Wert für " + key);
                return decryptedValue;
            }
        }
        
        // Wenn Entschlüsselung fehlschlägt, prüfe ob es überhaupt Base64 sein sollte
        if (!looksLikeEncryptedValue(encryptedValue)) {
            // A sensitive key holding plain text is returned unchanged when decryption fails. This
            // happens, for example, after setValues or after a failed encryption in setValue
            // stored the plain value in memory.
            LOGGER.fine("Wert für " + key + " ist Klartext, verwende direkt");
            return encryptedValue;
        }
        
        LOGGER.warning("Konnte verschlüsselten Wert für " + key + " nicht entschlüsseln");
        // A value that looks like ciphertext but decrypts to nothing yields null. Callers never
        // receive the ciphertext itself.
        return null;
    }
    
    String value = props.getProperty(key);
    if (value == null) {
        // Traceability-/Charge-Parameter unterdrücken, da je App-Konfig bewusst Default-Werte verwendet.
        if (!key.startsWith("traceability.") && !key.startsWith("charge.") && !shouldEncryptKey(key, null) && !isOptionalConfigKey(key)) {
            // The check and the add must happen together under one lock. Otherwise two threads
            // could both log the same missing key, since the HashSet has no synchronization of its
            // own.
            synchronized (loggedWarnings) {
                if (!loggedWarnings.contains(key)) {
                    LOGGER.warning("getValue: Kein Wert für Schlüssel gefunden: " + key);
                    loggedWarnings.add(key);
                }
            }
        }
    }
    // The logo-path repair is applied only on the plain branch. A missing key passes through as
    // null.
    return repairLogoPathUtf8Mojibake(key, value);
}
    
    /**
     * Prüft, ob ein Schlüssel (Key) ein optionaler Konfigurationswert ist, der möglicherweise nicht immer vorhanden ist.
     * Optionale Schlüssel werden nicht in den Logs als Warnungen angezeigt, wenn sie fehlen.
     * Dies verhindert unnötige Fehlermeldungen für optionale Konfigurationswerte.
     * 
     * @param key Der zu prüfende Schlüssel
     * @return true, wenn der Schlüssel ein optionaler Wert ist, ansonsten false
     */
    private static boolean isOptionalConfigKey(String key) {
        // Only these exact names count as optional. They affect logging, not the value returned.
        if (key == null) return false;
        
        // Liste optionaler Konfigurationsschlüssel, die möglicherweise nicht immer vorhanden sind
        return key.equals("app.betrieb.email.verified") ||
               key.equals("client.guided.autostart") ||
               key.equals("client.guided.mode") ||
               key.equals("client.kiosk.mode") ||
               key.equals("client.kiosk.windows.key.block");
    }
    /**
     * Prüft, ob ein verschlüsselter String im erwarteten Format vorliegt.
     * AES-CBC: IV (20-30 Zeichen Base64) + ":" + Daten (Base64)
     * AES-GCM: "GCM:" + encoded(nonce + ciphertext + tag)
     * Alte Formate: Nur Base64 für Legacy-Werte
     */
    private static boolean looksLikeEncryptedValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        
        if (value.startsWith("GCM:")) {
            String payload = value.substring(4);
            // The "GCM:" prefix is tested before the ':' split on purpose. Otherwise the CBC
            // branch would take "GCM" as a 3-character IV, fail the 20–30 length range, and
            // classify a valid GCM value as plain text. The payload must be at least 20 Base64
            // characters.
            return payload.length() >= 20 && isBase64(payload);
        }
        // AES-CBC Format: IV:Daten mit ":"
        if (value.contains(":")) {
            // The split limit is 2, so only the first ':' separates IV from data. A second ':'
            // stays in the data part, which then fails the Base64 character check.
            String[] parts = value.split(":", 2);
            if (parts.length == 2) {
                String ivPart = parts[0];
                String dataPart = parts[1];
                // IV sollte 16 Bytes = ca. 24 Base64-Zeichen sein (mit Padding)
                // Manchmal 22-23 Zeichen ohne Padding
                return ivPart.length() >= 20 && ivPart.length() <= 30 && 
                       isBase64(ivPart) && isBase64(dataPart);
            }
        }
        
        // Legacy-Format: Prüfe ob es Base64 ist und lang genug für einen verschlüsselten Wert
        // Verschlüsselte Werte sollten mindestens 20 Zeichen sein (10+ Bytes verschlüsselt)
        if (value.length() >= 20 && isBase64(value)) {
            // Any string of 20 or more characters made only of letters, digits, '+', '/' and '='
            // counts as encrypted here, including long alphanumeric plain text. Such a value is
            // therefore never encrypted again by the load or save paths.
            return true;
        }
        
        return false;
    }

    /**
     * Liefert Persistenz-Text für {@link Properties#store} beziehungsweise die Disk-Zeile.
     * Verhindert, dass bereits verschlüsselte Werte nochmal verschlüsselt in die Datei wandern.
     */
    private static String persistablePropertyValueForDisk(String key, String rawValue) {
        // Blank values are stored as they are. A blank value is never encrypted, matching the
        // exclusion in shouldEncryptKey.
        if (rawValue == null || rawValue.trim().isEmpty()) {
            return rawValue;
        }
        if (!shouldEncryptKey(key, rawValue)) {
            return rawValue;
        }
        String normalized = normalizeEncryptedValue(rawValue);
        // The escape-normalized form is checked, so a value already encrypted but escaped by an
        // earlier store/load round trip is recognised and not wrapped a second time.
        if (looksLikeEncryptedValue(normalized)) {
            return rawValue;
        }
        try {
            String enc = PasswordEncryption.encryptPassword(rawValue);
            // A null encryption result or an exception writes the raw value to disk. The in-memory
            // props entry is never changed by this method.
            return enc != null ? enc : rawValue;
        } catch (Exception e) {
            LOGGER.warning("Verschlüsselung für Datei-Persistenz fehlgeschlagen (" + key + "): " + e.getMessage());
            return rawValue;
        }
    }

    /**
     * Prüft, ob ein String Base64-kodiert ist.
     */
    private static boolean isBase64(String value) {
        // An empty string is never Base64 here, so an empty IV or data part makes the CBC check
        // fail.
        if (value == null || value.isEmpty()) {
            return false;
        }
        // Base64 enthält nur A-Z, a-z, 0-9, +, / und = (für Padding)
        return value.matches("^[A-Za-z0-9+/=]+$");
    }

    public static String getValue(String key, String defaultValue) {
        if (key == null) {
            LOGGER.warning("getValue: Schlüssel ist null");
            return defaultValue;
        }

        // Prio 1: Shared Config hat Vorrang (Multi-PC), falls Key dort existiert
        String forcedShared = getForcedSharedConfigValue(key);
        if (forcedShared != null) {
            return repairLogoPathUtf8Mojibake(key, forcedShared);
        }

        // Prüfe ob der Schlüssel verschlüsselte Werte enthält
        if (shouldEncryptKey(key, null)) {
            String encryptedValue = props.getProperty(key);
            if (encryptedValue == null || encryptedValue.trim().isEmpty()) {
                // For sensitive keys, a blank stored value returns the default, so an emptied
                // secret falls back to the caller's value.
                return defaultValue;
            }
            
            // Behandle doppelt maskierte Werte
            String normalizedValue = normalizeEncryptedValue(encryptedValue);
            
            String decryptedValue = PasswordEncryption.decryptPassword(normalizedValue);
            if (decryptedValue != null && !decryptedValue.trim().isEmpty()) {
                return decryptedValue;
            } else if (!normalizedValue.equals(encryptedValue)) {
                // Versuche auch mit Original-Wert
                decryptedValue = PasswordEncryption.decryptPassword(encryptedValue);
                if (decryptedValue != null && !decryptedValue.trim().isEmpty()) {
                    return decryptedValue;
                }
            }
            
            // Wenn Entschlüsselung fehlschlägt, prüfe ob es überhaupt Base64 sein sollte
            if (!looksLikeEncryptedValue(encryptedValue)) {
                LOGGER.fine("Wert für " + key + " ist Klartext, verwende direkt");
                return encryptedValue;
            }
            
            LOGGER.warning("Konnte verschlüsselten Wert für " + key + " nicht entschlüsseln");
            return defaultValue;
        }

        // Unlike getValue(String), a missing key returns the default and the default also goes
        // through the logo-path repair. In the encrypted branch, a failed decrypt also returns the
        // default rather than null.
        return repairLogoPathUtf8Mojibake(key, props.getProperty(key, defaultValue));
    }

    /**
     * Liest einen Boolean-Wert aus der Konfiguration mit Standardwert.
     * Nutzt getValue() für automatische Shared Config-Unterstützung.
     * 
     * @param key Konfigurations-Schlüssel
     * @param defaultValue Standardwert, falls Schlüssel nicht gefunden wird
     * @return Boolean-Wert der Konfiguration oder Standardwert
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        // Only a null from getValue yields the default. Any text other than "true" in any letter
        // case yields false.
        String value = getValue(key);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Bereinigt einen verschlüsselten Wert nach dem Laden aus Properties.
     * Diese Methode ist wichtig, weil Properties.load() und Properties.store() 
     * automatisch Backslashes mit zusätzlichen Backslashes maskieren.
     * 
     * Beispiel: Der Base64-Wert "abc\=def" wird zu "abc\\=def"
     * Diese Methode wandelt "abc\\=def" zurück zu "abc\=def" um.
     * 
     * @param encryptedValue Der möglicherweise doppelt maskierte verschlüsselte Wert
     * @return Der bereinigte verschlüsselte Wert oder null bei null-Input
     */
    private static String normalizeEncryptedValue(String encryptedValue) {
        // A null input gives null, and every other value is returned as a new string. Callers
        // still compare the result with the stored text to decide whether a second decrypt attempt
        // on the raw value is worth making.
        if (encryptedValue == null) {
            return null;
        }
        
        String normalized = encryptedValue;
        
        // Entferne jeden doppelt maskierten Backslash oder Gleichheitszeichen
        // Dies bereinigt die Effekte von Properties.load/Properties.store
        normalized = normalized.replace("\\=\\=", "==");
        normalized = normalized.replace("\\=", "=");
        normalized = normalized.replace("\\:", ":");
        // Order matters here: backslash pairs are collapsed only after the escaped '=' and ':' are
        // handled. With a\\=b (two backslashes) this order gives a\=b, as the method doc
        // describes. Collapsing the pairs first would give a=b.
        normalized = normalized.replace("\\\\", "\\");
        
        return normalized;
    }

    /**
     * Prüft, ob die Windows-Taste im Kiosk-Modus blockiert werden soll.
     * Die Windows-Taste wird nur blockiert, wenn beide Bedingungen erfüllt sind:
     * 1. Kiosk-Modus ist aktiviert
     * 2. client.kiosk.windows.key.block ist true (Standard: true)
     * 
     * @return true, wenn die Windows-Taste blockiert werden soll, sonst false
     */
    public static boolean isClientKioskWindowsKeyBlock() {
        // The key-block flag only has an effect while kiosk mode is on. Its own default is true.
        if (!isClientKioskMode()) {
            return false;
        }
        return getBoolean("client.kiosk.windows.key.block", true);
    }

    private static boolean convertPlainTextPasswordsToHashes(Properties userProps) {
    boolean changed = false;
    
    // Sammle zuerst alle Schlüssel, die konvertiert werden sollen
    List<String> keysToConvert = new ArrayList<>();
    // Matching keys are collected first and changed in a second pass, so the key set being read is
    // not the one being modified.
    for (String key : userProps.stringPropertyNames()) {
        String value = userProps.getProperty(key);
        if (value != null && !value.trim().isEmpty()) {
            // Prüfe ob der Schlüssel sensible Werte enthält
            if (shouldEncryptKey(key, value)) {
                keysToConvert.add(key);
            }
        }
    }
    
    // Verarbeite die gesammelten Schlüssel
    for (String key : keysToConvert) {
        String plainValue = userProps.getProperty(key);
        if (plainValue != null && !plainValue.trim().isEmpty()) {
            // Prüfe ob der Wert bereits verschlüsselt ist
            String normalizedValue = normalizeEncryptedValue(plainValue);
            // Values already shaped as ciphertext are skipped, so repeated loads never wrap a
            // value twice.
            if (looksLikeEncryptedValue(normalizedValue)) {
                // Bereits verschlüsselt, überspringen
                LOGGER.fine("Wert für " + key + " ist bereits verschlüsselt - überspringe");
                continue;
            }
            
            try {
                // Verschlüssele den Wert mit AES
                String encryptedValue = PasswordEncryption.encryptPassword(plainValue);
                if (encryptedValue != null) {
                    userProps.setProperty(key, encryptedValue);
                    LOGGER.info("Sensibler Wert " + key + " zu AES-Verschlüsselung konvertiert");
                    changed = true;
                }
            } catch (Exception e) {
                // On failure the key is removed from userProps, so its plain text is not written
                // back with the merged file.
                LOGGER.warning("Fehler beim AES-Verschlüsseln von " + key + ": " + e.getMessage());
                
                // Fallback: Entferne problematischen Schlüssel
                userProps.remove(key);
            }
        }
    }
    
    return changed;
}

/**
 * Liest einen Dezimal-Wert (Double) aus der Konfiguration mit Standardwert.
 * 
 * @param key Der Konfigurations-Schlüssel
 * @param defaultValue Der Standardwert, falls der Schlüssel nicht gefunden wird oder
 *                     der Wert nicht als Double geparst werden kann
 * @return Double-Wert der Konfiguration oder Standardwert
 */
public static double getDouble(String key, double defaultValue) {
    String value = getValue(key);
    // Blank values give the default. Unparseable ones are logged and also give the default.
    if (value == null || value.isBlank()) {
        return defaultValue;
    }
    try {
        return Double.parseDouble(value);
    } catch (NumberFormatException e) {
        LOGGER.warning("Ungültiger Double-Wert für Key '" + key + "': " + value + ", verwende Standardwert: " + defaultValue);
        return defaultValue;
    }
}

private static boolean migrateProductLogoConfig(Properties userProps) {
    boolean changed = false;
    for (String legacyKey : new String[]{"ui.logo.jp", "jp.logo.path"}) {
        String path = userProps.getProperty(legacyKey);
        // A legacy logo path moves to ui.logo.product only when that key is missing or blank. The
        // legacy key is removed either way, and an empty legacy key is removed as well.
        if (path != null && !path.isBlank()) {
            if (!userProps.containsKey("ui.logo.product") || userProps.getProperty("ui.logo.product", "").isBlank()) {
                userProps.setProperty("ui.logo.product", path.trim().replace('\\', '/'));
            }
            userProps.remove(legacyKey);
            LOGGER.info("Produktlogo-Key migriert: " + legacyKey + " → ui.logo.product");
            changed = true;
        } else if (userProps.containsKey(legacyKey)) {
            userProps.remove(legacyKey);
            changed = true;
        }
    }
    // Alte PNG-Pfade → aktuelles Vektor-Logo (im selben Verzeichnis)
    String productPath = userProps.getProperty("ui.logo.product");
    if (productPath != null && !productPath.isBlank()) {
        String normalized = productPath.trim().replace('\\', '/');
        String lower = normalized.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith("cidaris_logo.png") || lower.endsWith("cidaris.svg")) {
            // The directory part is kept and only the file name is replaced. A value without '/'
            // gets no directory prefix. Backslashes were converted to '/' before this step.
            String dir = normalized.contains("/") ? normalized.substring(0, normalized.lastIndexOf('/') + 1) : "";
            userProps.setProperty("ui.logo.product", dir + "cidaris_logo.svg");
            LOGGER.info("Produktlogo auf cidaris_logo.svg migriert");
            changed = true;
        }
    }
    String iconPath = userProps.getProperty("app.icon.path");
    if (iconPath != null && !iconPath.isBlank()) {
        String normalized = iconPath.trim().replace('\\', '/');
        String lower = normalized.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith("cidaris_icon.png") || lower.endsWith("cidaris_icon.ico")) {
            String dir = normalized.contains("/") ? normalized.substring(0, normalized.lastIndexOf('/') + 1) : "";
            userProps.setProperty("app.icon.path", dir + "cidaris_icon.svg");
            LOGGER.info("App-Icon auf cidaris_icon.svg migriert");
            changed = true;
        }
    }
    return changed;
}

private static boolean migrateModuleCatalogConfig(Properties userProps) {
    boolean changed = false;
    String catalogUrl = userProps.getProperty("module.catalog.url");
    if (catalogUrl != null && !catalogUrl.isBlank()) {
        // The catalog URL is rewritten only when resolving actually changes the trimmed value, so
        // a current URL does not trigger a file write.
        String resolved = AppBranding.resolveFilesUrl(catalogUrl.trim());
        if (resolved != null && !resolved.equals(catalogUrl.trim())) {
            userProps.setProperty("module.catalog.url", resolved);
            LOGGER.info("Modulkatalog-URL auf aktuellen Host migriert: " + resolved);
            changed = true;
        }
    }
    // stringPropertyNames returns a snapshot set, so removing keys inside this loop is allowed.
    for (String key : userProps.stringPropertyNames()) {
        if (key.startsWith("module.db.")) {
            userProps.remove(key);
            LOGGER.info("Veraltete Modul-DB-Einstellung entfernt: " + key);
            changed = true;
        }
    }
    return changed;
}

private static boolean migrateLegacyEncryptedValues(Properties userProps) {
    boolean changed = false;
    for (String key : userProps.stringPropertyNames()) {
        if (!shouldEncryptKey(key, null)) {
            continue;
        }
        String encrypted = userProps.getProperty(key);
        if (encrypted == null || encrypted.trim().isEmpty()) {
            continue;
        }
        // Only sensitive-named values that already look like ciphertext are passed to the
        // migration. Plain values were handled by the encryption step before.
        if (!looksLikeEncryptedValue(encrypted)) {
            continue;
        }
        String migrated = PasswordEncryption.migrateEncryptedValue(encrypted);
        // A null migration result leaves the entry as it is.
        if (migrated != null) {
            userProps.setProperty(key, migrated);
            LOGGER.info("Config-Eigenschaft '" + key + "' zum aktuellen Master-Key migriert");
            changed = true;
        }
    }
    return changed;
}

/**
 * Formt einen signierten {@code app.licensekey} im PasswordEncryption-Aussenmantel in eine GCM-verschlüsselte
 * Innenform um, falls er noch nicht modern verschlüsselt ist.
 */
private static boolean migrateLicenseKeyToGcm(Properties userProps) {
    String outer = userProps.getProperty("app.licensekey");
    if (outer == null || outer.trim().isEmpty()) {
        return false;
    }
    try {
        // The stored value may be the plain key itself. If the outer layer does not decrypt, the
        // raw value is treated as the inner key.
        String inner = PasswordEncryption.decryptPassword(normalizeEncryptedValue(outer));
        if (inner == null || inner.trim().isEmpty()) {
            inner = outer;
        }
        // A value already in the modern format ends the migration, which makes repeated loads a
        // no-op.
        if (CryptoUtil.isModernEncryption(inner)) {
            return false;
        }
        if (!LicenseCrypto.looksLikeSignedLicenseKey(inner)) {
            LOGGER.fine("app.licensekey ist kein signiertes CD-Format – Legacy wird ignoriert");
            return false;
        }
        // Verification failures throw into the catch below, so a key that does not verify is never
        // rewritten.
        LicenseCrypto.verifyAndParse(inner);
        String modernInner = CryptoUtil.encrypt(inner);
        if (modernInner == null || modernInner.isBlank()) {
            return false;
        }
        // The result has two layers: the CryptoUtil ciphertext wrapped again by
        // PasswordEncryption, matching what getValue unwraps.
        String modernOuter = PasswordEncryption.encryptPassword(modernInner);
        if (modernOuter == null || modernOuter.trim().isEmpty()) {
            LOGGER.warning("Lizenzschlüssel-GCM-Migration: PasswordEncryption fehlgeschlagen");
            return false;
        }
        userProps.setProperty("app.licensekey", modernOuter);
        LOGGER.info("app.licensekey (signiert CD) lokal als GCM gespeichert");
        return true;
    } catch (Exception e) {
        LOGGER.fine("app.licensekey GCM-Normalisierung übersprungen: " + e.getMessage());
        return false;
    }
}

/**
 * Bestimmt, ob ein Schlüssel sensible Daten enthält, die verschlüsselt werden sollten.
 * Diese Methode verwendet klare Regeln, um zu entscheiden, ob ein Wert verschlüsselt werden sollte.
 * 
 * @param key Der zu prüfende Konfigurationsschlüssel
 * @param value Der Wert des Konfigurationsschlüssels (null für Key-Only Checks)
 * @return true, wenn der Wert verschlüsselt werden sollte
 */
private static boolean shouldEncryptKey(String key, String value) {
    // Key rules are substring matches on the lowercased key, so any name containing "key", "mail",
    // "tel", "phone", "address", "token" or "secret" qualifies. For example,
    // client.kiosk.windows.key.block matches by name through "key".
    if (key == null) {
        return false;
    }
    
    String keyLower = key.toLowerCase();
    
    // Regeln für Schlüssel (True/False basierend auf dem Schlüsselnamen)
    boolean keyRequiresEncryption = false;
    
    if (keyLower.contains("password") || keyLower.endsWith(".password")) {
        keyRequiresEncryption = true;
    } else if (keyLower.contains("key") || keyLower.contains("licensekey") || keyLower.endsWith(".key")) {
        keyRequiresEncryption = true;
    } else if (keyLower.contains("licensee")) {
        keyRequiresEncryption = true;
    } else if (keyLower.contains("address")) {
        keyRequiresEncryption = true;
    } else if ((keyLower.contains("email") || keyLower.contains("mail"))
            && !keyLower.endsWith(".verified") && !keyLower.endsWith(".enabled") && !keyLower.endsWith(".required")) {
        // E-Mail muss verschlüsselt werden, außer es ist ein Verifizierungs-Flag
        keyRequiresEncryption = true;
    } else if (keyLower.contains("phone") || keyLower.contains("tel")) {
        keyRequiresEncryption = true;
    } else if (keyLower.contains("token") || keyLower.contains("secret")) {
        keyRequiresEncryption = true;
    } else if (keyLower.contains("api.key") || keyLower.endsWith(".api.key")) {
        keyRequiresEncryption = true;
    } else if (keyLower.equals("module.db.password")) {
        keyRequiresEncryption = true;
    } else if (keyLower.contains("agb") && keyLower.contains("timestamp")) {
        keyRequiresEncryption = true;
    } else if (keyLower.equals("locale.date.pattern") || keyLower.equals("datelabelpattern")) {
        keyRequiresEncryption = true;
    }
    
    // Wenn kein Wert vorhanden ist (nur Schlüsselprüfung), verwende nur die Schlüssel-Regel
    if (value == null) {
        // With a null value (key-only check), only the name rules apply. getValue, the migrations,
        // the default filtering and printLoadedConfig use this form, so a name match alone routes
        // a key into the encrypted handling there.
        return keyRequiresEncryption;
    }
    
    // Wert-basierte Ausschlüsse, BEVOR die Schlüssel-Regel greift
    if (value.trim().isEmpty()) {
        // The value exclusions run before the name result is returned. Worked example for
        // db.password: a null value gives true, "abc1" gives true, "1234" gives false (digits
        // only), "" gives false and "TRUE" gives false.
        return false;
    }
    
    // Boolean-Werte müssen nicht verschlüsselt werden
    if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
        return false;
    }
    
    // Dateipfade nicht verschlüsseln
    if (keyLower.endsWith(".path") && !keyLower.contains("licensee") && !keyLower.contains("address")) {
        // Keys ending in ".path" are kept in plain text even when the name matched. The exception
        // is when the key also contains "licensee" or "address", in which case the name rule still
        // decides.
        return false;
    }
    
    // Reine Zahlen werden nicht verschlüsselt
    if (value.matches("^\\d+$")) {
        return false;
    }
    
    return keyRequiresEncryption; // Endergebnis basiert auf der Schlüssel-Regel, wenn kein Ausschluss vorliegt
}

/**
 * Gibt den aktuellen Pfad zur Konfigurationsdatei zurück.
 * @return Vollständiger Pfad zur Konfigurationsdatei
 */
public static String getConfigFilePath() {
    return PROGRAMDATA_PATH;
}

    private static void loadConfigInternal() {
        // Schritt 1: config.properties laden
        File programDataFile = new File(PROGRAMDATA_PATH);
        // This flag is captured before any write. It decides between writing the merged file back
        // (file existed) and creating a new file from props (file missing), and the two writes
        // never both happen.
        final boolean userConfigExists = programDataFile.exists();
        Properties userProps = new Properties();

        if (userConfigExists) {
            // SICHERES LADEN verwenden
            Properties secureProps = FileSecurityManager.loadSecureProperties(PROGRAMDATA_PATH);
            
            // If the secure loader returns null, a plain UTF-8 read is attempted. If that read
            // also fails, userProps stays empty, every default is then added and marked as
            // changed, and the merged defaults are written over the existing file below.
            if (secureProps != null) {
                userProps = secureProps;
                LOGGER.info("Konfiguration sicher aus C:\\Cidaris\\config geladen");
            } else {
                LOGGER.severe("KRITISCH: Konfiguration konnte nicht sicher geladen werden");
                // Versuche unsicheres Laden als Fallback
                try (InputStreamReader isr = new InputStreamReader(new FileInputStream(programDataFile), StandardCharsets.UTF_8)) {
                    userProps.load(isr);
                    LOGGER.warning("Konfiguration unsicher geladen - Datei möglicherweise manipuliert!");
                } catch (IOException e) {
                    LOGGER.severe("Fehler beim Laden aus C:\\Cidaris\\config: " + e.getMessage());
                }
            }
        }

        // Interne Standardwerte (als Fallback für fehlende Keys)
        final Properties defaultProps = getDefaultProperties();
        boolean changed = false;

        // Zuerst: Fehlende Keys aus Standardwerten ergänzen
        for (String key : defaultProps.stringPropertyNames()) {
            // Only keys absent from the user file receive a default. A key that is present but
            // empty keeps its empty value.
            if (!userProps.containsKey(key)) {
                String defaultValue = defaultProps.getProperty(key);
                if (shouldEncryptKey(key, defaultValue)) {
                    if (!userProps.containsKey(key)) {
                        userProps.setProperty(key, defaultValue);
                        changed = true;
                    }
                } else {
                    userProps.setProperty(key, defaultValue);
                    changed = true;
                }
            }
        }

        // Verschlüssele bestehende Klartext-Werte sensibler Schlüssel und führe Migrationen durch
        changed = convertPlainTextPasswordsToHashes(userProps) || changed;
        // Each migration call sits on the left of "||" so it always runs. With "changed ||
        // migrate...", short-circuiting would skip every later migration once an earlier step
        // reported a change.
        changed = migrateLegacyEncryptedValues(userProps) || changed;
        changed = migrateLicenseKeyToGcm(userProps) || changed;
        changed = migrateModuleCatalogConfig(userProps) || changed;
        changed = migrateProductLogoConfig(userProps) || changed;

        // Schritt 2: props mit Standardwerten initialisieren,
        // dann die Keys aus userProps hinzufügen.
        props.clear();

        // Standardwerte hinzufügen, aber KEINE zu verschlüsselnden Schlüssel
        for (String key : defaultProps.stringPropertyNames()) {
            // Defaults whose name and value make them sensitive are left out here and reach props
            // only through userProps, possibly encrypted. For example, locale.date.pattern with
            // "dd.MM.yyyy" is skipped here. Blank sensitive defaults are not excluded and are
            // copied.
            final String defaultValue = defaultProps.getProperty(key);
            if (!shouldEncryptKey(key, defaultValue)) {
                props.setProperty(key, defaultValue);
            }
        }

        // Danach die nutzerspezifischen Werte übernehmen
        // (überschreibt Standardwerte, um Nutzeranpassungen zu erhalten)
        for (String key : userProps.stringPropertyNames()) {
            // User values overwrite defaults key by key. Keys present only in the user file, such
            // as removed features, are kept in memory as well.
            props.setProperty(key, userProps.getProperty(key));
        }

        for (String logoKey : LOGO_PATH_KEYS_UTF8_MOJIBAKE_REPAIR) {
            String v = props.getProperty(logoKey);
            if (v == null || v.isEmpty()) {
                continue;
            }
            String fixed = repairLogoPathUtf8Mojibake(logoKey, v);
            if (fixed != null && !fixed.equals(v)) {
                props.setProperty(logoKey, fixed);
                // The repaired path is also written into userProps, so the corrected text reaches
                // the file in the write-back below.
                userProps.setProperty(logoKey, fixed);
                changed = true;
                LOGGER.info("Logo-Pfad-Encoding korrigiert (UTF-8): " + logoKey);
            }
        }

        // Zusätzliche erforderliche Konfigurationswerte
        if (!props.containsKey("locale.country.display.enabled")) {
            props.setProperty("locale.country.display.enabled", "true");
            LOGGER.info("Fehlender Konfigurationswert 'countryCodeDisplayEnabled' auf 'true' gesetzt");
        }
        if (!props.containsKey("locale.country.selective")) {
            props.setProperty("locale.country.selective", "true");
            LOGGER.info("Fehlender Konfigurationswert 'countryCodeSelectiveDisplay' auf 'true' gesetzt");
        }
        if (!props.containsKey("locale.country.codes")) {
            props.setProperty("locale.country.codes", "DE,AT,IT,FR,LI");
            LOGGER.info("Fehlender Konfigurationswert 'countryCodesForDisplay' gesetzt");
        }

        if (!props.containsKey("locale.country.names")) {
            props.setProperty("locale.country.names", "Schweiz,Deutschland,Österreich,Italien,Frankreich,Liechtenstein");
            LOGGER.info("Fehlender Konfigurationswert 'countryNamesForDisplay' gesetzt");
        } else {
            String countryNamesValue = props.getProperty("locale.country.names");
            // Names longer than 1000 characters are reset in props only. userProps keeps the long
            // value, so the file is not corrected by this step.
            if (countryNamesValue != null && countryNamesValue.length() > MAX_COUNTRY_NAMES_LENGTH) {
                LOGGER.warning("countryNamesForDisplay hat ungültigen Wert (" + countryNamesValue.length() +
                        " Zeichen) - wird korrigiert");
                props.setProperty("locale.country.names", "Schweiz,Deutschland,Österreich,Italien,Frankreich,Liechtenstein");
            }
        }

        // Überprüfung auf zu grosse Werte - nur wenn wirklich nötig
        boolean hasLargeProperties = false;
        // The scan stops at the first value over 100000 characters. cleanupLargeProperties then
        // rescans props and handles every oversized value.
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            if (value != null && value.length() > MAX_PROPERTY_VALUE_LENGTH) {
                hasLargeProperties = true;
                break;
            }
        }

        if (hasLargeProperties) {
            cleanupLargeProperties();
        }

        // Änderungen speichern (nur wenn Datei bereits existiert)
        if (changed && userConfigExists) {
            // userProps is written, not props. Filled-in defaults, migrations and the logo repair
            // reach disk, but the in-memory-only country-name reset and the large-value cleanup do
            // not.
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(programDataFile), StandardCharsets.UTF_8)) {
                userProps.store(writer, "Cidaris Konfiguration (automatisch ergänzt)");
                LOGGER.info("Fehlende Konfigurationswerte ergänzt und gespeichert.");
            } catch (IOException e) {
                LOGGER.severe("Fehler beim Ergänzen der Konfiguration: " + e.getMessage());
            }
        }

        // Schritt 3: Wenn keine config.properties existiert, erstelle sie aus den geladenen Standardwerten
        // Dies ist der Fall bei der allerersten Installation oder wenn die Konfigurationsdatei gelöscht wurde
        if (!userConfigExists) {
            LOGGER.info("Keine bestehende Konfigurationsdatei gefunden - erstelle neue aus internen Standardwerten");
            try {
                // Stelle sicher, dass das Verzeichnis existiert
                File configDir = programDataFile.getParentFile();
                if (configDir != null && !configDir.exists()) {
                    // mkdirs failure is not checked here. It surfaces as an IOException from the
                    // FileOutputStream below and is logged.
                    configDir.mkdirs();
                }

                // Speichere die Standardwerte als config.properties
                try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(programDataFile), StandardCharsets.UTF_8)) {
                    // On first run the file is written from props, before the overlay is applied,
                    // so overlay values are not part of the new file.
                    props.store(writer, "Cidaris Konfiguration (automatisch aus Standardwerten erstellt)");
                    LOGGER.info("Neue Konfigurationsdatei erstellt: " + PROGRAMDATA_PATH);
                }
            } catch (IOException e) {
                LOGGER.severe("Fehler beim Erstellen der initialen Konfigurationsdatei: " + e.getMessage());
            }
        }

    // The overlay runs after both file writes, so its values stay in memory at load time. A later
    // saveProperties writes whatever props holds at that point.
    applyDevelopmentConfigOverlayIfPresent();

    // The H2 guard runs last so that it overrides both the loaded file and any overlay.
    enforceH2OnlyDuringFirstInstall();
}

    /** Erstinstallation (Datenbank-Setup): ausschliesslich H2 – unabhängig von config.properties oder Overlay. */
    private static void enforceH2OnlyDuringFirstInstall() {
        // The guard is active only until app.setup.completed reads true. That flag is read through
        // getBoolean, so shared config can supply it.
        if (isFirstTimeSetupCompleted()) {
            return;
        }
        String current = props.getProperty("db.type", "h2");
        if (current != null && !current.equalsIgnoreCase("h2")) {
            LOGGER.warning("Erstinstallation aktiv: db.type=" + current + " wird auf h2 zurückgesetzt "
                    + "(MariaDB erst nach abgeschlossener Erstinstallation)");
            // Only the in-memory value is reset. The file keeps its db.type.
            props.setProperty("db.type", "h2");
        }
    }

    private static void applyDevelopmentConfigOverlayIfPresent() {
        final String propOverlay = System.getProperty(CONFIG_OVERLAY_SYSTEM_PROPERTY);

        // A missing or blank system property means no overlay. The property value is trimmed
        // before use.
        String overlayPath = (propOverlay != null && !propOverlay.isBlank()) ? propOverlay.trim() : null;
        if (overlayPath == null) {
            return;
        }

        File f = new File(overlayPath);
        if (!f.isFile()) {
            LOGGER.severe("Config-Overlay nicht gefunden: " + overlayPath);
            // A missing overlay file leaves the base configuration in effect.
            // activeConfigOverlayPath is only set in this method and never cleared, so a value
            // from an earlier load stays.
            return;
        }

        Properties overlay = new Properties();
        try (InputStreamReader isr = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            overlay.load(isr);
        } catch (IOException e) {
            LOGGER.severe("Config-Overlay konnte nicht gelesen werden: " + e.getMessage());
            return;
        }

        // Overlay secrets get the same encryption and migrations as file values, so getValue
        // treats them alike. The results are never written back to the overlay file.
        convertPlainTextPasswordsToHashes(overlay);
        migrateLegacyEncryptedValues(overlay);
        migrateLicenseKeyToGcm(overlay);

        // Overlay keys replace loaded values one by one. Keys the overlay does not contain keep
        // their base values.
        for (String k : overlay.stringPropertyNames()) {
            props.setProperty(k, overlay.getProperty(k));
        }
        activeConfigOverlayPath = f.getAbsolutePath();
        LOGGER.warning("=== CONFIG-OVERLAY AKTIV (Produktions-config unverändert) ===");
        LOGGER.warning("Overlay: " + activeConfigOverlayPath);
        LOGGER.warning("Effektiver db.type (vor Erstinstallations-Guard): " + props.getProperty("db.type", "h2"));
    }

    /** Lokale Entwicklung/Test: Overlay statt reiner Produktions-{@code config.properties}. */
    public static boolean isConfigOverlayActive() {
        return activeConfigOverlayPath != null;
    }

    /** Absoluter Pfad des aktiven Overlays oder {@code null}. */
    public static String getActiveConfigOverlayPath() {
        return activeConfigOverlayPath;
    }

    /**
     * Gibt die Standard-Properties zurück, die als Fallback dienen.
     */
    private static Properties getDefaultProperties() {
        // Sensitive-named defaults are blank so that they are not encrypted. The exception is
        // locale.date.pattern, whose non-blank value makes it sensitive by name.
        final Properties defaults = new Properties();
        
        // Grundlegende App-Konfiguration
        defaults.setProperty("app.version", "0.0.0");
        defaults.setProperty("app.font", "Roboto");
        defaults.setProperty("app.develop", "false");
        defaults.setProperty("app.website", "https://www.vendor.example");
        defaults.setProperty("app.licensee", "");
        defaults.setProperty("app.licensee.address1", "");
        defaults.setProperty("app.licensee.address2", "");
        defaults.setProperty("app.licensee.address3", "");
        defaults.setProperty("app.licensee.address4", "");
        defaults.setProperty("app.licensee.country", "");
        defaults.setProperty("app.licensekey", "");
        defaults.setProperty("app.admin.password", "");
        defaults.setProperty("admin.password.protection", "false");
        defaults.setProperty("login.remember.enabled", "false");
        defaults.setProperty("login.remember.username", "");
        defaults.setProperty("login.remember.password", ""); // verschlüsselt
        defaults.setProperty("user.permissions.store.full", "false");
        defaults.setProperty("security.rechnung.export.vier_augen", "false");
        defaults.setProperty("app.lang", "de");
        defaults.setProperty("app.locale", "de-CH");
        defaults.setProperty("app.modus", "");
        defaults.setProperty("app.demo", "false");
        defaults.setProperty("app.direktstart", "false");
        defaults.setProperty("app.developer", "false");
        defaults.setProperty("app.debug", "false");
        defaults.setProperty("app.log.enabled", "true"); // aktiviert Logging für Fehler- und Info-Protokollierung
        defaults.setProperty("log.level", "INFO"); // Standard-Logging-Level
        defaults.setProperty("log.retention.days", "30");
        defaults.setProperty("log.rotation.max.mb", "100");
        defaults.setProperty("app.license.path", "C:/Cidaris/license/cidaris.licensekey");
        defaults.setProperty("app.autosave.enabled", "true");
        // 30000 ms = 30 s.
        defaults.setProperty("app.autosave.interval", "30000"); // Standard-Speicherintervall: 30 Sekunden (30000 Millisekunden)

        // Design - Wichtig für konsistente UI
        defaults.setProperty("los.nummer.format", "datum");
        defaults.setProperty("app.content.bg.color", "255,255,255");
        defaults.setProperty("app.header.bg.color", "45,45,45");
        defaults.setProperty("app.footer.bg.color", "240,240,240");
        defaults.setProperty("app.button.bg.color", "255,215,0");
        defaults.setProperty("app.text.color", "51,51,51");
        defaults.setProperty("app.warning.color", "255,87,34");
        defaults.setProperty("app.success.color", "76,175,80");
        defaults.setProperty("app.error.color", "239,83,80"); // Rot
        defaults.setProperty("app.border.color", "200,200,200");
        defaults.setProperty("app.padding", "20");
        defaults.setProperty("app.spacing", "10");
        defaults.setProperty("app.border.radius", "5");
        defaults.setProperty("app.icon.path", "rsc/cidaris_icon.svg");
        defaults.setProperty("ui.scale", "auto");
        defaults.setProperty("virtual.keyboard.mode", "disabled");

        // Logo-Pfade
        defaults.setProperty("ui.logo.al", "rsc/AgriLogics_logo.png");
        defaults.setProperty("ui.logo.product", "rsc/cidaris_logo.svg");
        defaults.setProperty("ui.logo.customer.path", ""); // Standardmässig leer
        defaults.setProperty("ui.logo.customer.originalPath", "");
        defaults.setProperty("ui.logo.customer.height", "100"); // Standard-Logo-Höhe (Pixel)
        defaults.setProperty("ui.theme.color", "orange"); //gelb/orange, blau, grün, rot und grau (siehe getAppButtonThemeColor)
        defaults.setProperty("ui.font.family", "Roboto");

        // Aktionsfarben (ui.color.*)
        defaults.setProperty("ui.color.success", "76,175,80"); // Erfolg (Grün)
        defaults.setProperty("ui.color.error", "239,83,80"); // Fehler (Rot)
        defaults.setProperty("ui.color.warning", "255,152,0"); // Warnung (Orange)
        defaults.setProperty("ui.color.border", "224,224,224"); // Standard-Rahmen (Grau)
        defaults.setProperty("ui.color.special.action", "66,165,245"); // Sonderaktion

        // Radius (ui.radius.*)
        defaults.setProperty("ui.radius.md", "8");

        // Client-spezifische Standardwerte
        defaults.setProperty("ui.client.font.size.base", "18");
        defaults.setProperty("ui.client.button.arc", "8");
        defaults.setProperty("ui.client.text.arc", "8");
        defaults.setProperty("ui.client.component.arc", "12");
        defaults.setProperty("ui.client.panel.arc", "12");
        defaults.setProperty("ui.client.scrollbar.width", "10");
        defaults.setProperty("ui.client.spacing.base", "16");
        defaults.setProperty("ui.client.footer.button.height", "48");

        // Admin-spezifische Standardwerte
        defaults.setProperty("ui.admin.font.size.base", "14");
        defaults.setProperty("ui.admin.button.arc", "6");
        defaults.setProperty("ui.admin.component.arc", "6");
        defaults.setProperty("ui.admin.scrollbar.width", "8");
        defaults.setProperty("ui.admin.spacing.base", "12");
        // Admin-Konfiguration: Breiten/Abstände der Elemente
        defaults.setProperty("ui.admin.config.label.width", "200"); // Breite für Label-Spalte
        defaults.setProperty("ui.admin.config.input.width", "320"); // Breite für Eingabefelder
        defaults.setProperty("ui.admin.config.button.width", "150"); // Breite für Buttons
        defaults.setProperty("ui.admin.config.status.width", "100"); // Breite für Statusfelder
        defaults.setProperty("ui.admin.config.h.gap", "24"); // HGap zwischen Spalten
        defaults.setProperty("ui.admin.config.v.gap", "12"); // VGap zwischen Zeilen
        defaults.setProperty("ui.admin.config.left.inset", "24"); // Linker Inset für Labels

        // Datum und Lokalisierung
        defaults.setProperty("locale.date.pattern", "dd.MM.yyyy");
        defaults.setProperty("locale.country.display.enabled", "true");
        defaults.setProperty("locale.country.selective", "true");
        defaults.setProperty("locale.country.codes", "DE,AT,IT,FR,LI");
        defaults.setProperty("locale.country.names", "Schweiz,Deutschland,Österreich,Italien,Frankreich,Liechtenstein");

        // Datenbank-Einstellungen
        defaults.setProperty("db.path", "C:/Cidaris/database/MainDatabase.mv.db");
        defaults.setProperty("db.type", "h2"); // h2 | mariadb | mysql
        defaults.setProperty("db.user", "cidaris_user");
        defaults.setProperty("db.host", "localhost");
        defaults.setProperty("db.port", "3306");
        defaults.setProperty("db.name", "cidaris");
        defaults.setProperty("db.ssl.enabled", "true");
        defaults.setProperty("db.ssl.verifyServerCertificate", "false");

        defaults.setProperty("migration.target.type", "mariadb");
        defaults.setProperty("migration.mariadb.last_export_path", "");
        defaults.setProperty("migration.mariadb.validated_at", "");
        defaults.setProperty("migration.mariadb.validation_ok", "false");
        defaults.setProperty("migration.mariadb.switched_at", "");

        // Zwischengespeicherte MariaDB-Zielzugangsdaten, bis der Umstieg abgeschlossen ist
        defaults.setProperty("migration.mariadb.target.user", "");
        defaults.setProperty("migration.mariadb.target.password", "");

        // Aufbewahrte H2-Zugangsdaten
        defaults.setProperty("migration.h2.preserved.user", "");
        defaults.setProperty("migration.h2.preserved.password", "");
        defaults.setProperty("migration.h2.preserved.shared.password", "");
        defaults.setProperty("migration.h2.last_export_path", "");
        defaults.setProperty("migration.h2.validated_at", "");
        defaults.setProperty("migration.h2.validation_ok", "false");
        defaults.setProperty("migration.h2.switched_at", "");

        // Datenbankmodus
        defaults.setProperty("db.initialized", "false");
        defaults.setProperty("db.mode", "auto");
        defaults.setProperty("db.shared.path", "");
        defaults.setProperty("db.shared.enabled", "false");
        defaults.setProperty("db.sync.enabled", "true");
        // 300000 ms = 5 min. The getter's 60000 fallback applies only when this key is absent.
        defaults.setProperty("db.sync.interval", "300000");
        defaults.setProperty("db.encryption.enabled", "true");
        defaults.setProperty("db.backup.enabled", "true"); // H2: lokale Dump-Backups
        defaults.setProperty("backup.serverdb.enabled", "false"); // MariaDB/MySQL: optionaler SQL-Dump
        defaults.setProperty("backup.online.enabled", "false"); // optionales Online-Backup / Export (Opt-in)
        defaults.setProperty("backup.online.path", "");
        defaults.setProperty("backup.dump.tool.path", "");
        defaults.setProperty("master.key.shown", "false");
        defaults.setProperty("module.catalog.url", "https://files.vendor.example/modules/modules.json");
        defaults.setProperty("internet.check.targets", "8.8.8.8:443,1.1.1.1:443,208.67.222.222:443");

        // H2 Server-spezifische Standardwerte
        defaults.setProperty("h2.host", "localhost");
        defaults.setProperty("h2.port", "9092");
        defaults.setProperty("h2.lock_timeout", "5000");
        
        // HikariCP connection pool defaults
        defaults.setProperty("hikaricp.maximum_pool_size", "20");
        defaults.setProperty("hikaricp.minimum_idle", "2");
        defaults.setProperty("hikaricp.connection_timeout", "30000");
        defaults.setProperty("hikaricp.idle_timeout", "60000");         // 1 min
        defaults.setProperty("hikaricp.max_lifetime", "300000");        // 5 min
        defaults.setProperty("hikaricp.keepalive_time", "60000");       // 60s
        defaults.setProperty("hikaricp.validation_timeout", "5000");    // 5s
        defaults.setProperty("hikaricp.leak_detection_threshold", "30000");  // 30s
        
        // Drucker- und ERP-Pfade
        defaults.setProperty("hardware.printer.name", "");
        defaults.setProperty("integration.erp.path", "");
        
        // Server-spezifische Standardwerte (für Abwärtskompatibilität)
        defaults.setProperty("server.printer.name", "Standarddrucker");
        defaults.setProperty("server.erp.path", "C:/ERP/");
        defaults.setProperty("server.admin.password.default", "");
        defaults.setProperty("server.save.interval", "10000");
        defaults.setProperty("server.sync.interval", "60000");

        defaults.setProperty("client.info.programm.vorgaben", ""); // Shared Default-Werte für neue Programme

        return defaults;
    }

/**
 * Korrigiert Mojibake nur dann, wenn der String eindeutig wie UTF-8-Bytes in ISO-8859-1-Lesart aussieht —
 * typische Marker sind Code Points im Bereich U+00C2–U+00C5 oder U+00E2; kein Autodetect bei reinem ASCII.
 */
private static String repairLogoPathUtf8Mojibake(String key, String original) {
    if (original == null || original.isEmpty()) {
        return original;
    }
    // Only the two customer-logo keys are touched. Every other key passes through unchanged, even
    // if it contains marker characters.
    if (!LOGO_PATH_KEYS_UTF8_MOJIBAKE_REPAIR.contains(key)) {
        return original;
    }
    // The markers are lead bytes of multi-byte UTF-8 sequences as they appear when read as
    // ISO-8859-1. U+00C2–U+00C5 lead the encodings of U+0080–U+017F, and U+00E2 leads three-byte
    // sequences in U+2000–U+2FFF.
    boolean suspicious = false;
    for (int i = 0; i < original.length(); i++) {
        char c = original.charAt(i);
        if (c >= '\u00C2' && c <= '\u00C5') {
            suspicious = true;
            break;
        }
        // Zusätzlicher Mojibake-Indikator (U+00E2)
        if (c == '\u00E2') {
            suspicious = true;
            break;
        }
    }
    if (!suspicious) {
        return original;
    }
    // This is a worked round trip. "Ã¼" is U+00C3 U+00BC; ISO-8859-1 gives bytes C3 BC, which
    // decode as UTF-8 to "ü".
    byte[] raw = original.getBytes(StandardCharsets.ISO_8859_1);
    String decoded = new String(raw, StandardCharsets.UTF_8);
    // The UTF-8 decode replaces malformed sequences with U+FFFD. If one appears, the text was not
    // mojibake, for example a genuine "Å" followed by ASCII, and the original is kept.
    if (decoded.indexOf('\uFFFD') >= 0) {
        return original;
    }
    return decoded;
}

    // ==================== Konfigurationsänderungs-Benachrichtigungen ====================
    
    /**
     * Fügt einen Listener hinzu, der über Konfigurationsänderungen benachrichtigt wird.
     * Diese Listener werden aufgerufen, wenn saveProperties() erfolgreich ausgeführt wurde.
     * 
     * @param listener Der Callback, der nach erfolgreicher Speicherung aufgerufen wird
     */
    public static void addConfigChangeListener(Runnable listener) {
        // The list only grows: there is no removal, and a listener added twice runs twice.
        configChangeListeners.add(listener);
    }
    
    /**
     * Benachrichtigt alle registrierten Listener über Konfigurationsänderungen.
     * Diese Methode wird von saveProperties() nach erfolgreicher Speicherung aufgerufen.
     */
    public static void fireConfigChanged() {
        // Listeners run in registration order on the calling thread. One that throws stops the
        // remaining ones, and the exception reaches the caller of saveProperties after the file
        // has been written.
        for (Runnable listener : configChangeListeners) {
            listener.run();
        }
    }

    public static void setValue(String key, String value) {
        // In client mode, writes to shared-managed keys are dropped silently with only a
        // fine-level log, and the caller gets no signal.
        if (shouldBlockLocalWriteForSharedKey(key)) {
            LOGGER.fine("Client-Modus: Lokales Überschreiben von Shared-Key blockiert: " + key);
            return;
        }
        
        // Values over 1,000,000 characters are rejected. Values between 100,001 and 1,000,000
        // characters are accepted here but removed from memory by cleanupLargeProperties at the
        // next load.
        if (value != null && value.length() > 1000000) {
            LOGGER.warning("Wert für Schlüssel '" + key + "' ist zu gross (" + value.length() + " Zeichen). Wird abgelehnt.");
            return;
        }

        // The encrypted path has no unchanged check, so every call re-encrypts and re-syncs even
        // when the plain value is the same.
        if (shouldEncryptKey(key, value)) {
                // AES-Verschlüsselung für sicherheitskritische Einstellungen verwenden
                try {
                    String encryptedValue = PasswordEncryption.encryptPassword(value);
                    if (encryptedValue != null && !encryptedValue.trim().isEmpty()) {
                        props.setProperty(key, encryptedValue);
                        // props holds the ciphertext, while shared config receives the plain
                        // value.
                        SharedConfigManager.syncFromLocalConfigChange(key, value);
                        
                        LOGGER.fine("Sensibler Wert AES-verschlüsselt gespeichert: " + key);
                        
                    } else {
                        // An empty encryption result leaves the plain value in props.
                        // persistablePropertyValueForDisk tries to encrypt it again when saving.
                        LOGGER.warning("Verschlüsselung von " + key + " hat null oder leeren Wert zurückgegeben - speichere unverschlüsselt");
                        props.setProperty(key, value);
                        SharedConfigManager.syncFromLocalConfigChange(key, value);
                    }
                } catch (Exception e) {
                    // After an exception, neither props nor shared config is changed, and the
                    // previous value remains in effect.
                    LOGGER.warning("Fehler beim AES-Verschlüsseln von " + key + ": " + e.getMessage());
                    // Fallback: KEINE unverschlüsselte Speicherung für sensible Daten!
                    // Bei Fehlern wird nichts gespeichert, um Sicherheitsrisiken zu vermeiden
                }
        } else {
            // Für normale Einstellungen direkt speichern
            boolean changed = !Objects.equals(value, props.getProperty(key));
            // Identical values are skipped so no redundant shared-config sync happens. A null
            // value removes the key instead of storing it.
            if (changed) {
                if (value == null) {
                    props.remove(key);
                } else {
                    props.setProperty(key, value);
                }
                SharedConfigManager.syncFromLocalConfigChange(key, value);
                
                // LOGGING: Geänderten Wert loggen (mit Kürzung bei langen Texten)
                String valuePreview = value == null ? "null" : 
                    (value.length() > 100 ? value.substring(0, 100) + "..." : value);
                LOGGER.fine("Konfigurationswert geändert: " + key + " = " + valuePreview);
            }
        }
    }

    public static void setValues(Map<String, String> values) {
        boolean changed = false;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // The shared-key block applies per entry. Blocked entries are skipped while the rest
            // of the map is still applied.
            if (shouldBlockLocalWriteForSharedKey(entry.getKey())) {
                LOGGER.fine("Client-Modus: Lokales Überschreiben von Shared-Key blockiert: " + entry.getKey());
                continue;
            }
            // Unlike setValue, there is no size limit and no encryption here. Sensitive values
            // stay in plain text in memory and are encrypted only in the disk copy at save time.
            if (!Objects.equals(entry.getValue(), props.getProperty(entry.getKey()))) {
                if (entry.getValue() == null) {
                    props.remove(entry.getKey());
                } else {
                    props.setProperty(entry.getKey(), entry.getValue());
                }
                SharedConfigManager.syncFromLocalConfigChange(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        if (changed) {
            LOGGER.fine("Mehrere Konfigurationswerte geändert");
        }
    }
    
    /**
     * Speichert die aktuellen Konfigurationseinstellungen im Dateisystem.
     * 
     * Sensible Werte werden vor dem Schreiben verschlüsselt; bei zu grossen Properties
     * wird das Speichern abgebrochen.
     * 
     * WICHTIG: Die Methode verwendet explizit UTF-8 Encoding, um Umlaute korrekt zu speichern.
     * 
     * @return true, wenn die Speicherung erfolgreich war, false bei Fehlern
     */
    public static boolean saveProperties() {
        // Verhindere gleichzeitige Speichervorgänge
        if (isSaving) {
            // A call made while a save is running returns false without writing. Callers that need
            // the write must call again. Listeners are not notified in that case.
            LOGGER.warning("Speichern bereits in Bearbeitung - überspringe weiteren Aufruf");
            return false;
        }
        
        isSaving = true;
        boolean result = false;
        
        try {
            // Erstelle temporäre Properties nur für die Speicherung
            final Properties diskSnapshot = new Properties();
            // Only the snapshot gets encrypted values. props keeps its in-memory form, so getValue
            // behaves the same before and after a save.
            for (String key : props.stringPropertyNames()) {
                final String v = props.getProperty(key);
                if (v == null) {
                    continue;
                }
                diskSnapshot.setProperty(key, persistablePropertyValueForDisk(key, v));
            }

            long totalSize = 0;
            for (String key : diskSnapshot.stringPropertyNames()) {
                String value = diskSnapshot.getProperty(key);
                if (value != null) {
                    // The limit counts characters of keys plus values, not bytes. The snapshot is
                    // rejected when the total exceeds 10,000,000 characters.
                    totalSize += key.length() + value.length();
                }
            }

            if (totalSize > 10000000) { // Limit: 10 Mio. Zeichen
                LOGGER.severe("Properties sind zu gross (" + totalSize + " Zeichen). Speichern abgebrochen.");
                // The cleanup shrinks props but this call still returns false. The reduced set is
                // written only by the next save.
                cleanupLargeProperties();
                return false;
            }

            // FileOutputStream truncates the file when it opens, before store writes the new
            // content.
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(getConfigFilePath()), StandardCharsets.UTF_8)) {
                diskSnapshot.store(writer, "Cidaris Konfiguration");
                result = true;
                LOGGER.fine("Properties erfolgreich gespeichert (" + totalSize + " Zeichen)");
            }
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is caught so that a failed save reports false and the finally block
            // still clears isSaving.
            LOGGER.severe("OutOfMemoryError beim Speichern der Properties: " + e.getMessage());
            LOGGER.severe("Exception Details: " + e.getClass().getName() + ": " + e.getMessage());
            result = false;
        } catch (IOException e) {
            LOGGER.severe("IOException beim Speichern der Properties: " + e.getMessage());
            LOGGER.severe("Exception Details: " + e.getClass().getName() + ": " + e.getMessage());
            result = false;
        } finally {
            // The flag is cleared before listeners run, so a listener may call saveProperties
            // again without being rejected.
            isSaving = false;
        }
        
        // Benachrichtige alle registrierten Listener über die Konfigurationsänderung
        if (result) {
            // Listeners are notified only after a successful write and only from this thread.
            fireConfigChanged();
        }
        
        return result;
    }


    /**
     * Bereinigt überlange Properties, die die Speicherung verhindern könnten.
     */
    private static void cleanupLargeProperties() {
        LOGGER.warning("Bereinige grosse Properties...");
        List<String> keysToRemove = new ArrayList<>();
        List<String> keysToReset = new ArrayList<>();

        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            // The threshold is the same 100000 characters as MAX_PROPERTY_VALUE_LENGTH, written as
            // a literal.
            if (value != null && value.length() > 100000) {
                // Spezielle Behandlung für locale.country.names
                if ("locale.country.names".equals(key)) {
                    keysToReset.add(key);
                    LOGGER.warning("Setze grossen Wert zurück: " + key + " (" + value.length() + " Zeichen)");
                } else {
                    keysToRemove.add(key);
                    LOGGER.warning("Entferne grossen Wert: " + key + " (" + value.length() + " Zeichen)");
                }
            }
        }

        // Setze locale.country.names zurück
        for (String key : keysToReset) {
            if ("locale.country.names".equals(key)) {
                // The country-name list is reset to the default list instead of being removed, so
                // country lookups keep working.
                props.setProperty(key, "Schweiz,Deutschland,Österreich,Italien,Frankreich,Liechtenstein");
            }
        }

        // Entferne andere grosse Werte
        for (String key : keysToRemove) {
            // Removal affects memory only. The next save writes the reduced set.
            props.remove(key);
        }

        LOGGER.info("Bereinigung abgeschlossen - " + keysToRemove.size() + " grosse Werte entfernt, " +
                keysToReset.size() + " Werte zurückgesetzt");
    }

    /**
     * Erzwingt das Speichern der Properties unabhängig von Änderungen.
     */
    public static boolean forceSaveProperties() {
        LOGGER.info("Erzwinge Speicherung der Properties...");
        return saveProperties();
    }

    /**
     * Gibt den Namen des Lizenznehmers zurück.
     * Entschlüsselt verschlüsselte Lizenznehmer-Werte aus der Konfiguration.
     * @return Name des Lizenznehmers als String
     */
    public static String getLicensee() {
        String licensee = getValue("app.licensee");
        if (licensee == null || licensee.trim().isEmpty()) {
            // A missing, blank or undecryptable licensee shows the placeholder text, never null.
            return "Unlizenzierte Version";
        }
        
        return licensee;
    }

    /**
     * Gibt die Website-Adresse zurück.
     * @return Website-Adresse als String
     */
    public static String getWebsite() {
        return props.getProperty("app.website", "");
    }

    /**
     * Prüft, ob die App im Entwicklungsmodus ausgeführt wird.
     * @return true, wenn die App in der Entwicklung ist, sonst false
     */
    public static boolean isAppInDevelop() {
        return "true".equalsIgnoreCase(props.getProperty("app.develop", "false"));
    }

    public static URL getAppIconURL() {
        final String path = getAppIconPath();
        return resolveToURL(path, "[CONFIG] App-Icon konnte nicht geladen werden");
    }

    /**
     * Gibt das App-Icon als {@link ImageIcon} zurück (SVG vektoriell, sonst PNG/Raster).
     */
    public static ImageIcon getAppIcon() {
        String path = getAppIconPath();
        if (path == null || path.isBlank()) {
            path = "rsc/cidaris_icon.svg";
        }
        // SVG is tried first at 64×64. Raster loading below uses the configured path, not the
        // default substituted here.
        ImageIcon fromSvg = loadSvgAsIcon(path, 64, 64);
        if (fromSvg != null) {
            return fromSvg;
        }
        URL iconURL = getAppIconURL();
        return iconURL != null ? new ImageIcon(iconURL) : null;
    }

    /** Cidaris-Produktlogo (SVG bevorzugt, sonst PNG-Fallback über {@link #getProductLogoURL()}). */
    public static String getProductLogoPath() {
        return props.getProperty("ui.logo.product", "");
    }

    public static URL getProductLogoURL() {
        return resolveToURL(getProductLogoPath(), "[CONFIG] Produktlogo konnte nicht geladen werden");
    }

    /**
     * Produktlogo als {@link ImageIcon}: bei {@code .svg} über {@link SvgLoader} (Vektor),
     * sonst über die aufgelöste URL (PNG).
     */
    public static ImageIcon getProductLogoIcon() {
        String path = get("ui.logo.product", "rsc/cidaris_logo.svg");
        // The product logo is rasterised at 800×201.
        ImageIcon fromSvg = loadSvgAsIcon(path, 800, 201);
        if (fromSvg != null) {
            return fromSvg;
        }
        String pathEff = (path == null || path.isBlank()) ? "rsc/cidaris_logo.svg" : path;
        URL logoURL = resolveToURL(pathEff, "[CONFIG] Produktlogo konnte nicht geladen werden");
        return logoURL != null ? new ImageIcon(logoURL) : null;
    }

    /**
     * SVG-Ressource als {@link ImageIcon}, vektorisch gerastert per {@link SvgLoader}.
     *
     * @param path z. B. {@code rsc/cidaris_logo.svg} (relativ zum Classpath, wie in Config konfiguriert)
     */
    private static ImageIcon loadSvgAsIcon(String path, int width, int height) {
        if (path == null || path.isBlank()) {
            return null;
        }
        String normalized = path.trim().replace('\\', '/');
        // Non-SVG paths return null so callers fall back to raster loading through resolveToURL.
        if (!normalized.toLowerCase(java.util.Locale.ROOT).endsWith(".svg")) {
            return null;
        }
        // Backslashes become '/', and a leading '/' is added so the name is always rooted.
        String resource = normalized.startsWith("/") ? normalized : "/" + normalized;
        try {
            return SvgLoader.loadSvgIcon(resource, width, height);
        } catch (Exception e) {
            LOGGER.warning("[CONFIG] SVG-Logo nicht ladbar (" + resource + "): " + e.getMessage());
            return null;
        }
    }

    /** Logo auf dem Splash (derzeit wie Produktlogo). */
    public static URL getSplashLogoURL() {
        return getProductLogoURL();
    }

    /**
     * The fallback applies only when ui.logo.al is absent. An empty value is returned as it is,
     * and the default set always supplies the key.
     */
    public static String getAgrilogicslogoPath() {
        // Standardmässig das Produktlogo verwenden, falls kein "ui.logo.al" gesetzt ist
        return props.getProperty("ui.logo.al", getProductLogoPath());
    }

    /**
     * Gibt die URL des Herstellerlogos zurück.
     * @return Das Logo als URL-Objekt oder null, wenn das Logo nicht geladen werden konnte.
     */
    public static URL getAgrilogicsURL() {
        return resolveToURL(getAgrilogicslogoPath(), "[CONFIG] Herstellerlogo konnte nicht geladen werden");
    }

    public static ImageIcon getAgrilogicsIcon() {
        // get() treats a blank value as missing, unlike getAgrilogicslogoPath.
        URL logoURL = resolveToURL(get("ui.logo.al", "rsc/AgriLogics_logo.png"), "[CONFIG] Herstellerlogo konnte nicht geladen werden");
        return logoURL != null ? new ImageIcon(logoURL) : null;
    }

    /**
     * Gibt den Pfad zum Kundenlogo zurück, das vom Benutzer in den Einstellungen gesetzt wird.
     * @return Der relative oder absolute Pfad zum Kundenlogo.
     */
    public static String getKundenlogoPath() {
        String logoPath = props.getProperty("ui.logo.customer.path");
        // With no customer logo, the product logo path stands in.
        if (logoPath == null || logoPath.trim().isEmpty()) {
            // Wenn kein Kundenlogo gesetzt ist, das Produktlogo als Platzhalter verwenden.
            return getProductLogoPath();
        }
        return logoPath;
    }

    /**
     * Gibt die URL des Kundenlogos zurück.
     * @return Das Kundenlogo als URL-Objekt oder null, wenn das Logo nicht geladen werden konnte.
     */
    public static URL getKundenlogoURL() {
        return resolveToURL(getKundenlogoPath(), "[CONFIG] Kundenlogo konnte nicht geladen werden");
    }

    public static ImageIcon getKundenlogoIcon() {
        URL logoURL = resolveToURL(getKundenlogoPath(), "[CONFIG] Kundenlogo konnte nicht geladen werden");
        return logoURL != null ? new ImageIcon(logoURL) : null;
    }

    /**
     * Gibt die Höhe des Kundenlogos in Pixel zurück.
     * @return Die Höhe in Pixel (Standard: 100)
     */
    public static int getKundenlogoHeight() {
        String height = props.getProperty("ui.logo.customer.height", "100");
        // A non-numeric height throws NumberFormatException to the caller.
        return Integer.parseInt(height);
    }

    /**
     * Lokales Kundenlogo; liefert null, wenn der Pfad aus der Shared Config stammt.
     */
    public static ImageIcon getLocalKundenlogoIcon() {
        // Returns null when the path is registered as a shared key, so only a locally configured
        // logo is shown.
        if (isSharedConfigKey("ui.logo.customer.path")) {
            return null;
        }
        String lokalerPfad = props.getProperty("ui.logo.customer.path");
        if (lokalerPfad == null || lokalerPfad.trim().isEmpty()) return null;
        URL url = resolveToURL(lokalerPfad, "[Config] Kundenlogo");
        return url != null ? new ImageIcon(url) : null;
    }

    /**
     * Gibt das Datumsformat-Pattern zurück.
     * @return Das Datumsformat-Pattern (z.B. "dd.MM.yyyy")
     */
    public static String getDateLabelPattern() {
        return getValue("locale.date.pattern", "dd.MM.yyyy");
    }
    
    /**
     * Gibt das Anzeige-Datumsformat-Pattern zurück.
     * Wird für die Formatierung von Datumswerten in der UI verwendet.
     * @return Das Anzeige-Datumsformat-Pattern (z.B. "dd.MM.yyyy")
     */
    public static String getDateFormatPattern() {
        return props.getProperty("dateFormatPattern", "dd.MM.yyyy");
    }
    
    /**
     * Setzt das Anzeige-Datumsformat-Pattern.
     * @param pattern Das neue Datumsformat-Pattern (z.B. "dd.MM.yyyy")
     */
    public static void setDateFormatPattern(String pattern) {
        if (isValidDateFormatPattern(pattern)) {
            // The pattern is trimmed and set in memory only. Nothing is saved here.
            props.setProperty("dateFormatPattern", pattern.trim());
        } else {
            LOGGER.warning("Ungültiges Datumsformat-Pattern: " + pattern);
        }
    }
    
    /**
     * Gibt das Datenbank-Datumsformat-Pattern zurück.
     * Wird für die technische Speicherung von Datumswerten verwendet.
     * @return Das Datenbank-Datumsformat-Pattern (z.B. "yyyy-MM-dd")
     */
    public static String getDatabaseDateFormatPattern() {
        return props.getProperty("databaseDateFormatPattern", "yyyy-MM-dd");
    }
    
    /**
     * Setzt das Datenbank-Datumsformat-Pattern.
     * @param pattern Das neue Datenbank-Datumsformat-Pattern (z.B. "yyyy-MM-dd")
     */
    public static void setDatabaseDateFormatPattern(String pattern) {
        if (isValidDateFormatPattern(pattern)) {
            props.setProperty("databaseDateFormatPattern", pattern.trim());
        } else {
            LOGGER.warning("Ungültiges Datenbank-Datumsformat-Pattern: " + pattern);
        }
    }
    
    /**
     * Prüft, ob das angegebene Datumsformat-Pattern gültig ist.
     * @param pattern Das zu prüfende Pattern
     * @return true, wenn das Pattern gültig ist
     */
    public static boolean isValidDateFormatPattern(String pattern) {
        return ConfigDateUtil.isValidDateFormatPattern(pattern);
    }
    
    /**
     * Prüft die Passwort-Richtlinie: min. 8 Zeichen, Groß- und Kleinbuchstabe, Zahl, Sonderzeichen.
     */
    public static boolean isStrongPassword(String password) {
        return password != null && password.length() >= 8
                && password.chars().anyMatch(Character::isUpperCase)
                && password.chars().anyMatch(Character::isLowerCase)
                && password.chars().anyMatch(Character::isDigit)
                && password.chars().anyMatch(c -> !Character.isLetterOrDigit(c));
    }
    
    /**
     * Formatiert ein Date-Objekt für die Anzeige in der UI.
     * @param date Das zu formatierende Datum
     * @return Formatierter String (z.B. "31.12.2024")
     */
    public static String formatDateForDisplay(Date date) {
        return ConfigDateUtil.formatDateForDisplay(date, getDateFormatPattern());
    }
    
    /**
     * Formatiert ein LocalDate-Objekt für die Anzeige in der UI.
     * @param localDate Das zu formatierende Datum
     * @return Formatierter String (z.B. "31.12.2024")
     */
    public static String formatDateForDisplay(LocalDate localDate) {
        return ConfigDateUtil.formatDateForDisplay(localDate, getDateFormatPattern());
    }
    
    /**
     * Formatiert einen SQL-Timestamp (ohne Nanosekunden) für die Anzeige mit Datum und Uhrzeit.
     */
    public static String formatDateTimeForDisplay(Timestamp timestamp) {
        if (timestamp == null) {
            return "";
        }
        // Conversion uses the JVM default time zone, and nanoseconds are dropped so the display
        // never shows fractional seconds.
        LocalDateTime ldt = timestamp.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime()
                .withNano(0);
        // Nutzt das einheitliche globale Datums-Konfigurationsformat
        return ConfigDateUtil.formatDateTimeForDisplay(ldt, getDateFormatPattern());
    }
    
    /**
     * Formatiert einen Wert aus {@code Tabelle_Journal.Timestamp} (meist {@link Timestamp}) für die Anzeige in UI-Tabellen.
     */
    public static String formatAuditLogTimestampForDisplay(Object value) {
        if (value == null) {
            return "";
        }
        // Timestamp is tested before Date because java.sql.Timestamp extends java.util.Date. In
        // the other order, timestamps would take the Date branch.
        if (value instanceof Timestamp ts) {
            return formatDateTimeForDisplay(ts);
        }
        if (value instanceof Date date) {
            return formatDateTimeForDisplay(new Timestamp(date.getTime()));
        }
        if (value instanceof java.time.LocalDateTime ldt) {
            // Nutzt das einheitliche globale Datums-Konfigurationsformat
            return ConfigDateUtil.formatDateTimeForDisplay(ldt.withNano(0), getDateFormatPattern());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return "";
        }
        try {
            // Replacing 'T' lets ISO text in the form yyyy-mm-ddThh:mm:ss pass Timestamp.valueOf,
            // which expects a space. Text that still does not parse is shown unchanged.
            String normalized = s.replace('T', ' ');
            return formatDateTimeForDisplay(Timestamp.valueOf(normalized));
        } catch (Exception e) {
            return s;
        }
    }
    
    /**
     * Parst ein deutsches Datum (dd.MM.yyyy) und konvertiert es zu Timestamp für die Datenbankspeicherung.
     * @param germanDate Das zu parsende deutsche Datum (z.B. "31.12.2024")
     * @return Timestamp für die Datenbank
     */
    public static Timestamp parseGermanDateToTimestamp(String germanDate) {
        return ConfigDateUtil.parseGermanDateToTimestamp(germanDate);
    }
    
    /**
     * Konvertiert LocalDate zu Timestamp für die Datenbankspeicherung.
     * @param localDate Das zu konvertierende LocalDate
     * @return Timestamp für die Datenbank
     */
    public static Timestamp localDateToTimestamp(LocalDate localDate) {
        return ConfigDateUtil.localDateToTimestamp(localDate);
    }

    public static Font getAppFont() {
        // Unknown family names still create a Font, which AWT maps to its Dialog fallback. The
        // size is always 14.
        final String fontName = props.getProperty("app.font", "Roboto").trim();

        // Sicherheitsnetz: falls alte Werte noch in config.properties stehen
        // (Tahoma / Verdana / Corbel) → automatisch Inter verwenden
        if ("Tahoma".equalsIgnoreCase(fontName)
                || "Verdana".equalsIgnoreCase(fontName)
                || "Corbel".equalsIgnoreCase(fontName)) {
            return new Font("Inter", Font.PLAIN, 14);
        }

        return new Font(fontName, Font.PLAIN, 14);
    }

    public static Color getAppContentBgColor() {
        String rgbStr = props.getProperty("app.content.bg.color", "255,255,255");
        // Missing parts (index out of range), non-numbers and components outside 0–255 (rejected
        // by Color) all fall back to white.
        String[] rgb = rgbStr.split(",");
        try {
            int r = Integer.parseInt(rgb[0].trim());
            int g = Integer.parseInt(rgb[1].trim());
            int b = Integer.parseInt(rgb[2].trim());
            return new Color(r, g, b);
        } catch (Exception e) {
            return Color.WHITE; // Fallback
        }
    }

    /**
     * Liest einen Konfigurationswert; bei fehlendem oder leerem Wert wird der Standardwert zurückgegeben.
     */
    public static String get(String key, String defaultValue) {
        if (key == null) {
            LOGGER.warning("get: Schlüssel ist null, verwende Standardwert");
            return defaultValue;
        }
        String value = getValue(key, defaultValue);
        // Blank values are treated like missing ones here, unlike getValue(String, String).
        if (value != null && !value.isBlank()) {
            return value;
        }
        LOGGER.fine("get: Kein Wert für Schlüssel gefunden: " + key + ", verwende Standardwert: " + defaultValue);
        return defaultValue;
    }
        
    /**
     * Registriert die Schlüssel der übergebenen Shared Config (Multi-PC).
     * Die lokale Konfigurationsdatei wird dabei nicht überschrieben.
     */
    public static void mergeSharedConfig(Properties sharedProps) {
        // Registration is replaced only for non-empty input. Null or empty input keeps the
        // previous registration. Only key names are stored, and values are read live from shared
        // config on each lookup.
        if (sharedProps != null && !sharedProps.isEmpty()) {
            // Prio 1 Shared, Prio 2 lokale config.properties – keine Überschreibung der Datei.
            // Rechtstexte und gerätelokale Keys werden nicht als Shared-Key registriert.
            sharedConfigKeys.clear();
            int count = 0;
            for (String key : sharedProps.stringPropertyNames()) {
                if (SharedConfigManager.isLegalTextSharedConfigKey(key)
                        || SharedConfigManager.isMachineLocalConfigKey(key)) {
                    continue;
                }
                if (SharedConfigManager.isKeyManagedBySharedConfig(key)) {
                    final String value = sharedProps.getProperty(key);
                    // Blank shared values are not registered, so the local value stays in effect
                    // for those keys.
                    if (value != null && !value.isBlank()) {
                        sharedConfigKeys.add(key);
                        count++;
                    }
                }
            }
            LOGGER.info("Shared Config registriert: " + count + " Keys (Prio 1 Shared, Prio 2 Local — keine Datei-Überschreibung)");
            // Legal texts are mirrored into local files instead of being registered as shared
            // keys.
            syncLegalTextsFromSharedConfigToLocalFiles();
        } else {
            LOGGER.info("Keine Shared Config Werte zum Mergen vorhanden");
        }
    }

    /**
     * {@code legal.agb.text} / {@code legal.datenschutz.text} aus der Shared Config auf die
     * lokalen Dateien spiegeln.
     */
    public static void syncLegalTextsFromSharedConfigToLocalFiles() {
        if (!SharedConfigManager.isEnabled()) {
            return;
        }
        syncOneLegalTextFromShared(
                "legal.agb.text",
                Config::loadAGBTextFromLocalFile,
                Config::saveAGBText,
                "AGB");
        syncOneLegalTextFromShared(
                "legal.datenschutz.text",
                Config::loadDatenschutzTextFromLocalFile,
                Config::saveDatenschutzText,
                "Datenschutz");
    }

    private static void syncOneLegalTextFromShared(
            final String sharedKey,
            final LegalTextLoader loader,
            final LegalTextSaver saver,
            final String label) {
        final String shared = SharedConfigManager.get(sharedKey);
        if (shared == null || shared.isBlank()) {
            return;
        }
        String existing = loader.load();
        // Comparing trimmed text avoids a rewrite, and a new backup, when only surrounding
        // whitespace differs.
        if (existing != null && existing.trim().equals(shared.trim())) {
            return;
        }
        // The save also refreshes the backup file and rejects blank text.
        if (!saver.save(shared)) {
            LOGGER.warning(label + " aus Shared Config konnte nicht auf die lokale Datei geschrieben werden");
        } else {
            LOGGER.info(label + " aus Shared Config auf lokale Datei übernommen");
        }
    }

    /**
     * Small functional types so that load and save pairs can be passed as method references.
     */
    @FunctionalInterface
    private interface LegalTextLoader {
        String load();
    }

    @FunctionalInterface
    private interface LegalTextSaver {
        boolean save(String text);
    }

    /**
     * Nach lokalem AGB-Speichern: Shared Config aktualisieren,
     * sofern Shared Config aktiv und beschreibbar ist und dieses Gerät kein Client ist.
     */
    public static void publishAgbToSharedConfigAfterLocalSave(final String agbText) {
        // Clients, read-only or disabled shared config, and blank text skip publishing, so shared
        // text is never cleared from here.
        if (!SharedConfigManager.isEnabled() || SharedConfigManager.isReadOnly() || isClientMode()) {
            return;
        }
        if (agbText == null || agbText.isBlank()) {
            return;
        }
        SharedConfigManager.set("legal.agb.text", agbText);
    }

    /** Wie {@link #publishAgbToSharedConfigAfterLocalSave(String)} für die Datenschutzerklärung. */
    public static void publishDatenschutzToSharedConfigAfterLocalSave(final String text) {
        if (!SharedConfigManager.isEnabled() || SharedConfigManager.isReadOnly() || isClientMode()) {
            return;
        }
        if (text == null || text.isBlank()) {
            return;
        }
        SharedConfigManager.set("legal.datenschutz.text", text);
    }

    /**
     * Prüft, ob ein Key aus der Shared Config kommt.
     */
    public static boolean isSharedConfigKey(String key) {
        return sharedConfigKeys.contains(key);
    }

    /**
     * Registriert einen zusätzlichen Shared Config Key.
     */
    public static void noteSharedConfigKey(final String key) {
        // The same exclusions as mergeSharedConfig apply. Keys not managed by shared config are
        // ignored.
        if (key == null || key.isBlank()) {
            return;
        }
        // Rechtstexte und gerätelokale Parameter nicht als Shared-Key registrieren
        if (SharedConfigManager.isLegalTextSharedConfigKey(key)
                || SharedConfigManager.isMachineLocalConfigKey(key)) {
            return;
        }
        if (SharedConfigManager.isKeyManagedBySharedConfig(key)) {
            sharedConfigKeys.add(key);
        }
    }

    /**
     * Prüft, ob eine Änderung des Wertes für <code>key</code> im Client-Modus
     * blockiert werden muss.
     * 
     * Eine Blockade erfolgt nur dann, wenn alle folgenden Bedingungen erfüllt sind:
     * 1. Die Anwendung läuft im Client-Modus.
     * 2. Die Shared-Config-Unterstützung ist aktiviert.
     * 3. Der Key wird tatsächlich in der Shared-Config verwaltet (vom Server).
     * 
     * In allen anderen Fällen (z. B. Server-/Einzelplatz, inaktive Shared-Config,
     * nicht in der Shared-Config verwaltete Keys) darf der Wert geändert werden.
     * 
     * @param key der Konfigurationsschlüssel
     * @return true, wenn die Änderung am lokalen Client blockiert werden muss,
     *         ansonsten false
     */
    private static boolean shouldBlockLocalWriteForSharedKey(String key) {
        // Client mode is derived from h2.host in local props, so a shared-config override of
        // h2.host does not affect blocking.
        if (key == null) {
            return false;
        }
        // Nur im Client-Modus blockieren
        if (!isClientMode()) {
            return false;
        }
        // Shared Config muss aktiv sein
        if (!SharedConfigManager.isEnabled()) {
            return false;
        }
        // Nur Keys blockieren, bei denen der Server die Quelle ist
        return SharedConfigManager.isKeyManagedBySharedConfig(key);
    }

    /**
     * Liefert den Shared Config Wert eines registrierten Shared-Keys (Prio 1) oder null.
     */
    private static String getForcedSharedConfigValue(String key) {
        if (key == null) {
            return null;
        }
        // With shared config disabled, registered keys fall back to local values.
        if (!SharedConfigManager.isEnabled()) {
            return null;
        }
        if (!sharedConfigKeys.contains(key)) {
            return null;
        }

        String shared = SharedConfigManager.get(key);
        if (shared == null || shared.isBlank()) {
            return null;
        }

        return shared;
    }

    /**
     * Liest einen Integer-Wert aus der Konfiguration mit Standardwert.
     * 
     * @param key Der Konfigurations-Schlüssel
     * @param defaultValue Der Standardwert, falls der Schlüssel nicht gefunden wird oder
     *                     der Wert nicht als Integer geparst werden kann
     * @return Integer-Wert der Konfiguration oder Standardwert
     */
    public static int getIntValue(String key, int defaultValue) {
        if (key == null) {
            LOGGER.warning("getIntValue: Schlüssel ist null");
            return defaultValue;
        }
        // This reads local props directly, bypassing shared config and decryption. db.port and
        // h2.port therefore always come from the local file.
        String value = props.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            // The value is trimmed before parsing, so " 3306 " is accepted. Non-integers log a
            // warning and return the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.warning("getIntValue: Ungültiger Integer-Wert für '" + key + "': " + value + ", verwende Standardwert: " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Prüft, ob der Guided-Mode (geführte Bedienung) aktiviert ist.
     *
     * @return true, wenn der Guided-Mode aktiv ist, sonst false
     */
    public static boolean isClientGuidedMode() {
        return getBoolean("client.guided.mode", false);
    }

    /**
     * Setzt den Guided-Mode (geführte Bedienung).
     * 
     * @param enabled true = aktiviert, false = deaktiviert
     */
    public static void setClientGuidedMode(boolean enabled) {
        // The value is saved immediately. The save still runs even if setValue blocked the write
        // as a shared key.
        setValue("client.guided.mode", String.valueOf(enabled));
        saveProperties();
    }

    /**
     * Prüft, ob der Guided-Mode-Autostart aktiviert ist.
     *
     * @return true, wenn der Autostart aktiviert ist, sonst false
     */
    public static boolean isClientGuidedAutostart() {
        return getBoolean("client.guided.autostart", false);
    }

    /**
     * Setzt den Guided-Mode-Autostart.
     *
     * @param enabled true = beim Start direkt in der geführten Bedienung
     */
    public static void setClientGuidedAutostart(boolean enabled) {
        setValue("client.guided.autostart", String.valueOf(enabled));
        saveProperties();
    }

    /**
     * Prüft, ob der Kiosk-Modus für diese Installation aktiviert ist.
     * 
     * Zugehörige Konfigurationsparameter:
     * - "client.kiosk.mode": Hauptschalter für den Kiosk-Modus
     * - "client.kiosk.windows.key.block": Option zur Deaktivierung der Windows-Taste
     * - "client.exit.pin": PIN für das Beenden
     * 
     * @return true, wenn der Kiosk-Modus aktiviert ist, sonst false
     */
    public static boolean isClientKioskMode() {
        return getBoolean("client.kiosk.mode", false);
    }

    /**
     * Aktiviert oder deaktiviert den Kiosk-Modus.
     * 
     * @param enabled true = Kiosk-Modus aktivieren, false = deaktivieren
     */
    public static void setClientKioskMode(boolean enabled) {
        setValue("client.kiosk.mode", String.valueOf(enabled));
        saveProperties();
    }

    public static boolean isProduktionskontierungEnabled() {
        return getBoolean("produktionskontierung.enabled", false);
    }

    public static void setProduktionskontierungEnabled(boolean enabled) {
        final String value = String.valueOf(enabled);
        setValue("produktionskontierung.enabled", value);
        // This forwards to shared config even when setValue saw no change.
        SharedConfigManager.syncFromLocalConfigChange("produktionskontierung.enabled", value);
        saveProperties();
    }

    public static boolean isLabelPrintEnabled() {
        return getBoolean("labelprint.enabled", false);
    }

    public static void setLabelPrintEnabled(boolean enabled) {
        final String value = String.valueOf(enabled);
        setValue("labelprint.enabled", value);
        SharedConfigManager.syncFromLocalConfigChange("labelprint.enabled", value);
        saveProperties();
    }

    public static boolean isErpTransferEnabled() {
        return getBoolean("erptransfer.enabled", false);
    }

    public static void setErpTransferEnabled(boolean enabled) {
        final String value = String.valueOf(enabled);
        setValue("erptransfer.enabled", value);
        SharedConfigManager.syncFromLocalConfigChange("erptransfer.enabled", value);
        saveProperties();
    }

    public static String getStartMode() {
        // "kunde" is used only when the key is absent. The default set stores "", which is
        // returned as is.
        return props.getProperty("app.modus", "kunde");
    }

    public static String getDatabasePath() {
    String path = props.getProperty("db.path");
    
    // Standard-Datenbankpfad verwenden, falls nicht gesetzt oder leer
    if (path == null || path.trim().isEmpty()) {
        // A missing or blank db.path falls back to the helper's default base with ".mv.db"
        // appended, with backslashes turned into '/'.
        path = DBPathHelper.getDefaultDatabasePath() + ".mv.db";
        path = path.replace("\\", "/");
        return path;
    }
    
    path = path.trim();
    
    // Worked example: "D:/data/" becomes "D:/data/MainDatabase.mv.db". A trailing backslash is
    // handled the same way.
    if (path.endsWith("/") || path.endsWith("\\")) {
        // Nur ein Verzeichnis-Pfad - füge Dateinamen hinzu
        path += "MainDatabase.mv.db";
        LOGGER.warning("db.path war nur ein Verzeichnis - wurde korrigiert zu: " + path);
    } else if (!path.toLowerCase().endsWith(".mv.db") && !path.toLowerCase().endsWith(".h2.db")) {
        // Prüfe ob der Pfad existiert und ein Verzeichnis ist
        File pathFile = new File(path);
        // A path without a known H2 extension gets a file name appended only if it exists as a
        // directory on disk. A path that does not exist is returned unchanged.
        if (pathFile.exists() && pathFile.isDirectory()) {
            // Füge den Standard-Dateinamen hinzu
            path += File.separator + "MainDatabase.mv.db";
            LOGGER.warning("db.path war ein Verzeichnis ohne Dateinamen - wurde korrigiert zu: " + path);
        }
    }
    
    return path;
}

    /**
     * Aktiver Produktions-Datenbankpfad für Fenstertitel und Export-/Statuszwecke.
     * Berücksichtigt Netzlaufwerk und Shared-DB-Pfad (ohne JDBC-Prefix).
     */
    public static String getResolvedProductionDatabasePath() {
        try {
            // Priority is network drive, then shared database, then db.path. An enabled option
            // with a blank path falls through to the next one.
            if (isNetworkDatabaseEnabled()) {
                String netPath = getNetworkDatabasePath();
                if (netPath != null && !netPath.trim().isEmpty()) {
                    return netPath.trim();
                }
            }
            if (isSharedDatabaseEnabled()) {
                String sharedPath = getSharedDatabasePath();
                if (sharedPath != null && !sharedPath.trim().isEmpty()) {
                    String normalizedPath = sharedPath.trim();
                    if (normalizedPath.toLowerCase(Locale.ROOT).endsWith(".mv.db")) {
                        return normalizedPath;
                    }
                    String dbName = "MainDatabase.mv.db";
                    // Worked example: a shared path "X:\db" becomes "X:\db/MainDatabase.mv.db". A
                    // path already ending in ".mv.db" is returned as it is.
                    if (!normalizedPath.endsWith("/") && !normalizedPath.endsWith("\\")) {
                        normalizedPath = normalizedPath + "/";
                    }
                    return normalizedPath + dbName;
                }
            }
            return getDatabasePath();
        } catch (Exception e) {
            LOGGER.warning("getResolvedProductionDatabasePath: " + e.getMessage());
            try {
                // If resolution throws, db.path is tried once more. An empty string is returned
                // only when that also fails.
                return getDatabasePath();
            } catch (Exception e2) {
                return "";
            }
        }
    }

    /** Datenbanktyp: h2, mariadb oder mysql (siehe {@link core.db.DatabaseType}). */
    public static String getDatabaseType() {
        return props.getProperty("db.type", "h2");
    }

    public static core.db.DatabaseType getConfiguredDatabaseType() {
        // db.type comes from local props after the overlay and the first-install H2 guard have
        // been applied.
        return core.db.DatabaseType.fromConfigValue(getDatabaseType());
    }

    public static boolean isH2Database() {
        return getConfiguredDatabaseType() == core.db.DatabaseType.H2;
    }

    public static boolean isMariaDbDatabase() {
        return getConfiguredDatabaseType() == core.db.DatabaseType.MARIADB;
    }

    public static boolean isMySqlDatabase() {
        return getConfiguredDatabaseType() == core.db.DatabaseType.MYSQL;
    }

    /** MariaDB oder MySQL (serverseitige Netzwerkdatenbank). */
    public static boolean isServerDatabase() {
        return getConfiguredDatabaseType().isServerDatabase();
    }

    public static String getServerDatabaseKindLabel() {
        // MySQL is tested before MariaDB. Any other type, including values the enum does not
        // recognise, is labelled H2.
        if (isMySqlDatabase()) {
            return "MySQL";
        }
        if (isMariaDbDatabase()) {
            return "MariaDB";
        }
        return "H2";
    }

    public static String getServerDatabaseBackupSettingsHint() {
        final String kind = getServerDatabaseKindLabel();
        return kind
                + "-Modus: Cidaris erstellt standardmässig keine Datenbank-Backups. Sie können optional einen SQL-Dump aktivieren, "
                + "oder die " + kind + "-Datenbank serverseitig sichern (mysqldump, NAS-Task oder Cloud-Backup).";
    }

    public static String getServerDatabaseBackupLastBackupLabel() {
        return getServerDatabaseKindLabel() + " (serverseitig)";
    }

    public static String getServerDatabaseBackupStatusMessage() {
        return getServerDatabaseBackupSettingsHint();
    }

    public static String getServerDatabaseBackupUnavailableDialogMessage() {
        final String kind = getServerDatabaseKindLabel();
        return "Im " + kind + "-Modus ist der optionale SQL-Dump derzeit deaktiviert.\n\n"
                + "Aktivieren Sie «SQL-Dump (logisches Backup)» in den Backup-Einstellungen, "
                + "oder sichern Sie die " + kind + "-Datenbank serverseitig "
                + "(mysqldump, NAS-Task oder Managed-Backup des Anbieters).";
    }

    public static core.db.DatabaseType getMigrationTargetDatabaseType() {
        // A target type is only stored while running on H2. On a server database the current type
        // is the target.
        if (!isH2Database()) {
            return getConfiguredDatabaseType();
        }
        return core.db.DatabaseType.fromConfigValue(getValue("migration.target.type", "mariadb"));
    }

    public static void setMigrationTargetDatabaseType(final core.db.DatabaseType type) {
        // Null and H2 are rejected, so the stored target is always a server database type.
        if (type == null || !type.isServerDatabase()) {
            throw new IllegalArgumentException("Migration-Ziel muss MariaDB oder MySQL sein");
        }
        setValue("migration.target.type", type.getConfigValue());
    }

    /** Lesbare Verbindungsanzeige für Fehlermeldungen und Netzwerk-Status. */
    public static String getDatabaseConnectionDisplay() {
        // Server databases show host:port/name, and H2 shows the resolved file path from db.path.
        if (isServerDatabase()) {
            return getDatabaseHost() + ":" + getDatabasePort() + "/" + getDatabaseName()
                    + " (" + getServerDatabaseKindLabel() + ")";
        }
        return getDatabasePath();
    }

    /**
     * Datenbank nicht verfügbar – keine Internetverbindung bei
     * serverseitiger Datenbank (MariaDB/MySQL).
     */
    public static boolean isDatabaseUnavailableDueToOffline() {
        // Only server databases count as offline. H2 is never reported offline, whatever the
        // network state.
        return isServerDatabase() && !core.ConnectionManager.isGeneralInternetAvailable();
    }

    /** Symbol für empty-state wenn die Datenbank nicht erreichbar ist. */
    public static String getDatabaseUnavailableEmptyStateIconPath() {
        if (isDatabaseUnavailableDueToOffline()) {
            return "/rsc/Icon/svg/wifi-xmark.svg";
        }
        return "/rsc/Icon/svg/plug-connection.svg";
    }

    /** Tooltip für nicht erreichbare Datenbank. */
    public static String getDatabaseUnavailableTooltip() {
        if (isDatabaseUnavailableDueToOffline()) {
            return "Offline – keine Internetverbindung";
        }
        if (isServerDatabase()) {
            return getServerDatabaseKindLabel() + "-Server nicht erreichbar – Host, Port, Netzwerk oder Zugangsdaten prüfen";
        }
        return "Datenbank nicht erreichbar – z. B. Speicherort geändert oder Server nicht erreichbar";
    }

    /** Kurztext unter dem Empty-State-Icon. */
    public static String getDatabaseUnavailableShortMessage() {
        if (isDatabaseUnavailableDueToOffline()) {
            return "Offline";
        }
        if (isServerDatabase()) {
            return getServerDatabaseKindLabel() + "-Server nicht erreichbar. Bitte Host, Port und Netzwerk prüfen ("
                    + getDatabaseConnectionDisplay() + ").";
        }
        return "Datenbank nicht erreichbar. Bitte prüfen Sie die Verbindung oder den Speicherort ("
                + getDatabaseConnectionDisplay() + ").";
    }

    /** Langtext für Warn-Popups. */
    public static String getDatabaseUnavailablePopupMessage() {
        if (isDatabaseUnavailableDueToOffline()) {
            return "Offline – keine Internetverbindung.\n\n"
                    + "Der Datenbankserver ist ohne Netzwerkverbindung nicht erreichbar.";
        }
        if (isServerDatabase()) {
            return "Keine Verbindung zum " + getServerDatabaseKindLabel() + "-Server.\n\n"
                    + "Ziel: " + getDatabaseConnectionDisplay() + "\n\n"
                    + "Bitte Host, Port, Netzwerk und Zugangsdaten prüfen.";
        }
        return "Keine Datenbankverbindung.\n\n"
                + "Bitte Verbindung oder Speicherort prüfen.\n\n"
                + "Konfiguriert: " + getDatabaseConnectionDisplay();
    }

    /** HTML-Hinweis für den Datenbankzugriff. */
    public static String buildDbZugriffHinweisHtml() {
        if (isServerDatabase()) {
            return "<html><div style='text-align:center;max-width:420px;'>"
                    + "Der Cidaris-Client benötigt Zugriff auf den " + getServerDatabaseKindLabel() + "-Server <b>"
                    + escapeHtmlForUi(getDatabaseConnectionDisplay()) + "</b>. "
                    + "Bitte prüfen Sie Netzwerk, Host, Port und ob der Datenbankdienst läuft."
                    + "</div></html>";
        }
        return "<html><div style='text-align:center;max-width:420px;'>"
                + "Der Cidaris-Client funktioniert nur bei Zugriff auf die Datenbank. "
                + "Der Zugriff kann <b>lokal</b>, über <b>Ethernet/LAN</b> oder <b>WLAN</b> erfolgen."
                + "</div></html>";
    }

    private static String escapeHtmlForUi(final String text) {
        if (text == null) {
            return "";
        }
        // '&' is escaped first so that the entities produced by the later replacements are not
        // escaped again. Quotes are left as they are, so the text is meant for element content
        // only.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Vollständiger Fehlertext für Dialoge bei nicht erreichbarer Datenbank. */
    public static String buildDatabaseUnavailableDialogMessage() {
        if (isDatabaseUnavailableDueToOffline()) {
            return "Offline – keine Internetverbindung\n\n"
                    + "Ohne Netzwerkverbindung ist der Datenbankserver nicht erreichbar.\n"
                    + "Bitte stellen Sie eine Internetverbindung her und versuchen Sie es erneut.";
        }
        StringBuilder msg = new StringBuilder();
        msg.append("Datenbank nicht erreichbar\n\n");
        if (isServerDatabase()) {
            msg.append("Konfiguriertes Ziel: ").append(getDatabaseConnectionDisplay()).append("\n\n");
            msg.append("Mögliche Ursachen:\n");
            msg.append("• Der ").append(getServerDatabaseKindLabel()).append("-Dienst ist gestoppt oder im Netzwerk nicht erreichbar\n");
            msg.append("• Host, Port oder Datenbankname in der Konfiguration ist falsch\n");
            msg.append("• Firewall blockiert Port ").append(getDatabasePort()).append("\n");
            msg.append("• Zugangsdaten (Benutzer/Passwort) oder TLS/SSL sind ungültig\n\n");
            msg.append("Bitte prüfen Sie die Einstellungen unter Kritische Einstellungen → Datenbank.");
        } else {
            final String dbPath = getDatabasePath();
            if (dbPath != null && !dbPath.trim().isEmpty()) {
                msg.append("Konfigurierter Pfad: ").append(dbPath).append("\n\n");
            }
            msg.append("Mögliche Ursachen:\n");
            msg.append("• Der Datenbank-Speicherort wurde geändert oder die Datei fehlt\n");
            msg.append("• Die Datenbank-Datei ist beschädigt oder von einem anderen Prozess gesperrt\n");
            msg.append("• Unzureichende Berechtigungen für den Dateizugriff\n\n");
            msg.append("Bitte prüfen Sie die Konfiguration oder starten Sie die Anwendung neu.");
        }
        return msg.toString();
    }

    public static String getDatabaseHost() {
        return getValue("db.host", "localhost");
    }

    public static int getDatabasePort() {
        return getIntValue("db.port", 3306);
    }

    public static String getDatabaseName() {
        return getValue("db.name", "cidaris");
    }

    public static boolean isDatabaseSslEnabled() {
        // The getter default applies only when db.ssl.enabled is absent. The default set always
        // supplies the key.
        return Boolean.parseBoolean(getValue("db.ssl.enabled", "true"));
    }

    public static boolean isDatabaseSslVerifyServerCertificate() {
        // "true" here is only used when the key is absent. The default set stores "false", so
        // loaded configs normally carry that value.
        return Boolean.parseBoolean(getValue("db.ssl.verifyServerCertificate", "true"));
    }

    public static String getDatabaseUser() {
        // The user is read from local props only, while the password goes through getValue with
        // shared config and decryption. The two can therefore come from different sources.
        return props.getProperty("db.user", "cidaris_user");
    }

    public static String getDatabasePassword() {
        // A missing or undecryptable password becomes "", so the JDBC layer never receives null.
        String password = getValue("db.password");
        if (password == null || password.trim().isEmpty()) {
            return "";
        }
        return password;
    }

    /** MariaDB-Zugang für den Umstieg vom lokalen Datenbank-Setup. */
    public static String getMariaDbMigrationTargetUser() {
        if (!isH2Database()) {
            return getDatabaseUser();
        }
        // Staged credentials are used only while on H2. After the switch, the production values
        // are returned.
        final String staged = getValue("migration.mariadb.target.user", "");
        if (staged != null && !staged.isBlank()) {
            return staged;
        }
        return getDatabaseUser();
    }

    public static String getMariaDbMigrationTargetPassword() {
        if (!isH2Database()) {
            return getDatabasePassword();
        }
        final String staged = getValue("migration.mariadb.target.password", "");
        if (staged != null && !staged.isBlank()) {
            return staged;
        }
        return getDatabasePassword();
    }

    /** Speichert die MariaDB-Zielzugangsdaten für den Umstieg zwischen. */
    public static void setMariaDbMigrationTargetCredentials(final String user, final String password) {
        setValue("migration.mariadb.target.user", user != null ? user : "");
        setValue("migration.mariadb.target.password", password != null ? password : "");
    }

    /**
     * Übernimmt die zwischengespeicherten MariaDB-Zugangsdaten in die Produktions-Zugangsdaten
     * und leert die Zwischenspeicher-Schlüssel (ohne zu speichern).
     */
    public static void applyMariaDbMigrationTargetCredentialsToProduction() {
        final String user = getValue("migration.mariadb.target.user", "");
        final String password = getValue("migration.mariadb.target.password", "");
        // Blank staged values leave the production credentials untouched. The staging keys are
        // cleared in every case, and nothing is saved here.
        if (user != null && !user.isBlank()) {
            setValue("db.user", user);
        }
        if (password != null && !password.isBlank()) {
            setValue("db.password", password);
        }
        setValue("migration.mariadb.target.user", "");
        setValue("migration.mariadb.target.password", "");
    }

    public static String getSharedDatabasePassword() {
        String password = getValue("db.shared.password");
        if (password == null || password.trim().isEmpty()) {
            // Fallback auf normales Passwort
            return getDatabasePassword();
        }
        return password;
    }

    /** URL des Modulkatalogs (HTTPS). */
    public static String getModuleCatalogUrl() {
        String url = getValue("module.catalog.url");
        if (url != null && !url.isBlank()) {
            // The URL is resolved on every read as well as during the load-time migration.
            return AppBranding.resolveFilesUrl(url.trim());
        }
        return "https://files.vendor.example/modules/modules.json";
    }

    /** Ziele der Internet-Prüfung (Host:Port, kommagetrennt), siehe ConnectionManager. */
    public static String getInternetCheckTargets() {
        return getValue("internet.check.targets", "8.8.8.8:443,1.1.1.1:443,208.67.222.222:443");
    }

    public static boolean isModuleCatalogConfigured() {
        String url = getModuleCatalogUrl();
        // Only https URLs count as configured, with the scheme compared case-insensitively.
        return url != null && !url.isBlank() && url.toLowerCase().startsWith("https://");
    }

    /**
     * Netzlaufwerk-Konfiguration (db.network.*) für Multi-PC-Nutzung im LAN.
     */
    @Deprecated
    public static boolean isNetworkDatabaseEnabled() {
        return "true".equalsIgnoreCase(props.getProperty("db.network.enabled", "false"));
    }

    public static String getNetworkDatabaseHost() {
        return props.getProperty("db.network.host", "localhost");
    }

    public static String getNetworkDatabasePath() {
        return props.getProperty("db.network.path", "");
    }

    public static String getNetworkDatabaseUser() {
        return props.getProperty("db.network.user", "");
    }

    public static String getNetworkDatabasePassword() {
        String password = getValue("db.network.password");
        if (password == null || password.trim().isEmpty()) {
            return "";
        }
        return password;
    }

    /**
     * Setzt die Netzlaufwerk-Konfiguration (verschlüsselt das Passwort) und speichert sie.
     */
    public static boolean setNetworkDatabaseConfig(boolean enabled, String host, String path, String user, String password) {
        try {
            // These writes go straight to props, bypassing the client-mode shared-key block and
            // the size limit that setValue applies.
            props.setProperty("db.network.enabled", String.valueOf(enabled));
            props.setProperty("db.network.host", host != null ? host : "");
            props.setProperty("db.network.path", path != null ? path : "");
            props.setProperty("db.network.user", user != null ? user : "");
            // Kein container path nötig
            props.remove("db.network.container.path");

            if (password != null && !password.trim().isEmpty()) {
                try {
                    String encryptedPassword = PasswordEncryption.encryptPassword(password);
                    props.setProperty("db.network.password", encryptedPassword);
                } catch (Exception e) {
                    LOGGER.warning("Fehler beim Verschlüsseln des Netzlaufwerk-Passworts: " + e.getMessage());
                    // If encryption throws, the plain password is kept in memory. The save below
                    // then tries to encrypt the disk copy again.
                    props.setProperty("db.network.password", password);
                }
            } else {
                // A blank password removes the key, and getNetworkDatabasePassword then returns
                // "".
                props.remove("db.network.password");
            }

            // The result reflects only the save. The in-memory values stay set even when the save
            // returns false.
            return saveProperties();
        } catch (Exception e) {
            LOGGER.severe("Fehler beim Setzen der Netzlaufwerk-Konfiguration: " + e.getMessage());
            return false;
        }
    }

    /**
     * Validiert die Netzlaufwerk-Konfiguration.
     */
    public static boolean validateNetworkDatabaseConfig() {
        if (!isNetworkDatabaseEnabled()) {
            // A disabled network drive always validates. Checks run only for an enabled
            // configuration.
            return true; // Nicht aktiviert = gültig
        }

        String host = getNetworkDatabaseHost();
        String path = getNetworkDatabasePath();
        String user = getNetworkDatabaseUser();
        String password = getNetworkDatabasePassword();

        if (host == null || host.trim().isEmpty()) {
            LOGGER.warning("Netzlaufwerk-Host ist leer");
            return false;
        }

        if (path == null || path.trim().isEmpty()) {
            LOGGER.warning("Netzlaufwerk-Pfad ist leer");
            return false;
        }

        if (user == null || user.trim().isEmpty()) {
            LOGGER.warning("Netzlaufwerk-Benutzer ist leer");
            return false;
        }

        if (password == null || password.trim().isEmpty()) {
            LOGGER.warning("Netzlaufwerk-Passwort ist leer");
            return false;
        }

        return true;
    }

    /**
     * Gibt den konfigurierten Drucker-Namen zurück.
     * Priorität: hardware.printer.name (neu) > server.printer.name (Fallback)
     * 
     * @return Druckername als String
     */
    public static String getPrinterName() {
        // The fallback applies only when hardware.printer.name is absent. The default set stores
        // it as "", so an empty name is returned in normal setups.
        return props.getProperty("hardware.printer.name", props.getProperty("server.printer.name", "Standarddrucker"));
    }

    /**
     * Gibt den konfigurierten ERP-Pfad zurück.
     * Priorität: integration.erp.path (neu) > server.erp.path (Fallback)
     * 
     * @return ERP-Pfad als String
     */
    public static String getErpPath() {
        // The same rule applies here: an empty integration.erp.path wins over server.erp.path
        // because getProperty's default is used only for absent keys.
        return props.getProperty("integration.erp.path", props.getProperty("server.erp.path", "C:/ERP/"));
    }

    public static String getLicenseKey() {
        return getValue("app.licensekey", "");
    }

    public static boolean isLicenseValid() {
        String key = getLicenseKey();
        // Any non-blank decrypted value counts as valid here. No signature or expiry is checked in
        // this method.
        return key != null && !key.isBlank();
    }

    public static String getLanguage() {
        return props.getProperty("app.lang", "de");
    }

    public static boolean isLoggingEnabled() {
        // "false" applies only when the key is absent. The default set enables logging.
        return Boolean.parseBoolean(props.getProperty("app.log.enabled", "false"));
    }

    public static String getDefaultLocale() {
        return props.getProperty("app.locale", "de-CH");
    }

    public static boolean isDemoMode() {
        return Boolean.parseBoolean(props.getProperty("app.demo", "false"));
    }

    public static boolean isDirectStartEnabled() {
        // A missing value gives null, and Boolean.parseBoolean(null) is false.
        return Boolean.parseBoolean(getValue("app.direktstart"));
    }
    // ==================== PIN-Schutz für Client-Beenden ====================
    /**
     * Liefert die konfigurierte Exit-PIN für das Beenden des Clients.
     * 
     * @return die konfigurierte Exit-PIN als String (leerer String, falls nicht gesetzt)
     */
    public static String getClientExitPin() {
        // The PIN is read from local props and trimmed, so surrounding spaces in the file do not
        // count.
        final String pin = props.getProperty("client.exit.pin");
        if (pin == null) {
            return "";
        }
        return pin.trim();
    }

    /**
     * Prüft, ob eine Exit-PIN konfiguriert ist.
     * 
     * @return <code>true</code>, wenn eine PIN gesetzt ist, sonst <code>false</code>
     */
    public static boolean isClientExitPinConfigured() {
        return !getClientExitPin().isEmpty();
    }

    /**
     * Setzt die Exit-PIN.
     * 
     * Mit einem leeren String als Eingabewert wird die PIN entfernt.
     * 
     * @param pin neue PIN oder leerer String zum Deaktivieren der Abfrage
     */
    public static void setClientExitPin(final String pin) {
        // Null or blank input stores "", which disables the PIN check. The value is saved
        // immediately.
        final String value = pin != null ? pin.trim() : "";
        setValue("client.exit.pin", value);
        saveProperties();
    }

    public static String getLicensePath() {
        String path = props.getProperty("app.license.path");
        if (path == null || path.trim().isEmpty()) {
            path = DBPathHelper.getBasePath() + File.separator + "license" + File.separator + "cidaris.licensekey";
            // Konvertiere Backslashes zu Slashes für Konsistenz
            path = path.replace("\\", "/");
            return path;
        }
        path = path.trim();
        
        // Migration: Prüfe ob alter Pfad ProgramData/Cidaris verwendet
        String normalized = path.replace("\\", "/");
        // The old location is matched after turning backslashes into '/'. A match rewrites and
        // saves the configuration as a side effect of this getter.
        if (normalized.contains(OLD_LICENSE_PATH_SLASH)) {
            // Migriere zu neuem Standard-Lizenzpfad
            String newPath = DBPathHelper.getBasePath() + File.separator + "license" + File.separator + "cidaris.licensekey";
            newPath = newPath.replace("\\", "/");
            
            // Aktualisiere Config
            setValue("app.license.path", newPath);
            saveProperties();
            
            return newPath;
        }
        
        // Konvertiere Backslashes zu Slashes für Konsistenz
        path = path.replace("\\", "/");
        return path;
    }

    public static boolean isDeveloperModeEnabled() {
        return "true".equalsIgnoreCase(props.getProperty("app.developer", "false"));
    }

    /** Prüft das Passwort für den Entwicklermodus (reserved products anzeigen). */
    public static boolean verifyDeveloperModeUnlockPassword(String password) {
        // Exact, case-sensitive comparison; null never matches.
        return password != null && DEVELOPER_MODE_UNLOCK_PASSWORD.equals(password);
    }

    public static boolean isDebugModeEnabled() {
        return "true".equalsIgnoreCase(props.getProperty("app.debug", "false"));
    }

    // Betrieb E-Mail-Verifizierung
    public static boolean isBetriebEmailVerified() {
        return getBoolean("app.betrieb.email.verified", false);
    }

    public static void setBetriebEmailVerified(boolean verified) {
        setValue("app.betrieb.email.verified", String.valueOf(verified));
    }

    // Erstinstallation / Kundendaten-Erfassung
    public static boolean isFirstTimeSetupCompleted() {
        // Read through getBoolean, so shared config can supply the setup flag.
        return getBoolean("app.setup.completed", false);
    }

    public static boolean isTraceabilityEnabled() {
        return TraceabilityConfig.isTraceabilityEnabled();
    }
    
    /**
     * Holt einen Traceability-spezifischen Konfigurationswert
     */
    public static String getTraceabilityValue(String key, String defaultValue) {
        return TraceabilityConfig.getTraceabilityValue(key, defaultValue);
    }
    
    /**
     * Holt einen Traceability-spezifischen Konfigurationswert (ohne Standardwert)
     */
    public static String getTraceabilityValue(String key) {
        return TraceabilityConfig.getTraceabilityValue(key);
    }
    
    /**
     * Holt einen Traceability-spezifischen Boolean-Konfigurationswert
     */
    public static boolean getTraceabilityBoolean(String key, boolean defaultValue) {
        return TraceabilityConfig.getTraceabilityBoolean(key, defaultValue);
    }
    
    /**
     * Holt einen Traceability-spezifischen Integer-Konfigurationswert
     */
    public static int getTraceabilityInteger(String key, int defaultValue) {
        return TraceabilityConfig.getTraceabilityInteger(key, defaultValue);
    }
    
public static void printLoadedConfig() {
    LOGGER.info("Geladene Konfiguration:");

    props.forEach((key, value) -> {
        // Kritische und sensible Schlüssel nie im Klartext protokollieren
        if (KRITISCHE_KEYS.contains(key) || shouldEncryptKey(String.valueOf(key), null)) {
            LOGGER.info(key + " = [VERSCHLÜSSELT]");
        } else {
            LOGGER.info(key + " = " + value);
        }
    });
}

/**
 * Löst einen relativen oder absoluten Pfad zu einer java.net.URL auf.
 *
 * - Prüft zuerst interne Ressourcen (aus .jar)
 * - Danach externe Datei (relativ zum Arbeitsverzeichnis bzw. unter dem Basisverzeichnis)
 * - Prüft Lesbarkeit und Bild-Dateiendung
 *
 * @param path  Der Pfad oder die Ressource, z.B. "rsc/cidaris_logo.svg" oder absoluter Pfad
 * @param logId Präfix für Logs, z.B. "[UI] Logo"
 * @return java.net.URL oder null, wenn nicht gefunden
 */
private static URL resolveToURL(String path, String logId) {
    if (path != null && !path.isBlank()) {
        // 1. Internen Pfad prüfen (aus .jar)
        try {
            // Leading slashes are stripped because ClassLoader.getResource expects names without
            // one. "/rsc/x.svg" and "rsc/x.svg" therefore resolve the same way.
            String resourcePath = path.startsWith("/") ? path : "/" + path;
            // Entferne führenden Slash → korrektes ClassLoader-Format
            if (resourcePath.startsWith("/")) {
                resourcePath = resourcePath.substring(1);
            }
            // Classpath resources win over files with the same relative path, and they are
            // returned without the readability or extension checks below.
            URL internal = Config.class.getClassLoader().getResource(resourcePath);
            if (internal != null) {
                LOGGER.info("[Config] Interne Ressource aus .jar geladen: " + resourcePath);
                return internal;
            }
        } catch (Exception e) {
            LOGGER.warning(logId + " – Fehler beim Laden der internen Ressource: " + e.getMessage());
        }

        // 2. Externe Datei
        File external = new File(path);
        if (!external.isAbsolute()) {
            // Relative paths are resolved against user.dir first. Paths starting with "rsc/" are
            // retried under the base path only when the user.dir file is missing.
            external = new File(System.getProperty("user.dir"), path); // Relativ zum Arbeitsverzeichnis
            if (!external.exists() && path.startsWith("rsc/")) {
                File baseRsc = new File(DBPathHelper.getBasePath(), path);
                if (baseRsc.exists()) {
                    external = baseRsc;
                }
            }
        }

        if (external.exists()) {
            try {
                // Zusätzliche Prüfung: Datei lesbar?
                if (!external.canRead()) {
                    // An unreadable file ends the lookup with null. There is no further fallback.
                    LOGGER.warning(logId + " – Datei nicht lesbar: " + external.getAbsolutePath());
                    return null;
                }

                // Prüfe, ob es sich um ein Bild handelt (einfache Prüfung)
                String fileName = external.getName().toLowerCase();
                // Only files with an image extension are returned. A readable text file at the
                // path still yields null.
                if (!fileName.matches(".*\\.(png|jpg|jpeg|gif|bmp|ico|svg)$")) {
                    LOGGER.warning(logId + " – Keine gültige Bilddatei: " + fileName);
                    return null;
                }

                URL externalURL = external.toURI().toURL();
                LOGGER.info("[Config] Externe Datei als Fallback geladen: " + external.getAbsolutePath());
                return externalURL;
            } catch (Exception e) {
                LOGGER.warning(logId + " – Fehler beim Laden der externen Datei: " + e.getMessage());
            }
        }

        // 3. Nicht gefunden
        LOGGER.warning(logId + " – Ressource nicht gefunden: " + path);
        return null;
    } else {
        LOGGER.warning("[Config] " + logId + " – kein Pfad angegeben.");
        return null;
    }
}

    public static java.net.URL resolveResourceToURL(String path) {
        // Null or blank input returns null without the warning resolveToURL would log.
        if (path == null || path.isBlank()) return null;
        return resolveToURL(path, "[Config] Resource");
    }

    // ==================== Validierung ====================
    
    /**
     * Validiert Sprache und Hintergrundfarbe und setzt bei Bedarf Standardwerte.
     */
    public static void validateConfig() {
        // Verwende setValue() statt props.setProperty(), damit Shared Config beachtet wird
        if (!isValidLanguage(getLanguage())) setValue("app.lang", "de");
        if (!isValidTheme(getAppContentBgColor())) setValue("app.content.bg.color", "255,255,255");
    }

    private static boolean isValidLanguage(String lang) {
        // Only "de" and "en" are accepted. Anything else is reset through setValue and not saved.
        return lang != null && (lang.equals("de") || lang.equals("en"));
    }

    private static boolean isValidTheme(Color color) {
        return color != null;
    }

    // ==================== Zentrale Styleguide-Konfiguration ====================

    public static Color getAppHeaderBgColor() {
        // The styleguide getters return fixed values and do not read the app.*.color keys, unlike
        // getAppContentBgColor.
        return new Color(45, 45, 45);
    }

    public static Color getAppFooterBgColor() {
        return new Color(240, 240, 240);
    }

    public static Color getAppButtonBgColor() {
        return new Color(255, 193, 7);
    }

    public static Color getAppTextColor() {
        return new Color(51, 51, 51);
    }

    public static Color getAppWarningColor() {
        return new Color(255, 87, 34);
    }

    public static Color getAppSuccessColor() {
        return new Color(76, 175, 80);
    }

    public static Color getAppErrorColor() {
        return new Color(244, 67, 54); // Fehler
    }

    public static Color getAppBorderColor() {
        return new Color(200, 200, 200);
    }

    public static Color getAppLabelDisabledColor() {
        return new Color(153, 153, 153); // Labels deaktiviert
    }

    public static Color getAppInputDisabledBgColor() {
        return new Color(240, 240, 240); // Eingabefelder deaktiviert (grau)
    }

    public static Color getAppConfigContentBgColor() {
        return new Color(245, 245, 245); // Config-Fensterhintergrund (Settings/Admin)
    }

    // === Standard-Schriftarten ===
    public static Font getAppHeaderFont() {
        // Heading fonts derive from getAppFont, so the family follows app.font while the sizes
        // stay fixed.
        return getAppFont().deriveFont(Font.BOLD, 24f);
    }

    public static Font getAppSubHeaderFont() {
        return getAppFont().deriveFont(Font.BOLD, 18f);
    }

    /** Schriftgröße für Panel-Titel (CardLayout-Panels): Dashboard, Admin, Einstellungsfenster. */
    public static float getAppPanelTitleFontSize() {
        return PANEL_TITLE_FONT_SIZE;
    }

    /** Schriftart für Panel-Titel (h1). Größe: {@link #getAppPanelTitleFontSize()}. */
    public static Font getAppPanelTitleFont() {
        return getAppFont().deriveFont(Font.BOLD, PANEL_TITLE_FONT_SIZE);
    }

    // === H1-H6 Schriftarten (zentrale Verwaltung) ===
    // Diese Methoden liefern standardisierte Schriftarten für verschiedene Überschriftsebenen
    public static Font getAppFontH1() {
        return getAppHeaderFont(); // H1: 24px, BOLD
    }

    public static Font getAppFontH2() {
        return getAppFont().deriveFont(Font.BOLD, 20f); // H2: 20px, BOLD
    }

    public static Font getAppFontH3() {
        return getAppSubHeaderFont(); // H3: 18px, BOLD
    }

    public static Font getAppFontH4() {
        return getAppFont().deriveFont(Font.BOLD, 16f); // H4: 16px, BOLD
    }

    public static Font getAppFontH5() {
        return getAppFont().deriveFont(Font.BOLD, 14f); // H5: 14px, BOLD
    }

    public static Font getAppFontH6() {
        return getAppFont().deriveFont(Font.BOLD, 12f); // H6: 12px, BOLD
    }

    public static Font getAppButtonFont() {
        return getAppFont().deriveFont(Font.BOLD, 16f);
    }

    public static Font getAppTextFont() {
        return getAppFont().deriveFont(Font.PLAIN, 14f);
    }

    // === Styleguide-Layout-Konstanten ===
    public static int getAppPadding() {
        return 20;
    }

    public static int getAppSpacing() {
        return 10;
    }

    public static int getAppBorderRadius() {
        return 5;
    }

    // === Progress-Indicator-Farben ===
    public static Color getAppProgressActiveColor() {
        return new Color(76, 175, 80); // Grün für aktive Schritte
    }

    public static Color getAppProgressInactiveColor() {
        return new Color(200, 200, 200); // Grau für inaktive Schritte
    }

    public static Color getAppProgressCurrentColor() {
        return new Color(45, 45, 45); // Dunkel für aktuelle Schritte
    }

    public static int getAppProgressDotSize() {
        return 12;
    }

    public static int getAppProgressDotSpacing() {
        return 20;
    }

    // === Multi-PC-Modulverwaltung ===

    /**
     * Prüft, ob der Multi-PC-Zugriff per Lizenz freigeschaltet ist.
     * 
     * @return true, wenn Multi-PC-Modul aktiviert ist, sonst false
     */
    public static boolean isMultiPCAccessEnabled() {
        return core.LicenseChecker.hasMultiPCAccess();
    }

    /**
     * Gibt den Namen des Multi-PC-Moduls zurück.
     * 
     * @return Name des Multi-PC-Moduls
     */
    public static String getMultiPCModuleName() {
        return "Multi-PC-Datenzugriff";
    }

    /**
     * Globaler Datenbankbetrieb.
     * Siehe {@link DbBetriebmodus}.
     */
    public static DbBetriebmodus getDbBetriebmodus() {
        return DbBetriebmodus.current();
    }

    // === Sofortiges Speichern ===

    /**
     * Prüft, ob sofortiges Speichern (app.autosave.enabled) aktiviert ist.
     * 
     * @return true, wenn sofortiges Speichern aktiviert ist, sonst false
     */
    public static boolean isImmediateSaveEnabled() {
        return Boolean.parseBoolean(props.getProperty("app.autosave.enabled", "true"));
    }

    /**
     * Gibt den Speicherintervall in Millisekunden zurück.
     * @return Speicherintervall in Millisekunden
     */
    public static int getImmediateSaveInterval() {
        // app.autosave.interval wins (default 30000 ms = 30 s). server.save.interval is used only
        // when that key is absent. Non-numeric values throw NumberFormatException.
        return Integer.parseInt(props.getProperty("app.autosave.interval", props.getProperty("server.save.interval", "10000")));
    }

    // === Datenbankmodus / Shared-Datenbank ===

    /**
     * Gibt den Datenbankmodus zurück.
     * 
     * @return Datenbankmodus (Standard: "auto")
     */
    public static String getDatabaseMode() {
        return props.getProperty("db.mode", "auto");
    }

    /**
     * Gibt den Shared Datenbankpfad zurück.
     * 
     * @return Pfad zur gemeinsam genutzten Datenbank oder leerer String
     */
    public static String getSharedDatabasePath() {
        return props.getProperty("db.shared.path", "");
    }

    /**
     * Prüft, ob Shared Datenbank aktiviert ist.
     * 
     * @return true, wenn Shared Datenbank aktiviert ist, sonst false
     */
    public static boolean isSharedDatabaseEnabled() {
        return Boolean.parseBoolean(props.getProperty("db.shared.enabled", "false"));
    }

    /**
     * Prüft, ob die Anwendung im Client-Modus läuft, d. h. h2.host auf einen entfernten Host zeigt.
     * 
     * @return true, wenn der Client-Modus aktiv ist, sonst false
     */
    public static boolean isClientMode() {
        String serverHost = props.getProperty("h2.host", "localhost");
        if (serverHost != null) {
            serverHost = serverHost.trim();
        }
        return serverHost != null && 
               !serverHost.isEmpty() && 
               !"localhost".equalsIgnoreCase(serverHost) && 
               !"127.0.0.1".equals(serverHost);
    }

    /**
     * Zentrale H2-Hilfsmethode: Liest den H2-Host.
     * Nutzt als Single Source of Truth bewusst getValue().
     */
    public static String getH2ServerHost() {
        // This goes through getValue, so shared config can override it, while isClientMode reads
        // local props. The two can disagree.
        return getValue("h2.host", "localhost");
    }

    /**
     * Zentrale H2-Hilfsmethode: Liest den H2-Port.
     */
    public static int getH2ServerPort() {
        return getIntValue("h2.port", DBConnectionManager.DEFAULT_H2_SERVER_PORT);
    }

    /**
     * Prüft, ob Datenbank-Synchronisation aktiviert ist.
     * 
     * @return true, wenn Synchronisation aktiviert ist, sonst false
     */
    public static boolean isDatabaseSyncEnabled() {
        return Boolean.parseBoolean(props.getProperty("db.sync.enabled", "true"));
    }

    /**
     * Gibt das Synchronisationsintervall in Millisekunden zurück.
     * @return Synchronisationsintervall in Millisekunden
     */
    public static int getDatabaseSyncInterval() {
        // 60000 is used only when the key is absent. The default set stores 300000 ms = 5 min.
        // Non-numeric values throw.
        return Integer.parseInt(props.getProperty("db.sync.interval", "60000"));
    }

    /**
     * Button-Theme: gelb/orange, blau, grün, rot und grau.
     *
     * Wert in config.properties unter ui.theme.color (oder legacy button.color.theme):
     * Gelb/Orange = orange | Blau = blau | Grün = gruen | Rot = rot | Grau = grau
     */
    /** Dropdown-Auswahl Button-Theme (Labels). */
    public static final String[] BUTTON_COLOR_NAMES = { "Gelb/Orange", "Blau", "Grün", "Rot", "Grau" };
    /**
     * The three arrays are aligned by index, so names, keys and colors must be added or removed
     * together.
     */
    public static final String[] BUTTON_COLOR_KEYS = { "orange", "blau", "gruen", "rot", "grau" };
    public static final Color[] BUTTON_COLORS = {
            new Color(255, 204, 0),   // Gelb/Orange
            new Color(66, 165, 245),  // Blau
            new Color(102, 187, 106), // Grün
            new Color(239, 83, 80),   // Rot
            new Color(189, 189, 189)  // Grau
    };

    public static Color getAppButtonThemeColor() {
        // The legacy button.color.theme key is read only when ui.theme.color is blank.
        String key = get("ui.theme.color", "");
        if (key == null || key.isBlank()) {
            key = get("button.color.theme", "orange");
        }
        for (int i = 0; i < BUTTON_COLOR_KEYS.length; i++) {
            if (BUTTON_COLOR_KEYS[i].equalsIgnoreCase(key))
                return BUTTON_COLORS[i];
        }
        // Unknown keys fall back to the first color instead of failing.
        return BUTTON_COLORS[0]; // Gelb/Orange
    }

    /**
     * Farbe für Sonderaktionen (z. B. Druck-Buttons), Standard #42a5f5.
     */
    public static Color getUiSpecialActionColor() {
        String v = get("ui.color.special.action", "66,165,245");
        // Fewer than three parts, non-numbers or components outside 0–255 all end in the fixed
        // fallback color.
        String[] rgb = v.split(",");
        try {
            return new Color(
                    Integer.parseInt(rgb[0].trim()),
                    Integer.parseInt(rgb[1].trim()),
                    Integer.parseInt(rgb[2].trim()));
        } catch (Exception e) {
            return new Color(66, 165, 245);
        }
    }

    // ===== AGB-Speicherung =====

    /** Cache für AGB-Text (wird bei Speicheroperationen invalidiert) */
    private static String cachedAGBText = null;
    /**
     * The cached text is valid only while the file's lastModified equals this value. Zero marks
     * the cache as cleared.
     */
    private static long cachedAGBFileTimestamp = 0;

    /**
     * Gibt den Dateipfad für die AGB-Datei zurück.
     * 
     * @return Der vollständige Pfad zur AGB-Datei
     */
    private static String agbFilePath() {
        return DBPathHelper.getBasePath() + File.separator + "config" + File.separator + "agb.txt";
    }

    /**
     * Gibt den Dateipfad für die AGB-Backup-Datei zurück.
     * 
     * @return Der vollständige Pfad zur AGB-Backup-Datei
     */
    private static String agbBackupPath() {
        return DBPathHelper.getBasePath() + File.separator + "config" + File.separator + "agb.txt.bak";
    }

    /**
     * Speichert den AGB-Text in einer Textdatei.
     * Wenn die Datei bereits existiert, wird ein Backup erstellt.
     * 
     * @param agbText Der zu speichernde AGB-Text
     * @return true, wenn die Speicherung erfolgreich war, sonst false
     */
    public static boolean saveAGBText(String agbText) {
        // A blank text is rejected so that a save can never empty the file.
        if (agbText == null || agbText.trim().isEmpty()) {
            LOGGER.warning("AGB-Text ist leer oder null");
            return false;
        }

        try {
            // Stelle sicher, dass das Verzeichnis existiert
            File configDir = new File(agbFilePath()).getParentFile();
            if (configDir == null) {
                LOGGER.severe("Konnte Parent-Verzeichnis für AGB-Datei nicht bestimmen: " + agbFilePath());
                return false;
            }
            
            if (!configDir.exists()) {
                boolean dirsCreated = configDir.mkdirs();
                if (!dirsCreated) {
                    LOGGER.severe("Konnte AGB-Verzeichnis nicht erstellen: " + configDir.getAbsolutePath());
                    return false;
                }
                LOGGER.info("AGB-Verzeichnis erstellt: " + configDir.getAbsolutePath());
            }
            
            // Prüfe Schreibrechte
            if (!configDir.canWrite()) {
                LOGGER.severe("Keine Schreibrechte für AGB-Verzeichnis: " + configDir.getAbsolutePath());
                return false;
            }

            // Erstelle Backup, falls Datei existiert
            File agbFile = new File(agbFilePath());
            // The backup is overwritten on each save, so only the version from before the latest
            // save is kept. A failed backup does not stop the save.
            if (agbFile.exists()) {
                try {
                    File backupDir = new File(agbBackupPath()).getParentFile();
                    if (backupDir != null && !backupDir.exists()) {
                        backupDir.mkdirs();
                    }
                    Files.copy(agbFile.toPath(), new File(agbBackupPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    LOGGER.info("AGB-Backup erstellt: " + agbBackupPath());
                } catch (IOException e) {
                    LOGGER.warning("Konnte AGB-Backup nicht erstellen: " + e.getMessage());
                    // Weitermachen trotz Backup-Fehler
                }
            }

            // Speichere AGB-Text in Datei
            try (FileWriter writer = new FileWriter(agbFilePath(), StandardCharsets.UTF_8, false)) {
                writer.write(agbText);
                writer.flush();
            }

            // Cache zurücksetzen, damit nächste Lesezugriffe die neue Datei verwenden
            cachedAGBText = null;
            // The cache is reset after writing so the next read picks up the new file even if the
            // timestamp did not change.
            cachedAGBFileTimestamp = 0;

            LOGGER.info("AGB-Text erfolgreich gespeichert: " + agbFilePath());
            return true;
        } catch (IOException e) {
            LOGGER.severe("Fehler beim Speichern der AGB: " + e.getMessage());
            LOGGER.severe("AGB-Dateipfad: " + agbFilePath());
            LOGGER.severe("Exception Details: " + e.getClass().getName() + ": " + e.getMessage());
            return false;
        } catch (Exception e) {
            LOGGER.severe("Unerwarteter Fehler beim Speichern der AGB: " + e.getMessage());
            LOGGER.severe("AGB-Dateipfad: " + agbFilePath());
            LOGGER.severe("Exception Details: " + e.getClass().getName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Liest den AGB-Text aus der Shared Config (falls aktiv) oder aus der lokalen Textdatei.
     * 
     * @return Der AGB-Text oder null, wenn keiner gefunden wurde
     */
    public static String loadAGBText() {
        // Non-blank shared text wins over the local file. A blank shared value falls back to the
        // local file.
        if (SharedConfigManager.isEnabled()) {
            final String shared = SharedConfigManager.get("legal.agb.text");
            if (shared != null && !shared.isBlank()) {
                return shared;
            }
        }
        return loadAGBTextFromLocalFile();
    }

    /**
     * Liefert den aktuell gültigen AGB-Text für Anzeige und Druck.
     * Gespeicherter Text, sonst AGB-Vorlage aus der Datenbank.
     */
    public static String getEffectiveAgbText() {
        // The database template is generated on demand and is not saved as a file here.
        String text = loadAGBText();
        if (text != null && !text.isBlank()) {
            return text;
        }
        return loadDefaultAGBFromDatabase();
    }

    /**
     * Nur lokale {@code agb.txt} (ohne Shared-Config-Priorität), mit Cache.
     */
    static String loadAGBTextFromLocalFile() {
        try {
            File agbFile = new File(agbFilePath());
            if (!agbFile.exists()) {
                cachedAGBText = null;
                cachedAGBFileTimestamp = 0;
                LOGGER.info("AGB-Datei nicht gefunden: " + agbFilePath());
                return null;
            }

            long currentTimestamp = agbFile.lastModified();

            // The file is read again whenever its modification time differs from the cached one. A
            // missing file clears the cache and returns null.
            if (cachedAGBText != null && cachedAGBFileTimestamp == currentTimestamp) {
                return cachedAGBText;
            }

            String agbText = new String(Files.readAllBytes(agbFile.toPath()), "UTF-8");

            cachedAGBText = agbText;
            cachedAGBFileTimestamp = currentTimestamp;

            LOGGER.info("AGB-Text erfolgreich geladen: " + agbFilePath());
            return agbText;
        } catch (IOException e) {
            cachedAGBText = null;
            cachedAGBFileTimestamp = 0;
            File agbFile = new File(agbFilePath());
            LOGGER.severe("Fehler beim Laden der AGB: " + e.getMessage());
            LOGGER.severe("AGB-Datei: " + agbFile.getAbsolutePath() + " exists=" + agbFile.exists()
                    + " isFile=" + agbFile.isFile() + " canRead=" + agbFile.canRead()
                    + " length=" + (agbFile.isFile() ? agbFile.length() : -1));
            LOGGER.severe("Exception Details: " + e.getClass().getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Für den Vergleich AGB-Vorlage vs. gespeicherter Text: Leerraum normalisieren,
     * eingebettetes Erstellungsdatum ({@code AGB: Name, TT.MM.JJJJ}) neutralisieren.
     */
    private static String normalizeAgbForStandardTemplateComparison(String text) {
        if (text == null) {
            return "";
        }
        String t = text.trim().replaceAll("\\s+", " ");
        // Whitespace is collapsed first, so line breaks do not matter. Worked example: "AGB: Ort,
        // TT.MM.JJJJ" with digits becomes "AGB: Ort,__DATE__", so templates generated on different
        // days compare equal.
        return t.replaceAll("(AGB:[^,]*),\\s*\\d{2}\\.\\d{2}\\.\\d{4}", "$1,__DATE__");
    }

    /**
     * Prüft, ob der aktuell gespeicherte AGB-Text mit der Standard-AGB-Vorlage aus der Datenbank übereinstimmt.
     * Ist kein AGB-Text gespeichert, gilt die Standard-AGB als aktiv.
     * 
     * @return true, wenn der aktuelle AGB-Text gleich der Standard-AGB-Vorlage ist, sonst false
     */
    public static boolean isStandardAgbActive() {
        String currentAGB = loadAGBText();
        if (currentAGB == null || currentAGB.trim().isEmpty()) {
            // No saved text counts as the standard AGB.
            return true;
        }
        String defaultAGB = loadDefaultAGBFromDatabase();
        if (defaultAGB == null) {
            // Without a database template there is nothing to compare against, so custom text is
            // assumed.
            return false;
        }
        final String normalizedCurrent = normalizeAgbForStandardTemplateComparison(currentAGB);
        final String normalizedDefault = normalizeAgbForStandardTemplateComparison(defaultAGB);
        return normalizedCurrent.equals(normalizedDefault);
    }

    /**
     * Prüft, ob eine AGB-Datei existiert.
     * 
     * @return true, wenn eine AGB-Datei existiert, sonst false
     */
    public static boolean hasAGBFile() {
        return new File(agbFilePath()).exists();
    }

    /**
     * Setzt die AGB-Texte auf Standardwert zurück (löscht die AGB-Datei).
     * 
     * @return true, wenn die Zurücksetzung erfolgreich war, sonst false
     */
    public static boolean resetAGBToDefault() {
        try {
            File agbFile = new File(agbFilePath());
            if (agbFile.exists()) {
                boolean deleted = agbFile.delete();
                if (deleted) {
                    // Cache zurücksetzen nach erfolgreichem Löschen
                    cachedAGBText = null;
                    cachedAGBFileTimestamp = 0;
                    LOGGER.info("AGB-Datei gelöscht: " + agbFilePath());
                    return true;
                } else {
                    LOGGER.warning("AGB-Datei konnte nicht gelöscht werden: " + agbFilePath());
                    return false;
                }
            } else {
                // Cache zurücksetzen, auch wenn Datei nicht existiert
                cachedAGBText = null;
                cachedAGBFileTimestamp = 0;
                LOGGER.info("AGB-Datei existiert nicht, nichts zu löschen");
                // A missing file counts as a successful reset.
                return true;
            }
        } catch (Exception e) {
            LOGGER.severe("Fehler beim Zurücksetzen der AGB: " + e.getMessage());
            LOGGER.severe("Exception Details: " + e.getClass().getName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Stellt die AGB aus der Backup-Datei wieder her.
     * 
     * @return true, wenn die Wiederherstellung erfolgreich war, sonst false
     */
    public static boolean restoreAGBFromBackup() {
        try {
            File backupFile = new File(agbBackupPath());
            if (!backupFile.exists()) {
                LOGGER.warning("AGB-Backup nicht gefunden: " + agbBackupPath());
                return false;
            }

            // The current file is overwritten without being backed up first.
            Files.copy(backupFile.toPath(), new File(agbFilePath()).toPath(), StandardCopyOption.REPLACE_EXISTING);

            // Cache zurücksetzen nach Wiederherstellung
            cachedAGBText = null;
            cachedAGBFileTimestamp = 0;

            LOGGER.info("AGB aus Backup wiederhergestellt: " + agbFilePath());
            return true;
        } catch (IOException e) {
            LOGGER.severe("Fehler beim Wiederherstellen der AGB: " + e.getMessage());
            LOGGER.severe("Exception Details: " + e.getClass().getName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Gibt den Pfad zur AGB-Datei zurück.
     * 
     * @return Der vollständige Pfad zur AGB-Datei
     */
    public static String getAGBFilePath() {
        return agbFilePath();
    }

    /**
     * Gibt den Pfad zur AGB-Backup-Datei zurück.
     * 
     * @return Der vollständige Pfad zur AGB-Backup-Datei
     */
    public static String getAGBBackupPath() {
        return agbBackupPath();
    }

    // ===== Datenschutzerklärung =====

    private static String datenschutzFilePath() {
        return DBPathHelper.getBasePath() + File.separator + "config" + File.separator + "datenschutz.txt";
    }

    private static String datenschutzBackupPath() {
        return DBPathHelper.getBasePath() + File.separator + "config" + File.separator + "datenschutz.txt.bak";
    }

    /** Shared Config (falls aktiv), sonst Datei unter {@link #datenschutzFilePath()}. */
    public static String loadDatenschutzText() {
        if (SharedConfigManager.isEnabled()) {
            final String shared = SharedConfigManager.get("legal.datenschutz.text");
            if (shared != null && !shared.isBlank()) {
                return shared;
            }
        }
        return loadDatenschutzTextFromLocalFile();
    }

    /** Für Anzeige/Druck: gespeicherte Fassung, sonst mitgelieferte Standardfassung. */
    public static String getEffectiveDatenschutzText() {
        final String text = loadDatenschutzText();
        if (text != null && !text.isBlank()) {
            return text;
        }
        return loadDefaultDatenschutzText();
    }

    static String loadDatenschutzTextFromLocalFile() {
        try {
            final File f = new File(datenschutzFilePath());
            // Unlike the AGB text, this file is read on every call without a cache.
            if (!f.exists() || !f.isFile()) {
                return null;
            }
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            final File f = new File(datenschutzFilePath());
            LOGGER.severe("Fehler beim Laden der Datenschutzerklärung: " + e.getMessage());
            LOGGER.severe("Datenschutz-Datei: " + f.getAbsolutePath() + " exists=" + f.exists()
                    + " isFile=" + f.isFile() + " canRead=" + f.canRead()
                    + " length=" + (f.isFile() ? f.length() : -1));
            return null;
        }
    }

    /**
     * Liefert den Standard-Text der Datenschutzerklärung (mitgeliefert).
     * Sucht zuerst die .txt-Datei (bevorzugt, reiner Text), dann .md als Fallback.
     */
    public static String loadDefaultDatenschutzText() {
        // The .txt file is preferred. The .md file is used only when the .txt file is missing or
        // blank.
        final String fromTxt = loadBundledDatenschutzFile("DATENSCHUTZ_CLIENT.txt");
        if (fromTxt != null && !fromTxt.isBlank()) {
            return fromTxt;
        }
        return loadBundledDatenschutzFile("DATENSCHUTZ_CLIENT.md");
    }

    /**
     * Standard-Datenschutzerklärung aktiv?
     */
    public static boolean isStandardDatenschutzActive() {
        final String def = loadDefaultDatenschutzText();
        // Without a bundled default, nothing can be standard, so the result is false even when no
        // text is saved.
        if (def == null || def.trim().isEmpty()) {
            return false;
        }
        final String fileText = loadDatenschutzText();
        if (fileText == null || fileText.trim().isEmpty()) {
            return true;
        }
        final String n1 = fileText.trim().replaceAll("\\s+", " ");
        final String n2 = def.trim().replaceAll("\\s+", " ");
        return n1.equals(n2);
    }

    /**
     * Liest eine mitgelieferte Datei unter {@code docs/}: zuerst als Classpath-Ressource,
     * dann relativ zum aktuellen bzw. übergeordneten Verzeichnis, zuletzt unter {@code user.dir}.
     */
    private static String loadBundledDatenschutzFile(String fileName) {
        // 1. Vorrang: Als Ressource aus dem .jar
        String resourcePath = "/docs/" + fileName;
        // Lookup order is classpath resource, then "docs/" and "../docs/" relative to the process,
        // then user.dir. Read errors on the relative paths move on to the next candidate.
        try (InputStream is = Config.class.getResourceAsStream(resourcePath)) {
            if (is != null) {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Ignorieren, versuche Fallback
        }

        // 2. Fallback: Als externe Datei (z.B. für Entwicklung)
        String[] pathsToTry = {
            "docs/" + fileName,
            "../docs/" + fileName
        };
        for (String path : pathsToTry) {
            File f = new File(path);
            if (f.exists() && f.isFile()) {
                try {
                    return Files.readString(f.toPath(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    // Versuche nächsten Pfad
                }
            }
        }

        // 3. Fallback: Arbeitsverzeichnis
        String userDir = System.getProperty("user.dir");
        if (userDir != null) {
            File f = new File(userDir, "docs/" + fileName);
            if (f.exists() && f.isFile()) {
                try {
                    return Files.readString(f.toPath(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    // A read error under user.dir ends the search with null.
                    return null;
                }
            }
        }

        return null;
    }

    public static String getDatenschutzFilePath() {
        return datenschutzFilePath();
    }

    public static String getDatenschutzBackupPath() {
        return datenschutzBackupPath();
    }

    /**
     * Speichert den Text der Datenschutzerklärung lokal (mit Backup der bisherigen Datei).
     */
    public static boolean saveDatenschutzText(String text) {
        if (text == null || text.trim().isEmpty()) {
            LOGGER.warning("Datenschutz-Text ist leer oder null");
            return false;
        }

        try {
            final File target = new File(datenschutzFilePath());
            final File configDir = target.getParentFile();
            
            if (configDir == null) {
                LOGGER.severe("Konnte Parent-Verzeichnis für Datenschutz-Datei nicht bestimmen: " + datenschutzFilePath());
                return false;
            }
            
            if (!configDir.exists()) {
                if (!configDir.mkdirs()) {
                    LOGGER.severe("Konnte Konfigurationsverzeichnis nicht erstellen: " + configDir.getAbsolutePath());
                    return false;
                }
                LOGGER.info("Konfigurationsverzeichnis erstellt: " + configDir.getAbsolutePath());
            }
            
            // Prüfe Schreibrechte
            if (!configDir.canWrite()) {
                LOGGER.severe("Keine Schreibrechte für Verzeichnis: " + configDir.getAbsolutePath());
                return false;
            }

            if (target.exists()) {
                try {
                    final File backupDir = new File(datenschutzBackupPath()).getParentFile();
                    if (backupDir != null && !backupDir.exists()) {
                        backupDir.mkdirs();
                    }
                    Files.copy(target.toPath(), new File(datenschutzBackupPath()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    LOGGER.info("Datenschutz-Backup erstellt: " + datenschutzBackupPath());
                } catch (IOException e) {
                    LOGGER.warning("Konnte Datenschutz-Backup nicht erstellen: " + e.getMessage());
                }
            }

            // CREATE with TRUNCATE_EXISTING replaces any earlier, longer content completely. The
            // text is written as UTF-8.
            Files.writeString(target.toPath(), text, StandardCharsets.UTF_8,
                    new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING});
            LOGGER.info("Datenschutzerklärung gespeichert: " + datenschutzFilePath());
            return true;
        } catch (IOException e) {
            LOGGER.severe("Fehler beim Speichern der Datenschutzerklärung: " + e.getMessage());
            return false;
        } catch (Exception e) {
            LOGGER.severe("Unerwarteter Fehler beim Speichern der Datenschutzerklärung: " + e.getMessage());
            return false;
        }
    }

    /**
     * Baut "PLZ Ort (Land)" für Adresszeilen; lässt den jeweils fehlenden Teil weg.
     */
    private static String buildPlzOrtLand(String plz, String ort, String land) {
        boolean hasPlz = plz != null && !plz.trim().isEmpty();
        boolean hasOrt = ort != null && !ort.trim().isEmpty();
        boolean hasLand = land != null && !land.trim().isEmpty();
        // Worked examples: ("P","O","L") gives "P O (L)"; ("P","","L") gives "P" (land dropped);
        // ("","","L") gives "L"; all blank gives "".
        if (!hasPlz && !hasOrt && !hasLand) {
            return "";
        }
        if (hasPlz && hasOrt && hasLand) {
            return plz.trim() + " " + ort.trim() + " (" + land.trim() + ")";
        }
        if (hasPlz && hasOrt) {
            return plz.trim() + " " + ort.trim();
        }
        if (hasOrt && hasLand) {
            return ort.trim() + " (" + land.trim() + ")";
        }
        if (hasPlz) {
            return plz.trim();
        }
        if (hasOrt) {
            return ort.trim();
        }
        return land.trim();
    }

    /**
     * Erstellt die Standard-AGB-Vorlage aus den Daten des Eigenbetriebs in der Datenbank.
     * - Verwendet Tabelle_Kunde mit CustomerID = 1 (Eigenbetrieb)
     * - Kontaktdaten: Organisationsname bzw. Name, Adresszeilen, Tel1, Email
     * - Datum: Heute (dynamisch)
     *
     * @return AGB-Text oder null, wenn keine Daten gefunden
     */
    public static String loadDefaultAGBFromDatabase() {
        try {
            final String sql = "SELECT Anrede, Organisationsname, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Postfach, PLZ, Ort, Land, Tel1, Tel2, Email FROM Tabelle_Kunde WHERE CustomerID = 1";

            return DBManager.inTransaction(conn -> {
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {

                    ResultSet rs = stmt.executeQuery();

                    // Only the row with CustomerID 1 is used. No row yields null, which callers
                    // treat as "no template".
                    if (rs.next()) {
                        rs.getString("Anrede");
                        String organisationsname = rs.getString("Organisationsname");
                        String name = rs.getString("Name");
                        rs.getString("Vorname");
                        String strasse = rs.getString("Strasse");
                        String strassennummer = rs.getString("Strassennummer");
                        String adresszusatz = rs.getString("Adresszusatz");
                        String postfach = rs.getString("Postfach");
                        String plz = rs.getString("PLZ");
                        String ort = rs.getString("Ort");
                        String land = rs.getString("Land");
                        String tel1 = rs.getString("Tel1");
                        rs.getString("Tel2");
                        String email = rs.getString("Email");

                        // Kontaktdaten für AGB
                        StringBuilder kontaktdaten = new StringBuilder();

                        // Namensbildung: Organisationsname > Name
                        if (organisationsname != null && !organisationsname.trim().isEmpty()) {
                            kontaktdaten.append(organisationsname.trim());
                        } else if (name != null && !name.trim().isEmpty()) {
                            kontaktdaten.append(name.trim());
                        }

                        // Adressblock: nur gefüllte Zeilen, keine Anrede
                        if (strasse != null && !strasse.trim().isEmpty()) {
                            // Each block is added only when filled and is separated by a newline,
                            // so there are no blank lines and no leading newline.
                            if (kontaktdaten.length() > 0) kontaktdaten.append("\n");
                            kontaktdaten.append(strasse.trim());
                            if (strassennummer != null && !strassennummer.trim().isEmpty()) {
                                kontaktdaten.append(" ").append(strassennummer.trim());
                            }
                        }
                        if (adresszusatz != null && !adresszusatz.trim().isEmpty()) {
                            if (kontaktdaten.length() > 0) kontaktdaten.append("\n");
                            kontaktdaten.append(adresszusatz.trim());
                        }
                        if (postfach != null && !postfach.trim().isEmpty()) {
                            if (kontaktdaten.length() > 0) kontaktdaten.append("\n");
                            kontaktdaten.append(postfach.trim());
                        }
                        String plzOrtLand = buildPlzOrtLand(plz, ort, land);
                        if (plzOrtLand != null && !plzOrtLand.isEmpty()) {
                            if (kontaktdaten.length() > 0) kontaktdaten.append("\n");
                            kontaktdaten.append(plzOrtLand);
                        }

                        if (tel1 != null && !tel1.trim().isEmpty()) {
                            if (kontaktdaten.length() > 0) kontaktdaten.append("\n");
                            kontaktdaten.append("Tel: ").append(tel1.trim());
                        }
                        if (email != null && !email.trim().isEmpty()) {
                            if (kontaktdaten.length() > 0) kontaktdaten.append("\n");
                            kontaktdaten.append("E-Mail: ").append(email.trim());
                        }

                        // Firmenname für Betreff und Text
                        String firmenName = (organisationsname != null && !organisationsname.trim().isEmpty()) ? organisationsname.trim() : "Mosterei";

                        // AGB-Text mit eingebettetem Ort und Datum ("AGB: %s, %s");
                        // beim Vorlagen-Vergleich wird das Datum neutralisiert
                        String agbText = String.format(
                            "AGB: %s, %s\n" +
                            "Allgemeine Geschäftsbedingungen (AGB)\n" +
                            "%s & Cidaris-System\n" +
                            "\n" +
                            "1. Geltungsbereich\n" +
                            "Diese AGB gelten für alle Dienstleistungen der %s, insbesondere für die Annahme, Verarbeitung und Rückgabe von Kundenobst sowie für die Nutzung der Softwarelösung Cidaris, die zur digitalen Auftragserfassung und Kommunikation mit der Mosterei verwendet wird.\n" +
                            "\n" +
                            "2. Auftragserfassung und Ablauf\n" +
                            "• Die Auftragserfassung erfolgt direkt über das Kundenterminal oder bei Bedarf durch das Personal.\n" +
                            "• Alle Aufträge werden verbindlich über das Cidaris-System erfasst und verarbeitet.\n" +
                            "• Sollte das System vorübergehend nicht verfügbar sein, wird der Auftrag vorläufig auf einem Annahmeformular erfasst und anschliessend digital im System nachgetragen.\n" +
                            "• Jeder Kunde erhält ausschliesslich den Saft aus seinen eigenen Früchten. Eine Vermischung mit dem Obst anderer Kund:innen findet nicht statt, ausgenommen bei Mengen unter 25 kg (siehe Punkt 3).\n" +
                            "\n" +
                            "3. Obstannahme\n" +
                            "• Während der Saison kann Obst ohne Voranmeldung angeliefert werden.\n" +
                            "• Die Qualität der angelieferten Ware liegt in der Verantwortung der Kundschaft. Verdorbene oder ungeeignete Ware kann abgewiesen werden.\n" +
                            "• Die Mindestmenge für eine separate Verarbeitung beträgt 25 kg.\n" +
                            "• Kleinere Mengen werden gemeinsam verarbeitet, und die Kundschaft erhält den Saft anteilsmässig zurück, ohne Anspruch auf reinen Eigensaft.\n" +
                            "\n" +
                            "4. Verarbeitung und Produkte\n" +
                            "• Verarbeitet wird ausschliesslich das angelieferte Obst der jeweiligen Kundschaft bzw. im Mischverfahren bei Kleinstmengen.\n" +
                            "• Die Auswahl von Produktart, Filtration, Verarbeitung und Gebinde erfolgt im Rahmen der Auftragserfassung.\n" +
                            "• Je nach gewählter Verarbeitung stehen unterschiedliche Gebindeoptionen zur Verfügung. Nicht alle Kombinationen sind möglich – das System zeigt daher automatisch nur zulässige Auswahlmöglichkeiten an.\n" +
                            "• Die Herstellung erfolgt nach der Obstannahme im Verarbeitungsbetrieb der Mosterei. Die Früchte werden je nach gewählter Art verarbeitet, haltbar gemacht (wenn gewünscht) und direkt in die entsprechenden Gebinde abgefüllt.\n" +
                            "• Die fertigen Produkte werden zur Abholung bereitgestellt.\n" +
                            "\n" +
                            "5. Abholung\n" +
                            "• Die Abholung erfolgt zu den folgenden Zeiten, abhängig vom Anlieferzeitpunkt:\n" +
                            "  o Bei Anlieferung bis Sonntagabend: Abholung ab Mittwochnachmittag\n" +
                            "  o Bei Anlieferung bis Mittwochabend: Abholung ab Samstagnachmittag\n" +
                            "• Eine individuelle Benachrichtigung erfolgt nicht. Die Abholung kann im genannten Zeitraum selbstständig erfolgen.\n" +
                            "• Trauben und Spezialsäfte können sich verzögern; etwaige Abweichungen werden kommuniziert.\n" +
                            "\n" +
                            "6. Bezahlung\n" +
                            "• Die Bezahlung erfolgt wahlweise in bar, per TWINT oder auf Rechnung.\n" +
                            "• Grundlage der Verrechnung ist stets die effektiv produzierte Menge (Liter, Gebinde), nicht die ursprünglich geschätzte Anliefermenge.\n" +
                            "• Die Zahlung ist innerhalb von 30 Tagen fällig.\n" +
                            "\n" +
                            "7. Haftung\n" +
                            "• Die Mosterei übernimmt keine Haftung für Qualität oder Menge des Saftes, wenn die Ursache auf die Qualität oder den Reifezustand des angelieferten Obstes zurückzuführen ist.\n" +
                            "• Auch bei sorgfältiger Verarbeitung kann es zu natürlichen Veränderungen wie Trübung oder Absetzung von Fruchtbestandteilen kommen.\n" +
                            "• Ein Verderb durch Gärung ist in der Regel auf mikrobiologische Belastungen im Obst zurückzuführen. Eine Haftung der Mosterei für spätere Veränderungen nach der Abfüllung ist ausgeschlossen – es sei denn, ein Verarbeitungsfehler unsererseits ist nachweisbar.\n" +
                            "• Ungeachtet dessen handeln wir in solchen Fällen im Rahmen unserer Möglichkeiten kulant und suchen gemeinsam mit der Kundschaft nach einer Lösung.\n" +
                            "\n" +
                            "8. Datenschutz\n" +
                            "• Alle Daten werden gemäss Schweizer Datenschutzgesetz (DSG) behandelt.\n" +
                            "• Die über Cidaris erfassten Informationen werden nur für die Verarbeitung, Abwicklung und Abrechnung der Aufträge verwendet.\n" +
                            "• Eine Weitergabe an Dritte erfolgt nicht.\n" +
                            "\n" +
                            "9. Software-Nutzung (Cidaris)\n" +
                            "• Die Nutzung von Cidaris ist Bestandteil des regulären Betriebsablaufs.\n" +
                            "• Sämtliche Aufträge werden über das System digital erfasst, entweder durch die Kund:innen selbst am Kundenterminal oder durch das Personal.\n" +
                            "• Bei technischen Störungen kann eine manuelle Erfassung durch das Personal erfolgen.\n" +
                            "• Das System sorgt für einen nachvollziehbaren, strukturierten und transparenten Ablauf – von der Anlieferung bis zur Abholung.\n" +
                            "\n" +
                            "10. Änderungen und Ergänzungen\n" +
                            "Die %s behält sich vor, diese AGB jederzeit zu ändern. Die aktuelle Fassung ist am Kundenterminal einsehbar.\n" +
                            "\n" +
                            "11. Gerichtsstand\n" +
                            "Gerichtsstand ist der Sitz der %s. Es gilt ausschliesslich Schweizer Recht.\n" +
                            "\n" +
                            "%s\n",
                            ort != null ? ort : "Musterhausen",
                            LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                            firmenName, // Für Betreff
                            firmenName, // Für Geltungsbereich
                            firmenName, // Für Änderungen/Ergänzungen
                            firmenName, // Für Gerichtsstand
                            kontaktdaten.toString()
                        );

                        // The first line embeds today's date, so templates built on different days
                        // differ. normalizeAgbForStandardTemplateComparison masks that date.
                        LOGGER.fine("Standard-AGB erfolgreich erstellt (" + agbText.length() + " Zeichen)");
                        return agbText;
                    } else {
                        LOGGER.warning("Keine Daten in Tabelle_Kunde (CustomerID = 1) gefunden - Eigenbetrieb existiert nicht");
                        LOGGER.warning("Bitte überprüfen Sie, ob der Eigenbetrieb in Tabelle_Kunde mit CustomerID = 1 angelegt wurde.");
                        return null;
                    }
                }
            });
        } catch (SQLException e) {
            LOGGER.severe("SQL-Fehler beim Laden der Standard-AGB aus der Datenbank: " + e.getMessage());
            LOGGER.severe("SQL-State: " + e.getSQLState());
            LOGGER.severe("Error-Code: " + e.getErrorCode());
            return null;
        }
    }

    // ===== AGB-Akzeptierungs-Timestamp-Verwaltung =====

    /**
     * Setzt den Timestamp für die AGB-Akzeptierung (Unix-Zeitstempel in Millisekunden), verschlüsselt.
     *
     * @param timestamp Unix-Zeitstempel in Millisekunden (wann wurde akzeptiert)
     * @return true, wenn die Speicherung erfolgreich war, sonst false
     */
    public static boolean setAGBAcceptedTimestamp(long timestamp) {
        try {
            String timestampString = String.valueOf(timestamp);
            // The timestamp is encrypted explicitly here because shouldEncryptKey excludes
            // digits-only values. setValue would therefore keep the milliseconds in plain text.
            String encryptedTimestamp = PasswordEncryption.encryptPassword(timestampString);

            if (encryptedTimestamp != null && !encryptedTimestamp.trim().isEmpty()) {
                // This writes props directly, bypassing setValue's shared-key block and its size
                // check. It is followed by a save of the whole configuration.
                props.setProperty("app.agb.timestamp", encryptedTimestamp);

                if (!saveProperties()) {
                    LOGGER.warning("Konnte Config nicht speichern nach AGB-Akzeptierungs-Timestamp");
                    return false;
                }

                LOGGER.info("AGB-Akzeptierungs-Timestamp erfolgreich gespeichert (verschlüsselt)");
                return true;
            } else {
                LOGGER.warning("Verschlüsselung des AGB-Akzeptierungs-Timestamps hat null oder leeren Wert zurückgegeben");
                return false;
            }
        } catch (Exception e) {
            LOGGER.severe("Fehler beim Speichern des AGB-Akzeptierungs-Timestamps: " + e.getMessage());
            return false;
        }
    }

    /**
     * Liest den Timestamp für die AGB-Akzeptierung.
     * Versucht sowohl mit normalisiertem als auch mit Original-Wert zu entschlüsseln.
     *
     * @return Unix-Zeitstempel in Millisekunden oder -1, wenn nicht gesetzt/lesbar
     */
    public static long getAGBAcceptedTimestamp() {
        try {
            String encryptedTimestamp = props.getProperty("app.agb.timestamp");
            if (encryptedTimestamp == null || encryptedTimestamp.trim().isEmpty()) {
                return -1;
            }
            
            // Versuche zuerst mit normalisiertem Wert
            try {
                // The normalized value is tried first. The raw value is retried only when
                // decrypting the normalized one throws, not when it returns null or blank.
                String normalizedValue = normalizeEncryptedValue(encryptedTimestamp);
                try {
                    String decryptedTimestamp = PasswordEncryption.decryptPassword(normalizedValue);
                    if (decryptedTimestamp != null && !decryptedTimestamp.trim().isEmpty()) {
                        return Long.parseLong(decryptedTimestamp);
                    }
                } catch (Exception e) {
                    // Versuche mit Original-Wert
                    try {
                        String decryptedTimestamp = PasswordEncryption.decryptPassword(encryptedTimestamp);
                        if (decryptedTimestamp != null && !decryptedTimestamp.trim().isEmpty()) {
                            return Long.parseLong(decryptedTimestamp);
                        }
                    } catch (Exception e2) {
                        LOGGER.warning("Fehler beim Entschlüsseln des AGB-Akzeptierungs-Timestamps: " + e.getMessage() + " (auch mit Original: " + e2.getMessage() + ")");
                    }
                }
            } catch (Exception e) {
                LOGGER.warning("Fehler beim Entschlüsseln des AGB-Akzeptierungs-Timestamps: " + e.getMessage());
            }
            
            // Fallback: Versuche als Klartext zu lesen
            String plainTimestamp = props.getProperty("app.agb.timestamp");
            // A plain numeric value is accepted and stored again in encrypted form. That call also
            // saves the complete configuration as a side effect of this read.
            if (plainTimestamp != null && !plainTimestamp.trim().isEmpty()) {
                try {
                    long timestamp = Long.parseLong(plainTimestamp);
                    // Setze auf verschlüsselte Version
                    setAGBAcceptedTimestamp(timestamp);
                    return timestamp;
                } catch (NumberFormatException e) {
                    LOGGER.warning("Ungültiger AGB-Akzeptierungs-Timestamp-Format: " + plainTimestamp);
                }
            }

            // -1 means not set or not readable. areAGBAccepted counts only values above 0, so a
            // stored 0 counts as not accepted.
            return -1;
        } catch (Exception e) {
            LOGGER.warning("Fehler beim Laden des AGB-Akzeptierungs-Timestamps: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Prüft, ob die AGB akzeptiert wurden.
     *
     * @return true, wenn ein AGB-Akzeptierungs-Timestamp vorhanden ist, sonst false
     */
    public static boolean areAGBAccepted() {
        return getAGBAcceptedTimestamp() > 0;
    }

    // === AGB-Initialisierung ===

    /**
     * Initialisiert die AGB-Datei bei der Erstinstallation.
     * Übernimmt den Shared-Config-Text, falls vorhanden; sonst wird die Standard-AGB-Vorlage
     * aus der Datenbank als Datei gespeichert, sofern noch keine Datei existiert.
     * 
     * @return true, wenn die Initialisierung erfolgreich war, sonst false
     */
    public static boolean initializeAGBFile() {
        try {
            // Non-blank shared text always wins and overwrites a differing local file, even
            // outside first installation.
            if (SharedConfigManager.isEnabled()) {
                final String shared = SharedConfigManager.get("legal.agb.text");
                if (shared != null && !shared.isBlank()) {
                    final String local = loadAGBTextFromLocalFile();
                    if (local != null && local.trim().equals(shared.trim())) {
                        return true;
                    }
                    return saveAGBText(shared);
                }
            }

            // Prüfe, ob AGB-Datei bereits existiert
            if (hasAGBFile()) {
                // An existing local file is never replaced by the database template.
                LOGGER.info("AGB-Datei existiert bereits, Initialisierung übersprungen");
                return true;
            }

            // Lade Standard-AGB aus der Datenbank
            String defaultAGB = loadDefaultAGBFromDatabase();
            // A missing template (for example no row with CustomerID 1) leaves no file, and false
            // is returned.
            if (defaultAGB == null) {
                LOGGER.warning("Konnte Standard-AGB aus der Datenbank nicht laden");
                return false;
            }

            // Speichere AGB-Text als Datei
            boolean success = saveAGBText(defaultAGB);
            if (success) {
                LOGGER.info("AGB-Datei erfolgreich bei Erstinstallation initialisiert");
            } else {
                LOGGER.severe("Fehler beim Speichern der Standard-AGB bei Erstinstallation");
            }
            return success;
        } catch (Exception e) {
            LOGGER.severe("Fehler bei der AGB-Datei-Initialisierung: " + e.getMessage());
            LOGGER.severe("Exception Details: " + e.getClass().getName() + ": " + e.getMessage());
            return false;
        }
    }

    // ===== Ländercode-Anzeigen-Konfiguration =====

    /**
     * Prüft, ob Ländercodes angezeigt werden sollen.
     * 
     * @return true, wenn Ländercodes angezeigt werden sollen, sonst false
     */
    public static boolean isCountryCodeDisplayEnabled() {
        return getBoolean("locale.country.display.enabled", true);
    }

    /**
     * Setzt die Ländercode-Anzeigen-Konfiguration.
     * 
     * @param enabled true = Ländercodes anzeigen, false = nicht anzeigen
     */
    public static void setCountryCodeDisplayEnabled(boolean enabled) {
        setValue("locale.country.display.enabled", String.valueOf(enabled));
    }

    /**
     * Prüft, ob selektive Ländercode-Anzeige verwendet werden soll.
     * 
     * @return true wenn selektive Anzeige aktiv ist, false wenn alle Ländercodes angezeigt werden sollen
     */
    public static boolean isCountryCodeSelectiveDisplay() {
        return getBoolean("locale.country.selective", true);
    }

    /**
     * Setzt die selektive Ländercode-Anzeige-Konfiguration.
     * 
     * @param enabled true = selektive Anzeige aktivieren, false = alle Ländercodes anzeigen
     */
    public static void setCountryCodeSelectiveDisplay(boolean enabled) {
        setValue("locale.country.selective", String.valueOf(enabled));
    }

    /**
     * Gibt die konfigurierten Ländercodes für die Anzeige zurück.
     * 
     * @return Komma-getrennte Liste von Ländercodes (z.B. "DE,AT,IT,FR,LI")
     */
    public static String getCountryCodesForDisplay() {
        return get("locale.country.codes", "DE,AT,IT,FR,LI");
    }

    /**
     * Setzt die Ländercodes für die Anzeige.
     * 
     * @param countryCodes Komma-getrennte Liste von Ländercodes (z.B. "DE,AT,IT,FR,LI")
     */
    public static void setCountryCodesForDisplay(String countryCodes) {
        if (countryCodes != null && !countryCodes.trim().isEmpty()) {
            setValue("locale.country.codes", countryCodes.trim());
        }
    }

    /**
     * Gibt den ausgeschriebenen Ländernamen anhand des ISO-3166-1-Alpha-2-Landcodes zurück.
     * 
     * @param countryCode Der ISO-3166-1-Alpha-2-Landcode (z.B. "DE", "CH", "US", "FR")
     * @return Der ausgeschriebene Ländername oder der Code selbst, falls unbekannt
     */
    public static String getCountryName(String countryCode) {
        if (countryCode == null || countryCode.trim().isEmpty()) {
            return "";
        }
        
        // Fallback-Mapping
        String fallbackName = CountryCodeUtil.getCountryName(countryCode);
        // The fixed mapping is consulted first. The configured code and name lists are only a
        // fallback.
        if (fallbackName != null) return fallbackName;

        // Dynamischer Fallback: Ländercodes aus Config-Liste
        String fallbackValue = CountryCodeUtil.lookupInConfigList(
                countryCode.trim().toUpperCase(),
                getCountryCodesForDisplay(),
                get("locale.country.names", "Schweiz,Deutschland,Österreich,Italien,Frankreich,Liechtenstein"),
                true);
        // Unknown codes come back unchanged, never as null.
        return fallbackValue != null ? fallbackValue : countryCode;
    }

    /**
     * Gibt den ISO-3166-1-Alpha-2-Landcode anhand des ausgeschriebenen Ländernamens zurück.
     * 
     * @param countryName Der ausgeschriebene Ländername (z.B. "Deutschland", "Schweiz", "USA")
     * @return Der Landcode oder der Name selbst, falls unbekannt
     */
    public static String getCountryCode(String countryName) {
        if (countryName == null || countryName.trim().isEmpty()) {
            return "";
        }
        
        // Fallback-Mapping
        String fallbackCode = CountryCodeUtil.getCountryCode(countryName);
        if (fallbackCode != null) return fallbackCode;

        // Dynamischer Fallback: Ländercodes aus Config-Liste
        String fallbackValue = CountryCodeUtil.lookupInConfigList(
                countryName.trim(),
                getCountryCodesForDisplay(),
                get("locale.country.names", "Schweiz,Deutschland,Österreich,Italien,Frankreich,Liechtenstein"),
                false);
        return fallbackValue != null ? fallbackValue : countryName;
    }

    /**
     * Gibt den Ländercode zurück, wenn die Anzeige aktiviert ist und der Ländercode angezeigt werden soll
     * 
     * @param countryName Der Ländername
     * @return Der Ländercode, wenn angezeigt werden soll, sonst leerer String
     */
    public static String getDisplayCountryCode(String countryName) {
        // Prüfe, ob die Anzeige generell aktiviert ist
        if (!isCountryCodeDisplayEnabled()) {
            return "";
        }

        // Prüfe, ob selektive Anzeige aktiv ist
        if (isCountryCodeSelectiveDisplay()) {
            // Prüfe, ob der Code dieses Landes in der konfigurierten Liste ist
            String countryCodesForDisplay = getCountryCodesForDisplay();
            if (countryCodesForDisplay == null || countryCodesForDisplay.trim().isEmpty()) {
                return "";
            }

            String[] allowedCodes = countryCodesForDisplay.split(",");
            // getCountryCode returns the name itself when it is unknown, so an unmapped name only
            // matches if the list contains that exact text.
            String countryCode = getCountryCode(countryName);
            
            for (String allowedCode : allowedCodes) {
                // The comparison ignores case and whitespace around each list entry.
                if (allowedCode.trim().equalsIgnoreCase(countryCode.trim())) {
                    return countryCode;
                }
            }
            return "";
        } else {
            // Alle Ländercodes anzeigen
            return getCountryCode(countryName);
        }
    }

    /**
     * Prüft, ob ein bestimmter Ländercode angezeigt werden soll
     * 
     * @param countryCode Der Ländercode
     * @return true wenn der Ländercode angezeigt werden soll, false wenn nicht
     */
    public static boolean shouldDisplayCountryCode(String countryCode) {
        // Prüfe, ob die Anzeige generell aktiviert ist
        if (!isCountryCodeDisplayEnabled()) {
            return false;
        }

        // Prüfe, ob selektive Anzeige aktiv ist
        if (isCountryCodeSelectiveDisplay()) {
            // Prüfe, ob dieser Ländercode in der konfigurierten Liste ist
            String countryCodesForDisplay = getCountryCodesForDisplay();
            if (countryCodesForDisplay == null || countryCodesForDisplay.trim().isEmpty()) {
                return false;
            }

            String[] allowedCodes = countryCodesForDisplay.split(",");
            // A null code becomes "", which matches only an empty entry in the list, as in
            // "DE,,AT".
            String code = (countryCode != null) ? countryCode.trim().toUpperCase() : "";
            
            for (String allowedCode : allowedCodes) {
                if (allowedCode.trim().equalsIgnoreCase(code)) {
                    return true;
                }
            }
            return false;
        } else {
            // Alle Ländercodes anzeigen
            return true;
        }
    }

    /**
     * Baut eine Adresszeile „PLZ Ort“ mit optionalem ISO-Ländercode als Präfix (z.&nbsp;B. „CH-9014 St. Gallen“),
     * wenn Anzeige und ggf. selektive Liste {@link #shouldDisplayCountryCode} dies zulassen.
     * Steht bereits ein zweistelliger Ländercode vor der PLZ (z.&nbsp;B. „CH-9014“), wird nichts doppelt vorangestellt.
     *
     * @param plz  Postleitzahl (darf führende ISO-Form enthalten)
     * @param ort  Ortsname
     * @param land Ländername oder ISO-Code (für die Präfix-Bestimmung)
     */
    public static String formatPlzOrtLineWithCountryPrefix(String plz, String ort, String land) {
        final String p = plz != null ? plz.trim() : "";
        final String o = ort != null ? ort.trim() : "";
        // A blank PLZ leaves just the trimmed Ort, and both blank gives "" with no prefix.
        final String plzOrt = (p + " " + o).trim();
        if (plzOrt.isEmpty()) {
            return "";
        }
        // Bereits „XX-<Ziffer>…“ in der PLZ → nicht zusätzlich „YY-“ davor
        if (p.matches("[A-Za-z]{2}-\\s*\\p{Digit}.*")) {
            return plzOrt;
        }
        final String landRaw = land != null ? land.trim() : "";
        String iso = "";
        if (!landRaw.isEmpty()) {
            String resolved = getCountryCode(landRaw);
            resolved = resolved != null ? resolved.trim() : "";
            // A resolved two-letter code is preferred. A two-letter land value is used as is when
            // the lookup yields no two-letter code.
            if (resolved.length() == 2 && resolved.matches("[A-Za-z]{2}")) {
                iso = resolved.toUpperCase(Locale.ROOT);
            } else if (landRaw.length() == 2 && landRaw.matches("[A-Za-z]{2}")) {
                iso = landRaw.toUpperCase(Locale.ROOT);
            }
        }
        // The prefix also follows the display switches, so with display disabled no prefix is ever
        // added.
        if (!iso.isEmpty() && shouldDisplayCountryCode(iso)) {
            return iso + "-" + plzOrt;
        }
        return plzOrt;
    }

    /**
     * Validiert den Logo-Pfad und gibt detaillierte Informationen zurück.
     * 
     * @param path Der zu validierende Pfad
     * @return Detaillierte Validierungsinformationen
     */
    public static String validateLogoPath(String path) {
        if (path == null || path.isBlank()) {
            return "Kein Pfad angegeben";
        }

        File file = new File(path);
        
        // Prüfe absoluten Pfad
        if (!file.isAbsolute()) {
            // Relative paths are checked only against user.dir, not the classpath or base path
            // that resolveToURL also tries.
            file = new File(System.getProperty("user.dir"), path);
        }

        StringBuilder result = new StringBuilder();
        result.append("Pfad: ").append(file.getAbsolutePath()).append("\n");
        
        if (!file.exists()) {
            result.append("Status: Datei existiert nicht\n");
            return result.toString();
        }
        
        if (!file.isFile()) {
            result.append("Status: Ist kein reguläres File\n");
            return result.toString();
        }
        
        if (!file.canRead()) {
            result.append("Status: Datei nicht lesbar (Berechtigungsproblem)\n");
            return result.toString();
        }
        
        // Prüfe Dateierweiterung
        String fileName = file.getName().toLowerCase();
        if (!fileName.matches(".*\\.(png|jpg|jpeg|gif|bmp|ico)$")) {
            result.append("Status: Keine gültige Bilddatei (nur .png, .jpg, .jpeg, .gif, .bmp, .ico, .svg erlaubt)\n");
            return result.toString();
        }
        
        // Prüfe Grösse
        long fileSize = file.length();
        if (fileSize == 0) {
            result.append("Status: Datei ist leer\n");
            return result.toString();
        }
        
        // The 10 MB limit is 10,485,760 bytes. Exceeding it only adds a note, and the status still
        // ends as OK.
        if (fileSize > 10 * 1024 * 1024) { // 10 MB Limit
            result.append("Status: Datei ist sehr gross (").append(fileSize / 1024 / 1024).append(" MB)\n");
        }
        
        result.append("Status: OK\n");
        // Sizes are integer-divided, so files under 1024 bytes report "0 KB".
        result.append("Grösse: ").append(fileSize / 1024).append(" KB\n");
        result.append("Berechtigungen: ").append(file.canRead() ? "Lesbar" : "Nicht lesbar").append(", ")
              .append(file.canWrite() ? "Schreibbar" : "Nicht schreibbar").append("\n");
        
        return result.toString();
    }

    /**
     * Testet, ob ein Logo-Pfad korrekt geladen werden kann.
     * 
     * @param path Der zu testende Pfad
     * @return Erfolgs- oder Fehlermeldung
     */
    public static String testLogoPath(String path) {
        if (path == null || path.isBlank()) {
            return "Kein Pfad angegeben";
        }

        // Zuerst Validierung
        String validation = validateLogoPath(path);
        // This depends on the exact "Status: OK" text that validateLogoPath produces. Changing
        // that message breaks this check.
        if (!validation.contains("Status: OK")) {
            return "Validierung fehlgeschlagen:\n" + validation;
        }

        // Dann versuche Logo zu laden
        try {
            // Validation above only looks at the file system, while resolveToURL may still return
            // a classpath resource with the same relative path.
            URL logoURL = resolveToURL(path, "[TEST] Logo-Test");
            if (logoURL == null) {
                return "✗ Logo-URL konnte nicht aufgelöst werden";
            }
            
            ImageIcon icon = new ImageIcon(logoURL);
            if (icon.getImage() == null) {
                return "✗ Logo konnte nicht als Image geladen werden";
            }
            
            return "✓ Logo erfolgreich geladen!\n" +
                   "Grösse: " + icon.getIconWidth() + "x" + icon.getIconHeight() + " Pixel\n" +
                   "URL: " + logoURL.toString();
        } catch (Exception e) {
            return "✗ Fehler beim Laden des Logos: " + e.getMessage();
        }
    }
}
