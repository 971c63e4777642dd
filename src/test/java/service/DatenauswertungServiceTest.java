/*
 * Tests DatenauswertungService reports against a fixed set of pasteurised productions in 2011 and
 * 2012, created once in daten. The tests check litre sums per month, year, fruit type, processing
 * type, container and customer, and the status counts. They also check the volume report, which
 * counts only productions with accounts. PDF export through DatenauswertungPDFGenerator is checked
 * by extracting the text with PDFBox. Maintenance of the report layout and the account rules go
 * through RapportMengenLayoutPflegeService, ProduktionsVoreinstellungVerwaltungService and
 * KategorieService. Expected sums are derived from the four productions, so adding a production in
 * these years changes most of the assertions.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dto.FiltrationDTO;
import dto.RohstoffDTO;

import gui.dialog.MengenrapportKategorieDialog;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import repo.RapportMengenLayoutRepo;

import testsupport.Meldungen;
import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

import util.DatenauswertungPDFGenerator;

/**
 * Datenauswertung (I1–I4, E9) über Produktionen der Jahre 2011 und 2012, angelegt wie im Produktionsdialog.
 * Die Jahre gehören nur dieser Klasse, darum sind die Summen genau prüfbar.
 */
class DatenauswertungServiceTest {

    /**
     * A new instance per test, as JUnit creates one per test method.
     */
    private final DatenauswertungService service = new DatenauswertungService();

    @BeforeAll
    static void daten() throws Exception {
        TestDatenbank.start();
        Produktionsdaten.stammdaten();
        for (String art : List.of("Boskoop", "Williams")) {
            // Adds fruit types Boskoop and Williams and the filtration Feinfiltriert, all used by
            // the productions below.
            new RohstoffService().erstelleRohstoff(new RohstoffDTO(0, art, "Aktiv"));
        }
        new FiltrationService().erstelleFiltration(new FiltrationDTO(0, "Feinfiltriert", "Aktiv"));
        // A 3-litre container tied to account 2200, the account the volume report and the E9 test
        // use.
        Produktionsdaten.gebinde("BiB 3 L", 3.0, Produktionsdaten.konto("2200"), null);
        long braendli = Produktionsdaten.kunde("Brändli");
        long zwicky = Produktionsdaten.kunde("Zwicky");
        String apfel = Produktionsdaten.APFEL;
        String trueb = Produktionsdaten.NATURTRUEB;
        // 2011 September: 10 × 3 L = 30 L. This is the previous-year value for month index 8.
        produktion("2011-09-10T09:00", braendli, "beendet", apfel, trueb, null, null, "BiB 3 L", 10);
        // 2012 September: 20 × 3 L = 60 L, with both accounts set, so it counts in the volume
        // report.
        produktion("2012-09-15T09:00", braendli, "beendet", apfel, trueb, "1110", "3200", "BiB 3 L", 20);
        // Williams, clarified: 30 bottles plus 4 × 3 L. The type comparison below gives 42 L for
        // this production.
        produktion("2012-10-02T10:00", zwicky, "beendet", "Williams", "Feinfiltriert", "1120", "3100",
                Produktionsdaten.FLASCHE, 30, "BiB 3 L", 4);
        // A started production without accounts: 10 L of apple in October 2012, left out of the
        // volume report.
        produktion("2012-10-20T10:00", zwicky, "begonnen", apfel, trueb, null, null, Produktionsdaten.BAG_IN_BOX, 2);
    }

    /** Pasteurisierte Produktion zum gewählten Zeitpunkt, mit Frucht- und Verarbeitungskonto (Kontonummer oder null). */
    private static void produktion(String zeit, long kunde, String status, String art, String filtration, String artKonto,
            String verarbeitungKonto, Object... gebindeUndMenge) throws SQLException {
        // Parses the ISO local date-time into a Timestamp and looks up account ids by number; a
        // null number stays null.
        Produktionsdaten.produktion(Timestamp.valueOf(LocalDateTime.parse(zeit)), kunde, status, art,
                Produktionsdaten.PASTEURISIERT, filtration, artKonto == null ? null : Produktionsdaten.konto(artKonto),
                verarbeitungKonto == null ? null : Produktionsdaten.konto(verarbeitungKonto), gebindeUndMenge);
    }

    @BeforeEach
    void anmelden() {
        // Runs before every test, so each test starts logged in through TestDatenbank.anmelden.
        TestDatenbank.anmelden();
    }

