/*
 * Shows every transferable master-data record of four types in one read-only, sortable table, with
 * its ERPTransfer article data and a checked/open mark, and opens the editing dialog for the
 * selected record. reload fills the table model and a parallel list of entries in the same order.
 * Selection lookups map the sorted view row back to a model index and into that list. After a
 * dialog reports a change, the whole table is rebuilt and the previous selection is restored by
 * type and id.
 */
package gui.panel.erptansfer;

import core.Config;
import core.ProductConfigurationManager;

import gui.DesignTokens;
import gui.util.ErpTransferStammdatenOpener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import service.ErpTransferInvoiceBuilder.StammdatenTyp;

import util.LogManager;
import util.UIUtils;

/**
 * Nur-Lese-Übersicht aller übertragbaren Stammdaten (Produktart, Filtration, Verarbeitung, Gebinde)
 * mit ihrer ERPTransfer-Zuordnung. Doppelklick oder «Bearbeiten» öffnet den Stammdaten-Dialog.
 */
public class ErpTransferProdukteUebersichtPanel extends JPanel {

    private static final LogManager logger = LogManager.getInstance();
    /**
     * Model index of the "Zuordnung" column, which holds only the strings "geprüft" or "offen".
     */
    private static final int COL_SYNC = 7;

    private final DefaultTableModel model = new DefaultTableModel(new Object[]{
            "Typ", "Bezeichnung", "Status", "Art.-Nr.", "Preis", "Einheit", "Konto", "Zuordnung"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            // No cell is editable in the table itself; changes go through the dialog opened by
            // bearbeiten.
            return false;
        }
    };
    private final JTable table = new JTable(model);
    private final JLabel lblInfo = new JLabel(" ");
    /** Typ, ID und Bezeichnung je Modellzeile (gleiche Reihenfolge wie das Modell). */
    private final List<Eintrag> eintraege = new ArrayList<>();

    private record Eintrag(StammdatenTyp typ, Integer id, String bezeichnung) {
    }

