package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dto.AuftragDTO;
import dto.BemerkungenUebersichtDTO;
import dto.ProduktionDTO;
import dto.ProduktionspositionDTO;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import repo.ProduktionRepo;

import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

/** Produktionsdaten-Jobs rund um die Produktion (G3, G4, G5, G8, G12), wie die Dialoge des Add-ins sie aufrufen. */
class ProduktionServiceTest {

    private final ProduktionService produktionService = new ProduktionService();
    private final AuftragService auftragService = new AuftragService();
    private final HauptauftragService hauptauftragService = new HauptauftragService();

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @BeforeEach
    void stammdaten() throws Exception {
        Produktionsdaten.stammdaten();
    }

    @Test
    void manuellErfassteProduktionLegtAuftragUndPositionenAn() throws Exception {
        var ergebnis = Produktionsdaten.produktion(Produktionsdaten.kunde("Manuell"), LocalDate.now(), 12, "beendet");

        assertTrue(ergebnis.isNeuErstellt());
        assertEquals("beendet", hauptauftragService.findById(ergebnis.getHauptauftragId()).getStatus());
        AuftragDTO auftrag = auftragService.findById(ergebnis.getAuftragId());
        assertEquals(Produktionsdaten.APFEL, auftrag.getRohstoff());
        List<ProduktionspositionDTO> positionen = new ProduktionspositionService().findByProduktion(ergebnis.getProdId());
        assertEquals(1, positionen.size());
        assertEquals(12, positionen.get(0).getMenge());

        // Ohne Hauptauftrag wird nichts gespeichert
        var ohne = new ProduktionService.KompletteProduktionAnlageAnfrage();
        ohne.auftrag = auftrag;
        ohne.produktion = new ProduktionDTO();
        ohne.auftragStatus = "beendet";
        assertThrows(IllegalArgumentException.class, () -> produktionService.speichereKompletteProduktionAnlage(ohne));
    }

    @Test
    void postenBearbeitenSpeichertZwischenstandUndBeendetDieProduktion() throws Exception {
        long ha = Produktionsdaten.auftrag(Produktionsdaten.kunde("Bearbeiten"), LocalDate.now(), null);
        long auftragId = auftragService.findByHauptauftrag(ha).get(0).getAuftragId();

        // ProduktionDialog "Speichern": neue Produktion, Auftrag und Hauptauftrag "begonnen"
        ProduktionDTO produktion = new ProduktionDTO();
        produktion.setAuftragId(auftragId);
        produktion.setProduktionsdatum(new Timestamp(System.currentTimeMillis()));
        produktion.setStatus("begonnen");
        var erst = produktionService.speichereProduktionMitPositionenUndAuftrag(produktion, Produktionsdaten.positionen(20), "begonnen", false);
        assertEquals("begonnen", hauptauftragService.findById(ha).getStatus());
        // Eine zweite Neuanlage für denselben Auftrag wird abgewiesen (Transaktion zurückgerollt)
        SQLException doppelt = assertThrows(SQLException.class, () -> produktionService.speichereProduktionMitPositionenUndAuftrag(
                produktion, Produktionsdaten.positionen(1), "begonnen", false));
        assertTrue(doppelt.getCause() instanceof IllegalStateException);

        // "Beenden": Update mit neuer Menge, Auftrag und Hauptauftrag "beendet"
        produktion.setProdId(erst.getProdId());
        produktion.setStatus("beendet");
        produktionService.speichereProduktionMitPositionenUndAuftrag(produktion, Produktionsdaten.positionen(18), "beendet", true);
        assertEquals("beendet", auftragService.findById(auftragId).getStatus());
        assertEquals("beendet", hauptauftragService.findById(ha).getStatus());
        // Die alten Positionen werden deaktiviert, die neuen aktiv gespeichert
        assertEquals(List.of(18), new ProduktionspositionService().findByProduktion(erst.getProdId()).stream()
                .filter(p -> "Aktiv".equals(p.getStatus())).map(ProduktionspositionDTO::getMenge).toList());
    }

