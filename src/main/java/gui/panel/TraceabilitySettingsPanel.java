/*
 * Swing settings panel for traceability and compliance. It builds four cards (activation, Los-ID,
 * origin, production) that a sidebar switches between, plus a footer with a log button and a save
 * button. loadConfiguration reloads the stored values from the database into the controls.
 * saveConfiguration writes every control back under the same keys to both Config and
 * TraceabilityConfig, then persists and pushes them to the shared store. The master checkbox
 * drives updateDependentSettings, which enables or locks all other controls. Log lines and footer
 * status refreshes go through the injected context.
 */
package gui.panel;

import core.Config;
import core.CountryComboUi;
import core.SharedConfigManager;
import core.TraceabilityConfig;

import dto.TraceabilityComplianceConfig;

import gui.UIConstants;
import gui.component.SidebarNav;
import gui.dialog.ProtokollDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import util.AdminPanelUtils;
import util.ConfigGUIUtils;
import util.LosNummerFormat;
import util.UIUtils;

/**
 * Panel für Einstellungen der Rückverfolgbarkeit/Compliance
 */
public class TraceabilitySettingsPanel extends JPanel {

    /** Hinweis zum Los-ID-Format (gilt nur für neue Lose). */
    private static final String LOS_FORMAT_HINWEIS =
        "<html><body style='font-size:11px;color:rgb(85,85,85);'>"
            + "Gilt nur für neu erzeugte Lose. Bestehende Los-IDs bleiben unverändert."
            + "</body></html>";

    /**
     * Receives every log line and footer status refresh; load, save and updateDependentSettings
     * all call it without a null check.
     */
    private final TraceabilityPanelContext context;

    /**
     * Heading label for a card, styled with the application's H3 font and text colour.
     */
    private static JLabel createConfigSectionTitle(String title) {
        JLabel label = new JLabel(title);
        label.setFont(Config.getAppFontH3());
        label.setForeground(Config.getAppTextColor());
        return label;
    }

