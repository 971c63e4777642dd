/*
 * Builds a multi-page A4 PDF of recall letters, one page for each entry that pairs a batch ID with
 * a map of customer data. Fonts, logo, text width and date are prepared once and shared by all
 * pages. Each page gets a DIN 5008 header, a subject line, a salutation, the paragraphs from
 * RueckrufBriefTextBuilder, a one-row delivery table, a rights paragraph and a closing. The table
 * helper returns its bottom y, so the caller keeps stacking content downward from there. A second
 * pass appends footers once the final page count is known, and any failure is logged and reported
 * as false instead of being thrown.
 */
package util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Erstellt PDF-Dateien für Rückruf-Anschreiben (DIN 5008, eine Seite je Abnehmer-Eintrag).
 */
public final class RueckrufAnschreibenPDFGenerator {
    private static final LogManager logger = LogManager.getInstance();

    /** Unveränderliches Paar aus Chargen-ID und zugehörigen Abnehmerdaten für eine PDF-Seite. */
    public record RueckrufBriefSeite(String chargeId, Map<String, Object> abnehmer) {}

    /**
     * Erstellt ein Rückruf-PDF mit eigener Seite pro Eintrag (DIN 5008).
     *
     * @param seiten      Liste von {@link RueckrufBriefSeite} (Charge + Abnehmer, eine Seite je Eintrag)
     * @param outputFile  Ziel-Datei
     * @param eigenbetrieb Daten des Eigenbetriebs (Name, Adresse, Telefon, Email)
     * @param grund       Rückrufgrund
     * @param ursache     Ursache
     * @param begruendung Freitext zur Begründung
     * @return true bei Erfolg
     */
    public static boolean generateRueckrufAnschreibenPDF(List<RueckrufBriefSeite> seiten, File outputFile,
            Map<String, String> eigenbetrieb, String grund, String ursache, String begruendung) {
        // A null or empty list is rejected before any document is created, so no file is written
        // in that case.
        if (seiten == null || seiten.isEmpty()) {
            logger.logError("Keine Abnehmer-Daten für Rückruf-Anschreiben", null);
            return false;
        }
        if (!PDFGenerator.isPDFBoxAvailable()) {
            logger.logError("PDFBox ist nicht verfügbar!", null);
            return false;
        }
        // Try-with-resources closes the document on success and on failure, and the catch below
        // turns any exception, including one from save, into a false result.
        try (PDDocument document = new PDDocument()) {
            // The metadata label counts entries, not distinct IDs: one entry "C1" gives "C1",
            // while two entries with the same ID give "2 Chargen".
            String metaCharge = seiten.size() == 1 ? seiten.get(0).chargeId() : seiten.size() + " Chargen";
            setMetadata(document, metaCharge, eigenbetrieb);
            // Fonts and logo are loaded once into this document and reused on every page, rather
            // than being embedded again per page.
            PDFont font = PDFLayoutCentral.loadFont(document, false);
            PDFont boldFont = PDFLayoutCentral.loadFont(document, true);
            PDImageXObject logoImage = PDFLayoutCentral.loadLogoImage(document);
            float pageWidth = PDRectangle.A4.getWidth();
            float pageHeight = PDRectangle.A4.getHeight();
            // Usable line width is the page width minus the left text x used below and the right
            // margin that the table also uses. For A4 (about 595.28 pt) this is about 467.72 pt.
            float textBreite = pageWidth - 70.86614f - 56.692917f;
            // Computed once, so every page of one run carries the same date.
            String datum = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));

