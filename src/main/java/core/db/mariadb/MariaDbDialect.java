/*
 * Describes MariaDB for the relational layer: the database type, the JDBC product name, the driver
 * class and how a connection URL is built from host, port, database name and TLS flags.
 */
package core.db.mariadb;

import core.db.DatabaseType;
import core.db.relational.RelationalSqlDialect;

public final class MariaDbDialect extends RelationalSqlDialect {

    public static final MariaDbDialect INSTANCE = new MariaDbDialect();

    private MariaDbDialect() {
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.MARIADB;
    }

    @Override
    public String getJdbcProductName() {
        return "MariaDB";
    }

    @Override
    public String getJdbcDriverClassName() {
        return "org.mariadb.jdbc.Driver";
    }

    @Override
    public String buildJdbcUrl(String host, int port, String databaseName, boolean sslEnabled,
            boolean verifyServerCertificate) {
        StringBuilder url = new StringBuilder("jdbc:mariadb://")
                .append(host)
                .append(":")
                .append(port)
                .append("/")
                .append(databaseName);

        url.append("?ssl=").append(sslEnabled);
        // Zertifikat nur dann blind vertrauen, wenn keine Prüfung verlangt ist
        url.append("&sslMode=").append(sslEnabled ? (verifyServerCertificate ? "verify-ca" : "trust") : "disable");
        // With SSL off, the verifyServerCertificate parameter is left out, and sslMode=disable
        // alone describes the connection.
        if (sslEnabled) {
            url.append("&verifyServerCertificate=").append(verifyServerCertificate);
        }
        // Both timeouts are in milliseconds, so connecting may take up to 10 seconds and a single
        // socket read up to 30 seconds.
        url.append("&connectTimeout=10000");
        url.append("&socketTimeout=30000");
        return url.toString();
    }
}
