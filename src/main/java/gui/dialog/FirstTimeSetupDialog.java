/*
 * Collects the data of the business's own customer record (the Eigenbetrieb) in a modal Swing form
 * and saves it as customer ID 1, together with static entry points that decide whether the form is
 * needed at all. In the full first-install path, showIfRequired first runs
 * checkAndShowConnectionProblems and then isFirstTimeSetupRequired(true), and only then chains the
 * welcome, AGB and mode-choice dialogs before the server-connect dialog or this form. In the form,
 * the save button validates on the Event Dispatch Thread and then hands saveEigenbetriebToDatabase
 * to a SwingWorker. That worker reads the fields back through invokeAndWait, initializes the
 * database, saves the Kunde and writes the setup flag to Config. Unless the dialog was opened in
 * Eigenbetrieb-only mode, it then runs the e-mail verification and master-key dialogs. The shared
 * state is setupCompleted, which is set in the worker's done() and read by the static callers once
 * the modal setVisible call returns.
 */
package gui.dialog;

import core.Config;
import core.DBManager;
import core.DatabaseInitializer;
import core.DatabasePathManager;
import core.SharedConfigManager;
import core.ShutdownManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import model.Kunde;

import service.KundeService;

import util.CommonUtils;
import util.InputValidator;
import util.KundeDisplayStrings;
import util.LogManager;
import util.PLZAutoCompleteHelper;
import util.PhoneNumberFormatter;
import util.SetupDialogLayout;
import util.SystemMailService;
import util.TaskbarIconManager;
import util.UIUtils;

/**
 * Dialog für das Setup des Eigenbetriebs beim ersten Programmstart.
 * Wird nur angezeigt, wenn der Eigenbetrieb noch nicht konfiguriert wurde.
 */
public class FirstTimeSetupDialog extends JDialog {
    
    /**
     * One logger instance shared by the instance methods and the static checks, which run before
     * any dialog exists.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Used only for the save in saveEigenbetriebToDatabase; the static isFirstTimeSetupRequired
     * builds its own KundeService because it has no instance.
     */
    private final KundeService kundeService;
    /**
     * Set to true only in the worker's done() after saveEigenbetriebToDatabase returned TRUE.
     * showIfRequired and showEigenbetriebOnly read it after the modal setVisible(true) returns, so
     * cancelling or a failed save leaves it false.
     */
    private boolean setupCompleted = false;
    
    // UI-Komponenten
    private JTextField tfOrganisationsname, tfOrganisationszusatz, tfName, tfVorname;
    private JTextField tfStrasse, tfStrassennummer, tfAdresszusatz, tfPostfach, tfPostfachnummer;
    private JTextField tfPLZ;
    /**
     * Editable so a city that the autocomplete does not offer can still be typed in; its value is
     * read through PLZAutoCompleteHelper.getCurrentOrtValue rather than getSelectedItem.
     */
    private JComboBox<String> cbOrt;
    private JTextField tfTel1, tfEmail;
    private JComboBox<String> cbLand;
    private JTextField tfTel2;
    private JComboBox<String> cbKundentyp;
    private JComboBox<String> cbAnrede;
    private JButton btnSpeichern, btnAbbrechen;
    /**
     * An indeterminate bar shown only between startLoading and stopLoading, while the worker runs.
     */
    private JProgressBar loadingBar;
    /**
     * Flipped by startLoading and stopLoading together with the button states.
     */
    private boolean isLoading = false;

    /**
     * Fixed at construction. When true it changes the title and header, skips e-mail verification
     * and the master-key dialog after saving, and makes cancel merely dispose instead of shutting
     * the program down.
     */
    private final boolean eigenbetriebOnlyMode;

    /**
     * Erstaufruf der Ersteinrichtung (Eigenbetrieb).
     * Nach erfolgreichem Speichern wird der Master-Key-Hinweis angeboten.
     */
    public FirstTimeSetupDialog(JFrame parent) {
        // Full first-install mode: cancelling ends the program, and a successful save goes on to
        // verification and the master-key dialog.
        this(parent, false);
    }