            for (RueckrufBriefSeite seite : seiten) {
                String chargeId = seite.chargeId();
                Map<String, Object> abnehmerMap = seite.abnehmer();
                // A null customer map adds no page, so the page count can be smaller than the list
                // size.
                if (abnehmerMap == null) continue;
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                List<String> empfaengerZeilen = RueckrufReportPDFGenerator.baueAdresseZeilenWieAbnehmerPublic(abnehmerMap);
                List<PDFLayoutCentral.InfoblockZeile> infoblock = List.of(
                    new PDFLayoutCentral.InfoblockZeile("Datum: " + datum, false),
                    new PDFLayoutCentral.InfoblockZeile("Chargennummer: " + chargeId, false)
                );
                // Each page's stream is closed before the next page starts; the footer is added
                // later through a separate stream in append mode.
                try (PDPageContentStream cs = new PDPageContentStream(document, page)) {
                    PDFLayoutCentral.drawDIN5008Header(cs, pageHeight, pageWidth, logoImage, eigenbetrieb,
                        empfaengerZeilen, infoblock, font, boldFont, PDFLayoutCentral.BriefAdressLayout.fromConfig());
                    // From here y only decreases by fixed steps and by the table height; every
                    // block is placed relative to the previous one.
                    float y = PDFLayoutCentral.getDIN5008ContentStartY(pageHeight);
                    cs.setFont(boldFont, 16);
                    PDFLayoutCentral.drawText(cs, "Rückruf – Charge " + chargeId, 70.86614f, y, font, boldFont);
                    y -= 30;
                    String anrede = buildAnrede(abnehmerMap);
                    cs.setFont(font, 10);
                    PDFLayoutCentral.drawText(cs, anrede + ",", 70.86614f, y, font, boldFont);
                    y -= 18;
                    // Hauptabsätze via RueckrufBriefTextBuilder
                    List<String> hauptabsaetze = RueckrufBriefTextBuilder.buildHauptabsaetze(
                        chargeId, grund, ursache, begruendung, eigenbetrieb);
                    // Each wrapped line moves 12 pt down, with an extra 6 pt between paragraphs
                    // but not after the last. Example: paragraphs of 3 and 2 lines lower y by 3*12
                    // + 6 + 2*12 = 66.
                    for (int p = 0; p < hauptabsaetze.size(); p++) {
                        for (String zeile : PDFLayoutCentral.wrapText(hauptabsaetze.get(p), font, 10, textBreite)) {
                            PDFLayoutCentral.drawText(cs, zeile, 70.86614f, y, font, boldFont);
                            y -= 12;
                        }
                        if (p < hauptabsaetze.size() - 1) y -= 6;
                    }
                    y -= 12;
                    // The table returns its bottom edge, so the following gap is measured from the
                    // actual table height.
                    y = drawLieferungTabelle(cs, font, boldFont, pageWidth, y, abnehmerMap);
                    y -= 24;
                    // Rechte des Käufers
                    cs.setFont(boldFont, 10);
                    PDFLayoutCentral.drawText(cs, "Rechte des Käufers", 70.86614f, y, font, boldFont);
                    y -= 14.400001f;
                    String rechteText = "Als Käufer der betroffenen Produkte haben Sie Anspruch auf Rücknahme, Ersatz oder Erstattung gemäss den gesetzlichen Bestimmungen (z. B. OR Art. 197 ff., Gewährleistungsrecht). Bitte kontaktieren Sie uns, um die weitere Vorgehensweise abzustimmen.";
                    cs.setFont(font, 10);
                    for (String zeile : PDFLayoutCentral.wrapText(rechteText, font, 10, textBreite)) {
                        PDFLayoutCentral.drawText(cs, zeile, 70.86614f, y, font, font);
                        y -= 12;
                    }
                    y -= 24;
                    PDFLayoutCentral.drawText(cs, "Mit freundlichen Grüssen", 70.86614f, y, font, boldFont);
                    y -= 24;
                    // The same "Name" lookup and fallback as in the document metadata, so
                    // signature and author match.
                    String absenderName = eigenbetrieb != null ? eigenbetrieb.getOrDefault("Name", "Cidaris") : "Cidaris";
                    PDFLayoutCentral.drawText(cs, absenderName, 70.86614f, y, font, boldFont);
                }
            }

