/*
 * Turns a plain-text report, whose lines carry markers such as '# ', '===', '---', 'FORMAT: ',
 * 'TABLE_HEADER:' and 'key: value', into an A4 PDF with PDFBox. It writes an HTML page instead
 * when PDFBox is missing or building the PDF throws. generatePDF picks the fonts, draws the
 * first-page header, hands the text to addPDFBoxContent, then refreshes header pagination, appends
 * a footer to every page, sets metadata and saves. addPDFBoxContent walks the lines with a running
 * y coordinate, opens new pages and passes buffered table rows to drawTableRows; both page-break
 * helpers return the possibly replaced page, stream and y in an Object array that the caller must
 * adopt. Every drawn string passes through filterUnicodeForPDF, which depends on the shared static
 * useUnicodeFonts flag set during font loading.
 */
package util;

import core.AppBranding;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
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
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

/**
 * PDF-Generator mit Apache PDFBox (mit Unicode-Unterstützung über TrueType-Fonts)
 */
public class PDFGenerator {

    // Layout-Konstanten (A4-Standard)
    private static final float MARGIN_LEFT = 50;
    private static final float MARGIN_RIGHT = 50;
    private static final float MARGIN_BOTTOM = 50;
    private static final float MARGIN_TOP = 30;
    /**
     * Distance from the top edge at which body text starts on the first page, below the report
     * header; on A4 (height 841.89 pt) the first body line sits at y = 701.89.
     */
    private static final float CONTENT_START_Y = 140;
    /**
     * Public value equal to CONTENT_START_Y.
     */
    public static final float REPORT_CONTENT_START_OFFSET = 140f;
    /**
     * Added to MARGIN_BOTTOM to give the 110 pt mark that every page-break test in this class
     * compares against; a line or table row that would start below it is moved to a new page.
     */
    private static final float PAGE_BREAK_THRESHOLD = 60;

    // Rechtslinie (PDFBox)
    private static final float LINE_WIDTH = 0.5f;               // Linienbreite für horizontale Linie
    /**
     * A length, not a stroke width: separator rules in the pipe-row layouts run from the left
     * margin for 450 pt, i.e. from x = 50 to x = 500.
     */
    private static final float TABLE_LINE_WIDTH = 450f;         // Breite der Trennlinien in Tabellen

    // Schriftgrößen (PDFBox in Punkte)
    private static final float FONT_SIZE_NORMAL = 10;
    private static final float FONT_SIZE_SMALL = 8;
    private static final float FONT_SIZE_MEDIUM = 12;
    private static final float FONT_SIZE_LARGE = 14;
    private static final float FONT_SIZE_TITLE = 18;

    // Zeilenabstände
    private static final float LINE_SPACING = 14;
    /**
     * 12 pt step, used as the line pitch inside grid tables and for key-value lines while the
     * summary section is active.
     */
    private static final float LINE_SPACING_SMALL = 12;
    private static final float LINE_SPACING_MEDIUM = 16;
    private static final float LINE_SPACING_LARGE = 18;
    private static final float LINE_SPACING_XLARGE = 20;
    private static final float LINE_SPACING_XXLARGE = 25;

    // Spacing-Konstanten (zentrale Definition aller Abstände)
    private static final float SPACING_BEFORE_HEADING = 15;
    private static final float SPACING_AFTER_HEADING = 10;
    private static final float SPACING_AFTER_FORMAT = 12;
    private static final float SPACING_BEFORE_SECTION = 20;
    private static final float SPACING_AFTER_SECTION = 25;
    private static final float SPACING_EMPTY_LINE = 10;
    /**
     * Extra 4 pt added below each row of the pipe-separated layouts, on top of the row's text
     * height.
     */
    private static final float SPACING_TABLE_ROW = 4;
    private static final float SPACING_TABLE_SEPARATOR = 8;
    private static final float SPACING_HEADER_LINE = 35;
    private static final float SPACING_TITLE = 22;
    /**
     * Serves both as a left indent (20 pt for item lines) and as the vertical step after single
     * lines in several branches, including the fallback plain-text branch.
     */
    private static final float SPACING_INDENT = 20;
    /**
     * Horizontal gap between the bold key (with its colon) and the start of the value in key-value
     * lines.
     */
    private static final float SPACING_KEY_VALUE = 10;

    // Tabellen-Spaltenpositionen (relativ zu startX)
    private static final float COLUMN_OFFSET_1 = 140;
    /**
     * Offsets 1, 2 and 4 give the fixed column starts of the '+'/'-' pipe layout: with the 50 pt
     * margin these are x = 50, 190, 290 and 390.
     */
    private static final float COLUMN_OFFSET_2 = 240;
    private static final float COLUMN_OFFSET_3 = 300;
    private static final float COLUMN_OFFSET_4 = 340;
    private static final float COLUMN_OFFSET_5 = 380;
    private static final float COLUMN_OFFSET_6 = 440;
    /**
     * Subtracted from the gap between neighbouring fixed column starts to get a column's wrap
     * width, e.g. 140 - 10 = 130 pt for the first column.
     */
    private static final float COLUMN_SPACING = 10;

    // Tabellen-Zellen und Rahmen
    private static final float TABLE_CELL_PAD_TOP = 4;
    /**
     * Cell padding used by drawTableRows: top and bottom add 8 pt to each row's height, left and
     * right add 10 pt to each measured column width.
     */
    private static final float TABLE_CELL_PAD_BOTTOM = 4;
    private static final float TABLE_CELL_PAD_LEFT = 5;
    private static final float TABLE_CELL_PAD_RIGHT = 5;
    /**
     * Stroke widths in drawTableRows: 0.8 pt for the outer frame, the lines above and below the
     * header row and the closing line; 0.3 pt for inner row and column lines.
     */
    private static final float TABLE_BORDER_THICK = 0.8f;
    private static final float TABLE_BORDER_THIN = 0.3f;
    /**
     * Floor for a grid column width, applied both before and after scaling, and the width assumed
     * for a cell whose text cannot be measured.
     */
    private static final float TABLE_MIN_COL_WIDTH = 35;

    // Rechenkonstanten
    private static final float FONT_WIDTH_FACTOR = 1000.0f;  // Font-Breiten-Multiplikator (PDFBox)
    /**
     * Upper bound for the suffix in getUniqueFileName; candidate names run from ' (2)' to '
     * (999)'.
     */
    private static final int MAX_FILE_COUNTER = 1000;        // Max. Versuche für eindeutige Dateinamen

    /**
     * Shared by every call in the process: generatePDF sets it to false as soon as TrueType
     * loading fails, and from then on all documents use the standard Helvetica fonts and
     * filterUnicodeForPDF transliterates to ASCII; nothing in this class sets it back to true.
     */
    private static boolean useUnicodeFonts = true;
    /**
     * Single LogManager instance for all diagnostics; PDF and HTML failures are logged here and
     * reported to callers as false rather than thrown.
     */
    private static LogManager logger = LogManager.getInstance();

    /**
     * Single place where the header title is derived from title and prodId, so continuation
     * headers and the final pagination refresh in generatePDF receive the same text.
     */
    private static String resolveContinuationTitle(String title, Integer prodId) {
        return PDFLayoutCentral.resolveReportHeaderTitle(title, prodId);
    }

    /**
     * Draws the header of a page added after the first, passing 1 as the total page count;
     * generatePDF calls refreshReportHeaderPagination once all pages exist and the real count is
     * known.
     */
    private static void drawContinuationReportHeader(PDPageContentStream contentStream, String title, PDFont font,
            PDFont boldFont, Integer prodId, Map<String, String> eigenbetriebData, int pageNumber) throws IOException {
        PDFLayoutCentral.drawReportHeaderContinuation(contentStream, resolveContinuationTitle(title, prodId), font, boldFont,
                eigenbetriebData, pageNumber, 1);
    }

    /**
     * Continuation pages carry a shorter header, so their body starts 88 pt below the top: 841.89
     * - 88 = 753.89 on A4, against 701.89 on the first page.
     */
    private static float continuationContentStartY(float pageHeight) {
        return pageHeight - 88.0f;
    }

    /**
     * Beginnt eine neue Seite mit Folgeseiten-Header, wenn der Platz unten nicht mehr reicht.
     * 
     * @return Array aus aktueller Seite, Content-Stream und y-Position
     */
    private static Object[] checkAndPerformPageBreak(PDDocument document, PDPage currentPage,
            PDPageContentStream contentStream, float yPosition, float pageHeight, String title, PDFont font,
            PDFont boldFont, Integer prodId, Map<String, String> eigenbetriebData) throws IOException {
        // A break happens once y is below 50 + 60 = 110 pt; e.g. y = 105 closes the current
        // stream, adds a blank A4 page, draws its header and restarts at 753.89, while y = 120
        // returns the inputs unchanged.
        float marginBottom = MARGIN_BOTTOM;
        if (yPosition < marginBottom + PAGE_BREAK_THRESHOLD) {
            // The old stream is closed before its page is left, so after this call the caller must
            // switch to the returned stream; the one it passed in has been closed.
            contentStream.close();
            currentPage = new PDPage(PDRectangle.A4);
            document.addPage(currentPage);
            // Opened without append mode, which replaces nothing here because the page was just
            // created and is empty.
            contentStream = new PDPageContentStream(document, currentPage);
            // The page was just added at the end, so the document's page count equals this page's
            // 1-based number.
            int currentPageNumber = document.getNumberOfPages();
            drawContinuationReportHeader(contentStream, title, font, boldFont, prodId, eigenbetriebData, currentPageNumber);
            yPosition = continuationContentStartY(pageHeight);
        }
        // Java returns a single value, so page, stream and y travel back in this array in that
        // fixed order; callers cast index 0 to PDPage, 1 to PDPageContentStream and 2 to float.
        return new Object[]{currentPage, contentStream, yPosition};
    }

