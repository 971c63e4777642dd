/*
 * Shows a dialog that loads one customer by id, lets the user edit the customer type, names,
 * postal address and contact data, and writes the result back through KundeService. The
 * constructor builds every component in initUI first and then queues ladeDaten on the event queue,
 * because loading fills fields that initUI creates. Loading also records the mobile number and
 * e-mail address as a baseline. Document listeners compare against that baseline to show a
 * one-time change hint, and speichern uses it to decide whether SMS or e-mail verification is
 * required. On screens shorter than the threshold the sections are split into two wizard pages,
 * otherwise they sit in one scrolling form.
 */
package gui.dialog;

import core.Config;
import core.ExternalServicesConfig;

import gui.ClientWindowShape;
import gui.DesignTokens;
import gui.component.CustomDialog;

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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import model.Kunde;

import service.KundeService;

import util.BaseDialog;
import util.CommonUtils;
import util.InputValidator;
import util.KundeDisplayStrings;
import util.PLZAutoCompleteHelper;
import util.PhoneNumberFormatter;
import util.SvgLoader;
import util.ThemeColorUtils;
import util.UIUtils;

/**
 * Replaces everything BaseDialog put into contentPanel with its own header, body and footer card,
 * so layout set up by the base class is discarded.
 */
public class DialogAdresseBearbeiten extends BaseDialog {

	/**
	 * Key of the edited customer, used both to load and to reload the record before saving, and
	 * passed unchanged into the new Kunde.
	 */
	private int kndId;
	/**
	 * Set from the loaded customer and overwritten on every radio change by updateFieldVisibility;
	 * speichern reads rbFirma directly instead of this flag.
	 */
	private boolean istOrganisation; // true = Organisation
	/**
	 * Each dialog creates its own service instance; all database access in this class goes through
	 * it.
	 */
	private final KundeService kundeService;

	/**
	 * Neither radio button is selected until ladeDaten runs or the user clicks, because initUI
	 * selects none of them.
	 */
	private JRadioButton rbPrivatperson;
	private JRadioButton rbFirma;
	private ButtonGroup addressTypeGroup;

	/**
	 * Editable, so free text is possible; the shown text is converted to and from the stored value
	 * by KundeDisplayStrings.
	 */
	private JComboBox<String> cbAnrede;

	/**
	 * Organisation fields are saved only when Organisation is selected; otherwise null is written
	 * for them.
	 */
	private JTextField tfOrganisationsname;
	private JTextField tfOrganisationszusatz;
	/**
	 * Person name fields are saved only when Privatperson is selected; otherwise null is written
	 * for them.
	 */
	private JTextField tfName;
	private JTextField tfVorname;

	/**
	 * The street and house number fields take up one grid row of the address section.
	 */
	private JTextField tfStrasse;
	/**
	 * Protected by a DocumentFilter that only accepts digits followed by at most one letter, or an
	 * empty text.
	 */
	private JTextField tfStrassennummer;
	private JTextField tfAdresszusatz;
	/**
	 * Postfach label and field, together with the number pair, are shown or hidden as one unit by
	 * setPostfachExpanded.
	 */
	private JTextField tfPostfach;
	private JTextField tfPostfachnummer;
	private JLabel lblPostfach;
	private JLabel lblPostfachnummer;
	/**
	 * Visible exactly when the Postfach fields are hidden; clicking it expands them and hides
	 * itself.
	 */
	private JButton btnPostfachAnzeigen;
	/** Block Adresse – für revalidate/repaint nach Postfach-Toggle. */
	private JPanel adressePanel;
	/**
	 * PLZ, Ort and Land are linked by PLZAutoCompleteHelper only after ladeDaten has filled them.
	 */
	private JTextField tfPLZ;
	/**
	 * Starts without items; the loaded Ort is added as the only item, and further items come from
	 * the autocomplete helper.
	 */
	private JComboBox<String> cbOrt;
	/**
	 * Holds display names; speichern converts the selection back to a country code.
	 */
	private JComboBox<String> cbLand;
	private JTextField tfTel1;
	/**
	 * Mobile number; its text is checked against the loaded value for SMS verification and the
	 * change hint.
	 */
	private JTextField tfTel2;
	/**
	 * E-mail address; checked against the loaded value the same way as the mobile number.
	 */
	private JTextField tfEmail;

	/**
	 * Shown for organisations and hidden for private persons by updateFieldVisibility; privatPanel
	 * is always the opposite.
	 */
	private JPanel firmaPanel;
	private JPanel privatPanel;

	/**
	 * These wizard fields stay null in standard mode, where no navigation buttons exist to call
	 * showWizardPage.
	 */
	private CardLayout wizardCardLayout;
	private JPanel wizardCardPanel;
	private JPanel stepIndicatorContainer;
	private JButton btnWeiter;
	private JButton btnZurueck;
	/**
	 * Read at paint time by the step circles and connector lines, so changing it and repainting
	 * recolours the indicator.
	 */
	private int currentWizardStep = 0;
	private boolean isWizardMode = false;

	/**
	 * Compared with the full screen height in pixels: 768 selects wizard mode, 1080 selects the
	 * single scrolling form.
	 */
	private static final int WIZARD_THRESHOLD_HEIGHT = 850;
	/**
	 * Its length gives the number of step circles and the valid page range, 0 to 1; card names are
	 * built as "page" plus the index.
	 */
	private static final String[] WIZARD_PAGE_NAMES = { "Kunden-Daten", "Kontakt" };

	/** Höhe der Konzept-Combos (Anrede, Ort, Land). */
	private static final int CONCEPT_COMBO_HEIGHT_PX = 40;

	/** Optional: wird nach erfolgreichem Speichern ausgeführt. */
	private final Runnable nachErfolgreichemSpeichern;

	/** Optional: Eltern für SMS/E-Mail-Verifikationsdialoge; sonst Dialog-/Owner-Suche. */
	private final JFrame verificationParentFrame;
	/** Mobil/E-Mail beim Öffnen – für Hinweis bei Änderung am selben Formular. */
	private String mobilBeimLaden = "";
	/**
	 * Trimmed e-mail address at load time; trimmed field text equal to it never needs verification
	 * and never triggers the hint.
	 */
	private String emailBeimLaden = "";
	/**
	 * Keeps the change hint to one showing per change; it is reset when the field returns to the
	 * loaded value, so changing it again shows the hint again.
	 */
	private boolean mobilAenderungsinfoGezeigt;
	private boolean emailAenderungsinfoGezeigt;
	/**
	 * Only the last value verified in this dialog is kept; speichern sets the flag and value after
	 * a successful verification dialog.
	 */
	private boolean mobilVerifiziertInSession;
	private String mobilVerifizierterWert = "";
	private boolean emailVerifiziertInSession;
	private String emailVerifizierterWert = "";

	/**
	 * Delegates with no callback and no parent frame; the chain ends in the four-argument
	 * constructor with a decorated window.
	 */
	public DialogAdresseBearbeiten(int kndId) {
		this(kndId, null, null);
	}

	/**
	 * Delegates to the four-argument constructor with no parent frame and a decorated window.
	 */
	public DialogAdresseBearbeiten(int kndId, Runnable nachErfolgreichemSpeichern) {
		this(kndId, nachErfolgreichemSpeichern, null, false);
	}

	/**
	 * @param nachErfolgreichemSpeichern wird nach erfolgreichem Speichern per {@link SwingUtilities#invokeLater(Runnable)}
	 * ausgeführt (kann {@code null} sein).
	 * @param verificationParentFrame Rahmen für Verifikationsdialoge und Owner dieses Dialogs (kann {@code null} sein).
	 */
	public DialogAdresseBearbeiten(int kndId, Runnable nachErfolgreichemSpeichern,
			JFrame verificationParentFrame) {
		// Delegates with a decorated window; the frame serves as owner and as the parent for
		// verification dialogs.
		this(kndId, nachErfolgreichemSpeichern, verificationParentFrame, false);
	}

