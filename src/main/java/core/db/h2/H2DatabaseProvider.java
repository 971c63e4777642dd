/*
 * Exposes H2 as a DatabaseProvider: reports the H2 type, hands out the H2Dialect singleton, and
 * delegates pool setup to DBConnectionManager's H2-specific initializer.
 */
package core.db.h2;

import core.DBConnectionManager;
import core.db.DatabaseProvider;
import core.db.DatabaseType;
import core.db.SqlDialect;

/**
 * H2-Database-Provider.
 */
public final class H2DatabaseProvider implements DatabaseProvider {

    public static final H2DatabaseProvider INSTANCE = new H2DatabaseProvider();

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    private H2DatabaseProvider() {
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.H2;
    }

    @Override
    public SqlDialect getDialect() {
        return H2Dialect.INSTANCE;
    }

    @Override
    public boolean initializeHikariCP() {
        return DBConnectionManager.initializeH2HikariCP();
    }
}
