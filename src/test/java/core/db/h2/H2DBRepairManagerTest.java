/*
 * Writes plain text where an H2 database file should be, then checks two things: createNewDatabase
 * moves that file aside under a name containing .corrupted., and it leaves behind a fresh
 * encrypted database that opens with the configured user, key and password.
 */
package core.db.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

/** Reparatur beim Start (N4), letzte Option „Neue Datenbank erstellen“. */
class H2DBRepairManagerTest {

    @Test
    void neueDatenbankLegtDieBeschaedigteDateiAlsBackupBeiseite() throws Exception {
        TestDatenbank.start();
        Path ordner = Files.createTempDirectory(Path.of(System.getProperty("user.home")), "reparatur");
        Path datei = ordner.resolve("MainDatabase.mv.db");
        // 800 repeats of an 11-character word give 8,800 characters. The exact text is compared
        // later to prove that the backup is the unchanged original.
        Files.writeString(datei, "beschädigt ".repeat(800));

        assertTrue(H2DBRepairManager.createNewDatabase(datei.toString()));
        List<Path> beiseite;
        try (Stream<Path> s = Files.list(ordner)) {
            beiseite = s.filter(p -> p.getFileName().toString().startsWith("MainDatabase.mv.db.corrupted.")).toList();
        }
        // Exactly one backup is expected, so the original is moved once and not duplicated.
        assertEquals(1, beiseite.size());
        assertEquals("beschädigt ".repeat(800), Files.readString(beiseite.get(0)));
        // IFEXISTS makes this open fail when no new file was written, instead of silently creating
        // one here.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + ordner.resolve("MainDatabase")
                + ";CIPHER=AES;IFEXISTS=TRUE", Config.getDatabaseUser(), H2DatabaseEncryption.combinePassword(
                H2DatabaseEncryption.loadH2EncryptionKey(), Config.getDatabasePassword()))) {
            assertTrue(c.createStatement().executeQuery("SELECT 1").next());
        }
    }
}
