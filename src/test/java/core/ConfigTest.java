package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

class ConfigTest {

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @Test
    void geheimnisWirdVerschluesseltGespeichertUndImKlartextGelesen() {
        String key = "migration.mariadb.target.password";
        String klar = "Ziel-Geheim 7";
        Path datei = Path.of(Config.getConfigFilePath());
        Config.setValue(key, klar);
        assertTrue(Config.saveProperties());
        String gespeichert = TestDatenbank.gespeicherterWert(datei, key);
        assertNotEquals(klar, gespeichert);
        assertEquals(klar, PasswordEncryption.decryptPassword(gespeichert));

        Config.reloadConfig();
        assertEquals(klar, Config.getValue(key));
        // Laden verschlüsselt einen aktuellen Wert nicht neu
        assertEquals(gespeichert, TestDatenbank.gespeicherterWert(datei, key));
    }
}
