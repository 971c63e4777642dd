package util;

import core.Config;

import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Zentrale Hilfsmethoden für alle Konfigurations-Dialoge
 */
public class ConfigGUIUtils {
  
  /**
   * Zentrale Konfigurationswerte für einheitliche Feldgrößen
   */
  public static final int CONFIG_LABEL_WIDTH = 200;      // Breite für alle Labels (Abstand zwischen Bezeichnung und Eingabefeld)
  public static final int CONFIG_INPUT_WIDTH = 320;      // Breite für alle Eingabefelder (breiter für bessere Lesbarkeit)
  public static final int CONFIG_INPUT_HEIGHT = 36;      // Höhe für alle Eingabefelder (größer für bessere Lesbarkeit)
  public static final int CONFIG_BUTTON_WIDTH = 150;     // Breite für längere Button-Texte
  public static final int CONFIG_BUTTON_HEIGHT = 36;      // Höhe für alle Buttons
  public static final float CONFIG_ADMIN_BUTTON_FONT_SIZE = 12f;  // Schriftgröße für Admin-Buttons
  public static final int CONFIG_STATUS_WIDTH = 100;       // Breite für Status-Labels
  public static final int CONFIG_H_GAP = 24;              // Horizontaler Abstand zwischen Spalten
  public static final int CONFIG_V_GAP = 12;              // Vertikaler Abstand zwischen Zeilen
  public static final int CONFIG_LEFT_INSET = 24;         // Einrückung/Abstand vom linken Rand
  /** Dauer der Statusanzeige in Konfigurationsdialogen, danach Zurücksetzen zu {@code " "}. */
  public static final int CONFIG_STATUS_DISPLAY_MS = 5000;
  /**
   * This is the client-property key under which each status label stores its pending clear timer.
   */
  private static final String KEY_STATUS_CLEAR_TIMER = "configStatusClearTimer";
  
  /**
   * Erstellt ein Titel-Label für Konfigurations-Dialoge.
   */
  public static JLabel createConfigTitleLabel(String title) {
    JLabel titleLabel = new JLabel(title);
    titleLabel.setFont(Config.getAppFontH5());
    titleLabel.setForeground(Config.getAppTextColor());
    return titleLabel;
  }

