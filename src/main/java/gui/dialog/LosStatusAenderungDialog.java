/*
 * Modal dialog that records a return or lock for one lot. The constructor loads the lot through
 * LosService to learn its production ID, loads the status history, shows up to three entries and
 * pre-fills reason and cause from the first return entry it finds. The user then picks a status, a
 * reason, a two-level cause, a date/time, optionally a subset of production positions, and a
 * free-text justification. The OK handler validates these in a fixed order, copies them into the
 * result fields, clears the cancelled flag and disposes the dialog; callers read the outcome
 * through wasCancelled and the getters once setVisible returns. The constructor must set prodId
 * and chargeId before loadPositionenOptions runs, and must create the detail combo box before any
 * cause category is selected programmatically.
 */
package gui.dialog;

import core.Config;
import core.DBManager;

import dto.GebindeDTO;
import dto.LosDTO;
import dto.LosStatusHistorieDTO;
import dto.ProduktionspositionDTO;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;

import service.GebindeService;
import service.LosService;
import service.ProduktionspositionService;

import util.LogManager;
import util.LosUrsacheKategorien;
import util.UIUtils;

/**
 * Dialog zum Aendern des Status eines Loses
 */
public class LosStatusAenderungDialog extends JDialog {

	/**
	 * Result fields; the OK handler writes them, and callers read them through the getters after
	 * the modal dialog has closed.
	 */
	private String neuerStatus;
	private String grund;
	private String ursache;
	private String begruendung;
	private Timestamp datum;
	/**
	 * Production position IDs chosen in the list; an empty list means the change applies to the
	 * whole lot.
	 */
	private List<Long> betroffenePositionen;
	/**
	 * Starts true, so closing the window by any way other than a fully validated OK reports a
	 * cancel; only the OK handler sets it to false.
	 */
	private boolean cancelled = true;

	// UI-Komponenten
	private JTextArea begruendungArea;
	private JComboBox<String> statusComboBox;
	private JComboBox<String> grundComboBox;
	/**
	 * Cause is picked in two steps; the detail box is refilled by updateUrsacheUnterkategorien
	 * from whatever category is selected here.
	 */
	private JComboBox<String> ursacheKategorieComboBox;
	private JComboBox<String> ursacheUnterkategorieComboBox;
	/**
	 * Holds the PositionItem entries built by loadPositionenOptions; the OK handler reads their
	 * IDs from the selection.
	 */
	private JList<Object> positionenList;
	private JCheckBox allesCheckBox;
	private JSpinner datumSpinner;
	/**
	 * Production ID of the lot, left at 0 when the lot could not be loaded; loadPositionenOptions
	 * then offers no positions.
	 */
	private long prodId;
	/**
	 * Lot ID passed in; used for the header, the history lookup and the lookup of already returned
	 * positions.
	 */
	private String chargeId;

