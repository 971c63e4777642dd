/*
 * Builds a Swing settings panel for PDF output options: address-field side, letterhead form,
 * whether the delivery note shows price columns, and its intro text. The constructor calls
 * initializeComponents, which reads each option from Config into a widget and lays the rows out on
 * a three-column GridBagLayout. speichern maps the widgets back to stored strings, writes each to
 * Config, mirrors it through SharedConfigManager, and then persists the properties, firing a
 * change event only if that succeeds. In standalone mode the content scrolls and a footer offers
 * Save and Back; in embedded mode both are left out, so the host has to call speichern itself.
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import util.AdminPanelUtils;
import util.LogManager;
import util.UIUtils;

/**
 * Panel zur Verwaltung der PDF-Layout-Einstellungen
 */
public class PdfLayoutPanel extends JPanel {

    private static final LogManager logger = LogManager.getInstance();
    /**
     * Stored as "ch_rechts" or "din_links"; when loading, any other value shows as the left
     * layout.
     */
    private static final String KEY_ADRESS_LAYOUT = "pdf.brief.adressLayout";
    /**
     * Stored as "b" or "a"; when loading, any value other than "b" shows as Form A.
     */
    private static final String KEY_BRIEF_FORM = "pdf.brief.form";
    /**
     * Stored as the text of a boolean, produced by String.valueOf in speichern.
     */
    private static final String KEY_PREIS_SPALTEN = "lieferschein.preisSpaltenAnzeigen";

    /** Mindestzeilen für das Einleitungstext-Feld. */
    private static final int EINLEITUNG_MIN_ROWS = 3;

    /** Innenabstand oben und unten zusammen zwischen Rand und der ersten/letzten Textzeile. */
    private static final int EINLEITUNG_INNER_PAD_V = 12;

    /** Äußere Linie zusätzlich zu {@link #EINLEITUNG_INNER_PAD_V} (1px oben und unten). */
    private static final int EINLEITUNG_BORDER_V = 2;

    /** Zuschlag für den Rahmen des Scrollbereichs in der Höhe. */
    private static final int EINLEITUNG_SCROLL_CHROME = 4;

    /**
     * Only the Back button's action uses this, and that button exists only in standalone mode.
     */
    private final MainFrameAdmin parent;
    /** Eingebettet: keine Scrollleiste, keine Footer-Buttons. */
    private final boolean embeddedInAllgemeineEinstellungen;
    /**
     * initializeComponents assigns these widget fields once, and speichern reads them, so saving
     * relies on the constructor having run to completion.
     */
    private JComboBox<String> comboAdressLayout;
    private JComboBox<String> comboBriefForm;
    private JCheckBox cbPreisSpalten;
    private JTextArea einleitungArea;
    private JLabel statusLabel;

    public PdfLayoutPanel(MainFrameAdmin parent) {
        this(parent, false);
    }

    /**
     * @param parent                         Hauptfenster (Navigation / Footer)
     * @param embeddedInAllgemeineEinstellungen true = Inhalt in den allgemeinen Einstellungen;
     *                                          keine Scrollleiste, keine Speichern/Zurück-Buttons
     */
    public PdfLayoutPanel(MainFrameAdmin parent, boolean embeddedInAllgemeineEinstellungen) {
        this.parent = parent;
        this.embeddedInAllgemeineEinstellungen = embeddedInAllgemeineEinstellungen;
        setLayout(new BorderLayout());
        // Uses the same background choice as contentBg in initializeComponents, so the panel and
        // its children match.
        setBackground(embeddedInAllgemeineEinstellungen ? Config.getAppConfigContentBgColor() : Color.WHITE);
        initializeComponents();
    }

