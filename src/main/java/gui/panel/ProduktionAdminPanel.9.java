package gui.panel;

import core.Config;
import core.DataRefreshManager;
import core.ProductConfigurationManager;
import gui.component.CheckBoxMultiSelectCombo;
import gui.component.KundeZweiZeilenCellValue;
import gui.component.StatusBadgeTableValue;
import gui.util.ClientButtonActionHelper;
import java.awt.Rectangle;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import repo.HauptauftragRepo;

import service.AuftragService;
import service.HauptauftragService;
import service.ProduktionService;

import util.BasePanel;
import util.ErrorHandler;
import util.LogManager;
import util.UIUtils;

/**
 * Overview of Hauptauftraege, loaded in pages of 100 from the services on a background worker.
 */
public class ProduktionAdminPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {
    private static final LogManager logger = LogManager.getInstance();

    private JTable tabelle;
    private TableColumn uebersichtProduktionsdatumSpalte;
    private DefaultTableModel modell;

    private JTextField suchFeld;
    private CheckBoxMultiSelectCombo filterDropdown;
    private JComboBox<String> jahrDropdown;

    private JButton btnSeiteZurueck;
    private JButton btnSeiteWeiter;
    private JLabel eintragCountLabel;
    /**
     * Holds only the rows of the current page, at most 100.
     */
    private final List<Object[]> alleUebersichtZeilen = new ArrayList<>();
    /**
     * Total number of matching entries across all pages, as reported with the page.
     */
    private int uebersichtGesamtAnzahl = 0;
    private int aktuelleUebersichtSeite = 0;
    private boolean initPhase = true;

    private JButton btnExportieren;
    private boolean uebersichtMultiSelectMode = false;

    private Map<Integer, String> bemerkungenMap = new HashMap<>();
    private Map<Integer, Boolean> hatAuftragBemerkungCache = new HashMap<>();

    private Map<Integer, Boolean> gesperrtCache = new HashMap<>();

    private volatile int loadVersion = 0;
    private SwingWorker<Void, Void> currentLoadWorker;

    private final HauptauftragService hauptauftragService;
    private final AuftragService auftragService;
    private final ProduktionService produktionService;

    private boolean dbUnavailable = false;

