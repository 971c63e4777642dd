/*
 * Runs a modal two-step wizard that records one new order. Step one collects a customer through a
 * search dialog, the three product choices (raw material, processing, filtration) and an order
 * date. Step two shows a summary of those choices and collects the order positions in
 * AuftragspositionenEingabePanel. kundenId is shared state: the customer search sets it, and
 * validation, the summary and saving all read it. Saving checks step one again, creates a
 * Hauptauftrag, then an Auftrag that points to the new Hauptauftrag id, then stores the positions
 * under the Auftrag id, and finally closes the dialog.
 */
package gui.dialog;

import core.Config;
import core.ProductConfigurationManager;

import dto.AuftragDTO;
import dto.HauptauftragDTO;

import gui.component.AuftragspositionKarte;
import gui.component.AuftragspositionenEingabePanel;
import gui.component.ProduktionAngabenSection;
import gui.component.ProduktionEreignisSection;
import gui.util.ProduktionDialogLayout;
import gui.util.ProduktionErfassenVorlage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import model.Kunde;

import service.AuftragService;
import service.HauptauftragService;
import service.KundeService;

import util.KundeDisplayStrings;
import util.LogManager;
import util.SonstigesGebindeSupport;
import util.UIUtils;

/**
 * The dialog is modal, so setVisible(true) blocks the caller until it closes. Any save callback
 * must therefore be registered before the dialog is shown.
 */
public class AuftragErfassenDialog extends JDialog {

    private static final LogManager logger = LogManager.getInstance();
    /**
     * Base window title. zeigeSchritt appends a suffix to it on step 2 and restores it on step 1.
     */
    private static final String TITEL = "Auftrag erfassen";

    /**
     * Read-only display of the chosen customer. validiereSchritt1 also compares its text with the
     * placeholder text.
     */
    private JTextField          kundenFeld;
    private JButton             btnKundeSuchen;
    private JComboBox<String>   artComboBox;
    private JComboBox<String>   verarbeitungComboBox;
    private JComboBox<String>   filtrationComboBox;
    /**
     * Free-text field for a custom raw material. It is visible only while the raw-material combo
     * holds an entry that istComboPlatzhalter accepts. On save, its trimmed text is prefixed with
     * "Sonstiges: ".
     */
    private JTextField          tfSonstigesArt;
    private JSpinner            dateSpinner;
    private JTextArea           bemerkungArea;
    private AuftragspositionenEingabePanel positionenPanel;

    /**
     * -1 means no customer is chosen. oeffneKundenSuchenDialog sets it and restores the previous
     * value if loading the customer fails. While it is negative, a click on the customer field
     * opens the search.
     */
    private int kundenId = -1;
    /**
     * Runs through invokeLater only after a successful save. A null value means nothing is run.
     */
    private Runnable onSpeichernCallback;

    /**
     * The cards are named "1" and "2", matching String.valueOf(schritt) in zeigeSchritt.
     */
    private CardLayout schrittLayout;
    private JPanel schrittHost;
    /**
     * Always points at the scroll pane of the visible step, which is used to size the dialog.
     */
    private JScrollPane contentScrollPane;
    private JScrollPane scrollSchritt1;
    private JScrollPane scrollSchritt2;
    /**
     * Empty until aktualisiereSchritt2Zusammenfassung fills it with the customer header on each
     * entry to step 2.
     */
    private JPanel schritt2KundeHost;
    private ProduktionAngabenSection.AchsenBadgeRow achsenBadges;
    private JLabel kachelDatum;
    /**
     * Holds the wizard buttons. The root pane's default button is switched between btnWeiter and
     * btnSpeichern depending on the step.
     */
    private ProduktionErfassenVorlage.Footer wizardFooter;

    private final KundeService       kundeService        = new KundeService();
    private final HauptauftragService hauptauftragService = new HauptauftragService();
    private final AuftragService     auftragService      = new AuftragService();

    /**
     * Passes a null owner frame and modal=true. initUi creates every component, so all UI fields
     * are set once the constructor returns.
     */
    public AuftragErfassenDialog() {
        super((JFrame) null, TITEL, true);
        initUi();
    }

