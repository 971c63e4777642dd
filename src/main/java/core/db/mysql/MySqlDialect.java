package core.db.mysql;

import core.db.DatabaseType;
import core.db.relational.RelationalSqlDialect;

/**
 * SQL-Dialekt für MySQL.
 */
public final class MySqlDialect extends RelationalSqlDialect {

    public static final MySqlDialect INSTANCE = new MySqlDialect();

    private MySqlDialect() {
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.MYSQL;
    }

    @Override
    public String getJdbcProductName() {
        return "MySQL";
    }

    @Override
    public String getJdbcDriverClassName() {
        return "com.mysql.cj.jdbc.Driver";
    }

    @Override
    public String buildJdbcUrl(String host, int port, String databaseName, boolean sslEnabled,
            boolean verifyServerCertificate) {
        return "jdbc:mysql://" + host + ":" + port + "/" + databaseName + "?"
                + MySqlJdbcUrlHelper.buildStandardQueryParams(sslEnabled, verifyServerCertificate);
    }
}
