/*
 * Shows production and charge traceability data as a paged, filterable Swing table whose buttons
 * open reports, recall actions and detail dialogs. Each load bumps a generation counter, shows a
 * one-row loading placeholder, and queries one 100-row page on a SwingWorker with the current
 * search, status and year filters. Rows are turned into nine-column arrays, and the table model is
 * swapped on the event thread only if no newer load has started. A card layout switches between
 * the table and an empty or database-unavailable placeholder. Because every model swap rebuilds
 * the columns, widths, renderers and the optional hiding of the date column are reapplied after
 * each swap.
 */
package gui.panel;

import core.Config;
import core.ProductConfigurationManager;

import dto.ProduktionDTO;

import gui.DesignTokens;
import gui.component.KundeZweiZeilenCellRenderer;
import gui.component.KundeZweiZeilenCellValue;
import gui.component.ProduktionStatusBadgeCellRenderer;
import gui.component.TraceabilityStatusCellValue;
import gui.dialog.RueckrufDialog;
import gui.util.ProduktionDialogLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import repo.ProduktionRepo;

import util.LogManager;
import util.UIUtils;

/**
 * Panel für Rückverfolgbarkeit (Traceability Maintenance). Daten kommen über {@link TraceabilityPanelContext},
 * Dialoge werden über {@link TraceabilityMaintenanceActions} geöffnet.
 */
public class TraceabilityMaintenancePanel extends JPanel {

	/**
	 * Card names used both when the cards are added to the CardLayout host and when one is shown,
	 * so the strings must stay identical.
	 */
	private static final String TRACE_CARD_TABLE = "table";
	private static final String TRACE_CARD_EMPTY = "empty";

	/**
	 * First entry of both the status and year dropdowns; resolveStatusFilter and resolveJahrFilter
	 * map it to null, which means no filter.
	 */
	private static final String FILTER_ALLE = "Alle";
	/**
	 * Debounce delay: a search load starts only after typing has paused this long.
	 */
	private static final int SEARCH_DELAY_MS = 350;

	/**
	 * Model column indices, matching the order of traceabilityTableColumnNames and of the nine
	 * cells built per row in the worker.
	 */
	private static final int COL_AUFTRAG = 0;
	private static final int COL_PRODUKTION = 1;
	private static final int COL_CHARGE = 2;
	private static final int COL_DATUM = 3;
	private static final int COL_KUNDE = 4;
	/**
	 * Last of the nine columns; it gets the badge renderer.
	 */
	private static final int TRACEABILITY_STATUS_COLUMN = 8;
	/**
	 * Rows per page; the query offset is page index times this, so page 2 starts at offset 200.
	 */
	private static final int SEITEN_GROESSE = 100;
	/**
	 * Minimum row height, enough for the two-line customer cell.
	 */
	private static final int TRACE_ROW_HEIGHT = 48;

	/**
	 * Supplies the production service, the show-deleted/archived flag and the log output.
	 */
	private final TraceabilityPanelContext context;
	private final TraceabilityMaintenanceActions actions;

	private JTable traceabilityTable;
	private JScrollPane traceabilityScrollPane;
	/**
	 * CardLayout host holding the scroll pane (TRACE_CARD_TABLE) and the placeholder card
	 * (TRACE_CARD_EMPTY).
	 */
	private JPanel traceabilityTableCardHost;
	private JLabel traceEmptyLabel;
	private JButton btnSeiteZurueck;
	private JButton btnSeiteWeiter;
	private JLabel eintragCountLabel;
	private JTextField suchFeld;
	private JComboBox<String> statusFilter;
	private JComboBox<String> jahrDropdown;
	private Timer searchTimer;
	/**
	 * Keeps the date TableColumn object so it can be re-added after toggleDatumSpalte removed it
	 * from the view.
	 */
	private TableColumn datumSpalte;

	/** Spaltenüberschriften; Datum als Kurzlabel. */
	private static String[] traceabilityTableColumnNames() {
		// Nine names; their count and order must match the nine cells filled per row and the COL_
		// constants.
		return new String[] { "Auftragsnr.", "Produktionsnr.", "Los-ID", "Datum", "Kunde", "Rohstoff",
				"Verarbeitung", "Filtration", "Status" };
	}

	/** Spaltenüberschriften während des Ladens, mit vollem Produktionsdatum-Label. */
	private static String[] traceabilityTableColumnNamesLoading() {
		// Same order as the normal names; only the date header differs while the placeholder row
		// is shown.
		return new String[] { "Auftragsnr.", "Produktionsnr.", "Los-ID", "Produktionsdatum", "Kunde", "Rohstoff",
				"Verarbeitung", "Filtration", "Status" };
	}
	/**
	 * User's choice for the date column; it outlives model swaps and is reapplied by
	 * restoreDatumColumnVisibility.
	 */
	private boolean datumSichtbar = true;
	/**
	 * True while dropdowns are changed in code; their action listeners then skip reloading.
	 */
	private boolean filterUiUpdating;
	/**
	 * Zero-based page index.
	 */
	private int aktuelleSeite = 0;
	/**
	 * Total filtered row count from the last applied load; drives the page count and the
	 * navigation buttons.
	 */
	private int gesamtAnzahl = 0;
	/**
	 * Null until the first load, so the first load always resets the page and records the flag.
	 */
	private Boolean lastIncludeDeleted = null;
	/**
	 * Incremented with every load; only the results of the latest load are applied.
	 */
	private int ladeGeneration = 0;

