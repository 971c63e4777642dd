/*
 * Swing panel for lot and traceability administration. It builds a header of icon buttons, three
 * tabs (overview, traceability maintenance, settings) and a status footer, then serves as the
 * shared context and action handler that the sub-panels call back into. Background maintenance
 * runs on a SwingWorker behind a five-minute cooldown and a running flag, and a deleted/archived
 * visibility flag is shared by both table tabs. Export, PDF report, recall letter, status check
 * and origin dialogs read the database through services or direct SQL. When the module is
 * disabled, the constructor shows an activation notice and leaves all sub-panels and header fields
 * null, which is why most methods check for null first.
 */
package gui.panel;

import core.Config;
import core.DBManager;
import core.MainDatabaseRepository;
import core.ProductConfigurationManager;
import core.ShutdownManager;
import core.TraceabilityConfig;
import core.UserManager;
import core.db.CustomerSqlFragments;
import core.traceability.LosManager;

import dto.AuftragDTO;
import dto.AuftragspositionDTO;
import dto.LosDTO;
import dto.ProduktionDTO;
import dto.TraceabilityComplianceConfig;

import gui.DesignTokens;
import gui.MainFrameAdmin;
import gui.component.UnderlineTabPane;
import gui.dialog.HerkunftBearbeitenDialog;
import gui.dialog.HerkunftUebersichtDialog;
import gui.dialog.LosStatusAenderungDialog;
import gui.dialog.ProduktionsSuchDialog;
import gui.dialog.RueckrufStatusDialog;
import gui.dialog.TraceabilityDetailDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import model.Kunde;

import service.AuditLogService;
import service.AuftragService;
import service.AuftragspositionService;
import service.HauptauftragService;
import service.HerkunftService;
import service.KundeService;
import service.LosService;
import service.ProduktionService;
import service.ProduktionsfreigabeService;
import service.TraceabilityAdminService;

import util.CentralUILogStore;
import util.ChargenExportPDFGenerator;
import util.KundeDisplayStrings;
import util.LogManager;
import util.LosAnzeige;
import util.ModuleDisabledPanelHelper;
import util.PDFGenerator;
import util.RueckrufAnschreibenPDFGenerator;
import util.RueckrufReportPDFGenerator;
import util.SvgLoader;
import util.UIUtils;

/**
 * Rückverfolgbarkeits-Panel
 * Verwaltung von Chargen und Rückverfolgbarkeit
 */
public class PanelRueckverfolgbarkeit extends JPanel implements TraceabilityPanelContext, TraceabilityMaintenanceActions {

    /**
     * Positions of the tabs in the order initializeUI adds them. The header buttons compare the
     * selected index against these two, so reordering the addTab calls needs matching changes
     * here.
     */
    private static final int TAB_INDEX_UeBERSICHT = 0;
    private static final int TAB_INDEX_RUECKVERFOLG = 1;
    /**
     * Tooltip pair for the deleted/archived toggle. updateGeloeschteArchivierteHeaderButtonState
     * picks the first on a tab with data tables and the second on the settings tab, where the
     * button is disabled.
     */
    private static final String TOOLTIP_GELOESCHTE_AKTIV =
            "Gelöschte/archivierte Produktionen ein- oder ausblenden (Übersicht, Rückverfolgbarkeit)";
    private static final String TOOLTIP_GELOESCHTE_DEAKTIVIERT =
            "Nur auf «Übersicht» und «Rückverfolgbarkeit» verfügbar";

    /**
     * Grösse der SVG-Icons im Header.
     */
    private static final int RUECKVERFOLG_HEADER_ICON_PX = 20;

    /**
     * Classpath SVGs for the toggle states: the slashed trash is shown while deleted/archived rows
     * are hidden, the plain trash while they are included.
     */
    private static final String SVG_GELOESCHTE_AUSGEBLENDET = "/rsc/Icon/svg/trash-slash.svg";
    private static final String SVG_GELOESCHTE_SICHTBAR = "/rsc/Icon/svg/trash.svg";

    /**
     * Shared LogManager for errors and warnings with stack traces, kept apart from the category
     * log that logMessage writes to the central UI log store.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Minimum spacing between unforced maintenance runs: 5 × 60 × 1000 = 300000 ms, so an unforced
     * trigger within five minutes of the last start is skipped.
     */
    private static final long MAINTENANCE_COOLDOWN_MS = 5 * 60 * 1000L;
    /**
     * Shared notice for addHerkunftForCharge and editHerkunftForCharge when a charge already has
     * two or more origins, so both send the user to the production dialog instead of opening the
     * single-origin dialogs.
     */
    private static final String HERKUNFT_MEHRERE_NUR_PRODUKTIONSDIALOG =
            "Für diese Charge sind mindestens zwei Herkünfte erfasst.\n\n"
                    + "Ergänzen und bearbeiten Sie Herkünfte bitte nur über «Produktionsmenge erfassen» (Produktion, "
                    + "Eigenproduktion oder Produktion erfassen) und dort den Link «Herkunft bearbeiten».";

    private final MainFrameAdmin mainFrameAdmin;
    /**
     * Sub-panels stay null when the module is disabled, because the constructor returns before
     * initializeUI builds them.
     */
    private TraceabilityOverviewPanel overviewPanel;
    private TraceabilityMaintenancePanel maintenancePanel;
    private TraceabilitySettingsPanel settingsPanel;

    // UI Components
    private UnderlineTabPane tabbedPane;
    /**
     * Header buttons are kept as fields so that tab changes can enable, disable and re-icon them,
     * and so refresh can swap the refresh icon briefly.
     */
    private JButton geloeschteArchivierteHeaderButton;
    private JButton headerCalendarButton;
    private JButton headerDruckButton;
    private JButton headerExportButton;
    /**
     * Four icons for the deleted/archived toggle (both states, each normal and tinted for
     * disabled), filled lazily by ensureGeloeschteToggleIcons on first use.
     */
    private ImageIcon iconGeloeschteAusgeblendet;
    private ImageIcon iconGeloeschteEingeblendet;
    private ImageIcon iconGeloeschteAusgeblendetDisabled;
    private ImageIcon iconGeloeschteEingeblendetDisabled;
    /**
     * Header-Button zum Aktualisieren der Daten.
     */
    private JButton headerRefreshButton;
    /**
     * Originales Refresh-Icon für das Header-Button
     */
    private ImageIcon headerRefreshIcon;

    // Kurzzeitiges Prüfhäkchen nach "Daten aktualisieren".
    private ImageIcon headerRefreshCheckIcon;

    // Status für "Angezeigte" Produktionen (gelöschte + archivierte).
    private boolean zeigeGeloeschteArchivierte = false;
    /**
     * Created in createFooterPanel; it stays null when the module is disabled, which
     * updateFooterStatus tolerates by checking first.
     */
    private JLabel footerStatusLabel;

    /**
     * Service instances are created once per panel, even when the module is disabled, and are
     * handed to the sub-panels through the TraceabilityPanelContext getters so all tabs share
     * them.
     */
    private final ProduktionService produktionService;
    private final AuftragService auftragService;
    private final HauptauftragService hauptauftragService;
    private final KundeService kundeService;
    private final AuftragspositionService auftragspositionService;
    private final TraceabilityAdminService traceabilityAdminService;
    private final ProduktionsfreigabeService produktionsfreigabeService;
    private final AuditLogService auditLogService;
    private final HerkunftService herkunftService;

    /**
     * Start time of the last maintenance run in epoch milliseconds, checked against
     * MAINTENANCE_COOLDOWN_MS. It is volatile so a value written on one thread is visible on
     * others.
     */
    private volatile long lastTraceabilityMaintenanceMs = 0L;

    /**
     * Set just before a maintenance worker starts and cleared in its done(), so any trigger while
     * a run is in progress returns immediately, even a forced one.
     */
    private volatile boolean traceabilityMaintenanceRunning = false;

    /**
     * Builds the services first so the context getters work in both module states, then either
     * shows the disabled notice or builds the UI and schedules the first data load.
     */
    public PanelRueckverfolgbarkeit(MainFrameAdmin mainFrameAdmin) {
        this.mainFrameAdmin = mainFrameAdmin;

        // Services initialisieren
        this.produktionService = new ProduktionService();
        this.auftragService = new AuftragService();
        this.hauptauftragService = new HauptauftragService();
        this.kundeService = new KundeService();
        this.auftragspositionService = new AuftragspositionService();
        this.traceabilityAdminService = new TraceabilityAdminService();
        this.produktionsfreigabeService = new ProduktionsfreigabeService();
        this.auditLogService = new AuditLogService();
        this.herkunftService = new HerkunftService();

        // Layout and background are set before the enable check so both the disabled notice and
        // the full UI share them.
        setLayout(new BorderLayout());
        setBackground(Config.getAppContentBgColor());

        // System initialisieren (nur wenn nicht deaktiviert)
        if (!Config.isTraceabilityEnabled()) {
            // The early return skips initializeUI, so no tabs, header or footer exist in this
            // state and the sub-panel fields remain null.
            showTraceabilityDisabledMessage();
            return;
        }

        // UI ZUERST erstellen (sofort anzeigen), dann Daten laden
        initializeUI();

        // Daten nach dem Aufbau der UI laden
        SwingUtilities.invokeLater(() -> {
            // Deferred with invokeLater so the panel can appear before database work starts. The
            // charge column check runs before the loads so the queries in the sub-panels find the
            // columns they need.
            initializeChargeDatabase();

            // Each load is guarded because the sub-panels are only non-null once initializeUI has
            // run.
            if (overviewPanel != null) {
                overviewPanel.loadChargeData();
            }
            if (maintenancePanel != null) {
                maintenancePanel.loadTraceabilityData();
            }
            if (settingsPanel != null) {
                settingsPanel.loadConfiguration();
            }
        });
    }

    /**
     * Initialisiert die Benutzeroberfläche
     */
    private void initializeUI() {
        // Header
        JPanel headerPanel = createHeaderPanel();
        // The header is created before the tabs so its button fields exist when
        // updateHeaderIconButtonsForSelectedTab first runs.
        add(headerPanel, BorderLayout.NORTH);

        // Tabs - mit Underline-Design
        tabbedPane = new UnderlineTabPane();

        // Each sub-panel receives this panel as its TraceabilityPanelContext. The maintenance
        // panel gets it a second time as TraceabilityMaintenanceActions for status, export and
        // report actions.
        overviewPanel = new TraceabilityOverviewPanel(this);
        tabbedPane.addTab("Übersicht", overviewPanel);

        maintenancePanel = new TraceabilityMaintenancePanel(this, this);
        tabbedPane.addTab("Rückverfolgbarkeit", maintenancePanel);

        settingsPanel = new TraceabilitySettingsPanel(this);
        tabbedPane.addTab("Einstellungen", settingsPanel);

        // Every tab switch re-evaluates all header buttons, because three of them apply only to
        // the two table tabs.
        tabbedPane.addChangeListener(e -> updateHeaderIconButtonsForSelectedTab());

        add(tabbedPane, BorderLayout.CENTER);

        // Explicit initial call, since the listener is attached after the tabs are added and so
        // never sees the initial selection.
        updateHeaderIconButtonsForSelectedTab();

        // Footer
        JPanel footerPanel = createFooterPanel();
        add(footerPanel, BorderLayout.SOUTH);
    }

    /**
     * Erstellt einen Standard-Admin-Button (primäre Buttons breiter).
     */
    private JButton createAdminButton(String text, boolean primary) {
        // Primary buttons get 220 px, all others 200 px. Styling comes from
        // UIUtils.createStandardAdminButton.
        int width = primary ? 220 : 200;
        return UIUtils.createStandardAdminButton(text, width);
    }

    /**
     * Runs all three header updates together. It is called after the UI is built and on every tab
     * change.
     */
    private void updateHeaderIconButtonsForSelectedTab() {
        updateGeloeschteArchivierteHeaderButtonState();
        updateHeaderCalendarButtonState();
        updateHeaderDruckExportButtonState();
    }

    /**
     * Enables the deleted/archived toggle only on the overview and traceability tabs and refreshes
     * its icon pair. It returns early while the header or the tabs do not exist yet.
     */
    private void updateGeloeschteArchivierteHeaderButtonState() {
        if (geloeschteArchivierteHeaderButton == null || tabbedPane == null) {
            return;
        }
        int idx = tabbedPane.getSelectedIndex();
        // The settings tab (index 2) has no data tables, so the toggle is disabled there and shows
        // the explanatory tooltip.
        boolean tabMitDatentabellen =
                idx == TAB_INDEX_UeBERSICHT || idx == TAB_INDEX_RUECKVERFOLG;
        geloeschteArchivierteHeaderButton.setEnabled(tabMitDatentabellen);
        geloeschteArchivierteHeaderButton.setToolTipText(
                UIUtils.formatAdminIconButtonTooltip(tabMitDatentabellen
                                ? TOOLTIP_GELOESCHTE_AKTIV
                                : TOOLTIP_GELOESCHTE_DEAKTIVIERT));
        // Reapplied after the enable change so the disabled icon always matches the current
        // hidden/shown state.
        applyGeloeschteArchivierteHeaderButtonIcon();
    }

    /**
     * Print and export both act on the current lot table, so they follow the same two-tab rule.
     * The tooltip explains why they are unavailable on the settings tab.
     */
    private void updateHeaderDruckExportButtonState() {
        if (tabbedPane == null) {
            return;
        }
        int idx = tabbedPane.getSelectedIndex();
        // Index 0 or 1 enables the buttons; any other index, such as settings, disables them.
        boolean tabMitLostabelle = idx == TAB_INDEX_UeBERSICHT || idx == TAB_INDEX_RUECKVERFOLG;
        if (headerDruckButton != null) {
            headerDruckButton.setEnabled(tabMitLostabelle);
            headerDruckButton.setToolTipText(UIUtils.formatAdminIconButtonTooltip(tabMitLostabelle
                    ? "Drucken\nAktuelle Lostabelle als PDF speichern (zum Drucken)."
                    : "Drucken\nNur auf «Übersicht» oder «Rückverfolgbarkeit» verfügbar"));
        }
        if (headerExportButton != null) {
            headerExportButton.setEnabled(tabMitLostabelle);
            headerExportButton.setToolTipText(UIUtils.formatAdminIconButtonTooltip(tabMitLostabelle
                    ? "Exportieren\nAktuelle Lostabelle als CSV oder PDF exportieren."
                    : "Exportieren\nNur auf «Übersicht» oder «Rückverfolgbarkeit» verfügbar"));
        }
    }

    /**
     * Spaltenansicht-Button: Übersicht → Verarbeitungstag; Rückverfolgbarkeit → Datum.
     */
    private void updateHeaderCalendarButtonState() {
        // The calendar button toggles a different column per tab: "Datum" on the traceability tab,
        // "Verarbeitungstag" on the overview.
        if (headerCalendarButton == null || tabbedPane == null) {
            return;
        }
        int idx = tabbedPane.getSelectedIndex();
        boolean enabled = idx == TAB_INDEX_UeBERSICHT || idx == TAB_INDEX_RUECKVERFOLG;
        headerCalendarButton.setEnabled(enabled);
        if (!enabled) {
            headerCalendarButton.setToolTipText(UIUtils.formatAdminIconButtonTooltip(
                    "Datums-Spalte\nNur auf «Übersicht» und «Rückverfolgbarkeit» verfügbar"));
            return;
        }
        boolean sichtbar;
        String spalte;
        if (idx == TAB_INDEX_RUECKVERFOLG) {
            // A missing sub-panel counts as "column visible", so the icon then offers the hide
            // action.
            sichtbar = maintenancePanel == null || maintenancePanel.isDatumSichtbar();
            spalte = "Datum";
        } else {
            sichtbar = overviewPanel == null || overviewPanel.isVerarbeitungstagSichtbar();
            spalte = "Verarbeitungstag";
        }
        final int iconSize = 20;
        // The icon shows the action a click would take: calendar-minus when the column is visible
        // and can be hidden, plain calendar when it is hidden.
        ImageIcon icon = SvgLoader.loadSvgIcon(
                sichtbar ? "/rsc/Icon/svg/calendar-minus.svg" : "/rsc/Icon/svg/calendar.svg",
                iconSize,
                iconSize);
        // A null from the loader leaves the current icon in place instead of clearing it.
        if (icon != null) {
            headerCalendarButton.setIcon(icon);
        }
        // The disabled icon is the same SVG tinted with DesignTokens.TEXT_DISABLED, so the greyed
        // look matches the current column state.
        ImageIcon disabled = SvgLoader.loadSvgIconTinted(
                sichtbar ? "/rsc/Icon/svg/calendar-minus.svg" : "/rsc/Icon/svg/calendar.svg",
                iconSize,
                iconSize,
                DesignTokens.TEXT_DISABLED);
        if (disabled != null) {
            headerCalendarButton.setDisabledIcon(disabled);
        }
        headerCalendarButton.setToolTipText(UIUtils.formatAdminIconButtonTooltip(sichtbar
                ? spalte + " ausblenden\nBlendet die Spalte " + spalte + " aus."
                : spalte + " anzeigen\nBlendet die Spalte " + spalte + " ein."));
    }

    /**
     * Loads once and caches. The guard checks only the first icon, so if that one loads as null,
     * all four are loaded again on the next call.
     */
    private void ensureGeloeschteToggleIcons() {
        if (iconGeloeschteAusgeblendet != null) {
            return;
        }
        int px = RUECKVERFOLG_HEADER_ICON_PX;
        // Icons für beide Zustände (ausgeblendet / eingeblendet), jeweils normal und deaktiviert
        iconGeloeschteAusgeblendet =
                SvgLoader.loadSvgIcon(SVG_GELOESCHTE_AUSGEBLENDET, px, px);
        iconGeloeschteEingeblendet =
                SvgLoader.loadSvgIcon(SVG_GELOESCHTE_SICHTBAR, px, px);
        iconGeloeschteAusgeblendetDisabled =
                SvgLoader.loadSvgIconTinted(SVG_GELOESCHTE_AUSGEBLENDET, px, px, DesignTokens.TEXT_DISABLED);
        iconGeloeschteEingeblendetDisabled =
                SvgLoader.loadSvgIconTinted(SVG_GELOESCHTE_SICHTBAR, px, px, DesignTokens.TEXT_DISABLED);
    }

    /**
     * Sets the normal and disabled icon for the current zeigeGeloeschteArchivierte state. Callers
     * reach it both from the header setup and from every state change.
     */
    private void applyGeloeschteArchivierteHeaderButtonIcon() {
        if (geloeschteArchivierteHeaderButton == null) {
            return;
        }
        ensureGeloeschteToggleIcons();
        // A true flag (deleted/archived shown) selects the plain trash pair; a false flag selects
        // the slashed pair.
        ImageIcon ic = zeigeGeloeschteArchivierte
                ? iconGeloeschteEingeblendet : iconGeloeschteAusgeblendet;
        ImageIcon icDis = zeigeGeloeschteArchivierte
                ? iconGeloeschteEingeblendetDisabled
                : iconGeloeschteAusgeblendetDisabled;

        // Null icons are skipped so a failed SVG load keeps whatever icon the button already has.
        if (ic != null) {
            geloeschteArchivierteHeaderButton.setIcon(ic);
        }
        if (icDis != null) {
            geloeschteArchivierteHeaderButton.setDisabledIcon(icDis);
        }
    }

    /**
     * Erstellt ein {@link DefaultTableModel}, in dem keine Zelle editierbar ist.
     */
    private static DefaultTableModel createNonEditableTableModel(Object[][] data, Object[] columnNames) {
        // Factory for a read-only table model built from a ready data array.
        return new NonEditableTableModel(data, columnNames);
    }

    /**
     * DefaultTableModel whose isCellEditable always returns false. The array constructor serves
     * createNonEditableTableModel; the rowCount constructor serves the origin deletion table,
     * which starts with 0 rows and is filled by addRow.
     */
    private static final class NonEditableTableModel extends DefaultTableModel {

        NonEditableTableModel(Object[][] data, Object[] columnNames) {
            super(data, columnNames);
        }

