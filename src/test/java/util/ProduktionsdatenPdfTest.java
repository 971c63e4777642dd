/*
 * Renders production data as PDFs and checks the text that PDFBox extracts from them. A test
 * database is seeded once with master data, and each test then adds its own customer and a
 * production or order. A journal row is built from a production found by the filtered page query
 * and passed to JournalPDFGenerator. Orders are loaded as AuftragDTO and passed to
 * SubauftragPDFGenerator. Every PDF goes into the JUnit temporary directory, and the long-order
 * test reads only the area above each page's footer.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dto.AuftragDTO;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import service.AuftragService;
import service.KundeService;
import service.ProduktionService;

import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

/** PDFs der Produktionsdaten (G12 Journal, G13 Auftragsposition); Lieferschein und Produktionsübersicht (G9, G10) prüft ProduktionExportHelperTest. */
class ProduktionsdatenPdfTest {

    /**
     * JUnit injects a fresh temporary directory for each test, so the fixed file names cannot
     * collide between tests.
     */
    @TempDir
    Path ordner;

    /**
     * Runs once for the class: the database is started before the master data is written into it.
     */
    @BeforeAll
    static void start() throws Exception {
        TestDatenbank.start();
        Produktionsdaten.stammdaten();
    }

    /**
     * Loads the file, returns the text of all pages as one string, and closes the document through
     * try-with-resources.
     */
    private static String text(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    void journalPdfMitVerarbeitungsspalte() throws Exception {
        long kunde = Produktionsdaten.kunde("Journalpdf");
        Produktionsdaten.produktion(Timestamp.valueOf(LocalDate.of(2017, 5, 4).atTime(10, 0)), kunde, "beendet", "Lohn",
                Produktionsdaten.BAG_IN_BOX, 2);
        // The time window runs from the first of the production's month to the first of the next
        // month, so it encloses the stored timestamp.
        var seite = new ProduktionService().findeAlleMitKundenInfoGefiltertPage(
                Timestamp.valueOf(LocalDate.of(2017, 5, 1).atStartOfDay()),
                Timestamp.valueOf(LocalDate.of(2017, 6, 1).atStartOfDay()), -1, 0);
        List<String[]> zeilen = new ArrayList<>();
        for (Map<String, Object> p : seite.rows()) {
            // Each array must follow the journal's column order: the time, count, status and
            // product texts are fixed, while the production and order IDs come from the query row.
            zeilen.add(new String[] {"10:00", "1", "beendet", String.valueOf(p.get("Prod_ID")), String.valueOf(p.get("Auftrag_ID")),
                    "Journalpdf, 8500 Frauenfeld", Produktionsdaten.APFEL, Produktionsdaten.NATURTRUEB, Produktionsdaten.PASTEURISIERT});
        }
        // Exactly one row is expected, so no other production in the database may fall into this
        // window.
        assertEquals(1, zeilen.size());
        File pdf = ordner.resolve("Journal.pdf").toFile();
        assertTrue(JournalPDFGenerator.generateJournalPdf("01.05.2017 – 31.05.2017", zeilen, pdf, Map.of()));
        String text = text(pdf);
        assertTrue(text.contains("Produktionsjournal") && text.contains("Journalpdf"), text);
        // Spaltenköpfe dürfen umbrechen ("Verarbeitun" / "g")
        assertTrue(text.replace("\n", "").contains("Filtration Verarbeitung"), text);
        assertTrue(text.contains(Produktionsdaten.PASTEURISIERT), text);
    }

    @Test
    void auftragspositionAlsPdf() throws Exception {
        long kunde = Produktionsdaten.kunde("Positionspdf");
        // Auftrag mit einer Gebinde-Zeile wie im AuftragErfassenDialog
        long[] ids = Produktionsdaten.auftrag(kunde, null, Produktionsdaten.BAG_IN_BOX, 20);
        long ha = ids[0];
        AuftragDTO auftrag = new AuftragService().findById(ids[1]);

        // Auftragsübersicht des Admins enthält den Auftrag
        assertTrue(new AuftragService().findeAlleMitKundeFuerAdminUebersicht().stream()
                .anyMatch(z -> ((Number) z.get("Hauptauftrag_ID")).longValue() == ha));
        File pdf = ordner.resolve("Subauftrag.pdf").toFile();
        List<String[]> zeilen = List.<String[]>of(new String[] {Produktionsdaten.BAG_IN_BOX, "20 Stk.", "-"});
        assertTrue(SubauftragPDFGenerator.generateSubauftragPDF(auftrag, zeilen, new KundeService().findById(kunde), pdf, Map.of()));
        String text = text(pdf);
        assertTrue(text.contains("Produktion Nr. " + auftrag.getAuftragId()) && text.contains("Positionspdf"), text);
        assertTrue(text.contains(Produktionsdaten.BAG_IN_BOX) && text.contains(Produktionsdaten.PASTEURISIERT), text);
    }

    @Test
    void auftragMitVielenPositionenBrichtAufFolgeseiteUm() throws Exception {
        long kunde = Produktionsdaten.kunde("Vielepositionen");
        AuftragDTO auftrag = new AuftragService().findById(Produktionsdaten.auftrag(kunde, null, Produktionsdaten.FLASCHE, 60)[1]);
        List<String[]> zeilen = new ArrayList<>();
        // Sixty rows labelled "Menge 101" to "Menge 160" give each position a distinct text that
        // can be checked on its own.
        for (int i = 1; i <= 60; i++) {
            zeilen.add(new String[] {Produktionsdaten.FLASCHE, "Menge " + (100 + i), "-"});
        }
        File pdf = ordner.resolve("Subauftrag_lang.pdf").toFile();
        assertTrue(SubauftragPDFGenerator.generateSubauftragPDF(auftrag, zeilen, new KundeService().findById(kunde), pdf, Map.of()));
        // Nur was auf einer Seite über der Fusszeile steht, ist zu sehen
        StringBuilder sichtbar = new StringBuilder();
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDFTextStripperByArea stripper = new PDFTextStripperByArea();
            // The region spans the full A4 width from the top edge down to 45 points above the
            // bottom, so text in the lowest 45 points is treated as hidden behind the footer.
            stripper.addRegion("inhalt", new Rectangle2D.Float(0, 0, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight() - 45));
            for (PDPage seite : doc.getPages()) {
                stripper.extractRegions(seite);
                sichtbar.append(stripper.getTextForRegion("inhalt"));
            }
        }
        // Every label must appear in the visible text, so a row drawn into the footer area or
        // dropped at a page break fails here.
        for (int i = 101; i <= 160; i++) {
            assertTrue(sichtbar.toString().contains("Menge " + i), "Position fehlt: Menge " + i);
        }
    }
}
