/*
 * Shows and saves the operator's own business data in an admin settings screen: the address and
 * contact of customer record 1, the MwSt and UID numbers, data-retention periods, and a
 * responsible person with their function. At construction the form is filled from Config, and a
 * SwingWorker then loads customer 1 from the database, copies its address fields into Config and
 * refreshes the read-only address card. Address changes go through a separate dialog, after which
 * the card is reloaded the same way. The Save button writes the form values into Config, forwards
 * most of them to SharedConfigManager, and persists Config with saveProperties.
 */
package gui.panel;

import core.Config;
import core.SharedConfigManager;
import core.UserManager;

import gui.DesignTokens;
import gui.MainFrameAdmin;
import gui.dialog.DialogAdresseBearbeitenStructured;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import model.Kunde;
import model.UserAccount;

import service.KundeService;

import util.AdminPanelUtils;
import util.ConfigGUIUtils;
import util.LogManager;
import util.UIUtils;

public class BetriebsangabenPanel extends JPanel {
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Steuerangaben und Bankdaten (MwSt, UID, IBAN …) sichtbar.
     */
    private static final boolean BETRIEBSANGABEN_UI_STEUER_UND_BANK_SICHTBAR = true;
    /** Nur Bankdaten (derzeit ausgeblendet). */
    private static final boolean BETRIEBSANGABEN_UI_BANK_SICHTBAR = false;
    /** Handelsregister-Nummer (derzeit ausgeblendet). */
    private static final boolean BETRIEBSANGABEN_UI_HANDELSREGISTER_SICHTBAR = false;

    /**
     * Owning admin frame; the Zurück button calls back into it, and it is the fallback owner for
     * the address dialog.
     */
    private final MainFrameAdmin parent;
    private final KundeService kundeService;
    /**
     * Set through the switch at the end of addTextField, so each field is non-null only once
     * addTextField has run for its config key.
     */
    private JTextField tfMwSt;
    private JTextField tfUID;
    private JTextField tfIBAN;
    private JTextField tfBic;
    private JTextField tfBankname;
    private JTextField tfHandelsregister;
    /**
     * The first item is always null, drawn as the "Bitte auswählen" placeholder; every other item
     * is an active UserAccount.
     */
    private JComboBox<UserAccount> personCombo;
    /**
     * Index 0 is the placeholder, which is saved as an empty string.
     */
    private JComboBox<String> funktionCombo;
    /**
     * Shows the outcome of the last save; it starts as a single space so the row already has
     * height before the first message.
     */
    private JLabel statusLabel;
    /**
     * Read-only address preview, rebuilt from Config by buildVorschauText whenever the address
     * data may have changed.
     */
    private JTextArea adresseVorschau;

    /** Anzeigemodus Kontakt (Telefon, E-Mail, Web) — Änderung über Adresse-bearbeiten-Dialog. */
    private JLabel lblTel1;
    /**
     * Like lblTel1, each label shows an em dash when its Config value is blank.
     */
    private JLabel lblTel2;
    private JLabel lblEmail;
    private JLabel lblWeb;

    /**
     * Both spinners use a 1 to 100 year model, so a stored value outside that range is clamped
     * when shown and cannot be saved.
     */
    private JSpinner endgueltigLoeschenJahreSpinner;
    private JSpinner archivJahreSpinner;
    /**
     * Turns the deletion-period spinner, its label and its hint on and off.
     */
    private JCheckBox cbEndgueltigLoeschenAktiv;

    public BetriebsangabenPanel(MainFrameAdmin parent) {
        this.parent = parent;
        this.kundeService = new KundeService();
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        // Builds the whole UI first, so the labels and the preview exist before the background
        // load writes into them; until that load finishes they show the values already stored in
        // Config.
        initializeComponents();
        // Daten im Hintergrund laden um UI nicht zu blockieren
        ladeBetriebsangabenAusDatenbankAsync();
    }
    
    /**
     * Lädt Betriebsangaben asynchron im Hintergrund
     */
    private void ladeBetriebsangabenAusDatenbankAsync() {
        // Async interne Klasse - lädt Betriebsangaben im Hintergrund aus der Datenbank
        SwingWorker<Kunde, Void> worker = new SwingWorker<Kunde, Void>() {
            // Runs off the EDT and looks up customer 1, the operator's own record; a SQLException
            // is logged and turned into null, so the UI keeps the Config values.
            @Override
            protected Kunde doInBackground() {
                try {
                    // Lade Eigenbetrieb (CustomerID = 1)
                    return kundeService.findById(1L);
                } catch (SQLException e) {
                    logger.logError("Fehler beim Laden der Betriebsangaben aus Tabelle_Kunde", e);
                    return null;
                }
            }
            
            // Runs on the EDT after the lookup, so changing Swing components here is allowed.
            @Override
            protected void done() {
                try {
                    // get() returns the record or null; an exception thrown in the background
                    // arrives here wrapped and is only logged by the catch below.
                    Kunde kunde = get();
                    if (kunde != null) {
                        // Config has to be updated before the refresh, because the contact labels
                        // and the preview read only Config, not the Kunde object.
                        syncConfigFromKunde(kunde);
                        refreshAdresseKontaktAnzeige();
                        if (adresseVorschau != null) {
                            adresseVorschau.setText(buildVorschauText());
                        }
                        // UI im EDT aktualisieren
                        revalidate();
                        repaint();
                    }
                } catch (Exception e) {
                    logger.logError("Fehler beim Verarbeiten der Betriebsangaben", e);
                }
            }
        };
        worker.execute();
    }

