/*
 * Static form helpers for config editing: a row that edits one key and saves it immediately, a
 * font row, the legacy-font mapping shared with the design page, and a restart hook. Each row's
 * button calls Config.setValue and Config.saveProperties itself and reports the result in that
 * row's own status label. These rows therefore do not use the host's tab save actions. The restart
 * hook delegates to the ShutdownManager singleton.
 */
package gui.panel.config;

import core.Config;
import core.ShutdownManager;

import gui.panel.ConfigFormRowBuilder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.CommonUtils;
import util.ConfigGUIUtils;
import util.UIUtils;

/**
 * Statische Formular-Helfer für die Konfigurationsbearbeitung.
 */
public final class ConfigEditFormSupport {

    /**
     * Only static helpers, so there are no instances.
     */
    private ConfigEditFormSupport() {
    }

    /**
     * The common restart path for both this class and ConfigDesignPage.
     */
    public static void restartApplication() {
        ShutdownManager.getInstance().restartApplication();
    }

    /** Veraltete Schriftarten (Tahoma, Verdana, Corbel) werden als "Inter" angezeigt. */
    public static String normalizeLegacyAppFontChoice(String fontWert) {
        // Null is returned as null, and any other value is trimmed. Tahoma, Verdana and Corbel are
        // matched ignoring case: " verdana " returns "Inter", " Arial " returns "Arial", and ""
        // returns "".
        if (fontWert == null) {
            return null;
        }
        String t = fontWert.trim();
        if ("Tahoma".equalsIgnoreCase(t) || "Verdana".equalsIgnoreCase(t) || "Corbel".equalsIgnoreCase(t)) {
            return "Inter";
        }
        return t;
    }