    /**
     * Nur Eigenbetrieb-Felder; im Eigenbetrieb-Modus werden weder die E-Mail-Verifizierung
     * noch der Master-Key-Hinweis angezeigt.
     */
    public FirstTimeSetupDialog(JFrame parent, boolean eigenbetriebOnly) {
        // The third super argument makes the dialog modal, so the static show methods block in
        // setVisible(true) until it is disposed.
        super(parent, eigenbetriebOnly ? "Eigenbetrieb einrichten"
                : "Erstinstallation - Eigenbetrieb einrichten", true);
        this.kundeService = new KundeService();
        this.eigenbetriebOnlyMode = eigenbetriebOnly;

        setLayout(new BorderLayout());
        TaskbarIconManager.setAppIcon(this);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Caps the height at 90% of the screen. For example, a 1080-pixel-high screen gives 972,
        // so min(850, 972) = 850; a 768-pixel screen gives 691, so the dialog is 691 high and the
        // content scrolls.
        int maxHeight = (int) (screenSize.getHeight() * 0.9); // Max 90% der Bildschirmhöhe
        setSize(700, Math.min(850, maxHeight));
        setMaximumSize(new Dimension(700, maxHeight));
        // Called after setSize so the centering uses the final size.
        setLocationRelativeTo(parent);
        
        getContentPane().setBackground(SetupDialogLayout.BG_COLOR);
        
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.setBackground(SetupDialogLayout.BG_COLOR);
        northPanel.add(SetupDialogLayout.createAccentBar(700), BorderLayout.NORTH);
        // The two header variants differ only in the two numeric arguments passed to
        // createHeaderPanel; the title text is the same.
        if (eigenbetriebOnly) {
            northPanel.add(
                    SetupDialogLayout.createHeaderPanel(
                            1,
                            1,
                            "Eigenbetrieb einrichten"),
                    BorderLayout.CENTER);
        } else {
            northPanel.add(
                    SetupDialogLayout.createHeaderPanel(
                            4,
                            4,
                            "Eigenbetrieb einrichten"),
                    BorderLayout.CENTER);
        }
        add(northPanel, BorderLayout.NORTH);
        
        // Hauptpanel mit GridBagLayout für die Eingabefelder
        JPanel contentPanel = new JPanel(new GridBagLayout());
        // The 20-pixel empty border keeps the fields off the scroll pane's edge.
        contentPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
        contentPanel.setBackground(SetupDialogLayout.BG_COLOR);
        
        // A single constraints object is reused for every row. GridBagLayout copies the
        // constraints when a component is added, so only gridx, gridy and weightx have to be reset
        // before each add. Labels take 0.3 and inputs 0.7 of any extra width.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        
        // Each label/input pair bumps this after being added, so the rows stack in declaration
        // order.
        int row = 0;
        
        // Kundentyp
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(new JLabel("Kundentyp:"), gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        // The action listener is attached only further down, so this preselection does not call
        // updateAddressLabels. The starting visibility is set by hand instead and matches that
        // method's Organisationskunde branch.
        cbKundentyp = new JComboBox<>(new String[]{"Person", "Organisationskunde"});
        cbKundentyp.setSelectedItem("Organisationskunde"); // Standardwert auf Organisationskunde für Eigenbetrieb
        contentPanel.add(cbKundentyp, gbc);
        row++;
        
        // Anrede
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(new JLabel("Anrede:"), gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        // The placeholder "Bitte auswählen" stays selectable; validateInputs rejects it as its
        // first check.
        cbAnrede = new JComboBox<>(new String[]{"Bitte auswählen", "Herr", "Frau", "Organisation"});
        cbAnrede.setSelectedItem("Bitte auswählen");
        contentPanel.add(cbAnrede, gbc);
        row++;
        
        // Felder für Person/Organisation
        JLabel lblOrganisationsname = new JLabel("Organisationsname:");
        JLabel lblOrganisationszusatz = new JLabel("Organisationszusatz:");
        JLabel lblName = new JLabel("Nachname:");
        JLabel lblVorname = new JLabel("Vorname:");
        
        // Namensfelder initial sichtbar
        lblName.setVisible(true);
        lblVorname.setVisible(true);
        
        tfName = new JTextField(20);
        tfName.setVisible(true);
        tfVorname = new JTextField(20);
        tfVorname.setVisible(true);
        
        // The labels are constructor locals rather than fields, so the lambda captures and passes
        // them. Each selection change re-applies the visibility rules.
        cbKundentyp.addActionListener(e -> updateAddressLabels(lblOrganisationsname, lblOrganisationszusatz, lblName, lblVorname));
        
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        // The organisation rows come before the name rows. In Person mode they are hidden, but
        // their text stays in the fields.
        contentPanel.add(lblOrganisationsname, gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        tfOrganisationsname = new JTextField(20);
        contentPanel.add(tfOrganisationsname, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(lblOrganisationszusatz, gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        tfOrganisationszusatz = new JTextField(20);
        contentPanel.add(tfOrganisationszusatz, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(lblName, gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        contentPanel.add(tfName, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(lblVorname, gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        contentPanel.add(tfVorname, gbc);
        row++;
        
        // Adresse
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(new JLabel("Strasse:"), gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        tfStrasse = new JTextField(20);
        contentPanel.add(tfStrasse, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(new JLabel("Hausnummer:"), gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        tfStrassennummer = new JTextField(20);
        contentPanel.add(tfStrassennummer, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(new JLabel("Adresszusatz:"), gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        tfAdresszusatz = new JTextField(20);
        contentPanel.add(tfAdresszusatz, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(new JLabel("Postfach:"), gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        tfPostfach = new JTextField(20);
        contentPanel.add(tfPostfach, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(new JLabel("Postfachnummer:"), gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        tfPostfachnummer = new JTextField(20);
        contentPanel.add(tfPostfachnummer, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(new JLabel("PLZ:"), gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        tfPLZ = new JTextField(20);
        contentPanel.add(tfPLZ, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(new JLabel("Ort:"), gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        // The empty Ort list is filled by the PLZ autocomplete helper once a postal code is typed.
        cbOrt = new JComboBox<>();
        cbOrt.setEditable(true);
        cbOrt.setPreferredSize(new Dimension(200, 36));
        contentPanel.add(cbOrt, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(new JLabel("Land:"), gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        // The country list comes from CommonUtils. The saved value is not the displayed item but
        // the code returned by CommonUtils.getSelectedLandKuerzel.
        cbLand = CommonUtils.createDachLaenderComboBox();
        contentPanel.add(cbLand, gbc);
        row++;
        
        // Kontaktdaten
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(new JLabel("Telefon:"), gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        tfTel1 = new JTextField(20);
        // Both phone fields get the same formatter, while only tfTel1 is checked by
        // validateInputs.
        PhoneNumberFormatter.setupPhoneNumberField(tfTel1);
        contentPanel.add(tfTel1, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(new JLabel("Mobil:"), gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        tfTel2 = new JTextField(20);
        PhoneNumberFormatter.setupPhoneNumberField(tfTel2);
        contentPanel.add(tfTel2, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0.3;
        contentPanel.add(new JLabel("E-Mail:"), gbc);
        gbc.gridx = 1; gbc.weightx = 0.7;
        tfEmail = new JTextField(20);
        // E-Mail is the last row, so no row++ follows.
        contentPanel.add(tfEmail, gbc);
        
        // PLZ/Ort Autovervollständigung
        PLZAutoCompleteHelper.setupPLZAutoComplete(tfPLZ, cbOrt, cbLand);
        
        // ScrollPane für den Inhalt
        JScrollPane scrollPane = new JScrollPane(contentPanel);
        // The vertical scroll bar appears only when the content is taller than the capped dialog
        // height. With the horizontal bar disabled the fields fit the 700-pixel width, and 16
        // pixels per scroll step keeps wheel scrolling usable.
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(scrollPane, BorderLayout.CENTER);
        
        // Loading-Bar und Buttons
        loadingBar = new JProgressBar();
        // The bar is indeterminate because the save has no measurable progress; it stays hidden
        // until startLoading.
        loadingBar.setIndeterminate(true);
        loadingBar.setPreferredSize(new Dimension(160, 6));
        loadingBar.setVisible(false);

        // The label set here must match the text that stopLoading restores.
        btnSpeichern = UIUtils.createStandardAdminButton("Eigenbetrieb einrichten", 220);
        btnSpeichern.setPreferredSize(new Dimension(220, 36));
        btnSpeichern.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Validation runs on the Event Dispatch Thread before any background work. A
                // failed check shows its own message and starts nothing.
                if (!validateInputs()) {
                    return;
                }
                // Buttons are disabled before the worker starts, so a second click or a cancel
                // cannot run while the save is in progress.
                startLoading();
                // The Boolean result is what saveEigenbetriebToDatabase returns. That method shows
                // its own error and success messages, so done() only reacts to TRUE or to an
                // exception.
                SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
                    @Override
                    protected Boolean doInBackground() throws Exception {
                        // Runs off the Event Dispatch Thread; the method reads the form through
                        // invokeAndWait because Swing components must only be touched on that
                        // thread.
                        return saveEigenbetriebToDatabase();
                    }
                    
                    @Override
                    protected void done() {
                        // done() runs on the Event Dispatch Thread, so the buttons are always
                        // re-enabled here. For a FALSE result the dialog simply stays open for a
                        // correction.
                        stopLoading();
                        try {
                            // get() does not block here because done() is only called after
                            // doInBackground has finished. Null and FALSE both leave
                            // setupCompleted false.
                            Boolean success = get();
                            if (Boolean.TRUE.equals(success)) {
                                setupCompleted = true;
                                dispose();
                            }
                        } catch (java.util.concurrent.ExecutionException ex) {
                            // saveEigenbetriebToDatabase catches every Exception itself, so this
                            // branch is reached only for a Throwable that is not an Exception. The
                            // cause is preferred for the log and the message because the wrapper's
                            // own message is less specific.
                            Throwable cause = ex.getCause();
                            logger.logError("Fehler beim Speichern des Eigenbetriebs", cause != null ? cause : ex);
                            String errorMessage = cause != null ? cause.getMessage() : ex.getMessage();
                            JOptionPane.showMessageDialog(FirstTimeSetupDialog.this, 
                                "Fehler beim Speichern: " + errorMessage,
                                "Fehler", JOptionPane.ERROR_MESSAGE);
                        } catch (Exception ex) {
                            // Covers the other failures get() can report, such as interruption or
                            // cancellation.
                            logger.logError("Unerwarteter Fehler beim Speichern des Eigenbetriebs", ex);
                            JOptionPane.showMessageDialog(FirstTimeSetupDialog.this, 
                                "Unerwarteter Fehler: " + ex.getMessage(),
                                "Fehler", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                };
                // The worker runs on Swing's background executor; this handler returns at once and
                // leaves the form responsive but with its buttons disabled.
                worker.execute();
            }
        });
        // The cancel button takes the same path as the window's close box, so both ask for
        // confirmation in the same way.
        btnAbbrechen = UIUtils.createStandardAdminButton("Abbrechen", 150);
        btnAbbrechen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleWindowClosing();
            }
        });
        
        // Window Listener für X-Button
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE set just above, the close box does nothing on its own, and
        // every close attempt goes through this listener.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Before a successful save the close attempt must be confirmed; afterwards it just
                // disposes.
                if (!setupCompleted) {
                    handleWindowClosing();
                } else {
                    dispose();
                }
            }
        });
        
        // The button area is built by SetupDialogLayout; the progress bar sits in its own centered
        // row below the buttons.
        JPanel buttonArea = SetupDialogLayout.createButtonArea(btnSpeichern, btnAbbrechen);
        btnSpeichern.setPreferredSize(new Dimension(220, 36));
        // The loading row takes its height from the bar's 6-pixel preferred height plus a 10-pixel
        // bottom border.
        JPanel loadingPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        loadingPanel.setBorder(new EmptyBorder(0, 20, 10, 20));
        loadingPanel.setBackground(SetupDialogLayout.BG_COLOR);
        loadingPanel.add(loadingBar);
        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.setBackground(SetupDialogLayout.BG_COLOR);
        southPanel.add(buttonArea, BorderLayout.CENTER);
        southPanel.add(loadingPanel, BorderLayout.SOUTH);
        add(southPanel, BorderLayout.SOUTH);
        
        // Felder explizit leeren
        tfOrganisationsname.setText("");
        tfOrganisationszusatz.setText("");
        tfName.setText("");
        tfVorname.setText("");
        tfStrasse.setText("");
        tfStrassennummer.setText("");
        tfAdresszusatz.setText("");
        tfPostfach.setText("");
        tfPostfachnummer.setText("");
        tfPLZ.setText("");
        // This also clears any Ort suggestions, so the city list starts empty until a postal code
        // is entered.
        cbOrt.removeAllItems();
        tfTel1.setText("");
        tfTel2.setText("");
        tfEmail.setText("");
        // Presets the country entry "Schweiz", which also feeds the PLZ autocomplete set up
        // earlier with cbLand.
        cbLand.setSelectedItem("Schweiz");
        cbKundentyp.setSelectedItem("Organisationskunde");
        cbAnrede.setSelectedItem("Bitte auswählen");
        
        // Pressing Enter in any field triggers the save button and so goes through validation.
        getRootPane().setDefaultButton(btnSpeichern);
        
        // Fokus setzen
        SwingUtilities.invokeLater(() -> tfOrganisationsname.requestFocusInWindow());
    }
    
    /**
     * Checks the fields in a fixed order and stops at the first failure: Anrede, then the
     * organisation name or the surname, then Strasse, PLZ, Ort, Telefon and E-Mail. Each failure
     * shows the validator's message and focuses the offending field. Vorname, Hausnummer, the
     * address additions, Postfach and Mobil are not checked here.
     */
    private boolean validateInputs() {
        String anrede = (String) cbAnrede.getSelectedItem();
        
        // The placeholder counts as no choice. The check uses the literal string, so it must stay
        // identical to the placeholder entry in cbAnrede.
        if ("Bitte auswählen".equals(anrede)) {
            showError("Bitte wählen Sie eine Anrede aus.");
            cbAnrede.requestFocus();
            return false;
        }

        String kundentyp = (String) cbKundentyp.getSelectedItem();
        // Only the literal "Organisationskunde" counts as an organisation; any other selection is
        // validated as a person.
        boolean isFirma = "Organisationskunde".equals(kundentyp);

        // Adressfelder direkt aus den Feldern lesen
        String organisationsname = tfOrganisationsname.getText();
        String organisationszusatz = tfOrganisationszusatz.getText();
        String name = tfName.getText();
        String vorname = tfVorname.getText();
        String strasse = tfStrasse.getText();
        String strassennummer = tfStrassennummer.getText();
        String adresszusatz = tfAdresszusatz.getText();
        String postfach = tfPostfach.getText();
        String postfachnummer = tfPostfachnummer.getText();
        String plz = tfPLZ.getText();
        String ort = PLZAutoCompleteHelper.getCurrentOrtValue(cbOrt);
        String telefon = tfTel1.getText();
        String tel2 = tfTel2.getText();
        String email = tfEmail.getText();
        
        // Organisations need an organisation name and persons need a surname; the other name field
        // is not required in either case.
        if (isFirma) {
            InputValidator.ValidationResult organisationsnameResult = InputValidator.validateName(organisationsname, "Organisationsname");
            if (!organisationsnameResult.isValid()) {
                showError(organisationsnameResult.getErrorMessage());
                tfOrganisationsname.requestFocus();
                return false;
            }
        } else {
            InputValidator.ValidationResult nameResult = InputValidator.validateName(name, "Nachname");
            if (!nameResult.isValid()) {
                showError(nameResult.getErrorMessage());
                tfName.requestFocus();
                return false;
            }
        }
        
        // The remaining checks apply to both customer types.
        InputValidator.ValidationResult strasseResult = InputValidator.validateStreet(strasse);
        if (!strasseResult.isValid()) {
            showError(strasseResult.getErrorMessage());
            tfStrasse.requestFocus();
            return false;
        }
        
        InputValidator.ValidationResult plzResult = InputValidator.validatePostalCode(plz);
        if (!plzResult.isValid()) {
            showError(plzResult.getErrorMessage());
            tfPLZ.requestFocus();
            return false;
        }
        
        // Ort is read through the helper because the editable combo box may hold typed text that
        // is not a list item.
        InputValidator.ValidationResult ortResult = InputValidator.validateCity(ort);
        if (!ortResult.isValid()) {
            showError(ortResult.getErrorMessage());
            cbOrt.requestFocus();
            return false;
        }
        
        InputValidator.ValidationResult telefonResult = InputValidator.validatePhone(telefon);
        if (!telefonResult.isValid()) {
            showError(telefonResult.getErrorMessage());
            tfTel1.requestFocus();
            return false;
        }
        
        InputValidator.ValidationResult emailResult = InputValidator.validateEmail(email);
        if (!emailResult.isValid()) {
            showError(emailResult.getErrorMessage());
            tfEmail.requestFocus();
            return false;
        }
        
        return true;
    }
    
    /**
     * Speichert den Eigenbetrieb in die Datenbank und schließt das Setup ab.
     * 
     * WICHTIG: Diese Methode führt ausschließlich Hintergrund-Operationen durch.
     * Keine GUI-Elemente (JOptionPane, etc.) sind erlaubt!
     * Alle GUI-Zugriffe müssen über SwingUtilities.invokeLater() oder invokeAndWait() erfolgen.
     */
    private boolean saveEigenbetriebToDatabase() {
        // Alle UI-Werte thread-safe auslesen
        // WICHTIG: Alle UI-Zugriffe müssen im Event Dispatch Thread (EDT) erfolgen
        final String[] uiValues = new String[16]; // Array für alle UI-Werte
        try {
            // invokeAndWait blocks this worker thread until the Event Dispatch Thread has copied
            // all 16 values into the array. Array slots are used because a lambda can only capture
            // effectively final variables. The indexes here must match the reads that follow.
            SwingUtilities.invokeAndWait(() -> {
                uiValues[0] = (String) cbAnrede.getSelectedItem();
                uiValues[1] = (String) cbKundentyp.getSelectedItem();
                uiValues[2] = tfOrganisationsname.getText();
                uiValues[3] = tfOrganisationszusatz.getText();
                uiValues[4] = tfName.getText();
                uiValues[5] = tfVorname.getText();
                uiValues[6] = tfStrasse.getText();
                uiValues[7] = tfStrassennummer.getText();
                uiValues[8] = tfAdresszusatz.getText();
                uiValues[9] = tfPostfach.getText();
                uiValues[10] = tfPostfachnummer.getText();
                uiValues[11] = tfPLZ.getText();
                uiValues[12] = PLZAutoCompleteHelper.getCurrentOrtValue(cbOrt);
                uiValues[13] = tfTel1.getText();
                uiValues[14] = tfTel2.getText();
                uiValues[15] = tfEmail.getText();
            });
        } catch (Exception e) {
            logger.logError("Fehler beim Lesen der UI-Werte", e);
            // The error message is posted to the Event Dispatch Thread. showError also calls
            // stopLoading there, which done() repeats once the false result arrives.
            SwingUtilities.invokeLater(() -> {
                showError("Fehler beim Lesen der Eingabedaten: " + e.getMessage());
            });
            return false;
        }
        
        String anrede = uiValues[0];
        String kundentyp = uiValues[1];
        boolean isFirma = "Organisationskunde".equals(kundentyp);
        // Sanitizing happens on the worker thread, since it works on the copied strings and no
        // longer touches Swing components.
        String organisationsname = InputValidator.sanitizeString(uiValues[2]);
        String organisationszusatz = InputValidator.sanitizeString(uiValues[3]);
        String name = InputValidator.sanitizeString(uiValues[4]);
        String vorname = InputValidator.sanitizeString(uiValues[5]);
        String strasse = InputValidator.sanitizeString(uiValues[6]);
        String strassennummer = InputValidator.sanitizeString(uiValues[7]);
        String adresszusatz = InputValidator.sanitizeString(uiValues[8]);
        String postfach = InputValidator.sanitizeString(uiValues[9]);
        String postfachnummer = InputValidator.sanitizeString(uiValues[10]);
        String plz = InputValidator.sanitizeString(uiValues[11]);
        String ort = InputValidator.sanitizeString(uiValues[12]);
        String telefon = InputValidator.sanitizeString(uiValues[13]);
        String tel2 = InputValidator.sanitizeString(uiValues[14]);
        String email = InputValidator.sanitizeString(uiValues[15]);
        
        // Land-Kürzel thread-safe auslesen
        final String[] landArray = new String[1];
        try {
            // The country is read in a second invokeAndWait. On failure it falls back to "CH"
            // instead of aborting.
            SwingUtilities.invokeAndWait(() -> {
                landArray[0] = CommonUtils.getSelectedLandKuerzel(cbLand);
            });
        } catch (Exception e) {
            logger.logError("Fehler beim Lesen des Landes", e);
            landArray[0] = "CH"; // Fallback
        }
        String land = landArray[0];
        
        try {
            // SCHRITT 1: Datenbank initialisieren sicherstellen (Hintergrund)
            logger.logInfo("Starte Datenbankinitialisierung für Erstinstallation...");
            // A false result is turned into a RuntimeException. That is caught by the generic
            // catch at the end, which logs it and shows the "Unerwarteter Fehler" dialog with this
            // text before returning false.
            if (!DatabaseInitializer.initializeDatabaseIfNeeded()) {
                String errorMsg = "Datenbankinitialisierung fehlgeschlagen. " +
                            "Bitte prüfen Sie die Log-Datei für Details. " +
                            "Mögliche Ursachen: Fehlende Berechtigungen, fehlender Speicherplatz oder Konfigurationsfehler.";
                logger.logError(errorMsg, new Exception("Datenbankinitialisierung fehlgeschlagen"));
                throw new RuntimeException(errorMsg);
            }
            logger.logInfo("Datenbankinitialisierung erfolgreich, starte DBManager...");

            // The database connection layer is started only after the initializer has succeeded;
            // the customer save below depends on it.
            DBManager.initialize();
            logger.logInfo("DBManager erfolgreich initialisiert");

            // The shared configuration is loaded and merged into Config before the setup keys
            // below are written and saved.
            SharedConfigManager.initialize();
            Config.mergeSharedConfig(SharedConfigManager.getSharedProperties());
            
            // SCHRITT 2: Eigenbetrieb-Kunde anlegen (Hintergrund)
            // Eigenbetrieb hat immer CustomerID = 1
            Kunde kunde = new Kunde(
                1, // Feste CustomerID für Eigenbetrieb
                isFirma,
                isFirma ? organisationsname : null,
                isFirma ? organisationszusatz : null,
                "", // Keine UID für Eigenbetrieb
                KundeDisplayStrings.anredeFuerDb(anrede),
                name,
                vorname,
                strasse,
                strassennummer,
                adresszusatz,
                postfach,
                postfachnummer,
                land,
                plz,
                ort,
                telefon,
                tel2,
                email,
                true // Eigenbetrieb
            );
            
            // The Kunde built above always gets CustomerID 1, and isFirstTimeSetupRequired looks
            // up findById(1L) to decide whether setup is done, so both must keep the same ID. For
            // Organisationskunde the Nachname and Vorname fields are shown in the form and saved
            // as the contact person. For a person the organisation fields are passed as null.
            kundeService.speichereKunde(kunde);
            // Reached only if speichereKunde returned without throwing; any exception skips the
            // configuration step.
            logger.logInfo("Eigenbetrieb erfolgreich in Tabelle_Kunde (CustomerID = 1) angelegt");
            
            // SCHRITT 3: Setup-Status in Konfiguration speichern (Hintergrund)
            Config.setValue("app.setup.completed", "true");
            // Both keys are saved only after the customer record exists, so a failed save never
            // marks setup as complete.
            Config.setValue("db.type", "h2"); // Sicherstellen, dass H2 verwendet wird
            Config.saveProperties();
            
            // Eigenbetrieb-only mode ends here with a success message and skips verification and
            // the master-key dialog.
            if (eigenbetriebOnlyMode) {
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this,
                        "Eigenbetrieb erfolgreich angelegt!",
                        "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                });
                return true;
            }

            // SCHRITT 4: E-Mail-Verifizierung (GUI-OPERATION im EDT!)
            // Prüfen, ob Internet verfügbar ist und E-Mail eingegeben wurde
            if (core.ConnectionManager.isInternetAvailable() && email != null && !email.trim().isEmpty()) {
                // E-Mail-Verifizierung im EDT ausführen (MODAL!)
                final boolean[] verified = new boolean[1];
                // Without verification the setup goes on by default. Only an explicit No in the
                // confirm dialog below sets this to false.
                final boolean[] continueSetup = new boolean[1];
                continueSetup[0] = true; // Standard: Setup fortsetzen
                
                try {
                    // Verification is a modal GUI flow, so it runs on the Event Dispatch Thread
                    // while this worker thread waits for its outcome.
                    SwingUtilities.invokeAndWait(() -> {
                        Window parentWindow = SwingUtilities.getWindowAncestor(FirstTimeSetupDialog.this);
                        JFrame parentFrame = null;
                        if (parentWindow instanceof JFrame) {
                            parentFrame = (JFrame) parentWindow;
                        }
                        
                        // isFirst = false für Eigenbetrieb-Anlage; System-E-Mail nur, wenn verfügbar
                        boolean useSystemEmail = SystemMailService.isSystemEmailAvailable();
                        // The parent is the JFrame ancestor of this dialog, or null when the
                        // ancestor is not a JFrame. The two boolean arguments are false for
                        // "isFirst" and whether system e-mail is available.
                        verified[0] = VerificationDialog.showVerificationDialog(parentFrame, email, false, useSystemEmail);
                        
                        if (!verified[0]) {
                            // Verifizierung nicht abgeschlossen -> Nachfragen, ob fortgefahren werden soll
                            int choice = JOptionPane.showConfirmDialog(
                                FirstTimeSetupDialog.this,
                                "Die E-Mail-Verifizierung wurde nicht abgeschlossen.\n\n" +
                                "Möchten Sie trotzdem fortfahren?\n\n" +
                                "Hinweis: Die E-Mail-Adresse wurde gespeichert, aber nicht verifiziert.",
                                "E-Mail-Verifizierung",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE
                            );
                            // Any answer other than Yes, including closing the confirm box, counts
                            // as stopping the setup.
                            continueSetup[0] = (choice == JOptionPane.YES_OPTION);
                        } else {
                            logger.logInfo("E-Mail-Adresse erfolgreich verifiziert: " + email);
                        }
                    });
                } catch (Exception e) {
                    // A failure of the verification dialog itself is logged but does not block the
                    // setup.
                    logger.logError("Fehler beim E-Mail-Verifizierungs-Dialog", e);
                    // Fehler führt nicht zum Abbruch - Setup wird fortgesetzt
                    continueSetup[0] = true;
                }
                
                // Wenn Benutzer das Setup abbrechen möchte, zurückkehren
                if (!continueSetup[0]) {
                    // At this point the customer record and the configuration keys are already
                    // saved. Returning false only keeps this dialog open with re-enabled buttons.
                    return false; // Setup wird nicht abgeschlossen
                }
            }
            
            // SCHRITT 5: Master-Key anzeigen (GUI-OPERATION im EDT!)
            // WICHTIG: Muss nach der E-Mail-Verifizierung erfolgen, damit keine Dialoge übereinander erscheinen
            SwingUtilities.invokeAndWait(() -> {
                // Because invokeAndWait waits for the master-key dialog to close, the success
                // message below is queued only afterwards, so the two never stack.
                Window parentWindow = SwingUtilities.getWindowAncestor(FirstTimeSetupDialog.this);
                JFrame parentFrame = null;
                if (parentWindow instanceof JFrame) {
                    parentFrame = (JFrame) parentWindow;
                }
                // Whether anything is shown is decided inside MasterKeyDisplayDialog.showIfNeeded.
                MasterKeyDisplayDialog.showIfNeeded(parentFrame);
            });
            
            // SCHRITT 6: Erfolgsmeldung anzeigen (GUI-OPERATION im EDT!)
            SwingUtilities.invokeLater(() -> {
                // Inside the lambda, this still refers to the dialog, since lambdas do not rebind
                // this. The message is posted without waiting, and the method returns true right
                // after.
                JOptionPane.showMessageDialog(this,
                    "Eigenbetrieb erfolgreich angelegt!",
                    "Erfolg", JOptionPane.INFORMATION_MESSAGE);
            });
            
            return true;
            
        } catch (SQLException e) {
            // Log-Eintrag VOR GUI-Aufruf (Hintergrund)
            logger.logError("Fehler beim Einrichten des Eigenbetriebs", e);
            
            // GUI-OPERATION im EDT!
            // Zusätzlicher Hinweis für typische H2-Berechtigungsfehler
            String errorMessage;
            // Both phrases are matched against the raw message and decide only which text is
            // shown. Either phrase selects the hint about a non-writable database file; any other
            // SQLException gets the generic database text.
            if (e.getMessage() != null && (e.getMessage().contains("NonWritableChannelException") || e.getMessage().contains("Access is denied"))) {
                errorMessage = "Fehler beim Einrichten des Eigenbetriebs:\n\n" +
                            "Die Datenbank ist nicht beschreibbar.\n\n" +
                            "Mögliche Lösungen:\n" +
                            "• Schliessen Sie alle anderen Programme, die die Datenbank verwenden\n" +
                            "• Prüfen Sie die Dateiberechtigungen\n" +
                            "• Stellen Sie sicher, dass die Datenbankdatei nicht schreibgeschützt ist\n\n" +
                            "Technischer Fehler: " + e.getMessage();
            } else {
                errorMessage = "Fehler beim Einrichten des Eigenbetriebs:\n\n" +
                            "Datenbankfehler:\n" + (e.getMessage() != null ? e.getMessage() : e.toString());
            }
            // Shown asynchronously on the Event Dispatch Thread. The worker returns false at once,
            // and done() then re-enables the form for another attempt.
            final String finalErrorMessage = errorMessage;
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(this,
                    finalErrorMessage,
                    "Datenbankfehler",
                    JOptionPane.ERROR_MESSAGE);
            });
            return false;
        } catch (Exception e) {
            // Log-Eintrag VOR GUI-Aufruf (Hintergrund)
            logger.logError("Unerwarteter Fehler beim Einrichten des Eigenbetriebs", e);
            
            // GUI-OPERATION im EDT!
            final String finalErrorMessage = "Unerwarteter Fehler:\n" + (e.getMessage() != null ? e.getMessage() : e.toString());
            // Any exception, including the RuntimeException thrown above for a failed
            // initialization, ends here with the message text, or the exception's toString when
            // that text is null.
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(this,
                    finalErrorMessage,
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            });
            return false;
        }
    }
    
    /**
     * Re-enables the buttons first, so a validation error never leaves the form locked. This must
     * run on the Event Dispatch Thread, which the background callers ensure through invokeLater.
     */
    private void showError(String message) {
        stopLoading();
        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), message, "Validierungsfehler", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Disabling both buttons keeps the user from starting a second save or cancelling while the
     * worker is writing.
     */
    private void startLoading() {
        isLoading = true;
        loadingBar.setVisible(true);
        btnSpeichern.setEnabled(false);
        btnSpeichern.setText("Wird eingerichtet...");
        btnAbbrechen.setEnabled(false);
    }
    
    /**
     * Restores exactly the state created by the constructor, including the original button label.
     */
    private void stopLoading() {
        isLoading = false;
        loadingBar.setVisible(false);
        btnSpeichern.setEnabled(true);
        btnSpeichern.setText("Eigenbetrieb einrichten");
        btnAbbrechen.setEnabled(true);
    }
    
    /**
     * Asks for confirmation; the outcome depends on the mode. When the answer is No, or the
     * confirm box is closed, nothing happens and the dialog stays open.
     */
    private void handleWindowClosing() {
        // In Eigenbetrieb-only mode, cancelling only disposes the dialog. setupCompleted stays
        // false, so showEigenbetriebOnly returns false to its caller.
        if (eigenbetriebOnlyMode) {
            int choice = JOptionPane.showConfirmDialog(this,
                "Eigenbetrieb-Einrichtung abbrechen?\n\nOhne Eigenbetrieb kann der Wechsel auf lokal nicht abgeschlossen werden.",
                "Abbrechen",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
            if (choice == JOptionPane.YES_OPTION) {
                dispose();
            }
            return;
        }

        // In first-install mode there is no way back without the Eigenbetrieb, so confirming ends
        // the whole program through ShutdownManager instead of just closing the dialog.
        int choice = JOptionPane.showConfirmDialog(this,
            "Möchten Sie die Erstinstallation wirklich abbrechen?\n\n" +
            "Ohne die Einrichtung des Eigenbetriebs können Sie keine " +
            "Eigenproduktion durchführen.",
            "Erstinstallation abbrechen",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);
            
        if (choice == JOptionPane.YES_OPTION) {
            // Programm beenden
            ShutdownManager.getInstance().shutdown();
        }
    }
    
    /**
     * Prüft Verbindungsprobleme und zeigt entsprechende Warnungen an.
     * 
     * @return true, wenn ein Verbindungsproblem erkannt wurde, false sonst
     */
    public static boolean checkAndShowConnectionProblems() {
        // SCHRITT 1: Shared-DB-Verbindungsprüfung
        if (Config.isSharedDatabaseEnabled()) {
            // In shared-database mode, a test connection is opened and closed again by
            // try-with-resources. A null or closed connection, or one that fails isValid within 2
            // seconds, counts as a problem.
            try {
                DBManager.initialize();
                // Versuche eine einfache Verbindung zu testen
                try (java.sql.Connection testConn = DBManager.getConnection()) {
                    // Each detected problem queues a warning and returns true at once, so at most
                    // one warning is shown per call.
                    if (testConn == null || testConn.isClosed()) {
                        // Verbindung konnte nicht hergestellt werden
                        showConnectionWarning("Shared-Datenbank nicht erreichbar",
                            "Die Shared-Datenbank ist aktiviert, aber es konnte keine Verbindung hergestellt werden.\n\n" +
                            "Moegliche Ursachen:\n" +
                            "• Der Datenbankserver laeuft nicht\n" +
                            "• Die Datenbankdatei ist nicht erreichbar\n" +
                            "• Netzwerkprobleme\n\n" +
                            "Bitte pruefen Sie die Verbindung und versuchen Sie es erneut.");
                        return true;
                    } else {
                        // Verbindung hergestellt, prüfe ob sie gültig ist
                        if (!testConn.isValid(2)) {
                            showConnectionWarning("Shared-Datenbank-Verbindung ungueltig",
                                "Die Verbindung zur Shared-Datenbank ist ungueltig.\n\n" +
                                "Bitte pruefen Sie die Netzwerkverbindung und die Datenbankkonfiguration.");
                            return true;
                        }
                    }
                }
            } catch (java.sql.SQLException e) {
                // Verbindungsfehler erkannt
                String errorMsg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
                // The message is lowercased, so the match ignores case; for example "Connection
                // Refused" becomes "connection refused" and matches. A SQLException without any of
                // these four phrases is not reported here, and the check goes on to the next
                // steps.
                if (errorMsg.contains("connection refused") || 
                    errorMsg.contains("timeout") ||
                    errorMsg.contains("network") ||
                    errorMsg.contains("unreachable")) {
                    showConnectionWarning("Shared-Datenbank nicht erreichbar",
                        "Die Shared-Datenbank ist aktiviert, aber es konnte keine Verbindung hergestellt werden.\n\n" +
                        "Fehler: " + e.getMessage() + "\n\n" +
                        "Moegliche Ursachen:\n" +
                        "• Der Datenbankserver laeuft nicht\n" +
                        "• Netzwerkprobleme\n" +
                        "• Falsche Server-Konfiguration\n\n" +
                        "Bitte pruefen Sie die Verbindung und versuchen Sie es erneut.");
                    return true;
                }
            } catch (Exception e) {
                // Non-SQL failures of the shared check are only logged and do not count as a
                // connection problem.
                logger.logError("Fehler beim Pruefen der Shared-DB-Verbindung", e);
            }
        }
        
        // SCHRITT 2: Netzwerk-Verbindungsprüfung
        if (DatabasePathManager.isNetworkMode() && !DatabasePathManager.isNetworkReachable()) {
            // Network mode counts as a problem only when DatabasePathManager reports the network
            // location as unreachable.
            showConnectionWarning("Netzwerk nicht erreichbar",
                "Der Netzwerk-Modus ist aktiviert, aber das Netzlaufwerk ist nicht erreichbar.\n\n" +
                "Moegliche Ursachen:\n" +
                "• Keine Netzwerkverbindung\n" +
                "• Netzlaufwerk nicht gemountet\n" +
                "• Falsche Netzwerk-Konfiguration\n\n" +
                "Bitte pruefen Sie die Netzwerkverbindung und die Konfiguration.");
            return true;
        }
        
        // SCHRITT 3: Internet-Verbindungsprüfung (optional, nicht kritisch)
        if (!core.ConnectionManager.isInternetAvailable()) {
            // Internet ist optional, nur Log-Eintrag, keine Warnung
            logger.logInfo("Keine Internetverbindung verfuegbar (nicht kritisch fuer Datenbank)");
        }
        
        // SCHRITT 4: Lokale Datenbank-Verbindungsprüfung
        try {
            // The local check runs even when the shared-database check above passed, and it opens
            // its own test connection.
            String dbPath = DatabasePathManager.getCurrentDatabasePath();
            // A missing database file means a first install, not a failure, so it returns false
            // without a warning. A null or blank path, by contrast, is reported as a problem.
            if (dbPath != null && !dbPath.trim().isEmpty()) {
                java.io.File dbFile = new java.io.File(dbPath);
                
                // Prüfe ob die Datenbankdatei existiert
                if (!dbFile.exists()) {
                    // Datei existiert nicht -> Erstinstallation wird benötigt (kein Fehler)
                    return false;
                }
                
                // Datei existiert, versuche Verbindung zu testen
                DBManager.initialize();
                // Same test as for the shared database: null, closed, or not valid within 2
                // seconds leads to a warning and true.
                try (java.sql.Connection testConn = DBManager.getConnection()) {
                    if (testConn == null || testConn.isClosed()) {
                        // Verbindung konnte nicht hergestellt werden
                        showConnectionWarning("Lokale Datenbank nicht erreichbar",
                            "Die lokale Datenbankdatei existiert, aber es konnte keine Verbindung hergestellt werden.\n\n" +
                            "Moegliche Ursachen:\n" +
                            "• Die Datenbankdatei ist beschaedigt\n" +
                            "• Fehlende Berechtigungen\n" +
                            "• Die Datenbank wird von einem anderen Prozess verwendet\n\n" +
                            "Bitte pruefen Sie die Datenbankdatei und Berechtigungen.");
                        return true;
                    } else {
                        // Verbindung hergestellt, prüfe ob sie gültig ist
                        if (!testConn.isValid(2)) {
                            showConnectionWarning("Lokale Datenbank-Verbindung ungueltig",
                                "Die Verbindung zur lokalen Datenbank ist ungueltig.\n\n" +
                                "Bitte pruefen Sie die Datenbankdatei.");
                            return true;
                        }
                    }
                }
            } else {
                // Kein Datenbankpfad verfügbar
                showConnectionWarning("Datenbankpfad nicht verfuegbar",
                    "Der Datenbankpfad konnte nicht ermittelt werden.\n\n" +
                    "Bitte pruefen Sie die Konfiguration.");
                // Without a path no file check is possible, so this counts as a problem, unlike a
                // path whose file does not exist.
                return true;
            }
        } catch (java.sql.SQLException e) {
            // SQL-Fehler bei der Verbindung zur lokalen DB
            String errorMsg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            // Both SQL branches return true; the phrases "locked", "access denied" and
            // "permission" only select the more specific text about a locked or non-writable file.
            if (errorMsg.contains("locked") || 
                errorMsg.contains("access denied") ||
                errorMsg.contains("permission")) {
                // Datenbank ist gesperrt oder keine Berechtigung
                showConnectionWarning("Lokale Datenbank nicht erreichbar",
                    "Die lokale Datenbankdatei existiert, aber es konnte keine Verbindung hergestellt werden.\n\n" +
                    "Fehler: " + e.getMessage() + "\n\n" +
                    "Moegliche Ursachen:\n" +
                    "• Die Datenbank wird von einem anderen Prozess verwendet\n" +
                    "• Fehlende Berechtigungen\n" +
                    "• Die Datenbankdatei ist schreibgeschuetzt\n\n" +
                    "Bitte pruefen Sie die Datenbankdatei und Berechtigungen.");
                return true;
            } else {
                // Anderer SQL-Fehler
                showConnectionWarning("Lokale Datenbank-Verbindungsfehler",
                    "Fehler beim Verbinden zur lokalen Datenbank:\n\n" + e.getMessage() + "\n\n" +
                    "Bitte pruefen Sie die Datenbankdatei und Konfiguration.");
                return true;
            }
        } catch (Exception e) {
            // Unerwarteter Fehler
            logger.logError("Fehler beim Pruefen der lokalen DB-Verbindung", e);
            // Any other failure during the local check is logged and also counts as a problem,
            // with a general warning.
            showConnectionWarning("Datenbank-Verbindungsfehler",
                "Ein unerwarteter Fehler ist beim Pruefen der Datenbankverbindung aufgetreten:\n\n" +
                e.getMessage() + "\n\n" +
                "Bitte pruefen Sie die Log-Datei fuer Details.");
            return true;
        }
        
        // Reached only when no step found a problem, or when the shared-database check failed with
        // an error it does not count as a connection problem.
        return false;
    }
    
    /**
     * Zeigt eine Warnung über Verbindungsprobleme an.
     * 
     * @param title Der Titel der Warnung
     * @param message Die detaillierte Fehlermeldung
     */
    private static void showConnectionWarning(String title, String message) {
        // Logged synchronously. The dialog is posted with a null parent and not waited for, so the
        // caller gets its true result before the warning appears.
        logger.logWarning(title + ": " + message);
        
        SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
        });
    }
    
    /**
     * Prüft, ob das Programm beim ersten Start (Erstinstallation) ausgeführt wird.
     * Prüft die Konfiguration und die Datenbank, um festzustellen, ob das Setup bereits abgeschlossen ist.
     * 
     * WICHTIG: Wenn Verbindungsprobleme auftreten, wird false zurückgegeben (keine Erstinstallation),
     * damit die Verbindungsfehler-Popups statt des FirstTimeSetupDialogs angezeigt werden.
     * 
     * @param skipConnectionCheck Wenn true, werden Warnungen zu Verbindungsproblemen nicht geloggt (Prüfung bereits durchgeführt)
     * @return true, wenn es sich um eine Erstinstallation handelt, false sonst
     */
    public static boolean isFirstTimeSetupRequired(boolean skipConnectionCheck) {
        // The checks run from cheapest to most expensive: the configuration flag, the database
        // file, a test connection, and finally the lookup of customer ID 1.
        try {
            // Prüfe zuerst die Konfiguration - das ist der primäre Indikator
            if (Config.isFirstTimeSetupCompleted()) {
                // Setup wurde bereits abgeschlossen
                logger.logInfo("Erstinstallation bereits abgeschlossen - FirstTimeSetupDialog wird nicht angezeigt");
                // A completed flag in Config ends the check without touching the database.
                return false;
            }
            
            // Prüfe, ob die Datenbankdatei existiert
            // Wenn die Datei nicht existiert, ist es wahrscheinlich eine Erstinstallation
            String dbPath = DatabasePathManager.getCurrentDatabasePath();
            // A null or blank path, or a path whose file does not exist, both count as a first
            // install.
            if (dbPath != null && !dbPath.trim().isEmpty()) {
                java.io.File dbFile = new java.io.File(dbPath);
                if (!dbFile.exists()) {
                    // Datei existiert nicht -> wahrscheinlich Erstinstallation
                    logger.logInfo("Datenbankdatei existiert nicht - Erstinstallation erforderlich");
                    return true;
                }
            } else {
                logger.logInfo("Datenbankpfad nicht verfuegbar - Erstinstallation erforderlich");
                return true;
            }
            
            // SCHRITT 1: DBManager initialisieren und Verbindung testen
            // Bei Verbindungsproblemen: false zurückgeben (keine Erstinstallation anzeigen)
            DBManager.initialize();
            
            // Prüfe zunächst, ob die Datenbank überhaupt erreichbar ist
            try (java.sql.Connection conn = DBManager.getConnection()) {
                // An unusable connection returns false, so the connection warnings take priority
                // over the setup dialog. skipConnectionCheck only suppresses this warning log.
                if (conn == null || conn.isClosed()) {
                    // Verbindung konnte nicht hergestellt werden -> keine Erstinstallation
                    if (!skipConnectionCheck) {
                        logger.logWarning("Datenbankverbindung nicht verfuegbar - keine Erstinstallation");
                    }
                    return false;
                }
                
                // SCHRITT 2: PRIMÄR - Prüfe, ob Eigenbetrieb (CustomerID = 1) in der Tabelle vorhanden ist
                KundeService kundeService = new KundeService();
                // Customer ID 1 is the same fixed ID that saveEigenbetriebToDatabase gives the
                // record it creates. Its presence means setup is done even when the Config flag is
                // missing.
                model.Kunde eigenbetrieb = kundeService.findById(1L);
                if (eigenbetrieb != null) {
                    // Eigenbetrieb (CustomerID = 1) ist vorhanden -> Setup wurde bereits abgeschlossen
                    return false;
                }
                
                // Die Tabelle existiert bereits, aber der Eigenbetrieb fehlt
                // -> Erstinstallation erforderlich (Eigenbetrieb muss noch angelegt werden)
                return true;
            }
            
        } catch (java.sql.SQLException e) {
            // SQL-Fehler bei der Verbindung oder Abfrage
            // Prüfe, ob es sich um einen Verbindungsfehler handelt
            String errorMsg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            // Matched case-insensitively against the lowercased message. A message containing any
            // of these phrases counts as a connection problem and returns false, so no setup
            // dialog is shown. Every other SQLException falls through to the table check below.
            if (errorMsg.contains("connection") || 
                errorMsg.contains("timeout") || 
                errorMsg.contains("network") ||
                errorMsg.contains("unreachable") ||
                errorMsg.contains("locked") ||
                errorMsg.contains("access denied")) {
                // Verbindungsproblem -> keine Erstinstallation anzeigen
                if (!skipConnectionCheck) {
                    logger.logWarning("Verbindungsproblem erkannt - keine Erstinstallation: " + e.getMessage());
                }
                // skipConnectionCheck suppresses only the warning log; the false result is the
                // same either way.
                return false;
            }
            
            // SQL-Fehler bei Abfrage -> wahrscheinlich Erstinstallation
            logger.logError("SQL-Fehler beim Pruefen der Erstinstallation", e);
            
            // Fallback: Prüfe, ob die Tabelle überhaupt existiert
            try {
                // The fallback opens a fresh connection, separate from the one that failed above.
                DBManager.initialize();
                try (java.sql.Connection conn = DBManager.getConnection()) {
                    if (conn == null || conn.isClosed()) {
                        // Keine Verbindung -> im Zweifel Setup erforderlich
                        return true;
                    }
                    
                    // UPPER makes the table-name match case-insensitive. The statement counts the
                    // matching rows in INFORMATION_SCHEMA.TABLES, so 0 means the customer table
                    // does not exist.
                    String checkTableSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = 'TABELLE_KUNDE'";
                    try (java.sql.PreparedStatement stmt = conn.prepareStatement(checkTableSql);
                         java.sql.ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            int tableExists = rs.getInt(1);
                            // Every path through this fallback ends in true; the count only
                            // decides whether it returns early here or at the end of the catch
                            // block.
                            if (tableExists == 0) {
                                // Tabelle existiert nicht -> Erstinstallation erforderlich
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                logger.logError("Fehler beim Pruefen der Tabellenexistenz", e2);
                // A failure of the fallback itself also means setup is required.
                return true;
            }
            
            // Im Zweifel: Setup erforderlich (konservativ)
            return true;
            
        } catch (Exception e) {
            // Allgemeiner Fehler -> prüfe auf Verbindungsproblem
            String errorMsg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            // This keyword list is narrower than the SQL one: only "connection", "network" and
            // "unreachable" lead to false here; any other message leads to true.
            if (errorMsg.contains("connection") || 
                errorMsg.contains("network") ||
                errorMsg.contains("unreachable")) {
                // Verbindungsproblem -> keine Erstinstallation anzeigen
                if (!skipConnectionCheck) {
                    logger.logWarning("Verbindungsproblem erkannt - keine Erstinstallation: " + e.getMessage());
                }
                return false;
            }
            
            // Konservativ: Wenn ein Fehler auftritt, gehen wir von Erstinstallation aus
            logger.logError("Fehler beim Pruefen der Erstinstallation", e);
            return true;
        }
    }
    
    /**
     * Prüft, ob das Programm beim ersten Start (Erstinstallation) ausgeführt wird.
     * 
     * @return true, wenn es sich um eine Erstinstallation handelt, false sonst
     */
    public static boolean isFirstTimeSetupRequired() {
        // Without a flag, connection warnings are logged, which suits callers that did not run
        // checkAndShowConnectionProblems first.
        return isFirstTimeSetupRequired(false);
    }
    
    /**
     * Zeigt den Setup-Dialog an, wenn es sich um eine Erstinstallation handelt.
     * 
     * Verbindungsprobleme werden zuerst geprüft und als Popups angezeigt; in diesem Fall
     * wird kein Setup-Dialog geöffnet.
     * 
     * @param parent Das übergeordnete Fenster
     * @return true, wenn das Setup abgeschlossen wurde oder nicht erforderlich war, false wenn abgebrochen wurde
     */
    public static boolean showIfRequired(JFrame parent) {
        // SCHRITT 1: Prüfe Verbindungsprobleme und zeige Popups
        boolean hasConnectionProblems = checkAndShowConnectionProblems();
        
        // SCHRITT 2: Setup nur ohne Verbindungsprobleme und wenn eine Erstinstallation erforderlich ist
        if (!hasConnectionProblems && isFirstTimeSetupRequired(true)) {
            // SCHRITT 3: Willkommensdialog anzeigen
            boolean welcomeShown = WelcomeDialog.showWelcomeDialog(parent);
            // Each step of the chain may cancel the whole first install; every cancellation is
            // logged and returns false before the next dialog opens.
            if (!welcomeShown) {
                logger.logInfo("Erstinstallation abgebrochen - Willkommensdialog abgebrochen");
                return false;
            }
            
            // SCHRITT 4: AGB-Akzeptanzdialog anzeigen
            boolean agbAccepted = AGBAcceptanceDialog.showAGBAcceptanceDialog(parent);
            if (!agbAccepted) {
                logger.logInfo("Erstinstallation abgebrochen - AGB nicht akzeptiert");
                return false;
            }

            // A null mode means the mode-choice dialog was closed without a choice.
            SetupModeChoiceDialog.Mode installMode = SetupModeChoiceDialog.showDialog(parent);
            if (installMode == null) {
                logger.logInfo("Erstinstallation abgebrochen - Moduswahl abgebrochen");
                return false;
            }

            // Server mode finishes through the server-connect dialog and never opens this form.
            if (installMode == SetupModeChoiceDialog.Mode.SERVER) {
                boolean serverOk = FirstInstallServerConnectDialog.showDialog(parent);
                if (!serverOk) {
                    logger.logInfo("Erstinstallation abgebrochen - Server-Verbindung nicht abgeschlossen");
                    return false;
                }
                // Returning true here means the first install was completed in server mode.
                return true;
            }

            // Local mode: the form opens in full first-install mode with verification and the
            // master-key step.
            FirstTimeSetupDialog dialog = new FirstTimeSetupDialog(parent);
            // Blocks here because the dialog is modal; execution resumes only after dispose, from
            // a successful save or an Eigenbetrieb-only cancel, or never if the user confirms the
            // shutdown.
            dialog.setVisible(true);

            // True only if the worker's done() saw a TRUE result before disposing.
            return dialog.setupCompleted;
        }
        // Reached both when no setup is needed and when connection problems were found; in the
        // latter case the warnings are already queued.
        return true;
    }
    
    /**
     * Öffnet nur den Eigenbetrieb-Anlagedialog (z. B. Wechsel von Server auf lokal).
     */
    public static boolean showEigenbetriebOnly(JFrame parent) {
        // Opens the form directly, without the connection checks and the welcome, AGB and mode
        // dialogs of showIfRequired.
        FirstTimeSetupDialog dialog = new FirstTimeSetupDialog(parent, true);
        dialog.setVisible(true);
        // False when the user confirmed the cancel prompt, since handleWindowClosing then only
        // disposes in this mode.
        return dialog.setupCompleted;
    }

    /**
     * Aktualisiert die Labels basierend auf dem ausgewählten Kundentyp
     */
    private void updateAddressLabels(JLabel lblOrganisationsname, JLabel lblOrganisationszusatz, JLabel lblName, JLabel lblVorname) {
        // Only the visibility changes; text already typed into hidden fields stays there.
        // saveEigenbetriebToDatabase discards the organisation fields for a person by passing
        // null.
        String kundentyp = (String) cbKundentyp.getSelectedItem();
        
        // Person hides the organisation fields. Any other type shows every field, including the
        // name fields, which are saved as the organisation's contact person.
        if ("Person".equals(kundentyp)) {
            // A person sees only the name fields. The hidden organisation fields are also skipped
            // by validateInputs for this type.
            lblOrganisationsname.setVisible(false);
            tfOrganisationsname.setVisible(false);
            lblOrganisationszusatz.setVisible(false);
            tfOrganisationszusatz.setVisible(false);
            lblName.setVisible(true);
            tfName.setVisible(true);
            lblVorname.setVisible(true);
            tfVorname.setVisible(true);
        } else {
            // Für Firma unterstützen wir alle Eingabefelder
            lblOrganisationsname.setVisible(true);
            // Organisations keep the name fields visible; the existing comment above save explains
            // that they hold the contact person.
            tfOrganisationsname.setVisible(true);
            lblOrganisationszusatz.setVisible(true);
            tfOrganisationszusatz.setVisible(true);
            lblName.setVisible(true);
            tfName.setVisible(true);
            lblVorname.setVisible(true);
            tfVorname.setVisible(true);
        }
    }
}
