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
import core.IdFilterUtils;
import core.ProductConfigurationManager;
import dto.AuftragDTO;
import dto.ProduktionDTO;
import dto.ProduktionspositionDTO;
import gui.DesignTokens;
import gui.component.KundeZweiZeilenCellRenderer;
import gui.component.KundeZweiZeilenCellValue;
import gui.component.ProduktionStatusBadgeCellRenderer;
import gui.component.StatusBadgeTableValue;
import gui.dialog.AuftragErfassenDialog;
import gui.dialog.BemerkungenDialog;
import gui.dialog.DialogHauptauftragUebersicht;
import gui.dialog.GeloeschteProduktionenDialog;
import gui.dialog.ManuelleProduktionDialog;
import gui.dialog.PostenBemerkungenPopover;
import gui.dialog.ProduktionDialog;
import gui.dialog.ProduktionsDetailsDialog;
import gui.dialog.ZeitraumAuswahlDialog;
import gui.util.ClientButtonActionHelper;
import gui.util.ProduktionDialogLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;
import model.AuftragStatus;
import model.Kunde;
import repo.HauptauftragRepo;
import repo.ProduktionRepo;
import util.CommonUtils;
import util.ErrorHandler;
import util.ImageUtils;
import util.JournalPDFGenerator;
import util.KundeDisplayStrings;
import util.PDFGenerator;
import util.TaskbarIconManager;
import util.UIUtils;

/**
 * Admin panel for production, with a sidebar on the left and four views in a card panel. The keys
 * "uebersicht", "journal", "auftraegeUebersicht" and "nichtAbgeschlossen" are used as card names,
 * nav button keys, icon keys and load triggers, so they must match everywhere.
 */
public class ProduktionAdminPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {
	
    // ==================== Konstanten ====================
    /** Logger für Protokollierung */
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
	// Hellgrau für schreibgeschützte Textfelder
	private static final Color COLOR_BACKGROUND_LIGHT = new Color(240, 240, 240);
    /**
     * This is the background for rows whose delete status is "deleted" or "archived".
     */
	private static final Color COLOR_DELETED_BACKGROUND = new Color(255, 230, 230);
	
	// Search delay
	private static final int SEARCH_DELAY_MS = 500;
	
	// Column widths for Übersicht table
    // 0=Auswahl-Checkbox, 1+ Produktions-Spalten (ModelIndex: Produktionsdatum=4)
    /** Standardbreiten der Übersichtsspalten. */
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
    /** Breiten Zeit, Nr., Status, Produktions-ID, Auftrag-ID, Kunde, Rohstoff, Filtration, Filtration, Bemerkung. */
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
    /** Startbreiten der Spalten der Auftragsübersicht. */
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
    // ── Übersicht-Tabelle ─────────────────────────────────────────
    /** Tabelle */
	private JTable tabelle;
    /** Spalte „Produktionsdatum“, wird ein- und ausgeblendet. */
	private TableColumn uebersichtProduktionsdatumSpalte;
    /** Table-Model */
	private DefaultTableModel modell;
	private JTextField suchFeld;
	private CheckBoxMultiSelectCombo filterDropdown;
	private JComboBox<String> jahrDropdown;
	private JButton btnSeiteZurueck;
	private JButton btnSeiteWeiter;
	private JLabel eintragCountLabel;
    /** Geladene Übersicht-Zeilen; werden vollständig in {@link #modell} übernommen. */
    /**
     * Holds only the rows of the current page, at most 100.
     */
	private final List<Object[]> alleUebersichtZeilen = new ArrayList<>();
    /**
     * The total count of matching entries drives the page count, and aktuelleUebersichtSeite is
     * the zero-based page index. Every filter change resets the page to 0.
     */
    /**
     * Total number of matching entries across all pages, as reported with the page.
     */
	private int uebersichtGesamtAnzahl = 0;
	private int aktuelleUebersichtSeite = 0;
	private final LizenzManager lizenz;
    // Flag to prevent event listeners from firing during initialization
    // Kennzeichnet die erste Anzeige
	private boolean initPhase = true;
	private final MainFrameAdmin mainFrame;
	
	// Timer for search delay
	private Timer searchTimer;
	private JScrollPane scrollPane;
    /** Meldung bei leerer Tabelle. */
	private JLabel emptyMessageLabel;
    /** CardLayout: {@code "empty"} = leere Meldung, {@code "table"} = Tabelle+Scroll. */
	private JPanel uebersichtCardHost;
	private static final String UEBERSICHT_CARD_TABLE = "table";
	private static final String UEBERSICHT_CARD_EMPTY = "empty";
    // Export button
	private JButton btnExportieren;
	
	// Multi-selection in the Übersicht table
    /** Mehrfachauswahl in der Übersicht. */
    /** Mehrfachauswahl in der Übersicht aktiv. */
    /** Mehrfachauswahl: Checkbox-Spalte + Export/Lieferschein für mehrere Aufträge. */
	private boolean uebersichtMultiSelectMode = false;
	/**
	 * A LinkedHashSet keeps the selected IDs in selection order and ignores a second add of the
	 * same ID.
	 */
    /** IDs der in der Mehrfachauswahl markierten Aufträge. */
    /**
     * Insertion order is kept, so the list handed to the batch export and the single id read for
     * the delivery note follow the order in which ids were added.
     */
	private final LinkedHashSet<Long> uebersichtMultiSelectIds = new LinkedHashSet<>();
	private ImageIcon uebersichtAuswahlClearIcon;
	private boolean uebersichtAuswahlHeaderClickInstalled;
    /** Auswahl-Spalte der Übersichtstabelle (nur Übersicht). */
    /** Auswahl-Spalte (Modell-Index 0), wird beim Ausblenden aus dem Spaltenmodell entfernt. */
	private TableColumn uebersichtAuswahlSpalte;
	private TableLongPressSupport.Handle uebersichtLongPressHandle;
	
	// Caches
    // Cache für Bemerkungen, Gesperrt-Status und Auftragsbemerkung
	private Map<Integer, String> bemerkungenMap = new HashMap<>();
    /**
     * Both maps are keyed by the int ID from model column 1 and read only by the Aktionen
     * renderer. A missing key means no remark or not locked.
     */
	private Map<Integer, Boolean> hatAuftragBemerkungCache = new HashMap<>();
    // Cache für Gesperrt-Status: haId -> istGesperrt
    /**
     * Keyed by int id. An id with no entry is treated as not locked.
     */
    // Cache für Sperr-Status der Hauptaufträge
    /** Cache für Sperr-Status der Produktionen */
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
    /** Zählt die Ladevorgänge; nur der zuletzt gestartete darf die Tabelle aktualisieren. */
	private volatile int auftraegeUebersichtLoadVersion = 0;
    /** Laufender Lade-Worker; wird bei einer neuen Ladung abgebrochen. */
	private SwingWorker<Void, Void> currentAuftraegeUebersichtWorker;
	
	// Services
    // Service für DB-Zugriff
    // ==================== Services ====================
    /** Service für Hauptauftrag-Operationen */
	private final HauptauftragService hauptauftragService;
    /** Service für Auftrag-Operationen */
	private final AuftragService auftragService;
    /** Service für Produktion-Operationen */
	private final ProduktionService produktionService;
	private final ProduktionspositionService produktionspositionService;
	private final KundeService kundeService;
    /** Zentraler Export-Helper für Produktionsübersicht. */
	private ProduktionExportHelper exportHelper;
    /** AgroOffice / ERPTransfer-Export. */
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
    // Aktueller Modus
	private String currentView = "uebersicht";
	private Map<String, JButton> navButtons = new HashMap<>();
	private boolean dbUnavailable = false;
	private JPanel uebersichtPanel;
	private JPanel nichtAbgeschlossenPanel;
	private JTable nichtAbgeschlossenTabelle;
	private DefaultTableModel nichtAbgeschlossenModell;
	private JScrollPane nichtAbgeschlossenScrollPane;
	private JLabel nichtAbgeschlossenEmptyLabel;
    // UI Components - Auftragsübersicht Tab
	private JPanel auftraegeUebersichtPanel;
	private JTable auftraegeUebersichtTabelle;
    // Modelle als Klassenfelder
	private DefaultTableModel auftraegeUebersichtModell;
	private JScrollPane auftraegeUebersichtScrollPane;
	private JLabel auftraegeUebersichtEmptyLabel;
	
	// Delayed details on single click in the Übersicht table
	private static final int UEBERSICHT_EINZELKLICK_DETAILS_VERZOEGERUNG_MS = 280;
    /** Verzögert das Öffnen der Produktionsdetails nach einem Einzelklick. */
	private Timer uebersichtEinzelklickDetailsTimer;
	/**
	 * Starts at -1, which is never a valid view row.
	 */
    /**
     * -1 means no open is pending.
     */
	private int uebersichtEinzelklickPendingViewRow = -1;
	
	// Journal view
    // Journal
    // ── Journal-Tabelle ───────────────────────────────────────────
	private JTable journalTable;
	private DefaultTableModel journalModel;
	private JComboBox<String> journalDatumFilter;
    /** Status-Filter des Journals, wird mit dem Übersichts-Filter synchronisiert. */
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

