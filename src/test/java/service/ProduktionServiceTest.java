/*
 * Integration tests that drive the production services in the same call order the dialogs use,
 * against one test database that is started and seeded once for the whole class. Each test creates
 * customers under its own distinct names. Searches and assertions then pick out that test's rows
 * even though earlier tests leave their data behind. The helpers produziere, herkunftZumLos and
 * seite reproduce dialog sequences: save a production, then run the lot hook; attach an origin to
 * a lot; query one overview page. Together the tests follow a main order through open, started,
 * finished, released and locked, and cover soft delete, restore, archive, final deletion and
 * time-range paging of the journal.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.TraceabilityConfig;
import core.traceability.HerkunftManager;

import dto.HerkunftDTO;
import dto.ProduktionDTO;
import dto.ProduktionspositionDTO;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import repo.HauptauftragRepo;
import repo.ProduktionRepo;

import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

/**
 * Jobs der Produktionsübersicht (P1–P4, P6, P9–P11) und der Produktionsdaten (G1–G8, G12) über die
 * Services, wie die Dialoge sie aufrufen.
 */
class ProduktionServiceTest {

    /**
     * Instance fields, so under JUnit's default per-method lifecycle each test gets fresh service
     * objects while the database content persists.
     */
    private final HauptauftragService hauptauftraege = new HauptauftragService();
    private final AuftragService auftraege = new AuftragService();
    private final ProduktionService produktionen = new ProduktionService();

    /**
     * Static and run once: the database, the master data and the own-operation data exist before
     * the first test and are never reset between tests.
     */
    @BeforeAll
    static void start() throws Exception {
        TestDatenbank.start();
        Produktionsdaten.stammdaten();
        Produktionsdaten.eigenbetrieb();
        // The tests read a lot ID right after saving a new production, so both traceability
        // switches are turned on before any test runs.
        TraceabilityConfig.setTraceabilityBoolean("traceability.enabled", true);
        TraceabilityConfig.setTraceabilityBoolean("charge.auto.generate", true);
    }

    /**
     * Switches the same two flags back off once the class is done, so classes that run later in
     * the JVM do not start with them on.
     */
    @AfterAll
    static void ende() {
        TraceabilityConfig.setTraceabilityBoolean("traceability.enabled", false);
        TraceabilityConfig.setTraceabilityBoolean("charge.auto.generate", false);
    }

    /**
     * Runs before every single test, so each test starts with the login that
     * TestDatenbank.anmelden performs.
     */
    @BeforeEach
    void anmelden() {
        TestDatenbank.anmelden();
    }

    /** Wie der Produktionsdialog eines Postens: speichern bzw. beenden, danach Rückverfolgbarkeit. */
    private long produziere(long auftrag, String status, boolean update, Object... gebindeUndMenge) throws Exception {
        // With update true, the newest production of the order is loaded and overwritten; with
        // false a new DTO is built, which the service rejects if the order already has a
        // production (see the duplicate case below).
        ProduktionDTO p = update ? produktionen.findNeuesteByAuftrag(auftrag) : new ProduktionDTO();
        p.setAuftragId(auftrag);
        p.setStatus(status);
        // The varargs alternate container and quantity, e.g. (BAG_IN_BOX, 18, FLASCHE, 55) becomes
        // two positions with 18 and 55. The status is set on the production and passed again as
        // the order status.
        ProduktionService.SpeicherErgebnis e = produktionen.speichereProduktionMitPositionenUndAuftrag(
                p, Produktionsdaten.positionen(gebindeUndMenge), status, update);
        // The lot hook gets the saved production ID, the order ID narrowed to int and whether this
        // save created the production.
        new LosService().nachProduktionSpeichern(e.getProdId(), (int) auftrag, e.isNeuErstellt(), false);
        return e.getProdId();
    }

    private String status(long hauptauftrag) throws Exception {
        return hauptauftraege.findById(hauptauftrag).getStatus();
    }

