/*
 * Holds the connection setup shared by the MariaDB and MySQL providers, and subclasses supply only
 * the dialect, a log label and a pool name. initializeHikariCP reads the connection settings from
 * Config, rejects blank values and builds the URL through the dialect. It proves that URL with one
 * direct DriverManager connection, then hands URL and credentials to DBConnectionManager to create
 * and install the pool. The testConnection variants run the same probe and report a 'SUCCESS|' or
 * 'ERROR|' string instead of throwing.
 */
package core.db.relational;

import com.zaxxer.hikari.HikariConfig;

import core.Config;
import core.DBConnectionManager;
import core.db.DatabaseProvider;
import core.db.DatabaseType;
import core.db.SqlDialect;
import core.db.mariadb.MariaDbDatabaseProvider;
import core.db.mysql.MySqlDatabaseProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import util.LogManager;

/**
 * Gemeinsame HikariCP- und Verbindungstest-Logik für relationale Datenbanken (MariaDB, MySQL).
 */
public abstract class RelationalDatabaseProvider implements DatabaseProvider {

    private static final LogManager logger = LogManager.getInstance();

    protected abstract RelationalSqlDialect getRelationalDialect();

    protected abstract String getProviderLogLabel();

    protected abstract String getPoolName();

    @Override
    public SqlDialect getDialect() {
        return getRelationalDialect();
    }

    /**
     * Returns false after logging when a setting is missing or the probe fails, and otherwise
     * returns what installHikariPool returns. Runtime exceptions are logged and rethrown as they
     * are, and checked ones are wrapped in a RuntimeException.
     */
    @Override
    public boolean initializeHikariCP() {
        try {
            String label = getProviderLogLabel();
            logger.logInfo("Initialisiere HikariCP für " + label + "...");

            String host = Config.getDatabaseHost();
            int port = Config.getDatabasePort();
            String databaseName = Config.getDatabaseName();
            String user = Config.getDatabaseUser();
            String password = Config.getDatabasePassword();

            // The IllegalStateException only gives the log entry context and is never thrown; the
            // port is not checked.
            if (host == null || host.trim().isEmpty()) {
                logger.logError(label + " db.host ist nicht konfiguriert", new IllegalStateException("db.host fehlt"));
                return false;
            }
            if (databaseName == null || databaseName.trim().isEmpty()) {
                logger.logError(label + " db.name ist nicht konfiguriert", new IllegalStateException("db.name fehlt"));
                return false;
            }
            if (user == null || user.trim().isEmpty()) {
                logger.logError(label + " db.user ist nicht konfiguriert", new IllegalStateException("db.user fehlt"));
                return false;
            }
            if (password == null || password.trim().isEmpty()) {
                logger.logError(label + " db.password ist nicht konfiguriert", new IllegalStateException("db.password fehlt"));
                return false;
            }

            boolean sslEnabled = Config.isDatabaseSslEnabled();
            boolean verifyCert = Config.isDatabaseSslVerifyServerCertificate();
            RelationalSqlDialect dialect = getRelationalDialect();
            String jdbcUrl = dialect.buildJdbcUrl(host, port, databaseName, sslEnabled, verifyCert);

            // The probe opens and closes a real connection before any pool exists, so bad
            // credentials or SSL settings stop setup here.
            jdbcUrl = resolveWorkingJdbcUrl(jdbcUrl, user, password, host, port, databaseName, sslEnabled, verifyCert);
            if (jdbcUrl == null) {
                return false;
            }

            // Masking covers only a password= parameter inside the URL; the separately held
            // password is not written to the log.
            logger.logInfo(label + " HikariCP URL: " + sanitizeUrlForLog(jdbcUrl));
            logger.logInfo(label + " Benutzer: " + user);

            HikariConfig config = DBConnectionManager.createRelationalHikariConfig(
                    jdbcUrl, user, password, dialect.getDatabaseType(), getPoolName());
            return DBConnectionManager.installHikariPool(config, false);

        } catch (RuntimeException e) {
            logger.logError("Fehler bei der " + getProviderLogLabel() + " HikariCP-Konfiguration", e);
            throw e;
        } catch (Exception e) {
            logger.logError("Fehler bei der " + getProviderLogLabel() + " HikariCP-Konfiguration", e);
            throw new RuntimeException(getProviderLogLabel() + " HikariCP-Konfiguration fehlgeschlagen", e);
        }
    }

