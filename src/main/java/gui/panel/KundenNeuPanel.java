/*
 * Builds and drives the Swing form for entering a new customer: customer kind, master data with
 * name, street or post box, PLZ, Ort and Land, contact data, and a live address preview on the
 * right. While the form is being built, the three section cards are measured against an estimated
 * viewport. If they do not fit, the same cards are placed on CardLayout pages with a step
 * indicator and Back/Next buttons; otherwise they stack on one scrollable page. The frame's
 * workflow bar either advances the wizard or saves. Saving validates, checks for duplicates,
 * optionally verifies mobile and e-mail, then inserts through KundeService.
 */
package gui.panel;

import core.Config;
import core.DataValidator;
import core.ExternalServicesConfig;

import gui.ClientWorkflowBarContributor;
import gui.MainFrameClient;
import gui.component.ClientThemedButton;
import gui.component.CustomDialog;
import gui.component.GuidedTourManager;
import gui.dialog.DialogKundenTypAuswahl;
import gui.dialog.VerificationDialog;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import model.Kunde;

import service.KundeService;

import util.BasePanel;
import util.CommonUtils;
import util.InputValidator;
import util.KundeDisplayStrings;
import util.LogManager;
import util.PLZAutoCompleteHelper;
import util.PhoneNumberFormatter;
import util.UIUtils;

/**
 * Panel für das Anlegen neuer Kunden.
 * 
 * Funktionalitäten:
 * - Formular mit Kundenart, Kunden-Daten und Kontakt (GridBagLayout)
 * - Live-Vorschau der Adresse
 * - Duplikatsprüfung während der Eingabe und vor dem Speichern
 * - Verifikation von Mobilnummer und E-Mail (falls aktiviert)
 * - Obere Workflow-Leiste (MainFrame): Weiter + Kunde speichern (kein Panel-Footer)
 * 
 * Passt das Formular nicht in die verfügbare Höhe, läuft ein Assistent mit zwei Schritten
 * (Kunden-Daten, Kontakt) bzw. bei sehr wenig Höhe mit drei Schritten (Kundenart, Kunden-Daten, Kontakt).
 * Ohne Assistent bleibt die Kundenart-Kachel direkt im Formular sichtbar.
 */
public class KundenNeuPanel extends BasePanel implements ClientWorkflowBarContributor {
    
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Referenz auf MainFrame für Navigation
     */
    private MainFrameClient mainFrameClient;

    /**
     * Flag ob beim Zurückgehen zur Kundensuche statt zur Begrüssung gewechselt werden soll
     */
    private boolean returnToKundenSuchen = false;
    
    // Formularfelder
    private JLabel lblAnrede;
    /** Beschriftung der Zeile „Anrede Organisation“. */
    private JLabel lblAnredeOrganisation;
    /**
     * Person salutation (Herr/Frau or free text). The combo is editable, so its value is read
     * through UIUtils.getEditableComboText rather than getSelectedItem; typed text that matches no
     * list item still counts.
     */
    private JComboBox<String> cbAnrede;
    /**
     * Organisation salutation. Its row is only visible for Organisationskunden, but
     * handleSpeichern always passes this value together with the person salutation into
     * KundeDisplayStrings.anredeFuerDbAusGetrenntenFeldern, whatever kind is selected.
     */
    private JComboBox<String> cbAnredeOrganisation;
    /**
     * Sub-grid holding the organisation salutation label and combo. It is toggled as one unit, so
     * hiding it removes the whole row from the Kunden-Daten layout.
     */
    private JPanel anredeOrganisationRow;
    private JTextField tfTitel;
    private JTextField tfOrganisationsname;
    private JTextField tfOrganisationszusatz;
    /**
     * Surname and first name are built hidden and only shown for Privatkunden. On save their
     * values are passed to the Kunde only when the customer is private; for an organisation they
     * become null.
     */
    private JTextField tfName;
    private JTextField tfVorname;
    private JTextField tfStrasse;
    private JTextField tfStrassennummer;
    /**
     * Holds either an address supplement or, as soon as either post box field has text, a
     * mandatory remark. The label switches accordingly, and validateStammdatenEingabe rejects an
     * empty value in that case.
     */
    private JTextField tfAdresszusatz;
    private JTextField tfPostfach;
    private JTextField tfPostfachnummer;
    /** Nur Beschriftung dieser Zeile wechselt: Adresszusatz ↔ Bemerkung (Postfach-Pflicht-Hinweis). */
    private JLabel lblAdresszusatz;
    /** Beschriftung Spalte links in der Postfach-Zeile ("Postfach"). */
    private JLabel lblPostfach;
    /** Beschriftung Spalte rechts in der Postfach-Zeile ("Postfachnummer"). */
    private JLabel lblPostfachnummer;
    /** Link zum Ein-/Ausklappen der Postfach-Zeile (nur {@link #rbPrivatkunde}). */
    private JButton btnPostfachToggle;
    /**
     * Privatkunde: Postfach-Zeile aufgeklappt?
     */
    private boolean postfachToggleExpandedForPrivat;
    /**
     * Accepts digits only. The length is capped per country by the DocumentFilter installed in
     * setupPLZValidation. Every insertion also schedules a delayed address duplicate check.
     */
    private JTextField tfPLZ;
    /**
     * Editable, so a typed place name is accepted as well as one picked from the list. It is
     * filled from the PLZ by PLZAutoCompleteHelper and always read through
     * PLZAutoCompleteHelper.getCurrentOrtValue, so text still in the editor counts.
     */
    private JComboBox<String> cbOrt;
    /**
     * Shows country display names. The stored country code is derived from the selected name
     * through CommonUtils.getSelectedLandKuerzel, and the preview derives its prefix through
     * CommonUtils.getLandKuerzel.
     */
    private JComboBox<String> cbLand;
    /**
     * Both phone fields hold only the national subscriber part. The full number is always built as
     * CommonUtils.combineCountryCodeAndNumber(country code combo value, trimmed text) for the
     * preview, duplicate checks and saving.
     */
    private JTextField tfTel1;
    private JTextField tfTel2;
    private JTextField tfEmail;
    
    // Ländervorwahl ComboBoxes
    private JComboBox<String> cbTel1CountryCode;
    private JComboBox<String> cbTel2CountryCode;
    
    /** Kundenart: Organisationskunde */
    private JRadioButton rbFirmenkunde;
    /** Kundenart: Privatkunde */
    private JRadioButton rbPrivatkunde;
    
    // Vorschau-Komponenten
    /**
     * Live-Vorschau der Adresse
     */
    private JTextArea taVorschau;
    
    // Flag für Verarbeitungsstatus (verhindert doppeltes Klicken/Submit)
    private boolean isProcessing = false;
    
    // Flag für bereits angezeigte Duplikat-Warnung (verhindert mehrfache Popups)
    private boolean hasShownDuplicateWarning = false;
    
    // PLZ-Duplikats-Prüfung: Letzte geprüfte Adresse und Anzeige-Flag
    private String lastCheckedPLZ = "";
    /**
     * Together with lastCheckedPLZ, remembers the address pair last sent to the database by
     * checkAdresseDuplikat. An unchanged pair does not pop up the same warning again. Both are
     * reset to empty as soon as PLZ or Ort is empty.
     */
    private String lastCheckedOrt = "";
    /**
     * True while the address warning for the remembered PLZ/Ort pair has been shown. It is cleared
     * when the pair no longer matches an existing customer or a field is emptied.
     */
    private boolean hasShownAddressWarning = false;
    
    // KundeService für Datenbankoperationen
    private final KundeService kundeService;

    /**
     * Created only in wizard mode. Pages are registered as "page0", "page1" and, in three-step
     * mode, "page2"; showWizardPage switches to them by building that name from the page index.
     */
    private CardLayout wizardCardLayout;
    private JPanel wizardCardPanel;
    /**
     * Stays null on the single-page form, which makes updateStepIndicator a no-op there.
     */
    private JPanel stepIndicatorContainer;
    /** Wizard-Button „Weiter“. */
    private JButton btnWeiter;
    /**
     * Both navigation buttons exist only in wizard mode; showWizardPage dereferences them without
     * a null check, so it must only run when isWizardMode is true.
     */
    private JButton btnZurueck;
    /**
     * Index into wizardStepLabels. The circle and line painters read it at every repaint, so
     * setting it and repainting is enough to recolour the indicator. It stays 0 on the single-page
     * form.
     */
    private int currentWizardStep = 0;
    /**
     * Beim nächsten {@link #showWizardPage(int)} keine Geführte Tour starten.
     */
    private boolean suppressGuidedTourOnNextWizardPageShow;
    /** true wenn der Inhalt nicht in einem einzelnen Fenster passt (automatischer Assistent) */
    private boolean isWizardMode = false;
    /**
     * {@code viewportH} unter diesem Wert startet der Wizard mit drei Schritten (Kundenart zuerst),
     * sonst nur zwei Hauptblöcke (Seite 1–2 zusammengelegt).
     */
    private static final int WIZARD_THREE_STEP_MAX_HEIGHT = 960;
    /** Abzug für Kopf- und Leistenbereiche in {@link #estimateNeuKundeViewportHeight}. */
    private static final int NEU_KUNDE_VIEWPORT_CHROME_PX = 220;
    /** Breite der Adress-Vorschau rechts in {@link #createFormPanel}. */
    private static final int NEU_KUNDE_ADRESS_VORSCHAU_WIDTH_PX = 300;
    /** Zeichen-Labels für Schrittanzeige (zwei oder drei Schritte je nach {@link #useThreeStepWizard}) */
    private String[] wizardStepLabels;
    /** Bei Assistent: vollständiger 3-Schritt-Ablauf (Kundenart, Stammdaten, Kontakt) */
    private boolean useThreeStepWizard;
    /** Kreis-Durchmesser (px) für die Schrittanzeige im Wizard. */
    private static final int WIZARD_PROGRESS_DOT = 32;
    /** Breite der Verbindungslinie zwischen den Schrittpunkten. */
    private static final int WIZARD_PROGRESS_GAP = 40;
    /** Strichstärke der Verbindungslinie zwischen den Punkten. */
    private static final int WIZARD_PROGRESS_LINE = 3;

    /**
     * Default entry: back navigation returns to the welcome screen, and with no preselected type
     * the customer-kind dialog is shown from the main constructor.
     */
    public KundenNeuPanel(MainFrameClient mainFrameClient) {
        this(mainFrameClient, false);
    }
    
    /**
     * Konstruktor mit Option für Rückkehr zur Kundensuche.
     * 
     * @param mainFrameClient Referenz auf MainFrame
     * @param returnToKundenSuchen True wenn beim Zurückgehen zur Kundensuche gewechselt werden soll
     */
    public KundenNeuPanel(MainFrameClient mainFrameClient, boolean returnToKundenSuchen) {
        // Same as the full constructor with no preselected customer type, which triggers the type
        // dialog.
        this(mainFrameClient, returnToKundenSuchen, null);
    }
    
    /**
     * Konstruktor mit vorausgewähltem Kundentyp vom Dialog.
     * 
     * @param mainFrameClient Referenz auf MainFrame
     * @param returnToKundenSuchen True wenn beim Zurückgehen zur Kundensuche gewechselt werden soll
     * @param gewaehlterKundenTyp Vom Dialog ausgewählter Kundentyp ("Organisationskunden" oder "Privatkunden")
     */
    public KundenNeuPanel(MainFrameClient mainFrameClient, boolean returnToKundenSuchen, String gewaehlterKundenTyp) {
        super(false);
        logger.logDebug("=== KundenNeuPanel Konstruktor START ===");
        
        this.mainFrameClient = mainFrameClient;
        this.returnToKundenSuchen = returnToKundenSuchen;
        this.kundeService = new KundeService();
        setBackground(Config.getAppContentBgColor());
        
        // Prüfe ob Kundentyp bereits vom Dialog gewählt wurde
        String effectiveKundenTyp = gewaehlterKundenTyp;
        // The choice is read right after setVisible returns, so a type only arrives if the dialog
        // blocks until closed. A dialog closed without a choice yields null, and
        // Organisationskunden is then used.
        if (effectiveKundenTyp == null) {
            // Fallback: Dialog anzeigen (für direkten Aufruf ohne vorherigen Dialog)
            DialogKundenTypAuswahl dlg = new DialogKundenTypAuswahl(mainFrameClient, null, false);
            dlg.setVisible(true);
            effectiveKundenTyp = dlg.getSelectedTyp();
            if (effectiveKundenTyp == null) {
                // User hat Dialog geschlossen = Default: Organisationskunden
                effectiveKundenTyp = "Organisationskunden";
            }
        }
        
        JPanel titlePanel = UIUtils.createPanelTitlePanel("Neuen Kunden anlegen");
        contentPanel.add(titlePanel, BorderLayout.NORTH);
        
        // createFormPanel sets isWizardMode as a side effect of measuring. The branch below relies
        // on that value, so this call must come before it.
        JPanel formPanel = createFormPanel(effectiveKundenTyp);
        if (isWizardMode) {
            // Wizard-Modus: Formular nicht scrollbar (Step-Panels haben eigene Scroll-Panes)
            contentPanel.add(formPanel, BorderLayout.CENTER);
        } else {
            // Normaler Modus: Gesamtes Formular in einem ScrollPane
            JScrollPane scrollPane = new JScrollPane(formPanel);
            scrollPane.setBorder(null);
            // 16 pixels per wheel or arrow step instead of the scroll pane's much smaller default.
            scrollPane.getVerticalScrollBar().setUnitIncrement(16);
            contentPanel.add(scrollPane, BorderLayout.CENTER);
        }

        logger.logDebug("=== KundenNeuPanel Konstruktor ENDE ===");
    }

    /** Für Guided-Tour / Workflow: drei logische Schrittfenster (Kundenart, Stammdaten, Kontakt). */
    public boolean isThreeStepWizardMode() {
        return useThreeStepWizard;
    }

    /** {@code true}, wenn der mehrstufige Assistent aktiv ist (nicht ein scrollbarer Vollformular-Stil). */
    public boolean isWizardModeActive() {
        return isWizardMode;
    }

    /**
     * Tour-Name für „Tour erneut“.
     *
     * @return Tour-ID für die aktuelle Schrittfolge (bei 3-Schritt-Wizard:
     *         {@code kundenNeuWizardTyp}, {@code kundenNeuWizardStammdaten}, {@code kundenNeuKontakt})
     */
    public String getGuidedTourNameForReplay() {
        // On the single-page form the tour is always "kundenNeu", since currentWizardStep never
        // leaves 0 there. In the two-step wizard, page 0 (kind plus master data) maps to
        // "kundenNeu" and page 1 to "kundenNeuKontakt"; for example, being on the contact page
        // replays the contact tour.
        if (!isWizardMode) {
            return "kundenNeu";
        }
        if (useThreeStepWizard) {
            // Same mapping as showWizardPage uses when a page is shown: 0 is the kind page, 1 the
            // master data, and any higher index the contact page.
            return switch (currentWizardStep) {
                case 0 -> "kundenNeuWizardTyp";
                case 1 -> "kundenNeuWizardStammdaten";
                default -> "kundenNeuKontakt";
            };
        }
        return currentWizardStep == 0 ? "kundenNeu" : "kundenNeuKontakt";
    }

    /** Wie {@link #getGuidedTourNameForReplay()} beim ersten Einblenden — im 3-Schritt-Modus Stammdaten. */
    public String getGuidedTourNameOnPanelShow() {
        // The three-step wizard opens directly on page 1 (master data), with its automatic tour
        // suppressed, so the first tour for this panel is the Stammdaten one. Every other layout
        // opens on the combined form.
        if (useThreeStepWizard) {
            return "kundenNeuWizardStammdaten";
        }
        return "kundenNeu";
    }

    /** {@link ClientWorkflowBarContributor} — „Weiter“ im Wizard und „Kunde speichern →“ am Ende. */
    @Override
    public void contributeWorkflowBar(MainFrameClient frame) {
        // The frame calls this to fill its workflow bar. The next action depends on the current
        // step, and showWizardPage repeats this sync on every page change so the label switches
        // from "Weiter →" to "Kunde speichern →" on the last page.
        syncWizardWorkflowBarAction(frame);
        // Only the second tour target name is set here, pointing the guided tour at the save
        // action.
        frame.setWorkflowBarTourTargetNames(null, "btnSpeichern");
    }

