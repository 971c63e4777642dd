/*
 * Shows the overview for one main order: on the left, a contact card for the order's customer; on
 * the right, an order card with the order's date, its remark and one card per order position. The
 * constructor turns the main order id into a customer id once, and then initUI builds both cards
 * from fresh service lookups. Saving an address replaces only the contact card, in place. Saving a
 * remark rebuilds the whole content through reload. The workflow bar's next action either starts
 * closing the order (master data check, terms dialog, activation, status correction, then the
 * process info panel) or opens the new-order panel when no positive main order id exists.
 */
package gui.panel;

import core.Config;
import core.DBManager;
import core.SharedConfigManager;

import dto.AuftragDTO;
import dto.HauptauftragDTO;

import gui.ClientModalDimmer;
import gui.ClientWorkflowBarContributor;
import gui.DesignTokens;
import gui.MainFrameClient;
import gui.component.AuftragspositionKarte;
import gui.component.CustomDialog;
import gui.dialog.ClientAGBDialog;
import gui.dialog.DialogAdresseBearbeiten;
import gui.dialog.LoadingDialog;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import model.Kunde;

import service.AuftragService;
import service.AuftragspositionService;
import service.HauptauftragService;
import service.KundeService;

import util.BasePanel;
import util.KundeStammdatenValidation;
import util.LogManager;
import util.SvgLoader;
import util.ThemeColorUtils;
import util.UIUtils;

/**
 * Both ids are fixed once the constructor finishes, and every builder and action reads them from
 * the fields. The value -1 in kndId marks a failed customer lookup, and every method treats ids of
 * zero or below as invalid.
 */
public class PanelKundeUebersicht extends BasePanel implements ClientWorkflowBarContributor {
	private static final LogManager logger = LogManager.getInstance();

	/** Abstand zwischen Auftragspositions-Karten (12px zwischen Karten). */
	private static final int POSITION_CARD_GAP_BELOW = 12;

	@Override
	public void contributeWorkflowBar(MainFrameClient frame) {
		// The branch is chosen by whether a main order exists. With a positive id, the next action
		// closes this order; otherwise it opens the order panel for the current customer. The
		// second name given as a tour target differs per branch, so it has to match the action
		// that is actually offered.
		if (hauptauftragId > 0) {
			frame.setWorkflowBarNextAction("Auftrag abschliessen \u2192", this::auftragAbschliessen, true, this, false);
			frame.setWorkflowBarTourTargetNames(null, "btnAbschliessen");
		} else {
			// The lambda reads kndId when the button is pressed, not when the bar is built.
			// Because kndId is never reassigned after the constructor, the result is the same
			// either way.
			frame.setWorkflowBarNextAction("Neuen Auftrag erstellen \u2192",
					() -> mainFrameClient.zeigeKundenAuftragPanel(kndId), true, this, false);
			frame.setWorkflowBarTourTargetNames(null, "btnNeuerAuftrag");
		}
	}

	/**
	 * The frame is used for navigation, the workflow bar, loading-dialog handling and as the owner
	 * of the remark dialog. Its guided-mode flag is also passed to the terms dialog.
	 */
	private MainFrameClient mainFrameClient;

	/**
	 * The main order id comes in through the constructor and is never changed afterwards. A value
	 * of zero or below switches the panel into its no-order mode: a message instead of the order
	 * card, and the new-order action in the workflow bar.
	 */
	private int hauptauftragId;
	/**
	 * This id is derived from the main order row in the constructor. It is set to -1 when that row
	 * is missing or the lookup throws, so a value of zero or below means no usable customer.
	 */
	private int kndId;
	/**
	 * This is the container that initUI fills and that reload empties before rebuilding. It must
	 * exist before initUI runs, because initUI sets its layout and adds to it.
	 */
	private JPanel contentPanel;
	private KundeService kundeService;
	private AuftragService auftragService;
	private HauptauftragService hauptauftragService;
	private AuftragspositionService auftragspositionService;

	/** Datenbereich (unter dem Panel-Banner): Kunde | Auftrag — für gezieltes Austauschen nach Speichern. */
	private JPanel uebersichtInhalt;

	/**
	 * The constructor creates one instance of each service for this panel. It resolves the
	 * customer from the main order before any UI exists, because both cards and the workflow
	 * actions depend on kndId.
	 */
	public PanelKundeUebersicht(MainFrameClient mainFrameClient, int hauptauftragId) {
		super(false);
		this.mainFrameClient = mainFrameClient;
		this.hauptauftragId = hauptauftragId;
		kundeService = new KundeService();
		auftragService = new AuftragService();
		hauptauftragService = new HauptauftragService();
		auftragspositionService = new AuftragspositionService();
		// Versuche Kunden-ID aus der Datenbank zu laden
		try {
			// The customer id is read from the main order's own row. If the row is missing or the
			// query fails, kndId becomes -1 and the check below shows the error dialog.
			HauptauftragDTO hauptauftrag = hauptauftragService.findById(hauptauftragId);
			if (hauptauftrag != null) {
				kndId = hauptauftrag.getKndId();
				logger.logInfo("PanelKundeUebersicht: Hauptauftrag-ID " + hauptauftragId + " → Knd_ID " + kndId);
			} else {
				logger.logWarning("PanelKundeUebersicht: Hauptauftrag " + hauptauftragId + " nicht gefunden");
				kndId = -1;
			}
		} catch (SQLException e) {
			logger.logError("Fehler beim Laden der Kunden-ID aus Hauptauftrag", e);
			kndId = -1;
		}

		// Überprüfe, ob eine gültige kndId vorhanden ist
		if (kndId <= 0) {
			logger.logError("Ungültige kndId: " + kndId, new Exception("Ungültige kndId"));
			CustomDialog.showError(this, "Fehler beim Laden der Kundendaten",
					"Fehler beim Laden der Kundendaten!\n\n" + "Geladene KundenNr: " + kndId
							+ "\n\n" + "Bitte überprüfen Sie die Datenbankverbindung und die Kundendaten.");
		}

		contentPanel = new JPanel();
		contentPanel.setBackground(Config.getAppContentBgColor());
		contentPanel.setLayout(new BorderLayout());
		add(contentPanel, BorderLayout.CENTER);

		// initUI runs last so that contentPanel and all service fields are already assigned when
		// it reads them.
		initUI();
	}

