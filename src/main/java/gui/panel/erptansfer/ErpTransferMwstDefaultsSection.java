/*
 * Edits the list of MWST codes for the export, with one row marked as default, plus an "ohne MWST"
 * switch that forces code 0 at 0 %. The model listener and ensureSingleStandard work to keep a
 * single Standard tick, and the two suppressing flags keep programmatic changes from re-entering
 * the listener or the toggle handler. Ticking the switch asks for confirmation, makes sure a row
 * with ID 0 exists and is the default, then disables the table and buttons. loadFromConfig and
 * applyToConfig use the model directly and therefore need createContent to have run first.
 */
package gui.panel.erptansfer;

import core.Config;
import core.ErpTransferConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import util.UIUtils;

/**
 * MWST-Standard über die MWST-Codemap — rechte Spalte.
 */
public class ErpTransferMwstDefaultsSection implements ErpTransferSettingsSection {

    /**
     * Model column indexes: the Standard column holds Boolean values, the other two hold strings.
     */
    private static final int COL_STANDARD = 0;
    private static final int COL_ID = 1;
    private static final int COL_SATZ = 2;

    private DefaultTableModel model;
    private JTable table;
    private JScrollPane tableScroll;
    private JCheckBox cbOhneMwst;
    private JButton btnAdd;
    private JButton btnRemove;
    private JPanel mwstControls;
    /**
     * Set while code writes the Standard column, so the model listener does not call
     * ensureSingleStandard again for those writes.
     */
    private boolean suppressingStandardSync;
    /**
     * Set while the checkbox is changed in code; onOhneMwstToggled returns at once while it is
     * true.
     */
    private boolean suppressingOhneToggle;

    @Override
    public String getTitle() { return "MWST-Codes"; }

    @Override
    public String getDescription() {
        return "Standard: ohne MWST. Codemap optional aktivieren und Codes wie in AgroOffice pflegen.";
    }

    @Override
    public int getOrder() { return 20; }

    @Override
    public Column getColumn() { return Column.RIGHT; }

    @Override
    public JComponent createContent() {
        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setOpaque(false);

        cbOhneMwst = new JCheckBox("Ohne MWST (Code 0 / 0 %)");
        cbOhneMwst.setOpaque(false);
        cbOhneMwst.setFont(Config.getAppTextFont());
        cbOhneMwst.setToolTipText("Export erzwingt MWST-ID 0 und Satz 0 % (Steuerbetrag 0). "
                + "AO-XML-Struktur bleibt erhalten; Stammdaten-MWST werden beim Export ignoriert.");
        cbOhneMwst.addActionListener(e -> onOhneMwstToggled());
        root.add(cbOhneMwst, BorderLayout.NORTH);

        mwstControls = new JPanel(new BorderLayout(0, 8));
        mwstControls.setOpaque(false);

        model = new DefaultTableModel(new Object[]{"Standard", "MWST-ID", "MWST-Satz (%)"}, 0) {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Reporting Boolean makes JTable render and edit the Standard column as a
                // checkbox.
                return columnIndex == COL_STANDARD ? Boolean.class : String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Every cell is locked while "ohne MWST" is ticked.
                return cbOhneMwst == null || !cbOhneMwst.isSelected();
            }
        };

        table = new JTable(model);
        table.setFont(Config.getAppTextFont());
        table.setRowHeight(28);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setFont(Config.getAppFontH5());
        table.getColumnModel().getColumn(COL_STANDARD).setMinWidth(90);
        table.getColumnModel().getColumn(COL_STANDARD).setPreferredWidth(100);
        table.getColumnModel().getColumn(COL_ID).setPreferredWidth(120);
        table.getColumnModel().getColumn(COL_SATZ).setPreferredWidth(160);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        // Row inserts and deletes report column -1 (all columns) and are ignored, as are header
        // events with row -1. Only an update to a single Standard cell triggers the one-default
        // rule.
        model.addTableModelListener(e -> {
            if (suppressingStandardSync || e.getColumn() != COL_STANDARD || e.getFirstRow() < 0) return;
            ensureSingleStandard(e.getFirstRow());
        });

        tableScroll = new JScrollPane(table);
        tableScroll.setPreferredSize(new Dimension(480, 140));
        tableScroll.setBorder(BorderFactory.createLineBorder(new Color(220, 220, 220)));
        mwstControls.add(tableScroll, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        btnAdd = new JButton("Hinzufügen");
        btnRemove = new JButton("Entfernen");
        UIUtils.applyStandardAdminButtonStyle(btnAdd, 140);
        UIUtils.applyStandardAdminButtonStyle(btnRemove, 140);
        btnAdd.addActionListener(e -> addEmptyRow());
        btnRemove.addActionListener(e -> removeSelectedRow());
        buttons.add(btnAdd);
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(btnRemove);
        buttons.add(Box.createHorizontalGlue());
        mwstControls.add(buttons, BorderLayout.SOUTH);

        root.add(mwstControls, BorderLayout.CENTER);
        return root;
    }

