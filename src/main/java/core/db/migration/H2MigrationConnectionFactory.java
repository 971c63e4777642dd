/*
 * Opens connections to the H2 source database for migration. When H2 is the configured database
 * type, it first tries a live pooled connection. Otherwise, or if the pool yields nothing usable,
 * it builds a dedicated JDBC connection from configuration. That connection uses encrypted TCP in
 * client mode, an encrypted file URL when a key exists, or else a plain TCP URL if a server
 * answers and a file URL if not.
 */
package core.db.migration;

import core.Config;
import core.DBManager;
import core.db.DatabaseType;
import core.db.h2.H2DatabaseEncryption;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import util.LogManager;

/**
 * Verbindungen zur H2-Quelldatenbank für die Migration.
 */
public final class H2MigrationConnectionFactory {

    private static final LogManager logger = LogManager.getInstance();

    private H2MigrationConnectionFactory() {
    }

    /**
     * @param ownedOut wird auf true gesetzt, wenn die Verbindung geschlossen werden muss
     */
    public static Connection openConnection(boolean[] ownedOut) throws SQLException {
        // The pool is consulted only when H2 is the configured type. For any other type, a
        // dedicated connection is opened every time.
        if (Config.getConfiguredDatabaseType() == DatabaseType.H2) {
            try {
                Connection pooled = DBManager.getConnection();
                if (pooled != null && !pooled.isClosed()) {
                    if (ownedOut != null && ownedOut.length > 0) {
                        ownedOut[0] = true;
                    }
                    return pooled;
                }
            } catch (Exception e) {
                logger.logDebug("H2-Pool nicht verfügbar, öffne dedizierte Verbindung: " + e.getMessage());
            }
        }
        // The ownership flag is set to true on the pooled path as well as here, so the flag is
        // true for every returned connection. A null or empty array is ignored.
        if (ownedOut != null && ownedOut.length > 0) {
            ownedOut[0] = true;
        }
        return openDedicatedConnection();
    }

    public static Connection openDedicatedConnection() throws SQLException {
        String dbPath = Config.getResolvedProductionDatabasePath();
        // A path that is null or only whitespace is rejected before any password or key lookup.
        if (dbPath == null || dbPath.trim().isEmpty()) {
            throw new SQLException("H2-Datenbankpfad ist nicht konfiguriert");
        }

        String password;
        // In shared-database mode, the shared password replaces the normal database password. The
        // user name is the same in both cases.
        if (Config.isSharedDatabaseEnabled()) {
            password = Config.getSharedDatabasePassword();
        } else {
            password = Config.getDatabasePassword();
        }
        String user = Config.getDatabaseUser();
        // Only null is rejected, so an empty password is passed on.
        if (password == null) {
            throw new SQLException("H2-Datenbankpasswort fehlt");
        }

        // Every occurrence of .mv.db is removed, so /data/main.mv.db becomes /data/main, which is
        // the base name that H2 URLs expect.
        String normalizedPath = dbPath.replace(".mv.db", "");
        String encryptionKey = H2DatabaseEncryption.loadH2EncryptionKey();
        String url;
        String connectionPassword;

        // Client mode is checked first, so it uses the configured H2 server even when an
        // encryption key is present. With a key, the key and the user password are combined into
        // the connection password.
        if (Config.isClientMode()) {
            String dbName = extractDatabaseName(normalizedPath);
            url = H2DatabaseEncryption.createEncryptedTcpUrl(
                    Config.getH2ServerHost(), Config.getH2ServerPort(), dbName, encryptionKey);
            connectionPassword = H2DatabaseEncryption.combinePassword(encryptionKey, password);
        } else if (encryptionKey != null) {
            url = H2DatabaseEncryption.createEncryptedH2Url(normalizedPath, false, encryptionKey);
            connectionPassword = H2DatabaseEncryption.combinePassword(encryptionKey, password);
        } else {
            url = buildLocalOrTcpUrl(normalizedPath);
            connectionPassword = password;
        }

        // Only a masked form of the URL is logged; credentials are also passed separately to
        // DriverManager.
        logger.logInfo("H2-Migration: Verbindung zu " + sanitizeUrl(url));
        return DriverManager.getConnection(url, user, connectionPassword);
    }

    /**
     * Probes the H2 server with a one-second connect timeout, using defaults of localhost and
     * 9092. If a server answers, a TCP URL that uses only the file name is returned. If the probe
     * fails, a file URL is returned: DB_CLOSE_ON_EXIT=FALSE when the file already exists, and
     * AUTO_SERVER=TRUE when it does not.
     */
    private static String buildLocalOrTcpUrl(String dbPath) {
        String serverHost = Config.getValue("h2.host", "localhost");
        int serverPort = Config.getIntValue("h2.port", 9092);
        File dbFile = new File(dbPath + ".mv.db");

        try {
            // The socket is used only to test reachability and is closed right away. Any
            // exception, including a timeout, selects the file URL.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(serverHost, serverPort), 1000);
            }
            String dbName = extractDatabaseName(dbPath);
            return String.format("jdbc:h2:tcp://%s:%s/%s;MODE=MySQL;LOCK_TIMEOUT=5000",
                    serverHost, serverPort, dbName);
        } catch (Exception e) {
            if (dbFile.exists()) {
                return String.format("jdbc:h2:file:%s;MODE=MySQL;LOCK_TIMEOUT=5000;DB_CLOSE_ON_EXIT=FALSE", dbPath);
            }
            return String.format("jdbc:h2:file:%s;MODE=MySQL;LOCK_TIMEOUT=5000;AUTO_SERVER=TRUE", dbPath);
        }
    }

    /**
     * Takes the part after the last forward or backward slash and drops a trailing .mv.db. For
     * example, C:\db\Main.mv.db becomes Main. A null or empty path, or one ending in a slash such
     * as dir/, yields MainDatabase.
     */
    private static String extractDatabaseName(String path) {
        if (path == null || path.isEmpty()) {
            return "MainDatabase";
        }
        String name = path;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        if (name.endsWith(".mv.db")) {
            name = name.substring(0, name.length() - 6);
        }
        return name.isEmpty() ? "MainDatabase" : name;
    }

    private static String sanitizeUrl(String url) {
        if (url == null) {
            return "";
        }
        // Masks each password= value up to the next & or ;, so ;password=abc;X is logged as
        // ;password=***;X.
        return url.replaceAll("password=[^&;]*", "password=***");
    }
}
