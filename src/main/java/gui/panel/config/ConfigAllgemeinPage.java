/*
 * Builds the general-settings page of a configuration editor as a Swing panel and writes its
 * choices back into Config. Each call to create makes a private instance whose build method lays
 * out labelled combo boxes in a GridBagLayout. It registers them with the ConfigEditHost under the
 * "allgemein" tab, together with a save action for that tab. The save action converts the
 * displayed values through the host, writes them with Config setters and saveProperties, then
 * refreshes the country button through the stored Runnable. The country list is edited in a
 * separate modal dialog that saves as soon as OK is pressed, apart from the tab's save action.
 */
package gui.panel.config;

import core.Config;

import gui.panel.ConfigFormRowBuilder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import util.ConfigGUIUtils;
import util.UIUtils;

public final class ConfigAllgemeinPage {

    /**
     * Supplies the conversion between stored and displayed strings, field and save-action
     * registration, dirty-state syncing and save-success feedback; used by both build and the save
     * action.
     */
    private final ConfigEditHost host;

    /**
     * Assigned near the end of build; the save action runs it after a successful write so the
     * country button's enabled state and count match Config. It is null until build reaches that
     * point, hence the null checks.
     */
    private Runnable laenderAuswahlStatusUpdater;

    private ConfigAllgemeinPage(ConfigEditHost host) {
        this.host = host;
    }

    /**
     * Sole entry point; each call builds a fresh instance, so the listeners and the save action of
     * the returned page are bound to that instance and its host.
     */
    public static JPanel create(ConfigEditHost host) {
        return new ConfigAllgemeinPage(host).build();
    }

    private JPanel build() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Config.getAppConfigContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
        // This single constraints object is reused for every row, so any change to gridwidth or
        // insets carries into every row added after it.
        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();

        JLabel sectionTitle = new JLabel("Allgemeine Einstellungen");
        sectionTitle.setFont(Config.getAppFontH3());
        sectionTitle.setForeground(Config.getAppTextColor());
        // The title spans four grid columns with a larger bottom gap; gridwidth and insets are
        // reset right after so the field rows use one column and uniform padding.
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        gbc.insets = new Insets(0, 0, 12, 0);
        panel.add(sectionTitle, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(6, 12, 6, 12);

        // Moves below the title before the first field row is added.
        gbc.gridy++;
        // Only one language is offered and the combo is disabled; it is not registered with the
        // host, and the save action writes "de" whatever it shows.
        JComboBox<String> spracheCombo = new JComboBox<>(new String[]{"Deutsch"});
        spracheCombo.setSelectedItem("Deutsch");
        ConfigGUIUtils.applyConfigInputSize(spracheCombo);
        spracheCombo.setEnabled(false);
        spracheCombo.setToolTipText("Aktuell ist nur Deutsch verfügbar");
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Sprache"), spracheCombo);

        JComboBox<String> direktstartCombo = new JComboBox<>(new String[]{"Ja", "Nein"});
        // The stored value, "false" when absent, is converted by the host with the "boolean" kind
        // into the "Ja"/"Nein" text the combo holds.
        direktstartCombo.setSelectedItem(host.configToDisplay(Config.get("app.direktstart", "false"), "boolean"));
        ConfigGUIUtils.applyConfigInputSize(direktstartCombo);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Direktstart"), direktstartCombo);

        JLabel direktstartModusLabel = ConfigGUIUtils.createConfigEntryLabel("Direktstart-Modus");
        String[] modi = {"Produktion", "Kunde", "Admin"};
        JComboBox<String> comboBox = new JComboBox<>(modi);
        comboBox.setSelectedItem(host.configToDisplay(Config.get("app.modus", "produktion"), "modus"));
        ConfigGUIUtils.applyConfigInputSize(comboBox);
        // The mode combo and its label are enabled only while Direktstart shows "Ja"; this sets
        // the initial state and the listener below keeps it in step.
        boolean direktstartAktiv = "Ja".equals(direktstartCombo.getSelectedItem());
        comboBox.setEnabled(direktstartAktiv);
        direktstartModusLabel.setEnabled(direktstartAktiv);
        direktstartCombo.addActionListener(e -> {
            boolean aktiv = "Ja".equals(direktstartCombo.getSelectedItem());
            comboBox.setEnabled(aktiv);
            direktstartModusLabel.setEnabled(aktiv);
        });
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, direktstartModusLabel, comboBox);

