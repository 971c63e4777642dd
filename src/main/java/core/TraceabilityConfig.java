/*
 * Holds the program's traceability settings in one static Properties store that is filled lazily,
 * once per process, from the first source found (a file under the DBPathHelper base path, a
 * relative file, or a classpath resource), or else from built-in defaults. Reads go first to
 * SharedConfigManager when it is enabled and holds the key, and fall back to the local store only
 * otherwise. Writes go to the shared config when it is writable and always to the local store,
 * which reaches disk only through saveTraceabilityConfig. Typed getters parse the stored strings
 * and fall back to caller defaults, and sequence padding is clamped to 2–5 before maximum counts
 * are derived from it.
 */
package core;

import dto.TraceabilityComplianceConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import util.LogManager;

/**
 * Konfigurationsklasse für Rückverfolgbarkeits-Einstellungen
 * 
 * Diese Klasse verwaltet die traceability_config.properties Datei
 * und bietet Methoden zum Laden, Speichern und Abrufen von
 * Rückverfolgbarkeits-relevanten Konfigurationswerten.
 * 
 * Thread-sicher: Verwendet synchronized-Blöcke für kritische
 * Lade-Operationen.
 * 
 */
public class TraceabilityConfig
{

    /**
     * One logger shared by all static methods; the class has no instances.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Monitor taken by loadTraceabilityConfig and reloadTraceabilityConfig, so that only one
     * thread fills or clears the store at a time.
     */
    private static final Object loadLock = new Object();
    /**
     * Local settings store; getters reach it only when the shared config is disabled or lacks the
     * key, and getAllProperties hands out a copy of it.
     */
    private static Properties traceabilityProps = new Properties();
    /**
     * Volatile so the unsynchronized checks in loadTraceabilityConfig and ensureLoaded see a true
     * that another thread set inside the lock.
     */
    private static volatile boolean isLoaded = false;

    // Standard-Konfigurationsdateien
    private static final String DEFAULT_CONFIG_PATH = "config/traceability_config.properties";
    /**
     * Computed once when the class is initialized; loading checks this file first, and saving
     * always writes to it.
     */
    private static final String PROGRAMMDATA_CONFIG_PATH = DBPathHelper.getBasePath() + File.separator + "config" + File.separator + "traceability_config.properties";

    /**
     * Settings-Tab Keys, die in Shared Config gespiegelt werden.
     */
    public static final String[] SETTINGS_TAB_SHARED_KEYS = {
        "traceability.enabled",
        "charge.auto.generate",
        "charge.format",
        "charge.prefix",
        "charge.year.format",
        "charge.day.format",
        "charge.sequence.padding",
        "charge.max.per.day",
        "charge.assign.existing",
        "charge.useLos",
        "charge.losPrefix",
        "charge.los.format",
        "charge.los.year.format",
        "charge.los.day.format",
        "charge.los.sequence.padding",
        "charge.los.max.per.day",
        "traceability.auto.origin.enabled",
        "traceability.auto.origin.MainDatabase.type",
        "traceability.auto.origin.method",
        "traceability.herkunftsland.default",
        "traceability.prod.juice_yield_factor",
        "traceability.auto.menge.enabled",
        "traceability.auto.menge.default.herkunftsart",
        "traceability.auto.menge.default.produktionsmethode",
        "traceability.herkunftsart.options",
        "traceability.produktionsmethode.options",
        "traceability.reporting.enabled",
        "traceability.logging.enabled",
        "traceability.log.level",
        "traceability.log.retention.days",
        "traceability.cache.size",
        "traceability.db.optimization.enabled",
        "traceability.db.optimization.interval",
        "traceability.batch.size",
        "traceability.encryption.enabled"
    };

    /**
     * Obsolete Settings-Tab-Keys, die bei jedem kompletten Speichern
     * bereinigt werden müssen.
     */
    public static final String[] OBSOLETE_SETTINGS_KEYS = {
        "traceability.legal.compliance.enabled",
        "traceability.legal.minimum.charge.id",
        "traceability.legal.minimum.MainDatabase.date",
        "traceability.legal.minimum.production.date",
        "traceability.legal.minimum.origin.data",
        "traceability.legal.compliance.check.enabled",
        "traceability.legal.compliance.check.interval",
        "traceability.status.check.enabled",
        "traceability.status.check.interval",
        "traceability.status.threshold.complete",
        "traceability.status.threshold.partial",
        "traceability.status.threshold.incomplete",
        "traceability.audit.trail.enabled",
        "traceability.access.control.enabled"
    };

