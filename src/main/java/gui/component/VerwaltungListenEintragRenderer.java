/*
 * Renders each row of a Swing list of VerwaltungListenEintrag values as one reused panel.
 * getListCellRendererComponent copies the entry's bold title, plain detail text, status text,
 * extra badge text and colors into instance fields. paintComponent then draws from those fields
 * alone: the title on the left, and on the right the status badge with the extra badge to its
 * left. paintPill draws each rounded badge and returns its left x, so the next badge is placed
 * further left.
 */
package gui.component;

import core.Config;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Locale;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Zeichnet Listeneinträge der Verwaltung mit fettem Titel, normalem Detailtext und farbigen Status-Badges rechts.
 * <p>
 * Die Zeile wird in {@link #paintComponent(Graphics)} komplett selbst gezeichnet.
 * </p>
 */
public final class VerwaltungListenEintragRenderer extends javax.swing.JPanel
        implements ListCellRenderer<VerwaltungListenEintrag> {

    // Status-Badge-Bereich (Pillen rechts)

    private static final int PAD_H = 10;
    /**
     * Vertical padding added above and below the text inside a badge; PAD_H is the horizontal
     * padding on each side.
     */
    private static final int PAD_V = 3;
    /**
     * Arc width and height of the badge's rounded corners.
     */
    private static final int BADGE_ARC = 14;

    /** Randabstand links/rechts */
    private static final int CELL_PAD_LEFT = 8;
    /**
     * Right inset where the rightmost badge or status text ends; CELL_PAD_LEFT is where the title
     * starts.
     */
    private static final int CELL_PAD_RIGHT = 8;

    /** Referenz für die minimale Innenbreite der Badges. */
    private static final String BADGE_MIN_WIDTH_REFERENCE = "Nein";

    // Badge-Farben
    private static final Color AB_BG = new Color(212, 237, 218);
    /**
     * The green pair is used for SUCCESS status, the blue INFO pair for the extra badge, and the
     * grey NEUTRAL pair for everything else.
     */
    private static final Color AB_FG = new Color(30, 107, 46);
    private static final Color INFO_BG = new Color(206, 229, 248);
    private static final Color INFO_FG = new Color(13, 71, 122);
    private static final Color NEUTRAL_BG = new Color(236, 236, 236);
    private static final Color NEUTRAL_FG = new Color(51, 51, 51);

    /**
     * Per-row state: written by getListCellRendererComponent and read by the next paintComponent,
     * because the same panel instance paints every row.
     */
    private String titleBold = "";
    private String titlePlain = "";
    private String badgeText = "";
    private String zusatzBadgeText = "";
    private Color pillBg = NEUTRAL_BG;
    private Color pillFg = NEUTRAL_FG;
    private Color zusatzPillBg = NEUTRAL_BG;
    private Color zusatzPillFg = NEUTRAL_FG;
    private boolean drawBadge;
    private boolean drawZusatzBadge;
    private boolean systemMessage;

    /**
     * Erstellt einen neuen Renderer für Listeneinträge.
     */
    public VerwaltungListenEintragRenderer() {
        // The panel is opaque because paintComponent fills the full background itself.
        setOpaque(true);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends VerwaltungListenEintrag> list, VerwaltungListenEintrag value,
            int index, boolean isSelected, boolean cellHasFocus) {
        // A null entry is treated as an empty system message, so only the background is painted.
        if (value == null) {
            titleBold = "";
            titlePlain = "";
            badgeText = "";
            zusatzBadgeText = "";
            drawBadge = false;
            drawZusatzBadge = false;
            systemMessage = true;
        } else if (value.isSystemMessage()) {
            titleBold = "";
            titlePlain = value.getAnzeigeText();
            badgeText = "";
            zusatzBadgeText = "";
            drawBadge = false;
            drawZusatzBadge = false;
            systemMessage = true;
        } else {
            titleBold = value.getBezeichnung() != null ? value.getBezeichnung() : "";
            titlePlain = value.getDetailSuffix();
            badgeText = value.getStatusText() != null ? value.getStatusText().trim() : "";
            zusatzBadgeText = value.hasZusatzBadge() ? value.getZusatzBadgeText().trim() : "";
            // Selected rows get no pills; the status is drawn as plain text in the selection
            // colors instead, and paintComponent handles this case.
            drawBadge = !badgeText.isEmpty() && !isSelected;
            drawZusatzBadge = !zusatzBadgeText.isEmpty() && !isSelected;
            systemMessage = false;
            // resolvePillColors reads badgeText, so badgeText must be assigned before this call.
            resolvePillColors(value);
            resolveZusatzPillColors(value);
        }
        // If there is no list, the application font at 12 pt plain is used.
        Font base = list != null ? list.getFont() : Config.getAppFont().deriveFont(Font.PLAIN, 12f);
        setFont(base);
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }
        return this;
    }

    /**
     * Ermittelt die Farben für das Status-Badge (Hauptstatus) basierend auf dem Status-Semantic.
     * Das Status-Badge wird rechts angezeigt und ist farblich hinterlegt.
     * 
     * @param value Der Listeneintrag mit Status-Informationen
     */
    private void resolvePillColors(VerwaltungListenEintrag value) {
        // Farben basierend auf Status-Semantic setzen
        switch (value.getStatusSemantic()) {
            case SUCCESS:
                pillBg = AB_BG;
                pillFg = AB_FG;
                break;
            default:
                pillBg = NEUTRAL_BG;
                pillFg = NEUTRAL_FG;
                break;
        }
        
        // Deaktivierte/inaktive Einträge immer neutral darstellen
        // Überschreibt die oben gesetzten Farben
        String lower = badgeText.toLowerCase(Locale.GERMAN);
        // The text check runs after the semantic switch and overrides it. For example, status
        // "Deaktiviert" with SUCCESS semantics lowercases to "deaktiviert", contains "deaktiv",
        // and ends up grey. A German locale is used for the lowercase conversion.
        if (lower.contains("deaktiv") || lower.contains("inaktiv")) {
            pillBg = NEUTRAL_BG;
            pillFg = NEUTRAL_FG;
        }
    }

    /**
     * Ermittelt die Farben für das Zusatz-Badge basierend auf dem Zusatz-Status-Semantic.
     * Das Zusatz-Badge wird links vom Status-Badge angezeigt.
     * 
     * @param value Der Listeneintrag mit Zusatz-Badge-Informationen
     */
    private void resolveZusatzPillColors(VerwaltungListenEintrag value) {
        // Farben basierend auf Zusatz-Badge-Semantic setzen (getrennt vom Hauptstatus)
        switch (value.getZusatzBadgeSemantic()) {
            // Only INFO gets the blue badge; every other semantic value stays neutral.
            case INFO:
                zusatzPillBg = INFO_BG;
                zusatzPillFg = INFO_FG;
                break;
            default:
                zusatzPillBg = NEUTRAL_BG;
                zusatzPillFg = NEUTRAL_FG;
                break;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A copy of the Graphics is used so the antialiasing hint, font and color changes do not
        // affect the caller. The copy is disposed on both return paths.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();
        int h = getHeight();
        g2.setColor(getBackground());
        g2.fillRect(0, 0, w, h);

        Font plainFont = getFont();
        Font boldFont = plainFont.deriveFont(Font.BOLD);
        g2.setFont(plainFont);
        FontMetrics fmPlain = g2.getFontMetrics(plainFont);
        g2.setFont(boldFont);
        FontMetrics fmBold = g2.getFontMetrics(boldFont);
        // Centers the taller of the two font heights vertically. Example: with h=24, bold height
        // 16, plain height 15 and bold ascent 12, the baseline is (24-16)/2+12 = 16.
        int baseline = (h - Math.max(fmBold.getHeight(), fmPlain.getHeight())) / 2 + fmBold.getAscent();
        int x = CELL_PAD_LEFT;
        g2.setColor(getForeground());

        if (systemMessage) {
            g2.setFont(plainFont);
            g2.drawString(titlePlain, x, baseline);
            g2.dispose();
            return;
        }

        if (!titleBold.isEmpty()) {
            g2.setFont(boldFont);
            g2.drawString(titleBold, x, baseline);
            // The plain detail text starts right where the bold title ends; no gap is added here.
            x += fmBold.stringWidth(titleBold);
        }
        if (!titlePlain.isEmpty()) {
            g2.setFont(plainFont);
            g2.drawString(titlePlain, x, baseline);
        }

        // rightEdge moves leftward: first the status is placed, then the extra badge to its left.
        int rightEdge = w - CELL_PAD_RIGHT;
        if (drawBadge && !badgeText.isEmpty()) {
            int badgeLeft = paintPill(g2, plainFont, badgeText, pillBg, pillFg, rightEdge, h);
            // A BADGE_GAP of 4 px separates the status badge from the extra badge.
            rightEdge = badgeLeft - BADGE_GAP;
        } else if (!drawBadge && !badgeText.isEmpty()) {
            // This branch is reached only for selected rows, which have status text but no pill.
            // The text is right-aligned, with three leading spaces as a separator.
            g2.setFont(plainFont);
            String statusLine = "   " + badgeText;
            int sx = rightEdge - fmPlain.stringWidth(statusLine);
            g2.drawString(statusLine, sx, baseline);
            rightEdge = sx;
        }
        // The return value is ignored because nothing is drawn further left.
        if (drawZusatzBadge && !zusatzBadgeText.isEmpty()) {
            paintPill(g2, plainFont, zusatzBadgeText, zusatzPillBg, zusatzPillFg, rightEdge, h);
        } else if (!drawZusatzBadge && !zusatzBadgeText.isEmpty()) {
            g2.setFont(plainFont);
            String zusatzLine = "   " + zusatzBadgeText;
            int zx = rightEdge - fmPlain.stringWidth(zusatzLine);
            g2.drawString(zusatzLine, zx, baseline);
        }

        g2.dispose();
    }

    /**
     * Abstand zwischen Badges
     */
    private static final int BADGE_GAP = 4;

    /**
     * Zeichnet ein Pill-Badge rechtsbündig an {@code rightEdge} und liefert die linke X-Position zurück.
     */
    private static int paintPill(Graphics2D g2, Font plainFont, String text, Color bg, Color fg, int rightEdge, int h) {
        g2.setFont(plainFont);
        FontMetrics fm = g2.getFontMetrics(plainFont);
        int textW = fm.stringWidth(text);
        // Badges are at least as wide as the text "Nein", so short statuses still produce pills of
        // a similar width.
        int minTextW = fm.stringWidth(BADGE_MIN_WIDTH_REFERENCE);
        int textBlockInner = Math.max(textW, minTextW);
        // Badge height is the text height plus vertical padding, capped so at least 2 px stay free
        // above and below in the cell.
        int bh = Math.min(h - 4, fm.getHeight() + PAD_V * 2);
        // Example: text width 20 and reference width 26 give an inner width of 26, so bw = 2*10 +
        // 26 = 46 and pillX = rightEdge - 46.
        int bw = PAD_H * 2 + textBlockInner;
        int pillX = rightEdge - bw;
        int pillY = (h - bh) / 2;
        g2.setColor(bg);
        g2.fillRoundRect(pillX, pillY, bw, bh, BADGE_ARC, BADGE_ARC);
        g2.setColor(fg);
        int badgeBaseline = pillY + (bh - fm.getHeight()) / 2 + fm.getAscent();
        // The text is centered on its own width, not the padded minimum width. In the example
        // above, textX = pillX + (46-20)/2 = pillX + 13.
        int textX = pillX + (bw - textW) / 2;
        g2.drawString(text, textX, badgeBaseline);
        return pillX;
    }

}