    /**
     * Tests pass limit -1 with offset 0 to get every match; with limit 2, offset 0 returns the
     * first two rows and offset 2 returns the rest.
     */
    private HauptauftragRepo.UebersichtPage seite(String jahr, String status, String suche, int limit, int offset) throws Exception {
        return hauptauftraege.findeAktiveMitKundenUndProduktionSummaryPage(jahr, status, suche, limit, offset);
    }

    private static List<Long> ids(HauptauftragRepo.UebersichtPage seite) {
        // The ID is read through Number so the test does not depend on whether the row map holds
        // an Integer or a Long.
        return seite.rows().stream().map(r -> ((Number) r.get("Hauptauftrag_ID")).longValue()).toList();
    }

    // --- Auftrag erfassen und Übersicht (P1, P2, G1, G2) ---

    @Test
    void auftragAmSchalterIstOffenMitSeinenGebindeZeilen() throws Exception {
        // The returned array is used as [main order ID, item ID]. This item gets two container
        // rows with counts 20 and 30.
        long[] ids = Produktionsdaten.auftrag(Produktionsdaten.kunde("Schalterkundin"), "Bis Freitag abholbereit",
                Produktionsdaten.BAG_IN_BOX, 20, Produktionsdaten.FLASCHE, 30);
        assertEquals("offen", status(ids[0]));
        assertEquals("Bis Freitag abholbereit", hauptauftraege.findById(ids[0]).getBemerkung());
        // Both counts are compared as strings in insertion order, so a swapped order or a missing
        // row fails the test.
        assertEquals(List.of("20", "30"), new AuftragspositionService().findByAuftrag(ids[1]).stream()
                .map(p -> String.valueOf(p.getAnzGebinde())).toList());
    }

    @Test
    void uebersichtSuchtFiltertNachStatusUndJahrUndBlaettert() throws Exception {
        // Three main orders for one customer: the first and third stay open, the second gets a
        // finished production.
        int kunde = Produktionsdaten.kunde("Übersichtshof");
        long offen = Produktionsdaten.auftrag(kunde, null)[0];
        long beendet = Produktionsdaten.produktion(kunde, "beendet", "Lohn", Produktionsdaten.FLASCHE, 10).getHauptauftragId();
        Produktionsdaten.auftrag(kunde, null);

        // The search term is lower case while the customer name starts with a capital umlaut, so
        // the match must ignore case; all three orders are found.
        HauptauftragRepo.UebersichtPage treffer = seite("Alle", "Alle", "übersichtshof", -1, 0);
        assertEquals(3, treffer.totalCount());
        List<Long> offene = ids(seite("Alle", "offen", "übersichtshof", -1, 0));
        assertEquals(2, offene.size());
        assertTrue(offene.contains(offen) && !offene.contains(beendet));
        // The status filter accepts a comma-separated list; the current year matches because every
        // order here was created just now.
        assertEquals(List.of(beendet), ids(seite(String.valueOf(LocalDate.now().getYear()), "beendet,abgeschlossen", "übersichtshof", -1, 0)));
        // The previous year matches none of the three orders, so totalCount is 0 even though a
        // search term is given.
        assertEquals(0, seite(String.valueOf(LocalDate.now().getYear() - 1), "Alle", "übersichtshof", -1, 0).totalCount());
        assertTrue(hauptauftraege.findeVerfuegbareJahre().contains(LocalDate.now().getYear()));
        // Worked example: three matches with limit 2 give two rows on the first page.
        assertEquals(2, seite("Alle", "Alle", "übersichtshof", 2, 0).rows().size());
        // The single row on the second page is the first order created, so the overview lists it
        // after the two newer ones.
        assertEquals(List.of(offen), ids(seite("Alle", "Alle", "übersichtshof", 2, 2)));
    }

    // --- Produktion erfassen (P3, G3) ---

