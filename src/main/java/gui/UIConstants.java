package gui;

import core.Config;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

/**
 * UI-Konstanten für Cidaris.
 * 
 * Diese Klasse enthält Konstanten für die Benutzeroberfläche,
 * um magische Zahlen zu vermeiden und die Konsistenz zu gewährleisten.
 */
public class UIConstants {

    /**
     * Taken from DesignTokens once, when the class is initialized.
     */
    public static final Color PRIMARY_COLOR = DesignTokens.COLOR_SELECTION;
    public static final Color BACKGROUND_COLOR = DesignTokens.BG_PAGE_ADMIN;

    public static final Color TEXT_COLOR = DesignTokens.TEXT_PRIMARY;
    
    // =============================================
    // SCHRIFTARTEN UND TYPOGRAPHIE
    // =============================================
    
    // Schriftgrößen und Stile (Schriftart aus Config)
    public static final Font HEADING_FONT = Config.getAppFont().deriveFont(Font.BOLD, 16f);
    /**
     * These fonts are derived once from Config.getAppFont() when the class loads. A later change
     * of the app font does not reach them, unlike getDefaultFont() and the other getters, which
     * derive a new font on each call.
     */
    public static final Font NORMAL_FONT = Config.getAppFont().deriveFont(Font.PLAIN, 12f);
    public static final Font SMALL_FONT = Config.getAppFont().deriveFont(Font.PLAIN, 10f);
    
    // =============================================
    // ABSTÄNDE UND LAYOUT
    // =============================================
    
    // Abstände
    public static final int PADDING = 10;        // Standard Padding
    public static final int MARGIN = 5;          // Standard Margin
    public static final int SPACING = 5;         // Standard Spacing
    public static final int BORDER_RADIUS = 5;   // Abgerundete Ecken
    
    // Mindestgrößen
    public static final int MIN_WINDOW_WIDTH = 800;
    public static final int MIN_WINDOW_HEIGHT = 600;
    /** Standardfenstergröße. */
    public static final int DEFAULT_WINDOW_WIDTH = 1000;
    public static final int DEFAULT_WINDOW_HEIGHT = 600;
    
    // Fenstergrößen für kleine Fenster
    public static final int SMALL_WINDOW_WIDTH = 600;
    public static final int SMALL_WINDOW_HEIGHT = 400;
    public static final int DIALOG_WIDTH = 400;
    public static final int DIALOG_HEIGHT = 300;
    
    // =============================================
    // KOMPONENTEN-GRÖSSEN
    // =============================================
    
    public static final Dimension BUTTON_SIZE_SMALL = new Dimension(100, 30);
    public static final Dimension BUTTON_SIZE_MEDIUM = new Dimension(200, 60);
    public static final Dimension BUTTON_SIZE_LARGE = new Dimension(300, 60);
    public static final Dimension BUTTON_SIZE_XLARGE = new Dimension(400, 60);
    public static final Dimension CLIENT_BUTTON_PRIMARY = new Dimension(500, 80);
    public static final Dimension CLIENT_BUTTON_SECONDARY = new Dimension(300, 70);
    public static final Dimension CLIENT_BUTTON_DIALOG = new Dimension(180, 50);
    public static final Dimension CLIENT_BUTTON_INLINE = new Dimension(260, 40);

    /** Client: maximale Breite der Outline-Buttons der Fußzeile. */
    public static final int CLIENT_FOOTER_OUTLINE_MAX_WIDTH_PX = 320;

    /** Begrüßungsleiste: Aktionsbutton. */
    public static final int BEGRUESSUNG_ACTION_BUTTON_HEIGHT = 64;
    public static final int BEGRUESSUNG_ACTION_BUTTON_WIDTH_PX = 400;
    /**
     * A float, because Font.deriveFont takes the size as a float.
     */
    public static final float BEGRUESSUNG_ACTION_BUTTON_FONT_SIZE_PT = 24f;

    /** Client-Moduswahl (Kundenwahl): gleiche Buttonlänge für „Neuer Kunde“ und „Bestehender Kunde“. */
    public static final int KUNDENWAHL_BUTTON_HEIGHT_PX = 64;

    public static final int KUNDENWAHL_NEUER_WIDTH_PX = 400;