    /** Workflow-„←“: Zurück mit Bestätigung. */
    @Override
    public boolean handleWorkflowBack() {
        // Always reports the back request as handled. Navigation happens only if the user confirms
        // the loss of entered data; otherwise the panel simply stays.
        handleZurueckMitBestaetigung();
        return true;
    }

    /**
     * Erstellt das Formular-Panel mit allen Eingabefeldern.
     * Je nach verfügbarer Höhe als Einzelseite oder als Assistent.
     * @param vorausgewaehlterKundenTyp Vom Dialog ausgewählter Kundentyp ("Organisationskunden" oder "Privatkunden")
     * @return Formular-Panel
     */
    private JPanel createFormPanel(String vorausgewaehlterKundenTyp) {
        JPanel panel = new JPanel(new BorderLayout());
        Color wellBg = Config.getAppConfigContentBgColor();
        panel.setBackground(wellBg);
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

        JPanel mainContainer = new JPanel(new BorderLayout(16, 0));
        mainContainer.setBackground(wellBg);

        JPanel formContent = new JPanel();
        formContent.setLayout(new javax.swing.BoxLayout(formContent, javax.swing.BoxLayout.Y_AXIS));
        formContent.setBackground(wellBg);

        // ---- Kundenart (RadioButtons + Hinweis — gleiche Card-Shell wie Kunden-Daten / Kontakt) ----
        int row = 0;
        // Customer-kind card: a hint line and two radio buttons in one ButtonGroup, so exactly one
        // kind is selected from the start.
        JPanel kundenTypInner = new JPanel(new GridBagLayout());
        kundenTypInner.setOpaque(false);
        kundenTypInner.setName("kundenTypPanel");
        GridBagConstraints gbcKundenTyp = new GridBagConstraints();
        gbcKundenTyp.insets = new Insets(5, 5, 5, 5);
        gbcKundenTyp.fill = GridBagConstraints.HORIZONTAL;

        JLabel hinweisLabel = new JLabel("Wählen Sie die Kundenart – die Felder unten passen sich automatisch an.");
        hinweisLabel.setFont(Config.getAppTextFont());
        hinweisLabel.setForeground(Config.getAppLabelDisabledColor());
        gbcKundenTyp.gridx = 0;
        gbcKundenTyp.gridy = row++;
        gbcKundenTyp.gridwidth = 2;
        gbcKundenTyp.anchor = GridBagConstraints.CENTER;
        kundenTypInner.add(hinweisLabel, gbcKundenTyp);

        rbFirmenkunde = new JRadioButton("Organisationskunde");
        rbFirmenkunde.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        UIUtils.applyNeutralFlatLafRadioButton(rbFirmenkunde);
        rbPrivatkunde = new JRadioButton("Privatkunde");
        rbPrivatkunde.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        UIUtils.applyNeutralFlatLafRadioButton(rbPrivatkunde);

        ButtonGroup kundenTypGruppe = new ButtonGroup();
        kundenTypGruppe.add(rbFirmenkunde);
        kundenTypGruppe.add(rbPrivatkunde);

        // Organisationskunde is the default. Only a type string that
        // KundeDisplayStrings.istPrivatKundenTyp accepts preselects Privatkunde; null or any other
        // value selects the organisation.
        boolean vorwahlOrg = (vorausgewaehlterKundenTyp == null || !KundeDisplayStrings.istPrivatKundenTyp(vorausgewaehlterKundenTyp));
        rbFirmenkunde.setSelected(vorwahlOrg);
        rbPrivatkunde.setSelected(!vorwahlOrg);

        // These listeners swap the visible name fields when the user clicks. setSelected above
        // fires no ActionEvent, so the initial state is applied separately through
        // applyInitialKundenTypUiState.
        rbFirmenkunde.addActionListener(e -> updateLabelsForFirmenkunde());
        rbPrivatkunde.addActionListener(e -> updateLabelsForPrivatkunde());

        JPanel radioRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        radioRow.setOpaque(false);
        radioRow.add(rbFirmenkunde);
        radioRow.add(rbPrivatkunde);
        gbcKundenTyp.gridy = row++;
        gbcKundenTyp.gridwidth = 2;
        gbcKundenTyp.anchor = GridBagConstraints.CENTER;
        kundenTypInner.add(radioRow, gbcKundenTyp);

        JPanel kundenTypPanel = wrapNeuKundeSection("Kundenart", true, kundenTypInner);

        // ---- Kunden-Daten ----
        row = 0;
        // The Kunden-Daten grid uses four columns: label, field, label, field. Rows that need the
        // full width raise gridwidth, and weightx 1.0 on the field columns lets them absorb extra
        // width.
        JPanel kundenDatenInner = new JPanel(new GridBagLayout());
        kundenDatenInner.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Zeile „Anrede Organisation“ als eigenes kleines Grid (nur bei Organisationskunden sichtbar)
        anredeOrganisationRow = new JPanel(new GridBagLayout());
        anredeOrganisationRow.setOpaque(false);
        GridBagConstraints gbcOrg = new GridBagConstraints();
        gbcOrg.insets = new Insets(0, 0, 0, 0);
        gbcOrg.fill = GridBagConstraints.HORIZONTAL;
        gbcOrg.gridx = 0;
        gbcOrg.gridy = 0;
        gbcOrg.weightx = 0.0;
        lblAnredeOrganisation = createNeuKundeFormLabel("Anrede Organisation", false);
        lblAnredeOrganisation.setName("lblAnredeOrganisation");
        anredeOrganisationRow.add(lblAnredeOrganisation, gbcOrg);
        gbcOrg.gridx = 1;
        gbcOrg.weightx = 1.0;
        cbAnredeOrganisation = createAnredeComboBox(new String[]{"Bitte wählen", "Organisation", "Firma", "Verein"});
        cbAnredeOrganisation.setName("cbAnredeOrganisation");
        anredeOrganisationRow.add(cbAnredeOrganisation, gbcOrg);

        gbc.gridx = 0;
        gbc.gridy = row++;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        kundenDatenInner.add(anredeOrganisationRow, gbc);

        // Zeile Anrede/Titel (berücksichtigt Kundenart)
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0.0;
        // Bei Organisation: "Anrede Ansprechpartner" (nicht mit *), bei Privat: "Anrede" (mit *)
        lblAnrede = createNeuKundeFormLabel("Anrede", true);
        lblAnrede.setName("lblAnrede");
        kundenDatenInner.add(lblAnrede, gbc);
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        // Editierbare Dropdown für Anrede
        cbAnrede = createAnredeComboBox(new String[]{"Bitte wählen", "Herr", "Frau"});
        cbAnrede.setName("cbAnrede");
        kundenDatenInner.add(cbAnrede, gbc);
        row++;

        // Titel (Dr., Prof. etc.) - optional
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0.0;
        kundenDatenInner.add(createNeuKundeFormLabel("Titel", false), gbc);
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        tfTitel = createStyledTextField("", 15);
        tfTitel.setToolTipText("z. B. Dr., Prof. (optional)");
        kundenDatenInner.add(tfTitel, gbc);
        row++;

        // All four name labels are created up front and named, because updateLabelsForFirmenkunde
        // and updateLabelsForPrivatkunde find them again by component name instead of keeping
        // fields for them.
        JLabel lblOrganisationsname = createNeuKundeFormLabel("Organisationsname", true);
        lblOrganisationsname.setName("lblOrganisationsname");
        lblOrganisationsname.setVisible(true);
        JLabel lblOrganisationszusatz = createNeuKundeFormLabel("Organisationszusatz", false);
        lblOrganisationszusatz.setName("lblOrganisationszusatz");
        JLabel lblName = createNeuKundeFormLabel("Nachname", true);
        lblName.setName("lblName");
        lblName.setVisible(false);
        JLabel lblVorname = createNeuKundeFormLabel("Vorname", false);
        lblVorname.setName("lblVorname");
        lblVorname.setVisible(false);

        // Organisation name and surname/first name sit on separate rows. Only one set is visible
        // at a time, and invisible components get no space, so the form shows just one name row
        // per kind.
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        kundenDatenInner.add(lblOrganisationsname, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        tfOrganisationsname = createStyledTextField("", 25);
        tfOrganisationsname.setName("tfOrganisationsname");
        kundenDatenInner.add(tfOrganisationsname, gbc);
        row++;

        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0.0;
        kundenDatenInner.add(lblOrganisationszusatz, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        tfOrganisationszusatz = createStyledTextField("", 25);
        tfOrganisationszusatz.setName("tfOrganisationszusatz");
        kundenDatenInner.add(tfOrganisationszusatz, gbc);
        row++;

        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0.0;
        kundenDatenInner.add(lblName, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        tfName = createStyledTextField("", 15);
        tfName.setName("tfName");
        tfName.setVisible(false);
        kundenDatenInner.add(tfName, gbc);
        // Vorname in der gleichen Zeile rechts
        gbc.gridx = 2;
        gbc.weightx = 0.0;
        kundenDatenInner.add(lblVorname, gbc);
        gbc.gridx = 3;
        gbc.weightx = 1.0;
        tfVorname = createStyledTextField("", 15);
        tfVorname.setName("tfVorname");
        tfVorname.setVisible(false);
        kundenDatenInner.add(tfVorname, gbc);
        row++;

        // Strasse und Hausnummer in einer Zeile
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        kundenDatenInner.add(createNeuKundeFormLabel("Strasse", true), gbc);
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        tfStrasse = createStyledTextField("", 15);
        tfStrasse.setName("tfStrasse");
        kundenDatenInner.add(tfStrasse, gbc);
        
        // Strassennummer in der gleichen Zeile rechts
        gbc.gridx = 2;
        gbc.weightx = 0.0;
        kundenDatenInner.add(createNeuKundeFormLabel("Hausnummer", false), gbc);
        
        gbc.gridx = 3;
        gbc.weightx = 0.0;
        tfStrassennummer = createStyledTextField("", 8); // Standard-Feld wie andere Felder
        tfStrassennummer.setName("tfHausnummer");
        // DocumentFilter für Hausnummer-Validierung (erlaubt: "1", "1a", "22", "71b" etc., keine Sonderzeichen)
        AbstractDocument doc = (AbstractDocument) tfStrassennummer.getDocument();
        doc.setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // A null insert is dropped. The whole resulting text, not just the new characters,
                // is tested against the pattern, so the position matters: "5" inserted before "b"
                // in "b" gives "5b" and passes.
                if (string == null) return;
                // Hausnummer Format: Muss mit einer Ziffer beginnen, dann optional einen Buchstaben (z.B. "22b", "22c")
                // Erlaubt: Ziffern, dann optional ein Buchstabe am Ende
                // Nicht erlaubt: Sonderzeichen, * oder andere Zeichen
                String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
                String newText = currentText.substring(0, offset) + string + currentText.substring(offset);
                // Regex: ^[0-9]+[a-zA-Z]?$ = beginnt mit Ziffern, optional EIN Buchstabe am Ende
                // Dies erlaubt: 1, 22, 22b, 22c, 71b, etc.
                if (newText.matches("^[0-9]+[a-zA-Z]?$")) {
                    super.insertString(fb, offset, string, attr);
                } else if (string.matches("[0-9a-zA-Z]")) {
                    // Prüfe ob Hinzufügen des Zeichens das Format verletzt
                    String testText = currentText.substring(0, offset) + string + currentText.substring(offset);
                    if (testText.matches("^[0-9]+[a-zA-Z]?$")) {
                        super.insertString(fb, offset, string, attr);
                    }
                }
            }
            
            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // Typing over a selection and pasting arrive here. A null text counts as removal,
                // and an empty result is allowed so the field can be cleared. For example,
                // selecting "22" in "22b" and typing "x" would give "xb", so nothing changes.
                if (text == null) text = "";
                // Hausnummer Format: Muss mit einer Ziffer beginnen, dann optional einen Buchstaben
                String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
                String newText = currentText.substring(0, offset) + text + currentText.substring(offset + length);
                if (newText.isEmpty() || newText.matches("^[0-9]+[a-zA-Z]?$")) {
                    // Gültiges Ergebnis (inkl. Löschen) übernehmen
                    super.replace(fb, offset, length, text, attrs);
                } else if (text.matches("[0-9a-zA-Z]*")) {
                    // Prüfe ob das Ersetzen das Format verletzt
                    String testText = currentText.substring(0, offset) + text + currentText.substring(offset + length);
                    if (testText.isEmpty() || testText.matches("^[0-9]+[a-zA-Z]?$")) {
                        super.replace(fb, offset, length, text, attrs);
                    }
                }
                // Ungültige Zeichen werden ignoriert (nicht gesetzt)
            }
        });
        kundenDatenInner.add(tfStrassennummer, gbc);
        // Skips one grid row index. GridBagLayout gives a row with no components no height, so
        // this only shifts the following row numbers.
        row += 2;

        // Adresszusatz; bei Postfach-Angaben wird die Zeile zur Pflicht-Bemerkung.
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        // The text becomes "Bemerkung" with a star whenever a post box field has text; see
        // refreshAdresszusatzOderBemerkungLabel.
        lblAdresszusatz = createNeuKundeFormLabel("Adresszusatz", false);
        lblAdresszusatz.setName("lblAdresszusatz");
        kundenDatenInner.add(lblAdresszusatz, gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 3;
        gbc.weightx = 1.0;
        tfAdresszusatz = createStyledTextField("", 25);
        tfAdresszusatz.setName("tfAdresszusatz");
        tfAdresszusatz.setToolTipText("z. B. c/o, Etage");
        kundenDatenInner.add(tfAdresszusatz, gbc);
        row++;

        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 4;
        gbc.weightx = 1.0;
        // A link-style button spanning all four columns. It is only visible for Privatkunden, who
        // see the post box row on demand; organisations always see that row.
        btnPostfachToggle = new JButton("Möchten Sie ein Postfach angeben?");
        btnPostfachToggle.setName("btnPostfachToggle");
        styleNeuKundeLinkButton(btnPostfachToggle);
        // Clicks are ignored for organisations, where the row is always shown. Each click flips
        // the expanded flag, and the refresh then shows or hides the row and updates the link
        // text.
        btnPostfachToggle.addActionListener(e -> {
            if (rbFirmenkunde.isSelected()) {
                return;
            }
            postfachToggleExpandedForPrivat = !postfachToggleExpandedForPrivat;
            refreshPostfachRowVisibility();
        });
        kundenDatenInner.add(btnPostfachToggle, gbc);
        row++;

        gbc.gridy = row;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        // The post box row shares the street row's four-column pattern: name on the left, number
        // on the right.
        lblPostfach = createNeuKundeFormLabel("Postfach", false);
        kundenDatenInner.add(lblPostfach, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        tfPostfach = createStyledTextField("", 15);
        tfPostfach.setName("tfPostfach");
        kundenDatenInner.add(tfPostfach, gbc);
        gbc.gridx = 2;
        gbc.weightx = 0.0;
        lblPostfachnummer = createNeuKundeFormLabel("Postfachnummer", false);
        kundenDatenInner.add(lblPostfachnummer, gbc);
        gbc.gridx = 3;
        gbc.weightx = 1.0;
        tfPostfachnummer = createStyledTextField("", 8);
        kundenDatenInner.add(tfPostfachnummer, gbc);
        row++;

        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 4;
        gbc.weightx = 1.0;
        JLabel hinweisAdresse = new JLabel("Bitte geben Sie mindestens eine Strasse oder ein Postfach an.");
        hinweisAdresse.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
        hinweisAdresse.setForeground(Config.getAppLabelDisabledColor());
        kundenDatenInner.add(hinweisAdresse, gbc);
        row += 2;

        // PLZ und Ort in einer Zeile
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0.0;
        kundenDatenInner.add(createNeuKundeFormLabel("PLZ", true), gbc);
        
        gbc.gridx = 1;
        gbc.weightx = 0.0; // Begrenzt die Größe
        tfPLZ = createStyledTextField("", 8);
        tfPLZ.setName("tfPLZ");
        // The explicit 130×35 preferred size replaces the 100-pixel width that
        // createStyledTextField would give an 8-column field.
        tfPLZ.setPreferredSize(new Dimension(130, 35));
        kundenDatenInner.add(tfPLZ, gbc);
        
        // Ort direkt daneben
        gbc.gridx = 2;
        gbc.weightx = 0.0;
        kundenDatenInner.add(createNeuKundeFormLabel("Ort", true), gbc);
        
        // Editable, so the user may type a place not offered by the autocomplete.
        cbOrt = new JComboBox<>();
        cbOrt.setName("cbOrt");
        cbOrt.setEditable(true);
        cbOrt.setFont(Config.getAppTextFont());
        cbOrt.setPreferredSize(new Dimension(320, 35));
        cbOrt.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
            BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));
        // Wrapper-Panel, damit die ComboBox ihre bevorzugte Breite behält
        JPanel ortComboHost = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        ortComboHost.setOpaque(false);
        ortComboHost.add(cbOrt);
        gbc.gridx = 3;
        gbc.weightx = 1.0;
        kundenDatenInner.add(ortComboHost, gbc);
        row++;