    public void setOnSpeichernCallback(Runnable cb) {
        this.onSpeichernCallback = cb;
    }

    /**
     * Builds both step cards and the footer. Order matters: the art listener calls
     * aktualisiereFiltration, which uses filtrationComboBox, and positionenPanel is created only
     * after the processing listener that refers to it.
     */
    private void initUi() {
        setModal(true);
        setLayout(new BorderLayout());

        kundenFeld = new JTextField();
        kundenFeld.setEditable(false);
        kundenFeld.setFocusable(false);
        kundenFeld.setBackground(Color.WHITE);
        // The validation in validiereSchritt1 compares against this exact placeholder text, so
        // both places must change together.
        setKundenAnzeigeText("Bitte Kunde auswählen...");
        // A click opens the search only while no customer is chosen. After a choice, the button is
        // the only way to change the customer.
        kundenFeld.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (kundenId < 0 && kundenFeld.isEnabled()) {
                    oeffneKundenSuchenDialog();
                }
            }
        });

        btnKundeSuchen = new JButton("Kunde suchen...");
        UIUtils.applyStandardAdminButtonStyle(btnKundeSuchen);
        btnKundeSuchen.addActionListener(evt -> oeffneKundenSuchenDialog());
        ProduktionDialogLayout.applyFilterBarControlHeights(kundenFeld, btnKundeSuchen);

        JPanel kundenPanel = ProduktionErfassenVorlage.createKundeSuchKarte(kundenFeld, btnKundeSuchen);
        bemerkungArea = ProduktionErfassenVorlage.createBemerkungArea();

        artComboBox = new JComboBox<>();
        // Index 0 is a prompt. validiereSchritt1 rejects index 0 for all three combos.
        artComboBox.addItem("Bitte auswählen");
        try {
            List<String> produktArten = ProductConfigurationManager.getInstance().getAlleRohstoffe();
            for (String art : produktArten) {
                // Entries that istComboPlatzhalter flags are left out of the loaded list. The
                // custom-entry item is added separately further down, depending on configuration.
                if (!SonstigesGebindeSupport.istComboPlatzhalter(art)) {
                    artComboBox.addItem(art);
                }
            }
        } catch (Exception e) {
            logger.logError("AuftragErfassenDialog: Produktarten laden", e);
            try {
                String defaultProduktArten = Config.getValue("container.default.produktarten");
                if (defaultProduktArten != null && !defaultProduktArten.trim().isEmpty()) {
                    for (String art : defaultProduktArten.split(",")) {
                        String trimmedArt = art.trim();
                        if (!SonstigesGebindeSupport.istComboPlatzhalter(trimmedArt)) {
                            artComboBox.addItem(trimmedArt);
                        }
                    }
                } else {
                    // With no defaults configured, a message item is added and the combo is
                    // disabled. The combo stays on the prompt, so step 1 cannot pass.
                    artComboBox.addItem("Keine Standard-Rohstoffe konfiguriert");
                    artComboBox.setEnabled(false);
                }
            } catch (Exception fallbackException) {
                logger.logError("AuftragErfassenDialog: Fallback Produktarten", fallbackException);
                // The combo stays enabled here, and the message item can be selected.
                // validiereSchritt1 rejects it by text because it is not at index 0.
                artComboBox.addItem("Keine Rohstoffe verfügbar");
            }
        }
        // Runs whether or not loading succeeded, so the custom entry can appear even next to a
        // message item.
        if (ProductConfigurationManager.getInstance().istSonstigesErlaubt()) {
            artComboBox.addItem("Benutzerdefiniert...");
        }

        tfSonstigesArt = new JTextField();
        ProduktionDialogLayout.applyGebindeFormFieldHeight(tfSonstigesArt);
        tfSonstigesArt.setVisible(false);

        // The selection is set before the listener is attached, so no filtration refresh runs
        // while filtrationComboBox does not exist yet.
        artComboBox.setSelectedIndex(0);
        artComboBox.addActionListener(evt -> {
            String selectedItem = (String) artComboBox.getSelectedItem();
            if (SonstigesGebindeSupport.istComboPlatzhalter(
                    selectedItem instanceof String ? selectedItem : null)) {
                tfSonstigesArt.setVisible(true);
                tfSonstigesArt.requestFocus();
            } else {
                tfSonstigesArt.setVisible(false);
            }
            // Each change of raw material rebuilds the filtration list. A previous filtration is
            // kept only if it is still offered.
            aktualisiereFiltration();
        });

        verarbeitungComboBox = new JComboBox<>();
        verarbeitungComboBox.addItem("Bitte auswählen");
        try {
            // Unlike raw materials, loaded processing entries are not filtered by
            // istComboPlatzhalter.
            for (String haltbarkeit : ProductConfigurationManager.getInstance().getAlleVerarbeitungen()) {
                verarbeitungComboBox.addItem(haltbarkeit);
            }
        } catch (Exception e) {
            logger.logError("AuftragErfassenDialog: Haltbarkeiten laden", e);
            try {
                // Same fallback as for raw materials, but items are only trimmed, not filtered.
                String defaultHaltbarkeiten = Config.getValue("container.default.haltbarkeiten");
                if (defaultHaltbarkeiten != null && !defaultHaltbarkeiten.trim().isEmpty()) {
                    for (String haltbarkeit : defaultHaltbarkeiten.split(",")) {
                        verarbeitungComboBox.addItem(haltbarkeit.trim());
                    }
                } else {
                    verarbeitungComboBox.addItem("Keine Standard-Verarbeitungen konfiguriert");
                    verarbeitungComboBox.setEnabled(false);
                }
            } catch (Exception fallbackException) {
                logger.logError("AuftragErfassenDialog: Fallback Haltbarkeiten", fallbackException);
                verarbeitungComboBox.addItem("Keine Verarbeitungen verfügbar");
            }
        }
        verarbeitungComboBox.setSelectedIndex(0);
        // The processing value is pushed into the positions panel on every change. The null guard
        // covers the time before positionenPanel is created further down.
        verarbeitungComboBox.addActionListener(evt -> {
            aktualisiereFiltration();
            if (positionenPanel != null) {
                positionenPanel.setVerarbeitung((String) verarbeitungComboBox.getSelectedItem());
            }
        });

        filtrationComboBox = new JComboBox<>();
        // Starts with only the prompt. aktualisiereFiltration fills it once a raw material is
        // chosen.
        filtrationComboBox.addItem("Bitte auswählen");
        filtrationComboBox.setSelectedIndex(0);

        ProduktionDialogLayout.applyProduktionsAchsenComboStyle(artComboBox);
        ProduktionDialogLayout.applyProduktionsAchsenComboStyle(verarbeitungComboBox);
        ProduktionDialogLayout.applyProduktionsAchsenComboStyle(filtrationComboBox);

        // Stacks the raw-material combo and the free-text field in one grid column, with a 4-pixel
        // gap above the text field, so both form one block in the combo row.
        JPanel artStack = new JPanel(new GridBagLayout());
        artStack.setOpaque(false);
        GridBagConstraints artStackConstraints = new GridBagConstraints();
        artStackConstraints.gridx = 0;
        artStackConstraints.gridy = 0;
        artStackConstraints.weightx = 1;
        artStackConstraints.fill = GridBagConstraints.HORIZONTAL;
        artStackConstraints.anchor = GridBagConstraints.WEST;
        artStack.add(artComboBox, artStackConstraints);
        artStackConstraints.gridy = 1;
        artStackConstraints.insets = new Insets(4, 0, 0, 0);
        artStack.add(tfSonstigesArt, artStackConstraints);

        dateSpinner = ProduktionErfassenVorlage.createProduktionsdatumSpinner();
        // The panel receives this dialog as its owner. Its positions are saved under the Auftrag
        // id in speichereAuftrag.
        positionenPanel = new AuftragspositionenEingabePanel(this);

        // Step 1 shows the customer search card, the three combos and the order date.
        JPanel schritt1Content = ProduktionErfassenVorlage.createFormContent();
        ProduktionErfassenVorlage.addFormBlock(schritt1Content, kundenPanel);
        ProduktionErfassenVorlage.addFormBlock(schritt1Content,
                ProduktionAngabenSection.createAchsenCombos(artStack, verarbeitungComboBox, filtrationComboBox));
        ProduktionErfassenVorlage.addFormBlock(schritt1Content,
                new ProduktionEreignisSection("Auftrag", "Auftragsdatum", dateSpinner, null, null));

        schritt2KundeHost = new JPanel(new BorderLayout());
        schritt2KundeHost.setOpaque(false);
        achsenBadges = ProduktionAngabenSection.createAchsenBadgeRow();
        kachelDatum = ProduktionErfassenVorlage.createKachelValueLabel();

        // Step 2 shows the customer header, the choices as badges, the date, the positions and the
        // remark. Everything except positions and remark is filled at step entry.
        JPanel schritt2Content = ProduktionErfassenVorlage.createFormContent();
        ProduktionErfassenVorlage.addFormBlock(schritt2Content, schritt2KundeHost);
        ProduktionErfassenVorlage.addFormBlock(schritt2Content, achsenBadges);
        ProduktionErfassenVorlage.addFormBlock(schritt2Content,
                AuftragspositionKarte.createMetaField("Auftragsdatum", kachelDatum));
        ProduktionErfassenVorlage.addFormBlock(schritt2Content, positionenPanel);
        ProduktionErfassenVorlage.addFormBlock(schritt2Content,
                ProduktionErfassenVorlage.createBemerkungBlock(bemerkungArea, "Bemerkung für diesen Auftrag"));

        // Each step has its own scroll pane. Sizing starts from step 1.
        scrollSchritt1 = ProduktionErfassenVorlage.createContentScrollPane(schritt1Content);
        scrollSchritt2 = ProduktionErfassenVorlage.createContentScrollPane(schritt2Content);
        contentScrollPane = scrollSchritt1;

        schrittLayout = new CardLayout();
        schrittHost = new JPanel(schrittLayout);
        schrittHost.setOpaque(true);
        schrittHost.setBackground(ProduktionErfassenVorlage.SURFACE);
        schrittHost.add(scrollSchritt1, "1");
        schrittHost.add(scrollSchritt2, "2");

        // The footer callbacks are, in order: cancel disposes the dialog, back shows step 1, next
        // validates and moves on, save writes the order.
        wizardFooter = ProduktionErfassenVorlage.createWizardFooterOhneAbschluss(
                this::dispose,
                this::zeigeSchritt1,
                this::geheZuSchritt2,
                this::speichereAuftrag);
        // The step bar must be assigned before createWizardMainPanel reads
        // wizardFooter.schrittLeiste on the next statement.
        wizardFooter.schrittLeiste = ProduktionErfassenVorlage.createSchrittLeiste("Kunde & Produkt",
                "Gebinde & Mengen");

        add(ProduktionErfassenVorlage.createWizardMainPanel(wizardFooter.schrittLeiste.panel, schrittHost,
                wizardFooter.panel), BorderLayout.CENTER);
        ProduktionErfassenVorlage.applyStandardDialogChrome(this, contentScrollPane);

        // On step 1, Enter triggers the next-step button.
        getRootPane().setDefaultButton(wizardFooter.btnWeiter);
    }

    /**
     * Step 1 is validated first. The summary is rebuilt on every entry, so changes made after
     * going back are shown.
     */
    private void geheZuSchritt2() {
        if (!validiereSchritt1()) {
            return;
        }
        aktualisiereSchritt2Zusammenfassung();
        zeigeSchritt(2);
    }

    private void zeigeSchritt1() {
        zeigeSchritt(1);
    }

    /**
     * Switches the card first, then the scroll-pane reference, title and default button. Resizing
     * comes last so the size fits the now-visible step. Any value other than 2 is treated as step
     * 1 for title and button.
     */
    private void zeigeSchritt(int schritt) {
        if (schrittLayout != null && schrittHost != null) {
            schrittLayout.show(schrittHost, String.valueOf(schritt));
        }
        contentScrollPane = schritt == 2 ? scrollSchritt2 : scrollSchritt1;
        ProduktionErfassenVorlage.setWizardSchritt(wizardFooter, schritt);
        if (schritt == 2) {
            setTitle(TITEL + " – Gebinde und Mengen");
            if (wizardFooter != null && wizardFooter.btnSpeichern != null) {
                getRootPane().setDefaultButton(wizardFooter.btnSpeichern);
            }
        } else {
            setTitle(TITEL);
            if (wizardFooter != null && wizardFooter.btnWeiter != null) {
                getRootPane().setDefaultButton(wizardFooter.btnWeiter);
            }
        }
        if (contentScrollPane != null) {
            ProduktionDialogLayout.applyStandardDialogSize(this, contentScrollPane, 12);
        }
        revalidate();
        repaint();
    }

    /**
     * Checks run in a fixed order: customer, then the prompt index of each combo, then message
     * items, then custom text. The first failure shows a message and returns false.
     */
    private boolean validiereSchritt1() {
        // Both checks are needed. kundenId and the field text must both show that a customer is
        // chosen.
        if (kundenId < 0 || "Bitte Kunde auswählen...".equals(kundenFeld.getText())) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Kunden aus.");
            return false;
        }
        if (artComboBox.getSelectedIndex() == 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Rohstoff aus.");
            return false;
        }
        if (verarbeitungComboBox.getSelectedIndex() == 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie eine Verarbeitung aus.");
            return false;
        }
        if (filtrationComboBox.getSelectedIndex() == 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie eine Filtration aus.");
            return false;
        }

        // Message items sit at an index above 0, so the index checks above do not catch them and a
        // substring test is needed.
        String selectedArt = (String) artComboBox.getSelectedItem();
        if (selectedArt != null && (selectedArt.contains("Keine Standard-Rohstoffe")
                || selectedArt.contains("Keine Rohstoffe verfügbar"))) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte wählen Sie einen gültigen Rohstoff aus.",
                    "Ungültige Auswahl", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        String selectedHaltbarkeit = (String) verarbeitungComboBox.getSelectedItem();
        // The prefix "Keine Standard-" matches the "Keine Standard-Verarbeitungen konfiguriert"
        // item.
        if (selectedHaltbarkeit != null && (selectedHaltbarkeit.contains("Keine Standard-")
                || selectedHaltbarkeit.contains("Keine Verarbeitungen"))) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte wählen Sie eine gültige Verarbeitung aus.",
                    "Ungültige Auswahl", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // A custom raw material requires description text. Text made only of whitespace counts as
        // empty because of trim().
        if (SonstigesGebindeSupport.istComboPlatzhalter(selectedArt)) {
            String sonstigesText = tfSonstigesArt.getText().trim();
            if (sonstigesText.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Bitte geben Sie eine Beschreibung für 'Sonstiges' ein.",
                        "Ungültige Eingabe", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * The customer is loaded fresh for the header. If loading throws SQLException, the header
     * falls back to the field text with an empty address and a null organisation flag. Because the
     * test is kundenId > 0, an id of 0 skips the lookup and shows the dash.
     */
    private void aktualisiereSchritt2Zusammenfassung() {
        String name = "—";
        String adresse = "";
        Boolean organisation = null;
        if (kundenId > 0) {
            try {
                Kunde kunde = kundeService.findById(kundenId);
                if (kunde != null) {
                    name = KundeDisplayStrings.formatAnzeigename(kunde, "—");
                    adresse = KundeDisplayStrings.formatAdresseEinzeilig(kunde);
                    organisation = kunde.isIstOrganisation();
                }
            } catch (SQLException e) {
                logger.logError("AuftragErfassenDialog: Kundendaten für Übersicht laden", e);
                name = kundenFeld != null ? kundenFeld.getText() : name;
            }
        }

        if (schritt2KundeHost != null) {
            // Clearing before adding means repeated visits to step 2 replace the header instead of
            // stacking copies.
            schritt2KundeHost.removeAll();
            schritt2KundeHost.add(ProduktionErfassenVorlage.createKundeKopf(name, adresse, organisation),
                    BorderLayout.CENTER);
            schritt2KundeHost.revalidate();
            schritt2KundeHost.repaint();
        }

        String selectedArt = (String) artComboBox.getSelectedItem();
        String artAnzeige = selectedArt;
        // For the custom entry, the badge shows "Sonstiges: " plus the text, for example
        // "Sonstiges: Mix". If the text is blank, it shows the combo label itself.
        if (SonstigesGebindeSupport.istComboPlatzhalter(selectedArt)) {
            String sonstigesText = tfSonstigesArt.getText().trim();
            artAnzeige = sonstigesText.isEmpty() ? selectedArt : "Sonstiges: " + sonstigesText;
        }
        achsenBadges.setze(artAnzeige,
                (String) verarbeitungComboBox.getSelectedItem(),
                (String) filtrationComboBox.getSelectedItem());

        // The date is converted in the system time zone and shown as day.month.year with two-digit
        // day and month, for example 05.03 followed by the four-digit year.
        java.util.Date datum = (java.util.Date) dateSpinner.getValue();
        if (datum != null) {
            java.time.LocalDate ld = datum.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
            ProduktionErfassenVorlage.setKachelWert(kachelDatum,
                    java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy").format(ld));
        }

        // Pushes the processing value again, so the panel matches even if no combo event fired
        // since it last changed.
        if (positionenPanel != null) {
            positionenPanel.setVerarbeitung((String) verarbeitungComboBox.getSelectedItem());
        }
    }

    /**
     * Caret position 0 makes long names show from their start. The hand cursor appears only when a
     * click would actually open the search, which depends on kundenId being set before this call.
     */
    private void setKundenAnzeigeText(String text) {
        kundenFeld.setText(text);
        kundenFeld.setCaretPosition(0);
        boolean klickOeffnetSuche = kundenId < 0 && kundenFeld.isEnabled();
        kundenFeld.setCursor(Cursor.getPredefinedCursor(
                klickOeffnetSuche ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /**
     * The selected id is read once setVisible returns. -1 means nothing was chosen, and the
     * current customer and field stay untouched.
     */
    private void oeffneKundenSuchenDialog() {
        KundenSuchenProduktionDialog dialog = new KundenSuchenProduktionDialog(this);
        dialog.setVisible(true);
        int selectedKundeId = dialog.getSelectedKundeId();
        if (selectedKundeId == -1) {
            return;
        }
        // The old id is kept so that a failed load can restore it. The field text is left
        // unchanged in that case.
        int vorherigeKundenId = kundenId;
        kundenId = selectedKundeId;
        try {
            Kunde kunde = kundeService.findById(selectedKundeId);
            if (kunde != null) {
                // Builds the label from the organisation name with its suffix, or from first and
                // last name joined by one space when both are present. For example, Vorname "Eva"
                // and Name "Roth" give "Eva Roth".
                StringBuilder kundenName = new StringBuilder();
                if (kunde.isIstOrganisation()) {
                    kundenName.append(KundeDisplayStrings.formatOrganisationMitZusatz(
                            kunde.getOrganisationsname(), kunde.getOrganisationszusatz()));
                } else {
                    if (kunde.getVorname() != null && !kunde.getVorname().trim().isEmpty()) {
                        kundenName.append(kunde.getVorname().trim());
                    }
                    if (kunde.getName() != null && !kunde.getName().trim().isEmpty()) {
                        if (kundenName.length() > 0) {
                            kundenName.append(" ");
                        }
                        kundenName.append(kunde.getName().trim());
                    }
                }
                String plz = kunde.getPlz();
                String ort = kunde.getOrt();
                String land = kunde.getLand();
                // The location part is appended only if postcode, town or country is non-blank,
                // for example "Eva Roth (12345 Stadt XX)". Blank parts are skipped together with
                // their separating spaces.
                if ((plz != null && !plz.trim().isEmpty())
                        || (ort != null && !ort.trim().isEmpty())
                        || (land != null && !land.trim().isEmpty())) {
                    kundenName.append(" (");
                    if (plz != null && !plz.trim().isEmpty()) kundenName.append(plz.trim());
                    if (ort != null && !ort.trim().isEmpty()) {
                        if (plz != null && !plz.trim().isEmpty()) kundenName.append(" ");
                        kundenName.append(ort.trim());
                    }
                    if (land != null && !land.trim().isEmpty()) {
                        // The country is shown as the code Config returns. A space goes before the
                        // code only when a postcode or town precedes it.
                        String countryCode = Config.getDisplayCountryCode(land.trim());
                        if (countryCode != null && !countryCode.trim().isEmpty()) {
                            if ((plz != null && !plz.trim().isEmpty())
                                    || (ort != null && !ort.trim().isEmpty())) {
                                kundenName.append(" ");
                            }
                            kundenName.append(countryCode.trim());
                        }
                    }
                    kundenName.append(")");
                }
                setKundenAnzeigeText(kundenName.toString());
            } else {
                // The id of a customer that could not be loaded is not kept.
                kundenId = vorherigeKundenId;
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Kunde konnte nicht geladen werden.");
            }
        } catch (SQLException e) {
            kundenId = vorherigeKundenId;
            logger.logError("AuftragErfassenDialog: Kundendaten laden", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Kundendaten: " + e.getMessage());
        }
    }

    /**
     * Remembers the current filtration, then rebuilds the list: the prompt, then the filtrations
     * allowed for the raw material, or all filtrations when none are listed. The previous value is
     * reselected if it is still present, otherwise the prompt, for example "F1" stays selected
     * only if the new list contains "F1".
     */
    private void aktualisiereFiltration() {
        String selectedArt = (String) artComboBox.getSelectedItem();
        String currentVerarbeitung = (String) filtrationComboBox.getSelectedItem();

        filtrationComboBox.removeAllItems();
        filtrationComboBox.addItem("Bitte auswählen");

        if (selectedArt != null && !"Bitte auswählen".equals(selectedArt)) {
            String artFuerVerarbeitung = selectedArt;
            // Both the custom entry and stored "Sonstiges: …" values look up their allowed
            // filtrations under the single key "Sonstiges".
            if (SonstigesGebindeSupport.istComboPlatzhalter(selectedArt) || selectedArt.startsWith("Sonstiges: ")) {
                artFuerVerarbeitung = "Sonstiges";
            }
            try {
                List<String> zulaessigeVerarbeitung =
                        ProductConfigurationManager.getInstance().getZulaessigeFiltration(artFuerVerarbeitung);
                if (zulaessigeVerarbeitung.isEmpty()) {
                    for (String verarbeitung : ProductConfigurationManager.getInstance().getAlleFiltrationen()) {
                        filtrationComboBox.addItem(verarbeitung);
                    }
                } else {
                    for (String verarbeitung : zulaessigeVerarbeitung) {
                        filtrationComboBox.addItem(verarbeitung);
                    }
                }
                // A count of 1 or less means only the prompt was added.
                if (filtrationComboBox.getItemCount() <= 1) {
                    logger.logWarning("AuftragErfassenDialog: Keine Verarbeitungsarten in der Datenbank gefunden");
                }
            } catch (Exception e) {
                logger.logError("AuftragErfassenDialog: Verarbeitung laden", e);
            }
        }

        if (currentVerarbeitung != null && !"Bitte auswählen".equals(currentVerarbeitung)) {
            for (int i = 0; i < filtrationComboBox.getItemCount(); i++) {
                if (currentVerarbeitung.equals(filtrationComboBox.getItemAt(i))) {
                    filtrationComboBox.setSelectedIndex(i);
                    return;
                }
            }
        }
        filtrationComboBox.setSelectedIndex(0);
    }

    /**
     * Step 1 is checked again before anything is written. On failure, the wizard returns to step
     * 1, where the shown message applies.
     */
    private void speichereAuftrag() {
        if (!validiereSchritt1()) {
            zeigeSchritt(1);
            return;
        }

        // Nothing is saved when the positions panel rejects its input.
        if (positionenPanel == null || !positionenPanel.validateEingaben()) {
            return;
        }

        String selectedArt = (String) artComboBox.getSelectedItem();
        String art;
        // A custom raw material is stored as "Sonstiges: " plus the trimmed text, which
        // aktualisiereFiltration recognises by that prefix.
        if (SonstigesGebindeSupport.istComboPlatzhalter(selectedArt)) {
            art = "Sonstiges: " + tfSonstigesArt.getText().trim();
        } else {
            art = selectedArt;
        }
        if (art == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Rohstoff aus.");
            return;
        }

        // The chosen day becomes midnight in the system time zone. Without a date, the current
        // moment including the time is used.
        java.util.Date auftragsdatum = (java.util.Date) dateSpinner.getValue();
        java.sql.Timestamp timestamp;
        if (auftragsdatum != null) {
            java.time.LocalDate date = auftragsdatum.toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDate();
            timestamp = Timestamp.valueOf(date.atStartOfDay());
        } else {
            timestamp = Timestamp.valueOf(LocalDateTime.now());
        }

        // haltbarkeit holds the processing combo value and verarbeitung holds the filtration combo
        // value. They go to setVerarbeitung and setFiltration below.
        String haltbarkeit = (String) verarbeitungComboBox.getSelectedItem();
        String verarbeitung = (String) filtrationComboBox.getSelectedItem();
        // A blank remark is stored as null on the Hauptauftrag.
        String bemerkung = bemerkungArea != null ? bemerkungArea.getText().trim() : "";

        try {
            // The Hauptauftrag is created first because the Auftrag needs its generated id.
            HauptauftragDTO hauptauftragDTO = new HauptauftragDTO();
            hauptauftragDTO.setKndId(kundenId);
            hauptauftragDTO.setDatum(timestamp);
            hauptauftragDTO.setStatus("offen");
            hauptauftragDTO.setBemerkung(bemerkung.isEmpty() ? null : bemerkung);
            hauptauftragDTO.setDeleteStatus("active");

            long neueHauptauftragId = hauptauftragService.erstelleHauptauftrag(hauptauftragDTO);
            // An id of 0 or below means creation failed. A message is shown and nothing else is
            // written.
            if (neueHauptauftragId <= 0) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Hauptauftrag konnte nicht erstellt werden.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The Auftrag repeats the customer id, date and status "offen" of its Hauptauftrag and
            // carries the three product choices.
            AuftragDTO auftragDTO = new AuftragDTO();
            auftragDTO.setHauptauftragId(neueHauptauftragId);
            auftragDTO.setKndId(kundenId);
            auftragDTO.setRohstoff(art);
            auftragDTO.setVerarbeitung(haltbarkeit);
            auftragDTO.setFiltration(verarbeitung);
            auftragDTO.setDatum(timestamp);
            auftragDTO.setStatus("offen");
            auftragDTO.setDeleteStatus("active");

            long auftragId = auftragService.erstelleAuftrag(auftragDTO);
            if (auftragId > 0) {
                // Runs only after the Auftrag has an id, and before its positions are stored under
                // that id.
                ProductConfigurationManager.getInstance().ensureTemporaereSonstigesProduktArtIfMissing(art);
                positionenPanel.speichereFuerAuftrag(auftragId);
                if (onSpeichernCallback != null) {
                    // invokeLater runs the callback after dispose() and after the current event
                    // finishes.
                    javax.swing.SwingUtilities.invokeLater(onSpeichernCallback);
                }
                dispose();
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Keine Auftrag-ID generiert.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        } catch (SQLException e) {
            logger.logError("AuftragErfassenDialog: Speichern fehlgeschlagen", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Speichern des Auftrags: " + e.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        } catch (IllegalArgumentException e) {
            logger.logError("AuftragErfassenDialog: Auftragspositionen ungültig", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler bei den Auftragspositionen: " + e.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }
}