    /**
     * Kept equal to KUNDENWAHL_NEUER_WIDTH_PX so both buttons have the same length. Change both
     * together.
     */
    public static final int KUNDENWAHL_BESTEHEND_WIDTH_PX = 400;

    /** Gemeinsame Höhe gerundeter Fußzeilen-Buttons (Admin + Client). */
    public static final int CLIENT_FOOTER_BUTTON_HEIGHT = 48;

    /** Randbetonung der Fußzeile im Matteblau. */
    public static final int CLIENT_FOOTER_BAR_MATTE_TOP_PX = 2;

    /** Vertikaler Abstand der innen liegenden Matteblau-Kante (ohne Füllung). */
    public static final int CLIENT_FOOTER_BAR_INSET_V_PX = 6;

    /** Horizontaler Abstand der Matteblau-Kante von links/rechts. */
    public static final int CLIENT_FOOTER_BAR_INSET_H_PX = 12;
    /** Sichtbare Mindesthöhe für Admin-/Client-Fußzeilenleisten. */
    public static final int CLIENT_FOOTER_BAR_HEIGHT_PX = 62;

    /** Mindestgröße für große bunte Primärbuttons der Fußzeile (Breite ≥ Höhe). */
    public static final Dimension CLIENT_FOOTER_PRIMARY_MIN =
            new Dimension(180, CLIENT_FOOTER_BUTTON_HEIGHT);
    
    public static final int HEADER_HEIGHT = 100;
    public static final int ROW_HEIGHT = 100;
    public static final int COMBOBOX_WIDTH = 160;
    public static final int STATUS_LABEL_WIDTH = 100;
    
    // =============================================
    // SCHRIFTGRÖSSEN
    // =============================================
    
    // Schriftgrößen
    public static final int FONT_SIZE_SMALL = 12;
    /**
     * getDefaultFont() uses 14 pt, while NORMAL_FONT is 12 pt. "Normal" therefore means two
     * different sizes in this class.
     */
    public static final int FONT_SIZE_NORMAL = 14;
    public static final int FONT_SIZE_LARGE = 16;
    public static final int FONT_SIZE_XLARGE = 18;
    
    // =============================================
    // TIMEOUTS UND ZEITEN
    // =============================================
    
    // Timeouts und Zeiten
    public static final int TIMEOUT_INACTIVITY = 60000;  // 1 Minute in Millisekunden
    /**
     * Empfehlung für den Admin-Sitzungs-Audit, in ms.
     * Anwendungslogik ({@link #TIMEOUT_INACTIVITY}) bleibt davon unabhängig.
     */
    public static final int TIMEOUT_SESSION_AUDIT_RECOMMENDED_MS = 1_800_000; // 30 Minuten
    /**
     * Values are in milliseconds. For example, 1_800_000 = 30 × 60 × 1000 and 60000 = 60 × 1000.
     */
    public static final int TIMEOUT_WARNING = 10000;     // 10 Sekunden in Millisekunden
    public static final int TIMEOUT_SHUTDOWN = 60000;    // 1 Minute in Millisekunden
    public static final int TIMEOUT_SPLASH = 1000;       // 1 Sekunde in Millisekunden
    
    // =============================================
    // PROZENTBERECHNUNGEN
    // =============================================
    
    // Prozentberechnungen
    public static final int PERCENT_MAX = 100;
    /**
     * This is a marker, not a percentage. It must stay outside 0..PERCENT_MAX so it cannot be
     * mistaken for a real share.
     */
    public static final int PERCENT_REST = -1;  // Für "restlicher Platz"
    
    // =============================================
    // CHART-KONSTANTEN
    // =============================================
    
    // Chart-Größen
    public static final int CHART_WIDTH = 900;
    public static final int CHART_HEIGHT = 600;
    
    // =============================================
    // TABELLEN-KONSTANTEN
    // =============================================
    
    public static final int TABLE_ROW_HEIGHT = 60;
    public static final int TABLE_ROW_HEIGHT_COMPACT = 35;
    public static final int TABLE_ROW_HEIGHT_SEARCH = 40;    // Höhe für Suchfelder
    public static final int TABLE_COLUMN_WIDTH_PLZ = 100;