    @Test
    void produktionDirektAuchAlsEigenproduktion() throws Exception {
        // One call creates the main order, the item and the production; its status begonnen must
        // show on the main order.
        ProduktionService.KompletteProduktionAnlageErgebnis lohn = Produktionsdaten.produktion(
                Produktionsdaten.kunde("Laufkundin"), "begonnen", "Lohn", Produktionsdaten.BAG_IN_BOX, 4);
        assertTrue(lohn.isNeuErstellt());
        assertEquals("begonnen", status(lohn.getHauptauftragId()));
        assertEquals("Lohn", produktionen.findById(lohn.getProdId()).getProduktionstyp());
        // No raw material is passed in, yet the item ends up with APFEL.
        assertEquals(Produktionsdaten.APFEL, auftraege.findById(lohn.getAuftragId()).getRohstoff());

        ProduktionService.KompletteProduktionAnlageErgebnis eigen = Produktionsdaten.produktion(
                1, "beendet", "Eigenproduktion", Produktionsdaten.FLASCHE, 120, Produktionsdaten.BAG_IN_BOX, 15);
        assertEquals("beendet", status(eigen.getHauptauftragId()));
        assertEquals("Eigenproduktion", produktionen.findById(eigen.getProdId()).getProduktionstyp());
        assertEquals(List.of(120, 15), new ProduktionspositionService().findByProduktion(eigen.getProdId()).stream()
                .map(ProduktionspositionDTO::getMenge).toList());

        // Ohne Hauptauftrag wird nichts gespeichert
        var ohne = new ProduktionService.KompletteProduktionAnlageAnfrage();
        // The request gets an order, a production and a status but leaves its main order unset;
        // the service must answer with IllegalArgumentException.
        ohne.auftrag = auftraege.findById(lohn.getAuftragId());
        ohne.produktion = new ProduktionDTO();
        ohne.auftragStatus = "beendet";
        assertThrows(IllegalArgumentException.class, () -> produktionen.speichereKompletteProduktionAnlage(ohne));
    }

    // --- Posten bearbeiten, beenden, freigeben (P4, G4, G6 Sperre, G1 Aktualisieren) ---

