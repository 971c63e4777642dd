/*
 * Renders one or more delivery notes from loosely typed maps into a single A4 PDF with Apache
 * PDFBox and saves it to the given file. Each note starts on a fresh page. PDFLayoutCentral draws
 * the DIN 5008 letterhead, address field and info block from lines built here, then this class
 * adds the title, the configurable intro text and a positions table that may continue onto extra
 * pages. Fonts and the logo are loaded once per document and shared by every page. After all pages
 * exist, a second pass appends a footer with "page i of n" to each one. Any failure is logged and
 * reported as false rather than thrown.
 */
package util;

import core.AppBranding;
import core.Config;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Generator für Lieferscheine als PDF (DIN 5008).
 * Erzeugt standardisierte Lieferscheine für Kunden.
 * 
 * Verwendet Apache PDFBox für die PDF-Erstellung und PDFLayoutCentral für einheitliche Formatierung.
 * 
 * Layout:
 * - Briefkopf, Adressfeld und Info-Block mit Lieferscheindetails
 * - Tabelle mit Positionen
 * - Footer mit Seitenzahl
 */
public class LieferscheinPDFGenerator {

    // ==================== DIN 5008 Konstanten ====================
    private static final float MM_TO_PT = 2.8346457F;
    /**
     * 25 mm in points (25 × 2.8346457); also the x position of the title, intro text and table.
     */
    private static final float MARGIN_LEFT = 70.86614F;
    /**
     * 20 mm in points; subtracted together with MARGIN_LEFT from the page width to get the text
     * and table width.
     */
    private static final float MARGIN_RIGHT = 56.692917F;
    private static final float MARGIN_BOTTOM = 56.692917F;

    private static final float BRIEFKOPF_LEFT = 56.692917F;
    private static final float BRIEFKOPF_HEIGHT_PT = 127.55906F;

    private static final float RUECKSENDEANGABE_LEFT = 70.86614F;
    private static final float RUECKSENDEANGABE_UNTERKANTE_MM = 62.7F;
    private static final float RUECKSENDEANGABE_ABSTAND_OBEN_STRICH_MM = 2.0F;
    private static final float RUECKSENDEANGABE_ZEILENABSTAND = 8.0F;

    private static final float EMPFAENGER_LEFT = 70.86614F;
    private static final float EMPFAENGER_ABSTAND_UNTER_STRICH_MM = 5.5F;
    private static final float EMPFAENGER_TOP_FROM_PAGE_TOP = 193.32283F;
    private static final float ANSCHRIFT_FELD_BREITE_MM = 80.0F;
    private static final int EMPFAENGER_MAX_ZEILEN = 6;

    private static final float INFOBLOCK_LEFT = 354.33072F;
    private static final float INFOBLOCK_TOP_FROM_PAGE_TOP = 145.78583F;
    private static final float INFOBLOCK_WIDTH = 212.59843F;

    private static final float LOGO_MAX_WIDTH_PT = 297.63782F;
    private static final float LOGO_MAX_HEIGHT_PT = 127.55906F;

    private static final float ABSENDER_TEXT_TOP_OFFSET_PT = 22.677166F;

    private static final float LINE_WIDTH = 0.5F;
    private static final float TABLE_BORDER_THICK = 0.8F;
    private static final float TABLE_BORDER_THIN = 0.3F;
    /**
     * PDFBox reports string widths in thousandths of the font size, so width / 1000 × fontSize
     * gives points.
     */
    private static final float FONT_WIDTH_FACTOR = 1000.0F;

    private static final float FONT_SIZE_ABSENDER = 7.0F;
    private static final float FONT_SIZE_RUECKSENDEANGABE = 8.0F;
    private static final float FONT_SIZE_SMALL = 8.0F;
    private static final float FONT_SIZE_NORMAL = 10.0F;
    private static final float FONT_SIZE_TITLE = 16.0F;

    private static final float LINE_SPACING = 12.0F;
    private static final float CELL_PAD = 4.0F;

    // Abstand zwischen Anschrift-Ende und Trennlinie
    private static final float ANSCHRITTFELD_ENDE_MM = 90.0F;
    private static final float ABSTAND_ANSCHRIFT_TRENNLINIE_MM = 8.46F;

    /**
     * Equals (ANSCHRITTFELD_ENDE_MM + ABSTAND_ANSCHRIFT_TRENNLINIE_MM) × MM_TO_PT, i.e. 98.46 mm ×
     * 2.8346457 ≈ 279.10 pt.
     */
    private static final float BRIEFKOPF_ENDE_OFFSET_PT = 279.0992F;

