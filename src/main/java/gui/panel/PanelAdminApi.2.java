package gui.panel;

import core.AdminApiConfig;
import core.Config;

import gui.DesignTokens;
import gui.chart.ApexChartView;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import service.AdminApiService;
import service.ConnectorService;
import util.LogManager;
import util.PasswordFieldWithToggle;
import util.SvgLoader;
import util.UIUtils;

public class PanelAdminApi extends JPanel {
    private static final LogManager logger = LogManager.getInstance();

    private PasswordFieldWithToggle apiKeyField;
    private JLabel capacityCountLabel;
    private JLabel signupsCountLabel;
    private JLabel widgetOriginsCountLabel;
    private JLabel apiStatusLabel;
    private JLabel capacityKpiSubLabel;
    private JLabel signupsKpiSubLabel;
    private JLabel widgetOriginsKpiSubLabel;
    private JLabel apiStatusKpiSubLabel;
    private JLabel nextDayPanelMetaLabel;
    private JLabel capacityPanelMetaLabel;
    private ApexChartView nextDayChartPanel;
    private ApexChartView capacityChartPanel;
    /** CardLayout: Diagramm, Leer-Hinweis und Fehler-Hinweis. */
    private JPanel nextDayBodyHost;
    private CardLayout nextDayBodyLayout;
    private JPanel capacityBodyHost;
    private CardLayout capacityBodyLayout;

    private final AdminApiService adminApiService;
    private ConnectorService connectorService;
    /**
     * Set before the worker starts and cleared in done().
     */
    private volatile boolean dashboardLoadInProgress;

    private static final Color JP_API_BLUE = new Color(24, 95, 165);
    private static final Color JP_API_GRAY = new Color(136, 136, 136);
    private static final Color JP_API_BORDER_LIGHT = new Color(232, 233, 236);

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

}