    /**
     * Builds the overview tab: a filter bar with search, status, year and paging; a sortable table
     * with a selection column and an Aktionen column; and a footer of entry buttons. All filter
     * listeners stay inactive until initPhase is cleared, and this method leaves it set.
     */
    private JPanel createUebersichtPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.WHITE);

        // Use standardized filter bar panel
        JPanel filterPanel = UIUtils.createStandardFilterBarPanel(Color.WHITE);

        // Search field with debouncing
        suchFeld = new JTextField(20);
        // Each key release restarts a 500 ms one-shot timer, so the reload runs once, 500 ms after
        // the last keystroke. The page resets to 0 because the filtered result count changes.
        searchTimer = new Timer(500, e -> {
            if (!initPhase) {
                aktuelleUebersichtSeite = 0;
                ladeHauptauftraege();
            }
        });
        searchTimer.setRepeats(false);
        suchFeld.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                searchTimer.restart();
            }
        });

        // Status-Filter: Mehrfachauswahl
        String[] statusOptions = new String[AuftragStatus.filterLabels().length + 1];
        // Index 0 holds "Alle", followed by the status labels, so the array is one longer than
        // filterLabels().
        statusOptions[0] = "Alle";
        System.arraycopy(AuftragStatus.filterLabels(), 0, statusOptions, 1, AuftragStatus.filterLabels().length);
        filterDropdown = new CheckBoxMultiSelectCombo(statusOptions);
        String savedStatus = Config.getValue("produktionadmin.status.filter", "Alle");
        // The saved selection is applied before the listener is added, so restoring it neither
        // writes the config back nor reloads.
        filterDropdown.setSelectionFromConfigValue(savedStatus);
        // The new selection is persisted and copied to the journal's status filter, which may
        // still be null here. The list restarts at page 0.
        filterDropdown.addSelectionChangeListener(() -> {
            if (!initPhase) {
                Config.setValue("produktionadmin.status.filter", filterDropdown.getSelectionAsConfigValue());
                Config.saveProperties();
                if (journalStatusFilter != null) {
                    journalStatusFilter.setSelectionFromConfigValue(filterDropdown.getSelectionAsConfigValue());
                }
                aktuelleUebersichtSeite = 0;
                ladeHauptauftraege();
            }
        });
        jahrDropdown = new JComboBox<>();
        // Jahr-Filter: verfügbare Jahre laden
        ladeVerfuegbareJahreFuerHauptFilter();
        
        String savedJahr = Config.getValue("produktionadmin.jahr.filter", "Alle");
        // For the non-editable combo box, setSelectedItem leaves the selection unchanged when the
        // saved year is not among the loaded years.
        jahrDropdown.setSelectedItem(savedJahr);
        jahrDropdown.addActionListener(e -> {
            if (!initPhase) {
                String selectedJahr = (String) jahrDropdown.getSelectedItem();
                // The selection can be null, for example when no years were loaded. In that case
                // the config is not written, but the list still reloads.
                if (selectedJahr != null) {
                    Config.setValue("produktionadmin.jahr.filter", selectedJahr);
                    Config.saveProperties();
                }
                aktuelleUebersichtSeite = 0;
                ladeHauptauftraege();
            }
        });

        // Create left panel for Label + Textfield groups (standardized layout)
        FlowLayout filterLeftLayout = UIUtils.createFilterBarFlowLayout(FlowLayout.LEFT);

        JPanel filterLeftPanel = new JPanel(filterLeftLayout);
        filterLeftPanel.setBackground(Color.WHITE);

        // Create right panel for buttons (Aktualisieren)
        FlowLayout filterRightLayout = UIUtils.createFilterBarFlowLayout(FlowLayout.RIGHT);

        JPanel filterRightPanel = new JPanel(filterRightLayout);
        filterRightPanel.setBackground(Color.WHITE);

        // Einheitliche Höhe und Stil der Filter-Controls
        ProduktionDialogLayout.applyFilterBarControlHeights(suchFeld, filterDropdown, jahrDropdown);
        UIUtils.applyRoundedFilterFieldStyle(suchFeld, filterDropdown, jahrDropdown);

        // Apply universal font to filter bar fields
        Font filterLabelFont = Config.getAppTextFont();
        suchFeld.setFont(filterLabelFont);
        filterDropdown.setFont(filterLabelFont);
        jahrDropdown.setFont(filterLabelFont);

        JLabel sucheLabel = UIUtils.createFilterBarLabel("Suche:");
        JLabel statusLabel = UIUtils.createFilterBarLabel("Status:");
        JLabel jahrLabel = UIUtils.createFilterBarLabel("Jahr:");

        filterLeftPanel.add(sucheLabel);
        filterLeftPanel.add(suchFeld);
        filterLeftPanel.add(statusLabel);
        filterLeftPanel.add(filterDropdown);
        filterLeftPanel.add(jahrLabel);
        filterLeftPanel.add(jahrDropdown);

        // Refresh button for overview
        ImageIcon uebersichtRefreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 20, 20);
        ImageIcon uebersichtPrufenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 20, 20);
        ImageIcon uebersichtKreuzIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 20, 20);
        JButton uebersichtRefreshBtn = new JButton();
        uebersichtRefreshBtn.setToolTipText("Aktualisieren");
        if (uebersichtRefreshIcon != null) {
            uebersichtRefreshBtn.setIcon(uebersichtRefreshIcon);
        }
        uebersichtRefreshBtn.setText("");
        UIUtils.applyFilterBarIconButtonStyle(uebersichtRefreshBtn);
        // All statuses are corrected in the database before reloading. If the correction fails,
        // nothing is reloaded. The cross icon stays visible while the modal error dialog is open
        // and is reset once the dialog is closed.
        uebersichtRefreshBtn.addActionListener(e -> {
            try {
                hauptauftragService.korrigiereAlleStatus();
            } catch (java.sql.SQLException ex) {
                logger.logError("Fehler bei Status-Aktualisierung", ex);
                if (uebersichtKreuzIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtKreuzIcon);
                }
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Nicht erfolgreich.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                if (uebersichtRefreshIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtRefreshIcon);
                }
                return;
            }
            boolean ok = ladeHauptauftraege();
            if (ok) {
                if (uebersichtPrufenIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtPrufenIcon);
                }
                // After a successful reload, the check icon is shown for 3000 ms and then switched
                // back to the refresh icon by a one-shot timer.
                Timer restoreTimer = new Timer(3000, ev -> {
                    if (uebersichtRefreshIcon != null) uebersichtRefreshBtn.setIcon(uebersichtRefreshIcon);
                });
                restoreTimer.setRepeats(false);
                restoreTimer.start();
            } else {
                if (uebersichtKreuzIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtKreuzIcon);
                }
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Laden der Aufträge.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                if (uebersichtRefreshIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtRefreshIcon);
                }
            }
        });

        // Export button in overview
        ImageIcon uebersichtExportIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-export.svg", 20, 20);
        btnExportieren = new JButton();
        // The tooltip mentions the XML export only while ERP transfer is active. It is evaluated
        // once, when the panel is built.
        btnExportieren.setToolTipText(LicenseChecker.istErpTransferAktiv(null)
                ? "Export: Produktionsübersicht oder AgroOffice-XML"
                : "Export: Produktionsübersicht");
        if (uebersichtExportIcon != null) {
            btnExportieren.setIcon(uebersichtExportIcon);
        }
        btnExportieren.setText("");
        UIUtils.applyFilterBarIconButtonStyle(btnExportieren);
        btnExportieren.addActionListener(e -> showUebersichtExportMenu(btnExportieren));

        JButton btnDrucken = UIUtils.createAdminIconButton(
                "Drucken\nLieferschein drucken (Druckdialog, ohne PDF-Viewer) oder als PDF speichern.",
                "/rsc/Icon/svg/print.svg", 20);
        btnDrucken.addActionListener(e -> showUebersichtDruckMenu(btnDrucken));

        JButton btnProduktionsdatum = UIUtils.createAdminIconButton(
                "Produktionsdatum anzeigen\nBlendet die Spalte Produktionsdatum in der Übersicht ein oder aus.",
                "/rsc/Icon/svg/calendar.svg", 20);
        btnProduktionsdatum.addActionListener(e -> {
            // This does nothing if no Produktionsdatum column was found while the table was built.
            // The new state is always the opposite of the current visibility.
            if (uebersichtProduktionsdatumSpalte == null) return;
            boolean sichtbar = istUebersichtProduktionsdatumSpalteSichtbar();
            boolean neuSichtbar = !sichtbar;
            // The widths of the date column and the status column are applied together, because
            // showing the date column changes the space available to the status column.
            applyProduktionsdatumUndStatusSpaltenBreiten(neuSichtbar);
            int iconPx = 20;
            ImageIcon icon = SvgLoader.loadSvgIcon(
                    neuSichtbar ? "/rsc/Icon/svg/calendar-minus.svg" : "/rsc/Icon/svg/calendar.svg",
                    iconPx, iconPx);
            if (icon != null) {
                btnProduktionsdatum.setIcon(icon);
            }
            btnProduktionsdatum.setToolTipText(UIUtils.formatAdminIconButtonTooltip(
                    neuSichtbar
                            ? "Produktionsdatum ausblenden\nBlendet die Spalte Produktionsdatum in der Übersicht aus."
                            : "Produktionsdatum anzeigen\nBlendet die Spalte Produktionsdatum in der Übersicht ein."));
        });

        btnSeiteZurueck = UIUtils.createTablePageNavButton("‹", "Vorherige Seite");
        UIUtils.applyFilterBarPageNavButtonStyle(btnSeiteZurueck);
        btnSeiteZurueck.addActionListener(e -> {
            // Page indices are zero-based, so page 0 cannot go back.
            if (aktuelleUebersichtSeite > 0) {
                aktuelleUebersichtSeite--;
                ladeHauptauftraege();
            }
        });
        eintragCountLabel = new JLabel(" ");
        eintragCountLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        eintragCountLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        btnSeiteWeiter = UIUtils.createTablePageNavButton("›", "Nächste Seite");
        UIUtils.applyFilterBarPageNavButtonStyle(btnSeiteWeiter);
        btnSeiteWeiter.addActionListener(e -> {
            // The page count is computed with 100 rows per page. Paging forward only happens while
            // a later page index exists.
            int seitenAnzahl = UIUtils.tablePageCount(uebersichtGesamtAnzahl, 100);
            if (aktuelleUebersichtSeite < seitenAnzahl - 1) {
                aktuelleUebersichtSeite++;
                ladeHauptauftraege();
            }
        });
        filterLeftPanel.add(Box.createHorizontalStrut(8));
        filterLeftPanel.add(btnSeiteZurueck);
        filterLeftPanel.add(eintragCountLabel);
        filterLeftPanel.add(btnSeiteWeiter);

        filterRightPanel.add(btnDrucken);
        filterRightPanel.add(btnExportieren);
        filterRightPanel.add(btnProduktionsdatum);
        filterRightPanel.add(uebersichtRefreshBtn);

        // Add panels to main filter panel
        filterPanel.add(filterLeftPanel, BorderLayout.WEST);
        filterPanel.add(filterRightPanel, BorderLayout.EAST);
        filterPanel.setOpaque(true);
        filterPanel.setVisible(true);
        // Einheitliche Höhe der Filterleiste
        UIUtils.lockStandardFilterBarHeight(filterPanel);
        panel.add(filterPanel, BorderLayout.NORTH);

        modell = new DefaultTableModel() {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // These indices must match the column order set below: 0 checkbox, 2 status badge,
                // 5 two-line customer.
                if (columnIndex == UEBERSICHT_COLUMN_AUSWAHL) return Boolean.class;
                if (columnIndex == UEBERSICHT_COLUMN_KUNDE) return KundeZweiZeilenCellValue.class;
                if (columnIndex == UEBERSICHT_COLUMN_STATUS) return StatusBadgeTableValue.class;
                return super.getColumnClass(columnIndex);
            }

            // Only the checkbox column is editable, and only in multi-select mode. Every other
            // cell stays read-only, and clicks on it go to the mouse listener.
            @Override
            public boolean isCellEditable(int row, int column) {
                return uebersichtMultiSelectMode && column == UEBERSICHT_COLUMN_AUSWAHL;
            }

            // Every write to column 0 is mirrored into uebersichtMultiSelectIds under the ID from
            // column 1 of the same model row. The value is stored first, so the checkbox changes
            // even when the ID is 0 or negative and is not tracked. DefaultTableModel.addRow does
            // not go through setValueAt, so filling rows leaves the ID set unchanged.
            @Override
            public void setValueAt(Object aValue, int row, int column) {
                super.setValueAt(aValue, row, column);
                if (column != UEBERSICHT_COLUMN_AUSWAHL) return;
                long id = toLongId(getValueAt(row, UEBERSICHT_COLUMN_HAUPTAUFTRAG_ID));
                if (id <= 0) return;
                if (Boolean.TRUE.equals(aValue)) {
                    uebersichtMultiSelectIds.add(id);
                } else {
                    uebersichtMultiSelectIds.remove(id);
                }
            }
        };
        // This order fixes the model indices the rest of the class relies on: 0 selection, 1 ID, 2
        // status, 4 Produktionsdatum, 5 Kunde and 10 Aktionen. Inserting or reordering a column
        // shifts all of them.
        modell.setColumnIdentifiers(new String[]{
                " ", "Auftrag Nr.", "Status", "Auftragsdatum",
                "Produktionsdatum", "Kunde", "Anzahl Posten", "Rohstoff", "Filtration", "Verarbeitung", "Aktionen"
        });

        // Create table and ensure model is set correctly
        tabelle = new JTable(modell);
        // Ensure model is explicitly set
        tabelle.setModel(modell);
        // Sortierung per Spaltenkopf (außer Auswahl-Checkbox)
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(modell);
        // The selection checkbox column cannot be sorted.
        sorter.setSortable(0, false);
        tabelle.setRowSorter(sorter);
        // Table selection stays single-row. Multi-select works only through the checkbox column
        // and uebersichtMultiSelectIds.
        tabelle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabelle.setRowSelectionAllowed(true);
        tabelle.setColumnSelectionAllowed(false);
        tabelle.setFocusable(true);
        tabelle.setRequestFocusEnabled(true);
        tabelle.setDragEnabled(false);

        // Header styling
        JTableHeader uebersichtHeader = tabelle.getTableHeader();
        uebersichtHeader.setBackground(Color.WHITE);
        uebersichtHeader.setForeground(Config.getAppTextColor());
        uebersichtHeader.setOpaque(true);
        
        // === MODERN TABLE STYLING WITH MINIMUM WIDTHS ===
        
        // Set minimum widths at table level to prevent columns from becoming too narrow
        for (int i = 0; i < UEBERSICHT_SPALTEN_BREITEN.length && i < tabelle.getColumnModel().getColumnCount(); i++) {
            // At this point, view and model indices still match because no column has been removed
            // or moved yet. Index 0 gets width 0 here and is overridden to 44 px below.
            tabelle.getColumnModel().getColumn(i).setMinWidth(UEBERSICHT_SPALTEN_BREITEN[i]);
            tabelle.getColumnModel().getColumn(i).setPreferredWidth(UEBERSICHT_SPALTEN_BREITEN[i]);
            // Setze Max-Breite auf Integer.MAX_VALUE, damit Spalten erweitert werden können
            tabelle.getColumnModel().getColumn(i).setMaxWidth(Integer.MAX_VALUE);
        }
        
        // Set auto-resize mode to OFF to prevent automatic column distribution
        tabelle.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // The selection column is fixed at 44 px and cannot be resized. Boolean renderer and
        // editor are set explicitly so the cells show as checkboxes. It then starts hidden.
        uebersichtAuswahlSpalte = findUebersichtAuswahlColumn();
        if (uebersichtAuswahlSpalte != null) {
            int w = 44;
            uebersichtAuswahlSpalte.setMinWidth(w);
            uebersichtAuswahlSpalte.setPreferredWidth(w);
            uebersichtAuswahlSpalte.setMaxWidth(w);
            uebersichtAuswahlSpalte.setResizable(false);
            uebersichtAuswahlSpalte.setCellRenderer(tabelle.getDefaultRenderer(Boolean.class));
            uebersichtAuswahlSpalte.setCellEditor(tabelle.getDefaultEditor(Boolean.class));
        }
        applyUebersichtAuswahlSpaltenSichtbarkeit(false);
        
        // Aktionen-Spalte (ModelIndex 10): Breiten und Renderer
        TableColumn aktionenCol = findUebersichtColumnByModelIndex(10);
        // If model index 10 is not found in the view, the last view column is used instead.
        if (aktionenCol == null) {
            int aktionenSpalte = tabelle.getColumnCount() - 1;
            aktionenCol = tabelle.getColumnModel().getColumn(aktionenSpalte);
        }
        aktionenCol.setMinWidth(70);
        aktionenCol.setPreferredWidth(80);
        aktionenCol.setMaxWidth(100);
        // One renderer panel and one set of buttons are reused for every row of the Aktionen
        // column. Each call must therefore set the lock visibility, the remark icon and the
        // background again, or the state of the previously painted row would remain.
        aktionenCol.setCellRenderer(new DefaultTableCellRenderer() {
            private JPanel panel;
            private JButton sperrenButton;
            private JButton bemerkungButton;
            private JButton menuDotsButton;
            private ImageIcon sperrenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/lock.svg", 16, 16);
            private ImageIcon bemerkungIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/comment-alt inactive.svg", 16, 16);
            private ImageIcon bemerkungAktivIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/comment-alt.svg", 16, 16);
            
            {
                JPanel iconsRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));

                // Schloss-Icon für gesperrte Produktionen
                sperrenButton = UIUtils.createTableCellIconButton(sperrenIcon, "🔒", 20);
                sperrenButton.setToolTipText("Abgeschlossene Produktion");
                sperrenButton.setVisible(false); // Initial versteckt
                
                // Bemerkung-Icon für alle Zeilen
                bemerkungButton = UIUtils.createTableCellIconButton(bemerkungIcon, "💬", 20);
                menuDotsButton = UIUtils.createTableCellMenuDotsButton(20);

                iconsRow.add(bemerkungButton);
                iconsRow.add(menuDotsButton);
                panel = UIUtils.wrapTableActionIconsVerticallyCentered(iconsRow);
            }
            
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                try {
                    // Prüfe, ob Bemerkung vorhanden ist und ob Aufträge gesperrt sind
                    boolean istGesperrt = false;
                    boolean hatBemerkung = false;
                    
                    if (table != null && table.getModel() != null) {
                        try {
                            if (row >= 0 && row < table.getRowCount()) {
                                // The view row is converted to a model row because the row sorter
                                // can reorder rows. The ID is then read from model column 1, not
                                // from the visible position.
                                int modelRow = table.convertRowIndexToModel(row);
                                Object hauptauftragIdObj = table.getModel().getValueAt(modelRow, UEBERSICHT_COLUMN_HAUPTAUFTRAG_ID);
                                if (hauptauftragIdObj != null) {
                                    // The caches are keyed by int, so the ID is narrowed to int
                                    // here. A non-numeric value makes parseInt throw, and the
                                    // inner catch then leaves the row shown with no remark and
                                    // unlocked.
                                    int hauptauftragId;
                                        if (hauptauftragIdObj instanceof Number) {
                                            hauptauftragId = ((Number) hauptauftragIdObj).intValue();
                                        } else {
                                            hauptauftragId = Integer.parseInt(hauptauftragIdObj.toString());
                                        }
                                        
                                        // Prüfe Bemerkung
                                        String bemerkung = bemerkungenMap.get(hauptauftragId);
                                        hatBemerkung = bemerkung != null && !bemerkung.trim().isEmpty();
                                        // The active remark icon appears when the production
                                        // remark is non-blank, or, failing that, when the
                                        // order-remark cache holds TRUE for this ID.
                                        if (!hatBemerkung) hatBemerkung = Boolean.TRUE.equals(hatAuftragBemerkungCache.get(hauptauftragId));
                                        
                                        // Prüfe Gesperrt-Status
                                        istGesperrt = gesperrtCache.get(hauptauftragId) != null && gesperrtCache.get(hauptauftragId);
                                }
                            }
                        } catch (Exception e) {
                            // Ignoriere Fehler bei der Prüfung
                        }
                    }
                    
                    // Schloss-Icon nur anzeigen, wenn Aufträge gesperrt sind (nicht bei Bemerkung)
                    sperrenButton.setVisible(istGesperrt);
                    
                    // Bemerkung-Icon aktualisieren (aktives Icon bei vorhandener Bemerkung)
                    if (hatBemerkung && bemerkungAktivIcon != null) {
                        bemerkungButton.setIcon(bemerkungAktivIcon);
                        bemerkungButton.setText(null);
                    } else if (bemerkungIcon != null) {
                        bemerkungButton.setIcon(bemerkungIcon);
                        bemerkungButton.setText(null);
                    } else {
                        bemerkungButton.setIcon(null);
                        bemerkungButton.setText("💬");
                    }
                    
                    // Hintergrundfarbe basierend auf Selektion setzen
                    Color bg = isSelected && table != null 
                        ? table.getSelectionBackground() 
                        : (table != null ? table.getBackground() : Color.WHITE);
                    panel.setBackground(bg);
                    sperrenButton.setBackground(bg);
                    bemerkungButton.setBackground(bg);
                    menuDotsButton.setBackground(bg);
                    
                } catch (Exception e) {
                    // Bei Fehler: Standard-Hintergrundfarbe verwenden
                    try {
                        panel.setBackground(isSelected && table != null 
                            ? table.getSelectionBackground() 
                            : (table != null ? table.getBackground() : Color.WHITE));
                    } catch (Exception ex) {
                        panel.setBackground(Color.WHITE);
                    }
                    
                    // Log nur bei unerwarteten Fehlern
                    if (!(e instanceof IndexOutOfBoundsException) && !(e instanceof NullPointerException)) {
                        logger.logError("Fehler im CellRenderer für Aktionen-Spalte", e);
                    }
                }
                
                return panel;
            }
        });

        // Produktionsdatum-Spalte initial ausblenden
        int produktionsdatumSpalte = findColumnIndex("Produktionsdatum");
        if (produktionsdatumSpalte >= 0) {
            uebersichtProduktionsdatumSpalte = tabelle.getColumnModel().getColumn(produktionsdatumSpalte);
            tabelle.removeColumn(uebersichtProduktionsdatumSpalte);
        }

        UIUtils.applyCatalogTableChrome(tabelle);
        applyUebersichtStatusRelativeChrome(tabelle);
        applyUebersichtDataCellRenderers();
        applyProduktionAdminTabHeader(tabelle, true);
        ensureUebersichtColumnWidthsForHeaders(tabelle);

        installUebersichtAuswahlHeaderClearClickListener();
        
        // Enable enhanced scrolling
        scrollPane = new JScrollPane(tabelle);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Smooth scrolling
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
        scrollPane.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
        
        // Spaltenbreiten anteilig an die Viewport-Breite binden
        UIUtils.bindTableColumnWeightsToViewport(tabelle, scrollPane, UIUtils.produktionUebersichtColumnWeights());

        // While multi-select is active, the selection column's visibility is applied again after
        // every viewport resize.
        scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (uebersichtMultiSelectMode) {
                    applyUebersichtAuswahlSpaltenSichtbarkeit(true);
                }
            }
        });
        
        // The card names "table" and "empty" are the keys for switching between the list and the
        // placeholder.
        emptyMessageLabel = UIUtils.createTableEmptyPlaceholder("");
        uebersichtCardHost = new JPanel(new CardLayout());
        uebersichtCardHost.setOpaque(false);
        uebersichtCardHost.add(scrollPane, "table");
        uebersichtCardHost.add(emptyMessageLabel, "empty");
        panel.add(uebersichtCardHost, BorderLayout.CENTER);
        
        // Add focus listener to table to select first row when focused (only if no selection)
        tabelle.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Only select first row if no row is selected
                if (tabelle.getSelectedRow() == -1 && tabelle.getRowCount() > 0) {
                    tabelle.setRowSelectionInterval(0, 0);
                }
            }
        });
        
        // Add key binding for Space/Enter to handle the selected row
        tabelle.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectRow");
        tabelle.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "selectRow");
        tabelle.getActionMap().put("selectRow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleRowSelection();
            }
        });
        
        // Add mouse listener for table interactions
        tabelle.addMouseListener(new MouseAdapter() {
            private boolean bemerkungPopupGeoeffnet = false;
            
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click that ends a long press is dropped, so entering multi-select does not
                // also toggle the row or open details.
                if (uebersichtLongPressHandle != null && uebersichtLongPressHandle.wasLongPressFired()) {
                    return;
                }
                // Verhindere, dass das Popup geöffnet wird, falls das Bemerkung-Popup gerade geschlossen wurde
                if (bemerkungPopupGeoeffnet) {
                    bemerkungPopupGeoeffnet = false;
                    return;
                }
                
                int row = tabelle.rowAtPoint(e.getPoint());
                int col = tabelle.columnAtPoint(e.getPoint());
                
                if (row != -1 && col != -1) {
                    int modelCol = tabelle.convertColumnIndexToModel(col);
                    // In multi-select mode, clicks outside the Aktionen column never open details.
                    // A click on column 0 returns because the editable checkbox toggles itself;
                    // toggling here too would undo the change. A single left click on any other
                    // column toggles the row.
                    if (uebersichtMultiSelectMode && modelCol != UEBERSICHT_COLUMN_AKTIONEN) {
                        if (modelCol == UEBERSICHT_COLUMN_AUSWAHL) {
                            return;
                        }
                        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                            toggleUebersichtMultiSelectRow(row);
                            return;
                        }
                        return;
                    }
                    // Prüfe, ob auf die Aktionen-Spalte geklickt wurde
                    if (modelCol == UEBERSICHT_COLUMN_AKTIONEN) { // ModelIndex 10 = Aktionen (fixer letzter Spalte)
                        // Prüfe genauer, in welchem Icon-Bereich geklickt wurde
                        Rectangle cellRect = tabelle.getCellRect(row, col, true);
                        Point clickPoint = e.getPoint();
                        int clickX = clickPoint.x - cellRect.x;
                        int cellWidth = cellRect.width;
                        // The Aktionen cell is split into two icon slots counted from the right: 0
                        // is the menu dots, the rightmost, and 1 is the remark icon. This must
                        // match the order in which the renderer adds bemerkungButton and
                        // menuDotsButton.
                        int iconIndex = UIUtils.tableActionIconIndexFromRight(clickX, cellWidth, 2);

                        if (iconIndex == 0) {
                            // Klick auf Menü-Icon (ganz rechts)
                            e.consume();
                            showUebersichtAktionenMenu(row, e);
                            return;
                        }
                        if (iconIndex == 1) {
                            // Klick auf Bemerkung-Icon
                            e.consume();
                            showBemerkungPopup(row);
                            return;
                        }
                        // Klick war woanders in der Zelle, konsumiere Event
                        e.consume();
                        return;
                    }
                    
                    // Auf alle anderen Spalten: Zeile auswählen
                    tabelle.setRowSelectionInterval(row, row);
                    
                    if (!SwingUtilities.isLeftMouseButton(e)) {
                        return;
                    }
                    
                    // A double click first cancels the detail timer scheduled by its own first
                    // click in the Kunde column, so only the full view opens.
                    if (e.getClickCount() == 2) {
                        // Doppelklick immer: Vollansicht
                        cancelUebersichtEinzelklickDetailsTimer();
                        handleRowSelection();
                        return;
                    }
                    if (e.getClickCount() == 1) {
                        // In the Kunde column, details open after a delay so that a following
                        // double click can cancel them. In every other column, any pending timer
                        // is cancelled.
                        if (modelCol == UEBERSICHT_COLUMN_KUNDE) {
                            // Kundenspalte: Details verzögert, damit Doppelklick = Vollansicht gewinnt
                            scheduleUebersichtEinzelklickOeffneDetails(row);
                        } else {
                            cancelUebersichtEinzelklickDetailsTimer();
                        }
                    }
                }
            }
            
            @Override
            public void mousePressed(MouseEvent e) {
                // Stelle sicher, dass die Zeile auch bei mousePressed ausgewählt wird
                if (e.getButton() == MouseEvent.BUTTON1) {
                    int row = tabelle.rowAtPoint(e.getPoint());
                    if (row != -1) {
                        tabelle.setRowSelectionInterval(row, row);
                    }
                }
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                // Reset das Flag nach dem Event-Zyklus
                if (bemerkungPopupGeoeffnet) {
                    SwingUtilities.invokeLater(() -> bemerkungPopupGeoeffnet = false);
                }
            }
        });

        // Long press is allowed on every column except Aktionen. When it fires, any pending
        // single-click detail timer is cancelled and multi-select starts at that view row.
        uebersichtLongPressHandle = TableLongPressSupport.install(tabelle, 2000, 8,
                col -> tabelle.convertColumnIndexToModel(col) != UEBERSICHT_COLUMN_AKTIONEN,
                viewRow -> {
                    cancelUebersichtEinzelklickDetailsTimer();
                    enterUebersichtMultiSelectMode(viewRow);
                });

        tabelle.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "uebersichtExitMultiSelect");
        tabelle.getActionMap().put("uebersichtExitMultiSelect", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (uebersichtMultiSelectMode) {
                    exitUebersichtMultiSelectMode();
                }
            }
        });
        
        // Tooltips der Tabelle ausschalten
        tabelle.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Tooltips wurden entfernt
                tabelle.setToolTipText(null);
            }
            
            @Override
            public void mouseExited(MouseEvent e) {
                // Tooltips wurden entfernt
                tabelle.setToolTipText(null);
            }
        });
        
        // Ensure table is properly initialized and visible
        SwingUtilities.invokeLater(() -> {
            tabelle.revalidate();
            tabelle.repaint();
            if (tabelle.getRowCount() > 0) {
                tabelle.setRowSelectionInterval(0, 0);
                tabelle.requestFocusInWindow();
            }
            // Final check - ensure all components are enabled
            tabelle.setEnabled(true);
            tabelle.setVisible(true);
            scrollPane.setEnabled(true);
            scrollPane.setVisible(true);
            
            // Debug: Log table state
            logger.logDebug("Table initialized with " + tabelle.getRowCount() + " rows");
            logger.logDebug("Table is enabled: " + tabelle.isEnabled());
            logger.logDebug("Table is visible: " + tabelle.isVisible());
            logger.logDebug("Table is focusable: " + tabelle.isFocusable());
            
            // Add AncestorListener to ensure table is focused when panel becomes visible
            tabelle.addAncestorListener(new AncestorListener() {
                @Override
                public void ancestorAdded(AncestorEvent event) {
                    // The focus request is deferred until the hierarchy change has finished. An
                    // existing selection is kept.
                    SwingUtilities.invokeLater(() -> {
                        tabelle.requestFocusInWindow();
                        // Only select first row if no row is selected (preserve existing selection)
                        if (tabelle.getRowCount() > 0 && tabelle.getSelectedRow() == -1) {
                            tabelle.setRowSelectionInterval(0, 0);
                        }
                    });
                }
                
                @Override
                public void ancestorRemoved(AncestorEvent event) {
                    // Nothing to do
                }
                
                @Override
                public void ancestorMoved(AncestorEvent event) {
                    // Nothing to do
                }
            });
        });
        
        // Add footer panel with buttons
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(COLOR_BACKGROUND_LIGHT);
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 10));
        leftPanel.setBackground(COLOR_BACKGROUND_LIGHT);

        // Button for manual production
        ImageIcon produktionErfassenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/box-add.svg", 16);
        JButton btnManuelleProduktion = new JButton("Produktion erfassen");
        if (produktionErfassenIcon != null) {
            btnManuelleProduktion.setIcon(produktionErfassenIcon);
            btnManuelleProduktion.setIconTextGap(10);
        }
        // Math.max(220, 240) evaluates to 240, so this button is 20 px wider than "Auftrag
        // erfassen".
        UIUtils.applyStandardAdminButtonStyle(btnManuelleProduktion, Math.max(220, 240));
        btnManuelleProduktion.addActionListener(e -> {
            ManuelleProduktionDialog dialog = new ManuelleProduktionDialog(lizenz);
            UIUtils.fitAndCenterDialog(dialog, this, 12);
            // The list is reloaded once the dialog reports that it has saved.
            dialog.setOnSpeichernCallback(() -> {
                ladeHauptauftraege();
            });
            dialog.setVisible(true);
        });
        leftPanel.add(btnManuelleProduktion);

        // Button für manuelle Auftrag-Erfassung
        ImageIcon auftragErfassenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/add-document.svg", 16);
        JButton btnAuftragErfassen = new JButton("Auftrag erfassen");
        if (auftragErfassenIcon != null) {
            btnAuftragErfassen.setIcon(auftragErfassenIcon);
            btnAuftragErfassen.setIconTextGap(10);
        }
        UIUtils.applyStandardAdminButtonStyle(btnAuftragErfassen, 220);
        btnAuftragErfassen.addActionListener(e -> {
            AuftragErfassenDialog dialog = new AuftragErfassenDialog();
            UIUtils.fitAndCenterDialog(dialog, this, 12);
            dialog.setOnSpeichernCallback(() -> {
                ladeHauptauftraege();
            });
            dialog.setVisible(true);
        });
        leftPanel.add(btnAuftragErfassen);
        
        // Rechte Seite: Gelöschte Produktionen Button
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        rightPanel.setBackground(COLOR_BACKGROUND_LIGHT);

        // Button für gelöschte Produktionen
        ImageIcon mullIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/trash.svg", 16);
        JButton btnGeloeschteProduktionen = new JButton("Gelöschte Produktionen");
        if (mullIcon != null) {
            btnGeloeschteProduktionen.setIcon(mullIcon);
            btnGeloeschteProduktionen.setIconTextGap(10);
        }
        UIUtils.applyStandardAdminButtonStyle(btnGeloeschteProduktionen, 280);
        btnGeloeschteProduktionen.addActionListener(e -> {
            GeloeschteProduktionenDialog dialog = new GeloeschteProduktionenDialog();
            // This dialog is only centred on the panel and is not sized by fitAndCenterDialog like
            // the two entry dialogs.
            dialog.setLocationRelativeTo(this);
            dialog.setOnWiederherstellenCallback(() -> {
                // Refresh produktionsliste nach Wiederherstellung
                ladeHauptauftraege();
            });
            dialog.setVisible(true);
        });
        rightPanel.add(btnGeloeschteProduktionen);
        
        footer.add(leftPanel, BorderLayout.WEST);
        footer.add(rightPanel, BorderLayout.EAST);
        panel.add(footer, BorderLayout.SOUTH);

        // initPhase bleibt hier gesetzt, damit die Listener nicht vor vollständiger Initialisierung reagieren

        return panel;
    }

    /**
     * Admin panel with an overview of all orders. It is read-only: a double-click opens the order
     * dialog, and a load always runs in a background worker.
     */

    // Zusammenbau der Auftragsübersicht-Karte (inneres Panel)
    private JPanel createAuftraegeUebersichtPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.WHITE);

        // Kopf
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setBackground(Color.WHITE);
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        JLabel titleLabel = new JLabel("Alle Aufträge");
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));

        // Erklärung: keine direkte Steuerung, nur Überblick
        String hinweisText = "Nur aktive Auftragspositionen. Doppelklick öffnet die Auftragsübersicht (Positionen ohne Produktionssteuerung).";
        // The fixed body width lets the HTML label wrap instead of stretching the header.
        JLabel hinweisLabel = new JLabel("<html><body style='width: 560px'>" + hinweisText + "</body></html>");
        hinweisLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        hinweisLabel.setForeground(Config.getAppLabelDisabledColor());

        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
        headerPanel.setOpaque(false);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        hinweisLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        headerPanel.add(titleLabel);
        headerPanel.add(Box.createVerticalStrut(4));
        headerPanel.add(hinweisLabel);
        topPanel.add(headerPanel, BorderLayout.CENTER);
        panel.add(topPanel, BorderLayout.NORTH);

        // Tabellenmodell: nicht editierbar
        auftraegeUebersichtModell = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Spalte 0 = Hauptauftrag_ID (numerisch, sonst alphabetische Sortierung, z. B. 110 vor 50)
                if (columnIndex == AUFTRAG_UEB_COL_HAUPTAUFTRAG_ID) return Long.class;
                if (columnIndex == AUFTRAG_UEB_COL_STATUS) return Object.class; // Status-Badge
                return String.class;
            }
        };

        auftraegeUebersichtModell.setColumnIdentifiers(new String[] {
                "Auftrag", "Status", "Kunde", "Datum", "Rohstoff", "Filtration", "Verarbeitung"});

        auftraegeUebersichtTabelle = new JTable(auftraegeUebersichtModell);
        auftraegeUebersichtTabelle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        auftraegeUebersichtTabelle.setRowSelectionAllowed(true);

        // Startbreiten setzen
        for (int i = 0; i < AUFTRAG_UEBERSICHT_SPALTEN_BREITEN.length && i < auftraegeUebersichtTabelle.getColumnModel().getColumnCount(); i++) {
            auftraegeUebersichtTabelle.getColumnModel().getColumn(i).setPreferredWidth(AUFTRAG_UEBERSICHT_SPALTEN_BREITEN[i]);
        }

        // Sortierung per Klick auf den Spaltenkopf
        TableRowSorter<DefaultTableModel> auftragUebersichtSorter = new TableRowSorter<>(auftraegeUebersichtModell);
        auftraegeUebersichtTabelle.setRowSorter(auftragUebersichtSorter);

        // Katalog-Tabellen-Stil und Kopfzeile
        UIUtils.applyCatalogTableChrome(auftraegeUebersichtTabelle);
        applyUebersichtStatusRelativeChrome(auftraegeUebersichtTabelle);

        applyProduktionAdminTabHeader(auftraegeUebersichtTabelle, false);
        ensureUebersichtColumnWidthsForHeaders(auftraegeUebersichtTabelle);

        // Renderer: Auftrag fett, Status als Badge, Kunde zweizeilig
        auftraegeUebersichtTabelle.getColumnModel().getColumn(AUFTRAG_UEB_COL_HAUPTAUFTRAG_ID)
                .setCellRenderer(createBoldLeftTableCellRenderer());
        auftraegeUebersichtTabelle.getColumnModel().getColumn(AUFTRAG_UEB_COL_STATUS)
                .setCellRenderer(new ProduktionStatusBadgeCellRenderer());
        auftraegeUebersichtTabelle.getColumnModel().getColumn(AUFTRAG_UEB_COL_KUNDE)
                .setCellRenderer(new KundeZweiZeilenCellRenderer());
        // Schmale Spalte 1 gibt sonst Icon+Text im Badge-Renderer keinen Spielraum
        auftraegeUebersichtTabelle.getColumnModel().getColumn(AUFTRAG_UEB_COL_STATUS).setMinWidth(130);
        auftraegeUebersichtTabelle.getColumnModel().getColumn(AUFTRAG_UEB_COL_STATUS).setPreferredWidth(140);

        // Doppelklick öffnet die Auftragsübersicht des Hauptauftrags
        auftraegeUebersichtTabelle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // rowAtPoint gives -1 for clicks below the last row. A single click already
                // selects the row, and the second click of a double-click opens it.
                int row = auftraegeUebersichtTabelle.rowAtPoint(e.getPoint());
                if (row != -1) {
                    auftraegeUebersichtTabelle.setRowSelectionInterval(row, row);
                    if (e.getClickCount() == 2) {
                        oeffneHauptauftragAusAuftraegeUebersicht(row);
                    }
                }
            }
        });

        auftraegeUebersichtScrollPane = new JScrollPane(auftraegeUebersichtTabelle);
        auftraegeUebersichtScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
        panel.add(auftraegeUebersichtScrollPane, BorderLayout.CENTER);

        // Fußleiste mit Aktualisieren-Button
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        ImageIcon auRefIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 16, 16);
        ImageIcon auOkIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 16, 16);
        ImageIcon auErrIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 16, 16);
        JButton refreshBtn = new JButton("Aktualisieren");
        if (auRefIcon != null) { refreshBtn.setIcon(auRefIcon); refreshBtn.setIconTextGap(10); }
        UIUtils.applyStandardAdminButtonStyle(refreshBtn, 180);
        refreshBtn.addActionListener(e -> {
            // ok only says that a load could be started. Whether it succeeded shows later in the
            // table or the hint label.
            boolean ok = ladeAuftraegeUebersicht();
            if (ok) {
                if (auOkIcon != null) refreshBtn.setIcon(auOkIcon);
                // This is a one-shot timer that restores the refresh icon after 3 seconds. Several
                // quick clicks start several timers, and each only resets the icon.
                Timer restoreTimer = new Timer(3000, ev -> {
                    if (auRefIcon != null) refreshBtn.setIcon(auRefIcon);
                });
                restoreTimer.setRepeats(false);
                restoreTimer.start();
            } else {
                // The message dialog is modal, so the error icon stays visible until it is closed
                // and is then reset right away.
                if (auErrIcon != null) refreshBtn.setIcon(auErrIcon);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Laden der Auftragsübersicht.", "Fehler", JOptionPane.ERROR_MESSAGE);
                if (auRefIcon != null) refreshBtn.setIcon(auRefIcon);
            }
        });
        rightPanel.add(refreshBtn);
        footer.add(rightPanel, BorderLayout.EAST);
        panel.add(footer, BorderLayout.SOUTH);

        // Label für Leer-, Fehler- und DB-Hinweise anstelle der Tabelle
        auftraegeUebersichtEmptyLabel = new JLabel();
        auftraegeUebersichtEmptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        auftraegeUebersichtEmptyLabel.setVerticalAlignment(SwingConstants.CENTER);
        auftraegeUebersichtEmptyLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        auftraegeUebersichtEmptyLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        auftraegeUebersichtEmptyLabel.setIconTextGap(15);
        auftraegeUebersichtEmptyLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));

        return panel;
    }

    /**
     * Öffnet den Hauptauftrag aus der Auftragsübersicht – ohne Zeichnungen/Produktion
     */
    private void oeffneHauptauftragAusAuftraegeUebersicht(int viewRow) {
        if (auftraegeUebersichtModell == null || auftraegeUebersichtTabelle == null) return;
        // The sorter reorders the view, so the row is mapped back to the model before the ID is
        // read.
        int modelRow = auftraegeUebersichtTabelle.convertRowIndexToModel(viewRow);
        if (modelRow < 0 || modelRow >= auftraegeUebersichtModell.getRowCount()) return;
        try {
            Object val = auftraegeUebersichtModell.getValueAt(modelRow, AUFTRAG_UEB_COL_HAUPTAUFTRAG_ID);
            // Column 0 normally holds a Long from the loader. The String path also covers other
            // content, and a parse error ends up in the catch below.
            long hauptauftragId = (val instanceof Number) ? ((Number) val).longValue()
                    : Long.parseLong(String.valueOf(val));

            // IDs of zero or less are rejected before a dialog is opened.
            if (hauptauftragId <= 0) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Kein gültiger Auftrag für diese Zeile.", "Hinweis", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Übergeordnetes Fenster ermitteln
            Window w = SwingUtilities.getWindowAncestor(this);
            // The dialog needs a Frame as owner. Without a Frame ancestor, for example when not
            // yet attached or inside a dialog, only a message is shown.
            if (!(w instanceof Frame)) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Kein gültiges Fenster für den Dialog.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            Frame frame = (Frame) w;
            // The ID is narrowed to int for the dialog constructor.
            new DialogHauptauftragUebersicht(frame, (int) hauptauftragId).setVisible(true);

            // Danach Übersicht neu laden
            SwingUtilities.invokeLater(this::ladeAuftraegeUebersicht);
        } catch (Exception ex) {
            logger.logError("Fehler beim Öffnen des Hauptauftrags aus der Auftragsübersicht", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler: " + ex.getMessage());
        }
    }

    /** Lädt alle Hauptaufträge mit Kundendaten im Hintergrund.
     *  Nutzt {@link AuftragService#findeAlleMitKundeFuerAdminUebersicht()}.
     *  @return false, wenn noch kein Tabellenmodell existiert. */
    private boolean ladeAuftraegeUebersicht() {
        // Returns false without loading while the table model has not been built yet.
        if (auftraegeUebersichtModell == null) {
            return false;
        }
        // The counter is raised on the EDT before the old worker is cancelled, so every worker
        // still running holds an older version than the field.
        final int thisVersion = ++auftraegeUebersichtLoadVersion;
        if (currentAuftraegeUebersichtWorker != null && !currentAuftraegeUebersichtWorker.isDone()) {
            currentAuftraegeUebersichtWorker.cancel(false);
        }

        // done() runs on the EDT only after doInBackground() has returned, so dbOk, zeilen and
        // fehlerMeldung are read only once they are filled.
        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            /** true, wenn die Datenbank erreichbar ist. */
            private boolean dbOk;
            private final List<Object[]> zeilen = new ArrayList<>();
            private String fehlerMeldung;

            @Override
            protected Void doInBackground() {
                try {
                    // If the check throws, dbOk stays false, and the DB-unavailable hint is shown
                    // instead of an error text.
                    dbOk = ProductConfigurationManager.getInstance().isConnectionAvailable();
                } catch (Exception e) {
                    logger.logDebug("DB-Prüfung (Auftragsübersicht) fehlgeschlagen: " + e.getMessage());
                }
                if (!dbOk) {
                    return null;
                }
                try {
                    List<Map<String, Object>> daten = auftragService.findeAlleMitKundeFuerAdminUebersicht();
                    for (Map<String, Object> row : daten) {
                        Object haIdObj = row.get("Hauptauftrag_ID");
                        // Both key spellings are accepted. A row without an ID under either
                        // spelling is left out entirely.
                        if (haIdObj == null) haIdObj = row.get("HAUPTAUFTRAG_ID");
                        if (haIdObj == null) {
                            continue; // Kein gültiger Hauptauftrag - überspringen
                        }
                        // A value that is neither a Number nor a numeric string throws
                        // NumberFormatException and ends the load for all rows, not just this one.
                        long hauptauftragId = (haIdObj instanceof Number)
                                ? ((Number) haIdObj).longValue()
                                : Long.parseLong(String.valueOf(haIdObj));

                        // The cast requires a String or null. Blank or missing names show as
                        // "Unbekannt".
                        String kunde = (String) row.get("Kunde");
                        if (kunde == null || kunde.trim().isEmpty()) {
                            kunde = "Unbekannt";
                        }
                        // Ort, sonst leer
                        String ort = (String) row.get("Ort");
                        if (ort == null) {
                            ort = "";
                        }
                        // Ländercode an den Ort anhängen (z. B. „Dresden (DE)“)
                        String land = (String) row.get("Land");
                        // The literal text "null" counts as no country, just like null or blank.
                        if (land != null && !land.trim().isEmpty() && !"null".equals(land)) {
                            String countryCode = Config.getDisplayCountryCode(land.trim());
                            if (countryCode != null && !countryCode.trim().isEmpty()) {
                                // The code is added in brackets: "Dresden" with code "DE" becomes
                                // "Dresden (DE)", and an empty Ort becomes "(DE)". If no display
                                // code is found, Ort stays unchanged.
                                if (ort.trim().isEmpty()) {
                                    ort = "(" + countryCode.trim() + ")";
                                } else {
                                    ort = ort + " (" + countryCode.trim() + ")";
                                }
                            }
                        }
                        Object datumObj = row.get("Datum");
                        if (datumObj == null) {
                            datumObj = row.get("DATUM");
                        }
                        String datum = "";
                        if (datumObj != null) {
                            // Only the date part is kept. A Timestamp at 23:30 shows the same
                            // calendar day, and the time is dropped.
                            if (datumObj instanceof Timestamp) {
                                // Konvertieren zu LocalDate und Zuweisung zu String
                                java.time.LocalDate localDate = ((Timestamp) datumObj).toLocalDateTime().toLocalDate();
                                datum = Config.formatDateForDisplay(localDate);
                            } else if (datumObj instanceof Date) {
                                // Konvertieren zu LocalDate und Zuweisung zu String
                                java.time.LocalDate localDate = ((Date) datumObj).toLocalDate();
                                datum = Config.formatDateForDisplay(localDate);
                            } else {
                                // Any other type is shown through its toString().
                                datum = datumObj.toString();
                            }
                        }
                        String art = row.get("Rohstoff") != null ? String.valueOf(row.get("Rohstoff")) : "";
                        String verarbeitung = row.get("Filtration") != null ? String.valueOf(row.get("Filtration")) : "";
                        String haltbarkeit = row.get("Verarbeitung") != null ? String.valueOf(row.get("Verarbeitung")) : "";
                        Object statusObj = row.get("Status");
                        if (statusObj == null) {
                            statusObj = row.get("STATUS");
                        }
                        // null is passed when there is no status under either key.
                        String status = canonicalAuftragStatusFuerBadge(statusObj != null ? String.valueOf(statusObj) : null);
                        Object[] entry = new Object[]{
                                hauptauftragId,
                                StatusBadgeTableValue.forProduktionStatus(status, datumObj),
                                new KundeZweiZeilenCellValue(kunde, ort),
                                datum,
                                art,
                                verarbeitung,
                                haltbarkeit
                        };
                        zeilen.add(entry);
                    }
                } catch (Exception e) {
                    // Interrupts are neither logged nor shown. Any other
                    // exception, including a bad ID or a non-String Kunde, ends the whole loop,
                    // and the hint replaces the table.
                    if (!isInterruptionRelated(e)) {
                        fehlerMeldung = ErrorHandler.toUserMessage(e);
                        logger.logError("Fehler beim Laden der Auftragsübersicht", e);
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                // Both checks are needed. cancel marks an old worker as cancelled, and the
                // version check drops a worker that finished just before a newer load started.
                // Without them an older, slower result could overwrite newer rows.
                if (isCancelled() || thisVersion != auftraegeUebersichtLoadVersion) {
                    return;
                }
                if (!dbOk) {
                    showAuftraegeUebersichtDbUnavailableMessage();
                } else if (fehlerMeldung != null) {
                    showAuftraegeUebersichtEmptyMessage("Fehler beim Laden: " + fehlerMeldung);
                } else {
                    // The data vector is replaced directly, and one fireTableDataChanged
                    // afterwards lets the sorter and view refresh once instead of once per row.
                    auftraegeUebersichtModell.getDataVector().clear();
                    for (Object[] z : zeilen) {
                        auftraegeUebersichtModell.getDataVector().add(new Vector<>(Arrays.asList(z)));
                    }
                    auftraegeUebersichtModell.fireTableDataChanged();
                    // An empty result shows the empty hint instead of an empty table.
                    if (auftraegeUebersichtModell.getRowCount() == 0) {
                        showAuftraegeUebersichtEmptyMessage("Keine Aufträge vorhanden.");
                    } else {
                        showAuftraegeUebersichtTable();
                    }
                }
            }
        };
        currentAuftraegeUebersichtWorker = worker;
        worker.execute();
        return true;
    }

    /**
     * Zeigt anstelle der Tabelle den Hinweis, dass die Datenbank nicht erreichbar ist.
     */
    private void showAuftraegeUebersichtDbUnavailableMessage() {
        // Does nothing until the panel field is set.
        if (auftraegeUebersichtPanel == null) {
            return;
        }
        Icon statusIcon = SvgLoader.loadSvgIcon(Config.getDatabaseUnavailableEmptyStateIconPath(), 48, 48);
        // Without an icon, the label keeps whichever icon it showed before.
        if (statusIcon != null) {
            auftraegeUebersichtEmptyLabel.setIcon(statusIcon);
        }
        auftraegeUebersichtEmptyLabel.setText(Config.getDatabaseUnavailableShortMessage());
        // BorderLayout.CENTER holds only one component, so the table is taken out and the label
        // put in. revalidate and repaint are needed after the component tree changes.
        auftraegeUebersichtPanel.remove(auftraegeUebersichtScrollPane);
        auftraegeUebersichtPanel.add(auftraegeUebersichtEmptyLabel, BorderLayout.CENTER);
        auftraegeUebersichtPanel.revalidate();
        auftraegeUebersichtPanel.repaint();
    }

    private void showAuftraegeUebersichtEmptyMessage(String message) {
        if (auftraegeUebersichtPanel == null) {
            return;
        }
        // Same swap as for the DB hint, but with the truck icon and any message text.
        Icon lkwIcon = loadLkwIcon(48, 48);
        if (lkwIcon != null) {
            auftraegeUebersichtEmptyLabel.setIcon(lkwIcon);
        }
        auftraegeUebersichtEmptyLabel.setText(message);
        auftraegeUebersichtPanel.remove(auftraegeUebersichtScrollPane);
        auftraegeUebersichtPanel.add(auftraegeUebersichtEmptyLabel, BorderLayout.CENTER);
        auftraegeUebersichtPanel.revalidate();
        auftraegeUebersichtPanel.repaint();
    }

    private void showAuftraegeUebersichtTable() {
        if (auftraegeUebersichtPanel == null || auftraegeUebersichtScrollPane == null) {
            return;
        }
        // Removing a label that is not in the panel has no effect, so this is safe to call
        // repeatedly.
        auftraegeUebersichtPanel.remove(auftraegeUebersichtEmptyLabel);
        auftraegeUebersichtPanel.add(auftraegeUebersichtScrollPane, BorderLayout.CENTER);
        auftraegeUebersichtPanel.revalidate();
        auftraegeUebersichtPanel.repaint();
    }

    /**
     * Administratoransicht fuer Produktionsauftraege.
     */

    private JPanel createNichtAbgeschlossenPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.WHITE);
        
        // Header
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setBackground(Color.WHITE);
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        
        JLabel titleLabel = new JLabel("Abgebrochene Aufträge");
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        
        String hinweisText = "Aufträge, die im Kunden-Client nicht vollständig abgeschlossen wurden (z. B. Timeout oder Abbruch).";
        // The fixed HTML body width makes the hint wrap instead of widening the header.
        JLabel hinweisLabel = new JLabel("<html><body style='width: 500px'>" + hinweisText + "</body></html>");
        hinweisLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        hinweisLabel.setForeground(Config.getAppLabelDisabledColor());

        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
        headerPanel.setOpaque(false);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        hinweisLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        headerPanel.add(titleLabel);
        headerPanel.add(Box.createVerticalStrut(4));
        headerPanel.add(hinweisLabel);
        topPanel.add(headerPanel, BorderLayout.CENTER);
        panel.add(topPanel, BorderLayout.NORTH);
        
        // Tabelle
        nichtAbgeschlossenModell = new DefaultTableModel() {
            // Cells are read-only, so a double-click opens the order dialog instead of starting an
            // edit.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        nichtAbgeschlossenModell.setColumnIdentifiers(new String[]{
            "Auftrag Nr.", "Auftragsdatum", "Kunde", "Grund"
        });
        
        nichtAbgeschlossenTabelle = new JTable(nichtAbgeschlossenModell);
        nichtAbgeschlossenTabelle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        nichtAbgeschlossenTabelle.setRowSelectionAllowed(true);
        
        int[] nichtAbgeschlossenSpaltenBreiten = {110, 130, 170, 240};
        // The loop stops at whichever is shorter, the width array or the real column count.
        for (int i = 0; i < nichtAbgeschlossenSpaltenBreiten.length && i < nichtAbgeschlossenTabelle.getColumnModel().getColumnCount(); i++) {
            nichtAbgeschlossenTabelle.getColumnModel().getColumn(i).setPreferredWidth(nichtAbgeschlossenSpaltenBreiten[i]);
        }
        UIUtils.applyCatalogTableChrome(nichtAbgeschlossenTabelle);
        applyUebersichtStatusRelativeChrome(nichtAbgeschlossenTabelle);
        applyProduktionAdminTabHeader(nichtAbgeschlossenTabelle, false);
        ensureUebersichtColumnWidthsForHeaders(nichtAbgeschlossenTabelle);
        
        nichtAbgeschlossenTabelle.getColumnModel().getColumn(0).setCellRenderer(createBoldLeftTableCellRenderer());
        nichtAbgeschlossenTabelle.getColumnModel().getColumn(2).setCellRenderer(new KundeZweiZeilenCellRenderer());
        
        nichtAbgeschlossenTabelle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // rowAtPoint returns -1 below the last row. Clicks there change neither the
                // selection nor open anything.
                int row = nichtAbgeschlossenTabelle.rowAtPoint(e.getPoint());
                // Any click selects the row under the cursor, and a double-click also opens the
                // order.
                if (row != -1) {
                    nichtAbgeschlossenTabelle.setRowSelectionInterval(row, row);
                    if (e.getClickCount() == 2) {
                        openHauptauftragDialogFromNichtAbgeschlossen(row);
                    }
                }
            }
        });
        
        nichtAbgeschlossenScrollPane = new JScrollPane(nichtAbgeschlossenTabelle);
        nichtAbgeschlossenScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
        panel.add(nichtAbgeschlossenScrollPane, BorderLayout.CENTER);
        
        // Footer
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 10));
        JButton alsAktivBtn = new JButton("Aktivieren");
        alsAktivBtn.setToolTipText("Markiert den ausgewählten Auftrag als aktiv.");
        UIUtils.applyStandardAdminButtonStyle(alsAktivBtn, 220);
        ImageIcon aktivierenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/document-autosave.svg", 16, 16);
        // If the SVG does not load, the button shows its text only.
        if (aktivierenIcon != null) {
            alsAktivBtn.setIcon(aktivierenIcon);
            alsAktivBtn.setIconTextGap(10);
        }
        alsAktivBtn.addActionListener(e -> markiereAusgewaehlteZeileAlsAktiv());
        leftPanel.add(alsAktivBtn);
        
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        ImageIcon nichtAbgRefreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 16, 16);
        ImageIcon nichtAbgPrufenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 16, 16);
        ImageIcon nichtAbgKreuzIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 16, 16);
        JButton refreshBtn = new JButton("Aktualisieren");
        if (nichtAbgRefreshIcon != null) {
            refreshBtn.setIcon(nichtAbgRefreshIcon);
            refreshBtn.setIconTextGap(10);
        }
        UIUtils.applyStandardAdminButtonStyle(refreshBtn, 180);
        refreshBtn.addActionListener(e -> {
            boolean ok = ladeNichtAbgeschlosseneAuftraege();
            if (ok) {
                if (nichtAbgPrufenIcon != null) refreshBtn.setIcon(nichtAbgPrufenIcon);
                // A one-shot Swing timer fires on the event thread and restores the refresh icon
                // after 3000 ms.
                javax.swing.Timer restoreTimer = new javax.swing.Timer(3000, ev -> {
                    if (nichtAbgRefreshIcon != null) refreshBtn.setIcon(nichtAbgRefreshIcon);
                });
                restoreTimer.setRepeats(false);
                restoreTimer.start();
            } else {
                // The cross icon shows only while the modal error dialog is open. The refresh icon
                // comes back right after it closes.
                if (nichtAbgKreuzIcon != null) refreshBtn.setIcon(nichtAbgKreuzIcon);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der nicht abgeschlossenen Aufträge.",
                    "Fehler", JOptionPane.ERROR_MESSAGE);
                if (nichtAbgRefreshIcon != null) refreshBtn.setIcon(nichtAbgRefreshIcon);
            }
        });
        rightPanel.add(refreshBtn);
        
        footer.add(leftPanel, BorderLayout.WEST);
        footer.add(rightPanel, BorderLayout.EAST);
        panel.add(footer, BorderLayout.SOUTH);
        
        // The placeholder label is built here but not added. It replaces the scroll pane only when
        // there is nothing to show or loading failed.
        nichtAbgeschlossenEmptyLabel = new JLabel();
        nichtAbgeschlossenEmptyLabel.setHorizontalAlignment(JLabel.CENTER);
        nichtAbgeschlossenEmptyLabel.setVerticalAlignment(JLabel.CENTER);
        nichtAbgeschlossenEmptyLabel.setVerticalTextPosition(JLabel.BOTTOM);
        nichtAbgeschlossenEmptyLabel.setHorizontalTextPosition(JLabel.CENTER);
        nichtAbgeschlossenEmptyLabel.setIconTextGap(15);
        nichtAbgeschlossenEmptyLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));
        
        return panel;
    }
    
    private void openHauptauftragDialogFromNichtAbgeschlossen(int row) {
        if (nichtAbgeschlossenModell == null) return;
        if (row < 0 || row >= nichtAbgeschlossenModell.getRowCount()) return;
        try {
            Object val = nichtAbgeschlossenModell.getValueAt(row, 0);
            // The ID is taken as a Number or parsed from its text. Any failure, including the
            // dialog itself, ends in the error message below.
            int hauptauftragId = val instanceof Number ? ((Number) val).intValue() : Integer.parseInt(String.valueOf(val));
            zeigeSubauftraegeDialog(hauptauftragId, true);
            // The reload is queued on the event thread, so it runs after this handler returns.
            SwingUtilities.invokeLater(this::ladeNichtAbgeschlosseneAuftraege);
        } catch (Exception ex) {
            logger.logError("Fehler beim Öffnen des Hauptauftrags", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler: " + ex.getMessage());
        }
    }
    
    private void markiereAusgewaehlteZeileAlsAktiv() {
        if (nichtAbgeschlossenTabelle == null || nichtAbgeschlossenModell == null) return;
        int row = nichtAbgeschlossenTabelle.getSelectedRow();
        // A missing or out-of-range selection only warns and changes nothing.
        if (row < 0 || row >= nichtAbgeschlossenModell.getRowCount()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte wählen Sie zuerst eine Zeile aus.", "Keine Auswahl",
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            Object val = nichtAbgeschlossenModell.getValueAt(row, 0);
            long hauptauftragId = val instanceof Number ? ((Number) val).longValue() : Long.parseLong(String.valueOf(val));
            hauptauftragService.setzeHauptauftragUndSubauftraegeAufActive(hauptauftragId);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Auftrag " + hauptauftragId + " wurde als aktiv markiert.",
                "Erfolg", JOptionPane.INFORMATION_MESSAGE);
            // The list reloads after the order and its sub-orders are set to active.
            SwingUtilities.invokeLater(() -> ladeNichtAbgeschlosseneAuftraege());
        } catch (SQLException ex) {
            logger.logError("Fehler beim Markieren als aktiv", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    private boolean ladeNichtAbgeschlosseneAuftraege() {
            // Returns false while the model does not exist yet. The refresh button then shows its
            // error state.
            if (nichtAbgeschlossenModell == null) return false;
            try {
                List<java.util.Map<String, Object>> hauptauftraege = hauptauftragService.findeNichtAbgeschlosseneMitKundenUndProduktionSummary();
                List<Object[]> gesammelteZeilen = new java.util.ArrayList<>();
                for (java.util.Map<String, Object> hauptauftrag : hauptauftraege) {
                    Object hauptauftragIdObj = hauptauftrag.get("Hauptauftrag_ID");
                    // The ID is looked up under two key spellings. Rows with neither key are
                    // skipped, not shown.
                    if (hauptauftragIdObj == null) hauptauftragIdObj = hauptauftrag.get("HAUPTAUFTRAG_ID");
                    if (hauptauftragIdObj == null) continue;
                    // A non-numeric ID throws NumberFormatException. The generic catch below
                    // handles it, so the whole load fails and the old rows stay.
                    int hauptauftragId = hauptauftragIdObj instanceof Number ? ((Number) hauptauftragIdObj).intValue() : Integer.parseInt(String.valueOf(hauptauftragIdObj));
                    String kunde = (String) hauptauftrag.get("Kunde");
                    if (kunde == null || kunde.trim().isEmpty()) kunde = "Unbekannt";
                    String ort = (String) hauptauftrag.get("Ort");
                    if (ort == null) ort = "";
                    String land = (String) hauptauftrag.get("Land");
                    // The literal text "null" counts as no country. Blank or missing values also
                    // add nothing to the place.
                    if (land != null && !land.trim().isEmpty() && !"null".equals(land)) {
                        String countryCode = Config.getDisplayCountryCode(land.trim());
                        if (countryCode != null && !countryCode.trim().isEmpty()) {
                            // The country code is appended in parentheses. For example, place
                            // "Berlin" and code "DE" give "Berlin (DE)", and an empty place gives
                            // "(DE)".
                            ort = ort.trim().isEmpty() ? "(" + countryCode.trim() + ")" : ort + " (" + countryCode.trim() + ")";
                        }
                    }
                    Object datumObj = hauptauftrag.get("Datum");
                    String datum = "";
                    if (datumObj != null) {
                        // Timestamp and java.sql.Date are formatted as dates only. Any other type
                        // falls back to its toString form.
                        if (datumObj instanceof java.sql.Timestamp) datum = Config.formatDateForDisplay(((java.sql.Timestamp) datumObj).toLocalDateTime().toLocalDate());
                        else if (datumObj instanceof java.sql.Date) datum = Config.formatDateForDisplay(((java.sql.Date) datumObj).toLocalDate());
                        else datum = datumObj.toString();
                    }
                    String abbruchgrund = (String) hauptauftrag.get("Abbruchgrund");
                    if (abbruchgrund == null || abbruchgrund.trim().isEmpty()) abbruchgrund = "–";
                    // Column 2 holds a KundeZweiZeilenCellValue, which is what the renderer set on
                    // that column receives.
                    gesammelteZeilen.add(new Object[]{hauptauftragId, datum, new KundeZweiZeilenCellValue(kunde, ort), abbruchgrund});
                }
                // The model's row vector is replaced directly because the loop above may still
                // throw. The old rows stay untouched until every new row is built. Direct changes
                // to the vector send no events, so the fireTableDataChanged call below is
                // required.
                nichtAbgeschlossenModell.getDataVector().clear();
                for (Object[] zeile : gesammelteZeilen) nichtAbgeschlossenModell.getDataVector().add(new java.util.Vector<>(java.util.Arrays.asList(zeile)));
                nichtAbgeschlossenModell.fireTableDataChanged();
                // An empty result swaps the placeholder in for the table. Any rows bring the table
                // back.
                if (nichtAbgeschlossenModell.getRowCount() == 0) showNichtAbgeschlossenEmptyMessage("Keine abgebrochenen Aufträge vorhanden.");
                else showNichtAbgeschlossenTable();
                // The return value drives the icon feedback on the refresh button.
                return true;
            } catch (SQLException e) {
                logger.logError("Fehler beim Laden der nicht abgeschlossenen Aufträge", e);
                showNichtAbgeschlossenEmptyMessage("Fehler beim Laden: " + e.getMessage());
                return false;
            } catch (Exception e) {
                logger.logError("Fehler beim Aktualisieren der nicht abgeschlossenen Aufträge", e);
                showNichtAbgeschlossenEmptyMessage("Fehler beim Laden: " + e.getMessage());
                return false;
            }
        }
    
    /**
     * Zeigt Platzhaltertext bzw. Grafik statt der Tabelle.
     */
    private void showNichtAbgeschlossenEmptyMessage(String message) {
        // Does nothing until the panel field is set.
        if (nichtAbgeschlossenPanel == null) return;
        Icon lkwIcon = loadLkwIcon(48, 48);
        // If the icon does not load, the label keeps whatever icon it had before.
        if (lkwIcon != null) {
            nichtAbgeschlossenEmptyLabel.setIcon(lkwIcon);
        }
        nichtAbgeschlossenEmptyLabel.setText(message);
        // Container.remove does nothing when the component is not a child. An add at
        // BorderLayout.CENTER takes the center slot, so repeated calls leave one component there.
        nichtAbgeschlossenPanel.remove(nichtAbgeschlossenScrollPane);
        nichtAbgeschlossenPanel.add(nichtAbgeschlossenEmptyLabel, BorderLayout.CENTER);
        nichtAbgeschlossenPanel.revalidate();
        nichtAbgeschlossenPanel.repaint();
    }

    /**
     * Zeigt die Daten-Tabelle wieder anstelle der Platzhalter.
     */
    private void showNichtAbgeschlossenTable() {
        if (nichtAbgeschlossenPanel == null || nichtAbgeschlossenScrollPane == null) return;
        // This is the reverse swap. It is safe when the label is not present.
        nichtAbgeschlossenPanel.remove(nichtAbgeschlossenEmptyLabel);
        nichtAbgeschlossenPanel.add(nichtAbgeschlossenScrollPane, BorderLayout.CENTER);
        nichtAbgeschlossenPanel.revalidate();
        nichtAbgeschlossenPanel.repaint();
    }
    
    /**
     * Repraesentiert einen Eintrag im Journal.
     */
    private static class JournalEntry {
        final long prodId;
        final long auftragId;
        final LocalDateTime produktionsdatum;
        final String kunde;
        final String kundenOrt;
        final String art;
        final String verarbeitung;
        final String haltbarkeit;
        final String status;
        final String bemerkung;
        
        JournalEntry(long prodId, long auftragId, LocalDateTime produktionsdatum, String kunde, String kundenOrt, 
                     String art, String verarbeitung, String haltbarkeit, String status, String bemerkung) {
            this.prodId = prodId;
            this.auftragId = auftragId;
            this.produktionsdatum = produktionsdatum;
            this.kunde = kunde != null ? kunde : "Unbekannt";
            this.kundenOrt = kundenOrt != null ? kundenOrt : "";
            this.art = art != null ? art : "";
            this.verarbeitung = verarbeitung != null ? verarbeitung : "";
            this.haltbarkeit = haltbarkeit != null ? haltbarkeit : "";
            this.status = status != null ? status : "";
            this.bemerkung = bemerkung != null ? bemerkung : "";
        }
        
        LocalDate getDatum() {
            // A missing production date gives null, not a default date.
            return produktionsdatum != null ? produktionsdatum.toLocalDate() : null;
        }
        
        String getKundeMitOrt() {
            // A blank place leaves just the customer. For example, "Meier" and "Köln" give "Meier,
            // Köln".
            if (kundenOrt == null || kundenOrt.trim().isEmpty()) return kunde;
            return kunde + ", " + kundenOrt;
        }
    }

    /**
     * Listens for data refreshes. The journal tab is built in createJournalPanel, and its table model
     * field stays null until the end of that method.
     */
    
    /** Produktionspositionen-Bemerkungen im Journal (Produktions-ID → Bemerkung). */
    private Map<Long, String> journalProduktionspositionBemerkungen = new HashMap<>();
    private JPanel journalPanel;
    private JScrollPane journalScrollPane;
    private JLabel journalEmptyMessageLabel;
    private JTextField journalSuchFeld;
    private javax.swing.Timer journalSearchTimer;

    /**
     * Zero-based page index into the journal, 100 entries per page. Every filter change resets it
     * to 0.
     */
    private int aktuelleJournalSeite = 0;
    /**
     * Total number of entries across all pages. The forward button uses it to find the last page
     * index.
     */
    private int journalGesamtAnzahl = 0;
    private JButton btnJournalSeiteZurueck;
    private JButton btnJournalSeiteWeiter;
    private JLabel journalEintragCountLabel;

    /**
     * Erstellt das Journal-Tab
     */
    private JPanel createJournalPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.WHITE);
        
        // Filterleiste oben
        JPanel filterPanel = UIUtils.createStandardFilterBarPanel(Color.WHITE);
        JPanel filterLeftPanel = new JPanel(UIUtils.createFilterBarFlowLayout(0));
        filterLeftPanel.setBackground(Color.WHITE);
        JPanel filterRightPanel = new JPanel(UIUtils.createFilterBarFlowLayout(2));
        filterRightPanel.setBackground(Color.WHITE);
        
        // Suchfeld mit verzögerter Suche
        journalSuchFeld = new JTextField(20);
        // Fires 500 ms after the last key release, and only once, because repeats are off. It
        // redraws from the cached data without reloading.
        journalSearchTimer = new javax.swing.Timer(500, ev -> {
            aktualisiereJournalAnzeigeAusCache();
        });
        journalSearchTimer.setRepeats(false);
        
        // KeyListener für Live-Update der Suche
        journalSuchFeld.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Debounced Suche
                journalSearchTimer.restart();
            }
        });
        
        // Font für Filterleiste
        Font journalFilterFont = Config.getAppTextFont();
        
        JLabel journalSucheLabel = UIUtils.createFilterBarLabel("Suche:");
        filterLeftPanel.add(journalSucheLabel);
        filterLeftPanel.add(journalSuchFeld);

        // Status-Filter (alle Status inkl. „Alle“)
        String[] journalStatusOptions = new String[AuftragStatus.filterLabels().length + 1];
        // "Alle" is always option 0, and the filterLabels() entries follow it in their own order.
        // The array is sized to hold them plus this one entry.
        journalStatusOptions[0] = "Alle";
        System.arraycopy(AuftragStatus.filterLabels(), 0, journalStatusOptions, 1, AuftragStatus.filterLabels().length);
        journalStatusFilter = new CheckBoxMultiSelectCombo(journalStatusOptions);

        // Gespeicherte Auswahl wiederherstellen
        String savedJournalStatus = Config.getValue("produktionadmin.status.filter", "Alle");
        // Restored before the change listener is added, so restoring neither writes the config
        // back nor triggers a redraw.
        journalStatusFilter.setSelectionFromConfigValue(savedJournalStatus);

        // Each selection change is saved at once and copied into the overview filter when that
        // exists. Both tabs then use the same status selection.
        journalStatusFilter.addSelectionChangeListener(() -> {
            Config.setValue("produktionadmin.status.filter", journalStatusFilter.getSelectionAsConfigValue());
            Config.saveProperties();
            // Auch den Übersicht-Filter aktualisieren
            if (filterDropdown != null) {
                filterDropdown.setSelectionFromConfigValue(journalStatusFilter.getSelectionAsConfigValue());
            }
            aktualisiereJournalAnzeigeAusCache();
        });
        JLabel journalStatusLabel = UIUtils.createFilterBarLabel("Status:");
        filterLeftPanel.add(journalStatusLabel);
        filterLeftPanel.add(journalStatusFilter);
        
        // Datum-Filter
        JLabel datumLabel = UIUtils.createFilterBarLabel("Datum:");
        datumLabel.setVisible(true); // Explizit sichtbar setzen
        journalDatumFilter = new JComboBox<>();
        journalDatumFilter.addItem("Heute");
        journalDatumFilter.addItem("Diese Woche");
        journalDatumFilter.addItem("Dieser Monat");
        journalDatumFilter.addItem("Jahr");
        journalDatumFilter.addItem("Alle");
        
        // Gespeicherte Auswahl wiederherstellen
        String savedFilter = Config.getValue("produktionadmin.journal.datum.filter", "Alle");
        // Validiere, dass der gespeicherte Filter einer der gültigen Optionen entspricht
        if (savedFilter != null && 
            (savedFilter.equals("Heute") || savedFilter.equals("Diese Woche") || 
             savedFilter.equals("Dieser Monat") || savedFilter.equals("Jahr") || 
             savedFilter.equals("Alle"))) {
            // Only the five known labels are accepted, and anything else falls back to "Alle".
            // This call runs before the ActionListener is added, so it neither saves nor loads.
            journalDatumFilter.setSelectedItem(savedFilter);
        } else {
            // Ungültiger Filter gefunden, verwende Standard
            journalDatumFilter.setSelectedItem("Alle");
        }
        
        datumLabel.setVisible(true); // Explizit sichtbar setzen
        journalDatumFilter.setVisible(true); // Explizit sichtbar setzen
        filterLeftPanel.add(datumLabel);
        filterLeftPanel.add(journalDatumFilter);
        
        // Jahr-Filter (wird nur angezeigt, wenn "Jahr" ausgewählt ist)
        journalJahrLabel = UIUtils.createFilterBarLabel("Jahr:");
        journalJahrLabel.setVisible(false);
        
        journalJahrFilter = new JComboBox<>();
        // Filled before the year ActionListener is added, so adding the years triggers no load.
        ladeVerfuegbareJahre();
        journalJahrFilter.setVisible(false);
        
        // Feste Breite für Jahr-Filter setzen
        journalJahrFilter.setPreferredSize(new java.awt.Dimension(100, 36));
        
        filterLeftPanel.add(journalJahrLabel);
        filterLeftPanel.add(journalJahrFilter);
        ProduktionDialogLayout.applyFilterBarControlHeights(journalSuchFeld, journalStatusFilter, journalDatumFilter, journalJahrFilter);
        // The 100×36 size is set again after the height helper has been applied to this combo, so
        // this is the final preferred size.
        journalJahrFilter.setPreferredSize(new java.awt.Dimension(100, 36));
        UIUtils.applyRoundedFilterFieldStyle(journalSuchFeld, journalStatusFilter, journalDatumFilter, journalJahrFilter);
        journalSuchFeld.setFont(journalFilterFont);
        journalStatusFilter.setFont(journalFilterFont);
        journalDatumFilter.setFont(journalFilterFont);
        journalJahrFilter.setFont(journalFilterFont);
        
        // Listener für Datum-Filter
        journalDatumFilter.addActionListener(e -> {
            Object selected = journalDatumFilter.getSelectedItem();
            String selectedFilter = (selected != null) ? selected.toString() : null;
            
            // A null selection is treated as "Alle" and shown as such, so null is never written to
            // the config.
            if (selectedFilter == null) {
                selectedFilter = "Alle";
                journalDatumFilter.setSelectedItem("Alle");
            }
            Config.setValue("produktionadmin.journal.datum.filter", selectedFilter);
            Config.saveProperties();
            
            // The year label and combo are shown only for "Jahr". revalidate/repaint lets the
            // FlowLayout take back or give out their space.
            boolean showJahrFilter = "Jahr".equals(selectedFilter);
            // Alle Labels aktualisieren, bevor das Layout aktualisiert wird
            if (journalJahrLabel != null) {
                journalJahrLabel.setVisible(showJahrFilter);
            }
            journalJahrFilter.setVisible(showJahrFilter);
            
            // Layout aktualisieren, damit die Anzeige korrekt ist
            filterLeftPanel.revalidate();
            filterLeftPanel.repaint();
            
            if (journalModel != null) {
                aktuelleJournalSeite = 0;
                Integer jahr = null;
                // A year is passed only for "Jahr". For the other ranges it stays null, even if a
                // year is still selected.
                if ("Jahr".equals(selectedFilter) && journalJahrFilter.getSelectedItem() != null) {
                    jahr = (Integer) journalJahrFilter.getSelectedItem();
                }
                ladeJournalDaten(selectedFilter, jahr);
            }
        });
        
        // Listener für Jahr-Filter
        journalJahrFilter.addActionListener(e -> {
            // Year changes only cause a load while the date filter is on "Jahr". Otherwise the
            // hidden year combo has no effect.
            if (journalModel != null && "Jahr".equals(journalDatumFilter.getSelectedItem())) {
                aktuelleJournalSeite = 0;
                Integer jahr = (Integer) journalJahrFilter.getSelectedItem();
                ladeJournalDaten("Jahr", jahr);
            }
        });
        
        // Aktualisieren-Button (rechts)
        ImageIcon journalRefreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 20, 20);
        ImageIcon journalPrufenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 20, 20);
        ImageIcon journalKreuzIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 20, 20);
        JButton refreshButton = new JButton();
        refreshButton.setToolTipText("Aktualisieren");
        if (journalRefreshIcon != null) {
            refreshButton.setIcon(journalRefreshIcon);
        }
        refreshButton.setText("");
        UIUtils.applyFilterBarIconButtonStyle(refreshButton);
        // The top icon button and the footer button share one refresh routine. Each passes its own
        // icon set (20 px here, 16 px in the footer) for the idle, success and error states.
        refreshButton.addActionListener(e -> fuehreJournalAktualisierungAus(refreshButton, journalRefreshIcon, journalPrufenIcon, journalKreuzIcon));

        ImageIcon journalPdfIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-export.svg", 20, 20);
        JButton journalPdfButton = new JButton();
        journalPdfButton.setToolTipText("Journal als PDF exportieren …");
        if (journalPdfIcon != null) {
            journalPdfButton.setIcon(journalPdfIcon);
        }
        journalPdfButton.setText("");
        UIUtils.applyFilterBarIconButtonStyle(journalPdfButton);
        journalPdfButton.addActionListener(e -> exportiereJournalAlsPdf());

        btnJournalSeiteZurueck = UIUtils.createTablePageNavButton("‹", "Vorherige Seite");
        UIUtils.applyFilterBarPageNavButtonStyle(btnJournalSeiteZurueck);
        // The filter is rebuilt from the combos on every page step, so paging always uses the
        // filter currently on screen. A null selection counts as "Alle".
        btnJournalSeiteZurueck.addActionListener(e -> {
            if (aktuelleJournalSeite > 0) {
                aktuelleJournalSeite--;
                Object sel = journalDatumFilter != null ? journalDatumFilter.getSelectedItem() : null;
                String f = sel != null ? sel.toString() : "Alle";
                Integer j = "Jahr".equals(f) && journalJahrFilter != null && journalJahrFilter.getSelectedItem() != null
                        ? (Integer) journalJahrFilter.getSelectedItem() : null;
                ladeJournalDaten(f, j);
            }
        });
        journalEintragCountLabel = new JLabel(" ");
        journalEintragCountLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        journalEintragCountLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        btnJournalSeiteWeiter = UIUtils.createTablePageNavButton("›", "Nächste Seite");
        UIUtils.applyFilterBarPageNavButtonStyle(btnJournalSeiteWeiter);
        btnJournalSeiteWeiter.addActionListener(e -> {
            // Page count for 100 entries per page. For example, 250 entries give 3 pages, indices
            // 0 to 2, so "forward" stops at index 2.
            int seitenAnzahl = UIUtils.tablePageCount(journalGesamtAnzahl, 100);
            if (aktuelleJournalSeite < seitenAnzahl - 1) {
                aktuelleJournalSeite++;
                Object sel = journalDatumFilter != null ? journalDatumFilter.getSelectedItem() : null;
                String f = sel != null ? sel.toString() : "Alle";
                Integer j = "Jahr".equals(f) && journalJahrFilter != null && journalJahrFilter.getSelectedItem() != null
                        ? (Integer) journalJahrFilter.getSelectedItem() : null;
                ladeJournalDaten(f, j);
            }
        });
        filterLeftPanel.add(javax.swing.Box.createHorizontalStrut(8));
        filterLeftPanel.add(btnJournalSeiteZurueck);
        filterLeftPanel.add(journalEintragCountLabel);
        filterLeftPanel.add(btnJournalSeiteWeiter);

        filterRightPanel.add(journalPdfButton);
        filterRightPanel.add(refreshButton);
        
        filterPanel.add(filterLeftPanel, BorderLayout.WEST);
        filterPanel.add(filterRightPanel, BorderLayout.EAST);
        filterPanel.setOpaque(true);
        UIUtils.lockStandardFilterBarHeight(filterPanel);
        
        panel.add(filterPanel, BorderLayout.NORTH);
        
        // Journal-Tabelle
        DefaultTableModel journalModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                // The journal is read-only. Clicks are handled by the mouse listener, not by
                // editors.
                return false;
            }
            
            // Every column reports String. JTable has no String-specific default renderer, so it
            // uses the Object.class renderer set below, and no Boolean checkbox renderer is
            // picked.
            @Override
            public Class<?> getColumnClass(int column) {
                // Alle Spalten als String behandeln, keine Checkboxen
                return String.class;
            }
        };
        // Spaltenüberschriften
        journalModel.setColumnIdentifiers(new String[]{
            "Zeit", "Nr.", "Status", "Produktions-ID", "Auftrag-ID", "Kunde", "Rohstoff", "Filtration", "Verarbeitung", "Bemerkung"
        });
        
        // JTable mit Overlay-Text für Tages-Trennzeilen
        journalTable = new JTable(journalModel) {
            private final ImageIcon daySepIcon = SvgLoader.loadSvgIconTinted(
                    "/rsc/Icon/svg/calendar-day.svg", 12, 12, DesignTokens.TEXT_SECONDARY);

            @Override
            protected void paintComponent(Graphics g) {
                // The day-separator text is drawn after the normal cell painting, so it lies over
                // the row. Because of this, the renderers blank the column 0 text of separator
                // rows so it is not drawn twice.
                super.paintComponent(g);
                TableModel m = getModel();
                // Works on a copy of the Graphics, which is disposed in finally. Font, hints and
                // clip changes therefore do not leak into Swing's own painting.
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    Font sepFont = (getFont() != null ? getFont() : Config.getAppTextFont()).deriveFont(Font.BOLD);
                    g2.setFont(sepFont);
                    FontMetrics fm = g2.getFontMetrics(sepFont);
                    Rectangle visible = getVisibleRect();
                    // This walks all rows, not just the visible ones. The clip keeps each draw
                    // inside its own row.
                    for (int row = 0; row < getRowCount(); row++) {
                        if (isJournalDaySeparatorRow(m, row)) {
                            Object v = m.getValueAt(row, JOURNAL_COLUMN_ZEIT);
                            if (v != null) {
                                String text = v.toString().toUpperCase(Locale.GERMAN);
                                Rectangle cell0 = getCellRect(row, 0, false);
                                // Centres the text vertically in the row. For example, with a cell
                                // at y=100, height 24, font height 16 and ascent 12, the baseline
                                // is at 100 + 4 + 12 = 116.
                                int baselineY = cell0.y + (cell0.height - fm.getHeight()) / 2 + fm.getAscent();
                                int pad = 10;
                                int x = cell0.x + pad;
                                Shape oldClip = g2.getClip();
                                // The clip spans the visible width, so the text may run past
                                // column 0 into the neighbouring cells of the separator row. It
                                // cannot spill into other rows.
                                g2.clipRect(visible.x, cell0.y, visible.width, cell0.height);

                                if (daySepIcon != null) {
                                    int iconH = daySepIcon.getIconHeight();
                                    int iy = cell0.y + (cell0.height - iconH) / 2;
                                    daySepIcon.paintIcon(this, g2, x, iy);
                                    // Moves the text to the right of the icon. The icon is loaded
                                    // at 12×12, so x moves by 12 + 6 = 18.
                                    x += iconH + 6;
                                }
                                g2.setColor(DesignTokens.TEXT_SECONDARY);
                                g2.drawString(text, x, baselineY);
                                // The clip is restored per row, so the next separator starts from
                                // the clip Swing passed in.
                                g2.setClip(oldClip);
                            }
                        }
                    }
                } finally {
                    g2.dispose();
                }
            }
        };
        journalTable.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int row = journalTable.rowAtPoint(e.getPoint());
                int col = journalTable.columnAtPoint(e.getPoint());
                if (row >= 0 && col == JOURNAL_COLUMN_BEMERKUNG && isJournalDaySeparatorRow(journalModel, row)) {
                    journalTable.setToolTipText(null); // kein Tooltip auf Tages-Trennzeile
                    return;
                }
                journalTable.setToolTipText(null);
            }
        });
        // Single selection only. The click and double-click handlers read only the one row under
        // the pointer.
        journalTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        UIUtils.applyCatalogTableChrome(journalTable);
        applyProduktionAdminTabHeader(journalTable, true);
        applyJournalStatusRelativeChrome(journalTable);
        ensureUebersichtColumnWidthsForHeaders(journalTable);

        // Farben für Tages-Trennzeilen
        Color daySepBg = DesignTokens.BG_TABLE_ALT;
        Color daySepFg = DesignTokens.TEXT_SECONDARY;

        // Standard-Renderer mit Tages-Trennzeile
        // Bei Tages-Trennzeilen: Zeit-Zelle leer anzeigen, da der Text vom Overlay gezeichnet wird.
        journalTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Separator rows return early. They skip the selection colours, the grey ID
                // columns and the 8-px padding.
                if (isJournalDaySeparatorRow(table.getModel(), row)) {
                    c.setBackground(daySepBg);
                    c.setForeground(daySepFg);
                    Font f = table.getFont() != null ? table.getFont() : Config.getAppTextFont();
                    c.setFont(f.deriveFont(Font.BOLD));
                    // The label text in column 0 is cleared because paintComponent draws it as an
                    // overlay across the row.
                    if (column == JOURNAL_COLUMN_ZEIT && c instanceof JLabel) {
                        ((JLabel) c).setText("");
                    }
                    return c;
                }
                if (isSelected) {
                    c.setBackground(table.getSelectionBackground());
                    c.setForeground(table.getSelectionForeground());
                } else {
                    c.setBackground(table.getBackground());
                    c.setForeground(table.getForeground());
                    // Spalten Zeit, Nr., Produktions-ID, Auftrag-ID in Grau
                    if (column == JOURNAL_COLUMN_ZEIT || column == JOURNAL_COLUMN_NR || column == JOURNAL_COLUMN_PROD_ID || column == JOURNAL_COLUMN_AUFTRAG_ID) {
                        c.setForeground(DesignTokens.TEXT_SECONDARY);
                    }
                }
                if (c instanceof JLabel) {
                    ((JLabel) c).setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
                }
                return c;
            }
        });
        
        // Status-Spalte mit Badge-Renderer
        ProduktionStatusBadgeCellRenderer journalStatusBadgeRenderer = new ProduktionStatusBadgeCellRenderer();
        DefaultTableCellRenderer journalStatusSeparatorRenderer = new DefaultTableCellRenderer();
        journalStatusSeparatorRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        journalTable.getColumnModel().getColumn(JOURNAL_COLUMN_STATUS).setCellRenderer(new TableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                if (isJournalDaySeparatorRow(table.getModel(), row)) {
                    // Separator rows get a plain, centred label instead of a status badge.
                    JLabel c = (JLabel) journalStatusSeparatorRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    c.setBackground(daySepBg);
                    c.setForeground(daySepFg);
                    Font f = table.getFont() != null ? table.getFont() : Config.getAppTextFont();
                    c.setFont(f.deriveFont(Font.BOLD));
                    return c;
                }
                return journalStatusBadgeRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        });
        
        // Kunde (Spalte 5): zweizeiliger Renderer
        journalTable.getColumnModel().getColumn(JOURNAL_COLUMN_KUNDE).setCellRenderer(new TableCellRenderer() {
            private final KundeZweiZeilenCellRenderer kundeRenderer = new KundeZweiZeilenCellRenderer();
            private final DefaultTableCellRenderer sepRenderer = new DefaultTableCellRenderer();
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                if (isJournalDaySeparatorRow(table.getModel(), row)) {
                    // The separator cell is rendered with an empty string, so the two-line
                    // customer layout never shows separator text.
                    JLabel c = (JLabel) sepRenderer.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
                    c.setBackground(daySepBg);
                    c.setForeground(daySepFg);
                    return c;
                }
                return kundeRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        });
        
        // Bemerkungen-Spalte mit Icon-Renderer
        journalTable.getColumnModel().getColumn(JOURNAL_COLUMN_BEMERKUNG).setCellRenderer(new TableCellRenderer() {
            private final ImageIcon bemerkungIcon;
            private final ImageIcon bemerkungAktivIcon;
            private final Dimension iconSize = new Dimension(16, 16);
            private final JPanel panel;
            private final JLabel commentLabel;

            {
                bemerkungIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/comment-alt inactive.svg", 16, 16);
                bemerkungAktivIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/comment-alt.svg", 16, 16);

                // One panel and one label are reused for every cell, as Swing renderers usually
                // are. Each call must therefore set the icon and both colours again.
                panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                commentLabel = new JLabel();

                // Panel muss opaque sein für korrekte Hintergrundfarbe
                panel.setOpaque(true);
                commentLabel.setOpaque(false);

                commentLabel.setPreferredSize(iconSize);
                commentLabel.setMinimumSize(iconSize);
                commentLabel.setHorizontalAlignment(SwingConstants.CENTER);
                panel.add(commentLabel);
            }

            @Override
            public Component getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column
            ) {
                if (isJournalDaySeparatorRow(table.getModel(), row)) {
                    panel.setBackground(daySepBg);
                    panel.setForeground(daySepFg);
                    commentLabel.setIcon(null);
                    return panel;
                }
                Object prodIdObj = table.getModel().getValueAt(row, JOURNAL_COLUMN_PROD_ID);
                // A remark counts as present if the cell has non-blank text or, failing that, if
                // the map has a non-blank entry for this row's Produktions-ID. An ID that is not a
                // number just means "no remark".
                boolean hatBemerkung = value != null && !value.toString().trim().isEmpty();
                
                // Prüfe auch die Map, falls die Zelle leer ist
                if (!hatBemerkung && prodIdObj != null && !prodIdObj.toString().trim().isEmpty()) {
                    try {
                        long prodId = Long.parseLong(prodIdObj.toString());
                        String b = journalProduktionspositionBemerkungen.get(prodId);
                        hatBemerkung = b != null && !b.trim().isEmpty();
                    } catch (NumberFormatException ignored) {}
                }
                
                // Passendes Icon setzen
                if (hatBemerkung && bemerkungAktivIcon != null) {
                    commentLabel.setIcon(bemerkungAktivIcon);
                } else if (bemerkungIcon != null) {
                    commentLabel.setIcon(bemerkungIcon);
                } else {
                    commentLabel.setIcon(null);
                }

                // Selektion korrekt darstellen
                if (isSelected) {
                    panel.setBackground(table.getSelectionBackground());
                    panel.setForeground(table.getSelectionForeground());
                } else {
                    panel.setBackground(table.getBackground());
                    panel.setForeground(table.getForeground());
                }

                return panel;
            }
        });
        
        // Feste Spaltenbreiten
        journalTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Bounded by both lengths, so a column count that differs from the width array cannot
        // cause an index error.
        for (int i = 0; i < JOURNAL_SPALTEN_BREITEN.length && i < journalTable.getColumnModel().getColumnCount(); i++) {
            journalTable.getColumnModel().getColumn(i).setPreferredWidth(JOURNAL_SPALTEN_BREITEN[i]);
            if (i == JOURNAL_COLUMN_ZEIT) {
                // Zeit-Spalte
                journalTable.getColumnModel().getColumn(i).setMinWidth(JOURNAL_COLUMN_ZEIT_MIN_WIDTH);
                journalTable.getColumnModel().getColumn(i).setMaxWidth(JOURNAL_COLUMN_ZEIT_MAX_WIDTH);
            }
            if (i == JOURNAL_COLUMN_NR) {
                // Nr.: schmale Spalte
                journalTable.getColumnModel().getColumn(i).setMinWidth(JOURNAL_COLUMN_NR_MIN_WIDTH);
                journalTable.getColumnModel().getColumn(i).setMaxWidth(JOURNAL_COLUMN_NR_MAX_WIDTH);
            }
            if (i == JOURNAL_COLUMN_STATUS) {
                // Status-Spalte
                journalTable.getColumnModel().getColumn(i).setMinWidth(130);
                journalTable.getColumnModel().getColumn(i).setPreferredWidth(140);
            }
            // The Kunde column has a minimum of 200 and no upper limit, so it is the only column
            // that can grow without bound.
            if (i == JOURNAL_COLUMN_KUNDE) {
                // Kunde (Index 5): breit, ohne Obergrenze
                journalTable.getColumnModel().getColumn(i).setMinWidth(200);
                journalTable.getColumnModel().getColumn(i).setPreferredWidth(JOURNAL_SPALTEN_BREITEN[JOURNAL_COLUMN_KUNDE]);
                journalTable.getColumnModel().getColumn(i).setMaxWidth(Integer.MAX_VALUE);
            }
            if (i == JOURNAL_COLUMN_BEMERKUNG) {
                // Bemerkung-Icon-Spalte: genug Breite für das Icon
                journalTable.getColumnModel().getColumn(i).setMinWidth(JOURNAL_COLUMN_BEMERKUNG_MIN_WIDTH);
                journalTable.getColumnModel().getColumn(i).setMaxWidth(JOURNAL_COLUMN_BEMERKUNG_MAX_WIDTH);
            }
        }
        
        // Klick-Handler für Bemerkungen-Icon und Doppelklick (Auftrag öffnen)
        journalTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = journalTable.rowAtPoint(e.getPoint());
                int col = journalTable.columnAtPoint(e.getPoint());

                // Clicks outside any cell, or on a separator row, are ignored.
                if (row < 0 || col < 0) return;
                if (isJournalDaySeparatorRow(journalModel, row)) return;

                // Klick auf Bemerkungen-Spalte (Index 9)
                if (col == JOURNAL_COLUMN_BEMERKUNG) {
                    Object prodIdObj = journalModel.getValueAt(row, JOURNAL_COLUMN_PROD_ID); // Produktions-ID
                    if (prodIdObj != null && !prodIdObj.toString().trim().isEmpty()) {
                        try {
                            long prodId = Long.parseLong(prodIdObj.toString());
                            // Nutze Text aus der Map, sonst Zellenwert
                            String bemerkung = journalProduktionspositionBemerkungen.get(prodId);
                            if (bemerkung == null || bemerkung.trim().isEmpty()) {
                                Object zellenText = journalModel.getValueAt(row, JOURNAL_COLUMN_BEMERKUNG);
                                bemerkung = (zellenText != null) ? zellenText.toString() : null;
                            }
                            showJournalBemerkungDialog(prodId, bemerkung);
                        } catch (NumberFormatException ex) {
                            logger.logError("Ungültige Prod_ID im Journal: " + prodIdObj, ex);
                        }
                    }
                    return; // Bemerkungs-Spalte nicht für Doppelklick-Logik verwenden
                }

                // Doppelklick: Subaufträge des Hauptauftrags anzeigen
                if (e.getClickCount() == 2) {
                    Object auftragIdObj = journalModel.getValueAt(row, JOURNAL_COLUMN_AUFTRAG_ID);
                    if (auftragIdObj != null && !auftragIdObj.toString().trim().isEmpty()) {
                        try {
                            long auftragId = Long.parseLong(auftragIdObj.toString());
                            // The Auftrag-ID in the row is mapped to its main order. If there is
                            // none, an error is shown instead of the dialog.
                            Long hauptauftragId = auftragService.getHauptauftragId(auftragId);
                            if (hauptauftragId != null) {
                                zeigeSubauftraegeDialog(hauptauftragId.intValue());
                            } else {
                                CommonUtils.showError(ProduktionAdminPanel.this, "Auftrag-ID für Position " + auftragId + " nicht gefunden.");
                            }
                        } catch (NumberFormatException ex) {
                            logger.logError("Ungültige Auftrag-ID im Journal: " + auftragIdObj, ex);
                            CommonUtils.showError(ProduktionAdminPanel.this, "Ungültige Auftrag-ID: " + auftragIdObj);
                        } catch (SQLException ex) {
                            logger.logError("Fehler beim Laden der Hauptauftrag-ID", ex);
                            CommonUtils.showError(ProduktionAdminPanel.this, "Fehler beim Laden der Auftrag-ID: " + ex.getMessage());
                        }
                    } else {
                        CommonUtils.showError(ProduktionAdminPanel.this, "Keine Auftrag-ID in dieser Zeile gefunden.");
                    }
                }
            }
        });
        
        journalScrollPane = new JScrollPane(journalTable);
        journalScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        journalScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        journalScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
        journalScrollPane.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);

        // Column weights are tied to the viewport size, on top of the fixed preferred widths set
        // above.
        UIUtils.bindTableColumnWeightsToViewport(journalTable, journalScrollPane, UIUtils.journalColumnWeights());
        
        // Leerzustand-Label
        journalEmptyMessageLabel = new JLabel();
        journalEmptyMessageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        journalEmptyMessageLabel.setVerticalAlignment(SwingConstants.CENTER);
        journalEmptyMessageLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));
        journalEmptyMessageLabel.setIconTextGap(15);
        journalEmptyMessageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        journalEmptyMessageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        
        panel.add(journalScrollPane, BorderLayout.CENTER);
        
        // Footer mit Aktualisieren-Button
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(COLOR_BACKGROUND_LIGHT);
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        
        JPanel footerRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        footerRight.setBackground(COLOR_BACKGROUND_LIGHT);
        
        ImageIcon journalFooterRefreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 16, 16);
        ImageIcon journalFooterOkIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 16, 16);
        ImageIcon journalFooterErrIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 16, 16);
        JButton btnJournalAktualisieren = new JButton("Aktualisieren");
        if (journalFooterRefreshIcon != null) {
            btnJournalAktualisieren.setIcon(journalFooterRefreshIcon);
            btnJournalAktualisieren.setIconTextGap(10);
        }
        UIUtils.applyStandardAdminButtonStyle(btnJournalAktualisieren, 180);
        btnJournalAktualisieren.addActionListener(e -> fuehreJournalAktualisierungAus(btnJournalAktualisieren, journalFooterRefreshIcon, journalFooterOkIcon, journalFooterErrIcon));
        footerRight.add(btnJournalAktualisieren);
        
        footer.add(footerRight, BorderLayout.EAST);
        panel.add(footer, BorderLayout.SOUTH);
        
        // Only from here on do the fields point at this table, model and panel. The model checks
        // in the filter listeners depend on this.
        this.journalTable = journalTable;
        this.journalModel = journalModel;
        this.journalPanel = panel;
        
        // Lade initiale Journal-Daten
        SwingUtilities.invokeLater(() -> {
            if (journalModel != null) {
                ladeJournalDaten("Alle", null);
            }
        });
        
        return panel;
    }

    /**
     * Admin panel whose journal loads productions 100 per page, merges order data and remarks into
     * each entry, and filters the loaded page by search text and status.
     */

