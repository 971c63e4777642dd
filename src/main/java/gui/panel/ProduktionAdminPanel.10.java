package gui.panel;

import core.Config;
import core.DataRefreshManager;
import core.LizenzManager;
import gui.dialog.ProduktionsDetailsDialog;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import util.BasePanel;
import util.LogManager;
import util.SvgLoader;
import util.TaskbarIconManager;
import util.UIUtils;

public class ProduktionAdminPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {
	/**
	 * Delay in milliseconds between a single click and opening the details.
	 */
	private static final int EINZEL_KLICK_OEFFNET_PRODUKTIONSDETAILS_DELAY_MS = 280;
    private static final LogManager logger = LogManager.getInstance();
    

    /** Standardbreiten der Übersichtsspalten. */
    private static final int[] UEBERSICHT_SPALTEN_BREITEN = {
        0, 110, 140, 130, 140, 170, 70, 140, 130, 150, 80
    };

    private JTable tabelle;
    
    
    /** Mehrfachauswahl in der Übersicht aktiv. */
    private boolean uebersichtMultiSelectMode = false;

    private DefaultTableModel modell;
    private final LizenzManager lizenz;
    
    private JScrollPane scrollPane;

    /** Meldung bei leerer Tabelle. */
    private JLabel emptyMessageLabel;
    /** CardLayout: {@code "empty"} = leere Meldung, {@code "table"} = Tabelle+Scroll. */
    private JPanel uebersichtCardHost;

    private JPanel uebersichtPanel;

    /** Spalte „Produktionsdatum“, wird ein- und ausgeblendet. */
    private TableColumn uebersichtProduktionsdatumSpalte;

    /** Verzögert das Öffnen der Produktionsdetails nach einem Einzelklick. */
    private Timer uebersichtEinzelklickDetailsTimer;

    /**
     * -1 means no open is pending.
     */
    private int uebersichtEinzelklickPendingViewRow = -1;

