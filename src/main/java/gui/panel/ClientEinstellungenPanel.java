/*
 * Builds an admin form that loads the client terminal's settings from Config into Swing controls
 * and writes them back when saved. initializeComponents stacks every row in one GridBagLayout,
 * using a single shared GridBagConstraints whose row counter addFullWidth and addSectionHeader
 * advance. speichern validates the exit PIN, writes each value with Config.setValue, persists with
 * saveProperties, and only then fires the change event. In embedded mode no scroll pane, footer or
 * save button is built, so speichern is reached only through its public call. Two helper pairs
 * translate the keyboard mode and timeout between their config form and their display form.
 */
package gui.panel;

import core.Config;
import core.SharedConfigManager;

import gui.MainFrameAdmin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

import util.AdminPanelUtils;
import util.ConfigGUIUtils;
import util.LogManager;
import util.PasswordFieldWithToggle;
import util.UIUtils;

/**
 * ClientEinstellungenPanel
 *
 * Admin-Formular für die Einstellungen des Kundenterminals (Client-Programm).
 */
public class ClientEinstellungenPanel extends JPanel {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * keyboardConfigToLabel picks these labels by index 0 to 3, while keyboardLabelToConfig
     * matches their literal text, so reordering or renaming an entry means changing both helpers.
     */
    private static final String[] KEYBOARD_LABELS = {
            "Deaktiviert",
            "System-Tastatur (Touch)",
            "Eingebettet (bei Fokus)",
            "Eingebettet (immer)"
    };

    private final MainFrameAdmin parent;
    /** Eingebettet in Allgemeine Einstellungen: ohne eigenen ScrollPane und Footer. */
    private final boolean embeddedInAllgemeineEinstellungen;

    private PasswordFieldWithToggle exitPinField;
    private JCheckBox cbGuidedAutostart;
    private JCheckBox cbKioskMode;
    private JCheckBox cbKioskWinKeyBlock;
    private JComboBox<String> keyboardCombo;
    private JCheckBox cbTouchPanScroll;
    private JSpinner timeoutSecondsSpinner;
    private JComboBox<String> buttonColorCombo;
    private JTextArea vorgabenArea;
    private JLabel statusLabel;

    public ClientEinstellungenPanel(MainFrameAdmin parent) {
        // Passing false gives the standalone layout, with a scroll pane and a footer holding the
        // Speichern and Zurück buttons.
        this(parent, false);
    }

    public ClientEinstellungenPanel(MainFrameAdmin parent, boolean embeddedInAllgemeineEinstellungen) {
        this.parent = parent;
        this.embeddedInAllgemeineEinstellungen = embeddedInAllgemeineEinstellungen;

        setLayout(new BorderLayout());
        // Uses the same colour choice as contentBg in initializeComponents, so the embedded form
        // blends into its host panel.
        setBackground(embeddedInAllgemeineEinstellungen
                ? Config.getAppConfigContentBgColor()
                : Color.WHITE);

        // Runs after the embedded flag is assigned, because every layout branch below reads that
        // flag.
        initializeComponents();
    }

