/*
 * Renders a label into a bitmap and prints it on a named printer, reading format, printer and row
 * visibility from the injected configuration on each call. The path runs through erstelleEtikett,
 * which builds the QR payload, sizes a 300-DPI raster and draws in a fixed 590 × 360 reference
 * space scaled onto it. A print service is then looked up by exact name, and sendeAnDrucker sizes
 * the paper from the same format. drucken runs all steps with dialogs on failure;
 * erzeugeEtikettRaster and druckeRasterAmKonfiguriertenDrucker split them so an image can be shown
 * before printing.
 */
package service;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JOptionPane;

import util.LosAnzeige;
import util.UIUtils;

/**
 * Drucker-Verwaltung, QR-Code-Erzeugung und Etikettendruck.
 *
 * Einstellungen (Format, Drucker, QR/Text-Sichtbarkeit) kommen über {@link LabelPrintDruckKonfiguration}.
 *
 * QR-Inhalt (JSON):
 * - Produktion: {@code {"typ":"PRODUKTION","pid":"…","aid":"…"}} plus optionale Felder
 *   (charge, produkt, datum) je nach QR-Konfiguration.
 * - Auftrag: {@code {"typ":"AUFTRAG","aid":"…"}}
 */
public class LabelPrintService {

    /**
     * Visible rows use day.month.year, while the QR payload uses the ISO year-month-day form.
     */
    private static final DateTimeFormatter FMT_ANZEIGE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter FMT_ISO = DateTimeFormatter.ISO_LOCAL_DATE;

    /** Logische QR-Kantenlänge in Etikett-Pixeln (skaliert mit Rasterbreite aus dem Etikettenformat). */
    private static final int QR_LOGICAL = 180;

    /** Auflösung des Etikettenrasters in DPI. */
    private static final int LABEL_RASTER_DPI = 300;
    /** Px pro mm bei {@link #LABEL_RASTER_DPI} (für die Rastergröße). */
    private static final double RASTER_PX_PER_MM = LABEL_RASTER_DPI / 25.4;

    /** Virtuelle Oberflächen-Größe für das Layout (skalierbar auf jede mm×mm-Ausgabe). */
    private static final int REF_W = 590;
    /**
     * Every drawing coordinate in erstelleEtikett lives in this REF_W × REF_H space; the graphics
     * transform stretches it to the raster size with a separate factor per axis.
     */
    private static final int REF_H = 360;

    private final LabelPrintDruckKonfiguration config;

    /**
     * Only the configuration is kept, so the service holds no per-label state and renders each
     * label from its context alone.
     */
    public LabelPrintService(LabelPrintDruckKonfiguration config) {
        this.config = config;
    }

    // ---- Drucker-Konfiguration validieren ----