    /** Laedt die aktuelle Seite der Hauptauftraege im Hintergrund und aktualisiert die Uebersicht. */
    private boolean ladeHauptauftraege() {
        // UI state is read here on the event thread. The background thread then works only with
        // these captured values.
        String filter = filterDropdown.getSelectionAsConfigValue();
        String suchtext = suchFeld.getText() != null ? suchFeld.getText().trim() : "";
        String selectedJahr = (String) jahrDropdown.getSelectedItem();

        final int pageIndex = java.lang.Math.max(0, aktuelleUebersichtSeite);
        // Fixed page size of 100. For example, page index 2 gives offset 200.
        final int offset = pageIndex * 100;
        final int limit = 100;
        // Every call takes a new version number. done() drops any result whose number is no longer
        // the latest, so a slow earlier load can never overwrite a newer one.
        final int thisVersion = ++loadVersion;
        if (currentLoadWorker != null && !currentLoadWorker.isDone()) {
            // Cancelling with interruption can make the running queries fail. Those failures pass
            // through isInterruptionRelated below and are not logged.
            currentLoadWorker.cancel(true);
        }

        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            private boolean dbOk = false;

            private final List<Object[]> zeilen = new ArrayList<>();
            private int geladeneGesamtAnzahl = 0;
            private final Map<Integer, String> neueBemerkungen = new HashMap<>();
            private Map<Integer, Boolean> neueHatAuftragBemerkungen = new HashMap<>();
            private Map<Integer, Boolean> neueGesperrtMap = new HashMap<>();
            private List<Integer> verfuegbareJahre = null;
            private String fehlerMeldung = null;

            @Override
            protected Void doInBackground() {
                try {
                    // If this check throws, dbOk stays false and done() shows the unavailable
                    // state.
                    dbOk = ProductConfigurationManager.getInstance().isConnectionAvailable();
                } catch (Exception ex) {
                    logger.logDebug("DB-Prüfung fehlgeschlagen: " + ex.getMessage());
                }
                if (!dbOk) {
                    return null;
                }
                try {
                    try {
                        // Failing to load the years does not stop the page load. verfuegbareJahre
                        // stays null.
                        verfuegbareJahre = hauptauftragService.findeVerfuegbareJahre();
                    } catch (SQLException e) {
                        if (!isInterruptionRelated(e)) {
                            logger.logError("Fehler beim Laden der verfügbaren Jahre", e);
                        }
                    }
                    HauptauftragRepo.UebersichtPage page = hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage(
                            selectedJahr, filter, suchtext, limit, offset);
                    List<Map<String, Object>> hauptauftraege = page.rows();
                    geladeneGesamtAnzahl = page.totalCount();
                    List<Long> alleHauptauftragIds = new ArrayList<>();
                    for (Map<String, Object> ha : hauptauftraege) {
                        Object idObj = ha.get("Hauptauftrag_ID");
                        if (idObj == null) idObj = ha.get("HAUPTAUFTRAG_ID");
                        if (idObj == null) idObj = ha.get("hauptauftrag_id");
                        if (idObj != null) {
                            alleHauptauftragIds.add(((Number) idObj).longValue());
                        }
                    }
                    try {
                        // The flag maps are best effort. If loading fails, they stay empty for
                        // this page. Keys are narrowed to int to match the row IDs.
                        Map<Long, Boolean> bemerkungsFlags = auftragService.hasBemerkungenByHauptauftragIds(alleHauptauftragIds);
                        for (Map.Entry<Long, Boolean> entry : bemerkungsFlags.entrySet()) {
                            neueHatAuftragBemerkungen.put(entry.getKey().intValue(), Boolean.TRUE.equals(entry.getValue()));
                        }
                    } catch (Exception ex) {
                        if (!isInterruptionRelated(ex)) {
                            logger.logWarning("Bulk-Laden der Auftrag-Bemerkungsflags fehlgeschlagen: " + ex.getMessage());
                        }
                    }
                    try {
                        Map<Long, Boolean> gesperrtFlags = produktionService.findeGesperrtStatusByHauptauftragIds(alleHauptauftragIds);
                        for (Map.Entry<Long, Boolean> entry : gesperrtFlags.entrySet()) {
                            neueGesperrtMap.put(entry.getKey().intValue(), Boolean.TRUE.equals(entry.getValue()));
                        }
                    } catch (Exception ex) {
                        if (!isInterruptionRelated(ex)) {
                            logger.logWarning("Bulk-Laden des Gesperrt-Status fehlgeschlagen: " + ex.getMessage());
                        }
                    }
                    for (Map<String, Object> hauptauftrag : hauptauftraege) {
                        Object hauptauftragIdObj = hauptauftrag.get("Hauptauftrag_ID");
                        if (hauptauftragIdObj == null) {
                            hauptauftragIdObj = hauptauftrag.get("HAUPTAUFTRAG_ID");
                        }
                        if (hauptauftragIdObj == null) {
                            hauptauftragIdObj = hauptauftrag.get("hauptauftrag_id");
                        }
                        // Rows without an ID, or with an ID that cannot be parsed, are logged and
                        // left out of the page.
                        if (hauptauftragIdObj == null) {
                            logger.logError("Hauptauftrag_ID ist null für Eintrag: " + hauptauftrag, new Exception("Null Hauptauftrag_ID"));
                            continue;
                        }
                        int hauptauftragId;
                        try {
                            // A String ID that is not a number ends in the catch below, and the
                            // row is skipped.
                            if (hauptauftragIdObj instanceof Number) {
                                hauptauftragId = ((Number) hauptauftragIdObj).intValue();
                            } else if (hauptauftragIdObj instanceof String) {
                                hauptauftragId = Integer.parseInt((String) hauptauftragIdObj);
                            } else if (hauptauftragIdObj instanceof Long) {
                                hauptauftragId = ((Long) hauptauftragIdObj).intValue();
                            } else if (hauptauftragIdObj instanceof Integer) {
                                hauptauftragId = (Integer) hauptauftragIdObj;
                            } else {
                                hauptauftragId = Integer.parseInt(hauptauftragIdObj.toString());
                            }
                        } catch (Exception e) {
                            logger.logError("Fehler beim Konvertieren der Hauptauftrag_ID: " + hauptauftragIdObj + " (Typ: " + hauptauftragIdObj.getClass().getName() + ")", e);
                            continue;
                        }
                        // A blank customer is shown as "Unbekannt".
                        String kunde = (String) hauptauftrag.get("Kunde");
                        if (kunde == null) {
                            kunde = (String) hauptauftrag.get("KUNDE");
                        }
                        if (kunde == null || kunde.trim().isEmpty()) {
                            kunde = "Unbekannt";
                        }
                        String ort = (String) hauptauftrag.get("Ort");
                        if (ort == null) ort = (String) hauptauftrag.get("ORT");
                        if (ort == null || ort.trim().isEmpty()) {
                            ort = "";
                        }
                        String land = (String) hauptauftrag.get("Land");
                        if (land == null) land = (String) hauptauftrag.get("LAND");
                        // A land value that is the literal text "null" counts as missing. For
                        // example, ort "Berlin" with code "DE" gives "Berlin (DE)", and an empty
                        // ort gives "(DE)".
                        if (land != null && !land.trim().isEmpty() && !land.equals("null")) {
                            String countryCode = Config.getDisplayCountryCode(land.trim());
                            if (countryCode != null && !countryCode.trim().isEmpty()) {
                                if (!ort.trim().isEmpty()) {
                                    ort = ort + " (" + countryCode.trim() + ")";
                                } else {
                                    ort = "(" + countryCode.trim() + ")";
                                }
                            }
                        }
                        String bemerkung = (String) hauptauftrag.get("Bemerkung");
                        if (bemerkung == null) bemerkung = (String) hauptauftrag.get("BEMERKUNG");
                        // Every displayed row gets an entry, with "" when there is no remark.
                        neueBemerkungen.put(hauptauftragId, bemerkung != null ? bemerkung : "");
                        Object datumObj = hauptauftrag.get("Datum");
                        if (datumObj == null) {
                            datumObj = hauptauftrag.get("DATUM");
                        }
                        Object statusGeaendertAmObj = hauptauftrag.get("StatusGeaendertAm");
                        if (statusGeaendertAmObj == null) {
                            statusGeaendertAmObj = hauptauftrag.get("STATUSGEAENDERTAM");
                        }
                        // If there is no status-change time, the order date is used for the badge
                        // instead.
                        if (statusGeaendertAmObj == null) {
                            statusGeaendertAmObj = datumObj;
                        }
                        String datum = "";
                        if (datumObj != null) {
                            if (datumObj instanceof Timestamp) {
                                datum = Config.formatDateForDisplay(((Timestamp) datumObj).toLocalDateTime().toLocalDate());
                            } else if (datumObj instanceof Date) {
                                datum = Config.formatDateForDisplay(((Date) datumObj).toLocalDate());
                            } else {
                                datum = datumObj.toString();
                            }
                        }
                        String status = (String) hauptauftrag.get("Status");
                        if (status == null) {
                            status = (String) hauptauftrag.get("STATUS");
                        }
                        Object anzahlPostenObj = hauptauftrag.get("AnzahlPosten");
                        if (anzahlPostenObj == null) {
                            anzahlPostenObj = hauptauftrag.get("ANZAHLPOSTEN");
                        }
                        // A missing item count is shown as 0.
                        int anzahlPosten = anzahlPostenObj != null ? ((Number) anzahlPostenObj).intValue() : 0;
                        String art = getSummaryValue(hauptauftrag, "ArtSummary");
                        String verarbeitung = getSummaryValue(hauptauftrag, "FiltrationSummary");
                        String haltbarkeit = getSummaryValue(hauptauftrag, "VerarbeitungSummary");
                        Object produktionsdatumObj = hauptauftrag.get("Produktionsdatum");
                        if (produktionsdatumObj == null) {
                            produktionsdatumObj = hauptauftrag.get("PRODUKTIONSDATUM");
                        }
                        String produktionsdatum = "";
                        if (produktionsdatumObj != null) {
                            if (produktionsdatumObj instanceof Timestamp) {
                                produktionsdatum = Config.formatDateForDisplay(((Timestamp) produktionsdatumObj).toLocalDateTime().toLocalDate());
                            } else if (produktionsdatumObj instanceof Date) {
                                produktionsdatum = Config.formatDateForDisplay(((Date) produktionsdatumObj).toLocalDate());
                            } else {
                                produktionsdatum = produktionsdatumObj.toString();
                            }
                        }
                        // The element order is the table's column order. The first element is the
                        // unchecked selection box, and "Aktionen" fills the action column.
                        zeilen.add(new Object[]{
                                Boolean.FALSE,
                                hauptauftragId,
                                StatusBadgeTableValue.forProduktionStatus(status, statusGeaendertAmObj),
                                datum,
                                produktionsdatum,
                                new KundeZweiZeilenCellValue(kunde, ort != null && !ort.trim().isEmpty() ? ort : ""),
                                anzahlPosten,
                                art != null ? art : "",
                                verarbeitung != null ? verarbeitung : "",
                                haltbarkeit != null ? haltbarkeit : "",
                                "Aktionen"
                        });
                    }
                } catch (Exception e) {
                    // Interruption-related failures leave fehlerMeldung null. In that case the
                    // worker was cancelled, and done() ignores it.
                    if (!isInterruptionRelated(e)) {
                        fehlerMeldung = ErrorHandler.toUserMessage(e);
                        logger.logError("Fehler beim Laden der Hauptaufträge", e);
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                // Nur das Ergebnis der neuesten Ladeanfrage uebernehmen
                if (isCancelled() || thisVersion != loadVersion) return;
                // If the database is unavailable, the table data and caches from the last
                // successful load are kept.
                if (!dbOk) {
                    dbUnavailable = true;
                    showDatabaseUnavailableMessage();
                    setDbDependentComponentsEnabled(false);
                    return;
                }
                dbUnavailable = false;
                setDbDependentComponentsEnabled(true);
                // removeAllItems and setSelectedItem fire selection events. initPhase stays true
                // while they run and is reset before any return below.
                initPhase = true;
                jahrDropdown.removeAllItems();
                // If the years could not be loaded, the dropdown stays empty and "Alle" is not
                // offered. setSelectedItem on a non-editable combo then ignores a year that is not
                // in the list.
                if (verfuegbareJahre != null && !verfuegbareJahre.isEmpty()) {
                    jahrDropdown.addItem("Alle");
                    for (Integer jahr : verfuegbareJahre) {
                        jahrDropdown.addItem(String.valueOf(jahr));
                    }
                }
                if (selectedJahr != null) {
                    jahrDropdown.setSelectedItem(selectedJahr);
                }
                initPhase = false;
                // On a load error the previous rows and caches stay untouched. Only export is
                // disabled.
                if (fehlerMeldung != null) {
                    showEmptyMessage("Fehler beim Laden der Daten: " + fehlerMeldung);
                    if (btnExportieren != null) btnExportieren.setEnabled(false);
                    return;
                }
                // The caches are replaced, not merged. Entries from the previously shown page are
                // dropped.
                bemerkungenMap.clear();
                bemerkungenMap.putAll(neueBemerkungen);
                hatAuftragBemerkungCache.clear();
                hatAuftragBemerkungCache.putAll(neueHatAuftragBemerkungen);
                gesperrtCache.clear();
                gesperrtCache.putAll(neueGesperrtMap);
                uebersichtGesamtAnzahl = geladeneGesamtAnzahl;
                alleUebersichtZeilen.clear();
                alleUebersichtZeilen.addAll(zeilen);
                // The max(0, …) keeps maxPage at 0 when there are no entries. This stops a zero
                // total from pulling the page index to -1.
                int maxPage = java.lang.Math.max(0, UIUtils.tablePageCount(uebersichtGesamtAnzahl, 100) - 1);
                if (aktuelleUebersichtSeite > maxPage) {
                    aktuelleUebersichtSeite = maxPage;
                    // Seite lag hinter dem Ende: mit der letzten gueltigen Seite neu laden
                    if (uebersichtGesamtAnzahl > 0 && zeilen.isEmpty()) {
                        ladeHauptauftraege();
                        return;
                    }
                }
                zeigeUebersichtSeite();
                logger.logDebug("Data loaded, model has " + modell.getRowCount() + " rows, table has " + tabelle.getRowCount() + " rows (Seite " + (aktuelleUebersichtSeite + 1) + ", geladen " + alleUebersichtZeilen.size() + ", gesamt " + uebersichtGesamtAnzahl + ")");
                logger.logDebug("Selected row: " + tabelle.getSelectedRow());
            }
        };
        // The reference is kept so the next call can cancel this worker if it is still running.
        currentLoadWorker = worker;
        ClientButtonActionHelper.bindDelayedLoadingToWorker(worker, this, "Aufträge werden geladen…");
        worker.execute();
        // Always returns true. The result only arrives later, in done().
        return true;
    }

    /** Zeigt die aktuell geladene Tabellenseite in der Uebersicht an. */
    private void zeigeUebersichtSeite() {
        // An empty page clears the model, disables export and leaves multi-select mode.
        if (alleUebersichtZeilen.isEmpty()) {
            modell.getDataVector().clear();
            modell.fireTableDataChanged();
            if (eintragCountLabel != null) {
                eintragCountLabel.setText(UIUtils.formatTablePageCountLabel(0, uebersichtGesamtAnzahl, 100));
            }
            aktualisiereUebersichtSeitenNavigation(UIUtils.tablePageCount(uebersichtGesamtAnzahl, 100));
            showEmptyMessage("Keine Einträge vorhanden");
            if (btnExportieren != null) btnExportieren.setEnabled(false);
            if (uebersichtMultiSelectMode) {
                exitUebersichtMultiSelectMode();
            }
            return;
        }

        // The page index is only clamped here. No reload is triggered.
        int seitenAnzahl = UIUtils.tablePageCount(uebersichtGesamtAnzahl, 100);
        if (aktuelleUebersichtSeite >= seitenAnzahl && seitenAnzahl > 0) {
            aktuelleUebersichtSeite = seitenAnzahl - 1;
        }
        if (aktuelleUebersichtSeite < 0) {
            aktuelleUebersichtSeite = 0;
        }

        // The data vector is changed directly, which fires no model events. The table only
        // repaints after fireTableDataChanged.
        modell.getDataVector().clear();
        for (Object[] zeile : alleUebersichtZeilen) {
            // Each row gets its own Vector. Cell edits in the model then change neither the arrays
            // kept in alleUebersichtZeilen nor the other rows.
            modell.getDataVector().add(new Vector<>(Arrays.asList(zeile)));
        }
        modell.fireTableDataChanged();

        if (eintragCountLabel != null) {
            eintragCountLabel.setText(UIUtils.formatTablePageCountLabel(
                    aktuelleUebersichtSeite, uebersichtGesamtAnzahl, 100));
        }
        aktualisiereUebersichtSeitenNavigation(seitenAnzahl);

        showTable();
        if (btnExportieren != null) btnExportieren.setEnabled(true);
        // New rows start unchecked, so checkboxes are restored from the current selection after
        // the model is replaced.
        syncUebersichtCheckboxenAusAuswahl();

        if (modell.getRowCount() > 0) {
            tabelle.setRowSelectionInterval(0, 0);
        }
        if (tabelle != null) {
            tabelle.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        }
        // Focus stays in the search field while it owns focus, so typing is not interrupted.
        // Otherwise the table gets focus.
        if (suchFeld != null && suchFeld.isFocusOwner()) {
            suchFeld.requestFocusInWindow();
        } else if (tabelle != null) {
            tabelle.requestFocusInWindow();
        }
    }

    private void aktualisiereUebersichtSeitenNavigation(int seitenAnzahl) {
        // The navigation buttons are hidden when there is only one page. With 0 pages, Weiter is
        // disabled because 0 < -1 is false.
        boolean mehrereSeiten = seitenAnzahl > 1;
        if (btnSeiteZurueck != null) {
            btnSeiteZurueck.setVisible(mehrereSeiten);
            btnSeiteZurueck.setEnabled(aktuelleUebersichtSeite > 0);
        }
        if (btnSeiteWeiter != null) {
            btnSeiteWeiter.setVisible(mehrereSeiten);
            btnSeiteWeiter.setEnabled(aktuelleUebersichtSeite < seitenAnzahl - 1);
        }
    }

    /**
     * The column is found by identity in the column model. A hidden column has been removed from
     * it, and null means the column was never created.
     */
    private boolean istUebersichtProduktionsdatumSpalteSichtbar() {
        if (uebersichtProduktionsdatumSpalte == null) {
            return false;
        }
        TableColumnModel cm = tabelle.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            if (cm.getColumn(i) == uebersichtProduktionsdatumSpalte) {
                return true;
            }
        }
        return false;
    }

}
