package gui.panel;

import core.Config;
import core.DataRefreshManager;
import core.LicenseChecker;
import core.LizenzManager;
import gui.MainFrameAdmin;
import gui.component.CheckBoxMultiSelectCombo;
import gui.component.SidebarNav;
import gui.util.TableLongPressSupport;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import service.AuftragService;
import service.HauptauftragService;
import service.KundeService;
import service.ProduktionService;
import service.ProduktionspositionService;

import util.BasePanel;
import util.ErpTransferProduktionExportHelper;
import util.LogManager;
import util.ProduktionExportHelper;
import util.SvgLoader;

/**
 * Admin panel for production, with a sidebar on the left and four views in a card panel. The keys
 * "uebersicht", "journal", "auftraegeUebersicht" and "nichtAbgeschlossen" are used as card names,
 * nav button keys, icon keys and load triggers, so they must match everywhere.
 */
public class ProduktionAdminPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {
	
	private static final LogManager logger = LogManager.getInstance();
	private static final Dimension DEFAULT_VIEWPORT_SIZE = new Dimension(800, 600);
	
	// Panel layout constants
	private static final int SIDEBAR_WIDTH = 250;
	private static final int LARGE_ACTION_BUTTON_WIDTH = 220;
	private static final int MEDIUM_ACTION_BUTTON_WIDTH = 200;
	private static final int SMALL_ACTION_BUTTON_WIDTH = 180;
	private static final int ICON_BUTTON_SIZE = 20;
	private static final int MENU_BUTTON_SIZE = 30;
	private static final int FILTER_PANEL_MIN_HEIGHT = 60;
	private static final int JOURNAL_YEAR_FILTER_WIDTH = 100;
	
	// Dialog sizes
	private static final Dimension DIALOG_SIZE_SMALL = new Dimension(500, 400);
	private static final Dimension DIALOG_SIZE_MEDIUM = new Dimension(600, 500);
	private static final Dimension DIALOG_SIZE_LARGE = new Dimension(800, 600);
	private static final Dimension DIALOG_SIZE_EXTRA_LARGE = new Dimension(1000, 700);
	private static final Dimension DIALOG_SIZE_BEMERKUNG = new Dimension(450, 350);
	private static final Dimension DIALOG_SIZE_POPUP = new Dimension(500, 620);
	
	// Colors
	private static final Color COLOR_TABLE_SEPARATOR = new Color(179, 179, 179);
	private static final Color COLOR_BACKGROUND_LIGHT = new Color(240, 240, 240);
	private static final Color COLOR_DELETED_BACKGROUND = new Color(255, 230, 230);
	
	// Search delay
	private static final int SEARCH_DELAY_MS = 500;
	
	// Column widths for Übersicht table
	private static final int[] UEBERSICHT_SPALTEN_BREITEN = {
	    0,    // 0 Auswahl
	    110,  // 1 Haupt-ID
	    140,  // 2 Status
	    130,  // 3 Datum
	    140,  // 4 Prod.-Datum
	    170,  // 5 Kunde
	    70,   // 6 Anzahl
	    140,  // 7 Art
	    130,  // 8 Verarbeitung
	    150,  // 9 Haltbarkeit
	    80    // 10 Aktionen
	};
	
	// Width of the Auswahl column
	private static final int UEBERSICHT_AUSWAHL_SPALTEN_BREITE = 44;
	
	// Column widths for Journal table
	private static final int[] JOURNAL_SPALTEN_BREITEN = {
		56,  // Uhrzeit
		44,  // Nr.
		140, // Status
		90,  // Prod-ID
		90,  // Auftrag-ID
		280, // Kunde
		120, // Auftragsart
		120, // Verarbeitungsart
		130, // Haltbarkeit
		48   // Bemerkung
	};
	
	// Tooltips
	private static final String TOOLTIP_SPERREN = "Abgeschlossene Produktion";
	
	// Weekday constants (German)
	private static final String[] WOCHENTAGE_DE = {
		"Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"
	};
	
	// Journal filter constants
	private static final String JOURNAL_FILTER_HEUTE = "Heute";
	private static final String JOURNAL_FILTER_DIESE_WOCHE = "Diese Woche";
	private static final String JOURNAL_FILTER_DIESER_MONAT = "Dieser Monat";
	/**
	 * Only this date filter makes switchView pass a year to ladeJournalDaten; every other filter
	 * passes null.
	 */
	private static final String JOURNAL_FILTER_JAHR = "Jahr";
	/**
	 * Fallback date filter when the journal date combo has no selection.
	 */
	private static final String JOURNAL_FILTER_ALLE = "Alle";
	
