/*
 * Renders a list of recipient rows for one batch into an A4 PDF table, saves it to a file and
 * returns whether that worked. generateRueckrufReportPDF drives the whole flow. It turns each row
 * map into seven cell strings with abnehmerToCells and wraps each cell with wrapCellLines and
 * splitLineIfWiderThan. It then sizes the row with rowHeight and draws it, starting a new page
 * with a repeated table header whenever the row would fall below the bottom threshold. Column
 * edges are computed once by buildColX and shared by header and data rows so their borders line
 * up.
 */
package util;

import core.AppBranding;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Rückruf-Report als PDF.
 * Zeilenumbruch pro Zelle, variable Zeilenhöhe, Zebra (jede zweite Datenzeile),
 * Rahmen/Spaltenlinien pro Zelle.
 */
public final class RueckrufReportPDFGenerator {

    /**
     * Failures in the public generator are reported through this logger and turned into a false
     * return instead of being thrown.
     */
    private static final LogManager logger = LogManager.getInstance();

    private static final String REPORT_TITLE = "Rückruf-Report – Interne Abnehmerliste";

    /** Innenabstände der Tabellenzellen. */
    private static final float CELL_PAD_L = 5f;
    private static final float CELL_PAD_R = 5f;
    /**
     * Top padding also places the first baseline: text starts CELL_PAD_T plus the font size below
     * a row's top edge.
     */
    private static final float CELL_PAD_T = 4f;
    private static final float CELL_PAD_B = 4f;
    /**
     * Distance between baselines of wrapped lines inside one cell; each extra line adds this much
     * to the row height.
     */
    private static final float TABLE_LINE_SPACING = 11f;
    /**
     * Thick lines mark the outer table edges and the header rules; thin lines separate data rows
     * and inner columns.
     */
    private static final float BORDER_THICK = 0.8f;
    private static final float BORDER_THIN = 0.3f;

    /**
     * The order here fixes the column order, so abnehmerToCells must return values in the same
     * order and COL_FRACTIONS needs one entry per header; the fractions sum to 1.00, so the
     * columns fill the table width.
     */
    private static final String[] TABLE_HEADERS = {
        "Nr.", "Name", "Adresse", "Menge", "Gebinde", "Lieferdatum", "Kontakt"
    };

    /** Spaltenanteile an der Tabellenbreite. */
    private static final float[] COL_FRACTIONS = {
        0.05f, 0.17f, 0.26f, 0.08f, 0.17f, 0.11f, 0.16f
    };

    private RueckrufReportPDFGenerator() {
    }

