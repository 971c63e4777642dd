package gui.component;

import core.Config;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import util.ContainerIconCatalog;
import util.SvgLoader;

/**
 * Kapselnde Chip-Darstellung für ein einzelnes Produkt-Attribut.
 *
 * <p>Reine View-Komponente. Die Komponente kennt weder
 * Container, noch Speicherung, noch Persistenz.
 *
 * <p>Unterstützte Arten:
 * <ul>
 *   <li>{@link #forProduktart(String, String)} – Produktart (bernstein)</li>
 *   <li>{@link #forFiltration(String, String)} – Filtration (blau)</li>
 *   <li>{@link #forVerarbeitung(String, String)} – Verarbeitung (grün)</li>
 * </ul>
 */
public final class ProduktAttributChip extends JComponent {

    // Farben-Mapping Produktart (bernstein)
    public static final Color CHIP_ART_BG     = new Color(0xFE, 0xF3, 0xDC);
    public static final Color CHIP_ART_FG     = new Color(0x7A, 0x4A, 0x00);
    public static final Color CHIP_ART_BORDER = new Color(0xE8, 0xC9, 0x6A);
    public static final Color CHIP_ART_ICON   = new Color(0xC4, 0x9A, 0x10);

    // Farben-Mapping Filtration (blau)
    public static final Color CHIP_VERARB_BG     = new Color(0xE6, 0xF1, 0xFB);
    /**
     * Filtration chips use the VERARB constants and Verarbeitung chips use the HALT constants, as
     * the factory methods show.
     */
    public static final Color CHIP_VERARB_FG     = new Color(0x0D, 0x45, 0x80);
    public static final Color CHIP_VERARB_BORDER = new Color(0xA8, 0xC8, 0xEF);
    public static final Color CHIP_VERARB_ICON   = new Color(0x18, 0x5F, 0xA5);

    // Farben-Mapping Verarbeitung (grün)
    public static final Color CHIP_HALT_BG     = new Color(0xE8, 0xF5, 0xDC);
    public static final Color CHIP_HALT_FG     = new Color(0x2D, 0x5A, 0x0E);
    public static final Color CHIP_HALT_BORDER = new Color(0x8D, 0xC9, 0x6A);
    public static final Color CHIP_HALT_ICON   = new Color(0x3B, 0x80, 0x11);

    /** Horizontaler Innenabstand (Padding) der Pille. */
    private static final int PAD_H   = 11;
    /** Vertikaler Innenabstand (Padding) der Pille. */
    private static final int PAD_V   = 4;

    /** Icon-Größe in Pixeln (Breite und Höhe). */
    private static final int ICON_SIZE = 13;

    /** Abstand zwischen Icon und Text in Pixeln. */
    private static final int ICON_GAP = 6;

    private final String    text;
    private final ImageIcon icon;
    private final Color     bg;
    private final Color     fg;
    private final Color     border;
    private final Color     iconColor;

    private ProduktAttributChip(String text,
                                String iconPath,
                                Color bg,
                                Color fg,
                                Color border,
                                Color iconColor) {

        this.text      = text;
        this.bg        = bg;
        this.fg        = fg;
        this.border    = border;
        this.iconColor = iconColor;

        // A null or blank path gives a chip without an icon, and the layout then drops the icon
        // width and gap.
        this.icon     = (iconPath != null && !iconPath.isBlank())
                ? SvgLoader.loadSvgIcon(iconPath, ICON_SIZE, ICON_SIZE)
                : null;
        // Not opaque: only the pill is painted, so the corners show the parent's background.
        setOpaque(false);
        setFont(Config.getAppTextFont());
    }

    // --- Factory-Methoden für die drei Gruppen ---------------------------

    /** Produktart-Chip (bernstein). */
    public static ProduktAttributChip forProduktart(String text, String iconPath) {
        return create(text, iconPath, CHIP_ART_BG, CHIP_ART_FG, CHIP_ART_BORDER, CHIP_ART_ICON);
    }

    /** Filtration-Chip (blau). */
    public static ProduktAttributChip forFiltration(String text, String iconPath) {
        return create(text, iconPath, CHIP_VERARB_BG, CHIP_VERARB_FG, CHIP_VERARB_BORDER, CHIP_VERARB_ICON);
    }

    /** Verarbeitungs-Chip (grün). */
    public static ProduktAttributChip forVerarbeitung(String text, String iconPath) {
        return create(text, iconPath, CHIP_HALT_BG, CHIP_HALT_FG, CHIP_HALT_BORDER, CHIP_HALT_ICON);
    }

    public static ProduktAttributChip create(String text,
                                             String iconPath,
                                             Color bg,
                                             Color fg,
                                             Color border,
                                             Color iconColor) {

        // Returns null for null or blank text, so callers must check before adding the chip. The
        // text is trimmed so the width covers only visible characters.
        if (text == null || text.isBlank()) return null;

        return new ProduktAttributChip(text.trim(),
                iconPath,
                bg, fg, border, iconColor);
    }

    // -------------------------------------------------------------------------
    // Icon-Map-Helfer
    // -------------------------------------------------------------------------

    /**
     * Baut eine Icon-Map aus einer Liste von Zeilen.
     * Jede Zeile enthält den Schlüssel {@code "bezeichnung"} mit dem
     * String und optional {@code "iconPfad"} mit einem Pfad. Zeilen ohne
     * String-Bezeichnung oder ohne nicht-leeren Icon-Pfad werden übersprungen.
     */
    public static Map<String, String> buildIconMap(List<Map<String, Object>> rows) {
        Map<String, String> map = new HashMap<>();
        if (rows == null) return map;
        for (Map<String, Object> row : rows) {
            Object bez  = row.get("bezeichnung");
            Object icon = row.get("iconPfad");
            // Rows with a missing or non-String value are skipped. Paths are trimmed but names are
            // not. A later row with the same name overwrites an earlier one.
            if (bez instanceof String b && icon instanceof String i && !i.isBlank()) {
                map.put(b, i.trim());
            }
        }
        return map;
    }