    /**
     * Builds the header, the scrollable GridBag form and the footer; one GridBagConstraints is
     * shared and mutated row by row, so each block has to put gridx, gridwidth, fill and insets
     * back to what the next block expects.
     */
    private void initializeComponents() {
        // Header
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.WHITE);
        header.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        
        JLabel titleLabel = new JLabel("Betriebsangaben");
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 24f));
        titleLabel.setForeground(Config.getAppTextColor());
        header.add(titleLabel, BorderLayout.WEST);
        add(header, BorderLayout.NORTH);

        // Content
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBackground(Color.WHITE);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 20, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;

        // Header row of the address section: the section title on the left and the button that
        // opens the address dialog on the right.
        JPanel adresseHeaderPanel = new JPanel(new BorderLayout(12, 0));
        adresseHeaderPanel.setBackground(Color.WHITE);
        addSectionLabelToPanel(adresseHeaderPanel, "Adresse & Kontakt", BorderLayout.WEST);
        JButton btnAdresseBearbeiten = UIUtils.createStandardAdminButton("Adresse bearbeiten", 180);
        btnAdresseBearbeiten.setToolTipText("Adresse und Kontakt bearbeiten (Privat/Organisation, Tel, E-Mail, Web)");
        btnAdresseBearbeiten.addActionListener(e -> oeffneAdresseBearbeitenDialog());
        adresseHeaderPanel.add(btnAdresseBearbeiten, BorderLayout.EAST);
        // gridwidth 3 spans the label column and both field columns; the smaller bottom inset
        // pulls the card closer to its header.
        gbc.gridwidth = 3;
        gbc.insets = new Insets(10, 10, 6, 10);
        contentPanel.add(adresseHeaderPanel, gbc);
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.gridy++;

        // The card has to be built before refreshAdresseKontaktAnzeige runs, because that method
        // writes into the labels the card creates.
        JPanel adresseKontaktCard = buildAdresseKontaktKarte();
        contentPanel.add(adresseKontaktCard, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;
        // Fills the contact labels from Config right away, so they show stored values instead of
        // dashes before the database load.
        refreshAdresseKontaktAnzeige();

        // --- Separator Adresse -> Steuerangaben ---
        gbc.gridy++;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(20, 10, 10, 10);
        JSeparator separator1 = new JSeparator();
        contentPanel.add(separator1, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(10, 10, 10, 10);

        // Steuerangaben Überschrift
        gbc.gridy++;
        JLabel steuerLabel = new JLabel("Steuerangaben");
        steuerLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        steuerLabel.setForeground(Config.getAppTextColor());
        gbc.gridwidth = 3;
        gbc.insets = new Insets(20, 10, 10, 10);
        contentPanel.add(steuerLabel, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(10, 10, 10, 10);

        // Steuerangaben
        gbc.gridy++;
        // The MwSt field is added before the UID field; both read their initial text from Config
        // under the given key.
        addTextField(contentPanel, gbc, "MwSt-Nummer", "betrieb.mwst", 250);
        addTextField(contentPanel, gbc, "UID", "betrieb.uid", 200);

        // Separator
        gbc.gridy++;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(20, 10, 10, 10);
        JSeparator separator3 = new JSeparator();
        contentPanel.add(separator3, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(10, 10, 10, 10);

        // Hinweis, wo die PDF-Ausgabe konfiguriert wird
        gbc.gridy++;
        // Plain text only; it points users to other settings screens and has no behaviour.
        JLabel pdfHinweis = new JLabel("PDF-Ausgabe (Adressfeld, Lieferschein-Text ...) > Allgemeine Einstellungen > PDF-Dokumente; Kundenlogo > Design");
        pdfHinweis.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12f));
        pdfHinweis.setForeground(new Color(100, 100, 100));
        gbc.gridy++;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(10, 10, 10, 10);
        contentPanel.add(pdfHinweis, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(10, 10, 10, 10);

        // Datenaufbewahrung
        gbc.gridy++;
        addSectionLabel(contentPanel, gbc, "Datenaufbewahrung");

        // Archiv-Reminder: nach X Jahren abgeschlossene Dokumente zur Archivierung vorschlagen
        JLabel archivJahreLabel = ConfigGUIUtils.createConfigEntryLabel("Archivierung nach (Jahre)");
        // A stored value below 1, or a default of 2 when the key is missing, becomes 2; the
        // spinner model then caps it at 100, so 150 is shown as 100.
        int archivJahreWert = Config.getIntValue("archiv.reminder.jahre", 2);
        if (archivJahreWert < 1) {
            archivJahreWert = 2;
        }
        // Value 1 to 100, step 1; Math.max/min keeps the start value inside the model's bounds,
        // because SpinnerNumberModel rejects a value outside its range.
        archivJahreSpinner = new JSpinner(new SpinnerNumberModel(Math.max(1, Math.min(100, archivJahreWert)), 1, 100, 1));
        archivJahreSpinner.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        ConfigGUIUtils.applyConfigInputSize(archivJahreSpinner);
        archivJahreSpinner.setToolTipText("Nach dieser Frist können abgeschlossene Dokumente/Aufträge automatisch zur Archivierung vorgeschlagen werden.");
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        contentPanel.add(archivJahreLabel, gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        contentPanel.add(archivJahreSpinner, gbc);
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy++;

        JLabel archivHint = new JLabel("<html><i>Wann abgeschlossene Dokumente zur Archivierung vorgeschlagen werden.</i></html>");
        archivHint.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12f));
        archivHint.setForeground(new Color(100, 100, 100));
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        contentPanel.add(archivHint, gbc);
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy++;

        cbEndgueltigLoeschenAktiv = new JCheckBox("Endgültiges Löschen erlauben");
        cbEndgueltigLoeschenAktiv.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        cbEndgueltigLoeschenAktiv.setOpaque(false);
        // Off unless the key holds true, so deletion stays disabled by default.
        cbEndgueltigLoeschenAktiv.setSelected(Config.getBoolean("hauptauftrag.endgueltig_loeschen_aktiv", false));
        cbEndgueltigLoeschenAktiv.setToolTipText("Wenn aktiviert, dürfen gelöschte Dokumente nach Ablauf der Aufbewahrungsfrist endgültig entfernt werden. Standard: aus.");
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        contentPanel.add(cbEndgueltigLoeschenAktiv, gbc);
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy++;

        JLabel jahreLabel = ConfigGUIUtils.createConfigEntryLabel("Aufbewahrungsfrist (Jahre)");
        // A default of -1 marks the key as missing; in that case, or for any value below 1, the
        // produktion key is used instead, with 10 years as its default. Saving writes both keys,
        // so the two stay the same afterwards.
        int jahreWert = Config.getIntValue("hauptauftrag.endgueltig_loeschen_jahre", -1);
        if (jahreWert < 1) {
            jahreWert = Config.getIntValue("produktion.endgueltig_loeschen_jahre", 10);
        }
        // Same clamping as the archive spinner: a stored 0 or a negative value never reaches this
        // point, and 250 is shown as 100.
        endgueltigLoeschenJahreSpinner = new JSpinner(new SpinnerNumberModel(Math.max(1, Math.min(100, jahreWert)), 1, 100, 1));
        endgueltigLoeschenJahreSpinner.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        ConfigGUIUtils.applyConfigInputSize(endgueltigLoeschenJahreSpinner);
        endgueltigLoeschenJahreSpinner.setToolTipText("Nach Ablauf dieser Frist dürfen gelöschte Dokumente endgültig entfernt werden (nur wenn erlaubt).");
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        contentPanel.add(jahreLabel, gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        contentPanel.add(endgueltigLoeschenJahreSpinner, gbc);
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy++;

        JLabel jahreHint = new JLabel("<html><i>Wie lange gelöschte Dokumente aufbewahrt werden, bevor sie endgültig entfernt werden dürfen.</i></html>");
        jahreHint.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12f));
        jahreHint.setForeground(new Color(100, 100, 100));
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        contentPanel.add(jahreHint, gbc);
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy++;

        // Greys out the deletion period whenever deletion is not allowed; the spinner value is
        // still saved either way.
        Runnable updateLoeschenUi = () -> {
            boolean aktiv = cbEndgueltigLoeschenAktiv.isSelected();
            endgueltigLoeschenJahreSpinner.setEnabled(aktiv);
            jahreLabel.setEnabled(aktiv);
            jahreHint.setEnabled(aktiv);
        };
        cbEndgueltigLoeschenAktiv.addActionListener(e -> updateLoeschenUi.run());
        // Runs once right away so the enabled state matches the loaded checkbox value before the
        // user clicks.
        updateLoeschenUi.run();

        // Verantwortliche Person für organisatorische Zwecke
        addSectionLabel(contentPanel, gbc, "Verantwortliche Person");
        
        // Person (ComboBox zur Auswahl aus aktiven Benutzerkonten)
        JLabel personLabel = ConfigGUIUtils.createConfigEntryLabel("Benutzer");
        // Needs the custom renderer below, because its items are UserAccount objects and a null
        // placeholder rather than strings.
        personCombo = new JComboBox<>();
        personCombo.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        ConfigGUIUtils.applyConfigInputSize(personCombo);
        personCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The super call sets colours and a default text first; the branches below only
                // replace the text.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Accounts are shown with their display-and-login text, and the null placeholder
                // as "Bitte auswählen".
                if (value instanceof UserAccount u) {
                    setText(u.getDisplayWithLogin());
                } else if (value == null) {
                    setText("Bitte auswählen");
                }
                return this;
            }
        });

        // Has to run after the renderer is set and before the combo is added, so the saved person
        // is already selected when the form is shown.
        refillVerantwortlichePersonCombo();

        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        contentPanel.add(personLabel, gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        contentPanel.add(personCombo, gbc);
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy++;
        
        // Funktion
        JLabel funktionLabel = ConfigGUIUtils.createConfigEntryLabel("Funktion");
        // Index 0 is the placeholder; the stored value is matched against the real functions only.
        String[] funktionen = {"Bitte auswählen", "Betriebsleiter", "Produktionsverantwortlicher"};
        funktionCombo = new JComboBox<>(funktionen);
        funktionCombo.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        ConfigGUIUtils.applyConfigInputSize(funktionCombo);
        
        // Gespeicherte Funktion laden
        String currentFunktion = Config.get("verantwortliche.person.funktion", "");
        // The search starts at 1 so a stored placeholder text never selects anything; a stored
        // value that matches no entry leaves the first item, the placeholder, selected by default.
        if (!currentFunktion.isEmpty()) {
            for (int i = 1; i < funktionen.length; i++) {
                if (funktionen[i].equals(currentFunktion)) {
                    funktionCombo.setSelectedIndex(i);
                    break;
                }
            }
        } else {
            funktionCombo.setSelectedIndex(0);
        }
        
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        contentPanel.add(funktionLabel, gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        contentPanel.add(funktionCombo, gbc);
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy++;

        // --- Status label for save feedback ---
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 3;

        // Spans all three columns so long error messages from speichern are not clipped to the
        // label column.
        statusLabel = new JLabel(" ");
        statusLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        contentPanel.add(statusLabel, gbc);

        gbc.gridwidth = 1;
        gbc.gridy++;

        // Scrollbarer Inhalt, oben ausgerichtet
        JScrollPane scrollPane = new JScrollPane(createTopAlignedScrollContent(contentPanel));
        // The form is wrapped first so that it keeps its preferred height at the top of the
        // viewport instead of being stretched.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);
        scrollPane.getViewport().setBackground(Color.WHITE);
        add(scrollPane, BorderLayout.CENTER);

        // Footer
        JButton btnSpeichern = AdminPanelUtils.createConfigFooterButton("Speichern", (ActionEvent e) -> speichern());
        JPanel footer = AdminPanelUtils.createFooter(
            btnSpeichern,
            AdminPanelUtils.createConfigFooterButton("Zurück", (ActionEvent e) -> parent.zeigeConfigPanel())
        );
        add(footer, BorderLayout.SOUTH);
    }

    /** Personenauswahl (nur aktive Benutzerkonten). */
    private void refillVerantwortlichePersonCombo() {
        // Rebuilds the list from scratch, so calling it again gives no duplicates.
        personCombo.removeAllItems();
        // The null entry is added before the accounts, so index 0 is always the placeholder.
        personCombo.addItem(null);
        // Copied into a new list so sorting does not change the list that UserManager returns.
        List<UserAccount> accounts = new ArrayList<>(UserManager.getInstance().listAccounts());
        // Sorted by display name, ignoring case, so "anna" and "Anna" sort together.
        accounts.sort(Comparator.comparing(UserAccount::getDisplayName, String.CASE_INSENSITIVE_ORDER));
        String savedLogin = Config.get("verantwortliche.person.login", "");
        String savedName = Config.get("verantwortliche.person.name", "");
        UserAccount selected = null;
        // Inactive accounts are skipped both for display and for matching, so a saved person who
        // has since become inactive falls back to the placeholder.
        for (UserAccount a : accounts) {
            if (!a.isActive()) {
                continue;
            }
            personCombo.addItem(a);
            // A login match always wins, even over an earlier name match; the display name is only
            // a fallback while nothing is selected, for example for a config that has a saved name
            // but no saved login.
            if (!savedLogin.isEmpty() && savedLogin.equalsIgnoreCase(a.getLoginName())) {
                selected = a;
            } else if (selected == null && !savedName.isEmpty() && savedName.equalsIgnoreCase(a.getDisplayName())) {
                selected = a;
            }
        }
        // Falls back to index 0, the null placeholder, when nothing matched or nothing was saved.
        if (selected != null) {
            personCombo.setSelectedItem(selected);
        } else {
            personCombo.setSelectedIndex(0);
        }
    }

    /**
     * Richtet das Formular oben im Scrollbereich aus (BorderLayout.NORTH).
     */
    private static JPanel createTopAlignedScrollContent(JPanel contentPanel) {
        // BorderLayout.NORTH gives the form its preferred height only, so extra viewport space
        // stays empty below it.
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(Color.WHITE);
        wrapper.add(contentPanel, BorderLayout.NORTH);
        return wrapper;
    }

    /**
     * Eigene Adresse: Anzeige (DB Kunde); Änderung über Dialog „Adresse bearbeiten“.
     */
    private JPanel buildAdresseKontaktKarte() {
        // Builds the read-only address card: the formatted postal address on the left and four
        // contact rows on the right; it also assigns the fields adresseVorschau, lblTel1, lblTel2,
        // lblEmail and lblWeb.
        JPanel card = new JPanel(new BorderLayout(24, 0));
        card.setBackground(DesignTokens.BG_SURFACE);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
                BorderFactory.createEmptyBorder(14, 16, 14, 16)));

        // Links: Anschrift
        JPanel left = new JPanel();
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.setOpaque(false);
        JLabel adrTitle = new JLabel("Anschrift");
        adrTitle.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        adrTitle.setForeground(DesignTokens.TEXT_SECONDARY);
        adrTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Its first text comes from Config as it is when the card is built; it is replaced later
        // by refreshAdresseKontaktAnzeige.
        adresseVorschau = new JTextArea(buildVorschauText());
        adresseVorschau.setEditable(false);
        adresseVorschau.setFocusable(false);
        adresseVorschau.setOpaque(false);
        adresseVorschau.setBorder(null);
        adresseVorschau.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f));
        adresseVorschau.setForeground(DesignTokens.TEXT_PRIMARY);
        adresseVorschau.setLineWrap(true);
        adresseVorschau.setWrapStyleWord(true);
        adresseVorschau.setRows(4);
        adresseVorschau.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The fixed preferred size stops the wrapping text area from pushing the contact column
        // aside; the maximum size limits how far BoxLayout may grow it.
        Dimension adrSize = new Dimension(280, 88);
        adresseVorschau.setPreferredSize(adrSize);
        adresseVorschau.setMaximumSize(new Dimension(360, 120));
        JLabel hint = new JLabel("So erscheint die Adresse auf Dokumenten.");
        hint.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC, Config.getAppTextFont().getSize() - 1f));
        hint.setForeground(DesignTokens.TEXT_SECONDARY);
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        left.add(adrTitle);
        left.add(Box.createVerticalStrut(6));
        left.add(adresseVorschau);
        left.add(Box.createVerticalStrut(8));
        left.add(hint);

        // Rechts: Kontakt (kompakt, tabellarisch)
        JPanel right = new JPanel(new GridBagLayout());
        right.setOpaque(false);
        // A two-column grid, caption in column 0 and value in column 1, with the title row
        // spanning both.
        GridBagConstraints cg = new GridBagConstraints();
        cg.anchor = GridBagConstraints.WEST;
        cg.insets = new Insets(2, 0, 2, 10);
        cg.gridx = 0;
        cg.gridy = 0;
        JLabel kontaktTitle = new JLabel("Kontakt");
        kontaktTitle.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        kontaktTitle.setForeground(DesignTokens.TEXT_SECONDARY);
        cg.gridwidth = 2;
        right.add(kontaktTitle, cg);
        cg.gridwidth = 1;
        cg.gridy++;
        // Top inset 8 applies only to the first contact row; addKontaktRow sets it back to 2 after
        // each row.
        cg.insets = new Insets(8, 0, 2, 10);
        lblTel1 = createReadonlyValueLabel();
        lblTel2 = createReadonlyValueLabel();
        lblEmail = createReadonlyValueLabel();
        lblWeb = createReadonlyValueLabel();
        // Each call adds one row and moves cg.gridy down, so the order of these calls is the order
        // on screen.
        addKontaktRow(right, cg, "Telefon", lblTel1);
        addKontaktRow(right, cg, "Mobile", lblTel2);
        addKontaktRow(right, cg, "E-Mail", lblEmail);
        addKontaktRow(right, cg, "Web", lblWeb);

        card.add(left, BorderLayout.WEST);
        card.add(right, BorderLayout.CENTER);
        return card;
    }

    /**
     * Adds one caption and value pair at the current row of g and moves g to the next row; it
     * changes g's gridx, weightx, fill, gridy and insets.
     */
    private static void addKontaktRow(JPanel panel, GridBagConstraints g, String label, JLabel value) {
        JLabel l = new JLabel(label);
        l.setFont(Config.getAppTextFont());
        l.setForeground(DesignTokens.TEXT_SECONDARY);
        // A fixed width of 64 keeps the value column lined up whatever the caption length; the
        // height stays the label's own.
        l.setPreferredSize(new Dimension(64, l.getPreferredSize().height));
        g.gridx = 0;
        g.weightx = 0;
        g.fill = GridBagConstraints.NONE;
        panel.add(l, g);
        g.gridx = 1;
        g.weightx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        panel.add(value, g);
        g.gridy++;
        // Resets the top inset to 2 so that only the first row gets the larger gap set by the
        // caller.
        g.insets = new Insets(2, 0, 2, 10);
    }
    
    /**
     * Adds a bold heading across all three columns with extra top space, then puts back the
     * caller's gridwidth and insets and moves to the next row.
     */
    private void addSectionLabel(JPanel panel, GridBagConstraints gbc, String text) {
        JLabel label = new JLabel(text);
        label.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        label.setForeground(Config.getAppTextColor());
        // Saved so the caller's settings survive the changes made for the heading; fill is not
        // saved and is always left as HORIZONTAL.
        int prevGridwidth = gbc.gridwidth;
        Insets prevInsets = gbc.insets;
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(24, 10, 10, 10);
        panel.add(label, gbc);
        gbc.insets = prevInsets;
        gbc.gridwidth = prevGridwidth;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy++;
    }
    
    /**
     * Hilfsmethode zum Hinzufügen von Section-Labels zu einem anderen Panel (z.B. Header)
     */
    private static void addSectionLabelToPanel(JPanel panel, String text, String borderLayoutPosition) {
        // Puts a bold section heading into a BorderLayout panel at the given position; used for
        // the address header row.
        JLabel label = new JLabel(text);
        label.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        label.setForeground(Config.getAppTextColor());
        panel.add(label, borderLayoutPosition);
    }

    /**
     * Fügt ein Label und eine eigene Komponente (ComboBox) hinzu
     */
    private void addLabeledComponent(JPanel panel, GridBagConstraints gbc, String labelText, JComponent field) {
        JLabel label = ConfigGUIUtils.createConfigEntryLabel(labelText);
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        panel.add(label, gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        panel.add(field, gbc);
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy++;
    }

    /**
     * Starts with an em dash, the same placeholder setKontaktValue uses for an empty value.
     */
    private static JLabel createReadonlyValueLabel() {
        JLabel l = new JLabel("—");
        l.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        l.setForeground(Config.getAppTextColor());
        return l;
    }

    /**
     * Adds a label and a text field to the current row, fills the field from Config with a country
     * default when blank, attaches a formatting filter for the UID, IBAN and MwSt keys, and stores
     * the field in the matching member.
     */
    private void addTextField(JPanel panel, GridBagConstraints gbc, String labelText, String configKey, int width) {
        JLabel label = new JLabel(labelText);
        label.setPreferredSize(new Dimension(200, 30));
        label.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        // A blank or whitespace-only stored value is replaced by a starting prefix, for example
        // "CHE-" for the UID, so the filter has a valid prefix to work on.
        String defaultValue = Config.get(configKey, "");
        
        // Defaultwerte für bestimmte Felder
        if ("betrieb.uid".equals(configKey) && (defaultValue == null || defaultValue.trim().isEmpty())) {
            defaultValue = "CHE-";
        }
        if ("betrieb.iban".equals(configKey) && (defaultValue == null || defaultValue.trim().isEmpty())) {
            defaultValue = "CH";
        }
        if ("betrieb.mwst".equals(configKey) && (defaultValue == null || defaultValue.trim().isEmpty())) {
            defaultValue = "CHE- MWST";
        }
        
        // The text is given to the constructor before any filter is attached, so the initial value
        // is shown as stored and not reformatted.
        JTextField textField = new JTextField(defaultValue);
        textField.setPreferredSize(new Dimension(width, 30));
        textField.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        
        // UID: Autoformatierung und Validierung
        if ("betrieb.uid".equals(configKey)) {
            // The UID filter rebuilds and reformats the whole document on every insert or replace;
            // deletions use DocumentFilter's default remove and are not reformatted.
            textField.setToolTipText("Format: CHE-XXX.XXX.XXX");
            ((AbstractDocument) textField.getDocument()).setDocumentFilter(new DocumentFilter() {
                @Override
                public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                    if (string == null) return;
                    // The inserted string is added to the current text, the result is formatted,
                    // and the whole document is replaced with it.
                    String newText = formatUID(fb.getDocument().getText(0, fb.getDocument().getLength()) + string, offset + string.length());
                    // Writing through the FilterBypass skips this filter, so replacing the whole
                    // text does not call the formatter again.
                    fb.replace(0, fb.getDocument().getLength(), newText, attr);
                }
                
                @Override
                public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                    if (text == null) return;
                    String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
                    // Builds the text as it would be after the edit: the part before offset, the
                    // new text, and the part after the replaced range.
                    String newText = currentText.substring(0, offset) + text + currentText.substring(offset + length);
                    String formatted = formatUID(newText, offset + text.length());
                    fb.replace(0, fb.getDocument().getLength(), formatted, attrs);
                }
            });
        }
        
        // IBAN: Autoformatierung (Gruppen von 4 Zeichen mit Leerzeichen)
        if ("betrieb.iban".equals(configKey)) {
            // Same filter scheme as for the UID, using formatIBAN.
            textField.setToolTipText("Format: CHXX XXXX XXXX XXXX XXXX X");
            ((AbstractDocument) textField.getDocument()).setDocumentFilter(new DocumentFilter() {
                @Override
                public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                    if (string == null) return;
                    String newText = formatIBAN(fb.getDocument().getText(0, fb.getDocument().getLength()) + string, offset + string.length());
                    fb.replace(0, fb.getDocument().getLength(), newText, attr);
                }
                
                @Override
                public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                    if (text == null) return;
                    String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
                    String newText = currentText.substring(0, offset) + text + currentText.substring(offset + length);
                    String formatted = formatIBAN(newText, offset + text.length());
                    fb.replace(0, fb.getDocument().getLength(), formatted, attrs);
                }
            });
        }
        
        // MwSt: Autoformatierung (CHE-XXX.XXX.XXX + MWST/IVA/TVA)
        if ("betrieb.mwst".equals(configKey)) {
            // Same filter scheme, using formatMwSt, which always keeps a language suffix at the
            // end.
            textField.setToolTipText("Format: CHE-XXX.XXX.XXX MWST (oder IVA/TVA)");
            ((AbstractDocument) textField.getDocument()).setDocumentFilter(new DocumentFilter() {
                @Override
                public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                    if (string == null) return;
                    String newText = formatMwSt(fb.getDocument().getText(0, fb.getDocument().getLength()) + string, offset + string.length());
                    fb.replace(0, fb.getDocument().getLength(), newText, attr);
                }
                
                @Override
                public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                    if (text == null) return;
                    String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
                    String newText = currentText.substring(0, offset) + text + currentText.substring(offset + length);
                    String formatted = formatMwSt(newText, offset + text.length());
                    fb.replace(0, fb.getDocument().getLength(), formatted, attrs);
                }
            });
        }
        
        // Links the created field to its member by config key; a key not listed creates a field
        // that no member refers to.
        switch (configKey) {
            case "betrieb.mwst" -> tfMwSt = textField;
            case "betrieb.uid" -> tfUID = textField;
            case "betrieb.iban" -> tfIBAN = textField;
            case "betrieb.bic" -> tfBic = textField;
            case "betrieb.bankname" -> tfBankname = textField;
            case "betrieb.handelsregister" -> tfHandelsregister = textField;
            default -> {}
        }
        
        // Label goes in column 0 and field in column 1; gridwidth is left as the caller set it.
        gbc.gridx = 0;
        panel.add(label, gbc);
        gbc.gridx = 1;
        panel.add(textField, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
    }
    
    /**
     * Formatiert UID automatisch: CHE-XXX.XXX.XXX
     * Erlaubt korrekten Zeichenfluss: CHE -> CHE- , CHE-1 -> CHE-1 , CHE-12 -> CHE-12 , CHE-123 -> CHE-123 ,
     * CHE-123 4 -> CHE-123.4 , ... bis CHE-123 456 789 -> CHE-123.456.789
     */
    private String formatUID(String input, int cursorPosition) {
        // Normalises the text to CHE- plus at most nine digits in groups of three separated by
        // dots. Example: "che1234" becomes "CHE1234", then "CHE-1234", whose digits "1234" come
        // out as "CHE-123.4".
        if (input == null) return "CHE-";
        
        // Entferne alle Zeichen außer Buchstaben, Zahlen, Bindestrichen und Punkten
        String cleaned = input.replaceAll("[^A-Za-z0-9\\-\\.]", "").toUpperCase();
        
        // Stelle sicher, dass es mit CHE beginnt
        if (!cleaned.startsWith("CHE")) {
            // Text without the CHE prefix gets it added in front: "12" becomes "CHE12", which the
            // next step turns into "CHE-12".
            cleaned = "CHE" + cleaned.replaceFirst("^CHE", "");
        }
        
        // Nach CHE kommt direkt ein Bindestrich, dann Ziffern und Punkte
        if (!cleaned.startsWith("CHE-") && cleaned.length() > 3) {
            // Adds the dash after CHE when something follows it and the dash is missing.
            cleaned = "CHE-" + cleaned.substring(3);
        }
        
        // Entferne mehrere aufeinanderfolgende Bindestriche oder Punkte
        cleaned = cleaned.replaceAll("[-]+", "-");
        cleaned = cleaned.replaceAll("[\\.]+", ".");
        
        // Erlaube auch wenn nur CHE getippt wird oder angefangen wird zu tippen
        if (cleaned.length() <= 4) {
            // Nur CHE oder CHE- - erlaube die Eingabe
            return cleaned;
        }
        
        // Ab jetzt formatieren wir nur, wenn wir Ziffern haben
        String withoutPrefix = cleaned.substring(4); // Alles nach "CHE-"
        // Nur die Ziffern behalten
        String digits = withoutPrefix.replaceAll("[^0-9]", "");
        
        // A tail with no digits, such as "CHE-AB", falls back to the bare prefix.
        if (digits.isEmpty()) {
            return "CHE-";
        }
        
        // Formatiere: CHE-XXX.XXX.XXX (max. 9 Ziffern)
        StringBuilder formatted = new StringBuilder("CHE-");
        int digitCount = 0;
        
        // Adds a dot before every third digit after the first group: 1234567 gives 123.456.7.
        for (char c : digits.toCharArray()) {
            if (digitCount > 0 && digitCount % 3 == 0) {
                formatted.append(".");
            }
            formatted.append(c);
            digitCount++;
        }
        
        // Limitiere auf 9 Ziffern (CHE-XXX.XXX.XXX)
        if (formatted.length() > 15) { // CHE- (4) + 9 Ziffern + 2 Punkte = 15
            formatted.setLength(15);
        }
        
        return formatted.toString();
    }
    
    /**
     * Formatiert IBAN automatisch: CHXX XXXX XXXX XXXX XXXX X
     * Erlaubt korrekten Zeichenfluss: CH -> CH , CHXX -> CHXX , CHXX XXXX -> CHXX XXXX , ...
     */
    private String formatIBAN(String input, int cursorPosition) {
        // Produces CH plus at most 19 more letters or digits in groups of four separated by
        // spaces; spaces typed by the user are ignored.
        if (input == null) return "CH";
        
        // Entferne alle Leerzeichen
        String cleaned = input.replaceAll("\\s", "").toUpperCase();
        
        // Stelle sicher, dass es mit CH beginnt
        if (!cleaned.startsWith("CH")) {
            // Text without the CH prefix gets it added in front, so "12" becomes "CH12".
            cleaned = "CH" + cleaned.replaceFirst("^CH", "");
        }
        
        // Entferne alles außer Buchstaben und Zahlen
        cleaned = cleaned.replaceAll("[^A-Z0-9]", "");
        
        // Beschränke auf 21 Zeichen (CHXX XXXX XXXX XXXX XXXX X)
        if (cleaned.length() > 21) {
            // Keeps at most 21 characters; for example "CH123456789012345678901" becomes
            // "CH1234567890123456789", which is grouped as "CH12 3456 7890 1234 5678 9".
            cleaned = cleaned.substring(0, 21);
        }
        
        // "CH" alone, or even shorter text, is returned without grouping.
        if (cleaned.length() <= 2) {
            return cleaned; // Nur CH, erlaube Eingabe
        }
        
        // Formatiere in Gruppen von 4 Zeichen
        StringBuilder formatted = new StringBuilder();
        // A space is inserted before characters 4, 8, 12, 16 and 20, which gives at most five
        // spaces.
        for (int i = 0; i < cleaned.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                formatted.append(" ");
            }
            formatted.append(cleaned.charAt(i));
        }
        
        return formatted.toString();
    }
    
    /**
     * Formatiert MwSt automatisch: CHE-XXX.XXX.XXX MWST (oder IVA/TVA)
     * Erlaubt korrekten Zeichenfluss: CHE -> CHE- , CHE-1 -> CHE-1 , CHE-12 -> CHE-12 , CHE-123 -> CHE-123 ,
     * CHE-123 4 -> CHE-123.4 , ... bis CHE-123 456 789 -> CHE-123.456.789 MWST
     */
    private String formatMwSt(String input, int cursorPosition) {
        // Formats the first part like formatUID and always appends one of the suffixes MWST, IVA
        // or TVA, MWST when none is found. Example: typing 1 after "CHE-" in "CHE- MWST" gives
        // "CHE-1 MWST", whose suffix is split off and whose digit is formatted, giving "CHE-1
        // MWST".
        if (input == null) return "CHE- MWST";
        
        // Entferne alle Sonderzeichen außer Buchstaben, Zahlen, Bindestrichen, Punkten und Leerzeichen
        String cleaned = input.replaceAll("[^A-Za-z0-9\\-\\.\\s]", "").toUpperCase();
        
        // Stelle sicher, dass es mit CHE beginnt
        if (!cleaned.startsWith("CHE")) {
            // Unlike formatUID, whitespace is kept, so that a suffix separated by a space can be
            // found below.
            cleaned = "CHE" + cleaned.replaceFirst("^CHE", "");
        }
        
        // Nach CHE kommt direkt ein Bindestrich, dann Ziffern und Punkte
        if (!cleaned.startsWith("CHE-") && cleaned.length() > 3) {
            cleaned = "CHE-" + cleaned.substring(3);
        }
        
        // Entferne mehrere aufeinanderfolgende Bindestriche oder Punkte
        cleaned = cleaned.replaceAll("[-]+", "-");
        // Dots typed between digits only matter for the prefix; the digits are regrouped later.
        cleaned = cleaned.replaceAll("[\\.]+", ".");
        
        // Extrahiere Suffix (MWST, IVA, TVA) falls vorhanden
        String suffix = "";
        // suffix stays empty when no suffix is found, which makes the MWST default below take
        // over.
        String withoutSuffix = cleaned;
        
        // Prüfe auf Suffix (MWST, IVA, TVA)
        if (cleaned.matches(".*\\s(MWST|IVA|TVA)$")) {
            // Splits at the last space: "CHE-123.456.789 TVA" gives the suffix " TVA" and the
            // number part "CHE-123.456.789".
            int lastSpace = cleaned.lastIndexOf(' ');
            suffix = " " + cleaned.substring(lastSpace + 1);
            withoutSuffix = cleaned.substring(0, lastSpace);
        } else if (cleaned.matches(".*(MWST|IVA|TVA)$")) {
            // Suffix ohne Leerzeichen
            if (cleaned.endsWith("MWST")) {
                // A suffix typed right after the digits, as in "CHE-123456789MWST", is split off
                // and given a space again.
                suffix = " MWST";
                withoutSuffix = cleaned.substring(0, cleaned.length() - 4);
            } else if (cleaned.endsWith("IVA")) {
                suffix = " IVA";
                withoutSuffix = cleaned.substring(0, cleaned.length() - 3);
            } else if (cleaned.endsWith("TVA")) {
                suffix = " TVA";
                withoutSuffix = cleaned.substring(0, cleaned.length() - 3);
            }
        }
        
        // Standard-Suffix, wenn keiner vorhanden
        if (suffix.isEmpty()) {
            // Text ending in anything else gets " MWST", so "CHE- MWST1" loses its suffix match,
            // gets " MWST" back, and its digit 1 comes out as "CHE-1 MWST".
            suffix = " MWST";
        }
        
        // Erlaube auch wenn nur CHE getippt wird oder angefangen wird zu tippen
        if (withoutSuffix.length() <= 4) {
            // Nur CHE oder CHE- - erlaube die Eingabe
            return withoutSuffix + suffix;
        }
        
        // Ab jetzt formatieren wir nur, wenn wir Ziffern haben
        String withoutPrefix = withoutSuffix.substring(4); // Alles nach "CHE-"
        
        // Nur die Ziffern behalten
        String digits = withoutPrefix.replaceAll("[^0-9]", "");
        
        // With no digits, the result is the bare prefix plus the suffix, which matches the field's
        // empty default "CHE- MWST".
        if (digits.isEmpty()) {
            return "CHE-" + suffix;
        }
        
        // Formatiere: CHE-XXX.XXX.XXX (max. 9 Ziffern)
        StringBuilder formatted = new StringBuilder("CHE-");
        int digitCount = 0;
        
        // Same grouping and 15-character limit as in formatUID; the suffix is added after the cut,
        // so it is always kept.
        for (char c : digits.toCharArray()) {
            if (digitCount > 0 && digitCount % 3 == 0) {
                formatted.append(".");
            }
            formatted.append(c);
            digitCount++;
        }
        
        // Limitiere auf 9 Ziffern (CHE-XXX.XXX.XXX)
        if (formatted.length() > 15) { // CHE- (4) + 9 Ziffern + 2 Punkte = 15
            formatted.setLength(15);
        }
        
        return formatted.toString() + suffix;
    }

    /**
     * Saves the form in a fixed order: MwSt and UID, the responsible person and function, the
     * archive and deletion settings, a logged existence check on customer 1, and finally
     * saveProperties. Only the person, function and retention keys are forwarded to
     * SharedConfigManager.
     */
    private void speichern() {
        // Any exception thrown along the way stops the remaining steps and is shown in the status
        // label; values already written to Config stay in memory but are not persisted.
        try {
            // Steuerangaben speichern (mit Validierung und Formatierung)
            String mwstValue = tfMwSt.getText().trim();
            // Leere Werte oder Platzhalter nicht speichern
            if (mwstValue.isEmpty() || mwstValue.equals("CHE- MWST") || mwstValue.equals("CHE-")) {
                // The bare prefixes "CHE-" and "CHE- MWST" count as no entry and are stored as an
                // empty string.
                mwstValue = "";
            } else {
                // Validiere und formatiere vor dem Speichern
                if (!mwstValue.matches("^CHE-[0-9]{3}\\.[0-9]{3}\\.[0-9]{3}\\s(MWST|IVA|TVA)$")) {
                    // A value that is not complete is reformatted rather than rejected, so a
                    // partial number such as "CHE-12 MWST" is still saved; setText goes through
                    // the document filter, which formats the same text again.
                    mwstValue = formatMwSt(mwstValue, mwstValue.length());
                    tfMwSt.setText(mwstValue);
                }
            }
            // Saved locally only; unlike the settings further down, it is not passed to
            // SharedConfigManager.
            Config.setValue("betrieb.mwst", mwstValue);
            
            // Same rule as for MwSt, but the complete pattern has no suffix.
            String uidValue = tfUID.getText().trim();
            // Leere Werte oder Platzhalter nicht speichern
            if (uidValue.isEmpty() || uidValue.equals("CHE-")) {
                uidValue = "";
            } else {
                // Validiere und formatiere vor dem Speichern
                if (!uidValue.matches("^CHE-[0-9]{3}\\.[0-9]{3}\\.[0-9]{3}$")) {
                    uidValue = formatUID(uidValue, uidValue.length());
                    tfUID.setText(uidValue);
                }
            }
            // Also saved locally only.
            Config.setValue("betrieb.uid", uidValue);

            // Verantwortliche Person speichern (aus ComboBox: Login + Anzeigename)
            UserAccount person = (UserAccount) personCombo.getSelectedItem();
            // The null placeholder clears both the login and the name; storing both lets
            // refillVerantwortlichePersonCombo match by login first and by name second.
            String loginValue = person != null ? person.getLoginName() : "";
            String nameValue = person != null ? person.getDisplayName() : "";
            Config.setValue("verantwortliche.person.login", loginValue);
            Config.setValue("verantwortliche.person.name", nameValue);
            
            // The placeholder entry and a missing selection are both stored as an empty string.
            String funktionValue = (String) funktionCombo.getSelectedItem();
            if ("Bitte auswählen".equals(funktionValue)) {
                funktionValue = "";
            }
            if (funktionValue == null) {
                funktionValue = "";
            }
            Config.setValue("verantwortliche.person.funktion", funktionValue);
            // Forwards each of the three person keys to SharedConfigManager after writing it
            // locally.
            SharedConfigManager.syncFromLocalConfigChange("verantwortliche.person.login", loginValue);
            SharedConfigManager.syncFromLocalConfigChange("verantwortliche.person.name", nameValue);
            SharedConfigManager.syncFromLocalConfigChange("verantwortliche.person.funktion", funktionValue);

            // Datenaufbewahrung: Archiv-Reminder-Frist speichern
            int archivJahre = (Integer) archivJahreSpinner.getValue();
            // Spinner values are Integer because of SpinnerNumberModel, so the cast holds; the
            // value is stored as a decimal string.
            Config.setValue("archiv.reminder.jahre", String.valueOf(archivJahre));
            SharedConfigManager.syncFromLocalConfigChange("archiv.reminder.jahre", String.valueOf(archivJahre));

            // Endgültiges Löschen (Standard: aus)
            boolean loeschenAktiv = cbEndgueltigLoeschenAktiv != null && cbEndgueltigLoeschenAktiv.isSelected();
            // Stored as "true" or "false", the form Config.getBoolean reads back in
            // initializeComponents.
            Config.setValue("hauptauftrag.endgueltig_loeschen_aktiv", String.valueOf(loeschenAktiv));
            SharedConfigManager.syncFromLocalConfigChange("hauptauftrag.endgueltig_loeschen_aktiv", String.valueOf(loeschenAktiv));

            // Saved even when deletion is turned off, so the period is kept if deletion is turned
            // on later.
            int jahre = (Integer) endgueltigLoeschenJahreSpinner.getValue();
            Config.setValue("hauptauftrag.endgueltig_loeschen_jahre", String.valueOf(jahre));
            // Written under the produktion key as well, so both keys that initializeComponents
            // reads hold the same value.
            Config.setValue("produktion.endgueltig_loeschen_jahre", String.valueOf(jahre));
            SharedConfigManager.syncFromLocalConfigChange("hauptauftrag.endgueltig_loeschen_jahre", String.valueOf(jahre));
            SharedConfigManager.syncFromLocalConfigChange("produktion.endgueltig_loeschen_jahre", String.valueOf(jahre));
            
            // Prüfe, ob Eigenbetrieb (CustomerID = 1) in der Datenbank existiert
            try {
                // Only logs whether customer 1 exists; a missing record is not created here, and a
                // database error does not stop the save.
                Kunde kunde = kundeService.findById(1L);
                if (kunde != null) {
                    logger.logInfo("Eigenbetrieb (CustomerID = 1) existiert bereits");
                } else {
                    logger.logInfo("Eigenbetrieb (CustomerID = 1) existiert noch nicht (wird beim Speichern der Adresse erstellt)");
                }
            } catch (SQLException e) {
                logger.logError("Fehler beim Prüfen von Tabelle_Kunde (CustomerID = 1)", e);
            }
            
            // Persists everything written to Config above; only this result chooses between the
            // green success message and the red failure message.
            boolean success = Config.saveProperties();
            if (success) {
                statusLabel.setText("Betriebsangaben erfolgreich gespeichert");
                statusLabel.setForeground(new Color(0, 128, 0));
                logger.logInfo("Betriebsangaben erfolgreich gespeichert");
            } else {
                statusLabel.setText("Fehler beim Speichern");
                statusLabel.setForeground(Color.RED);
                logger.logError("Fehler beim Speichern der Betriebsangaben", new Exception("Config.saveProperties() fehlgeschlagen"));
            }

        } catch (Exception e) {
            // Shows the exception message directly; the status text is replaced by the next save.
            statusLabel.setText("Fehler beim Speichern: " + e.getMessage());
            statusLabel.setForeground(Color.RED);
            logger.logError("Fehler beim Speichern der Betriebsangaben", e);
        }
    }

    /**
     * Öffnet den Dialog "Adresse bearbeiten" (Modus Privat/Organisation) für Tabelle_Kunde CustomerID = 1.
     */
    private void oeffneAdresseBearbeitenDialog() {
        // Makes sure customer 1 exists before the dialog opens; if the lookup or the creation
        // fails, the user gets an error box and no dialog opens.
        try {
            if (kundeService.findById(1L) == null) {
                stelleEigenbetriebSicher();
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Prüfen des Eigenbetriebs vor Adressbearbeitung", e);
            // UIUtils.dialogParent picks the parent component for the message box.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Eigenbetrieb konnte nicht geladen werden: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Window ancestor = SwingUtilities.getWindowAncestor(this);
        // Uses the enclosing window as owner when it is a Frame, for example when the panel is
        // shown inside one, and otherwise the admin frame given to the constructor.
        Frame owner = ancestor instanceof Frame f ? f : parent;
        // The 1 is the customer number of the operator's own record, the same id used by every
        // findById call in this panel.
        DialogAdresseBearbeitenStructured dialog = new DialogAdresseBearbeitenStructured(owner, 1);
        dialog.setVisible(true);
        // Runs once setVisible returns; for a modal dialog that is after it closes, so edits made
        // in the dialog are read back from the database.
        aktualisiereAdressFelder();
        // Persists the address values that aktualisiereAdressFelder copied into Config; a failure
        // is only logged as a warning.
        if (!Config.saveProperties()) {
            logger.logWarning("Betriebsangaben: Config nach Adressbearbeitung konnte nicht persistiert werden");
        }
    }

    private void stelleEigenbetriebSicher() throws SQLException {
        // Creates customer 1 as an organisation filled from the stored betrieb.* address keys,
        // with the country defaulting to CH and empty strings elsewhere; a SQLException goes to
        // oeffneAdresseBearbeitenDialog, which reports it.
        Kunde stub = new Kunde(1, true,
                Config.get("betrieb.organisationsname", ""),
                Config.get("betrieb.organisationszusatz", ""),
                "", "Organisation", "", "",
                Config.get("betrieb.strasse", ""), Config.get("betrieb.strassennummer", ""),
                "", "", "",
                Config.get("betrieb.land", "CH"), Config.get("betrieb.plz", ""), Config.get("betrieb.ort", ""),
                "", "", "", true);
        kundeService.speichereKunde(stub);
        logger.logInfo("Eigenbetrieb (CustomerID = 1) für Adressbearbeitung angelegt");
    }

    /**
     * Aktualisiert die Adressfelder im UI (nach Speichern aus Dialog).
     */
    private void aktualisiereAdressFelder() {
        // Reloads customer 1 and copies its fields into Config; if it is missing or the query
        // fails, Config and the display keep their previous values.
        try {
            Kunde kunde = kundeService.findById(1L);
            if (kunde != null) {
                syncConfigFromKunde(kunde);
                refreshAdresseKontaktAnzeige();
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der Betriebsangaben aus Tabelle_Kunde", e);
        }
        // Runs again outside the try so the display matches Config even after a failed reload.
        refreshAdresseKontaktAnzeige();
        // Revalidation is queued on the EDT so the layout is redone after the label and text
        // changes.
        SwingUtilities.invokeLater(() -> {
            revalidate();
            repaint();
        });
    }

    /**
     * Copies the four contact keys and the address preview from Config into the card; the null
     * checks in the callee and here allow this to run before the card exists.
     */
    private void refreshAdresseKontaktAnzeige() {
        setKontaktValue(lblTel1, Config.get("betrieb.tel1", ""));
        setKontaktValue(lblTel2, Config.get("betrieb.tel2", ""));
        setKontaktValue(lblEmail, Config.get("betrieb.email", ""));
        setKontaktValue(lblWeb, Config.get("betrieb.web", ""));
        if (adresseVorschau != null) {
            adresseVorschau.setText(buildVorschauText());
        }
    }

    /**
     * Ignores a label that does not exist yet; a null or blank value becomes an em dash in the
     * secondary colour, and any other value is shown trimmed in the primary colour.
     */
    private static void setKontaktValue(JLabel valueLabel, String raw) {
        if (valueLabel == null) {
            return;
        }
        boolean has = raw != null && !raw.isBlank();
        valueLabel.setText(has ? raw.trim() : "—");
        valueLabel.setForeground(has ? DesignTokens.TEXT_PRIMARY : DesignTokens.TEXT_SECONDARY);
    }

    /**
     * Synchronisiert Config aus Tabelle_Kunde (CustomerID = 1).
     */
    private void syncConfigFromKunde(Kunde kunde) {
        // Copies the address and contact fields of customer 1 into the betrieb.* keys, with a null
        // field becoming an empty string, so the preview, the stub creation and Config-based
        // readers all see the database values.
        Config.setValue("betrieb.organisationsname", kunde.getOrganisationsname() != null ? kunde.getOrganisationsname() : "");
        Config.setValue("betrieb.organisationszusatz", kunde.getOrganisationszusatz() != null ? kunde.getOrganisationszusatz() : "");
        Config.setValue("betrieb.name", kunde.getName() != null ? kunde.getName() : "");
        Config.setValue("betrieb.vorname", kunde.getVorname() != null ? kunde.getVorname() : "");
        Config.setValue("betrieb.strasse", kunde.getStrasse() != null ? kunde.getStrasse() : "");
        Config.setValue("betrieb.strassennummer", kunde.getStrassennummer() != null ? kunde.getStrassennummer() : "");
        Config.setValue("betrieb.adresszeile3", kunde.getAdresszusatz() != null ? kunde.getAdresszusatz() : "");
        Config.setValue("betrieb.plz", kunde.getPlz() != null ? kunde.getPlz() : "");
        Config.setValue("betrieb.ort", kunde.getOrt() != null ? kunde.getOrt() : "");
        Config.setValue("betrieb.land", kunde.getLand() != null ? kunde.getLand() : "");
        Config.setValue("betrieb.tel1", kunde.getTel1() != null ? kunde.getTel1() : "");
        Config.setValue("betrieb.tel2", kunde.getTel2() != null ? kunde.getTel2() : "");
        Config.setValue("betrieb.email", kunde.getEmail() != null ? kunde.getEmail() : "");
        // adresszeile1: bei Organisation der Organisationsname, sonst bisheriger Config-Wert
        String z1 = kunde.isIstOrganisation()
                ? (kunde.getOrganisationsname() != null ? kunde.getOrganisationsname() : "")
                : Config.get("betrieb.adresszeile1", "");
        if (kunde.isIstOrganisation() && kunde.getOrganisationszusatz() != null && !kunde.getOrganisationszusatz().isBlank()) {
            z1 = kunde.getOrganisationsname() != null ? kunde.getOrganisationsname() : z1;
        }
        Config.setValue("betrieb.adresszeile1", z1);
    }

    private String buildVorschauText() {
        StringBuilder sb = new StringBuilder();
        String name = Config.get("betrieb.name", "");
        String vorname = Config.get("betrieb.vorname", "");
        String zeile1 = Config.get("betrieb.adresszeile1", "");
        if (zeile1 == null || zeile1.isBlank()) {
            zeile1 = Config.get("betrieb.organisationsname", "");
        }
        String zeile2 = Config.get("betrieb.strasse", "");
        String nr = Config.get("betrieb.strassennummer", "");
        // The street number is appended only when present: "Hauptstrasse" and "5" give
        // "Hauptstrasse 5", and a lone number gives just "5".
        if (nr != null && !nr.isBlank()) {
            zeile2 = (zeile2 + " " + nr).trim();
        }
        String zeile3 = Config.get("betrieb.adresszeile3", "");
        String plz = Config.get("betrieb.plz", "");
        String ort = Config.get("betrieb.ort", "");
        String land = Config.get("betrieb.land", "");
        // Trimming leaves an empty string when both names are blank, so no person line is added.
        String person = (vorname + " " + name).trim();
        if (zeile1 != null && !zeile1.isBlank()) sb.append(zeile1.trim()).append("\n");
        if (!person.isEmpty()) sb.append(person).append("\n");
        if (zeile2 != null && !zeile2.isBlank()) sb.append(zeile2.trim()).append("\n");
        if (zeile3 != null && !zeile3.isBlank()) sb.append(zeile3.trim()).append("\n");
        // Example: plz "8000", ort "Zürich", land "DE" gives the line "8000 Zürich" followed by a
        // line "Deutschland".
        String plzOrt = ((plz != null ? plz : "") + " " + (ort != null ? ort : "")).trim();
        if (!plzOrt.isEmpty()) {
            sb.append(plzOrt);
            // Switzerland, given as CH in any case, is never printed; another country is printed
            // on its own line after PLZ and Ort, or as the only last line when those are blank.
            if (land != null && !land.isEmpty() && !"CH".equalsIgnoreCase(land)) {
                sb.append("\n").append(getCountryNameFromCode(land));
            }
        } else if (land != null && !land.isEmpty() && !"CH".equalsIgnoreCase(land)) {
            sb.append(getCountryNameFromCode(land));
        }
        // The final trim removes the trailing newline after the last line; if every part is blank,
        // a fixed placeholder is returned instead.
        return sb.length() > 0 ? sb.toString().trim() : "Keine Adresse eingetragen";
    }
    
    /**
     * Konvertiert einen Ländercode in den Ländernamen
     * @param countryCode Der Ländercode (z.B. CH, DE, AT)
     * @return Der Ländername (leerer String bei fehlendem Code, sonst der Code selbst, falls unbekannt)
     */
    private String getCountryNameFromCode(String countryCode) {
        // A null or blank code gives an empty string.
        if (countryCode == null || countryCode.trim().isEmpty()) {
            return "";
        }
        
        // The fixed codes are compared in upper case, so "de" also gives Deutschland.
        String code = countryCode.trim().toUpperCase();
        
        // Direkte Zuordnung
        switch (code) {
            case "CH": return "Schweiz";
            case "DE": return "Deutschland";
            case "AT": return "Österreich";
            case "IT": return "Italien";
            case "FR": return "Frankreich";
            case "LI": return "Liechtenstein";
            default:
                // Aus Config laden
                String[] codes = Config.get("locale.country.codes", "DE,AT,IT,FR,LI").split(",");
                String[] names = Config.get("locale.country.names", "Schweiz,Deutschland,Österreich,Italien,Frankreich,Liechtenstein").split(",");
                // Only positions present in both lists are checked, so a longer list is cut to the
                // length of the shorter one; the matching is case-insensitive and ignores spaces
                // around each entry.
                for (int i = 0; i < Math.min(codes.length, names.length); i++) {
                    if (codes[i].trim().equalsIgnoreCase(code)) {
                        return names[i].trim();
                    }
                }
                // An unknown code is returned exactly as given, not trimmed or upper-cased, so "nl
                // " comes back as "nl ".
                return countryCode; // Fallback: Ländercode zurückgeben
        }
    }
}
