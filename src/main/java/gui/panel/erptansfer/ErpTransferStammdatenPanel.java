/*
 * Builds a Swing panel for the ERP transfer fields of a master-data record: article number, export
 * unit, price, MWST, Erfolgskonto, invoice texts, a quantity-price mode with its tier table, and a
 * sync-status badge. Callers fill it with loadFromMap or clear, read it back with applyTo or
 * toMap, and can run the Erfolgskonto checks before saving. staffelDaten is the source of truth
 * for the tiers; the table model is rebuilt from it in the same order, so model row i is always
 * tier i. The mode combo drives table columns, hint text and visibility. The global Ohne-MWST flag
 * overrides the MWST fields both on screen and in the getters.
 */
package gui.panel.erptansfer;

import core.LicenseChecker;

import dto.ErpTransferData;
import dto.ErpTransferMengenPreisModus;
import dto.ErpTransferMengenStaffel;

import gui.component.StatusPill;
import gui.dialog.ErpTransferMengenStaffelDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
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
import javax.swing.table.DefaultTableModel;

import util.UIUtils;

/**
 * Wiederverwendbarer Block «ERPTransfer» für Stammdaten-Dialoge.
 */
public class ErpTransferStammdatenPanel extends JPanel {

    /** Sync-Status »offen«. */
    public static final String SYNC_OFFEN = "offen";
    /** Sync-Status »geprüft«. */
    public static final String SYNC_GEPRUEFT = "geprueft";

    /** Akzentfarbe (#185FA5). */
    private static final Color HEAD_ACCENT = new Color(0x18, 0x5F, 0xA5);
    private static final Color HEAD_BG = new Color(0xf5, 0xf6, 0xf8);

    /**
     * Background and foreground pairs for the sync badge; updateSyncStatusAnzeige takes the
     * GEPRUEFT pair when the status is geprueft and the OFFEN pair for every other value.
     */
    private static final Color BADGE_GEPRUEFT_BG = new Color(0xea, 0xf3, 0xde);
    private static final Color BADGE_GEPRUEFT_FG = new Color(0x3b, 0x6d, 0x11);
    private static final Color BADGE_OFFEN_BG = new Color(0xff, 0xf3, 0xe0);
    private static final Color BADGE_OFFEN_FG = new Color(0xe6, 0x51, 0x00);

    /**
     * The MWST labels are kept as fields so applyOhneMwstUiState can enable or disable them
     * together with their text fields; the Erfolgskonto label is created the same way and passed
     * to stackedField in the constructor.
     */
    private final JLabel lblMwstId = fieldLabel("MWST-ID");
    private final JLabel lblMwstSatz = fieldLabel("MWST-Satz %");
    private final JLabel lblErfolgskonto = fieldLabel("Erfolgskonto");

    private final JTextField tfArtikelNr = new JTextField();
    private final JTextField tfEinheit = new JTextField();
    private final JTextField tfPreis = new JTextField();
    private final JTextField tfMwstId = new JTextField();
    private final JTextField tfMwstSatz = new JTextField();
    private final JTextField tfErfolgskonto = new JTextField();
    private final JTextField tfRechnungsbezeichnung = new JTextField();
    private final JTextField tfZusatztext = new JTextField();
    /**
     * Holds one StatusPill at a time; updateSyncStatusAnzeige removes the old pill and adds a new
     * one on each call, and lblSyncHint shows the matching sentence next to it.
     */
    private final JPanel syncBadgeHost = new JPanel();
    private final JLabel lblSyncHint = new JLabel();
    /** Aktueller Anzeige-Sync-Status (»offen« / »geprueft«). */
    private String syncStatusAnzeige = SYNC_OFFEN;

    /**
     * Each entry is a ModusItem; the selected item's modus decides the table columns, the hint
     * text and whether the tier block is visible.
     */
    private final JComboBox<ModusItem> cbMengenModus = new JComboBox<>();
    private final JLabel lblMengenHint = new JLabel();
    private final JPanel staffelBlock = new JPanel(new BorderLayout(0, 6));
    /**
     * Tiers in display order; refreshStaffelOverview appends one table row per entry in list
     * order, so selection, edit and remove can use the model row index directly as the list index.
     */
    private final List<ErpTransferMengenStaffel> staffelDaten = new ArrayList<>();
    /**
     * Gebinde ID to display name, refilled from GebindeService by ensureGebindeNameCache and read
     * by gebindeLabel when rows are built in NACH_GEBINDE mode.
     */
    private final Map<Integer, String> gebindeNameCache = new HashMap<>();
    /**
     * Created in buildMengenpreisBlock, which runs inside the constructor, so it is non-null
     * before any refresh can run.
     */
    private DefaultTableModel staffelModel;
    private JTable staffelTable;
    private JScrollPane staffelScroll;
    /**
     * Mode the table columns and rows were last built for; updateMengenUiState compares against it
     * so that reselecting the same mode does not rebuild the table.
     */
    private ErpTransferMengenPreisModus staffelTableModus = ErpTransferMengenPreisModus.AUS;

