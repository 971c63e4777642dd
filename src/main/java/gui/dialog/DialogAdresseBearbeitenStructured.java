/*
 * A modal Swing dialog that either creates a new customer or edits an existing one, with
 * structured address fields on the left and a live, read-only address-block preview on the right.
 * The constructor builds the whole UI first. It then either preselects "Privatperson" for a new
 * record or loads the record by id and copies it into the fields. Each text or combo edit
 * recomputes the preview through PDFLayoutCentral, and switching the address type shows or hides
 * the organisation fields and re-sizes the dialog. Saving inserts new records with status true,
 * but updates existing ones only when the form differs from the loaded snapshot, keeping their
 * stored status. For the record with id 1, an extra web field is stored in the application
 * configuration instead of the customer record.
 */
package gui.dialog;

import core.Config;
import core.LicenseChecker;

import gui.DesignTokens;
import gui.util.ProduktionDialogLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.sql.SQLException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import model.Kunde;

import service.KundeService;

import util.CommonUtils;
import util.KundeDisplayStrings;
import util.LogManager;
import util.PDFLayoutCentral;
import util.PLZAutoCompleteHelper;
import util.PhoneNumberFormatter;
import util.SvgLoader;
import util.UIUtils;

/**
 * Zweispaltiger Dialog zum Bearbeiten von Adressen mit strukturierten Feldern
 */
public class DialogAdresseBearbeitenStructured extends JDialog {
	
	/**
	 * Shared logger; here it records only load and save failures and a failed configuration write.
	 */
	private static final LogManager logger = LogManager.getInstance();
	
	/** Feste Dialogbreite. */
	private static final int DIALOG_WIDTH = 800;

	/** Breite der Vorschau-Spalte. */
	private static final int PREVIEW_COLUMN_WIDTH = 240;
	/** Mindesthöhe mind. 5 Zeilen sichtbar, zzgl. Panel-Padding. */
	private static final int PREVIEW_MIN_ROWS = 5;

	/** Einheitliche Höhe aller Eingabefelder. */
	private static final int FORM_INPUT_HEIGHT = 36;

	/**
	 * Chrome colours: primary tints only the info icon, border draws cards and separators, section
	 * background fills the type-card head and the preview card, tertiary greys the hint text.
	 */
	private static final Color COLOR_PRIMARY = new Color(24, 95, 165);
	private static final Color COLOR_BORDER = new Color(224, 224, 228);
	private static final Color COLOR_SECTION_BG = new Color(245, 245, 247);
	private static final Color COLOR_TEXT_TERTIARY = new Color(153, 153, 158);
	
	/**
	 * Customer id: -1 while creating, replaced by the id returned from the insert. Read by
	 * getKundenId and by the own-business check.
	 */
	private int kndId;
	/**
	 * Fixed at construction; it decides between insert and update in speichern, and it stays true
	 * even after a successful insert.
	 */
	private final boolean createMode;
	/**
	 * One service instance per dialog, used for loading, inserting and updating.
	 */
	private final KundeService kundeService;
	
	// Original-Daten für Änderungserkennung
	private Kunde kundeOriginal;
	
	// Adressart
	private JRadioButton rbPrivatperson;
	private JRadioButton rbFirma;
	private ButtonGroup addressTypeGroup;
	
	// Personenbezogene Felder
	private JTextField tfTitel;
	private JTextField tfName;           // Nachname
	private JTextField tfVorname;        // Vorname
	
	// Organisationsfelder
	private JTextField tfOrganisationsname;  // z. B. "Müller GmbH"
	private JTextField tfOrganisationszusatz;  // z. B. "Abteilung Buchhaltung"
	private JTextField tfOrganisationszusatz2;
	
	// AgroOffice / ERPTransfer: Kundennummer im externen Fremdsystem
	private JTextField tfAgroKundenNr;
	/**
	 * Created only when the license check in buildPreviewColumn passes, otherwise it stays null;
	 * tfAgroKundenNr itself is always created in initFormControls.
	 */
	private JPanel erpTransferPanel;
	
	// Adressfelder (gemeinsam)
	private JTextField tfAdresszusatz;
	private JTextField tfStrasse;              // Nur Straßenname
	private JTextField tfStrassennummer;       // Nur Hausnummer  
	private JTextField tfPostfach;
	private JTextField tfPostfachnummer;
	private JTextField tfPLZ;
	
	private JTextField tfTel1;
	private JTextField tfTel2;
	private JTextField tfEmail;
	private JTextField tfWeb;
	/**
	 * Value of the configuration key betrieb.web captured when the own-business record is loaded;
	 * it stays empty otherwise and is the baseline for hasBetriebWebChanged.
	 */
	private String webOriginal = "";
	
	// Auswahlfelder (Anrede und Ort editierbar) und Vorschau
	private JComboBox<String> cbAnrede;
	/**
	 * Editable and initially empty; ladeDaten adds the stored Ort as its item.
	 */
	private JComboBox<String> cbOrt;
	private JComboBox<String> cbLand;
	private JTextArea taVorschau;
	private JPanel organisationPanel;
	
	/** Bestandsadresse bearbeiten. */
	public DialogAdresseBearbeitenStructured(int kndId) {
		this((Frame) null, kndId, false);
	}
	
	/** Bestandsadresse bearbeiten, mit optionalem Parent-Frame. */
	public DialogAdresseBearbeitenStructured(Frame parent, int kndId) {
		this(parent, kndId, false);
	}
	
	/** Neuen Kunden anlegen. */
	public DialogAdresseBearbeitenStructured(Frame parent) {
		this(parent, -1, true);
	}
	
	private DialogAdresseBearbeitenStructured(Frame parent, int kndId, boolean createMode) {
		// The third argument makes the dialog modal, so setVisible(true) blocks the caller until
		// dispose, after which getKundenId can be read.
		super(parent, createMode ? "Neuen Kunden anlegen" : "Adresse bearbeiten", true);
		this.kndId = kndId;
		this.createMode = createMode;
		this.kundeService = new KundeService();
		
		// initUI must run before either branch, because both branches use the radio buttons, the
		// PLZ/Ort/Land controls and the preview area it creates.
		initUI();
		if (createMode) {
			rbPrivatperson.setSelected(true);
			// New records get PLZ autocompletion right away; for existing records ladeDaten wires
			// it only after the stored values are in the fields.
			PLZAutoCompleteHelper.setupPLZAutoComplete(tfPLZ, cbOrt, cbLand);
			// Re-runs visibility and preview now that a type is selected; during initUI neither
			// radio button was selected yet.
			updateFieldVisibility();
		} else {
			ladeDaten();
		}
	}
	
