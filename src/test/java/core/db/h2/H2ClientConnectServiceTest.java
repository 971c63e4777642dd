package core.db.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.Config;
import core.db.LocalModeSwitchService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

/**
 * Zweiter PC als Client des H2-Servers (D8/S7) und Übernahme der Server-Daten beim Wechsel auf
 * Einzelplatz (D6). Der „Server-PC“ ist eine verschlüsselte H2-Datei, die ein TCP-Server hier anbietet.
 */
class H2ClientConnectServiceTest {

    /**
     * Server-side file key; the test sends it in front of the user password, separated by a space,
     * which is how H2 takes the file and user passwords when CIPHER is set.
     */
    private static final String SERVER_KEY = "U2VydmVyU2NobHVlc3NlbDEyMzQ1Njc4OTA=";
    private static Server server;
    private static Path serverDir;

    @BeforeAll
    static void serverPcStarten() throws Exception {
        TestDatenbank.start();
        serverDir = Files.createTempDirectory(Path.of(System.getProperty("user.home")), "h2server");
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + serverDir + "/Betrieb;CIPHER=AES",
                "sa", SERVER_KEY + " srv-pw"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE Tabelle_Kunde (CustomerID BIGINT PRIMARY KEY, Name VARCHAR(80))");
            // The quotes inside a name check that the SCRIPT copy keeps them; with only ids 1000
            // and 1001 the own business is missing at the start.
            st.execute("INSERT INTO Tabelle_Kunde VALUES (1000, 'Brunner'), (1001, 'Meier \"Obstbau\"')");
        }
        // Port 0 picks a free port, which getPort reports; -ifExists lets clients open only
        // databases that already exist under the base directory.
        server = Server.createTcpServer("-tcpPort", "0", "-baseDir", serverDir.toString(), "-ifExists").start();
    }

    @AfterAll
    static void serverPcBeenden() {
        server.stop();
    }

    private static H2ClientConnectService.ConnectRequest anfrage() {
        H2ClientConnectService.ConnectRequest r = new H2ClientConnectService.ConnectRequest();
        r.host = "127.0.0.2"; // ein anderer PC: localhost und 127.0.0.1 gelten als Einzelplatz
        r.port = String.valueOf(server.getPort());
        r.databaseName = "Betrieb";
        r.user = "sa";
        r.password = "srv-pw";
        r.encryptionKey = SERVER_KEY;
        return r;
    }

    @Test
    void clientVerbindetSichErstWennDerServerEinenEigenbetriebHat() throws Exception {
        assertTrue(H2ClientConnectService.testConnection(anfrage()).isSuccess());
        H2ClientConnectService.Result ohne = H2ClientConnectService.verifyEigenbetriebPresent(anfrage());
        assertFalse(ohne.isSuccess());
        assertTrue(ohne.getMessage().contains("kein Eigenbetrieb"));
        // Saving runs the same checks first, so it must fail while id 1 is missing.
        assertFalse(H2ClientConnectService.persistClientConnection(anfrage(), false).isSuccess());

        try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.2:" + server.getPort()
                + "/Betrieb;CIPHER=AES", "sa", SERVER_KEY + " srv-pw"); Statement st = c.createStatement()) {
            // Adds id 1 through a direct TCP connection, after which the check succeeds.
            st.execute("INSERT INTO Tabelle_Kunde VALUES (1, 'Eigenbetrieb')");
        }
        assertTrue(H2ClientConnectService.verifyEigenbetriebPresent(anfrage()).isSuccess());

        // The snapshot taken before saving is restored in finally, so client mode is switched off
        // again even if an assertion fails.
        Map<String, String> vorher = LocalModeSwitchService.snapshotRelevantConfig();
        try {
            H2ClientConnectService.Result r = H2ClientConnectService.persistClientConnection(anfrage(), false);
            assertTrue(r.isSuccess(), r.getMessage());
            assertTrue(Config.isClientMode());
            assertEquals(String.valueOf(server.getPort()), Config.get("h2.port", ""));
            assertEquals("Betrieb", Config.get("db.shared.path", ""));
            assertEquals(SERVER_KEY, Config.get("h2.encryption.key", ""));
        } finally {
            LocalModeSwitchService.rollbackConfig(vorher);
        }
        assertFalse(Config.isClientMode());
    }

    @Test
    void fehlerWerdenVerstaendlichGemeldet() {
        H2ClientConnectService.ConnectRequest ohneHost = anfrage();
        ohneHost.host = " ";
        // A blank host is rejected by validation before any connection is tried.
        assertEquals("Bitte die Server-IP angeben.", H2ClientConnectService.testConnection(ohneHost).getMessage());

        H2ClientConnectService.ConnectRequest falscherKey = anfrage();
        falscherKey.encryptionKey = "RmFsc2NoZXJTY2hsdWVzc2VsMTIzNDU2Nzg5MA==";
        H2ClientConnectService.Result r = H2ClientConnectService.testConnection(falscherKey);
        assertFalse(r.isSuccess());
        // A wrong key must produce the message that names the encryption key rather than the raw
        // H2 text.
        assertTrue(r.getMessage().contains("Verschlüsselungs-Key"), r.getMessage());

        H2ClientConnectService.ConnectRequest aus = anfrage();
        // Nothing listens on port 1, so the connection fails and the message says the server is
        // not reachable.
        aus.port = "1";
        assertTrue(H2ClientConnectService.testConnection(aus).getMessage().contains("nicht erreichbar"));
    }

    /** Die lokale Kopie muss sich so öffnen lassen wie beim Programmstart: mit CIPHER, dem lokalen Schlüssel und dem lokalen db.user. */
    @Test
    void serverDatenWerdenVerschluesseltMitDemLokalenSchluesselUebernommen() throws Exception {
        Path lokal = Files.createTempDirectory(Path.of(System.getProperty("user.home")), "uebernahme");
        // A file already at the target path must be moved aside under the "_vor_Uebernahme_" name
        // before the copy is written.
        Files.writeString(lokal.resolve("MainDatabase.mv.db"), "alte Datei");
        String base = lokal.resolve("MainDatabase").toString();

        H2ClientConnectService.Result r = H2ClientConnectService.scriptRemoteToLocalFile(anfrage(), base);
        assertTrue(r.isSuccess(), r.getMessage());
        try (var aside = Files.list(lokal)) {
            assertTrue(aside.anyMatch(p -> p.getFileName().toString().startsWith("MainDatabase_vor_Uebernahme_")));
        }

        String key = H2DatabaseEncryption.loadH2EncryptionKey();
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + base + ";CIPHER=AES;IFEXISTS=TRUE",
                Config.getDatabaseUser(), H2DatabaseEncryption.combinePassword(key, Config.getDatabasePassword()));
                ResultSet rs = c.createStatement().executeQuery(
                        "SELECT Name FROM Tabelle_Kunde WHERE CustomerID = 1001")) {
            assertTrue(rs.next());
            assertEquals("Meier \"Obstbau\"", rs.getString(1));
            // SHUTDOWN closes the database file, so the next open below starts afresh instead of
            // reusing this open database.
            c.createStatement().execute("SHUTDOWN");
        }
        // Opening the copy without CIPHER must fail, which shows the copy was written encrypted.
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:h2:" + base + ";IFEXISTS=TRUE",
                Config.getDatabaseUser(), Config.getDatabasePassword()).close());
    }
}
