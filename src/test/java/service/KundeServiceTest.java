package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

class KundeServiceTest {

    private final KundeService service = new KundeService();

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @BeforeEach
    void anmelden() {
        TestDatenbank.anmelden();
    }

    private static Kunde privatkunde(String name, String tel1) {
        return new Kunde(0, false, null, null, null, "Herr", name, "Hans", "Bahnhofstrasse", "5",
                null, null, null, "CH", "8001", "Zürich", tel1, null, null, true);
    }

    @Test
    void gespeicherterKundeWirdWiedergefunden() throws Exception {
        long id = service.speichereKunde(privatkunde("Mosterei-Müller", null));
        assertTrue(id >= DatabaseInitializer.MIN_ID_THRESHOLD);
        Kunde gefunden = service.findById(id);
        assertEquals("Mosterei-Müller", gefunden.getName());
        assertEquals("Zürich", gefunden.getOrt());
        assertTrue(service.sucheKunden("mosterei-müller").stream().anyMatch(k -> k.getId() == id));
    }

    @Test
    void telefonnummerGehoertNurEinemKunden() throws Exception {
        service.speichereKunde(privatkunde("Erster", "0041 79 555 12 34"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> service.speichereKunde(privatkunde("Zweiter", "+41 (79) 555-12-34")));
        assertTrue(e.getMessage().startsWith("Telefonnummer"));
    }

    @Test
    void ohneAnmeldungWirdNichtGespeichert() {
        UserManager.getInstance().logout();
        assertThrows(AccessDeniedException.class, () -> service.speichereKunde(privatkunde("Anonym", null)));
    }
}
