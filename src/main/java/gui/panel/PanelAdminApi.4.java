package gui.panel;
import core.Config;

import gui.DesignTokens;
import gui.component.ProduktionStatusBadgeCellRenderer;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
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
import util.UIUtils;

public class PanelAdminApi extends JPanel {
    private boolean showPastCapacities = true; // Default: Vergangenheit anzeigen
    private TableRowSorter<DefaultTableModel> capacityTableSorter;
	private JTable localCapacityTable;
    private DefaultTableModel localCapacityTableModel;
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
	private JComboBox<String> capacityMonthFilterCombo;
	private final java.util.List<String> capacityMonthComboKeys = new ArrayList<>();
	private JComboBox<String> capacityYearFilterCombo;
	private final java.util.List<String> capacityYearComboKeys = new ArrayList<>();
	/** Karten: keine Verbindung, leer, Hauptansicht (CardLayout). */
	private JPanel capacityLeftCardPanel;
	private JPanel capacityViewSwitchCard;
	private CardLayout capacityViewSwitchLayout;
	private CapacityCalendarPanel capacityCalendarPanel;
	private boolean capacityCalendarMode = true;
	private java.time.LocalDate capacityCalendarSelectedFreeDay;
	private JPanel capacityEmptyPanel;
	private JPanel capacityNoConnectionPanel;
	private JLabel capacityNoConnectionLabel;
	private boolean adminApiPeriodComboProgrammatic;
	private boolean capacityMonthExplicitAllMonths;

	private static final Color JP_API_BORDER_LIGHT = new java.awt.Color(232, 233, 236);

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
		capacityTogglePastButton.setVisible(false);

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
		final Dimension sideDim = new Dimension(300, 400);
		rightSidebar.setPreferredSize(sideDim);
		rightSidebar.setMinimumSize(new Dimension(260, 200));
		rightSidebar.setMaximumSize(new Dimension(300, Integer.MAX_VALUE));
		JPanel leftColumn = new JPanel(new BorderLayout(0, 0));
		leftColumn.setOpaque(false);
		leftColumn.add(capacityLeftCardPanel, BorderLayout.CENTER);
		final Dimension leftColDim = new Dimension(664, 400);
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
}