	/**
	 * Builds the full component tree, including a year query through ladeVerfuegbareJahre; table
	 * data is not loaded here, so callers must call loadTraceabilityData.
	 */
	public TraceabilityMaintenancePanel(TraceabilityPanelContext context, TraceabilityMaintenanceActions actions) {
		this.context = context;
		this.actions = actions;
		setLayout(new BorderLayout());
		setBackground(Config.getAppContentBgColor());
		setBorder(null);
		add(createTraceabilityContentPanel(), BorderLayout.CENTER);
	}

	/** Setzt den Suchtext, setzt Status- und Jahrfilter zurück und lädt die Daten neu. */
	public void filterBySearch(String text) {
		if (suchFeld == null) {
			return;
		}
		// Resetting both dropdowns could otherwise fire their action listeners and start extra
		// loads; the flag reduces this to the one explicit load below.
		filterUiUpdating = true;
		try {
			suchFeld.setText(text == null ? "" : text);
			if (statusFilter != null && statusFilter.getItemCount() > 0) {
				statusFilter.setSelectedIndex(0);
			}
			if (jahrDropdown != null && jahrDropdown.getItemCount() > 0) {
				jahrDropdown.setSelectedIndex(0);
			}
		} finally {
			filterUiUpdating = false;
		}
		// A new search always starts on the first page.
		aktuelleSeite = 0;
		loadTraceabilityData();
	}

	public void loadTraceabilityData() {
		loadTraceabilityData(null);
	}