    /** I1 Übersicht/Monatsvergleich: Liter je Monat (Stück × Gebindevolumen), Jahr gegen Vorjahr. */
    @Test
    void litersummenJeMonatUndJahr() throws Exception {
        List<String> jahre = List.copyOf(service.ladeVerfuegbareJahre());
        // Years come back newest first: 2012 before 2011.
        assertTrue(jahre.indexOf("2012") >= 0 && jahre.indexOf("2012") < jahre.indexOf("2011"));
        Map<String, Double> monat = service.ladeMonatsDaten("2012").stream()
                .collect(Collectors.toMap(r -> (String) r.get("Monat"), r -> (Double) r.get("Liter")));
        // October 52 L = 42 L Williams + 10 L from the started production.
        assertEquals(Map.of("9", 60.0, "10", 52.0), monat);
        Map<String, Object> vergleich = service.ladeMonatsvergleichVorjahr("2012");
        // Index 8 is September (January is 0): 60 L in 2012 against 30 L in 2011.
        assertEquals(60.0, ((List<?>) vergleich.get("valuesAktuell")).get(8));
        assertEquals(30.0, ((List<?>) vergleich.get("valuesVorjahr")).get(8));
        // Whole year 112 = 60 + 52; restricting to month 10 gives 52.
        assertEquals(112.0, service.ladeGesamtLiterJahrOptionalMonat("2012", null));
        assertEquals(52.0, service.ladeGesamtLiterJahrOptionalMonat("2012", 10));
    }

    /** I1 Arten, Verarbeitungstypen, Gebinde-Ranking, Status und Top-Kunden eines Jahres. */
    @Test
    void berichteNachArtKundeGebindeUndStatus() throws Exception {
        Map<Object, Object> arten = service.ladeArtVergleichDaten("2012").stream()
                .collect(Collectors.toMap(r -> r.get("Rohstoff"), r -> r.get("Liter")));
        // Apple 70 = 60 + 10; Williams 42.
        assertEquals(Map.of(Produktionsdaten.APFEL, 70.0, "Williams", 42.0), arten);
        Map<String, Object> verarbeitung = service.ladeVerarbeitungGeklaertNaturtruebMonatsliter("2012");
        // Cloudy (naturtrüb) in September and October is 60 and 10, clarified (geklärt) is 0 and
        // 42, read as list indices 8 and 9.
        assertEquals(List.of(60.0, 10.0), ((List<?>) verarbeitung.get("naturtrueb")).subList(8, 10));
        assertEquals(List.of(0.0, 42.0), ((List<?>) verarbeitung.get("geklaert")).subList(8, 10));
        List<Map<String, Object>> gebinde = service.ladeGebindeLiterRanking("2012", 5);
        assertEquals("BiB 3 L", gebinde.get(0).get("name"));
        // 3-litre container 2012: 60 + 12 = 72 L, which ranks it first.
        assertEquals(72.0, gebinde.get(0).get("liter"));
        List<Map<String, Object>> kunden = service.ladeTopKundenNachLiter("2012", 5);
        // Customers are ranked by litres: the first customer's 60 L ahead of the second's 52 L.
        assertEquals(List.of("Anna Brändli", "Anna Zwicky"), kunden.stream().map(k -> k.get("name")).toList());
        // Status counts include the started production: two finished and one started in 2012.
        assertEquals(Long.valueOf(2), service.ladeAuftragStatusVerteilung("2012").get("beendet"));
        assertEquals(Long.valueOf(1), service.ladeAuftragStatusVerteilung("2012").get("begonnen"));
    }

    /** I2: Mengenrapport ordnet kontierte Produktionen über Rapport-Konto und Gebinde-Konto den Meldezeilen zu. */
    @Test
    void mengenrapportNachMeldeschema() throws Exception {
        Map<String, Object> rapport = service.ladeMengenrapportObstverarbeitungDaten("2012");
        @SuppressWarnings("unchecked")
        Map<String, Double> kat = (Map<String, Double>) rapport.get("kategorien");
        // Only the two productions with accounts count: 60 L in the Bag-in-Box row and 42 L in the
        // pressed-juice row, 102 L in total.
        assertEquals(60.0, kat.get("1.2_Bag-in-Box"));
        assertEquals(42.0, kat.get("1.1_Süssmost_gepresst"));
        assertEquals(102.0, rapport.get("gesamtLiter"));
        assertEquals(100.0, rapport.get("lohnProzent"));
        // "Alle" is not a single year; the IllegalArgumentException comes back wrapped in an
        // SQLException.
        SQLException alle = assertThrows(SQLException.class, () -> service.ladeMengenrapportObstverarbeitungDaten("Alle"));
        assertTrue(alle.getCause() instanceof IllegalArgumentException);
    }

