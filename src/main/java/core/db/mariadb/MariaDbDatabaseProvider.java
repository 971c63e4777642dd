/*
 * Supplies the MariaDB settings to the shared relational provider logic as a single instance: the
 * database type, the MariaDB dialect, a log label and a connection pool name.
 */
package core.db.mariadb;

import core.db.DatabaseType;
import core.db.relational.RelationalDatabaseProvider;
import core.db.relational.RelationalSqlDialect;

public final class MariaDbDatabaseProvider extends RelationalDatabaseProvider {

    /**
     * The constructor is private, so this field is the only instance of the provider.
     */
    public static final MariaDbDatabaseProvider INSTANCE = new MariaDbDatabaseProvider();

    private MariaDbDatabaseProvider() {
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.MARIADB;
    }

    @Override
    protected RelationalSqlDialect getRelationalDialect() {
        return MariaDbDialect.INSTANCE;
    }

    @Override
    protected String getProviderLogLabel() {
        return "MariaDB";
    }

    @Override
    protected String getPoolName() {
        return "Cidaris-MariaDB-Pool";
    }
}
