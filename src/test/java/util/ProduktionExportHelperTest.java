/*
 * Checks the delivery-note PDF, the production overview PDF and delivery-note printing by calling
 * ProduktionExportHelper's private methods by reflection, on a helper created without a parent
 * window. The class sets up master data and company data once, and each test creates its own
 * finished order through Produktionsdaten, so assertions look for that order's id or customer
 * name. PDFs go to a JUnit temporary folder and are read back as text, with whitespace collapsed
 * to single spaces so line breaks do not affect the matches.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import service.AuftragService;
import service.HauptauftragService;
import service.KundeService;
import service.LieferscheinService;
import service.ProduktionService;

import testsupport.Druckwarteschlange;
import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

/**
 * Lieferschein (P7) und Produktionsübersicht (P8): die PDFs, die "Als PDF speichern…" bzw. der Export
 * schreiben, und der Lieferschein in der Druckwarteschlange. Die Schritte laufen über die (privaten)
 * Methoden von {@link ProduktionExportHelper}, die die Dialoge nach der Datei- bzw. Druckerwahl aufrufen.
 */
class ProduktionExportHelperTest {

    /**
     * One helper per test instance; the null first argument means no parent window.
     */
    private final ProduktionExportHelper helper = new ProduktionExportHelper(null, new HauptauftragService(),
            new AuftragService(), new ProduktionService(), new KundeService());

    @TempDir
    Path ordner;

    @BeforeAll
    static void start() throws Exception {
        TestDatenbank.start();
        Produktionsdaten.stammdaten();
        Produktionsdaten.eigenbetrieb();
    }

    @BeforeEach
    void anmelden() {
        // Logs in again before each test, because the services need a logged-in session.
        TestDatenbank.anmelden();
    }

    /**
     * Finds the first declared method with this name and argument count and invokes it on helper;
     * primitive parameters such as int accept the boxed arguments passed here.
     */
    private Object privat(String name, Object... args) throws Exception {
        Method m = Arrays.stream(ProduktionExportHelper.class.getDeclaredMethods())
                .filter(x -> x.getName().equals(name) && x.getParameterCount() == args.length).findFirst().orElseThrow();
        m.setAccessible(true);
        return m.invoke(helper, args);
    }

    private static String text(File pdf) throws Exception {
        try (PDDocument d = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(d);
        }
    }

    /**
     * Every order is finished, Lohn, with 12 Bag-in-Box containers and 40 bottles, and the method
     * returns its main order id.
     */
    private long beendeterAuftrag(String kunde, Timestamp datum) throws Exception {
        return Produktionsdaten.produktion(datum, Produktionsdaten.kunde(kunde), "beendet", "Lohn",
                Produktionsdaten.BAG_IN_BOX, 12, Produktionsdaten.FLASCHE, 40).getHauptauftragId();
    }

    @Test
    void lieferscheinPdfNenntKundePostenUndMengen() throws Exception {
        long ha = beendeterAuftrag("Grünental", new Timestamp(System.currentTimeMillis()));
        List<Map<String, Object>> zeilen = new LieferscheinService().findeLieferscheinDatenFuerHauptauftrag((int) ha);
        File pdf = ordner.resolve("Lieferschein_" + ha + ".pdf").toFile();

        assertTrue(LieferscheinPDFGenerator.generateLieferscheinPDF(zeilen, pdf, castMap(privat("ladeEigenbetriebDaten"))));
        String text = text(pdf).replaceAll("\\s+", " ");
        assertTrue(text.contains("Lieferschein " + ha), text);
        assertTrue(text.contains("Mosterei Sonnenhof AG"), text);
        assertTrue(text.contains("Anna Grünental"), text);
        assertTrue(text.matches(".*1 G-\\d+ Apfel, Naturtrüb, Pasteurisiert Bag-in-Box 5 L .*12 Stk\\. 2 G-.*"), text);
        assertTrue(text.matches(".*2 G-\\d+ Apfel, Naturtrüb, Pasteurisiert Flasche 1 L .*40 Stk\\..*"), text);
    }