	// Journal display constants
	private static final int JOURNAL_ICON_SIZE = 16;
	private static final int JOURNAL_FONT_SIZE_SEPARATOR = 12;
	private static final int JOURNAL_EMPTY_MESSAGE_FONT_SIZE = 24;
	private static final int JOURNAL_ICON_TEXT_GAP = 15;
	
	// Journal table column indices
	private static final int JOURNAL_COLUMN_ZEIT = 0;
	private static final int JOURNAL_COLUMN_NR = 1;
	private static final int JOURNAL_COLUMN_STATUS = 2;
	private static final int JOURNAL_COLUMN_PROD_ID = 3;
	private static final int JOURNAL_COLUMN_AUFTRAG_ID = 4;
	private static final int JOURNAL_COLUMN_KUNDE = 5;
	private static final int JOURNAL_COLUMN_ART = 6;
	private static final int JOURNAL_COLUMN_VERARBEITUNG = 7;
	private static final int JOURNAL_COLUMN_HALTBARKEIT = 8;
	private static final int JOURNAL_COLUMN_BEMERKUNG = 9;
	
	// Journal row heights and column width limits
	private static final int JOURNAL_DATA_ROW_HEIGHT = 48;
	private static final int JOURNAL_DAY_SEPARATOR_ROW_HEIGHT = 28;
	private static final int JOURNAL_COLUMN_ZEIT_MIN_WIDTH = 48;
	private static final int JOURNAL_COLUMN_ZEIT_MAX_WIDTH = 76;
	private static final int JOURNAL_COLUMN_NR_MIN_WIDTH = 30;
	private static final int JOURNAL_COLUMN_NR_MAX_WIDTH = 50;
	private static final int JOURNAL_COLUMN_BEMERKUNG_MIN_WIDTH = 36;
	private static final int JOURNAL_COLUMN_BEMERKUNG_MAX_WIDTH = 48;
	
	// Status filter constants
	private static final String STATUS_FILTER_ALLE = "Alle";
	
	// Übersicht table column indices
	private static final int UEBERSICHT_COLUMN_AUSWAHL = 0;
	/**
	 * These indices follow the order of UEBERSICHT_SPALTEN_BREITEN, so reordering columns means
	 * changing both.
	 */
	private static final int UEBERSICHT_COLUMN_HAUPTAUFTRAG_ID = 1;
	private static final int UEBERSICHT_COLUMN_STATUS = 2;
	private static final int UEBERSICHT_COLUMN_DATUM = 3;
	private static final int UEBERSICHT_COLUMN_PRODUKTIONSDATUM = 4;
	private static final int UEBERSICHT_COLUMN_KUNDE = 5;
	private static final int UEBERSICHT_COLUMN_ANZAHL_POSTEN = 6;
	private static final int UEBERSICHT_COLUMN_ART = 7;
	private static final int UEBERSICHT_COLUMN_VERARBEITUNG = 8;
	private static final int UEBERSICHT_COLUMN_HALTBARKEIT = 9;
	private static final int UEBERSICHT_COLUMN_AKTIONEN = 10;
	
	/**
	 * Returns true if the row is a day separator, i.e. its first cell contains a weekday name.
	 */
	private static boolean isJournalDaySeparatorRow(TableModel model, int row) {
		// Returns false for a null model, a row outside 0..rowCount-1 or a null time cell, so
		// callers need no checks of their own.
		if (model == null || row < 0 || row >= model.getRowCount()) {
			return false;
		}
		Object cell = model.getValueAt(row, JOURNAL_COLUMN_ZEIT);
		if (cell == null) {
			return false;
		}
		String cellText = cell.toString();
		// This is a substring match on the time column. A cell such as "Montag, 3. März" counts,
		// and so would any other text containing a weekday name.
		for (String wochentag : WOCHENTAGE_DE) {
			if (cellText.contains(wochentag)) {
				return true;
			}
		}
		return false;
	}

	// Spaltenbreiten der Aufträge-Übersicht
	private static final int[] AUFTRAG_UEBERSICHT_SPALTEN_BREITEN = {
			110, 140, 170, 110, 140, 130, 150
		};
	
