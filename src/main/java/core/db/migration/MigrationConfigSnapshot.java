/*
 * Captures a fixed list of database and migration config keys into an immutable map and writes
 * them all back on restore, saving once at the end.
 */
package core.db.migration;

import core.Config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sichert und stellt relevante {@link Config}-Werte während der Migration wieder her.
 */
public final class MigrationConfigSnapshot {
    /**
     * Restore writes every key in this list. A key that had no value at capture time comes back as
     * an empty string rather than being left unset.
     */
    private static final String[] SNAPSHOT_KEYS = {
            "db.type",
            "db.user",
            "db.password",
            "db.shared.password",
            "db.host",
            "db.port",
            "db.name",
            "db.ssl.enabled",
            "db.ssl.verifyServerCertificate",
            "migration.mariadb.target.user",
            "migration.mariadb.target.password",
            "migration.mariadb.last_export_path",
            "migration.mariadb.validated_at",
            "migration.mariadb.validation_ok",
    };

    private final Map<String, String> values;

    private MigrationConfigSnapshot(Map<String, String> values) {
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so restore
        // writes the keys in no fixed order.
        this.values = Map.copyOf(values);
    }

    public static MigrationConfigSnapshot capture() {
        Map<String, String> captured = new LinkedHashMap<>();
        for (String key : SNAPSHOT_KEYS) {
            captured.put(key, readConfigValue(key));
        }
        return new MigrationConfigSnapshot(captured);
    }

    private static String readConfigValue(String key) {
        // The three password keys are read through getValue, and a missing value is stored as an
        // empty string.
        if ("db.password".equals(key) || "db.shared.password".equals(key)
                || "migration.mariadb.target.password".equals(key)) {
            String value = Config.getValue(key);
            return value != null ? value : "";
        }
        return Config.get(key, "");
    }

    public void restore() {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Config.setValue(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
        }
        // Persists the whole config once, after all the values have been set back.
        Config.saveProperties();
    }
}