        NonEditableTableModel(Object[] columnNames, int rowCount) {
            super(columnNames, rowCount);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    // === TraceabilityPanelContext (Unterpanels) ===

    @Override
    public MainFrameAdmin getMainFrameAdmin() {
        return mainFrameAdmin;
    }

    @Override
    public ProduktionService getProduktionService() {
        return produktionService;
    }

    @Override
    public AuftragService getAuftragService() {
        return auftragService;
    }

    @Override
    public HauptauftragService getHauptauftragService() {
        return hauptauftragService;
    }

    @Override
    public KundeService getKundeService() {
        return kundeService;
    }

    @Override
    public AuftragspositionService getAuftragspositionService() {
        return auftragspositionService;
    }

    @Override
    public TraceabilityAdminService getTraceabilityAdminService() {
        return traceabilityAdminService;
    }

    @Override
    public ProduktionsfreigabeService getProduktionsfreigabeService() {
        return produktionsfreigabeService;
    }

    @Override
    public AuditLogService getAuditLogService() {
        return auditLogService;
    }

    /**
     * Shared flag read by both table tabs when they build their queries, so one header toggle
     * affects both.
     */
    @Override
    public boolean isZeigeGeloeschteArchivierte() {
        return zeigeGeloeschteArchivierte;
    }

    /**
     * Updates the flag and the icon only. Unlike toggleGeloeschteArchivierte it reloads no table,
     * so a caller that changes the value must reload the tabs it needs.
     */
    @Override
    public void setZeigeGeloeschteArchivierte(boolean value) {
        zeigeGeloeschteArchivierte = value;
        applyGeloeschteArchivierteHeaderButtonIcon();
    }

    @Override
    public void logMessage(String message) {
        // Writes to the central UI log store under the "TRACEABILITY" category. The background
        // maintenance routines also call it from the worker thread.
        CentralUILogStore.getInstance().log("TRACEABILITY", message);
    }

    @Override
    public void updateFooterStatus() {
        // Reads Config each time, so the text follows the current enable setting. It also runs
        // during createFooterPanel before the label is styled.
        if (footerStatusLabel != null) {
            boolean traceabilityEnabled = Config.isTraceabilityEnabled();
            String statusText = traceabilityEnabled
                    ? "System bereit - Rückverfolgbarkeit aktiv"
                    : "System bereit - Rückverfolgbarkeit deaktiviert";
            footerStatusLabel.setText(statusText);
        }
    }

    @Override
    public void triggerTraceabilityMaintenance(boolean force) {
        // Interface entry point for the sub-panels. force skips the cooldown, but the running-flag
        // check in triggerTraceabilityMaintenanceAsync still applies.
        triggerTraceabilityMaintenanceAsync(force);
    }

    @Override
    public TraceabilityComplianceConfig getCurrentComplianceConfig() {
        // Prefers the settings tab's configuration. When the tab was never built (module
        // disabled), it falls back to TraceabilityConfig.getComplianceConfigForFreigabe.
        if (settingsPanel != null) {
            return settingsPanel.getCurrentComplianceConfig();
        }
        return TraceabilityConfig.getComplianceConfigForFreigabe();
    }

    /**
     * Erstellt den Header-Bereich
     */
    private JPanel createHeaderPanel() {
        // Lays out the title block on the left and five icon buttons on the right, and stores
        // those buttons in fields for the later state updates.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));

        // Titel
        JLabel titleLabel = new JLabel("Rückverfolgbarkeit - Losverwaltung");
        // The title derives bold 24 pt from the configured header font, and the subtitle derives
        // plain 14 pt from the sub-header font.
        titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 24f));
        titleLabel.setForeground(Config.getAppTextColor());

        JLabel subtitleLabel = new JLabel("Verwaltung von Produktionslosen und Losnummern");
        subtitleLabel.setFont(Config.getAppSubHeaderFont().deriveFont(Font.PLAIN, 14f));
        subtitleLabel.setForeground(Config.getAppTextColor());

        JPanel titlePanel = new JPanel(new BorderLayout());
        titlePanel.setBackground(Config.getAppContentBgColor());
        titlePanel.add(titleLabel, BorderLayout.NORTH);
        titlePanel.add(subtitleLabel, BorderLayout.SOUTH);

        panel.add(titlePanel, BorderLayout.WEST);

        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actionPanel.setBackground(Config.getAppContentBgColor());

        // All header icons use 20 px, the same size as RUECKVERFOLG_HEADER_ICON_PX used for the
        // toggle icons.
        final int iconSize = 20;
        // The refresh and check icons are kept in fields so zeigeHeaderRefreshErfolgKurz can swap
        // to the check and back.
        headerRefreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", iconSize, iconSize);
        headerRefreshCheckIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", iconSize, iconSize);

        JButton druckButton = UIUtils.createAdminIconButton(
                "Drucken\nAktuelle Lostabelle als PDF speichern (zum Drucken).",
                "/rsc/Icon/svg/print.svg",
                iconSize);
        headerDruckButton = druckButton;
        // Print has no separate print path; it runs the PDF export of the current lot table.
        druckButton.addActionListener(e -> exportData(true));

        JButton exportButton = UIUtils.createAdminIconButton(
                "Exportieren\nAktuelle Lostabelle als CSV oder PDF exportieren.",
                "/rsc/Icon/svg/file-export.svg",
                iconSize);
        headerExportButton = exportButton;
        // Export first asks CSV or PDF through a popup anchored under this button.
        exportButton.addActionListener(e -> showExportMenu(exportButton));

        JButton calendarButton = UIUtils.createAdminIconButton(
                "Verarbeitungstag ausblenden\nBlendet die Spalte Verarbeitungstag in der Übersicht aus.",
                "/rsc/Icon/svg/calendar-minus.svg",
                iconSize);
        headerCalendarButton = calendarButton;
        // Asks the sub-panel of the selected tab to toggle its date column. The toggle returns the
        // new visibility, from which the icon and tooltip are rebuilt here.
        calendarButton.addActionListener(e -> {
            // With no tab pane the overview branch is used. Each branch returns without changes
            // when its sub-panel is missing.
            int idx = tabbedPane != null ? tabbedPane.getSelectedIndex() : TAB_INDEX_UeBERSICHT;
            boolean sichtbar;
            String spalte;
            if (idx == TAB_INDEX_RUECKVERFOLG) {
                if (maintenancePanel == null) {
                    return;
                }
                sichtbar = maintenancePanel.toggleDatumSpalte();
                spalte = "Datum";
            } else {
                if (overviewPanel == null) {
                    return;
                }
                sichtbar = overviewPanel.toggleVerarbeitungstagSpalte();
                spalte = "Verarbeitungstag";
            }
            UIUtils.applyAdminIconButtonSvg(calendarButton,
                    sichtbar ? "/rsc/Icon/svg/calendar-minus.svg" : "/rsc/Icon/svg/calendar.svg",
                    iconSize);
            calendarButton.setToolTipText(UIUtils.formatAdminIconButtonTooltip(sichtbar
                    ? spalte + " ausblenden\nBlendet die Spalte " + spalte + " aus."
                    : spalte + " anzeigen\nBlendet die Spalte " + spalte + " ein."));
        });

        // The initial trash-slash icon matches the default state, in which deleted/archived rows
        // are hidden.
        JButton geloeschteButton = UIUtils.createAdminIconButton(
                TOOLTIP_GELOESCHTE_AKTIV,
                "/rsc/Icon/svg/trash-slash.svg",
                iconSize);
        geloeschteArchivierteHeaderButton = geloeschteButton;
        geloeschteButton.addActionListener(e -> toggleGeloeschteArchivierte());
        // Replaces the creation icon with the cached state pair, which also sets the tinted
        // disabled icon.
        applyGeloeschteArchivierteHeaderButtonIcon();

        JButton refreshButton = UIUtils.createAdminIconButton(
                "Daten aktualisieren",
                "/rsc/Icon/svg/refresh.svg",
                iconSize);
        headerRefreshButton = refreshButton;
        // The tinted disabled variant is set only when the normal refresh icon loaded.
        if (headerRefreshIcon != null) {
            refreshButton.setIcon(headerRefreshIcon);
            ImageIcon refreshDisabled = SvgLoader.loadSvgIconTinted(
                    "/rsc/Icon/svg/refresh.svg", iconSize, iconSize, DesignTokens.TEXT_DISABLED);
            if (refreshDisabled != null) {
                refreshButton.setDisabledIcon(refreshDisabled);
            }
        }
        // A manual refresh reloads both tables, forces maintenance and shows the check mark once
        // both loads report back.
        refreshButton.addActionListener(e -> refreshData());

        actionPanel.add(druckButton);
        actionPanel.add(exportButton);
        actionPanel.add(calendarButton);
        actionPanel.add(geloeschteButton);
        actionPanel.add(refreshButton);

        panel.add(actionPanel, BorderLayout.EAST);

        return panel;
    }

    /**
     * Export-Menü: CSV oder PDF.
     */
    private void showExportMenu(JComponent anchor) {
        // Builds a fresh two-item popup on each click; both items call exportData with the chosen
        // format.
        JPopupMenu menu = new JPopupMenu();
        JMenuItem csv = new JMenuItem("Als CSV exportieren");
        csv.setFont(Config.getAppTextFont());
        csv.addActionListener(e -> exportData(false));
        JMenuItem pdf = new JMenuItem("Als PDF exportieren");
        pdf.setFont(Config.getAppTextFont());
        pdf.addActionListener(e -> exportData(true));
        menu.add(csv);
        menu.add(pdf);
        // y = anchor height places the menu directly below the button.
        menu.show(anchor, 0, anchor.getHeight());
    }

    /**
     * Erstellt den Footer-Bereich
     */
    private JPanel createFooterPanel() {
        // Footer with a single status label; its text comes from updateFooterStatus.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

        // Status-Label
        footerStatusLabel = new JLabel();
        // Sets the text before the font and color, so the label shows a status even if styling
        // fails.
        updateFooterStatus(); // Initialer Status
        footerStatusLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        footerStatusLabel.setForeground(Config.getAppTextColor());

        panel.add(footerStatusLabel, BorderLayout.WEST);

        return panel;
    }

    /**
     * Lädt Tabellendaten
     */
    private void loadTraceabilityData() {
        // Reloads only the traceability tab. Status changes and origin deletions call it after
        // writing, and it has no effect while the module is disabled.
        if (maintenancePanel != null) {
            maintenancePanel.loadTraceabilityData();
        }
    }

    /**
     * Prüft fehlende Verknüpfungen und erstellt bei Bedarf fehlende Charge-Einträge
     */
    private void createMissingTraceabilityLinks() {
        // Runs on the maintenance worker thread. It checks that Tabelle_Einsatz exists, counts
        // missing links and, if any exist and the config allows it, creates missing charge rows.
        // It never creates Einsatz links. Every failure is logged instead of thrown.
        try {
            logMessage("Prüfe fehlende Rückverfolgbarkeits-Verknüpfungen...");

            // Prüfen ob Einsatz-Tabelle existiert
            if (!traceabilityAdminService.tabelleExistiert("Tabelle_Einsatz")) {
                logMessage("Einsatz-Tabelle existiert nicht - überspringe Verknüpfungsprüfung");
                return;
            }

            // Anzahl fehlender Verknüpfungen
            int missingCount = traceabilityAdminService.zaehleFehlendeVerknuepfungen();

            // Zero missing links ends the step before any charge rows are created.
            if (missingCount == 0) {
                logMessage("Alle Verknüpfungen sind bereits vorhanden");
                return;
            }

            logMessage("Erstelle fehlende Rückverfolgbarkeits-Verknüpfungen...");

            // WICHTIG: Erst Charge-Tabelle-Einträge erstellen
            if (TraceabilityConfig.isChargeAutoGenerateEnabled()) {
                try {
                    // Erstelle Charge-Tabelle-Einträge für alle Produktionen
                    int chargeRows = LosManager.createMissingCharges();
                    if (chargeRows > 0) {
                        logMessage("Automatisch " + chargeRows + " Charge-Einträge erstellt");
                    } else {
                        logMessage("Alle Charge-Einträge sind bereits vorhanden");
                    }
                } catch (Exception e) {
                    logMessage("Fehler beim Erstellen der Charge-Einträge: " + e.getMessage());
                }
            } else {
                logMessage("Automatische Charge-ID-Generierung ist deaktiviert - keine Charge-Einträge werden erstellt");
            }

            // Automatische Verknüpfung deaktiviert - nur manuelle Verknüpfungen erlaubt
            logMessage("Automatische Verknüpfung deaktiviert - Verknüpfungen werden nur manuell erstellt");

        } catch (Exception e) {
            logMessage("Fehler beim Erstellen fehlender Verknüpfungen: " + e.getMessage());
        }
    }

    /**
     * Bereinigt doppelte Verknüpfungen
     */
    private void cleanupDuplicateLinks() {
        // Removes duplicate Einsatz links through the admin service without asking the user. Both
        // catches only log, so the maintenance sequence continues with bereinigeFehler.
        try {
            logMessage("Bereinige doppelte Verknüpfungen...");

            // Automatische Bereinigung ohne Benutzerabfrage
            try {
                // The returned row count decides the log text, and 0 means no duplicates were
                // found.
                int deletedRows = traceabilityAdminService.bereinigeDoppelteEinsatzVerknuepfungen();

                if (deletedRows > 0) {
                    logMessage("Automatisch " + deletedRows + " doppelte Verknüpfungen entfernt");
                } else {
                    logMessage("Keine doppelten Verknüpfungen gefunden");
                }

            } catch (Exception e) {
                logMessage("Fehler beim Bereinigen der Verknüpfungen: " + e.getMessage());
            }

        } catch (Exception e) {
            logMessage("Fehler beim Bereinigen der Duplikate: " + e.getMessage());
        }
    }

    /**
     * Bereinigt Duplikate und protokolliert die bereinigten Statistiken
     */
    private void bereinigeFehler() {
        // Logs the duplicates found, removes all of them, logs table statistics and finally drops
        // the leftover Herkunft table. The clean-up and statistics steps each catch their own
        // errors, so a failed clean-up still reports statistics.
        try {
            logMessage("=== Bereinigung der Fehler ===");

            // Zeige gefundene Duplikate
            List<Map<String, Object>> duplikate = traceabilityAdminService.findeDuplikate();

            // The "Typ" and "Anzahl" entries are cast to String and Integer. A value of another
            // type throws, the outer catch handles it, and the remaining steps are skipped.
            for (Map<String, Object> duplikat : duplikate) {
                String typ = (String) duplikat.get("Typ");
                int anzahl = (Integer) duplikat.get("Anzahl");
                if (anzahl > 0) {
                    logMessage("GEFUNDEN: " + typ + ": " + anzahl);
                }
            }

            logMessage("=== BEREINIGUNG STARTET ===");

            // Bereinige alle Duplikate
            try {
                // The map holds one entry per cleaned entity with its deleted count, and only
                // counts above 0 are logged.
                Map<String, Integer> bereinigungErgebnis = traceabilityAdminService.bereinigeAlleDuplikate();

                // Zeige Bereinigungsergebnisse
                for (Map.Entry<String, Integer> entry : bereinigungErgebnis.entrySet()) {
                    if (entry.getValue() > 0) {
                        logMessage("BEREINIGT: " + entry.getValue() + " doppelte " + entry.getKey() + "-Einträge entfernt");
                    }
                }

            } catch (Exception e) {
                logMessage("Fehler beim Bereinigen der Duplikate: " + e.getMessage());
            }

            // Zeige bereinigte Statistiken
            logMessage("=== BEREINIGTE STATISTIKEN ===");
            try {
                // Each statistics row carries a table name under "Tabelle" and a count under
                // "Anzahl", logged as "name: count".
                List<Map<String, Object>> statistiken = traceabilityAdminService.holeStatistiken();

                for (Map<String, Object> statistik : statistiken) {
                    String tabelle = (String) statistik.get("Tabelle");
                    int anzahl = (Integer) statistik.get("Anzahl");
                    logMessage(tabelle + ": " + anzahl);
                }

            } catch (Exception e) {
                logMessage("Fehler beim Laden der Statistiken: " + e.getMessage());
            }

            logMessage("=== BEREINIGUNG ABGESCHLOSSEN ===");

            // Korrigiere Herkunft-ID Sequenz
            korrigiereHerkunftSequenz();

        } catch (Exception e) {
            logMessage("Fehler bei der sofortigen Bereinigung: " + e.getMessage());
        }
    }

    /**
     * Öffnet den Detail-Dialog zur Rückverfolgbarkeit einer Produktion
     */
    @Override
    public void openTraceabilityDetailDialog(int prodId, String chargeId) {
        // Opens the detail dialog for one production and its charge. The window ancestor is cast
        // to Frame to serve as the dialog owner.
        TraceabilityDetailDialog dialog = new TraceabilityDetailDialog(
                (Frame) SwingUtilities.getWindowAncestor(this), this, prodId, chargeId);
        dialog.setVisible(true);
    }

    /**
     * Korrigiert die Herkunft-ID Sequenz
     */
    private void korrigiereHerkunftSequenz() {
        // Its only database action is cleanupHerkunftNewTable; the remaining lines only log
        // messages.
        try {
            logMessage("=== Korrektur der Herkunft-ID Sequenz ===");
            logMessage("Verwende DBManager-Lösung für automatische Sequenz-Korrektur...");

            // Die Herkunft-ID Sequenz-Korrektur wird automatisch vom DBManager durchgeführt
            // Hier nur der Cleanup, falls Tabelle_Herkunft_new existiert
            cleanupHerkunftNewTable();

            logMessage("Herkunft-ID Sequenz-Korrektur wird automatisch vom DBManager durchgeführt");
            logMessage("=== HERKUNFT-ID SEQUENZ BEHANDLUNG ABGESCHLOSSEN ===");

        } catch (Exception e) {
            logMessage("Fehler bei der Herkunft-ID Sequenz Behebung: " + e.getMessage());
        }
    }

    /**
     * Bereinigt die zusätzliche Herkunft-Tabelle, falls vorhanden
     */
    private void cleanupHerkunftNewTable() {
        try {
            logMessage("Bereinige überflüssige Herkunft-Tabelle...");

            // Drops Tabelle_Herkunft_new only when the admin service reports that it exists;
            // otherwise the method just logs the start message.
            if (traceabilityAdminService.tabelleExistiert("Tabelle_Herkunft_new")) {
                logMessage("Überflüssige Herkunft-Tabelle gefunden - lösche sie...");
                traceabilityAdminService.loescheTabelleFallsVorhanden("Tabelle_Herkunft_new");
                logMessage("Überflüssige Herkunft-Tabelle erfolgreich gelöscht");
            }

        } catch (Exception e) {
            logMessage("Fehler bei der Bereinigung der überflüssigen Herkunft-Tabelle: " + e.getMessage());
        }
    }

    /**
     * Aktualisiert Daten
     */
    @Override
    public void refreshData() {
        // Reloads both tables, forces a maintenance run, reloads the settings and refreshes the
        // overview title. The check mark appears only after every table load has called back.
        logMessage("Aktualisiere Daten...");
        // Warten, bis alle Lade-Operationen fertig sind, bevor der Erfolg-Indikator erscheint.
        int pendingLoads = (overviewPanel != null ? 1 : 0) + (maintenancePanel != null ? 1 : 0);
        // Counts the loads to wait for, one per existing table panel. With both panels present it
        // is 2; with none, the check mark is shown at once.
        if (pendingLoads == 0) {
            zeigeHeaderRefreshErfolgKurz();
        } else {
            // The load callbacks may arrive on other threads, so the countdown is atomic and the
            // icon swap is posted to the EDT. With 2 pending loads the first callback leaves 1,
            // and the second reaches 0 and shows the check.
            final AtomicInteger remaining = new AtomicInteger(pendingLoads);
            Runnable onOneLoadDone = () -> {
                if (remaining.decrementAndGet() == 0) {
                    SwingUtilities.invokeLater(this::zeigeHeaderRefreshErfolgKurz);
                }
            };
            if (overviewPanel != null) overviewPanel.loadChargeData(onOneLoadDone);
            if (maintenancePanel != null) maintenancePanel.loadTraceabilityData(onOneLoadDone);
        }
        // Forced, so the five-minute cooldown does not apply, although a run already in progress
        // still blocks it.
        triggerTraceabilityMaintenanceAsync(true);

        // The settings reload does not count toward the check-mark countdown.
        if (settingsPanel != null) {
            settingsPanel.loadConfiguration();
        }
        // Tabellentitel der Übersicht aktualisieren
        if (overviewPanel != null) {
            // Keeps the overview toolbar title current even when the overview tab is not visible.
            overviewPanel.updateChargeTableTitle();
        }

        logMessage("Daten aktualisiert");
    }