	private void initUI() {
		setLayout(new BorderLayout());
		// The content pane takes the application background, while the bordered shell below
		// carries the surface colour.
		getContentPane().setBackground(Config.getAppContentBgColor());

		JPanel shell = new JPanel(new BorderLayout());
		shell.setBackground(DesignTokens.BG_SURFACE);
		shell.setBorder(BorderFactory.createLineBorder(COLOR_BORDER, 1));
		// Order matters: buildBody creates every form control through buildFormColumn and
		// initFormControls, and the listeners attached below need those controls to exist.
		shell.add(buildDialogHeader(), BorderLayout.NORTH);
		shell.add(buildBody(), BorderLayout.CENTER);
		shell.add(buildFooter(), BorderLayout.SOUTH);
		add(shell, BorderLayout.CENTER);
		
		// Listener
		rbPrivatperson.addActionListener(e -> updateFieldVisibility());
		rbFirma.addActionListener(e -> updateFieldVisibility());
		attachPreviewListener(tfName);
		attachPreviewListener(tfVorname);
		attachPreviewListener(tfOrganisationsname);
		attachPreviewListener(tfOrganisationszusatz);
		attachPreviewListener(tfOrganisationszusatz2);
		attachPreviewListener(tfAdresszusatz);
		attachPreviewListener(tfStrasse);
		attachPreviewListener(tfStrassennummer);
		attachPreviewListener(tfPostfach);
		attachPreviewListener(tfPostfachnummer);
		attachPreviewListener(tfPLZ);
		// Action events cover picking an entry from a combo; typing into an editable combo is
		// caught by the editor listeners attached below.
		cbAnrede.addActionListener(e -> updatePreview());
		cbLand.addActionListener(e -> updatePreview());
		cbOrt.addActionListener(e -> updatePreview());
		// Typing into an editable combo changes only its editor's document, so the preview also
		// listens to that document to update on every keystroke.
		Component anredeEditor = cbAnrede.getEditor().getEditorComponent();
		if (anredeEditor instanceof JTextField) {
			attachPreviewListener((JTextField) anredeEditor);
		}
		Component ortEditor = cbOrt.getEditor().getEditorComponent();
		if (ortEditor instanceof JTextField) {
			attachPreviewListener((JTextField) ortEditor);
		}

		// No radio button is selected yet, so rbFirma reads false and the organisation panel
		// starts hidden; the dialog is not showing, so the resize branch inside is skipped.
		updateFieldVisibility();
		// Sizes the dialog to the content with the organisation panel hidden, before it is centred
		// relative to its owner.
		applyDialogSizeToContent();
		UIUtils.fitAndCenterDialog(this, getOwner(), 16);
	}
	
	/** Passt den Dialog an die Inhaltshöhe an; die Mindesthöhe ist auf 520 px begrenzt. */
	private void applyDialogSizeToContent() {
		// Invalidating first makes pack measure the current visibility state rather than a cached
		// layout.
		invalidate();
		pack();
		// The height never drops below the current height; the minimum height is capped at 520.
		// Example: content of 700 px gives a minimum of 800×520 and a size of 800×700, while 450
		// px gives a minimum and size of 800×450.
		int packedH = Math.max(getPreferredSize().height, getHeight());
		setMinimumSize(new Dimension(DIALOG_WIDTH, Math.min(packedH, 520)));
		setSize(DIALOG_WIDTH, packedH);
	}

