/*
 * Shows an edit form for one existing customer's name, address and contact data and writes the
 * changes back through KundeService. The constructor builds the frame and the address-type radio
 * buttons, then ladeKundenDatenNeu reads the customer and creates every text field and label,
 * placing them in grid rows 2 to 13. The constructor then adds the contact rows. The radio buttons
 * call updateFieldVisibility to switch between the organisation rows and the person rows. F3 and
 * the workflow bar's next action both run speichereKunde. It checks the input, reads the stored
 * record again and saves a new Kunde built from the form plus the stored values the form does not
 * show.
 */
package gui.panel;

import core.Config;

import gui.ClientWorkflowBarContributor;
import gui.MainFrameClient;
import gui.component.CustomDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import model.Kunde;

import service.KundeService;

import util.BasePanel;
import util.InputValidator;
import util.KundeDisplayStrings;
import util.LogManager;
import util.PLZAutoCompleteHelper;
import util.PhoneNumberFormatter;
import util.UIUtils;

/**
 * Panel für die Adressenbearbeitung von Kunden.
 */
public class KundenBearbeitenPanel extends BasePanel implements ClientWorkflowBarContributor {

    private static final LogManager logger = LogManager.getInstance();

    // UI-Konstanten
    private static final int BORDER_GAP = 30;

    /**
     * Vertical padding of the main panel. PADDING_LARGE is its horizontal padding.
     */
    private static final int PADDING_MEDIUM = 40;

    private static final int PADDING_LARGE = 50;
    /**
     * Top and bottom padding of the form, and also the extra top inset of each section title,
     * which sets it apart from the row above.
     */
    private static final int PADDING_SECTION = 20;

    /**
     * INSETS_ROW gives form rows a tighter vertical inset than INSETS_DEFAULT, which still
     * supplies their horizontal inset.
     */
    private static final int INSETS_DEFAULT = 10;
    private static final int INSETS_ROW = 5;
    private static final int FLOW_GAP = 20;

    /**
     * Preferred size shared by every styled text field and the combo box, so the field column
     * lines up.
     */
    private static final int FIELD_WIDTH = 400;
    private static final int FIELD_HEIGHT = 50;
    private static final int BORDER_INSET_SMALL = 5;
    private static final int BORDER_INSET_HORIZ = 10;
    /**
     * Column hints for the styled text fields. The fixed preferred size set in
     * createStyledTextField takes precedence for layout.
     */
    private static final int FIELD_COLUMNS_STANDARD = 20;
    private static final int FIELD_COLUMNS_SHORT = 10;
    private static final int FIELD_COLUMNS_PLZ = 5;
    private static final int FIELD_COLUMNS_PHONE = 15;
    private static final int FIELD_COLUMNS_EMAIL = 30;

    /**
     * ID of the edited customer. It is used both to load the form and to reload the record before
     * saving.
     */
    private final int kndId;

    private final MainFrameClient mainFrameClient;

    // UI-Komponenten für Adresstyp
    private JRadioButton rbPrivatperson;
    private JRadioButton rbFirma;
    private ButtonGroup addressTypeGroup;
    private JComboBox<String> cbAnrede;

    private JTextField tfOrganisationsname;
    private JTextField tfOrganisationszusatz;
    private JTextField tfName;
    private JTextField tfVorname;
    private JTextField tfStrasse;
    private JTextField tfStrassennummer;
    private JTextField tfAdresszusatz;
    private JTextField tfPostfach;
    private JTextField tfPostfachnummer;
    private JTextField tfPLZ;
    private JTextField tfOrt;
    private JTextField tfTel1;

    private JTextField tfEmail;
    /**
     * Set from the loaded record. The save path reads the radio button instead.
     */
    private boolean istOrganisation;

    // Label-Referenzen für sichtbarkeitsabhängige Labels
    private JLabel lblOrganisationsname;
    /**
     * Held as fields rather than created inline so updateFieldVisibility can hide and show each
     * label together with its field.
     */
    private JLabel lblOrganisationszusatz;
    private JLabel lblName;

    private JLabel lblVorname;
    // Service-Klassen
    private final KundeService kundeService;