    @Test
    void postenDurchlaeuftOffenBegonnenBeendetAbgeschlossenUndWirdGesperrt() throws Exception {
        int kunde = Produktionsdaten.kunde("Lebenszyklus");
        long[] ids = Produktionsdaten.auftrag(kunde, null, Produktionsdaten.BAG_IN_BOX, 20, Produktionsdaten.FLASCHE, 30);
        // An order of another customer, checked at the end to prove that recomputing all statuses
        // leaves it open.
        long[] fremd = Produktionsdaten.auftrag(Produktionsdaten.kunde("Nachbarhof"), null);
        // 18 of the 20 ordered containers are produced as started; the main order follows to
        // begonnen.
        long prod = produziere(ids[1], "begonnen", false, Produktionsdaten.BAG_IN_BOX, 18);
        assertEquals("begonnen", status(ids[0]));
        String los = new LosService().findChargeIdByProduktion((int) prod);
        assertNotNull(los, "Nach einer neuen Produktion entsteht ein Los");
        // Eine zweite Neuanlage für denselben Posten wird abgewiesen (Transaktion zurückgerollt)
        SQLException doppelt = assertThrows(SQLException.class, () -> produziere(ids[1], "begonnen", false, Produktionsdaten.FLASCHE, 1));
        assertTrue(doppelt.getCause() instanceof IllegalStateException);

        // The update replaces the positions with 18 and 55 and finishes the only item, so the main
        // order reads beendet.
        produziere(ids[1], "beendet", true, Produktionsdaten.BAG_IN_BOX, 18, Produktionsdaten.FLASCHE, 55);
        assertEquals("beendet", status(ids[0]), "Status sofort sichtbar, nicht aus dem Cache");
        // Die alten Positionen werden deaktiviert, die neuen aktiv gespeichert
        assertEquals(List.of(18, 55), new ProduktionspositionService().findByProduktion(prod).stream()
                .filter(p -> "Aktiv".equals(p.getStatus())).map(ProduktionspositionDTO::getMenge).toList());
        // A second, started item is added to the same main order. With one item finished and one
        // started, the main order reads begonnen again. It reads beendet only after the second
        // item ends too.
        ProduktionService.KompletteProduktionAnlageErgebnis zweiter = Produktionsdaten.posten(ids[0], kunde, "begonnen",
                Produktionsdaten.FLASCHE, 12);
        assertEquals("begonnen", status(ids[0]));
        produziere(zweiter.getAuftragId(), "beendet", true, Produktionsdaten.FLASCHE, 12);
        assertEquals("beendet", status(ids[0]));
        // Before release, neither editing nor deleting is locked.
        assertFalse(produktionen.istBearbeitungGesperrtFuerAuftrag(ids[1]));
        assertFalse(produktionen.istLoeschenGesperrtFuerProduktion(prod));

        // Origins are attached to the lots of both productions before the bulk release; the second
        // lot is looked up through its production.
        herkunftZumLos(los);
        herkunftZumLos(new LosService().findChargeIdByProduktion((int) zweiter.getProdId()));
        // Releases both productions in one call as the admin user, with a fixed reason text.
        new ProduktionsfreigabeService().freigebenBulk(List.of(prod, zweiter.getProdId()), TestDatenbank.ADMIN,
                "Freigabe (Lieferschein-Export)");
        // Once every production is released, the main order becomes abgeschlossen and both locks
        // apply.
        assertEquals("abgeschlossen", status(ids[0]));
        assertTrue(produktionen.istBearbeitungGesperrtFuerAuftrag(ids[1]));
        assertTrue(produktionen.istLoeschenGesperrtFuerProduktion(prod));
        // The exact user-facing reason text is part of the contract.
        assertEquals("Löschen nicht möglich – die Produktion ist freigegeben.", produktionen.begruendungLoeschenGesperrt(prod));
        // Bulk delete by main order throws, and the production's delete status stays null, so
        // nothing was marked.
        assertThrows(IllegalStateException.class, () -> produktionen.loescheProduktionenByHauptauftrag(ids[0]));
        assertNull(produktionen.findById(prod).getDeleteStatus());

        // "Aktualisieren" in der Übersicht: beide freigegebenen Posten bleiben abgeschlossen, fremde unberührt
        hauptauftraege.korrigiereAlleStatus();
        assertEquals("abgeschlossen", status(ids[0]));
        // The neighbouring order's item is still offen after the full recompute.
        assertEquals("offen", auftraege.findById(fremd[1]).getStatus());
    }

    // --- Produktionsdetails (G5) ---

    @Test
    void produktionsdetailsAendernUndLoeschen() throws Exception {
        var ergebnis = Produktionsdaten.produktion(Produktionsdaten.kunde("Details"), "beendet", "Lohn", Produktionsdaten.BAG_IN_BOX, 7);
        // Ansicht: Produktionen des Auftrags
        List<ProduktionDTO> liste = produktionen.findByAuftrag(ergebnis.getAuftragId());
        // The details view lists exactly the one production of this order.
        assertEquals(List.of(ergebnis.getProdId()), liste.stream().map(ProduktionDTO::getProdId).toList());

        // "Ändern" der Bemerkung, dann "Löschen" wie im ProduktionsDetailsDialog
        ProduktionDTO prod = produktionen.findById(ergebnis.getProdId());
        prod.setBemerkung("Nachgezählt");
        // aktualisiereProduktion writes the changed remark; the reload shows it stored.
        produktionen.aktualisiereProduktion(prod);
        assertEquals("Nachgezählt", produktionen.findById(ergebnis.getProdId()).getBemerkung());
        // Null means deletion is not locked for this unreleased production.
        assertNull(produktionen.begruendungLoeschenGesperrt(ergebnis.getProdId()));
        // Reloaded so the delete update starts from the stored row, including the new remark.
        prod = produktionen.findById(ergebnis.getProdId());
        prod.setDeleteStatus("deleted");
        produktionen.aktualisiereProduktion(prod);
        // A production marked deleted must show up in the list of deleted and archived productions
        // under its Prod_ID.
        assertTrue(produktionen.findeGeloeschteUndArchivierte().stream()
                .anyMatch(z -> ((Number) z.get("Prod_ID")).longValue() == ergebnis.getProdId()));
    }