    /**
     * Zeigt kurzzeitig ein Prüfhäkchen im Header "Daten aktualisieren".
     */
    private void zeigeHeaderRefreshErfolgKurz() {
        // Does nothing when the header was never built or the check icon failed to load.
        if (headerRefreshButton == null || headerRefreshCheckIcon == null) {
            return;
        }
        headerRefreshButton.setIcon(headerRefreshCheckIcon);
        // A one-shot 3000 ms Swing timer restores the refresh icon on the EDT; setRepeats(false)
        // below stops it from firing again.
        Timer restoreTimer = new Timer(3000, ev -> {
            if (headerRefreshIcon != null) {
                headerRefreshButton.setIcon(headerRefreshIcon);
            }
        });
        restoreTimer.setRepeats(false);
        restoreTimer.start();
    }

    /**
     * Führt die schweren Traceability-Wartungsroutinen in einem Hintergrund-Thread aus,
     * um die GUI nicht zu blockieren.
     */
    private void triggerTraceabilityMaintenanceAsync(boolean force) {
        // Gate order: cooldown (unforced calls only), then the running flag. The timestamp is
        // taken at the start, so the cooldown counts from the start of the last run.
        long now = System.currentTimeMillis();
        // Example: last start at 1000000 ms, unforced call at 1120000 ms gives 120000 < 300000, so
        // it is skipped. The same call with force = true continues.
        if (!force && now - lastTraceabilityMaintenanceMs < MAINTENANCE_COOLDOWN_MS) {
            return;
        }
        // Applies to forced calls too, so at most one maintenance worker runs at a time from this
        // panel.
        if (traceabilityMaintenanceRunning) {
            return;
        }
        // The flag and timestamp are set on the calling thread before the worker exists, so an
        // immediate second call already sees them.
        traceabilityMaintenanceRunning = true;
        lastTraceabilityMaintenanceMs = now;

        // Publishes its start and end messages as String chunks; process() writes them to the UI
        // log on the EDT.
        SwingWorker<Void, String> maintenanceWorker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() {
                try {
                    publish("Starte Traceability-Wartung im Hintergrund...");
                    // Fixed order: missing links and charge rows, then duplicate Einsatz links,
                    // then the broader duplicate clean-up. Each routine catches its own errors, so
                    // one failing step does not stop the next.
                    createMissingTraceabilityLinks();
                    cleanupDuplicateLinks();
                    bereinigeFehler();
                    publish("Traceability-Wartung abgeschlossen.");
                } catch (Exception e) {
                    publish("Traceability-Wartung fehlgeschlagen: " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                // SwingWorker may batch several published messages into one chunk list, so each
                // one is logged separately.
                for (String message : chunks) {
                    logMessage(message);
                }
            }

            @Override
            protected void done() {
                // done() runs on the EDT after doInBackground finishes, including after an
                // exception, so the flag is always released.
                traceabilityMaintenanceRunning = false;
            }
        };
        maintenanceWorker.execute();
    }

    /**
     * Schaltet die Anzeige aktiver + gelöschter/archivierter Einträge um/aus.
     * Gilt für alle Tabs (Übersicht, Rückverfolgbarkeit) gemeinsam.
     */
    private void toggleGeloeschteArchivierte() {
        // Flips the shared flag and swaps the icon before reloading, so both tabs query with the
        // new value.
        zeigeGeloeschteArchivierte = !zeigeGeloeschteArchivierte;
        applyGeloeschteArchivierteHeaderButtonIcon();

        logMessage(
                zeigeGeloeschteArchivierte
                        ? "Zeige aktive und gelöschte/archivierte Einträge (alle Tabs)"
                        : "Zeige nur aktive Einträge (alle Tabs)");

        // Übersicht neu laden.
        if (overviewPanel != null) {
            // Both tables reload because the flag is shared, not only the visible tab.
            overviewPanel.loadChargeData();
        }
        // Rückverfolgbarkeit-Tab neu laden.
        if (maintenancePanel != null) {
            maintenancePanel.loadTraceabilityData();
        }
        // Toolbar-Titel unabhängig vom aktiven Tab konsistent halten.
        if (overviewPanel != null) {
            // The overview title is refreshed whichever tab is active, so it matches the new
            // filter when the user switches back.
            overviewPanel.updateChargeTableTitle();
        }
    }

    /**
     * Ändert den Status einer Charge (Los).
     */
    @Override
    public void aendereChargeStatus() {
        // Reads the selected traceability row, lets the user pick a new status in
        // LosStatusAenderungDialog, saves it through LosService and reloads. Without a table it
        // returns silently; without a selection or charge ID it shows a message.
        JTable traceabilityTable = maintenancePanel != null ? maintenancePanel.getTraceabilityTable() : null;
        if (traceabilityTable == null) {
            return;
        }
        int selectedRow = traceabilityTable.getSelectedRow();
        if (selectedRow == -1) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte wählen Sie eine Zeile aus der Tabelle aus.",
                    "Keine Auswahl",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The view row is converted to the model row because the table can be sorted or filtered.
        // The model indices below assume the maintenance panel's column order.
        int modelRow = traceabilityTable.convertRowIndexToModel(selectedRow);
        // Model column 2 holds the charge ID and column 8 the current status. A blank ID stops the
        // method before the dialog opens.
        Object chargeIdObj = traceabilityTable.getModel().getValueAt(modelRow, 2);
        if (chargeIdObj == null || chargeIdObj.toString().trim().isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Keine Charge-ID in der ausgewählten Zeile gefunden.",
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        String chargeId = chargeIdObj.toString();

        Object statusObj = traceabilityTable.getModel().getValueAt(modelRow, 8);
        String aktuellerStatus = statusObj != null ? statusObj.toString() : null;

        LosStatusAenderungDialog dialog = new LosStatusAenderungDialog(
                (Frame) SwingUtilities.getWindowAncestor(this),
                chargeId,
                aktuellerStatus);
        dialog.setVisible(true);

        // A cancelled dialog ends the method without writing anything.
        if (dialog.wasCancelled()) {
            return;
        }

        try {
            String neuerStatus = dialog.getNeuerStatus();
            String grund = dialog.getGrund();
            String ursache = dialog.getUrsache();
            String begruendung = dialog.getBegruendung();
            Timestamp datum = dialog.getDatum();

            List<Long> betroffenePositionen = dialog.getBetroffenePositionen();
            // A non-empty list of affected positions marks the change as partial. A null or empty
            // list applies it to the whole charge.
            boolean teilweiseBetroffen = betroffenePositionen != null && !betroffenePositionen.isEmpty();
            // Only for the messages: with 3 positions, "Gesperrt" is shown as "Teilweise
            // gesperrt". The service still receives the base status together with the position
            // list.
            String wirksamerStatus = teilweiseBetroffen ? mapToTeilstatus(neuerStatus) : neuerStatus;
            // Falls back to a system user ID when nobody is logged in, as provided by
            // UserManager.getCurrentUserOrSystem.
            String userId = currentUserIdOrSystem();

            LosService chargeService = new LosService();
            chargeService.markiereChargeMitStatus(
                    chargeId,
                    neuerStatus,
                    grund,
                    ursache,
                    begruendung,
                    datum,
                    userId,
                    betroffenePositionen);

            if (teilweiseBetroffen) {
                logMessage("Charge " + chargeId + " wurde teilweise markiert ("
                        + betroffenePositionen.size()
                        + " Position(en)): " + wirksamerStatus + " / Einzelstatus: " + neuerStatus);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Teilrücknahme/-sperre gespeichert.\n\n"
                                + "Betroffene Positionen: " + betroffenePositionen.size() + "\n"
                                + "Charge-Teilstatus: " + wirksamerStatus + "\n"
                                + "Einzelstatus Positionen: " + neuerStatus,
                        "Teilstatus geändert",
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                logMessage("Charge " + chargeId + " wurde als " + neuerStatus + " markiert");
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Charge wurde erfolgreich als " + neuerStatus + " markiert.",
                        "Status geändert",
                        JOptionPane.INFORMATION_MESSAGE);
            }
            // Reloads only the traceability tab so the new status appears in the table.
            loadTraceabilityData();
        } catch (Exception e) {
            LogManager.getInstance().logError("Fehler beim Ändern des Charge-Status", e);
            logMessage("Fehler beim Ändern des Charge-Status: " + e.getMessage());
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Ändern des Charge-Status:\n" + e.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private String currentUserIdOrSystem() {
        return UserManager.getInstance().getCurrentUserOrSystem();
    }

    /**
     * Maps the two base statuses that have a partial form, "Retourniert/Zurückgenommen" to
     * "Teilweise zurückgenommen" and "Gesperrt" to "Teilweise gesperrt". Any other status is
     * returned unchanged.
     */
    private String mapToTeilstatus(String basisStatus) {
        if ("Retourniert/Zurückgenommen".equals(basisStatus)) {
            return "Teilweise zurückgenommen";
        }
        if ("Gesperrt".equals(basisStatus)) {
            return "Teilweise gesperrt";
        }
        return basisStatus;
    }

    /**
     * Turns ASCII spellings into umlauts. For example, "Zurueckgenommen" becomes "Zurückgenommen"
     * and "rueckruf" becomes "rückruf". Null and empty input are returned as they are.
     */
    private String normalizeStatusDisplay(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return value
                .replace("Zurueck", "Zurück")
                .replace("zurueck", "zurück")
                .replace("Rueck", "Rück")
                .replace("rueck", "rück");
    }

    /**
     * Exportiert die Daten der aktuellen Lostabelle als CSV oder PDF.
     */
    @Override
    public void exportData(boolean asPdf) {
        // Exports the lot table of the selected tab to CSV or PDF. It asks for a file name,
        // corrects the extension, then writes the file itself or hands the data to
        // ChargenExportPDFGenerator. Every error ends in a logged error dialog.
        try {
            JTable chargeTable = resolveExportChargeTable();
            // The empty check uses the model row count, so a table whose rows are all hidden by a
            // view filter still counts as having data.
            if (chargeTable == null || chargeTable.getModel().getRowCount() == 0) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Keine Daten zum Exportieren vorhanden.",
                        "Export",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // The suggested file name is "los_export_" plus today's date in yyyy-MM-dd form and
            // the format extension.
            String dateStr = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            String ext = asPdf ? "pdf" : "csv";
            FileNameExtensionFilter filter = new FileNameExtensionFilter(
                    asPdf ? "PDF-Dateien" : "CSV-Dateien", ext);

            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Losdaten exportieren");
            fileChooser.setFileFilter(filter);
            fileChooser.setSelectedFile(new File("los_export_" + dateStr + "." + ext));

            int result = fileChooser.showSaveDialog(this);
            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }

            File file = fileChooser.getSelectedFile();
            String lowerName = file.getName().toLowerCase();
            // Adds or replaces the extension. For a PDF export, "liste.csv" loses its last 4
            // characters and becomes "liste.pdf", while "liste" becomes "liste.pdf".
            if (!lowerName.endsWith("." + ext)) {
                String path = file.getAbsolutePath();
                if (lowerName.endsWith(".csv") || lowerName.endsWith(".pdf")) {
                    path = path.substring(0, path.length() - 4);
                }
                file = new File(path + "." + ext);
            }

            // The cast assumes the sub-panels use a DefaultTableModel. Rows are read in model
            // order, so the view's sort order and filter are not reflected in the file.
            DefaultTableModel exportModel = (DefaultTableModel) chargeTable.getModel();
            int rowCount = exportModel.getRowCount();
            // Either 0 or 1: a blank first header marks an icon or action column, which is left
            // out of the export.
            int skipLeadingCols = countLeadingExportSkipColumns(exportModel);

            if (asPdf) {
                // Only the PDF path picks a unique name. The CSV path opens the chosen file with
                // FileOutputStream, which replaces any existing content.
                file = PDFGenerator.getUniqueFileName(file);
                // Headers start after the skipped column, while each row array below copies every
                // model column including the skipped one.
                String[] headers = new String[exportModel.getColumnCount() - skipLeadingCols];
                for (int c = skipLeadingCols; c < exportModel.getColumnCount(); c++) {
                    headers[c - skipLeadingCols] = exportModel.getColumnName(c);
                }
                Object[][] rows = new Object[rowCount][exportModel.getColumnCount()];
                for (int r = 0; r < rowCount; r++) {
                    for (int c = 0; c < exportModel.getColumnCount(); c++) {
                        rows[r][c] = exportModel.getValueAt(r, c);
                    }
                }
                Map<String, String> eigenbetriebData = new HashMap<>();
                try {
                    // Customer ID 1 is read as the company's own business data for the PDF
                    // letterhead. If loading fails, the export continues with an empty map.
                    Kunde eigenbetrieb = kundeService.findById(1L);
                    if (eigenbetrieb != null) {
                        // An organisation uses its Organisationsname, or "Eigenbetrieb" when that
                        // is null. A person uses "Vorname Name" trimmed, and an empty result also
                        // becomes "Eigenbetrieb".
                        String eigenbetriebName = eigenbetrieb.isIstOrganisation()
                                ? (eigenbetrieb.getOrganisationsname() != null ? eigenbetrieb.getOrganisationsname() : "Eigenbetrieb")
                                : (((eigenbetrieb.getVorname() != null ? eigenbetrieb.getVorname() : "") + " "
                                + (eigenbetrieb.getName() != null ? eigenbetrieb.getName() : "")).trim());
                        if (eigenbetriebName.isEmpty()) {
                            eigenbetriebName = "Eigenbetrieb";
                        }
                        eigenbetriebData.put("Name", eigenbetriebName);
                        eigenbetriebData.put("Strasse", eigenbetrieb.getStrasse() != null ? eigenbetrieb.getStrasse() : "");
                        eigenbetriebData.put("Hausnummer", eigenbetrieb.getStrassennummer() != null ? eigenbetrieb.getStrassennummer() : "");
                        eigenbetriebData.put("PLZ", eigenbetrieb.getPlz() != null ? eigenbetrieb.getPlz() : "");
                        eigenbetriebData.put("Ort", eigenbetrieb.getOrt() != null ? eigenbetrieb.getOrt() : "");
                    }
                } catch (Exception e) {
                    logMessage("Warnung: Eigenbetrieb-Daten nicht geladen: " + e.getMessage());
                }
                // The generator reports failure as false rather than throwing, and false leads to
                // the generic PDF error dialog.
                boolean success = ChargenExportPDFGenerator.generateChargenExportPDF(headers, rows, file, eigenbetriebData);
                if (success) {
                    logMessage("Export erfolgreich: " + rowCount + " Zeilen als PDF nach " + file.getName() + " exportiert");
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Export erfolgreich!\n\n"
                                    + rowCount + " Zeilen wurden als PDF nach:\n"
                                    + file.getAbsolutePath() + "\nexportiert.",
                            "Export erfolgreich",
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Fehler beim Erstellen des PDF-Exports.",
                            "Export-Fehler",
                            JOptionPane.ERROR_MESSAGE);
                }
            } else {
                try (BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                    // U+FEFF is written first as a byte order mark so programs that check for it
                    // read the file as UTF-8.
                    writer.write('\uFEFF');

                    int colCount = exportModel.getColumnCount();
                    for (int i = skipLeadingCols; i < colCount; i++) {
                        String colName = exportModel.getColumnName(i);
                        // Standard CSV quoting: quotes are doubled, and the value is wrapped in
                        // quotes when it contains a comma, a newline or a quote. For example, a"b
                        // becomes "a""b".
                        colName = colName.replace("\"", "\"\"");
                        if (colName.contains(",") || colName.contains("\n") || colName.contains("\"")) {
                            colName = "\"" + colName + "\"";
                        }
                        writer.write(colName);
                        // A comma follows every column except the last, so lines carry no trailing
                        // separator.
                        if (i < colCount - 1) writer.write(",");
                    }
                    writer.write("\n");

                    for (int row = 0; row < rowCount; row++) {
                        for (int col = skipLeadingCols; col < colCount; col++) {
                            Object value = exportModel.getValueAt(row, col);
                            String val = (value != null) ? value.toString() : "";
                            val = val.replace("\"", "\"\"");
                            if (val.contains(",") || val.contains("\n") || val.contains("\"")) {
                                val = "\"" + val + "\"";
                            }
                            writer.write(val);
                            if (col < colCount - 1) writer.write(",");
                        }
                        writer.write("\n");
                    }
                }
                logMessage("Export erfolgreich: " + rowCount + " Zeilen nach " + file.getName() + " exportiert");
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Export erfolgreich!\n\n"
                                + rowCount + " Zeilen wurden nach:\n"
                                + file.getAbsolutePath() + "\nexportiert.",
                        "Export erfolgreich",
                        JOptionPane.INFORMATION_MESSAGE);
            }

        } catch (Exception e) {
            logger.logError("Fehler beim Export", e);
            logMessage("Fehler beim Export: " + e.getMessage());
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Export:\n" + e.getMessage(),
                    "Export-Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The traceability tab exports the maintenance table; any other index, including settings,
     * falls back to the overview table.
     */
    private JTable resolveExportChargeTable() {
        int idx = tabbedPane != null ? tabbedPane.getSelectedIndex() : TAB_INDEX_UeBERSICHT;
        if (idx == TAB_INDEX_RUECKVERFOLG) {
            return maintenancePanel != null ? maintenancePanel.getTraceabilityTable() : null;
        }
        return overviewPanel != null ? overviewPanel.getChargeTable() : null;
    }

    /**
     * Spalte 0 ohne Header (z. B. Aktions-Icons) vom Export ausschliessen.
     */
    private static int countLeadingExportSkipColumns(DefaultTableModel model) {
        if (model.getColumnCount() == 0) {
            return 0;
        }
        String first = model.getColumnName(0);
        // A null or blank name in column 0 means that column is skipped; any other name keeps all
        // columns.
        return first == null || first.isBlank() ? 1 : 0;
    }

    /**
     * Initialisiert die Charge-Datenbank mit den notwendigen Spalten
     */
    private void initializeChargeDatabase() {
        // Runs once after UI construction. LosManager.ensureChargeColumnsExist reports problems as
        // false, and exceptions are only logged, so the following loads still run.
        try {
            logMessage("Initialisiere Charge-Datenbank...");

            boolean success = LosManager.ensureChargeColumnsExist();

            if (success) {
                logMessage("Charge-Datenbank erfolgreich initialisiert");
            } else {
                logMessage("Warnung: Charge-Datenbank-Initialisierung mit Problemen");
            }

        } catch (Exception e) {
            logMessage("Fehler bei der Charge-Datenbank-Initialisierung: " + e.getMessage());
        }
    }

    /**
     * Zeigt einen Rückverfolgbarkeitsbericht als PDF an.
     */
    @Override
    public void showTraceabilityReport(int auftragId) {
        // Collects order, production, origin and quantity data, renders it as text, asks for a
        // target file and writes a PDF. The cursor is busy while loading and writing and normal
        // while the file chooser is open, and the finally block restores it in all cases.
        Cursor oldCursor = null;
        try {
            logMessage("Generiere Rückverfolgbarkeitsbericht für Auftrag " + auftragId);

            // Cursor auf "wartend" setzen
            oldCursor = this.getCursor();
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Auftragsdaten laden
            Map<String, Object> reportData = loadTraceabilityReportData(auftragId);

            // A null map means loading threw; an empty map means nothing was found. Both end in
            // the same error dialog.
            if (reportData == null || reportData.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Keine Daten für Auftrag " + auftragId + " gefunden.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Report-Text generieren
            String reportContent = generateTraceabilityReportContent(reportData);
            String reportTitle = "Report - Cidaris";

            // PDF-Datei auswählen
            this.setCursor(oldCursor);
            // The cursor was reset just before, so the user does not see a busy cursor while
            // choosing the file.
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Rückverfolgbarkeitsbericht speichern");
            fileChooser.setFileFilter(new FileNameExtensionFilter("PDF-Dateien", "pdf"));

            // The default name uses the charge ID when there is one, otherwise "Auftrag_" with the
            // order ID.
            String chargeId = (String) reportData.get("Los_ID");
            String fileName = "Traceability_Report_" + (chargeId != null ? chargeId : "Auftrag_" + auftragId) + ".pdf";
            fileChooser.setSelectedFile(new File(fileName));

            int result = fileChooser.showSaveDialog(this);

            if (result == JFileChooser.APPROVE_OPTION) {
                // Cursor wieder auf "wartend" setzen für PDF-Generierung
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                File outputFile = fileChooser.getSelectedFile();

                // Stelle sicher, dass die Datei .pdf Endung hat
                if (!outputFile.getName().toLowerCase().endsWith(".pdf")) {
                    // A missing .pdf is appended, and PDFGenerator.getUniqueFileName then avoids
                    // overwriting an existing file.
                    outputFile = new File(outputFile.getAbsolutePath() + ".pdf");
                }

                // Prüfe ob Datei bereits existiert und ändere Namen falls nötig
                outputFile = PDFGenerator.getUniqueFileName(outputFile);

                // Eigenbetrieb-Daten laden
                Map<String, String> eigenbetriebData = new HashMap<>();
                // Null when the order has no production; it is passed to the PDF generator as it
                // is.
                Integer prodId = (Integer) reportData.get("Prod_ID");

                // Eigenbetrieb-Daten mit Fehlerbehandlung laden
                String eigenbetriebError = null;
                try {
                    Kunde eigenbetrieb = kundeService.findById(1L);
                    if (eigenbetrieb != null) {
                        boolean istOrganisation = eigenbetrieb.isIstOrganisation();
                        String organisationsname = eigenbetrieb.getOrganisationsname();
                        String organisationszusatz = eigenbetrieb.getOrganisationszusatz();
                        String name = eigenbetrieb.getName();
                        String vorname = eigenbetrieb.getVorname();

                        // Eigenbetrieb-Name zusammensetzen basierend auf Organisation
                        String eigenbetriebName = "";
                        // An organisation uses the name with its suffix, with "Eigenbetrieb" as
                        // fallback. A person uses first name plus last name when both are
                        // non-blank, otherwise whichever one is present, otherwise "Eigenbetrieb".
                        if (istOrganisation) {
                            eigenbetriebName = KundeDisplayStrings.formatOrganisationMitZusatz(organisationsname, organisationszusatz);
                            if (eigenbetriebName.isEmpty()) {
                                eigenbetriebName = "Eigenbetrieb";
                            }
                        } else {
                            // Privatperson: Vorname + Name kombinieren
                            if (vorname != null && !vorname.trim().isEmpty() && name != null && !name.trim().isEmpty()) {
                                eigenbetriebName = vorname + " " + name;
                            } else if (name != null && !name.trim().isEmpty()) {
                                eigenbetriebName = name;
                            } else if (vorname != null && !vorname.trim().isEmpty()) {
                                eigenbetriebName = vorname;
                            } else {
                                eigenbetriebName = "Eigenbetrieb";
                            }
                        }

                        eigenbetriebData.put("Name", eigenbetriebName);
                        eigenbetriebData.put("Strasse", eigenbetrieb.getStrasse() != null ? eigenbetrieb.getStrasse() : "");
                        eigenbetriebData.put("Hausnummer", eigenbetrieb.getStrassennummer() != null ? eigenbetrieb.getStrassennummer() : "");
                        eigenbetriebData.put("PLZ", eigenbetrieb.getPlz() != null ? eigenbetrieb.getPlz() : "");
                        eigenbetriebData.put("Ort", eigenbetrieb.getOrt() != null ? eigenbetrieb.getOrt() : "");
                    }
                } catch (Exception e) {
                    eigenbetriebError = e.getMessage();
                    logMessage("Fehler beim Laden der Eigenbetrieb-Daten: " + e.getMessage());
                    logger.logError("Fehler beim Laden der Eigenbetrieb-Daten", e);
                }

                // PDF erstellen mit Fehlerbehandlung
                String pdfError = null;
                boolean success = false;
                try {
                    // Exceptions from the generator are captured in pdfError so the error dialog
                    // can show the cause next to any Eigenbetrieb loading error.
                    success = PDFGenerator.generatePDF(reportContent, reportTitle, outputFile, prodId, eigenbetriebData);
                } catch (Exception e) {
                    pdfError = e.getMessage();
                    logMessage("Fehler beim Erstellen des PDF: " + e.getMessage());
                    logger.logError("Fehler beim Erstellen des PDF", e);
                }

                // Cursor wieder zurücksetzen
                this.setCursor(oldCursor);

                if (success) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Rückverfolgbarkeitsbericht erfolgreich erstellt:\n" +
                                    outputFile.getAbsolutePath(),
                            "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                    logMessage("Rückverfolgbarkeitsbericht erstellt: " + outputFile.getAbsolutePath());
                } else {
                    // Detaillierte Fehlermeldung bauen
                    StringBuilder errorMsg = new StringBuilder();
                    // The message lists each captured error. When the generator returned false
                    // without throwing, it lists checks for installation, disk space and write
                    // permission instead.
                    errorMsg.append("Fehler beim Erstellen des PDF-Reports.\n\n");

                    if (eigenbetriebError != null) {
                        errorMsg.append("Fehler beim Laden der Eigenbetrieb-Daten:\n");
                        errorMsg.append(eigenbetriebError).append("\n\n");
                    }

                    if (pdfError != null) {
                        errorMsg.append("Fehler bei der PDF-Erstellung:\n");
                        errorMsg.append(pdfError).append("\n\n");
                    } else {
                        errorMsg.append("Die PDF-Erstellung ist fehlgeschlagen.\n");
                        errorMsg.append("Bitte prüfen Sie:\n");
                        errorMsg.append("• Ob PDFBox korrekt installiert ist\n");
                        errorMsg.append("• Ob ausreichend Speicherplatz vorhanden ist\n");
                        errorMsg.append("• Ob Schreibrechte für den Zielordner bestehen\n\n");
                    }

                    errorMsg.append("Bitte prüfen Sie die Konsolen-Ausgabe für weitere Details.");

                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            errorMsg.toString(),
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // Benutzer hat abgebrochen - Cursor zurücksetzen
                this.setCursor(oldCursor);
            }

        } catch (Exception e) {
            // Cursor zurücksetzen bei Fehler
            if (oldCursor != null) {
                // Restored here too, even though the finally block resets it again.
                this.setCursor(oldCursor);
            }
            logMessage("Fehler beim Generieren des Berichts: " + e.getMessage());
            logger.logError("Fehler beim Generieren des Berichts", e);

            // Detaillierte Fehlermeldung mit Ursache
            String errorMsg = "Fehler beim Generieren des Berichts:\n\n";
            errorMsg += e.getMessage() + "\n\n";

            if (e.getCause() != null) {
                errorMsg += "Ursache: " + e.getCause().getMessage() + "\n\n";
            }

            errorMsg += "Bitte prüfen Sie die Konsolen-Ausgabe für weitere Details.";

            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    errorMsg,
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Sicherstellen, dass Cursor zurückgesetzt wird
            if (oldCursor != null) {
                // oldCursor stays null only if an exception happened before it was read, and then
                // no reset is needed.
                this.setCursor(oldCursor);
            }
        }
    }

    @Override
    public void showRueckrufReport(String chargeId) {
        // Lists every recipient of a charge in a recall PDF and then offers an extra CSV export of
        // the same list. With no recipients it shows a notice and writes nothing.
        Cursor oldCursor = null;
        try {
            logMessage("Generiere Rückruf-Report für Charge " + chargeId);
            oldCursor = this.getCursor();
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // The recipient rows come from ProduktionService and are also the source for the
            // optional CSV, so both files list the same recipients.
            List<Map<String, Object>> abnehmer = produktionService.findeAbnehmerFuerCharge(chargeId);
            if (abnehmer == null || abnehmer.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Keine Abnehmer für Charge " + chargeId + " gefunden.",
                        "Keine Daten", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            this.setCursor(oldCursor);
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Rückruf-Report speichern");
            fileChooser.setFileFilter(new FileNameExtensionFilter("PDF-Dateien", "pdf"));
            // Characters outside letters, digits, "_" and "-" become "_", so a charge ID "A/B 1"
            // gives "Rueckruf_Report_A_B_1.pdf".
            String fileName = "Rueckruf_Report_" + chargeId.replaceAll("[^a-zA-Z0-9_-]", "_") + ".pdf";
            fileChooser.setSelectedFile(new File(fileName));

            if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                File outputFile = fileChooser.getSelectedFile();
                if (!outputFile.getName().toLowerCase().endsWith(".pdf")) {
                    outputFile = new File(outputFile.getAbsolutePath() + ".pdf");
                }
                outputFile = PDFGenerator.getUniqueFileName(outputFile);
                
                // Eigenbetrieb-Daten für den Report laden
                Map<String, String> eigenbetriebData = new HashMap<>();
                try {
                    Kunde eigenbetrieb = kundeService.findById(1L);
                    if (eigenbetrieb != null) {
                        String eigenbetriebName = eigenbetrieb.isIstOrganisation()
                                ? (eigenbetrieb.getOrganisationsname() != null ? eigenbetrieb.getOrganisationsname() : "Eigenbetrieb")
                                : (((eigenbetrieb.getVorname() != null ? eigenbetrieb.getVorname() : "") + " "
                                  + (eigenbetrieb.getName() != null ? eigenbetrieb.getName() : "")).trim());
                        if (eigenbetriebName.isEmpty()) {
                            eigenbetriebName = "Eigenbetrieb";
                        }
                        eigenbetriebData.put("Name", eigenbetriebName);
                        eigenbetriebData.put("Strasse", eigenbetrieb.getStrasse() != null ? eigenbetrieb.getStrasse() : "");
                        eigenbetriebData.put("Hausnummer", eigenbetrieb.getStrassennummer() != null ? eigenbetrieb.getStrassennummer() : "");
                        eigenbetriebData.put("PLZ", eigenbetrieb.getPlz() != null ? eigenbetrieb.getPlz() : "");
                        eigenbetriebData.put("Ort", eigenbetrieb.getOrt() != null ? eigenbetrieb.getOrt() : "");
                    }
                } catch (Exception e) {
                    logMessage("Warnung: Eigenbetrieb-Daten nicht geladen: " + e.getMessage());
                }
                
                // RueckrufReportPDFGenerator builds the PDF from the raw recipient rows; the text
                // builder generateRueckrufReportContent is not called here.
                boolean pdfSuccess = RueckrufReportPDFGenerator.generateRueckrufReportPDF(chargeId, abnehmer, outputFile, eigenbetriebData);

                this.setCursor(oldCursor);
                if (pdfSuccess) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Rückruf-Report erfolgreich erstellt:\n" + outputFile.getAbsolutePath(),
                            "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                    logMessage("Rückruf-Report erstellt: " + outputFile.getAbsolutePath());

                    // Optional CSV export offer
                    int csvChoice = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                            "Möchten Sie zusätzlich eine CSV-Datei exportieren?",
                            "CSV-Export", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    // Only a YES answer opens the CSV file chooser, and the PDF is already written
                    // at that point.
                    if (csvChoice == JOptionPane.YES_OPTION) {
                        exportRueckrufReportCsv(chargeId, abnehmer);
                    }
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Fehler beim Erstellen des PDF-Reports.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                this.setCursor(oldCursor);
            }
        } catch (Exception e) {
            if (oldCursor != null) {
                this.setCursor(oldCursor);
            }
            logMessage("Fehler beim Rückruf-Report: " + e.getMessage());
            logger.logError("Fehler beim Rückruf-Report", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Generieren des Rückruf-Reports:\n" + e.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void showRueckrufAnschreiben(List<String> chargeIds) {
        // Null or empty input returns at once, before any dialog opens.
        if (chargeIds == null || chargeIds.isEmpty()) {
            return;
        }
        Cursor oldCursor = null;
        try {
            // The IDs are copied so later changes to the caller's list do not affect the dialog or
            // the loops.
            List<String> ids = new ArrayList<>(chargeIds);

            RueckrufStatusDialog statusDialog = new RueckrufStatusDialog(
                    (Frame) SwingUtilities.getWindowAncestor(this),
                    ids);
            statusDialog.setVisible(true);
            if (statusDialog.wasCancelled()) {
                return;
            }

            oldCursor = this.getCursor();
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Every charge is marked with the dialog's status before any letter is built. A later
            // empty recipient list or a cancelled file chooser therefore leaves the new statuses
            // in place.
            LosService chargeService = new LosService();
            String userId = currentUserIdOrSystem();
            for (String chargeId : ids) {
                // A null position list applies the status to the whole charge, not to single
                // positions.
                chargeService.markiereChargeMitStatus(
                        chargeId,
                        statusDialog.getNeuerStatus(),
                        statusDialog.getGrund(),
                        statusDialog.getUrsache(),
                        statusDialog.getBegruendung(),
                        statusDialog.getDatum(),
                        userId,
                        null);
                logMessage("Charge " + chargeId + " als Rückruf markiert");
            }
            loadTraceabilityData();

            // One letter page per recipient row per charge. For example, two charges with 3 and 2
            // recipients give 5 pages. Charges without recipients are logged and skipped.
            List<RueckrufAnschreibenPDFGenerator.RueckrufBriefSeite> seiten = new ArrayList<>();
            for (String chargeId : ids) {
                List<Map<String, Object>> abnehmer = produktionService.findeAbnehmerFuerCharge(chargeId);
                if (abnehmer != null && !abnehmer.isEmpty()) {
                    for (Map<String, Object> row : abnehmer) {
                        seiten.add(new RueckrufAnschreibenPDFGenerator.RueckrufBriefSeite(chargeId, row));
                    }
                } else {
                    logMessage("Warnung: Keine Abnehmer für Charge " + chargeId);
                }
            }

            if (seiten.isEmpty()) {
                this.setCursor(oldCursor);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Keine Abnehmer für die ausgewählten Chargen gefunden.",
                        "Keine Daten", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            this.setCursor(oldCursor);
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Rückruf-Anschreiben speichern");
            fileChooser.setFileFilter(new FileNameExtensionFilter("PDF-Dateien", "pdf"));
            // One charge gives a sanitized ID in the name; several give only the count, for
            // example "Rueckruf_Anschreiben_3_Chargen.pdf".
            String fileName = ids.size() == 1
                    ? "Rueckruf_Anschreiben_" + ids.get(0).replaceAll("[^a-zA-Z0-9_-]", "_") + ".pdf"
                    : "Rueckruf_Anschreiben_" + ids.size() + "_Chargen.pdf";
            fileChooser.setSelectedFile(new File(fileName));

            if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            File outputFile = fileChooser.getSelectedFile();
            if (!outputFile.getName().toLowerCase().endsWith(".pdf")) {
                outputFile = new File(outputFile.getAbsolutePath() + ".pdf");
            }
            outputFile = PDFGenerator.getUniqueFileName(outputFile);

            // This letter variant also passes phone numbers and email of the own business, see
            // ladeEigenbetriebFuerBrief.
            Map<String, String> eigenbetriebData = ladeEigenbetriebFuerBrief();
            // The letters reuse the reason, cause and justification entered in the status dialog.
            boolean success = RueckrufAnschreibenPDFGenerator.generateRueckrufAnschreibenPDF(
                    seiten,
                    outputFile,
                    eigenbetriebData,
                    statusDialog.getGrund(),
                    statusDialog.getUrsache(),
                    statusDialog.getBegruendung());

            this.setCursor(oldCursor);
            if (success) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Rückruf-Anschreiben erfolgreich erstellt:\n" + outputFile.getAbsolutePath()
                                + "\n\n(" + seiten.size() + " Seiten, " + ids.size() + " Charge(n), Status «Rückruf» gesetzt)",
                        "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                logMessage("Rückruf-Anschreiben erstellt: " + outputFile.getAbsolutePath());
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Erstellen des Rückruf-Anschreibens.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            if (oldCursor != null) {
                this.setCursor(oldCursor);
            }
            logMessage("Fehler beim Rückruf-Anschreiben: " + e.getMessage());
            logger.logError("Fehler beim Rückruf-Anschreiben", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Generieren des Rückruf-Anschreibens:\n" + e.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Loads customer 1 as the sender for recall letters, using the same name rules as the export.
     * It adds Tel1, Tel2 and Email, and null fields become empty strings. On error it returns the
     * map as far as it was filled, and logs a warning.
     */
    private Map<String, String> ladeEigenbetriebFuerBrief() {
        Map<String, String> eigenbetriebData = new HashMap<>();
        try {
            Kunde eigenbetrieb = kundeService.findById(1L);
            if (eigenbetrieb != null) {
                String eigenbetriebName = eigenbetrieb.isIstOrganisation()
                        ? (eigenbetrieb.getOrganisationsname() != null ? eigenbetrieb.getOrganisationsname() : "Eigenbetrieb")
                        : (((eigenbetrieb.getVorname() != null ? eigenbetrieb.getVorname() : "") + " "
                        + (eigenbetrieb.getName() != null ? eigenbetrieb.getName() : "")).trim());
                if (eigenbetriebName.isEmpty()) {
                    eigenbetriebName = "Eigenbetrieb";
                }
                eigenbetriebData.put("Name", eigenbetriebName);
                eigenbetriebData.put("Strasse", eigenbetrieb.getStrasse() != null ? eigenbetrieb.getStrasse() : "");
                eigenbetriebData.put("Hausnummer", eigenbetrieb.getStrassennummer() != null ? eigenbetrieb.getStrassennummer() : "");
                eigenbetriebData.put("PLZ", eigenbetrieb.getPlz() != null ? eigenbetrieb.getPlz() : "");
                eigenbetriebData.put("Ort", eigenbetrieb.getOrt() != null ? eigenbetrieb.getOrt() : "");
                eigenbetriebData.put("Tel1", eigenbetrieb.getTel1() != null ? eigenbetrieb.getTel1() : "");
                eigenbetriebData.put("Tel2", eigenbetrieb.getTel2() != null ? eigenbetrieb.getTel2() : "");
                eigenbetriebData.put("Email", eigenbetrieb.getEmail() != null ? eigenbetrieb.getEmail() : "");
            }
        } catch (Exception e) {
            logMessage("Warnung: Eigenbetrieb-Daten nicht geladen: " + e.getMessage());
        }
        return eigenbetriebData;
    }

    /**
     * Builds a plain-text recall report with an intro, the recipient list and a closing section.
     * Each recipient line holds name, address, quantity in liters, container, delivery date and
     * contact; missing values become "–".
     */
    @SuppressWarnings("unused")
    private String generateRueckrufReportContent(String chargeId, List<Map<String, Object>> abnehmer) {
        StringBuilder sb = new StringBuilder();
        String datum = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));

        sb.append("RÜCKRUF-REPORT – ALLE ABNEHMER EINER CHARGE\n\n");
        sb.append("Datum: ").append(datum).append("\n");
        sb.append("Chargennummer: ").append(chargeId).append("\n\n");
        sb.append("EINLEITUNG\n\n");
        sb.append("Dieser Report listet alle Abnehmer auf, die Produkte der Charge ").append(chargeId).append(" erhalten haben. ");
        sb.append("Er dient der Rückverfolgbarkeit und der Erfüllung der gesetzlichen Meldepflichten bei einem eventuellen Rückruf.\n\n");
        sb.append("RECHTLICHE GRUNDLAGE\n\n");
        sb.append("Gemäss Lebensmittelgesetz (LMG) Art. 51 sind Lebensmittelunternehmer verpflichtet, ");
        sb.append("bei einem Rückruf alle betroffenen Abnehmer zu informieren. ");
        sb.append("Diese Liste ermöglicht die vollständige und zeitnahe Benachrichtigung.\n\n");
        sb.append("ABNEHMERLISTE\n\n");
        // Singular wording for exactly one recipient ("Person hat"), plural otherwise.
        sb.append("Folgende ").append(abnehmer.size()).append(abnehmer.size() == 1 ? " Person hat" : " Personen haben")
                .append(" Produkte der genannten Charge erhalten:\n\n");

        int nr = 1;
        for (Map<String, Object> row : abnehmer) {
            String name = row.get("Name") != null ? row.get("Name").toString() : "Unbekannt";
            String strasse = row.get("Strasse") != null ? row.get("Strasse").toString().trim() : "";
            String adresszusatz = row.get("Adresszusatz") != null ? row.get("Adresszusatz").toString().trim() : "";
            String postfach = row.get("Postfach") != null ? row.get("Postfach").toString().trim() : "";
            String postfachnummer = row.get("Postfachnummer") != null ? row.get("Postfachnummer").toString().trim() : "";
            String plz = row.get("PLZ") != null ? row.get("PLZ").toString() : "";
            String ort = row.get("Ort") != null ? row.get("Ort").toString() : "";
            String adresse = buildKundenadresse(strasse, adresszusatz, postfach, postfachnummer, plz, ort);
            Object mengeObj = row.get("Menge");
            String menge = mengeObj != null ? mengeObj.toString() : "–";
            String gebinde = row.get("Gebinde") != null ? row.get("Gebinde").toString() : "–";
            Object lieferdatumObj = row.get("Lieferdatum");
            String lieferdatum = "–";
            // Only a Timestamp value is formatted as dd.MM.yyyy; any other type leaves "–".
            if (lieferdatumObj instanceof Timestamp) {
                lieferdatum = ((Timestamp) lieferdatumObj).toLocalDateTime().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            }
            String tel1 = row.get("Tel1") != null ? row.get("Tel1").toString() : "";
            String tel2 = row.get("Tel2") != null ? row.get("Tel2").toString() : "";
            String email = row.get("Email") != null ? row.get("Email").toString() : "";
            // Contact is Tel1 followed by ", Tel2" and ", Email" when those are non-empty,
            // trimmed, with "–" when nothing remains.
            String kontakt = (tel1 + (tel2 != null && !tel2.isEmpty() ? ", " + tel2 : "") + (email != null && !email.isEmpty() ? ", " + email : "")).trim();
            if (kontakt.isEmpty()) kontakt = "–";

            sb.append(nr++).append(". ").append(name);
            if (!adresse.isEmpty()) sb.append(", ").append(adresse);
            sb.append(" – Menge: ").append(menge).append(" Liter, Gebinde: ").append(gebinde);
            sb.append(", Lieferdatum: ").append(lieferdatum);
            sb.append(", Kontakt: ").append(kontakt).append("\n\n");
        }

        sb.append("SCHLUSS\n\n");
        sb.append("Dieser Report wurde am ").append(datum).append(" automatisch durch Cidaris erstellt. ");
        sb.append("Bei Fragen zu einem Rückruf wenden Sie sich an die zuständigen Behörden oder Ihren Lebensmittelkontrolleur.\n");

        return sb.toString();
    }

    /**
     * Writes the recall recipients as a semicolon-separated UTF-8 CSV with a byte order mark. A
     * cancelled chooser returns without writing, and errors are logged and shown.
     */
    private void exportRueckrufReportCsv(String chargeId, List<Map<String, Object>> abnehmer) {
        try {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Rückruf-Report als CSV exportieren");
            fileChooser.setFileFilter(new FileNameExtensionFilter("CSV-Dateien", "csv"));
            // The suggested name is the sanitized charge ID plus today's date, for example
            // "Rueckruf_Report_A_B_1_" followed by yyyy-MM-dd and ".csv".
            fileChooser.setSelectedFile(new File("Rueckruf_Report_" + chargeId.replaceAll("[^a-zA-Z0-9_-]", "_") + "_" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".csv"));
            if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File file = fileChooser.getSelectedFile();
            if (!file.getName().toLowerCase().endsWith(".csv")) {
                file = new File(file.getAbsolutePath() + ".csv");
            }
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                writer.write('\uFEFF');
                // Eight columns; the "Mobil" column is filled from the Tel2 field.
                writer.write("Name;Adresse;Menge;Gebinde;Lieferdatum;Tel1;Mobil;Email\n");
                for (Map<String, Object> row : abnehmer) {
                    String name = escapeCsv(row.get("Name"));
                    String strasse = row.get("Strasse") != null ? row.get("Strasse").toString().trim() : "";
                    String adresszusatz = row.get("Adresszusatz") != null ? row.get("Adresszusatz").toString().trim() : "";
                    String postfach = row.get("Postfach") != null ? row.get("Postfach").toString().trim() : "";
                    String postfachnummer = row.get("Postfachnummer") != null ? row.get("Postfachnummer").toString().trim() : "";
                    String plz = row.get("PLZ") != null ? row.get("PLZ").toString() : "";
                    String ort = row.get("Ort") != null ? row.get("Ort").toString() : "";
                    String adresse = buildKundenadresse(strasse, adresszusatz, postfach, postfachnummer, plz, ort);
                    String menge = escapeCsv(row.get("Menge"));
                    String gebinde = escapeCsv(row.get("Gebinde"));
                    Object ld = row.get("Lieferdatum");
                    String lieferdatum = ld instanceof Timestamp
                            ? ((Timestamp) ld).toLocalDateTime().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) : "";
                    // Every free-text field goes through escapeCsv. Lieferdatum is left out
                    // because it is either empty or a dd.MM.yyyy date without special characters.
                    writer.write(name + ";" + escapeCsv(adresse) + ";" + menge + ";" + gebinde + ";" + lieferdatum + ";"
                            + escapeCsv(row.get("Tel1")) + ";" + escapeCsv(row.get("Tel2")) + ";" + escapeCsv(row.get("Email")) + "\n");
                }
            }
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "CSV-Export erfolgreich:\n" + file.getAbsolutePath(),
                    "Erfolg", JOptionPane.INFORMATION_MESSAGE);
            logMessage("Rückruf-Report CSV exportiert: " + file.getAbsolutePath());
        } catch (Exception e) {
            logger.logError("Fehler beim CSV-Export", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim CSV-Export: " + e.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Setzt eine einzelne Kundenadresse aus den Feldern zusammen (Strasse inkl. Adresszusatz, oder Postfach, PLZ, Ort).
     **/
    private static String buildKundenadresse(String strasse, String adresszusatz, String postfach,
                                             String postfachnummer, String plz, String ort) {
        // A post-office box takes precedence over the street. Example: postfach set, number "12",
        // PLZ "1234", Ort "X" gives "Postfach 12, 1234 X"; without a box, street "S" and suffix
        // "Z" give "S, Z, 1234 X".
        StringBuilder sb = new StringBuilder();
        if (postfach != null && !postfach.isEmpty()) {
            sb.append("Postfach");
            if (postfachnummer != null && !postfachnummer.isEmpty()) {
                sb.append(" ").append(postfachnummer);
            }
        } else if (strasse != null && !strasse.isEmpty()) {
            sb.append(strasse);
            if (adresszusatz != null && !adresszusatz.isEmpty()) {
                sb.append(", ").append(adresszusatz);
            }
        }
        // PLZ and Ort are added when either is present, with a space between them only when both
        // are. The result is trimmed, so all-empty input gives "".
        if (((plz != null && !plz.isEmpty()) || (ort != null && !ort.isEmpty()))) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(plz != null ? plz : "");
            if (plz != null && !plz.isEmpty() && (ort != null && !ort.isEmpty())) sb.append(" ");
            sb.append(ort != null ? ort : "");
        }
        return sb.toString().trim();
    }

    /**
     * Quoting for the semicolon CSV: a value containing ";", a quote or a newline is wrapped in
     * quotes with inner quotes doubled. Null becomes "".
     */
    private String escapeCsv(Object value) {
        if (value == null) return "";
        String s = value.toString();
        if (s.contains(";") || s.contains("\"") || s.contains("\n")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }


    /**
     * Lädt Daten für Rückverfolgbarkeitsbericht
     */
    private Map<String, Object> loadTraceabilityReportData(int auftragId) {
        // Builds the key/value map that generateTraceabilityReportContent reads: order and
        // customer, newest production with its charge and lot number, positions, release, origins
        // and target quantities. Most sub-steps catch their own errors and fill defaults; only an
        // unexpected error returns null.
        try {
            Map<String, Object> data = new HashMap<>();

            // Auftragsdaten
            AuftragDTO auftrag = auftragService.findById(auftragId);
            // No order means no customer keys. The report then uses its defaults: "-" for the
            // customer and "" for the address.
            if (auftrag != null) {
                data.put("Auftrag_ID", auftrag.getAuftragId());
                data.put("Knd_ID", auftrag.getKndId());
                data.put("Produktart", auftrag.getRohstoff());
                data.put("Verarbeitung", auftrag.getVerarbeitung());
                data.put("Filtration", auftrag.getFiltration());

                // Kundenname vollständig laden
                Kunde kunde = kundeService.findById(auftrag.getKndId());
                if (kunde != null) {
                    String kundenName = "";

                    // Organisation oder Person
                    if (kunde.isIstOrganisation()) {
                        // Organisations use name plus suffix through KundeDisplayStrings. Persons
                        // join whichever of first and last name are non-blank with a single space.
                        kundenName = KundeDisplayStrings.formatOrganisationMitZusatz(kunde.getOrganisationsname(), kunde.getOrganisationszusatz());
                    } else {
                        // Vor- und Nachname
                        if (kunde.getVorname() != null && !kunde.getVorname().trim().isEmpty()) {
                            kundenName = kunde.getVorname();
                        }
                        if (kunde.getName() != null && !kunde.getName().trim().isEmpty()) {
                            if (kundenName.length() > 0) kundenName += " ";
                            kundenName += kunde.getName();
                        }
                    }

                    data.put("Kunde", kundenName);

                    // Adresse zusammensetzen
                    StringBuilder kundenAdresse = new StringBuilder();
                    // Address order: "Strasse Nr", then ", PLZ", then " Ort" (or ", Ort" without a
                    // PLZ), then the country code. A separator is added only when text already
                    // precedes it.
                    if (kunde.getStrasse() != null && !kunde.getStrasse().trim().isEmpty()) {
                        kundenAdresse.append(kunde.getStrasse());
                        if (kunde.getStrassennummer() != null && !kunde.getStrassennummer().trim().isEmpty()) {
                            kundenAdresse.append(" ").append(kunde.getStrassennummer());
                        }
                    }
                    if (kunde.getPlz() != null && !kunde.getPlz().trim().isEmpty()) {
                        if (kundenAdresse.length() > 0) kundenAdresse.append(", ");
                        kundenAdresse.append(kunde.getPlz());
                    }
                    if (kunde.getOrt() != null && !kunde.getOrt().trim().isEmpty()) {
                        if (kundenAdresse.length() > 0 && (kunde.getPlz() == null || kunde.getPlz().trim().isEmpty())) {
                            kundenAdresse.append(", ");
                        } else if (kunde.getPlz() != null && !kunde.getPlz().trim().isEmpty()) {
                            kundenAdresse.append(" ");
                        }
                        kundenAdresse.append(kunde.getOrt());
                    }
                    // Land hinzufügen, falls vorhanden und konfiguriert
                    if (kunde.getLand() != null && !kunde.getLand().trim().isEmpty()) {
                        String landKuerzel = kunde.getLand().trim();
                        // The country code is shown only when Config.shouldDisplayCountryCode
                        // allows it, joined by a space after PLZ or Ort and by a comma otherwise.
                        if (Config.shouldDisplayCountryCode(landKuerzel)) {
                            if (kundenAdresse.length() > 0) {
                                if (kunde.getPlz() != null && !kunde.getPlz().trim().isEmpty() ||
                                    kunde.getOrt() != null && !kunde.getOrt().trim().isEmpty()) {
                                    kundenAdresse.append(" ");
                                } else {
                                    kundenAdresse.append(", ");
                                }
                            }
                            kundenAdresse.append(landKuerzel);
                        }
                    }

                    data.put("Kunde_Adresse", kundenAdresse.toString());
                }
            }

            // Produktionsdaten
            ProduktionDTO produktion = produktionService.findNeuesteByAuftrag(auftragId);
            // Stays null without a production, which switches the later container, release and
            // origin steps to their empty defaults.
            Integer prodIdRef = null;
            if (produktion != null) {
                // The production ID is narrowed from long to int for the Integer-based keys and
                // queries below.
                prodIdRef = (int) produktion.getProdId();
                data.put("Prod_ID", prodIdRef);
                data.put("Produktionsdatum", produktion.getProduktionsdatum());
                data.put("Produktionstyp", produktion.getProduktionstyp());

                // Los-ID und Losnummer (für Display)
                String chargeId = LosManager.getChargeIdForMainDatabase(prodIdRef);
                // Los_ID is set only inside this block, so a non-null charge ID later also
                // guarantees that prodIdRef is non-null.
                data.put("Los_ID", chargeId);
                String losnummer = LosManager.getLosnummerForProduktion(prodIdRef);
                data.put("Losnummer", losnummer);
            }

            // Container-Daten (Produktionspositionen)
            if (prodIdRef != null) {
                List<Map<String, Object>> container = new ArrayList<>();
                // Positions come from MainDatabaseRepository on a short-lived connection. A
                // failure is logged and leaves an empty container list.
                try (Connection conn = DBManager.getConnection()) {
                    List<Map<String, Object>> positions = MainDatabaseRepository.loadMainDatabasePositions(conn, prodIdRef);
                    for (Map<String, Object> position : positions) {
                        String gebindeName = (String) position.get("gebindeName");
                        Object mengeObj = position.get("menge");
                        Object kartonObj = position.get("karton");

                        // Positions without a container name are skipped. Missing quantity or
                        // carton counts become "0".
                        if (gebindeName != null && !gebindeName.trim().isEmpty()) {
                            Map<String, Object> cont = new HashMap<>();
                            cont.put("Gebinde", gebindeName);
                            cont.put("Anzahl", mengeObj != null ? mengeObj.toString() : "0");
                            cont.put("Karton", kartonObj != null ? kartonObj.toString() : "0");
                            container.add(cont);
                        }
                    }
                } catch (Exception e) {
                    LogManager.getInstance().logError("Fehler beim Laden der Produktionspositionen für Prod_ID " + prodIdRef, e);
                }
                data.put("Container", container);
            } else {
                data.put("Container", new ArrayList<>());
            }

            // Freigabe-Informationen laden
            if (prodIdRef != null) {
                try {
                    // A new ProduktionsfreigabeService instance is used here instead of the field.
                    // Any failure or missing data gives "not released" with null user and date.
                    ProduktionsfreigabeService freigabeService = new ProduktionsfreigabeService();
                    Map<String, Object> freigabeDaten = freigabeService.getFreigabeDaten(prodIdRef);
                    if (freigabeDaten != null) {
                        data.put("Freigabe_Freigegeben", freigabeDaten.get("freigegeben"));
                        data.put("Freigabe_User_ID", freigabeDaten.get("userId"));
                        data.put("Freigabe_Datum", freigabeDaten.get("datum"));
                    } else {
                        data.put("Freigabe_Freigegeben", false);
                        data.put("Freigabe_User_ID", null);
                        data.put("Freigabe_Datum", null);
                    }
                } catch (Exception e) {
                    LogManager.getInstance().logWarning("Fehler beim Laden der Freigabe-Information für Prod_ID " + prodIdRef + ": " + e.getMessage());
                    data.put("Freigabe_Freigegeben", false);
                    data.put("Freigabe_User_ID", null);
                    data.put("Freigabe_Datum", null);
                }
            } else {
                data.put("Freigabe_Freigegeben", false);
                data.put("Freigabe_User_ID", null);
                data.put("Freigabe_Datum", null);
            }

            // Herkunft-Informationen über Einsatz und Herkunft-Tabellen laden
            String chargeId = (String) data.get("Los_ID");
            // Origins are loaded only for a non-blank charge ID, through the Einsatz link table of
            // the production.
            if (chargeId != null && !chargeId.trim().isEmpty()) {
                try {
                    // Lade Herkunft-Informationen über Einsatz und Herkunft-Tabellen
                    List<Map<String, Object>> herkunftList = new ArrayList<>();
                    try (Connection conn = DBManager.getConnection()) {
                        // The inner join keeps only origins linked to this production, and the
                        // left join keeps origins without a customer row. Rows are ordered by
                        // Herkunft_ID, so the first row is the lowest ID.
                        String sql = "SELECT h.Herkunftsart, h.Sorte, h.Menge_kg, h.Produktionsmethode, h.Parzelle, h.Knd_ID, h.Bemerkung, " +
                                     "k.IstOrganisation, k.Organisationsname, k.Organisationszusatz, k.Name, k.Vorname, k.PLZ, k.Ort " +
                                     "FROM Tabelle_Herkunft h " +
                                     "INNER JOIN Tabelle_Einsatz e ON h.Herkunft_ID = e.Herkunft_ID " +
                                     "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID " +
                                     "WHERE e.Prod_ID = ? " +
                                     "ORDER BY h.Herkunft_ID";
                        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                            stmt.setInt(1, prodIdRef);
                            try (ResultSet rs = stmt.executeQuery()) {
                                while (rs.next()) {
                                    Map<String, Object> herkunft = new HashMap<>();
                                    herkunft.put("Herkunftsart", rs.getString("Herkunftsart"));
                                    herkunft.put("Sorte", rs.getString("Sorte"));
                                    double mengeKgRaw = rs.getDouble("Menge_kg");
                                    // wasNull keeps a SQL NULL quantity as null instead of 0.0,
                                    // which the report later prints as "-".
                                    herkunft.put("Menge_kg", rs.wasNull() ? null : mengeKgRaw);
                                    herkunft.put("Produktionsmethode", rs.getString("Produktionsmethode"));
                                    herkunft.put("Parzelle", rs.getString("Parzelle"));
                                    // getInt returns 0 for a NULL Knd_ID, so such rows still carry
                                    // a customer number of 0.
                                    herkunft.put("Knd_ID", rs.getInt("Knd_ID"));
                                    herkunft.put("Bemerkung", rs.getString("Bemerkung"));

                                    // Kunden-Informationen zusammensetzen
                                    boolean istOrganisation = rs.getBoolean("IstOrganisation");
                                    String organisationsname = rs.getString("Organisationsname");
                                    String organisationszusatz = rs.getString("Organisationszusatz");
                                    String name = rs.getString("Name");
                                    String vorname = rs.getString("Vorname");
                                    String plz = rs.getString("PLZ");
                                    String ort = rs.getString("Ort");

                                    // Kundenname zusammensetzen
                                    String kundenName = "";
                                    // The supplier name follows the same rules as the order
                                    // customer. The address here holds only "PLZ Ort".
                                    if (istOrganisation) {
                                        // Organisation
                                        if (organisationsname != null && !organisationsname.trim().isEmpty()) {
                                            kundenName = organisationsname;
                                            if (organisationszusatz != null && !organisationszusatz.trim().isEmpty()) {
                                                kundenName += " " + organisationszusatz;
                                            }
                                        }
                                    } else {
                                        // Privatperson
                                        if (vorname != null && !vorname.trim().isEmpty()) {
                                            kundenName = vorname;
                                        }
                                        if (name != null && !name.trim().isEmpty()) {
                                            if (kundenName.length() > 0) kundenName += " ";
                                            kundenName += name;
                                        }
                                    }

                                    // Adresse zusammensetzen
                                    StringBuilder kundenAdresse = new StringBuilder();
                                    if (plz != null && !plz.trim().isEmpty()) {
                                        kundenAdresse.append(plz);
                                    }
                                    if (ort != null && !ort.trim().isEmpty()) {
                                        if (kundenAdresse.length() > 0) kundenAdresse.append(" ");
                                        kundenAdresse.append(ort);
                                    }

                                    herkunft.put("Kunde_Name", kundenName);
                                    herkunft.put("Kunde_Adresse", kundenAdresse.toString());

                                    herkunftList.add(herkunft);
                                }
                            }
                        }
                    }
                    try {
                        // HerkunftService may add effective raw-material amounts to the rows. A
                        // SQLException is logged as a warning and the rows stay as loaded.
                        herkunftService.ergaenzeEffektiveMengenKgFuerCharge(chargeId, herkunftList);
                    } catch (SQLException sqle) {
                        logger.logWarning("Effektive Rohstoffmenge nicht berechenbar für " + chargeId + ": " + sqle.getMessage());
                    }

                    // The first origin also fills the single-value keys, which the report uses
                    // when no list is available.
                    if (herkunftList != null && !herkunftList.isEmpty()) {
                        // Erste Herkunft als Einzelwerte
                        Map<String, Object> firstHerkunft = herkunftList.get(0);
                        data.put("Herkunftsart", firstHerkunft.get("Herkunftsart"));
                        data.put("Sorte", firstHerkunft.get("Sorte"));
                        data.put("Menge_kg", firstHerkunft.get("Menge_kg"));
                        data.put("Produktionsmethode", firstHerkunft.get("Produktionsmethode"));

                        // Alle Herkünfte für detaillierte Anzeige
                        data.put("HerkunftList", herkunftList);
                    } else {
                        // Fallback: Versuche über Prod_ID zu finden
                        Integer prodId = (Integer) data.get("Prod_ID");
                        // Without linked origins, the admin service's per-production lookup fills
                        // the single-value keys, including Parzelle.
                        if (prodId != null) {
                            Map<String, Object> fallbackHerkunft = traceabilityAdminService.findeHerkunftFuerProduktion(prodId);
                            if (fallbackHerkunft != null) {
                                data.put("Herkunftsart", fallbackHerkunft.get("Herkunftsart"));
                                data.put("Sorte", fallbackHerkunft.get("Sorte"));
                                data.put("Menge_kg", fallbackHerkunft.get("Menge_kg"));
                                data.put("Produktionsmethode", fallbackHerkunft.get("Produktionsmethode"));
                                data.put("Parzelle", fallbackHerkunft.get("Parzelle"));
                            }
                        }
                    }
                } catch (Exception e) {
                    logMessage("Fehler beim Laden der Herkunft-Daten: " + e.getMessage());
                    logger.logError("Fehler beim Laden der Herkunft-Daten", e);
                }
            }

            // Sollmengen (Auftragspositionen) mit Gebinde-Bezeichnung
            List<String> sollMengen = new ArrayList<>();
            try {
                // Lade alle Gebinde mit ID für die Namenszuordnung
                List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
                // Maps container IDs to names so each target line can show a name instead of an
                // ID.
                Map<Integer, String> gebindeIdToName = new HashMap<>();
                for (Map<String, Object> gebindeItem : alleGebinde) {
                    Integer id = (Integer) gebindeItem.get("id");
                    String bezeichnung = (String) gebindeItem.get("bezeichnung");
                    if (id != null && bezeichnung != null) {
                        gebindeIdToName.put(id, bezeichnung);
                    }
                }

                List<AuftragspositionDTO> positionen = auftragspositionService.findByAuftrag(auftragId);
                for (AuftragspositionDTO position : positionen) {
                    // Only positions with status "Aktiv" count. For example, 12 containers of "K"
                    // give "K: 12", and an unknown container ID gives just "12".
                    if ("Aktiv".equals(position.getStatus())) {
                        Integer gebindeId = position.getGebindeId();
                        Object mengeObj = position.getAnzGebinde();
                        String gebindeName = gebindeIdToName.get(gebindeId);
                        String soll = mengeObj != null ? mengeObj.toString() : "-";
                        if (gebindeName != null) {
                            soll = gebindeName + ": " + soll;
                        }
                        sollMengen.add(soll);
                    }
                }
            } catch (Exception e) {
                LogManager.getInstance().logError("Fehler beim Laden der Auftragspositionen für Auftrag_ID " + auftragId, e);
            }

            // Auffüllen auf mind. 6 Zeilen
            while (sollMengen.size() < 6) {
                sollMengen.add("-");
            }
            // The list is padded with "-" to at least 6 entries; for example, 2 active positions
            // get 4 "-" added.
            data.put("SollMengen", sollMengen);

            return data;

        } catch (Exception e) {
            logMessage("Fehler beim Laden der Report-Daten: " + e.getMessage());
            logger.logError("Fehler beim Laden der Report-Daten", e);
            return null;
        }
    }

    /**
     * Generiert den Report-Inhalt für Rückverfolgbarkeit im gewünschten Format
     */
    private String generateTraceabilityReportContent(Map<String, Object> data) {
        // Renders the report map as headed text sections: customer and document status,
        // production, origins, quantities, responsible person, release and generation time. The
        // PDF generator receives this string as its content.
        StringBuilder sb = new StringBuilder();

        // Kunden-Information
        sb.append("=== Kunde & Auftragsinformation, Dokumentstatus\n\n");

        // Kunde: Name (Adresse)
        String kunde = (String) data.getOrDefault("Kunde", "-");
        String kundeAdresse = (String) data.getOrDefault("Kunde_Adresse", "");
        // IDs may arrive as Long or Integer depending on the DTO, so both are narrowed to Integer;
        // any other type leaves null.
        Object kndIdObj = data.getOrDefault("Knd_ID", null);
        Integer kndId = null;
        if (kndIdObj != null) {
            if (kndIdObj instanceof Long) {
                kndId = ((Long) kndIdObj).intValue();
            } else if (kndIdObj instanceof Integer) {
                kndId = (Integer) kndIdObj;
            }
        }

        Object auftragIdObj = data.getOrDefault("Auftrag_ID", null);
        Integer auftragId = null;
        if (auftragIdObj != null) {
            if (auftragIdObj instanceof Long) {
                auftragId = ((Long) auftragIdObj).intValue();
            } else if (auftragIdObj instanceof Integer) {
                auftragId = (Integer) auftragIdObj;
            }
        }

        // Customer line is "Name, Adresse" with the customer number appended by
        // KundeDisplayStrings.kundenNrInKlammern when an ID is known.
        String kundeInfo = kunde;
        if (!kundeAdresse.isEmpty()) {
            kundeInfo += ", " + kundeAdresse;
        }
        if (kndId != null) {
            kundeInfo += KundeDisplayStrings.kundenNrInKlammern(kndId);
        }
        sb.append("Kunde: ").append(kundeInfo).append("\n");
        sb.append("Auftrag-Nr.: ").append(auftragId != null ? auftragId.toString() : "-").append("\n");

        // Dokumentenstatus
        String hauptauftragStatus = "offen";
        if (auftragId != null) {
            try {
                // Looks up the parent order status for the document checkbox. A failed query or a
                // missing row keeps the default "offen".
                String sql = "SELECT a.Hauptauftrag_ID, h.Status FROM Tabelle_Auftrag a " +
                        "INNER JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID " +
                        "WHERE a.Auftrag_ID = ?";
                try (Connection conn = DBManager.getConnection();
                                PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setInt(1, auftragId);
                    try (var rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            hauptauftragStatus = rs.getString("Status");
                            if (hauptauftragStatus == null) {
                                hauptauftragStatus = "offen";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogManager.getInstance().logWarning("Fehler beim Laden des Hauptauftrag-Status: " + e.getMessage());
            }
        }
        sb.append("Dokumentenstatus: ");
        // Only "abgeschlossen" (any case) ticks the closed box. "begonnen", "offen" and every
        // other status tick "Entwurf".
        if ("abgeschlossen".equalsIgnoreCase(hauptauftragStatus)) {
            sb.append("[ ] Entwurf ");
            sb.append("[X] abgeschlossen\n\n");
        } else if ("begonnen".equalsIgnoreCase(hauptauftragStatus)) {
            sb.append("[X] Entwurf ");
            sb.append("[ ] abgeschlossen\n\n");
        } else {
            sb.append("[X] Entwurf ");
            sb.append("[ ] abgeschlossen\n\n");
        }

        // Produktionsinformation
        sb.append("=== Produktionsinformation:\n\n");

        // Chargennummer (Los_ID)
        Object chargeId = data.get("Los_ID");
        // A missing or blank charge ID is printed as "N/A".
        sb.append("Chargennummer: ").append(chargeId != null && !chargeId.toString().trim().isEmpty() ? chargeId.toString() : "N/A").append("\n");

        // Produktions-Nr (Prod_ID)
        Object prodIdObj = data.get("Prod_ID");
        Integer prodId = null;
        if (prodIdObj != null) {
            if (prodIdObj instanceof Long) {
                prodId = ((Long) prodIdObj).intValue();
            } else if (prodIdObj instanceof Integer) {
                prodId = (Integer) prodIdObj;
            }
        }
        // A missing production number is printed as the literal "XXXX".
        sb.append("Produktions-Nr.: ").append(prodId != null ? prodId.toString() : "XXXX").append("\n");

        // Losnummer
        Object losnummerObj = data.get("Losnummer");
        String losnummer = (losnummerObj != null && !losnummerObj.toString().trim().isEmpty()) ? losnummerObj.toString() : "-";
        sb.append("Losnummer: ").append(losnummer).append("\n");

        // The cast assumes the production DTO returned a Timestamp or null for Produktionsdatum.
        Timestamp prodDate = (Timestamp) data.get("Produktionsdatum");
        if (prodDate != null) {
            sb.append("Produktionsdatum: ").append(prodDate.toLocalDateTime().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).append("\n");
        } else {
            sb.append("Produktionsdatum: -\n");
        }

        sb.append("Rohstoff: ").append(data.getOrDefault("Produktart", "-")).append("\n");
        sb.append("Verarbeitung: ").append(data.getOrDefault("Verarbeitung", "-")).append("\n");
        sb.append("Filtration: ").append(data.getOrDefault("Filtration", "-")).append("\n\n");

        // Herkunft & Verwendete Rohstoffe
        sb.append("=== Herkunft & Verwendete Rohstoffe:\n\n");
        // Each origin becomes one line in the format shown here, using the effective or stored kg
        // amount.
        sb.append("FORMAT: (Menge) (Sorte) von (Lieferant [#KundenNr]) ((Produktionsmethode), (Herkunftsart), (Parzelle))\n");
        List<Map<String, Object>> herkunftList = (List<Map<String, Object>>) data.get("HerkunftList");
        if (herkunftList != null && !herkunftList.isEmpty()) {
            for (Map<String, Object> herkunft : herkunftList) {
                Object mengeObj = herkunft.get("Menge_kg");
                // "%.0f" rounds to whole kilograms, so 1234.6 becomes "1235". The value must be a
                // floating-point or decimal type for this format.
                String menge = mengeObj != null ? String.format("%.0f", mengeObj) : "-";
                String sorte = herkunft.get("Sorte") != null ? herkunft.get("Sorte").toString() : "-";
                String kundeName = (String) herkunft.getOrDefault("Kunde_Name", "-");
                String kundeAdr = (String) herkunft.getOrDefault("Kunde_Adresse", "");
                Object kndIdHerkunftObj = herkunft.getOrDefault("Knd_ID", null);
                Integer kndIdHerkunft = null;
                if (kndIdHerkunftObj != null) {
                    if (kndIdHerkunftObj instanceof Long) {
                        kndIdHerkunft = ((Long) kndIdHerkunftObj).intValue();
                    } else if (kndIdHerkunftObj instanceof Integer) {
                        kndIdHerkunft = (Integer) kndIdHerkunftObj;
                    }
                }

                String prodMethode = herkunft.get("Produktionsmethode") != null ? herkunft.get("Produktionsmethode").toString() : "-";
                String herkunftsart = herkunft.get("Herkunftsart") != null ? herkunft.get("Herkunftsart").toString() : "-";
                String parzelle = herkunft.get("Parzelle") != null ? herkunft.get("Parzelle").toString().trim() : "";

                // Zeile aufbauen: - (Menge) (Sorte) von (Lieferant [#KundenNr]) (Produktionsmethode, Herkunftsart, Parzelle)
                StringBuilder rohstoff = new StringBuilder();
                // "-" and empty values are left out for Sorte and for the parenthesized fields.
                // When all three parenthesized fields are missing, the line ends in "()".
                rohstoff.append("- ").append(menge).append("kg");
                if (!sorte.isEmpty() && !"-".equals(sorte)) {
                    rohstoff.append(" ").append(sorte);
                }
                rohstoff.append(" von ");
                String lieferant = kundeName;
                if (!kundeAdr.isEmpty()) {
                    lieferant += ", " + kundeAdr;
                }
                if (kndIdHerkunft != null) {
                    lieferant += KundeDisplayStrings.kundenNrInKlammern(kndIdHerkunft);
                }
                rohstoff.append(lieferant);

                // (Produktionsmethode, Herkunftsart, Parzelle) - alle in einem Klammerpaar
                rohstoff.append(" (");
                // first tracks whether anything was written yet, so ", " goes only between values.
                boolean first = true;
                if (!prodMethode.isEmpty() && !"-".equals(prodMethode)) {
                    rohstoff.append(prodMethode);
                    first = false;
                }
                if (!herkunftsart.isEmpty() && !"-".equals(herkunftsart)) {
                    if (!first) rohstoff.append(", ");
                    rohstoff.append(herkunftsart);
                    first = false;
                }
                if (!parzelle.isEmpty()) {
                    if (!first) rohstoff.append(", ");
                    rohstoff.append(parzelle);
                }
                rohstoff.append(")");

                sb.append(rohstoff.toString()).append("\n");
            }
        } else {
            // Fallback: Nur erste Herkunft, falls HerkunftList nicht verfügbar
            Object mengeObj = data.get("Menge_kg");
            // Fallback when no origin list exists. The supplier shown is the order customer line,
            // and Parzelle comes from the admin-service fallback.
            String menge = mengeObj != null ? String.format("%.0f", mengeObj) : "-";
            String sorte = data.get("Sorte") != null ? data.get("Sorte").toString() : "-";
            String prodMethode = data.get("Produktionsmethode") != null ? data.get("Produktionsmethode").toString() : "-";
            String herkunftsart = data.get("Herkunftsart") != null ? data.get("Herkunftsart").toString() : "-";

            // Zeile aufbauen: - (Menge) (Sorte) von (Lieferant)
            StringBuilder rohstoff = new StringBuilder();
            rohstoff.append("- ").append(menge).append("kg");
            if (!sorte.isEmpty() && !"-".equals(sorte)) {
                rohstoff.append(" ").append(sorte);
            }
            rohstoff.append(" von ").append(kundeInfo);
            String parzelle = data.get("Parzelle") != null ? data.get("Parzelle").toString().trim() : "";
            rohstoff.append(" (");
            boolean first = true;
            if (!prodMethode.isEmpty() && !"-".equals(prodMethode)) {
                rohstoff.append(prodMethode);
                first = false;
            }
            if (!herkunftsart.isEmpty() && !"-".equals(herkunftsart)) {
                if (!first) rohstoff.append(", ");
                rohstoff.append(herkunftsart);
                first = false;
            }
            if (!parzelle.isEmpty()) {
                if (!first) rohstoff.append(", ");
                rohstoff.append(parzelle);
            }
            rohstoff.append(")");

            sb.append(rohstoff.toString()).append("\n");
        }



        // Produktionsmengen
        sb.append("\n");
        sb.append("=== Produktionsmengen:\n\n");
        // Gebindeangaben ohne Preis
        sb.append("FORMAT: {Gebinde Anzahl}x {Gebinde} ({Verpackungsanzahl}x {Verpackungsart})\n");
        // One line per container, "Nx Name"; a carton count is appended in parentheses only when
        // it is not "0".
        List<Map<String, Object>> container = (List<Map<String, Object>>) data.get("Container");
        if (container != null && !container.isEmpty()) {
            for (Map<String, Object> cont : container) {
                Object gebinde = cont.get("Gebinde");
                Object anzahl = cont.get("Anzahl");
                Object karton = cont.get("Karton");

                if (gebinde != null) {
                    String anzahlStr = anzahl != null ? anzahl.toString() : "0";
                    String kartonStr = (karton != null && !"0".equals(karton.toString())) ? karton.toString() : "";

                    sb.append("- ").append(anzahlStr).append("x ").append(gebinde.toString());
                    if (!kartonStr.isEmpty()) {
                        sb.append(" (").append(kartonStr).append("x Karton)");
                    }
                    sb.append("\n");
                }
            }
        } else {
            sb.append("- Keine Produktionsmengen verfügbar\n");
        }




        sb.append("\n");

        // Verantwortliche Person
        sb.append("=== Verantwortliche Person:\n\n");
        // Verantwortliche Person aus Einstellungen laden
        String verantwortlicheName = Config.get("verantwortliche.person.name", "");
        // The responsible person comes from Config, and empty values print as "-".
        String verantwortlicheFunktion = Config.get("verantwortliche.person.funktion", "");

        // Verantwortliche Person (aus Einstellungen)
        sb.append("Name: ").append(verantwortlicheName.isEmpty() ? "-" : verantwortlicheName).append("\n");
        sb.append("Funktion: ").append(verantwortlicheFunktion.isEmpty() ? "-" : verantwortlicheFunktion).append("\n");

        LocalDate heute = LocalDate.now();
        // The place is taken from Config "betrieb.ort" first, then from customer 1's Ort, and
        // finally "-". Lookup errors are ignored.
        String ort = Config.get("betrieb.ort", "");
        if (ort.isEmpty()) {
            // Versuche Ort aus Eigenbetrieb (KundeService mit Kunden_ID=1) zu holen
            try {
                Kunde eigenbetrieb = kundeService.findById(1L);
                if (eigenbetrieb != null && eigenbetrieb.getOrt() != null && !eigenbetrieb.getOrt().trim().isEmpty()) {
                    ort = eigenbetrieb.getOrt();
                }
            } catch (Exception e) {
                // Ort bleibt leer
            }
        }
        if (ort.isEmpty()) {
            ort = "-";
        }
        sb.append("Ort, Datum: ").append(ort).append(", ").append(heute.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).append("\n\n");

        // Freigabedaten
        Object freigegebenObj = data.get("Freigabe_Freigegeben");
        Object freigabeDatumObj = data.get("Freigabe_Datum");
        Object freigabeUserObj = data.get("Freigabe_User_ID");

        // Only a Boolean true counts as released. The user ID text "null" or an empty one prints
        // as "-"; any other is formatted through UserManager.
        Boolean freigegeben = freigegebenObj instanceof Boolean ? (Boolean) freigegebenObj : false;
        String freigabeUserId = freigabeUserObj != null ? String.valueOf(freigabeUserObj).trim() : "";
        if (freigabeUserId.isEmpty() || "null".equalsIgnoreCase(freigabeUserId)) {
            freigabeUserId = "-";
        } else {
            freigabeUserId = UserManager.getInstance().formatUserDisplay(freigabeUserId);
        }
        Timestamp freigabeDatum = freigabeDatumObj instanceof Timestamp ? (Timestamp) freigabeDatumObj : null;

        // Release needs both the flag and a Timestamp. The time is shown in the system zone as
        // dd.MM.yyyy, HH:mm.
        if (freigegeben && freigabeDatum != null) {
            // Konvertiere Timestamp zu LocalDateTime für die Formatierung
            LocalDateTime freigabeDatumLocal = freigabeDatum.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            sb.append("Freigegeben durch Benutzer: ").append(freigabeUserId).append(" am ")
              .append(freigabeDatumLocal.format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm"))).append("\n");
        } else {
            // Produktion ist nicht freigegeben
            sb.append("Freigegeben durch Benutzer: [Nicht freigegeben]\n");
        }

        // Generierungszeit
        LocalDateTime generiertAm = LocalDateTime.now();
        sb.append("Generiert am: ").append(generiertAm.format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm"))).append("\n");

        return sb.toString();

    }

    /**
     * Zeigt Status der Rückverfolgbarkeit
     */
    @Override
    public void showTraceabilityStatus() {
        // Public entry point; the list parameter of the internal method is not read.
        showTraceabilityStatusInternal(null);
    }

    /**
     * Interne Implementierung der Status-Anzeige
     */
    private void showTraceabilityStatusInternal(@SuppressWarnings("unused") List<Map<String, Object>> data) {
        // Counts productions per traceability category with one aggregate query, shows a summary
        // and, when problems exist, offers to list them. The query depends on whether
        // Tabelle_Einsatz exists.
        try {
            logMessage("Prüfe Rückverfolgbarkeitsstatus...");

            int vollstaendig = 0;
            int inkonsistent = 0;
            int unvollstaendig = 0;
            int ohneCharge = 0;
            int total = 0;
            // Prüfe ob Tabelle_Einsatz existiert
            String checkTableSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER('Tabelle_Einsatz')";
            // Table existence is checked case-insensitively through INFORMATION_SCHEMA; a null or
            // 0 result means it is missing.
            Integer tableExists = DBManager.executePreparedStatement(checkTableSql, stmt -> {
                try (var rs = stmt.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            });

            boolean einsatzTableExists = (tableExists != null && tableExists > 0);

            // Categories per joined row: no Los_ID means "ohne Los"; a Los_ID with links that have
            // origins is "vollständig"; links without any origin is "unvollständig"; a Los_ID
            // without links is "inkonsistent". The subquery counts links and origins per
            // production.
            if (einsatzTableExists) {
                // Vollständig = Los-ID + Einsatz mit Herkunft
                // Unvollständig = Los-ID + Einsatz, aber ohne Herkunft
                // Inkonsistent = Los-ID vorhanden, aber kein Einsatz
                // Ohne Los = keine Los-ID
                String statusSql = "SELECT " +
                        "COUNT(*) AS total, " +
                        "SUM(CASE WHEN c.Los_ID IS NULL OR TRIM(c.Los_ID) = '' THEN 1 ELSE 0 END) AS ohneCharge, " +
                        "SUM(CASE WHEN c.Los_ID IS NOT NULL AND COALESCE(agg.einsatzCount, 0) > 0 AND COALESCE(agg.herkunftCount, 0) > 0 THEN 1 ELSE 0 END) AS vollstaendig, " +
                        "SUM(CASE WHEN c.Los_ID IS NOT NULL AND COALESCE(agg.einsatzCount, 0) > 0 AND COALESCE(agg.herkunftCount, 0) = 0 THEN 1 ELSE 0 END) AS unvollstaendig, " +
                        "SUM(CASE WHEN c.Los_ID IS NOT NULL AND COALESCE(agg.einsatzCount, 0) = 0 THEN 1 ELSE 0 END) AS inkonsistent " +
                        "FROM Tabelle_Produktion p " +
                        "LEFT JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID " +
                        "LEFT JOIN (" +
                        "  SELECT e.Prod_ID, COUNT(*) AS einsatzCount, " +
                        "         SUM(CASE WHEN h.Herkunft_ID IS NOT NULL THEN 1 ELSE 0 END) AS herkunftCount " +
                        "  FROM Tabelle_Einsatz e " +
                        "  LEFT JOIN Tabelle_Herkunft h ON e.Herkunft_ID = h.Herkunft_ID " +
                        "  GROUP BY e.Prod_ID" +
                        ") agg ON c.Prod_ID = agg.Prod_ID";

                Map<String, Integer> counts = DBManager.executePreparedStatement(statusSql, stmt -> {
                    Map<String, Integer> res = new HashMap<>();
                    try (var rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            res.put("total", rs.getInt("total"));
                            res.put("ohneCharge", rs.getInt("ohneCharge"));
                            res.put("vollstaendig", rs.getInt("vollstaendig"));
                            res.put("unvollstaendig", rs.getInt("unvollstaendig"));
                            res.put("inkonsistent", rs.getInt("inkonsistent"));
                        }
                    }
                    return res;
                });
                // Missing keys, for example when the query returned no row, count as 0.
                total = counts.getOrDefault("total", 0);
                ohneCharge = counts.getOrDefault("ohneCharge", 0);
                vollstaendig = counts.getOrDefault("vollstaendig", 0);
                unvollstaendig = counts.getOrDefault("unvollstaendig", 0);
                inkonsistent = counts.getOrDefault("inkonsistent", 0);
            } else {
                // Fallback wenn Einsatz-Tabelle nicht existiert
                String statusSql = "SELECT " +
                        "COUNT(*) AS total, " +
                        "SUM(CASE WHEN c.Los_ID IS NULL OR TRIM(c.Los_ID) = '' THEN 1 ELSE 0 END) AS ohneCharge " +
                        "FROM Tabelle_Produktion p " +
                        "LEFT JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID";
                Map<String, Integer> counts = DBManager.executePreparedStatement(statusSql, stmt -> {
                    Map<String, Integer> res = new HashMap<>();
                    try (var rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            res.put("total", rs.getInt("total"));
                            res.put("ohneCharge", rs.getInt("ohneCharge"));
                        }
                    }
                    return res;
                });
                total = counts.getOrDefault("total", 0);
                ohneCharge = counts.getOrDefault("ohneCharge", 0);
                // Without the link table, every row with a Los_ID counts as complete. For example,
                // 60 rows with 15 lacking a Los_ID give 45 complete.
                vollstaendig = Math.max(0, total - ohneCharge); // Wenn mindestens Los-ID vorhanden ist, gilt die Produktion als rückverfolgbar
            }

            // Report erstellen
            StringBuilder report = new StringBuilder();
            report.append("Rückverfolgbarkeitsstatus:\n\n");
            report.append("Gesamt Produktionen: ").append(total).append("\n");
            report.append("Vollständig rückverfolgbar: ").append(vollstaendig).append("\n");
            report.append("Unvollständig: ").append(unvollstaendig).append("\n");
            report.append("Inkonsistent: ").append(inkonsistent).append("\n");
            report.append("Ohne Los: ").append(ohneCharge).append("\n\n");

            // The percentage is shown only for total > 0, which avoids division by zero. For
            // example, 45 of 60 gives "75.0%".
            if (total > 0) {
                double vollstaendigProzent = vollstaendig * 100.0 / total;
                report.append(String.format("Vollständigkeitsgrad: %.1f%%\n\n", vollstaendigProzent));
            }

            // Bewertung
            if (vollstaendig > 0 && inkonsistent == 0 && unvollstaendig == 0 && ohneCharge == 0) {
                // The branches are checked in order: fully complete with no problems at all, then
                // incomplete or inconsistent rows, then only missing lots, then the remaining
                // case, for example a total of 0.
                report.append("Vollständige Rückverfolgbarkeit bestätigt!");
            } else if (unvollstaendig > 0 || inkonsistent > 0) {
                report.append("Rückverfolgbarkeit unvollständig — Handlungsbedarf!\n");
                report.append("«Fehlerhafte anzeigen» listet die betroffenen Produktionen.");
            } else if (ohneCharge > 0) {
                report.append("Einige Produktionen haben noch keine Los-ID.");
            } else {
                report.append("Rückverfolgbarkeit teilweise inkonsistent");
            }

            // Bei Problemfällen die Liste der fehlerhaften Produktionen als Aktion anbieten.
            int fehlerhaft = unvollstaendig + inkonsistent + ohneCharge;
            // Any problem category switches to a dialog with a "Fehlerhafte anzeigen" button;
            // option index 0 opens the list.
            if (fehlerhaft > 0) {
                Object[] options = {"Fehlerhafte anzeigen", "Schliessen"};
                int choice = JOptionPane.showOptionDialog(
                        UIUtils.dialogParent(this),
                        report.toString(),
                        "Rückverfolgbarkeitsstatus",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        options,
                        options[0]);
                if (choice == 0) {
                    zeigeFehlerhafteProduktionen(einsatzTableExists);
                }
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        report.toString(),
                        "Rückverfolgbarkeitsstatus",
                        JOptionPane.INFORMATION_MESSAGE);
            }

        } catch (Exception e) {
            logMessage("Fehler beim Prüfen des Rückverfolgbarkeitsstatus: " + e.getMessage());
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Prüfen des Status:\n" + e.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Zeigt die fehlerhaften Produktionen (Ohne Los, Inkonsistent, Unvollständig) in einem Dialog an.
     * Doppelklick oder «Öffnen» filtert die Rückverfolgbarkeits-Tabelle und öffnet den Detail-Dialog.
     */
    private void zeigeFehlerhafteProduktionen(boolean einsatzTableExists) {
        // Lists the problem productions in a modal table. Double-click or "Öffnen" filters the
        // traceability tab by the production ID and opens its detail dialog. A load error or an
        // empty result shows a message instead.
        List<Map<String, Object>> maengel;
        try {
            maengel = ladeRueckverfolgbarkeitMaengel(einsatzTableExists);
        } catch (Exception e) {
            logMessage("Fehlerhafte Produktionen laden: " + e.getMessage());
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Die fehlerhaften Produktionen konnten nicht geladen werden:\n" + e.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (maengel.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Aktuell sind keine fehlerhaften Produktionen mehr vorhanden.",
                    "Rückverfolgbarkeit",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Switches to the traceability tab first so the later filter is visible behind the dialog.
        if (tabbedPane != null) {
            tabbedPane.setSelectedIndex(TAB_INDEX_RUECKVERFOLG);
        }

        Window owner = SwingUtilities.getWindowAncestor(this);
        JDialog dialog = new JDialog(owner, "Fehlerhafte Produktionen", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JLabel hint = new JLabel("<html><body style='width:420px'>Inkonsistent: Los vorhanden, aber kein Einsatz. "
                + "Unvollständig: Einsatz ohne Herkunft. Ohne Los: keine Los-ID. "
                + "Doppelklick oder «Öffnen» zeigt die Produktion.</body></html>");
        hint.setFont(Config.getAppTextFont());
        hint.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));

        String[] cols = {"Problem", "Prod.", "Los", "Kunde", "Sichtbarkeit"};
        Object[][] tableData = new Object[maengel.size()][cols.length];
        // IDs are kept in arrays indexed by model row, because the displayed Los column holds
        // prefixed text and the table can be sorted.
        int[] prodIds = new int[maengel.size()];
        String[] losIds = new String[maengel.size()];
        for (int i = 0; i < maengel.size(); i++) {
            Map<String, Object> row = maengel.get(i);
            int prodId = ((Number) row.get("Prod_ID")).intValue();
            String losId = row.get("Los_ID") != null ? row.get("Los_ID").toString().trim() : "";
            prodIds[i] = prodId;
            losIds[i] = losId;
            tableData[i][0] = row.getOrDefault("Problem", "");
            tableData[i][1] = prodId;
            // A blank Los_ID shows "—"; any other is shown with the LosAnzeige prefix, while the
            // raw ID stays in losIds.
            tableData[i][2] = losId.isEmpty() ? "—" : LosAnzeige.mitPrefix(losId);
            Object kunde = row.get("Kunde");
            tableData[i][3] = kunde != null && !kunde.toString().isBlank() ? kunde.toString() : "—";
            tableData[i][4] = sichtbarkeitLabel(row.get("DeleteStatus"));
        }

        DefaultTableModel model = new DefaultTableModel(tableData, cols) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowHeight(Math.max(22, Config.getAppTextFont().getSize() + 8));
        table.getTableHeader().setReorderingAllowed(false);
        // The auto row sorter lets the user sort, so the open action converts the view row to the
        // model row before reading the arrays.
        table.setAutoCreateRowSorter(true);
        if (table.getRowCount() > 0) {
            // The first row is preselected so "Öffnen" works without a click.
            table.setRowSelectionInterval(0, 0);
        }

        // Ausgewählte Produktion in der Tabelle filtern und Detail-Dialog öffnen
        Runnable oeffnen = () -> {
            int viewRow = table.getSelectedRow();
            if (viewRow < 0) {
                return;
            }
            int modelRow = table.convertRowIndexToModel(viewRow);
            int selectedProdId = prodIds[modelRow];
            String selectedLosId = losIds[modelRow];
            if (maintenancePanel != null) {
                // The maintenance table is filtered by the production ID as text before the detail
                // dialog opens over it.
                maintenancePanel.filterBySearch(String.valueOf(selectedProdId));
            }
            openTraceabilityDetailDialog(selectedProdId, selectedLosId);
        };
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left double-click opens, matching the "Öffnen" button.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    oeffnen.run();
                }
            }
        });

        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));
        // Height grows by 28 px per row from 40, capped at 280. For example, 3 rows give 124 px,
        // while 10 rows would give 320 and are capped to 280.
        scroll.setPreferredSize(new Dimension(560, Math.min(280, 40 + maengel.size() * 28)));

        JPanel south = new JPanel(new FlowLayout(FlowLayout.TRAILING, 10, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(south);
        JButton btnOeffnen = UIUtils.createStandardAdminButton("Öffnen", 120);
        JButton btnSchliessen = UIUtils.createStandardAdminButton("Schliessen", 120);
        btnOeffnen.addActionListener(e -> oeffnen.run());
        btnSchliessen.addActionListener(e -> dialog.dispose());
        south.add(btnOeffnen);
        south.add(btnSchliessen);

        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setBackground(Config.getAppContentBgColor());
        root.add(hint, BorderLayout.NORTH);
        root.add(scroll, BorderLayout.CENTER);
        root.add(south, BorderLayout.SOUTH);

        dialog.setContentPane(root);
        dialog.pack();
        UIUtils.fitAndCenterDialog(dialog, this, 40);
        dialog.setVisible(true);
    }

    /**
     * Übersetzt den DeleteStatus einer Produktion in eine Anzeige-Bezeichnung.
     */
    private static String sichtbarkeitLabel(Object deleteStatus) {
        // Null, empty, "active" and "null" all show "Aktiv"; "deleted", "discontinued" and
        // "archived" get their German labels, case-insensitively. Unknown values are shown as they
        // are.
        String raw = deleteStatus != null ? deleteStatus.toString().trim() : "";
        if (raw.isEmpty() || "active".equalsIgnoreCase(raw) || "null".equalsIgnoreCase(raw)) {
            return "Aktiv";
        }
        if ("deleted".equalsIgnoreCase(raw)) {
            return "Gelöscht";
        }
        if ("discontinued".equalsIgnoreCase(raw)) {
            return "Abgebrochen";
        }
        if ("archived".equalsIgnoreCase(raw)) {
            return "Archiviert";
        }
        return raw;
    }

    /**
     * Lädt alle Produktionen ohne Los, mit Los aber ohne Einsatz, oder mit Einsatz ohne Herkunft.
     */
    private List<Map<String, Object>> ladeRueckverfolgbarkeitMaengel(boolean einsatzTableExists) throws SQLException {
        // Neueste nicht-leere Los-ID je Produktion
        String losIdExpr = "(SELECT l.Los_ID FROM Tabelle_Los l WHERE l.Prod_ID = p.Prod_ID "
                + "ORDER BY CASE WHEN l.Los_ID IS NOT NULL AND TRIM(l.Los_ID) <> '' THEN 0 ELSE 1 END, "
                + "l.Erstellt_am DESC, l.Los_ID DESC LIMIT 1)";

        // Builds a query that returns only problem productions, with the chosen Los_ID, the
        // parent-order customer name, DeleteStatus and a problem label, ordered by Prod_ID.
        StringBuilder sql = new StringBuilder();
        // The correlated subquery picks one Los_ID per production: non-blank IDs first, then the
        // newest Erstellt_am, then the highest ID. It is repeated in the CASE and WHERE parts so
        // every part sees the same choice.
        sql.append("SELECT p.Prod_ID, ").append(losIdExpr).append(" AS Los_ID, ");
        // The customer display name comes from a shared SQL fragment, joined through the
        // production's order and parent order.
        sql.append(CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID")).append(" AS Kunde, ");
        sql.append("p.DeleteStatus, ");
        // The CASE checks in order: a missing lot wins over missing links, and missing links win
        // over missing origins. Without the link table every match is "Ohne Los".
        if (einsatzTableExists) {
            sql.append("CASE ")
                    .append("WHEN ").append(losIdExpr).append(" IS NULL OR TRIM(").append(losIdExpr).append(") = '' THEN 'Ohne Los' ")
                    .append("WHEN COALESCE(agg.einsatzCount, 0) = 0 THEN 'Inkonsistent' ")
                    .append("WHEN COALESCE(agg.herkunftCount, 0) = 0 THEN 'Unvollständig' ")
                    .append("END AS Problem ");
        } else {
            sql.append("'Ohne Los' AS Problem ");
        }
        sql.append("FROM Tabelle_Produktion p ");
        sql.append("LEFT JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID ");
        sql.append("LEFT JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID ");
        sql.append("LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID ");
        if (einsatzTableExists) {
            sql.append("LEFT JOIN ( ")
                    .append("SELECT e.Prod_ID, COUNT(*) AS einsatzCount, ")
                    .append("SUM(CASE WHEN herk.Herkunft_ID IS NOT NULL THEN 1 ELSE 0 END) AS herkunftCount ")
                    .append("FROM Tabelle_Einsatz e ")
                    .append("LEFT JOIN Tabelle_Herkunft herk ON e.Herkunft_ID = herk.Herkunft_ID ")
                    .append("GROUP BY e.Prod_ID ")
                    .append(") agg ON p.Prod_ID = agg.Prod_ID ");
        }
        sql.append("WHERE ");
        // The WHERE clause mirrors the CASE, so every returned row has a non-null problem label.
        if (einsatzTableExists) {
            sql.append("(").append(losIdExpr).append(" IS NULL OR TRIM(").append(losIdExpr).append(") = '' ")
                    .append("OR COALESCE(agg.einsatzCount, 0) = 0 ")
                    .append("OR COALESCE(agg.herkunftCount, 0) = 0)");
        } else {
            sql.append("(").append(losIdExpr).append(" IS NULL OR TRIM(").append(losIdExpr).append(") = '')");
        }
        sql.append(" ORDER BY p.Prod_ID");

        // Rows are read into maps with fixed keys that zeigeFehlerhafteProduktionen reads by name.
        return DBManager.executePreparedStatement(sql.toString(), stmt -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("Prod_ID", rs.getInt("Prod_ID"));
                    row.put("Los_ID", rs.getString("Los_ID"));
                    row.put("Kunde", rs.getString("Kunde"));
                    row.put("DeleteStatus", rs.getString("DeleteStatus"));
                    row.put("Problem", rs.getString("Problem"));
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    /**
     * Zeigt Hinweis wenn Rückverfolgbarkeit deaktiviert ist
     */
    private void showTraceabilityDisabledMessage() {
        // Shows the shared module-disabled notice with a feature list and an activation callback.
        String[] featureList = {
                "Automatische Chargennummern-Generierung",
                "Losnummern-Verwaltung",
                "Rechtliche Konformität (EU-Verordnung 178/2002)",
                "Detaillierte Rückverfolgbarkeitsberichte"
        };
        
        ModuleDisabledPanelHelper.showModuleDisabledMessage(
                this,
                "02",
                "rsc/Icon/svg/toggle-off.svg",
                featureList,
                () -> {
                    try {
                        // Aktiviere im Speicher (TraceabilityConfig)
                        TraceabilityConfig.setTraceabilityValue("traceability.enabled", "true");
                        TraceabilityConfig.saveTraceabilityConfig();

                        // Synchronisiere auch in config.properties
                        Config.setValue("traceability.enabled", "true");
                        Config.saveProperties();

                        // Aktualisiere Footer
                        SwingUtilities.invokeLater(() -> updateFooterStatus());

                        // Zeige Erfolgsmeldung
                        JOptionPane.showMessageDialog(this,
                            "Rückverfolgbarkeit wurde erfolgreich aktiviert.\n\nDie Anwendung wird jetzt neu gestartet.",
                            "Erfolg",
                            JOptionPane.INFORMATION_MESSAGE);

                        // Starte Anwendung neu
                        ShutdownManager.getInstance().restartApplication();
                    } catch (Exception ex) {
                        // Fehlerbehandlung
                        logger.logError("Fehler beim Aktivieren der Rückverfolgbarkeit", ex);
                        JOptionPane.showMessageDialog(this,
                            "Fehler beim Aktivieren der Rückverfolgbarkeit:\n" + ex.getMessage(),
                            "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
        );
    }


    /**
     * Öffnet den Dialog zur Auswahl einer Produktion
     */
    @SuppressWarnings("unused")
    private void openProduktionsSuchDialog() {
        // Opens the production search dialog and only logs and shows the selected production and
        // customer number; nothing else is changed.
        try {
            logMessage("Öffne Produktionssuchdialog...");

            ProduktionsSuchDialog dialog = new ProduktionsSuchDialog(mainFrameAdmin);

            boolean result = dialog.showDialog();

            if (result) {
                Integer selectedProdId = dialog.getSelectedProdId();
                String selectedKundenId = dialog.getSelectedKundenId();

                logMessage("Dialog abgeschlossen - Prod-ID: " + selectedProdId +
                        (selectedKundenId != null ? ", KundenNr: " + selectedKundenId : ""));

                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Auswahl bestätigt!\n" +
                                "Produktions-ID: " + selectedProdId +
                                (selectedKundenId != null ? "\nKundenNr: " + selectedKundenId : ""),
                        "Auswahl",
                        JOptionPane.INFORMATION_MESSAGE);

            } else {
                logMessage("Dialog abgebrochen");
            }

        } catch (Exception e) {
            logMessage("Fehler beim Öffnen des Produktionssuchdialogs: " + e.getMessage());
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Öffnen des Dialogs: " + e.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * Öffnet den Dialog zum Hinzufügen von Herkunft-Daten für eine Charge
     */
    public void addHerkunftForCharge(String chargeId) {
        // Picks the dialog by the number of existing origins: 0 opens the edit dialog for a new
        // origin, 1 opens the overview dialog, and 2 or more show the notice. Saving in either
        // dialog triggers refreshData.
        try {
            logMessage("=== HERKUNFT HINZUFÜGEN für Charge: " + chargeId + " ===");
            HerkunftService herkunftSvc = new HerkunftService();
            int herkunftCount = herkunftSvc.zaehleHerkunfteFuerCharge(chargeId);
            if (herkunftCount >= 2) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        HERKUNFT_MEHRERE_NUR_PRODUKTIONSDIALOG,
                        "Herkünfte",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Dialog direkt aus diesem Panel öffnen
            Frame parentFrame = (Frame) SwingUtilities.getWindowAncestor(this);
            // The parent window is cast to Frame to own both dialogs.
            if (herkunftCount == 0) {
                HerkunftBearbeitenDialog dialog = new HerkunftBearbeitenDialog(parentFrame, chargeId);
                dialog.setOnSpeichernCallback(() -> refreshData());
                dialog.setVisible(true);
            } else {
                HerkunftUebersichtDialog uebersicht = new HerkunftUebersichtDialog(parentFrame, chargeId, () -> refreshData());
                uebersicht.setVisible(true);
            }

        } catch (Exception e) {
            logMessage("Fehler beim Öffnen des Herkunft-Hinzufügen Dialogs: " + e.getMessage());
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Öffnen des Dialogs: " + e.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Öffnet den Dialog zum Bearbeiten von Herkunft-Daten für eine Charge
     */
    public void editHerkunftForCharge(String chargeId) {
        // Opens the origin overview only for exactly one origin. With 0 or at least 2 it shows a
        // message. Errors are only logged, without a dialog.
        try {
            logMessage("=== HERKUNFT BEARBEITEN für Charge: " + chargeId + " ===");
            HerkunftService herkunftSvc = new HerkunftService();
            int herkunftCount = herkunftSvc.zaehleHerkunfteFuerCharge(chargeId);

            if (herkunftCount >= 2) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        HERKUNFT_MEHRERE_NUR_PRODUKTIONSDIALOG,
                        "Herkünfte",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            if (herkunftCount == 0) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Keine Herkünfte für Charge " + chargeId + " gefunden!",
                        "Keine Daten", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            Frame parentFrame = (Frame) SwingUtilities.getWindowAncestor(this);
            HerkunftUebersichtDialog dlg = new HerkunftUebersichtDialog(parentFrame, chargeId, () -> refreshData());
            dlg.setVisible(true);
        } catch (Exception e) {
            logMessage("Fehler beim Öffnen des Herkunft-Bearbeiten Dialogs: " + e.getMessage());
        }
    }

    /**
     * Öffnet den Herkunft-Bearbeiten-Dialog per Herkunft-ID
     */
    public void editHerkunftById(Integer herkunftId) {
        // Opens the edit dialog for one origin by its ID; saving triggers a full refreshData.
        try {
            Frame parentFrame = (Frame) SwingUtilities.getWindowAncestor(this);
            HerkunftBearbeitenDialog dialog = new HerkunftBearbeitenDialog(parentFrame, herkunftId);
            dialog.setOnSpeichernCallback(() -> refreshData());
            dialog.setVisible(true);
        } catch (Exception e) {
            logMessage("Fehler beim Bearbeiten der Herkunft: " + e.getMessage());
        }
    }

    /**
     * Holt den Produktionstyp für eine gegebene Charge
     */
    private String holeProduktionstypFuerCharge(String chargeId) {
        // Reads Produktionstyp, binding the passed value as the Prod_ID parameter and returning
        // the first match or null. Errors are logged and give null.
        try {
            // Direkte Abfrage des Produktionstyps
            String prodSql = "SELECT Produktionstyp FROM Tabelle_Produktion WHERE Prod_ID = ? LIMIT 1";

            String produktionstyp = DBManager.executePreparedStatement(prodSql, stmt -> {
                stmt.setString(1, chargeId);
                try (var rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("Produktionstyp");
                    }
                }
                return null;
            });

            logMessage("Produktionstyp für Charge " + chargeId + ": " + (produktionstyp != null ? produktionstyp : "nicht gefunden"));
            return produktionstyp;

        } catch (Exception e) {
            logMessage("Fehler beim Laden des Produktionstyps: " + e.getMessage());
            return null;
        }
    }

    /**
     * Berechnet die totale Litermenge für eine Charge basierend auf den Gebindemengen
     */
    private Double berechneTotaleLitermenge(String chargeId) {
        // Sums liters for a charge as container count × container volume over active positions.
        // Containers whose volume is missing, unparsable or ≤ 0 add nothing. A query error is
        // logged and the sum so far is returned.
        try {
            Double gesamtMenge = 0.0;

            try (Connection conn = DBManager.getConnection()) {
                // Gebindemengen mit IDs laden
                List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
                Map<Integer, Double> gebindeIdToVolumen = new HashMap<>();

                // The volume map takes Double values directly and parses other types from their
                // text; anything unparsable is skipped.
                for (Map<String, Object> gebindeItem : alleGebinde) {
                    Integer id = (Integer) gebindeItem.get("id");
                    Object mengeObj = gebindeItem.get("menge");

                    if (id != null && mengeObj != null) {
                        try {
                            Double volumen = (mengeObj instanceof Double) ? ((Double) mengeObj).doubleValue() :
                                    Double.parseDouble(mengeObj.toString());
                            if (volumen != null && volumen > 0) {
                                gebindeIdToVolumen.put(id, volumen);
                            }
                        } catch (Exception e) {
                            // Überspringt Gebinde mit ungültiger Menge
                        }
                    }
                }

                // Produktionsdaten laden und Gesamtmenge berechnen
                String prodSql = "SELECT pp.Gebinde_ID, pp.Menge as anzahlGebinde " +
                               "FROM Tabelle_Produktion p " +
                               "JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID " +
                               "JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                               "WHERE c.Los_ID = ? AND pp.Status = 'Aktiv'";

                try (PreparedStatement stmt = conn.prepareStatement(prodSql)) {
                    stmt.setString(1, chargeId);
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            Integer gebindeId = rs.getInt("Gebinde_ID");
                            Integer anzahl = rs.getInt("anzahlGebinde");

                            // wasNull refers to anzahlGebinde, the column read last. getInt never
                            // returns null, so the null checks on the two Integers always pass.
                            if (!rs.wasNull() && gebindeId != null && anzahl != null) {
                                Double volumen = gebindeIdToVolumen.get(gebindeId);
                                if (volumen != null && volumen > 0) {
                                    // Example: 10 × 0.75 L plus 4 × 5 L gives 7.5 + 20 = 27.5 L.
                                    gesamtMenge += (anzahl * volumen);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                LogManager.getInstance().logError("Fehler beim Berechnen der Gesamtmenge für Charge " + chargeId, e);
            }

            logMessage("Totale Litermenge für Charge " + chargeId + ": " + gesamtMenge + " L");
            return gesamtMenge;

        } catch (Exception e) {
            logMessage("Fehler bei der Berechnung der totalen Litermenge: " + e.getMessage());
        }
        return 0.0;
    }

    /**
     * Berechnet die automatische Mengenangabe basierend auf der Produktionsmenge
     */
    private void berechneAutomatischeMenge(String chargeId, JTextField mengeField) {
        // Computes liters like berechneTotaleLitermenge, converts them to raw-material kg with
        // TraceabilityConfig.rohstoffKgAusSaftLitern and writes the rounded value into the given
        // field. No liters writes "0"; an outer error writes "0.00".
        try {
            Double gesamtMenge = 0.0;

            try (Connection conn = DBManager.getConnection()) {
                // Gebindemengen mit IDs laden
                List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
                Map<Integer, Double> gebindeIdToVolumen = new HashMap<>();

                for (Map<String, Object> gebindeItem : alleGebinde) {
                    Integer id = (Integer) gebindeItem.get("id");
                    Object mengeObj = gebindeItem.get("menge");

                    if (id != null && mengeObj != null) {
                        try {
                            Double volumen = (mengeObj instanceof Double) ? ((Double) mengeObj).doubleValue() :
                                    Double.parseDouble(mengeObj.toString());
                            if (volumen != null && volumen > 0) {
                                gebindeIdToVolumen.put(id, volumen);
                            }
                        } catch (Exception e) {
                            // Überspringt Gebinde mit ungültiger Menge
                        }
                    }
                }

                // Produktionsdaten laden und Gesamtmenge berechnen
                String prodSql = "SELECT pp.Gebinde_ID, pp.Menge as anzahlGebinde " +
                               "FROM Tabelle_Produktion p " +
                               "JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID " +
                               "JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                               "WHERE c.Los_ID = ? AND pp.Status = 'Aktiv'";

                try (PreparedStatement stmt = conn.prepareStatement(prodSql)) {
                    stmt.setString(1, chargeId);
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            Integer gebindeId = rs.getInt("Gebinde_ID");
                            Integer anzahl = rs.getInt("anzahlGebinde");

                            if (!rs.wasNull() && gebindeId != null && anzahl != null) {
                                Double volumen = gebindeIdToVolumen.get(gebindeId);
                                if (volumen != null && volumen > 0) {
                                    gesamtMenge += (anzahl * volumen);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                LogManager.getInstance().logError("Fehler beim Berechnen der Gesamtmenge für Charge " + chargeId, e);
            }
            
            if (gesamtMenge > 0.0) {
                // Rohstoffmenge aus der Saftmenge über die Saftausbeute berechnen
                double automatischeMenge = TraceabilityConfig.rohstoffKgAusSaftLitern(gesamtMenge);
                // Math.round gives whole kilograms, so 412.5 kg is written as "413".
                long automatischeMengeGerundet = Math.round(automatischeMenge);
                mengeField.setText(String.valueOf(automatischeMengeGerundet));
                logMessage("Automatische Mengenberechnung: Saft=" + gesamtMenge + " L, Saftausbeute=" + TraceabilityConfig.getJuiceYieldFactor() + ", Rohstoff=" + automatischeMengeGerundet + " kg");
            } else {
                mengeField.setText("0");
                logMessage("Keine Produktionsmenge verfügbar für automatische Mengenberechnung");
            }
            
        } catch (Exception e) {
            logMessage("Fehler bei der automatischen Mengenberechnung: " + e.getMessage());
            mengeField.setText("0.00");
        }
    }

    /**
     * Löscht Herkunft-Daten für eine Charge
     */
    public void deleteHerkunftForCharge(String chargeId) {
        // Shows a modal table of the origins linked to the charge's production and deletes the
        // chosen one. The link is always removed; the origin row itself is removed only when no
        // other production uses it. Load errors are shown as a database error.
        try {
            logMessage("=== HERKUNFT LÖSCHEN für Charge: " + chargeId + " ===");

            JDialog deleteDialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this),
                    "Herkunft löschen für Charge " + chargeId, true);
            deleteDialog.setSize(600, 400);
            deleteDialog.setLocationRelativeTo(this);

            JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
            mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            mainPanel.setBackground(Config.getAppContentBgColor());

            // Titel
            JLabel titleLabel = new JLabel("Herkunft löschen für Charge: " + chargeId);
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16f));
            titleLabel.setForeground(Config.getAppTextColor());
            mainPanel.add(titleLabel, BorderLayout.NORTH);

            // Lade verfügbare Herkunft-Einträge
            String herkunftSql = "SELECT e.Einsatz_ID, h.Herkunft_ID, h.Herkunftsart, h.Produktionsmethode, h.Sorte, h.Menge_kg, "
                               + CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID") + " as Kunde, "
                               + "k.PLZ, k.Ort "
                               + "FROM Tabelle_Herkunft h "
                               + "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID "
                               + "INNER JOIN Tabelle_Einsatz e ON h.Herkunft_ID = e.Herkunft_ID "
                               + "WHERE e.Prod_ID = ?";
            // Tabelle_Einsatz verknüpft über die Prod_ID der Charge
            LosDTO los = new LosService().findById(chargeId);
            // A charge that cannot be found gives prodId 0, and the query then returns no rows for
            // it.
            long prodId = los != null ? los.getProdId() : 0L;

            List<Map<String, Object>> herkunftData = DBManager.executePreparedStatement(herkunftSql, stmt -> {
                stmt.setLong(1, prodId);
                List<Map<String, Object>> result = new ArrayList<>();
                try (var rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> row = new HashMap<>();
                        row.put("Einsatz_ID", rs.getInt("Einsatz_ID"));
                        row.put("Herkunft_ID", rs.getInt("Herkunft_ID"));
                        row.put("Herkunftsart", rs.getString("Herkunftsart"));
                        row.put("Produktionsmethode", rs.getString("Produktionsmethode"));
                        row.put("Sorte", rs.getString("Sorte"));
                        double mengeDelRaw = rs.getDouble("Menge_kg");
                        row.put("Menge_kg", rs.wasNull() ? null : mengeDelRaw);
                        row.put("Kunde", rs.getString("Kunde"));
                        row.put("PLZ", rs.getString("PLZ"));
                        row.put("Ort", rs.getString("Ort"));
                        result.add(row);
                    }
                }
                return result;
            });
            try {
                // May add effective kg amounts to the rows. A SQLException is only logged, so the
                // dialog still opens.
                herkunftService.ergaenzeEffektiveMengenKgFuerCharge(chargeId, herkunftData);
            } catch (SQLException sqle) {
                logger.logWarning("Effektive Rohstoffmenge (Löschdialog) nicht berechenbar: " + sqle.getMessage());
            }

            // With no linked origins, the empty dialog is disposed before it was ever shown.
            if (herkunftData.isEmpty()) {
                JOptionPane.showMessageDialog(deleteDialog,
                        "Keine Herkunft-Einträge für diese Charge gefunden.",
                        "Keine Daten", JOptionPane.INFORMATION_MESSAGE);
                deleteDialog.dispose();
                return;
            }

            // Tabelle für Herkunft-Einträge
            String[] columnNames = {"Einsatz ID", "Herkunft ID", "Herkunftsart", "Produktionsmethode", "Sorte", "Menge (kg)", "Kunde/Lieferant"};
            // Read-only model, so table values can only change by reloading. Column 0 holds
            // Einsatz_ID and column 1 Herkunft_ID.
            DefaultTableModel tableModel = new NonEditableTableModel(columnNames, 0);

            for (Map<String, Object> herkunft : herkunftData) {
                // The customer shows as "Name (PLZ Ort)", or "N/A" when the join found no
                // customer.
                String kundeInfo = (herkunft.get("Kunde") != null) ?
                    herkunft.get("Kunde") + " (" + herkunft.get("PLZ") + " " + herkunft.get("Ort") + ")" : "N/A";

                tableModel.addRow(new Object[]{
                    herkunft.get("Einsatz_ID"),
                    herkunft.get("Herkunft_ID"),
                    herkunft.get("Herkunftsart"),
                    herkunft.get("Produktionsmethode"),
                    herkunft.get("Sorte"),
                    herkunft.get("Menge_kg"),
                    kundeInfo
                });
            }

            JTable herkunftTable = new JTable(tableModel);
            herkunftTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            herkunftTable.getTableHeader().setReorderingAllowed(false);
            UIUtils.applyCatalogTableChrome(herkunftTable);

            JScrollPane scrollPane = new JScrollPane(herkunftTable);
            scrollPane.setBorder(BorderFactory.createTitledBorder("Verfügbare Herkunft-Einträge"));
            scrollPane.getVerticalScrollBar().setUnitIncrement(96);
            scrollPane.getVerticalScrollBar().setBlockIncrement(400);
            mainPanel.add(scrollPane, BorderLayout.CENTER);

            // Button-Panel
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
            buttonPanel.setBackground(Config.getAppContentBgColor());

            JButton deleteButton = new JButton("Löschen");
            JButton cancelButton = new JButton("Abbrechen");

            deleteButton.addActionListener(e -> {
                int selectedRow = herkunftTable.getSelectedRow();
                if (selectedRow == -1) {
                    JOptionPane.showMessageDialog(deleteDialog,
                            "Bitte wählen Sie einen Herkunft-Eintrag aus.",
                            "Keine Auswahl", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // Hole die IDs aus der ausgewählten Zeile
                Integer einsatzId = (Integer) herkunftTable.getValueAt(selectedRow, 0);
                // Values are read through the table with view indices. No sorter is set and column
                // reordering is off, so view and model positions match.
                Integer herkunftId = (Integer) herkunftTable.getValueAt(selectedRow, 1);
                String herkunftsart = (String) herkunftTable.getValueAt(selectedRow, 2);

                // Prüfe ob die Herkunft von anderen Charges verwendet wird
                String checkUsageSql = "SELECT COUNT(*) FROM Tabelle_Einsatz WHERE Herkunft_ID = ? AND Prod_ID != ?";
                // Counts links of this origin from other productions. If the check fails, the
                // count is set to 0, which leads to the full-delete branch.
                Integer usageCount = null;
                try {
                    usageCount = DBManager.executePreparedStatement(checkUsageSql, stmt -> {
                        stmt.setInt(1, herkunftId);
                        stmt.setLong(2, prodId);
                        try (var rs = stmt.executeQuery()) {
                            return rs.next() ? rs.getInt(1) : 0;
                        }
                    });
                } catch (Exception ex) {
                    logMessage("Fehler beim Prüfen der Herkunft-Verwendung: " + ex.getMessage());
                    usageCount = 0;
                }

                String confirmMessage;
                // The confirm text depends on the count: a link-only removal when other
                // productions use the origin, a full deletion otherwise.
                if (usageCount > 0) {
                    confirmMessage = "Die Herkunft '" + herkunftsart + "' (ID: " + herkunftId + ") wird noch von " + usageCount + " anderen Charges verwendet.\n\nMöchten Sie nur die Verknüpfung für diese Charge löschen?";
                } else {
                    confirmMessage = "Möchten Sie die Herkunft '" + herkunftsart + "' (ID: " + herkunftId + ") komplett löschen?";
                }

                int confirm = JOptionPane.showConfirmDialog(deleteDialog,
                        confirmMessage,
                        "Löschen bestätigen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                if (confirm == JOptionPane.YES_OPTION) {
                    try {
                        // Lösche IMMER den Einsatz-Eintrag (Verknüpfung)
                        String deleteEinsatzSql = "DELETE FROM Tabelle_Einsatz WHERE Einsatz_ID = ?";
                        // The link row is deleted first in every case. The origin delete below is
                        // a separate statement, not part of the same transaction.
                        int einsatzDeleted = DBManager.executePreparedStatement(deleteEinsatzSql, stmt -> {
                            stmt.setInt(1, einsatzId);
                            return stmt.executeUpdate();
                        });
                        logMessage("Gelöschter Einsatz-Eintrag mit Einsatz_ID " + einsatzId + ": " + einsatzDeleted);

                        // Nur löschen wenn die Herkunft NICHT von anderen Charges verwendet wird
                        if (usageCount == 0) {
                            // Lösche den Herkunft-Eintrag
                            String deleteHerkunftSql = "DELETE FROM Tabelle_Herkunft WHERE Herkunft_ID = ?";
                            // Reached only when no other production references this Herkunft_ID,
                            // so shared origins keep their row.
                            int herkunftDeleted = DBManager.executePreparedStatement(deleteHerkunftSql, stmt -> {
                                stmt.setInt(1, herkunftId);
                                return stmt.executeUpdate();
                            });
                            logMessage("Gelöschte Herkunft-Einträge: " + herkunftDeleted);

                            JOptionPane.showMessageDialog(deleteDialog,
                                    "Herkunft komplett gelöscht!\n\nGelöschte Einträge:\n- Tabelle_Einsatz: " + einsatzDeleted +
                                    "\n- Tabelle_Herkunft: " + herkunftDeleted,
                                    "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(deleteDialog,
                                    "Verknüpfung gelöscht!\n\nDie Herkunft wird noch von " + usageCount + " anderen Charges verwendet.\nNur die Verknüpfung für diese Charge wurde gelöscht.",
                                    "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                        }

                        // Daten neu laden
                        loadTraceabilityData();
                        // The dialog closes only after a successful delete; on error it stays open
                        // for another attempt.
                        deleteDialog.dispose();

                    } catch (Exception ex) {
                        logMessage("Fehler beim Löschen der Herkunft: " + ex.getMessage());
                        JOptionPane.showMessageDialog(deleteDialog,
                                "Fehler beim Löschen: " + ex.getMessage(),
                                "Datenbankfehler", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            cancelButton.addActionListener(e -> deleteDialog.dispose());

            buttonPanel.add(deleteButton);
            buttonPanel.add(cancelButton);
            mainPanel.add(buttonPanel, BorderLayout.SOUTH);

            deleteDialog.setContentPane(mainPanel);
            deleteDialog.setVisible(true);

        } catch (Exception e) {
            logMessage("Fehler beim Löschen der Herkunft: " + e.getMessage());
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Herkunft-Daten: " + e.getMessage(),
                    "Datenbankfehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Lädt ein PNG-Icon mit der angegebenen Größe
     * @param pngPath Pfad zum PNG-Icon
     * @param width Gewünschte Breite
     * @param height Gewünschte Höhe
     * @return ImageIcon oder null bei Fehler
     */
    private ImageIcon loadPNGIcon(String pngPath, int width, int height) {
        // Returns null when the raster icon cannot be loaded from the classpath, and logs the path
        // as a warning.
        ImageIcon icon = UIUtils.loadClasspathRasterIcon(pngPath, width, height);
        if (icon == null) {
            logger.logWarning("PNG-Icon nicht geladen: " + pngPath);
        }
        return icon;
    }

}