        // Land — eigene Zeile
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0.0;
        kundenDatenInner.add(createNeuKundeFormLabel("Land", false), gbc);
        
        gbc.gridx = 1;
        gbc.gridwidth = 1;
        // The items come from CommonUtils. Both the PLZ length rule and the preview prefix are
        // derived from the selected entry.
        cbLand = CommonUtils.createDachLaenderComboBox();
        cbLand.setFont(Config.getAppTextFont());
        cbLand.setPreferredSize(new Dimension(200, 35));
        kundenDatenInner.add(cbLand, gbc);

        // PLZ AutoComplete Integration
        PLZAutoCompleteHelper.setupPLZAutoComplete(tfPLZ, cbOrt, cbLand);
        
        // PLZ-Feld: Nur Zahlen erlauben
        setupPLZValidation();
        // Wrapped into its card only after every row exists, because the wrapper only places the
        // finished inner panel.
        JPanel kundenDatenPanel = wrapNeuKundeSection("Kunden-Daten", false, kundenDatenInner);
        // Privatkunden start with the post box row collapsed. The refresh reads rbFirmenkunde,
        // which is already set at this point, and applies the matching visibility and link text.
        postfachToggleExpandedForPrivat = false;
        refreshPostfachRowVisibility();

        // ---- Kontakt ----
        row = 0;
        JPanel kontaktInner = new JPanel(new GridBagLayout());
        kontaktInner.setOpaque(false);
        GridBagConstraints gbcKontakt = new GridBagConstraints();
        gbcKontakt.insets = new Insets(6, 8, 6, 8);
        gbcKontakt.fill = GridBagConstraints.HORIZONTAL;
        
        // Hinweis für mindestens einen Kontakt
        gbcKontakt.gridx = 0;
        gbcKontakt.gridy = row++;
        gbcKontakt.gridwidth = 4;
        gbcKontakt.weightx = 1.0;
        JLabel kontaktHinweis = new JLabel("Bitte geben Sie mindestens eine Kontaktmöglichkeit an.");
        kontaktHinweis.setFont(Config.getAppTextFont());
        kontaktHinweis.setForeground(Config.getAppLabelDisabledColor());
        kontaktInner.add(kontaktHinweis, gbcKontakt);
        
        gbcKontakt.gridwidth = 1; // Reset für nächste Zeilen
        
        // Beschriftung links, dann Länderauswahl und Nummernfeld nebeneinander
        gbcKontakt.weightx = 0.0;
        gbcKontakt.gridy = row;
        kontaktInner.add(createNeuKundeFormLabel("Telefon", false), gbcKontakt);
        
        // Länderauswahl (ComboBox) links
        gbcKontakt.gridx = 1;
        gbcKontakt.gridwidth = 1;
        // The country code combo and the subscriber field together make up one phone number.
        // PhoneNumberFormatter ties the two so the field holds only the national part.
        cbTel1CountryCode = CommonUtils.createCountryCodeComboBox();
        cbTel1CountryCode.setPreferredSize(new Dimension(120, 35));
        cbTel1CountryCode.setFont(Config.getAppTextFont()); // WICHTIG: Setze Schriftart
        cbTel1CountryCode.setEnabled(true); // WICHTIG: Stelle sicher, dass die ComboBox aktiviert ist
        cbTel1CountryCode.setFocusable(true); // WICHTIG: Stelle sicher, dass die ComboBox fokussierbar ist
        // Changing the country code changes the combined number. The listener therefore re-arms
        // the duplicate warning, refreshes the preview and queues a contact duplicate check after
        // the current event has finished.
        cbTel1CountryCode.addActionListener(e -> {
            hasShownDuplicateWarning = false;
            updateVorschau();
            SwingUtilities.invokeLater(() -> checkContactDuplicates());
        });
        kontaktInner.add(cbTel1CountryCode, gbcKontakt);
        
        // Nummernfeld rechts von der Länderauswahl
        gbcKontakt.gridx = 2;
        gbcKontakt.gridwidth = 2; // Nimmt 2 Spalten ein
        gbcKontakt.weightx = 1.0;
        gbcKontakt.insets = new Insets(6, 12, 6, 8); // Mehr Abstand links
        tfTel1 = createStyledTextField("", 30);
        tfTel1.setName("tfTel1");
        tfTel1.setToolTipText("Telefonnummer ohne Vorwahl eingeben (z.B. 79 123 45 67)");
        // Nur nationale Teilnehmernummer (Vorwahl kommt aus dem Ländercode)
        PhoneNumberFormatter.setupNationalSubscriberField(tfTel1, cbTel1CountryCode);
        kontaktInner.add(tfTel1, gbcKontakt);
        row++;
        gbcKontakt.insets = new Insets(6, 8, 6, 8); // Zurücksetzen
        
        // Beschriftung links, dann Länderauswahl und Nummernfeld nebeneinander
        gbcKontakt.gridx = 0;
        gbcKontakt.gridy = row;
        gbcKontakt.gridwidth = 1;
        gbcKontakt.gridheight = 1;
        gbcKontakt.weightx = 0.0;
        gbcKontakt.weighty = 0.0;
        gbcKontakt.fill = GridBagConstraints.NONE;
        // The Mobil label gets its star only when SMS verification is both available and required,
        // the same pair of conditions handleSpeichern checks before asking for verification.
        boolean smsVerificationRequired = ExternalServicesConfig.isSMSVerificationAvailable() 
                && ExternalServicesConfig.isSMSVerificationRequired();
        kontaktInner.add(createNeuKundeFormLabel("Mobil", smsVerificationRequired), gbcKontakt);
        
        // Länderauswahl (ComboBox) links
        gbcKontakt.gridx = 1;
        gbcKontakt.gridy = row;
        gbcKontakt.gridwidth = 1;
        gbcKontakt.gridheight = 1;
        gbcKontakt.weightx = 0.0;
        gbcKontakt.weighty = 0.0;
        gbcKontakt.fill = GridBagConstraints.HORIZONTAL;
        gbcKontakt.anchor = GridBagConstraints.WEST;
        cbTel2CountryCode = CommonUtils.createCountryCodeComboBox();
        cbTel2CountryCode.setPreferredSize(new Dimension(120, 35));
        cbTel2CountryCode.setFont(Config.getAppTextFont()); // WICHTIG: Setze Schriftart
        cbTel2CountryCode.setEnabled(true); // WICHTIG: Stelle sicher, dass die ComboBox aktiviert ist
        cbTel2CountryCode.setFocusable(true); // WICHTIG: Stelle sicher, dass die ComboBox fokussierbar ist
        cbTel2CountryCode.addActionListener(e -> {
            hasShownDuplicateWarning = false;
            updateVorschau();
            SwingUtilities.invokeLater(() -> checkContactDuplicates());
        });
        cbTel2CountryCode.setOpaque(true); // Stelle sicher, dass die ComboBox opak ist
        kontaktInner.add(cbTel2CountryCode, gbcKontakt);
        
        // Nummernfeld rechts von der Länderauswahl
        gbcKontakt.gridx = 2;
        gbcKontakt.gridy = row;
        gbcKontakt.gridwidth = 2; // Nimmt 2 Spalten ein
        gbcKontakt.gridheight = 1;
        gbcKontakt.weightx = 1.0;
        gbcKontakt.weighty = 0.0;
        gbcKontakt.insets = new Insets(6, 12, 6, 8); // Mehr Abstand links
        gbcKontakt.fill = GridBagConstraints.HORIZONTAL;
        tfTel2 = createStyledTextField("", 30);
        tfTel2.setFocusable(true); // WICHTIG: Stelle sicher, dass das Textfeld fokussierbar ist
        tfTel2.setEnabled(true); // WICHTIG: Stelle sicher, dass das Textfeld aktiviert ist
        tfTel2.setToolTipText("Mobilnummer ohne Vorwahl eingeben (z.B. 79 123 45 67)");
        // Nur nationale Teilnehmernummer (Vorwahl kommt aus dem Ländercode)
        PhoneNumberFormatter.setupNationalSubscriberField(tfTel2, cbTel2CountryCode);
        kontaktInner.add(tfTel2, gbcKontakt);
        row++;
        gbcKontakt.insets = new Insets(6, 8, 6, 8); // Zurücksetzen

        // E-Mail-Adresse
        gbcKontakt.gridx = 0;
        gbcKontakt.gridy = row;
        gbcKontakt.gridwidth = 1;
        gbcKontakt.weightx = 0.0;
        // Mirrors the mobile case: the star appears only when e-mail verification is both enabled
        // and required, matching the check in handleSpeichern.
        boolean emailVerificationRequired = ExternalServicesConfig.isEmailVerificationEnabled() 
                && ExternalServicesConfig.isEmailVerificationRequired();
        kontaktInner.add(createNeuKundeFormLabel("E-Mail", emailVerificationRequired), gbcKontakt);
        gbcKontakt.gridx = 1;
        gbcKontakt.gridwidth = 3; // Nimmt 3 Spalten ein
        gbcKontakt.weightx = 1.0;
        tfEmail = createStyledTextField("", 25); // Breiter für E-Mail-Adressen
        tfEmail.setName("tfEmail");
        kontaktInner.add(tfEmail, gbcKontakt);
        JPanel kontaktPanel = wrapNeuKundeSection("Kontakt", false, kontaktInner);