            // Distinct IDs are counted over all entries, including those skipped for a null map.
            long distinctCharges = seiten.stream().map(RueckrufBriefSeite::chargeId).distinct().count();
            int totalPages = document.getNumberOfPages();
            // Page numbers run through only when all pages belong to one batch and there is more
            // than one page. Example: 3 pages of one batch get 1/3, 2/3, 3/3; pages of different
            // batches each show 1/1, because each page is its own letter.
            boolean showPageNumbers = distinctCharges <= 1 && totalPages > 1;
            for (int i = 0; i < totalPages; i++) {
                PDPage p = document.getPage(i);
                // APPEND mode adds the footer to the page's existing content instead of replacing
                // it; the final flag compresses the appended stream.
                try (PDPageContentStream footerCs = new PDPageContentStream(document, p,
                        PDPageContentStream.AppendMode.APPEND, true)) {
                    PDFLayoutCentral.drawDIN5008Footer(footerCs, pageWidth, pageHeight, font, boldFont,
                        showPageNumbers ? i + 1 : 1, showPageNumbers ? totalPages : 1);
                }
            }
            document.save(outputFile);
            logger.logInfo("Rückruf-Anschreiben-PDF erstellt: " + outputFile.getAbsolutePath() + " (" + document.getNumberOfPages() + " Seiten)");
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen des Rückruf-Anschreiben-PDF: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Convenience overload in which every customer shares one batch ID. Grund and Ursache are
     * passed as null, so only the extra text reaches the letter as the free-text reason. The list
     * is streamed before any check, so it must not be null.
     */
    public static boolean generateRueckrufAnschreibenPDF(String chargeId, List<Map<String, Object>> abnehmer, File outputFile,
            Map<String, String> eigenbetrieb, String zusatztext) {
        List<RueckrufBriefSeite> seiten = abnehmer.stream()
            .map(a -> new RueckrufBriefSeite(chargeId, a))
            .toList();
        return generateRueckrufAnschreibenPDF(seiten, outputFile, eigenbetrieb, null, null, zusatztext);
    }

    // ── Tabelle ──────────────────────────────────────────────────────────────────

    private static final float[] LIEFERUNG_COL_FRACTIONS = {0.24f, 0.08f, 0.44f, 0.24f};

