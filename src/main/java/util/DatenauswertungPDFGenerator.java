/*
 * Builds PDF exports for data evaluations with PDFBox. generateChartPDF places a PNG chart, scaled
 * to fit, on an A4 page below the shared report header; when a ChartPdfTable with headers and rows
 * is given, it lists those rows under the chart and continues them on further pages. Before
 * drawing, estimateChartPdfPages computes the total page count so that each drawReportHeader call
 * gets both the current page number and the total. drawPdfTableSection returns the index of the
 * next undrawn row, and the page loop passes that index back in on the next page.
 * generateRapportPDF draws nothing itself: it assembles marked-up text ("# " headings,
 * "TABLE_HEADER:" and pipe-separated rows) and hands it to PDFGenerator.generatePDF.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Generiert PDF-Dokumente für Datenauswertungen (Diagramme als Bild, Rapport als Tabelle).
 */
public class DatenauswertungPDFGenerator {

    /**
     * All sizes here are in PDF points (1/72 inch); this cap keeps the chart short enough that
     * table rows still fit on page 1.
     */
    private static final float CHART_MAX_HEIGHT_WITH_TABLE_PT = 255f;
    private static final float TABLE_ROW_HEIGHT_PT = 11f;
    private static final float TABLE_FONT_SIZE = 7.2f;
    private static final float TABLE_HEADER_FONT_SIZE = 8f;
    private static final float TABLE_SECTION_GAP_PT = 10f;
    /**
     * Lowest baseline y at which a table row may still start; the row check and the page estimate
     * both depend on it.
     */
    private static final float TABLE_MIN_Y = 82f;

    /**
     * Optionale tabellarische Darstellung der Diagrammdaten (PDF).
     *
     * <p>Dieser Tabellen-Block ist frei von UI nutzbar und rendert deterministisch im PDF.
     */
    public static final class ChartPdfTable {
        private final List<String> headers;
        private final List<String[]> rows;

        /**
         * Copies both inputs. A null list becomes empty, and a null row becomes an empty array,
         * which is later drawn as blank cells.
         */
        public ChartPdfTable(List<String> headers, List<String[]> rows) {
            this.headers = headers == null ? List.of() : List.copyOf(headers);
            if (rows == null || rows.isEmpty()) {
                this.rows = List.of();
            } else {
                List<String[]> copy = new ArrayList<>(rows.size());
                for (String[] r : rows) {
                    copy.add(r == null ? new String[0] : Arrays.copyOf(r, r.length));
                }
                this.rows = copy;
            }
        }

        /**
         * Both parts are required; with no headers there would be no columns, so generateChartPDF
         * skips the table entirely.
         */
        public boolean hasData() {
            return !headers.isEmpty() && !rows.isEmpty();
        }

        public List<String> getHeaders() {
            return headers;
        }

        public List<String[]> getRows() {
            return rows;
        }
    }
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Chart-only variant: the null table means a single page and no table section.
     */
    public static boolean generateChartPDF(byte[] chartPng, String title, File outputFile, Map<String, String> eigenbetrieb) {
        return generateChartPDF(chartPng, title, outputFile, eigenbetrieb, null);
    }