	/**
	 * onComplete is always run later on the event thread: at once if the table is missing,
	 * otherwise after the worker reaches DONE.
	 */
	public void loadTraceabilityData(Runnable onComplete) {
		if (traceabilityTable == null) {
			if (onComplete != null) {
				SwingUtilities.invokeLater(onComplete);
			}
			return;
		}

		boolean includeDeleted = context.isZeigeGeloeschteArchivierte();
		// Switching the deleted/archived view changes the result set, so the page is reset to
		// avoid pointing past its end.
		if ((lastIncludeDeleted == null) || (lastIncludeDeleted.booleanValue() != includeDeleted)) {
			aktuelleSeite = 0;
			lastIncludeDeleted = includeDeleted;
		}

		// Pre-increment makes this load the newest; callbacks compare their captured value with
		// the field and drop stale results.
		final int generation = ++ladeGeneration;
		// Filter values are read here on the event thread, before the worker starts, because the
		// background thread must not touch Swing components.
		final int pageIndex = Math.max(0, aktuelleSeite);
		final int offset = pageIndex * SEITEN_GROESSE;
		final int limit = SEITEN_GROESSE;
		final String search = suchFeld != null ? suchFeld.getText() : null;
		final String status = resolveStatusFilter();
		final Integer jahr = resolveJahrFilter();

		context.triggerTraceabilityMaintenance(false);

		// Shows a single "Lade..." row while the query runs.
		showLoadingState();

		// Progress strings passed to publish are delivered in batches to process, which logs them
		// on the event thread.
		SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
			// Written on the worker thread and read by the empty-result callback through
			// invokeLater.
			private int geladeneGesamtAnzahl = 0;

			@Override
			protected Void doInBackground() throws Exception {
				try {
					// Verbindung vor der Abfrage prüfen
					if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
						publish(Config.isDatabaseUnavailableDueToOffline()
								? "Offline – keine Internetverbindung"
								: "Datenbank nicht erreichbar");
						// Placeholder is applied only if no newer load has started meanwhile.
						SwingUtilities.invokeLater(() -> {
							if (generation == ladeGeneration) {
								applyDatabaseUnavailable();
							}
						});
						// Early return still moves the worker to DONE, so onComplete runs.
						return null;
					}
					
					publish("Lade Rückverfolgbarkeitsdaten...");
					publish("Führe Datenbankabfrage durch...");
                    // totalCount is the size of the whole filtered result, while rows holds only
                    // the requested page of at most SEITEN_GROESSE entries.
                    ProduktionRepo.ProduktionPage page = context.getProduktionService()
                            .findeMitChargeUndKundePage(includeDeleted, limit, offset, search, status, jahr);
                    geladeneGesamtAnzahl = page.totalCount();
                    List<Map<String, Object>> traceabilityData = page.rows();

					if (traceabilityData != null && !traceabilityData.isEmpty()) {
						// Each row gets exactly nine cells, in the order of the column names.
						Object[][] data = new Object[traceabilityData.size()][9];

						for (int i = 0; i < traceabilityData.size(); i++) {
							Map<String, Object> row = traceabilityData.get(i);

							// Main order ID is preferred; if it is null or blank, Auftrag_ID is
							// used, and if that is also blank the cell shows "N/A".
							Object auftragsNrObj = row.get("Hauptauftrag_ID");
							if (auftragsNrObj == null || String.valueOf(auftragsNrObj).trim().isEmpty()) {
								auftragsNrObj = row.get("Auftrag_ID");
							}
							data[i][0] = (auftragsNrObj != null && !String.valueOf(auftragsNrObj).trim().isEmpty())
									? auftragsNrObj : "N/A";
							data[i][1] = row.get("Prod_ID");
							data[i][2] = row.get("Los_ID");
							// java.sql.Date goes straight to the formatter; Timestamp is converted
							// through its milliseconds to java.util.Date; any other type uses
							// toString, and null becomes an empty string.
							Object rawDate = row.get("Produktionsdatum");
							if (rawDate instanceof Date) {
								data[i][3] = Config.formatDateForDisplay((Date) rawDate);
							} else if (rawDate instanceof Timestamp) {
								data[i][3] = Config.formatDateForDisplay(
										new java.util.Date(((Timestamp) rawDate).getTime()));
							} else {
								data[i][3] = rawDate != null ? rawDate.toString() : "";
							}

							// Customer name falls back from KundenName to Kunde. If it is still
							// blank or "N/A", Kunde is split at the first comma: "Name, Ort" gives
							// name "Name" and place "Ort". Without a comma the raw text becomes
							// the name and KundenOrt stays the place; empty raw text gives "N/A".
							Object nameObj = row.get("KundenName");
							if (nameObj == null || String.valueOf(nameObj).trim().isEmpty()) {
								nameObj = row.get("Kunde");
							}
							Object ortObj = row.get("KundenOrt");
							String name = nameObj != null ? String.valueOf(nameObj).trim() : "";
							String ort = ortObj != null ? String.valueOf(ortObj).trim() : "";
							if (name.isEmpty() || "N/A".equalsIgnoreCase(name)) {
								Object kundeObj = row.get("Kunde");
								String raw = kundeObj != null ? String.valueOf(kundeObj).trim() : "";
								int komma = raw.indexOf(',');
								if (komma >= 0) {
									name = raw.substring(0, komma).trim();
									ort = raw.substring(komma + 1).trim();
								} else {
									name = raw.isEmpty() ? "N/A" : raw;
								}
							}
							data[i][4] = new KundeZweiZeilenCellValue(name, ort);
							data[i][5] = row.get("Rohstoff");
							data[i][6] = row.get("Verarbeitung");
							data[i][7] = row.get("Filtration");
							// A DeleteStatus that is non-blank and not "active" (any case) is
							// wrapped together with the status text so the badge renderer can show
							// both; otherwise the cell holds only the normalized status string.
							Object statusValue = row.get("Status");
							String statusText = statusValue != null ? statusValue.toString() : "";
							Object deleteRaw = row.get("DeleteStatus");
							String deleteStr = deleteRaw != null ? deleteRaw.toString().trim() : "";
							boolean deleteSichtbar = !deleteStr.isEmpty() && !"active".equalsIgnoreCase(deleteStr);
							if (deleteSichtbar) {
								data[i][8] = new TraceabilityStatusCellValue(
										normalizeStatusDisplay(statusText), deleteStr);
							} else {
								data[i][8] = normalizeStatusDisplay(statusText);
							}
						}

						// Final copies so the event-thread lambda can use them.
						final Object[][] finalData = data;
						final int finalTotal = geladeneGesamtAnzahl;
						// Runs on the event thread and drops the result if a newer load has
						// started.
						SwingUtilities.invokeLater(() -> {
							if (generation != ladeGeneration) {
								return;
							}
							// Refreshes the year list on every applied load; this service call
							// runs on the event thread.
							ladeVerfuegbareJahre();
							gesamtAnzahl = finalTotal;
							// maxPage is the last zero-based page index, never below 0; if
							// tablePageCount gives 3 pages for 250 rows, maxPage is 2.
							int maxPage = Math.max(0, UIUtils.tablePageCount(gesamtAnzahl, SEITEN_GROESSE) - 1);
							if (aktuelleSeite > maxPage) {
								aktuelleSeite = maxPage;
								if (gesamtAnzahl > 0 && finalData.length == 0) {
									loadTraceabilityData(onComplete);
									return;
								}
							}
							applyData(finalData);
							aktualisiereSeitenNavigation();
						});
					} else {
						// An empty page can mean no matches at all or a page index past the end.
						publish("Keine Rückverfolgbarkeitsdaten gefunden");
						SwingUtilities.invokeLater(() -> {
							if (generation != ladeGeneration) {
								return;
							}
							ladeVerfuegbareJahre();
							gesamtAnzahl = geladeneGesamtAnzahl;
							int maxPage = Math.max(0, UIUtils.tablePageCount(gesamtAnzahl, SEITEN_GROESSE) - 1);
							// An empty page with rows still in the total means the page is past
							// the end (for example, rows vanished between loads), so the last
							// existing page is loaded instead of showing the placeholder.
							if (aktuelleSeite > maxPage && gesamtAnzahl > 0) {
								aktuelleSeite = maxPage;
								loadTraceabilityData(onComplete);
								return;
							}
							applyEmptyTable();
							aktualisiereSeitenNavigation();
						});
					}
				} catch (Exception e) {
					LogManager.getInstance().logError("Fehler beim Laden der Rückverfolgbarkeitsdaten", e);
					// Datenbank nicht erreichbar von Abfragefehler unterscheiden
					if (!ProductConfigurationManager.getInstance().isConnectionAvailable() || Config.isDatabaseUnavailableDueToOffline()) {
						publish(Config.getDatabaseUnavailableShortMessage());
						SwingUtilities.invokeLater(() -> {
							if (generation == ladeGeneration) {
								applyDatabaseUnavailable();
							}
						});
					} else {
						publish("Fehler beim Laden der Rückverfolgbarkeitsdaten");
						SwingUtilities.invokeLater(() -> {
							if (generation == ladeGeneration) {
								applyEmptyTable();
							}
						});
					}
				}
				return null;
			}