    private void initializeComponents() {
        final Color contentBg = embeddedInAllgemeineEinstellungen
                ? Config.getAppConfigContentBgColor()
                : Color.WHITE;

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(contentBg);
        // When embedded, the top, left and right padding drop to 0 so the title sits flush with
        // the host's content; only the 10px bottom gap remains.
        header.setBorder(BorderFactory.createEmptyBorder(
                embeddedInAllgemeineEinstellungen ? 0 : 20,
                embeddedInAllgemeineEinstellungen ? 0 : 20,
                10,
                embeddedInAllgemeineEinstellungen ? 0 : 20));
        JLabel titleLabel = new JLabel("PDF-Dokumente");
        if (embeddedInAllgemeineEinstellungen) {
            titleLabel.setFont(Config.getAppFontH3());
        } else {
            titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 24f));
        }
        titleLabel.setForeground(Config.getAppTextColor());
        header.add(titleLabel, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBackground(contentBg);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(
                10,
                embeddedInAllgemeineEinstellungen ? 0 : 20,
                20,
                embeddedInAllgemeineEinstellungen ? 0 : 20));

        // A single constraints object is reused for every row. Each row changes gridx, gridwidth,
        // fill and anchor and then partly resets them, so a new row inherits whatever the previous
        // row left unset. Labels go in column 0 and controls span columns 1–2; full-width items
        // span all 3.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        gbc.gridx = 0;
        gbc.gridy = 0;
        JLabel intro = new JLabel("<html>Hier wird das Erscheinungsbild aller ausgegebenen PDF-Dokumente festgelegt. "
                + "Die Einstellungen gelten – sofern zutreffend – für Lieferschein, Datenschutz-Auskunft und "
                + "Rückruf-Anschreiben.</html>");
        intro.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
        intro.setForeground(new Color(100, 100, 100));
        // The intro spans all three columns, and gridwidth is set back to 1 immediately afterwards
        // so the following rows do not inherit the span.
        gbc.gridwidth = 3;
        contentPanel.add(intro, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        // addSectionLabel advances gridy itself and leaves fill as NONE, which is why the label
        // row below sets only gridx, gridwidth and anchor.
        addSectionLabel(contentPanel, gbc, "Briefkopf & Adressfeld");

        JLabel lblAdressLayout = new JLabel("Adressfeld in PDF-Briefen:");
        lblAdressLayout.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        contentPanel.add(lblAdressLayout, gbc);

        comboAdressLayout = new JComboBox<>(new String[] {"Empfänger links", "Empfänger rechts"});
        comboAdressLayout.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        UIUtils.applyRoundedFilterFieldStyle(comboAdressLayout);
        comboAdressLayout.setToolTipText("Links: DIN 5008; rechts: Schweiz/Fensterbrief. Gilt für Lieferschein, "
                + "Datenschutz-Auskunft und Rückruf-Anschreiben.");
        String adressLayoutKey = Config.get(KEY_ADRESS_LAYOUT, "din_links");
        // Only "ch_rechts", trimmed and compared case-insensitively, selects index 1; the default
        // "din_links" or any unknown value selects index 0.
        comboAdressLayout.setSelectedIndex("ch_rechts".equalsIgnoreCase(adressLayoutKey.trim()) ? 1 : 0);

        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        contentPanel.add(comboAdressLayout, gbc);
        // After a control that spans two columns, these lines restore the defaults for a label row
        // and move to the next row.
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy++;

        JLabel lblBriefForm = new JLabel("Briefkopf-Form:");
        lblBriefForm.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        contentPanel.add(lblBriefForm, gbc);

        comboBriefForm = new JComboBox<>(new String[] {"Form A (Briefkopf 27 mm)", "Form B (Briefkopf 45 mm)"});
        comboBriefForm.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        UIUtils.applyRoundedFilterFieldStyle(comboBriefForm);
        comboBriefForm.setToolTipText("Form A: kompakter Briefkopf (27 mm), Adressfeld und Titel weiter oben. "
                + "Form B: hoher Briefkopf (45 mm). Gilt für Lieferschein, Datenschutz-Auskunft und Rückruf-Anschreiben.");
        String briefFormKey = Config.get(KEY_BRIEF_FORM, "a");
        // Same mapping as the address layout: "b" or "B" (with surrounding spaces ignored) selects
        // Form B, and everything else selects Form A.
        comboBriefForm.setSelectedIndex("b".equalsIgnoreCase(briefFormKey.trim()) ? 1 : 0);

        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        contentPanel.add(comboBriefForm, gbc);
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy++;

        JLabel logoHinweis = new JLabel(
                "<html><i>Kundenlogo (PDF-Briefkopf &amp; Client-Begr&uuml;ssung) &gt; Design &amp; Branding</i></html>");
        logoHinweis.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        logoHinweis.setForeground(new Color(120, 120, 120));
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        contentPanel.add(logoHinweis, gbc);
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy++;

        addSectionLabel(contentPanel, gbc, "Lieferschein");

        cbPreisSpalten = new JCheckBox("Preis- und Betrag-Spalten im Lieferschein anzeigen",
                Config.getBoolean(KEY_PREIS_SPALTEN, true));
        cbPreisSpalten.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        // Made transparent so the checkbox takes on contentBg and does not paint its own default
        // background.
        cbPreisSpalten.setOpaque(false);
        cbPreisSpalten.setToolTipText("Wenn deaktiviert, werden die Spalten Preis und Betrag im Lieferschein-PDF "
                + "nicht angezeigt.");
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        contentPanel.add(cbPreisSpalten, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        JLabel lblEinleitung = new JLabel("Einleitungstext:");
        lblEinleitung.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        contentPanel.add(lblEinleitung, gbc);

        Font einleitungFont = Config.getAppFont().deriveFont(Font.PLAIN, 14f);
        // The text area is created with 3 rows and 40 columns. When the key is missing it starts
        // with the default sentence, the same one the standard-text button inserts.
        einleitungArea = new JTextArea(
                Config.getValue("lieferschein.einleitungstext",
                        "Wir bedanken uns für die gute Zusammenarbeit und liefern Ihnen wie vereinbart folgende Waren:"),
                EINLEITUNG_MIN_ROWS, 40);
        einleitungArea.setFont(einleitungFont);
        einleitungArea.setLineWrap(true);
        einleitungArea.setWrapStyleWord(true);
        // The inner empty border adds 6px at the top and 6px at the bottom, which is
        // EINLEITUNG_INNER_PAD_V (12). The 1px line border adds 1px at each edge, which is
        // EINLEITUNG_BORDER_V (2).
        einleitungArea.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 200, 200)),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)));

        JScrollPane einleitungScroll = new JScrollPane(einleitungArea);
        // Setting both the preferred and the minimum size stops GridBagLayout from shrinking the
        // scroll pane below three lines when space is tight. The HORIZONTAL fill still stretches
        // the width, but the height stays fixed.
        Dimension einleitungSize = preferredEinleitungScrollSize(einleitungFont);
        einleitungScroll.setPreferredSize(einleitungSize);
        einleitungScroll.setMinimumSize(einleitungSize);

        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        contentPanel.add(einleitungScroll, gbc);
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy++;

        JLabel einleitungHint = new JLabel(
                "Erscheint im Lieferschein-PDF unter dem Titel. Leeres Feld = Standardtext.");
        einleitungHint.setFont(
                Config.getAppFont().deriveFont(Font.ITALIC, 11f));
        einleitungHint.setForeground(new Color(120, 120, 120));
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        contentPanel.add(einleitungHint, gbc);
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy++;

        JButton btnEinleitungStandard = UIUtils.createStandardAdminButton("Standardtext einsetzen", 200);
        // This only replaces the text in the field; nothing is stored until speichern runs.
        btnEinleitungStandard.addActionListener(e -> einleitungArea.setText(
                "Wir bedanken uns für die gute Zusammenarbeit und liefern Ihnen wie vereinbart folgende Waren:"));
        gbc.gridx = 1;
        contentPanel.add(btnEinleitungStandard, gbc);
        gbc.gridx = 0;
        gbc.gridy++;

        // Starting with a single space instead of an empty string gives the label its line height
        // from the start, so the layout does not shift when a status message appears.
        statusLabel = new JLabel(" ");
        statusLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        // The larger top inset is not reset here; any row added after this one would inherit the
        // 20px gap.
        gbc.insets = new Insets(20, 10, 10, 10);
        contentPanel.add(statusLabel, gbc);
        gbc.gridy++;

        // When embedded, the panel has neither a scroll pane nor a Save button, so the host panel
        // is responsible for calling speichern.
        if (embeddedInAllgemeineEinstellungen) {
            add(contentPanel, BorderLayout.CENTER);
        } else {
            JScrollPane scrollPane = new JScrollPane(contentPanel);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setBorder(null);
            scrollPane.getViewport().setBackground(contentBg);
            add(scrollPane, BorderLayout.CENTER);

            // The Save button ignores the boolean that speichern returns; the user gets feedback
            // through statusLabel instead.
            JButton btnSpeichern = AdminPanelUtils.createConfigFooterButton("Speichern", e -> speichern());
            JPanel footer = AdminPanelUtils.createFooter(btnSpeichern,
                    AdminPanelUtils.createConfigFooterButton("Zurück", e -> parent.zeigeConfigPanel()));
            add(footer, BorderLayout.SOUTH);
        }
    }

    /**
     * Sichtbares Viewport: genug für {@link #EINLEITUNG_MIN_ROWS} Zeilen inkl. Innenabstand, Rahmen
     * und Scrollbereich-Zuschlag.
     */
    private static Dimension preferredEinleitungScrollSize(Font font) {
        // getHeight comes from the font metrics (ascent, descent and leading), not from the probe
        // text, so the label serves only as a way to obtain FontMetrics for the font.
        JLabel probe = new JLabel("Mg");
        probe.setFont(font);
        int lineHeight = probe.getFontMetrics(font).getHeight();
        // Example: with a 17px line height, the height is 17×3 + 12 + 2 + 4 = 69. The width is
        // fixed at 500, and the HORIZONTAL fill in the grid can widen it further.
        int height = lineHeight * EINLEITUNG_MIN_ROWS
                + EINLEITUNG_INNER_PAD_V
                + EINLEITUNG_BORDER_V
                + EINLEITUNG_SCROLL_CHROME;
        return new Dimension(500, Math.max(height, lineHeight * EINLEITUNG_MIN_ROWS));
    }

    /**
     * Adds a bold heading across all three columns with a 24px top gap. It saves and restores
     * gridwidth and insets, but it always leaves fill as NONE and gridx as 0, and it moves gridy
     * to the next row.
     */
    private void addSectionLabel(JPanel panel, GridBagConstraints gbc, String text) {
        JLabel label = new JLabel(text);
        label.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        label.setForeground(Config.getAppTextColor());
        int prevGridwidth = gbc.gridwidth;
        Insets prevInsets = gbc.insets;
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(24, 10, 10, 10);
        panel.add(label, gbc);
        gbc.insets = prevInsets;
        gbc.gridwidth = prevGridwidth;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy++;
    }

    /**
     * Returns true only if the properties file was saved. Every value is written to Config and
     * passed to SharedConfigManager before the save is attempted, so when the save fails or an
     * exception is thrown, the keys written up to that point stay changed in memory.
     */
    public boolean speichern() {
        try {
            // These mappings are the inverse of the loading logic in initializeComponents: index 1
            // becomes "ch_rechts" or "b", and index 0 becomes "din_links" or "a".
            String layoutVal = comboAdressLayout.getSelectedIndex() == 1 ? "ch_rechts" : "din_links";
            String formVal = comboBriefForm.getSelectedIndex() == 1 ? "b" : "a";
            String preisVal = String.valueOf(cbPreisSpalten.isSelected());
            // The text is trimmed before saving, so a field containing only whitespace is stored
            // as an empty string.
            String einleitungVal = einleitungArea.getText().trim();

            Config.setValue(KEY_ADRESS_LAYOUT, layoutVal);
            Config.setValue(KEY_BRIEF_FORM, formVal);
            Config.setValue(KEY_PREIS_SPALTEN, preisVal);
            Config.setValue("lieferschein.einleitungstext", einleitungVal);

            // For each key, the local value is set first and then the same value is passed to the
            // shared sync, using the same four strings.
            SharedConfigManager.syncFromLocalConfigChange(KEY_ADRESS_LAYOUT, layoutVal);
            SharedConfigManager.syncFromLocalConfigChange(KEY_BRIEF_FORM, formVal);
            SharedConfigManager.syncFromLocalConfigChange(KEY_PREIS_SPALTEN, preisVal);
            SharedConfigManager.syncFromLocalConfigChange("lieferschein.einleitungstext", einleitungVal);

            if (Config.saveProperties()) {
                // The change event fires only after a successful save, so listeners never see
                // values that failed to persist.
                Config.fireConfigChanged();
                statusLabel.setText("PDF-Einstellungen erfolgreich gespeichert");
                statusLabel.setForeground(new Color(0, 128, 0));
                logger.logInfo("PDF-Layout-Einstellungen gespeichert");
                return true;
            }
            statusLabel.setText("Fehler beim Speichern");
            statusLabel.setForeground(Color.RED);
            // logError needs a Throwable, so a new exception is created here to describe why
            // saveProperties returned false.
            logger.logError("Fehler beim Speichern der PDF-Layout-Einstellungen",
                    new Exception("Config.saveProperties() fehlgeschlagen"));
            return false;
        } catch (Exception e) {
            statusLabel.setText("Fehler beim Speichern: " + e.getMessage());
            statusLabel.setForeground(Color.RED);
            logger.logError("Fehler beim Speichern der PDF-Layout-Einstellungen", e);
            return false;
        }
    }
}