	/**
	 * The method builds the title and a two-column grid, with the contact card on the left and the
	 * order card on the right. If either builder returns null, a centred error message replaces
	 * the grid. reload calls it again after removeAll, so it must not assume an empty state beyond
	 * contentPanel.
	 */
	private void initUI() {
		// The layout is set again on every call, so each rebuild through reload gets the same
		// 20-pixel gaps as the first build.
		contentPanel.setLayout(new BorderLayout(20, 20));

		JPanel titlePanel = UIUtils.createPanelTitlePanel("Übersicht");
		contentPanel.add(titlePanel, BorderLayout.NORTH);

		JPanel inhalt = new JPanel(new GridBagLayout());
		inhalt.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));
		inhalt.setBackground(Config.getAppContentBgColor());
		uebersichtInhalt = inhalt;

		GridBagConstraints gbc = new GridBagConstraints();
		// The 16-pixel right inset separates the contact card from the order card. It is reset to
		// zero before the order card is added, so the right edge of the order card has no gap.
		gbc.insets = new Insets(0, 0, 0, 16);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;

		JPanel kundenPanel = erzeugeKundenInfo();
		if (kundenPanel != null) {
			// aktualisiereKundenKarteNachSpeichern looks for this exact component name when it
			// swaps the card. Renaming it in only one place would make that swap find nothing.
			kundenPanel.setName("kontaktPanel");
		}
		JPanel auftragPanel = erzeugeAuftragsInfo();
		if (auftragPanel != null) {
			auftragPanel.setName("auftragsPanel");
		}

		if (kundenPanel != null) {
			// Kontakt-Karte: min. 300px, kein Max → volle Breite nach rechts
			kundenPanel.setPreferredSize(new Dimension(300, kundenPanel.getPreferredSize().height));
		}

		logger.logInfo("PanelKundeUebersicht.initUI: Kunden-Panel erstellt: " + (kundenPanel != null));
		logger.logInfo("PanelKundeUebersicht.initUI: Auftrags-Panel erstellt: " + (auftragPanel != null));

		// The grid is shown only when both builders succeed. Each builder returns null when an
		// exception escapes it, and then the error panel is shown instead.
		if (kundenPanel != null && auftragPanel != null) {
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			inhalt.add(kundenPanel, gbc);
			gbc.gridx = 1;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.weightx = 2.0;
			inhalt.add(auftragPanel, gbc);
			contentPanel.add(inhalt, BorderLayout.CENTER);
			
			logger.logInfo("PanelKundeUebersicht.initUI: Inhalt zum contentPanel hinzugefügt");
			logger.logInfo("PanelKundeUebersicht.initUI: contentPanel Komponenten-Anzahl: " + contentPanel.getComponentCount());
			
			// Initialisiere die Datenbankabfrage nur wenn eine gültige hauptauftragId vorhanden ist
			if (hauptauftragId > 0) {
				debugDatabaseQuery();
			} else {
				logger.logInfo("PanelKundeUebersicht: Keine Hauptauftrag-ID verfügbar, überspringe Datenbankabfrage");
				debugKundenDaten();
			}
		} else {
			// Ein oder beide Panels konnten nicht erstellt werden - zeige Fehlernachricht
			logger.logWarning("FEHLER: Ein oder beide Panels konnten nicht erstellt werden!");
			logger.logWarning("  Kunden-Panel: " + (kundenPanel != null ? "OK" : "FEHLER"));
			logger.logWarning("  Auftrags-Panel: " + (auftragPanel != null ? "OK" : "FEHLER"));
			
			JPanel fehlerPanel = new JPanel(new BorderLayout());
			fehlerPanel.setBackground(Config.getAppContentBgColor());
			fehlerPanel.setBorder(BorderFactory.createEmptyBorder(50, 50, 50, 50));
			
			JLabel fehlerLabel = new JLabel("Fehler beim Laden der Daten");
			fehlerLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 18));
			fehlerLabel.setForeground(Color.RED);
			fehlerLabel.setHorizontalAlignment(SwingConstants.CENTER);
			
			JLabel detailsLabel = new JLabel(
				"Daten konnten nicht geladen werden. Bitte versuchen Sie es erneut.");
			detailsLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14));
			detailsLabel.setForeground(Color.DARK_GRAY);
			detailsLabel.setHorizontalAlignment(SwingConstants.CENTER);
			
			JPanel fehlerContent = new JPanel();
			fehlerContent.setLayout(new BoxLayout(fehlerContent, BoxLayout.Y_AXIS));
			fehlerContent.setBackground(Config.getAppContentBgColor());
			fehlerContent.add(fehlerLabel);
			fehlerContent.add(Box.createVerticalStrut(20));
			fehlerContent.add(detailsLabel);
			
			fehlerPanel.add(fehlerContent, BorderLayout.CENTER);
			contentPanel.add(fehlerPanel, BorderLayout.CENTER);
			
			logger.logWarning("PanelKundeUebersicht: Fehler-Panel angezeigt");
		}
	}

	/**
	 * The method logs the stored customer record at info level, or a warning when the id is
	 * invalid or no record is found. The outer catch keeps any runtime failure during logging from
	 * breaking initUI.
	 */
	private void debugKundenDaten() {
		try {
			logger.logInfo("=== DEBUG: Direkte Kunden-ID überprüfen ===");
			logger.logInfo("Direkte Kunden-ID: " + kndId);

			// Überprüfe die direkt übergebene Kunden-ID in der Datenbank
			if (kndId > 0) {
				try {
					Kunde kunde = kundeService.findById(kndId);

					if (kunde != null) {
						logger.logInfo("Kunden-Datenbank-Ergebnis:");
						logger.logInfo("  CustomerID: " + kunde.getId());
						logger.logInfo("  IstOrganisation: " + kunde.isIstOrganisation());
						logger.logInfo("  Organisationsname: " + kunde.getOrganisationsname());
						logger.logInfo("  Organisationszusatz: " + kunde.getOrganisationszusatz());
						logger.logInfo("  Name: " + kunde.getName());
						logger.logInfo("  Vorname: " + kunde.getVorname());
					} else {
						logger.logWarning("FEHLER: Kein Kunde mit ID " + kndId + " in der Datenbank gefunden!");
					}
				} catch (SQLException e) {
					logger.logError("Fehler beim Laden der Kundendaten", e);
				}
			} else {
				logger.logWarning("FEHLER: Ungültige Kunden-ID: " + kndId);
			}

			logger.logInfo("=== DEBUG ENDE ===");

		} catch (Exception e) {
			logger.logError("Fehler beim Debug der Kundendaten: " + e.getMessage(), e);
		}
	}

	/**
	 * The method re-reads the main order, compares its customer id with the one cached in the
	 * constructor, and then logs the customer record at debug level. The outer catch keeps any
	 * failure confined to the log.
	 */
	private void debugDatabaseQuery() {
		try {
			logger.logDebug("=== DEBUG: Datenbankabfrage überprüfen ===");
			logger.logDebug("Hauptauftrag-ID: " + hauptauftragId);
			logger.logDebug("Geladene Kunden-ID: " + kndId);

			// Überprüfe Auftragsdaten
			try {
				HauptauftragDTO hauptauftrag = hauptauftragService.findById(hauptauftragId);
				if (hauptauftrag != null) {
					int dbKndId = hauptauftrag.getKndId();
					long dbHauptauftragId = hauptauftrag.getHauptauftragId();

					logger.logDebug("Datenbank-Ergebnis:");
					logger.logDebug("  Hauptauftrag_ID: " + dbHauptauftragId);
					logger.logDebug("  Knd_ID: " + dbKndId);

					// A mismatch is only logged. kndId is not updated, so the cards and actions
					// keep using the value resolved in the constructor.
					if (dbKndId != kndId) {
						logger.logWarning("Kunden-ID stimmt nicht überein! Erwartet: " + kndId + ", Datenbank: "
								+ dbKndId);
					}
				} else {
					logger.logWarning("Kein Hauptauftrag mit ID " + hauptauftragId + " in der Datenbank gefunden!");
				}
			} catch (SQLException e) {
				logger.logError("Fehler beim Laden der Auftragsdaten", e);
			}

			// Überprüfe Kundendaten
			if (kndId > 0) {
				try {
					Kunde kunde = kundeService.findById(kndId);

					if (kunde != null) {
						logger.logDebug("Kunden-Datenbank-Ergebnis:");
						logger.logDebug("  CustomerID: " + kunde.getId());
						logger.logDebug("  IstOrganisation: " + kunde.isIstOrganisation());
						logger.logDebug("  Organisationsname: " + kunde.getOrganisationsname());
						logger.logDebug("  Organisationszusatz: " + kunde.getOrganisationszusatz());
						logger.logDebug("  Name: " + kunde.getName());
						logger.logDebug("  Vorname: " + kunde.getVorname());
					} else {
						logger.logWarning("Kein Kunde mit ID " + kndId + " in der Datenbank gefunden!");
					}
				} catch (SQLException e) {
					logger.logError("Fehler beim Laden der Kundendaten", e);
				}
			}

			logger.logDebug("=== DEBUG ENDE ===");

		} catch (Exception e) {
			logger.logError("Fehler beim Debug der Datenbankabfrage: " + e.getMessage(), e);
		}
	}

	/** Nach Adress-Speichern: nur die linke Karte austauschen, kein {@link #reload()}. */
	private void aktualisiereKundenKarteNachSpeichern() {
		// There is nothing to swap before the first build or for an invalid customer, so the
		// method returns without touching the UI.
		if (uebersichtInhalt == null || kndId <= 0) {
			return;
		}
		// The rebuild is queued on the event dispatch thread and runs after the current event
		// completes. This lets the caller of this callback return before the new card is built.
		SwingUtilities.invokeLater(() -> {
			JPanel neu = erzeugeKundenInfo();
			if (neu == null) {
				return;
			}
			neu.setName("kontaktPanel");
			// Kontakt-Karte: min. 300px, kein Max → volle Breite nach rechts ausfüllen
			neu.setPreferredSize(new Dimension(300, neu.getPreferredSize().height));
			// The cast holds because initUI always creates uebersichtInhalt with a GridBagLayout.
			GridBagLayout gbl = (GridBagLayout) uebersichtInhalt.getLayout();
			for (Component c : uebersichtInhalt.getComponents()) {
				if ("kontaktPanel".equals(c.getName())) {
					// The old card's constraints are reused, so the new card lands in the same
					// cell with the same weight and inset. Adding it with default constraints
					// would change the column sizing. If no child carries the name, as when the
					// error panel is shown, the new card is discarded and only the revalidate
					// runs.
					GridBagConstraints constraints = gbl.getConstraints(c);
					uebersichtInhalt.remove(c);
					uebersichtInhalt.add(neu, constraints);
					break;
				}
			}
			// revalidate and repaint are needed because a child was replaced after the panel was
			// already displayed. Without them, the old card would stay visible until the next
			// layout pass.
			uebersichtInhalt.revalidate();
			uebersichtInhalt.repaint();
		});
	}

	/**
	 * The method loads the customer once and builds the card: a coloured header with initials and
	 * name, address rows, contact rows with icons, and a footer button for editing the address. A
	 * failed load leaves every field blank and still yields a card with placeholders; the method
	 * returns null only when an exception escapes the card building.
	 */
	private JPanel erzeugeKundenInfo() {
		try {
			logger.logInfo("PanelKundeUebersicht.erzeugeKundenInfo: Starte Erstellung des Kunden-Panels");
			
			// Lade alle relevanten Daten direkt aus der Datenbank
			String organisationsname = "";
			// All fields start blank, so a missing customer or a failed query still produces a
			// card. The getters below may assign null, which is why each formatting helper checks
			// for null.
			String organisationszusatz = "";
			String name = "";
			String vorname = "";
			String strasse = "";
			String strassennummer = "";
			String adresszusatz = "";
			String plz = "";
			String ort = "";
			String telefon = "";
			String telefon2 = "";
			String email = "";
			boolean isFirmenkunde = false;

			// Lade Daten direkt aus der Datenbank
			try {
				Kunde kunde = kundeService.findById(kndId);

				if (kunde != null) {
					isFirmenkunde = kunde.isIstOrganisation();
					organisationsname = kunde.getOrganisationsname();
					organisationszusatz = kunde.getOrganisationszusatz();
					name = kunde.getName();
					vorname = kunde.getVorname();
					strasse = kunde.getStrasse();
					strassennummer = kunde.getStrassennummer();
					adresszusatz = kunde.getAdresszusatz();
					plz = kunde.getPlz();
					ort = kunde.getOrt();
					telefon = kunde.getTel1();
					telefon2 = kunde.getTel2();
					email = kunde.getEmail();
				}
			} catch (SQLException e) {
				logger.logError("Fehler beim Laden der Kundendaten: " + e.getMessage(), e);
			}

			logger.logInfo("Kundendaten geladen für kndId: " + kndId);
			logger.logInfo("  IstOrganisation: " + isFirmenkunde);
			logger.logInfo("  Organisationsname: " + organisationsname);
			logger.logInfo("  Organisationszusatz: " + organisationszusatz);
			logger.logInfo("  Name: " + name);
			logger.logInfo("  Vorname: " + vorname);
			logger.logInfo("  Strasse: " + strasse);
			logger.logInfo("  Strassennummer: " + strassennummer);
			logger.logInfo("  Adresszusatz: " + adresszusatz);
			logger.logInfo("  PLZ: " + plz);
			logger.logInfo("  Ort: " + ort);
			logger.logInfo("  Telefon: " + telefon);
			logger.logInfo("  Telefon2: " + telefon2);
			logger.logInfo("  Email: " + email);

			// Zusätzliche Bestätigung der verwendeten Kunden-ID
			logger.logInfo("=== BESTÄTIGUNG: Verwendete Kunden-ID ===");
			logger.logInfo("  Konstruktor kndId: " + kndId);
			logger.logInfo("  Lokale kndId: " + kndId);
			logger.logInfo("  Hauptauftrag-ID: " + hauptauftragId);
			logger.logInfo("=== ENDE BESTÄTIGUNG ===");

			// Überprüfe, ob die Daten korrekt geladen wurden
			if ((isFirmenkunde && (organisationsname == null || organisationsname.trim().isEmpty()))
					|| (!isFirmenkunde && (name == null || name.trim().isEmpty()))) {
				logger.logWarning("WARNUNG: Keine Kundendaten gefunden für kndId: " + kndId);
				
				Icon benutzerIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/benutzer-alt.svg", 48, 48);

				if (benutzerIcon == null) {
					CustomDialog.showWarning(this, "Keine Kundendaten gefunden",
							"Warnung: Keine Kundendaten gefunden!\n\n" + "KundenNr: " + kndId + "\n" + "Auftrag-ID: "
									+ hauptauftragId + "\n" + "\n"
									+ "Mögliche Ursachen:\n" + "• Kunde existiert nicht in der Datenbank\n"
									+ "• Datenbankverbindung fehlerhaft\n" + "• Falsche Auftrag-ID übergeben");
				} else {
					CustomDialog.showWarning(this, "Keine Kundendaten gefunden",
							"Warnung: Keine Kundendaten gefunden!\n\n" + "KundenNr: " + kndId + "\n" + "Auftrag-ID: "
									+ hauptauftragId + "\n" + "\n"
									+ "Mögliche Ursachen:\n" + "• Kunde existiert nicht in der Datenbank\n"
									+ "• Datenbankverbindung fehlerhaft\n" + "• Falsche Auftrag-ID übergeben");
				}
			}

			// The header text colour is derived from the theme colour, so the name and the
			// "Kontakt" label stay readable on any theme. The icon box colours are fixed and do
			// not follow the theme.
			Color theme = Config.getAppButtonThemeColor();
			Color headerFg = ThemeColorUtils.getTextColorOnBackground(theme);
			Color iconBoxBg = new Color(249, 248, 243);
			Color iconBoxBr = new Color(232, 228, 220);

			String displayName = kontaktKarteDisplayName(isFirmenkunde, organisationsname, organisationszusatz, vorname, name);
			String initials = kontaktKarteInitials(isFirmenkunde, organisationsname, vorname, name);

			JPanel card = UIUtils.createRoundedOutlineCard(Color.WHITE, 12);
			card.setLayout(new BorderLayout());

			// Header-Band: Themenfarbe, kompakt
			JPanel headerBand = new JPanel(new BorderLayout(14, 0));
			headerBand.setOpaque(true);
			headerBand.setBackground(theme);
			// The header band gets a 1-pixel translucent white line at the bottom and 18 pixels of
			// padding on every side around the badge and the title column.
			headerBand.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(255, 255, 255, 90)),
					BorderFactory.createEmptyBorder(18, 18, 18, 18)));

			JPanel avatarSlot = new JPanel(new BorderLayout());
			avatarSlot.setOpaque(false);
			// The badge is fixed at 52 by 52 pixels. The WEST slot of the BorderLayout keeps it at
			// that size while the title column takes the remaining width.
			avatarSlot.add(new KontaktInitialsBadge(initials, 52, headerFg), BorderLayout.CENTER);

			JPanel titleCol = new JPanel();
			titleCol.setOpaque(false);
			titleCol.setLayout(new BoxLayout(titleCol, BoxLayout.Y_AXIS));

			// An empty display name, such as an organisation without a name, is shown as a dash so
			// that the header never collapses.
			JLabel nm = new JLabel(displayName.isEmpty() ? "—" : displayName);
			nm.setFont(Config.getAppFont().deriveFont(Font.BOLD, 20f));
			nm.setForeground(headerFg);

			JLabel kt = new JLabel("Kontakt");
			kt.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
			kt.setForeground(headerFg);

			titleCol.add(nm);
			titleCol.add(Box.createVerticalStrut(5));
			titleCol.add(kt);
			headerBand.add(avatarSlot, BorderLayout.WEST);
			headerBand.add(titleCol, BorderLayout.CENTER);
			card.add(headerBand, BorderLayout.NORTH);

			String strasseVoll = kontaktKarteStrasseLine(strasse, strassennummer);
			String plzOrt = kontaktKartePlzOrtLine(plz, ort);

			JPanel body = new JPanel();
			body.setOpaque(true);
			body.setBackground(Color.WHITE);
			body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
			// The bottom padding is only 4 pixels because the footer adds its own 12 pixels above
			// the button.
			body.setBorder(BorderFactory.createEmptyBorder(20, 20, 4, 20));

			body.add(kontaktKarteSectionTitle("Adresse"));
			body.add(Box.createVerticalStrut(10));
			body.add(kontaktKarteLabeledRow("Strasse", strasseVoll.isEmpty() ? "—" : strasseVoll));
			// The extra-address row is added only for non-blank text, so the address section has
			// two or three rows.
			if (adresszusatz != null && !adresszusatz.trim().isEmpty()) {
				body.add(Box.createVerticalStrut(8));
				body.add(kontaktKarteLabeledRow("Zusatz", adresszusatz.trim()));
			}
			body.add(Box.createVerticalStrut(8));
			body.add(kontaktKarteLabeledRow("PLZ / Ort", plzOrt.isEmpty() ? "—" : plzOrt));

			JSeparator sep = new JSeparator();
			sep.setForeground(DesignTokens.COLOR_BORDER);
			body.add(Box.createVerticalStrut(16));
			body.add(sep);
			body.add(Box.createVerticalStrut(18));

			body.add(kontaktKarteSectionTitle("Kontaktdaten"));
			body.add(Box.createVerticalStrut(10));
			Icon icPhone = SvgLoader.loadSvgIcon("/rsc/Icon/svg/phone-call.svg", 20, 20);
			Icon icMobile = SvgLoader.loadSvgIcon("/rsc/Icon/svg/mobile-button.svg", 20, 20);
			Icon icMail = SvgLoader.loadSvgIcon("/rsc/Icon/svg/envelope.svg", 20, 20);
			// With accentWhenSet set to false, filled values use the primary text colour and the
			// theme colour passed in has no effect.
			body.add(kontaktKarteIconRow(iconBoxBg, iconBoxBr, icPhone, "Telefon", telefon, false, theme));
			body.add(kontaktKarteIconRow(iconBoxBg, iconBoxBr, icMobile, "Mobil", telefon2, false, theme));
			body.add(kontaktKarteIconRow(iconBoxBg, iconBoxBr, icMail, "E-Mail", email, false, theme));

			JPanel bodyHost = new JPanel(new BorderLayout());
			bodyHost.setOpaque(false);
			bodyHost.setBackground(Color.WHITE);
			// The body is placed in NORTH so that extra height stays below the rows instead of
			// being spread into the BoxLayout gaps.
			bodyHost.add(body, BorderLayout.NORTH);
			card.add(bodyHost, BorderLayout.CENTER);

			JPanel footer = new JPanel(new BorderLayout());
			footer.setOpaque(false);
			footer.setBackground(Color.WHITE);
			footer.setBorder(BorderFactory.createEmptyBorder(12, 16, 18, 16));
			JButton btnAdresseBearbeiten = UIUtils.createInlineStyledButton("Adresse bearbeiten", true,
					new Dimension(268, 52));
			btnAdresseBearbeiten.setName("btnAdresseBearbeiten");
			btnAdresseBearbeiten.setFont(Config.getAppButtonFont().deriveFont(Font.BOLD, 16f));
			ImageIcon icAdresseBearbeiten = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-edit.svg", 18, 18);
			if (icAdresseBearbeiten != null) {
				btnAdresseBearbeiten.setIcon(icAdresseBearbeiten);
				btnAdresseBearbeiten.setHorizontalTextPosition(SwingConstants.TRAILING);
				btnAdresseBearbeiten.setVerticalTextPosition(SwingConstants.CENTER);
				btnAdresseBearbeiten.setIconTextGap(10);
			}
			// The click handler calls LoadingDialog.hideDialog before opening the address dialog.
			// It passes aktualisiereKundenKarteNachSpeichern as the callback, which rebuilds only
			// this card rather than the whole panel.
			btnAdresseBearbeiten.addActionListener(e -> {
				LoadingDialog.hideDialog(mainFrameClient);
				DialogAdresseBearbeiten dlg = new DialogAdresseBearbeiten(kndId,
						this::aktualisiereKundenKarteNachSpeichern, mainFrameClient, true);
				dlg.setVisible(true);
			});
			footer.add(btnAdresseBearbeiten, BorderLayout.CENTER);
			card.add(footer, BorderLayout.SOUTH);

			JPanel panel = new JPanel(new BorderLayout());
			panel.setBackground(Config.getAppContentBgColor());
			panel.setOpaque(true);
			panel.add(card, BorderLayout.CENTER);
			logger.logInfo("PanelKundeUebersicht.erzeugeKundenInfo: Kunden-Panel erfolgreich erstellt");
			return panel;
		} catch (Exception e) {
			logger.logError("FEHLER in erzeugeKundenInfo: " + e.getMessage(), e);
			return null;
		}
	}

	private JLabel kontaktKarteSectionTitle(String title) {
		// The title is upper-cased with the German locale, so "Kontaktdaten" becomes
		// "KONTAKTDATEN".
		JLabel t = new JLabel(title.toUpperCase(Locale.GERMAN));
		t.setFont(Config.getAppFont().deriveFont(Font.BOLD, 11f));
		t.setForeground(DesignTokens.TEXT_SECONDARY);
		t.setAlignmentX(Component.LEFT_ALIGNMENT);
		return t;
	}

	/**
	 * The label takes its preferred width in WEST and the value fills the rest in CENTER. The
	 * height cap of 44 pixels keeps the vertical BoxLayout from stretching the row when the card
	 * is taller than its content.
	 */
	private JPanel kontaktKarteLabeledRow(String label, String value) {
		JPanel row = new JPanel(new BorderLayout(16, 0));
		row.setOpaque(false);
		row.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel l = new JLabel(label);
		l.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
		l.setForeground(DesignTokens.TEXT_SECONDARY);
		JLabel v = new JLabel(value);
		v.setFont(Config.getAppFont().deriveFont(Font.BOLD, 15f));
		v.setForeground(DesignTokens.TEXT_PRIMARY);
		row.add(l, BorderLayout.WEST);
		row.add(v, BorderLayout.CENTER);
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
		return row;
	}

	/**
	 * The method builds one contact row: a fixed 40-pixel icon box, then a small caption above the
	 * value. Blank values are replaced by an italic placeholder so that every row keeps the same
	 * shape.
	 */
	private JPanel kontaktKarteIconRow(Color iconBg, Color iconBr, Icon icon, String fieldLabel, String rawValue,
			boolean accentWhenSet, Color accentColor) {
		JPanel row = new JPanel(new BorderLayout(12, 0));
		row.setOpaque(false);
		row.setAlignmentX(Component.LEFT_ALIGNMENT);
		row.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));

		final int iconArc = 8;
		// The panel is non-opaque and paints its own rounded fill and outline. Drawing to w-1 and
		// h-1 keeps the 1-pixel outline inside the component bounds.
		JPanel iconBox = new JPanel(new BorderLayout()) {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int w = getWidth();
				int h = getHeight();
				g2.setColor(iconBg);
				g2.fillRoundRect(0, 0, w - 1, h - 1, iconArc, iconArc);
				g2.setColor(iconBr);
				g2.drawRoundRect(0, 0, w - 1, h - 1, iconArc, iconArc);
				g2.dispose();
			}
		};
		// Preferred, minimum and maximum size are all set to 40 by 40, so WEST in the BorderLayout
		// cannot widen or stretch the box.
		iconBox.setPreferredSize(new Dimension(40, 40));
		iconBox.setMinimumSize(new Dimension(40, 40));
		iconBox.setMaximumSize(new Dimension(40, 40));
		iconBox.setOpaque(false);
		if (icon != null) {
			JLabel ic = new JLabel(icon);
			ic.setHorizontalAlignment(SwingConstants.CENTER);
			iconBox.add(ic, BorderLayout.CENTER);
		}

		JPanel textCol = new JPanel();
		textCol.setOpaque(false);
		textCol.setLayout(new BoxLayout(textCol, BoxLayout.Y_AXIS));

		JLabel l1 = new JLabel(fieldLabel);
		l1.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
		l1.setForeground(DesignTokens.TEXT_SECONDARY);

		// A null or whitespace-only value counts as empty and is shown as "nicht angegeben" in
		// italic, using the disabled colour. Otherwise the trimmed value is shown in bold.
		boolean empty = rawValue == null || rawValue.trim().isEmpty();
		String shown = empty ? "nicht angegeben" : rawValue.trim();
		JLabel l2 = new JLabel(shown);
		l2.setFont(Config.getAppFont().deriveFont(empty ? Font.ITALIC : Font.BOLD, 15f));
		// The colour is chosen in order: empty first, then the accent colour (only when it is
		// requested and not null), and the primary text colour otherwise.
		if (empty) {
			l2.setForeground(DesignTokens.TEXT_DISABLED);
		} else if (accentWhenSet && accentColor != null) {
			l2.setForeground(accentColor);
		} else {
			l2.setForeground(DesignTokens.TEXT_PRIMARY);
		}

		textCol.add(l1);
		textCol.add(Box.createVerticalStrut(2));
		textCol.add(l2);

		row.add(iconBox, BorderLayout.WEST);
		row.add(textCol, BorderLayout.CENTER);
		// The 64-pixel cap leaves room for the 40-pixel box plus the 6-pixel top and bottom border
		// while stopping vertical stretch.
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
		return row;
	}

	/**
	 * For organisations, the result is the organisation name plus an optional suffix, and a blank
	 * organisation name yields an empty string even when a suffix exists. For persons, the trimmed
	 * first name and surname are joined by one space only when both are present. Example: " Ab "
	 * and "Cd" give "Ab Cd", and only "Cd" gives "Cd".
	 */
	private static String kontaktKarteDisplayName(boolean firm, String organisationsname, String organisationszusatz,
			String vorname, String name) {
		if (firm) {
			if (organisationsname == null || organisationsname.trim().isEmpty()) {
				return "";
			}
			String s = organisationsname.trim();
			if (organisationszusatz != null && !organisationszusatz.trim().isEmpty()) {
				s = s + " " + organisationszusatz.trim();
			}
			return s;
		}
		StringBuilder sb = new StringBuilder();
		if (vorname != null && !vorname.trim().isEmpty()) {
			sb.append(vorname.trim());
		}
		if (name != null && !name.trim().isEmpty()) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(name.trim());
		}
		return sb.toString();
	}

	/**
	 * For organisations, the initials are the first letters of the first two whitespace-separated
	 * words; a single word gives its first two characters in upper case. Examples: "nord bau"
	 * gives "NB", "werk" gives "WE" and "x" gives "X". For persons, they are the first letters of
	 * first name and surname, and "?" is returned when nothing is usable.
	 */
	private static String kontaktKarteInitials(boolean firm, String organisationsname, String vorname, String name) {
		if (firm) {
			if (organisationsname == null || organisationsname.trim().isEmpty()) {
				return "?";
			}
			String[] p = organisationsname.trim().split("\\s+");
			if (p.length >= 2 && !p[0].isEmpty() && !p[1].isEmpty()) {
				return "" + Character.toUpperCase(p[0].charAt(0)) + Character.toUpperCase(p[1].charAt(0));
			}
			String f = p[0];
			return f.length() >= 2 ? f.substring(0, 2).toUpperCase(Locale.GERMAN)
					: (f.isEmpty() ? "?" : f.toUpperCase(Locale.GERMAN));
		}
		String a = (vorname != null && !vorname.trim().isEmpty()) ? String.valueOf(Character.toUpperCase(vorname.trim().charAt(0))) : "";
		String b = (name != null && !name.trim().isEmpty()) ? String.valueOf(Character.toUpperCase(name.trim().charAt(0))) : "";
		String both = a + b;
		return both.isEmpty() ? "?" : both;
	}

	/**
	 * The house number is appended only when a street exists, so a number without a street gives
	 * an empty string. Example: "Hauptstr" and " 5 " give "Hauptstr 5".
	 */
	private static String kontaktKarteStrasseLine(String strasse, String strassennummer) {
		if (strasse == null || strasse.trim().isEmpty()) {
			return "";
		}
		String s = strasse.trim();
		if (strassennummer != null && !strassennummer.trim().isEmpty()) {
			s = s + " " + strassennummer.trim();
		}
		return s;
	}

	/**
	 * Each part is trimmed and null counts as blank. Either part alone is returned as it is, and
	 * both are joined with one space, for example "1234" and "Ort" give "1234 Ort". Both blank
	 * give an empty string, which the card shows as a dash.
	 */
	private static String kontaktKartePlzOrtLine(String plz, String ort) {
		String p = plz != null ? plz.trim() : "";
		String o = ort != null ? ort.trim() : "";
		if (p.isEmpty() && o.isEmpty()) {
			return "";
		}
		if (p.isEmpty()) {
			return o;
		}
		if (o.isEmpty()) {
			return p;
		}
		return p + " " + o;
	}

	/** Runde Initialen auf kräftigem Hintergrund (oben im Header). */
	private static final class KontaktInitialsBadge extends JPanel {
		private final String initials;
		private final Color fg;

		KontaktInitialsBadge(String initials, int size, Color fg) {
			// Null or empty initials fall back to "?", and a null colour falls back to white, so
			// painting never has to handle nulls.
			this.initials = (initials != null && !initials.isEmpty()) ? initials : "?";
			this.fg = (fg != null) ? fg : Color.WHITE;
			setOpaque(false);
			// Preferred, minimum and maximum size are all set to the same square, which keeps the
			// circle from stretching inside the header's BorderLayout.
			Dimension d = new Dimension(size, size);
			setPreferredSize(d);
			setMinimumSize(d);
			setMaximumSize(d);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = getWidth();
			int h = getHeight();
			// The circle uses the smaller side minus 4 pixels and is centred. For the 52-pixel
			// badge, the diameter is 48 and x and y are both 2, which leaves room for the 2-pixel
			// stroke.
			int dia = Math.min(w, h) - 4;
			int x = (w - dia) / 2;
			int y = (h - dia) / 2;
			// leicht aufgehellte Fläche auf dem gefärbten Band
			g2.setColor(new Color(255, 255, 255, 55));
			g2.fillOval(x, y, dia, dia);
			g2.setColor(Color.WHITE);
			g2.setStroke(new BasicStroke(2f));
			g2.drawOval(x, y, dia, dia);
			// At most three characters are drawn, so longer strings cannot spill outside the
			// circle.
			String t = initials.length() > 3 ? initials.substring(0, 3) : initials;
			// The font size scales with the circle but never drops below 11 points. For a diameter
			// of 48 it is 48 × 0.34 = 16.32 points.
			g2.setFont(Config.getAppFont().deriveFont(Font.BOLD, Math.max(11f, dia * 0.34f)));
			FontMetrics fm = g2.getFontMetrics();
			int tw = fm.stringWidth(t);
			// The baseline is placed so that the glyphs' ascent-minus-descent band is centred
			// within the circle, not just their top edge.
			int baseline = y + (dia + fm.getAscent() - fm.getDescent()) / 2;
			g2.setColor(fg);
			g2.drawString(t, x + (dia - tw) / 2, baseline);
			g2.dispose();
		}
	}

	/**
	 * With a positive main order id, the method builds one rounded card: a header with the id and
	 * date, a remark section with a click-to-edit field, and a scrollable list of position cards.
	 * Without one, it shows only a grey message. It returns null when an exception escapes, which
	 * makes initUI show its error panel.
	 */
	private JPanel erzeugeAuftragsInfo() {
		try {
			logger.logInfo("PanelKundeUebersicht.erzeugeAuftragsInfo: Starte Erstellung des Auftrags-Panels");
			
			JPanel panel = new JPanel(new BorderLayout(0, 0));
			panel.setOpaque(false);
			panel.setBackground(Config.getAppContentBgColor());

			// Hauptpanel für den Content mit GridBagLayout
			JPanel mainContentPanel = new JPanel(new GridBagLayout());
			mainContentPanel.setBackground(Config.getAppContentBgColor());
			mainContentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.anchor = GridBagConstraints.NORTHWEST;

			// Container für Hauptauftrag und Subaufträge
			if (hauptauftragId > 0) {
				logger.logInfo("PanelKundeUebersicht.erzeugeAuftragsInfo: Erstelle Auftragsübersicht für Hauptauftrag-ID: " + hauptauftragId);

				// Lade Auftragsdaten
				String datumString = "Nicht verfügbar";

				// Auftragsdatum laden
				try {
					HauptauftragDTO hauptauftrag = hauptauftragService.findById(hauptauftragId);
					// The stored timestamp is reduced to a local date before formatting. The label
					// keeps "Nicht verfügbar" when the order or its date is missing, or when the
					// query fails.
					if (hauptauftrag != null && hauptauftrag.getDatum() != null) {
						LocalDate localDate = hauptauftrag.getDatum().toLocalDateTime().toLocalDate();
						datumString = Config.formatDateForDisplay(localDate);
					}
				} catch (SQLException e) {
					logger.logError("Fehler beim Laden des Auftragsdatums", e);
				}

				Color surface = DesignTokens.BG_SURFACE;
				final int auftragCardArc = 12;
				final int auftragInnerArc = 8;
				final int auftragRowHeight = 40;

				// Auftrag-Karte mit abgerundetem Rand
				JPanel auftragSpalte = UIUtils.createRoundedOutlineCard(DesignTokens.BG_SURFACE, auftragCardArc);
				auftragSpalte.setLayout(new BorderLayout(0, 0));

				// 1) Kopfzeile: #id | Datum
				JPanel kopfZeile = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
				kopfZeile.setOpaque(true);
				kopfZeile.setBackground(DesignTokens.BG_SURFACE);
				kopfZeile.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
						BorderFactory.createEmptyBorder(12, 16, 12, 16)));
				Font kopf13 = Config.getAppFont().deriveFont(Font.PLAIN, 13f);
				Font kopf13B = kopf13.deriveFont(Font.BOLD);
				JLabel lblAuftragPrefix = new JLabel("Auftrag-ID ");
				lblAuftragPrefix.setFont(kopf13);
				lblAuftragPrefix.setForeground(DesignTokens.TEXT_SECONDARY);
				JLabel lblAuftragNr = new JLabel("#" + hauptauftragId);
				lblAuftragNr.setFont(kopf13B);
				lblAuftragNr.setForeground(DesignTokens.TEXT_PRIMARY);
				kopfZeile.add(lblAuftragPrefix);
				kopfZeile.add(lblAuftragNr);
				kopfZeile.add(Box.createHorizontalStrut(16));
				JPanel dateGrp = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
				dateGrp.setOpaque(false);
				ImageIcon calIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/calendar-day.svg", 13, 13);
				if (calIcon != null) {
					dateGrp.add(new JLabel(calIcon));
				}
				JLabel lblDatum = new JLabel(datumString);
				lblDatum.setFont(kopf13);
				lblDatum.setForeground(DesignTokens.TEXT_SECONDARY);
				dateGrp.add(lblDatum);
				kopfZeile.add(dateGrp);

				// 2) Bemerkung
				JPanel bemerkungSektion = new JPanel(new BorderLayout(0, 8));
				bemerkungSektion.setOpaque(true);
				bemerkungSektion.setBackground(DesignTokens.BG_SURFACE);
				bemerkungSektion.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
						BorderFactory.createEmptyBorder(14, 16, 14, 16)));
				JLabel lblBemerkung = new JLabel("Bemerkung");
				lblBemerkung.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 15f));
				lblBemerkung.setForeground(DesignTokens.TEXT_PRIMARY);
				bemerkungSektion.add(lblBemerkung, BorderLayout.NORTH);

				JPanel bemerkungRow = new JPanel(new BorderLayout(8, 0));
				bemerkungRow.setOpaque(false);

				String bemerkung = null;
				try {
					// The remark is fetched through its own service call. A failure leaves it
					// null, and it is then shown as "Keine Bemerkung".
					bemerkung = hauptauftragService.getBemerkung(hauptauftragId);
					logger.logInfo("PanelKundeUebersicht.erzeugeAuftragsInfo: Hauptauftrag-ID: " + hauptauftragId + ", Bemerkung: '" + bemerkung + "'");
				} catch (SQLException e) {
					logger.logError("Fehler beim Laden der Bemerkung", e);
				}
				boolean bemerkungLeer = bemerkung == null || bemerkung.trim().isEmpty();
				String bemerkungText = bemerkungLeer ? "Keine Bemerkung" : bemerkung.trim();

				// Feld (links): Klick → Dialog
				JPanel fieldShell = new JPanel(new BorderLayout()) {
					@Override
					protected void paintComponent(Graphics g) {
						Graphics2D g2 = (Graphics2D) g.create();
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						int w = getWidth();
						int h = getHeight();
						g2.setColor(surface);
						g2.fillRoundRect(0, 0, w - 1, h - 1, auftragCardArc, auftragCardArc);
						g2.dispose();
					}

					@Override
					public void paint(Graphics g) {
						super.paint(g);
						Graphics2D g2 = (Graphics2D) g.create();
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						int w = getWidth();
						int h = getHeight();
						g2.setColor(DesignTokens.COLOR_BORDER_STRONG);
						g2.drawRoundRect(0, 0, w - 1, h - 1, auftragCardArc, auftragCardArc);
						g2.dispose();
					}
				};
				fieldShell.setOpaque(false);
				JTextField tfBemerkung = new JTextField(bemerkungText);
				tfBemerkung.setEditable(false);
				tfBemerkung.setFont(Config.getAppFont().deriveFont(Font.BOLD, 13f));
				tfBemerkung.setForeground(DesignTokens.TEXT_PRIMARY);
				tfBemerkung.setOpaque(false);
				tfBemerkung.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
				tfBemerkung.setCursor(new Cursor(Cursor.HAND_CURSOR));
				fieldShell.add(tfBemerkung, BorderLayout.CENTER);
				// The preferred width of 0 leaves the width to the BorderLayout CENTER slot, which
				// gives the field all space left of the edit box. The height of 40 fixes the row
				// height.
				fieldShell.setPreferredSize(new Dimension(0, auftragRowHeight));

				// Quadratischer Bearbeiten-Knopf, mindestens 32px, bündig zur Feldhöhe
				int editPx = Math.max(auftragRowHeight, 32);
				Dimension editDim = new Dimension(editPx, editPx);
				JPanel editShell = new JPanel(new GridBagLayout()) {
					@Override
					protected void paintComponent(Graphics g) {
						Graphics2D g2 = (Graphics2D) g.create();
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						int w = getWidth();
						int h = getHeight();
						g2.setColor(DesignTokens.BG_PAGE_CLIENT);
						g2.fillRoundRect(0, 0, w - 1, h - 1, auftragInnerArc, auftragInnerArc);
						g2.dispose();
					}

					@Override
					public void paint(Graphics g) {
						super.paint(g);
						Graphics2D g2 = (Graphics2D) g.create();
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						int w = getWidth();
						int h = getHeight();
						g2.setColor(DesignTokens.COLOR_BORDER_STRONG);
						g2.drawRoundRect(0, 0, w - 1, h - 1, auftragInnerArc, auftragInnerArc);
						g2.dispose();
					}
				};
				editShell.setOpaque(false);
				editShell.setPreferredSize(editDim);
				editShell.setMinimumSize(editDim);
				editShell.setMaximumSize(editDim);

				editShell.setCursor(new Cursor(Cursor.HAND_CURSOR));

				// One listener opens the dialog from every part of the row. Swing delivers a click
				// to the innermost component that has mouse listeners, so the text field and the
				// icon label need the listener themselves; the shells alone would not see clicks
				// on them.
				MouseAdapter openBemerkungDialog = new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						zeigeBemerkungDialog();
					}
				};

				try {
					ImageIcon editIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-edit.svg", 20, 20);
					GridBagConstraints eg = new GridBagConstraints();
					eg.anchor = GridBagConstraints.CENTER;
					if (editIcon != null) {
						JLabel iconLabel = new JLabel(editIcon);
						iconLabel.setOpaque(false);
						iconLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
						iconLabel.addMouseListener(openBemerkungDialog);
						editShell.add(iconLabel, eg);
					} else {
						// The fallback glyph has no listener of its own, so clicks on it reach
						// editShell, which does have one.
						JLabel fb = new JLabel("✎");
						fb.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 16f));
						fb.setForeground(DesignTokens.TEXT_PRIMARY);
						editShell.add(fb, eg);
					}
					editShell.addMouseListener(openBemerkungDialog);
					fieldShell.addMouseListener(openBemerkungDialog);
					tfBemerkung.addMouseListener(openBemerkungDialog);
				} catch (Exception e) {
					logger.logWarning("Konnte Bearbeiten-Icon für Bemerkung nicht laden: " + e.getMessage());
					GridBagConstraints eg = new GridBagConstraints();
					eg.anchor = GridBagConstraints.CENTER;
					JLabel fb = new JLabel("✎");
					fb.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 16f));
					fb.setForeground(DesignTokens.TEXT_PRIMARY);
					editShell.add(fb, eg);
					editShell.addMouseListener(openBemerkungDialog);
					fieldShell.addMouseListener(openBemerkungDialog);
					tfBemerkung.addMouseListener(openBemerkungDialog);
				}

				bemerkungRow.add(fieldShell, BorderLayout.CENTER);
				bemerkungRow.add(editShell, BorderLayout.EAST);
				bemerkungSektion.add(bemerkungRow, BorderLayout.CENTER);

				// 3) Auftragspositionen — ohne horizontalen Scrollbalken
				JPanel positionenWrap = new JPanel(new BorderLayout(0, 0));
				positionenWrap.setOpaque(true);
				positionenWrap.setBackground(DesignTokens.BG_PAGE_CLIENT);
				positionenWrap.setBorder(BorderFactory.createEmptyBorder(14, 16, 16, 16));

				JLabel lblSubauftraege = new JLabel("Auftragspositionen");
				lblSubauftraege.setFont(Config.getAppFont().deriveFont(Font.BOLD, 15f));
				lblSubauftraege.setForeground(DesignTokens.TEXT_PRIMARY);
				lblSubauftraege.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
				positionenWrap.add(lblSubauftraege, BorderLayout.NORTH);

				JPanel subauftraegePanel = erzeugeSubauftraegePanel();
				// The vertical scroll bar appears only when the position cards are taller than the
				// space left in the card. No horizontal bar is ever shown.
				JScrollPane subauftraegeScroll = new JScrollPane(subauftraegePanel);
				subauftraegeScroll.setBorder(BorderFactory.createEmptyBorder());
				subauftraegeScroll.getViewport().setBackground(DesignTokens.BG_PAGE_CLIENT);
				subauftraegeScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				subauftraegeScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				positionenWrap.add(subauftraegeScroll, BorderLayout.CENTER);

				JPanel topStack = new JPanel();
				topStack.setLayout(new BoxLayout(topStack, BoxLayout.Y_AXIS));
				topStack.setOpaque(false);
				// Both stacked sections get the same left alignment, because a vertical BoxLayout
				// offsets children whose X alignments differ.
				kopfZeile.setAlignmentX(Component.LEFT_ALIGNMENT);
				bemerkungSektion.setAlignmentX(Component.LEFT_ALIGNMENT);
				topStack.add(kopfZeile);
				topStack.add(bemerkungSektion);

				auftragSpalte.add(topStack, BorderLayout.NORTH);
				auftragSpalte.add(positionenWrap, BorderLayout.CENTER);

				// Als Ganzes hinzufügen
				gbc.gridx = 0;
				gbc.gridy = 0;
				gbc.gridwidth = 1;
				gbc.weightx = 1.0;
				gbc.weighty = 1.0;
				gbc.fill = GridBagConstraints.BOTH;
				mainContentPanel.add(auftragSpalte, gbc);

			} else {
				// Keine Aufträge vorhanden - zeige nur eine Nachricht
				gbc.gridx = 0;
				gbc.gridy = 0;
				gbc.gridwidth = 1;
				gbc.weightx = 1.0;
				gbc.weighty = 0.0;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.insets = new Insets(20, 10, 20, 10);

				JLabel lblKeineAuftraege = createStyledLabel("Keine Aufträge für diesen Kunden verfügbar", true);
				lblKeineAuftraege.setForeground(Color.GRAY);
				lblKeineAuftraege.setHorizontalAlignment(SwingConstants.CENTER);
				mainContentPanel.add(lblKeineAuftraege, gbc);

			}

			panel.add(mainContentPanel, BorderLayout.CENTER);
			logger.logInfo("PanelKundeUebersicht.erzeugeAuftragsInfo: Auftrags-Panel erfolgreich erstellt");
			return panel;
			
		} catch (Exception e) {
			logger.logError("FEHLER in erzeugeAuftragsInfo: " + e.getMessage(), e);
			return null;
		}
	}

    // Hilfsmethoden für gestylte Komponenten
    private JLabel createStyledLabel(String text, boolean bold) {
        JLabel label = new JLabel(text);
        label.setFont(bold ? Config.getAppSubHeaderFont().deriveFont(Font.BOLD, 14) : 
                             Config.getAppTextFont().deriveFont(Font.PLAIN, 13));
        label.setForeground(bold ? Config.getAppButtonThemeColor().darker() : 
                                 Config.getAppTextColor());
        if (bold) {
            label.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        }
        return label;
    }

    /**
     * The combo box gets a fixed preferred size of 160 by 36 pixels, with the text font and colour
     * on a white background.
     */
    private JComboBox<String> createStyledComboBox(String[] items) {
        JComboBox<String> comboBox = new JComboBox<>(items);
        comboBox.setFont(Config.getAppTextFont());
        comboBox.setBackground(Color.WHITE);
        comboBox.setForeground(Config.getAppTextColor());
        comboBox.setPreferredSize(new Dimension(160, 36));
        return comboBox;
    }

    /**
     * The preferred width grows with the column count as columns × 10 + 20; for example, 20
     * columns give 220 pixels at a height of 35.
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
        textField.setPreferredSize(new Dimension(columns * 10 + 20, 35));
        return textField;
    }

    /**
     * The toggle button gets a fixed preferred size of 150 by 35 pixels and the same bordered look
     * as the styled text field.
     */
    private JToggleButton createStyledToggleButton(String text) {
        JToggleButton toggleButton = new JToggleButton(text);
        toggleButton.setFont(Config.getAppTextFont());
        toggleButton.setBackground(Color.WHITE);
        toggleButton.setForeground(Config.getAppTextColor());
        toggleButton.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
            BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));
        toggleButton.setPreferredSize(new Dimension(150, 35));
        return toggleButton;
    }

	/**
	 * The method rebuilds the whole content with fresh database reads, including the debug
	 * logging. The ids are not resolved again. revalidate and repaint are needed because the
	 * components are replaced after the panel is displayed.
	 */
	private void reload() {
		contentPanel.removeAll();
		initUI();
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	private String getAGBText() {
		// The legal texts are reloaded from the database before reading, so the dialog shows the
		// current terms rather than a cached copy. Blank text leads to the fallback message.
		SharedConfigManager.reloadLegalTextsFromDatabase();
		String configuredAGB = Config.getEffectiveAgbText();
		if (configuredAGB != null && !configuredAGB.trim().isEmpty()) {
			return configuredAGB;
		}
		return "AGB konnten nicht geladen werden. Bitte überprüfen Sie die Datenbankverbindung und die Kundendaten (CustomerID = 1).";
	}

    /**
     * The method returns a vertical stack with one card per order position, a placeholder when
     * there are none, or a red error label when loading fails. Vertical glue at the end keeps the
     * cards at the top.
     */
    private JPanel erzeugeSubauftraegePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Config.getAppContentBgColor());
        panel.setOpaque(false);

        // Without a main order there is nothing to query, so the method returns early with a plain
        // message and no glue.
        if (hauptauftragId <= 0) {
            JLabel lblKeineAuftraege = new JLabel("Keine Aufträge verfügbar");
            lblKeineAuftraege.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12));
            lblKeineAuftraege.setForeground(Color.GRAY);
            lblKeineAuftraege.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 10));
            lblKeineAuftraege.setHorizontalAlignment(SwingConstants.CENTER);
            panel.add(lblKeineAuftraege);
            return panel;
        }
        
        try {
            // Lade Produktaufträge aus der Datenbank
            logger.logInfo("PanelKundeUebersicht: Lade Subaufträge für Hauptauftrag " + hauptauftragId);
            
            // The DTOs are copied into maps because AuftragspositionKarte.fromSubauftragMap takes
            // a map; the keys are the names it receives.
            List<AuftragDTO> auftraege = auftragService.findByHauptauftrag(hauptauftragId);
            
            // Konvertiere zu List<Map<String, Object>> für die bestehende Logik
            List<Map<String, Object>> subauftraege = new ArrayList<>();
            for (AuftragDTO auftrag : auftraege) {
                Map<String, Object> subauftrag = new HashMap<>();
                subauftrag.put("Auftrag_ID", auftrag.getAuftragId());
                subauftrag.put("Hauptauftrag_ID", auftrag.getHauptauftragId());
                subauftrag.put("Knd_ID", auftrag.getKndId());
                subauftrag.put("Datum", auftrag.getDatum());
                subauftrag.put("Rohstoff", auftrag.getRohstoff());
                subauftrag.put("Filtration", auftrag.getFiltration());
                subauftrag.put("Verarbeitung", auftrag.getVerarbeitung());
                subauftrag.put("Status", auftrag.getStatus());
                subauftrag.put("Bemerkung", auftrag.getBemerkung());
                subauftrag.put("DeleteStatus", auftrag.getDeleteStatus());
                subauftraege.add(subauftrag);
            }

            // An empty result shows the grey "Keine Produktaufträge vorhanden" label instead of
            // cards.
            if (subauftraege != null && !subauftraege.isEmpty()) {
                for (Map<String, Object> subauftrag : subauftraege) {
                    try {
                        AuftragspositionKarte.Model model =
                                AuftragspositionKarte.fromSubauftragMap(subauftrag, auftragspositionService);
                        // The id and shelf-life value are copied into locals, so each card's
                        // action captures its own position rather than a shared variable.
                        int subId = model.auftragspositionId;
                        String haltbarkeit = model.haltbarkeit;
                        AuftragspositionKarte karte = new AuftragspositionKarte(model, null,
                                () -> bearbeitePosten(subId, haltbarkeit), 12, 88);
                        karte.setAlignmentX(Component.LEFT_ALIGNMENT);
                        panel.add(karte);
                    } catch (NumberFormatException ex) {
                        logger.logWarning("PanelKundeUebersicht.erzeugeSubauftraegePanel: " + ex.getMessage());
                        JLabel err = new JLabel(ex.getMessage() != null
                                && ex.getMessage().contains("Auftragsposition-ID")
                                ? ex.getMessage()
                                : "Ungültige Auftragsposition-ID");
                        err.setForeground(Color.RED);
                        err.setAlignmentX(Component.LEFT_ALIGNMENT);
                        panel.add(err);
                    }
                }
            } else {
                JLabel lblKeineSubauftraege = createStyledLabel("Keine Produktaufträge vorhanden", false);
                lblKeineSubauftraege.setForeground(Color.GRAY);
                lblKeineSubauftraege.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                lblKeineSubauftraege.setAlignmentX(Component.LEFT_ALIGNMENT);
                panel.add(lblKeineSubauftraege);
            }
            
            logger.logInfo("PanelKundeUebersicht.erzeugeSubauftraegePanel: Produktaufträge geladen für Hauptauftrag " + hauptauftragId);
            
        } catch (SQLException e) {
            logger.logError("PanelKundeUebersicht.erzeugeSubauftraegePanel: Fehler beim Laden der Produktaufträge: " + e.getMessage(), e);
            
            JLabel lblFehler = createStyledLabel("Fehler beim Laden der Produktaufträge", false);
            lblFehler.setForeground(Color.RED);
            lblFehler.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel.add(lblFehler);
        } catch (Exception e) {
            logger.logError("PanelKundeUebersicht.erzeugeSubauftraegePanel: Exception: " + e.getMessage(), e);
            
            JLabel lblFehler = createStyledLabel("Fehler beim Laden der Produktaufträge", false);
            lblFehler.setForeground(Color.RED);
            lblFehler.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel.add(lblFehler);
        }

        // Vertical Glue am Ende, damit die Karten oben bleiben
        if (hauptauftragId > 0) {
            panel.add(Box.createVerticalGlue());
        }

        return panel;
    }

	/**
	 * The shelf-life value is only logged. Navigation uses the customer id, the main order id and
	 * the position id. Any exception is shown in an error dialog, so a failed navigation never
	 * leaves the panel silently.
	 */
	private void bearbeitePosten(int subauftragId, String haltbarkeit) {
		try {
			// Verwende die direkt übergebene hauptauftragId aus dem Konstruktor
			logger.logInfo("PanelKundeUebersicht.bearbeitePosten: Verwende Hauptauftrag-ID " + hauptauftragId + 
					", Subauftrag-ID " + subauftragId + ", Haltbarkeit " + haltbarkeit);

			mainFrameClient.zeigeGebindePanel(kndId, hauptauftragId, subauftragId, true);
			
		} catch (Exception e) {
			logger.logError("PanelKundeUebersicht.bearbeitePosten: Fehler: " + e.getMessage(), e);
			CustomDialog.showError(this, "Fehler", "Fehler beim Öffnen des Gebinde-Panels: " + e.getMessage());
		}
	}

	/**
	 * The method returns true when the customer is missing or the query fails, so the organisation
	 * case is the default on any doubt.
	 */
	private boolean ladeIstOrganisationWert(int kndId) {
		try {
			Kunde kunde = kundeService.findById(kndId);
			if (kunde == null) {
				return true;
			}
			return kunde.isIstOrganisation();
		} catch (SQLException e) {
			logger.logError("Fehler beim Laden des IstOrganisation-Werts", e);
			return true;
		}
	}

	/**
	 * Prüft die Kundenstammdaten und zeigt danach den AGB-Dialog an.
	 */
	private void auftragAbschliessen() {
		try {
			if (!pruefeKundenstammdatenVorAgb()) {
				return;
			}
			zeigeAGBDialog();

		} catch (Exception e) {
			logger.logError("Fehler beim Anzeigen des AGB-Dialogs: " + e.getMessage(), e);
			CustomDialog.showError(this, "Fehler", "Fehler beim Anzeigen der AGB: " + e.getMessage());
		}
	}

	/**
	 * Vor dem AGB-Dialog: Pflichtangaben im Stammsatz prüfen.
	 *
	 * @return {@code true}, wenn fortgefahren werden darf (AGB anzeigen)
	 */
	private boolean pruefeKundenstammdatenVorAgb() throws SQLException {
		// Without a valid customer there is no record to check, so closing is blocked with an
		// error.
		if (kndId <= 0) {
			CustomDialog.showError(this,
					"Fehler",
					"Keine g\u00fcltige KundenNr verf\u00fcgbar.");
			return false;
		}
		Kunde kunde = kundeService.findById(kndId);
		// Any defect blocks the terms dialog, and all defects are listed as bullets in one
		// message.
		List<String> maengel = KundeStammdatenValidation.collectPflichtfeldMaengel(kunde);
		if (maengel.isEmpty()) {
			return true;
		}
		StringBuilder msg = new StringBuilder();
		msg.append("Bevor Sie die AGB akzeptieren k\u00f6nnen, fehlen noch Pflichtangaben oder ")
				.append("einige Angaben entsprechen nicht der Vorgabe:\n\n");
		for (String mangel : maengel) {
			msg.append("\u2022 ").append(mangel).append('\n');
		}
		boolean adresseBearbeiten = CustomDialog.showConfirmInfo(
				this,
				"Kundendaten unvollst\u00e4ndig",
				msg.toString(),
				"Schliessen",
				"Adresse bearbeiten");
		// When the dialog returns true, the address dialog opens with the same card-refresh
		// callback that the contact card's button uses.
		if (adresseBearbeiten) {
			LoadingDialog.hideDialog(mainFrameClient);
			DialogAdresseBearbeiten dlg = new DialogAdresseBearbeiten(kndId,
					this::aktualisiereKundenKarteNachSpeichern, mainFrameClient, true);
			dlg.setVisible(true);
		}
		// This branch always returns false, even after the address is edited. The user has to
		// start closing again, and the next check then re-reads the customer.
		return false;
	}

	/**
	 * Zeigt den AGB-Dialog an. Nach Akzeptieren wird der Auftragsabschluss fortgesetzt.
	 */
	private void zeigeAGBDialog() {
		String agbText = getAGBText();
		boolean guided = mainFrameClient != null && mainFrameClient.isGuidedModeActive();
		Window parent = SwingUtilities.getWindowAncestor(this);

		Runnable onAccept = () -> {
			// Speichere AGB-Akzeptierungs-Timestamp
			long timestamp = System.currentTimeMillis();
			// A failure to save the timestamp is only logged and does not stop activation or
			// closing.
			if (Config.setAGBAcceptedTimestamp(timestamp)) {
				logger.logInfo("AGB-Akzeptierungs-Timestamp gespeichert: " + new Date(timestamp));
			} else {
				logger.logWarning("Fehler beim Speichern des AGB-Akzeptierungs-Timestamps");
			}

			// Nach AGB-Akzeptanz: DeleteStatus auf 'active' setzen (Hauptauftrag und Subaufträge)
			if (hauptauftragId > 0) {
				try {
					hauptauftragService.setzeHauptauftragUndSubauftraegeAufActive(hauptauftragId);
					logger.logInfo("Hauptauftrag " + hauptauftragId + " und Subaufträge nach AGB-Akzeptanz auf 'active' gesetzt");
				} catch (SQLException ex) {
					logger.logError("Fehler beim Setzen des DeleteStatus auf 'active' nach AGB-Akzeptanz", ex);
					CustomDialog.showError(this, "Datenbankfehler",
							"Fehler beim Aktivieren des Auftrags: " + ex.getMessage());
					return;
				}
			}

			auftragAbschliessenBestätigen();
		};

		ClientAGBDialog dialog = new ClientAGBDialog(parent, agbText, guided, onAccept);
		dialog.setVisible(true);
	}

	/**
	 * Schliesst den Auftrag ab: korrigiert den Status des Hauptauftrags und zeigt das Ablauf-Info-Panel.
	 */
	private void auftragAbschliessenBestätigen() {
		try {
			logger.logInfo("PanelKundeUebersicht.auftragAbschliessenBestätigen: Versuche Hauptauftrag-ID " + 
					hauptauftragId + " abzuschliessen");

			// Validiere zuerst die hauptauftragId
			if (hauptauftragId <= 0) {
				CustomDialog.showError(this, "Keine Auftrag-ID",
						"Keine gültige Auftrag-ID verfügbar.\n\nBitte erstellen Sie zuerst einen neuen Auftrag.");
				return;
			}

			// Prüfe ob der Auftrag existiert
			if (!hauptauftragExistiert(hauptauftragId)) {
				CustomDialog.showError(this, "Auftrag nicht gefunden",
						"Auftrag-ID " + hauptauftragId + " existiert nicht in der Datenbank.\n\n"
						+ "Bitte überprüfen Sie die Auftragsdaten oder erstellen Sie einen neuen Auftrag.");
				return;
			}

			// Versuche die Status-Spalte hinzuzufügen (falls sie nicht existiert)
			if (!spalteExistiert("Tabelle_Auftrag", "Status")) {
				String alterSql = "ALTER TABLE Tabelle_Auftrag ADD COLUMN Status VARCHAR(50) DEFAULT 'offen'";
				try (Connection conn = DBManager.getConnection();
					 PreparedStatement stmt = conn.prepareStatement(alterSql)) {
					stmt.executeUpdate();
					logger.logInfo("PanelKundeUebersicht: Status-Spalte zur Tabelle_Auftrag hinzugefügt");
				} catch (SQLException e) {
					if (e.getMessage() != null && (e.getMessage().contains("Duplicate") ||
						e.getMessage().contains("already exists") ||
						e.getMessage().contains("Doppelter Feldname"))) {
						logger.logInfo("PanelKundeUebersicht: Status-Spalte existiert bereits in Tabelle_Auftrag");
					} else {
						logger.logError("Fehler beim Hinzufügen der Status-Spalte: " + e.getMessage(), e);
					}
				}
			}

			try {
				// The order is read again right before the status correction. The switch to the
				// process info panel happens only after korrigiereStatus returns without an
				// exception.
				HauptauftragDTO hauptauftrag = hauptauftragService.findById(hauptauftragId);
				if (hauptauftrag != null) {
					// Status dynamisch korrigieren
					hauptauftragService.korrigiereStatus(hauptauftragId);
					
					logger.logInfo("PanelKundeUebersicht: Hauptauftrag-ID " + hauptauftragId +
							" - Status wurde dynamisch korrigiert");

					mainFrameClient.zeigeAblaufInfoPanel();
				} else {
					CustomDialog.showError(this, "Fehler",
							"Fehler beim Abschliessen des Auftrags. Auftrag-ID " + hauptauftragId + " nicht gefunden.");
				}
			} catch (SQLException e) {
				logger.logError("Fehler beim Korrigieren des Hauptauftrag-Status", e);
				CustomDialog.showError(this, "Datenbankfehler",
						"Fehler beim Korrigieren des Auftragsstatus: " + e.getMessage());
			}

		} catch (Exception e) {
			logger.logError("Fehler beim Abschliessen des Auftrags: " + e.getMessage(), e);
			CustomDialog.showError(this, "Fehler", "Fehler beim Abschliessen des Auftrags: " + e.getMessage());
		}
	}

	/**
	 * Prüft, ob ein Hauptauftrag mit der angegebenen ID existiert.
	 */
	private boolean hauptauftragExistiert(int hauptauftragId) {
		// A query failure is treated the same as a missing order: the method returns false, and
		// the caller shows "nicht gefunden".
		try {
			HauptauftragDTO hauptauftrag = hauptauftragService.findById(hauptauftragId);
			if (hauptauftrag != null) {
				logger.logInfo("PanelKundeUebersicht.hauptauftragExistiert: Hauptauftrag-ID " + hauptauftragId + " in Tabelle_Hauptauftrag gefunden");
				return true;
			}
			logger.logInfo("PanelKundeUebersicht.hauptauftragExistiert: Hauptauftrag-ID " + hauptauftragId + " nicht gefunden");
		} catch (SQLException e) {
			logger.logError("Fehler beim Prüfen der Hauptauftrag-ID " + hauptauftragId + ": " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Prüft, ob eine Spalte in einer Tabelle existiert.
	 */
	private boolean spalteExistiert(String tabelle, String spalte) {
		try (Connection conn = DBManager.getConnection()) {
			// Versuche zuerst mit INFORMATION_SCHEMA
			String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(?) AND UPPER(COLUMN_NAME) = UPPER(?)";
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				stmt.setString(1, tabelle);
				stmt.setString(2, spalte);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						int count = rs.getInt(1);
						if (count > 0) {
							return true;
						}
					}
				}
			}
			
			// Fallback: Versuche mit Connection.getMetaData()
			DatabaseMetaData metaData = conn.getMetaData();
			// Null catalog and schema search every schema the driver exposes. Whether the name
			// patterns match case-sensitively depends on the driver, which is why the last check
			// compares names ignoring case.
			try (ResultSet rs = metaData.getColumns(null, null, tabelle, spalte)) {
				if (rs.next()) {
					return true;
				}
			}
			
			// Fallback: Spaltennamen aus einer leeren Abfrage lesen
			try (PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + tabelle + " LIMIT 0")) {
				try (ResultSet rs = stmt.executeQuery()) {
					ResultSetMetaData rsMetaData = rs.getMetaData();
					for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
						String actualColumnName = rsMetaData.getColumnName(i);
						if (spalte.equals(actualColumnName) || spalte.equalsIgnoreCase(actualColumnName)) {
							return true;
						}
					}
				}
			}
			
			return false;
		} catch (Exception e) {
			logger.logError("Fehler beim Prüfen der Spalte " + spalte + " in Tabelle " + tabelle + ": " + e.getMessage(), e);
			return false;
		}
	}

    /**
     * Öffnet den Bemerkung-Dialog (nur durch Klick auf Bearbeiten-Icon oder Bemerkung-Panel).
     * Der Dialog wird NICHT automatisch beim Panel-Öffnen angezeigt.
     */
    private void zeigeBemerkungDialog() {
        try {
            String bemerkung = ladeBemerkung();
            String originalText = bemerkung != null ? bemerkung : "";

            // Themed dialog: ohne Betriebssystem-Titelleiste (Farben liegen bei eigenem Header / Canvas).
            Window ownerWin = mainFrameClient != null ? mainFrameClient : SwingUtilities.getWindowAncestor(this);
            JDialog bemerkungDialog = new JDialog(ownerWin, "Bemerkung bearbeiten", Dialog.ModalityType.APPLICATION_MODAL);
            // An undecorated dialog has no system close button, so it can only be closed through
            // Zurück, the Escape key or Speichern.
            bemerkungDialog.setUndecorated(true);

            JPanel root = new JPanel(new BorderLayout(0, 0));
            root.setBackground(Config.getAppContentBgColor());
            root.setBorder(BorderFactory.createCompoundBorder(
                    new LineBorder(DesignTokens.COLOR_BORDER, 1, true),
                    BorderFactory.createEmptyBorder(0, 0, 0, 0)));

            JPanel titleStrip = new JPanel(new BorderLayout());
            titleStrip.setOpaque(true);
            titleStrip.setBackground(DesignTokens.BG_TABLE_ALT);
            titleStrip.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                    BorderFactory.createEmptyBorder(12, 16, 12, 16)));
            JLabel titleLabel = new JLabel("Bemerkung f\u00fcr Auftrag");
            titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
            titleLabel.setForeground(DesignTokens.TEXT_PRIMARY);
            titleStrip.add(titleLabel, BorderLayout.WEST);
            root.add(titleStrip, BorderLayout.NORTH);

            JTextArea bemerkungTextArea = UIUtils.createBemerkungTextArea(8, 48);
            bemerkungTextArea.setText(originalText);
            bemerkungTextArea.setEditable(true);
            bemerkungTextArea.setBackground(DesignTokens.BG_SURFACE);
            bemerkungTextArea.setForeground(DesignTokens.TEXT_PRIMARY);
            bemerkungTextArea.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

            JScrollPane scrollPane = new JScrollPane(bemerkungTextArea);
            scrollPane.setBorder(new LineBorder(DesignTokens.COLOR_BORDER, 1, true));
            scrollPane.getViewport().setBackground(DesignTokens.BG_SURFACE);
            scrollPane.setPreferredSize(new Dimension(520, 220));

            JPanel centerWrap = new JPanel(new BorderLayout());
            centerWrap.setOpaque(false);
            centerWrap.setBorder(BorderFactory.createEmptyBorder(12, 16, 0, 16));
            centerWrap.add(scrollPane, BorderLayout.CENTER);
            root.add(centerWrap, BorderLayout.CENTER);

            // Closing asks for confirmation only when the trimmed text differs from the trimmed
            // original, so added leading or trailing spaces count as unchanged.
            Runnable tryClose = () -> {
                String current = bemerkungTextArea.getText();
                if (!current.trim().equals(originalText.trim())) {
                    if (!CustomDialog.showConfirm(bemerkungDialog, "Zur\u00fcck best\u00e4tigen",
                            "Die \u00c4nderungen wurden nicht gespeichert.\nM\u00f6chten Sie den Dialog wirklich schliessen?")) {
                        return;
                    }
                }
                bemerkungDialog.dispose();
            };

            JPanel footer = new JPanel(new GridLayout(1, 2, 0, 0));
            footer.setOpaque(true);
            footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, DesignTokens.COLOR_BORDER));
            Color tenant = Config.getAppButtonThemeColor();
            Color tenantText = ThemeColorUtils.getTextColorOnBackground(tenant);
            Color sep = new Color(255, 255, 255, 50);

            JButton btnZurueck = new JButton("Zur\u00fcck");
            btnZurueck.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
            btnZurueck.setOpaque(true);
            btnZurueck.setBackground(DesignTokens.BG_TABLE_ALT);
            btnZurueck.setForeground(DesignTokens.TEXT_SECONDARY);
            btnZurueck.setFocusPainted(false);
            btnZurueck.setBorderPainted(false);
            btnZurueck.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            btnZurueck.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, 1, sep),
                    BorderFactory.createEmptyBorder(14, 8, 14, 8)));
            btnZurueck.addActionListener(e -> tryClose.run());

            JButton btnSpeichern = new JButton("Speichern");
            btnSpeichern.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
            btnSpeichern.setOpaque(true);
            btnSpeichern.setBackground(tenant);
            btnSpeichern.setForeground(tenantText);
            btnSpeichern.setFocusPainted(false);
            btnSpeichern.setBorderPainted(false);
            btnSpeichern.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            btnSpeichern.setBorder(BorderFactory.createEmptyBorder(14, 8, 14, 8));
            // The remark is trimmed before saving. speichereBemerkung shows its info dialog and
            // rebuilds the panel before this dialog is disposed.
            btnSpeichern.addActionListener(e -> {
                String neueBemerkung = bemerkungTextArea.getText().trim();
                speichereBemerkung(neueBemerkung);
                bemerkungDialog.dispose();
            });

            footer.add(btnZurueck);
            footer.add(btnSpeichern);
            root.add(footer, BorderLayout.SOUTH);

            bemerkungDialog.getRootPane().setDefaultButton(btnSpeichern);
            // The Escape binding on the root uses WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so it fires
            // while the text area has focus. It runs tryClose, so the unsaved-changes check
            // applies to Escape as well.
            root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeBemerkungDialog");
            root.getActionMap().put("closeBemerkungDialog", new RunnableBindingAction(tryClose));

            bemerkungDialog.setContentPane(root);
            bemerkungDialog.pack();
            // The packed size becomes the minimum size, and the dialog is not resizable, so its
            // layout stays as packed.
            bemerkungDialog.setMinimumSize(bemerkungDialog.getPreferredSize());
            bemerkungDialog.setLocationRelativeTo(this);
            bemerkungDialog.setResizable(false);

            // The dimmer must be installed before setVisible, because setVisible blocks on a modal
            // dialog until the dialog is disposed.
            ClientModalDimmer.install(bemerkungDialog, mainFrameClient);
            bemerkungDialog.setVisible(true);
        } catch (Exception e) {
            logger.logError("Fehler beim Anzeigen des Bemerkung-Dialogs: " + e.getMessage(), e);
            CustomDialog.showError(this, "Fehler", "Fehler beim Anzeigen des Bemerkung-Dialogs: " + e.getMessage());
        }
    }

    /**
     * This class wraps a Runnable as a Swing Action, so the same close logic can be used from the
     * key binding's ActionMap and from the Zurück button.
     */
    private static final class RunnableBindingAction extends AbstractAction {
        private final Runnable runnable;

        RunnableBindingAction(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runnable.run();
        }
    }

	/**
	 * Lädt die Bemerkung für den aktuellen Auftrag.
	 */
	private String ladeBemerkung() {
		// A query failure returns null, which the dialog treats as an empty remark, so the dialog
		// still opens.
		try {
			return hauptauftragService.getBemerkung(hauptauftragId);
		} catch (SQLException e) {
			logger.logError("Fehler beim Laden der Bemerkung", e);
			return null;
		}
	}

	/**
	 * Speichert die Bemerkung in der Datenbank.
	 * Die hauptauftragId aus dem Konstruktor wird direkt verwendet.
	 */
	private void speichereBemerkung(String bemerkung) {
		// The method checks the id and writes the remark, then confirms the save and rebuilds the
		// panel so the card shows the new text. A database error shows the driver's message and
		// leaves the panel unchanged. An IllegalArgumentException from the update call is reported
		// as an invalid order id.
		try {
			// Validiere nur, dass die hauptauftragId gültig ist
			if (hauptauftragId <= 0) {
				CustomDialog.showError(this, "Fehler",
						"Fehler: Keine gültige Auftrag-ID verfügbar (" + hauptauftragId + ")");
				return;
			}

			hauptauftragService.aktualisiereBemerkung(hauptauftragId, bemerkung);

			CustomDialog.showInfo(this, "Erfolg", "Bemerkung erfolgreich gespeichert!");

			reload();

		} catch (SQLException e) {
			logger.logError("Fehler beim Speichern der Bemerkung", e);
			CustomDialog.showError(this, "Fehler", "Fehler beim Speichern der Bemerkung: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			logger.logError("Ungültige Hauptauftrag-ID", e);
			CustomDialog.showError(this, "Fehler", "Ungültige Auftrag-ID: " + e.getMessage());
		}
	}
}