    /**
     * Dimension is mutable. This and the other shared Dimension constants are single instances, so
     * a change through one reference is seen everywhere they are used.
     */
    public static final Dimension INPUT_FIELD_SIZE = new Dimension(60, 25);
    // Gemeinsame Textfeld-Größe für Begrüßungsfenster-Inputfelder
    public static final int STYLED_TEXT_FIELD_COLUMN_WIDTH = 10;
    public static final int STYLED_TEXT_FIELD_EXTRA_WIDTH = 20;
    public static final int STYLED_TEXT_FIELD_HEIGHT = 36;

    /** Admin-Footer: Breite linker Navigationsbuttons (Home/Exit), unabhängig von Text-Umbrüchen. */
    public static final int WORKFLOW_BAR_EDGE_BUTTON_WIDTH_PX = 210;

    /** Workflow-Navigation (rückwärts/vorwärts): Icon-Anzeigegröße. */
    public static final int WORKFLOW_NAV_ICON_PX = 22;
    /** Admin-Footer ← / →; kleiner als {@link #WORKFLOW_NAV_ICON_PX}. */
    public static final int ADMIN_FOOTER_NAV_ICON_PX = 18;

    /** Icon-Größe für Bearbeiten-Icons, etwas kleiner als {@link #WORKFLOW_NAV_ICON_PX}. */
    public static final int CLIENT_FILE_EDIT_ICON_PX = 20;
    
    // Button-Größen (vereinheitlicht)
    public static final Dimension FOOTER_BUTTON_SIZE_ADMIN = new Dimension(220, 35);
    public static final Dimension FOOTER_BUTTON_SIZE_CLIENT = new Dimension(160, 48);
    
    // Schriftgrößen für Buttons (vereinheitlicht)
    public static final int FOOTER_BUTTON_FONT_SIZE = FONT_SIZE_NORMAL;
    /**
     * FOOTER_BUTTON_FONT_SIZE above is an alias for FONT_SIZE_NORMAL (14), so changing that size
     * also changes the footer buttons.
     */
    public static final Color LIGHT_GRAY_BG = new Color(240, 240, 240);
    public static final Color BORDER_GRAY = new Color(200, 200, 200);
    public static final Color BORDER_GRAY_FALLBACK = new Color(180, 180, 180);
    public static final Color EXIT_BUTTON_RED = DesignTokens.COLOR_ERROR;
    public static final Color GRID_LINE_COLOR = new Color(220, 220, 220);
    
    // =============================================
    // WEITERE KONSTANTEN
    // =============================================
    
    // Weitere Konstanten
    public static final int PADDING_SMALL = 5;
    public static final int PADDING_LARGE = 20;
    public static final int PADDING_XLARGE = 25;
    
    public static final int DELAY_SHORT = 50;   // Kurze Verzögerung in ms
    public static final int DELAY_MEDIUM = 100; // Mittlere Verzögerung in ms
    /**
     * Values are in milliseconds. DELAY_DB_LOCK_RELEASE below is 2000 ms, which is 2 s.
     */
    public static final int DELAY_LONG = 500;   // Lange Verzögerung in ms
    
    /** Wartezeit in ms für die Freigabe der DB-Sperre. */
    public static final int DELAY_DB_LOCK_RELEASE = 2000;
    
    // Navigation Panel Breite
    public static final int NAV_PANEL_WIDTH = 250;
    
    public static final String ERROR_TITLE_DEFAULT = "Fehler";
    public static final String ERROR_TITLE_DATABASE = "Datenbankfehler";
    public static final String ERROR_TITLE_UNEXPECTED = "Unerwarteter Fehler";

    public static final String PRODUKTION_LOCK_INFO_TITLE = "Geschützte Produktion";
    public static final String PRODUKTION_LOCK_INFO_MESSAGE =
            "Dieser Auftrag ist schreibgeschützt: Die Produktion ist abgeschlossen bzw. verrechnet. Bearbeiten und Löschen sind nicht mehr möglich.";