        String[] benutzerDatumsformate = {"dd.MM.yyyy", "yyyy-MM-dd", "MM/dd/yyyy", "dd-MM-yyyy"};
        JComboBox<String> benutzerDatumsformatCombo = new JComboBox<>(benutzerDatumsformate);
        // Swing ignores setSelectedItem for a non-editable combo when the item is not in its list,
        // so a stored pattern outside these four leaves the first entry, "dd.MM.yyyy", selected.
        benutzerDatumsformatCombo.setSelectedItem(Config.getDateFormatPattern());
        ConfigGUIUtils.applyConfigInputSize(benutzerDatumsformatCombo);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Benutzer-Datumsformat"), benutzerDatumsformatCombo);

        // Ländercode-Konfiguration
        JComboBox<String> laenderKuerzelCombo = new JComboBox<>(new String[]{"Ja", "Nein"});
        // The boolean getter is turned into "true"/"false" text so it goes through the same host
        // conversion as the stored Direktstart value.
        laenderKuerzelCombo.setSelectedItem(host.configToDisplay(String.valueOf(Config.isCountryCodeDisplayEnabled()), "boolean"));
        ConfigGUIUtils.applyConfigInputSize(laenderKuerzelCombo);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Länderkürzel-Anzeige"), laenderKuerzelCombo);

        JComboBox<String> selektiveKuerzelCombo = new JComboBox<>(new String[]{"Ja", "Nein"});
        selektiveKuerzelCombo.setSelectedItem(host.configToDisplay(String.valueOf(Config.isCountryCodeSelectiveDisplay()), "boolean"));
        ConfigGUIUtils.applyConfigInputSize(selektiveKuerzelCombo);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Kürzel nur bei bestimmten Ländern"), selektiveKuerzelCombo);

        JButton laenderAuswahlButton = UIUtils.createStandardAdminButton("Länder auswählen", 320);
        laenderAuswahlButton.setPreferredSize(new Dimension(320, 36));
        laenderAuswahlButton.setMinimumSize(new Dimension(320, 36));
        laenderAuswahlButton.setMaximumSize(new Dimension(320, 36));
        // The button's enabled state follows the selective-display combo, not the general
        // country-code display combo above.
        laenderAuswahlButton.setEnabled("Ja".equals(selektiveKuerzelCombo.getSelectedItem()));
        String currentCountryCodes = Config.getCountryCodesForDisplay();
        // An empty stored list must give zero codes, because "".split(",") returns one empty
        // element. For example "DE,AT,CH" gives three codes and the text "Länder auswählen (3)".
        String[] currentCodes = currentCountryCodes.isEmpty() ? new String[0] : currentCountryCodes.split(",");
        StringBuilder buttonText = new StringBuilder("Länder auswählen");
        if (currentCodes.length > 0) {
            buttonText.append(" (").append(currentCodes.length).append(")");
        }
        laenderAuswahlButton.setText(buttonText.toString());

        laenderAuswahlButton.addActionListener(e -> showCountrySelectionDialog(laenderAuswahlButton));

        selektiveKuerzelCombo.addActionListener(e -> {
            laenderAuswahlButton.setEnabled("Ja".equals(selektiveKuerzelCombo.getSelectedItem()));
        });
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Länder für Kürzel-Anzeige"), laenderAuswahlButton);

        // Repeats the enabled-state and label logic above, but reads Config each time it runs, so
        // it reflects values saved after the page was built.
        Runnable updateLaenderAuswahlStatus = () -> {
            laenderAuswahlButton.setEnabled("Ja".equals(selektiveKuerzelCombo.getSelectedItem()));
            String countryCodes = Config.getCountryCodesForDisplay();
            String[] codes = countryCodes.isEmpty() ? new String[0] : countryCodes.split(",");
            StringBuilder newButtonText = new StringBuilder("Länder auswählen");
            if (codes.length > 0) {
                newButtonText.append(" (").append(codes.length).append(")");
            }
            laenderAuswahlButton.setText(newButtonText.toString());
        };
        this.laenderAuswahlStatusUpdater = updateLaenderAuswahlStatus;

