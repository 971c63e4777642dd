/*
 * Checks that Config writes and reloads its properties file as expected, working on the shared
 * test configuration that TestDatenbank.start prepares. Secrets are stored encrypted but read back
 * in clear, the start options and the date pattern survive a reload, and custom legal texts
 * replace the standard template until it is restored. All tests write to the same configuration,
 * so each one sets the values it later reads.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
        // The file must hold something other than the clear text, and decrypting that stored value
        // must give the clear text back.
        assertNotEquals(klar, gespeichert);
        assertEquals(klar, PasswordEncryption.decryptPassword(gespeichert));

        Config.reloadConfig();
        // After the reload, getValue must still return the clear text that was read from the
        // encrypted entry.
        assertEquals(klar, Config.getValue(key));
        // Laden verschlüsselt einen aktuellen Wert nicht neu
        assertEquals(gespeichert, TestDatenbank.gespeicherterWert(datei, key));
    }

    @Test
    void datumsformatIstNachNeuemLadenEinMuster() {
        Config.reloadConfig();
        assertEquals("dd.MM.yyyy", Config.getDateLabelPattern());
    }

    @Test
    void direktstartGiltNachNeuemLaden() {
        Config.setValue("app.direktstart", "true");
        Config.setValue("app.modus", "admin");
        assertTrue(Config.saveProperties());
        Config.reloadConfig();
        assertTrue(Config.isDirectStartEnabled());
        assertEquals("admin", Config.getStartMode());
        // Direct start is switched off again so that other tests reading the shared configuration
        // do not find it enabled.
        Config.setValue("app.direktstart", "false");
        Config.saveProperties();
    }

    @Test
    void eigeneAgbGiltBisZurStandardvorlage() {
        String eigene = "AGB Mosterei Obstgarten\n12. Annahme: nur sauberes, unverdorbenes Obst.";
        // Text made only of blanks is rejected with false.
        assertFalse(Config.saveAGBText("  "));
        assertTrue(Config.saveAGBText(eigene));
        assertEquals(eigene, Config.getEffectiveAgbText());
        assertFalse(Config.isStandardAgbActive());
        assertTrue(Config.resetAGBToDefault());
        assertTrue(Config.isStandardAgbActive());
    }

    @Test
    void eigeneDatenschutzerklaerungGiltBisZurStandardvorlage() {
        String eigene = "Datenschutz der Mosterei Obstgarten, Hauptstrasse 12, 8500 Frauenfeld";
        assertTrue(Config.saveDatenschutzText(eigene));
        assertEquals(eigene, Config.getEffectiveDatenschutzText());
        assertFalse(Config.isStandardDatenschutzActive());
        // Saving the loaded default text counts as standard again, so the standard check depends
        // on the saved text, not on which method saved it.
        assertTrue(Config.saveDatenschutzText(Config.loadDefaultDatenschutzText()));
        assertTrue(Config.isStandardDatenschutzActive());
    }
}