	// Aufträge-Übersicht column indices
	private static final int AUFTRAG_UEB_COL_HAUPTAUFTRAG_ID = 0;
	private static final int AUFTRAG_UEB_COL_STATUS = 1;
	private static final int AUFTRAG_UEB_COL_KUNDE = 2;
	private static final int AUFTRAG_UEB_COL_DATUM = 3;
	
	// Subaufträge table column indices
	private static final int SUBAUFTRAG_COLUMN_AUFTRAG_ID = 0;
	private static final int SUBAUFTRAG_COLUMN_STATUS = 1;
	private static final int SUBAUFTRAG_COLUMN_DATUM = 2;
	private static final int SUBAUFTRAG_COLUMN_ART = 3;
	private static final int SUBAUFTRAG_COLUMN_HALTBARKEIT = 4;
	private static final int SUBAUFTRAG_COLUMN_VERARBEITUNG = 5;
	private static final int SUBAUFTRAG_COLUMN_AKTIONEN = 6;
	
	// Dialog-Größen "Alle Aufträge": Mindest-/Höchstmaße und Tabellen-Viewport-Breite
	private static final int SUBAUFTRAEGE_DIALOG_MIN_W = 960;
	/**
	 * Bounds for the "Alle Aufträge" dialog are 960 to 1200 px wide and 400 to 640 px high. The
	 * 900 px table viewport is narrower than the minimum dialog width.
	 */
	private static final int SUBAUFTRAEGE_DIALOG_MIN_H = 400;
	private static final int SUBAUFTRAEGE_DIALOG_MAX_W = 1200;
	private static final int SUBAUFTRAEGE_DIALOG_MAX_H = 640;
	private static final int SUBAUFTRAEGE_TABLE_VP_W = 900;
	/** Anzahl sichtbarer Datenzeilen der Subaufträge-Tabelle. */
	private static final int SUBAUFTRAEGE_TABLE_SICHTBARE_ZEILEN = 5;

	// Pagination: Übersicht/Journal page sizes
	private static final int UEBERSICHT_SEITEN_GROESSE = 100;
	/**
	 * With 100 rows per page, 250 entries fill three pages. aktuelleUebersichtSeite starts at 0.
	 */
	private static final int JOURNAL_SEITEN_GROESSE = 100;
	
	// Übersicht table state
	private JTable tabelle;
	private TableColumn uebersichtProduktionsdatumSpalte;
	private DefaultTableModel modell;
	private JTextField suchFeld;
	private CheckBoxMultiSelectCombo filterDropdown;
	private JComboBox<String> jahrDropdown;
	private JButton btnSeiteZurueck;
	private JButton btnSeiteWeiter;
	private JLabel eintragCountLabel;
	private final List<Object[]> alleUebersichtZeilen = new ArrayList<>();
	private int uebersichtGesamtAnzahl = 0;
	private int aktuelleUebersichtSeite = 0;
	private final LizenzManager lizenz;
	private boolean initPhase = true;
	private final MainFrameAdmin mainFrame;
	
	// Timer for search delay
	private Timer searchTimer;
	private JScrollPane scrollPane;
	private JLabel emptyMessageLabel;
	private JPanel uebersichtCardHost;
	private static final String UEBERSICHT_CARD_TABLE = "table";
	private static final String UEBERSICHT_CARD_EMPTY = "empty";
	private JButton btnExportieren;
	
	// Multi-selection in the Übersicht table
	private boolean uebersichtMultiSelectMode = false;
	/**
	 * A LinkedHashSet keeps the selected IDs in selection order and ignores a second add of the
	 * same ID.
	 */
	private final LinkedHashSet<Long> uebersichtMultiSelectIds = new LinkedHashSet<>();
	private ImageIcon uebersichtAuswahlClearIcon;
	private boolean uebersichtAuswahlHeaderClickInstalled;
	private TableColumn uebersichtAuswahlSpalte;
	private TableLongPressSupport.Handle uebersichtLongPressHandle;
	
	// Caches
	private Map<Integer, String> bemerkungenMap = new HashMap<>();
	private Map<Integer, Boolean> hatAuftragBemerkungCache = new HashMap<>();
	private Map<Integer, Boolean> gesperrtCache = new HashMap<>();
	