    /**
     * Prüft ob PDFBox verfügbar ist
     */
    public static boolean isPDFBoxAvailable() {
        try {
            // Touching the class literal forces PDFBox to be loaded; if the library is absent the
            // JVM raises NoClassDefFoundError, which is an Error and therefore needs its own catch
            // besides Exception.
            PDDocument.class.getName();
            return true;
        } catch (NoClassDefFoundError e) {
            logger.logError("PDFBox nicht verfügbar: " + e.getMessage(), e);
            logger.logWarning("Stellen Sie sicher, dass pdfbox-3.0.5.jar im lib/ Ordner liegt");
            return false;
        } catch (Exception e) {
            logger.logError("Unerwarteter Fehler beim Laden von PDFBox: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Generiert PDF-Datei mit PDFBox (Unicode-Unterstützung)
     * 
     * @param content Der anzuzeigende Inhalt
     * @param title Titel des Exports
     * @param outputFile Ausgabedatei
     * @return true wenn erfolgreich, false wenn HTML-Fallback verwendet wurde
     */
    public static boolean generatePDF(String content, String title, File outputFile) {
        // Delegates with no production id and no company data, so header and metadata use their
        // defaults.
        return generatePDF(content, title, outputFile, null, null);
    }

    /**
     * Generiert PDF-Datei mit PDFBox (Unicode-Unterstützung) mit optionalen Produktionsdaten
     * 
     * @param content Der anzuzeigende Inhalt
     * @param title Titel des Exports
     * @param outputFile Ausgabedatei
     * @param prodId Optional: Produktions-ID für Titelblatt (null wenn nicht vorhanden)
     * @param eigenbetriebData Optional: Eigenbetriebdaten für Titelblatt (null wenn nicht vorhanden)
     * @return true wenn erfolgreich, false wenn HTML-Fallback verwendet wurde
     */
    public static boolean generatePDF(String content, String title, File outputFile, 
                                     Integer prodId, Map<String, String> eigenbetriebData) {
        // With the library missing, the HTML page is written instead and false is returned, even
        // when that page was written without problems.
        if (!isPDFBoxAvailable()) {
            logger.logError("PDFBox ist nicht verfügbar!", null);
            logger.logWarning("Bitte stellen Sie sicher, dass pdfbox-3.0.5.jar im lib/ Ordner liegt.");
            // FALLBACK: HTML-Datei erstellen, die im Browser geöffnet und gedruckt werden kann
            return createHTMLFallback(content, title, outputFile);
        }

        try {
            // try-with-resources closes the document after saving, and also when an exception
            // escapes to the outer catch, which then writes the HTML fallback.
            try (PDDocument document = new PDDocument()) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);

                // Lade TrueType-Fonts für Unicode-Unterstützung
                PDFont font = null;
                PDFont boldFont = null;
                if (useUnicodeFonts) {
                    try {
                        // Versuche Arial zu laden
                        File fontFile = null;
                        // Candidate font locations are tried in this order and the first existing
                        // file wins; if none exists, the Exception thrown below sends control to
                        // the catch that switches to Helvetica.
                        String[] fontPaths = {
                            System.getProperty("java.home") + "/lib/fonts/arial.ttf",
                            "C:/Windows/Fonts/arial.ttf",
                            "/usr/share/fonts/truetype/arial.ttf"
                        };

                        for (String path : fontPaths) {
                            File testFile = new File(path);
                            if (testFile.exists()) {
                                fontFile = testFile;
                                break;
                            }
                        }

                        // WinAnsiEncoding limits the loaded font to the single-byte Windows code
                        // page, which is why filterUnicodeForPDF keeps only characters that this
                        // encoding contains.
                        if (fontFile != null && fontFile.exists()) {
                            // Lade Normal-Version
                            font = PDTrueTypeFont.load(document, fontFile, WinAnsiEncoding.INSTANCE);
                            
                            // Versuche Bold-Version zu laden
                            File boldFontFile = null;
                            // The bold face is searched in the same directory as the regular font
                            // file.
                            String fontDir = fontFile.getParent();
                            String fontName = fontFile.getName().toLowerCase();
                            
                            // Suche nach Bold-Version (z.B. arialbd.ttf, arialbold.ttf)
                            String[] boldFontNames = {
                                fontName.replace(".ttf", "bd.ttf"),
                                fontName.replace(".ttf", "bold.ttf"),
                                fontName.replace(".ttf", "b.ttf"),
                                fontName.replace("arial.ttf", "arialbd.ttf"),
                                fontName.replace("arial.ttf", "arialbold.ttf")
                            };
                            
                            // Name variants are built by string replacement on the lowercased
                            // regular name; a regular file 'x.ttf' yields 'xbd.ttf', 'xbold.ttf'
                            // and 'xb.ttf', and the first variant that exists is loaded.
                            for (String boldName : boldFontNames) {
                                File testBoldFile = new File(fontDir, boldName);
                                if (testBoldFile.exists()) {
                                    boldFontFile = testBoldFile;
                                    break;
                                }
                            }
                            
                            // Without a bold file the regular TrueType face is paired with
                            // Helvetica bold, and useUnicodeFonts stays true, so text is still
                            // filtered for WinAnsi rather than transliterated.
                            if (boldFontFile != null && boldFontFile.exists()) {
                                boldFont = PDTrueTypeFont.load(document, boldFontFile, WinAnsiEncoding.INSTANCE);
                                logger.logInfo("TrueType-Fonts geladen (normal + bold) - Unicode-Unterstützung aktiviert");
                            } else {
                                // Fallback: Verwende Standard-Bold-Font
                                boldFont = PDType1Font.HELVETICA_BOLD;
                                logger.logWarning("Bold-Version des TrueType-Fonts nicht gefunden, verwende Standard-Bold-Font für fette Texte");
                            }
                        } else {
                            throw new Exception("Arial-Font nicht gefunden");
                        }
                    } catch (Exception e) {
                        // Any failure here, such as no font file or an unreadable one, drops both
                        // faces to Helvetica and clears the shared flag, so later calls skip the
                        // TrueType search and go straight to the else branch.
                        logger.logWarning("TrueType-Fonts konnten nicht geladen werden, verwende Standard-Fonts: " + e.getMessage());
                        font = PDType1Font.HELVETICA;
                        boldFont = PDType1Font.HELVETICA_BOLD;
                        useUnicodeFonts = false;
                    }
                } else {
                    font = PDType1Font.HELVETICA;
                    boldFont = PDType1Font.HELVETICA_BOLD;
                }

                // Header ZUERST zeichnen (auf Seite 1, vor addPDFBoxContent)
                // Total Pages wird später aktualisiert, daher verwenden wir 1 als Platzhalter
                try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                    // The header is drawn first, in its own stream on the still empty page, with 1
                    // of 1 as page numbers; addPDFBoxContent then appends to this page instead of
                    // replacing its content.
                    PDFLayoutCentral.drawReportHeader(contentStream, title, font, boldFont, prodId, eigenbetriebData, 1, 1);
                }

                // Inhalt hinzufügen (beginnt nach dem Header)
                addPDFBoxContent(document, content, font, boldFont, prodId, eigenbetriebData, title);

                // Jetzt ist die Seitenzahl bekannt
                int totalPages = document.getNumberOfPages();
                // Aktualisiere alle Header mit der korrekten Gesamtseitenzahl
                PDFLayoutCentral.refreshReportHeaderPagination(document, font, boldFont,
                        resolveContinuationTitle(title, prodId), eigenbetriebData);

                // Footer zu jeder Seite hinzufügen
                for (int i = 0; i < totalPages; i++) {
                    // Footers are added only after every content page exists; APPEND keeps the
                    // header and body already on each page, and the false argument leaves the
                    // appended stream uncompressed.
                    PDPage currentPage = document.getPage(i);
                    try (PDPageContentStream contentStream = new PDPageContentStream(document, 
                            currentPage, PDPageContentStream.AppendMode.APPEND, false)) {
                        PDFLayoutCentral.drawReportFooter(contentStream, font);
                    }
                }

                // Dokumenteigenschaften setzen
                setDocumentProperties(document, title, prodId, eigenbetriebData);

                // PDF speichern
                document.save(outputFile);

                // Reached only after save succeeded, so a true result always means a real PDF file
                // was written.
                logger.logInfo("PDF erfolgreich erstellt: " + outputFile.getAbsolutePath());
                return true;
            }
        } catch (Exception e) {
            // Any exception from font loading, drawing or saving lands here and triggers the HTML
            // fallback; the caller then receives false whether or not the HTML file was written.
            logger.logError("FEHLER bei PDF-Erstellung: " + e.getMessage(), e);
            // FALLBACK: HTML-Datei erstellen, die im Browser geöffnet und gedruckt werden kann
            return createHTMLFallback(content, title, outputFile);
        }
    }

    /**
     * Setzt Dokumenteigenschaften (Metadaten)
     */
    private static void setDocumentProperties(PDDocument document, String title, Integer prodId,
            Map<String, String> eigenbetriebData) {
        try {
            // Title precedence: a non-empty title, else the production title built from prodId,
            // else a fixed default; e.g. title null and prodId 42 gives
            // AppBranding.productionDocumentTitle(42).
            PDDocumentInformation info = document.getDocumentInformation();

            // Titel setzen
            if (title != null && !title.isEmpty()) {
                info.setTitle(title);
            } else if (prodId != null) {
                info.setTitle(AppBranding.productionDocumentTitle(prodId));
            } else {
                info.setTitle("Cidaris Dokument");
            }

            // Autor setzen
            if (eigenbetriebData != null) {
                // Author comes from the 'Name' entry of the company data, with a fixed name used
                // when the key is absent or the map is null.
                String eigenbetriebName = eigenbetriebData.getOrDefault("Name", "Cidaris");
                info.setAuthor(eigenbetriebName);
            } else {
                info.setAuthor("Cidaris");
            }

            // Betreff setzen
            if (prodId != null) {
                info.setSubject(AppBranding.productionDocumentTitle(prodId));
            } else {
                info.setSubject("Cidaris Produktionsdokument");
            }

            // Schlüsselwörter setzen
            StringBuilder keywords = new StringBuilder();
            keywords.append("Cidaris");
            // Keywords grow by appending; e.g. prodId 42 and a Name entry 'Hof' give the fixed
            // base word followed by ', Produktion, 42, Hof'. An empty or absent Name adds nothing.
            if (prodId != null) {
                keywords.append(", Produktion, ").append(prodId);
            }
            if (eigenbetriebData != null) {
                String eigenbetriebName = eigenbetriebData.getOrDefault("Name", "");
                if (!eigenbetriebName.isEmpty()) {
                    keywords.append(", ").append(eigenbetriebName);
                }
            }
            info.setKeywords(keywords.toString());

            // Erstellungsdatum setzen
            Calendar creationDate = Calendar.getInstance();
            // The creation date is the JVM's current time at generation, not a date taken from the
            // content.
            info.setCreationDate(creationDate);

            // Produzent und Ersteller setzen
            info.setProducer(AppBranding.pdfProducer());
            info.setCreator("Cidaris PDF Generator");

            logger.logInfo("Dokumenteigenschaften gesetzt: Titel=" + info.getTitle() + ", Autor=" + info.getAuthor());
        } catch (Exception e) {
            // Metadata problems are only logged, so a failure in this method does not stop
            // generatePDF from saving the document.
            logger.logWarning("Fehler beim Setzen der Dokumenteigenschaften: " + e.getMessage());
        }
    }

    /**
     * Zeichnet den Berichtskopf oben auf der Seite (delegiert an PDFLayoutCentral)
     * 
     * @param contentStream PDF-Content-Stream für Zeichnungen
     * @param title Dokumenttitel
     * @param font Standard-Font
     * @param boldFont Fett-Font für Überschriften
     * @param prodId Optional: Produktions-ID
     * @param eigenbetriebData Optional: Eigenbetriebdaten für Firmeninfo
     * @param pageNumber Aktuelle Seitennummer
     * @param totalPages Gesamtseitenzahl
     */
    public static void drawReportHeader(PDPageContentStream contentStream, String title, 
                                        PDFont font, PDFont boldFont,
                                        Integer prodId, Map<String, String> eigenbetriebData,
                                        int pageNumber, int totalPages) throws IOException {
        // Public pass-through with the same arguments; unlike drawContinuationReportHeader, the
        // title is passed as given and the caller supplies both page numbers.
        PDFLayoutCentral.drawReportHeader(contentStream, title, font, boldFont, prodId, eigenbetriebData,
                pageNumber, totalPages);
    }