    /**
     * Property-Key für den Rohsaft-zu-Frischfrucht-Faktor ("Saftausbeute").
     * Rohstoff [kg] = Saft [l] / Faktor.
     */
    public static final String KEY_JUICE_YIELD_FACTOR = "traceability.prod.juice_yield_factor";

    /** Default: 0.7 (1 l Saft entspricht 1/0.7 kg Rohstoff). */
    public static final double DEFAULT_JUICE_YIELD_FACTOR = 0.7;

    /**
     * Lädt die Rückverfolgbarkeits-Konfiguration
     * Thread-sicher: Verwendet synchronized-Block, um Race Conditions zu vermeiden
     */
    public static void loadTraceabilityConfig()
    {
        // Double-checked locking für bessere Performance
        if (isLoaded)
        {
            // Fast path: once loaded, callers return without taking the lock.
            return;
        }

        // Only one thread searches and loads; others wait here and then see isLoaded on the second
        // check.
        synchronized (loadLock)
        {
            // Nochmal prüfen, falls ein anderer Thread bereits geladen hat
            if (isLoaded)
            {
                // Another thread finished loading while this one waited, so loading again would
                // read the file a second time into the same store.
                return;
            }

            // An IOException from any source ends the whole search, so later sources are not tried
            // and defaults are applied instead.
            try
            {
                // Prüfe zuerst in ProgrammData-Verzeichnis
                File programmDataFile = new File(PROGRAMMDATA_CONFIG_PATH);
                // Sources are tried in a fixed order (base-path file, relative file, classpath
                // resource); the first one found is used alone, and nothing is merged across
                // sources or with the defaults.
                if (programmDataFile.exists())
                {
                    try (FileInputStream fis = new FileInputStream(programmDataFile))
                    {
                        // Keys missing from the file stay absent, so getters then use their own
                        // default arguments, not the values in loadDefaultValues.
                        traceabilityProps.load(fis);
                        logger.logInfo("Rückverfolgbarkeits-Konfiguration aus " + PROGRAMMDATA_CONFIG_PATH + " geladen");
                        isLoaded = true;
                        return;
                    }
                }

                // Prüfe im Projektverzeichnis
                File defaultFile = new File(DEFAULT_CONFIG_PATH);
                // DEFAULT_CONFIG_PATH is relative, so it is resolved against the process working
                // directory.
                if (defaultFile.exists())
                {
                    try (FileInputStream fis = new FileInputStream(defaultFile))
                    {
                        traceabilityProps.load(fis);
                        logger.logInfo("Rückverfolgbarkeits-Konfiguration aus " + DEFAULT_CONFIG_PATH + " geladen");
                        isLoaded = true;
                        return;
                    }
                }

                // Prüfe in Ressourcen
                try (InputStream is = TraceabilityConfig.class.getClassLoader().getResourceAsStream("traceability_config.properties"))
                {
                    // getResourceAsStream yields null when the resource is absent;
                    // try-with-resources skips closing a null resource, so this check decides
                    // whether to fall through to defaults.
                    if (is != null)
                    {
                        traceabilityProps.load(is);
                        logger.logInfo("Rückverfolgbarkeits-Konfiguration aus Ressourcen geladen");
                        isLoaded = true;
                        return;
                    }
                }

                // Keine Konfigurationsdatei gefunden - lade Standardwerte
                logger.logWarning("Keine Rückverfolgbarkeits-Konfigurationsdatei gefunden, verwende Standardwerte");
                // Defaults are used only when none of the three sources exists.
                loadDefaultValues();
                isLoaded = true;
            } catch (IOException e)
            {
                // Keys read before the failure stay in the store; loadDefaultValues then
                // overwrites only the keys it sets.
                logger.logError("Fehler beim Laden der Rückverfolgbarkeits-Konfiguration", e);
                loadDefaultValues();
                // Marked loaded even after a failure, so no later call retries the load until
                // reloadTraceabilityConfig.
                isLoaded = true;
            }
        }
    }

