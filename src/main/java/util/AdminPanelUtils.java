package util;

import com.formdev.flatlaf.ui.FlatButtonBorder;

import core.Config;

import gui.UIConstants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

/**
 * Gemeinsame Hilfsmethoden für die AdminPanels.
 *
 * <p><b>Thread-Safety:</b> Nur auf dem EDT verwenden. Statische Helfer mutieren (wieder-)verwendete AWT-Widgets.
 */
public final class AdminPanelUtils {
    
    /**
     * Both colours are also turned into hex strings for FlatLaf style strings, so changing them
     * here changes Swing borders and FlatLaf styles alike: 240 gives "#f0f0f0" and 200 gives
     * "#c8c8c8".
     */
    private static final Color CONFIG_FOOTER_BUTTON_BG = new Color(240, 240, 240);
    private static final Color CONFIG_FOOTER_BUTTON_BORDER = new Color(200, 200, 200);
    /** Dezenter Fokus-Rand für die modalen Auth-Dialoge (statt blauem FlatLaf-Fokus). */
    private static final Color AUTH_FIELD_FOCUS_OUTLINE = new Color(144, 144, 144);

    private AdminPanelUtils() {
        // Utility class: Prevent instantiation
    }
    
    /**
     * Produces the lowercase "#rrggbb" form that FlatLaf style strings expect, and drops alpha.
     * For example, Color(144, 144, 144) becomes "#909090".
     */
    private static String toRgbHex(Color c) {
        return String.format("#%02x%02x%02x",
            c.getRed() & 0xFF, c.getGreen() & 0xFF, c.getBlue() & 0xFF);
    }
    
    /**
     * Neutrales Umrandungs-Styling für das Passwortfeld in den Auth-Modals: grauer Rand im
     * unfokussierten und fokussierten Zustand, damit kein blau hervorgehobenes Eingabefeld entsteht.
     */
    public static void styleNeutralAuthModalPasswordField(JPasswordField field) {
        // A null field is a no-op, so callers can pass optional fields without checking.
        if (field == null) {
            return;
        }
        String border = toRgbHex(CONFIG_FOOTER_BUTTON_BORDER);
        String focus = toRgbHex(AUTH_FIELD_FOCUS_OUTLINE);
        // The focused and unfocused border colours are identical, so gaining focus does not
        // recolour the border; only the focus ring uses the darker outline colour.
        UIUtils.applyFlatLafComponentStyle(field,
            "focusColor: " + focus + "; focusedBorderColor: " + border + "; borderColor: " + border);
    }

    /**
     * Erstellt einen Button für die modalen Auth-Dialoge.
     * Gestaltung ähnlich wie {@link #createConfigFooterButton(String, ActionListener)}: helle Neutral-Flächen,
     * keine blaue Dialog-Default-Füllung.
     *
     * @param isDialogDefault {@code true} für JRootPane-Default (Enter): explizite {@code default.*}-Werte halten den Button neutral.
     */
    public static JButton createNeutralAuthModalButton(String text, ActionListener listener, boolean isDialogDefault) {
        // The line border and padding set here are what give the neutral look; roundRect and the
        // style string below only change FlatLaf painting on top of that.
        JButton button = new JButton(text);
        button.setFont(core.Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setBackground(CONFIG_FOOTER_BUTTON_BG);
        button.setForeground(core.Config.getAppTextColor());
        button.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(CONFIG_FOOTER_BUTTON_BORDER, 1),
            BorderFactory.createEmptyBorder(5, 15, 5, 15)
        ));
        button.setFocusPainted(false);
        button.putClientProperty("JButton.buttonType", "roundRect");

        String bg = toRgbHex(CONFIG_FOOTER_BUTTON_BG);
        String fg = toRgbHex(core.Config.getAppTextColor());
        String hoverBg = "#e8e8e8";
        String pressedBg = "#dedede";

        // A focus width of 0 removes the focus ring entirely; together with setFocusPainted(false)
        // this leaves no visible focus outline.
        button.putClientProperty("JComponent.focusWidth", 0);

        // FlatLaf.style is a semicolon-separated "key: value" list. Without the default branch the
        // result is "hoverBackground: #e8e8e8; pressedBackground: #dedede".
        StringBuilder style = new StringBuilder(256);
        style.append("hoverBackground: ").append(hoverBg);
        style.append("; pressedBackground: ").append(pressedBg);
        // A button made the root pane default is painted with the theme's default.* colours, so
        // every default state has to be overridden with the same neutral values.
        if (isDialogDefault) {
            /* Explizite default.*-Werte zwingen auch den Default-Button-Zustand als neutral, ohne blaue Auswahl. */
            style.append("; default.background: ").append(bg);
            style.append("; default.foreground: ").append(fg);
            style.append("; default.hoverBackground: ").append(hoverBg);
            style.append("; default.pressedBackground: ").append(pressedBg);
            style.append("; default.focusedBackground: ").append(bg);
            style.append("; default.boldText: false");
        }
        button.putClientProperty("FlatLaf.style", style.toString());