    /**
     * Returns false, after logging, when the PNG is null or empty, when PDFBox is missing, or when
     * any exception occurs. The document is closed by try-with-resources either way.
     */
    public static boolean generateChartPDF(byte[] chartPng, String title, File outputFile, Map<String, String> eigenbetrieb,
            ChartPdfTable table) {
        if (chartPng == null || chartPng.length == 0) {
            logger.logError("Kein Diagramm-PNG zum PDF-Export vorhanden", null);
            return false;
        }
        if (!PDFGenerator.isPDFBoxAvailable()) {
            logger.logError("PDFBox ist nicht verfügbar!", null);
            return false;
        }

        try (PDDocument document = new PDDocument()) {
            PDFont font = PDFLayoutCentral.loadFont(document, false);
            PDFont boldFont = PDFLayoutCentral.loadFont(document, true);

            PDImageXObject chartImage = PDImageXObject.createFromByteArray(document, chartPng, "chart.png");

            float pageWidth = PDRectangle.A4.getWidth();
            float pageHeight = PDRectangle.A4.getHeight();
            float marginL = 50;
            float marginR = 50;
            // Content starts 140 pt below the top edge, which leaves the band above it for the
            // report header.
            float contentTopY = pageHeight - 140;
            boolean withTable = table != null && table.hasData();
            int totalPages = 1;
            if (withTable) {
                totalPages = estimateChartPdfPages(pageHeight, contentTopY, chartImage, marginL, marginR, table);
            }

            PDPage page1 = new PDPage(PDRectangle.A4);
            document.addPage(page1);
            // Carries the first undrawn row index from page 1 into the continuation loop.
            int nextTableRow = 0;
            try (PDPageContentStream cs = new PDPageContentStream(document, page1)) {
                PDFLayoutCentral.drawReportHeader(cs, title, font, boldFont, null, eigenbetrieb, 1, totalPages);

                float yTop = contentTopY;
                float imgW = chartImage.getWidth();
                float imgH = chartImage.getHeight();
                float maxW = pageWidth - marginL - marginR;
                // On A4 (841.89 pt high) contentTopY is 701.89, so with a table maxH = min(255,
                // 569.89) = 255; without a table it is 651.89.
                float maxH = withTable
                        ? Math.min(CHART_MAX_HEIGHT_WITH_TABLE_PT, yTop - TABLE_MIN_Y - TABLE_SECTION_GAP_PT - 40)
                        : yTop - 50;
                // Takes the smaller ratio so the aspect ratio is kept. Example: for an 800x600
                // image, 495.28/800 = 0.619 and 255/600 = 0.425, so scale = 0.425 and the chart is
                // drawn at 340x255.
                float scale = Math.min(maxW / imgW, maxH / imgH);
                float drawW = imgW * scale;
                float drawH = imgH * scale;
                // Centres the chart horizontally within the margins. In the 340 pt example, chartX
                // = 50 + 155.28/2 = 127.64.
                float chartX = marginL + (pageWidth - marginL - marginR - drawW) / 2;
                // PDF coordinates grow upward, so the image's lower edge lies drawH below the top
                // of the content area.
                float chartY = yTop - drawH;
                cs.drawImage(chartImage, chartX, chartY, drawW, drawH);

                if (withTable) {
                    float yAfterChart = chartY - TABLE_SECTION_GAP_PT;
                    nextTableRow = drawPdfTableSection(cs, font, boldFont, marginL, pageWidth - marginR, yAfterChart,
                            table, 0, 1);
                }
            }

            // Each pass adds a page with a header and draws rows from nextTableRow on. Because the
            // first row on a fresh page starts far above TABLE_MIN_Y, every pass draws at least
            // one row, so the loop always ends.
            int pageNum = 2;
            while (withTable && nextTableRow < table.getRows().size()) {
                PDPage p = new PDPage(PDRectangle.A4);
                document.addPage(p);
                try (PDPageContentStream cs = new PDPageContentStream(document, p)) {
                    PDFLayoutCentral.drawReportHeader(cs, title, font, boldFont, null, eigenbetrieb, pageNum, totalPages);
                    // Continuation tables start 8 pt lower than the chart did.
                    float y0 = pageHeight - 140 - 8f;
                    nextTableRow = drawPdfTableSection(cs, font, boldFont, marginL, pageWidth - marginR, y0, table, nextTableRow,
                            pageNum);
                }
                pageNum++;
            }

            // Metadata is set before saving so it is written into the file.
            setMetadata(document, title, eigenbetrieb);
            document.save(outputFile);
            logger.logInfo("Datenauswertung-PDF erstellt: " + outputFile.getAbsolutePath());
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen der Datenauswertung-PDF: " + e.getMessage(), e);
            return false;
        }
    }

    private static int estimateChartPdfPages(float pageHeight, float contentTopY, PDImageXObject chartImage,
                                             float marginL, float marginR, ChartPdfTable table) {
        float pageW = PDRectangle.A4.getWidth();
        float maxW = pageW - marginL - marginR;
        float imgW = chartImage.getWidth();
        float imgH = chartImage.getHeight();
        float yTop = contentTopY;
        float maxH = Math.min(CHART_MAX_HEIGHT_WITH_TABLE_PT, yTop - TABLE_MIN_Y - TABLE_SECTION_GAP_PT - 40);
        float scale = Math.min(maxW / imgW, maxH / imgH);
        float drawH = imgH * scale;
        float chartY = yTop - drawH;
        // The 36 pt subtracted matches what drawPdfTableSection spends before the first data row:
        // the 10 pt gap, 15 pt for the heading and 11 pt for the header row.
        float space = chartY - TABLE_MIN_Y - 36;
        // Example for a chart 255 pt high: chartY = 446.89 and space = 328.89, so floor(328.89 /
        // 11) + 1 = 30 rows fit on page 1. The floor of 1 keeps the count positive.
        int rows1 = Math.max(1, (int) Math.floor(space / TABLE_ROW_HEIGHT_PT) + 1);
        int n = table.getRows().size();
        if (n <= rows1) {
            return 1;
        }
        // The 34 pt subtracted covers the 8 pt start offset of continuation pages plus the 15 pt
        // heading and the 11 pt header row.
        float contH = pageHeight - 140 - TABLE_MIN_Y - 34;
        int perFull = Math.max(1, (int) Math.floor(contH / TABLE_ROW_HEIGHT_PT) + 1);
        int rem = n - rows1;
        // Example: contH = 585.89 gives perFull = 54. With 100 rows, 70 remain after page 1, so
        // the result is 1 + ceil(70 / 54) = 3 pages.
        return 1 + (int) Math.ceil((double) rem / perFull);
    }