    /**
     * Zeichnet die Lieferungstabelle (Produkt | Menge | Gebinde | Lieferdatum)
     * inklusive Linien um Header und Body. Gibt die neue Y-Position zurück.
     */
    private static float drawLieferungTabelle(PDPageContentStream cs, PDFont font, PDFont boldFont,
            float pageWidth, float y, Map<String, Object> abnehmerMap) throws java.io.IOException {
        // The margins match the letter text's left x and the right margin used for textBreite, so
        // the table spans exactly the text width.
        float marginLeft = 70.86614f;
        float marginRight = pageWidth - 56.692917f;
        float tableWidth = marginRight - marginLeft;
        // Column boundaries are cumulative. With a width of about 467.72 pt the columns are about
        // 112.25, 37.42, 205.79 and 112.25 pt wide.
        float[] colX = buildColX(marginLeft, tableWidth, LIEFERUNG_COL_FRACTIONS);

        String[] headers = {"Produkt", "Menge", "Gebinde", "Lieferdatum"};
        float fs = 8f;
        float cellPad = 4f;
        // Font size 8 with 12 pt between wrapped lines; each cell keeps 4 pt padding on every
        // side.
        float lineSpacing = 12f;

        // Zeilendaten
        String produkt = safeStr(abnehmerMap.get("Produktname"));
        // Empty values become a dash, so no cell is blank and each data column wraps to at least
        // one line.
        if (produkt.isEmpty()) produkt = "–";
        String menge = safeStr(abnehmerMap.get("Menge"));
        if (menge.isEmpty()) menge = "–";
        String gebinde = safeStr(abnehmerMap.get("Gebinde"));
        if (gebinde.isEmpty()) gebinde = "–";
        String lieferdatum = formatLieferdatum(abnehmerMap.get("Lieferdatum"));
        String[] values = {produkt, menge, gebinde, lieferdatum};

        int nCol = headers.length;
        float[] colWidths = new float[nCol];
        // colX holds nCol + 1 boundaries, so column i spans from colX[i] to colX[i+1].
        for (int i = 0; i < nCol; i++) colWidths[i] = colX[i + 1] - colX[i];

        // Header-Zellen: wrappen, maximale Zeilenzahl bestimmen
        List<List<String>> headerLines = new ArrayList<>(nCol);
        int headerMaxLines = 1;
        for (int c = 0; c < nCol; c++) {
            // Wrap width is the column width minus padding on both sides; for the narrow quantity
            // column that is about 37.42 - 8 = 29.42 pt.
            List<String> lines = PDFLayoutCentral.wrapText(headers[c], boldFont, fs, colWidths[c] - cellPad * 2);
            headerLines.add(lines);
            headerMaxLines = Math.max(headerMaxLines, lines.size());
        }
        // Height is padding top and bottom plus one font size plus 12 pt per extra line: one line
        // gives 16 pt, two lines give 28 pt.
        float headerHeight = cellPad * 2 + fs + (headerMaxLines - 1) * lineSpacing;

        // Data-Zellen: wrappen
        List<List<String>> dataLines = new ArrayList<>(nCol);
        int dataMaxLines = 1;
        for (int c = 0; c < nCol; c++) {
            List<String> lines = PDFLayoutCentral.wrapText(values[c], font, fs, colWidths[c] - cellPad * 2);
            dataLines.add(lines);
            dataMaxLines = Math.max(dataMaxLines, lines.size());
        }
        // The data row is sized the same way by its tallest wrapped cell, so all cells in the row
        // share one height.
        float dataHeight = cellPad * 2 + fs + (dataMaxLines - 1) * lineSpacing;

        // Gesamtlinie oben (dick)
        cs.setStrokingColor(java.awt.Color.BLACK);
        cs.setLineWidth(0.8f);
        cs.moveTo(marginLeft, y);
        cs.lineTo(marginRight, y);
        cs.stroke();

        // ── Header-Zeile ────────────────────────────────────────────────────────
        float headerTop = y;
        float headerBottom = y - headerHeight;

        // Fülle Header-Hintergrund
        cs.setNonStrokingColor(0.92f, 0.92f, 0.92f);
        // The grey fill is drawn before the header text so that the text lies on top of it.
        cs.addRect(marginLeft, headerBottom, tableWidth, headerHeight);
        cs.fill();
        // The fill color is reset to black because text is drawn with the fill color; without this
        // the header text would come out grey.
        cs.setNonStrokingColor(java.awt.Color.BLACK);

        // Header-Textzeilen (Baseline für N-te Zeile = headerTop - cellPad - fs - (i)*lineSpacing)
        cs.setFont(boldFont, fs);
        // The first baseline sits one padding plus one font size below the top edge; later lines
        // step down by lineSpacing.
        float headerBaseline = headerTop - cellPad - fs;
        for (int c = 0; c < nCol; c++) {
            float lineY = headerBaseline;
            for (String ln : headerLines.get(c)) {
                PDFLayoutCentral.drawText(cs, ln, colX[c] + cellPad, lineY, font, boldFont);
                lineY -= lineSpacing;
            }
        }
        // Spaltenlinien im Header
        drawTableVerticalLines(cs, colX, nCol, headerTop, headerBottom);

        // Linie zwischen Header und Body
        cs.setLineWidth(0.8f);
        cs.moveTo(marginLeft, headerBottom);
        cs.lineTo(marginRight, headerBottom);
        cs.stroke();

        // ── Data-Zeile ──────────────────────────────────────────────────────────
        float dataTop = headerBottom;
        float dataBottom = headerBottom - dataHeight;

        cs.setFont(font, fs);
        float dataBaseline = dataTop - cellPad - fs;
        for (int c = 0; c < nCol; c++) {
            float lineY = dataBaseline;
            for (String ln : dataLines.get(c)) {
                PDFLayoutCentral.drawText(cs, ln, colX[c] + cellPad, lineY, font, boldFont);
                lineY -= lineSpacing;
            }
        }
        // Spaltenlinien im Body
        drawTableVerticalLines(cs, colX, nCol, dataTop, dataBottom);

        // Untere Gesamtlinie (dick)
        cs.setLineWidth(0.8f);
        cs.moveTo(marginLeft, dataBottom);
        cs.lineTo(marginRight, dataBottom);
        cs.stroke();

        // The bottom edge of the data row becomes the caller's new y.
        return dataBottom;
    }

