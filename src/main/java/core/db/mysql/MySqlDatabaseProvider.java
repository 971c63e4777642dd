/*
 * Binds the shared relational provider logic to MySQL by supplying the MySQL database type and
 * dialect, plus the label and pool name that RelationalDatabaseProvider uses in logs and for the
 * HikariCP pool.
 */
package core.db.mysql;

import core.db.DatabaseType;
import core.db.relational.RelationalDatabaseProvider;
import core.db.relational.RelationalSqlDialect;

/**
 * Datenbank-Provider für MySQL.
 */
public final class MySqlDatabaseProvider extends RelationalDatabaseProvider {

    /**
     * Sole instance because the constructor is private, and forType returns it for
     * DatabaseType.MYSQL.
     */
    public static final MySqlDatabaseProvider INSTANCE = new MySqlDatabaseProvider();

    private MySqlDatabaseProvider() {
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.MYSQL;
    }

    @Override
    protected RelationalSqlDialect getRelationalDialect() {
        return MySqlDialect.INSTANCE;
    }

    @Override
    protected String getProviderLogLabel() {
        return "MySQL";
    }

    @Override
    protected String getPoolName() {
        return "Cidaris-MySQL-Pool";
    }
}