    private void initializeComponents() {
        Color contentBg = embeddedInAllgemeineEinstellungen
                ? Config.getAppConfigContentBgColor()
                : Color.WHITE;

        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(contentBg);
        // The 24-pixel left indent applies only in standalone mode; embedded forms align with the
        // host's left edge.
        form.setBorder(BorderFactory.createEmptyBorder(
                0, embeddedInAllgemeineEinstellungen ? 0 : 24, 0, 0));

        // This one constraints object is reused for every row, so each helper that adds a
        // full-width component must leave gridx, gridwidth, fill and insets as it found them.
        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();

        JLabel titleLabel = new JLabel("Client-Einstellungen");
        titleLabel.setFont(embeddedInAllgemeineEinstellungen
                ? Config.getAppFontH3()
                : Config.getAppFont().deriveFont(Font.BOLD, 24f));
        titleLabel.setForeground(Config.getAppTextColor());
        addFullWidth(form, gbc, titleLabel, new Insets(0, 0, 12, 0));

        JComponent client_info_programm_hinweis = ConfigGUIUtils.createConfigInfoBox(
                "<html><body style='width:520px'>Einstellungen für das Kundenterminal: "
                        + "Sicherheit, Bedienung, Darstellung und Programm-Info.</body></html>");
        addFullWidth(form, gbc, client_info_programm_hinweis, new Insets(0, 0, 12, 0));

        // ── Sicherheit ───────────────────────────────────────────────────────
        addSectionHeader(form, gbc, "Sicherheit");

        // Preloaded with the stored PIN; speichern later refuses to save if the trimmed value is
        // blank.
        exitPinField = new PasswordFieldWithToggle(20, Config.getClientExitPin());
        exitPinField.setToolTipText(
                "PIN zum Beenden des Client-Programms über Strg+K. "
                        + "Bei Neuinstallation leer — muss spätestens vor dem ersten Kundenterminal-Start gesetzt werden.");
        ConfigGUIUtils.applyConfigInputSize(exitPinField);
        ConfigFormRowBuilder.addLabelValueRow(form, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Client-Exit PIN (Strg+K)"),
                exitPinField);

        // ── Verhalten ────────────────────────────────────────────────────────
        addSectionHeader(form, gbc, "Verhalten & Bedienung");

        cbGuidedAutostart = new JCheckBox();
        cbGuidedAutostart.setOpaque(false);
        cbGuidedAutostart.setSelected(Config.isClientGuidedAutostart());
        cbGuidedAutostart.setToolTipText("Schritt-für-Schritt-Anleitung im Kundenterminal automatisch beim Start aktivieren.");
        ConfigFormRowBuilder.addLabelValueRow(form, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Geführte Eingabe"),
                checkboxInputCell(cbGuidedAutostart));

        cbKioskMode = new JCheckBox();
        cbKioskMode.setOpaque(false);
        cbKioskMode.setSelected(Config.isClientKioskMode());
        cbKioskMode.setToolTipText(
                "Vollbild, Fenster bleibt im Vordergrund. Änderung wird beim nächsten Client-Start wirksam.");
        ConfigFormRowBuilder.addLabelValueRow(form, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Kiosk-Modus"),
                checkboxInputCell(cbKioskMode));

        cbKioskWinKeyBlock = new JCheckBox();
        cbKioskWinKeyBlock.setOpaque(false);
        cbKioskWinKeyBlock.setSelected(Config.isClientKioskWindowsKeyBlock());
        // The Windows-key option is enabled only while kiosk mode is checked, both at load time
        // and through the listener below; its checked state is still saved when disabled.
        cbKioskWinKeyBlock.setEnabled(cbKioskMode.isSelected());
        cbKioskWinKeyBlock.setToolTipText("Windows-Taste im Kiosk-Modus blockieren.");
        JLabel winKeyLabel = ConfigGUIUtils.createConfigEntryLabel("Windows-Taste blockieren");
        winKeyLabel.setEnabled(cbKioskMode.isSelected());
        ConfigFormRowBuilder.addLabelValueRow(form, gbc,
                winKeyLabel,
                checkboxInputCell(cbKioskWinKeyBlock));
        cbKioskMode.addActionListener(e -> {
            boolean on = cbKioskMode.isSelected();
            cbKioskWinKeyBlock.setEnabled(on);
            winKeyLabel.setEnabled(on);
        });

        keyboardCombo = new JComboBox<>(KEYBOARD_LABELS);
        // A missing key defaults to "disabled", and unknown values also land on the first label.
        // Both "auto" and "on_focus" show the same label, which saves back as "on_focus", so
        // saving rewrites a stored "auto".
        keyboardCombo.setSelectedItem(keyboardConfigToLabel(Config.get("virtual.keyboard.mode", "disabled")));
        ConfigGUIUtils.applyConfigInputSize(keyboardCombo);
        ConfigFormRowBuilder.addLabelValueRow(form, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Bildschirmtastatur"),
                keyboardCombo);

        cbTouchPanScroll = new JCheckBox();
        cbTouchPanScroll.setOpaque(false);
        // When the key is missing, touch panning starts switched on.
        cbTouchPanScroll.setSelected(Config.getBoolean("client.ui.touchPanScroll", true));
        cbTouchPanScroll.setToolTipText("Wisch-Gesten auf Touchscreens zum Scrollen in Listen und Formularen.");
        ConfigFormRowBuilder.addLabelValueRow(form, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Touch-Wischen"),
                checkboxInputCell(cbTouchPanScroll));

        // SpinnerNumberModel throws if the initial value lies outside 10..3600, which is why
        // parseTimeoutSeconds clamps into exactly that range; the spinner steps by 10 seconds.
        timeoutSecondsSpinner = new JSpinner(new SpinnerNumberModel(parseTimeoutSeconds(), 10, 3600, 10));
        timeoutSecondsSpinner.setToolTipText(
                "Nach dieser Inaktivität (Sekunden) kehrt der Client zur Startseite zurück.");
        ConfigGUIUtils.applyConfigInputSize(timeoutSecondsSpinner);
        ConfigFormRowBuilder.addLabelValueRow(form, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Inaktivitäts-Timeout"),
                timeoutSecondsSpinner);

        // ── Darstellung ──────────────────────────────────────────────────────
        addSectionHeader(form, gbc, "Darstellung");

        buttonColorCombo = new JComboBox<>(Config.BUTTON_COLOR_NAMES);
        // speichern uses the selected index to look up BUTTON_COLOR_KEYS, so BUTTON_COLOR_NAMES
        // and BUTTON_COLOR_KEYS are paired by position.
        buttonColorCombo.setSelectedIndex(resolveButtonColorIndex());
        buttonColorCombo.setToolTipText("Akzentfarbe für hervorgehobene Buttons im Client-Programm.");
        ConfigGUIUtils.applyConfigInputSize(buttonColorCombo);
        ConfigFormRowBuilder.addLabelValueRow(form, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Buttonfarbe"),
                buttonColorCombo);

        // ── Programm-Info ────────────────────────────────────────────────────
        addSectionHeader(form, gbc, "Programm-Info");

        JComponent programmInfoHint = ConfigGUIUtils.createConfigInfoBox(
                "<html><body style='width:520px'>Texte beim Start des Client-Programms "
                        + "(zwischen Begrüssung und Kundenauswahl). Leer lassen für keine Anzeige.</body></html>");
        addFullWidth(form, gbc, programmInfoHint, new Insets(0, 0, 6, 0));

        // Starts with the stored text, or an empty area if the key is missing.
        vorgabenArea = new JTextArea(Config.get("client.info.programm.vorgaben", ""), 5, 20);
        vorgabenArea.setFont(Config.getAppTextFont());
        vorgabenArea.setLineWrap(true);
        vorgabenArea.setWrapStyleWord(true);
        vorgabenArea.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

        JScrollPane vorgabenScroll = new JScrollPane(vorgabenArea);
        vorgabenScroll.setBorder(BorderFactory.createLineBorder(new Color(200, 200, 200)));
        // Fixing preferred, minimum and maximum to 320x120 stops GridBagLayout from collapsing or
        // stretching the text area.
        Dimension textSize = new Dimension(320, 120);
        vorgabenScroll.setPreferredSize(textSize);
        vorgabenScroll.setMinimumSize(textSize);
        vorgabenScroll.setMaximumSize(textSize);

        ConfigFormRowBuilder.addLabelValueRow(form, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Vorgaben-Text"),
                vorgabenScroll);

        // Status
        statusLabel = new JLabel(" ");
        // The label starts as a single space, so it already takes up its line height before a save
        // message appears.
        statusLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        addFullWidth(form, gbc, statusLabel, new Insets(12, 0, 0, 0));

        // When embedded, the form is added directly, and the host supplies scrolling and any save
        // action.
        if (embeddedInAllgemeineEinstellungen) {
            add(form, BorderLayout.CENTER);
        } else {
            JScrollPane scrollPane = new JScrollPane(form);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            // Horizontal scrolling is turned off, so the form width follows the viewport.
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setBorder(null);
            scrollPane.getViewport().setBackground(contentBg);
            add(scrollPane, BorderLayout.CENTER);

            // Zurück calls parent.zeigeConfigPanel without saving, so any unsaved edits are
            // dropped.
            JButton btnSpeichern = AdminPanelUtils.createConfigFooterButton("Speichern", e -> speichern());
            JPanel footer = AdminPanelUtils.createFooter(
                    btnSpeichern,
                    AdminPanelUtils.createConfigFooterButton("Zurück", e -> parent.zeigeConfigPanel()));
            add(footer, BorderLayout.SOUTH);
        }
    }

