/*
 * Checks the LabelPrint settings that are stored under Config keys: label format and whether the
 * date goes into the QR code. It also checks the production label that is printed when a
 * production is finished. Two tests draw labels to an image with AWT and read the QR code back
 * with ZXing. They are skipped when no display is available. The third test prints into a real PDF
 * print queue, renders the resulting PDFs with PDFBox and looks for the page whose QR code names
 * the production. Traceability and automatic lot generation are switched on for the whole class
 * and turned off again at the end.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import core.Config;
import core.TraceabilityConfig;

import gui.util.ProduktionLabelPrintAbschluss;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Druckwarteschlange;
import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

import util.SimpleJson;

/**
 * LabelPrint: die unter "Einrichtung" gespeicherten Einstellungen (L1), Testdruck (L2) und das
 * Produktionsetikett bei "Drucken & Beenden" (P5) in der Druckwarteschlange.
 */
class LabelPrintServiceTest {

    /**
     * Every Config key the tests write is listed here so that ende() can overwrite each one after
     * the class has run.
     */
    private static final String[] SCHLUESSEL = {"labelprint.printer.name", "labelprint.format.produktion",
        "labelprint.format.auftrag", "labelprint.qr.datum.enabled"};

    @BeforeAll
    static void start() throws Exception {
        TestDatenbank.start();
        Produktionsdaten.stammdaten();
        // Production labels carry a lot id, so lots must be generated automatically for the
        // productions created here.
        TraceabilityConfig.setTraceabilityBoolean("traceability.enabled", true);
        TraceabilityConfig.setTraceabilityBoolean("charge.auto.generate", true);
    }

    @AfterAll
    static void ende() {
        for (String k : SCHLUESSEL) {
            // An empty value is written for each key so that later test classes do not inherit the
            // format or printer chosen here.
            Config.setValue(k, "");
        }
        TraceabilityConfig.setTraceabilityBoolean("traceability.enabled", false);
        TraceabilityConfig.setTraceabilityBoolean("charge.auto.generate", false);
    }

    @BeforeEach
    void anmelden() {
        TestDatenbank.anmelden();
    }

    private static String qr(BufferedImage bild) throws Exception {
        // ZXing pipeline: the image becomes a luminance source, is binarised and then decoded. The
        // call throws when no code is found, which qrOderLeer relies on.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(bild))))
                .getText();
    }

    @Test
    void gespeicherteUndZurueckgesetzteEinstellungenBestimmenFormatUndQrInhalt() throws Exception {
        // Drawing uses real AWT rendering, so the test is skipped (not failed) on machines without
        // a display.
        assumeTrue(System.getenv("DISPLAY") != null, "Etiketten werden über AWT gezeichnet (java.awt.headless=false)");
        LabelPrintContext ctx = LabelPrintContext.fuerProduktion("1000", "Peter Huber", "Apfel, Naturtrüb", "1001",
                "L261214-2", LocalDate.of(2026, 12, 14));
        // One configuration object is reused across both halves. The assertions show that it picks
        // up Config changes made after it was created.
        LabelPrintKonfigurationAusConfig konfig = new LabelPrintKonfigurationAusConfig();
        // "Einstellungen speichern" mit 80×50 mm für Produktionsetiketten und ohne Datum im QR-Code
        Config.setValue("labelprint.format.produktion", "80mm x 50mm");
        Config.setValue("labelprint.qr.datum.enabled", "false");
        BufferedImage etikett = new LabelPrintService(konfig).erzeugeEtikettRaster(ctx);
        // An 80 × 50 mm label must give an image with width/height 1.6 within 0.02, so the raster
        // keeps the chosen format's proportions.
        assertEquals(80.0 / 50, (double) etikett.getWidth() / etikett.getHeight(), 0.02);
        // With the date switched off, the QR payload is exactly this JSON with the fields in this
        // order. Any change to field order or names breaks the comparison.
        assertEquals("{\"typ\":\"PRODUKTION\",\"pid\":\"1001\",\"aid\":\"1000\",\"charge\":\"L261214-2\","
                + "\"produkt\":\"Apfel, Naturtrüb\"}", qr(etikett));

        // "Zurücksetzen" + speichern: Standardformat 62×100 mm, Datum wieder im QR-Code
        Config.setValue("labelprint.format.produktion", LabelPrintEtikettenFormat.DEFAULT);
        Config.setValue("labelprint.qr.datum.enabled", "true");
        etikett = new LabelPrintService(konfig).erzeugeEtikettRaster(ctx);
        // The default format is rendered in landscape: width/height is 100/62 ≈ 1.613, not 0.62.
        assertEquals(100.0 / 62, (double) etikett.getWidth() / etikett.getHeight(), 0.02);
        // With the date switched on again, the date field is appended as the last JSON member.
        assertTrue(qr(etikett).endsWith(",\"datum\":\"2026-12-14\"}"));
        // After reset, the canonical format read back is the default constant itself.
        assertEquals(LabelPrintEtikettenFormat.DEFAULT, konfig.getEtikettenFormatCanonical(false));
    }