	/**
	 * @param useUndecoratedChrome {@code true}: Dialog ohne Fensterrahmen mit abgerundeten Ecken.
	 */
	public DialogAdresseBearbeiten(int kndId, Runnable nachErfolgreichemSpeichern,
			JFrame verificationParentFrame, boolean useUndecoratedChrome) {
		// The given frame, or null, becomes the owner passed to BaseDialog.
		super(verificationParentFrame != null ? verificationParentFrame : null, "Adresse bearbeiten", true);
		this.kndId = kndId;
		this.nachErfolgreichemSpeichern = nachErfolgreichemSpeichern;
		this.verificationParentFrame = verificationParentFrame;
		// The service is created before initUI, so the load queued below can use it.
		this.kundeService = new KundeService();

		// Loading-Dialog schließen, falls offen
		LoadingDialog.hideDialog(verificationParentFrame != null ? verificationParentFrame : null);

		// Must come before initUI, because pack() there makes the window displayable and the
		// decoration can no longer be changed after that.
		if (useUndecoratedChrome) {
			setUndecorated(true);
		}
		// initUI creates every field that ladeDaten and the listeners use, so it must run before
		// the queued load.
		initUI();
		// Queued instead of called directly, so loading runs on the event queue after construction
		// has finished.
		SwingUtilities.invokeLater(this::ladeDaten);

		// Loading-Dialog schließen, nachdem dieser Dialog geöffnet wurde
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Hides the loading dialog a second time once this window is actually open, in
				// case it was shown again in between.
				LoadingDialog.hideDialog(DialogAdresseBearbeiten.this);
			}
		});
		if (useUndecoratedChrome) {
			// Applied after initUI has set the final size, with a corner radius of 12.
			ClientWindowShape.applyRoundedFrame(this, 12);
		}
	}

	/**
	 * Lädt die Kundendaten aus der Datenbank und füllt die Felder.
	 */
	private void ladeDaten() {
		// A database error only shows a message; the dialog stays open with empty or partly filled
		// fields.
		try {
			Kunde kunde = kundeService.findById(kndId);
			// When no customer exists, nothing is filled, no message appears and
			// updateFieldVisibility is not called, so both name panels stay visible.
			if (kunde != null) {
				// setSelected does not fire the radio ActionListeners, so the panel switch is done
				// by the explicit updateFieldVisibility call at the end.
				istOrganisation = kunde.isIstOrganisation();
				if (istOrganisation) {
					rbFirma.setSelected(true);
				} else {
					rbPrivatperson.setSelected(true);
				}

				// Anrede: DB-Wert in Anzeigetext umwandeln
				UIUtils.setEditableComboText(cbAnrede, KundeDisplayStrings.anredeAnzeige(kunde.getAnrede()));

				// Each null value becomes an empty string so that setText never receives null.
				tfOrganisationsname.setText(kunde.getOrganisationsname() != null ? kunde.getOrganisationsname() : "");
				tfOrganisationszusatz.setText(
						kunde.getOrganisationszusatz() != null ? kunde.getOrganisationszusatz() : "");
				tfName.setText(kunde.getName() != null ? kunde.getName() : "");
				tfVorname.setText(kunde.getVorname() != null ? kunde.getVorname() : "");

				tfStrasse.setText(kunde.getStrasse() != null ? kunde.getStrasse() : "");
				// setText goes through the house number DocumentFilter as well, so the loaded
				// value is also subject to its digits-plus-optional-letter rule.
				tfStrassennummer.setText(
						kunde.getStrassennummer() != null ? kunde.getStrassennummer() : "");
				tfAdresszusatz.setText(kunde.getAdresszusatz() != null ? kunde.getAdresszusatz() : "");
				tfPostfach.setText(kunde.getPostfach() != null ? kunde.getPostfach() : "");
				tfPostfachnummer.setText(
						kunde.getPostfachnummer() != null ? kunde.getPostfachnummer() : "");
				// Postfach nur aufklappen, wenn bereits Werte vorhanden sind; sonst Button
				// „Möchten Sie ein Postfach angeben?“ anzeigen
				boolean postfachBefuellt = (kunde.getPostfach() != null && !kunde.getPostfach().trim().isEmpty())
						|| (kunde.getPostfachnummer() != null && !kunde.getPostfachnummer().trim().isEmpty());
				// Whitespace-only values count as empty: a Postfach of "  " keeps the section
				// collapsed, although its text is still placed in the hidden field.
				setPostfachExpanded(postfachBefuellt);
				tfPLZ.setText(kunde.getPlz() != null ? kunde.getPlz() : "");

				// Ort als Item hinzufügen und selektieren
				String ort = kunde.getOrt();
				// Adds the loaded Ort as an item first, because the combo has no items to select
				// from.
				if (ort != null && !ort.isEmpty()) {
					cbOrt.addItem(ort);
					cbOrt.setSelectedItem(ort);
				}

				String land = kunde.getLand();
				if (land != null && !land.isEmpty()) {
					// The stored value is a country code; CommonUtils turns it into the display
					// name that the combo holds.
					cbLand.setSelectedItem(CommonUtils.getLandName(land));
				}

				// Autocomplete erst nach dem Befüllen von PLZ, Ort und Land einrichten
				PLZAutoCompleteHelper.setupPLZAutoComplete(tfPLZ, cbOrt, cbLand);

				// Queued so the editor's font and border are applied again after the events caused
				// by the autocomplete setup.
				SwingUtilities.invokeLater(() -> styleEditableComboEditor(cbOrt));

				tfTel1.setText(kunde.getTel1() != null ? kunde.getTel1() : "");

				String tel2Raw = kunde.getTel2() != null ? kunde.getTel2() : "";
				String emailRaw = kunde.getEmail() != null ? kunde.getEmail() : "";
				// The baseline is recorded before the fields are filled, so the listener calls
				// caused by setText compare the loaded text with itself and show no hint.
				kontaktKontextVorKontaktFeldernSetzen(tel2Raw, emailRaw);
				tfTel2.setText(tel2Raw);
				tfEmail.setText(emailRaw);

				// Shows firmaPanel or privatPanel to match the selected radio button.
				updateFieldVisibility();
			}
		} catch (SQLException e) {
			// Any failure during loading, whether SQL or not, is reported here and the dialog
			// stays open.
			CustomDialog.showError(this, "Fehler", "Fehler beim Laden der Kundendaten: " + e.getMessage());
		} catch (Exception e) {
			CustomDialog.showError(this, "Fehler", "Fehler beim Laden der Kundendaten: " + e.getMessage());
		}
	}

	/**
	 * The null guard returns early if the Postfach components have not been created yet.
	 */
	private void setPostfachExpanded(boolean expanded) {
		if (lblPostfach == null || btnPostfachAnzeigen == null) {
			return;
		}
		lblPostfach.setVisible(expanded);
		tfPostfach.setVisible(expanded);
		lblPostfachnummer.setVisible(expanded);
		tfPostfachnummer.setVisible(expanded);
		// The link button is the inverse of the fields, so exactly one of them is visible.
		btnPostfachAnzeigen.setVisible(!expanded);
		// adressePanel is still null during the call from initUI, so no revalidation happens then;
		// later calls relayout the whole address card.
		if (adressePanel != null) {
			adressePanel.revalidate();
			adressePanel.repaint();
		}
	}

	/** Nach dem Laden: Mobil/E-Mail für spätere Änderungshinweise merken. */
	private void kontaktKontextVorKontaktFeldernSetzen(String tel2Raw, String emailRaw) {
		// Baselines are trimmed to match the trimmed comparisons. Every call clears all hint and
		// verification state, so a fresh load starts with nothing verified.
		this.mobilBeimLaden = tel2Raw != null ? tel2Raw.trim() : "";
		this.emailBeimLaden = emailRaw != null ? emailRaw.trim() : "";
		this.mobilAenderungsinfoGezeigt = false;
		this.emailAenderungsinfoGezeigt = false;
		this.mobilVerifiziertInSession = false;
		this.mobilVerifizierterWert = "";
		this.emailVerifiziertInSession = false;
		this.emailVerifizierterWert = "";
	}

	/** Parent für SMS-/E-Mail-Verifikationsdialoge. */
	private JFrame getVerificationParentFrame() {
		// Search order: the explicit frame, then the owner chain, then the chain starting at the
		// window ancestor; returns null if no JFrame is found.
		if (verificationParentFrame != null) {
			return verificationParentFrame;
		}
		// Walks up through nested owners, so a dialog owned by another dialog still finds the top
		// frame.
		for (Window w = getOwner(); w != null; w = w.getOwner()) {
			if (w instanceof JFrame) {
				return (JFrame) w;
			}
		}
		for (Window aw = SwingUtilities.getWindowAncestor(this); aw != null; aw = aw.getOwner()) {
			if (aw instanceof JFrame) {
				return (JFrame) aw;
			}
		}
		return null;
	}

	/**
	 * SMS verification is mandatory only when it is both available and required by configuration.
	 */
	private static boolean istSmsVerifikationPflicht() {
		return ExternalServicesConfig.isSMSVerificationAvailable()
				&& ExternalServicesConfig.isSMSVerificationRequired();
	}

	/**
	 * E-mail verification is mandatory only when it is both enabled and required by configuration.
	 */
	private static boolean istEmailVerifikationPflicht() {
		return ExternalServicesConfig.isEmailVerificationEnabled()
				&& ExternalServicesConfig.isEmailVerificationRequired();
	}

	/**
	 * Expects the trimmed, non-null text as speichern passes it, since it is compared with the
	 * trimmed baseline.
	 */
	private boolean brauchtMobilVerifikationVorSpeichern(String tel2) {
		// An empty mobile number never asks for verification here. speichern rejects an empty
		// number separately before calling this. The number loaded with the customer is unchanged
		// and needs no new verification.
		if (!istSmsVerifikationPflicht() || tel2.isEmpty() || tel2.equals(mobilBeimLaden)) {
			return false;
		}
		// For a changed number, verification is skipped only when this session already verified
		// exactly this value. Only the last verified value is kept: verify A, change to B and back
		// to A, and no new verification is needed. Verify A, then B, and going back to A needs
		// verification again.
		return !mobilVerifiziertInSession || !tel2.equals(mobilVerifizierterWert);
	}

	private boolean brauchtEmailVerifikationVorSpeichern(String email) {
		if (!istEmailVerifikationPflicht() || email.isEmpty() || email.equals(emailBeimLaden)) {
			return false;
		}
		return !emailVerifiziertInSession || !email.equals(emailVerifizierterWert);
	}

	/**
	 * Runs on every document change of the mobile field and does nothing when SMS verification is
	 * not mandatory.
	 */
	private void checkMobilAenderungsinfo() {
		if (!istSmsVerifikationPflicht()) {
			return;
		}
		String t = tfTel2.getText().trim();
		// Back at the loaded value, the hint may be shown again on the next change.
		if (t.equals(mobilBeimLaden)) {
			mobilAenderungsinfoGezeigt = false;
			return;
		}
		if (!mobilAenderungsinfoGezeigt) {
			mobilAenderungsinfoGezeigt = true;
			// Queued so the info dialog opens after the current document notification has
			// finished, not inside it.
			SwingUtilities.invokeLater(() -> CustomDialog.showInfo(
					DialogAdresseBearbeiten.this, "Hinweis",
					"Die Mobilnummer wurde geändert. Beim Speichern ist eine erneute SMS-Verifizierung erforderlich."));
		}
	}

	/**
	 * Mirrors the mobile hint for the e-mail field, using its own flag and baseline.
	 */
	private void checkEmailAenderungsinfo() {
		if (!istEmailVerifikationPflicht()) {
			return;
		}
		String em = tfEmail.getText().trim();
		if (em.equals(emailBeimLaden)) {
			emailAenderungsinfoGezeigt = false;
			return;
		}
		if (!emailAenderungsinfoGezeigt) {
			emailAenderungsinfoGezeigt = true;
			SwingUtilities.invokeLater(() -> CustomDialog.showInfo(
					DialogAdresseBearbeiten.this, "Hinweis",
					"Die E-Mail-Adresse wurde geändert. Beim Speichern ist eine erneute E-Mail-Verifizierung erforderlich."));
		}
	}

	/**
	 * Called once from initUI after tfTel2 and tfEmail exist; all three document event types run
	 * the same check.
	 */
	private void installKontaktAenderungsHinweise() {
		DocumentListener mobilDoc = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				checkMobilAenderungsinfo();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				checkMobilAenderungsinfo();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				checkMobilAenderungsinfo();
			}
		};
		DocumentListener emailDoc = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				checkEmailAenderungsinfo();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				checkEmailAenderungsinfo();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				checkEmailAenderungsinfo();
			}
		};
		tfTel2.getDocument().addDocumentListener(mobilDoc);
		tfEmail.getDocument().addDocumentListener(emailDoc);
	}

	/**
	 * Only switches visibility; text typed into the hidden panel stays in its fields but is not
	 * saved.
	 */
	private void updateFieldVisibility() {
		boolean isFirma = rbFirma.isSelected();

		// Firmenfelder anzeigen/ausblenden
		firmaPanel.setVisible(isFirma);
		privatPanel.setVisible(!isFirma);

		istOrganisation = isFirma;

		// Revalidates the whole dialog, because switching panels changes the height of the data
		// section.
		revalidate();
		repaint();
	}

	/**
	 * Builds four section cards, picks wizard or standard layout, rebuilds contentPanel, then
	 * packs and computes size and position.
	 */
	private void initUI() {
		// Haupt-Layout mit BoxLayout Y-Axis
		JPanel formContent = new JPanel();
		formContent.setLayout(new BoxLayout(formContent, BoxLayout.Y_AXIS));
		formContent.setOpaque(false);
		formContent.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

		// ============ KUNDEN-TYP (Radiobuttons) ============
		JPanel kundenTypInner = new JPanel(new GridBagLayout());
		// Each inner grid gets an opaque surface background, so the section cards show the same
		// colour behind their fields.
		styleConceptFormGrid(kundenTypInner);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		// Column 0 holds the label with no extra width; column 1 with weightx 1.0 takes all
		// remaining width.
		kundenTypInner.add(conceptFieldLabel("Adresstyp:"), gbc);

		rbPrivatperson = new JRadioButton("Privatperson");
		rbFirma = new JRadioButton("Organisation");
		rbPrivatperson.setFont(Config.getAppTextFont());
		rbFirma.setFont(Config.getAppTextFont());

		// Radiobuttons transparent, damit der Hintergrund sichtbar bleibt
		rbPrivatperson.setOpaque(false);
		// Not opaque, so the panel background shows through; the background colour is set anyway.
		rbFirma.setOpaque(false);
		rbPrivatperson.setBackground(DesignTokens.BG_SURFACE);
		rbFirma.setBackground(DesignTokens.BG_SURFACE);
		rbPrivatperson.setFocusPainted(false);
		rbFirma.setFocusPainted(false);

		// The group makes the two choices mutually exclusive.
		addressTypeGroup = new ButtonGroup();
		addressTypeGroup.add(rbPrivatperson);
		addressTypeGroup.add(rbFirma);

		JPanel addressTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		addressTypePanel.setOpaque(false);
		addressTypePanel.add(rbPrivatperson);
		addressTypePanel.add(rbFirma);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		kundenTypInner.add(addressTypePanel, gbc);

		// These listeners fire only on user action, not on setSelected from ladeDaten.
		rbPrivatperson.addActionListener(e -> updateFieldVisibility());
		rbFirma.addActionListener(e -> updateFieldVisibility());

		// Wraps the grid in a card with a title bar; the same wrapper is reused for every section.
		JPanel kundenTypPanel = wrapConceptSection("Kunden-Typ", kundenTypInner);
		formContent.add(kundenTypPanel);
		formContent.add(Box.createVerticalStrut(10));

		// ============ KUNDEN-DATEN ============
		JPanel kundenDatenInner = new JPanel(new GridBagLayout());
		styleConceptFormGrid(kundenDatenInner);
		// Each section gets fresh constraints, so settings from the previous grid do not carry
		// over.
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		int row = 0;

		// ----- FIRMA-FELDER -----
		firmaPanel = new JPanel(new GridBagLayout());
		// Opaker Hintergrund
		firmaPanel.setBackground(DesignTokens.BG_SURFACE);
		// The nested panel is opaque so that hiding and showing it repaints with the surface
		// colour.
		firmaPanel.setOpaque(true);
		GridBagConstraints gbcF = new GridBagConstraints();
		gbcF.insets = new Insets(5, 5, 5, 5);
		gbcF.fill = GridBagConstraints.HORIZONTAL;
		gbcF.anchor = GridBagConstraints.WEST;
		gbcF.gridx = 0;
		gbcF.gridy = 0;
		gbcF.weightx = 0;
		firmaPanel.add(createStyledLabel("Organisationsname:", true), gbcF);
		tfOrganisationsname = createStyledTextField("", 20);
		gbcF.gridx = 1;
		gbcF.weightx = 1.0;
		firmaPanel.add(tfOrganisationsname, gbcF);

		gbcF.gridx = 0;
		gbcF.gridy = 1;
		gbcF.weightx = 0;
		firmaPanel.add(createStyledLabel("Organisationszusatz:", false), gbcF);
		tfOrganisationszusatz = createStyledTextField("", 20);
		gbcF.gridx = 1;
		gbcF.weightx = 1.0;
		firmaPanel.add(tfOrganisationszusatz, gbcF);

		// The organisation panel spans both columns of the outer grid, as its own label and field
		// columns are nested inside it.
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		kundenDatenInner.add(firmaPanel, gbc);
		row++;

		// Anrede
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		kundenDatenInner.add(conceptFieldLabel("Anrede"), gbc);
		// The empty first item allows no form of address.
		cbAnrede = new JComboBox<>(new String[] { "", "Herr", "Frau", "Organisation", "Familie" });
		cbAnrede.setEditable(true);
		cbAnrede.setFont(Config.getAppTextFont());
		// The preferred height comes from CONCEPT_COMBO_HEIGHT_PX, like the other concept combos.
		cbAnrede.setPreferredSize(new Dimension(200, CONCEPT_COMBO_HEIGHT_PX));
		applyConceptComboStyle(cbAnrede);
		gbc.gridx = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		kundenDatenInner.add(cbAnrede, gbc);
		row++;

		// ----- PRIVATPERSON-FELDER -----
		privatPanel = new JPanel(new GridBagLayout());
		// Opaker Hintergrund
		privatPanel.setBackground(DesignTokens.BG_SURFACE);
		privatPanel.setOpaque(true);
		GridBagConstraints gbcP = new GridBagConstraints();
		gbcP.insets = new Insets(5, 5, 5, 5);
		gbcP.fill = GridBagConstraints.HORIZONTAL;
		gbcP.anchor = GridBagConstraints.WEST;
		gbcP.gridx = 0;
		gbcP.gridy = 0;
		gbcP.weightx = 0;
		// Four columns in one row: the surname and first name fields share the extra width
		// equally, 0.5 each.
		privatPanel.add(createStyledLabel("Nachname:", true), gbcP);
		tfName = createStyledTextField("", 15);
		gbcP.gridx = 1;
		gbcP.weightx = 0.5;
		privatPanel.add(tfName, gbcP);

		gbcP.gridx = 2;
		gbcP.weightx = 0;
		privatPanel.add(createStyledLabel("Vorname:", true), gbcP);
		tfVorname = createStyledTextField("", 15);
		gbcP.gridx = 3;
		gbcP.weightx = 0.5;
		privatPanel.add(tfVorname, gbcP);

		// Placed in the row below Anrede and spanning both columns, like the organisation panel.
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		kundenDatenInner.add(privatPanel, gbc);
		row++;

		JPanel kundenDatenPanel = wrapConceptSection("Kunden-Daten", kundenDatenInner);
		formContent.add(kundenDatenPanel);
		formContent.add(Box.createVerticalStrut(10));

		// ============ ADRESSE ============
		JPanel adresseInner = new JPanel(new GridBagLayout());
		styleConceptFormGrid(adresseInner);
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		row = 0;

		// Stra\u00dfe + Hausnummer
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		adresseInner.add(createStyledLabel("Strasse:", true), gbc);
		tfStrasse = createStyledTextField("", 20);
		gbc.gridx = 1;
		// Extra width is split 0.6 to street and 0.2 to house number.
		gbc.weightx = 0.6;
		adresseInner.add(tfStrasse, gbc);

		gbc.gridx = 2;
		gbc.weightx = 0;
		adresseInner.add(createStyledLabel("Hausnummer:", false), gbc);
		tfStrassennummer = createStyledTextField("", 6);
		// Filter: Nur Zahlen und optionaler Buchstabe am Ende erlaubt
		AbstractDocument strassennummerDoc = (AbstractDocument) tfStrassennummer.getDocument();
		// Checks the whole text as it would be after the change, not just the typed characters.
		strassennummerDoc.setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String string,
					AttributeSet attr) throws BadLocationException {
				// An insert of null is ignored.
				if (string == null)
					return;
				String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
				// Builds the prospective text by inserting at the caret offset.
				String newText = currentText.substring(0, offset) + string
						+ currentText.substring(offset);

				// Pattern: mindestens eine Ziffer, optionaler Buchstabe am Ende
				// Erlaubt: 1, 12, 1a, 12a
				// Nicht erlaubt: a1, abc, etc.
				if (newText.matches("^[0-9]+[a-zA-Z]?$")) {
					// Example: "12" plus "a" gives "12a" and is accepted; "12a" plus "b", or "a"
					// into an empty field, is rejected and nothing changes.
					super.insertString(fb, offset, string, attr);
				} else {
					// Versuche nur gültige Zeichen einzufügen
					if (string.matches("[0-9a-zA-Z]")) {
						String testText = currentText.substring(0, offset) + string
								+ currentText.substring(offset);
						if (testText.matches("^[0-9]+[a-zA-Z]?$")) {
							super.insertString(fb, offset, string, attr);
						}
					}
				}
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text,
					AttributeSet attrs) throws BadLocationException {
				// A null replacement is treated as a pure deletion.
				if (text == null)
					text = "";

				String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
				// Example: deleting "a" from "12a" leaves "12" and is allowed, while deleting "12"
				// would leave "a" and is blocked.
				String newText = currentText.substring(0, offset) + text
						+ currentText.substring(offset + length);

				// An empty result is allowed so the field can be cleared completely, including by
				// setText.
				if (newText.isEmpty() || newText.matches("^[0-9]+[a-zA-Z]?$")) {
					super.replace(fb, offset, length, text, attrs);
				} else {
					// Versuche nur gültige Zeichen zu ersetzen
					if (text.matches("[0-9a-zA-Z]*")) {
						String testText = currentText.substring(0, offset) + text
								+ currentText.substring(offset + length);
						if (testText.isEmpty() || testText.matches("^[0-9]+[a-zA-Z]?$")) {
							super.replace(fb, offset, length, text, attrs);
						}
					}
				}
			}
		});
		gbc.gridx = 3;
		// The house number gets 0.2 of the extra width, beside the street field's 0.6.
		gbc.weightx = 0.2;
		adresseInner.add(tfStrassennummer, gbc);
		row++;

		// Adresszusatz
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		adresseInner.add(createStyledLabel("Adresszusatz:", false), gbc);
		tfAdresszusatz = createStyledTextField("", 20);
		gbc.gridx = 1;
		// Spans columns 1 to 3, the full width after the label.
		gbc.gridwidth = 3;
		gbc.weightx = 1.0;
		adresseInner.add(tfAdresszusatz, gbc);
		row++;

		// Postfach (optional – standardmäßig ausgeblendet)
		gbc.gridx = 0;
		// The Postfach rows start hidden; setPostfachExpanded shows them.
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		lblPostfach = createStyledLabel("Postfach:", false);
		adresseInner.add(lblPostfach, gbc);
		tfPostfach = createStyledTextField("", 20);
		gbc.gridx = 1;
		gbc.gridwidth = 3;
		gbc.weightx = 1.0;
		adresseInner.add(tfPostfach, gbc);
		row++;

		// Postfach-Nummer (optional – standardmäßig ausgeblendet)
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		lblPostfachnummer = createStyledLabel("Postfachnummer:", false);
		adresseInner.add(lblPostfachnummer, gbc);
		tfPostfachnummer = createStyledTextField("", 20);
		gbc.gridx = 1;
		gbc.gridwidth = 3;
		gbc.weightx = 1.0;
		adresseInner.add(tfPostfachnummer, gbc);
		row++;

		// Link-Button zum Aufklappen des Postfach-Bereichs
		btnPostfachAnzeigen = new JButton("<html><u>Möchten Sie ein Postfach angeben?</u></html>");
		// Styled as a text link: no border, no fill, hand cursor and theme colour.
		btnPostfachAnzeigen.setFont(Config.getAppTextFont());
		btnPostfachAnzeigen.setForeground(Config.getAppButtonThemeColor());
		btnPostfachAnzeigen.setBorderPainted(false);
		btnPostfachAnzeigen.setContentAreaFilled(false);
		btnPostfachAnzeigen.setFocusPainted(false);
		btnPostfachAnzeigen.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		btnPostfachAnzeigen.setHorizontalAlignment(SwingConstants.LEFT);
		// There is no matching control to collapse the section again.
		btnPostfachAnzeigen.addActionListener(e -> setPostfachExpanded(true));
		gbc.gridx = 0;
		gbc.gridy = row;
		// Spans all four columns, and the width is reset to 1 right after so later rows start
		// clean.
		gbc.gridwidth = 4;
		gbc.weightx = 1.0;
		adresseInner.add(btnPostfachAnzeigen, gbc);
		gbc.gridwidth = 1;
		row++;

		// Initial: Postfach-Bereich eingeklappt
		setPostfachExpanded(false);

		// PLZ + Ort
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		adresseInner.add(createStyledLabel("PLZ:", true), gbc);
		tfPLZ = createStyledTextField("", 8);
		gbc.gridx = 1;
		// weightx 0 keeps the PLZ field at its preferred width.
		gbc.weightx = 0;
		adresseInner.add(tfPLZ, gbc);

		gbc.gridx = 2;
		gbc.weightx = 0;
		adresseInner.add(createStyledLabel("Ort:", true), gbc);
		cbOrt = new JComboBox<>();
		cbOrt.setEditable(true);
		applyConceptComboStyle(cbOrt);
		// Preferred width 300 and minimum 120, at the concept combo height.
		cbOrt.setPreferredSize(new Dimension(300, CONCEPT_COMBO_HEIGHT_PX));
		cbOrt.setMinimumSize(new Dimension(120, CONCEPT_COMBO_HEIGHT_PX));
		styleEditableComboEditor(cbOrt);
		// FlowLayout host keeps the combo at its preferred width instead of letting the grid
		// stretch it.
		JPanel ortComboHost = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		ortComboHost.setOpaque(false);
		ortComboHost.add(cbOrt);
		gbc.gridx = 3;
		gbc.weightx = 1.0;
		adresseInner.add(ortComboHost, gbc);
		row++;

		// Land
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		adresseInner.add(createStyledLabel("Land:", true), gbc);
		// The country combo and its items come from CommonUtils.
		cbLand = CommonUtils.createDachLaenderComboBox();
		cbLand.setPreferredSize(new Dimension(200, CONCEPT_COMBO_HEIGHT_PX));
		applyConceptComboStyle(cbLand);
		gbc.gridx = 1;
		gbc.gridwidth = 3;
		gbc.weightx = 1.0;
		adresseInner.add(cbLand, gbc);
		row++;

		// Hinweis-Label für Adresse
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 4;
		gbc.weightx = 1.0;
		JLabel hinweisAdresse = new JLabel("Bitte geben Sie mindestens eine Strasse oder ein Postfach an.");
		hinweisAdresse.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
		hinweisAdresse.setForeground(Config.getAppLabelDisabledColor());
		adresseInner.add(hinweisAdresse, gbc);

		JPanel adresseOuter = wrapConceptSection("Adresse", adresseInner);
		// Keeps the outer card, so setPostfachExpanded relayouts the whole address section.
		adressePanel = adresseOuter;

		formContent.add(adresseOuter);
		formContent.add(Box.createVerticalStrut(10));

		// ============ KONTAKT ============
		JPanel kontaktInner = new JPanel(new GridBagLayout());
		styleConceptFormGrid(kontaktInner);
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		row = 0;

		// Icons laden
		Icon icPhone = SvgLoader.loadSvgIcon("/rsc/Icon/svg/phone-call.svg", 20, 20);
		// A load that returns null leaves an empty icon tile, see createDialogKontaktIconCell.
		Icon icMobile = SvgLoader.loadSvgIcon("/rsc/Icon/svg/mobile-button.svg", 20, 20);
		Icon icMail = SvgLoader.loadSvgIcon("/rsc/Icon/svg/envelope.svg", 20, 20);

		// Telefon – Icon links
		tfTel1 = createStyledTextField("", 20);
		// Applies PhoneNumberFormatter's setup to the landline field; the mobile field gets the
		// same setup.
		PhoneNumberFormatter.setupPhoneNumberField(tfTel1);
		// Returns the next free row, used as the start of the following contact row.
		row = addKontaktRowWithIcon(kontaktInner, gbc, row, icPhone, createStyledLabel("Telefon:", false), tfTel1);

		// Mobil – mit * wenn SMS-Verifikation Pflicht
		boolean smsPflicht = ExternalServicesConfig.isSMSVerificationAvailable()
				&& ExternalServicesConfig.isSMSVerificationRequired();
		tfTel2 = createStyledTextField("", 20);
		PhoneNumberFormatter.setupPhoneNumberField(tfTel2);
		row = addKontaktRowWithIcon(kontaktInner, gbc, row, icMobile,
				createStyledLabel("Mobil:", true, smsPflicht), tfTel2);

		// Email
		boolean emailPflicht = ExternalServicesConfig.isEmailVerificationEnabled()
				&& ExternalServicesConfig.isEmailVerificationRequired();
		tfEmail = createStyledTextField("", 20);
		// The returned row is not needed because e-mail is the last contact row.
		addKontaktRowWithIcon(kontaktInner, gbc, row, icMail, createStyledLabel("Email:", true, emailPflicht), tfEmail);
		// Installed after the fields exist and before ladeDaten fills them.
		installKontaktAenderungsHinweise();

		JPanel kontaktPanel = wrapConceptSection("Kontakt", kontaktInner);

		// ============ BUTTONS ============
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int availableHeight = screenSize.height;
		// Uses the full screen height, not the dialog's own size.
		isWizardMode = availableHeight < WIZARD_THRESHOLD_HEIGHT;

		JButton btnAbbrechen = UIUtils.createDialogCardCancelButton("Abbrechen");
		JButton btnSpeichern = UIUtils.createDialogCardPrimaryButton("Speichern");

		// Closes without saving; no callback runs.
		btnAbbrechen.addActionListener(e -> dispose());
		btnSpeichern.addActionListener(e -> speichern());

		// Footer wie Konzept: zwei Spalten mit Trennlinie oben (Abbrechen / Speichern)
		JPanel footerBar = createAdresseConceptFooterBar(btnAbbrechen, btnSpeichern);

		JComponent centerBody;

		if (isWizardMode) {
			// ============ WIZARD MODE (Multi-Step) ============
			JPanel wizardContainer = new JPanel(new BorderLayout(0, 10));
			wizardContainer.setOpaque(false);

			stepIndicatorContainer = createWizardStepIndicator();
			wizardContainer.add(stepIndicatorContainer, BorderLayout.NORTH);

			wizardCardLayout = new CardLayout();
			wizardCardPanel = new JPanel(wizardCardLayout);
			wizardCardPanel.setOpaque(false);

			// Seite 0: Kunden-Typ, Kunden-Daten + Adresse
			JPanel page0 = new JPanel();
			page0.setLayout(new BoxLayout(page0, BoxLayout.Y_AXIS));
			page0.setOpaque(false);
			page0.setBorder(BorderFactory.createEmptyBorder(10, 12, 16, 12));
			// Adding the sections here removes them from formContent, since a component can have
			// only one parent; formContent is not shown in wizard mode.
			page0.add(kundenTypPanel);
			page0.add(Box.createVerticalStrut(10));
			page0.add(kundenDatenPanel);
			page0.add(Box.createVerticalStrut(10));
			page0.add(adresseOuter);

			JScrollPane scroll0 = new JScrollPane(page0);
			scroll0.setBorder(null);
			scroll0.getViewport().setOpaque(false);
			scroll0.setOpaque(false);
			scroll0.getVerticalScrollBar().setUnitIncrement(16);
			// Card names must match "page" plus index, as used in showWizardPage.
			wizardCardPanel.add(scroll0, "page0");

			// Seite 1: Kontakt
			JPanel page1 = new JPanel();
			page1.setLayout(new BoxLayout(page1, BoxLayout.Y_AXIS));
			page1.setOpaque(false);
			page1.setBorder(BorderFactory.createEmptyBorder(10, 12, 16, 12));
			page1.add(kontaktPanel);

			JScrollPane scroll1 = new JScrollPane(page1);
			scroll1.setBorder(null);
			scroll1.getViewport().setOpaque(false);
			scroll1.setOpaque(false);
			scroll1.getVerticalScrollBar().setUnitIncrement(16);
			// The contact section is the only content on the second page.
			wizardCardPanel.add(scroll1, "page1");

			wizardContainer.add(wizardCardPanel, BorderLayout.CENTER);

			// The footer with Speichern stays outside the wizard, so saving works from either
			// page.
			JPanel wizardNav = createWizardNavigationPanel();
			wizardContainer.add(wizardNav, BorderLayout.SOUTH);

			centerBody = wizardContainer;
		} else {
			// ============ STANDARD MODE (Freies Scrollen) ============
			formContent.add(kontaktPanel);
			JScrollPane scrollPane = new JScrollPane(formContent);
			scrollPane.setBorder(null);
			scrollPane.getViewport().setOpaque(false);
			scrollPane.setOpaque(false);
			scrollPane.getVerticalScrollBar().setUnitIncrement(16);
			centerBody = scrollPane;
		}

		JPanel headerBar = buildAdresseDialogHeader();
		// Dragging the header moves the window, which matters when the chrome is undecorated.
		installHeaderDrag(headerBar);

		// Karte: 1px-Rahmen + BG_SURFACE mit Header, Body und Footer
		JPanel cardRoot = new JPanel(new BorderLayout(0, 0));
		cardRoot.setOpaque(true);
		cardRoot.setBackground(DesignTokens.BG_SURFACE);
		// The empty inner border adds no space; only the 1px line is visible.
		cardRoot.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
				BorderFactory.createEmptyBorder(0, 0, 0, 0)));
		cardRoot.add(headerBar, BorderLayout.NORTH);
		cardRoot.add(centerBody, BorderLayout.CENTER);
		cardRoot.add(footerBar, BorderLayout.SOUTH);

		// The BaseDialog contentPanel is emptied and rebuilt with an 8px padded page background
		// around the card.
		contentPanel.removeAll();
		contentPanel.setLayout(new BorderLayout(0, 0));
		contentPanel.setOpaque(true);
		contentPanel.setBackground(DesignTokens.BG_PAGE_CLIENT);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		contentPanel.add(cardRoot, BorderLayout.CENTER);

		installEscapeToClose();
		// pack() sets the preferred size that the width and height calculation below starts from.
		pack();

		// Mindestgröße sicherstellen, bevor Zentrierung berechnet wird (kompakter ohne Wizard-Höhe)
		int maxHeight = screenSize.height - 80;
		int maxW = Math.min(1120, screenSize.width - 40);
		// Example on 1920×1080 with a packed width of 700: maxW is min(1120, 1880) = 1120, inner
		// max(700, 800) = 800, min(800, 1120) = 800, and the final max(840, 800) gives 840.
		int dialogWidth = Math.max(840, Math.min(Math.max(getWidth(), 800), maxW));
		int dialogHeight;
		if (isWizardMode) {
			// Example on a 768-pixel screen: maxHeight is 688, so the wizard height is 600.
			dialogHeight = Math.min(600, maxHeight); // Wizard: kompakte Höhe
		} else {
			// Example on 1080 with a packed height of 1200: maxHeight is 1000, so the dialog is
			// 1000 high and scrolls.
			dialogHeight = Math.min(Math.max(500, getHeight()), maxHeight); // Standard: weniger hoch, Footer sichtbar
		}
		int x = (screenSize.width - dialogWidth) / 2;
		// Example with a 1000-high dialog on 1080: (80 / 2) - 40 = 0, raised to the 20-pixel
		// minimum.
		int y = Math.max(20, (screenSize.height - dialogHeight) / 2 - 40); // leicht über Mitte, bleibt am Bildschirm

		// Size and position are set after pack(), so the computed values replace the packed size.
		setSize(dialogWidth, dialogHeight);
		setLocation(x, y);
		setResizable(true);
	}

	/** Opaker Hintergrund für ein Formular-Raster. */
	private void styleConceptFormGrid(JPanel p) {
		// Makes the panel opaque and gives it the surface colour.
		p.setOpaque(true);
		p.setBackground(DesignTokens.BG_SURFACE);
	}

	/**
	 * Äußere „Karte“ mit getöntem Header wie Konzept (Kunden-Typ, Kunden-Daten, …, Adresse, Kontakt).
	 */
	private JPanel wrapConceptSection(String title, JPanel innerGrid) {
		// Creates a rounded outline card with radius 6, then replaces its layout with a
		// BorderLayout holding a tinted title strip and a padded body.
		JPanel shell = UIUtils.createRoundedOutlineCard(DesignTokens.BG_SURFACE, 6);
		shell.setLayout(new BorderLayout(0, 0));
		JPanel head = new JPanel(new BorderLayout());
		head.setOpaque(true);
		head.setBackground(DesignTokens.BG_TABLE_ALT);
		// A 1px bottom line separates the title strip from the body, with 8/14 padding inside.
		head.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
				BorderFactory.createEmptyBorder(8, 14, 8, 14)));
		JLabel tl = new JLabel(title);
		tl.setFont(Config.getAppFontH5());
		tl.setForeground(Config.getAppTextColor());
		head.add(tl, BorderLayout.WEST);
		shell.add(head, BorderLayout.NORTH);
		JPanel bodyWrap = new JPanel(new BorderLayout());
		bodyWrap.setOpaque(false);
		bodyWrap.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
		bodyWrap.add(innerGrid, BorderLayout.CENTER);
		shell.add(bodyWrap, BorderLayout.CENTER);
		return shell;
	}

	/**
	 * Feldbezeichnung im gedämpften Farbton, optional mit roter Pflichtmarkierung.
	 */
	private void applyDialogFormLabelContent(JLabel lbl, String text, boolean required) {
		Color muted = Config.getAppLabelDisabledColor();
		// The muted colour is written as an "r,g,b" triple for the inline CSS of the HTML label.
		String rgb = muted.getRed() + "," + muted.getGreen() + "," + muted.getBlue();
		// Escapes "&" before "<". Reversing the order would turn "&lt;" into "&amp;lt;". The
		// escaping keeps the label text from being read as markup inside the HTML label.
		String esc = text.replace("&", "&amp;").replace("<", "&lt;");
		// Required labels get a red asterisk after the escaped text.
		if (required) {
			lbl.setText("<html><span style=\"color:rgb(" + rgb + ")\">" + esc
					+ "</span> <font color='#E24B4A'>*</font></html>");
		} else {
			lbl.setText("<html><span style=\"color:rgb(" + rgb + ")\">" + esc + "</span></html>");
		}
		lbl.setFont(Config.getAppTextFont());
	}

	/** Feld-Label ohne Pflichtmarkierung. */
	private JLabel conceptFieldLabel(String text) {
		// Builds a label with the muted colour and no required marker.
		JLabel l = new JLabel();
		applyDialogFormLabelContent(l, text, false);
		return l;
	}

	/** Combo-Stil: heller Hintergrund, 1px-Rahmen mit Innenabstand. */
	private void applyConceptComboStyle(JComboBox<?> combo) {
		// Same style as the text fields: tinted background, strong 1px border, 4/10 padding.
		combo.setBackground(DesignTokens.BG_TABLE_ALT);
		combo.setFont(Config.getAppTextFont());
		combo.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
				BorderFactory.createEmptyBorder(4, 10, 4, 10)));
	}

	/**
	 * Only for editable combos. It gives the editor's text field the app font and a 2px empty
	 * border in place of its own border.
	 */
	private static void styleEditableComboEditor(JComboBox<?> combo) {
		if (!combo.isEditable() || combo.getEditor() == null) {
			return;
		}
		Component ec = combo.getEditor().getEditorComponent();
		if (ec instanceof JTextField) {
			JTextField tf = (JTextField) ec;
			tf.setFont(Config.getAppTextFont());
			tf.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		}
	}

	/**
	 * Fixed 55-pixel high bar, set through preferred, minimum and maximum size, filled with the
	 * theme button colour; the text colour is chosen by ThemeColorUtils for that background.
	 */
	private JPanel buildAdresseDialogHeader() {
		Color tenant = Config.getAppButtonThemeColor();
		JPanel bar = new JPanel(new BorderLayout(12, 0));
		bar.setOpaque(true);
		bar.setBackground(tenant);
		bar.setBorder(BorderFactory.createEmptyBorder(12, 15, 12, 15));
		bar.setPreferredSize(new Dimension(0, 55));
		bar.setMinimumSize(new Dimension(0, 55));
		bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 55));

		Color headerFg = ThemeColorUtils.getTextColorOnBackground(tenant);

		JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		west.setOpaque(false);
		JLabel titleLbl = new JLabel("Adresse bearbeiten");
		titleLbl.setFont(Config.getAppSubHeaderFont().deriveFont(Font.BOLD, Config.getAppPanelTitleFontSize()));
		titleLbl.setForeground(headerFg);
		west.add(titleLbl);
		bar.add(west, BorderLayout.WEST);

		JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		east.setOpaque(false);
		JButton btnClose = new JButton();
		ImageIcon closeIc = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross.svg", 20, 20);
		// Falls back to a text cross and an 18pt font when the SVG cannot be loaded.
		if (closeIc != null) {
			btnClose.setIcon(closeIc);
			btnClose.setToolTipText("Schliessen");
		} else {
			btnClose.setText("✕");
			btnClose.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 18f));
		}
		styleHeaderGhostButton(btnClose, headerFg);
		// The header close button disposes without saving, like Abbrechen.
		btnClose.addActionListener(e -> dispose());
		east.add(btnClose);
		bar.add(east, BorderLayout.EAST);
		return bar;
	}

	/**
	 * Draws only the foreground: no border, no fill, no focus ring, hand cursor and small margins.
	 */
	private static void styleHeaderGhostButton(JButton b, Color foreground) {
		b.setForeground(foreground);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setFocusPainted(false);
		b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		b.setMargin(new Insets(2, 6, 2, 6));
	}

	/** Icon-Kachel (44×44) mit abgerundetem Rahmen. */
	private static JPanel createDialogKontaktIconCell(Icon icon) {
		// Fixed tile colours and an 8-pixel corner arc, independent of the theme.
		final Color iconBg = new Color(249, 248, 243);
		final Color iconBr = new Color(232, 228, 220);
		final int iconArc = 8;
		JPanel box = new JPanel(new BorderLayout()) {
			@Override
			protected void paintComponent(Graphics g) {
				// Paints on a copy of the graphics so the antialias hint does not affect other
				// painting; w - 1 and h - 1 keep the border stroke inside the component.
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				final int w = getWidth();
				final int h = getHeight();
				g2.setColor(iconBg);
				g2.fillRoundRect(0, 0, w - 1, h - 1, iconArc, iconArc);
				g2.setColor(iconBr);
				g2.drawRoundRect(0, 0, w - 1, h - 1, iconArc, iconArc);
				g2.dispose();
			}
		};
		// Fixed 44×44 through preferred, minimum and maximum size, so the grid never stretches the
		// tile.
		box.setPreferredSize(new Dimension(44, 44));
		box.setMinimumSize(new Dimension(44, 44));
		box.setMaximumSize(new Dimension(44, 44));
		box.setOpaque(false);
		// With a null icon the tile is painted empty.
		if (icon != null) {
			JLabel ic = new JLabel(icon);
			ic.setHorizontalAlignment(SwingConstants.CENTER);
			ic.setVerticalAlignment(SwingConstants.CENTER);
			box.add(ic, BorderLayout.CENTER);
		}
		return box;
	}

	/** Eine Kontaktzeile: Icon links, dann Label + Feld. */
	private static int addKontaktRowWithIcon(JPanel kontaktInner, GridBagConstraints gbc, int row, Icon icon,
			JLabel label, JTextField field) {
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		// The icon is not stretched and sits at the top, level with the label above the field.
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(6, 5, 6, 8);
		kontaktInner.add(createDialogKontaktIconCell(icon), gbc);

		// The label stacks 4px above the field in one grid cell.
		JPanel stack = new JPanel(new BorderLayout(0, 4));
		stack.setOpaque(false);
		stack.add(label, BorderLayout.NORTH);
		stack.add(field, BorderLayout.CENTER);

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 5, 5, 5);
		kontaktInner.add(stack, gbc);
		return row + 1;
	}

	private void installHeaderDrag(JPanel headerBar) {
		// One-element array, so the listeners can change the press point through a final
		// reference; null means no drag is in progress.
		final Point[] dragStart = { null };
		headerBar.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				dragStart[0] = e.getPoint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dragStart[0] = null;
			}
		});
		headerBar.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragStart[0] != null) {
					Point loc = getLocation();
					// Moves the window by the offset from the press point. Example: press at (100,
					// 20) and drag to (130, 25) moves it by (30, 5); since the header moves with
					// it, each event adds only the new offset.
					setLocation(loc.x + e.getX() - dragStart[0].x, loc.y + e.getY() - dragStart[0].y);
				}
			}
		});
	}

	private void installEscapeToClose() {
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever field has focus; it closes without
		// saving.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeAdresseDialog");
		getRootPane().getActionMap().put("closeAdresseDialog", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}

	/** Footer: Abbrechen | Speichern. */
	private JPanel createAdresseConceptFooterBar(JButton cancelButton, JButton primaryButton) {
		// Extra width is split 1:2 between Abbrechen and Speichern, with an 8px gap; both fill the
		// full height.
		JPanel footer = new JPanel(new GridBagLayout());
		footer.setOpaque(true);
		footer.setBackground(DesignTokens.BG_TABLE_ALT);
		footer.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, DesignTokens.COLOR_BORDER),
				BorderFactory.createEmptyBorder(12, 16, 12, 16)));
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = 0;
		gc.fill = GridBagConstraints.BOTH;
		gc.weighty = 1.0;
		gc.insets = new Insets(0, 0, 0, 8);
		gc.gridx = 0;
		gc.weightx = 1.0;
		footer.add(cancelButton, gc);
		gc.gridx = 1;
		gc.weightx = 2.0;
		gc.insets = new Insets(0, 0, 0, 0);
		footer.add(primaryButton, gc);
		return footer;
	}

	/**
	 * Passes required = false, so no asterisk is shown.
	 */
	private JLabel createStyledLabel(String text, boolean bold) {
		return createStyledLabel(text, bold, false);
	}

	/**
	 * @param required Wenn {@code true}: Label mit roter Pflichtmarkierung.
	 */
	private JLabel createStyledLabel(String text, boolean bold, boolean required) {
		// Text and required marker are set through applyDialogFormLabelContent.
		JLabel label = new JLabel();
		applyDialogFormLabelContent(label, text, required);
		return label;
	}

	private JTextField createStyledTextField(String text, int columns) {
		// Creates the field with the app font, tinted background, primary text colour, a strong
		// 1px border and 7/10 padding.
		JTextField textField = new JTextField(text, columns);
		textField.setFont(Config.getAppTextFont());
		textField.setBackground(DesignTokens.BG_TABLE_ALT);
		textField.setForeground(DesignTokens.TEXT_PRIMARY);
		textField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
				BorderFactory.createEmptyBorder(7, 10, 7, 10)));
		// Preferred width is columns × 10 + 20 and height 32: 20 columns give 220 pixels, 6
		// columns give 80.
		textField.setPreferredSize(new Dimension(columns * 10 + 20, 32));
		return textField;
	}

	/**
	 * Erstellt den visuellen Schritt-Indikator (Punkte mit Linien dazwischen).
	 */
	private JPanel createWizardStepIndicator() {
		// One item per page name, joined by a line between neighbours; colours are read from
		// currentWizardStep at paint time.
		JPanel outer = new JPanel(new BorderLayout());
		outer.setBackground(Config.getAppContentBgColor());
		outer.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panel.setBackground(Config.getAppContentBgColor());

		for (int i = 0; i < WIZARD_PAGE_NAMES.length; i++) {
			// Copied to a final local so the painting code can use the index.
			final int step = i;

			JPanel stepItem = new JPanel();
			stepItem.setLayout(new BoxLayout(stepItem, BoxLayout.Y_AXIS));
			stepItem.setBackground(Config.getAppContentBgColor());
			// updateStepIndicator finds items by this name and parses the index from it.
			stepItem.setName("wizardStep_" + i);

			// paintComponent does not call super, so the label's own text is not drawn; the number
			// is painted by hand.
			JLabel stepCircle = new JLabel(String.valueOf(i + 1)) {
				@Override
				protected void paintComponent(Graphics g) {
					Graphics2D g2d = (Graphics2D) g.create();
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

					// The current and all earlier steps are green, later steps grey.
					if (step <= currentWizardStep) {
						g2d.setColor(new Color(34, 139, 34)); // Grün
					} else {
						g2d.setColor(new Color(200, 205, 215)); // Hellgrau
					}

					g2d.fillOval(0, 0, getWidth() - 1, getHeight() - 1);

					g2d.setColor(Color.WHITE);
					g2d.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
					FontMetrics fm = g2d.getFontMetrics();
					String text = String.valueOf(step + 1);
					int textX = (getWidth() - fm.stringWidth(text)) / 2;
					// Centres the digit: X from the string width, baseline from ascent minus
					// descent around the middle.
					int textY = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
					g2d.drawString(text, textX, textY);

					g2d.dispose();
				}
			};
			// updateStepIndicator uses the 28-pixel width to tell circles apart from the name
			// labels.
			stepCircle.setPreferredSize(new Dimension(28, 28));
			stepCircle.setMinimumSize(new Dimension(28, 28));
			stepCircle.setMaximumSize(new Dimension(28, 28));
			stepCircle.setAlignmentX(Component.CENTER_ALIGNMENT);
			stepItem.add(stepCircle);

			stepItem.add(Box.createRigidArea(new Dimension(0, 4)));

			JLabel stepLabel = new JLabel(WIZARD_PAGE_NAMES[i]);
			stepLabel.setFont(Config.getAppTextFont());
			// The starting colour, with step 0, marks only the first label green.
			stepLabel.setForeground(step <= currentWizardStep ? new Color(34, 139, 34) : new Color(150, 150, 150));
			stepLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
			stepItem.add(stepLabel);

			panel.add(stepItem);

			// Only between items, so two pages produce one connector line.
			if (i < WIZARD_PAGE_NAMES.length - 1) {
				final int lineStep = i;
				JPanel line = new JPanel() {
					@Override
					protected void paintComponent(Graphics g) {
						super.paintComponent(g);
						Graphics2D g2d = (Graphics2D) g.create();
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

						if (lineStep < currentWizardStep) {
							g2d.setColor(new Color(34, 139, 34)); // Grün
						} else {
							g2d.setColor(new Color(200, 205, 215)); // Hellgrau
						}
						g2d.setStroke(new BasicStroke(2f));
						// Drawn at y = 14, the vertical middle of the 28-pixel height, level with
						// the circle centres.
						g2d.drawLine(0, 14, getWidth(), 14);

						g2d.dispose();
					}
				};
				line.setPreferredSize(new Dimension(60, 28));
				line.setOpaque(false);
				panel.add(line);
			}
		}

		outer.add(panel, BorderLayout.CENTER);
		return outer;
	}

	/**
	 * Erstellt das Navigations-Panel für den Wizard ("Zurück" und "Weiter" Buttons).
	 */
	private JPanel createWizardNavigationPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 8));
		panel.setBackground(Config.getAppContentBgColor());
		panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(220, 220, 220)));

		Dimension edge = UIUtils.getClientWorkflowEdgeButtonSize();
		// Zurück starts hidden because the wizard opens on page 0.
		btnZurueck = UIUtils.createClientFooterNavButton("Zurück", edge, e -> showWizardPage(currentWizardStep - 1));
		btnZurueck.setVisible(false);
		panel.add(btnZurueck);

		btnWeiter = UIUtils.createClientFooterPrimaryButton("Weiter");
		btnWeiter.setPreferredSize(edge);
		btnWeiter.setMinimumSize(edge);
		btnWeiter.setMaximumSize(edge);
		// Both buttons go through showWizardPage, which ignores indexes outside the page range.
		btnWeiter.addActionListener(e -> showWizardPage(currentWizardStep + 1));
		panel.add(btnWeiter);

		return panel;
	}

	/**
	 * Zeigt eine bestimmte Wizard-Seite an.
	 */
	private void showWizardPage(int page) {
		// Out-of-range requests are ignored, so the buttons cannot move past either end.
		if (page < 0 || page >= WIZARD_PAGE_NAMES.length) {
			return;
		}

		currentWizardStep = page;
		wizardCardLayout.show(wizardCardPanel, "page" + page);

		btnZurueck.setVisible(page > 0);
		// On the last page Weiter is hidden; saving happens through the footer button.
		btnWeiter.setVisible(page < WIZARD_PAGE_NAMES.length - 1);

		updateStepIndicator();
	}

	/**
	 * Aktualisiert den Schritt-Indikator (Farben der Punkte und Labels).
	 */
	private void updateStepIndicator() {
		// Null in standard mode, where no indicator exists.
		if (stepIndicatorContainer == null) {
			return;
		}

		for (Component comp : getAllComponents(stepIndicatorContainer)) {
			if (comp instanceof JPanel && comp.getName() != null && comp.getName().startsWith("wizardStep_")) {
				int stepIdx = Integer.parseInt(comp.getName().replace("wizardStep_", ""));
				for (Component child : ((JPanel) comp).getComponents()) {
					// Skips the 28-pixel-wide circle and recolours only the name label; the
					// circles pick up the new step when repainted.
					if (child instanceof JLabel && !(child instanceof JLabel && ((JLabel) child).getPreferredSize().width == 28)) {
						JLabel lbl = (JLabel) child;
						if (lbl.getPreferredSize().height < 28) {
							lbl.setForeground(stepIdx <= currentWizardStep ? new Color(34, 139, 34) : new Color(150, 150, 150));
						}
					}
				}
			}
		}

		// Repaints so the circles and lines read the new currentWizardStep.
		stepIndicatorContainer.repaint();
	}

	/**
	 * Hilfsmethode: Alle Komponenten rekursiv sammeln.
	 */
	private List<Component> getAllComponents(Container container) {
		// Collects all descendants depth-first, each parent before its children.
		List<Component> result = new ArrayList<>();
		for (Component comp : container.getComponents()) {
			result.add(comp);
			if (comp instanceof Container) {
				result.addAll(getAllComponents((Container) comp));
			}
		}
		return result;
	}

	private void speichern() {
		try {
			// Validierung der Hausnummer
			String strassennummer = tfStrassennummer.getText().trim();
			// An empty house number skips validation and is saved as empty.
			if (!strassennummer.isEmpty()) {
				InputValidator.ValidationResult hausnummerValidation = InputValidator.validateHouseNumber(strassennummer);
				if (!hausnummerValidation.isValid()) {
					CustomDialog.showError(this, "Validierungsfehler", "Hausnummer: " + hausnummerValidation.getErrorMessage());
					tfStrassennummer.requestFocus();
					return;
				}
			}

			// Bestehenden Kunden laden, um andere Felder zu erhalten (z.B. titel, status)
			Kunde kunde = kundeService.findById(kndId);
			// If the customer was deleted in the meantime, nothing is saved and the dialog stays
			// open.
			if (kunde == null) {
				CustomDialog.showError(this, "Fehler", "Kunde mit ID " + kndId + " wurde nicht gefunden.");
				return;
			}
			// Uses the radio state directly; the organisation or person fields not selected are
			// written as null.
			boolean isFirma = rbFirma.isSelected();

			// Land auf Länderkürzel umrechnen
			String land = CommonUtils.getSelectedLandKuerzel(cbLand);

			// A null selection is saved as an empty Ort.
			String ortValue = cbOrt.getSelectedItem() != null ? cbOrt.getSelectedItem().toString() : "";

			// Mobilnummer und E-Mail: Wenn erforderlich, muss verifiziert werden
			String tel2 = tfTel2.getText().trim();
			String email = tfEmail.getText().trim();
			// Resolved once and used for both the SMS and the e-mail verification dialog.
			JFrame vf = getVerificationParentFrame();

			// Mobilnummer verifizieren, falls erforderlich
			if (istSmsVerifikationPflicht()) {
				// When SMS verification is mandatory, an empty mobile number blocks saving before
				// any verification check.
				if (tel2.isEmpty()) {
					CustomDialog.showError(this, "Validierung",
							"Die Mobilnummer ist erforderlich und muss verifiziert werden.");
					tfTel2.requestFocus();
					return;
				}
				// Geladene oder in dieser Sitzung bereits verifizierte Nummer nicht erneut verifizieren
				if (brauchtMobilVerifikationVorSpeichern(tel2)) {
					// A false result aborts saving with focus on the mobile field.
					boolean verified = VerificationDialog.showVerificationDialog(vf, tel2, false, false, false);
					if (!verified) {
						CustomDialog.showError(this, "Validierung",
								"Die Mobilnummer muss verifiziert werden, bevor gespeichert werden kann.");
						tfTel2.requestFocus();
						return;
					}
					// Remembered so a later save attempt skips SMS for the same number. Example:
					// the number is verified, the e-mail dialog is cancelled, and the next click
					// asks only for e-mail.
					mobilVerifiziertInSession = true;
					mobilVerifizierterWert = tel2;
				}
			}

			// E-Mail-Adresse verifizieren
			if (istEmailVerifikationPflicht()) {
				if (email.isEmpty()) {
					CustomDialog.showError(this, "Validierung",
							"Die E-Mail-Adresse ist erforderlich und muss verifiziert werden.");
					tfEmail.requestFocus();
					return;
				}
				// The same flow as the mobile number, run after it, so a mobile failure stops
				// saving before any e-mail dialog.
				if (brauchtEmailVerifikationVorSpeichern(email)) {
					boolean verified = VerificationDialog.showVerificationDialog(vf, email, false, false, false);
					if (!verified) {
						CustomDialog.showError(this, "Validierung",
								"Die E-Mail-Adresse muss verifiziert werden, bevor gespeichert werden kann.");
						tfEmail.requestFocus();
						return;
					}
					emailVerifiziertInSession = true;
					emailVerifizierterWert = email;
				}
			}

			// Replaces the loaded record with a new object; Titel and Status come from the
			// reloaded customer, all other values from the form.
			kunde = new Kunde(
					kndId,
					isFirma,
					isFirma ? tfOrganisationsname.getText().trim() : null,
					isFirma ? tfOrganisationszusatz.getText().trim() : null,
					kunde.getTitel(),
					// Anrede als DB-Wert, nicht als Combo-Anzeige
					KundeDisplayStrings.anredeFuerDb(UIUtils.getEditableComboText(cbAnrede)),
					isFirma ? null : tfName.getText().trim(),
					isFirma ? null : tfVorname.getText().trim(),
					tfStrasse.getText().trim(),
					tfStrassennummer.getText().trim(),
					tfAdresszusatz.getText().trim(),
					tfPostfach.getText().trim(),
					tfPostfachnummer.getText().trim(),
					land,
					tfPLZ.getText().trim(),
					ortValue,
					tfTel1.getText().trim(),
					tel2,
					email,
					kunde.isStatus());

			// If this throws, the catch below shows the error and the dialog stays open, keeping
			// the verification state of this session.
			kundeService.aktualisiereKunde(kunde);

			// The success message appears before dispose; the callback is queued after the dialog
			// is closed.
			CustomDialog.showSuccess(this, "Erfolg", "Adresse erfolgreich gespeichert.");
			dispose();
			if (nachErfolgreichemSpeichern != null) {
				SwingUtilities.invokeLater(nachErfolgreichemSpeichern);
			}

		} catch (SQLException e) {
			// SQL and other failures during saving get the same message.
			CustomDialog.showError(this, "Fehler", "Fehler beim Speichern: " + e.getMessage());
		} catch (Exception e) {
			CustomDialog.showError(this, "Fehler", "Fehler beim Speichern: " + e.getMessage());
		}
	}
}