    /**
     * Wraps a checkbox in a fixed 320x36 cell anchored to the west, so checkbox rows line up with
     * the 320-wide inputs in the same column.
     */
    private static JPanel checkboxInputCell(JCheckBox checkBox) {
        JPanel wrap = new JPanel(new GridBagLayout());
        wrap.setOpaque(false);
        GridBagConstraints iw = new GridBagConstraints();
        iw.anchor = GridBagConstraints.WEST;
        wrap.add(checkBox, iw);

        Dimension cell = new Dimension(320, 36);
        wrap.setPreferredSize(cell);
        wrap.setMinimumSize(cell);
        wrap.setMaximumSize(cell);
        return wrap;
    }

    /**
     * Draws a bold 14pt section title across the full width, with 12 pixels above and 6 pixels
     * below.
     */
    private static void addSectionHeader(JPanel panel, GridBagConstraints gbc, String text) {
        JLabel label = new JLabel(text);
        label.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        label.setForeground(Config.getAppTextColor());
        addFullWidth(panel, gbc, label, new Insets(12, 0, 6, 0));
    }

    /**
     * Temporarily sets a 4-column span, horizontal fill and the given insets, adds the component,
     * and then restores the previous values. Incrementing gridy moves the next row down; gridx
     * stays at 0.
     */
    private static void addFullWidth(JPanel panel, GridBagConstraints gbc, JComponent comp, Insets insets) {
        Insets prevInsets = gbc.insets;
        int prevWidth = gbc.gridwidth;
        int prevFill = gbc.fill;
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = insets;
        panel.add(comp, gbc);
        gbc.insets = prevInsets;
        gbc.gridwidth = prevWidth;
        gbc.fill = prevFill;
        gbc.gridy++;
    }