    /**
     * Konstruktor.
     * 
     * @param mainFrameClient Referenz zum MainFrameClient
     * @param kndId ID des zu bearbeitenden Kunden
     * @param anrede Anrede des Kunden
     * @param adressZ1 Adresse Zeile 1
     * @param adressZ2 Adresse Zeile 2
     * @param adressZ3 Adresse Zeile 3
     * @param adressZ4 Adresse Zeile 4
     * @param plz Postleitzahl
     * @param ort Ort
     * @param land Land
     * @param tel1 Telefon 1
     * @param tel2 Telefon 2
     * @param email E-Mail-Adresse
     */
    public KundenBearbeitenPanel(MainFrameClient mainFrameClient, int kndId, String anrede, String adressZ1,
            String adressZ2, String adressZ3, String adressZ4, String plz, String ort, String land, String tel1,
            String tel2, String email) {
        super(false);

        this.kndId = kndId;

        this.mainFrameClient = mainFrameClient;
        // Each panel creates its own service instance for loading and saving.
        kundeService = new KundeService();

        // Hauptpanel
        JPanel mainPanel = new JPanel(new BorderLayout(BORDER_GAP, BORDER_GAP));
        mainPanel.setBackground(Config.getAppContentBgColor());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(PADDING_MEDIUM, PADDING_LARGE, PADDING_MEDIUM, PADDING_LARGE));

        // Ueberschrift
        JPanel titlePanel = UIUtils.createPanelTitlePanel("Adresse bearbeiten");

        // Formular-Panel
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setOpaque(false);
        formPanel.setBorder(BorderFactory.createEmptyBorder(PADDING_SECTION, 0, PADDING_SECTION, 0));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(INSETS_DEFAULT, INSETS_DEFAULT, INSETS_DEFAULT, INSETS_DEFAULT);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;

        // ===== Name & Adresse Section =====
        addSectionTitle(formPanel, "Name & Adresse", 0);

        // Adresstyp-Auswahl (Privatperson/Firma)
        JPanel addressTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        // Neither button is selected here. ladeKundenDatenNeu selects one from the stored record,
        // so both stay unselected if loading fails.
        rbPrivatperson = new JRadioButton("Privatperson");
        rbFirma = new JRadioButton("Organisation");
        rbPrivatperson.setFocusPainted(false);
        rbFirma.setFocusPainted(false);

        addressTypeGroup = new ButtonGroup();
        addressTypeGroup.add(rbPrivatperson);
        addressTypeGroup.add(rbFirma);

        // Daten aus der Datenbank holen; Festlegen der Selektion erfolgt in ladeKundenDatenNeu
        ladeKundenDatenNeu(formPanel);

        // The buttons go into their panel only after the load call. The panel itself is added in
        // row 1, so row order does not depend on when rows are added.
        addressTypePanel.add(rbPrivatperson);
        addressTypePanel.add(rbFirma);

        // Listeners are added after the initial selection, so switching only reacts to the user's
        // later choices.
        rbPrivatperson.addActionListener(e -> updateFieldVisibility(formPanel));
        rbFirma.addActionListener(e -> updateFieldVisibility(formPanel));
        // Feld-Sichtbarkeit wird am Ende von ladeKundenDatenNeu gesetzt

        // Adresstyp
        addFormRow(formPanel, "Adresstyp:", addressTypePanel, 1);

        // ===== Kontaktdaten Section =====
        addSectionTitle(formPanel, "Kontaktdaten", 14);

        // Telefon und E-Mail
        if (tfTel1 != null) {
            // tfTel1 and tfEmail are null when ladeKundenDatenNeu returned early or failed, and
            // the rows are then left out. Rows 14 to 16 follow the load's last row, 13.
            addFormRow(formPanel, "Telefon:", tfTel1, 15);
        }

        if (tfEmail != null) {
            addFormRow(formPanel, "E-Mail:", tfEmail, 16);
        }