    /**
     * Builds the header and the body, then sets the initial state: badge shows offen, the MWST
     * fields follow the global flag, and the tier block is hidden because the first combo entry is
     * AUS.
     */
    public ErpTransferStammdatenPanel() {
        setLayout(new BorderLayout());
        setOpaque(false);
        setBorder(BorderFactory.createLineBorder(gui.DesignTokens.COLOR_BORDER));
        setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel head = new JPanel(new BorderLayout());
        head.setBackground(HEAD_BG);
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, gui.DesignTokens.COLOR_BORDER),
                BorderFactory.createEmptyBorder(7, 12, 7, 12)));
        JLabel headTitle = new JLabel("ERPTransfer (AgroOffice-Export)");
        headTitle.setFont(core.Config.getAppFontH5());
        headTitle.setForeground(HEAD_ACCENT);
        head.add(headTitle, BorderLayout.WEST);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(true);
        body.setBackground(gui.DesignTokens.BG_SURFACE);
        body.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // Each field sits in a label-over-field panel; pairs share one row through twoColRow, and
        // single fields span the full width.
        body.add(twoColRow(
                stackedField("AO Artikel-Nr.", tfArtikelNr),
                stackedField("Einheit (Export)", tfEinheit)));
        body.add(Box.createVerticalStrut(9));
        body.add(stackedField("Preis (exkl. MWST)", tfPreis));
        body.add(Box.createVerticalStrut(9));
        body.add(twoColRow(
                stackedField(lblMwstId, tfMwstId),
                stackedField(lblMwstSatz, tfMwstSatz)));
        body.add(Box.createVerticalStrut(9));
        body.add(stackedField(lblErfolgskonto, tfErfolgskonto));
        body.add(Box.createVerticalStrut(9));
        body.add(stackedField("Rechnungsbezeichnung", tfRechnungsbezeichnung));
        body.add(Box.createVerticalStrut(9));
        body.add(stackedField("Zusatztext", tfZusatztext));
        body.add(Box.createVerticalStrut(12));
        body.add(buildMengenpreisBlock());
        body.add(Box.createVerticalStrut(9));

        // The Zuordnung row shows only the sync badge and its hint; it has no input and changes
        // only through updateSyncStatusAnzeige.
        JPanel zuordnung = new JPanel();
        zuordnung.setLayout(new BoxLayout(zuordnung, BoxLayout.Y_AXIS));
        zuordnung.setOpaque(false);
        zuordnung.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel zuordnungLabel = fieldLabel("Zuordnung");
        zuordnungLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        zuordnung.add(zuordnungLabel);
        zuordnung.add(Box.createVerticalStrut(4));
        JPanel badgeRow = new JPanel();
        badgeRow.setLayout(new BoxLayout(badgeRow, BoxLayout.X_AXIS));
        badgeRow.setOpaque(false);
        badgeRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        syncBadgeHost.setLayout(new BoxLayout(syncBadgeHost, BoxLayout.X_AXIS));
        syncBadgeHost.setOpaque(false);
        syncBadgeHost.setAlignmentY(Component.CENTER_ALIGNMENT);
        lblSyncHint.setFont(core.Config.getAppTextFont());
        lblSyncHint.setForeground(gui.DesignTokens.TEXT_SECONDARY);
        badgeRow.add(syncBadgeHost);
        badgeRow.add(Box.createHorizontalStrut(8));
        badgeRow.add(lblSyncHint);
        badgeRow.add(Box.createHorizontalGlue());
        zuordnung.add(badgeRow);
        body.add(zuordnung);

        add(head, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
        // These three calls come after the body is assembled because they update components that
        // must already exist, such as syncBadgeHost and the tier block.
        updateSyncStatusAnzeige(SYNC_OFFEN);
        applyOhneMwstUiState();
        updateMengenUiState();
    }

    /**
     * Builds the mode combo, the hint label, a read-only tier table and the add, edit and remove
     * buttons. The table and buttons sit in staffelBlock, which updateMengenUiState hides while
     * the mode is AUS.
     */
    private JPanel buildMengenpreisBlock() {
        JPanel block = new JPanel();
        block.setLayout(new BoxLayout(block, BoxLayout.Y_AXIS));
        block.setOpaque(false);
        block.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel title = fieldLabel("Mengenpreis");
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        block.add(title);
        block.add(Box.createVerticalStrut(4));

        cbMengenModus.setFont(core.Config.getAppTextFont());
        cbMengenModus.setModel(new DefaultComboBoxModel<>(new ModusItem[] {
                new ModusItem(ErpTransferMengenPreisModus.AUS, "Keine Staffel"),
                new ModusItem(ErpTransferMengenPreisModus.RABATT, "Rabatt %"),
                new ModusItem(ErpTransferMengenPreisModus.FIX, "Fix-Exportartikel"),
                new ModusItem(ErpTransferMengenPreisModus.NACH_GEBINDE, "Nach Gebinde")
        }));
        cbMengenModus.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        cbMengenModus.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Every selection change, including those made by selectModus while loading, re-runs
        // updateMengenUiState.
        cbMengenModus.addActionListener(e -> updateMengenUiState());
        block.add(cbMengenModus);
        block.add(Box.createVerticalStrut(4));

        lblMengenHint.setFont(core.Config.getAppTextFont());
        lblMengenHint.setForeground(gui.DesignTokens.TEXT_SECONDARY);
        lblMengenHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Starts with the non-Gebinde hint because the combo initially selects AUS.
        updateMengenHint(ErpTransferMengenPreisModus.AUS);
        block.add(lblMengenHint);
        block.add(Box.createVerticalStrut(6));

        // The FIX column set is only a starting layout; refreshStaffelOverview replaces the column
        // identifiers whenever a table is built for another mode.
        staffelModel = new DefaultTableModel(columnsForModus(ErpTransferMengenPreisModus.FIX), 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Cells are read-only so that all changes go through
                // ErpTransferMengenStaffelDialog and staffelDaten stays the single source; a
                // direct cell edit would change only the view.
                return false;
            }
        };
        staffelTable = new JTable(staffelModel);
        staffelTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        staffelTable.setFont(core.Config.getAppTextFont());
        // Keeps rows at least 28 pixels high, or taller if the look and feel already uses more.
        staffelTable.setRowHeight(Math.max(28, staffelTable.getRowHeight()));
        UIUtils.applyCatalogTableChrome(staffelTable);
        UIUtils.applyUppercaseCatalogTableHeader(staffelTable);
        staffelTable.getTableHeader().setFont(core.Config.getAppFontH5());
        staffelTable.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // A double click on a row edits it; bearbeiteSelectedStaffel reads the selection
                // that the first click set. Clicks below the last row give rowAtPoint -1 and are
                // ignored.
                if (e.getClickCount() == 2 && staffelTable.rowAtPoint(e.getPoint()) >= 0) {
                    bearbeiteSelectedStaffel();
                }
            }
        });
        staffelScroll = new JScrollPane(staffelTable);
        staffelScroll.setBorder(BorderFactory.createLineBorder(gui.DesignTokens.COLOR_BORDER));
        staffelScroll.setPreferredSize(new Dimension(460, 120));
        staffelScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The height cap of 160 stops the vertical BoxLayout from stretching the table, while the
        // width may grow freely.
        staffelScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 160));

        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton btnAdd = UIUtils.createStandardAdminButton("Hinzufügen", 120);
        JButton btnEdit = UIUtils.createStandardAdminButton("Bearbeiten", 120);
        JButton btnRemove = UIUtils.createStandardAdminButton("Entfernen", 120);
        btnAdd.addActionListener(e -> addStaffelViaDialog());
        btnEdit.addActionListener(e -> bearbeiteSelectedStaffel());
        btnRemove.addActionListener(e -> removeSelectedStaffelRow());
        actions.add(btnAdd);
        actions.add(Box.createHorizontalStrut(8));
        actions.add(btnEdit);
        actions.add(Box.createHorizontalStrut(8));
        actions.add(btnRemove);
        actions.add(Box.createHorizontalGlue());

        staffelBlock.setOpaque(false);
        staffelBlock.setAlignmentX(Component.LEFT_ALIGNMENT);
        staffelBlock.add(staffelScroll, BorderLayout.CENTER);
        staffelBlock.add(actions, BorderLayout.SOUTH);
        block.add(staffelBlock);
        return block;
    }

    /**
     * MWST-Felder sperren bei «Ohne MWST».
     */
    public void applyOhneMwstUiState() {
        // Reads the global flag on every call. When it is on, the MWST fields are disabled and
        // overwritten with the fixed OHNE_MWST id and rate. When it is off, they are only
        // re-enabled and their text is left as it is.
        boolean ohne = core.ErpTransferConfig.isOhneMwst();
        tfMwstId.setEnabled(!ohne);
        tfMwstSatz.setEnabled(!ohne);
        lblMwstId.setEnabled(!ohne);
        lblMwstSatz.setEnabled(!ohne);
        // A null tooltip removes the hint again once the flag is off.
        String tip = ohne ? "Global «Ohne MWST» aktiv — Export nutzt Code 0 / 0 %." : null;
        tfMwstId.setToolTipText(tip);
        tfMwstSatz.setToolTipText(tip);
        if (ohne) {
            tfMwstId.setText(core.ErpTransferConfig.OHNE_MWST.id);
            tfMwstSatz.setText(core.ErpTransferConfig.OHNE_MWST.satz);
        }
    }

    /**
     * @param fallbackPreis wenn noch kein erpTransferPreis gesetzt
     */
    public void loadFromMap(Map<String, Object> data, Object fallbackPreis) {
        // A null map behaves like clear, so a new record starts with empty fields and status
        // offen.
        if (data == null) {
            clear();
            return;
        }
        tfArtikelNr.setText(strOrEmpty(data.get("erpTransferArtikelNr")));
        tfEinheit.setText(strOrEmpty(data.get("erpTransferEinheit")));
        // A stored erpTransferPreis wins. fallbackPreis is used only when that key is missing or
        // null; for example, with no stored price and a fallback of 12.50, the field shows
        // "12.50", and with a null fallback it stays empty.
        Object erpPreis = data.get("erpTransferPreis");
        if (erpPreis != null) {
            tfPreis.setText(erpPreis.toString());
        } else {
            tfPreis.setText(fallbackPreis != null ? fallbackPreis.toString() : "");
        }
        tfMwstId.setText(strOrEmpty(data.get("erpTransferMwstId")));
        tfMwstSatz.setText(strOrEmpty(data.get("erpTransferMwstSatz")));
        tfErfolgskonto.setText(strOrEmpty(data.get("erpTransferErfolgskonto")));
        tfRechnungsbezeichnung.setText(strOrEmpty(data.get("erpTransferRechnungsbezeichnung")));
        tfZusatztext.setText(strOrEmpty(data.get("erpTransferZusatztext")));
        String sync = strOrEmpty(data.get("erpTransferSyncStatus"));
        // A missing or blank status shows as offen; any other value is passed on, and
        // updateSyncStatusAnzeige maps everything except geprueft, compared without case, to
        // offen.
        updateSyncStatusAnzeige(sync.isEmpty() ? SYNC_OFFEN : sync.trim());
        ErpTransferMengenPreisModus modus = ErpTransferMengenPreisModus.fromCode(strOrEmpty(data.get("erpTransferMengenPreisModus")));
        // selectModus turns a null mode, or one with no combo entry, into AUS.
        selectModus(modus);
        List<ErpTransferMengenStaffel> staffeln = new ArrayList<>();
        Object staffelnObj = data.get("erpTransferMengenStaffeln");
        // Accepts only List values and keeps only ErpTransferMengenStaffel elements; other element
        // types are dropped, and any other value gives an empty tier list.
        if (staffelnObj instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof ErpTransferMengenStaffel s) {
                    staffeln.add(s);
                }
            }
        }
        // Rebuilt after the mode is selected so the table gets the columns of the loaded mode; the
        // tiers are stored as copies, independent of the caller's list and objects.
        rebuildStaffelTable(modus, staffeln);
        // Runs after the stored MWST values are set, so that with the global flag on they are
        // replaced by the OHNE_MWST values.
        applyOhneMwstUiState();
        updateMengenUiState();
    }

    /**
     * Resets every input, empties the tier list, selects AUS and shows offen, then reapplies the
     * MWST lock and the tier block visibility.
     */
    public void clear() {
        tfArtikelNr.setText("");
        tfEinheit.setText("");
        tfPreis.setText("");
        tfMwstId.setText("");
        tfMwstSatz.setText("");
        tfErfolgskonto.setText("");
        tfRechnungsbezeichnung.setText("");
        tfZusatztext.setText("");
        selectModus(ErpTransferMengenPreisModus.AUS);
        rebuildStaffelTable(ErpTransferMengenPreisModus.AUS, List.of());
        updateSyncStatusAnzeige(SYNC_OFFEN);
        applyOhneMwstUiState();
        updateMengenUiState();
    }

    /**
     * Like the other text getters, this returns the trimmed text, or null when the field is blank.
     */
    public String getArtikelNr() {
        return emptyToNull(tfArtikelNr.getText());
    }

    public String getEinheitExport() {
        return emptyToNull(tfEinheit.getText());
    }

    /**
     * Throws IllegalArgumentException from parsePreis when the text is not a number; applyTo,
     * toMap and isErpZuordnungRelevant all call this and pass the exception on.
     */
    public java.math.BigDecimal getPreis() {
        return parsePreis(tfPreis.getText());
    }

    /**
     * With the global flag on, this returns the fixed id whatever the field holds; getMwstSatz
     * does the same for the rate.
     */
    public String getMwstId() {
        if (core.ErpTransferConfig.isOhneMwst()) {
            return core.ErpTransferConfig.OHNE_MWST.id;
        }
        return emptyToNull(tfMwstId.getText());
    }

    public String getMwstSatz() {
        if (core.ErpTransferConfig.isOhneMwst()) {
            return core.ErpTransferConfig.OHNE_MWST.satz;
        }
        return emptyToNull(tfMwstSatz.getText());
    }

    public String getErfolgskonto() {
        return emptyToNull(tfErfolgskonto.getText());
    }

    /**
     * Wenn ERPTransfer zur Lizenz gehört: Erfolgskonto Pflicht.
     *
     * @return Fehlermeldung oder {@code null}, wenn OK oder ERPTransfer nicht aktiv.
     */
    public String validateErfolgskontoPflicht() {
        // With no active ERP transfer license there is nothing to check, so null means no error.
        if (!LicenseChecker.istErpTransferAktiv(null)) {
            return null;
        }
        // Whether the trimmed account value counts as present is decided by
        // ErpTransferConfig.hatErfolgskonto; a blank field reaches it as null.
        if (core.ErpTransferConfig.hatErfolgskonto(getErfolgskonto())) {
            return null;
        }
        return core.ErpTransferConfig.messageErfolgskontoFehltStammdaten();
    }

    /**
     * Wenn Zuordnung/Prüfung relevant ist: Erfolgskonto Pflicht.
     *
     * @return Fehlermeldung oder {@code null} wenn OK.
     */
    public String validateErfolgskontoBeiErpZuordnung() {
        if (!LicenseChecker.istErpTransferAktiv(null)) {
            return null;
        }
        if (!isErpZuordnungRelevant()) {
            return null;
        }
        if (core.ErpTransferConfig.hatErfolgskonto(getErfolgskonto())) {
            return null;
        }
        return core.ErpTransferConfig.messageErfolgskontoFehltStammdaten();
    }

    /**
     * True when the badge shows geprueft, when any of article number, price, invoice name, extra
     * text or MWST id is set, or when a tier mode is chosen. Export unit and Erfolgskonto are not
     * counted. With the global Ohne-MWST flag, the MWST check tests the fixed id instead of the
     * field text.
     */
    private boolean isErpZuordnungRelevant() {
        if (isSyncGeprueftAnzeige()) {
            return true;
        }
        return getArtikelNr() != null
                || getPreis() != null
                || getRechnungsbezeichnung() != null
                || getZusatztext() != null
                || getMwstId() != null
                || getMengenPreisModus() != ErpTransferMengenPreisModus.AUS;
    }

    /**
     * @return {@code true}, wenn Speichern/Prüfen fortgesetzt werden darf; bei {@code false} wurde ein Hinweis angezeigt.
     */
    public boolean ensureErfolgskontoOrNotify(Component parent) {
        // Shows the warning itself, so callers only need to stop on false; the check applies
        // whenever ERP transfer is licensed.
        return notifyErfolgskonto(parent, validateErfolgskontoPflicht());
    }

    /**
     * @return {@code true}, wenn Zuordnung/Prüfung weiter gehen darf.
     */
    public boolean ensureErfolgskontoBeiZuordnungOrNotify(Component parent) {
        // Same as ensureErfolgskontoOrNotify, but uses the relevance-based check, so an untouched
        // ERP block passes.
        return notifyErfolgskonto(parent, validateErfolgskontoBeiErpZuordnung());
    }

    /**
     * A null message returns true with no UI. Otherwise it shows a modal warning and returns false
     * after the user closes it.
     */
    private static boolean notifyErfolgskonto(Component parent, String err) {
        if (err == null) {
            return true;
        }
        JOptionPane.showMessageDialog(
                UIUtils.dialogParent(parent),
                err,
                "ERPTransfer",
                JOptionPane.WARNING_MESSAGE);
        return false;
    }

    public String getRechnungsbezeichnung() {
        return emptyToNull(tfRechnungsbezeichnung.getText());
    }

    public String getZusatztext() {
        return emptyToNull(tfZusatztext.getText());
    }

    /**
     * Always geprueft: applyTo stores this value on every save. The state currently shown comes
     * from getSyncStatusAnzeige, which toMap uses instead.
     */
    public String getSyncStatus() {
        return SYNC_GEPRUEFT;
    }

    public String getSyncStatusAnzeige() {
        return syncStatusAnzeige;
    }

    /**
     * A missing selection counts as AUS, so callers never get null.
     */
    public ErpTransferMengenPreisModus getMengenPreisModus() {
        ModusItem item = (ModusItem) cbMengenModus.getSelectedItem();
        return item != null ? item.modus : ErpTransferMengenPreisModus.AUS;
    }

    /**
     * In AUS mode this returns an empty list, even when staffelDaten still holds tiers from an
     * earlier mode. Otherwise it returns a new list that holds the same tier objects, so changing
     * an element also changes the panel's tier.
     */
    public List<ErpTransferMengenStaffel> getMengenStaffeln() {
        ErpTransferMengenPreisModus modus = getMengenPreisModus();
        if (modus == ErpTransferMengenPreisModus.AUS) {
            return List.of();
        }
        return new ArrayList<>(staffelDaten);
    }

    /**
     * Übernimmt alle ERPTransfer-Felder in ein {@link ErpTransferData}.
     */
    public void applyTo(ErpTransferData target) {
        if (target == null) {
            return;
        }
        target.setErpTransferArtikelNr(getArtikelNr());
        target.setErpTransferEinheit(getEinheitExport());
        target.setErpTransferPreis(getPreis());
        target.setErpTransferMwstId(getMwstId());
        target.setErpTransferMwstSatz(getMwstSatz());
        target.setErpTransferErfolgskonto(getErfolgskonto());
        target.setErpTransferRechnungsbezeichnung(getRechnungsbezeichnung());
        target.setErpTransferZusatztext(getZusatztext());
        target.setErpTransferSyncStatus(getSyncStatus());
        target.setErpTransferMengenPreisModus(getMengenPreisModus());
        target.setErpTransferMengenStaffeln(getMengenStaffeln());
        updateSyncStatusAnzeige(SYNC_GEPRUEFT);
    }

    /**
     * The keys match those read by loadFromMap, so the result can be loaded back. The mode is
     * stored as its code, blank fields as null, and the status is the one shown on screen. Unlike
     * applyTo, this does not change the badge.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("erpTransferArtikelNr", getArtikelNr());
        map.put("erpTransferEinheit", getEinheitExport());
        map.put("erpTransferPreis", getPreis());
        map.put("erpTransferMwstId", getMwstId());
        map.put("erpTransferMwstSatz", getMwstSatz());
        map.put("erpTransferErfolgskonto", getErfolgskonto());
        map.put("erpTransferRechnungsbezeichnung", getRechnungsbezeichnung());
        map.put("erpTransferZusatztext", getZusatztext());
        map.put("erpTransferSyncStatus", getSyncStatusAnzeige());
        map.put("erpTransferMengenPreisModus", getMengenPreisModus().code);
        map.put("erpTransferMengenStaffeln", getMengenStaffeln());
        return map;
    }

    /** Lesbarer Mengenpreis-Modus. */
    public String getMengenPreisModusAnzeige() {
        ErpTransferMengenPreisModus modus = getMengenPreisModus();
        return switch (modus) {
            case RABATT -> "Rabatt %";
            case FIX -> "Fix-Exportartikel";
            case NACH_GEBINDE -> "Nach Gebinde";
            default -> "Keine Staffel";
        };
    }

    public boolean isSyncGeprueftAnzeige() {
        return syncStatusAnzeige != null
                && SYNC_GEPRUEFT.equalsIgnoreCase(syncStatusAnzeige.trim());
    }

    /**
     * Trims the text and turns each comma into a dot, so " 12,50 " becomes 12.50. Null or blank
     * gives null. Text with a thousands separator, such as "1.234,50", becomes "1.234.50" and
     * fails; the raw input is then reported in an IllegalArgumentException.
     */
    public static java.math.BigDecimal parsePreis(String raw) {
        if (raw == null) {
            return null;
        }
        String t = raw.trim().replace(',', '.');
        if (t.isEmpty()) {
            return null;
        }
        try {
            return new java.math.BigDecimal(t);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Ungültiger ERPTransfer-Preis: " + raw);
        }
    }

    /**
     * Returns the trimmed text, so "  A1 " gives "A1", while null and whitespace-only text give
     * null.
     */
    public static String emptyToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Matches by enum identity; a null mode, or a mode with no entry, selects index 0, which is
     * the AUS entry.
     */
    private void selectModus(ErpTransferMengenPreisModus modus) {
        ErpTransferMengenPreisModus m = modus != null ? modus : ErpTransferMengenPreisModus.AUS;
        for (int i = 0; i < cbMengenModus.getItemCount(); i++) {
            ModusItem item = cbMengenModus.getItemAt(i);
            if (item != null && item.modus == m) {
                cbMengenModus.setSelectedIndex(i);
                return;
            }
        }
        cbMengenModus.setSelectedIndex(0);
    }

    /**
     * Hides the tier block in AUS mode. The table is rebuilt only when a non-AUS mode differs from
     * staffelTableModus, so its columns and rows always match the selected mode. revalidate is
     * needed because the visibility change alters the panel's height.
     */
    private void updateMengenUiState() {
        ErpTransferMengenPreisModus modus = getMengenPreisModus();
        boolean aktiv = modus != ErpTransferMengenPreisModus.AUS;
        staffelBlock.setVisible(aktiv);
        updateMengenHint(modus);
        if (aktiv && modus != staffelTableModus) {
            refreshStaffelOverview(modus);
        }
        revalidate();
        repaint();
    }

    /**
     * NACH_GEBINDE gets its own hint; every other mode, AUS included, shows the threshold hint.
     */
    private void updateMengenHint(ErpTransferMengenPreisModus modus) {
        if (modus == ErpTransferMengenPreisModus.NACH_GEBINDE) {
            lblMengenHint.setText("<html>Pro Gebinde eigene Fix-Werte. Beim Export entsteht pro Gebinde-Gruppe eine eigene Hierarchiezeile (Liter der Gruppe).</html>");
        } else {
            lblMengenHint.setText("<html>Schwellen: Art/Filtration/Verarbeitung = Liter; Gebinde = Stück. Es gilt die höchste Schwelle ≤ Menge.</html>");
        }
    }

    /**
     * Replaces staffelDaten with copies of the given tiers in their given order, without sorting.
     * Null entries and tiers with neither a minimum quantity nor a Gebinde are dropped. A
     * Gebinde-only tier gets a minimum quantity of zero: {abMenge=null, gebindeId=3} is stored as
     * {abMenge=0, gebindeId=3}.
     */
    private void rebuildStaffelTable(ErpTransferMengenPreisModus modus, List<ErpTransferMengenStaffel> staffeln) {
        staffelDaten.clear();
        if (staffeln != null) {
            for (ErpTransferMengenStaffel s : staffeln) {
                if (s == null) {
                    continue;
                }
                if (s.getAbMenge() == null && s.getBedingungGebindeId() == null) {
                    continue;
                }
                ErpTransferMengenStaffel copy = copyStaffel(s);
                if (copy.getAbMenge() == null && copy.getBedingungGebindeId() != null) {
                    copy.setAbMenge(java.math.BigDecimal.ZERO);
                }
                staffelDaten.add(copy);
            }
        }
        if (modus == ErpTransferMengenPreisModus.NACH_GEBINDE) {
            ensureGebindeNameCache();
        }
        refreshStaffelOverview(modus);
    }

    /**
     * Records the mode first, then resets the columns and clears all rows. In AUS mode the table
     * stays empty. In NACH_GEBINDE mode the Gebinde names are reloaded before the rows are built.
     * Column widths are applied last because setColumnIdentifiers recreates the columns.
     */
    private void refreshStaffelOverview(ErpTransferMengenPreisModus modus) {
        staffelTableModus = modus != null ? modus : ErpTransferMengenPreisModus.AUS;
        Object[] cols = columnsForModus(staffelTableModus);
        staffelModel.setColumnIdentifiers(cols);
        staffelModel.setRowCount(0);
        if (staffelTableModus == ErpTransferMengenPreisModus.AUS) {
            return;
        }
        if (staffelTableModus == ErpTransferMengenPreisModus.NACH_GEBINDE) {
            ensureGebindeNameCache();
        }
        for (ErpTransferMengenStaffel s : staffelDaten) {
            staffelModel.addRow(staffelToRow(s, staffelTableModus));
        }
        applyStaffelColumnWidths(staffelTableModus);
    }

    /**
     * Does nothing in AUS mode. It passes no existing tier and the Gebinde IDs already in use to
     * the dialog; a null result leaves the list unchanged. After adding, it sorts, rebuilds and
     * selects the new tier, because its index is only known after sorting.
     */
    private void addStaffelViaDialog() {
        ErpTransferMengenPreisModus modus = getMengenPreisModus();
        if (modus == ErpTransferMengenPreisModus.AUS) {
            return;
        }
        Window owner = SwingUtilities.getWindowAncestor(this);
        ErpTransferMengenStaffel created = ErpTransferMengenStaffelDialog.show(
                owner, modus, null, belegteGebindeIds(null));
        if (created == null) {
            return;
        }
        staffelDaten.add(created);
        sortStaffeln(modus);
        refreshStaffelOverview(modus);
        selectStaffelAfterEdit(created, modus);
    }

    /**
     * Needs a selected row whose index is inside staffelDaten. The tier's own Gebinde ID is left
     * out of the used set so the dialog sees it as still available to this tier. The result
     * replaces the tier at the same index, and then the list is sorted again.
     */
    private void bearbeiteSelectedStaffel() {
        ErpTransferMengenPreisModus modus = getMengenPreisModus();
        if (modus == ErpTransferMengenPreisModus.AUS) {
            return;
        }
        int modelRow = selectedModelRow();
        if (modelRow < 0 || modelRow >= staffelDaten.size()) {
            return;
        }
        Window owner = SwingUtilities.getWindowAncestor(this);
        ErpTransferMengenStaffel current = staffelDaten.get(modelRow);
        ErpTransferMengenStaffel edited = ErpTransferMengenStaffelDialog.show(
                owner, modus, current, belegteGebindeIds(current.getBedingungGebindeId()));
        if (edited == null) {
            return;
        }
        staffelDaten.set(modelRow, edited);
        sortStaffeln(modus);
        refreshStaffelOverview(modus);
        selectStaffelAfterEdit(edited, modus);
    }

    /**
     * Removes the tier at the selected model index and rebuilds the table for the current mode; an
     * empty selection does nothing.
     */
    private void removeSelectedStaffelRow() {
        int modelRow = selectedModelRow();
        if (modelRow < 0 || modelRow >= staffelDaten.size()) {
            return;
        }
        staffelDaten.remove(modelRow);
        refreshStaffelOverview(getMengenPreisModus());
    }

    /**
     * Returns -1 when no row is selected; otherwise it converts the view row to the model row,
     * which is also the index into staffelDaten.
     */
    private int selectedModelRow() {
        int viewRow = staffelTable.getSelectedRow();
        if (viewRow < 0) {
            return -1;
        }
        return staffelTable.convertRowIndexToModel(viewRow);
    }

    /**
     * Collects the Gebinde IDs of all tiers, skipping tiers without one and the excluded ID. For
     * example, tiers with Gebinde 2, 5 and none, with 5 excluded, give {2}.
     */
    private Set<Integer> belegteGebindeIds(Integer excludeId) {
        Set<Integer> ids = new HashSet<>();
        for (ErpTransferMengenStaffel s : staffelDaten) {
            if (s.getBedingungGebindeId() == null) {
                continue;
            }
            if (excludeId != null && excludeId.equals(s.getBedingungGebindeId())) {
                continue;
            }
            ids.add(s.getBedingungGebindeId());
        }
        return ids;
    }

    /**
     * In NACH_GEBINDE mode tiers are found by Gebinde ID; in the other modes by minimum quantity.
     * This is the same key sortStaffeln orders by.
     */
    private void selectStaffelAfterEdit(ErpTransferMengenStaffel s, ErpTransferMengenPreisModus modus) {
        if (s == null) {
            return;
        }
        if (modus == ErpTransferMengenPreisModus.NACH_GEBINDE) {
            selectStaffelByGebindeId(s.getBedingungGebindeId());
        } else {
            selectStaffelByAbMenge(s.getAbMenge());
        }
    }

    /**
     * Compares with compareTo, so 10 and 10.00 match; the first tier in list order with that
     * quantity is selected.
     */
    private void selectStaffelByAbMenge(java.math.BigDecimal abMenge) {
        if (abMenge == null) {
            return;
        }
        for (int i = 0; i < staffelDaten.size(); i++) {
            ErpTransferMengenStaffel s = staffelDaten.get(i);
            if (s.getAbMenge() != null && s.getAbMenge().compareTo(abMenge) == 0) {
                int view = staffelTable.convertRowIndexToView(i);
                if (view >= 0) {
                    staffelTable.setRowSelectionInterval(view, view);
                }
                return;
            }
        }
    }

    /**
     * Selects the first tier with the same Gebinde ID; a null ID selects nothing.
     */
    private void selectStaffelByGebindeId(Integer gebindeId) {
        if (gebindeId == null) {
            return;
        }
        for (int i = 0; i < staffelDaten.size(); i++) {
            ErpTransferMengenStaffel s = staffelDaten.get(i);
            if (gebindeId.equals(s.getBedingungGebindeId())) {
                int view = staffelTable.convertRowIndexToView(i);
                if (view >= 0) {
                    staffelTable.setRowSelectionInterval(view, view);
                }
                return;
            }
        }
    }

    /**
     * In NACH_GEBINDE mode tiers are sorted by ascending Gebinde ID, otherwise by ascending
     * minimum quantity; in both cases null keys go last. For example, quantities 100, null and 20
     * become 20, 100, null. List.sort is stable, so equal keys keep their order.
     */
    private void sortStaffeln(ErpTransferMengenPreisModus modus) {
        if (modus == ErpTransferMengenPreisModus.NACH_GEBINDE) {
            staffelDaten.sort((a, b) -> {
                Integer aa = a.getBedingungGebindeId();
                Integer bb = b.getBedingungGebindeId();
                if (aa == null && bb == null) {
                    return 0;
                }
                if (aa == null) {
                    return 1;
                }
                if (bb == null) {
                    return -1;
                }
                return Integer.compare(aa, bb);
            });
        } else {
            staffelDaten.sort((a, b) -> {
                java.math.BigDecimal aa = a.getAbMenge();
                java.math.BigDecimal bb = b.getAbMenge();
                if (aa == null && bb == null) {
                    return 0;
                }
                if (aa == null) {
                    return 1;
                }
                if (bb == null) {
                    return -1;
                }
                return aa.compareTo(bb);
            });
        }
    }

    /**
     * Clears and reloads the cache from GebindeService on every call. It skips null entries and
     * IDs of zero or less, and uses "Gebinde <id>" when the name is blank.
     */
    private void ensureGebindeNameCache() {
        gebindeNameCache.clear();
        try {
            for (dto.GebindeDTO g : new service.GebindeService().findAll()) {
                if (g != null && g.getGebindeId() > 0) {
                    String name = g.getBezeichnung() != null && !g.getBezeichnung().isBlank()
                            ? g.getBezeichnung().trim()
                            : "Gebinde " + g.getGebindeId();
                    gebindeNameCache.put(g.getGebindeId(), name);
                }
            }
        } catch (Exception ignored) {
            // Tabelle zeigt dann Fallback "Gebinde …"
        }
    }

    /**
     * Returns an empty string for a null ID and "Gebinde 7" for an ID 7 that is not in the cache.
     */
    private String gebindeLabel(Integer gebindeId) {
        if (gebindeId == null) {
            return "";
        }
        String cached = gebindeNameCache.get(gebindeId);
        if (cached != null) {
            return cached;
        }
        return "Gebinde " + gebindeId;
    }

    /**
     * Makes a new tier with the same nine values, so later edits in the panel do not change the
     * object that was loaded.
     */
    private static ErpTransferMengenStaffel copyStaffel(ErpTransferMengenStaffel src) {
        ErpTransferMengenStaffel s = new ErpTransferMengenStaffel();
        s.setAbMenge(src.getAbMenge());
        s.setBedingungGebindeId(src.getBedingungGebindeId());
        s.setRabattPct(src.getRabattPct());
        s.setArtikelNr(src.getArtikelNr());
        s.setRechnungsbezeichnung(src.getRechnungsbezeichnung());
        s.setPreis(src.getPreis());
        s.setMwstId(src.getMwstId());
        s.setMwstSatz(src.getMwstSatz());
        s.setErfolgskonto(src.getErfolgskonto());
        return s;
    }

    /**
     * RABATT has two columns; NACH_GEBINDE and all other modes have three, with FIX and AUS
     * starting with "Ab Menge".
     */
    private Object[] columnsForModus(ErpTransferMengenPreisModus modus) {
        if (modus == ErpTransferMengenPreisModus.RABATT) {
            return new Object[]{"Ab Menge", "Rabatt %"};
        }
        if (modus == ErpTransferMengenPreisModus.NACH_GEBINDE) {
            return new Object[]{"Gebinde", "Bezeichnung", "Preis"};
        }
        return new Object[]{"Ab Menge", "Bezeichnung", "Preis"};
    }

    /**
     * Must return as many values as columnsForModus gives for the same mode, in the same order,
     * because addRow fills the columns by position.
     */
    private Object[] staffelToRow(ErpTransferMengenStaffel s, ErpTransferMengenPreisModus modus) {
        if (modus == ErpTransferMengenPreisModus.RABATT) {
            return new Object[]{decimalText(s.getAbMenge()), decimalText(s.getRabattPct())};
        }
        if (modus == ErpTransferMengenPreisModus.NACH_GEBINDE) {
            return new Object[]{
                    gebindeLabel(s.getBedingungGebindeId()),
                    strOrEmpty(s.getRechnungsbezeichnung()),
                    decimalText(s.getPreis())
            };
        }
        return new Object[]{
                decimalText(s.getAbMenge()),
                strOrEmpty(s.getRechnungsbezeichnung()),
                decimalText(s.getPreis())
        };
    }

    /**
     * Returns early while no columns exist. RABATT sets two widths; the other modes set three
     * pixel widths, and the loop stops at the real column count.
     */
    private void applyStaffelColumnWidths(ErpTransferMengenPreisModus modus) {
        if (staffelTable == null || staffelTable.getColumnModel().getColumnCount() == 0) {
            return;
        }
        if (modus == ErpTransferMengenPreisModus.RABATT) {
            staffelTable.getColumnModel().getColumn(0).setPreferredWidth(100);
            staffelTable.getColumnModel().getColumn(1).setPreferredWidth(90);
            return;
        }
        int[] widths = modus == ErpTransferMengenPreisModus.NACH_GEBINDE
                ? new int[]{140, 220, 80}
                : new int[]{90, 220, 80};
        for (int i = 0; i < widths.length && i < staffelTable.getColumnModel().getColumnCount(); i++) {
            staffelTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
    }

    /**
     * Strips trailing zeros and avoids scientific notation: 10.500 shows as "10.5", and 100.00,
     * which stripTrailingZeros turns into 1E+2, shows as "100". Null shows as "".
     */
    private static String decimalText(java.math.BigDecimal v) {
        return v == null ? "" : v.stripTrailingZeros().toPlainString();
    }

    /**
     * Normalises any input to one of the two constants, so syncStatusAnzeige never holds another
     * value, and replaces the badge and hint to match.
     */
    private void updateSyncStatusAnzeige(String status) {
        boolean geprueft = status != null && SYNC_GEPRUEFT.equalsIgnoreCase(status.trim());
        syncStatusAnzeige = geprueft ? SYNC_GEPRUEFT : SYNC_OFFEN;
        String label = geprueft ? "geprüft" : "offen";
        Color bg = geprueft ? BADGE_GEPRUEFT_BG : BADGE_OFFEN_BG;
        Color fg = geprueft ? BADGE_GEPRUEFT_FG : BADGE_OFFEN_FG;
        StatusPill pill = StatusPill.create(label, bg, fg);
        pill.setFont(core.Config.getAppFontH5());
        syncBadgeHost.removeAll();
        syncBadgeHost.add(pill);
        syncBadgeHost.revalidate();
        syncBadgeHost.repaint();
        if (geprueft) {
            lblSyncHint.setText("Erneutes Speichern behält «geprüft».");
        } else {
            lblSyncHint.setText("Speichern setzt die Zuordnung auf «geprüft».");
        }
    }

    /**
     * GridLayout gives both halves the same width with an 8-pixel gap; the height cap of 64 keeps
     * the vertical BoxLayout from stretching the row.
     */
    private static JPanel twoColRow(JPanel left, JPanel right) {
        JPanel row = new JPanel(new java.awt.GridLayout(1, 2, 8, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
        row.add(left);
        row.add(right);
        return row;
    }

    private JPanel stackedField(String label, JTextField field) {
        return stackedField(fieldLabel(label), field);
    }

    /**
     * Places the label above the field with a 4-pixel gap. The field's height is capped at 32
     * while its width may grow, so the BoxLayout widens it without making it taller.
     */
    private JPanel stackedField(JLabel label, JTextField field) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        field.setFont(core.Config.getAppTextFont());
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        p.add(label);
        p.add(Box.createVerticalStrut(4));
        p.add(field);
        return p;
    }

    private static JLabel fieldLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(core.Config.getAppTextFont());
        label.setForeground(gui.DesignTokens.TEXT_SECONDARY);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        return label;
    }

    /**
     * Null becomes ""; any other value uses its toString, so a stored BigDecimal or number shows
     * in its own text form.
     */
    private static String strOrEmpty(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * Pairs a mode with its combo text; toString supplies the text the combo displays, and
     * selectModus compares the modus field to find an entry.
     */
    private static final class ModusItem {
        final ErpTransferMengenPreisModus modus;
        final String label;

        ModusItem(ErpTransferMengenPreisModus modus, String label) {
            this.modus = modus;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
