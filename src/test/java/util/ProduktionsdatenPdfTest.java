package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dto.AuftragDTO;
import dto.AuftragspositionDTO;
import dto.ProduktionsmengenAggregation;

import java.awt.GraphicsEnvironment;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import service.AuftragService;
import service.AuftragspositionService;
import service.HauptauftragService;
import service.KundeService;
import service.LieferscheinService;
import service.ProduktionService;

import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

/** PDFs der Produktionsdaten (G9 Lieferschein und Druck, G10 Produktionsübersicht, G12 Journal, G13 Auftragsposition). */
class ProduktionsdatenPdfTest {

    @TempDir
    Path ordner;

    @BeforeAll
    static void start() throws Exception {
        TestDatenbank.start();
        Produktionsdaten.stammdaten();
    }

    private static String text(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    void lieferscheinAlsPdfUndAufDenDrucker() throws Exception {
        long kunde = Produktionsdaten.kunde("Lieferscheintest");
        long ha = Produktionsdaten.produktion(kunde, LocalDate.now(), 6, "beendet").getHauptauftragId();

        List<Map<String, Object>> daten = new LieferscheinService().findeLieferscheinDatenFuerHauptauftrag((int) ha);
        assertEquals(1, daten.size());
        File pdf = ordner.resolve("Lieferschein_" + ha + ".pdf").toFile();
        assertTrue(LieferscheinPDFGenerator.generateLieferscheinPDF(daten, pdf, Map.of()));
        String text = text(pdf);
        assertTrue(text.contains("Lieferschein " + ha), text);
        assertTrue(text.contains("Lieferscheintest"), text);
        assertTrue(text.contains(Produktionsdaten.BIB10) && text.contains("6"), text);

        // "Ausgabe auf Drucker": PrinterJob mit PDFPageable an die Druckwarteschlange (Java braucht dafür lpr)
        PrintService drucker = PrintServiceLookup.lookupDefaultPrintService();
        PrintService[] alle = PrintServiceLookup.lookupPrintServices(null, null);
        Assumptions.assumeTrue(alle.length > 0 && Files.isExecutable(Path.of("/usr/bin/lpr")),
                "keine Druckwarteschlange (cups, cups-bsd) vorhanden");
        Assumptions.assumeTrue(GraphicsEnvironment.isHeadless() || System.getenv("DISPLAY") != null, "kein Bildschirm");
        try (PDDocument doc = PDDocument.load(pdf)) {
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setJobName("Lieferschein_" + ha);
            job.setPrintService(drucker != null ? drucker : alle[0]);
            job.setPageable(new PDFPageable(doc));
            job.print();
        }
    }

    @Test
    void produktionsuebersichtFuerEinenZeitraum() throws Exception {
        long kunde = Produktionsdaten.kunde("Uebersichtspdf");
        LocalDate tag = LocalDate.of(2016, 9, 15);
        long ha1 = Produktionsdaten.produktion(kunde, tag, 3, "beendet").getHauptauftragId();
        long ha2 = Produktionsdaten.produktion(kunde, tag, 5, "begonnen").getHauptauftragId();

        // Zeitraum September 2016: Aufträge und Mengen wie der Export
        List<Map<String, Object>> auftraege = new HauptauftragService()
                .findeMitKundenUndProduktion(LocalDate.of(2016, 9, 1), LocalDate.of(2016, 9, 30));
        assertEquals(List.of(ha1, ha2), auftraege.stream()
                .map(z -> ((Number) z.get("Hauptauftrag_ID")).longValue()).sorted().toList());
        ProduktionsmengenAggregation mengen = new ProduktionService().aggregiereMengenFuerHauptauftraege(List.of(ha1, ha2));
        assertEquals(8, mengen.getGesamtGebindeStueck());
        assertEquals(80.0, mengen.getGesamtLiter(), 0.001);

        File pdf = ordner.resolve("ProduktionsUebersicht.pdf").toFile();
        String inhalt = "Zeitraum: 01.09.2016 bis 30.09.2016\n\n# AUFTRÄGE (2)\n\n"
                + "TABLE_HEADER:Nr. | Datum | Kd-Nr. | Kunde | Ort | Status | Posten\n"
                + ha1 + " | 15.09.2016 | " + kunde + " | Uebersichtspdf | Frauenfeld | beendet | 1\n"
                + "\n# ZUSAMMENFASSUNG\n\nGesamt Produktionsmenge: 80 L\n";
        assertTrue(PDFGenerator.generatePDF(inhalt, "Produktions-Übersicht", pdf, null, Map.of()));
        String text = text(pdf);
        assertTrue(text.contains("Uebersichtspdf") && text.contains("Gesamt Produktionsmenge: 80 L"), text);
    }

    @Test
    void journalPdfMitVerarbeitungsspalte() throws Exception {
        long kunde = Produktionsdaten.kunde("Journalpdf");
        Produktionsdaten.produktion(kunde, LocalDate.of(2017, 5, 4), 2, "beendet");
        var seite = new ProduktionService().findeAlleMitKundenInfoGefiltertPage(
                Timestamp.valueOf(LocalDate.of(2017, 5, 1).atStartOfDay()),
                Timestamp.valueOf(LocalDate.of(2017, 6, 1).atStartOfDay()), -1, 0);
        List<String[]> zeilen = new ArrayList<>();
        for (Map<String, Object> p : seite.rows()) {
            zeilen.add(new String[] {"10:00", "1", "beendet", String.valueOf(p.get("Prod_ID")), String.valueOf(p.get("Auftrag_ID")),
                    "Journalpdf, 8500 Frauenfeld", Produktionsdaten.APFEL, Produktionsdaten.NATURTRUEB, Produktionsdaten.PASTEURISIERT});
        }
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
        long ha = Produktionsdaten.auftrag(kunde, LocalDate.now(), null);
        AuftragDTO auftrag = new AuftragService().findByHauptauftrag(ha).get(0);
        // Gebinde-Zeile wie im AuftragErfassenDialog
        AuftragspositionService positionen = new AuftragspositionService();
        positionen.aktualisiereGebindeNachIndex(auftrag.getAuftragId(), 1, Produktionsdaten.BIB10, "20", "");
        List<AuftragspositionDTO> gespeichert = positionen.findByAuftrag(auftrag.getAuftragId());
        assertEquals(1, gespeichert.size());

        // Auftragsübersicht des Admins enthält den Auftrag
        assertTrue(new AuftragService().findeAlleMitKundeFuerAdminUebersicht().stream()
                .anyMatch(z -> ((Number) z.get("Hauptauftrag_ID")).longValue() == ha));
        File pdf = ordner.resolve("Subauftrag.pdf").toFile();
        List<String[]> zeilen = List.<String[]>of(new String[] {Produktionsdaten.BIB10, "20 Stk.", "-"});
        assertTrue(SubauftragPDFGenerator.generateSubauftragPDF(auftrag, zeilen, new KundeService().findById(kunde), pdf, Map.of()));
        String text = text(pdf);
        assertTrue(text.contains("Produktion Nr. " + auftrag.getAuftragId()) && text.contains("Positionspdf"), text);
        assertTrue(text.contains(Produktionsdaten.BIB10) && text.contains(Produktionsdaten.PASTEURISIERT), text);
    }
}
