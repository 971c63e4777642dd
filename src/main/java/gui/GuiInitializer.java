/*
 * Shows a modal Swing dialog that either signs in an existing user or, when UserManager reports
 * zero users, creates and signs in the first administrator. The mode is fixed once, in
 * initializeUI, and it decides which rows and buttons exist, whether the confirm field is created
 * and which button Enter triggers. Constructors must build the UI before wiring listeners and
 * loading remembered credentials, because both of those steps use the fields that initializeUI
 * creates. A successful login or registration sets the authenticated flag, stores or clears
 * remembered credentials in Config, and disposes the dialog. requireLoginOrExit reads that flag
 * after the modal show returns and shuts the application down when it is false.
 */
package gui;

import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.fonts.roboto.FlatRobotoFont;

import core.Config;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

import util.LogManager;

/**
 * GuiInitializer centralizes the Look-and-Feel (FlatLaf) init with context support
 * for client vs admin themes. Logs delegate to util.LogManager.
 */
public class GuiInitializer {
    
    /**
     * Shared by every static call, so all messages go to the application-wide log.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Holds the context of the last initialize run that completed. It stays null until one
     * completes, and the fallback path never updates it.
     */
    private static UiThemeContext lastContext = null;
    /**
     * Set together with lastContext only after every key has been applied. A run that fails
     * therefore leaves it false, and the next call retries the whole setup.
     */
    private static boolean initializedOnce = false;

    /**
     * Returns null before the first successful initialize, and also when every attempt so far has
     * failed.
     */
    public static UiThemeContext getLastThemeContext() {
        return lastContext;
    }