    /**
     * Filtert Unicode-Zeichen für PDF (mit TrueType-Fonts werden Unicode-Zeichen direkt unterstützt)
     * Mit TrueType-Fonts werden nur problematische Symbole ersetzt und Akzente (ä, ö, ü, ß) beibehalten;
     * mit Standard-Fonts wird in ASCII umgeschrieben.
     */
    private static String filterUnicodeForPDF(String text) {
        // Null becomes an empty string, so callers can pass cell, key or value text without their
        // own null checks.
        if (text == null) return "";

        // Mit TrueType-Fonts (WinAnsiEncoding) werden viele Unicode-Zeichen direkt unterstützt
        // Wir ersetzen nur problematische Symbole, behalten aber Akzente
        if (useUnicodeFonts) {
            // TrueType mode: a few symbols are rewritten as bracketed ASCII text, every other
            // character is kept when WinAnsi can encode it and becomes '?' otherwise; e.g. '✓
            // Größe 5€' turns into '[OK] Größe 5EUR'.
            StringBuilder result = new StringBuilder();
            // The loop works on UTF-16 chars, so a character outside the Basic Multilingual Plane
            // arrives as two surrogate halves and each half is judged on its own.
            for (char c : text.toCharArray()) {
                // Ersetze nur spezifische Unicode-Zeichen, die problematisch sind
                if (c == '✓' || c == '✔' || c == '✓' || c == '✔') {
                    // These symbol rules run before the encoding test, so the listed characters
                    // are always rewritten regardless of what the font could show.
                    result.append("[OK]");
                } else if (c == '✗' || c == '✘' || c == '✗' || c == '✘') {
                    result.append("[X]");
                } else if (c == '☐' || c == '☐') {
                    result.append("[ ]");
                } else if (c == '☑' || c == '☒' || c == '☑' || c == '☒') {
                    result.append("[X]");
                } else if (c == '→' || c == '→') {
                    result.append("->");
                } else if (c == '←' || c == '←') {
                    result.append("<-");
                } else if (c == '€' || c == '€') {
                    // Checked ahead of the encoding test, so the euro sign is written as 'EUR' in
                    // this mode whatever the encoding decides.
                    result.append("EUR");
                } else if (WinAnsiEncoding.INSTANCE.contains(GlyphList.getAdobeGlyphList().codePointToName(c))) {
                    // Alle anderen Zeichen der Kodierung (inkl. ä, ö, ü, ß, Ä, Ö, Ü) behalten
                    result.append(c);
                } else {
                    // Nicht kodierbare Zeichen durch "?" ersetzen
                    result.append("?");
                }
            }
            return result.toString();
        }

        // FALLBACK: Unicode zu ASCII konvertieren für Standard-Fonts
        StringBuilder result = new StringBuilder();
        // ASCII mode, active once useUnicodeFonts is false: symbols, typographic punctuation and
        // common Latin-1 letters are spelled out, printable ASCII passes through, other characters
        // become '?'; e.g. 'Größe 5€ ±2°' becomes 'Groesse 5EUR +/-2deg'.
        for (char c : text.toCharArray()) {
            // Symbole
            if (c == '✓' || c == '✔' || c == '✓' || c == '✔') {
                result.append("[OK]");
            } else if (c == '✗' || c == '✘' || c == '✗' || c == '✘') {
                result.append("[X]");
            } else if (c == '☐' || c == '☐') {
                result.append("[ ]");
            } else if (c == '☑' || c == '☒' || c == '☑' || c == '☒') {
                result.append("[X]");
            } else if (c == '→' || c == '→') {
                result.append("->");
            } else if (c == '←' || c == '←') {
                result.append("<-");
            } else if (c == '€' || c == '€') {
                result.append("EUR");
            } else if (c == '©' || c == '©') {
                result.append("(c)");
            } else if (c == '®' || c == '®') {
                result.append("(R)");
            } else if (c == '™' || c == '™') {
                result.append("(TM)");
            } else if (c == '°' || c == '°') {
                result.append("deg");
            } else if (c == '×' || c == '×') {
                result.append("x");
            } else if (c == '÷' || c == '÷') {
                result.append("/");
            } else if (c == '±' || c == '±') {
                result.append("+/-");
            } else if (c == '–' || c == '–') {
                result.append("-");
            } else if (c == '—' || c == '—') {
                result.append("--");
            } else if (c == '„' || c == '„') {
                result.append("\"");
            } else if (c == '"' || c == '“' || c == '”') {
                result.append("\"");
            } else if (c == '‘' || c == '’') {
                result.append("'");
            } else if (c == '…' || c == '…') {
                result.append("...");
            } else if (c >= 32 && c <= 126) {
                // Druckbare ASCII-Zeichen direkt übernehmen
                result.append(c);
            } else if (c == '\n' || c == '\r' || c == '\t') {
                // Only newline, carriage return and tab survive among control characters; any
                // other code below 32 falls through to the final '?' branch.
                result.append(c);
            } else if (c >= 0x80 && c <= 0xFF) {
                // Latin-1-Zeichen (Umlaute, Akzente) in ASCII umschreiben
                if (c == 'ä' || c == 'ä') result.append("ae");
                else if (c == 'ö' || c == 'ö') result.append("oe");
                else if (c == 'ü' || c == 'ü') result.append("ue");
                else if (c == 'Ä' || c == 'Ä') result.append("Ae");
                else if (c == 'Ö' || c == 'Ö') result.append("Oe");
                else if (c == 'Ü' || c == 'Ü') result.append("Ue");
                else if (c == 'ß' || c == 'ß') result.append("ss");
                else if (c == 'é' || c == 'é') result.append("e");
                else if (c == 'è' || c == 'è') result.append("e");
                else if (c == 'ê' || c == 'ê') result.append("e");
                else if (c == 'à' || c == 'à') result.append("a");
                else if (c == 'á' || c == 'á') result.append("a");
                else if (c == 'â' || c == 'â') result.append("a");
                else if (c == 'ç' || c == 'ç') result.append("c");
                else if (c == 'ñ' || c == 'ñ') result.append("n");
                else result.append("?");
            } else {
                // Alle anderen Unicode-Zeichen durch "?" ersetzen
                result.append("?");
            }
        }
        // Inside Latin-1 only the German umlauts, ß and the listed accented letters, ç and ñ, have
        // ASCII spellings; e.g. 'í' or 'ø' is written as '?'.
        return result.toString();
    }

    /**
     * Bricht Text nach maximaler Breite um
     * 
     * Teilt Text in Wörter auf und fügt sie zeilenweise zusammen,
     * bis die maximale Breite erreicht wird.
     * 
     * @param text Zu brechender Text
     * @param font PDFont für Breitenberechnung
     * @param fontSize Font-Größe
     * @param maxWidth Maximale Zeilenbreite in Punkten
     * @return String-Array mit umgebrochenen Zeilen
     */
    private static String[] wrapText(String text, PDFont font, float fontSize, float maxWidth) {
        // Greedy fill: each word is appended while the measured line still fits, and a word that
        // would overflow starts the next line. A single word wider than maxWidth is never split
        // and stays alone on its line, so a returned line can be wider than requested.
        List<String> lines = new ArrayList<>();
        // Splits on single spaces only; a leading space gives an empty first word, which adds
        // nothing because the line is still empty when it is appended.
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        // If the font cannot measure a string, the method returns one word per line, split on
        // spaces.
        try {
            for (String word : words) {
                String testLine = currentLine.length() > 0 ? currentLine.toString() + " " + word : word;
                // Width is measured on the filtered text, since that is what gets drawn, while the
                // returned lines keep the raw text that callers filter again before showText.
                // PDFBox widths are in thousandths of the font size: 5000 units at 10 pt are 50
                // pt.
                float width = font.getStringWidth(filterUnicodeForPDF(testLine)) / FONT_WIDTH_FACTOR * fontSize;

                // The length check keeps the first word on a line even when it alone overflows;
                // e.g. with maxWidth 100 and words of 60 and 70 pt, 'a b' exceeds 100, so 'a' is
                // emitted and 'b' starts the second line.
                if (width > maxWidth && currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    if (currentLine.length() > 0) {
                        currentLine.append(" ");
                    }
                    currentLine.append(word);
                }
            }

            // Letzte Zeile hinzufügen (falls vorhanden)
            if (currentLine.length() > 0) {
                // Empty or all-space input leaves currentLine empty, so an empty array is returned
                // and callers that draw per line draw nothing.
                lines.add(currentLine.toString());
            }
        } catch (IOException e) {
            // Bei Fehler: Fallback auf einfaches Splitten
            return text.split(" ");
        }

        return lines.toArray(new String[0]);
    }

    /**
     * Berechnet Spaltengeometrie und zeichnet eine Tabelle vollständig (mit Seitenumbruch)
     * 
     * Trennlinien: Fein (0.3f) zwischen Zeilen, Fett (0.8f) als Rahmen und nach Header
     */
    private static Object[] drawTableRows(PDDocument document, PDPage currentPage,
            PDPageContentStream contentStream, float yPosition, float pageHeight,
            String title, PDFont font, PDFont boldFont, Integer prodId,
            Map<String, String> eigenbetriebData, List<String[]> rows, boolean hasHeader,
            float marginLeft, float maxTextWidth) throws IOException {

        // A null or empty buffer returns the inputs unchanged, so the caller keeps its page,
        // stream and y.
        if (rows == null || rows.isEmpty()) return new Object[]{currentPage, contentStream, yPosition};

        // Grid tables use 8 pt text on a 12 pt pitch, smaller than the 10 pt body text.
        float tableFontSize = FONT_SIZE_SMALL;
        float tableLineSpacing = LINE_SPACING_SMALL;
        float cellPadTop = TABLE_CELL_PAD_TOP;
        float cellPadBottom = TABLE_CELL_PAD_BOTTOM;
        float cellPadLeft = TABLE_CELL_PAD_LEFT;
        float cellPadRight = TABLE_CELL_PAD_RIGHT;
        float borderThick = TABLE_BORDER_THICK;
        float borderThin = TABLE_BORDER_THIN;

        // Max. Spaltenzahl und Textbreiten pro Spalte ermitteln
        int numCols = 0;
        // Rows may differ in length; the longest row sets the column count and shorter rows get
        // empty cells later on.
        for (String[] row : rows) numCols = Math.max(numCols, row.length);
        float[] maxColTextWidths = new float[numCols];

        // First pass: every cell is measured in the font it will be drawn in (bold for a header
        // row) to find each column's widest text.
        for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
            String[] row = rows.get(rowIdx);
            PDFont rowFont = (hasHeader && rowIdx == 0) ? boldFont : font;
            for (int col = 0; col < numCols && col < row.length; col++) {
                try {
                    String cellText = filterUnicodeForPDF(row[col].trim());
                    float tw = rowFont.getStringWidth(cellText) / FONT_WIDTH_FACTOR * tableFontSize;
                    maxColTextWidths[col] = Math.max(maxColTextWidths[col], tw);
                } catch (Exception e) {
                    // A cell that cannot be measured counts as 35 pt wide.
                    maxColTextWidths[col] = Math.max(maxColTextWidths[col], TABLE_MIN_COL_WIDTH);
                }
            }
        }

        // Spaltenbreiten berechnen: Textbreite + Padding, mindestens TABLE_MIN_COL_WIDTH
        float[] colWidths = new float[numCols];
        float totalNeeded = 0;
        // Column width is widest text plus 10 pt padding, at least 35 pt; e.g. texts of 40, 100
        // and 20 pt give 50, 110 and 35, a total of 195.
        for (int i = 0; i < numCols; i++) {
            // Breite = Textbreite + Padding links und rechts
            colWidths[i] = Math.max(maxColTextWidths[i] + cellPadLeft + cellPadRight, TABLE_MIN_COL_WIDTH);
            totalNeeded += colWidths[i];
        }
        
        // Wenn Gesamtbreite überschritten wird, proportional skalieren
        if (totalNeeded > maxTextWidth) {
            // A table that is too wide shrinks every column by the same factor; e.g. 600 pt needed
            // against 495.28 gives scale 0.825, so a 200 pt column becomes 165 pt, and no column
            // goes below 35.
            float scale = maxTextWidth / totalNeeded;
            for (int i = 0; i < numCols; i++) {
                colWidths[i] = Math.max(colWidths[i] * scale, TABLE_MIN_COL_WIDTH);
            }
        } else {
            // Wenn genug Platz vorhanden, Restbreite gleichmäßig auf die Spalten verteilen
            float extra = (maxTextWidth - totalNeeded) / numCols;
            // Spare width is split equally: in the 195 pt example on A4, (495.28 - 195) / 3 =
            // 100.09 pt goes to each column, giving 150.09, 210.09 and 135.09, so in this branch
            // the table spans exactly maxTextWidth.
            for (int i = 0; i < numCols; i++) {
                colWidths[i] += extra;
            }
        }

