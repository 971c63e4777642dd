package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Eingabeprüfung und Bereinigung beim Erfassen eines Kunden (Kundenterminal, Neukunde). */
class InputValidatorTest {

    @Test
    void schluesselwortInEinemLaengerenWortIstKeinAngriff() {
        // "alter" in "Walter", "drop" in "Dropsweg": gewöhnliche Eingaben, nicht abweisen und unverändert speichern
        assertTrue(InputValidator.validateCity("Walterswil").isValid());
        assertTrue(InputValidator.validateStreet("Dropsweg").isValid());
        assertEquals("Walter", InputValidator.sanitizeString("Walter"));
        assertEquals("Walterswil", InputValidator.sanitizeString("Walterswil"));
    }

    @Test
    void nameMitApostrophIstGueltig() {
        // Einrichtungsassistent: Nachname bzw. Organisationsname mit Apostroph, wie das Namensmuster ihn erlaubt
        assertTrue(InputValidator.validateName("O'Brien", "Nachname").isValid());
        assertTrue(InputValidator.validateName("Mosterei O'Brien", "Organisationsname").isValid());
    }
}