	// Background loading state
	private volatile int loadVersion = 0;
	/**
	 * The version counters are volatile, so background worker threads see the latest value written
	 * on the event thread.
	 */
	private SwingWorker<Void, Void> currentLoadWorker;
	private volatile int journalLoadVersion = 0;
	private SwingWorker<Void, Void> currentJournalWorker;
	private volatile int auftraegeUebersichtLoadVersion = 0;
	private SwingWorker<Void, Void> currentAuftraegeUebersichtWorker;
	
	// Services
	private final HauptauftragService hauptauftragService;
	private final AuftragService auftragService;
	private final ProduktionService produktionService;
	private final ProduktionspositionService produktionspositionService;
	private final KundeService kundeService;
	private ProduktionExportHelper exportHelper;
	private ErpTransferProduktionExportHelper erpTransferExportHelper;
	
	// Views
	private final CardLayout cardLayout = new CardLayout();
	/**
	 * Field initializers run in textual order. cardLayout must stay declared above this line,
	 * because it is passed in here.
	 */
	private final JPanel cardPanel = ConfigEditorLayoutSupport.createCardPanel(cardLayout);
	/**
	 * The start value must be one of the card names added in initializeViews.
	 */
	private String currentView = "uebersicht";
	private Map<String, JButton> navButtons = new HashMap<>();
	private boolean dbUnavailable = false;
	private JPanel uebersichtPanel;
	private JPanel nichtAbgeschlossenPanel;
	private JTable nichtAbgeschlossenTabelle;
	private DefaultTableModel nichtAbgeschlossenModell;
	private JScrollPane nichtAbgeschlossenScrollPane;
	private JLabel nichtAbgeschlossenEmptyLabel;
	private JPanel auftraegeUebersichtPanel;
	private JTable auftraegeUebersichtTabelle;
	private DefaultTableModel auftraegeUebersichtModell;
	private JScrollPane auftraegeUebersichtScrollPane;
	private JLabel auftraegeUebersichtEmptyLabel;
	
	// Delayed details on single click in the Übersicht table
	private static final int UEBERSICHT_EINZELKLICK_DETAILS_VERZOEGERUNG_MS = 280;
	private Timer uebersichtEinzelklickDetailsTimer;
	/**
	 * Starts at -1, which is never a valid view row.
	 */
	private int uebersichtEinzelklickPendingViewRow = -1;
	
	// Journal view
	private JTable journalTable;
	private DefaultTableModel journalModel;
	private JComboBox<String> journalDatumFilter;
	private CheckBoxMultiSelectCombo journalStatusFilter;
	private JComboBox<Integer> journalJahrFilter;
	private JLabel journalJahrLabel;

	// Constructor
	public ProduktionAdminPanel(LizenzManager lizenz, MainFrameAdmin mainFrame) {
		this.lizenz = lizenz;
		this.mainFrame = mainFrame;
		
		// Initialize services
		this.hauptauftragService = new HauptauftragService();
		this.auftragService = new AuftragService();
		this.produktionService = new ProduktionService();
		this.produktionspositionService = new ProduktionspositionService();
		this.kundeService = new KundeService();
		// The services and the export helper are created before the license checks, so they exist
		// even when only the disabled message is shown.
		this.exportHelper = new ProduktionExportHelper(this, hauptauftragService, auftragService, produktionService, kundeService);
		
		// Check license for module ID 01
		if (!LicenseChecker.isModuleActive(lizenz, "01")) {
			showModuleDisabledMessage();
			// Returning here leaves the sidebar, the views and every table model unbuilt, so those
			// fields stay null.
			return;
		}
		
		// Check license for core logic module
		if (!LicenseChecker.checkCoreLogicModule(lizenz, this)) {
			showModuleDisabledMessage();
			return;
		}
		
		// Main layout: Sidebar (West) + Card Panel (Center)
		setLayout(new BorderLayout());
		setBackground(Config.getAppContentBgColor());
		
		// Sidebar
		JPanel sidebar = createSidebar();
		add(sidebar, BorderLayout.WEST);
		
		// Card Panel (contains all views)
		cardPanel.setBackground(Color.WHITE);
		// Wrap cardPanel in a scroll pane for proper scrolling support
		JScrollPane mainScrollPane = ConfigEditorLayoutSupport.createCardEditorScrollPane(cardPanel, Color.WHITE);
		add(mainScrollPane, BorderLayout.CENTER);
		
		// Initialize views
		initializeViews();
		
		// Show Übersicht view
		switchView("uebersicht");
	}
	