    /**
     * Returns false without writing a file when the list is null or empty, when PDFBox is
     * unavailable, or when any exception occurs while building or saving.
     */
    public static boolean generateRueckrufReportPDF(String chargeId, List<Map<String, Object>> abnehmer,
                                                    File outputFile,
                                                    Map<String, String> eigenbetrieb) {
        if (abnehmer == null || abnehmer.isEmpty()) {
            logger.logError("Keine Abnehmer-Daten für Rückruf-Report", null);
            return false;
        }

        if (!PDFGenerator.isPDFBoxAvailable()) {
            logger.logError("PDFBox ist nicht verfügbar!", null);
            return false;
        }

        // try-with-resources closes the document on every path, including after a successful save
        // and after an exception.
        try (PDDocument document = new PDDocument()) {
            setMetadata(document, chargeId, eigenbetrieb);

            PDFont font = PDFLayoutCentral.loadFont(document, false);
            PDFont boldFont = PDFLayoutCentral.loadFont(document, true);

            // A4 is about 595 x 842 points; with 50-point margins on both sides the table is about
            // 495 points wide.
            float pageWidth = PDRectangle.A4.getWidth();
            float pageHeight = PDRectangle.A4.getHeight();
            float marginLeft = 50f;
            float marginRight = pageWidth - 50f;
            float tableWidth = marginRight - marginLeft;
            /** Unter dieser Schwelle (nach Reserve für nächste Zeile) neue Seite – eigener Spielraum für Seitenfuß. */
            float minY = 98f;
            // Body text, cell wrapping and the intro all use this 8-point size; drawTableHeader
            // keeps its own copy of the same value.
            float fs = 8f;

            int nCol = TABLE_HEADERS.length;
            // A column's width is the gap to the next edge; for example, Name is 0.17 x 495.3,
            // about 84.2 points, which leaves about 74.2 points for text after padding.
            float[] colX = buildColX(marginLeft, tableWidth, COL_FRACTIONS);
            float[] colWidths = new float[nCol];
            for (int i = 0; i < nCol; i++) {
                colWidths[i] = colX[i + 1] - colX[i];
            }

            int pageNum = 1;
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(document, page);

            // The first page leaves 140 points at the top for the full report header; continuation
            // pages leave only 88.
            float y = pageHeight - 140f;
            // The page total is passed as 1 because the count is unknown until all rows are laid
            // out; refreshReportHeaderPagination receives the finished document at the end.
            PDFLayoutCentral.drawReportHeader(cs, REPORT_TITLE, font, boldFont, null, eigenbetrieb, pageNum, 1);
            y -= 14f;

            cs.setFont(font, fs);
            // Text is drawn at y - fs, so y acts as the top of the text line rather than its
            // baseline.
            PDFLayoutCentral.drawText(cs, PDFLayoutCentral.filterUnicode("Chargennummer: " + chargeId),
                marginLeft, y - fs, font, boldFont);
            y -= 25f;

            String einleitungstext = "Interne Übersicht aller Abnehmer, die Produkte der Charge " + chargeId
                + " erhalten haben. Dient der Rückverfolgbarkeit und als Basis für die Benachrichtigung im Rückruf-Fall "
                + "(LMG Art. 51). Für den Versand an Empfänger nutzen Sie das separate Rückruf-Anschreiben.";
            // The intro paragraph wraps to the full table width and advances 14 points per line.
            for (String zeile : PDFLayoutCentral.wrapText(einleitungstext, font, fs, tableWidth)) {
                PDFLayoutCentral.drawText(cs, zeile, marginLeft, y - fs, font, boldFont);
                y -= 14f;
            }
            y -= 14f;

            // drawTableHeader returns the header's bottom y, which becomes the top of the first
            // data row; it leaves the bold font selected, so the regular font is restored next.
            y = drawTableHeader(cs, font, boldFont, marginLeft, marginRight, colX, colWidths, TABLE_HEADERS, y);
            cs.setFont(font, fs);

            int nr = 1;
            // Counts data rows across pages so the zebra pattern does not restart after a page
            // break.
            int dataRowIndex = 0;
            for (Map<String, Object> row : abnehmer) {
                String[] cells = abnehmerToCells(row, nr++);
                // Java cannot create a generic array directly, hence the raw List array and the
                // suppressed warning.
                @SuppressWarnings("unchecked")
                List<String>[] cellLines = new List[nCol];
                int maxLines = 1;
                // Every cell is wrapped before anything is drawn, because the tallest cell sets
                // the height of the whole row.
                for (int c = 0; c < nCol; c++) {
                    float maxW = colWidths[c] - CELL_PAD_L - CELL_PAD_R;
                    List<String> lines = wrapCellLines(cells[c], font, fs, maxW);
                    cellLines[c] = lines;
                    maxLines = Math.max(maxLines, lines.size());
                }
                // For example, three lines give 4 + 8 + 2 x 11 + 4 = 38 points, and a single line
                // gives 16.
                float rh = rowHeight(fs, maxLines);

                // The check runs before drawing, so a row is placed entirely on one page.
                if (y - rh < minY) {
                    // Closes the table on the old page with a thick bottom rule before that page's
                    // stream is closed.
                    cs.setLineWidth(BORDER_THICK);
                    cs.moveTo(marginLeft, y);
                    cs.lineTo(marginRight, y);
                    cs.stroke();
                    cs.close();
                    page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    pageNum++;
                    // From here on cs refers to the new page's stream; the closed one must not be
                    // written again.
                    cs = new PDPageContentStream(document, page);
                    y = pageHeight - 88f;
                    PDFLayoutCentral.drawReportHeaderContinuation(cs, REPORT_TITLE, font, boldFont, eigenbetrieb, pageNum, 1);
                    y = drawTableHeader(cs, font, boldFont, marginLeft, marginRight, colX, colWidths, TABLE_HEADERS, y);
                    cs.setFont(font, fs);
                }

                // Zebra: zweite, vierte, … Datenzeile (1-basiert) grau hinterlegt
                if (dataRowIndex % 2 == 1) {
                    // The background is filled before the borders and text so that it lies beneath
                    // them; 0.97 is a very light gray.
                    fillRowBackground(cs, marginLeft, marginRight, y, rh, 0.97f);
                }
                dataRowIndex++;

                // fillRowBackground resets only the fill colour, so the stroke colour is set
                // explicitly before the rules.
                cs.setStrokingColor(Color.BLACK);
                cs.setLineWidth(BORDER_THIN);
                cs.moveTo(marginLeft, y);
                cs.lineTo(marginRight, y);
                cs.stroke();

                float rowTop = y;
                // With an 8-point font, the first baseline sits 4 + 8 = 12 points below the row
                // top.
                float firstBaseline = y - CELL_PAD_T - fs;
                for (int c = 0; c < nCol; c++) {
                    float lineY = firstBaseline;
                    for (String ln : cellLines[c]) {
                        // The same filterUnicode applied during width measurement is applied here,
                        // so the drawn text matches what was measured.
                        PDFLayoutCentral.drawText(cs, PDFLayoutCentral.filterUnicode(ln),
                            colX[c] + CELL_PAD_L, lineY, font, boldFont);
                        lineY -= TABLE_LINE_SPACING;
                    }
                }

                // Draws nCol + 1 vertical lines; edges 0 and nCol are the outer borders and are
                // drawn thick.
                for (int col = 0; col <= nCol; col++) {
                    float lw = (col == 0 || col == nCol) ? BORDER_THICK : BORDER_THIN;
                    cs.setLineWidth(lw);
                    cs.moveTo(colX[col], rowTop);
                    cs.lineTo(colX[col], rowTop - rh);
                    cs.stroke();
                }

                y -= rh;

                // The row's bottom rule sits at the same y as the next row's top rule, so the two
                // overlap.
                cs.setLineWidth(BORDER_THIN);
                cs.moveTo(marginLeft, y);
                cs.lineTo(marginRight, y);
                cs.stroke();
            }

            // A final thick rule closes the table on the last page before the stream is closed.
            cs.setLineWidth(BORDER_THICK);
            cs.moveTo(marginLeft, y);
            cs.lineTo(marginRight, y);
            cs.stroke();
            cs.close();

            // Runs only after every page exists, so the headers can be given the final page count.
            PDFLayoutCentral.refreshReportHeaderPagination(document, font, boldFont, REPORT_TITLE, eigenbetrieb);
            document.save(outputFile);
            logger.logInfo("Rückruf-Report-PDF erfolgreich erstellt: " + outputFile.getAbsolutePath());
            return true;

        } catch (Exception e) {
            // Any failure, including an IOException from PDFBox or from the save, ends here and
            // nothing is returned as success.
            logger.logError("Fehler beim Erstellen des Rückruf-Report-PDF: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns fractions.length + 2 edges: marginLeft, the running sum after each fraction, and
     * then the exact right edge. With fractions summing to 1.00, the last two entries both lie on
     * the right margin, up to float rounding.
     */
    private static float[] buildColX(float marginLeft, float tableWidth, float... fractions) {
        float[] colX = new float[fractions.length + 2];
        colX[0] = marginLeft;
        float x = marginLeft;
        for (int i = 0; i < fractions.length; i++) {
            x += tableWidth * fractions[i];
            colX[i + 1] = x;
        }
        colX[fractions.length + 1] = marginLeft + tableWidth;
        return colX;
    }

    /**
     * Maps one row to the seven cell strings in TABLE_HEADERS order, with nr as the 1-based
     * running number. Missing values become a dash, except Name, which falls back to "Unbekannt".
     */
    private static String[] abnehmerToCells(Map<String, Object> row, int nr) {
        String name = row.get("Name") != null ? row.get("Name").toString() : "Unbekannt";
        String adresse = baueKundenadresse(
            safeStr(row.get("Strasse")), safeStr(row.get("Adresszusatz")),
            safeStr(row.get("Postfach")), safeStr(row.get("Postfachnummer")),
            safeStr(row.get("PLZ")), safeStr(row.get("Ort")));
        if (adresse.isEmpty()) {
            adresse = "–";
        }
        Object mengeObj = row.get("Menge");
        String menge = mengeObj != null ? mengeObj.toString() : "–";
        String gebinde = row.get("Gebinde") != null ? row.get("Gebinde").toString() : "–";
        Object lieferdatumObj = row.get("Lieferdatum");
        String lieferdatum = "–";
        // Only Timestamp values are formatted as dd.MM.yyyy; any other type, including a date
        // string, shows the dash.
        if (lieferdatumObj instanceof Timestamp) {
            lieferdatum = ((Timestamp) lieferdatumObj).toLocalDateTime()
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        }
        String tel1 = safeStr(row.get("Tel1"));
        String tel2 = safeStr(row.get("Tel2"));
        String email = safeStr(row.get("Email"));
        // Example: Tel1 empty, Tel2 "T2" and Email "E" give ", T2, E", which the check below
        // shortens to "T2, E".
        String kontakt = (tel1 + (tel2.isEmpty() ? "" : ", " + tel2) + (email.isEmpty() ? "" : ", " + email))
            .trim();
        // Ohne Tel1 kein führendes Trennzeichen
        if (kontakt.startsWith(", ")) {
            kontakt = kontakt.substring(2);
        }
        if (kontakt.isEmpty()) {
            kontakt = "–";
        }
        return new String[]{String.valueOf(nr), name, adresse, menge, gebinde, lieferdatum, kontakt};
    }

    /**
     * The second term is never smaller than the first when maxLines is 1 or more, so the max only
     * matters when maxLines is 0 or less.
     */
    private static float rowHeight(float fs, int maxLines) {
        return Math.max(CELL_PAD_T + fs + CELL_PAD_B,
            CELL_PAD_T + fs + (maxLines - 1) * TABLE_LINE_SPACING + CELL_PAD_B);
    }

    /**
     * Draws the shaded header row hanging down from y, using the data rows' column geometry and
     * wrapping headers the same way as cells, and returns the header's bottom y. Leaves the bold
     * font selected on cs.
     */
    private static float drawTableHeader(PDPageContentStream cs, PDFont font, PDFont boldFont,
                                         float marginLeft, float marginRight, float[] colX, float[] colWidths,
                                         String[] headers, float y) throws IOException {
        int nCol = headers.length;
        float fs = 8f;
        cs.setFont(boldFont, fs);

        int maxLines = 1;
        List<List<String>> headerLines = new ArrayList<>(nCol);
        for (int c = 0; c < nCol; c++) {
            String h = headers[c] != null ? headers[c] : "";
            float maxW = colWidths[c] - CELL_PAD_L - CELL_PAD_R;
            headerLines.add(wrapCellLines(h, boldFont, fs, maxW));
            maxLines = Math.max(maxLines, headerLines.get(c).size());
        }
        // Uses the same height formula as rowHeight, so a multi-line header grows exactly like a
        // data row.
        float headerInner = CELL_PAD_T + fs + (maxLines - 1) * TABLE_LINE_SPACING + CELL_PAD_B;
        float headerBottom = y - headerInner;

        cs.setStrokingColor(Color.BLACK);
        cs.setLineWidth(BORDER_THICK);
        cs.moveTo(marginLeft, y);
        cs.lineTo(marginRight, y);
        cs.stroke();

        // The 0.9 gray is darker than the 0.97 zebra shade, which sets the header apart from the
        // data rows.
        fillRowBackground(cs, marginLeft, marginRight, y, headerInner, 0.9f);

        float firstBaseline = y - CELL_PAD_T - fs;
        for (int c = 0; c < nCol; c++) {
            float lineY = firstBaseline;
            for (String h : headerLines.get(c)) {
                PDFLayoutCentral.drawText(cs, PDFLayoutCentral.filterUnicode(h),
                    colX[c] + CELL_PAD_L, lineY, font, boldFont);
                lineY -= TABLE_LINE_SPACING;
            }
        }

        for (int col = 0; col <= nCol; col++) {
            float lw = (col == 0 || col == nCol) ? BORDER_THICK : BORDER_THIN;
            cs.setLineWidth(lw);
            cs.moveTo(colX[col], y);
            cs.lineTo(colX[col], headerBottom);
            cs.stroke();
        }

        y = headerBottom;
        cs.setLineWidth(BORDER_THICK);
        cs.moveTo(marginLeft, y);
        cs.lineTo(marginRight, y);
        cs.stroke();
        return y;
    }

    /**
     * Paints a gray rectangle across the table width from yTop down by rowHeight, then resets the
     * fill colour to black so later text is not drawn in gray.
     */
    private static void fillRowBackground(PDPageContentStream cs, float marginLeft, float marginRight,
                                          float yTop, float rowHeight, float gray) throws IOException {
        cs.setNonStrokingColor(gray, gray, gray);
        cs.addRect(marginLeft, yTop - rowHeight, marginRight - marginLeft, rowHeight);
        cs.fill();
        cs.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Returns at least one line, so every cell counts toward the row height. It first wraps at
     * word level with wrapText, then splits any line that is still too wide character by
     * character.
     */
    private static List<String> wrapCellLines(String val, PDFont font, float fontSize, float maxW)
        throws IOException {
        List<String> result = new ArrayList<>();
        if (val == null || val.isEmpty()) {
            result.add("");
            return result;
        }
        for (String line : PDFLayoutCentral.wrapText(val, font, fontSize, maxW)) {
            splitLineIfWiderThan(line, font, fontSize, maxW, result);
        }
        if (result.isEmpty()) {
            result.add("");
        }
        return result;
    }

    /** Eine umgebrochene Zeile darf insgesamt nicht breiter als maxW sein. */
    private static void splitLineIfWiderThan(String line, PDFont font, float fontSize, float maxW, List<String> out)
        throws IOException {
        if (line == null || line.isEmpty()) {
            out.add("");
            return;
        }
        // Width is measured on the filtered text because that is what gets drawn; getStringWidth
        // is in 1/1000 font units, so 5000 units at 8 points equal 40 points.
        String filtered = PDFLayoutCentral.filterUnicode(line);
        float w = font.getStringWidth(filtered) / 1000f * fontSize;
        if (w <= maxW) {
            out.add(line);
            return;
        }
        // Greedy split: characters are appended while the chunk fits, and on overflow the chunk is
        // emitted and a new one starts with that character. A single character wider than maxW is
        // still emitted on its own, because a chunk is only flushed when it is non-empty.
        StringBuilder chunk = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            String trial = chunk.toString() + ch;
            String trialF = PDFLayoutCentral.filterUnicode(trial);
            float tw = font.getStringWidth(trialF) / 1000f * fontSize;
            if (tw > maxW && chunk.length() > 0) {
                out.add(chunk.toString());
                chunk = new StringBuilder().append(ch);
            } else {
                chunk.append(ch);
            }
        }
        if (chunk.length() > 0) {
            out.add(chunk.toString());
        }
    }

    /**
     * Null becomes an empty string and other values are trimmed, so fields holding only whitespace
     * count as empty in the address and contact logic.
     */
    private static String safeStr(Object o) {
        return o != null ? o.toString().trim() : "";
    }

    /** Adresszeilen mit gleicher Logik wie Lieferschein (Organisation), sonst nach Name. */
    public static List<String> baueAdresseZeilenWieAbnehmerPublic(Map<String, Object> abnehmer) {
        // IstOrganisation selects the delivery-note layout only when it is a Boolean; null or any
        // other type falls through to the name-based lines.
        Object fpObj = abnehmer.get("IstOrganisation");
        if (fpObj instanceof Boolean) {
            return PDFLayoutCentral.baueAdresseZeilenWieLieferschein(
                (Boolean) fpObj,
                safeStr(abnehmer.get("Anrede")),
                safeStr(abnehmer.get("Organisationsname")),
                safeStr(abnehmer.get("Organisationszusatz")),
                safeStr(abnehmer.get("Organisationszusatz2")),
                safeStr(abnehmer.get("Vorname")),
                safeStr(abnehmer.get("Nachname")),
                safeStr(abnehmer.get("Strasse")),
                safeStr(abnehmer.get("Adresszusatz")),
                safeStr(abnehmer.get("Postfach")),
                safeStr(abnehmer.get("Postfachnummer")),
                safeStr(abnehmer.get("PLZ")),
                safeStr(abnehmer.get("Ort")),
                safeStr(abnehmer.get("Name")));
        }
        // The fallback uses only the display name and the postal fields.
        return PDFLayoutCentral.baueAdresseZeilen(
            safeStr(abnehmer.get("Name")),
            safeStr(abnehmer.get("Strasse")),
            safeStr(abnehmer.get("Adresszusatz")),
            safeStr(abnehmer.get("Postfach")),
            safeStr(abnehmer.get("Postfachnummer")),
            safeStr(abnehmer.get("PLZ")),
            safeStr(abnehmer.get("Ort")));
    }

    /**
     * Builds a one-line address. A non-empty Postfach replaces the street, and only the word plus
     * its number are printed; PLZ and Ort then follow after a comma. Example: Postfach "x",
     * Postfachnummer "12", PLZ "1000", Ort "A" give "Postfach 12, 1000 A", while a street "S" with
     * only Ort "A" gives "S, A".
     */
    private static String baueKundenadresse(String strasse, String adresszusatz,
                                            String postfach, String postfachnummer,
                                            String plz, String ort) {
        StringBuilder sb = new StringBuilder();
        if (postfach != null && !postfach.isEmpty()) {
            sb.append("Postfach");
            if (postfachnummer != null && !postfachnummer.isEmpty()) {
                sb.append(" ").append(postfachnummer);
            }
        } else if (strasse != null && !strasse.isEmpty()) {
            sb.append(strasse);
            if (adresszusatz != null && !adresszusatz.isEmpty()) {
                sb.append(", ").append(adresszusatz);
            }
        }
        if ((plz != null && !plz.isEmpty()) || (ort != null && !ort.isEmpty())) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(plz != null ? plz : "");
            if (plz != null && !plz.isEmpty() && ort != null && !ort.isEmpty()) {
                sb.append(" ");
            }
            sb.append(ort != null ? ort : "");
        }
        return sb.toString().trim();
    }

    /**
     * Metadata errors are logged as a warning and do not stop the report.
     */
    private static void setMetadata(PDDocument document, String chargeId, Map<String, String> eigenbetrieb) {
        try {
            PDDocumentInformation info = document.getDocumentInformation();
            info.setTitle("Rückruf-Report Charge " + chargeId);
            // Author falls back to a fixed default when eigenbetrieb is null or has no "Name"
            // entry.
            info.setAuthor(eigenbetrieb != null ? eigenbetrieb.getOrDefault("Name", "Cidaris") : "Cidaris");
            info.setSubject("Rückruf-Report");
            info.setKeywords("Cidaris, Rückruf-Report, Charge, " + chargeId);
            info.setCreationDate(Calendar.getInstance());
            info.setProducer(AppBranding.pdfProducer());
            info.setCreator("Cidaris Rückruf-Report PDF Generator");
        } catch (Exception e) {
            logger.logWarning("Fehler beim Setzen der PDF-Metadaten: " + e.getMessage());
        }
    }
}
