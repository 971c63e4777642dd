package core.db;

import core.Config;
import core.db.h2.H2Dialect;
import core.db.mariadb.MariaDbDialect;
import core.db.mysql.MySqlDialect;
import core.db.relational.RelationalSqlDialect;

/**
 * Registry für den aktiven SQL-Dialekt (konfigurierbare Datenbank-Engine).
 */
public final class DatabaseDialects {

    private static volatile SqlDialect current;

    /** Thread-gebundener Dialekt, hat Vorrang vor dem global konfigurierten. */
    private static final ThreadLocal<SqlDialect> threadOverride = new ThreadLocal<>();

    private DatabaseDialects() {
    }

    public static SqlDialect current() {
        // An override set by runWithDialect wins over the global dialect, which is resolved lazily
        // once and then cached.
        SqlDialect override = threadOverride.get();
        if (override != null) {
            return override;
        }
        SqlDialect d = current;
        if (d == null) {
            synchronized (DatabaseDialects.class) {
                d = current;
                if (d == null) {
                    d = forType(Config.getConfiguredDatabaseType());
                    current = d;
                }
            }
        }
        return d;
    }

    /**
     * Führt eine Aktion mit explizitem Dialekt im aktuellen Thread aus.
     */
    public static void runWithDialect(SqlDialect dialect, Runnable action) {
        SqlDialect previous = threadOverride.get();
        threadOverride.set(dialect);
        try {
            action.run();
        } finally {
            // Restored in finally so a pooled thread does not keep the override after the action,
            // even when it throws. A null dialect means the global one is used.
            if (previous == null) {
                threadOverride.remove();
            } else {
                threadOverride.set(previous);
            }
        }
    }

    public static SqlDialect forType(DatabaseType type) {
        if (type == DatabaseType.MARIADB) {
            return MariaDbDialect.INSTANCE;
        }
        if (type == DatabaseType.MYSQL) {
            return MySqlDialect.INSTANCE;
        }
        // Any other type, including null, maps to H2Dialect.
        return H2Dialect.INSTANCE;
    }

    /** Relationaler Dialekt zum Typ; ohne solchen eine IllegalArgumentException. */
    public static RelationalSqlDialect relationalForType(DatabaseType type) {
        SqlDialect d = forType(type);
        if (d instanceof RelationalSqlDialect rd) {
            return rd;
        }
        throw new IllegalArgumentException("Kein relationaler Dialekt für " + type);
    }

    public static void resetCache() {
        // Clears only the global cache; overrides already set on threads stay until their action
        // ends.
        current = null;
    }
}
