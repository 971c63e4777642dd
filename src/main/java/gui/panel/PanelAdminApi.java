package gui.panel;

import core.AdminApiConfig;
import core.Config;

import gui.DesignTokens;
import gui.MainFrameAdmin;
import gui.chart.ApexChartView;
import gui.component.UnderlineTabPane;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import service.AdminApiService;
import service.AdminApiSyncManager;
import service.ConnectorService;
import util.LogManager;
import util.PasswordFieldWithToggle;
import core.ApiKeyPrefixes;
import core.ConnectionManager;
import core.DBManager;
import core.SharedConfigManager;
import core.ShutdownManager;
import gui.chart.ApexChartSpec;
import gui.component.ProduktionStatusBadgeCellRenderer;
import gui.component.StatusBadgeTableValue;
import gui.dialog.LoadingDialog;
import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SortOrder;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import util.ConfigGUIUtils;
import util.ModuleDisabledPanelHelper;
import util.RetryWithTimeout;
import util.RoundedCornerBorder;
import util.StandardKpiKachel;
import util.SvgLoader;
import util.UIUtils;

/**
 * Panel für Admin-API-Einstellungen und -Verwaltung.
 * Ermöglicht Konfiguration und Anzeige von Produktionstagen über die Admin-API.
 */
@SuppressWarnings("serial")
public class PanelAdminApi extends JPanel {
    // ============================================================
    // STATE / UI FIELDS
    // ============================================================
    /**
     * Logger für das Admin-API-Panel.
     * 
     * @see util.LogManager
     */
    private final static LogManager logger = LogManager.getInstance();
    private final MainFrameAdmin mainFrameAdmin;
    
    // UI-Komponenten
    private UnderlineTabPane tabbedPane;
	/** PasswordFieldWithToggle für API-Key-Eingabe (Setup-Wizard Info-Tab) */
    // Connector-Komponenten
    // API-Key für Connector
    // Referenzen fuer externe Aufrufer und Dialoge
    // UI Komponenten
    // GUI-Komponenten - API-Key
    /**
     * Passwortfeld für den API-Key zur Backend-Authentifizierung.
     * 
     * @see util.PasswordFieldWithToggle
     */
    private PasswordFieldWithToggle apiKeyField;
    // Status labels
    private JLabel statusLabel;
    private JButton dashboardRefreshButton;
    private static final String DASH_BODY_CHART = "chart";
    private static final String DASH_BODY_EMPTY = "empty";
    private static final String DASH_BODY_ERROR = "error";
    private static final Color JP_CONNECT_KPI_ORANGE = new Color(196, 154, 16);
    
    // Tabellen
    // Tabelle für Kapazitäten (Produktionstage)
    /**
     * Tabelle für Produktionstag-Kapazitäten.
     * 
     * @see #loadCapacities()
     * @see #editSelectedCapacity()
     */
    private JTable capacityTable;
    /**
     * Table model for capacities.
     */
    private DefaultTableModel capacityTableModel;
    // Tabelle für Anmeldungen
    private JTable signupsTable;
    private DefaultTableModel signupsTableModel;
    private TableRowSorter<DefaultTableModel> signupsTableSorter;
    
    /**
     * Past signups are hidden by default, while the online-signup and production-day tables start
     * with past entries shown.
     */
    private boolean showPastSignups = false;
    // Vergangene Anmeldungen standardmäßig einblenden
    // Online-Anmeldungen: true = alle, false = nur zukuenftige (ab heute)
    /**
     * Both "show past" flags start true, so nothing is hidden by date until the user turns them
     * off.
     */
    private boolean showPastOnlineSignups = true; // Toggle-Status für Online-Anmeldungen-Tabelle
    private TableRowSorter<DefaultTableModel> onlineSignupsTableSorter;
    // Default: Vergangenheit anzeigen
    private boolean showPastCapacities = true; // Toggle-Status für Produktionstage-Tabelle
    private TableRowSorter<DefaultTableModel> capacityTableSorter;
    
    // Widget-Origins Tab
    // Tabelle für Widget Origins
    /**
     * Tabelle für Widget-Origins.
     *
     * Zeigt alle registrierten Domains/Origins mit ID und Domain/URL.
     *
     * @see #loadWidgetOrigins()
     * @see #widgetOriginsTableModel
     */
    private JTable widgetOriginsTable;
    // Widget Origins
    /**
     * Widget origins table model.
     */
    private DefaultTableModel widgetOriginsTableModel;
    
    // Progress Bars und Loading Panels für Tabs
    // Ladestatus-Komponenten für alle drei Bereiche
    private JProgressBar capacityProgressBar;
    private JPanel capacityLoadingPanel;
    private JProgressBar signupsProgressBar;
    private JPanel signupsLoadingPanel;
    private JProgressBar widgetOriginsProgressBar;
    private JPanel widgetOriginsLoadingPanel;

    private JLabel capacityCountLabel;
    private JLabel signupsCountLabel;
    private JLabel widgetOriginsCountLabel;
    private JLabel apiStatusLabel;
    private JLabel capacityKpiSubLabel;
    private JLabel signupsKpiSubLabel;
    private JLabel widgetOriginsKpiSubLabel;
    private JLabel apiStatusKpiSubLabel;
    
    // Dashboard-Tab Sektion 1 (Chart-Panels)
    private JLabel nextDayPanelMetaLabel;
    private JLabel capacityPanelMetaLabel;
    private ApexChartView nextDayChartPanel;
    private ApexChartView capacityChartPanel;
    private CardLayout nextDayBodyLayout;
    /** CardLayout: Diagramm, Leer-Hinweis und Fehler-Hinweis. */
    private JPanel nextDayBodyHost;
    private CardLayout capacityBodyLayout;
    private JPanel capacityBodyHost;

    // Services
    // Service
    // Services fuer Datenbank und API-Zugriff
    // Admin API Service
    /**
     * Service for Admin API operations.
     */
    private final AdminApiService adminApiService;
	// Für Sync-Funktionen
    private ConnectorService connectorService;
    /** Wenn true, startet addNotify kein Laden. */
    private volatile boolean skipAddNotifyDataLoad;
    /**
     * Set by fetchInitialDataBlocking and consumed once by applyInitialDataToUi.
     */
    private volatile DashboardLoadSnapshot pendingDashboardSnapshot;
    /** Zuletzt eingespielter Snapshot — für die Cache-TTL-Prüfung */
    /** Zuletzt angewendeter Dashboard-Snapshot. */
    private volatile DashboardLoadSnapshot lastAppliedDashboardSnapshot;
    private volatile long lastDashboardLoadedAtMs;
    /**
     * Set before the worker starts and cleared in done().
     */
    private volatile boolean dashboardLoadInProgress;
    
    // Online-Anmeldungen für Dashboard
    // Online-Kursanfragen
    /** Tabelle Online-Anmeldungen. */
    private JTable onlineSignupsTable;
    /** Datenmodell der Online-Anmeldungen-Tabelle. */
    private DefaultTableModel onlineSignupsTableModel;
    // Tabellen-Model für Admin-API (Produktionstage)
    // Tabellen- und Kontrollreferenzen
    // Table showing local capacities
    /** Tabelle der lokalen Kapazitäten (Datum in Spalte 1). */
    private JTable localCapacityTable;
    /**
     * Model behind localCapacityTable. Column 1 holds dates in the configured display pattern.
     */
    private DefaultTableModel localCapacityTableModel;
    
    // Switches between list view and calendar view
    private JButton signupsViewModeButton;
    private ImageIcon signupsViewListIconNormal;
    private ImageIcon signupsViewCalendarIconNormal;
    /** true = Kalender-Ansicht, false = Tabelle */
    // Anmeldungen: true = Kalender, false = Tabelle
    /** Standard: Kalender-Ansicht. */
    private boolean signupsCalendarMode = true;
    /** Monatsfilter; {@code __ALL__} steht für alle Monate. */
    private JComboBox<String> signupsMonthFilterCombo;
    /**
     * Index-aligned with the entries of signupsMonthFilterCombo. Both must be filled and cleared
     * together.
     */
    /**
     * Month keys, index-aligned with signupsMonthFilterCombo items.
     */
    /**
     * Kept index-parallel to the items of signupsMonthFilterCombo.
     */
    /** Schlüssel parallel zu den Monatscombo-Einträgen: {@code __ALL__} oder {@code yyyy-MM}. */
    private final List<String> signupsMonthComboKeys = new ArrayList<>();
    /** Wählt das Jahr für die Monatsliste und für den Filter. */
    private JComboBox<String> signupsYearFilterCombo;
    /**
     * Index-aligned with the entries of signupsYearFilterCombo.
     */
    /**
     * Year keys, index-aligned with signupsYearFilterCombo items.
     */
    private final List<String> signupsYearComboKeys = new ArrayList<>();
    private JPanel signupsLeftCardPanel;
    private JPanel signupsMainHost;
    /** Tabelle & Kalender unter der KPI-Zeile — {@link CardLayout}. */
    private JPanel signupsViewSwitchCard;
    private CardLayout signupsViewSwitchLayout;
    private JPanel signupsKpiRow;
    private SignupsCalendarPanel signupsCalendarPanel;
    private JScrollPane signupsDetailScroll;
    // Kalender pro Tag
    private JPanel signupsDetailBodyPanel;
    private JLabel signupsKpiAnzahlValue;
    private JLabel signupsKpiSyncValue;
    private JLabel signupsKpiServerHint;
    private JLabel signupsKpiKgValue;
    /**
     * A non-null day takes precedence over the table selection in the detail panel.
     */
    private java.time.LocalDate signupsCalendarSelectedDay;
    private static final String SIGNUPS_VIEW_TABLE = "signupsTable";
    private static final String SIGNUPS_VIEW_CALENDAR = "signupsCal";
    private static final String SIGNUPS_CARD_NO_CONN = "signupsNoConn";
    private static final String SIGNUPS_CARD_EMPTY = "signupsEmpty";
    private static final String SIGNUPS_CARD_MAIN = "signupsMain";

    // Leere Panels für die verschiedenen Bereiche
    // Container for empty content (with or without message)
    private JPanel capacityEmptyPanel;
    private JPanel signupsEmptyPanel;
    // Empty State Panel
    // Container for empty widget origins content (with or without message)
    private JPanel widgetOriginsEmptyPanel;
    
    // "Nicht verbunden" Panels für die verschiedenen Bereiche
    private JPanel capacityNoConnectionPanel;
    // Label for no-connection messages
    private JLabel capacityNoConnectionLabel;
    private JPanel signupsNoConnectionPanel;
    private JLabel signupsNoConnectionLabel;
    /** Karte bei DB-Verbindungsfehler. */
    private JPanel widgetOriginsNoConnectionPanel;
    // Label for no-connection messages
    private JLabel widgetOriginsNoConnectionLabel;
    
    // Gespeicherte Fehlermeldungen für Tabs
    // Letzter Fehler vom Kontingente-Laden ("NO_INTERNET", "API_ERROR", oder null)
    // Status-Codes für verschiedene Bereiche: "API_ERROR" für API-Fehler, "NO_INTERNET" für fehlende Verbindung
    private String lastCapacityError;
    /**
     * updateSignupsTableVisibility reads only "API_ERROR" and "NO_INTERNET" from this field. Any
     * other value shows the normal view.
     */
    private String lastSignupsError;
    // Letzter Fehler vom Widget Origins-Laden ("NO_INTERNET", "API_ERROR", oder null)
    private String lastWidgetOriginsError;
    
    // Buttons für Produktionstage
    private JButton capacityAddButton;
    private JButton capacityEditButton;
    private JButton capacityRefreshButton;
    private JButton capacityTogglePastButton;
    private JButton capacitySeriesAddButton;
	/** Umschalter zwischen Listen- und Kalenderansicht (Icons aus rsc/Icon/svg). */
    private JButton capacityViewModeButton;
    private ImageIcon capacityViewListIconNormal;
    private ImageIcon capacityViewCalendarIconNormal;
    private ImageIcon adminApiCapacityRefreshToolbarIcon;
    private ImageIcon adminApiCapacityCheckToolbarIcon;
    /** Toolbar refresh icon of the signups refresh button. */
    private ImageIcon adminApiSignupsRefreshToolbarIcon;
    /** Check icon shown after signups were read successfully from the server. */
    private ImageIcon adminApiSignupsCheckToolbarIcon;
    /** Anzeigedauer der OK-Markierung nach dem Aktualisieren (ms). */
    private static final int ADMIN_API_REFRESH_OK_FLASH_MS = 3000;

    private JComboBox<String> capacityMonthFilterCombo;
    /** Schlüssel parallel zu den Einträgen der Monats-Combobox */
    private final List<String> capacityMonthComboKeys = new ArrayList<>();
    private JComboBox<String> capacityYearFilterCombo;
    /**
     * Index-aligned with the entries of capacityYearFilterCombo.
     */
    private final List<String> capacityYearComboKeys = new ArrayList<>();
	/** Karten: keine Verbindung, leer, Hauptansicht (CardLayout). */
    private JPanel capacityLeftCardPanel;
    private JPanel capacityViewSwitchCard;
    private CardLayout capacityViewSwitchLayout;
    /** Kalender-Ansicht der Kontingente */
    private CapacityCalendarPanel capacityCalendarPanel;
    /** Detailbereich der Kapazitäts-Seitenleiste */
    private JScrollPane capacityDetailScroll;
    private JPanel capacityDetailBodyPanel;
    // Produktionstage: true = Kalender, false = Tabelle
    /**
     * Starts in calendar view. In calendar view the capacity section never shows its empty card,
     * even with zero rows.
     */
    private boolean capacityCalendarMode = true;
    /** Im Kalender ausgewählter Tag mit freier Kapazität. */
    /** Freier Tag fuer "Tag hinzufuegen" im Produktionstag-Kalender (Dialog-Default-Datum). */
    private java.time.LocalDate capacityCalendarSelectedFreeDay;

    /** Status-Wert für gelöschte Produktionstage */
    private static final String ONLINE_CAPACITY_STATUS_DELETED = "DELETED";
    /** Monats-Combo: kein einzelner Kalendermonat ausgewählt → alle Tage des Jahres */
    private static final String CAPACITY_MONTH_ALL = "__ALL__";

    /** Anzahl der in den Zeitraum-Filtern angezeigten Jahre. */
    private static final int ADMIN_API_YEAR_DISPLAY_RANGE = 9;

    /**
     * Set around programmatic combo changes so the combo listeners skip them.
     */
    /** Gesetzt, während das Monats-Dropdown programmatisch befüllt wird. */
    /** Verhindert Listener-Feedback beim programmgesteuerten Setzen der Perioden-Kombos. */
    private boolean adminApiPeriodComboProgrammatic;
    /** true = Monatsfilter steht auf „Alle Monate“. */
    /** „Alle Monate“ wurde vom Nutzer explizit gewählt (nicht nur als Standardwert). */
    private boolean capacityMonthExplicitAllMonths;
    /**
     * True only when the user explicitly picked "__ALL__".
     */
    /** Merkt, ob „Alle Monate“ bewusst gewählt wurde; fließt in die Wiederherstellung der Monatsauswahl ein. */
    private boolean signupsMonthExplicitAllMonths;

    private static final String CAPACITY_CARD_NO_CONN = "noConn";
    private static final String CAPACITY_CARD_EMPTY = "empty";
    private static final String CAPACITY_CARD_TABLE = "table";
    private static final String CAPACITY_CARD_CALENDAR = "calendar";

    /**
     * Unsichtbare Host-Komponente, auf der Icons in Raster gezeichnet werden.
     */
    private static final JPanel ADMIN_API_SIGNUP_CAL_PAINT_HOST = new JPanel();

    private static final int CAPACITY_CALENDAR_INNER_WIDTH = 640;
    /**
     * The calendar width plus 24 px, so 640 + 24 = 664 px for the left column.
     */
    private static final int CAPACITY_LEFT_COLUMN_WIDTH = CAPACITY_CALENDAR_INNER_WIDTH + 24;

    /** Breite der Detail-Seitenleiste. */
    private static final int CAPACITY_DETAIL_SIDEBAR_WIDTH = 300;

    // Design-Tokens
    // Farben der Statusanzeigen (Kapazitäten / Online-Anmeldungen)
    private static final Color JP_API_GREEN = new Color(99, 153, 34);
	// Widget-Origins – Blau für die Origin-URL-Spalte
    private static final Color JP_API_BLUE = new Color(24, 95, 165);
    private static final Color JP_API_ORANGE = new Color(239, 159, 39);
    // Status- und Rahmenfarben
    private static final Color JP_API_GRAY = new Color(136, 136, 136);
    // Design Review Colors
    private static final Color JP_API_RED = new Color(226, 75, 74);
    private static final Color JP_API_BORDER_LIGHT = new Color(232, 233, 236);
    private static final Color JP_API_BORDER_CAL = new Color(224, 226, 230);
	/**
	 * Background of the format box. Its border colour is JP_CONNECT_INFO_BORDER.
	 */
    private static final Color JP_API_INFO_BG = new Color(230, 241, 251);
    private static final Color JP_API_SYNC_PILL_BG = new Color(234, 243, 222);
    private static final Color JP_API_SYNC_PILL_FG = new Color(39, 80, 10);
    private static final Color JP_API_PILL_LOCAL_BG = gui.DesignTokens.BG_PAGE_ADMIN;
    private static final Color JP_API_DANGER_TEXT = new Color(163, 45, 45);
    private static final Color JP_API_BAR_BG = new Color(238, 239, 241);
    /** Online-Kursanfragen-Kalender: Streifenfarben je Sync-/Datenlage am Tag. */
    private static final Color SIGNUP_CAL_STRIPE_SYNC = JP_API_GREEN;
    private static final Color SIGNUP_CAL_STRIPE_SERVER = JP_API_BLUE;
    private static final Color SIGNUP_CAL_STRIPE_LOCAL = new Color(200, 204, 210);
    private static final Color SIGNUP_CAL_STRIPE_MIXED = JP_API_ORANGE;
    private static final Color SIGNUP_CAL_PILL_SERVER_BG = JP_API_INFO_BG;
    private static final Color SIGNUP_CAL_PILL_SERVER_FG = JP_API_BLUE;
    
    // Buttons für Anmeldungen
    private JButton signupsRefreshButton;
    private JButton signupsTogglePastButton;
    
    // Buttons für Widget-Origins
    // Toolbar-Buttons
    private JButton widgetOriginsRefreshButton;
    private JButton widgetOriginsEditButton;
    private JButton widgetOriginsDeleteButton;
    
    // Widget-Origins hinzufügen
	/** Formular zum Anlegen/Bearbeiten eines Origins (unten in der Info-Sidebar). */
    /**
     * Sidebar-Formular für Widget-Origins.
     */
    private JPanel widgetOriginsAddFormPanel;
    /** null = neue Domain, sonst originId bei Bearbeiten */
	/** null = Anlegen; sonst ID des zu ersetzenden Origins. */
    /** null = neuer Eintrag; sonst ID des bearbeiteten Widget-Origins */
    private Integer widgetOriginsEditingOriginId;
    private JLabel widgetOriginsFormTitleLabel;
    /** Eingabefeld in der Inline-Zeile des Widget-Managers. */
    /**
     * Holds the origin being added, or the one being edited when widgetOriginsEditingOriginId is
     * set.
     */
    private JTextField widgetOriginsNewOriginField;
    /** Button "Hinzufuegen" in der Inline-Zeile des Widget-Managers. */
    private JButton widgetOriginsAddSaveButton;
    /** Button "Abbrechen" in der Inline-Zeile des Widget-Managers. */
    private JButton widgetOriginsAddCancelButton;
	/** Globus für Origins-URL-Spalte (einmal geladen). */
    private ImageIcon widgetOriginsGlobeIcon;

    public PanelAdminApi(MainFrameAdmin mainFrameAdmin) {
        this.mainFrameAdmin = mainFrameAdmin;
        this.adminApiService = new AdminApiService();
        this.connectorService = new ConnectorService();
        
        setLayout(new BorderLayout());
        setBackground(Config.getAppContentBgColor());
        
        // When the Admin API is disabled, the constructor returns before initializeUI, so
        // tabbedPane, apiKeyField and every other UI field stay null. The later EDT callbacks
        // check for null for this reason.
        if (!AdminApiConfig.isAdminApiEnabled()) {
            showAdminApiDisabledMessage();
            return;
        }
        
        initializeUI();
        loadConfiguration();
        // Runs after loadConfiguration so the button state is based on the loaded key.
        updateInteractionButtons();

        // Sync-Manager initialisieren, wenn API-Key konfiguriert ist
        initializeSyncManager();
    }
    
    /**
     * Initialisiert den Sync-Manager mit dem API-Key
     */
    private void initializeSyncManager() {
        if (!AdminApiConfig.isAdminApiEnabled()) {
            return;
        }
        
        String apiKey = AdminApiConfig.getAdminApiKey();
        // A key of only whitespace counts as not configured. The manager always receives the
        // trimmed key.
        if (apiKey != null && !apiKey.trim().isEmpty()) {
            try {
                AdminApiSyncManager.getInstance().initialize(apiKey.trim());
            } catch (Exception e) {
                // Initialization failures are only logged so that building the panel is not
                // aborted.
                logger.logWarning("Fehler beim Initialisieren des Admin-API Sync-Managers: " + e.getMessage());
            }
        }
    }

    @Override
    public void addNotify() {
        // super.addNotify must run first so the peer exists before any loading is queued.
        super.addNotify();
        // addNotify runs each time the panel joins a displayable hierarchy. Callers that preload
        // with fetchInitialDataBlocking and applyInitialDataToUi set this flag so the data is not
        // loaded a second time.
        if (skipAddNotifyDataLoad) {
            return;
        }
        loadDashboardIfNeeded();
        autoUpdateOnOpen();
    }

    /**
     * Steuert, ob addNotify das Laden der Daten überspringt.
     */
    public void setSkipAddNotifyDataLoad(boolean skip) {
        this.skipAddNotifyDataLoad = skip;
    }

    /**
     * Lädt die Dashboard-Daten blockierend, ohne Swing-UI; das Ergebnis wird für
     * {@link #applyInitialDataToUi} vorgehalten.
     */
    public void fetchInitialDataBlocking() {
        // Leaves a no-key snapshot rather than null, so applyInitialDataToUi still sends the
        // disabled or unconfigured state to the UI.
        if (!AdminApiConfig.isAdminApiEnabled()) {
            pendingDashboardSnapshot = DashboardLoadSnapshot.noApiKey();
            return;
        }
        String apiKey = resolveConfiguredApiKey();
        if (apiKey.isEmpty()) {
            pendingDashboardSnapshot = DashboardLoadSnapshot.noApiKey();
            return;
        }
        // The network fetch runs on the calling thread. The snapshot field is volatile so a later
        // EDT call to applyInitialDataToUi sees the result.
        pendingDashboardSnapshot = fetchDashboardLoadSnapshot(apiKey);
    }

    /**
     * API-Key gesetzt, letzter Dashboard-Snapshot erfolgreich (apiStatus) und Cache-Zeit unter TTL.
     */
    public boolean hasFreshDashboardCache() {
        // The volatile field is read once so that all checks use the same snapshot, even if
        // another thread replaces it in the meantime.
        DashboardLoadSnapshot s = lastAppliedDashboardSnapshot;
        if (s == null || s.noApiKey || !s.apiStatus) {
            return false;
        }
        long ttl = AdminApiConfig.getCacheTtlMs();
        // A TTL of zero or less turns caching off, so the cache is never reported as fresh.
        if (ttl <= 0) {
            return false;
        }
        // A value of 0 means no load has been recorded. The comparison is strict: with a TTL of
        // 60000, a load 59999 ms ago is fresh and one 60000 ms ago is not.
        return lastDashboardLoadedAtMs > 0 && (System.currentTimeMillis() - lastDashboardLoadedAtMs) < ttl;
    }

    /**
     * Lädt die Dashboard-Daten erzwungen neu.
     */
    public void refreshDashboardInBackground() {
        loadDashboardData(true);
    }

    /**
     * Spielt das vorgehaltene Ergebnis ins UI ein und synchronisiert danach die Anmeldungen.
     */
    public void applyInitialDataToUi() {
        // Take and clear the snapshot so it is applied only once. A second call, or a call before
        // any fetch, does nothing.
        DashboardLoadSnapshot snap = pendingDashboardSnapshot;
        pendingDashboardSnapshot = null;
        if (snap != null) {
            applyDashboardLoadSnapshot(snap);
            String apiKey = resolveConfiguredApiKey();
            // The key is resolved again here because it may have changed since the fetch. No sync
            // happens when the snapshot itself was taken without a key.
            if (!apiKey.isEmpty() && !snap.noApiKey) {
                syncSignupsAfterDashboardLoad(apiKey);
            }
        }
    }
    
    /**
     * Prüft beim Öffnen die Verbindung und aktualisiert die Online-Anmeldungen
     */
    private void autoUpdateOnOpen() {
        // Deferred to the EDT so it runs after addNotify returns. Tab 0 is skipped because
        // loadDashboardIfNeeded already loads the dashboard for that tab.
        SwingUtilities.invokeLater(() -> {
            // Nur prüfen, wenn nicht bereits auf Dashboard-Tab
            if (tabbedPane == null || tabbedPane.getSelectedIndex() != 0) {
                // Schnelle Verbindungsprüfung
                String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
                // Falls back to the stored key when the field is missing or blank. The result can
                // still be null, so the null check below guards the silent signup update.
                if (apiKey.isEmpty()) {
                    apiKey = AdminApiConfig.getAdminApiKey();
                }
                checkConnectionStatus(apiKey);
                
                // Online-Anmeldungen im Hintergrund aktualisieren
                if (apiKey != null && !apiKey.isEmpty()) {
                    updateOnlineSignupsSilent(apiKey.trim());
                }
            }
        });
    }
    
    /**
     * Lädt die Dashboard-Daten, wenn das Dashboard-Tab aktiv ist - im Hintergrund
     */
    public void loadDashboardIfNeeded() {
        // Deferred so the tab selection is read on the EDT once the panel is attached. Nothing
        // loads when the UI was never built.
        SwingUtilities.invokeLater(() -> {
            if (tabbedPane != null && tabbedPane.getSelectedIndex() == 0) {
                // Lade Dashboard-Daten - im Hintergrund
                loadDashboardData(false);
            }
        });
    }
    
    private void initializeUI() {
        // Header-Panel
        JPanel headerPanel = createHeaderPanel();
        add(headerPanel, BorderLayout.NORTH);

        // Tabbed Pane für verschiedene Bereiche
        tabbedPane = new UnderlineTabPane();
        
        // Tab: Übersicht - erster Tab
        tabbedPane.addTab("Übersicht", createOverviewPanel());
        
        // Tab: Produktionstage
        tabbedPane.addTab("Produktionstage", createCapacityPanel());
        
        // Tab: Anmeldungen
        tabbedPane.addTab("Anmeldungen", createSignupsPanel());

        // Tab: Widget-Origins
        tabbedPane.addTab("Widget-Origins", createWidgetOriginsPanel());

        // Tab: Einrichtung
        tabbedPane.addTab("Einrichtung", createSetupPanel());

        // Tab: Einstellungen
        tabbedPane.addTab("Einstellungen", createSettingsPanel());
        
        // Listener für Tab-Wechsel
        tabbedPane.addChangeListener(e -> {
            // These indices depend on the addTab order above. Reordering or inserting a tab shifts
            // which loader runs. The index 0 checks in autoUpdateOnOpen and loadDashboardIfNeeded
            // would also need to change.
            int index = tabbedPane.getSelectedIndex();
            updateDashboardRefreshButtonVisibility();
            if (index == 0) {
                // Dashboard-Tab
                loadDashboardData(false);
            } else if (index == 1) {
                // Passing true tells each tab loader that it was triggered by a tab switch.
                updateCapacities(true);
            } else if (index == 2) {
                refreshSignupsOnTabOpen();
            } else if (index == 3) {
                loadWidgetOrigins(true);
            }
            // Einrichtung & Einstellungen: kein Auto-Aktualisieren
            
            // Aktualisiere Button-Status basierend auf API-Key-Verfügbarkeit
            updateInteractionButtons();
        });
        
        add(tabbedPane, BorderLayout.CENTER);

        // Footer-Panel
        JPanel footerPanel = createFooterPanel();
        add(footerPanel, BorderLayout.SOUTH);
        // The change listener is registered after the tabs are added, so the initial selection
        // never fires it. This call sets the starting visibility.
        updateDashboardRefreshButtonVisibility();
    }
    
    /**
     * Erstellt den Header-Bereich.
     */
    private JPanel createHeaderPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));

        JLabel titleLabel = new JLabel("Cidaris Connect");
        titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 24f));
        titleLabel.setForeground(Config.getAppTextColor());

        JLabel subtitleLabel = new JLabel(
            "Verwaltung von Produktionstagen, Anmeldungen, Widget-Origins, Einrichtung und Einstellungen");
        subtitleLabel.setFont(Config.getAppSubHeaderFont().deriveFont(Font.PLAIN, 14f));
        subtitleLabel.setForeground(Config.getAppTextColor());

        JPanel titlePanel = new JPanel(new BorderLayout(0, 4));
        titlePanel.setBackground(Config.getAppContentBgColor());
        titlePanel.add(titleLabel, BorderLayout.NORTH);
        titlePanel.add(subtitleLabel, BorderLayout.CENTER);

        panel.add(titlePanel, BorderLayout.WEST);
        return panel;
    }

    /**
     * Builds the overview tab: a row of four KPI tiles above two chart sections, inside a
     * borderless scroll pane.
     */
    private JPanel createOverviewPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(18, 20, 14, 20));

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBackground(Config.getAppContentBgColor());

        // One row of four equally wide tiles with 10px gaps.
        JPanel statsPanel = new JPanel(new GridLayout(1, 4, 10, 0));
        statsPanel.setOpaque(false);
        statsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps tile height at 130 so the vertical BoxLayout does not stretch the KPI row; width
        // stays unbounded.
        statsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));

        util.StandardKpiKachel kCap = util.StandardKpiKachel.create("OFFENE PRODUKTIONSTAGE");
        capacityCountLabel = kCap.value;
        capacityKpiSubLabel = kCap.sub;
        capacityCountLabel.setText("0");
        capacityKpiSubLabel.setText("Keine offenen Tage");
        statsPanel.add(kCap.panel);

        util.StandardKpiKachel kSignups = util.StandardKpiKachel.create("ANMELDUNGEN");
        signupsCountLabel = kSignups.value;
        signupsKpiSubLabel = kSignups.sub;
        signupsCountLabel.setText("0");
        signupsKpiSubLabel.setText("Total synchronisiert");
        statsPanel.add(kSignups.panel);

        util.StandardKpiKachel kOrigins = util.StandardKpiKachel.create("WIDGET-ORIGINS");
        widgetOriginsCountLabel = kOrigins.value;
        widgetOriginsKpiSubLabel = kOrigins.sub;
        widgetOriginsCountLabel.setText("0");
        widgetOriginsKpiSubLabel.setText("Aktive Domains");
        statsPanel.add(kOrigins.panel);

        util.StandardKpiKachel kStatus = util.StandardKpiKachel.create("API-STATUS");
        apiStatusLabel = kStatus.value;
        apiStatusKpiSubLabel = kStatus.sub;
        apiStatusLabel.setText("Offline");
        apiStatusLabel.setForeground(JP_API_GRAY);
        apiStatusLabel.setIcon(createStatusDotIcon(JP_API_GRAY));
        apiStatusLabel.setIconTextGap(8);
        apiStatusKpiSubLabel.setText(formatApiEndpointHint());
        statsPanel.add(kStatus.panel);

        contentPanel.add(statsPanel);
        contentPanel.add(Box.createVerticalStrut(14));

        JPanel chartsPanel = new JPanel(new GridLayout(1, 2, 12, 0));
        chartsPanel.setOpaque(false);
        chartsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        double chartHeight = 260;

        nextDayChartPanel = new ApexChartView(new Dimension(400, (int) chartHeight));
        nextDayChartPanel.setOpaque(true);
        nextDayChartPanel.setBackground(Color.WHITE);
        JPanel nextDaySection = createDashboardSectionPanel(
                "Nächster Produktionstag",
                "Nächster geplanter Tag",
                "/rsc/Icon/svg/calendar-day.svg",
                nextDayChartPanel,
                "Kein Produktionstag geplant",
                "Es sind keine offenen Produktionstage verfügbar.",
                true);
        chartsPanel.add(nextDaySection);

        capacityChartPanel = new ApexChartView(new Dimension(400, (int) chartHeight));
        capacityChartPanel.setOpaque(true);
        capacityChartPanel.setBackground(Color.WHITE);
        JPanel capacitySection = createDashboardSectionPanel(
                "Nächste 14 Tage",
                "14-Tage-Vorschau",
                "/rsc/Icon/svg/calendar.svg",
                capacityChartPanel,
                "Keine Produktionstage geplant",
                "Im 14-Tage-Fenster sind keine Tage verfügbar.",
                false);
        chartsPanel.add(capacitySection);

        contentPanel.add(chartsPanel);
        // Glue takes up extra height so the rows stay at the top of the scroll area.
        contentPanel.add(Box.createVerticalGlue());

        JScrollPane scrollPane = new JScrollPane(contentPanel);
        scrollPane.setBorder(null);
        scrollPane.getViewport().setBackground(Config.getAppContentBgColor());
        panel.add(scrollPane, BorderLayout.CENTER);

        return panel;
    }

    /** API-Status-Punkt: halbtransparenter Ring mit gefülltem Kern. */
    private static Icon createStatusDotIcon(Color color) {
        // A null colour falls back to gray, so paintIcon never sees null.
        final Color fill = color != null ? color : JP_API_GRAY;
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Alpha 46 of 255, roughly 18 percent, gives the translucent outer ring.
                g2.setColor(new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), 46));
                g2.fillOval(x, y, 12, 12);
                g2.setColor(fill);
                // Core is inset by 2 on each side, so an 8px dot sits centred in the 12px ring.
                g2.fillOval(x + 2, y + 2, 8, 8);
                g2.dispose();
            }

            @Override
            public int getIconWidth() {
                return 12;
            }

            @Override
            public int getIconHeight() {
                return 12;
            }
        };
    }

    /** Dashboard-Sektion: abgerundete Karte mit Kopfzeile und umschaltbarem Body (Diagramm/Leer/Fehler). */
    private JPanel createDashboardSectionPanel(String title, String meta, String titleIconSvg,
            JComponent chartPanel, String emptyTitle, String emptySub, boolean nextDaySection) {
        final int arc = 8;
        JPanel section = UIUtils.createRoundedOutlineCard(Color.WHITE, JP_API_BORDER_LIGHT, arc);
        section.setLayout(new BorderLayout());

        JPanel head = new JPanel(new BorderLayout(8, 0)) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getBackground());
                // Height is extended by arc so the bottom corners fall below the visible area;
                // only the top corners get rounded, matching the card, while the bottom edge stays
                // square against the body.
                g2.fillRoundRect(0, 0, getWidth(), getHeight() + arc, arc, arc);
                g2.dispose();
            }
        };
        head.setOpaque(false);
        head.setBackground(DesignTokens.BG_PAGE_ADMIN);
        // The bottom matte line separates the header from the body.
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, JP_API_BORDER_LIGHT),
                BorderFactory.createEmptyBorder(10, 14, 10, 14)));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 13f));
        titleLabel.setForeground(DesignTokens.TEXT_PRIMARY);
        ImageIcon titleIc = SvgLoader.loadSvgIconTinted(titleIconSvg, 14, JP_API_BLUE);
        if (titleIc != null) {
            titleLabel.setIcon(titleIc);
            titleLabel.setIconTextGap(6);
        }

        JLabel metaLabel = new JLabel(meta);
        metaLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        metaLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        // The meta label is kept in a field per section so later loads can change its header text.
        if (nextDaySection) {
            nextDayPanelMetaLabel = metaLabel;
        } else {
            capacityPanelMetaLabel = metaLabel;
        }

        head.add(titleLabel, BorderLayout.WEST);
        head.add(metaLabel, BorderLayout.EAST);

        section.add(head, BorderLayout.NORTH);

        CardLayout bodyLayout = new CardLayout();
        JPanel bodyHost = new JPanel(bodyLayout);
        bodyHost.setOpaque(false);
        bodyHost.setBackground(Color.WHITE);
        // Body cards are transparent so the white rounded card behind them shows through.
        chartPanel.setOpaque(false);
        JPanel emptyState = createDashboardEmptyState(emptyTitle, emptySub);
        emptyState.setOpaque(false);
        JPanel errorState = createDashboardEmptyState("Diagramm konnte nicht geladen werden",
                "Bitte Verbindung und API-Status prüfen, danach aktualisieren.");
        errorState.setOpaque(false);
        bodyHost.add(chartPanel, "chart");
        bodyHost.add(emptyState, "empty");
        bodyHost.add(errorState, "error");
        // Each section starts on the empty card until a load selects chart or error.
        bodyLayout.show(bodyHost, "empty");
        if (nextDaySection) {
            this.nextDayBodyLayout = bodyLayout;
            this.nextDayBodyHost = bodyHost;
        } else {
            this.capacityBodyLayout = bodyLayout;
            this.capacityBodyHost = bodyHost;
        }

        section.add(bodyHost, BorderLayout.CENTER);
        return section;
    }

    /** Leer-Zustand ohne eigenen Scrollbereich: Icon, Titel und Untertitel zentriert. */
    private JPanel createDashboardEmptyState(String title, String subtitle) {
        JPanel empty = new JPanel(new GridBagLayout());
        empty.setOpaque(true);
        empty.setBackground(Color.WHITE);
        empty.setBorder(BorderFactory.createEmptyBorder(28, 20, 28, 20));

        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        ImageIcon icon = SvgLoader.loadSvgIconTinted("/rsc/Icon/svg/calendar.svg", 26, DesignTokens.TEXT_DISABLED);
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            content.add(iconLabel);
            content.add(Box.createVerticalStrut(8));
        }

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 13f));
        titleLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        content.add(titleLabel);

        content.add(Box.createVerticalStrut(4));
        JLabel subLabel = new JLabel(subtitle);
        subLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11.5f));
        subLabel.setForeground(DesignTokens.TEXT_DISABLED);
        subLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        content.add(subLabel);

        empty.add(content);
        return empty;
    }

    /**
     * true selects the chart card, false the empty hint.
     */
    private void showDashboardChartBody(boolean nextDay, boolean hasData) {
        showDashboardChartBody(nextDay, hasData ? "chart" : "empty");
    }

    /**
     * Does nothing while the sections are not built yet; bodyCard must be "chart", "empty" or
     * "error".
     */
    private void showDashboardChartBody(boolean nextDay, String bodyCard) {
        CardLayout layout = nextDay ? nextDayBodyLayout : capacityBodyLayout;
        JPanel host = nextDay ? nextDayBodyHost : capacityBodyHost;
        if (layout != null && host != null) {
            layout.show(host, bodyCard);
            host.revalidate();
            host.repaint();
        }
    }

    private String formatApiEndpointHint() {
        String url = AdminApiConfig.getBaseUrl();
        if (url == null || url.isBlank()) {
            url = "https://api.admin-service.example/v1";
        }
        return url.replaceFirst("^https?://", "");
    }

    /**
     * Always forces a reload, bypassing the cache check.
     */
    private void loadDashboardData() {
        loadDashboardData(true);
    }

    /**
     * Dashboard-Laden im Hintergrund. Ohne {@code forceReload} wird ein frischer Cache
     * wiederverwendet. Kapazitaeten/Origins kommen von der Admin-API; danach werden
     * die Anmeldungen im Hintergrund importiert und die Anmeldungs-KPI nachgezogen.
     */
    private void loadDashboardData(boolean forceReload) {
        String apiKey = resolveConfiguredApiKey();

        // Without an API key no request is made; the tiles and charts fall back to their zero and
        // empty state.
        if (apiKey.isEmpty()) {
            applyDashboardEmptyState();
            return;
        }

        // A non-forced call stops at a fresh cache before the in-progress check, so no worker is
        // started.
        if (!forceReload && hasFreshDashboardCache()) {
            return;
        }

        // Only one load runs at a time; a request arriving while one is running is dropped, not
        // queued.
        if (dashboardLoadInProgress) {
            return;
        }
        dashboardLoadInProgress = true;

        new SwingWorker<DashboardLoadSnapshot, Void>() {
            @Override
            protected DashboardLoadSnapshot doInBackground() {
                return fetchDashboardLoadSnapshot(apiKey);
            }

            @Override
            protected void done() {
                // The flag is cleared before get() so a failed load does not block every later
                // load.
                dashboardLoadInProgress = false;
                try {
                    applyDashboardLoadSnapshot(get());
                    // The signup import starts only after the snapshot has been applied without an
                    // exception; a failed dashboard load skips it.
                    syncSignupsAfterDashboardLoad(apiKey);
                } catch (Exception e) {
                    logger.logError("Fehler beim Laden der Dashboard-Daten", e);
                    if (nextDayChartPanel != null) {
                        nextDayChartPanel.showUnavailable("Diagramm konnte nicht geladen werden");
                    }
                    if (capacityChartPanel != null) {
                        capacityChartPanel.showUnavailable("Diagramm konnte nicht geladen werden");
                    }
                    showDashboardChartBody(true, "error");
                    showDashboardChartBody(false, "error");
                }
            }
        }.execute();
    }

    private String resolveConfiguredApiKey() {
        // A value typed in the field wins over the stored config value; the result is trimmed and
        // never null, empty when neither source has a key.
        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
        if (apiKey.isEmpty()) {
            apiKey = AdminApiConfig.getAdminApiKey();
            if (apiKey != null) {
                apiKey = apiKey.trim();
            }
        }
        return apiKey != null ? apiKey : "";
    }

    /**
     * Resets every KPI, header and chart body to the no-key state; each label is null-checked
     * because this can run before the overview is built.
     */
    private void applyDashboardEmptyState() {
        if (capacityCountLabel != null) {
            capacityCountLabel.setText("0");
        }
        if (capacityKpiSubLabel != null) {
            capacityKpiSubLabel.setText("Keine offenen Tage");
        }
        if (signupsCountLabel != null) {
            signupsCountLabel.setText("0");
        }
        if (signupsKpiSubLabel != null) {
            signupsKpiSubLabel.setText("Total synchronisiert");
        }
        if (widgetOriginsCountLabel != null) {
            widgetOriginsCountLabel.setText("0");
        }
        if (widgetOriginsKpiSubLabel != null) {
            widgetOriginsKpiSubLabel.setText("Aktive Domains");
        }
        if (apiStatusLabel != null) {
            apiStatusLabel.setText("Kein API-Key");
            apiStatusLabel.setForeground(JP_API_GRAY);
            apiStatusLabel.setIcon(createStatusDotIcon(JP_API_GRAY));
        }
        if (apiStatusKpiSubLabel != null) {
            apiStatusKpiSubLabel.setText(formatApiEndpointHint());
        }
        if (nextDayPanelMetaLabel != null) {
            nextDayPanelMetaLabel.setText("Nächster geplanter Tag");
        }
        if (capacityPanelMetaLabel != null) {
            capacityPanelMetaLabel.setText("14-Tage-Vorschau");
        }
        showDashboardChartBody(true, false);
        showDashboardChartBody(false, false);
        applyAdminApiConnectionStatus(false);
    }

    /**
     * Runs on the worker thread; a null list from either call means that request yielded no data.
     */
    private DashboardLoadSnapshot fetchDashboardLoadSnapshot(String apiKey) {
        // Start date is today in the system time zone, in the form yyyy-MM-dd.
        String dashboardFromDate = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
        List<Map<String, Object>> capacities = adminApiService.getCapacities(apiKey, dashboardFromDate, null);
        List<Map<String, Object>> origins = adminApiService.getWidgetOrigins(apiKey);
        // The API counts as reachable if either call returned a list; only both null means
        // offline.
        boolean apiStatus = capacities != null || origins != null;
        // The local signup count is read on the worker thread together with the API calls.
        int localSignupCount = countLocalOnlineSignups();
        return DashboardLoadSnapshot.loaded(apiStatus, capacities, origins, localSignupCount);
    }

    /**
     * Imports signups on a second worker after the dashboard is shown and then updates only the
     * signup count tile.
     */
    private void syncSignupsAfterDashboardLoad(String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            return;
        }
        new SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() {
                try {
                    // Import failures are only logged, so the local count is still read and the
                    // tile updated.
                    connectorService.importOnlineSignupsDetailed(apiKey, false);
                } catch (Exception e) {
                    logger.logWarning("Dashboard: Signup-Import im Hintergrund fehlgeschlagen: " + e.getMessage());
                }
                return countLocalOnlineSignups();
            }

            @Override
            protected void done() {
                try {
                    Integer count = get();
                    // A null count leaves the tile unchanged.
                    if (signupsCountLabel != null && count != null) {
                        signupsCountLabel.setText(String.valueOf(count));
                    }
                } catch (Exception e) {
                    logger.logWarning("Dashboard: Signup-KPI konnte nicht aktualisiert werden: " + e.getMessage());
                }
            }
        }.execute();
    }


    private static final Color JP_CONNECT_SUCCESS_DOT = PanelAdminApi.JP_API_GREEN;

    /** Farbe fuer Erfolgstexte (gruen). */
    private static final Color JP_CONNECT_SUCCESS_TEXT = new Color(0x3B, 0x6D, 0x11);

    /**
     * Pushes one loaded snapshot into the status labels, KPI labels and both donut charts. Each
     * widget is null-checked, so this works before every widget exists.
     */
    private void applyDashboardLoadSnapshot(DashboardLoadSnapshot snapshot) {
        if (snapshot == null || snapshot.noApiKey) {
            applyDashboardEmptyState();
            // The snapshot is stored after the empty state is applied, so a null snapshot is
            // stored as null.
            lastAppliedDashboardSnapshot = snapshot;
            return;
        }
        try {
        lastAppliedDashboardSnapshot = snapshot;
        if (snapshot.apiStatus) {
            // The timestamp moves only when the API answered, so an offline snapshot keeps the
            // time of the last successful load.
            lastDashboardLoadedAtMs = System.currentTimeMillis();
        }
        boolean apiStatus = snapshot.apiStatus;
        List<java.util.Map<String, Object>> capacities = snapshot.capacities;
        List<java.util.Map<String, Object>> origins = snapshot.origins;
        int localSignupCount = snapshot.localSignupCount;

        // Also records the verified flag in AdminApiConfig and refreshes the interaction buttons,
        // before any KPI is written.
        applyAdminApiConnectionStatus(apiStatus);

        // 1. Offene Tage ab heute zählen (nur Status OPEN).
        if (capacityCountLabel != null) {
            int freeDaysCount = 0;
            if (capacities != null) {
                java.time.LocalDate today = java.time.LocalDate.now();
                for (java.util.Map<String, Object> capacity : capacities) {
                    String dayDateStr = (String) capacity.get("dayDate");
                    String status = (String) capacity.get("status");
                    if (dayDateStr != null && "OPEN".equals(status)) {
                        try {
                            // Dates must be a four-digit year, two-digit month and two-digit day
                            // joined by hyphens. Other values are skipped silently and not
                            // counted.
                            java.time.LocalDate capDate = java.time.LocalDate.parse(dayDateStr, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                            if (!capDate.isBefore(today)) {
                                freeDaysCount++;
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
            capacityCountLabel.setText(String.valueOf(freeDaysCount));
            if (capacityKpiSubLabel != null) {
                // 0 gives "Keine offenen Tage", 1 gives "1 offener Tag" and 3 gives "3 offene
                // Tage".
                capacityKpiSubLabel.setText(freeDaysCount == 0
                        ? "Keine offenen Tage"
                        : (freeDaysCount == 1 ? "1 offener Tag" : freeDaysCount + " offene Tage"));
            }
        }

        if (signupsCountLabel != null) {
            signupsCountLabel.setText(String.valueOf(localSignupCount));
        }
        if (signupsKpiSubLabel != null) {
            signupsKpiSubLabel.setText("Total synchronisiert");
        }

        // 3. Add Widget Origins
        if (widgetOriginsCountLabel != null) {
            // Null origins count as zero.
            int originCount = origins != null ? origins.size() : 0;
            widgetOriginsCountLabel.setText(String.valueOf(originCount));
            if (widgetOriginsKpiSubLabel != null) {
                // Only a count of exactly one gets the singular text. Zero uses the plural too.
                widgetOriginsKpiSubLabel.setText(originCount == 1 ? "1 aktive Domain" : "Aktive Domains");
            }
        }

        // 4. Add API Status
        if (apiStatusLabel != null) {
            if (apiStatus) {
                apiStatusLabel.setText("Online");
                apiStatusLabel.setForeground(JP_CONNECT_SUCCESS_TEXT);
                apiStatusLabel.setIcon(createStatusDotIcon(JP_CONNECT_SUCCESS_DOT));
            } else {
                apiStatusLabel.setText("Offline");
                apiStatusLabel.setForeground(JP_API_RED);
                apiStatusLabel.setIcon(createStatusDotIcon(JP_API_RED));
            }
        }
        if (apiStatusKpiSubLabel != null) {
            apiStatusKpiSubLabel.setText(formatApiEndpointHint());
        }

        // 5. Process capacities data for donut charts
        if (capacities == null) {
            if (nextDayPanelMetaLabel != null) {
                nextDayPanelMetaLabel.setText("Nächster geplanter Tag");
            }
            if (capacityPanelMetaLabel != null) {
                capacityPanelMetaLabel.setText("14-Tage-Vorschau");
            }
            if (nextDayChartPanel != null) {
                nextDayChartPanel.showUnavailable("Diagramm konnte nicht geladen werden");
            }
            if (capacityChartPanel != null) {
                capacityChartPanel.showUnavailable("Diagramm konnte nicht geladen werden");
            }
            // true addresses the next-day panel and false the 14-day panel. A null list means
            // loading failed, so both show an error rather than no data; an empty list shows no
            // data instead.
            showDashboardChartBody(true, "error");
            showDashboardChartBody(false, "error");
        } else if (nextDayChartPanel != null) {
                // Find the next day of production from today on
                java.time.LocalDate today = java.time.LocalDate.now();
                // The next day is the earliest day from today on that is not deleted, whatever its
                // status, while the KPI above counts only OPEN days.
                java.util.Map<String, Object> nextCapacity = null;
                java.time.LocalDate nextDate = null;

                for (java.util.Map<String, Object> capacity : capacities) {
                    if (isOnlineCapacityStatusDeleted((String) capacity.get("status"))) {
                        continue;
                    }
                    String dayDateStr = (String) capacity.get("dayDate");
                    if (dayDateStr != null) {
                        try {
                            java.time.LocalDate capDate = java.time.LocalDate.parse(dayDateStr, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                            if (!capDate.isBefore(today)) {
                                // The strict comparison keeps the first entry in list order when
                                // two entries share the same date.
                                if (nextDate == null || capDate.isBefore(nextDate)) {
                                    nextDate = capDate;
                                    nextCapacity = capacity;
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }

                // Für den nächsten Tag: Frei, Reserviert, Registriert anzeigen
                if (nextCapacity != null && nextDate != null) {
                    // Extrahiere die Werte aus dem Map
                    Object maxKg = nextCapacity.get("maxKg");
                    Object reservedLocalKg = nextCapacity.get("reservedLocalKg");
                    Object registeredKg = nextCapacity.get("registeredKg");
                    Object freeKg = nextCapacity.get("freeKg");

                    // A missing or non-numeric value counts as 0 kg.
                    double max = (maxKg instanceof Number) ? ((Number) maxKg).doubleValue() : 0.0;
                    double reserved = (reservedLocalKg instanceof Number) ? ((Number) reservedLocalKg).doubleValue() : 0.0;
                    double registered = (registeredKg instanceof Number) ? ((Number) registeredKg).doubleValue() : 0.0;
                    // Uses freeKg when it is a number; otherwise derives it, e.g. max 100,
                    // reserved 30, registered 20 gives free 50.
                    double freeAmount = (freeKg instanceof Number) ? ((Number) freeKg).doubleValue() : (max - reserved - registered);

                    // update next day meta label with date
                    String dateStr = nextDate.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));
                    if (nextDayPanelMetaLabel != null) {
                        nextDayPanelMetaLabel.setText(dateStr);
                    }

                    showDashboardChartBody(true, "chart");
                    // The German locale prints one decimal with a comma, e.g. 12.34 becomes "Frei
                    // (12,3 kg)".
                    List<String> labels = List.of(
                            String.format(Locale.GERMANY, "Frei (%.1f kg)", freeAmount),
                            String.format(Locale.GERMANY, "Reserviert (%.1f kg)", reserved),
                            String.format(Locale.GERMANY, "Registriert (%.1f kg)", registered));
                    // Values, labels and colours share one order: free green, reserved orange,
                    // registered blue.
                    List<Double> values = List.of(freeAmount, reserved, registered);
                    ApexChartSpec spec = ApexChartSpec.donut(
                            labels,
                            values,
                            List.of("#4CAF50", "#FF9800", "#2196F3"));
                    // Rendering is queued on the event dispatch thread, so it runs after this
                    // method returns when called there.
                    SwingUtilities.invokeLater(() -> nextDayChartPanel.render(spec));
                } else {
                    // No future production scheduled
                    if (nextDayPanelMetaLabel != null) {
                        nextDayPanelMetaLabel.setText("Nächster geplanter Tag");
                    }
                    // showNoData marks a successful load with nothing planned, unlike the
                    // showUnavailable error state.
                    nextDayChartPanel.showNoData("Kein Produktionstag geplant");
                    showDashboardChartBody(true, "empty");
                }
        }

        // 6. Sum capacities of the next 14 days for the overall donut chart
        if (capacities != null && capacityChartPanel != null) {
                double totalFree = 0.0;
                double totalReserved = 0.0;
                double totalRegistered = 0.0;
                int daysInWindow = 0;

                java.time.LocalDate today = java.time.LocalDate.now();
                // The window includes both ends, so today plus 13 days covers 14 calendar days.
                java.time.LocalDate maxDate = today.plusDays(13);
                for (java.util.Map<String, Object> capacity : capacities) {
                    if (isOnlineCapacityStatusDeleted((String) capacity.get("status"))) {
                        continue;
                    }
                    String dayDateStr = (String) capacity.get("dayDate");
                    if (dayDateStr != null) {
                        try {
                            java.time.LocalDate capDate = java.time.LocalDate.parse(
                                dayDateStr, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                            if (!capDate.isBefore(today) && !capDate.isAfter(maxDate)) {
                                // This counts entries, not distinct dates, so two entries for one
                                // date are both counted and both summed.
                                daysInWindow++;
                                Object maxKg = capacity.get("maxKg");
                                Object reservedLocalKg = capacity.get("reservedLocalKg");
                                Object registeredKg = capacity.get("registeredKg");
                                Object freeKg = capacity.get("freeKg");

                                double max = (maxKg instanceof Number) ? ((Number) maxKg).doubleValue() : 0.0;
                                double reserved = (reservedLocalKg instanceof Number) ? ((Number) reservedLocalKg).doubleValue() : 0.0;
                                double registered = (registeredKg instanceof Number) ? ((Number) registeredKg).doubleValue() : 0.0;
                                double freeAmount = (freeKg instanceof Number)
                                    ? ((Number) freeKg).doubleValue()
                                    : (max - reserved - registered);

                                totalFree += freeAmount;
                                totalReserved += reserved;
                                totalRegistered += registered;
                            }
                        } catch (Exception ignored) {}
                    }
                }

                // update meta label
                if (capacityPanelMetaLabel != null) {
                    capacityPanelMetaLabel.setText("14-Tage-Vorschau");
                }

                // Any entry in the window draws the chart, even when all three sums are zero; only
                // an empty window shows no data.
                if (daysInWindow > 0) {
                    showDashboardChartBody(false, "chart");
                    List<String> labels = List.of(
                            String.format(Locale.GERMANY, "Frei (%.1f kg)", totalFree),
                            String.format(Locale.GERMANY, "Reserviert (%.1f kg)", totalReserved),
                            String.format(Locale.GERMANY, "Registriert (%.1f kg)", totalRegistered));
                    List<Double> values = List.of(totalFree, totalReserved, totalRegistered);
                    ApexChartSpec spec = ApexChartSpec.donut(
                            labels,
                            values,
                            List.of("#4CAF50", "#FF9800", "#2196F3"));
                    SwingUtilities.invokeLater(() -> capacityChartPanel.render(spec));
                } else {
                    capacityChartPanel.showNoData("Keine Produktionstage geplant");
                    showDashboardChartBody(false, "empty");
                }
        }
        } catch (Exception e) {
            // A cast or other runtime failure lands here. Labels already set keep their new
            // values, and both charts switch to the error state.
            logger.logError("Fehler beim Anwenden der Dashboard-Daten", e);
            if (nextDayChartPanel != null) {
                nextDayChartPanel.showUnavailable("Diagramm konnte nicht geladen werden");
            }
            if (capacityChartPanel != null) {
                capacityChartPanel.showUnavailable("Diagramm konnte nicht geladen werden");
            }
            showDashboardChartBody(true, "error");
            showDashboardChartBody(false, "error");
        }
    }

    /** Ergebnis des Dashboard-Ladens. */
    private static final class DashboardLoadSnapshot {
        /**
         * When true, every other field is unset and the dashboard shows its empty state.
         */
        private final boolean noApiKey;
        private final boolean apiStatus;
        private final List<java.util.Map<String, Object>> capacities;
        private final List<java.util.Map<String, Object>> origins;
        private final int localSignupCount;

        private DashboardLoadSnapshot(boolean noApiKey, boolean apiStatus,
                List<java.util.Map<String, Object>> capacities,
                List<java.util.Map<String, Object>> origins,
                int localSignupCount) {
            this.noApiKey = noApiKey;
            this.apiStatus = apiStatus;
            this.capacities = capacities;
            this.origins = origins;
            this.localSignupCount = localSignupCount;
        }

        /**
         * Snapshot for a missing API key: offline, no lists and zero signups.
         */
        static DashboardLoadSnapshot noApiKey() {
            return new DashboardLoadSnapshot(true, false, null, null, 0);
        }

        /**
         * Either list may be null; null capacities put both charts into the error state.
         */
        static DashboardLoadSnapshot loaded(boolean apiStatus,
                List<java.util.Map<String, Object>> capacities,
                List<java.util.Map<String, Object>> origins,
                int localSignupCount) {
            return new DashboardLoadSnapshot(false, apiStatus, capacities, origins, localSignupCount);
        }
    }

    /**
     * Anzahl lokaler Online-Signups (Tabelle_Online_Signup).
     */
    private int countLocalOnlineSignups() {
        // A read failure or an empty result both return 0, so the KPI cannot tell a failure from
        // no signups.
        try (Connection conn = DBManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement("SELECT COUNT(*) FROM Tabelle_Online_Signup");
                ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (java.sql.SQLException e) {
            logger.logWarning("Dashboard: Lokale Anmeldungszahl nicht lesbar: " + e.getMessage());
        }
        return 0;
    }

    private void applyAdminApiConnectionStatus(boolean success) {
        // The verified flag is written on failure as well as success, so a failed load clears an
        // earlier verification.
        AdminApiConfig.setAdminApiKeyVerified(success);
        if (statusLabel != null) {
            if (success) {
                statusLabel.setText("Verbunden mit " + formatApiEndpointHint());
                statusLabel.setForeground(JP_CONNECT_SUCCESS_TEXT);
                statusLabel.setIcon(createStatusDotIcon(JP_CONNECT_SUCCESS_DOT));
            } else {
                statusLabel.setText("Nicht verbunden");
                statusLabel.setForeground(DesignTokens.TEXT_SECONDARY);
                statusLabel.setIcon(createStatusDotIcon(JP_API_GRAY));
            }
        }
        updateInteractionButtons();
    }

	private JPanel createCapacityPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Config.getAppContentBgColor());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));

		final java.awt.Color secondaryBg = DesignTokens.BG_PAGE_ADMIN;
		final java.awt.Color borderTertiary = JP_API_BORDER_LIGHT;

		// ========== Admin-API: Toolbar + Hauptteil (mittig Tabelle, rechts Details) ==========
		JPanel toolbarRow = new JPanel(new BorderLayout(8, 8));
		toolbarRow.setOpaque(true);
		toolbarRow.setBackground(Config.getAppContentBgColor());
		toolbarRow.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, borderTertiary));
		// Width 0 is irrelevant because BorderLayout.NORTH stretches the row to full width; only
		// the height of 48 counts.
		toolbarRow.setPreferredSize(new Dimension(0, 48));
		JPanel actionsLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
		actionsLeft.setOpaque(false);
		capacityAddButton = createCapacityToolbarButton("Hinzuf\u00fcgen");
		capacityAddButton.addActionListener(e -> showAddLocalCapacityDialog());
		capacityAddButton.setVisible(false);
		capacityEditButton = createCapacityToolbarButton("Bearbeiten");
		capacityEditButton.addActionListener(e -> editSelectedLocalCapacity());
		capacityEditButton.setVisible(false);
		// Button zum Ein-/Ausblenden vergangener Kapazitäten
		capacityTogglePastButton = createCapacityToolbarButton("Vergangene ausblenden");
		capacityTogglePastButton.addActionListener(e -> {
			showPastCapacities = !showPastCapacities;
			capacityTogglePastButton.setText(showPastCapacities ? "Vergangene ausblenden" : "Vergangene anzeigen");
			// Showing past entries reloads all capacities, since hidden rows may be outdated;
			// hiding them only reapplies the filter to the rows already loaded.
			if (showPastCapacities) {
				// Alle Kapazitäten neu laden
				loadLocalCapacities(false);
			} else {
				// Nur zukünftige Kapazitäten anzeigen
				applyCapacitiesFilter();
			}
		});
		actionsLeft.add(capacityTogglePastButton);

		capacitySeriesAddButton = createCapacityToolbarButton("Serie hinzuf\u00fcgen");
		capacitySeriesAddButton.addActionListener(e -> showAddLocalCapacitySeriesDialog());
		actionsLeft.add(capacitySeriesAddButton);
		// Rechts: Ansicht, Aktualisieren, Jahr, Monat — gemeinsame Grundlinie
		final FlowLayout capacityFiltersLayout = new FlowLayout(FlowLayout.RIGHT, 6, 0);
		capacityFiltersLayout.setAlignOnBaseline(true);
		final JPanel filtersRight = new JPanel(capacityFiltersLayout);
		filtersRight.setOpaque(false);
		final int viewIc = 16;
		capacityViewListIconNormal = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/list.svg", viewIc);
		capacityViewCalendarIconNormal = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/calendar.svg", viewIc);
		capacityViewModeButton = createViewModeToggleButton(() -> setCapacityCalendarMode(!capacityCalendarMode));
		refreshCapacityViewModeToggleButton();
		adminApiCapacityRefreshToolbarIcon = loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/refresh.svg", 16);
		adminApiCapacityCheckToolbarIcon = loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/check.svg", 16);
		capacityRefreshButton = createCapacityToolbarRefreshIconButton(adminApiCapacityRefreshToolbarIcon);
		capacityRefreshButton.addActionListener(e -> updateCapacities(false));
		capacityYearFilterCombo = new JComboBox<>();
		capacityYearFilterCombo.setToolTipText(
				"Jahr w\u00e4hlen: \u201eAlle Monate\u201c zeigt alle zw\u00f6lf Monate dieses Jahres; die Monatsliste gilt ebenfalls f\u00fcr dieses Jahr.");
		capacityYearComboKeys.clear();
		final int capYearNow = java.time.LocalDate.now().getYear();
		final String capYearNext = String.valueOf(capYearNow + 1);
		final String capYearCur = String.valueOf(capYearNow);
		// Keys and combo items are parallel lists, so index 0 is always next year and index 1 the
		// current year (for year Y: keys [Y+1, Y]).
		capacityYearComboKeys.add(capYearNext);
		capacityYearComboKeys.add(capYearCur);
		capacityYearFilterCombo.addItem(formatCapacityYearComboLabel(capYearNext));
		capacityYearFilterCombo.addItem(formatCapacityYearComboLabel(capYearCur));
		// Sizes the combo for a four-digit year without measuring every item.
		capacityYearFilterCombo.setPrototypeDisplayValue("2099");
		// Index 1 selects the current year; the listener is added afterwards, so this does not
		// trigger a rebuild.
		capacityYearFilterCombo.setSelectedIndex(1);
		capacityYearFilterCombo.addActionListener(e -> {
			// The flag is set while code fills or selects the period combos itself; returning here
			// keeps those changes from rebuilding the month list or refiltering in a loop.
			if (adminApiPeriodComboProgrammatic) {
				return;
			}
			rebuildCapacityMonthFilterOptions();
			// The sorter is created further down in this method, so year changes fired before that
			// skip filtering instead of failing on null.
			if (capacityTableSorter != null) {
				applyCapacitiesFilter();
			}
		});
		capacityMonthFilterCombo = new JComboBox<>();
		capacityMonthComboKeys.clear();
		// "__ALL__" is the sentinel key for all months; the real month entries only appear once
		// rebuildCapacityMonthFilterOptions runs at the end.
		capacityMonthComboKeys.add("__ALL__");
		capacityMonthFilterCombo.addItem(formatCapacityMonthComboLabel("__ALL__"));
		capacityMonthFilterCombo.setSelectedIndex(0);
		capacityMonthFilterCombo.addActionListener(e -> {
			// Same guard as the year combo; without it, syncing the year combo from here could run
			// this handler again.
			if (adminApiPeriodComboProgrammatic) {
				return;
			}
			// Records whether "All months" was picked by the user; programmatic selections return
			// above and never change this flag.
			capacityMonthExplicitAllMonths = "__ALL__".equals(getSelectedCapacityMonthKey());
			syncCapacityYearComboFromMonthSelection();
			if (capacityTableSorter != null) {
				applyCapacitiesFilter();
			}
		});
		styleAdminApiPeriodFilterCombos(capacityYearFilterCombo, capacityMonthFilterCombo);
		filtersRight.add(capacityViewModeButton);
		filtersRight.add(capacityRefreshButton);
		filtersRight.add(capacityYearFilterCombo);
		filtersRight.add(capacityMonthFilterCombo);
		toolbarRow.add(actionsLeft, BorderLayout.WEST);
		toolbarRow.add(filtersRight, BorderLayout.EAST);

		String[] capacityColumnNames = {"ID", "Datum", "Max. Kapazit\u00e4t (kg)", "Reserviert (kg)", 
		                               "Angemeldet (kg)", "Verf\u00fcgbar (kg)", "Verf\u00fcgbarkeit", "Server-Synchronisation", "Letzte Synchronisation"};
		localCapacityTableModel = new DefaultTableModel(capacityColumnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// Editing happens only through the edit dialog, opened by double-click.
				return false; // Tabelle ist read-only
			}
		};
		localCapacityTable = new JTable(localCapacityTableModel);
		localCapacityTable.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12));
		localCapacityTable.getTableHeader().setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12));
		localCapacityTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		capacityTableSorter = new TableRowSorter<>(localCapacityTableModel);
		localCapacityTable.setRowSorter(capacityTableSorter);

		// Auswahl aktualisiert die Detailansicht
		localCapacityTable.getSelectionModel().addListSelectionListener(e -> {
			// Intermediate drag events are skipped. Selecting a row clears the calendar's free-day
			// selection so the details show that row; an empty selection (-1) keeps the free day.
			if (!e.getValueIsAdjusting()) {
				if (localCapacityTable.getSelectedRow() >= 0) {
					capacityCalendarSelectedFreeDay = null;
				}
				refreshCapacityDetailFromSelection();
			}
		});
		// Doppelklick zum Editieren
		localCapacityTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					editSelectedLocalCapacity();
				}
			}
		});

		UIUtils.applyCatalogTableChrome(localCapacityTable);
		ProduktionStatusBadgeCellRenderer capacityAvailabilityRenderer =
				new ProduktionStatusBadgeCellRenderer(true, true);
		ProduktionStatusBadgeCellRenderer capacitySyncRenderer =
				new ProduktionStatusBadgeCellRenderer(true, false);
		// Renderers are matched by header text, so these strings must stay identical to
		// capacityColumnNames or the badge columns fall back to plain text.
		for (int col = 0; col < localCapacityTable.getColumnCount(); col++) {
			String colName = localCapacityTable.getColumnName(col);
			if ("Verf\u00fcgbarkeit".equals(colName)) {
				localCapacityTable.getColumnModel().getColumn(col).setCellRenderer(capacityAvailabilityRenderer);
			} else if ("Server-Synchronisation".equals(colName)) {
				localCapacityTable.getColumnModel().getColumn(col).setCellRenderer(capacitySyncRenderer);
			}
		}

		JScrollPane localScrollPane = new JScrollPane(localCapacityTable);
		localScrollPane.setBorder(BorderFactory.createEmptyBorder());
		localScrollPane.getViewport().setBackground(Config.getAppContentBgColor());

		capacityCalendarPanel = new CapacityCalendarPanel();
		JScrollPane calendarScroll = new JScrollPane(capacityCalendarPanel);
		calendarScroll.setBorder(BorderFactory.createEmptyBorder());
		calendarScroll.getViewport().setBackground(secondaryBg);

		capacityViewSwitchLayout = new CardLayout();
		capacityViewSwitchCard = new JPanel(capacityViewSwitchLayout);
		capacityViewSwitchCard.setOpaque(false);
		// "table" and "calendar" are the CardLayout keys used to switch views; renaming them
		// breaks switching.
		capacityViewSwitchCard.add(localScrollPane, "table");
		capacityViewSwitchCard.add(calendarScroll, "calendar");

		final JPanel mainHost = new JPanel(new BorderLayout());
		mainHost.setOpaque(true);
		mainHost.setBackground(secondaryBg);
		mainHost.add(capacityViewSwitchCard, BorderLayout.CENTER);

		capacityEmptyPanel = createEmptyCapacityPanel();
		capacityEmptyPanel.setBackground(secondaryBg);
		// One-element array lets the factory hand back the label it created, so the message text
		// can be changed later.
		JLabel[] capacityNoConnRef = new JLabel[1];
		capacityNoConnectionPanel = createNoConnectionMessagePanel(capacityNoConnRef);
		capacityNoConnectionLabel = capacityNoConnRef[0];
		capacityNoConnectionPanel.setBackground(secondaryBg);

		capacityLeftCardPanel = new JPanel(new CardLayout());
		capacityLeftCardPanel.setOpaque(false);
		// CardLayout shows the first card added, so "noConn" is visible until another card is
		// selected.
		capacityLeftCardPanel.add(capacityNoConnectionPanel, "noConn");
		capacityLeftCardPanel.add(capacityEmptyPanel, "empty");
		capacityLeftCardPanel.add(mainHost, "main");

		// Rechte Detail-Sidebar mit fester Breite
		final JPanel rightSidebar = buildCapacityDetailSidebar(borderTertiary);
		// BorderLayout.EAST uses the preferred width, which keeps the sidebar at 300 px while the
		// left column takes the rest.
		final Dimension sideDim = new Dimension(CAPACITY_DETAIL_SIDEBAR_WIDTH, 400);
		rightSidebar.setPreferredSize(sideDim);
		rightSidebar.setMinimumSize(new Dimension(260, 200));
		rightSidebar.setMaximumSize(new Dimension(CAPACITY_DETAIL_SIDEBAR_WIDTH, Integer.MAX_VALUE));
		JPanel leftColumn = new JPanel(new BorderLayout(0, 0));
		leftColumn.setOpaque(false);
		leftColumn.add(capacityLeftCardPanel, BorderLayout.CENTER);
		final Dimension leftColDim = new Dimension(CAPACITY_LEFT_COLUMN_WIDTH, 400);
		leftColumn.setPreferredSize(leftColDim);
		// Evaluates to 400, since the preferred width is 664.
		leftColumn.setMinimumSize(new Dimension(Math.min(400, leftColDim.width), 200));
		leftColumn.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		JPanel mainSplit = new JPanel(new BorderLayout(10, 0));
		mainSplit.setOpaque(false);
		mainSplit.add(leftColumn, BorderLayout.CENTER);
		mainSplit.add(rightSidebar, BorderLayout.EAST);

		JPanel center = new JPanel(new BorderLayout());
		center.setOpaque(false);
		center.add(toolbarRow, BorderLayout.NORTH);
		center.add(mainSplit, BorderLayout.CENTER);
		panel.add(center, BorderLayout.CENTER);
		// Runs last because the month options, filter and view switch need the combos, sorter,
		// table and cards created above; the calendar becomes the starting view.
		rebuildCapacityMonthFilterOptions();
		applyCapacitiesFilter();
		setCapacityCalendarMode(true);
		return panel;
	}

    /**
     * Builds the signups tab: a toolbar, a left card area (no connection, empty, or KPI row with
     * table/calendar) and a fixed-width detail sidebar.
     */
    private JPanel createSignupsPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 16, 10, 16));

        Color secondaryBg = DesignTokens.BG_PAGE_ADMIN;
        Color borderTertiary = JP_API_BORDER_LIGHT;
        /* Obere Leiste: 48 px hoch, Icons 16 px. */
        JPanel toolbarRow = new JPanel(new BorderLayout(8, 8));
        toolbarRow.setOpaque(true);
        toolbarRow.setBackground(Config.getAppContentBgColor());
        toolbarRow.setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, borderTertiary));
        // Width 0 is harmless because BorderLayout.NORTH stretches the row. Only the 48 px height
        // applies.
        toolbarRow.setPreferredSize(new Dimension(0, 48));

        JPanel actionsLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        actionsLeft.setOpaque(false);
        final int signupsRefSize = 16;
        adminApiSignupsRefreshToolbarIcon =
                loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/refresh.svg", signupsRefSize);
        adminApiSignupsCheckToolbarIcon =
                loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/check.svg", signupsRefSize);
        signupsRefreshButton = createCapacityToolbarRefreshIconButton(adminApiSignupsRefreshToolbarIcon);
        signupsRefreshButton.addActionListener(e -> updateOnlineSignups());
        signupsTogglePastButton = createCapacityToolbarButton("Vergangene ausblenden");
        signupsTogglePastButton.addActionListener(e -> {
            // The button text always names the action the next click will perform.
            showPastOnlineSignups = !showPastOnlineSignups;
            signupsTogglePastButton.setText(
                showPastOnlineSignups ? "Vergangene ausblenden" : "Vergangene anzeigen");
            // Showing past entries again reloads the data. Hiding them only refilters rows already
            // in the model.
            if (showPastOnlineSignups) {
                loadOnlineSignups(false);
            } else {
                applyOnlineSignupsFilter();
            }
        });
        actionsLeft.add(signupsTogglePastButton);

        FlowLayout signupsFiltersLayout = new FlowLayout(FlowLayout.RIGHT, 6, 0);
        signupsFiltersLayout.setAlignOnBaseline(true);
        JPanel filtersRight = new JPanel(signupsFiltersLayout);
        filtersRight.setOpaque(false);
        final int viewIc = 16;
        signupsViewListIconNormal = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/list.svg", viewIc);
        signupsViewCalendarIconNormal = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/calendar.svg", viewIc);
        signupsViewModeButton = createViewModeToggleButton(() -> setSignupCalendarMode(!signupsCalendarMode));
        refreshSignupsViewModeToggleButton();
        signupsYearFilterCombo = new javax.swing.JComboBox<>();
        signupsYearFilterCombo.setToolTipText("Jahr wählen: „Alle Monate“ zeigt alle zwölf Monate dieses Jahres; die Monatsliste gilt ebenfalls für dieses Jahr.");
        signupsYearComboKeys.clear();
        final int suYearNow = LocalDate.now().getYear();
        // Keys run parallel to the combo items, index for index, with next year first. In 2025 the
        // keys are "2026", "2025" and index 1 selects the current year.
        signupsYearComboKeys.add(String.valueOf(suYearNow + 1));
        signupsYearComboKeys.add(String.valueOf(suYearNow));
        signupsYearFilterCombo.addItem(formatCapacityYearComboLabel(String.valueOf(suYearNow + 1)));
        signupsYearFilterCombo.addItem(formatCapacityYearComboLabel(String.valueOf(suYearNow)));
        // Fixes the combo width to a four-digit year, whatever the label formatter returns.
        signupsYearFilterCombo.setPrototypeDisplayValue("2099");
        signupsYearFilterCombo.setSelectedIndex(1);
        signupsYearFilterCombo.addActionListener(e -> {
            // While this flag is set, selection changes made from code are ignored, so refilling
            // the combos does not rebuild the month list or refilter the table again.
            if (adminApiPeriodComboProgrammatic) return;
            rebuildSignupMonthFilterOptions();
            // Filtering needs the sorter, which is only created further down this method.
            if (onlineSignupsTableSorter != null) {
                applyOnlineSignupsFilter();
            }
        });

        signupsMonthFilterCombo = new javax.swing.JComboBox<>();
        signupsMonthComboKeys.clear();
        // "__ALL__" is always key 0. The month keys stay index-aligned with the combo items.
        signupsMonthComboKeys.add("__ALL__");
        signupsMonthFilterCombo.addItem(
                formatCapacityMonthComboLabel("__ALL__"));
        signupsMonthFilterCombo.setSelectedIndex(0);
        signupsMonthFilterCombo.addActionListener(e -> {
            // While this flag is set, selection changes made from code are ignored. Only a user's
            // own pick updates signupsMonthExplicitAllMonths.
            if (adminApiPeriodComboProgrammatic) return;
            signupsMonthExplicitAllMonths = "__ALL__"
                    .equals(getSelectedSignupMonthKey());
            syncSignupYearComboFromMonthSelection();
            if (onlineSignupsTableSorter != null) {
                applyOnlineSignupsFilter();
            }
        });
        styleAdminApiPeriodFilterCombos(signupsYearFilterCombo, signupsMonthFilterCombo);
        filtersRight.add(signupsViewModeButton);
        filtersRight.add(signupsRefreshButton);
        filtersRight.add(signupsYearFilterCombo);
        filtersRight.add(signupsMonthFilterCombo);
        toolbarRow.add(actionsLeft, BorderLayout.WEST);
        toolbarRow.add(filtersRight, BorderLayout.EAST);

        String[] signupColumnNames = {
            "ID", "Server-ID", "Datum", "Menge (kg)", "Kunde", "Telefon", "E-Mail", "Notiz",
            "Synchronisationsstatus", "Importiert am"
        };
        // All cells are read-only.
        onlineSignupsTableModel = new DefaultTableModel(signupColumnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        onlineSignupsTable = new JTable(onlineSignupsTableModel);
        onlineSignupsTable.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        onlineSignupsTable.getTableHeader().setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        onlineSignupsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ProduktionStatusBadgeCellRenderer signupStatusBadgeRenderer = new ProduktionStatusBadgeCellRenderer();
        // DefaultTableModel reports Object as every column's class, so this class-based
        // registration alone never reaches the status column. The explicit column binding below is
        // what actually draws the badges.
        onlineSignupsTable.setDefaultRenderer(StatusBadgeTableValue.class, signupStatusBadgeRenderer);
        for (int i = 0; i < onlineSignupsTable.getColumnCount(); i++) {
            // The column is found by its header text. Renaming "Synchronisationsstatus" in
            // signupColumnNames silently drops the badge renderer.
            if ("Synchronisationsstatus".equals(onlineSignupsTable.getColumnName(i))) {
                onlineSignupsTable.getColumnModel().getColumn(i).setCellRenderer(signupStatusBadgeRenderer);
                break;
            }
        }
        onlineSignupsTableSorter = new TableRowSorter<>(onlineSignupsTableModel);
        onlineSignupsTable.setRowSorter(onlineSignupsTableSorter);
        UIUtils.applyCatalogTableChrome(onlineSignupsTable);
        // Intermediate drag events are skipped. A table selection clears the calendar day, so the
        // detail panel shows the row, and the calendar repaints to drop its day highlight.
        onlineSignupsTable.getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) return;
            signupsCalendarSelectedDay = null;
            refreshSignupDetailPanel();
            if (signupsCalendarPanel != null) {
                signupsCalendarPanel.repaint();
            }
        });
        JScrollPane localScrollPane = new JScrollPane(onlineSignupsTable);
        localScrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        localScrollPane.getViewport().setBackground(Config.getAppContentBgColor());

        signupsKpiRow = buildSignupsKpiRow();
        signupsKpiRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        signupsKpiRow.setVisible(true);
        signupsCalendarPanel = new SignupsCalendarPanel();
        JScrollPane calendarScroll = new JScrollPane(signupsCalendarPanel);
        calendarScroll.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        calendarScroll.getViewport().setBackground(secondaryBg);

        signupsViewSwitchLayout = new CardLayout();
        signupsViewSwitchCard = new JPanel(signupsViewSwitchLayout);
        signupsViewSwitchCard.setOpaque(false);
        signupsViewSwitchCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        // These card names are the keys used to switch between the table and calendar views.
        signupsViewSwitchCard.add(localScrollPane, "signupsTable");
        signupsViewSwitchCard.add(calendarScroll, "signupsCal");

        signupsMainHost = new JPanel(new BorderLayout(0, 10));
        signupsMainHost.setOpaque(true);
        signupsMainHost.setBackground(secondaryBg);
        signupsMainHost.add(signupsKpiRow, BorderLayout.NORTH);
        signupsMainHost.add(signupsViewSwitchCard, BorderLayout.CENTER);

        signupsEmptyPanel = createEmptySignupsPanel();
        signupsEmptyPanel.setBackground(secondaryBg);
        // One-element array used as an out-parameter to receive the label created inside the panel
        // factory.
        JLabel[] signupsNoConnRef = new JLabel[1];
        signupsNoConnectionPanel = createNoConnectionMessagePanel(signupsNoConnRef);
        signupsNoConnectionLabel = signupsNoConnRef[0];
        signupsNoConnectionPanel.setBackground(secondaryBg);

        signupsLeftCardPanel = new JPanel(new CardLayout());
        signupsLeftCardPanel.setOpaque(false);
        // CardLayout initially shows the first card added, so the no-connection message is visible
        // until another card is selected.
        signupsLeftCardPanel.add(signupsNoConnectionPanel, "signupsNoConn");
        signupsLeftCardPanel.add(signupsEmptyPanel, "signupsEmpty");
        signupsLeftCardPanel.add(signupsMainHost, "signupsMain");

        JPanel rightSidebar = buildSignupDetailSidebar(borderTertiary);
        // BorderLayout.EAST uses the preferred width, so the sidebar stays 300 px wide and the
        // left column takes the rest.
        rightSidebar.setPreferredSize(new Dimension(300, 400));
        rightSidebar.setMinimumSize(new Dimension(260, 200));
        rightSidebar.setMaximumSize(new Dimension(300, Integer.MAX_VALUE));

        JPanel leftColumn = new JPanel(new BorderLayout(0, 0));
        leftColumn.setOpaque(false);
        leftColumn.add(signupsLeftCardPanel, BorderLayout.CENTER);
        leftColumn.setPreferredSize(new Dimension(664, 400));
        // Evaluates to 400.
        leftColumn.setMinimumSize(new Dimension(Math.min(400, 664), 200));
        leftColumn.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JPanel mainSplit = new JPanel(new BorderLayout(10, 0));
        mainSplit.setOpaque(false);
        mainSplit.add(leftColumn, BorderLayout.CENTER);
        mainSplit.add(rightSidebar, BorderLayout.EAST);

        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(false);
        center.add(toolbarRow, BorderLayout.NORTH);
        center.add(mainSplit, BorderLayout.CENTER);

        panel.add(center, BorderLayout.CENTER);
        // Order matters here. The month list depends on the selected year, filtering needs the
        // sorter built above, and the calendar mode is set last so the calendar card is shown with
        // a cleared day.
        rebuildSignupMonthFilterOptions();
        applyOnlineSignupsFilter();
        signupsCalendarSelectedDay = null;
        setSignupCalendarMode(true);
        return panel;
    }

    private JPanel buildSignupsKpiRow() {
        // Three equal-width tiles, capped at 130 px high.
        JPanel row = new JPanel(new GridLayout(1, 3, 10, 0));
        row.setOpaque(false);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));

        StandardKpiKachel kAnz = StandardKpiKachel.create("ANMELDUNGEN");
        signupsKpiAnzahlValue = kAnz.value;
        signupsKpiAnzahlValue.setText("0");
        // A single space, not an empty string, keeps the sub-label one line tall so this tile
        // matches the sync tile's height.
        kAnz.sub.setText(" ");
        row.add(kAnz.panel);

        StandardKpiKachel kSync = StandardKpiKachel.create("SYNCHRONISIERT");
        signupsKpiSyncValue = kSync.value;
        signupsKpiServerHint = kSync.sub;
        signupsKpiSyncValue.setText("0");
        // Count of entries present only on the server.
        signupsKpiServerHint.setText("0 nur auf Server");
        row.add(kSync.panel);

        StandardKpiKachel kKg = StandardKpiKachel.create("TOTAL (KG)");
        signupsKpiKgValue = kKg.value;
        signupsKpiKgValue.setText("0");
        // A single space keeps the tile height aligned with the sync tile.
        kKg.sub.setText(" ");
        row.add(kKg.panel);

        return row;
    }

    /**
     * Builds the right-hand detail column, with a scrollable body above the colour legend. Fills
     * the body once at the end.
     */
    private JPanel buildSignupDetailSidebar(Color borderColor) {
        JPanel sidebar = new JPanel(new BorderLayout(0, 10));
        sidebar.setOpaque(true);
        sidebar.setBackground(Config.getAppContentBgColor());
        sidebar.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 1, 0, 0, borderColor),
            BorderFactory.createEmptyBorder(14, 14, 14, 14)
        ));
        JLabel detailHeader = new JLabel("DETAIL");
        detailHeader.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
        detailHeader.setForeground(DesignTokens.TEXT_SECONDARY);
        // Entries are stacked vertically and rebuilt by refreshSignupDetailPanel.
        signupsDetailBodyPanel = new JPanel();
        signupsDetailBodyPanel.setLayout(new BoxLayout(signupsDetailBodyPanel, BoxLayout.Y_AXIS));
        signupsDetailBodyPanel.setOpaque(false);
        signupsDetailScroll = new JScrollPane(signupsDetailBodyPanel);
        signupsDetailScroll.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        signupsDetailScroll.getViewport().setBackground(Config.getAppContentBgColor());
        // Horizontal scrolling is disabled so cards wrap to the sidebar width.
        signupsDetailScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(detailHeader, BorderLayout.NORTH);
        top.add(signupsDetailScroll, BorderLayout.CENTER);
        sidebar.add(top, BorderLayout.CENTER);
        sidebar.add(buildSignupLegendPanel(borderColor), BorderLayout.SOUTH);
        refreshSignupDetailPanel();
        return sidebar;
    }

    /**
     * Legend of the four calendar stripe colours and their sync states.
     */
    private JPanel buildSignupLegendPanel(Color borderColor) {
        JPanel wrap = new JPanel();
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
        wrap.setOpaque(false);
        wrap.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor),
            BorderFactory.createEmptyBorder(12, 0, 0, 0)
        ));
        wrap.add(legendCaptionLabel("Legende"));
        wrap.add(Box.createVerticalStrut(8));
        wrap.add(legendStripeRow(SIGNUP_CAL_STRIPE_SYNC, "Synchronisiert"));
        wrap.add(Box.createVerticalStrut(6));
        wrap.add(legendStripeRow(SIGNUP_CAL_STRIPE_SERVER, "Nur auf Server"));
        wrap.add(Box.createVerticalStrut(6));
        wrap.add(legendStripeRow(SIGNUP_CAL_STRIPE_LOCAL, "Nur lokal"));
        wrap.add(Box.createVerticalStrut(6));
        wrap.add(legendStripeRow(SIGNUP_CAL_STRIPE_MIXED, "Gemischt"));
        return wrap;
    }

    /**
     * Detail content has a fixed priority: a selected calendar day first, then the selected table
     * row, otherwise a prompt. The method returns early if the sidebar body has not been built
     * yet.
     */
    private void refreshSignupDetailPanel() {
        if (signupsDetailBodyPanel == null) return;
        signupsDetailBodyPanel.removeAll();
        DateTimeFormatter dFmt = DateTimeFormatter.ofPattern(Config.getDateFormatPattern());
        try {
            if (signupsCalendarSelectedDay != null) {
                // A day with no visible rows still shows its date heading plus a hint.
                List<Integer> mrs = visibleModelRowsForSignupDate(signupsCalendarSelectedDay);
                if (mrs.isEmpty()) {
                    String dd = signupsCalendarSelectedDay.format(dFmt);
                    JLabel dateHead = new JLabel(dd);
                    dateHead.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 13f));
                    dateHead.setForeground(DesignTokens.TEXT_PRIMARY);
                    dateHead.setAlignmentX(LEFT_ALIGNMENT);
                    signupsDetailBodyPanel.add(dateHead);
                    signupsDetailBodyPanel.add(Box.createVerticalStrut(8));
                    addSignupDetailHint("Keine Anmeldung für diesen Tag.");
                } else {
                    addSignupDetailDayTitle(signupsCalendarSelectedDay, mrs.size(), dFmt);
                    for (int mr : mrs) {
                        signupsDetailBodyPanel.add(buildSignupEntryCard(mr));
                        signupsDetailBodyPanel.add(Box.createVerticalStrut(5));
                    }
                }
            } else if (onlineSignupsTable != null && onlineSignupsTable.getSelectedRow() >= 0) {
                // getSelectedRow is a view index because of the row sorter. It must be converted
                // before reading model data.
                int mr = onlineSignupsTable.convertRowIndexToModel(onlineSignupsTable.getSelectedRow());
                // A null date means the row's date text could not be parsed.
                LocalDate d = parseSignupModelRowDate(mr, dFmt);
                if (d == null) {
                    addSignupDetailHint("Ungültiges Datum in der Zeile.");
                } else {
                    addSignupDetailDayTitle(d, 1, dFmt);
                    signupsDetailBodyPanel.add(buildSignupEntryCard(mr));
                }
            } else {
                addSignupDetailHint(signupsCalendarMode ? "Tag auswählen." : "Zeile auswählen.");
            }
        } catch (Exception ex) {
            logger.logError("Fehler beim Aktualisieren des Anmeldungen-Detailpanels", ex);
            addSignupDetailHint("Details konnten nicht geladen werden.");
        }
        signupsDetailBodyPanel.revalidate();
        signupsDetailBodyPanel.repaint();
        if (signupsDetailScroll != null) {
            signupsDetailScroll.revalidate();
            signupsDetailScroll.repaint();
        }
        if (signupsCalendarPanel != null) {
            signupsCalendarPanel.repaint();
        }
    }

    /**
     * Adds an italic secondary-colour line to the detail body.
     */
    private void addSignupDetailHint(String text) {
        JLabel hint = new JLabel(text);
        hint.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC, 13f));
        hint.setForeground(DesignTokens.TEXT_SECONDARY);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        signupsDetailBodyPanel.add(hint);
    }

    /**
     * Count 1 gives "Anmeldung"; any other count, including 0, gives "Anmeldungen".
     */
    private void addSignupDetailDayTitle(LocalDate day, int count, DateTimeFormatter dFmt) {
        String dd = day.format(dFmt);
        String suf = count == 1 ? "" : "en";
        JLabel h = new JLabel(dd + " — " + count + " Anmeldung" + suf);
        h.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 13f));
        h.setForeground(DesignTokens.TEXT_PRIMARY);
        h.setAlignmentX(Component.LEFT_ALIGNMENT);
        signupsDetailBodyPanel.add(h);
        signupsDetailBodyPanel.add(Box.createVerticalStrut(8));
    }


    /**
     * Column 2 holds the date as text in the configured date pattern. A null cell or any parse
     * failure gives null instead of an exception.
     */
    private LocalDate parseSignupModelRowDate(int modelRow, DateTimeFormatter dFmt) {
        try {
            return LocalDate.parse(String.valueOf(onlineSignupsTableModel.getValueAt(modelRow, 2)), dFmt);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Iterates view rows, so only rows that pass the current sorter and filter are counted. It
     * returns model indices. Rows whose date cannot be parsed never match. The result is empty
     * when the table or the day is null.
     */
    private List<Integer> visibleModelRowsForSignupDate(LocalDate day) {
        List<Integer> out = new ArrayList<>();
        if (onlineSignupsTable == null || day == null) {
            return out;
        }
        DateTimeFormatter dFmt = DateTimeFormatter.ofPattern(Config.getDateFormatPattern());
        for (int vr = 0; vr < onlineSignupsTable.getRowCount(); vr++) {
            int mr = onlineSignupsTable.convertRowIndexToModel(vr);
            LocalDate d = parseSignupModelRowDate(mr, dFmt);
            if (day.equals(d)) {
                out.add(mr);
            }
        }
        return out;
    }


    /**
     * Column layout read here: 3 kg, 4 customer, 6 mail, 7 note, 8 status badge. The note line is
     * added only when the note is non-empty.
     */
    private JPanel buildSignupEntryCard(int modelRow) {
        JPanel card = new JPanel(new BorderLayout(0, 4));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setOpaque(true);
        card.setBackground(Config.getAppContentBgColor());
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(JP_API_BORDER_LIGHT),
                BorderFactory.createEmptyBorder(7, 10, 8, 10)));

        Object statusCell = onlineSignupsTableModel.getValueAt(modelRow, 8);
        String kunde = nz(onlineSignupsTableModel.getValueAt(modelRow, 4));
        String pillTxt = statusCell instanceof StatusBadgeTableValue
                ? ((StatusBadgeTableValue) statusCell).getText() : "";
        JLabel pill = new JLabel(pillTxt);
        styleSignupEntryStatusPill(pill, statusCell);

        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        JLabel name = new JLabel(kunde);
        name.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        top.add(name, BorderLayout.WEST);
        top.add(pill, BorderLayout.EAST);
        card.add(top, BorderLayout.NORTH);

        String kg = formatSignupKgCell(onlineSignupsTableModel.getValueAt(modelRow, 3));
        String mail = nz(onlineSignupsTableModel.getValueAt(modelRow, 6));
        String notiz = nz(onlineSignupsTableModel.getValueAt(modelRow, 7));
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);
        JLabel lKg = new JLabel(kg + " kg");
        lKg.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        lKg.setForeground(DesignTokens.TEXT_SECONDARY);
        JLabel lMail = new JLabel(mail);
        lMail.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        lMail.setForeground(DesignTokens.TEXT_SECONDARY);
        body.add(lKg);
        body.add(lMail);
        if (!notiz.isEmpty()) {
            JLabel n = new JLabel("\"" + notiz + "\"");
            n.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC, 11f));
            n.setForeground(DesignTokens.TEXT_SECONDARY);
            body.add(n);
        }
        card.add(body, BorderLayout.CENTER);

        attachSignupEntryCardOpenDetail(card, modelRow);

        return card;
    }


    private void attachSignupEntryCardOpenDetail(JPanel card, int modelRow) {
        MouseAdapter open = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                showOnlineSignupDetailDialog(modelRow);
            }
        };
        registerSignupDetailCardHandCursorAndClick(card, open);
    }


    /**
     * Walks the whole component tree so the click and hand cursor also apply on the labels and
     * nested panels inside the card, not only on its border area. Every Swing component is a
     * Container, so the else branch is reached only by plain AWT children. Each call adds the
     * listener again, so run it once per card.
     */
    private static void registerSignupDetailCardHandCursorAndClick(Container root, MouseAdapter open) {
        root.addMouseListener(open);
        root.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        for (Component c : root.getComponents()) {
            if (c instanceof Container) {
                registerSignupDetailCardHandCursorAndClick((Container) c, open);
            } else {
                c.addMouseListener(open);
                c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }
    }


    /**
     * Guards against a stale or out-of-range model row. The dialog is modal and parented to the
     * enclosing Dialog or Frame when there is one, so setVisible blocks until it is closed.
     */
    private void showOnlineSignupDetailDialog(int modelRow) {
        if (onlineSignupsTableModel == null || modelRow < 0 || modelRow >= onlineSignupsTableModel.getRowCount()) {
            return;
        }
        Window ownerWin = SwingUtilities.getWindowAncestor(this);
        JDialog dialog;
        if (ownerWin instanceof Dialog) {
            dialog = new JDialog((Dialog) ownerWin, "Anmeldungsdetails", true);
        } else if (ownerWin instanceof Frame) {
            dialog = new JDialog((Frame) ownerWin, "Anmeldungsdetails", true);
        } else {
            dialog = new JDialog();
            dialog.setTitle("Anmeldungsdetails");
            dialog.setModal(true);
        }
        dialog.setLayout(new BorderLayout());
        JPanel content = new JPanel(new GridBagLayout());
        content.setBackground(Config.getAppContentBgColor());
        content.setBorder(BorderFactory.createEmptyBorder(16, 20, 12, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        int row = 0;
        // Builds one label/value line per model column, including columns hidden in the slim list.
        for (int col = 0; col < onlineSignupsTableModel.getColumnCount(); col++) {
            String colName = onlineSignupsTableModel.getColumnName(col);
            if (colName == null) {
                colName = "Spalte " + col;
            }
            Object cellVal = onlineSignupsTableModel.getValueAt(modelRow, col);
            gbc.gridy = row;
            gbc.gridx = 0;
            gbc.weightx = 0;
            JLabel lk = new JLabel(colName.endsWith(":") ? colName : colName + ":");
            lk.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
            lk.setForeground(DesignTokens.TEXT_SECONDARY);
            content.add(lk, gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            Component valueComp;
            boolean notizCol = "Notiz".equals(colName);
            // colName is never null here, because a null name was replaced above.
            boolean mengeCol = colName != null && colName.contains("Menge");
            if (cellVal instanceof StatusBadgeTableValue st) {
                JPanel statusBlock = new JPanel();
                statusBlock.setLayout(new BoxLayout(statusBlock, BoxLayout.Y_AXIS));
                statusBlock.setOpaque(false);
                JLabel l1 = new JLabel(st.getText());
                l1.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 13f));
                statusBlock.add(l1);
                String tip = st.getTooltip();
                if (tip != null && !tip.trim().isEmpty()) {
                    // The tooltip is escaped before it goes into HTML, so "<" and "&" show
                    // literally. The fixed 380px body width makes long text wrap instead of
                    // widening the dialog.
                    JLabel l2 = new JLabel("<html><body style='width:380px'>" + escapeSignupDetailHtml(tip) + "</body></html>");
                    l2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
                    l2.setForeground(DesignTokens.TEXT_SECONDARY);
                    statusBlock.add(Box.createVerticalStrut(4));
                    statusBlock.add(l2);
                }
                valueComp = statusBlock;
            } else if (notizCol) {
                String noteRaw = nz(cellVal);
                if (noteRaw.trim().isEmpty()) {
                    JLabel emptyNote = new JLabel("<html><i>Keine Notiz hinterlegt.</i></html>");
                    emptyNote.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
                    emptyNote.setForeground(DesignTokens.TEXT_SECONDARY);
                    valueComp = emptyNote;
                } else {
                    JTextArea ta = new JTextArea(noteRaw);
                    ta.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
                    ta.setEditable(false);
                    ta.setFocusable(false);
                    ta.setOpaque(false);
                    ta.setLineWrap(true);
                    ta.setWrapStyleWord(true);
                    // Mehrzeilig bei Umbrueche oder langem Text
                    int lines = Math.max(2, ta.getText().split("\n", -1).length);
                    ta.setRows(Math.min(8, Math.max(3, lines)));
                    JScrollPane sp = new JScrollPane(ta);
                    sp.setBorder(BorderFactory.createEmptyBorder());
                    sp.getViewport().setBackground(Config.getAppContentBgColor());
                    valueComp = sp;
                }
            } else if (mengeCol) {
                JLabel lv = new JLabel(formatSignupKgCell(cellVal));
                lv.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
                valueComp = lv;
            } else {
                JLabel lv = new JLabel(emptyDashIfBlank(nz(cellVal)));
                lv.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
                valueComp = lv;
            }
            content.add(valueComp, gbc);
            row++;
        }
        JScrollPane scroll = new JScrollPane(content);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(Config.getAppContentBgColor());
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        dialog.add(scroll, BorderLayout.CENTER);
        JButton closeBtn = UIUtils.createStandardAdminButton("Schliessen", 160);
        closeBtn.addActionListener(e -> dialog.dispose());
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        footer.setOpaque(true);
        footer.setBackground(Config.getAppContentBgColor());
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, DesignTokens.COLOR_BORDER),
                BorderFactory.createEmptyBorder(8, 16, 12, 16)));
        footer.add(closeBtn);
        dialog.add(footer, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(closeBtn);
        dialog.pack();
        // Width is at least 440 and height at most 560. Taller content scrolls vertically, since
        // horizontal scrolling is switched off.
        if (dialog.getWidth() < 440) {
            dialog.setSize(440, dialog.getHeight());
        }
        if (dialog.getHeight() > 560) {
            dialog.setSize(dialog.getWidth(), 560);
        }
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }


    /**
     * Null or whitespace-only values show as a dash.
     */
    private static String emptyDashIfBlank(String s) {
        return s == null || s.trim().isEmpty() ? "—" : s;
    }


    /**
     * "&" must be replaced first. Otherwise the "&" inside the "&lt;" and "&gt;" just produced
     * would be escaped a second time.
     */
    private static String escapeSignupDetailHtml(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\n", "<br/>");
    }


    /**
     * Null becomes an empty string, so callers can use isEmpty() and trim() directly.
     */
    private static String nz(Object o) {
        return o == null ? "" : o.toString();
    }


    private static void styleSignupEntryStatusPill(JLabel pill, Object statusCell) {
        pill.setOpaque(true);
        pill.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        pill.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 10f));
        // Checked in this order: synced, then server-only. Every other status, including non-badge
        // cells, gets the local colours.
        if (isSignupRowSynced(statusCell)) {
            pill.setBackground(JP_API_SYNC_PILL_BG);
            pill.setForeground(JP_API_SYNC_PILL_FG);
        } else if (isSignupRowServerOnly(statusCell)) {
            pill.setBackground(SIGNUP_CAL_PILL_SERVER_BG);
            pill.setForeground(SIGNUP_CAL_PILL_SERVER_FG);
        } else {
            pill.setBackground(JP_API_PILL_LOCAL_BG);
            pill.setForeground(DesignTokens.TEXT_SECONDARY);
        }
    }


    private static boolean isSignupRowSynced(Object statusCell) {
        return statusCell instanceof StatusBadgeTableValue
                && "Synchronisiert".equals(((StatusBadgeTableValue) statusCell).getText());
    }


    private static boolean isSignupRowServerOnly(Object statusCell) {
        return statusCell instanceof StatusBadgeTableValue
                && "Nur auf Server".equals(((StatusBadgeTableValue) statusCell).getText());
    }


    /**
     * Local-only means a status badge that is neither synced, server-only nor "Bestätigt". A
     * non-badge cell is never local-only.
     */
    private static boolean isSignupRowLocalOnly(Object statusCell) {
        if (isSignupRowSynced(statusCell) || isSignupRowServerOnly(statusCell)) {
            return false;
        }
        if (!(statusCell instanceof StatusBadgeTableValue)) {
            return false;
        }
        String t = ((StatusBadgeTableValue) statusCell).getText();
        return !"Bestätigt".equals(t);
    }


    /**
     * Formats with German grouping and no decimals, for example 1234.6 becomes "1.235".
     */
    private static String formatSignupKgCell(Object v) {
        double x = parseCapacityCellDouble(v);
        return String.format(java.util.Locale.GERMANY, "%,.0f", x);
    }


    /**
     * KPIs cover only the rows visible after filtering. n counts every visible row, while sync and
     * server-only are exclusive counts taken from the status badge in column 8. The kilograms are
     * summed from column 3.
     */
    private void updateSignupsKpiFromVisibleRows() {
        if (onlineSignupsTable == null || signupsKpiAnzahlValue == null) {
            return;
        }
        int n = 0;
        int sync = 0;
        int srv = 0;
        double totalKg = 0;
        for (int vr = 0; vr < onlineSignupsTable.getRowCount(); vr++) {
            n++;
            int mr = onlineSignupsTable.convertRowIndexToModel(vr);
            Object st = onlineSignupsTableModel.getValueAt(mr, 8);
            if (isSignupRowSynced(st)) {
                sync++;
            } else if (isSignupRowServerOnly(st)) {
                srv++;
            }
            totalKg += parseCapacityCellDouble(onlineSignupsTableModel.getValueAt(mr, 3));
        }
        signupsKpiAnzahlValue.setText(Integer.toString(n));
        signupsKpiSyncValue.setText(Integer.toString(sync));
        signupsKpiServerHint.setText(srv + " nur auf Server");
        signupsKpiKgValue.setText(String.format(java.util.Locale.GERMANY, "%,.0f", totalKg));
    }


    /**
     * The mode flag is set first because the toggle button, column layout and past-toggle state
     * all read it. Switching from table into calendar reloads the signups. Every other switch only
     * reapplies the filter to the loaded rows.
     */
    private void setSignupCalendarMode(boolean calendar) {
        boolean wasCalendar = signupsCalendarMode;
        signupsCalendarMode = calendar;
        refreshSignupsViewModeToggleButton();
        if (signupsKpiRow != null) {
            signupsKpiRow.setVisible(calendar);
        }
        applySignupListColumnVisibilityForMockup(!calendar);
        if (signupsViewSwitchLayout != null && signupsViewSwitchCard != null) {
            signupsViewSwitchLayout.show(signupsViewSwitchCard, calendar ? "signupsCal" : "signupsTable");
        }
        if (signupsCalendarPanel != null) {
            signupsCalendarPanel.revalidate();
            signupsCalendarPanel.repaint();
        }
        if (calendar && !wasCalendar) {
            loadOnlineSignups(false);
        } else {
            applyOnlineSignupsFilter();
        }
        // Runs last, after the mode and data have been updated.
        updateSignupPastToggleState();
    }


    /**
     * Without a verified admin API key the button is always disabled. In calendar mode it is
     * disabled too, because past days are shown there regardless.
     */
    private void updateSignupPastToggleState() {
        if (signupsTogglePastButton == null) {
            return;
        }
        boolean apiOk = AdminApiConfig.isAdminApiKeyVerified();
        if (!apiOk) {
            signupsTogglePastButton.setEnabled(false);
            signupsTogglePastButton.setToolTipText(null);
            return;
        }
        if (signupsCalendarMode) {
            signupsTogglePastButton.setEnabled(false);
            signupsTogglePastButton.setToolTipText("In der Kalenderansicht werden vergangene Tage immer angezeigt.");
        } else {
            signupsTogglePastButton.setEnabled(true);
            signupsTogglePastButton.setToolTipText(null);
        }
    }


    /**
     * Slim list mode hides columns 0, 5 and 9 by zeroing their widths. The columns stay in the
     * column model, so index i addresses the same column when they are shown again with the
     * preferred widths below.
     */
    private void applySignupListColumnVisibilityForMockup(boolean slimList) {
        if (onlineSignupsTable == null) {
            return;
        }
        for (int i = 0; i < onlineSignupsTable.getColumnCount(); i++) {
            TableColumn col = onlineSignupsTable.getColumnModel().getColumn(i);
            boolean hide = slimList && (i == 0 || i == 5 || i == 9);
            if (hide) {
                // Min is lowered before max, and on show max is raised before min. This keeps min
                // never above max while switching.
                col.setMinWidth(0);
                col.setMaxWidth(0);
                col.setWidth(0);
                col.setPreferredWidth(0);
            } else {
                col.setMaxWidth(Integer.MAX_VALUE);
                col.setMinWidth(40);
                int pref = 80;
                switch (i) {
                    case 0: pref = 56; break;
                    case 1: pref = 72; break;
                    case 2: pref = 88; break;
                    case 3: pref = 72; break;
                    case 4: pref = 140; break;
                    case 5: pref = 100; break;
                    case 6: pref = 180; break;
                    case 7: pref = 120; break;
                    case 8: pref = 130; break;
                    case 9: pref = 130; break;
                    default: break;
                }
                col.setPreferredWidth(pref);
            }
        }
    }


    /**
     * Returns "__ALL__" when there is no combo, no keys, or no valid selection. Keys are matched
     * to combo items by index.
     */
    private String getSelectedSignupMonthKey() {
        if (signupsMonthFilterCombo == null || signupsMonthComboKeys.isEmpty()) {
            return "__ALL__";
        }
        int i = signupsMonthFilterCombo.getSelectedIndex();
        if (i < 0 || i >= signupsMonthComboKeys.size()) {
            return "__ALL__";
        }
        return signupsMonthComboKeys.get(i);
    }

    private void rebuildSignupMonthFilterOptions() {
        if (signupsMonthFilterCombo == null || onlineSignupsTableModel == null) {
            return;
        }
        String previous = getSelectedSignupMonthKey(); // vorher, bevor wir die Liste leeren
        int yearForList;
        // A year key that is not a number falls back to the current year, so the month list always
        // covers one concrete year.
        try {
            yearForList = Integer.parseInt(getSelectedSignupYearKey());
        } catch (NumberFormatException e) {
            yearForList = LocalDate.now().getYear();
        }
        // The flag marks the rebuild below as programmatic, and the finally block clears it even
        // if filling the combo throws, so it can never stay set.
        adminApiPeriodComboProgrammatic = true;
        try {
            signupsMonthFilterCombo.removeAllItems();
            signupsMonthComboKeys.clear();
            // Index 0 is always the "__ALL__" entry, and the key list stays index-aligned with the
            // combo items: 13 entries, where month m sits at index m.
            signupsMonthComboKeys.add("__ALL__");
            signupsMonthFilterCombo.addItem(formatCapacityMonthComboLabel("__ALL__"));
            for (int m = 1; m <= 12; m++) {
                // YearMonth.toString gives the yyyy-MM form, so month 3 of year y becomes "y-03"
                // and matches the keys the month filter parses.
                String k = YearMonth.of(yearForList, m).toString();
                signupsMonthComboKeys.add(k);
                signupsMonthFilterCombo.addItem(formatCapacityMonthComboLabel(k));
            }
            // The restore index is resolved only after the list is rebuilt, so it points into the
            // new 13 entries rather than the old ones.
            int restore = resolveAdminApiMonthComboRestoreIndex(
                    signupsMonthComboKeys, previous, yearForList, signupsMonthExplicitAllMonths);
            signupsMonthFilterCombo.setSelectedIndex(restore);
        } finally {
            adminApiPeriodComboProgrammatic = false;
        }
        // Year options are rebuilt only after the programmatic flag is cleared. The year combo is
        // then synced from the month just selected.
        rebuildSignupYearFilterOptions();
        syncSignupYearComboFromMonthSelection();
    }

    /** Kalenderansicht: Tag → Modellzeilen (nur sichtbare Tabellenzeilen). */
    private Map<LocalDate, List<Integer>> buildVisibleSignupDayToRowsMap() {
        // TreeMap keeps the days in ascending order. Without a table, an empty map comes back.
        Map<LocalDate, List<Integer>> map = new TreeMap<>();
        if (onlineSignupsTable == null) {
            return map;
        }
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern(Config.getDateFormatPattern());
        // Only view rows are walked, so sorting and filtering apply. The map stores model indices
        // so later lookups go through the model.
        for (int vr = 0; vr < onlineSignupsTable.getRowCount(); vr++) {
            int mr = onlineSignupsTable.convertRowIndexToModel(vr);
            try {
                // Column 2 is parsed with the configured date pattern. Rows whose value does not
                // parse, including a null cell read as "null", are skipped and appear on no day.
                LocalDate d = LocalDate.parse(String.valueOf(onlineSignupsTableModel.getValueAt(mr, 2)), fmt);
                map.computeIfAbsent(d, k -> new ArrayList<>()).add(mr);
            } catch (Exception ignored) {
            }
        }
        return map;
    }

    private List<YearMonth> yearMonthsForSignupCalendar(Map<LocalDate, List<Integer>> dayMap) {
        String mk = getSelectedSignupMonthKey();
        if (!"__ALL__".equals(mk)) {
            return Collections.singletonList(YearMonth.parse(mk));
        }
        // With "All months" selected, the calendar shows all 12 months of the selected year, or of
        // the current year if the year key is not numeric.
        String yk = getSelectedSignupYearKey();
        try {
            int y = Integer.parseInt(yk);
            List<YearMonth> months = new ArrayList<>(12);
            for (int m = 1; m <= 12; m++) {
                months.add(YearMonth.of(y, m));
            }
            return months;
        } catch (NumberFormatException e) {
            int y = LocalDate.now().getYear();
            List<YearMonth> months = new ArrayList<>(12);
            for (int m = 1; m <= 12; m++) {
                months.add(YearMonth.of(y, m));
            }
            return months;
        }
    }

    private Color signupStripeColorForModelRows(List<Integer> modelRows) {
        boolean syn = false;
        boolean srv = false;
        boolean loc = false;
        // Column 8 holds the sync state. A day with several rows can set more than one of the
        // three flags.
        for (Integer mrObj : modelRows) {
            Object st = onlineSignupsTableModel.getValueAt(mrObj, 8);
            if (isSignupRowSynced(st)) {
                syn = true;
            }
            if (isSignupRowServerOnly(st)) {
                srv = true;
            }
            if (isSignupRowLocalOnly(st)) {
                loc = true;
            }
        }
        // Mischzustand hat Priorität über rein „grüne“ Einfärbung.
        boolean gemischt = (syn && srv) || (syn && loc) || (srv && loc);
        // Any two categories present on one day count as mixed, e.g. one synced and one local-only
        // row.
        if (gemischt) {
            return SIGNUP_CAL_STRIPE_MIXED;
        }
        if (syn) {
            return SIGNUP_CAL_STRIPE_SYNC;
        }
        if (srv) {
            return SIGNUP_CAL_STRIPE_SERVER;
        }
        if (loc) {
            return SIGNUP_CAL_STRIPE_LOCAL;
        }
        // An empty row list, or rows matching no known state, also get the local colour.
        return SIGNUP_CAL_STRIPE_LOCAL;
    }

    /**
     * Widget-Origins Tab: erstellt das Panel mit Toolbar, Tabelle und Info-Bereich
     */
    private JPanel createWidgetOriginsPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));

        // Design Review Colors
        Color secondaryBg = DesignTokens.BG_PAGE_ADMIN;
        Color borderTertiary = JP_API_BORDER_LIGHT;

        // --- Toolbar (48px, linksbündig) ---
        JPanel toolbarRow = new JPanel(new BorderLayout(8, 8));
        toolbarRow.setOpaque(true);
        toolbarRow.setBackground(Config.getAppContentBgColor());
        toolbarRow.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, borderTertiary));
        // Width 0 is harmless here because BorderLayout.NORTH stretches the row to the full width.
        // Only the height of 48 takes effect.
        toolbarRow.setPreferredSize(new Dimension(0, 48));
        
        // Placed in WEST, this panel gets its preferred width, so the centred flow still ends up
        // at the left edge.
        JPanel actionsLeft = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 8));
        actionsLeft.setOpaque(false);
        
        // Aktualisieren Button (Standard)
        widgetOriginsRefreshButton = createCapacityToolbarButton("Aktualisieren");
        widgetOriginsRefreshButton.addActionListener(e -> loadWidgetOrigins());
        
        // Bearbeiten Button (Standard)
        widgetOriginsEditButton = createCapacityToolbarButton("Bearbeiten");
        widgetOriginsEditButton.addActionListener(e -> loadSelectedWidgetOriginIntoSidebarForm());
        
        // Löschen Button (rote Border)
        widgetOriginsDeleteButton = createCapacityToolbarButton("Löschen");
        widgetOriginsDeleteButton.setForeground(JP_API_RED);
        widgetOriginsDeleteButton.setBorder(new RoundedCornerBorder(6, JP_API_RED, 1));
        widgetOriginsDeleteButton.addActionListener(e -> deleteSelectedWidgetOrigin());

        // Ladeanzeige
        JPanel loadingPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        loadingPanel.setOpaque(false);
        // Hidden at start. The panel and progress bar are kept in fields so loading code can show
        // them.
        loadingPanel.setVisible(false);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setStringPainted(false);
        progressBar.setPreferredSize(new Dimension(200, 20));

        JLabel loadingLabel = new JLabel("Lade Daten...");
        loadingLabel.setFont(Config.getAppTextFont());

        loadingPanel.add(progressBar);
        loadingPanel.add(loadingLabel);

        actionsLeft.add(widgetOriginsRefreshButton);
        actionsLeft.add(widgetOriginsEditButton);
        actionsLeft.add(widgetOriginsDeleteButton);
        actionsLeft.add(loadingPanel);

        toolbarRow.add(actionsLeft, BorderLayout.WEST);

        widgetOriginsLoadingPanel = loadingPanel;
        widgetOriginsProgressBar = progressBar;

        // --- Tabelle ---
        String[] columnNames = {"ID", "Origin", "Erstellt am", ""};
        widgetOriginsTableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false; // alle Zellen nicht editierbar, Bearbeiten über Button
            }
        };
        widgetOriginsTable = new JTable(widgetOriginsTableModel);
        // Standard App-Font
        widgetOriginsTable.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        widgetOriginsTable.getTableHeader().setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        widgetOriginsTable.setRowHeight(40);
        widgetOriginsTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        widgetOriginsTable.setShowGrid(false);
        widgetOriginsTable.setRowSelectionAllowed(true);
        widgetOriginsTable.setColumnSelectionAllowed(false);
        widgetOriginsTable.setCellSelectionEnabled(false);
        
        // Tabellen-Chrome und Selektionsfarben
        UIUtils.applyCatalogTableChrome(widgetOriginsTable);
        // The FlatLaf style keeps the blue selection with white text when the table loses focus,
        // and hides the per-cell focus rectangle.
        widgetOriginsTable.putClientProperty("FlatLaf.style",
                "showCellFocusIndicator: false; selectionInactiveBackground: #1565C0; selectionInactiveForeground: #FFFFFF");
        widgetOriginsTable.setSelectionBackground(DesignTokens.COLOR_SELECTION);
        widgetOriginsTable.setSelectionForeground(Color.WHITE);
        widgetOriginsTable.setFocusable(true);
        // The repaint on selection change makes the selection colours update at once.
        widgetOriginsTable.getSelectionModel().addListSelectionListener(e -> widgetOriginsTable.repaint());

        widgetOriginsTable.addMouseListener(new MouseAdapter() {
            // Selecting on both press and release makes a click select its row. A click below the
            // last row leaves the selection as it is but still moves focus to the table.
            private void selectRowAt(MouseEvent e) {
                int row = widgetOriginsTable.rowAtPoint(e.getPoint());
                if (row >= 0) {
                    widgetOriginsTable.getSelectionModel().setSelectionInterval(row, row);
                    widgetOriginsTable.repaint();
                }
                widgetOriginsTable.requestFocusInWindow();
            }
            @Override public void mousePressed(MouseEvent e) { selectRowAt(e); }
            @Override public void mouseReleased(MouseEvent e) { selectRowAt(e); }
        });

        // Spaltenbreiten & Renderer
        applyWidgetOriginsTableColumnWidthsAndRenderers();
        widgetOriginsTable.setRowHeight(40);

        JScrollPane scrollPane = new JScrollPane(widgetOriginsTable);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().setBackground(Config.getAppContentBgColor());

        // Empty State Panel (statt Tabelle bei 0 Einträgen)
        widgetOriginsEmptyPanel = createEmptyWidgetOriginsPanel();
        widgetOriginsEmptyPanel.setBackground(secondaryBg);
        // The one-element array works as an out-parameter, so the helper can hand back the label
        // it creates inside the no-connection panel.
        JLabel[] widgetOriginsNoConnRef = new JLabel[1];
        widgetOriginsNoConnectionPanel = createNoConnectionMessagePanel(widgetOriginsNoConnRef);
        widgetOriginsNoConnectionLabel = widgetOriginsNoConnRef[0];
        widgetOriginsNoConnectionPanel.setBackground(secondaryBg);

        // The card names "table", "empty" and "noConnection" are the keys used to switch between
        // the table, the empty state and the connection-error view.
        JPanel cardLayoutHost = new JPanel(new CardLayout());
        cardLayoutHost.setOpaque(false);
        cardLayoutHost.add(scrollPane, "table");
        cardLayoutHost.add(widgetOriginsEmptyPanel, "empty");
        cardLayoutHost.add(widgetOriginsNoConnectionPanel, "noConnection");

        JPanel tableBorderWrap = new JPanel(new BorderLayout());
        tableBorderWrap.setOpaque(true);
        tableBorderWrap.setBackground(secondaryBg);
        tableBorderWrap.setBorder(BorderFactory.createLineBorder(borderTertiary, 1));
        tableBorderWrap.add(cardLayoutHost, BorderLayout.CENTER);

        // Klickbarer Hinweistext unter der Tabelle
        JLabel footHint = new JLabel();
        footHint.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        footHint.setForeground(DesignTokens.TEXT_SECONDARY);
        footHint.setText("<html>Verwalten Sie erlaubte Widget-Origins für Ihre Website. Weitere Informationen auf "
            + "<span style='color:#185FA5'>vendor.example</span></html>");
        footHint.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        footHint.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // browse can throw when the desktop cannot open links. The error is logged and
                    // the user gets the address to open manually.
                    Desktop.getDesktop().browse(new URI("https://vendor.example"));
                } catch (Exception ex) {
                    logger.logError("Fehler beim Öffnen der URL", ex);
                    JOptionPane.showMessageDialog(PanelAdminApi.this, 
                        "Fehler beim Öffnen der Website. Bitte besuchen Sie https://vendor.example manuell.",
                        "Fehler",
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JPanel leftColumn = new JPanel(new BorderLayout(0, 10));
        leftColumn.setOpaque(false);
        leftColumn.add(tableBorderWrap, BorderLayout.CENTER);

        JPanel footWrap = new JPanel(new BorderLayout());
        footWrap.setOpaque(false);
        footWrap.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, borderTertiary),
                BorderFactory.createEmptyBorder(8, 0, 4, 0)));
        footWrap.add(footHint, BorderLayout.WEST);
        leftColumn.add(footWrap, BorderLayout.SOUTH);

        // --- Rechte Sidebar ---
        JPanel rightSidebar = buildWidgetOriginsInfoSidebar(borderTertiary);
        // In BorderLayout.EAST the sidebar keeps its preferred width of 300, and the centre column
        // takes the remaining space.
        final Dimension woSideDim = new Dimension(300, 400);
        rightSidebar.setPreferredSize(woSideDim);
        rightSidebar.setMinimumSize(new Dimension(260, 200));
        rightSidebar.setMaximumSize(new Dimension(300, Integer.MAX_VALUE));

        JPanel mainSplit = new JPanel(new BorderLayout(10, 0));
        mainSplit.setOpaque(false);
        mainSplit.add(leftColumn, BorderLayout.CENTER);
        mainSplit.add(rightSidebar, BorderLayout.EAST);

        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(false);
        center.add(toolbarRow, BorderLayout.NORTH);
        center.add(mainSplit, BorderLayout.CENTER);

        panel.add(center, BorderLayout.CENTER);

        return panel;
    }

	/** Rahmenfarbe des „Format:“-Kastens in der Widget-Origins-Info. */
    /** Blauer Rand für Info-Hinweisboxen. */
	private static final Color JP_CONNECT_INFO_BORDER = new Color(181, 212, 244);

	/**
	 * Column indices are fixed: 0 is the ID, 1 the origin URL, 2 the date and 3 the check mark.
	 * The model must have at least four columns. The globe icon is loaded only on the first call.
	 */
	private void applyWidgetOriginsTableColumnWidthsAndRenderers() {
		if (widgetOriginsTable == null) {
			return;
		}
		if (widgetOriginsGlobeIcon == null) {
			widgetOriginsGlobeIcon = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/globe.svg", 20);
		}
		TableColumnModel cm = widgetOriginsTable.getColumnModel();
		cm.getColumn(0).setPreferredWidth(50);
		cm.getColumn(0).setMaxWidth(72);
		cm.getColumn(1).setPreferredWidth(220);
		cm.getColumn(2).setPreferredWidth(200);
		cm.getColumn(3).setPreferredWidth(40);
		cm.getColumn(3).setMaxWidth(48);

		// Saubere Zell-Renderer
		final Color originBlue = JP_API_BLUE;
		DefaultTableCellRenderer originR = new DefaultTableCellRenderer() {
			@Override
			public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				// Selection is read from the table, not from isSelected. Passing false for
				// hasFocus means a focused cell never gets the focus border.
				boolean rowSelected = table != null && table.isRowSelected(row);
				javax.swing.JLabel l = (javax.swing.JLabel) super.getTableCellRendererComponent(table, value, rowSelected,
						false, row, column);
				l.setIcon(widgetOriginsGlobeIcon);
				l.setIconTextGap(8);
				l.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
				l.setOpaque(true);
		
				// Each colour falls back to an app default when the table returns null for it.
				java.awt.Color selBg = table.getSelectionBackground() != null ? table.getSelectionBackground() : DesignTokens.COLOR_SELECTION;
				java.awt.Color selFg = table.getSelectionForeground() != null ? table.getSelectionForeground() : java.awt.Color.WHITE;
				java.awt.Color normalBg = table.getBackground() != null ? table.getBackground() : Config.getAppContentBgColor();
				if (rowSelected) {
					l.setBackground(selBg);
					l.setForeground(selFg);
				} else {
					l.setBackground(normalBg);
					l.setForeground(originBlue);
				}
		
				return l;
			}
		};
		originR.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 13f));
		widgetOriginsTable.getColumnModel().getColumn(1).setCellRenderer(originR);
		
		DefaultTableCellRenderer dateR = new DefaultTableCellRenderer() {
			@Override
			public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				boolean rowSelected = table != null && table.isRowSelected(row);
				javax.swing.JLabel l = (javax.swing.JLabel) super.getTableCellRendererComponent(table, value, rowSelected,
						false, row, column);
				l.setOpaque(true);
				java.awt.Color selBg = table.getSelectionBackground() != null ? table.getSelectionBackground() : DesignTokens.COLOR_SELECTION;
				java.awt.Color selFg = table.getSelectionForeground() != null ? table.getSelectionForeground() : java.awt.Color.WHITE;
				java.awt.Color normalBg = table.getBackground() != null ? table.getBackground() : Config.getAppContentBgColor();
				java.awt.Color normalFg = table.getForeground() != null ? table.getForeground() : DesignTokens.TEXT_PRIMARY;
				if (rowSelected) {
					l.setBackground(selBg);
					l.setForeground(selFg);
				} else {
					l.setBackground(normalBg);
					l.setForeground(normalFg);
				}
				return l;
			}
		};
		dateR.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 13f));
		widgetOriginsTable.getColumnModel().getColumn(2).setCellRenderer(dateR);

		DefaultTableCellRenderer checkR = new DefaultTableCellRenderer() {
			@Override
			public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				boolean rowSelected = table != null && table.isRowSelected(row);
				javax.swing.JLabel l = (javax.swing.JLabel) super.getTableCellRendererComponent(table, value, rowSelected,
						false, row, column);
				l.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
				// The cell value is ignored. A check mark appears only in the selected row, so
				// this column mirrors the selection.
				l.setText(rowSelected ? "\u2713" : "");
				l.setOpaque(true);
				java.awt.Color selBg = table.getSelectionBackground() != null ? table.getSelectionBackground() : DesignTokens.COLOR_SELECTION;
				java.awt.Color selFg = table.getSelectionForeground() != null ? table.getSelectionForeground() : java.awt.Color.WHITE;
				java.awt.Color normalBg = table.getBackground() != null ? table.getBackground() : Config.getAppContentBgColor();
				java.awt.Color normalFg = table.getForeground() != null ? table.getForeground() : DesignTokens.TEXT_PRIMARY;
				if (rowSelected) {
					l.setBackground(selBg);
					l.setForeground(selFg);
				} else {
					l.setBackground(normalBg);
					l.setForeground(normalFg);
				}
				return l;
			}
		};
		widgetOriginsTable.getColumnModel().getColumn(3).setCellRenderer(checkR);

		// ID Spalte
		DefaultTableCellRenderer idR = new DefaultTableCellRenderer() {
			@Override
			public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				boolean rowSelected = table != null && table.isRowSelected(row);
				javax.swing.JLabel l = (javax.swing.JLabel) super.getTableCellRendererComponent(table, value, rowSelected,
						false, row, column);
				l.setOpaque(true);
				java.awt.Color selBg = table.getSelectionBackground() != null ? table.getSelectionBackground() : DesignTokens.COLOR_SELECTION;
				java.awt.Color selFg = table.getSelectionForeground() != null ? table.getSelectionForeground() : java.awt.Color.WHITE;
				java.awt.Color normalBg = table.getBackground() != null ? table.getBackground() : Config.getAppContentBgColor();
				if (rowSelected) {
					l.setBackground(selBg);
					l.setForeground(selFg);
				} else {
					l.setBackground(normalBg);
					l.setForeground(DesignTokens.TEXT_SECONDARY);
				}
				// This is set after the super call, which applies the table's own font, so this
				// size is the one that shows.
				l.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 13f));
				return l;
			}
		};
		widgetOriginsTable.getColumnModel().getColumn(0).setCellRenderer(idR);
	}

	/** Freier Fliesstext (umgebrochen) für die rechte Sidebar – ohne HTML-JLabel. */
	private JTextArea createWidgetOriginsSidebarParagraph(String plainText, java.awt.Font font, java.awt.Color foreground, int wrapWidthPx) {
		final JTextArea ta = new JTextArea(plainText);
		ta.setWrapStyleWord(true);
		ta.setLineWrap(true);
		ta.setOpaque(false);
		ta.setEditable(false);
		ta.setFocusable(false);
		ta.setBorder(null);
		ta.setFont(font);
		ta.setForeground(foreground);
		ta.setMargin(new java.awt.Insets(0, 0, 0, 0));
		ta.setBackground(Config.getAppContentBgColor());
		ta.setCaretPosition(0);
		ta.setHighlighter(null);
		ta.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The text area must be given its wrap width before asking for its preferred size.
		// Otherwise the height is computed for one unwrapped line. The 32000 height only leaves
		// room for wrapping and is replaced right after.
		ta.setSize(wrapWidthPx, 32000);
		int h = ta.getPreferredSize().height;
		ta.setPreferredSize(new Dimension(wrapWidthPx, h));
		ta.setMaximumSize(new Dimension(wrapWidthPx, Integer.MAX_VALUE));
		return ta;
	}

	/**
	 * Rechte Sidebar neben der Origins-Tabelle – beide Textblöcke linksbündig; Umbruch = feste Breite (kein HTML-JLabel).
	 */
	private JPanel buildWidgetOriginsInfoSidebar(Color borderTertiary) {
		// One inner width is shared by both paragraphs and the format box, so all of them wrap at
		// the same edge.
		final int woSidebarInnerW = 272;
		JPanel sidebar = new JPanel(new BorderLayout(0, 0));
		sidebar.setOpaque(true);
		sidebar.setBackground(Config.getAppContentBgColor());
		sidebar.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(borderTertiary, 1),
				BorderFactory.createEmptyBorder(14, 14, 14, 14)));

		JPanel topStack = new JPanel();
		topStack.setLayout(new BoxLayout(topStack, BoxLayout.Y_AXIS));
		topStack.setOpaque(false);

		JLabel head = new JLabel("WAS SIND WIDGET-ORIGINS?");
		head.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
		head.setForeground(DesignTokens.TEXT_PRIMARY);
		head.setAlignmentX(Component.LEFT_ALIGNMENT);

		final Font woInfoFont = Config.getAppTextFont().deriveFont(Font.PLAIN, 12f);
		JTextArea p1 = createWidgetOriginsSidebarParagraph(
				"Widget-Origins definieren, von welchen Websites aus das Veltora-Anmeldewidget eingebettet werden darf (CORS-Policy).",
				woInfoFont, DesignTokens.TEXT_PRIMARY, woSidebarInnerW);
		JTextArea p2 = createWidgetOriginsSidebarParagraph(
				"Nur Anfragen von registrierten Origins werden von der API akzeptiert.",
				woInfoFont, DesignTokens.TEXT_PRIMARY, woSidebarInnerW);

		// Subtracts the format box's 12 px left and right padding and its 1 px line border on each
		// side. For example, 272 - 12 - 12 - 2 = 246. The result is never below 120.
		final int fmtInnerW = Math.max(120, woSidebarInnerW - 12 - 12 - 2);
		JPanel fmtBox = new JPanel();
		fmtBox.setLayout(new BoxLayout(fmtBox, BoxLayout.Y_AXIS));
		fmtBox.setOpaque(true);
		fmtBox.setBackground(JP_API_INFO_BG);
		fmtBox.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(JP_CONNECT_INFO_BORDER, 1),
				BorderFactory.createEmptyBorder(10, 12, 10, 12)));
		JLabel fmtHead = new JLabel("Format:");
		fmtHead.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		fmtHead.setForeground(DesignTokens.TEXT_PRIMARY);
		fmtHead.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel fmtUrl = new JLabel("https://ihre-domain.ch");
		fmtUrl.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		fmtUrl.setForeground(DesignTokens.TEXT_PRIMARY);
		fmtUrl.setAlignmentX(Component.LEFT_ALIGNMENT);
		JTextArea fmtTail = createWidgetOriginsSidebarParagraph(
				"\u2014 nur Domain (Schema + Host), ohne Pfad wie /seite/\u2026 und ohne abschliessenden Schr\u00e4gstrich.",
				Config.getAppTextFont().deriveFont(Font.PLAIN, 12f), DesignTokens.TEXT_PRIMARY, fmtInnerW);
		fmtBox.add(fmtHead);
		fmtBox.add(Box.createVerticalStrut(4));
		fmtBox.add(fmtUrl);
		fmtBox.add(Box.createVerticalStrut(4));
		fmtBox.add(fmtTail);
		fmtBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		Dimension fmtPref = fmtBox.getPreferredSize();
		// Pins the box to the sidebar's inner width and keeps the height its content needs, so
		// BoxLayout does not stretch it sideways.
		fmtBox.setPreferredSize(new Dimension(woSidebarInnerW, fmtPref.height));
		fmtBox.setMaximumSize(new Dimension(woSidebarInnerW, Integer.MAX_VALUE));
		fmtBox.setMinimumSize(new Dimension(0, fmtPref.height));

		widgetOriginsAddFormPanel = new JPanel();
		widgetOriginsAddFormPanel.setLayout(new BoxLayout(widgetOriginsAddFormPanel, BoxLayout.Y_AXIS));
		widgetOriginsAddFormPanel.setOpaque(false);
		widgetOriginsAddFormPanel.setVisible(true);
		widgetOriginsAddFormPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		widgetOriginsAddFormPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, borderTertiary),
				BorderFactory.createEmptyBorder(12, 0, 0, 0)));

		widgetOriginsFormTitleLabel = new JLabel("Neue Origin hinzuf\u00fcgen");
		widgetOriginsFormTitleLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		widgetOriginsFormTitleLabel.setForeground(DesignTokens.TEXT_PRIMARY);
		widgetOriginsFormTitleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		widgetOriginsNewOriginField = new JTextField();
		// Only look-and-feels that read this key, such as FlatLaf, show the placeholder. Others
		// ignore it.
		widgetOriginsNewOriginField.putClientProperty("JTextField.placeholderText", "https://ihre-domain.ch");
		widgetOriginsNewOriginField.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
		widgetOriginsNewOriginField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
				BorderFactory.createEmptyBorder(6, 10, 6, 10)));
		// Caps the height so the Y-axis BoxLayout cannot stretch the field vertically. Width may
		// grow freely.
		widgetOriginsNewOriginField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		widgetOriginsNewOriginField.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel originFieldStretch = new JPanel(new BorderLayout(0, 0));
		originFieldStretch.setOpaque(false);
		originFieldStretch.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The 34 px cap on the wrapper leaves a little room around the field's 30 px height cap.
		originFieldStretch.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
		originFieldStretch.add(widgetOriginsNewOriginField, BorderLayout.CENTER);

		JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		btnRow.setOpaque(false);
		widgetOriginsAddSaveButton = createCapacityToolbarButton("Speichern");
		util.UIUtils.applySaveIcon(widgetOriginsAddSaveButton);
		widgetOriginsAddSaveButton.addActionListener(e -> submitWidgetOriginFromForm());
		widgetOriginsAddCancelButton = createCapacityToolbarButton("Abbrechen");
		widgetOriginsAddCancelButton.addActionListener(e -> resetWidgetOriginForm());
		btnRow.add(widgetOriginsAddSaveButton);
		btnRow.add(widgetOriginsAddCancelButton);
		btnRow.setAlignmentX(Component.LEFT_ALIGNMENT);

		widgetOriginsAddFormPanel.add(widgetOriginsFormTitleLabel);
		widgetOriginsAddFormPanel.add(Box.createVerticalStrut(8));
		widgetOriginsAddFormPanel.add(originFieldStretch);
		widgetOriginsAddFormPanel.add(Box.createVerticalStrut(8));
		widgetOriginsAddFormPanel.add(btnRow);

		topStack.add(head);
		topStack.add(Box.createVerticalStrut(12));
		topStack.add(p1);
		topStack.add(Box.createVerticalStrut(10));
		topStack.add(p2);
		topStack.add(Box.createVerticalStrut(12));
		topStack.add(fmtBox);

		// The info text sits at the top and the form at the bottom. Any extra height goes between
		// them.
		sidebar.add(topStack, BorderLayout.NORTH);
		sidebar.add(widgetOriginsAddFormPanel, BorderLayout.SOUTH);
		return sidebar;
	}

	/**
	 * The title follows the edit state: a non-null editing ID means edit mode.
	 */
	private void updateWidgetOriginFormTitle() {
		if (widgetOriginsFormTitleLabel == null) {
			return;
		}
		if (widgetOriginsEditingOriginId != null) {
			widgetOriginsFormTitleLabel.setText("Origin bearbeiten");
		} else {
			widgetOriginsFormTitleLabel.setText("Neue Origin hinzuf\u00fcgen");
		}
	}

	/**
	 * Clears edit mode before updating the title, so the title switches back to "add". The parent
	 * is revalidated because the title text changes.
	 */
	private void resetWidgetOriginForm() {
		widgetOriginsEditingOriginId = null;
		if (widgetOriginsNewOriginField != null) {
			widgetOriginsNewOriginField.setText("");
		}
		updateWidgetOriginFormTitle();
		// This is skipped while the form is not yet in a container.
		if (widgetOriginsAddFormPanel != null && widgetOriginsAddFormPanel.getParent() != null) {
			widgetOriginsAddFormPanel.getParent().revalidate();
			widgetOriginsAddFormPanel.getParent().repaint();
		}
	}

	private void submitWidgetOriginFromForm() {
		String entered = widgetOriginsNewOriginField != null ? widgetOriginsNewOriginField.getText().trim() : "";
		String origin = normalizeWidgetOriginUrlForApi(entered);
		// The check runs on the normalized value, so the entered text may differ as long as
		// normalization yields an https origin.
		if (origin.isEmpty() || !origin.startsWith("https://")) {
			JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
					"Bitte eine g\u00fcltige HTTPS-URL eingeben (beginnt mit https://, nur Domain ohne Pfad).",
					"Hinweis",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Writes the normalized form back into the field, so the user sees exactly what will be
		// sent.
		if (widgetOriginsNewOriginField != null && !entered.equals(origin)) {
			widgetOriginsNewOriginField.setText(origin);
		}

		String apiKey = getCurrentApiKey();
		if (apiKey.isEmpty()) {
			JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
					"Bitte konfigurieren Sie zuerst einen g\u00fcltigen API-Schl\u00fcssel.",
					"Hinweis",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Beim Bearbeiten: unveränderte Eingabe nicht erneut speichern
		Integer editingId = widgetOriginsEditingOriginId;
		if (editingId != null) {
			String previous = findWidgetOriginUrlById(editingId);
			if (previous != null
					&& normalizeWidgetOriginUrlForDuplicateCompare(origin)
							.equals(normalizeWidgetOriginUrlForDuplicateCompare(previous))) {
				JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
						"Es wurden keine \u00c4nderungen vorgenommen.",
						"Hinweis",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		}

		// The ID being edited is passed along (null when adding) together with the new origin for
		// the duplicate lookup.
		if (findConflictingWidgetOriginModelRow(origin, editingId) >= 0) {
			JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
					"Dieser Origin ist bereits in der Liste vorhanden.",
					"Duplikat",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		try {
			// A null or empty result counts as failure and goes to the else branch.
			Map<String, Object> result = adminApiService.addWidgetOrigin(origin, apiKey);
			if (result != null && !result.isEmpty()) {
				// Bearbeiten = neuen Origin anlegen, danach den alten Eintrag löschen
				boolean replaceOld = editingId != null;
				if (replaceOld) {
					boolean deleted = adminApiService.deleteWidgetOrigin(editingId, apiKey);
					// If the delete fails, both entries exist. The warning is shown and the
					// success message still follows.
					if (!deleted) {
						JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
								"Der neue Origin wurde gespeichert. Der vorherige Eintrag konnte nicht automatisch entfernt werden \u2014 bitte die Liste pr\u00fcfen und ggf. manuell l\u00f6schen.",
								"Hinweis",
								JOptionPane.WARNING_MESSAGE);
					}
				}
				JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
						replaceOld ? "Widget-Origin erfolgreich aktualisiert" : "Widget-Origin erfolgreich hinzugef\u00fcgt",
						"Erfolg",
						JOptionPane.INFORMATION_MESSAGE);
				// The form is reset first, which leaves edit mode, and then the list is reloaded
				// from the service.
				resetWidgetOriginForm();
				loadWidgetOrigins();
			} else {
				// The failure text and the conflict flag come from the service's state after the
				// last call. A conflict is shown as a duplicate warning, not as an error.
				String userMsg = adminApiService.getWidgetOriginAddFailureUserMessage();
				boolean conflict = adminApiService.wasLastErrorWidgetOriginConflict();
				JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this), userMsg,
						conflict ? "Duplikat" : "Fehler",
						conflict ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception ex) {
			logger.logError("Fehler beim Hinzuf\u00fcgen des Widget-Origins", ex);
			JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
					"Fehler beim Hinzuf\u00fcgen des Widget-Origins",
					"Fehler",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns the URL of the first row whose ID matches. Returns null when there is no model or no
	 * match.
	 */
	private String findWidgetOriginUrlById(int id) {
		if (widgetOriginsTableModel == null) {
			return null;
		}
		for (int r = 0; r < widgetOriginsTableModel.getRowCount(); r++) {
			Object idObj = widgetOriginsTableModel.getValueAt(r, 0);
			// The ID cell may hold a Number or text. Non-numeric text makes parseInt throw
			// NumberFormatException.
			int rowId = idObj instanceof Number ? ((Number) idObj).intValue() : Integer.parseInt(String.valueOf(idObj));
			if (rowId == id) {
				// A null URL cell comes back as the string "null", not as null.
				return String.valueOf(widgetOriginsTableModel.getValueAt(r, 1));
			}
		}
		return null;
	}

    /**
     * Panel für Admin-API Einstellungen.
     * Ermöglicht die Konfiguration von API-Keys, Widget-Origins und Kapazitätsplanung.
     */

    /**
     * Normalisiert eine HTTPS-Origin auf Schema, Host (lowercase) und Nicht-Standard-Port;
     * andere Eingaben werden nur ohne abschließende Slashes zurückgegeben.
     */
    private static String normalizeWidgetOriginUrlForApi(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim();
        if (s.isEmpty()) {
            return "";
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        try {
            URI uri = new URI(s);
            String scheme = uri.getScheme();
            if (scheme == null || !"https".equalsIgnoreCase(scheme)) {
                return s;
            }
            String host = uri.getHost();
            // getHost returns null when the authority cannot be parsed as a server-based host;
            // such input is returned unchanged rather than rebuilt.
            if (host == null || host.isEmpty()) {
                return s;
            }
            StringBuilder out = new StringBuilder("https://");
            out.append(host.toLowerCase(Locale.ROOT));
            int port = uri.getPort();
            if (port > 0 && port != 443) {
                out.append(':').append(port);
            }
            return out.toString();
        }
        catch (URISyntaxException e) {
            return s;
        }
    }

    /**
     * Lowercases the whole result so that non-HTTPS input, which the API normalization leaves in
     * its original case, is also compared case-insensitively.
     */
    private static String normalizeWidgetOriginUrlForDuplicateCompare(String raw) {
        return normalizeWidgetOriginUrlForApi(raw).toLowerCase(Locale.ROOT);
    }

    /** @return Tabellenzeile mit gleicher Origin, sonst {@code -1}; {@code excludeOriginId} zum Bearbeiten derselben Zeile. */
    private int findConflictingWidgetOriginModelRow(String originInput, Integer excludeOriginId) {
        if (widgetOriginsTableModel == null) {
            return -1;
        }
        String target = normalizeWidgetOriginUrlForDuplicateCompare(originInput);
        // Empty input never counts as a conflict.
        if (target.isEmpty()) {
            return -1;
        }
        for (int r = 0; r < widgetOriginsTableModel.getRowCount(); r++) {
            Object idObj = widgetOriginsTableModel.getValueAt(r, 0);
            // Column 0 holds the origin id, either as a Number or as its text. Text that is not an
            // integer makes parseInt throw NumberFormatException.
            int rowId = idObj instanceof Number ? ((Number) idObj).intValue() : Integer.parseInt(String.valueOf(idObj));
            // Skips the row being edited, so saving an unchanged origin does not report a conflict
            // with itself.
            if (excludeOriginId != null && rowId == excludeOriginId) {
                continue;
            }
            // Column 1 holds the origin text. A null cell becomes "null" and is compared as that
            // string.
            String existing = String.valueOf(widgetOriginsTableModel.getValueAt(r, 1));
            if (target.equals(normalizeWidgetOriginUrlForDuplicateCompare(existing))) {
                return r;
            }
        }
        return -1;
    }

  // Setup-Wizard State
    private int currentSetupStep = 0;
  // Setup-Wizard Komponenten (für Zugriff in showStep-Methoden)
    private JPanel setupContentPanel;
    private JButton setupNextButton;
    private JButton setupBackButton;
    private JLabel setupStepLabel;
  // Setup-Wizard Step 1 Komponenten
    private PasswordFieldWithToggle setupApiKeyField;
    private JLabel setupStatusLabel;
    private JLabel setupPingDotLabel;

    private JPanel setupStepIndicatorHost;
  // Zustand: Verbindungstest erfolgreich
    // Flag fuer Wizard-Fortschritt
    private boolean apiKeyTested = false;

  // ─── Setup-Wizard Colors ───
	/**
	 * Same colour as JP_API_BLUE, used for the primary button in this step.
	 */
    private static final Color JP_CONNECT_BLUE = JP_API_BLUE;
    private static final Color JP_CONNECT_INFO_BG = JP_API_INFO_BG;
    private static final Color JP_CONNECT_WARN_DOT = JP_API_ORANGE;
    private static final Color JP_CONNECT_WARN_TEXT = new Color(0x85, 0x4F, 0x0B);

    /** Grüner Badge-Hintergrund für Kapazitäts-Status "OPEN" (offen) im Setup-Wizard. */
    private static final Color WIZARD_BADGE_OPEN_BG = new Color(0xEA, 0xF3, 0xDE);
    /** Grüne Badge-Schriftfarbe für Kapazitäts-Status "OPEN" (offen). */
    private static final Color WIZARD_BADGE_OPEN_FG = new Color(0x3B, 0x6D, 0x11);
    /** Hellblauer Badge-Hintergrund für Kapazitäts-Status "OWN_ONLY" (nur intern). */
    private static final Color WIZARD_BADGE_INTERN_BG = JP_API_INFO_BG;
    /** Blaue Badge-Schriftfarbe für Kapazitäts-Status "OWN_ONLY" (nur intern). */
    private static final Color WIZARD_BADGE_INTERN_FG = new Color(0x0C, 0x44, 0x7C);

    /** Schritt-Labels unter der Stepper-Zeile. */
    private static final String[] SETUP_WIZARD_STEP_SHORT_LABELS = {
        "API-Key", "Widget-Origin", "Produktionstag", "Abschluss"
    };

    private JTextField setupWizardOriginUrlField;
    private JPanel setupWizardOriginsListInner;
    private JScrollPane setupWizardOriginsListScroll;
    private JSpinner setupWizardCapacityDateSpinner;
    private JComboBox<String> setupWizardCapacityStatusCombo;
    private JTextField setupWizardCapacityMaxKgField;
    private JTextField setupWizardCapacityReservedField;
    private JPanel setupWizardCapacityListInner;
    private JScrollPane setupWizardCapacityListScroll;
    /** Max. Ansichthöhe der gescrollten Listen im Setup-Assistent (Widget-Origins / Kapazität). */
    private static final int SETUP_WIZARD_ENTRY_LIST_MAX_VIEWPORT_HEIGHT = 252;
    
    /**
     * Erstellt den Scrollbereich für eine Eintragsliste im Setup-Assistenten.
     */
    private static JScrollPane createSetupWizardEntryListScroll(JPanel listInner) {
        JScrollPane scroll = new JScrollPane(listInner);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        scroll.getViewport().setOpaque(true);
        scroll.getViewport().setBackground(Color.WHITE);
        // The preferred width of 0 leaves the width to the layout. The height starts at the
        // maximum until adjustSetupWizardEntryListScrollHeight recalculates it from the content.
        scroll.setPreferredSize(new Dimension(0, SETUP_WIZARD_ENTRY_LIST_MAX_VIEWPORT_HEIGHT));
        scroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, SETUP_WIZARD_ENTRY_LIST_MAX_VIEWPORT_HEIGHT));
        return scroll;
    }
    
    /**
     * Passt nach dem Befüllen der Liste die sichtbare Höhe an (bis zur Obergrenze), damit kurze Listen
     * nicht künstlich eine hohe Box erzeugen, mehr Inhalt dann scrollt.
     */
    private static void adjustSetupWizardEntryListScrollHeight(JScrollPane scroll, JPanel listInner) {
        if (scroll == null || listInner == null) {
            return;
        }
        // The list is revalidated first so that the preferred height reflects rows just added or
        // removed.
        listInner.revalidate();
        int contentH = listInner.getPreferredSize().height;
        if (contentH <= 0) {
            contentH = listInner.getMinimumSize().height;
        }
        // The viewport height is clamped to 40..252 px. Content of 100 px gives 100, content of
        // 500 px gives 252 and scrolls, and empty content gives 40.
        int viewportH = Math.min(SETUP_WIZARD_ENTRY_LIST_MAX_VIEWPORT_HEIGHT, Math.max(contentH, 40));
        scroll.setPreferredSize(new Dimension(Math.max(scroll.getPreferredSize().width, 0), viewportH));
        scroll.revalidate();
        scroll.repaint();
    }
    
    /**
     * Baut die Stepper-Leiste mit Punkten, Verbindungslinien und kleinen Beschriftungen.
     */
    private JPanel buildSetupWizardStepIndicator(int currentStep) {
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setOpaque(false);
        row.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Builds four steps, which must match the length of SETUP_WIZARD_STEP_SHORT_LABELS and the
        // cases in showSetupStep.
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                // The connector leading into step i is drawn as done once currentStep >= i,
                // meaning the previous step is finished.
                boolean prevStepDone = currentStep > i - 1;
                row.add(createSetupWizardConnectorLine(prevStepDone));
            }
            row.add(createSetupWizardStepColumn(i, currentStep));
        }
        wrap.add(row, BorderLayout.CENTER);
        // Caps the stepper at 520x52 so the header's BorderLayout centre does not stretch it
        // across the whole width.
        Dimension max = new Dimension(520, 52);
        wrap.setMaximumSize(max);
        row.setMaximumSize(max);
        return wrap;
    }
    
    /**
     * Creates a step column.
     */
    private JPanel createSetupWizardStepColumn(int stepIndex, int currentStep) {
        JPanel col = new JPanel();
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        col.setOpaque(false);
        // At most one of done and active is true. Steps after currentStep are neither and are
        // drawn as pending.
        boolean done = currentStep > stepIndex;
        boolean active = currentStep == stepIndex;
        JPanel dotWrap = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        dotWrap.setOpaque(false);
        dotWrap.add(createSetupWizardStepDotComponent(stepIndex + 1, done, active));
        col.add(dotWrap);
        col.add(Box.createVerticalStrut(2));
        JLabel cap = new JLabel(SETUP_WIZARD_STEP_SHORT_LABELS[stepIndex]);
        Font base = Config.getAppTextFont().deriveFont(Font.PLAIN, 10f);
        if (active) {
            cap.setFont(base.deriveFont(Font.BOLD));
            cap.setForeground(JP_CONNECT_BLUE);
        } else if (done) {
            cap.setFont(base.deriveFont(Font.PLAIN));
            cap.setForeground(JP_CONNECT_BLUE);
        } else {
            cap.setFont(base);
            cap.setForeground(DesignTokens.TEXT_SECONDARY);
        }
        JPanel capWrap = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        capWrap.setOpaque(false);
        capWrap.add(cap);
        col.add(capWrap);
        return col;
    }

    /**
     * Creates a setup wizard step dot component.
     */
    private JComponent createSetupWizardStepDotComponent(int displayNumber, boolean done, boolean active) {
        return new JComponent() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(28, 28);
            }
            @Override
            public Dimension getMinimumSize() {
                return new Dimension(28, 28);
            }
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth();
                int h = getHeight();
                // The circle uses the smaller side and is centred, so the dot stays round if the
                // layout gives it a non-square area.
                int d = Math.min(w, h);
                int x = (w - d) / 2;
                int y = (h - d) / 2;
                if (done) {
                    g2.setColor(JP_CONNECT_BLUE);
                    g2.fillOval(x, y, d, d);
                    g2.setColor(Color.WHITE);
                    g2.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // Checkmark points are fractions of d. For d=28 they are (8,14) to (11,17) to
                    // (20,10).
                    int pad = Math.round(d * 0.28f);
                    int x1 = x + pad;
                    int y1 = y + d / 2;
                    int x2 = x + Math.round(d * 0.38f);
                    int y2 = y + Math.round(d * 0.62f);
                    int x3 = x + Math.round(d * 0.72f);
                    int y3 = y + Math.round(d * 0.36f);
                    g2.drawLine(x1, y1, x2, y2);
                    g2.drawLine(x2, y2, x3, y3);
                } else if (active) {
                    g2.setColor(JP_CONNECT_BLUE);
                    g2.fillOval(x, y, d, d);
                    g2.setColor(new Color(JP_API_BLUE.getRed(), JP_API_BLUE.getGreen(), JP_API_BLUE.getBlue(), 50));
                    g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2.drawOval(x - 3, y - 3, d + 6, d + 6);
                    g2.setColor(Color.WHITE);
                    g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
                    String s = String.valueOf(displayNumber);
                    FontMetrics fm = g2.getFontMetrics();
                    // Adding ascent minus descent to d and halving it places the baseline so the
                    // digit sits vertically centred. The extra -1 nudges it up one pixel.
                    g2.drawString(s, x + (d - fm.stringWidth(s)) / 2, y + (d + fm.getAscent() - fm.getDescent()) / 2 - 1);
                } else {
                    g2.setColor(DesignTokens.BG_TABLE_ALT);
                    g2.fillOval(x, y, d, d);
                    g2.setColor(DesignTokens.COLOR_BORDER_STRONG);
                    g2.setStroke(new BasicStroke(0.5f));
                    // d - 1 keeps the outline inside the component bounds; a d-wide oval would
                    // lose its right and bottom edge.
                    g2.drawOval(x, y, d - 1, d - 1);
                    g2.setColor(DesignTokens.TEXT_SECONDARY);
                    g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
                    String s = String.valueOf(displayNumber);
                    FontMetrics fm = g2.getFontMetrics();
                    g2.drawString(s, x + (d - fm.stringWidth(s)) / 2, y + (d + fm.getAscent() - fm.getDescent()) / 2 - 1);
                }
                g2.dispose();
            }
        };
    }

    /**
     * Creates the connector line between two step dots.
     */
    private JComponent createSetupWizardConnectorLine(boolean done) {
        JComponent line = new JComponent() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(48, 28);
            }
            @Override
            public Dimension getMaximumSize() {
                // The unbounded maximum width lets the connectors absorb the spare horizontal
                // space in the BoxLayout row, while the dot columns keep their size.
                return new Dimension(Integer.MAX_VALUE, 28);
            }
            @Override
            protected void paintComponent(Graphics g) {
                int midY = getHeight() / 2;
                g.setColor(done ? JP_CONNECT_BLUE : DesignTokens.COLOR_BORDER);
                // A 1-px line at half of the 28-px height lines up with the centres of the 28-px
                // dots.
                g.fillRect(0, midY, getWidth(), 1);
            }
        };
        line.setOpaque(false);
        return line;
    }
    
    /**
     * Erstellt die Setup-Seite (Einrichtungsassistent)
     */
    private JPanel createSetupPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        Color surface = Config.getAppContentBgColor();
        panel.setBackground(surface);
        
        JPanel centerOuter = new JPanel(new BorderLayout());
        centerOuter.setBackground(DesignTokens.BG_PAGE_ADMIN);
        centerOuter.setBorder(BorderFactory.createEmptyBorder(10, 20, 12, 20));
        
        JPanel northBlock = new JPanel();
        northBlock.setLayout(new BoxLayout(northBlock, BoxLayout.Y_AXIS));
        northBlock.setOpaque(false);

        JPanel headerRow = new JPanel(new BorderLayout(16, 0));
        headerRow.setOpaque(false);
        JLabel titleLabel = new JLabel("Tenant-Einrichtung");
        titleLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 15f));
        titleLabel.setForeground(Config.getAppTextColor());
        JPanel titleWest = new JPanel(new BorderLayout());
        titleWest.setOpaque(false);
        titleWest.add(titleLabel, BorderLayout.CENTER);
        headerRow.add(titleWest, BorderLayout.WEST);
        
        setupStepIndicatorHost = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        setupStepIndicatorHost.setOpaque(false);
        headerRow.add(setupStepIndicatorHost, BorderLayout.CENTER);
        
        setupStepLabel = new JLabel("Schritt 1 von 4");
        setupStepLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        setupStepLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        JPanel stepCountEast = new JPanel(new BorderLayout());
        stepCountEast.setOpaque(false);
        stepCountEast.add(setupStepLabel, BorderLayout.CENTER);
        headerRow.add(stepCountEast, BorderLayout.EAST);
        
        northBlock.add(headerRow);
        northBlock.add(Box.createVerticalStrut(10));
        
        centerOuter.add(northBlock, BorderLayout.NORTH);
        
        // ViewportWidthPanel keeps step content at the viewport width, so only vertical scrolling
        // occurs.
        setupContentPanel = new ViewportWidthPanel(new BorderLayout());
        setupContentPanel.setOpaque(false);
        JScrollPane setupScroll = new JScrollPane(setupContentPanel,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        setupScroll.setOpaque(false);
        setupScroll.getViewport().setOpaque(false);
        setupScroll.setBorder(null);
        setupScroll.getVerticalScrollBar().setUnitIncrement(16);
        centerOuter.add(setupScroll, BorderLayout.CENTER);
        panel.add(centerOuter, BorderLayout.CENTER);
        
        // Navigation panel at the bottom
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttonPanel.setBackground(surface);
        buttonPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, DesignTokens.COLOR_BORDER),
            BorderFactory.createEmptyBorder(12, 20, 12, 20)
        ));
        
        setupBackButton = createAdminApiButton("Zurück", false);
        UIUtils.applyBackIcon(setupBackButton);
        // Stays disabled until showSetupStep enables it for steps after the first.
        setupBackButton.setEnabled(false);
        setupBackButton.addActionListener(e -> previousSetupStep());
        
        setupNextButton = createAdminApiButton("Weiter", true);
        setupNextButton.addActionListener(e -> nextSetupStep());
        
        buttonPanel.add(setupBackButton);
        buttonPanel.add(setupNextButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        
        // Status label for the setup wizard
        setupStatusLabel = new JLabel(" ");
        setupStatusLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        setupStatusLabel.setForeground(Color.GRAY);
        
        // Resumes at the saved step only while the API key is still marked verified. Otherwise the
        // wizard restarts at step 0, where Next is enabled only if the key was verified earlier.
        int savedMaxStep = AdminApiConfig.getSetupMaxStep();
        if (savedMaxStep > 0 && AdminApiConfig.isAdminApiKeyVerified()) {
            apiKeyTested = true;
            currentSetupStep = savedMaxStep;
            showSetupStep(savedMaxStep);
        } else {
            currentSetupStep = 0;
            apiKeyTested = AdminApiConfig.isAdminApiKeyVerified();
            showSetupStep(0);
        }
        
        return panel;
    }
    
    /**
     * Zeigt eine Setup-Seite
     */
    private void showSetupStep(int step) {
        currentSetupStep = step;
        setupContentPanel.removeAll();
        
        // Every shown step is passed to AdminApiConfig, including steps reached by going back.
        AdminApiConfig.updateSetupMaxStep(step);
        
        if (setupStepIndicatorHost != null) {
            setupStepIndicatorHost.removeAll();
            setupStepIndicatorHost.add(buildSetupWizardStepIndicator(step));
            setupStepIndicatorHost.revalidate();
            setupStepIndicatorHost.repaint();
        }
        
        // A step outside 0..3 leaves the content panel empty while the header and buttons are
        // still updated.
        switch (step) {
            case 0 -> showStep1_ApiKey();
            case 1 -> showStep2_WidgetOrigin();
            case 2 -> showStep3_Capacity();
            case 3 -> showStep4_WidgetEmbed();
        }
        
        setupStepLabel.setText("Schritt " + (step + 1) + " von 4");
        setupBackButton.setEnabled(step > 0);
        // Step 3 is the last one, so its Next button finishes the setup instead of advancing.
        setupNextButton.setText(step < 3 ? "Weiter" : "Einrichtung abschliessen");
        // Only enable forward navigation if the API key has been successfully tested
        if (step == 0) {
            setupNextButton.setEnabled(apiKeyTested);
        } else {
            setupNextButton.setEnabled(true);
        }
        
        setupContentPanel.revalidate();
        setupContentPanel.repaint();
    }

    /** Hält {@link JPanel} in der Viewport-Breite (vertikaler Scroll bei längerem Inhalt). */
    private static final class ViewportWidthPanel extends JPanel implements Scrollable {
        ViewportWidthPanel(LayoutManager layout) {
            super(layout);
        }
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }
        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }
        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 50;
        }
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

	/**
	 * Applies the setup ping row style.
	 */
	private void applySetupPingRowStyle(int mode) {
		if (setupPingDotLabel == null) {
			return;
		}
		setupPingDotLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f));
		switch (mode) {
		case 0:
			// A space in a fully transparent colour keeps the dot's height, so the ping row does
			// not shift when the dot appears.
			setupPingDotLabel.setText(" ");
			setupPingDotLabel.setForeground(new Color(0, 0, 0, 0));
			break;
		case 1:
			setupPingDotLabel.setText("\u2022");
			setupPingDotLabel.setForeground(JP_CONNECT_WARN_DOT);
			break;
		case 2:
			setupPingDotLabel.setText("\u2022");
			setupPingDotLabel.setForeground(JP_CONNECT_SUCCESS_DOT);
			break;
		case 3:
			setupPingDotLabel.setText("\u2022");
			setupPingDotLabel.setForeground(DesignTokens.COLOR_ERROR);
			break;
		default:
			setupPingDotLabel.setText("\u2022");
			setupPingDotLabel.setForeground(DesignTokens.TEXT_SECONDARY);
			break;
		}
	}
  
  
  /**
   * Builds the first wizard card: key entry, a connection test and a status row. Next can only be
   * enabled by a successful test, and any later edit of the key disables it again.
   */
  private void showStep1_ApiKey() {
    JPanel outer = new JPanel(new GridBagLayout());
    outer.setOpaque(false);
    GridBagConstraints ogbc = new GridBagConstraints();
    ogbc.gridx = 0;
    ogbc.gridy = 0;
    ogbc.weightx = 1.0;
    ogbc.weighty = 1.0;
    ogbc.anchor = GridBagConstraints.NORTHWEST;
    ogbc.fill = GridBagConstraints.HORIZONTAL;
    ogbc.insets = new Insets(0, 0, 0, 0);
    
    JPanel card = new JPanel(new GridBagLayout());
    card.setBackground(Color.WHITE);
    card.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
        BorderFactory.createEmptyBorder(20, 20, 20, 20)));
    Dimension cardMax = new Dimension(680, Integer.MAX_VALUE);
    card.setMaximumSize(cardMax);
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(0, 0, 14, 0);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    
    JLabel stepTitle = new JLabel("Schritt 1: ADMIN API-Key eingeben");
    // Gives 14 pt bold: the size comes from the first derive, and the second keeps it while
    // changing the style.
    stepTitle.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14).deriveFont(Font.BOLD));
    stepTitle.setForeground(Config.getAppTextColor());
    card.add(stepTitle, gbc);
    
    setupPingDotLabel = new JLabel(" ");
    setupPingDotLabel.setPreferredSize(new Dimension(12, 16));
    
    gbc.gridy++;
    gbc.insets = new Insets(0, 0, 16, 0);
    JPanel infoBox = new JPanel(new BorderLayout());
    infoBox.setBackground(JP_CONNECT_INFO_BG);
    infoBox.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(JP_CONNECT_INFO_BORDER, 1),
        BorderFactory.createEmptyBorder(12, 14, 12, 14)));
    
    JLabel infoText = new JLabel(
        "<html><body style='font-size:12px;color:#0C447C'>"
            + "Geben Sie Ihren ADMIN API-Key ein. Dieser wird ben\u00f6tigt, um die API zu verwenden."
            + "<br>Der ADMIN API-Key wird mit dem Header <code style='font-family:monospace;font-size:11px'>X-API-Key</code> an die API gesendet."
            + "<br>Ohne einen g\u00fcltigen ADMIN API-Key k\u00f6nnen die weiteren Schritte nicht durchgef\u00fchrt werden."
            + "</body></html>");
    infoBox.add(infoText, BorderLayout.CENTER);
    card.add(infoBox, gbc);
    
    gbc.gridy++;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    JLabel apiKeyCaption = new JLabel("ADMIN API-Key:");
    apiKeyCaption.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13));
    apiKeyCaption.setForeground(DesignTokens.TEXT_SECONDARY);
    card.add(apiKeyCaption, gbc);
    
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // Reloads from the database before reading, so the field is prefilled with the current stored
    // key rather than a stale cached one.
    SharedConfigManager.reloadApiKeysFromDatabase();
    String savedApiKey = AdminApiConfig.getAdminApiKey();
    // Falls back to an empty field when no key is stored.
    setupApiKeyField = new PasswordFieldWithToggle(40,
        savedApiKey != null && !savedApiKey.isEmpty() ? savedApiKey : "");
    setupApiKeyField.setFont(Config.getAppTextFont());
    
    // Every change to the key marks it as untested, so Next cannot go on with a key other than the
    // one that passed the ping. The UI reset only happens while the wizard is still on step 0.
    setupApiKeyField.getPasswordField().getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        apiKeyTested = false;
        if (setupNextButton != null && currentSetupStep == 0) {
          setupNextButton.setEnabled(false);
        }
        if (setupStatusLabel != null && currentSetupStep == 0) {
          // A single space instead of an empty string keeps the label's line height, so the status
          // row does not collapse and shift the layout.
          setupStatusLabel.setText(" ");
          applySetupPingRowStyle(0);
        }
      }
      
      @Override
      public void removeUpdate(DocumentEvent e) {
        apiKeyTested = false;
        if (setupNextButton != null && currentSetupStep == 0) {
          setupNextButton.setEnabled(false);
        }
        if (setupStatusLabel != null && currentSetupStep == 0) {
          setupStatusLabel.setText(" ");
          applySetupPingRowStyle(0);
        }
      }
      
      @Override
      public void changedUpdate(DocumentEvent e) {
        apiKeyTested = false;
        if (setupNextButton != null && currentSetupStep == 0) {
          setupNextButton.setEnabled(false);
        }
        if (setupStatusLabel != null && currentSetupStep == 0) {
          setupStatusLabel.setText(" ");
          applySetupPingRowStyle(0);
        }
      }
    });
    
    JButton testButton = createAdminApiButton("Verbindung testen", false);
    // Key-Feld + Button in einer Zeile
    JPanel apiKeyRowPanel = new JPanel(new BorderLayout(8, 0));
    apiKeyRowPanel.setBackground(card.getBackground());
    apiKeyRowPanel.add(setupApiKeyField, BorderLayout.CENTER);
    apiKeyRowPanel.add(testButton, BorderLayout.EAST);
    card.add(apiKeyRowPanel, gbc);
    
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 2;
    gbc.insets = new Insets(12, 0, 0, 0);
    JPanel statusRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    statusRow.setOpaque(false);
    statusRow.add(setupPingDotLabel);
    statusRow.add(setupStatusLabel);
    card.add(statusRow, gbc);
    
    outer.add(card, ogbc);
    
    // The checks run in this order (empty, connector, widget, then admin prefix) so that a key of
    // the wrong kind gets a specific message instead of the generic prefix error.
    testButton.addActionListener(e -> {
      String apiKey = setupApiKeyField.getText().trim();
      if (apiKey.isEmpty()) {
        setupStatusLabel.setText("Bitte geben Sie einen API-Key ein");
        setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
        // Style code 3 goes with every error message in this class.
        applySetupPingRowStyle(3);
        return;
      }
      
      // Prefix-Prüfung: Connector-Key oder Widget-Key direkt ablehnen
      if (ApiKeyPrefixes.isConnector(apiKey)) {
        setupStatusLabel.setText("Dies ist ein Connector-Key. Bitte verwenden Sie den Admin API-Key (CD_PROD_ADM_\u2026).");
        setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
        applySetupPingRowStyle(3);
        return;
      }
      if (ApiKeyPrefixes.isWidget(apiKey)) {
        setupStatusLabel.setText("Dies ist ein Widget-Key. Bitte verwenden Sie den Admin API-Key (CD_PROD_ADM_\u2026).");
        setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
        applySetupPingRowStyle(3);
        return;
      }
      
      // Format-Prüfung: muss mit CD_PROD_ADM_ beginnen (gibt konkreten Hinweis, kein generisches "Ungültig")
      if (!ApiKeyPrefixes.isAdmin(apiKey)) {
        setupStatusLabel.setText("Ungültiges Key-Präfix. Ein gültiger Admin-Key beginnt mit \"CD_PROD_ADM_\".");
        setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
        applySetupPingRowStyle(3);
        return;
      }
      
      setupStatusLabel.setText("Verbindung wird getestet\u2026");
      setupStatusLabel.setForeground(JP_CONNECT_WARN_TEXT);
      applySetupPingRowStyle(1);
      testButton.setEnabled(false);
      
      // Runs on the event dispatch thread, so the labels and buttons can be updated directly from
      // the ping result.
      SwingUtilities.invokeLater(() -> {
        boolean success = adminApiService.ping(apiKey);
        
        if (success) {
          setupStatusLabel.setText("Verbindung erfolgreich");
          setupStatusLabel.setForeground(JP_CONNECT_SUCCESS_TEXT);
          applySetupPingRowStyle(2);
          
          // API-Key sicher speichern
          try {
            // The key is stored first. If that throws, the early return skips the verified flag
            // and the config save, so no unsaved key is ever marked as verified.
            AdminApiConfig.setAdminApiKey(apiKey);
          } catch (IllegalStateException secEx) {
            setupStatusLabel.setText("Sicheres Speichern des API-Keys fehlgeschlagen.");
            setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
            applySetupPingRowStyle(3);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Der API-Key konnte nicht sicher verschlüsselt gespeichert werden.\n\n"
                    + secEx.getMessage(),
                "Sicherheitsfehler",
                JOptionPane.ERROR_MESSAGE);
            // Needed here because the early return skips the re-enable at the end of this block.
            testButton.setEnabled(true);
            return;
          }
          AdminApiConfig.setAdminApiKeyVerified(true);
          AdminApiConfig.saveAdminApiConfig();
          updateInteractionButtons();
          
          // Mirrors the tested key into the main panel's field so both views hold the same key.
          if (apiKeyField != null) {
            apiKeyField.setText(apiKey);
          }
          
          apiKeyTested = true;
          if (setupNextButton != null) {
            setupNextButton.setEnabled(true);
          }
        } else {
          setupStatusLabel.setText("Verbindung fehlgeschlagen. Bitte überprüfen Sie den API-Key.");
          setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
          applySetupPingRowStyle(3);
          
          apiKeyTested = false;
          // Only touches Next while still on step 0, so a late result cannot disable the button on
          // a later step.
          if (setupNextButton != null && currentSetupStep == 0) {
            setupNextButton.setEnabled(false);
          }
        }
        testButton.setEnabled(true);
      });
    });
    
    // The card is rebuilt each time the step is shown. The success state is restored only if this
    // session's test passed and the stored config is also marked verified.
    if (apiKeyTested && AdminApiConfig.isAdminApiKeyVerified()) {
      setupStatusLabel.setText("Verbindung erfolgreich");
      setupStatusLabel.setForeground(JP_CONNECT_SUCCESS_TEXT);
      applySetupPingRowStyle(2);
    } else {
      setupStatusLabel.setText(" ");
      setupStatusLabel.setForeground(DesignTokens.TEXT_SECONDARY);
      applySetupPingRowStyle(0);
    }
    
    setupContentPanel.add(outer, BorderLayout.NORTH);
  }
  
  /** API-Key für den Setup-Wizard (Setup-Feld, Hauptfeld oder gespeichert). */
  private String getSetupWizardApiKey() {
    String fromWizard = setupApiKeyField != null ? setupApiKeyField.getText().trim() : "";
    if (!fromWizard.isEmpty()) {
      return fromWizard;
    }
    if (apiKeyField != null) {
      String k = apiKeyField.getText().trim();
      if (!k.isEmpty()) {
        return k;
      }
    }
    String stored = AdminApiConfig.getAdminApiKey();
    return stored != null ? stored.trim() : "";
  }
  
  /**
   * Does nothing until the list panel exists. An empty key clears the list without calling the
   * service, and a null result counts as an empty list.
   */
  private void reloadSetupWizardOriginsRows() {
    if (setupWizardOriginsListInner == null) {
      return;
    }
    setupWizardOriginsListInner.removeAll();
    String apiKey = getSetupWizardApiKey();
    if (apiKey.isEmpty()) {
      setupWizardOriginsListInner.revalidate();
      setupWizardOriginsListInner.repaint();
      adjustSetupWizardEntryListScrollHeight(setupWizardOriginsListScroll,
          setupWizardOriginsListInner);
      return;
    }
    List<Map<String, Object>> origins = adminApiService.getWidgetOrigins(apiKey);
    if (origins == null) {
      origins = Collections.emptyList();
    }
    boolean first = true;
    for (Map<String, Object> o : origins) {
      Object idObj = o.get("id");
      Object originObj = o.get("origin");
      // Entries with a non-numeric or non-positive id, or with no origin, are skipped. For
      // example, ids 3, 0 and 5 give two rows (3 and 5) with one strut between them.
      int id = idObj instanceof Number ? ((Number) idObj).intValue() : 0;
      String originUrl = originObj != null ? String.valueOf(originObj) : "";
      if (id <= 0 || originUrl.isEmpty()) {
        continue;
      }
      // Spacing goes only between rows, never before the first one.
      if (!first) {
        setupWizardOriginsListInner.add(Box.createVerticalStrut(6));
      }
      first = false;
      setupWizardOriginsListInner.add(buildSetupWizardOriginRowPanel(id, originUrl));
    }
    setupWizardOriginsListInner.revalidate();
    setupWizardOriginsListInner.repaint();
    adjustSetupWizardEntryListScrollHeight(setupWizardOriginsListScroll,
        setupWizardOriginsListInner);
  }
  
  /**
   * One origin row with a delete button. The delete runs only after a Yes confirmation.
   */
  private JPanel buildSetupWizardOriginRowPanel(int originId, String originUrl) {
    JPanel row = new JPanel(new BorderLayout(12, 0));
    row.setOpaque(true);
    row.setBackground(DesignTokens.BG_TABLE_ALT);
    row.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
        BorderFactory.createEmptyBorder(9, 12, 9, 12)));
    JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    left.setOpaque(false);
    ImageIcon globeIc = loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/globe.svg", 13);
    JLabel globeLbl = globeIc != null ? new JLabel(globeIc) : new JLabel();
    JLabel urlLbl = new JLabel(originUrl);
    urlLbl.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    urlLbl.setForeground(JP_CONNECT_BLUE);
    left.add(globeLbl);
    left.add(urlLbl);
    JButton removeBtn = createSetupWizardRemoveIconButton("Entfernen", e -> {
      int choice = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
          "Widget-Origin wirklich löschen?\n\n" + originUrl,
          "Origin entfernen",
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE);
      if (choice != JOptionPane.YES_OPTION) {
        return;
      }
      // The key is read at click time, not when the row was built, so a key changed in the
      // meantime is the one that gets used. With no key the click does nothing.
      String apiKey = getSetupWizardApiKey();
      if (apiKey.isEmpty()) {
        return;
      }
      SwingUtilities.invokeLater(() -> {
        boolean success = adminApiService.deleteWidgetOrigin(originId, apiKey);
        if (success) {
          // On success both the wizard list and the main origins list are reloaded, so neither one
          // still shows the deleted entry.
          reloadSetupWizardOriginsRows();
          loadWidgetOrigins(false);
        } else {
          JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
              "Der Origin konnte nicht gelöscht werden. Bitte prüfen Sie die Verbindung und den API-Key.",
              "Fehler",
              JOptionPane.ERROR_MESSAGE);
        }
      });
    });
    row.add(left, BorderLayout.CENTER);
    row.add(removeBtn, BorderLayout.EAST);
    return row;
  }

    // ── Schritt 2: Widget-Origin ───────────────────────────────────────────


    private void showStep2_WidgetOrigin() {
        // The outer wrapper exists only to pin the card to the top-left. weighty 1.0 takes up the
        // spare height, and HORIZONTAL fill stretches only the width.
        javax.swing.JPanel outer = new javax.swing.JPanel(new java.awt.GridBagLayout());
        outer.setOpaque(false);
        java.awt.GridBagConstraints ogbc = new java.awt.GridBagConstraints();
        ogbc.gridx = 0; ogbc.gridy = 0;
        ogbc.weightx = 1.0; ogbc.weighty = 1.0;
        ogbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
        ogbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        ogbc.insets = new java.awt.Insets(0, 0, 0, 0);
        javax.swing.JPanel card = new javax.swing.JPanel(new java.awt.GridBagLayout());
        card.setBackground(java.awt.Color.WHITE);
        card.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createLineBorder(gui.DesignTokens.COLOR_BORDER_STRONG, 1),
                javax.swing.BorderFactory.createEmptyBorder(20, 20, 20, 20)));
        card.setMaximumSize(new java.awt.Dimension(680, Integer.MAX_VALUE));
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new java.awt.Insets(0, 0, 14, 0);
        javax.swing.JLabel stepTitle = new javax.swing.JLabel("Schritt 2: Widget-Origin hinzufügen");
        // Derived at 14pt first, then made bold. The bold derive keeps that size.
        stepTitle.setFont(core.Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 14f)
                .deriveFont(java.awt.Font.BOLD));
        stepTitle.setForeground(core.Config.getAppTextColor());
        card.add(stepTitle, gbc);
        gbc.gridy++;
        gbc.insets = new java.awt.Insets(0, 0, 16, 0);
        javax.swing.JPanel infoBox = new javax.swing.JPanel();
        infoBox.setLayout(new javax.swing.BoxLayout(infoBox, javax.swing.BoxLayout.Y_AXIS));
        infoBox.setBackground(JP_CONNECT_INFO_BG);
        infoBox.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createLineBorder(JP_CONNECT_INFO_BORDER, 1),
                javax.swing.BorderFactory.createEmptyBorder(12, 14, 12, 14)));
        javax.swing.JLabel infoIntro = new javax.swing.JLabel(
                "<html><body style='font-size:12px;color:#0C447C;line-height:1.7'>"
                + "Fügen Sie die Domain hinzu, von der aus das Widget aufgerufen werden soll. "
                + "Der Origin definiert, von welcher Website das Widget verwendet werden darf."
                + "</body></html>");
        infoBox.add(infoIntro);
        infoBox.add(javax.swing.Box.createVerticalStrut(8));
        javax.swing.JSeparator sep = new javax.swing.JSeparator(javax.swing.JSeparator.HORIZONTAL);
        sep.setForeground(JP_CONNECT_INFO_BORDER);
        sep.setBackground(JP_CONNECT_INFO_BORDER);
        infoBox.add(sep);
        infoBox.add(javax.swing.Box.createVerticalStrut(8));
        javax.swing.JLabel infoImportant = new javax.swing.JLabel(
                "<html><body style='font-size:12px;color:#0C447C'>"
                + "<b>Wichtig:</b> Es wird nur die Basis-URL angegeben (Schema und Domain, optional Port) — "
                + "<b>ohne Pfad</b> (kein <code>/seite</code> oder <code>/anmelden</code>)."
                + "</body></html>");
        infoBox.add(infoImportant);
        infoBox.add(javax.swing.Box.createVerticalStrut(4));
        javax.swing.JLabel infoExamples = new javax.swing.JLabel(
                "<html><body style='font-size:12px;color:#0C447C'>"
                + "<div style='display:flex;gap:8px;align-items:center;flex-wrap:wrap'>"
                + "<span>Beispiele:</span> "
                + "<code style='font-family:monospace;font-size:11px;background:rgba(0,0,0,0.06);padding:2px 6px;border-radius:2px'>https://firma.example</code> "
                + "<span>oder</span> "
                + "<code style='font-family:monospace;font-size:11px;background:rgba(0,0,0,0.06);padding:2px 6px;border-radius:2px'>https://www.kunde.example</code>"
                + "</div>"
                + "<p style='font-size:11px;color:#185FA5;margin-top:6px'>"
                + "Läuft das Widget auf einer Unterseite, z.&nbsp;B. "
                + "<code style='font-family:monospace;background:rgba(0,0,0,0.06);padding:1px 4px;border-radius:2px'>https://firma.example/anmelden</code>, "
                + "ist der Origin trotzdem "
                + "<code style='font-family:monospace;background:rgba(0,0,0,0.06);padding:1px 4px;border-radius:2px'>https://firma.example</code> (ohne Pfad)."
                + "</p>"
                + "</body></html>");
        infoBox.add(infoExamples);
        card.add(infoBox, gbc);
        gbc.gridy++;
        gbc.insets = new java.awt.Insets(0, 0, 10, 0);
        javax.swing.JPanel inputRow = new javax.swing.JPanel(new java.awt.BorderLayout(10, 0));
        inputRow.setOpaque(false);
        setupWizardOriginUrlField = new javax.swing.JTextField();
        setupWizardOriginUrlField.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 13));
        // A placeholder hint key. Look-and-feels that do not read it show an empty field.
        setupWizardOriginUrlField.putClientProperty(
                "JTextField.placeholderText", "https://ihre-domain.ch");
        javax.swing.JButton addOriginBtn = new javax.swing.JButton("Hinzufügen");
        addOriginBtn.setFont(core.Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 13f));
        addOriginBtn.setBackground(JP_CONNECT_BLUE);
        addOriginBtn.setForeground(java.awt.Color.WHITE);
        addOriginBtn.setOpaque(true);
        addOriginBtn.setFocusPainted(false);
        addOriginBtn.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 16, 8, 16));
        addOriginBtn.addActionListener(e -> {
            // A missing field is treated as empty input, which the check below rejects.
            String entered = setupWizardOriginUrlField != null ? setupWizardOriginUrlField.getText().trim() : "";
            String raw = normalizeWidgetOriginUrlForApi(entered);
            // The check runs on the normalised value, not on the raw input. An empty field or any
            // scheme other than https is rejected before the API key is even read.
            if (raw.isEmpty() || !raw.startsWith("https://")) {
                javax.swing.JOptionPane.showMessageDialog(
                        util.UIUtils.dialogParent(this),
                        "Bitte eine gültige HTTPS-URL eingeben (beginnend mit https://, nur Domain ohne Pfad).",
                        "Ungültige Eingabe",
                        javax.swing.JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Writes the normalised form back only when it differs, so the user sees exactly what
            // gets submitted.
            if (setupWizardOriginUrlField != null && !entered.equals(raw)) {
                setupWizardOriginUrlField.setText(raw);
            }
            // A missing key stops the action before any request is made. The key comes from the
            // first wizard step.
            String apiKey = getSetupWizardApiKey();
            if (apiKey.isEmpty()) {
                javax.swing.JOptionPane.showMessageDialog(
                        util.UIUtils.dialogParent(this),
                        "Es ist kein API-Key verfügbar. Bitte kehren Sie zu Schritt 1 zurück.",
                        "API-Key fehlt",
                        javax.swing.JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Disabled until the request is finished so a second click cannot submit the same
            // origin twice. The finally block re-enables it on every path, including the early
            // return for an empty result and any exception.
            addOriginBtn.setEnabled(false);
            // Deferred to a later event on the dispatch thread, so every Swing call inside stays
            // on that thread.
            javax.swing.SwingUtilities.invokeLater(() -> {
                try {
                    java.util.Map<String, Object> res = adminApiService.addWidgetOrigin(raw, apiKey);
                    // Both null and an empty map count as failure. The wording of the message
                    // comes from the service.
                    if (res == null || res.isEmpty()) {
                        javax.swing.JOptionPane.showMessageDialog(
                                util.UIUtils.dialogParent(this),
                                adminApiService.getWidgetOriginAddFailureUserMessage(),
                                "Hinzufügen fehlgeschlagen",
                                javax.swing.JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // Cleared only on success, so rejected input stays in the field for
                    // correction.
                    if (setupWizardOriginUrlField != null) {
                        setupWizardOriginUrlField.setText("");
                    }
                    // Refreshes the wizard list and the Widget-Origins tab list, so both show the
                    // new entry.
                    reloadSetupWizardOriginsRows();
                    loadWidgetOrigins(false);
                } finally {
                    addOriginBtn.setEnabled(true);
                }
            });
        });
        inputRow.add(setupWizardOriginUrlField, java.awt.BorderLayout.CENTER);
        inputRow.add(addOriginBtn, java.awt.BorderLayout.EAST);
        card.add(inputRow, gbc);
        gbc.gridy++;
        gbc.insets = new java.awt.Insets(0, 0, 10, 0);
        setupWizardOriginsListInner = new javax.swing.JPanel();
        setupWizardOriginsListInner.setLayout(
                new javax.swing.BoxLayout(setupWizardOriginsListInner, javax.swing.BoxLayout.Y_AXIS));
        setupWizardOriginsListInner.setOpaque(false);
        // The scroll height is adjusted to the list content after each reload.
        setupWizardOriginsListScroll = createSetupWizardEntryListScroll(setupWizardOriginsListInner);
        card.add(setupWizardOriginsListScroll, gbc);
        gbc.gridy++;
        gbc.insets = new java.awt.Insets(0, 0, 0, 0);
        javax.swing.JPanel linkWrap = new javax.swing.JPanel(new java.awt.FlowLayout(
                java.awt.FlowLayout.LEFT, 0, 0));
        linkWrap.setOpaque(false);
        linkWrap.add(createSetupWizardTabLinkButton(
                "Widget-Origin im Tab «Widget-Origins» verwalten",
                3));
        card.add(linkWrap, gbc);
        outer.add(card, ogbc);
        // Placed in NORTH so the card keeps its preferred height instead of filling the panel.
        setupContentPanel.add(outer, java.awt.BorderLayout.NORTH);
        // Deferred so the list is filled after the card has been added to setupContentPanel.
        javax.swing.SwingUtilities.invokeLater(this::reloadSetupWizardOriginsRows);
    }

    /**
     * Rebuilds the wizard's capacity list: non-deleted days from today onward, sorted by date, at
     * most 50 rows.
     */
    private void reloadSetupWizardCapacityRows() {
        if (setupWizardCapacityListInner == null) {
            return;
        }
        // Cleared first, so with no API key the list ends up empty but the scroll height is still
        // adjusted to match.
        setupWizardCapacityListInner.removeAll();
        String apiKey = getSetupWizardApiKey();
        if (apiKey.isEmpty()) {
            setupWizardCapacityListInner.revalidate();
            setupWizardCapacityListInner.repaint();
            adjustSetupWizardEntryListScrollHeight(
                    setupWizardCapacityListScroll, setupWizardCapacityListInner);
            return;
        }
        java.time.LocalDate today = java.time.LocalDate.now();
        String from = today.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
        java.util.List<java.util.Map<String, Object>> list =
                adminApiService.getCapacities(apiKey, from, null);
        if (list == null) {
            list = java.util.Collections.emptyList();
        }
        // ISO dates (yyyy-MM-dd) sort correctly as plain strings. A missing dayDate sorts as the
        // text "null" and is skipped further down.
        list.sort(java.util.Comparator.comparing(c -> String.valueOf(c.get("dayDate"))));
        boolean first = true;
        int shown = 0;
        int maxRows = 50;
        for (java.util.Map<String, Object> cap : list) {
            // Only rows actually added count towards the limit of 50. Skipped, deleted or past
            // entries do not use up slots.
            if (shown >= maxRows) {
                break;
            }
            String dayStr = (String) cap.get("dayDate");
            String st = cap.get("status") != null ? String.valueOf(cap.get("status")) : "";
            // Entries without a date and entries whose status counts as deleted are never shown.
            if (dayStr == null || isOnlineCapacityStatusDeleted(st)) {
                continue;
            }
            // Dates that fail to parse are skipped. Days before today are also dropped here, even
            // though the request already passed today as its start date.
            try {
                java.time.LocalDate d = java.time.LocalDate.parse(
                        dayStr, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
                if (d.isBefore(today)) {
                    continue;
                }
            } catch (Exception e) {
                continue;
            }
            // A missing or non-numeric maxKg stays 0, which the row shows as a dash instead of "0
            // kg".
            double maxKg = 0;
            Object mx = cap.get("maxKg");
            if (mx instanceof Number) {
                maxKg = ((Number) mx).doubleValue();
            }
            double resKg = 0;
            Object rs = cap.get("reservedLocalKg");
            if (rs instanceof Number) {
                resKg = ((Number) rs).doubleValue();
            }
            // The gap goes between rows only, never above the first one.
            if (!first) {
                setupWizardCapacityListInner.add(javax.swing.Box.createVerticalStrut(6));
            }
            first = false;
            setupWizardCapacityListInner.add(
                    buildSetupWizardCapacityRowPanel(dayStr, maxKg, resKg, st));
            shown++;
        }
        setupWizardCapacityListInner.revalidate();
        setupWizardCapacityListInner.repaint();
        adjustSetupWizardEntryListScrollHeight(
                setupWizardCapacityListScroll, setupWizardCapacityListInner);
    }

    private javax.swing.JPanel buildSetupWizardCapacityRowPanel(String dayDateIso, double maxKg,
                                                             double reservedLocalKg, String statusEn) {
        javax.swing.JPanel row = new javax.swing.JPanel(new java.awt.BorderLayout(8, 0));
        row.setOpaque(true);
        row.setBackground(gui.DesignTokens.BG_TABLE_ALT);
        row.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createLineBorder(
                        gui.DesignTokens.COLOR_BORDER_STRONG, 1),
                javax.swing.BorderFactory.createEmptyBorder(9, 12, 9, 12)));
        // Keeps the ISO day on the row panel so the row can be matched to its date later.
        row.putClientProperty("jp.setupCapacity.dayDate", dayDateIso);
        javax.swing.JPanel left = new javax.swing.JPanel(
                new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 0));
        left.setOpaque(false);
        javax.swing.ImageIcon calIc = loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/calendar.svg", 13);
        javax.swing.JLabel calLbl = calIc != null ? new javax.swing.JLabel(calIc) : new javax.swing.JLabel();
        // Assumes an ISO date. The caller has already skipped rows whose date does not parse.
        java.time.LocalDate rowDay = java.time.LocalDate.parse(
                dayDateIso, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
        String dateDisplay = rowDay.format(
                java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")
                        .withLocale(java.util.Locale.GERMANY));
        javax.swing.JLabel dateLbl = new javax.swing.JLabel(dateDisplay);
        dateLbl.setFont(core.Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 13f)
                .deriveFont(java.awt.Font.BOLD));
        dateLbl.setForeground(core.Config.getAppTextColor());
        // Up to one decimal, none when the value is whole. For example, 12.0 prints as 12, and
        // 12.25 rounds half-even to 12.2 before the Swiss separators apply.
        java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance(
                java.util.Locale.forLanguageTag("de-CH"));
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(0);
        // A non-positive maximum shows a dash. The local reserved value is always printed, even
        // when it is 0.
        String maxLabel = maxKg > 0 ? nf.format(maxKg) + " kg" : "—";
        javax.swing.JLabel maxInfo = new javax.swing.JLabel("Max: " + maxLabel);
        maxInfo.setFont(core.Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 12f));
        maxInfo.setForeground(gui.DesignTokens.TEXT_SECONDARY);
        javax.swing.JLabel resInfo = new javax.swing.JLabel("Lokal: " + nf.format(reservedLocalKg) + " kg");
        resInfo.setFont(core.Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 12f));
        resInfo.setForeground(gui.DesignTokens.TEXT_SECONDARY);
        left.add(calLbl);
        left.add(dateLbl);
        left.add(maxInfo);
        left.add(resInfo);
        javax.swing.JPanel right = new javax.swing.JPanel(
                new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
        right.setOpaque(false);
        String disp = getCapacityAvailabilityDisplayForRow(rowDay, statusEn);
        javax.swing.JLabel badge = new javax.swing.JLabel(disp);
        badge.setFont(core.Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 11f)
                .deriveFont(java.awt.Font.BOLD));
        badge.setOpaque(true);
        badge.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 8, 2, 8));
        // A null status is coloured like OPEN. The badge text itself comes from
        // getCapacityAvailabilityDisplayForRow.
        String stUp = statusEn != null ? statusEn.toUpperCase(java.util.Locale.ROOT) : "OPEN";
        if ("OPEN".equals(stUp)) {
            badge.setBackground(WIZARD_BADGE_OPEN_BG);
            badge.setForeground(WIZARD_BADGE_OPEN_FG);
        } else if ("OWN_ONLY".equals(stUp)) {
            badge.setBackground(WIZARD_BADGE_INTERN_BG);
            badge.setForeground(WIZARD_BADGE_INTERN_FG);
        } else {
            badge.setBackground(gui.DesignTokens.BG_TABLE_ALT);
            badge.setForeground(gui.DesignTokens.TEXT_SECONDARY);
            // Unknown statuses get a 1px line border, so the inner padding drops from 8 to 7 to
            // keep the badge the same width as the OPEN and OWN_ONLY badges.
            badge.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                    javax.swing.BorderFactory.createLineBorder(
                            gui.DesignTokens.COLOR_BORDER_STRONG, 1),
                    javax.swing.BorderFactory.createEmptyBorder(2, 7, 2, 7)));
        }
        // Removal needs an explicit Yes. Closing the dialog or answering No does nothing.
        javax.swing.JButton rm = createSetupWizardRemoveIconButton("Entfernen",
                e -> {
                    int choice = javax.swing.JOptionPane.showConfirmDialog(
                            util.UIUtils.dialogParent(this),
                            "Produktionstag wirklich entfernen?\n\n" + dateDisplay,
                            "Tag entfernen",
                            javax.swing.JOptionPane.YES_NO_OPTION,
                            javax.swing.JOptionPane.WARNING_MESSAGE);
                    if (choice != javax.swing.JOptionPane.YES_OPTION) {
                        return;
                    }
                    // Without a key the confirmed removal is dropped silently.
                    String apiKey = getSetupWizardApiKey();
                    if (apiKey.isEmpty()) {
                        return;
                    }
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        java.util.Map<String, Object> del = adminApiService.softDeleteCapacity(dayDateIso, apiKey);
                        // Any non-null result counts as success, even an empty map. This differs
                        // from the add path, which also rejects empty maps.
                        if (del != null) {
                            // Set before updateCapacities so the tab's key field holds the same
                            // key that was used for the delete.
                            if (apiKeyField != null) {
                                apiKeyField.setText(apiKey);
                            }
                            updateCapacities(true);
                            reloadSetupWizardCapacityRows();
                        } else {
                            javax.swing.JOptionPane.showMessageDialog(
                                    util.UIUtils.dialogParent(this),
                                    "Der Produktionstag konnte nicht entfernt werden. Bitte prüfen Sie die Verbindung.",
                                    "Fehler",
                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                        }
                    });
                });
        right.add(badge);
        right.add(rm);
        row.add(left, java.awt.BorderLayout.CENTER);
        row.add(right, java.awt.BorderLayout.EAST);
        return row;
    }

    /**
     * Admin-API panel. Setup-wizard step 3 creates production days through AdminApiService, using the
     * API key obtained earlier in the wizard.
     */

	/**
	 * Setup-Wizard Schritt 3: Formular zum Anlegen eines Produktionstags samt Liste der vorhandenen Tage.
	 */
	private void showStep3_Capacity() {
		// The single cell with weighty 1.0 and a NORTHWEST anchor pins the card to the top instead
		// of centring it vertically.
		JPanel outer = new JPanel(new GridBagLayout());
		outer.setOpaque(false);
		GridBagConstraints ogbc = new GridBagConstraints();
		ogbc.gridx = 0;
		ogbc.gridy = 0;
		ogbc.weightx = 1.0;
		ogbc.weighty = 1.0;
		ogbc.anchor = GridBagConstraints.NORTHWEST;
		ogbc.fill = GridBagConstraints.HORIZONTAL;
		ogbc.insets = new Insets(0, 0, 0, 0);

		JPanel card = new JPanel(new GridBagLayout());
		card.setBackground(Color.WHITE);
		card.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
			BorderFactory.createEmptyBorder(20, 20, 20, 20)
		));
		card.setMaximumSize(new Dimension(680, Integer.MAX_VALUE));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0, 0, 14, 0);
		JLabel stepTitle = new JLabel("Schritt 3: Produktionstag anlegen");
		// deriveFont is applied twice, giving a 14 pt bold font.
		stepTitle.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f).deriveFont(Font.BOLD));
		stepTitle.setForeground(Config.getAppTextColor());
		card.add(stepTitle, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(0, 0, 8, 0);
		JLabel introLead = new JLabel("Legen Sie einen Produktionstag an.");
		introLead.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
		introLead.setForeground(Config.getAppTextColor());
		card.add(introLead, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(0, 0, 12, 0);
		JLabel introExplain = new JLabel("<html><body style='font-size:12px;color:#333;line-height:1.7'>Ein Verarbeitungstag definiert, wann Kunden ihre Fr\u00fcchte anmelden k\u00f6nnen. Sie m\u00fcssen mindestens einen Tag mit Status \u00abOffen\u00bb anlegen, damit Kunden sich anmelden k\u00f6nnen.</body></html>");
		introExplain.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		card.add(introExplain, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(0, 0, 16, 0);
		card.add(createSetupWizardInfoHintPanel("Nach dem Anlegen k\u00f6nnen Sie weitere Tage im Tab <b>\u00abProduktionstage\u00bb</b> verwalten."),
				gbc);

		// The spinner starts on the earliest allowed date and steps one day at a time, bounded by
		// the planning limits.
		Date spinMin = capacityPlanningSpinnerMinDate();
		Date spinMax = capacityPlanningSpinnerMaxDate();
		setupWizardCapacityDateSpinner = new JSpinner(new SpinnerDateModel(spinMin, spinMin, spinMax, Calendar.DAY_OF_MONTH));
		JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(setupWizardCapacityDateSpinner,
				Config.getDateFormatPattern());
		setupWizardCapacityDateSpinner.setEditor(dateEditor);
		setupWizardCapacityDateSpinner.setFont(Config.getAppTextFont());

		setupWizardCapacityStatusCombo = new JComboBox<>(new String[]{"Offen", "Nur intern", "Geschlossen"});
		setupWizardCapacityStatusCombo.setSelectedItem("Offen");
		setupWizardCapacityStatusCombo.setFont(Config.getAppTextFont());
		UIUtils.applyRoundedFilterFieldStyle(setupWizardCapacityStatusCombo);

		setupWizardCapacityMaxKgField = new JTextField();
		setupWizardCapacityMaxKgField.setFont(Config.getAppTextFont());
		setupWizardCapacityMaxKgField.putClientProperty("JTextField.placeholderText", "z.B. 5000");

		setupWizardCapacityReservedField = new JTextField("0");
		setupWizardCapacityReservedField.setFont(Config.getAppTextFont());
		setupWizardCapacityReservedField.putClientProperty("JTextField.placeholderText", "0");

		// Zeile: Datum + Status
		gbc.gridy++;
		gbc.insets = new Insets(0, 0, 12, 0);
		gbc.gridwidth = 1;
		gbc.weightx = 0.5;
		JPanel dateCell = new JPanel(new BorderLayout(0, 4));
		dateCell.setOpaque(false);
		JLabel dateLbl = new JLabel("Datum");
		dateLbl.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		dateLbl.setForeground(DesignTokens.TEXT_SECONDARY);
		dateCell.add(dateLbl, BorderLayout.NORTH);
		dateCell.add(setupWizardCapacityDateSpinner, BorderLayout.CENTER);
		JPanel statusCell = new JPanel(new BorderLayout(0, 4));
		statusCell.setOpaque(false);
		JLabel statusLbl = new JLabel("Status");
		statusLbl.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		statusLbl.setForeground(DesignTokens.TEXT_SECONDARY);
		statusCell.add(statusLbl, BorderLayout.NORTH);
		statusCell.add(setupWizardCapacityStatusCombo, BorderLayout.CENTER);
		JPanel rowDates = new JPanel(new GridLayout(1, 2, 12, 0));
		rowDates.setOpaque(false);
		rowDates.add(dateCell);
		rowDates.add(statusCell);
		// Each row panel spans both grid columns, and its GridLayout splits the width evenly with
		// a 12 px gap, so the 1 / 0.5 values set just above never reach card.add.
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		card.add(rowDates, gbc);

		// Zeile: Max. Menge + Reserviert
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.weightx = 0.5;
		JPanel maxCell = new JPanel(new BorderLayout(0, 4));
		maxCell.setOpaque(false);
		JLabel maxLbl = new JLabel("Max. Produktionsmenge (kg)");
		maxLbl.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		maxLbl.setForeground(DesignTokens.TEXT_SECONDARY);
		maxCell.add(maxLbl, BorderLayout.NORTH);
		maxCell.add(setupWizardCapacityMaxKgField, BorderLayout.CENTER);
		JPanel resCell = new JPanel(new BorderLayout(0, 4));
		resCell.setOpaque(false);
		JLabel resLbl = new JLabel("Reserviert lokal (kg)");
		resLbl.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		resLbl.setForeground(DesignTokens.TEXT_SECONDARY);
		resCell.add(resLbl, BorderLayout.NORTH);
		resCell.add(setupWizardCapacityReservedField, BorderLayout.CENTER);
		JPanel rowNums = new JPanel(new GridLayout(1, 2, 12, 0));
		rowNums.setOpaque(false);
		rowNums.add(maxCell);
		rowNums.add(resCell);
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		card.add(rowNums, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(2, 0, 10, 0);
		// The anchor is EAST only for the button row; it is set back to WEST below because gbc is
		// reused.
		gbc.anchor = GridBagConstraints.EAST;
		JButton addCapBtn = new JButton("Hinzuf\u00fcgen");
		addCapBtn.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
		addCapBtn.setBackground(JP_CONNECT_BLUE);
		addCapBtn.setForeground(Color.WHITE);
		addCapBtn.setOpaque(true);
		addCapBtn.setFocusPainted(false);
		addCapBtn.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
		addCapBtn.addActionListener(e -> {
			Date sel = (Date) setupWizardCapacityDateSpinner.getValue();
			// Converting through java.sql.Date in the default time zone drops the time of day, so
			// only the calendar day is compared and sent.
			LocalDate dayDate = new java.sql.Date(sel.getTime()).toLocalDate();
			// LocalDate.now() is read at click time, so a day that was still today when the
			// spinner was built is rejected after midnight.
			if (dayDate.isBefore(LocalDate.now())) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Produktionstage in der Vergangenheit k\u00f6nnen nicht angelegt werden.",
					"Hinweis", JOptionPane.WARNING_MESSAGE);
				return;
			}
			if (dayDate.isAfter(maxAllowedCapacityPlanningDate())) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Produktionstage d\u00fcrfen h\u00f6chstens bis zum " + formatCapacityPlanningLimitDate()
						+ " angelegt werden.",
					"Hinweis", JOptionPane.WARNING_MESSAGE);
				return;
			}
			// The service receives the day as ISO text, e.g. 2024-05-01.
			String dayDateStr = dayDate.format(DateTimeFormatter.ISO_LOCAL_DATE);

			String maxText = setupWizardCapacityMaxKgField.getText().trim();
			if (maxText.isEmpty()) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Bitte geben Sie eine maximale Produktionsmenge (kg) ein.",
					"Hinweis", JOptionPane.WARNING_MESSAGE);
				return;
			}
			double maxKg;
			try {
				// A comma is accepted as the decimal separator, so "5000,5" parses as 5000.5.
				maxKg = Double.parseDouble(maxText.replace(',', '.'));
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Ung\u00fcltige Zahl bei Max. Produktionsmenge.",
					"Fehler", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Zero and negative capacities are rejected; only a strictly positive maximum reaches
			// the service.
			if (maxKg <= 0.0) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Die maximale Produktionsmenge muss gr\u00f6sser als 0 sein.",
					"Hinweis", JOptionPane.WARNING_MESSAGE);
				return;
			}

			// Leeres Feld gilt als 0 kg reserviert
			double reservedParsed = 0.0;
			String resText = setupWizardCapacityReservedField.getText().trim();
			if (!resText.isEmpty()) {
				try {
					reservedParsed = Double.parseDouble(resText.replace(',', '.'));
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Ung\u00fcltige Zahl bei Reserviert lokal.",
						"Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Any non-negative reserve passes; it is not compared with the maximum.
				if (reservedParsed < 0.0) {
					JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Die reservierte Menge darf nicht negativ sein.",
						"Hinweis", JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			double reservedKgForApi = reservedParsed;

			String statusDisplay = (String) setupWizardCapacityStatusCombo.getSelectedItem();
			// The combo shows display labels, and getStatusValue turns the chosen label into the
			// value sent to the API.
			String status = getStatusValue(statusDisplay);
			String apiKey = getSetupWizardApiKey();
			// Without a key the request is not attempted, and the button stays enabled.
			if (apiKey.isEmpty()) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Es ist kein API-Key verf\u00fcgbar. Bitte kehren Sie zu Schritt 1 zur\u00fcck.",
					"API-Key fehlt", JOptionPane.WARNING_MESSAGE);
				return;
			}

			// Disabling before the deferred call blocks double clicks. The call still runs on the
			// event thread, just after the current event finishes.
			addCapBtn.setEnabled(false);
			SwingUtilities.invokeLater(() -> {
				try {
					Map<String, Object> result = adminApiService.createOrUpdateCapacity(dayDateStr, maxKg,
							reservedKgForApi, status, apiKey);
					// A null result counts as failure. The inputs are kept so they can be
					// corrected, and finally re-enables the button.
					if (result == null) {
						JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
							"Fehler beim Hinzuf\u00fcgen des Produktionstags. Bitte pr\u00fcfen Sie den API-Key und die Eingaben.",
							"Fehler", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// After a successful call, the key that worked is copied into the Info-tab
					// field.
					if (apiKeyField != null) {
						apiKeyField.setText(apiKey);
					}
					// Refresh the capacity data before resetting the form and reloading the
					// wizard's own list.
					updateCapacities(true);
					// Reset to the same defaults as at construction: empty maximum, "0" reserved,
					// status "Offen".
					setupWizardCapacityMaxKgField.setText("");
					setupWizardCapacityReservedField.setText("0");
					setupWizardCapacityStatusCombo.setSelectedItem("Offen");
					reloadSetupWizardCapacityRows();
				} finally {
					// This runs on every path, including a null result or an exception from the
					// service.
					addCapBtn.setEnabled(true);
				}
			});
		});
		JPanel addRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		addRow.setOpaque(false);
		addRow.add(addCapBtn);
		card.add(addRow, gbc);

		// Liste der bereits angelegten Produktionstage
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 10, 0);
		setupWizardCapacityListInner = new JPanel();
		setupWizardCapacityListInner.setLayout(new BoxLayout(setupWizardCapacityListInner, BoxLayout.Y_AXIS));
		setupWizardCapacityListInner.setOpaque(false);
		setupWizardCapacityListScroll = createSetupWizardEntryListScroll(setupWizardCapacityListInner);
		card.add(setupWizardCapacityListScroll, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(0, 0, 0, 0);
		JPanel linkWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		linkWrap.setOpaque(false);
		linkWrap.add(createSetupWizardTabLinkButton("Produktionstag im Tab \u00abProduktionstage\u00bb anlegen", 1,
				"/rsc/Icon/svg/calendar.svg"));
		card.add(linkWrap, gbc);

		outer.add(card, ogbc);
		setupContentPanel.add(outer, BorderLayout.NORTH);
		// The first list load is deferred until this step's components have been added to
		// setupContentPanel.
		SwingUtilities.invokeLater(this::reloadSetupWizardCapacityRows);
	}

    /**
     * Tab-Panel fuer Admin API Verwaltung.
     */
    /**
     * Builds the final wizard step into setupContentPanel: the embed snippet, a copy button and a
     * checklist. The checklist's service calls run directly here, so the step is not shown until
     * getWidgetOrigins and getCapacities return.
     */
    private void showStep4_WidgetEmbed() {
        // The GridBag wrapper with weighty 1.0 and a NORTHWEST anchor pins the card to the top
        // left instead of centring it in the spare height. HORIZONTAL fill stretches it across the
        // cell width.
        JPanel outer = new JPanel(new GridBagLayout());
        outer.setOpaque(false);
        GridBagConstraints ogbc = new GridBagConstraints();
        ogbc.gridx = 0;
        ogbc.gridy = 0;
        ogbc.weightx = 1.0;
        ogbc.weighty = 1.0;
        ogbc.anchor = GridBagConstraints.NORTHWEST;
        ogbc.fill = GridBagConstraints.HORIZONTAL;
        ogbc.insets = new Insets(0, 0, 0, 0);

        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(Color.WHITE);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
                BorderFactory.createEmptyBorder(20, 20, 20, 20)));
        // This limits the width only in layouts that honour the maximum size. The height stays
        // unbounded so the card can grow with its content.
        card.setMaximumSize(new java.awt.Dimension(680, Integer.MAX_VALUE));

        JLabel stepTitle = new JLabel("Schritt 4: Abschluss – Widget in Website einbinden");
        stepTitle.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f).deriveFont(Font.BOLD));
        stepTitle.setForeground(Config.getAppTextColor());
        stepTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(stepTitle);
        card.add(Box.createVerticalStrut(16));

        JLabel descPrimary = new JLabel("Kopieren Sie den folgenden HTML-Code und fügen Sie ihn in Ihre Website ein.");
        descPrimary.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
        descPrimary.setForeground(Config.getAppTextColor());
        descPrimary.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(descPrimary);
        card.add(Box.createVerticalStrut(8));

        JTextArea descSecondary = new JTextArea(
                "Dies ist der letzte Schritt «Abschluss» der Einrichtungsübersicht. "
                        + "Das Widget wird automatisch geladen und zeigt das Anmeldeformular an. "
                        + "Stellen Sie sicher, dass Sie den Tenant-Code korrekt eingeben.");
        descSecondary.setEditable(false);
        descSecondary.setOpaque(false);
        descSecondary.setLineWrap(true);
        descSecondary.setWrapStyleWord(true);
        descSecondary.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
        descSecondary.setForeground(DesignTokens.TEXT_SECONDARY);
        descSecondary.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        descSecondary.setAlignmentX(Component.LEFT_ALIGNMENT);
        descSecondary.setColumns(56);
        card.add(descSecondary);
        card.add(Box.createVerticalStrut(16));

        final String embedSnippet =
                "<script\n"
                        + "  src=\"https://widget.booking.example/embed.js\"\n"
                        + "  data-api-base=\"https://api.booking.example/v1\"\n"
                        + "  data-tenant=\"IHR_TENANT_CODE\"\n"
                        + "  data-target=\"#booking-widget\"\n"
                        + "  data-title=\"Mosterei Anmeldung\"\n"
                        + "></script>\n\n"
                        + "<div id=\"booking-widget\"></div>";

        JTextArea codeArea = new JTextArea(embedSnippet);
        codeArea.setEditable(false);
        codeArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        codeArea.setBackground(DesignTokens.BG_TABLE_ALT);
        codeArea.setForeground(Config.getAppTextColor());
        codeArea.setOpaque(true);
        codeArea.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
                BorderFactory.createEmptyBorder(14, 16, 14, 16)));
        codeArea.setLineWrap(false);
        codeArea.setWrapStyleWord(false);
        codeArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        codeArea.setTabSize(2);
        // Limit -1 would also count a trailing empty line if the snippet ended with a newline.
        // Here it yields 9 lines, including the blank line between </script> and <div>.
        int embedLines = embedSnippet.split("\n", -1).length;
        codeArea.setRows(Math.max(1, embedLines));
        codeArea.setColumns(64);

        JScrollPane codeScroll = new JScrollPane(codeArea);
        codeScroll.setBorder(BorderFactory.createEmptyBorder());
        codeScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        codeScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        codeScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // With 9 lines, 28 * 9 + 40 = 292, so the height is clamped to 220 and the vertical scroll
        // bar appears as needed.
        codeScroll.setPreferredSize(new java.awt.Dimension(640, Math.min(220, 28 * embedLines + 40)));
        codeScroll.setMaximumSize(new java.awt.Dimension(680, 320));
        card.add(codeScroll);
        card.add(Box.createVerticalStrut(16));

        ImageIcon copyIcon = loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/file-export.svg", 13);
        ImageIcon checkIconSm = loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/check.svg", 13);
        JButton copyButton = new JButton("Code kopieren");
        copyButton.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f).deriveFont(Font.BOLD));
        copyButton.setForeground(DesignTokens.TEXT_SECONDARY);
        copyButton.setBackground(Color.WHITE);
        copyButton.setOpaque(true);
        copyButton.setContentAreaFilled(true);
        copyButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
                BorderFactory.createEmptyBorder(8, 20, 8, 20)));
        copyButton.setFocusPainted(false);
        if (copyIcon != null) {
            copyButton.setIcon(copyIcon);
            copyButton.setHorizontalTextPosition(SwingConstants.RIGHT);
            copyButton.setIconTextGap(6);
        }
        copyButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        copyButton.addActionListener(e -> {
            // selectAll comes first because copy only transfers the current selection to the
            // system clipboard. The selection stays visible afterwards.
            codeArea.selectAll();
            codeArea.copy();
            copyButton.setText("Kopiert");
            if (checkIconSm != null) {
                copyButton.setIcon(checkIconSm);
            } else {
                copyButton.setIcon(null);
            }
            copyButton.setForeground(WIZARD_BADGE_OPEN_FG);
            copyButton.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(WIZARD_BADGE_OPEN_FG, 1),
                    BorderFactory.createEmptyBorder(8, 20, 8, 20)));
            // This one-shot 2-second timer restores the idle look. Swing timers fire on the event
            // dispatch thread, so the button is updated directly.
            Timer resetCopyUi = new Timer(2000, ev2 -> {
                copyButton.setText("Code kopieren");
                // copyIcon is null when the SVG could not be loaded, in which case the button goes
                // back to text only.
                copyButton.setIcon(copyIcon);
                copyButton.setForeground(DesignTokens.TEXT_SECONDARY);
                copyButton.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
                        BorderFactory.createEmptyBorder(8, 20, 8, 20)));
            });
            resetCopyUi.setRepeats(false);
            resetCopyUi.start();
        });
        card.add(copyButton);
        card.add(Box.createVerticalStrut(16));

        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        sep.setForeground(DesignTokens.COLOR_BORDER);
        sep.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 8));
        sep.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(sep);
        card.add(Box.createVerticalStrut(14));

        JLabel checklistHeader = new JLabel("EINRICHTUNG ABGESCHLOSSEN");
        checklistHeader.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f).deriveFont(Font.BOLD));
        checklistHeader.setForeground(DesignTokens.TEXT_SECONDARY);
        checklistHeader.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(checklistHeader);
        card.add(Box.createVerticalStrut(8));

        // The order is fixed: [0] API key, [1] widget origins, [2] open production day. It matches
        // the array built in evaluateSetupWizardCompletionChecks.
        boolean[] checks = evaluateSetupWizardCompletionChecks();
        card.add(buildSetupWizardCompletionCheckRow("API-Key konfiguriert", checks[0]));
        card.add(Box.createVerticalStrut(8));
        card.add(buildSetupWizardCompletionCheckRow("Widget-Origin hinterlegt", checks[1]));
        card.add(Box.createVerticalStrut(8));
        card.add(buildSetupWizardCompletionCheckRow("Mindestens ein Produktionstag angelegt", checks[2]));
        card.add(Box.createVerticalStrut(12));

        // A Swing component has only one parent, so adding the shared status label here removes it
        // from where an earlier step placed it. A single space instead of an empty text keeps the
        // label from collapsing to zero height.
        if (setupStatusLabel != null) {
            setupStatusLabel.setText(" ");
            setupStatusLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
            setupStatusLabel.setForeground(DesignTokens.TEXT_SECONDARY);
            setupStatusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(setupStatusLabel);
        }

        outer.add(card, ogbc);
        // NORTH keeps the step at its natural height at the top of the content panel.
        setupContentPanel.add(outer, BorderLayout.NORTH);
    }

    /**
     * Returns three flags in fixed order: API key verified, at least one widget origin, and at
     * least one OPEN production day today or later. With an empty key no service call is made and
     * the last two stay false. A null result from the service counts as not fulfilled.
     */
    private boolean[] evaluateSetupWizardCompletionChecks() {
        String apiKey = getSetupWizardApiKey();
        boolean apiOk = !apiKey.isEmpty() && AdminApiConfig.isAdminApiKeyVerified();
        boolean originsOk = false;
        boolean openDayOk = false;
        if (!apiKey.isEmpty()) {
            List<Map<String, Object>> origins = adminApiService.getWidgetOrigins(apiKey);
            originsOk = origins != null && !origins.isEmpty();
            // Breiter Datumsbereich, damit alle Produktionstage erfasst werden
            List<Map<String, Object>> caps = adminApiService.getCapacities(apiKey, "1900-01-01", null);
            LocalDate today = LocalDate.now();
            if (caps != null) {
                for (Map<String, Object> c : caps) {
                    String dayStr = (String) c.get("dayDate");
                    // A missing status becomes empty and therefore never passes the OPEN check
                    // below.
                    String st = c.get("status") != null ? String.valueOf(c.get("status")) : "";
                    if (dayStr == null || isOnlineCapacityStatusDeleted(st)) {
                        continue;
                    }
                    // Only OPEN entries count, compared case-insensitively.
                    if (!"OPEN".equalsIgnoreCase(st)) {
                        continue;
                    }
                    try {
                        // Dates must be ISO yyyy-MM-dd. An unparsable entry is skipped rather than
                        // ending the scan.
                        LocalDate d = LocalDate.parse(dayStr, DateTimeFormatter.ISO_LOCAL_DATE);
                        // Today itself counts, since only dates strictly before today are
                        // rejected.
                        if (!d.isBefore(today)) {
                            openDayOk = true;
                            break;
                        }
                    } catch (Exception ignored) {
                        // Ungueltiges Datum
                    }
                }
            }
        }
        return new boolean[] { apiOk, originsOk, openDayOk };
    }

    /** Zeile mit kleinem Haken (gruen wenn erledigt, sonst grau) und Text fuer die Abschluss-Checkliste. */
    private JPanel buildSetupWizardCompletionCheckRow(String labelText, boolean done) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        Color stroke = done ? WIZARD_BADGE_OPEN_FG : DesignTokens.TEXT_DISABLED;
        // The label draws the check mark itself at a fixed 15x15. The stroke colour is captured
        // from the enclosing method.
        JLabel icon = new JLabel() {
            @Override
            public java.awt.Dimension getPreferredSize() {
                return new java.awt.Dimension(15, 15);
            }

            @Override
            protected void paintComponent(Graphics g) {
                // Drawing on a copy keeps the antialiasing hint and the 2 px stroke from leaking
                // into the shared Graphics. dispose releases only the copy.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(stroke);
                g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                int w = getWidth();
                int h = getHeight();
                int pad = 3;
                // For 15x15 with pad 3, the mark runs from (3,7) down to (6,12) and up to (12,3).
                g2.drawLine(pad, h / 2, w / 2 - 1, h - pad);
                g2.drawLine(w / 2 - 1, h - pad, w - pad, pad);
                g2.dispose();
            }
        };
        JLabel text = new JLabel(labelText);
        text.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
        text.setForeground(Config.getAppTextColor());
        row.add(icon);
        row.add(text);
        return row;
    }

    /**
     * Advances the wizard (steps 0 to 3) only once the current step's precondition holds. Step 0
     * advances synchronously, steps 1 and 2 query the service in a deferred task and advance from
     * there, and step 3 only shows the completion message.
     */
    private void nextSetupStep() {
        // Wizard nicht verlassen, bevor der API-Key getestet wurde (Schritt 1)
        if (currentSetupStep == 0) {
            if (!apiKeyTested) {
                setupStatusLabel.setText("Bitte testen Sie zuerst die Verbindung mit dem API-Key");
                setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
                applySetupPingRowStyle(3);
                return;
            }
            // Zusaetzliche Pruefung: Key darf nicht leer sein
            String apiKey = setupApiKeyField != null ? setupApiKeyField.getText().trim() : "";
            if (apiKey.isEmpty()) {
                setupStatusLabel.setText("Bitte geben Sie einen API-Key ein und testen Sie die Verbindung");
                setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
                applySetupPingRowStyle(3);
                return;
            }
        } else if (currentSetupStep == 1) {
            // Schritt 2: mindestens ein Widget-Origin muss hinterlegt sein
            String apiKey = setupApiKeyField != null ? setupApiKeyField.getText().trim()
                    : apiKeyField != null ? apiKeyField.getText().trim() : "";
            // The key comes from the wizard field, otherwise from apiKeyField. An empty key stops
            // here before any service call.
            if (apiKey.isEmpty()) {
                setupStatusLabel.setText("Bitte geben Sie zuerst einen API-Key ein (Schritt 1)");
                setupStatusLabel.setForeground(DesignTokens.COLOR_ERROR);
                return;
            }
            // invokeLater only defers the check until the current event has been handled. The
            // request still runs on the event dispatch thread.
            SwingUtilities.invokeLater(() -> {
                List<Map<String, Object>> origins = adminApiService.getWidgetOrigins(apiKey);
                if (origins == null || origins.isEmpty()) {
                    tabbedPane.setSelectedIndex(3);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Bitte fügen Sie mindestens einen Widget-Origin hinzu (Feld «Hinzufügen» oben oder Tab «Widget-Origins»), bevor Sie fortfahren.",
                            "Widget-Origin erforderlich", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                // currentSetupStep is read when the deferred task runs, not when the button was
                // clicked.
                showSetupStep(currentSetupStep + 1);
            });
            return;
        } else if (currentSetupStep == 2) {
            String apiKey = getSetupWizardApiKey();
            if (apiKey.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Es ist kein API-Key verfügbar. Bitte kehren Sie zu Schritt 1 zurück.",
                        "API-Key fehlt", JOptionPane.WARNING_MESSAGE);
                return;
            }
            SwingUtilities.invokeLater(() -> {
                // This is the same rule as in evaluateSetupWizardCompletionChecks. If the two
                // loops drift apart, this step could let the wizard pass while the final checklist
                // marks the day as missing.
                List<Map<String, Object>> caps = adminApiService.getCapacities(apiKey, "1900-01-01", null);
                LocalDate today = LocalDate.now();
                boolean hasOpenFuture = false;
                if (caps != null) {
                    for (Map<String, Object> c : caps) {
                        String dayStr = (String) c.get("dayDate");
                        String st = c.get("status") != null ? String.valueOf(c.get("status")) : "";
                        if (dayStr == null || isOnlineCapacityStatusDeleted(st)) {
                            continue;
                        }
                        if (!"OPEN".equalsIgnoreCase(st)) {
                            continue;
                        }
                        try {
                            LocalDate d = LocalDate.parse(dayStr, DateTimeFormatter.ISO_LOCAL_DATE);
                            if (!d.isBefore(today)) {
                                hasOpenFuture = true;
                                break;
                            }
                        } catch (Exception ignored) {
                            // Ungueltiges Datum
                        }
                    }
                }
                if (!hasOpenFuture) {
                    tabbedPane.setSelectedIndex(1);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Bitte legen Sie mindestens einen zukünftigen Produktionstag mit Status «Offen» an (Formular oben oder Tab «Produktionstage»), bevor Sie fortfahren.",
                            "Produktionstag erforderlich",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                showSetupStep(3);
            });
            return;
        }
        // Step 0 arrives here after passing its checks. At step 3 there is no further step, so
        // only the completion message is shown.
        if (currentSetupStep < 3) {
            showSetupStep(currentSetupStep + 1);
        } else {
            setupStatusLabel.setText("Einrichtung abgeschlossen!");
            setupStatusLabel.setForeground(JP_CONNECT_SUCCESS_TEXT);
        }
    }

    /**
     * Does nothing on the first step. Going back runs no checks.
     */
    private void previousSetupStep() {
        if (currentSetupStep > 0) {
            showSetupStep(currentSetupStep - 1);
        }
    }

    /**
     * Admin-API-Ansicht: Einstellungs- und Footer-Panel mit Verbindungstest,
     * Dashboard-Aktualisierung und Speichern der Einstellungen.
     */

    /**
     * Builds the settings form. Each control is filled from AdminApiConfig when the form is built,
     * not when the save button is clicked.
     */
    private JPanel createSettingsPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        JPanel contentPanel = ConfigGUIUtils.createConfigPanel();
        contentPanel.setBackground(Config.getAppContentBgColor());
        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();
        
        int y = 0;
        
        // Admin API Enabled
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 1; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Nordlicht Connect aktivieren:"), gbc);
        gbc.gridx = 1;
        JCheckBox enabledCheckBox = new JCheckBox();
        enabledCheckBox.setSelected(AdminApiConfig.isAdminApiEnabled());
        enabledCheckBox.setFont(Config.getAppTextFont());
        enabledCheckBox.setBackground(Config.getAppContentBgColor());
        contentPanel.add(enabledCheckBox, gbc);
        y++;
        
        // The separator spans three columns: the label, the field and the action-button column.
        // The width, weight and fill are reset right after so later rows are not stretched.
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 3; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        contentPanel.add(new JSeparator(), gbc);
        gbc.gridwidth = 1; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE;
        y++;
        
        // Base URL
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Base URL:"), gbc);
        gbc.gridx = 1;
        JTextField baseUrlField = new JTextField(AdminApiConfig.getBaseUrl());
        baseUrlField.setFont(Config.getAppTextFont());
        ConfigGUIUtils.applyConfigInputSize(baseUrlField);
        contentPanel.add(baseUrlField, gbc);
        y++;
        
        // API-Key (aus zentraler Konfiguration editierbar)
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("API-Key:"), gbc);
        gbc.gridx = 1;
        // Keys are reloaded from the database before reading, so the field shows the currently
        // stored key rather than a value cached earlier. A null or empty key shows as an empty
        // field.
        SharedConfigManager.reloadApiKeysFromDatabase();
        String savedApiKey = AdminApiConfig.getAdminApiKey();
        apiKeyField = new PasswordFieldWithToggle(1,
            savedApiKey != null && !savedApiKey.isEmpty() ? savedApiKey : "");
        apiKeyField.setFont(Config.getAppTextFont());
        apiKeyField.setToolTipText("Geben Sie Ihren Admin API-Key ein");
        ConfigGUIUtils.applyConfigInputSize(apiKeyField);
        contentPanel.add(apiKeyField, gbc);
        gbc.gridx = 2;
        JButton testButton = ConfigGUIUtils.createConfigActionButton("Verbindung testen");
        // SVG-Icon analog zum Aktualisieren-Button
        ImageIcon testIcon = loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/cloud.svg", 14);
        if (testIcon != null) {
            testButton.setIcon(testIcon);
            testButton.setHorizontalTextPosition(SwingConstants.RIGHT);
            testButton.setIconTextGap(6);
            // Sizing is applied again only when an icon was actually loaded, so it accounts for
            // the icon.
            ConfigGUIUtils.applyConfigActionButtonSize(testButton);
        }
        testButton.addActionListener(e -> testConnection());
        contentPanel.add(testButton, gbc);
        y++;
        
        // Timeout
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 1;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Timeout (ms):"), gbc);
        gbc.gridx = 1;
        JTextField timeoutField = new JTextField(String.valueOf(AdminApiConfig.getApiTimeout()));
        timeoutField.setFont(Config.getAppTextFont());
        ConfigGUIUtils.applyConfigInputSize(timeoutField);
        contentPanel.add(timeoutField, gbc);
        y++;
        
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 3; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        contentPanel.add(new JSeparator(), gbc);
        gbc.gridwidth = 1; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE;
        y++;
        
        // Auto-Sync Settings
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 3; gbc.anchor = GridBagConstraints.LINE_START;
        JLabel syncHeader = ConfigGUIUtils.createConfigTitleLabel("Automatische Synchronisation:");
        contentPanel.add(syncHeader, gbc);
        y++;
        gbc.gridwidth = 1;
        
        // Kapazitäten Auto-Sync
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Produktionstage automatisch synchronisieren:"), gbc);
        gbc.gridx = 1;
        JCheckBox capacityAutoSyncCheckBox = new JCheckBox();
        capacityAutoSyncCheckBox.setSelected(AdminApiConfig.getAdminApiBoolean("admin.api.capacity.auto.sync", false));
        capacityAutoSyncCheckBox.setFont(Config.getAppTextFont());
        capacityAutoSyncCheckBox.setBackground(Config.getAppContentBgColor());
        contentPanel.add(capacityAutoSyncCheckBox, gbc);
        y++;
        
        // Kapazitäten Sync-Intervall
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Produktionstage Sync-Intervall (ms):"), gbc);
        gbc.gridx = 1;
        // When the key is missing, the default is 3600000 ms, which is 1 hour.
        JTextField capacityIntervalField = new JTextField(String.valueOf(AdminApiConfig.getAdminApiLong("admin.api.capacity.sync.interval.ms", 3600000L)));
        capacityIntervalField.setFont(Config.getAppTextFont());
        capacityIntervalField.setToolTipText("Intervall in Millisekunden (z.B. 3600000 = 1 Stunde)");
        ConfigGUIUtils.applyConfigInputSize(capacityIntervalField);
        contentPanel.add(capacityIntervalField, gbc);
        y++;
        
        // Signups Auto-Sync
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Anmeldungen automatisch synchronisieren:"), gbc);
        gbc.gridx = 1;
        JCheckBox signupsAutoSyncCheckBox = new JCheckBox();
        signupsAutoSyncCheckBox.setSelected(AdminApiConfig.getAdminApiBoolean("admin.api.signups.auto.sync", false));
        signupsAutoSyncCheckBox.setFont(Config.getAppTextFont());
        signupsAutoSyncCheckBox.setBackground(Config.getAppContentBgColor());
        contentPanel.add(signupsAutoSyncCheckBox, gbc);
        y++;
        
        // Signups Sync-Intervall
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Anmeldungen Sync-Intervall (ms):"), gbc);
        gbc.gridx = 1;
        JTextField signupsIntervalField = new JTextField(String.valueOf(AdminApiConfig.getAdminApiLong("admin.api.signups.sync.interval.ms", 3600000L)));
        signupsIntervalField.setFont(Config.getAppTextFont());
        signupsIntervalField.setToolTipText("Intervall in Millisekunden (z.B. 3600000 = 1 Stunde)");
        ConfigGUIUtils.applyConfigInputSize(signupsIntervalField);
        contentPanel.add(signupsIntervalField, gbc);
        y++;
        
        // Widget Origins Auto-Sync
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Widget-Origins automatisch synchronisieren:"), gbc);
        gbc.gridx = 1;
        JCheckBox widgetOriginsAutoSyncCheckBox = new JCheckBox();
        widgetOriginsAutoSyncCheckBox.setSelected(AdminApiConfig.getAdminApiBoolean("admin.api.widget.origins.auto.sync", false));
        widgetOriginsAutoSyncCheckBox.setFont(Config.getAppTextFont());
        widgetOriginsAutoSyncCheckBox.setBackground(Config.getAppContentBgColor());
        contentPanel.add(widgetOriginsAutoSyncCheckBox, gbc);
        y++;
        
        // Mail Auto-Sync
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Mail automatisch synchronisieren:"), gbc);
        gbc.gridx = 1;
        JCheckBox mailAutoSyncCheckBox = new JCheckBox();
        mailAutoSyncCheckBox.setSelected(AdminApiConfig.getAdminApiBoolean("admin.api.mail.auto.sync", false));
        mailAutoSyncCheckBox.setFont(Config.getAppTextFont());
        mailAutoSyncCheckBox.setBackground(Config.getAppContentBgColor());
        contentPanel.add(mailAutoSyncCheckBox, gbc);
        y++;
        
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 1; gbc.anchor = GridBagConstraints.LINE_START;
        JButton saveButton = util.UIUtils.createStandardAdminButton("Einstellungen speichern", 220);
        // Only the button is disabled in read-only mode; the listener is still attached.
        if (SharedConfigManager.isReadOnly()) {
            saveButton.setEnabled(false);
            saveButton.setToolTipText("Client-Modus: Änderungen nur am Server-PC möglich");
        }
        // Fields are written in order and the handler stops at the first invalid one. Every early
        // return below skips saveAdminApiConfig, so a click persists nothing unless all checks
        // pass, even though values already set above stay set.
        saveButton.addActionListener(e -> {
            boolean enabled = enabledCheckBox.isSelected();

            // Basis-Konfiguration speichern
            AdminApiConfig.setAdminApiBoolean("admin.api.enabled", enabled);
            AdminApiConfig.setAdminApiValue("admin.api.base.url", baseUrlField.getText());
            // The key is trimmed before the prefix checks, so surrounding spaces do not affect
            // validation or the stored value.
            String newApiKey = apiKeyField.getText().trim();
            // An empty key skips all prefix checks and is still handed to setAdminApiKey, so
            // clearing the field is allowed.
            if (!newApiKey.isEmpty()) {
                // Key-Präfix prüfen: nur Admin-Keys werden akzeptiert.
                if (ApiKeyPrefixes.isConnector(newApiKey)) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Der eingegebene Key ist ein Connector-Key (CD_PROD_CONN_\u2026).\n\n"
                        + "Bitte verwenden Sie den Admin API-Key (CD_PROD_ADM_\u2026).",
                        "Falscher Key-Typ", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (ApiKeyPrefixes.isWidget(newApiKey)) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Der eingegebene Key ist ein Widget-Key (CD_PROD_WIDG_\u2026).\n\n"
                        + "Bitte verwenden Sie den Admin API-Key (CD_PROD_ADM_\u2026).",
                        "Falscher Key-Typ", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // Any non-empty key that is not an admin key ends up here, including keys of
                // unknown types.
                if (!ApiKeyPrefixes.isAdmin(newApiKey)) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Der eingegebene Key hat kein g\u00fcltiges Admin-Pr\u00e4fix.\n\n"
                        + "Ein g\u00fcltiger Admin-Key beginnt mit \"CD_PROD_ADM_\".",
                        "Ung\u00fcltiger Key", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            // A failure to encrypt the key aborts the whole save; the timeout and sync settings
            // below are not written.
            try {
                AdminApiConfig.setAdminApiKey(newApiKey);
            } catch (IllegalStateException secEx) {
                // Verschluesselung fehlgeschlagen — Speichern abbrechen
                javax.swing.JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Der API-Key konnte nicht sicher verschl\u00fcsselt gespeichert werden.\n\n"
                    + secEx.getMessage(),
                    "Sicherheitsfehler",
                    javax.swing.JOptionPane.ERROR_MESSAGE);
                return;
            }
            updateInteractionButtons();
            // API-Key im Sync-Manager setzen
            if (!newApiKey.isEmpty()) {
                // Failures here are only logged, so a sync-manager problem never blocks saving the
                // settings.
                try {
                    service.AdminApiSyncManager.getInstance().updateApiKey(newApiKey);
                } catch (Exception ex) {
                    logger.logWarning("Fehler beim Aktualisieren des API-Keys im Sync-Manager: " + ex.getMessage());
                }
            }
            try {
                // Only the number format is checked here; any int, including zero or negative
                // values, is stored as entered.
                AdminApiConfig.setAdminApiInteger("admin.api.timeout.ms", Integer.parseInt(timeoutField.getText()));
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Ungültiger Timeout-Wert", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // Auto-Sync Einstellungen speichern
            AdminApiConfig.setAdminApiBoolean("admin.api.capacity.auto.sync", capacityAutoSyncCheckBox.isSelected());
            try {
                // The text is parsed untrimmed, so leading or trailing spaces cause the
                // invalid-value message. Values under 1000 ms are rejected. For example, 999 fails
                // and 1000 passes.
                long capacityInterval = Long.parseLong(capacityIntervalField.getText());
                if (capacityInterval < 1000) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Produktionstage Sync-Intervall muss mindestens 1000 ms (1 Sekunde) betragen", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                AdminApiConfig.setAdminApiLong("admin.api.capacity.sync.interval.ms", capacityInterval);
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Ungültiger Produktionstage Sync-Intervall-Wert", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // The auto-sync flag is set before its interval is validated, so an invalid interval
            // still leaves the flag set in memory but unsaved.
            AdminApiConfig.setAdminApiBoolean("admin.api.signups.auto.sync", signupsAutoSyncCheckBox.isSelected());
            try {
                long signupsInterval = Long.parseLong(signupsIntervalField.getText());
                if (signupsInterval < 1000) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Anmeldungen Sync-Intervall muss mindestens 1000 ms (1 Sekunde) betragen", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                AdminApiConfig.setAdminApiLong("admin.api.signups.sync.interval.ms", signupsInterval);
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Ungültiger Anmeldungen Sync-Intervall-Wert", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            AdminApiConfig.setAdminApiBoolean("admin.api.widget.origins.auto.sync", widgetOriginsAutoSyncCheckBox.isSelected());
            AdminApiConfig.setAdminApiBoolean("admin.api.mail.auto.sync", mailAutoSyncCheckBox.isSelected());
            
            // Konfiguration speichern (unabhängig davon, ob aktiviert oder nicht)
            AdminApiConfig.saveAdminApiConfig();
            
            // Sync-Manager mit dem neuen Key neu konfigurieren
            if (!newApiKey.isEmpty()) {
                try {
                    service.AdminApiSyncManager syncManager = service.AdminApiSyncManager.getInstance();
                    syncManager.updateApiKey(newApiKey);
                    syncManager.reloadConfiguration();
                } catch (Exception ex) {
                    logger.logWarning("Fehler beim Aktualisieren des Sync-Managers: " + ex.getMessage());
                }
            }
            
            // The dialog is modal, so the panel swap below happens only after the user closes it.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Einstellungen gespeichert", "Info", JOptionPane.INFORMATION_MESSAGE);
            
            // Bei deaktivierter API den Hinweis statt der Tabs anzeigen
            if (!enabled) {
                removeAll();
                showAdminApiDisabledMessage();
                revalidate();
                repaint();
            }
        });
        contentPanel.add(saveButton, gbc);
        
        JScrollPane scrollPane = new JScrollPane(contentPanel);
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Footer-Panel: Status-Zeile links + Aktualisieren-Button rechts.
     */
    private JPanel createFooterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, JP_API_BORDER_LIGHT),
                BorderFactory.createEmptyBorder(8, 20, 8, 20)));

        statusLabel = new JLabel("Bereit");
        statusLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        statusLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        // The status starts as "Bereit" with a gray dot until another state is shown.
        statusLabel.setIcon(createStatusDotIcon(JP_API_GRAY));
        statusLabel.setIconTextGap(8);

        // Sekundärer Button zum Aktualisieren des Dashboards
        JButton refreshButton = createAdminApiButton("Dashboard aktualisieren", false);
        ImageIcon refreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 13, 13);
        if (refreshIcon != null) {
            refreshButton.setIcon(refreshIcon);
            refreshButton.setHorizontalTextPosition(SwingConstants.RIGHT);
            refreshButton.setIconTextGap(6);
            // Eigene Breite für "Dashboard aktualisieren" – breit genug für Icon + Text ohne Überlapp
            refreshButton.setPreferredSize(null);
            refreshButton.setMinimumSize(null);
            int h = refreshButton.getPreferredSize().height;
            // The button is at least 220 px wide. For example, a computed width of 180 becomes
            // 220, and 250 stays 250. The height keeps its computed value.
            int w = Math.max(220, refreshButton.getPreferredSize().width);
            java.awt.Dimension size = new java.awt.Dimension(w, h);
            refreshButton.setPreferredSize(size);
            refreshButton.setMinimumSize(size);
        }
        // The argument true is passed on every manual refresh from the footer.
        refreshButton.addActionListener(e -> loadDashboardData(true));
        this.dashboardRefreshButton = refreshButton;

        JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        east.setOpaque(false);
        east.add(refreshButton);

        panel.add(statusLabel, BorderLayout.WEST);
        panel.add(east, BorderLayout.EAST);
        return panel;
    }

    /**
     * Zeigt oder verbirgt den Dashboard-Aktualisieren-Button:
     * nur im Dashboard-Tab (Tab-Index 0) sichtbar.
     */
    private void updateDashboardRefreshButtonVisibility() {
        // The footer may not be built yet, in which case there is no button to toggle.
        if (dashboardRefreshButton == null) return;
        // A missing tab pane counts as not on the dashboard tab, so the button is hidden.
        boolean overviewActive = (tabbedPane != null && tabbedPane.getSelectedIndex() == 0);
        dashboardRefreshButton.setVisible(overviewActive);
        // The parent is re-laid out so the FlowLayout reclaims or restores the button's space.
        Container parent = dashboardRefreshButton.getParent();
        if (parent != null) {
            parent.revalidate();
            parent.repaint();
        }
    }

    /**
     * Panel für Admin-Bereich: Server-API-Konfiguration
     */

    /**
     * Builds the connector view: online signups in the top half, local capacity days in the bottom
     * half, each table with its own toolbar.
     */
    private JPanel createConnectorPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        // SplitPane für beide Tabellen - Online-Anmeldungen oben, Lokale Kapazitäten unten
        javax.swing.JSplitPane splitPane = new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT);
        // The divider starts 400 px from the top; afterwards a resize splits extra or lost space
        // equally between both tables because of weight 0.5.
        splitPane.setDividerLocation(400); // Feste Startposition
        splitPane.setResizeWeight(0.5); // Beide Panels erhalten proportional die Hälfte beim Resizing
        
        // Online-Anmeldungen Panel (oben)
        JPanel signupsPanel = new JPanel(new BorderLayout());
        signupsPanel.setBackground(Config.getAppContentBgColor());
        
        // Toolbar für Anmeldungen
        JPanel signupsToolbar = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        signupsToolbar.setBackground(Config.getAppContentBgColor());

        // Aktualisieren-Button: Online-Anmeldungen aktualisieren
        JButton importButton = createAdminApiButton("Aktualisieren", false);
        importButton.addActionListener(e -> updateOnlineSignups());
        
        // Refresh aus DB Button
        JButton refreshSignupsButton = createAdminApiButton("Aktualisieren", false);
        refreshSignupsButton.addActionListener(e -> loadOnlineSignups());
        
        // Both buttons carry the same label. The first runs updateOnlineSignups, the second
        // loadOnlineSignups.
        signupsToolbar.add(importButton);
        signupsToolbar.add(refreshSignupsButton);
        
        // Tabelle für Online-Anmeldungen
        String[] signupColumnNames = {"ID", "Server-ID", "Datum", "Menge (kg)", "Kunde", "Telefon", "E-Mail", "Synchronisationsstatus", "Importiert am"};
        // Cells are read-only; changes go only through the dialogs.
        onlineSignupsTableModel = new DefaultTableModel(signupColumnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        onlineSignupsTable = new JTable(onlineSignupsTableModel);
        onlineSignupsTable.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        onlineSignupsTable.getTableHeader().setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        onlineSignupsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Sortable Header
        javax.swing.table.TableRowSorter<DefaultTableModel> signupsSorter = new javax.swing.table.TableRowSorter<>(onlineSignupsTableModel);
        // With sorting on, view row indexes differ from model indexes, so code that reads the
        // selected row must map it through convertRowIndexToModel before using the model.
        onlineSignupsTable.setRowSorter(signupsSorter);

        UIUtils.applyCatalogTableChrome(onlineSignupsTable);

        JScrollPane signupsScrollPane = new JScrollPane(onlineSignupsTable);
        
        signupsPanel.add(signupsToolbar, BorderLayout.NORTH);
        signupsPanel.add(signupsScrollPane, BorderLayout.CENTER);
        
        // Kapazitäten Panel (unten)
        // Lokale Tagesplanung
        JPanel capacityPanel = new JPanel(new BorderLayout());
        capacityPanel.setBackground(Config.getAppContentBgColor());
        
        // Toolbar für Kapazitäten
        JPanel capacityToolbar = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        capacityToolbar.setBackground(Config.getAppContentBgColor());
        
        JButton addCapacityButton = createAdminApiButton("Hinzufügen", true);
        addCapacityButton.addActionListener(e -> showAddLocalCapacityDialog());
        
        JButton editCapacityButton = createAdminApiButton("Bearbeiten", false);
        editCapacityButton.addActionListener(e -> editSelectedLocalCapacity());
        
        JButton syncButton = createAdminApiButton("Zum Server synchronisieren", false);
        syncButton.addActionListener(e -> syncCapacitiesToServer());
        
        JButton refreshCapacityButton = createAdminApiButton("Aktualisieren", false);
        refreshCapacityButton.addActionListener(e -> loadLocalCapacities(false)); // Manuelles Refresh
        
        capacityToolbar.add(addCapacityButton);
        capacityToolbar.add(editCapacityButton);
        capacityToolbar.add(syncButton);
        capacityToolbar.add(refreshCapacityButton);
        
        // Tabelle für lokale Kapazitäten
        String[] capacityColumnNames = {"Datum", "Max. Kapazität (kg)", "Reserviert (kg)", "Angemeldet (kg)", "Verfügbar (kg)", "Verfügbarkeit", "Letzte Synchronisation"};
        // Read-only as well; capacity days are changed only through the add and edit dialogs.
        localCapacityTableModel = new DefaultTableModel(capacityColumnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        localCapacityTable = new JTable(localCapacityTableModel);
        localCapacityTable.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        localCapacityTable.getTableHeader().setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        localCapacityTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Sortable Header
        javax.swing.table.TableRowSorter<DefaultTableModel> capacitySorter = new javax.swing.table.TableRowSorter<>(localCapacityTableModel);
        localCapacityTable.setRowSorter(capacitySorter);

        UIUtils.applyCatalogTableChrome(localCapacityTable);

        JScrollPane capacityScrollPane = new JScrollPane(localCapacityTable);
        
        // MouseAdapter für Bearbeitung per Doppelklick
        localCapacityTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Under single selection, the first click of a double-click already selects the
                // row that editSelectedLocalCapacity then works on.
                if (e.getClickCount() == 2) {
                    editSelectedLocalCapacity();
                }
            }
        });
        
        capacityPanel.add(capacityToolbar, BorderLayout.NORTH);
        capacityPanel.add(capacityScrollPane, BorderLayout.CENTER);
        
        // Füge beide Panels zum SplitPane hinzu
        splitPane.setTopComponent(signupsPanel);
        splitPane.setBottomComponent(capacityPanel);
        panel.add(splitPane, BorderLayout.CENTER);
        
        return panel;
    }

    /**
     * Footer bar for the admin dialogs: a top border line, with both buttons styled and aligned
     * right.
     */
    private JPanel buildAdminApiDialogFooter(JButton secondaryLeft, JButton primaryRight) {
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        footer.setOpaque(true);
        footer.setBackground(Config.getAppContentBgColor());
        footer.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, DesignTokens.COLOR_BORDER),
            BorderFactory.createEmptyBorder(8, 16, 12, 16)
        ));
        // Fixed widths: 200 for the secondary button, 220 for the primary.
        UIUtils.applyStandardAdminButtonStyle(secondaryLeft, 200);
        UIUtils.applyStandardAdminButtonStyle(primaryRight, 220);
        // In a right-aligned FlowLayout the first component added ends up left, so primaryRight
        // sits left of secondaryLeft, which is the rightmost button.
        footer.add(primaryRight);
        footer.add(secondaryLeft);
        return footer;
    }

    /**
     * Used only for the planning-limit date shown in messages, e.g. 31.12. of next year.
     */
    private static final DateTimeFormatter CAPACITY_PLANNING_LIMIT_MESSAGE_FMT =
        DateTimeFormatter.ofPattern("dd.MM.yyyy").withLocale(Locale.GERMAN);

    private static final String SVG_TRASH_ICON = "/rsc/Icon/svg/trash.svg";
    private static final String SVG_INFO_ICON = "/rsc/Icon/svg/info.svg";
    private static final String SVG_CALENDAR_ICON = "/rsc/Icon/svg/calendar.svg";

    /** Raster-Icons für den Anmeldestatus, werden nur einmal per SVG geladen. */
    private static javax.swing.ImageIcon onlineSignupSyncCloudIconRaster;

    private static javax.swing.ImageIcon onlineSignupServerOnlyCloudIconRaster;

    private static javax.swing.ImageIcon onlineSignupLocalOnlyCloudIconRaster;

    /** Kalender: horizontaler Rand innerhalb der Monatsrahmen. */
    private static final int CALENDAR_MONTH_BLOCK_PAD_X = 8;
    /** Kalender: Höhe des Bandes mit Monatstitel. */
    private static final int CALENDAR_MONTH_TITLE_BAND_H = 32;
    /** Kalender: Höhe der Zeile mit den Wochentagen Mo–So in jedem Monat. */
    private static final int CALENDAR_DOW_ROW_H = 22;

    private static LocalDate maxAllowedCapacityPlanningDate() {
        // The planning horizon ends on 31 December of the following year. In any year Y the limit
        // is 31.12. of Y+1, so up to almost two years ahead.
        return LocalDate.of(LocalDate.now().getYear() + 1, 12, 31);
    }

    private static String formatCapacityPlanningLimitDate() {
        return maxAllowedCapacityPlanningDate().format(CAPACITY_PLANNING_LIMIT_MESSAGE_FMT);
    }

    private static java.util.Date capacityPlanningSpinnerMinDate() {
        // The minimum is midnight today in the system zone, so today itself can be chosen and
        // earlier days cannot.
        return java.util.Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static java.util.Date capacityPlanningSpinnerMaxDate() {
        // The maximum is 23:59:59 on the limit day, so the whole last day stays selectable even
        // when the spinner value carries a time of day.
        return java.util.Date.from(
            maxAllowedCapacityPlanningDate().atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Dialog zum Hinzufügen eines neuen lokalen Produktionstags */
    private void showAddLocalCapacityDialog() {
        // Without a preset, the date starts at today.
        showAddLocalCapacityDialog(null);
    }

    /**
     * Dialog zum Hinzufügen eines lokalen Produktionstags. Ist {@code presetDay} angegeben, wird das Datum
     * vorbefüllt; Tage in der Vergangenheit oder nach der Planungsgrenze werden abgelehnt.
     */
    private void showAddLocalCapacityDialog(LocalDate presetDay) {
        // Preset days are checked before the dialog is built, so an invalid day shows a hint and
        // no dialog opens.
        if (presetDay != null && presetDay.isBefore(LocalDate.now())) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Produktionstage in der Vergangenheit können nicht angelegt werden.",
                "Hinweis",
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (presetDay != null && presetDay.isAfter(maxAllowedCapacityPlanningDate())) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Produktionstage dürfen höchstens bis zum " + formatCapacityPlanningLimitDate() + " angelegt werden.",
                "Hinweis",
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        JDialog dialog = new JDialog(
                (java.awt.Frame) javax.swing.SwingUtilities.getWindowAncestor(this),
                "Produktionstag hinzufügen", true);
        dialog.setLayout(new java.awt.BorderLayout());
        
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBackground(Config.getAppContentBgColor());
        formPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 16, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new java.awt.Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST;
        
        // Datum
        gbc.gridx = 0; gbc.gridy = 0;
        formPanel.add(new JLabel("Datum:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        java.util.Date spinMin = capacityPlanningSpinnerMinDate();
        java.util.Date spinMax = capacityPlanningSpinnerMaxDate();
        java.util.Date initialSpin = spinMin;
        // SpinnerDateModel throws IllegalArgumentException if the start value lies outside
        // min..max. The clamp keeps construction from failing, e.g. if the day changes between the
        // preset check and here.
        if (presetDay != null) {
            initialSpin = java.util.Date.from(
                presetDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
            if (initialSpin.before(spinMin)) {
                initialSpin = spinMin;
            }
            if (initialSpin.after(spinMax)) {
                initialSpin = spinMax;
            }
        }
        JSpinner dateSpinner = new JSpinner(new SpinnerDateModel(
            initialSpin,
            spinMin,
            spinMax,
            Calendar.DAY_OF_MONTH));
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(dateSpinner, "dd.MM.yyyy");
        dateSpinner.setEditor(dateEditor);
        dateSpinner.setFont(Config.getAppTextFont());
        formPanel.add(dateSpinner, gbc);
        
        // Maximale Produktionsmenge
        gbc.gridx = 0; gbc.gridy = 1;
        // The GridBagConstraints object is shared across rows, so fill and weight must be reset
        // for every label column.
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Max. Produktionsmenge (kg):"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JTextField maxKgField = new JTextField(30);
        maxKgField.setFont(Config.getAppTextFont());
        formPanel.add(maxKgField, gbc);
        
        // Reservierte Menge (lokal)
        gbc.gridx = 0; gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Reserviert lokal (kg):"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JTextField reservedLocalKgField = new JTextField(30);
        reservedLocalKgField.setFont(Config.getAppTextFont());
        // Reserved starts at "0" so the field can be left as is.
        reservedLocalKgField.setText("0");
        formPanel.add(reservedLocalKgField, gbc);
        
        gbc.gridx = 0; gbc.gridy = 3;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Status:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JComboBox<String> statusCombo = new JComboBox<>(new String[]{"Offen", "Geschlossen", "Nur intern"});
        statusCombo.setFont(Config.getAppTextFont());
        // New days start with status "Offen".
        statusCombo.setSelectedItem("Offen"); // Standard: Offen
        UIUtils.applyRoundedFilterFieldStyle(statusCombo);
        formPanel.add(statusCombo, gbc);
        
        // Buttons
        JButton cancelButton = new JButton("Abbrechen");
        cancelButton.addActionListener(e -> dialog.dispose());
        
        JButton saveButton = new JButton("Speichern");
        saveButton.addActionListener(e -> {
            try {
                java.util.Date dateValue = (java.util.Date) dateSpinner.getValue();
                // Converts with the same system zone used for the spinner bounds, so the chosen
                // day does not shift.
                LocalDate dayDate = dateValue.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                // Both limits are checked again on save because the spinner bounds are fixed when
                // the dialog is built and the dialog may stay open past midnight.
                if (dayDate.isBefore(LocalDate.now())) {
                    JOptionPane.showMessageDialog(dialog,
                        "Produktionstage in der Vergangenheit können nicht angelegt werden.",
                        "Hinweis",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (dayDate.isAfter(maxAllowedCapacityPlanningDate())) {
                    JOptionPane.showMessageDialog(dialog,
                        "Produktionstage dürfen höchstens bis zum " + formatCapacityPlanningLimitDate() + " angelegt werden.",
                        "Hinweis",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                String maxKgStr = maxKgField.getText().trim();
                
                if (maxKgStr.isEmpty()) {
                    JOptionPane.showMessageDialog(dialog, "Bitte geben Sie eine maximale Produktionsmenge ein", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // A comma is accepted as the decimal mark: "12,5" becomes 12.5. Input like
                // "1.234,5" becomes "1.234.5", fails to parse and ends in the "Ungültige
                // Zahleneingabe" message.
                double maxKg = Double.parseDouble(maxKgStr.replace(",", "."));
                // Zero and negative amounts are rejected; the reserved amount below may be zero.
                if (maxKg <= 0) {
                    JOptionPane.showMessageDialog(dialog, "Die maximale Produktionsmenge muss grösser als 0 sein", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // Reservierte Menge (lokal)
                String reservedLocalKgStr = reservedLocalKgField.getText().trim();
                // An empty reserved field counts as 0.
                double reservedLocalKg = 0.0;
                if (!reservedLocalKgStr.isEmpty()) {
                    reservedLocalKg = Double.parseDouble(reservedLocalKgStr.replace(",", "."));
                    if (reservedLocalKg < 0) {
                        JOptionPane.showMessageDialog(dialog, "Die reservierte Menge darf nicht negativ sein", "Fehler", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                
                // Status: Anzeigetext in internen Statuswert umwandeln
                String statusDisplay = (String) statusCombo.getSelectedItem();
                // The table stores the internal status value, not the label shown in the combo
                // box.
                String status = getStatusValue(statusDisplay);
                
                // Lokal in der Datenbank speichern
                try (var conn = DBManager.getConnection()) {
                    // Prüfe auf vorhandenen Datensatz (ggf. soft-gelöscht)
                    String checkSql = "SELECT Status FROM Tabelle_Online_Capacity WHERE Day_Date = ?";
                    try (var checkStmt = conn.prepareStatement(checkSql)) {
                        // java.sql.Date.valueOf(LocalDate) takes the calendar day as is, with no
                        // time-zone shift.
                        checkStmt.setDate(1, java.sql.Date.valueOf(dayDate));
                        try (var rs = checkStmt.executeQuery()) {
                            if (rs.next()) {
                                String existingStatus = rs.getString("Status");
                                // A row that exists and is not deleted turns "add" into "edit":
                                // this dialog closes first, then the edit flow opens for the same
                                // date.
                                if (!isOnlineCapacityStatusDeleted(existingStatus)) {
                                    dialog.dispose();
                                    JOptionPane.showMessageDialog(UIUtils.dialogParent(PanelAdminApi.this),
                                        "Ein Produktionstag für dieses Datum existiert bereits. Bitte verwenden Sie 'Bearbeiten'.",
                                        "Hinweis",
                                        JOptionPane.INFORMATION_MESSAGE);
                                    editLocalCapacityForDate(dayDate);
                                    return;
                                }
                                // Soft-gelöschter Tag: vorhandenen Datensatz reaktivieren
                                String reviveSql = "UPDATE Tabelle_Online_Capacity SET Max_Kg = ?, Reserved_Local_Kg = ?, Registered_Kg = 0, Status = ?, Last_Sync_At = NULL, Updated_At = CURRENT_TIMESTAMP WHERE Day_Date = ?";
                                try (var rev = conn.prepareStatement(reviveSql)) {
                                    // BigDecimal.valueOf goes through Double.toString, so 0.1 is
                                    // stored as 0.1 rather than its long binary expansion.
                                    rev.setBigDecimal(1, java.math.BigDecimal.valueOf(maxKg));
                                    rev.setBigDecimal(2, java.math.BigDecimal.valueOf(reservedLocalKg));
                                    rev.setString(3, status);
                                    rev.setDate(4, java.sql.Date.valueOf(dayDate));
                                    rev.executeUpdate();
                                }
                                // Upload happens only when an API key is entered; otherwise the
                                // day is saved locally only.
                                String apiKeyRev = apiKeyField != null ? apiKeyField.getText().trim() : "";
                                if (!apiKeyRev.isEmpty()) {
                                    // The day as a yyyy-MM-dd string, used both for the upload and
                                    // as the key for updating the local sync time.
                                    String dayDateStrRev = dayDate.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                    Map<String, Object> resultRev = adminApiService.createOrUpdateCapacity(dayDateStrRev, maxKg, reservedLocalKg, status, apiKeyRev);
                                    // A null result means the upload failed. The local row is
                                    // already written and the dialog stays open, so pressing save
                                    // again takes the existing-row branch.
                                    if (resultRev == null) {
                                        JOptionPane.showMessageDialog(dialog, "Fehler beim Hochladen zum Server", "Fehler", JOptionPane.ERROR_MESSAGE);
                                        return;
                                    }
                                    // The sync time is set only after a successful upload; without
                                    // an API key, Last_Sync_At stays NULL.
                                    connectorService.updateLocalCapacitySyncTime(dayDateStrRev);
                                }
                                JOptionPane.showMessageDialog(dialog, "Produktionstag erfolgreich gespeichert und aktualisiert", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                                dialog.dispose();
                                loadLocalCapacities();
                                return;
                            }
                        }
                    }
                    
                    // Neuen Datensatz erstellen (Last_Sync_At = NULL, wird beim Upload gesetzt)
                    String insertSql = "INSERT INTO Tabelle_Online_Capacity (Day_Date, Max_Kg, Reserved_Local_Kg, Status, Created_At, Updated_At) VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)";
                    // New rows leave Last_Sync_At unset; it is filled only after a successful
                    // upload below.
                    try (var insertStmt = conn.prepareStatement(insertSql)) {
                        insertStmt.setDate(1, java.sql.Date.valueOf(dayDate));
                        insertStmt.setBigDecimal(2, java.math.BigDecimal.valueOf(maxKg));
                        insertStmt.setBigDecimal(3, java.math.BigDecimal.valueOf(reservedLocalKg));
                        insertStmt.setString(4, status);
                        insertStmt.executeUpdate();
                    }
                    
                    // Auch zum Server hochladen (erstelle oder update)
                    String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
                    if (!apiKey.isEmpty()) {
                        String dayDateStr = dayDate.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                        Map<String, Object> result = adminApiService.createOrUpdateCapacity(dayDateStr, maxKg, reservedLocalKg, status, apiKey);
                        if (result == null) {
                            JOptionPane.showMessageDialog(dialog, "Fehler beim Hochladen zum Server", "Fehler", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // Update Last_Sync_At für diesen einzelnen Datensatz
                        connectorService.updateLocalCapacitySyncTime(dayDateStr);
                    }
                    
                    JOptionPane.showMessageDialog(dialog, "Produktionstag erfolgreich gespeichert und aktualisiert", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                    dialog.dispose();
                    loadLocalCapacities();
                }
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog, "Ungültige Zahleneingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                logger.logError("Fehler beim Speichern des Produktionstags", ex);
                JOptionPane.showMessageDialog(dialog, "Fehler beim Speichern. Bitte überprüfen Sie Ihre Eingaben.", "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
        
        dialog.add(formPanel, java.awt.BorderLayout.CENTER);
        dialog.add(buildAdminApiDialogFooter(cancelButton, saveButton), java.awt.BorderLayout.SOUTH);
        
        // Enter in the form triggers save.
        dialog.getRootPane().setDefaultButton(saveButton);
        dialog.pack();
        // After pack the dialog is kept at least 480 x 320 px.
        if (dialog.getWidth() < 480) dialog.setSize(480, dialog.getHeight());
        if (dialog.getHeight() < 320) dialog.setSize(dialog.getWidth(), 320);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Panel für Admin-Verwaltung (Online-API)
     */

    /**
     * This is the result of one series day. Each value feeds one counter in the summary.
     */
    private enum CapacitySeriesDayOutcome {
        CREATED,
        SKIPPED_PAST,
        SKIPPED_EXISTS,
        SKIPPED_BEYOND_PLANNING_HORIZON,
        FAILED
    }

    /**
     * Ein Tag in der Serie: anlegen, reaktivieren (gelöschter Eintrag) oder überspringen.
     */
    private CapacitySeriesDayOutcome attemptInsertCapacitySeriesDay(
            LocalDate dayDate,
            double maxKg,
            double reservedLocalKg,
            String status) {
        // Today itself is allowed, because only dates strictly before today are skipped.
        if (dayDate.isBefore(LocalDate.now())) {
            return CapacitySeriesDayOutcome.SKIPPED_PAST;
        }
        // The horizon is checked again per day, so each day is judged against the limit at the
        // moment it is written.
        if (dayDate.isAfter(maxAllowedCapacityPlanningDate())) {
            return CapacitySeriesDayOutcome.SKIPPED_BEYOND_PLANNING_HORIZON;
        }
        // Each day opens its own connection. A failure on one day does not roll back days already
        // written.
        try (Connection conn = DBManager.getConnection()) {
            String checkSql = "SELECT Status FROM Tabelle_Online_Capacity WHERE Day_Date = ?";
            try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
                checkStmt.setDate(1, java.sql.Date.valueOf(dayDate));
                try (ResultSet rs = checkStmt.executeQuery()) {
                    // A row already exists for this date. Only a row whose status counts as
                    // deleted is revived. Any other existing row is left untouched and reported as
                    // SKIPPED_EXISTS.
                    if (rs.next()) {
                        String existingStatus = rs.getString("Status");
                        if (!isOnlineCapacityStatusDeleted(existingStatus)) {
                            return CapacitySeriesDayOutcome.SKIPPED_EXISTS;
                        }
                        // Reviving a soft-deleted row also resets Registered_Kg to 0 and
                        // Last_Sync_At to NULL. The day then counts as new and unsynced until the
                        // server call below succeeds.
                        String reviveSql =
                                "UPDATE Tabelle_Online_Capacity SET Max_Kg = ?, Reserved_Local_Kg = ?, Registered_Kg = 0, Status = ?, "
                                        + "Last_Sync_At = NULL, Updated_At = CURRENT_TIMESTAMP WHERE Day_Date = ?";
                        try (PreparedStatement rev = conn.prepareStatement(reviveSql)) {
                            rev.setBigDecimal(1, BigDecimal.valueOf(maxKg));
                            rev.setBigDecimal(2, BigDecimal.valueOf(reservedLocalKg));
                            rev.setString(3, status);
                            rev.setDate(4, java.sql.Date.valueOf(dayDate));
                            rev.executeUpdate();
                        }
                        // The API key is read from the field for every day, so its current content
                        // decides whether the server is contacted.
                        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
                        if (!apiKey.isEmpty()) {
                            String dayDateStr = dayDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                            Map<String, Object> result =
                                    adminApiService.createOrUpdateCapacity(dayDateStr, maxKg, reservedLocalKg, status, apiKey);
                            // A null server result makes this day FAILED. The local row written
                            // above stays in place, and only the sync time is not recorded.
                            if (result == null) {
                                return CapacitySeriesDayOutcome.FAILED;
                            }
                            // The sync time is set only after the server accepted the day. Without
                            // an API key the day stays local-only but still counts as CREATED.
                            connectorService.updateLocalCapacitySyncTime(dayDateStr);
                        }
                        return CapacitySeriesDayOutcome.CREATED;
                    }
                }
            }

            // The insert is reached only when no row exists for this date.
            String insertSql =
                    "INSERT INTO Tabelle_Online_Capacity (Day_Date, Max_Kg, Reserved_Local_Kg, Status, Created_At, Updated_At) "
                            + "VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)";
            try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                insertStmt.setDate(1, java.sql.Date.valueOf(dayDate));
                insertStmt.setBigDecimal(2, BigDecimal.valueOf(maxKg));
                insertStmt.setBigDecimal(3, BigDecimal.valueOf(reservedLocalKg));
                insertStmt.setString(4, status);
                insertStmt.executeUpdate();
            }

            String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
            if (!apiKey.isEmpty()) {
                String dayDateStr = dayDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                Map<String, Object> result =
                        adminApiService.createOrUpdateCapacity(dayDateStr, maxKg, reservedLocalKg, status, apiKey);
                if (result == null) {
                    return CapacitySeriesDayOutcome.FAILED;
                }
                connectorService.updateLocalCapacitySyncTime(dayDateStr);
            }
            return CapacitySeriesDayOutcome.CREATED;
        } catch (Exception ex) {
            logger.logError("Serie: Fehler beim Anlegen des Produktionstags " + dayDate, ex);
            return CapacitySeriesDayOutcome.FAILED;
        }
    }

    /**
     * Zeiträume mit Wochentagen: jeder Kalendertag im Bereich wird geprüft und an den ausgewählten Wochentagen angelegt.
     */
    private void showAddLocalCapacitySeriesDialog() {
        JDialog dialog = new JDialog(
                (Frame) SwingUtilities.getWindowAncestor(this),
                "Serie hinzufügen",
                true);
        dialog.setLayout(new BorderLayout());

        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBackground(Config.getAppContentBgColor());
        formPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 16, 20));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 10, 8, 10);
        gbc.anchor = GridBagConstraints.WEST;

        LocalDate today = LocalDate.now();

        gbc.gridx = 0;
        gbc.gridy = 0;
        formPanel.add(new JLabel("Von:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        Date spinMin = capacityPlanningSpinnerMinDate();
        Date spinMax = capacityPlanningSpinnerMaxDate();
        JSpinner startSpinner = new JSpinner(
                new SpinnerDateModel(Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant()), spinMin, spinMax, Calendar.DAY_OF_MONTH));
        JSpinner.DateEditor startEd = new JSpinner.DateEditor(startSpinner, "dd.MM.yyyy");
        startSpinner.setEditor(startEd);
        startSpinner.setFont(Config.getAppTextFont());
        formPanel.add(startSpinner, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Bis:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        // The default end is four weeks ahead, clamped to the planning limit. Example: today 02.03
        // gives 30.03 unless the limit is earlier.
        LocalDate defaultEnd = today.plusWeeks(4);
        if (defaultEnd.isAfter(maxAllowedCapacityPlanningDate())) {
            defaultEnd = maxAllowedCapacityPlanningDate();
        }
        JSpinner endSpinner = new JSpinner(
                new SpinnerDateModel(Date.from(defaultEnd.atStartOfDay(ZoneId.systemDefault()).toInstant()), spinMin, spinMax, Calendar.DAY_OF_MONTH));
        JSpinner.DateEditor endEd = new JSpinner.DateEditor(endSpinner, "dd.MM.yyyy");
        endSpinner.setEditor(endEd);
        endSpinner.setFont(Config.getAppTextFont());
        formPanel.add(endSpinner, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JLabel dowHint = new JLabel(
                "<html>Wochentage (nur ausgewählte werden angelegt):</html>");
        dowHint.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        formPanel.add(dowHint, gbc);
        gbc.gridy = 3;
        JPanel dowRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        dowRow.setOpaque(false);
        // Index i must match between order, dowLabels and dowBoxes. Index 0 is Monday and "Mo",
        // index 6 is Sunday and "So".
        DayOfWeek[] order = {
                DayOfWeek.MONDAY,
                DayOfWeek.TUESDAY,
                DayOfWeek.WEDNESDAY,
                DayOfWeek.THURSDAY,
                DayOfWeek.FRIDAY,
                DayOfWeek.SATURDAY,
                DayOfWeek.SUNDAY
        };
        String[] dowLabels = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
        JCheckBox[] dowBoxes = new JCheckBox[7];
        for (int i = 0; i < 7; i++) {
            // All seven weekdays start checked, so by default every day in the range is attempted.
            dowBoxes[i] = new JCheckBox(dowLabels[i], true);
            dowBoxes[i].setFont(Config.getAppTextFont());
            dowRow.add(dowBoxes[i]);
        }
        formPanel.add(dowRow, gbc);
        gbc.gridwidth = 1;

        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Max. Produktionsmenge (kg):"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JTextField maxKgField = new JTextField(24);
        maxKgField.setFont(Config.getAppTextFont());
        formPanel.add(maxKgField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Reserviert lokal (kg):"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JTextField reservedLocalKgField = new JTextField(24);
        reservedLocalKgField.setFont(Config.getAppTextFont());
        reservedLocalKgField.setText("0");
        formPanel.add(reservedLocalKgField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 6;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Status:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JComboBox<String> statusCombo = new JComboBox<>(new String[]{"Offen", "Geschlossen", "Nur intern"});
        statusCombo.setFont(Config.getAppTextFont());
        statusCombo.setSelectedItem("Offen");
        UIUtils.applyRoundedFilterFieldStyle(statusCombo);
        formPanel.add(statusCombo, gbc);

        JButton cancelButton = new JButton("Abbrechen");
        cancelButton.addActionListener(e -> dialog.dispose());

        JButton saveButton = new JButton("Serie anlegen");
        saveButton.addActionListener(e -> {
            Date sv = (Date) startSpinner.getValue();
            Date ev = (Date) endSpinner.getValue();
            // The same system zone is used as when the spinner values were built, so start-of-day
            // maps back to the same calendar date.
            LocalDate start = sv.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate end = ev.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // Equal start and end is accepted and yields a single day.
            if (end.isBefore(start)) {
                JOptionPane.showMessageDialog(dialog, "Das Enddatum liegt vor dem Startdatum.", "Hinweis", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Typed-in dates are checked against the planning limit here as well as by the spinner
            // bounds.
            if (start.isAfter(maxAllowedCapacityPlanningDate()) || end.isAfter(maxAllowedCapacityPlanningDate())) {
                JOptionPane.showMessageDialog(dialog,
                        "Produktionstage dürfen höchstens bis zum " + formatCapacityPlanningLimitDate() + " angelegt werden.",
                        "Hinweis",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            boolean anyDow = false;
            EnumSet<DayOfWeek> allowed = EnumSet.noneOf(DayOfWeek.class);
            for (int i = 0; i < 7; i++) {
                if (dowBoxes[i].isSelected()) {
                    anyDow = true;
                    allowed.add(order[i]);
                }
            }
            if (!anyDow) {
                JOptionPane.showMessageDialog(dialog, "Bitte mindestens einen Wochentag auswählen.", "Hinweis", JOptionPane.WARNING_MESSAGE);
                return;
            }

            String maxKgStr = maxKgField.getText().trim();
            if (maxKgStr.isEmpty()) {
                JOptionPane.showMessageDialog(dialog, "Bitte geben Sie eine maximale Produktionsmenge ein.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            double maxKg;
            double reservedLocalKg;
            try {
                // A comma is accepted as the decimal separator, so "12,5" becomes 12.5. "1.000,5"
                // becomes "1.000.5" and ends as invalid input.
                maxKg = Double.parseDouble(maxKgStr.replace(",", "."));
                // Zero is rejected, so each created day has a positive maximum.
                if (maxKg <= 0) {
                    JOptionPane.showMessageDialog(dialog, "Die maximale Produktionsmenge muss grösser als 0 sein.", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                String reservedLocalKgStr = reservedLocalKgField.getText().trim();
                // An empty reserved field means 0. Only a negative value is rejected.
                reservedLocalKg = 0;
                if (!reservedLocalKgStr.isEmpty()) {
                    reservedLocalKg = Double.parseDouble(reservedLocalKgStr.replace(",", "."));
                    if (reservedLocalKg < 0) {
                        JOptionPane.showMessageDialog(dialog, "Die reservierte Menge darf nicht negativ sein.", "Fehler", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog, "Ungültige Zahleneingabe.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }

            String statusDisplay = (String) statusCombo.getSelectedItem();
            // The combo shows display labels. getStatusValue turns the label into the value that
            // is stored and sent.
            String status = getStatusValue(statusDisplay);

            int nCreated = 0;
            int nSkipPast = 0;
            int nSkipExists = 0;
            int nSkipHorizon = 0;
            int nFail = 0;
            // The range is inclusive on both ends. Example: Monday to the following Sunday with
            // only Mo and Fr checked gives 2 attempts.
            for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
                // Unchecked weekdays are skipped silently and do not show up in any counter of the
                // summary.
                if (!allowed.contains(d.getDayOfWeek())) {
                    continue;
                }
                CapacitySeriesDayOutcome o =
                        attemptInsertCapacitySeriesDay(d, maxKg, reservedLocalKg, status);
                switch (o) {
                    case CREATED -> nCreated++;
                    case SKIPPED_PAST -> nSkipPast++;
                    case SKIPPED_EXISTS -> nSkipExists++;
                    case SKIPPED_BEYOND_PLANNING_HORIZON -> nSkipHorizon++;
                    case FAILED -> nFail++;
                    default -> {
                    }
                }
            }

            // The dialog is disposed before reloading and before the summary appears. That is why
            // the summary uses the panel as its parent.
            dialog.dispose();
            loadLocalCapacities();
            StringBuilder summary = new StringBuilder();
            // The created count is always shown, even when it is 0. Each skip or failure line
            // appears only when its count is above 0.
            summary.append(String.format(Locale.GERMANY, "Neu angelegt: %d", nCreated));
            if (nSkipExists > 0) {
                summary.append(String.format(Locale.GERMANY, "%nÜbersprungen (bereits vorhanden): %d", nSkipExists));
            }
            if (nSkipPast > 0) {
                summary.append(String.format(Locale.GERMANY, "%nÜbersprungen (Vergangenheit): %d", nSkipPast));
            }
            if (nSkipHorizon > 0) {
                summary.append(String.format(Locale.GERMANY, "%nÜbersprungen (nach %s): %d",
                        formatCapacityPlanningLimitDate(), nSkipHorizon));
            }
            if (nFail > 0) {
                summary.append(String.format(Locale.GERMANY, "%nFehler (z. B. Server): %d", nFail));
            }
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    summary.toString(),
                    "Serie hinzufügen",
                    JOptionPane.INFORMATION_MESSAGE);
        });

        dialog.add(formPanel, BorderLayout.CENTER);
        dialog.add(buildAdminApiDialogFooter(cancelButton, saveButton), BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(saveButton);
        dialog.pack();
        // The dialog is at least 520x420 after packing, and larger only if its content needs more.
        if (dialog.getWidth() < 520) {
            dialog.setSize(520, dialog.getHeight());
        }
        if (dialog.getHeight() < 420) {
            dialog.setSize(dialog.getWidth(), 420);
        }
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
    
    /**
     * Lädt den Produktionstag zum Datum aus der Datenbank und öffnet den Bearbeiten-Dialog
     * @param dayDate Der Tag des Produktionstages
     */
    private void editLocalCapacityForDate(LocalDate dayDate) {
        try (Connection conn = DBManager.getConnection()) {
            // The row is matched by date only, and its status is not filtered.
            String selectSql = "SELECT Max_Kg, Reserved_Local_Kg, Status FROM Tabelle_Online_Capacity WHERE Day_Date = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
                pstmt.setDate(1, java.sql.Date.valueOf(dayDate));
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        // A NULL amount makes doubleValue throw. The catch below then reports it
                        // as a load error.
                        double maxKg = rs.getBigDecimal("Max_Kg").doubleValue();
                        double reservedLocalKg = rs.getBigDecimal("Reserved_Local_Kg").doubleValue();
                        String statusStr = rs.getString("Status");
                        
                        showEditLocalCapacityDialog(dayDate, maxKg, reservedLocalKg, statusStr);
                    } else {
                        JOptionPane.showMessageDialog(
                            UIUtils.dialogParent(this), 
                            "Produktionstag für dieses Datum nicht gefunden", 
                            "Fehler", 
                            JOptionPane.ERROR_MESSAGE
                        );
                    }
                }
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Laden des Produktionstags", e);
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Fehler beim Laden des Produktionstags. Bitte versuchen Sie es erneut.",
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }
    
    /**
     * Öffnet den Bearbeiten-Dialog für den in der Tabelle ausgewählten Produktionstag
     */
    private void editSelectedLocalCapacity() {
        int selectedRow = localCapacityTable.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Bitte wählen Sie einen Produktionstag aus",
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        
        // The view index is converted to a model index, so the right row is read when the table is
        // sorted or filtered.
        int modelRow = localCapacityTable.convertRowIndexToModel(selectedRow);
        
        // Column 7 holds the sync state. Rows marked "Nur auf Server" have no local row, so they
        // are not editable here.
        Object serverSyncCol = localCapacityTableModel.getValueAt(modelRow, 7); // Server Sync Spalte
        if (serverSyncCol != null && "Nur auf Server".equals(serverSyncCol.toString().trim())) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Dieser Produktionstag ist nur auf dem Online-Server gespeichert, nicht in Ihrer "
                    + "lokalen Datenbank.\n\n"
                    + "Wählen Sie „Aktualisieren“, um Daten vom Server zu übernehmen, oder legen Sie "
                    + "den Tag über „Hinzufügen“ manuell an.",
                "Nur auf Server",
                JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        // Hole Daten aus dem Tabellen-Model
        String dateStr = (String) localCapacityTableModel.getValueAt(modelRow, 1);
        // The cell values are read as text and parsed again when the dialog is opened.
        String maxKgStr = String.valueOf(localCapacityTableModel.getValueAt(modelRow, 2));
        String reservedLocalKgStr = String.valueOf(localCapacityTableModel.getValueAt(modelRow, 3));
        String statusDisplay = (String) localCapacityTableModel.getValueAt(modelRow, 6);
        // The status column shows the display label, which is mapped back to the stored value
        // here.
        String statusStr = getStatusValue(statusDisplay);
        
        LocalDate dayDate;
        try {
            // The date column is expected as dd.MM.yyyy. Any other text ends with an error message
            // and no dialog.
            dayDate = LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this), 
                "Fehler beim Parsen des Datums", 
                "Fehler", 
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        
        showEditLocalCapacityDialog(dayDate, Double.parseDouble(maxKgStr), Double.parseDouble(reservedLocalKgStr), statusStr);
    }

    /**
     * Admin panel for the online API: edits local production capacities, uploads them to the server
     * and shows online signups.
     */

    /**
     * Dialog to edit local capacity (max kg, reserved local kg, status)
     */
    private void showEditLocalCapacityDialog(LocalDate dayDate, double maxKg, double reservedLocalKg, String statusStr) {
        // Modal: setVisible below blocks until the dialog is disposed.
        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), "Produktionstag bearbeiten", true);
        dialog.setLayout(new BorderLayout());

        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBackground(Config.getAppContentBgColor());
        formPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 16, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST;

        gbc.gridx = 0;
        gbc.gridy = 0;
        formPanel.add(new JLabel("Datum:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        String dateStrFormatted = Config.formatDateForDisplay(dayDate);
        JLabel dateLabel = new JLabel(dateStrFormatted);
        dateLabel.setFont(Config.getAppTextFont());
        formPanel.add(dateLabel, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Max. Produktionsmenge (kg):"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JTextField maxKgField = new JTextField(30);
        maxKgField.setFont(Config.getAppTextFont());
        maxKgField.setText(String.valueOf(maxKg));
        formPanel.add(maxKgField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Reserviert lokal (kg):"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JTextField reservedLocalKgField = new JTextField(30);
        reservedLocalKgField.setFont(Config.getAppTextFont());
        reservedLocalKgField.setText(String.valueOf(reservedLocalKg));
        formPanel.add(reservedLocalKgField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Status:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        String[] statusOptions = { "Offen", "Geschlossen", "Nur intern" };
        JComboBox<String> statusCombo = new JComboBox<>(statusOptions);
        statusCombo.setFont(Config.getAppTextFont());
        // Stored status values are mapped to the display texts of the combo. getStatusValue maps
        // the selection back before saving.
        statusCombo.setSelectedItem(getStatusDisplayText(statusStr));
        UIUtils.applyRoundedFilterFieldStyle(statusCombo);
        formPanel.add(statusCombo, gbc);

        JButton cancelButton = new JButton("Abbrechen");
        cancelButton.addActionListener(e -> dialog.dispose());

        JButton saveButton = new JButton("Speichern");
        saveButton.addActionListener(e -> {
            try {
                String maxKgStrInput = maxKgField.getText().trim();
                if (maxKgStrInput.isEmpty()) {
                    JOptionPane.showMessageDialog(dialog, "Bitte geben Sie eine maximale Produktionsmenge ein", "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Accepts a comma as decimal separator, e.g. "12,5" becomes 12.5. Non-numeric text
                // ends in the NumberFormatException handler below.
                double maxKgValue = Double.parseDouble(maxKgStrInput.replace(",", "."));
                if (maxKgValue <= 0) {
                    JOptionPane.showMessageDialog(dialog, "Die maximale Produktionsmenge muss grösser als 0 sein",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                String reservedLocalKgStrInput = reservedLocalKgField.getText().trim();
                // An empty reserved field means 0 kg. Only negative values are rejected, so 0 is
                // allowed.
                double reservedLocalKgValue = 0.0;
                if (!reservedLocalKgStrInput.isEmpty()) {
                    reservedLocalKgValue = Double.parseDouble(reservedLocalKgStrInput.replace(",", "."));
                    if (reservedLocalKgValue < 0) {
                        JOptionPane.showMessageDialog(dialog, "Die reservierte Menge darf nicht negativ sein", "Fehler",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                String statusDisplay = (String) statusCombo.getSelectedItem();
                String status = getStatusValue(statusDisplay);

                // Update in database
                try (Connection conn = core.DBManager.getConnection()) {
                    // Only updates an existing day, matched by Day_Date. Zero affected rows means
                    // the day was never created and ends in "nicht gefunden"; nothing is inserted.
                    String updateSql = "UPDATE Tabelle_Online_Capacity SET Max_Kg = ?, Reserved_Local_Kg = ?, Status = ?, Updated_At = CURRENT_TIMESTAMP WHERE Day_Date = ?";
                    try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                        // BigDecimal.valueOf goes through Double.toString, so 12.5 is stored as
                        // 12.5 rather than its full binary expansion.
                        updateStmt.setBigDecimal(1, java.math.BigDecimal.valueOf(maxKgValue));
                        updateStmt.setBigDecimal(2, java.math.BigDecimal.valueOf(reservedLocalKgValue));
                        updateStmt.setString(3, status);
                        updateStmt.setDate(4, java.sql.Date.valueOf(dayDate));

                        int rowsAffected = updateStmt.executeUpdate();
                        if (rowsAffected > 0) {
                            // Automatically upload to server
                            String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
                            // Without an API key the edit stays local only and no sync time is
                            // recorded. If the upload fails, the local row is already updated, but
                            // the sync time is not set and the dialog stays open.
                            if (!apiKey.isEmpty()) {
                                // The server receives ISO dates (yyyy-MM-dd), while the table
                                // shows dd.MM.yyyy.
                                String dayDateStr = dayDate.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                Map<String, Object> result = adminApiService.createOrUpdateCapacity(
                                        dayDateStr, maxKgValue, reservedLocalKgValue, status, apiKey);
                                if (result != null) {
                                    connectorService.updateLocalCapacitySyncTime(dayDateStr);
                                } else {
                                    JOptionPane.showMessageDialog(dialog, "Fehler beim Hochladen zum Server", "Fehler",
                                            JOptionPane.ERROR_MESSAGE);
                                    return;
                                }
                            }

                            JOptionPane.showMessageDialog(dialog, "Produktionstag erfolgreich aktualisiert", "Erfolg",
                                    JOptionPane.INFORMATION_MESSAGE);
                            dialog.dispose();
                            // Reloaded only after a successful save, so the table shows the new
                            // values and sync time.
                            loadLocalCapacities();
                        } else {
                            JOptionPane.showMessageDialog(dialog, "Produktionstag nicht gefunden", "Fehler",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }

            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog, "Ungültige Zahleneingabe", "Fehler",
                        JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                logger.logError("Fehler beim Aktualisieren des Produktionstags", ex);
                JOptionPane.showMessageDialog(dialog, "Fehler beim Aktualisieren. Bitte überprüfen Sie Ihre Eingaben.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });

        dialog.add(formPanel, BorderLayout.CENTER);
        dialog.add(buildAdminApiDialogFooter(cancelButton, saveButton), BorderLayout.SOUTH);

        // Enter in any field triggers Speichern, including its validation.
        dialog.getRootPane().setDefaultButton(saveButton);

        // Sizes from the content first, then enforces a minimum of 480 x 320 so the form is not
        // cramped.
        dialog.pack();
        if (dialog.getWidth() < 480) {
            dialog.setSize(480, dialog.getHeight());
        }
        if (dialog.getHeight() < 320) {
            dialog.setSize(dialog.getWidth(), 320);
        }
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Checks the connection and loads online signups when the "Anmeldungen" tab is opened (silent, no success popup).
     */
    private void refreshSignupsOnTabOpen() {
        // The connection status is refreshed even when no key is configured. With an empty key
        // only the table visibility is updated and nothing is fetched.
        String apiKey = resolveConfiguredApiKey();
        checkConnectionStatus(apiKey);
        if (apiKey.isEmpty()) {
            updateSignupsTableVisibility();
            return;
        }
        updateOnlineSignupsSilent(apiKey);
    }

    /**
     * Updates online signups in the background
     */
    private void updateOnlineSignups() {
        // A missing key is reported with a popup here, unlike the silent tab-open path.
        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie einen API-Key ein", "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        updateOnlineSignupsWithKey(apiKey, true);
    }

    private void updateOnlineSignupsSilent(String apiKey) {
        updateOnlineSignupsWithKey(apiKey, false);
    }

    private void updateOnlineSignupsWithKey(String apiKey, boolean showSuccessMessage) {
        statusLabel.setText("Aktualisiere Anmeldungen...");

        // Manual refresh requests a full sync with spinner and success flash. The silent tab-open
        // refresh passes false for all three.
        final boolean fullSync = showSuccessMessage;
        final String displayFromDate = computeSignupsDisplayFromDate();
        final boolean showSpinner = showSuccessMessage;
        // Shared by the watchdog timer and done(). Whichever of the two flips it first reports the
        // outcome, and the other returns without touching the UI. A result that arrives after a
        // timeout is therefore discarded and the table is left as it was.
        final java.util.concurrent.atomic.AtomicBoolean finished = new java.util.concurrent.atomic.AtomicBoolean(false);

        // Total budget is all attempts (retries plus the first call) as computed by
        // RetryWithTimeout, plus 5000 ms of slack. The watchdog should fire only after the
        // service's own retry loop would have given up.
        final long loadingTimeoutMs = RetryWithTimeout.calculateTotalTimeout(
                AdminApiConfig.getMaxRetries() + 1,
                AdminApiConfig.getRetryDelay(),
                AdminApiConfig.getApiTimeout()) + 5000L;

        // javax.swing.Timer takes an int delay. The long budget is clamped to Integer.MAX_VALUE
        // rather than cast directly, so a huge configured timeout cannot wrap to a negative delay.
        final javax.swing.Timer loadingWatchdog = new javax.swing.Timer((int) Math.min(Integer.MAX_VALUE, loadingTimeoutMs), e -> {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            statusLabel.setText("Zeitüberschreitung beim Laden");
            LoadingDialog.hideDialog(SwingUtilities.getWindowAncestor(this));
            JOptionPane.showMessageDialog(this,
                    "Zeitüberschreitung: Die Anmeldungen konnten nicht rechtzeitig vom Server geladen werden.\n\n"
                            + "Bitte die Internetverbindung und den API-Timeout in den Einstellungen prüfen.",
                    "Zeitüberschreitung", JOptionPane.ERROR_MESSAGE);
        });
        loadingWatchdog.setRepeats(false);

        if (showSpinner) {
            LoadingDialog.showDialog("Anmeldungen werden vom Server geladen...");
            // The watchdog runs only together with the spinner. A silent refresh has no overall
            // timeout and reports only through done().
            loadingWatchdog.start();
        }

        javax.swing.SwingWorker<Integer, Void> worker = new javax.swing.SwingWorker<>() {
            // Written in doInBackground and read in done() only after get() returned normally. On
            // failure it is never used.
            private Map<Long, Map<String, Object>> serverSignups = new HashMap<>();

            @Override
            protected Integer doInBackground() throws Exception {
                ConnectorService.SignupImportResult result = connectorService.importOnlineSignupsDetailed(apiKey, fullSync);
                if (!result.isFetchSucceeded()) {
                    Throwable cause = result.getFailureCause();
                    // Timeout-like causes are rethrown as TimeoutException and all other fetch
                    // failures as IOException with the cause. done() uses this to pick between the
                    // timeout text and the generic error text.
                    if (isTimeoutRelatedException(cause)) {
                        throw new java.util.concurrent.TimeoutException(
                                "Zeitüberschreitung beim Laden der Anmeldungen vom Server");
                    }
                    throw new java.io.IOException(
                            "Anmeldungen konnten nicht vom Server geladen werden",
                            cause);
                }
                serverSignups = buildSignupDisplayMapFromImport(result, apiKey, displayFromDate);
                return result.getImportedCount();
            }

            @Override
            protected void done() {
                // Stopped first in every case, so a watchdog that has not fired yet cannot fire
                // after the result is handled.
                loadingWatchdog.stop();
                // Lost the race to the watchdog. It has already hidden the spinner and shown the
                // timeout message, so this returns before the try block and its finally, and never
                // reads serverSignups.
                if (!finished.compareAndSet(false, true)) {
                    return;
                }
                try {
                    int importedCount = get();

                    populateOnlineSignupsTableFromDb(serverSignups);

                    if (importedCount > 0) {
                        statusLabel.setText(importedCount + " neue Anmeldungen importiert, "
                                + onlineSignupsTableModel.getRowCount() + " insgesamt");
                    } else {
                        // Counts the view rows when the table exists, so the message matches what
                        // the current filter shows rather than the whole model.
                        int visibleRowCount = onlineSignupsTable != null
                                ? onlineSignupsTable.getRowCount()
                                : onlineSignupsTableModel.getRowCount();
                        statusLabel.setText("Keine neuen Anmeldungen, " + visibleRowCount + " angezeigt");
                        updateSignupsTableVisibility();
                    }

                    if (showSuccessMessage) {
                        flashAdminApiToolbarRefreshSuccess(
                                signupsRefreshButton,
                                adminApiSignupsRefreshToolbarIcon,
                                adminApiSignupsCheckToolbarIcon);
                    }
                } catch (Exception e) {
                    // get() wraps anything thrown in doInBackground in an ExecutionException.
                    // Unwrap it so the timeout check sees the real cause.
                    Throwable cause = e instanceof java.util.concurrent.ExecutionException ? e.getCause() : e;
                    boolean timeout = isTimeoutRelatedException(cause);
                    statusLabel.setText(timeout ? "Zeitüberschreitung beim Laden" : "Fehler beim Aktualisieren");
                    logger.logError("Fehler beim Aktualisieren der Anmeldungen", cause != null ? cause : e);

                    String userMessage = timeout
                            ? "Zeitüberschreitung: Die Anmeldungen konnten nicht rechtzeitig vom Server geladen werden.\n\n"
                                    + "Bitte die Internetverbindung und den API-Timeout in den Einstellungen prüfen."
                            : "Fehler beim Aktualisieren der Anmeldungen. Bitte überprüfen Sie die Verbindung und den API-Key.";

                    JOptionPane.showMessageDialog(PanelAdminApi.this, userMessage,
                            timeout ? "Zeitüberschreitung" : "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                } finally {
                    if (showSpinner) {
                        LoadingDialog.hideDialog(SwingUtilities.getWindowAncestor(PanelAdminApi.this));
                    }
                }
            }
        };

        worker.execute();
    }

    /**
     * Synchronizes selected capacity to server
     */
    private void syncSelectedCapacityToServer() {
        int selectedRow = localCapacityTable.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Produktionstag aus",
                "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie einen API-Key ein", "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The selected index refers to the sorted or filtered view; the model row is needed to
        // read the underlying data.
        int modelRow = localCapacityTable.convertRowIndexToModel(selectedRow);
        // Column 1 holds the day as a dd.MM.yyyy string. Anything else fails to parse and aborts
        // before any DB access.
        String dateStr = (String) localCapacityTableModel.getValueAt(modelRow, 1);
        LocalDate dayDate;
        try {
            dayDate = LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Parsen des Datums", "Fehler",
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        statusLabel.setText("Lade Produktionstag zum Server hoch...");
        // Runs later on the event dispatch thread, so the label and dialogs inside can be updated
        // directly.
        SwingUtilities.invokeLater(() -> {
            try (Connection conn = core.DBManager.getConnection()) {
                // Re-reads the stored values instead of the table cells, so the upload sends what
                // is actually saved for that day.
                String sql = "SELECT Max_Kg, Reserved_Local_Kg, Status FROM Tabelle_Online_Capacity WHERE Day_Date = ?";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setDate(1, java.sql.Date.valueOf(dayDate));
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) {
                            double maxKg = rs.getDouble("Max_Kg");
                            double reservedLocalKg = rs.getDouble("Reserved_Local_Kg");
                            String status = rs.getString("Status");

                            String dayDateStr = dayDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                            Map<String, Object> result = adminApiService.createOrUpdateCapacity(
                                    dayDateStr, maxKg, reservedLocalKg, status, apiKey);

                            // A null result from the service counts as a failed upload. The sync
                            // time is recorded only on success.
                            if (result != null) {
                                connectorService.updateLocalCapacitySyncTime(dayDateStr);
                                statusLabel.setText("Produktionstag erfolgreich hochgeladen");
                                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                                        "Produktionstag erfolgreich zum Server hochgeladen", "Erfolg",
                                    JOptionPane.INFORMATION_MESSAGE);
                                loadLocalCapacities();
                            } else {
                                statusLabel.setText("Fehler beim Hochladen");
                                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                                        "Fehler beim Hochladen des Produktionstags", "Fehler",
                                    JOptionPane.ERROR_MESSAGE);
                            }
                        } else {
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Produktionstag nicht gefunden",
                                "Fehler", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            } catch (Exception e) {
                statusLabel.setText("Fehler beim Hochladen");
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Hochladen. Bitte überprüfen Sie die Verbindung und den API-Key.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Synchronizes all local capacities to server
     */
    private void syncCapacitiesToServer() {
        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie einen API-Key ein", "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        statusLabel.setText("Synchronisiere Produktionstage zum Server...");
        SwingUtilities.invokeLater(() -> {
            try {
                // Zero synced days is reported as information, not as an error. The table is
                // reloaded only when something was synced.
                int syncedCount = connectorService.syncCapacitiesToServer(apiKey);
                if (syncedCount > 0) {
                    statusLabel.setText(syncedCount + " Produktionstage erfolgreich synchronisiert");
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            syncedCount + " Produktionstage erfolgreich zum Server synchronisiert", "Erfolg",
                            JOptionPane.INFORMATION_MESSAGE);
                    loadLocalCapacities();
                } else {
                    statusLabel.setText("Keine Produktionstage zum Synchronisieren");
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Keine Produktionstage zum Synchronisieren",
                            "Info", JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (Exception e) {
                statusLabel.setText("Fehler beim Synchronisieren");
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Synchronisieren. Bitte überprüfen Sie die Verbindung und den API-Key.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    
    private void updateCapacities(boolean silent) {
        // A missing field counts as an empty key.
        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
        // With no key, a silent run still shows local data; only an explicit refresh reports the
        // missing key.
        if (apiKey.isEmpty()) {
            if (!silent) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte geben Sie einen API-Key ein",
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            } else {
                // Wenn kein API-Key vorhanden ist, lade lokale Daten
                loadLocalCapacities(false);
            }
            return;
        }
        
        // Zeige Status-Meldung nur wenn nicht silent
        if (!silent) {
            statusLabel.setText("Aktualisiere Produktionstage...");
        }
        
        // The server call and the table sync run off the event thread. done() runs on the event
        // thread and is the only place that touches labels and dialogs.
        new SwingWorker<List<Map<String, Object>>, Void>() {
            @Override
            protected List<Map<String, Object>> doInBackground() throws Exception {
                // 1. Lade alle Kapazitäten vom Server
                List<Map<String, Object>> serverCapacities = adminApiService.getCapacities(
                    apiKey,
                    "1900-01-01",
                    null
                );
                
                // A null list means the server request failed. done() turns it into an error
                // message.
                if (serverCapacities == null) {
                    return null; // Fehler beim Laden der Server-Daten
                }
                
                // 2. Lade alle lokalen Kapazitäten für Vergleich
                DBManager.inTransaction(conn -> {
                    
                    // Erstelle Map für lokale Daten
                    String selectSql = "SELECT Day_Date, Max_Kg, Reserved_Local_Kg, Status, Last_Sync_At FROM Tabelle_Online_Capacity";
                    // Keys use the same yyyy-MM-dd form as the server's dayDate strings, so both
                    // maps line up. Rows without Day_Date are dropped, and a repeated date
                    // replaces the earlier entry.
                    Map<String, Map<String, Object>> localCapacities = new HashMap<>();
                    
                    try (PreparedStatement pstmt = conn.prepareStatement(selectSql);
                         ResultSet rs = pstmt.executeQuery()) {
                        while (rs.next()) {
                            java.sql.Date dayDate = rs.getDate("Day_Date");
                            if (dayDate != null) {
                                LocalDate date = dayDate.toLocalDate();
                                String dayDateStr = date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                Map<String, Object> localCap = new HashMap<>();
                                localCap.put("dayDate", dayDateStr);
                                localCap.put("maxKg", rs.getDouble("Max_Kg"));
                                localCap.put("reservedLocalKg", rs.getDouble("Reserved_Local_Kg"));
                                localCap.put("status", rs.getString("Status"));
                                localCap.put("lastSyncAt", rs.getTimestamp("Last_Sync_At"));
                                localCapacities.put(dayDateStr, localCap);
                            }
                        }
                    }
                    
                    // Erstelle Map für Server-Daten
                    Map<String, Map<String, Object>> serverCapMap = new HashMap<>();
                    // Server entries without dayDate are ignored, and for a repeated date the last
                    // entry wins.
                    for (Map<String, Object> serverCap : serverCapacities) {
                        String dayDate = (String) serverCap.get("dayDate");
                        if (dayDate != null) {
                            serverCapMap.put(dayDate, serverCap);
                        }
                    }
                    
                    // 3. Iteriere über lokale Daten und vergleiche mit Server
                    int uploadedCount = 0;
                    int updatedCount = 0;
                    
                    for (Map.Entry<String, Map<String, Object>> localEntry : localCapacities.entrySet()) {
                        String dayDate = localEntry.getKey();
                        Map<String, Object> localCap = localEntry.getValue();
                        Map<String, Object> serverCap = serverCapMap.get(dayDate);
                        
                        // ResultSet.getDouble returns 0 for SQL NULL, so these values are never
                        // null here.
                        double localMaxKg = ((Number) localCap.get("maxKg")).doubleValue();
                        double localReservedKg = ((Number) localCap.get("reservedLocalKg")).doubleValue();
                        String localStatus = (String) localCap.get("status");
                        
                        boolean needsUpload = false;
                        
                        if (serverCap == null) {
                            // Daten fehlen auf dem Server → hochladen
                            needsUpload = true;
                        } else {
                            // Vergleiche Daten
                            double serverMaxKg = serverCap.get("maxKg") instanceof Number ? 
                                ((Number) serverCap.get("maxKg")).doubleValue() : 0.0;
                            // A missing or non-numeric server value counts as 0.0, so it matches a
                            // local 0.
                            double serverReservedKg = serverCap.get("reservedLocalKg") instanceof Number ? 
                                ((Number) serverCap.get("reservedLocalKg")).doubleValue() : 0.0;
                            // Differences below 0.01 kg count as equal. For example, local 100.004
                            // against server 100.0 differs by 0.004 and is not uploaded, while
                            // 100.02 differs by 0.02 and is uploaded. A missing server status
                            // never equals the local one, so it forces an upload.
                            String serverStatus = (String) serverCap.get("status");
                            
                            // Prüfe ob Daten unterschiedlich sind
                            if (Math.abs(serverMaxKg - localMaxKg) >= 0.01 ||
                                Math.abs(serverReservedKg - localReservedKg) >= 0.01 ||
                                !localStatus.equals(serverStatus)) {
                                needsUpload = true;
                            }
                        }
                        
                        if (needsUpload) {
                            // 4. Hochladen per API
                            Map<String, Object> result = adminApiService.createOrUpdateCapacity(
                                dayDate,
                                localMaxKg,
                                localReservedKg,
                                localStatus,
                                apiKey
                            );
                            
                            // Only a non-null result counts as uploaded and stamps Last_Sync_At.
                            // Otherwise the day is compared again on the next run.
                            if (result != null) {
                                // Erfolgreich hochgeladen
                                uploadedCount++;
                                // 5. Aktualisiere lokale Daten: Last_Sync_At setzen
                                connectorService.updateLocalCapacitySyncTime(dayDate);
                            }
                        }
                    }
                    
                    // 6. Aktualisiere Registered_Kg für alle lokalen Einträge von Server
                    for (Map<String, Object> serverCap : serverCapacities) {
                        String dayDate = (String) serverCap.get("dayDate");
                        if (dayDate == null) continue;
                        
                        // Days whose local row counts as deleted per isOnlineCapacityStatusDeleted
                        // are skipped, so the server values leave that row untouched.
                        Map<String, Object> localCapPreserve = localCapacities.get(dayDate);
                        if (localCapPreserve != null) {
                            String locSt = (String) localCapPreserve.get("status");
                            if (isOnlineCapacityStatusDeleted(locSt)) {
                                continue;
                            }
                        }
                        
                        double serverRegisteredKg = serverCap.get("registeredKg") instanceof Number ? 
                            ((Number) serverCap.get("registeredKg")).doubleValue() : 0.0;
                        
                        // Prüfe ob lokaler Eintrag existiert
                        String updateSql = "UPDATE Tabelle_Online_Capacity SET Registered_Kg = ?, Last_Sync_At = CURRENT_TIMESTAMP, Updated_At = CURRENT_TIMESTAMP WHERE Day_Date = ?";
                        // An UPDATE runs first and an INSERT only if no row matched, which
                        // together give an upsert keyed by Day_Date. Both paths raise
                        // updatedCount.
                        try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                            // BigDecimal.valueOf uses the double's shortest decimal string, so
                            // 12.5 binds as 12.5 and not as a long binary expansion.
                            updateStmt.setBigDecimal(1, BigDecimal.valueOf(serverRegisteredKg));
                            // A server dayDate not in yyyy-MM-dd form throws here. The exception
                            // leaves doInBackground, and done() reports it through its catch
                            // block.
                            LocalDate date = LocalDate.parse(dayDate, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                            updateStmt.setDate(2, java.sql.Date.valueOf(date));
                            int rowsAffected = updateStmt.executeUpdate();
                            
                            if (rowsAffected == 0) {
                                // Lokaler Eintrag existiert nicht → erstellen
                                String insertSql = "INSERT INTO Tabelle_Online_Capacity (Day_Date, Max_Kg, Reserved_Local_Kg, Registered_Kg, Status, Created_At, Updated_At, Last_Sync_At) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)";
                                try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                                    insertStmt.setDate(1, java.sql.Date.valueOf(date));
                                    
                                    double serverMaxKg = serverCap.get("maxKg") instanceof Number ? 
                                        ((Number) serverCap.get("maxKg")).doubleValue() : 0.0;
                                    double serverReservedKg = serverCap.get("reservedLocalKg") instanceof Number ? 
                                        ((Number) serverCap.get("reservedLocalKg")).doubleValue() : 0.0;
                                    String serverStatus = (String) serverCap.get("status");
                                    // New rows take the server's values, and a missing status
                                    // becomes OPEN.
                                    if (serverStatus == null) serverStatus = "OPEN";
                                    
                                    insertStmt.setBigDecimal(2, BigDecimal.valueOf(serverMaxKg));
                                    insertStmt.setBigDecimal(3, BigDecimal.valueOf(serverReservedKg));
                                    insertStmt.setBigDecimal(4, BigDecimal.valueOf(serverRegisteredKg));
                                    insertStmt.setString(5, serverStatus);
                                    insertStmt.executeUpdate();
                                    updatedCount++;
                                }
                            } else {
                                updatedCount++;
                            }
                        }
                    }
                    
                    return new int[]{uploadedCount, updatedCount};
                });
                
                // done() uses this list to redraw the view with the server's data.
                return serverCapacities;
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows anything thrown in doInBackground, such as SQL or date-parse
                    // errors, wrapped in another exception, and the catch below handles it.
                    List<Map<String, Object>> serverCapacities = get();
                    if (serverCapacities == null) {
                        if (!silent) {
                            statusLabel.setText("Fehler beim Laden der Server-Daten");
                        }
                        // This dialog appears in silent mode too; only the status label follows
                        // silent.
                        JOptionPane.showMessageDialog(PanelAdminApi.this,
                            "Fehler beim Laden der Server-Daten",
                            "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    
                    // UI aktualisieren
                    loadLocalCapacities(false, serverCapacities);
                    
                    if (!silent) {
                        statusLabel.setText("Aktualisierung erfolgreich");
                        // The success icon appears only for an explicit refresh.
                        flashAdminApiToolbarRefreshSuccess(capacityRefreshButton, adminApiCapacityRefreshToolbarIcon, adminApiCapacityCheckToolbarIcon);
                    }
                    
                } catch (Exception e) {
                    if (!silent) {
                        statusLabel.setText("Fehler beim Aktualisieren");
                    }
                    logger.logError("Fehler beim Aktualisieren der Produktionstage", e);
                    JOptionPane.showMessageDialog(PanelAdminApi.this,
                        "Fehler beim Aktualisieren. Bitte überprüfen Sie die Verbindung und den API-Key.",
                        "Fehler",
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
    private JPanel buildCapacityDetailSidebar(Color borderColor) {
        JPanel sidebar = new JPanel(new BorderLayout(0, 10));
        sidebar.setOpaque(true);
        sidebar.setBackground(Config.getAppContentBgColor());
        // The 1 px left border separates the sidebar from the content beside it.
        sidebar.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 1, 0, 0, borderColor),
            BorderFactory.createEmptyBorder(14, 14, 14, 14)));
        JLabel detailHeader = new JLabel("DETAIL");
        detailHeader.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
        detailHeader.setForeground(DesignTokens.TEXT_SECONDARY);
        capacityDetailBodyPanel = new JPanel();
        capacityDetailBodyPanel.setLayout(new BoxLayout(capacityDetailBodyPanel, BoxLayout.Y_AXIS));
        capacityDetailBodyPanel.setOpaque(false);
        capacityDetailScroll = new JScrollPane(capacityDetailBodyPanel);
        capacityDetailScroll.setBorder(BorderFactory.createEmptyBorder());
        capacityDetailScroll.getViewport().setBackground(Config.getAppContentBgColor());
        // Without a horizontal scrollbar, the detail content has to fit the sidebar width.
        capacityDetailScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(detailHeader, BorderLayout.NORTH);
        top.add(capacityDetailScroll, BorderLayout.CENTER);
        sidebar.add(top, BorderLayout.CENTER);
        sidebar.add(buildCapacityLegendPanel(borderColor), BorderLayout.SOUTH);
        // This is called last, once capacityDetailBodyPanel and capacityDetailScroll are assigned.
        refreshCapacityDetailFromSelection();
        return sidebar;
    }
    private JPanel buildCapacityLegendPanel(Color borderColor) {
        JPanel wrap = new JPanel();
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
        wrap.setOpaque(false);
        wrap.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor),
            BorderFactory.createEmptyBorder(12, 0, 0, 0)));
        JLabel legTitle = legendCaptionLabel("Legende");
        wrap.add(legTitle);
        wrap.add(Box.createVerticalStrut(8));
        wrap.add(legendStripeRow(JP_API_GREEN, "Offen / buchbar"));
        wrap.add(Box.createVerticalStrut(6));
        wrap.add(legendStripeRow(JP_API_BLUE, "Nur intern"));
        wrap.add(Box.createVerticalStrut(6));
        wrap.add(legendStripeRow(JP_API_GRAY, "Geschlossen"));
        wrap.add(Box.createVerticalStrut(10));
        JLabel ausTitle = legendCaptionLabel("Auslastung");
        wrap.add(ausTitle);
        wrap.add(Box.createVerticalStrut(6));
        wrap.add(legendBarRow(JP_API_GREEN, "niedrig (<60%)"));
        wrap.add(Box.createVerticalStrut(4));
        wrap.add(legendBarRow(JP_API_ORANGE, "mittel (60–90%)"));
        wrap.add(Box.createVerticalStrut(4));
        wrap.add(legendBarRow(JP_API_RED, "hoch (>90%)"));
        return wrap;
    }
    private static JLabel legendCaptionLabel(String text) {
        JLabel l = new JLabel(text);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        l.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
        l.setForeground(DesignTokens.TEXT_SECONDARY);
        return l;
    }
    private static JPanel legendStripeRow(Color stripe, String text) {
        return legendStripeRow(stripe, text, null);
    }
    /**
     * The icon goes between the stripe and the text, and null leaves it out.
     */
    private static JPanel legendStripeRow(Color stripe, String text, Icon legendIcon) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setOpaque(false);
        JPanel s = new JPanel();
        // Equal preferred, minimum and maximum sizes keep the stripe at 4x20 in any layout.
        s.setPreferredSize(new Dimension(4, 20));
        s.setMinimumSize(new Dimension(4, 20));
        s.setMaximumSize(new Dimension(4, 20));
        s.setBackground(stripe);
        JLabel t = new JLabel(text);
        t.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        t.setForeground(DesignTokens.TEXT_PRIMARY);
        row.add(s);
        if (legendIcon != null) {
            row.add(new JLabel(legendIcon));
        }
        row.add(t);
        return row;
    }
    private static JPanel legendBarRow(Color barColor, String text) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setOpaque(false);
        JPanel b = new JPanel();
        // The bar is fixed at 24x4, the same way as the stripe in legendStripeRow.
        b.setPreferredSize(new Dimension(24, 4));
        b.setMinimumSize(new Dimension(24, 4));
        b.setMaximumSize(new Dimension(24, 4));
        b.setBackground(barColor);
        JLabel t = new JLabel(text);
        t.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        t.setForeground(DesignTokens.TEXT_SECONDARY);
        row.add(b);
        row.add(t);
        return row;
    }
    /** Toolbar-Button, Breite an Text angepasst */
    private JButton createCapacityToolbarButton(String text) {
        // The width is 14 px per character, clamped to 110..340. For example, 3 characters give 42
        // and become 110, 12 give 168, and 30 give 420 and become 340.
        int w = Math.max(110, Math.min(340, 14 * text.length()));
        return UIUtils.createStandardAdminButton(text, w);
    }
    private JButton createCapacityToolbarRefreshIconButton(ImageIcon refreshIcon) {
        JButton b = new JButton();
        b.putClientProperty("JButton.buttonType", "toolBarButton");
        b.setText("");
        b.setHorizontalAlignment(SwingConstants.CENTER);
        b.setVerticalAlignment(SwingConstants.CENTER);
        b.setFocusPainted(false);
        b.setMargin(new Insets(4, 6, 4, 6));
        // A passed icon is preferred, otherwise refresh.svg is loaded at 16 px. If both are
        // missing, the button has no icon and shows only its tooltip.
        ImageIcon ic = refreshIcon != null ? refreshIcon : loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/refresh.svg", 16);
        if (ic != null) {
            b.setIcon(ic);
            // Setting the same icon as disabled icon keeps Swing from drawing a greyed copy while
            // the button is disabled.
            b.setDisabledIcon(ic);
        }
        b.setToolTipText("Aktualisieren");
        applyViewModeToggleChrome(b);
        // Preferred, minimum and maximum are equal, so the button stays a fixed 36x36 square.
        int size = 36;
        b.setPreferredSize(new Dimension(size, size));
        b.setMinimumSize(new Dimension(size, size));
        b.setMaximumSize(new Dimension(size, size));
        return b;
    }
    /** Schrift und abgerundeter Filterstil für die Jahr/Monat-Auswahl. */
    private static void styleAdminApiPeriodFilterCombos(JComboBox<?> yearCombo, JComboBox<?> monthCombo) {
        Font font = Config.getAppTextFont();
        // A null combo skips the font but is still passed to the rounded style.
        if (yearCombo != null) yearCombo.setFont(font);
        if (monthCombo != null) monthCombo.setFont(font);
        UIUtils.applyRoundedFilterFieldStyle(yearCombo, monthCombo);
    }
    /** Toolbar Aktualisieren: zeigt für 3 Sekunden das Erfolgssymbol. */
    private void flashAdminApiToolbarRefreshSuccess(JButton button, ImageIcon refreshIcon, ImageIcon checkIcon) {
        // Does nothing unless the button and both icons are present.
        if (button == null || refreshIcon == null || checkIcon == null) return;
        button.setIcon(checkIcon);
        button.setDisabledIcon(checkIcon);
        // The timer fires on the event thread and runs once. Each call starts its own timer, so an
        // earlier timer can restore the refresh icon before a later flash's 3 seconds are up.
        Timer restore = new Timer(ADMIN_API_REFRESH_OK_FLASH_MS, ev -> {
            button.setIcon(refreshIcon);
            button.setDisabledIcon(refreshIcon);
        });
        restore.setRepeats(false);
        restore.start();
    }
    private static ImageIcon loadAdminApiViewModeSvgIcon(String resource, int size) {
        return SvgLoader.loadSvgIcon(resource, size);
    }
    /**
     * The single-size loader is tried first, and the general loader is the fallback.
     */
    private static ImageIcon loadAdminApiViewModeSvgIconSingle(String resource, int size) {
        ImageIcon single = SvgLoader.loadSvgIconSingle(resource, size, size);
        if (single != null) return single;
        return loadAdminApiViewModeSvgIcon(resource, size);
    }
    /** Link-Button, der zum angegebenen Tab wechselt (Standard-Icon: info.svg). */
    private JButton createSetupWizardTabLinkButton(String linkText, int tabIndex) {
        return createSetupWizardTabLinkButton(linkText, tabIndex, "/rsc/Icon/svg/info.svg");
    }
    /** Wie {@link #createSetupWizardTabLinkButton} mit anpassbarem Icon vor dem Text. */
    private JButton createSetupWizardTabLinkButton(String linkText, int tabIndex, String iconResource) {
        JButton tabLink = new JButton(linkText);
        tabLink.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        tabLink.setForeground(JP_CONNECT_BLUE);
        tabLink.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        tabLink.setContentAreaFilled(false);
        tabLink.setBorderPainted(false);
        tabLink.setFocusPainted(false);
        tabLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        tabLink.setHorizontalAlignment(SwingConstants.LEFT);
        ImageIcon linkIc = loadAdminApiViewModeSvgIconSingle(iconResource, 16);
        if (linkIc != null) {
            tabLink.setIcon(linkIc);
            tabLink.setIconTextGap(8);
            tabLink.setHorizontalTextPosition(SwingConstants.RIGHT);
            tabLink.setVerticalTextPosition(SwingConstants.CENTER);
        }
        // tabbedPane is read at click time, so it may be assigned after this button is built.
        // tabIndex is not checked here.
        tabLink.addActionListener(e -> tabbedPane.setSelectedIndex(tabIndex));
        return tabLink;
    }
    /** Info-Box mit Info-SVG und HTML-Text. */
    private JPanel createSetupWizardInfoHintPanel(String htmlBody) {
        JPanel box = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        box.setOpaque(true);
        box.setBackground(JP_CONNECT_INFO_BG);
        box.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(JP_CONNECT_INFO_BORDER, 1),
            BorderFactory.createEmptyBorder(10, 12, 10, 12)));
        ImageIcon infoIc = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/info.svg", 16);
        if (infoIc != null) {
            box.add(new JLabel(infoIc));
        }
        // htmlBody is inserted as is, so markup in it renders and it must be a valid HTML
        // fragment. The inline style sets size and colour over the label font.
        JLabel text = new JLabel("<html><body style='font-size:12px;color:#0C447C;line-height:1.6'>" + htmlBody + "</body></html>");
        text.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        box.add(text);
        return box;
    }

    /** Entfernen-Button mit Papierkorb-Icon (Fallback: ✕). */
    private JButton createSetupWizardRemoveIconButton(String toolTipText, ActionListener action) {
        JButton btn = new JButton();
        btn.setText("");
        // If the SVG cannot be loaded, a ✕ character is shown instead.
        ImageIcon trashIc = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/trash.svg", 16);
        if (trashIc != null) {
            btn.setIcon(trashIc);
            // Using the same icon for the disabled state stops Swing from drawing its own
            // greyed-out version.
            btn.setDisabledIcon(trashIc);
        } else {
            btn.setText("\u2715");
            btn.setFont(btn.getFont().deriveFont(Font.PLAIN, 14f));
        }
        btn.setForeground(DesignTokens.TEXT_SECONDARY);
        btn.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        btn.setContentAreaFilled(false);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setToolTipText(toolTipText);
        btn.addActionListener(action);
        return btn;
    }

    /** Icon-Schalter Listen-/Kalenderansicht (Kapazitäten und Abholungen online). */
    private JButton createViewModeToggleButton(Runnable onToggle) {
        JButton b = new JButton();
        b.setText("");
        b.setHorizontalAlignment(SwingConstants.CENTER);
        b.setVerticalAlignment(SwingConstants.CENTER);
        b.setFocusPainted(false);
        b.setRolloverEnabled(true);
        b.setMargin(new Insets(4, 6, 4, 6));
        // The button itself keeps no mode. The callback decides what to switch.
        b.addActionListener(e -> onToggle.run());
        return b;
    }

    private static void applyViewModeToggleChrome(JButton b) {
        // App-Inhaltshintergrund (Theme) mit kräftigem Rahmen.
        b.setBackground(Config.getAppContentBgColor());
        b.setForeground(DesignTokens.TEXT_SECONDARY);
        b.setOpaque(true);
        b.setContentAreaFilled(true);
        b.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1));
    }

    private void refreshCapacityViewModeToggleButton() {
        if (capacityViewModeButton == null) {
            return;
        }
        ImageIcon ic = capacityCalendarMode ? capacityViewCalendarIconNormal : capacityViewListIconNormal;
        // If the icon did not load, the previous icon stays. The tooltip names the current view
        // and what a click switches to.
        if (ic != null) {
            capacityViewModeButton.setIcon(ic);
            capacityViewModeButton.setDisabledIcon(ic);
        }
        capacityViewModeButton.setToolTipText(
                capacityCalendarMode
                        ? "Kalenderansicht – Klick für Listenansicht"
                        : "Listenansicht – Klick für Kalenderansicht");
        applyViewModeToggleChrome(capacityViewModeButton);
        // Setting preferred, minimum and maximum size keeps the button a fixed 36×36 square in any
        // layout.
        final int size = 36;
        capacityViewModeButton.setPreferredSize(new Dimension(size, size));
        capacityViewModeButton.setMinimumSize(new Dimension(size, size));
        capacityViewModeButton.setMaximumSize(new Dimension(size, size));
    }

    private void refreshSignupsViewModeToggleButton() {
        if (signupsViewModeButton == null) {
            return;
        }
        ImageIcon ic = signupsCalendarMode ? signupsViewCalendarIconNormal : signupsViewListIconNormal;
        if (ic != null) {
            signupsViewModeButton.setIcon(ic);
            signupsViewModeButton.setDisabledIcon(ic);
        }
        signupsViewModeButton.setToolTipText(
                signupsCalendarMode
                        ? "Kalenderansicht – Klick für Listenansicht"
                        : "Listenansicht – Klick für Kalenderansicht");
        applyViewModeToggleChrome(signupsViewModeButton);
        final int size = 36;
        signupsViewModeButton.setPreferredSize(new Dimension(size, size));
        signupsViewModeButton.setMinimumSize(new Dimension(size, size));
        signupsViewModeButton.setMaximumSize(new Dimension(size, size));
    }

    /** Blauer Aktivzustand, sonst neutrale Darstellung. */
    private static void applyCapacityViewToggleStyle(JButton b, boolean active) {
        Color blue = JP_API_BLUE;
        if (active) {
            b.setBackground(blue);
            b.setForeground(Color.WHITE);
            b.setOpaque(true);
            b.setContentAreaFilled(true);
            b.setBorder(BorderFactory.createLineBorder(blue, 1));
        } else {
            b.setBackground(Config.getAppContentBgColor());
            b.setForeground(DesignTokens.TEXT_SECONDARY);
            b.setOpaque(true);
            b.setContentAreaFilled(true);
            b.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1));
        }
    }

    /**
     * Umschalter Liste / Kalender.
     */
    private void setCapacityCalendarMode(boolean calendar) {
        capacityCalendarMode = calendar;
        if (!calendar) {
            // A day chosen in the calendar has no meaning in the list, so leaving the calendar
            // clears it.
            capacityCalendarSelectedFreeDay = null;
        }
        refreshCapacityViewModeToggleButton();
        // List mode hides columns 3, 7 and 8; calendar mode shows them again.
        applyCapacityListColumnVisibilityForMockup(!calendar);
        if (capacityViewSwitchLayout != null && capacityViewSwitchCard != null) {
            capacityViewSwitchLayout.show(capacityViewSwitchCard, calendar ? "calendar" : "table");
        }
        if (capacityCalendarPanel != null) {
            capacityCalendarPanel.revalidate();
            capacityCalendarPanel.repaint();
        }
        // The filter runs after the mode is stored, because it depends on the current view. The
        // past-day toggle is updated last for the same reason.
        applyCapacitiesFilter();
        updateCapacityPastToggleState();
    }

    private void updateCapacityPastToggleState() {
        if (capacityTogglePastButton == null) {
            return;
        }
        final boolean apiOk = AdminApiConfig.isAdminApiKeyVerified();
        // Without a verified admin API key the button is disabled with no tooltip, whatever the
        // view.
        if (!apiOk) {
            capacityTogglePastButton.setEnabled(false);
            capacityTogglePastButton.setToolTipText(null);
            return;
        }
        if (capacityCalendarMode) {
            capacityTogglePastButton.setEnabled(false);
            capacityTogglePastButton.setToolTipText(
                    "In der Kalenderansicht werden vergangene Produktionstage immer angezeigt.");
        } else {
            capacityTogglePastButton.setEnabled(true);
            capacityTogglePastButton.setToolTipText(null);
        }
    }

    /** Schmale Liste: Spalten 3, 7 und 8 ausblenden, sonst wieder mit Standardbreite einblenden. */
    private void applyCapacityListColumnVisibilityForMockup(boolean slimList) {
        if (localCapacityTable == null) {
            return;
        }
        // Each pair is {column index, preferred width when shown}. The table must have at least 9
        // columns.
        final int[][] cols = { {3, 96}, {7, 130}, {8, 150} };
        for (int[] c : cols) {
            TableColumn col = localCapacityTable.getColumnModel().getColumn(c[0]);
            if (slimList) {
                // Min is lowered before max, so a max of 0 never falls below the min.
                col.setMinWidth(0);
                col.setMaxWidth(0);
                col.setWidth(0);
                col.setPreferredWidth(0);
            } else {
                // Max is raised before min and preferred width are set. Otherwise TableColumn
                // would clamp the restored widths to the old max of 0.
                col.setMaxWidth(Integer.MAX_VALUE);
                col.setMinWidth(40);
                col.setPreferredWidth(c[1]);
            }
        }
    }

    /** Monat-Kombo zeigt nur den Monatsnamen (Jahreszahl steht in der Jahr-Kombo). */
    private static String formatCapacityMonthComboLabel(String key) {
        if ("__ALL__".equals(key)) {
            return "Alle Monate";
        }
        // The key must be yyyy-MM, otherwise YearMonth.parse throws. The label is the German short
        // month name only.
        YearMonth ym = YearMonth.parse(key);
        return ym.atDay(1).format(DateTimeFormatter.ofPattern("MMM", Locale.GERMAN));
    }

    /** Jahr-Kombo: einzelnes Kalenderjahr. */
    private static String formatCapacityYearComboLabel(String key) {
        return key;
    }

    /** Vorherige Monatsauswahl plausibel ins gewählte Jahr übernehmen. */
    private static int resolveAdminApiMonthComboRestoreIndex(List<String> keysOut,
            String previousMonthKey, int selectedYear, boolean explicitAllMonthsChoice) {
        // „Alle Monate“ bleibt nur, wenn der Nutzer die Zeile explizit gewählt hat (nicht Sentinel).
        int restore;
        // A remembered "All months" (__ALL__) is kept only if the user picked it. Otherwise the
        // same month is tried in the newly selected year, e.g. previous "2024-03" with selected
        // year 2025 gives index 3 for "2025-03" (index 0 is __ALL__). Then the current month is
        // tried, and finally index 0.
        if ("__ALL__".equals(previousMonthKey)) {
            restore = explicitAllMonthsChoice ? keysOut.indexOf("__ALL__") : -1;
        } else {
            restore = keysOut.indexOf(previousMonthKey);
            if (restore < 0 && previousMonthKey != null && !previousMonthKey.isEmpty()) {
                try {
                    YearMonth prevYm = YearMonth.parse(previousMonthKey);
                    // A key that is not in yyyy-MM form makes YearMonth.parse throw. That is
                    // ignored and restore stays negative, so the next fallbacks apply.
                    restore = keysOut.indexOf(YearMonth.of(selectedYear, prevYm.getMonthValue()).toString());
                } catch (Exception ignore) {
                }
            }
        }
        if (restore < 0) {
            YearMonth nowYm = YearMonth.now();
            // The current month is only a fallback when the selected year is the current year,
            // because the list holds only the selected year's months.
            if (nowYm.getYear() == selectedYear) {
                restore = keysOut.indexOf(nowYm.toString());
            }
        }
        if (restore < 0) {
            restore = 0;
        }
        return restore;
    }

    private static String defaultAdminApiYearKey() {
        return String.valueOf(LocalDate.now().getYear());
    }

    private String getSelectedCapacityYearKey() {
        if (capacityYearFilterCombo == null || capacityYearComboKeys.isEmpty()) {
            // With no combo, no keys or no valid selection, the current year is used.
            return defaultAdminApiYearKey();
        }
        final int i = capacityYearFilterCombo.getSelectedIndex();
        if (i < 0 || i >= capacityYearComboKeys.size()) {
            return defaultAdminApiYearKey();
        }
        return capacityYearComboKeys.get(i);
    }

    private String getSelectedSignupYearKey() {
        if (signupsYearFilterCombo == null || signupsYearComboKeys.isEmpty()) {
            return defaultAdminApiYearKey();
        }
        final int i = signupsYearFilterCombo.getSelectedIndex();
        if (i < 0 || i >= signupsYearComboKeys.size()) {
            return defaultAdminApiYearKey();
        }
        return signupsYearComboKeys.get(i);
    }

    private void rebuildCapacityYearFilterOptions() {
        if (capacityYearFilterCombo == null || localCapacityTableModel == null) {
            return;
        }
        // The previous key must be read before removeAllItems, because clearing the combo changes
        // its selected index.
        final String previous = getSelectedCapacityYearKey();
        final TreeSet<Integer> yearsAsc = new TreeSet<>();
        final String datePattern = Config.getDateFormatPattern();
        final DateTimeFormatter fmt = DateTimeFormatter.ofPattern(datePattern);
        // Years before (current year − 9) from table rows are ignored. The current and the next
        // year are always offered, even when there are no rows.
        final int minYear = LocalDate.now().getYear() - 9;
        final int yNowCap = LocalDate.now().getYear();
        yearsAsc.add(yNowCap);
        yearsAsc.add(yNowCap + 1);
        for (int r = 0; r < localCapacityTableModel.getRowCount(); r++) {
            try {
                // Column 1 must hold the date in Config's date pattern. Rows that fail to parse
                // add no year.
                final LocalDate d = LocalDate.parse(String.valueOf(localCapacityTableModel.getValueAt(r, 1)), fmt);
                final int y = d.getYear();
                if (y >= minYear) {
                    yearsAsc.add(y);
                }
            } catch (Exception ignore) {
            }
        }
        // The flag tells the combo listeners to ignore the selection events caused by clearing and
        // refilling the combo. The finally block resets it even if something throws.
        adminApiPeriodComboProgrammatic = true;
        try {
            capacityYearFilterCombo.removeAllItems();
            capacityYearComboKeys.clear();
            // Years are listed newest first. The current year is always in the list, so the
            // restore below never falls back to the -1 branch.
            for (Integer y : yearsAsc.descendingSet()) {
                final String k = String.valueOf(y);
                capacityYearComboKeys.add(k);
                capacityYearFilterCombo.addItem(formatCapacityYearComboLabel(k));
            }
            final String cyPick = defaultAdminApiYearKey();
            int restore = capacityYearComboKeys.indexOf(previous);
            if (restore < 0) {
                restore = capacityYearComboKeys.indexOf(cyPick);
            }
            capacityYearFilterCombo.setSelectedIndex(restore >= 0 ? restore : 0);
        } finally {
            adminApiPeriodComboProgrammatic = false;
        }
    }

    private void rebuildSignupYearFilterOptions() {
        if (signupsYearFilterCombo == null || onlineSignupsTableModel == null) {
            return;
        }
        final String previous = getSelectedSignupYearKey();
        final TreeSet<Integer> yearsAsc = new TreeSet<>();
        final String datePattern = Config.getDateFormatPattern();
        final DateTimeFormatter fmt = DateTimeFormatter.ofPattern(datePattern);
        final int minYear = LocalDate.now().getYear() - 9;
        final int syNow = LocalDate.now().getYear();
        yearsAsc.add(syNow);
        yearsAsc.add(syNow + 1);
        for (int r = 0; r < onlineSignupsTableModel.getRowCount(); r++) {
            try {
                // For sign-ups, the date is read from column 2.
                final LocalDate d = LocalDate.parse(String.valueOf(onlineSignupsTableModel.getValueAt(r, 2)), fmt);
                final int y = d.getYear();
                if (y >= minYear) {
                    yearsAsc.add(y);
                }
            } catch (Exception ignore) {
            }
        }
        // Same guard as for the capacity years, so listeners ignore the rebuild.
        adminApiPeriodComboProgrammatic = true;
        try {
            signupsYearFilterCombo.removeAllItems();
            signupsYearComboKeys.clear();
            for (Integer y : yearsAsc.descendingSet()) {
                final String k = String.valueOf(y);
                signupsYearComboKeys.add(k);
                signupsYearFilterCombo.addItem(formatCapacityYearComboLabel(k));
            }
            final String cyPick = defaultAdminApiYearKey();
            int restore = signupsYearComboKeys.indexOf(previous);
            if (restore < 0) {
                restore = signupsYearComboKeys.indexOf(cyPick);
            }
            signupsYearFilterCombo.setSelectedIndex(restore >= 0 ? restore : 0);
        } finally {
            adminApiPeriodComboProgrammatic = false;
        }
    }

    private void syncCapacityYearComboFromMonthSelection() {
        if (capacityYearFilterCombo == null) {
            return;
        }
        final String mk = getSelectedCapacityMonthKey();
        adminApiPeriodComboProgrammatic = true;
        try {
            // Sentinel „Alle Monate“: Jahr-Auswahl nicht überschreiben.
            if (!"__ALL__".equals(mk)) {
                final int y = YearMonth.parse(mk).getYear();
                final String yk = String.valueOf(y);
                int idx = capacityYearComboKeys.indexOf(yk);
                // If the month's year is missing, the year list is rebuilt and checked again. If
                // it is still missing, the year selection is left unchanged.
                if (idx < 0) {
                    rebuildCapacityYearFilterOptions();
                    idx = capacityYearComboKeys.indexOf(yk);
                }
                if (idx >= 0) {
                    capacityYearFilterCombo.setSelectedIndex(idx);
                }
            }
            // The year combo is re-enabled on every call, including when "All months" is selected.
            capacityYearFilterCombo.setEnabled(true);
        } finally {
            adminApiPeriodComboProgrammatic = false;
        }
    }

    private void syncSignupYearComboFromMonthSelection() {
        if (signupsYearFilterCombo == null) {
            return;
        }
        final String mk = getSelectedSignupMonthKey();
        adminApiPeriodComboProgrammatic = true;
        try {
            // Sentinel „Alle Monate“: Jahr-Auswahl nicht überschreiben.
            if (!"__ALL__".equals(mk)) {
                final int y = YearMonth.parse(mk).getYear();
                final String yk = String.valueOf(y);
                int idx = signupsYearComboKeys.indexOf(yk);
                if (idx < 0) {
                    rebuildSignupYearFilterOptions();
                    idx = signupsYearComboKeys.indexOf(yk);
                }
                if (idx >= 0) {
                    signupsYearFilterCombo.setSelectedIndex(idx);
                }
            }
            signupsYearFilterCombo.setEnabled(true);
        } finally {
            adminApiPeriodComboProgrammatic = false;
        }
    }

    private String getSelectedCapacityMonthKey() {
        if (capacityMonthFilterCombo == null || capacityMonthComboKeys.isEmpty()) {
            // With no combo, no keys or no valid selection, the result is the "All months"
            // sentinel.
            return "__ALL__";
        }
        final int i = capacityMonthFilterCombo.getSelectedIndex();
        if (i < 0 || i >= capacityMonthComboKeys.size()) {
            return "__ALL__";
        }
        return capacityMonthComboKeys.get(i);
    }

    private void rebuildCapacityMonthFilterOptions() {
        if (capacityMonthFilterCombo == null || localCapacityTableModel == null) {
            return;
        }
        // The month key is captured before the combo is cleared, so it can be restored afterwards.
        final String previous = getSelectedCapacityMonthKey();
        int yearForList;
        try {
            // A year key that is not a number falls back to the current year.
            yearForList = Integer.parseInt(getSelectedCapacityYearKey());
        } catch (NumberFormatException e) {
            yearForList = LocalDate.now().getYear();
        }
        adminApiPeriodComboProgrammatic = true;
        try {
            capacityMonthFilterCombo.removeAllItems();
            capacityMonthComboKeys.clear();
            // __ALL__ is always index 0, followed by the 12 months of the selected year, 13
            // entries in total. A restore fallback of 0 therefore means "All months".
            capacityMonthComboKeys.add("__ALL__");
            capacityMonthFilterCombo.addItem(formatCapacityMonthComboLabel("__ALL__"));
            for (int m = 1; m <= 12; m++) {
                final String k = YearMonth.of(yearForList, m).toString();
                capacityMonthComboKeys.add(k);
                capacityMonthFilterCombo.addItem(formatCapacityMonthComboLabel(k));
            }
            final int restore = resolveAdminApiMonthComboRestoreIndex(capacityMonthComboKeys, previous, yearForList,
                    capacityMonthExplicitAllMonths);
            capacityMonthFilterCombo.setSelectedIndex(restore);
        } finally {
            adminApiPeriodComboProgrammatic = false;
        }
        // The year options are rebuilt after the months, and then the year combo is aligned with
        // the restored month's year.
        rebuildCapacityYearFilterOptions();
        syncCapacityYearComboFromMonthSelection();
    }

    /** Streifenfarbe: „Offen“ grün, „Nur intern“ blau, sonst grau. */
    private static Color capacityStripeColorForAvailabilityDisplay(String availabilityDisplay) {
        // The comparison is exact and case-sensitive; any other text gets grey.
        if ("Offen".equals(availabilityDisplay)) {
            return JP_API_GREEN;
        }
        if ("Nur intern".equals(availabilityDisplay)) {
            return JP_API_BLUE;
        }
        return JP_API_GRAY;
    }

    /** Balkenfarbe der Auslastung: ab 90 % rot, ab 60 % orange, sonst grün. */
    private static Color capacityLoadBarColorForPercent(double pct) {
        // The thresholds are inclusive: exactly 90.0 is red and exactly 60.0 is orange.
        if (pct >= 90.0) {
            return JP_API_RED;
        }
        if (pct >= 60.0) {
            return JP_API_ORANGE;
        }
        return JP_API_GREEN;
    }

    /** Auslastung gesamt für den Balken (Anteil genutzter Kilo an der Abgabe-Kapazität). */
    private static int capacityUtilizationPercentForDisplay(double maxKg, double resKg, double anmKg) {
        // A max of zero or less gives 0 %, which avoids dividing by zero.
        if (maxKg <= 0) {
            return 0;
        }
        final double used = resKg + anmKg;
        // The sum of reserved and signed-up kilos is used. Example: max 1000, res 400, anm 250
        // gives 65. Overbooking is capped, so 1200 used also gives 100.
        return (int) Math.min(100, Math.round(used / maxKg * 100.0));
    }

    private static double parseCapacityCellDouble(Object v) {
        if (v == null) {
            return 0.0;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        try {
            // Apostrophes are stripped as thousands separators, so "1'250" becomes 1250. Other
            // text that does not parse yields 0.0, as does null.
            return Double.parseDouble(v.toString().replace("'", "").trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private static String formatCapacityKgDeCH(double kg) {
        // Uses Locale.GERMANY grouping with no decimals, e.g. 1250.4 becomes "1.250".
        return String.format(Locale.GERMANY, "%,.0f", kg);
    }

    private static boolean isOnlineCapacityStatusDeleted(String status) {
        // The match is case-insensitive and ignores surrounding spaces. Null counts as not
        // deleted.
        return status != null && "DELETED".equalsIgnoreCase(status.trim());
    }

    /**
     * Marks a production day as deleted, first in the local database and then, if an API key is
     * entered, on the server. The local update is never rolled back: a failed server call only
     * shows a warning. The table is reloaded on every path after a successful database step.
     */
    private void performSoftDeleteLocalCapacityAtModelRow(int modelRow) {
        Object serverSyncCol = localCapacityTableModel.getValueAt(modelRow, 7);
        // Rows marked "Nur auf Server" have no local record, so the update below would match
        // nothing. Column 7 holds this sync state.
        if (serverSyncCol != null && "Nur auf Server".equals(serverSyncCol.toString().trim())) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Dieser Produktionstag ist nur auf dem Server gespeichert, nicht lokal in der Datenbank.\n\n" +
                "Nach Implementierung der API (Status DELETED) können Sie den Eintrag dort entfernen oder zuerst „Aktualisieren“ nutzen.",
                "Nur auf Server", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Object idObj = localCapacityTableModel.getValueAt(modelRow, 0);
        // The ID cell may hold a Number or another value. Other values go through
        // parseCapacityCellDouble and are truncated to a long.
        long capacityId = idObj instanceof Number ? ((Number) idObj).longValue() : (long) parseCapacityCellDouble(idObj);
        String dateStr = String.valueOf(localCapacityTableModel.getValueAt(modelRow, 1));
        LocalDate dayDate;
        try {
            // Column 1 holds the date in the configured display pattern, not ISO. The same pattern
            // must be used here, or every delete stops with the format error.
            dayDate = LocalDate.parse(dateStr.trim(), DateTimeFormatter.ofPattern(Config.getDateFormatPattern()));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Ungültiges Datumsformat in der Tabelle.",
                "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The server call and the sync-time update both key the day by its ISO date.
        String dayDateIso = dayDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
            "Produktionstag " + dateStr + " wirklich entfernen?\n\n" +
            "Der Tag wird als gelöscht markiert (Status DELETED), Kapazitätswerte werden auf 0 gesetzt und die Sync-Zeit zurückgesetzt. Er erscheint nicht mehr in dieser Übersicht.",
            "Löschen bestätigen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        try (Connection conn = DBManager.getConnection()) {
            // The status test ignores case and surrounding spaces and treats NULL as empty, so a
            // row already DELETED is never updated twice. Clearing Last_Sync_At marks the row as
            // not yet synced.
            String upd = "UPDATE Tabelle_Online_Capacity SET Max_Kg = 0, Reserved_Local_Kg = 0, Registered_Kg = 0, Status = ?, Last_Sync_At = NULL, Updated_At = CURRENT_TIMESTAMP " +
                "WHERE Online_Capacity_ID = ? AND UPPER(TRIM(COALESCE(Status, ''))) <> ?";
            try (PreparedStatement ps = conn.prepareStatement(upd)) {
                ps.setString(1, "DELETED");
                ps.setLong(2, capacityId);
                ps.setString(3, "DELETED");
                int n = ps.executeUpdate();
                // Zero rows means the ID is gone or the row was already deleted. The reload drops
                // the stale row from the view.
                if (n == 0) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Eintrag konnte nicht entfernt werden (nicht gefunden oder bereits entfernt).",
                        "Hinweis", JOptionPane.INFORMATION_MESSAGE);
                    loadLocalCapacities();
                    return;
                }
            }
        } catch (Exception ex) {
            logger.logError("Soft-Delete Produktionstag fehlgeschlagen", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Speichern.", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // With no API key the server step is skipped without any message, so the day stays deleted
        // only locally.
        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
        if (!apiKey.isEmpty()) {
            Map<String, Object> result = adminApiService.softDeleteCapacity(dayDateIso, apiKey);
            if (result != null) {
                // The sync time is stamped only when the server returns a result.
                connectorService.updateLocalCapacitySyncTime(dayDateIso);
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Lokal entfernt, die Übernahme auf den Server ist fehlgeschlagen. Bitte später „Aktualisieren“ ausführen.",
                    "Synchronisation", JOptionPane.WARNING_MESSAGE);
            }
        }
        loadLocalCapacities();
    }

    /**
     * Rebuilds the detail pane. In calendar mode with a free day picked, it shows the "add" view.
     * Otherwise it shows the selected table row, or a hint when nothing is selected.
     */
    private void refreshCapacityDetailFromSelection() {
        if (capacityDetailBodyPanel == null) return;
        capacityDetailBodyPanel.removeAll();

        if (capacityCalendarMode && capacityCalendarSelectedFreeDay != null) {
            Map<LocalDate, Integer> dayIdx = buildVisibleCapacityDayMap();
            Integer existingMr = dayIdx.get(capacityCalendarSelectedFreeDay);
            // The picked day already has a production day. The free-day state is cleared and that
            // row is selected, so the recursive call takes the row branch and ends. If the row is
            // filtered out of the view, convertRowIndexToView gives -1 and the call shows the
            // no-selection hint.
            if (existingMr != null) {
                capacityCalendarSelectedFreeDay = null;
                if (localCapacityTable != null) {
                    int vr = localCapacityTable.convertRowIndexToView(existingMr);
                    if (vr >= 0) {
                        localCapacityTable.getSelectionModel().setSelectionInterval(vr, vr);
                    }
                }
                refreshCapacityDetailFromSelection();
                return;
            }

            LocalDate d = capacityCalendarSelectedFreeDay;
            String dateDisplay = Config.formatDateForDisplay(d);
            // This always evaluates to 264 px.
            int detailInnerMaxW = Math.max(160, 264);

            JPanel headerStripe = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            headerStripe.setOpaque(false);
            headerStripe.setAlignmentX(Component.LEFT_ALIGNMENT);
            JPanel stripeBar = new JPanel();
            stripeBar.setPreferredSize(new Dimension(4, 32));
            stripeBar.setBackground(SIGNUP_CAL_STRIPE_LOCAL);
            JPanel titles = new JPanel(new GridLayout(2, 1, 0, 2));
            titles.setOpaque(false);
            JLabel t1 = new JLabel("Kein Produktionstag");
            t1.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 14f));
            JLabel t2 = new JLabel(dateDisplay);
            t2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
            t2.setForeground(DesignTokens.TEXT_SECONDARY);
            titles.add(t1);
            titles.add(t2);
            headerStripe.add(stripeBar);
            headerStripe.add(titles);
            capacityDetailBodyPanel.add(headerStripe);
            capacityDetailBodyPanel.add(Box.createVerticalStrut(10));

            JTextArea hint = new JTextArea("Für dieses Datum ist kein Produktionstag angelegt.");
            hint.setLineWrap(true);
            hint.setWrapStyleWord(true);
            hint.setEditable(false);
            hint.setFocusable(false);
            hint.setOpaque(false);
            hint.setBorder(BorderFactory.createEmptyBorder());
            hint.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
            hint.setForeground(DesignTokens.TEXT_SECONDARY);
            hint.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The text area needs a width before getPreferredSize, so that it wraps the text and
            // reports the height of the wrapped lines. Without the width it reports one long line.
            hint.setSize(detailInnerMaxW, Short.MAX_VALUE);
            Dimension hintPref = hint.getPreferredSize();
            hint.setPreferredSize(new Dimension(detailInnerMaxW, hintPref.height));
            hint.setMaximumSize(new Dimension(detailInnerMaxW, hintPref.height));
            capacityDetailBodyPanel.add(hint);
            capacityDetailBodyPanel.add(Box.createVerticalStrut(14));

            JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            btnRow.setOpaque(false);
            btnRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            btnRow.setMaximumSize(new Dimension(detailInnerMaxW, 40));
            // The button is capped at 200 px inside the 264 px column.
            int addBtnW = Math.min(200, detailInnerMaxW);
            JButton addBtn = UIUtils.createStandardAdminButton("Hinzufügen", addBtnW);
            LocalDate dayForAdd = d;
            // isBefore excludes today, so a day can still be added on the current date.
            boolean pastDay = dayForAdd.isBefore(LocalDate.now());
            addBtn.setEnabled(!pastDay);
            if (pastDay) {
                addBtn.setToolTipText("Produktionstage in der Vergangenheit können nicht angelegt werden.");
            }
            addBtn.addActionListener(e -> showAddLocalCapacityDialog(dayForAdd));
            btnRow.add(addBtn);
            capacityDetailBodyPanel.add(btnRow);

            capacityDetailBodyPanel.revalidate();
            capacityDetailBodyPanel.repaint();
            if (capacityCalendarPanel != null) {
                capacityCalendarPanel.repaint();
            }
            return;
        }

        int sel = localCapacityTable != null ? localCapacityTable.getSelectedRow() : -1;
        if (sel < 0) {
            JLabel hint = new JLabel("Tag auswählen für Details.");
            hint.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC, 13f));
            hint.setForeground(DesignTokens.TEXT_SECONDARY);
            hint.setAlignmentX(Component.LEFT_ALIGNMENT);
            capacityDetailBodyPanel.add(hint);
            capacityDetailBodyPanel.revalidate();
            capacityDetailBodyPanel.repaint();
            if (capacityCalendarPanel != null) {
                capacityCalendarPanel.repaint();
            }
            return;
        }
        // The table may be sorted or filtered. Model values must be read through the model index.
        int modelRow = localCapacityTable.convertRowIndexToModel(sel);
        Object idObj = localCapacityTableModel.getValueAt(modelRow, 0);
        long id = idObj instanceof Number ? ((Number) idObj).longValue() : (long) parseCapacityCellDouble(idObj);
        String dateDisplay = String.valueOf(localCapacityTableModel.getValueAt(modelRow, 1));
        // Columns 2 to 5 hold max, reserved, registered and available kg. Column 6 holds the
        // availability text.
        double maxKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(modelRow, 2));
        double resKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(modelRow, 3));
        double anmKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(modelRow, 4));
        double verfKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(modelRow, 5));
        String availability = String.valueOf(localCapacityTableModel.getValueAt(modelRow, 6));
        Color stripe = capacityStripeColorForAvailabilityDisplay(availability);

        JPanel headerStripe = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        headerStripe.setOpaque(false);
        headerStripe.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel stripeBar = new JPanel();
        stripeBar.setPreferredSize(new Dimension(4, 32));
        stripeBar.setBackground(stripe);
        JPanel titles = new JPanel(new GridLayout(2, 1, 0, 2));
        titles.setOpaque(false);
        JLabel t1 = new JLabel("Tag #" + id);
        t1.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 14f));
        JLabel t2 = new JLabel(dateDisplay);
        t2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        t2.setForeground(DesignTokens.TEXT_SECONDARY);
        titles.add(t1);
        titles.add(t2);
        headerStripe.add(stripeBar);
        headerStripe.add(titles);
        capacityDetailBodyPanel.add(headerStripe);
        capacityDetailBodyPanel.add(Box.createVerticalStrut(10));

        capacityDetailBodyPanel.add(detailKeyValueRow("Verfügbarkeit", availabilityBadge(availability)));
        capacityDetailBodyPanel.add(detailKeyValueRow("Max. Kapazität", formatCapacityKgDeCH(maxKg) + " kg", false));
        capacityDetailBodyPanel.add(detailKeyValueRow("Reserviert", formatCapacityKgDeCH(resKg) + " kg", false));
        capacityDetailBodyPanel.add(detailKeyValueRow("Angemeldet", formatCapacityKgDeCH(anmKg) + " kg", false));
        // An available value of zero or below is shown in the danger colour.
        capacityDetailBodyPanel.add(detailKeyValueRow("Verfügbar", formatCapacityKgDeCH(verfKg) + " kg", verfKg <= 0));

        int pct = capacityUtilizationPercentForDisplay(maxKg, resKg, anmKg);
        Color barCol = capacityLoadBarColorForPercent(pct);
        JLabel ausLabel = new JLabel("Auslastung");
        ausLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        ausLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        ausLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        capacityDetailBodyPanel.add(Box.createVerticalStrut(6));
        capacityDetailBodyPanel.add(ausLabel);
        JProgressBar bar = new JProgressBar(0, 100);
        bar.setValue(pct);
        bar.setStringPainted(false);
        bar.setForeground(barCol);
        bar.setBackground(JP_API_BAR_BG);
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 8));
        bar.setPreferredSize(new Dimension(200, 8));
        capacityDetailBodyPanel.add(bar);
        JLabel pctLab = new JLabel(pct + "%");
        pctLab.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        pctLab.setForeground(barCol);
        pctLab.setAlignmentX(Component.LEFT_ALIGNMENT);
        capacityDetailBodyPanel.add(pctLab);

        capacityDetailBodyPanel.add(Box.createVerticalStrut(10));
        JPanel btnRow = new JPanel(new GridLayout(1, 2, 6, 0));
        btnRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        JButton edit = UIUtils.createStandardAdminButton("Bearbeiten", 120);
        edit.addActionListener(e -> editSelectedLocalCapacity());
        JButton del = UIUtils.createStandardAdminButton("Löschen", 120);
        del.setEnabled(true);
        del.setToolTipText("Produktionstag als gelöscht markieren (Status DELETED), aus der Übersicht entfernen.");
        // The delete button keeps the model row from when this pane was built. The pane is rebuilt
        // on each call of this method.
        int modelRowForDel = modelRow;
        del.addActionListener(e -> performSoftDeleteLocalCapacityAtModelRow(modelRowForDel));
        btnRow.add(edit);
        btnRow.add(del);
        capacityDetailBodyPanel.add(btnRow);

        capacityDetailBodyPanel.revalidate();
        capacityDetailBodyPanel.repaint();
        if (capacityCalendarPanel != null) {
            capacityCalendarPanel.repaint();
        }
    }

    private static JPanel detailKeyValueRow(String key, JComponent valueComp) {
        return detailKeyValueRow(key, valueComp, false);
    }

    /**
     * dangerValue only colours JLabel values; other components keep their own colours.
     */
    private static JPanel detailKeyValueRow(String key, JComponent valueComp, boolean dangerValue) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, JP_API_BORDER_LIGHT));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        JLabel k = new JLabel(key);
        k.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
        k.setForeground(DesignTokens.TEXT_SECONDARY);
        if (valueComp instanceof JLabel && dangerValue) {
            valueComp.setForeground(JP_API_DANGER_TEXT);
        }
        row.add(k, BorderLayout.WEST);
        row.add(valueComp, BorderLayout.EAST);
        return row;
    }

    /**
     * This overload applies the danger colour itself and passes false on.
     */
    private static JPanel detailKeyValueRow(String key, String valueText, boolean danger) {
        JLabel v = new JLabel(valueText);
        v.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 13f));
        if (danger) {
            v.setForeground(JP_API_DANGER_TEXT);
        }
        return detailKeyValueRow(key, v, false);
    }

    /**
     * The colour is chosen by exact text match on "Offen" and "Nur intern". Any other text,
     * including "null", gets the neutral style.
     */
    private static JLabel availabilityBadge(String availability) {
        JLabel lab = new JLabel(availability);
        lab.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
        lab.setOpaque(true);
        lab.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        if ("Offen".equals(availability)) {
            lab.setBackground(JP_API_SYNC_PILL_BG);
            lab.setForeground(JP_API_SYNC_PILL_FG);
        } else if ("Nur intern".equals(availability)) {
            lab.setBackground(JP_API_INFO_BG);
            lab.setForeground(WIZARD_BADGE_INTERN_FG);
        } else {
            lab.setBackground(JP_API_PILL_LOCAL_BG);
            lab.setForeground(DesignTokens.TEXT_SECONDARY);
        }
        return lab;
    }

    private void loadOnlineSignups() {
        loadOnlineSignups(false);
    }
    
    /**
     * The initial load only checks the connection and sets the table visibility. No signups are
     * fetched.
     */
    private void loadOnlineSignups(boolean isInitialLoad) {
        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
        
        if (isInitialLoad) {
            checkConnectionStatus(apiKey);
            updateSignupsTableVisibility();
            return;
        }
        
        final String fromDate = computeSignupsDisplayFromDate();
        final String apiKeyFinal = apiKey;
        
        // The fetch runs off the event thread. done() runs on it, so the table is filled there.
        new SwingWorker<Map<Long, Map<String, Object>>, Void>() {
            @Override
            protected Map<Long, Map<String, Object>> doInBackground() {
                return fetchServerSignupsForDisplay(apiKeyFinal, fromDate);
            }
            
            @Override
            protected void done() {
                Map<Long, Map<String, Object>> serverSignups;
                try {
                    serverSignups = get();
                } catch (Exception e) {
                    // Any failure falls back to an empty map, so the table is still filled from
                    // the database, just without server data.
                    serverSignups = new HashMap<>();
                }
                populateOnlineSignupsTableFromDb(serverSignups);
            }
        }.execute();
    }
    
    /**
     * Gives the earliest signup date to show. Today is used only when past signups are hidden and
     * the table view is active. The calendar view always asks for all signups, and "1900-01-01"
     * stands for no lower bound.
     */
    private String computeSignupsDisplayFromDate() {
        if (!showPastOnlineSignups && !signupsCalendarMode) {
            return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        }
        return "1900-01-01";
    }
    
    /**
     * Without an API key no request is made. Errors are swallowed, and both cases return an empty
     * map keyed like a successful fetch.
     */
    private Map<Long, Map<String, Object>> fetchServerSignupsForDisplay(String apiKey, String fromDate) {
        if (apiKey == null || apiKey.isEmpty()) {
            return new HashMap<>();
        }
        try {
            List<Map<String, Object>> signups = adminApiService.getSignups(apiKey, fromDate, null, null);
            return indexSignupsById(signups);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }
    
    private Map<Long, Map<String, Object>> buildSignupDisplayMapFromImport(
            ConnectorService.SignupImportResult result, String apiKey, String displayFromDate) {
        // The signups from an import are reused only if that fetch succeeded and its start date
        // covers the display range. Otherwise a fresh fetch with the display start date is made,
        // so no shown days are missing.
        if (result != null && result.isFetchSucceeded()
                && importRangeCoversDisplayRange(result.getFromDate(), displayFromDate)) {
            return indexSignupsById(result.getFetchedSignups());
        }
        return fetchServerSignupsForDisplay(apiKey, displayFromDate);
    }

    
    /**
     * This is a plain string comparison. It only orders correctly when both dates sort like dates
     * as text, as yyyy-MM-dd does. A missing import start never covers the range, and a missing
     * display start is always covered.
     */
    private boolean importRangeCoversDisplayRange(String importFromDate, String displayFromDate) {
        if (importFromDate == null) return false;
        if (displayFromDate == null) return true;
        return importFromDate.compareTo(displayFromDate) <= 0;
    }

    /**
     * Entries without a numeric "id" are dropped. When an ID appears twice, the later entry
     * replaces the earlier one.
     */
    private java.util.Map<Long, java.util.Map<String, Object>> indexSignupsById(java.util.List<java.util.Map<String, Object>> serverSigs) {
        java.util.Map<Long, java.util.Map<String, Object>> serverSignups = new java.util.HashMap<>();
        if (serverSigs != null) {
            for (java.util.Map<String, Object> sig : serverSigs) {
                Object idObj = sig.get("id");
                if (idObj instanceof Number) {
                    serverSignups.put(((Number) idObj).longValue(), sig);
                }
            }
        }
        return serverSignups;
    }

    private void populateOnlineSignupsTableFromDb(java.util.Map<Long, java.util.Map<String, Object>> serverSignups) {
        if (serverSignups == null) serverSignups = new java.util.HashMap<>();
        try (Connection conn = DBManager.getConnection()) {
            onlineSignupsTableModel.setRowCount(0);
            String sql = "SELECT Online_Signup_ID, Server_Signup_ID, Day_Date, Amount_Kg, Customer_Name, Phone, Email, Note, Status, Imported_At FROM Tabelle_Online_Signup ORDER BY Online_Signup_ID DESC";
            java.util.Set<Long> linkedServerSignupIds = new java.util.HashSet<>();
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        java.sql.Date dayDate = rs.getDate("Day_Date");
                        String formattedDate = "";
                        if (dayDate != null) {
                            formattedDate = Config.formatDateForDisplay(dayDate.toLocalDate());
                        }
                        // getLong returns 0 for SQL NULL, so any value of 0 or less counts as "not
                        // linked to a server entry".
                        long serverSignupId = rs.getLong("Server_Signup_ID");
                        if (serverSignupId > 0) {
                            linkedServerSignupIds.add(serverSignupId);
                        }
                        java.sql.Timestamp importedAt = rs.getTimestamp("Imported_At");
                        String importedAtStr = "";
                        if (importedAt != null) {
                            importedAtStr = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(importedAt);
                        }
                        String serverStatus = "Nicht auf Server";
                        java.util.Map<String, Object> serverSig = serverSignups.get(serverSignupId);
                        if (serverSig != null) {
                            String serverStatusStr = (String) serverSig.get("status");
                            if ("IMPORTED".equals(serverStatusStr)) {
                                serverStatus = "Importiert";
                            } else if ("RECEIVED".equals(serverStatusStr)) {
                                serverStatus = "Empfangen";
                            } else if ("CONFIRMED".equals(serverStatusStr)) {
                                serverStatus = "Bestätigt";
                            } else {
                                // An unknown server status is shown as the raw text, and a missing
                                // one stays null.
                                serverStatus = serverStatusStr;
                            }
                        }
                        String localStatus = rs.getString("Status");
                        StatusBadgeTableValue combinedStatus = createSignupStatusBadge(localStatus, serverStatus);
                        String note = rs.getString("Note");
                        if (note == null) note = "";
                        // The column order must match the model. Column 2 is read by the date
                        // filter, and columns 0 and 1 are sorted numerically. A blank server ID
                        // shows as "" and sorts last.
                        Object[] row = new Object[] {
                            rs.getLong("Online_Signup_ID"),
                            serverSignupId > 0 ? serverSignupId : "",
                            formattedDate,
                            rs.getBigDecimal("Amount_Kg"),
                            rs.getString("Customer_Name"),
                            rs.getString("Phone"),
                            rs.getString("Email"),
                            note,
                            combinedStatus,
                            importedAtStr
                        };
                        onlineSignupsTableModel.addRow(row);
                    }
                }
            }
            // Server-only rows must be added before the month options are rebuilt and the filter
            // is applied, so that their months appear and they get filtered too.
            addOnlineSignupRowsForServerOnlyEntries(serverSignups, linkedServerSignupIds);
            rebuildSignupMonthFilterOptions();
            applyOnlineSignupsFilter();
            // This counts the rows left after filtering, not every loaded row.
            int visibleRowCount = onlineSignupsTable != null ? onlineSignupsTable.getRowCount() : onlineSignupsTableModel.getRowCount();
            statusLabel.setText("Online-Anmeldungen geladen: " + visibleRowCount);
            updateSignupsTableVisibility();
        } catch (Exception e) {
            statusLabel.setText("Fehler beim Laden der Online-Anmeldungen");
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Laden. Bitte überprüfen Sie die Verbindung und den API-Key.",
                "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void addOnlineSignupRowsForServerOnlyEntries(
            java.util.Map<Long, java.util.Map<String, Object>> serverSignups,
            java.util.Set<Long> linkedServerSignupIds) {
        if (serverSignups == null || serverSignups.isEmpty()) {
            return;
        }
        for (java.util.Map.Entry<Long, java.util.Map<String, Object>> e : serverSignups.entrySet()) {
            Long sid = e.getKey();
            // Only server entries that no local row references are added, so an imported signup
            // never shows twice. HashMap order is arbitrary, but the later sort fixes the display
            // order.
            if (sid != null && !linkedServerSignupIds.contains(sid)) {
                Object[] row = buildOnlineSignupTableRowFromServerSignup(e.getValue(), sid);
                if (row != null) {
                    onlineSignupsTableModel.addRow(row);
                }
            }
        }
    }

    /**
     * Tabellenzeile für einen Eintrag, der nur in der API existiert (kein lokaler Import).
     */
    private Object[] buildOnlineSignupTableRowFromServerSignup(java.util.Map<String, Object> signup, long serverSignupId) {
        if (signup == null) {
            return null;
        }
        // A server entry without a readable yyyy-MM-dd dayDate gets no row, because both the date
        // filter and the calendar need a date.
        String dayDateStr = signup.get("dayDate") != null ? signup.get("dayDate").toString().trim() : "";
        if (dayDateStr.isEmpty()) {
            return null;
        }
        java.time.LocalDate dayDate;
        try {
            dayDate = java.time.LocalDate.parse(dayDateStr, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } catch (Exception ex) {
            return null;
        }
        String formattedDate = Config.formatDateForDisplay(dayDate);
        // amountKg may be a number or numeric text. Anything else becomes 0.
        double amountKg = 0.0;
        Object amountObj = signup.get("amountKg");
        if (amountObj instanceof Number) {
            amountKg = ((Number) amountObj).doubleValue();
        } else if (amountObj != null) {
            try {
                amountKg = Double.parseDouble(amountObj.toString());
            } catch (NumberFormatException ignored) {
                amountKg = 0.0;
            }
        }
        String customerName = signup.get("customerName") != null ? String.valueOf(signup.get("customerName")) : "";
        String phone = signup.get("phone") != null ? String.valueOf(signup.get("phone")) : "";
        String email = signup.get("email") != null ? String.valueOf(signup.get("email")) : "";
        String note = signup.get("note") != null ? String.valueOf(signup.get("note")) : "";
        String serverStatusRaw = signup.get("status") != null ? String.valueOf(signup.get("status")) : "";
        String serverStatusGerm = mapServerSignupStatusToGermanLabel(serverStatusRaw);

        StatusBadgeTableValue combinedStatus = new StatusBadgeTableValue(
            "Nur auf Server",
            StatusBadgeTableValue.Semantic.WARNING,
            "Kein lokaler Eintrag · nur über API; Status: " + serverStatusGerm + ".",
            getOnlineSignupServerOnlyCloudIcon());

        // The local ID stays blank so the row sorts after the linked ones, and "—" marks that
        // nothing was imported.
        return new Object[] {
            "",
            serverSignupId,
            formattedDate,
            java.math.BigDecimal.valueOf(amountKg),
            customerName,
            phone,
            email,
            note,
            combinedStatus,
            "—"
        };
    }

    private static String mapServerSignupStatusToGermanLabel(String serverStatusStr) {
        if (serverStatusStr == null || serverStatusStr.isEmpty()) {
            return "Nicht auf Server";
        }
        // Matching ignores case, and both spellings of cancelled are accepted. Unknown values pass
        // through unchanged.
        switch (serverStatusStr.toUpperCase()) {
            case "IMPORTED":
                return "Importiert";
            case "CONFIRMED":
                return "Bestätigt";
            case "RECEIVED":
                return "Empfangen";
            case "CANCELLED":
            case "CANCELED":
                return "Storniert";
            default:
                return serverStatusStr;
        }
    }

    private void updateSignupsTableVisibility() {
        if (signupsEmptyPanel == null || onlineSignupsTable == null) return;
        Container parent = signupsEmptyPanel.getParent();
        // Nothing happens until the empty panel sits in a CardLayout container. The card names
        // used below must match the ones it was registered with.
        if (!(parent instanceof JPanel)) return;
        JPanel containerPanel = (JPanel) parent;
        LayoutManager layout = containerPanel.getLayout();
        if (!(layout instanceof CardLayout)) return;
        CardLayout cardLayout = (CardLayout) layout;

        // Messages are chosen in this order: no API key first, then no internet (from a live check
        // or the last load error), then an API error, and only then the table or calendar. The key
        // must not be null; empty means none is set.
        String apiKey = getCurrentApiKey();
        boolean noApiKey = apiKey.isEmpty();
        boolean noInternet = !noApiKey && !ConnectionManager.isGeneralInternetAvailable();
        boolean apiError = !noApiKey && "API_ERROR".equals(lastSignupsError);
        boolean noInternetError = !noApiKey && "NO_INTERNET".equals(lastSignupsError);
        if (noApiKey) {
            setNoConnectionMessage(signupsNoConnectionLabel, true, false, false);
            cardLayout.show(containerPanel, "signupsNoConn");
            return;
        }
        if (noInternet || noInternetError) {
            setNoConnectionMessage(signupsNoConnectionLabel, false, true, false);
            cardLayout.show(containerPanel, "signupsNoConn");
            return;
        }
        if (apiError) {
            setNoConnectionMessage(signupsNoConnectionLabel, false, false, true);
            cardLayout.show(containerPanel, "signupsNoConn");
            return;
        }
        boolean isEmpty = onlineSignupsTable.getRowCount() == 0;
        // The empty card appears only in table mode. The calendar is shown even with zero rows.
        if (isEmpty && !signupsCalendarMode) {
            cardLayout.show(containerPanel, "signupsEmpty");
        } else {
            cardLayout.show(containerPanel, "signupsMain");
            if (signupsViewSwitchLayout != null && signupsViewSwitchCard != null) {
                signupsViewSwitchLayout.show(signupsViewSwitchCard, signupsCalendarMode ? "signupsCal" : "signupsTable");
            }
            if (signupsCalendarPanel != null) {
                signupsCalendarPanel.revalidate();
                signupsCalendarPanel.repaint();
            }
        }
    }

    private void applyOnlineSignupsFilter() {
        if (onlineSignupsTableSorter == null) return;
        // today is taken once when the filter is installed. The past-date cut-off stays at that
        // day until this method runs again.
        LocalDate today = LocalDate.now();
        String datePattern = Config.getDateFormatPattern();
        DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern(datePattern);
        final String monthKey = getSelectedSignupMonthKey();
        final String yearKey = getSelectedSignupYearKey();

        // Column 2 holds the date text from Config.formatDateForDisplay and is parsed back with
        // Config.getDateFormatPattern(), so both must use the same pattern. A null date hides the
        // row. A date that cannot be parsed, including the blank one written for rows without
        // Day_Date, keeps the row visible.
        onlineSignupsTableSorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                DefaultTableModel model = entry.getModel();
                int rowIndex = entry.getIdentifier();
                Object dateValue = model.getValueAt(rowIndex, 2);
                if (dateValue == null) return false;
                LocalDate signupDate;
                try {
                    signupDate = LocalDate.parse(dateValue.toString(), dateFmt);
                } catch (Exception ex) {
                    return true;
                }
                // Past rows are hidden only in table mode. The calendar always gets every date.
                boolean hidePast = !showPastOnlineSignups && !signupsCalendarMode;
                if (hidePast && signupDate.isBefore(today)) {
                    return false;
                }
                // "__ALL__" means the whole year in yearKey. If yearKey is not a number, every
                // dated row is hidden. Any other monthKey must have the form yyyy-MM to match a
                // row.
                if ("__ALL__".equals(monthKey)) {
                    try {
                        int y = Integer.parseInt(yearKey);
                        if (signupDate.getYear() != y) {
                            return false;
                        }
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                }
                if (!"__ALL__".equals(monthKey)) {
                    String rowMonth = signupDate.format(DateTimeFormatter.ofPattern("yyyy-MM"));
                    if (!rowMonth.equals(monthKey)) {
                        return false;
                    }
                }
                return true;
            }
        });
        applyDefaultOnlineSignupsSort();
        updateSignupsKpiFromVisibleRows();
        updateSignupsTableVisibility();
        if (signupsCalendarPanel != null) {
            signupsCalendarPanel.revalidate();
            signupsCalendarPanel.repaint();
        }
        refreshSignupDetailPanel();
        if (statusLabel != null && onlineSignupsTable != null) {
            statusLabel.setText("Online-Anmeldungen geladen: " + onlineSignupsTable.getRowCount());
        }
    }

    private void applyDefaultOnlineSignupsSort() {
        if (onlineSignupsTableSorter == null) return;
        java.util.Comparator<Object> numericCellComparator = (a, b) ->
            Long.compare(longValueForAdminApiSort(a), longValueForAdminApiSort(b));
        // The comparators and sort keys are set again on every filter change, so a sort the user
        // picked by clicking is replaced.
        onlineSignupsTableSorter.setComparator(0, numericCellComparator);
        onlineSignupsTableSorter.setComparator(1, numericCellComparator);
        // Rows are sorted by server ID, newest first, then by local ID. Blank IDs map to
        // Long.MIN_VALUE and sort last. For server IDs 7, blank and 3 the order is 7, 3, blank.
        // Rows without a server link come last, ordered by their local ID.
        onlineSignupsTableSorter.setSortKeys(java.util.Arrays.asList(
            new RowSorter.SortKey(1, SortOrder.DESCENDING),
            new RowSorter.SortKey(0, SortOrder.DESCENDING)
        ));
    }

    /**
     * Non-numeric cells, such as the blank ID strings, count as the smallest value. Long.compare
     * is used rather than subtraction, so even Long.MIN_VALUE cannot overflow.
     */
    private static long longValueForAdminApiSort(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return Long.MIN_VALUE;
    }

    private void applyCapacitiesFilter() {
        if (capacityTableSorter == null) return;
        LocalDate today = LocalDate.now();
        String datePattern = Config.getDateFormatPattern();
        DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern(datePattern);
        final String monthKey = getSelectedCapacityMonthKey();
        final String yearKey = getSelectedCapacityYearKey();

        capacityTableSorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                DefaultTableModel model = entry.getModel();
                int rowIndex = entry.getIdentifier();
                Object dateValue = model.getValueAt(rowIndex, 1); // DayDate column
                if (dateValue == null) return false;

                LocalDate capacityDate;
                try {
                    capacityDate = LocalDate.parse(dateValue.toString(), dateFmt);
                } catch (Exception ex) {
                    return true;
                }

                // The capacity filter follows the same rules as the signup filter, with the date
                // in column 1. Unlike the signup filter, it does not update the KPIs or the status
                // label.
                boolean hidePast = !showPastCapacities && !capacityCalendarMode;
                if (hidePast && capacityDate.isBefore(today)) {
                    return false;
                }
                if ("__ALL__".equals(monthKey)) {
                    try {
                        int y = Integer.parseInt(yearKey);
                        if (capacityDate.getYear() != y) {
                            return false;
                        }
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                }
                if (!"__ALL__".equals(monthKey)) {
                    String rowMonth = capacityDate.format(DateTimeFormatter.ofPattern("yyyy-MM"));
                    if (!rowMonth.equals(monthKey)) {
                        return false;
                    }
                }
                return true;
            }
        });
        applyDefaultCapacitySort();
        updateCapacityTableVisibility();
        if (capacityCalendarPanel != null) {
            capacityCalendarPanel.revalidate();
            capacityCalendarPanel.repaint();
        }
        refreshCapacityDetailFromSelection();
    }

    private void applyDefaultCapacitySort() {
        if (capacityTableSorter == null) return;
        java.util.Comparator<Object> idComparator = (a, b) ->
            Long.compare(longValueForAdminApiSort(a), longValueForAdminApiSort(b));
        capacityTableSorter.setComparator(0, idComparator);
        // Capacities are sorted by ID, newest first. Non-numeric IDs come last.
        capacityTableSorter.setSortKeys(java.util.Collections.singletonList(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
    }

    /**
     * The message text starts empty and is set later through labelRef[0]. Pass an array of length
     * at least 1 to get the label back.
     */
    private JPanel createNoConnectionMessagePanel(JLabel[] labelRef) {
        JPanel emptyPanel = new JPanel(new GridBagLayout());
        emptyPanel.setBackground(Config.getAppContentBgColor());
        emptyPanel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
        
        JLabel msgLabel = new JLabel("");
        msgLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        msgLabel.setForeground(Config.getAppTextColor());
        msgLabel.setHorizontalAlignment(SwingConstants.CENTER);
        msgLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        if (labelRef != null && labelRef.length > 0) {
            labelRef[0] = msgLabel;
        }
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The weights let the single cell fill the panel, so the label stays centred.
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        emptyPanel.add(msgLabel, gbc);
        
        return emptyPanel;
    }

    private JPanel createEmptyCapacityPanel() {
        JPanel emptyPanel = new JPanel(new GridBagLayout());
        emptyPanel.setBackground(DesignTokens.BG_PAGE_ADMIN);
        emptyPanel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
        
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setOpaque(false);
        contentPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        // Logo/Icon (falls vorhanden)
        ImageIcon icon = loadDokumentierenIcon();
        // The icon and its spacing are added only when an icon loads. Otherwise the text is shown
        // alone.
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            contentPanel.add(iconLabel);
            contentPanel.add(Box.createVerticalStrut(20));
        }
        
        JLabel emptyLabel = new JLabel("Keine Produktionstage vorhanden");
        emptyLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        emptyLabel.setForeground(Config.getAppTextColor());
        emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        emptyLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        contentPanel.add(emptyLabel);
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        emptyPanel.add(contentPanel, gbc);
        
        return emptyPanel;
    }

    /**
     * Admin panel for capacities, signups and widget origins. Each section picks its card from the API
     * key, internet state and last load error, not from a live API call.
     */
    /**
     * Creates an empty Widget Origins panel shown when table is hidden.
     */
    private JPanel createEmptyWidgetOriginsPanel() {
        // A single cell with weight 1.0 in both directions keeps the content centered however
        // large the panel grows.
        JPanel emptyPanel = new JPanel(new GridBagLayout());
        emptyPanel.setBackground(DesignTokens.BG_PAGE_ADMIN);
        emptyPanel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setOpaque(false);
        contentPanel.setAlignmentX(0.5f);
        // Icon
        ImageIcon icon = loadDokumentierenIcon();
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setAlignmentX(0.5f);
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            contentPanel.add(iconLabel);
            // The gap is added only together with the icon, so without an icon the message sits
            // alone.
            contentPanel.add(Box.createVerticalStrut(20));
        }
        // Empty message
        JLabel emptyLabel = new JLabel("<html><div style='text-align:center'><i>Keine Widget-Origins konfiguriert.</i></div></html>");
        emptyLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
        emptyLabel.setForeground(Config.getAppTextColor());
        emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        emptyLabel.setAlignmentX(0.5f);
        contentPanel.add(emptyLabel);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        emptyPanel.add(contentPanel, gbc);
        return emptyPanel;
    }
    /**
     * Standard-Admin-Button; primaere Buttons sind breiter.
     */
    private JButton createAdminApiButton(String text, boolean primary) {
        // Primary buttons are 220 wide and the others 200.
        int width = primary ? 220 : 200;
        return UIUtils.createStandardAdminButton(text, width);
    }
    /**
     * API-Key aus dem UI-Feld bzw. aus AdminApiConfig lesen.
     */
    private String getCurrentApiKey() {
        // Field text is trimmed, so a key of only spaces counts as empty and falls back to the
        // stored key.
        String key = apiKeyField != null ? apiKeyField.getText().trim() : "";
        if (key.isEmpty()) {
            key = AdminApiConfig.getAdminApiKey();
        }
        // Never returns null, so callers can test isEmpty() directly.
        return key != null ? key : "";
    }
    /**
     * Aktualisiert den Verfügbarkeitszustand der Interaktions-Buttons.
     */
    private void updateInteractionButtons() {
        // Freischaltung nur bei gültigem API-Key (wurde einmal akzeptiert) – nicht bei reinem Feld-Inhalt.
        boolean enabled = AdminApiConfig.isAdminApiKeyVerified();
        if (capacityAddButton != null) {
            capacityAddButton.setEnabled(enabled);
        }
        if (capacityEditButton != null) {
            capacityEditButton.setEnabled(enabled);
        }
        if (capacitySeriesAddButton != null) {
            capacitySeriesAddButton.setEnabled(enabled);
        }
        if (capacityRefreshButton != null) {
            capacityRefreshButton.setEnabled(enabled);
        }
        // Ansichtswechsel sowie Jahres-/Monat-Filter bleiben immer aktiv.
        updateCapacityPastToggleState();
        // View switch and filters stay usable without a verified key. They only change the local
        // display.
        if (capacityViewModeButton != null) {
            capacityViewModeButton.setEnabled(true);
        }
        if (capacityYearFilterCombo != null) {
            capacityYearFilterCombo.setEnabled(true);
        }
        if (capacityMonthFilterCombo != null) {
            capacityMonthFilterCombo.setEnabled(true);
        }
        if (signupsRefreshButton != null) {
            signupsRefreshButton.setEnabled(enabled);
        }
        updateSignupPastToggleState();
        if (signupsViewModeButton != null) {
            signupsViewModeButton.setEnabled(true);
        }
        if (signupsYearFilterCombo != null) {
            signupsYearFilterCombo.setEnabled(true);
        }
        if (signupsMonthFilterCombo != null) {
            signupsMonthFilterCombo.setEnabled(true);
        }
        // Runs after the filter combos are enabled, so the year combos match the current month
        // selection.
        syncCapacityYearComboFromMonthSelection();
        syncSignupYearComboFromMonthSelection();
        if (widgetOriginsRefreshButton != null) {
            widgetOriginsRefreshButton.setEnabled(enabled);
        }
        if (widgetOriginsEditButton != null) {
            widgetOriginsEditButton.setEnabled(enabled);
        }
        if (widgetOriginsDeleteButton != null) {
            widgetOriginsDeleteButton.setEnabled(enabled);
        }
        // Inline-Formular in der Widget-Origins-Karte (Hinzufügen/Speichern/Abbrechen)
        if (widgetOriginsAddSaveButton != null) {
            widgetOriginsAddSaveButton.setEnabled(enabled);
        }
        if (widgetOriginsAddCancelButton != null) {
            widgetOriginsAddCancelButton.setEnabled(enabled);
        }
        if (widgetOriginsNewOriginField != null) {
            widgetOriginsNewOriginField.setEnabled(enabled);
        }
        // Ohne gültigen API-Key Inline-Formular zurücksetzen
        if (!enabled) {
            // A key that loses verification also clears any half-typed origin in the inline form.
            resetWidgetOriginForm();
        }
    }
    /**
     * Setzt den Text des No Connection Label entsprechend dem Problem.
     */
    private void setNoConnectionMessage(JLabel label, boolean noApiKey, boolean noInternet, boolean apiError) {
        // A null label means that section is not built yet. Nothing happens.
        if (label == null) {
            return;
        }
        // The flags are checked in this order, so noApiKey wins. If all three are false, the label
        // keeps its old text.
        if (noApiKey) {
            label.setText("<html><div style='text-align:center'>" + "Kein API-Schlüssel konfiguriert.<br>" + "Bitte konfigurieren Sie den API-Schlüssel in den Einstellungen (Cidaris Connect)." + "</div></html>");
        } else if (noInternet) {
            label.setText("<html><div style='text-align:center'>" + "Keine Internetverbindung.<br>" + "Bitte prüfen Sie Ihre Netzwerkverbindung." + "</div></html>");
        } else if (apiError) {
            label.setText("<html><div style='text-align:center'>" + "API-Fehler oder ungültiger API-Schlüssel.<br>" + "Bitte prüfen Sie die Cidaris Connect-Einstellungen." + "</div></html>");
        }
    }
    /**
     * Zeigt "No Connection" / "leer" / Tabelle - ohne API-Aufruf, abhängig von API-Key-Präsenz,
     * Internetverfügbarkeit und dem letzten Ladefehler.
     */
    private void updateWidgetOriginsTableVisibility() {
        // Does nothing until the empty panel has been added to a parent that uses CardLayout.
        if (widgetOriginsEmptyPanel == null || widgetOriginsTable == null) {
            return;
        }
        Container parent = widgetOriginsEmptyPanel.getParent();
        if (!(parent instanceof JPanel)) {
            return;
        }
        JPanel containerPanel = (JPanel) parent;
        LayoutManager layout = containerPanel.getLayout();
        if (!(layout instanceof CardLayout)) {
            return;
        }
        CardLayout cardLayout = (CardLayout) layout;
        String apiKey = getCurrentApiKey();
        boolean noApiKey = apiKey.isEmpty();
        // Ohne API-Key kein Netzwerktest
        boolean noInternet = !noApiKey && !ConnectionManager.isGeneralInternetAvailable();
        // The stored load error only counts when a key exists. With no key, the "no key" message
        // always wins.
        boolean apiError = !noApiKey && "API_ERROR".equals(lastWidgetOriginsError);
        boolean noInternetError = !noApiKey && "NO_INTERNET".equals(lastWidgetOriginsError);
        // Order matters: no key, then no internet (live check or last error), then API error, then
        // empty or table. The card names must match the names the parent was built with.
        if (noApiKey) {
            // (1) Kein API-Key -> Meldung "Kein API-Schlüssel konfiguriert"
            setNoConnectionMessage(widgetOriginsNoConnectionLabel, true, false, false);
            cardLayout.show(containerPanel, "noConnection");
            return;
        }
        if (noInternet || noInternetError) {
            // (2) Kein Internet -> Meldung "Keine Internetverbindung"
            setNoConnectionMessage(widgetOriginsNoConnectionLabel, false, true, false);
            cardLayout.show(containerPanel, "noConnection");
            return;
        }
        if (apiError) {
            // (3) API-Fehler -> Meldung "API-Fehler oder ungültiger API-Schlüssel"
            setNoConnectionMessage(widgetOriginsNoConnectionLabel, false, false, true);
            cardLayout.show(containerPanel, "noConnection");
            return;
        }
        // (4) Mit API-Key und Internet: Tabelle oder leere Meldung anzeigen
        boolean isEmpty = widgetOriginsTable.getRowCount() == 0;
        // Only reached with a key and no recorded error. The row count alone picks between the
        // empty message and the table.
        if (isEmpty) {
            cardLayout.show(containerPanel, "empty");
        } else {
            cardLayout.show(containerPanel, "table");
        }
    }
    /**
     * Creates an empty Anmeldungen panel shown when table is hidden.
     */
    private JPanel createEmptySignupsPanel() {
        JPanel emptyPanel = new JPanel(new GridBagLayout());
        emptyPanel.setBackground(DesignTokens.BG_PAGE_ADMIN);
        emptyPanel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setOpaque(false);
        contentPanel.setAlignmentX(0.5f);
        // Icon
        ImageIcon icon = loadDokumentierenIcon();
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setAlignmentX(0.5f);
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            contentPanel.add(iconLabel);
            contentPanel.add(Box.createVerticalStrut(20));
        }
        // Empty message below the icon
        JLabel emptyLabel = new JLabel("Keine Anmeldungen vorhanden");
        emptyLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        emptyLabel.setForeground(Config.getAppTextColor());
        emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        emptyLabel.setAlignmentX(0.5f);
        contentPanel.add(emptyLabel);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        emptyPanel.add(contentPanel, gbc);
        return emptyPanel;
    }
    /**
     * Lädt das Icon "document.svg" aus dem SVG-Ordner.
     */
    private ImageIcon loadDokumentierenIcon() {
        // May return null. Both empty panels then leave out the icon and its gap.
        return SvgLoader.loadSvgIcon("/rsc/Icon/svg/document.svg", 64, 64);
    }
    // =========================
    //  UI Icon / Text Helpers
    // =========================
    /**
     * Lädt ein Kreuz-Icon (X) für die Schliessen-Schaltfläche.
     */
    private ImageIcon loadKreuzIcon() {
        // Sized 22x22 to fit inside the 28x28 close button.
        return SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 22, 22);
    }
    /**
     * Mehrzeilige Anzeige (z. B. Infotext): Textbereich mit Wortumbruch, vertikale Scrollleiste bei Bedarf.
     */
    private JScrollPane createServerDetailMultilineScroll(String text) {
        // Null and empty text both show "-", so the area never looks blank.
        String t = text != null ? text : "";
        if (t.isEmpty()) {
            t = "-";
        }
        JTextArea ta = new JTextArea(t);
        ta.setEditable(false);
        ta.setRows(5);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setFont(Config.getAppTextFont());
        ta.setBackground(Config.getAppContentBgColor());
        ta.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // Sets the caret to the start so the scroll pane opens at the first line, not the end of
        // the text.
        ta.setCaretPosition(0);
        JScrollPane sp = new JScrollPane(ta);
        sp.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER));
        // With no horizontal scrolling, line wrap follows the visible width.
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        Dimension pref = sp.getPreferredSize();
        // Width is at least 200; height stays at the 5-row preferred height.
        sp.setPreferredSize(new Dimension(Math.max(200, pref.width), pref.height));
        sp.setMinimumSize(new Dimension(120, pref.height));
        // Maximum height equals preferred height, so a layout that honours maximum sizes cannot
        // stretch it vertically. Width may still grow.
        sp.setMaximumSize(new Dimension(Integer.MAX_VALUE, pref.height));
        return sp;
    }
    /**
     * Schliessen-Leiste oben rechts im Serverdetails-Panel; blendet das Panel aus und verkleinert es wieder.
     */
    private JPanel createServerDetailCloseBar(JPanel detailPanel) {
        JPanel closeBar = new JPanel(new BorderLayout());
        closeBar.setBackground(Config.getAppContentBgColor());
        closeBar.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 4));
        JButton closeButton = new JButton();
        ImageIcon kreuzIcon = loadKreuzIcon();
        if (kreuzIcon != null) {
            closeButton.setIcon(kreuzIcon);
        } else {
            // Without the icon, a plain multiplication-sign character acts as the close glyph.
            closeButton.setText("\u00d7");
            closeButton.setFont(closeButton.getFont().deriveFont(Font.PLAIN, 18f));
        }
        closeButton.setToolTipText("Schliessen");
        closeButton.setPreferredSize(new Dimension(28, 28));
        closeButton.setBackground(Config.getAppContentBgColor());
        closeButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        closeButton.setFocusPainted(false);
        closeButton.addActionListener(e -> {
            detailPanel.setVisible(false);
            // Hiding alone can leave reserved space in some layouts. A zero preferred size plus
            // revalidating the parent also shrinks the area.
            detailPanel.setPreferredSize(new Dimension(0, 0));
            if (detailPanel.getParent() != null) {
                detailPanel.getParent().revalidate();
            }
        });
        JPanel eastWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        eastWrap.setBackground(Config.getAppContentBgColor());
        eastWrap.add(closeButton);
        closeBar.add(eastWrap, BorderLayout.EAST);
        return closeBar;
    }
    /**
     * Updates visibility of capacity table based on connection and empty state.
     */
    private void updateCapacityTableVisibility() {
        if (capacityEmptyPanel == null || localCapacityTable == null) {
            return;
        }
        // Same guard as for widget origins. The empty panel must sit directly in a CardLayout
        // container.
        Container parent = capacityEmptyPanel.getParent();
        if (!(parent instanceof JPanel)) {
            return;
        }
        JPanel containerPanel = (JPanel) parent;
        LayoutManager layout = containerPanel.getLayout();
        if (!(layout instanceof CardLayout)) {
            return;
        }
        CardLayout cardLayout = (CardLayout) layout;
        String apiKey = getCurrentApiKey();
        boolean noApiKey = apiKey.isEmpty();
        // Ohne API-Key kein Netzwerktest; mit API-Key Internetstatus aus dem ConnectionManager
        boolean noInternet = !noApiKey && !ConnectionManager.isGeneralInternetAvailable();
        boolean apiError = !noApiKey && "API_ERROR".equals(lastCapacityError);
        boolean noInternetError = !noApiKey && "NO_INTERNET".equals(lastCapacityError);
        if (noApiKey) {
            // (1) Kein API-Key -> Meldung "Kein API-Schlüssel konfiguriert"
            setNoConnectionMessage(capacityNoConnectionLabel, true, false, false);
            // This container uses the card name "noConn", while the widget origins container uses
            // "noConnection". The two are not interchangeable.
            cardLayout.show(containerPanel, "noConn");
        } else if (noInternet || noInternetError) {
            // (2) Kein Internet -> Meldung "Keine Internetverbindung"
            setNoConnectionMessage(capacityNoConnectionLabel, false, true, false);
            cardLayout.show(containerPanel, "noConn");
        } else if (apiError) {
            // (3) API-Fehler → Meldung "API-Fehler oder ungültiger API-Schlüssel"
            setNoConnectionMessage(capacityNoConnectionLabel, false, false, true);
            cardLayout.show(containerPanel, "noConn");
        } else {
            // Mit API-Key und Internet: Tabelle oder leere Liste anzeigen
            boolean isEmpty = localCapacityTable.getRowCount() == 0;
            // In calendar mode the calendar shows even with no rows. The empty message is only for
            // the list view.
            if (isEmpty && !capacityCalendarMode) {
                // Leere Meldung nur in der Listenansicht
                cardLayout.show(containerPanel, "empty");
            } else {
                // Kalenderansicht oder gefüllte Liste -> Main-Card anzeigen, passende Unter-Card
                cardLayout.show(containerPanel, "main");
                // The inner view card is only switched once both the switch card and its layout
                // exist.
                if (capacityViewSwitchLayout != null && capacityViewSwitchCard != null) {
                    capacityViewSwitchLayout.show(capacityViewSwitchCard,
                            capacityCalendarMode ? "calendar" : "table");
                }
                // Nach Ansichtswechsel: Kalender neu auslegen und zeichnen
                if (capacityCalendarPanel != null) {
                    // The calendar may have been hidden behind another card, so it is laid out and
                    // repainted after being shown.
                    capacityCalendarPanel.revalidate();
                    capacityCalendarPanel.repaint();
                }
            }
        }
    }
    private void loadLocalCapacities() {
        // Not an initial load, and null for the second argument.
        loadLocalCapacities(false, null);
    }
    private void loadLocalCapacities(boolean isInitialLoad) {
        // Passes null for the second argument.
        loadLocalCapacities(isInitialLoad, null);
    }

	// ========================================
	// LOKALE PRODUKTIONSTAGE
	// ========================================
	private void loadLocalCapacities(boolean isInitialLoad, List<Map<String, Object>> preloadedServerCaps) {
		// A missing field gives an empty key, and an empty key skips every server call below.
		String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";

		// Wenn nur initiale Prüfung: Verbindung prüfen und Button-Status aktualisieren
		if (isInitialLoad) {
			// The initial load only checks the connection. The table is left as it is.
			checkConnectionStatus(apiKey);
			return; // Beim initialen Laden nur Verbindung prüfen, nicht die Liste laden
		}

		// Automatisches Laden: Tabelle aus lokaler Datenbank aktualisieren
		try (Connection conn = DBManager.getConnection()) {
			localCapacityTableModel.setRowCount(0);

			// Vergangene Produktionstage in der DB auf CLOSED setzen (z. B. unveränderte OPEN-Zeilen)
			try {
				// This runs before the SELECT below, so past days already show as CLOSED in the
				// table. A failure here is only logged, and the list still loads.
				persistPastOnlineCapacitiesClosedInDb(conn, apiKey);
			} catch (SQLException e) {
				logger.logError("Vergangene Produktionstage konnten nicht auf CLOSED gesetzt werden", e);
			}

			// DELETED is hidden regardless of case or surrounding spaces. A NULL status becomes ''
			// and stays visible.
			String sql = "SELECT Online_Capacity_ID, Day_Date, Max_Kg, Reserved_Local_Kg, " +
			            "Registered_Kg, Status, Last_Sync_At " +
			            "FROM Tabelle_Online_Capacity " +
			            "WHERE UPPER(TRIM(COALESCE(Status, ''))) <> 'DELETED' ORDER BY Online_Capacity_ID DESC";

			// Serverdaten aus Parameter verwenden oder selbst laden
			Map<String, Map<String, Object>> serverCapacities = new HashMap<>();
			// A non-null preloaded list wins even when empty, and then no server request is made.
			// Entries are keyed by dayDate, so for a repeated date the last entry wins.
			if (preloadedServerCaps != null) {
				for (Map<String, Object> cap : preloadedServerCaps) {
					String dayDate = (String) cap.get("dayDate");
					if (dayDate != null) {
						serverCapacities.put(dayDate, cap);
					}
				}
			} else if (!apiKey.isEmpty()) {
				// Fallback: Serverdaten selbst laden
				try {
					List<Map<String, Object>> serverCaps = adminApiService.getCapacities(
						apiKey, "1900-01-01", null);
					// Any error while loading server data leaves the map empty. Then every local
					// row shows "Nicht synchronisiert" and no server-only rows are added.
					if (serverCaps != null) {
						for (Map<String, Object> cap : serverCaps) {
							String dayDate = (String) cap.get("dayDate");
							if (dayDate != null) {
								serverCapacities.put(dayDate, cap);
							}
						}
					}
				} catch (Exception e) {
					// Fehler beim Laden der Serverdaten - ignorieren, zeige nur lokale Daten
				}
			}

			// Remote: vergangene Produktionstage geschlossen halten
			if (!apiKey.isEmpty() && !serverCapacities.isEmpty()) {
				// This sets "status" to CLOSED inside the shared server maps. It must run before
				// the rows are built, so past days that were just closed on both sides compare as
				// "Synchronisiert".
				closePastCapacitiesOnRemoteApi(serverCapacities, apiKey);
			}

			// This collects the dates of local rows so addServerOnlyCapacityRows does not list the
			// same day twice.
			Set<String> linkedCapacityDayDates = new HashSet<>();

			try (PreparedStatement pstmt = conn.prepareStatement(sql);
			     ResultSet rs = pstmt.executeQuery()) {

				while (rs.next()) {
					java.sql.Date dayDate = rs.getDate("Day_Date");
					String formattedDate = "";
					String dayDateStr = "";
					if (dayDate != null) {
						// Anzeigeformat über Config.formatDateForDisplay
						formattedDate = Config.formatDateForDisplay(dayDate.toLocalDate());
						// The yyyy-MM-dd form must match the server's dayDate keys, or the lookup
						// below never finds a server entry.
						dayDateStr = dayDate.toLocalDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
						linkedCapacityDayDates.add(dayDateStr);
					}

					double maxKg = rs.getDouble("Max_Kg");
					double reservedLocalKg = rs.getDouble("Reserved_Local_Kg");
					double registeredKg = rs.getDouble("Registered_Kg");
					// There is no clamping, so this goes negative when overbooked. For example,
					// 100 - 30 - 20 = 50, but 100 - 80 - 40 = -20.
					double freeKg = maxKg - reservedLocalKg - registeredKg; // Freigabe = Verfügbar
					Timestamp lastSyncAt = rs.getTimestamp("Last_Sync_At");

					String lastSyncStr = "";
					if (lastSyncAt != null) {
						lastSyncStr = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(lastSyncAt);
					}

					// Prüfe ob Server-Daten da sind und ob sie synchron sind
					String serverStatus = "Nicht synchronisiert";
					Map<String, Object> serverCap = serverCapacities.get(dayDateStr);
					if (serverCap != null) {
						// Server-Daten vorhanden: Prüfe ob Kapazität und Status übereinstimmen
						double serverMaxKg = serverCap.get("maxKg") instanceof Number ?
							((Number) serverCap.get("maxKg")).doubleValue() : 0.0;
						// Prüfe ob reservedLocalKg übereinstimmt
						double serverReservedKg = serverCap.get("reservedLocalKg") instanceof Number ?
							((Number) serverCap.get("reservedLocalKg")).doubleValue() : 0.0;
						// Prüfe ob Status übereinstimmt
						String serverStatusStr = (String) serverCap.get("status");
						String localStatusStr = rs.getString("Status");
						// Kilogram values match within 0.01 to absorb double rounding. The status
						// match is exact and case-sensitive. Registered_Kg is not compared. A
						// local NULL status never counts as synchronised.
						if (Math.abs(serverMaxKg - maxKg) < 0.01 &&
							Math.abs(serverReservedKg - reservedLocalKg) < 0.01 &&
							localStatusStr != null && localStatusStr.equals(serverStatusStr)) {
							serverStatus = "Synchronisiert";
						} else {
							serverStatus = "Abweichend";
						}
					}

					LocalDate rowLocalDate = dayDate != null ? dayDate.toLocalDate() : null;
					String availabilityDisplay = getCapacityAvailabilityDisplayForRow(
							rowLocalDate, rs.getString("Status"));
					long capacityId = rs.getLong("Online_Capacity_ID");

					Object[] row = {
						capacityId,  // ID als Long
						formattedDate,
						maxKg,  // Max. Kapazität
						reservedLocalKg,  // Reserviert
						registeredKg,  // Belegt
						freeKg,  // Freigabe (Verfügbar)
						availabilityDisplay,
						serverStatus,  // Server-Status (Sync-Status)
						lastSyncStr  // Letzte Sync (Zeitstempel)
					};
					localCapacityTableModel.addRow(row);
				}
			}
			// This must follow the loop, because only then does linkedCapacityDayDates hold every
			// local date.
			addServerOnlyCapacityRows(serverCapacities, linkedCapacityDayDates);
			rebuildCapacityMonthFilterOptions();
			applyCapacitiesFilter();

			// The count is taken after filtering, so the label reports visible rows, not all
			// loaded rows.
			int visibleRowCount = localCapacityTable != null
					? localCapacityTable.getRowCount() : localCapacityTableModel.getRowCount();
			statusLabel.setText("Lokale Produktionstage geladen: " + visibleRowCount);

		} catch (Exception e) {
			statusLabel.setText("Fehler beim Laden der lokalen Produktionstage");
			javax.swing.JOptionPane.showMessageDialog(
				util.UIUtils.dialogParent(this),
				"Fehler beim Laden. Bitte überprüfen Sie die Verbindung und den API-Key.",
				"Fehler",
				javax.swing.JOptionPane.ERROR_MESSAGE);
			// Rows added before the failure stay in the model.
			updateCapacityTableVisibility();
		}
	}

	/**
	 * Setzt lokale Zeilen mit Day_Date vor heute auf Status CLOSED und meldet sie bei gesetztem API-Key
	 * ebenfalls als CLOSED an die API.
	 */
	private void persistPastOnlineCapacitiesClosedInDb(Connection conn, String apiKey) throws SQLException {
		// "Before today" uses the system default zone, so rows dated today stay open.
		LocalDate today = LocalDate.now();
		java.sql.Date todaySql = java.sql.Date.valueOf(today);

		String selectSql = "SELECT Day_Date, Max_Kg, Reserved_Local_Kg FROM Tabelle_Online_Capacity "
				+ "WHERE Day_Date < ? AND UPPER(TRIM(COALESCE(Status, ''))) NOT IN ('CLOSED', 'DELETED')";

		// These three lists are parallel, and index i describes the same row in each.
		List<LocalDate> days = new ArrayList<>();
		List<Double> maxKgs = new ArrayList<>();
		List<Double> resKgs = new ArrayList<>();

		try (PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
			pstmt.setDate(1, todaySql);
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					java.sql.Date dd = rs.getDate("Day_Date");
					if (dd == null) {
						continue;
					}
					days.add(dd.toLocalDate());
					maxKgs.add(rs.getDouble("Max_Kg"));
					resKgs.add(rs.getDouble("Reserved_Local_Kg"));
				}
			}
		}

		// With no past open rows, neither the UPDATE nor any API call happens.
		if (days.isEmpty()) {
			return;
		}

		// This uses the same WHERE as the SELECT, so it closes the rows just read.
		String updateSql = "UPDATE Tabelle_Online_Capacity SET Status = 'CLOSED', Updated_At = CURRENT_TIMESTAMP "
				+ "WHERE Day_Date < ? AND UPPER(TRIM(COALESCE(Status, ''))) NOT IN ('CLOSED', 'DELETED')";

		try (PreparedStatement pstmt = conn.prepareStatement(updateSql)) {
			pstmt.setDate(1, todaySql);
			pstmt.executeUpdate();
		}

		// The local close happens even without a key. Only reporting to the server needs one.
		if (apiKey == null || apiKey.isEmpty()) {
			return;
		}

		// Each day is sent separately. A failure is logged and does not stop the loop or undo the
		// local CLOSED.
		for (int i = 0; i < days.size(); i++) {
			LocalDate d = days.get(i);
			String dayDateStr = d.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			try {
				Map<String, Object> result = adminApiService.createOrUpdateCapacity(
					dayDateStr, maxKgs.get(i), resKgs.get(i), "CLOSED", apiKey);
				if (result != null) {
					// The sync time is only stamped when the server returned a result.
					connectorService.updateLocalCapacitySyncTime(dayDateStr);
				} else {
					logger.logWarning("API: CLOSED für vergangenen Produktionstag " + dayDateStr + " nicht übernommen (keine Antwort)");
				}
			} catch (Exception ex) {
				logger.logWarning("API: CLOSED für vergangenen Produktionstag " + dayDateStr + " fehlgeschlagen: " + ex.getMessage());
			}
		}
	}

	/**
	 * Setzt auf dem Server alle Produktionstage mit Datum vor heute auf CLOSED, wenn sie noch nicht so stehen.
	 */
	private void closePastCapacitiesOnRemoteApi(Map<String, Map<String, Object>> serverCapacities, String apiKey) {
		if (apiKey == null || apiKey.isEmpty() || serverCapacities == null || serverCapacities.isEmpty()) {
			return;
		}
		LocalDate today = LocalDate.now();
		DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd");

		for (Map.Entry<String, Map<String, Object>> entry : serverCapacities.entrySet()) {
			String dayDateStr = entry.getKey();
			Map<String, Object> cap = entry.getValue();
			if (dayDateStr == null || dayDateStr.isEmpty() || cap == null) {
				continue;
			}
			LocalDate d;
			try {
				// Keys that are not yyyy-MM-dd are skipped and left untouched on the server.
				d = LocalDate.parse(dayDateStr.trim(), iso);
			} catch (Exception e) {
				continue;
			}
			if (!d.isBefore(today)) {
				continue;
			}
			// A missing status is treated as OPEN, so that day gets closed.
			String st = cap.get("status") != null ? cap.get("status").toString().trim() : "OPEN";
			if ("CLOSED".equalsIgnoreCase(st)) {
				continue;
			}

			// Non-numeric values fall back to 0 and are still sent with CLOSED.
			double maxKg = 0;
			Object maxObj = cap.get("maxKg");
			if (maxObj instanceof Number) {
				maxKg = ((Number) maxObj).doubleValue();
			} else if (maxObj != null) {
				try {
					maxKg = Double.parseDouble(maxObj.toString());
				} catch (NumberFormatException nfe) {
					maxKg = 0;
				}
			}
			double reserved = 0;
			Object resObj = cap.get("reservedLocalKg");
			if (resObj instanceof Number) {
				reserved = ((Number) resObj).doubleValue();
			} else if (resObj != null) {
				try {
					reserved = Double.parseDouble(resObj.toString());
				} catch (NumberFormatException nfe) {
					reserved = 0;
				}
			}

			try {
				Map<String, Object> result = adminApiService.createOrUpdateCapacity(dayDateStr, maxKg, reserved, "CLOSED", apiKey);
				if (result != null) {
					cap.put("status", "CLOSED");
				} else {
					logger.logWarning("API: Vergangener Server-Produktionstag " + dayDateStr + " konnte nicht auf CLOSED gesetzt werden");
				}
			} catch (Exception ex) {
				logger.logWarning("API: Schliessen vergangenen Server-Produktionstags " + dayDateStr + " fehlgeschlagen: " + ex.getMessage());
			}
		}
	}

	/**
	 * Fügt Zeilen für Produktionstage hinzu, die nur auf dem Server existieren, lokal aber nicht.
	 * Gelöschte Remote-Tage erscheinen nicht.
	 */
	private void addServerOnlyCapacityRows(Map<String, Map<String, Object>> serverCapacities, Set<String> linkedDayDates) {
		if (serverCapacities == null || serverCapacities.isEmpty() || linkedDayDates == null) {
			return;
		}
		for (Map.Entry<String, Map<String, Object>> entry : serverCapacities.entrySet()) {
			String dayDateStr = entry.getKey();
			// Days that also exist locally were already shown from the database.
			if (dayDateStr == null || dayDateStr.isEmpty() || linkedDayDates.contains(dayDateStr)) {
				continue;
			}
			Map<String, Object> cap = entry.getValue();
			if (cap == null) {
				continue;
			}
			LocalDate dayDate;
			try {
				dayDate = LocalDate.parse(dayDateStr.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			} catch (Exception e) {
				continue;
			}
			String formattedDate = Config.formatDateForDisplay(dayDate);

			double maxKg = 0;
			Object maxObj = cap.get("maxKg");
			if (maxObj instanceof Number) {
				maxKg = ((Number) maxObj).doubleValue();
			} else if (maxObj != null) {
				try {
					maxKg = Double.parseDouble(maxObj.toString());
				} catch (NumberFormatException ex) {
					maxKg = 0;
				}
			}
			double reservedLocalKg = 0;
			Object resObj = cap.get("reservedLocalKg");
			if (resObj instanceof Number) {
				reservedLocalKg = ((Number) resObj).doubleValue();
			} else if (resObj != null) {
				try {
					reservedLocalKg = Double.parseDouble(resObj.toString());
				} catch (NumberFormatException ex) {
					reservedLocalKg = 0;
				}
			}
			double registeredKg = 0;
			Object regObj = cap.get("registeredKg");
			if (regObj instanceof Number) {
				registeredKg = ((Number) regObj).doubleValue();
			} else if (regObj != null) {
				try {
					registeredKg = Double.parseDouble(regObj.toString());
				} catch (NumberFormatException ex) {
					registeredKg = 0;
				}
			}
			double freeKg = maxKg - reservedLocalKg - registeredKg;
			// A missing status defaults to OPEN. Deleted days are dropped even though their values
			// were already parsed.
			String statusEn = cap.get("status") != null ? cap.get("status").toString() : "OPEN";
			if (isOnlineCapacityStatusDeleted(statusEn)) {
				continue;
			}
			String availabilityDisplay = getCapacityAvailabilityDisplayForRow(dayDate, statusEn);
			// This stays 0 when the server sends no numeric id.
			long serverCapacityId = 0L;
			Object capIdObj = cap.get("id");
			if (capIdObj instanceof Number) {
				serverCapacityId = ((Number) capIdObj).longValue();
			}

			// There is no local Last_Sync_At for these rows, so "—" fills that column.
			Object[] row = {
				serverCapacityId,
				formattedDate,
				maxKg,
				reservedLocalKg,
				registeredKg,
				freeKg,
				availabilityDisplay,
				"Nur auf Server",
				"—"
			};
			localCapacityTableModel.addRow(row);
		}
	}

	/**
	 * Zeigt Nachricht, dass AdminAPI deaktiviert ist
	 */
	private void showAdminApiDisabledMessage() {
		String[] features = {
			"Synchronisation mit externen Systemen",
			"Verwaltung der Produktionstage",
			"API-Key-Verwaltung",
			"Externe Kommunikation"
		};

		ModuleDisabledPanelHelper.showModuleDisabledMessage(
			this,
			"08",
			"rsc/Icon/svg/toggle-off.svg",
			features,
			() -> {
				// "Jetzt aktivieren" wurde geklickt - Cidaris Connect aktivieren
				try {
					// The flag is saved before the restart so the new process starts with the
					// module enabled. On any exception there is no restart.
					AdminApiConfig.setAdminApiBoolean("admin.api.enabled", true);
					AdminApiConfig.saveAdminApiConfig();

					// Erfolgsmeldung
					javax.swing.JOptionPane.showMessageDialog(
						this,
						"Cidaris Connect wurde erfolgreich aktiviert.\n\nDie Anwendung wird jetzt neu gestartet.",
						"Erfolg",
						javax.swing.JOptionPane.INFORMATION_MESSAGE
					);

					// Anwendung neu starten
					ShutdownManager.getInstance().restartApplication();
				} catch (Exception ex) {
					LogManager.getInstance().logError("Fehler beim Aktivieren von Cidaris Connect", ex);
					javax.swing.JOptionPane.showMessageDialog(
						this,
						"Fehler beim Aktivieren von Cidaris Connect:\n" + ex.getMessage(),
						"Fehler",
						javax.swing.JOptionPane.ERROR_MESSAGE
					);
				}
			}
		);
	}

	private void loadConfiguration() {
	}

	private void testConnection() {
		String apiKey = apiKeyField.getText().trim();

		if (apiKey.isEmpty()) {
			// An empty key also clears a previous verification.
			AdminApiConfig.setAdminApiKeyVerified(false);
			updateInteractionButtons();
			javax.swing.JOptionPane.showMessageDialog(
				util.UIUtils.dialogParent(this),
				"Bitte geben Sie einen API-Key ein",
				"Fehler",
				javax.swing.JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Connector and widget keys are rejected with their own message before the general
		// admin-prefix check. These returns leave the verified flag unchanged.
		if (ApiKeyPrefixes.isConnector(apiKey)) {
			javax.swing.JOptionPane.showMessageDialog(
				util.UIUtils.dialogParent(this),
				"Der eingegebene Key ist ein Connector-Key (CD_PROD_CONN_…).\n\nBitte verwenden Sie den Admin API-Key (CD_PROD_ADM_…).",
				"Falscher Key-Typ", javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (ApiKeyPrefixes.isWidget(apiKey)) {
			javax.swing.JOptionPane.showMessageDialog(
				util.UIUtils.dialogParent(this),
				"Der eingegebene Key ist ein Widget-Key (CD_PROD_WIDG_…).\n\nBitte verwenden Sie den Admin API-Key (CD_PROD_ADM_…).",
				"Falscher Key-Typ", javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (!ApiKeyPrefixes.isAdmin(apiKey)) {
			javax.swing.JOptionPane.showMessageDialog(
				util.UIUtils.dialogParent(this),
				"Der eingegebene Key hat kein gültiges Admin-Präfix.\n\nEin gültiger Admin-Key beginnt mit \"CD_PROD_ADM_\".",
				"Ungültiger Key", javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}

		statusLabel.setText("Verbindung wird getestet...");

		// Verbindung auf dem EDT prüfen
		SwingUtilities.invokeLater(() -> {
			boolean success = adminApiService.ping(apiKey);
			// The flag follows the ping result before the key is stored. It stays true even if
			// storing fails below.
			AdminApiConfig.setAdminApiKeyVerified(success);
			updateInteractionButtons();

			if (success) {
				statusLabel.setText("Verbindung erfolgreich");
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Verbindung erfolgreich",
					"Erfolg",
					JOptionPane.INFORMATION_MESSAGE);

				// Verschlüsselt speichern nach erfolgreichem Test
				try {
					// The key is stored only after a successful ping. If encryption fails, the
					// method returns before saveAdminApiConfig.
					AdminApiConfig.setAdminApiKey(apiKey);
				} catch (IllegalStateException secEx) {
					statusLabel.setText("Sicheres Speichern fehlgeschlagen");
					JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Der API-Key konnte nicht sicher verschlüsselt gespeichert werden.\n\n"
							+ secEx.getMessage(),
						"Sicherheitsfehler",
						JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Ein neuer Key setzt in setAdminApiKey die Verifizierung zurück: danach erneut setzen
				AdminApiConfig.setAdminApiKeyVerified(true);
				updateInteractionButtons();
				AdminApiConfig.saveAdminApiConfig();
			} else {
				statusLabel.setText("Verbindung fehlgeschlagen");
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Verbindung fehlgeschlagen. Bitte überprüfen Sie den API-Key.",
					"Fehler",
					JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Prüft die Verbindung im Hintergrund und aktualisiert Statusanzeige, Verifikationsstatus und Buttons
	 * @param apiKey Der API-Key für die Verbindungsprüfung
	 */
	private void checkConnectionStatus(String apiKey) {
		if (apiKey == null || apiKey.trim().isEmpty()) {
			AdminApiConfig.setAdminApiKeyVerified(false);
			statusLabel.setText("Nicht verbunden (kein API-Key)");
			updateInteractionButtons();
			return;
		}

		final String apiKeyTrimmed = apiKey.trim();
		// The ping runs off the EDT, and done() applies the result on the EDT.
		new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() {
				try {
					return adminApiService.ping(apiKeyTrimmed);
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void done() {
				boolean success;
				try {
					// A null result or an interrupted or failed get() counts as not connected.
					success = Boolean.TRUE.equals(get());
				} catch (Exception e) {
					success = false;
				}
				AdminApiConfig.setAdminApiKeyVerified(success);
				statusLabel.setText(success ? "Verbunden" : "Nicht verbunden");
				updateInteractionButtons();
			}
		}.execute();
	}

	/**
	 * This walks the whole cause chain, so a wrapped unknown-host, connect or timeout error still
	 * counts. A null argument gives false.
	 */
	private static boolean isNetworkRelatedException(Throwable t) {
		Throwable cur = t;
		while (cur != null) {
			if (cur instanceof UnknownHostException
					|| cur instanceof ConnectException
					|| cur instanceof SocketTimeoutException) {
				return true;
			}
			cur = cur.getCause();
		}
		return false;
	}

    /**
     * True, wenn in der Kette der Ausnahme eine Timeout-Bedeutung gefunden wird
     * (z. B. {@link java.util.concurrent.TimeoutException}, Socket-Timeout, SQL-Timeout
     * oder eine Meldung, die auf einen Timeout hinweist).
     */
    private static boolean isTimeoutRelatedException(Throwable t) {
        // Walks the whole cause chain. For example, a generic exception wrapping a
        // SocketTimeoutException still returns true.
        for (Throwable e = t; e != null; e = e.getCause()) {
            if (e instanceof java.util.concurrent.TimeoutException
                    || e instanceof java.net.SocketTimeoutException
                    || e instanceof java.sql.SQLTimeoutException) {
                return true;
            }
            String msg = e.getMessage();
            if (msg != null) {
                // A fixed locale keeps lowercasing the same regardless of the platform default.
                // Matching is by substring, so a message such as "Read timed out" counts as a
                // timeout.
                String m = msg.toLowerCase(Locale.GERMAN);
                if (m.contains("timeout")
                        || m.contains("timed out")
                        || m.contains("zeitüberschreitung")
                        || m.contains("zeitueberschreitung")) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Lädt die Kapazitäten (Produktionstage) von der API
     */
    private void loadCapacities() {
        // The key is trimmed, so a whitespace-only key counts as empty. It is read once and
        // captured by the lambda, so edits to the field after the click do not affect this load.
        String apiKey = apiKeyField.getText().trim();
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte geben Sie einen API-Key ein", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Ladeanimation anzeigen
        if (capacityLoadingPanel != null) {
            capacityLoadingPanel.setVisible(true);
            capacityProgressBar.setIndeterminate(true);
        }
        statusLabel.setText("Lade Produktionstage...");
        
        // Verwende SwingUtilities.invokeLater, um UI-Updates nach dem nächsten Repaint-Zyklus durchzuführen
        SwingUtilities.invokeLater(() -> {
            try {
                // Ab frühestem Datum, ohne Enddatum
                String fromDate = "1900-01-01";
                String toDate = null;
                List<Map<String, Object>> capacities = adminApiService.getCapacities(apiKey, fromDate, toDate);
                if (capacities != null) {
                    // Fehler-Code zurücksetzen
                    lastCapacityError = null;
                    // Tabelle leeren
                    capacityTableModel.setRowCount(0);
                    for (Map<String, Object> capacity : capacities) {
                    	// Rows with a deleted status are skipped before any formatting. A status
                    	// or dayDate value that is not a String throws ClassCastException. That
                    	// lands in the catch below after setRowCount(0), so the table keeps only
                    	// the rows added before the bad entry.
                    	if (isOnlineCapacityStatusDeleted((String) capacity.get("status"))) {
                    		continue;
                    	}
                        // Format date from yyyy-MM-dd to display format
                        String dayDateStr = (String) capacity.get("dayDate");
                        String formattedDate = dayDateStr;
                        if (dayDateStr != null && !dayDateStr.isEmpty()) {
                            try {
                                // The API delivers yyyy-MM-dd. Any text that does not parse is
                                // shown as received instead of dropping the row.
                                java.time.LocalDate date = java.time.LocalDate.parse(dayDateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                formattedDate = Config.formatDateForDisplay(date);
                            } catch (Exception e) {
                                // Fallback to original if parsing fails
                                formattedDate = dayDateStr;
                            }
                        }
                        
                        Object[] row = {
                            formattedDate,
                            capacity.get("maxKg"),
                            capacity.get("reservedLocalKg"),
                            capacity.get("registeredKg"),
                            capacity.get("freeKg"),
                            getStatusDisplayText((String) capacity.get("status"))
                        };
                        capacityTableModel.addRow(row);
                    }
                    // Update status label with visible row count
                    int visibleRowCount = (capacityTable != null) ? capacityTable.getRowCount() : capacityTableModel.getRowCount();
                    statusLabel.setText("Produktionstage geladen: " + visibleRowCount);
                    updateCapacityTableVisibility();
                } else {
                    lastCapacityError = "API_ERROR";
                    statusLabel.setText("Fehler beim Laden der Produktionstage");
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Laden der Produktionstage. Bitte überprüfen Sie den API-Key und die Verbindung.", 
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                    updateCapacityTableVisibility();
                }
            } catch (Exception e) {
                // Fehler-Code setzen: NO_INTERNET bei Netzwerkfehlern, sonst API_ERROR
                lastCapacityError = isNetworkRelatedException(e) ? "NO_INTERNET" : "API_ERROR";
                statusLabel.setText("Fehler beim Laden der Produktionstage");
                logger.logError("Fehler beim Laden der Produktionstage", e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Produktionstage. Bitte überprüfen Sie die Verbindung und den API-Key.",
                    "Fehler", JOptionPane.ERROR_MESSAGE);
                updateCapacityTableVisibility();
            } finally {
                // Ladeanimation ausblenden (läuft immer, auch bei Fehlern)
                if (capacityLoadingPanel != null) {
                    capacityLoadingPanel.setVisible(false);
                    capacityProgressBar.setIndeterminate(false);
                }
            }
        });
    }

    
    /**
     * Lädt die Anmeldungen von der API
     */
    private void loadSignups() {
        String apiKey = apiKeyField.getText().trim();
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte geben Sie einen API-Key ein", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Ladeanimation anzeigen
        if (signupsLoadingPanel != null) {
            signupsLoadingPanel.setVisible(true);
            signupsProgressBar.setIndeterminate(true);
        }
        statusLabel.setText("Lade Anmeldungen...");
        
        // Verwende SwingUtilities.invokeLater, um UI-Updates nach dem nächsten Repaint-Zyklus durchzuführen
        SwingUtilities.invokeLater(() -> {
            try {
                // Ohne Datumseinschränkung
                String fromDate = null;
                String toDate = null;
                List<Map<String, Object>> signups = adminApiService.getSignups(apiKey, fromDate, toDate, null);
                if (signups != null) {
                    // Fehler-Code zurücksetzen
                    lastSignupsError = null;
                    // Clear table rows
                    signupsTableModel.setRowCount(0);
                    for (Map<String, Object> signup : signups) {
                        // Format date from yyyy-MM-dd to display format
                        String dayDateStr = (String) signup.get("dayDate");
                        String formattedDate = dayDateStr;
                        if (dayDateStr != null && !dayDateStr.isEmpty()) {
                            // Same conversion as for capacities. The result must stay parseable by
                            // the dd.MM.yyyy pattern in applySignupsFilter, or past rows are no
                            // longer hidden.
                            try {
                                java.time.LocalDate date = java.time.LocalDate.parse(dayDateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                formattedDate = Config.formatDateForDisplay(date);
                            } catch (Exception e) {
                                // Fallback to original if parsing fails
                                formattedDate = dayDateStr;
                            }
                        }
                        
                        Object[] row = {
                            signup.get("id"),
                            formattedDate,
                            signup.get("amountKg"),
                            signup.get("customerName"),
                            signup.get("phone"),
                            signup.get("email"),
                            signup.get("status")
                        };
                        signupsTableModel.addRow(row);
                    }
                    // Apply filter after loading to respect current filter setting
                    applySignupsFilter();
                    // Update status label with visible row count
                    int visibleRowCount = (signupsTable != null) ? signupsTable.getRowCount() : signupsTableModel.getRowCount();
                    statusLabel.setText("Anmeldungen geladen: " + visibleRowCount);
                    updateSignupsTableVisibility();
                } else {
                    lastSignupsError = "API_ERROR";
                    statusLabel.setText("Fehler beim Laden der Anmeldungen");
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Laden der Anmeldungen. Bitte überprüfen Sie den API-Key und die Verbindung.", 
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                    updateSignupsTableVisibility();
                }
            } catch (Exception e) {
                // Fehler-Code setzen: NO_INTERNET bei Netzwerkfehlern, sonst API_ERROR
                lastSignupsError = isNetworkRelatedException(e) ? "NO_INTERNET" : "API_ERROR";
                statusLabel.setText("Fehler beim Laden der Anmeldungen");
                logger.logError("Fehler beim Laden der Anmeldungen", e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Anmeldungen. Bitte überprüfen Sie die Verbindung und den API-Key.",
                    "Fehler", JOptionPane.ERROR_MESSAGE);
                updateSignupsTableVisibility();
            } finally {
                // Ladeanimation ausblenden (läuft immer, auch bei Fehlern)
                if (signupsLoadingPanel != null) {
                    signupsLoadingPanel.setVisible(false);
                    signupsProgressBar.setIndeterminate(false);
                }
            }
        });
    }

    /**
     * Lädt die Widget Origins von der API
     */
    private void loadWidgetOrigins() {
        loadWidgetOrigins(false);
    }
    
    /**
     * Lädt die Widget Origins von der API
     * @param isInitialLoad true: ohne API-Key wird keine Fehlermeldung angezeigt
     */
    private void loadWidgetOrigins(boolean isInitialLoad) {
        String apiKey = apiKeyField.getText().trim();
        if (apiKey.isEmpty()) {
            // During the initial load a missing key is normal. The table state is refreshed
            // without an error dialog.
            if (isInitialLoad) {
                // Stiller Modus beim initialen Laden - nur Tabelle aktualisieren
                updateWidgetOriginsTableVisibility();
                return;
            } else {
                // Normaler Modus bei manuellem Aktualisieren
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte geben Sie einen API-Key ein", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        
        // Ladeanimation anzeigen
        if (widgetOriginsLoadingPanel != null) {
            widgetOriginsLoadingPanel.setVisible(true);
            widgetOriginsProgressBar.setIndeterminate(true);
        }
        statusLabel.setText("Lade Widget-Origins...");
        
        // SwingWorker für Hintergrundverarbeitung verwenden
        new SwingWorker<Void, Void>() {
            private List<Map<String, Object>> origins;
            
            // Runs off the event thread. If getWidgetOrigins throws here, origins stays null and
            // done() takes the API_ERROR branch; the catch in done() only sees exceptions raised
            // by done's own code, so that exception is never logged.
            @Override
            protected Void doInBackground() {
                // Hintergrundarbeit (blockierende API-Anfrage)
                origins = adminApiService.getWidgetOrigins(apiKey);
                return null;
            }
            
            @Override
            protected void done() {
                try {
                    if (origins != null) {
                        // Fehler-Code zurücksetzen
                        lastWidgetOriginsError = null;
                        // The old rows are cleared only when the API returned a list, so a failed
                        // load leaves the previous rows in place.
                        widgetOriginsTableModel.setRowCount(0);
                        // Sortieren nach ID (aufsteigend)
                        ArrayList<Map<String, Object>> sortedOrigins = new ArrayList<>(origins);
                        // Sort key for each origin. Numeric ids use intValue, so 7.9 sorts as 7; a
                        // null or non-numeric id becomes "null" or unparsable text and sorts as 0,
                        // ahead of all positive ids. List.sort is stable, so origins with equal
                        // keys keep the order the API returned.
                        sortedOrigins.sort(Comparator.comparingInt(m -> {
                            Object idObj = m.get("id");
                            if (idObj instanceof Number) {
                                return ((Number) idObj).intValue();
                            }
                            try {
                                return Integer.parseInt(String.valueOf(idObj));
                            } catch (NumberFormatException ex) {
                                return 0;
                            }
                        }));
                        for (Map<String, Object> origin : sortedOrigins) {
                            // Format createdAt von ISO String zu lokalem Datum/Zeit
                            String createdAtStr = (String) origin.get("createdAt");
                            String formattedCreatedAt = createdAtStr;
                            if (createdAtStr != null && !createdAtStr.isEmpty()) {
                                try {
                                    java.time.Instant instant = java.time.Instant.parse(createdAtStr);
                                    java.time.LocalDateTime dateTime = java.time.LocalDateTime.ofInstant(instant, java.time.ZoneId.systemDefault());
                                    String datePattern = Config.getDateFormatPattern();
                                    String timePattern = "HH:mm:ss";
                                    String fullPattern = datePattern + " " + timePattern;
                                    formattedCreatedAt = dateTime.format(DateTimeFormatter.ofPattern(fullPattern));
                                } catch (Exception e) {
                                    // Fallback to original if parsing fails
                                    formattedCreatedAt = createdAtStr;
                                }
                            }

                            // The fourth column starts empty for every origin.
                            Object[] row = { origin.get("id"), origin.get("origin"), formattedCreatedAt, "" };
                            widgetOriginsTableModel.addRow(row);
                        }
                        int visibleRowCount = (widgetOriginsTable != null) ? widgetOriginsTable.getRowCount() : widgetOriginsTableModel.getRowCount();
                        statusLabel.setText("Widget-Origins geladen: " + visibleRowCount);
                        updateWidgetOriginsTableVisibility();
                    } else {
                        lastWidgetOriginsError = "API_ERROR";
                        statusLabel.setText("Fehler beim Laden der Widget-Origins");
                        JOptionPane.showMessageDialog(PanelAdminApi.this,
                            "Fehler beim Laden der Widget-Origins. Bitte überprüfen Sie den API-Key und die Verbindung.", 
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                        updateWidgetOriginsTableVisibility();
                    }
                } catch (Exception e) {
                    // Fehler-Code setzen: NO_INTERNET bei Netzwerkfehlern, sonst API_ERROR
                    lastWidgetOriginsError = isNetworkRelatedException(e) ? "NO_INTERNET" : "API_ERROR";
                    statusLabel.setText("Fehler beim Laden der Widget-Origins");
                    logger.logError("Fehler beim Laden der Widget-Origins", e);
                    JOptionPane.showMessageDialog(PanelAdminApi.this,
                        "Fehler beim Laden der Widget-Origins. Bitte überprüfen Sie die Verbindung und den API-Key.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                    updateWidgetOriginsTableVisibility();
                } finally {
                    // Ladeanimation ausblenden (läuft immer, auch bei Fehlern)
                    if (widgetOriginsLoadingPanel != null) {
                        widgetOriginsLoadingPanel.setVisible(false);
                        widgetOriginsProgressBar.setIndeterminate(false);
                    }
                }
            }
        }.execute();
    }

    
    /**
     * Passt den Filter für die Anmeldungen in Abhängigkeit von showPastSignups an
     */
    private void applySignupsFilter() {
        // Returns without effect until the signups table and its sorter exist.
        if (signupsTableSorter == null) {
            return;
        }
        
        if (!showPastSignups) {
            // Filter to show only active (today and future, excluding past)
            java.time.LocalDate today = java.time.LocalDate.now();
            
            // The filter captures today once, when applySignupsFilter runs, so rows are compared
            // against that day until the filter is set again. loadSignups sets it again after
            // every load.
            signupsTableSorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() {
                @Override
                public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                    DefaultTableModel model = entry.getModel();
                    int rowIndex = entry.getIdentifier();
                    
                    // Get date from column 1 (index 1) - this is index 1 in the model
                    Object dateValue = model.getValueAt(rowIndex, 1);
                    if (dateValue == null) {
                        return false;
                    }
                    
                    try {
                        // Parse date from display format dd.MM.yyyy
                        String dateStr = dateValue.toString();
                        // Only text in the form dd.MM.yyyy parses here. A null date hides the row,
                        // while any text that does not parse keeps the row visible in the filtered
                        // view.
                        java.time.LocalDate signupDate = java.time.LocalDate.parse(dateStr, 
                            java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));
                        
                        // Include only dates that are today or later (not past)
                        return !signupDate.isBefore(today);
                    } catch (Exception e) {
                        // If date parsing fails, include the row to be safe
                        return true;
                    }
                }
            });
        } else {
            // No filter - show all
            signupsTableSorter.setRowFilter(null);
        }
    }

    /**
     * Zeigt einen Dialog zum Hinzufügen eines Produktionstags
     */
    private void showAddCapacityDialog() {
        String apiKey = apiKeyField.getText().trim();
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte geben Sie einen API-Key ein", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Erstelle einen benutzerdefinierten Dialog
        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), "Produktionstag hinzufügen", true);
        dialog.setLayout(new BorderLayout());
        
        // Inhaltspanel
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBackground(Config.getAppContentBgColor());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 16, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST; // Left alignment for labels
        gbc.fill = GridBagConstraints.HORIZONTAL; // Fill field horizontally
        
        // Datum
        gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0.0;
        contentPanel.add(new JLabel("Datum:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; // Give the input field weight
        JSpinner dateSpinner = new JSpinner(new SpinnerDateModel());
        // Starts the spinner at today, at local midnight.
        dateSpinner.setValue(java.sql.Date.valueOf(java.time.LocalDate.now()));
        // Uses the same date pattern as the rest of the app, so the spinner text matches the dates
        // shown in the tables.
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(dateSpinner, Config.getDateFormatPattern());
        dateSpinner.setEditor(dateEditor);
        dateSpinner.setFont(Config.getAppTextFont());
        contentPanel.add(dateSpinner, gbc);
        
        // Max kg
        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0.0;
        contentPanel.add(new JLabel("Max. Kapazität (kg):"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; // Give the input field weight
        JTextField maxKgField = new JTextField(30);
        maxKgField.setFont(Config.getAppTextFont());
        contentPanel.add(maxKgField, gbc);
        
        // Reserved local kg (optional)
        gbc.gridx = 0; gbc.gridy = 2; gbc.weightx = 0.0;
        contentPanel.add(new JLabel("Reserviert lokal (kg):"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; // Give the input field weight
        JTextField reservedField = new JTextField(30);
        reservedField.setFont(Config.getAppTextFont());
        reservedField.setToolTipText("Optional");
        contentPanel.add(reservedField, gbc);
        
        // Status
        gbc.gridx = 0; gbc.gridy = 3;
        contentPanel.add(new JLabel("Status:"), gbc);
        gbc.gridx = 1;
        JComboBox<String> statusCombo = new JComboBox<>(new String[]{"Offen", "Geschlossen", "Nur intern"});
        statusCombo.setSelectedItem("Offen");
        statusCombo.setFont(Config.getAppTextFont());
        statusCombo.setToolTipText("Optional - Standard: Offen");
        UIUtils.applyRoundedFilterFieldStyle(statusCombo);
        contentPanel.add(statusCombo, gbc);
        
        // Standardisierte Buttons unten rechts
        JButton cancelButton = new JButton("Abbrechen");
        cancelButton.addActionListener(e -> dialog.dispose());
        
        JButton okButton = new JButton("Hinzufügen");
        okButton.addActionListener(e -> {
            // Parse date properly
            java.util.Date selectedDate = (java.util.Date) dateSpinner.getValue();
            // SpinnerDateModel holds a java.util.Date. Going through java.sql.Date.toLocalDate
            // uses the default time zone, so the day the user saw in the spinner is the day sent.
            // The result is formatted as yyyy-MM-dd for the API.
            java.time.LocalDate localDate = new java.sql.Date(selectedDate.getTime()).toLocalDate();
            String dayDate = localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            
            String maxKgText = maxKgField.getText().trim();
            if (maxKgText.isEmpty()) {
                JOptionPane.showMessageDialog(dialog,
                    "Bitte geben Sie eine maximale Kapazität ein", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            try {
                // The parseDouble calls here and for reserved kg both report bad input through the
                // NumberFormatException catch below. For example, "12,5" is rejected because only
                // a dot is accepted as the decimal separator, while "12.5" passes.
                double maxKg = Double.parseDouble(maxKgText);
                // Zero and negative maximum capacity are rejected. The reserved amount below may
                // be 0.
                if (maxKg <= 0) {
                    JOptionPane.showMessageDialog(dialog,
                        "Die maximale Produktionsmenge muss grösser als 0 sein", "Fehler",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // Stays null when the field is empty, so the optional value is passed as null
                // rather than 0.
                Double reservedLocalKg = null;
                String reservedText = reservedField.getText().trim();
                if (!reservedText.isEmpty()) {
                    reservedLocalKg = Double.parseDouble(reservedText);
                    if (reservedLocalKg < 0) {
                        JOptionPane.showMessageDialog(dialog,
                            "Die reservierte Menge darf nicht negativ sein", "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                
                // Anzeigetext des Status in den API-Wert umrechnen
                String statusDisplay = (String) statusCombo.getSelectedItem();
                // The combo shows German display texts; the API expects the value returned by
                // getStatusValue, so the combo entries and that mapping must stay in sync.
                String status = getStatusValue(statusDisplay);
                
                Map<String, Object> result = adminApiService.createOrUpdateCapacity(
                    dayDate, maxKg, reservedLocalKg, status, apiKey);
                
                // A null result keeps the dialog open with the inputs intact, so the user can
                // correct them and retry. On success the dialog closes first and the capacity list
                // reloads with the key from the field at that moment.
                if (result != null) {
                    dialog.dispose();
                    loadCapacities();
                } else {
                    JOptionPane.showMessageDialog(dialog,
                        "Fehler beim Hinzufügen der Kapazität. Bitte überprüfen Sie den API-Key und die Eingaben.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog,
                    "Ungültige Zahleneingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
        
        // Content
        dialog.add(contentPanel, BorderLayout.CENTER);
        // Footer mit den Buttons
        dialog.add(buildAdminApiDialogFooter(cancelButton, okButton), BorderLayout.SOUTH);
        // Enter-Taste aktiviert den Hinzufügen-Button (OK)
        dialog.getRootPane().setDefaultButton(okButton);
        
        // Nutze pack() damit der Dialog sich an die Inhalte anpasst
        dialog.pack();
        
        // Stelle Mindestgrösse sicher für besseres UI
        if (dialog.getWidth() < 480) {
            dialog.setSize(480, dialog.getHeight());
        }
        if (dialog.getHeight() < 320) {
            dialog.setSize(dialog.getWidth(), 320);
        }
        
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Panel für die Verwaltung der Admin-API: Produktionstag-Kapazitäten, Widget-Origins
     * und der Status von Online-Anmeldungen.
     * 
     * <p><b>Status-Werte:</b>
     * <ul>
     *   <li><b>OPEN:</b> Offen</li>
     *   <li><b>CLOSED:</b> Geschlossen</li>
     *   <li><b>OWN_ONLY:</b> Nur intern</li>
     *   <li><b>DELETED:</b> Gelöscht</li>
     * </ul>
     * 
     * @see service.AdminApiService
     */
    
    /**
     * Öffnet einen Dialog zum Bearbeiten der Kapazität des ausgewählten Produktionstags
     * und speichert die Änderung über die Admin-API.
     */
    private void editSelectedCapacity() {
        int selectedRow = capacityTable.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Produktionstag aus", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        String apiKey = apiKeyField.getText().trim();
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie einen API-Key ein", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Hole aktuelle Werte
        String dayDateFormatted = (String) capacityTableModel.getValueAt(selectedRow, 0);
        // Columns read here: 0 is the date, 1 the max kg, 2 the locally reserved kg, and 5 the
        // status display text.
        String maxKgText = capacityTableModel.getValueAt(selectedRow, 1).toString();
        String reservedText = capacityTableModel.getValueAt(selectedRow, 2).toString();
        String statusDisplay = (String) capacityTableModel.getValueAt(selectedRow, 5);
        String status = getStatusValue(statusDisplay);
        
        // Konvertiere Datum von formatiertem String zu ISO-Format für API
        String dayDateApi = dayDateFormatted;
        // The table shows dates in the configured display pattern, but the API expects yyyy-MM-dd.
        // A value that is already ISO passes through unchanged. If neither format parses, only a
        // warning is logged and the raw text is still sent.
        try {
            LocalDate date = LocalDate.parse(dayDateFormatted, DateTimeFormatter.ofPattern(Config.getDateFormatPattern()));
            dayDateApi = date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } catch (Exception e) {
            // Wenn Parsing fehlschlägt, versuche es direkt als ISO-Datum
            try {
                LocalDate.parse(dayDateFormatted, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                // Datum ist bereits im ISO-Format
            } catch (Exception e2) {
                logger.logWarning("Fehler beim Parsen des Datums: " + dayDateFormatted);
            }
        }
        // Effectively final copy so the save listener below can capture it.
        String dayDate = dayDateApi;
        
        // Erstelle Dialog
        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), "Kapazität bearbeiten", true);
        dialog.setLayout(new BorderLayout());
        
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBackground(Config.getAppContentBgColor());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 16, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        contentPanel.add(new JLabel("Datum:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        JLabel dateLabel = new JLabel(dayDateFormatted);
        dateLabel.setFont(Config.getAppTextFont());
        contentPanel.add(dateLabel, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0;
        contentPanel.add(new JLabel("Max. Kapazität (kg):"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        JTextField maxKgField = new JTextField(maxKgText, 30);
        maxKgField.setFont(Config.getAppTextFont());
        contentPanel.add(maxKgField, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0;
        contentPanel.add(new JLabel("Reserviert lokal (kg):"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        JTextField reservedField = new JTextField(reservedText, 30);
        reservedField.setFont(Config.getAppTextFont());
        reservedField.setToolTipText("Optional");
        contentPanel.add(reservedField, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 3;
        contentPanel.add(new JLabel("Status:"), gbc);
        gbc.gridx = 1;
        JComboBox<String> statusCombo = new JComboBox<>(new String[]{"Offen", "Geschlossen", "Nur intern"});
        // A missing status preselects "Offen".
        statusCombo.setSelectedItem(getStatusDisplayText(status != null ? status : "OPEN"));
        statusCombo.setFont(Config.getAppTextFont());
        UIUtils.applyRoundedFilterFieldStyle(statusCombo);
        contentPanel.add(statusCombo, gbc);
        
        JButton cancelButton = new JButton("Abbrechen");
        cancelButton.addActionListener(e -> dialog.dispose());
        JButton okButton = new JButton("Speichern");
        okButton.addActionListener(e -> {
            String maxKgText2 = maxKgField.getText().trim();
            if (maxKgText2.isEmpty()) {
                JOptionPane.showMessageDialog(dialog, "Bitte geben Sie eine maximale Kapazität ein", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            try {
                // The maximum must be strictly positive. Either parse failing is caught below as
                // an invalid number entry.
                double maxKg = Double.parseDouble(maxKgText2);
                if (maxKg <= 0) {
                    JOptionPane.showMessageDialog(dialog, "Die maximale Produktionsmenge muss gr\u00f6sser als 0 sein", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // The reserved amount is optional. An empty field is sent as null, and zero is
                // accepted while negatives are rejected.
                Double reservedLocalKg = null;
                String reservedText2 = reservedField.getText().trim();
                if (!reservedText2.isEmpty()) {
                    reservedLocalKg = Double.parseDouble(reservedText2);
                    if (reservedLocalKg < 0) {
                        JOptionPane.showMessageDialog(dialog, "Die reservierte Menge darf nicht negativ sein", "Fehler", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                
                String statusDisplay2 = (String) statusCombo.getSelectedItem();
                String status2 = getStatusValue(statusDisplay2);
                
                // A null result counts as failure. The dialog then stays open so the input can be
                // corrected. On success the capacity table is reloaded.
                Map<String, Object> result = adminApiService.updateCapacity(dayDate, maxKg, reservedLocalKg, status2, apiKey);
                if (result != null) {
                    dialog.dispose();
                    loadCapacities();
                } else {
                    JOptionPane.showMessageDialog(dialog, "Fehler beim Aktualisieren der Kapazität. Bitte überprüfen Sie den API-Key und die Eingaben.", "Fehler", JOptionPane.ERROR_MESSAGE);
                }
                
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog, "Ungültige Zahleneingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
        
        dialog.add(contentPanel, BorderLayout.CENTER);
        dialog.add(buildAdminApiDialogFooter(cancelButton, okButton), BorderLayout.SOUTH);
        // Enter in any field triggers Save.
        dialog.getRootPane().setDefaultButton(okButton);
        
        dialog.pack();
        // pack() may produce a smaller dialog than this. Width and height are raised to at least
        // 480 by 320.
        if (dialog.getWidth() < 480) {
            dialog.setSize(480, dialog.getHeight());
        }
        if (dialog.getHeight() < 320) {
            dialog.setSize(dialog.getWidth(), 320);
        }
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
    
    private void loadSelectedWidgetOriginIntoSidebarForm() {
        // Returns silently when the sidebar form or table has not been built yet.
        if (widgetOriginsTable == null || widgetOriginsNewOriginField == null || widgetOriginsTableModel == null) {
            return;
        }
        
        int selectedRow = widgetOriginsTable.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte w\u00e4hlen Sie eine Zeile in der Tabelle aus.", "Hinweis", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // The selection is a view index. It is converted because the table may be sorted or
        // filtered.
        int modelRow = widgetOriginsTable.convertRowIndexToModel(selectedRow);
        Object idObj = widgetOriginsTableModel.getValueAt(modelRow, 0);
        // The ID column may hold a Number or its text form.
        int id = idObj instanceof Number ? ((Number) idObj).intValue() : Integer.parseInt(String.valueOf(idObj));
        String originStr = String.valueOf(widgetOriginsTableModel.getValueAt(modelRow, 1));
        
        // A non-null editing ID switches the sidebar form from adding to editing this origin.
        widgetOriginsEditingOriginId = id;
        widgetOriginsNewOriginField.setText(originStr);
        updateWidgetOriginFormTitle();
        
        widgetOriginsNewOriginField.requestFocusInWindow();
        widgetOriginsNewOriginField.selectAll();
        
        // Re-layouts the sidebar so the changed form title and text become visible.
        Container parent = widgetOriginsAddFormPanel != null ? widgetOriginsAddFormPanel.getParent() : null;
        if (parent != null) {
            parent.revalidate();
            parent.repaint();
        }
    }
    
    /**
     * Delete selected widget origin.
     */
    private void deleteSelectedWidgetOrigin() {
        int selectedRow = widgetOriginsTable.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Widget-Origin aus", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Convert view row to model row
        int modelRow = widgetOriginsTable.convertRowIndexToModel(selectedRow);
        Object idObj = widgetOriginsTableModel.getValueAt(modelRow, 0);
        int id = idObj instanceof Number ? ((Number) idObj).intValue() : Integer.parseInt(String.valueOf(idObj));
        String origin = (String) widgetOriginsTableModel.getValueAt(modelRow, 1);
        
        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this), 
            "M\u00f6chten Sie den Widget-Origin '" + origin + "' wirklich l\u00f6schen?", 
            "L\u00f6schen best\u00e4tigen", 
            JOptionPane.YES_NO_OPTION);
        
        if (confirm == JOptionPane.YES_OPTION) {
            // The API key is checked only after the user has confirmed the deletion.
            String apiKey = apiKeyField.getText().trim();
            if (apiKey.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie einen API-Key ein", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            boolean success = adminApiService.deleteWidgetOrigin(id, apiKey);
            if (success) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Widget-Origin erfolgreich gelöscht", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                // The table is reloaded from the server after a successful delete.
                loadWidgetOrigins();
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Löschen des Widget-Origins", "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    private static ImageIcon getOnlineSignupSynchronizedCloudIcon() {
        // The SVG is loaded on first use and the 14 px raster is cached in a static field for all
        // panels.
        if (onlineSignupSyncCloudIconRaster == null) {
            onlineSignupSyncCloudIconRaster = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/cloud-back-up.svg", 14);
        }
        return onlineSignupSyncCloudIconRaster;
    }
    
    private static ImageIcon getOnlineSignupServerOnlyCloudIcon() {
        if (onlineSignupServerOnlyCloudIconRaster == null) {
            onlineSignupServerOnlyCloudIconRaster = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/cloud.svg", 14);
        }
        return onlineSignupServerOnlyCloudIconRaster;
    }
    
    private static ImageIcon getOnlineSignupLocalOnlyCloudIcon() {
        if (onlineSignupLocalOnlyCloudIconRaster == null) {
            onlineSignupLocalOnlyCloudIconRaster = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/cloud-exclamation.svg", 14);
        }
        return onlineSignupLocalOnlyCloudIconRaster;
    }
    
    /** Beschriftung der Anmeldungsanzahl eines Kalendertags; abgekürzt, wenn der volle Text nicht passt. */
    private static String formatSignupCalendarDayCountLabel(int count, int maxTextWidthPx, FontMetrics fm) {
        // A count of zero or less, or missing font metrics, gives an empty label. Example: 1 gives
        // "1 Anmeldung", and 12 gives "12 Anmeldungen" or, if too wide, "12 Anm.". The short form
        // is used even if it also does not fit.
        if (count <= 0 || fm == null) {
            return "";
        }
        String full = count + (count == 1 ? " Anmeldung" : " Anmeldungen");
        String abbrev = count + " Anm.";
        return fm.stringWidth(full) <= maxTextWidthPx ? full : abbrev;
    }
    
    /**
     * Zeichnet ein Icon einfarbig in der Tönungsfarbe; die Transparenz bleibt erhalten.
     */
    private static void signupCalendarPaintTintedIcon(Graphics2D g2, ImageIcon icon, int x, int y, int size, Color tint) {
        // Does nothing for a null icon or tint, or for a size of zero or less.
        if (icon == null || tint == null || size <= 0) {
            return;
        }
        BufferedImage src = signupCalendarIconToArgb(icon, size, size);
        if (src == null) {
            return;
        }
        int tr = tint.getRed();
        int tg = tint.getGreen();
        int tb = tint.getBlue();
        for (int py = 0; py < src.getHeight(); py++) {
            for (int px = 0; px < src.getWidth(); px++) {
                int argb = src.getRGB(px, py);
                // Each pixel keeps its own alpha and takes the tint's RGB. Fully transparent
                // pixels are left untouched. Example: 0x80FF0000 tinted with (0, 0, 255) becomes
                // 0x800000FF.
                int alpha = (argb >>> 24) & 0xFF;
                if (alpha == 0) {
                    continue;
                }
                src.setRGB(px, py, (alpha << 24) | (tr << 16) | (tg << 8) | tb);
            }
        }
        g2.drawImage(src, x, y, null);
    }
    
    private static BufferedImage signupCalendarIconToArgb(ImageIcon icon, int w, int h) {
        if (icon == null || w <= 0 || h <= 0) {
            return null;
        }
        int iw = icon.getIconWidth();
        int ih = icon.getIconHeight();
        // Returns null for an icon without a positive size, and the tinting caller then draws
        // nothing.
        if (iw <= 0 || ih <= 0) {
            return null;
        }
        // An ARGB raster is required so the icon's transparency survives for the per-pixel
        // tinting.
        BufferedImage raster = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = raster.createGraphics();
        try {
            ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // paintIcon needs a component. The shared host is sized to the icon, at least 1x1,
            // before painting.
            ADMIN_API_SIGNUP_CAL_PAINT_HOST.setSize(Math.max(1, iw), Math.max(1, ih));
            icon.paintIcon(ADMIN_API_SIGNUP_CAL_PAINT_HOST, ig, 0, 0);
        } finally {
            ig.dispose();
        }
        // If the requested size already matches, the raster is returned as is. Otherwise it is
        // scaled bilinearly into a new w x h image.
        if (w == iw && h == ih) {
            return raster;
        }
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = scaled.createGraphics();
        try {
            sg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            sg.drawImage(raster, 0, 0, w, h, null);
        } finally {
            sg.dispose();
        }
        return scaled;
    }
    
    /**
     * Erstellt das Status-Badge aus lokalem und serverseitigem Anmeldestatus.
     */
    private static StatusBadgeTableValue createSignupStatusBadge(String localStatus, String serverStatus) {
        String localStatusNorm = normalizeSignupStatusForBadge(localStatus);
        String serverStatusNorm = normalizeSignupStatusForBadge(serverStatus);
        String display;
        StatusBadgeTableValue.Semantic semantic;
        String tooltip;
        // The order of these branches decides the badge. A server status of IMPORTED wins over a
        // CONFIRMED or RECEIVED local status and shows "Synchronisiert". A local CONFIRMED or
        // RECEIVED with a server status outside the listed ones falls through to "Abweichung". For
        // example, server "DELETED" gives "Abweichung".
        if (("CONFIRMED".equals(localStatusNorm) || "RECEIVED".equals(localStatusNorm))
                && "IMPORTED".equals(serverStatusNorm)) {
            semantic = StatusBadgeTableValue.Semantic.SUCCESS;
            display = "Synchronisiert";
            tooltip = "Status: " + localStatus + " | Server-Status: " + serverStatus;
        } else if (("CONFIRMED".equals(localStatusNorm) || "RECEIVED".equals(localStatusNorm))
                && ("CONFIRMED".equals(serverStatusNorm) || "RECEIVED".equals(serverStatusNorm))) {
            semantic = StatusBadgeTableValue.Semantic.WARNING;
            display = "Bestätigt";
            tooltip = "Status: " + localStatus + " | Server-Status: " + serverStatus;
        } else if ("IMPORTED".equals(localStatusNorm) && "IMPORTED".equals(serverStatusNorm)) {
            semantic = StatusBadgeTableValue.Semantic.SUCCESS;
            display = "Synchronisiert";
            tooltip = "Status: " + localStatus + " | Server-Status: " + serverStatus;
        } else if (("CONFIRMED".equals(localStatusNorm) || "RECEIVED".equals(localStatusNorm))
                && ("Nicht auf Server".equals(serverStatus) || serverStatus == null || serverStatus.isEmpty())) {
            semantic = StatusBadgeTableValue.Semantic.DANGER;
            display = "Fehler";
            tooltip = "Status: " + localStatus + " | Server-Status: Nicht auf Server";
        } else if (!"CONFIRMED".equals(localStatusNorm) && !"RECEIVED".equals(localStatusNorm)) {
            semantic = StatusBadgeTableValue.Semantic.DANGER;
            display = "Unbekannt";
            tooltip = "Status: " + localStatus + " | Server-Status: " + serverStatus;
        } else {
            semantic = StatusBadgeTableValue.Semantic.WARNING;
            display = "Abweichung";
            tooltip = "Status: " + localStatus + " | Server-Status: " + serverStatus;
        }
        Icon lead = null;
        // Only a synchronized success gets the cloud-back-up icon. The three problem labels get
        // the cloud-exclamation icon. "Bestätigt" gets no leading icon.
        if (semantic == StatusBadgeTableValue.Semantic.SUCCESS && "Synchronisiert".equals(display)) {
            lead = getOnlineSignupSynchronizedCloudIcon();
        } else if (needsSignupLocalOnlyLeadingIcon(display)) {
            lead = getOnlineSignupLocalOnlyCloudIcon();
        }
        return new StatusBadgeTableValue(display, semantic, tooltip, lead);
    }
    
    /**
     * These three labels mark a local entry without a matching server state.
     */
    private static boolean needsSignupLocalOnlyLeadingIcon(String display) {
        return "Fehler".equals(display) || "Abweichung".equals(display) || "Unbekannt".equals(display);
    }
    
    /**
     * Maps the German table labels back to English status codes so both forms compare alike. Any
     * other value is only uppercased, for example "imported" becomes "IMPORTED". Null becomes "",
     * which matches no known status.
     */
    private static String normalizeSignupStatusForBadge(String status) {
        if (status == null) {
            return "";
        }
        if ("Importiert".equals(status)) {
            return "IMPORTED";
        }
        if ("Bestätigt".equals(status)) {
            return "CONFIRMED";
        }
        if ("Empfangen".equals(status)) {
            return "RECEIVED";
        }
        return status.toUpperCase();
    }
    
    /** Status in der Übersichtstabelle: Tage vor heute unabhängig vom DB-Eintrag als abgeschlossen. */
    private String getCapacityAvailabilityDisplayForRow(LocalDate rowDay, String rawStatusEn) {
        // Days before today always show as closed in the overview, whatever status the database
        // holds. Today and later use the stored status, or OPEN when none is stored.
        if (rowDay != null && rowDay.isBefore(LocalDate.now())) {
            return getStatusDisplayText("CLOSED");
        }
        return getStatusDisplayText(rawStatusEn != null ? rawStatusEn : "OPEN");
    }
    
    /**
     * Gibt den Anzeigetext für einen Status zurück.
     * 
     * <p>Konvertiert die englischen Status-Werte (OPEN, CLOSED, OWN_ONLY) in deutsche
     * Anzeigetexte (Offen, Geschlossen, Nur intern).
     * 
     * <p><b>Status-Mapping:</b>
     * <ul>
     *   <li>OPEN → "Offen"</li>
     *   <li>CLOSED → "Geschlossen"</li>
     *   <li>OWN_ONLY → "Nur intern"</li>
     *   <li>DELETED → "Gelöscht"</li>
     *   <li>Unbekannt → Wert unverändert</li>
     * </ul>
     * 
     * @param status Englischer Status (OPEN, CLOSED, OWN_ONLY)
     * @return Deutscher Anzeigetext
     */
    private String getStatusDisplayText(String status) {
        // Matching ignores case. Null gives "", and any unknown value is returned unchanged.
        if (status == null) return "";
        switch (status.toUpperCase()) {
            case "OPEN": return "Offen";
            case "CLOSED": return "Geschlossen";
            case "OWN_ONLY": return "Nur intern";
            case "DELETED": return "Gelöscht";
            default: return status;
        }
    }
    
    /**
     * Gibt den Status-Wert für einen Anzeigetext zurück.
     * 
     * <p>Konvertiert deutsche Anzeigetexte (Offen, Geschlossen, Nur intern) in
     * die entsprechenden englischen Status-Werte (OPEN, CLOSED, OWN_ONLY).
     * 
     * <p><b>Mapping:</b>
     * <ul>
     *   <li>"Offen" → "OPEN"</li>
     *   <li>"Geschlossen" → "CLOSED"</li>
     *   <li>"Nur intern" → "OWN_ONLY"</li>
     *   <li>Bereits englische Werte und DELETED → unverändert (in Grossbuchstaben)</li>
     *   <li>Unbekannte Werte → "OPEN"</li>
     * </ul>
     * 
     * <p>Diese Methode ist das Gegenstück zu {@link #getStatusDisplayText(String)}.
     * 
     * @param displayText Deutscher Anzeigetext
     * @return Englischer Status (OPEN, CLOSED, OWN_ONLY)
     */
    private String getStatusValue(String displayText) {
        // Only the three selectable labels and the exact uppercase codes map through. DELETED is
        // accepted in any case and uppercased. Null and everything else become OPEN.
        if (displayText == null) return "OPEN";
        switch (displayText) {
            case "Offen": return "OPEN";
            case "Geschlossen": return "CLOSED";
            case "Nur intern": return "OWN_ONLY";
            default:
                if ("OPEN".equals(displayText) || "CLOSED".equals(displayText) || "OWN_ONLY".equals(displayText)) {
                    return displayText;
                }
                if ("DELETED".equalsIgnoreCase(displayText)) {
                    return displayText.toUpperCase();
                }
                return "OPEN";
        }
    }
    
    /** Ordnet jedem sichtbaren Datum der lokalen Kapazitätstabelle die erste zugehörige Modellzeile zu. */
    private Map<LocalDate, Integer> buildVisibleCapacityDayMap() {
        // The LinkedHashMap keeps the visible row order. When several rows share a date,
        // putIfAbsent keeps the first visible one. Rows whose column 1 does not parse with the
        // configured pattern are skipped.
        Map<LocalDate, Integer> map = new LinkedHashMap<>();
        // Returns an empty map while the table is not yet built.
        if (localCapacityTable == null || localCapacityTableModel == null) return map;
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern(Config.getDateFormatPattern());
        for (int vr = 0; vr < localCapacityTable.getRowCount(); vr++) {
            int mr = localCapacityTable.convertRowIndexToModel(vr);
            try {
                LocalDate d = LocalDate.parse(String.valueOf(localCapacityTableModel.getValueAt(mr, 1)), fmt);
                map.putIfAbsent(d, mr);
            } catch (Exception ignored) { /* ungültiges Datum */ }
        }
        return map;
    }


    private static int capacityCalendarMonthBlockBodyHeight(java.time.YearMonth ym, int cellH, int cellGap) {
        int yMonth = ym.getYear();
        int mMonth = ym.getMonthValue();
        int daysInMonth = ym.lengthOfMonth();

        // ISO day-of-week runs from 1 (Monday) to 7 (Sunday). Subtracting 1 gives the Monday-first
        // column of the 1st, from 0 to 6.
        int startDow = java.time.LocalDate.of(yMonth, mMonth, 1)
                .getDayOfWeek()
                .getValue() - 1; // Montag=0

        int totalUsed = startDow + daysInMonth;
        // The outer % 7 makes trailing 0 when the month already ends on a Sunday; without it a
        // full empty row would be added. Example: a 28-day February starting on Monday gives
        // totalUsed 28, trailing 0 and 4 rows, while a 31-day month starting on Sunday gives 6 +
        // 31 = 37, trailing 5 and 6 rows.
        int trailing = (7 - (totalUsed % 7)) % 7;
        int slotCount = totalUsed + trailing;
        int rowsUsed = slotCount / 7;

        // Height is 54 for the header (32 title band plus 22 weekday row), then the rows, then 10
        // bottom padding. With cellH 68 and gap 3, six rows give 54 + 426 + 10 = 490.
        // paintComponent repeats this formula inline, so both must change together.
        return 54 + rowsUsed * (cellH + cellGap) + 10;
    }

    /**
     * Monate für den Kapazitätskalender: einzelner Monat bei Filter, sonst alle 12 des gewählten Jahres
     * (bei ungültigem Jahresschlüssel die des aktuellen Jahres).
     */
    private List<java.time.YearMonth> yearMonthsForCapacityCalendar(Map<LocalDate, Integer> dayMap) {
        String mk = getSelectedCapacityMonthKey();
        // Any key other than "__ALL__" must be an ISO year-month such as "2024-03".
        // YearMonth.parse throws otherwise, and that exception is not caught here.
        if (!"__ALL__".equals(mk)) {
            return Collections.singletonList(java.time.YearMonth.parse(mk));
        }
        String yk = getSelectedCapacityYearKey();
        try {
            int y = Integer.parseInt(yk);
            List<java.time.YearMonth> months = new ArrayList<>(12);
            for (int m = 1; m <= 12; m++) {
                months.add(java.time.YearMonth.of(y, m));
            }
            return months;
        } catch (NumberFormatException ignored) {
            int y = LocalDate.now().getYear();
            List<java.time.YearMonth> months = new ArrayList<>(12);
            for (int m = 1; m <= 12; m++) {
                months.add(java.time.YearMonth.of(y, m));
            }
            return months;
        }
    }

    /**
     * Leerer Kalendertag: Datumszahl und dezente Außenlinie; heute hervorgehoben; gewählter Tag mit Akzent-Blau.
     */
    private static void paintCapacityCalendarEmptyDayCell(Graphics2D g2, int cx, int cy, int cellW, int cellH,
                                                          int day, LocalDate cellDate, LocalDate heute,
                                                          boolean selectedPendingNew) {
        boolean isToday = cellDate.equals(heute);

        java.awt.Color border = isToday
                ? DesignTokens.COLOR_SPECIAL_ACTION
                : JP_API_BORDER_CAL;
        int bw = isToday ? 2 : 1;

        java.awt.Stroke oldStroke = g2.getStroke();
        g2.setColor(Config.getAppContentBgColor());
        g2.fillRoundRect(cx, cy, cellW, cellH, 4, 4);

        // A selected day gets a double 1px blue outline instead of the today border. Today then
        // shows only in the day number's color.
        if (selectedPendingNew) {
            g2.setColor(JP_API_BLUE);
            g2.setStroke(new java.awt.BasicStroke(1f));
            g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
            g2.drawRoundRect(cx + 1, cy + 1, cellW - 2, cellH - 2, 3, 3);
        } else {
            g2.setColor(border);
            g2.setStroke(new java.awt.BasicStroke(bw));
            g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
        }
        // Restores the stroke so the 2px today stroke doesn't carry over to later drawing.
        g2.setStroke(oldStroke);

        g2.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
        g2.setColor(isToday ? DesignTokens.COLOR_SPECIAL_ACTION : DesignTokens.TEXT_SECONDARY);
        g2.drawString(String.valueOf(day), cx + 10, cy + 16);
    }

    /**
     * Zusätzliche Außenlinie für „heute“ in Kalenderzellen, wie in {@link #paintCapacityCalendarEmptyDayCell}.
     */
    private static void paintCalendarCellTodayOutlineIfNeeded(Graphics2D g2, int cx, int cy, int cellW, int cellH,
                                                                 LocalDate cellDate, LocalDate heute) {
        // Does nothing when heute is null or the date isn't today.
        if (heute == null || !cellDate.equals(heute)) {
            return;
        }
        java.awt.Stroke oldStroke = g2.getStroke();
        g2.setStroke(new java.awt.BasicStroke(2f));
        g2.setColor(DesignTokens.COLOR_SPECIAL_ACTION);
        g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
        g2.setStroke(oldStroke);
    }

    /** Platz für Monatsblöcke im Scrollpanel (abzüglich Insets). */
    private static int calendarPaintInnerWidth(javax.swing.JComponent panel) {
        Insets ins = panel.getInsets();
        int w = panel.getWidth();
        // Before the first layout the width is 0, so a 640px fallback keeps the cells sized.
        if (w <= 0) {
            return 640;
        }
        // Subtracts 8 for the 4px indent on each side; calendarPaintContentX0 adds the left one.
        int avail = w - ins.left - ins.right - 8;
        if (avail <= 0) {
            return 640;
        }
        return avail;
    }

    /** Breite nur der 7 Tages-Zellen samt Abständen (ohne Innenpadding). */
    private static int calendarMonthGridPixelWidth(int innerBlockWidthPx) {
        // Subtracts 8px block padding on each side, matching the x0 + 8 used when painting. The
        // floor of 7 keeps at least 1px per column.
        return Math.max(7, innerBlockWidthPx - 16);
    }

    /**
     * Einheitliche Zellbreite aller Monatsblöcke.
     */
    private static int calendarMonthCellWidth(int innerBlockWidthPx, int cellGapPx) {
        int cw = calendarMonthGridPixelWidth(innerBlockWidthPx);
        // Six gaps lie between seven cells. Example: inner width 620 gives a grid of 604 and a
        // cell width of (604 - 18) / 7 = 83. The floor of 1 guards against gaps wider than the
        // grid.
        return Math.max(1, (cw - 6 * cellGapPx) / 7);
    }

    /** Linker Rand des Inhaltsbereichs (Innenrand + gemeinsamer Einzug). */
    private static int calendarPaintContentX0(javax.swing.JComponent panel) {
        return panel.getInsets().left + 4;
    }

    private static int calendarPaintContentY0(javax.swing.JComponent panel) {
        return panel.getInsets().top + 4;
    }

    private final class SignupsCalendarPanel extends JPanel implements Scrollable {
        /**
         * hitRects and hitDates are parallel lists with the same index. They are rebuilt on every
         * paint, so clicks always hit what was last painted. Before the first paint, a click
         * matches nothing.
         */
        private final List<Rectangle> hitRects = new ArrayList<>();
        private final List<LocalDate> hitDates = new ArrayList<>();

        SignupsCalendarPanel() {
            setOpaque(true);
            setBackground(DesignTokens.BG_PAGE_ADMIN);
            setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
            setFocusable(true);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Only the left button selects. Focus is requested even when the click misses
                    // every cell.
                    if (!SwingUtilities.isLeftMouseButton(e)) {
                        return;
                    }
                    requestFocusInWindow();
                    for (int i = 0; i < hitRects.size(); i++) {
                        if (hitRects.get(i).contains(e.getPoint())) {
                            // Only the first matching cell counts. Picking a day clears any table
                            // row selection before the detail panel is refreshed.
                            signupsCalendarSelectedDay = hitDates.get(i);
                            if (onlineSignupsTable != null) {
                                onlineSignupsTable.clearSelection();
                            }
                            refreshSignupDetailPanel();
                            repaint();
                            break;
                        }
                    }
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            Map<LocalDate, List<Integer>> dayMap = buildVisibleSignupDayToRowsMap();
            List<YearMonth> months = yearMonthsForSignupCalendar(dayMap);
            int n = Math.max(1, months.size());
            int cellH = 68;
            int cellGap = 3;
            // Konservativ groß (6 Wochenzeilen), so um Monate ohne Überlappung zu schätzen.
            int estBlock = 54 + 6 * (cellH + cellGap) + 22;
            int h = 36 + n * estBlock;
            int w = 660;
            return new Dimension(w, Math.max(400, h));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            hitRects.clear();
            hitDates.clear();
            // Works on a copy so the rendering hints don't leak into other painting. It is
            // disposed on both exit paths.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Map<LocalDate, List<Integer>> dayMap = buildVisibleSignupDayToRowsMap();
            List<YearMonth> months = yearMonthsForSignupCalendar(dayMap);
            // With no months, only the message is painted and no hit rects exist, so clicks do
            // nothing.
            if (months.isEmpty()) {
                g2.setColor(DesignTokens.TEXT_SECONDARY);
                g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
                g2.drawString("Keine Anmeldungen f\u00fcr die aktuelle Filterkombination.", calendarPaintContentX0(this) + 4, getInsets().top + 24);
                g2.dispose();
                return;
            }
            int x0 = calendarPaintContentX0(this);
            int innerW = calendarPaintInnerWidth(this);
            int cellGap = 3;
            int cellW = calendarMonthCellWidth(innerW, cellGap);
            int cellH = 68;
            int y = calendarPaintContentY0(this);
            String[] dow = { "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" };
            LocalDate heute = LocalDate.now();
            for (YearMonth ym : months) {
                int yMonth = ym.getYear();
                int mMonth = ym.getMonthValue();
                int daysInMonth = ym.lengthOfMonth();
                int startDow = LocalDate.of(yMonth, mMonth, 1).getDayOfWeek().getValue() - 1;
                int totalUsed = startDow + daysInMonth;
                int trailing = (7 - (totalUsed % 7)) % 7;
                int slotCount = totalUsed + trailing;
                int rowsUsed = slotCount / 7;
                int blockBodyH = 54 + rowsUsed * (cellH + cellGap) + 10;

                g2.setColor(Config.getAppContentBgColor());
                g2.fillRoundRect(x0, y, innerW, blockBodyH, 6, 6);
                g2.setColor(JP_API_BORDER_CAL);
                g2.drawRoundRect(x0, y, innerW, blockBodyH, 6, 6);
                g2.setColor(DesignTokens.TEXT_PRIMARY);
                g2.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 15f));
                String title = ym.atDay(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN));
                // The empty check guards substring against an empty title. The first letter is
                // upper-cased by German locale rules.
                String titleCap = title.isEmpty() ? title
                        : title.substring(0, 1).toUpperCase(Locale.GERMAN) + title.substring(1);
                java.awt.FontMetrics fmMonthTitle = g2.getFontMetrics();
                int monthTitleBandH = CALENDAR_MONTH_TITLE_BAND_H;
                // Centers the title vertically in the 32px band: baseline = top + (band − text
                // height) / 2 + ascent.
                int titleBaseline = y + (monthTitleBandH - fmMonthTitle.getHeight()) / 2 + fmMonthTitle.getAscent();
                g2.drawString(titleCap, x0 + 10, titleBaseline);
                int rowY = y + monthTitleBandH;

                g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
                g2.setColor(DesignTokens.TEXT_SECONDARY);
                for (int i = 0; i < 7; i++) {
                    int cx = x0 + CALENDAR_MONTH_BLOCK_PAD_X + i * (cellW + cellGap);
                    int sw = g2.getFontMetrics().stringWidth(dow[i]);
                    g2.drawString(dow[i], cx + (cellW - sw) / 2, rowY + 14);
                }
                // 32 title band plus this 22 weekday row make up the 54 header in the block
                // height.
                rowY += CALENDAR_DOW_ROW_H;

                for (int slot = 0; slot < slotCount; slot++) {
                    int col = slot % 7;
                    int gridRow = slot / 7;
                    int cx = x0 + CALENDAR_MONTH_BLOCK_PAD_X + col * (cellW + cellGap);
                    int cy = rowY + gridRow * (cellH + cellGap);
                    // Leading and trailing slots still advance col and gridRow but get no painting
                    // and no hit rect.
                    if (slot < startDow || slot >= startDow + daysInMonth) {
                        continue;
                    }
                    int day = slot - startDow + 1;
                    LocalDate cellDate = LocalDate.of(yMonth, mMonth, day);
                    List<Integer> mrs = dayMap.get(cellDate);
                    // Days without signups are painted plainly, yet they still get a hit rect, so
                    // they stay selectable.
                    if (mrs == null || mrs.isEmpty()) {
                        boolean emptySel = signupsCalendarSelectedDay != null && signupsCalendarSelectedDay.equals(cellDate);
                        paintCapacityCalendarEmptyDayCell(g2, cx, cy, cellW, cellH, day, cellDate, heute, emptySel);
                        hitRects.add(new Rectangle(cx, cy, cellW, cellH));
                        hitDates.add(cellDate);
                        continue;
                    }
                    Color stripe = signupStripeColorForModelRows(mrs);
                    int syncN = 0;
                    int serverN = 0;
                    int localN = 0;
                    for (int mr : mrs) {
                        // mr is a model row index, and column 8 holds the status. Checks run in
                        // order, so each row counts in at most one pill. A row matching none of
                        // the three checks is counted only in mrs.size().
                        Object st = onlineSignupsTableModel.getValueAt(mr, 8);
                        if (isSignupRowSynced(st)) {
                            syncN++;
                        } else if (isSignupRowServerOnly(st)) {
                            serverN++;
                        } else if (isSignupRowLocalOnly(st)) {
                            localN++;
                        }
                    }
                    boolean selected = signupsCalendarSelectedDay != null && signupsCalendarSelectedDay.equals(cellDate);
                    boolean isToday = cellDate.equals(heute);

                    g2.setColor(Config.getAppContentBgColor());
                    g2.fillRoundRect(cx, cy, cellW, cellH, 4, 4);
                    if (selected) {
                        g2.setColor(JP_API_BLUE);
                        g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
                        g2.drawRoundRect(cx + 1, cy + 1, cellW - 2, cellH - 2, 3, 3);
                    } else if (!isToday) {
                        g2.setColor(JP_API_BORDER_CAL);
                        g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
                    }
                    // Schmaler Farbbalken am linken Zellrand.
                    g2.setColor(stripe);
                    // Sits inside the 1px border: it starts 1px in and is 4px wide.
                    g2.fillRect(cx + 1, cy + 1, 4, cellH - 2);

                    g2.setColor(DesignTokens.TEXT_SECONDARY);
                    g2.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
                    g2.drawString(String.valueOf(day), cx + 10, cy + 16);

                    g2.setColor(DesignTokens.TEXT_PRIMARY);
                    java.awt.FontMetrics fmCount = g2.getFontMetrics();
                    // Leaves 10px padding on each side of the cell for the count label.
                    String dayCountLine = formatSignupCalendarDayCountLabel(mrs.size(), cellW - 20, fmCount);
                    g2.drawString(dayCountLine, cx + 10, cy + 32);

                    // Status-Pills (synchronisiert / nur Server / nur lokal), jeweils mit Icon und Anzahl.
                    g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 10f));
                    java.awt.FontMetrics fmPill = g2.getFontMetrics();
                    int px = cx + 10;
                    int pyPill = cy + 40;
                    int iconSz = 12;
                    java.awt.Color syncPillBg = JP_API_SYNC_PILL_BG;
                    java.awt.Color syncPillFg = JP_API_SYNC_PILL_FG;
                    java.awt.Color srvPillBg = SIGNUP_CAL_PILL_SERVER_BG;
                    java.awt.Color srvPillFg = SIGNUP_CAL_PILL_SERVER_FG;
                    java.awt.Color locPillBg = JP_API_PILL_LOCAL_BG;
                    java.awt.Color locPillFg = DesignTokens.TEXT_SECONDARY;

                    javax.swing.ImageIcon syncIc = getOnlineSignupSynchronizedCloudIcon();
                    javax.swing.ImageIcon srvIc = getOnlineSignupServerOnlyCloudIcon();
                    javax.swing.ImageIcon locIc = getOnlineSignupLocalOnlyCloudIcon();

                    if (syncN > 0) {
                        String numS = Integer.toString(syncN);
                        // Pill width is 3 left padding + 12 icon + 2 gap + text + 4 right padding.
                        // The icon is centered in the 14px pill at offset (14 - 12) / 2 = 1. Pills
                        // run left to right, 2px apart.
                        int tw = 3 + iconSz + 2 + fmPill.stringWidth(numS) + 4;
                        g2.setColor(syncPillBg);
                        g2.fillRoundRect(px, pyPill, tw, 14, 3, 3);
                        if (syncIc != null) {
                            signupCalendarPaintTintedIcon(g2, syncIc, px + 3, pyPill + (14 - iconSz) / 2, iconSz, syncPillFg);
                        }
                        g2.setColor(syncPillFg);
                        g2.drawString(numS, px + 3 + iconSz + 2, pyPill + 11);
                        px += tw + 2;
                    }
                    if (serverN > 0) {
                        String numSrv = Integer.toString(serverN);
                        int tw2 = 3 + iconSz + 2 + fmPill.stringWidth(numSrv) + 4;
                        g2.setColor(srvPillBg);
                        g2.fillRoundRect(px, pyPill, tw2, 14, 3, 3);
                        if (srvIc != null) {
                            signupCalendarPaintTintedIcon(g2, srvIc, px + 3, pyPill + (14 - iconSz) / 2, iconSz, srvPillFg);
                        }
                        g2.setColor(srvPillFg);
                        g2.drawString(numSrv, px + 3 + iconSz + 2, pyPill + 11);
                        px += tw2 + 2;
                    }
                    if (localN > 0) {
                        String numLoc = Integer.toString(localN);
                        int tw3 = 3 + iconSz + 2 + fmPill.stringWidth(numLoc) + 4;
                        g2.setColor(locPillBg);
                        g2.fillRoundRect(px, pyPill, tw3, 14, 3, 3);
                        if (locIc != null) {
                            signupCalendarPaintTintedIcon(g2, locIc, px + 3, pyPill + (14 - iconSz) / 2, iconSz, locPillFg);
                        }
                        g2.setColor(locPillFg);
                        g2.drawString(numLoc, px + 3 + iconSz + 2, pyPill + 11);
                    }

                    // Drawn after the pills so the today outline lies on top of everything,
                    // including a selection outline.
                    paintCalendarCellTodayOutlineIfNeeded(g2, cx, cy, cellW, cellH, cellDate, heute);

                    hitRects.add(new Rectangle(cx, cy, cellW, cellH));
                    hitDates.add(cellDate);
                }
                // The 12px gap between blocks is part of the 22 that getPreferredSize adds per
                // block.
                y += blockBodyH + 12;
            }
            g2.dispose();
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return orientation == SwingConstants.VERTICAL ? 16 : 10;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // One block scroll moves by a full visible page.
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Width follows the viewport, so there is no horizontal scrolling and cells resize
            // with it. Height doesn't follow the viewport, so the preferred height drives vertical
            // scrolling.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    private final class CapacityCalendarPanel extends JPanel implements Scrollable {
        /**
         * Hit areas are rebuilt on every paint, so clicks always resolve against the last painted
         * layout. The three lists stay index-aligned, with one entry per painted day cell.
         */
        private final List<Rectangle> hitRects = new ArrayList<>();
        private final List<Integer> hitModelRows = new ArrayList<>();
        /** Parallel zu {@link #hitRects}: wenn {@link #hitModelRows} hier {@code -1} ist, ist die Zelle ein freier Produktionstag (Datum). */
        private final List<LocalDate> hitFreeDayDates = new ArrayList<>();

        CapacityCalendarPanel() {
            setOpaque(true);
            setBackground(DesignTokens.BG_PAGE_ADMIN);
            setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
            setFocusable(true);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (!SwingUtilities.isLeftMouseButton(e)) {
                        return;
                    }
                    requestFocusInWindow();
                    for (int i = 0; i < hitRects.size(); i++) {
                        if (!hitRects.get(i).contains(e.getPoint())) {
                            continue;
                        }
                        // Model row of the clicked day, or -1 for a free production day whose date
                        // is then in hitFreeDayDates.
                        int mr = hitModelRows.get(i);
                        if (mr >= 0) {
                            capacityCalendarSelectedFreeDay = null;
                            if (localCapacityTable != null) {
                                // The table may be sorted or filtered. If the row is filtered out
                                // this returns -1, and the table selection stays as it was while
                                // the free-day selection is still cleared.
                                int vr = localCapacityTable.convertRowIndexToView(mr);
                                if (vr >= 0) {
                                    localCapacityTable.getSelectionModel().setSelectionInterval(vr, vr);
                                }
                            }
                        } else {
                            // A free day and a table row are mutually exclusive selections, so
                            // picking a free day clears the table selection.
                            capacityCalendarSelectedFreeDay = hitFreeDayDates.get(i);
                            if (localCapacityTable != null) {
                                localCapacityTable.clearSelection();
                            }
                        }
                        refreshCapacityDetailFromSelection();
                        repaint();
                        break;
                    }
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            // These height figures must match the paint loop (cell height 72, gap 3, 12 px between
            // month blocks), or the scroll pane will cut off or pad the last month.
            Map<LocalDate, Integer> dayMap = buildVisibleCapacityDayMap();
            List<YearMonth> months = yearMonthsForCapacityCalendar(dayMap);
            int cellH = 72;
            int cellGap = 3;
            Insets ins = getInsets();
            int y0 = ins.top + 4;
            int sumBodies = 0;
            for (YearMonth ym : months) {
                sumBodies += capacityCalendarMonthBlockBodyHeight(ym, cellH, cellGap) + 12;
            }
            int h = y0 + sumBodies + ins.bottom + 4;
            int w = 660;
            // The height never drops below 360, even when no month is shown.
            return new Dimension(w, Math.max(360, h));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Clearing here also covers the empty-state return below, so clicks hit nothing while
            // no calendar is drawn.
            hitRects.clear();
            hitModelRows.clear();
            hitFreeDayDates.clear();
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Map<LocalDate, Integer> dayMap = buildVisibleCapacityDayMap();
            List<YearMonth> months = yearMonthsForCapacityCalendar(dayMap);
            if (months.isEmpty()) {
                g2.setColor(DesignTokens.TEXT_SECONDARY);
                g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
                g2.drawString("Keine Produktionstage für die aktuelle Filterkombination.", calendarPaintContentX0(this) + 4, getInsets().top + 24);
                g2.dispose();
                return;
            }

            int x0 = calendarPaintContentX0(this);
            int innerW = calendarPaintInnerWidth(this);
            int cellGap = 3;
            int cellW = calendarMonthCellWidth(innerW, cellGap);
            int cellH = 72;
            int y = calendarPaintContentY0(this);
            final String[] dow = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};

            int selMr = -1;
            if (localCapacityTable != null && localCapacityTable.getSelectedRow() >= 0) {
                // Converted to a model index because dayMap values and hitModelRows hold model
                // rows, not view rows.
                selMr = localCapacityTable.convertRowIndexToModel(localCapacityTable.getSelectedRow());
            }

            for (YearMonth ym : months) {
                int yMonth = ym.getYear();
                int mMonth = ym.getMonthValue();
                int daysInMonth = ym.lengthOfMonth();
                // This is the Monday-based column of the 1st, where Monday is 0 and Sunday is 6.
                int startDow = LocalDate.of(yMonth, mMonth, 1).getDayOfWeek().getValue() - 1;
                int totalUsed = startDow + daysInMonth;
                // The outer % 7 gives 0 when the month already ends on a Sunday. Example: starting
                // on a Wednesday with 31 days gives startDow 2, totalUsed 33 and trailing 2, so
                // there are 35 slots in 5 rows.
                int trailing = (7 - totalUsed % 7) % 7;
                int slotCount = totalUsed + trailing;
                int rowsUsed = slotCount / 7;
                // Titelband (32) + Wochentagszeile (22) + Zellraster + unterer Puffer
                int blockBodyH = 54 + rowsUsed * (cellH + cellGap) + 10;
                LocalDate heute = LocalDate.now();

                g2.setColor(Config.getAppContentBgColor());
                g2.fillRoundRect(x0, y, innerW, blockBodyH, 6, 6);
                g2.setColor(JP_API_BORDER_CAL);
                g2.drawRoundRect(x0, y, innerW, blockBodyH, 6, 6);

                g2.setColor(DesignTokens.TEXT_PRIMARY);
                g2.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 15f));
                String title = ym.atDay(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN));
                String titleCap = title.isEmpty() ? title
                        : title.substring(0, 1).toUpperCase(Locale.GERMAN) + title.substring(1);
                FontMetrics fmMonthTitle = g2.getFontMetrics();
                int monthTitleBandH = CALENDAR_MONTH_TITLE_BAND_H;
                // Centers the title text vertically within the 32 px title band.
                int titleBaseline = y + (monthTitleBandH - fmMonthTitle.getHeight()) / 2 + fmMonthTitle.getAscent();
                g2.drawString(titleCap, x0 + 10, titleBaseline);

                int rowY = y + monthTitleBandH;
                g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
                g2.setColor(DesignTokens.TEXT_SECONDARY);
                for (int i = 0; i < 7; i++) {
                    // Uses the same column x-formula as the day cells, so each label sits centered
                    // over its column.
                    int cx = x0 + CALENDAR_MONTH_BLOCK_PAD_X + i * (cellW + cellGap);
                    int sw = g2.getFontMetrics().stringWidth(dow[i]);
                    g2.drawString(dow[i], cx + (cellW - sw) / 2, rowY + 14);
                }
                rowY += CALENDAR_DOW_ROW_H;

                for (int slot = 0; slot < slotCount; slot++) {
                    int col = slot % 7;
                    int gridRow = slot / 7;
                    int cx = x0 + CALENDAR_MONTH_BLOCK_PAD_X + col * (cellW + cellGap);
                    int cy = rowY + gridRow * (cellH + cellGap);

                    // Leading and trailing padding slots keep their grid position but draw nothing
                    // and are not clickable.
                    if (slot < startDow || slot >= startDow + daysInMonth) {
                        continue;
                    }
                    int day = slot - startDow + 1;
                    LocalDate cellDate = LocalDate.of(yMonth, mMonth, day);
                    Integer mr = dayMap.get(cellDate);
                    // Dates without an entry in dayMap are shown as free production days.
                    if (mr == null) {
                        boolean pendingSel = capacityCalendarSelectedFreeDay != null
                                && capacityCalendarSelectedFreeDay.equals(cellDate);
                        paintCapacityCalendarEmptyDayCell(g2, cx, cy, cellW, cellH, day, cellDate, heute, pendingSel);
                        hitRects.add(new Rectangle(cx, cy, cellW, cellH));
                        hitModelRows.add(-1);
                        hitFreeDayDates.add(cellDate);
                        continue;
                    }

                    // Model columns used here are 2 for maxKg, 3 for resKg, 4 for anmKg and 6 for
                    // the availability text.
                    String avail = String.valueOf(localCapacityTableModel.getValueAt(mr, 6));
                    Color stripe = capacityStripeColorForAvailabilityDisplay(avail);
                    double maxKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(mr, 2));
                    double resKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(mr, 3));
                    double anmKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(mr, 4));
                    boolean selected = (mr == selMr);
                    boolean isToday = cellDate.equals(heute);

                    Color bg = Config.getAppContentBgColor();
                    g2.setColor(bg);
                    g2.fillRoundRect(cx, cy, cellW, cellH, 4, 4);
                    if (selected) {
                        g2.setColor(JP_API_BLUE);
                        g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
                        g2.drawRoundRect(cx + 1, cy + 1, cellW - 2, cellH - 2, 3, 3);
                    } else if (!isToday) {
                        g2.setColor(JP_API_BORDER_CAL);
                        g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
                    }
                    g2.setColor(stripe);
                    g2.fillRect(cx + 1, cy + 1, 4, cellH - 2);

                    g2.setColor(DesignTokens.TEXT_SECONDARY);
                    g2.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
                    g2.drawString(String.valueOf(day), cx + 10, cy + 16);

                    // The load bar is drawn only when the day has a positive maximum.
                    if (maxKg > 0.0) {
                        int pct = capacityUtilizationPercentForDisplay(maxKg, resKg, anmKg);
                        int barW = cellW - 18;
                        int barH = 4;
                        int bx = cx + 10;
                        int by = cy + 22;
                        g2.setColor(JP_API_BAR_BG);
                        g2.fillRoundRect(bx, by, barW, barH, 2, 2);
                        g2.setColor(capacityLoadBarColorForPercent(pct));
                        // Integer width, for example barW 62 at 50 % gives 31 px. Negative
                        // percentages are clamped to an empty bar.
                        g2.fillRoundRect(bx, by, Math.max(0, barW * pct / 100), barH, 2, 2);
                    }

                    g2.setColor(DesignTokens.TEXT_SECONDARY);
                    g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 10f));
                    String line = formatCapacityKgDeCH(anmKg) + " / " + formatCapacityKgDeCH(maxKg) + " kg";
                    g2.drawString(line, cx + 10, cy + cellH - 8);

                    paintCalendarCellTodayOutlineIfNeeded(g2, cx, cy, cellW, cellH, cellDate, heute);

                    hitRects.add(new Rectangle(cx, cy, cellW, cellH));
                    hitModelRows.add(mr);
                    hitFreeDayDates.add(null);
                }
                y += blockBodyH + 12;
            }
            g2.dispose();
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return orientation == SwingConstants.VERTICAL ? 16 : 10;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A block scroll moves by one full visible page.
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        /**
         * Tracking the viewport width makes the cell width follow the visible width. Not tracking
         * the height lets the month blocks scroll vertically.
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }


}