	private JPanel buildDialogHeader() {
		// Single left-aligned title whose text depends on the mode, with a bottom rule separating
		// it from the body.
		JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		header.setBackground(DesignTokens.BG_SURFACE);
		header.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER),
				BorderFactory.createEmptyBorder(14, 20, 0, 20)));
		JLabel title = new JLabel(createMode ? "Neuen Kunden anlegen" : "Adresse bearbeiten");
		title.setFont(Config.getAppFontH5());
		title.setForeground(Config.getAppTextColor());
		header.add(title);
		return header;
	}

	private JPanel buildBody() {
		JPanel body = new JPanel(new BorderLayout());
		body.setBackground(DesignTokens.BG_SURFACE);
		body.setBorder(BorderFactory.createEmptyBorder(14, 20, 16, 20));
		// The form takes the remaining width in CENTER, while the preview column in EAST keeps its
		// preferred width.
		body.add(buildFormColumn(), BorderLayout.CENTER);
		body.add(buildPreviewColumn(), BorderLayout.EAST);
		return body;
	}

	private JScrollPane buildFormColumn() {
		// Vertical stack of label/field groups; the right matte border draws the separator between
		// the form and the preview.
		JPanel formCol = new JPanel();
		formCol.setLayout(new BoxLayout(formCol, BoxLayout.Y_AXIS));
		formCol.setBackground(DesignTokens.BG_SURFACE);
		formCol.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 0, 1, COLOR_BORDER),
				BorderFactory.createEmptyBorder(0, 0, 0, 20)));

		// Must run before the rows below, which place the controls it creates.
		initFormControls();

		formCol.add(buildTypeCard());
		formCol.add(Box.createVerticalStrut(12));
		formCol.add(buildFieldRow2(
				buildFieldGroup("Anrede", cbAnrede),
				buildFieldGroup("Titel", tfTitel)));
		formCol.add(Box.createVerticalStrut(12));
		formCol.add(buildFieldRow2(
				buildFieldGroup("Name", tfName),
				buildFieldGroup("Vorname", tfVorname)));
		formCol.add(Box.createVerticalStrut(12));

		// Holds all three organisation fields so updateFieldVisibility can hide them with one
		// call.
		organisationPanel = new JPanel();
		organisationPanel.setLayout(new BoxLayout(organisationPanel, BoxLayout.Y_AXIS));
		organisationPanel.setOpaque(false);
		organisationPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		organisationPanel.add(buildFieldRow2(
				buildFieldGroup("Organisationsname:", tfOrganisationsname),
				buildFieldGroup("Organisationszusatz:", tfOrganisationszusatz)));
		organisationPanel.add(Box.createVerticalStrut(12));
		organisationPanel.add(buildFieldGroup("Organisationszusatz 2", tfOrganisationszusatz2));
		formCol.add(organisationPanel);
		formCol.add(Box.createVerticalStrut(12));

		formCol.add(buildFieldGroup("Adresszusatz", tfAdresszusatz));
		formCol.add(Box.createVerticalStrut(12));
		formCol.add(buildFieldRow2(
				buildFieldGroup("Strasse", tfStrasse),
				buildFieldGroup("Hausnummer", tfStrassennummer)));
		formCol.add(Box.createVerticalStrut(12));
		formCol.add(buildFieldRow2(
				buildFieldGroup("Postfach", tfPostfach),
				buildFieldGroup("Nr.", tfPostfachnummer)));
		formCol.add(Box.createVerticalStrut(12));
		formCol.add(buildFieldRow2(
				buildFieldGroup("PLZ", tfPLZ),
				buildFieldGroup("Ort", cbOrt)));
		formCol.add(Box.createVerticalStrut(12));
		formCol.add(buildFieldGroup("Land", cbLand));
		formCol.add(Box.createVerticalStrut(12));
		formCol.add(buildFieldRow2(
				buildFieldGroup("Telefon 1", tfTel1),
				buildFieldGroup("Mobil", tfTel2)));
		formCol.add(Box.createVerticalStrut(12));
		formCol.add(buildFieldGroup("E-Mail", tfEmail));

		// kndId and createMode are already set by the constructor, so the web row appears only
		// when editing the record with id 1.
		if (isEigenbetriebAddress()) {
			formCol.add(Box.createVerticalStrut(12));
			formCol.add(buildFieldGroup("Web", tfWeb));
		}

		// Horizontal scrolling is disabled so the fields always shrink to the column width; a 16
		// px unit increment keeps wheel scrolling from feeling slow.
		JScrollPane scroll = new JScrollPane(formCol);
		scroll.setBorder(null);
		scroll.getViewport().setBackground(DesignTokens.BG_SURFACE);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		return scroll;
	}

	private void initFormControls() {
		rbPrivatperson = new JRadioButton("Privatperson");
		rbFirma = new JRadioButton("Organisation");
		rbPrivatperson.setFont(Config.getAppTextFont());
		rbFirma.setFont(Config.getAppTextFont());
		rbPrivatperson.setFocusPainted(false);
		rbFirma.setFocusPainted(false);
		rbPrivatperson.setOpaque(false);
		rbFirma.setOpaque(false);
		addressTypeGroup = new ButtonGroup();
		addressTypeGroup.add(rbPrivatperson);
		addressTypeGroup.add(rbFirma);

		// Editable, so free text is allowed; the displayed text is converted through
		// KundeDisplayStrings.anredeFuerDb for the preview, change detection and saving.
		cbAnrede = new JComboBox<>(new String[]{"", "Herr", "Frau", "Organisation"});
		cbAnrede.setEditable(true);

		cbOrt = new JComboBox<>();
		cbOrt.setEditable(true);

		// The country combo comes from CommonUtils; the code reads it back as a short code with
		// getSelectedLandKuerzel and sets it by name with getLandName.
		cbLand = CommonUtils.createDachLaenderComboBox();

		tfTitel = createFormTextField();
		tfName = createFormTextField();
		tfVorname = createFormTextField();
		tfOrganisationsname = createFormTextField();
		tfOrganisationszusatz = createFormTextField();
		tfOrganisationszusatz2 = createFormTextField();
		tfAgroKundenNr = createFormTextField();
		tfAdresszusatz = createFormTextField();
		tfStrasse = createFormTextField();
		tfStrassennummer = createFormTextField();
		tfPostfach = createFormTextField();
		tfPostfachnummer = createFormTextField();
		tfPLZ = createFormTextField();
		tfTel1 = createFormTextField();
		tfTel2 = createFormTextField();
		tfEmail = createFormTextField();
		tfWeb = createFormTextField();
		tfWeb.setToolTipText("Website des Betriebs, z. B. https://www.example.ch");

		styleFormCombo(cbAnrede);
		styleFormCombo(cbOrt);
		styleFormCombo(cbLand);
		// Ort gets a wider preferred width than the 120 px given by styleFormCombo, but may still
		// stretch horizontally at the fixed input height.
		cbOrt.setPreferredSize(new Dimension(160, FORM_INPUT_HEIGHT));
		cbOrt.setMaximumSize(new Dimension(Integer.MAX_VALUE, FORM_INPUT_HEIGHT));

		// Both phone fields get the shared phone formatting behaviour before any value is loaded
		// into them.
		PhoneNumberFormatter.setupPhoneNumberField(tfTel1);
		PhoneNumberFormatter.setupPhoneNumberField(tfTel2);
	}

	/** ADRESS-TYP über ganze Spaltenbreite. */
	private JPanel buildTypeCard() {
		JPanel card = new JPanel(new BorderLayout());
		card.setBackground(DesignTokens.BG_SURFACE);
		card.setBorder(BorderFactory.createLineBorder(COLOR_BORDER, 1));
		card.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		head.setBackground(COLOR_SECTION_BG);
		head.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER),
				BorderFactory.createEmptyBorder(7, 12, 7, 12)));
		JLabel headLabel = new JLabel("ADRESS-TYP");
		headLabel.setFont(Config.getAppFontH6());
		headLabel.setForeground(DesignTokens.TEXT_SECONDARY);
		head.add(headLabel);

		JPanel body = new JPanel(new FlowLayout(FlowLayout.LEFT, 18, 0));
		body.setOpaque(false);
		body.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
		body.add(rbPrivatperson);
		body.add(rbFirma);

		card.add(head, BorderLayout.NORTH);
		card.add(body, BorderLayout.CENTER);

		// The card is pinned to at least 64 px and to a fixed height, so the vertical BoxLayout
		// neither squeezes nor stretches it.
		Dimension pref = card.getPreferredSize();
		int h = Math.max(pref.height, 64);
		card.setPreferredSize(new Dimension(pref.width, h));
		card.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
		card.setMinimumSize(new Dimension(120, h));
		return card;
	}

	/** Label über Eingabefeld, spaltenfüllend. */
	private JPanel buildFieldGroup(String label, JComponent field) {
		JPanel group = new JPanel();
		group.setLayout(new BoxLayout(group, BoxLayout.Y_AXIS));
		group.setOpaque(false);
		group.setAlignmentX(Component.LEFT_ALIGNMENT);

		JLabel key = new JLabel(label);
		key.setFont(Config.getAppTextFont());
		key.setForeground(DesignTokens.TEXT_SECONDARY);
		key.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Etwas Zusatzbreite für das Label
		Dimension labelPref = key.getPreferredSize();
		// Adds 6 px to the label's preferred width, and its maximum height equals its preferred
		// height so the label never grows vertically.
		key.setPreferredSize(new Dimension(labelPref.width + 6, labelPref.height));
		key.setMaximumSize(new Dimension(Integer.MAX_VALUE, labelPref.height));

		// Host-Panel überträgt die Spaltenbreite auf das Eingabefeld.
		JPanel fieldHost = new JPanel(new BorderLayout());
		// A BorderLayout host stretches its CENTER child to the full host width, so fields of
		// different kinds fill the column alike.
		fieldHost.setOpaque(false);
		fieldHost.setAlignmentX(Component.LEFT_ALIGNMENT);
		Dimension hostSize = new Dimension(Integer.MAX_VALUE, FORM_INPUT_HEIGHT);
		fieldHost.setPreferredSize(new Dimension(120, FORM_INPUT_HEIGHT));
		fieldHost.setMinimumSize(new Dimension(80, FORM_INPUT_HEIGHT));
		fieldHost.setMaximumSize(hostSize);

		field.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The maximum size is set after the shared height helper, so the 36 px cap applies
		// whatever the helper set.
		ProduktionDialogLayout.applyGebindeFormFieldHeight(field);
		field.setMaximumSize(new Dimension(Integer.MAX_VALUE, FORM_INPUT_HEIGHT));
		fieldHost.add(field, BorderLayout.CENTER);

		group.add(key);
		group.add(Box.createVerticalStrut(4));
		group.add(fieldHost);

		// The group height is fixed to label + strut + input. Example: a 17 px label gives 17 + 4
		// + 36 = 57 px, so BoxLayout never stretches a group taller than that.
		int groupH = labelPref.height + 4 + FORM_INPUT_HEIGHT;
		group.setMaximumSize(new Dimension(Integer.MAX_VALUE, groupH));
		return group;
	}

	private JPanel buildFieldRow2(JPanel left, JPanel right) {
		// One row, two equal cells with a 12 px gap, so paired fields always split the width
		// evenly.
		JPanel row = new JPanel(new GridLayout(1, 2, 12, 0));
		row.setOpaque(false);
		row.setAlignmentX(Component.LEFT_ALIGNMENT);
		row.add(left);
		row.add(right);
		// Capping the maximum at the preferred height stops the parent's vertical BoxLayout from
		// stretching the row.
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
		return row;
	}

	private JTextField createFormTextField() {
		JTextField field = new JTextField();
		styleFormTextField(field);
		return field;
	}

	/**
	 * Every text field gets the same font and a 36 px height; preferred and minimum widths of 120
	 * and 80 px let the layout shrink fields before clipping them.
	 */
	private void styleFormTextField(JTextField field) {
		field.setFont(Config.getAppTextFont());
		Dimension size = new Dimension(120, FORM_INPUT_HEIGHT);
		field.setPreferredSize(size);
		field.setMinimumSize(new Dimension(80, FORM_INPUT_HEIGHT));
		field.setMaximumSize(new Dimension(Integer.MAX_VALUE, FORM_INPUT_HEIGHT));
	}

	/**
	 * Same sizing rules as styleFormTextField, applied to combos so they line up with the text
	 * fields.
	 */
	private void styleFormCombo(JComboBox<?> combo) {
		combo.setFont(Config.getAppTextFont());
		Dimension size = new Dimension(120, FORM_INPUT_HEIGHT);
		combo.setPreferredSize(size);
		combo.setMinimumSize(new Dimension(80, FORM_INPUT_HEIGHT));
		combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, FORM_INPUT_HEIGHT));
	}

	/** Vorschau-Spalte rechts. */
	private JPanel buildPreviewColumn() {
		JPanel previewCol = new JPanel(new BorderLayout(0, 0));
		previewCol.setBackground(DesignTokens.BG_SURFACE);
		previewCol.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
		// The preferred width is the 240 px content plus the 20 px left padding; the height of 0
		// does not matter because BorderLayout stretches an EAST component vertically.
		previewCol.setPreferredSize(new Dimension(PREVIEW_COLUMN_WIDTH + 20, 0));

		JPanel stack = new JPanel();
		stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
		stack.setOpaque(false);
		stack.setAlignmentX(Component.LEFT_ALIGNMENT);

		JLabel previewLabel = new JLabel("Vorschau (Adressblock)");
		previewLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
		previewLabel.setForeground(Config.getAppTextColor());
		previewLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		Font previewFont = Config.getAppTextFont();
		JLabel metricsProbe = new JLabel();
		metricsProbe.setFont(previewFont);
		// Measures the line height of the preview font on a temporary label so the minimum height
		// follows the font.
		int lineHeight = metricsProbe.getFontMetrics(previewFont).getHeight();
		int previewPad = 28;
		// Example: with a 16 px line height this is 16 × 5 + 28 = 108 px; the 28 matches the 14 px
		// top and bottom padding of the text area.
		int previewMinHeight = (lineHeight * PREVIEW_MIN_ROWS) + previewPad;

		taVorschau = new JTextArea();
		taVorschau.setEditable(false);
		taVorschau.setFocusable(false);
		// Wrapping at word boundaries keeps long address lines inside the 240 px card instead of
		// widening the column.
		taVorschau.setLineWrap(true);
		taVorschau.setWrapStyleWord(true);
		taVorschau.setRows(PREVIEW_MIN_ROWS);
		taVorschau.setFont(previewFont);
		taVorschau.setBackground(COLOR_SECTION_BG);
		taVorschau.setForeground(Config.getAppTextColor());
		taVorschau.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

		JPanel previewCard = new JPanel(new BorderLayout());
		previewCard.setBackground(COLOR_SECTION_BG);
		previewCard.setBorder(BorderFactory.createLineBorder(COLOR_BORDER, 1));
		previewCard.setAlignmentX(Component.LEFT_ALIGNMENT);
		previewCard.setMinimumSize(new Dimension(PREVIEW_COLUMN_WIDTH, previewMinHeight));
		previewCard.setPreferredSize(new Dimension(PREVIEW_COLUMN_WIDTH, previewMinHeight));
		// Fixed width of 240 px; the height may grow up to 220 px, or up to the minimum height if
		// that is larger.
		previewCard.setMaximumSize(new Dimension(PREVIEW_COLUMN_WIDTH, Math.max(previewMinHeight, 220)));
		previewCard.add(taVorschau, BorderLayout.CENTER);

		JPanel hintRow = new JPanel(new BorderLayout(6, 0));
		hintRow.setOpaque(false);
		hintRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		hintRow.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		// The icon is optional: if loading returns null, the hint is shown without it.
		ImageIcon infoIcon = SvgLoader.loadSvgIconTinted("/rsc/Icon/svg/info.svg", 13, COLOR_PRIMARY);
		if (infoIcon != null) {
			JLabel iconLabel = new JLabel(infoIcon);
			iconLabel.setVerticalAlignment(SwingConstants.TOP);
			hintRow.add(iconLabel, BorderLayout.WEST);
		}
		// The HTML wrapper lets the label wrap inside the narrow column.
		JLabel hint = new JLabel("<html>So erscheint die Adresse auf Dokumenten.</html>");
		hint.setFont(Config.getAppTextFont());
		hint.setForeground(COLOR_TEXT_TERTIARY);
		hintRow.add(hint, BorderLayout.CENTER);
		Dimension hintPref = hintRow.getPreferredSize();
		// Caps the hint row at the column width and at least 40 px height.
		hintRow.setMaximumSize(new Dimension(PREVIEW_COLUMN_WIDTH, Math.max(hintPref.height, 40)));

		stack.add(previewLabel);
		stack.add(Box.createVerticalStrut(10));
		stack.add(previewCard);
		stack.add(hintRow);

		// The block for the external customer number is shown only when the license check reports
		// the transfer as active.
		if (LicenseChecker.istErpTransferAktiv(null)) {
			stack.add(Box.createVerticalStrut(20));
			erpTransferPanel = new JPanel();
			erpTransferPanel.setLayout(new BoxLayout(erpTransferPanel, BoxLayout.Y_AXIS));
			erpTransferPanel.setOpaque(false);
			erpTransferPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			erpTransferPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder("ERPTransfer"),
					BorderFactory.createEmptyBorder(4, 6, 8, 6)));
			erpTransferPanel.add(buildFieldGroup("AgroOffice-Kundennummer", tfAgroKundenNr));
			erpTransferPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			Dimension erpPref = erpTransferPanel.getPreferredSize();
			// Pins the panel to a height of at least 84 px and the 240 px column width, in all
			// three size hints.
			int erpH = Math.max(erpPref.height, 84);
			erpTransferPanel.setPreferredSize(new Dimension(PREVIEW_COLUMN_WIDTH, erpH));
			erpTransferPanel.setMaximumSize(new Dimension(PREVIEW_COLUMN_WIDTH, erpH));
			erpTransferPanel.setMinimumSize(new Dimension(PREVIEW_COLUMN_WIDTH, erpH));
			stack.add(erpTransferPanel);
		}

		// Placing the stack in NORTH keeps it at its preferred height at the top, rather than
		// stretching it over the column.
		previewCol.add(stack, BorderLayout.NORTH);
		return previewCol;
	}

	/** Fuss: Abbrechen + Speichern, rechtsbündig. */
	private JPanel buildFooter() {
		// Cancel disposes the dialog without writing anything; Save runs speichern, which disposes
		// only after a successful write.
		JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		UIUtils.applyStandardAdminDialogFooterStyle(footer);
		JButton btnAbbrechen = UIUtils.createCancelButton("Abbrechen", 120);
		btnAbbrechen.addActionListener(e -> dispose());
		JButton btnSpeichern = UIUtils.createSaveButton("Speichern", 130);
		btnSpeichern.addActionListener(e -> speichern());
		footer.add(btnAbbrechen);
		footer.add(btnSpeichern);
		// Pressing Enter anywhere in the dialog triggers Save.
		getRootPane().setDefaultButton(btnSpeichern);
		return footer;
	}
	
	private void attachPreviewListener(JTextField tf) {
		// Every insert, remove or attribute change recomputes the whole preview, including changes
		// made by setText while ladeDaten fills the fields.
		tf.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { updatePreview(); }
			@Override public void removeUpdate(DocumentEvent e) { updatePreview(); }
			@Override public void changedUpdate(DocumentEvent e) { updatePreview(); }
		});
	}
	
	/** Zeilen einheitlich über {@link PDFLayoutCentral#baueAdresseZeilenWieLieferschein}. */
	private void updatePreview() {
		// Returns early while the preview area has not been built yet.
		if (taVorschau == null) {
			return;
		}
		boolean isFirma = rbFirma.isSelected();
		String anredeUi = UIUtils.getEditableComboText(cbAnrede);
		String ort = UIUtils.getEditableComboText(cbOrt);
		String landKuerzel = CommonUtils.getSelectedLandKuerzel(cbLand);
		
		// Street and house number are joined with one space. Example: "Hauptstrasse" and "12" give
		// "Hauptstrasse 12"; an empty street with "12" trims to "12"; an empty number leaves the
		// street unchanged.
		String strasseKomplett = tfStrasse.getText() != null ? tfStrasse.getText().trim() : "";
		String hausnr = tfStrassennummer.getText() != null ? tfStrassennummer.getText().trim() : "";
		if (!hausnr.isEmpty()) {
			strasseKomplett = (strasseKomplett + " " + hausnr).trim();
		}
		
		// The lines come from the same PDFLayoutCentral builder used for documents; the Anrede
		// goes in as its stored code, not as its display text.
		List<String> zeilen = PDFLayoutCentral.baueAdresseZeilenWieLieferschein(
				isFirma,
				KundeDisplayStrings.anredeFuerDb(anredeUi),
				tfOrganisationsname.getText(),
				tfOrganisationszusatz.getText(),
				tfOrganisationszusatz2 != null ? tfOrganisationszusatz2.getText() : null,
				tfVorname.getText(),
				tfName.getText(),
				strasseKomplett,
				tfAdresszusatz.getText(),
				tfPostfach.getText(),
				tfPostfachnummer.getText(),
				tfPLZ.getText(),
				ort,
				"");

		// PLZ counts only after trimming, so a PLZ of only spaces with an empty Ort does not
		// trigger the country handling below.
		boolean hatPlzOrt = !((tfPLZ.getText() != null ? tfPLZ.getText().trim() : "").isEmpty())
				|| !ort.isEmpty();
		if (hatPlzOrt && !zeilen.isEmpty()) {
			int last = zeilen.size() - 1;
			String letzte = zeilen.get(last);
			if (letzte != null && !letzte.isBlank()) {
				zeilen.remove(last);
				// The last line, which holds the place, is replaced by the lines that
				// PDFLayoutCentral builds from it and the selected country code, so the country
				// shows up in the preview.
				zeilen.addAll(PDFLayoutCentral.baueLetzteAdresszeilenMitLand(letzte.trim(), landKuerzel));
			}
		}
		
		// An empty line list shows a placeholder instead of an empty box; resetting the caret
		// keeps the view at the first line.
		taVorschau.setText(zeilen.isEmpty() ? "(Keine Adressdaten erfasst)" : String.join("\n", zeilen));
		taVorschau.setCaretPosition(0);
	}
	
	private void updateFieldVisibility() {
		// The radio state is read at call time, so this works for both the type listeners and the
		// calls at load time.
		boolean isFirma = rbFirma.isSelected();
		
		// Felder ein-/ausblenden (Werte werden NICHT gelöscht)
		
		// Organisationsfelder nur bei Firma
		if (organisationPanel != null) {
			// Hiding only changes visibility: the organisation values stay in their fields, and
			// baueKundeAusFormular decides whether they are saved.
			organisationPanel.setVisible(isFirma);
		}
		
		// Preview aktualisieren
		updatePreview();

		// Dialoggröße nach Sichtbarkeit neu berechnen; Position beibehalten.
		revalidate();
		// Resizing happens only while the dialog is on screen. Because the size can change, the
		// location is saved before and restored after, so the dialog does not jump.
		if (isShowing()) {
			Point loc = getLocation();
			applyDialogSizeToContent();
			setLocation(loc);
		}
		repaint();
	}
	
	private void ladeDaten() {
		try {
			// If no record is found, nothing is filled, kundeOriginal stays null and PLZ
			// autocompletion is not wired.
			Kunde kunde = kundeService.findById(kndId);
			if (kunde != null) {
				// Original für Änderungserkennung speichern
				kundeOriginal = kunde;
				
				// Adressart setzen
				boolean istOrganisation = kunde.isIstOrganisation();
				// Setting the radio button programmatically does not fire its action listener, so
				// visibility is refreshed explicitly further below.
				if (istOrganisation) {
					rbFirma.setSelected(true);
				} else {
					rbPrivatperson.setSelected(true);
				}
				
				// Anrede: DB-Code → Dropdown-Anzeige
				String anrede = kunde.getAnrede();
				if (anrede != null && !anrede.isEmpty()) {
					// The stored Anrede code is turned into its display text for the editable
					// combo; empty or null clears the combo.
					UIUtils.setEditableComboText(cbAnrede, KundeDisplayStrings.anredeAnzeige(anrede));
				} else {
					UIUtils.setEditableComboText(cbAnrede, "");
				}
				
				// Daten in Felder setzen
				tfTitel.setText(kunde.getTitel() != null ? kunde.getTitel() : "");
				tfOrganisationsname.setText(kunde.getOrganisationsname() != null ? kunde.getOrganisationsname() : "");
				tfOrganisationszusatz.setText(kunde.getOrganisationszusatz() != null ? kunde.getOrganisationszusatz() : "");
				tfOrganisationszusatz2.setText(kunde.getOrganisationszusatz2() != null ? kunde.getOrganisationszusatz2() : "");
				tfName.setText(kunde.getName() != null ? kunde.getName() : "");
				tfVorname.setText(kunde.getVorname() != null ? kunde.getVorname() : "");
				tfAdresszusatz.setText(kunde.getAdresszusatz() != null ? kunde.getAdresszusatz() : "");
				tfStrasse.setText(kunde.getStrasse() != null ? kunde.getStrasse() : "");
				tfStrassennummer.setText(kunde.getStrassennummer() != null ? kunde.getStrassennummer() : "");
				tfPostfach.setText(kunde.getPostfach() != null ? kunde.getPostfach() : "");
				tfPostfachnummer.setText(kunde.getPostfachnummer() != null ? kunde.getPostfachnummer() : "");

				String land = kunde.getLand();
				if (land != null && !land.isEmpty()) {
					// The combo is selected by the country name looked up from the stored code; an
					// empty code leaves the combo's default selection.
					cbLand.setSelectedItem(CommonUtils.getLandName(land));
				}
				
				tfPLZ.setText(kunde.getPlz() != null ? kunde.getPlz() : "");
				
				// Ort als Eintrag in die Combo übernehmen und auswählen
				String ort = kunde.getOrt();
				if (ort != null && !ort.isEmpty()) {
					// The empty Ort combo gets the stored place as an item so setSelectedItem can
					// select it.
					cbOrt.addItem(ort);
					cbOrt.setSelectedItem(ort);
				}
				
				tfTel1.setText(kunde.getTel1() != null ? kunde.getTel1() : "");
				tfTel2.setText(kunde.getTel2() != null ? kunde.getTel2() : "");
				tfEmail.setText(kunde.getEmail() != null ? kunde.getEmail() : "");
				// The web value for the own-business record comes from the configuration, not from
				// the customer record.
				if (isEigenbetriebAddress() && tfWeb != null) {
					webOriginal = Config.get("betrieb.web", "");
					tfWeb.setText(webOriginal);
				}

				// The stored external customer number is loaded whether or not its panel is shown.
				if (tfAgroKundenNr != null) {
					tfAgroKundenNr.setText(kunde.getAgroKundenNr() != null ? kunde.getAgroKundenNr() : "");
				}

				// Sichtbarkeit aktualisieren
				updateFieldVisibility();
				
				// Auto-Complete für PLZ/Ort einrichten, nachdem die Daten geladen wurden
				PLZAutoCompleteHelper.setupPLZAutoComplete(tfPLZ, cbOrt, cbLand);
			}
		} catch (SQLException e) {
			// A failed load is logged and reported; the dialog stays open with empty fields and
			// kundeOriginal null.
			logger.logError("Fehler beim Laden der Kundendaten", e);
			JOptionPane.showMessageDialog(
				UIUtils.dialogParent(this),
				"Fehler beim Laden der Kundendaten: " + e.getMessage(), 
				"Fehler", 
				JOptionPane.ERROR_MESSAGE
			);
		}
	}
	
	/**
	 * Prüft, ob sich KundenDaten gegenüber dem ursprünglichen Wert geändert haben
	 */
	private boolean hasKundenDatenChanged() {
		// Also true when an edit-mode load failed. speichernUpdate then fetches the record again
		// and reports it as not found if it is missing.
		if (kundeOriginal == null) return true; // Bei neuen Kunden immer speichern
		
		String ortAktuell = UIUtils.getEditableComboText(cbOrt);
		String ortOriginal = kundeOriginal.getOrt() != null ? kundeOriginal.getOrt().trim() : "";
		
		// The Anrede is compared as a stored code on both sides, so picking the display text that
		// matches the stored code counts as unchanged.
		String anredeAktuell = KundeDisplayStrings.anredeFuerDb(UIUtils.getEditableComboText(cbAnrede));
		String anredeOriginal = kundeOriginal.getAnrede() != null ? kundeOriginal.getAnrede().trim() : "";
		
		// The chain below returns true at the first difference; it covers the type, every text
		// field, Ort, country code, the external number when present and the web setting.
		String landAktuell = CommonUtils.getSelectedLandKuerzel(cbLand);
		String landOriginal = kundeOriginal.getLand() != null ? kundeOriginal.getLand().trim() : "";
		
		// Prüfe alle Felder auf Änderungen
		return rbFirma.isSelected() != kundeOriginal.isIstOrganisation() ||
			/** Vergleich Feld vs. DB mit Trim; null/leer wie im Dialog angezeigt. */
		       !eq(tfTitel.getText(), kundeOriginal.getTitel()) ||
		       !eq(anredeAktuell, anredeOriginal) ||
		       !eq(tfOrganisationsname.getText(), kundeOriginal.getOrganisationsname()) ||
		       !eq(tfOrganisationszusatz.getText(), kundeOriginal.getOrganisationszusatz()) ||
		       !eq(tfOrganisationszusatz2.getText(), kundeOriginal.getOrganisationszusatz2()) ||
		       !eq(tfName.getText(), kundeOriginal.getName()) ||
		       !eq(tfVorname.getText(), kundeOriginal.getVorname()) ||
		       !eq(tfStrasse.getText(), kundeOriginal.getStrasse()) ||
		       !eq(tfStrassennummer.getText(), kundeOriginal.getStrassennummer()) ||
		       !eq(tfAdresszusatz.getText(), kundeOriginal.getAdresszusatz()) ||
		       !eq(tfPostfach.getText(), kundeOriginal.getPostfach()) ||
		       !eq(tfPostfachnummer.getText(), kundeOriginal.getPostfachnummer()) ||
		       !eq(tfPLZ.getText(), kundeOriginal.getPlz()) ||
		       !eq(ortAktuell, ortOriginal) ||
		       !eq(landAktuell, landOriginal) ||
		       !eq(tfTel1.getText(), kundeOriginal.getTel1()) ||
		       !eq(tfTel2.getText(), kundeOriginal.getTel2()) ||
		       !eq(tfEmail.getText(), kundeOriginal.getEmail()) ||
		       (tfAgroKundenNr != null && !eq(tfAgroKundenNr.getText(), kundeOriginal.getAgroKundenNr())) ||
		       hasBetriebWebChanged();
	}
	
	/**
	 * Null and blank compare equal after trimming. Example: eq(null, "") and eq(" Meier ",
	 * "Meier") are both true, while eq("Meier", "Maier") is false.
	 */
	private static boolean eq(String a, String b) {
		String sa = a == null ? "" : a.trim();
		String sb = b == null ? "" : b.trim();
		return sa.equals(sb);
	}
	
	/**
	 * Dispatches on the fixed mode; after an insert the dialog is already disposed, so the mode
	 * never switches to update.
	 */
	private void speichern() {
		if (createMode) {
			speichernNeu();
		} else {
			speichernUpdate();
		}
	}

	/**
	 * Baut nur aus den Formularfeldern ein {@link Kunde} — ohne DB-Flags ({@code status}) zu ändern.
	 *
	 * @param id       {@code 0} bei Neuanlage
	 * @param status   bei {@code speichernNeu}: {@code true},
	 *                 bei Update: bisheriger DB-Status
	 * @return zu speichernde Entität
	 */
	private Kunde baueKundeAusFormular(int id, boolean status) {
		// Organisation fields are saved only for organisations; for a private person they are
		// saved as null even if values remain in the hidden fields.
		boolean isFirma = rbFirma.isSelected();
		String agro = null;
		if (tfAgroKundenNr != null) {
			String t = tfAgroKundenNr.getText() != null ? tfAgroKundenNr.getText().trim() : "";
			// A trimmed empty external number is stored as null instead of as an empty string.
			agro = t.isEmpty() ? null : t;
		}
		return new Kunde(
			id,
			isFirma,
			isFirma ? tfOrganisationsname.getText() : null,
			isFirma ? tfOrganisationszusatz.getText() : null,
			isFirma ? tfOrganisationszusatz2.getText() : null,
			tfTitel.getText(),
			KundeDisplayStrings.anredeFuerDb(UIUtils.getEditableComboText(cbAnrede)),
			tfName.getText(),
			tfVorname.getText(),
			tfStrasse.getText(),
			tfStrassennummer.getText(),
			tfAdresszusatz.getText(),
			tfPostfach.getText(),
			tfPostfachnummer.getText(),
			CommonUtils.getSelectedLandKuerzel(cbLand),
			tfPLZ.getText(),
			UIUtils.getEditableComboText(cbOrt),
			tfTel1.getText(),
			tfTel2.getText(),
			tfEmail.getText(),
			status,
			agro);
	}

	/** Neuanlage: erfolgreich → Meldung und Dialog schließen, bei Fehler nur Fehlermeldung. */
	private void speichernNeu() {
		try {
			/** status=true: Datensatz direkt nutzbar. */
			long neueId = kundeService.erstelleKunde(baueKundeAusFormular(0, true));
			// Only a positive id counts as success; zero or a negative value shows an error and
			// keeps the dialog open for another try.
			if (neueId > 0) {
				// Stores the new id, narrowed to int, so getKundenId returns it after the modal
				// dialog closes.
				kndId = (int) neueId;
				JOptionPane.showMessageDialog(
					UIUtils.dialogParent(this),
					"Kundendaten erfolgreich angelegt (ID: " + neueId + ").",
					"Erfolg",
					JOptionPane.INFORMATION_MESSAGE);
				dispose();
			} else {
				/** Keine gültige ID erhalten. */
				JOptionPane.showMessageDialog(
					UIUtils.dialogParent(this),
					"Fehler beim Anlegen des Kunden.",
					"Fehler",
					JOptionPane.ERROR_MESSAGE);
			}
		} catch (SQLException e) {
			// Database errors and any other exception are logged and shown separately; the dialog
			// stays open with the input intact.
			logger.logError("Fehler beim Speichern des neuen Kunden", e);
			JOptionPane.showMessageDialog(
				UIUtils.dialogParent(this),
				"Fehler beim Speichern: " + e.getMessage(),
				"Fehler",
				JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			logger.logError("Unerwarteter Fehler beim Speichern des neuen Kunden", e);
			JOptionPane.showMessageDialog(
				UIUtils.dialogParent(this),
				"Fehler beim Speichern: " + e.getMessage(),
				"Fehler",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Bestandskunde: nur bei echten Änderungen UPDATE, sonst Hinweis ohne Write. */
	private void speichernUpdate() {
		try {
			// Without a difference nothing is written; the dialog stays open after the notice.
			if (!hasKundenDatenChanged()) {
				/** Keine Last ohne Diff der strukturierten Felder. */
				JOptionPane.showMessageDialog(
					UIUtils.dialogParent(this),
					"Keine Änderungen vorgenommen.",
					"Hinweis",
					JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// The record is read again only to carry over its current status flag into the update.
			Kunde bestehend = kundeService.findById(kndId);
			if (bestehend == null) {
				JOptionPane.showMessageDialog(
					UIUtils.dialogParent(this),
					"Kunde mit ID " + kndId + " wurde nicht gefunden.",
					"Fehler",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
			/** status: unverändert aus DB übernehmen. */
			kundeService.aktualisiereKunde(baueKundeAusFormular(kndId, bestehend.isStatus()));
			// The configuration is written only after the database update succeeded; if the update
			// throws, the web value is not saved.
			persistBetriebWebIfEigenbetrieb();
			JOptionPane.showMessageDialog(
				UIUtils.dialogParent(this),
				"Kundendaten erfolgreich aktualisiert.",
				"Erfolg",
				JOptionPane.INFORMATION_MESSAGE);
			// Closing only on success lets the user correct the input after an error.
			dispose();
		} catch (SQLException e) {
			logger.logError("Fehler beim Speichern der Kundendaten", e);
			JOptionPane.showMessageDialog(
				UIUtils.dialogParent(this),
				"Fehler beim Speichern: " + e.getMessage(),
				"Fehler",
				JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			logger.logError("Unerwarteter Fehler beim Speichern der Kundendaten", e);
			JOptionPane.showMessageDialog(
				UIUtils.dialogParent(this),
				"Fehler beim Speichern: " + e.getMessage(),
				"Fehler",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/** ID des bearbeiteten bzw. angelegten Kunden; -1, solange im Anlegemodus nichts gespeichert wurde. */
	public int getKundenId() {
		// After a successful insert this returns the new id; after cancelling a new record it is
		// still -1.
		return kndId;
	}

	private static boolean isEigenbetriebAddress(int customerId, boolean create) {
		// Only the existing record with id 1 counts as the own-business address. New customers
		// never do, since they carry createMode true.
		return !create && customerId == 1;
	}

	private boolean isEigenbetriebAddress() {
		// Uses the current fields; in create mode the result stays false even after kndId gets the
		// new id, because createMode never changes.
		return isEigenbetriebAddress(kndId, createMode);
	}

	private boolean hasBetriebWebChanged() {
		// Outside the own-business record the web field never counts as a change.
		if (!isEigenbetriebAddress() || tfWeb == null) {
			return false;
		}
		// Trimmed comparison against the value captured at load, so only whitespace changes do not
		// count.
		return !eq(tfWeb.getText(), webOriginal);
	}

	private void persistBetriebWebIfEigenbetrieb() {
		if (!isEigenbetriebAddress() || tfWeb == null) {
			return;
		}
		// The trimmed text is stored, and an empty field stores an empty value rather than
		// removing the key.
		String web = tfWeb.getText() != null ? tfWeb.getText().trim() : "";
		Config.setValue("betrieb.web", web);
		// A failed properties save is only logged; the success message is still shown to the user.
		if (!Config.saveProperties()) {
			logger.logWarning("betrieb.web konnte nicht persistiert werden");
		}
	}
}