private void fuehreJournalAktualisierungAus(JButton feedbackButton, ImageIcon refreshIcon, ImageIcon okIcon,
		ImageIcon errIcon) {
	if (journalDatumFilter == null || journalDatumFilter.getSelectedItem() == null) {
		return;
	}
	String filter = journalDatumFilter.getSelectedItem().toString();

	Integer jahr = null;
	// A year is used only with the "Jahr" filter. Without a selected year, no time bounds are
	// applied.
	if ("Jahr".equals(filter) && journalJahrFilter != null && journalJahrFilter.getSelectedItem() != null) {
		jahr = (Integer) journalJahrFilter.getSelectedItem();
	}

	boolean ok = ladeJournalDaten(filter, jahr);
	if (ok) {
		if (okIcon != null) {
			feedbackButton.setIcon(okIcon);
		}
		// This is a one-shot Swing timer that puts the refresh icon back 3 seconds after a
		// successful load.
		Timer restoreTimer = new Timer(3000, ev -> {
			if (refreshIcon != null) {
				feedbackButton.setIcon(refreshIcon);
			}
		});
		restoreTimer.setRepeats(false);
		restoreTimer.start();
	} else {
		if (errIcon != null) {
			feedbackButton.setIcon(errIcon);
		}
		JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Fehler beim Laden der Journal-Daten.",
				"Fehler",
				JOptionPane.ERROR_MESSAGE);
		// showMessageDialog blocks until the dialog is closed, so the error icon shows only while
		// the dialog is open.
		if (refreshIcon != null) {
			feedbackButton.setIcon(refreshIcon);
		}
	}
}
    // Journal: zwischengespeicherte Eintraege der aktuellen Seite
