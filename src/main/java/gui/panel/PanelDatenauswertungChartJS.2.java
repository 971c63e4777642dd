package gui.panel;

import core.Config;
import gui.MainFrameAdmin;
import gui.chart.ApexChartView;
import gui.component.SidebarNav;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import util.BasePanel;
import util.StandardKpiKachel;
import util.UIUtils;

/**
 * Admin evaluation panel. Sidebar buttons write a report key into the hidden diagrammTypDropdown,
 * and the center CardLayout switches between the cards WELCOME, RAPPORT, CHART, JAHRES_LITER,
 * DURCHLAUF, EMPTY, KALENDER and DASHBOARD.
 */
public class PanelDatenauswertungChartJS extends BasePanel {

    private JComboBox<String> jahrDropdown;
    private JComboBox<String> monatDropdown;
    private JLabel monatLabel;
    private JComboBox<String> diagrammTypDropdown;
    private JButton exportButton;
    private JButton refreshButton;

    private MainFrameAdmin mainFrame;

    // Chart und Panels
    private ApexChartView chartPanel;
    private JPanel chartCardHost;
    private JPanel topKundenChartFooter;
    private JButton topKundenMehrButton;
    /**
     * Starts at 15 and grows by 15 with each click on topKundenMehrButton, so the button text and
     * the step size must stay in sync.
     */
    private int topKundenBerichtLimit = 15;
    /** Wird beim Start gezeigt. */
    private JPanel welcomePanel;
    private JPanel rapportPanel;
    private JLabel erklaerungLabel;
    /** Inhalt der Kalender-Ansicht; gescrollt wird über {@link #kalenderAnsichtScroll}. */
    private JPanel kalenderAnsichtInner;
    private JScrollPane kalenderAnsichtScroll;

    // CardLayout für Welcome/Rapport/Diagramm
    private CardLayout centerCardLayout;
    private JPanel centerPanel;
    private JPanel emptyDataPanel;
    private JPanel dashboardPanel;
    /**
     * Parallel arrays of length 4. buildDashboardPanel fills them in tile order: liters, yield,
     * orders, lead time.
     */
    private JLabel[] dashboardKpiLabels = new JLabel[4];
    private JLabel[] dashboardKpiValues = new JLabel[4];
    private JLabel[] dashboardKpiSubs = new JLabel[4];
    private JPanel dashboardHeatmapGrid;
    private JPanel jahresliterPanel;
    private JPanel durchlaufPanel;

    private static final Color ACCENT_PRIMARY = new Color(24, 95, 165);
    private static final Color BLUE_SOFT = new Color(133, 183, 235);
    private static final Color DASHBOARD_BG = new Color(241, 245, 249);
    private static final Color CARD_BG = Color.WHITE;
    private static final Color SIDEBAR_BG = Color.WHITE;
    private static final Color BORDER_SUBTLE = new Color(226, 232, 240);
    private static final Color HEATMAP_LOW = new Color(230, 241, 251);
    private JPanel reportTilesPanel;

    /** Aktuell im center CardLayout sichtbare Karte (Bericht-Kacheln → welcher Bericht). */
    private String activeCenterCardName = "DASHBOARD";

