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

/**
 * Panel für Admin-API-Einstellungen und -Verwaltung.
 * Ermöglicht Konfiguration und Anzeige von Produktionstagen über die Admin-API.
 */
public class PanelAdminApi extends JPanel {
    private final static LogManager logger = LogManager.getInstance();
    private final MainFrameAdmin mainFrameAdmin;
    
    // UI-Komponenten
    private UnderlineTabPane tabbedPane;
    private PasswordFieldWithToggle apiKeyField;
    private JLabel statusLabel;
    private JButton dashboardRefreshButton;
    private static final String DASH_BODY_CHART = "chart";
    private static final String DASH_BODY_EMPTY = "empty";
    private static final String DASH_BODY_ERROR = "error";
    private static final Color JP_CONNECT_KPI_ORANGE = new Color(196, 154, 16);
    
    // Tabellen
    private JTable capacityTable;
    private DefaultTableModel capacityTableModel;
    private JTable signupsTable;
    private DefaultTableModel signupsTableModel;
    private TableRowSorter<DefaultTableModel> signupsTableSorter;
    
    /**
     * Past signups are hidden by default, while the online-signup and production-day tables start
     * with past entries shown.
     */
    private boolean showPastSignups = false;
    private boolean showPastOnlineSignups = true; // Toggle-Status für Online-Anmeldungen-Tabelle
    private TableRowSorter<DefaultTableModel> onlineSignupsTableSorter;
    private boolean showPastCapacities = true; // Toggle-Status für Produktionstage-Tabelle
    private TableRowSorter<DefaultTableModel> capacityTableSorter;
    
    private JTable widgetOriginsTable;
    private DefaultTableModel widgetOriginsTableModel;
    
    // Progress Bars und Loading Panels für Tabs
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
    private JPanel nextDayBodyHost;
    private CardLayout capacityBodyLayout;
    private JPanel capacityBodyHost;

    private final AdminApiService adminApiService;
    private ConnectorService connectorService;
    /** Wenn true, startet addNotify kein Laden. */
    private volatile boolean skipAddNotifyDataLoad;
    /**
     * Set by fetchInitialDataBlocking and consumed once by applyInitialDataToUi.
     */
    private volatile DashboardLoadSnapshot pendingDashboardSnapshot;
    /** Zuletzt eingespielter Snapshot — für die Cache-TTL-Prüfung */
    private volatile DashboardLoadSnapshot lastAppliedDashboardSnapshot;
    private volatile long lastDashboardLoadedAtMs;
    private volatile boolean dashboardLoadInProgress;
    
    // Online-Anmeldungen für Dashboard
    private JTable onlineSignupsTable;
    private DefaultTableModel onlineSignupsTableModel;
    private JTable localCapacityTable;
    private DefaultTableModel localCapacityTableModel;
    
    private JButton signupsViewModeButton;
    private ImageIcon signupsViewListIconNormal;
    private ImageIcon signupsViewCalendarIconNormal;
    /** true = Kalender-Ansicht, false = Tabelle */
    private boolean signupsCalendarMode = true;
    private JComboBox<String> signupsMonthFilterCombo;
    /**
     * Index-aligned with the entries of signupsMonthFilterCombo. Both must be filled and cleared
     * together.
     */
    private final List<String> signupsMonthComboKeys = new ArrayList<>();
    private JComboBox<String> signupsYearFilterCombo;
    /**
     * Index-aligned with the entries of signupsYearFilterCombo.
     */
    private final List<String> signupsYearComboKeys = new ArrayList<>();
    private JPanel signupsLeftCardPanel;
    private JPanel signupsMainHost;
    private JPanel signupsViewSwitchCard;
    private CardLayout signupsViewSwitchLayout;
    private JPanel signupsKpiRow;
    private SignupsCalendarPanel signupsCalendarPanel;
    private JScrollPane signupsDetailScroll;
    private JPanel signupsDetailBodyPanel;
    private JLabel signupsKpiAnzahlValue;
    private JLabel signupsKpiSyncValue;
    private JLabel signupsKpiServerHint;
    private JLabel signupsKpiKgValue;
    private java.time.LocalDate signupsCalendarSelectedDay;
    private static final String SIGNUPS_VIEW_TABLE = "signupsTable";
    private static final String SIGNUPS_VIEW_CALENDAR = "signupsCal";
    private static final String SIGNUPS_CARD_NO_CONN = "signupsNoConn";
    private static final String SIGNUPS_CARD_EMPTY = "signupsEmpty";
    private static final String SIGNUPS_CARD_MAIN = "signupsMain";

    // Leere Panels für die verschiedenen Bereiche
    private JPanel capacityEmptyPanel;
    private JPanel signupsEmptyPanel;
    private JPanel widgetOriginsEmptyPanel;
    
