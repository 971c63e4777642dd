/*
 * Shows productions with their lot IDs as a paged, filterable table, and lets the user release the
 * checked rows or withdraw their releases. loadChargeData is the central path: it bumps a
 * generation counter and puts a loading row in place, then a SwingWorker loads one page through
 * the context's production service and adds release status. When the cooldown allows, the worker
 * also runs a maintenance pass that fills in missing numbers and reloads the page. Only the newest
 * generation's result is applied on the event thread. Every model swap must be followed by the
 * same renderer, chrome and column-visibility steps, because setModel rebuilds all columns. Filter
 * changes, paging, releases and withdrawals all end in another loadChargeData call, and services,
 * logging and the deleted/archived toggle come from the shared TraceabilityPanelContext.
 */
package gui.panel;

import core.Config;
import core.ProductConfigurationManager;
import core.TraceabilityConfig;
import core.UserManager;
import core.traceability.LosManager;

import dto.LosDTO;
import dto.TraceabilityFreigabeResult;

import gui.DesignTokens;
import gui.component.KundeZweiZeilenCellRenderer;
import gui.component.KundeZweiZeilenCellValue;
import gui.component.ProduktionStatusBadgeCellRenderer;
import gui.component.StatusBadgeTableValue;
import gui.dialog.FreigabeZuruecknahmeDialog;
import gui.util.ProduktionDialogLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import model.AuftragStatus;

import repo.ProduktionRepo;

import service.LosService;
import service.ProduktionsfreigabeService;
import service.TraceabilityAdminService;

import util.LogManager;
import util.LosAnzeige;
import util.UIUtils;

/**
 * Tab „Lose": Übersicht der Lose bzw. Produktionen mit Freigabe und Freigabe-Rücknahme.
 * Services werden über den {@link TraceabilityPanelContext} bezogen.
 */
public class TraceabilityOverviewPanel extends JPanel {
    /**
     * Minimum gap between maintenance runs: 5 * 60 * 1000 = 300000 ms. shouldRunChargeMaintenance
     * compares the time since lastChargeMaintenanceMs against this value.
     */
    private static final long MAINTENANCE_COOLDOWN_MS = 5 * 60 * 1000L;
    /**
     * Rows per page. A page index n loads with offset n * 100, so the third page (index 2) starts
     * at row 200.
     */
    private static final int SEITEN_GROESSE = 100;
    /**
     * Quiet time after the last key release before a search load starts. Each key release restarts
     * the timer, so continuous typing keeps postponing the query.
     */
    private static final int SEARCH_DELAY_MS = 350;
    /**
     * Sentinel entry shared by the release and year combos. getChargePageForCurrentFilter turns it
     * into a null filter argument.
     */
    private static final String FILTER_ALLE = "Alle";
    /**
     * Lower bound for the row height so the two-line customer cell fits. applyChargeTableChrome
     * keeps a larger height if the table already has one.
     */
    private static final int CHARGE_ROW_HEIGHT = 48;

    /**
     * Header text of the release column; it equals the last entry returned by
     * chargeTableColumnNames.
     */
    private static final String COL_FREIGEBEN = "Freigeben";
    /**
     * Model column indexes. They must match the header order in chargeTableColumnNames and the
     * slots filled by buildTableData.
     */
    private static final int COL_CHECK = 0;
    private static final int COL_AUFTRAG = 1;
    private static final int COL_PRODUKTION = 2;
    private static final int COL_KUNDE = 3;
    private static final int COL_VERARBEITUNGSTAG = 4;
    private static final int COL_CHARGE = 5;
    private static final int COL_FREIGEBEN_IX = 6;
    /**
     * Width of every row array and empty model. setColumnWidths does nothing while the column
     * model holds fewer columns than this.
     */
    private static final int COL_COUNT = 7;

    /**
     * Supplies the services, the log sink, the deleted/archived toggle and the detail dialog
     * opener used throughout the panel.
     */
    private final TraceabilityPanelContext context;

    // UI-Komponenten für Chargen-Tab
    private JTable chargeTable;
    /**
     * Wraps chargeTable. It is registered as the table card of chargeTableCardHost and exposed to
     * the parent panel.
     */
    private JScrollPane chargeScrollPane;

    /** Leer-/Tabellen-Umschaltpanel. */
    private static final String CHARGE_CARD_TABLE = "table";

    /**
     * Card names for chargeTableCardHost. The empty card shows chargeEmptyLabel instead of the
     * table.
     */
    private static final String CHARGE_CARD_EMPTY = "empty";

    /**
     * Uses a CardLayout to switch between the scrolled table and the placeholder. It starts on the
     * empty card until the first load finishes.
     */
    private JPanel chargeTableCardHost;

    /**
     * Placeholder text. applyEmptyTable and applyDatabaseUnavailable rewrite it before switching
     * to the empty card.
     */
    private JLabel chargeEmptyLabel;

    // Paginierung Chargen
    private JButton btnSeiteZurueck;
    /**
     * The two paging buttons are hidden by aktualisiereSeitenNavigation whenever there is at most
     * one page.
     */
    private JButton btnSeiteWeiter;
    /** Kompakte Seiten-/Treffer-Info rechts neben den Pfeil-Buttons ({@code UIUtils.formatTablePageCountLabel}). */
    private JLabel eintragCountLabel;

    /**
     * Returns a fresh header array on each call, so every model built from it gets its own copy.
     * The position of each name fixes the meaning of the COL_ indexes.
     */
    private static String[] chargeTableColumnNames() {
        return new String[] { "", "Auftragsnr.", "Produktionsnr.", "Kunde", "Verarbeitungstag", "Los-ID",
        "Freigeben" };
    }

    // Filter Chargen (linke Leiste)
    private JTextField suchFeld;

    /**
     * Offers Alle, Ja and Nein. Any value other than Alle is passed as a string to
     * findeMitChargenPage.
     */
    private JComboBox<String> freigebenFilter;

    /** Jahresfilter Lose (Verarbeitungsjahr). */
    private JComboBox<String> jahrDropdown;

    /** Debounce fuer Suchfeld-Tastendruecke (siehe {@link #SEARCH_DELAY_MS}). */
    private javax.swing.Timer searchTimer;

    /** Gespeicherte Spalte „Verarbeitungstag" – bleibt nach jedem Tabellen-Rebuild erhalten. */
    private TableColumn verarbeitungstagSpalte;

    /**
     * The user's hide/show choice for the processing-day column. It is reapplied by
     * restoreVerarbeitungstagColumnVisibility after every model swap.
     */
    private boolean verarbeitungstagSichtbar = true;

    /**
     * Zero-based page index. It is reset to 0 by filter changes, by search and by a change of the
     * deleted/archived toggle.
     */
    private int aktuelleSeite = 0;

    /**
     * Total matching rows from the last completed load. The page count, the forward button and the
     * count label all derive from it.
     */
    private int gesamtAnzahl = 0;

    /**
     * Null before the first load, so the first call always resets to page 0. After that, a flip of
     * the deleted/archived toggle also resets the page.
     */
    private Boolean lastIncludeDeleted = null;

    /** Zeitpunkt der letzten Wartung (Nummern-Backfill); verhindert eine Wartung bei jedem Seitenwechsel. */
    private volatile long lastChargeMaintenanceMs = 0L;

    /**
     * Set by the worker that starts maintenance and cleared in its finally block. It is volatile
     * because it is written on worker threads and read by later workers.
     */
    private volatile boolean chargeMaintenanceRunning = false;