    // --- Herkunft (P6) ---

    /** Wie "Herkunft bearbeiten": Herkunft eines Lieferanten anlegen und dem Los zuordnen. */
    private long herkunftZumLos(String los) throws Exception {
        HerkunftDTO h = new HerkunftDTO();
        // The origin belongs to a supplier customer and carries type, method, varieties, quantity,
        // today's arrival date and country.
        h.setKndId(Produktionsdaten.kunde("Obstlieferant"));
        h.setHerkunftsart("Lohnanlieferung");
        h.setProduktionsmethode("IP Suisse");
        h.setSorte("Gala, Boskoop");
        h.setMengeKg(350.0);
        h.setEingangsdatum(java.sql.Date.valueOf(LocalDate.now()));
        h.setHerkunftsland("CH");
        HerkunftService herkunft = new HerkunftService();
        // The origin is created first, then linked to the lot by its new ID; that ID is returned
        // for the assertions.
        long id = herkunft.erstelleHerkunft(h);
        herkunft.erstelleEinsatzVerknuepfung(los, id);
        return id;
    }

    @Test
    void herkunftWirdDemLosDerProduktionZugeordnet() throws Exception {
        ProduktionService.KompletteProduktionAnlageErgebnis p = Produktionsdaten.produktion(
                Produktionsdaten.kunde("Mostkundin"), "begonnen", "Lohn", Produktionsdaten.FLASCHE, 40);
        // Here the lot is looked up by order ID, whereas the other tests go by production ID.
        String los = new LosService().findChargeIdByAuftrag((int) p.getAuftragId());
        long herkunft = herkunftZumLos(los);
        // The overview rows for the lot must contain this origin with its varieties.
        assertTrue(new HerkunftService().ladeHerkunftUebersichtZeilenFuerCharge(los).stream()
                .anyMatch(z -> ((Number) z.get("Herkunft_ID")).longValue() == herkunft && "Gala, Boskoop".equals(z.get("Sorte"))));
    }

    @Test
    void herkuenfteEinerProduktionWerdenUeberIhrLosGeladen() throws Exception {
        int prod = (int) Produktionsdaten.produktion(Produktionsdaten.kunde("Ladehof"), "begonnen", "Lohn",
                Produktionsdaten.FLASCHE, 25).getProdId();
        long herkunft = herkunftZumLos(new LosService().findChargeIdByProduktion(prod));
        assertTrue(new HerkunftService().findByProduktion(prod).stream().anyMatch(h -> h.getHerkunftId() == herkunft));
    }

    @Test
    void herkunftseintragWirdSeinerProduktionZugeordnet() throws Exception {
        int prod = (int) Produktionsdaten.produktion(Produktionsdaten.kunde("Zukaufhof"), "begonnen", "Lohn",
                Produktionsdaten.FLASCHE, 25).getProdId();
        // Creates an entry tied to the production and its lot, a supplier, null, type Zukauf, 80.0
        // and a remark. Saving it must report true.
        assertTrue(HerkunftManager.speichereHerkunftEintrag(HerkunftManager.erstelleHerkunftEintrag(prod,
                new LosService().findChargeIdByProduktion(prod), Produktionsdaten.kunde("Obstlieferant"), null, "Zukauf",
                80.0, "Nachlieferung")));
        assertTrue(HerkunftManager.ladeHerkunftZuProduktion(prod).stream().anyMatch(e -> "Nachlieferung".equals(e.getBemerkung())));
    }