    /**
     * Each boundary adds its fraction of the table width to the previous one. Because the
     * fractions here sum to 1.0, the last boundary falls on the right margin, up to float
     * rounding.
     */
    private static float[] buildColX(float marginLeft, float tableWidth, float... fractions) {
        float[] colX = new float[fractions.length + 1];
        colX[0] = marginLeft;
        float x = marginLeft;
        for (int i = 0; i < fractions.length; i++) {
            x += tableWidth * fractions[i];
            colX[i + 1] = x;
        }
        return colX;
    }

    /**
     * Draws nCol + 1 vertical lines between yTop and yBottom: the two outer lines are thick (0.8)
     * and the inner lines thin (0.3). colX must have at least nCol + 1 entries.
     */
    private static void drawTableVerticalLines(PDPageContentStream cs, float[] colX, int nCol,
            float yTop, float yBottom) throws java.io.IOException {
        for (int col = 0; col <= nCol; col++) {
            float lw = (col == 0 || col == nCol) ? 0.8f : 0.3f;
            cs.setLineWidth(lw);
            cs.moveTo(colX[col], yTop);
            cs.lineTo(colX[col], yBottom);
            cs.stroke();
        }
    }

    // ── Daten-Hilfsmethoden ──────────────────────────────────────────────────────

    private static String buildAnrede(Map<String, Object> abnehmerMap) {
        // The neutral salutation is used when the salutation field is blank or when both name
        // parts are empty.
        String anrede = "Sehr geehrte Damen und Herren";
        Object anredeObj = abnehmerMap.get("Anrede");
        if (anredeObj != null && !anredeObj.toString().trim().isEmpty()) {
            String name = (safeStr(abnehmerMap.get("Vorname")) + " " + safeStr(abnehmerMap.get("Nachname"))).trim();
            if (!name.isEmpty()) {
                String anr = safeStr(anredeObj);
                // A salutation starting with "herr" in any case gets "geehrter", anything else
                // gets "geehrte". Example: salutation "Herr", first name empty, last name "Muster"
                // gives "Sehr geehrter Herr Muster".
                anrede = anr.toLowerCase().startsWith("herr")
                    ? "Sehr geehrter " + anr + " " + name
                    : "Sehr geehrte " + anr + " " + name;
            }
        }
        return anrede;
    }

    private static String safeStr(Object o) {
        // Null maps to an empty string and other values are trimmed, so callers can test with
        // isEmpty.
        return o != null ? o.toString().trim() : "";
    }

    /**
     * Only a Timestamp is reformatted to dd.MM.yyyy; any other non-null type prints in its own
     * toString format.
     */
    private static String formatLieferdatum(Object lieferdatum) {
        if (lieferdatum == null) return "–";
        if (lieferdatum instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp) lieferdatum).toLocalDateTime()
                .format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        }
        return lieferdatum.toString();
    }

    /**
     * The chargeId parameter receives the label from the caller, which can be a count such as "3
     * Chargen" instead of a single ID.
     */
    private static void setMetadata(PDDocument document, String chargeId, Map<String, String> eigenbetrieb) {
        try {
            PDDocumentInformation info = document.getDocumentInformation();
            info.setTitle("Rückruf-Anschreiben " + chargeId);
            info.setAuthor(eigenbetrieb != null ? eigenbetrieb.getOrDefault("Name", "Cidaris") : "Cidaris");
            info.setSubject("Rückruf-Benachrichtigung");
            info.setKeywords("Cidaris, Rückruf, Charge, " + chargeId);
            info.setCreationDate(java.util.Calendar.getInstance());
            info.setProducer(core.AppBranding.pdfProducer());
            info.setCreator("Cidaris Rückruf-Anschreiben PDF Generator");
        } catch (Exception e) {
            LogManager.getInstance().logWarning("Fehler beim Setzen der PDF-Metadaten: " + e.getMessage());
        }
    }
}