    /**
     * Card body on a GridBagLayout; wrapSettingsCard later replaces this 12px bottom border on
     * every card it wraps.
     */
    private static JPanel createUntitledSectionPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Config.getAppConfigContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
        return panel;
    }

    /**
     * Takes the whole row across both columns and uses larger top and bottom spacing for the
     * title. The previous insets are restored so later rows that reuse the same constraints object
     * keep their normal spacing.
     */
    private static void addSectionTitleRow(JPanel panel, GridBagConstraints g, int row, String title) {
        g.gridy = row;
        traceabilityFormFullWidthCell(g);
        Insets prev = g.insets;
        g.insets = new Insets(12, 0, 6, 0);
        panel.add(createConfigSectionTitle(title), g);
        g.insets = prev;
    }

    /**
     * Starts from the shared config constraints but turns off fill and anchors top-left, so inputs
     * keep their preferred size instead of stretching.
     */
    private static GridBagConstraints traceabilitySectionGridBag() {
        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        return gbc;
    }

    /**
     * Every add in this class reuses one constraints object, so one of these three helpers must
     * set column, span and fill before each add; GridBagLayout copies the constraints when a
     * component is added.
     */
    private static void traceabilityFormLabelCell(GridBagConstraints g) {
        g.gridwidth = 1;
        g.gridx = 0;
        g.weightx = 0.0;
        g.fill = GridBagConstraints.NONE;
        g.anchor = GridBagConstraints.WEST;
    }

    /**
     * Field column 1, no extra width, so the field sits directly right of its label.
     */
    private static void traceabilityFormFieldCell(GridBagConstraints g) {
        g.gridwidth = 1;
        g.gridx = 1;
        g.weightx = 0.0;
        g.fill = GridBagConstraints.NONE;
        g.anchor = GridBagConstraints.WEST;
    }

    /**
     * Spans both columns and takes all extra horizontal width; used for titles, checkboxes and
     * hint text.
     */
    private static void traceabilityFormFullWidthCell(GridBagConstraints g) {
        g.gridwidth = 2;
        g.gridx = 0;
        g.weightx = 1.0;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.anchor = GridBagConstraints.WEST;
    }
    /**
     * The controls below stay null until the build methods called from the constructor assign
     * them; load, save and updateDependentSettings use them without null checks, except
     * losNummerFormatCombo.
     */
    private JCheckBox traceabilityEnabledCheckBox;
    private JCheckBox autoChargeCheckBox;
    private JCheckBox assignExistingCheckBox;
    private JComboBox<LosNummerFormat> losNummerFormatCombo;
    private JCheckBox autoOriginEnabledCheckBox;
    private JComboBox<String> autoOriginMethodComboBox;
    private JComboBox<String> herkunftslandDefaultComboBox;
    private JTextField juiceYieldFactorField;
    private JCheckBox autoMengeEnabledCheckBox;
    private JComboBox<String> autoMengeDefaultProduktionsmethodeComboBox;
    private JButton saveConfigButton;

    /**
     * Same panel with no log area below the settings.
     */
    public TraceabilitySettingsPanel(TraceabilityPanelContext context) {
        this(context, null);
    }

    /**
     * Optional mit Logausgabe unter den Einstellungen.
     */
    public TraceabilitySettingsPanel(TraceabilityPanelContext context, JPanel logPanel) {
        // Stored first because the listeners attached while building the content call the context
        // when they fire.
        this.context = context;

        setLayout(new BorderLayout());
        setBackground(Config.getAppConfigContentBgColor());
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // Building the content assigns all control fields, so every later method can rely on them.
        add(createContentPanel(), BorderLayout.CENTER);

        // The optional log panel is placed below the settings, separated by a 1px light grey top
        // line and a 12px gap.
        if (logPanel != null) {
            JPanel logWrapper = new JPanel(new BorderLayout());
            logWrapper.setBackground(Config.getAppContentBgColor());
            logWrapper.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(220, 220, 220)),
                BorderFactory.createEmptyBorder(12, 0, 0, 0)
            ));
            logWrapper.add(logPanel, BorderLayout.CENTER);
            add(logWrapper, BorderLayout.SOUTH);
        }
    }

    /** Aktuelle Compliance-Flags der GUI (Checkbox) für Modal-Freigabe ohne Reload aus DB. */
    public TraceabilityComplianceConfig getCurrentComplianceConfig() {
        // Reflects unsaved GUI state: all four compliance flags follow the single checkbox, for
        // example checked gives true, true, true, true. The stored config is read only when the
        // checkbox has not been built.
        if (traceabilityEnabledCheckBox != null) {
            boolean on = traceabilityEnabledCheckBox.isSelected();
            return new TraceabilityComplianceConfig(on, on, on, on);
        }
        return TraceabilityConfig.getComplianceConfigForFreigabe();
    }

    /**
     * Lädt die Konfiguration und aktualisiert die GUI
     */
    public void loadConfiguration() {
        // Order matters: reload from the database, drop obsolete keys, then refill the
        // production-method options before the stored method is selected, because a selection
        // needs its item to be in the list.
        try {
            // Einstellungen aus der Datenbank neu laden
            SharedConfigManager.reloadTraceabilitySettingsFromDatabase();

            TraceabilityConfig.purgeObsoleteSettingsKeys();

            // Lade Produktionsmethoden
            loadProduktionsmethodeOptions();

            // Keys read with a null default show up as unchecked or fallback values when missing;
            // only the country ("CH") and the yield ("0.7") have built-in defaults.
            String traceabilityEnabledValue = TraceabilityConfig.getTraceabilityValue("traceability.enabled", null);
            String autoChargeValue = TraceabilityConfig.getTraceabilityValue("charge.auto.generate", null);
            String assignExistingValue = TraceabilityConfig.getTraceabilityValue("charge.assign.existing", null);
            String autoOriginEnabledValue = TraceabilityConfig.getTraceabilityValue("traceability.auto.origin.enabled", null);
            String autoOriginMethodValue = TraceabilityConfig.getTraceabilityValue("traceability.auto.origin.method", null);
            String herkunftslandDefaultValue = TraceabilityConfig.getTraceabilityValue("traceability.herkunftsland.default", "CH");
            String juiceYieldFactorValue = TraceabilityConfig.getTraceabilityValue("traceability.prod.juice_yield_factor", "0.7");
            String autoMengeEnabledValue = TraceabilityConfig.getTraceabilityValue("traceability.auto.menge.enabled", null);
            String autoMengeDefaultProduktionsmethodeValue = TraceabilityConfig.getTraceabilityValue("traceability.auto.menge.default.produktionsmethode", null);

            // Boolean.parseBoolean gives true only for "true" in any letter case, so a stored
            // "yes" or "1" leaves the box unchecked.
            traceabilityEnabledCheckBox.setSelected(traceabilityEnabledValue != null ? Boolean.parseBoolean(traceabilityEnabledValue) : false);
            autoChargeCheckBox.setSelected(autoChargeValue != null ? Boolean.parseBoolean(autoChargeValue) : false);
            assignExistingCheckBox.setSelected(assignExistingValue != null ? Boolean.parseBoolean(assignExistingValue) : false);
            if (losNummerFormatCombo != null) {
                // The Los-ID format is taken from LosNummerFormat.aktuell(), not from the
                // traceability values read above.
                losNummerFormatCombo.setSelectedItem(LosNummerFormat.aktuell());
            }
            autoOriginEnabledCheckBox.setSelected(autoOriginEnabledValue != null ? Boolean.parseBoolean(autoOriginEnabledValue) : false);
            // A blank stored method falls back to "Auftraggeber", the only item in the combo. A
            // non-editable JComboBox ignores a value that is not among its items, so any other
            // stored value leaves the current selection unchanged.
            if (autoOriginMethodValue != null && !autoOriginMethodValue.trim().isEmpty()) {
                autoOriginMethodComboBox.setSelectedItem(autoOriginMethodValue);
            } else {
                autoOriginMethodComboBox.setSelectedItem("Auftraggeber");
            }
            // With a blank stored country the combo keeps its current selection; otherwise the
            // stored value is mapped to its display entry by CountryComboUi.
            if (herkunftslandDefaultValue != null && !herkunftslandDefaultValue.trim().isEmpty()) {
                CountryComboUi.selectCountryInComboByStoredValue(herkunftslandDefaultComboBox, herkunftslandDefaultValue.trim());
            }
            // The yield text is shown as stored, without checking that it is a number.
            juiceYieldFactorField.setText(juiceYieldFactorValue != null ? juiceYieldFactorValue : "0.7");
            autoMengeEnabledCheckBox.setSelected(autoMengeEnabledValue != null ? Boolean.parseBoolean(autoMengeEnabledValue) : false);
            
            // Lade Standard-Produktionsmethode (standardmäßig "Keine" wenn leer)
            // Normalisiere: null, leer oder "Standard" -> "Keine"
            String produktionsmethodeValue = (autoMengeDefaultProduktionsmethodeValue != null && !autoMengeDefaultProduktionsmethodeValue.trim().isEmpty()) 
                ? autoMengeDefaultProduktionsmethodeValue.trim() 
                : null;
            // Trimming happens first, so for example " standard " becomes "standard", which
            // matches case-insensitively and is shown as "Keine"; missing or blank values also
            // become "Keine".
            if (produktionsmethodeValue == null || produktionsmethodeValue.isEmpty() || "Standard".equalsIgnoreCase(produktionsmethodeValue)) {
                produktionsmethodeValue = "Keine";
            }
            // Setze die Auswahl in der ComboBox
            autoMengeDefaultProduktionsmethodeComboBox.setSelectedItem(produktionsmethodeValue);
            // Falls die Auswahl nicht funktioniert hat, ohne Beachtung der Groß-/Kleinschreibung suchen
            if (!produktionsmethodeValue.equals(autoMengeDefaultProduktionsmethodeComboBox.getSelectedItem())) {
                for (int i = 0; i < autoMengeDefaultProduktionsmethodeComboBox.getItemCount(); i++) {
                    String item = autoMengeDefaultProduktionsmethodeComboBox.getItemAt(i);
                    if (item != null && item.equalsIgnoreCase(produktionsmethodeValue)) {
                        autoMengeDefaultProduktionsmethodeComboBox.setSelectedIndex(i);
                        break;
                    }
                }
                // Falls immer noch keine Auswahl, füge den gespeicherten Wert hinzu und wähle ihn aus
                if (!produktionsmethodeValue.equalsIgnoreCase(String.valueOf(autoMengeDefaultProduktionsmethodeComboBox.getSelectedItem())) && !"Keine".equals(produktionsmethodeValue)) {
                    autoMengeDefaultProduktionsmethodeComboBox.addItem(produktionsmethodeValue);
                    autoMengeDefaultProduktionsmethodeComboBox.setSelectedItem(produktionsmethodeValue);
                } else if (!produktionsmethodeValue.equalsIgnoreCase(String.valueOf(autoMengeDefaultProduktionsmethodeComboBox.getSelectedItem()))) {
                    // Fallback: Setze "Keine" als Standard
                    autoMengeDefaultProduktionsmethodeComboBox.setSelectedItem("Keine");
                }
            }

            // Runs after all values are set. If the stored master flag is false, this unchecks the
            // two Los-ID boxes in the GUI even when true was stored, and the next save writes
            // false.
            updateDependentSettings();
            // Aktualisiere die Anzeige des Traceability-Status im Footer
            SwingUtilities.invokeLater(() -> context.updateFooterStatus());
            context.logMessage("Konfiguration geladen");
        } catch (Exception e) {
            context.logMessage("Fehler beim Laden der Konfiguration: " + e.getMessage());
        }
    }

    /**
     * Tab actions and cardPanel.add must use the same card names ("allgemein", "los", "herkunft",
     * "produktion"); a name used only on one side leaves its tab showing no card.
     */
    private JPanel createContentPanel() {
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(Config.getAppConfigContentBgColor());

        Color contentAreaGray = Config.getAppConfigContentBgColor();
        CardLayout cardLayout = new CardLayout();
        JPanel cardPanel = ConfigEditorLayoutSupport.createCardPanel(cardLayout);
        cardPanel.setBackground(contentAreaGray);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        SidebarNav navPanel = new SidebarNav("Einstellungen");
        navPanel.addSection("Allgemein");
        // After each card switch the card panel is revalidated so the surrounding scroll pane
        // recomputes its size for the new card.
        navPanel.addTab("Aktivierung", () -> {
            cardLayout.show(cardPanel, "allgemein");
            ConfigEditorLayoutSupport.revalidateAfterCardSwitch(cardPanel);
        });
        navPanel.addSection("Identifikation");
        navPanel.addTab("Los-ID", () -> {
            cardLayout.show(cardPanel, "los");
            ConfigEditorLayoutSupport.revalidateAfterCardSwitch(cardPanel);
        });
        navPanel.addSection("Prozesse");
        navPanel.addTab("Herkunft", () -> {
            cardLayout.show(cardPanel, "herkunft");
            ConfigEditorLayoutSupport.revalidateAfterCardSwitch(cardPanel);
        });
        navPanel.addTab("Produktion", () -> {
            cardLayout.show(cardPanel, "produktion");
            ConfigEditorLayoutSupport.revalidateAfterCardSwitch(cardPanel);
        });

        // These calls create and assign all control fields except saveConfigButton, which the
        // footer builder below assigns.
        cardPanel.add(wrapSettingsCard(buildAllgemeinSettingsPanel()), "allgemein");
        cardPanel.add(wrapSettingsCard(buildLosSettingsColumnPanel()), "los");
        cardPanel.add(wrapSettingsCard(buildHerkunftSettingsPanel()), "herkunft");
        cardPanel.add(wrapSettingsCard(buildProduktionSettingsPanel()), "produktion");

        JScrollPane mainScrollPane = ConfigEditorLayoutSupport.createCardEditorScrollPane(cardPanel, contentAreaGray);

        JPanel body = new JPanel(new BorderLayout());
        body.setOpaque(false);
        body.add(navPanel, BorderLayout.WEST);
        body.add(mainScrollPane, BorderLayout.CENTER);
        contentPanel.add(body, BorderLayout.CENTER);
        contentPanel.add(buildSettingsFooter(), BorderLayout.SOUTH);

        // Start on the first card and mark the first sidebar tab, so the visible card and the
        // highlighted tab agree.
        cardLayout.show(cardPanel, "allgemein");
        navPanel.selectFirst();

        return contentPanel;
    }

    /**
     * Activation card with only the master checkbox. Each click reruns updateDependentSettings,
     * which also logs a status line.
     */
    private JPanel buildAllgemeinSettingsPanel() {
        JPanel panel = createUntitledSectionPanel();
        GridBagConstraints g = traceabilitySectionGridBag();
        int r = 0;
        addSectionTitleRow(panel, g, r++, "Rückverfolgbarkeit");
        g.gridy = r++;
        traceabilityFormFullWidthCell(g);
        traceabilityEnabledCheckBox = new JCheckBox("Rückverfolgbarkeit aktivieren");
        traceabilityEnabledCheckBox.setFont(Config.getAppTextFont());
        traceabilityEnabledCheckBox.setForeground(Config.getAppTextColor());
        traceabilityEnabledCheckBox.setToolTipText("Schaltet Los-IDs, Freigabe-Compliance und abhängige Einstellungen ein oder aus.");
        traceabilityEnabledCheckBox.addActionListener(e -> updateDependentSettings());
        panel.add(traceabilityEnabledCheckBox, g);
        return panel;
    }

    /** Innenrand links und unten für jede Einstellungskarte. */
    private JPanel wrapSettingsCard(JPanel section) {
        // Math.max(24, 24) always yields 24. This border replaces the one from
        // createUntitledSectionPanel, leaving 24px on the left and at the bottom.
        int bottomInset = Math.max(24, 24);
        section.setBorder(BorderFactory.createEmptyBorder(0, 24, bottomInset, 0));
        return ConfigEditorLayoutSupport.wrapPanelForCardLayout(section, Config.getAppConfigContentBgColor());
    }

    /** Footer mit Protokoll- und Speichern-Button. */
    private JPanel buildSettingsFooter() {
        // Footer with the log button on one side and the save button on the other, laid out by
        // AdminPanelUtils.
        Dimension footerBtn = UIConstants.FOOTER_BUTTON_SIZE_ADMIN;
        saveConfigButton = UIUtils.createFooterButton("Einstellungen speichern", footerBtn,
            e -> saveConfiguration(), true);
        // In read-only client mode the button is disabled up front; saveConfiguration checks the
        // same flag again.
        if (SharedConfigManager.isReadOnly()) {
            saveConfigButton.setEnabled(false);
            saveConfigButton.setToolTipText("Client-Modus: Änderungen nur am Server-PC möglich");
        }
        // Keeps the standard footer width unless the label needs more. For example, a standard
        // width of 140 and a preferred width of 170 give 178.
        int saveW = Math.max(footerBtn.width, saveConfigButton.getPreferredSize().width + 8);
        // Preferred, minimum and maximum are set to one size so the footer layout neither
        // stretches nor shrinks the button.
        Dimension saveSize = new Dimension(saveW, footerBtn.height);
        saveConfigButton.setPreferredSize(saveSize);
        saveConfigButton.setMinimumSize(saveSize);
        saveConfigButton.setMaximumSize(saveSize);
        JButton protokollButton = UIUtils.createFooterButton("Protokoll", footerBtn,
            e -> {
                // The owner window is looked up at click time; it is whatever window currently
                // contains this panel.
                Window w = SwingUtilities.getWindowAncestor(this);
                ProtokollDialog.showTraceabilityProtokoll(w);
            }, true);
        protokollButton.setToolTipText("Protokoll in eigenständigem Fenster öffnen");
        return AdminPanelUtils.createFooter(protokollButton, saveConfigButton);
    }

    /**
     * Origin card: title, auto-origin checkbox, origin method, default production method (stored
     * under the auto.menge key although it sits on this card) and default country.
     */
    private JPanel buildHerkunftSettingsPanel() {
        JPanel herkunftSection = createUntitledSectionPanel();
        GridBagConstraints sg = traceabilitySectionGridBag();
        int sy = 0;
        addSectionTitleRow(herkunftSection, sg, sy++, "Automatische Herkunftseintragung");
        autoOriginEnabledCheckBox = new JCheckBox("Automatische Herkunftseintragung aktivieren");
        autoOriginEnabledCheckBox.setFont(Config.getAppTextFont());
        sg.gridy = sy++;
        traceabilityFormFullWidthCell(sg);
        herkunftSection.add(autoOriginEnabledCheckBox, sg);
        // "Auftraggeber" is the only choice, and load and save both fall back to it.
        autoOriginMethodComboBox = new JComboBox<>(new String[]{"Auftraggeber"});
        autoOriginMethodComboBox.setFont(Config.getAppTextFont());
        ConfigGUIUtils.applyConfigInputSize(autoOriginMethodComboBox);
        sg.gridy = sy;
        traceabilityFormLabelCell(sg);
        herkunftSection.add(ConfigGUIUtils.createConfigEntryLabel("Herkunftsmethode:"), sg);
        traceabilityFormFieldCell(sg);
        herkunftSection.add(autoOriginMethodComboBox, sg);
        sy++;

        sg.gridy = sy;
        traceabilityFormLabelCell(sg);
        herkunftSection.add(ConfigGUIUtils.createConfigEntryLabel("Standard-Produktionsmethode:"), sg);
        // Created empty and filled by loadProduktionsmethodeOptions during loadConfiguration.
        autoMengeDefaultProduktionsmethodeComboBox = new JComboBox<>();
        autoMengeDefaultProduktionsmethodeComboBox.setFont(Config.getAppTextFont());
        ConfigGUIUtils.applyConfigInputSize(autoMengeDefaultProduktionsmethodeComboBox);
        traceabilityFormFieldCell(sg);
        herkunftSection.add(autoMengeDefaultProduktionsmethodeComboBox, sg);
        sy++;

        sg.gridy = sy;
        traceabilityFormLabelCell(sg);
        JLabel hlandLabel = ConfigGUIUtils.createConfigEntryLabel("Standard-Herkunftsland:");
        hlandLabel.setToolTipText("Standard-Land für neue Herkünfte (z.B. bei Zukauf, Lohnanlieferung).");
        herkunftSection.add(hlandLabel, sg);
        herkunftslandDefaultComboBox = new JComboBox<>();
        // The combo holds display names. Load maps a stored value to its entry, and save maps the
        // selection back to an ISO code through CountryComboUi.
        CountryComboUi.fillCountryComboBoxWithDisplayNames(herkunftslandDefaultComboBox);
        herkunftslandDefaultComboBox.setFont(Config.getAppTextFont());
        ConfigGUIUtils.applyConfigInputSize(herkunftslandDefaultComboBox);
        traceabilityFormFieldCell(sg);
        herkunftSection.add(herkunftslandDefaultComboBox, sg);
        return herkunftSection;
    }

    /**
     * Production card: juice yield factor field, then the auto-quantity checkbox under its own
     * title.
     */
    private JPanel buildProduktionSettingsPanel() {
        JPanel produktionSection = createUntitledSectionPanel();
        GridBagConstraints pg = traceabilitySectionGridBag();
        int py = 0;
        addSectionTitleRow(produktionSection, pg, py++, "Produktions-Einstellungen");
        pg.gridy = py;
        traceabilityFormLabelCell(pg);
        produktionSection.add(ConfigGUIUtils.createConfigEntryLabel("Durchschnittliche Saftausbeute:"), pg);
        juiceYieldFactorField = new JTextField(8);
        juiceYieldFactorField.setFont(Config.getAppTextFont());
        ConfigGUIUtils.applyConfigInputSize(juiceYieldFactorField);
        traceabilityFormFieldCell(pg);
        produktionSection.add(juiceYieldFactorField, pg);
        py++;

        addSectionTitleRow(produktionSection, pg, py++, "Rohmasse der Herkunft");
        autoMengeEnabledCheckBox = new JCheckBox("Automatisch aus Liter und Saftausbeute berechnen");
        autoMengeEnabledCheckBox.setFont(Config.getAppTextFont());
        // Per the tooltip, 700 litres at a yield of 0.7 give 700 / 0.7 = 1000 kg raw mass. The
        // calculation itself is done elsewhere; this panel only stores the flag and the factor.
        autoMengeEnabledCheckBox.setToolTipText("<html>Nach dem Speichern wird die Rohmasse (kg) aus der Liter-Menge der Produktion<br>"
            + "geteilt durch den Saftausbeute-Faktor berechnet (kg = Liter / Ausbeute)<br>"
            + "und gespeichert – sofern für das Los noch keine Menge manuell erfasst wurde.<br>"
            + "Manuell eingetragene Mengen bleiben unverändert.</html>");
        pg.gridy = py;
        traceabilityFormFullWidthCell(pg);
        produktionSection.add(autoMengeEnabledCheckBox, pg);
        return produktionSection;
    }

    /**
     * Los-ID card: auto-generation, assignment of existing productions, number format and a hint
     * that format changes only affect new lots.
     */
    private JPanel buildLosSettingsColumnPanel() {
        JPanel panel = createUntitledSectionPanel();
        GridBagConstraints g = traceabilitySectionGridBag();
        int r = 0;
        addSectionTitleRow(panel, g, r++, "Los-ID");

        g.gridy = r++;
        traceabilityFormFullWidthCell(g);
        autoChargeCheckBox = new JCheckBox("Automatische Los-ID-Generierung");
        autoChargeCheckBox.setFont(Config.getAppTextFont());
        // These boxes can only be clicked while the master flag is on, so their listener only
        // refreshes enable states and logs.
        autoChargeCheckBox.addActionListener(e -> updateDependentSettings());
        panel.add(autoChargeCheckBox, g);

        g.gridy = r++;
        traceabilityFormFullWidthCell(g);
        assignExistingCheckBox = new JCheckBox("Bestehende Produktionen automatisch zuweisen");
        assignExistingCheckBox.setFont(Config.getAppTextFont());
        assignExistingCheckBox.addActionListener(e -> updateDependentSettings());
        panel.add(assignExistingCheckBox, g);

        g.gridy = r;
        traceabilityFormLabelCell(g);
        panel.add(ConfigGUIUtils.createConfigEntryLabel("Format:"), g);
        // Offers every LosNummerFormat value, preselected from LosNummerFormat.aktuell();
        // loadConfiguration applies it again.
        losNummerFormatCombo = new JComboBox<>(LosNummerFormat.values());
        losNummerFormatCombo.setFont(Config.getAppTextFont());
        ConfigGUIUtils.applyConfigInputSize(losNummerFormatCombo);
        losNummerFormatCombo.setSelectedItem(LosNummerFormat.aktuell());
        losNummerFormatCombo.setToolTipText(
            "Datum + Nummer (Standard), Jahr + Nummer oder rein fortlaufend. "
                + "Wechsel wirkt nicht rückwirkend auf bestehende Lose.");
        traceabilityFormFieldCell(g);
        panel.add(losNummerFormatCombo, g);
        r++;

        g.gridy = r;
        traceabilityFormFullWidthCell(g);
        JLabel losHint = new JLabel(LOS_FORMAT_HINWEIS);
        // Plain 11pt font to match the size in the hint's inline HTML style.
        losHint.setFont(Config.getAppFont().deriveFont(java.awt.Font.PLAIN, 11f));
        panel.add(losHint, g);
        return panel;
    }

    /**
     * Lädt die verfügbaren Produktionsmethode-Optionen in die ComboBox
     */
    private void loadProduktionsmethodeOptions() {
        // Guards against being called before the origin card has built the combo.
        if (autoMengeDefaultProduktionsmethodeComboBox == null) {
            return;
        }
        
        // Entferne alle bestehenden Items
        autoMengeDefaultProduktionsmethodeComboBox.removeAllItems();
        
        // Füge "Keine" als Option hinzu
        autoMengeDefaultProduktionsmethodeComboBox.addItem("Keine");
        
        // Lade verfügbare Produktionsmethoden
        List<String> produktionsmethoden = TraceabilityConfig.getProduktionsmethodeOptions();
        
        for (String pm : produktionsmethoden) {
            autoMengeDefaultProduktionsmethodeComboBox.addItem(pm);
        }
    }

    /**
     * Called by the three checkbox listeners, by load and by save. The master checkbox alone
     * decides whether the nine dependent controls are enabled, and each call writes one log line.
     */
    private void updateDependentSettings() {
        boolean traceabilityEnabled = traceabilityEnabledCheckBox.isSelected();

        // Abhängige Checkboxen und Felder aktivieren/deaktivieren
        autoChargeCheckBox.setEnabled(traceabilityEnabled);
        assignExistingCheckBox.setEnabled(traceabilityEnabled);
        if (losNummerFormatCombo != null) {
            losNummerFormatCombo.setEnabled(traceabilityEnabled);
        }
        autoOriginEnabledCheckBox.setEnabled(traceabilityEnabled);
        autoOriginMethodComboBox.setEnabled(traceabilityEnabled);
        herkunftslandDefaultComboBox.setEnabled(traceabilityEnabled);
        juiceYieldFactorField.setEnabled(traceabilityEnabled);
        autoMengeEnabledCheckBox.setEnabled(traceabilityEnabled);
        autoMengeDefaultProduktionsmethodeComboBox.setEnabled(traceabilityEnabled);

        // Falls Rückverfolgbarkeit deaktiviert wird, Los-ID-Einstellungen zurücksetzen
        if (!traceabilityEnabled) {
            // Only the two Los-ID boxes are unchecked; the other dependent values keep their state
            // while locked. The change reaches storage only at the next save.
            autoChargeCheckBox.setSelected(false);
            assignExistingCheckBox.setSelected(false);
        }

        if (traceabilityEnabled) {
            context.logMessage("Rückverfolgbarkeit aktiviert - alle Features verfügbar");
        } else {
            context.logMessage("Rückverfolgbarkeit deaktiviert - Features gesperrt");
        }
    }

    /**
     * Second read-only check, so that saving is refused even if the button were enabled.
     */
    private void saveConfiguration() {
        if (SharedConfigManager.isReadOnly()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Client-Modus: Änderungen an den Einstellungen sind nur am Server-PC möglich.",
                "Read-Only Modus", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        try {
            // Lokales Config setzen
            boolean traceabilityEnabled = traceabilityEnabledCheckBox.isSelected();
            Config.setValue("traceability.enabled", String.valueOf(traceabilityEnabled));
            TraceabilityConfig.setTraceabilityValue("traceability.enabled", String.valueOf(traceabilityEnabled));
            // charge.useLos is always written as "false", regardless of the GUI.
            Config.setValue("charge.useLos", "false");
            TraceabilityConfig.setTraceabilityValue("charge.useLos", "false");

            boolean autoChargeEnabled = autoChargeCheckBox.isSelected();
            Config.setValue("charge.auto.generate", String.valueOf(autoChargeEnabled));
            TraceabilityConfig.setTraceabilityValue("charge.auto.generate", String.valueOf(autoChargeEnabled));

            boolean assignExistingEnabled = assignExistingCheckBox.isSelected();
            Config.setValue("charge.assign.existing", String.valueOf(assignExistingEnabled));
            TraceabilityConfig.setTraceabilityValue("charge.assign.existing", String.valueOf(assignExistingEnabled));

            // A missing combo or an empty selection falls back to DATUM. This key goes to Config
            // and syncFromLocalConfigChange rather than to
            // TraceabilityConfig.setTraceabilityValue.
            LosNummerFormat losFormat = losNummerFormatCombo != null
                ? (LosNummerFormat) losNummerFormatCombo.getSelectedItem()
                : LosNummerFormat.DATUM;
            if (losFormat == null) {
                losFormat = LosNummerFormat.DATUM;
            }
            Config.setValue("los.nummer.format", losFormat.configWert());
            SharedConfigManager.syncFromLocalConfigChange("los.nummer.format", losFormat.configWert());

            boolean autoOriginEnabled = autoOriginEnabledCheckBox.isSelected();
            Config.setValue("traceability.auto.origin.enabled", String.valueOf(autoOriginEnabled));
            TraceabilityConfig.setTraceabilityValue("traceability.auto.origin.enabled", String.valueOf(autoOriginEnabled));

            String autoOriginMethod = (String) autoOriginMethodComboBox.getSelectedItem();
            Config.setValue("traceability.auto.origin.method", autoOriginMethod != null ? autoOriginMethod : "Auftraggeber");
            TraceabilityConfig.setTraceabilityValue("traceability.auto.origin.method", autoOriginMethod != null ? autoOriginMethod : "Auftraggeber");

            // The display selection is converted to an ISO code; a null or empty result is stored
            // as "CH".
            Object herkunftslandSel = herkunftslandDefaultComboBox.getSelectedItem();
            String codeFromCombo = CountryComboUi.countryComboSelectionToIsoCode(herkunftslandSel);
            String herkunftslandDefault = (codeFromCombo != null && !codeFromCombo.isEmpty()) ? codeFromCombo : "CH";
            Config.setValue("traceability.herkunftsland.default", herkunftslandDefault);
            TraceabilityConfig.setTraceabilityValue("traceability.herkunftsland.default", herkunftslandDefault);

            // The yield is stored as typed, with no parsing or range check here.
            Config.setValue("traceability.prod.juice_yield_factor", juiceYieldFactorField.getText());
            TraceabilityConfig.setTraceabilityValue("traceability.prod.juice_yield_factor", juiceYieldFactorField.getText());

            boolean autoMengeEnabled = autoMengeEnabledCheckBox.isSelected();
            Config.setValue("traceability.auto.menge.enabled", String.valueOf(autoMengeEnabled));
            TraceabilityConfig.setTraceabilityValue("traceability.auto.menge.enabled", String.valueOf(autoMengeEnabled));

            String produktionsmethode = autoMengeDefaultProduktionsmethodeComboBox.getSelectedItem() != null 
                ? autoMengeDefaultProduktionsmethodeComboBox.getSelectedItem().toString() 
                : "";
            // Bei "Keine" oder leerer Auswahl wird ein leerer String gespeichert
            if ("Keine".equals(produktionsmethode) || produktionsmethode == null || produktionsmethode.trim().isEmpty()) {
                produktionsmethode = "";
            }
            Config.setValue("traceability.auto.menge.default.produktionsmethode", produktionsmethode);
            TraceabilityConfig.setTraceabilityValue("traceability.auto.menge.default.produktionsmethode", produktionsmethode);

            // Lokale Config persistieren
            Config.saveProperties();
            TraceabilityConfig.saveTraceabilityConfig();
            TraceabilityConfig.pushSettingsTabKeysToShared(true);

            // GUI aktualisieren und protokollieren
            updateDependentSettings();
            // Aktualisiere die Anzeige des Traceability-Status im Footer
            SwingUtilities.invokeLater(() -> context.updateFooterStatus());
            context.logMessage("Konfiguration erfolgreich gespeichert");

            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Einstellungen gespeichert!", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            context.logMessage("Fehler beim Speichern der Konfiguration: " + e.getMessage());
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Speichern: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }
}