    /**
     * Inserts the stored "Produktionsdatum" column right after the column whose model index is 3
     * (Auftragsdatum). If that column is not in the view, it goes at the end.
     * DefaultTableColumnModel has no insert-at-index, so the whole column order is rebuilt.
     */
    private void fuegeUebersichtProduktionsdatumSpalteAmIndexEin() {
        // Does nothing if the column was never captured or is already shown, so it is never added
        // twice.
        if (uebersichtProduktionsdatumSpalte == null || istUebersichtProduktionsdatumSpalteSichtbar()) {
            return;
        }
        TableColumnModel cm = tabelle.getColumnModel();
        // Other column models are not rebuilt; the column is simply appended at the end.
        if (!(cm instanceof DefaultTableColumnModel dcm)) {
            cm.addColumn(uebersichtProduktionsdatumSpalte);
            return;
        }
        List<TableColumn> order = new ArrayList<>();
        for (int i = 0; i < dcm.getColumnCount(); i++) {
            order.add(dcm.getColumn(i));
        }
        int insertAt = order.size();
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i).getModelIndex() == 3) { // Auftragsdatum
                insertAt = i + 1;
                break;
            }
        }
        order.add(insertAt, uebersichtProduktionsdatumSpalte);
        // Removes from the last index so each removal leaves the remaining indices valid; the
        // saved list is then re-added in its new order.
        while (dcm.getColumnCount() > 0) {
            dcm.removeColumn(dcm.getColumn(dcm.getColumnCount() - 1));
        }
        for (TableColumn c : order) {
            dcm.addColumn(c);
        }
    }

    /**
     * Blendet die Spalte „Produktionsdatum“ ein oder aus und setzt die Breiten der Datums- und Statusspalten.
     */
    private void applyProduktionsdatumUndStatusSpaltenBreiten(boolean produktionsdatumSichtbar) {
        if (uebersichtProduktionsdatumSpalte == null) {
            return;
        }
        TableColumnModel cm = tabelle.getColumnModel();
        if (produktionsdatumSichtbar) {
            if (!istUebersichtProduktionsdatumSpalteSichtbar()) {
                fuegeUebersichtProduktionsdatumSpalteAmIndexEin();
            }
            // The column is looked up by header name because the insertion shifted view indices.
            int prodIx = findColumnIndex("Produktionsdatum");
            if (prodIx < 0) {
                return;
            }
            TableColumn prodCol = cm.getColumn(prodIx);
            Component headerComp = tabelle.getTableHeader();
            Font hf = headerComp != null && headerComp.getFont() != null
                    ? headerComp.getFont() : Config.getAppTextFont().deriveFont(Font.BOLD);
            FontMetrics fm = headerComp != null ? headerComp.getFontMetrics(hf) : tabelle.getFontMetrics(hf);
            // Uses the wider of the two header texts plus 32 px padding, so both date columns
            // share one width. For example, a 120 px "PRODUKTIONSDATUM" gives 152 px for both; the
            // floor is 140 px.
            int headerTextBreite = Math.max(fm.stringWidth("PRODUKTIONSDATUM") + 32,
                    fm.stringWidth("AUFTRAGSDATUM") + 32);
            int prodBreite = Math.max(140, headerTextBreite);
            prodCol.setMinWidth(prodBreite);
            prodCol.setPreferredWidth(prodBreite);
            prodCol.setMaxWidth(Integer.MAX_VALUE);

            int auftragDatumIx = findColumnIndex("Auftragsdatum");
            if (auftragDatumIx >= 0) {
                TableColumn adCol = cm.getColumn(auftragDatumIx);
                adCol.setMinWidth(prodBreite);
                adCol.setPreferredWidth(prodBreite);
                adCol.setMaxWidth(Integer.MAX_VALUE);
            }

            int statIx = findColumnIndex("Status");
            if (statIx >= 0) {
                TableColumn st = cm.getColumn(statIx);
                Font tf = tabelle.getFont() != null ? tabelle.getFont() : Config.getAppTextFont();
                FontMetrics fmSt = tabelle.getFontMetrics(tf.deriveFont(Font.BOLD));
                int statusBadgeBreite = fmSt.stringWidth("abgeschlossen") + 44;
                // Keeps the status width between the default status width (140) and 260. For
                // example, if "abgeschlossen" in bold is 90 px, the badge is 134 px, so the
                // preferred width is 140 and the minimum is max(130, 122) = 130.
                int statPref = Math.max(UEBERSICHT_SPALTEN_BREITEN[2], Math.min(statusBadgeBreite, 260));
                st.setMinWidth(Math.max(130, statPref - 18));
                st.setPreferredWidth(statPref);
                st.setMaxWidth(Integer.MAX_VALUE);
            }
        } else {
            // When hidden, the Auftrag Nr., Auftragsdatum and Status columns go back to their
            // default widths from UEBERSICHT_SPALTEN_BREITEN.
            if (istUebersichtProduktionsdatumSpalteSichtbar()) {
                tabelle.removeColumn(uebersichtProduktionsdatumSpalte);
            }
            int auftragIx = findColumnIndex("Auftrag Nr.");
            if (auftragIx >= 0) {
                TableColumn ac = cm.getColumn(auftragIx);
                int stdA = UEBERSICHT_SPALTEN_BREITEN[1];
                ac.setMinWidth(stdA);
                ac.setPreferredWidth(stdA);
                ac.setMaxWidth(Integer.MAX_VALUE);
            }
            int auftragDatumIx = findColumnIndex("Auftragsdatum");
            if (auftragDatumIx >= 0) {
                TableColumn dc = cm.getColumn(auftragDatumIx);
                int stdD = UEBERSICHT_SPALTEN_BREITEN[3];
                dc.setMinWidth(stdD);
                dc.setPreferredWidth(stdD);
                dc.setMaxWidth(Integer.MAX_VALUE);
            }
            int statIx = findColumnIndex("Status");
            if (statIx >= 0) {
                TableColumn st = cm.getColumn(statIx);
                int std = UEBERSICHT_SPALTEN_BREITEN[2];
                st.setMinWidth(std);
                st.setPreferredWidth(std);
                st.setMaxWidth(Integer.MAX_VALUE);
            }
        }
        // Header-based minimum widths are enforced only after the explicit widths above, then the
        // viewport is redistributed by weight.
        ensureUebersichtColumnWidthsForHeaders(tabelle);
        if (tabelle.getTableHeader() != null) {
            tabelle.getTableHeader().resizeAndRepaint();
        }
        if (scrollPane != null) {
            UIUtils.distributeTableViewportByColumnWeights(tabelle, scrollPane,
                    UIUtils.produktionUebersichtColumnWeights());
        }
        // In multi-select mode the selection column visibility is applied again after the column
        // changes and width redistribution.
        if (uebersichtMultiSelectMode) {
            applyUebersichtAuswahlSpaltenSichtbarkeit(true);
        }
    }

    /**
     * Returns the view index of the first column whose model header exactly equals the name, or
     * -1. Callers must check for -1 before calling getColumn.
     */
    private int findColumnIndex(String columnName) {
        TableColumnModel cm = tabelle.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            int modelIx = cm.getColumn(i).getModelIndex();
            if (tabelle.getModel().getColumnName(modelIx).equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    private void showDatabaseUnavailableMessage() {
        if (uebersichtPanel == null) {
            return;
        }
        Icon statusIcon = SvgLoader.loadSvgIcon(
                Config.getDatabaseUnavailableEmptyStateIconPath(),
                48,
                48
        );
        UIUtils.applyTableEmptyPlaceholderState(emptyMessageLabel,
                Config.getDatabaseUnavailableShortMessage(), statusIcon);
        emptyMessageLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 18f));
        showUebersichtCard("empty");
    }

    private void setDbDependentComponentsEnabled(boolean enabled) {
        setComponentsEnabledRecursive(this, enabled);
    }

    /**
     * Only buttons, tables, text fields, combo boxes and scroll panes are toggled. Every container
     * is still walked, so controls nested inside panels are reached too.
     */
    private void setComponentsEnabledRecursive(Component c, boolean enabled) {
        if (c instanceof JButton || c instanceof JTable || c instanceof JTextField
                || c instanceof JComboBox || c instanceof JScrollPane) {
            c.setEnabled(enabled);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                setComponentsEnabledRecursive(child, enabled);
            }
        }
    }

    private void showEmptyMessage(String message) {
        if (uebersichtPanel == null) {
            return;
        } 
        Icon lkwIcon = loadLkwIcon(48, 48);
        UIUtils.applyTableEmptyPlaceholderState(emptyMessageLabel, message, lkwIcon);
        emptyMessageLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));
        showUebersichtCard("empty");
    }

    private void showTable() {
        if (uebersichtPanel == null) {
            return;
        }
        showUebersichtCard("table");
    }

    /**
     * The host's layout must be a CardLayout; card names are "empty" and "table". Without a host
     * this does nothing.
     */
    private void showUebersichtCard(String card) {
        if (uebersichtCardHost != null) {
            ((CardLayout) uebersichtCardHost.getLayout()).show(uebersichtCardHost, card);
            uebersichtCardHost.revalidate();
            uebersichtCardHost.repaint();
        }
    }
    private Icon loadLkwIcon(int width, int height) {
        return SvgLoader.loadSvgIcon("/rsc/Icon/svg/truck-side.svg", width, height);
    }

    private void cancelUebersichtEinzelklickDetailsTimer() {
        if (uebersichtEinzelklickDetailsTimer != null) {
            uebersichtEinzelklickDetailsTimer.stop();
            uebersichtEinzelklickDetailsTimer = null;
        }
        uebersichtEinzelklickPendingViewRow = -1;
    }

    /**
     * Only one open can be pending at a time: a new click replaces the previous one. Calling
     * cancelUebersichtEinzelklickDetailsTimer before the delay ends prevents the dialog from
     * opening.
     */
    private void scheduleUebersichtEinzelklickOeffneDetails(int viewRow) {
        cancelUebersichtEinzelklickDetailsTimer();
        uebersichtEinzelklickPendingViewRow = viewRow;
        uebersichtEinzelklickDetailsTimer = new Timer(EINZEL_KLICK_OEFFNET_PRODUKTIONSDETAILS_DELAY_MS, ev -> {
            // The row is read before cancelling, because cancelling resets it to -1.
            int r = uebersichtEinzelklickPendingViewRow;
            cancelUebersichtEinzelklickDetailsTimer();
            if (r >= 0) {
                openProduktionsDetailsFuerUebersichtZeile(r);
            }
        });
        // Fires once; the timer is discarded in the handler.
        uebersichtEinzelklickDetailsTimer.setRepeats(false);
        uebersichtEinzelklickDetailsTimer.start();
    }

    /**
     * In der Produktionsübersicht zur nächsten/vorherigen Zeile wechseln und den Hauptauftrag laden
     * (für Weiter/Zurück im Produktionsdetails-Dialog). Keine Mehrfachauswahl – einzelne Zeile.
     *
     * @param rowDelta +1 = nächste Zeile, -1 = vorherige
     * @return {@code hauptauftragId} oder {@code -1}
     */
    private int navigateUebersichtForProduktionsDetails(int rowDelta) {
        if (tabelle == null || modell == null || tabelle.getRowCount() == 0) {
            return -1;
        }
        int row = tabelle.getSelectedRow();
        if (row < 0) {
            return -1;
        }
        int nextRow = row + rowDelta;
        if (nextRow < 0 || nextRow >= tabelle.getRowCount()) {
            return -1;
        }
        tabelle.setRowSelectionInterval(nextRow, nextRow);
        tabelle.scrollRectToVisible(tabelle.getCellRect(nextRow, 0, true));
        return readHauptauftragIdFromUebersichtViewRow(nextRow);
    }

    /**
     * Model column 1 holds the Hauptauftrag ID, as a Number or a parseable string. Null gives -1,
     * and conversion errors are logged and give -1.
     */
    private int readHauptauftragIdFromUebersichtViewRow(int viewRow) {
        try {
            int modelRow = tabelle.convertRowIndexToModel(viewRow);
            Object haIdObj = modell.getValueAt(modelRow, 1);
            if (haIdObj == null) {
                return -1;
            }
            return haIdObj instanceof Number n ? n.intValue() : Integer.parseInt(haIdObj.toString());
        } catch (Exception ex) {
            logger.logError("Hauptauftrag-ID aus Übersichtszeile lesen", ex);
            return -1;
        }
    }

    /**
     * Produktionsdetails-Dialog für eine Zeile der Übersichtstabelle öffnen (inkl. Weiter/Zurück).
     *
     * @param viewRow Ansichtszeile ({@link JTable#getSelectedRow()} im Einzelauswahlmodus)
     */
    private void openProduktionsDetailsFuerUebersichtZeile(int viewRow) {
        try {
            if (viewRow < 0 || viewRow >= tabelle.getRowCount()) {
                return;
            }
            // The row is selected before the dialog opens so that Weiter/Zurück navigation starts
            // from this row.
            tabelle.setRowSelectionInterval(viewRow, viewRow);
            tabelle.scrollRectToVisible(tabelle.getCellRect(viewRow, 0, true));
            int hauptauftragId = readHauptauftragIdFromUebersichtViewRow(viewRow);
            // IDs of zero or below are treated as no order, and no dialog is opened.
            if (hauptauftragId <= 0) {
                return;
            }
            ProduktionsDetailsDialog prodDetailsDialog = new ProduktionsDetailsDialog(
                    hauptauftragId,
                    lizenz,
                    this::navigateUebersichtForProduktionsDetails);
            TaskbarIconManager.setAppIcon(prodDetailsDialog);
            prodDetailsDialog.setLocationRelativeTo(this);
            prodDetailsDialog.setVisible(true);
        } catch (Exception ex) {
            logger.logError("Fehler beim Öffnen der Produktionsdetails", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Öffnen der Produktionsdetails: " + ex.getMessage(),
                "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    
    private void handleRowSelection() {
        int zeile = tabelle.getSelectedRow();
        if (zeile == -1) {
            
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
                "Bitte wählen Sie zuerst eine Zeile aus der Tabelle aus.",
                "Keine Auswahl", 
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        
        try {
            int modelRow = tabelle.convertRowIndexToModel(zeile);
            // This path expects an Integer in model column 1; any other type or null ends up in
            // the error message below.
            int hauptauftragId = (Integer) modell.getValueAt(modelRow, 1);
            zeigeSubauftraegeDialog(hauptauftragId);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Öffnen der Produktionspositionen: " + ex.getMessage());
        }
    }
    
    /**
     * Zeigt einen Dialog mit Subaufträgen der ausgewählten Produktion
     */
    private void zeigeSubauftraegeDialog(int hauptauftragId) {
        zeigeSubauftraegeDialog(hauptauftragId, false);
    }
   
}
