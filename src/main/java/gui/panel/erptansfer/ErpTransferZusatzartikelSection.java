/*
 * Lets the user maintain a table of extra invoice articles (Zusatzartikel) and writes them to
 * ErpTransferConfig. createContent builds the table model and the table, and every other method
 * uses them, so it has to run first. Beside the model sits the list rowIds, which holds one stable
 * ID per table row. loadFromConfig, addEmptyRow, addVorlagen and removeSelected each change both
 * lists together. validateBeforeApply reports active, complete rows that lack an Erfolgskonto, and
 * applyToConfig then turns the rows back into Zusatzartikel objects, reusing each row's stored ID.
 */
package gui.panel.erptansfer;

import core.Config;
import core.ErpTransferConfig;
import core.ErpTransferConfig.Zusatzartikel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import util.SvgLoader;
import util.UIUtils;

/**
 * ERP-Transfer-Abschnitt: pflegbare Zusatzartikel für Rechnungsimport.
 */
public class ErpTransferZusatzartikelSection implements ErpTransferSettingsSection {

    /**
     * These are column indices into the table model. getColumnClass, cell() and the row arrays in
     * addEmptyRow, addVorlagen and loadFromConfig all depend on this order, so adding a column
     * means extending every one of those arrays too.
     */
    private static final int COL_AKTIV = 0;
    private static final int COL_AUTO = 1;
    private static final int COL_ARTNR = 2;
    private static final int COL_BEZ = 3;
    private static final int COL_PREIS = 4;
    private static final int COL_EINHEIT = 5;
    private static final int COL_MENGE = 6;
    private static final int COL_MWST = 7;
    private static final int COL_KONTO = 8;
    private static final int COL_MINDER = 9;

    /**
     * These are the article numbers and names of the two templates. hatVorlage counts a template
     * as present when either its number or its name matches a row, after both are trimmed and
     * lower-cased.
     */
    private static final String VORLAGE_GP_ARTNR = "9001";
    private static final String VORLAGE_GP_BEZ = "Grundpauschale";
    private static final String VORLAGE_MM_ARTNR = "9002";
    private static final String VORLAGE_MM_BEZ = "Mindermengenzuschlag";

    /**
     * Both fields stay null until createContent runs. rowIds must hold exactly one ID per model
     * row, with index i of rowIds matching row i of the model.
     */
    private DefaultTableModel model;
    private JTable table;
    /** Stabile IDs parallel zu den Tabellenzeilen. */
    private final java.util.List<String> rowIds = new java.util.ArrayList<>();

    @Override
    public String getTitle() {
        return "Zusatzartikel";
    }

    @Override
    public String getDescription() {
        return "Automatisch: immer auf die Rechnung. Manuell: beim Export einzeln zuweisen.";
    }

    @Override
    public int getOrder() {
        return 25;
    }

    @Override
    public ErpTransferSettingsSection.Column getColumn() {
        return ErpTransferSettingsSection.Column.RIGHT;
    }

    @Override
    public JComponent createContent() {
        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setOpaque(false);

        JLabel hint = new JLabel("<html><body style='width:520px;color:#555'>"
                + "<b>Automatisch</b>: immer auf die Rechnung (optional nur unter Mindermenge-Liter).<br>"
                + "<b>Manuell</b>: beim Export einzeln zuweisen.<br>"
                + "<b>Konto</b>: Erfolgskonto ist Pflicht f\u00fcr aktive Zusatzartikel."
                + "</body></html>");
        hint.setFont(Config.getAppTextFont());
        root.add(hint, BorderLayout.NORTH);

        // The table has ten columns and starts with no rows. The two flag columns report Boolean,
        // so JTable shows and edits them as checkboxes. All other columns hold strings, which are
        // parsed only in applyToConfig.
        model = new DefaultTableModel(
                new Object[]{"Aktiv", "Auto", "Art.-Nr.", "Bezeichnung", "Preis", "Einheit", "Menge", "MWST-ID", "Konto", "Mindermenge L"}, 0) {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return columnIndex == COL_AKTIV || columnIndex == COL_AUTO ? Boolean.class : String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Every cell is editable. The IDs live outside the model in rowIds, so users never
                // see or change them.
                return true;
            }
        };

        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        UIUtils.applyCatalogTableChrome(table);
        UIUtils.applyUppercaseCatalogTableHeader(table);
        table.setFont(Config.getAppTextFont());
        table.getTableHeader().setFont(Config.getAppFontH5());
        // The row height is at least 28 px, and the look-and-feel default is kept when it is
        // larger.
        table.setRowHeight(Math.max(table.getRowHeight(), 28));