    /**
     * Draws the section heading, the header row and a rule, then data rows from rowStart until the
     * next row would start below TABLE_MIN_Y. It returns the first undrawn index, or the row count
     * when all rows are drawn. With no headers it returns the row count at once, so the caller's
     * loop stops.
     */
    private static int drawPdfTableSection(PDPageContentStream cs, PDFont font, PDFont boldFont, float leftX, float rightX,
                                           float startY, ChartPdfTable table, int rowStart, int tablePageIndex)
            throws IOException {
        float y = startY;
        float tableW = rightX - leftX;
        int cols = table.getHeaders().size();
        if (cols <= 0) {
            return table.getRows().size();
        }
        float colW = tableW / cols;

        cs.setFont(boldFont, TABLE_HEADER_FONT_SIZE);
        // From page 2 on, the heading is marked as a continuation.
        String sec = tablePageIndex <= 1 ? "Tabellarische Auflistung" : "Tabellarische Auflistung (Fortsetzung)";
        cs.beginText();
        cs.newLineAtOffset(leftX, y);
        cs.showText(PDFLayoutCentral.filterUnicode(sec));
        cs.endText();
        y -= 15;

        drawPdfTableRow(cs, boldFont, TABLE_HEADER_FONT_SIZE, leftX, y, colW, cols, table.getHeaders().toArray(new String[0]));
        y -= TABLE_ROW_HEIGHT_PT;
        cs.setLineWidth(0.35f);
        // The rule lies 1 pt below the header row's baseline, because y has already been moved
        // down one row.
        cs.moveTo(leftX, y + TABLE_ROW_HEIGHT_PT - 1);
        cs.lineTo(rightX, y + TABLE_ROW_HEIGHT_PT - 1);
        cs.stroke();

        cs.setFont(font, TABLE_FONT_SIZE);
        int idx = rowStart;
        for (; idx < table.getRows().size(); idx++) {
            // The check comes before drawing, so the last row drawn on a page has a baseline at or
            // above TABLE_MIN_Y.
            if (y < TABLE_MIN_Y) {
                return idx;
            }
            String[] row = table.getRows().get(idx);
            // Pads short rows with nulls, which are drawn blank, and drops cells beyond the header
            // count, so every row has exactly one entry per column.
            String[] cells = Arrays.copyOf(row, cols);
            drawPdfTableRow(cs, font, TABLE_FONT_SIZE, leftX, y, colW, cols, cells);
            y -= TABLE_ROW_HEIGHT_PT;
        }
        return idx;
    }

    /**
     * Columns have equal width. Text starts 2 pt right of and 2 pt above the cell origin, and the
     * width limit colW - 4 keeps 2 pt free on each side.
     */
    private static void drawPdfTableRow(PDPageContentStream cs, PDFont font, float fontSize, float leftX, float y,
                                        float colW, int cols, String[] cells) throws IOException {
        cs.setFont(font, fontSize);
        float x = leftX;
        for (int c = 0; c < cols; c++) {
            String raw = c < cells.length && cells[c] != null ? cells[c] : "";
            String text = truncatePdfCell(PDFLayoutCentral.filterUnicode(raw), font, fontSize, colW - 4f);
            cs.beginText();
            cs.newLineAtOffset(x + 2, y + 2);
            cs.showText(text);
            cs.endText();
            x += colW;
        }
    }

