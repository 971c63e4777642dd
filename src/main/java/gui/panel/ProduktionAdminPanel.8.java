package gui.panel;

import core.Config;
import core.DataRefreshManager;
import gui.component.CheckBoxMultiSelectCombo;
import gui.component.KundeZweiZeilenCellRenderer;
import gui.component.KundeZweiZeilenCellValue;
import gui.component.ProduktionStatusBadgeCellRenderer;
import gui.component.StatusBadgeTableValue;
import java.awt.FontMetrics;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import model.AuftragStatus;
import service.HauptauftragService;

import util.BasePanel;
import util.LogManager;
import util.UIUtils;

public class ProduktionAdminPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {

    private static final LogManager logger = LogManager.getInstance();

    // ── Übersicht-Tabelle ─────────────────────────────────────────
    private JTable tabelle;
    private DefaultTableModel modell;
    private CheckBoxMultiSelectCombo filterDropdown;
    private JLabel eintragCountLabel;
    /** Geladene Übersicht-Zeilen; werden vollständig in {@link #modell} übernommen. */
    private final List<Object[]> alleUebersichtZeilen = new ArrayList<>();
    private int uebersichtGesamtAnzahl = 0;
    private int aktuelleUebersichtSeite = 0;
    private JButton btnExportieren;
    
    // Cache für Gesperrt-Status: haId -> istGesperrt
    private Map<Integer, Boolean> gesperrtCache = new HashMap<>();
    
    // Service für DB-Zugriff
    private final HauptauftragService hauptauftragService;
    // ── Journal-Tabelle ───────────────────────────────────────────
    private JTable journalTable;
    private DefaultTableModel journalModel;

    /** Tagesgruppen-Trennzeilen niedriger, Datenzeilen mit Luft (Design-Mockup). */
    private void applyJournalRowHeights() {
        if (journalTable == null || journalModel == null) {
            return;
        }
        for (int row = 0; row < journalModel.getRowCount(); row++) {
            // Heights are set per row index, so they must be applied again whenever the rows
            // change. Separator rows are 28 px and data rows are 48 px.
            journalTable.setRowHeight(row, isJournalDaySeparatorRow(journalModel, row) ? 28 : 48);
        }
    }

