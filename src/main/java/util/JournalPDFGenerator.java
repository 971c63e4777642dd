/*
 * Renders journal rows as a table on one or more A4 PDF pages using PDFBox and writes the result
 * to a file. generateJournalPdf sets the metadata, loads the fonts, derives the column edges from
 * COL_FRAC, and draws the report header, period line and table header. It then measures each row
 * with wrapCellLines and splitLineIfWiderThan, starting a new page with a continuation header and
 * a repeated table header whenever the row would end below the bottom limit. All drawing goes
 * through one content stream variable, which must be closed before the next page's stream is
 * opened. Page numbering is refreshed only after every page exists.
 */
package util;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

public final class JournalPDFGenerator {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Innenabstände innerhalb der Tabellenzellen (PDF-Punkte). Zeilenhöhe nutzt CELL_PAD_T und
     * CELL_PAD_B sowie mehrzeiligen Zellinhalt (Umbruch aktiv).
     */
    private static final float CELL_PAD_L = 5f;
    private static final float CELL_PAD_R = 5f;
    private static final float CELL_PAD_T = 4f;
    private static final float CELL_PAD_B = 4f;
    /** Zeilenabstand bei Zeilenumbruch (Fließtext) */
    private static final float TABLE_LINE_SPACING = 11f;
    /**
     * Thick lines form the outer vertical borders, the top and bottom of the table header, and the
     * final closing line; every other rule is thin.
     */
    private static final float BORDER_THICK = 0.8f;
    private static final float BORDER_THIN = 0.3f;

    /**
     * Spaltenköpfe und relative Spaltenbreiten der Tabelle.
     */
    private static final String[] HEADERS = {
            "Zeit", "Nr.", "Status", "Prod.-ID", "Auftr.-ID", "Kunde", "Rohstoff", "Filtration", "Verarbeitung"
    };
    /**
     * Must have one entry per HEADERS column; the fractions sum to 1.00 so the columns fill the
     * table exactly. With an A4 width of about 595.3 pt and 50 pt margins, the table is about
     * 495.3 pt wide, so "Kunde" gets 0.24, about 118.9 pt, or 108.9 pt for text after padding.
     */
    private static final float[] COL_FRAC = {0.07f, 0.05f, 0.12f, 0.08f, 0.08f, 0.24f, 0.11f, 0.14f, 0.11f};
    private static final String REPORT_TITLE = "Produktionsjournal";