private List<JournalEntry> journalCachedEntries = new ArrayList<>();
private void ladeVerfuegbareJahre() {
	try {
		List<Integer> verfuegbareJahre = produktionService.findeVerfuegbareJahreMitKundenInfo();


		// Sorts years descending and merges duplicates. The current year is always added, so the
		// combo is never empty and the selection below always exists.
		Set<Integer> jahre = new TreeSet<>(Collections.reverseOrder());
		if (verfuegbareJahre != null) {
			jahre.addAll(verfuegbareJahre);
		}
		int aktuellesJahr = LocalDate.now().getYear();
		jahre.add(aktuellesJahr);


		journalJahrFilter.removeAllItems();
		for (Integer jahr : jahre) {
			journalJahrFilter.addItem(jahr);
		}


		journalJahrFilter.setSelectedItem(aktuellesJahr);

	} catch (Exception e) {
		logger.logError("Fehler beim Laden der verfügbaren Jahre", e);

	}
}

private List<JournalEntry> ladeJournalEintraege(String filter, Integer jahr) throws SQLException {
	int pageIndex = Math.max(0, aktuelleJournalSeite);
	// Page size is 100. Page 2 reads from offset 200, and negative page numbers are clamped to 0.
	return ladeJournalEintraegeFuerSeite(filter, jahr, 100, pageIndex * 100);
}

private List<JournalEntry> ladeJournalEintraegeFuerSeite(String filter, Integer jahr, int limit, int offset)
		throws SQLException {
	LocalDate heute = LocalDate.now();
	Timestamp vonInclusive = null;
	Timestamp bisExclusive = null;
	// Day and year ranges are half-open, from midnight to the next day's or next year's start.
	// Filters not matched here leave both bounds null.
	if ("Heute".equals(filter)) {
		vonInclusive = Timestamp.valueOf(heute.atStartOfDay());
		bisExclusive = Timestamp.valueOf(heute.plusDays(1).atStartOfDay());
	} else if ("Diese Woche".equals(filter)) {
		// getValue runs from 1 for Monday to 7, so this gives this week's Monday. For example, a
		// Wednesday (3) goes back 2 days. bisExclusive stays null here, so no upper bound is
		// passed.
		LocalDate start = heute.minusDays(heute.getDayOfWeek().getValue() - 1);
		vonInclusive = Timestamp.valueOf(start.atStartOfDay());
	} else if ("Dieser Monat".equals(filter)) {
		LocalDate start = heute.withDayOfMonth(1);
		vonInclusive = Timestamp.valueOf(start.atStartOfDay());
	} else if ("Jahr".equals(filter) && jahr != null) {
		LocalDate start = LocalDate.of(jahr, 1, 1);
		vonInclusive = Timestamp.valueOf(start.atStartOfDay());
		bisExclusive = Timestamp.valueOf(start.plusYears(1).atStartOfDay());
	}
	return ladeJournalEintraegeMitZeitstempeln(vonInclusive, bisExclusive, limit, offset, true);
}

private List<JournalEntry> ladeJournalEintraegeMitZeitstempeln(Timestamp vonInclusive, Timestamp bisExclusive)
		throws SQLException {
	// Passes false so an unpaged load never overwrites journalGesamtAnzahl, which the page
	// navigation depends on.
	return ladeJournalEintraegeMitZeitstempeln(vonInclusive, bisExclusive, -1, 0, false);
}

private List<JournalEntry> ladeJournalEintraegeMitZeitstempeln(Timestamp vonInclusive, Timestamp bisExclusive,
		int limit, int offset, boolean updateGesamtAnzahl) throws SQLException {
	ProduktionRepo.ProduktionPage page = produktionService.findeAlleMitKundenInfoGefiltertPage(vonInclusive,
			bisExclusive, limit, offset);
	if (updateGesamtAnzahl) {
		journalGesamtAnzahl = page.totalCount();
	}
	List<Map<String, Object>> produktionen = page.rows();


	Map<Long, String> bemerkungenMap = new HashMap<>();
	List<Long> prodIds = new ArrayList<>();
	for (Map<String, Object> prod : produktionen) {
		Object prodIdObj = prod.get("Prod_ID");
		if (prodIdObj instanceof Number) {
			prodIds.add(((Number) prodIdObj).longValue());
		}
	}
	// If loading the remarks fails, it is only logged, and the entries are still built without
	// position remarks.
	try {
		Map<Long, List<ProduktionspositionDTO>> positionenByProd = produktionspositionService.findByProduktionen(prodIds);
		for (Map.Entry<Long, List<ProduktionspositionDTO>> entry : positionenByProd.entrySet()) {
			StringBuilder bemerkungen = new StringBuilder();
			for (ProduktionspositionDTO pos : entry.getValue()) {
				if (pos.getBemerkung() != null && !pos.getBemerkung().trim().isEmpty()) {
					if (bemerkungen.length() > 0) {
						bemerkungen.append("; ");
					}
					bemerkungen.append(pos.getBemerkung());
				}
			}
			if (bemerkungen.length() > 0) {
				bemerkungenMap.put(entry.getKey(), bemerkungen.toString());
			}
		}
	} catch (SQLException e) {
		logger.logDebug("Fehler beim Bulk-Laden der Produktionsposition-Bemerkungen: " + e.getMessage());
	}


	Set<Long> auftragIds = new HashSet<>();
	for (Map<String, Object> prod : produktionen) {
		Object auftragIdObj = prod.get("Auftrag_ID");
		if (auftragIdObj != null) {
			auftragIds.add(((Number) auftragIdObj).longValue());
		}
	}


	Map<Long, AuftragDTO> auftragMap = new HashMap<>();
	// If this lookup fails, status falls back to the production status, and material, processing
	// and remarks from the order stay empty.
	try {
		auftragMap.putAll(auftragService.findByIds(new ArrayList<>(auftragIds)));
	} catch (SQLException e) {
		logger.logDebug("Fehler beim Bulk-Laden der Auftragsdaten: " + e.getMessage());
	}

	List<JournalEntry> entries = new ArrayList<>();

	for (Map<String, Object> prod : produktionen) {
		Object prodIdObj = prod.get("Prod_ID");
		Object auftragIdObj = prod.get("Auftrag_ID");
		Timestamp prodDatum = (Timestamp) prod.get("Produktionsdatum");

		// Rows without an id or date are dropped, so a page can hold fewer entries than the page
		// size.
		if (prodIdObj == null || auftragIdObj == null || prodDatum == null) {
			continue;
		}

		long prodId = ((Number) prodIdObj).longValue();
		long auftragId = ((Number) auftragIdObj).longValue();
		LocalDateTime prodDateTime = prodDatum.toLocalDateTime();

		String kunde = (String) prod.get("KundenName");
		String kundenOrt = (String) prod.get("KundenOrt");

	AuftragDTO auftrag = auftragMap.get(auftragId);

// Auftragsstatus hat Vorrang, sonst Status der Produktion
String status = null;
// A blank order status counts as missing, so the production status is used instead.
if (auftrag != null && auftrag.getStatus() != null && !auftrag.getStatus().trim().isEmpty()) {
    status = auftrag.getStatus().trim();
}
if (status == null || status.isEmpty()) {
    status = (String) prod.get("Status");
}
// Status is never null from here on, so the filters and search always get a string.
if (status == null) {
    status = "";
}

		String art = (auftrag != null && auftrag.getRohstoff() != null) ? auftrag.getRohstoff() : "";

		String verarbeitung = (auftrag != null && auftrag.getFiltration() != null) ? auftrag.getFiltration() : "";

		String haltbarkeit = (auftrag != null && auftrag.getVerarbeitung() != null) ? auftrag.getVerarbeitung() : "";

		StringBuilder bemerkungMerged = new StringBuilder();
		String posGebindeBemerkung = bemerkungenMap.getOrDefault(prodId, "");
		if (posGebindeBemerkung != null && !posGebindeBemerkung.trim().isEmpty()) {
			bemerkungMerged.append(posGebindeBemerkung.trim());
		}
		if (auftrag != null && auftrag.getBemerkung() != null && !auftrag.getBemerkung().trim().isEmpty()) {
			String postenBem = auftrag.getBemerkung().trim();
			// The order remark is appended only if it is not already a substring of the position
			// remarks. For example, positions "Eilt; kalt" and order "kalt" stay "Eilt; kalt".
			if (bemerkungMerged.length() == 0) {
				bemerkungMerged.append(postenBem);
			} else if (!bemerkungMerged.toString().contains(postenBem)) {
				bemerkungMerged.append("; ").append(postenBem);
			}
		}
		String bemerkung = bemerkungMerged.toString();

		entries.add(new JournalEntry(prodId, auftragId, prodDateTime, kunde, kundenOrt, art, verarbeitung, haltbarkeit,
				status, bemerkung));
	}
	// Neueste Tage zuerst, innerhalb eines Tages neueste Produktion zuerst
	entries.sort((e1, e2) -> {
		LocalDate date1 = e1.getDatum();
		LocalDate date2 = e2.getDatum();
		if (date1 == null && date2 == null) {
			return 0;
		}
		if (date1 == null) {
			return 1;
		}
		if (date2 == null) {
			return -1;
		}
		int dateCompare = date2.compareTo(date1);
		if (dateCompare != 0) {
			return dateCompare;
		}

		return e2.produktionsdatum.compareTo(e1.produktionsdatum);
	});
	return entries;
}

private List<Object[]> baueJournalTabellenZeilen(List<JournalEntry> entries) {
	List<Object[]> gesammelteZeilen = new ArrayList<>();
	// Counts come from the same filtered list that is rendered, so numbering covers only the rows
	// shown on this page.
	Map<LocalDate, Integer> anzahlProTag = new HashMap<>();
	for (JournalEntry entry : entries) {
		LocalDate datum = entry.getDatum();
		if (datum != null) {
			anzahlProTag.put(datum, anzahlProTag.getOrDefault(datum, 0) + 1);
		}
	}
	LocalDate letztesDatum = null;
	int produktionsNummer = 0;
	for (JournalEntry entry : entries) {
		LocalDate aktuellesDatum = entry.getDatum();
		if (aktuellesDatum == null) {
			continue;
		}
		if (letztesDatum == null || !aktuellesDatum.equals(letztesDatum)) {
			DayOfWeek dayOfWeek = aktuellesDatum.getDayOfWeek();
			// Maps getValue 1..7 onto indices 0..6, which follow the Monday-first order of
			// WOCHENTAGE_DE.
			String wochentag = WOCHENTAGE_DE[dayOfWeek.getValue() - 1];
			String datumText = Config.formatDateForDisplay(aktuellesDatum);
			String trennzeile = wochentag + ", " + datumText;
			// The separator has the same ten cells as a data row, with only the first cell holding
			// the weekday and date.
			gesammelteZeilen.add(new Object[] { trennzeile, "", "", "", "", "", "", "", "", "" });
			letztesDatum = aktuellesDatum;
			// Nummerierung pro Tag absteigend, da neueste Einträge oben stehen
			produktionsNummer = anzahlProTag.getOrDefault(aktuellesDatum, 0);
		}
		// Post-decrement numbers a day's rows from its total down to 1, e.g. three entries on one
		// day get 3, 2, 1. This relies on each day's entries being adjacent after the sort; if a
		// day reappeared later, it would get a second separator and a restarted count.
		int nummer = produktionsNummer--;
		String zeit = String.format("%02d:%02d", entry.produktionsdatum.getHour(), entry.produktionsdatum.getMinute());
		gesammelteZeilen.add(new Object[] { zeit, String.valueOf(nummer),
				StatusBadgeTableValue.forProduktionStatus(entry.status, entry.produktionsdatum), String.valueOf(entry.prodId),
				String.valueOf(entry.auftragId), new KundeZweiZeilenCellValue(entry.kunde, entry.kundenOrt), entry.art,
				entry.verarbeitung, entry.haltbarkeit, entry.bemerkung });
	}
	return gesammelteZeilen;
}

private List<JournalEntry> filterJournalEntriesByStatus(List<JournalEntry> entries, String statusFilter) {
	if (entries == null || entries.isEmpty()) {
		return entries != null ? entries : new ArrayList<>();
	}
	if (statusFilter == null || "Alle".equalsIgnoreCase(statusFilter.trim())) {
		return entries;
	}
	Set<String> wantedLabels = new HashSet<>();
	for (String part : statusFilter.split(",")) {
		String t = part.trim();
		if (t.isEmpty() || "Alle".equalsIgnoreCase(t)) {
			continue;
		}
		AuftragStatus.tryParse(t).ifPresent(st -> wantedLabels.add(st.label().toLowerCase(Locale.ROOT)));
	}
	// If no part parses to a known status, nothing is filtered and every entry is returned.
	if (wantedLabels.isEmpty()) {
		return entries;
	}
	List<JournalEntry> filtered = new ArrayList<>();
	for (JournalEntry entry : entries) {
		if (journalEntryMatchesStatusFilter(entry.status, wantedLabels)) {
			filtered.add(entry);
		}
	}
	return filtered;
}

private static boolean journalEntryMatchesStatusFilter(String entryStatus, Set<String> wantedLabels) {
	if (wantedLabels == null || wantedLabels.isEmpty()) {
		return true;
	}
	String canonical = canonicalAuftragStatusFuerBadge(entryStatus);
	return canonical != null && wantedLabels.contains(canonical.toLowerCase(Locale.ROOT));
}

private List<JournalEntry> filterJournalEntriesBySearch(List<JournalEntry> entries, String suchtext) {
	if (entries == null || entries.isEmpty()) {
		return entries != null ? entries : new ArrayList<>();
	}
	if (suchtext == null || suchtext.trim().isEmpty()) {
		return entries;
	}
	String needle = suchtext.trim().toLowerCase();
	List<JournalEntry> filtered = new ArrayList<>();
	for (JournalEntry entry : entries) {
		// Ids are part of the text, so searching "12" also matches id 123.
		String haystack = (entry.prodId + " " + entry.auftragId + " " + entry.getKundeMitOrt() + " " + entry.art + " "
				+ entry.verarbeitung + " " + entry.haltbarkeit + " " + entry.status + " " + entry.bemerkung)
						.toLowerCase();
		if (haystack.contains(needle)) {
			filtered.add(entry);
		}
	}
	return filtered;
}

private void aktualisiereJournalAnzeigeAusCache() {
	if (journalModel == null) {
		return;
	}

	String suchtext = journalSuchFeld != null ? journalSuchFeld.getText() : "";
	String statusFilter = journalStatusFilter != null ? journalStatusFilter.getSelectionAsConfigValue() : "Alle";
	// Search and status filters work on the cached page only; entries on other pages are never
	// matched.
	List<JournalEntry> gefiltert = filterJournalEntriesBySearch(journalCachedEntries, suchtext);
	gefiltert = filterJournalEntriesByStatus(gefiltert, statusFilter);
	// Rebuilt from the filtered entries, so it only holds remarks for rows currently shown.
	journalProduktionspositionBemerkungen.clear();
	for (JournalEntry entry : gefiltert) {
		if (entry.bemerkung != null && !entry.bemerkung.trim().isEmpty()) {
			journalProduktionspositionBemerkungen.put(entry.prodId, entry.bemerkung);
		}
	}

	// Rows are written straight into the data vector, which fires no model events;
	// fireTableDataChanged below is what makes the table repaint.
	journalModel.getDataVector().clear();
	for (Object[] zeile : baueJournalTabellenZeilen(gefiltert)) {
		journalModel.getDataVector().add(new Vector<>(Arrays.asList(zeile)));
	}
	journalModel.fireTableDataChanged();
	applyJournalRowHeights();
	if (journalModel.getRowCount() == 0) {
		// Separates a page that really has no entries from one whose entries were all removed by
		// search or status.
		if (journalCachedEntries != null && !journalCachedEntries.isEmpty()) {
			if ("Alle".equalsIgnoreCase(statusFilter)
					&& (suchtext == null || suchtext.trim().isEmpty())) {
				showJournalEmptyMessage("Keine Einträge vorhanden");
			} else {
				showJournalEmptyMessage("Keine Treffer für die Filterauswahl");
			}
		} else {
			showJournalEmptyMessage("Keine Einträge vorhanden");
		}
	} else {
		showJournalTable();
	}
	aktualisiereJournalSeitenNavigation();
}

private void aktualisiereJournalSeitenNavigation() {
	// Uses the total from the paged query, not the number of rows left after search and status
	// filtering, so the page count ignores those filters.
	int seitenAnzahl = UIUtils.tablePageCount(journalGesamtAnzahl, 100);
	boolean mehrereSeiten = seitenAnzahl > 1;
	if (journalEintragCountLabel != null) {
		journalEintragCountLabel.setText(UIUtils.formatTablePageCountLabel(
				aktuelleJournalSeite, journalGesamtAnzahl, 100));
	}
	if (btnJournalSeiteZurueck != null) {
		btnJournalSeiteZurueck.setVisible(mehrereSeiten);
		btnJournalSeiteZurueck.setEnabled(aktuelleJournalSeite > 0);
	}
	if (btnJournalSeiteWeiter != null) {
		btnJournalSeiteWeiter.setVisible(mehrereSeiten);
		btnJournalSeiteWeiter.setEnabled(aktuelleJournalSeite < seitenAnzahl - 1);
	}
}

/**
 * Returns the same start dates as the lower bounds in ladeJournalEintraegeFuerSeite, and null for
 * any other filter.
 */
private LocalDate berechneStartDatum(String filter, Integer jahr, LocalDate heute) {
	if ("Heute".equals(filter)) {
		return heute;
	} else if ("Diese Woche".equals(filter)) {
		return heute.minusDays(heute.getDayOfWeek().getValue() - 1);
	} else if ("Dieser Monat".equals(filter)) {
		return heute.withDayOfMonth(1);
	} else if ("Jahr".equals(filter) && jahr != null) {
		return LocalDate.of(jahr, 1, 1);
	}
	return null;
}