    private static DefaultTableCellRenderer createBoldLeftTableCellRenderer() {
        return new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(
                    JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                java.awt.Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                // Fall back to the renderer's own font when the table has none.
                java.awt.Font f = t.getFont() != null ? t.getFont() : getFont();
                setFont(f.deriveFont(java.awt.Font.BOLD));
                setHorizontalAlignment(SwingConstants.LEFT);
                // 8 px inner padding on the left and right.
                setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
                return c;
            }
        };
    }

    /**
     * Kunde als zwei Zeilen, Status als Badge.
     */
    private void applyUebersichtDataCellRenderers() {
        if (tabelle == null) {
            return;
        }
        tabelle.setDefaultRenderer(KundeZweiZeilenCellValue.class, new KundeZweiZeilenCellRenderer());
        tabelle.setDefaultRenderer(StatusBadgeTableValue.class, new ProduktionStatusBadgeCellRenderer());

        // Look the column up by model index because the user may reorder view columns. Setting the
        // badge renderer on the column applies it whatever class the model reports for that
        // column.
        TableColumn bestOsCol = findUebersichtColumnByModelIndex(2);
        if (bestOsCol != null) {
            bestOsCol.setCellRenderer(new ProduktionStatusBadgeCellRenderer());
        }

        applyUebersichtMockupColumnRenderers(tabelle);
    }

    /** Spaltenabstände, fettes Nr., mittige Posten-Zahl. */
    private void applyUebersichtMockupColumnRenderers(JTable table) {
        if (table == null) {
            return;
        }
        DefaultTableCellRenderer nrRenderer = new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(
                    JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                java.awt.Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                java.awt.Font f = t.getFont() != null ? t.getFont() : getFont();
                setFont(f.deriveFont(java.awt.Font.BOLD));
                setHorizontalAlignment(SwingConstants.LEFT);
                setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
                return c;
            }
        };
        TableColumn nrCol = findUebersichtColumnByModelIndex(table, 1);
        if (nrCol != null) {
            nrCol.setCellRenderer(nrRenderer);
        }

        TableColumn kundeCol = findUebersichtColumnByModelIndex(table, 5);
        if (kundeCol != null) {
            kundeCol.setCellRenderer(new KundeZweiZeilenCellRenderer());
        }

        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        TableColumn postenCol = findUebersichtColumnByModelIndex(table, 6);
        if (postenCol != null) {
            postenCol.setCellRenderer(center);
        }

        // Haltbarkeit mit Innenabstand links und rechts
        DefaultTableCellRenderer haltbarkeitRenderer = new DefaultTableCellRenderer();
        haltbarkeitRenderer.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        TableColumn haltCol = findUebersichtColumnByModelIndex(table, 9);
        if (haltCol != null) {
            haltCol.setCellRenderer(haltbarkeitRenderer);
        }
    }

    private TableColumn findUebersichtColumnByModelIndex(int modelIndex) {
        return findUebersichtColumnByModelIndex(tabelle, modelIndex);
    }

    /**
     * Returns null when the table is null, the index is negative, or no view column shows that
     * model index.
     */
    private static TableColumn findUebersichtColumnByModelIndex(JTable table, int modelIndex) {
        if (table == null || modelIndex < 0) {
            return null;
        }
        TableColumnModel cm = table.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn c = cm.getColumn(i);
            if (c.getModelIndex() == modelIndex) {
                return c;
            }
        }
        return null;
    }

    /**
     * Setzt den Tabellenkopf; für die Übersicht werden die Anzeige-Labels aus den Modell-Spaltennamen abgeleitet.
     * Die Spaltennamen in {@link #modell} bleiben unverändert.
     */
    private static void applyProduktionAdminTabHeader(JTable table, boolean remapUebersichtLabels) {
        if (table == null || table.getTableHeader() == null) {
            return;
        }
        if (remapUebersichtLabels) {
            for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
                TableColumn col = table.getColumnModel().getColumn(i);
                int modelIx = col.getModelIndex();
                // Labels are always derived from the model name, so calling this again gives the
                // same headers.
                String modelName = table.getModel().getColumnName(modelIx);
                col.setHeaderValue(mockupHeaderLabel(modelName));
            }
        }
        UIUtils.applyUppercaseCatalogTableHeader(table, remapUebersichtLabels ? "POSTEN" : null);
    }

    /** Mockup: Icon-Spalte ohne Text, Spaltentitel. Dropdown-Spalte ohne Anzeigelabel (Button ausreichend). */
    private static String mockupHeaderLabel(String modelColumnName) {
        if (modelColumnName == null) {
            return "";
        }
        switch (modelColumnName) {
            // The blank column, the action column and the remark column get no header text.
            case " ":
                return "";
            case "Anzahl Posten":
                return "Posten";
            case "Aktionen":
                return "";
            case "Bemerkung":
                return ""; // Mockup: Icon ohne Text
            default:
                return modelColumnName;
        }
    }

    /**
     * Text/Datum/Kunde/Posten-Spalten breit genug für Kopf und typische Inhalte.
     * Kunde: bevorzugt mindestens 170 px, die Mindestbreite ist auf die bevorzugte Breite begrenzt.
     */
    private static void ensureUebersichtColumnWidthsForHeaders(JTable table) {
        if (table == null || table.getTableHeader() == null) {
            return;
        }
        final javax.swing.table.JTableHeader header = table.getTableHeader();
        final java.awt.Font hf = header.getFont() != null ? header.getFont() : Config.getAppTextFont().deriveFont(java.awt.Font.BOLD);
        final FontMetrics headerFm = header.getFontMetrics(hf);
        final java.awt.Font cellFont = table.getFont() != null ? table.getFont() : Config.getAppTextFont();
        final FontMetrics cellFm = table.getFontMetrics(cellFont);
        final FontMetrics boldCellFm = table.getFontMetrics(cellFont.deriveFont(java.awt.Font.BOLD));
        // Padding in pixels added to every measured text width.
        final int pad = 28;

        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            TableColumn col = table.getColumnModel().getColumn(i);
            Object hv = col.getHeaderValue();
            String headerText = hv != null ? hv.toString() : "";
            // Measure the header in the uppercase form it is shown in; an empty header adds no
            // width.
            String displayHeader = headerText.isEmpty() ? "" : headerText.toUpperCase(java.util.Locale.GERMAN);
            int need = displayHeader.isEmpty() ? 0 : headerFm.stringWidth(displayHeader) + pad;

            int modelIx = col.getModelIndex();
            // Modellspalte 0 wird nicht angepasst
            if (modelIx == 0) {
                continue;
            }
            String modelName = table.getModel().getColumnName(modelIx);
            if ("Auftragsdatum".equals(modelName) || "Produktionsdatum".equals(modelName)) {
                // The width of a dd.mm.yyyy date in the cell font.
                need = Math.max(need, cellFm.stringWidth("00.00.0000") + pad);
            } else if ("Auftrag Nr.".equals(modelName)) {
                // Breit genug für fünfstellige Nummern in Fettschrift
                need = Math.max(need, boldCellFm.stringWidth("99999") + pad);
            } else if ("Kunde".equals(modelName)) {
                // Zwei Zeilen; Mindestbreite richtet sich nach etwa zehn fetten Zeichen
                need = Math.max(need, boldCellFm.stringWidth("WWWWWWWWWW") + pad);
                // The customer column prefers at least 170 px, and its minimum never exceeds the
                // preferred width. Example: need 120 gives a preferred width of 170 and a minimum
                // of max(old minimum, 120), capped at 170.
                int kundePref = Math.max(need, 170);
                col.setMinWidth(Math.min(Math.max(col.getMinWidth(), need), kundePref));
                if (col.getPreferredWidth() < kundePref) {
                    col.setPreferredWidth(kundePref);
                }
                col.setMaxWidth(Integer.MAX_VALUE);
                // Skip the generic block below so it cannot raise the customer minimum past the
                // preferred width.
                continue;
            } else if ("Rohstoff".equals(modelName)) {
                need = Math.max(need, cellFm.stringWidth("Sonstiges: WWWWW") + pad);
            } else if ("Filtration".equals(modelName)) {
                need = Math.max(need, cellFm.stringWidth("Naturtrüb") + pad);
            } else if ("Filtration".equals(modelName)) {
                need = Math.max(need, cellFm.stringWidth("Frisch ab Presse") + pad);
            } else if ("Anzahl Posten".equals(modelName)) {
                // Use whichever is wider, the header "POSTEN" or a three-digit count.
                need = Math.max(need, Math.max(headerFm.stringWidth("POSTEN"), cellFm.stringWidth("999")) + pad);
            } else if ("Aktionen".equals(modelName)) {
                // Fixed 80 px floor, without padding.
                need = Math.max(need, 80);
            }

            // Widths only grow here and are never reduced. The maximum is lifted only when it
            // would block the needed width.
            if (need > 0) {
                col.setMinWidth(Math.max(col.getMinWidth(), need));
                if (col.getPreferredWidth() < need) {
                    col.setPreferredWidth(need);
                }
                if (col.getMaxWidth() < need) {
                    col.setMaxWidth(Integer.MAX_VALUE);
                }
            }
        }
        // Required so the header picks up the new column widths.
        header.resizeAndRepaint();
    }

    /**
     * Kanonischer Status für {@link ProduktionStatusBadgeCellRenderer} (Groß-/Kleinschreibung normalisieren).
     */
    private static String canonicalAuftragStatusFuerBadge(String raw) {
        if (raw == null) {
            return "";
        }
        String t = raw.trim();
        if (t.isEmpty()) {
            return "";
        }
        // Known status words map to fixed lowercase spellings; any other value is returned trimmed
        // but otherwise unchanged.
        if (t.equalsIgnoreCase("offen")) {
            return "offen";
        }
        if (t.equalsIgnoreCase("begonnen")) {
            return "begonnen";
        }
        if (t.equalsIgnoreCase("beendet")) {
            return "beendet";
        }
        if (t.equalsIgnoreCase("abgeschlossen")) {
            return "abgeschlossen";
        }
        if (t.equalsIgnoreCase("verrechnet")) {
            return "verrechnet";
        }
        return t;
    }

    // ================================================================
    // Daten laden (Übersicht)
    // ================================================================

    /** InterruptedException direkt oder irgendwo in der Ursachenkette. */
    private static boolean isInterruptionRelated(Throwable t) {
        // Follows getCause until it reaches null.
        while (t != null) {
            if (t instanceof InterruptedException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * Nach ERPTransfer-Export: Nur Zeilen dieser HA-IDs in der geladenen Liste patchen
     * (Status + Gesperrt-Cache) statt die ganze Übersicht neu zu laden.
     */
    private void aktualisiereExportierteHauptauftraege(Collection<Long> hauptauftragIds) {
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return;
        }
        // Duplicate ids are dropped and their order is kept, so each main order is looked up only
        // once.
        final Set<Long> ids = new LinkedHashSet<>(hauptauftragIds);
        // Read the filter here, before the worker starts, so doInBackground never touches the
        // dropdown off the event thread.
        final String filter = filterDropdown != null ? filterDropdown.getSelectionAsConfigValue() : "Alle";
        SwingWorker<Map<Long, String>, Void> worker = new SwingWorker<>() {
            @Override
            protected Map<Long, String> doInBackground() {
                Map<Long, String> statusById = new LinkedHashMap<>();
                for (Long haId : ids) {
                    if (haId == null) {
                        continue;
                    }
                    try {
                        List<Map<String, Object>> rows = hauptauftragService.findeMitKundenUndProduktion(haId.longValue());
                        // Falls back to VERRECHNET when the service returns no row or a blank
                        // status; a failed lookup falls back the same way.
                        String status = AuftragStatus.VERRECHNET.dbValue();
                        if (!rows.isEmpty()) {
                            // The status key is tried in two spellings, "Status" and then
                            // "STATUS".
                            Object st = rows.get(0).get("Status");
                            if (st == null) {
                                st = rows.get(0).get("STATUS");
                            }
                            if (st != null && !st.toString().isBlank()) {
                                status = st.toString().trim();
                            }
                        }
                        statusById.put(haId, status);
                    } catch (Exception ex) {
                        logger.logWarning("Status nach Export für HA " + haId + ": " + ex.getMessage());
                        statusById.put(haId, AuftragStatus.VERRECHNET.dbValue());
                    }
                }
                return statusById;
            }

            @Override
            protected void done() {
                try {
                    Map<Long, String> statusById = get();
                    if (statusById == null || statusById.isEmpty()) {
                        return;
                    }
                    // Read the selected id before the rows change so the same main order can be
                    // selected again after the refresh.
                    Integer selectedHaId = leseSelektierteHauptauftragId();
                    boolean changed = false;
                    Instant now = Instant.now();
                    // Walk backwards because rows are removed by index; going forward would skip
                    // the row that slides into a removed slot.
                    for (int i = alleUebersichtZeilen.size() - 1; i >= 0; i--) {
                        Object[] zeile = alleUebersichtZeilen.get(i);
                        // Rows need at least three cells, since the id is read from index 1 and
                        // the status is written to index 2.
                        if (zeile == null || zeile.length <= 2) {
                            continue;
                        }
                        long haId = toLongId(zeile[1]);
                        // toLongId gives -1 for a missing or unparseable id, so such rows and rows
                        // not in this export are left alone.
                        if (haId <= 0 || !statusById.containsKey(haId)) {
                            continue;
                        }
                        String neuerStatus = statusById.get(haId);
                        // A row whose new status no longer matches the active filter leaves the
                        // page and the total instead of being updated.
                        if (!statusPasstZumUebersichtFilter(neuerStatus, filter)) {
                            alleUebersichtZeilen.remove(i);
                            // The total is never allowed to go below zero.
                            uebersichtGesamtAnzahl = Math.max(0, uebersichtGesamtAnzahl - 1);
                            // The cache is keyed by Integer, so the id must be cast to int before
                            // boxing; a boxed Long would never match a key and the entry would
                            // stay.
                            gesperrtCache.remove((int) haId);
                            changed = true;
                        } else {
                            // One timestamp is shared by every row patched in this pass.
                            zeile[2] = StatusBadgeTableValue.forProduktionStatus(neuerStatus, now);
                            // Same int cast as on removal, so put and remove address the same key.
                            gesperrtCache.put((int) haId, AuftragStatus.istSchreibgeschuetzt(neuerStatus));
                            changed = true;
                        }
                    }
                    // With no matching row there is nothing to redraw, and the table and its
                    // selection stay as they are.
                    if (!changed) {
                        return;
                    }
                    refresheUebersichtSeiteErhalten(selectedHaId);
                } catch (Exception ex) {
                    logger.logError("Teilaktualisierung nach ERPTransfer fehlgeschlagen", ex);
                    ladeHauptauftraege();
                }
            }
        };
        worker.execute();
    }

    private Integer leseSelektierteHauptauftragId() {
        if (tabelle == null || modell == null) {
            return null;
        }
        int row = tabelle.getSelectedRow();
        if (row < 0) {
            return null;
        }
        // The selected row is a view index; convert it so the id is read from the matching model
        // row even when sorting is active.
        int modelRow = tabelle.convertRowIndexToModel(row);
        return toIntegerId(modell.getValueAt(modelRow, 1));
    }

    private static long toLongId(Object idObj) {
        // Numbers are used as they are and other values are parsed as text. Anything unreadable
        // gives -1.
        if (idObj instanceof Number n) {
            return n.longValue();
        }
        if (idObj == null) {
            return -1L;
        }
        try {
            return Long.parseLong(idObj.toString().trim());
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    private static Integer toIntegerId(Object idObj) {
        long v = toLongId(idObj);
        // Non-positive or invalid ids become null, so callers can compare with equals without
        // matching a bogus id.
        return v > 0 ? (int) v : null;
    }

    /**
     * Prüft, ob status zur Filter-Auswahl passt.
     * filterConfig: Komma-separierte AuftragStatus-Labels oder dbValues, oder "Alle".
     */
    private boolean statusPasstZumUebersichtFilter(String statusDb, String filterConfig) {
        // A null, blank or "Alle" filter lets every status through, as does an "Alle" entry
        // anywhere in the list.
        if (filterConfig == null || filterConfig.isBlank() || "Alle".equalsIgnoreCase(filterConfig.trim())) {
            return true;
        }
        AuftragStatus st = AuftragStatus.fromDbValue(statusDb);
        String label = st.label();
        String db = st.dbValue();
        for (String part : filterConfig.split(",")) {
            String p = part != null ? part.trim() : "";
            if (p.isEmpty()) {
                continue;
            }
            // Each entry may be either the status label or its database value, compared without
            // case.
            if (p.equalsIgnoreCase(label) || p.equalsIgnoreCase(db) || p.equalsIgnoreCase("Alle")) {
                return true;
            }
        }
        return false;
    }

    private void refresheUebersichtSeiteErhalten(Integer preferredHaId) {
        // The page is now empty. If other entries still exist, clamp the page to the last one
        // (never below 0) and reload from the service.
        if (alleUebersichtZeilen.isEmpty()) {
            if (uebersichtGesamtAnzahl > 0) {
                int maxPage = Math.max(0, UIUtils.tablePageCount(uebersichtGesamtAnzahl, 100) - 1);
                if (aktuelleUebersichtSeite > maxPage) {
                    aktuelleUebersichtSeite = maxPage;
                }
                ladeHauptauftraege();
                return;
            }
            // Nothing is left at all, so show the current page without a reload.
            zeigeUebersichtSeite();
            return;
        }

        int seitenAnzahl = UIUtils.tablePageCount(uebersichtGesamtAnzahl, 100);
        // The data vector is changed directly, which notifies no listener; fireTableDataChanged
        // below is required. Each row is copied into a new Vector, so later writes to the array do
        // not reach the model until the next refresh.
        modell.getDataVector().clear();
        for (Object[] zeile : alleUebersichtZeilen) {
            modell.getDataVector().add(new java.util.Vector<>(Arrays.asList(zeile)));
        }
        modell.fireTableDataChanged();
        if (eintragCountLabel != null) {
            eintragCountLabel.setText(UIUtils.formatTablePageCountLabel(
                    aktuelleUebersichtSeite, uebersichtGesamtAnzahl, 100));
        }
        aktualisiereUebersichtSeitenNavigation(seitenAnzahl);
        showTable();
        if (btnExportieren != null) {
            // Export is enabled whenever this refresh shows rows.
            btnExportieren.setEnabled(true);
        }
        if (preferredHaId != null && modell.getRowCount() > 0) {
            for (int r = 0; r < modell.getRowCount(); r++) {
                if (preferredHaId.equals(toIntegerId(modell.getValueAt(r, 1)))) {
                    // Selection works in view indices. A row the sorter hides maps to -1 and is
                    // not selected. The search stops at the first match.
                    int viewRow = tabelle.convertRowIndexToView(r);
                    if (viewRow >= 0) {
                        tabelle.setRowSelectionInterval(viewRow, viewRow);
                    }
                    break;
                }
            }
        }
    }
}