        // A null listener gives a button with no action, for example when the caller attaches
        // listeners later.
        if (listener != null) {
            button.addActionListener(listener);
        }
        return button;
    }

    /**
     * Erstellt Footer-Button für Admin Panels.
     * 
     * <p>Konsistentes Styling für alle Admin-Panels.
     * Standard-Größe: {@link UIConstants#FOOTER_BUTTON_SIZE_ADMIN}.
     * 
     * <p>Verwendet eine hellgraue Button-Farbe und den App-Base-Font.
     * 
     * @param text Button-Text
     * @param listener ActionListener für Button-Click (kann null sein)
     * @return Konfigurierter JButton mit konsistentem Admin-Panel-Styling
     */
    public static JButton createConfigFooterButton(String text, ActionListener listener) {
        // Preferred, minimum and maximum are all set to this one size, so layouts neither stretch
        // nor shrink footer buttons and they stay the same width in every panel.
        Dimension d = UIConstants.FOOTER_BUTTON_SIZE_ADMIN;
        
        JButton button = new JButton(text);
        button.setFont(core.Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        button.setPreferredSize(d);
        button.setMinimumSize(d);
        button.setMaximumSize(d);
        button.setHorizontalAlignment(SwingConstants.CENTER);
        
        // Helle Button-Farbe konfigurieren (für modernere Darstellung)
        button.setBackground(CONFIG_FOOTER_BUTTON_BG);
        button.setForeground(core.Config.getAppTextColor());
        // Opaque is off but content-area fill is on, so the look and feel paints the light
        // background inside the button shape and the corners outside it stay transparent.
        button.setOpaque(false);
        button.setContentAreaFilled(true); // Background-Farbe wird verwendet
        button.setBorderPainted(true);
        
        // Padding für bessere Klickbereiche
        button.setMargin(new Insets(5, 15, 5, 15));
        button.setFocusPainted(false);
        
        // FlatLaf: Theme-aware Border
        button.setBorder(new FlatButtonBorder());
        
        if (listener != null) {
            button.addActionListener(listener);
        }
        
        // The icon is chosen from the same text passed to the constructor; changing a label can
        // remove its icon.
        applyConfigFooterButtonIcon(button, text);
        return button;
    }

    /**
     * Erkennt Footer-Buttons anhand des Beschriftungstextes: Diskette für Speichern, Pfeil für Zurück.
     * Reihenfolge: zuerst {@link UIUtils#applySaveIcon} bei "Speichern" bzw. Endung "speichern",
     * sonst {@link UIUtils#applyBackIcon} bei exakt "Zurück".
     */
    private static void applyConfigFooterButtonIcon(JButton button, String text) {
        // The text is trimmed first. "Speichern" matches in any case, and so does any label ending
        // in "speichern", such as "Einstellungen speichern". "Zurück" must match exactly, case
        // included, so "zurück" gets no icon.
        if (button == null || text == null) {
            return;
        }
        String normalized = text.trim();
        if ("Speichern".equalsIgnoreCase(normalized)
            || normalized.toLowerCase(Locale.ROOT).endsWith("speichern")) {
            UIUtils.applySaveIcon(button);
        } else if ("Zurück".equals(normalized)) {
            UIUtils.applyBackIcon(button);
        }
    }
    
    /**
     * Erstellt Footer-Panel für Admin Panels.
     * 
     * <p>Konsistentes Footer-Layout für alle Admin-Panels. Verwendet {@link FlowLayout#RIGHT RIGHT}
     * Alignment mit 20px horizontalen Gaps und 10px vertikalen Gaps.
     * 
     * @param buttons Buttons, die im Footer angezeigt werden sollen
     * @return Konfiguriertes JPanel mit Footer-Styling
     */
    public static JPanel createFooter(JButton... buttons) {
        // Buttons are right-aligned with 20 px between them and 10 px above and below.
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        // Only the height of 60 is meant here; the width of 0 leaves it to the parent layout to
        // set the width.
        footer.setPreferredSize(new Dimension(0, 60));
        footer.setBackground(core.Config.getAppFooterBgColor());
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        
        // Buttons are added in argument order, which is also their left-to-right order. With no
        // arguments the footer is empty.
        for (JButton btn : buttons) {
            footer.add(btn);
        }
        
        return footer;
    }
}
