/*
 * Renders a table of lot rows into a multi-page A4 PDF with PDFBox, saves it, and returns false
 * instead of throwing on any failure. generateChargenExportPDF lays out equal-width columns and
 * draws the report header and a grey table header. For each row it wraps every cell through
 * wrapCellLines and splitLineIfWiderThan and sizes the row by its tallest cell. When a row would
 * cross the bottom limit, it starts a new page and repeats the table header. Only one content
 * stream is open at a time, and it must be closed before the next page's stream is created and
 * before pagination is refreshed and the document saved.
 */
package util;

import core.AppBranding;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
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
 * Erzeugt das PDF mit der Tabelle aus der Los-Übersicht (Rückverfolgbarkeit Chargen).
 *
 * <p>Sichtbare Ränder, Gitter und vollständiger Zeilenumbruch; Tabelle darf über die Seite laufen (Folgeseiten)
 * bis kein Inhalt mehr.
 */
public final class ChargenExportPDFGenerator {

    private static final LogManager logger = LogManager.getInstance();

    private static final String REPORT_TITLE = "Losdaten – Rückverfolgbarkeit";

    /**
     * Padding in points inside each cell. Left and right padding shrink the width available for
     * wrapping, and top and bottom padding add to every row height.
     */
    private static final float CELL_PAD_L = 5f;
    private static final float CELL_PAD_R = 5f;
    private static final float CELL_PAD_T = 4f;
    private static final float CELL_PAD_B = 4f;

    /**
     * Baseline distance between the wrapped lines of one cell. Each line beyond the first adds
     * this much to the row height.
     */
    private static final float TABLE_LINE_SPACING = 11f;

    /** Dicke für Tabellenaußenlinien */
    private static final float BORDER_THICK = 0.8f;

    /** Dünne Trennlinien zwischen Zellen und Datenzeilen */
    private static final float BORDER_THIN = 0.3f;

    private ChargenExportPDFGenerator() {
    }

