package core;

import core.db.DatabaseType;

/**
 * Datenbank-Betriebsmodus:
 * <ul>
 *   <li>{@link #LOCAL_H2}  – Einzelplatz, lokale H2-Datei.</li>
 *   <li>{@link #H2_SERVER} – Mehrplatz, H2-Server auf diesem PC.</li>
 *   <li>{@link #H2_CLIENT} – Mehrplatz, H2-Client (TCP).</li>
 *   <li>{@link #SERVER_DB} – Server-Datenbank.</li>
 * </ul>
 * Ableitung ausschließlich aus {@link Config}.
 */
public enum DbBetriebmodus {

    /** Einzelplatz: lokale H2-Datei (kein TCP). */
    LOCAL_H2,
    /** Mehrplatz: H2-Server auf diesem PC. */
    H2_SERVER,
    /** Mehrplatz: H2-Client. */
    H2_CLIENT,
    /** Server-Datenbank. */
    SERVER_DB;

    /** Modus aus {@link Config} ableiten. */
    public static DbBetriebmodus fromConfig() {
        // Order matters: a server database wins over client mode, and client mode wins over a
        // shared H2 database. LOCAL_H2 applies only when none of the three is set.
        if (Config.isServerDatabase()) return SERVER_DB;
        if (Config.isClientMode()) return H2_CLIENT;
        if (Config.isSharedDatabaseEnabled()) return H2_SERVER;
        return LOCAL_H2;
    }

    /**
     * Zentrale Abfrage des aktuellen Modus; entspricht {@link #fromConfig()}.
     */
    public static DbBetriebmodus current() {
        // Config is read again on every call, so the result follows config changes without
        // caching.
        return fromConfig();
    }

    /** Datenbank-Engine für diesen Modus (H2 außer bei Server-Datenbank). */
    public DatabaseType getEngine() {
        // Only SERVER_DB takes its engine from Config. Every other mode reports H2, whatever type
        // is configured.
        return this == SERVER_DB ? Config.getConfiguredDatabaseType() : DatabaseType.H2;
    }

    public boolean isServerDb() {
        return this == SERVER_DB;
    }

    /** H2 über TCP (Server oder Client). */
    public boolean isH2Tcp() {
        return this == H2_SERVER || this == H2_CLIENT;
    }

    public boolean isH2() {
        return this != SERVER_DB;
    }

    public boolean isMehrplatz() {
        return this == H2_SERVER || this == H2_CLIENT || this == SERVER_DB;
    }

    public boolean isH2Server() {
        return this == H2_SERVER;
    }

    public boolean isH2Client() {
        return this == H2_CLIENT;
    }

    public boolean isLocalH2() {
        return this == LOCAL_H2;
    }

    /** Lizenz 06 ist für H2-TCP (Server oder Client) erforderlich. */
    public boolean requiresLizenz06() {
        // These are the same modes as isH2Tcp(). LOCAL_H2 and SERVER_DB never require licence 06.
        return this == H2_SERVER || this == H2_CLIENT;
    }

    public String getDisplayLabel() {
        return switch (this) {
            case LOCAL_H2 -> "Einzelplatz (H2 lokal)";
            case H2_SERVER -> "Mehrplatz (H2-Server)";
            case H2_CLIENT -> "Mehrplatz (H2-Client)";
            // The SERVER_DB label is built at call time from Config, so it can differ between
            // calls.
            case SERVER_DB -> "Server-Datenbank (" + Config.getServerDatabaseKindLabel() + ")";
        };
    }
}
