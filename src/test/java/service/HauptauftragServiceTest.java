/*
 * Tests HauptauftragService, with AuftragService and OrderRepository, along the customer terminal
 * steps (remark, activation after the terms, abort) and the production-data steps (status
 * correction, activation, archive reminder). Each test first seeds master data and then creates a
 * customer with its own name, so searches by that name count only that test's orders. The helpers
 * abgebrochen and aktiv check the list of unfinished orders and the paged list of active orders,
 * and istArchiviert checks the deleted and archived list, each by Hauptauftrag_ID.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.Config;
import core.DBManager;
import core.OrderRepository;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

/**
 * Hauptauftrag im Kundenterminal (C5, C8, C10 Auftrag mit Bemerkung und AGB-Abschluss, C12 Abbruch) und in den
 * Produktionsdaten (G1 Aktualisieren, G14 Aktivieren, S12 Archiv-Erinnerung), wie MainFrameClient und
 * ProduktionAdminPanel sie aufrufen; Übersicht, Erfassen, Löschen und Archiv (G1, G2, G6, G7) prüft ProduktionServiceTest.
 */
class HauptauftragServiceTest {

    /**
     * Instance fields, so under JUnit's default lifecycle each test gets fresh service objects.
     */
    private final HauptauftragService hauptauftragService = new HauptauftragService();
    private final AuftragService auftragService = new AuftragService();

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @BeforeEach
    void stammdaten() throws Exception {
        // Runs before every test, so each test has master data no matter which tests ran first.
        Produktionsdaten.stammdaten();
    }

    private static long id(Map<String, Object> zeile) {
        // Reads the id through Number, so any numeric type in the row works.
        return ((Number) zeile.get("Hauptauftrag_ID")).longValue();
    }

    /** Steht der Hauptauftrag unter "Abgebrochen" (nicht abgeschlossene, nicht aktive) der Produktionsdaten? */
    private boolean abgebrochen(long ha) throws Exception {
        return hauptauftragService.findeNichtAbgeschlosseneMitKundenUndProduktionSummary().stream().anyMatch(z -> id(z) == ha);
    }

    /** Treffer der Suche in der Übersicht der aktiven Hauptaufträge. */
    private int aktiv(String suchtext) throws Exception {
        // Both filters "Alle", page size 100 at offset 0; totalCount counts all matches, not only
        // those on the page.
        return hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage("Alle", "Alle", suchtext, 100, 0).totalCount();
    }

    // --- Kundenterminal ---

    @Test
    void auftragMitBemerkungWirdNachAgbAktiv() throws Exception {
        long knd = Produktionsdaten.kunde("Abschluss");
        // Passing 0 starts a new main order, and passing ids[0] on the next line adds a second
        // position to it; index 0 of the result is the main order id and index 1 the order id.
        long[] ids = Produktionsdaten.terminalauftrag(0, knd, Produktionsdaten.APFEL, Produktionsdaten.PASTEURISIERT,
                Produktionsdaten.NATURTRUEB);
        long zweiterPosten = Produktionsdaten.terminalauftrag(ids[0], knd, "Birne", "Frisch", Produktionsdaten.NATURTRUEB)[1];

        // Ohne akzeptierte AGB beginnt der Auftrag als "discontinued" (findById ist gecacht: erst am Ende)
        String erwartet = Config.areAGBAccepted() ? "active" : "discontinued";
        assertEquals(erwartet, auftragService.findById(ids[1]).getDeleteStatus());
        assertEquals(2, auftragService.findByHauptauftrag(ids[0]).size());
        assertEquals(Produktionsdaten.PASTEURISIERT, auftragService.findById(ids[1]).getVerarbeitung());

        hauptauftragService.aktualisiereBemerkung(ids[0], "Bitte Birnen separat pressen.");
        // The remark is saved, then the main order and its orders are activated, then the status
        // is corrected.
        hauptauftragService.setzeHauptauftragUndSubauftraegeAufActive(ids[0]);
        hauptauftragService.korrigiereStatus(ids[0]);

        assertEquals("Bitte Birnen separat pressen.", hauptauftragService.getBemerkung(ids[0]));
        assertEquals("active", hauptauftragService.findById(ids[0]).getDeleteStatus());
        assertEquals("offen", hauptauftragService.findById(ids[0]).getStatus());
        assertEquals("active", auftragService.findById(zweiterPosten).getDeleteStatus());
        // The lowercase search text still finds the customer "Abschluss".
        assertEquals(1, aktiv("abschluss"));
        assertFalse(abgebrochen(ids[0]));
    }

    @Test
    void abbruchSpeichertGrundUndAktivierenHoltDenAuftragZurueck() throws Exception {
        long ha = Produktionsdaten.terminalauftrag(0, Produktionsdaten.kunde("Abbruchtest"), Produktionsdaten.APFEL, "Frisch",
                "Klar filtriert")[0];
        // C12: Abbruch im Kundenterminal (MainFrameClient) nur mit Grund und für einen bestehenden Auftrag
        assertThrows(IllegalArgumentException.class, () -> hauptauftragService.brecheHauptauftragAb(ha, " "));
        // A nonexistent id such as -1 returns false instead of throwing.
        assertFalse(hauptauftragService.brecheHauptauftragAb(-1, HauptauftragService.ABBRUCHGRUND_TIMEOUT));
        assertTrue(hauptauftragService.brecheHauptauftragAb(ha, HauptauftragService.ABBRUCHGRUND_TIMEOUT));
        // The timeout constant is stored as the reason "Timeout".
        assertEquals("Timeout", hauptauftragService.findById(ha).getAbbruchgrund());
        assertEquals("discontinued", hauptauftragService.findById(ha).getDeleteStatus());
        assertEquals("discontinued", auftragService.findByHauptauftrag(ha).get(0).getDeleteStatus());
        assertTrue(abgebrochen(ha));
        assertEquals(0, aktiv("abbruchtest"));

        // G14: "Aktivieren" in den Produktionsdaten
        hauptauftragService.setzeHauptauftragUndSubauftraegeAufActive(ha);
        assertFalse(abgebrochen(ha));
        assertEquals("active", auftragService.findByHauptauftrag(ha).get(0).getDeleteStatus());
        assertEquals(1, aktiv("abbruchtest"));
    }