    /**
     * Lädt Standard-Konfigurationswerte
     */
    private static void loadDefaultValues()
    {
        // Only used when no configuration source was found or loading failed.
        // traceability.auto.origin.method and traceability.prod.juice_yield_factor are not set
        // here, so their getters fall back to "Auftraggeber" and 0.7.
        traceabilityProps.setProperty("traceability.enabled", "false");

        traceabilityProps.setProperty("charge.auto.generate", "false");
        traceabilityProps.setProperty("charge.format", "L{YYMMDD}-{n}");
        traceabilityProps.setProperty("charge.prefix", "CH");
        traceabilityProps.setProperty("charge.year.format", "yyyy");
        traceabilityProps.setProperty("charge.day.format", "DDD");
        traceabilityProps.setProperty("charge.sequence.padding", "3");
        traceabilityProps.setProperty("charge.max.per.day", "999");
        traceabilityProps.setProperty("charge.assign.existing", "false");

        // LOS-Rückverfolgbarkeits-Einstellungen
        traceabilityProps.setProperty("charge.useLos", "false");
        // The LOS values mirror the charge values; getLosSequencePadding and getLosMaxPerDay read
        // only the padding key.
        traceabilityProps.setProperty("charge.losPrefix", "LOS");
        traceabilityProps.setProperty("charge.los.format", "{PREFIX}-{YEAR}-{DAY}-{SEQUENCE}");
        traceabilityProps.setProperty("charge.los.year.format", "yyyy");
        traceabilityProps.setProperty("charge.los.day.format", "DDD");
        traceabilityProps.setProperty("charge.los.sequence.padding", "3");
        traceabilityProps.setProperty("charge.los.max.per.day", "999");

        // Sonstige Rückverfolgbarkeits-Einstellungen
        traceabilityProps.setProperty("traceability.auto.origin.enabled", "true");
        traceabilityProps.setProperty("traceability.auto.origin.MainDatabase.type", "Lohn");
        traceabilityProps.setProperty("traceability.reporting.enabled", "true");
        traceabilityProps.setProperty("traceability.logging.enabled", "true");
        traceabilityProps.setProperty("traceability.log.level", "INFO");
        traceabilityProps.setProperty("traceability.log.retention.days", "30");
        traceabilityProps.setProperty("traceability.cache.size", "1000");
        traceabilityProps.setProperty("traceability.db.optimization.enabled", "true");
        traceabilityProps.setProperty("traceability.db.optimization.interval", "604800000");
        traceabilityProps.setProperty("traceability.batch.size", "100");
        traceabilityProps.setProperty("traceability.encryption.enabled", "true");
        // The debug and test keys are not in SETTINGS_TAB_SHARED_KEYS, so
        // pushSettingsTabKeysToShared never mirrors them.
        traceabilityProps.setProperty("traceability.debug.mode", "false");
        traceabilityProps.setProperty("traceability.debug.detailed.errors", "false");
        traceabilityProps.setProperty("traceability.test.mode", "false");

        // Herkunftsart Options
        traceabilityProps.setProperty("traceability.herkunftsart.options",
                "Eigenbetrieb,Zukauf,Lohnanlieferung,Sonstiges");

        // Produktionsmethode Options
        traceabilityProps.setProperty("traceability.produktionsmethode.options",
                "Konventionell,BIO zertifiziert,IP Suisse,Demeter");

        // Herkunftsland Default
        traceabilityProps.setProperty("traceability.herkunftsland.default", "CH");
    }

    /**
     * Speichert die Rückverfolgbarkeits-Konfiguration
     */
    public static boolean saveTraceabilityConfig()
    {
        // Returns true once the file is written and false on any IOException, which is logged
        // rather than thrown.
        try
        {
            // Purging first keeps obsolete keys out of the written file and also deletes them from
            // a writable shared config.
            purgeObsoleteSettingsKeys();

            // Verwende ProgrammData-Pfad
            String basePath = DBPathHelper.getBasePath();
            File configDir = new File(basePath + File.separator + "config");

            // Erstelle Verzeichnis falls es nicht existiert
            if (!configDir.exists())
            {
                // The result of mkdirs is not checked; if the directory still cannot be created,
                // the FileOutputStream below throws FileNotFoundException, and the method returns
                // false.
                configDir.mkdirs();
            }

            File configFile = new File(PROGRAMMDATA_CONFIG_PATH);
            // Overwrites the whole file with the current in-memory store, including values that
            // came from defaults or from setters.
            try (FileOutputStream fos = new FileOutputStream(configFile))
            {
                traceabilityProps.store(fos, "Cidaris Rückverfolgbarkeits-Konfiguration");
                logger.logInfo("Rückverfolgbarkeits-Konfiguration gespeichert: " + configFile.getAbsolutePath());
                return true;
            }
        } catch (IOException e)
        {
            logger.logError("Fehler beim Speichern der Rückverfolgbarkeits-Konfiguration", e);
            return false;
        }
    }

