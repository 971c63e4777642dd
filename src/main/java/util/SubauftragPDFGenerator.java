/*
 * Builds an A4 PDF for one order item and saves it to the given file, returning true on success.
 * The pages hold a header, an ID line, the customer address, five basic-data rows and a
 * three-column table of container rows. Fonts, headers, footers, address lines and text drawing
 * all go through PDFLayoutCentral. The body is drawn first, with one content stream per page.
 * After those streams are closed, the header page numbers are refreshed when there is more than
 * one page, and every page gets a footer. Failures are logged and returned as false.
 */
package util;

import core.AppBranding;
import core.Config;

import dto.AuftragDTO;

import java.io.File;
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

/**
 * Generiert PDFs für Auftragspositionen (Subaufträge).
 * Nutzt {@link PDFLayoutCentral} für Schriften, Kopf- und Fusszeile.
 */
public class SubauftragPDFGenerator {
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Returns false without writing anything when auftrag is null or PDFBox is not available.
     * gebindeRows and kunde may be null: a null or empty list prints a placeholder line, and a
     * null customer leaves out the address block. Each gebindeRows entry is read as container
     * type, quantity and packaging. Cells missing from a short array print "-" and null cells
     * print empty. eigenbetrieb is passed on to the first-page header, the continuation headers,
     * the page-number refresh and the metadata.
     */
    public static boolean generateSubauftragPDF(AuftragDTO auftrag, List<String[]> gebindeRows, Kunde kunde,
            File outputFile, Map<String, String> eigenbetrieb) {
        if (auftrag == null) {
            logger.logError("Keine Auftragsdaten für Subauftrag-PDF", null);
            return false;
        }
        if (!PDFGenerator.isPDFBoxAvailable()) {
            logger.logError("PDFBox ist nicht verfügbar!", null);
            return false;
        }

        // Try-with-resources closes the document on every path, including when an exception goes
        // to the catch at the end of the method.
        try (PDDocument document = new PDDocument()) {
            setMetadata(document, auftrag.getAuftragId(), eigenbetrieb);

            PDFont font = PDFLayoutCentral.loadFont(document, false);
            PDFont boldFont = PDFLayoutCentral.loadFont(document, true);

            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);

            final float pageWidth = PDRectangle.A4.getWidth();
            final float pageHeight = PDRectangle.A4.getHeight();
            
            Long haIdLong = auftrag.getHauptauftragId();
            // Only a positive Hauptauftrag ID is passed to the header as an int, and only when
            // there is none is the fixed title used. For example, 17 gives prodIdInt 17 and
            // headerTitle null, while 0 or null gives prodIdInt null and the title
            // "Auftragspositionen".
            Integer prodIdInt = (haIdLong != null && haIdLong > 0) ? haIdLong.intValue() : null;
            String headerTitle = prodIdInt == null ? "Auftragspositionen" : null;
            // The stored timestamp is reduced to its local date and formatted by Config; a missing
            // date is shown as "-".
            String datumStr = auftrag.getDatum() != null
                    ? Config.formatDateForDisplay(auftrag.getDatum().toLocalDateTime().toLocalDate())
                    : "-";
            String[][] grunddaten = {
                    { "Rohstoff", nullToEmpty(auftrag.getRohstoff()) },
                    { "Filtration", nullToEmpty(auftrag.getFiltration()) },
                    { "Verarbeitung", nullToEmpty(auftrag.getVerarbeitung()) },
                    { "Datum", datumStr },
                    { "Status", stripLeadingStatusBullet(nullToEmpty(auftrag.getStatus())) }
            };

            final float left = 50f;
            // Leaves a 50-point margin on each side, so the table rules span about 495 of the
            // roughly 595 points of A4 width.
            final float tableWidth = pageWidth - 50f - 50f;

            // The body is written into one content stream per page. The footers go into second
            // streams in append mode, so they do not replace the body.
            String kopfTitel = PDFLayoutCentral.resolveReportHeaderTitle(headerTitle, prodIdInt);
            // cs is not in try-with-resources because it is replaced when the table breaks onto a
            // new page; the finally below closes whichever stream is current.
            PDPageContentStream cs = new PDPageContentStream(document, page);
            try {
                // Draws the first page as "1 of 1". If more pages follow, the refresh after the
                // body corrects the total.
                PDFLayoutCentral.drawReportHeader(cs, headerTitle, font, boldFont, prodIdInt, eigenbetrieb, 1, 1);

                // y is a cursor moving down from the top. Text is drawn at y minus its font size
                // (8 or 12), and the cursor then moves down 14 points per 8-point line or 21
                // points per 12-point heading.
                float y = pageHeight - 140f;
                cs.setFont(font, 8f);
                String meta = "Auftragsposition-ID: " + auftrag.getAuftragId()
                        + " | KundenNr: " + auftrag.getKndId();
                PDFLayoutCentral.drawText(cs, meta, left, y - 8f, font, boldFont);
                y -= 28f;

                // Null or empty address lines are skipped without using vertical space, and the
                // block ends with an extra 7-point gap.
                if (kunde != null) {
                    List<String> addressLines = baueAdresseZeilen(kunde);
                    for (String line : addressLines) {
                        if (line != null && !line.isEmpty()) {
                            PDFLayoutCentral.drawText(cs, line, left, y - 8f, font, boldFont);
                            y -= 14f;
                        }
                    }
                    y -= 7f;
                }

                cs.setFont(boldFont, 12f);
                PDFLayoutCentral.drawText(cs, "Grunddaten", left, y - 12f, font, boldFont);
                y -= 21f;

                cs.setFont(font, 8f);
                // Field values start 130 points right of their labels, e.g. at x = 180 with the
                // 50-point left edge.
                final float colFeldWidth = 130f;
                for (String[] row : grunddaten) {
                    PDFLayoutCentral.drawText(cs, row[0] + ":", left, y - 8f, font, boldFont);
                    PDFLayoutCentral.drawText(cs, row[1], left + colFeldWidth, y - 8f, font, boldFont);
                    y -= 14f;
                }

                y -= 14f;
                cs.setFont(boldFont, 12f);
                PDFLayoutCentral.drawText(cs, "Auftragspositionen", left, y - 12f, font, boldFont);
                y -= 21f;

                if (gebindeRows != null && !gebindeRows.isEmpty()) {
                    // Column x positions are left+3 for the container type, left+223 for the
                    // quantity and left+333 for the packaging. That is 53, 273 and 383, so the
                    // packaging column gets the remaining width of about 162 points.
                    final float colGebinde = 220f;
                    final float colMenge = 110f;

                    // Thin rules are drawn above and below the column headings, with 6 points of
                    // space after each rule.
                    cs.setLineWidth(0.5f);
                    cs.moveTo(left, y);
                    cs.lineTo(left + tableWidth, y);
                    cs.stroke();
                    y -= 6f;

                    cs.setFont(boldFont, 8f);
                    PDFLayoutCentral.drawText(cs, "Gebindeart", left + 3f,
                            y - 8f, font, boldFont);
                    PDFLayoutCentral.drawText(cs, "Menge", left + colGebinde + 3f,
                            y - 8f, font, boldFont);
                    PDFLayoutCentral.drawText(cs, "Verpackung", left + colGebinde + colMenge + 3f,
                            y - 8f, font, boldFont);
                    y -= 14f;

                    cs.moveTo(left, y);
                    cs.lineTo(left + tableWidth, y);
                    cs.stroke();
                    y -= 6f;

                    cs.setFont(font, 8f);
                    for (String[] row : gebindeRows) {
                        // A row that would reach into the bottom margin (and the footer) goes to a
                        // new page below a continuation header.
                        if (y - 14f < PDFLayoutCentral.REPORT_MARGIN_BOTTOM) {
                            // The full stream must be closed before a stream on the new page is
                            // opened. The continuation header uses the current page count as its
                            // number and a total of 1 until the refresh. It uses kopfTitel so that
                            // its title matches the first page.
                            cs.close();
                            page = new PDPage(PDRectangle.A4);
                            document.addPage(page);
                            cs = new PDPageContentStream(document, page);
                            PDFLayoutCentral.drawReportHeaderContinuation(cs, kopfTitel, font, boldFont, eigenbetrieb,
                                    document.getNumberOfPages(), 1);
                            cs.setFont(font, 8f);
                            // Table rows continue below the continuation header, which takes less
                            // space than the full first-page header.
                            y = pageHeight - 88f;
                        }
                        // Missing cells show "-" and null cells show empty, so a one-element row
                        // prints its container type followed by two dashes.
                        String gebinde = row.length > 0 ? nullToEmpty(row[0]) : "-";
                        String menge = row.length > 1 ? nullToEmpty(row[1]) : "-";
                        String karton = row.length > 2 ? nullToEmpty(row[2]) : "-";
                        PDFLayoutCentral.drawText(cs, gebinde, left + 3f,
                                y - 8f, font, boldFont);
                        PDFLayoutCentral.drawText(cs, menge, left + colGebinde + 3f,
                                y - 8f, font, boldFont);
                        PDFLayoutCentral.drawText(cs, karton, left + colGebinde + colMenge + 3f,
                                y - 8f, font, boldFont);
                        y -= 14f;
                    }
                } else {
                    // Reached for both a null and an empty gebindeRows list; no table rules or
                    // headings are drawn in that case.
                    cs.setFont(font, 8f);
                    PDFLayoutCentral.drawText(cs, "Keine Auftragspositionen erfasst.", left,
                            y - 8f, font, boldFont);
                }
            } finally {
                // Closes the last page's stream, which is the first-page stream when no page break
                // occurred.
                cs.close();
            }

            // "Seite x von y" is known only now that every page exists.
            if (document.getNumberOfPages() > 1) {
                PDFLayoutCentral.refreshReportHeaderPagination(document, font, boldFont, kopfTitel, eigenbetrieb);
            }
            // The last argument turns on stream compression. These streams must be opened only after
            // the body streams are closed.
            for (PDPage p : document.getPages()) {
                try (PDPageContentStream footerCs = new PDPageContentStream(document, p,
                        PDPageContentStream.AppendMode.APPEND, true)) {
                    PDFLayoutCentral.drawReportFooter(footerCs, font);
                }
            }

            // Saved only after all content streams are closed.
            document.save(outputFile);
            // Logs the absolute path so the written file can be found from the log.
            logger.logInfo("Subauftrag-PDF erstellt: " + outputFile.getAbsolutePath());
            return true;

        } catch (Exception e) {
            // Catches any exception, including failures from font loading, drawing or saving, and
            // reports it as false with the cause logged.
            logger.logError("Fehler beim Erstellen des Subauftrag-PDF: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Appends the house number to the street, separated by a space, only when both are present; a
     * house number without a street is dropped. PDFLayoutCentral turns the parts into the printed
     * lines.
     */
    private static List<String> baueAdresseZeilen(Kunde k) {
        String name = k.getVollstaendigerName();
        String strasse = k.getStrasse();
        if (strasse != null && k.getStrassennummer() != null && !k.getStrassennummer().isEmpty()) {
            strasse = strasse + " " + k.getStrassennummer();
        }
        return PDFLayoutCentral.baueAdresseZeilen(name, strasse, k.getAdresszusatz(),
                k.getPostfach(), k.getPostfachnummer(), k.getPlz(), k.getOrt());
    }

    private static String nullToEmpty(String s) {
        return s != null ? s : "";
    }

    /** Entfernt ein führendes Bullet-Zeichen aus dem Status. */
    private static String stripLeadingStatusBullet(String s) {
        // Trims the status, removes at most one leading bullet character and trims again, so " •
        // Offen " becomes "Offen". Null gives an empty string.
        String t = s == null ? "" : s.trim();
        if (t.startsWith("\u2022")) {
            return t.substring(1).trim();
        }
        return t;
    }

    /**
     * Metadata failures are logged as a warning only and do not stop the PDF from being built. The
     * author comes from the "Name" entry of eigenbetrieb, with a fixed default used when the map
     * is null or has no such key.
     */
    private static void setMetadata(PDDocument document, long subauftragId, Map<String, String> eigenbetrieb) {
        try {
            PDDocumentInformation info = document.getDocumentInformation();
            info.setTitle("Auftragspositionen " + subauftragId);
            info.setAuthor(eigenbetrieb != null ? eigenbetrieb.getOrDefault("Name", "Lumora") : "Lumora");
            info.setSubject("Auftragspositionen");
            info.setKeywords("Lumora, Auftragsposition, " + subauftragId);
            info.setCreationDate(Calendar.getInstance());
            info.setProducer(AppBranding.pdfProducer());
            info.setCreator("Lumora Auftragsposition PDF Generator");
        } catch (Exception e) {
            logger.logWarning("Fehler beim Setzen der PDF-Metadaten: " + e.getMessage());
        }
    }
}