        // ---- Adress-Vorschau rechts ----
        // Breite: {@link #NEU_KUNDE_ADRESS_VORSCHAU_WIDTH_PX} (fliesst auch in die Höhenmessung ein)
        JPanel vorschauShell = UIUtils.createRoundedOutlineCard(Config.getAppContentBgColor(), 6);
        vorschauShell.setLayout(new BorderLayout());
        vorschauShell.setPreferredSize(new Dimension(NEU_KUNDE_ADRESS_VORSCHAU_WIDTH_PX, 0));
        JPanel vorschauTitleBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        vorschauTitleBar.setOpaque(true);
        vorschauTitleBar.setBackground(Config.getAppInputDisabledBgColor());
        vorschauTitleBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Config.getAppBorderColor()),
                BorderFactory.createEmptyBorder(9, 14, 9, 14)));
        JLabel vorschauTitle = new JLabel("ADRESS-VORSCHAU");
        vorschauTitle.setFont(Config.getAppFontH5());
        vorschauTitle.setForeground(Config.getAppLabelDisabledColor());
        vorschauTitleBar.add(vorschauTitle);
        vorschauShell.add(vorschauTitleBar, BorderLayout.NORTH);

        // Read-only, word-wrapping text area. Its text is fully rebuilt by updateVorschau on every
        // relevant change.
        taVorschau = new JTextArea();
        taVorschau.setFont(Config.getAppTextFont());
        taVorschau.setBackground(Config.getAppContentBgColor());
        taVorschau.setForeground(Config.getAppTextColor());
        taVorschau.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        taVorschau.setEditable(false);
        taVorschau.setLineWrap(true);
        taVorschau.setWrapStyleWord(true);
        taVorschau.setOpaque(false);

        JScrollPane vorschauScrollPane = new JScrollPane(taVorschau);
        vorschauScrollPane.setBorder(null);
        vorschauScrollPane.setOpaque(false);
        vorschauScrollPane.getViewport().setOpaque(false);

        JPanel vorschauBody = new JPanel(new BorderLayout());
        vorschauBody.setOpaque(false);
        vorschauBody.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        vorschauBody.add(vorschauScrollPane, BorderLayout.CENTER);
        vorschauShell.add(vorschauBody, BorderLayout.CENTER);
        
        // Anrede / Rubriken je nach Kundenart
        applyInitialKundenTypUiState();

        // The cards are temporarily parented in a throwaway container for measuring. Adding them
        // to the wizard pages or formContent below moves them, since a Swing component can have
        // only one parent. Before this, applyInitialKundenTypUiState has already set the post box
        // and salutation row visibility, so the measured height reflects those rows.
        int preferredSinglePageH = measureNeuKundeSinglePagePreferredHeight(
                wellBg, kundenTypPanel, kundenDatenPanel, kontaktPanel, vorschauShell);
        int availableViewportH = estimateNeuKundeViewportHeight();
        // For example, a preferred height of 1100 in a viewport of 680 gives the wizard, and 680 <
        // 960 makes it three-step. With a viewport of 1000 the wizard has two steps; with 1200 no
        // wizard is used at all.
        isWizardMode = preferredSinglePageH > availableViewportH;
        useThreeStepWizard = isWizardMode && availableViewportH < WIZARD_THREE_STEP_MAX_HEIGHT;
        wizardStepLabels = !isWizardMode ? null
                : (useThreeStepWizard ? new String[] { "Kundenart", "Kunden-Daten", "Kontakt" }
                        : new String[] { "Kunden-Daten", "Kontakt" });

        if (isWizardMode) {
            JPanel wizardContainer = new JPanel(new BorderLayout(0, 10));
            wizardContainer.setBackground(wellBg);

            // Built after wizardStepLabels is set, because the indicator creates one circle and
            // label per entry.
            stepIndicatorContainer = createWizardStepIndicator();
            wizardContainer.add(stepIndicatorContainer, BorderLayout.NORTH);

            wizardCardLayout = new CardLayout();
            wizardCardPanel = new JPanel(wizardCardLayout);
            wizardCardPanel.setBackground(wellBg);

            // One card per page, each in its own scroll pane. That is why the constructor does not
            // wrap the form in a scroll pane in wizard mode.
            if (useThreeStepWizard) {
                JPanel p0 = new JPanel();
                p0.setLayout(new javax.swing.BoxLayout(p0, BoxLayout.Y_AXIS));
                p0.setBackground(wellBg);
                p0.add(kundenTypPanel);
                JScrollPane ss0 = new JScrollPane(p0);
                ss0.setBorder(null);
                ss0.getVerticalScrollBar().setUnitIncrement(16);
                wizardCardPanel.add(ss0, "page0");

                JPanel p1 = new JPanel();
                p1.setLayout(new javax.swing.BoxLayout(p1, BoxLayout.Y_AXIS));
                p1.setBackground(wellBg);
                p1.add(kundenDatenPanel);
                JScrollPane ss1 = new JScrollPane(p1);
                ss1.setBorder(null);
                ss1.getVerticalScrollBar().setUnitIncrement(16);
                wizardCardPanel.add(ss1, "page1");

                JPanel p2 = new JPanel();
                p2.setLayout(new javax.swing.BoxLayout(p2, BoxLayout.Y_AXIS));
                p2.setBackground(wellBg);
                p2.add(kontaktPanel);
                JScrollPane ss2 = new JScrollPane(p2);
                ss2.setBorder(null);
                ss2.getVerticalScrollBar().setUnitIncrement(16);
                wizardCardPanel.add(ss2, "page2");
            } else {
                // Two-step layout: page0 combines customer kind and master data, and page1 holds
                // the contact card.
                JPanel p1 = new JPanel();
                p1.setLayout(new javax.swing.BoxLayout(p1, BoxLayout.Y_AXIS));
                p1.setBackground(wellBg);
                p1.add(kundenTypPanel);
                p1.add(Box.createRigidArea(new Dimension(0, 12)));
                p1.add(kundenDatenPanel);
                JScrollPane ss1 = new JScrollPane(p1);
                ss1.setBorder(null);
                ss1.getVerticalScrollBar().setUnitIncrement(16);
                wizardCardPanel.add(ss1, "page0");

                JPanel p2 = new JPanel();
                p2.setLayout(new javax.swing.BoxLayout(p2, BoxLayout.Y_AXIS));
                p2.setBackground(wellBg);
                p2.add(kontaktPanel);
                JScrollPane ss2 = new JScrollPane(p2);
                ss2.setBorder(null);
                ss2.getVerticalScrollBar().setUnitIncrement(16);
                wizardCardPanel.add(ss2, "page1");
            }
            wizardContainer.add(wizardCardPanel, BorderLayout.CENTER);

            // In two-step mode showWizardPage is not called during construction, so the initial
            // state comes from the button defaults: Zurück hidden and Weiter visible, matching
            // page 0.
            JPanel wizardNav = createWizardNavigationPanel();
            wizardContainer.add(wizardNav, BorderLayout.SOUTH);

            mainContainer.add(wizardContainer, BorderLayout.CENTER);
            // The three-step wizard opens on the master data page rather than the kind page, since
            // the kind is usually preselected. The flag stops that first page change from starting
            // a guided tour during construction.
            if (useThreeStepWizard) {
                suppressGuidedTourOnNextWizardPageShow = true;
                showWizardPage(1);
            }
        } else {
            // Alle Sektionen untereinander auf einer Seite
            formContent.add(kundenTypPanel);
            formContent.add(Box.createRigidArea(new Dimension(0, 12)));
            formContent.add(kundenDatenPanel);
            formContent.add(Box.createRigidArea(new Dimension(0, 12)));
            formContent.add(kontaktPanel);
            mainContainer.add(formContent, BorderLayout.CENTER);
        }
        // The preview stays on the right in both modes; in wizard mode it sits beside the changing
        // pages.
        mainContainer.add(vorschauShell, BorderLayout.EAST);
        panel.add(mainContainer, BorderLayout.CENTER);
        
        // ---- Event-Listener für Live-Vorschau ----
        addVorschauListeners();
        
        // Labels nach Aufbau des gesamten Panels anwenden (z. B. „Anrede Ansprechpartner“ bei Organisation)
        SwingUtilities.invokeLater(() -> applyInitialKundenTypUiState());
        
        return panel;
    }
    
    /** Live-Vorschau-Listener an Komponenten. */
    private void addVorschauListeners() {
        // Live-Vorschau: Listener an alle Eingabefelder
        javax.swing.event.DocumentListener docListener = new javax.swing.event.DocumentListener() {
            // One listener shared by all plain text fields: any insert, removal or attribute
            // change rebuilds the preview.
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { updateVorschau(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { updateVorschau(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { updateVorschau(); }
        };
        
        tfTitel.getDocument().addDocumentListener(docListener);
        tfOrganisationsname.getDocument().addDocumentListener(docListener);
        tfOrganisationszusatz.getDocument().addDocumentListener(docListener);
        tfName.getDocument().addDocumentListener(docListener);
        tfVorname.getDocument().addDocumentListener(docListener);
        tfStrasse.getDocument().addDocumentListener(docListener);
        tfStrassennummer.getDocument().addDocumentListener(docListener);
        tfAdresszusatz.getDocument().addDocumentListener(docListener);
        // Post box edits first switch the Adresszusatz/Bemerkung label and then rebuild the
        // preview, so the required star appears as soon as either post box field gets text.
        javax.swing.event.DocumentListener postfachLabelDoc = new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) {
                refreshAdresszusatzOderBemerkungLabel();
                updateVorschau();
            }

            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) {
                refreshAdresszusatzOderBemerkungLabel();
                updateVorschau();
            }

            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) {
                refreshAdresszusatzOderBemerkungLabel();
                updateVorschau();
            }
        };
        tfPostfach.getDocument().addDocumentListener(postfachLabelDoc);
        tfPostfachnummer.getDocument().addDocumentListener(postfachLabelDoc);
        
        // PLZ und Ort: Listener für Adress-Duplikatsprüfung
        tfPLZ.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            // Each inserted character starts its own one-shot 1.5-second timer, so fast typing
            // queues several address checks. The lastCheckedPLZ/lastCheckedOrt state in
            // checkAdresseDuplikat keeps the warning from repeating for an unchanged pair.
            // Removals only refresh the preview.
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) {
                updateVorschau();
                // Adress-Duplikatsprüfung nach kurzem Delay (wenn beide Felder ausgefüllt sind)
                javax.swing.Timer timer = new javax.swing.Timer(1500, e2 -> checkAdresseDuplikat());
                timer.setRepeats(false);
                timer.start();
            }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { updateVorschau(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { updateVorschau(); }
        });
        // Picking or committing a place triggers the address check after 1 second;
        // checkAdresseDuplikat itself waits until both PLZ and Ort are filled.
        cbOrt.addActionListener(e -> {
            updateVorschau();
            // Adress-Duplikatsprüfung nach kurzem Delay (wenn beide Felder ausgefüllt sind)
            javax.swing.Timer timer = new javax.swing.Timer(1000, e2 -> checkAdresseDuplikat());
            timer.setRepeats(false);
            timer.start();
        });
        
        // Telefonnummer-Duplikatsprüfung: 2 Sekunden nach der Eingabe
        tfTel1.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) {
                // Any edit to the number re-arms the contact warning, so a changed number that is
                // also a duplicate warns again.
                hasShownDuplicateWarning = false; // Reset bei Eingabe
                updateVorschau();
                // Prüfung nach Verzögerung
                if (!tfTel1.getText().trim().isEmpty()) {
                    // Scheduled only when the field still has text after the insert; each
                    // keystroke adds its own 2-second one-shot timer.
                    javax.swing.Timer timer = new javax.swing.Timer(2000, e2 -> checkContactDuplicates());
                    timer.setRepeats(false);
                    timer.start();
                }
            }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { updateVorschau(); hasShownDuplicateWarning = false; }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { updateVorschau(); }
        });
        tfTel2.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            // Unlike Telefon, the mobile field schedules its 1-second check on every insert;
            // checkContactDuplicates skips empty values itself.
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { 
                hasShownDuplicateWarning = false; // Reset bei Eingabe
                updateVorschau();
                // Prüfung nach Verzögerung (1 Sekunde)
                javax.swing.Timer timer = new javax.swing.Timer(1000, e2 -> checkContactDuplicates());
                timer.setRepeats(false);
                timer.start();
            }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { updateVorschau(); hasShownDuplicateWarning = false; }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { updateVorschau(); }
        });
        tfEmail.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            // E-mail edits schedule a check but do not clear hasShownDuplicateWarning, so after
            // any contact warning has been shown no e-mail warning appears until a phone field or
            // country code changes.
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { 
                updateVorschau();
                // Prüfung nach Verzögerung (1 Sekunde)
                javax.swing.Timer timer = new javax.swing.Timer(1000, e2 -> checkContactDuplicates());
                timer.setRepeats(false);
                timer.start();
            }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { updateVorschau(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { updateVorschau(); }
        });
        cbAnrede.addActionListener(e -> updateVorschau());
        // The salutation combos fire ActionEvents only when a value is committed; typed text is
        // covered by the editor document listeners below.
        if (cbAnredeOrganisation != null) {
            cbAnredeOrganisation.addActionListener(e -> updateVorschau());
        }
        // Listening on the editor's own document makes the preview follow each keystroke in the
        // editable salutation combos before the value is committed.
        Component anredeEditor = cbAnrede.getEditor() != null ? cbAnrede.getEditor().getEditorComponent() : null;
        if (anredeEditor instanceof JTextField) {
            ((JTextField) anredeEditor).getDocument().addDocumentListener(docListener);
        }
        if (cbAnredeOrganisation != null && cbAnredeOrganisation.getEditor() != null) {
            Component anredeOrgEditor = cbAnredeOrganisation.getEditor().getEditorComponent();
            if (anredeOrgEditor instanceof JTextField) {
                ((JTextField) anredeOrgEditor).getDocument().addDocumentListener(docListener);
            }
        }
        // Land-Vorschau aktualisieren
        cbLand.addActionListener(e -> updateVorschau());
        
        // Initial Vorschau anzeigen
        updateVorschau();
    }

    /**
     * Rahmen-Card mit gefüllter Titelzeile und Inhaltsbereich mit Padding.
     */
    private JPanel wrapNeuKundeSection(String title, boolean requiredInTitle, JPanel inner) {
        // Card shell shared by the three form sections: a title bar with a bottom divider and 9/14
        // padding, and a body with 14 pixels of padding around the inner grid.
        JPanel shell = UIUtils.createRoundedOutlineCard(Config.getAppContentBgColor(), 6);
        shell.setLayout(new BorderLayout());
        JPanel titleBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titleBar.setOpaque(true);
        titleBar.setBackground(Config.getAppInputDisabledBgColor());
        titleBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Config.getAppBorderColor()),
                BorderFactory.createEmptyBorder(9, 14, 9, 14)));
        JLabel titleLbl = new JLabel(title);
        titleLbl.setFont(Config.getAppFontH5());
        titleLbl.setForeground(Config.getAppTextColor());
        titleBar.add(titleLbl);
        if (requiredInTitle) {
            JLabel star = new JLabel(" *");
            star.setFont(Config.getAppFontH5());
            // This colour is the same as the #E24B4A used for required-field stars in the form
            // labels (E2, 4B, 4A as hex), so title and field stars match.
            star.setForeground(new Color(226, 75, 74));
            titleBar.add(star);
        }
        JPanel body = new JPanel(new BorderLayout());
        body.setOpaque(false);
        body.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        body.add(inner, BorderLayout.CENTER);
        shell.add(titleBar, BorderLayout.NORTH);
        shell.add(body, BorderLayout.CENTER);

        return shell;
    }

    private void applyNeuKundeFormLabelContent(JLabel lbl, String text, boolean required) {
        // The muted colour is embedded as a CSS rgb() value; for example, components 120, 120 and
        // 120 give "rgb(120,120,120)". The label text is HTML, so setForeground would not colour
        // it.
        Color muted = Config.getAppLabelDisabledColor();
        String rgb = muted.getRed() + "," + muted.getGreen() + "," + muted.getBlue();
        // The text goes into an HTML label, so "&" and "<" are escaped. "&" must come first,
        // otherwise the "&lt;" produced for "<" would be turned into "&amp;lt;".
        String esc = text.replace("&", "&amp;").replace("<", "&lt;");
        // Required fields get a red star after the text, outside the muted span, so the star keeps
        // its own colour.
        if (required) {
            lbl.setText("<html><span style=\"color:rgb(" + rgb + ")\">" + esc + "</span> <font color='#E24B4A'>*</font></html>");
        } else {
            lbl.setText("<html><span style=\"color:rgb(" + rgb + ")\">" + esc + "</span></html>");
        }
        lbl.setFont(Config.getAppTextFont());
    }

    /** Formular-Label in gedämpfter Farbe, optional mit Pflichtstern. */
    private JLabel createNeuKundeFormLabel(String text, boolean required) {
        JLabel lbl = new JLabel();
        applyNeuKundeFormLabelContent(lbl, text, required);
        return lbl;
    }

    /** Button als Textlink ohne Rahmen und Hintergrund. */
    private void styleNeuKundeLinkButton(JButton b) {
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setFont(Config.getAppTextFont());
        b.setForeground(Config.getAppButtonThemeColor());
        b.setHorizontalAlignment(SwingConstants.LEFT);
        b.setMargin(new Insets(0, 0, 0, 0));
    }

    /**
     * Schaltet Postfach-Zeile vs. Klapplink je nach Kundenart.
     */
    private void refreshPostfachRowVisibility() {
        // Returns when the post box row or the toggle link has not been built yet.
        if (lblPostfach == null || btnPostfachToggle == null) {
            return;
        }
        // Organisations always see the post box row and no link. Privatkunden see the link, and
        // the row only while postfachToggleExpandedForPrivat is true; the link text then reads
        // "Postfach ausblenden".
        if (rbFirmenkunde != null && rbFirmenkunde.isSelected()) {
            lblPostfach.setVisible(true);
            tfPostfach.setVisible(true);
            lblPostfachnummer.setVisible(true);
            tfPostfachnummer.setVisible(true);
            btnPostfachToggle.setVisible(false);
        } else {
            final boolean show = postfachToggleExpandedForPrivat;
            lblPostfach.setVisible(show);
            tfPostfach.setVisible(show);
            lblPostfachnummer.setVisible(show);
            tfPostfachnummer.setVisible(show);
            btnPostfachToggle.setVisible(true);
            btnPostfachToggle.setText(show ? "Postfach ausblenden" : "Möchten Sie ein Postfach angeben?");
        }
        // Hiding the row does not clear its text. A filled but collapsed post box still turns
        // Adresszusatz into a mandatory Bemerkung, and handleSpeichern still reads and saves both
        // fields.
        refreshAdresszusatzOderBemerkungLabel();
    }

    /**
     * true, wenn Postfach oder Postfachnummer ausgefüllt ist.
     */
    private boolean isPostfachFelderAusgefuellt() {
        if (tfPostfach == null || tfPostfachnummer == null) {
            return false;
        }
        // Whitespace-only text counts as empty, and either field is enough. For example, only
        // Postfachnummer "123" returns true.
        return !tfPostfach.getText().trim().isEmpty()
                || !tfPostfachnummer.getText().trim().isEmpty();
    }

    private void refreshAdresszusatzOderBemerkungLabel() {
        if (lblAdresszusatz == null) {
            return;
        }
        // Relabels the existing field instead of adding a new one; the same text box serves as
        // supplement or remark.
        if (isPostfachFelderAusgefuellt()) {
            applyNeuKundeFormLabelContent(lblAdresszusatz, "Bemerkung", true);
            if (tfAdresszusatz != null) {
                tfAdresszusatz.setToolTipText(
                        "Kurzer Pflicht-Hinweis zur Lieferung (z. B. Annahmestelle, Lieferzeit), "
                        + "wenn eine Postfach-Adresse angegeben ist.");
            }
        } else {
            applyNeuKundeFormLabelContent(lblAdresszusatz, "Adresszusatz", false);
            if (tfAdresszusatz != null) {
                tfAdresszusatz.setToolTipText("z. B. c/o, Etage");
            }
        }
    }

    /**
     * Gesamthöhe der bevorzugten Einzelseite (Formular + Vorschau) für Wizard-Entscheid,
     * inkl. Insets.
     */
    private int measureNeuKundeSinglePagePreferredHeight(Color wellBg, JPanel kundenTypPanel,
                                                         JPanel kundenDatenPanel, JPanel kontaktPanel, JPanel vorschauEast) {
        JPanel formCol = new JPanel();
        formCol.setLayout(new javax.swing.BoxLayout(formCol, BoxLayout.Y_AXIS));
        formCol.setBackground(wellBg);
        formCol.add(kundenTypPanel);
        formCol.add(Box.createRigidArea(new Dimension(0, 12)));
        formCol.add(kundenDatenPanel);
        formCol.add(Box.createRigidArea(new Dimension(0, 12)));
        formCol.add(kontaktPanel);

        JPanel inner = new JPanel(new BorderLayout(16, 0));
        inner.setBackground(wellBg);
        inner.add(formCol, BorderLayout.CENTER);
        inner.add(vorschauEast, BorderLayout.EAST);

        JPanel outer = new JPanel(new BorderLayout());
        outer.setBackground(wellBg);
        outer.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        outer.add(inner, BorderLayout.CENTER);

        // The outer panel is sized to the measure width and an arbitrary 10000-pixel height, laid
        // out, and its preferred height is read. Math.max ensures the result is at least 1.
        int w = computeNeuKundeMeasureWidth();
        outer.setSize(w, 10000);
        outer.validate();
        int h = outer.getPreferredSize().height;
        return Math.max(1, h);
    }

    private int computeNeuKundeMeasureWidth() {
        // With a frame wider than 200 pixels, 64 pixels are subtracted and the result is at least
        // 720; for example, 1280 gives 1216, and 700 gives 720. Otherwise the screen width minus
        // 80 is clamped between 800 and 1200, so 1920 gives 1200 and 1024 gives 944.
        if (mainFrameClient != null && mainFrameClient.getWidth() > 200) {
            return Math.max(720, mainFrameClient.getWidth() - 64);
        }
        int sw = Toolkit.getDefaultToolkit().getScreenSize().width;
        return Math.min(1200, Math.max(800, sw - 80));
    }

    /** Geschätzte Höhe, die für den Formularinhalt zur Verfügung steht. */
    private int estimateNeuKundeViewportHeight() {
        // Uses the frame only when it is showing and taller than 150 pixels. For example, a height
        // of 900 gives 900 − 220 = 680, while 500 gives 280, which is raised to the floor of 380.
        if (mainFrameClient != null && mainFrameClient.isShowing() && mainFrameClient.getHeight() > 150) {
            return Math.max(380, mainFrameClient.getHeight() - NEU_KUNDE_VIEWPORT_CHROME_PX);
        }
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle usable = ge.getMaximumWindowBounds();
        // Fallback: 78% of the usable screen height minus the same 220-pixel allowance, at least
        // 450. For example, 1040 gives (int) 811.2 = 811, and 811 − 220 = 591.
        int approx = (int) (usable.height * 0.78);
        return Math.max(450, approx - NEU_KUNDE_VIEWPORT_CHROME_PX);
    }

    /**
     * Erstellt ein gestyltes Textfeld.
     */
    private JTextField createStyledTextField(String text, int columns) {
        JTextField textField = new JTextField(text, columns);
        textField.setFont(Config.getAppTextFont());
        textField.setBackground(Color.WHITE);
        textField.setForeground(Config.getAppTextColor());
        textField.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
            BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));
        // The preferred width is derived from the column count: 15 columns give 170 pixels, 25
        // give 270 and 30 give 320, always 35 pixels high.
        textField.setPreferredSize(new Dimension(columns * 10 + 20, 35));
        return textField;
    }
    
    /**
     * Erstellt den Schrittanzeige (zwei oder drei Punkte) mit Kreisen und Verbindungslinien.
     */
    private JPanel createWizardStepIndicator() {
        Color well = Config.getAppConfigContentBgColor();
        JPanel outer = new JPanel(new BorderLayout());
        outer.setBackground(well);
        outer.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panel.setBackground(well);
        // Only null outside wizard mode; it is replaced by an empty array so the loop below adds
        // nothing.
        if (wizardStepLabels == null) {
            wizardStepLabels = new String[0];
        }

        for (int i = 0; i < wizardStepLabels.length; i++) {
            final int step = i;

            JPanel stepItem = new JPanel();
            stepItem.setLayout(new BoxLayout(stepItem, BoxLayout.Y_AXIS));
            stepItem.setBackground(well);
            stepItem.setName("wizardStep_" + i);

            // The number label paints its own circle, so it overrides paintComponent without
            // calling super. The colour is chosen at paint time by comparing its step with
            // currentWizardStep: done, current or pending.
            JLabel stepCircle = new JLabel(String.valueOf(i + 1)) {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2d = (Graphics2D) g.create();
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    Color circleColor;
                    if (step < currentWizardStep) {
                        circleColor = Config.getAppProgressActiveColor();
                    } else if (step == currentWizardStep) {
                        circleColor = Config.getAppProgressCurrentColor();
                    } else {
                        circleColor = Config.getAppProgressInactiveColor();
                    }
                    int w = getWidth();
                    int h = getHeight();
                    // The circle uses the smaller side and is centred; with the fixed 32×32 size d
                    // = 32 and both offsets are 0.
                    int d = Math.min(w, h);
                    int ox = (w - d) / 2;
                    int oy = (h - d) / 2;
                    g2d.setColor(circleColor);
                    g2d.fillOval(ox, oy, d, d);
                    g2d.setColor(Color.WHITE);
                    Font numFont = Config.getAppTextFont().deriveFont(Font.BOLD);
                    g2d.setFont(numFont);
                    FontMetrics fm = g2d.getFontMetrics();
                    String text = String.valueOf(step + 1);
                    int cx = w / 2;
                    int cy = h / 2;
                    int textX = cx - fm.stringWidth(text) / 2;
                    // Centres the digit vertically by placing the baseline half of (ascent −
                    // descent) below the middle.
                    int textY = cy + (fm.getAscent() - fm.getDescent()) / 2;
                    g2d.drawString(text, textX, textY);
                    g2d.dispose();
                }
            };
            final Dimension dot =
                    new Dimension(WIZARD_PROGRESS_DOT, WIZARD_PROGRESS_DOT);
            stepCircle.setPreferredSize(dot);
            stepCircle.setMinimumSize(dot);
            stepCircle.setMaximumSize(dot);
            stepCircle.setAlignmentX(0.5f);
            stepCircle.setName("wizardStepCircle_" + i);
            stepItem.add(stepCircle);

            stepItem.add(Box.createRigidArea(new Dimension(0, 4)));

            JLabel stepLabel = new JLabel(wizardStepLabels[i]);
            stepLabel.setName("wizardStepLabel_" + i);
            stepLabel.setFont(Config.getAppTextFont());
            stepLabel.setForeground(wizardStepLabelColor(i));
            stepLabel.setAlignmentX(0.5f);
            stepItem.add(stepLabel);

            panel.add(stepItem);

            // A connector goes between items, not after the last one: three steps give three items
            // and two lines.
            if (i < wizardStepLabels.length - 1) {
                final int lineStep = i;
                JPanel line = new JPanel() {
                    @Override
                    protected void paintComponent(Graphics g) {
                        super.paintComponent(g);
                        Graphics2D g2d = (Graphics2D) g.create();
                        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        Color lineColor = (lineStep < currentWizardStep)
                                ? Config.getAppProgressActiveColor()
                                : Config.getAppProgressInactiveColor();
                        g2d.setColor(lineColor);
                        g2d.setStroke(new BasicStroke(WIZARD_PROGRESS_LINE,
                                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                        int midY = getHeight() / 2;
                        g2d.drawLine(0, midY, getWidth(), midY);
                        g2d.dispose();
                    }
                };
                line.setPreferredSize(new Dimension(WIZARD_PROGRESS_GAP, 32));
                line.setOpaque(false);

                panel.add(line);
            }
        }

        outer.add(panel, BorderLayout.CENTER);
        return outer;
    }

    /**
     * Liefert die passende Textfarbe für ein Indicator-Label je nach Zustand.
     */
    private Color wizardStepLabelColor(int step) {
        // Label colours follow the same three states as the circles. Only the current state takes
        // its colour from Config; completed and pending use fixed colours.
        if (step < currentWizardStep) {
            return new Color(46, 125, 50); // bereits abgeschlossen
        } else if (step == currentWizardStep) {
            return Config.getAppProgressCurrentColor();
        } else {
            return new Color(150, 150, 150); // noch nicht erreicht
        }
    }

    /**
     * Erstellt Wizard-Navigationsbuttons (Zurück, Weiter) unten.
     */
    private JPanel createWizardNavigationPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 24, 8));
        panel.setBackground(Config.getAppConfigContentBgColor());
        panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(220, 220, 220)));

        Dimension wizardBackSize = new Dimension(108, 38);
        btnZurueck = ClientThemedButton.outlineNeutral(
                "Zurück",
                wizardBackSize,
                Config.getAppTextFont());
        btnZurueck.setName("btnWizardZurueck");
        // Going back needs no validation. On page 0 the button is hidden, and showWizardPage would
        // ignore -1 anyway.
        btnZurueck.addActionListener(e -> showWizardPage(currentWizardStep - 1));
        btnZurueck.setVisible(false); // Standard versteckt
        panel.add(btnZurueck);

        btnWeiter = UIUtils.createClientFooterPrimaryButton("Weiter");
        btnWeiter.setName("btnWizardWeiter");
        // Goes through advanceWizardPage, so the current step is validated before the page
        // changes.
        btnWeiter.addActionListener(e -> {
            advanceWizardPage(currentWizardStep + 1);
        });
        panel.add(btnWeiter);

        return panel;
    }
    
    /**
     * Obere Workflow-Leiste: im Wizard „Weiter“ bzw. am Ende „Kunde speichern“.
     */
    private void syncWizardWorkflowBarAction(MainFrameClient frame) {
        if (frame == null) {
            return;
        }
        // For example, in three-step mode on step 1 the bar shows "Weiter →" and advances; on step
        // 2, or on the single-page form, it shows "Kunde speichern →" and calls handleSpeichern.
        if (isWizardMode && !isLastWizardStep(currentWizardStep)) {
            frame.setWorkflowBarNextAction("Weiter →",
                    () -> advanceWizardPage(currentWizardStep + 1),
                    true, this, false);
        } else {
            frame.setWorkflowBarNextAction("Kunde speichern →", this::handleSpeichern, true, this, false);
        }
    }

    private boolean isLastWizardStep(int step) {
        // Outside wizard mode every step counts as the last, which is how the single-page form
        // reaches saving directly.
        if (!isWizardMode || wizardStepLabels == null) {
            return true;
        }
        return step >= wizardStepLabels.length - 1;
    }

    private boolean isStammdatenWizardStep(int step) {
        if (!isWizardMode) {
            return false;
        }
        // 3 Schritte: Typ(0), Stammdaten(1), Kontakt(2). 2 Schritte: Stammdaten(0), Kontakt(1).
        return useThreeStepWizard ? step == 1 : step == 0;
    }

    /**
     * Beim Weiterklick den aktuellen Schritt validieren, sonst bleibt der Schritt.
     */
    private void advanceWizardPage(int targetPage) {
        // Only moves forward are validated; going back never is. A failed validation has already
        // shown its own error dialog, so the step just stays.
        if (targetPage > currentWizardStep && !validateWizardStepBeforeAdvance(currentWizardStep)) {
            return;
        }
        showWizardPage(targetPage);
    }

    private boolean validateWizardStepBeforeAdvance(int fromStep) {
        if (!isWizardMode) {
            return true;
        }
        // The kind page only needs a selected radio button. The master data step runs the full
        // master data check, and the contact page passes here because contact data is validated on
        // save.
        if (useThreeStepWizard && fromStep == 0) {
            if (!rbFirmenkunde.isSelected() && !rbPrivatkunde.isSelected()) {
                showError("Bitte wählen Sie eine Kundenart aus.");
                return false;
            }
            return true;
        }
        if (isStammdatenWizardStep(fromStep)) {
            return validateStammdatenEingabe();
        }
        return true;
    }
    
    /**
     * Wechselt zu einer bestimmten Wizard-Seite und aktualisiert die Navigation.
     */
    private void showWizardPage(int page) {
        // Out-of-range pages are ignored. For example, page 2 in the two-step wizard, or -1 from
        // the back button, changes nothing.
        int pageCount = wizardStepLabels != null ? wizardStepLabels.length : 0;
        if (page < 0 || page >= pageCount) return;
        
        currentWizardStep = page;
        wizardCardLayout.show(wizardCardPanel, "page" + page);
        
        // Navigation aktualisieren
        btnZurueck.setVisible(page > 0);
        // Weiter disappears on the last page. Saving there happens through the workflow bar, which
        // the sync at the end switches to "Kunde speichern →".
        btnWeiter.setVisible(page < pageCount - 1);
        
        updateStepIndicator();

        // Guided Tour passend zur Seite
        final boolean skipTour = suppressGuidedTourOnNextWizardPageShow;
        // The suppression flag is consumed by exactly one page change, whether or not a tour would
        // have started.
        suppressGuidedTourOnNextWizardPageShow = false;
        // Dereferences mainFrameClient without a null check, so the wizard needs a non-null frame
        // reference.
        GuidedTourManager gtm = mainFrameClient.getGuidedTourManager();
        if (!skipTour && gtm != null && gtm.isActive()) {
            final String tourName;
            if (useThreeStepWizard) {
                tourName = switch (page) {
                    case 0 -> "kundenNeuWizardTyp";
                    case 1 -> "kundenNeuWizardStammdaten";
                    default -> "kundenNeuKontakt";
                };
            } else {
                tourName = (page == 0) ? "kundenNeu" : "kundenNeuKontakt";
            }
            // Deferred so the tour starts after the new page has been shown and laid out.
            SwingUtilities.invokeLater(() -> gtm.startTourForPanel(tourName, this));
        }
        syncWizardWorkflowBarAction(mainFrameClient);
    }
    
    /**
     * Aktualisiert die visuelle Schrittanzeige: Kreisfarben und Label-Farben.
     */
    private void updateStepIndicator() {
        if (stepIndicatorContainer == null) return;
        List<Component> comps = getAllComponents(stepIndicatorContainer);
        for (Component comp : comps) {
            // Only step labels are recoloured here. The circles and lines read currentWizardStep
            // while painting, so the repaint below updates them.
            if (!(comp instanceof JLabel jl)) continue;
            String name = jl.getName();
            if (name != null && name.startsWith("wizardStepLabel_")) {
                // The step index is parsed back from the label's name suffix; for example,
                // "wizardStepLabel_2" gives 2.
                int stepIdx = Integer.parseInt(name.substring("wizardStepLabel_".length()));
                jl.setForeground(wizardStepLabelColor(stepIdx));
            }
        }
        stepIndicatorContainer.repaint();
    }
    
    /**
     * Hilfsmethode: Sammelt rekursiv alle Komponenten aus einem Container.
     */
    private List<Component> getAllComponents(Container container) {
        // Depth-first, parent before children, including nested containers.
        List<Component> result = new ArrayList<>();
        for (Component comp : container.getComponents()) {
            result.add(comp);
            if (comp instanceof Container) {
                result.addAll(getAllComponents((Container) comp));
            }
        }
        return result;
    }
    
    /**
     * Behandelt den Klick auf Zurück mit Bestätigungsdialog.
     */
    private void handleZurueckMitBestaetigung() {
        // Navigation happens only after confirmation. The target is either the customer search or
        // the welcome screen, chosen by the flag set at construction.
        boolean confirmed = CustomDialog.showConfirm(
            this,
            "Zur\u00fcck best\u00e4tigen",
            "M\u00f6chten Sie wirklich zur\u00fcckgehen?\nAlle eingegebenen Daten gehen verloren."
        );
        
        if (confirmed) {
            // Prüfe ob zur Kundensuche zurückgekehrt werden soll
            if (returnToKundenSuchen) {
                zurKundensucheWechseln();
            } else {
                // Standard: Zurück zur Begrüßung
                mainFrameClient.zeigeBegruessung();
            }
        }
    }
    
	    /**
	     * Ermittelt den für die Kundensuche relevanten Kundentyp basierend auf der aktuellen Auswahl.
	     * @return "Privatkunden" oder "Organisationskunden" (Fallback: "Organisationskunden")
	     */
	    private String getKundenTypFuerSuche() {
	        // Reports the currently selected kind, so the search opens on the same customer group
	        // the user was creating.
	        if (rbPrivatkunde != null && rbPrivatkunde.isSelected()) {
	            return "Privatkunden";
	        }
	        return "Organisationskunden";
	    }
	    
	    /**
	     * Kehrt zur Kundensuche zurück.
	     */
	    private void zurKundensucheWechseln() {
	        if (mainFrameClient != null) {
	            // Opens the search with no search term, only the customer kind.
	            mainFrameClient.zeigePanelKundenSuchen(null, getKundenTypFuerSuche());
	        }
	    }
	    
	    /**
	     * Kehrt zur Kundensuche zurück und startet direkt die Suche
	     * mit der übergebenen Telefonnummer oder E-Mail-Adresse.
	     * 
	     * @param telefonOderEmail Die Telefonnummer oder E-Mail-Adresse für die Suche
	     */
	    private void zurKundensucheWechseln(String telefonOderEmail) {
	        if (mainFrameClient != null) {
	            // Opens the search with the phone number or e-mail address already entered as the
	            // search term.
	            mainFrameClient.zeigePanelKundenSuchen(telefonOderEmail, getKundenTypFuerSuche());
	        }
	    }
	
	    /**
	     * Behandelt das Speichern: Validierung, Duplikatsprüfung, Verifikation (falls aktiviert)
	     * und Anlegen des Kunden über den KundeService.
	     * Doppeltes Auslösen wird durch das isProcessing-Flag verhindert.
	     */
	    private void handleSpeichern() {
            // Wizard: bis zum letzten Schritt nur weiterblättern, Speichern erst dort
            if (isWizardMode && !isLastWizardStep(currentWizardStep)) {
                // Until the last wizard step, the save action acts as "Weiter" so the steps stay
                // in order.
                advanceWizardPage(currentWizardStep + 1);
                return;
            }
	        // Repeated triggers during a running save are dropped; the flag and the disabled
	        // workflow button are both released in finally.
	        if (isProcessing) {
	            logger.logDebug("handleSpeichern bereits in Bearbeitung - ignoriere Aufruf");
	            return;
	        }
	        isProcessing = true;
	        mainFrameClient.setWorkflowBarNextEnabled(false);
        logger.logDebug("=== handleSpeichern START ===");
        // Every early return below still passes through finally, which resets isProcessing and
        // re-enables the workflow button.
        try {
	            boolean isFirmenkunde = rbFirmenkunde.isSelected();
            String anredeOrganisationUi = getSelectedAnredeOrganisationUi();
            String anredePersonUi = getSelectedAnredePersonUi();
            // Both salutation fields are merged into one value. The organisation salutation is
            // read even for Privatkunden, whose row is hidden.
            String anrede = KundeDisplayStrings.anredeFuerDbAusGetrenntenFeldern(anredeOrganisationUi, anredePersonUi);
	            String organisationsname = tfOrganisationsname.getText().trim();
	            String organisationszusatz = tfOrganisationszusatz.getText().trim();
	            String name = tfName.getText().trim();
	            String vorname = tfVorname.getText().trim();
	            String strasse = tfStrasse.getText().trim();
	            String strassennummer = tfStrassennummer.getText().trim();
	            String adresszusatz = tfAdresszusatz.getText().trim();
	            String postfach = tfPostfach.getText().trim();
	            String postfachnummer = tfPostfachnummer.getText().trim();
	            String plz = tfPLZ.getText().trim();
            // The place comes from the helper and the country as a code, the same way
            // validateStammdatenEingabe() reads them in the wizard.
            String ort = PLZAutoCompleteHelper.getCurrentOrtValue(cbOrt);
            String land = getSelectedLandCode();
            String tel1CountryCode = (String) cbTel1CountryCode.getSelectedItem();
            String tel1Number = tfTel1.getText().trim();
            String tel1 = CommonUtils.combineCountryCodeAndNumber(tel1CountryCode, tel1Number);
            String tel2CountryCode = (String) cbTel2CountryCode.getSelectedItem();
            String tel2Number = tfTel2.getText().trim();
            String tel2 = CommonUtils.combineCountryCodeAndNumber(tel2CountryCode, tel2Number);
            String email = tfEmail.getText().trim();

	            // Stammdaten und Kontakt validieren
            if (!validateStammdatenEingabe(isFirmenkunde, anredePersonUi, organisationsname, name, strasse,
                    postfach, adresszusatz, plz, ort, land, strassennummer)) {
                return;
            }
            // Master data is checked before contact data. Each failed check shows one dialog,
            // focuses the field and returns false.
            if (!validateKontaktEingabe(tel1, tel2, email)) {
                return;
            }
	            
	            // Eingaben bereinigen
	            anrede = InputValidator.sanitizeString(anrede);
	            // Sanitising happens after validation, so the validators saw the unsanitised
	            // trimmed values.
	            organisationsname = InputValidator.sanitizeString(organisationsname);
	            organisationszusatz = InputValidator.sanitizeString(organisationszusatz);
	            name = InputValidator.sanitizeString(name);
	            vorname = InputValidator.sanitizeString(vorname);
	            strasse = InputValidator.sanitizeString(strasse);
	            strassennummer = InputValidator.sanitizeString(strassennummer);
            adresszusatz = InputValidator.sanitizeString(adresszusatz);
            postfach = InputValidator.sanitizeString(postfach);
            postfachnummer = InputValidator.sanitizeString(postfachnummer);
            plz = InputValidator.sanitizeString(plz);
            ort = InputValidator.sanitizeString(ort);
            land = InputValidator.sanitizeString(land);
            tel1 = InputValidator.sanitizeString(tel1);
            tel2 = InputValidator.sanitizeString(tel2);
            email = InputValidator.sanitizeString(email);
            
            // DEBUG: Logging vor der Erstellung des Kunden-Objekts
            logger.logDebug("=== DEBUG: Kunden-Speicherung ===");
            logger.logDebug("Anrede: '" + anrede + "'");
            logger.logDebug("isFirmenkunde: " + isFirmenkunde);
            if (isFirmenkunde) {
                logger.logDebug("Organisationsname: '" + organisationsname + "'");
                logger.logDebug("Organisationszusatz: '" + organisationszusatz + "'");
            } else {
                logger.logDebug("Name: '" + name + "'");
                logger.logDebug("Vorname: '" + vorname + "'");
            }
            logger.logDebug("Strasse: '" + strasse + "', Hausnummer: '" + strassennummer + "'");
            logger.logDebug("Adresszusatz: '" + adresszusatz + "'");
            logger.logDebug("Postfach: '" + postfach + "', Postfachnummer: '" + postfachnummer + "'");
            logger.logDebug("PLZ: '" + plz + "', Ort: '" + ort + "', Land: '" + land + "'");
            logger.logDebug("Telefon: '" + tel1 + "', Mobil: '" + tel2 + "', Email: '" + email + "'");
            logger.logDebug("================================");
            
            // Duplikatsprüfung - Kunde darf nur einmal existieren
            // Bei den Namens-Checks wird der Vorname berücksichtigt (wenn vorhanden)
            String kundenName = isFirmenkunde ? organisationsname : (vorname + " " + name).trim();
            
            // The database checks run in a fixed order: Telefon, Mobil, e-mail,
            // name+PLZ+Ort+Telefon, then name+PLZ+Ort. The first hit shows its dialog and ends the
            // save. kundenName is the organisation name, or "Vorname Name" trimmed; an empty first
            // name leaves just the surname.
            try {
	                // Telefon- und Mobilnummer auf Duplikate prüfen
	                if (!tel1.isEmpty() && kundeService.existiertTelefonnummer(tel1)) {
	                    boolean confirmed = CustomDialog.showConfirm(
	                        this,
	                        "Telefonnummer bereits vorhanden",
	                        "Die Telefonnummer " + tel1 + " ist bereits registriert.\n\n"
	                        + "Es kann kein neuer Kunde mit dieser Telefonnummer erstellt werden.\n\n"
	                        + "M\u00f6chten Sie den bestehenden Kunden suchen?"
	                    );
	                    // Either way the save stops. On confirmation the search opens with the
	                    // duplicate number as the search term.
	                    if (confirmed && mainFrameClient != null) {
	                        zurKundensucheWechseln(tel1);
	                    }
	                    return;
	                }
	                if (!tel2.isEmpty() && kundeService.existiertTelefonnummer(tel2)) {
	                    boolean confirmed = CustomDialog.showConfirm(
	                        this,
	                        "Mobilnummer bereits vorhanden",
	                        "Die Mobilnummer " + tel2 + " ist bereits registriert.\n\n"
	                        + "Es kann kein neuer Kunde mit dieser Mobilnummer erstellt werden.\n\n"
	                        + "M\u00f6chten Sie den bestehenden Kunden suchen?"
	                    );
	                    if (confirmed && mainFrameClient != null) {
	                        zurKundensucheWechseln(tel2);
	                    }
	                    return;
	                }
                
	                // Prüfe ob E-Mail-Adresse bereits vorhanden
	                if (!email.isEmpty() && kundeService.existiertEmail(email)) {
	                    // Uses custom button texts; only choosing "Zur Kundensuche" opens the
	                    // search for this address.
	                    boolean zurKundensuche = CustomDialog.showConfirm(
	                        this,
	                        "E-Mail-Adresse bereits vorhanden",
	                        "Die E-Mail-Adresse " + email + " ist bereits registriert.\n\n"
	                        + "Es kann kein neuer Kunde mit dieser E-Mail-Adresse erstellt werden.\n\n"
	                        + "Tippen Sie auf «Zur Kundensuche», um Ihr bestehendes Kundenkonto zu finden.",
	                        "Schliessen",
	                        "Zur Kundensuche"
	                    );
	                    if (zurKundensuche && mainFrameClient != null) {
	                        zurKundensucheWechseln(email);
	                    }
	                    return;
	                }
                
                // Prüfe ob Kunde bereits vorhanden (mit Name, PLZ, Ort, Telefon)
	                if (kundeService.existiertDuplikat(kundenName, plz, ort, tel1)) {
	                    boolean confirmed = CustomDialog.showConfirm(
	                        this,
	                        "Kunde bereits vorhanden",
	                        "Ein Kunde mit diesen Daten existiert bereits.\n\n"
	                        + "Name: " + kundenName + "\n"
	                        + "PLZ/Ort: " + plz + " " + ort + "\n"
	                        + "Telefonnummer: " + tel1 + "\n\n"
	                        + "Möchten Sie den bestehenden Kunden suchen?"
	                    );
                    
	                    if (confirmed && mainFrameClient != null) {
	                        zurKundensucheWechseln();
	                    }
	                    return;
	                }
                
                // Zusätzliche Prüfung mit Name, PLZ und Ort (auch ohne Telefon)
	                if (!kundenName.isEmpty() && !plz.isEmpty() && !ort.isEmpty() &&
	                    kundeService.existiertKundeOhneTelefon(kundenName, plz, ort)) {
	                    boolean confirmed = CustomDialog.showConfirm(
	                        this,
	                        "Kunde bereits vorhanden",
	                        "Ein Kunde mit diesen Daten existiert bereits.\n\n"
	                        + "Name: " + kundenName + "\n"
	                        + "PLZ/Ort: " + plz + " " + ort + "\n\n"
	                        + "Möchten Sie den bestehenden Kunden suchen?"
	                    );
                    
	                    if (confirmed && mainFrameClient != null) {
	                        zurKundensucheWechseln();
	                    }
	                    return;
	                }
            } catch (SQLException e) {
                // A database error during these checks stops the save. The live checks, by
                // contrast, log such errors and continue.
                logger.logError("Fehler bei Duplikatsprüfung: " + e.getMessage(), e);
                showError("Fehler bei der Duplikatsprüfung. Das Speichern wurde aus Sicherheitsgründen abgebrochen.\n\n" +
                            "Bitte versuchen Sie es erneut oder kontaktieren Sie den Administrator.");
                return;
            }
            
            // Verifikation der Mobilnummer (falls aktiviert und erforderlich)
            boolean smsVerificationEnabled = ExternalServicesConfig.isSMSVerificationAvailable();
            boolean smsVerificationRequired = ExternalServicesConfig.isSMSVerificationRequired();
            
            if (smsVerificationEnabled && smsVerificationRequired) {
                // Contact validation accepts an empty mobile if Telefon or e-mail is given; here
                // an empty mobile is rejected because it must be verified.
                if (tel2.isEmpty()) {
                    showError("Die Mobilnummer ist erforderlich und muss verifiziert werden.");
                    tfTel2.requestFocus();
                    return;
                }
                // Passes the frame's guided mode to the verification dialog.
                boolean guided = mainFrameClient != null && mainFrameClient.isGuidedModeActive();
                boolean verified = VerificationDialog.showVerificationDialog(
                    (JFrame) SwingUtilities.getWindowAncestor(this),
                    tel2,
                    false,
                    false,
                    guided,
                    true
                );
                // A cancelled or failed verification stops the save with a message.
                if (!verified) {
                    showError("Die Mobilnummer muss verifiziert werden, bevor der Kunde gespeichert werden kann.");
                    return;
                }
            }
            
            // Verifikation der E-Mail-Adresse (falls aktiviert und erforderlich)
            boolean emailVerificationEnabled = ExternalServicesConfig.isEmailVerificationEnabled();
            boolean emailVerificationRequired = ExternalServicesConfig.isEmailVerificationRequired();
            
            // Same rule as the mobile case: when e-mail verification is enabled and required, an
            // empty address is rejected, and a failed verification stops the save.
            if (emailVerificationEnabled && emailVerificationRequired) {
                if (email.isEmpty()) {
                    showErrorAndFocusEmail("Die E-Mail-Adresse ist erforderlich und muss verifiziert werden.");
                    return;
                }
                boolean guidedEmail = mainFrameClient != null && mainFrameClient.isGuidedModeActive();
                boolean verified = VerificationDialog.showVerificationDialog(
                    (JFrame) SwingUtilities.getWindowAncestor(this),
                    email,
                    false,
                    false,
                    guidedEmail,
                    true
                );
                if (!verified) {
                    showErrorAndFocusEmail("Die E-Mail-Adresse muss verifiziert werden, bevor der Kunde gespeichert werden kann.");
                    return;
                }
            }
            
            // Neuen Kunden erstellen und speichern
            String titel = tfTitel != null ? tfTitel.getText().trim() : "";
            // ID 0 leaves the ID to the database. Organisation fields are set only for
            // organisations and name fields only for Privatkunden, so text left in the hidden
            // fields is not saved. An empty title is stored as null.
            Kunde neuerKunde = new Kunde(
                0, // ID wird von DB generiert
                isFirmenkunde,
                isFirmenkunde ? organisationsname : null,
                isFirmenkunde ? organisationszusatz : null,
                titel.isEmpty() ? null : titel,
                KundeDisplayStrings.anredeFuerDb(anrede), // UI-Anzeigeform → DB-Wert
                isFirmenkunde ? null : name,
                isFirmenkunde ? null : vorname,
	                strasse, strassennummer, adresszusatz,
	                postfach, postfachnummer, land, plz, ort,
	                tel1, tel2, email,
	                true // aktiv
	            );
            
            // Verwende KundeService für Datenbankzugriff
            logger.logDebug("=== STARTE DATENBANK-INSERT ===");
            try {
                // Only on success does the panel switch to the order panel for the new customer.
                // The long ID is narrowed to int for that call.
                long neueKndId = kundeService.erstelleKunde(neuerKunde);
                logger.logDebug("=== DATENBANK-INSERT ERGEBNIS: Erfolg, ID = " + neueKndId + " ===");
                        
                      logger.logInfo("Neuer Kunde erfolgreich angelegt: " + kundenName + " (ID: " + neueKndId + ")");
                    mainFrameClient.zeigeKundenAuftragPanel((int) neueKndId);
             } catch (SQLException e) {
                   // Insert failures are logged with the customer name and shown as a general
                   // message listing possible causes.
                   logger.logError("Fehler beim Anlegen des Kunden: " + kundenName, e);
                  
                  // SQL-Fehler mit strukturierter Fehlernachricht behandeln
                  String errorMessage = "Fehler beim Speichern des Kunden in die Datenbank.\n\n" +
                                       "Mögliche Ursachen:\n" +
                                       "• Datenbankverbindung problematisch\n" +
                                       "• Berechtigungsprobleme\n" +
                                       "• Datenbank ist schreibgeschützt\n\n" +
                                       "Bitte versuchen Sie es erneut oder kontaktieren Sie den Administrator.";
                  
                  showError(errorMessage);
                  return;
              } catch (IllegalArgumentException e) {
                  // An IllegalArgumentException during insert is shown with its own message text.
                  logger.logError("Ungültige Kundendaten: " + e.getMessage(), e);
                  showError("Ungültige Kundendaten: " + e.getMessage());
                  return;
	             }
	        } catch (Exception e) {
	            // Catches anything not handled above, such as runtime errors from reading the
	            // fields or from the helpers.
	            logger.logError("Fehler beim Speichern des Kunden", e);
	            showError("Ein unerwarteter Fehler ist aufgetreten: " + e.getMessage());
	        } finally {
	            // Verarbeitungsstatus zurücksetzen und Workflow-Button wieder freigeben
	            isProcessing = false;
	            // Re-enables the workflow button after every outcome, including success,
	            // validation failures and cancelled dialogs.
	            mainFrameClient.setWorkflowBarNextEnabled(true);
	            logger.logDebug("=== handleSpeichern ENDE ===");
	        }
	    }
	
	    /**
	     * Ermittelt den ausgewählten Ländercode aus der Länder-ComboBox.
	     * Extrahiert das Länderkürzel aus dem angezeigten Ländernamen.
	     * 
	     * @return Ländercode (z.B. "AT", "DE")
	     */
	    private String getSelectedLandCode() {
	        // Delegates to CommonUtils, which reads the code from the combo's selected entry.
	        return CommonUtils.getSelectedLandKuerzel(cbLand);
	    }
	    
	
	    /**
	     * Richtet die PLZ-Validierung ein.
      * Erlaubt nur Zahlen und begrenzt die Anzahl der Zeichen basierend auf dem ausgewählten Land
      */
     private void setupPLZValidation() {
         // Both fields must exist, because the filter and the tooltip read the selected country.
         if (tfPLZ == null || cbLand == null) {
             return;
         }
         
         AbstractDocument doc = (AbstractDocument) tfPLZ.getDocument();
         doc.setDocumentFilter(new DocumentFilter() {
             @Override
             public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) 
                     throws BadLocationException {
                 // Non-digits are stripped first; for example, pasting "80 01" inserts "8001", and
                 // pasting "ab" inserts nothing.
                 if (string == null) return;
                 
                 // Nur Zahlen erlauben
                 String filtered = string.replaceAll("[^0-9]", "");
                 if (filtered.isEmpty()) return;
                 
                 String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
                 String newText = currentText.substring(0, offset) + filtered + currentText.substring(offset);
                 
                 // Maximale Länge basierend auf Land prüfen
                 String countryCode = getSelectedLandCode();
                 // A length of 0 or less means no rule for the country; such inserts are capped at
                 // 10 digits instead.
                 int maxLength = DataValidator.getPLZLengthForCountry(countryCode);
                 if (maxLength > 0 && newText.length() > maxLength) {
                     newText = newText.substring(0, maxLength);
                 }
                 
                 // Nur einfügen, wenn innerhalb der Länge (Rest nie negativ, falls bereits zu lang)
                 if (newText.length() <= (maxLength > 0 ? maxLength : 10)) {
                     // Worked case: limit 4, text "80", pasting "123" gives "80123", which is cut
                     // to "8012". The inserted part is "123" cut to min(3, 4 − 2) = 2 characters,
                     // "12", so the field shows "8012".
                     super.insertString(fb, offset, filtered.substring(0, 
                         Math.max(0, Math.min(filtered.length(), (maxLength > 0 ? maxLength : 10) - currentText.length()))), attr);
                 }
             }
             
             @Override
             public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) 
                     throws BadLocationException {
                 // A null replacement is passed through unchanged.
                 if (text == null) {
                     super.replace(fb, offset, length, text, attrs);
                     return;
                 }
                 
                 // Nur Zahlen erlauben
                 String filtered = text.replaceAll("[^0-9]", "");
                 // A selection replaced with nothing (or only non-digits) is treated as a
                 // deletion.
                 if (filtered.isEmpty() && length > 0) {
                     // Wenn nur Text gelöscht wird, trotzdem erlauben
                     super.replace(fb, offset, length, "", attrs);
                     return;
                 }
                 
                 String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
                 String newText = currentText.substring(0, offset) + filtered + currentText.substring(offset + length);
                 
                 // Maximale Länge basierend auf Land prüfen
                 String countryCode = getSelectedLandCode();
                 int maxLength = DataValidator.getPLZLengthForCountry(countryCode);
                 // Worked case: limit 4, "8001" fully selected and "123456" pasted. The remaining
                 // length is 4 − (4 − 4) = 4, so only "1234" is used.
                 if (maxLength > 0 && newText.length() > maxLength) {
                     newText = newText.substring(0, maxLength);
                     // Passe filtered an (Rest nie negativ, falls bereits zu lang)
                     filtered = filtered.substring(0, Math.max(0, Math.min(filtered.length(), 
                         maxLength - (currentText.length() - length))));
                 }
                 
                 // Nur ersetzen, wenn innerhalb der Länge
                 if (newText.length() <= (maxLength > 0 ? maxLength : 10)) {
                     super.replace(fb, offset, length, filtered, attrs);
                 }
             }
         });
        
        // ActionListener für Land-Auswahl: Tooltip aktualisieren
        cbLand.addActionListener(e -> {
            // Changing the country only updates the tooltip; a PLZ already typed is not shortened
            // to the new length. validateStammdatenEingabe catches a wrong length on save.
            updatePLZTooltip();
        });
        
        // Initial Tooltip setzen
        updatePLZTooltip();
    }
    
    /**
     * Aktualisiert den PLZ-Tooltip basierend auf dem ausgewählten Land
     */
    private void updatePLZTooltip() {
        if (tfPLZ == null || cbLand == null) {
            return;
        }
        
        String countryCode = getSelectedLandCode();
        int requiredLength = DataValidator.getPLZLengthForCountry(countryCode);
        
        // For example, a length of 4 gives "PLZ für <country name> muss genau 4 Ziffern lang
        // sein."; without a rule the tooltip mentions the 10-digit cap used by the filter.
        if (requiredLength > 0) {
            String countryName = Config.getCountryName(countryCode);
            tfPLZ.setToolTipText("PLZ f\u00fcr " + countryName + " muss genau " + requiredLength + " Ziffern lang sein.");
        } else {
            tfPLZ.setToolTipText("PLZ eingeben (nur Zahlen, maximal 10 Ziffern)");
        }
    }

    /**
     * Erstellt eine editierbare Anrede-ComboBox.
     */
    private JComboBox<String> createAnredeComboBox(String[] items) {
        JComboBox<String> combo = new JComboBox<>(items);
        combo.setFont(Config.getAppTextFont());
        combo.setPreferredSize(new Dimension(200, 35));
        combo.setEditable(true);
        // Starts on the placeholder item; istAnredeUiGesetzt decides elsewhere whether a value
        // counts as set.
        combo.setSelectedItem("Bitte wählen");
        return combo;
    }

    private String getSelectedAnredeOrganisationUi() {
        return UIUtils.getEditableComboText(cbAnredeOrganisation);
    }

    private String getSelectedAnredePersonUi() {
        return UIUtils.getEditableComboText(cbAnrede);
    }

    /**
     * Zeile Anrede Organisation nur bei Organisationskunde anzeigen.
     */
    private void refreshAnredeRowsVisibility() {
        // Organisation salutation row visible only for Organisationskunden; then the person
        // salutation label and star are updated.
        boolean org = rbFirmenkunde != null && rbFirmenkunde.isSelected();
        if (anredeOrganisationRow != null) {
            anredeOrganisationRow.setVisible(org);
        }
        refreshAnredePflichtLabel();
    }

    /**
     * Anrede Pflichtfeld bei Privatkunde; Organisation: „Anrede Ansprechpartner“ ohne Pflichtstern.
     */
    private void refreshAnredePflichtLabel() {
        if (lblAnrede == null || rbPrivatkunde == null) {
            return;
        }
        boolean privat = rbPrivatkunde.isSelected();
        if (privat) {
            // Private: plain "Anrede", marked required, which validateStammdatenEingabe enforces.
            // Organisation: "Anrede Ansprechpartner" without a star, since it is optional there.
            applyNeuKundeFormLabelContent(lblAnrede, "Anrede", true);
        } else {
            applyNeuKundeFormLabelContent(lblAnrede, "Anrede Ansprechpartner", false);
        }
    }

    /**
     * Stellt Labels/Anrede passend zur vorausgewählten Kundenart ein.
     */
    private void applyInitialKundenTypUiState() {
        // Called twice: inside createFormPanel before measuring, and deferred after construction.
        // The first call cannot find the name labels, because they are searched from this panel
        // and the form is not yet attached, so only the post box and salutation rows change. The
        // deferred call then applies the name fields as well.
        if (rbPrivatkunde != null && rbPrivatkunde.isSelected()) {
            updateLabelsForPrivatkunde();
        } else {
            updateLabelsForFirmenkunde();
        }
        refreshAnredeRowsVisibility();
    }

    private void updateLabelsForFirmenkunde() {
        // Labels are looked up by component name starting from this panel, so they are found only
        // after the form has been attached.
        JLabel lblOrganisationsname = findLabelByName("lblOrganisationsname");
        JLabel lblOrganisationszusatz = findLabelByName("lblOrganisationszusatz");
        JLabel lblName = findLabelByName("lblName");
        JLabel lblVorname = findLabelByName("lblVorname");

        // Each text field's visibility is switched together with its label, inside the null check,
        // so a label not found leaves its field unchanged as well.
        if (lblOrganisationsname != null) {
            lblOrganisationsname.setVisible(true);
            applyNeuKundeFormLabelContent(lblOrganisationsname, "Organisationsname", true);
            tfOrganisationsname.setVisible(true);
        }

        if (lblOrganisationszusatz != null) {
            lblOrganisationszusatz.setVisible(true);
            tfOrganisationszusatz.setVisible(true);
        }

        if (lblName != null) {
            lblName.setVisible(false);
            tfName.setVisible(false);
        }

        if (lblVorname != null) {
            lblVorname.setVisible(false);
            tfVorname.setVisible(false);
        }

        // Post box row and salutation rows follow the new kind; organisations always see the post
        // box row.
        refreshPostfachRowVisibility();
        refreshAnredeRowsVisibility();

        // Revalidate is needed because rows appear or disappear in the GridBag layouts.
        revalidate();
        repaint();
        updateVorschau();
    }

    private void updateLabelsForPrivatkunde() {
        JLabel lblOrganisationsname = findLabelByName("lblOrganisationsname");
        JLabel lblOrganisationszusatz = findLabelByName("lblOrganisationszusatz");
        JLabel lblName = findLabelByName("lblName");
        JLabel lblVorname = findLabelByName("lblVorname");
        
        if (lblOrganisationsname != null) {
            lblOrganisationsname.setVisible(false);
            tfOrganisationsname.setVisible(false);
        }
        
        if (lblOrganisationszusatz != null) {
            lblOrganisationszusatz.setVisible(false);
            tfOrganisationszusatz.setVisible(false);
        }
        
        if (lblName != null) {
            lblName.setVisible(true);
            // Surname is required for Privatkunden; first name stays optional.
            applyNeuKundeFormLabelContent(lblName, "Nachname", true);
            tfName.setVisible(true);
        }
        
        if (lblVorname != null) {
            lblVorname.setVisible(true);
            applyNeuKundeFormLabelContent(lblVorname, "Vorname", false);
            tfVorname.setVisible(true);
        }

        refreshPostfachRowVisibility();
        refreshAnredeRowsVisibility();
        
        revalidate();
        repaint();
        updateVorschau();
    }
    
    /**
     * Findet ein JLabel anhand seines Namens
     */
    private JLabel findLabelByName(String name) {
        return findLabelByNameRecursive(this, name);
    }
    
    /**
     * Returns the first match in a depth-first walk, or null when no label has that name.
     */
    private JLabel findLabelByNameRecursive(Container container, String name) {
        for (Component comp : container.getComponents()) {
            if (comp instanceof JLabel && name.equals(comp.getName())) {
                return (JLabel) comp;
            }
            if (comp instanceof Container) {
                JLabel found = findLabelByNameRecursive((Container) comp, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    
    /**
     * Aktualisiert die Vorschau-Anzeige
     */
    private void updateVorschau() {
        // Returns while the form is still being built, since field listeners and label refreshes
        // can fire before the text area and radio buttons exist.
        if (taVorschau == null || rbFirmenkunde == null) {
            return;
        }
        
        boolean isFirmenkunde = rbFirmenkunde.isSelected();
        // && binds tighter than ||, so for Privatkunden either surname or first name is enough.
        // For example, a first name alone switches the preview from the placeholder text to the
        // address.
        boolean hasNamePreview = isFirmenkunde
                ? tfOrganisationsname != null && !tfOrganisationsname.getText().trim().isEmpty()
                : tfName != null && !tfName.getText().trim().isEmpty() || tfVorname != null && !tfVorname.getText().trim().isEmpty();

        // Shown in italic, muted text until the first name-type field has content; the other
        // fields do not count for this.
        if (!hasNamePreview) {
            taVorschau.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
            taVorschau.setForeground(Config.getAppLabelDisabledColor());
            taVorschau.setText("Die Vorschau erscheint sobald Sie Angaben machen.");
            return;
        }

        taVorschau.setFont(Config.getAppTextFont());
        taVorschau.setForeground(Config.getAppTextColor());
        StringBuilder vorschau = new StringBuilder();
        String anredeOrganisationUi = getSelectedAnredeOrganisationUi();
        String anredePersonUi = getSelectedAnredePersonUi();
        
        // Anrede
        if (isFirmenkunde && KundeDisplayStrings.istAnredeUiGesetzt(anredeOrganisationUi)) {
            // Organisation salutation on its own line. The UI value is mapped to its database form
            // and then to display text, so the preview shows what will later be displayed.
            vorschau.append(KundeDisplayStrings.anredeAnzeige(KundeDisplayStrings.anredeFuerDb(anredeOrganisationUi))).append("\n");
        }
        // Person line: for Privatkunden, salutation plus title; for organisations, the contact
        // person's salutation plus title after the organisation salutation; with no salutation,
        // the title on its own.
        if (!isFirmenkunde && KundeDisplayStrings.istAnredeUiGesetzt(anredePersonUi)) {
            vorschau.append(KundeDisplayStrings.anredeAnzeige(KundeDisplayStrings.anredeFuerDb(anredePersonUi)));
            if (tfTitel != null) {
                String titel = tfTitel.getText().trim();
                if (!titel.isEmpty()) {
                    vorschau.append(" ").append(titel);
                }
            }
            vorschau.append("\n");
        } else if (isFirmenkunde && KundeDisplayStrings.istAnredeUiGesetzt(anredePersonUi)) {
            String titel = tfTitel != null ? tfTitel.getText().trim() : "";
            String personLine = KundeDisplayStrings.anredeAnzeige(KundeDisplayStrings.anredeFuerDb(anredePersonUi));
            if (!titel.isEmpty()) {
                personLine += " " + titel;
            }
            vorschau.append(personLine).append("\n");
        } else if (tfTitel != null && !tfTitel.getText().trim().isEmpty()) {
            vorschau.append(tfTitel.getText().trim()).append("\n");
        }
        
        // Name/Organisation
        if (isFirmenkunde) {
            // Organisation name and supplement share one line; a supplement without a name is not
            // shown.
            String organisationsname = tfOrganisationsname.getText().trim();
            String organisationszusatz = tfOrganisationszusatz.getText().trim();
            if (!organisationsname.isEmpty()) {
                vorschau.append(organisationsname);
                if (!organisationszusatz.isEmpty()) {
                    vorschau.append(" ").append(organisationszusatz);
                }
                vorschau.append("\n");
            }
        } else {
            // First name before surname; either alone is shown on its own line.
            String vorname = tfVorname.getText().trim();
            String name = tfName.getText().trim();
            if (!vorname.isEmpty() && !name.isEmpty()) {
                vorschau.append(vorname).append(" ").append(name).append("\n");
            } else if (!name.isEmpty()) {
                vorschau.append(name).append("\n");
            } else if (!vorname.isEmpty()) {
                vorschau.append(vorname).append("\n");
            }
        }
        
        // Strasse/Postfach
        String strasse = tfStrasse.getText().trim();
        String strassennummer = tfStrassennummer.getText().trim();
        // Street takes precedence. The post box line appears only when the street is empty, even
        // if both are filled.
        if (!strasse.isEmpty()) {
            vorschau.append(strasse);
            if (!strassennummer.isEmpty()) {
                vorschau.append(" ").append(strassennummer);
            }
            vorschau.append("\n");
        } else {
            // Postfach prüfen
            String postfach = tfPostfach.getText().trim();
            String postfachnummer = tfPostfachnummer.getText().trim();
            if (!postfach.isEmpty()) {
                vorschau.append("Postfach ").append(postfach);
                if (!postfachnummer.isEmpty()) {
                    vorschau.append(" ").append(postfachnummer);
                }
                vorschau.append("\n");
            }
        }
        
        // Adresszusatz
        String adresszusatz = tfAdresszusatz.getText().trim();
        // Whatever is in the field appears, whether it serves as address supplement or as
        // Bemerkung.
        if (!adresszusatz.isEmpty()) {
            vorschau.append(adresszusatz).append("\n");
        }
        
        // PLZ, Ort und Land
        String plz = tfPLZ.getText().trim();
        String ort = PLZAutoCompleteHelper.getCurrentOrtValue(cbOrt);
        String land = (String) cbLand.getSelectedItem();
        
        // The place line is "K-PLZ Ort", with K being the country code from
        // CommonUtils.getLandKuerzel; for example, code K, PLZ 8001 and Ort O give "K-8001 O".
        // Without a PLZ the country prefix is left out.
        if (!plz.isEmpty() || !ort.isEmpty() || (land != null && !land.isEmpty())) {
            StringBuilder ortZeile = new StringBuilder();
            if (!plz.isEmpty() && land != null && !land.isEmpty()) {
                String landKuerzel = CommonUtils.getLandKuerzel(land);
                if (!landKuerzel.isEmpty()) {
                    ortZeile.append(landKuerzel).append("-");
                }
            }
            if (!plz.isEmpty()) {
                ortZeile.append(plz);
            }
            if (!plz.isEmpty() && !ort.isEmpty()) {
                ortZeile.append(" ");
            }
            if (!ort.isEmpty()) {
                ortZeile.append(ort);
            }
            if (ortZeile.length() > 0) {
                vorschau.append(ortZeile.toString()).append("\n");
            }
        }
        
        // Telefonnummern (formatiert mit Ländervorwahl)
        String tel1CountryCode = (String) cbTel1CountryCode.getSelectedItem();
        String tel1Number = tfTel1.getText().trim();
        String tel1 = CommonUtils.combineCountryCodeAndNumber(tel1CountryCode, tel1Number);
        
        String tel2CountryCode = (String) cbTel2CountryCode.getSelectedItem();
        String tel2Number = tfTel2.getText().trim();
        String tel2 = CommonUtils.combineCountryCodeAndNumber(tel2CountryCode, tel2Number);
        
        String email = tfEmail.getText().trim();
        
        // Two newlines put a blank line between the address block and the contact lines.
        if (!tel1.isEmpty()) {
            vorschau.append("\n\nTelefon: ").append(tel1);
        }
        if (!tel2.isEmpty()) {
            vorschau.append("\nMobil: ").append(tel2);
        }
        if (!email.isEmpty()) {
            vorschau.append("\nE-Mail: ").append(email);
        }
        
        taVorschau.setText(vorschau.toString());
    }
    
    /**
     * Validiert die Stammdaten (Kundenart, Name, Adresse).
     */
    private boolean validateStammdatenEingabe(boolean isFirmenkunde, String anredePersonUi, String organisationsname,
            String name, String strasse, String postfach, String adresszusatz,
            String plz, String ort, String land, String strassennummer) {
        // Checks run in display order, and the first failure shows one dialog and focuses its
        // field. The salutation is required only for Privatkunden.
        if (!isFirmenkunde && !KundeDisplayStrings.istAnredeUiGesetzt(anredePersonUi)) {
            showError("Bitte wählen oder geben Sie eine Anrede ein.");
            cbAnrede.requestFocus();
            return false;
        }
        
        if (isFirmenkunde) {
            if (organisationsname.isEmpty()) {
                showError("Organisationsname ist erforderlich.");
                tfOrganisationsname.requestFocus();
                return false;
            }
        } else {
            if (name.isEmpty()) {
                showError("Nachname ist erforderlich.");
                tfName.requestFocus();
                return false;
            }
        }
        
        // At least one of street or post box name is required; a post box number alone does not
        // count.
        if (strasse.isEmpty() && postfach.isEmpty()) {
            showError("Bitte geben Sie eine Strasse oder ein Postfach an.");
            tfStrasse.requestFocus();
            return false;
        }
        // Reads the post box fields directly rather than the parameters, so the Postfachnummer
        // also makes the Bemerkung mandatory.
        if (isPostfachFelderAusgefuellt() && adresszusatz.isEmpty()) {
            showError("Bitte geben Sie eine Bemerkung ein (z. B. Lieferhinweis bei Postfach-Adresse).");
            tfAdresszusatz.requestFocus();
            return false;
        }
        
        if (plz.isEmpty()) {
            showError("PLZ ist erforderlich.");
            tfPLZ.requestFocus();
            return false;
        }
        // The country-specific PLZ rule is checked through DataValidator, whose exception message
        // is shown as is.
        try {
            String landCode = CommonUtils.getSelectedLandKuerzel(cbLand);
            DataValidator.validatePLZ(plz, landCode);
        } catch (IllegalArgumentException e) {
            showError(e.getMessage());
            tfPLZ.requestFocus();
            return false;
        }
        
        if (ort.isEmpty()) {
            showError("Ort ist erforderlich.");
            cbOrt.requestFocus();
            return false;
        }
        
        // Here land is the country code from getSelectedLandCode, not the display name.
        if (land == null || land.isEmpty()) {
            showError("Land ist erforderlich.");
            cbLand.requestFocus();
            return false;
        }

        // The house number is optional; when present it is checked again here, beyond what the
        // input filter allowed.
        if (!strassennummer.isEmpty()) {
            InputValidator.ValidationResult hausnummerValidation = InputValidator.validateHouseNumber(strassennummer);
            if (!hausnummerValidation.isValid()) {
                showError("Hausnummer: " + hausnummerValidation.getErrorMessage());
                tfStrassennummer.requestFocus();
                return false;
            }
        }
        
        // A second, general PLZ and city check through InputValidator follows the country-specific
        // one.
        InputValidator.ValidationResult plzResult = InputValidator.validatePostalCode(plz);
        if (!plzResult.isValid()) {
            showError(plzResult.getErrorMessage());
            tfPLZ.requestFocus();
            return false;
        }
        
        InputValidator.ValidationResult ortResult = InputValidator.validateCity(ort);
        if (!ortResult.isValid()) {
            showError(ortResult.getErrorMessage());
            cbOrt.requestFocus();
            return false;
        }
        return true;
    }

    private boolean validateStammdatenEingabe() {
        // Reads the current fields the same way handleSpeichern does; used by the wizard before
        // leaving the master data step.
        boolean isFirmenkunde = rbFirmenkunde.isSelected();
        return validateStammdatenEingabe(
                isFirmenkunde,
                getSelectedAnredePersonUi(),
                tfOrganisationsname.getText().trim(),
                tfName.getText().trim(),
                tfStrasse.getText().trim(),
                tfPostfach.getText().trim(),
                tfAdresszusatz.getText().trim(),
                tfPLZ.getText().trim(),
                PLZAutoCompleteHelper.getCurrentOrtValue(cbOrt),
                getSelectedLandCode(),
                tfStrassennummer.getText().trim());
    }

    private boolean validateKontaktEingabe(String tel1, String tel2, String email) {
        // At least one of Telefon, Mobil or e-mail is required; the cursor goes to Telefon.
        if (tel1.isEmpty() && tel2.isEmpty() && email.isEmpty()) {
            showError("Bitte geben Sie mindestens eine Telefonnummer (Telefon oder Mobil) " +
                     "oder eine E-Mail-Adresse an.\n\n" +
                     "Mindestens eine Kontaktmöglichkeit ist zwingend erforderlich.");
            tfTel1.requestFocus();
            return false;
        }
        // Both numbers are compared after CommonUtils.normalizePhoneForDuplicateLookup. An empty
        // normalised Telefon skips the comparison.
        String tel1NormDup = CommonUtils.normalizePhoneForDuplicateLookup(tel1);
        String tel2NormDup = CommonUtils.normalizePhoneForDuplicateLookup(tel2);
        if (!tel1NormDup.isEmpty() && tel1NormDup.equals(tel2NormDup)) {
            showError("Telefon und Mobil d\u00fcrfen nicht dieselbe Rufnummer sein.");
            tfTel2.requestFocus();
            return false;
        }

        // Format checks run in the order Telefon, e-mail, Mobil, and each failure focuses its own
        // field.
        if (!tel1.isEmpty()) {
            InputValidator.ValidationResult tel1Result = InputValidator.validatePhone(tel1);
            if (!tel1Result.isValid()) {
                showError(tel1Result.getErrorMessage());
                tfTel1.requestFocus();
                return false;
            }
        }
        
        if (!email.isEmpty()) {
            InputValidator.ValidationResult emailResult = InputValidator.validateEmail(email);
            if (!emailResult.isValid()) {
                showErrorAndFocusEmail(emailResult.getErrorMessage());
                return false;
            }
        }
        
        if (!tel2.isEmpty()) {
            InputValidator.ValidationResult tel2Result = InputValidator.validatePhone(tel2);
            if (!tel2Result.isValid()) {
                showError(tel2Result.getErrorMessage());
                tfTel2.requestFocus();
                return false;
            }
        }
        return true;
    }
    
    /**
     * Zeigt eine Fehlermeldung in einem CustomDialog an.
     */
    private void showError(String message) {
        CustomDialog.showError(this, "Fehler", message);
    }
    
    /**
     * Zeigt eine Fehlermeldung an und setzt danach den Focus auf das E-Mail-Feld.
	     */
	    private void showErrorAndFocusEmail(String message) {
	        // Focus is set only after the dialog has closed and control is back, and the text is
	        // selected for retyping.
	        CustomDialog.showError(this, "Fehler", message);
        // Focus nach dem Schließen des Dialogs auf das E-Mail-Feld setzen
        SwingUtilities.invokeLater(() -> {
            if (tfEmail != null && tfEmail.isEnabled()) {
                tfEmail.requestFocusInWindow();
                tfEmail.selectAll();
            }
        });
    }
    
    /**
     * Prüft ob Telefonnummer bereits vorhanden.
     *
     * @return true wenn bereits vorhanden, false sonst
     */
    private boolean isPhoneNumberDuplicate(String phoneNumber) {
        // Empty input and database errors both count as "no duplicate", so the live check stays
        // silent instead of blocking input.
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return false;
        }
        
        try {
            return kundeService.existiertTelefonnummer(phoneNumber);
        } catch (SQLException e) {
            logger.logWarning("Fehler bei Telefonnummer-Duplikatsprüfung: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Prüft ob E-Mail-Adresse bereits vorhanden.
     *
     * @return true wenn bereits vorhanden, false sonst
     */
    private boolean isEmailDuplicate(String email) {
        // Same rule as the phone check: empty input or a database error gives false and only logs
        // a warning.
        if (email == null || email.trim().isEmpty()) {
            return false;
        }
        
        try {
            return kundeService.existiertEmail(email);
        } catch (SQLException e) {
            logger.logWarning("Fehler bei E-Mail-Duplikatsprüfung: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Prüft Telefonnummern und E-Mail-Adresse auf Duplikate (wird live während der Eingabe geprüft).
     * Zeigt sofort eine Warnung an, wenn ein Duplikat erkannt wird.
     * Telefonnummer hat Vorrang vor E-Mail-Prüfung.
     */
    private void checkContactDuplicates() {
        // Kombiniere Vorwahl mit Telefonnummer für vollständige internationale Nummer
        String tel1CountryCode = (String) cbTel1CountryCode.getSelectedItem();
        // Builds the same combined numbers as the preview and save, so live warnings match what
        // would be stored.
        String tel1Number = tfTel1.getText().trim();
        String tel1 = CommonUtils.combineCountryCodeAndNumber(tel1CountryCode, tel1Number);
        
        String tel2CountryCode = (String) cbTel2CountryCode.getSelectedItem();
        String tel2Number = tfTel2.getText().trim();
        String tel2 = CommonUtils.combineCountryCodeAndNumber(tel2CountryCode, tel2Number);
        
        String email = tfEmail.getText().trim();
        
        // Prüfe zuerst Telefonnummer 1 (Priorität) - nur wenn keine Warnung angezeigt wurde
        if (!tel1.isEmpty() && isPhoneNumberDuplicate(tel1) && !hasShownDuplicateWarning) {
            // The flag is set before the dialog opens, so timers firing while it is shown or
            // afterwards raise no second popup until a phone edit resets it.
            hasShownDuplicateWarning = true;
            boolean confirmed = CustomDialog.showConfirm(
                this,
                "Telefonnummer bereits vorhanden",
                "Die Telefonnummer " + tel1 + " ist bereits registriert.\n\n"
                + "Es kann kein neuer Kunde mit dieser Telefonnummer erstellt werden.\n\n"
                + "M\u00f6chten Sie mit dieser Nummer nach dem Konto suchen?"
            );
	        // Either answer ends this check; only confirmation opens the search with the number.
	        // Mobil and e-mail are checked only when Telefon is not a duplicate.
	        if (confirmed && mainFrameClient != null) {
	                zurKundensucheWechseln(tel1);
            }
            return;
        }
        
        // Prüfe Telefonnummer 2 nur, wenn Telefonnummer 1 kein Duplikat ist - nur wenn keine Warnung angezeigt wurde
        if (!tel2.isEmpty() && isPhoneNumberDuplicate(tel2) && !hasShownDuplicateWarning) {
            hasShownDuplicateWarning = true;
            boolean confirmed = CustomDialog.showConfirm(
                this,
                "Mobilnummer bereits vorhanden",
                "Die Mobilnummer " + tel2 + " ist bereits registriert.\n\n"
                + "Es kann kein neuer Kunde mit dieser Mobilnummer erstellt werden.\n\n"
                + "M\u00f6chten Sie mit dieser Nummer nach dem Konto suchen?"
            );
	        if (confirmed && mainFrameClient != null) {
	                zurKundensucheWechseln(tel2);
            }
            return;
        }
        
        // Prüfe E-Mail nur, wenn beide Telefonnummern kein Duplikat sind - nur wenn keine Warnung angezeigt wurde
        if (!email.isEmpty() && isEmailDuplicate(email) && !hasShownDuplicateWarning) {
            hasShownDuplicateWarning = true;
            boolean zurKundensuche = CustomDialog.showConfirm(
                this,
                "E-Mail-Adresse bereits vorhanden",
                "Die E-Mail-Adresse " + email + " ist bereits registriert.\n\n"
                + "Es kann kein neuer Kunde mit dieser E-Mail-Adresse erstellt werden.\n\n"
                + "Tippen Sie auf «Zur Kundensuche», um Ihr bestehendes Kundenkonto zu finden.",
                "Schliessen",
                "Zur Kundensuche"
            );
	        if (zurKundensuche && mainFrameClient != null) {
	                zurKundensucheWechseln(email);
            }
            return;
        }
    }
    
    /**
     * Resettet das Flag für bereits angezeigte Duplikat-Warnungen.
     */
    public void resetDuplicateWarning() {
        // Lets outside code re-arm the live contact warning.
        hasShownDuplicateWarning = false;
    }
    
    /**
     * Prüft PLZ und Ort auf Duplikate (Adresse).
     * Wird live während der Eingabe geprüft, wenn PLZ UND Ort ausgefüllt sind.
     */
    private void checkAdresseDuplikat() {
        // Reads the place the same way as saving does, so typed text in the Ort editor counts.
        String plz = tfPLZ.getText().trim();
        String ort = PLZAutoCompleteHelper.getCurrentOrtValue(cbOrt);
        
        // Nur prüfen, wenn BEIDE Felder ausgefüllt sind
        if (plz.isEmpty() || ort == null || ort.trim().isEmpty()) {
            // Reset wenn Felder leer sind
            lastCheckedPLZ = "";
            // Clearing the remembered pair means the next complete PLZ/Ort entry is checked again
            // even if it repeats the earlier values.
            lastCheckedOrt = "";
            hasShownAddressWarning = false;
            return;
        }
        
        // Prüfe nur, wenn sich PLZ oder Ort geändert haben
        boolean plzChanged = !plz.equals(lastCheckedPLZ);
        boolean ortChanged = !ort.equals(lastCheckedOrt);
        // For example, after a warning for PLZ 8001 and Ort O, further timer runs with the same
        // pair return here, while a change to 8002 checks again.
        if (!plzChanged && !ortChanged && hasShownAddressWarning) {
            return; // Warnung wurde bereits angezeigt und Werte haben sich nicht geändert
        }
        
        // The pair is remembered before the query, so it is recorded even if the query then fails.
        lastCheckedPLZ = plz;
        lastCheckedOrt = ort;
        
        try {
            // Prüfe auf vorhandenen Kunden mit PLZ und Ort
            boolean isFirmenkunde = rbFirmenkunde.isSelected();
            // The name is built the same way as in handleSpeichern; with no name yet, no query is
            // made.
            String kundenName = "";
            if (isFirmenkunde) {
                kundenName = tfOrganisationsname.getText().trim();
            } else {
                String name = tfName.getText().trim();
                String vorname = tfVorname.getText().trim();
                kundenName = (vorname + " " + name).trim();
            }
            
            // Prüfe nur, wenn Name vorhanden ist
            if (!kundenName.isEmpty() && 
                kundeService.existiertKundeOhneTelefon(kundenName, plz, ort)) {
                // Zeige Warnung nur, wenn noch nicht angezeigt
                if (!hasShownAddressWarning) {
                    // Set before the dialog, so timers firing meanwhile do not open a second one.
                    hasShownAddressWarning = true;
                    boolean confirmed = CustomDialog.showConfirm(
                        this,
                        "Kunde bereits vorhanden",
                        "Ein Kunde mit diesen Daten existiert bereits.\n\n"
                        + "Name: " + kundenName + "\n"
                        + "PLZ/Ort: " + plz + " " + ort + "\n\n"
                        + "Möchten Sie den bestehenden Kunden suchen?"
                    );
                    if (confirmed && mainFrameClient != null) {
                        zurKundensucheWechseln();
                    }
	                }
	        } else {
	                // Keine Warnung anzeigen wenn Kunde nicht existiert
                hasShownAddressWarning = false;
            }
        } catch (SQLException e) {
            // Database errors only log a warning here, since this check is advisory;
            // handleSpeichern repeats it and stops on errors.
            logger.logWarning("Fehler bei Adress-Duplikatsprüfung: " + e.getMessage());
            // Fehler ignorieren, keine Meldung anzeigen
        }
    }
	}
