package gui;

import java.awt.Color;

// Design Tokens: Farben, Abstände, Radien und Schriftgrößen der Oberfläche.
public final class DesignTokens {
    private DesignTokens() {
        // Verhindert Instanz
    }

    /**
     * Client and Admin variants come in pairs. Pick the one that matches the active UI mode.
     */
    public static final Color BG_PAGE_CLIENT = new Color(0xF5F6FA); // bg-page (Client)
    public static final Color BG_PAGE_ADMIN  = new Color(0xF0F2F5); // bg-page (Admin)

    public static final Color BG_HEADER      = new Color(0x2D2D2D); // bg-header
    public static final Color BG_SURFACE     = Color.WHITE;         // bg-surface
    public static final Color BG_TABLE_ALT   = new Color(0xF8F9FB); // table-stripe
    public static final Color TEXT_PRIMARY   = new Color(0x1A1A1A); // text-primary
    public static final Color TEXT_SECONDARY = new Color(0x666666); // text-secondary
    public static final Color TEXT_DISABLED  = new Color(0xAAAAAA); // text-disabled

    public static final Color COLOR_SUCCESS  = new Color(0x4CAF50); // success (Grün)
    public static final Color COLOR_WARNING  = new Color(0xFF9800); // warning (Orange)
    public static final Color COLOR_ERROR    = new Color(0xEF5350); // error (Rot)
    public static final Color COLOR_SPECIAL_ACTION = new Color(0x42A5F5); // Sonderaktion (sanft blau)

    // Rahmen- und Auswahlfarben
    public static final Color COLOR_BORDER   = new Color(0xE0E0E0); // weich
    public static final Color COLOR_BORDER_STRONG = new Color(0xBDC1CA); // kalt mit leichtem Blau-Shift
    public static final Color COLOR_SELECTION = new Color(0x1565C0); // tiefes Blau für Auswahlzustände

    // Tabellenheader je UI-Modus (Kunde bleibt dunkel, Admin erhält hellen Kontrast)
    public static final Color TABLE_HEADER_BG_CLIENT = BG_HEADER;
    public static final Color TABLE_HEADER_FG_CLIENT = Color.WHITE;
    public static final Color TABLE_HEADER_BG_ADMIN  = new Color(0xD9D9D9);
    /**
     * Tied to TEXT_PRIMARY, so the admin header text follows the primary text color.
     */
    public static final Color TABLE_HEADER_FG_ADMIN  = TEXT_PRIMARY;

    /**
     * Spacing scale: client uses 8/16/24, admin uses 8/12/16. Only the first step is shared.
     */
    public static final int SPACE_1 = 8;  // Abstand 1 (Standard)
    public static final int SPACE_2_CLIENT = 16; // Client
    public static final int SPACE_2_ADMIN  = 12; // Admin
    public static final int SPACE_3_CLIENT = 24; // Client
    public static final int SPACE_3_ADMIN  = 16; // Admin

    /**
     * The client radii increase 8/12/16. The admin side defines only a medium radius.
     */
    public static final int RADIUS_MD_CLIENT = 8;
    public static final int RADIUS_LG_CLIENT = 12;
    public static final int RADIUS_XL_CLIENT = 16;
    public static final int RADIUS_MD_ADMIN  = 6;

    /**
     * The client base font is 4 points larger than the admin base font (18 vs 14).
     */
    public static final int FONT_BASE_CLIENT = 18;
    public static final int FONT_BASE_ADMIN  = 14;
}