    /**
     * Erstellt die Los-Export-PDF aus Spaltenüberschriften und Zeilen.
     *
     * @param columnNames Spaltenüberschriften (gleiche Anzahl wie Werte, ohne Prüffolge-Checkbox-Spalte)
     * @param data        Datenzeilen (Objekte, toString fuer Anzeige)
     * @param outputFile  Zieldatei
     * @param eigenbetrieb Metadaten für Briefkopf (optional)
     * @return true bei Erfolg
     */
    public static boolean generateChargenExportPDF(String[] columnNames, Object[][] data, File outputFile,
                                                    Map<String, String> eigenbetrieb) {
        // Without headers there are no columns to size, so the export fails early. Null data is
        // treated as an empty table instead, which still yields a page with the header and the
        // closing line.
        if (columnNames == null || columnNames.length == 0) {
            logger.logError("Keine Spaltenüberschriften für Los-Export", null);
            return false;
        }
        if (data == null) {
            data = new Object[0][];
        }
        if (!PDFGenerator.isPDFBoxAvailable()) {
            logger.logError("PDFBox ist nicht verfügbar!", null);
            return false;
        }

        // Try-with-resources closes the document on every path. Any exception during layout or
        // saving reaches the catch below, and the method returns false.
        try (PDDocument document = new PDDocument()) {
            setMetadata(document, eigenbetrieb);

            PDFont font = PDFLayoutCentral.loadFont(document, false);
            PDFont boldFont = PDFLayoutCentral.loadFont(document, true);

            // A4 is about 595 points wide, so with 50-point margins the table spans about 495
            // points. Five columns then get about 99 points each, which leaves about 89 points for
            // text after padding.
            float pageWidth = PDRectangle.A4.getWidth();
            float pageHeight = PDRectangle.A4.getHeight();
            float marginLeft = 50f;
            float marginRight = pageWidth - 50f;
            float tableWidth = marginRight - marginLeft;
            // Fester unterer Seitenrand, ab dem eine Folgeseite begonnen wird
            float minY = 98f;

            int nCol = columnNames.length;
            float[] colWidths = new float[nCol];
            float colWidth = tableWidth / nCol;
            for (int i = 0; i < nCol; i++) {
                colWidths[i] = colWidth;
            }

            // colX holds nCol+1 boundaries: the left edge of each column plus the right table
            // edge. They serve both as text x positions and as positions for the vertical grid
            // lines.
            float[] colX = new float[nCol + 1];
            colX[0] = marginLeft;
            for (int i = 0; i < nCol; i++) {
                colX[i + 1] = colX[i] + colWidths[i];
            }

            int pageNum = 1;
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            PDPageContentStream content = new PDPageContentStream(document, page);

            // The first page starts 140 points below the top, to leave room for the full report
            // header. Continuation pages start at 88 points.
            float y = pageHeight - 140f;
            PDFLayoutCentral.drawReportHeader(content, REPORT_TITLE, font, boldFont, null, eigenbetrieb, pageNum, 1);
            y -= 25f;
            // y becomes the bottom of the header row, which is the top of the first data row.
            y = drawTableHeader(content, font, boldFont, marginLeft, marginRight, colX, colWidths, columnNames, y);

            content.setFont(font, 8f);

            // dataRowIndex zählt AUSSCHLIESSLICH Datenzeilen – Header-Hinterlegung bleibt davon unberührt
            int dataRowIndex = 0;

            for (Object[] row : data) {
                float fs = 8f;
                // Wenn Spalte 0 ein Boolean ist (Checkbox), Spaltenversatz um 1 ausgleichen
                int colOffset = (row != null && row.length > 0 && row[0] instanceof Boolean) ? 1 : 0;

                @SuppressWarnings("unchecked")
                List<String>[] cellLines = (List<String>[]) new List[nCol];
                int maxLines = 1;
                for (int c = 0; c < nCol; c++) {
                    // When the row starts with a Boolean, display column c reads row[c+1].
                    // Missing, short or null rows give empty cells.
                    String val = cellValue(row, c, colOffset);
                    float maxW = colWidths[c] - CELL_PAD_L - CELL_PAD_R;
                    List<String> lines;
                    try {
                        lines = wrapCellLines(val, font, fs, maxW);
                    } catch (IOException ex) {
                        // If measuring fails, the cell falls back to a single line of at most 25
                        // characters, so the row still renders.
                        lines = List.of(truncate(val, 25));
                    }
                    cellLines[c] = lines;
                    maxLines = Math.max(maxLines, lines.size());
                }

                // A one-line row is 4 + 8 + 4 = 16 points high. If any cell wraps to three lines,
                // the row becomes 16 + 2 × 11 = 38 points.
                float rh = CELL_PAD_T + fs + CELL_PAD_B + (maxLines - 1) * TABLE_LINE_SPACING;

                // The test uses the whole row height, so a row is never split across pages. It
                // moves to the next page as a unit.
                if (y - rh < minY) {
                    // The current stream is closed before a stream for the new page is opened.
                    content.close();
                    page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    pageNum++;
                    content = new PDPageContentStream(document, page);
                    y = pageHeight - 88f;
                    PDFLayoutCentral.drawReportHeaderContinuation(content, REPORT_TITLE, font, boldFont, eigenbetrieb, pageNum, 1);
                    y = drawTableHeader(content, font, boldFont, marginLeft, marginRight, colX, colWidths, columnNames, y);
                    // drawTableHeader leaves the bold font set, so the body font is restored here.
                    content.setFont(font, fs);
                }

                // Jede zweite Datenzeile (ungerader dataRowIndex) hinterlegen
                if (dataRowIndex % 2 == 1) {
                    fillRowBackground(content, marginLeft, marginRight, y, rh, 0.97f);
                }
                // The counter is incremented after the shading test, so the first data row is
                // unshaded and the second is shaded. It is never reset, so the alternation
                // continues across page breaks.
                dataRowIndex++;

                // Sichtbare horizontale Trennlinie oben für JEDE Datenzeile
                content.setStrokingColor(Color.BLACK);
                content.setLineWidth(BORDER_THIN);
                content.moveTo(marginLeft, y);
                content.lineTo(marginRight, y);
                content.stroke();

                // Zelltext (ohne nonStrokingColor zu ändern)
                float rowTop = y;
                // The first baseline sits the top padding plus one font size below the row top,
                // and each further line steps down by TABLE_LINE_SPACING. Columns with fewer lines
                // leave blank space below their text.
                float firstBaseline = y - CELL_PAD_T - fs;
                for (int c = 0; c < nCol; c++) {
                    float lineY = firstBaseline;
                    for (String ln : cellLines[c]) {
                        PDFLayoutCentral.drawText(content, PDFLayoutCentral.filterUnicode(ln),
                                colX[c] + CELL_PAD_L, lineY, font, boldFont);
                        lineY -= TABLE_LINE_SPACING;
                    }
                }

                // Innere vertikale Gitterlinien (dünn) + Außenränder (dick)
                for (int col = 0; col <= nCol; col++) {
                    float lw = (col == 0 || col == nCol) ? BORDER_THICK : BORDER_THIN;
                    content.setLineWidth(lw);
                    content.moveTo(colX[col], rowTop);
                    content.lineTo(colX[col], rowTop - rh);
                    content.stroke();
                }

                // Moves y to the bottom of this row, which is the top of the next row or the
                // position of the closing line.
                y -= rh;

                // Horizontale Linie unten nach jeder Datenzeile
                content.setLineWidth(BORDER_THIN);
                content.moveTo(marginLeft, y);
                content.lineTo(marginRight, y);
                content.stroke();
            }

            // Abschließende dicke Linie unter der letzten Datenzeile
            content.setLineWidth(BORDER_THICK);
            content.moveTo(marginLeft, y);
            content.lineTo(marginRight, y);
            content.stroke();

            // The last stream must be closed before pagination is refreshed and the document
            // saved.
            content.close();
            PDFLayoutCentral.refreshReportHeaderPagination(document, font, boldFont, REPORT_TITLE, eigenbetrieb);
            document.save(outputFile);
            logger.logInfo("Chargen-Export-PDF erstellt: " + outputFile.getAbsolutePath());
            return true;

        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen des Chargen-Export-PDF: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Maps display column col to source index col+colOffset. A null row, an index past the row's
     * end or a null entry each give an empty string, so cells never receive null.
     */
    private static String cellValue(Object[] row, int col, int colOffset) {
        if (row == null) {
            return "";
        }
        int srcCol = col + colOffset;
        if (srcCol >= row.length || row[srcCol] == null) {
            return "";
        }
        return row[srcCol].toString();
    }

    /**
     * Zellhintergrund in Graustufen füllen.
     *
     * @param gray 0.0 = schwarz, 1.0 = weiß; 0.97 = Datenzeile, 0.9 = Kopfzeile
     */
    private static void fillRowBackground(PDPageContentStream content, float marginLeft, float marginRight,
                                          float yTop, float rowHeight, float gray) throws IOException {
        // Text drawing also uses the non-stroking colour set here, which is why it is reset to
        // black afterwards. The rectangle extends downward from yTop because PDF y coordinates
        // grow upward.
        content.setNonStrokingColor(gray, gray, gray);
        content.addRect(marginLeft, yTop - rowHeight, marginRight - marginLeft, rowHeight);
        content.fill();
        // Zurück auf Schwarz für alle nachfolgenden Zeichenvorgänge
        content.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Draws the header row with its top at y and returns its bottom y. The header is sized by its
     * most-wrapped title with the same formula as data rows. The grey fill is drawn before the
     * titles so it does not cover them, and the bold font is left set on return.
     */
    private static float drawTableHeader(PDPageContentStream content, PDFont font, PDFont boldFont,
            float marginLeft, float marginRight, float[] colX, float[] colWidths,
            String[] columnNames, float y) throws IOException {
        int nCol = columnNames.length;
        float fs = 8f;
        content.setFont(boldFont, fs);
        int maxLines = 1;
        List<List<String>> headerLines = new ArrayList<>(nCol);
        for (int c = 0; c < nCol; c++) {
            String h = columnNames[c] != null ? columnNames[c] : "";
            float maxW = colWidths[c] - CELL_PAD_L - CELL_PAD_R;
            headerLines.add(wrapCellLines(h, boldFont, fs, maxW));
            maxLines = Math.max(maxLines, headerLines.get(c).size());
        }
        float headerInner = CELL_PAD_T + fs + CELL_PAD_B + (maxLines - 1) * TABLE_LINE_SPACING;
        float headerBottom = y - headerInner;

        // Dicke Oberkante des Headers
        content.setStrokingColor(Color.BLACK);
        content.setLineWidth(BORDER_THICK);
        content.moveTo(marginLeft, y);
        content.lineTo(marginRight, y);
        content.stroke();

        // Hintergrundfarbe leicht grau für die Kopfzeile
        fillRowBackground(content, marginLeft, marginRight, y, headerInner, 0.9f);
        // Kopftext über den Hintergrund zeichnen
        float firstBaseline = y - CELL_PAD_T - fs;
        for (int c = 0; c < nCol; c++) {
            float lineY = firstBaseline;
            for (String h : headerLines.get(c)) {
                PDFLayoutCentral.drawText(content, PDFLayoutCentral.filterUnicode(h),
                        colX[c] + CELL_PAD_L, lineY, font, boldFont);
                lineY -= TABLE_LINE_SPACING;
            }
        }

        // Vertikale Linien in der Kopfzeile: Außenränder dick, Innengrenzen dünn
        for (int col = 0; col <= nCol; col++) {
            float lw = (col == 0 || col == nCol) ? BORDER_THICK : BORDER_THIN;
            content.setLineWidth(lw);
            content.moveTo(colX[col], y);
            content.lineTo(colX[col], headerBottom);
            content.stroke();
        }

        y = headerBottom;
        // Dicke Unterkante des Headers
        content.setLineWidth(BORDER_THICK);
        content.moveTo(marginLeft, y);
        content.lineTo(marginRight, y);
        content.stroke();
        return y;
    }

    /**
     * Always returns at least one line, and null or empty input gives a single empty string, so
     * every cell contributes one line to the row height. Lines from PDFLayoutCentral.wrapText pass
     * through splitLineIfWiderThan, which breaks any line that is still too wide, such as a long
     * word without spaces.
     */
    private static List<String> wrapCellLines(String val, PDFont font, float fontSize, float maxW) throws IOException {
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

    /**
     * Width in points is the font's width in 1/1000-unit glyph space, divided by 1000 and
     * multiplied by the font size. It is measured on the filtered text that is actually drawn.
     * Over-wide lines are cut greedily, character by character. A chunk always takes at least one
     * character, so a single glyph wider than the column still gets its own line.
     */
    private static void splitLineIfWiderThan(String line, PDFont font, float fontSize, float maxW, List<String> out)
            throws IOException {
        if (line == null || line.isEmpty()) {
            out.add("");
            return;
        }
        String filtered = PDFLayoutCentral.filterUnicode(line);
        float w = font.getStringWidth(filtered) / 1000f * fontSize;
        if (w <= maxW) {
            out.add(line);
            return;
        }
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
     * The result is at most maxLen characters including the three-dot suffix. For example, a
     * 30-character value with maxLen 25 becomes its first 22 characters followed by "...".
     */
    private static String truncate(String s, int maxLen) {
        if (s == null) {
            return "";
        }
        if (s.length() <= maxLen) {
            return s;
        }
        return s.substring(0, maxLen - 3) + "...";
    }

    /**
     * Metadata failures are only logged as warnings, so the PDF is still produced. The author
     * falls back to a fixed name when the map is null or has no "Name" key.
     */
    private static void setMetadata(PDDocument document, Map<String, String> eigenbetrieb) {
        try {
            PDDocumentInformation information = document.getDocumentInformation();
            information.setTitle("Losdaten Export");
            information.setAuthor(eigenbetrieb != null ? eigenbetrieb.getOrDefault("Name", "Cidaris") : "Cidaris");
            information.setSubject("Rückverfolgbarkeit – Losdaten");
            information.setKeywords("Cidaris, Losdaten, Rückverfolgbarkeit");
            information.setCreationDate(Calendar.getInstance());
            information.setProducer(AppBranding.pdfProducer());
            information.setCreator("Cidaris Los-Export PDF Generator");
        } catch (Exception e) {
            logger.logWarning("Fehler beim Setzen der PDF-Metadaten: " + e.getMessage());
        }
    }
}
