/*
 * Fixed colours for remark windows: blue tones for customer entries, green tones for producer
 * entries, and grey ID badges for line items.
 */
package gui;

import java.awt.Color;

/**
 * Farben für Bemerkungsfenster: Kunden (blau), Produzent (grün), ID-Badges.
 */
public final class RemarkSemanticColors {
    private RemarkSemanticColors() {}

    public static final Color KUNDE_BG = new Color(230, 241, 251);
    public static final Color KUNDE_ACCENT = new Color(24, 95, 165);

    public static final Color PRODUZENT_BG = new Color(234, 243, 222);
    public static final Color PRODUZENT_ACCENT = new Color(59, 109, 17);

    /**
     * The order badge and the primary button reuse the customer colours, so changing a KUNDE_
     * colour changes them too.
     */
    public static final Color ID_AUFTRAG_BG = KUNDE_BG;
    public static final Color ID_AUFTRAG_FG = KUNDE_ACCENT;
    public static final Color ID_POSTEN_BG = new Color(238, 238, 240);
    public static final Color ID_POSTEN_FG = new Color(74, 74, 80);

    public static final Color TITLE_DOT = new Color(60, 179, 74);
    public static final Color PRIMARY_BTN = KUNDE_ACCENT;
    public static final Color PRIMARY_BTN_HOVER = new Color(12, 68, 124);
}
