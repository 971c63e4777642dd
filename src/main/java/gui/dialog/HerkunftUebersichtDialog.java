/*
 * Shows the origin entries of one charge in a read-only table, inside a modal dialog. A separate
 * edit dialog opens for the selected row or for a new entry. The constructor looks up the
 * production number through LosService, builds the UI, and then loads rows through
 * HerkunftService. reloadTable clears and refills the model, switches a CardLayout between the
 * table and an empty-state label, selects the first row, and resizes the table card. After a child
 * dialog saves, its callback reloads the table and then runs the caller's onDataChanged hook. In
 * read-only mode the new-entry button is left out, the edit button only shows entries, and no save
 * callback is registered.
 */
package gui.dialog;

import core.AppBranding;
import core.Config;

import dto.LosDTO;

import gui.DesignTokens;
import gui.component.StatusPill;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import service.HerkunftService;
import service.LosService;

import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Übersicht aller Herkunft-Positionen einer Charge (Tabelle, Anzeigen/Bearbeiten),
 * {@link HerkunftBearbeitenDialog} für neuen Eintrag.
 */
public class HerkunftUebersichtDialog extends JDialog {

    /**
     * Shared logger that reports load errors and failures of the caller callback.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Minimum dialog width. The table card is sized DIALOG_WIDTH - 36 = 544 px wide, which matches
     * the 18 px left and right insets of the main panel.
     */
    private static final int DIALOG_WIDTH = 580;
    /**
     * Used as the table row height, in adjustTableHeight's calculation, and as the chip's
     * preferred height, so one change keeps all three consistent.
     */
    private static final int TABLE_ROW_HEIGHT = 36;
    private static final Color COLOR_BORDER = new Color(224, 224, 228);
    private static final Color COLOR_TABLE_HEADER_BG = new Color(245, 245, 247);
    private static final Color COLOR_TEXT_SECONDARY = new Color(102, 102, 102);
    private static final Color COLOR_TEXT_TERTIARY = new Color(153, 153, 158);
    /**
     * The cell renderer paints this colour itself instead of reading the table's selection colour,
     * so both places must stay identical.
     */
    private static final Color COLOR_SELECTION_ROW = new Color(230, 241, 251);
    /** Farben der Chip-Pille in der Herkunftsart-Spalte */
    private static final Color COLOR_HERKUNFT_CHIP_BG = new Color(250, 238, 218);
    private static final Color COLOR_HERKUNFT_CHIP_FG = new Color(133, 79, 11);

    private final String chargeId;
    /**
     * Null when the charge id is blank, the charge is not found, its production id is not
     * positive, or the lookup throws. It decides the window title and whether the header shows a
     * pill.
     */
    private final Integer prodId;
    private final HerkunftService herkunftService;
    /**
     * May be null. It runs only after a child dialog has saved, never when this dialog closes.
     */
    private final Runnable onDataChanged;
    /**
     * Hides the new button, relabels the edit button to "Anzeigen", and opens children in view
     * mode.
     */
    private final boolean readOnly;

    /**
     * The UI fields below are created in initUi. reloadTable and adjustTableHeight use them, so
     * initUi must run first.
     */
    private DefaultTableModel tableModel;
    private JTable table;
    private JButton bearbBtn;
    private JButton neuBtn;
    private JLabel emptyLabel;
    private JPanel tableCard;
    private JPanel tableCardContent;

    /**
     * Convenience constructor that opens the dialog in editable mode.
     */
    public HerkunftUebersichtDialog(Frame parent, String chargeId, Runnable onDataChanged) {
        this(parent, chargeId, onDataChanged, false);
    }

