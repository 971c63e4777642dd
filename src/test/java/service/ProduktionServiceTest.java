package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.TraceabilityConfig;

import dto.AuftragDTO;
import dto.HauptauftragDTO;
import dto.HerkunftDTO;
import dto.ProduktionDTO;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import repo.HauptauftragRepo;

import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

/** Jobs der Produktionsübersicht (P1–P4, P6, P9–P11) über die Services, wie die Dialoge sie aufrufen. */
class ProduktionServiceTest {

    private final HauptauftragService hauptauftraege = new HauptauftragService();
    private final AuftragService auftraege = new AuftragService();
    private final ProduktionService produktionen = new ProduktionService();

    @BeforeAll
    static void start() throws Exception {
        TestDatenbank.start();
        TestDatenbank.anmelden();
        Produktionsdaten.gebinde();
        Produktionsdaten.eigenbetrieb();
        TraceabilityConfig.setTraceabilityBoolean("traceability.enabled", true);
        TraceabilityConfig.setTraceabilityBoolean("charge.auto.generate", true);
    }

    @AfterAll
    static void ende() {
        TraceabilityConfig.setTraceabilityBoolean("traceability.enabled", false);
        TraceabilityConfig.setTraceabilityBoolean("charge.auto.generate", false);
    }

    @BeforeEach
    void anmelden() {
        TestDatenbank.anmelden();
    }

    /** Wie "Auftrag erfassen": Hauptauftrag und Posten offen, Gebinde-Zeilen je Index. */
    private long[] auftragAmSchalter(int kunde, String bemerkung) throws Exception {
        Timestamp jetzt = new Timestamp(System.currentTimeMillis());
        long ha = hauptauftraege.erstelleHauptauftrag(new HauptauftragDTO(0, kunde, jetzt, "offen", bemerkung, "active", null));
        long a = auftraege.erstelleAuftrag(new AuftragDTO(0, ha, kunde, jetzt, "Apfel", "Pasteurisiert", "Naturtrüb", "offen",
                null, "active", null, null, null));
        AuftragspositionService positionen = new AuftragspositionService();
        positionen.aktualisiereGebindeNachIndex(a, 0, Produktionsdaten.BAG_IN_BOX, "20", null);
        positionen.aktualisiereGebindeNachIndex(a, 1, Produktionsdaten.FLASCHE, "30", null);
        return new long[] {ha, a};
    }

    /** Wie der Produktionsdialog eines Postens: speichern bzw. beenden, danach Rückverfolgbarkeit. */
    private long produziere(long auftrag, String status, boolean update, Object... gebindeUndMenge) throws Exception {
        ProduktionDTO p = update ? produktionen.findNeuesteByAuftrag(auftrag) : new ProduktionDTO();
        p.setAuftragId(auftrag);
        p.setStatus(status);
        ProduktionService.SpeicherErgebnis e = produktionen.speichereProduktionMitPositionenUndAuftrag(
                p, Produktionsdaten.positionen(gebindeUndMenge), status, update);
        new LosService().nachProduktionSpeichern(e.getProdId(), (int) auftrag, e.isNeuErstellt(), false);
        return e.getProdId();
    }

    private String status(long hauptauftrag) throws Exception {
        return hauptauftraege.findById(hauptauftrag).getStatus();
    }

    private HauptauftragRepo.UebersichtPage seite(String jahr, String status, String suche, int limit, int offset) throws Exception {
        return hauptauftraege.findeAktiveMitKundenUndProduktionSummaryPage(jahr, status, suche, limit, offset);
    }

    @Test
    void auftragAmSchalterIstOffenMitSeinenGebindeZeilen() throws Exception {
        long[] ids = auftragAmSchalter(Produktionsdaten.kunde("Schalterkundin"), "Bis Freitag abholbereit");
        assertEquals("offen", status(ids[0]));
        assertEquals("Bis Freitag abholbereit", hauptauftraege.findById(ids[0]).getBemerkung());
        assertEquals(List.of("20", "30"), new AuftragspositionService().findByAuftrag(ids[1]).stream()
                .map(p -> String.valueOf(p.getAnzGebinde())).toList());
    }

    @Test
    void uebersichtSuchtFiltertNachStatusUndJahrUndBlaettert() throws Exception {
        int kunde = Produktionsdaten.kunde("Übersichtshof");
        long offen = auftragAmSchalter(kunde, null)[0];
        long beendet = Produktionsdaten.produktion(kunde, "beendet", "Lohn", Produktionsdaten.FLASCHE, 10).getHauptauftragId();
        auftragAmSchalter(kunde, null);

        HauptauftragRepo.UebersichtPage treffer = seite("Alle", "Alle", "übersichtshof", -1, 0);
        assertEquals(3, treffer.totalCount());
        List<Long> offene = ids(seite("Alle", "offen", "übersichtshof", -1, 0));
        assertEquals(2, offene.size());
        assertTrue(offene.contains(offen) && !offene.contains(beendet));
        assertEquals(List.of(beendet), ids(seite(String.valueOf(LocalDate.now().getYear()), "beendet,abgeschlossen", "übersichtshof", -1, 0)));
        assertEquals(0, seite(String.valueOf(LocalDate.now().getYear() - 1), "Alle", "übersichtshof", -1, 0).totalCount());
        assertEquals(2, seite("Alle", "Alle", "übersichtshof", 2, 0).rows().size());
        assertEquals(List.of(offen), ids(seite("Alle", "Alle", "übersichtshof", 2, 2)));
    }