    /**
     * Reacts to the checkbox. Ticking needs a Yes in the dialog, unticking needs no confirmation,
     * and both paths end by updating which controls are enabled.
     */
    private void onOhneMwstToggled() {
        if (suppressingOhneToggle || cbOhneMwst == null) return;
        if (cbOhneMwst.isSelected()) {
            int choice = JOptionPane.showConfirmDialog(
                    SwingUtilities.getWindowAncestor(cbOhneMwst),
                    "Ohne MWST aktivieren?\n\n"
                    + "Der Export verwendet dann durchgängig Code 0 / 0 %.\n"
                    + "Die MWST-Codemap und Stammdaten-MWST-Felder werden deaktiviert.\n"
                    + "In AgroOffice muss Code 0 in der MWST-Codemap existieren.",
                    "Ohne MWST bestätigen",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            // Answering No or closing the dialog unticks the box again under the suppress flag and
            // leaves the table and controls as they were.
            if (choice != JOptionPane.YES_OPTION) {
                suppressingOhneToggle = true;
                try { cbOhneMwst.setSelected(false); } finally { suppressingOhneToggle = false; }
                return;
            }
            ensureZeroRowInTable();
        }
        updateMwstControlsEnabled();
    }

    private void updateMwstControlsEnabled() {
        // Controls are enabled exactly when the checkbox is missing or unticked.
        boolean enabled = cbOhneMwst == null || !cbOhneMwst.isSelected();
        if (table != null) {
            table.setEnabled(enabled);
            table.clearSelection();
            // When locking, an edit in progress is cancelled rather than committed, so its typed
            // value is discarded.
            if (!enabled && table.isEditing()) {
                table.getCellEditor().cancelCellEditing();
            }
        }
        if (tableScroll != null) tableScroll.getViewport().setEnabled(enabled);
        if (btnAdd != null) btnAdd.setEnabled(enabled);
        if (btnRemove != null) btnRemove.setEnabled(enabled);
        if (mwstControls != null) mwstControls.setEnabled(enabled);
    }

    @Override
    public void applyToConfig() {
        // Commits a cell that is still being edited so its text is read by the loop below.
        stopEditing();
        boolean ohne = cbOhneMwst != null && cbOhneMwst.isSelected();
        if (ohne) {
            ensureZeroRowInTable();
        }
        List<ErpTransferConfig.MwstCode> codes = new ArrayList<>();
        String defaultId = null;
        for (int i = 0; i < model.getRowCount(); i++) {
            String id = cell(i, COL_ID);
            String satz = cell(i, COL_SATZ);
            // Fully blank rows are dropped, while a row with only an ID or only a rate is kept.
            // Example: rows (0, 0), ("", ""), (2.6, "") save two codes.
            if (id.isEmpty() && satz.isEmpty()) continue;
            codes.add(new ErpTransferConfig.MwstCode(id, satz));
            // If several rows are ticked the last one wins; defaultId stays null when none is
            // ticked.
            if (Boolean.TRUE.equals(model.getValueAt(i, COL_STANDARD))) {
                defaultId = id;
            }
        }
        if (ohne) {
            // In "ohne" mode the default is the OHNE_MWST code regardless of which row is ticked.
            defaultId = ErpTransferConfig.OHNE_MWST.id;
        }
        ErpTransferConfig.setMwstCodes(codes, defaultId);
        ErpTransferConfig.setOhneMwst(ohne);
    }

    @Override
    public void loadFromConfig() {
        // Clearing and adding rows fire events with column -1, so the listener leaves the Standard
        // flags alone during loading.
        model.setRowCount(0);
        String defaultId = ErpTransferConfig.getDefaultMwstId();
        for (ErpTransferConfig.MwstCode c : ErpTransferConfig.getMwstCodes()) {
            // A row is ticked when its ID equals the stored default; a null default ticks none.
            model.addRow(new Object[]{c.id.equals(defaultId), c.id, c.satz});
        }
        if (model.getRowCount() == 0) {
            // An empty stored list is shown as one default row 0 / 0.
            model.addRow(new Object[]{true, "0", "0"});
        }
        if (cbOhneMwst != null) {
            suppressingOhneToggle = true;
            try {
                cbOhneMwst.setSelected(ErpTransferConfig.isOhneMwst());
            } finally {
                suppressingOhneToggle = false;
            }
            // When "ohne" is stored, the zero row is also enforced in the table, so the view
            // matches what applyToConfig will save.
            if (cbOhneMwst.isSelected()) {
                ensureZeroRowInTable();
            }
            updateMwstControlsEnabled();
        }
    }

    /**
     * Makes the first row with ID «0» the only default and sets its rate to «0», or inserts a new
     * default row 0 / 0 at the top if there is none. Example: rows (7.7 ticked), (0, 2.5) become
     * (7.7), (0, 0 ticked).
     */
    private void ensureZeroRowInTable() {
        if (model == null) return;
        stopEditing();
        int zeroRow = -1;
        for (int i = 0; i < model.getRowCount(); i++) {
            if ("0".equals(cell(i, COL_ID))) {
                zeroRow = i;
                // Writing the rate column fires an event for column 2, which the listener ignores.
                model.setValueAt("0", i, COL_SATZ);
                break;
            }
        }
        if (zeroRow < 0) {
            suppressingStandardSync = true;
            try {
                // All ticks are cleared before the insert so the new row becomes the only default.
                for (int i = 0; i < model.getRowCount(); i++) {
                    model.setValueAt(false, i, COL_STANDARD);
                }
                model.insertRow(0, new Object[]{true, "0", "0"});
            } finally {
                suppressingStandardSync = false;
            }
        } else {
            // The flag blocks the listener for this write; ensureSingleStandard is then called
            // directly to clear the other ticks.
            suppressingStandardSync = true;
            try {
                model.setValueAt(true, zeroRow, COL_STANDARD);
            } finally {
                suppressingStandardSync = false;
            }
            ensureSingleStandard(zeroRow);
        }
    }

    private void addEmptyRow() {
        if (cbOhneMwst != null && cbOhneMwst.isSelected()) return;
        stopEditing();
        // The first row of an empty table becomes the default; later rows start unticked.
        boolean first = model.getRowCount() == 0;
        model.addRow(new Object[]{first, "", ""});
        int row = model.getRowCount() - 1;
        table.getSelectionModel().setSelectionInterval(row, row);
        // Opens the ID cell for editing so typing starts there at once.
        table.editCellAt(row, COL_ID);
    }

    private void removeSelectedRow() {
        if (cbOhneMwst != null && cbOhneMwst.isSelected()) return;
        stopEditing();
        int row = table.getSelectedRow();
        // With no row selected, nothing is removed.
        if (row < 0) return;
        boolean wasStandard = Boolean.TRUE.equals(model.getValueAt(row, COL_STANDARD));
        model.removeRow(row);
        // Removing the last row puts back a default 0 / 0 row, so the table is never left empty.
        if (model.getRowCount() == 0) {
            model.addRow(new Object[]{true, "0", "0"});
        } else if (wasStandard) {
            suppressingStandardSync = true;
            try {
                model.setValueAt(true, 0, COL_STANDARD);
                for (int i = 1; i < model.getRowCount(); i++) {
                    model.setValueAt(false, i, COL_STANDARD);
                }
            } finally {
                suppressingStandardSync = false;
            }
        }
    }

    /**
     * Ticking a row unticks every other row. Unticking leaves the rest alone, but re-ticks the row
     * when no tick remains, so the only default cannot be cleared by unticking it. The flag keeps
     * this method's own writes from re-entering through the listener.
     */
    private void ensureSingleStandard(int changedRow) {
        suppressingStandardSync = true;
        try {
            if (!Boolean.TRUE.equals(model.getValueAt(changedRow, COL_STANDARD))) {
                boolean any = false;
                for (int i = 0; i < model.getRowCount(); i++) {
                    if (Boolean.TRUE.equals(model.getValueAt(i, COL_STANDARD))) {
                        any = true;
                        break;
                    }
                }
                if (!any && model.getRowCount() > 0) {
                    // Math.min clamps the index to the last existing row.
                    model.setValueAt(true, Math.min(changedRow, model.getRowCount() - 1), COL_STANDARD);
                }
                return;
            }
            for (int i = 0; i < model.getRowCount(); i++) {
                if (i != changedRow) {
                    model.setValueAt(false, i, COL_STANDARD);
                }
            }
        } finally {
            suppressingStandardSync = false;
        }
    }

    /**
     * Commits, rather than discards, the value in an open cell editor.
     */
    private void stopEditing() {
        if (table != null && table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Null cells read as empty and values are trimmed, so «  8.1 » is read as «8.1».
     */
    private String cell(int row, int col) {
        Object v = model.getValueAt(row, col);
        return v != null ? v.toString().trim() : "";
    }
}