        // The flag column widths come from the header text plus padding, with a floor. For
        // example, if "AKTIV" measures 40 px, then 40 + 28 = 68 is below 72, so 72 is used.
        FontMetrics headerFm = table.getTableHeader().getFontMetrics(table.getTableHeader().getFont());
        int pad = 28; // Headline + checkbox padding
        int wAktiv = Math.max(72, headerFm.stringWidth("AKTIV") + pad);
        int wAuto  = Math.max(68, headerFm.stringWidth("AUTO")  + pad);

        // Setting the same minimum, preferred and maximum width fixes these two columns. With
        // AUTO_RESIZE_OFF the other columns keep their preferred widths, and the scroll pane
        // scrolls sideways when they do not fit.
        table.getColumnModel().getColumn(COL_AKTIV).setMinWidth(wAktiv);
        table.getColumnModel().getColumn(COL_AKTIV).setPreferredWidth(wAktiv);
        table.getColumnModel().getColumn(COL_AKTIV).setMaxWidth(wAktiv);

        table.getColumnModel().getColumn(COL_AUTO).setMinWidth(wAuto);
        table.getColumnModel().getColumn(COL_AUTO).setPreferredWidth(wAuto);
        table.getColumnModel().getColumn(COL_AUTO).setMaxWidth(wAuto);

        // Art.-Nr.: großzügiger
        table.getColumnModel().getColumn(COL_ARTNR).setPreferredWidth(70);
        table.getColumnModel().getColumn(COL_ARTNR).setMinWidth(60);

        // Bezeichnung: mehr Platz, damit der Text nicht "abgeschnitten" wirkt
        table.getColumnModel().getColumn(COL_BEZ).setPreferredWidth(160);
        table.getColumnModel().getColumn(COL_BEZ).setMinWidth(100);

        table.getColumnModel().getColumn(COL_PREIS).setPreferredWidth(60);
        table.getColumnModel().getColumn(COL_EINHEIT).setPreferredWidth(55);
        table.getColumnModel().getColumn(COL_MENGE).setPreferredWidth(50);
        table.getColumnModel().getColumn(COL_MWST).setPreferredWidth(55);
        table.getColumnModel().getColumn(COL_KONTO).setPreferredWidth(60);