			@Override
			protected void process(List<String> chunks) {
				for (String msg : chunks) {
					context.logMessage(msg);
				}
			}
		};

		// onComplete is queued only when the worker reaches DONE. The UI updates queued by
		// doInBackground are already ahead of it on the event queue, so it runs after them. The
		// listener then removes itself.
		if (onComplete != null) {
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if ("state".equals(evt.getPropertyName())
							&& SwingWorker.StateValue.DONE == evt.getNewValue()) {
						SwingUtilities.invokeLater(onComplete);
						worker.removePropertyChangeListener(this);
					}
				}
			});
		}
		worker.execute();
	}

	/** Status-Dropdown → Abfrage-Parameter ("Alle" → kein Filter). */
	private String resolveStatusFilter() {
		if (statusFilter == null || statusFilter.getSelectedItem() == null) {
			return null;
		}
		String s = statusFilter.getSelectedItem().toString();
		return FILTER_ALLE.equals(s) ? null : s;
	}

	/**
	 * "Alle", no selection or non-numeric text gives null, which means no year filter.
	 */
	private Integer resolveJahrFilter() {
		if (jahrDropdown == null || jahrDropdown.getSelectedItem() == null) {
			return null;
		}
		String j = jahrDropdown.getSelectedItem().toString();
		if (FILTER_ALLE.equals(j)) {
			return null;
		}
		try {
			return Integer.parseInt(j);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * setModel rebuilds all columns, so widths, chrome, renderers and date hiding are reapplied.
	 * Widths and renderers use view indices and run while all nine columns are still present; the
	 * date column is removed only afterwards.
	 */
	private void showLoadingState() {
		traceabilityTable.setModel(new DefaultTableModel(
				new Object[][] { { "Lade...", "", "", "", "", "", "", "", "" } }, traceabilityTableColumnNamesLoading()));
		setTraceabilityColumnWidths();
		applyTraceabilityTableChrome();
		applyTraceabilityStatusColumnRenderer();
		restoreDatumColumnVisibility();
		showTraceabilityMaintenanceCard(TRACE_CARD_TABLE);
	}

	private void applyData(Object[][] data) {
		// Same sequence as the loading state, with the normal headers.
		traceabilityTable.setModel(new DefaultTableModel(data, traceabilityTableColumnNames()));
		setTraceabilityColumnWidths();
		applyTraceabilityTableChrome();
		applyTraceabilityStatusColumnRenderer();
		restoreDatumColumnVisibility();
		showTraceabilityMaintenanceCard(TRACE_CARD_TABLE);
	}

	private void applyEmptyTable() {
		// Zero rows with the nine headers, so the column setup still applies; the placeholder card
		// is shown instead of the table.
		traceabilityTable.setModel(new DefaultTableModel(new Object[0][9], traceabilityTableColumnNames()));
		setTraceabilityColumnWidths();
		applyTraceabilityTableChrome();
		applyTraceabilityStatusColumnRenderer();
		restoreDatumColumnVisibility();
		UIUtils.applyTableEmptyPlaceholderState(traceEmptyLabel,
				"Keine Rückverfolgbarkeitsdaten für die aktuelle Ansicht.", null);
		showTraceabilityMaintenanceCard(TRACE_CARD_EMPTY);
	}
	
	/**
	 * Zeigt "Datenbank nicht erreichbar" statt "Keine Daten".
	 */
	private void applyDatabaseUnavailable() {
		traceabilityTable.setModel(new DefaultTableModel(new Object[0][9], traceabilityTableColumnNames()));
		setTraceabilityColumnWidths();
		applyTraceabilityTableChrome();
		applyTraceabilityStatusColumnRenderer();
		restoreDatumColumnVisibility();
		// Differs from applyEmptyTable only in the placeholder text.
		UIUtils.applyDatabaseUnavailableEmptyPlaceholder(traceEmptyLabel);
		showTraceabilityMaintenanceCard(TRACE_CARD_EMPTY);
	}

	private void applyTraceabilityTableChrome() {
		UIUtils.applyCatalogTableChrome(traceabilityTable);
		UIUtils.applyUppercaseCatalogTableHeader(traceabilityTable);
		// Keeps the larger of the current height and TRACE_ROW_HEIGHT, so the row height never
		// drops below 48.
		traceabilityTable.setRowHeight(Math.max(traceabilityTable.getRowHeight(), TRACE_ROW_HEIGHT));
		traceabilityTable.setShowGrid(false);
		traceabilityTable.setShowHorizontalLines(true);
		traceabilityTable.setShowVerticalLines(false);
		// Horizontal lines only, with a 1-pixel vertical gap between rows and no gap between
		// columns.
		traceabilityTable.setIntercellSpacing(new Dimension(0, 1));
		traceabilityTable.setGridColor(DesignTokens.COLOR_BORDER);
		applyKundeColumnRenderer();
	}

	/** Kunde/Ort in zwei Zeilen. */
	private void applyKundeColumnRenderer() {
		// Renderer is set on the customer column and also as the default for its value class, so
		// both lookups find it.
		if (traceabilityTable == null || traceabilityTable.getColumnModel().getColumnCount() <= COL_KUNDE) {
			return;
		}
		traceabilityTable.getColumnModel().getColumn(COL_KUNDE)
				.setCellRenderer(new KundeZweiZeilenCellRenderer());
		traceabilityTable.setDefaultRenderer(KundeZweiZeilenCellValue.class, new KundeZweiZeilenCellRenderer());
	}

	private void showTraceabilityMaintenanceCard(String card) {
		if (traceabilityTableCardHost != null) {
			((CardLayout) traceabilityTableCardHost.getLayout()).show(traceabilityTableCardHost, card);
		}
	}

	private void setTraceabilityColumnWidths() {
		// Uses view indices and needs all nine columns; with the date hidden, view index 4 would
		// be Rohstoff, so it must run before restoreDatumColumnVisibility.
		if (traceabilityTable.getColumnModel().getColumnCount() >= 9) {
			traceabilityTable.getColumnModel().getColumn(COL_AUFTRAG).setPreferredWidth(100);
			traceabilityTable.getColumnModel().getColumn(COL_PRODUKTION).setPreferredWidth(80);
			traceabilityTable.getColumnModel().getColumn(COL_CHARGE).setPreferredWidth(100);
			traceabilityTable.getColumnModel().getColumn(COL_DATUM).setPreferredWidth(80);
			traceabilityTable.getColumnModel().getColumn(COL_KUNDE).setPreferredWidth(400);
			traceabilityTable.getColumnModel().getColumn(5).setPreferredWidth(100);
			traceabilityTable.getColumnModel().getColumn(6).setPreferredWidth(120);
			traceabilityTable.getColumnModel().getColumn(7).setPreferredWidth(120);
			traceabilityTable.getColumnModel().getColumn(TRACEABILITY_STATUS_COLUMN).setPreferredWidth(280);
		}
	}

	private void applyTraceabilityStatusColumnRenderer() {
		// Skips when fewer than nine columns exist, for example when the date column is hidden at
		// call time.
		if (traceabilityTable == null || traceabilityTable.getColumnModel().getColumnCount() <= TRACEABILITY_STATUS_COLUMN) {
			return;
		}
		traceabilityTable.getColumnModel().getColumn(TRACEABILITY_STATUS_COLUMN)
				.setCellRenderer(new ProduktionStatusBadgeCellRenderer());
	}

	/** Normalisiert ASCII-Varianten wie Zurueck → Zurück für die Anzeige. */
	private String normalizeStatusDisplay(String value) {
		// Null and empty input are returned as they are; for example "Zurueckgenommen" becomes
		// "Zurückgenommen" and "Rueckruf" becomes "Rückruf".
		if (value == null || value.isEmpty()) {
			return value;
		}
		return value.replace("Zurueck", "Zurück")
				.replace("zurueck", "zurück")
				.replace("Rueck", "Rück")
				.replace("rueck", "rück");
	}

	private JPanel createTraceabilityContentPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Config.getAppContentBgColor());
		panel.setBorder(null);

		panel.add(createFilterBar(), BorderLayout.NORTH);

		// Starts with zero rows and the nine headers until the first load.
		traceabilityTable = new JTable(new Object[0][9], traceabilityTableColumnNames());
		traceabilityTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		traceabilityTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Reacts only to left double-clicks on a row.
				if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				int viewRow = traceabilityTable.rowAtPoint(e.getPoint());
				if (viewRow < 0) {
					return;
				}
				// The auto-created row sorter can reorder rows, so the view row is converted to
				// the model row before reading data.
				traceabilityTable.setRowSelectionInterval(viewRow, viewRow);
				openTraceabilityDetailDialogForModelRow(traceabilityTable.convertRowIndexToModel(viewRow));
			}
		});
		traceabilityTable.setEnabled(true);
		traceabilityTable.setFocusable(true);
		// DefaultTableModel reports Object for every column, so removing the Object editor makes
		// all cells read-only.
		traceabilityTable.setDefaultEditor(Object.class, null);
		traceabilityTable.setBackground(Color.WHITE);
		traceabilityTable.setForeground(Config.getAppTextColor());
		// setModel creates a new sorter each time, so the sort order resets on every load.
		traceabilityTable.setAutoCreateRowSorter(true);

		setTraceabilityColumnWidths();
		applyTraceabilityTableChrome();
		applyTraceabilityStatusColumnRenderer();

		// Captures the date column before any toggle can remove it.
		captureDatumColumn();

		traceabilityScrollPane = new JScrollPane(traceabilityTable);
		traceabilityScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		traceabilityScrollPane.getVerticalScrollBar().setUnitIncrement(96);
		traceabilityScrollPane.getVerticalScrollBar().setBlockIncrement(SEITEN_GROESSE * 4);

		traceabilityTableCardHost = new JPanel(new CardLayout());
		traceabilityTableCardHost.setBackground(Config.getAppContentBgColor());
		traceabilityTableCardHost.add(traceabilityScrollPane, TRACE_CARD_TABLE);
		JPanel traceEmptyCard = new JPanel(new BorderLayout());
		traceEmptyCard.setBackground(Config.getAppContentBgColor());
		traceEmptyLabel = UIUtils.createTableEmptyPlaceholder(
				"Keine Rückverfolgbarkeitsdaten für die aktuelle Ansicht.");
		traceEmptyCard.add(traceEmptyLabel, BorderLayout.CENTER);
		traceabilityTableCardHost.add(traceEmptyCard, TRACE_CARD_EMPTY);

		JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		leftPanel.setOpaque(false);

		// Uses the first selected row. The Prod_ID in model column 1 is cast to Number inside the
		// try, so a non-numeric value ends in the error dialog. The production lookup must return
		// an order ID greater than 0.
		JButton reportButton = UIUtils.createStandardAdminButton("Rückverfolgbarkeitsbericht", 220);
		reportButton.addActionListener(e -> {
			int row = traceabilityTable.getSelectedRow();
			if (row == -1) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Bitte wählen Sie eine Zeile aus der Tabelle aus.", "Keine Auswahl",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			int modelRow = traceabilityTable.convertRowIndexToModel(row);
			Object prodIdObj = traceabilityTable.getModel().getValueAt(modelRow, 1);
			// A row without Prod_ID, such as the loading row, does nothing.
			if (prodIdObj == null)
				return;
			try {
				ProduktionDTO prod = context.getProduktionService().findById(((Number) prodIdObj).longValue());
				if (prod != null && prod.getAuftragId() > 0) {
					actions.showTraceabilityReport((int) prod.getAuftragId());
				} else {
					JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
							"Keine Auftrag-ID für Produktion gefunden.", "Fehler", JOptionPane.ERROR_MESSAGE);
				}
			} catch (Exception ex) {
				context.logMessage("Fehler beim Ermitteln der Auftrag-ID: " + ex.getMessage());
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Fehler beim Ermitteln der Auftrag-ID: " + ex.getMessage(), "Fehler",
						JOptionPane.ERROR_MESSAGE);
			}
		});
		leftPanel.add(reportButton);

		JButton rueckrufButton = UIUtils.createStandardAdminButton("Rückruf", 220);
		rueckrufButton.setToolTipText("Rückruf-Report, Anschreiben und weitere Rückruf-Aktionen");
		rueckrufButton.addActionListener(e -> {
			// Distinct charge IDs of all selected rows. The dialog label shows the single ID, or
			// the count, as in "3 Chargen".
			List<String> chargeIds = getSelectedChargeIds();
			if (chargeIds.isEmpty()) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Bitte wählen Sie mindestens eine Zeile aus der Tabelle aus.", "Keine Auswahl",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			String chargeIdLabel = chargeIds.size() == 1 ? chargeIds.get(0) : chargeIds.size() + " Chargen";
			List<RueckrufDialog.RueckrufOption> options = buildRueckrufOptions(chargeIds);
			RueckrufDialog dialog = new RueckrufDialog(SwingUtilities.getWindowAncestor(this), chargeIdLabel, options);
			dialog.setVisible(true);
		});
		leftPanel.add(rueckrufButton);

		JButton statusButton = UIUtils.createStandardAdminButton("Status prüfen", 200);
		// Status check and return capture below get no row selection from this panel.
		statusButton.addActionListener(e -> actions.showTraceabilityStatus());
		leftPanel.add(statusButton);

		JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		rightPanel.setOpaque(false);

		JButton statusAendernButton = UIUtils.createStandardAdminButton("Rücknahme erfassen", 200);
		statusAendernButton.setToolTipText(
				"Öffnet den Dialog zum Erfassen einer Rücknahme (inkl. Grund, Ursache und Begründung).");
		statusAendernButton.addActionListener(e -> actions.aendereChargeStatus());
		rightPanel.add(statusAendernButton);

		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.setBackground(Config.getAppContentBgColor());
		southPanel.setBorder(BorderFactory.createEmptyBorder(12, 20, 8, 20));
		southPanel.add(leftPanel, BorderLayout.WEST);
		southPanel.add(rightPanel, BorderLayout.EAST);

		JPanel tableWrap = new JPanel(new BorderLayout());
		tableWrap.setBackground(Config.getAppContentBgColor());
		tableWrap.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
		tableWrap.add(traceabilityTableCardHost, BorderLayout.CENTER);

		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.setBackground(Config.getAppContentBgColor());
		centerPanel.add(tableWrap, BorderLayout.CENTER);
		centerPanel.add(southPanel, BorderLayout.SOUTH);
		panel.add(centerPanel, BorderLayout.CENTER);

		// Shows the placeholder card until the first load applies data.
		showTraceabilityMaintenanceCard(TRACE_CARD_EMPTY);
		ladeVerfuegbareJahre();
		return panel;
	}

	private JPanel createFilterBar() {
		JPanel filterPanel = UIUtils.createStandardFilterBarPanel(Config.getAppContentBgColor());

		JPanel filterLeftPanel = new JPanel(UIUtils.createFilterBarFlowLayout(FlowLayout.LEFT));
		filterLeftPanel.setBackground(Config.getAppContentBgColor());
		filterLeftPanel.setOpaque(false);

		suchFeld = new JTextField(18);
		suchFeld.putClientProperty("JTextField.placeholderText", "Auftrag, Los, Kunde, Rohstoff…");
		// Each key release restarts the one-shot timer, so the load starts 350 ms after the last
		// key and resets to the first page.
		searchTimer = new Timer(SEARCH_DELAY_MS, e -> {
			aktuelleSeite = 0;
			loadTraceabilityData();
		});
		searchTimer.setRepeats(false);
		suchFeld.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				searchTimer.restart();
			}
		});

		statusFilter = new JComboBox<>(new String[] { FILTER_ALLE, "Aktiv", "Rückruf", "Zurückgenommen", "Gesperrt" });
		statusFilter.addActionListener(e -> {
			// Skips changes made in code while filterUiUpdating is set; user changes reload from
			// page 0.
			if (filterUiUpdating) {
				return;
			}
			aktuelleSeite = 0;
			loadTraceabilityData();
		});

		jahrDropdown = new JComboBox<>();
		jahrDropdown.addItem(FILTER_ALLE);
		jahrDropdown.addActionListener(e -> {
			if (filterUiUpdating) {
				return;
			}
			aktuelleSeite = 0;
			loadTraceabilityData();
		});

		Font filterFont = Config.getAppTextFont();
		suchFeld.setFont(filterFont);
		statusFilter.setFont(filterFont);
		jahrDropdown.setFont(filterFont);
		ProduktionDialogLayout.applyFilterBarControlHeights(suchFeld, statusFilter, jahrDropdown);
		UIUtils.applyRoundedFilterFieldStyle(suchFeld, statusFilter, jahrDropdown);
		suchFeld.setPreferredSize(new Dimension(220, 36));

		filterLeftPanel.add(UIUtils.createFilterBarLabel("Suche:"));
		filterLeftPanel.add(suchFeld);
		filterLeftPanel.add(UIUtils.createFilterBarLabel("Status:"));
		filterLeftPanel.add(statusFilter);
		filterLeftPanel.add(UIUtils.createFilterBarLabel("Jahr:"));
		filterLeftPanel.add(jahrDropdown);

		btnSeiteZurueck = UIUtils.createTablePageNavButton("‹", "Vorherige Seite");
		UIUtils.applyFilterBarPageNavButtonStyle(btnSeiteZurueck);
		btnSeiteZurueck.addActionListener(e -> {
			// Stays on the first page rather than going below 0.
			if (aktuelleSeite > 0) {
				aktuelleSeite--;
				loadTraceabilityData();
			}
		});

		eintragCountLabel = new JLabel(" ");
		eintragCountLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
		eintragCountLabel.setForeground(DesignTokens.TEXT_SECONDARY);

		btnSeiteWeiter = UIUtils.createTablePageNavButton("›", "Nächste Seite");
		UIUtils.applyFilterBarPageNavButtonStyle(btnSeiteWeiter);
		btnSeiteWeiter.addActionListener(e -> {
			// Advances only while a later page exists according to the last total.
			int seitenAnzahl = UIUtils.tablePageCount(gesamtAnzahl, SEITEN_GROESSE);
			if (aktuelleSeite < seitenAnzahl - 1) {
				aktuelleSeite++;
				loadTraceabilityData();
			}
		});

		filterLeftPanel.add(Box.createHorizontalStrut(8));
		filterLeftPanel.add(btnSeiteZurueck);
		filterLeftPanel.add(eintragCountLabel);
		filterLeftPanel.add(btnSeiteWeiter);
		// Runs with gesamtAnzahl still 0, so the buttons start hidden or disabled until a load
		// sets the total.
		aktualisiereSeitenNavigation();

		filterPanel.add(filterLeftPanel, BorderLayout.WEST);
		UIUtils.lockStandardFilterBarHeight(filterPanel);

		return filterPanel;
	}

	private void ladeVerfuegbareJahre() {
		if (jahrDropdown == null) {
			return;
		}
		// Rebuilds the list and restores the previous selection. filterUiUpdating keeps
		// removeAllItems and addItem from starting loads. On SQLException only "Alle" remains, and
		// the error is logged as a warning.
		Object selected = jahrDropdown.getSelectedItem();
		filterUiUpdating = true;
		try {
			jahrDropdown.removeAllItems();
			jahrDropdown.addItem(FILTER_ALLE);
			try {
				List<Integer> jahre = context.getProduktionService()
						.findeVerfuegbareJahreMitChargen(context.isZeigeGeloeschteArchivierte());
				if (jahre != null) {
					for (Integer j : jahre) {
						if (j != null) {
							jahrDropdown.addItem(String.valueOf(j));
						}
					}
				}
			} catch (SQLException e) {
				LogManager.getInstance().logWarning("Jahre für Traceability-Filter: " + e.getMessage());
			}
			if (selected != null) {
				jahrDropdown.setSelectedItem(selected);
				// If the previous selection is gone, the dropdown falls back to "Alle".
				if (jahrDropdown.getSelectedItem() == null) {
					jahrDropdown.setSelectedItem(FILTER_ALLE);
				}
			}
		} finally {
			filterUiUpdating = false;
		}
	}

	private void captureDatumColumn() {
		if (traceabilityTable == null || traceabilityTable.getColumnModel().getColumnCount() <= COL_DATUM) {
			return;
		}
		// Looks up the current TableColumn for model column 3 through its view position; after a
		// model swap this is a new column object.
		int viewIndex = traceabilityTable.convertColumnIndexToView(COL_DATUM);
		if (viewIndex >= 0) {
			datumSpalte = traceabilityTable.getColumnModel().getColumn(viewIndex);
		}
	}

	private void restoreDatumColumnVisibility() {
		// New models recreate the date column, so a hidden date column is removed again here after
		// every swap.
		captureDatumColumn();
		if (!datumSichtbar && datumSpalte != null && traceabilityTable.convertColumnIndexToView(COL_DATUM) >= 0) {
			traceabilityTable.removeColumn(datumSpalte);
		}
	}
	/**
	 * Blendet die Datumsspalte ein oder aus.
	 * 
	 * @return true wenn die Spalte nun sichtbar ist, false wenn versteckt
	 */
	public boolean toggleDatumSpalte() {
		if (traceabilityTable == null) {
			return datumSichtbar;
		}
		captureDatumColumn();
		if (datumSpalte == null) {
			return datumSichtbar;
		}
		if (datumSichtbar) {
			traceabilityTable.removeColumn(datumSpalte);
			datumSichtbar = false;
		} else {
			// addColumn appends at the end, so moveColumn puts the column back at view index 3, or
			// at the end when fewer columns exist; an invalid move is ignored.
			int insertAt = Math.min(COL_DATUM, traceabilityTable.getColumnCount());
			traceabilityTable.addColumn(datumSpalte);
			try {
				traceabilityTable.moveColumn(traceabilityTable.getColumnCount() - 1, insertAt);
			} catch (IllegalArgumentException ignored) {
			}
			datumSichtbar = true;
		}
		return datumSichtbar;
	}
	
	public boolean isDatumSichtbar() {
		return datumSichtbar;
	}
	
	private void aktualisiereSeitenNavigation() {
		// Updates the page label and shows both arrows only when more than one page exists; each
		// arrow is enabled only if its neighbouring page exists.
		int seitenAnzahl = UIUtils.tablePageCount(gesamtAnzahl, SEITEN_GROESSE);
		boolean mehrereSeiten = seitenAnzahl > 1;
		if (eintragCountLabel != null) {
			eintragCountLabel.setText(
					UIUtils.formatTablePageCountLabel(aktuelleSeite, gesamtAnzahl, SEITEN_GROESSE));
		}
		if (btnSeiteZurueck != null) {
			btnSeiteZurueck.setVisible(mehrereSeiten);
			btnSeiteZurueck.setEnabled(aktuelleSeite > 0);
		}
		if (btnSeiteWeiter != null) {
			btnSeiteWeiter.setVisible(mehrereSeiten);
			btnSeiteWeiter.setEnabled(aktuelleSeite < seitenAnzahl - 1);
		}
	}
	
	private List<RueckrufDialog.RueckrufOption> buildRueckrufOptions(List<String> chargeIds) {
		List<RueckrufDialog.RueckrufOption> list = new ArrayList<>();
		// The report option uses only the first charge, while the letter option gets all selected
		// charges and states their count.
		String firstCharge = chargeIds.get(0);
		list.add(new RueckrufDialog.RueckrufOption("Rückruf-Report",
				"Interne Abnehmerliste (Name, Adresse, Menge, Gebinde, Lieferdatum, Kontakt)",
				() -> actions.showRueckrufReport(firstCharge)));
		list.add(new RueckrufDialog.RueckrufOption("Rückruf-Anschreiben",
				"Status «Rückruf» setzen und Briefe an alle Abnehmer erstellen"
						+ (chargeIds.size() > 1 ? " (" + chargeIds.size() + " Chargen)" : ""),
				() -> actions.showRueckrufAnschreiben(chargeIds)));
		return list;
	}
	/**
	 * Retourniert alle ausgewählten Charge-IDs (COL_CHARGE), ohne Duplikate.
	 */
	public List<String> getSelectedChargeIds() {
		// View rows are converted to model rows before reading COL_CHARGE. Values are trimmed,
		// blanks skipped, and the selection order kept.
		int[] rows = traceabilityTable.getSelectedRows();
		LinkedHashSet<String> ids = new LinkedHashSet<>();
		for (int viewRow : rows) {
			Object chargeIdObj = traceabilityTable.getModel().getValueAt(traceabilityTable.convertRowIndexToModel(viewRow), COL_CHARGE);
			if (chargeIdObj != null && !chargeIdObj.toString().trim().isEmpty()) {
				ids.add(chargeIdObj.toString().trim());
			}
		}
		return new ArrayList<>(ids);
	}
	
	private void openTraceabilityDetailDialogForModelRow(int modelRow) {
		// Ignores out-of-range rows. A missing Prod_ID or a blank charge opens no dialog.
		if (modelRow < 0 || modelRow >= traceabilityTable.getModel().getRowCount()) {
			return;
		}
		Object prodIdObj = traceabilityTable.getModel().getValueAt(modelRow, COL_PRODUKTION);
		Object chargeIdObj = traceabilityTable.getModel().getValueAt(modelRow, COL_CHARGE);
		if (prodIdObj == null || chargeIdObj == null || chargeIdObj.toString().trim().isEmpty()) {
			return;
		}
		// Prod_ID is narrowed to int for the detail dialog.
		int prodId = ((Number) prodIdObj).intValue();
		String chargeId = chargeIdObj.toString().trim();
		actions.openTraceabilityDetailDialog(prodId, chargeId);
	}
	
	public JTable getTraceabilityTable() {
		return traceabilityTable;
	}
}