    private void initComponents() {
        setBackground(DASHBOARD_BG);

        JPanel mainLayout = new JPanel(new BorderLayout(0, 0));
        mainLayout.setBackground(DASHBOARD_BG);

        JPanel sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBackground(SIDEBAR_BG);
        // BorderLayout.WEST uses only the preferred width, so the height of 0 has no effect and
        // the sidebar stretches vertically.
        sidebar.setPreferredSize(new Dimension(250, 0));
        sidebar.setMinimumSize(new Dimension(250, 1));
        sidebar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(20, 20, 20, 20)
        ));

        JLabel sidebarTitle = new JLabel("Auswertungen");
        sidebarTitle.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        sidebarTitle.setForeground(Config.getAppTextColor());
        sidebarTitle.setAlignmentX(Component.LEFT_ALIGNMENT);

        sidebar.add(sidebarTitle);

        sidebar.add(Box.createVerticalStrut(20));

        reportTilesPanel = new JPanel();
        reportTilesPanel.setLayout(new BoxLayout(reportTilesPanel, BoxLayout.Y_AXIS));
        reportTilesPanel.setBackground(SIDEBAR_BG);
        reportTilesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        addSidebarSectionHeading(reportTilesPanel, "Mengenrapport");
        JButton navDash = addSidebarNavButton(reportTilesPanel, "Übersicht", "Übersicht Dashboard");
        // The reporting-scheme entry exists only while production accounting is active, so that
        // report key may be missing from the sidebar.
        if (istProduktionskontierungAktiv()) {
            addSidebarNavButton(
                    reportTilesPanel,
                    "Mengenrapport (Meldeschema)",
                    "Mengenrapport Obstverarbeitung");
        }
        addSidebarNavButton(reportTilesPanel, "Monatsvergleich", "Monatsvergleich – Liter pro Monat über drei Jahre");
        addSidebarNavButton(
                reportTilesPanel,
                "Kalender-Ansicht",
                "Übersicht der produzierten Menge pro Produktionstag (Kalender)");

        addSidebarSectionHeading(reportTilesPanel, "Obstverarbeitung");
        addSidebarNavButton(reportTilesPanel, "Arten-Verteilung", "Arten-Verteilung (Literanteile)");
        addSidebarNavButton(
                reportTilesPanel,
                "Vorjahresvergleich",
                "Aufstellung der verschiedenen Arten und optionaler Vergleich zum Vorjahr");
        addSidebarNavButton(reportTilesPanel, "Verarbeitungstypen", "Verarbeitung Geklärt / Naturtrüb (Monat)");
        addSidebarNavButton(reportTilesPanel, "Gebinde-Ranking", "Gebinde-Ranking nach Liter");

        addSidebarSectionHeading(reportTilesPanel, "Aufträge");
        addSidebarNavButton(reportTilesPanel, "Status-Übersicht", "Auftrags-Status Übersicht");
        addSidebarNavButton(reportTilesPanel, "Top-Kunden", "Top-Kunden nach Liter");
        addSidebarNavButton(reportTilesPanel, "Durchlaufzeiten", "Durchlaufzeiten (Übersicht)");

        sidebar.add(reportTilesPanel);
        // The glue takes up the leftover height so the tiles stay at the top.
        sidebar.add(Box.createVerticalGlue());

        mainLayout.add(sidebar, BorderLayout.WEST);

        JPanel contentArea = new JPanel(new BorderLayout(0, 0));
        contentArea.setBackground(DASHBOARD_BG);
        contentArea.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

        // Hauptbereich über gesamte Inhaltsbreite
        JPanel contentBody = new JPanel(new BorderLayout(0, 6));
        contentBody.setBackground(DASHBOARD_BG);

        JLabel contentTitle = new JLabel("Datenauswertung");
        contentTitle.setFont(Config.getAppFontH4());
        contentTitle.setForeground(Config.getAppTextColor());

        jahrDropdown = new JComboBox<>(ladeVerfügbareJahre());
        // For a non-editable JComboBox, selecting a value that is not in the list is ignored. If
        // the current year has no data, the first available year stays selected.
        jahrDropdown.setSelectedItem(String.valueOf(LocalDate.now().getYear()));
        jahrDropdown.setFont(Config.getAppTextFont());

        // Index 0 is "Alle", so every month's index equals its month number (1 = Januar … 12 =
        // Dezember). monatFilterMonat1bis12 relies on this.
        String[] monateMitAlle = new String[13];
        monateMitAlle[0] = "Alle";
        System.arraycopy(new String[]{"Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August",
                "September", "Oktober", "November", "Dezember"}, 0, monateMitAlle, 1, 12);
        monatDropdown = new JComboBox<>(monateMitAlle);
        monatDropdown.setSelectedIndex(0);
        monatDropdown.setFont(Config.getAppTextFont());

        diagrammTypDropdown = new JComboBox<>(buildReportTypes());
        diagrammTypDropdown.setFont(Config.getAppTextFont());
        // Never shown. It only holds the selected report key, and every key set on it must appear
        // in buildReportTypes().
        diagrammTypDropdown.setVisible(false);

        UIUtils.applyRoundedFilterFieldStyle(jahrDropdown, monatDropdown, diagrammTypDropdown);
        // Only the width is overridden. The height is read after the rounded style is applied, so
        // that styling keeps its height.
        jahrDropdown.setPreferredSize(new Dimension(100, jahrDropdown.getPreferredSize().height));
        monatDropdown.setPreferredSize(new Dimension(100, monatDropdown.getPreferredSize().height));
        diagrammTypDropdown.setPreferredSize(new Dimension(320, diagrammTypDropdown.getPreferredSize().height));

        JButton loadButton = UIUtils.createStandardAdminButton("Auswertung laden", 150);
        loadButton.addActionListener(e -> ladeDiagramm());

        // "Aktualisieren" has 13 characters: 12 * 13 + 44 = 200, which is wider than the 150
        // minimum used by the other buttons.
        int rw = Math.max(150, 12 * "Aktualisieren".length() + 44);
        refreshButton = UIUtils.createStandardAdminButton("Aktualisieren", rw);
        UIUtils.applyRefreshIcon(refreshButton);
        refreshButton.addActionListener(e -> aktualisiereDaten());

        exportButton = UIUtils.createStandardAdminButton("Exportieren", 150);
        exportButton.addActionListener(e -> exportiereDiagramm());

        JPanel toolbar = new JPanel(new BorderLayout(12, 0));
        toolbar.setBackground(DASHBOARD_BG);
        toolbar.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));

        JPanel titleSlot = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titleSlot.setOpaque(false);
        titleSlot.add(contentTitle);
        toolbar.add(titleSlot, BorderLayout.WEST);

        JPanel filters = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        filters.setOpaque(false);
        monatLabel = createFilterLabel("Monat");
        filters.add(createFilterLabel("Jahr"));
        filters.add(jahrDropdown);
        filters.add(monatLabel);
        filters.add(monatDropdown);
        filters.add(loadButton);
        filters.add(refreshButton);
        filters.add(exportButton);
        toolbar.add(filters, BorderLayout.EAST);

        JPanel topStack = new JPanel();
        topStack.setLayout(new BoxLayout(topStack, BoxLayout.Y_AXIS));
        topStack.setBackground(DASHBOARD_BG);
        topStack.add(toolbar);
        contentBody.add(topStack, BorderLayout.NORTH);

        // CardLayout-Panel: Welcome-Screen, Rapport oder Diagramm
        centerCardLayout = new CardLayout();
        centerPanel = new JPanel(centerCardLayout);
        centerPanel.setBackground(CARD_BG);
        centerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)
        ));

        // Card 1: Welcome-Screen
        welcomePanel = createWelcomePanel();
        // The card names are plain strings. They must match exactly in every show call and in
        // activeCenterCardName.
        centerPanel.add(welcomePanel, "WELCOME");

        // Card 2: Rapport-Bereich (leer)
        rapportPanel = new JPanel(new BorderLayout());
        rapportPanel.setBackground(DASHBOARD_BG);
        rapportPanel.setBorder(BorderFactory.createEmptyBorder());
        centerPanel.add(rapportPanel, "RAPPORT");

        // Card 3: Chart-Bereich
        chartPanel = new ApexChartView(new Dimension(800, 600));
        chartPanel.setBackground(CARD_BG);
        chartPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        chartCardHost = new JPanel(new BorderLayout(0, 0));
        chartCardHost.setBackground(CARD_BG);
        chartCardHost.add(chartPanel, BorderLayout.CENTER);

        topKundenChartFooter = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        topKundenChartFooter.setOpaque(false);
        topKundenChartFooter.setBorder(BorderFactory.createEmptyBorder(0, 20, 12, 20));
        topKundenChartFooter.setVisible(false);
        topKundenMehrButton = new JButton("Weitere 15 anzeigen");
        topKundenMehrButton.setFont(Config.getAppTextFont());
        styleSecondaryButton(topKundenMehrButton);
        topKundenMehrButton.addActionListener(e -> {
            // Each click raises the limit and reloads, so the chart then shows 15 more customers
            // than before.
            topKundenBerichtLimit += 15;
            ladeDiagramm();
        });
        topKundenChartFooter.add(topKundenMehrButton);
        chartCardHost.add(topKundenChartFooter, BorderLayout.SOUTH);

        centerPanel.add(chartCardHost, "CHART");

        jahresliterPanel = buildJahresliterPanel();
        JScrollPane jahresliterScroll = new JScrollPane(jahresliterPanel);
        jahresliterScroll.setBorder(BorderFactory.createEmptyBorder());
        // There is no horizontal scrollbar, so content wider than the viewport cannot be scrolled
        // into view.
        jahresliterScroll.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jahresliterScroll.getVerticalScrollBar().setUnitIncrement(16);
        jahresliterScroll.getViewport().setBackground(DASHBOARD_BG);
        centerPanel.add(jahresliterScroll, "JAHRES_LITER");

        durchlaufPanel = buildDurchlaufPanel();
        JScrollPane durchlaufScroll = new JScrollPane(durchlaufPanel);
        durchlaufScroll.setBorder(BorderFactory.createEmptyBorder());
        durchlaufScroll.getVerticalScrollBar().setUnitIncrement(16);
        durchlaufScroll.getViewport().setBackground(DASHBOARD_BG);
        centerPanel.add(durchlaufScroll, "DURCHLAUF");

        emptyDataPanel = createEmptyDataPanel();
        centerPanel.add(emptyDataPanel, "EMPTY");

        kalenderAnsichtInner = new JPanel();
        kalenderAnsichtInner.setLayout(new BoxLayout(kalenderAnsichtInner, BoxLayout.Y_AXIS));
        kalenderAnsichtInner.setBackground(DASHBOARD_BG);
        kalenderAnsichtInner.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        kalenderAnsichtScroll = new JScrollPane(kalenderAnsichtInner);
        kalenderAnsichtScroll.setBorder(BorderFactory.createEmptyBorder());
        kalenderAnsichtScroll.getVerticalScrollBar().setUnitIncrement(16);
        kalenderAnsichtScroll.getViewport().setBackground(DASHBOARD_BG);
        // Scrolling moves the day cells under a pointer that stays still, without any mouse-exit
        // on the old cell. So every viewport change or scroll step clears the hover to keep it
        // from sticking to the wrong day.
        ChangeListener kalenderHoverBeiScrollZurueck = e -> clearKalenderTagZellenHover();
        kalenderAnsichtScroll.getViewport().addChangeListener(kalenderHoverBeiScrollZurueck);
        kalenderAnsichtScroll.getVerticalScrollBar().addAdjustmentListener(e -> clearKalenderTagZellenHover());
        kalenderAnsichtScroll.getHorizontalScrollBar()
                .addAdjustmentListener(e -> clearKalenderTagZellenHover());
        centerPanel.add(kalenderAnsichtScroll, "KALENDER");

        dashboardPanel = buildDashboardPanel();
        JScrollPane dashboardScroll = new JScrollPane(dashboardPanel);
        dashboardScroll.setBorder(BorderFactory.createEmptyBorder());
        dashboardScroll.getVerticalScrollBar().setUnitIncrement(16);
        dashboardScroll.getViewport().setBackground(DASHBOARD_BG);
        centerPanel.add(dashboardScroll, "DASHBOARD");

        JPanel centerCardWrapper = new JPanel(new BorderLayout(0, 0));
        centerCardWrapper.setBackground(DASHBOARD_BG);
        centerCardWrapper.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        centerCardWrapper.add(centerPanel, BorderLayout.CENTER);

        contentBody.add(centerCardWrapper, BorderLayout.CENTER);
        contentArea.add(contentBody, BorderLayout.CENTER);
        mainLayout.add(contentArea, BorderLayout.CENTER);
        add(mainLayout, BorderLayout.CENTER);

        // The dashboard is preselected in the dropdown and in the sidebar, but WELCOME is shown
        // first. The deferred ladeDiagramm then loads the selected report.
        diagrammTypDropdown.setSelectedItem("Übersicht Dashboard");
        selectNavButton(navDash);
        updateMonatDropdownState();
        centerCardLayout.show(centerPanel, "WELCOME");
        activeCenterCardName = "WELCOME";

        // Runs on the event queue after initComponents returns, so the panel is fully assembled
        // when the first load happens.
        SwingUtilities.invokeLater(this::ladeDiagramm);

        erklaerungLabel = new JLabel();
        erklaerungLabel.setVisible(false);

        if (mainFrame != null) {
        }
    }

    /** Überschrift über einer Gruppe von Navigationsbuttons (Bold, Textfarbe). */
    private void addSidebarSectionHeading(JPanel panel, String title) {
        // The first heading gets no top gap. Every later heading gets 15 px to separate it from
        // the previous group.
        panel.add(Box.createVerticalStrut(panel.getComponentCount() > 0 ? 15 : 0));
        JLabel l = new JLabel(title);
        l.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        l.setForeground(Config.getAppTextColor());
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(l);
        panel.add(Box.createVerticalStrut(15));
    }

    /**
     * Adds a nav button whose click selects reportKey, marks the button active and reloads. It
     * returns the button so the caller can preselect it.
     */
    private JButton addSidebarNavButton(JPanel panel, String label, String reportKey) {
        JButton b = SidebarNav.createNavButton(label);
        // The report key is kept on the button itself, so it can be read back from the component.
        b.putClientProperty("reportType", reportKey);
        b.addActionListener(e -> {
            diagrammTypDropdown.setSelectedItem(reportKey);
            selectNavButton(b);
            // Called after the selection changes, so it sees the new report type.
            updateMonatDropdownState();
            ladeDiagramm();
        });
        panel.add(b);
        panel.add(Box.createVerticalStrut(10));
        return b;
    }

    private void selectNavButton(JButton btn) {
        // Calls made before the sidebar exists are ignored.
        if (reportTilesPanel == null) {
            return;
        }

        List<JButton> group = new ArrayList<>();
        // Only direct JButton children count. Headings and struts are skipped, and buttons nested
        // in sub-panels would not be part of the active group.
        for (Component c : reportTilesPanel.getComponents()) {
            if (c instanceof JButton jb) {
                group.add(jb);
            }
        }

        SidebarNav.applyActiveState(group, btn);
    }

    /** Gewählter Monat (1–12) oder null bei "Alle". */
    private Integer monatFilterMonat1bis12() {
        // -1 (nothing selected) and 0 ("Alle") both mean no month filter.
        int i = monatDropdown.getSelectedIndex();
        if (i <= 0) return null;
        return i;
    }

    /**
     * Builds the dashboard card: a KPI row, then three rows of chart cards with fixed maximum
     * heights, so BoxLayout does not stretch them vertically.
     */
    private JPanel buildDashboardPanel() {
        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBackground(DASHBOARD_BG);
        root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        root.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel kpiRow = new JPanel(new GridLayout(1, 4, 10, 0));
        kpiRow.setOpaque(false);
        kpiRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // With a maximum height of 130, the Y-axis BoxLayout cannot stretch the KPI row taller.
        // The same applies to the chart rows, capped at 248.
        kpiRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        String[] kpiTitles = {"GESAMTLITER", "AUSBEUTE Ø", "AUFTRÄGE", "Ø DURCHLAUFZEIT"};
        // The loop bound must match kpiTitles and the three label arrays, all of length 4.
        for (int i = 0; i < 4; i++) {
            StandardKpiKachel k = StandardKpiKachel.create(kpiTitles[i]);
            dashboardKpiLabels[i] = k.title;
            dashboardKpiValues[i] = k.value;
            dashboardKpiSubs[i] = k.sub;
            kpiRow.add(k.panel);
        }
        root.add(kpiRow);

        root.add(Box.createVerticalStrut(14));

        JPanel row1 = new JPanel(new GridLayout(1, 3, 12, 12));
        row1.setOpaque(false);
        row1.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Chart slot numbers 0–5 are each used exactly once across the dashboard rows. The third
        // argument is a report key from the sidebar.
        row1.add(wrapChartCard("Gesamtliter pro Monat – Jahr vs. Vorjahr", 0,
                "Monatsvergleich – Liter pro Monat über drei Jahre"));
        row1.add(wrapChartCard("Auftrags-Status", 1, "Auftrags-Status Übersicht"));
        row1.add(wrapChartCard("Arten-Verteilung", 2, "Arten-Verteilung (Literanteile)"));
        row1.setMaximumSize(new Dimension(Integer.MAX_VALUE, 248));
        root.add(row1);

        root.add(Box.createVerticalStrut(12));

        JPanel rowAusbeuteSaison = new JPanel(new GridLayout(1, 2, 12, 12));
        rowAusbeuteSaison.setOpaque(false);
        rowAusbeuteSaison.setAlignmentX(Component.LEFT_ALIGNMENT);
        rowAusbeuteSaison.add(wrapChartCard("Ausbeute in % nach Monat (nur mit Rohstoff-kg)", 3, "Übersicht Dashboard"));
        JPanel heatCard = new JPanel(new BorderLayout(8, 8));
        heatCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        heatCard.setBackground(CARD_BG);
        heatCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
                BorderFactory.createEmptyBorder(14, 14, 14, 14)
        ));
        heatCard.add(createDashboardChartCardHeader(
                "Saisonalität – Produktionskalender (KW)",
                "Übersicht der produzierten Menge pro Produktionstag (Kalender)"), BorderLayout.NORTH);
        // Because the row count is nonzero, GridLayout ignores 13 and derives the columns from the
        // cell count: for example, 52 cells in 4 rows give 13 columns.
        dashboardHeatmapGrid = new JPanel(new GridLayout(4, 13, 3, 3));
        dashboardHeatmapGrid.setOpaque(false);
        heatCard.add(dashboardHeatmapGrid, BorderLayout.CENTER);
        JPanel legend = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        legend.setOpaque(false);
        JLabel legLo = new JLabel("0 L");
        legLo.setFont(Config.getAppTextFont());
        legend.add(legLo);
        // Five swatches, ordered from the lowest to the highest quantity, between the "0 L" and
        // "hoch" labels.
        Color[] hc = {HEATMAP_LOW, BLUE_SOFT, new Color(55, 138, 221), ACCENT_PRIMARY, new Color(12, 68, 124)};
        for (Color color : hc) {
            JLabel sq = new JLabel("  ");
            sq.setOpaque(true);
            sq.setBackground(color);
            sq.setBorder(BorderFactory.createLineBorder(BORDER_SUBTLE));
            legend.add(sq);
        }
        JLabel legHi = new JLabel("hoch");
        legHi.setFont(Config.getAppTextFont());
        legend.add(legHi);
        heatCard.add(legend, BorderLayout.SOUTH);
        rowAusbeuteSaison.add(heatCard);
        rowAusbeuteSaison.setMaximumSize(new Dimension(Integer.MAX_VALUE, 248));
        root.add(rowAusbeuteSaison);

        root.add(Box.createVerticalStrut(12));

        JPanel row2 = new JPanel(new GridLayout(1, 2, 12, 12));
        row2.setOpaque(false);
        row2.setAlignmentX(Component.LEFT_ALIGNMENT);
        row2.add(wrapChartCard("Top-Kunden nach Liter", 4, "Top-Kunden nach Liter"));
        row2.add(wrapChartCard("Verarbeitung & Filtration", 5, "Verarbeitung Geklärt / Naturtrüb (Monat)"));
        row2.setMaximumSize(new Dimension(Integer.MAX_VALUE, 248));
        root.add(row2);

        return root;
    }

}
