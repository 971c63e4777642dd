package gui.panel;
import core.Config;

import gui.DesignTokens;
import gui.component.ProduktionStatusBadgeCellRenderer;
import gui.component.StatusBadgeTableValue;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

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
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;
import util.LogManager;
import util.StandardKpiKachel;
import util.UIUtils;

public class PanelAdminApi extends JPanel {

    private static final LogManager logger = LogManager.getInstance();
    
    private boolean showPastOnlineSignups = true; // Vergangene Anmeldungen standardmäßig einblenden
    
    private TableRowSorter<DefaultTableModel> onlineSignupsTableSorter;
    private JTable onlineSignupsTable;
    private DefaultTableModel onlineSignupsTableModel;

    private JButton signupsViewModeButton;
    private javax.swing.ImageIcon signupsViewListIconNormal;
    private javax.swing.ImageIcon signupsViewCalendarIconNormal;
    private boolean signupsCalendarMode = true;
    /** Monatsfilter; {@code __ALL__} steht für alle Monate. */
    private javax.swing.JComboBox<String> signupsMonthFilterCombo;
    /**
     * Month keys, index-aligned with signupsMonthFilterCombo items.
     */
    private final List<String> signupsMonthComboKeys = new ArrayList<>();

    /** Wählt das Jahr für die Monatsliste und für den Filter. */
    private javax.swing.JComboBox<String> signupsYearFilterCombo;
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
    private JPanel signupsDetailBodyPanel;
    private JLabel signupsKpiAnzahlValue;
    private JLabel signupsKpiSyncValue;
    private JLabel signupsKpiServerHint;
    private JLabel signupsKpiKgValue;
    /**
     * A non-null day takes precedence over the table selection in the detail panel.
     */
    private LocalDate signupsCalendarSelectedDay;
    private JPanel signupsEmptyPanel;
    private JPanel signupsNoConnectionPanel;
    private JLabel signupsNoConnectionLabel;
    private ImageIcon adminApiSignupsRefreshToolbarIcon;
    private ImageIcon adminApiSignupsCheckToolbarIcon;
    /**
     * Set around programmatic combo changes so the combo listeners skip them.
     */
    private boolean adminApiPeriodComboProgrammatic;
    /**
     * True only when the user explicitly picked "__ALL__".
     */
    private boolean signupsMonthExplicitAllMonths;

    private JButton signupsRefreshButton;
    private JButton signupsTogglePastButton;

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

    private static final Color JP_API_BORDER_LIGHT = new Color(0xE8, 0xE9, 0xEC);
    private static final Color SIGNUP_CAL_STRIPE_SYNC = PanelAdminApi.JP_API_GREEN;
    private static final Color SIGNUP_CAL_STRIPE_SERVER = PanelAdminApi.JP_API_BLUE;
    private static final Color SIGNUP_CAL_STRIPE_LOCAL = new Color(0xC8, 0xCC, 0xD2);
    private static final Color SIGNUP_CAL_STRIPE_MIXED = PanelAdminApi.JP_API_ORANGE;

}