        // These keys are page-local names, not the Config keys the save action writes; the country
        // selection is not registered here because its dialog saves it itself.
        host.registerComboField("allgemein.direktstart", "allgemein", direktstartCombo);
        host.registerComboField("allgemein.modus", "allgemein", comboBox);
        host.registerComboField("allgemein.datumsformat", "allgemein", benutzerDatumsformatCombo);
        host.registerComboField("allgemein.country.code.display", "allgemein", laenderKuerzelCombo);
        host.registerComboField("allgemein.country.code.selective", "allgemein", selektiveKuerzelCombo);
        // Runs after every combo is registered, so the tab's dirty state is taken from the initial
        // selections.
        host.dirtyState().syncTabAfterUiSettled("allgemein");

        // The save action captures the combos created above; the host decides when it runs.
        host.registerTabSaveAction("allgemein", () -> speichereAllgemeinFelder(
                panel, direktstartCombo, comboBox, benutzerDatumsformatCombo,
                laenderKuerzelCombo, selektiveKuerzelCombo));

        return ConfigGUIUtils.createConfigTabContentWrapper(panel);
    }

    private void speichereAllgemeinFelder(JPanel panel,
                                          JComboBox<String> direktstartCombo,
                                          JComboBox<String> modusCombo,
                                          JComboBox<String> benutzerDatumsformatCombo,
                                          JComboBox<String> laenderKuerzelCombo,
                                          JComboBox<String> selektiveKuerzelCombo) {
        // Language and password protection are written with fixed values on every save,
        // independent of any control on the page.
        Config.setValue("app.lang", "de");
        Config.setValue("app.direktstart", host.displayToConfig((String) direktstartCombo.getSelectedItem(), "boolean"));
        Config.setValue("app.modus", host.displayToConfig((String) modusCombo.getSelectedItem(), "modus"));
        Config.setValue("admin.password.protection", "false");
        // The casts rely on every combo here being built from String arrays.
        Config.setDateFormatPattern((String) benutzerDatumsformatCombo.getSelectedItem());
        Config.setCountryCodeDisplayEnabled(Boolean.parseBoolean(
                host.displayToConfig((String) laenderKuerzelCombo.getSelectedItem(), "boolean")));
        Config.setCountryCodeSelectiveDisplay(Boolean.parseBoolean(
                host.displayToConfig((String) selektiveKuerzelCombo.getSelectedItem(), "boolean")));

        // If writing fails, the error is shown and the method returns before the button refresh
        // and the success message; the Config setters above have already run by then.
        if (!Config.saveProperties()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                    "Fehler beim Speichern der Einstellungen.", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (laenderAuswahlStatusUpdater != null) {
            laenderAuswahlStatusUpdater.run();
        }
        host.showSaveSuccess();
    }

    private void showCountrySelectionDialog(JButton button) {
        // A fixed list of offered codes. A stored code missing from this list gets no checkbox, so
        // pressing OK saves a list without it.
        String[] availableCountries = {
                "DE", "AT", "CH", "IT", "FR", "LI", "BE", "NL", "LU", "ES", "PT", "GB", "IE",
                "DK", "SE", "NO", "FI", "PL", "CZ", "SK", "HU", "RO", "BG", "HR", "SI", "EE", "LV", "LT", "MT", "CY", "GR"
        };
        String currentSelection = Config.getCountryCodesForDisplay();
        String[] selectedCodes = currentSelection.isEmpty() ? new String[0] : currentSelection.split(",");

        // The dialog is modal and owned by the button's window, cast to Frame; setVisible at the
        // end blocks until the dialog is disposed.
        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(button), "Länder für Kürzel-Anzeige auswählen", true);
        dialog.setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        JLabel descriptionLabel = new JLabel("<html><b>Wählen Sie die Länder aus, für die Länderkürzel angezeigt werden sollen:</b></html>");
        descriptionLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        mainPanel.add(descriptionLabel, BorderLayout.NORTH);

        JPanel checkboxPanel = new JPanel();
        checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.Y_AXIS));

        List<JCheckBox> checkboxes = new ArrayList<>();
        Map<String, String> countryCodeToName = new HashMap<>();

        for (String countryCode : availableCountries) {
            // Each label joins the code and the name from Config, for example "DE - " followed by
            // the name returned for "DE".
            String countryName = Config.getCountryName(countryCode);
            String displayText = countryCode + " - " + countryName;
            countryCodeToName.put(countryCode, displayText);
            JCheckBox checkbox = new JCheckBox(displayText);
            // Preselection uses exact string matches against the stored codes, so any stored entry
            // must equal a listed code character for character.
            checkbox.setSelected(Arrays.asList(selectedCodes).contains(countryCode));
            // The code is kept as a client property so OK reads it back without parsing the label
            // text.
            checkbox.putClientProperty("countryCode", countryCode);
            checkboxes.add(checkbox);
            checkboxPanel.add(checkbox);
            checkboxPanel.add(Box.createVerticalStrut(5));
        }

        JScrollPane scrollPane = new JScrollPane(checkboxPanel);
        scrollPane.setPreferredSize(new Dimension(350, 300));
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        dialog.add(mainPanel, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout());
        UIUtils.applyStandardAdminDialogFooterStyle(footer);

        JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        leftButtons.setOpaque(false);

        JButton selectAllButton = UIUtils.createStandardAdminButton("Alle auswählen", 160);
        selectAllButton.addActionListener(e -> {
            for (JCheckBox checkbox : checkboxes) {
                checkbox.setSelected(true);
            }
        });

        JButton deselectAllButton = UIUtils.createStandardAdminButton("Alle abwählen", 160);
        deselectAllButton.addActionListener(e -> {
            for (JCheckBox checkbox : checkboxes) {
                checkbox.setSelected(false);
            }
        });

        leftButtons.add(selectAllButton);
        leftButtons.add(deselectAllButton);

        JPanel rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        rightButtons.setOpaque(false);

        JButton okButton = UIUtils.createStandardAdminButton("OK", 120);
        // OK collects the checked codes in the fixed list order and joins them with commas, so DE
        // and CH give "DE,CH" and none gives an empty string. It saves at once; on failure the
        // dialog stays open so the user can retry or cancel.
        okButton.addActionListener(e -> {
            List<String> selectedCountries = new ArrayList<>();
            for (JCheckBox checkbox : checkboxes) {
                if (checkbox.isSelected()) {
                    String countryCode = (String) checkbox.getClientProperty("countryCode");
                    if (countryCode != null) {
                        selectedCountries.add(countryCode);
                    }
                }
            }
            String countryCodes = String.join(",", selectedCountries);
            Config.setCountryCodesForDisplay(countryCodes);
            if (Config.saveProperties()) {
                StringBuilder newButtonText = new StringBuilder("Länder auswählen");
                if (!selectedCountries.isEmpty()) {
                    newButtonText.append(" (").append(selectedCountries.size()).append(")");
                }
                // Sets the label directly rather than through the stored Runnable; the count
                // equals what the updater would compute from the saved string.
                button.setText(newButtonText.toString());
                dialog.dispose();
            } else {
                JOptionPane.showMessageDialog(dialog, "Fehler beim Speichern der Länderauswahl!", "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });

        JButton cancelButton = UIUtils.createStandardAdminButton("Abbrechen", 120);
        // Config is written only in the OK handler, so cancelling leaves the stored selection
        // unchanged.
        cancelButton.addActionListener(e -> dialog.dispose());

        rightButtons.add(cancelButton);
        rightButtons.add(okButton);

        footer.add(leftButtons, BorderLayout.WEST);
        footer.add(rightButtons, BorderLayout.EAST);

        dialog.add(footer, BorderLayout.SOUTH);
        // Pressing Enter in the dialog triggers OK.
        dialog.getRootPane().setDefaultButton(okButton);

        dialog.pack();
        dialog.setLocationRelativeTo(button);
        dialog.setVisible(true);
    }

    /**
     * Runs the stored updater only if build has already assigned it.
     */
    private void updateLaenderAuswahlStatus() {
        if (laenderAuswahlStatusUpdater != null) {
            laenderAuswahlStatusUpdater.run();
        }
    }
}
