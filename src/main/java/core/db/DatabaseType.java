/*
 * Lists the supported database engines with the lowercase text stored in configuration, and maps
 * stored text back to a constant.
 */
package core.db;

import java.util.Locale;

/**
 * Relationale Datenbank-Engine der Installation (Config-Schlüssel {@code db.type}).
 */
public enum DatabaseType {
    H2("h2"),
    MARIADB("mariadb"),
    MYSQL("mysql");

    private final String configValue;

    DatabaseType(String configValue) {
        this.configValue = configValue;
    }

    /** Wert, wie er in {@code db.type} gespeichert wird. */
    public String getConfigValue() {
        return configValue;
    }

    /** MariaDB oder MySQL (serverseitige Netzwerkdatenbank). */
    public boolean isServerDatabase() {
        // Every constant except H2 counts as a server database, including any constant added
        // later.
        return this != H2;
    }

    /** Liest {@code db.type}; unbekannte oder leere Werte gelten als H2 (nie null). */
    public static DatabaseType fromConfigValue(String value) {
        if (value != null) {
            // Matching ignores case and surrounding spaces, so " MariaDB " gives MARIADB.
            String v = value.trim().toLowerCase(Locale.ROOT);
            for (DatabaseType type : values()) {
                if (type.configValue.equals(v)) {
                    return type;
                }
            }
        }
        // null, empty and unknown values all fall back to H2.
        return H2;
    }
}
