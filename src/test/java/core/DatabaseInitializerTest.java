/*
 * Checks the state that the first database initialisation leaves in a fresh test environment. The
 * database file exists under the base path, every expected table is present, repeated
 * initialisation calls still succeed, and the database password is held only in encrypted form in
 * the configuration file.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

class DatabaseInitializerTest {

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @Test
    void ersterStartLegtDatenbankMitAllenTabellenAn() {
        // Expects the test run to have started with no database file present.
        assertFalse(DatabasePathManager.databaseExistedBeforeInitialization());
        assertTrue(Files.isRegularFile(Path.of(DBPathHelper.getBasePath(), "database", "MainDatabase.mv.db")));
        // Both sides are upper-cased with Locale.ROOT, so differences in case do not fail the
        // check and the default locale cannot change the mapping (for example a Turkish dotted i).
        Set<String> tabellen = DBManager.getAllTableNames().stream()
                .map(t -> t.toUpperCase(Locale.ROOT)).collect(Collectors.toSet());
        for (String erwartet : DatabaseInitializer.getExpectedTableNames()) {
            assertTrue(tabellen.contains(erwartet.toUpperCase(Locale.ROOT)), "Tabelle fehlt: " + erwartet);
        }
    }

    @Test
    void weitererStartOeffnetBestehendeDatenbank() {
        // Both calls must return true on a database that already exists, so they can be repeated.
        assertTrue(DatabaseInitializer.initializeDatabaseIfNeeded());
        assertTrue(DatabaseInitializer.createTablesOnly());
    }

    @Test
    void datenbankPasswortLiegtNurVerschluesseltInDerKonfiguration() {
        String klartext = Config.getDatabasePassword();
        String gespeichert = TestDatenbank.gespeicherterWert(Path.of(Config.getConfigFilePath()), "db.password");
        // The password must be non-blank, differ from the stored entry, and be recovered by
        // decrypting that entry.
        assertTrue(klartext != null && !klartext.isBlank());
        assertNotEquals(klartext, gespeichert);
        assertEquals(klartext, PasswordEncryption.decryptPassword(gespeichert));
    }
}
