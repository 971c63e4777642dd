package gui;

/**
 * Theme-Kontext für die GUI-Initialisierung.
 * ADMIN: Look-and-Feel für den Admin-Bereich.
 * CLIENT: Look-and-Feel für den Client-Bereich.
 */
public enum UiThemeContext {
    CLIENT,
    /**
     * MainFrameProduction initializes its GUI with ADMIN, not CLIENT.
     */
    ADMIN
}
