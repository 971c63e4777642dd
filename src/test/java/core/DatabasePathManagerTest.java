/*
 * Turns on network mode with an empty network path and checks that DatabasePathManager.initialize
 * uses the configured local db.path instead. The finally block turns network mode off and restores
 * both the configured path and the manager's current path, so later tests keep using the original
 * database.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

/** Datenbankpfad beim Start: ein unvollständig eingerichtetes Netzlaufwerk fällt auf den lokalen Pfad zurück. */
class DatabasePathManagerTest {

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @Test
    void netzlaufwerkOhnePfadVerwendetDieLokaleDatenbank() {
        String bisher = Config.getDatabasePath();
        // Noch nicht angelegte Datei, damit der Stand „Datenbank existierte vor dem Start“ der ersten Initialisierung bleibt
        String lokal = Path.of(System.getProperty("user.home"), "Cidaris", "database", "Zweitplatz.mv.db").toString();
        Config.setValue("db.network.enabled", "true");
        // It is the empty path that makes the setup incomplete; the enabled flag alone does not
        // bring network mode into effect.
        Config.setValue("db.network.path", "");
        Config.setValue("db.path", lokal);
        try {
            DatabasePathManager.initialize();
            assertTrue(DatabasePathManager.isLocalMode());
            assertEquals(lokal, DatabasePathManager.getCurrentDatabasePath());
        } finally {
            Config.setValue("db.network.enabled", "false");
            Config.setValue("db.path", bisher);
            // Restoring Config alone is not enough, because initialize has changed the manager's
            // current path and it must be reset too.
            DatabasePathManager.updateDatabasePath(bisher);
        }
    }
}