        // Spaltenpositionen
        float[] colX = new float[numCols + 1];
        // colX holds numCols + 1 edges (left border, inner lines, right border), so column i runs
        // from colX[i] to colX[i + 1].
        colX[0] = marginLeft;
        for (int i = 0; i < numCols; i++) colX[i + 1] = colX[i] + colWidths[i];
        float tableWidth = colX[numCols] - marginLeft;

        // Zeilen zeichnen
        for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
            String[] row = rows.get(rowIdx);
            boolean isHeaderRow = hasHeader && rowIdx == 0;
            PDFont rowFont = isHeaderRow ? boldFont : font;

            // Zellen umbrechen
            List<String[]> wrappedCells = new ArrayList<>();
            int maxLines = 1;
            // Second pass per row: a cell is wrapped only when its filtered text exceeds the
            // column width minus 10 pt padding, and the longest wrapped cell sets the row's line
            // count.
            for (int col = 0; col < numCols; col++) {
                // Missing cells of short rows become empty strings, keeping one wrappedCells entry
                // per column.
                String cellText = col < row.length ? row[col].trim() : "";
                float availW = colWidths[col] - cellPadLeft - cellPadRight;
                try {
                    String filtered = filterUnicodeForPDF(cellText);
                    float tw = rowFont.getStringWidth(filtered) / FONT_WIDTH_FACTOR * tableFontSize;
                    if (tw > availW && !cellText.isEmpty()) {
                        String[] wrapped = wrapText(cellText, rowFont, tableFontSize, availW);
                        wrappedCells.add(wrapped);
                        maxLines = Math.max(maxLines, wrapped.length);
                    } else {
                        wrappedCells.add(new String[]{cellText});
                    }
                } catch (Exception e) {
                    wrappedCells.add(new String[]{cellText});
                }
            }

            // Row height is lines × 12 + 4 + 4: a one-line row needs 20 pt, a three-line row 44
            // pt.
            float rowHeight = maxLines * tableLineSpacing + cellPadTop + cellPadBottom;

            // Seitenumbruch prüfen
            if (yPosition - rowHeight < MARGIN_BOTTOM + PAGE_BREAK_THRESHOLD) {
                // Abschlussrahmen auf aktueller Seite
                contentStream.setLineWidth(borderThick);
                // The whole row must fit above the 110 pt mark; otherwise the table is closed with
                // a thick line here and the row moves to a new page. E.g. y = 125 with a 20 pt row
                // gives 105 < 110, so a break happens.
                contentStream.moveTo(marginLeft, yPosition);
                contentStream.lineTo(marginLeft + tableWidth, yPosition);
                contentStream.stroke();
                // The stream of the finished page is closed before a new page is started; the new
                // stream replaces it in the returned array.
                contentStream.close();

                currentPage = new PDPage(PDRectangle.A4);
                document.addPage(currentPage);
                // The new page starts empty, so a plain stream is enough; its header is drawn
                // before any table content.
                contentStream = new PDPageContentStream(document, currentPage);
                int pageNum = document.getNumberOfPages();
                drawContinuationReportHeader(contentStream, title, font, boldFont, prodId, eigenbetriebData, pageNum);
                yPosition = continuationContentStartY(pageHeight);

                // On the new page the header row is repeated ahead of the row that did not fit,
                // unless that row is the header itself, which the normal path below then draws.
                if (hasHeader && rowIdx > 0) {
                    String[] hdr = rows.get(0);
                    // The repeated header is always one line high (12 + 4 × 2 = 20 pt) and its
                    // cells are drawn unwrapped, even when the original header needed several
                    // lines.
                    float hdrHeight = tableLineSpacing + cellPadTop * 2;
                    // The grey fill comes first and the fill colour is reset to black afterwards,
                    // so the header text drawn over it is black.
                    contentStream.setNonStrokingColor(0.9f, 0.9f, 0.9f);
                    contentStream.addRect(marginLeft, yPosition - hdrHeight, tableWidth, hdrHeight);
                    contentStream.fill();
                    contentStream.setNonStrokingColor(Color.BLACK);

                    // Umrandung der Wiederholungsheader
                    contentStream.setStrokingColor(Color.BLACK);
                    contentStream.setLineWidth(borderThick);
                    contentStream.moveTo(marginLeft, yPosition);
                    contentStream.lineTo(marginLeft + tableWidth, yPosition);
                    contentStream.stroke();
                    contentStream.moveTo(marginLeft, yPosition - hdrHeight);
                    contentStream.lineTo(marginLeft + tableWidth, yPosition - hdrHeight);
                    contentStream.stroke();

                    for (int col = 0; col < numCols && col < hdr.length; col++) {
                        float textY = yPosition - cellPadTop - tableFontSize;
                        contentStream.setFont(boldFont, tableFontSize);
                        contentStream.beginText();
                        contentStream.newLineAtOffset(colX[col] + cellPadLeft, textY);
                        contentStream.showText(filterUnicodeForPDF(hdr[col].trim()));
                        contentStream.endText();
                    }
                    // Vertical lines use the thick width at the two outer edges and the thin width
                    // between columns, as in the regular rows.
                    for (int col = 0; col <= numCols; col++) {
                        float lw = (col == 0 || col == numCols) ? borderThick : borderThin;
                        contentStream.setLineWidth(lw);
                        contentStream.moveTo(colX[col], yPosition);
                        contentStream.lineTo(colX[col], yPosition - hdrHeight);
                        contentStream.stroke();
                    }
                    yPosition -= hdrHeight;
                }
            }

            // Hintergrund für Header
            if (isHeaderRow) {
                // Header rows get 0.9 grey, other rows with an even index 0.97 grey, so with a
                // header at index 0 the shading falls on rows 2, 4, 6 and so on; fills come before
                // lines and text so they stay behind them.
                contentStream.setNonStrokingColor(0.9f, 0.9f, 0.9f);
                contentStream.addRect(marginLeft, yPosition - rowHeight, tableWidth, rowHeight);
                contentStream.fill();
                contentStream.setNonStrokingColor(Color.BLACK);
            } else if (rowIdx % 2 == 0) {
                contentStream.setNonStrokingColor(0.97f, 0.97f, 0.97f);
                contentStream.addRect(marginLeft, yPosition - rowHeight, tableWidth, rowHeight);
                contentStream.fill();
                contentStream.setNonStrokingColor(Color.BLACK);
            }

            // Horizontale Linien
            contentStream.setStrokingColor(Color.BLACK);
            // Each row gets a top line, thick above the header and thin between data rows; the
            // header additionally gets a thick line under it.
            contentStream.setLineWidth(isHeaderRow ? borderThick : borderThin);
            contentStream.moveTo(marginLeft, yPosition);
            contentStream.lineTo(marginLeft + tableWidth, yPosition);
            contentStream.stroke();

            if (isHeaderRow) {
                contentStream.setLineWidth(borderThick);
                contentStream.moveTo(marginLeft, yPosition - rowHeight);
                contentStream.lineTo(marginLeft + tableWidth, yPosition - rowHeight);
                contentStream.stroke();
            }

            // Zelltext
            for (int col = 0; col < numCols && col < wrappedCells.size(); col++) {
                String[] cellLines = wrappedCells.get(col);
                for (int li = 0; li < cellLines.length; li++) {
                    // Empty lines are skipped, so empty cells draw no text at all.
                    if (cellLines[li] != null && !cellLines[li].isEmpty()) {
                        float textY = yPosition - cellPadTop - tableFontSize - (li * tableLineSpacing);
                        contentStream.setFont(rowFont, tableFontSize);
                        contentStream.beginText();
                        contentStream.newLineAtOffset(colX[col] + cellPadLeft, textY);
                        contentStream.showText(filterUnicodeForPDF(cellLines[li]));
                        contentStream.endText();
                    }
                }
            }

            // Vertikale Linien
            for (int col = 0; col <= numCols; col++) {
                // Verticals are drawn per row over that row's height, so together they form
                // continuous column lines down the table.
                float lw = (col == 0 || col == numCols) ? borderThick : borderThin;
                contentStream.setLineWidth(lw);
                contentStream.moveTo(colX[col], yPosition);
                contentStream.lineTo(colX[col], yPosition - rowHeight);
                contentStream.stroke();
            }