    @Test
    void alleHerkuenfteEinerProduktionWerdenGeloescht() throws Exception {
        int prod = (int) Produktionsdaten.produktion(Produktionsdaten.kunde("Räumhof"), "begonnen", "Lohn",
                Produktionsdaten.FLASCHE, 25).getProdId();
        long herkunft = herkunftZumLos(new LosService().findChargeIdByProduktion(prod));
        HerkunftService service = new HerkunftService();
        // After deleting all origins of the production, the origin row is gone and no usage rows
        // remain for the production.
        service.loescheAlleHerkunftZuProduktion(prod);
        assertNull(service.findById(herkunft));
        assertTrue(new EinsatzService().findByProduktion(prod).isEmpty());
    }

    // --- Bemerkungen (P9, G8) ---

    @Test
    void bemerkungenVonKundeUndProduzentWerdenGelesenUndGeaendert() throws Exception {
        // The remark on the main order is the customer remark at order level.
        long[] ids = Produktionsdaten.auftrag(Produktionsdaten.kunde("Bemerkungshof"), "Bitte anrufen");
        // A production exists before the producer remark is set, and the call's true result is
        // asserted.
        produziere(ids[1], "begonnen", false, Produktionsdaten.FLASCHE, 5);
        auftraege.aktualisiereBemerkung(ids[1], "Birnen separat lagern");
        assertTrue(produktionen.aktualisiereProduzentenBemerkungByAuftrag(ids[1], "Saft 2x gefiltert"));

        // The overview combines the order-level customer remark with, per item, the customer and
        // producer remarks.
        dto.BemerkungenUebersichtDTO u = produktionen.ladeBemerkungenUebersicht(ids[0]);
        assertEquals("Bitte anrufen", u.getAuftragBemerkungKunde());
        assertEquals(1, u.getPostenCount());
        assertEquals("Birnen separat lagern", u.getPosten().get(0).getKundeBemerkung());
        assertEquals("Saft 2x gefiltert", u.getPosten().get(0).getProduzentBemerkung());
    }

    // --- Löschen, Wiederherstellen, Archiv (P10, P11, G6, G7) ---

    @Test
    void auftragUndPostenWerdenWeichGeloeschtUndWiederhergestellt() throws Exception {
        long[] ids = Produktionsdaten.auftrag(Produktionsdaten.kunde("Löschhof"), null);
        long prod = produziere(ids[1], "beendet", false, Produktionsdaten.FLASCHE, 8);

        // Posten: wie "Löschen" / "Wiederherstellen" im Postendialog
        ProduktionDTO p = produktionen.findById(prod);
        // Marks production and item deleted as separate steps, then recomputes the main order's
        // status before asking whether it counts as deleted.
        p.setDeleteStatus("deleted");
        produktionen.aktualisiereProduktion(p);
        auftraege.setzeDeleteStatus(ids[1], "deleted");
        hauptauftraege.korrigiereStatus(ids[0]);
        assertTrue(hauptauftraege.pruefeUndMarkiereHauptauftragAlsGeloescht(ids[0]));
        // Restoring the item and the production clears the production's delete status again.
        auftraege.wiederherstelleAuftrag(ids[1]);
        produktionen.wiederherstelleProduktion(prod);
        assertNull(produktionen.findById(prod).getDeleteStatus());

        // Ganzer Auftrag: wie "⋮ → Löschen" in der Übersicht
        assertEquals(1, produktionen.loescheProduktionenByHauptauftrag(ids[0]));
        hauptauftraege.setzeDeleteStatus(ids[0], "deleted");
        // A main order marked deleted drops out of the overview search.
        assertTrue(ids(seite("Alle", "Alle", "löschhof", -1, 0)).isEmpty());
        // The main order and its production are restored separately; only then does the search
        // find it again.
        hauptauftraege.wiederherstelleHauptauftrag(ids[0]);
        produktionen.wiederherstelleProduktion(prod);
        assertEquals(1, seite("Alle", "Alle", "löschhof", -1, 0).totalCount());
    }