        // Mindermenge L: breiter, damit ebenfalls kein "..." kommt
        table.getColumnModel().getColumn(COL_MINDER).setPreferredWidth(100);
        table.getColumnModel().getColumn(COL_MINDER).setMinWidth(80);

        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(640, 160));
        scroll.setBorder(BorderFactory.createLineBorder(new Color(220, 220, 220)));
        root.add(scroll, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));

        JButton btnAdd = UIUtils.createAddButton("Hinzufügen", 160);
        JButton btnVorlagen = createAdminIconButton("Vorlagen...", "/rsc/Icon/svg/list.svg", 160);
        JButton btnRemove = createAdminIconButton("Entfernen", "/rsc/Icon/svg/trash.svg", 160);

        // Each button changes only the model and rowIds. Nothing reaches the configuration until
        // applyToConfig runs.
        btnAdd.addActionListener(e -> addEmptyRow());
        btnVorlagen.addActionListener(e -> addVorlagen());
        btnRemove.addActionListener(e -> removeSelected());

        buttons.add(btnAdd);
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(btnVorlagen);
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(btnRemove);
        buttons.add(Box.createHorizontalGlue());

        root.add(buttons, BorderLayout.SOUTH);
        return root;
    }

    /**
     * Admin-Button mit SVG-Icon; behält mindestens die angegebene Breite.
     */
    private static JButton createAdminIconButton(String text, String svgPath, int width) {
        // If the icon loads, the fixed sizes are cleared so the button can compute a natural size
        // that includes the icon and the 6 px gap. The width is then raised back to at least the
        // given width: a natural 140 px becomes 160, while 175 px stays 175. If the icon does not
        // load, the button is returned as created.
        JButton button = UIUtils.createStandardAdminButton(text, width);
        ImageIcon icon = SvgLoader.loadSvgIcon(svgPath, 14, 14);
        if (icon != null) {
            button.setIcon(icon);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            button.setIconTextGap(6);
            button.setPreferredSize(null);
            button.setMinimumSize(null);
            Dimension size = new Dimension(Math.max(width, button.getPreferredSize().width), button.getPreferredSize().height);
            button.setPreferredSize(size);
            button.setMinimumSize(size);
        }
        return button;
    }

    private void addEmptyRow() {
        // The ID is added together with the row so the two lists stay aligned. A new row is active
        // and manual, with price 0.00, unit Stk and quantity 1.
        rowIds.add(ErpTransferConfig.newZusatzId());
        model.addRow(new Object[]{Boolean.TRUE, Boolean.FALSE,
                "", "", "0.00", "Stk", "1", "", "", ""});
    }

    private void addVorlagen() {
        // Templates already in the table get a disabled, unticked checkbox. If both are present,
        // the dialog is skipped and only a message is shown.
        boolean gpVorhanden = hatVorlage(VORLAGE_GP_ARTNR, VORLAGE_GP_BEZ);
        boolean mmVorhanden = hatVorlage(VORLAGE_MM_ARTNR, VORLAGE_MM_BEZ);

        if (gpVorhanden && mmVorhanden) {
            JOptionPane.showMessageDialog(table,
                    "Grundpauschale und Mindermengenzuschlag sind bereits vorhanden.",
                    "Vorlagen einfügen",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2, 2, 2, 2);

        JCheckBox cbGp = new JCheckBox("Grundpauschale", !gpVorhanden);
        JCheckBox cbMm = new JCheckBox("Mindermengenzuschlag", !mmVorhanden);
        // This is the default litre threshold. It is used only for the Mindermengenzuschlag row
        // and is disabled together with that checkbox.
        JTextField tfMmLiter = new JTextField("100", 6);

        if (gpVorhanden) {
            cbGp.setEnabled(false);
            cbGp.setToolTipText("Bereits in der Liste vorhanden");
        }
        if (mmVorhanden) {
            cbMm.setEnabled(false);
            cbMm.setToolTipText("Bereits in der Liste vorhanden");
            tfMmLiter.setEnabled(false);
        }

        form.add(cbGp, gbc);
        gbc.gridy++;
        form.add(cbMm, gbc);
        gbc.gridy++;
        form.add(new JLabel("Mindermenge unter (Liter):"), gbc);
        gbc.gridx = 1;
        form.add(tfMmLiter, gbc);

        // Any result other than OK, including closing the window, discards the choices.
        int ok = JOptionPane.showConfirmDialog(table, form, "Vorlagen einfügen",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (ok != JOptionPane.OK_OPTION) {
            return;
        }

        int hinzugefuegt = 0;

        // hatVorlage is asked again at this point, so a template whose number or name already
        // appears in a row is not added a second time.
        if (cbGp.isSelected() && !hatVorlage(VORLAGE_GP_ARTNR, VORLAGE_GP_BEZ)) {
            rowIds.add(ErpTransferConfig.newZusatzId());
            // Template rows start active and automatic, at preset prices of 25.00 and 15.00, with
            // an empty account. validateBeforeApply will therefore list them unless
            // ErpTransferConfig.hatErfolgskonto accepts an empty account.
            model.addRow(new Object[]{Boolean.TRUE, Boolean.TRUE,
                    VORLAGE_GP_ARTNR, VORLAGE_GP_BEZ, "25.00", "Stk", "1", "", "", ""});
            hinzugefuegt++;
        }
        if (cbMm.isSelected() && !hatVorlage(VORLAGE_MM_ARTNR, VORLAGE_MM_BEZ)) {
            // The threshold is stored as trimmed text without being checked as a number. If it
            // cannot be parsed, applyToConfig later turns it into null.
            String liter = tfMmLiter.getText() != null ? tfMmLiter.getText().trim() : "100";
            rowIds.add(ErpTransferConfig.newZusatzId());
            model.addRow(new Object[]{Boolean.TRUE, Boolean.TRUE,
                    VORLAGE_MM_ARTNR, VORLAGE_MM_BEZ, "15.00", "Stk", "1", "", "", liter});
            hinzugefuegt++;
        }

        // This message appears only when nothing was added, for example when both boxes were
        // unticked.
        if (hinzugefuegt == 0) {
            JOptionPane.showMessageDialog(table,
                    "Keine neuen Vorlagen eingefügt (bereits vorhanden oder nicht ausgewählt).",
                    "Vorlagen einfügen",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Prüft, ob ein Zusatzartikel mit der gleichen Artikelnummer oder Bezeichnung bereits in der Tabelle steht.
     */
    private boolean hatVorlage(String artNr, String bezeichnung) {
        // Both keys and cell values are trimmed, lower-cased with the German locale, and null
        // becomes "". For example, " GRUNDPAUSCHALE " matches "Grundpauschale".
        String artKey = norm(artNr);
        String bezKey = norm(bezeichnung);
        for (int i = 0; i < model.getRowCount(); i++) {
            // A match in either column is enough, so a user row numbered 9001 with any name
            // already counts as the Grundpauschale.
            if (artKey.equals(norm(cell(i, COL_ARTNR)))
                    || bezKey.equals(norm(cell(i, COL_BEZ)))) {
                return true;
            }
        }
        return false;
    }

    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(java.util.Locale.GERMAN);
    }

    private void removeSelected() {
        // The selected index is used for both the model and rowIds. With no selection it is -1 and
        // nothing happens.
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        model.removeRow(row);
        // This guard keeps the removal from throwing when rowIds is shorter than the model.
        if (row < rowIds.size()) rowIds.remove(row);
    }

    @Override
    public String validateBeforeApply() {
        // Any cell still being edited is committed first, so the checks below see the value that
        // was typed.
        if (table != null && table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        java.util.List<String> fehlend = new java.util.ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            boolean aktiv = Boolean.TRUE.equals(model.getValueAt(i, COL_AKTIV));
            String artNr = cell(i, COL_ARTNR);
            String bez = cell(i, COL_BEZ);
            String preis = cell(i, COL_PREIS);
            String konto = cell(i, COL_KONTO);
            // A row is checked only if it is active and has number, name and price all filled;
            // incomplete rows are skipped. For example, an active row "9001", "Grundpauschale",
            // "25.00" with a blank account is reported as "Grundpauschale".
            boolean gefuellt = !artNr.isBlank() || !bez.isBlank();
            if (aktiv && gefuellt && !artNr.isBlank() && !bez.isBlank() && !preis.isBlank()
                    && !ErpTransferConfig.hatErfolgskonto(konto)) {
                // The message uses the name, and falls back to the article number when the name is
                // blank.
                fehlend.add(!bez.isBlank() ? bez : artNr);
            }
        }
        // null means there is no objection. Otherwise the message built from the collected names
        // is returned to the caller.
        if (fehlend.isEmpty()) {
            return null;
        }
        return ErpTransferConfig.messageSpeichernAbbruchErfolgskonto(fehlend);
    }

    @Override
    public void applyToConfig() {
        // A pending cell edit is committed first, or its typed value would be lost.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        java.util.List<Zusatzartikel> list = new java.util.ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            Zusatzartikel z = new Zusatzartikel();
            // The stored ID is reused, so an article keeps its ID across saves. A new ID is
            // generated only if rowIds is shorter than the model.
            z.id = i < rowIds.size() ? rowIds.get(i) : ErpTransferConfig.newZusatzId();
            z.aktiv = Boolean.TRUE.equals(model.getValueAt(i, COL_AKTIV));
            z.automatisch = Boolean.TRUE.equals(model.getValueAt(i, COL_AUTO));
            z.artikelNummer = cell(i, COL_ARTNR);
            z.bezeichnung = cell(i, COL_BEZ);
            // parseBd accepts a decimal comma. The price falls back to 0 when blank or unparsable:
            // "12,50" gives 12.50, and "abc" gives 0. Quantity falls back to 1 in the same way.
            z.preis = parseBd(cell(i, COL_PREIS), BigDecimal.ZERO);
            z.einheit = cell(i, COL_EINHEIT);
            if (z.einheit.isEmpty()) {
                z.einheit = "Stk";
            }
            z.menge = parseBd(cell(i, COL_MENGE), BigDecimal.ONE);
            z.mwstId = cell(i, COL_MWST);
            z.erfolgskonto = cell(i, COL_KONTO);
            String minder = cell(i, COL_MINDER);
            // A blank threshold becomes null, and so does one that cannot be parsed, because the
            // fallback passed here is null.
            z.mindermengeLiter = minder.isEmpty() ? null : parseBd(minder, null);
            // Rows with neither a number nor a name are dropped. The resulting list replaces the
            // stored one as a whole.
            if (!z.bezeichnung.isBlank() || !z.artikelNummer.isBlank()) {
                list.add(z);
            }
        }
        ErpTransferConfig.setZusatzartikel(list);
    }

    @Override
    public void loadFromConfig() {
        // Clearing the model and the IDs together makes index i refer to the same article in both
        // lists again.
        model.setRowCount(0);
        rowIds.clear();
        for (Zusatzartikel z : ErpTransferConfig.getZusatzartikel()) {
            rowIds.add(z.id);
            // Numbers are shown with trailing zeros stripped and without exponent notation, so
            // 25.00 shows as "25" and 1E+2 as "100". A missing price shows "0", a missing quantity
            // "1", and an empty unit "Stk".
            model.addRow(new Object[]{
                    z.aktiv, z.automatisch,
                    nullToEmpty(z.artikelNummer),
                    nullToEmpty(z.bezeichnung),
                    z.preis != null ? z.preis.stripTrailingZeros().toPlainString() : "0",
                    nullToEmpty(z.einheit).isEmpty() ? "Stk" : z.einheit,
                    z.menge != null ? z.menge.stripTrailingZeros().toPlainString() : "1",
                    nullToEmpty(z.mwstId),
                    nullToEmpty(z.erfolgskonto),
                    z.mindermengeLiter != null ? z.mindermengeLiter.stripTrailingZeros().toPlainString() : "",
            });
        }

        // The table styling is applied again after the model has been refilled.
        UIUtils.applyCatalogTableChrome(table);
        UIUtils.applyUppercaseCatalogTableHeader(table);
    }

    private String cell(int row, int col) {
        Object v = model.getValueAt(row, col);
        // Values come back trimmed, and null becomes "". The flag columns are read with
        // Boolean.TRUE.equals instead of through this method.
        return v == null ? "" : v.toString().trim();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static BigDecimal parseBd(String raw, BigDecimal fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            // Only commas are replaced, so "1.234,50" becomes "1.234.50", throws, and yields the
            // fallback.
            return new BigDecimal(raw.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
