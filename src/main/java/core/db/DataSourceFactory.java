/*
 * Picks one DatabaseProvider for the configured database type and caches it for all callers.
 * currentProvider creates it lazily from the configuration, and initializeHikariCP hands pool
 * setup to it. resetProviderCache drops the cached provider and the dialect cache together, so the
 * next call reads the configuration again.
 */
package core.db;

import core.Config;
import core.db.h2.H2DatabaseProvider;
import core.db.mariadb.MariaDbDatabaseProvider;
import core.db.mysql.MySqlDatabaseProvider;

/**
 * Erzeugt den passenden {@link DatabaseProvider} (inkl. HikariCP-Initialisierung).
 */
public final class DataSourceFactory {

    private static volatile DatabaseProvider activeProvider;

    private DataSourceFactory() {
    }

    /**
     * The volatile read plus a second check under the lock lets only one thread create the
     * provider.
     */
    public static DatabaseProvider currentProvider() {
        DatabaseProvider provider = activeProvider;
        if (provider == null) {
            synchronized (DataSourceFactory.class) {
                provider = activeProvider;
                if (provider == null) {
                    provider = createProvider(Config.getConfiguredDatabaseType());
                    activeProvider = provider;
                }
            }
        }
        return provider;
    }

    public static boolean initializeHikariCP() {
        return currentProvider().initializeHikariCP();
    }

    /** Leert den Provider-Cache und den Dialekt-Cache. */
    public static void resetProviderCache() {
        synchronized (DataSourceFactory.class) {
            activeProvider = null;
        }
        DatabaseDialects.resetCache();
    }

    /**
     * MARIADB and MYSQL get their own providers; every other value, null included, falls back to
     * H2.
     */
    private static DatabaseProvider createProvider(DatabaseType type) {
        if (type == DatabaseType.MARIADB) {
            return MariaDbDatabaseProvider.INSTANCE;
        }
        if (type == DatabaseType.MYSQL) {
            return MySqlDatabaseProvider.INSTANCE;
        }
        return H2DatabaseProvider.INSTANCE;
    }
}
