/*
 * Checks how ExternalServicesConfig stores its data. The SMTP password is written encrypted to
 * external_services_config.properties under the base path and read back in clear after a reload.
 * When that file is missing, STARTTLS is enabled.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

class ExternalServicesConfigTest {

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @Test
    void smtpPasswortWirdVerschluesseltGespeichertUndImKlartextGelesen() {
        String klar = "Smtp-Geheim 9";
        ExternalServicesConfig.setSMTPPassword(klar);
        assertTrue(ExternalServicesConfig.saveExternalServicesConfig());
        String gespeichert = TestDatenbank.gespeicherterWert(
                Path.of(DBPathHelper.getBasePath(), "config", "external_services_config.properties"), "smtp.password");
        assertNotEquals(klar, gespeichert);
        assertEquals(klar, PasswordEncryption.decryptPassword(gespeichert));

        ExternalServicesConfig.reloadExternalServicesConfig();
        assertEquals(klar, ExternalServicesConfig.getSMTPPassword());
    }

    @Test
    void ersterStartOhneDateiVerwendetStarttls() throws Exception {
        Path datei = Path.of(DBPathHelper.getBasePath(), "config", "external_services_config.properties");
        // Keeps the file's bytes so the finally block can restore them; the value is null when
        // there was no file, and then nothing is written back.
        byte[] vorher = Files.exists(datei) ? Files.readAllBytes(datei) : null;
        Files.deleteIfExists(datei);
        try {
            ExternalServicesConfig.reloadExternalServicesConfig();
            assertTrue(ExternalServicesConfig.isSMTPStartTLSEnabled());
        } finally {
            if (vorher != null) {
                Files.write(datei, vorher);
            }
            // Reloads after restoring so that the in-memory settings match the file again for
            // later tests.
            ExternalServicesConfig.reloadExternalServicesConfig();
        }
    }
}
