package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.DBManager;

import dto.AuftragDTO;
import dto.HauptauftragDTO;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import repo.HauptauftragRepo;

import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

/** Produktionsdaten-Jobs rund um den Hauptauftrag (G1, G2, G6, G7, G14, S12), wie ProduktionAdminPanel sie aufruft. */
class HauptauftragServiceTest {

    private final HauptauftragService hauptauftragService = new HauptauftragService();
    private final AuftragService auftragService = new AuftragService();
    private final ProduktionService produktionService = new ProduktionService();

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @BeforeEach
    void stammdaten() throws Exception {
        Produktionsdaten.stammdaten();
    }

    private static long id(Map<String, Object> zeile) {
        return ((Number) zeile.get("Hauptauftrag_ID")).longValue();
    }

    @Test
    void erfassterAuftragErscheintInDerUebersichtMitSucheStatusJahrUndSeiten() throws Exception {
        long kunde = Produktionsdaten.kunde("Uebersichtstest");
        long ha1 = Produktionsdaten.auftrag(kunde, LocalDate.now(), "Bitte bis Freitag");
        long ha2 = Produktionsdaten.auftrag(kunde, LocalDate.now(), null);
        long ha3 = Produktionsdaten.produktion(kunde, LocalDate.now(), 4, "begonnen").getHauptauftragId();

        // G2: Hauptauftrag und Auftrag wie im AuftragErfassenDialog
        HauptauftragDTO ha = hauptauftragService.findById(ha1);
        assertEquals("offen", ha.getStatus());
        assertEquals("Bitte bis Freitag", ha.getBemerkung());
        assertEquals(1, auftragService.findByHauptauftrag(ha1).size());

        // G1: Suche, Seiten zu zwei Zeilen, Statusfilter, Jahrfilter
        HauptauftragRepo.UebersichtPage seite1 = hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage(
                "Alle", "Alle", "uebersichtstest", 2, 0);
        HauptauftragRepo.UebersichtPage seite2 = hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage(
                "Alle", "Alle", "uebersichtstest", 2, 2);
        assertEquals(3, seite1.totalCount());
        assertEquals(2, seite1.rows().size());
        assertEquals(1, seite2.rows().size());
        List<Map<String, Object>> begonnen = hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage(
                "Alle", "Begonnen", "uebersichtstest", 100, 0).rows();
        assertEquals(List.of(ha3), begonnen.stream().map(HauptauftragServiceTest::id).toList());
        String letztesJahr = String.valueOf(LocalDate.now().getYear() - 1);
        assertEquals(0, hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage(
                letztesJahr, "Alle", "uebersichtstest", 100, 0).totalCount());
        assertTrue(hauptauftragService.findeVerfuegbareJahre().contains(LocalDate.now().getYear()));
        assertTrue(List.of(ha1, ha2, ha3).containsAll(seite1.rows().stream().map(HauptauftragServiceTest::id).toList()));
    }

