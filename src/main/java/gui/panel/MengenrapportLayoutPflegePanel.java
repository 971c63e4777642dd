/*
 * Provides a Swing editor for the row tree of a quantity report layout, together with the account
 * matches of each row. refreshData fills the layout combo. Each layout change then runs
 * refreshTabellen, which reloads rows, matches and account labels from the service into caches and
 * indexes the rows by parent id. From these caches the panel rebuilds the row panels on the left
 * and the detail column on the right. The selected row id drives the detail column: sum rows list
 * their contained positions, and all other rows list their account assignments with a picker.
 * Dragging a row, the rule dialog and the footer actions all write through the service and then
 * call refreshTabellen, so the caches are always reloaded instead of patched.
 */
package gui.panel;

import core.Config;
import core.ProductConfigurationManager;

import dto.KategorieAuswahlEintrag;

import gui.DesignTokens;
import gui.dialog.MengenrapportKategorieDialog;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.StrokeBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import repo.RapportMengenLayoutRepo;

import service.RapportMengenLayoutPflegeService;

import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Pflege des Mengenrapport-Layouts als Zwei-Spalten-Editor.
 *
 * <p>Links der Zeilenbaum (2/3, mit Suche und Drag&amp;Drop zum Umsortieren), rechts die
 * Detail-Spalte mit Eigenschaften, enthaltenen Positionen bzw. Kontozuordnungen (1/3),
 * unten der Footer mit den Zeilen-Aktionen. Erweiterte Regeln öffnen einen zentrierten
 * modalen {@link JDialog} zum Eintragen, Bearbeiten und Löschen von Regeln.
 */
public class MengenrapportLayoutPflegePanel extends JPanel {

    private static final LogManager logger = LogManager.getInstance();

    // Feste Farben für Karten, Akzente und Warnaktionen.
    private static final Color CARD_BORDER = new Color(0xE0, 0xE2, 0xE6);
    private static final Color PRIMARY = new Color(0x18, 0x5F, 0xA5);
    private static final Color PRIMARY_LIGHT = new Color(0xE6, 0xF1, 0xFB);
    private static final Color KONTO_DOT = new Color(0x3C, 0xB3, 0x4A);
    private static final Color DANGER = new Color(0xA3, 0x2D, 0x2D);

    /**
     * Serves both as the split pane's resize weight and as its initial proportional divider
     * location. With the preferred width of 960 px, the divider starts near 640 px, and the tree
     * column receives two thirds of any later extra width.
     */
    private static final double TREE_PANEL_SHARE = 2.0 / 3.0;

    /**
     * The panel owns this service instance, and every read and write of layouts, rows and matches
     * in this class goes through it.
     */
    private final RapportMengenLayoutPflegeService service = new RapportMengenLayoutPflegeService();

    private JComboBox<RapportMengenLayoutRepo.LayoutInfo> layoutCombo;
    private JTextField searchField;
    private JPanel treeContentPanel;
    private JLabel detailTitleLabel;
    private JLabel detailSubLabel;
    private JLabel typBadgeLabel;
    private JLabel rapportTextLabel;
    private JPanel containsCard;
    private JLabel containsCountLabel;
    private JPanel containsListPanel;
    private JPanel kontoCard;
    private JLabel kontoCountLabel;
    private JPanel kontoListPanel;
    private JPanel kontoPickerPanel;
    /**
     * Tracks whether the account picker is shown. toggleKontoPicker flips it, and hideKontoPicker
     * resets it each time the detail panel is rebuilt.
     */
    private boolean kontoPickerOpen;

    /**
     * Pixels of indent per tree level. The row borders use it to indent, and updateDropTarget uses
     * it to turn a mouse x back into a depth, so both stay in step when it changes.
     */
    private static final int EINZUG_PRO_EBENE = 18;
    /**
     * Key that stands in the child index and the reorder map for rows whose parentId is null;
     * dfsReihenfolge turns it back into a null parent.
     */
    private static final int ROOT_KEY = 0;

    /**
     * Rows of the current layout in the order the service returned them. It is replaced on every
     * refreshTabellen and searched linearly by findZeile and findZeileByAggKey.
     */
    private RapportMengenLayoutRepo.ZeileMitId[] zeilenCache = new RapportMengenLayoutRepo.ZeileMitId[0];
    /**
     * All matches of the current layout. They are filtered by trimmed aggregation key to derive a
     * row's account assignments and the rows of the rule table.
     */
    private List<RapportMengenLayoutRepo.MatchMitId> allMatchesCache = List.of();
    /**
     * Maps account to display label. It is used for row names, for the rule table cells and as the
     * label of newly grouped account assignments.
     */
    private Map<String, String> kontoBezeichnungen = Map.of();

    /**
     * Child lists keyed by parent id, or ROOT_KEY for top-level rows. The insertion order of the
     * lists follows zeilenCache, and the tree is drawn in that order.
     */
    private final Map<Integer, List<RapportMengenLayoutRepo.ZeileMitId>> kinderNachParent = new LinkedHashMap<>();
    /**
     * Ids of expanded group rows. The set survives reloads, but ensureDefaultExpanded adds every
     * row with children on each refreshTabellen, so a group the user collapsed opens again after
     * the next reload.
     */
    private final Set<Integer> expandedGroupIds = new HashSet<>();
    /**
     * Id of the row shown in the detail column, or null. refreshTabellen keeps it while the row
     * still exists and otherwise falls back to the first cached row.
     */
    private Integer selectedZeileId;
    /**
     * One entry per rendered row, in top-to-bottom order. It is rebuilt by rebuildTreeUi, and
     * updateDropTarget relies on this order matching the on-screen order.
     */
    private final List<RowRef> rowRefs = new ArrayList<>();
    /**
     * Row currently being dragged. It is set once the drag threshold is crossed and cleared at the
     * start of finishDrop.
     */
    private Integer draggedZeileId;
    /**
     * Parent the dragged row would receive on drop; null means top level.
     */
    private Integer dropParentId;
    /**
     * Sibling the dragged row would be inserted before; null means it is appended at the end of
     * the new parent's children.
     */
    private Integer dropBeforeZeileId;
    /**
     * Y coordinate in the tree panel where the insertion line is drawn; -1 means no line.
     */
    private int dropIndicatorY = -1;
    private int dropIndicatorX = 0;
    /**
     * Tells TreeContentPanel to paint the insertion marker. It is true only between the start of a
     * drag and finishDrop.
     */
    private boolean dndActive;
    /**
     * Set while loadLayouts fills the combo, because removeAllItems, addItem and setSelectedIndex
     * fire action events. Without it the listener would call refreshTabellen once per change;
     * loadLayouts calls it once itself.
     */
    private boolean layoutComboProgrammaticChange;

    /** Erweiterte Regeln (Regeln für die gewählte Zeile) – öffnet als modaler {@link JDialog}. */
    private JDialog erweiterteRegelnDialog;
    private JLabel ruleDialogBadge;
    private JTable ruleTable;
    private DefaultTableModel ruleModel;
    /**
     * Parallel to the rows of ruleModel: entry i holds the matchId shown in table row i. It is
     * rebuilt together with the model.
     */
    private int[] ruleMatchIds = new int[0];
    private JComboBox<Object> formRapportCombo;
    private JComboBox<Object> formArtCombo;
    private JComboBox<String> formGebCombo;
    private JTextField formReihenfolgeField;
    /**
     * Index of the selected rule row, or null. The table selection listener sets it and
     * clearMatchForm resets it. It decides whether Speichern updates an existing rule or inserts a
     * new one.
     */
    private Integer selectedRuleRow;

    /**
     * Builds only the component tree; no data is loaded until refreshData is called.
     */
    public MengenrapportLayoutPflegePanel() {
        super(new BorderLayout());
        setBackground(DesignTokens.BG_PAGE_ADMIN);
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setFont(Config.getAppTextFont());
        buildUi();
    }

    /**
     * Reloads the layout list, selects the first layout and through that rebuilds the tree and the
     * detail column.
     */
    public void refreshData() {
        loadLayouts();
    }

    /**
     * Stacks header, split body and footer inside one bordered card that fills the panel.
     */
    private void buildUi() {
        JPanel card = new JPanel(new BorderLayout());
        card.setFont(Config.getAppTextFont());
        card.setBackground(DesignTokens.BG_SURFACE);
        card.setBorder(BorderFactory.createLineBorder(CARD_BORDER, 1));
        card.add(buildHeader(), BorderLayout.NORTH);
        card.add(buildBody(), BorderLayout.CENTER);
        card.add(buildFooter(), BorderLayout.SOUTH);
        add(card, BorderLayout.CENTER);
    }