    /**
     * Prüft Drucker-Konfiguration, zeigt Fehlermeldung und gibt {@code false},
     * wenn Drucken nicht möglich.
     */
    public boolean validatePrintConfigOrWarn(Component parent) {
        // Blank names stop here with a warning, because the next check needs a name that the print
        // system reports exactly.
        String druckerName = config.getSelectedPrinterName();
        if (druckerName == null || druckerName.isBlank()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                    "Kein Drucker konfiguriert.\nBitte unter LabelPrint \u2192 \u00abEinstellungen\u00bb einen Drucker ausw\u00e4hlen.",
                    "LabelPrint", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // Returns false with an error dialog when no installed print service carries this exact
        // name.
        PrintService drucker = findePrintService(druckerName);
        if (drucker == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                    "Drucker '" + druckerName + "' nicht gefunden.\nBitte Druckereinstellungen pr\u00fcfen.",
                    "LabelPrint", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Erzeugt nur das Etikett als Bild (ohne Drucken) — gleicher Code-Pfad wie {@link #drucken}.
     */
    public BufferedImage erzeugeEtikettRaster(LabelPrintContext ctx) throws Exception {
        // Unlike drucken, there is no printer check and no dialog, so QR encoding failures reach
        // the caller as a WriterException.
        return erstelleEtikett(ctx);
    }

    /**
     * Sendet das vorbereitete Etikett an den konfigurierten Drucker (wie {@link #drucken}, aber ohne Bildaufbau).
     * Nutzt {@link #sendeAnDrucker} mit {@link LabelPrintContext} → {@link #parseEtikettMm(String)} und Rasterbreite.
     */
    public void druckeRasterAmKonfiguriertenDrucker(BufferedImage etikett, LabelPrintContext ctx)
            throws PrinterException {
        // A missing printer becomes a PrinterException here, where drucken would show a dialog
        // instead.
        String druckerName = config.getSelectedPrinterName().trim();
        PrintService drucker = findePrintService(druckerName);
        if (drucker == null) {
            throw new PrinterException("Drucker nicht verfügbar: " + druckerName);
        }
        // Pass the same context that rendered the image: the paper size is derived from its label
        // type, and a different type can give a page of another aspect.
        sendeAnDrucker(etikett, drucker, ctx);
    }

    // ---- Etikett drucken ----

    /**
     * Druckt ein Etikett für den gegebenen Kontext.
     * Validiert zunächst die Drucker-Konfiguration und zeigt bei Bedarf eine Fehlermeldung.
     */
    public void drucken(LabelPrintContext ctx, Component parent) {
        // Validation shows its own dialog, so only a successful check reaches rendering.
        if (!validatePrintConfigOrWarn(parent)) return;

        try {
            BufferedImage etikett = erstelleEtikett(ctx);
            String druckerName = config.getSelectedPrinterName().trim();
            // The printer is looked up again by name after validation, which means a second scan
            // of the installed services.
            PrintService drucker = findePrintService(druckerName);
            sendeAnDrucker(etikett, drucker, ctx);
        } catch (Exception ex) {
            // Every failure in rendering or printing ends here as an error dialog showing the
            // exception message, and is not rethrown.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                    "Druckfehler: " + ex.getMessage(),
                    "LabelPrint", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ---- QR-Code-Inhalt bauen ----

    private String erstelleQrInhalt(LabelPrintContext ctx) {
        // Order labels carry only the type and the order id; the QR flags apply to production
        // labels alone.
        if (!ctx.istProduktionsEtikett()) {
            return "{\"typ\":\"AUFTRAG\",\"aid\":\"" + jsonText(ctx.getAuftragsId()) + "\"}";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{\"typ\":\"PRODUKTION\"");
        sb.append(",\"pid\":\"").append(jsonText(ctx.getProduktionsId())).append("\"");
        sb.append(",\"aid\":\"").append(jsonText(ctx.getAuftragsId())).append("\"");

        // Each optional field is added only when its flag is on and the value is non-null, always
        // in the order charge, produkt, datum.
        if (config.isQrChargeEnabled() && ctx.getChargenNummer() != null) {
            sb.append(",\"charge\":\"").append(jsonText(ctx.getChargenNummer())).append("\"");
        }
        if (config.isQrProduktEnabled() && ctx.getProduktname() != null) {
            sb.append(",\"produkt\":\"").append(jsonText(ctx.getProduktname())).append("\"");
        }
        if (config.isQrDatumEnabled() && ctx.getProduktionsDatum() != null) {
            // Not passed through jsonText, since the ISO formatter emits only digits and hyphens.
            sb.append(",\"datum\":\"").append(ctx.getProduktionsDatum().format(FMT_ISO)).append("\"");
        }
        sb.append("}");
        return sb.toString();
    }

    /** Maskiert einen Wert für die Verwendung innerhalb eines JSON-Strings. */
    private static String jsonText(Object wert) {
        // String.valueOf turns null into the text null, so a missing id still yields a quoted
        // value. Example: a"b becomes a\"b, and a tab becomes a backslash-u escape with the four
        // lowercase hex digits 0009. Characters from 0x20 upward, including non-ASCII, pass
        // unchanged.
        String s = String.valueOf(wert);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- Etikett-Bild erstellen ----

    private static int[] parseEtikettMm(String canonical) {
        return LabelPrintEtikettenFormat.parseMm(canonical);
    }

    /** Skaliert Raster-Größe aus dem Etikettenformat (gleiche Zeilen, mm → px). */
    private Dimension berechneRasterGroesse(LabelPrintContext ctx) {
        String fmt = config.getEtikettenFormatCanonical(ctx.istProduktionsEtikett());
        int[] mm = parseEtikettMm(fmt);
        // The longer side always becomes the width, whatever order the format names. Example for
        // 62 × 100 mm: 100 × 300/25.4 ≈ 1181.1 gives 1181 px wide, and 62 mm gives 732 px high.
        int spanH = Math.max(mm[0], mm[1]);
        int spanV = Math.min(mm[0], mm[1]);
        int w = (int) Math.round(spanH * RASTER_PX_PER_MM);
        int h = (int) Math.round(spanV * RASTER_PX_PER_MM);
        // The floors of 400 × 240 px apply only to sizes below about 34 × 20 mm; all three listed
        // formats exceed them, for example 62 × 29 mm gives 732 × 343.
        return new Dimension(Math.max(400, w), Math.max(240, h));
    }

    private BufferedImage erstelleEtikett(LabelPrintContext ctx) throws Exception {
        String qrInhalt = erstelleQrInhalt(ctx);

        Dimension ras = berechneRasterGroesse(ctx);
        // Example for 62 × 100 mm: scx = 1181/590 ≈ 2.00 and scy = 732/360 ≈ 2.03.
        double scx = ras.width / (double) REF_W;
        double scy = ras.height / (double) REF_H;
        // The bitmap edge follows the smaller scale, so it roughly matches the pixels it will
        // cover: 180 × 2.00 ≈ 360 px for 62 × 100 mm, and never below 96.
        int qrBitmap = Math.max(96, (int) Math.round(QR_LOGICAL * Math.min(scx, scy)));
        // Brings the encoder output to exactly qrBitmap pixels per side before drawing.
        BufferedImage qrImage = toExactSquare(generiereQrCode(qrInhalt, qrBitmap), qrBitmap);

        BufferedImage etikett = new BufferedImage(ras.width, ras.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = etikett.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            // From here on all coordinates are reference units, and font sizes scale with the
            // transform too.
            g.scale(scx, scy);

            // Hintergrund
            g.setColor(Color.WHITE);
            // A new TYPE_INT_RGB image starts black, so the whole surface is filled white first.
            g.fillRect(0, 0, REF_W, REF_H);

            // --- QR-Code links (skalierte Bitmap, Nearest-Neighbor = kanten­harte Module) ---
            int qrX = 16;
            int qrY = 90;
            // The previous interpolation hint is saved so the nearest-neighbour setting applies
            // only to the QR bitmap; when there was no previous hint, bicubic is set afterwards.
            Object prevInterp = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            // The QR bitmap is stretched into a QR_LOGICAL square at (16, 90), covering rows 90 to
            // 270 of the 360-unit height.
            g.drawImage(qrImage, qrX, qrY, qrX + QR_LOGICAL, qrY + QR_LOGICAL,
                    0, 0, qrImage.getWidth(), qrImage.getHeight(), null);
            if (prevInterp != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, prevInterp);
            } else {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            }

            // --- Vertikale Trennlinie ---
            g.setColor(new Color(221, 221, 221));
            // The separator sits at x = 210, 14 units right of the QR area, and runs from 12 to
            // 348.
            g.drawLine(qrX + QR_LOGICAL + 14, 12, qrX + QR_LOGICAL + 14, 348);

            // --- Dokumentdaten rechts ---
            int textX = qrX + QR_LOGICAL + 28;
            // The text column starts at 224 and is 350 units wide, leaving a 16-unit right margin.
            int textW = REF_W - textX - 16;
            int y = 40;

            // Produktname
            g.setColor(Color.BLACK);
            g.setFont(new Font("SansSerif", Font.BOLD, 22));
            // The bold 22 font must be set before kuerzen, which measures with the current font; a
            // null name prints as -.
            g.drawString(kuerzen(ctx.getProduktname(), textW, g), textX, y);
            y += 30;

            // Typ-Badge als Text
            String badge = ctx.istProduktionsEtikett() ? "Produktion" : "Auftrag";
            g.setFont(new Font("SansSerif", Font.PLAIN, 14));
            g.setColor(Color.BLACK);
            g.drawString(badge, textX, y);
            y += 24;

            // Trennlinie
            g.setColor(new Color(238, 238, 238));
            g.drawLine(textX, y, textX + textW, y);
            y += 16;

            // Info-Zeilen
            g.setFont(new Font("SansSerif", Font.PLAIN, 16));
            g.setColor(new Color(51, 51, 51));

            // Each enabled row advances y by 24, and disabled rows leave no gap.
            if (config.isVisKundeEnabled()) {
                zeichneZeile(g, "Kunde:", ctx.getKundenname(), textX, y);
                y += 24;
            }
            if (config.isVisDatumEnabled()) {
                // Production labels show the production date when present; otherwise, and always
                // for order labels, the print date is shown.
                String datum = ctx.istProduktionsEtikett() && ctx.getProduktionsDatum() != null
                        ? ctx.getProduktionsDatum().format(FMT_ANZEIGE)
                        : ctx.getDruckDatum().format(FMT_ANZEIGE);
                // The caption is chosen with the 16-point font already set, so its measurement
                // matches the drawn row.
                String label = ctx.istProduktionsEtikett()
                        ? waehleProduktionsDatumLinkstext(g, textW, datum)
                        : "Druckdatum:";
                zeichneZeile(g, label, datum, textX, y);
                y += 24;
            }
            // This row needs the config flag, a production label and a non-null charge number.
            if (config.isVisChargeEnabled() && ctx.istProduktionsEtikett()
                    && ctx.getChargenNummer() != null) {
                zeichneZeile(g, "Los:", LosAnzeige.mitPrefix(ctx.getChargenNummer()), textX, y);
                y += 24;
            }

            // IDs unten
            g.setFont(new Font("Monospaced", Font.PLAIN, 12));
            g.setColor(new Color(153, 153, 153));
            String idLabel = ctx.istProduktionsEtikett()
                    ? "AID: " + ctx.getAuftragsId() + "  PID: " + ctx.getProduktionsId()
                    : "AID: " + ctx.getAuftragsId();
            // The ID line sits at a fixed baseline of 346, independent of how many info rows were
            // drawn.
            g.drawString(idLabel, textX, 346);
        } finally {
            // Disposed in finally so the graphics context is released even when drawing throws.
            g.dispose();
        }

        return etikett;
    }

    /** Kürzer, wenn „Produktionsdatum:“ + Datum die nutzbare Zeilenbreite überschreiten würden. */
    private static String waehleProduktionsDatumLinkstext(Graphics2D g, int zeilenBreite,
                                                          String datumsAnzeige) {
        String wert = datumsAnzeige != null ? datumsAnzeige : "";
        FontMetrics fm = g.getFontMetrics();
        String lang = "Produktionsdatum:";
        String kurz = "Prod.datum:";
        final int gap = 8;
        // Example: with textW 350, the long caption is used when its width plus the 8-unit gap
        // plus the date width fits in 350; otherwise Prod.datum: is used. zeichneZeile uses the
        // same 8-unit gap.
        if (fm.stringWidth(lang) + gap + fm.stringWidth(wert) <= zeilenBreite) {
            return lang;
        }
        return kurz;
    }

    /**
     * Draws the caption in grey and the value in near-black with the current font. The value
     * starts 8 units after the caption's measured width, and a null value prints as -.
     */
    private void zeichneZeile(Graphics2D g, String label, String wert, int x, int y) {
        FontMetrics fm = g.getFontMetrics();
        g.setColor(new Color(136, 136, 136));
        g.drawString(label, x, y);
        g.setColor(new Color(34, 34, 34));
        g.drawString(wert != null ? wert : "-", x + fm.stringWidth(label) + 8, y);
    }

    // ---- QR-Code erzeugen ----

    /**
     * Erzeugt ein quadratisches QR-Bild mit exakt gleicher Kantenlänge in Pixeln;
     * bei Kodierfehlern ein weißes Bild dieser Größe.
     */
    public BufferedImage erzeugeQrCodeBild(String inhalt, int groesse) {
        // On an encoding error a white square of the same size is returned, so callers always get
        // a groesse × groesse image.
        try {
            return toExactSquare(generiereQrCode(inhalt, groesse), groesse);
        } catch (WriterException e) {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
                    groesse, groesse, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            try {
                g.setColor(java.awt.Color.WHITE);
                g.fillRect(0, 0, groesse, groesse);
            } finally {
                g.dispose();
            }
            return img;
        }
    }

    private BufferedImage generiereQrCode(String inhalt, int groesse) throws WriterException {
        // Uses error correction level M and a one-module quiet zone; the requested size is passed
        // as both width and height.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 1);

        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix matrix = writer.encode(inhalt, BarcodeFormat.QR_CODE, groesse, groesse, hints);
        return MatrixToImageWriter.toBufferedImage(matrix);
    }

    private static BufferedImage toExactSquare(BufferedImage src, int kante) {
        // Null images and non-positive sizes pass through unchanged, and an image that already has
        // the right size is returned as is.
        if (src == null || kante <= 0) {
            return src;
        }
        if (src.getWidth() == kante && src.getHeight() == kante) {
            return src;
        }
        // The white fill followed by nearest-neighbour scaling keeps modules as hard
        // black-and-white blocks.
        BufferedImage out = new BufferedImage(kante, kante, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = out.createGraphics();
        try {
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, kante, kante);
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(src, 0, 0, kante, kante, null);
        } finally {
            g.dispose();
        }
        return out;
    }

    // ---- Drucken ----

    /**
     * Ein Druck-Job mit Seitengröße aus dem Etikettenformat des Kontexts;
     * ohne {@code ctx} gilt 62×100 mm.
     */
    private void sendeAnDrucker(BufferedImage etikett, PrintService drucker, LabelPrintContext ctx)
            throws PrinterException {
        int[] mm;
        // Without a context the page falls back to 62 × 100 mm, which matches the format default.
        if (ctx != null) {
            mm = parseEtikettMm(config.getEtikettenFormatCanonical(ctx.istProduktionsEtikett()));
        } else {
            mm = new int[] { 62, 100 };
        }
        // As in berechneRasterGroesse, the long side is the width. 100 mm is 100 × 72/25.4 ≈ 283.5
        // pt, and 62 mm is about 175.7 pt.
        int spanH = Math.max(mm[0], mm[1]);
        int spanV = Math.min(mm[0], mm[1]);
        double breite = mmInPoints(spanH);
        double hoehe = mmInPoints(spanV);
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(drucker);

        PageFormat pf = job.defaultPage();
        Paper paper = new Paper();
        paper.setSize(breite, hoehe);
        // The imageable area is the full paper, with no margins.
        paper.setImageableArea(0, 0, breite, hoehe);
        pf.setPaper(paper);
        // The paper is already laid out long side horizontal like the raster; LANDSCAPE would turn
        // the imageable area upright and shrink the label to a strip.
        pf.setOrientation(PageFormat.PORTRAIT);

        // Only page 0 exists; any higher index reports NO_SUCH_PAGE, so exactly one label is
        // printed.
        job.setPrintable((graphics, pageFormat, pageIndex) -> {
            if (pageIndex > 0) return Printable.NO_SUCH_PAGE;

            Graphics2D g2 = (Graphics2D) graphics;
            g2.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING,
                    java.awt.RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(java.awt.RenderingHints.KEY_ALPHA_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

            g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            double sx = pageFormat.getImageableWidth() / etikett.getWidth();
            double sy = pageFormat.getImageableHeight() / etikett.getHeight();
            // One factor for both axes keeps the aspect ratio. Example for 62 × 100 mm: 283.5/1181
            // ≈ 0.240 and 175.7/732 ≈ 0.240, so the raster fills the page.
            double scale = Math.min(sx, sy);
            g2.scale(scale, scale);
            g2.drawImage(etikett, 0, 0, null);

            return Printable.PAGE_EXISTS;
        }, pf);

        job.print();
    }

    // ---- Hilfsmethoden ----

    private PrintService findePrintService(String name) {
        // Scans all installed print services and compares names exactly, including case; returns
        // null when none matches.
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService s : services) {
            if (s.getName().equals(name)) return s;
        }
        return null;
    }

    private double mmInPoints(double mm) {
        // 72 points per inch divided by 25.4 mm per inch.
        return mm * 72.0 / 25.4;
    }

    private String kuerzen(String text, int maxBreite, Graphics2D g) {
        // Null text prints as -, and text that already fits is returned unchanged.
        if (text == null) return "-";
        FontMetrics fm = g.getFontMetrics();
        if (fm.stringWidth(text) <= maxBreite) return text;
        // Removes one character at a time until the text plus ... fits, stopping at one character,
        // so even a very narrow width still returns one character followed by ...
        while (text.length() > 1 && fm.stringWidth(text + "...") > maxBreite) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "...";
    }
}