    @Test
    void aktualisierenKorrigiertDenStatusAusDenAuftraegen() throws Exception {
        long ha = Produktionsdaten.auftrag(Produktionsdaten.kunde("Statuskorrektur"), LocalDate.now(), null);
        AuftragDTO auftrag = auftragService.findByHauptauftrag(ha).get(0);
        // Ein Auftrag wird beendet, ohne dass der Hauptauftrag nachgezogen wird
        DBManager.inTransactionVoid(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE Tabelle_Auftrag SET Status = 'beendet' WHERE Auftrag_ID = ?")) {
                ps.setLong(1, auftrag.getAuftragId());
                ps.executeUpdate();
            }
        });
        assertEquals("offen", hauptauftragService.findById(ha).getStatus());
        assertTrue(hauptauftragService.korrigiereAlleStatus() >= 1);
        // findById wie im Lieferschein-Dialog nach korrigiereStatus: sieht den korrigierten Status
        assertEquals("beendet", hauptauftragService.findById(ha).getStatus());
    }

    @Test
    void loeschenUndWiederherstellenEinesAuftrags() throws Exception {
        long kunde = Produktionsdaten.kunde("Loeschtest");
        var produktion = Produktionsdaten.produktion(kunde, LocalDate.now(), 3, "beendet");
        long ha = produktion.getHauptauftragId();
        long prodId = produktion.getProdId();

        // G6 wie handleProduktionenLoeschen: Produktionen, dann Hauptauftrag
        assertEquals(1, produktionService.loescheProduktionenByHauptauftrag(ha));
        hauptauftragService.setzeDeleteStatus(ha, "deleted");
        assertEquals(0, hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage("Alle", "Alle", "loeschtest", 100, 0).totalCount());
        assertTrue(hauptauftragService.findeGeloeschteUndArchivierte().stream().anyMatch(z -> id(z) == ha));

        // G7: wiederherstellen (Auftrag, dann Produktion), archivieren und Archivierung aufheben
        hauptauftragService.wiederherstelleHauptauftrag(ha);
        produktionService.wiederherstelleProduktion(prodId);
        assertEquals(1, hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage("Alle", "Alle", "loeschtest", 100, 0).totalCount());
        hauptauftragService.archiviereHauptauftrag(ha);
        assertEquals(0, hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage("Alle", "Alle", "loeschtest", 100, 0).totalCount());
        hauptauftragService.archivierungAufheben(ha);
        assertEquals(1, hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage("Alle", "Alle", "loeschtest", 100, 0).totalCount());

        // G7: endgültig löschen entfernt Hauptauftrag, Aufträge und Produktionen
        assertTrue(hauptauftragService.loescheHauptauftragKomplett(ha));
        assertNull(hauptauftragService.findById(ha));
        assertTrue(auftragService.findByHauptauftrag(ha).isEmpty());
        assertNull(produktionService.findById(prodId));
    }

    @Test
    void freigegebeneProduktionSperrtDasLoeschen() throws Exception {
        long kunde = Produktionsdaten.kunde("Freigabetest");
        long frei = Produktionsdaten.produktion(kunde, LocalDate.now(), 2, "beendet").getProdId();
        var freigegeben = Produktionsdaten.produktion(kunde, LocalDate.now(), 2, "beendet");
        long haFrei = freigegeben.getHauptauftragId();
        long prodFrei = freigegeben.getProdId();
        new ProduktionsfreigabeService().freigebenBulk(List.of(prodFrei), TestDatenbank.ADMIN, "Lieferschein");

        // Die Prüfung der Mehrfachauswahl lässt nur die nicht freigegebene Produktion zum Löschen zu
        assertFalse(produktionService.istLoeschenGesperrtFuerProduktion(frei));
        assertTrue(produktionService.istLoeschenGesperrtFuerProduktion(prodFrei));
        assertEquals("Löschen nicht möglich – die Produktion ist freigegeben.", produktionService.begruendungLoeschenGesperrt(prodFrei));
        assertThrows(IllegalStateException.class, () -> produktionService.loescheProduktionenByHauptauftrag(haFrei));
        assertFalse("deleted".equals(produktionService.findById(prodFrei).getDeleteStatus()));
    }

    @Test
    void abgebrochenerTerminalauftragWirdReaktiviert() throws Exception {
        long ha = Produktionsdaten.auftrag(Produktionsdaten.kunde("Abbruchtest"), LocalDate.now(), null);
        // Abbruch im Kundenterminal (MainFrameClient)
        assertTrue(hauptauftragService.brecheHauptauftragAb(ha, "Timeout"));
        assertTrue(hauptauftragService.findeNichtAbgeschlosseneMitKundenUndProduktionSummary().stream().anyMatch(z -> id(z) == ha));
        assertEquals(0, hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage("Alle", "Alle", "abbruchtest", 100, 0).totalCount());

        // G14: "Aktivieren"
        hauptauftragService.setzeHauptauftragUndSubauftraegeAufActive(ha);
        assertFalse(hauptauftragService.findeNichtAbgeschlosseneMitKundenUndProduktionSummary().stream().anyMatch(z -> id(z) == ha));
        assertEquals("active", auftragService.findByHauptauftrag(ha).get(0).getDeleteStatus());
        assertEquals(1, hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage("Alle", "Alle", "abbruchtest", 100, 0).totalCount());
    }

    @Test
    void archivErinnerungArchiviertNurAuftraegeDieLaengerAlsDieJahreAbgeschlossenSind() throws Exception {
        long kunde = Produktionsdaten.kunde("Archivtest");
        long alt = Produktionsdaten.produktion(kunde, LocalDate.now().minusYears(3), 5, "beendet").getHauptauftragId();
        long neu = Produktionsdaten.produktion(kunde, LocalDate.now(), 5, "beendet").getHauptauftragId();
        long offen = Produktionsdaten.auftrag(kunde, LocalDate.now().minusYears(3), null);
        // Verrechnen (ERPTransfer) macht beide Aufträge schreibgeschützt und setzt AbgeschlossenAm
        for (long ha : List.of(alt, neu)) {
            new ErpTransferExportService().setAuftragVerrechnet(auftragService.findByHauptauftrag(ha).get(0).getAuftragId());
            assertEquals("verrechnet", hauptauftragService.findById(ha).getStatus());
        }
        // Testdaten: der alte Auftrag wurde vor drei Jahren abgeschlossen
        DBManager.inTransactionVoid(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE Tabelle_Hauptauftrag SET AbgeschlossenAm = ? WHERE Hauptauftrag_ID = ?")) {
                ps.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now().minusYears(3)));
                ps.setLong(2, alt);
                ps.executeUpdate();
            }
        });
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
        return hauptauftragService.findeGeloeschteUndArchivierte().stream()
                .anyMatch(z -> id(z) == ha && z.get("ArchiviertAm") != null);
    }
}