    @Test
    void geloeschteUndArchivierteWerdenWiederhergestelltUndEndgueltigGeloescht() throws Exception {
        long[] ids = Produktionsdaten.auftrag(Produktionsdaten.kunde("Archivhof"), null);
        long prod = produziere(ids[1], "beendet", false, Produktionsdaten.BAG_IN_BOX, 2);

        // An archived main order appears in the deleted/archived list and vanishes from the
        // overview; lifting the archive takes it off that list.
        hauptauftraege.archiviereHauptauftrag(ids[0]);
        assertTrue(enthalten(hauptauftraege.findeGeloeschteUndArchivierte(), ids[0]));
        assertEquals(0, seite("Alle", "Alle", "archivhof", -1, 0).totalCount());
        hauptauftraege.archivierungAufheben(ids[0]);
        assertFalse(enthalten(hauptauftraege.findeGeloeschteUndArchivierte(), ids[0]));

        // Final deletion follows the soft delete here. Afterwards main order, item and production
        // are all gone.
        hauptauftraege.setzeDeleteStatus(ids[0], "deleted");
        assertTrue(hauptauftraege.loescheHauptauftragKomplett(ids[0]));
        assertNull(hauptauftraege.findById(ids[0]));
        assertNull(auftraege.findById(ids[1]));
        assertNull(produktionen.findById(prod));
    }

    @Test
    void endgueltigGeloeschterAuftragWirdNichtMehrGefunden() throws Exception {
        long[] ids = Produktionsdaten.auftrag(Produktionsdaten.kunde("Endlöschhof"), null);
        // Der Auftrag wurde vorher angezeigt
        assertNotNull(hauptauftraege.findById(ids[0]));

        // Again, delete status first, then final deletion; afterwards the lookup returns null.
        hauptauftraege.setzeDeleteStatus(ids[0], "deleted");
        assertTrue(hauptauftraege.loescheHauptauftragKomplett(ids[0]));
        assertNull(hauptauftraege.findById(ids[0]));
    }

    private static boolean enthalten(List<Map<String, Object>> zeilen, long hauptauftrag) {
        // Same Number-based ID read as in ids(), over rows of the deleted/archived list.
        return zeilen.stream().anyMatch(z -> ((Number) z.get("Hauptauftrag_ID")).longValue() == hauptauftrag);
    }

    // --- Journal (G12) ---

    @Test
    void journalFiltertNachZeitraumUndBlaettert() throws Exception {
        int kunde = Produktionsdaten.kunde("Journal");
        // Three finished productions with explicit timestamps on three consecutive days at the
        // same hour, all for one customer.
        for (int tag = 1; tag <= 3; tag++) {
            Produktionsdaten.produktion(Timestamp.valueOf(LocalDate.of(2015, 3, tag).atTime(10, 0)), kunde, "beendet", "Lohn",
                    Produktionsdaten.BAG_IN_BOX, 2);
        }
        // "Jahr" 2015 in Seiten zu zwei Einträgen
        Timestamp von = Timestamp.valueOf(LocalDate.of(2015, 1, 1).atStartOfDay());
        Timestamp bis = Timestamp.valueOf(LocalDate.of(2016, 1, 1).atStartOfDay());
        ProduktionRepo.ProduktionPage seite1 = produktionen.findeAlleMitKundenInfoGefiltertPage(von, bis, 2, 0);
        ProduktionRepo.ProduktionPage seite2 = produktionen.findeAlleMitKundenInfoGefiltertPage(von, bis, 2, 2);
        assertEquals(3, seite1.totalCount());
        assertEquals(2, seite1.rows().size());
        assertEquals(1, seite2.rows().size());
        // Ein einzelner Tag (halboffen: 2. März bis 3. März ausschliesslich)
        assertEquals(1, produktionen.findeAlleMitKundenInfoGefiltertPage(
                Timestamp.valueOf(LocalDate.of(2015, 3, 2).atStartOfDay()),
                Timestamp.valueOf(LocalDate.of(2015, 3, 3).atStartOfDay()), 100, 0).totalCount());
    }
}
