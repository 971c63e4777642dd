/*
 * Modal form for entering a new customer. Address-type radio buttons, organisation or person name
 * fields, address, place and country, and contact fields all sit in one GridBagLayout. On
 * Speichern it builds a Kunde from the trimmed field values and passes it to
 * KundeService.erstelleKunde. The radio buttons switch visibility between the organisation fields
 * and the surname/first-name fields, and the selected type also decides which of those values
 * reach the Kunde; the others are passed as null. A positive returned id closes the dialog after a
 * confirmation. Any other result, or an exception, leaves it open with an error message so the
 * input can be corrected.
 */
package gui.dialog;

import core.Config;

import gui.ClientModalDimmer;
import gui.ClientSwingChrome;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import model.Kunde;

import service.KundeService;

import util.CommonUtils;
import util.KundeDisplayStrings;
import util.LogManager;
import util.PLZAutoCompleteHelper;
import util.PhoneNumberFormatter;
import util.UIUtils;

/**
 * Dialog zum Anlegen eines neuen Kunden (Kundendaten).
 */
public class NeuerKundeDialog extends JDialog {

    private static final LogManager logger = LogManager.getInstance();

    // UI-Konstanten
    private static final int DIALOG_WIDTH = 900;
    /**
     * The size is fixed at 900x800 and the window is not resizable, and the form is not in a
     * scroll pane, so every row added below must fit into this height.
     */
    private static final int DIALOG_HEIGHT = 800;
    private static final int TITLE_BORDER_TOP = 20;
    private static final int TITLE_BORDER_BOTTOM = 15;
    private static final int MAIN_BORDER = 15;
    private static final int MAIN_BORDER_HORIZ = 25;
    private static final int INSETS_DEFAULT = 8;
    private static final int SECTION_BORDER_TOP = 10;
    private static final int SECTION_BORDER_BOTTOM = 8;
    private static final int FIELD_WIDTH = 200;
    private static final int FIELD_HEIGHT = 25;
    private static final int FLOW_GAP_H = 30;
    private static final int FLOW_GAP_V = 15;
    private static final int BUTTON_WIDTH = 160;
    private static final int BUTTON_HEIGHT = 40;

    /**
     * addressTypeGroup keeps exactly one of these two selected. rbFirma starts selected, and the
     * save handler reads rbFirma to choose which name fields are stored.
     */
    private JRadioButton rbPrivatperson;
    private JRadioButton rbFirma;
    private ButtonGroup addressTypeGroup;

    private JTextField tfOrganisationsname;

    private JTextField tfOrganisationszusatz;

    private JTextField tfTitel;
    private JTextField tfAnrede;
    private JTextField tfName;
    private JTextField tfVorname;

    private JTextField tfStrasse;
    private JTextField tfStrassennummer;
    private JTextField tfAdresszusatz;
    private JTextField tfPostfach;
    private JTextField tfPostfachnummer;
    private JTextField tfPLZ;
    private JTextField tfOrt;
    private JComboBox<String> cbLand;
    private JTextField tfTel1;
    private JTextField tfTel2;
    private JTextField tfEmail;

    private JButton btnSpeichern;
    private JButton btnAbbrechen;

    /**
     * One service instance per dialog; erstelleKunde is the only persistence call this dialog
     * makes.
     */
    private final KundeService kundeService = new KundeService();

    public NeuerKundeDialog(Frame parent) {
        super(parent, "Neuen Kunden anlegen", true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Groesse der Dialogbox
        setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        setResizable(false);
        // Centering is done after setSize, so it uses the final 900x800 size.
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());

        // Titel
        JLabel titleLabel = new JLabel("Neuen Kunden anlegen", SwingConstants.CENTER);
        titleLabel.setFont(Config.getAppHeaderFont());
        titleLabel.setBorder(BorderFactory.createEmptyBorder(TITLE_BORDER_TOP, 0, TITLE_BORDER_BOTTOM, 0));
        add(titleLabel, BorderLayout.NORTH);

        // Hauptbereich
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBackground(core.Config.getAppContentBgColor());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(MAIN_BORDER, MAIN_BORDER_HORIZ, MAIN_BORDER, MAIN_BORDER_HORIZ));
        // One GridBagConstraints object is reused for every cell. Each row sets gridx and gridy
        // explicitly, and gridwidth must be put back to 1 after every two-column section heading,
        // or the following cells would also span two columns.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(INSETS_DEFAULT, INSETS_DEFAULT, INSETS_DEFAULT, INSETS_DEFAULT);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;