    /**
     * Speichert die Client-Einstellungen in der lokalen Konfiguration.
     *
     * @return true bei Erfolg
     */
    public boolean speichern() {
        try {
            // The char array is zero-filled once it has been converted to a String; the String
            // copy itself stays in memory.
            char[] pinChars = exitPinField.getPassword();
            String pin = new String(pinChars).trim();
            Arrays.fill(pinChars, '\0');
            // A blank PIN stops the save before any config value is written, shows a dialog,
            // focuses the field and returns false.
            if (pin.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Der Client-Exit PIN darf nicht leer sein.",
                        "Fehler",
                        JOptionPane.ERROR_MESSAGE);
                exitPinField.requestFocus();
                return false;
            }

            // The cast to Integer holds because the spinner model was created with int values.
            int timeoutSec = (Integer) timeoutSecondsSpinner.getValue();
            String keyboardMode = keyboardLabelToConfig((String) keyboardCombo.getSelectedItem());
            String vorgaben = vorgabenArea.getText().trim();

            // The old values are captured before any setValue call, so the restart check below
            // compares them with the new ones.
            String kioskVorher = String.valueOf(Config.isClientKioskMode());
            String keyboardVorher = Config.get("virtual.keyboard.mode", "disabled");
            // The default of 60000 ms matches the one parseTimeoutSeconds uses, so a missing key
            // compares as 60 seconds.
            String timeoutVorher = Config.get("session.timeout.client.ms", String.valueOf(60_000));

            Config.setClientExitPin(pin);
            Config.setValue("client.guided.autostart", String.valueOf(cbGuidedAutostart.isSelected()));
            Config.setValue("client.kiosk.mode", String.valueOf(cbKioskMode.isSelected()));
            Config.setValue("client.kiosk.windows.key.block", String.valueOf(cbKioskWinKeyBlock.isSelected()));
            Config.setValue("virtual.keyboard.mode", keyboardMode);
            Config.setValue("client.ui.touchPanScroll", String.valueOf(cbTouchPanScroll.isSelected()));
            // Seconds are stored as milliseconds in a long, for example 120 seconds becomes
            // "120000".
            Config.setValue("session.timeout.client.ms", String.valueOf(timeoutSec * 1000L));
            Config.setValue("client.info.programm.vorgaben", vorgaben);

            int colorIdx = buttonColorCombo.getSelectedIndex();
            // getSelectedIndex returns -1 when nothing is selected; that case and any index out of
            // range fall back to the first colour key.
            if (colorIdx < 0 || colorIdx >= Config.BUTTON_COLOR_KEYS.length) {
                colorIdx = 0;
            }
            // The same colour key is written under both names; resolveButtonColorIndex reads
            // ui.theme.color first and falls back to button.color.theme.
            Config.setValue("ui.theme.color", Config.BUTTON_COLOR_KEYS[colorIdx]);
            Config.setValue("button.color.theme", Config.BUTTON_COLOR_KEYS[colorIdx]);

            // Only the Vorgaben text is passed to SharedConfigManager, and this happens before the
            // local file is written.
            SharedConfigManager.syncFromLocalConfigChange("client.info.programm.vorgaben", vorgaben);

            // If writing the file fails, the status turns red, the error is logged and the method
            // returns false without firing the change event.
            if (!Config.saveProperties()) {
                statusLabel.setText("Fehler beim Speichern");
                statusLabel.setForeground(Color.RED);
                logger.logError("Fehler beim Speichern der Client-Einstellungen",
                        new Exception("Config.saveProperties() fehlgeschlagen"));
                return false;
            }

            // Listeners are notified only after saveProperties succeeds.
            Config.fireConfigChanged();
            statusLabel.setText("Client-Einstellungen erfolgreich gespeichert");
            statusLabel.setForeground(new Color(0, 128, 0));
            logger.logInfo("Client-Einstellungen gespeichert");

            // Only kiosk, keyboard mode and timeout changes trigger the restart notice. For
            // example, a stored "60000" and a new value of 90 seconds give "90000", which differs,
            // so the dialog appears.
            boolean neustartHinweis = !String.valueOf(cbKioskMode.isSelected()).equals(kioskVorher)
                    || !keyboardMode.equals(keyboardVorher)
                    || !String.valueOf(timeoutSec * 1000L).equals(timeoutVorher.trim());
            if (neustartHinweis) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Einige Änderungen (Kiosk, Tastatur oder Timeout) werden erst nach einem Neustart des Client-Programms wirksam.",
                        "Neustart erforderlich",
                        JOptionPane.INFORMATION_MESSAGE);
            }
            return true;
        } catch (Exception e) {
            statusLabel.setText("Fehler beim Speichern: " + e.getMessage());
            statusLabel.setForeground(Color.RED);
            logger.logError("Fehler beim Speichern der Client-Einstellungen", e);
            return false;
        }
    }

    /**
     * Tries ui.theme.color first; if it is blank, it reads button.color.theme with "orange" as
     * default. It matches the key case-insensitively and returns 0 when nothing matches.
     */
    private static int resolveButtonColorIndex() {
        String currentKey = Config.get("ui.theme.color", "");
        if (currentKey == null || currentKey.isBlank()) {
            currentKey = Config.get("button.color.theme", "orange");
        }
        for (int i = 0; i < Config.BUTTON_COLOR_KEYS.length; i++) {
            if (Config.BUTTON_COLOR_KEYS[i].equalsIgnoreCase(currentKey)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Integer division by 1000 truncates and the result is clamped to 10..3600: 90500 gives 90,
     * 5000 gives 10, 7200000 gives 3600. Non-numeric text gives 60.
     */
    private static int parseTimeoutSeconds() {
        try {
            long ms = Long.parseLong(Config.get("session.timeout.client.ms", String.valueOf(60_000)).trim());
            return (int) Math.max(10L, Math.min(3600L, ms / 1000L));
        } catch (NumberFormatException e) {
            return 60;
        }
    }

    /**
     * Matching is case-insensitive, so "SYSTEM" and "system" select the same label; null maps to
     * the first label.
     */
    private static String keyboardConfigToLabel(String configValue) {
        if (configValue == null) {
            return KEYBOARD_LABELS[0];
        }
        return switch (configValue.toLowerCase()) {
            case "system" -> KEYBOARD_LABELS[1];
            case "auto", "on_focus" -> KEYBOARD_LABELS[2];
            case "always" -> KEYBOARD_LABELS[3];
            default -> KEYBOARD_LABELS[0];
        };
    }

    /**
     * Matches the exact label text; null or any unknown label saves as "disabled".
     */
    private static String keyboardLabelToConfig(String label) {
        if (label == null) {
            return "disabled";
        }
        return switch (label) {
            case "System-Tastatur (Touch)" -> "system";
            case "Eingebettet (bei Fokus)" -> "on_focus";
            case "Eingebettet (immer)" -> "always";
            default -> "disabled";
        };
    }
}