	/**
	 * Konstruktor fuer den Los-Status-Aenderung-Dialog
	 * 
	 * @param parent Das uebergeordnete Frame
	 * @param chargeId Die ID der Charge, deren Status geaendert werden soll
	 * @param aktuellerStatus Der aktuelle Status der Charge
	 */
	public LosStatusAenderungDialog(Frame parent, String chargeId, String aktuellerStatus) {
		// Modal, so the caller's setVisible blocks until one of the buttons disposes the dialog or
		// the window is closed.
		super(parent, "Los-Status ändern", true);
		
		this.chargeId = chargeId;
		
		setLayout(new BorderLayout());
		// Stays null if loading fails; ermittleRuecknahmeGrund accepts a null lot and then falls
		// back to the history entry.
		LosDTO geladeneCharge = null;

		// Produktions-ID fuer Teilstatus-Zuordnung laden
		try {
			// A failure is only logged, leaving prodId at 0 so the dialog still opens, just
			// without selectable positions.
			LosService chargeService = new LosService();
			geladeneCharge = chargeService.findById(chargeId);
			if (geladeneCharge != null) {
				this.prodId = geladeneCharge.getProdId();
			}
		} catch (Exception e) {
			LogManager.getInstance().logWarning("Konnte Produktions-ID nicht laden: " + e.getMessage());
		}
		
		// Header-Bereich
		JPanel headerPanel = new JPanel(new BorderLayout());
		headerPanel.setBorder(BorderFactory.createEmptyBorder(12, 20, 6, 20));
		headerPanel.setBackground(Config.getAppContentBgColor());
		
		// Titel
		JLabel titleLabel = new JLabel("Los-Status ändern");
		titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 18));
		titleLabel.setForeground(Config.getAppTextColor());
		
		// Charge-Informationen
		JLabel chargeLabel = new JLabel("Los-ID: " + chargeId);
		chargeLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12));
		chargeLabel.setForeground(Config.getAppTextColor());
		
		// A null status is shown as the placeholder text; the umlaut rewrite of
		// normalizeStatusDisplay applies in both cases.
		JLabel aktuellerStatusLabel = new JLabel("Aktueller Status: " + normalizeStatusDisplay(aktuellerStatus != null ? aktuellerStatus : "Nicht gesetzt"));
		aktuellerStatusLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12));
		aktuellerStatusLabel.setForeground(Config.getAppTextColor());
		
		JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.setBackground(Config.getAppContentBgColor());
		titlePanel.add(titleLabel, BorderLayout.NORTH);
		titlePanel.add(chargeLabel, BorderLayout.CENTER);
		titlePanel.add(aktuellerStatusLabel, BorderLayout.SOUTH);
		
		headerPanel.add(titlePanel, BorderLayout.WEST);
		
		add(headerPanel, BorderLayout.NORTH);
		
		// Historie zuerst laden
		List<LosStatusHistorieDTO> statusHistorie = new ArrayList<>();
		// If loading fails the list stays empty rather than null, so the helper below and the
		// isEmpty check get a usable list.
		try {
			LosService chargeService = new LosService();
			statusHistorie = chargeService.findStatusHistorieByCharge(chargeId);
		} catch (Exception e) {
			LogManager.getInstance().logWarning("Konnte Status-Historie nicht laden: " + e.getMessage());
		}
		
		// The list returned here, not the raw service result, drives both the history table and
		// the search for a previous return.
		List<LosStatusHistorieDTO> finalStatusHistorie = LosService.ensureInitialisierungsAnzeigeEintrag(
				statusHistorie, geladeneCharge, chargeId);
		
		// Hauptinhalt-Bereich
		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 20, 20, 20));
		contentPanel.setBackground(Config.getAppContentBgColor());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(8, 10, 8, 10);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		
		// Running row index for the GridBagLayout; each block takes the next free row, so optional
		// blocks such as the history and the return hint push the rows below them down.
		int currentGridY = 0;
		
		// Status-Historie-Tabelle anzeigen (max. 3 Zeilen)
		if (!finalStatusHistorie.isEmpty()) {
			// Zeige hoechstens 3 Eintraege
			int maxEintraege = 3;
			// Copies the first three entries in the history list's own order, so the table data
			// and the double-click handler share one detached list of visible rows.
			List<LosStatusHistorieDTO> sichtbareHistorie = new ArrayList<>(finalStatusHistorie.subList(0, Math.min(maxEintraege, finalStatusHistorie.size())));
			
			gbc.gridx = 0;
			gbc.gridy = currentGridY++;
			gbc.gridwidth = 2;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			
			JLabel historieLabel = new JLabel("Bisherige Statusänderungen:");
			historieLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
			historieLabel.setForeground(Config.getAppTextColor());
			contentPanel.add(historieLabel, gbc);
			
			// Tabellen-Spalten definieren
			String[] spaltenNamen = {"Datum", "Status", "Grund", "Ursache", "Begründung"};
			// One row per visible entry and one column per header name.
			Object[][] daten = new Object[sichtbareHistorie.size()][5];
			
			// Daten vorbereiten
			for (int i = 0; i < sichtbareHistorie.size(); i++) {
				LosStatusHistorieDTO hist = sichtbareHistorie.get(i);
				// Null values become empty cells so the table never shows the text null; the date
				// keeps minute precision.
				daten[i][0] = hist.getDatum() != null ? 
						new SimpleDateFormat("dd.MM.yyyy HH:mm").format(hist.getDatum()) : "";
				daten[i][1] = normalizeStatusDisplay(hist.getStatus() != null ? hist.getStatus() : "");
				daten[i][2] = hist.getGrund() != null ? hist.getGrund() : "";
				daten[i][3] = hist.getUrsache() != null ? hist.getUrsache() : "";
				daten[i][4] = hist.getBegruendung() != null ? hist.getBegruendung() : "";
			}
			
			// Tabellen-Model erstellen (nicht editierbar)
			DefaultTableModel historieModel = new DefaultTableModel(daten, spaltenNamen) {
				// Cells are read-only; rows still accept selection so a double click can pick an
				// entry.
				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
			
			// Tabelle erstellen
			JTable historieTable = new JTable(historieModel);
			historieTable.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11));
			historieTable.setEnabled(true);
			historieTable.setRowSelectionAllowed(true);
			historieTable.getTableHeader().setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11));
			
			// Doppelklick-Listener, um Details anzuzeigen
			historieTable.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Only double clicks open the details; rowAtPoint returns -1 for clicks below
					// the last row, which the bounds check filters out.
					if (e.getClickCount() == 2) {
						int row = historieTable.rowAtPoint(e.getPoint());
						if (row >= 0 && row < sichtbareHistorie.size()) {
							LosStatusHistorieDTO historie = sichtbareHistorie.get(row);
							showHistorieDetails(historie);
						}
					}
				}
			});
			
			// Spaltenbreiten anpassen
			historieTable.getColumnModel().getColumn(0).setPreferredWidth(120); // Datum
			historieTable.getColumnModel().getColumn(1).setPreferredWidth(150); // Status
			historieTable.getColumnModel().getColumn(2).setPreferredWidth(100); // Grund
			historieTable.getColumnModel().getColumn(3).setPreferredWidth(200); // Ursache
			historieTable.getColumnModel().getColumn(4).setPreferredWidth(300); // Begründung
			
			// Gemeinsame Katalog-Optik
			UIUtils.applyCatalogTableChrome(historieTable);
			
			JScrollPane historieScrollPane = new JScrollPane(historieTable);
			// Anzahl der sichtbaren Zeilen (max. 3) inkl. Header, damit alle Eintraege standardmaessig sichtbar sind.
			int headerH = Math.max(22, historieTable.getTableHeader().getPreferredSize().height);
			int rowH = historieTable.getRowHeight();
			int rowCount = sichtbareHistorie.size();
			int dataH = rowCount * rowH;
			// Allowance for the line border and the inner padding set on the scroll pane below.
			int scrollBorderVertical = 14;
			int minHistorieScrollH = headerH + rowH + scrollBorderVertical;
			int prefHistorieScrollH = headerH + dataH + scrollBorderVertical + 2;
			// Untergrenze: mindestens 1 Zeile, damit keine Zeilen abgeschnitten werden
			prefHistorieScrollH = Math.max(prefHistorieScrollH, minHistorieScrollH);
			// Obergrenze: nicht mehr als max. 3 Datenzeilen + Header
			prefHistorieScrollH = Math.min(prefHistorieScrollH, headerH + 3 * rowH + scrollBorderVertical + 4);
			
			// Width 0 leaves the width to the HORIZONTAL/BOTH fill of the grid cell; only the
			// computed heights matter here.
			historieScrollPane.setPreferredSize(new Dimension(0, prefHistorieScrollH));
			historieScrollPane.setMinimumSize(new Dimension(0, minHistorieScrollH));
			// No vertical scroll bar: the up to three rows are meant to show at once, which the
			// computed height provides.
			historieScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			historieScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			historieScrollPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)
			));
			
			// ScrollBar-Verhalten konfigurieren
			historieScrollPane.getVerticalScrollBar().setUnitIncrement(32);
			historieScrollPane.getHorizontalScrollBar().setUnitIncrement(32);
			
			gbc.gridx = 0;
			gbc.gridy = currentGridY++;
			gbc.gridwidth = 2;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;  // Kein vertikales Wachstum
			gbc.fill = GridBagConstraints.BOTH;
			contentPanel.add(historieScrollPane, gbc);
			
			// Separator
			gbc.gridx = 0;
			gbc.gridy = currentGridY++;
			gbc.gridwidth = 2;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			JSeparator separator = new JSeparator();
			separator.setForeground(Color.GRAY);
			contentPanel.add(separator, gbc);
		}

		// The first return entry and the lot itself supply defaults for the reason and cause
		// fields further down.
		LosStatusHistorieDTO letzteRuecknahme = findeLetzteRuecknahme(finalStatusHistorie);
		String ruecknahmeGrund = ermittleRuecknahmeGrund(geladeneCharge, letzteRuecknahme);
		String ruecknahmeUrsache = letzteRuecknahme != null ? letzteRuecknahme.getUrsache() : null;
		// The hint appears when either a non-blank reason or a non-blank cause was found, whether
		// or not it can be pre-selected below.
		boolean hatRuecknahme = (ruecknahmeGrund != null && !ruecknahmeGrund.isEmpty())
				|| (ruecknahmeUrsache != null && !ruecknahmeUrsache.trim().isEmpty());
		if (hatRuecknahme) {
			gbc.gridx = 0;
			gbc.gridy = currentGridY++;
			gbc.gridwidth = 2;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			JLabel ruecknahmeHint = new JLabel("Grund und Ursache aus bestehender Rücknahme übernommen.");
			ruecknahmeHint.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC, 11));
			ruecknahmeHint.setForeground(new Color(60, 120, 60));
			contentPanel.add(ruecknahmeHint, gbc);
		}
		
		// Status-Auswahl
		gbc.gridx = 0;
		gbc.gridy = currentGridY++;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.NONE;  // Kein horizontales Wachstum
		gbc.anchor = GridBagConstraints.NORTHWEST;
		JLabel statusLabel = new JLabel("Status:");
		statusLabel.setFont(Config.getAppTextFont());
		statusLabel.setForeground(Config.getAppTextColor());
		contentPanel.add(statusLabel, gbc);
		
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.HORIZONTAL;  // Nur horizontal wachsen
		gbc.anchor = GridBagConstraints.NORTHWEST;
		statusComboBox = new JComboBox<>();
		statusComboBox.setFont(Config.getAppTextFont());
		// The placeholder text must stay identical to the string the OK handler compares against,
		// or an unchosen status would pass validation.
		statusComboBox.addItem("Bitte wählen");
		// Nur die gewünschten Rücknahme-Statuswerte anbieten
		statusComboBox.addItem("Retourniert/Zurückgenommen");
		statusComboBox.addItem("Gesperrt");
		statusComboBox.setSelectedIndex(0);
		setupNorthAlignedPopup(statusComboBox);
		contentPanel.add(statusComboBox, gbc);
		
		// Grund-Auswahl
		gbc.gridx = 0;
		gbc.gridy = currentGridY++;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.NONE;  // Kein horizontales Wachstum
		gbc.anchor = GridBagConstraints.NORTHWEST;
		JLabel grundLabel = new JLabel("Grund:");
		grundLabel.setFont(Config.getAppTextFont());
		grundLabel.setForeground(Config.getAppTextColor());
		contentPanel.add(grundLabel, gbc);

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.HORIZONTAL;  // Nur horizontal wachsen
		gbc.anchor = GridBagConstraints.NORTHWEST;
		grundComboBox = new JComboBox<>();
		grundComboBox.setFont(Config.getAppTextFont());
		grundComboBox.addItem("Bitte wählen");
		grundComboBox.addItem("Verdorben");
		grundComboBox.addItem("Fehlerhaft");
		// Grund wird aus bestehender Rücknahme vorbelegt, wenn vorhanden
		if (ruecknahmeGrund != null && ("Verdorben".equals(ruecknahmeGrund) || "Fehlerhaft".equals(ruecknahmeGrund))) {
			grundComboBox.setSelectedItem(ruecknahmeGrund);
		} else {
			grundComboBox.setSelectedIndex(0); // "Bitte wählen"
		}
		setupNorthAlignedPopup(grundComboBox);
		contentPanel.add(grundComboBox, gbc);
		
		// Ursache-Auswahl (Kategorie)
		gbc.gridx = 0;
		gbc.gridy = currentGridY++;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.NONE;  // Kein horizontales Wachstum
		gbc.anchor = GridBagConstraints.NORTHWEST;
		JLabel ursacheLabel = new JLabel("Ursache:");
		ursacheLabel.setFont(Config.getAppTextFont());
		ursacheLabel.setForeground(Config.getAppTextColor());
		contentPanel.add(ursacheLabel, gbc);
		
		gbc.gridx = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.HORIZONTAL;  // Nur horizontal wachsen
		gbc.anchor = GridBagConstraints.NORTHWEST;
		ursacheKategorieComboBox = new JComboBox<>();
		ursacheKategorieComboBox.setFont(Config.getAppTextFont());
		// The category placeholder reads Bitte auswählen, unlike the Bitte wählen of the other
		// boxes; the OK handler and updateUrsacheUnterkategorien both test for this exact text.
		ursacheKategorieComboBox.addItem("Bitte auswählen");
		// Items are added before the action listener is attached: adding the first item selects it
		// and fires an action event, which would otherwise call updateUrsacheUnterkategorien while
		// ursacheUnterkategorieComboBox is still null.
		for (String kat : LosUrsacheKategorien.kategorien()) {
			ursacheKategorieComboBox.addItem(kat);
		}
		// Unterkategorie-Dropdown aktualisieren, wenn Kategorie geändert wird
		ursacheKategorieComboBox.addActionListener(e -> updateUrsacheUnterkategorien());
		setupNorthAlignedPopup(ursacheKategorieComboBox);
		contentPanel.add(ursacheKategorieComboBox, gbc);
		
		// Ursache-Unterkategorie-Auswahl
		gbc.gridx = 0;
		gbc.gridy = currentGridY++;
		gbc.gridwidth = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.NONE;  // Kein horizontales Wachstum
		gbc.anchor = GridBagConstraints.NORTHWEST;
		JLabel ursacheUnterkategorieLabel = new JLabel("Ursache Detail:");
		ursacheUnterkategorieLabel.setFont(Config.getAppTextFont());
		ursacheUnterkategorieLabel.setForeground(Config.getAppTextColor());
		contentPanel.add(ursacheUnterkategorieLabel, gbc);
		
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.HORIZONTAL;  // Nur horizontal wachsen
		gbc.anchor = GridBagConstraints.NORTHWEST;
		ursacheUnterkategorieComboBox = new JComboBox<>();
		ursacheUnterkategorieComboBox.setFont(Config.getAppTextFont());
		// Stays disabled and empty until a valid category is chosen; the OK handler then sees a
		// null detail and rejects the input.
		ursacheUnterkategorieComboBox.setEnabled(false); // Zunächst deaktiviert
		setupNorthAlignedPopup(ursacheUnterkategorieComboBox);
		contentPanel.add(ursacheUnterkategorieComboBox, gbc);
		// Rücknahme-Ursache als Default übernehmen (falls vorhanden)
		if (ruecknahmeUrsache != null && ruecknahmeUrsache.contains(" - ")) {
			int sepIdx = ruecknahmeUrsache.indexOf(" - ");
			String kat = ruecknahmeUrsache.substring(0, sepIdx).trim();
			String unterkat = ruecknahmeUrsache.substring(sepIdx + 3).trim();
			// Only a category that LosUrsacheKategorien knows is selected; unknown categories are
			// ignored and the placeholder stays.
			for (String k : LosUrsacheKategorien.kategorien()) {
				if (k.equals(kat)) {
					ursacheKategorieComboBox.setSelectedItem(kat);
					// Rebuilds the detail list explicitly so it is filled before the search below,
					// independent of whether the selection change already ran the listener.
					updateUrsacheUnterkategorien();
					if (ursacheUnterkategorieComboBox.isEnabled()) {
						ComboBoxModel<String> m = ursacheUnterkategorieComboBox.getModel();
						// Exact text match; if the stored detail is not in the current list the
						// detail placeholder stays selected.
						for (int i = 0; i < m.getSize(); i++) {
							if (unterkat.equals(m.getElementAt(i))) {
								ursacheUnterkategorieComboBox.setSelectedIndex(i);
								break;
							}
						}
					}
					break;
				}
			}
		}
		
		// Datum/Uhrzeit-Auswahl
		gbc.gridx = 0;
		gbc.gridy = currentGridY++;
		gbc.gridwidth = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.NONE;  // Kein horizontales Wachstum
		gbc.anchor = GridBagConstraints.NORTHWEST;
		JLabel datumLabel = new JLabel("Datum/Uhrzeit:");
		datumLabel.setFont(Config.getAppTextFont());
		datumLabel.setForeground(Config.getAppTextColor());
		contentPanel.add(datumLabel, gbc);
		
		gbc.gridx = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.HORIZONTAL;  // Nur horizontal wachsen
		gbc.anchor = GridBagConstraints.NORTHWEST;
		// JSpinner für Datum und Uhrzeit
		SpinnerDateModel dateModel = new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE);
		datumSpinner = new JSpinner(dateModel);
		JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(datumSpinner, "dd.MM.yyyy HH:mm");
		datumSpinner.setEditor(dateEditor);
		datumSpinner.setFont(Config.getAppTextFont());
		contentPanel.add(datumSpinner, gbc);
		
		// Betroffene Positionen-Auswahl (Checkbox-Liste)
		gbc.gridx = 0;
		gbc.gridy = currentGridY++;
		gbc.gridwidth = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.NONE;  // Kein horizontales Wachstum
		gbc.anchor = GridBagConstraints.NORTHWEST;
		JLabel positionenLabel = new JLabel("Betroffene Positionen:");
		positionenLabel.setFont(Config.getAppTextFont());
		positionenLabel.setForeground(Config.getAppTextColor());
		contentPanel.add(positionenLabel, gbc);
		
		// Panel für Positionen-Auswahl mit "Alles"-Checkbox und Liste
		JPanel positionenPanel = new JPanel(new BorderLayout());
		positionenPanel.setBackground(Config.getAppContentBgColor());
		
		// "Alles"-Checkbox (standardmaessig aktiviert, abwaehlen -> Teilstatus moeglich)
		allesCheckBox = new JCheckBox("Alles");
		allesCheckBox.setFont(Config.getAppTextFont());
		allesCheckBox.setForeground(Config.getAppTextColor());
		allesCheckBox.setSelected(true); // Standard: "Alles"
		// Hint text below the list; the checkbox listener and the list listener both rewrite it to
		// reflect the current mode and selection count.
		JLabel teilstatusHintLabel = new JLabel("Los-Status wird auf alle Gebinde angewendet.");
		teilstatusHintLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11));
		teilstatusHintLabel.setForeground(new Color(100, 100, 100));
		// Checking Alles discards any position selection; unchecking reports how many positions
		// are selected, for example two selected gives Teilstatus aktiv: 2 Gebinde/Position(en)
		// betroffen. The list is enabled only while Alles is off.
		allesCheckBox.addActionListener(e -> {
			if (allesCheckBox.isSelected()) {
				// This fires the list listener with an empty selection, which leaves the checkbox
				// alone and, with Alles selected, does not touch the hint.
				positionenList.clearSelection();
				teilstatusHintLabel.setText("Los-Status wird auf alle Gebinde angewendet.");
			} else {
				int selectedCount = positionenList.getSelectedValuesList().size();
				if (selectedCount > 0) {
					teilstatusHintLabel.setText("Teilstatus aktiv: " +
							selectedCount + " Gebinde/Position(en) betroffen.");
				} else {
					teilstatusHintLabel.setText("Teilstatus aktiv: Bitte betroffene Gebinde/Positionen auswählen.");
				}
			}
			positionenList.setEnabled(!allesCheckBox.isSelected());
		});
		positionenPanel.add(allesCheckBox, BorderLayout.NORTH);
		
		// Liste der Positionen (wird spaeter gefuellt)
		positionenList = new JList<>();
		positionenList.setFont(Config.getAppTextFont());
		positionenList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Matches the initial state of Alles being selected.
		positionenList.setEnabled(false); // Initial deaktiviert
		
		// Cell-Renderer für bessere Darstellung
		positionenList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, 
					boolean isSelected, boolean cellHasFocus) {
				// The superclass call supplies colours and the selection look; the text comes from
				// PositionItem.toString, the label built in loadPositionenOptions.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof PositionItem) {
					PositionItem posItem = (PositionItem) value;
					setText(posItem.toString());
				} else if (value != null) {
					setText(value.toString());
				}
				return this;
			}
		});
		
		// Listener für Listenänderungen
		positionenList.addListSelectionListener(e -> {
			// A non-empty selection switches Alles off; setSelected does not fire the checkbox's
			// action listener, so this listener updates the hint itself. Adjusting events during a
			// drag are skipped so the count is computed once per finished change.
			if (!e.getValueIsAdjusting() && positionenList.getSelectedValuesList().size() > 0) {
				allesCheckBox.setSelected(false);
			}
			if (!e.getValueIsAdjusting() && !allesCheckBox.isSelected()) {
				int selectedCount = positionenList.getSelectedValuesList().size();
				if (selectedCount > 0) {
					teilstatusHintLabel.setText("Teilstatus aktiv: " + selectedCount + " Gebinde/Position(en) betroffen.");
				} else {
					teilstatusHintLabel.setText("Teilstatus aktiv: Bitte betroffene Gebinde/Positionen auswählen.");
				}
			}
		});
		
		JScrollPane positionenScrollPane = new JScrollPane(positionenList);
		positionenScrollPane.setPreferredSize(new Dimension(0, 120)); // Minimal 0, damit horizontales Wachstum funktioniert
		positionenScrollPane.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Color.GRAY),
			BorderFactory.createEmptyBorder(2, 2, 2, 2)
		));
		positionenScrollPane.getVerticalScrollBar().setUnitIncrement(32);
		positionenPanel.add(positionenScrollPane, BorderLayout.CENTER);
		positionenPanel.add(teilstatusHintLabel, BorderLayout.SOUTH);
		
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.BOTH;  // Beide Richtungen wachsen
		gbc.anchor = GridBagConstraints.NORTHWEST;
		
		// Positionen aus DB laden
		loadPositionenOptions();
		
		contentPanel.add(positionenPanel, gbc);
		
		// Begründung
		gbc.gridx = 0;
		gbc.gridy = currentGridY++;
		gbc.gridwidth = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.NONE;  // Kein horizontales Wachstum
		gbc.anchor = GridBagConstraints.NORTHWEST;
		JLabel begruendungLabel = new JLabel("Begründung:");
		begruendungLabel.setFont(Config.getAppTextFont());
		begruendungLabel.setForeground(Config.getAppTextColor());
		contentPanel.add(begruendungLabel, gbc);
		
		gbc.gridx = 1;
		gbc.gridy = currentGridY++;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;  // Kein vertikales Wachstum
		gbc.fill = GridBagConstraints.BOTH;  // Beide Richtungen wachsen
		gbc.anchor = GridBagConstraints.NORTHWEST;
		// Four rows by forty columns is only the text area's own size hint; the surrounding scroll
		// pane fixes the visible height.
		begruendungArea = new JTextArea(4, 40);
		begruendungArea.setFont(Config.getAppTextFont());
		begruendungArea.setLineWrap(true);
		begruendungArea.setWrapStyleWord(true);
		begruendungArea.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Color.GRAY),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)
		));
		JScrollPane scrollPane = new JScrollPane(begruendungArea);
		scrollPane.setBorder(BorderFactory.createEmptyBorder()); // Kein zusätzlicher Rand
		// Fixed at 100 pixels high, and weighty 0 keeps this row from taking extra vertical space.
		scrollPane.setPreferredSize(new Dimension(0, 100));
		scrollPane.setMinimumSize(new Dimension(0, 100));
		scrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
		scrollPane.getVerticalScrollBar().setUnitIncrement(32);
		contentPanel.add(scrollPane, gbc);
			
		// ScrollPane für den gesamten Inhalt
		JScrollPane contentScrollPane = new JScrollPane(contentPanel);
		contentScrollPane.setBorder(BorderFactory.createEmptyBorder());
		contentScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Only vertical scrolling; the width follows the dialog size chosen in
		// applyAdaptiveDialogSize.
		contentScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		contentScrollPane.getVerticalScrollBar().setUnitIncrement(32);
		contentScrollPane.getHorizontalScrollBar().setUnitIncrement(32);
		
		JPanel wrapperPanel = new JPanel(new BorderLayout());
		wrapperPanel.setBackground(Config.getAppContentBgColor());
		wrapperPanel.add(contentScrollPane, BorderLayout.CENTER);
		
		add(wrapperPanel, BorderLayout.CENTER);
		
		// Button-Panel
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		UIUtils.applyStandardAdminDialogFooterStyle(buttonPanel);
		JButton cancelButton = UIUtils.createStandardAdminButton("Abbrechen", 120);
		// Leaves the result fields untouched; callers are expected to check wasCancelled before
		// reading them.
		cancelButton.addActionListener(e -> {
			cancelled = true;
			dispose();
		});
		JButton okButton = UIUtils.createStandardAdminButton("Rücknahme speichern", 200);
		okButton.setToolTipText("Speichert die erfasste Rücknahme für das Los.");
		okButton.addActionListener(e -> {
			// Validierung
			String begruendungText = begruendungArea.getText().trim();
			// Begründung ist optional, daher keine Validierung
			
			String selectedStatus = (String) statusComboBox.getSelectedItem();
			// Checks run in the order status, reason, date, cause category, cause detail,
			// positions; the first failure shows a warning and returns with the dialog still open.
			if (selectedStatus == null || "Bitte wählen".equals(selectedStatus)) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Bitte wählen Sie einen Status aus.",
						"Status erforderlich",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// Validierung für Grund
			String selectedGrund = (String) grundComboBox.getSelectedItem();
			if (selectedGrund == null || "Bitte wählen".equals(selectedGrund)) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Bitte wählen Sie einen Grund aus.",
						"Grund erforderlich",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// Validierung für Datum/Uhrzeit
			Date datumUtilDate = (Date) datumSpinner.getValue();
			if (datumUtilDate == null) {
				// Fallback: Aktuelles Datum verwenden
				datum = new Timestamp(System.currentTimeMillis());
			} else {
				datum = new Timestamp(datumUtilDate.getTime());
			}
			
			// These fields are assigned before the cause checks below; if a later check fails they
			// keep the new values while cancelled stays true, so callers must consult wasCancelled
			// before the getters.
			neuerStatus = selectedStatus;
			grund = selectedGrund;
			
			// Ursache mit Kategorie und Unterkategorie erstellen
			String selectedKategorie = (String) ursacheKategorieComboBox.getSelectedItem();
			String selectedUnterkategorie = (String) ursacheUnterkategorieComboBox.getSelectedItem();
			
			// Validierung für Ursache-Kategorie
			if (selectedKategorie == null || "Bitte auswählen".equals(selectedKategorie)) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Bitte wählen Sie eine Ursache-Kategorie aus.",
						"Ursache erforderlich",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// Validierung für Ursache-Unterkategorie
			if (selectedUnterkategorie == null || "Bitte wählen".equals(selectedUnterkategorie)) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Bitte wählen Sie eine Ursache-Detail aus.",
						"Ursache-Detail erforderlich",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// Ursache-Text erstellen
			ursache = selectedKategorie + " - " + selectedUnterkategorie;
			
			begruendung = begruendungText;
			
			// With Alles checked the list stays empty, which means the whole lot. Otherwise only
			// PositionItem entries contribute their IDs, and at least one is required before the
			// dialog closes.
			betroffenePositionen = new ArrayList<>();
			if (!allesCheckBox.isSelected()) {
				List<Object> selected = positionenList.getSelectedValuesList();
				for (Object selectedItem : selected) {
					if (selectedItem instanceof PositionItem) {
						PositionItem posItem = (PositionItem) selectedItem;
						betroffenePositionen.add(posItem.getPositionId());
					}
				}
				if (betroffenePositionen.isEmpty()) {
					JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
							"Bitte wählen Sie mindestens ein betroffenes Gebinde/eine Position aus oder aktivieren Sie \"Alles\".",
							"Betroffene Positionen erforderlich",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			// Only reached after every check passed; dispose ends the modal loop so the caller's
			// setVisible returns.
			cancelled = false;
			dispose();
		});
		
		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);
		
		add(buttonPanel, BorderLayout.SOUTH);
		
		// Default-Button setzen (Enter-Taste)
		getRootPane().setDefaultButton(okButton);

		// Called last, once every component is in place, because sizing relies on pack and on the
		// content panel's preferred size.
		applyAdaptiveDialogSize(parent, contentScrollPane, contentPanel);
	}

	/**
	 * Passt die Dialoggroesse an den nutzbaren Bildschirm an ({@link UIUtils#fitDialogToUsableScreen});
	 * passt der Inhalt vollstaendig hinein, wird ueberschuessige Hoehe entfernt, sonst bleibt
	 * der Scroll-Inhalt nutzbar.
	 */
	private void applyAdaptiveDialogSize(Frame parent, JScrollPane contentScrollPane, JPanel contentPanel) {
		// Minimum size 680 by 320; pack sets the preferred size, and the width is raised to 680 if
		// pack came out narrower.
		int minWidth = 680;
		setMinimumSize(new Dimension(minWidth, 320));
		pack();
		if (getWidth() < minWidth) {
			setSize(minWidth, getHeight());
		}
		// Clamps the dialog to the usable screen area via UIUtils; the code below then checks
		// whether the content fits the resulting viewport.
		UIUtils.fitDialogToUsableScreen(this, 16);

		// Forces layout so the preferred size and the viewport extent reflect the final dialog
		// size before they are compared.
		contentPanel.validate();
		contentPanel.doLayout();
		Dimension viewPref = contentPanel.getPreferredSize();
		contentScrollPane.validate();
		int viewportHeight = contentScrollPane.getViewport().getExtentSize().height;
		// Falls back to the viewport component's own height when the extent is not known yet and
		// reads 0.
		if (viewportHeight <= 0) {
			viewportHeight = contentScrollPane.getViewport().getHeight();
		}
		// If everything fits, the scroll bar is hidden and surplus height is cut. Example:
		// viewport 600 high and content 520 high give extra 80, so the dialog shrinks by 80 pixels
		// but not below the 320 minimum. Gaps of 4 pixels or less are left alone.
		if (viewPref.height <= viewportHeight) {
			contentScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			int extra = viewportHeight - viewPref.height;
			if (extra > 4) {
				int targetHeight = Math.max(getMinimumSize().height, getHeight() - extra);
				setSize(getWidth(), targetHeight);
			}
		} else {
			// Content taller than the viewport keeps vertical scrolling available.
			contentScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		}
		// Centred on the parent only after the final size is known.
		setLocationRelativeTo(parent);
	}

	/**
	 * Returns the first entry, in list order, whose status is a full or partial return; null for a
	 * null list or no match. Statuses are compared as stored, without the umlaut rewrite of
	 * normalizeStatusDisplay.
	 */
	private static LosStatusHistorieDTO findeLetzteRuecknahme(List<LosStatusHistorieDTO> historie) {
		if (historie == null) {
			return null;
		}
		for (LosStatusHistorieDTO e : historie) {
			String s = e.getStatus();
			if (s != null && ("Retourniert/Zurückgenommen".equals(s) || "Teilweise zurückgenommen".equals(s))) {
				return e;
			}
		}
		return null;
	}

	/**
	 * A non-blank reason on the lot itself wins over the one in the return entry; results are
	 * trimmed, and blank or missing reasons on both give null.
	 */
	private static String ermittleRuecknahmeGrund(LosDTO charge, LosStatusHistorieDTO letzteRuecknahme) {
		if (charge != null) {
			String g = charge.getGrund();
			if (g != null && !g.trim().isEmpty()) {
				return g.trim();
			}
		}
		if (letzteRuecknahme != null) {
			String g = letzteRuecknahme.getGrund();
			if (g != null && !g.trim().isEmpty()) {
				return g.trim();
			}
		}
		return null;
	}
	
	/**
	 * Setzt einen PopupMenuListener, um sicherzustellen, dass das Popup immer nach oben (über dem Feld) öffnet.
	 * Dies stellt sicher, dass bei allen Dropdowns das gleiche Verhalten auftritt.
	 */
	private void setupNorthAlignedPopup(JComboBox<?> comboBox) {
		// Moves the popup above the combo box each time it opens.
		comboBox.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Verwende invokeLater, um sicherzustellen, dass das Popup bereits vollständig erstellt ist
				SwingUtilities.invokeLater(() -> {
					JComboBox<?> cb = (JComboBox<?>) e.getSource();
					// Finde das JPopupMenu, das zur ComboBox gehört (als Komponente der ComboBox)
					Component[] components = cb.getComponents();
					for (Component comp : components) {
						if (comp instanceof JPopupMenu) {
							JPopupMenu popup = (JPopupMenu) comp;
							// Berechne Position: direkt über der ComboBox
							Point location = cb.getLocationOnScreen();
							Dimension popupSize = popup.getPreferredSize();
							// Setze die Position absolut, so dass das Popup über dem Feld erscheint
							popup.setLocation(location.x, location.y - popupSize.height);
							break;
						}
					}
				});
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// Nichts zu tun
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				// Nichts zu tun
			}
		});
	}
	
	/**
	 * Aktualisiert die Unterkategorien basierend auf der ausgewählten Kategorie
	 */
	private void updateUrsacheUnterkategorien() {
		// Starts from an empty list, so details of the previously chosen category do not remain.
		ursacheUnterkategorieComboBox.removeAllItems();
		
		String selectedKategorie = (String) ursacheKategorieComboBox.getSelectedItem();
		// Placeholder, null, or a category unknown to LosUrsacheKategorien disables the box and
		// leaves it empty.
		if (selectedKategorie == null || "Bitte auswählen".equals(selectedKategorie) ||
		    !LosUrsacheKategorien.istGueltigeKategorie(selectedKategorie)) {
			ursacheUnterkategorieComboBox.setEnabled(false);
			ursacheUnterkategorieComboBox.removeAllItems();
		} else {
			ursacheUnterkategorieComboBox.setEnabled(true);
			// Index 0 is a placeholder that the OK handler rejects, so a detail must be picked
			// actively.
			ursacheUnterkategorieComboBox.addItem("Bitte wählen");
			String[] unterkategorien = LosUrsacheKategorien.unterkategorien(selectedKategorie);
			for (String unterkategorie : unterkategorien) {
				ursacheUnterkategorieComboBox.addItem(unterkategorie);
			}
			ursacheUnterkategorieComboBox.setSelectedIndex(0);
		}
	}
	
	/**
	 * Hilfsklasse für Positionen in der Liste
	 */
	private static class PositionItem {
		private final Long positionId;
		private final String displayText;
		
		public PositionItem(Long positionId, String displayText) {
			this.positionId = positionId;
			this.displayText = displayText;
		}
		
		public Long getPositionId() {
			return positionId;
		}
		
		@Override
		public String toString() {
			return displayText;
		}
	}
	
	/**
	 * Lädt alle verfuegbaren Produktionspositionen fuer die aktuelle Charge
	 */
	private void loadPositionenOptions() {
		// Builds the selectable positions: active positions of the lot's production that have not
		// been returned yet, each labelled with its Gebinde name and quantity. An exception is
		// logged and the list is filled with whatever was collected before it, possibly nothing.
		List<PositionItem> positionenItems = new ArrayList<>();
		
		// Without a production ID or lot ID the list is set empty, so only Alles can be used.
		if (prodId <= 0 || chargeId == null || chargeId.trim().isEmpty()) {
			// Keine Produktion vorhanden - nur "Alles" ist möglich
			positionenList.setListData(positionenItems.toArray());
			return;
		}
		
		try {
			// Positionen ueber Produktions-ID laden
			ProduktionspositionService posService = new ProduktionspositionService();
			List<ProduktionspositionDTO> positionen = posService.findByProduktion(prodId);
			// If this lookup fails the set stays empty and no position is filtered out as already
			// returned.
			Set<Long> rueckgenommenePositionIds = new HashSet<>();
			try {
				LosService chargeService = new LosService();
				rueckgenommenePositionIds = chargeService.findRueckgenommenePositionIds(chargeId);
			} catch (Exception e) {
				LogManager.getInstance().logWarning("Konnte rückgenommene Positionen nicht ermitteln: " + e.getMessage());
			}
			
			if (!positionen.isEmpty()) {
				// Lade Gebinde-Daten fuer bessere Anzeige
				Map<Integer, String> gebindeNamen = new HashMap<>();
				try {
					// Reads every row of Tabelle_Gebinde once into an ID-to-name map instead of
					// querying per position; if this fails, labels fall back to the numeric form
					// below.
					DBManager.inTransaction(conn -> {
						// Lade alle Gebinde fuer Namen
						String sql = "SELECT Gebinde_ID, Bezeichnung FROM Tabelle_Gebinde";
						try (PreparedStatement stmt = conn.prepareStatement(sql);
							 ResultSet rs = stmt.executeQuery()) {
							while (rs.next()) {
								gebindeNamen.put(rs.getInt("Gebinde_ID"), rs.getString("Bezeichnung"));
							}
						}
						return null;
					});
				} catch (Exception e) {
					LogManager.getInstance().logWarning("Fehler beim Laden der Gebinde-Namen: " + e.getMessage());
				}
				
				for (ProduktionspositionDTO pos : positionen) {
					// Nur aktive Positionen anzeigen (keine bereits stornierten)
					if (!"Aktiv".equals(pos.getStatus())) {
						continue;
					}
					// Positions already covered by an earlier return are left out, so the list
					// does not offer them again.
					if (rueckgenommenePositionIds.contains(pos.getProduktionspositionId())) {
						continue;
					}
					
					// Example: Gebinde 7 named Fass with quantity 50 and type kg gives Fass -
					// Menge: 50 kg; without a name it reads Gebinde 7 - Menge: 50 kg, and a null
					// quantity gives Menge: N/A.
					String gebindeName = gebindeNamen.getOrDefault(pos.getGebindeId(), "Gebinde " + pos.getGebindeId());
					String displayText = gebindeName + 
						" - Menge: " + (pos.getMenge() != null ? pos.getMenge() + " " + (pos.getMengeTyp() != null ? pos.getMengeTyp() : "") : "N/A");
					
					PositionItem item = new PositionItem(pos.getProduktionspositionId(), displayText);
					positionenItems.add(item);
				}
			}
		} catch (Exception e) {
			LogManager.getInstance().logError("Fehler beim Laden der Produktionspositionen", e);
		}
		
		// Liste mit Daten befuellen
		positionenList.setListData(positionenItems.toArray());
	}
	
	/**
	 * Gibt zurueck, ob der Dialog abgebrochen wurde
	 */
	public boolean wasCancelled() {
		// True until the OK handler passes all checks; check this before reading any getter.
		return cancelled;
	}
	
	/**
	 * Gibt den neuen Status zurueck
	 */
	public String getNeuerStatus() {
		return neuerStatus;
	}
	
	/**
	 * Gibt den Grund zurueck
	 */
	public String getGrund() {
		return grund;
	}
	
	/**
	 * Gibt die Ursache zurueck
	 */
	public String getUrsache() {
		return ursache;
	}
	
	/**
	 * Gibt die Begruendung zurueck
	 */
	public String getBegruendung() {
		return begruendung;
	}
	
	/**
	 * Gibt den Zeitstempel zurueck
	 */
	public Timestamp getDatum() {
		return datum;
	}
	
	/**
	 * Gibt die betroffenen Positionen zurueck (leer = alles)
	 */
	public List<Long> getBetroffenePositionen() {
		// Never null: before a successful OK a new empty list is returned, and after OK with Alles
		// checked the stored list is empty.
		return betroffenePositionen != null ? betroffenePositionen : new ArrayList<>();
	}
	
	/**
	 * Zeigt Details eines Historie-Eintrags in einem modalen Dialog an
	 */
	private void showHistorieDetails(LosStatusHistorieDTO historie) {
		// Modal child of this dialog, so the history table waits until it is closed; fixed at 600
		// by 500 pixels.
		JDialog detailsDialog = new JDialog(this, "Statusänderung Details", true);
		detailsDialog.setSize(600, 500);
		detailsDialog.setLocationRelativeTo(this);
		detailsDialog.setLayout(new BorderLayout());
		
		// Content Panel mit GridBagLayout fuer bessere Kontrolle
		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		contentPanel.setBackground(Config.getAppContentBgColor());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		
		int row = 0;
		
		// Datum
		gbc.gridx = 0; gbc.gridy = row++;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE;
		JLabel datumLabel = new JLabel("Datum:");
		datumLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
		datumLabel.setForeground(Config.getAppTextColor());
		contentPanel.add(datumLabel, gbc);
		gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
		// Shows seconds, unlike the minute-precision date column of the history table.
		String datumText = historie.getDatum() != null ? 
			new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(historie.getDatum()) : "Nicht verfügbar";
		JLabel datumValue = new JLabel(datumText);
		datumValue.setFont(Config.getAppTextFont());
		datumValue.setForeground(Config.getAppTextColor());
		contentPanel.add(datumValue, gbc);
		
		// Status
		gbc.gridx = 0; gbc.gridy = row++;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE;
		JLabel statusLabel = new JLabel("Status:");
		statusLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
		statusLabel.setForeground(Config.getAppTextColor());
		contentPanel.add(statusLabel, gbc);
		gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
		JLabel statusValue = new JLabel(normalizeStatusDisplay(historie.getStatus() != null ? historie.getStatus() : "Nicht verfügbar"));
		statusValue.setFont(Config.getAppTextFont());
		statusValue.setForeground(Config.getAppTextColor());
		contentPanel.add(statusValue, gbc);
		
		// Position ID und Gebinde
		if (historie.getProduktionspositionId() != null) {
			// Position-ID
			gbc.gridx = 0; gbc.gridy = row++;
			// Position and Gebinde rows appear only for entries tied to a single production
			// position.
			gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE;
			JLabel posLabel = new JLabel("Position-ID:");
			posLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
			posLabel.setForeground(Config.getAppTextColor());
			contentPanel.add(posLabel, gbc);
			gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
			JLabel posValue = new JLabel(String.valueOf(historie.getProduktionspositionId()));
			posValue.setFont(Config.getAppTextFont());
			posValue.setForeground(Config.getAppTextColor());
			contentPanel.add(posValue, gbc);
			
			// Gebinde suchen
			String gebindeBezeichnung = "Nicht verfügbar";
			// The Gebinde name is looked up through the position and then the Gebinde service; a
			// missing position, a Gebinde ID of 0 or less, a missing name or an exception leaves
			// Nicht verfügbar.
			try {
				ProduktionspositionService posService = new ProduktionspositionService();
				ProduktionspositionDTO pos = posService.findById(historie.getProduktionspositionId());
				if (pos != null && pos.getGebindeId() > 0) {
					GebindeService gebindeService = new GebindeService();
					GebindeDTO gebinde = gebindeService.findById(pos.getGebindeId());
					if (gebinde != null && gebinde.getBezeichnung() != null) {
						gebindeBezeichnung = gebinde.getBezeichnung();
					}
				}
			} catch (Exception e) {
				LogManager.getInstance().logWarning("Gebinde für Position " + historie.getProduktionspositionId() + " nicht geladen: " + e.getMessage());
			}
			gbc.gridx = 0; gbc.gridy = row++;
			gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE;
			JLabel gebindeLabel = new JLabel("Gebinde:");
			gebindeLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
			gebindeLabel.setForeground(Config.getAppTextColor());
			contentPanel.add(gebindeLabel, gbc);
			gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
			JLabel gebindeValue = new JLabel(gebindeBezeichnung);
			gebindeValue.setFont(Config.getAppTextFont());
			gebindeValue.setForeground(Config.getAppTextColor());
			contentPanel.add(gebindeValue, gbc);
		}
		
		// Grund
		gbc.gridx = 0; gbc.gridy = row++;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE;
		JLabel grundLabel = new JLabel("Grund:");
		grundLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
		grundLabel.setForeground(Config.getAppTextColor());
		contentPanel.add(grundLabel, gbc);
		gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
		// A blank reason counts as missing here, while cause and justification below are replaced
		// only when null.
		JLabel grundValue = new JLabel(historie.getGrund() != null && !historie.getGrund().trim().isEmpty() 
			? historie.getGrund() : "Nicht angegeben");
		grundValue.setFont(Config.getAppTextFont());
		grundValue.setForeground(Config.getAppTextColor());
		contentPanel.add(grundValue, gbc);
		
		// Ursache
		gbc.gridx = 0; gbc.gridy = row++;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE;
		JLabel ursacheLabel = new JLabel("Ursache:");
		ursacheLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
		ursacheLabel.setForeground(Config.getAppTextColor());
		contentPanel.add(ursacheLabel, gbc);
		// Extra vertical space is split 0.3 to the cause area and 0.7 to the justification area;
		// weighty is reset to 0 for the label rows that follow.
		gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.BOTH; gbc.weighty = 0.3;
		JTextArea ursacheArea = new JTextArea(historie.getUrsache() != null ? historie.getUrsache() : "Nicht angegeben");
		ursacheArea.setFont(Config.getAppTextFont());
		ursacheArea.setLineWrap(true);
		ursacheArea.setWrapStyleWord(true);
		// Read-only text areas with the panel background are used instead of labels so long text
		// wraps and scrolls.
		ursacheArea.setEditable(false);
		ursacheArea.setBackground(Config.getAppContentBgColor());
		ursacheArea.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Color.GRAY),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)
		));
		JScrollPane ursacheScroll = new JScrollPane(ursacheArea);
		ursacheScroll.setBorder(BorderFactory.createEmptyBorder());
		ursacheScroll.getVerticalScrollBar().setUnitIncrement(32);
		contentPanel.add(ursacheScroll, gbc);
		
		// Begruendung
		gbc.gridx = 0; gbc.gridy = row++;
		gbc.weightx = 0.0; gbc.weighty = 0.0; gbc.fill = GridBagConstraints.NONE;
		JLabel begruendungLabel = new JLabel("Begründung:");
		begruendungLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
		begruendungLabel.setForeground(Config.getAppTextColor());
		contentPanel.add(begruendungLabel, gbc);
		gbc.gridx = 1; gbc.weightx = 1.0; gbc.weighty = 0.7; gbc.fill = GridBagConstraints.BOTH;
		JTextArea begruendungArea = new JTextArea(historie.getBegruendung() != null ? historie.getBegruendung() : "Nicht angegeben");
		begruendungArea.setFont(Config.getAppTextFont());
		begruendungArea.setLineWrap(true);
		begruendungArea.setWrapStyleWord(true);
		begruendungArea.setEditable(false);
		begruendungArea.setBackground(Config.getAppContentBgColor());
		begruendungArea.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Color.GRAY),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)
		));
		JScrollPane begruendungScroll = new JScrollPane(begruendungArea);
		begruendungScroll.setBorder(BorderFactory.createEmptyBorder());
		begruendungScroll.getVerticalScrollBar().setUnitIncrement(32);
		contentPanel.add(begruendungScroll, gbc);
		
		// User-ID (falls vorhanden)
		if (historie.getUserId() != null && !historie.getUserId().trim().isEmpty()) {
			// This row is added only for a non-blank user ID.
			gbc.gridx = 0; gbc.gridy = row++;
			gbc.weightx = 0.0; gbc.weighty = 0.0; gbc.fill = GridBagConstraints.NONE;
			JLabel userLabel = new JLabel("Benutzer:");
			userLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
			userLabel.setForeground(Config.getAppTextColor());
			contentPanel.add(userLabel, gbc);
			gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
			JLabel userValue = new JLabel(historie.getUserId());
			userValue.setFont(Config.getAppTextFont());
			userValue.setForeground(Config.getAppTextColor());
			contentPanel.add(userValue, gbc);
		}
		
		// ScrollPane für den gesamten Inhalt
		JScrollPane contentScroll = new JScrollPane(contentPanel);
		contentScroll.setBorder(BorderFactory.createEmptyBorder());
		contentScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		contentScroll.getVerticalScrollBar().setUnitIncrement(32);
		contentScroll.getHorizontalScrollBar().setUnitIncrement(32);
		
		detailsDialog.add(contentScroll, BorderLayout.CENTER);
		
		// Button-Panel
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		buttonPanel.setBackground(Config.getAppContentBgColor());
		JButton closeButton = new JButton("Schliessen");
		UIUtils.applyCloseIcon(closeButton);
		closeButton.setFont(Config.getAppTextFont());
		closeButton.addActionListener(e -> detailsDialog.dispose());
		buttonPanel.add(closeButton);
		detailsDialog.add(buttonPanel, BorderLayout.SOUTH);
		
		// Blocks until the close button or the window's close control disposes it.
		detailsDialog.setVisible(true);
	}
	
	/**
	 * Display-only rewrite of ASCII spellings to umlauts, for example Teilweise zurueckgenommen
	 * becomes Teilweise zurückgenommen; null and empty strings are returned unchanged.
	 */
	private String normalizeStatusDisplay(String value) {
		if (value == null || value.isEmpty()) {
			return value;
		}
		return value.replace("Zurueck", "Zurück")
				.replace("zurueck", "zurück")
				.replace("Rueck", "Rück")
				.replace("rueck", "rück");
	}

}