    @Test
    void auftragUndSubauftragUeberOrderRepositorySpeichernDieArt() throws Exception {
        int knd = Produktionsdaten.kunde("Repository");
        // The order is created with a date string in day.month.year form; a positive id means it
        // was stored.
        int auftrag = OrderRepository.insertOrder(knd, Produktionsdaten.APFEL, "17.12.2026");
        assertTrue(auftrag > 0);
        long ha = auftragService.findById(auftrag).getHauptauftragId();
        assertTrue(OrderRepository.insertSubOrder((int) ha, knd, "Birne", "17.12.2026") > 0);
        // Sorted, so the check does not depend on the order of the loaded rows.
        assertEquals(List.of(Produktionsdaten.APFEL, "Birne"), OrderRepository.loadSubOrders((int) ha).stream()
                .map(z -> (String) z.get("Rohstoff")).sorted().toList());
    }

    // --- Produktionsdaten ---

    @Test
    void aktualisierenKorrigiertDenStatusAusDenAuftraegen() throws Exception {
        long[] ids = Produktionsdaten.auftrag(Produktionsdaten.kunde("Statuskorrektur"), null);
        long ha = ids[0];
        // Ein Auftrag wird beendet, ohne dass der Hauptauftrag nachgezogen wird
        DBManager.inTransactionVoid(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE Tabelle_Auftrag SET Status = 'beendet' WHERE Auftrag_ID = ?")) {
                ps.setLong(1, ids[1]);
                ps.executeUpdate();
            }
        });
        assertEquals("offen", hauptauftragService.findById(ha).getStatus());
        // The call corrects every main order, so the count is at least one rather than exactly
        // one.
        assertTrue(hauptauftragService.korrigiereAlleStatus() >= 1);
        // findById wie im Lieferschein-Dialog nach korrigiereStatus: sieht den korrigierten Status
        assertEquals("beendet", hauptauftragService.findById(ha).getStatus());
    }

    @Test
    void archivErinnerungArchiviertNurAuftraegeDieLaengerAlsDieJahreAbgeschlossenSind() throws Exception {
        long kunde = Produktionsdaten.kunde("Archivtest");
        // A production dated three years ago and one dated now, both finished; a third order stays
        // open.
        long alt = Produktionsdaten.produktion(Timestamp.valueOf(LocalDateTime.now().minusYears(3)), kunde, "beendet", "Lohn",
                Produktionsdaten.BAG_IN_BOX, 5).getHauptauftragId();
        long neu = Produktionsdaten.produktion(kunde, "beendet", "Lohn", Produktionsdaten.BAG_IN_BOX, 5).getHauptauftragId();
        long offen = Produktionsdaten.auftrag(kunde, null)[0];
        // Verrechnen (ERPTransfer) macht beide Aufträge schreibgeschützt und setzt AbgeschlossenAm
        for (long ha : List.of(alt, neu)) {
            // Settling the first order of each main order sets the main order to "verrechnet".
            new ErpTransferExportService().setAuftragVerrechnet(auftragService.findByHauptauftrag(ha).get(0).getAuftragId());
            assertEquals("verrechnet", hauptauftragService.findById(ha).getStatus());
        }
        // Testdaten: der alte Auftrag wurde vor drei Jahren abgeschlossen
        DBManager.inTransactionVoid(conn -> {
            // Backdates the completion date of the old order by three years.
            try (PreparedStatement ps = conn.prepareStatement("UPDATE Tabelle_Hauptauftrag SET AbgeschlossenAm = ? WHERE Hauptauftrag_ID = ?")) {
                ps.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now().minusYears(3)));
                ps.setLong(2, alt);
                ps.executeUpdate();
            }
        });
        // With a 2-year threshold only the old order counts (3 > 2); with 4 years none does.
        assertEquals(1, hauptauftragService.zaehleArchivReminderKandidaten(2));
        assertEquals(0, hauptauftragService.zaehleArchivReminderKandidaten(4));

        // "Jetzt archivieren" im ArchivReminderDialog
        assertEquals(1, hauptauftragService.archiviereReminderKandidaten(2));
        assertEquals(0, hauptauftragService.zaehleArchivReminderKandidaten(2));
        assertTrue(istArchiviert(alt));
        assertFalse(istArchiviert(neu));
        assertFalse(istArchiviert(offen));
    }

    private boolean istArchiviert(long ha) throws Exception {
        // Archived means present in the list with ArchiviertAm set; a merely deleted main order
        // does not count.
        return hauptauftragService.findeGeloeschteUndArchivierte().stream()
                .anyMatch(z -> id(z) == ha && z.get("ArchiviertAm") != null);
    }
}