        // F3 = Speichern
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F3"), "save");
        // Bound with WHEN_IN_FOCUSED_WINDOW, so F3 saves whichever component in the window has
        // focus.
        getActionMap().put("save", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                speichereKunde();
            }
        });

        mainPanel.add(titlePanel, BorderLayout.NORTH);
        mainPanel.add(formPanel, BorderLayout.CENTER);

        // contentPanel comes from BasePanel. The whole form sits in its center.
        contentPanel.add(mainPanel, BorderLayout.CENTER);
    }

    @Override
    public void contributeWorkflowBar(MainFrameClient frame) {
        // Registers speichereKunde as the workflow bar's next action under the panel title, so the
        // bar button and F3 run the same save.
        frame.setWorkflowBarNextAction("Adresse bearbeiten", this::speichereKunde, true, this, false);
    }

    // ============ Helper-Methoden für Styling ============

    /**
     * Erstellt ein stylisiertes Textfeld
     */
    private JTextField createStyledTextField(String text, int columns) {
        // The JTextField constructor treats a null text as empty, so missing database values show
        // as blank fields.
        JTextField textField = new JTextField(text, columns);
        // Derived from the app font at 24 pt plain, matching the combo box.
        textField.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));
        textField.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT));
        // A 2-pixel line border in the app border colour wraps 5 px vertical and 10 px horizontal
        // inner padding.
        textField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Config.getAppBorderColor(), 2),
                BorderFactory.createEmptyBorder(BORDER_INSET_SMALL, BORDER_INSET_HORIZ, BORDER_INSET_SMALL, BORDER_INSET_HORIZ)));
        return textField;
    }

    /**
     * Erstellt eine stylisierte ComboBox
     */
    private JComboBox<String> createStyledComboBox(String[] items, String selectedItem) {
        JComboBox<String> comboBox = new JComboBox<>(items);
        comboBox.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));
        comboBox.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT));
        comboBox.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Config.getAppBorderColor(), 2),
                BorderFactory.createEmptyBorder(BORDER_INSET_SMALL, BORDER_INSET_HORIZ, BORDER_INSET_SMALL, BORDER_INSET_HORIZ)));

        // A null selection keeps the combo's default selection.
        if (selectedItem != null) {
            comboBox.setSelectedItem(selectedItem);
        }

        return comboBox;
    }

    /**
     * Fügt einen Abschnittstitel hinzu
     */
    private void addSectionTitle(JPanel panel, String title, int gridy) {
        // The title spans both columns. Its PADDING_SECTION top inset (20) is twice the normal 10,
        // which separates sections.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = gridy;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(PADDING_SECTION, INSETS_DEFAULT, INSETS_DEFAULT, INSETS_DEFAULT);
        gbc.anchor = GridBagConstraints.WEST;

        JLabel label = new JLabel(title);
        label.setFont(Config.getAppSubHeaderFont().deriveFont(Font.BOLD, 20f));
        label.setForeground(Config.getAppTextColor());
        panel.add(label, gbc);
    }

    /**
     * Fügt eine Formular-Zeile hinzu
     */
    private void addFormRow(JPanel panel, String labelText, JComponent field, int gridy) {
        // Each row is a label in column 0 and the field in column 1. With weights 0.3 and 0.7, 100
        // px of extra width gives 30 px to the label column and 70 px to the field column.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(INSETS_ROW, INSETS_DEFAULT, INSETS_ROW, INSETS_DEFAULT);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        JLabel label = new JLabel(labelText);
        label.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 16f));
        label.setForeground(Config.getAppTextColor());

        gbc.gridx = 0;
        gbc.gridy = gridy;
        gbc.weightx = 0.3;
        panel.add(label, gbc);

        gbc.gridx = 1;
        gbc.weightx = 0.7;
        panel.add(field, gbc);
    }

    /**
     * Speichert die Kundendaten
     */
    private void speichereKunde() {

        try {
            // The radio button, not the stored flag, decides which name fields are checked and
            // saved.
            boolean isFirma = rbFirma.isSelected();

            // Validierung
            if (isFirma) {
                // The checks run in a fixed order. The first failing one shows its message, moves
                // focus to the offending field and ends the save with nothing written.
                if (tfOrganisationsname.getText().trim().isEmpty()) {
                    showError("Bitte geben Sie einen Organisationsnamen ein.");
                    tfOrganisationsname.requestFocus();
                    return;
                }
            } else {
                if (tfName.getText().trim().isEmpty()) {
                    showError("Bitte geben Sie einen Nachnamen ein.");
                    tfName.requestFocus();
                    return;
                }
            }

            // Validierung: Strasse ODER Postfach
            if (tfStrasse.getText().trim().isEmpty() && tfPostfach.getText().trim().isEmpty()) {
                // Either a street or a post box is enough. If both are blank, focus goes to the
                // street field.
                showError("Bitte geben Sie eine Strasse oder ein Postfach ein.");
                tfStrasse.requestFocus();
                return;
            }

            // Validierung: PLZ
            if (tfPLZ.getText().trim().isEmpty()) {
                showError("Bitte geben Sie eine PLZ ein.");
                tfPLZ.requestFocus();
                return;
            }

            // Validierung: Ort
            if (tfOrt.getText().trim().isEmpty()) {
                showError("Bitte geben Sie einen Ort ein.");
                tfOrt.requestFocus();
                return;
            }

            // E-Mail-Validierung
            if (!tfEmail.getText().trim().isEmpty()) {
                // The e-mail is optional: only non-blank input is checked, and the validator's
                // message is added to the dialog text.
                InputValidator.ValidationResult emailResult = InputValidator.validateEmail(
                        tfEmail.getText().trim());

                if (!emailResult.isValid()) {
                    showError("Ungültige E-Mail-Adresse: " + emailResult.getErrorMessage());
                    tfEmail.requestFocus();
                    return;
                }
            }

            // Bestehenden Kunden aus der Datenbank laden
            Kunde kunde = kundeService.findById(kndId);

            // The stored record is read again so title, country and second phone, which the form
            // does not edit, are carried over. If the record no longer exists, nothing is written.
            if (kunde == null) {
                showError("Kunde mit ID " + kndId + " wurde nicht gefunden.");
                return;
            }

            // Kunde mit den aktualisierten Daten erstellen
            Kunde aktualisierterKunde = new Kunde(
                    kndId, // kndId
                    isFirma, // istOrganisation
                    isFirma ? tfOrganisationsname.getText().trim() : null, // organisationsname
                    isFirma ? tfOrganisationszusatz.getText().trim() : null, // organisationszusatz
                    kunde.getTitel(), // titel (beibehalten aus DB)
                    KundeDisplayStrings.anredeFuerDb((String) cbAnrede.getSelectedItem()), // anrede
                    isFirma ? null : tfName.getText().trim(), // name
                    isFirma ? null : tfVorname.getText().trim(), // vorname
                    tfStrasse.getText().trim(), // strasse
                    tfStrassennummer.getText().trim(), // strassennummer
                    tfAdresszusatz.getText().trim(), // adresszusatz
                    tfPostfach.getText().trim(), // postfach
                    tfPostfachnummer.getText().trim(), // postfachnummer
                    kunde.getLand() != null ? kunde.getLand() : "CH", // land (beibehalten aus DB)
                    tfPLZ.getText().trim(), // plz
                    tfOrt.getText().trim(), // ort
                    tfTel1.getText().trim(), // tel1
                    kunde.getTel2() != null ? kunde.getTel2() : "", // tel2 (beibehalten aus DB)
                    tfEmail.getText().trim(), // email
                    true // istAktiv
            );

            // Kunde in Datenbank aktualisieren
            try {
                // The new Kunde nulls the organisation fields for a person and the name fields for
                // an organisation. It falls back to "CH" when the stored country is null, always
                // sets istAktiv to true, and maps the visible salutation back to its stored form.
                kundeService.aktualisiereKunde(aktualisierterKunde);

                // Erfolgsmeldung anzeigen
                CustomDialog.showInfo(this, "Erfolg", "Adresse erfolgreich gespeichert!");

                // Zurück zur Startseite
                mainFrameClient.zeigeStartseite();
            } catch (SQLException e) {
                // A database failure leaves the panel open with the entered values, so the save
                // can be tried again.
                logger.logError("Fehler beim Speichern der Adresse", e);
                showError("Fehler beim Speichern der Adresse. Bitte versuchen Sie es erneut.");
            } catch (IllegalArgumentException e) {
                // Rejected data shows the service's own message to the user.
                logger.logError("Ungültige Kundendaten: " + e.getMessage(), e);
                showError("Ungültige Kundendaten: " + e.getMessage());
            }
        } catch (Exception e) {
            // Catches everything else, including an SQLException from findById and errors from
            // fields that are null after a failed load. It reports them in one dialog.
            logger.logError("Fehler beim Speichern der Adresse", e);
            showError("Ein unerwarteter Fehler ist aufgetreten: " + e.getMessage());
        }
    }

    /**
     * Zeigt eine Fehlermeldung an
     */
    private void showError(String message) {
        // Every error dialog is parented to this panel with the title "Fehler".
        CustomDialog.showError(this, "Fehler", message);
    }

    /**
     * Hilfsmethode zum Abrufen des Landes direkt aus der Datenbank.
     */
    private String getLandFromDatabase() {

        try {
            // Reads the customer again and returns only its country. It returns null both when the
            // record is missing and when the query fails. The failure is logged as a warning and
            // is not shown to the user.
            Kunde kunde = kundeService.findById(kndId);

            if (kunde == null) {
                return null;
            }

            return kunde.getLand();
        } catch (SQLException e) {
            logger.logWarning("Fehler beim Abrufen des Landes: " + e.getMessage());
            return null;
        }
    }

    /**
     * Lädt die Kundendaten aus der Datenbank neu und initialisiert alle
     * Feldwerte.
     */
    private void ladeKundenDatenNeu(JPanel formPanel) {
        try {
            // Kunde aus der Datenbank laden
            Kunde kunde = kundeService.findById(kndId);

            // On a missing record it returns before creating any field or label, leaving them
            // null. The constructor and updateFieldVisibility check for that.
            if (kunde == null) {
                logger.logError("Kunde mit ID " + kndId + " wurde nicht gefunden",
                        new Exception("Kunde nicht gefunden"));
                showError("Kunde wurde nicht gefunden.");
                return;
            }

            // Entscheiden, ob es sich um eine Firma handelt oder nicht
            istOrganisation = kunde.isIstOrganisation();

            // Adresstyp setzen
            if (istOrganisation) {
                // Selecting the button here, before the listeners exist, sets the initial address
                // type without a callback.
                rbFirma.setSelected(true);
            } else {
                rbPrivatperson.setSelected(true);
            }

            // Felder mit Werten aus der Datenbank initialisieren
            // Anrede
            String anrede = kunde.getAnrede();

            // The stored salutation is turned into its display form before it is selected among
            // the five fixed items.
            cbAnrede = createStyledComboBox(new String[]{"", "Herr", "Frau", "Organisation", "Familie"},
                    KundeDisplayStrings.anredeAnzeige(anrede));

            // Organisationsdaten
            tfOrganisationsname = createStyledTextField(kunde.getOrganisationsname(), FIELD_COLUMNS_STANDARD);
            // All four name fields are created and placed whatever the address type.
            // updateFieldVisibility hides the ones that do not apply.
            tfOrganisationszusatz = createStyledTextField(kunde.getOrganisationszusatz(), FIELD_COLUMNS_STANDARD);

            // Personendaten
            tfName = createStyledTextField(kunde.getName(), FIELD_COLUMNS_STANDARD);
            tfVorname = createStyledTextField(kunde.getVorname(), FIELD_COLUMNS_STANDARD);

            // Adressdaten
            tfStrasse = createStyledTextField(kunde.getStrasse(), FIELD_COLUMNS_STANDARD);
            tfStrassennummer = createStyledTextField(kunde.getStrassennummer(), FIELD_COLUMNS_SHORT);
            tfAdresszusatz = createStyledTextField(kunde.getAdresszusatz(), FIELD_COLUMNS_STANDARD);
            tfPostfach = createStyledTextField(kunde.getPostfach(), FIELD_COLUMNS_STANDARD);
            tfPostfachnummer = createStyledTextField(kunde.getPostfachnummer(), FIELD_COLUMNS_SHORT);
            tfPLZ = createStyledTextField(kunde.getPlz(), FIELD_COLUMNS_PLZ);
            tfOrt = createStyledTextField(kunde.getOrt(), FIELD_COLUMNS_STANDARD);

            // Kontaktdaten
            tfTel1 = createStyledTextField(kunde.getTel1(), FIELD_COLUMNS_PHONE);
            // tfTel1 is set up for phone-number formatting right after it is created, before it is
            // placed.
            PhoneNumberFormatter.setupPhoneNumberField(tfTel1);
            tfEmail = createStyledTextField(kunde.getEmail(), FIELD_COLUMNS_EMAIL);

            // Labels initialisieren und Referenzen speichern
            lblOrganisationsname = new JLabel("Organisationsname:");
            lblOrganisationszusatz = new JLabel("Organisationszusatz:");
            lblName = new JLabel("Nachname:");
            lblVorname = new JLabel("Vorname:");

            // Feld-Sichtbarkeit wird in updateFieldVisibility(formPanel) gesetzt (am Ende).
            addFormRow(formPanel, "Anrede:", cbAnrede, 2);
            // Name rows use the stored label instances so they can be hidden. The other rows
            // create throwaway labels through addFormRow.
            addFormRowWithLabel(formPanel, lblOrganisationsname, tfOrganisationsname, 3);
            addFormRowWithLabel(formPanel, lblOrganisationszusatz, tfOrganisationszusatz, 4);
            addFormRowWithLabel(formPanel, lblName, tfName, 5);
            addFormRowWithLabel(formPanel, lblVorname, tfVorname, 6);

            // Rows 7 to 13 hold street, house number, supplement, post box, post box number, PLZ
            // and city, in that order.
            addFormRow(formPanel, "Strasse:", tfStrasse, 7);
            addFormRow(formPanel, "Hausnummer:", tfStrassennummer, 8);
            addFormRow(formPanel, "Adresszusatz:", tfAdresszusatz, 9);

            // Postfach-Felder
            addFormRow(formPanel, "Postfach:", tfPostfach, 10);
            addFormRow(formPanel, "Postfachnummer:", tfPostfachnummer, 11);

            addFormRow(formPanel, "PLZ:", tfPLZ, 12);
            addFormRow(formPanel, "Ort:", tfOrt, 13);

            // Versuche, das Land aus dem Kunden-Objekt zu bekommen
            String land = kunde.getLand();

            // When the loaded record has no country, the database is queried once more. The result
            // may still be null and is passed on as is.
            if (land == null) {
                // Wenn kein Land im Kunden-Objekt, versuche direkt aus der Datenbank
                land = getLandFromDatabase();
            }

            // Connects postal-code entry to the city field using the customer's country.
            PLZAutoCompleteHelper.setupPLZAutoCompleteWithLandString(tfPLZ, tfOrt, null, land);
            // Runs last, once every field and label exists, so the initial visibility matches the
            // selected radio button.
            updateFieldVisibility(formPanel);

        } catch (SQLException e) {
            // Any load failure is logged with the customer ID and shown. Components not yet
            // created stay null.
            logger.logError("Fehler beim Laden der Kundendaten für Kunde " + kndId, e);
            showError("Fehler beim Laden der Kundendaten: " + e.getMessage());
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Kundendaten für Kunde " + kndId, e);
            showError("Fehler beim Laden der Kundendaten: " + e.getMessage());
        }
    }

    /**
     * Aktualisiert die Sichtbarkeit von Feldern basierend auf dem ausgewählten
     * Adresstyp.
     */
    private void updateFieldVisibility(JPanel formPanel) {
        // Wenn "Firma" ausgewählt ist, zeige Firmenfelder, sonst private Felder
        boolean isFirma = rbFirma.isSelected();

        // Organisationsname-Feld
        if (lblOrganisationsname != null) {
            // Each pair is toggled only when its label exists. The labels are created together
            // with their fields, so a non-null label means the field exists too. Before a
            // successful load, nothing is toggled.
            lblOrganisationsname.setVisible(isFirma);
            tfOrganisationsname.setVisible(isFirma);
        }

        // Organisationszusatz-Feld
        if (lblOrganisationszusatz != null) {
            lblOrganisationszusatz.setVisible(isFirma);
            tfOrganisationszusatz.setVisible(isFirma);
        }

        // Nachname-Feld
        if (lblName != null) {
            // The person name rows are the opposite of the organisation rows, so exactly one group
            // is visible.
            lblName.setVisible(!isFirma);
            tfName.setVisible(!isFirma);
        }

        // Vorname-Feld
        if (lblVorname != null) {
            lblVorname.setVisible(!isFirma);
            tfVorname.setVisible(!isFirma);
        }

        // Layout aktualisieren
        formPanel.revalidate();
        // GridBagLayout skips invisible components, so revalidate closes the gaps of hidden rows
        // and repaint clears their old pixels.
        formPanel.repaint();
    }

    /**
     * Hilfsmethode zum Hinzufügen einer Formularzeile mit Label.
     */
    private void addFormRowWithLabel(JPanel panel, JLabel label, JComponent field, int gridy) {
        // Same layout as addFormRow, but it takes an existing label and only styles it, so the
        // caller keeps the reference.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(INSETS_ROW, INSETS_DEFAULT, INSETS_ROW, INSETS_DEFAULT);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Label-Styling
        label.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 16f));
        label.setForeground(Config.getAppTextColor());

        gbc.gridx = 0;
        gbc.gridy = gridy;
        gbc.weightx = 0.3;
        panel.add(label, gbc);

        gbc.gridx = 1;
        gbc.weightx = 0.7;
        panel.add(field, gbc);
    }
}
