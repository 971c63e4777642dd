package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.Config;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TerminalAuftrag;
import testsupport.TestDatenbank;

/** Kundenterminal: Auftrag anlegen, Bemerkung, AGB-Abschluss (C5, C8, C10) und Abbruch (C12). */
class HauptauftragServiceTest {

    private final HauptauftragService service = new HauptauftragService();
    private final AuftragService auftragService = new AuftragService();

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @BeforeEach
    void anmelden() {
        TestDatenbank.anmelden();
    }

    private static boolean enthaelt(List<Map<String, Object>> zeilen, long haId) {
        return zeilen.stream().anyMatch(z -> ((Number) z.get("Hauptauftrag_ID")).longValue() == haId);
    }

    @Test
    void auftragMitBemerkungWirdNachAgbAktiv() throws Exception {
        long knd = TerminalAuftrag.privatkunde("Abschluss", null, null);
        long[] ids = TerminalAuftrag.auftrag(knd, "Apfel", "Pasteurisiert", "Naturtrüb");
        long zweiterPosten = TerminalAuftrag.posten(ids[0], knd, "Birne", "Frisch", "Naturtrüb");

        // Ohne akzeptierte AGB beginnt der Auftrag als "discontinued" (findById ist gecacht: erst am Ende)
        String erwartet = Config.areAGBAccepted() ? "active" : "discontinued";
        assertEquals(erwartet, auftragService.findById(ids[1]).getDeleteStatus());
        assertEquals(2, auftragService.findByHauptauftrag(ids[0]).size());
        assertEquals("Pasteurisiert", auftragService.findById(ids[1]).getVerarbeitung());

        service.aktualisiereBemerkung(ids[0], "Bitte Birnen separat pressen.");
        service.setzeHauptauftragUndSubauftraegeAufActive(ids[0]);
        service.korrigiereStatus(ids[0]);

        assertEquals("Bitte Birnen separat pressen.", service.getBemerkung(ids[0]));
        assertEquals("active", service.findById(ids[0]).getDeleteStatus());
        assertEquals("offen", service.findById(ids[0]).getStatus());
        assertEquals("active", auftragService.findById(zweiterPosten).getDeleteStatus());
        assertTrue(enthaelt(service.findeAktiveMitKundenUndProduktion(), ids[0]));
        assertFalse(enthaelt(service.findeNichtAbgeschlosseneMitKundenUndProduktion(), ids[0]));
    }

    @Test
    void abbruchSpeichertGrundUndErscheintUnterAbgebrochen() throws Exception {
        long knd = TerminalAuftrag.privatkunde("Abbruch", null, null);
        long[] ids = TerminalAuftrag.auftrag(knd, "Apfel", "Frisch", "Klar filtriert");

        assertThrows(IllegalArgumentException.class, () -> service.brecheHauptauftragAb(ids[0], " "));
        assertFalse(service.brecheHauptauftragAb(-1, HauptauftragService.ABBRUCHGRUND_TIMEOUT));
        assertTrue(service.brecheHauptauftragAb(ids[0], HauptauftragService.ABBRUCHGRUND_TIMEOUT));

        assertEquals("Timeout", service.findById(ids[0]).getAbbruchgrund());
        assertEquals("discontinued", service.findById(ids[0]).getDeleteStatus());
        assertEquals("discontinued", auftragService.findById(ids[1]).getDeleteStatus());
        List<Map<String, Object>> abgebrochen = service.findeNichtAbgeschlosseneMitKundenUndProduktion();
        assertTrue(enthaelt(abgebrochen, ids[0]));
        assertFalse(enthaelt(service.findeAktiveMitKundenUndProduktion(), ids[0]));
    }
}