    /**
     * Entfernt obsolet gewordene Traceability-Keys aus lokaler Config und Shared Config.
     */
    public static void purgeObsoleteSettingsKeys()
    {
        // Loading first ensures the removal works on the file contents; removing from an unloaded,
        // empty store would have no effect, and a later load would bring the keys back.
        ensureLoaded();
        int localRemoved = 0;
        for (String key : OBSOLETE_SETTINGS_KEYS)
        {
            if (traceabilityProps.containsKey(key))
            {
                traceabilityProps.remove(key);
                localRemoved++;
            }
            // Each shared delete is guarded on its own, so one failing key is logged and the loop
            // continues; the local removal for that key has already happened.
            try
            {
                // Shared keys are deleted only when the shared config is enabled, writable and
                // actually holds the key.
                if (SharedConfigManager.isEnabled()
                        && !SharedConfigManager.isReadOnly()
                        && SharedConfigManager.containsKey(key))
                {
                    SharedConfigManager.deleteKey(key);
                }
            }
            catch (Exception e)
            {
                logger.logWarning("Obsolete Shared-Config-Key konnte nicht gelöscht werden: "
                        + key + " (" + e.getMessage() + ")");
            }
        }
        // Counts only local removals; shared deletions are not counted.
        if (localRemoved > 0)
            logger.logInfo("Obsolete Traceability-Keys entfernt (lokal): " + localRemoved);
    }

    /**
     * Holt einen Wert aus der Rückverfolgbarkeits-Konfiguration
     * PRIORITÄT: DB-Wert bevorzugen, wenn verfügbar (Shared Config → Local Config)
     */
    public static String getTraceabilityValue(String key, String defaultValue)
    {
        // PRIORITÄT: Shared DB-Wert bevorzugen, wenn verfügbar
        if (SharedConfigManager.isEnabled() && SharedConfigManager.containsKey(key))
        {
            // The shared value wins even when the local store differs; a null from the shared
            // config yields the caller's default, not the local value.
            String dbValue = SharedConfigManager.get(key);
            return dbValue != null ? dbValue : defaultValue;
        }

        // FALLBACK: Local Config verwenden
        ensureLoaded();
        // The local store is loaded only on this fallback path, so a call answered by the shared
        // config never triggers the file load.
        return traceabilityProps.getProperty(key, defaultValue);
    }

    /**
     * Holt einen Wert aus der Rückverfolgbarkeits-Konfiguration ohne Standardwert
     * PRIORITÄT: DB-Wert bevorzugen, wenn verfügbar (Shared Config → Local Config)
     */
    public static String getTraceabilityValue(String key)
    {
        // PRIORITÄT: Shared DB-Wert bevorzugen, wenn verfügbar
        if (SharedConfigManager.isEnabled() && SharedConfigManager.containsKey(key))
        {
            // May return null if the shared config holds the key with a null value; the local
            // value is not consulted then.
            return SharedConfigManager.get(key);
        }

        // FALLBACK: Local Config verwenden
        ensureLoaded();
        // Null when neither the shared config nor the local store has the key; the typed getters
        // map that null to their defaults.
        return traceabilityProps.getProperty(key);
    }

    /**
     * Liefert bewusst nur lokale Traceability-Werte, ohne Shared/DB zu berücksichtigen.
     */
    public static String getLocalOnlyTraceabilityValue(String key)
    {
        ensureLoaded();
        // Properties rejects a null key with a NullPointerException, so a null key returns null
        // instead.
        return key == null ? null : traceabilityProps.getProperty(key);
    }

    /**
     * Schreibt alle bekannten Settings-Tab Traceability-Keys in die Shared Config.
     * 
     * @param forceAll true = alle Keys mit lokalem Wert überschreiben, false = nur fehlende Keys
     */
    public static void pushSettingsTabKeysToShared(boolean forceAll)
    {
        // Does nothing when the shared config is off or read-only, so calling it unconditionally
        // is harmless.
        if (!SharedConfigManager.isEnabled() || SharedConfigManager.isReadOnly())
        {
            return; // Nur bei aktiver, schreibbarer Shared Config sinnvoll
        }

        ensureLoaded();
        // Obsolete keys are removed from both stores before mirroring, so a later full push never
        // resends them.
        purgeObsoleteSettingsKeys();

        int count = 0;
        for (String key : SETTINGS_TAB_SHARED_KEYS)
        {
            // With forceAll false, only keys the shared config lacks are written: if it already
            // has charge.prefix, the local value does not replace it.
            boolean shouldWrite = forceAll || !SharedConfigManager.containsKey(key);
            if (!shouldWrite)
                continue;

            String local = traceabilityProps.getProperty(key);
            // Keys without a local value are skipped, so the shared config keeps whatever it had
            // for them.
            if (local != null)
            {
                SharedConfigManager.set(key, local);
                count++;
            }
        }

        if (count > 0)
        {
            logger.logInfo("Rückverfolgbarkeits-Einstellungen in Shared Config geschrieben: " + count + " Keys");
        }
    }