    /**
     * Uses Config's host, port and database name, but the migration-target user and password
     * instead of the db.user and db.password used by initializeHikariCP.
     */
    public String testConnection() {
        return testConnectionWithCredentials(
                Config.getDatabaseHost(),
                Config.getDatabasePort(),
                Config.getDatabaseName(),
                Config.getMariaDbMigrationTargetUser(),
                Config.getMariaDbMigrationTargetPassword());
    }

    public String testConnectionWithCredentials(String host, int port, String databaseName,
            String user, String password) {
        return testConnectionWithCredentials(host, port, databaseName, user, password,
                Config.isDatabaseSslEnabled(), Config.isDatabaseSslVerifyServerCertificate());
    }

    /**
     * A null database name is rejected, but a blank one is not. Loading the driver class first
     * gives a missing driver its own error message. A null from the probe, meaning a closed
     * connection, falls through to the generic failure message.
     */
    public String testConnectionWithCredentials(String host, int port, String databaseName,
            String user, String password, boolean sslEnabled, boolean verifyServerCertificate) {
        String label = getProviderLogLabel();
        if (host == null || user == null || password == null || databaseName == null
                || host.trim().isEmpty() || user.trim().isEmpty() || password.trim().isEmpty()) {
            return "ERROR|" + label + "-Konfiguration unvollständig (db.host, db.name, Ziel-Benutzer/Passwort)";
        }

        try {
            RelationalSqlDialect dialect = getRelationalDialect();
            Class.forName(dialect.getJdbcDriverClassName());
            String jdbcUrl = dialect.buildJdbcUrl(host, port, databaseName, sslEnabled, verifyServerCertificate);

            String connResult = tryJdbcConnection(jdbcUrl, user, password, host, port, databaseName);
            if (connResult != null) {
                return connResult;
            }
        } catch (ClassNotFoundException e) {
            return "ERROR|" + label + " JDBC-Treiber nicht gefunden";
        }

        return "ERROR|" + label + "-Verbindung fehlgeschlagen — Host, Port, Zugangsdaten, SSL und Firewall prüfen";
    }

    /** Prüft die konfigurierte URL — liefert sie bei erfolgreicher Verbindung zurück, sonst null */
    private String resolveWorkingJdbcUrl(String jdbcUrl, String user, String password, String host,
            int port, String databaseName, boolean sslEnabled, boolean verifyCert) {
        // Only a SUCCESS| result accepts the URL; an ERROR| result or null yields null, and the
        // URL is never changed or retried with or without SSL.
        String connResult = tryJdbcConnection(jdbcUrl, user, password, host, port, databaseName);
        if (connResult != null && connResult.startsWith("SUCCESS|")) {
            return jdbcUrl;
        }

        // Bei SSL-Fehlern kein automatischer Fallback ohne SSL.
        if (sslEnabled) {
            logger.logWarning(getProviderLogLabel() + ": SSL-Verbindung fehlgeschlagen — kein automatischer Versuch ohne SSL "
                    + "(verhindert mehrfache Fehlversuche am Server).");
        }
        return null;
    }

    /** Interner Verbindungstest — SUCCESS|... bei Erfolg, ERROR|... bei SQL-Fehler, null bei geschlossener Verbindung */
    private String tryJdbcConnection(String jdbcUrl, String user, String password, String host, int port, String databaseName) {
        // The connection is closed by try-with-resources right after the check, so it only proves
        // that a login works; host, port and name appear only in the success text.
        try {
            try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password)) {
                if (conn != null && !conn.isClosed()) {
                    return "SUCCESS|" + getProviderLogLabel() + "-Verbindung erfolgreich\nServer: "
                            + host + ":" + port + "/" + databaseName;
                }
            }
            // Reached only when the driver returned a null or already closed connection.
            return null;
        } catch (SQLException e) {
            logger.logWarning(getProviderLogLabel() + " Diagnose-Verbindung fehlgeschlagen: " + e.getMessage());
            return "ERROR|" + e.getMessage();
        }
    }

    /**
     * Replaces each password= value up to the next '&', e.g. ?user=a&password=x&ssl=1 becomes
     * ?user=a&password=***&ssl=1.
     */
    private static String sanitizeUrlForLog(String jdbcUrl) {
        if (jdbcUrl == null) {
            return "";
        }
        return jdbcUrl.replaceAll("password=[^&]*", "password=***");
    }

    /**
     * Any type other than MYSQL, including null, falls back to the MariaDB provider.
     */
    public static RelationalDatabaseProvider forType(DatabaseType type) {
        if (type == DatabaseType.MYSQL) {
            return MySqlDatabaseProvider.INSTANCE;
        }
        return MariaDbDatabaseProvider.INSTANCE;
    }
}