    private static List<Long> ids(HauptauftragRepo.UebersichtPage seite) {
        return seite.rows().stream().map(r -> ((Number) r.get("Hauptauftrag_ID")).longValue()).toList();
    }

    @Test
    void produktionDirektAuchAlsEigenproduktion() throws Exception {
        ProduktionService.KompletteProduktionAnlageErgebnis lohn = Produktionsdaten.produktion(
                Produktionsdaten.kunde("Laufkundin"), "begonnen", "Lohn", Produktionsdaten.BAG_IN_BOX, 4);
        assertEquals("begonnen", status(lohn.getHauptauftragId()));
        assertEquals("Lohn", produktionen.findById(lohn.getProdId()).getProduktionstyp());

        ProduktionService.KompletteProduktionAnlageErgebnis eigen = Produktionsdaten.produktion(
                1, "beendet", "Eigenproduktion", Produktionsdaten.FLASCHE, 120, Produktionsdaten.BAG_IN_BOX, 15);
        assertEquals("beendet", status(eigen.getHauptauftragId()));
        assertEquals("Eigenproduktion", produktionen.findById(eigen.getProdId()).getProduktionstyp());
        assertEquals(2, new ProduktionspositionService().findByProduktion(eigen.getProdId()).size());
    }

    @Test
    void postenDurchlaeuftOffenBegonnenBeendetAbgeschlossenUndWirdGesperrt() throws Exception {
        int kunde = Produktionsdaten.kunde("Lebenszyklus");
        long[] ids = auftragAmSchalter(kunde, null);
        long[] fremd = auftragAmSchalter(Produktionsdaten.kunde("Nachbarhof"), null);
        long prod = produziere(ids[1], "begonnen", false, Produktionsdaten.BAG_IN_BOX, 18);
        assertEquals("begonnen", status(ids[0]));
        String los = new LosService().findChargeIdByProduktion((int) prod);
        assertNotNull(los, "Nach einer neuen Produktion entsteht ein Los");

        produziere(ids[1], "beendet", true, Produktionsdaten.BAG_IN_BOX, 18, Produktionsdaten.FLASCHE, 55);
        assertEquals("beendet", status(ids[0]), "Status sofort sichtbar, nicht aus dem Cache");
        ProduktionService.KompletteProduktionAnlageErgebnis zweiter = Produktionsdaten.posten(ids[0], kunde, "begonnen",
                Produktionsdaten.FLASCHE, 12);
        assertEquals("begonnen", status(ids[0]));
        produziere(zweiter.getAuftragId(), "beendet", true, Produktionsdaten.FLASCHE, 12);
        assertEquals("beendet", status(ids[0]));
        assertFalse(produktionen.istBearbeitungGesperrtFuerAuftrag(ids[1]));

        herkunftZumLos(los);
        herkunftZumLos(new LosService().findChargeIdByProduktion((int) zweiter.getProdId()));
        new ProduktionsfreigabeService().freigebenBulk(List.of(prod, zweiter.getProdId()), TestDatenbank.ADMIN,
                "Freigabe (Lieferschein-Export)");
        assertEquals("abgeschlossen", status(ids[0]));
        assertTrue(produktionen.istBearbeitungGesperrtFuerAuftrag(ids[1]));
        assertNotNull(produktionen.begruendungLoeschenGesperrt(prod));
        assertThrows(IllegalStateException.class, () -> produktionen.loescheProduktionenByHauptauftrag(ids[0]));

        // "Aktualisieren" in der Übersicht: beide freigegebenen Posten bleiben abgeschlossen, fremde unberührt
        hauptauftraege.korrigiereAlleStatus();
        assertEquals("abgeschlossen", status(ids[0]));
        assertEquals("offen", auftraege.findById(fremd[1]).getStatus());
    }

    /** Wie "Herkunft bearbeiten": Herkunft eines Lieferanten anlegen und dem Los zuordnen. */
    private long herkunftZumLos(String los) throws Exception {
        HerkunftDTO h = new HerkunftDTO();
        h.setKndId(Produktionsdaten.kunde("Obstlieferant"));
        h.setHerkunftsart("Lohnanlieferung");
        h.setProduktionsmethode("IP Suisse");
        h.setSorte("Gala, Boskoop");
        h.setMengeKg(350.0);
        h.setEingangsdatum(java.sql.Date.valueOf(LocalDate.now()));
        h.setHerkunftsland("CH");
        HerkunftService herkunft = new HerkunftService();
        long id = herkunft.erstelleHerkunft(h);
        herkunft.erstelleEinsatzVerknuepfung(los, id);
        return id;
    }