    /**
     * Löst den Icon-Pfad einer Produktart über den {@link ContainerIconCatalog} auf.
     */
    public static String resolveProduktartIcon(Map<String, String> icons, String bezeichnung) {
        // A missing map, name or entry passes null to the catalog.
        String stored = (icons != null && bezeichnung != null) ? icons.get(bezeichnung) : null;
        return ContainerIconCatalog.resolveProduktartIcon(stored);
    }

    /** Löst den Icon-Pfad einer Filtration über den {@link ContainerIconCatalog} auf. */
    public static String resolveFiltrationIcon(Map<String, String> icons, String bezeichnung) {
        String stored = (icons != null && bezeichnung != null) ? icons.get(bezeichnung) : null;
        return ContainerIconCatalog.resolveFiltrationIcon(stored);
    }

    /** Löst den Icon-Pfad einer Verarbeitung über den {@link ContainerIconCatalog} auf. */
    public static String resolveVerarbeitungIcon(Map<String, String> icons, String bezeichnung) {
        String stored = (icons != null && bezeichnung != null) ? icons.get(bezeichnung) : null;
        return ContainerIconCatalog.resolveVerarbeitungIcon(stored);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // This draws on a copy, so the hint, font and colours do not leak into the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setFont(getFont());

        FontMetrics fm = g2.getFontMetrics();
        int textW = fm.stringWidth(text);
        int iconPart = (icon != null) ? ICON_SIZE + ICON_GAP : 0;
        // Must match getPreferredSize or the pill is clipped. Example with an icon and 50 px of
        // text: 11 + 19 + 50 + 11 - 3 = 88.
        int bw = PAD_H + iconPart + textW + PAD_H - 3; // Breite um 3 px knapper als volles Padding
        // Height covers at least the icon. Example: a 15 px font height gives max(23, 21) = 23.
        int bh = Math.max(fm.getHeight() + PAD_V * 2, ICON_SIZE + PAD_V * 2);
        // An arc equal to the height makes both ends semicircles.
        int arc = bh; // vollständig ausgerundete Pille

        g2.setColor(bg);
        g2.fillRoundRect(0, 0, bw, bh, arc, arc);

        g2.setColor(border);
        // drawRoundRect extends one pixel right and down, so the size is reduced by 1 to stay
        // inside the component.
        g2.drawRoundRect(0, 0, bw - 1, bh - 1, arc, arc);

        // Content starts at x = 9. With the 88 px example this leaves 88 - 9 - 19 - 50 = 10 px on
        // the right.
        int contentX = PAD_H - 2; // linker Innenabstand um 2 px reduziert
        if (icon != null) {
            // This centres the icon vertically: (23 - 13) / 2 = 5.
            int iy = (bh - ICON_SIZE) / 2;
            paintTintedIcon(g2, icon, contentX, iy, ICON_SIZE, iconColor);
            contentX += ICON_SIZE + ICON_GAP;
        }

        g2.setColor(fg);
        // This centres the font's full line height in the pill, then moves down by the ascent to
        // reach the baseline.
        int baseline = (bh - fm.getHeight()) / 2 + fm.getAscent();
        g2.drawString(text, contentX, baseline);

        g2.dispose();
    }

    @Override
    public Dimension getPreferredSize() {
        // Uses the same font as paintComponent, so both width calculations agree.
        FontMetrics fm = getFontMetrics(getFont());
        int textW = fm.stringWidth(text);
        int iconPart = (icon != null) ? ICON_SIZE + ICON_GAP : 0;
        int bw = PAD_H + iconPart + textW + PAD_H -3; // gleiche Breite wie in paintComponent
        int bh = Math.max(fm.getHeight() + PAD_V * 2, ICON_SIZE + PAD_V * 2);
        return new Dimension(bw, bh);
    }

    /**
     * Zeichnet ein Icon einfarbig in der angegebenen Farbe neu.
     * Die Alpha-Werte des Icons bleiben erhalten, nur die Farbanteile
     * werden durch die Tönungsfarbe ersetzt.
     */
    private static void paintTintedIcon(Graphics2D g2, ImageIcon icon, int x, int y, int size, Color tint) {
        if (icon == null || tint == null || size <= 0) return;

        Image img = icon.getImage();
        // Without an image, the icon is painted untinted.
        if (img == null) {
            icon.paintIcon(null, g2, x, y);
            return;
        }

        // ARGB keeps transparency. The source is scaled to size × size whatever its aspect ratio.
        BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = bi.createGraphics();
        try {
            ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            ig.drawImage(img, 0, 0, size, size, null);
        } finally {
            ig.dispose();
        }

        int tr = tint.getRed(), tg = tint.getGreen(), tb = tint.getBlue();
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                int p = bi.getRGB(px, py);
                int a = (p >>> 24) & 0xFF;
                // Fully transparent pixels stay transparent. Partial alpha is kept, so antialiased
                // edges survive.
                if (a == 0) continue;
                // The tint's own alpha is ignored; only its RGB replaces the pixel colour.
                bi.setRGB(px, py, (a << 24) | (tr << 16) | (tg << 8) | tb);
            }
        }
        g2.drawImage(bi, x, y, null);
    }
}