    /**
     * If wert is null, the stored value of key is used, and if that is null too, "". The control
     * type is chosen from the value: exactly "true" or "false" in any case gives a Ja/Nein combo
     * with a Speichern button. Anything else, including "", "1" or "yes", gives a read-only text
     * field with an Ändern button.
     */
    public static void addConfigEntry(JPanel panel, GridBagConstraints gbc, String beschreibung, String wert,
            String key, ConfigEditHost host) {
        if (wert == null) {
            wert = Config.get(key, null);
        }
        if (wert == null) {
            wert = "";
        }

        // The override style is only applied to the row, and the button listeners are attached the
        // same way whether or not it is overridden.
        boolean isDbOverridden = Config.isClientMode() && Config.isSharedConfigKey(key);

        JLabel label = new JLabel(beschreibung);
        label.setPreferredSize(new Dimension(200, 30));

        JLabel statusLabel = new JLabel(" ");
        statusLabel.setPreferredSize(new Dimension(100, 30));
        statusLabel.setForeground(new Color(0, 128, 0));

        if (!wert.equalsIgnoreCase("true") && !wert.equalsIgnoreCase("false")) {
            JTextField textField = new JTextField(wert, 20);
            textField.setEditable(false);
            textField.setBackground(Color.WHITE);

            JButton button = UIUtils.createStandardAdminButton("Ändern", 100);
            ConfigFormRowBuilder.addRow(panel, gbc, label, textField, button, statusLabel);
            if (isDbOverridden) {
                ConfigGUIUtils.applyDbOverriddenStyle(label, textField, button, statusLabel);
            }

            // Cancelling the input dialog returns null and stops. Any other text, even empty, is
            // saved after confirmation. The field is updated before saving, so it shows the new
            // text even when the save fails.
            button.addActionListener((ActionEvent e) -> {
                String neuerWert = JOptionPane.showInputDialog(UIUtils.dialogParent(panel),
                        "Neuer Wert für '" + beschreibung + "':", textField.getText());
                if (neuerWert != null) {
                    int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
                            "Sind Sie sicher, dass Sie den Wert ändern möchten?",
                            "Änderung bestätigen", JOptionPane.YES_NO_OPTION);
                    if (confirm == JOptionPane.YES_OPTION) {
                        Config.setValue(key, neuerWert);
                        textField.setText(neuerWert);
                        if (Config.saveProperties()) {
                            ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "Gespeichert");
                        } else {
                            CommonUtils.showError(panel, "Fehler beim Speichern der Konfiguration.");
                            ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler");
                        }
                    }
                }
            });
        } else {
            String[] options = {"Ja", "Nein"};
            // The string the host returns must equal "Ja" or "Nein" to be selected. For a
            // non-editable JComboBox, setSelectedItem ignores any other value.
            String aktuellerWert = host.configToDisplay(wert, "boolean");
            JComboBox<String> comboBox = new JComboBox<>(options);
            comboBox.setSelectedItem(aktuellerWert);
            comboBox.setPreferredSize(new Dimension(160, 36));

            JButton button = UIUtils.createSaveButton("Speichern", 100);
            // weightx is set on the caller's shared constraints, so it stays 0.0 for the rows
            // added afterwards.
            gbc.weightx = 0.0;
            ConfigFormRowBuilder.addRow(panel, gbc, label, comboBox, button, statusLabel);
            if (isDbOverridden) {
                ConfigGUIUtils.applyDbOverriddenStyle(label, comboBox, button, statusLabel);
            }

            button.addActionListener((ActionEvent e) -> {
                String ausgewaehlt = (String) comboBox.getSelectedItem();
                String neuerWert = host.displayToConfig(ausgewaehlt, "boolean");
                int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
                        "Sind Sie sicher, dass Sie '" + beschreibung + "' auf '" + ausgewaehlt + "' ändern möchten?",
                        "Änderung bestätigen", JOptionPane.YES_NO_OPTION);
                if (confirm == JOptionPane.YES_OPTION) {
                    // The old value is read before it is overwritten, so a restart is offered only
                    // for db.shared.enabled, and only when its value really changed, ignoring
                    // case.
                    String alterWert = Config.get(key, "");
                    Config.setValue(key, neuerWert);
                    if (Config.saveProperties()) {
                        ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "Gespeichert");
                        if ("db.shared.enabled".equals(key) && !neuerWert.equalsIgnoreCase(alterWert)) {
                            int restart = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
                                    "Das Programm muss neu gestartet werden. Jetzt neu starten?",
                                    "Neustart erforderlich",
                                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                            if (restart == JOptionPane.YES_OPTION) {
                                restartApplication();
                            }
                        }
                    } else {
                        CommonUtils.showError(panel, "Fehler beim Speichern der Konfiguration.");
                        ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler");
                    }
                }
            });
        }
    }

    /**
     * A null wert falls back to the stored value, defaulting to "Roboto". It then offers the same
     * six fonts as ConfigDesignPage, with the same legacy mapping and Roboto fallback.
     */
    public static void addFontConfigEntry(JPanel panel, GridBagConstraints gbc, String beschreibung, String wert, String key) {
        if (wert == null) {
            wert = Config.get(key, "Roboto");
        }
        if (wert == null) {
            wert = "Roboto";
        }

        JLabel label = new JLabel(beschreibung);
        label.setPreferredSize(new Dimension(200, 30));

        JLabel statusLabel = new JLabel(" ");
        statusLabel.setPreferredSize(new Dimension(100, 30));
        statusLabel.setForeground(new Color(0, 128, 0));

        String[] fonts = { "Roboto", "Segoe UI", "Arial", "Bahnschrift", "Calibri", "Inter" };
        JComboBox<String> comboBox = new JComboBox<>(fonts);

        boolean found = false;
        String wertNorm = normalizeLegacyAppFontChoice(wert);
        for (String font : fonts) {
            if (font.equals(wertNorm)) {
                comboBox.setSelectedItem(font);
                found = true;
                break;
            }
        }
        if (!found) {
            comboBox.setSelectedItem("Roboto");
        }

        comboBox.setPreferredSize(new Dimension(160, 36));

        JButton button = UIUtils.createSaveButton("Speichern", 100);
        gbc.weightx = 0.0;

        // Places label, combo, button and status in columns 0 to 3, then moves gridy to the next
        // row.
        gbc.gridx = 0;
        panel.add(label, gbc);
        gbc.gridx = 1;
        panel.add(comboBox, gbc);
        gbc.gridx = 2;
        panel.add(button, gbc);
        gbc.gridx = 3;
        panel.add(statusLabel, gbc);
        gbc.gridy++;

        // Unlike ConfigDesignPage, it saves and offers a restart even when the selected font
        // equals the stored one.
        button.addActionListener((ActionEvent e) -> {
            String neuerWert = (String) comboBox.getSelectedItem();
            int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
                    "Sind Sie sicher, dass Sie die Standard-Schriftart auf '" + neuerWert + "' ändern möchten?\n\n" +
                    "Die Änderung wird nach einem Neustart der Anwendung wirksam.",
                    "Schriftart ändern",
                    JOptionPane.YES_NO_OPTION);
            if (confirm == JOptionPane.YES_OPTION) {
                Config.setValue(key, neuerWert);
                if (Config.saveProperties()) {
                    ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "Gespeichert");
                    int restart = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
                            "Die Schriftart wurde geändert. Möchten Sie die Anwendung jetzt neu starten, damit die Änderung wirksam wird?",
                            "Neustart für Schriftart-Änderung", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (restart == JOptionPane.YES_OPTION) {
                        restartApplication();
                    }
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(panel), "Fehler beim Speichern der Schriftart-Einstellung.", "Fehler", JOptionPane.ERROR_MESSAGE);
                    ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler");
                }
            }
        });
    }
}