    /** Nummer des zuletzt gestarteten Ladevorgangs; ältere Ergebnisse werden verworfen. */
    private int chargeLoadGeneration = 0;

    /**
     * Konstruktor: Chargen-Panel mit Kontext.
     *
     * @param context Shared State des aufnehmenden {@link TraceabilityPanel}
     */
    public TraceabilityOverviewPanel(TraceabilityPanelContext context) {
        // The context must be stored before createChargeDisplayPanel runs, because that method
        // loads the year list through it.
        this.context = context;

        setLayout(new BorderLayout());
        setBackground(Config.getAppContentBgColor());
        setBorder(null);

        // Builds the table, so chargeTable is non-null once construction has finished.
        add(createChargeDisplayPanel(), BorderLayout.CENTER);
    }

    /**
     * Lädt Chargen-Daten aus der Datenbank asynchron mit Pagination.
     */
    public void loadChargeData() {
        loadChargeData(null);
    }

    /**
     * Lädt Chargen-Daten asynchron; führt anschließend Nummern-Backfill nur bei abgelaufenem Cooldown aus.
     *
     * @param onComplete optional UI-Callback nach Abschluss (z. B. Soft-Refresh im Parent-Panel)
     */
    public void loadChargeData(final Runnable onComplete) {
        // Calls that arrive before the table exists still get their callback, posted to the event
        // thread, so callers waiting on it are not left hanging.
        if (chargeTable == null) {
            if (onComplete != null) {
                SwingUtilities.invokeLater(onComplete);
            }
            return;
        }

        // Reads the deleted/archived toggle from the shared context. A different value from the
        // previous load means the page index no longer fits the new result set.
        boolean includeDeleted = context.isZeigeGeloeschteArchivierte();
        if (lastIncludeDeleted == null || lastIncludeDeleted != includeDeleted) {
            aktuelleSeite = 0;
            lastIncludeDeleted = includeDeleted;
        }

        // Guards against a negative page index. Page 3 (index 3) gives offset 300 and limit 100.
        final int pageIndex = Math.max(0, aktuelleSeite);
        final int offset = pageIndex * SEITEN_GROESSE;
        final int limit = SEITEN_GROESSE;

        // Every event-thread update below compares its captured generation with the current one.
        // For example, if the user pages twice quickly, loads 5 and 6 run at once, and when load 5
        // finishes late its result is dropped because the counter already reads 6.
        final int generation = ++chargeLoadGeneration;
        // Runs on the calling thread before the worker starts, so the "Lade..." row appears at
        // once.
        showLoadingState();

        SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
            // Total count as seen by this worker. It is overwritten by each re-query after
            // maintenance, so the value handed to the event thread matches the rows shown.
            private int geladeneGesamtAnzahl = 0;

            @Override
            protected Void doInBackground() throws Exception {
                try {
                    // Without a connection, the load publishes an offline or unreachable message
                    // and shows the database-unavailable placeholder, without querying.
                    if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                        publish(Config.isDatabaseUnavailableDueToOffline()
                        ? "Offline – keine Internetverbindung"
                        : "Datenbank nicht erreichbar");
                        SwingUtilities.invokeLater(() -> {
                            if (generation == chargeLoadGeneration) {
                                applyDatabaseUnavailable();
                            }
                        });
                        return null;
                    }

                    publish("Lade Chargen-Daten aus der Datenbank...");
                    // First query for the requested page with the current filter widgets. It may
                    // be repeated below after maintenance changed numbers.
                    ProduktionRepo.ProduktionPage page = getChargePageForCurrentFilter(limit, offset);
                    geladeneGesamtAnzahl = page.totalCount();
                    List<Map<String, Object>> chargeData = page.rows();

                    // For an empty page, only the total count is applied. No release lookup or
                    // maintenance runs in this case.
                    if (chargeData == null || chargeData.isEmpty()) {
                        publish("Keine Chargen-Daten in der Datenbank gefunden");
                        SwingUtilities.invokeLater(() -> {
                            if (generation != chargeLoadGeneration) {
                                return;
                            }
                            gesamtAnzahl = geladeneGesamtAnzahl;
                            // maxPage is the last zero-based page index. It is 0 when there are no
                            // rows.
                            int maxPage =
                                    Math.max(0, UIUtils.tablePageCount(gesamtAnzahl, SEITEN_GROESSE) - 1);
                            // The page can run past the end when the total shrank, for example
                            // after deletions or a narrower filter. The page then jumps to the
                            // last index and loads again with the same callback. With a total of 0
                            // the empty placeholder is shown instead.
                            if (aktuelleSeite > maxPage && gesamtAnzahl > 0) {
                                aktuelleSeite = maxPage;
                                loadChargeData(onComplete);
                                return;
                            }
                            applyEmptyTable();
                            aktualisiereSeitenNavigation();
                        });
                        return null;
                    }

                    // Release status is fetched in one batch for all Prod_IDs on the page and
                    // merged into the row arrays.
                    Map<Long, Boolean> freigabeMap = loadFreigabeMap(chargeData);
                    Object[][] data = buildTableData(chargeData, freigabeMap);
                    publish("Chargen-Daten erfolgreich geladen: " + chargeData.size() + " von "
                            + geladeneGesamtAnzahl + " Einträgen");

                    // Marking the pass as running and stamping the time before the work starts
                    // makes overlapping loads skip maintenance. The cooldown counts from the start
                    // even if the pass later throws.
                    boolean runMaintenance = shouldRunChargeMaintenance();
                    if (runMaintenance) {
                        chargeMaintenanceRunning = true;
                        lastChargeMaintenanceMs = System.currentTimeMillis();
                    }

                    // Charge numbers are assigned only when both configuration switches are on.
                    // Lot numbers below do not depend on them.
                    if (runMaintenance && TraceabilityConfig.isChargeAutoGenerateEnabled()
                            && TraceabilityConfig.isAssignExistingEnabled()) {
                        publish("Prüfe auf fehlende Chargennummern im Hintergrund...");
                        // When numbers were assigned, the page is queried again so the new IDs
                        // appear. If that re-query comes back empty, the earlier rows stay in
                        // data.
                        int assignedCount = LosManager.assignChargeNumbersToExistingMainDatabases();
                        if (assignedCount > 0) {
                            publish("Automatisch " + assignedCount
                                    + " Chargennummern zugewiesen - aktualisiere Tabelle...");
                            ProduktionRepo.ProduktionPage updatedPage = getChargePageForCurrentFilter(limit, offset);
                            geladeneGesamtAnzahl = updatedPage.totalCount();
                            List<Map<String, Object>> updated = updatedPage.rows();
                            if (updated != null && !updated.isEmpty()) {
                                Map<Long, Boolean> updatedFreigabe = loadFreigabeMap(updated);
                                data = buildTableData(updated, updatedFreigabe);
                            }
                        }
                    }

                    // Missing lot numbers are generated on every maintenance run, followed by the
                    // same re-query-and-rebuild step when any were created.
                    int losnummernGenerated = 0;
                    if (runMaintenance) {
                        publish("Prüfe auf fehlende Losnummern im Hintergrund...");
                        losnummernGenerated = LosManager.generateMissingLosnummern();
                    }
                    if (runMaintenance && losnummernGenerated > 0) {
                        publish("Automatisch " + losnummernGenerated
                                + " Losnummern generiert - aktualisiere Tabelle...");
                        ProduktionRepo.ProduktionPage updatedPage = getChargePageForCurrentFilter(limit, offset);
                        geladeneGesamtAnzahl = updatedPage.totalCount();
                        List<Map<String, Object>> updated = updatedPage.rows();
                        if (updated != null && !updated.isEmpty()) {
                            Map<Long, Boolean> updatedFreigabe = loadFreigabeMap(updated);
                            data = buildTableData(updated, updatedFreigabe);
                        }
                    }

                    if (!runMaintenance) {
                        publish("Wartung übersprungen (Cooldown aktiv) – Datenanzeige bleibt aktuell.");
                    }

                    // Copies for the lambda. data and geladeneGesamtAnzahl may have been replaced
                    // by the maintenance re-queries.
                    final Object[][] finalData = data;
                    final int finalTotal = geladeneGesamtAnzahl;
                    SwingUtilities.invokeLater(() -> {
                        if (generation != chargeLoadGeneration) {
                            return;
                        }
                        // Refreshes the year list after each successful load. Its filterUiUpdating
                        // guard keeps the repopulation from firing another load.
                        ladeVerfuegbareJahre();
                        gesamtAnzahl = finalTotal;
                        int maxPage = Math.max(0, UIUtils.tablePageCount(gesamtAnzahl, SEITEN_GROESSE) - 1);
                        // If the page index lies beyond the new total, it is clamped. A reload
                        // happens only when no rows came back; otherwise the rows already fetched
                        // are shown under the clamped index.
                        if (aktuelleSeite > maxPage) {
                            aktuelleSeite = maxPage;
                            if (gesamtAnzahl > 0 && (finalData == null || finalData.length == 0)) {
                                loadChargeData(onComplete);
                                return;
                            }
                        }
                        applyDataToTable(finalData);
                        aktualisiereSeitenNavigation();
                    });

                } catch (Exception e) {
                    // While a connection still exists and the app is not offline, the error is
                    // logged and an empty table is shown. Otherwise the database-unavailable
                    // placeholder is used.
                    if (ProductConfigurationManager.getInstance().isConnectionAvailable()
                            && !Config.isDatabaseUnavailableDueToOffline()) {
                        publish("Fehler beim Laden der Chargen-Daten: " + e.getMessage());
                        SwingUtilities.invokeLater(() -> {
                            if (generation == chargeLoadGeneration) {
                                applyEmptyTable();
                            }
                        });
                    } else {
                        publish(Config.getDatabaseUnavailableShortMessage());
                        SwingUtilities.invokeLater(() -> {
                            if (generation == chargeLoadGeneration) {
                                applyDatabaseUnavailable();
                            }
                        });
                    }
                } finally {
                    // Runs on every exit path of the worker, including the early returns and
                    // failures.
                    chargeMaintenanceRunning = false;
                }
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String msg : chunks) {
                    context.logMessage(msg);
                }
            }

            @Override
            protected void done() {
                if (onComplete != null) {
                    SwingUtilities.invokeLater(onComplete);
                }
            }
        };
        worker.execute();
    }

    /**
     * Search text goes through as typed. The release filter becomes null for Alle, and the year
     * becomes an Integer, or null for Alle or text that does not parse. The deleted/archived flag
     * is read from the context again, together with the caller's limit and offset.
     */
    private ProduktionRepo.ProduktionPage getChargePageForCurrentFilter(int limit, int offset) throws SQLException {
        String search = suchFeld != null ? suchFeld.getText() : null;
        String freigeben = null;
        if (freigebenFilter != null && freigebenFilter.getSelectedItem() != null) {
            freigeben = freigebenFilter.getSelectedItem().toString();
            if (FILTER_ALLE.equals(freigeben)) {
                freigeben = null;
            }
        }
        Integer jahr = null;
        if (jahrDropdown != null && jahrDropdown.getSelectedItem() != null) {
            String j = jahrDropdown.getSelectedItem().toString();
            if (!FILTER_ALLE.equals(j)) {
                try {
                    jahr = Integer.parseInt(j);
                } catch (NumberFormatException ignored) {
                    jahr = null;
                }
            }
        }
        return context.getProduktionService().findeMitChargenPage(
                context.isZeigeGeloeschteArchivierte(), limit, offset, search, freigeben, jahr);
    }

    /**
     * Rows without Prod_ID are left out of the lookup, and an empty ID list returns an empty map
     * without calling the service. On failure the empty map makes every row count as not released,
     * unless its order status protects it.
     */
    private Map<Long, Boolean> loadFreigabeMap(List<Map<String, Object>> chargeData) {
        List<Long> prodIds = new ArrayList<>();
        for (Map<String, Object> row : chargeData) {
            Object prodIdObj = row.get("Prod_ID");
            if (prodIdObj != null) {
                prodIds.add(((Number) prodIdObj).longValue());
            }
        }

        if (prodIds.isEmpty()) {
            return Collections.emptyMap();
        }

        try {
            return context.getProduktionsfreigabeService().getFreigabeStatusByProdIds(prodIds);
        } catch (Exception e) {
            LogManager.getInstance().logWarning("Fehler beim Laden der Freigabe-Daten: " + e.getMessage());
            return new HashMap<>();
        }
    }

    /**
     * Baut Tabellendaten für die Anzeige aus den geladenen Zeilen und dem Freigabe-Status.
     */
    private Object[][] buildTableData(List<Map<String, Object>> chargeData, Map<Long, Boolean> freigabeMap) {
        // Produces one seven-slot array per loaded row, in COL_ order, for
        // createEditableCheckboxModel.
        Object[][] data = new Object[chargeData.size()][COL_COUNT];

        for (int i = 0; i < chargeData.size(); i++) {
            Map<String, Object> row = chargeData.get(i);
            // Stored as Long. The same value is the key into freigabeMap and is what
            // collectSelectedProdIds and the double-click handler read back.
            Long prodId = ((Number) row.get("Prod_ID")).longValue();

            // Hauptauftrag_ID, Fallback auf Auftrag_ID
            Object auftragsNrObj = row.get("Hauptauftrag_ID");
            if (auftragsNrObj == null || String.valueOf(auftragsNrObj).trim().isEmpty()) {
                auftragsNrObj = row.get("Auftrag_ID");
            }

            // Checkboxes start unchecked on every load, so a selection does not survive paging,
            // filtering or a refresh.
            data[i][COL_CHECK] = false;
            // Blank order numbers are shown as "N/A".
            data[i][COL_AUFTRAG] = (auftragsNrObj != null && !String.valueOf(auftragsNrObj).trim().isEmpty())
                    ? auftragsNrObj : "N/A";
            data[i][COL_PRODUKTION] = prodId;
            // The name comes from KundenName, or from Kunde when that is blank. If it is still
            // blank or "N/A", Kunde is split at its first comma: "Alpha, Nordstadt" gives name
            // "Alpha" and place "Nordstadt". Without a comma the whole text is the name and
            // KundenOrt is kept.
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
            data[i][COL_KUNDE] = new KundeZweiZeilenCellValue(name, ort);
            // A java.sql.Date is formatted directly, and a Timestamp is first turned into a
            // java.util.Date. Any other value, including null, is stored unchanged.
            Object rawDate = row.get("Produktionsdatum");
            if (rawDate instanceof Date) {
                data[i][COL_VERARBEITUNGSTAG] = Config.formatDateForDisplay((Date) rawDate);
            } else if (rawDate instanceof Timestamp) {
                data[i][COL_VERARBEITUNGSTAG] =
                        Config.formatDateForDisplay(new java.util.Date(((Timestamp) rawDate).getTime()));
            } else {
                data[i][COL_VERARBEITUNGSTAG] = rawDate;
            }
            // Lot IDs are shown with the display prefix from LosAnzeige.mitPrefix. The
            // double-click handler removes it again with ohnePrefix.
            Object losId = row.get("Los_ID");
            data[i][COL_CHARGE] = (losId != null && !losId.toString().trim().isEmpty())
                    ? LosAnzeige.mitPrefix(losId.toString())
                    : "N/A";
            // freigabeMap.get yields null for IDs the service did not report;
            // buildFreigebenCellValue treats that as not released.
            data[i][COL_FREIGEBEN_IX] = buildFreigebenCellValue(row, freigabeMap.get(prodId));
        }

        return data;
    }

    /**
     * Checks in order: deleted, archived, then released or write-protected by order status ("Ja"),
     * else "Nein". A production that was never released but has a write-protecting status still
     * shows "Ja", with the status label in the tooltip.
     */
    private static Object buildFreigebenCellValue(Map<String, Object> row, Boolean freigegeben) {
        Object delObj = row.get("DeleteStatus");
        String deleteRaw = delObj != null ? delObj.toString().trim() : "";
        if ("deleted".equalsIgnoreCase(deleteRaw)) {
            return new StatusBadgeTableValue("Gelöscht", StatusBadgeTableValue.Semantic.NEUTRAL,
                    "Produktion ist gelöscht (DeleteStatus: deleted)");
        }
        if ("archived".equalsIgnoreCase(deleteRaw)) {
            return new StatusBadgeTableValue("Archiviert", StatusBadgeTableValue.Semantic.NEUTRAL,
                    "Produktion ist archiviert (DeleteStatus: archived)");
        }

        // Treats a missing map entry the same as an explicit false.
        boolean freigabe = freigegeben != null && freigegeben;
        Object auftragStatusObj = row.get("Auftrag_Status");
        String auftragStatusRaw = auftragStatusObj != null ? auftragStatusObj.toString() : null;
        // Only the raw status text decides write protection. The label for the tooltip is resolved
        // only in the branches that need it.
        boolean statusSchutz = AuftragStatus.istSchreibgeschuetzt(auftragStatusRaw);
        boolean freigeben = freigabe || statusSchutz;

        if (freigeben) {
            String tip;
            if (freigabe && statusSchutz) {
                AuftragStatus st = AuftragStatus.fromDbValue(auftragStatusRaw);
                tip = "Freigegeben (Freigabe und Status «" + st.label() + "»)";
            } else if (statusSchutz) {
                AuftragStatus st = AuftragStatus.fromDbValue(auftragStatusRaw);
                tip = "Schreibschutz über Status «" + st.label() + "» (abgeschlossen oder verrechnet)";
            } else {
                tip = "Freigegeben — vor Änderungen geschützt, sobald die Rückverfolgbarkeit vollständig ist";
            }
            return new StatusBadgeTableValue("Ja", StatusBadgeTableValue.Semantic.SUCCESS, tip);
        }
        return new StatusBadgeTableValue("Nein", StatusBadgeTableValue.Semantic.WARNING, "Noch nicht freigegeben");
    }

    /**
     * Zeigt Lade-Status in der Tabelle an.
     */
    private void showLoadingState() {
        // The placeholder row puts "Lade..." in the order column and leaves Produktionsnr. empty,
        // so the double-click handler returns early on it.
        DefaultTableModel loadingModel =
                createEditableCheckboxModel(new Object[][] { { false, "Lade...", "", "", "", "", "" } },
                        chargeTableColumnNames());
        // Each setModel rebuilds the columns, so the checkbox setup, release renderer, chrome and
        // hidden-column state must all be reapplied in this order.
        chargeTable.setModel(loadingModel);
        configureCheckboxColumn();
        applyFreigebenColumnRenderer();
        applyChargeTableChrome();
        restoreVerarbeitungstagColumnVisibility();
        showChargeTableCard(CHARGE_CARD_TABLE);
    }

    /**
     * Does nothing until the card host exists.
     */
    private void showChargeTableCard(String card) {
        if (chargeTableCardHost != null) {
            ((CardLayout) chargeTableCardHost.getLayout()).show(chargeTableCardHost, card);
        }
    }

    /**
     * Wendet Daten auf die Tabelle an.
     */
    private void applyDataToTable(Object[][] data) {
        // The only model swap that also sets column widths. The loading and empty variants keep
        // the default widths.
        DefaultTableModel model = createEditableCheckboxModel(data, chargeTableColumnNames());
        chargeTable.setModel(model);
        configureCheckboxColumn();
        applyFreigebenColumnRenderer();
        setColumnWidths();
        applyChargeTableChrome();
        restoreVerarbeitungstagColumnVisibility();
        showChargeTableCard(CHARGE_CARD_TABLE);
    }

    private void applyEmptyTable() {
        DefaultTableModel model = createEditableCheckboxModel(new Object[0][COL_COUNT], chargeTableColumnNames());
        chargeTable.setModel(model);
        configureCheckboxColumn();
        applyFreigebenColumnRenderer();
        applyChargeTableChrome();
        restoreVerarbeitungstagColumnVisibility();
        // Restores the normal empty text. applyDatabaseUnavailable writes a different text into
        // the same label.
        UIUtils.applyTableEmptyPlaceholderState(chargeEmptyLabel, "Keine Lose für die aktuelle Ansicht.", null);
        showChargeTableCard(CHARGE_CARD_EMPTY);
    }

    private void applyDatabaseUnavailable() {
        DefaultTableModel model = createEditableCheckboxModel(new Object[0][COL_COUNT], chargeTableColumnNames());
        chargeTable.setModel(model);
        configureCheckboxColumn();
        applyFreigebenColumnRenderer();
        applyChargeTableChrome();
        restoreVerarbeitungstagColumnVisibility();
        UIUtils.applyDatabaseUnavailableEmptyPlaceholder(chargeEmptyLabel);
        showChargeTableCard(CHARGE_CARD_EMPTY);
    }

    /**
     * After a model swap the processing-day column is a new object, so it is captured again. If
     * the user had hidden it, it is removed, but only while it is actually present in the view.
     */
    private void restoreVerarbeitungstagColumnVisibility() {
        captureVerarbeitungstagColumn();
        if (!verarbeitungstagSichtbar && verarbeitungstagSpalte != null
                && chargeTable.convertColumnIndexToView(COL_VERARBEITUNGSTAG) >= 0) {
            chargeTable.removeColumn(verarbeitungstagSpalte);
        }
    }

    /** Einheitliche Tabellenoptik (Zeilenlinien, keine Full-Grid-Rahmen). */
    private void applyChargeTableChrome() {
        UIUtils.applyCatalogTableChrome(chargeTable);
        UIUtils.applyUppercaseCatalogTableHeader(chargeTable);
        // Keeps whichever is larger, the current height or 48.
        chargeTable.setRowHeight(Math.max(chargeTable.getRowHeight(), CHARGE_ROW_HEIGHT));
        chargeTable.setShowGrid(false);
        chargeTable.setShowHorizontalLines(true);
        chargeTable.setShowVerticalLines(false);
        chargeTable.setIntercellSpacing(new Dimension(0, 1));
        chargeTable.setGridColor(DesignTokens.COLOR_BORDER);
        // Reattached here because each model swap drops the renderer set on the old column.
        applyKundeColumnRenderer();
    }

    /**
     * Only the checkbox column is editable. Declaring Boolean gives checkbox editing, and the
     * customer class matches the default renderer registered in applyKundeColumnRenderer. Every
     * other column is declared as String.
     */
    private DefaultTableModel createEditableCheckboxModel(Object[][] data, String[] columnNames) {
        return new DefaultTableModel(data, columnNames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == COL_CHECK;
            }

            @Override
            public Class<?> getColumnClass(int column) {
                if (column == COL_CHECK) {
                    return Boolean.class;
                }
                if (column == COL_FREIGEBEN_IX) {
                    return Object.class;
                }
                if (column == COL_KUNDE) {
                    return KundeZweiZeilenCellValue.class;
                }
                return String.class;
            }
        };
    }

    /**
     * Addresses the column by view position. It runs before
     * restoreVerarbeitungstagColumnVisibility, while view and model order still match. With fewer
     * columns than the index it does nothing.
     */
    private void applyFreigebenColumnRenderer() {
        if (chargeTable == null || chargeTable.getColumnModel().getColumnCount() <= COL_FREIGEBEN_IX) {
            return;
        }
        chargeTable.getColumnModel().getColumn(COL_FREIGEBEN_IX).setCellRenderer(new ProduktionStatusBadgeCellRenderer());
    }

    /**
     * Sets the renderer both on the column and as the class default, so the cell still renders
     * after columns are rebuilt or moved.
     */
    private void applyKundeColumnRenderer() {
        if (chargeTable == null || chargeTable.getColumnModel().getColumnCount() <= COL_KUNDE) {
            return;
        }
        chargeTable.getColumnModel().getColumn(COL_KUNDE).setCellRenderer(new KundeZweiZeilenCellRenderer());
        chargeTable.setDefaultRenderer(KundeZweiZeilenCellValue.class, new KundeZweiZeilenCellRenderer());
    }

    /**
     * While a pass is running the answer is false. Otherwise the time since the last start must be
     * at least 300000 ms: a start at t blocks until t + 300000. The initial timestamp 0 lets the
     * first load run maintenance.
     */
    private boolean shouldRunChargeMaintenance() {
        long now = System.currentTimeMillis();
        if (chargeMaintenanceRunning) {
            return false;
        }
        return now - lastChargeMaintenanceMs >= MAINTENANCE_COOLDOWN_MS;
    }

    /**
     * Panel für Chargen-Anzeige erstellen.
     */
    private JPanel createChargeDisplayPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // Builds the filter bar first, so jahrDropdown exists when ladeVerfuegbareJahre is called
        // at the end of this method.
        panel.add(createFilterBar(), BorderLayout.NORTH);

        // Tabelle mit Checkbox-Spalten initialisieren
        String[] columnNames = chargeTableColumnNames();

        // Initial leeres Datenarray, um Spaltenüberschriften anzuzeigen
        DefaultTableModel chargeTableModel = new DefaultTableModel(new Object[0][COL_COUNT], columnNames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return column == COL_CHECK; // Nur Checkbox-Spalte ist bearbeitbar
            }

            @Override
            public Class<?> getColumnClass(int column) {
                if (column == COL_CHECK) {
                    return Boolean.class;
                }
                if (column == COL_FREIGEBEN_IX) {
                    return Object.class;
                }
                if (column == COL_KUNDE) {
                    return KundeZweiZeilenCellValue.class;
                }
                return String.class;
            }
        };
        // Starts with an empty model that shows only the headers, until the first load replaces
        // it.
        chargeTable = new JTable(chargeTableModel);

        // Checkbox-Spalte konfigurieren
        configureCheckboxColumn();
        applyFreigebenColumnRenderer();
        // Row selection is separate from the checkboxes. Release and withdrawal act only on
        // checked rows.
        chargeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        chargeTable.setBackground(Color.WHITE);
        chargeTable.setForeground(Config.getAppTextColor());

        // Spaltenbreiten setzen
        setColumnWidths();
        // With auto-created sorters, each setModel installs a new row sorter, so each load starts
        // unsorted. Row indexes must therefore be converted between view and model.
        chargeTable.setAutoCreateRowSorter(true);

        applyChargeTableChrome();
        // Takes the initial processing-day column so the toggle has a column object before the
        // first load.
        captureVerarbeitungstagColumn();

        chargeTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only left double-clicks on a row open the detail dialog.
                if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                int viewRow = chargeTable.rowAtPoint(e.getPoint());
                if (viewRow < 0) {
                    return;
                }
                // Ends a pending checkbox edit so the model value is settled before it is read.
                if (chargeTable.isEditing()) {
                    chargeTable.getCellEditor().stopCellEditing();
                }
                // Converts to the model row because sorting can reorder the view. The bounds check
                // covers clicks landing while a new model is being installed.
                int modelRow = chargeTable.convertRowIndexToModel(viewRow);
                TableModel m = chargeTable.getModel();
                if (modelRow < 0 || modelRow >= m.getRowCount()) {
                    return;
                }
                Object prodObj = m.getValueAt(modelRow, COL_PRODUKTION);
                if (prodObj == null) {
                    return;
                }
                String prodStr = prodObj.toString().trim();
                if (prodStr.isEmpty() || "Lade...".equals(prodStr)) {
                    return;
                }
                int prodId;
                // Loaded rows hold a Number here. Text is parsed as a fallback, and anything
                // unparsable is ignored.
                if (prodObj instanceof Number) {
                    prodId = ((Number) prodObj).intValue();
                } else {
                    try {
                        prodId = Integer.parseInt(prodStr);
                    } catch (NumberFormatException ex) {
                        return;
                    }
                }
                // Removes the display prefix. When no lot ID is shown, the lot of the first LosDTO
                // found for the production is used. Lookup errors are only logged, and the user
                // then gets the no-lot-ID message.
                Object chargeObj = m.getValueAt(modelRow, COL_CHARGE);
                String chargeId = LosAnzeige.ohnePrefix(chargeObj != null ? chargeObj.toString() : "");
                if (chargeId.isEmpty() || "N/A".equalsIgnoreCase(chargeId)) {
                    try {
                        LosService cs = new LosService();
                        List<LosDTO> chargen = cs.findByProduktion(prodId);
                        if (chargen != null && !chargen.isEmpty() && chargen.get(0).getLosId() != null) {
                            chargeId = chargen.get(0).getLosId().trim();
                        }
                    } catch (Exception ex) {
                        LogManager.getInstance().logWarning("Charge zu Prod " + prodId + ": " + ex.getMessage());
                    }
                }
                if (chargeId == null || chargeId.isEmpty()) {
                    JOptionPane.showMessageDialog(TraceabilityOverviewPanel.this,
                            "Für diese Produktion ist keine Los-ID hinterlegt.", "Keine Los-ID",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                // Selects the clicked row so it stays visibly marked while the detail dialog is
                // open.
                chargeTable.setRowSelectionInterval(viewRow, viewRow);
                context.openTraceabilityDetailDialog(prodId, chargeId);
            }
        });

        chargeScrollPane = new JScrollPane(chargeTable);
        chargeScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // Scroll steps of 96 px per unit and 400 px per block, sized for the 48 px rows.
        chargeScrollPane.getVerticalScrollBar().setUnitIncrement(96);
        chargeScrollPane.getVerticalScrollBar().setBlockIncrement(400);

        chargeTableCardHost = new JPanel(new CardLayout());
        chargeTableCardHost.setBackground(Config.getAppContentBgColor());
        chargeTableCardHost.add(chargeScrollPane, CHARGE_CARD_TABLE);
        JPanel chargeEmptyCard = new JPanel(new BorderLayout());
        chargeEmptyCard.setBackground(Config.getAppContentBgColor());
        chargeEmptyLabel = UIUtils.createTableEmptyPlaceholder("Keine Lose für die aktuelle Ansicht.");
        chargeEmptyCard.add(chargeEmptyLabel, BorderLayout.CENTER);
        chargeTableCardHost.add(chargeEmptyCard, CHARGE_CARD_EMPTY);

        // Sets or clears the checkbox of every row in the current model, which means the current
        // page only.
        JCheckBox alleAuswaehlenCheckBox = new JCheckBox("Alle auswählen");
        alleAuswaehlenCheckBox.setFont(Config.getAppTextFont());
        alleAuswaehlenCheckBox.setForeground(Config.getAppTextColor());
        alleAuswaehlenCheckBox.setOpaque(false);
        alleAuswaehlenCheckBox.setToolTipText("Alle Einträge auf der aktuellen Seite auswählen");
        alleAuswaehlenCheckBox.addActionListener(e -> {
            boolean selected = alleAuswaehlenCheckBox.isSelected();
            DefaultTableModel m = (DefaultTableModel) chargeTable.getModel();
            for (int i = 0; i < m.getRowCount(); i++) {
                m.setValueAt(selected, i, COL_CHECK);
            }
        });

        // Both actions read the checkbox column, not the row selection.
        JButton freigebenButton = createAdminButton("Ausgewählte freigeben", true);
        freigebenButton.addActionListener(e -> freigebeAusgewaehlte());

        JButton freigabeZuruecknehmenButton = createAdminButton("Freigabe zurücknehmen", false);
        freigabeZuruecknehmenButton.addActionListener(e -> freigabeZuruecknehmen());

        JPanel actionsRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actionsRight.setOpaque(false);
        actionsRight.add(freigebenButton);
        actionsRight.add(freigabeZuruecknehmenButton);

        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.setBackground(Config.getAppContentBgColor());
        southPanel.setBorder(BorderFactory.createEmptyBorder(12, 20, 8, 20));
        southPanel.add(alleAuswaehlenCheckBox, BorderLayout.WEST);
        southPanel.add(actionsRight, BorderLayout.EAST);

        JPanel tableWrap = new JPanel(new BorderLayout());
        tableWrap.setBackground(Config.getAppContentBgColor());
        tableWrap.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
        tableWrap.add(chargeTableCardHost, BorderLayout.CENTER);

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBackground(Config.getAppContentBgColor());
        centerPanel.add(tableWrap, BorderLayout.CENTER);
        centerPanel.add(southPanel, BorderLayout.SOUTH);

        panel.add(centerPanel, BorderLayout.CENTER);
        // Shows the placeholder until the first load swaps in the table card.
        showChargeTableCard(CHARGE_CARD_EMPTY);
        // Fills the year combo once at construction. Each successful load refreshes it again.
        ladeVerfuegbareJahre();

        return panel;
    }

    private JPanel createFilterBar() {
        JPanel filterPanel = UIUtils.createStandardFilterBarPanel(Config.getAppContentBgColor());

        FlowLayout filterLeftLayout = UIUtils.createFilterBarFlowLayout(FlowLayout.LEFT);
        JPanel filterLeftPanel = new JPanel(filterLeftLayout);
        filterLeftPanel.setBackground(Config.getAppContentBgColor());
        filterLeftPanel.setOpaque(false);

        suchFeld = new JTextField(18);
        suchFeld.putClientProperty("JTextField.placeholderText", "Auftrag, Prod., Kunde, Los…");
        // The non-repeating timer fires on the event thread, resets to the first page and reloads
        // with the current search text.
        searchTimer = new javax.swing.Timer(SEARCH_DELAY_MS, e -> {
            aktuelleSeite = 0;
            loadChargeData();
        });
        searchTimer.setRepeats(false);
        suchFeld.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                searchTimer.restart();
            }
        });

        freigebenFilter = new JComboBox<>(new String[] { FILTER_ALLE, "Ja", "Nein" });
        // Ignores events fired while the combos are repopulated under filterUiUpdating. A real
        // change resets to page 0 and reloads.
        freigebenFilter.addActionListener(e -> {
            if (filterUiUpdating) {
                return;
            }
            aktuelleSeite = 0;
            loadChargeData();
        });

        jahrDropdown = new JComboBox<>();
        jahrDropdown.addItem(FILTER_ALLE);
        // removeAllItems, addItem and setSelectedItem in ladeVerfuegbareJahre all fire action
        // events. The guard stops them from each starting a load.
        jahrDropdown.addActionListener(e -> {
            if (filterUiUpdating) {
                return;
            }
            aktuelleSeite = 0;
            loadChargeData();
        });

        Font filterFont = Config.getAppTextFont();
        suchFeld.setFont(filterFont);
        freigebenFilter.setFont(filterFont);
        jahrDropdown.setFont(filterFont);
        ProduktionDialogLayout.applyFilterBarControlHeights(suchFeld, freigebenFilter, jahrDropdown);
        UIUtils.applyRoundedFilterFieldStyle(suchFeld, freigebenFilter, jahrDropdown);
        // Set after the shared height and style helpers, so it decides the final size of the
        // search field.
        suchFeld.setPreferredSize(new Dimension(220, 36));

        filterLeftPanel.add(UIUtils.createFilterBarLabel("Suche:"));
        filterLeftPanel.add(suchFeld);
        filterLeftPanel.add(UIUtils.createFilterBarLabel("Freigeben:"));
        filterLeftPanel.add(freigebenFilter);
        filterLeftPanel.add(UIUtils.createFilterBarLabel("Jahr:"));
        filterLeftPanel.add(jahrDropdown);

        btnSeiteZurueck = UIUtils.createTablePageNavButton("‹", "Vorherige Seite");
        UIUtils.applyFilterBarPageNavButtonStyle(btnSeiteZurueck);
        // Steps back only when not already on the first page.
        btnSeiteZurueck.addActionListener(e -> {
            if (aktuelleSeite > 0) {
                aktuelleSeite--;
                loadChargeData();
            }
        });
        eintragCountLabel = new JLabel(" ");
        eintragCountLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12));
        eintragCountLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        btnSeiteWeiter = UIUtils.createTablePageNavButton("›", "Nächste Seite");
        UIUtils.applyFilterBarPageNavButtonStyle(btnSeiteWeiter);
        // Steps forward only while another page exists according to the last loaded total.
        btnSeiteWeiter.addActionListener(e -> {
            int seitenAnzahl = UIUtils.tablePageCount(gesamtAnzahl, SEITEN_GROESSE);
            if (aktuelleSeite < seitenAnzahl - 1) {
                aktuelleSeite++;
                loadChargeData();
            }
        });
        filterLeftPanel.add(Box.createHorizontalStrut(8));
        filterLeftPanel.add(btnSeiteZurueck);
        filterLeftPanel.add(eintragCountLabel);
        filterLeftPanel.add(btnSeiteWeiter);

        // Initial state with a total of 0, before any load.
        aktualisiereSeitenNavigation();

        filterPanel.add(filterLeftPanel, BorderLayout.WEST);
        UIUtils.lockStandardFilterBarHeight(filterPanel);
        return filterPanel;
    }

    /**
     * Raised by ladeVerfuegbareJahre while it rebuilds the year combo, and read by the combo
     * listeners.
     */
    private boolean filterUiUpdating;

    /** Befuellt den Jahresfilter fuer Verarbeitungsjahre mit vorhandenen Chargendaten. */
    private void ladeVerfuegbareJahre() {
        // Keeps the current selection and rebuilds the list as Alle plus every non-null year. A
        // failed query leaves only Alle. If the saved year is no longer in the list, the
        // non-editable combo keeps Alle, which addItem selected as the first entry. The finally
        // block clears the guard even when the query throws.
        if (jahrDropdown == null) {
            return;
        }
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
                LogManager.getInstance().logWarning("Jahre für Chargenfilter: " + e.getMessage());
            }
            if (selected != null) {
                jahrDropdown.setSelectedItem(selected);
                if (jahrDropdown.getSelectedItem() == null) {
                    jahrDropdown.setSelectedItem(FILTER_ALLE);
                }
            }
        } finally {
            filterUiUpdating = false;
        }
    }

    /** Merkt sich die Verarbeitungstag-Spalte, damit sie ein- und ausblendbar bleibt. */
    private void captureVerarbeitungstagColumn() {
        // Converts the model index to a view position. A hidden column gives -1, so the stored
        // column object is kept for re-insertion.
        if (chargeTable == null || chargeTable.getColumnModel().getColumnCount() <= COL_VERARBEITUNGSTAG) {
            return;
        }
        int viewIndex = chargeTable.convertColumnIndexToView(COL_VERARBEITUNGSTAG);
        if (viewIndex >= 0) {
            verarbeitungstagSpalte = chargeTable.getColumnModel().getColumn(viewIndex);
        }
    }

    /**
     * Verarbeitungstag-Spalte ein- oder ausblenden.
     *
     * @return {@code true}, wenn die Spalte nach dem Toggle sichtbar ist
     */
    public boolean toggleVerarbeitungstagSpalte() {
        // Without a table, or without a captured column, the current state is returned unchanged.
        if (chargeTable == null) {
            return verarbeitungstagSichtbar;
        }
        captureVerarbeitungstagColumn();
        if (verarbeitungstagSpalte == null) {
            return verarbeitungstagSichtbar;
        }
        if (verarbeitungstagSichtbar) {
            chargeTable.removeColumn(verarbeitungstagSpalte);
            verarbeitungstagSichtbar = false;
        } else {
            // Re-adding appends the column at the end, and moveColumn shifts it to position min(4,
            // column count). With six visible columns it is added at index 6 and moved to 4.
            int insertAt = Math.min(COL_VERARBEITUNGSTAG, chargeTable.getColumnCount());
            chargeTable.addColumn(verarbeitungstagSpalte);
            try {
                chargeTable.moveColumn(chargeTable.getColumnCount() - 1, insertAt);
            } catch (IllegalArgumentException ignored) {
                // Spalte bleibt am Tabellenende, wenn Reihenfolge nicht korrigiert werden konnte
            }
            verarbeitungstagSichtbar = true;
        }
        return verarbeitungstagSichtbar;
    }

    public boolean isVerarbeitungstagSichtbar() {
        return verarbeitungstagSichtbar;
    }

    /**
     * Aktualisiert Paginierungs-Buttons.
     */
    private void aktualisiereSeitenNavigation() {
        // Buttons are shown only when there is more than one page. Each one is enabled only when a
        // page exists in its direction.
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

    /**
     * Konfiguriert die Checkbox-Spalte.
     */
    private void configureCheckboxColumn() {
        // The renderer builds a new checkbox per paint. A null value renders unchecked, and the
        // background follows row selection.
        chargeTable.getColumnModel().getColumn(COL_CHECK).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                JCheckBox checkBox = new JCheckBox();
                checkBox.setSelected(value != null && (Boolean) value);
                checkBox.setHorizontalAlignment(JCheckBox.CENTER);
                checkBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                return checkBox;
            }
        });

        // The editor uses the standard checkbox editor, centered to line up with the renderer.
        chargeTable.getColumnModel().getColumn(COL_CHECK).setCellEditor(new DefaultCellEditor(new JCheckBox()) {
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                    int column) {
                JCheckBox checkBox = (JCheckBox) super.getTableCellEditorComponent(table, value, isSelected, row,
                        column);
                checkBox.setHorizontalAlignment(JCheckBox.CENTER);
                return checkBox;
            }
        });
    }

    /**
     * Setzt Spaltenbreiten entsprechend der Definition.
     */
    private void setColumnWidths() {
        // Skips the widths while a column is hidden, because the view indexes below would not
        // match the model.
        if (chargeTable.getColumnModel().getColumnCount() < COL_COUNT) {
            return;
        }
        chargeTable.getColumnModel().getColumn(COL_CHECK).setPreferredWidth(30);
        chargeTable.getColumnModel().getColumn(COL_CHECK).setMinWidth(25);
        chargeTable.getColumnModel().getColumn(COL_CHECK).setMaxWidth(35);

        chargeTable.getColumnModel().getColumn(COL_AUFTRAG).setPreferredWidth(100);
        chargeTable.getColumnModel().getColumn(COL_PRODUKTION).setPreferredWidth(100);
        chargeTable.getColumnModel().getColumn(COL_KUNDE).setPreferredWidth(280);
        chargeTable.getColumnModel().getColumn(COL_VERARBEITUNGSTAG).setPreferredWidth(120);
        chargeTable.getColumnModel().getColumn(COL_CHARGE).setPreferredWidth(180);
        chargeTable.getColumnModel().getColumn(COL_FREIGEBEN_IX).setPreferredWidth(130);
    }

    /**
     * Erstellt einen Admin-Button.
     */
    private JButton createAdminButton(String text, boolean primary) {
        // Every admin button gets the same fixed width of 220.
        int width = 220;
        return UIUtils.createStandardAdminButton(text, width);
    }

    /**
     * Freigibt ausgewählte Chargen.
     */
    private void freigebeAusgewaehlte() {
        // Nothing happens without a checked row. After confirmation the release call runs
        // synchronously on the event thread.
        List<Long> prodIds = collectSelectedProdIds();
        if (prodIds.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte wählen Sie mindestens eine Produktion über die Checkboxen aus.",
                    "Keine Auswahl", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "<html><body style='width: 300px;'>Möchten Sie " + prodIds.size()
                        + " Produktion(en) freigeben?<br><br>"
                        + "<b>Wichtig:</b> Nach der Freigabe können keine Änderungen mehr<br>"
                        + "an diesen Produktionen vorgenommen werden, sofern die<br>"
                        + "Rückverfolgbarkeit vollständig ist.",
                "Freigabe bestätigen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        freigebeProduktionen(prodIds);
    }

    /**
     * Sammelt alle ausgewählten Prod_IDs aus der Tabelle.
     */
    private List<Long> collectSelectedProdIds() {
        // Loops over view positions and maps each one to its model row. Since the sorter only
        // sorts, every model row is checked exactly once.
        DefaultTableModel model = (DefaultTableModel) chargeTable.getModel();
        List<Long> prodIds = new ArrayList<>();

        for (int i = 0; i < model.getRowCount(); i++) {
            int modelRow = chargeTable.convertRowIndexToModel(i);
            Object checkboxValue = model.getValueAt(modelRow, COL_CHECK);

            if (checkboxValue != null && (Boolean) checkboxValue) {
                Object prodIdObj = model.getValueAt(modelRow, COL_PRODUKTION);
                if (prodIdObj != null) {
                    try {
                        // A value that is not a Number is logged and skipped instead of aborting
                        // the whole selection.
                        long prodId = ((Number) prodIdObj).longValue();
                        prodIds.add(prodId);
                    } catch (Exception e) {
                        LogManager.getInstance().logWarning("Fehler beim Lesen der Prod_ID: " + e.getMessage());
                    }
                }
            }
        }
        return prodIds;
    }

    /**
     * Führt die Freigabe aller ausgewählten Produktionen durch.
     */
    private void freigebeProduktionen(List<Long> prodIds) {
        if (prodIds == null || prodIds.isEmpty()) {
            return;
        }
        // The release is recorded under the current user, or the system identity when none is
        // logged in.
        String userId = UserManager.getInstance().getCurrentUserOrSystem();
        TraceabilityAdminService.LogCallback logCallback = msg -> context.logMessage(msg);

        try {
            // The compliance check and release happen inside the admin service. Its log lines go
            // to the context log through the callback.
            TraceabilityFreigabeResult result = context.getTraceabilityAdminService().freigebeProduktionenMitCompliance(
                    prodIds, context.getCurrentComplianceConfig(), userId, logCallback);

            SwingUtilities.invokeLater(() -> {
                // There are three outcomes: everything blocked, everything released (optionally
                // with MHD warnings), or partly released with the blocked items listed. If the
                // result reports neither success nor blocked items, no dialog is shown and only
                // the reload happens.
                if (result.hasBlocked() && !result.hasSuccess()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Freigabe nur für vollständig valide Produktionen.\n\n");
                    sb.append(result.blockedList().size() == 1 ? "Blockiert ist:\n\n" : "Blockiert sind:\n\n");
                    for (String item : result.blockedList()) {
                        sb.append("• ").append(item).append("\n");
                    }
                    sb.append("\nBitte Gründe beheben und danach erneut freigeben.");
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), sb.toString(), "Freigabe gesperrt",
                            JOptionPane.WARNING_MESSAGE);
                } else if (result.hasSuccess()) {
                    if (result.blockedList().isEmpty()) {
                        String msg = result.successCount() + " Produktion(en) erfolgreich freigegeben.";
                        if (result.hasWarnings()) {
                            StringBuilder sb = new StringBuilder(msg).append("\n\nMHD-Hinweis:\n");
                            for (String w : result.warnings()) {
                                sb.append("• ").append(w).append("\n");
                            }
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), sb.toString(),
                                    "Freigabe mit Hinweis", JOptionPane.WARNING_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), msg, "Erfolg",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append(result.successCount()).append(" Produktion(en) wurden freigegeben.\n");
                        sb.append(result.blockedList().size()).append(" Produktion(en) wurden übersprungen:\n\n");
                        for (String item : result.blockedList()) {
                            sb.append("• ").append(item).append("\n");
                        }
                        sb.append("\nBitte Gründe beheben und danach erneut freigeben.");
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), sb.toString(),
                                "Teilfreigabe durchgeführt", JOptionPane.WARNING_MESSAGE);
                    }
                }
                // Reloads this table and refreshes the parent panel after any result. A thrown
                // exception skips both.
                loadChargeData();
                context.refreshData();
            });

        } catch (Exception e) {
            LogManager.getInstance().logError("Fehler beim Freigeben der Produktionen: " + e.getMessage(), e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Freigeben der Produktionen: " + e.getMessage(), "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Nimmt die Freigabe für ausgewählte Chargen zurück.
     * Öffnet für jede ausgewählte Produktion einen eigenen Dialog zur Freigabe-Rücknahme.
     */
    private void freigabeZuruecknehmen() {
        // Requires at least one checked row, just like the release action.
        List<Long> prodIds = collectSelectedProdIds();
        if (prodIds.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte wählen Sie mindestens eine Produktion über die Checkboxen aus.",
                    "Keine Auswahl", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        ProduktionsfreigabeService freigabeService = context.getProduktionsfreigabeService();
        List<Long> nichtFreigegeben = new ArrayList<>();
        try {
            // All checked productions must currently be released, or nothing is withdrawn and the
            // offending IDs are listed. If the batch lookup fails, every ID counts as not
            // released.
            Map<Long, Boolean> freigaben = freigabeService.getFreigabeStatusByProdIds(prodIds);
            for (Long prodId : prodIds) {
                if (!Boolean.TRUE.equals(freigaben.get(prodId))) {
                    nichtFreigegeben.add(prodId);
                }
            }
        } catch (Exception e) {
            LogManager.getInstance().logWarning("Fehler beim Sammel-Prüfen der Freigaben: " + e.getMessage());
            nichtFreigegeben.addAll(prodIds);
        }

        if (!nichtFreigegeben.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Folgende Produktionen sind nicht freigegeben und können daher nicht zurückgenommen werden:\n"
                    + nichtFreigegeben,
                    "Freigabe-Rücknahme nicht möglich", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // A single production goes straight to its dialog. Several require a confirmation first.
        if (prodIds.size() > 1) {
            int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                    "Möchten Sie die Freigabe für " + prodIds.size() + " Produktion(en) zurücknehmen?\n\n"
                    + "Für jede Produktion wird ein separater Dialog geöffnet.",
                    "Freigabe-Rücknahme bestätigen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
        }

        String userId = UserManager.getInstance().getCurrentUserOrSystem();
        int successCount = 0;
        int errorCount = 0;

        // Opens one modal dialog per production, in the order of the checked rows. A cancelled
        // dialog counts as an error, as does any exception, which is logged.
        for (Long prodId : prodIds) {
            try {
                FreigabeZuruecknahmeDialog dialog = new FreigabeZuruecknahmeDialog(
                        (Frame) SwingUtilities.getWindowAncestor(this), prodId);
                if (dialog.showDialog()) {
                    freigabeService.freigabeZuruecknehmen(prodId, userId, dialog.getGrund(),
                            dialog.getBegruendung(), dialog.getDatum());
                    successCount++;
                } else {
                    errorCount++;
                }
            } catch (Exception e) {
                LogManager.getInstance().logError("Fehler beim Zurücknehmen der Freigabe für Produktion " + prodId + ": " + e.getMessage(), e);
                errorCount++;
            }
        }

        // Reports full success, or partial success with the error count. When nothing succeeded,
        // no summary is shown.
        if (errorCount == 0 && successCount > 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    (successCount == 1 ? "1 Freigabe" : successCount + " Freigaben") + " erfolgreich zurückgenommen.",
                    "Erfolg", JOptionPane.INFORMATION_MESSAGE);
        } else if (successCount > 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    successCount + " Freigabe(n) erfolgreich zurückgenommen.\n" + errorCount + " Fehler aufgetreten.",
                    "Teilweise erfolgreich", JOptionPane.WARNING_MESSAGE);
        }

        // Reloads even when everything was cancelled, which clears all checkboxes.
        loadChargeData();
    }

    // ============================================================
    // Public API für TraceabilityPanel
    // ============================================================

    public void updateChargeTableTitle() {
        // Only resets the scroll pane border to an empty one; no title is drawn.
        if (chargeScrollPane != null) {
            chargeScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        }
    }

    /**
     * Exposes the live table; its model is replaced on every load.
     */
    public JTable getChargeTable() {
        return chargeTable;
    }

    /**
     * Exposes the live scroll pane that hosts chargeTable.
     */
    public JScrollPane getChargeScrollPane() {
        return chargeScrollPane;
    }

}