    /**
     * Holt einen booleschen Wert aus der Rückverfolgbarkeits-Konfiguration
     */
    public static boolean getTraceabilityBoolean(String key, boolean defaultValue)
    {
        // Only "true" in any letter case gives true; a present value such as "yes", "1" or an
        // empty string gives false, not defaultValue.
        String value = getTraceabilityValue(key);
        if (value == null)
        {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Holt einen ganzzahligen Wert aus der Rückverfolgbarkeits-Konfiguration
     */
    public static int getTraceabilityInteger(String key, int defaultValue)
    {
        String value = getTraceabilityValue(key);
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            // parseInt does not trim, so " 5" fails and, like "abc", returns defaultValue with a
            // warning.
            return Integer.parseInt(value);
        } catch (NumberFormatException e)
        {
            logger.logWarning("Ungültiger Integer-Wert für " + key + ": " + value + ", verwende Standardwert: " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Holt einen Long-Wert aus der Rückverfolgbarkeits-Konfiguration
     */
    public static long getTraceabilityLong(String key, long defaultValue)
    {
        String value = getTraceabilityValue(key);
        if (value == null)
        {
            return defaultValue;
        }
        try
        {
            // Same parsing rule as getTraceabilityInteger, so a value larger than the int range
            // still parses here.
            return Long.parseLong(value);
        } catch (NumberFormatException e)
        {
            logger.logWarning("Ungültiger Long-Wert für " + key + ": " + value + ", verwende Standardwert: " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Setzt einen Wert in der Rückverfolgbarkeits-Konfiguration
     */
    public static void setTraceabilityValue(String key, String value)
    {
        // Wenn Shared Config aktiviert ist, schreibe auch dorthin
        if (SharedConfigManager.isEnabled() && !SharedConfigManager.isReadOnly())
        {
            // Once the shared config holds the key, all getters except
            // getLocalOnlyTraceabilityValue return this shared value; if the shared config is
            // read-only and already has the key, reads keep returning the shared value after this
            // call.
            SharedConfigManager.set(key, value);
        }

        ensureLoaded();
        // Changes only memory; the file keeps the old value until saveTraceabilityConfig runs.
        traceabilityProps.setProperty(key, value);
    }

    /**
     * Setzt einen booleschen Wert in der Rückverfolgbarkeits-Konfiguration
     */
    public static void setTraceabilityBoolean(String key, boolean value)
    {
        // Stored as "true" or "false", which getTraceabilityBoolean reads back unchanged.
        setTraceabilityValue(key, String.valueOf(value));
    }

    /**
     * Setzt einen ganzzahligen Wert in der Rückverfolgbarkeits-Konfiguration
     */
    public static void setTraceabilityInteger(String key, int value)
    {
        setTraceabilityValue(key, String.valueOf(value));
    }

    /**
     * Setzt einen Long-Wert in der Rückverfolgbarkeits-Konfiguration
     */
    public static void setTraceabilityLong(String key, long value)
    {
        setTraceabilityValue(key, String.valueOf(value));
    }

    // ========== Convenience-Methoden für häufig verwendete Konfigurationswerte ==========

    /**
     * Prüft, ob Rückverfolgbarkeit aktiviert ist
     */
    public static boolean isTraceabilityEnabled()
    {
        // Gate for the charge getters below: while this is false, isChargeAutoGenerateEnabled and
        // isAssignExistingEnabled return false whatever their own keys hold.
        return getTraceabilityBoolean("traceability.enabled", false);
    }

    /**
     * Prüft, ob Audit-Trail aktiviert ist (mit Rückverfolgbarkeit verknüpft)
     */
    public static boolean isAuditTrailEnabled()
    {
        // No key of its own; the audit trail follows the traceability.enabled flag.
        return isTraceabilityEnabled();
    }

    /**
     * Liefert ein einfaches {@link TraceabilityComplianceConfig} für die Freigabe: alle Häkchen
     * automatisch setzen, wenn Rückverfolgbarkeit aktiv ist.
     */
    public static TraceabilityComplianceConfig getComplianceConfigForFreigabe()
    {
        boolean on = isTraceabilityEnabled();
        // All four flags take the same value, so the checks are either all on or all off.
        return new TraceabilityComplianceConfig(on, on, on, on);
    }

    /**
     * Prüft, ob automatische Chargengenerierung aktiviert ist
     */
    public static boolean isChargeAutoGenerateEnabled()
    {
        if (!isTraceabilityEnabled())
        {
            // Short-circuits before the charge key is read, so a stored true has no effect while
            // traceability is off.
            logger.logDebug("TraceabilityConfig.isChargeAutoGenerateEnabled: Rückverfolgbarkeit ist deaktiviert -> false");
            return false;
        }
        String value = getTraceabilityValue("charge.auto.generate", null);
        // A missing, empty or whitespace-only value gives false; otherwise only "true" in any
        // letter case gives true.
        boolean result = value != null && !value.trim().isEmpty() ? Boolean.parseBoolean(value) : false;
        logger.logDebug("TraceabilityConfig.isChargeAutoGenerateEnabled: Wert='" + value + "' -> " + result);
        return result;
    }

    /**
     * Prüft, ob Zuordnung zu bestehenden Chargen aktiviert ist
     */
    public static boolean isAssignExistingEnabled()
    {
        if (!isTraceabilityEnabled())
        {
            logger.logDebug("TraceabilityConfig.isAssignExistingEnabled: Rückverfolgbarkeit ist deaktiviert -> false");
            return false;
        }
        // Same rule as charge.auto.generate: absent or blank gives false.
        String value = getTraceabilityValue("charge.assign.existing", null);
        boolean result = value != null && !value.trim().isEmpty() ? Boolean.parseBoolean(value) : false;
        logger.logDebug("TraceabilityConfig.isAssignExistingEnabled: Wert='" + value + "' -> " + result);
        return result;
    }

    public static boolean isAutoOriginEnabled()
    {
        // Unlike most flags, defaults to true when the key is absent in both stores.
        return getTraceabilityBoolean("traceability.auto.origin.enabled", true);
    }

    public static String getAutoOriginMainDatabaseType()
    {
        return getTraceabilityValue("traceability.auto.origin.MainDatabase.type", "Lohn");
    }

    /**
     * Gibt die Default-Herkunftsmethode zurück
     */
    public static String getAutoOriginMethod()
    {
        return getTraceabilityValue("traceability.auto.origin.method", "Auftraggeber");
    }

    /**
     * Liefert das Format für Chargennummern
     */
    public static String getChargeFormat()
    {
        return getTraceabilityValue("charge.format", "L{YYMMDD}-{n}");
    }

    /**
     * Liefert das Präfix für Chargennummern
     */
    public static String getChargePrefix()
    {
        return getTraceabilityValue("charge.prefix", "CH");
    }

    /**
     * Stellenzahl der Chargen-Sequenz (2–5).
     */
    public static int getChargeSequencePadding()
    {
        // Out-of-range or unparsable values are corrected: 1 gives 2, 9 gives 5, and "abc" falls
        // back to 3.
        return clampSequencePadding(getTraceabilityInteger("charge.sequence.padding", 3));
    }

    /**
     * Stellenzahl der LOS-Sequenz (2–5).
     */
    public static int getLosSequencePadding()
    {
        return clampSequencePadding(getTraceabilityInteger("charge.los.sequence.padding", 3));
    }

    /**
     * Maximale Sequenzzahl für die gewählte Stellenzahl (z. B. Padding 3 → 999).
     */
    public static int maxSequenceForPadding(int padding)
    {
        // Clamping keeps the loop to at most five steps, so the result cannot overflow an int:
        // padding 4 gives 10^4 − 1 = 9999, and padding 7 is clamped to 5, which gives 99999.
        int p = clampSequencePadding(padding);
        int max = 1;
        for (int i = 0; i < p; i++)
        {
            max *= 10;
        }
        return max - 1;
    }

    /**
     * Maximale Anzahl an Chargen pro Kette (Padding-abhängig, Standard 999 bei Padding 3).
     */
    public static int getChargeMaxPerDay()
    {
        // Derived from the padding alone; the charge.max.per.day key is not read, so padding 3
        // always gives 999.
        return maxSequenceForPadding(getChargeSequencePadding());
    }

    /**
     * Limit für Chargen innerhalb einer LOS-Kette.
     */
    public static int getLosMaxPerDay()
    {
        // Same derivation as the charge limit, using the LOS padding key.
        return maxSequenceForPadding(getLosSequencePadding());
    }

    /**
     * Keeps the sequence width between 2 and 5 digits inclusive for every caller above.
     */
    private static int clampSequencePadding(int padding)
    {
        if (padding < 2)
        {
            return 2;
        }
        if (padding > 5)
        {
            return 5;
        }
        return padding;
    }

    /**
     * Liefert die Performance-Einstellungen
     */
    public static int getCacheSize()
    {
        // Falls back to 1000 when the key is absent or not a whole number.
        return getTraceabilityInteger("traceability.cache.size", 1000);
    }

    public static int getBatchSize()
    {
        return getTraceabilityInteger("traceability.batch.size", 100);
    }

    /**
     * Liefert die Log-Einstellungen
     */
    public static String getLogLevel()
    {
        return getTraceabilityValue("traceability.log.level", "INFO");
    }

    public static int getLogRetentionDays()
    {
        // Falls back to 30 when the key is absent or not a whole number.
        return getTraceabilityInteger("traceability.log.retention.days", 30);
    }

    /**
     * Liefert die Debug- und Test-Einstellungen
     */
    public static boolean isDebugMode()
    {
        // Read through the shared-first lookup, even though pushSettingsTabKeysToShared never
        // writes this key.
        return getTraceabilityBoolean("traceability.debug.mode", false);
    }

    public static boolean isTestMode()
    {
        return getTraceabilityBoolean("traceability.test.mode", false);
    }

    /**
     * Stellt sicher, dass die lokale Konfiguration geladen ist
     */
    private static void ensureLoaded()
    {
        // Unlocked check; loadTraceabilityConfig checks again under the lock, so concurrent first
        // calls load only once.
        if (!isLoaded)
        {
            loadTraceabilityConfig();
        }
    }

    /**
     * Lädt die Konfiguration neu
     * Thread-sicher: Verwendet synchronized-Block
     */
    public static void reloadTraceabilityConfig()
    {
        // The lock covers only the reset; the load below runs after the lock is released, and the
        // second isLoaded check inside loadTraceabilityConfig keeps a thread that loads in between
        // from loading twice.
        synchronized (loadLock)
        {
            isLoaded = false;
            // Discards values set through setters but not yet saved; the shared config is not
            // touched.
            traceabilityProps.clear();
        }
        loadTraceabilityConfig();
    }

    /**
     * Gibt alle Schlüssel der Rückverfolgbarkeits-Konfiguration zurück
     */
    public static String[] getAllKeys()
    {
        ensureLoaded();
        // Lists only local keys; keys that exist only in the shared config are not included.
        return traceabilityProps.keySet().toArray(new String[0]);
    }

    /**
     * Gibt alle Eigenschaften als Properties-Objekt zurück
     */
    public static Properties getAllProperties()
    {
        ensureLoaded();
        // A copy, so callers can change it without affecting the store; values are the local ones,
        // not shared overrides.
        Properties copy = new Properties();
        copy.putAll(traceabilityProps);
        return copy;
    }

    /**
     * Liefert die verfügbaren Herkunftsart-Optionen
     */
    public static List<String> getHerkunftsartOptions()
    {
        ensureLoaded();
        String options = getTraceabilityValue("traceability.herkunftsart.options",
                "Eigenbetrieb,Zukauf,Lohnanlieferung,Sonstiges");
        // A stored value that is blank or only whitespace falls back to the four built-in options.
        if (options == null || options.trim().isEmpty())
        {
            // Fixed-size list; the parsed path below returns a modifiable ArrayList.
            return Arrays.asList("Eigenbetrieb", "Zukauf", "Lohnanlieferung", "Sonstiges");
        }
        List<String> result = new ArrayList<>();
        // Blank segments are dropped after trimming: " Zukauf, ,Eigenbetrieb" becomes [Zukauf,
        // Eigenbetrieb].
        String[] parts = options.split(",");
        for (String part : parts)
        {
            String trimmed = part.trim();
            if (!trimmed.isEmpty())
            {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Setzt die verfügbaren Herkunftsart-Optionen
     */
    public static void setHerkunftsartOptions(List<String> options)
    {
        ensureLoaded();
        // A null or empty list restores the four built-in options rather than storing an empty
        // value.
        if (options == null || options.isEmpty())
        {
            setTraceabilityValue("traceability.herkunftsart.options", "Eigenbetrieb,Zukauf,Lohnanlieferung,Sonstiges");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Entries are joined without trimming or escaping, so an entry that contains a comma reads
        // back as two options.
        for (int i = 0; i < options.size(); i++)
        {
            if (i > 0)
                sb.append(",");
            sb.append(options.get(i));
        }
        setTraceabilityValue("traceability.herkunftsart.options", sb.toString());
    }

    /**
     * Liefert die verfügbaren Produktionsmethode-Optionen
     */
    public static List<String> getProduktionsmethodeOptions()
    {
        ensureLoaded();
        String options = getTraceabilityValue("traceability.produktionsmethode.options",
                "Konventionell,BIO zertifiziert,IP Suisse,Demeter");
        // Same fallback as the Herkunftsart options, with the four built-in production methods.
        if (options == null || options.trim().isEmpty())
        {
            return Arrays.asList("Konventionell", "BIO zertifiziert", "IP Suisse", "Demeter");
        }
        List<String> result = new ArrayList<>();
        // Split and trimmed the same way as the Herkunftsart options; empty segments are dropped.
        String[] parts = options.split(",");
        for (String part : parts)
        {
            String trimmed = part.trim();
            if (!trimmed.isEmpty())
            {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Setzt die verfügbaren Produktionsmethode-Optionen
     */
    public static void setProduktionsmethodeOptions(List<String> options)
    {
        ensureLoaded();
        // A null or empty list restores the built-in methods instead of storing an empty string.
        if (options == null || options.isEmpty())
        {
            setTraceabilityValue("traceability.produktionsmethode.options", "Konventionell,BIO zertifiziert,IP Suisse,Demeter");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Joined with commas without escaping, matching the split in getProduktionsmethodeOptions.
        for (int i = 0; i < options.size(); i++)
        {
            if (i > 0)
                sb.append(",");
            sb.append(options.get(i));
        }
        setTraceabilityValue("traceability.produktionsmethode.options", sb.toString());
    }

    /**
     * Liefert die Saftausbeute (Rohsaft-zu-Frischfrucht-Faktor), Default 0.7.
     */
    public static double getJuiceYieldFactor()
    {
        try
        {
            // The config values may come from the shared config, so they can differ from the local
            // file.
            String configValue = getTraceabilityValue(KEY_JUICE_YIELD_FACTOR, String.valueOf(DEFAULT_JUICE_YIELD_FACTOR));
            // A decimal comma is accepted: "0,65" becomes 0.65. A null value makes trim throw, and
            // the catch below handles that.
            double f = Double.parseDouble(configValue.trim().replace(',', '.'));
            // Zero, negative and NaN values fall back to 0.7, so callers never divide by a
            // non-positive factor.
            return f > 0.0 ? f : DEFAULT_JUICE_YIELD_FACTOR;
        }
        catch (Exception e)
        {
            logger.logWarning("Juice-Yield-Faktor nicht lesbar, verwende " + DEFAULT_JUICE_YIELD_FACTOR + ": " + e.getMessage());
            return DEFAULT_JUICE_YIELD_FACTOR;
        }
    }

    /**
     * Berechnet Rohstoff-kg aus Saft-Litern.
     *
     * @param literSaft erzeugter Saft in Litern
     * @param juiceYieldFactor Saftausbeute, z.B. 0.7
     * @return Rohstoff in kg (Saft / Faktor), 0.0 bei ungültigen Eingaben
     */
    public static double rohstoffKgAusSaftLitern(double literSaft, double juiceYieldFactor)
    {
        // The negated comparisons also reject NaN, which fails every comparison; zero or negative
        // litres give 0.0.
        if (!(literSaft > 0.0) || !(juiceYieldFactor > 0.0))
        {
            return 0.0;
        }
        // For example, 70 l of juice with factor 0.7 gives 70 / 0.7 = 100 kg of raw fruit.
        return literSaft / juiceYieldFactor;
    }

    /** Convenience: Rohstoff-kg mit konfigurierter Saftausbeute. */
    public static double rohstoffKgAusSaftLitern(double literSaft)
    {
        // Reads the factor on every call, so a changed setting takes effect without a reload.
        return rohstoffKgAusSaftLitern(literSaft, getJuiceYieldFactor());
    }
}