    /**
     * Returns false if PDFBox is unavailable or if anything throws while building or saving; in
     * the latter case the exception is logged. A null label prints an empty period, and a null row
     * list produces a table with only its header.
     */
    public static boolean generateJournalPdf(String zeitraumLabel, List<String[]> rows, File outputFile,
                                             Map<String, String> eigenbetrieb) {
        if (!PDFGenerator.isPDFBoxAvailable()) {
            logger.logError("PDFBox ist nicht verfügbar!", null);
            return false;
        }
        if (rows == null) rows = List.of();

        try (PDDocument document = new PDDocument()) {
            setMetadata(document, eigenbetrieb);

            PDFont font = PDFLayoutCentral.loadFont(document, false);
            PDFont boldFont = PDFLayoutCentral.loadFont(document, true);

            float pageWidth = PDRectangle.A4.getWidth();
            float pageHeight = PDRectangle.A4.getHeight();
            float marginLeft = 50;
            float marginRight = pageWidth - 50;
            float tableWidth = marginRight - marginLeft;
            // A row whose bottom edge would fall below 98 pt is moved to a new page instead of
            // being split.
            float minY = 98f;

            int nCol = HEADERS.length;
            float[] colWidths = new float[nCol];
            for (int i = 0; i < nCol; i++) {
                colWidths[i] = tableWidth * COL_FRAC[i];
            }
            // Holds nCol + 1 vertical edges: colX[c] is the left edge of column c and the last
            // entry is the right table edge, used for borders and text x-positions.
            float[] colX = new float[nCol + 1];
            colX[0] = marginLeft;
            for (int i = 0; i < nCol; i++) {
                colX[i + 1] = colX[i] + colWidths[i];
            }

            int pageNum = 1;
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(document, page);
            // The first page starts 140 pt below the top to leave room for the full report header;
            // continuation pages start at 88 pt.
            float y = pageHeight - 140;

            PDFLayoutCentral.drawReportHeader(cs, REPORT_TITLE, font, boldFont, null, eigenbetrieb, pageNum, 1);
            y -= 14;
            String period = "Zeitraum: " + (zeitraumLabel != null ? zeitraumLabel : "");
            cs.setFont(font, 8);
            PDFLayoutCentral.drawText(cs, PDFLayoutCentral.filterUnicode(period), marginLeft, y - 8, font, boldFont);
            y -= 25;

            y = drawTableHeader(cs, font, boldFont, marginLeft, marginRight, colX, colWidths, y);
            cs.setFont(font, 8);

            int dataRowIndex = 0;
            for (String[] row : rows) {
                // Null rows are skipped entirely and do not advance the striping counter.
                if (row == null) continue;

                @SuppressWarnings("unchecked")
                List<String>[] cellLines = new List[HEADERS.length];
                float rh;
                int nColData = HEADERS.length;
                float fs = 8f;
                if (isSectionRow(row)) {
                    // A section row is a single bold line: 4 + 4 + 8 + 4 = 20 pt.
                    rh = CELL_PAD_T + CELL_PAD_B + fs + CELL_PAD_B;
                } else {
                    int maxLines = 1;
                    for (int c = 0; c < nColData; c++) {
                        String val = cell(row, c);
                        float maxW = colWidths[c] - CELL_PAD_L - CELL_PAD_R;
                        List<String> lines;
                        try {
                            // If measuring throws, the cell falls back to one line cut to 40
                            // characters, so one bad value does not abort the whole report.
                            lines = wrapCellLines(val, font, fs, maxW);
                        } catch (IOException ex) {
                            lines = List.of(truncate(val, 40));
                        }
                        cellLines[c] = lines;
                        maxLines = Math.max(maxLines, lines.size());
                    }
                    // The height grows by 11 pt per extra wrapped line in the tallest cell; for
                    // example, three lines give 4 + 4 + 8 + 2 × 11 = 38 pt. One line gives the 16
                    // pt minimum.
                    rh = Math.max(CELL_PAD_T + CELL_PAD_B + fs,
                            CELL_PAD_T + CELL_PAD_B + fs + (maxLines - 1) * TABLE_LINE_SPACING);
                }

                // The height is known before anything is drawn, so the page break happens before
                // the row and rows are never split across pages.
                if (y - rh < minY) {
                    cs.close();
                    page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    pageNum++;
                    cs = new PDPageContentStream(document, page);
                    y = pageHeight - 88F;
                    PDFLayoutCentral.drawReportHeaderContinuation(cs, REPORT_TITLE, font, boldFont, eigenbetrieb, pageNum, 1);
                    y = drawTableHeader(cs, font, boldFont, marginLeft, marginRight, colX, colWidths, y);
                    // Resets the regular font, because drawTableHeader leaves the bold font
                    // selected.
                    cs.setFont(font, 8);
                }

                // A section row is drawn as a full-width light gray band with its first cell in
                // bold, truncated to 120 characters, and no column separators. It does not advance
                // dataRowIndex, so striping continues across it.
                if (isSectionRow(row)) {
                    fillRowBackground(cs, marginLeft, marginRight, y, rh, 0.93f);
                    cs.setStrokingColor(Color.BLACK);
                    cs.setLineWidth(BORDER_THIN);
                    cs.moveTo(marginLeft, y);
                    cs.lineTo(marginRight, y);
                    cs.stroke();
                    cs.setFont(boldFont, fs);
                    String t = cell(row, 0);
                    // The first baseline sits one top padding plus one font size below the row
                    // top; the same rule is used for data rows and header rows.
                    float textY = y - CELL_PAD_T - fs;
                    PDFLayoutCentral.drawText(cs, truncate(PDFLayoutCentral.filterUnicode(t), 120),
                            marginLeft + CELL_PAD_L, textY, font, boldFont);
                    y -= rh;
                    cs.setLineWidth(BORDER_THIN);
                    cs.moveTo(marginLeft, y);
                    cs.lineTo(marginRight, y);
                    cs.stroke();
                    cs.setFont(font, fs);
                    continue;
                }

                // Every second data row (indexes 1, 3, 5, …) gets a 0.97 gray background. The
                // counter is not reset on a new page, so striping continues across page breaks.
                if (dataRowIndex % 2 == 1) {
                    fillRowBackground(cs, marginLeft, marginRight, y, rh, 0.97f);
                }
                dataRowIndex++;

                cs.setStrokingColor(Color.BLACK);
                cs.setLineWidth(BORDER_THIN);
                cs.moveTo(marginLeft, y);
                cs.lineTo(marginRight, y);
                cs.stroke();

                float rowTop = y;
                float firstBaseline = y - CELL_PAD_T - fs;
                // Each cell's lines are drawn 11 pt apart from the shared first baseline; columns
                // with fewer lines than the tallest cell leave blank space below.
                for (int c = 0; c < nColData; c++) {
                    float lineY = firstBaseline;
                    for (String ln : cellLines[c]) {
                        PDFLayoutCentral.drawText(cs, PDFLayoutCentral.filterUnicode(ln),
                                colX[c] + CELL_PAD_L, lineY, font, boldFont);
                        lineY -= TABLE_LINE_SPACING;
                    }
                }

                // Draws nCol + 1 vertical borders over the row height, with the outermost two
                // thick.
                for (int col = 0; col <= nCol; col++) {
                    float lw = (col == 0 || col == nCol) ? BORDER_THICK : BORDER_THIN;
                    cs.setLineWidth(lw);
                    cs.moveTo(colX[col], rowTop);
                    cs.lineTo(colX[col], rowTop - rh);
                    cs.stroke();
                }
                y -= rh;
                cs.setLineWidth(BORDER_THIN);
                cs.moveTo(marginLeft, y);
                cs.lineTo(marginRight, y);
                cs.stroke();
            }

            // A thick closing line is drawn only at the end of the last page; earlier pages end
            // with the thin line under their last row.
            cs.setLineWidth(BORDER_THICK);
            cs.moveTo(marginLeft, y);
            cs.lineTo(marginRight, y);
            cs.stroke();

            cs.close();
            // Runs after the stream is closed and every page has been added, so the helper works
            // on the final page set.
            PDFLayoutCentral.refreshReportHeaderPagination(document, font, boldFont, REPORT_TITLE, eigenbetrieb);
            document.save(outputFile);
            logger.logInfo("Journal-PDF erstellt: " + outputFile.getAbsolutePath());
            return true;

        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen des Journal-PDF: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Paints the band from yTop - rowHeight up to yTop at the given gray level (0 = black, 1 =
     * white), so it must come before the row's text and lines. It then resets the fill color to
     * black so that later text is not drawn in gray.
     */
    private static void fillRowBackground(PDPageContentStream cs, float marginLeft, float marginRight,
                                          float yTop, float rowHeight, float gray) throws IOException {
        cs.setNonStrokingColor(gray, gray, gray);
        cs.addRect(marginLeft, yTop - rowHeight, marginRight - marginLeft, rowHeight);
        cs.fill();
        cs.setNonStrokingColor(java.awt.Color.BLACK);
    }

    /**
     * Zeichnet eine Kopfzeile mit Zeilenumbruch pro Spalte.
     */
    private static float drawTableHeader(PDPageContentStream cs, PDFont font, PDFont boldFont,
                                         float marginLeft, float marginRight,
                                         float[] colX, float[] colWidths, float y) throws IOException {
        // The header height follows the label that wraps into the most lines; for example, two
        // lines give 4 + 4 + 8 + 11 = 27 pt. Returns the y of the header bottom, where the first
        // row begins.
        int nCol = HEADERS.length;
        float fs = 8f;
        cs.setFont(boldFont, fs);
        int maxLines = 1;
        List<List<String>> headerLines = new ArrayList<>(nCol);
        for (int c = 0; c < nCol; c++) {
            float maxW = colWidths[c] - CELL_PAD_L - CELL_PAD_R;
            // Unlike data cells, there is no fallback here; a measuring IOException propagates and
            // makes generateJournalPdf return false.
            List<String> lines = wrapCellLines(HEADERS[c], boldFont, fs, maxW);
            headerLines.add(lines);
            maxLines = Math.max(maxLines, lines.size());
        }
        float headerInner = CELL_PAD_T + CELL_PAD_B + fs + (maxLines - 1) * TABLE_LINE_SPACING;
        float headerBottom = y - headerInner;

        cs.setStrokingColor(java.awt.Color.BLACK);
        cs.setLineWidth(BORDER_THICK);
        cs.moveTo(marginLeft, y);
        cs.lineTo(marginRight, y);
        cs.stroke();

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
     * Umbruch an Wortgrenzen; zu lange Zeilen werden zusätzlich zeichenweise getrennt,
     * damit die Spaltenbreite eingehalten wird.
     */
    private static List<String> wrapCellLines(String val, PDFont font, float fontSize, float maxW) throws IOException {
        // Null or empty input yields one empty line, so every cell counts as at least one line.
        // Text is first wrapped at word boundaries, then any word still too wide is split by
        // character.
        List<String> result = new ArrayList<>();
        if (val == null || val.isEmpty()) {
            result.add("");
            return result;
        }
        List<String> wrapped = PDFLayoutCentral.wrapText(val, font, fontSize, maxW);
        for (String line : wrapped) {
            splitLineIfWiderThan(line, font, fontSize, maxW, result);
        }
        if (result.isEmpty()) {
            result.add("");
        }
        return result;
    }

    /** Teilt eine Zeile zeichenweise auf, wenn sie breiter als maxW ist. */
    private static void splitLineIfWiderThan(String line, PDFont font, float fontSize, float maxW, List<String> out)
            throws IOException {
        if (line == null || line.isEmpty()) {
            out.add("");
            return;
        }
        String filtered = PDFLayoutCentral.filterUnicode(line);
        // Width is measured on the filtered text that is actually drawn: glyph units / 1000 × font
        // size.
        float w = font.getStringWidth(filtered) / 1000f * fontSize;
        if (w <= maxW) {
            out.add(line);
            return;
        }
        // Characters are added greedily until the next one would exceed maxW; for example, with 5
        // pt glyphs and maxW 30, chunks hold 6 characters. The chunk.length() > 0 check keeps a
        // single overly wide character as its own chunk instead of looping on it.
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

    private static boolean isSectionRow(String[] row) {
        // A section heading has a non-empty first cell and empty second and third cells, so
        // {"Montag", "", ""} qualifies. Null cells count as empty, later cells are ignored, and
        // rows shorter than three cells never qualify.
        if (row.length < 3) return false;
        String c0 = cell(row, 0);
        String c1 = cell(row, 1);
        String c2 = cell(row, 2);
        return !c0.isEmpty() && c1.isEmpty() && c2.isEmpty();
    }

    private static String cell(String[] row, int i) {
        // Missing indexes and null entries become "", so short rows render as blank cells instead
        // of throwing.
        if (row == null || i >= row.length || row[i] == null) return "";
        return row[i];
    }

    private static String truncate(String s, int maxLen) {
        if (s == null) return "";
        if (s.length() <= maxLen) return s;
        // The result is exactly maxLen characters, including the "..."; for example, 45 characters
        // with a limit of 40 become 37 characters plus "...". maxLen must be at least 3.
        return s.substring(0, maxLen - 3) + "...";
    }

    private static void setMetadata(PDDocument document, Map<String, String> eigenbetrieb) {
        try {
            PDDocumentInformation info = document.getDocumentInformation();
            info.setTitle(REPORT_TITLE);
            // The author is the "Name" entry of eigenbetrieb, falling back to "Cidaris" when the
            // map or the key is absent.
            info.setAuthor(eigenbetrieb != null ? eigenbetrieb.getOrDefault("Name", "Cidaris") : "Cidaris");
            info.setSubject("Journal");
            info.setCreator("Cidaris PDF-Generator");
        } catch (Exception e) {
            logger.logWarning("Journal-PDF-Metadaten: " + e.getMessage());
        }
    }
}