    // ==================== Konfiguration ====================
    /** Config-Key für Einleitungstext im Lieferschein */
    public static final String CONFIG_KEY_EINLEITUNGSTEXT = "lieferschein.einleitungstext";
    /** Standard-Einleitungstext */
    public static final String EINLEITUNGSTEXT_STANDARD = "Wir bedanken uns für die gute Zusammenarbeit und liefern Ihnen wie vereinbart folgende Waren:";

    /**
     * Liefert den aktuellen Einleitungstext für Lieferscheine aus der Konfiguration.
     * Wird bei jedem Aufruf frisch aus der Config geladen (nach Ändern in Einstellungen wirksam).
     */
    public static String getEinleitungstext() {
        // Even though a default is passed, the result is checked again so that a configured value
        // that is null or only whitespace also falls back to the standard text.
        String text = Config.getValue(CONFIG_KEY_EINLEITUNGSTEXT, EINLEITUNGSTEXT_STANDARD);
        return (text != null && !text.isBlank()) ? text : EINLEITUNGSTEXT_STANDARD;
    }

   

    // ==================== Tabellen-Konfiguration ====================
    private static final float TABLE_MIN_Y = 116.69292F; // Minimaler Y-Wert der Tabelle vor dem Footer

    // ==================== Öffentliche API ====================
    private static LogManager logger = LogManager.getInstance();

    /**
     * Generiert ein PDF für einen oder mehrere Lieferscheine (DIN 5008).
     * Jeder Lieferschein beginnt auf einer eigenen Seite.
     * @param lieferscheine Liste der Lieferscheine (jeder mit Position und Artikeldaten)
     * @param outputFile Ausgabedatei
     * @param eigenbetrieb Daten des eigenen Betriebs (Absender)
     * @return true bei Erfolg
     */
    public static boolean generateLieferscheinPDF(List<Map<String, Object>> lieferscheine, File outputFile, Map<String, String> eigenbetrieb) {
        // Rejecting null or empty input here means no document is created and no file is written.
        if (lieferscheine == null || lieferscheine.isEmpty()) {
            logger.logError("Keine Lieferschein-Daten zum Export", null);
            return false;
        }

        if (!PDFGenerator.isPDFBoxAvailable()) {
            logger.logError("PDFBox ist nicht verfügbar!", null);
            return false;
        }

        // try-with-resources closes the document on every path; every exception from the block,
        // including the RuntimeException thrown by the table header lambda, ends in the catch
        // below and yields false.
        try (PDDocument document = new PDDocument()) {
            setLieferscheinMetadata(document, lieferscheine, eigenbetrieb);
            // Regular and bold font plus logo are loaded once and reused for every delivery note,
            // continuation page and footer.
            PDFont font = PDFLayoutCentral.loadFont(document, false);
            PDFont boldFont = PDFLayoutCentral.loadFont(document, true);
            PDImageXObject logoImage = PDFLayoutCentral.loadLogoImage(document);
            // ==================== Je Lieferschein: Header, Info-Block, Adresse, Positionen ====================
            for (Map<String, Object> ls : lieferscheine) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);

                float pageWidth = PDRectangle.A4.getWidth();
                float pageHeight = PDRectangle.A4.getHeight();

                List<String> empfaengerZeilen = baueLieferscheinAdresseZeilen(ls);
                List<PDFLayoutCentral.InfoblockZeile> infoblock = baueLieferscheinInfoblock(ls);
                // Ownership of this stream is split: if the table breaks onto a new page, it
                // closes this stream itself and reports true, so the finally block must not close
                // it a second time.
                PDPageContentStream cs = new PDPageContentStream(document, page);
                boolean streamClosedByTable = false;
                try {
                    PDFLayoutCentral.drawDIN5008Header(cs, pageHeight, pageWidth, logoImage, eigenbetrieb,
                            empfaengerZeilen, infoblock, font, boldFont,
                            PDFLayoutCentral.BriefAdressLayout.fromConfig());

                    // Body text starts at a y value supplied by the shared layout, below the
                    // letterhead area.
                    float y = PDFLayoutCentral.getDIN5008ContentStartY(pageHeight);
                    cs.setFont(boldFont, FONT_SIZE_TITLE);
                    drawText(cs, "Lieferschein", MARGIN_LEFT, y, font, boldFont);
                    // The first intro line sits 18 pt below the title baseline; each wrapped intro
                    // line then moves down by LINE_SPACING.
                    y -= 18;
                    cs.setFont(font, FONT_SIZE_NORMAL);
                    // On A4 (595.28 pt wide) this is 595.28 − 70.87 − 56.69 ≈ 467.72 pt, the same
                    // width the table gets.
                    float einleitungBreite = pageWidth - MARGIN_LEFT - MARGIN_RIGHT;
                    for (String zeile : wrapText(getEinleitungstext(), font, FONT_SIZE_NORMAL, einleitungBreite)) {
                        drawText(cs, zeile, MARGIN_LEFT, y, font, boldFont);
                        y -= LINE_SPACING;
                    }
                    // One extra empty line of spacing separates the intro text from the table.
                    y -= LINE_SPACING;
                    // Returns null if the key is missing or not a list; entries that are not maps
                    // are dropped, so a list holding only non-maps gives an empty list and no
                    // table.
                    List<Map<String, Object>> positionen = getMapList(ls, "Positionen");
                    if (positionen != null && !positionen.isEmpty()) {
                        // Price columns are shown unless the configuration turns them off; the
                        // flag only changes the column layout.
                        boolean preisSpaltenAnzeigen = Config.getBoolean("lieferschein.preisSpaltenAnzeigen", true);
                        streamClosedByTable = drawLieferscheinTabelle(document, cs, page, positionen, MARGIN_LEFT, pageWidth - MARGIN_LEFT - MARGIN_RIGHT, y, pageWidth, pageHeight, font, boldFont, preisSpaltenAnzeigen);
                    }
                } finally {
                    if (!streamClosedByTable) {
                        cs.close();
                    }
                }
            }