    /** I3: Diagramm (PNG-Schnappschuss) und Mengenrapport als PDF, wie «Exportieren» sie schreibt. */
    @Test
    void diagrammUndRapportAlsPdf(@TempDir Path ordner) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 400×200 PNG is enough as the chart image.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        Map<String, String> betrieb = Map.of("Name", "Mosterei Sonnhalde", "Strasse", "Obstgasse", "Hausnummer", "12",
                "PLZ", "8500", "Ort", "Frauenfeld");
        File diagramm = ordner.resolve("top-kunden.pdf").toFile();
        assertTrue(DatenauswertungPDFGenerator.generateChartPDF(png.toByteArray(), "Top-Kunden nach Liter 2012", diagramm,
                betrieb, new DatenauswertungPDFGenerator.ChartPdfTable(List.of("Kunde", "Liter"),
                        List.<String[]>of(new String[] {"Anna Brändli", "60 L"}))));
        File rapport = ordner.resolve("mengenrapport.pdf").toFile();
        assertTrue(DatenauswertungPDFGenerator.generateRapportPDF(service.ladeMengenrapportObstverarbeitungDaten("2012"),
                "Mengenrapport (Meldeschema)", rapport, betrieb));
        // The check uses only a prefix of the customer name, so it passes whether or not the
        // umlaut survives text extraction.
        assertTrue(text(diagramm).contains("Anna Br") && text(diagramm).contains("Mosterei Sonnhalde"));
        String rapportText = text(rapport);
        assertTrue(rapportText.contains("Mengenrapport Obstverarbeitung 2012") && rapportText.contains("Bag-in-Box"), rapportText);
        // Empty image bytes make generation return false.
        assertFalse(DatenauswertungPDFGenerator.generateChartPDF(new byte[0], "leer", diagramm, betrieb));
    }

    /** I3: Diagramm mit langer Tabelle – die Kopfzeile nennt so viele Seiten, wie das PDF hat. */
    @Test
    void diagrammPdfNenntDieRichtigeSeitenzahl(@TempDir Path ordner) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        // 84 table rows are enough to run onto a second page.
        List<String[]> zeilen = IntStream.rangeClosed(1, 84)
                .mapToObj(i -> new String[] {"Kunde " + i, i + " L"}).collect(Collectors.toList());
        File diagramm = ordner.resolve("liter-je-kunde.pdf").toFile();
        assertTrue(DatenauswertungPDFGenerator.generateChartPDF(png.toByteArray(), "Liter je Kunde 2012", diagramm,
                Map.of("Name", "Mosterei Sonnhalde"), new DatenauswertungPDFGenerator.ChartPdfTable(List.of("Kunde", "Liter"),
                        zeilen)));
        try (PDDocument doc = PDDocument.load(diagramm)) {
            assertEquals(2, doc.getNumberOfPages());
        }
        String text = text(diagramm);
        // The header must give the real total: "Seite 2 von 2" and no "von 3".
        assertTrue(text.contains("Seite 2 von 2") && !text.contains("von 3"), text);
    }

    private static String text(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    /** I4: geänderte Meldezeile erscheint im Rapport; ein Aggregationsschlüssel darf nur einmal vorkommen. */
    @Test
    void layoutPflegeAendertRapportzeile() throws Exception {
        RapportMengenLayoutPflegeService pflege = new RapportMengenLayoutPflegeService();
        // Uses the first layout and the row keyed 1.4_Apfelschaumwein in it.
        int layout = pflege.listLayouts().get(0).layoutId();
        RapportMengenLayoutRepo.ZeileMitId z = pflege.listZeilen(layout).stream()
                .filter(r -> "1.4_Apfelschaumwein".equals(r.aggregationsSchluessel())).findFirst().orElseThrow();
        // Only the label changes; every other field is passed back unchanged.
        pflege.updateZeile(z.zeileId(), layout, z.sortierung(), z.anzeigeNr(), "Apfelschaumwein / Cidre", z.zeilenTyp(),
                z.aggregationsSchluessel(), z.summeSchluesselListe(), z.aggregationsSchluessel());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> zeilen = (List<Map<String, Object>>) service
                .ladeMengenrapportObstverarbeitungDaten("2012").get("rapportTabelleZeilen");
        assertTrue(zeilen.stream().anyMatch(r -> "Apfelschaumwein / Cidre".equals(r.get("kategorie"))));
        // A second row with an existing aggregation key is rejected; the IllegalArgumentException
        // comes back wrapped in an SQLException.
        SQLException doppelt = assertThrows(SQLException.class, () -> pflege.insertZeile(layout, 999, "1.9", "Doppelt",
                z.zeilenTyp(), "1.4_Apfelschaumwein", null));
        assertTrue(doppelt.getCause() instanceof IllegalArgumentException);
    }

    /** I4: «Kategorie bearbeiten» einer Einzelwert-Zeile mit Konto, unverändert gespeichert, legt kein zweites Match an. */
    @Test
    void kategorieBearbeitenOhneAenderungVerdoppeltKeinMatch() throws Exception {
        // The dialog needs a display, so the test is skipped where DISPLAY is unset.
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm (DISPLAY)");
        RapportMengenLayoutPflegeService pflege = new RapportMengenLayoutPflegeService();
        int layout = pflege.listLayouts().get(0).layoutId();
        List<RapportMengenLayoutRepo.MatchMitId> vorher = pflege.listMatches(layout);
        // Picks a DATEN row whose trimmed aggregation key matches a match that has a report
        // account.
        RapportMengenLayoutRepo.ZeileMitId zeile = pflege.listZeilen(layout).stream()
                .filter(z -> "DATEN".equals(z.zeilenTyp()) && vorher.stream().anyMatch(m -> m.rapportKonto() != null
                        && z.aggregationsSchluessel() != null
                        && z.aggregationsSchluessel().trim().equals(m.aggregationsSchluessel())))
                .findFirst().orElseThrow();
        Constructor<MengenrapportKategorieDialog> neu = MengenrapportKategorieDialog.class.getDeclaredConstructor(
                Window.class, int.class, RapportMengenLayoutRepo.ZeileMitId.class, List.class,
                RapportMengenLayoutPflegeService.class);
        neu.setAccessible(true);
        Method save = MengenrapportKategorieDialog.class.getDeclaredMethod("save");
        save.setAccessible(true);
        MengenrapportKategorieDialog[] dlg = new MengenrapportKategorieDialog[1];
        // The dialog is built on the Swing event thread; checked exceptions are rethrown as
        // IllegalStateException so invokeAndWait reports them.
        SwingUtilities.invokeAndWait(() -> {
            try {
                dlg[0] = neu.newInstance(null, layout, zeile, pflege.listZeilen(layout), pflege);
            } catch (ReflectiveOperationException | SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        // Eine Fehlermeldung schliessen, wie der Benutzer mit OK
        Meldungen.aufrufenUndSchliessen(dlg[0], save);
        // Saving unchanged must leave the number of matches as before.
        assertEquals(vorher.size(), pflege.listMatches(layout).size());
    }

    /** E9: Produktionskontierung und Kontenrahmen – nur Fruchtkonten für Produktarten, neue Konten nur 1000–4999. */
    @Test
    void produktionskontierungUndKontenrahmen() throws Exception {
        ProduktionsVoreinstellungVerwaltungService kontierung = new ProduktionsVoreinstellungVerwaltungService();
        Map<String, Object> boskoop = kontierung.ladeAlleAuftragsbezuege().stream()
                .filter(z -> "Boskoop".equals(z.get(ProduktionsVoreinstellungVerwaltungService.KEY_STAMM_BEZ)))
                .findFirst().orElseThrow();
        int boskoopKonto = Produktionsdaten.konto("1113");
        // Assigns fruit account 1113 to Boskoop; the overview must then show that account id for
        // Boskoop.
        kontierung.speichernBearbeitung(boskoop, boskoopKonto);
        assertTrue(kontierung.ladeUebersichtZeilen().stream().anyMatch(z -> "Boskoop".equals(
                z.get(ProduktionsVoreinstellungVerwaltungService.KEY_STAMM_BEZ))
                && Integer.valueOf(boskoopKonto).equals(z.get(ProduktionsVoreinstellungVerwaltungService.KEY_KATEGORIE_ID))));
        // A missing account is rejected, and so is container account 2200, because it is not a
        // fruit account.
        assertThrows(IllegalArgumentException.class, () -> kontierung.speichernBearbeitung(boskoop, null));
        int gebindeKonto = Produktionsdaten.konto("2200");
        assertThrows(IllegalArgumentException.class, () -> kontierung.speichernBearbeitung(boskoop, gebindeKonto));

        KategorieService konten = new KategorieService();
        // 1190 lies inside 1000–4999 and becomes an active fruit account.
        int neu = konten.legeNeuesKontoAn("1190", "Mostbirnen", "Aktiv");
        assertTrue(konten.findAktiveFruchtKontenMitBezeichnung().stream().anyMatch(k -> k.getKategorieId() == neu));
        // 5000 is outside the allowed range and is rejected.
        assertThrows(IllegalArgumentException.class, () -> konten.legeNeuesKontoAn("5000", "Ausserhalb", "Aktiv"));
    }
}