    private JPanel buildHeader() {
        JPanel head = new JPanel(new BorderLayout(12, 0));
        head.setBackground(DesignTokens.BG_PAGE_ADMIN);
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, CARD_BORDER),
                new EmptyBorder(12, 16, 12, 16)));

        JLabel title = new JLabel("Auswertungskategorien & Konten");
        title.setFont(Config.getAppFontH5());
        title.setForeground(DesignTokens.TEXT_PRIMARY);
        head.add(title, BorderLayout.WEST);

        layoutCombo = new JComboBox<>();
        layoutCombo.setFont(Config.getAppTextFont());
        UIUtils.applyRoundedFilterFieldStyle(layoutCombo);
        // Shows each layout as its name followed by its valid-from year; items of other types keep
        // the default text.
        layoutCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setFont(Config.getAppTextFont());
                if (value instanceof RapportMengenLayoutRepo.LayoutInfo li) {
                    setText(li.name() + " (gültig ab " + li.gueltigAbJahr() + ")");
                }
                return this;
            }
        });
        // Only user changes of the layout reload the tables; programmatic filling is skipped here
        // and handled by loadLayouts.
        layoutCombo.addActionListener(e -> {
            if (!layoutComboProgrammaticChange && layoutCombo.getSelectedItem() != null) {
                refreshTabellen();
            }
        });
        head.add(layoutCombo, BorderLayout.EAST);
        return head;
    }

    private JSplitPane buildBody() {
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // Gives the tree column two thirds of any extra width when the split pane is resized.
        split.setResizeWeight(TREE_PANEL_SHARE);
        split.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, CARD_BORDER));
        split.setDividerSize(1);
        split.setLeftComponent(buildTreeColumn());
        split.setRightComponent(buildDetailColumn());
        split.setPreferredSize(new Dimension(960, 520));
        // Deferred because a proportional divider location only takes effect once the split pane
        // has been realized with a size; set earlier, it would have no effect.
        SwingUtilities.invokeLater(() -> split.setDividerLocation(TREE_PANEL_SHARE));
        return split;
    }

    private JPanel buildTreeColumn() {
        JPanel col = new JPanel(new BorderLayout());
        col.setBackground(DesignTokens.BG_SURFACE);

        JPanel toolbar = new JPanel(new BorderLayout(6, 0));
        toolbar.setBackground(DesignTokens.BG_SURFACE);
        toolbar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, CARD_BORDER),
                new EmptyBorder(8, 12, 8, 12)));

        JPanel searchWrap = new JPanel(new BorderLayout(5, 0));
        searchWrap.setBackground(DesignTokens.BG_SURFACE);
        searchWrap.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(CARD_BORDER, 1),
                new EmptyBorder(0, 8, 0, 8)));
        ImageIcon searchIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/search.svg", 13, 13);
        if (searchIcon != null) {
            searchWrap.add(new JLabel(searchIcon), BorderLayout.WEST);
        }
        searchField = new JTextField();
        searchField.setFont(Config.getAppTextFont());
        searchField.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        searchField.putClientProperty("JTextField.placeholderText", "Suchen…");
        // Every edit of the search text rebuilds the entire tree with the new filter; there is no
        // debounce.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { rebuildTreeUi(); }
            @Override public void removeUpdate(DocumentEvent e) { rebuildTreeUi(); }
            @Override public void changedUpdate(DocumentEvent e) { rebuildTreeUi(); }
        });
        searchWrap.add(searchField, BorderLayout.CENTER);
        toolbar.add(searchWrap, BorderLayout.CENTER);
        col.add(toolbar, BorderLayout.NORTH);

        // Custom subclass so that the drop insertion line can be painted on top of the row panels.
        treeContentPanel = new TreeContentPanel();
        treeContentPanel.setLayout(new BoxLayout(treeContentPanel, BoxLayout.Y_AXIS));
        treeContentPanel.setBackground(DesignTokens.BG_SURFACE);
        treeContentPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
        JScrollPane scroll = new JScrollPane(treeContentPanel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(DesignTokens.BG_SURFACE);
        col.add(scroll, BorderLayout.CENTER);
        return col;
    }

    private JPanel buildDetailColumn() {
        JPanel col = new JPanel(new BorderLayout());
        col.setBackground(DesignTokens.BG_PAGE_ADMIN);
        // Minimum width keeps the split divider from shrinking the detail column below 280 px.
        col.setMinimumSize(new Dimension(280, 10));

        JPanel detailHeader = new JPanel();
        detailHeader.setLayout(new BoxLayout(detailHeader, BoxLayout.Y_AXIS));
        detailHeader.setBackground(DesignTokens.BG_SURFACE);
        detailHeader.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, CARD_BORDER),
                new EmptyBorder(10, 14, 10, 14)));
        detailTitleLabel = new JLabel("—");
        detailTitleLabel.setFont(Config.getAppFontH5());
        detailTitleLabel.setForeground(DesignTokens.TEXT_PRIMARY);
        detailSubLabel = new JLabel("Zeile auswählen");
        detailSubLabel.setFont(Config.getAppFontH6().deriveFont(Font.PLAIN));
        detailSubLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        detailHeader.add(detailTitleLabel);
        detailHeader.add(Box.createVerticalStrut(2));
        detailHeader.add(detailSubLabel);
        col.add(detailHeader, BorderLayout.NORTH);

        JPanel detailBody = new JPanel();
        detailBody.setLayout(new BoxLayout(detailBody, BoxLayout.Y_AXIS));
        detailBody.setBackground(DesignTokens.BG_PAGE_ADMIN);
        detailBody.setBorder(new EmptyBorder(12, 12, 12, 12));

        JPanel eigenschaftenCard = createEigenschaftenCard();
        alignBoxLeft(eigenschaftenCard);
        detailBody.add(eigenschaftenCard);
        detailBody.add(Box.createVerticalStrut(10));

        // The contains card and the account card are mutually exclusive; updateDetailPanel shows
        // the first for sum rows and the second for all other rows.
        containsCard = createContainsCard();
        alignBoxLeft(containsCard);
        detailBody.add(containsCard);
        detailBody.add(Box.createVerticalStrut(10));

        kontoCard = createKontoCard();
        alignBoxLeft(kontoCard);
        detailBody.add(kontoCard);

        JScrollPane scroll = new JScrollPane(detailBody);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getViewport().setBackground(DesignTokens.BG_PAGE_ADMIN);
        col.add(scroll, BorderLayout.CENTER);
        return col;
    }

    private JPanel createEigenschaftenCard() {
        JPanel card = createDetailCardShell("Eigenschaften");
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);
        body.setBorder(new EmptyBorder(10, 12, 10, 12));

        typBadgeLabel = new JLabel("Einzelwert");
        typBadgeLabel.setFont(Config.getAppTextFont());
        typBadgeLabel.setOpaque(true);
        typBadgeLabel.setBorder(new EmptyBorder(2, 8, 2, 8));
        body.add(createDetailField("Typ", typBadgeLabel));
        body.add(Box.createVerticalStrut(7));

        rapportTextLabel = new JLabel("—");
        rapportTextLabel.setFont(Config.getAppTextFont());
        rapportTextLabel.setForeground(DesignTokens.TEXT_PRIMARY);
        rapportTextLabel.setVerticalAlignment(SwingConstants.TOP);
        body.add(createDetailField("Text im Rapport", rapportTextLabel));

        card.add(body, BorderLayout.CENTER);
        return card;
    }

    /**
     * Builds the card for sum rows: a header with a count pill, an explanatory note and a list
     * panel that rebuildContainsList fills. It starts hidden.
     */
    private JPanel createContainsCard() {
        JPanel card = createDetailCardShell(null);

        JPanel head = new JPanel(new BorderLayout());
        head.setBackground(DesignTokens.BG_PAGE_ADMIN);
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, CARD_BORDER),
                new EmptyBorder(7, 12, 7, 12)));
        JLabel headTitle = new JLabel("ENTHALTENE POSITIONEN");
        headTitle.setFont(Config.getAppFontH6());
        headTitle.setForeground(DesignTokens.TEXT_SECONDARY);
        containsCountLabel = createSummaryPill("0 Positionen");
        head.add(headTitle, BorderLayout.WEST);
        head.add(containsCountLabel, BorderLayout.EAST);
        card.add(head, BorderLayout.NORTH);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);
        body.setBorder(new EmptyBorder(10, 12, 10, 12));

        // The HTML body style carries the application font family and size, so the note matches
        // the other labels.
        JLabel note = new JLabel("<html><body style='" + adminHtmlBodyStyle("margin:0;color:#888")
                + "'>Diese Summenzeile addiert die Werte der folgenden Positionen — "
                + "inkl. der zugeordneten Produktionskonten.</body></html>");
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        alignBoxLeft(note);
        body.add(note);
        body.add(Box.createVerticalStrut(8));

        containsListPanel = new JPanel();
        containsListPanel.setLayout(new BoxLayout(containsListPanel, BoxLayout.Y_AXIS));
        containsListPanel.setOpaque(false);
        alignBoxLeft(containsListPanel);
        body.add(containsListPanel);

        card.add(body, BorderLayout.CENTER);
        card.setVisible(false);
        return card;
    }

    private static JLabel createSummaryPill(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Config.getAppFontH6());
        l.setForeground(PRIMARY);
        l.setOpaque(true);
        l.setBackground(PRIMARY_LIGHT);
        l.setBorder(new EmptyBorder(3, 10, 3, 10));
        return l;
    }

    /**
     * Builds a full-width button with a dashed border of 4 px dashes and 4 px gaps. A mouse
     * listener swaps text and background colours on hover and restores them when the mouse leaves.
     */
    private static JButton createDashedAddButton(String text) {
        JButton btn = new JButton("+ " + text);
        btn.setFont(Config.getAppTextFont());
        btn.setForeground(DesignTokens.TEXT_SECONDARY);
        btn.setBackground(DesignTokens.BG_SURFACE);
        btn.setOpaque(true);
        btn.setContentAreaFilled(true);
        btn.setBorderPainted(true);
        btn.setFocusPainted(false);
        btn.setHorizontalAlignment(SwingConstants.CENTER);
        btn.setBorder(new StrokeBorder(new BasicStroke(1f, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f), CARD_BORDER));
        btn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        btn.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                btn.setForeground(PRIMARY);
                btn.setBackground(PRIMARY_LIGHT);
            }
            @Override public void mouseExited(MouseEvent e) {
                btn.setForeground(DesignTokens.TEXT_SECONDARY);
                btn.setBackground(DesignTokens.BG_SURFACE);
            }
        });
        return btn;
    }

    private static void alignBoxLeft(JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
    }

    /** Links ausrichten und in der Breite dehnbar machen; Höhe bleibt die bevorzugte Höhe. */
    private static void alignBoxLeftFullWidth(JComponent c) {
        // A preferred height of 0 leaves the maximum height unbounded. Otherwise a button with a
        // preferred height of 28 gets a maximum of (unbounded, 28), so BoxLayout stretches only
        // its width.
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        Dimension pref = c.getPreferredSize();
        int h = pref.height > 0 ? pref.height : Integer.MAX_VALUE;
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
    }

    /**
     * Builds the card for value rows: the assigned-account list, a dashed button toggling the
     * hidden account picker, and a button opening the extended rule dialog.
     */
    private JPanel createKontoCard() {
        JPanel card = createDetailCardShell(null);

        JPanel head = new JPanel(new BorderLayout());
        head.setBackground(DesignTokens.BG_PAGE_ADMIN);
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, CARD_BORDER),
                new EmptyBorder(7, 12, 7, 12)));
        JLabel headTitle = new JLabel("KONTOZUORDNUNG");
        headTitle.setFont(Config.getAppFontH6());
        headTitle.setForeground(DesignTokens.TEXT_SECONDARY);
        kontoCountLabel = createSummaryPill("0 Konten");
        head.add(headTitle, BorderLayout.WEST);
        head.add(kontoCountLabel, BorderLayout.EAST);
        card.add(head, BorderLayout.NORTH);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);
        body.setBorder(new EmptyBorder(10, 12, 10, 12));

        JLabel note = new JLabel("<html><body style='" + adminHtmlBodyStyle("color:#888;margin:0")
                + "'>Mengen aus diesen Produktionskonten fliessen in diese Zeile ein.</body></html>");
        note.setFont(Config.getAppTextFont());
        note.setForeground(DesignTokens.TEXT_SECONDARY);
        alignBoxLeft(note);
        body.add(note);
        body.add(Box.createVerticalStrut(8));

        kontoListPanel = new JPanel();
        kontoListPanel.setLayout(new BoxLayout(kontoListPanel, BoxLayout.Y_AXIS));
        kontoListPanel.setOpaque(false);
        alignBoxLeft(kontoListPanel);
        // Unbounded maximum size lets the Y-axis BoxLayout grow the list with the number of
        // assigned accounts.
        kontoListPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        body.add(kontoListPanel);

        body.add(Box.createVerticalStrut(8));
        JButton addBtn = createDashedAddButton("Konto zuordnen");
        addBtn.addActionListener(e -> toggleKontoPicker());
        alignBoxLeftFullWidth(addBtn);
        body.add(addBtn);

        kontoPickerPanel = new JPanel();
        kontoPickerPanel.setLayout(new BoxLayout(kontoPickerPanel, BoxLayout.Y_AXIS));
        kontoPickerPanel.setOpaque(true);
        kontoPickerPanel.setBackground(DesignTokens.BG_SURFACE);
        kontoPickerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(CARD_BORDER, 1),
                new EmptyBorder(6, 6, 6, 6)));
        kontoPickerPanel.setVisible(false);
        alignBoxLeft(kontoPickerPanel);
        kontoPickerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        body.add(Box.createVerticalStrut(6));
        body.add(kontoPickerPanel);

        JButton erweitert = createFooterBtn("Erweiterte Regeln …", false);
        erweitert.addActionListener(e -> openErweiterteRegelnDialog());
        body.add(Box.createVerticalStrut(6));
        body.add(wrapRightAlignedAdminButton(erweitert));

        card.add(body, BorderLayout.CENTER);
        return card;
    }

    /**
     * A null title builds the card without a header strip; the contains and account cards add
     * their own header with a count pill instead.
     */
    private static JPanel createDetailCardShell(String title) {
        JPanel card = new JPanel(new BorderLayout());
        card.setBackground(DesignTokens.BG_SURFACE);
        card.setBorder(BorderFactory.createLineBorder(CARD_BORDER, 1));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        if (title != null) {
            JLabel head = new JLabel(title.toUpperCase());
            head.setFont(Config.getAppFontH6());
            head.setForeground(DesignTokens.TEXT_SECONDARY);
            head.setBackground(DesignTokens.BG_PAGE_ADMIN);
            head.setOpaque(true);
            head.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, CARD_BORDER),
                    new EmptyBorder(7, 12, 7, 12)));
            card.add(head, BorderLayout.NORTH);
        }
        return card;
    }

    /**
     * Stacks an upper-cased caption over the value component, left-aligning both so BoxLayout does
     * not centre them.
     */
    private static JPanel createDetailField(String key, JComponent value) {
        JPanel field = new JPanel();
        field.setLayout(new BoxLayout(field, BoxLayout.Y_AXIS));
        field.setOpaque(false);
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel k = new JLabel(key.toUpperCase());
        k.setFont(Config.getAppFontH6());
        k.setForeground(DesignTokens.TEXT_SECONDARY);
        k.setAlignmentX(Component.LEFT_ALIGNMENT);
        value.setAlignmentX(Component.LEFT_ALIGNMENT);
        field.add(k);
        field.add(Box.createVerticalStrut(2));
        field.add(value);
        return field;
    }

    /**
     * Neu opens the row dialog with null, which means create. Bearbeiten and Meldezeile both open
     * the dialog for the selected row's id, and both warn when no row is selected.
     */
    private JPanel buildFooter() {
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(footer);

        JButton neu = createFooterBtn("Neu", false);
        neu.addActionListener(e -> zeileNeuOderBearbeiten(null));
        JButton bearbeiten = createFooterBtn("Bearbeiten", false);
        bearbeiten.addActionListener(e -> {
            RapportMengenLayoutRepo.ZeileMitId z = getSelectedZeile();
            if (z == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte eine Zeile wählen.", "Hinweis",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            zeileNeuOderBearbeiten(z.zeileId());
        });
        JButton meldezeile = createFooterBtn("Meldezeile", false);
        meldezeile.addActionListener(e -> {
            RapportMengenLayoutRepo.ZeileMitId z = getSelectedZeile();
            if (z == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte eine Zeile wählen.", "Hinweis",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            zeileNeuOderBearbeiten(z.zeileId());
        });
        JButton loeschen = createFooterBtn("Löschen", true);
        loeschen.addActionListener(e -> zeileLoeschen());

        footer.add(neu);
        footer.add(bearbeiten);
        footer.add(meldezeile);
        footer.add(loeschen);
        return footer;
    }

    private static JButton createFooterBtn(String text, boolean danger) {
        // The width is 12 px per character plus 24, but at least 150. "Löschen" gives 108, so 150
        // is used; "Erweiterte Regeln …" has 19 characters and gives 252.
        int width = Math.max(150, 12 * text.length() + 24);
        JButton btn = UIUtils.createStandardAdminButton(text, width);
        Dimension pref = btn.getPreferredSize();
        // Capping the maximum at the preferred size stops box layouts from stretching the button.
        btn.setMaximumSize(pref);
        if (danger) {
            btn.setForeground(DANGER);
        }
        return btn;
    }

    /**
     * Footer/BoxLayout: Buttons sonst oft über die volle Breite gedehnt; hier Standardbreite rechts.
     */
    private static JPanel wrapRightAlignedAdminButton(JButton btn) {
        // Caps the button at its preferred size and places it right-aligned in a row as tall as
        // the button, so a vertical BoxLayout cannot widen it.
        Dimension pref = btn.getPreferredSize();
        btn.setMaximumSize(pref);
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, pref.height));
        row.add(btn);
        return row;
    }

    /**
     * The early returns on a missing connection or an empty layout list leave the combo empty.
     * getSelectedLayoutId then returns -1, and every action that checks for a negative id does
     * nothing.
     */
    private void loadLayouts() {
        layoutComboProgrammaticChange = true;
        try {
            layoutCombo.removeAllItems();
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), Config.getDatabaseUnavailablePopupMessage(),
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            List<RapportMengenLayoutRepo.LayoutInfo> list = service.listLayouts();
            if (list.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Kein Mengenrapport-Layout in der Datenbank. Bitte Anwendung neu starten "
                                + "oder Administrator kontaktieren.",
                        "Hinweis", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            for (RapportMengenLayoutRepo.LayoutInfo li : list) {
                layoutCombo.addItem(li);
            }
            // Selecting index 0 fires no reload here because the flag is still set, so
            // refreshTabellen is called explicitly on the next line.
            layoutCombo.setSelectedIndex(0);
            refreshTabellen();
        } catch (SQLException ex) {
            logger.logError("MengenrapportLayoutPflegePanel loadLayouts", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Laden fehlgeschlagen: " + ex.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        } finally {
            // The flag is reset in finally, so it is cleared on the early returns and on a failed
            // query as well.
            layoutComboProgrammaticChange = false;
        }
    }

    /**
     * Matches and labels are loaded before the tree is rebuilt, because each row's account dot is
     * derived from allMatchesCache. ensureDefaultExpanded needs both the new cache and the new
     * child index. A selected id that no longer exists is dropped, and then the first row is
     * selected if there is one.
     */
    private void refreshTabellen() {
        int lid = getSelectedLayoutId();
        if (lid < 0) {
            return;
        }
        try {
            List<RapportMengenLayoutRepo.ZeileMitId> zl = service.listZeilen(lid);
            allMatchesCache = service.listMatches(lid);
            kontoBezeichnungen = service.kontoNachBezeichnungFuerAnzeige();
            zeilenCache = zl.toArray(new RapportMengenLayoutRepo.ZeileMitId[0]);
            baueKinderIndex(zl);
            ensureDefaultExpanded();
            if (selectedZeileId != null && findZeile(selectedZeileId) == null) {
                selectedZeileId = null;
            }
            if (selectedZeileId == null && zeilenCache.length > 0) {
                selectedZeileId = zeilenCache[0].zeileId();
            }
            rebuildTreeUi();
            updateDetailPanel();
        } catch (SQLException ex) {
            logger.logError("MengenrapportLayoutPflegePanel refreshTabellen", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), ex.getMessage(), "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Rows A (no parent), B (parent A) and C (no parent) become {0: [A, C], A: [B]}, and each list
     * keeps the order of the input list.
     */
    private void baueKinderIndex(List<RapportMengenLayoutRepo.ZeileMitId> zeilen) {
        kinderNachParent.clear();
        for (RapportMengenLayoutRepo.ZeileMitId z : zeilen) {
            int key = (z.parentId() == null) ? ROOT_KEY : z.parentId();
            kinderNachParent.computeIfAbsent(key, k -> new ArrayList<>()).add(z);
        }
    }

    /**
     * Returns an empty immutable list for a key without children; callers only iterate it.
     */
    private List<RapportMengenLayoutRepo.ZeileMitId> kinderVon(int parentKey) {
        return kinderNachParent.getOrDefault(parentKey, List.of());
    }

    private boolean hatKinder(int zeileId) {
        List<RapportMengenLayoutRepo.ZeileMitId> k = kinderNachParent.get(zeileId);
        return k != null && !k.isEmpty();
    }

    /**
     * Expands every row that has children. It runs on each reload, so after a reload all groups
     * are open again.
     */
    private void ensureDefaultExpanded() {
        for (RapportMengenLayoutRepo.ZeileMitId z : zeilenCache) {
            if (hatKinder(z.zeileId())) {
                expandedGroupIds.add(z.zeileId());
            }
        }
    }

    /**
     * A row counts as a sum row when its type contains SUMME in any case, for example
     * ZWISCHENSUMME. A null type is a value row.
     */
    private static boolean isSummeZeile(RapportMengenLayoutRepo.ZeileMitId z) {
        return z.zeilenTyp() != null && z.zeilenTyp().toUpperCase().contains("SUMME");
    }

    /**
     * Searches depth-first and stops at the first hit. A row stays visible when it or any
     * descendant matches, which keeps the ancestors of every hit on screen.
     */
    private boolean knotenOderNachfahreTrifft(RapportMengenLayoutRepo.ZeileMitId z, String q) {
        if (matchesSearch(z, q)) {
            return true;
        }
        for (RapportMengenLayoutRepo.ZeileMitId child : kinderVon(z.zeileId())) {
            if (knotenOderNachfahreTrifft(child, q)) {
                return true;
            }
        }
        return false;
    }

    private void rebuildTreeUi() {
        // Returns while the tree panel does not exist yet, so an early call cannot fail.
        if (treeContentPanel == null) {
            return;
        }
        treeContentPanel.removeAll();
        rowRefs.clear();
        // The query is trimmed and lower-cased once here; containsIgnoreCase lower-cases only the
        // row text and relies on this.
        String q = searchField != null ? searchField.getText().trim().toLowerCase() : "";
        for (RapportMengenLayoutRepo.ZeileMitId z : kinderVon(ROOT_KEY)) {
            addNodeUi(z, 0, q);
        }
        treeContentPanel.revalidate();
        treeContentPanel.repaint();
    }

    private void addNodeUi(RapportMengenLayoutRepo.ZeileMitId z, int depth, String q) {
        // With a query, subtrees without a hit are skipped. A matching parent still hides those of
        // its children whose own subtree has no hit.
        if (!q.isEmpty() && !knotenOderNachfahreTrifft(z, q)) {
            return;
        }
        boolean kinder = hatKinder(z.zeileId());
        // While a query is active, every group with children is drawn expanded regardless of
        // expandedGroupIds, so all hits are reachable.
        boolean expanded = kinder && (expandedGroupIds.contains(z.zeileId()) || !q.isEmpty());
        treeContentPanel.add(createRowUi(z, depth, kinder, expanded));
        treeContentPanel.add(Box.createVerticalStrut(depth == 0 ? 4 : 2));
        if (kinder && expanded) {
            for (RapportMengenLayoutRepo.ZeileMitId child : kinderVon(z.zeileId())) {
                addNodeUi(child, depth + 1, q);
            }
        }
    }

    private JPanel createRowUi(RapportMengenLayoutRepo.ZeileMitId z, int depth, boolean kinder, boolean expanded) {
        boolean selected = Objects.equals(selectedZeileId, z.zeileId());
        boolean summe = isSummeZeile(z);
        // Oberste Ebene und Summenzeilen im Ton des Seiten-Hintergrunds (BG_PAGE_ADMIN),
        // tiefere Einzelwert-Zeilen auf BG_SURFACE.
        boolean topLevel = depth == 0;

        JPanel row = new JPanel(new BorderLayout(7, 0));
        row.setOpaque(true);
        row.setBackground(selected ? PRIMARY_LIGHT
                : (topLevel || summe ? DesignTokens.BG_PAGE_ADMIN : DesignTokens.BG_SURFACE));
        // Deeper unselected rows get a fully transparent line instead of no line, so every row
        // keeps the same 1 px border and does not shift when it becomes selected.
        Color lineColor = selected ? PRIMARY
                : (topLevel ? CARD_BORDER : new Color(0, 0, 0, 0));
        // The outer empty border indents by depth; at depth 2 the row starts 36 px in, and
        // updateDropTarget reverses the same arithmetic.
        row.setBorder(BorderFactory.createCompoundBorder(
                new EmptyBorder(0, depth * EINZUG_PRO_EBENE, 0, 0),
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(lineColor, 1),
                        new EmptyBorder(topLevel ? 7 : 6, 10, topLevel ? 7 : 6, 10))));
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Caps the height at 36 px for top-level rows and 32 px for deeper rows, so the Y-axis
        // BoxLayout does not stretch rows vertically.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, topLevel ? 36 : 32));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        west.setOpaque(false);
        if (kinder) {
            JLabel chevron = new JLabel(expanded ? "▾" : "▸");
            chevron.setFont(Config.getAppTextFont());
            chevron.setForeground(DesignTokens.TEXT_SECONDARY);
            west.add(chevron);
        }
        if (summe) {
            JLabel sumIcon = new JLabel("Σ");
            sumIcon.setFont(topLevel ? Config.getAppTextFont().deriveFont(Font.BOLD) : Config.getAppFontH6());
            sumIcon.setForeground(PRIMARY);
            west.add(sumIcon);
        } else {
            // Value rows show a dot that is coloured when at least one account is assigned; sum
            // rows show the Σ sign instead.
            west.add(createKontoDot(hasKontoZuordnung(z)));
        }
        row.add(west, BorderLayout.WEST);

        EllipsisLabel title = createTreeTitleLabel(z, topLevel || summe, selected);
        row.add(title, BorderLayout.CENTER);

        JLabel nr = createTreeNrLabel(z.anzeigeNr(), selected);
        row.add(nr, BorderLayout.EAST);

        // A click toggles a group's expansion, selects the row, which updates the detail column,
        // and then rebuilds the tree, because the selection colours are fixed when the row panels
        // are created.
        installRowMouseBehavior(row, z.zeileId(), true, () -> {
            if (hatKinder(z.zeileId())) {
                if (expandedGroupIds.contains(z.zeileId())) {
                    expandedGroupIds.remove(z.zeileId());
                } else {
                    expandedGroupIds.add(z.zeileId());
                }
            }
            selectZeile(z.zeileId());
            rebuildTreeUi();
        });

        // Rows are registered in the same order they are added to the panel, which keeps rowRefs
        // in visual order.
        rowRefs.add(new RowRef(row, z.zeileId(), depth));
        return row;
    }

    /**
     * MouseListener/-MotionListener auf die Zeile UND alle ihre Kinder setzen: Events
     * feuern auf der sichtbaren Komponente unter dem Cursor, nicht auf dem Parent.
     */
    private void installRowMouseBehavior(JComponent row, int zeileId, boolean draggable, Runnable onClick) {
        // One handler instance serves the row and all of its children, so its press point and drag
        // flag are shared. The row's children must already be added at this point, because
        // components added later would get no listener.
        RowDragHandler handler = new RowDragHandler(zeileId, draggable, onClick);
        attachRowHandlerRecursively(row, handler);
    }

    private void attachRowHandlerRecursively(Component c, RowDragHandler handler) {
        c.addMouseListener(handler);
        c.addMouseMotionListener(handler);
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                attachRowHandlerRecursively(child, handler);
            }
        }
    }

    /**
     * Returns null both for top-level rows and for ids missing from the cache.
     */
    private Integer parentOf(int zeileId) {
        RapportMengenLayoutRepo.ZeileMitId z = findZeile(zeileId);
        return z != null ? z.parentId() : null;
    }

    private int parentKeyOf(int zeileId) {
        Integer p = parentOf(zeileId);
        return p == null ? ROOT_KEY : p;
    }

    /** Prüft, ob {@code candidate} selbst {@code ancestor} ist oder darunter liegt (mit Schutz gegen Zyklen). */
    private boolean istNachfahreOderSelbst(int candidate, int ancestor) {
        Integer node = candidate;
        int guard = 0;
        while (node != null && guard++ < 10000) {
            if (node == ancestor) {
                return true;
            }
            node = parentOf(node);
        }
        return false;
    }

    /**
     * Ermittelt aus der Mausposition die Einfügelücke: die vertikale Position bestimmt die
     * Nachbarzeilen, die horizontale Position die Einrücktiefe und damit die neue Elternzeile.
     */
    private void updateDropTarget(int yInTree, int xInTree) {
        // Leaves out the dragged row and its visible descendants, so the gap can never be placed
        // inside the dragged subtree.
        List<RowRef> ziele = new ArrayList<>();
        for (RowRef ref : rowRefs) {
            if (draggedZeileId != null && istNachfahreOderSelbst(ref.zeileId(), draggedZeileId)) {
                continue;
            }
            ziele.add(ref);
        }
        RowRef prev = null;
        RowRef next = null;
        boolean gefunden = false;
        int letzterBottom = 0;
        // The first remaining row whose vertical midpoint lies below the cursor becomes next, and
        // the row before it becomes prev. With rows at top 6 and height 36 (midpoint 24) and at
        // top 46 and height 32 (midpoint 62), a cursor at y 40 gives prev as the first row and
        // next as the second.
        for (RowRef ref : ziele) {
            int top = SwingUtilities.convertPoint(ref.comp(), 0, 0, treeContentPanel).y;
            int h = ref.comp().getHeight();
            letzterBottom = top + h;
            if (yInTree < top + h / 2) {
                next = ref;
                gefunden = true;
                break;
            }
            prev = ref;
        }
        // The line sits one pixel above next, or one pixel below the last row's bottom when the
        // cursor is below all rows.
        int gapY = gefunden && next != null
                ? SwingUtilities.convertPoint(next.comp(), 0, 0, treeContentPanel).y - 1
                : letzterBottom + 1;
        int prevDepth = prev != null ? prev.depth() : -1;
        int nextDepth = next != null ? next.depth() : 0;
        // The new depth may be at most one level below prev, which would make it prev's child, and
        // at least next's depth; if next is deeper than that maximum, the minimum is lowered to
        // it.
        int maxDepth = prev != null ? prevDepth + 1 : 0;
        int minDepth = next != null ? nextDepth : 0;
        if (minDepth > maxDepth) {
            minDepth = maxDepth;
        }
        // Turns x into a level after removing the tree panel's 6 px inset. At x 50, (50 - 6) / 18
        // = 2.44 rounds to 2; with prev at depth 1 and next at depth 0 the allowed range is 0 to
        // 2, so depth 2 is used. Without a prev the depth is always 0.
        int desired = Math.round((xInTree - 6.0f) / EINZUG_PRO_EBENE);
        int depth = prev == null ? 0 : Math.max(minDepth, Math.min(maxDepth, desired));

        Integer parentId;
        // Climbs from prev by prevDepth - depth + 1 levels. At depth prevDepth + 1 the loop does
        // not run and prev itself becomes the parent. With prev at depth 2 and target depth 1, two
        // steps up reach prev's depth-0 ancestor.
        if (depth > 0 && prev != null) {
            int node = prev.zeileId();
            for (int level = prevDepth; level > depth - 1; level--) {
                Integer p = parentOf(node);
                if (p == null) {
                    break;
                }
                node = p;
            }
            parentId = node;
        } else {
            parentId = null;
        }

        int targetKey = parentId == null ? ROOT_KEY : parentId;
        Integer beforeId = null;
        boolean abLuecke = false;
        // Starting at next, the first row that shares the target parent becomes the insertion
        // anchor. If next is null, or no later row has that parent, beforeId stays null and the
        // row is appended.
        for (RowRef ref : ziele) {
            if (ref == next) {
                abLuecke = true;
            }
            if (abLuecke && parentKeyOf(ref.zeileId()) == targetKey) {
                beforeId = ref.zeileId();
                break;
            }
        }

        dropParentId = parentId;
        dropBeforeZeileId = beforeId;
        dropIndicatorY = gapY;
        // Puts the marker at the same x where a row of the chosen depth would begin: 6 + depth ×
        // 18.
        dropIndicatorX = 6 + depth * EINZUG_PRO_EBENE;
        treeContentPanel.repaint();
    }

    private void finishDrop() {
        // The drop target is copied first and the drag state is reset next, so the marker and the
        // move cursor are cleared on every path, including the early returns below.
        Integer dragged = draggedZeileId;
        Integer newParent = dropParentId;
        Integer beforeId = dropBeforeZeileId;
        dndActive = false;
        dropIndicatorY = -1;
        draggedZeileId = null;
        dropParentId = null;
        dropBeforeZeileId = null;
        treeContentPanel.setCursor(Cursor.getDefaultCursor());
        treeContentPanel.repaint();
        if (dragged == null) {
            return;
        }
        int lid = getSelectedLayoutId();
        if (lid < 0) {
            return;
        }
        // A drop whose new parent lies inside the dragged subtree is ignored, so no parent cycle
        // can be written.
        if (newParent != null && istNachfahreOderSelbst(newParent, dragged)) {
            return;
        }

        // Child lists are rebuilt from zeilenCache as ids, independent of kinderNachParent. The
        // dragged id is moved from its old parent's list into the new parent's list before
        // beforeId, or at the end.
        Map<Integer, List<Integer>> kinder = new HashMap<>();
        for (RapportMengenLayoutRepo.ZeileMitId z : zeilenCache) {
            int pk = z.parentId() == null ? ROOT_KEY : z.parentId();
            kinder.computeIfAbsent(pk, k -> new ArrayList<>()).add(z.zeileId());
        }
        int altKey = parentKeyOf(dragged);
        List<Integer> altListe = kinder.get(altKey);
        if (altListe != null) {
            altListe.remove(dragged);
        }
        int neuKey = newParent == null ? ROOT_KEY : newParent;
        List<Integer> neuListe = kinder.computeIfAbsent(neuKey, k -> new ArrayList<>());
        int idx = beforeId != null ? neuListe.indexOf(beforeId) : -1;
        if (idx < 0) {
            idx = neuListe.size();
        }
        neuListe.add(idx, dragged);

        List<RapportMengenLayoutPflegeService.ZeileReihenfolge> order = new ArrayList<>();
        dfsReihenfolge(ROOT_KEY, kinder, order);
        // The depth-first walk only reaches rows connected to the root. If a row's parent is not
        // in the cache, fewer rows come out than exist, and the reorder is skipped with a warning
        // instead of being saved.
        if (order.size() != zeilenCache.length) {
            logger.logWarning("Mengenrapport-Reorder abgebrochen: Zeilenzahl inkonsistent (" + order.size()
                    + " statt " + zeilenCache.length + ")");
            return;
        }
        try {
            // Saves the full order of the layout in one service call, then keeps the moved row
            // selected and reloads everything.
            service.reorderZeilen(lid, order);
            selectedZeileId = dragged;
            refreshTabellen();
        } catch (SQLException ex) {
            logger.logError("MengenrapportLayoutPflegePanel reorderZeilen", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), ex.getMessage(), "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Baumreihenfolge in Tiefensuche als flache Liste (Zeile + Elternzeile). */
    private void dfsReihenfolge(int parentKey, Map<Integer, List<Integer>> kinder,
            List<RapportMengenLayoutPflegeService.ZeileReihenfolge> out) {
        List<Integer> kids = kinder.get(parentKey);
        if (kids == null) {
            return;
        }
        Integer parentId = parentKey == ROOT_KEY ? null : parentKey;
        for (Integer id : kids) {
            out.add(new RapportMengenLayoutPflegeService.ZeileReihenfolge(id, parentId));
            dfsReihenfolge(id, kinder, out);
        }
    }

    /**
     * A rendered row panel with its row id and tree depth; updateDropTarget reads its screen
     * position and depth.
     */
    private record RowRef(JComponent comp, int zeileId, int depth) {
    }

    /**
     * Tells a click from a drag for one tree row. A press stores the point, moving past the
     * threshold starts the drag and updates the drop target, and the release either finishes the
     * drop or runs the click action.
     */
    private final class RowDragHandler extends MouseAdapter {

        /**
         * A drag starts once the movement reaches 5 px on either axis; a move of (3, 6) starts it,
         * while (3, 4) remains a click.
         */
        private static final int DRAG_THRESHOLD = 5;

        private final int zeileId;
        private final boolean draggable;
        private final Runnable onClick;
        private Point pressAt;
        private boolean dragging;

        RowDragHandler(int zeileId, boolean draggable, Runnable onClick) {
            this.zeileId = zeileId;
            this.draggable = draggable;
            this.onClick = onClick;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            pressAt = e.getPoint();
            dragging = false;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (!draggable || pressAt == null) {
                return;
            }
            if (!dragging) {
                if (Math.abs(e.getX() - pressAt.x) < DRAG_THRESHOLD
                        && Math.abs(e.getY() - pressAt.y) < DRAG_THRESHOLD) {
                    return;
                }
                dragging = true;
                dndActive = true;
                draggedZeileId = zeileId;
                treeContentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }
            // The event may come from a child label of the row, so its point is converted from the
            // actual source into tree panel coordinates.
            Component src = (Component) e.getSource();
            Point inTree = SwingUtilities.convertPoint(src, e.getPoint(), treeContentPanel);
            updateDropTarget(inTree.y, inTree.x);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (dragging) {
                finishDrop();
            } else if (onClick != null) {
                onClick.run();
            }
            // Reset on each release so the next press starts fresh, whether it ended as a click or
            // as a drop.
            dragging = false;
            pressAt = null;
        }
    }

    /** Zeichnet beim Ziehen die Einfügemarke über die Zeilen. */
    private final class TreeContentPanel extends JPanel {

        @Override
        protected void paintChildren(Graphics g) {
            // The marker is drawn after the children, so it appears on top of the rows. The bar is
            // 3 px thick, starts at least 4 px from the left and reaches to 4 px before the right
            // edge with a minimum length of 8. A 7 px dot marks its start.
            super.paintChildren(g);
            if (dndActive && dropIndicatorY >= 0) {
                g.setColor(PRIMARY);
                int x = Math.max(4, dropIndicatorX);
                int y = Math.max(0, dropIndicatorY - 1);
                g.fillRect(x, y, Math.max(8, getWidth() - x - 4), 3);
                g.fillOval(x - 3, y - 2, 7, 7);
            }
        }
    }

    /**
     * Bold text for top-level rows, sum rows and the selected row; the selected row is also drawn
     * in the accent colour.
     */
    private static EllipsisLabel createTreeTitleLabel(RapportMengenLayoutRepo.ZeileMitId z, boolean groupHeader,
            boolean selected) {
        EllipsisLabel title = new EllipsisLabel(treeDisplayTitle(z));
        title.setFont(Config.getAppTextFont().deriveFont((groupHeader || selected) ? Font.BOLD : Font.PLAIN));
        title.setForeground(selected ? PRIMARY
                : (groupHeader ? DesignTokens.TEXT_PRIMARY : DesignTokens.TEXT_SECONDARY));
        return title;
    }

    /** JLabel, der zu langen Text passend zur aktuellen Breite mit … kappt (voller Text als Tooltip). */
    private static final class EllipsisLabel extends JLabel {

        private String fullText = "";

        EllipsisLabel(String text) {
            this.fullText = text != null ? text : "";
            setText(fullText);
            addComponentListener(new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent e) { refreshEllipsis(); }
            });
        }

        @Override
        public void setFont(Font font) {
            super.setFont(font);
            refreshEllipsis();
        }

        private void refreshEllipsis() {
            int w = getWidth();
            // Before layout the width is 0, so the full text is shown without a tooltip until the
            // first resize event.
            if (w <= 0) {
                setText(fullText);
                setToolTipText(null);
                return;
            }
            FontMetrics fm = getFontMetrics(getFont());
            if (fm.stringWidth(fullText) <= w) {
                setText(fullText);
                setToolTipText(null);
                return;
            }
            String ell = "\u2026";
            // Tries prefixes from longest to shortest and measures each one, so the cost grows
            // with the text length. For example, "Rohmilch" might end up as "Rohm…" if that is the
            // first candidate that fits.
            for (int len = fullText.length() - 1; len > 0; len--) {
                String candidate = fullText.substring(0, len) + ell;
                if (fm.stringWidth(candidate) <= w) {
                    setText(candidate);
                    setToolTipText(fullText);
                    return;
                }
            }
            // If even one character plus the ellipsis is too wide, only the ellipsis is shown.
            setText(ell);
            setToolTipText(fullText);
        }
    }

    private static JLabel createTreeNrLabel(String anzeigeNr, boolean selected) {
        JLabel nr = new JLabel(anzeigeNr != null ? anzeigeNr : "");
        nr.setFont(Config.getAppTextFont());
        nr.setForeground(selected ? PRIMARY : DesignTokens.TEXT_SECONDARY);
        nr.setHorizontalAlignment(SwingConstants.RIGHT);
        return nr;
    }

    /**
     * A 6 × 6 px panel coloured for whether the row has account assignments. The border has zero
     * thickness.
     */
    private static JComponent createKontoDot(boolean active) {
        JPanel dot = new JPanel();
        dot.setPreferredSize(new Dimension(6, 6));
        dot.setMaximumSize(new Dimension(6, 6));
        dot.setBackground(active ? KONTO_DOT : CARD_BORDER);
        dot.setBorder(BorderFactory.createLineBorder(active ? KONTO_DOT : CARD_BORDER, 0, true));
        return dot;
    }

    /**
     * Updates only the detail column; the row highlight changes when the caller rebuilds the tree.
     */
    private void selectZeile(int zeileId) {
        selectedZeileId = zeileId;
        updateDetailPanel();
    }

    private void updateDetailPanel() {
        RapportMengenLayoutRepo.ZeileMitId z = getSelectedZeile();
        // Without a selection, the texts are reset and both lower cards are hidden.
        if (z == null) {
            detailTitleLabel.setText("—");
            detailSubLabel.setText("Zeile auswählen");
            rapportTextLabel.setText("—");
            kontoCard.setVisible(false);
            if (containsCard != null) {
                containsCard.setVisible(false);
            }
            return;
        }
        detailTitleLabel.setText(treeDisplayTitle(z));
        detailSubLabel.setText("Nr. " + z.anzeigeNr());
        rapportTextLabel.setText(toWrappingHtml(z.anzeigeText()));
        // Sum rows get the contains list and value rows the account list. The picker is closed on
        // every change, so it never shows options for a previous row.
        boolean summe = isSummeZeile(z);
        styleTypBadge(summe);
        containsCard.setVisible(summe);
        kontoCard.setVisible(!summe);
        if (summe) {
            rebuildContainsList(z);
        } else {
            rebuildKontoList(z);
        }
        hideKontoPicker();
    }

    private void rebuildContainsList(RapportMengenLayoutRepo.ZeileMitId z) {
        containsListPanel.removeAll();

        List<RapportMengenLayoutRepo.ZeileMitId> contained = resolveContainsZeilen(z);
        // Singular only for exactly one: 1 gives "1 Position", and 0 or 3 give "Positionen".
        containsCountLabel.setText(contained.size() + (contained.size() == 1 ? " Position" : " Positionen"));

        if (contained.isEmpty()) {
            JLabel empty = new JLabel("Keine Positionen definiert");
            empty.setFont(Config.getAppTextFont());
            empty.setForeground(DesignTokens.TEXT_SECONDARY);
            empty.setAlignmentX(Component.LEFT_ALIGNMENT);
            containsListPanel.add(empty);
        } else {
            for (int i = 0; i < contained.size(); i++) {
                containsListPanel.add(createContainsRow(contained.get(i)));
                if (i < contained.size() - 1) {
                    containsListPanel.add(Box.createVerticalStrut(2));
                }
            }
        }
        containsListPanel.revalidate();
        containsListPanel.repaint();
    }

    /**
     * Enthaltene Positionen einer Summenzeile: ihre Unterzeilen im Baum; ohne Unterzeilen
     * Fallback über die kommagetrennte Summen-Schlüsselliste.
     */
    private List<RapportMengenLayoutRepo.ZeileMitId> resolveContainsZeilen(
            RapportMengenLayoutRepo.ZeileMitId z) {
        if (hatKinder(z.zeileId())) {
            return new ArrayList<>(kinderVon(z.zeileId()));
        }
        String raw = z.summeSchluesselListe();
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        List<RapportMengenLayoutRepo.ZeileMitId> result = new ArrayList<>();
        for (String part : raw.split(",")) {
            String key = part.trim();
            if (key.isEmpty()) {
                continue;
            }
            RapportMengenLayoutRepo.ZeileMitId found = findZeileByAggKey(key);
            if (found != null) {
                result.add(found);
            }
        }
        return result;
    }

    /**
     * Returns the first row in cache order whose trimmed aggregation key equals the key, or null.
     */
    private RapportMengenLayoutRepo.ZeileMitId findZeileByAggKey(String key) {
        for (RapportMengenLayoutRepo.ZeileMitId z : zeilenCache) {
            String agg = z.aggregationsSchluessel();
            if (agg != null && agg.trim().equals(key)) {
                return z;
            }
        }
        return null;
    }

    /**
     * Builds a contains-list entry: the row's title with " (Σ)" for nested sum rows, and on the
     * right one pill per assigned account, or a dash when there is none.
     */
    private JPanel createContainsRow(RapportMengenLayoutRepo.ZeileMitId z) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, CARD_BORDER));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        alignBoxLeft(row);

        String name = treeDisplayTitle(z);
        if (isSummeZeile(z)) {
            name = name + " (Σ)";
        }
        JLabel nm = new JLabel(name);
        nm.setFont(Config.getAppTextFont());
        nm.setForeground(DesignTokens.TEXT_PRIMARY);
        JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        west.setOpaque(false);
        west.add(nm);
        row.add(west, BorderLayout.CENTER);

        JPanel konten = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        konten.setOpaque(false);
        List<KontoZuordnung> ks = listKontosForZeile(z);
        if (ks.isEmpty()) {
            JLabel none = new JLabel("—");
            none.setFont(Config.getAppTextFont());
            none.setForeground(DesignTokens.TEXT_SECONDARY);
            konten.add(none);
        } else {
            for (KontoZuordnung k : ks) {
                konten.add(createKontoPill(k.konto()));
            }
        }
        row.add(konten, BorderLayout.EAST);
        return row;
    }

    private JLabel createKontoPill(String konto) {
        JLabel pill = new JLabel(konto);
        pill.setFont(Config.getAppFontH6().deriveFont(Font.PLAIN));
        pill.setForeground(PRIMARY);
        pill.setOpaque(true);
        pill.setBackground(PRIMARY_LIGHT);
        pill.setBorder(new EmptyBorder(1, 6, 1, 6));
        return pill;
    }

    /**
     * Rebuilds the type badge: sum rows get the accent pill, value rows a neutral pill with a line
     * border around the padding.
     */
    private void styleTypBadge(boolean summe) {
        if (summe) {
            typBadgeLabel.setText("Σ Summenzeile");
            typBadgeLabel.setForeground(PRIMARY);
            typBadgeLabel.setBackground(PRIMARY_LIGHT);
            typBadgeLabel.setBorder(new EmptyBorder(2, 8, 2, 8));
        } else {
            typBadgeLabel.setText("Einzelwert");
            typBadgeLabel.setForeground(DesignTokens.TEXT_SECONDARY);
            typBadgeLabel.setBackground(DesignTokens.BG_PAGE_ADMIN);
            typBadgeLabel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(CARD_BORDER, 1),
                    new EmptyBorder(2, 8, 2, 8)));
        }
    }

    /**
     * Also rebuilds the picker, so accounts already assigned are not offered again.
     */
    private void rebuildKontoList(RapportMengenLayoutRepo.ZeileMitId z) {
        kontoListPanel.removeAll();
        List<KontoZuordnung> kontos = listKontosForZeile(z);
        kontoCountLabel.setText(kontos.size() + (kontos.size() == 1 ? " Konto" : " Konten"));
        if (kontos.isEmpty()) {
            JLabel empty = new JLabel("Noch keine Konten zugeordnet");
            empty.setFont(Config.getAppTextFont());
            empty.setForeground(DesignTokens.TEXT_SECONDARY);
            empty.setAlignmentX(Component.LEFT_ALIGNMENT);
            kontoListPanel.add(empty);
        } else {
            for (KontoZuordnung k : kontos) {
                kontoListPanel.add(createKontoRow(z, k));
                kontoListPanel.add(Box.createVerticalStrut(6));
            }
        }
        rebuildKontoPicker(z, kontos);
        kontoListPanel.revalidate();
        kontoListPanel.repaint();
    }

    private JPanel createKontoRow(RapportMengenLayoutRepo.ZeileMitId z, KontoZuordnung k) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(true);
        row.setBackground(DesignTokens.BG_PAGE_ADMIN);
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(CARD_BORDER, 1),
                new EmptyBorder(7, 9, 7, 9)));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        alignBoxLeft(row);

        JLabel pill = new JLabel(k.konto());
        pill.setFont(Config.getAppTextFont());
        pill.setForeground(PRIMARY);
        pill.setOpaque(true);
        pill.setBackground(PRIMARY_LIGHT);
        pill.setBorder(new EmptyBorder(2, 8, 2, 8));

        // Prefers the current label map and falls back to the name stored in the assignment; match
        // filters are added after " · ".
        String name = kontoBezeichnungen.getOrDefault(k.konto(), k.name());
        if (k.detail() != null && !k.detail().isBlank()) {
            name = name + " · " + k.detail();
        }
        JLabel nm = new JLabel(name);
        nm.setFont(Config.getAppTextFont());
        nm.setForeground(DesignTokens.TEXT_PRIMARY);

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        left.setOpaque(false);
        left.add(pill);
        left.add(nm);
        row.add(left, BorderLayout.CENTER);

        JButton remove = new JButton("×");
        remove.setFont(Config.getAppTextFont());
        remove.setForeground(DesignTokens.TEXT_SECONDARY);
        remove.setBorderPainted(false);
        remove.setContentAreaFilled(false);
        remove.setFocusPainted(false);
        // The remove button deletes every match merged into this account entry, not just one.
        remove.addActionListener(e -> removeKontoZuordnung(z, k));
        row.add(remove, BorderLayout.EAST);
        return row;
    }

    private void toggleKontoPicker() {
        if (kontoPickerOpen) {
            hideKontoPicker();
        } else {
            kontoPickerPanel.setVisible(true);
            kontoPickerOpen = true;
            // Revalidates the whole panel, so the scrolling detail body resizes around the picker
            // that has just become visible.
            revalidate();
            repaint();
        }
    }

    private void hideKontoPicker() {
        kontoPickerOpen = false;
        if (kontoPickerPanel != null) {
            kontoPickerPanel.setVisible(false);
        }
    }

    /**
     * Fetches the selectable accounts from the service on every rebuild and skips the ones already
     * assigned. A failed query is only logged, and the picker then shows whatever was added before
     * the error.
     */
    private void rebuildKontoPicker(RapportMengenLayoutRepo.ZeileMitId z,
            List<KontoZuordnung> assigned) {
        kontoPickerPanel.removeAll();
        Set<String> used = assigned.stream().map(KontoZuordnung::konto).collect(Collectors.toSet());
        try {
            for (KategorieAuswahlEintrag e : service.listRapportKontenFuerMatchAuswahl()) {
                if (used.contains(e.getKonto())) {
                    continue;
                }
                JPanel opt = createKontoPickerOption(z, e);
                kontoPickerPanel.add(opt);
                kontoPickerPanel.add(Box.createVerticalStrut(4));
            }
        } catch (SQLException ex) {
            logger.logError("Konto-Picker", ex);
        }
        kontoPickerPanel.revalidate();
        kontoPickerPanel.repaint();
    }

    /**
     * Builds one clickable picker entry with the account pill and its label; a click assigns that
     * account to the row, and hovering highlights the entry.
     */
    private JPanel createKontoPickerOption(RapportMengenLayoutRepo.ZeileMitId z,
            KategorieAuswahlEintrag e) {
        JPanel opt = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        opt.setOpaque(true);
        opt.setBackground(DesignTokens.BG_SURFACE);
        opt.setBorder(new EmptyBorder(6, 8, 6, 8));
        opt.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        JLabel pill = new JLabel(e.getKonto());
        pill.setFont(Config.getAppTextFont());
        pill.setForeground(DesignTokens.TEXT_SECONDARY);
        pill.setOpaque(true);
        pill.setBackground(DesignTokens.BG_PAGE_ADMIN);
        pill.setBorder(new EmptyBorder(2, 8, 2, 8));
        JLabel name = new JLabel(e.getBezeichnung());
        name.setFont(Config.getAppTextFont());
        opt.add(pill);
        opt.add(name);
        // In einem BoxLayout(Y_AXIS) liegen Komponenten standardmäßig zentriert auf der X-Achse.
        // LEFT_ALIGNMENT + maximale Breite = gesamte Zeilenbreite klickbar.
        alignBoxLeftFullWidth(opt);
        opt.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent ev) {
                addKontoZuordnung(z, e.getKonto());
            }
            @Override public void mouseEntered(MouseEvent ev) { opt.setBackground(PRIMARY_LIGHT); }
            @Override public void mouseExited(MouseEvent ev) { opt.setBackground(DesignTokens.BG_SURFACE); }
        });
        return opt;
    }

    /**
     * A match is tied to the row through its aggregation key, so rows without one cannot receive
     * accounts. The new match gets the next order number from the service and has no art or bundle
     * filter. After the reload the row is selected again and the picker closes.
     */
    private void addKontoZuordnung(RapportMengenLayoutRepo.ZeileMitId z, String konto) {
        String schl = z.aggregationsSchluessel() != null ? z.aggregationsSchluessel().trim() : "";
        if (schl.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Diese Zeile hat keinen internen Schlüssel — Kontozuordnung nicht möglich.",
                    "Hinweis", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int lid = getSelectedLayoutId();
        try {
            int reihe = service.naechsteMatchReihenfolge(lid);
            service.insertMatch(lid, reihe, schl, konto, null, null);
            refreshTabellen();
            selectZeile(z.zeileId());
            hideKontoPicker();
        } catch (IllegalArgumentException | SQLException ex) {
            showError(ex);
        }
    }

    /**
     * The loop stops at the first delete that throws and shows the error without reloading.
     */
    private void removeKontoZuordnung(RapportMengenLayoutRepo.ZeileMitId z, KontoZuordnung k) {
        int lid = getSelectedLayoutId();
        try {
            for (int matchId : k.matchIds()) {
                service.deleteMatch(matchId, lid);
            }
            refreshTabellen();
            selectZeile(z.zeileId());
        } catch (SQLException ex) {
            showError(ex);
        }
    }

    /**
     * Groups the row's matches by trimmed account, in first-seen order. Matches (4000, Art 1),
     * (4000, Gebinde 12) and (4100) give 4000 with the detail "Art 1, Gebinde 12" and two match
     * ids, and 4100 with no detail. Matches with an empty account are skipped, and an empty row
     * key yields no entries.
     */
    private List<KontoZuordnung> listKontosForZeile(RapportMengenLayoutRepo.ZeileMitId z) {
        String schl = z.aggregationsSchluessel() != null ? z.aggregationsSchluessel().trim() : "";
        if (schl.isEmpty()) {
            return List.of();
        }
        Map<String, KontoZuordnung> map = new LinkedHashMap<>();
        for (RapportMengenLayoutRepo.MatchMitId m : allMatchesCache) {
            String ms = m.aggregationsSchluessel() != null ? m.aggregationsSchluessel().trim() : "";
            if (!schl.equals(ms)) {
                continue;
            }
            String konto = m.rapportKonto() != null ? m.rapportKonto().trim() : "";
            if (konto.isEmpty()) {
                continue;
            }
            String detail = buildMatchDetail(m);
            map.compute(konto, (key, existing) -> {
                if (existing == null) {
                    return new KontoZuordnung(konto, kontoBezeichnungen.getOrDefault(konto, ""), detail,
                            List.of(m.matchId()));
                }
                List<Integer> ids = new ArrayList<>(existing.matchIds());
                ids.add(m.matchId());
                String mergedDetail = existing.detail();
                // A detail text is added only when it is not already contained in the merged text,
                // so repeated filters appear once.
                if (detail != null && !detail.isBlank()
                        && (mergedDetail == null || !mergedDetail.contains(detail))) {
                    mergedDetail = mergedDetail == null || mergedDetail.isBlank()
                            ? detail : mergedDetail + ", " + detail;
                }
                return new KontoZuordnung(konto, existing.name(), mergedDetail, ids);
            });
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Returns null when the match has neither an art filter nor a bundle prefix, so callers can
     * treat "no detail" uniformly.
     */
    private static String buildMatchDetail(RapportMengenLayoutRepo.MatchMitId m) {
        List<String> parts = new ArrayList<>();
        if (m.matchArtKonto() != null && !m.matchArtKonto().isBlank()) {
            parts.add("Art " + m.matchArtKonto());
        }
        if (m.gebindeKontoPrefix() != null && !m.gebindeKontoPrefix().isBlank()) {
            parts.add("Gebinde " + m.gebindeKontoPrefix());
        }
        return parts.isEmpty() ? null : String.join(", ", parts);
    }

    /**
     * Sum rows always report false; value rows report whether any account is grouped for their
     * key.
     */
    private boolean hasKontoZuordnung(RapportMengenLayoutRepo.ZeileMitId z) {
        if (isSummeZeile(z)) {
            return false;
        }
        return !listKontosForZeile(z).isEmpty();
    }

    /**
     * An empty query matches every row. Otherwise the full text, the number and the title without
     * its number prefix are searched; the query must already be lower-case.
     */
    private static boolean matchesSearch(RapportMengenLayoutRepo.ZeileMitId z, String q) {
        if (q.isEmpty()) {
            return true;
        }
        return containsIgnoreCase(z.anzeigeText(), q)
                || containsIgnoreCase(z.anzeigeNr(), q)
                || containsIgnoreCase(treeDisplayTitle(z), q);
    }

    private static boolean containsIgnoreCase(String s, String q) {
        return s != null && s.toLowerCase().contains(q);
    }

    /**
     * Inhalt eines {@code style}-Attributs für {@code <body>} mit Schriftfamilie und -größe aus
     * {@link Config#getAppTextFont()} (Fallback sans-serif); Größe als pt für Swing-HTML.
     *
     * @param extraCss z. B. {@code margin:0} oder {@code color:#888;margin:0}
     */
    private static String adminHtmlBodyStyle(String extraCss) {
        return adminHtmlBodyStyle(0, extraCss);
    }

    /**
     * Backslashes and single quotes in the font family are escaped because the family is written
     * inside single quotes in a single-quoted style attribute. With width 360 and extra
     * "margin:0", the result has the form
     * width:360px;font-family:'Family',sans-serif;font-size:12pt;margin:0 for a 12-point font.
     */
    private static String adminHtmlBodyStyle(int widthPx, String extraCss) {
        Font f = Config.getAppTextFont();
        String fam = f.getFamily().replace("\\", "\\\\").replace("'", "\\'");
        StringBuilder s = new StringBuilder();
        if (widthPx > 0) {
            s.append("width:").append(widthPx).append("px;");
        }
        s.append("font-family:'").append(fam).append("',sans-serif;");
        s.append("font-size:").append(f.getSize()).append("pt");
        if (extraCss != null && !extraCss.isBlank()) {
            // The builder always ends with "pt" here, so a separating semicolon is added unless
            // the extra CSS already begins with one.
            if (!extraCss.startsWith(";") && s.charAt(s.length() - 1) != ';') {
                s.append(';');
            }
            s.append(extraCss);
        }
        return s.toString();
    }

    /** Langer Anzeigetext umbrechen: HTML statt einzeiliger {@link JLabel}. */
    private static String toWrappingHtml(String text) {
        return toWrappingHtml(text, 360);
    }

    /**
     * Blank text shows a dash. Otherwise the width is at least 240 px, and the fixed body width
     * makes Swing's HTML renderer wrap long text instead of widening the label.
     */
    private static String toWrappingHtml(String text, int widthPx) {
        if (text == null || text.isBlank()) {
            return "—";
        }
        int w = Math.max(240, widthPx);
        return "<html><body style='" + adminHtmlBodyStyle(w, "margin:0") + "'>" + escapeHtml(text)
                + "</body></html>";
    }

    private static String escapeHtml(String s) {
        // The ampersand is replaced first; done later, it would escape the ampersands of the
        // entities created for < and >.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Gruppen-/Titelspalte ohne führende Nummern-Präfixe z. B. {@code 06.01 – }. */
    private static String treeDisplayTitle(RapportMengenLayoutRepo.ZeileMitId z) {
        String t = z.anzeigeText();
        if (t == null) {
            return "";
        }
        int idx = t.indexOf(" \u2013 ");
        if (idx >= 0 && idx + 3 < t.length()) {
            return t.substring(idx + 3);
        }
        return t;
    }

    private RapportMengenLayoutRepo.ZeileMitId getSelectedZeile() {
        return selectedZeileId != null ? findZeile(selectedZeileId) : null;
    }

    /**
     * Linear scan of the cache; returns null for an unknown id.
     */
    private RapportMengenLayoutRepo.ZeileMitId findZeile(int zeileId) {
        for (RapportMengenLayoutRepo.ZeileMitId z : zeilenCache) {
            if (z.zeileId() == zeileId) {
                return z;
            }
        }
        return null;
    }

    private RapportMengenLayoutRepo.LayoutInfo getSelectedLayout() {
        Object o = layoutCombo.getSelectedItem();
        return o instanceof RapportMengenLayoutRepo.LayoutInfo li ? li : null;
    }

    /**
     * -1 when no layout is selected; callers treat a negative id as "do nothing".
     */
    private int getSelectedLayoutId() {
        RapportMengenLayoutRepo.LayoutInfo li = getSelectedLayout();
        return li != null ? li.layoutId() : -1;
    }

    /**
     * Geschäftsregel-Fehler (als Cause verpackte IllegalArgumentException) → Hinweis, sonst Fehler.
     */
    private void showError(Exception ex) {
        if (ex.getCause() instanceof IllegalArgumentException iae) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), iae.getMessage(), "Hinweis",
                    JOptionPane.WARNING_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), ex.getMessage(), "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Allowed only for value rows. The dialog is reused once built, and its choice lists and rule
     * table are refilled on each opening. Because the dialog is application-modal, setVisible
     * blocks until the user closes it.
     */
    private void openErweiterteRegelnDialog() {
        RapportMengenLayoutRepo.ZeileMitId z = getSelectedZeile();
        if (z == null || isSummeZeile(z)) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte eine Einzelwert-Zeile wählen.",
                    "Hinweis", JOptionPane.WARNING_MESSAGE);
            return;
        }
        ensureErweiterteRegelnDialog();
        reloadMatchFormCombos();
        refreshRuleTableForZeile(z);
        ruleDialogBadge.setText(z.anzeigeNr() != null ? z.anzeigeNr() : "");
        erweiterteRegelnDialog.setTitle("Erweiterte Regeln — " + z.anzeigeNr());
        erweiterteRegelnDialog.pack();
        erweiterteRegelnDialog.setLocationRelativeTo(this);
        erweiterteRegelnDialog.setVisible(true);
    }

    /**
     * Built on first use with the window containing the panel at that moment as its owner. Closing
     * only hides the dialog, so its components and state remain, and the window listener clears
     * the form so the next opening starts empty.
     */
    private void ensureErweiterteRegelnDialog() {
        if (erweiterteRegelnDialog != null) {
            return;
        }
        Window owner = SwingUtilities.getWindowAncestor(this);
        erweiterteRegelnDialog = new JDialog(owner, "Erweiterte Regeln", Dialog.ModalityType.APPLICATION_MODAL);
        erweiterteRegelnDialog.setFont(Config.getAppTextFont());
        erweiterteRegelnDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        erweiterteRegelnDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                clearMatchForm();
            }
        });

        // Tabelle der Regeln
        ruleModel = new DefaultTableModel(
                new Object[] { "Rapport-Konto", "Rohstoff-Filter", "Gebinde-Filter", "Reihenfolge" }, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        ruleTable = new JTable(ruleModel);
        ruleTable.setFont(Config.getAppTextFont());
        ruleTable.setRowHeight(26);
        UIUtils.applyCatalogTableChrome(ruleTable);
        // Adjusting events are ignored, so the form is filled only once per completed selection
        // change.
        ruleTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                syncRuleFormFromSelection();
            }
        });
        // Runs after the row height of 26 was set and replaces it with 30.
        styleRuleTable();

        // Formular-Controls
        formRapportCombo = kontoFilterCombo(new ArrayList<>());
        formArtCombo = kontoFilterCombo(new ArrayList<>());
        formGebCombo = new JComboBox<>();
        formGebCombo.setFont(Config.getAppTextFont());
        // Editable, so any prefix can be typed beyond the suggestions; gebindePrefixAusCombo reads
        // the editor text.
        formGebCombo.setEditable(true);
        formReihenfolgeField = new JTextField(6);
        formReihenfolgeField.setFont(Config.getAppTextFont());
        // Controls im Formular auf einheitliche Höhe begrenzen.
        int fieldH = 36;
        limitFieldHeight(formRapportCombo, fieldH);
        limitFieldHeight(formArtCombo, fieldH);
        limitFieldHeight(formGebCombo, fieldH);
        formReihenfolgeField.setMaximumSize(new Dimension(120, fieldH));
        formReihenfolgeField.setPreferredSize(new Dimension(120, fieldH));

        // Header: Titel + Pill mit der Zeilennummer
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(DesignTokens.BG_SURFACE);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, CARD_BORDER),
                new EmptyBorder(12, 16, 12, 16)));
        JLabel headerTitle = new JLabel("Erweiterte Regeln");
        headerTitle.setFont(Config.getAppFontH5());
        headerTitle.setForeground(DesignTokens.TEXT_PRIMARY);
        ruleDialogBadge = createSummaryPill("");
        header.add(headerTitle, BorderLayout.WEST);
        header.add(ruleDialogBadge, BorderLayout.EAST);

        // Body: Tabelle oben, "Regel bearbeiten"-Karte unten.
        JPanel tableCard = createDetailCardShell(null);
        JScrollPane tableScroll = new JScrollPane(ruleTable);
        tableScroll.setBorder(BorderFactory.createEmptyBorder());
        tableScroll.getViewport().setBackground(DesignTokens.BG_SURFACE);
        tableScroll.setPreferredSize(new Dimension(560, 150));
        tableCard.add(tableScroll, BorderLayout.CENTER);

        JPanel editCard = createDetailCardShell("Regel bearbeiten");
        JPanel editBody = new JPanel();
        editBody.setLayout(new BoxLayout(editBody, BoxLayout.Y_AXIS));
        editBody.setOpaque(false);
        editBody.setBorder(new EmptyBorder(12, 12, 12, 12));

        // Zeile 1: Rapport-Konto in volle Spaltenbreite, Label über dem Feld wie die anderen Zeilen.
        JPanel rapportField = createDetailField("Rapport-Konto", formRapportCombo);
        rapportField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));
        editBody.add(rapportField);
        editBody.add(Box.createVerticalStrut(10));

        // Zeile 2: Rohstoff-Filter | Gebinde-Filter (zwei gleich breite Spalten, full-width).
        JPanel filterRow = new JPanel(new GridLayout(1, 2, 12, 0));
        filterRow.setOpaque(false);
        filterRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        filterRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));
        filterRow.add(createDetailField("Rohstoff-Filter", formArtCombo));
        filterRow.add(createDetailField("Gebinde-Filter", formGebCombo));
        editBody.add(filterRow);
        editBody.add(Box.createVerticalStrut(10));

        // Zeile 3: Reihenfolge (linksbündig, nicht zentriert).
        JPanel reiheField = createDetailField("Reihenfolge", formReihenfolgeField);
        reiheField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));
        editBody.add(reiheField);
        editCard.add(editBody, BorderLayout.CENTER);

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setBackground(DesignTokens.BG_PAGE_ADMIN);
        body.setBorder(new EmptyBorder(12, 16, 12, 16));
        body.add(tableCard, BorderLayout.CENTER);
        body.add(editCard, BorderLayout.SOUTH);

        // Footer: links Hinzufügen/Speichern, rechts Löschen
        JButton addRule = UIUtils.createStandardAdminButton("+ Hinzufügen", 130);
        JButton saveRule = UIUtils.createSaveButton("Speichern", 120);
        JButton delRule = UIUtils.createStandardAdminButton("Regel löschen", 140);
        delRule.setForeground(DANGER);
        addRule.addActionListener(e -> insertMatchRule());
        saveRule.addActionListener(e -> saveOrUpdateMatchRuleSmart());
        delRule.addActionListener(e -> deleteSelectedRule());
        JPanel footerLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        footerLeft.setOpaque(false);
        footerLeft.add(addRule);
        footerLeft.add(saveRule);
        JPanel footerRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        footerRight.setOpaque(false);
        footerRight.add(delRule);
        JPanel footer = new JPanel(new BorderLayout());
        UIUtils.applyStandardAdminDialogFooterStyle(footer);
        footer.add(footerLeft, BorderLayout.WEST);
        footer.add(footerRight, BorderLayout.EAST);

        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(DesignTokens.BG_PAGE_ADMIN);
        content.setFont(Config.getAppTextFont());
        content.add(header, BorderLayout.NORTH);
        content.add(body, BorderLayout.CENTER);
        content.add(footer, BorderLayout.SOUTH);

        erweiterteRegelnDialog.setContentPane(content);
        erweiterteRegelnDialog.setMinimumSize(new Dimension(660, 480));
    }

    /** Begrenzt die Höhe eines Formular-Controls auf eine einheitliche Feldhöhe. */
    private static void limitFieldHeight(JComponent field, int height) {
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        field.setPreferredSize(new Dimension(field.getPreferredSize().width, height));
    }

    /** Tabellenstil der Regel-Tabelle. */
    private void styleRuleTable() {
        ruleTable.setShowGrid(false);
        ruleTable.setIntercellSpacing(new Dimension(0, 0));
        ruleTable.setRowHeight(30);
        ruleTable.setSelectionBackground(PRIMARY_LIGHT);
        ruleTable.setSelectionForeground(DesignTokens.TEXT_PRIMARY);
        // One renderer serves all columns: the order column is right-aligned and grey, "— egal —"
        // cells are italic and grey, and the account column uses the accent colour.
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value,
                    boolean selected, boolean focused, int row, int column) {
                JLabel c = (JLabel) super.getTableCellRendererComponent(t, value, selected, focused, row, column);
                c.setBorder(new EmptyBorder(0, 12, 0, 12));
                String s = value == null ? "" : value.toString();
                if (column == 3) {
                    c.setHorizontalAlignment(SwingConstants.RIGHT);
                    c.setForeground(DesignTokens.TEXT_SECONDARY);
                    c.setFont(Config.getAppTextFont());
                } else if ("— egal —".equals(s)) {
                    c.setHorizontalAlignment(SwingConstants.LEFT);
                    c.setForeground(DesignTokens.TEXT_SECONDARY);
                    c.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
                } else {
                    c.setHorizontalAlignment(SwingConstants.LEFT);
                    c.setForeground(column == 0 ? PRIMARY : DesignTokens.TEXT_PRIMARY);
                    c.setFont(Config.getAppTextFont());
                }
                return c;
            }
        };
        for (int i = 0; i < ruleTable.getColumnModel().getColumnCount(); i++) {
            ruleTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
        }
    }

    /**
     * The first item of each account combo is null, meaning "egal", and the bundle combo starts
     * with an empty string, so clearMatchForm can always reset to index 0.
     */
    private void reloadMatchFormCombos() {
        try {
            refillKontoCombo(formRapportCombo, service.listRapportKontenFuerMatchAuswahl());
            refillKontoCombo(formArtCombo, service.listArtKontenFuerMatchAuswahl());
            formGebCombo.removeAllItems();
            formGebCombo.addItem("");
            for (String p : service.listGebindeKontoPrefixVorschlaege()) {
                formGebCombo.addItem(p);
            }
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(erweiterteRegelnDialog, ex.getMessage(), "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Füllt die Regel-Tabelle mit den Regeln der Zeile, sortiert nach Reihenfolge. */
    private void refreshRuleTableForZeile(RapportMengenLayoutRepo.ZeileMitId z) {
        ruleModel.setRowCount(0);
        ruleMatchIds = new int[0];
        String targetSchl = z.aggregationsSchluessel() != null ? z.aggregationsSchluessel().trim() : "";
        List<RapportMengenLayoutRepo.MatchMitId> rules = allMatchesCache.stream()
                .filter(m -> Objects.equals(targetSchl,
                        m.aggregationsSchluessel() != null ? m.aggregationsSchluessel().trim() : ""))
                .sorted(Comparator.comparingInt(RapportMengenLayoutRepo.MatchMitId::reihenfolge))
                .toList();
        int n = rules.size();
        ruleMatchIds = new int[n];
        for (int i = 0; i < n; i++) {
            RapportMengenLayoutRepo.MatchMitId m = rules.get(i);
            ruleMatchIds[i] = m.matchId();
            ruleModel.addRow(new Object[] {
                    rapportZelle(m.rapportKonto(), kontoBezeichnungen),
                    artZelle(m.matchArtKonto(), kontoBezeichnungen),
                    nvl(m.gebindeKontoPrefix()).isEmpty() ? "— egal —" : m.gebindeKontoPrefix(),
                    m.reihenfolge()
            });
        }
    }

    /** Tabellenauswahl lädt die Regel ins Formular. */
    private void syncRuleFormFromSelection() {
        // A cleared selection sets the row to null and leaves the form as it is.
        int rr = ruleTable.getSelectedRow();
        selectedRuleRow = rr >= 0 ? rr : null;
        if (selectedRuleRow == null || selectedRuleRow >= ruleMatchIds.length) {
            return;
        }
        int mid = ruleMatchIds[selectedRuleRow];
        RapportMengenLayoutRepo.MatchMitId found = null;
        for (RapportMengenLayoutRepo.MatchMitId m : allMatchesCache) {
            if (m.matchId() == mid) {
                found = m;
                break;
            }
        }
        if (found == null) {
            return;
        }
        setKontoFilterCombo(formRapportCombo, found.rapportKonto());
        setKontoFilterCombo(formArtCombo, found.matchArtKonto());
        // A bundle prefix found among the suggestions is selected; any other prefix is written
        // straight into the editor field.
        String pfx = nvl(found.gebindeKontoPrefix());
        boolean matchedGeb = false;
        for (int i = 0; i < formGebCombo.getItemCount(); i++) {
            if (pfx.equals(formGebCombo.getItemAt(i))) {
                formGebCombo.setSelectedIndex(i);
                matchedGeb = true;
                break;
            }
        }
        if (!matchedGeb) {
            ((JTextField) formGebCombo.getEditor().getEditorComponent()).setText(pfx);
        }
        formReihenfolgeField.setText(String.valueOf(found.reihenfolge()));
    }

    /**
     * Does nothing before the dialog exists. Otherwise it resets every control to its first, empty
     * entry and drops the rule selection, so the next Speichern inserts.
     */
    private void clearMatchForm() {
        if (formRapportCombo == null) {
            return;
        }
        formRapportCombo.setSelectedIndex(0);
        formArtCombo.setSelectedIndex(0);
        formGebCombo.setSelectedIndex(0);
        if (formGebCombo.isEditable()) {
            ((JTextField) formGebCombo.getEditor().getEditorComponent()).setText("");
        }
        formReihenfolgeField.setText("");
        selectedRuleRow = null;
        if (ruleTable != null) {
            ruleTable.clearSelection();
        }
    }

    private void insertMatchRule() {
        saveOrUpdateMatchRule(false);
    }

    private void saveOrUpdateMatchRuleSmart() {
        saveOrUpdateMatchRule(true);
    }

    /**
     * Requires a selected row with an aggregation key. An empty order field takes the next number
     * from the service, and text that is not a number is rejected before anything is written.
     * Combos left on "egal" contribute empty strings.
     */
    private void saveOrUpdateMatchRule(boolean preferUpdateSelectedRule) {
        RapportMengenLayoutRepo.ZeileMitId z = getSelectedZeile();
        if (z == null) {
            return;
        }
        String schl = z.aggregationsSchluessel() != null ? z.aggregationsSchluessel().trim() : "";
        if (schl.isEmpty()) {
            return;
        }
        int lid = getSelectedLayoutId();
        try {
            int reihe;
            try {
                String rs = formReihenfolgeField.getText().trim();
                reihe = rs.isEmpty() ? service.naechsteMatchReihenfolge(lid) : Integer.parseInt(rs);
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(erweiterteRegelnDialog, "Reihenfolge muss eine Zahl sein.", "Hinweis",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            String rap = kontoAusFilterCombo(formRapportCombo);
            String art = kontoAusFilterCombo(formArtCombo);
            String geb = gebindePrefixAusCombo(formGebCombo);
            // Updates only when asked to and when the selected index still points into
            // ruleMatchIds; in every other case a new rule is inserted.
            boolean updating = preferUpdateSelectedRule && selectedRuleRow != null
                    && selectedRuleRow >= 0 && selectedRuleRow < ruleMatchIds.length;
            if (updating) {
                service.updateMatch(ruleMatchIds[selectedRuleRow], lid, reihe, schl, rap, art, geb);
            } else {
                service.insertMatch(lid, reihe, schl, rap, art, geb);
            }
            // Reloads the caches first, so the rule table is rebuilt from the new matches before
            // the form is cleared.
            refreshTabellen();
            refreshRuleTableForZeile(z);
            clearMatchForm();
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(erweiterteRegelnDialog, ex.getMessage(), "Hinweis",
                    JOptionPane.WARNING_MESSAGE);
        } catch (SQLException ex) {
            // A business-rule violation arrives as an IllegalArgumentException wrapped in the
            // SQLException and is shown as a warning instead of an error.
            if (ex.getCause() instanceof IllegalArgumentException iae) {
                JOptionPane.showMessageDialog(erweiterteRegelnDialog, iae.getMessage(), "Hinweis",
                        JOptionPane.WARNING_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(erweiterteRegelnDialog, ex.getMessage(), "Fehler",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Requires a selected rule row that is still within ruleMatchIds and a confirmation. After the
     * delete the form is cleared and the caches and rule table are reloaded.
     */
    private void deleteSelectedRule() {
        if (selectedRuleRow == null || selectedRuleRow < 0 || selectedRuleRow >= ruleMatchIds.length) {
            JOptionPane.showMessageDialog(erweiterteRegelnDialog, "Bitte eine Regel wählen.", "Hinweis",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (JOptionPane.showConfirmDialog(erweiterteRegelnDialog, "Diese Zuordnung wirklich löschen?", "Löschen",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            service.deleteMatch(ruleMatchIds[selectedRuleRow], getSelectedLayoutId());
            clearMatchForm();
            refreshTabellen();
            RapportMengenLayoutRepo.ZeileMitId z = getSelectedZeile();
            if (z != null) {
                refreshRuleTableForZeile(z);
            }
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(erweiterteRegelnDialog, ex.getMessage(), "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void zeileNeuOderBearbeiten(Integer zeileIdOrNull) {
        int lid = getSelectedLayoutId();
        if (lid < 0) {
            return;
        }
        RapportMengenLayoutRepo.LayoutInfo layoutInfo =
                (RapportMengenLayoutRepo.LayoutInfo) layoutCombo.getSelectedItem();
        if (layoutInfo == null) {
            return;
        }
        RapportMengenLayoutRepo.ZeileMitId existing = null;
        if (zeileIdOrNull != null) {
            existing = findZeile(zeileIdOrNull);
            if (existing == null) {
                return;
            }
        }
        // The dialog may choose only rows of type DATEN, and never the row being edited.
        List<RapportMengenLayoutRepo.ZeileMitId> pickable = new ArrayList<>();
        for (RapportMengenLayoutRepo.ZeileMitId z : zeilenCache) {
            if ("DATEN".equalsIgnoreCase(z.zeilenTyp())) {
                if (existing != null && z.zeileId() == existing.zeileId()) {
                    continue;
                }
                pickable.add(z);
            }
        }
        // The dialog returns the saved row's id, or null when nothing was saved; the saved row
        // becomes the selection before the reload.
        Integer savedId = MengenrapportKategorieDialog.showDialog(this, lid, existing, pickable, service);
        if (savedId != null) {
            selectedZeileId = savedId;
            refreshTabellen();
        }
    }

    private void zeileLoeschen() {
        RapportMengenLayoutRepo.ZeileMitId z = getSelectedZeile();
        if (z == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte eine Zeile wählen.", "Hinweis",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (JOptionPane.showConfirmDialog(UIUtils.dialogParent(this), "Diese Meldezeile wirklich löschen?", "Löschen",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // The trimmed aggregation key is passed only for DATEN rows, and null for all others.
            String agg = "DATEN".equalsIgnoreCase(z.zeilenTyp()) && z.aggregationsSchluessel() != null
                    ? z.aggregationsSchluessel().trim() : null;
            service.deleteZeile(z.zeileId(), getSelectedLayoutId(), agg);
            // Clearing the selection makes refreshTabellen select the first remaining row.
            selectedZeileId = null;
            refreshTabellen();
        } catch (SQLException ex) {
            if (ex.getCause() instanceof IllegalArgumentException iae) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), iae.getMessage(), "Hinweis",
                        JOptionPane.WARNING_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), ex.getMessage(), "Fehler",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * An empty account shows "— egal —". Otherwise the account is followed by its label, for
     * example "4000 (Milch)" when the label map holds Milch for 4000.
     */
    private static String rapportZelle(String konto, Map<String, String> kontoBez) {
        if (konto == null || konto.isBlank()) {
            return "— egal —";
        }
        return konto + bezeichnungSuffix(konto, kontoBez);
    }

    private static String artZelle(String konto, Map<String, String> kontoBez) {
        if (konto == null || konto.isBlank()) {
            return "— egal —";
        }
        return konto + bezeichnungSuffix(konto, kontoBez);
    }

    /**
     * Returns an empty suffix when the map is null or has no label, or only a blank one, for the
     * account.
     */
    private static String bezeichnungSuffix(String konto, Map<String, String> kontoBez) {
        if (kontoBez == null) {
            return "";
        }
        String b = kontoBez.get(konto);
        return (b == null || b.isBlank()) ? "" : " (" + b + ")";
    }

    private static String nvl(String s) {
        return s != null ? s : "";
    }

    /**
     * Index 0 holds null and is rendered as "— egal —"; entries are rendered as account · label.
     */
    private static JComboBox<Object> kontoFilterCombo(List<KategorieAuswahlEintrag> eintraege) {
        JComboBox<Object> cb = new JComboBox<>();
        cb.setFont(Config.getAppTextFont());
        cb.addItem(null);
        for (KategorieAuswahlEintrag e : eintraege) {
            cb.addItem(e);
        }
        cb.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setFont(Config.getAppTextFont());
                if (value == null) {
                    setText("— egal —");
                } else if (value instanceof KategorieAuswahlEintrag ke) {
                    setText(ke.getKonto() + " · " + ke.getBezeichnung());
                }
                return this;
            }
        });
        return cb;
    }

    /**
     * Replaces only the items, so the renderer installed by kontoFilterCombo stays in place.
     */
    private static void refillKontoCombo(JComboBox<Object> cb, List<KategorieAuswahlEintrag> eintraege) {
        cb.removeAllItems();
        cb.addItem(null);
        for (KategorieAuswahlEintrag e : eintraege) {
            cb.addItem(e);
        }
    }

    /**
     * Searching starts at index 1 to skip the null entry. An account that is not among the current
     * choices falls back to index 0, so the form then shows "egal" for it.
     */
    private static void setKontoFilterCombo(JComboBox<Object> cb, String kontoOrNull) {
        String k = kontoOrNull != null ? kontoOrNull.trim() : "";
        if (k.isEmpty()) {
            cb.setSelectedIndex(0);
            return;
        }
        for (int i = 1; i < cb.getItemCount(); i++) {
            Object o = cb.getItemAt(i);
            if (o instanceof KategorieAuswahlEintrag ke && k.equals(ke.getKonto())) {
                cb.setSelectedIndex(i);
                return;
            }
        }
        cb.setSelectedIndex(0);
    }

    private static String kontoAusFilterCombo(JComboBox<Object> cb) {
        Object sel = cb.getSelectedItem();
        if (sel instanceof KategorieAuswahlEintrag ke) {
            return ke.getKonto();
        }
        return "";
    }

    /**
     * For an editable combo the editor's text is returned untrimmed, which includes typed text
     * that was never committed as a selection.
     */
    private static String gebindePrefixAusCombo(JComboBox<String> cb) {
        if (cb.isEditable()) {
            Component ed = cb.getEditor().getEditorComponent();
            if (ed instanceof JTextField tf) {
                return tf.getText();
            }
        }
        Object sel = cb.getSelectedItem();
        return sel != null ? sel.toString() : "";
    }

    /** Konto-Zuordnung einer Zeile (inkl. ggf. zusammengefasster Roh-Matches). */
    private record KontoZuordnung(String konto, String name, String detail, List<Integer> matchIds) {
    }
}
