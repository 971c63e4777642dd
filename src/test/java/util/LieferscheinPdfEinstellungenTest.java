/*
 * Checks that two delivery-note settings show up in the next generated PDF: an introduction text,
 * and hiding the price columns. The settings are written to Config, the PDF is generated from one
 * hand-built delivery note with one line item, and its text is read back with PDFBox.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.Config;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.TestDatenbank;

/** C18: Einstellungen unter "PDF-Dokumente" erscheinen im nächsten Lieferschein. */
class LieferscheinPdfEinstellungenTest {

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @Test
    void einleitungstextUndOhnePreisspalten(@TempDir Path dir) throws Exception {
        // Both values are set before generating, because the generator takes them from Config when
        // it builds the PDF.
        Config.setValue("lieferschein.einleitungstext", "Besten Dank für Ihren Auftrag bei der Mosterei Obstgarten.");
        Config.setValue("lieferschein.preisSpaltenAnzeigen", "false");
        // Map.of results are wrapped in HashMap so the delivery note and its line item are mutable
        // maps.
        Map<String, Object> position = new HashMap<>(Map.of("Pos", 1, "Rohstoff", "Apfel", "Filtration", "Trüb",
                "Verarbeitung", "Pasteurisiert", "Gebinde", "Bag-in-Box 5 L", "Menge", 12));
        Map<String, Object> lieferschein = new HashMap<>(Map.of("Kunde", "Maria Huber", "Adresse", "Obstweg 4",
                "PLZ_Ort", "8500 Frauenfeld", "Hauptauftrag_ID", 1000, "Positionen", List.of(position)));
        File pdf = dir.resolve("lieferschein.pdf").toFile();
        try {
            assertTrue(LieferscheinPDFGenerator.generateLieferscheinPDF(List.of(lieferschein), pdf,
                    Map.of("Name", "Mosterei Obstgarten")));
        } finally {
            // Reset in finally so later tests see an empty introduction text and the price columns
            // shown, even if generation fails.
            Config.setValue("lieferschein.einleitungstext", "");
            Config.setValue("lieferschein.preisSpaltenAnzeigen", "true");
        }
        String text;
        try (PDDocument doc = PDDocument.load(pdf)) {
            text = new PDFTextStripper().getText(doc);
        }
        assertTrue(text.contains("Besten Dank für Ihren Auftrag bei der Mosterei Obstgarten."), text);
        // The quantity column stays, while the amount column must be absent when the price columns
        // are hidden.
        assertTrue(text.contains("Menge"), text);
        assertFalse(text.contains("Betrag"), text);
    }
}