  /**
   * Feine, graue Umrandung mit leichtem Rahmen und Info-Icon (SVG).
   */
  public static JComponent createConfigInfoBox(String htmlOrText) {
    JPanel box = new JPanel(new BorderLayout(10, 0));
    // Leichter Rahmen, kein farbliches Hervorheben
    box.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
        BorderFactory.createEmptyBorder(8, 10, 8, 10)));
    box.setBackground(new Color(248, 248, 248));
    box.setOpaque(true);
    ImageIcon infoSvg = SvgLoader.loadSvgIcon("/rsc/Icon/svg/info.svg", 18, 18);
    // The icon is optional, so if loading fails the box shows text only.
    if (infoSvg != null) {
      JLabel iconLabel = new JLabel(infoSvg);
      iconLabel.setVerticalAlignment(SwingConstants.TOP);
      box.add(iconLabel, BorderLayout.WEST);
    }
    // JLabel renders text starting with "<html>" as HTML, so callers can pass either form.
    JLabel textLabel = new JLabel(htmlOrText);
    textLabel.setFont(Config.getAppTextFont());
    textLabel.setForeground(DesignTokens.TEXT_SECONDARY);
    box.add(textLabel, BorderLayout.CENTER);
    return box;
  }
  
  /**
   * Erstellt ein einheitliches Label für Konfigurations-Einträge (links ausgerichtet)
   */
  public static JLabel createConfigEntryLabel(String text) {
    JLabel label = new JLabel(text);
    label.setFont(Config.getAppTextFont());
    label.setForeground(Config.getAppTextColor());
    label.setHorizontalAlignment(SwingConstants.LEFT);
    // The fixed label width of 200 keeps the input column aligned across rows.
    label.setPreferredSize(new Dimension(CONFIG_LABEL_WIDTH, 30));
    return label;
  }

  /**
   * Reduzierte Labelfarbe für DB-gemanagte Felder/Aktionen.
   * Bewirkt eine ausgegraute Beschriftung und deaktiviert das Label (nicht klickbar).
   */
  public static JLabel createConfigEntryLabelDisabled(String text) {
    JLabel label = new JLabel(text);
    label.setFont(Config.getAppTextFont());
    label.setForeground(Config.getAppLabelDisabledColor());
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setPreferredSize(new Dimension(CONFIG_LABEL_WIDTH, 30));
    label.setEnabled(false);
    return label;
  }
  
  /**
   * Erstellt ein einheitliches Status-Label für Erfolg/Fehler-Meldungen
   */
  public static JLabel createConfigStatusLabel() {
    // The initial single space is the same text the clear timers restore.
    JLabel statusLabel = new JLabel(" ");
    statusLabel.setPreferredSize(new Dimension(CONFIG_STATUS_WIDTH, 36));
    statusLabel.setForeground(Config.getAppSuccessColor());
    return statusLabel;
  }

  /**
   * Zeigt eine Erfolgsmeldung im Konfig-Status-Label und setzt nach {@link #CONFIG_STATUS_DISPLAY_MS} wieder {@code " "}.
   */
  public static void showConfigStatusSuccess(JLabel statusLabel, String text) {
    // A timer still running from an earlier message is stopped first. Otherwise it would blank the
    // new text before its full 5000 ms have passed.
    Object old = statusLabel.getClientProperty(KEY_STATUS_CLEAR_TIMER);
    if (old instanceof Timer) {
      ((Timer) old).stop();
    }
    statusLabel.setText(text);
    statusLabel.setForeground(Config.getAppSuccessColor());
    // javax.swing.Timer fires on the event dispatch thread, so the callback may update the label
    // directly.
    Timer t =
        new Timer(
            CONFIG_STATUS_DISPLAY_MS,
            e -> {
              statusLabel.setText(" ");
              // Removing the property marks that no clear is pending for this label any more.
              statusLabel.putClientProperty(KEY_STATUS_CLEAR_TIMER, null);
            });
    // The timer fires once, clears the label, and is not restarted.
    t.setRepeats(false);
    statusLabel.putClientProperty(KEY_STATUS_CLEAR_TIMER, t);
    t.start();
  }

  /** Wie {@link #showConfigStatusSuccess} für Fehler (Fehlerfarbe), gleiche Ausblend-Zeit. */
  public static void showConfigStatusError(JLabel statusLabel, String text) {
    // This uses the same key as showConfigStatusSuccess, so an error cancels a pending success
    // clear and the reverse.
    Object old = statusLabel.getClientProperty(KEY_STATUS_CLEAR_TIMER);
    if (old instanceof Timer) {
      ((Timer) old).stop();
    }
    statusLabel.setText(text);
    statusLabel.setForeground(Config.getAppErrorColor());
    Timer t =
        new Timer(
            CONFIG_STATUS_DISPLAY_MS,
            e -> {
              statusLabel.setText(" ");
              statusLabel.putClientProperty(KEY_STATUS_CLEAR_TIMER, null);
            });
    t.setRepeats(false);
    statusLabel.putClientProperty(KEY_STATUS_CLEAR_TIMER, t);
    t.start();
  }
  
  /**
   * Erstellt einen einheitlichen Speichern-Button für Konfigurations-Dialoge
   * 
   * <p>Verwendet createSaveButton für Konsistenz, überschreibt aber die Größe für Admin-Umgebung
   */
  public static JButton createConfigSaveButton() {
    JButton btn = UIUtils.createSaveButton("Speichern", CONFIG_BUTTON_WIDTH);
    // Überschreibe die Größe für Admin-Umgebung (kleinere Buttons für kompaktere Darstellung)
    Dimension size = new Dimension(CONFIG_BUTTON_WIDTH, CONFIG_BUTTON_HEIGHT);
    // Setting minimum and maximum as well pins the button to 150x36 in any layout manager.
    btn.setPreferredSize(size);
    btn.setMinimumSize(size);
    btn.setMaximumSize(size);
    return btn;
  }
  
  /**
   * Erstellt einen einheitlichen Action-Button für Konfigurations-Dialoge
   * 
   * <p>Verwendet createStandardAdminButton für Konsistenz, überschreibt aber die Größe für Admin-Umgebung
   * 
   * @param text Button-Text
   * @return Button
   */
  public static JButton createConfigActionButton(String text) {
    JButton btn = UIUtils.createStandardAdminButton(text, CONFIG_BUTTON_WIDTH);
    applyConfigActionButtonSize(btn);
    return btn;
  }

  /**
   * Wendet die kompakte Konfig-Button-Größe an und justiert die Breite an den Text an.
   *
   * @param btn Button (z. B. aus {@code UIUtils.createStandardAdminButton(..., width)})
   */
  public static void applyConfigActionButtonSize(JButton btn) {
    // A null button is ignored, so callers may pass optional buttons.
    if (btn == null) {
      return;
    }
    // Clearing the sizes first makes getPreferredSize compute the width from text, font and insets
    // rather than return a size set earlier.
    btn.setPreferredSize(null);
    btn.setMinimumSize(null);
    btn.setMaximumSize(null);

    // The width is at least 150 and grows for longer labels, while the height is always 36. For
    // example, text needing 180 px gives 180x36.
    int width = Math.max(CONFIG_BUTTON_WIDTH, btn.getPreferredSize().width);
    Dimension size = new Dimension(width, CONFIG_BUTTON_HEIGHT);
    btn.setPreferredSize(size);
    btn.setMinimumSize(size);
    btn.setMaximumSize(size);
  }
  
  /** Setzt die einheitliche Eingabefeldgröße; bei ComboBoxen auch für das Editorfeld. */
  public static void applyConfigInputSize(Component comp) {
    // All three sizes are pinned, so inputs stay 320x36 even where the layout would resize them.
    Dimension size = new Dimension(CONFIG_INPUT_WIDTH, CONFIG_INPUT_HEIGHT);
    comp.setPreferredSize(size);
    comp.setMinimumSize(size);
    comp.setMaximumSize(size);
    
    // Wenn es eine ComboBox mit Editor ist, setze auch die Größe des Editorfeldes
    if (comp instanceof JComboBox<?> combo) {
      // The editor component is sized even when the combo box is not editable.
      Component editorComp = combo.getEditor().getEditorComponent();
      if (editorComp != null) {
        // Editor-Feld sollte kleiner sein um Platz für Dropdown-Pfeil zu lassen
        int editorWidth = Math.max(CONFIG_INPUT_WIDTH - 28, 100);
        editorComp.setPreferredSize(new Dimension(editorWidth, CONFIG_INPUT_HEIGHT));
        editorComp.setMinimumSize(new Dimension(editorWidth, CONFIG_INPUT_HEIGHT));
        editorComp.setMaximumSize(new Dimension(editorWidth, CONFIG_INPUT_HEIGHT));
      }
    }
    if (comp instanceof PasswordFieldWithToggle) {
      ((PasswordFieldWithToggle) comp).applyConfigSize(CONFIG_INPUT_WIDTH, CONFIG_INPUT_HEIGHT);
    }
  }
  
  /**
   * Erstellt ein einheitliches GridBagConstraints-Objekt für Konfigurations-Panels
   */
  public static GridBagConstraints createConfigGridBagConstraints() {
    // Each call returns a fresh instance starting at cell (0,0). The add…Entry helpers modify it
    // and advance gridy.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(6, CONFIG_H_GAP / 2, 6, CONFIG_H_GAP / 2); // 12px horizontal (kompakter)
    gbc.fill = GridBagConstraints.NONE; // Keine automatische Füllung - bleibt kompakt
    gbc.weightx = 0.0; // Keine horizontale Ausdehnung
    gbc.weighty = 0.0; // Keine vertikale Ausdehnung
    gbc.anchor = GridBagConstraints.NORTHWEST; // Oben links, da Feldbreite fix
    gbc.gridx = 0;
    gbc.gridy = 0;
    return gbc;
  }
  
  /**
   * Erstellt ein einheitliches Panel für Konfigurations-Dialoge (ohne Titel-Label)
   * @return JPanel mit Inhaltshintergrund, GridBagLayout und linkem Abstand
   */
  public static JPanel createConfigPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBackground(Config.getAppContentBgColor());
    // Linker Abstand für alle Komponenten (Config und Standard Umgebung)
    panel.setBorder(BorderFactory.createEmptyBorder(0, CONFIG_LEFT_INSET, 0, 0));
    return panel;
  }
  
  /**
   * Erstellt einen einheitlichen Container-Wrapper für Konfigurations-Tab-Inhalte
   * mit Konfig-Hintergrund; der Inhalt sitzt oben links.
   * @param contentPanel Das zu umhüllende Panel
   * @return JPanel mit Konfig-Hintergrund
   */
  public static JPanel createConfigTabContentWrapper(JPanel contentPanel) {
    // Innerer Wrapper: Inhalt linksbündig, damit der Abstand vom linken Rand konsistent ist
    JPanel innerWrapper = new JPanel(new BorderLayout());
    innerWrapper.setBackground(Config.getAppConfigContentBgColor());
    // At WEST the content keeps its preferred width rather than stretching across the tab.
    innerWrapper.add(contentPanel, BorderLayout.WEST);
    // Äußerer Layout, damit der Wrapper oben am Tab sitzt
    JPanel outerWrapper = new JPanel(new BorderLayout());
    outerWrapper.setBackground(Config.getAppConfigContentBgColor());
    // At PAGE_START the block keeps its preferred height, and the outer background fills the rest
    // of the tab.
    outerWrapper.add(innerWrapper, BorderLayout.PAGE_START);
    return outerWrapper;
  }
  
  /**
   * Fügt einen Konfigurationseintrag mit ComboBox hinzu
   * 
   * @param panel Das Panel, zu dem der Eintrag hinzugefügt wird
   * @param gbc GridBagConstraints (wird modifiziert)
   * @param labelText Text des Labels
   * @param displayOptions Anzeigetexte für die ComboBox
   * @param configValues Zugehörige Config-Werte
   * @param configKey Config-Schlüssel
   * @param defaultValue Standardwert
   * @return Array mit [ComboBox, StatusLabel, Button] für weitere Bearbeitung
   */
  public static Object[] addConfigComboBoxEntry(JPanel panel, GridBagConstraints gbc, 
                                                 String labelText, String[] displayOptions, 
                                                 String[] configValues, String configKey, 
                                                 String defaultValue) {
    // Label
    JLabel label = createConfigEntryLabel(labelText);
    
    // ComboBox
    JComboBox<String> combo = new JComboBox<>(displayOptions);
    combo.setPreferredSize(new Dimension(CONFIG_INPUT_WIDTH, 30));
    
    // Aktuellen Wert setzen
    String currentValue = Config.get(configKey, defaultValue);
    // configValues must be parallel to displayOptions: a match at index i selects display item i,
    // so both arrays need the same order and length. If nothing matches, the combo box stays on
    // its first item.
    for (int i = 0; i < configValues.length; i++) {
      if (configValues[i].equals(currentValue)) {
        combo.setSelectedIndex(i);
        break;
      }
    }
    
    // Status-Label: initial leerer Platz, damit die Reihenhöhe stabil bleibt (sonst wirkt der Abstand zur nächsten Zeile anders)
    JLabel statusLabel = createConfigStatusLabel();
    
    // Speichern-Button
    JButton saveButton = createConfigSaveButton();
    
    // Label hinzufügen
    gbc.gridx = 0;
    // The columns are fixed: 0 label, 1 input, 2 save button, 3 status label.
    panel.add(label, gbc);
    
    // ComboBox hinzufügen
    gbc.gridx = 1;
    panel.add(combo, gbc);
    
    // Button hinzufügen
    gbc.gridx = 2;
    panel.add(saveButton, gbc);
    
    // Status-Label hinzufügen
    gbc.gridx = 3;
    panel.add(statusLabel, gbc);
    
    // The shared gbc is left on the next row with gridx still at 3. Each entry sets gridx itself
    // before adding.
    gbc.gridy++;
    
    // No save listener is attached here, so the caller wires saving from the returned components
    // in this order.
    return new Object[] { combo, statusLabel, saveButton };
  }

  /**
   * Erstellt einen Standard-Konfigurationseintrag mit Textfeld
   * 
   * @param panel Das Panel, zu dem der Eintrag hinzugefügt wird
   * @param gbc GridBagConstraints für das Layout (wird modifiziert)
   * @param labelText Text des Labels
   * @param configKey Config-Schlüssel zum Laden/Speichern
   * @param defaultValue Standard-Wert, falls kein Config-Wert vorhanden
   * @param fieldWidth Breite des Textfelds in Spalten
   * @param validator Optionaler Validator (kann null sein). Gibt Fehlermeldung zurück oder null bei Erfolg
   * @return Array mit [JTextField, JLabel (Status), JButton]
   */
  public static Object[] addConfigTextFieldEntry(JPanel panel, GridBagConstraints gbc,
                                                  String labelText, String configKey, 
                                                  String defaultValue, int fieldWidth,
                                                  Function<String, String> validator) {
    // Label
    JLabel label = createConfigEntryLabel(labelText);
    
    // Textfeld
    JTextField textField = new JTextField(Config.get(configKey, defaultValue), fieldWidth);
    // Because a preferred size is set, fieldWidth no longer influences the preferred width.
    textField.setPreferredSize(new Dimension(CONFIG_INPUT_WIDTH, 30));
    
    // Status-Label: initial leerer Platz, damit die Reihenhöhe beim ersten Sichtbarwerden stabil bleibt
    JLabel statusLabel = createConfigStatusLabel();
    
    // Speichern-Button
    JButton saveButton = createConfigSaveButton();
    
    // Speicher-Listener
    saveButton.addActionListener(e -> {
      // Surrounding whitespace is removed before validation and storage, so "  x " is saved as
      // "x".
      String value = textField.getText().trim();
      
      // Validierung, falls Validator vorhanden
      if (validator != null) {
        String error = validator.apply(value);
        // Any non-null result counts as invalid, so the status shows "Ungültig" and nothing is
        // stored.
        if (error != null) {
          showConfigStatusError(statusLabel, "Ungültig");
          return;
        }
      }
      
      // The value goes to Config first. The status then reports only whether writing the
      // properties succeeded.
      Config.setValue(configKey, value);
      if (Config.saveProperties()) {
        showConfigStatusSuccess(statusLabel, "Gespeichert");
      } else {
        showConfigStatusError(statusLabel, "Fehler");
      }
    });
    
    // Label hinzufügen
    // Zeile einfügen: Breiten setzen
    gbc.weightx = 0.0;
    
    // The weightx reset just above overrides whatever the caller left in the shared constraints.
    // The columns are the same as in addConfigComboBoxEntry.
    gbc.gridx = 0;
    panel.add(label, gbc);
    
    // Textfeld hinzufügen
    gbc.gridx = 1;
    panel.add(textField, gbc);
    
    // Button hinzufügen
    gbc.gridx = 2;
    panel.add(saveButton, gbc);
    
    // Status-Label hinzufügen
    gbc.gridx = 3;
    panel.add(statusLabel, gbc);
    
    gbc.gridy++;
    
    return new Object[] { textField, statusLabel, saveButton };
  }

  /**
   * Zentrale Konfiguration für DB-gemanagte Felder (read-only stencil)
   * @param label Zugehöriges Label (kann null)
   * @param input Zugehöriges Eingabefeld (kann null)
   * @param actionButton Zugehöriger Button (kann null)
   * @param statusLabel Optionales Status-Label (z. B. "(aus DB)")
   */
  public static void applyDbOverriddenStyle(JComponent label, JComponent input, JComponent actionButton, JLabel statusLabel) {
    // Any of the four components may be null and is then skipped.
    Color disabledColor = Config.getAppLabelDisabledColor();
    Color disabledBg = Config.getAppInputDisabledBgColor();
    if (label != null) {
      label.setEnabled(false);
      label.setForeground(disabledColor);
    }
    if (input != null) {
      input.setEnabled(false);
      input.setBackground(disabledBg);
      // setDisabledTextColor makes disabled text use the same grey as the label instead of the
      // look-and-feel default.
      if (input instanceof JTextField tf) {
        tf.setEditable(false);
        tf.setForeground(disabledColor);
        tf.setDisabledTextColor(disabledColor);
      } else if (input instanceof JComboBox) {
        ((JComboBox<?>) input).setEnabled(false);
      } else if (input instanceof JSpinner) {
        ((JSpinner) input).setEnabled(false);
      } else if (input instanceof PasswordFieldWithToggle) {
        input.setEnabled(false);
      } else if (input instanceof JPasswordField) {
        ((JPasswordField) input).setEditable(false);
        ((JPasswordField) input).setDisabledTextColor(disabledColor);
      }
    }
    if (actionButton != null) {
      actionButton.setEnabled(false);
    }
    if (statusLabel != null) {
      statusLabel.setText("(aus DB)");
      statusLabel.setForeground(disabledColor);
    }
  }
  
}