    // "Nicht verbunden" Panels für die verschiedenen Bereiche
    private JPanel capacityNoConnectionPanel;
    private JLabel capacityNoConnectionLabel;
    private JPanel signupsNoConnectionPanel;
    private JLabel signupsNoConnectionLabel;
    private JPanel widgetOriginsNoConnectionPanel;
    private JLabel widgetOriginsNoConnectionLabel;
    
    // Gespeicherte Fehlermeldungen für Tabs
    private String lastCapacityError;
    private String lastSignupsError;
    private String lastWidgetOriginsError;
    
    // Buttons für Produktionstage
    private JButton capacityAddButton;
    private JButton capacityEditButton;
    private JButton capacityRefreshButton;
    private JButton capacityTogglePastButton;
    private JButton capacitySeriesAddButton;
    private JButton capacityViewModeButton;
    private ImageIcon capacityViewListIconNormal;
    private ImageIcon capacityViewCalendarIconNormal;
    private ImageIcon adminApiCapacityRefreshToolbarIcon;
    private ImageIcon adminApiCapacityCheckToolbarIcon;
    private ImageIcon adminApiSignupsRefreshToolbarIcon;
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
    private JPanel capacityLeftCardPanel;
    private JPanel capacityViewSwitchCard;
    private CardLayout capacityViewSwitchLayout;
    private CapacityCalendarPanel capacityCalendarPanel;
    private JScrollPane capacityDetailScroll;
    private JPanel capacityDetailBodyPanel;
    private boolean capacityCalendarMode = true;
    private java.time.LocalDate capacityCalendarSelectedFreeDay;

    /** Status-Wert für gelöschte Produktionstage */
    private static final String ONLINE_CAPACITY_STATUS_DELETED = "DELETED";
    /** Monats-Combo: kein einzelner Kalendermonat ausgewählt → alle Tage des Jahres */
    private static final String CAPACITY_MONTH_ALL = "__ALL__";

    /** Anzahl der in den Zeitraum-Filtern angezeigten Jahre. */
    private static final int ADMIN_API_YEAR_DISPLAY_RANGE = 9;

    private boolean adminApiPeriodComboProgrammatic;
    /** true = Monatsfilter steht auf „Alle Monate“. */
    private boolean capacityMonthExplicitAllMonths;
    private boolean signupsMonthExplicitAllMonths;

    private static final String CAPACITY_CARD_NO_CONN = "noConn";
    private static final String CAPACITY_CARD_EMPTY = "empty";
    private static final String CAPACITY_CARD_TABLE = "table";
    private static final String CAPACITY_CARD_CALENDAR = "calendar";

    private static final JPanel ADMIN_API_SIGNUP_CAL_PAINT_HOST = new JPanel();

    private static final int CAPACITY_CALENDAR_INNER_WIDTH = 640;
    /**
     * The calendar width plus 24 px, so 640 + 24 = 664 px for the left column.
     */
    private static final int CAPACITY_LEFT_COLUMN_WIDTH = CAPACITY_CALENDAR_INNER_WIDTH + 24;

    /** Breite der Detail-Seitenleiste. */
    private static final int CAPACITY_DETAIL_SIDEBAR_WIDTH = 300;

    private static final Color JP_API_GREEN = new Color(99, 153, 34);
    private static final Color JP_API_BLUE = new Color(24, 95, 165);
    private static final Color JP_API_ORANGE = new Color(239, 159, 39);
    private static final Color JP_API_GRAY = new Color(136, 136, 136);
    private static final Color JP_API_RED = new Color(226, 75, 74);
    private static final Color JP_API_BORDER_LIGHT = new Color(232, 233, 236);
    private static final Color JP_API_BORDER_CAL = new Color(224, 226, 230);
    private static final Color JP_API_INFO_BG = new Color(230, 241, 251);
    private static final Color JP_API_SYNC_PILL_BG = new Color(234, 243, 222);
    private static final Color JP_API_SYNC_PILL_FG = new Color(39, 80, 10);
    private static final Color JP_API_PILL_LOCAL_BG = gui.DesignTokens.BG_PAGE_ADMIN;
    private static final Color JP_API_DANGER_TEXT = new Color(163, 45, 45);
    private static final Color JP_API_BAR_BG = new Color(238, 239, 241);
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
    private JButton widgetOriginsRefreshButton;
    private JButton widgetOriginsEditButton;
    private JButton widgetOriginsDeleteButton;
    
    // Widget-Origins hinzufügen
    private JPanel widgetOriginsAddFormPanel;
    /** null = neue Domain, sonst originId bei Bearbeiten */
    private Integer widgetOriginsEditingOriginId;
    private JLabel widgetOriginsFormTitleLabel;
    private JTextField widgetOriginsNewOriginField;
    private JButton widgetOriginsAddSaveButton;
    private JButton widgetOriginsAddCancelButton;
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


}