	/**
	 * Shows a message when the module is not licensed.
	 */
	private void showModuleDisabledMessage() {
		setLayout(new GridBagLayout());
		setBackground(Config.getAppContentBgColor());
		// This text is replaced below. Only the version wrapped in <html> lets Swing render <br>
		// as a line break.
		JLabel info = new JLabel("Das Modul 'Kunde' ist nicht freigeschaltet.<br>"
				+ "Bitte Lizenz überprüfen.");
		info.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16.0F));
		info.setHorizontalAlignment(SwingConstants.CENTER);
		info.setVerticalAlignment(SwingConstants.CENTER);
		info.setForeground(Color.DARK_GRAY);
		info.setText("<html>" + "Das Modul 'Kunde' ist nicht freigeschaltet.<br>"
			+ "Bitte Lizenz überprüfen." + "</html>");
		add(info, new GridBagConstraints());
	}
	
	/**
	 * Creates the sidebar with navigation buttons.
	 */
	private JPanel createSidebar() {
		JPanel sidebar = new JPanel();
		sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
		sidebar.setBorder(javax.swing.BorderFactory.createCompoundBorder(
			javax.swing.BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY),
			BorderFactory.createEmptyBorder(20, 20, 20, 20)
		));
		// The height of 0 does not matter, because BorderLayout.WEST stretches the sidebar to the
		// panel height and uses only the preferred width.
		sidebar.setPreferredSize(new Dimension(SIDEBAR_WIDTH, 0));
		sidebar.setBackground(Color.WHITE);
		
		// Header: Produktion
		JLabel title = new JLabel("Produktion");
		title.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16.0F));
		title.setAlignmentX(Component.LEFT_ALIGNMENT);
		sidebar.add(title);
		sidebar.add(Box.createVerticalStrut(20));
		
		// Navigation buttons
		String[] produktionItems = {
			"Übersicht", "uebersicht",
			"Journal", "journal"
		};
		// The array holds label/key pairs and the loop steps by 2. An odd length would throw
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < produktionItems.length; i += 2) {
			String text = produktionItems[i];
			String key = produktionItems[i + 1];
			JButton button = createNavButton(text, key);
			navButtons.put(key, button);
			sidebar.add(button);
			sidebar.add(Box.createVerticalStrut(10));
		}

		sidebar.add(Box.createVerticalStrut(15));
		JLabel auftraegeTitle = new JLabel("Aufträge");
		auftraegeTitle.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16.0F));
		auftraegeTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
		sidebar.add(auftraegeTitle);
		sidebar.add(Box.createVerticalStrut(15));
		// The label "Abgebrochen" maps to the key "nichtAbgeschlossen". The key, not the label,
		// must match the card name.
		String[] auftraegeItems = {
			"Übersicht", "auftraegeUebersicht",
			"Abgebrochen", "nichtAbgeschlossen"
		};
		for (int i = 0; i < auftraegeItems.length; i += 2) {
			String text = auftraegeItems[i];
			String key = auftraegeItems[i + 1];
			JButton button = createNavButton(text, key);
			navButtons.put(key, button);
			sidebar.add(button);
			sidebar.add(Box.createVerticalStrut(10));
		}
		
		// Add glue to push everything to the top
		sidebar.add(Box.createVerticalGlue());
		
		return sidebar;
	}
	
	/**
	 * Creates a navigation button for the sidebar.
	 */
	private JButton createNavButton(String text, String viewKey) {
		// navIconForKey returns null for keys it does not list, so the button then gets a null
		// icon.
		JButton button = SidebarNav.createNavButton(text, navIconForKey(viewKey));
		button.addActionListener(e -> switchView(viewKey));
		return button;
	}

	/**
	 * Maps a view key to an 18x18 SVG sidebar icon, or null for an unknown key.
	 */
	private ImageIcon navIconForKey(String viewKey) {
		String path;
		switch (viewKey) {
			case "uebersicht":
				path = "/rsc/Icon/svg/list.svg";
				break;
			case "journal":
				path = "/rsc/Icon/svg/calendar-day.svg";
				break;
			case "auftraegeUebersicht":
				path = "/rsc/Icon/svg/document.svg";
				break;
			case "nichtAbgeschlossen":
				path = "/rsc/Icon/svg/cross.svg";
				break;
			default:
				return null;
		}
		return SvgLoader.loadSvgIcon(path, 18, 18);
	}
	
	/**
	 * Switches between views and loads the data of the new view.
	 */
	private void switchView(String viewKey) {
		// Drops a pending delayed single click from the Übersicht table, so its details do not
		// open after the view has changed.
		cancelUebersichtEinzelklickDetailsTimer();
		currentView = viewKey;
		// CardLayout.show does nothing for a name that was never added, so an unknown key leaves
		// the previous card visible.
		cardLayout.show(cardPanel, viewKey);
		ConfigEditorLayoutSupport.revalidateAfterCardSwitch(cardPanel);
		
		updateSidebarButtons();
		
		// Load data for new view
		if ("uebersicht".equals(viewKey) && modell != null) {
			// Loading is deferred with invokeLater, so the card switch and revalidation happen
			// first. A null model means the view was never built, and then nothing is loaded.
			SwingUtilities.invokeLater(this::ladeHauptauftraege);
		}
		if ("nichtAbgeschlossen".equals(viewKey) && nichtAbgeschlossenModell != null) {
			SwingUtilities.invokeLater(this::ladeNichtAbgeschlosseneAuftraege);
		}
		if ("auftraegeUebersicht".equals(viewKey) && auftraegeUebersichtModell != null) {
			SwingUtilities.invokeLater(this::ladeAuftraegeUebersicht);
		}
		if ("journal".equals(viewKey) && journalModel != null) {
			// Sync status filter from config
			if (journalStatusFilter != null) {
				// The saved status filter is read on every switch to the journal. It is reapplied
				// only when it differs from the current selection.
				String savedStatus = Config.getValue("produktionadmin.status.filter", STATUS_FILTER_ALLE);
				String current = journalStatusFilter.getSelectionAsConfigValue();
				if (savedStatus != null && (current == null || !savedStatus.equals(current))) {
					journalStatusFilter.setSelectionFromConfigValue(savedStatus);
				}
			}
			// Determine filter at call time
			final String filter = (journalDatumFilter != null && journalDatumFilter.getSelectedItem() != null)
				? journalDatumFilter.getSelectedItem().toString() : JOURNAL_FILTER_ALLE;
			// Filter and year are captured as finals at switch time, so the deferred load uses
			// these values even if the combos change before it runs. The year stays null unless
			// the filter is "Jahr" and a year is selected.
			final Integer jahr = (JOURNAL_FILTER_JAHR.equals(filter) && journalJahrFilter != null && journalJahrFilter.getSelectedItem() != null)
				? (Integer) journalJahrFilter.getSelectedItem() : null;
			SwingUtilities.invokeLater(() -> ladeJournalDaten(filter, jahr));
		}
	}
	
	/**
	 * Updates the sidebar button styling to reflect the active view.
	 */
	private void updateSidebarButtons() {
		// The values are copied into a new list. navButtons.get returns null when currentView has
		// no sidebar button.
		SidebarNav.applyActiveState(new ArrayList<>(navButtons.values()), navButtons.get(currentView));
	}
	
	/**
	 * Initializes all views and adds them to the card panel.
	 */
	private void initializeViews() {
		// Create Übersicht view
		uebersichtPanel = createUebersichtPanel();
		// These card names must equal the view keys used in createSidebar, navIconForKey and
		// switchView.
		cardPanel.add(wrapPanelForCardLayout(uebersichtPanel), "uebersicht");

		// Create Aufträge Übersicht, Nicht abgeschlossen, Journal views
		auftraegeUebersichtPanel = createAuftraegeUebersichtPanel();
		cardPanel.add(wrapPanelForCardLayout(auftraegeUebersichtPanel), "auftraegeUebersicht");
		nichtAbgeschlossenPanel = createNichtAbgeschlossenPanel();
		cardPanel.add(wrapPanelForCardLayout(nichtAbgeschlossenPanel), "nichtAbgeschlossen");
		JPanel journalPanel = createJournalPanel();
		cardPanel.add(wrapPanelForCardLayout(journalPanel), "journal");
	}

	/**
	 * Each view sits at CENTER of a white BorderLayout wrapper, so it fills the whole card area.
	 */
	private JPanel wrapPanelForCardLayout(JPanel panel) {
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.setBackground(Color.WHITE);
		wrapper.add(panel, BorderLayout.CENTER);
		return wrapper;
	}
	
}