    @Test
    void lieferscheinPdfMitNamenAusserhalbDerSchriftkodierung() throws Exception {
        long ha = beendeterAuftrag("Łukasiewicz", new Timestamp(System.currentTimeMillis()));
        List<Map<String, Object>> zeilen = new LieferscheinService().findeLieferscheinDatenFuerHauptauftrag((int) ha);
        File pdf = ordner.resolve("Lieferschein_" + ha + ".pdf").toFile();

        assertTrue(LieferscheinPDFGenerator.generateLieferscheinPDF(zeilen, pdf, castMap(privat("ladeEigenbetriebDaten"))));
        String text = text(pdf).replaceAll("\\s+", " ");
        // Ł is not in the PDF font's encoding and shows up as ?, while the rest of the name is
        // kept and generation still succeeds.
        assertTrue(text.contains("Anna ?ukasiewicz"), text);
    }

    @Test
    void produktionsuebersichtFasstDenZeitraumZusammen() throws Exception {
        // Two orders for the same customer, one on 5 March 2019 inside the range and one on 1
        // April 2019 outside it.
        long drin = beendeterAuftrag("Zeitraumhof", Timestamp.valueOf("2019-03-05 10:00:00"));
        long draussen = beendeterAuftrag("Zeitraumhof", Timestamp.valueOf("2019-04-01 10:00:00"));
        LocalDate tag = LocalDate.of(2019, 3, 5);
        File pdf = ordner.resolve("Uebersicht.pdf").toFile();

        // Start and end are both 5 March, so the range covers exactly that day.
        String inhalt = (String) privat("buildProduktionsuebersichtContent", tag, tag);
        assertTrue((Boolean) privat("erstellePDF", inhalt, pdf, "Produktions-Übersicht"));
        String text = text(pdf).replaceAll("\\s+", " ");
        assertTrue(text.contains("Zeitraum: 05.03.2019 bis 05.03.2019"), text);
        assertTrue(text.contains(drin + " 05.03.2019"), text);
        assertFalse(text.contains(draussen + " 01.04.2019"), text);
        // Only the order inside the range counts: 12 Bag-in-Box of 5 L plus 40 bottles of 1 L
        // gives 60 + 40 = 100 L.
        assertTrue(text.contains("Gesamt Produktionsmenge: 100 L"), text);
        // The containers counted are 12 + 40 = 52.
        assertTrue(text.contains("Gesamt Gebinde: 52 Stk."), text);
    }

    @Test
    void lieferscheinGehtAnDieDruckwarteschlange() throws Exception {
        // A null printer means there is no display or no print queue named PDF, and the test is
        // skipped.
        PrintService drucker = Druckwarteschlange.pdfDrucker();
        assumeTrue(drucker != null, "Kein Bildschirm oder kein Druckdienst mit Warteschlange \"PDF\" (CUPS mit cups-pdf)");
        long ha = beendeterAuftrag("Druckhof", new Timestamp(System.currentTimeMillis()));
        List<Map<String, Object>> zeilen = new LieferscheinService().findeLieferscheinDatenFuerHauptauftrag((int) ha);
        // Taken before printing, so only jobs created from this point on are considered.
        long seit = System.currentTimeMillis();

        // Prints one copy; the job name starts with Lieferschein_ and the order id, and that
        // prefix is used to find the output file.
        privat("druckeLieferscheinMitEinstellungen", zeilen, "Lieferschein_" + ha, drucker, 1);
        List<File> gedruckt = Druckwarteschlange.neueAuftraege(seit, "Lieferschein_" + ha + "_");
        assertFalse(gedruckt.isEmpty(), "Kein PDF aus der Warteschlange");
        try (PDDocument d = PDDocument.load(gedruckt.get(0))) {
            assertTrue(d.getNumberOfPages() >= 1);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> castMap(Object o) {
        // Unchecked cast of the reflective result, because invoke returns Object.
        return (Map<String, String>) o;
    }
}