    @Test
    void produktionsdetailsAendernUndLoeschen() throws Exception {
        var ergebnis = Produktionsdaten.produktion(Produktionsdaten.kunde("Details"), LocalDate.now(), 7, "beendet");
        // Ansicht: Produktionen des Auftrags
        List<ProduktionDTO> produktionen = produktionService.findByAuftrag(ergebnis.getAuftragId());
        assertEquals(List.of(ergebnis.getProdId()), produktionen.stream().map(ProduktionDTO::getProdId).toList());

        // "Ändern" der Bemerkung, dann "Löschen" wie im ProduktionsDetailsDialog
        ProduktionDTO prod = produktionService.findById(ergebnis.getProdId());
        prod.setBemerkung("Nachgezählt");
        produktionService.aktualisiereProduktion(prod);
        assertEquals("Nachgezählt", produktionService.findById(ergebnis.getProdId()).getBemerkung());
        assertEquals(null, produktionService.begruendungLoeschenGesperrt(ergebnis.getProdId()));
        prod = produktionService.findById(ergebnis.getProdId());
        prod.setDeleteStatus("deleted");
        produktionService.aktualisiereProduktion(prod);
        assertTrue(produktionService.findeGeloeschteUndArchivierte().stream()
                .anyMatch(z -> ((Number) z.get("Prod_ID")).longValue() == ergebnis.getProdId()));
    }

    @Test
    void bemerkungenVonKundeUndProduzentWerdenZusammengefuehrt() throws Exception {
        long ha = Produktionsdaten.auftrag(Produktionsdaten.kunde("Bemerkung"), LocalDate.now(), "Bitte bis Freitag");
        long auftragId = auftragService.findByHauptauftrag(ha).get(0).getAuftragId();
        ProduktionDTO produktion = new ProduktionDTO();
        produktion.setAuftragId(auftragId);
        produktion.setStatus("begonnen");
        produktion.setBemerkung("Trub abgesetzt");
        produktionService.speichereProduktionMitPositionenUndAuftrag(produktion, Produktionsdaten.positionen(3), "begonnen", false);

        BemerkungenUebersichtDTO uebersicht = produktionService.ladeBemerkungenUebersicht(ha);
        assertEquals("Bitte bis Freitag", uebersicht.getAuftragBemerkungKunde());
        assertEquals(1, uebersicht.getPostenCount());
        assertEquals("Trub abgesetzt", uebersicht.getPosten().get(0).getProduzentBemerkung());
    }

    @Test
    void journalFiltertNachZeitraumUndBlaettert() throws Exception {
        long kunde = Produktionsdaten.kunde("Journal");
        for (int tag = 1; tag <= 3; tag++) {
            Produktionsdaten.produktion(kunde, LocalDate.of(2015, 3, tag), 2, "beendet");
        }
        // "Jahr" 2015 in Seiten zu zwei Einträgen
        Timestamp von = Timestamp.valueOf(LocalDate.of(2015, 1, 1).atStartOfDay());
        Timestamp bis = Timestamp.valueOf(LocalDate.of(2016, 1, 1).atStartOfDay());
        ProduktionRepo.ProduktionPage seite1 = produktionService.findeAlleMitKundenInfoGefiltertPage(von, bis, 2, 0);
        ProduktionRepo.ProduktionPage seite2 = produktionService.findeAlleMitKundenInfoGefiltertPage(von, bis, 2, 2);
        assertEquals(3, seite1.totalCount());
        assertEquals(2, seite1.rows().size());
        assertEquals(1, seite2.rows().size());
        // Ein einzelner Tag (halboffen: 2. März bis 3. März ausschliesslich)
        assertEquals(1, produktionService.findeAlleMitKundenInfoGefiltertPage(
                Timestamp.valueOf(LocalDate.of(2015, 3, 2).atStartOfDay()),
                Timestamp.valueOf(LocalDate.of(2015, 3, 3).atStartOfDay()), 100, 0).totalCount());
    }
}
