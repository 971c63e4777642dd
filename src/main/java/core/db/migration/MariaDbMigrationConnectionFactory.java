/*
 * Opens JDBC connections to the migration target server and checks that its connection settings
 * are filled in. openConnection resolves the target type and rejects anything that is not a server
 * database. It then validates host, database name, user and password, loads the dialect's driver
 * class and builds the URL from the dialect plus the SSL flags. The validate methods run the same
 * settings check without connecting, so callers can report missing settings before any network
 * attempt.
 */
package core.db.migration;

import core.Config;
import core.db.DatabaseDialects;
import core.db.DatabaseType;
import core.db.relational.RelationalSqlDialect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import util.LogManager;

/**
 * Verbindung zur MariaDB-Zieldatenbank (Migration).
 */
public final class MariaDbMigrationConnectionFactory {

    private static final LogManager logger = LogManager.getInstance();

    private MariaDbMigrationConnectionFactory() {
    }

    /**
     * Reads the target type from the migration settings; the overload repeats the server-type
     * check, so this first check only adds the type name to the error message.
     */
    public static Connection openConnection() throws SQLException {
        DatabaseType targetType = Config.getMigrationTargetDatabaseType();
        if (!targetType.isServerDatabase()) {
            throw new SQLException("Migration-Zieltyp ist kein Server-Datenbanktyp: " + targetType);
        }
        return openConnection(targetType);
    }

    public static Connection openConnection(DatabaseType targetType) throws SQLException {
        if (targetType == null || !targetType.isServerDatabase()) {
            throw new SQLException("Migration erfordert MariaDB oder MySQL als Ziel");
        }
        // Host, port and database name come from the general database settings, while user and
        // password come from the separate migration-target settings; the port is not validated.
        String host = Config.getDatabaseHost();
        int port = Config.getDatabasePort();
        String dbName = Config.getDatabaseName();
        String user = Config.getMariaDbMigrationTargetUser();
        String password = Config.getMariaDbMigrationTargetPassword();

        validateConfig(host, dbName, user, password);

        RelationalSqlDialect serverDialect = DatabaseDialects.relationalForType(targetType);
        try {
            // Loading the driver class by name makes it available to DriverManager; a missing
            // driver is rethrown as SQLException so callers handle a single exception type.
            Class.forName(serverDialect.getJdbcDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new SQLException(serverDialect.getJdbcProductName() + " JDBC-Treiber nicht gefunden", e);
        }

        String jdbcUrl = serverDialect.buildJdbcUrl(host, port, dbName,
            Config.isDatabaseSslEnabled(), Config.isDatabaseSslVerifyServerCertificate());
        return DriverManager.getConnection(jdbcUrl, user, password);
    }

    public static void validateMariaDbTargetConfig() throws SQLException {
        validateServerTargetConfig();
    }

    public static void validateServerTargetConfig() throws SQLException {
        validateConfig(
            Config.getDatabaseHost(),
            Config.getDatabaseName(),
            Config.getMariaDbMigrationTargetUser(),
            Config.getMariaDbMigrationTargetPassword());
    }

    /**
     * Checks run in the order host, database name, user, password, and the first missing value
     * throws; null and whitespace-only values both count as missing.
     */
    private static void validateConfig(String host, String dbName, String user, String password)
            throws SQLException {
        if (host == null || host.isBlank()) {
            throw new SQLException("Host des Zielservers ist nicht konfiguriert.");
        }
        if (dbName == null || dbName.isBlank()) {
            throw new SQLException("Name der Zieldatenbank ist nicht konfiguriert.");
        }
        if (user == null || user.isBlank()) {
            throw new SQLException("Benutzer des Zielservers ist nicht konfiguriert.");
        }
        if (password == null || password.isBlank()) {
            throw new SQLException("Passwort des Zielservers ist nicht konfiguriert.");
        }
    }
}
