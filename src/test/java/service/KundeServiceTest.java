/*
 * Tests KundeService end to end against the test database: saving and finding private and
 * organisation customers, rejecting duplicates and missing required fields, refusing writes
 * without a login, and searching by verified phone or e-mail. The database is started once per
 * class, and a user is logged in again before every test because one test logs out. Every customer
 * is built by one of two factory helpers that change only the fields a test needs.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.AccessDeniedException;
import core.DatabaseInitializer;
import core.UserManager;

import model.Kunde;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

import util.VerificationManager;

class KundeServiceTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own service
     * object.
     */
    private final KundeService service = new KundeService();

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @BeforeEach
    void anmelden() {
        // Needed before each test because ohneAnmeldungWirdNichtGespeichert logs out and would
        // otherwise leave later tests without a session.
        TestDatenbank.anmelden();
    }

    /**
     * Id 0 marks a record that has not been saved yet; the first flag is false and the name goes
     * into the person-name slot, which is what the Privatkunden filter elsewhere matches.
     */
    private static Kunde privatkunde(String name, String tel1) {
        return new Kunde(0, false, null, null, null, "Herr", name, "Hans", "Bahnhofstrasse", "5",
                null, null, null, "CH", "8001", "Zürich", tel1, null, null, true);
    }

    @Test
    void gespeicherterKundeWirdWiedergefunden() throws Exception {
        long id = service.speichereKunde(privatkunde("Mosterei-Müller", null));
        // The returned id must lie at or above the database's minimum id threshold, not just be
        // positive.
        assertTrue(id >= DatabaseInitializer.MIN_ID_THRESHOLD);
        Kunde gefunden = service.findById(id);
        assertEquals("Mosterei-Müller", gefunden.getName());
        assertEquals("Zürich", gefunden.getOrt());
        // The lower-case query still finds the mixed-case name, so the search must ignore case.
        assertTrue(service.sucheKunden("mosterei-müller").stream().anyMatch(k -> k.getId() == id));
    }

    @Test
    void telefonnummerGehoertNurEinemKunden() throws Exception {
        // The second customer's number differs only in notation (country prefix, brackets,
        // dashes), so the service must compare normalised numbers to detect the clash.
        service.speichereKunde(privatkunde("Erster", "0041 79 555 12 34"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> service.speichereKunde(privatkunde("Zweiter", "+41 (79) 555-12-34")));
        // Only the start of the message is checked, so the rest of the wording can change freely.
        assertTrue(e.getMessage().startsWith("Telefonnummer"));
    }

    @Test
    void ohneAnmeldungWirdNichtGespeichert() {
        UserManager.getInstance().logout();
        // The AccessDeniedException is expected before anything is stored.
        assertThrows(AccessDeniedException.class, () -> service.speichereKunde(privatkunde("Anonym", null)));
    }

    /**
     * The first flag is true and the name sits in the organisation-name slot; the person fields
     * stay null.
     */
    private static Kunde organisation(String name, String plz, String email) {
        return new Kunde(0, true, name, "Genossenschaft", null, null, null, null, "Hauptstrasse", "20",
                null, null, null, "CH", plz, "Winterthur", null, null, email, true);
    }

    /** Kundenterminal C2 + C3: Organisation registrieren und über Name + PLZ wiederfinden. */
    @Test
    void organisationWirdUeberNameUndPlzGefunden() throws Exception {
        long id = service.erstelleKunde(organisation("Obsthof Terminal AG", "8400", "hof@terminal.example.ch"));

        // Name, postcode and customer type all have to match: the wrong postcode or the
        // Privatkunden category each gives an empty result.
        assertTrue(service.sucheKundenNormaleClientSuche("Obsthof Terminal", "", "8400", "Organisationskunden", null)
                .stream().anyMatch(k -> k.getId() == id));
        assertTrue(service.sucheKundenNormaleClientSuche("Obsthof Terminal", "", "9999", "Organisationskunden", null)
                .isEmpty());
        assertTrue(service.sucheKundenNormaleClientSuche("Obsthof Terminal", "", "8400", "Privatkunden", null)
                .isEmpty());
    }

    /** C2: Pflichtfelder und Dubletten (Telefon in anderer Schreibweise, E-Mail). */
    @Test
    void pflichtfelderUndDublettenWerdenAbgewiesen() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> service.erstelleKunde(organisation(" ", "8400", null)));
        // A private customer whose name is blank and whose first name is empty counts as missing
        // required fields.
        assertThrows(IllegalArgumentException.class, () -> service.erstelleKunde(new Kunde(0, false, null, null, null,
                "Frau", " ", "", "Obstweg", "5", null, null, null, "CH", "8500", "Frauenfeld", null, null, null, true)));
        service.erstelleKunde(organisation("Dubletten AG", "8400", "dublette@terminal.example.ch"));
        // Same e-mail address with a different organisation name is still treated as a duplicate.
        assertThrows(IllegalArgumentException.class,
                () -> service.erstelleKunde(organisation("Andere AG", "8400", "dublette@terminal.example.ch")));
        service.erstelleKunde(privatkunde("Telefon", "+41 52 777 88 99"));
        // The lookup matches the stored number even when it is written with different spacing;
        // changing the last digit (95) finds nothing.
        assertTrue(service.existiertTelefonnummer("+41 527778899"));
        assertFalse(service.existiertTelefonnummer("+41 52 777 88 98"));
    }

    /** C4: verifizierte Suche nach Telefon/E-Mail, erst nach gültigem Code. */
    @Test
    void verifizierteSucheMitCode() throws Exception {
        long id = service.speichereKunde(privatkunde("Verifiziert", "079 444 55 66"));
        String kontakt = "+41 79 444 55 66";

        // The contact is written in international form while the stored number is local, yet it
        // matches; the customer-type argument filters, so the organisation search comes back
        // empty.
        assertTrue(service.sucheVerifizierteKunden(kontakt, "Privatkunden").stream().anyMatch(k -> k.getId() == id));
        assertTrue(service.sucheVerifizierteKunden(kontakt, "Organisationskunden").isEmpty());
        assertTrue(service.sucheVerifizierteKunden("+41 79 000 00 00", "Privatkunden").isEmpty());

        String code = VerificationManager.generateCode(kontakt, "SMS");
        // Chooses a wrong code that can never equal the generated one: if the code happens to be
        // all zeros, the other constant is used.
        assertFalse(VerificationManager.validateCode(kontakt, "000000".equals(code) ? "111111" : "000000", "SMS"));
        assertTrue(VerificationManager.validateCode(kontakt, code, "SMS"));
        // A second validation with the same correct code fails, so each code can be used only
        // once.
        assertFalse(VerificationManager.validateCode(kontakt, code, "SMS"));
    }
}
