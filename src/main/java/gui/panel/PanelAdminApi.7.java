package gui.panel;
import core.Config;

import gui.DesignTokens;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import util.LogManager;
import util.RoundedCornerBorder;
import util.UIUtils;

public class PanelAdminApi extends JPanel {

    private static final LogManager logger = LogManager.getInstance();
    
    // Widget-Origins Tab
    private JTable widgetOriginsTable;
    private DefaultTableModel widgetOriginsTableModel;
    private JProgressBar widgetOriginsProgressBar;
    private JPanel widgetOriginsLoadingPanel;

    // Online-Kursanfragen
    private JTable onlineSignupsTable;
    private DefaultTableModel onlineSignupsTableModel;
    private JComboBox<String> signupsMonthFilterCombo;
    /** Schlüssel parallel zu den Monatscombo-Einträgen: {@code __ALL__} oder {@code yyyy-MM}. */
    private final List<String> signupsMonthComboKeys = new ArrayList<>();
    
    // Empty State Panel
    private JPanel widgetOriginsEmptyPanel;
    /** Karte bei DB-Verbindungsfehler. */
    private JPanel widgetOriginsNoConnectionPanel;
    private JLabel widgetOriginsNoConnectionLabel;
    /** Gesetzt, während das Monats-Dropdown programmatisch befüllt wird. */
    private boolean adminApiPeriodComboProgrammatic;
    /** Merkt, ob „Alle Monate“ bewusst gewählt wurde; fließt in die Wiederherstellung der Monatsauswahl ein. */
    private boolean signupsMonthExplicitAllMonths; 
    
    // Design Review Colors
    private static final Color JP_API_RED = new Color(226, 75, 74);
    private static final Color JP_API_BORDER_LIGHT = new Color(232, 233, 236);

    /** Online-Kursanfragen-Kalender: Streifenfarben je Sync-/Datenlage am Tag. */
    private static final Color SIGNUP_CAL_STRIPE_SYNC = JP_API_GREEN;
    private static final Color SIGNUP_CAL_STRIPE_SERVER = JP_API_BLUE;
    private static final Color SIGNUP_CAL_STRIPE_LOCAL = new Color(200, 204, 210);
    private static final Color SIGNUP_CAL_STRIPE_MIXED = JP_API_ORANGE;

    // Toolbar-Buttons
    private JButton widgetOriginsRefreshButton;
    private JButton widgetOriginsEditButton;
    private JButton widgetOriginsDeleteButton;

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
    
}