    public static void initialize(UiThemeContext context) {
        // A null context is treated as ADMIN, so calling initialize(null) after an ADMIN run
        // returns early through the guard below.
        if (context == null) context = UiThemeContext.ADMIN;
        if (initializedOnce && context == lastContext) {
            // already initialized for this context
            return;
        }

        try {
            // Register default font to be used by all UI components
            FlatRobotoFont.install();
            // The Inter font is optional: it is loaded by reflection, so this class still runs
            // when that font module is not on the classpath.
            installFlatInterFontIfPresent();

            // Basis setzen
            FlatLightLaf.setup();

            // Context-spezifische Keys setzen
            String prefix = (context == UiThemeContext.CLIENT) ? "ui.client." : "ui.admin.";
            int buttonArc;
            int textComponentArc;
            int componentArc;
            // CLIENT reads three independent corner radii from Config, with defaults of 8 for
            // buttons, 8 for text components and 12 for other components.
            if (context == UiThemeContext.CLIENT) {
                buttonArc = Config.getIntValue(prefix + "button.arc", 8);
                textComponentArc = Config.getIntValue(prefix + "text.arc", 8);
                componentArc = Config.getIntValue(prefix + "component.arc", 12);
            } else {
                buttonArc = Config.getIntValue(prefix + "button.arc", 6);
                // ADMIN derives the other radii from the button radius. With
                // ui.admin.button.arc=10 and no component.arc key, buttons, components and text
                // fields all get 10; with no keys at all, all of them get 6.
                componentArc = Config.getIntValue(prefix + "component.arc", buttonArc);
                textComponentArc = componentArc;
            }
            // The key resolves to ui.client.font.size.base (default 18) or ui.admin.font.size.base
            // (default 14). The scrollbar width on the next line defaults to 10 or 8 in the same
            // way.
            int fontBase = Config.getIntValue(prefix + "font.size.base", (context == UiThemeContext.CLIENT) ? 18 : 14);
            int scrollW = Config.getIntValue(prefix + "scrollbar.width", (context == UiThemeContext.CLIENT) ? 10 : 8);

            // Apply global UI settings
            Font defaultUiFont = new Font("Roboto", Font.PLAIN, fontBase);
            UIManager.put("defaultFont", defaultUiFont); // Ensure default font applies to all components
            UIManager.put("Button.arc", buttonArc);
            UIManager.put("Component.arc", componentArc);
            UIManager.put("TextComponent.arc", textComponentArc);
            // The scrollbar thumb and track reuse the button radius rather than reading a key of
            // their own.
            UIManager.put("ScrollBar.thumbArc", buttonArc);
            UIManager.put("ScrollBar.trackArc", buttonArc);
            
            // Client-spezifische Panel-Rundung
            if (context == UiThemeContext.CLIENT) {
                // Only the CLIENT path writes Panel.arc, with a default of 12; the ADMIN path
                // never sets it.
                int panelArc = Config.getIntValue(prefix + "panel.arc", 12);
                UIManager.put("Panel.arc", panelArc);
            }
            UIManager.put("ScrollBar.width", scrollW);

            // Enhanced scrollbar styling - integrated with application theme
            // Use consistent component border color for better integration
            UIManager.put("ScrollBar.thumb", UIManager.getColor("Component.borderColor"));
            // These colors come from the theme that FlatLightLaf.setup installed above. Reading
            // them before setup would return the previous look and feel's values.
            UIManager.put("ScrollBar.track", UIManager.getColor("Panel.background"));

            // Enhanced button styling integrated into theme
            Border buttonBorder = BorderFactory.createEmptyBorder(5, 10, 5, 10);
            // Putting a value that was just read from UIManager stores it in the developer
            // defaults layer, which takes precedence over look-and-feel defaults. The same
            // read-then-put pattern repeats for many keys below.
            UIManager.put("Button.background", UIManager.getColor("Button.background"));
            UIManager.put("Button.foreground", UIManager.getColor("Button.foreground"));
            UIManager.put("Button.border", buttonBorder);
            // The margin uses the same 5/10 insets as the empty button border set above.
            UIManager.put("Button.margin", new Insets(5, 10, 5, 10));
        
            // Enhanced text field and panel styling
            UIManager.put("TextField.background", UIManager.getColor("TextField.background"));
            UIManager.put("TextField.foreground", UIManager.getColor("TextField.foreground"));

            // Enhanced panel styling - integrate with theme (container base color). Rundungen pro Container sind Client-spezifisch.
            UIManager.put("Panel.background", UIManager.getColor("Panel.background"));
            UIManager.put("Panel.border", BorderFactory.createEmptyBorder());
            
            // Enhanced tabbed pane styling - consistent with theme
            UIManager.put("TabbedPane.selectedBackground", UIManager.getColor("TabbedPane.selectedBackground"));
            UIManager.put("TabbedPane.background", UIManager.getColor("TabbedPane.background"));
            UIManager.put("TabbedPane.borderColor", UIManager.getColor("TabbedPane.borderColor"));
            UIManager.put("ScrollPane.border", BorderFactory.createEmptyBorder());
            
            // Enhanced scroll pane styling - seamless integration
            UIManager.put("ScrollPane.background", UIManager.getColor("Panel.background"));
            
            // Enhanced label styling
            UIManager.put("Label.foreground", UIManager.getColor("Label.foreground"));
            // Labels get the same Font instance as defaultFont, so they follow the configured base
            // size.
            UIManager.put("Label.font", defaultUiFont);
            
            // Enhanced combo box styling - theme consistent
            UIManager.put("ComboBox.background", UIManager.getColor("ComboBox.background"));
            UIManager.put("ComboBox.foreground", UIManager.getColor("ComboBox.foreground"));
            
            // Enhanced file chooser styling
            UIManager.put("FileChooser.background", UIManager.getColor("Panel.background"));
            UIManager.put("FileChooser.foreground", UIManager.getColor("Label.foreground"));

            // OptionPane (Dialoge) Anpassungen
            UIManager.put("OptionPane.background", UIManager.getColor("Panel.background"));
            UIManager.put("OptionPane.messageForeground", UIManager.getColor("Label.foreground"));
            // Buttons in JOptionPane mit globaler Standard-Schrift darstellen
            UIManager.put("OptionPane.buttonFont", defaultUiFont);
            // Breite der Dialogs erweitern
            UIManager.put("OptionPane.maxCharactersPerLine", Integer.MAX_VALUE);
            // Labels dürfen horizontal mehr einnehmen (z. B. lange Meldungen nicht umbrechen)
            UIManager.put("Label.maximumWidth", 0);

            // Table - Grid- und Selektionsfarben
            UIManager.put("Table.background", UIManager.getColor("Table.background"));
            UIManager.put("Table.foreground", UIManager.getColor("Label.foreground"));
            UIManager.put("Table.gridColor", UIManager.getColor("Component.borderColor"));
            // Selektionshervorhebung – an Theme angelehnt
            UIManager.put("Table.selectionBackground", DesignTokens.COLOR_SELECTION);
            UIManager.put("Table.selectionForeground", Color.WHITE);

            // Menu / MenuBar
            UIManager.put("Menu.background", UIManager.getColor("Panel.background"));
            UIManager.put("Menu.foreground", UIManager.getColor("Label.foreground"));
            UIManager.put("Menu.selectionBackground", DesignTokens.COLOR_SELECTION);
            UIManager.put("Menu.selectionForeground", Color.WHITE);
            UIManager.put("MenuBar.background", UIManager.getColor("Panel.background"));
            UIManager.put("MenuBar.foreground", UIManager.getColor("Label.foreground"));

            // ToolBar
            UIManager.put("ToolBar.background", UIManager.getColor("Panel.background"));
            UIManager.put("ToolBar.foreground", UIManager.getColor("Label.foreground"));

            // ToolTip - kleine abgehobene Hinweisbox
            UIManager.put("ToolTip.background", UIManager.getColor("Panel.background"));
            UIManager.put("ToolTip.foreground", UIManager.getColor("Label.foreground"));
            // The tooltip border is a one-pixel line in the component border color plus 5 pixels
            // of padding on each side.
            UIManager.put("ToolTip.border", BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UIManager.getColor("Component.borderColor"), 1),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)
            ));

            // Fokus-Farbe: im Client an Themefarbe koppeln, im Admin neutrale Akzentfarbe verwenden
            if (context == UiThemeContext.CLIENT) {
                // In CLIENT the focus ring follows the configurable app button color; in ADMIN it
                // reuses the selection color.
                Color theme = Config.getAppButtonThemeColor();
                UIManager.put("Component.focusColor", theme);
            } else {
                UIManager.put("Component.focusColor", DesignTokens.COLOR_SELECTION);
            }

            // The guard state is recorded only here, after every put above has succeeded.
            lastContext = context;
            initializedOnce = true;
            logger.logInfo("FlatLaf UI initialisiert (Kontext: " + context + ")");
            
        } catch (Exception e) {
            // Any exception thrown in the try block lands here, possibly after some keys have
            // already been written.
            logger.logError("Fehler bei der FlatLaf-Initialisierung", e);
            // Fallback auf System Look and Feel
            try {
                // Switches to the platform look and feel. If that also fails, the error is only
                // logged, and Swing keeps whatever look and feel was active.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                logger.logInfo("Fallback auf System Look and Feel erfolgreich");
            } catch (Exception fallbackException) {
                logger.logError("Auch Fallback auf System Look and Feel fehlgeschlagen", fallbackException);
            }
        }
    }

    /**
     * Looks up the optional font class by name and invokes its static install method. Catching
     * Throwable also covers linkage errors when the module is absent; such a failure is only
     * logged at debug level.
     */
    private static void installFlatInterFontIfPresent() {
        try {
            Class<?> c = Class.forName("com.formdev.flatlaf.fonts.inter.FlatInterFont");
            c.getMethod("install").invoke(null);
        } catch (Throwable t) {
            logger.logDebug("FlatInterFont nicht verfügbar: " + t.getMessage());
        }
    }
}