    public HerkunftUebersichtDialog(Frame parent, String chargeId, Runnable onDataChanged, boolean readOnly) {
        // The title starts empty and is set once prodId is resolved, because buildWindowTitle
        // needs it. The dialog is modal to its parent.
        super(parent, "", true);
        this.chargeId = chargeId;
        // This is a database lookup on the calling thread, done before any UI exists.
        this.prodId = resolveProdId(chargeId);
        setTitle(buildWindowTitle(prodId, chargeId, readOnly));
        // The service and readOnly are assigned before initUi, because buildFooter reads readOnly
        // and reloadTable uses the service.
        this.herkunftService = new HerkunftService();
        this.onDataChanged = onDataChanged;
        this.readOnly = readOnly;
        if (UIUtils.getAppIconImage() != null) {
            setIconImage(UIUtils.getAppIconImage());
        }
        initUi();
        // Loading happens after initUi so that the model and the card panel exist. Positioning
        // comes last, so it uses the final size.
        reloadTable();
        setLocationRelativeTo(parent);
    }

    private static String buildWindowTitle(Integer prodId, String chargeId, boolean readOnly) {
        // With prodId 42 the context comes from AppBranding.productionDocumentTitle(42). Without
        // one it falls back to "Los " plus the raw charge id.
        String context = prodId != null ? AppBranding.productionDocumentTitle(prodId) : "Los " + chargeId;
        return readOnly ? "Herkünfte (Ansicht) — " + context : "Herkünfte — " + context;
    }

    /**
     * Any exception from the lookup is logged as a warning and turned into null, so opening the
     * dialog never fails here. The id is trimmed before the lookup.
     */
    private static Integer resolveProdId(String chargeId) {
        if (chargeId == null || chargeId.trim().isEmpty()) {
            return null;
        }
        try {
            LosDTO charge = new LosService().findById(chargeId.trim());
            if (charge != null && charge.getProdId() > 0) {
                // The production id is cast to int. Zero or negative values count as having no
                // production.
                return (int) charge.getProdId();
            }
        } catch (Exception e) {
            LogManager.getInstance().logWarning(
                    "HerkunftUebersichtDialog: Prod_ID zu Charge " + chargeId + " nicht geladen: " + e.getMessage());
        }
        return null;
    }