            yPosition -= rowHeight;
        }

        // Abschlussrahmen
        contentStream.setLineWidth(borderThick);
        // A final thick line closes the table under the last row; y is returned at that line with
        // no extra spacing, which the caller adds.
        contentStream.moveTo(marginLeft, yPosition);
        contentStream.lineTo(marginLeft + tableWidth, yPosition);
        contentStream.stroke();

        return new Object[]{currentPage, contentStream, yPosition};
    }

    /**
     * Fügt Inhalt mit PDFBox zum Dokument hinzu
     * 
     * Verarbeitet den Export-Inhalt zeilenweise und formatiert ihn für PDF:
     * - Überschriften (===)
     * - Untertitel (---)
     * - Tabellen mit feinen und fetten Trennlinien
     * - Schlüssel-Wert-Paare
     * - Aufzählungen mit Einrückung
     * - Automatische Seitenumbrüche
     * 
     * @param document PDF-Dokument
     * @param content Zu formatierender Text
     * @param font Standard-Font
     * @param boldFont Fett-Font
     * @param prodId Optional: Produktions-ID für Header
     * @param eigenbetriebData Optional: Eigenbetriebdaten für Header
     * @param title Dokumenttitel für Folgeseiten-Header
     */
    private static void addPDFBoxContent(PDDocument document, String content, 
                                         PDFont font, PDFont boldFont,
                                         Integer prodId,
                                         Map<String, String> eigenbetriebData, String title) throws IOException {
        // Berechne maximale Textbreite basierend auf Seitenbreite
        PDRectangle pageSize = PDRectangle.A4;
        float pageHeight = pageSize.getHeight();
        float pageWidth = pageSize.getWidth();
        float marginLeft = MARGIN_LEFT;
        float marginRight = MARGIN_RIGHT;
        float marginBottom = MARGIN_BOTTOM;
        // On A4 this is 595.28 - 50 - 50 = 495.28 pt, the width all wrapping and grid tables are
        // fitted to.
        float maxTextWidth = pageWidth - marginLeft - marginRight;

        // Lines are split on '\n' only; a trailing '\r' from CRLF text is removed by the trim in
        // the loop.
        String[] lines = content.split("\n");
        // The first-page body starts 140 pt below the top, under the header already drawn by
        // generatePDF.
        float yPosition = pageHeight - CONTENT_START_Y;

        // WICHTIG: Wir müssen den Content-Stream fortsetzen, um auf der gleichen Seite zu bleiben
        PDPage currentPage = document.getPage(document.getNumberOfPages() - 1);
        // Appends to the last page, which at this point holds only the header; opening it without
        // APPEND would replace that header.
        PDPageContentStream contentStream = new PDPageContentStream(document, currentPage, 
                PDPageContentStream.AppendMode.APPEND, false);

        // Tabellenpuffer für mehrzeilige Tabellen
        List<String[]> tableBuffer = new ArrayList<>();
        // Rows collect in tableBuffer from a 'TABLE_HEADER:' line up to the first line that is not
        // a ' | ' row, and are drawn in one go so column widths can be computed over the whole
        // table.
        boolean tableHasHeader = false;
        boolean inTableMode = false;
        // Kleinere Schrift und engere Abstände im Abschnitt "Zusammenfassung"
        boolean inZusammenfassung = false;

        // inZusammenfassung turns on at a '# ' or '---' heading whose text is ZUSAMMENFASSUNG in
        // any case, and off at any other such heading or at an '===' heading; while on, headings
        // and key-value lines are smaller.
        try {
            for (String line : lines) {
                // Lines are trimmed first, so markers are recognised only at the start of the
                // trimmed text.
                line = line.trim();

                // === TABELLEN-ERKENNUNG ===
                // Tabellen beginnen mit "TABLE_HEADER:", Folgezeilen enthalten " | "
                boolean isTableHeader = line.startsWith("TABLE_HEADER:");
                // A ' | ' line counts as grid data only while a TABLE_HEADER has opened table
                // mode; outside it such lines reach the other pipe branches below.
                boolean isTableData = !inTableMode ? false :
                    line.contains(" | ") && !line.startsWith("  ") && !line.isEmpty();

                // Wenn eine Tabellen-Zeile erkannt wird
                if (isTableHeader) {
                    // Wenn bereits eine Tabelle im Puffer existiert, zuerst diese zeichnen
                    if (!tableBuffer.isEmpty() && !inTableMode) {
                        Object[] tblRes = drawTableRows(document, currentPage, contentStream, yPosition, pageHeight, title, font, boldFont, prodId, eigenbetriebData, tableBuffer, tableHasHeader, marginLeft, maxTextWidth);
                        currentPage = (PDPage) tblRes[0];
                        contentStream = (PDPageContentStream) tblRes[1];
                        yPosition = (float) tblRes[2];
                        tableBuffer.clear();
                    }
                    inTableMode = true;
                    tableHasHeader = true;
                    // Header cells follow the prefix and are split on ' | ' with a space on both
                    // sides; e.g. 'TABLE_HEADER:Sorte | Menge | Datum' gives three cells, and a
                    // '|' without surrounding spaces stays inside a cell.
                    String[] cols = line.substring("TABLE_HEADER:".length()).split(" \\| ");
                    tableBuffer.add(cols);
                } else if (isTableData) {
                    // Data rows are split the same way, and the row stays in the buffer until the
                    // table is drawn.
                    String[] cols = line.split(" \\| ");
                    tableBuffer.add(cols);
                } else {
                    // Wenn keine Tabellen-Zeile: Tabelle rendern wenn Puffer nicht leer
                    if (!tableBuffer.isEmpty()) {
                        // The first non-table line ends the table: it is drawn, table state is
                        // reset and 10 pt of space added, then the line itself is processed
                        // normally below.
                        Object[] tblRes = drawTableRows(document, currentPage, contentStream, yPosition, pageHeight, title, font, boldFont, prodId, eigenbetriebData, tableBuffer, tableHasHeader, marginLeft, maxTextWidth);
                        currentPage = (PDPage) tblRes[0];
                        contentStream = (PDPageContentStream) tblRes[1];
                        yPosition = (float) tblRes[2];
                        tableBuffer.clear();
                        tableHasHeader = false;
                        inTableMode = false;
                        // Abstand nach der Tabelle
                        yPosition -= SPACING_EMPTY_LINE;
                    }

                    // Leere Zeile
                    if (line.isEmpty()) {
                        // Empty lines only move down 10 pt and do not trigger a page break
                        // themselves.
                        yPosition -= SPACING_EMPTY_LINE;
                        continue;
                    }

                    // === NORMALE VERARBEITUNG ===

                    // Prüfe ob neue Seite benötigt wird
                    if (yPosition < marginBottom + PAGE_BREAK_THRESHOLD) {
                        // Same break as in checkAndPerformPageBreak, done before each non-empty
                        // non-table line; branches that wrap test again before every wrapped line.
                        contentStream.close();
                        currentPage = new PDPage(PDRectangle.A4);
                        document.addPage(currentPage);
                        contentStream = new PDPageContentStream(document, currentPage);
                        int currentPageNumber = document.getNumberOfPages();
                        drawContinuationReportHeader(contentStream, title, font, boldFont, prodId, eigenbetriebData, currentPageNumber);
                        yPosition = continuationContentStartY(pageHeight);
                    }

                    // Problematische Unicode-Zeichen für die Schrift ersetzen
                    String filteredLine = filterUnicodeForPDF(line);

                    // Verarbeite verschiedene Formatierungen
                    if (filteredLine.startsWith("# ")) {
                        // The '# ' prefix is removed after filtering; filtering again before
                        // drawing leaves already filtered text unchanged in both modes.
                        String titleText = filteredLine.substring(2).trim();
                        titleText = filterUnicodeForPDF(titleText);
                        // DETEKTIERE ob wir in der ZUSAMMENFASSUNG sind
                        inZusammenfassung = "ZUSAMMENFASSUNG".equalsIgnoreCase(titleText);
                        
                        // Überschrift - in Zusammenfassung deutlich kleiner
                        float headingFontSize = inZusammenfassung ? FONT_SIZE_NORMAL : FONT_SIZE_LARGE;
                        // Summary headings are 10 pt with 10 pt before and 5 pt after the rule;
                        // other '# ' headings are 14 pt with 15 pt before and 10 after. Both move
                        // 5 pt below the baseline for a 0.5 pt rule spanning margin to margin.
                        float preHeadSpacing = inZusammenfassung ? 10 : SPACING_BEFORE_HEADING;
                        yPosition -= preHeadSpacing;
                        contentStream.setFont(boldFont, headingFontSize);
                        contentStream.beginText();
                        contentStream.newLineAtOffset(marginLeft, yPosition);
                        contentStream.showText(titleText);
                        contentStream.endText();
                        yPosition -= 5;

                        // Rechtslinie nach Haupt- und Hauptunterkapiteln
                        contentStream.setLineWidth(LINE_WIDTH);
                        contentStream.moveTo(marginLeft, yPosition);
                        contentStream.lineTo(pageWidth - marginRight, yPosition);
                        contentStream.stroke();
                        yPosition -= inZusammenfassung ? 5 : 10;

                    } else if (filteredLine.startsWith("===")) {
                        // Every '===' in the line is removed, so '=== Modul A ===' becomes 'Modul
                        // A'.
                        String titleText = filteredLine.replace("===", "").trim();
                        titleText = filterUnicodeForPDF(titleText);

                        // Modulunterkapitel
                        inZusammenfassung = false;
                        // An '===' heading always ends summary mode and is drawn like a full-size
                        // '# ' heading with its rule.
                        yPosition -= SPACING_BEFORE_HEADING;
                        contentStream.setFont(boldFont, FONT_SIZE_LARGE);
                        contentStream.beginText();
                        contentStream.newLineAtOffset(marginLeft, yPosition);
                        contentStream.showText(titleText);
                        contentStream.endText();
                        yPosition -= 5;

                        // Rechtslinie nach Modulunterkapitel
                        contentStream.setLineWidth(LINE_WIDTH);
                        contentStream.moveTo(marginLeft, yPosition);
                        contentStream.lineTo(pageWidth - marginRight, yPosition);
                        contentStream.stroke();
                        yPosition -= SPACING_EMPTY_LINE;

                    } else if (filteredLine.startsWith("FORMAT: ")) {
                        // Drops the 8-character 'FORMAT: ' prefix; the rest is drawn at 8 pt, 5 pt
                        // below the current y, directly under the preceding heading.
                        String formatText = filteredLine.substring(8).trim();
                        formatText = filterUnicodeForPDF(formatText);

                        // Format-Information direkt unter Kapitelnamen
                        yPosition -= 5;
                        contentStream.setFont(font, FONT_SIZE_SMALL);
                        contentStream.beginText();
                        contentStream.newLineAtOffset(marginLeft, yPosition);
                        contentStream.showText(formatText);
                        contentStream.endText();
                        yPosition -= SPACING_AFTER_FORMAT;

                    } else if (filteredLine.startsWith("---")) {
                        // Every '---' in the line is removed; this test runs before the pipe
                        // tests, so a line like '---+---' becomes an empty subtitle rather than a
                        // table rule.
                        String subtitle = filteredLine.replace("---", "").trim();
                        subtitle = filterUnicodeForPDF(subtitle);
                        // Wenn "ZUSAMMENFASSUNG" dieser Untertitel ist, setzen wir Zusammenfassung-Modus
                        inZusammenfassung = "ZUSAMMENFASSUNG".equalsIgnoreCase(subtitle);
                        // Subtitles are 12 pt bold with 20 pt before and 25 pt after.
                        yPosition -= SPACING_BEFORE_SECTION;
                        contentStream.setFont(boldFont, FONT_SIZE_MEDIUM);
                        contentStream.beginText();
                        contentStream.newLineAtOffset(marginLeft, yPosition);
                        contentStream.showText(subtitle);
                        contentStream.endText();
                        yPosition -= SPACING_AFTER_SECTION;

                    } else if (filteredLine.contains("|") && (filteredLine.contains("+") || filteredLine.contains("-"))) {
                        // Tabellen-Zeilen
                        String cleanLine = filteredLine;
                        // The line is split on '|' as is, so '+' and '-' inside cell values are
                        // kept. Separators are recognised separately below.
                        if (cleanLine.contains("|")) {
                            // Any line with '|' plus '+' or '-' lands here, also rows whose values
                            // merely contain a hyphen or minus. Cells are split on every '|' and
                            // placed at x = 50, 190, 290 and 390; a leading '|' gives an empty
                            // first cell.
                            String[] columns = cleanLine.split("\\|");
                            float[] columnPositions = {marginLeft, marginLeft + COLUMN_OFFSET_1,
                                                      marginLeft + COLUMN_OFFSET_2, marginLeft + COLUMN_OFFSET_4};

                            // Prüfe ob es sich um eine Trennlinie handelt
                            boolean isSeparator = filteredLine.replace("|", "").replace(" ", "").replace("+", "").replace("-", "").trim().isEmpty();

                            // A line made only of '|', '+', '-' and spaces, e.g. '|----+----|', is
                            // drawn as a 0.5 pt rule 450 pt long instead of as text.
                            if (isSeparator) {
                                // Trennlinie zeichnen
                                contentStream.setLineWidth(LINE_WIDTH);
                                contentStream.moveTo(marginLeft, yPosition);
                                contentStream.lineTo(marginLeft + TABLE_LINE_WIDTH, yPosition);
                                contentStream.stroke();
                                yPosition -= SPACING_TABLE_SEPARATOR;
                            } else {
                                // Berechne maximale Zeilenhöhe für diese Zeile
                                boolean isHeader = filteredLine.contains("Herkunftsart") ||
                                                  filteredLine.contains("Sorte") ||
                                                  filteredLine.contains("Menge") ||
                                                  filteredLine.contains("Produktionsmeth");

                                // Wrap widths: every column but the last gets the gap to the next
                                // start minus 10 pt (130, 90, 90), the last gets the rest of the
                                // text width, 495.28 - 340 = 155.28 pt on A4.
                                float[] columnWidths = new float[columnPositions.length];
                                for (int i = 0; i < columnPositions.length - 1; i++) {
                                    columnWidths[i] = columnPositions[i + 1] - columnPositions[i] - COLUMN_SPACING;
                                }
                                columnWidths[columnPositions.length - 1] = maxTextWidth - (columnPositions[columnPositions.length - 1] - marginLeft);

                                float maxRowHeight = 0;
                                List<String[]> cellLines = new ArrayList<>();
                                // Bold is chosen by keyword, not by position: a row containing
                                // Herkunftsart, Sorte, Menge or Produktionsmeth anywhere is drawn
                                // bold.
                                PDFont cellFont = isHeader ? boldFont : font;

                                // Cells after the fourth are dropped; each cell is 14 pt per line,
                                // and the tallest cell sets the row height.
                                for (int i = 0; i < columns.length && i < columnPositions.length; i++) {
                                    String cellText = columns[i].trim();
                                    if (!cellText.isEmpty()) {
                                        String filteredCell = filterUnicodeForPDF(cellText);
                                        float cellWidth = cellFont.getStringWidth(filteredCell) / FONT_WIDTH_FACTOR * FONT_SIZE_NORMAL;
                                        if (cellWidth > columnWidths[i]) {
                                            String[] wrapped = wrapText(cellText, cellFont, FONT_SIZE_NORMAL, columnWidths[i]);
                                            cellLines.add(wrapped);
                                            maxRowHeight = Math.max(maxRowHeight, wrapped.length * LINE_SPACING);
                                        } else {
                                            cellLines.add(new String[] { cellText });
                                            maxRowHeight = Math.max(maxRowHeight, LINE_SPACING);
                                        }
                                    } else {
                                        // Empty cells add an entry but no height, so a row of only
                                        // empty cells has height 0 and moves down just the 4 pt
                                        // row gap.
                                        cellLines.add(new String[] { "" });
                                    }
                                }

                                // Rendere alle Zellen dieser Zeile
                                int maxLines = (int) Math.ceil(maxRowHeight / LINE_SPACING);
                                // Text is drawn line by line across the columns; line n of every
                                // cell sits 14 × n pt below the row's first baseline.
                                for (int line_idx = 0; line_idx < maxLines; line_idx++) {
                                    for (int i = 0; i < cellLines.size() && i < columnPositions.length; i++) {
                                        String[] cellWrapped = cellLines.get(i);
                                        if (line_idx < cellWrapped.length && !cellWrapped[line_idx].isEmpty()) {
                                            contentStream.setFont(cellFont, FONT_SIZE_NORMAL);
                                            contentStream.beginText();
                                            contentStream.newLineAtOffset(columnPositions[i], yPosition - (line_idx * LINE_SPACING));
                                            contentStream.showText(filterUnicodeForPDF(cellWrapped[line_idx]));
                                            contentStream.endText();
                                        }
                                    }
                                }

                                // The row's full height plus 4 pt is subtracted after drawing; the
                                // page-break test ran once before the row, with y as it was then.
                                yPosition -= maxRowHeight + SPACING_TABLE_ROW;
                            }
                        } else {
                            // Normale Zeile mit Text-Umbruch
                            float textWidth = font.getStringWidth(filterUnicodeForPDF(filteredLine)) / FONT_WIDTH_FACTOR * FONT_SIZE_NORMAL;
                            if (textWidth > maxTextWidth) {
                                String[] wrappedLines = wrapText(filteredLine, font, FONT_SIZE_NORMAL, maxTextWidth);
                                for (String wrappedLine : wrappedLines) {
                                    Object[] pageBreakResult = checkAndPerformPageBreak(document, currentPage, contentStream, yPosition, pageHeight, title, font, boldFont, prodId, eigenbetriebData);
                                    currentPage = (PDPage) pageBreakResult[0];
                                    contentStream = (PDPageContentStream) pageBreakResult[1];
                                    yPosition = (float) pageBreakResult[2];

                                    contentStream.setFont(font, FONT_SIZE_NORMAL);
                                    contentStream.beginText();
                                    contentStream.newLineAtOffset(marginLeft, yPosition);
                                    contentStream.showText(filterUnicodeForPDF(wrappedLine));
                                    contentStream.endText();
                                    yPosition -= LINE_SPACING;
                                }
                            } else {
                                contentStream.setFont(font, FONT_SIZE_NORMAL);
                                contentStream.beginText();
                                contentStream.newLineAtOffset(marginLeft, yPosition);
                                contentStream.showText(filterUnicodeForPDF(filteredLine));
                                contentStream.endText();
                                yPosition -= LINE_SPACING_SMALL;
                            }
                        }

                    } else if (filteredLine.contains(":") && !filteredLine.startsWith("  ") && !filteredLine.contains(" | ")) {
                        // Schlüssel-Wert-Paare — in Zusammenfassung deutlich kleiner und engere Zeilenabstände
                        float kvFontSize = inZusammenfassung ? FONT_SIZE_SMALL : FONT_SIZE_NORMAL;
                        // Remaining lines with a colon and without ' | ' become a bold key and a
                        // plain value; summary mode uses 8 pt on a 12 pt pitch, otherwise 10 pt on
                        // 14 pt. Only the first colon splits, so 'Zeit: 10:30' gives key 'Zeit'
                        // and value '10:30'.
                        float kvLineSpacing = inZusammenfassung ? LINE_SPACING_SMALL : LINE_SPACING;
                        String[] parts = filteredLine.split(":", 2);
                        if (parts.length == 2) {
                            String key = filterUnicodeForPDF(parts[0].trim());
                            // The value stays unfiltered here and is filtered where it is measured
                            // and drawn, so wrapText receives the raw text.
                            String value = parts[1].trim();

                            contentStream.setFont(boldFont, kvFontSize);
                            contentStream.beginText();
                            contentStream.newLineAtOffset(marginLeft, yPosition);
                            contentStream.showText(key + ":");
                            contentStream.endText();

                            // The value starts 10 pt after the key; e.g. a key measuring 40 pt
                            // puts it at x = 50 + 40 + 10 = 100, leaving 495.28 - 50 = 445.28 pt.
                            float keyWidth = boldFont.getStringWidth(key + ":") / FONT_WIDTH_FACTOR * kvFontSize;
                            float valueStartX = marginLeft + keyWidth + SPACING_KEY_VALUE;
                            float availableWidth = maxTextWidth - (valueStartX - marginLeft);

                            float valueWidth = font.getStringWidth(filterUnicodeForPDF(value)) / FONT_WIDTH_FACTOR * kvFontSize;
                            // A value that fits goes on the key's baseline; a longer one is
                            // wrapped to the available width, every line aligned at valueStartX
                            // and the first on the key's baseline.
                            if (valueWidth <= availableWidth) {
                                contentStream.setFont(font, kvFontSize);
                                contentStream.beginText();
                                contentStream.newLineAtOffset(valueStartX, yPosition);
                                contentStream.showText(filterUnicodeForPDF(value));
                                contentStream.endText();
                                yPosition -= kvLineSpacing;
                            } else {
                                String[] wrappedLines = wrapText(value, font, kvFontSize, availableWidth);
                                for (int i = 0; i < wrappedLines.length; i++) {
                                    // Each wrapped line may open a new page; the key is not
                                    // repeated there, so the continuation stays indented at
                                    // valueStartX.
                                    Object[] pageBreakResult = checkAndPerformPageBreak(document, currentPage, contentStream, yPosition, pageHeight, title, font, boldFont, prodId, eigenbetriebData);
                                    currentPage = (PDPage) pageBreakResult[0];
                                    contentStream = (PDPageContentStream) pageBreakResult[1];
                                    yPosition = (float) pageBreakResult[2];

                                    contentStream.setFont(font, kvFontSize);
                                    contentStream.beginText();
                                    contentStream.newLineAtOffset(valueStartX, yPosition);
                                    contentStream.showText(filterUnicodeForPDF(wrappedLines[i]));
                                    contentStream.endText();
                                    yPosition -= kvLineSpacing;
                                }
                            }
                        } else {
                            float textWidth = font.getStringWidth(filterUnicodeForPDF(filteredLine)) / FONT_WIDTH_FACTOR * FONT_SIZE_NORMAL;
                            if (textWidth > maxTextWidth) {
                                String[] wrappedLines = wrapText(filteredLine, font, FONT_SIZE_NORMAL, maxTextWidth);
                                for (String wrappedLine : wrappedLines) {
                                    Object[] pageBreakResult = checkAndPerformPageBreak(document, currentPage, contentStream, yPosition, pageHeight, title, font, boldFont, prodId, eigenbetriebData);
                                    currentPage = (PDPage) pageBreakResult[0];
                                    contentStream = (PDPageContentStream) pageBreakResult[1];
                                    yPosition = (float) pageBreakResult[2];

                                    contentStream.setFont(font, FONT_SIZE_NORMAL);
                                    contentStream.beginText();
                                    contentStream.newLineAtOffset(marginLeft, yPosition);
                                    contentStream.showText(filterUnicodeForPDF(wrappedLine));
                                    contentStream.endText();
                                    yPosition -= LINE_SPACING;
                                }
                            } else {
                                contentStream.setFont(font, FONT_SIZE_NORMAL);
                                contentStream.beginText();
                                contentStream.newLineAtOffset(marginLeft, yPosition);
                                contentStream.showText(filterUnicodeForPDF(filteredLine));
                                contentStream.endText();
                                yPosition -= SPACING_INDENT;
                            }
                        }

                    } else if (filteredLine.contains(" | ") && !filteredLine.startsWith("  ")) {
                        // Other ' | ' rows share the text width equally: three cells get 495.28 /
                        // 3 = 165.09 pt each and start at x = 50, 215.09 and 380.19.
                        String[] columns = filteredLine.split(" \\| ");
                        int numCols = columns.length;
                        float[] columnPositions = new float[numCols];
                        float colWidth = maxTextWidth / numCols;
                        for (int i = 0; i < numCols; i++) columnPositions[i] = marginLeft + (i * colWidth);

                        // A row mentioning 'gebinde' together with 'anzahl' or 'menge', in any
                        // case, is treated as a header: bold, with a rule 8 pt above it and
                        // another under it.
                        boolean isHeader = filteredLine.toLowerCase().contains("gebinde") &&
                                (filteredLine.toLowerCase().contains("anzahl") || filteredLine.toLowerCase().contains("menge"));
                        // Before the header text: an 8 pt gap, the rule, then 18 pt down to the
                        // header baseline.
                        if (isHeader) {
                            yPosition -= SPACING_TABLE_SEPARATOR;
                            contentStream.setLineWidth(LINE_WIDTH);
                            contentStream.moveTo(marginLeft, yPosition);
                            contentStream.lineTo(marginLeft + TABLE_LINE_WIDTH, yPosition);
                            contentStream.stroke();
                            yPosition -= LINE_SPACING_LARGE;
                        }

                        // Same width rule as the fixed layout: gap minus 10 pt, with the last
                        // column taking the rest; for three columns that is 155.09, 155.09 and
                        // 495.28 - 330.19 = 165.09 pt.
                        float[] columnWidths = new float[numCols];
                        for (int i = 0; i < numCols - 1; i++) {
                            columnWidths[i] = columnPositions[i + 1] - columnPositions[i] - COLUMN_SPACING;
                        }
                        columnWidths[numCols - 1] = maxTextWidth - (columnPositions[numCols - 1] - marginLeft);

                        float maxRowHeight = 0;
                        List<String[]> cellLines = new ArrayList<>();
                        PDFont columnFont = isHeader ? boldFont : font;

                        for (int i = 0; i < columns.length && i < numCols; i++) {
                            String columnText = columns[i].trim();
                            if (!columnText.isEmpty()) {
                                String filteredText = filterUnicodeForPDF(columnText);
                                float cellWidth = columnFont.getStringWidth(filteredText) / FONT_WIDTH_FACTOR * FONT_SIZE_NORMAL;
                                if (cellWidth > columnWidths[i]) {
                                    String[] wrapped = wrapText(columnText, columnFont, FONT_SIZE_NORMAL, columnWidths[i]);
                                    cellLines.add(wrapped);
                                    maxRowHeight = Math.max(maxRowHeight, wrapped.length * LINE_SPACING);
                                } else {
                                    cellLines.add(new String[]{columnText});
                                    maxRowHeight = Math.max(maxRowHeight, LINE_SPACING);
                                }
                            } else {
                                cellLines.add(new String[]{""});
                            }
                        }

                        int maxTableLines = (int) Math.ceil(maxRowHeight / LINE_SPACING);
                        for (int line_idx = 0; line_idx < maxTableLines; line_idx++) {
                            for (int i = 0; i < cellLines.size() && i < numCols; i++) {
                                String[] cellWrapped = cellLines.get(i);
                                if (line_idx < cellWrapped.length && !cellWrapped[line_idx].isEmpty()) {
                                    contentStream.setFont(columnFont, FONT_SIZE_NORMAL);
                                    contentStream.beginText();
                                    contentStream.newLineAtOffset(columnPositions[i], yPosition - (line_idx * LINE_SPACING));
                                    contentStream.showText(filterUnicodeForPDF(cellWrapped[line_idx]));
                                    contentStream.endText();
                                }
                            }
                        }

                        // A row of only empty cells still advances by 20 pt plus the 4 pt gap; a
                        // header row additionally gets a rule and 8 pt after it.
                        float rowHeight = maxRowHeight > 0 ? maxRowHeight : SPACING_INDENT;
                        if (isHeader) {
                            yPosition -= rowHeight + SPACING_TABLE_ROW;
                            contentStream.setLineWidth(LINE_WIDTH);
                            contentStream.moveTo(marginLeft, yPosition);
                            contentStream.lineTo(marginLeft + TABLE_LINE_WIDTH, yPosition);
                            contentStream.stroke();
                            yPosition -= SPACING_TABLE_SEPARATOR;
                        } else {
                            yPosition -= rowHeight + SPACING_TABLE_ROW;
                        }

                    } else if (filteredLine.startsWith("  Subauftraege") || filteredLine.startsWith("  Produktionen")) {
                        // Lines starting with two spaces and one of these words are drawn as 12 pt
                        // bold subheadings, wrapped on a 16 pt pitch when wider than the text
                        // width.
                        float textWidth = boldFont.getStringWidth(filterUnicodeForPDF(filteredLine)) / FONT_WIDTH_FACTOR * FONT_SIZE_MEDIUM;
                        if (textWidth > maxTextWidth) {
                            String[] wrappedLines = wrapText(filteredLine, boldFont, FONT_SIZE_MEDIUM, maxTextWidth);
                            for (String wrappedLine : wrappedLines) {
                                Object[] pageBreakResult = checkAndPerformPageBreak(document, currentPage, contentStream, yPosition, pageHeight, title, font, boldFont, prodId, eigenbetriebData);
                                currentPage = (PDPage) pageBreakResult[0];
                                contentStream = (PDPageContentStream) pageBreakResult[1];
                                yPosition = (float) pageBreakResult[2];

                                contentStream.setFont(boldFont, FONT_SIZE_MEDIUM);
                                contentStream.beginText();
                                contentStream.newLineAtOffset(marginLeft, yPosition);
                                contentStream.showText(filterUnicodeForPDF(wrappedLine));
                                contentStream.endText();
                                yPosition -= LINE_SPACING_MEDIUM;
                            }
                        } else {
                            contentStream.setFont(boldFont, FONT_SIZE_MEDIUM);
                            contentStream.beginText();
                            contentStream.newLineAtOffset(marginLeft, yPosition);
                            contentStream.showText(filterUnicodeForPDF(filteredLine));
                            contentStream.endText();
                            yPosition -= SPACING_INDENT;
                        }

                    } else if (filteredLine.startsWith("    - Posten")) {
                        // Item lines starting with four spaces and '- Posten' are indented 20 pt
                        // and wrapped into 495.28 - 20 = 475.28 pt.
                        float indent = marginLeft + SPACING_INDENT;
                        float availableWidth = maxTextWidth - SPACING_INDENT;
                        float textWidth = font.getStringWidth(filterUnicodeForPDF(filteredLine)) / FONT_WIDTH_FACTOR * FONT_SIZE_NORMAL;

                        if (textWidth > availableWidth) {
                            String[] wrappedLines = wrapText(filteredLine, font, FONT_SIZE_NORMAL, availableWidth);
                            for (String wrappedLine : wrappedLines) {
                                Object[] pageBreakResult = checkAndPerformPageBreak(document, currentPage, contentStream, yPosition, pageHeight, title, font, boldFont, prodId, eigenbetriebData);
                                currentPage = (PDPage) pageBreakResult[0];
                                contentStream = (PDPageContentStream) pageBreakResult[1];
                                yPosition = (float) pageBreakResult[2];

                                contentStream.setFont(font, FONT_SIZE_NORMAL);
                                contentStream.beginText();
                                contentStream.newLineAtOffset(indent, yPosition);
                                contentStream.showText(filterUnicodeForPDF(wrappedLine));
                                contentStream.endText();
                                yPosition -= LINE_SPACING;
                            }
                        } else {
                            contentStream.setFont(font, FONT_SIZE_NORMAL);
                            contentStream.beginText();
                            contentStream.newLineAtOffset(indent, yPosition);
                            contentStream.showText(filterUnicodeForPDF(filteredLine));
                            contentStream.endText();
                            yPosition -= LINE_SPACING_LARGE;
                        }

                    } else if (filteredLine.startsWith("- ") && filteredLine.contains("kg")) {
                        // Quantity lines: everything up to and including the first 'kg' is drawn
                        // bold and the rest in the normal font after one space; e.g. '- 5 kg
                        // Weizen' gives bold '- 5 kg' and plain 'Weizen'.
                        int kgIndex = filteredLine.indexOf("kg");
                        if (kgIndex > 0) {
                            String mengeTeil = filteredLine.substring(0, kgIndex + 2);
                            String restTeilRaw = filteredLine.substring(kgIndex + 2);
                            String restTeil = restTeilRaw.trim();
                            // The rest is normalised to begin with exactly one space, or left
                            // empty when nothing follows 'kg'.
                            if (!restTeil.isEmpty()) restTeil = " " + restTeil;

                            // A 'von' glued to the next word gets a space inserted, e.g. ' vonHof
                            // A' becomes ' von Hof A'; a 'von' already followed by a space or
                            // ending the text is left alone.
                            int vonIndex = restTeil.indexOf("von");
                            if (vonIndex > 0 && vonIndex < restTeil.length() - 3 && restTeil.charAt(vonIndex + 3) != ' ') {
                                restTeil = restTeil.substring(0, vonIndex + 3) + " " + restTeil.substring(vonIndex + 3);
                            }

                            // The space is measured in the bold font, and the rest's width is
                            // compared against the text width minus only the bold part.
                            float mengeWidth = boldFont.getStringWidth(filterUnicodeForPDF(mengeTeil)) / FONT_WIDTH_FACTOR * FONT_SIZE_NORMAL;
                            float spaceWidth = boldFont.getStringWidth(" ") / FONT_WIDTH_FACTOR * FONT_SIZE_NORMAL;
                            float availableWidth = maxTextWidth - mengeWidth;
                            float restWidth = font.getStringWidth(filterUnicodeForPDF(restTeil)) / FONT_WIDTH_FACTOR * FONT_SIZE_NORMAL;

                            // Fitting case: bold part and rest share one baseline, followed by a
                            // single 14 pt step.
                            if (restWidth <= availableWidth) {
                                contentStream.setFont(boldFont, FONT_SIZE_NORMAL);
                                contentStream.beginText();
                                contentStream.newLineAtOffset(marginLeft, yPosition);
                                contentStream.showText(filterUnicodeForPDF(mengeTeil));
                                contentStream.endText();

                                if (!restTeil.isEmpty()) {
                                    float restXPosition = marginLeft + mengeWidth + spaceWidth;
                                    contentStream.setFont(font, FONT_SIZE_NORMAL);
                                    contentStream.beginText();
                                    contentStream.newLineAtOffset(restXPosition, yPosition);
                                    // The leading space is stripped before drawing because the gap
                                    // is already included in restXPosition.
                                    String restTeilToDraw = restTeil.startsWith(" ") ? restTeil.substring(1) : restTeil;
                                    contentStream.showText(filterUnicodeForPDF(restTeilToDraw));
                                    contentStream.endText();
                                }
                                yPosition -= LINE_SPACING;
                            } else {
                                contentStream.setFont(boldFont, FONT_SIZE_NORMAL);
                                contentStream.beginText();
                                contentStream.newLineAtOffset(marginLeft, yPosition);
                                contentStream.showText(filterUnicodeForPDF(mengeTeil));
                                contentStream.endText();

                                // The rest's leading space becomes an empty first word in wrapText
                                // and adds nothing. The first line goes beside the bold part;
                                // later lines step down 14 pt, may open a new page, and start at
                                // marginLeft + mengeWidth, one space width left of the first line.
                                String[] wrappedLines = wrapText(restTeil, font, FONT_SIZE_NORMAL, availableWidth);
                                float indentWidth = mengeWidth;

                                for (int i = 0; i < wrappedLines.length; i++) {
                                    if (i == 0) {
                                        float restXPosition = marginLeft + mengeWidth + spaceWidth;
                                        String restTeilToDraw = wrappedLines[i].startsWith(" ") ? wrappedLines[i].substring(1) : wrappedLines[i];
                                        contentStream.setFont(font, FONT_SIZE_NORMAL);
                                        contentStream.beginText();
                                        contentStream.newLineAtOffset(restXPosition, yPosition);
                                        contentStream.showText(filterUnicodeForPDF(restTeilToDraw));
                                        contentStream.endText();
                                    } else {
                                        yPosition -= LINE_SPACING;

                                        Object[] pageBreakResult = checkAndPerformPageBreak(document, currentPage, contentStream, yPosition, pageHeight, title, font, boldFont, prodId, eigenbetriebData);
                                        currentPage = (PDPage) pageBreakResult[0];
                                        contentStream = (PDPageContentStream) pageBreakResult[1];
                                        yPosition = (float) pageBreakResult[2];

                                        contentStream.setFont(font, FONT_SIZE_NORMAL);
                                        contentStream.beginText();
                                        contentStream.newLineAtOffset(marginLeft + indentWidth, yPosition);
                                        contentStream.showText(filterUnicodeForPDF(wrappedLines[i]));
                                        contentStream.endText();
                                    }
                                }
                                // Final step below the last drawn line; y was already moved for
                                // each line after the first.
                                yPosition -= LINE_SPACING;
                            }
                        } else {
                            float textWidth = font.getStringWidth(filterUnicodeForPDF(filteredLine)) / FONT_WIDTH_FACTOR * FONT_SIZE_NORMAL;
                            if (textWidth > maxTextWidth) {
                                String[] wrappedLines = wrapText(filteredLine, font, FONT_SIZE_NORMAL, maxTextWidth);
                                for (String wrappedLine : wrappedLines) {
                                    Object[] pageBreakResult = checkAndPerformPageBreak(document, currentPage, contentStream, yPosition, pageHeight, title, font, boldFont, prodId, eigenbetriebData);
                                    currentPage = (PDPage) pageBreakResult[0];
                                    contentStream = (PDPageContentStream) pageBreakResult[1];
                                    yPosition = (float) pageBreakResult[2];

                                    contentStream.setFont(font, FONT_SIZE_NORMAL);
                                    contentStream.beginText();
                                    contentStream.newLineAtOffset(marginLeft, yPosition);
                                    contentStream.showText(filterUnicodeForPDF(wrappedLine));
                                    contentStream.endText();
                                    yPosition -= LINE_SPACING;
                                }
                            } else {
                                contentStream.setFont(font, FONT_SIZE_NORMAL);
                                contentStream.beginText();
                                contentStream.newLineAtOffset(marginLeft, yPosition);
                                contentStream.showText(filterUnicodeForPDF(filteredLine));
                                contentStream.endText();
                                yPosition -= LINE_SPACING;
                            }
                        }
                    } else {
                        // Anything else is drawn as one 10 pt line without wrapping, followed by a
                        // 20 pt step; the text was already filtered above.
                        contentStream.setFont(font, FONT_SIZE_NORMAL);
                        contentStream.beginText();
                        contentStream.newLineAtOffset(marginLeft, yPosition);
                        contentStream.showText(filteredLine);
                        contentStream.endText();
                        yPosition -= SPACING_INDENT;
                    }
                }  // Ende des else-Blocks für normale Zeilen
            }  // Ende der for-Schleife über alle Zeilen

            // Nach der Schleife: Tabelle für die letzten Zeilen rendern
            if (!tableBuffer.isEmpty()) {
                // A table still buffered when the content ends is drawn here, with no spacing
                // after it since nothing else follows.
                Object[] tblRes = drawTableRows(document, currentPage, contentStream, yPosition, pageHeight, title, font, boldFont, prodId, eigenbetriebData, tableBuffer, tableHasHeader, marginLeft, maxTextWidth);
                currentPage = (PDPage) tblRes[0];
                contentStream = (PDPageContentStream) tblRes[1];
                yPosition = (float) tblRes[2];
                tableBuffer.clear();
            }

        } finally {
            // IMPORTANT: Always close the final content stream
            if (contentStream != null) {
                // The stream open at the end, whichever page it belongs to, is closed even when
                // drawing throws; streams replaced at page breaks were closed at the break.
                contentStream.close();
            }
        }
    }

    /**
     * Generiert eine eindeutige Export-Nummer basierend auf Timestamp
     */
    private static String generateExportNumber() {
        // Export id is a fixed prefix plus the current epoch milliseconds; it appears in the HTML
        // header.
        return "JP-" + System.currentTimeMillis();
    }

    /**
     * Generiert einen eindeutigen Dateinamen, indem ein laufender Zähler als Suffix
     * angehängt wird.
     * 
     * @param file Die Datei, für die ein eindeutiger Name gefunden werden soll
     * @return Der ursprüngliche Pfad, falls frei, ansonsten eine Variante "<basis> (<n>).<endung>"
     */
    public static File getUniqueFileName(File file) {
        // A path that does not exist yet is returned unchanged.
        if (!file.exists()) {
            return file;
        }

        String basePath = file.getAbsolutePath();
        // The extension is split at the last dot of the absolute path; e.g. '/x/report.pdf'
        // becomes '/x/report' and '.pdf'.
        int lastDot = basePath.lastIndexOf('.');
        String nameWithoutExt;
        String extension;

        if (lastDot > 0) {
            nameWithoutExt = basePath.substring(0, lastDot);
            extension = basePath.substring(lastDot);
        } else {
            nameWithoutExt = basePath;
            extension = "";
        }

        // Laufende Nummer anhängen, bis eine freie Variante gefunden ist
        int counter = 2;
        File uniqueFile;
        // Tries '/x/report (2).pdf', then '(3)' and so on; the loop stops at the first free name
        // or after '(999)', which is then returned whether or not it exists.
        do {
            uniqueFile = new File(nameWithoutExt + " (" + counter + ")" + extension);
            counter++;
        } while (uniqueFile.exists() && counter < MAX_FILE_COUNTER);

        return uniqueFile;
    }

    /**
     * Erstellt eine HTML-Datei als Fallback wenn kein PDF erstellt werden kann.
     * Die HTML-Datei kann im Browser geöffnet und als PDF gedruckt werden.
     * 
     * @param content Der Inhalt
     * @param title Der Titel
     * @param outputFile Die ursprüngliche PDF-Datei (wird durch .html ersetzt)
     * @return immer false, da kein PDF erstellt wurde
     */
    private static boolean createHTMLFallback(String content, String title, File outputFile) {
        try {
            // Ändere Dateiendung von .pdf zu .html
            File htmlFile = new File(outputFile.getAbsolutePath().replace(".pdf", ".html"));
            
            // The HTML path replaces '.pdf' with '.html' in the absolute path, so '/x/report.pdf'
            // becomes '/x/report.html'.
            if (generateHTML(content, title, htmlFile)) {
                logger.logInfo("Fallback erfolgreich: HTML-Datei erstellt: " + htmlFile.getAbsolutePath());
                logger.logInfo("Anleitung f\u00fcr PDF-Export:");
                logger.logInfo("   1. \u00d6ffnen Sie die HTML-Datei in Ihrem Browser");
                logger.logInfo("   2. Dr\u00fccken Sie STRG+P (Drucken)");
                logger.logInfo("   3. W\u00e4hlen Sie 'Als PDF speichern' als Ziel");
                logger.logInfo("   4. Klicken Sie auf 'Speichern'");
                logger.logInfo("Die HTML-Datei enth\u00e4lt alle Export-Daten im Cidaris-Design");
                // Both outcomes return false, so the result alone does not show whether the HTML
                // file exists; the log lines above record the success case.
                return false;  // Kein echtes PDF, aber HTML-Fallback erfolgreich
            } else {
                return false;  // Beide Versionen fehlgeschlagen
            }
        } catch (Exception ex) {
            logger.logError("Fallback auf HTML fehlgeschlagen: " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Generiert HTML-Datei als Alternative zu PDF
     */
    public static boolean generateHTML(String content, String title, File outputFile) {
        try {
            // The whole page is assembled in memory and written in one step at the end, so nothing
            // is written when building it throws.
            StringBuilder html = new StringBuilder();
            html.append("<!DOCTYPE html>\n");
            html.append("<html lang=\"de\">\n");
            html.append("<head>\n");
            html.append("<meta charset=\"UTF-8\">\n");
            html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n");
            // The title is escaped wherever it is inserted; a null title appears as the text
            // 'null' because of escapeHtml.
            html.append("<title>").append(escapeHtml(title)).append(" - Cidaris</title>\n");
            html.append("<style>\n");
            html.append("body { font-family: Arial, sans-serif; margin: 0; padding: 20px; background-color: #f8f9fa; }\n");
            html.append(".container { max-width: 1200px; margin: 0 auto; background-color: white; padding: 30px; border-radius: 8px; box-shadow: 0 2px 10px rgba(0,0,0,0.1); }\n");
            html.append(".header { border-bottom: 3px solid #28a745; padding-bottom: 20px; margin-bottom: 30px; }\n");
            html.append(".company-info { display: inline-block; vertical-align: top; width: 60%; }\n");
            html.append(".company-name { font-size: 28px; font-weight: bold; color: #28a745; margin: 0 0 10px 0; }\n");
            html.append(".company-subtitle { font-size: 18px; color: #6c757d; margin: 0 0 5px 0; }\n");
            html.append(".company-tech { font-size: 14px; color: #6c757d; margin: 0; }\n");
            html.append(".document-info { display: inline-block; vertical-align: top; width: 35%; text-align: right; }\n");
            html.append(".document-title { font-size: 24px; font-weight: bold; color: #2c3e50; margin: 0 0 10px 0; }\n");
            html.append(".document-meta { font-size: 14px; color: #6c757d; margin: 5px 0; }\n");
            html.append(".content { line-height: 1.6; }\n");
            html.append("h1 { color: #2c3e50; border-bottom: 2px solid #28a745; padding-bottom: 10px; margin-top: 30px; }\n");
            html.append("h2 { color: #34495e; border-bottom: 1px solid #bdc3c7; padding-bottom: 8px; margin-top: 25px; }\n");
            html.append("h3 { color: #7f8c8d; margin-top: 20px; }\n");
            html.append(".section { margin: 20px 0; padding: 15px; background-color: #f8f9fa; border-left: 4px solid #28a745; border-radius: 4px; }\n");
            html.append(".summary { background-color: #e8f5e8; border-left-color: #28a745; }\n");
            html.append(".warning { background-color: #fff3cd; border-left-color: #ffc107; }\n");
            html.append(".error { background-color: #f8d7da; border-left-color: #dc3545; }\n");
            html.append(".info { background-color: #d1ecf1; border-left-color: #17a2b8; }\n");
            html.append(".footer { margin-top: 40px; padding-top: 20px; border-top: 1px solid #dee2e6; text-align: center; color: #6c757d; font-size: 12px; }\n");
            // Print media rules drop the grey page background and the container shadow when the
            // page is printed.
            html.append("@media print { body { background-color: white; } .container { box-shadow: none; } }\n");
            html.append("</style>\n");
            html.append("</head>\n");
            html.append("<body>\n");
            html.append("<div class=\"container\">\n");
            
            // Header im PDF-Stil
            html.append("<div class=\"header\">\n");
            // Header block: fixed branding lines on the left; document title, export id and
            // today's date in dd.MM.yyyy on the right.
            html.append("<div class=\"company-info\">\n");
            html.append("<div class=\"company-name\">").append("Cidaris").append("</div>\n");
            html.append("<div class=\"company-subtitle\">Produktionsmanagement & R\u00fcckverfolgbarkeit</div>\n");
            html.append("<div class=\"company-tech\">").append("Vertreiber").append(": ").append("Beispiel Software AG").append("</div>\n");
            html.append("<div class=\"company-tech\">").append("https://www.software.example").append("</div>\n");
            html.append("</div>\n");
            html.append("<div class=\"document-info\">\n");
            html.append("<div class=\"document-title\">").append(escapeHtml(title)).append("</div>\n");
            html.append("<div class=\"document-meta\">Export: ").append(generateExportNumber()).append("</div>\n");
            html.append("<div class=\"document-meta\">Datum: ").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).append("</div>\n");
            html.append("</div>\n");
            html.append("</div>\n");
            
            // Content im PDF-Stil
            html.append("<div class=\"content\">\n");
            
            // Only some PDF markers are recognised here: empty lines, '===' and '---' headings and
            // lines starting with ZUSAMMENFASSUNG or Gesamt; other lines, including '# ', 'FORMAT:
            // ' and 'TABLE_HEADER:' lines, appear as escaped plain text in their own div.
            String[] lines = content.split("\n");
            for (String line : lines) {
                line = line.trim();
                
                if (line.isEmpty()) {
                    html.append("<br>\n");
                } else if (line.startsWith("===")) {
                    String titleText = line.replace("===", "").trim();
                    html.append("<h1>").append(escapeHtml(titleText)).append("</h1>\n");
                } else if (line.startsWith("---")) {
                    String subtitleText = line.replace("---", "").trim();
                    html.append("<h2>").append(escapeHtml(subtitleText)).append("</h2>\n");
                } else if (line.startsWith("ZUSAMMENFASSUNG")) {
                    // A line starting with ZUSAMMENFASSUNG opens a summary-styled section and
                    // shows the whole line as its heading.
                    html.append("<div class=\"section summary\">\n");
                    html.append("<h3>").append(escapeHtml(line)).append("</h3>\n");
                } else if (line.startsWith("Gesamt")) {
                    // Lines starting with Gesamt become a highlighted info box with the whole line
                    // in bold.
                    html.append("<div class=\"section info\">\n");
                    html.append("<strong>").append(escapeHtml(line)).append("</strong>\n");
                    html.append("</div>\n");
                } else if (line.startsWith("  -")) {
                    html.append("<div style=\"margin-left: 20px; margin-bottom: 5px;\">").append(escapeHtml(line)).append("</div>\n");
                } else {
                    html.append("<div>").append(escapeHtml(line)).append("</div>\n");
                }
            }
            
            html.append("</div>\n");
            
            // Footer im PDF-Stil
            html.append("<div class=\"footer\">\n");
            // The footer repeats the branding and adds the generation time in dd.MM.yyyy HH:mm.
            html.append("Cidaris").append(" - Produktionsmanagement & R\u00fcckverfolgbarkeit | ")
                .append("software.example").append(" | Generiert am ").append(LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))).append("\n");
            html.append("</div>\n");
            
            html.append("</div>\n");
            html.append("</body>\n");
            html.append("</html>");

            // FileWriter with an explicit charset writes UTF-8, matching the charset declared in
            // the head; an existing file at that path is overwritten.
            try (FileWriter writer = new FileWriter(outputFile, StandardCharsets.UTF_8)) {
                writer.write(html.toString());
            }
            return true;

        } catch (Exception e) {
            // Errors are logged and reported as false instead of being thrown.
            logger.logError("Fehler beim Erstellen der HTML-Datei: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Maskiert HTML-Sonderzeichen, damit Inhalte als Text und nicht als Markup erscheinen
     */
    private static String escapeHtml(String text) {
        // String.valueOf turns null into the text 'null' instead of throwing.
        String value = String.valueOf(text);
        // '&' is replaced first; replacing it later would turn the '&' of '&lt;' into '&amp;lt;'.
        // E.g. 'a<b & "c"' becomes 'a&lt;b &amp; &quot;c&quot;'.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