private void aktualisiereJournalNachProduktionsaenderung() {
	// Reloads only while the journal view is active and its controls exist.
	if (!"journal".equals(currentView) || journalModel == null || journalDatumFilter == null) {
		return;
	}
	Object sel = journalDatumFilter.getSelectedItem();
	if (sel == null) {
		return;
	}
	String filter = sel.toString();
	Integer jahr = null;
	if ("Jahr".equals(filter) && journalJahrFilter != null && journalJahrFilter.getSelectedItem() != null) {
		jahr = (Integer) journalJahrFilter.getSelectedItem();
	}
	ladeJournalDaten(filter, jahr);
}



    /**
     * Laedt die aktuelle Journal-Seite im Hintergrund und aktualisiert danach
     * Tabelle und Seitennavigation.
     */
    private boolean ladeJournalDaten(String filter, Integer jahr) {
        if (journalModel == null) {
            logger.logWarning("Journal-Modell ist noch nicht initialisiert");
            return false;
        }
        // Each load takes a new version number, and done() drops any result whose version is no
        // longer current, so a slower older load can never overwrite a newer one.
        final int thisVersion = ++journalLoadVersion;
        // The page size is 100 and negative page indexes count as page 0. For example, page 2
        // reads rows 200 to 299 (offset 200, limit 100).
        final int pageIndex = Math.max(0, aktuelleJournalSeite);
        final int offset = pageIndex * 100;
        final int limit = 100;

        // Vorherigen Worker abbrechen
        if (currentJournalWorker != null && !currentJournalWorker.isDone()) {
            currentJournalWorker.cancel(false);
        }

        // Hintergrund-Worker für Datenbank-Operationen
        final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            private List<JournalEntry> geladeneEintraege = new ArrayList<>();
            private int geladeneGesamtAnzahl = 0;
            private String fehlerMeldung;
            
            @Override
            protected Void doInBackground() {
                try {
                    // Eintraege der Seite laden; dabei wird die Gesamtanzahl mitgesetzt.
                    geladeneEintraege = ladeJournalEintraegeFuerSeite(filter, jahr, limit, offset);

                    // Gesamtanzahl für die Seitennavigation übernehmen.
                    geladeneGesamtAnzahl = journalGesamtAnzahl;
                    
                    logger.logDebug("Journal: " + geladeneEintraege.size() + " Eintr\u00e4ge geladen f\u00fcr Filter '" + filter + "'");
                } catch (Exception e) {
                    fehlerMeldung = ErrorHandler.toUserMessage(e);
                    logger.logError("Fehler beim Laden der Journal-Daten", e);
                }
                return null;
            }
            
            @Override
            protected void done() {
                // A cancelled or superseded load leaves the table, cache, count and navigation
                // exactly as the newer load will set them.
                if (isCancelled() || thisVersion != journalLoadVersion) {
                    return;
                }

                // On error only the message is shown. The cached entries, total count and page
                // index keep their previous values.
                if (fehlerMeldung != null) {
                    showJournalEmptyMessage("Fehler beim Laden der Daten: " + fehlerMeldung);
                    return;
                }

                // Gesamtanzahl aktualisieren
                journalGesamtAnzahl = geladeneGesamtAnzahl;

                // Eintraege der Seite zwischenspeichern.
                journalCachedEntries = new ArrayList<>(geladeneEintraege);

                // Liegt die aktuelle Seite hinter der letzten Seite, eine Seite zurueck.
                // Ohne Zeilen wird das Laden sofort wiederholt, um eine leere
                // Zwischenanzeige zu vermeiden.
                int maxPage = Math.max(0, UIUtils.tablePageCount(journalGesamtAnzahl, 100) - 1);
                if (aktuelleJournalSeite > maxPage) {
                    aktuelleJournalSeite = maxPage;
                    // The reload happens only when entries exist overall but the requested page
                    // came back empty. The retry uses the corrected page index and a new version
                    // number.
                    if (journalGesamtAnzahl > 0 && geladeneEintraege.isEmpty()) {
                        ladeJournalDaten(filter, jahr);
                        return;
                    }
                }

                // The table is filled from the cache first, and the page navigation is updated
                // afterwards, both from the values set above.
                aktualisiereJournalAnzeigeAusCache();
                aktualisiereJournalSeitenNavigation();
            }
        };
        
        // Worker extern referenzieren
        currentJournalWorker = worker;
        
        // Worker starten
        worker.execute();
        
        return true;
    }

    /**
     * Zeigt eine Nachricht an, wenn keine Journal-Daten verfügbar sind.
     */
    private void showJournalEmptyMessage(String message) {
        // Until the journal UI exists there is nothing to replace. The label is expected to exist
        // whenever the panel does.
        if (journalPanel == null) {
            return;
        }
        
        // LKW-Icon laden
        Icon lkwIcon = loadLkwIcon(48, 48);
        journalEmptyMessageLabel.setIcon(lkwIcon);
        journalEmptyMessageLabel.setText(message);
        journalEmptyMessageLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));
        journalEmptyMessageLabel.setIconTextGap(15);
        journalEmptyMessageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        journalEmptyMessageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        
        // Entferne die Tabelle aus journalPanel
        Component[] components = journalPanel.getComponents();
        for (Component comp : components) {
            if (comp == journalScrollPane) {
                journalPanel.remove(comp);
                break;
            }
        }
        
        // Fuege Message-Label hinzu
        journalPanel.add(journalEmptyMessageLabel, BorderLayout.CENTER);
        
        // Aktualisiere Panel-Layout
        journalPanel.revalidate();
        journalPanel.repaint();
    }

    /**
     * Zeigt die Journal-Tabelle an.
     */
    private void showJournalTable() {
        if (journalPanel == null || journalScrollPane == null) {
            return;
        }
        
        // Entferne Message-Label, wenn vorhanden
        Component[] components = journalPanel.getComponents();
        for (Component comp : components) {
            if (comp == journalEmptyMessageLabel) {
                journalPanel.remove(comp);
                break;
            }
        }
        
        // Checke ob ScrollPane schon im Panel ist
        boolean scrollPaneExists = false;
        for (Component comp : components) {
            if (comp == journalScrollPane) {
                scrollPaneExists = true;
                break;
            }
        }
        
        // The scroll pane is re-added only if it is missing, so repeated calls never add it twice.
        if (!scrollPaneExists) {
            journalPanel.add(journalScrollPane, BorderLayout.CENTER);
        }
        
        // Stelle sicher, dass Tabelle sichtbar ist
        if (journalTable != null) {
            journalTable.setVisible(true);
        }
        journalScrollPane.setVisible(true);
        
        // Aktualisiere Panel-Layout
        journalPanel.revalidate();
        journalPanel.repaint();
    }

    /**
     * Laedt die Eigenbetrieb-Daten fuer die Journal-PDF.
     * @return Map mit Name, Strasse, Hausnummer, PLZ, Ort
     */
    private Map<String, String> ladeEigenbetriebFuerJournalPdf() {
        // If the customer is missing or loading fails, an empty map is returned and the PDF is
        // built without these details.
        Map<String, String> eigenbetriebData = new HashMap<>();
        try {
            // Eigenbetrieb hat KndID = 1
            Kunde eigenbetrieb = kundeService.findById(1L);

            if (eigenbetrieb != null) {
                // Name zusammensetzen
                String eigenbetriebName;
                // Name rules: organisations use name plus suffix. Persons use "first last" when
                // both are non-blank, otherwise the surname alone. In every other case the text
                // "Eigenbetrieb" is used.
                if (eigenbetrieb.isIstOrganisation()) {
                    eigenbetriebName = KundeDisplayStrings.formatOrganisationMitZusatz(
                            eigenbetrieb.getOrganisationsname(), eigenbetrieb.getOrganisationszusatz());
                    if (eigenbetriebName.isEmpty()) eigenbetriebName = "Eigenbetrieb";
                } else {
                    String vorname = eigenbetrieb.getVorname();
                    String name = eigenbetrieb.getName();
                    if (vorname != null && !vorname.trim().isEmpty() && name != null && !name.trim().isEmpty()) {
                        eigenbetriebName = vorname + " " + name;
                    } else if (name != null && !name.trim().isEmpty()) {
                        eigenbetriebName = name;
                    } else {
                        eigenbetriebName = "Eigenbetrieb";
                    }
                }

                eigenbetriebData.put("Name", eigenbetriebName);
                // Missing address parts become empty strings, so the map never holds null values.
                eigenbetriebData.put("Strasse", eigenbetrieb.getStrasse() != null ? eigenbetrieb.getStrasse() : "");
                eigenbetriebData.put("Hausnummer", eigenbetrieb.getStrassennummer() != null ? eigenbetrieb.getStrassennummer() : "");
                eigenbetriebData.put("PLZ", eigenbetrieb.getPlz() != null ? eigenbetrieb.getPlz() : "");
                eigenbetriebData.put("Ort", eigenbetrieb.getOrt() != null ? eigenbetrieb.getOrt() : "");
            }
        } catch (Exception e) {
            logger.logError("Eigenbetrieb für Journal-PDF konnte nicht geladen werden", e);
        }
        return eigenbetriebData;
    }

    /**
     * Exportiert das Journal fuer einen gewaehlten Zeitraum als PDF.
     */
    private void exportiereJournalAlsPdf() {
        ZeitraumAuswahlDialog.ZeitraumAuswahl auswahl = ZeitraumAuswahlDialog.showJournalDialog(this);
        // null means the period dialog was cancelled, so nothing is exported.
        if (auswahl == null) {
            return;
        }

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Journal als PDF speichern");
        chooser.setFileFilter(new FileNameExtensionFilter("PDF-Dateien (*.pdf)", "pdf"));
        // The suggested file name contains the selected start and end dates as text.
        String vorschlag = String.format("Journal_%s_%s.pdf",
                auswahl.vonInklusiv().toString(),
                auswahl.bisInklusiv().toString());
        chooser.setSelectedFile(new File(vorschlag));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File zielDatei = chooser.getSelectedFile();
        if (zielDatei == null) {
            return;
        }
        // The check ignores case, so "x.PDF" is kept as it is and "x" becomes "x.pdf" in the same
        // folder.
        if (!zielDatei.getName().toLowerCase().endsWith(".pdf")) {
            zielDatei = new File(zielDatei.getParentFile(), zielDatei.getName() + ".pdf");
        }

        zielDatei = PDFGenerator.getUniqueFileName(zielDatei);
        final File finalZielDatei = zielDatei;

        // Eigenbetrieb-Daten laden
        final Map<String, String> eigenbetrieb = ladeEigenbetriebFuerJournalPdf();

        String zeitraumText = Config.formatDateForDisplay(auswahl.vonInklusiv()) + " – " + Config.formatDateForDisplay(auswahl.bisInklusiv());

        SwingWorker<Boolean, Void> pdfWorker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                try {
                    // The period is half-open: from the start of the first day up to, but not
                    // including, the start of the day after the last day. Choosing the same day
                    // for both gives one full 24-hour window.
                    Timestamp vonTs = Timestamp.valueOf(auswahl.vonInklusiv().atStartOfDay());
                    Timestamp bisEx = Timestamp.valueOf(auswahl.bisInklusiv().plusDays(1).atStartOfDay());
                    List<JournalEntry> entries = ladeJournalEintraegeMitZeitstempeln(vonTs, bisEx);
                    List<Object[]> zeilenObj = baueJournalTabellenZeilen(entries);

                    List<String[]> pdfZeilen = new ArrayList<>(zeilenObj.size());
                    for (Object[] o : zeilenObj) {
                        // Every PDF row has exactly 9 columns. Shorter rows are padded with "",
                        // longer rows are cut off, and null cells become "".
                        String[] s = new String[9];
                        for (int i = 0; i < 9; i++) {
                            s[i] = (o != null && i < o.length && o[i] != null) ? o[i].toString() : "";
                        }
                        pdfZeilen.add(s);
                    }
                    return JournalPDFGenerator.generateJournalPdf(zeitraumText, pdfZeilen, finalZielDatei, eigenbetrieb);
                } catch (Exception ex) {
                    logger.logError("Journal-PDF Hintergrundfehler", ex);
                    // Any failure during loading or generation ends in false, which shows the
                    // generic error dialog.
                    return false;
                }
            }

            @Override
            protected void done() {
                try {
                    // get() throws if the worker was cancelled or interrupted. That case is
                    // reported by the catch block below.
                    Boolean ok = get();
                    if (Boolean.TRUE.equals(ok)) {
                        JOptionPane.showMessageDialog(ProduktionAdminPanel.this,
                                "PDF wurde erstellt:\n" + finalZielDatei.getAbsolutePath(),
                                "Journal-PDF",
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(ProduktionAdminPanel.this,
                                "PDF konnte nicht erstellt werden. Bitte Log pr\u00fcfen.",
                                "Journal-PDF",
                                JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(ProduktionAdminPanel.this,
                            "PDF konnte nicht erstellt werden: " + ex.getMessage(),
                            "Journal-PDF",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        pdfWorker.execute();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The first load is deferred until after the panel is attached. initPhase is cleared only
        // after that load, so onDataRefresh ignores refreshes until then.
        if (initPhase) {
            SwingUtilities.invokeLater(() -> {
                ladeHauptauftraege();
                initPhase = false;
            });
        }
        // Registration here is paired with removal in removeNotify, so a detached panel receives
        // no refresh events.
        DataRefreshManager.getInstance().addListener(this);
    }

    @Override
    public void removeNotify() {
        DataRefreshManager.getInstance().removeListener(this);
        super.removeNotify();
    }

    @Override
    public void onDataRefresh() {
        // Refreshes are skipped while the panel is hidden. No reload is queued for when it becomes
        // visible again.
        if (initPhase || !isShowing()) return;
        ladeHauptauftraege();
        // The overview table is reloaded only while that view is active and its model has been
        // created.
        if ("auftraegeUebersicht".equals(currentView) && auftraegeUebersichtModell != null) {
            ladeAuftraegeUebersicht();
        }
    }


	/**
     * Zeigt einen schreibgeschützten Dialog mit der Bemerkung zu einer Produktion.
     */
    private void showJournalBemerkungDialog(long prodId, String bemerkung) {
        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), "Journal-Bemerkung", true);
        TaskbarIconManager.setAppIcon(dialog);
        dialog.setLayout(new BorderLayout(10, 10));
        dialog.setSize(DIALOG_SIZE_SMALL.width, DIALOG_SIZE_SMALL.height);
        dialog.setLocationRelativeTo(this);
        
        // Hauptpanel
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        // Beschreibung
        JLabel descLabel = new JLabel("<html><b>Bemerkung zur Produktion " + prodId + ":</b><br><span style='font-weight:normal;font-size:11px;'>Gebinde-/Positionsbemerkungen und Auftragsbemerkung (Posten)</span></html>");
        descLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        mainPanel.add(descLabel, BorderLayout.NORTH);
        
        // Bemerkungsfeld
        JTextArea bemerkungArea = new JTextArea(10, 40);
        bemerkungArea.setLineWrap(true);
        bemerkungArea.setWrapStyleWord(true);
        bemerkungArea.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        // The text area is read-only, so the dialog cannot change the remark.
        bemerkungArea.setEditable(false); // Read-only
        bemerkungArea.setBackground(COLOR_BACKGROUND_LIGHT); // Hellgraue Farbe für read-only
        bemerkungArea.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.GRAY, 1),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)
        ));
        
        // Bemerkung setzen
        if (bemerkung != null && !bemerkung.trim().isEmpty()) {
            bemerkungArea.setText(bemerkung);
        } else {
            bemerkungArea.setText("(Keine Bemerkung vorhanden)");
        }
        
        JScrollPane scrollPane = new JScrollPane(bemerkungArea);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        
        // Button-Panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton schliessenButton = new JButton("Schliessen");
        UIUtils.applyStandardAdminButtonStyle(schliessenButton, 140);
        UIUtils.applyCloseIcon(schliessenButton);
        schliessenButton.addActionListener(e -> dialog.dispose());
        buttonPanel.add(schliessenButton);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        dialog.add(mainPanel);
        // The dialog is modal, so this call blocks until the dialog is closed.
        dialog.setVisible(true);
    }

    /**
     * Returns null on a database error, so callers must handle null.
     */
    public String loadHauptauftragBemerkung(int hauptauftragId) {
        try {
			return hauptauftragService.getBemerkung(hauptauftragId);
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der Hauptauftrag-Bemerkung", e);
        }
		return null;
    }

	/**
	 * Returns null on a database error, so callers must handle null.
	 */
	public String loadAuftragBemerkungen(int hauptauftragId) {
        try {
			return produktionService.getProduktionsbemerkungenAnzeigeText(hauptauftragId);
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der Auftrag-Bemerkungen", e);
        }
		return null;
    }


	/**
	 * Loads Hauptauftrag data directly from the database.
	 *
	 * @param jahrFilter   year filter
	 * @param statusFilter status filter
	 * @return list of Hauptauftrag rows, empty on error
	 */
	private List<Map<String, Object>> ladeHauptauftraegeDirekt(String jahrFilter, String statusFilter) {
		try {
			return hauptauftragService.findeAktiveMitKundenUndProduktionSummary(jahrFilter, statusFilter);
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der Hauptaufträge", e);
			// On a database error the caller gets an empty list, which looks the same as having no
			// orders.
			return new ArrayList<>();
		}
	}

	private Map<Integer, List<Map<String, Object>>> ladeAlleSubauftraege(List<Long> hauptauftragIds) {
		Map<Integer, List<Map<String, Object>>> subauftraegeMap = new HashMap<>();

		// Null or empty input returns an empty map without any database call.
		if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
			return subauftraegeMap;
		}

		try {
			// The map is filled only after this batch query succeeds, so an SQLException leaves it
			// empty.
			Map<Long, List<AuftragDTO>> alleDTOs = auftragService.findByHauptauftraege(hauptauftragIds);
			
			// Convert AuftragDTO to Map structure for existing UI logic
			for (Map.Entry<Long, List<AuftragDTO>> entry : alleDTOs.entrySet()) {
				// Keys are narrowed from Long to int, so main order IDs must fit in the int range.
				int hId = entry.getKey().intValue();
				List<Map<String, Object>> subauftraege = new ArrayList<>();
				
				for (AuftragDTO auftrag : entry.getValue()) {
					Map<String, Object> subauftrag = new HashMap<>();
					subauftrag.put("Auftrag_ID", auftrag.getAuftragId());
					subauftrag.put("Hauptauftrag_ID", auftrag.getHauptauftragId());
					subauftrag.put("Knd_ID", auftrag.getKndId());
					subauftrag.put("Rohstoff", auftrag.getRohstoff());
					subauftrag.put("Status", auftrag.getStatus());
					subauftrag.put("Verarbeitung", auftrag.getVerarbeitung());
					subauftrag.put("Filtration", auftrag.getFiltration());
					subauftrag.put("Datum", auftrag.getDatum());
					subauftrag.put("Bemerkung", auftrag.getBemerkung());
					subauftrag.put("DeleteStatus", auftrag.getDeleteStatus());
					subauftraege.add(subauftrag);
				}
				
				// Main orders without sub-orders get no entry at all, so callers will see a
				// missing key rather than an empty list.
				if (!subauftraege.isEmpty()) {
					subauftraegeMap.put(hId, subauftraege);
				}
			}
		} catch (SQLException e) {
			logger.logError("Fehler beim Batch-Laden der Subauftr\u00e4ge", e);
		}

		return subauftraegeMap;
	}



	/**
	 * The result is limited to two values and then a count of the rest. For example, four values
	 * A, B, C and D give "A, B +2 weitere". The order follows the set's iteration order.
	 */
	private String formatCompactList(Set<String> values) {
		if (values == null || values.isEmpty()) return "";
		List<String> list = new ArrayList<>(values);
		if (list.size() == 1) return list.get(0);
		if (list.size() == 2) return list.get(0) + ", " + list.get(1);
		return list.get(0) + ", " + list.get(1) + " +" + (list.size() - 2) + " weitere";
	}

	private String getSummaryValue(Map<String, Object> row, String key) {
		if (row == null || key == null) return "";
		Object value = row.get(key);
		// Rows keyed either with the given key or with its upper-case form both resolve. A missing
		// value gives "".
		if (value == null) value = row.get(key.toUpperCase());
		return value != null ? String.valueOf(value) : "";
	}

	/**
	 * Lädt verfügbare Jahre in den Haupt-Filter.
	 */
	private void ladeVerfuegbareJahreFuerHauptFilter() {
		// If no years are found, or loading fails, the dropdown stays empty and does not even
		// contain "Alle".
		jahrDropdown.removeAllItems();
		try {
			List<Integer> jahre = hauptauftragService.findeVerfuegbareJahre();
			if (jahre != null && !jahre.isEmpty()) {
				jahrDropdown.addItem("Alle");
				for (Integer jahr : jahre) {
					jahrDropdown.addItem(String.valueOf(jahr));
				}
			}
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der verfügbaren Jahre", e);
		}
	}

	/** Row height and grid lines for the overview tables. */
	private static void applyUebersichtStatusRelativeChrome(JTable table) {
		if (table == null) {
			return;
		}
		// Tables get a row height of at least 48, and a larger existing height is kept.
		table.setRowHeight(Math.max(table.getRowHeight(), 48));
		table.setShowGrid(false);
		table.setShowHorizontalLines(true);
		table.setShowVerticalLines(false);
		// A 1-pixel vertical cell spacing leaves room for the horizontal grid lines, while
		// vertical lines stay off.
		table.setIntercellSpacing(new Dimension(0, 1));
		table.setGridColor(DesignTokens.COLOR_BORDER);
	}

	private static void applyJournalStatusRelativeChrome(JTable table) {
		applyUebersichtStatusRelativeChrome(table);
		if (table != null) {
			// The journal always uses exactly 48, even if the shared setting kept a larger row
			// height.
			table.setRowHeight(JOURNAL_DATA_ROW_HEIGHT);
		}
	}

    /** Tagesgruppen-Trennzeilen niedriger, Datenzeilen mit Luft (Design-Mockup). */
    private void applyJournalRowHeights() {
        if (journalTable == null || journalModel == null) {
            return;
        }
        for (int row = 0; row < journalModel.getRowCount(); row++) {
            // Heights are set per row index, so they must be applied again whenever the rows
            // change. Separator rows are 28 px and data rows are 48 px.
            journalTable.setRowHeight(row, isJournalDaySeparatorRow(journalModel, row) ? JOURNAL_DAY_SEPARATOR_ROW_HEIGHT : JOURNAL_DATA_ROW_HEIGHT);
        }
    }

    private static DefaultTableCellRenderer createBoldLeftTableCellRenderer() {
        return new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(
                    JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                java.awt.Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                // Fall back to the renderer's own font when the table has none.
                java.awt.Font f = t.getFont() != null ? t.getFont() : getFont();
                setFont(f.deriveFont(java.awt.Font.BOLD));
                setHorizontalAlignment(SwingConstants.LEFT);
                // 8 px inner padding on the left and right.
                setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
                return c;
            }
        };
    }

    /**
     * Kunde als zwei Zeilen, Status als Badge.
     */
    private void applyUebersichtDataCellRenderers() {
        if (tabelle == null) {
            return;
        }
        tabelle.setDefaultRenderer(KundeZweiZeilenCellValue.class, new KundeZweiZeilenCellRenderer());
        tabelle.setDefaultRenderer(StatusBadgeTableValue.class, new ProduktionStatusBadgeCellRenderer());

        // Look the column up by model index because the user may reorder view columns. Setting the
        // badge renderer on the column applies it whatever class the model reports for that
        // column.
        TableColumn bestOsCol = findUebersichtColumnByModelIndex(2);
        if (bestOsCol != null) {
            bestOsCol.setCellRenderer(new ProduktionStatusBadgeCellRenderer());
        }

        applyUebersichtMockupColumnRenderers(tabelle);
    }

    /** Spaltenabstände, fettes Nr., mittige Posten-Zahl. */
    private void applyUebersichtMockupColumnRenderers(JTable table) {
        if (table == null) {
            return;
        }
        DefaultTableCellRenderer nrRenderer = new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(
                    JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                java.awt.Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                java.awt.Font f = t.getFont() != null ? t.getFont() : getFont();
                setFont(f.deriveFont(java.awt.Font.BOLD));
                setHorizontalAlignment(SwingConstants.LEFT);
                setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
                return c;
            }
        };
        TableColumn nrCol = findUebersichtColumnByModelIndex(table, 1);
        if (nrCol != null) {
            nrCol.setCellRenderer(nrRenderer);
        }

        TableColumn kundeCol = findUebersichtColumnByModelIndex(table, 5);
        if (kundeCol != null) {
            kundeCol.setCellRenderer(new KundeZweiZeilenCellRenderer());
        }

        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        TableColumn postenCol = findUebersichtColumnByModelIndex(table, 6);
        if (postenCol != null) {
            postenCol.setCellRenderer(center);
        }

        // Haltbarkeit mit Innenabstand links und rechts
        DefaultTableCellRenderer haltbarkeitRenderer = new DefaultTableCellRenderer();
        haltbarkeitRenderer.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        TableColumn haltCol = findUebersichtColumnByModelIndex(table, 9);
        if (haltCol != null) {
            haltCol.setCellRenderer(haltbarkeitRenderer);
        }
    }

    private TableColumn findUebersichtColumnByModelIndex(int modelIndex) {
        return findUebersichtColumnByModelIndex(tabelle, modelIndex);
    }

    /**
     * Returns null when the table is null, the index is negative, or no view column shows that
     * model index.
     */
    private static TableColumn findUebersichtColumnByModelIndex(JTable table, int modelIndex) {
        if (table == null || modelIndex < 0) {
            return null;
        }
        TableColumnModel cm = table.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn c = cm.getColumn(i);
            if (c.getModelIndex() == modelIndex) {
                return c;
            }
        }
        return null;
    }

    /**
     * Setzt den Tabellenkopf; für die Übersicht werden die Anzeige-Labels aus den Modell-Spaltennamen abgeleitet.
     * Die Spaltennamen in {@link #modell} bleiben unverändert.
     */
    private static void applyProduktionAdminTabHeader(JTable table, boolean remapUebersichtLabels) {
        if (table == null || table.getTableHeader() == null) {
            return;
        }
        if (remapUebersichtLabels) {
            for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
                TableColumn col = table.getColumnModel().getColumn(i);
                int modelIx = col.getModelIndex();
                // Labels are always derived from the model name, so calling this again gives the
                // same headers.
                String modelName = table.getModel().getColumnName(modelIx);
                col.setHeaderValue(mockupHeaderLabel(modelName));
            }
        }
        UIUtils.applyUppercaseCatalogTableHeader(table, remapUebersichtLabels ? "POSTEN" : null);
    }

    /** Mockup: Icon-Spalte ohne Text, Spaltentitel. Dropdown-Spalte ohne Anzeigelabel (Button ausreichend). */
    private static String mockupHeaderLabel(String modelColumnName) {
        if (modelColumnName == null) {
            return "";
        }
        switch (modelColumnName) {
            // The blank column, the action column and the remark column get no header text.
            case " ":
                return "";
            case "Anzahl Posten":
                return "Posten";
            case "Aktionen":
                return "";
            case "Bemerkung":
                return ""; // Mockup: Icon ohne Text
            default:
                return modelColumnName;
        }
    }

    /**
     * Text/Datum/Kunde/Posten-Spalten breit genug für Kopf und typische Inhalte.
     * Kunde: bevorzugt mindestens 170 px, die Mindestbreite ist auf die bevorzugte Breite begrenzt.
     */
    private static void ensureUebersichtColumnWidthsForHeaders(JTable table) {
        if (table == null || table.getTableHeader() == null) {
            return;
        }
        final javax.swing.table.JTableHeader header = table.getTableHeader();
        final java.awt.Font hf = header.getFont() != null ? header.getFont() : Config.getAppTextFont().deriveFont(java.awt.Font.BOLD);
        final FontMetrics headerFm = header.getFontMetrics(hf);
        final java.awt.Font cellFont = table.getFont() != null ? table.getFont() : Config.getAppTextFont();
        final FontMetrics cellFm = table.getFontMetrics(cellFont);
        final FontMetrics boldCellFm = table.getFontMetrics(cellFont.deriveFont(java.awt.Font.BOLD));
        // Padding in pixels added to every measured text width.
        final int pad = 28;

        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            TableColumn col = table.getColumnModel().getColumn(i);
            Object hv = col.getHeaderValue();
            String headerText = hv != null ? hv.toString() : "";
            // Measure the header in the uppercase form it is shown in; an empty header adds no
            // width.
            String displayHeader = headerText.isEmpty() ? "" : headerText.toUpperCase(java.util.Locale.GERMAN);
            int need = displayHeader.isEmpty() ? 0 : headerFm.stringWidth(displayHeader) + pad;

            int modelIx = col.getModelIndex();
            // Modellspalte 0 wird nicht angepasst
            if (modelIx == 0) {
                continue;
            }
            String modelName = table.getModel().getColumnName(modelIx);
            if ("Auftragsdatum".equals(modelName) || "Produktionsdatum".equals(modelName)) {
                // The width of a dd.mm.yyyy date in the cell font.
                need = Math.max(need, cellFm.stringWidth("00.00.0000") + pad);
            } else if ("Auftrag Nr.".equals(modelName)) {
                // Breit genug für fünfstellige Nummern in Fettschrift
                need = Math.max(need, boldCellFm.stringWidth("99999") + pad);
            } else if ("Kunde".equals(modelName)) {
                // Zwei Zeilen; Mindestbreite richtet sich nach etwa zehn fetten Zeichen
                need = Math.max(need, boldCellFm.stringWidth("WWWWWWWWWW") + pad);
                // The customer column prefers at least 170 px, and its minimum never exceeds the
                // preferred width. Example: need 120 gives a preferred width of 170 and a minimum
                // of max(old minimum, 120), capped at 170.
                int kundePref = Math.max(need, 170);
                col.setMinWidth(Math.min(Math.max(col.getMinWidth(), need), kundePref));
                if (col.getPreferredWidth() < kundePref) {
                    col.setPreferredWidth(kundePref);
                }
                col.setMaxWidth(Integer.MAX_VALUE);
                // Skip the generic block below so it cannot raise the customer minimum past the
                // preferred width.
                continue;
            } else if ("Rohstoff".equals(modelName)) {
                need = Math.max(need, cellFm.stringWidth("Sonstiges: WWWWW") + pad);
            } else if ("Filtration".equals(modelName)) {
                need = Math.max(need, cellFm.stringWidth("Naturtrüb") + pad);
            } else if ("Verarbeitung".equals(modelName)) {
                need = Math.max(need, cellFm.stringWidth("Frisch ab Presse") + pad);
            } else if ("Anzahl Posten".equals(modelName)) {
                // Use whichever is wider, the header "POSTEN" or a three-digit count.
                need = Math.max(need, Math.max(headerFm.stringWidth("POSTEN"), cellFm.stringWidth("999")) + pad);
            } else if ("Aktionen".equals(modelName)) {
                // Fixed 80 px floor, without padding.
                need = Math.max(need, 80);
            }

            // Widths only grow here and are never reduced. The maximum is lifted only when it
            // would block the needed width.
            if (need > 0) {
                col.setMinWidth(Math.max(col.getMinWidth(), need));
                if (col.getPreferredWidth() < need) {
                    col.setPreferredWidth(need);
                }
                if (col.getMaxWidth() < need) {
                    col.setMaxWidth(Integer.MAX_VALUE);
                }
            }
        }
        // Required so the header picks up the new column widths.
        header.resizeAndRepaint();
    }

    /**
     * Kanonischer Status für {@link ProduktionStatusBadgeCellRenderer} (Groß-/Kleinschreibung normalisieren).
     */
    private static String canonicalAuftragStatusFuerBadge(String raw) {
        if (raw == null) {
            return "";
        }
        String t = raw.trim();
        if (t.isEmpty()) {
            return "";
        }
        // Known status words map to fixed lowercase spellings; any other value is returned trimmed
        // but otherwise unchanged.
        if (t.equalsIgnoreCase("offen")) {
            return "offen";
        }
        if (t.equalsIgnoreCase("begonnen")) {
            return "begonnen";
        }
        if (t.equalsIgnoreCase("beendet")) {
            return "beendet";
        }
        if (t.equalsIgnoreCase("abgeschlossen")) {
            return "abgeschlossen";
        }
        if (t.equalsIgnoreCase("verrechnet")) {
            return "verrechnet";
        }
        return t;
    }

    // ================================================================
    // Daten laden (Übersicht)
    // ================================================================

    /** InterruptedException direkt oder irgendwo in der Ursachenkette. */
    private static boolean isInterruptionRelated(Throwable t) {
        // Follows getCause until it reaches null.
        while (t != null) {
            if (t instanceof InterruptedException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * Nach ERPTransfer-Export: Nur Zeilen dieser HA-IDs in der geladenen Liste patchen
     * (Status + Gesperrt-Cache) statt die ganze Übersicht neu zu laden.
     */
    private void aktualisiereExportierteHauptauftraege(Collection<Long> hauptauftragIds) {
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return;
        }
        // Duplicate ids are dropped and their order is kept, so each main order is looked up only
        // once.
        final Set<Long> ids = new LinkedHashSet<>(hauptauftragIds);
        // Read the filter here, before the worker starts, so doInBackground never touches the
        // dropdown off the event thread.
        final String filter = filterDropdown != null ? filterDropdown.getSelectionAsConfigValue() : "Alle";
        SwingWorker<Map<Long, String>, Void> worker = new SwingWorker<>() {
            @Override
            protected Map<Long, String> doInBackground() {
                Map<Long, String> statusById = new LinkedHashMap<>();
                for (Long haId : ids) {
                    if (haId == null) {
                        continue;
                    }
                    try {
                        List<Map<String, Object>> rows = hauptauftragService.findeMitKundenUndProduktion(haId.longValue());
                        // Falls back to VERRECHNET when the service returns no row or a blank
                        // status; a failed lookup falls back the same way.
                        String status = AuftragStatus.VERRECHNET.dbValue();
                        if (!rows.isEmpty()) {
                            // The status key is tried in two spellings, "Status" and then
                            // "STATUS".
                            Object st = rows.get(0).get("Status");
                            if (st == null) {
                                st = rows.get(0).get("STATUS");
                            }
                            if (st != null && !st.toString().isBlank()) {
                                status = st.toString().trim();
                            }
                        }
                        statusById.put(haId, status);
                    } catch (Exception ex) {
                        logger.logWarning("Status nach Export für HA " + haId + ": " + ex.getMessage());
                        statusById.put(haId, AuftragStatus.VERRECHNET.dbValue());
                    }
                }
                return statusById;
            }

            @Override
            protected void done() {
                try {
                    Map<Long, String> statusById = get();
                    if (statusById == null || statusById.isEmpty()) {
                        return;
                    }
                    // Read the selected id before the rows change so the same main order can be
                    // selected again after the refresh.
                    Integer selectedHaId = leseSelektierteHauptauftragId();
                    boolean changed = false;
                    Instant now = Instant.now();
                    // Walk backwards because rows are removed by index; going forward would skip
                    // the row that slides into a removed slot.
                    for (int i = alleUebersichtZeilen.size() - 1; i >= 0; i--) {
                        Object[] zeile = alleUebersichtZeilen.get(i);
                        // Rows need at least three cells, since the id is read from index 1 and
                        // the status is written to index 2.
                        if (zeile == null || zeile.length <= 2) {
                            continue;
                        }
                        long haId = toLongId(zeile[1]);
                        // toLongId gives -1 for a missing or unparseable id, so such rows and rows
                        // not in this export are left alone.
                        if (haId <= 0 || !statusById.containsKey(haId)) {
                            continue;
                        }
                        String neuerStatus = statusById.get(haId);
                        // A row whose new status no longer matches the active filter leaves the
                        // page and the total instead of being updated.
                        if (!statusPasstZumUebersichtFilter(neuerStatus, filter)) {
                            alleUebersichtZeilen.remove(i);
                            // The total is never allowed to go below zero.
                            uebersichtGesamtAnzahl = Math.max(0, uebersichtGesamtAnzahl - 1);
                            // The cache is keyed by Integer, so the id must be cast to int before
                            // boxing; a boxed Long would never match a key and the entry would
                            // stay.
                            gesperrtCache.remove((int) haId);
                            changed = true;
                        } else {
                            // One timestamp is shared by every row patched in this pass.
                            zeile[2] = StatusBadgeTableValue.forProduktionStatus(neuerStatus, now);
                            // Same int cast as on removal, so put and remove address the same key.
                            gesperrtCache.put((int) haId, AuftragStatus.istSchreibgeschuetzt(neuerStatus));
                            changed = true;
                        }
                    }
                    // With no matching row there is nothing to redraw, and the table and its
                    // selection stay as they are.
                    if (!changed) {
                        return;
                    }
                    refresheUebersichtSeiteErhalten(selectedHaId);
                } catch (Exception ex) {
                    logger.logError("Teilaktualisierung nach ERPTransfer fehlgeschlagen", ex);
                    ladeHauptauftraege();
                }
            }
        };
        worker.execute();
    }

    private Integer leseSelektierteHauptauftragId() {
        if (tabelle == null || modell == null) {
            return null;
        }
        int row = tabelle.getSelectedRow();
        if (row < 0) {
            return null;
        }
        // The selected row is a view index; convert it so the id is read from the matching model
        // row even when sorting is active.
        int modelRow = tabelle.convertRowIndexToModel(row);
        return toIntegerId(modell.getValueAt(modelRow, UEBERSICHT_COLUMN_HAUPTAUFTRAG_ID));
    }

    private static long toLongId(Object idObj) {
        // Numbers are used as they are and other values are parsed as text. Anything unreadable
        // gives -1.
        if (idObj instanceof Number n) {
            return n.longValue();
        }
        if (idObj == null) {
            return -1L;
        }
        try {
            return Long.parseLong(idObj.toString().trim());
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    private static Integer toIntegerId(Object idObj) {
        long v = toLongId(idObj);
        // Non-positive or invalid ids become null, so callers can compare with equals without
        // matching a bogus id.
        return v > 0 ? (int) v : null;
    }

    /**
     * Prüft, ob status zur Filter-Auswahl passt.
     * filterConfig: Komma-separierte AuftragStatus-Labels oder dbValues, oder "Alle".
     */
    private boolean statusPasstZumUebersichtFilter(String statusDb, String filterConfig) {
        // A null, blank or "Alle" filter lets every status through, as does an "Alle" entry
        // anywhere in the list.
        if (filterConfig == null || filterConfig.isBlank() || "Alle".equalsIgnoreCase(filterConfig.trim())) {
            return true;
        }
        AuftragStatus st = AuftragStatus.fromDbValue(statusDb);
        String label = st.label();
        String db = st.dbValue();
        for (String part : filterConfig.split(",")) {
            String p = part != null ? part.trim() : "";
            if (p.isEmpty()) {
                continue;
            }
            // Each entry may be either the status label or its database value, compared without
            // case.
            if (p.equalsIgnoreCase(label) || p.equalsIgnoreCase(db) || p.equalsIgnoreCase("Alle")) {
                return true;
            }
        }
        return false;
    }

    private void refresheUebersichtSeiteErhalten(Integer preferredHaId) {
        // The page is now empty. If other entries still exist, clamp the page to the last one
        // (never below 0) and reload from the service.
        if (alleUebersichtZeilen.isEmpty()) {
            if (uebersichtGesamtAnzahl > 0) {
                int maxPage = Math.max(0, UIUtils.tablePageCount(uebersichtGesamtAnzahl, 100) - 1);
                if (aktuelleUebersichtSeite > maxPage) {
                    aktuelleUebersichtSeite = maxPage;
                }
                ladeHauptauftraege();
                return;
            }
            // Nothing is left at all, so show the current page without a reload.
            zeigeUebersichtSeite();
            return;
        }

        int seitenAnzahl = UIUtils.tablePageCount(uebersichtGesamtAnzahl, 100);
        // The data vector is changed directly, which notifies no listener; fireTableDataChanged
        // below is required. Each row is copied into a new Vector, so later writes to the array do
        // not reach the model until the next refresh.
        modell.getDataVector().clear();
        for (Object[] zeile : alleUebersichtZeilen) {
            modell.getDataVector().add(new java.util.Vector<>(Arrays.asList(zeile)));
        }
        modell.fireTableDataChanged();
        if (eintragCountLabel != null) {
            eintragCountLabel.setText(UIUtils.formatTablePageCountLabel(
                    aktuelleUebersichtSeite, uebersichtGesamtAnzahl, 100));
        }
        aktualisiereUebersichtSeitenNavigation(seitenAnzahl);
        showTable();
        if (btnExportieren != null) {
            // Export is enabled whenever this refresh shows rows.
            btnExportieren.setEnabled(true);
        }
        if (preferredHaId != null && modell.getRowCount() > 0) {
            for (int r = 0; r < modell.getRowCount(); r++) {
                if (preferredHaId.equals(toIntegerId(modell.getValueAt(r, UEBERSICHT_COLUMN_HAUPTAUFTRAG_ID)))) {
                    // Selection works in view indices. A row the sorter hides maps to -1 and is
                    // not selected. The search stops at the first match.
                    int viewRow = tabelle.convertRowIndexToView(r);
                    if (viewRow >= 0) {
                        tabelle.setRowSelectionInterval(viewRow, viewRow);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Overview of Hauptauftraege, loaded in pages of 100 from the services on a background worker.
     */

    /** Laedt die aktuelle Seite der Hauptauftraege im Hintergrund und aktualisiert die Uebersicht. */
    private boolean ladeHauptauftraege() {
        // UI state is read here on the event thread. The background thread then works only with
        // these captured values.
        String filter = filterDropdown.getSelectionAsConfigValue();
        String suchtext = suchFeld.getText() != null ? suchFeld.getText().trim() : "";
        String selectedJahr = (String) jahrDropdown.getSelectedItem();

        final int pageIndex = java.lang.Math.max(0, aktuelleUebersichtSeite);
        // Fixed page size of 100. For example, page index 2 gives offset 200.
        final int offset = pageIndex * 100;
        final int limit = 100;
        // Every call takes a new version number. done() drops any result whose number is no longer
        // the latest, so a slow earlier load can never overwrite a newer one.
        final int thisVersion = ++loadVersion;
        if (currentLoadWorker != null && !currentLoadWorker.isDone()) {
            // Not interrupted: an interrupt during H2 file IO closes the database file.
            currentLoadWorker.cancel(false);
        }

        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            private boolean dbOk = false;

            private final List<Object[]> zeilen = new ArrayList<>();
            private int geladeneGesamtAnzahl = 0;
            private final Map<Integer, String> neueBemerkungen = new HashMap<>();
            private Map<Integer, Boolean> neueHatAuftragBemerkungen = new HashMap<>();
            private Map<Integer, Boolean> neueGesperrtMap = new HashMap<>();
            private List<Integer> verfuegbareJahre = null;
            private String fehlerMeldung = null;

            @Override
            protected Void doInBackground() {
                try {
                    // If this check throws, dbOk stays false and done() shows the unavailable
                    // state.
                    dbOk = ProductConfigurationManager.getInstance().isConnectionAvailable();
                } catch (Exception ex) {
                    logger.logDebug("DB-Prüfung fehlgeschlagen: " + ex.getMessage());
                }
                if (!dbOk) {
                    return null;
                }
                try {
                    try {
                        // Failing to load the years does not stop the page load. verfuegbareJahre
                        // stays null.
                        verfuegbareJahre = hauptauftragService.findeVerfuegbareJahre();
                    } catch (SQLException e) {
                        if (!isInterruptionRelated(e)) {
                            logger.logError("Fehler beim Laden der verfügbaren Jahre", e);
                        }
                    }
                    HauptauftragRepo.UebersichtPage page = hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage(
                            selectedJahr, filter, suchtext, limit, offset);
                    List<Map<String, Object>> hauptauftraege = page.rows();
                    geladeneGesamtAnzahl = page.totalCount();
                    List<Long> alleHauptauftragIds = new ArrayList<>();
                    for (Map<String, Object> ha : hauptauftraege) {
                        Object idObj = ha.get("Hauptauftrag_ID");
                        if (idObj == null) idObj = ha.get("HAUPTAUFTRAG_ID");
                        if (idObj == null) idObj = ha.get("hauptauftrag_id");
                        if (idObj != null) {
                            alleHauptauftragIds.add(((Number) idObj).longValue());
                        }
                    }
                    try {
                        // The flag maps are best effort. If loading fails, they stay empty for
                        // this page. Keys are narrowed to int to match the row IDs.
                        Map<Long, Boolean> bemerkungsFlags = auftragService.hasBemerkungenByHauptauftragIds(alleHauptauftragIds);
                        for (Map.Entry<Long, Boolean> entry : bemerkungsFlags.entrySet()) {
                            neueHatAuftragBemerkungen.put(entry.getKey().intValue(), Boolean.TRUE.equals(entry.getValue()));
                        }
                    } catch (Exception ex) {
                        if (!isInterruptionRelated(ex)) {
                            logger.logWarning("Bulk-Laden der Auftrag-Bemerkungsflags fehlgeschlagen: " + ex.getMessage());
                        }
                    }
                    try {
                        Map<Long, Boolean> gesperrtFlags = produktionService.findeGesperrtStatusByHauptauftragIds(alleHauptauftragIds);
                        for (Map.Entry<Long, Boolean> entry : gesperrtFlags.entrySet()) {
                            neueGesperrtMap.put(entry.getKey().intValue(), Boolean.TRUE.equals(entry.getValue()));
                        }
                    } catch (Exception ex) {
                        if (!isInterruptionRelated(ex)) {
                            logger.logWarning("Bulk-Laden des Gesperrt-Status fehlgeschlagen: " + ex.getMessage());
                        }
                    }
                    for (Map<String, Object> hauptauftrag : hauptauftraege) {
                        Object hauptauftragIdObj = hauptauftrag.get("Hauptauftrag_ID");
                        if (hauptauftragIdObj == null) {
                            hauptauftragIdObj = hauptauftrag.get("HAUPTAUFTRAG_ID");
                        }
                        if (hauptauftragIdObj == null) {
                            hauptauftragIdObj = hauptauftrag.get("hauptauftrag_id");
                        }
                        // Rows without an ID, or with an ID that cannot be parsed, are logged and
                        // left out of the page.
                        if (hauptauftragIdObj == null) {
                            logger.logError("Hauptauftrag_ID ist null für Eintrag: " + hauptauftrag, new Exception("Null Hauptauftrag_ID"));
                            continue;
                        }
                        int hauptauftragId;
                        try {
                            // A String ID that is not a number ends in the catch below, and the
                            // row is skipped.
                            if (hauptauftragIdObj instanceof Number) {
                                hauptauftragId = ((Number) hauptauftragIdObj).intValue();
                            } else if (hauptauftragIdObj instanceof String) {
                                hauptauftragId = Integer.parseInt((String) hauptauftragIdObj);
                            } else if (hauptauftragIdObj instanceof Long) {
                                hauptauftragId = ((Long) hauptauftragIdObj).intValue();
                            } else if (hauptauftragIdObj instanceof Integer) {
                                hauptauftragId = (Integer) hauptauftragIdObj;
                            } else {
                                hauptauftragId = Integer.parseInt(hauptauftragIdObj.toString());
                            }
                        } catch (Exception e) {
                            logger.logError("Fehler beim Konvertieren der Hauptauftrag_ID: " + hauptauftragIdObj + " (Typ: " + hauptauftragIdObj.getClass().getName() + ")", e);
                            continue;
                        }
                        // A blank customer is shown as "Unbekannt".
                        String kunde = (String) hauptauftrag.get("Kunde");
                        if (kunde == null) {
                            kunde = (String) hauptauftrag.get("KUNDE");
                        }
                        if (kunde == null || kunde.trim().isEmpty()) {
                            kunde = "Unbekannt";
                        }
                        String ort = (String) hauptauftrag.get("Ort");
                        if (ort == null) ort = (String) hauptauftrag.get("ORT");
                        if (ort == null || ort.trim().isEmpty()) {
                            ort = "";
                        }
                        String land = (String) hauptauftrag.get("Land");
                        if (land == null) land = (String) hauptauftrag.get("LAND");
                        // A land value that is the literal text "null" counts as missing. For
                        // example, ort "Berlin" with code "DE" gives "Berlin (DE)", and an empty
                        // ort gives "(DE)".
                        if (land != null && !land.trim().isEmpty() && !land.equals("null")) {
                            String countryCode = Config.getDisplayCountryCode(land.trim());
                            if (countryCode != null && !countryCode.trim().isEmpty()) {
                                if (!ort.trim().isEmpty()) {
                                    ort = ort + " (" + countryCode.trim() + ")";
                                } else {
                                    ort = "(" + countryCode.trim() + ")";
                                }
                            }
                        }
                        String bemerkung = (String) hauptauftrag.get("Bemerkung");
                        if (bemerkung == null) bemerkung = (String) hauptauftrag.get("BEMERKUNG");
                        // Every displayed row gets an entry, with "" when there is no remark.
                        neueBemerkungen.put(hauptauftragId, bemerkung != null ? bemerkung : "");
                        Object datumObj = hauptauftrag.get("Datum");
                        if (datumObj == null) {
                            datumObj = hauptauftrag.get("DATUM");
                        }
                        Object statusGeaendertAmObj = hauptauftrag.get("StatusGeaendertAm");
                        if (statusGeaendertAmObj == null) {
                            statusGeaendertAmObj = hauptauftrag.get("STATUSGEAENDERTAM");
                        }
                        // If there is no status-change time, the order date is used for the badge
                        // instead.
                        if (statusGeaendertAmObj == null) {
                            statusGeaendertAmObj = datumObj;
                        }
                        String datum = "";
                        if (datumObj != null) {
                            if (datumObj instanceof Timestamp) {
                                datum = Config.formatDateForDisplay(((Timestamp) datumObj).toLocalDateTime().toLocalDate());
                            } else if (datumObj instanceof Date) {
                                datum = Config.formatDateForDisplay(((Date) datumObj).toLocalDate());
                            } else {
                                datum = datumObj.toString();
                            }
                        }
                        String status = (String) hauptauftrag.get("Status");
                        if (status == null) {
                            status = (String) hauptauftrag.get("STATUS");
                        }
                        Object anzahlPostenObj = hauptauftrag.get("AnzahlPosten");
                        if (anzahlPostenObj == null) {
                            anzahlPostenObj = hauptauftrag.get("ANZAHLPOSTEN");
                        }
                        // A missing item count is shown as 0.
                        int anzahlPosten = anzahlPostenObj != null ? ((Number) anzahlPostenObj).intValue() : 0;
                        String art = getSummaryValue(hauptauftrag, "ArtSummary");
                        String verarbeitung = getSummaryValue(hauptauftrag, "FiltrationSummary");
                        String haltbarkeit = getSummaryValue(hauptauftrag, "VerarbeitungSummary");
                        Object produktionsdatumObj = hauptauftrag.get("Produktionsdatum");
                        if (produktionsdatumObj == null) {
                            produktionsdatumObj = hauptauftrag.get("PRODUKTIONSDATUM");
                        }
                        String produktionsdatum = "";
                        if (produktionsdatumObj != null) {
                            if (produktionsdatumObj instanceof Timestamp) {
                                produktionsdatum = Config.formatDateForDisplay(((Timestamp) produktionsdatumObj).toLocalDateTime().toLocalDate());
                            } else if (produktionsdatumObj instanceof Date) {
                                produktionsdatum = Config.formatDateForDisplay(((Date) produktionsdatumObj).toLocalDate());
                            } else {
                                produktionsdatum = produktionsdatumObj.toString();
                            }
                        }
                        // The element order is the table's column order. The first element is the
                        // unchecked selection box, and "Aktionen" fills the action column.
                        zeilen.add(new Object[]{
                                Boolean.FALSE,
                                hauptauftragId,
                                StatusBadgeTableValue.forProduktionStatus(status, statusGeaendertAmObj),
                                datum,
                                produktionsdatum,
                                new KundeZweiZeilenCellValue(kunde, ort != null && !ort.trim().isEmpty() ? ort : ""),
                                anzahlPosten,
                                art != null ? art : "",
                                verarbeitung != null ? verarbeitung : "",
                                haltbarkeit != null ? haltbarkeit : "",
                                "Aktionen"
                        });
                    }
                } catch (Exception e) {
                    // Interruption-related failures leave fehlerMeldung null. In that case the
                    // worker was cancelled, and done() ignores it.
                    if (!isInterruptionRelated(e)) {
                        fehlerMeldung = ErrorHandler.toUserMessage(e);
                        logger.logError("Fehler beim Laden der Hauptaufträge", e);
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                // Nur das Ergebnis der neuesten Ladeanfrage uebernehmen
                if (isCancelled() || thisVersion != loadVersion) return;
                // If the database is unavailable, the table data and caches from the last
                // successful load are kept.
                if (!dbOk) {
                    dbUnavailable = true;
                    showDatabaseUnavailableMessage();
                    setDbDependentComponentsEnabled(false);
                    return;
                }
                dbUnavailable = false;
                setDbDependentComponentsEnabled(true);
                // removeAllItems and setSelectedItem fire selection events. initPhase stays true
                // while they run and is reset before any return below.
                initPhase = true;
                jahrDropdown.removeAllItems();
                // If the years could not be loaded, the dropdown stays empty and "Alle" is not
                // offered. setSelectedItem on a non-editable combo then ignores a year that is not
                // in the list.
                if (verfuegbareJahre != null && !verfuegbareJahre.isEmpty()) {
                    jahrDropdown.addItem("Alle");
                    for (Integer jahr : verfuegbareJahre) {
                        jahrDropdown.addItem(String.valueOf(jahr));
                    }
                }
                if (selectedJahr != null) {
                    jahrDropdown.setSelectedItem(selectedJahr);
                }
                initPhase = false;
                // On a load error the previous rows and caches stay untouched. Only export is
                // disabled.
                if (fehlerMeldung != null) {
                    showEmptyMessage("Fehler beim Laden der Daten: " + fehlerMeldung);
                    if (btnExportieren != null) btnExportieren.setEnabled(false);
                    return;
                }
                // The caches are replaced, not merged. Entries from the previously shown page are
                // dropped.
                bemerkungenMap.clear();
                bemerkungenMap.putAll(neueBemerkungen);
                hatAuftragBemerkungCache.clear();
                hatAuftragBemerkungCache.putAll(neueHatAuftragBemerkungen);
                gesperrtCache.clear();
                gesperrtCache.putAll(neueGesperrtMap);
                uebersichtGesamtAnzahl = geladeneGesamtAnzahl;
                alleUebersichtZeilen.clear();
                alleUebersichtZeilen.addAll(zeilen);
                // The max(0, …) keeps maxPage at 0 when there are no entries. This stops a zero
                // total from pulling the page index to -1.
                int maxPage = java.lang.Math.max(0, UIUtils.tablePageCount(uebersichtGesamtAnzahl, 100) - 1);
                if (aktuelleUebersichtSeite > maxPage) {
                    aktuelleUebersichtSeite = maxPage;
                    // Seite lag hinter dem Ende: mit der letzten gueltigen Seite neu laden
                    if (uebersichtGesamtAnzahl > 0 && zeilen.isEmpty()) {
                        ladeHauptauftraege();
                        return;
                    }
                }
                zeigeUebersichtSeite();
                logger.logDebug("Data loaded, model has " + modell.getRowCount() + " rows, table has " + tabelle.getRowCount() + " rows (Seite " + (aktuelleUebersichtSeite + 1) + ", geladen " + alleUebersichtZeilen.size() + ", gesamt " + uebersichtGesamtAnzahl + ")");
                logger.logDebug("Selected row: " + tabelle.getSelectedRow());
            }
        };
        // The reference is kept so the next call can cancel this worker if it is still running.
        currentLoadWorker = worker;
        ClientButtonActionHelper.bindDelayedLoadingToWorker(worker, this, "Aufträge werden geladen…");
        worker.execute();
        // Always returns true. The result only arrives later, in done().
        return true;
    }

    /** Zeigt die aktuell geladene Tabellenseite in der Uebersicht an. */
    private void zeigeUebersichtSeite() {
        // An empty page clears the model, disables export and leaves multi-select mode.
        if (alleUebersichtZeilen.isEmpty()) {
            modell.getDataVector().clear();
            modell.fireTableDataChanged();
            if (eintragCountLabel != null) {
                eintragCountLabel.setText(UIUtils.formatTablePageCountLabel(0, uebersichtGesamtAnzahl, 100));
            }
            aktualisiereUebersichtSeitenNavigation(UIUtils.tablePageCount(uebersichtGesamtAnzahl, 100));
            showEmptyMessage("Keine Einträge vorhanden");
            if (btnExportieren != null) btnExportieren.setEnabled(false);
            if (uebersichtMultiSelectMode) {
                exitUebersichtMultiSelectMode();
            }
            return;
        }

        // The page index is only clamped here. No reload is triggered.
        int seitenAnzahl = UIUtils.tablePageCount(uebersichtGesamtAnzahl, 100);
        if (aktuelleUebersichtSeite >= seitenAnzahl && seitenAnzahl > 0) {
            aktuelleUebersichtSeite = seitenAnzahl - 1;
        }
        if (aktuelleUebersichtSeite < 0) {
            aktuelleUebersichtSeite = 0;
        }

        // The data vector is changed directly, which fires no model events. The table only
        // repaints after fireTableDataChanged.
        modell.getDataVector().clear();
        for (Object[] zeile : alleUebersichtZeilen) {
            // Each row gets its own Vector. Cell edits in the model then change neither the arrays
            // kept in alleUebersichtZeilen nor the other rows.
            modell.getDataVector().add(new Vector<>(Arrays.asList(zeile)));
        }
        modell.fireTableDataChanged();

        if (eintragCountLabel != null) {
            eintragCountLabel.setText(UIUtils.formatTablePageCountLabel(
                    aktuelleUebersichtSeite, uebersichtGesamtAnzahl, 100));
        }
        aktualisiereUebersichtSeitenNavigation(seitenAnzahl);

        showTable();
        if (btnExportieren != null) btnExportieren.setEnabled(true);
        // New rows start unchecked, so checkboxes are restored from the current selection after
        // the model is replaced.
        syncUebersichtCheckboxenAusAuswahl();

        if (modell.getRowCount() > 0) {
            tabelle.setRowSelectionInterval(0, 0);
        }
        if (tabelle != null) {
            tabelle.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        }
        // Focus stays in the search field while it owns focus, so typing is not interrupted.
        // Otherwise the table gets focus.
        if (suchFeld != null && suchFeld.isFocusOwner()) {
            suchFeld.requestFocusInWindow();
        } else if (tabelle != null) {
            tabelle.requestFocusInWindow();
        }
    }

    private void aktualisiereUebersichtSeitenNavigation(int seitenAnzahl) {
        // The navigation buttons are hidden when there is only one page. With 0 pages, Weiter is
        // disabled because 0 < -1 is false.
        boolean mehrereSeiten = seitenAnzahl > 1;
        if (btnSeiteZurueck != null) {
            btnSeiteZurueck.setVisible(mehrereSeiten);
            btnSeiteZurueck.setEnabled(aktuelleUebersichtSeite > 0);
        }
        if (btnSeiteWeiter != null) {
            btnSeiteWeiter.setVisible(mehrereSeiten);
            btnSeiteWeiter.setEnabled(aktuelleUebersichtSeite < seitenAnzahl - 1);
        }
    }

    /**
     * The column is found by identity in the column model. A hidden column has been removed from
     * it, and null means the column was never created.
     */
    private boolean istUebersichtProduktionsdatumSpalteSichtbar() {
        if (uebersichtProduktionsdatumSpalte == null) {
            return false;
        }
        TableColumnModel cm = tabelle.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            if (cm.getColumn(i) == uebersichtProduktionsdatumSpalte) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Delay in milliseconds between a single click and opening the details.
	 */
	private static final int EINZEL_KLICK_OEFFNET_PRODUKTIONSDETAILS_DELAY_MS = 280;

    /**
     * Inserts the stored "Produktionsdatum" column right after the column whose model index is 3
     * (Auftragsdatum). If that column is not in the view, it goes at the end.
     * DefaultTableColumnModel has no insert-at-index, so the whole column order is rebuilt.
     */
    private void fuegeUebersichtProduktionsdatumSpalteAmIndexEin() {
        // Does nothing if the column was never captured or is already shown, so it is never added
        // twice.
        if (uebersichtProduktionsdatumSpalte == null || istUebersichtProduktionsdatumSpalteSichtbar()) {
            return;
        }
        TableColumnModel cm = tabelle.getColumnModel();
        // Other column models are not rebuilt; the column is simply appended at the end.
        if (!(cm instanceof DefaultTableColumnModel dcm)) {
            cm.addColumn(uebersichtProduktionsdatumSpalte);
            return;
        }
        List<TableColumn> order = new ArrayList<>();
        for (int i = 0; i < dcm.getColumnCount(); i++) {
            order.add(dcm.getColumn(i));
        }
        int insertAt = order.size();
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i).getModelIndex() == UEBERSICHT_COLUMN_DATUM) { // Auftragsdatum
                insertAt = i + 1;
                break;
            }
        }
        order.add(insertAt, uebersichtProduktionsdatumSpalte);
        // Removes from the last index so each removal leaves the remaining indices valid; the
        // saved list is then re-added in its new order.
        while (dcm.getColumnCount() > 0) {
            dcm.removeColumn(dcm.getColumn(dcm.getColumnCount() - 1));
        }
        for (TableColumn c : order) {
            dcm.addColumn(c);
        }
    }

    /**
     * Blendet die Spalte „Produktionsdatum“ ein oder aus und setzt die Breiten der Datums- und Statusspalten.
     */
    private void applyProduktionsdatumUndStatusSpaltenBreiten(boolean produktionsdatumSichtbar) {
        if (uebersichtProduktionsdatumSpalte == null) {
            return;
        }
        TableColumnModel cm = tabelle.getColumnModel();
        if (produktionsdatumSichtbar) {
            if (!istUebersichtProduktionsdatumSpalteSichtbar()) {
                fuegeUebersichtProduktionsdatumSpalteAmIndexEin();
            }
            // The column is looked up by header name because the insertion shifted view indices.
            int prodIx = findColumnIndex("Produktionsdatum");
            if (prodIx < 0) {
                return;
            }
            TableColumn prodCol = cm.getColumn(prodIx);
            Component headerComp = tabelle.getTableHeader();
            Font hf = headerComp != null && headerComp.getFont() != null
                    ? headerComp.getFont() : Config.getAppTextFont().deriveFont(Font.BOLD);
            FontMetrics fm = headerComp != null ? headerComp.getFontMetrics(hf) : tabelle.getFontMetrics(hf);
            // Uses the wider of the two header texts plus 32 px padding, so both date columns
            // share one width. For example, a 120 px "PRODUKTIONSDATUM" gives 152 px for both; the
            // floor is 140 px.
            int headerTextBreite = Math.max(fm.stringWidth("PRODUKTIONSDATUM") + 32,
                    fm.stringWidth("AUFTRAGSDATUM") + 32);
            int prodBreite = Math.max(140, headerTextBreite);
            prodCol.setMinWidth(prodBreite);
            prodCol.setPreferredWidth(prodBreite);
            prodCol.setMaxWidth(Integer.MAX_VALUE);

            int auftragDatumIx = findColumnIndex("Auftragsdatum");
            if (auftragDatumIx >= 0) {
                TableColumn adCol = cm.getColumn(auftragDatumIx);
                adCol.setMinWidth(prodBreite);
                adCol.setPreferredWidth(prodBreite);
                adCol.setMaxWidth(Integer.MAX_VALUE);
            }

            int statIx = findColumnIndex("Status");
            if (statIx >= 0) {
                TableColumn st = cm.getColumn(statIx);
                Font tf = tabelle.getFont() != null ? tabelle.getFont() : Config.getAppTextFont();
                FontMetrics fmSt = tabelle.getFontMetrics(tf.deriveFont(Font.BOLD));
                int statusBadgeBreite = fmSt.stringWidth("abgeschlossen") + 44;
                // Keeps the status width between the default status width (140) and 260. For
                // example, if "abgeschlossen" in bold is 90 px, the badge is 134 px, so the
                // preferred width is 140 and the minimum is max(130, 122) = 130.
                int statPref = Math.max(UEBERSICHT_SPALTEN_BREITEN[2], Math.min(statusBadgeBreite, 260));
                st.setMinWidth(Math.max(130, statPref - 18));
                st.setPreferredWidth(statPref);
                st.setMaxWidth(Integer.MAX_VALUE);
            }
        } else {
            // When hidden, the Auftrag Nr., Auftragsdatum and Status columns go back to their
            // default widths from UEBERSICHT_SPALTEN_BREITEN.
            if (istUebersichtProduktionsdatumSpalteSichtbar()) {
                tabelle.removeColumn(uebersichtProduktionsdatumSpalte);
            }
            int auftragIx = findColumnIndex("Auftrag Nr.");
            if (auftragIx >= 0) {
                TableColumn ac = cm.getColumn(auftragIx);
                int stdA = UEBERSICHT_SPALTEN_BREITEN[1];
                ac.setMinWidth(stdA);
                ac.setPreferredWidth(stdA);
                ac.setMaxWidth(Integer.MAX_VALUE);
            }
            int auftragDatumIx = findColumnIndex("Auftragsdatum");
            if (auftragDatumIx >= 0) {
                TableColumn dc = cm.getColumn(auftragDatumIx);
                int stdD = UEBERSICHT_SPALTEN_BREITEN[3];
                dc.setMinWidth(stdD);
                dc.setPreferredWidth(stdD);
                dc.setMaxWidth(Integer.MAX_VALUE);
            }
            int statIx = findColumnIndex("Status");
            if (statIx >= 0) {
                TableColumn st = cm.getColumn(statIx);
                int std = UEBERSICHT_SPALTEN_BREITEN[2];
                st.setMinWidth(std);
                st.setPreferredWidth(std);
                st.setMaxWidth(Integer.MAX_VALUE);
            }
        }
        // Header-based minimum widths are enforced only after the explicit widths above, then the
        // viewport is redistributed by weight.
        ensureUebersichtColumnWidthsForHeaders(tabelle);
        if (tabelle.getTableHeader() != null) {
            tabelle.getTableHeader().resizeAndRepaint();
        }
        if (scrollPane != null) {
            UIUtils.distributeTableViewportByColumnWeights(tabelle, scrollPane,
                    UIUtils.produktionUebersichtColumnWeights());
        }
        // In multi-select mode the selection column visibility is applied again after the column
        // changes and width redistribution.
        if (uebersichtMultiSelectMode) {
            applyUebersichtAuswahlSpaltenSichtbarkeit(true);
        }
    }

    /**
     * Returns the view index of the first column whose model header exactly equals the name, or
     * -1. Callers must check for -1 before calling getColumn.
     */
    private int findColumnIndex(String columnName) {
        TableColumnModel cm = tabelle.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            int modelIx = cm.getColumn(i).getModelIndex();
            if (tabelle.getModel().getColumnName(modelIx).equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    private void showDatabaseUnavailableMessage() {
        if (uebersichtPanel == null) {
            return;
        }
        Icon statusIcon = SvgLoader.loadSvgIcon(
                Config.getDatabaseUnavailableEmptyStateIconPath(),
                48,
                48
        );
        UIUtils.applyTableEmptyPlaceholderState(emptyMessageLabel,
                Config.getDatabaseUnavailableShortMessage(), statusIcon);
        emptyMessageLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 18f));
        showUebersichtCard("empty");
    }

    private void setDbDependentComponentsEnabled(boolean enabled) {
        setComponentsEnabledRecursive(this, enabled);
    }

    /**
     * Only buttons, tables, text fields, combo boxes and scroll panes are toggled. Every container
     * is still walked, so controls nested inside panels are reached too.
     */
    private void setComponentsEnabledRecursive(Component c, boolean enabled) {
        if (c instanceof JButton || c instanceof JTable || c instanceof JTextField
                || c instanceof JComboBox || c instanceof JScrollPane) {
            c.setEnabled(enabled);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                setComponentsEnabledRecursive(child, enabled);
            }
        }
    }

    private void showEmptyMessage(String message) {
        if (uebersichtPanel == null) {
            return;
        } 
        Icon lkwIcon = loadLkwIcon(48, 48);
        UIUtils.applyTableEmptyPlaceholderState(emptyMessageLabel, message, lkwIcon);
        emptyMessageLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));
        showUebersichtCard("empty");
    }

    private void showTable() {
        if (uebersichtPanel == null) {
            return;
        }
        showUebersichtCard("table");
    }

    /**
     * The host's layout must be a CardLayout; card names are "empty" and "table". Without a host
     * this does nothing.
     */
    private void showUebersichtCard(String card) {
        if (uebersichtCardHost != null) {
            ((CardLayout) uebersichtCardHost.getLayout()).show(uebersichtCardHost, card);
            uebersichtCardHost.revalidate();
            uebersichtCardHost.repaint();
        }
    }
    private Icon loadLkwIcon(int width, int height) {
        return SvgLoader.loadSvgIcon("/rsc/Icon/svg/truck-side.svg", width, height);
    }

    private void cancelUebersichtEinzelklickDetailsTimer() {
        if (uebersichtEinzelklickDetailsTimer != null) {
            uebersichtEinzelklickDetailsTimer.stop();
            uebersichtEinzelklickDetailsTimer = null;
        }
        uebersichtEinzelklickPendingViewRow = -1;
    }

    /**
     * Only one open can be pending at a time: a new click replaces the previous one. Calling
     * cancelUebersichtEinzelklickDetailsTimer before the delay ends prevents the dialog from
     * opening.
     */
    private void scheduleUebersichtEinzelklickOeffneDetails(int viewRow) {
        cancelUebersichtEinzelklickDetailsTimer();
        uebersichtEinzelklickPendingViewRow = viewRow;
        uebersichtEinzelklickDetailsTimer = new Timer(EINZEL_KLICK_OEFFNET_PRODUKTIONSDETAILS_DELAY_MS, ev -> {
            // The row is read before cancelling, because cancelling resets it to -1.
            int r = uebersichtEinzelklickPendingViewRow;
            cancelUebersichtEinzelklickDetailsTimer();
            if (r >= 0) {
                openProduktionsDetailsFuerUebersichtZeile(r);
            }
        });
        // Fires once; the timer is discarded in the handler.
        uebersichtEinzelklickDetailsTimer.setRepeats(false);
        uebersichtEinzelklickDetailsTimer.start();
    }

    /**
     * In der Produktionsübersicht zur nächsten/vorherigen Zeile wechseln und den Hauptauftrag laden
     * (für Weiter/Zurück im Produktionsdetails-Dialog). Keine Mehrfachauswahl – einzelne Zeile.
     *
     * @param rowDelta +1 = nächste Zeile, -1 = vorherige
     * @return {@code hauptauftragId} oder {@code -1}
     */
    private int navigateUebersichtForProduktionsDetails(int rowDelta) {
        if (tabelle == null || modell == null || tabelle.getRowCount() == 0) {
            return -1;
        }
        int row = tabelle.getSelectedRow();
        if (row < 0) {
            return -1;
        }
        int nextRow = row + rowDelta;
        if (nextRow < 0 || nextRow >= tabelle.getRowCount()) {
            return -1;
        }
        tabelle.setRowSelectionInterval(nextRow, nextRow);
        tabelle.scrollRectToVisible(tabelle.getCellRect(nextRow, 0, true));
        return readHauptauftragIdFromUebersichtViewRow(nextRow);
    }

    /**
     * Model column 1 holds the Hauptauftrag ID, as a Number or a parseable string. Null gives -1,
     * and conversion errors are logged and give -1.
     */
    private int readHauptauftragIdFromUebersichtViewRow(int viewRow) {
        try {
            int modelRow = tabelle.convertRowIndexToModel(viewRow);
            Object haIdObj = modell.getValueAt(modelRow, UEBERSICHT_COLUMN_HAUPTAUFTRAG_ID);
            if (haIdObj == null) {
                return -1;
            }
            return haIdObj instanceof Number n ? n.intValue() : Integer.parseInt(haIdObj.toString());
        } catch (Exception ex) {
            logger.logError("Hauptauftrag-ID aus Übersichtszeile lesen", ex);
            return -1;
        }
    }

    /**
     * Produktionsdetails-Dialog für eine Zeile der Übersichtstabelle öffnen (inkl. Weiter/Zurück).
     *
     * @param viewRow Ansichtszeile ({@link JTable#getSelectedRow()} im Einzelauswahlmodus)
     */
    private void openProduktionsDetailsFuerUebersichtZeile(int viewRow) {
        try {
            if (viewRow < 0 || viewRow >= tabelle.getRowCount()) {
                return;
            }
            // The row is selected before the dialog opens so that Weiter/Zurück navigation starts
            // from this row.
            tabelle.setRowSelectionInterval(viewRow, viewRow);
            tabelle.scrollRectToVisible(tabelle.getCellRect(viewRow, 0, true));
            int hauptauftragId = readHauptauftragIdFromUebersichtViewRow(viewRow);
            // IDs of zero or below are treated as no order, and no dialog is opened.
            if (hauptauftragId <= 0) {
                return;
            }
            ProduktionsDetailsDialog prodDetailsDialog = new ProduktionsDetailsDialog(
                    hauptauftragId,
                    lizenz,
                    this::navigateUebersichtForProduktionsDetails);
            TaskbarIconManager.setAppIcon(prodDetailsDialog);
            prodDetailsDialog.setLocationRelativeTo(this);
            prodDetailsDialog.setVisible(true);
        } catch (Exception ex) {
            logger.logError("Fehler beim Öffnen der Produktionsdetails", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Öffnen der Produktionsdetails: " + ex.getMessage(),
                "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    
    private void handleRowSelection() {
        int zeile = tabelle.getSelectedRow();
        if (zeile == -1) {
            
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
                "Bitte wählen Sie zuerst eine Zeile aus der Tabelle aus.",
                "Keine Auswahl", 
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        
        try {
            int modelRow = tabelle.convertRowIndexToModel(zeile);
            // This path expects an Integer in model column 1; any other type or null ends up in
            // the error message below.
            int hauptauftragId = (Integer) modell.getValueAt(modelRow, UEBERSICHT_COLUMN_HAUPTAUFTRAG_ID);
            zeigeSubauftraegeDialog(hauptauftragId);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Öffnen der Produktionspositionen: " + ex.getMessage());
        }
    }
    
    /**
     * Zeigt einen Dialog mit Subaufträgen der ausgewählten Produktion
     */
    private void zeigeSubauftraegeDialog(int hauptauftragId) {
        zeigeSubauftraegeDialog(hauptauftragId, false);
    }

        // ==================== Subauftraege-Dialog (PRIVATE HELPERS) ====================

        private void zeigeSubauftraegeDialog(int hauptauftragId, boolean nurAnschauen) {
            final boolean nurAnschauenMode = nurAnschauen;
            try {
                // Status vor dem Laden korrigieren, damit der Dialog aktuelle Daten anzeigt
                try {
                    // The status is corrected before loading so the dialog shows current data. A
                    // failure here is only logged and the dialog still opens.
                    hauptauftragService.korrigiereStatus(hauptauftragId);
                } catch (java.sql.SQLException ex) {
                    logger.logError("Fehler beim Aktualisieren des Hauptauftrag-Status", ex);
                } catch (Exception e) {
                    logger.logWarning("Fehler beim Aktualisieren des Hauptauftrag-Status: " + e.getMessage());
                }
                // Hole KundenNr aus dem Hauptauftrag
                int kundenId = -1;
                // -1 means "not found". A lookup that throws also leaves -1, and the dialog then
                // aborts with a message. The customer ID is needed later by the manual-create
                // dialog.
                try {
                    kundenId = hauptauftragService.getKundenId(hauptauftragId);
                } catch (java.sql.SQLException e) {
                    logger.logError("Fehler beim Laden der Kunden-ID", e);
                }
                // This final copy lets the create button's lambda capture the customer ID.
                final int finalKundenId = kundenId;
                if (finalKundenId == -1) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler: KundenNr für Auftrag " + hauptauftragId + " nicht gefunden.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                List<AuftragDTO> subauftraegeDTOs = auftragService.findByHauptauftrag(hauptauftragId);
                // The DTOs are copied into maps keyed by the names read below. The upper-case
                // fallback keys are consulted only when the mixed-case value is null.
                List<Map<String, Object>> subauftraege = new java.util.ArrayList<>();
                for (AuftragDTO sub : subauftraegeDTOs) {
                    java.util.Map<String, Object> subMap = new java.util.HashMap<>();
                    subMap.put("Auftrag_ID", sub.getAuftragId());
                    subMap.put("Rohstoff", sub.getRohstoff());
                    subMap.put("Status", sub.getStatus());
                    subMap.put("Verarbeitung", sub.getVerarbeitung());
                    subMap.put("Filtration", sub.getFiltration());
                    subMap.put("Datum", sub.getDatum());
                    subMap.put("DeleteStatus", sub.getDeleteStatus());
                    subauftraege.add(subMap);
                }

                // These maps are captured by the renderers, the mouse listener and the refresh
                // lambda. The refresh clears and refills them in place, so they must stay the same
                // instances for the whole life of the dialog.
                Map<Integer, String> subDeleteStatusMap = new java.util.HashMap<>();
                Map<Integer, String> subBemerkungMap = new java.util.HashMap<>();
                Map<Integer, String> subProduzentBemerkungMap = new java.util.HashMap<>();
                // Gesperrt-Status wird fuer alle Subs auf einmal ermittelt statt pro Sub
                Map<Integer, Boolean> subGesperrtMap = new java.util.HashMap<>();
                for (AuftragDTO sub : subauftraegeDTOs) {
                    int id = (int)sub.getAuftragId();
                    subDeleteStatusMap.put(id, sub.getDeleteStatus());
                    // A null customer note is stored as "", so the renderer can call trim without
                    // a null check.
                    subBemerkungMap.put(id, sub.getBemerkung() != null ? sub.getBemerkung() : "");
                    try {
                        String prodBem = produktionService.getProduzentenBemerkungByAuftrag(sub.getAuftragId());
                        subProduzentBemerkungMap.put(id, prodBem != null ? prodBem : "");
                    } catch (Exception e) {
                        subProduzentBemerkungMap.put(id, "");
                    }
                }
                try {
                    // The lock status is loaded in bulk for all subs. If that fails, putIfAbsent
                    // sets every sub still missing to false (not locked) and keeps any entries
                    // filled before the failure.
                    produktionService.fuelleSubGesperrtMap(subGesperrtMap, hauptauftragId, subauftraegeDTOs);
                } catch (Exception e) {
                    logger.logWarning("Bulk-Laden des Gesperrt-Status fehlgeschlagen: " + e.getMessage());
                    for (AuftragDTO sub : subauftraegeDTOs) {
                        subGesperrtMap.putIfAbsent((int) sub.getAuftragId(), false);
                    }
                }

                String dialogTitle = "Produktionspositionen für Auftrag " + hauptauftragId;
                // The dialog is modal, so code after setVisible runs only once it has closed.
                JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), dialogTitle, true);
                dialog.setMinimumSize(new java.awt.Dimension(SUBAUFTRAEGE_DIALOG_MIN_W, SUBAUFTRAEGE_DIALOG_MIN_H));
                dialog.setResizable(true);
                dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                if (UIUtils.ICON != null) dialog.setIconImage(UIUtils.getAppIconImage());
                TaskbarIconManager.setAppIcon(dialog);
                JPanel root = new JPanel(new BorderLayout(0, 0));
                root.setBackground(DesignTokens.BG_SURFACE);
                root.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

                // A single-element array lets the lambdas replace the reference. At most one
                // comments popover is open at a time.
                PostenBemerkungenPopover[] openPopover = { null };
                // The popover is disposed before the dialog so it does not outlive it. Every close
                // path (button, ESC, completion, manual create) runs this.
                final java.lang.Runnable closeDialog = () -> {
                    if (openPopover[0] != null) {
                        openPopover[0].dispose();
                        openPopover[0] = null;
                    }
                    dialog.setVisible(false);
                    dialog.dispose();
                };

                JPanel headerPanel = new JPanel(new BorderLayout(8, 0));
                headerPanel.setOpaque(true);
                headerPanel.setBackground(DesignTokens.BG_SURFACE);
                headerPanel.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 12));
                JLabel headerTitle = new JLabel(dialogTitle);
                headerTitle.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.BOLD));
                headerPanel.add(headerTitle, BorderLayout.WEST);
                JPanel menuPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
                menuPanel.setOpaque(false);
                JButton menuButton = new JButton();
                ImageIcon menuIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/menu-dots.svg", 20, 20);
                if (menuIcon != null) {
                    menuButton.setIcon(menuIcon);
                } else {
                    menuButton.setText("\u22EE");
                }
                menuButton.setPreferredSize(new java.awt.Dimension(30, 30));
                menuButton.setFocusPainted(false);
                menuButton.setContentAreaFilled(false);
                menuButton.setBorderPainted(false);
                final JPopupMenu dropdownMenu = new JPopupMenu();
                final JMenuItem geloeschteProduktionenItem = new JMenuItem("Gelöschte Produktionen anzeigen");
                dropdownMenu.add(geloeschteProduktionenItem);
                // This flag is shared by the menu toggle and the cell renderer. The renderer
                // colours deleted or archived rows only while it is true.
                final boolean[] geloeschteProduktionenSichtbar = {false};
                menuButton.addActionListener(e -> {
                    dropdownMenu.show(menuButton, 0, menuButton.getHeight());
                });
                menuPanel.add(menuButton);
                // In view-only mode the menu is hidden, so deleted productions cannot be shown
                // there.
                menuButton.setVisible(nurAnschauenMode ? false : true);
                headerPanel.add(menuPanel, BorderLayout.EAST);
                root.add(headerPanel, BorderLayout.NORTH);
                dialog.setContentPane(root);

                javax.swing.table.DefaultTableModel subModel = new javax.swing.table.DefaultTableModel() {
                    @Override
                    public boolean isCellEditable(int row, int column) {
                        // Cells are never editable, so a double-click reaches the mouse listener
                        // and opens the edit dialog instead of a cell editor.
                        return false; // Alle Zellen sind nicht editierbar
                    }
                };
                // The column order is a contract: 0 ID, 1 status, 2 date, 3 Rohstoff, 4
                // Verarbeitung, 5 Filtration, 6 actions. The refresh lambda, the renderers and the
                // mouse listener address cells by these fixed indices.
                subModel.setColumnIdentifiers(new String[]{"Posten Nr.", "Status", "Datum", "Rohstoff", "Verarbeitung", "Filtration", "..."});
                JTable subTabelle = new JTable(subModel);
                subTabelle.getColumnModel().getColumn(SUBAUFTRAG_COLUMN_STATUS).setCellRenderer(new ProduktionStatusBadgeCellRenderer());
                subTabelle.getColumnModel().getColumn(SUBAUFTRAG_COLUMN_STATUS).setMinWidth(130);
                subTabelle.getColumnModel().getColumn(SUBAUFTRAG_COLUMN_STATUS).setPreferredWidth(140);
                subTabelle.getColumnModel().getColumn(4).setMinWidth(150);
                subTabelle.getColumnModel().getColumn(4).setPreferredWidth(170);

                Color geloeschtFarbe = COLOR_DELETED_BACKGROUND;
                // Renderer für farbliche Markierung gelöschter Zeilen (wird später gesetzt)
                // Renderer für die Aktionen-Spalte
                int aktionenSpalte = subTabelle.getColumnCount() - 1;
                // A single panel and set of buttons is reused for every row. Visibility, icon,
                // tooltip and background are therefore set on every call, so no state carries over
                // from the previously rendered row.
                subTabelle.getColumnModel().getColumn(aktionenSpalte).setCellRenderer(new javax.swing.table.DefaultTableCellRenderer() {
                    private javax.swing.JPanel panel;
                    private javax.swing.JButton sperrenButton;
                    private javax.swing.JButton bemerkungButton;
                    private javax.swing.JButton menuDotsButton;
                    
                    // Icons: Sperren, Bemerkung (inaktiv/aktiv)
                    private ImageIcon sperrenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/lock.svg", 16, 16);
                    private ImageIcon bemerkungIcon = SvgLoader.loadSvgIconSingle("/rsc/Icon/svg/comment-alt inactive.svg", 16, 16);
                    private ImageIcon bemerkungAktivIcon = SvgLoader.loadSvgIconSingle("/rsc/Icon/svg/comment-alt.svg", 16, 16);
                    
                    {
                        // Only the comment button and the menu button go into the row, in this
                        // order. Counting from the right, index 0 is the menu dots and index 1 is
                        // the comment icon. The mouse listener's hit test with two icons depends
                        // on this order.
                        javax.swing.JPanel iconsRow = new javax.swing.JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
                        sperrenButton = UIUtils.createTableCellIconButton(sperrenIcon, "🔒", 20);
                        sperrenButton.setToolTipText("Abgeschlossene Produktion");
                        sperrenButton.setVisible(false);
                        
                        bemerkungButton = UIUtils.createTableCellIconButton(bemerkungIcon, "💬", 20);
                        menuDotsButton = UIUtils.createTableCellMenuDotsButton(20);
                        
                        iconsRow.add(bemerkungButton);
                        iconsRow.add(menuDotsButton);

                        panel = UIUtils.wrapTableActionIconsVerticallyCentered(iconsRow);
                    }
                    @Override
                    public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        boolean istGeloescht = false;
                        boolean istGesperrt = false;
                        boolean hatBemerkung = false;
                        String bemerkung = "";
                        java.awt.Color hintergrundFarbe = table.getBackground();

                        // Hole Auftrag-ID nur wenn Zeile existiert (nicht bei Leertabellen)
                        try {
                            // The row must exist in the table before the model is read. Any error
                            // while reading it leaves the defaults: not deleted, not locked, no
                            // note.
                            if (row >= 0 && row < table.getRowCount()) {
                                // The view index is converted to a model index before the ID is
                                // read from column 0.
                                int modelRowSub = table.convertRowIndexToModel(row);
                                Object auftragIdObj = table.getModel().getValueAt(modelRowSub, SUBAUFTRAG_COLUMN_AUFTRAG_ID);
                                if (auftragIdObj != null) {
                                    int auftragId = ((Number) auftragIdObj).intValue();
                                    
                                    // Prüfe ob gelöscht
                                    String deleteStatus = subDeleteStatusMap.get(auftragId);
                                    // Both "deleted" and "archived" count as removed here, in the
                                    // other renderer, in the filters and in the context menu.
                                    if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                                        istGeloescht = true;
                                        hintergrundFarbe = geloeschtFarbe;
                                    }
                                    
                                    // Prüfe ob gesperrt (aus Map)
                                    istGesperrt = Boolean.TRUE.equals(subGesperrtMap.get(auftragId));
                                    
                                    // Prüfe ob Bemerkung vorhanden (Kunden- oder Produzentenbemerkung)
                                    bemerkung = subBemerkungMap.getOrDefault(auftragId, "");
                                    String produzentBem = subProduzentBemerkungMap.getOrDefault(auftragId, "");
                                    // Either a customer note or a producer note marks the comment
                                    // icon as active. The tooltip prefers the customer note and
                                    // falls back to the producer note.
                                    hatBemerkung = (bemerkung != null && !bemerkung.trim().isEmpty()) || 
                                                      (produzentBem != null && !produzentBem.trim().isEmpty());
                                    
                                    // Verwende Produzentenbemerkung für Tooltip falls keine Kundenbemerkung vorhanden
                                    if (hatBemerkung && (bemerkung == null || bemerkung.trim().isEmpty())) {
                                        bemerkung = produzentBem;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Ignoriere Fehler bei der Statusermittlung
                        }

                        // Setze Sichtbarkeit der Buttons
                        sperrenButton.setVisible(istGesperrt);
                        
                        // Setze Icon und Tooltip für Bemerkung (aktiv wenn Bemerkung vorhanden)
                        if (hatBemerkung && bemerkungAktivIcon != null) {
                            // The icon falls back in steps. The active icon is used if there is a
                            // note, then the inactive icon, then a text glyph if neither SVG
                            // loaded.
                            bemerkungButton.setIcon(bemerkungAktivIcon);
                            bemerkungButton.setText(null);
                            String tooltip = bemerkung;
                            bemerkungButton.setToolTipText(tooltip);
                        } else if (bemerkungIcon != null) {
                            bemerkungButton.setIcon(bemerkungIcon);
                            bemerkungButton.setText(null);
                            bemerkungButton.setToolTipText(null);
                        } else {
                            bemerkungButton.setIcon(null);
                            bemerkungButton.setText(hatBemerkung ? "💬" : "");
                            bemerkungButton.setToolTipText(hatBemerkung ? bemerkung : null);
                        }

                        // Selection colour takes precedence over the deleted tint, so a selected
                        // deleted row looks like any selected row.
                        java.awt.Color bg = isSelected ? table.getSelectionBackground() : hintergrundFarbe;
                        panel.setBackground(bg);
                        sperrenButton.setBackground(bg);
                        bemerkungButton.setBackground(bg);
                        menuDotsButton.setBackground(bg);
                        return panel;
                    }
                });
                // Setze Spaltenbreite für Aktionen
                subTabelle.getColumnModel().getColumn(aktionenSpalte).setMinWidth(70);
                subTabelle.getColumnModel().getColumn(aktionenSpalte).setPreferredWidth(80);
                subTabelle.getColumnModel().getColumn(aktionenSpalte).setMaxWidth(100);

                // Debug: Logge die verfügbaren Schlüssel mit Log-Level DEBUG
                if (!subauftraege.isEmpty()) {
                    logger.logDebug("Subauftrag verfügbare Schlüssel: " + subauftraege.get(0).keySet());
                }

                // The initial fill skips deleted and archived subs. They appear only after the
                // dropdown toggle appends them.
                for (Map<String, Object> subauftrag : subauftraege) {
                    // Prüfe ob der Auftrag gelöscht oder archiviert ist - wenn ja, nicht anzeigen
                    Object deleteStatusObj = subauftrag.get("DeleteStatus");
                    String deleteStatus = null;
                    if (deleteStatusObj != null) {
                        deleteStatus = deleteStatusObj.toString();
                    }
                    // Nur nicht-gelöschte/nicht-archivierte Aufträge anzeigen
                    // (Gelöschte Produktionen können über das Dropdown-Menü angezeigt werden)
                    if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                        continue;
                    }
                    
                    // Versuche verschiedene Namenskonventionen
                    Object auftragId = subauftrag.get("Auftrag_ID");
                    if (auftragId == null) auftragId = subauftrag.get("AUFTRAG_ID");

                    Object art = subauftrag.get("Rohstoff");
                    if (art == null) art = subauftrag.get("ART");

                    Object haltbarkeit = subauftrag.get("Verarbeitung");
                    if (haltbarkeit == null) haltbarkeit = subauftrag.get("VERARBEITUNG");

                    Object verarbeitung = subauftrag.get("Filtration");
                    if (verarbeitung == null) verarbeitung = subauftrag.get("FILTRATION");

                    Object datumObj = subauftrag.get("Datum");
                    if (datumObj == null) datumObj = subauftrag.get("DATUM");
                    
                    // Timestamp and java.sql.Date values are shown as a formatted local date. Any
                    // other type falls back to toString, and a missing date shows as "".
                    String datum = "";
                    if (datumObj != null) {
                        if (datumObj instanceof java.sql.Timestamp) {
                            datum = Config.formatDateForDisplay(((java.sql.Timestamp)datumObj).toLocalDateTime().toLocalDate());
                        } else if (datumObj instanceof java.sql.Date) {
                            datum = Config.formatDateForDisplay(((java.sql.Date)datumObj).toLocalDate());
                        } else {
                            datum = datumObj.toString();
                        }
                    }

                    Object status = subauftrag.get("Status");
                    if (status == null) status = subauftrag.get("STATUS");

                    // The values follow the column order. The variables haltbarkeit and
                    // verarbeitung carry the Verarbeitung and Filtration values for columns 4 and
                    // 5.
                    subModel.addRow(new Object[]{
                            auftragId,
                            status != null ? status : "",
                            datum,
                            art != null ? art : "",
                        haltbarkeit != null ? haltbarkeit : "",
                            verarbeitung != null ? verarbeitung : "",
                            ""
                    });
                }

                // Konsistente Container für Tabelle/Placeholder
                JPanel centerPanel = new JPanel(new BorderLayout());
                centerPanel.setOpaque(true);
                centerPanel.setBackground(DesignTokens.BG_SURFACE);
                
                // Wenn keine Daten vorhanden sind, zeige Placeholder-Label mit Lkw-Icon
                if (subauftraege.isEmpty()) {
                    Icon lkwIcon = loadLkwIcon(48, 48);
                    JLabel placeholderLabel = new JLabel("Keine Produktionspositionen für diesen Auftrag gefunden.", lkwIcon, JLabel.CENTER);
                    placeholderLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
                    placeholderLabel.setVerticalTextPosition(JLabel.BOTTOM);
                    placeholderLabel.setHorizontalTextPosition(JLabel.CENTER);
                    placeholderLabel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
                    centerPanel.add(placeholderLabel, BorderLayout.CENTER);
                    centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 8, 16));
                    root.add(centerPanel, BorderLayout.CENTER);
                } else {
                    // Tabelle mit ScrollPane hinzufügen
                    UIUtils.applyCatalogTableChrome(subTabelle);
                    // Höhe sichtbarer Zeilen begrenzen: maximal 5 Datenreihen
                    int rh = Math.max(subTabelle.getRowHeight(), 26);
                    int vpH = rh * SUBAUFTRAEGE_TABLE_SICHTBARE_ZEILEN + 8;
                    subTabelle.setPreferredScrollableViewportSize(new java.awt.Dimension(SUBAUFTRAEGE_TABLE_VP_W, vpH));
                    JScrollPane scroll = new JScrollPane(subTabelle);
                    scroll.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
                    centerPanel.add(scroll, BorderLayout.CENTER);
                    centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 8, 16));
                    root.add(centerPanel, BorderLayout.CENTER);
                }
                
                // Hilfsvariable für Tabellen-Model-Zugriff in Action-Listenern
                javax.swing.table.DefaultTableModel finalSubModel = subModel;
                // Hilfsvariable für Dialog-Zugriff in Action-Listenern
                JDialog finalDialog = dialog;
                // Zugriff für Umschalten zwischen Tabelle und Platzhalter
                JPanel finalCenterPanel = centerPanel;

                // DB-Werte der Subaufträge in die Tabelle übernehmen (Statusänderungen ohne Voll-Rebuild)
                java.lang.Runnable aktualisiereSubauftraegeAusDb = () -> {
                    try {
                        List<AuftragDTO> subs = auftragService.findByHauptauftrag(hauptauftragId);
                        subDeleteStatusMap.clear();
                        subBemerkungMap.clear();
                        subProduzentBemerkungMap.clear();
                        subGesperrtMap.clear();
                        java.util.Map<Integer, AuftragDTO> byId = new java.util.HashMap<>();
                        for (AuftragDTO sub : subs) {
                            int id = (int) sub.getAuftragId();
                            byId.put(id, sub);
                            subDeleteStatusMap.put(id, sub.getDeleteStatus());
                            subBemerkungMap.put(id, sub.getBemerkung() != null ? sub.getBemerkung() : "");
                            try {
                                String pb = produktionService.getProduzentenBemerkungByAuftrag(sub.getAuftragId());
                                subProduzentBemerkungMap.put(id, pb != null ? pb : "");
                            } catch (Exception ignore) {
                                subProduzentBemerkungMap.put(id, "");
                            }
                        }
                        try {
                            produktionService.fuelleSubGesperrtMap(subGesperrtMap, hauptauftragId, subs);
                        } catch (Exception ex) {
                            logger.logWarning("Bulk-Laden des Gesperrt-Status fehlgeschlagen: " + ex.getMessage());
                            for (AuftragDTO sub : subs) {
                                subGesperrtMap.putIfAbsent((int) sub.getAuftragId(), false);
                            }
                        }
                        for (int r = 0; r < finalSubModel.getRowCount(); r++) {
                            Object idObj = finalSubModel.getValueAt(r, SUBAUFTRAG_COLUMN_AUFTRAG_ID);
                            if (idObj == null) continue;
                            int aid;
                            if (idObj instanceof Number) {
                                aid = ((Number) idObj).intValue();
                            } else if (idObj instanceof String) {
                                // A non-numeric String ID throws here and is caught by the outer
                                // catch, which stops updating the remaining rows.
                                aid = Integer.parseInt((String) idObj);
                            } else {
                                continue;
                            }
                            AuftragDTO sub = byId.get(aid);
                            if (sub == null) continue;
                            finalSubModel.setValueAt(sub.getStatus() != null ? sub.getStatus() : "", r, SUBAUFTRAG_COLUMN_STATUS);
                            finalSubModel.setValueAt(sub.getRohstoff() != null ? sub.getRohstoff() : "", r, 3);
                            finalSubModel.setValueAt(sub.getVerarbeitung() != null ? sub.getVerarbeitung() : "", r, 4);
                            finalSubModel.setValueAt(sub.getFiltration() != null ? sub.getFiltration() : "", r, 5);
                            if (finalSubModel.getColumnCount() > 2) {
                                String datum = "";
                                if (sub.getDatum() != null) {
                                    // getDatum is read as a Timestamp and reduced to its local
                                    // date for display.
                                    datum = Config.formatDateForDisplay(sub.getDatum().toLocalDateTime().toLocalDate());
                                }
                                finalSubModel.setValueAt(datum, r, SUBAUFTRAG_COLUMN_DATUM);
                            }
                        }
                        subTabelle.repaint();
                    } catch (Exception ex) {
                        logger.logError("Fehler beim Aktualisieren der Produktionspositions-Übersicht", ex);
                    }
                };

                // Renderer für Subauftraege-Tabelle
                subTabelle.setDefaultRenderer(Object.class, new javax.swing.table.DefaultTableCellRenderer() {
                    @Override
                    public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        java.awt.Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        
                        // Wenn gelöschte Produktionen sichtbar sind, färbe gelöschte Zeilen
                        if (geloeschteProduktionenSichtbar[0]) {
                            try {
                                Object auftragIdObj = table.getModel().getValueAt(row, SUBAUFTRAG_COLUMN_AUFTRAG_ID);
                                if (auftragIdObj != null) {
                                    int auftragId = ((Number) auftragIdObj).intValue();
                                    String deleteStatus = subDeleteStatusMap.get(auftragId);
                                    if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                                        c.setBackground(geloeschtFarbe);
                                        c.setForeground(java.awt.Color.BLACK);
                                        return c;
                                    }
                                }
                            } catch (Exception e) {
                                // Ignoriere Fehler
                            }
                        }
                        
                        // Standard-Farben
                        if (isSelected) {
                            c.setBackground(table.getSelectionBackground());
                            c.setForeground(table.getSelectionForeground());
                        } else {
                            c.setBackground(table.getBackground());
                            c.setForeground(table.getForeground());
                        }
                        return c;
                    }
                });
                
                // Lambda für das Laden gelöschter Produktionen
                java.lang.Runnable ladeGeloeschteProduktionenAction = () -> {
                    try {
                        // Lade alle Subaufträge inkl. gelöschte
                        List<AuftragDTO> alleSubauftraege = auftragService.findByHauptauftrag(hauptauftragId);
                        List<AuftragDTO> geloeschteSubauftraege = new java.util.ArrayList<>();
                        
                        for (AuftragDTO sub : alleSubauftraege) {
                            String deleteStatus = sub.getDeleteStatus();
                            if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                                geloeschteSubauftraege.add(sub);
                            }
                        }
                        
                        // Füge gelöschte Subaufträge zur Tabelle hinzu
                        for (AuftragDTO sub : geloeschteSubauftraege) {
                            // Prüfe ob bereits eine Zeile mit dieser Auftrag-ID existiert
                            boolean bereitsVorhanden = false;
                            for (int i = 0; i < finalSubModel.getRowCount(); i++) {
                                Object auftragIdObj = finalSubModel.getValueAt(i, SUBAUFTRAG_COLUMN_AUFTRAG_ID);
                                if (auftragIdObj != null) {
                                    int auftragId = ((Number) auftragIdObj).intValue();
                                    if (auftragId == sub.getAuftragId()) {
                                        bereitsVorhanden = true;
                                        break;
                                    }
                                }
                            }
                            
                            if (!bereitsVorhanden) {
                                String datum = "";
                                if (sub.getDatum() != null) {
                                    datum = Config.formatDateForDisplay(sub.getDatum().toLocalDateTime().toLocalDate());
                                }
                                
                                finalSubModel.addRow(new Object[]{
                                    sub.getAuftragId(),
                                    sub.getStatus() != null ? sub.getStatus() : "",
                                    datum,
                                    sub.getRohstoff() != null ? sub.getRohstoff() : "",
                                    sub.getVerarbeitung() != null ? sub.getVerarbeitung() : "",
                                    sub.getFiltration() != null ? sub.getFiltration() : "",
                                    ""
                                });
                            }
                        }
                        
                    } catch (java.sql.SQLException e) {
                        logger.logError("Fehler beim Laden der gelöschten Produktionen", e);
                        JOptionPane.showMessageDialog(finalDialog, 
                            "Fehler beim Laden der gelöschten Produktionen: " + e.getMessage(), 
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                };
                
                // Lambda zum Entfernen gelöschter Produktionen
                java.lang.Runnable entferneGeloeschteProduktionenAction = () -> {
                    try {
                        // This walks the rows backwards so that removeRow does not shift rows not
                        // yet visited. Each row's delete status is read fresh from the database,
                        // one lookup per row. A row whose lookup returns null stays in the table.
                        for (int i = finalSubModel.getRowCount() - 1; i >= 0; i--) {
                            Object auftragIdObj = finalSubModel.getValueAt(i, SUBAUFTRAG_COLUMN_AUFTRAG_ID);
                            if (auftragIdObj != null) {
                                int auftragId = ((Number) auftragIdObj).intValue();
                                // Prüfe Status aus DB
                                AuftragDTO auftrag = auftragService.findById(auftragId);
                                if (auftrag != null) {
                                    String deleteStatus = auftrag.getDeleteStatus();
                                    if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                                        finalSubModel.removeRow(i);
                                    }
                                }
                            }
                        }
                    } catch (java.sql.SQLException e) {
                        logger.logError("Fehler beim Entfernen gelöschter Produktionen", e);
                    }
                };
                
                // Renderer für gelöschte Zeilen (wird von Dropdown-Menü verwendet)
                subTabelle.setDefaultRenderer(Object.class, new javax.swing.table.DefaultTableCellRenderer() {
                    @Override
                    public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        java.awt.Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        
                        // Wenn gelöschte Produktionen sichtbar sind, färbe gelöschte Zeilen
                        if (geloeschteProduktionenSichtbar[0]) {
                            try {
                                // Hole Auftrag-ID aus der ersten Spalte (für Subauftraege-Tabelle)
                                Object auftragIdObj = table.getModel().getValueAt(row, SUBAUFTRAG_COLUMN_AUFTRAG_ID);
                                if (auftragIdObj != null) {
                                    int auftragId = ((Number) auftragIdObj).intValue();
                                    String deleteStatus = subDeleteStatusMap.get(auftragId);
                                    if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                                        c.setBackground(geloeschtFarbe);
                                        c.setForeground(java.awt.Color.BLACK);
                                        return c;
                                    }
                                }
                            } catch (Exception e) {
                                // Ignoriere Fehler
                            }
                        }
                        
                        // Standard-Farben
                        if (isSelected) {
                            c.setBackground(table.getSelectionBackground());
                            c.setForeground(table.getSelectionForeground());
                        } else {
                            c.setBackground(table.getBackground());
                            c.setForeground(table.getForeground());
                        }
                        return c;
                    }
                });
                
                // Action-Listener für das Dropdown-Menü (entferne zuerst alle vorherigen)
                for (java.awt.event.ActionListener listener : geloeschteProduktionenItem.getActionListeners()) {
                    geloeschteProduktionenItem.removeActionListener(listener);
                }
                geloeschteProduktionenItem.addActionListener(e -> {
                    if (geloeschteProduktionenSichtbar[0]) {
                        // Ausblenden
                        geloeschteProduktionenSichtbar[0] = false;
                        geloeschteProduktionenItem.setText("Gelöschte Produktionen anzeigen");
                        // Hiding removes rows by their current database status. If nothing is
                        // left, the placeholder is rebuilt in the centre panel.
                        entferneGeloeschteProduktionenAction.run();
                        
                        // Wenn Tabelle jetzt leer ist, zeige Placeholder
                        if (finalSubModel.getRowCount() == 0) {
                            finalCenterPanel.removeAll();
                            finalCenterPanel.setBackground(Color.WHITE);
                            Icon lkwIcon = loadLkwIcon(48, 48);
                            JLabel placeholderLabel = new JLabel("Keine Produktionspositionen für diesen Auftrag gefunden.", lkwIcon, JLabel.CENTER);
                            placeholderLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
                            placeholderLabel.setVerticalTextPosition(JLabel.BOTTOM);
                            placeholderLabel.setHorizontalTextPosition(JLabel.CENTER);
                            placeholderLabel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
                            finalCenterPanel.add(placeholderLabel, BorderLayout.CENTER);
                            finalCenterPanel.revalidate();
                            finalCenterPanel.repaint();
                        }
                    } else {
                        // Einblenden
                        geloeschteProduktionenSichtbar[0] = true;
                        geloeschteProduktionenItem.setText("Gelöschte Produktionen ausblenden");
                        
                        // Wenn Tabelle leer war, zeige jetzt die Tabelle
                        if (subauftraege.isEmpty()) {
                            finalCenterPanel.removeAll();
                            JScrollPane scroll = new JScrollPane(subTabelle);
                            finalCenterPanel.add(scroll, BorderLayout.CENTER);
                            finalCenterPanel.revalidate();
                            finalCenterPanel.repaint();
                        }
                        
                        // Lade data
                        ladeGeloeschteProduktionenAction.run();
                        subTabelle.repaint();
                    }
                });

                // Einheitliche Footer-Aktionen
                JPanel footer = new JPanel(new BorderLayout(8, 0));
                UIUtils.applyStandardAdminDialogFooterStyle(footer);
                JPanel leftBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
                leftBtns.setOpaque(false);

                JButton btnErstellen = UIUtils.createAddButton("Posten erstellen", 160);
                // Saving a manually created production closes this dialog entirely and reloads the
                // main table, instead of adding a row in place.
                btnErstellen.addActionListener(e -> {
                    ManuelleProduktionDialog dialogManuell = new ManuelleProduktionDialog(lizenz);
                    UIUtils.fitAndCenterDialog(dialogManuell, dialog, 12);
                    dialogManuell.setKundenIdUndHauptauftragId(finalKundenId, hauptauftragId);
                    dialogManuell.setOnSpeichernCallback(() -> {
                        try {
                            closeDialog.run();
                            ladeHauptauftraege();
                            aktualisiereJournalNachProduktionsaenderung();
                        } catch (Exception ex) {
                            logger.logError("Fehler beim Schliessen nach Manueller Produktion", ex);
                        }
                    });
                    dialogManuell.setVisible(true);
                });

                JButton btnBearbeiten = UIUtils.createStandardAdminButton("Posten bearbeiten", 170);
                ImageIcon bearbeitenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-edit.svg", 14, 14);
                if (bearbeitenIcon != null) {
                    btnBearbeiten.setIcon(bearbeitenIcon);
                    btnBearbeiten.setHorizontalTextPosition(SwingConstants.RIGHT);
                    btnBearbeiten.setIconTextGap(6);
                }
                btnBearbeiten.addActionListener(e -> {
                    int selectedRow = subTabelle.getSelectedRow();
                    if (selectedRow == -1) {
                        JOptionPane.showMessageDialog(dialog, "Bitte wählen Sie zuerst einen Posten aus.", "Keine Auswahl", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    Object auftragIdObj = subModel.getValueAt(selectedRow, SUBAUFTRAG_COLUMN_AUFTRAG_ID);
                    // Typprüfung für Auftrag_ID
                    int auftragId;
                    // The ID may arrive as a Number or as a String. Any other type is logged and
                    // the edit is abandoned.
                    if (auftragIdObj instanceof Number) {
                        auftragId = ((Number) auftragIdObj).intValue();
                    } else if (auftragIdObj instanceof String) {
                        auftragId = Integer.parseInt((String) auftragIdObj);
                    } else {
                        logger.logError("Unerwarteter Typ für Auftrag_ID: " + auftragIdObj.getClass().getName(), new Exception("Invalid Auftrag_ID type"));
                        return;
                    }
                    ProduktionDialog prodDialog = new ProduktionDialog(auftragId, lizenz, dialog);
                    // After saving, the rows are refreshed in place and the dialog stays open. The
                    // work is deferred to the event thread so it runs after the editing dialog's
                    // own handling.
                    prodDialog.setOnSpeichernCallback(() -> SwingUtilities.invokeLater(() -> {
                        try {
                            aktualisiereSubauftraegeAusDb.run();
                            ladeHauptauftraege();
                            aktualisiereJournalNachProduktionsaenderung();
                        } catch (Exception ex) {
                            logger.logError("Fehler beim Neuladen der Haupttabelle nach Produktionsänderung", ex);
                        }
                    }));
                    // Completing a production closes this dialog. The main table reload is
                    // deferred until the close has been processed.
                    prodDialog.setOnAbschliessenCallback(() -> {
                        try {
                            // Schließe den Positionen-Dialog und lade die Haupttabelle neu
                            closeDialog.run();
                            SwingUtilities.invokeLater(() -> {
                                try {
                                    ladeHauptauftraege();
                                    aktualisiereJournalNachProduktionsaenderung();
                                } catch (Exception ex) {
                                    logger.logError("Fehler beim Neuladen der Haupttabelle nach Produktionsänderung", ex);
                                }
                            });
                        } catch (Exception ex) {
                            logger.logError("Fehler beim Abschliessen des ProduktionDialogs", ex);
                        }
                    });
                    prodDialog.setModal(true);
                    prodDialog.setVisible(true);
                });

                JButton btnDetails = UIUtils.createStandardAdminButton("Produktionsdetails", 170);
                ImageIcon detailsIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/document.svg", 14, 14);
                if (detailsIcon != null) {
                    btnDetails.setIcon(detailsIcon);
                    btnDetails.setHorizontalTextPosition(SwingConstants.RIGHT);
                    btnDetails.setIconTextGap(6);
                }
                btnDetails.addActionListener(e -> {
                    try {
                        // Details are refused while the table has no rows, including when only
                        // hidden deleted subs exist.
                        if (subModel.getRowCount() == 0) {
                            JOptionPane.showMessageDialog(dialog, "Keine Produktionspositionen für diesen Auftrag gefunden.", "Keine Daten", JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }
                        ProduktionsDetailsDialog prodDetailsDialog = new ProduktionsDetailsDialog(hauptauftragId, lizenz);
                        util.TaskbarIconManager.setAppIcon(prodDetailsDialog);
                        prodDetailsDialog.setLocationRelativeTo(dialog);
                        prodDetailsDialog.setVisible(true);
                    } catch (Exception ex) {
                        logger.logError("Fehler beim Öffnen der Produktionsdetails", ex);
                        JOptionPane.showMessageDialog(dialog,
                            "Fehler beim Öffnen der Produktionsdetails: " + ex.getMessage(),
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                });

                leftBtns.add(btnErstellen);
                leftBtns.add(btnBearbeiten);
                leftBtns.add(btnDetails);
                // View-only mode hides create and edit. Details and close stay available.
                if (nurAnschauenMode) {
                    btnErstellen.setVisible(false);
                    btnBearbeiten.setVisible(false);
                }
                footer.add(leftBtns, BorderLayout.WEST);

                JButton btnSchliessen = UIUtils.createCloseButton("Schliessen", 130);
                // The dialog is closed first, and the main table and journal are refreshed
                // afterwards on the event thread.
                btnSchliessen.addActionListener(e -> {
                    closeDialog.run();
                    SwingUtilities.invokeLater(() -> {
                        ladeHauptauftraege();
                        aktualisiereJournalNachProduktionsaenderung();
                    });
                });
                footer.add(btnSchliessen, BorderLayout.EAST);
                root.add(footer, BorderLayout.SOUTH);

                // Enter triggers Schliessen.
                dialog.getRootPane().setDefaultButton(btnSchliessen);

                // Prüfen, ob die Bearbeitung einer Produktion dieses Auftrags gesperrt ist
                boolean[] istGesperrt = new boolean[]{false};
                try {
                    for (AuftragDTO auftrag : subauftraegeDTOs) {
                        ProduktionDTO produktion = produktionService.findNeuesteByAuftrag(auftrag.getAuftragId());
                        if (produktion != null) {
                            long prodId = produktion.getProdId();
                            if (produktionService.istBearbeitungGesperrtFuerProduktion(prodId)) {
                                istGesperrt[0] = true;
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.logWarning("Fehler beim Prüfen der Freigabe-Status: " + ex.getMessage());
                }
                if (istGesperrt[0]) {
                    btnErstellen.setEnabled(false);
                    btnErstellen.setToolTipText("Auftrag ist abgeschlossen/verrechnet – vor Änderungen geschützt");
                    btnBearbeiten.setToolTipText("Bei abgeschlossenem/verrechnetem Auftrag nur Ansicht (keine Änderungen möglich)");
                }

                // Klick auf Aktions-Icons (Menü, Bemerkung); Doppelklick auf Zeile = Produktion bearbeiten (nur wenn nicht Anschauen-Modus)
                subTabelle.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        int row = subTabelle.rowAtPoint(e.getPoint());
                        int col = subTabelle.columnAtPoint(e.getPoint());
                        // Only clicks in the last column are treated as icon clicks. Clicks in
                        // other columns fall through to the double-click check.
                        if (row != -1 && col != -1 && col == subTabelle.getColumnCount() - 1) {
                            Rectangle cellRect = subTabelle.getCellRect(row, col, false);
                            int xInCell = e.getX() - cellRect.x;
                            int cellWidth = cellRect.width;
                            // The hit test counts the icons from the right edge of the cell: 0 is
                            // the menu dots and 1 is the comment icon, matching the order the
                            // renderer adds them. Any other value is a click beside the icons.
                            int iconIndex = UIUtils.tableActionIconIndexFromRight(xInCell, cellWidth, 2);
                            if (iconIndex == 0) {
                                // In view-only mode the menu icon is swallowed without opening
                                // anything.
                                if (nurAnschauenMode) {
                                    e.consume();
                                    return;
                                }
                                e.consume();
                                int modelRowSub = subTabelle.convertRowIndexToModel(row);
                                Object auftragIdObj = subModel.getValueAt(modelRowSub, SUBAUFTRAG_COLUMN_AUFTRAG_ID);
                                boolean istGeloescht = false;
                                boolean istGesperrt = false;

                                if (auftragIdObj != null) {
                                    int auftragId = ((Number) auftragIdObj).intValue();
                                    String deleteStatus = subDeleteStatusMap.get(auftragId);
                                    istGeloescht = (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus)));
                                    istGesperrt = Boolean.TRUE.equals(subGesperrtMap.get(auftragId));
                                }

                                ImageIcon mullIcon = SvgLoader.loadSvgIconSingle("/rsc/Icon/svg/trash.svg", 16, 16);
                                ImageIcon recycleIcon = SvgLoader.loadSvgIconSingle("/rsc/Icon/svg/recyceln.svg", 16, 16);
                                JPopupMenu menu = new JPopupMenu();

                                // Deleted rows offer restore and others offer delete, both through
                                // the same handler. For locked productions the delete item is
                                // disabled and carries a tooltip.
                                if (istGeloescht) {
                                    JMenuItem wiederherstellen = new JMenuItem("Wiederherstellen", recycleIcon);
                                    wiederherstellen.addActionListener(ev -> handleProduktionLoeschenInDialog(row, subModel, dialog,
                                            finalSubModel, finalCenterPanel, geloeschteProduktionenSichtbar, subTabelle));
                                    menu.add(wiederherstellen);
                                } else {
                                    JMenuItem loeschen = new JMenuItem("Löschen", mullIcon);
                                    loeschen.setEnabled(!istGesperrt);
                                    if (istGesperrt) {
                                        loeschen.setToolTipText("Produktion ist abgeschlossen – vor Änderungen geschützt");
                                    }
                                    loeschen.addActionListener(ev -> handleProduktionLoeschenInDialog(row, subModel, dialog,
                                            finalSubModel, finalCenterPanel, geloeschteProduktionenSichtbar, subTabelle));
                                    menu.add(loeschen);
                                }
                                menu.show(subTabelle, e.getX(), e.getY());
                                return;
                            }
                            if (iconIndex == 1) {
                                e.consume();
                                int modelRow = subTabelle.convertRowIndexToModel(row);
                                Object auftragIdObj = subModel.getValueAt(modelRow, SUBAUFTRAG_COLUMN_AUFTRAG_ID);
                                if (auftragIdObj != null) {
                                    int auftragId = ((Number) auftragIdObj).intValue();
                                    // A previous popover is closed first, so only one is open at a
                                    // time.
                                    if (openPopover[0] != null) {
                                        openPopover[0].dispose();
                                        openPopover[0] = null;
                                    }
                                    // The popover is anchored at the cell's top-right corner,
                                    // converted to screen coordinates and shifted 8 px to the
                                    // right.
                                    Rectangle cellRectScreen = subTabelle.getCellRect(row, col, true);
                                    Point cellOnScreen = new Point(
                                            cellRectScreen.x + cellRectScreen.width,
                                            cellRectScreen.y);
                                    SwingUtilities.convertPointToScreen(cellOnScreen, subTabelle);
                                    openPopover[0] = PostenBemerkungenPopover.showForPosten(
                                            dialog, subTabelle, auftragId,
                                            !nurAnschauenMode,
                                            (rolle, text) -> {
                                                if (rolle == PostenBemerkungenPopover.Rolle.KUNDE) {
                                                    subBemerkungMap.put(auftragId, text != null ? text : "");
                                                } else {
                                                    subProduzentBemerkungMap.put(auftragId, text != null ? text : "");
                                                }
                                                subTabelle.repaint();
                                            });
                                    if (openPopover[0] != null) {
                                        openPopover[0].setLocation(cellOnScreen.x + 8, cellOnScreen.y);
                                    }
                                }
                                return;
                            }
                            // Clicks in the actions column outside the icons are swallowed and
                            // never trigger editing.
                            e.consume();
                            return;
                        }
                        // Double-click goes through the edit button, so its selection and type
                        // checks apply here as well.
                        if (!nurAnschauenMode && e.getClickCount() == 2) {
                            btnBearbeiten.doClick();
                        }
                    }
                });

                // ESC = Dialog schliessen
                dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "closeSubauftraege");
                // ESC disposes the dialog. The windowClosed handler then performs the main table
                // reload.
                dialog.getRootPane().getActionMap().put("closeSubauftraege", new AbstractAction() {
                    public void actionPerformed(ActionEvent e) { closeDialog.run(); }
                });

                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Closing from the title bar runs the same close path as the button, then
                        // reloads the main table.
                        closeDialog.run();
                        SwingUtilities.invokeLater(() -> {
                            ladeHauptauftraege();
                            aktualisiereJournalNachProduktionsaenderung();
                        });
                    }
                    @Override
                    public void windowClosed(WindowEvent e) {
                        // This covers every path that disposes the dialog: the popover is removed
                        // and the main table reloaded.
                        if (openPopover[0] != null) {
                            openPopover[0].dispose();
                            openPopover[0] = null;
                        }
                        SwingUtilities.invokeLater(() -> {
                            ladeHauptauftraege();
                            aktualisiereJournalNachProduktionsaenderung();
                        });
                    }
                });

                dialog.pack();
                // Angepasste Dialog-Größe: Breite mindestens 960px, Höhe mindestens 400px
                java.awt.Dimension packed = dialog.getSize();
                java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
                int screenMargin = 40;
                int maxW = Math.min(SUBAUFTRAEGE_DIALOG_MAX_W, screen.width - screenMargin);
                int maxH = Math.min(SUBAUFTRAEGE_DIALOG_MAX_H, screen.height - screenMargin);
                // The size is clamped between the minimum and the screen or cap limits. On a
                // 1920x1080 screen, maxW = min(1200, 1880) = 1200 and maxH = min(640, 1040) = 640.
                // A packed size of 1000x300 becomes 1000x400.
                int w = Math.min(Math.max(packed.width, SUBAUFTRAEGE_DIALOG_MIN_W), maxW);
                int h = Math.min(Math.max(packed.height, SUBAUFTRAEGE_DIALOG_MIN_H), maxH);
                dialog.setSize(w, h);
                gui.ClientModalDimmer.install(dialog);
                dialog.setLocationRelativeTo(this);
                // The dialog is modal, so this call blocks until it is closed.
                dialog.setVisible(true);

            } catch (Exception ex) {
                // Any failure while building the dialog is logged and reported, and no dialog is
                // shown.
                logger.logError("Fehler beim Anzeigen der Produktionspositionen", ex);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Produktionspositionen: " + ex.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            }
        }

    /**
     * Admin view of the main orders. Model column 0 holds the multi-select checkbox and model column 1
     * the main order id, and every handler here relies on that layout. All row indexes passed in are
     * view indexes and are converted to model rows before the model is read.
     */

    /**
     * Returns the stored column if there is one. Otherwise it searches the visible columns, so it
     * finds nothing while the column is hidden and not yet stored.
     */
    private TableColumn findUebersichtAuswahlColumn() {
        if (uebersichtAuswahlSpalte != null) return uebersichtAuswahlSpalte;
        if (tabelle == null) return null;
        for (int i = 0; i < tabelle.getColumnModel().getColumnCount(); i++) {
            TableColumn c = tabelle.getColumnModel().getColumn(i);
            if (c.getModelIndex() == UEBERSICHT_COLUMN_AUSWAHL) return c;
        }
        return null;
    }

    private boolean istUebersichtAuswahlSpalteSichtbar() {
        if (uebersichtAuswahlSpalte == null || tabelle == null) return false;
        javax.swing.table.TableColumnModel cm = tabelle.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            if (cm.getColumn(i) == uebersichtAuswahlSpalte) return true;
        }
        return false;
    }

    /**
     * Only a DefaultTableColumnModel gets the column moved to the front. Any other column model
     * just appends it at the end and fixes the width here.
     */
    private void fuegeUebersichtAuswahlSpalteAmAnfangEin() {
        if (uebersichtAuswahlSpalte == null || istUebersichtAuswahlSpalteSichtbar()) return;
        javax.swing.table.TableColumnModel cm = tabelle.getColumnModel();
        if (!(cm instanceof javax.swing.table.DefaultTableColumnModel dcm)) {
            cm.addColumn(uebersichtAuswahlSpalte);
            final int w = 44;
            uebersichtAuswahlSpalte.setMaxWidth(w);
            uebersichtAuswahlSpalte.setMinWidth(w);
            uebersichtAuswahlSpalte.setPreferredWidth(w);
            uebersichtAuswahlSpalte.setWidth(w);
            return;
        }
        // Snapshot with the selection column first. Removing everything and re-adding in this
        // order is what puts it at view index 0.
        java.util.List<TableColumn> order = new java.util.ArrayList<>();
        order.add(uebersichtAuswahlSpalte);
        for (int i = 0; i < dcm.getColumnCount(); i++) {
            order.add(dcm.getColumn(i));
        }
        // Removes from the last index so the remaining indexes never shift during the loop.
        while (dcm.getColumnCount() > 0) {
            dcm.removeColumn(dcm.getColumn(dcm.getColumnCount() - 1));
        }
        for (TableColumn c : order) {
            dcm.addColumn(c);
        }
    }

    /**
     * Blendet die Auswahl-Spalte (Modell-Index 0) ein oder aus.
     * Eingeblendet wird sie links mit fester Breite 44 eingefügt, ausgeblendet wird sie aus dem Spaltenmodell entfernt.
     */
    private void applyUebersichtAuswahlSpaltenSichtbarkeit(boolean sichtbar) {
        // Captures the column the first time while it is still visible. After it is removed from
        // the column model it can only be reached through this field.
        if (uebersichtAuswahlSpalte == null && tabelle != null) {
            uebersichtAuswahlSpalte = findUebersichtAuswahlColumn();
        }
        if (uebersichtAuswahlSpalte == null || tabelle == null) return;
        if (sichtbar) {
            if (!istUebersichtAuswahlSpalteSichtbar()) {
                fuegeUebersichtAuswahlSpalteAmAnfangEin();
            }
            // Equal min, max and preferred width plus setResizable(false) pin the column at 44 px,
            // also when layout redistributes space.
            final int w = 44;
            uebersichtAuswahlSpalte.setMaxWidth(w);
            uebersichtAuswahlSpalte.setMinWidth(w);
            uebersichtAuswahlSpalte.setPreferredWidth(w);
            uebersichtAuswahlSpalte.setWidth(w);
            uebersichtAuswahlSpalte.setResizable(false);
            applyUebersichtAuswahlHeaderClearRenderer();
        } else if (istUebersichtAuswahlSpalteSichtbar()) {
            // Removes the column from the view only. The checkbox values in model column 0 stay.
            tabelle.removeColumn(uebersichtAuswahlSpalte);
        }
        // Without this the header keeps the old column widths until the next layout.
        if (tabelle.getTableHeader() != null) {
            tabelle.getTableHeader().resizeAndRepaint();
        }
        tabelle.doLayout();
        tabelle.repaint();
    }

    /**
     * Header nur mit Icon (SVG Cross-Circle); Klick auf den Header schaltet die Mehrfachauswahl über
     * {@link #installUebersichtAuswahlHeaderClearClickListener()} aus.
     */
    private void applyUebersichtAuswahlHeaderClearRenderer() {
        if (uebersichtAuswahlSpalte == null) return;
        if (uebersichtAuswahlClearIcon == null) {
            // Loaded once and reused for every later call.
            uebersichtAuswahlClearIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 16, 16);
        }
        // Empty header text, so the renderer shows only the icon.
        uebersichtAuswahlSpalte.setHeaderValue("");
        final java.awt.Color headerBg = DesignTokens.TABLE_HEADER_BG_ADMIN;
        final java.awt.Color headerFg = DesignTokens.TABLE_HEADER_FG_ADMIN;
        final String tip = UIUtils.formatAdminIconButtonTooltip(
                "Auswahl aufheben\nBeendet die Mehrfachauswahl und entfernt alle Häkchen.");
        // The tooltip sits on the label the renderer returns. The header has to be registered with
        // the ToolTipManager so it asks for that tooltip.
        uebersichtAuswahlSpalte.setHeaderRenderer(
                (javax.swing.table.TableCellRenderer) (table, value, isSelected, hasFocus, row, column) -> {
                    javax.swing.JLabel lab = new javax.swing.JLabel(uebersichtAuswahlClearIcon);
                    lab.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
                    lab.setOpaque(true);
                    lab.setBackground(headerBg);
                    lab.setForeground(headerFg);
                    lab.setToolTipText(tip);
                    lab.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                            javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                            javax.swing.BorderFactory.createEmptyBorder(6, 4, 6, 4)));
                    return lab;
                });
        if (tabelle != null && tabelle.getTableHeader() != null) {
            ToolTipManager.sharedInstance().registerComponent(tabelle.getTableHeader());
            tabelle.getTableHeader().repaint();
        }
    }

    /**
     * Klick auf den Header der Auswahl-Spalte beendet die Mehrfachauswahl; darüber erscheint ein Hand-Cursor.
     */
    private void installUebersichtAuswahlHeaderClearClickListener() {
        // The flag prevents stacked listeners. A second registration would run
        // exitUebersichtMultiSelectMode twice per click.
        if (uebersichtAuswahlHeaderClickInstalled || tabelle == null || tabelle.getTableHeader() == null) return;
        uebersichtAuswahlHeaderClickInstalled = true;
        final javax.swing.table.JTableHeader header = tabelle.getTableHeader();
        header.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (!uebersichtMultiSelectMode || !javax.swing.SwingUtilities.isLeftMouseButton(e)) return;
                int viewCol = header.columnAtPoint(e.getPoint());
                if (viewCol < 0) return;
                // Checks the model index, so the click still hits the selection column after
                // columns are reordered.
                if (tabelle.convertColumnIndexToModel(viewCol) == UEBERSICHT_COLUMN_AUSWAHL) {
                    exitUebersichtMultiSelectMode();
                }
            }
        });
        header.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseMoved(java.awt.event.MouseEvent e) {
                // Outside multi-select mode the header never shows the hand cursor.
                if (!uebersichtMultiSelectMode) {
                    header.setCursor(java.awt.Cursor.getDefaultCursor());
                    return;
                }
                int viewCol = header.columnAtPoint(e.getPoint());
                boolean overClear = viewCol >= 0 && tabelle.convertColumnIndexToModel(viewCol) == UEBERSICHT_COLUMN_AUSWAHL;
                header.setCursor(overClear
                        ? java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
                        : java.awt.Cursor.getDefaultCursor());
            }
        });
    }

    /**
     * Repeated calls only switch on the mode and column once. A viewRow of -1 or out of range
     * enters the mode without checking any row.
     */
    private void enterUebersichtMultiSelectMode(int viewRow) {
        if (!uebersichtMultiSelectMode) {
            uebersichtMultiSelectMode = true;
            applyUebersichtAuswahlSpaltenSichtbarkeit(true);
            if (btnExportieren != null) {
                btnExportieren.setToolTipText("Export der angehakten Aufträge");
            }
        }
        if (viewRow >= 0 && viewRow < tabelle.getRowCount()) {
            setUebersichtMultiSelectRow(viewRow, true);
            tabelle.setRowSelectionInterval(viewRow, viewRow);
        }
        tabelle.revalidate();
        tabelle.repaint();
        if (scrollPane != null) {
            scrollPane.revalidate();
            scrollPane.repaint();
        }
    }

    private void exitUebersichtMultiSelectMode() {
        // The ids are cleared before the sync, so the sync unchecks every row before the column is
        // hidden.
        uebersichtMultiSelectMode = false;
        uebersichtMultiSelectIds.clear();
        syncUebersichtCheckboxenAusAuswahl();
        applyUebersichtAuswahlSpaltenSichtbarkeit(false);
        if (tabelle != null && tabelle.getTableHeader() != null) {
            tabelle.getTableHeader().setCursor(java.awt.Cursor.getDefaultCursor());
        }
        if (btnExportieren != null) {
            btnExportieren.setToolTipText(LicenseChecker.istErpTransferAktiv(null)
                    ? "Export: Produktionsübersicht oder AgroOffice-XML"
                    : "Export: Produktionsübersicht");
        }
        tabelle.revalidate();
        tabelle.repaint();
    }

    /**
     * Toggles from the checkbox value stored in the model, not from the id set.
     */
    private void toggleUebersichtMultiSelectRow(int viewRow) {
        if (viewRow < 0 || viewRow >= tabelle.getRowCount()) return;
        int modelRow = tabelle.convertRowIndexToModel(viewRow);
        boolean currently = Boolean.TRUE.equals(modell.getValueAt(modelRow, UEBERSICHT_COLUMN_AUSWAHL));
        setUebersichtMultiSelectRow(viewRow, !currently);
    }

    /** Setzt die Checkbox-Spalte konsistent für eine View-Zeile. */
    private void setUebersichtMultiSelectRow(int viewRow, boolean selected) {
        if (viewRow < 0 || viewRow >= tabelle.getRowCount()) return;
        int modelRow = tabelle.convertRowIndexToModel(viewRow);
        modell.setValueAt(selected, modelRow, UEBERSICHT_COLUMN_AUSWAHL);
    }

    /**
     * Brings model column 0 in line with uebersichtMultiSelectIds. Only cells whose value differs
     * are written, so an unchanged table fires no events. Rows whose id does not give a positive
     * value stay unchecked.
     */
    private void syncUebersichtCheckboxenAusAuswahl() {
        if (modell == null) return;
        for (int r = 0; r < modell.getRowCount(); r++) {
            long id = toLongId(modell.getValueAt(r, UEBERSICHT_COLUMN_HAUPTAUFTRAG_ID));
            boolean checked = id > 0 && uebersichtMultiSelectIds.contains(id);
            Object cur = modell.getValueAt(r, UEBERSICHT_COLUMN_AUSWAHL);
            if (!Boolean.valueOf(checked).equals(cur)) {
                @SuppressWarnings("unchecked")
                java.util.Vector<Object> rowVec = (java.util.Vector<Object>) modell.getDataVector().get(r);
                rowVec.set(UEBERSICHT_COLUMN_AUSWAHL, checked);
                modell.fireTableCellUpdated(r, UEBERSICHT_COLUMN_AUSWAHL);
            }
        }
    }

    private void showUebersichtDruckMenu(JComponent invoker) {
        JPopupMenu druckMenu = new JPopupMenu();
        JMenuItem miLieferschein = new JMenuItem("Lieferschein");
        miLieferschein.addActionListener(ev -> {
            Integer hauptauftragId = resolveExportHauptauftragIdFuerLieferschein();
            if (hauptauftragId == null) {
                return;
            }
            exportHelper.oeffneLieferscheinDruckDialog(hauptauftragId, this::ladeHauptauftraege);
        });
        druckMenu.add(miLieferschein);
        druckMenu.show(invoker, 0, invoker.getHeight());
    }

    private void showUebersichtExportMenu(JComponent invoker) {
        JPopupMenu exportMenu = new JPopupMenu();
        JMenuItem miProduktionsuebersicht = new JMenuItem("Produktionsübersicht");
        miProduktionsuebersicht.addActionListener(ev -> exportHelper.zeigeExportZeitraumDialog());
        exportMenu.add(miProduktionsuebersicht);
        // AgroOffice/ERPTransfer-Export nur bei aktivem ERPTransfer laut LicenseChecker
        if (LicenseChecker.istErpTransferAktiv(null)) {
            // The count appears in the label only when more than one order is ticked.
            String label = (uebersichtMultiSelectMode && uebersichtMultiSelectIds.size() > 1)
                    ? "AgroOffice (ERPTransfer)… (" + uebersichtMultiSelectIds.size() + " Aufträge)"
                    : "AgroOffice (ERPTransfer)…";
            JMenuItem miAgroOffice = new JMenuItem(label);
            miAgroOffice.addActionListener(ev -> {
                if (erpTransferExportHelper == null) {
                    erpTransferExportHelper = new ErpTransferProduktionExportHelper(this);
                }
                // Ticked orders take priority over the table selection. Without ticks the selected
                // id is passed on as returned, including null.
                if (uebersichtMultiSelectMode && !uebersichtMultiSelectIds.isEmpty()) {
                    erpTransferExportHelper.starteExportFuerAuswahl(new ArrayList<>(uebersichtMultiSelectIds),
                            this::aktualisiereExportierteHauptauftraege);
                } else {
                    Integer hauptauftragId = leseSelektierteHauptauftragId();
                    erpTransferExportHelper.starteExport(hauptauftragId, this::aktualisiereExportierteHauptauftraege);
                }
            });
            exportMenu.addSeparator();
            exportMenu.add(miAgroOffice);
        }
        // The end-selection entry is offered only when at least one id is ticked.
        if (uebersichtMultiSelectMode && !uebersichtMultiSelectIds.isEmpty()) {
            exportMenu.addSeparator();
            JMenuItem miAuswahlBeenden = new JMenuItem("Auswahl beenden (Esc)");
            miAuswahlBeenden.addActionListener(ev -> exitUebersichtMultiSelectMode());
            exportMenu.add(miAuswahlBeenden);
        }
        exportMenu.show(invoker, 0, invoker.getHeight());
    }

    /**
     * In multi-select mode exactly one ticked order is required. Zero or several show an info
     * dialog and return null, and callers then do nothing.
     */
    private Integer resolveExportHauptauftragIdFuerLieferschein() {
        if (uebersichtMultiSelectMode) {
            if (uebersichtMultiSelectIds.size() != 1) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Der Lieferschein ist nur für genau einen ausgewählten Auftrag möglich.",
                        "Drucken",
                        JOptionPane.INFORMATION_MESSAGE);
                return null;
            }
            // Unboxes the long and narrows it to int, which keeps only the low 32 bits.
            return (int) (long) uebersichtMultiSelectIds.iterator().next();
        }
        return leseSelektierteHauptauftragId();
    }

    private void showUebersichtAktionenMenu(int row, MouseEvent e) {
        if (row < 0 || row >= tabelle.getRowCount()) return;
        int modelRow = tabelle.convertRowIndexToModel(row);
        Object hauptauftragIdObj = modell.getValueAt(modelRow, UEBERSICHT_COLUMN_HAUPTAUFTRAG_ID);
        if (hauptauftragIdObj == null) return;
        // Accepts a Number or its text form. Non-numeric text throws NumberFormatException.
        int hauptauftragId = (hauptauftragIdObj instanceof Number)
                ? ((Number) hauptauftragIdObj).intValue()
                : Integer.parseInt(hauptauftragIdObj.toString());
        boolean istGesperrt = Boolean.TRUE.equals(gesperrtCache.get(hauptauftragId));

        javax.swing.ImageIcon bearbeitenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-edit.svg", 16, 16);
        javax.swing.ImageIcon mullIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/trash.svg", 16, 16);

        JPopupMenu menu = new JPopupMenu();
        JMenuItem bearbeitenItem = new JMenuItem("Bearbeiten", bearbeitenIcon);
        bearbeitenItem.addActionListener(ev -> {
            tabelle.setRowSelectionInterval(row, row);
            handleRowSelection();
        });
        menu.add(bearbeitenItem);

        final JMenuItem loeschenItem;
        // Bulk delete is offered only when several orders are ticked and the clicked row is one of
        // them. That branch does not consult the lock cache.
        if (uebersichtMultiSelectMode && uebersichtMultiSelectIds.size() > 1
                && uebersichtMultiSelectIds.contains((long) hauptauftragId)) {
            loeschenItem = new JMenuItem("Ausgewählte löschen (" + uebersichtMultiSelectIds.size() + ")", mullIcon);
            loeschenItem.addActionListener(ev -> handleProduktionenLoeschen(new ArrayList<>(uebersichtMultiSelectIds)));
        } else {
            loeschenItem = new JMenuItem("Löschen", mullIcon);
            // A locked order cannot be deleted from this menu.
            loeschenItem.setEnabled(!istGesperrt);
            if (istGesperrt) {
                loeschenItem.setToolTipText("Löschen nicht möglich – Produktion ist abgeschlossen");
            }
            loeschenItem.addActionListener(ev -> handleProduktionLoeschen(row));
        }
        menu.add(loeschenItem);

        menu.show(tabelle, e.getX(), e.getY());
    }

    /**
     * Zeigt Popup mit Bemerkungen für einen Hauptauftrag
     * Delegiert an BemerkungenDialog
     */
    private void showBemerkungPopup(int row) {
        if (row < 0 || row >= tabelle.getRowCount()) return;
        
        int modelRow = tabelle.convertRowIndexToModel(row);
        Object hauptauftragIdObj = modell.getValueAt(modelRow, UEBERSICHT_COLUMN_HAUPTAUFTRAG_ID);
        
        if (hauptauftragIdObj == null) return;
        
        // Parses only the text form of the id. A non-numeric value throws NumberFormatException.
        int hauptauftragId = Integer.parseInt(hauptauftragIdObj.toString());
        
        BemerkungenDialog.showForHauptauftrag(this, hauptauftragId);
    }

    /**
     * Lädt ein PNG-Icon über den Klassenpfad (Multi-Resolution)
     * 
     * @param pngPath Der Pfad zum Icon (z.B. "rsc/Logo/bearbeiten.png")
     * @param width Die logische Breite des Icons
     * @param height Die logische Höhe des Icons
     * @return ImageIcon oder null wenn nicht gefunden
     */
    private ImageIcon loadPNGIcon(String pngPath, int width, int height) {
        // resourcePath always ends up without a leading slash and is used only in log messages.
        // The loader receives pngPath unchanged.
        String resourcePath = pngPath;
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        if (resourcePath.startsWith("/")) {
            resourcePath = resourcePath.substring(1);
        }
        logger.logDebug("Versuche Icon zu laden: " + resourcePath);
        ImageIcon icon = UIUtils.loadClasspathRasterIcon(pngPath, width, height);
        if (icon == null) {
            logger.logWarning("PNG-Datei nicht gefunden oder nicht lesbar: " + resourcePath + " (Pfad: " + pngPath + ")");
        } else {
            logger.logDebug("Icon geladen (Multi-Resolution): logisch " + width + "x" + height);
        }
        return icon;
    }

    /**
     * Erstellt ein Auge-Icon programmatisch
     * Zeichnet ein stilisiertes Auge mit Pupille und Glanzpunkt
     */
    private java.awt.Image createEyeIcon(int width, int height) {
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(
                width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            
            java.awt.Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, 
                java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING,
                java.awt.RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            
            // Transparenter Hintergrund
            g2d.setColor(new java.awt.Color(0, 0, 0, 0));
            g2d.fillRect(0, 0, width, height);
            
            // Blaue Farbe für das Auge
            g2d.setColor(new java.awt.Color(0, 102, 204));
            
            // One pixel narrower than the image so the right edge of the oval stays inside it.
            int eyeWidth = width - 1;
            int eyeHeight = (int)(height * 0.7);
            int eyeX = 0;
            int eyeY = (height - eyeHeight) / 2;
            
            // Zeichne Auge als Ellipse
            g2d.setStroke(new java.awt.BasicStroke(1.5f));
            g2d.drawOval(eyeX, eyeY, eyeWidth, eyeHeight);
            
            // Innere Pupille (dunkelblau)
            int pupilSize = Math.min(eyeWidth, eyeHeight) / 2;
            int pupilX = eyeX + (eyeWidth - pupilSize) / 2;
            int pupilY = eyeY + (eyeHeight - pupilSize) / 2;
            g2d.setColor(new java.awt.Color(0, 51, 102));
            g2d.fillOval(pupilX, pupilY, pupilSize, pupilSize);
            
            // Heller Glanzpunkt in der Pupille
            int highlightSize = Math.max(1, pupilSize / 4);
            g2d.setColor(new java.awt.Color(255, 255, 255, 200));
            g2d.fillOval(pupilX + pupilSize / 3, pupilY + pupilSize / 4, highlightSize, highlightSize);
            
            g2d.dispose();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Panel für Produktionsverwaltung und Abrechnung.
     * Administrative Ansicht zur Produktionsverwaltung.
     */
    
    /**
     * Handhabt das Löschen einer Produktion (mit Bestätigung)
     */
    private void handleProduktionLoeschen(int viewRow) {
        // A row index outside the current view is ignored.
        if (viewRow < 0 || viewRow >= tabelle.getRowCount()) {
            return;
        }

        // The view row must be mapped to the model row because the table can be sorted or
        // filtered. Column 1 of the model holds the Hauptauftrag ID.
        int modelRow = tabelle.convertRowIndexToModel(viewRow);
        long hauptauftragId = toLongId(modell.getValueAt(modelRow, UEBERSICHT_COLUMN_HAUPTAUFTRAG_ID));

        // A non-positive ID is treated as not found.
        if (hauptauftragId <= 0) {
            CommonUtils.showError(this, "Fehler: Auftrag-ID nicht gefunden.");
            return;
        }

        // In Liste wrappen für einheitliche Verarbeitung mit Multi-Delete
        handleProduktionenLoeschen(List.of(hauptauftragId));
    }

    /**
     * Löscht mehrere Aufträge mit einer einzigen Bestätigung.
     * Wird auch vom Einzel-Löschen aufgerufen.
     */
    private void handleProduktionenLoeschen(List<Long> hauptauftragIds) {
        // A null or empty list does nothing and shows no dialog.
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return;
        }

        // Schreibgeschützte Aufträge (abgeschlossen/verrechnet) herausfiltern
        List<Long> zuLoeschen = new ArrayList<>();
        List<Long> gesperrt = new ArrayList<>();
        for (Long haId : hauptauftragIds) {
            // Null or non-positive IDs are dropped silently and land in neither list. If every ID
            // is dropped, the user sees "Keine Aufträge zum Löschen."
            if (haId == null || haId <= 0) continue;
            // Gecachtes Ergebnis nutzen wenn vorhanden
            if (Boolean.TRUE.equals(gesperrtCache.get(haId.intValue()))) {
                gesperrt.add(haId);
                continue;
            }
            try {
                List<AuftragDTO> auftragDTOs = auftragService.findByHauptauftrag(haId.intValue());
                boolean blocked = false;
                // One blocked Auftrag locks the whole Hauptauftrag. For each Auftrag only its
                // newest production is checked, and an Auftrag without any production never
                // blocks.
                for (AuftragDTO auftrag : auftragDTOs) {
                    ProduktionDTO produktion =
                            produktionService.findNeuesteByAuftrag(auftrag.getAuftragId());
                    if (produktion != null && produktionService.istLoeschenGesperrtFuerProduktion(
                            produktion.getProdId())) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    gesperrt.add(haId);
                } else {
                    zuLoeschen.add(haId);
                }
            } catch (Exception ex) {
                logger.logWarning("Fehler beim Prüfen der Freigabe-Status: " + ex.getMessage());
                // Im Zweifel sperren
                gesperrt.add(haId);
            }
        }

        // The message tells apart nothing valid being selected from everything selected being
        // write-protected.
        if (zuLoeschen.isEmpty()) {
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    gesperrt.isEmpty()
                            ? "Keine Aufträge zum Löschen."
                            : "Die ausgewählten Aufträge sind schreibgeschützt (abgeschlossen oder verrechnet)\n"
                                    + "und können nicht gelöscht werden.",
                    "Löschen nicht möglich",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Bestätigungsdialog – ein Dialog für ALLE ausgewählten Aufträge
        String message;
        // With a single Auftrag the customer name is taken from the overview. An empty name leaves
        // out the "(Kunde: …)" part.
        if (zuLoeschen.size() == 1) {
            long haId = zuLoeschen.get(0);
            String kunde = findeKundennameInUebersicht(haId);
            message = "Möchten Sie wirklich den Auftrag " + haId;
            if (!kunde.isEmpty()) {
                message += " (Kunde: " + kunde + ")";
            }
            message += " und die damit verbundenen Produktionen löschen?";
        } else {
            message = "Möchten Sie wirklich " + zuLoeschen.size()
                    + " Aufträge und die damit verbundenen Produktionen löschen?";
        }
        // Skipped locked Aufträge are counted in the same confirmation, so the user confirms only
        // once.
        if (!gesperrt.isEmpty()) {
            message += "\n\n" + gesperrt.size()
                    + " Auftrag/Aufträge werden übersprungen (schreibgeschützt).";
        }
        if (!CommonUtils.showConfirm(this, message, "Produktion löschen")) {
            return;
        }

        // Alle bestätigten Aufträge löschen (Produktionen + Hauptauftrag)
        int geloeschtCountTotal = 0;
        int auftraegeOk = 0;
        List<String> fehler = new ArrayList<>();
        // Each ID has its own SQLException handler, so one failed Auftrag does not stop the
        // others. Productions are deleted before the Hauptauftrag is marked "deleted". If only the
        // status update fails, the deleted productions still count toward the total but
        // auftraegeOk is not raised.
        try {
            for (Long haId : zuLoeschen) {
                try {
                    geloeschtCountTotal +=
                            produktionService.loescheProduktionenByHauptauftrag(haId);
                    hauptauftragService.setzeDeleteStatus(haId, "deleted");
                    auftraegeOk++;
                } catch (SQLException e) {
                    logger.logError("Fehler beim Löschen von Hauptauftrag " + haId, e);
                    fehler.add("Auftrag " + haId + ": " + e.getMessage());
                }
            }
        } finally {
            // Multi-Select-Modus verlassen
            exitUebersichtMultiSelectMode();
            SwingUtilities.invokeLater(this::ladeHauptauftraege);
        }

        // Errors take precedence: the partial success count is reported together with every failed
        // ID. The production count is mentioned only when it is above zero.
        if (!fehler.isEmpty()) {
            CommonUtils.showError(this,
                    auftraegeOk + " Auftrag/Aufträge gelöscht, Fehler bei:\n• "
                            + String.join("\n• ", fehler));
        } else if (geloeschtCountTotal > 0) {
            CommonUtils.showSuccess(
                    this,
                    geloeschtCountTotal + " Produktion(en) und " + auftraegeOk
                            + " Auftrag/Aufträge erfolgreich gelöscht.");
        } else {
            CommonUtils.showSuccess(this, auftraegeOk + " Auftrag/Aufträge erfolgreich gelöscht.");
        }
    }
    
    /**
     * Findet den Kundennamen (nur Name, ohne Adresse) in der Übersichtstabelle für eine Hauptauftrag-ID.
     * @param hauptauftragId Die Hauptauftrag-ID
     * @return Der Kundenname (nur Name) oder leerer String, wenn nicht gefunden
     */
    private String findeKundennameInUebersicht(long hauptauftragId) {
        if (modell == null) {
            return "";
        }
        for (int r = 0; r < modell.getRowCount(); r++) {
            // Column 1 holds the Hauptauftrag ID and column 5 holds the customer. The first
            // matching row wins.
            if (toLongId(modell.getValueAt(r, UEBERSICHT_COLUMN_HAUPTAUFTRAG_ID)) == hauptauftragId) {
                Object kundeObj = modell.getValueAt(r, UEBERSICHT_COLUMN_KUNDE);
                if (kundeObj instanceof KundeZweiZeilenCellValue) {
                    return ((KundeZweiZeilenCellValue) kundeObj).getName();
                } else if (kundeObj != null) {
                    // Fallback: String-Anzeige, Name ist der Teil vor dem Komma
                    String kundeMitOrt = kundeObj.toString();
                    // Example: "Müller, Berlin" gives "Müller". With no comma, or a comma at index
                    // 0, the whole string is returned untrimmed.
                    int kommaIndex = kundeMitOrt.indexOf(",");
                    return kommaIndex > 0
                            ? kundeMitOrt.substring(0, kommaIndex).trim()
                            : kundeMitOrt;
                }
            }
        }
        return "";
    }
    
    
    /**
     * Löscht eine Produktion im Dialog oder stellt eine gelöschte wieder her
     */
    private void handleProduktionLoeschenInDialog(int row, DefaultTableModel subModel, JDialog dialog, DefaultTableModel finalSubModel, JPanel finalCenterPanel, boolean[] geloeschteProduktionenSichtbar, JTable subTabelle) {
        if (row < 0 || row >= subModel.getRowCount()) {
            return;
        }
        
        Object auftragIdObj = subModel.getValueAt(row, SUBAUFTRAG_COLUMN_AUFTRAG_ID);
        int auftragId;
        // Column 0 may hold the ID as a Number or as a String; a Number is narrowed with intValue.
        if (auftragIdObj instanceof Number) {
            auftragId = ((Number) auftragIdObj).intValue();
        } else if (auftragIdObj instanceof String) {
            auftragId = Integer.parseInt((String) auftragIdObj);
        } else {
            // Any other type is logged and the action is aborted without a dialog.
            logger.logError("Unerwarteter Typ für Auftrag_ID: " + auftragIdObj.getClass().getName(), new Exception("Invalid Auftrag_ID type"));
            return;
        }
        
        // Prüfen ob Löschen gesperrt ist
        try {
            ProduktionDTO produktion = produktionService.findNeuesteByAuftrag(auftragId);
            if (produktion != null) {
                long prodId = produktion.getProdId();
                // A non-null reason means deletion is locked, and that reason is shown to the user
                // as the message.
                String sperre = produktionService.begruendungLoeschenGesperrt(prodId);
                if (sperre != null) {
                    JOptionPane.showMessageDialog(dialog, sperre,
                        "Löschen nicht möglich", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
        } catch (Exception ex) {
            logger.logWarning("Fehler beim Prüfen der Freigabe-Status: " + ex.getMessage());
            JOptionPane.showMessageDialog(dialog, "Der Freigabe-Status konnte nicht geprüft werden: " + ex.getMessage(),
                "Löschen nicht möglich", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        try {
            AuftragDTO auftrag = auftragService.findById(auftragId);
            if (auftrag == null) {
                JOptionPane.showMessageDialog(dialog, "Produktion konnte nicht gefunden werden.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            String deleteStatus = auftrag.getDeleteStatus();
            // Both "deleted" and "archived" count as deleted, so for those rows this method
            // restores instead of deleting.
            boolean istGeloescht = deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus));
            
            if (istGeloescht) {
                int confirm = JOptionPane.showConfirmDialog(dialog, "Möchten Sie die Produktion " + auftragId + " wirklich wiederherstellen?", "Produktion wiederherstellen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (confirm == JOptionPane.YES_OPTION) {
                    try {
                        // The Auftrag is restored first. Then only those of its productions that
                        // are soft-deleted or archived are restored; the others stay untouched.
                        auftragService.wiederherstelleAuftrag(auftragId);
                        List<ProduktionDTO> produktionen = produktionService.findByAuftrag(auftragId);
                        for (ProduktionDTO prod : produktionen) {
                            if (IdFilterUtils.isSoftDeletedOrArchived(prod.getDeleteStatus(), prod.getArchiviertAm())) {
                                produktionService.wiederherstelleProduktion(prod.getProdId());
                            }
                        }
                        // The Auftrag is reloaded so column 1 shows the status stored after the
                        // change, not a value computed here.
                        auftrag = auftragService.findById(auftragId);
                        if (auftrag != null) {
                            subModel.setValueAt(auftrag.getStatus(), row, SUBAUFTRAG_COLUMN_STATUS);
                        }
                        JOptionPane.showMessageDialog(dialog, "Produktion " + auftragId + " wurde erfolgreich wiederhergestellt.", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                        SwingUtilities.invokeLater(() -> {
                            // After a restore the row is removed unconditionally, unlike the
                            // delete branch. The flag is a one-element array, so the value read
                            // here is the one current when the task runs.
                            finalSubModel.removeRow(row);
                            // The placeholder replaces the table only when no rows remain and
                            // deleted productions are hidden.
                            if (finalSubModel.getRowCount() == 0 && !geloeschteProduktionenSichtbar[0]) {
                                finalCenterPanel.removeAll();
                                finalCenterPanel.setBackground(Color.WHITE);
                                Icon lkwIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/truck-side.svg", 48, 48);
                                JLabel placeholderLabel = new JLabel("Keine Produktionspositionen für diesen Auftrag gefunden.", lkwIcon, JLabel.CENTER);
                                placeholderLabel.setFont(Config.getAppFont().deriveFont(java.awt.Font.PLAIN, 14f));
                                placeholderLabel.setVerticalTextPosition(JLabel.BOTTOM);
                                placeholderLabel.setHorizontalTextPosition(JLabel.CENTER);
                                placeholderLabel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
                                finalCenterPanel.add(placeholderLabel, BorderLayout.CENTER);
                                finalCenterPanel.revalidate();
                                finalCenterPanel.repaint();
                            }
                            dialog.revalidate();
                            dialog.repaint();
                            subTabelle.repaint();
                            ladeHauptauftraege();
                            aktualisiereJournalNachProduktionsaenderung();
                        });
                    } catch (SQLException e) {
                        logger.logError("Fehler beim Wiederherstellen der Produktion", e);
                        JOptionPane.showMessageDialog(dialog, "Fehler beim Wiederherstellen: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                }
            } else {
                int confirm = JOptionPane.showConfirmDialog(dialog, "Möchten Sie die Produktion " + auftragId + " wirklich löschen?", "Produktion löschen bestätigen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (confirm == JOptionPane.YES_OPTION) {
                    try {
                        // Soft-Delete für Auftrag und Produktionen
                        List<ProduktionDTO> produktionen = produktionService.findByAuftrag(auftragId);
                        for (ProduktionDTO prod : produktionen) {
                            prod.setDeleteStatus("deleted");
                            produktionService.aktualisiereProduktion(prod);
                        }
                        auftragService.setzeDeleteStatus(auftragId, "deleted");
                        logger.logInfo("Subauftrag " + auftragId + " wurde als gelöscht markiert (über Mülleimer-Icon)");
                        auftrag = auftragService.findById(auftragId);
                        if (auftrag != null) {
                            subModel.setValueAt(auftrag.getStatus(), row, SUBAUFTRAG_COLUMN_STATUS);
                        }
                        // Status des Hauptauftrags korrigieren und ggf. als gelöscht markieren
                        if (auftrag != null && auftrag.getHauptauftragId() != null) {
                            long hauptauftragId = auftrag.getHauptauftragId();
                            hauptauftragService.korrigiereStatus(hauptauftragId);
                            hauptauftragService.pruefeUndMarkiereHauptauftragAlsGeloescht(hauptauftragId);
                        }
                        JOptionPane.showMessageDialog(dialog, "Produktion " + auftragId + " wurde erfolgreich gelöscht.", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                        SwingUtilities.invokeLater(() -> {
                            // The index was taken before the deferred task runs, so it is checked
                            // against the current row count. The row is removed only while deleted
                            // productions are hidden.
                            if (!geloeschteProduktionenSichtbar[0] && row >= 0 && row < finalSubModel.getRowCount()) {
                                finalSubModel.removeRow(row);
                            }
                            if (finalSubModel.getRowCount() == 0 && !geloeschteProduktionenSichtbar[0]) {
                                finalCenterPanel.removeAll();
                                finalCenterPanel.setBackground(Color.WHITE);
                                Icon lkwIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/truck-side.svg", 48, 48);
                                JLabel placeholderLabel = new JLabel("Keine Produktionspositionen für diesen Auftrag gefunden.", lkwIcon, JLabel.CENTER);
                                placeholderLabel.setFont(Config.getAppFont().deriveFont(java.awt.Font.PLAIN, 14f));
                                placeholderLabel.setVerticalTextPosition(JLabel.BOTTOM);
                                placeholderLabel.setHorizontalTextPosition(JLabel.CENTER);
                                placeholderLabel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
                                finalCenterPanel.add(placeholderLabel, BorderLayout.CENTER);
                                finalCenterPanel.revalidate();
                                finalCenterPanel.repaint();
                            }
                            dialog.revalidate();
                            dialog.repaint();
                            subTabelle.repaint();
                        });
                        // Reloading the overview and refreshing the journal are queued as a
                        // separate task after the dialog update.
                        SwingUtilities.invokeLater(() -> {
                            ladeHauptauftraege();
                            aktualisiereJournalNachProduktionsaenderung();
                        });
                    } catch (SQLException e) {
                        logger.logError("Fehler beim Löschen der Produktion", e);
                        JOptionPane.showMessageDialog(dialog, "Fehler beim Löschen: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Prüfen des DeleteStatus", e);
            JOptionPane.showMessageDialog(dialog, "Fehler beim Laden der Produktionsdaten: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * Returns null if the resource is missing, cannot be decoded, scaling yields null, or any
     * exception occurs. The image is scaled to a size×size square. The path is resolved by the
     * class loader, so it has no leading slash.
     */
    private ImageIcon loadIcon(String resourcePath, int size) {
        try {
            InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath);
            if (is == null) {
                return null;
            }
            BufferedImage image = ImageIO.read(is);
            if (image == null) {
                return null;
            }
            image = ImageUtils.scaleImage(image, size, size);
            return image != null ? new ImageIcon(image) : null;
        } catch (Exception e) {
            logger.logWarning("Konnte Icon nicht laden: " + resourcePath + " - " + e.getMessage());
            return null;
        }
    }
	
}
