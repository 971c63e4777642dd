/*
 * Builds a one-page A4 PDF that lists one customer's stored personal fields as a two-column table
 * under a letter-style header, saves it to the given file and returns success as a boolean.
 * generateDatenschutzAuskunftPDF drives the whole process. It sets metadata, loads fonts and logo,
 * then draws header, title, intro text and table in one content stream while moving a y cursor
 * downward. A second pass adds the footer, and then the file is saved. Helpers supply address
 * lines, null-free cell values and the order and production counts from the service layer.
 * Metadata or counting failures only log and fall back; any other failure returns false.
 */
package util;

import core.AppBranding;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import model.Kunde;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import service.AuftragService;
import service.ProduktionService;

public class DatenschutzAuskunftPDFGenerator {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Generiert eine Datenschutz-Auskunft mit DIN-5008-Briefkopf im A4-Format.
     *
     * @param kunde           der betroffene Kunde
     * @param outputFile      Zieldatei
     * @param eigenbetrieb    Betriebsdaten
     * @return true bei Erfolg
     */
    public static boolean generateDatenschutzAuskunftPDF(
            Kunde kunde,
            File outputFile,
            Map<String, String> eigenbetrieb) {

        // A null customer is rejected before any document exists, so no file is written.
        if (kunde == null) {
            logger.logError("Keine Kundendaten für Datenschutz-Auskunft", null);
            return false;
        }

        if (!PDFGenerator.isPDFBoxAvailable()) {
            logger.logError("PDFBox ist nicht verfügbar!", null);
            return false;
        }

        // try-with-resources closes the document on every path, including when an exception drops
        // to the catch that logs and returns false.
        try (PDDocument document = new PDDocument()) {
            // Metadata errors are caught inside setMetadata, so they only log a warning and never
            // stop generation.
            setMetadata(document, kunde.getId(), eigenbetrieb);

            PDFont font = PDFLayoutCentral.loadFont(document, false);
            PDFont boldFont = PDFLayoutCentral.loadFont(document, true);

            PDImageXObject logoImage = PDFLayoutCentral.loadLogoImage(document);

            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);

            float pageWidth = PDRectangle.A4.getWidth();
            float pageHeight = PDRectangle.A4.getHeight();

            // === DIN 5008 Header ===
            List<String> empfaengerZeilen = baueAdresseZeilen(kunde);
            String datum = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            List<PDFLayoutCentral.InfoblockZeile> infoblock = List.of(
                new PDFLayoutCentral.InfoblockZeile("Exportdatum: " + datum, false),
                new PDFLayoutCentral.InfoblockZeile("KundenNr: " + kunde.getId(), false)
            );

            try (PDPageContentStream cs = new PDPageContentStream(document, page)) {
                PDFLayoutCentral.drawDIN5008Header(cs, pageHeight, pageWidth, logoImage,
                    eigenbetrieb, empfaengerZeilen, infoblock,
                    font, boldFont, PDFLayoutCentral.BriefAdressLayout.fromConfig());

                // === Berichtstitel ===
                float y = PDFLayoutCentral.getDIN5008ContentStartY(pageHeight);
                cs.setFont(boldFont, 16);
                PDFLayoutCentral.drawText(cs, "Datenschutz-Auskunft",
                    70.86614f, y, font, boldFont);
                y -= 18;

                // === Einleitungstext ===
                cs.setFont(font, 10);
                String einleitung = "Gemäss dem Auskunftsrecht (DSGVO Art. 15 / revDSG Art. 25) "
                    + "werden alle bei uns gespeicherten Personendaten übermittelt:";
                // Usable width is the A4 width minus left and right margins, about 595.3 − 70.9 −
                // 56.7 ≈ 467.7 points. The left margin is also the x of every text line.
                float textBreite = pageWidth
                    - 70.86614f
                    - 56.692917f;
                List<String> einleitungZeilen = PDFLayoutCentral.wrapText(einleitung, font, 10, textBreite);
                for (String zeile : einleitungZeilen) {
                    PDFLayoutCentral.drawText(cs, zeile,
                        70.86614f, y, font, boldFont);
                    y -= 12;
                }
                // The extra 12 points leave a blank line between the intro and the table.
                y -= 12;

                // === Tabellarische Darstellung der Kundendaten ===
                float tableWidth = pageWidth
                    - 70.86614f
                    - 56.692917f;
                float colFeldWidth = 110f;
                // The value column gets the rest, about 467.7 − 110 ≈ 357.7 points. Wrapping uses
                // 6 less, leaving 3 points of padding on each side.
                float colWertWidth = tableWidth - colFeldWidth;

                // Every value goes through nullToEmpty or comes from a boolean or a count, so no
                // cell is null and the length check below cannot throw.
                String[][] daten = {
                    {"Typ", kunde.isIstOrganisation() ? "Organisation" : "Privatperson"},
                    {"Organisationsname", nullToEmpty(kunde.getOrganisationsname())},
                    {"Organisationszusatz", nullToEmpty(kunde.getOrganisationszusatz())},
                    {"Titel", nullToEmpty(kunde.getTitel())},
                    {"Anrede", nullToEmpty(kunde.getAnrede())},
                    {"Name", nullToEmpty(kunde.getName())},
                    {"Vorname", nullToEmpty(kunde.getVorname())},
                    {"Strasse", nullToEmpty(kunde.getStrasse())},
                    {"Hausnummer", nullToEmpty(kunde.getStrassennummer())},
                    {"Adresszusatz", nullToEmpty(kunde.getAdresszusatz())},
                    {"Postfach", nullToEmpty(kunde.getPostfach())},
                    {"Postfachnummer", nullToEmpty(kunde.getPostfachnummer())},
                    {"Land", nullToEmpty(kunde.getLand())},
                    {"PLZ", nullToEmpty(kunde.getPlz())},
                    {"Ort", nullToEmpty(kunde.getOrt())},
                    {"Telefon 1", nullToEmpty(kunde.getTel1())},
                    {"Mobil", nullToEmpty(kunde.getTel2())},
                    {"E-Mail", nullToEmpty(kunde.getEmail())},
                    {"Status", kunde.isStatus() ? "Aktiv" : "Gesperrt"},
                    {"Anzahl Aufträge", String.valueOf(zaehleAuftraege(kunde.getId()))},
                    {"Anzahl Produktionen", String.valueOf(zaehleProduktionen(kunde.getId()))},
                };

                // Tabellenkopf
                cs.setLineWidth(0.8f);
                // Header band: a rule at y, a 4-point step, labels with their baseline 8 points
                // lower, a second rule 12 points down, then a 4-point gap before the first row.
                cs.moveTo(70.86614f, y);
                cs.lineTo(70.86614f + tableWidth, y);
                cs.stroke();
                y -= 4;

                cs.setFont(boldFont, 8);
                PDFLayoutCentral.drawText(cs, "Feld", 70.86614f + 3, y - 8, font, boldFont);
                PDFLayoutCentral.drawText(cs, "Wert", 70.86614f + colFeldWidth + 3, y - 8, font, boldFont);
                y -= 12;

                cs.setLineWidth(0.8f);
                cs.moveTo(70.86614f, y);
                cs.lineTo(70.86614f + tableWidth, y);
                cs.stroke();
                y -= 4;

                cs.setFont(font, 8);
                for (String[] zeile : daten) {
                    String feld = zeile[0];
                    String wert = zeile[1];

                    // Langen Wert ggf. kürzen
                    if (wert.length() > 120) {
                        wert = wert.substring(0, 117) + "...";
                    }

                    List<String> wertZeilen = PDFLayoutCentral.wrapText(wert, font, 8, colWertWidth - 6);
                    // An empty value can wrap to no lines. One empty line keeps the row at least
                    // 9.6 points tall, so the next label does not overlap.
                    if (wertZeilen.isEmpty()) {
                        wertZeilen = List.of("");
                    }

                    // The label is drawn once at the row's top while value lines stack beneath it.
                    // A row uses 9.6 points per value line plus 4 points of spacing, so two lines
                    // take 23.2 points.
                    PDFLayoutCentral.drawText(cs, feld, 70.86614f + 3, y - 8, font, boldFont);
                    for (String w : wertZeilen) {
                        PDFLayoutCentral.drawText(cs, w, 70.86614f + colFeldWidth + 3, y - 8, font, boldFont);
                        y -= 9.6f;
                    }
                    y -= 4;
                }
            }

            // === Footer auf allen Seiten ===
            int totalPages = document.getNumberOfPages();
            // The footer is drawn after the main stream has closed. APPEND mode adds a new stream
            // on top of the page content instead of replacing it, and the trailing true compresses
            // that stream.
            for (int i = 0; i < totalPages; i++) {
                PDPage p = document.getPage(i);
                try (PDPageContentStream footerCs = new PDPageContentStream(
                        document, p, PDPageContentStream.AppendMode.APPEND, true)) {
                    PDFLayoutCentral.drawDIN5008Footer(footerCs, pageWidth, pageHeight, font, boldFont, 1, totalPages);
                }
            }

            // Saving is inside the try, so a write error is reported as false like any other
            // failure.
            document.save(outputFile);
            logger.logInfo("Datenschutz-Auskunft-PDF erfolgreich erstellt: " + outputFile.getAbsolutePath());
            return true;

        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen der Datenschutz-Auskunft-PDF: " + e.getMessage(), e);
            return false;
        }
    }

    private static List<String> baueAdresseZeilen(Kunde k) {
        String name = k.getVollstaendigerName();
        String strasse = k.getStrasse();
        // The house number is appended only when a street exists and the number is non-empty:
        // "Hauptstrasse" and "12" give "Hauptstrasse 12". A null street stays null even when a
        // number is set.
        if (strasse != null && k.getStrassennummer() != null && !k.getStrassennummer().isEmpty()) {
            strasse = strasse + " " + k.getStrassennummer();
        }
        return PDFLayoutCentral.baueAdresseZeilen(name, strasse, k.getAdresszusatz(),
            k.getPostfach(), k.getPostfachnummer(), k.getPlz(), k.getOrt());
    }

    private static String nullToEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * A failed lookup returns 0 with a warning, so the table shows 0 instead of aborting the PDF.
     * Each call creates a new service instance.
     */
    private static int zaehleAuftraege(int kundeId) {
        try {
            AuftragService service = new AuftragService();
            return service.findByKunde(kundeId).size();
        } catch (Exception e) {
            logger.logWarning("Fehler beim Zählen der Aufträge für Kunde " + kundeId + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Asks the service for the count directly; failures likewise yield 0.
     */
    private static int zaehleProduktionen(int kundeId) {
        try {
            ProduktionService service = new ProduktionService();
            return service.zaehleByKunde(kundeId);
        } catch (Exception e) {
            logger.logWarning("Fehler beim Zählen der Produktionen für Kunde " + kundeId + ": " + e.getMessage());
            return 0;
        }
    }

    private static void setMetadata(PDDocument document, int kundeId, Map<String, String> eigenbetrieb) {
        try {
            PDDocumentInformation info = document.getDocumentInformation();
            info.setTitle("Datenschutz-Auskunft Kunde " + kundeId);
            // The author falls back to a fixed default both when the map is null and when it has
            // no "Name" key.
            info.setAuthor(eigenbetrieb != null ? eigenbetrieb.getOrDefault("Name", "Cidaris") : "Cidaris");
            info.setSubject("Datenschutz-Auskunft DSGVO Art. 15");
            info.setKeywords("Cidaris, Datenschutz-Auskunft, DSGVO, Kunde " + kundeId);
            info.setCreationDate(Calendar.getInstance());
            info.setProducer(AppBranding.pdfProducer());
            info.setCreator("Cidaris Datenschutz-Auskunft PDF Generator");
        } catch (Exception e) {
            logger.logWarning("Fehler beim Setzen der PDF-Metadaten: " + e.getMessage());
        }
    }
}