            // Footers are drawn only after every delivery note and every table continuation page
            // has been added, because each footer needs the final page count.
            int totalPages = document.getNumberOfPages();
            float pageWidth = PDRectangle.A4.getWidth();
            float pageHeight = PDRectangle.A4.getHeight();
            for (int i = 0; i < totalPages; i++) {
                PDPage p = document.getPage(i);
                // APPEND mode adds the footer on top of the existing page content instead of
                // replacing it; the true argument compresses the new stream.
                try (PDPageContentStream footerCs = new PDPageContentStream(document, p, PDPageContentStream.AppendMode.APPEND, true)) {
                    PDFLayoutCentral.drawDIN5008Footer(footerCs, pageWidth, pageHeight, font, boldFont, i + 1, totalPages);
                }
            }
            document.save(outputFile);
            logger.logInfo("Lieferschein-PDF erfolgreich erstellt: " + outputFile.getAbsolutePath());
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen des Lieferschein-PDF: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Zeichnet die Lieferscheinpositionen-Tabelle.
     * @return true wenn cs geschlossen wurde (z.B. Seitenumbruch), false wenn Aufrufer schließen muss
     */
    private static boolean drawLieferscheinTabelle(PDDocument document, PDPageContentStream cs, PDPage page,
            List<Map<String, Object>> positionen, float startX, float tableWidth, float startY,
            float pageWidth, float pageHeight, PDFont font, PDFont boldFont, boolean preisSpaltenAnzeigen) throws IOException {
        // Fixed column widths in points; the description column gets whatever width remains. For
        // 467.72 pt that is 467.72 − 25 − 55 − 45 − 40 − 45 − 45 = 212.72 pt with prices, or
        // 302.72 pt without.
        float colPos = 25;
        float colArtNr = 55;
        float colMenge = 45;
        float colEinheit = 40;
        float colPreis = preisSpaltenAnzeigen ? 45 : 0;
        float colBetrag = preisSpaltenAnzeigen ? 45 : 0;
        float colBezeichnung = tableWidth - colPos - colArtNr - colMenge - colEinheit - colPreis - colBetrag;

        int numCols = preisSpaltenAnzeigen ? 8 : 6;
        // colX holds the x boundaries used for the header text and the vertical grid lines; header
        // entry i is written 3 pt right of colX[i].
        float[] colX = new float[numCols + 1];
        colX[0] = startX;
        colX[1] = colX[0] + colPos;
        colX[2] = colX[1] + colArtNr;
        colX[3] = colX[2] + colBezeichnung;
        colX[4] = colX[3] + colMenge;
        colX[5] = colX[4] + colEinheit;
        if (preisSpaltenAnzeigen) {
            colX[6] = colX[5] + colPreis;
            colX[7] = colX[6] + colBetrag;
            colX[8] = startX + tableWidth;
        } else {
            colX[6] = startX + tableWidth;
        }

        String[] header = preisSpaltenAnzeigen
                ? new String[]{"Pos.", "Art.-Nr.", "Bezeichnung", "Menge", "Einheit", "Preis", "Betrag"}
                : new String[]{"Pos.", "Art.-Nr.", "Bezeichnung", "Menge", "Einheit"};

        float rowHeight = 20;
        // Evaluates to max(72, 32) + 15 = 87 pt. This is the free height needed below the current
        // y before another row is started on this page.
        float rowHeightNeeded = Math.max(72, rowHeight + 12) + 15; // Platz für mindestens eine Zeile pro Tabelle
        float y = startY;
        float tableTop = startY;
        boolean streamClosed = false;
        BiConsumer<PDPageContentStream, Float> drawTableHeader = (stream, startYVal) -> {
            try {
                float yy = startYVal;
                stream.setFont(boldFont, FONT_SIZE_SMALL);
                stream.setLineWidth(TABLE_BORDER_THICK);
                stream.moveTo(startX, yy);
                stream.lineTo(startX + tableWidth, yy);
                stream.stroke();
                yy -= 4;
                for (int i = 0; i < header.length; i++) {
                    float x = colX[i] + 3;
                    stream.beginText();
                    stream.newLineAtOffset(x, yy - 8);
                    stream.showText(filterUnicode(header[i]));
                    stream.endText();
                }
                yy -= 12;
                stream.setLineWidth(TABLE_BORDER_THICK);
                stream.moveTo(startX, yy);
                stream.lineTo(startX + tableWidth, yy);
                stream.stroke();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };

        drawTableHeader.accept(cs, y);
        // After the 16 pt header, rows start 4 pt below the lower header line.
        y -= 20;
        int pos = 1;

        for (Map<String, Object> p : positionen) {
            // Seitenumbruch, wenn die nächste Zeile nicht mehr über den Footer passt
            if (y - rowHeightNeeded < TABLE_MIN_Y) {
                // Before switching pages, the page being left is closed off: vertical lines run
                // from tableTop down to the current y, and a thick line is drawn across the
                // bottom.
                cs.setLineWidth(TABLE_BORDER_THIN);
                for (int i = 0; i <= numCols; i++) {
                    float lx = (i < numCols) ? colX[i] : (startX + tableWidth);
                    cs.moveTo(lx, tableTop);
                    cs.lineTo(lx, y);
                    cs.stroke();
                }
                cs.setLineWidth(TABLE_BORDER_THICK);
                cs.moveTo(startX, y);
                cs.lineTo(startX + tableWidth, y);
                cs.stroke();
                // The stream passed in, or an earlier continuation stream, is closed here; from
                // now on this method owns the local cs and must close the last one itself.
                cs.close();
                streamClosed = true;
                PDPage newPage = new PDPage(PDRectangle.A4);
                document.addPage(newPage);
                cs = new PDPageContentStream(document, newPage);
                // Continuation pages get no letterhead; the repeated header starts 80 pt below the
                // top edge, and the first row starts 20 pt below that, the same spacing as on the
                // first page.
                float continuationStartY = pageHeight - 80;
                drawTableHeader.accept(cs, continuationStartY);
                y = continuationStartY - 8 - 12;
                tableTop = continuationStartY;
            }

            // Only an actual Boolean.TRUE marks a group header row; such rows print only "Posten
            // N", use 20 pt of height, draw no grid cells and do not advance the running position
            // counter.
            Boolean istPostenHeader = Boolean.TRUE.equals(p.get("IstPostenHeader"));
            // An explicit "Pos" value is shown as given; otherwise the running counter is used.
            String posStr = istPostenHeader ? "" : (p.get("Pos") != null ? p.get("Pos").toString() : String.valueOf(pos));
            String art = safeStr(p.get("Rohstoff"));
            String verarbeitung = safeStr(p.get("Filtration"));
            String haltbarkeit = safeStr(p.get("Verarbeitung"));
            String gebinde = safeStr(p.get("Gebinde"));
            Object mengeObj = p.get("Menge");
            String mengeStr = istPostenHeader ? "" : (mengeObj != null ? formatMenge(mengeObj) : "");
            String chargeId = safeStr(p.get("Los_ID"));
            String gebindeIdStr = istPostenHeader ? "" : formatArtNr(p);

            if (istPostenHeader) {
                // Postennummer als Zwischenüberschrift in der Bezeichnungsspalte
                Object postenNrObj = p.get("PostenNr");
                // A missing or non-numeric PostenNr is printed as "Posten 0".
                int nr = (postenNrObj != null && postenNrObj instanceof Number) ? ((Number) postenNrObj).intValue() : 0;
                y -= 4;
                cs.setFont(boldFont, FONT_SIZE_SMALL);
                cs.beginText();
                cs.newLineAtOffset(colX[2] + 3, y - 8);
                cs.showText(filterUnicode("Posten " + nr));
                cs.endText();
                y -= 16;
                continue;
            }

            // The description joins Rohstoff, Filtration and Verarbeitung with ", " and appends
            // Gebinde after a space, skipping empty parts. For example "Apfel", "", "naturtrüb",
            // "5 l" becomes "Apfel, naturtrüb 5 l".
            StringBuilder bezeichnungHaupt = new StringBuilder();
            if (!art.isEmpty()) {
                bezeichnungHaupt.append(art);
            }
            if (!verarbeitung.isEmpty()) {
                if (bezeichnungHaupt.length() > 0) {
                    bezeichnungHaupt.append(", ");
                }
                bezeichnungHaupt.append(verarbeitung);
            }
            if (!haltbarkeit.isEmpty()) {
                if (bezeichnungHaupt.length() > 0) {
                    bezeichnungHaupt.append(", ");
                }
                bezeichnungHaupt.append(haltbarkeit);
            }
            if (!gebinde.isEmpty()) {
                if (bezeichnungHaupt.length() > 0) {
                    bezeichnungHaupt.append(" ");
                }
                bezeichnungHaupt.append(gebinde);
            }

            // Each row starts 4 pt below the previous one, and the single-line cells put their
            // baseline 8 pt further down.
            y -= 4;
            cs.setFont(font, FONT_SIZE_SMALL);
            cs.beginText();
            cs.newLineAtOffset(colX[0] + 3, y - 8);
            cs.showText(filterUnicode(posStr));
            cs.endText();
            cs.beginText();
            cs.newLineAtOffset(colX[1] + 3, y - 8);
            cs.showText(filterUnicode(gebindeIdStr));
            cs.endText();

            // Bezeichnung: Hauptinformation, ohne Karton danach "Saftproduktion", dann ggf. Los
            Boolean istKarton = Boolean.TRUE.equals(p.get("IstKarton"));
            String haupt = bezeichnungHaupt.toString();
            float bezeichnungMaxWidth = colBezeichnung - 6;
            float textY = y - 8;
            int bezeichnungZeilen = 0;

            // Hauptinformation (fett)
            if (!haupt.isEmpty()) {
                // wrapText has already filtered the text through filterUnicode, so its lines can
                // be shown directly; each description line moves textY down by 12 pt and is
                // counted for the row height.
                List<String> hauptZeilen = wrapText(haupt, boldFont, FONT_SIZE_SMALL, bezeichnungMaxWidth);
                cs.setFont(boldFont, FONT_SIZE_SMALL);
                for (String zeile : hauptZeilen) {
                    if (!zeile.isEmpty()) {
                        cs.beginText();
                        cs.newLineAtOffset(colX[2] + 3, textY);
                        cs.showText(zeile);
                        cs.endText();
                        textY -= 12;
                        bezeichnungZeilen++;
                    }
                }
            }

            // Nur wenn kein Karton: "Saftproduktion" hinzufügen
            if (!istKarton) {
                List<String> saftZeilen = wrapText("Saftproduktion", font, FONT_SIZE_SMALL, bezeichnungMaxWidth);
                cs.setFont(font, FONT_SIZE_SMALL);
                for (String zeile : saftZeilen) {
                    if (!zeile.isEmpty()) {
                        cs.beginText();
                        cs.newLineAtOffset(colX[2] + 3, textY);
                        cs.showText(zeile);
                        cs.endText();
                        textY -= 12;
                        bezeichnungZeilen++;
                    }
                }
            }

            // Los-Nummer
            if (!chargeId.isEmpty()) {
                List<String> chargeZeilen = wrapText("Los: " + util.LosAnzeige.mitPrefix(chargeId), font, FONT_SIZE_SMALL, bezeichnungMaxWidth);
                cs.setFont(font, FONT_SIZE_SMALL);
                for (String zeile : chargeZeilen) {
                    if (!zeile.isEmpty()) {
                        cs.beginText();
                        cs.newLineAtOffset(colX[2] + 3, textY);
                        cs.showText(zeile);
                        cs.endText();
                        textY -= 12;
                        bezeichnungZeilen++;
                    }
                }
            }

            // Menge rechtsbündig
            cs.setFont(font, FONT_SIZE_SMALL);
            // Right-aligns the quantity: the text ends 3 pt left of the column's right edge
            // (colX[3] + 45).
            float mengeW = font.getStringWidth(filterUnicode(mengeStr)) / FONT_WIDTH_FACTOR * FONT_SIZE_SMALL;
            cs.beginText();
            cs.newLineAtOffset(colX[3] + colMenge - mengeW - 3, y - 8);
            cs.showText(filterUnicode(mengeStr));
            cs.endText();
            cs.beginText();
            cs.newLineAtOffset(colX[4] + 3, y - 8);
            // The unit cell always shows the fixed text "Stk.", whatever the Gebinde value is.
            cs.showText(filterUnicode("Stk."));
            cs.endText();

            // Zeilenhöhe nach Anzahl der Bezeichnungszeilen
            float zeilenHoehe = Math.max(1, bezeichnungZeilen) * 12 + 4;

            y -= Math.max(zeilenHoehe, rowHeight + 12);
            // With explicit numbers such as "2.1" the counter is not advanced; without "Pos" it
            // counts 1, 2, 3 for each non-header row.
            if (!posStr.contains(".")) {
                pos++;
            }
        }

        // The grid on the last page runs from that page's tableTop (its header line) down to the
        // final y, so it covers every row on that page.
        cs.setLineWidth(TABLE_BORDER_THIN);
        for (int i = 0; i <= numCols; i++) {
            float lx = (i < numCols) ? colX[i] : (startX + tableWidth);
            cs.moveTo(lx, tableTop);
            cs.lineTo(lx, y);
            cs.stroke();
        }
        cs.setLineWidth(TABLE_BORDER_THICK);
        cs.moveTo(startX, y);
        cs.lineTo(startX + tableWidth, y);
        cs.stroke();

        // The last stream is closed here only when this method opened it after a page break;
        // otherwise the caller's stream stays open for the caller to close.
        if (streamClosed) {
            cs.close();
        }
        return streamClosed;
    }

    // ==================== Lieferschein-spezifische Methoden ====================

    /**
     * Baut die Lieferscheinadresse aus einer Map.
     * Nutzt AdresseZeilen, sonst die Einzelfelder Kunde, Adresse und PLZ_Ort.
     */
    @SuppressWarnings("unchecked")
    private static List<String> baueLieferscheinAdresseZeilen(Map<String, Object> ls) {
        // Zuerst AdresseZeilen nutzen
        List<String> adresseZeilen = getStringList(ls, "AdresseZeilen");
        // The Land value is passed with the last address line to PDFLayoutCentral, which returns
        // the final lines, possibly including the country.
        String land = safeStr(ls.get("Land"));

        if (adresseZeilen != null && !adresseZeilen.isEmpty()) {
            List<String> result = new ArrayList<>();
            // At most EMPFAENGER_MAX_ZEILEN (6) entries are used and the rest are dropped. Null or
            // empty entries are skipped; if the entry at the last used index is empty, the country
            // is not added.
            int maxZeilen = Math.min(adresseZeilen.size(), EMPFAENGER_MAX_ZEILEN);
            for (int i = 0; i < maxZeilen; i++) {
                String zeile = adresseZeilen.get(i);
                if (zeile != null && !zeile.isEmpty()) {
                    boolean istLetzteZeile = (i == maxZeilen - 1);
                    if (istLetzteZeile) {
                        result.addAll(PDFLayoutCentral.baueLetzteAdresszeilenMitLand(zeile.trim(), land));
                    } else {
                        result.add(zeile);
                    }
                }
            }
            return result;
        }

        // Fallback: einzelne Felder
        String kunde = safeStr(ls.get("Kunde"));
        String adresse = safeStr(ls.get("Adresse"));
        String plzOrt = safeStr(ls.get("PLZ_Ort"));

        List<String> result = new ArrayList<>();
        if (!kunde.isEmpty()) result.add(kunde);
        if (!adresse.isEmpty()) result.add(adresse);
        result.addAll(PDFLayoutCentral.baueLetzteAdresszeilenMitLand(plzOrt, land));

        // A single dash stands in when none of the fallback fields produced a line, so the address
        // field is never empty.
        return result.isEmpty() ? List.of("–") : result;
    }

    /**
     * Baut den Infoblock für den Lieferschein (Lieferschein-Nr., Datum, Kunden-Nr.) und optional Telefon/Mobil/E-Mail.
     */
    private static List<PDFLayoutCentral.InfoblockZeile> baueLieferscheinInfoblock(Map<String, Object> ls) {
        // A missing or non-numeric ID is shown as 0, for example "Lieferschein 0" or "Kunden-Nr.:
        // 0".
        int lieferNr = getIntFromMap(ls, "Hauptauftrag_ID", 0);
        String kundeTel1 = safeStr(ls.get("KundeTel1"));
        String kundeTel2 = safeStr(ls.get("KundeTel2"));
        String email = safeStr(ls.get("KundeEmail"));
        int kundenNr = getIntFromMap(ls, "Knd_ID", 0);
        String datumStr = formatLieferdatumFromMap(ls.get("Lieferdatum"));

        List<PDFLayoutCentral.InfoblockZeile> infoblock = new ArrayList<>();
        // The first line (the number) is marked true, while the contact lines appear only when
        // they are non-empty. A blank spacer line always separates the customer number from the
        // date.
        infoblock.add(new PDFLayoutCentral.InfoblockZeile("Lieferschein " + lieferNr, true));
        if (!kundeTel1.isEmpty()) {
            infoblock.add(new PDFLayoutCentral.InfoblockZeile("Telefon: " + kundeTel1, false));
        }
        if (!kundeTel2.isEmpty()) {
            infoblock.add(new PDFLayoutCentral.InfoblockZeile("Mobil: " + kundeTel2, false));
        }
        if (!email.isEmpty()) {
            infoblock.add(new PDFLayoutCentral.InfoblockZeile("E-Mail: " + email, false));
        }
        infoblock.add(new PDFLayoutCentral.InfoblockZeile("Kunden-Nr.: " + kundenNr, false));
        infoblock.add(PDFLayoutCentral.InfoblockZeile.leerzeile());
        infoblock.add(new PDFLayoutCentral.InfoblockZeile("Datum: " + datumStr, false));

        return infoblock;
    }

    /**
     * Accepts LocalDate, Timestamp and java.sql.Date and formats them as dd.MM.yyyy; for a
     * Timestamp the time of day is dropped. Null or any other type prints today's date.
     */
    private static String formatLieferdatumFromMap(Object lieferdatumObj) {
        if (lieferdatumObj instanceof LocalDate) {
            return ((LocalDate) lieferdatumObj).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        }
        if (lieferdatumObj instanceof Timestamp) {
            return ((Timestamp) lieferdatumObj).toLocalDateTime().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        }
        if (lieferdatumObj instanceof Date) {
            return ((Date) lieferdatumObj).toLocalDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        }
        return LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    /**
     * Cartons show "V-" plus the parent container ID and everything else shows "G-" plus
     * Gebinde_ID. Numbers are cut to int, so 12.7 gives "G-12", and non-numeric IDs are used as
     * trimmed text. The result is empty when the needed ID is missing.
     */
    private static String formatArtNr(Map<String, Object> p) {
        if (p == null) return "";
        Boolean istKarton = p.get("IstKarton") instanceof Boolean ? (Boolean) p.get("IstKarton") : Boolean.TRUE.equals(p.get("IstKarton"));
        if (Boolean.TRUE.equals(istKarton)) {
            Object parentId = p.get("Parent_Gebinde_ID");
            if (parentId != null && parentId instanceof Number) {
                return "V-" + ((Number) parentId).intValue();
            }
            return "";
        }
        Object gebindeId = p.get("Gebinde_ID");
        if (gebindeId != null && gebindeId instanceof Number) {
            return "G-" + ((Number) gebindeId).intValue();
        }
        if (gebindeId != null) {
            return "G-" + gebindeId.toString().trim();
        }
        return "";
    }

    // ==================== Zeichenhilfsmethoden ====================

    private static void drawText(PDPageContentStream cs, String text, float x, float y, PDFont font, PDFont boldFont) throws IOException {
        // The two font parameters are not used; the text is drawn with whatever font was last set
        // on the stream. Text that is empty after filtering is skipped.
        String filtered = filterUnicode(text);
        if (filtered.isEmpty()) return;
        cs.beginText();
        cs.newLineAtOffset(x, y);
        cs.showText(filtered);
        cs.endText();
    }

    private static void drawTextRight(PDPageContentStream cs, String text, float rightX, float y, PDFont textFont, float fontSize) throws IOException {
        String filtered = filterUnicode(text);
        if (filtered.isEmpty()) return;
        // The start x is rightX minus the text width in points, so the text ends exactly at
        // rightX.
        float w = textFont.getStringWidth(filtered) / FONT_WIDTH_FACTOR * fontSize;
        cs.beginText();
        cs.newLineAtOffset(rightX - w, y);
        cs.showText(filtered);
        cs.endText();
    }

    // ==================== Hilfsmethoden ====================

    private static String safeStr(Object o) {
        // Null becomes "" and other values are trimmed, so the callers can use isEmpty() checks
        // directly.
        return (o != null) ? o.toString().trim() : "";
    }

    @SuppressWarnings("unchecked")
    private static List<String> getStringList(Map<String, Object> map, String key) {
        // Returns null when the key is missing or its value is not a List; entries that are not
        // Strings are dropped silently.
        Object val = map != null ? map.get(key) : null;
        if (!(val instanceof List<?>)) return null;
        List<?> raw = (List<?>) val;
        List<String> result = new ArrayList<>(raw.size());
        for (Object o : raw) {
            if (o instanceof String) result.add((String) o);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getMapList(Map<String, Object> map, String key) {
        Object val = map != null ? map.get(key) : null;
        if (!(val instanceof List<?>)) return null;
        List<?> raw = (List<?>) val;
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object o : raw) {
            if (o instanceof Map) result.add((Map<String, Object>) o);
        }
        return result;
    }

    private static int getIntFromMap(Map<String, Object> map, String key, int defaultValue) {
        Object o = map != null ? map.get(key) : null;
        // Only Number values count, and fractions are cut (3.9 gives 3); numeric strings return
        // the default.
        if (o instanceof Number) return ((Number) o).intValue();
        return defaultValue;
    }

    /**
     * Greedy word wrap: words are split on whitespace and added while the measured width stays
     * within maxWidthPt. Example with a limit of 100 pt: a 40 pt word plus a 45 pt " word" fits
     * (85), but another 30 pt " word" (115) starts a new line. A single word wider than the limit
     * stays on its own line and is not split.
     */
    private static List<String> wrapText(String text, PDFont font, float fontSize, float maxWidthPt) throws IOException {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        // Filtering happens before measuring, so the widths match the characters that are actually
        // shown.
        String filtered = filterUnicode(text);
        if (filtered.isEmpty()) return lines;
        String[] words = filtered.split("\\s+");
        if (words.length == 0) return lines;
        StringBuilder line = new StringBuilder(words[0]);
        float lineWidth = font.getStringWidth(words[0]) / FONT_WIDTH_FACTOR * fontSize;
        for (int i = 1; i < words.length; i++) {
            float wordWidth = font.getStringWidth(" " + words[i]) / FONT_WIDTH_FACTOR * fontSize;
            if (lineWidth + wordWidth <= maxWidthPt) {
                line.append(" ").append(words[i]);
                lineWidth += wordWidth;
            } else {
                if (line.length() > 0) {
                    lines.add(line.toString());
                }
                line = new StringBuilder(words[i]);
                lineWidth = font.getStringWidth(words[i]) / FONT_WIDTH_FACTOR * fontSize;
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    private static String formatMenge(Object o) {
        if (o == null) return "";
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            // Whole numbers print without decimals (5.0 gives "5"); other values get two decimals
            // with a comma (2.5 gives "2,50"), and the replace makes the comma appear even in
            // locales that use a point. Non-numeric values are shown as they are.
            if (d == (long) d) {
                return String.valueOf((long) d);
            }
            return String.format("%.2f", d).replace('.', ',');
        }
        return o.toString();
    }

    private static void setLieferscheinMetadata(PDDocument document, List<Map<String, Object>> lieferscheine, Map<String, String> eigenbetrieb) {
        // Every metadata step sits in this try, so a failure here is only logged and the PDF is
        // still produced.
        try {
            PDDocumentInformation info = document.getDocumentInformation();

            // Titel
            String title = "Lieferschein";
            if (lieferscheine != null && !lieferscheine.isEmpty()) {
                // The title and keywords use only the first delivery note's ID and omit it when it
                // is 0 or missing.
                int firstId = getIntFromMap(lieferscheine.get(0), "Hauptauftrag_ID", 0);
                if (firstId != 0) {
                    title += " " + firstId;
                }
            }
            info.setTitle(title);

            // Autor
            String author = eigenbetrieb != null ? eigenbetrieb.getOrDefault("Name", "Cidaris") : "Cidaris";
            info.setAuthor(author);

            // Betreff
            info.setSubject("Lieferschein");

            // Schlagworte
            StringBuilder keywords = new StringBuilder("Cidaris, Lieferschein");
            if (lieferscheine != null && !lieferscheine.isEmpty()) {
                int firstId = getIntFromMap(lieferscheine.get(0), "Hauptauftrag_ID", 0);
                if (firstId != 0) {
                    keywords.append(", ").append(firstId);
                }
            }
            if (author != null && !author.isEmpty()) {
                keywords.append(", ").append(author);
            }
            info.setKeywords(keywords.toString());

            // Erstellungsdatum
            info.setCreationDate(Calendar.getInstance());

            // Erzeuger
            info.setProducer(AppBranding.pdfProducer());

            // Anwendung
            info.setCreator("Cidaris Lieferschein PDF Generator");

        } catch (Exception e) {
            // Metadaten-Fehler sollen den PDF-Export nicht verhindern
            logger.logWarning("Fehler beim Setzen der PDF-Metadaten: " + e.getMessage());
        }
    }

    /**
     * Ersetzt das Euro-Symbol durch "EUR" und nicht kodierbare Zeichen durch "?".
     */
    private static String filterUnicode(String text) {
        // Every string drawn by this class passes through this single helper before it reaches
        // showText.
        return PDFLayoutCentral.filterUnicode(text);
    }
}