    // Häufig verwendete Label-Texte
    public static final String LABEL_LOADING = "Lade...";
    public static final String LABEL_SEARCH = "Suchen";
    public static final String LABEL_CANCEL = "Abbrechen";
    public static final String LABEL_SAVE = "Speichern";
    public static final String LABEL_DELETE = "Löschen";
    public static final String LABEL_EDIT = "Bearbeiten";
    public static final String LABEL_BACK = "Zurück";
    public static final String LABEL_BACK_ARROW = "← Zurück";
    public static final String LABEL_NEXT_ARROW = "Weiter →";
    /** Button-Text: Kunde speichern und weiter. */
    public static final String LABEL_KUNDE_SPEICHERN_NEXT = "Kunde speichern →";
    /** Admin-/Client-Workflow-Leiste (links „Zurück“, rechts „Weiter“): Flat-SVG aus dem Jar. */
    public static final String SVG_WORKFLOW_ANGLE_DOUBLE_LEFT = "/rsc/Icon/svg/angle-double-left.svg";
    /**
     * These paths start at the classpath root, so the icons must be packaged under /rsc/Icon/svg.
     */
    public static final String SVG_WORKFLOW_ANGLE_DOUBLE_RIGHT = "/rsc/Icon/svg/angle-double-right.svg";
    /** Icon: geöffnete Box. */
    public static final String SVG_BOX_OPEN_FULL = "/rsc/Icon/svg/box-open-full.svg";
    /** Icon: Leuchtturm für geführte Hilfe. */
    public static final String SVG_GUIDED_HELP_LIGHTHOUSE = "/rsc/Icon/svg/lighthouse.svg";
    /** Icon: Vertrag. */
    public static final String SVG_CONTRACT = "/rsc/Icon/svg/contract.svg";
    /** Admin-Fußzeile: Startmenü. */
    public static final String SVG_ADMIN_FOOTER_HOME = "/rsc/Icon/svg/house-chimney.svg";
    /** Admin-Fußzeile: Beenden. */
    public static final String SVG_ADMIN_FOOTER_EXIT = "/rsc/Icon/svg/exit.svg";
    public static final String LABEL_CLOSE = "Schliessen";
    public static final String LABEL_EXIT = "Programm beenden";
    public static final String LABEL_EXPORT = "Exportieren";
    public static final String LABEL_IMPORT = "Importieren";
    public static final String LABEL_KUNDEN_NR = "KundenNr";
    
    /**
     * Gibt die Standard-Schriftart mit einheitlicher Größe zurück.
     */
    public static Font getDefaultFont() {
        // Creates a new Font from the current app font on every call.
        return Config.getAppFont().deriveFont(Font.PLAIN, (float) FONT_SIZE_NORMAL);
    }
    
    /**
     * Gibt die fette Schriftart mit einheitlicher Größe zurück.
     */
    public static Font getBoldFont() {
        return Config.getAppFont().deriveFont(Font.BOLD, (float) FONT_SIZE_NORMAL);
    }
    
    /**
     * Gibt eine größere Standard-Schriftart zurück.
     */
    public static Font getLargeFont() {
        return Config.getAppFont().deriveFont(Font.PLAIN, (float) FONT_SIZE_LARGE);
    }
    
    /**
     * Gibt eine größere fette Schriftart zurück.
     */
    public static Font getLargeBoldFont() {
        return Config.getAppFont().deriveFont(Font.BOLD, (float) FONT_SIZE_LARGE);
    }

    /**
     * Escaped einen String für sichere Verwendung in HTML-Tags.
     * Verhindert HTML-Injection bei der Verwendung in Tooltips und anderen HTML-Elementen.
     *
     * @param text Der zu escapende Text
     * @return Der escapte Text oder leerer String wenn null
     */
    public static String escapeHtml(String text) {
        // Null gives an empty string, never null.
        if (text == null) {
            return "";
        }
        // The ampersand must be replaced first. Otherwise the ampersands added by later
        // replacements would be escaped again: "<" would become "&lt;" and then "&amp;lt;".
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&#39;");
    }

    /**
     * Entfernt alle HTML-Tags aus einem String.
     *
     * @param text Der zu bereinigende Text
     * @return Text ohne HTML-Tags
     */
    public static String stripHtml(String text) {
        if (text == null) {
            return "";
        }
        // Removes everything from a '<' to the next '>'. For example, "a<b>c" becomes "ac", and "x
        // < y > z" becomes "x  z". An unclosed '<' stays, and entities such as "&amp;" are not
        // decoded.
        return text.replaceAll("<[^>]*>", "");
    }
}