    /**
     * getStringWidth measures in thousandths of the font size, hence the divide by 1000 and
     * multiply by fontSize. Text that fits is returned unchanged; otherwise a binary search finds
     * the longest prefix that still fits with "..." appended.
     */
    private static String truncatePdfCell(String text, PDFont font, float fontSize, float maxW) throws IOException {
        if (text == null || text.isEmpty()) {
            return "";
        }
        if (font.getStringWidth(text) / 1000f * fontSize <= maxW) {
            return text;
        }
        String ell = "...";
        float ellW = font.getStringWidth(ell) / 1000f * fontSize;
        int hi = text.length();
        int lo = 0;
        while (lo < hi) {
            // Rounding mid up guarantees progress when hi = lo + 1; rounding down would set lo =
            // mid = lo and loop forever.
            int mid = (lo + hi + 1) / 2;
            String sub = text.substring(0, mid);
            float w = font.getStringWidth(sub) / 1000f * fontSize + ellW;
            if (w <= maxW) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // If not even one character fits beside the ellipsis, only "..." is returned, even if it
        // overflows maxW.
        return lo > 0 ? text.substring(0, lo) + ell : ell;
    }

    /**
     * Returns false for a null map or when PDFBox is missing; otherwise returns the result of
     * PDFGenerator.generatePDF.
     */
    public static boolean generateRapportPDF(Map<String, Object> rapport, String typ, File outputFile, Map<String, String> eigenbetrieb) {
        if (rapport == null) {
            logger.logError("Keine Rapport-Daten zum PDF-Export vorhanden", null);
            return false;
        }
        if (!PDFGenerator.isPDFBoxAvailable()) {
            logger.logError("PDFBox ist nicht verfügbar!", null);
            return false;
        }

        StringBuilder sb = new StringBuilder();
        String jahr = String.valueOf(rapport.getOrDefault("jahr", ""));
        sb.append("# Mengenrapport Obstverarbeitung ").append(jahr).append("\n\n");
        sb.append("Obstverarbeitungs-Mengenrapport – Zeilen gemäß üblichem Formularschema (Zuordnung über Rapport-Konten)\n\n");

        // Tabelle 1: Hergestellte Produkte (Rapport-Schema)
        sb.append("# 1. Hergestellte Produkte\n\n");
        // A missing "kategorien" entry yields an empty map, so every computed value in the fixed
        // schema below falls back to 0.0.
        @SuppressWarnings("unchecked")
        Map<String, Double> kategorien = (Map<String, Double>) rapport.getOrDefault("kategorien", new HashMap<>());

        // When present and non-empty, these precomputed rows are printed as given and the fixed
        // schema below is not used.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> layoutZeilen = (List<Map<String, Object>>) rapport.get("rapportTabelleZeilen");

        // The marker line introduces pipe-separated rows in the text handed to
        // PDFGenerator.generatePDF.
        sb.append("TABLE_HEADER: Nr. | Kategorie | Liter\n");
        if (layoutZeilen != null && !layoutZeilen.isEmpty()) {
            for (Map<String, Object> row : layoutZeilen) {
                String nr = Objects.toString(row.get("nr"), "");
                String kat = Objects.toString(row.get("kategorie"), "");
                double liter = 0.0;
                Object litObj = row.get("liter");
                // A liter value that is missing or not a Number prints as 0.0.
                if (litObj instanceof Number) {
                    liter = ((Number) litObj).doubleValue();
                }
                // "%,.1f" uses the default locale's grouping and decimal marks; for example
                // 1234.56 becomes "1,234.6" in an English locale.
                sb.append(nr).append(" | ").append(kat).append(" | ").append(String.format("%,.1f", liter)).append("\n");
            }
        } else {
            // Each entry holds the row number, its label and the key into kategorien. A null key
            // marks a row whose value is computed rather than looked up.
            String[][] zeilen = {
                {"1.1", "Süssmost selber gepresst", "1.1_Süssmost_gepresst"},
                {"1.2", "Süssmost pasteurisiert – Kleinflaschen (PET+Glas) bis 3 Liter", "1.2_Kleinflaschen"},
                {"1.2", "Süssmost pasteurisiert – 25-Liter Ballon", "1.2_25L_Ballon"},
                {"1.2", "Süssmost pasteurisiert – Bag-in-Box", "1.2_Bag-in-Box"},
                {"1.2", "Süssmost pasteurisiert – Übrige Gebinde", "1.2_Übrige_Gebinde"},
                {"1.2", "Süssmost pasteurisiert – Total pasteurisiert", null},
                {"1.3", "Apfelwein", "1.3_Apfelwein"},
                {"1.4", "Apfelschaumwein", "1.4_Apfelschaumwein"},
                {"1.5", "Übrige Säfte – Mischsäfte", "1.5_Mischsäfte"},
                {"1.6", "Übrige Säfte – verdünnte Säfte (Schorle)", "1.6_Schorle"},
                {"1.6", "Übrige Säfte – andere reine Fruchtsäfte (z.B. Birnen)", "1.6_Andere_Fruchtsäfte"},
                {"1.57", "Übrige Säfte – Traubensaft", "1.57_Traubensaft"},
            };
            // Sums the four 1.2 containers. Example: Kleinflaschen 100 and Ballon 50 with the
            // others absent give 150.
            double totalPasteurisiert = 0;
            for (String[] row : zeilen) {
                if ("1.2_25L_Ballon".equals(row[2]) || "1.2_Kleinflaschen".equals(row[2]) ||
                    "1.2_Bag-in-Box".equals(row[2]) || "1.2_Übrige_Gebinde".equals(row[2])) {
                    totalPasteurisiert += kategorien.getOrDefault(row[2], 0.0);
                }
            }
            // Adds the pasteurised total to the remaining keys, including 1.1 itself.
            double totalGesamt = totalPasteurisiert +
                    kategorien.getOrDefault("1.1_Süssmost_gepresst", 0.0) +
                    kategorien.getOrDefault("1.3_Apfelwein", 0.0) +
                    kategorien.getOrDefault("1.4_Apfelschaumwein", 0.0) +
                    kategorien.getOrDefault("1.5_Mischsäfte", 0.0) +
                    kategorien.getOrDefault("1.6_Schorle", 0.0) +
                    kategorien.getOrDefault("1.6_Andere_Fruchtsäfte", 0.0) +
                    kategorien.getOrDefault("1.57_Traubensaft", 0.0);
            for (String[] row : zeilen) {
                double liter;
                // Row 1.1 prints the grand total, not its own key. Example: 1.1 = 200, pasteurised
                // 150 and Apfelwein 30 give 380 on this row.
                if ("1.1".equals(row[0]) && row[1].contains("Süssmost selber gepresst")) {
                    liter = totalGesamt;
                } else if (row[2] == null && row[1].contains("Total pasteurisiert")) {
                    liter = totalPasteurisiert;
                } else {
                    // Every other row prints its own category value, or 0.0 if absent.
                    liter = row[2] != null ? kategorien.getOrDefault(row[2], 0.0) : 0.0;
                }
                sb.append(row[0]).append(" | ").append(row[1]).append(" | ").append(String.format("%,.1f", liter)).append("\n");
            }
        }
        sb.append("\n");

        // Zeile 2: Anbaumethode + Herkunft
        sb.append("# 2. Anbaumethode + Herkunft der Rohstoffe (%)\n\n");
        // These casts need Double values; an Integer or a null stored under the key would throw
        // instead of falling back to 0.0.
        double konvProzent = (double) rapport.getOrDefault("konvProzent", 0.0);
        double bioProzent = (double) rapport.getOrDefault("bioProzent", 0.0);
        // "%%" prints a literal percent sign after each figure.
        sb.append(String.format("Konventionell / Suisse Garantie: %.1f %%  |  Bio (zertifiziert): %.1f %%\n\n", konvProzent, bioProzent));

        // Zeile 3: Anteil Lohnverarbeitung
        sb.append("# 3. Anteil Lohnverarbeitung (%)\n\n");
        double lohnProzent = (double) rapport.getOrDefault("lohnProzent", 0.0);
        double eigenProzent = (double) rapport.getOrDefault("eigenProzent", 0.0);
        sb.append(String.format("Im Lohn verarbeitete Mengen: %.1f %%  |  Eigenbedarf, Direktverkauf: %.1f %%\n", lohnProzent, eigenProzent));

        String title = "Mengenrapport Obstverarbeitung " + jahr;
        return PDFGenerator.generatePDF(sb.toString(), title, outputFile, null, eigenbetrieb);
    }

    /**
     * Falls back to default title and author values. A failure is only logged as a warning, so the
     * export still goes on to save.
     */
    private static void setMetadata(PDDocument document, String title, Map<String, String> eigenbetrieb) {
        try {
            PDDocumentInformation info = document.getDocumentInformation();
            info.setTitle(title != null ? title : "Cidaris Datenauswertung");
            info.setAuthor(eigenbetrieb != null ? eigenbetrieb.getOrDefault("Name", "Cidaris") : "Cidaris");
            info.setCreator("Cidaris PDF-Generator");
            info.setCreationDate(Calendar.getInstance());
        } catch (Exception e) {
            logger.logWarning("PDF-Metadaten konnten nicht gesetzt werden: " + e.getMessage());
        }
    }
}