    private void initUi() {
        setLayout(new BorderLayout());
        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(Config.getAppContentBgColor());
        // The 18 px side insets are the 36 px that adjustTableHeight subtracts from DIALOG_WIDTH.
        main.setBorder(new EmptyBorder(14, 18, 14, 18));

        main.add(buildDialogHeader(), BorderLayout.NORTH);

        tableCard = new JPanel(new BorderLayout());
        tableCard.setOpaque(true);
        tableCard.setBackground(DesignTokens.BG_SURFACE);
        tableCard.setBorder(BorderFactory.createLineBorder(COLOR_BORDER, 1));

        String[] cols = {"ID", "Herkunftsart", "Sorte", "Menge (kg)", "Bemerkung"};
        // No cell is editable, so a double-click reaches the mouse listener and opens the edit
        // dialog instead of starting an in-cell edit.
        tableModel = new DefaultTableModel(cols, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFont(Config.getAppTextFont());
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setRowHeight(TABLE_ROW_HEIGHT);
        table.setSelectionBackground(COLOR_SELECTION_ROW);
        table.setSelectionForeground(Config.getAppTextColor());
        table.setBackground(DesignTokens.BG_SURFACE);
        table.setFocusable(false);

        styleTableHeader(table);
        installColumnRenderers(table);

        // The null check is needed because the listener is attached before buildFooter creates
        // bearbBtn. Adjusting events are skipped so the button changes only once per selection.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && bearbBtn != null) {
                bearbBtn.setEnabled(table.getSelectedRow() >= 0);
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click acts on the row the first click selected. oeffneBearbeiten
                // returns silently when no row is selected.
                if (e.getClickCount() == 2) {
                    oeffneBearbeiten();
                }
            }
        });

        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(DesignTokens.BG_SURFACE);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // With no horizontal scrollbar, all columns are squeezed into the viewport width. ID and
        // Menge have capped widths, so the text columns absorb the rest.
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        emptyLabel = new JLabel("Keine Herkünfte für diese Charge vorhanden.", SwingConstants.CENTER);
        emptyLabel.setFont(Config.getAppTextFont());
        emptyLabel.setForeground(COLOR_TEXT_TERTIARY);
        emptyLabel.setBorder(new EmptyBorder(28, 12, 28, 12));
        emptyLabel.setVisible(false);

        // The card names "table" and "empty" must match the strings reloadTable passes to
        // CardLayout.show.
        tableCardContent = new JPanel(new CardLayout());
        tableCardContent.setOpaque(true);
        tableCardContent.setBackground(DesignTokens.BG_SURFACE);
        tableCardContent.add(scroll, "table");
        tableCardContent.add(emptyLabel, "empty");

        tableCard.add(tableCardContent, BorderLayout.CENTER);
        main.add(tableCard, BorderLayout.CENTER);

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(Config.getAppContentBgColor());
        wrapper.add(main, BorderLayout.CENTER);
        wrapper.add(buildFooter(), BorderLayout.SOUTH);
        add(wrapper);

        // Sizing order: pack, set a minimum height of at least 320, fit to the usable screen with
        // a 12 px margin, then restore the width if fitting made it narrower. For example, a
        // packed height of 260 gives a minimum size of 580 by 320.
        pack();
        setMinimumSize(new Dimension(DIALOG_WIDTH, Math.max(320, getHeight())));
        UIUtils.fitDialogToUsableScreen(this, 12);
        if (getWidth() < DIALOG_WIDTH) {
            setSize(DIALOG_WIDTH, getHeight());
        }
    }

    private JPanel buildDialogHeader() {
        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.setBorder(new EmptyBorder(0, 0, 10, 0));
        JLabel title = new JLabel("Herkünfte");
        title.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        title.setForeground(Config.getAppTextColor());
        header.add(title, BorderLayout.WEST);
        if (prodId != null) {
            header.add(StatusPill.forProduktionsNr(prodId), BorderLayout.EAST);
        }
        return header;
    }

    private JPanel buildFooter() {
        JPanel footer = new JPanel(new BorderLayout(8, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(footer);

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        left.setOpaque(false);

        String neuLabel = "Neue Herkunft";
        // "Neue Herkunft" has 13 characters, so the width is max(150, 12*13 + 24) = 180.
        int neuWidth = Math.max(150, 12 * neuLabel.length() + 24);
        neuBtn = UIUtils.createStandardAdminButton(neuLabel, neuWidth);
        // If the SVG fails to load, the button keeps its text without an icon.
        ImageIcon plusIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/addieren.svg", 12, 12);
        if (plusIcon != null) {
            neuBtn.setIcon(plusIcon);
            neuBtn.setIconTextGap(5);
        }
        neuBtn.addActionListener(e -> oeffneNeueHerkunft());

        bearbBtn = UIUtils.createStandardAdminButton(readOnly ? "Anzeigen" : "Bearbeiten", 120);
        bearbBtn.setEnabled(false);
        ImageIcon editIcon = SvgLoader.loadSvgIcon(readOnly ? "/rsc/Icon/svg/eye.svg" : "/rsc/Icon/svg/file-edit.svg", 12, 12);
        if (editIcon != null) {
            bearbBtn.setIcon(editIcon);
            bearbBtn.setIconTextGap(5);
        }
        bearbBtn.addActionListener(e -> oeffneBearbeiten());

        // neuBtn is created even in read-only mode but not added. oeffneNeueHerkunft also returns
        // early when readOnly is set.
        if (!readOnly) {
            left.add(neuBtn);
        }
        left.add(bearbBtn);
        footer.add(left, BorderLayout.WEST);

        JButton schliessenBtn = UIUtils.createStandardAdminButton("Schliessen", 120);
        // Closing only disposes the dialog. Data changes were already reported after each save.
        schliessenBtn.addActionListener(e -> dispose());
        JPanel closeWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        closeWrap.setOpaque(false);
        closeWrap.add(schliessenBtn);
        footer.add(closeWrap, BorderLayout.EAST);

        return footer;
    }

    private static void styleTableHeader(JTable table) {
        JTableHeader header = table.getTableHeader();
        if (header == null) {
            return;
        }
        header.setFont(Config.getAppFontH6());
        header.setBackground(COLOR_TABLE_HEADER_BG);
        header.setForeground(COLOR_TEXT_SECONDARY);
        header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER));
        header.setReorderingAllowed(false);
        // The custom renderer reapplies colours and font on every paint, so the header settings
        // above matter only until the renderer takes over.
        header.setDefaultRenderer(new HerkunftTableHeaderRenderer());
    }

    /**
     * One renderer instance serves every column. The indices 0 and 3 here, and in both renderers,
     * must match the order of the column array.
     */
    private static void installColumnRenderers(JTable table) {
        HerkunftTableCellRenderer renderer = new HerkunftTableCellRenderer();
        for (int i = 0; i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setCellRenderer(renderer);
        }
        TableColumn idCol = table.getColumnModel().getColumn(0);
        idCol.setPreferredWidth(60);
        idCol.setMaxWidth(80);
        TableColumn mengeCol = table.getColumnModel().getColumn(3);
        mengeCol.setPreferredWidth(100);
        mengeCol.setMaxWidth(120);
    }

    private void reloadTable() {
        // Clearing first stops a reload after a save from duplicating rows. On SQLException the
        // model stays empty and the card is not switched.
        tableModel.setRowCount(0);
        try {
            List<Map<String, Object>> zeilen = herkunftService.ladeHerkunftUebersichtZeilenFuerCharge(chargeId);
            boolean empty = zeilen.isEmpty();
            CardLayout cardLayout = (CardLayout) tableCardContent.getLayout();
            cardLayout.show(tableCardContent, empty ? "empty" : "table");
            for (Map<String, Object> row : zeilen) {
                // Only a value that is exactly Boolean.TRUE counts. A missing or non-boolean value
                // means the stored quantity is shown without the approximation mark.
                boolean effektiv = Boolean.TRUE.equals(row.get("Menge_kg_effektiv"));
                // Herkunft_ID goes in unformatted so oeffneBearbeiten can read it back as a
                // Number. The other columns get the dash placeholder.
                tableModel.addRow(new Object[]{
                    row.get("Herkunft_ID"),
                    dash(row.get("Herkunftsart")),
                    dash(row.get("Sorte")),
                    formatMenge(row.get("Menge_kg"), effektiv),
                    dash(row.get("Bemerkung"))
                });
            }
            if (!empty) {
                // Selecting the first row makes the edit button usable right away after opening or
                // after a save.
                table.setRowSelectionInterval(0, 0);
            }
            // Checked explicitly here as well, so an empty result disables the button even when no
            // selection event fires.
            if (bearbBtn != null) {
                bearbBtn.setEnabled(table.getSelectedRow() >= 0);
            }
            adjustTableHeight();
        } catch (SQLException ex) {
            logger.logError("HerkunftUebersichtDialog: Laden", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Herkünfte konnten nicht geladen werden: " + ex.getMessage(),
                "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Example: with a 36 px header, 3 rows give 36 + 108 + 2 = 146 px, and 12 rows are capped at 8
     * rows, giving 36 + 288 + 2 = 326 px. The extra 2 px cover the card's 1 px line border at top
     * and bottom. An empty table gets 80 px and returns before pack.
     */
    private void adjustTableHeight() {
        int rows = tableModel.getRowCount();
        if (rows <= 0) {
            tableCard.setPreferredSize(new Dimension(DIALOG_WIDTH - 36, 80));
            return;
        }
        JTableHeader header = table.getTableHeader();
        int headerH = header != null ? header.getPreferredSize().height : 36;
        int height = headerH + rows * TABLE_ROW_HEIGHT + 2;
        int maxRows = 8;
        if (rows > maxRows) {
            height = headerH + maxRows * TABLE_ROW_HEIGHT + 2;
        }
        tableCard.setPreferredSize(new Dimension(DIALOG_WIDTH - 36, height));
        pack();
        if (getWidth() < DIALOG_WIDTH) {
            setSize(DIALOG_WIDTH, getHeight());
        }
    }

    /**
     * Returns an em dash for null, empty or whitespace-only values, and the trimmed text
     * otherwise.
     */
    private static String dash(Object value) {
        if (value == null) {
            return "—";
        }
        String s = value.toString().trim();
        return s.isEmpty() ? "—" : s;
    }

    private static String formatMenge(Object value) {
        return formatMenge(value, false);
    }

    /**
     * Numbers are rounded to whole kilograms, so 12.6 becomes "13", or "≈ 13" when computed.
     * Non-numbers go through dash. A placeholder dash never gets the "≈ " prefix.
     */
    private static String formatMenge(Object value, boolean effektivErrechnet) {
        if (value == null) {
            return "—";
        }
        String formatted;
        if (value instanceof Number n) {
            formatted = String.valueOf(Math.round(n.doubleValue()));
        } else {
            formatted = dash(value);
        }
        if (effektivErrechnet && !"—".equals(formatted)) {
            return "≈ " + formatted;
        }
        return formatted;
    }

    /**
     * Exceptions from the caller's hook are caught and logged so that a failing callback does not
     * break the dialog after a successful save.
     */
    private void notifyDataChanged() {
        if (onDataChanged != null) {
            try {
                onDataChanged.run();
            } catch (Exception ex) {
                logger.logWarning("HerkunftUebersichtDialog: onDataChanged: " + ex.getMessage());
            }
        }
    }

    private void oeffneNeueHerkunft() {
        if (readOnly) {
            return;
        }
        // Null when the dialog's owner is not a Frame. In that case the child dialog is created
        // without a Frame owner.
        Frame p = resolveParentFrame();
        HerkunftBearbeitenDialog dlg = new HerkunftBearbeitenDialog(p, chargeId);
        // The callback reloads this table first, so the caller's hook runs once the list already
        // shows the saved state.
        dlg.setOnSpeichernCallback(() -> {
            reloadTable();
            notifyDataChanged();
        });
        dlg.setVisible(true);
    }

    private void oeffneBearbeiten() {
        int r = table.getSelectedRow();
        if (r < 0) {
            return;
        }
        Object idObj = table.getValueAt(r, 0);
        // Returns when the ID cell holds no number, for example null from the service row. Integer
        // is a Number, so the Number check alone decides.
        if (!(idObj instanceof Integer) && !(idObj instanceof Number)) {
            return;
        }
        int herkunftId = ((Number) idObj).intValue();
        Frame p = resolveParentFrame();
        // The child receives readOnly and opens in view mode. No save callback is registered in
        // that mode.
        HerkunftBearbeitenDialog dlg = new HerkunftBearbeitenDialog(p, herkunftId, readOnly);
        if (!readOnly) {
            dlg.setOnSpeichernCallback(() -> {
                reloadTable();
                notifyDataChanged();
            });
        }
        dlg.setVisible(true);
    }

    private Frame resolveParentFrame() {
        // For a window, getWindowAncestor walks up to its owner, so this returns the owning Frame
        // or null.
        Window w = SwingUtilities.getWindowAncestor(this);
        return w instanceof Frame ? (Frame) w : null;
    }

    /**
     * Renders header cells with fixed padding, upper-case text, and right alignment for the
     * quantity column only.
     */
    private static final class HerkunftTableHeaderRenderer extends DefaultTableCellRenderer {

        HerkunftTableHeaderRenderer() {
            setHorizontalAlignment(SwingConstants.LEFT);
            setBorder(new EmptyBorder(8, 12, 8, 12));
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // The super call sets table-derived colours and font. They are overwritten right after
            // on every call.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setBackground(HerkunftUebersichtDialog.COLOR_TABLE_HEADER_BG);
            setForeground(HerkunftUebersichtDialog.COLOR_TEXT_SECONDARY);
            setFont(Config.getAppFontH6());
            // For example, "Menge (kg)" is shown as "MENGE (KG)".
            String text = value != null ? value.toString().toUpperCase() : "";
            setText(text);
            // The instance is shared by all columns, so the alignment must be reset for every
            // other column or it would stay right-aligned.
            if (column == 3) {
                setHorizontalAlignment(SwingConstants.RIGHT);
            } else {
                setHorizontalAlignment(SwingConstants.LEFT);
            }
            return this;
        }
    }

    /**
     * Returns the chip for column 1 and a single reused label for every other column. Each
     * property, including the tooltip, is set on every call so nothing carries over from the
     * previous cell.
     */
    private static final class HerkunftTableCellRenderer implements TableCellRenderer {

        private final DefaultTableCellRenderer fallback = new DefaultTableCellRenderer();
        private final HerkunftChipLabel chipLabel = new HerkunftChipLabel();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // Only the row background depends on selection. Foreground colours stay the same in
            // selected rows.
            Color bg = isSelected ? COLOR_SELECTION_ROW : DesignTokens.BG_SURFACE;
            if (column == 1) {
                // The chip keeps its own paint colours. Only its cell background follows the
                // selection.
                chipLabel.setText(value != null ? value.toString() : "—");
                chipLabel.setBackground(bg);
                return chipLabel;
            }
            JLabel lab = fallback;
            lab.setOpaque(true);
            lab.setBackground(bg);
            lab.setBorder(new EmptyBorder(0, 12, 0, 12));
            lab.setFont(Config.getAppTextFont());
            lab.setText(value != null ? value.toString() : "—");
            switch (column) {
                case 0 -> {
                    lab.setForeground(COLOR_TEXT_SECONDARY);
                    lab.setHorizontalAlignment(SwingConstants.LEFT);
                }
                case 3 -> {
                    lab.setForeground(Config.getAppTextColor());
                    lab.setHorizontalAlignment(SwingConstants.RIGHT);
                    String t = lab.getText();
                    // The "≈ " prefix written by formatMenge marks a computed quantity. The
                    // tooltip explains it, and any other value clears the tooltip.
                    if (t != null && t.startsWith("≈ ")) {
                        lab.setToolTipText("Errechnet aus Liter/Ausbeute – in der Herkunft noch nicht gespeichert");
                    } else {
                        lab.setToolTipText(null);
                    }
                }
                default -> {
                    // Columns 2 and 4 show the dash placeholder in the tertiary grey so that
                    // missing values look muted.
                    boolean muted = "—".equals(lab.getText());
                    lab.setForeground(muted ? COLOR_TEXT_TERTIARY : Config.getAppTextColor());
                    lab.setHorizontalAlignment(SwingConstants.LEFT);
                }
            }
            return lab;
        }
    }

    /** Abgerundete Chip-Pille für die Herkunftsart-Spalte. */
    private static final class HerkunftChipLabel extends JComponent {

        /**
         * Shown until the renderer sets the first value.
         */
        private String text = "—";

        void setText(String text) {
            // A null text shows the placeholder dash instead of failing in stringWidth.
            this.text = text != null ? text : "—";
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Draws on a copy of the Graphics so the antialiasing hint does not leak into other
            // painting. The copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(getBackground());
            // Fills the whole cell with the row background first, because the chip only covers
            // part of it.
            g2.fillRect(0, 0, getWidth(), getHeight());
            Font f = Config.getAppTextFont();
            g2.setFont(f);
            FontMetrics fm = g2.getFontMetrics(f);
            int textW = fm.stringWidth(text);
            int padH = 9;
            int padV = 2;
            // Example: a 15 px font height and 40 px text width give a chip of 58 by 19 px, drawn
            // 12 px from the left edge.
            int chipH = fm.getHeight() + padV * 2;
            int chipW = textW + padH * 2;
            int x = 12;
            // The chip is centred vertically and clamped to 0 when the cell is shorter than the
            // chip.
            int y = Math.max(0, (getHeight() - chipH) / 2);
            g2.setColor(COLOR_HERKUNFT_CHIP_BG);
            g2.fillRoundRect(x, y, chipW, chipH, 10, 10);
            g2.setColor(COLOR_HERKUNFT_CHIP_FG);
            // The baseline is placed so that the text's font height is centred inside the chip.
            int baseline = y + (chipH - fm.getHeight()) / 2 + fm.getAscent();
            g2.drawString(text, x + padH, baseline);
            g2.dispose();
        }

        @Override
        public Dimension getPreferredSize() {
            Font f = Config.getAppTextFont();
            FontMetrics fm = getFontMetrics(f);
            // The chip ends at textW + 30 px, so the extra 42 px leave a 12 px gap after it. The
            // height always equals the table row height.
            return new Dimension(fm.stringWidth(text) + 42, TABLE_ROW_HEIGHT);
        }
    }
}