        int row = 0;

        // === Abschnitt: Adressdaten ===
        JLabel lblAdressdaten = new JLabel("Adressdaten");
        lblAdressdaten.setFont(core.Config.getAppFontH5());
        lblAdressdaten.setBorder(BorderFactory.createEmptyBorder(SECTION_BORDER_TOP, 0, SECTION_BORDER_BOTTOM, 0));
        // The heading spans both columns. The post-increment places it at the current row and
        // moves the fields that follow one row down.
        gbc.gridx = 0; gbc.gridy = row++; gbc.gridwidth = 2;
        mainPanel.add(lblAdressdaten, gbc);
        gbc.gridwidth = 1;

        // Adresstyp
        gbc.gridx = 0; gbc.gridy = row;
        mainPanel.add(new JLabel("Adresstyp:"), gbc);
        rbPrivatperson = new JRadioButton("Privatperson");
        rbFirma = new JRadioButton("Organisation");
        rbPrivatperson.setFocusPainted(false);
        rbFirma.setFocusPainted(false);
        addressTypeGroup = new ButtonGroup();
        addressTypeGroup.add(rbPrivatperson);
        addressTypeGroup.add(rbFirma);
        // Organisation is the default selection, which matches the initial visibility:
        // organisation fields shown, surname and first-name fields hidden.
        rbFirma.setSelected(true);
        JPanel addressTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        addressTypePanel.add(rbPrivatperson);
        addressTypePanel.add(rbFirma);
        gbc.gridx = 1; mainPanel.add(addressTypePanel, gbc); row++;