    @Test
    void herkunftWirdDemLosDerProduktionZugeordnet() throws Exception {
        ProduktionService.KompletteProduktionAnlageErgebnis p = Produktionsdaten.produktion(
                Produktionsdaten.kunde("Mostkundin"), "begonnen", "Lohn", Produktionsdaten.FLASCHE, 40);
        String los = new LosService().findChargeIdByAuftrag((int) p.getAuftragId());
        long herkunft = herkunftZumLos(los);
        assertTrue(new HerkunftService().ladeHerkunftUebersichtZeilenFuerCharge(los).stream()
                .anyMatch(z -> ((Number) z.get("Herkunft_ID")).longValue() == herkunft && "Gala, Boskoop".equals(z.get("Sorte"))));
    }

    @Test
    void bemerkungenVonKundeUndProduzentWerdenGelesenUndGeaendert() throws Exception {
        long[] ids = auftragAmSchalter(Produktionsdaten.kunde("Bemerkungshof"), "Bitte anrufen");
        produziere(ids[1], "begonnen", false, Produktionsdaten.FLASCHE, 5);
        auftraege.aktualisiereBemerkung(ids[1], "Birnen separat lagern");
        assertTrue(produktionen.aktualisiereProduzentenBemerkungByAuftrag(ids[1], "Saft 2x gefiltert"));

        dto.BemerkungenUebersichtDTO u = produktionen.ladeBemerkungenUebersicht(ids[0]);
        assertEquals("Bitte anrufen", u.getAuftragBemerkungKunde());
        assertEquals("Birnen separat lagern", u.getPosten().get(0).getKundeBemerkung());
        assertEquals("Saft 2x gefiltert", u.getPosten().get(0).getProduzentBemerkung());
    }

    @Test
    void auftragUndPostenWerdenWeichGeloeschtUndWiederhergestellt() throws Exception {
        long[] ids = auftragAmSchalter(Produktionsdaten.kunde("Löschhof"), null);
        long prod = produziere(ids[1], "beendet", false, Produktionsdaten.FLASCHE, 8);

        // Posten: wie "Löschen" / "Wiederherstellen" im Postendialog
        ProduktionDTO p = produktionen.findById(prod);
        p.setDeleteStatus("deleted");
        produktionen.aktualisiereProduktion(p);
        auftraege.setzeDeleteStatus(ids[1], "deleted");
        hauptauftraege.korrigiereStatus(ids[0]);
        assertTrue(hauptauftraege.pruefeUndMarkiereHauptauftragAlsGeloescht(ids[0]));
        auftraege.wiederherstelleAuftrag(ids[1]);
        produktionen.wiederherstelleProduktion(prod);
        assertNull(produktionen.findById(prod).getDeleteStatus());

        // Ganzer Auftrag: wie "⋮ → Löschen" in der Übersicht
        assertEquals(1, produktionen.loescheProduktionenByHauptauftrag(ids[0]));
        hauptauftraege.setzeDeleteStatus(ids[0], "deleted");
        assertTrue(ids(seite("Alle", "Alle", "löschhof", -1, 0)).isEmpty());
        hauptauftraege.wiederherstelleHauptauftrag(ids[0]);
        produktionen.wiederherstelleProduktion(prod);
        assertEquals(1, seite("Alle", "Alle", "löschhof", -1, 0).totalCount());
    }

    @Test
    void geloeschteUndArchivierteWerdenWiederhergestelltUndEndgueltigGeloescht() throws Exception {
        long[] ids = auftragAmSchalter(Produktionsdaten.kunde("Archivhof"), null);
        long prod = produziere(ids[1], "beendet", false, Produktionsdaten.BAG_IN_BOX, 2);

        hauptauftraege.archiviereHauptauftrag(ids[0]);
        assertTrue(enthalten(hauptauftraege.findeGeloeschteUndArchivierte(), ids[0]));
        hauptauftraege.archivierungAufheben(ids[0]);
        assertFalse(enthalten(hauptauftraege.findeGeloeschteUndArchivierte(), ids[0]));

        hauptauftraege.setzeDeleteStatus(ids[0], "deleted");
        assertTrue(hauptauftraege.loescheHauptauftragKomplett(ids[0]));
        assertNull(hauptauftraege.findById(ids[0]));
        assertNull(auftraege.findById(ids[1]));
        assertNull(produktionen.findById(prod));
    }

    private static boolean enthalten(List<Map<String, Object>> zeilen, long hauptauftrag) {
        return zeilen.stream().anyMatch(z -> ((Number) z.get("Hauptauftrag_ID")).longValue() == hauptauftrag);
    }
}
