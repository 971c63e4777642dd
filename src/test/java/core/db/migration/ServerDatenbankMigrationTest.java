/*
 * Moves the test H2 database to a real MariaDB server and back. The four tests share static state
 * and run in @Order sequence. Setup skips the whole class unless the environment provides the
 * server address and credentials; it then snapshots the H2 config and points db.host, db.port and
 * db.name at the server. Test 1 migrates, test 2 switches the running program to MariaDB and
 * checks dump and restore, test 3 starts fresh locally and cancels, and test 4 migrates back into
 * a new H2 file. The flag aufMariaDb records the switch: tests 3 and 4 skip without it, and
 * teardown reconnects only when it is set.
 */
package core.db.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import core.Config;
import core.DBConnectionManager;
import core.DBManager;
import core.DBPathHelper;
import core.db.DataSourceFactory;
import core.db.DatabaseType;
import core.db.LocalModeSwitchService;
import core.db.backup.BackupSettings;
import core.db.backup.ServerDbDumpBackupStrategy;
import core.db.h2.H2DatabaseEncryption;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import testsupport.TestDatenbank;

/**
 * Umzug H2 → MariaDB (D13), SQL-Dump sichern und wiederherstellen auf MariaDB (C12/C14/C16),
 * Rückmigration MariaDB → H2 (D16) und lokal neu beginnen (D17). Braucht eine MariaDB (.ci/run):
 * CIDARIS_TEST_MARIADB=host:port/db, CIDARIS_TEST_MARIADB_USER, CIDARIS_TEST_MARIADB_PASSWORD; die
 * Dump-Programme über MARIADB_HOME.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerDatenbankMigrationTest {

    /**
     * Expected as host:port/db. It is split apart in start() and used unchanged in the JDBC URL.
     */
    private static final String ZIEL = System.getenv("CIDARIS_TEST_MARIADB");
    private static final String BENUTZER = System.getenv("CIDARIS_TEST_MARIADB_USER");
    private static final String PASSWORT = System.getenv("CIDARIS_TEST_MARIADB_PASSWORD");
    /**
     * The H2 config as it was before any change here. It stays null when setup was skipped, and
     * teardown checks for that.
     */
    private static Map<String, String> h2Einstellungen;
    /**
     * Set once test 2 has switched the live connection to MariaDB. Later tests require it, and
     * teardown uses it to decide whether to reconnect.
     */
    private static boolean aufMariaDb;

    @BeforeAll
    static void start() {
        assumeTrue(ZIEL != null && BENUTZER != null && PASSWORT != null, "keine Test-MariaDB (CIDARIS_TEST_MARIADB)");
        TestDatenbank.start();
        Config.setValue("backup.auto.enabled", "false");
        h2Einstellungen = LocalModeSwitchService.snapshotRelevantConfig();
        // Wie nach der Erstinstallation (Voraussetzung des Umzugs-Assistenten)
        Config.setValue("app.setup.completed", "true");
        // Splitting on ':' or '/' turns "host:3306/db" into three parts; an address without port
        // or database leaves the array too short for these indexes.
        String[] hostPortDb = ZIEL.split("[:/]");
        Config.setValue("db.host", hostPortDb[0]);
        Config.setValue("db.port", hostPortDb[1]);
        Config.setValue("db.name", hostPortDb[2]);
        Config.setValue("db.ssl.enabled", "false");
    }

    @AfterAll
    static void zurueckAufH2() {
        if (h2Einstellungen == null) {
            return;
        }
        // The H2 config is restored first, so the reconnect below opens the local database again.
        LocalModeSwitchService.rollbackConfig(h2Einstellungen);
        if (aufMariaDb) {
            neuVerbinden();
        }
    }

    /** Wie ein Programmstart mit der aktuellen Konfiguration. */
    private static void neuVerbinden() {
        // Closes pooled connections and resets the provider cache before DBManager.initialize()
        // builds connections from the current config, then invalidates caches that were filled
        // from the previous database.
        DBConnectionManager.closeAllConnections();
        DataSourceFactory.resetProviderCache();
        DBManager.initialize();
        core.DBCacheManager.invalidateAllCaches();
    }

    private static Connection mariaDb() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://" + ZIEL, BENUTZER, PASSWORT);
    }

    /**
     * Counts rows in Tabelle_Kunde. Every test uses this count to show that the data arrived
     * complete.
     */
    private static long kunden(Connection c) throws SQLException {
        try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM Tabelle_Kunde")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    @Order(1)
    void umzugVonH2AufMariaDbUebernimmtAlleZeilen() throws Exception {
        // Target type and credentials are set before runFullMigration runs.
        Config.setMigrationTargetDatabaseType(DatabaseType.MARIADB);
        Config.setMariaDbMigrationTargetCredentials(BENUTZER, PASSWORT);
        MigrationResult r = H2ToMariaDbMigrationService.runFullMigration(null);
        assertTrue(r.isSuccess(), r.getMessage());
        long h2;
        // The program still runs on H2 at this point, so DBManager supplies the source count.
        try (Connection c = DBManager.getConnection()) {
            h2 = kunden(c);
        }
        try (Connection c = mariaDb()) {
            assertEquals(h2, kunden(c));
        }
    }

    @Test
    @Order(2)
    void sqlDumpStelltDenStandVorDerSicherungWiederHer() throws Exception {
        // Das Programm läuft jetzt auf der Server-Datenbank (wie nach „Zielserver aktivieren“)
        Config.setValue("db.type", "mariadb");
        Config.setValue("db.user", BENUTZER);
        Config.setValue("db.password", PASSWORT);
        // Set before reconnecting, so teardown restores H2 even if the reconnect or a later step
        // fails.
        aufMariaDb = true;
        neuVerbinden();
        BackupSettings.setSqlDumpEnabled(true);
        // The dump is taken before the extra row is inserted, so restoring it must bring the count
        // back to the earlier value.
        Path dump = ServerDbDumpBackupStrategy.dumpTo(
                Files.createTempDirectory(Path.of(System.getProperty("user.home")), "dump"), "manual");
        long vorher;
        try (Connection c = DBManager.getConnection()) {
            vorher = kunden(c);
            // CustomerID 9300 is a row that exists only after the dump.
            c.createStatement().executeUpdate("INSERT INTO Tabelle_Kunde (CustomerID, IstOrganisation, Name, Status)"
                    + " VALUES (9300, 0, 'Nach-dem-Dump', 1)");
            assertEquals(vorher + 1, kunden(c));
        }
        ServerDbDumpBackupStrategy.restoreFrom(dump);
        // Counted over a separate direct connection, so the result does not depend on the
        // program's pool or caches.
        try (Connection c = mariaDb()) {
            assertEquals(vorher, kunden(c));
        }
    }

    @Test
    @Order(3)
    void neuBeginnenLokalMitDenGesichertenH2ZugangsdatenUndAbbrechen() throws Exception {
        // Skipped when test 2 did not switch to MariaDB.
        assumeTrue(aufMariaDb, "läuft nach dem SQL-Dump-Test auf MariaDB");
        // Wie nach „Mit bestehender Server-Datenbank verbinden“: H2-Zugangsdaten gesichert, Migration nicht validiert
        MigrationH2CredentialPreserver.capturePreservingOnly(h2Einstellungen.get("db.user"), h2Einstellungen.get("db.password"));
        MariaDbMigrationState.clearValidationState();
        // The local H2 file must be shut down before it can be renamed. Renaming it frees the
        // default path, so the fresh start creates a new file.
        lokaleH2Schliessen();
        Path lokal = Path.of(DBPathHelper.getDefaultDatabasePath() + ".mv.db");
        // Renamed to TestDatenbank.mv.db in the same folder and moved back at the end.
        Path testDb = Files.move(lokal, lokal.resolveSibling("TestDatenbank.mv.db"));

        LocalModeSwitchService.Result r = LocalModeSwitchService.prepareSwitchToLocal(LocalModeSwitchService.PathChoice.FRESH);
        assertTrue(r.isSuccess(), r.getMessage());
        DBManager.initialize(); // wie der Eigenbetrieb-Dialog vor dem Speichern
        try (Connection c = DBManager.getConnection()) {
            // Between prepare and finalize, the program already runs on H2.
            assertTrue(c.getMetaData().getURL().startsWith("jdbc:h2:"));
        }
        // Passing false must restore the MariaDB connection, as the next check shows.
        LocalModeSwitchService.finalizeFreshAfterEigenbetrieb(false); // „Abbrechen“
        try (Connection c = DBManager.getConnection()) {
            assertTrue(c.getMetaData().getURL().startsWith("jdbc:mariadb:"));
        }
        lokaleH2Schliessen(); // die neue Datei gehört dem gesicherten H2-Benutzer
        // REPLACE_EXISTING overwrites the new file left at the default path with the original test
        // database.
        Files.move(testDb, lokal, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Die lokale H2-Datei bleibt nach dem Pool offen (DB_CLOSE_DELAY=-1): mit den H2-Zugangsdaten schliessen. */
    private static void lokaleH2Schliessen() throws SQLException {
        // Uses the snapshot's H2 user and password, because after test 2 the current config holds
        // the MariaDB ones.
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:" + DBPathHelper.getDefaultDatabasePath() + ";CIPHER=AES",
                h2Einstellungen.get("db.user"), H2DatabaseEncryption.combinePassword(
                        H2DatabaseEncryption.loadH2EncryptionKey(), h2Einstellungen.get("db.password")))) {
            h2.createStatement().execute("SHUTDOWN");
        }
    }

    @Test
    @Order(4)
    void rueckmigrationVonMariaDbInEineNeueH2Datei() throws Exception {
        assumeTrue(aufMariaDb, "läuft nach dem SQL-Dump-Test auf MariaDB");
        // The target base path ends in "Main" without a suffix; ".mv.db" is appended when it is
        // written to db.path.
        Path ziel = Files.createTempDirectory(Path.of(System.getProperty("user.home")), "rueck").resolve("Main");
        String key = H2DatabaseEncryption.loadH2EncryptionKey();
        // Die H2-Datei von vor dem Umzug: ihre Zugangsdaten sind nach der Umschaltung nicht mehr bekannt
        DriverManager.getConnection("jdbc:h2:" + ziel + ";CIPHER=AES", "frueher",
                H2DatabaseEncryption.combinePassword(key, "frueheres-Passwort")).close();
        Config.setValue("db.path", ziel + ".mv.db");
        MigrationResult r = MariaDbToH2MigrationService.runFullMigration(null);
        assertTrue(r.isSuccess(), r.getMessage());
        // The export directory must contain the file named by BACKUP_H2_TARGET.
        assertTrue(Files.exists(r.getExportDirectory().resolve(MigrationExportManifest.BACKUP_H2_TARGET)));

        // The new file must open with the user and password from the current config, and its row
        // count must match MariaDB.
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:" + ziel + ";CIPHER=AES;IFEXISTS=TRUE",
                Config.getDatabaseUser(), H2DatabaseEncryption.combinePassword(key, Config.getDatabasePassword()));
                Connection maria = mariaDb()) {
            assertEquals(kunden(maria), kunden(h2));
            h2.createStatement().execute("SHUTDOWN");
        }
    }
}