        // Firma-Felder
        JLabel lblOrganisationsname = new JLabel("Organisationsname:");
        JLabel lblOrganisationszusatz = new JLabel("Organisationszusatz:");
        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(lblOrganisationsname, gbc);
        gbc.gridx = 1; tfOrganisationsname = new JTextField();
        tfOrganisationsname.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); mainPanel.add(tfOrganisationsname, gbc); row++;
        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(lblOrganisationszusatz, gbc);
        gbc.gridx = 1; tfOrganisationszusatz = new JTextField();
        tfOrganisationszusatz.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); mainPanel.add(tfOrganisationszusatz, gbc); row++;

        // Privatperson-Felder
        JLabel lblName = new JLabel("Nachname:");
        JLabel lblVorname = new JLabel("Vorname:");
        // The name rows keep their own grid rows even while hidden. GridBagLayout gives invisible
        // components no space, so switching type leaves no empty gap.
        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(lblName, gbc); lblName.setVisible(false);
        gbc.gridx = 1; tfName = new JTextField();
        tfName.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); tfName.setVisible(false); mainPanel.add(tfName, gbc); row++;
        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(lblVorname, gbc); lblVorname.setVisible(false);
        gbc.gridx = 1; tfVorname = new JTextField();
        tfVorname.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); tfVorname.setVisible(false); mainPanel.add(tfVorname, gbc); row++;

        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(new JLabel("Anrede:"), gbc);
        gbc.gridx = 1; tfAnrede = new JTextField();
        tfAnrede.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); mainPanel.add(tfAnrede, gbc); row++;

        // Adressfelder
        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(new JLabel("Strasse:"), gbc);
        gbc.gridx = 1; tfStrasse = new JTextField();
        tfStrasse.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); mainPanel.add(tfStrasse, gbc); row++;
        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(new JLabel("Hausnummer:"), gbc);
        gbc.gridx = 1; tfStrassennummer = new JTextField();
        tfStrassennummer.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); mainPanel.add(tfStrassennummer, gbc); row++;
        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(new JLabel("Adresszusatz:"), gbc);
        gbc.gridx = 1; tfAdresszusatz = new JTextField();
        tfAdresszusatz.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); mainPanel.add(tfAdresszusatz, gbc); row++;
        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(new JLabel("Postfach:"), gbc);
        gbc.gridx = 1; tfPostfach = new JTextField();
        tfPostfach.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); mainPanel.add(tfPostfach, gbc); row++;
        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(new JLabel("Postfachnummer:"), gbc);
        gbc.gridx = 1; tfPostfachnummer = new JTextField();
        tfPostfachnummer.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); mainPanel.add(tfPostfachnummer, gbc); row++;

        // Umschaltung Privatperson/Organisation
        rbPrivatperson.addActionListener(e -> {
            lblOrganisationsname.setVisible(false);
            tfOrganisationsname.setVisible(false);
            lblOrganisationszusatz.setVisible(false);
            tfOrganisationszusatz.setVisible(false);
            lblName.setVisible(true);
            tfName.setVisible(true);
            lblVorname.setVisible(true);
            tfVorname.setVisible(true);
            // revalidate recomputes the grid for the new visibility, and repaint clears the area
            // left by the components that were just hidden.
            mainPanel.revalidate(); mainPanel.repaint();
        });
        rbFirma.addActionListener(e -> {
            lblOrganisationsname.setVisible(true);
            tfOrganisationsname.setVisible(true);
            lblOrganisationszusatz.setVisible(true);
            tfOrganisationszusatz.setVisible(true);
            lblName.setVisible(false);
            tfName.setVisible(false);
            lblVorname.setVisible(false);
            tfVorname.setVisible(false);
            mainPanel.revalidate(); mainPanel.repaint();
        });

        // === Abschnitt: Ort & Land ===
        JLabel lblOrt = new JLabel("Ort & Land");
        lblOrt.setFont(core.Config.getAppFontH5());
        lblOrt.setBorder(BorderFactory.createEmptyBorder(SECTION_BORDER_TOP, 0, SECTION_BORDER_BOTTOM, 0));
        gbc.gridx = 0; gbc.gridy = row++; gbc.gridwidth = 2;
        mainPanel.add(lblOrt, gbc);
        gbc.gridwidth = 1;

        // PLZ, Ort and Land get their own section below the street fields; row continues from the
        // address block, so the order of these statements is the visual order.
        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(new JLabel("PLZ:"), gbc);
        gbc.gridx = 1; tfPLZ = new JTextField();
        tfPLZ.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); mainPanel.add(tfPLZ, gbc); row++;
        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(new JLabel("Ort:"), gbc);
        gbc.gridx = 1; tfOrt = new JTextField();
        tfOrt.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); mainPanel.add(tfOrt, gbc); row++;
        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(new JLabel("Land:"), gbc);
        // The combo box is read back at save time through CommonUtils.getSelectedLandKuerzel,
        // which turns the selection into the country value stored on the Kunde.
        gbc.gridx = 1; cbLand = util.CommonUtils.createDachLaenderComboBox();
        cbLand.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); mainPanel.add(cbLand, gbc); row++;

        // Auto-completion is wired only after all three components exist, because the helper
        // receives PLZ, Ort and Land together.
        util.PLZAutoCompleteHelper.setupPLZAutoComplete(tfPLZ, tfOrt, cbLand);

        // === Abschnitt: Kontakt ===
        JLabel lblKontakt = new JLabel("Kontakt");
        lblKontakt.setFont(core.Config.getAppFontH5());
        lblKontakt.setBorder(BorderFactory.createEmptyBorder(SECTION_BORDER_TOP, 0, SECTION_BORDER_BOTTOM, 0));
        gbc.gridx = 0; gbc.gridy = row++; gbc.gridwidth = 2;
        mainPanel.add(lblKontakt, gbc);
        gbc.gridwidth = 1;

        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(new JLabel("Telefon:"), gbc);
        gbc.gridx = 1; tfTel1 = new JTextField();
        tfTel1.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT));
        // Both phone fields get the same formatter setup before they are added. At save time their
        // text is taken as displayed, only trimmed.
        util.PhoneNumberFormatter.setupPhoneNumberField(tfTel1);
        mainPanel.add(tfTel1, gbc); row++;

        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(new JLabel("Mobil:"), gbc);
        gbc.gridx = 1; tfTel2 = new JTextField();
        tfTel2.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT));
        util.PhoneNumberFormatter.setupPhoneNumberField(tfTel2);
        mainPanel.add(tfTel2, gbc); row++;

        gbc.gridx = 0; gbc.gridy = row; mainPanel.add(new JLabel("E-Mail:"), gbc);
        gbc.gridx = 1; tfEmail = new JTextField();
        tfEmail.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT)); mainPanel.add(tfEmail, gbc); row++;

        // The form sits in the centre, so the title stays at the top and the button bar stays at
        // the bottom of the fixed-size window.
        add(mainPanel, BorderLayout.CENTER);

        // The button bar uses the same background colour as the form, so the two areas look
        // continuous.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, FLOW_GAP_H, FLOW_GAP_V));
        buttonPanel.setBackground(core.Config.getAppContentBgColor());
        btnSpeichern = new JButton("Speichern");
        btnAbbrechen = new JButton("Abbrechen");
        btnSpeichern.setFont(core.Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        btnAbbrechen.setFont(core.Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        btnSpeichern.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
        btnAbbrechen.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
        buttonPanel.add(btnSpeichern);
        buttonPanel.add(btnAbbrechen);
        add(buttonPanel, BorderLayout.SOUTH);

        // Aktionen
        btnSpeichern.addActionListener(e -> {
            try {
                // The type is read once, so every name-related argument below follows the same
                // choice. For example, with Privatperson selected, both organisation arguments are
                // null, and Nachname and Vorname are passed trimmed.
                boolean isFirma = rbFirma.isSelected();
                String land = CommonUtils.getSelectedLandKuerzel(cbLand);

                // The argument order must match the Kunde constructor. Almost all of the values
                // are Strings, so a swapped pair would still compile and silently store data in
                // the wrong column. The Anrede passes through KundeDisplayStrings.anredeFuerDb, so
                // the stored value can differ from the typed text.
                Kunde kunde = new Kunde(
                    0, // ID wird von der DB vergeben
                    isFirma,
                    isFirma ? tfOrganisationsname.getText().trim() : null,
                    isFirma ? tfOrganisationszusatz.getText().trim() : null,
                    null,
                    KundeDisplayStrings.anredeFuerDb(tfAnrede.getText().trim()),
                    isFirma ? null : tfName.getText().trim(),
                    isFirma ? null : tfVorname.getText().trim(),
                    tfStrasse.getText().trim(),
                    tfStrassennummer.getText().trim(),
                    tfAdresszusatz.getText().trim(),
                    tfPostfach.getText().trim(),
                    tfPostfachnummer.getText().trim(),
                    land,
                    tfPLZ.getText().trim(),
                    tfOrt.getText().trim(),
                    tfTel1.getText().trim(),
                    tfTel2.getText().trim(),
                    tfEmail.getText().trim(),
                    true
                );

                // erstelleKunde returns the new id. Only a value above 0 counts as success; 0 or a
                // negative value shows the generic error and keeps the dialog open with its input.
                long neueId = kundeService.erstelleKunde(kunde);
                if (neueId > 0) {
                    // The confirmation is shown while this dialog is still open, and the dialog is
                    // disposed only after the message is closed.
                    JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
                        "Kunde erfolgreich angelegt (ID: " + neueId + ").");
                    dispose();
                } else {
                    JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
                        "Fehler beim Anlegen des Kunden.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } catch (SQLException ex) {
                logger.logError("Fehler beim Anlegen des Kunden", ex);
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
                    "Fehler: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                logger.logError("Fehler beim Anlegen des Kunden", ex);
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
                    "Fehler: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
        // Cancel closes the dialog without saving anything.
        btnAbbrechen.addActionListener(e -> dispose());

        // These run at the end of the constructor, so the button tree walked here already contains
        // Speichern and Abbrechen and the window content is complete.
        gui.ClientSwingChrome.applyFlatLafRoundRectToJButtonTree(this);
        gui.ClientModalDimmer.install(this);
    }
}