    @Test
    void anfuehrungszeichenImProduktnamenBleibenImQrCodeLesbar() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "Etiketten werden über AWT gezeichnet (java.awt.headless=false)");
        // Quotes and a comma inside the product name must be escaped in the JSON, otherwise
        // parsing the QR text back would cut the value short.
        String produkt = "Sonstiges: Quitte \"Portugal\", Naturtrüb";
        LabelPrintContext ctx = LabelPrintContext.fuerProduktion("1000", "Peter Huber", produkt, "1001",
                "L261214-2", LocalDate.of(2026, 12, 14));
        String inhalt = qr(new LabelPrintService(new LabelPrintKonfigurationAusConfig()).erzeugeEtikettRaster(ctx));
        assertEquals(produkt, SimpleJson.getString(inhalt, "produkt"));
        assertEquals("L261214-2", SimpleJson.getString(inhalt, "charge"));
    }

    @Test
    void produktionsetikettFuelltDasEtikettInDerDruckwarteschlange() throws Exception {
        // Runs only where a print service with a queue named PDF exists, because the label is
        // checked in the printed output itself.
        assumeTrue(Druckwarteschlange.pdfDrucker() != null, "Kein Bildschirm oder kein Druckdienst mit Warteschlange \"PDF\" (CUPS mit cups-pdf)");
        Config.setValue("labelprint.printer.name", Druckwarteschlange.NAME);
        // A finished wage production of 30 bottles for a fresh customer; with auto-generation on
        // it gets a lot, which is read in the next step.
        ProduktionService.KompletteProduktionAnlageErgebnis p = Produktionsdaten.produktion(
                Produktionsdaten.kunde("Etikettenhof"), "beendet", "Lohn", Produktionsdaten.FLASCHE, 30);
        String los = new LosService().findChargeIdByAuftrag((int) p.getAuftragId());
        // Queue files created before this moment are ignored, so jobs from earlier runs cannot
        // satisfy the assertion.
        long seit = System.currentTimeMillis();

        ProduktionLabelPrintAbschluss.druckeProduktionsetikett(null, p.getAuftragId(), null, new AuftragService(),
                new KundeService(), new ProduktionService(), new LosService());

        // Production id, order id and lot must appear together and in this order inside the QR
        // JSON.
        String erwartet = "\"pid\":\"" + p.getProdId() + "\",\"aid\":\"" + p.getAuftragId() + "\",\"charge\":\"" + los + "\"";
        BufferedImage seite = null;
        for (File f : Druckwarteschlange.neueAuftraege(seit, "")) {
            try (PDDocument d = PDDocument.load(f)) {
                // Only the first page is rendered, at 200 dpi, which is enough resolution for
                // ZXing to find the code.
                BufferedImage bild = new PDFRenderer(d).renderImageWithDPI(0, 200);
                // Pages without a readable code yield an empty string, so they simply do not
                // match. If several pages match, the last one wins.
                if (qrOderLeer(bild).contains(erwartet)) {
                    seite = bild;
                }
            }
        }
        assertTrue(seite != null, "Kein Etikett mit " + erwartet + " in der Warteschlange");
        assertTrue(seite.getWidth() > seite.getHeight(), "Etikett im Querformat");
        // The band from 60 % to 95 % of the width must contain dark pixels, meaning the text
        // column fills the right side of the landscape page.
        assertFalse(leer(seite, 0.6, 0.95), "Textspalte rechts fehlt: Etikett nicht auf der ganzen Seite");
    }

    private static String qrOderLeer(BufferedImage bild) {
        // Turns ZXing's "not found" exception into an empty string so one unreadable page does not
        // abort the loop.
        try {
            return qr(bild);
        } catch (Exception e) {
            return "";
        }
    }

    /** true, wenn der waagrechte Streifen zwischen den Anteilen von und bis keine dunklen Pixel enthält. */
    private static boolean leer(BufferedImage bild, double von, double bis) {
        // Example: for a width of 1000 px, columns 600 to 949 are scanned over the full height.
        for (int x = (int) (bild.getWidth() * von); x < bild.getWidth() * bis; x++) {
            for (int y = 0; y < bild.getHeight(); y++) {
                // Only the lowest byte (blue channel) is checked: a value below 128 counts as
                // dark. This is enough for black-on-white labels.
                if ((bild.getRGB(x, y) & 0xFF) < 128) {
                    return false;
                }
            }
        }
        return true;
    }
}