    public ErpTransferProdukteUebersichtPanel() {
        super(new BorderLayout(0, 8));
        setOpaque(false);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With the row sorter, view and model row indexes differ, so every lookup into eintraege
        // converts the index first.
        table.setAutoCreateRowSorter(true);
        UIUtils.applyCatalogTableChrome(table);
        UIUtils.applyUppercaseCatalogTableHeader(table);
        // Preferred widths in pixels, one per model column in header order.
        int[] widths = {100, 200, 70, 80, 70, 60, 70, 90};
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        table.getColumnModel().getColumn(COL_SYNC).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean selected,
                    boolean focus, int row, int column) {
                Component c = super.getTableCellRendererComponent(t, value, selected, focus, row, column);
                // Selected rows keep the table's selection colors; unselected cells get the
                // success color for "geprüft" and the warning color otherwise.
                if (!selected) {
                    c.setForeground("geprüft".equals(value) ? DesignTokens.COLOR_SUCCESS.darker()
                            : DesignTokens.COLOR_WARNING.darker());
                }
                return c;
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // rowAtPoint is -1 for a double-click on empty space below the rows, which then
                // does nothing; the first click of the pair has already selected the row that
                // bearbeiten reads.
                if (e.getClickCount() == 2 && table.rowAtPoint(e.getPoint()) >= 0) {
                    bearbeiten();
                }
            }
        });

        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER));
        scroll.getViewport().setBackground(DesignTokens.BG_SURFACE);
        scroll.setPreferredSize(new Dimension(560, 260));
        add(scroll, BorderLayout.CENTER);

        JButton btnBearbeiten = UIUtils.createStandardAdminButton("Bearbeiten", 130);
        btnBearbeiten.setEnabled(false);
        btnBearbeiten.addActionListener(e -> bearbeiten());
        // The button follows the selection, so it is enabled only while a row is selected.
        table.getSelectionModel().addListSelectionListener(
                e -> btnBearbeiten.setEnabled(table.getSelectedRow() >= 0));
        lblInfo.setFont(Config.getAppTextFont());
        lblInfo.setForeground(DesignTokens.TEXT_SECONDARY);
        JPanel south = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        south.setOpaque(false);
        south.add(btnBearbeiten);
        south.add(lblInfo);
        add(south, BorderLayout.SOUTH);

        reload();
    }

    /** Lädt alle Stammdaten neu aus der Datenbank; die Auswahl bleibt nach Möglichkeit erhalten. */
    public void reload() {
        // Read before the model is cleared, because clearing the rows drops the selection.
        Eintrag vorher = selectedEintrag();
        model.setRowCount(0);
        eintraege.clear();
        try {
            ProductConfigurationManager pcm = ProductConfigurationManager.getInstance();
            addZeilen(StammdatenTyp.ROHSTOFF, pcm.getAlleRohstoffeMitID());
            addZeilen(StammdatenTyp.FILTRATION, pcm.getAlleFiltrationenMitID());
            addZeilen(StammdatenTyp.VERARBEITUNG, pcm.getAlleVerarbeitungenMitID());
            addZeilen(StammdatenTyp.GEBINDE, pcm.getAlleGebindeMitID());
        } catch (Exception e) {
            // On a load error the table stays empty, the label shows the message and no selection
            // is restored.
            logger.logError("ERPTransfer-Produktübersicht konnte nicht geladen werden", e);
            lblInfo.setText("Laden fehlgeschlagen: " + e.getMessage());
            return;
        }
        // Counts every row not marked "geprüft"; e.g. 12 rows of which 9 are checked give "12
        // Produkte · 3 offen".
        long offen = 0;
        for (int i = 0; i < model.getRowCount(); i++) {
            if (!"geprüft".equals(model.getValueAt(i, COL_SYNC))) offen++;
        }
        lblInfo.setText(model.getRowCount() + " Produkte · " + offen + " offen");
        for (int i = 0; vorher != null && i < eintraege.size(); i++) {
            // Matched by type and id, since the edit may have changed the name.
            if (eintraege.get(i).typ() == vorher.typ() && Objects.equals(eintraege.get(i).id(), vorher.id())) {
                // eintraege is in model order, so the match index i is converted to the sorted
                // view row before selecting.
                int view = table.convertRowIndexToView(i);
                if (view >= 0) table.setRowSelectionInterval(view, view);
                break;
            }
        }
    }

    private void addZeilen(StammdatenTyp typ, List<Map<String, Object>> zeilen) {
        // A null list adds nothing, so a type without data contributes no rows.
        if (zeilen == null) return;
        for (Map<String, Object> m : zeilen) {
            // A missing or non-numeric id becomes null; such entries still show, and
            // Objects.equals lets two null ids match on reselect.
            Integer id = m.get("id") instanceof Number n ? n.intValue() : null;
            String bez = text(m.get("bezeichnung"));
            Object preis = m.get("erpTransferPreis");
            // The stored status counts as checked when it equals SYNC_GEPRUEFT, ignoring case and
            // surrounding spaces; any other value, including empty, shows "offen".
            String sync = text(m.get("erpTransferSyncStatus")).trim();
            // Added together with the model row so list index and model row index stay equal.
            eintraege.add(new Eintrag(typ, id, bez));
            // BigDecimal prices drop trailing zeros in plain notation, e.g. 12.50 shows as 12.5
            // and 100.00 as 100.
            model.addRow(new Object[]{
                    typ.label,
                    bez,
                    text(m.get("statusString")),
                    text(m.get("erpTransferArtikelNr")),
                    preis instanceof BigDecimal bd ? bd.stripTrailingZeros().toPlainString() : text(preis),
                    text(m.get("erpTransferEinheit")),
                    text(m.get("erpTransferErfolgskonto")),
                    ErpTransferStammdatenPanel.SYNC_GEPRUEFT.equalsIgnoreCase(sync) ? "geprüft" : "offen"});
        }
    }

    private Eintrag selectedEintrag() {
        int view = table.getSelectedRow();
        if (view < 0) return null;
        int idx = table.convertRowIndexToModel(view);
        // Bounds check keeps a stale selection index from reading past the list.
        return idx >= 0 && idx < eintraege.size() ? eintraege.get(idx) : null;
    }

    private void bearbeiten() {
        Eintrag e = selectedEintrag();
        // Without a selection nothing opens.
        if (e == null) return;
        // The Stammdaten dialogs are modal, so the reload runs after the dialog has closed.
        if (ErpTransferStammdatenOpener.oeffne(SwingUtilities.getWindowAncestor(this), e.typ(), e.id(),
                e.bezeichnung())) {
            reload();
        }
    }

    private static String text(Object o) {
        // Turns null into an empty cell text.
        return o == null ? "" : o.toString();
    }
}
