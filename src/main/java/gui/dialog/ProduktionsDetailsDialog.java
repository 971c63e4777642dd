/*
 * Shows a modal Swing dialog with the production details of one main order, where each tab and
 * card stands for one of its sub-orders. The constructor first resolves the given order ID to its
 * main order; loadViewData then reads sub-orders, productions, container positions and customer
 * data through the services into plain view objects; buildShell turns those into a customer strip,
 * a tab bar with a card per loaded entry, a summary bar and a footer. The fields produktionen,
 * selectedIndex, tabPanels, panelCardLayout, panelsContainer and btnLoeschen are shared by
 * loading, building and selection, so rebuildUi must load before it builds and may call selectTab
 * only once the shell exists. Arrow keys switch tabs, or move to another order through an optional
 * OverviewNavigator, which rebuilds the whole content. The footer can soft-delete the selected
 * production after two lock checks, or open the edit and order dialogs.
 */
package gui.dialog;

import core.Config;
import core.IdFilterUtils;
import core.LizenzManager;
import core.ProductConfigurationManager;

import dto.AuftragDTO;
import dto.ProduktionDTO;
import dto.ProduktionspositionDTO;

import gui.component.KundenTypAvatar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import model.Kunde;
import model.ProduktionStatus;

import service.AuftragService;
import service.HauptauftragService;
import service.KundeService;
import service.LosService;
import service.ProduktionService;
import service.ProduktionspositionService;

import util.ContainerIconCatalog;
import util.KundeDisplayStrings;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Produktionsdetails zu einem Hauptauftrag: Root = Hauptauftrag, Tabs = Subaufträge.
 */
public class ProduktionsDetailsDialog extends JDialog {

    /**
     * Shared logger, used when loading the customer, switching orders, checking the delete lock,
     * deleting, and opening order details fails.
     */
    private static final LogManager logger = LogManager.getInstance();
    private static final Color COLOR_PRIMARY = new Color(0x18, 0x5F, 0xA5);
    private static final Color COLOR_DANGER = new Color(0xA3, 0x2D, 0x2D);
    private static final Color COLOR_SECTION_BG = new Color(0xF5, 0xF5, 0xF7);
    private static final Color COLOR_BORDER = new Color(0xE0, 0xE0, 0xE4);
    private static final Color COLOR_TEXT_SECONDARY = new Color(0x6B, 0x6B, 0x70);
    private static final Color COLOR_TEXT_TERTIARY = new Color(0x99, 0x99, 0x9E);
    private static final Color COLOR_AVATAR_BG = new Color(0xE6, 0xF1, 0xFB);
    private static final Color COLOR_STATUS_BEENDET = new Color(0xAA, 0xAA, 0xAA);
    private static final Color COLOR_STATUS_BEGONNEN = new Color(0x3C, 0xB3, 0x4A);
    /**
     * Open tabs use the same colour as the primary accent, so an open status dot matches the
     * active-tab underline.
     */
    private static final Color COLOR_STATUS_OFFEN = COLOR_PRIMARY;

    /**
     * Lower bound for the dialog size; applyDialogSize always asks for DIALOG_PREFERRED_WIDTH and
     * takes its height from the packed content.
     */
    private static final int DIALOG_MIN_WIDTH = 560;
    private static final int DIALOG_PREFERRED_WIDTH = 700;
    /** Oberes und unteres Innenpadding des Produktionspanels. */
    private static final int PANEL_BODY_PADDING_V = 16 * 2;

    /**
     * Chip paddings are shared by AttrChip and by computeCardsRowMaxHeight, so changing them
     * changes both the painted chip and the reserved card height.
     */
    private static final int CHIP_PAD_HORIZONTAL = 11;
    private static final int CHIP_PAD_VERTICAL = 4;
    private static final int CARD_ROW_PAD = 6;
    /** Reservierte Höhe der ID-Zeile. */
    private static final int IDS_ROW_MAX_HEIGHT = 40;

    private static final int SECTION_V_GAP = 14;
    /**
     * Computed from the live fonts when the class is loaded, so Config must already be able to
     * hand out fonts. It must stay declared above CONTENT_SCROLL_HEIGHT, because static fields are
     * initialised in source order and an earlier read would see 0.
     */
    private static final int CARDS_ROW_MAX_HEIGHT = computeCardsRowMaxHeight();
    private static final int GEBINDE_TITLE_GAP = 6;
    /** Anzahl Gebindezeilen, für die ohne Scrollen Platz reserviert wird. */
    private static final int STANDARD_GEBINDE_VISIBLE_ROWS = 6;
    /** Höhe einer Gebindezeile (inklusive Padding). */
    private static final int GEBINDE_ROW_HEIGHT = 44;
    private static final int GEBINDE_ROW_GAP = 8;
    private static final int DETAIL_CARD_WIDTH = 200;
    private static final int DETAIL_CARD_GAP = 8;
    private static final int DETAIL_CARD_COUNT = 3;
    /**
     * Width of the three-card row: 3 * 200 + 2 * 8 = 616 px. Container rows and the container
     * block share this width so they line up under the cards.
     */
    private static final int DETAIL_CARDS_SPAN_WIDTH =
            DETAIL_CARD_COUNT * DETAIL_CARD_WIDTH + (DETAIL_CARD_COUNT - 1) * DETAIL_CARD_GAP;

    /**
     * Builds the height of a detail card from the font heights instead of measuring a real card.
     * It adds the header (11 px border padding + bold text height + 1 px matte line), the body
     * padding (6 px gap + 10 + 5), the chip height (at least 21 px), a 6 px strut, the value
     * height and 8 px reserve. Example: with header and chip fonts 16 px high and a value font 20
     * px high, that is 28 + 21 + 24 + 6 + 20 + 8 = 107 px.
     */
    private static int computeCardsRowMaxHeight() {
        FontMetrics headerFm = new JLabel("Mg").getFontMetrics(Config.getAppTextFont().deriveFont(Font.BOLD));
        FontMetrics valueFm = new JLabel("Mg").getFontMetrics(Config.getAppSubHeaderFont());
        FontMetrics chipFm = new JLabel("Mg").getFontMetrics(Config.getAppTextFont());
        int headerH = 11 + headerFm.getHeight() + 1;
        int chipH = Math.max(chipFm.getHeight() + CHIP_PAD_VERTICAL * 2, 21);
        int valueH = valueFm.getHeight();
        int bodyPad = CARD_ROW_PAD + 5 + 10;
        int strut = 6;
        return headerH + bodyPad + chipH + strut + valueH + 8;
    }

    /**
     * Vertical struts get LEFT_ALIGNMENT because BoxLayout lines children up by their alignmentX;
     * a centred strut next to left-aligned panels would shift the layout.
     */
    private static Component verticalGap(int height) {
        JComponent gap = (JComponent) Box.createVerticalStrut(height);
        gap.setAlignmentX(Component.LEFT_ALIGNMENT);
        return gap;
    }

    /**
     * Same alignment reason as verticalGap. The instanceof check covers the case that the glue is
     * not a JComponent, in which case it is returned unchanged.
     */
    private static Component verticalGlueLeft() {
        Component glue = Box.createVerticalGlue();
        if (glue instanceof JComponent jc) {
            jc.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        return glue;
    }

    /**
     * Reserves room for at least six rows, so short lists keep a steady height, and grows by one
     * row plus gap for each further row. Examples: 0–6 rows give 6 * 44 + 5 * 8 = 304 px; 8 rows
     * give 8 * 44 + 7 * 8 = 408 px. Negative input counts as 0.
     */
    private static int gebindeListHeightPx(int rowCount) {
        int rows = Math.max(STANDARD_GEBINDE_VISIBLE_ROWS, Math.max(0, rowCount));
        return rows * GEBINDE_ROW_HEIGHT + Math.max(0, rows - 1) * GEBINDE_ROW_GAP;
    }

    /**
     * Adds up the default height of a production panel from top to bottom: body padding (32), ID
     * row (40), gap (14), card row, gap (14), heading text height, title gap (6) and the six-row
     * container list (304). That gives 410 px plus the card row and the heading height.
     */
    private static int computeStandardContentScrollHeight() {
        int headingH = new JLabel("Mg").getFontMetrics(Config.getAppTextFont()).getHeight();
        return PANEL_BODY_PADDING_V + IDS_ROW_MAX_HEIGHT + SECTION_V_GAP + CARDS_ROW_MAX_HEIGHT + SECTION_V_GAP
                + headingH + GEBINDE_TITLE_GAP + gebindeListHeightPx(STANDARD_GEBINDE_VISIBLE_ROWS);
    }

    /**
     * Read by buildProduktionPanel as the default scroll height; it must be declared after
     * CARDS_ROW_MAX_HEIGHT for the same source-order reason.
     */
    private static final int CONTENT_SCROLL_HEIGHT = computeStandardContentScrollHeight();

    /**
     * Applied together with DIALOG_MIN_WIDTH in the constructor, so the dialog never packs below
     * 560 x 560 px.
     */
    private static final int DIALOG_MIN_HEIGHT = 560;

    /** Attribut-Chip Produktart: gelblich. */
    private static final Color CHIP_ART_BG = new Color(0xFE, 0xF3, 0xDC);
    private static final Color CHIP_ART_FG = new Color(0x7A, 0x4A, 0x00);
    private static final Color CHIP_ART_BORDER = new Color(0xE8, 0xC9, 0x6A);
    private static final Color CHIP_ART_ICON = new Color(0xC4, 0x9A, 0x10);

    /** Chip Filtration: blau. */
    private static final Color CHIP_VERARB_BG = new Color(0xE6, 0xF1, 0xFB);
    private static final Color CHIP_VERARB_FG = new Color(0x0D, 0x45, 0x80);
    private static final Color CHIP_VERARB_BORDER = new Color(0xA8, 0xC8, 0xEF);
    private static final Color CHIP_VERARB_ICON = COLOR_PRIMARY;

    /** Chip Verarbeitung: grün. */
    private static final Color CHIP_HALT_BG = new Color(0xE8, 0xF5, 0xDC);
    private static final Color CHIP_HALT_FG = new Color(0x2D, 0x5A, 0x0E);
    private static final Color CHIP_HALT_BORDER = new Color(0x8D, 0xC9, 0x6A);
    private static final Color CHIP_HALT_ICON = new Color(0x3B, 0x80, 0x11);

    /** Wechselt in der Übersicht um die angegebene Zeilenzahl; null = nur Navigation zwischen den Posten. */
    @FunctionalInterface
    public interface OverviewNavigator {
        /** Gibt die ID des neu gewählten Auftrags zurück (oder 0), der als Kontext neu geladen wird. */
        int navigateByRowDelta(int delta);
    }

    /**
     * Scope of what is shown now; it is compared in navigateAuftrag so that moving to the same
     * main order does not rebuild the dialog, and it is the fallback for selectedSubAuftragId.
     */
    private int currentHauptauftragId;
    /**
     * Only handed through to ProduktionDialog when editing; this dialog does not read it itself.
     */
    private final LizenzManager lizenzManager;
    private final OverviewNavigator overviewNavigator;

    private final AuftragService auftragService = new AuftragService();
    private final KundeService kundeService = new KundeService();
    private final ProduktionService produktionService = new ProduktionService();
    private final ProduktionspositionService produktionspositionService = new ProduktionspositionService();
    /**
     * Despite its name this field holds a LosService; it looks up the lot ID for an order or a
     * production and updates lot status after a deletion.
     */
    private final LosService chargeService = new LosService();

    /**
     * Replaced on each load. A non-null errorMessage switches buildShell to the error layout and
     * makes navigatePosten do nothing.
     */
    private OrderViewData orderData;
    /**
     * Sorted by sub-order ID and immutable after loading. Its index i matches the card name
     * "prod-" + i and tabPanels.get(i).
     */
    private List<ProduktionViewData> produktionen = List.of();
    /**
     * Set by loadViewData to the number of entries added, so the badge normally shows that count;
     * when it is 0 the badge falls back to the list size.
     */
    private int postenCount;
    /**
     * Index into produktionen for the shown tab. It can point past the list when the list is
     * empty, so readers check the bounds first.
     */
    private int selectedIndex;

    private CardLayout panelCardLayout;
    private JPanel panelsContainer;
    /**
     * Filled by buildTabsBar in the same order as produktionen, so selectTab can restyle tabs by
     * index.
     */
    private final List<JPanel> tabPanels = new ArrayList<>();
    private JLabel totalLiterLabel;
    private JLabel beendetCountLabel;
    private JLabel begonnenCountLabel;
    private JLabel offenCountLabel;
    /**
     * Kept as a field so selectTab can update its enabled state and tooltip; each buildFooter call
     * replaces it with a new button.
     */
    private JButton btnLoeschen;

    /**
     * Opens the dialog without a licence manager and without order navigation, so up and down
     * arrows do nothing.
     */
    public ProduktionsDetailsDialog(int auftragId) {
        this(auftragId, null);
    }

    public ProduktionsDetailsDialog(int auftragId, LizenzManager lizenzManager) {
        this(auftragId, lizenzManager, null);
    }

    /**
     * scopeId starts as the passed ID, so if resolving the main order throws, the error view and
     * title use the original ID. If only the load after resolving fails, the resolved ID is kept.
     * Keyboard bindings and sizing run in both cases.
     */
    public ProduktionsDetailsDialog(int auftragId, LizenzManager lizenzManager, OverviewNavigator overviewNavigator) {
        super((Frame) null, "Produktionsdetails \u2013 Auftrag " + auftragId, true);
        this.lizenzManager = lizenzManager;
        this.overviewNavigator = overviewNavigator;

        setLayout(new BorderLayout());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(DIALOG_MIN_WIDTH, DIALOG_MIN_HEIGHT));
        int scopeId = auftragId;
        try {
            scopeId = (int) resolveHauptauftragScope(auftragId);
            rebuildUi(scopeId);
        } catch (SQLException e) {
            showLoadErrorUi(scopeId, e);
        }
        installKeyboardNavigation();
        applyDialogSize();
        setLocationRelativeTo(null);
    }

    /**
     * Replaces the whole content for a main order. The order matters: data is loaded first so
     * findDefaultTabIndex can look at the statuses; old tabs and card layout are dropped so
     * selectTab cannot reach widgets of the previous order; the shell is built and sized; only
     * then can selectTab show a card and style the tabs. A load error leaves the old content in
     * place because the exception is thrown before removeAll.
     */
    private void rebuildUi(int scopeId) throws SQLException {
        currentHauptauftragId = scopeId;
        setTitle("Produktionsdetails \u2013 Auftrag " + scopeId);
        loadViewData(scopeId);
        selectedIndex = findDefaultTabIndex();
        tabPanels.clear();
        panelCardLayout = null;
        panelsContainer = null;
        getContentPane().removeAll();
        getContentPane().add(buildShell(), BorderLayout.CENTER);
        getContentPane().revalidate();
        applyDialogSize();
        if (!produktionen.isEmpty()) {
            // The Math.min clamp guards a default index past the end, for example when
            // findDefaultTabIndex returned 0 on an empty list.
            selectTab(Math.min(selectedIndex, produktionen.size() - 1));
        }
    }

    /**
     * Puts an empty list and an error message into the state, so buildShell draws only the message
     * and a footer whose action buttons are disabled.
     */
    private void showLoadErrorUi(int scopeId, SQLException e) {
        currentHauptauftragId = scopeId;
        orderData = new OrderViewData();
        orderData.errorMessage = "Fehler beim Laden der Produktionsdaten: " + e.getMessage();
        produktionen = List.of();
        tabPanels.clear();
        getContentPane().removeAll();
        getContentPane().add(buildShell(), BorderLayout.CENTER);
        getContentPane().revalidate();
    }

    /**
     * Chooses between two layouts: with an error only the red message and a footer whose actions
     * are off; otherwise the customer strip on top, the tab content with the summary bar below it,
     * and the active footer at the bottom. The footer is built last, so btnLoeschen is created
     * after the tabs.
     */
    private JPanel buildShell() {
        JPanel shell = new JPanel(new BorderLayout());
        shell.setBackground(Config.getAppContentBgColor());
        shell.setBorder(BorderFactory.createLineBorder(COLOR_BORDER, 1));

        if (orderData != null && orderData.errorMessage != null) {
            JLabel err = new JLabel(orderData.errorMessage);
            err.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
            err.setForeground(COLOR_DANGER);
            shell.add(err, BorderLayout.CENTER);
            shell.add(buildFooter(false), BorderLayout.SOUTH);
        } else {
            JPanel content = new JPanel(new BorderLayout());
            content.setBackground(Config.getAppContentBgColor());
            content.add(buildCustomerStrip(), BorderLayout.NORTH);
            JPanel bodyWithSummary = new JPanel(new BorderLayout());
            bodyWithSummary.setBackground(Config.getAppContentBgColor());
            bodyWithSummary.add(buildMainContent(), BorderLayout.CENTER);
            bodyWithSummary.add(buildSummaryBar(), BorderLayout.SOUTH);
            content.add(bodyWithSummary, BorderLayout.CENTER);
            content.add(buildFooter(true), BorderLayout.SOUTH);
            shell.add(content, BorderLayout.CENTER);
        }
        return shell;
    }

    /**
     * Packs twice: the first pack lays out the content at its natural size, so the shell's
     * preferred height (which depends on tab wrapping) can be read; the second pack applies the
     * fixed preferred width of 700 with that height. UIUtils then fits the result to the usable
     * screen area. Without any content it returns early, because reading component 0 would fail.
     */
    private void applyDialogSize() {
        if (getContentPane().getComponentCount() == 0) {
            return;
        }
        pack();
        Component shell = getContentPane().getComponent(0);
        int targetHeight = shell.getPreferredSize().height;
        setPreferredSize(new Dimension(DIALOG_PREFERRED_WIDTH, targetHeight));
        pack();
        UIUtils.fitDialogToUsableScreen(this, 24);
    }

    /**
     * The bindings sit on the root pane with WHEN_IN_FOCUSED_WINDOW, so the arrows work whichever
     * component has focus: left and right move between the tabs, up and down ask the overview for
     * another order.
     */
    private void installKeyboardNavigation() {
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getRootPane().getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "navPrevPosten");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "navNextPosten");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "navPrevAuftrag");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "navNextAuftrag");

        actionMap.put("navPrevPosten", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { navigatePosten(-1); }
        });
        actionMap.put("navNextPosten", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { navigatePosten(1); }
        });
        actionMap.put("navPrevAuftrag", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { navigateAuftrag(-1); }
        });
        actionMap.put("navNextAuftrag", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { navigateAuftrag(1); }
        });
    }

    /**
     * Moves one tab at a time and stops at the ends without wrapping; for example from index 0 a
     * left arrow does nothing. It does nothing when there are no tabs or an error is shown.
     */
    private void navigatePosten(int delta) {
        if (produktionen.isEmpty() || (orderData != null && orderData.errorMessage != null)) {
            return;
        }
        int next = selectedIndex + delta;
        if (next >= 0 && next < produktionen.size()) {
            selectTab(next);
        }
    }

    /**
     * Lets the overview move its row selection and returns the newly selected order ID. A result
     * of 0 or below, or the main order already shown, leaves the dialog unchanged; otherwise the
     * new ID is resolved to its main order and the content rebuilt in place. Load errors are
     * logged and shown in a message box, and the old content stays.
     */
    private void navigateAuftrag(int delta) {
        if (overviewNavigator == null) {
            return;
        }
        int newHaId = overviewNavigator.navigateByRowDelta(delta);
        if (newHaId <= 0 || newHaId == currentHauptauftragId) {
            return;
        }
        try {
            int scopeId = (int) resolveHauptauftragScope(newHaId);
            rebuildUi(scopeId);
        } catch (SQLException ex) {
            logger.logError("ProduktionsDetailsDialog: Auftrag wechseln", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden des Auftrags: " + ex.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * With no entries only a grey hint is shown and the card layout stays null, which selectTab
     * tolerates. Otherwise the tab bar goes on top and a CardLayout holds one scroll panel per
     * entry under the name "prod-" + index.
     */
    private JPanel buildMainContent() {
        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(Config.getAppContentBgColor());

        if (produktionen.isEmpty()) {
            JLabel empty = new JLabel("Keine Produktion erfasst");
            // Leerraum über/unter der Meldung, links wie das Padding der Kundenzeile.
            empty.setBorder(BorderFactory.createEmptyBorder(24, 18, 24, 18));
            empty.setFont(Config.getAppTextFont());
            empty.setForeground(COLOR_TEXT_SECONDARY);
            main.add(empty, BorderLayout.CENTER);
            return main;
        }

        main.add(buildTabsBar(), BorderLayout.NORTH);

        panelCardLayout = new CardLayout();
        panelsContainer = new JPanel(panelCardLayout);
        panelsContainer.setBackground(Config.getAppContentBgColor());
        for (int i = 0; i < produktionen.size(); i++) {
            String cardName = "prod-" + i;
            panelsContainer.add(buildProduktionPanel(produktionen.get(i)), cardName);
        }
        main.add(panelsContainer, BorderLayout.CENTER);
        return main;
    }

    /**
     * The anonymous getPreferredSize makes the FlowLayout wrap its height: a plain FlowLayout
     * reports a single row, so tabs that do not fit would be cut off. The height comes from
     * computeFlowWrapPreferredSize at the width of the content pane. tabPanels is refilled here so
     * its indexes match produktionen.
     */
    private JPanel buildTabsBar() {
        JPanel tabs = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 4)) {
            @Override
            public Dimension getPreferredSize() {
                int wrapWidth = resolveTabBarWrapWidth();
                return computeFlowWrapPreferredSize(this, wrapWidth, 0, 4);
            }
        };
        tabs.setBackground(Config.getAppContentBgColor());
        tabs.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(0, 6, 0, 6),
                BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER)));

        tabPanels.clear();
        for (int i = 0; i < produktionen.size(); i++) {
            ProduktionViewData prod = produktionen.get(i);
            JPanel tab = buildTab(prod, i);
            tabPanels.add(tab);
            tabs.add(tab);
        }
        return tabs;
    }

    /**
     * Before the dialog is shown the content pane has width 0, so the preferred dialog width of
     * 700 is used as the wrap width for the first pack.
     */
    private int resolveTabBarWrapWidth() {
        Container parent = getContentPane();
        if (parent != null && parent.getWidth() > 0) {
            return parent.getWidth();
        }
        return DIALOG_PREFERRED_WIDTH;
    }

    /** Wie FlowLayout mit Zeilenumbruch – Höhe passt sich der Breite an. */
    private static Dimension computeFlowWrapPreferredSize(Container parent, int maxWidth, int hgap, int vgap) {
        int x = hgap;
        int y = vgap;
        int rowHeight = 0;
        int usedWidth = maxWidth;

        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Dimension d = c.getPreferredSize();
            // The x > hgap test keeps a component wider than maxWidth on its own row instead of
            // creating an empty row before it.
            if (x > hgap && x + d.width > maxWidth) {
                x = hgap;
                y += rowHeight + vgap;
                rowHeight = 0;
            }
            x += d.width + hgap;
            rowHeight = Math.max(rowHeight, d.height);
            usedWidth = Math.max(usedWidth, Math.min(maxWidth, x));
        }
        return new Dimension(usedWidth, y + rowHeight + vgap);
    }

    /**
     * A tab is a status dot plus a text label. The click listener captures the index, so tabs must
     * be rebuilt whenever produktionen changes. The 8 px empty border here is replaced by
     * selectTab on the first selection.
     */
    private JPanel buildTab(ProduktionViewData prod, int index) {
        JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        tab.setOpaque(true);
        tab.setBackground(Config.getAppContentBgColor());
        tab.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        tab.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        tab.add(createStatusDot(prod.statusKey));

        JLabel label = new JLabel(buildTabLabel(prod));
        label.setFont(Config.getAppTextFont());
        label.setForeground(COLOR_TEXT_SECONDARY);
        tab.add(label);

        tab.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                selectTab(index);
            }
        });
        return tab;
    }

    /**
     * Styles every tab so only the chosen one looks active: it gets a 2 px bottom line and 6 px
     * bottom padding, the others 0 px and 8 px, so all tabs stay the same height and the bar does
     * not jump. Only JLabel children are restyled, so the status dot keeps its colour. The delete
     * button is refreshed last, because its state depends on the new selection.
     */
    private void selectTab(int index) {
        if (index < 0 || index >= produktionen.size()) {
            return;
        }
        selectedIndex = index;
        if (panelCardLayout != null && panelsContainer != null) {
            panelCardLayout.show(panelsContainer, "prod-" + index);
        }
        for (int i = 0; i < tabPanels.size(); i++) {
            JPanel tab = tabPanels.get(i);
            boolean active = i == index;
            tab.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, active ? 2 : 0, 0,
                            active ? COLOR_PRIMARY : COLOR_BORDER),
                    BorderFactory.createEmptyBorder(8, 12, active ? 6 : 8, 12)));
            for (Component c : tab.getComponents()) {
                if (c instanceof JLabel lbl) {
                    lbl.setFont(active
                            ? Config.getAppTextFont().deriveFont(Font.BOLD)
                            : Config.getAppTextFont());
                    lbl.setForeground(active ? COLOR_PRIMARY : COLOR_TEXT_SECONDARY);
                }
            }
        }
        tabPanels.forEach(Component::repaint);
        if (btnLoeschen != null) {
            aktualisiereLoeschenButton();
        }
    }

    /**
     * A prodId of 0 marks a sub-order without any recorded production, built by
     * createViewFromAuftrag.
     */
    private boolean selectedHasProduktion() {
        return selectedIndex >= 0 && selectedIndex < produktionen.size()
                && produktionen.get(selectedIndex).prodId > 0;
    }

    /**
     * True, wenn die ausgewählte Produktion erfasst UND nicht loeschgesperrt
     * (nicht freigegeben) ist. Grundlage für den Aktivierungszustand des
     * Löschen-Buttons (spiegelt {@link ProduktionService#begruendungLoeschenGesperrt}).
     */
    private boolean selectedDarfGeloeschtWerden() {
        return selectedHasProduktion() && !produktionen.get(selectedIndex).loeschenGesperrt;
    }

    /**
     * Enables the button only for a recorded, unlocked production. A locked one gets the service's
     * reason as tooltip, or the fixed text when the reason is blank. Placeholders without a
     * production get no tooltip at all.
     */
    private void aktualisiereLoeschenButton() {
        if (btnLoeschen == null) {
            return;
        }
        boolean erlaubt = selectedDarfGeloeschtWerden();
        btnLoeschen.setEnabled(erlaubt);
        if (!erlaubt && selectedHasProduktion()) {
            String grund = produktionen.get(selectedIndex).loeschenSperrgrund;
            btnLoeschen.setToolTipText(grund != null && !grund.isBlank()
                    ? grund : "Löschen nicht möglich – die Produktion ist freigegeben.");
        } else {
            btnLoeschen.setToolTipText(null);
        }
    }

    /**
     * Builds texts such as "Prod. 17 — A, F" for a recorded production, or "Posten 42" for a
     * sub-order without production and without attributes. Only non-blank attributes are added,
     * and the comma appears only when both are present.
     */
    private static String buildTabLabel(ProduktionViewData prod) {
        StringBuilder sb = new StringBuilder();
        if (prod.prodId > 0) {
            sb.append("Prod. ").append(prod.prodId);
        } else {
            sb.append("Posten ").append(prod.subAuftragId);
        }
        if (!prod.art.isBlank() || !prod.verarbeitung.isBlank()) {
            sb.append(" — ");
            if (!prod.art.isBlank()) {
                sb.append(prod.art);
            }
            if (!prod.verarbeitung.isBlank()) {
                if (!prod.art.isBlank()) {
                    sb.append(", ");
                }
                sb.append(prod.verarbeitung);
            }
        }
        return sb.toString();
    }

    /**
     * Stacks the ID row, the three detail cards and the container block in a panel that follows
     * the viewport width. The scroll pane's preferred height is the default height plus 52 px for
     * each container row beyond six; for example 8 rows add 2 * (44 + 8) = 104 px, which equals
     * the growth of gebindeListHeightPx from 304 to 408. The minimum height is capped at 220 px so
     * the dialog can shrink and scroll.
     */
    private JScrollPane buildProduktionPanel(ProduktionViewData prod) {
        JPanel body = new ViewportWidthTrackingPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(Config.getAppContentBgColor());
        body.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));

        body.add(buildIdsRow(prod));
        body.add(verticalGap(SECTION_V_GAP));
        body.add(buildCardsRow(prod));
        body.add(verticalGap(SECTION_V_GAP));
        body.add(buildGebindeBlock(prod));

        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Config.getAppContentBgColor());
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Standard: Platz für STANDARD_GEBINDE_VISIBLE_ROWS; jede weitere Gebindezeile vergrößert die bevorzugte Höhe.
        int extraRows = Math.max(0, prod.gebinde.size() - STANDARD_GEBINDE_VISIBLE_ROWS);
        int extraH = extraRows * (GEBINDE_ROW_HEIGHT + GEBINDE_ROW_GAP);
        scroll.setPreferredSize(new Dimension(660, CONTENT_SCROLL_HEIGHT + extraH));
        scroll.setMinimumSize(new Dimension(400, Math.min(CONTENT_SCROLL_HEIGHT, 220)));
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    /**
     * Shows production ID, lot ID and production date as small chips. Missing values show a dash;
     * for a sub-order without production the ID shows a dash because prodId is 0.
     */
    private JPanel buildIdsRow(ProduktionViewData prod) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        row.add(createIdChip("Produktions-ID", prod.prodId > 0 ? String.valueOf(prod.prodId) : "—"));
        row.add(createIdChip("Los-ID", nullToDash(prod.chargeId)));
        row.add(createIdChip("Produktionsdatum", nullToDash(prod.datumText)));
        return row;
    }

    private static JLabel createHeadingLabel(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setFont(Config.getAppTextFont());
        lbl.setForeground(Config.getAppTextColor());
        return lbl;
    }

    /**
     * Heading in bold over the value, with a 2 px strut between them; both are left-aligned so
     * BoxLayout does not centre the shorter one.
     */
    private JPanel createIdChip(String label, String value) {
        JPanel chip = new JPanel();
        chip.setLayout(new BoxLayout(chip, BoxLayout.Y_AXIS));
        chip.setOpaque(false);
        JLabel lbl = createHeadingLabel(label);
        lbl.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel val = new JLabel(value);
        val.setFont(Config.getAppTextFont());
        val.setForeground(Config.getAppTextColor());
        val.setAlignmentX(Component.LEFT_ALIGNMENT);
        chip.add(lbl);
        chip.add(Box.createVerticalStrut(2));
        chip.add(val);
        return chip;
    }

    /**
     * The row's minimum, preferred and maximum sizes are all fixed to 616 by the card height, so
     * BoxLayout cannot stretch it. GridLayout gives the three cells the same width whatever size
     * each card asks for. The cards show, in order, the product type, the filtration held in the
     * field verarbeitung and the processing held in the field haltbarkeit; each card's value line
     * is the same total litre figure for the production.
     */
    private JPanel buildCardsRow(ProduktionViewData prod) {
        JPanel row = new JPanel(new GridLayout(1, DETAIL_CARD_COUNT, DETAIL_CARD_GAP, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        Dimension rowSize = new Dimension(DETAIL_CARDS_SPAN_WIDTH, CARDS_ROW_MAX_HEIGHT);
        row.setPreferredSize(rowSize);
        row.setMinimumSize(rowSize);
        row.setMaximumSize(rowSize);
        row.add(sizeDetailCard(createDetailCard(
                "Gesamtmenge",
                createDetailCardChip(prod.art, prod.artIcon,
                        CHIP_ART_BG, CHIP_ART_FG, CHIP_ART_BORDER, CHIP_ART_ICON),
                formatLiterShort(prod.gesamtLiter)), DETAIL_CARD_WIDTH));
        row.add(sizeDetailCard(createDetailCard(
                "Filtration",
                createDetailCardChip(prod.verarbeitung, prod.verarbeitungIcon,
                        CHIP_VERARB_BG, CHIP_VERARB_FG, CHIP_VERARB_BORDER, CHIP_VERARB_ICON),
                formatLiterShort(prod.gesamtLiter)), DETAIL_CARD_WIDTH));
        row.add(sizeDetailCard(createDetailCard(
                "Verarbeitung",
                createDetailCardChip(prod.haltbarkeit, prod.haltbarkeitIcon,
                        CHIP_HALT_BG, CHIP_HALT_FG, CHIP_HALT_BORDER, CHIP_HALT_ICON),
                formatLiterShort(prod.gesamtLiter)), DETAIL_CARD_WIDTH));
        return row;
    }

    /** Feste Größe für eine Detailkarte. */
    private static JPanel sizeDetailCard(JPanel card, int width) {
        Dimension d = new Dimension(width, CARDS_ROW_MAX_HEIGHT);
        card.setPreferredSize(d);
        card.setMinimumSize(d);
        card.setMaximumSize(d);
        return card;
    }

    /**
     * A blank attribute shows a bold dash instead of an empty chip, so the card keeps its shape
     * and it is clear that no value was stored.
     */
    private JComponent createDetailCardChip(String text, String iconPath,
                                            Color bg, Color fg, Color border, Color iconColor) {
        if (text == null || text.isBlank()) {
            JLabel dash = new JLabel("—");
            dash.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
            return dash;
        }
        return createAttrChip(text, iconPath, bg, fg, border, iconColor);
    }

    /**
     * The header strip sits in NORTH and the body below it. Inside the body the chip is in NORTH
     * and the value in CENTER with a CARD_ROW_PAD gap; these paddings are the ones summed up in
     * computeCardsRowMaxHeight.
     */
    private JPanel createDetailCard(String topLabel, JComponent nameContent, String value) {
        JPanel card = new JPanel(new BorderLayout());
        card.setBackground(Config.getAppContentBgColor());
        card.setBorder(BorderFactory.createLineBorder(COLOR_BORDER, 1));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        top.setBackground(COLOR_SECTION_BG);
        top.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER),
                BorderFactory.createEmptyBorder(6, 11, 5, 11)));
        JLabel topLbl = createHeadingLabel(topLabel);
        topLbl.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        top.add(topLbl);

        JPanel body = new JPanel(new BorderLayout(0, CARD_ROW_PAD));
        body.setOpaque(false);
        body.setBorder(BorderFactory.createEmptyBorder(10, 12, 11, 12));
        JPanel nameWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        nameWrap.setOpaque(false);
        nameWrap.add(nameContent);
        JLabel valLbl = createUntruncatedValueLabel(value);
        body.add(nameWrap, BorderLayout.NORTH);
        body.add(valLbl, BorderLayout.CENTER);

        card.add(top, BorderLayout.NORTH);
        card.add(body, BorderLayout.CENTER);
        return card;
    }

    /** Wert-Label, dessen Größe den vollständigen Text fasst (keine Kürzung). */
    private static JLabel createUntruncatedValueLabel(String value) {
        JLabel valLbl = new JLabel(value != null ? value : "");
        Font valueFont = Config.getAppSubHeaderFont();
        valLbl.setFont(valueFont);
        valLbl.setForeground(Config.getAppTextColor());
        valLbl.setHorizontalAlignment(SwingConstants.LEFT);
        valLbl.setVerticalAlignment(SwingConstants.TOP);
        FontMetrics fm = valLbl.getFontMetrics(valueFont);
        String text = valLbl.getText();
        int textW = Math.max(1, fm.stringWidth(text)) + 8;
        int textH = Math.max(1, fm.getHeight());
        Dimension min = new Dimension(textW, textH);
        valLbl.setMinimumSize(min);
        valLbl.setPreferredSize(min);
        valLbl.setMaximumSize(new Dimension(Integer.MAX_VALUE, textH));
        return valLbl;
    }

    /**
     * The list's minimum height is always the six-row height (304 px), while preferred and maximum
     * follow the real row count; with fewer than six rows the trailing glue fills the rest, so
     * short lists keep the same panel height. The block is capped at 616 px wide to match the
     * cards.
     */
    private JPanel buildGebindeBlock(ProduktionViewData prod) {
        JPanel block = new JPanel();
        block.setLayout(new BoxLayout(block, BoxLayout.Y_AXIS));
        block.setOpaque(false);
        block.setAlignmentX(Component.LEFT_ALIGNMENT);
        block.setMaximumSize(new Dimension(DETAIL_CARDS_SPAN_WIDTH, Integer.MAX_VALUE));

        JLabel title = createHeadingLabel("Verwendete Gebinde");
        title.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        block.add(title);
        block.add(verticalGap(GEBINDE_TITLE_GAP));

        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setOpaque(false);
        list.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (prod.gebinde.isEmpty()) {
            JLabel empty = new JLabel("Keine Gebinde erfasst");
            empty.setFont(Config.getAppTextFont());
            empty.setForeground(COLOR_TEXT_SECONDARY);
            empty.setAlignmentX(Component.LEFT_ALIGNMENT);
            list.add(empty);
        } else {
            for (int i = 0; i < prod.gebinde.size(); i++) {
                list.add(buildGebindeRow(prod.gebinde.get(i)));
                // Gaps go only between rows, which matches the (rows - 1) gaps that
                // gebindeListHeightPx counts.
                if (i < prod.gebinde.size() - 1) {
                    list.add(verticalGap(GEBINDE_ROW_GAP));
                }
            }
        }
        // Mindestens die Höhe der Standard-Zeilenanzahl, darüber hinaus passend zur Zeilenanzahl.
        list.add(verticalGlueLeft());
        int fullListHeight = gebindeListHeightPx(prod.gebinde.size());
        int minListHeight = gebindeListHeightPx(STANDARD_GEBINDE_VISIBLE_ROWS);
        list.setMinimumSize(new Dimension(0, minListHeight));
        list.setPreferredSize(new Dimension(DETAIL_CARDS_SPAN_WIDTH, fullListHeight));
        list.setMaximumSize(new Dimension(DETAIL_CARDS_SPAN_WIDTH, fullListHeight));
        block.add(list);
        return block;
    }

    /**
     * A blank or missing icon path falls back to the catalogue's default container icon. The count
     * is formatted with no decimals, for example 12.0 becomes "12 Stk". The fixed 616 x 44 size
     * keeps all rows equal, which the height arithmetic depends on.
     */
    private JPanel buildGebindeRow(GebindeRow row) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        panel.setBackground(COLOR_SECTION_BG);
        panel.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        String iconPath = row.iconPath() != null && !row.iconPath().isBlank()
                ? row.iconPath() : ContainerIconCatalog.getDefaultGebindeIconPath();
        panel.add(new JLabel(SvgLoader.loadSvgIcon(iconPath, 16, 16)));

        JLabel name = new JLabel(row.name());
        name.setFont(Config.getAppTextFont());
        panel.add(name);

        JLabel count = new JLabel(String.format("%.0f Stk", row.stueck()));
        count.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        panel.add(count);

        Dimension size = new Dimension(DETAIL_CARDS_SPAN_WIDTH, GEBINDE_ROW_HEIGHT);
        panel.setPreferredSize(size);
        panel.setMinimumSize(size);
        panel.setMaximumSize(size);
        return panel;
    }

    /**
     * Customer avatar, bold name and a grey line with address and e-mail form one click target on
     * the left; the entry-count badge is centred vertically on the right by glue above and below
     * it.
     */
    private JPanel buildCustomerStrip() {
        JPanel strip = new JPanel(new BorderLayout());
        strip.setBackground(Config.getAppContentBgColor());
        strip.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER),
                BorderFactory.createEmptyBorder(12, 18, 12, 18)));

        JPanel clickTarget = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        clickTarget.setOpaque(false);
        clickTarget.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        clickTarget.setToolTipText("Klicken für Kundendetails (Adresse, Telefon, E-Mail)");

        clickTarget.add(new KundenTypAvatar(orderData.organisationKunde, 34, 15));

        JPanel info = new JPanel();
        info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
        info.setOpaque(false);
        JLabel name = new JLabel(nullToDash(orderData.kundenName));
        name.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        name.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel sub = new JLabel(buildCustomerSubline());
        sub.setFont(Config.getAppTextFont());
        sub.setForeground(COLOR_TEXT_SECONDARY);
        sub.setAlignmentX(Component.LEFT_ALIGNMENT);
        info.add(name);
        info.add(Box.createVerticalStrut(2));
        info.add(sub);
        clickTarget.add(info);

        // One shared listener opens the customer preview on a left click and tints the click
        // target on hover. On exit it goes back to transparent with the content background.
        MouseAdapter openKunde = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    zeigeKundenVorschau();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                clickTarget.setBackground(new Color(0xF0, 0xF4, 0xF8));
                clickTarget.setOpaque(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                clickTarget.setOpaque(false);
                clickTarget.setBackground(Config.getAppContentBgColor());
            }
        };
        // The listener and the hand cursor go onto the panel, the info box, both labels and the
        // direct children, so pointing and clicking act the same over any part of the customer
        // block.
        registerKundeClick(clickTarget, openKunde, name, sub, info);
        for (Component c : clickTarget.getComponents()) {
            registerKundeClick(c, openKunde);
        }

        JPanel badgeWrap = new JPanel();
        badgeWrap.setLayout(new BoxLayout(badgeWrap, BoxLayout.Y_AXIS));
        badgeWrap.setOpaque(false);
        badgeWrap.add(Box.createVerticalGlue());
        JLabel badge = createProdCountBadge();
        badge.setAlignmentX(Component.RIGHT_ALIGNMENT);
        badgeWrap.add(badge);
        badgeWrap.add(Box.createVerticalGlue());

        strip.add(clickTarget, BorderLayout.WEST);
        strip.add(badgeWrap, BorderLayout.EAST);
        return strip;
    }

    /**
     * Hands over the customer ID found while loading; it stays 0 when no customer could be found.
     */
    private void zeigeKundenVorschau() {
        KundenVorschauDialog.show(this, orderData.kundenId);
    }

    private static void registerKundeClick(Component c, MouseAdapter listener, Component... extra) {
        registerKundeClick(c, listener);
        for (Component child : extra) {
            registerKundeClick(child, listener);
        }
    }

    /**
     * Null components are skipped, so callers can pass optional parts.
     */
    private static void registerKundeClick(Component c, MouseAdapter listener) {
        if (c == null) {
            return;
        }
        c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        c.addMouseListener(listener);
    }

    /**
     * Joins the trimmed address and e-mail with " · ", leaves out whichever is blank, and shows a
     * dash when both are blank.
     */
    private String buildCustomerSubline() {
        StringBuilder sb = new StringBuilder();
        if (orderData.adresseLine != null && !orderData.adresseLine.isBlank()) {
            sb.append(orderData.adresseLine.trim());
        }
        if (orderData.email != null && !orderData.email.isBlank()) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append(orderData.email.trim());
        }
        return sb.length() > 0 ? sb.toString() : "—";
    }

    /**
     * Prefers postenCount and falls back to the list size when it is 0.
     */
    private JLabel createProdCountBadge() {
        int count = postenCount > 0 ? postenCount : produktionen.size();
        String text = count + (count == 1 ? " Posten" : " Posten");
        JLabel badge = new JLabel(text);
        badge.setOpaque(true);
        badge.setBackground(COLOR_AVATAR_BG);
        badge.setForeground(COLOR_PRIMARY);
        badge.setFont(Config.getAppFontH6());
        badge.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0x18, 0x5F, 0xA5, 50), 1),
                BorderFactory.createEmptyBorder(3, 10, 3, 10)));
        return badge;
    }

    /**
     * The four value labels are created before the first update, and updateSummaryLabels fills
     * them right away; the labels are kept in fields so their text can be set after the bar is
     * built.
     */
    private JPanel buildSummaryBar() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 0));
        bar.setBackground(COLOR_SECTION_BG);
        bar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, COLOR_BORDER),
                BorderFactory.createEmptyBorder(9, 18, 9, 18)));

        totalLiterLabel = new JLabel();
        beendetCountLabel = new JLabel();
        begonnenCountLabel = new JLabel();
        offenCountLabel = new JLabel();
        updateSummaryLabels();

        bar.add(createSummaryItem("Total alle Produktionen", totalLiterLabel));
        bar.add(createSummaryDivider());
        bar.add(createSummaryItem("Beendet", beendetCountLabel));
        bar.add(createSummaryDivider());
        bar.add(createSummaryItem("Begonnen", begonnenCountLabel));
        bar.add(createSummaryDivider());
        bar.add(createSummaryItem("Offen", offenCountLabel));
        return bar;
    }

    /**
     * Sums the litres of all entries and counts them by status key; any key other than "beendet"
     * and "begonnen" counts as open. Example: keys beendet, begonnen, offen, beendet give "2 von
     * 4", 1 and 1. The null check skips the update when the bar has not been built yet.
     */
    private void updateSummaryLabels() {
        int total = produktionen.size();
        int beendet = 0;
        int begonnen = 0;
        int offen = 0;
        double totalLiter = 0;
        for (ProduktionViewData p : produktionen) {
            totalLiter += p.gesamtLiter;
            switch (p.statusKey) {
                case "beendet" -> beendet++;
                case "begonnen" -> begonnen++;
                default -> offen++;
            }
        }
        if (totalLiterLabel != null) {
            totalLiterLabel.setText(String.format("%.0f Liter", totalLiter));
            beendetCountLabel.setText(beendet + " von " + total);
            begonnenCountLabel.setText(String.valueOf(begonnen));
            offenCountLabel.setText(String.valueOf(offen));
        }
    }

    /**
     * Caps the maximum size at the preferred size taken right after filling, so BoxLayout does not
     * stretch the item. Text set on the value label later does not change this cap.
     */
    private JPanel createSummaryItem(String label, JLabel valueLabel) {
        JPanel item = new JPanel();
        item.setLayout(new BoxLayout(item, BoxLayout.Y_AXIS));
        item.setOpaque(false);
        JLabel lbl = createHeadingLabel(label);
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        valueLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        valueLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        item.add(lbl);
        item.add(valueLabel);
        Dimension pref = item.getPreferredSize();
        item.setMaximumSize(new Dimension(pref.width, pref.height));
        return item;
    }

    /**
     * A 1 x 26 px component that paints one vertical line at x = 0. The minimum and maximum sizes
     * return the preferred size, so layouts keep it thin.
     */
    private JComponent createSummaryDivider() {
        return new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(COLOR_BORDER);
                g.drawLine(0, 0, 0, getHeight());
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(1, 26);
            }

            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }

            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
    }

    /**
     * With enabled false (error view) only OK works. The delete button's state is set twice:
     * aktualisiereLoeschenButton recomputes it from the selection alone, so the later check is
     * what keeps it disabled in the error view.
     */
    private JPanel buildFooter(boolean enabled) {
        JPanel footer = new JPanel(new BorderLayout());
        UIUtils.applyStandardAdminDialogFooterStyle(footer);

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        left.setOpaque(false);
        btnLoeschen = UIUtils.createStandardAdminButton("Löschen", 120);
        btnLoeschen.setEnabled(enabled && selectedDarfGeloeschtWerden());
        aktualisiereLoeschenButton();
        if (!enabled) {
            btnLoeschen.setEnabled(false);
        }
        btnLoeschen.addActionListener(e -> loescheAusgewaehlteProduktion());

        JButton btnAendern = UIUtils.createStandardAdminButton("Ändern", 120);
        btnAendern.setEnabled(enabled);
        // This dialog is disposed as soon as setVisible returns on the edit dialog.
        btnAendern.addActionListener(e -> {
            ProduktionDialog dialog = new ProduktionDialog(selectedSubAuftragId(), lizenzManager, this);
            dialog.setVisible(true);
            dispose();
        });

        left.add(btnLoeschen);
        left.add(btnAendern);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        right.setOpaque(false);
        JButton btnAuftrag = UIUtils.createStandardAdminButton("Auftrag anzeigen", 180);
        btnAuftrag.setEnabled(enabled);
        btnAuftrag.addActionListener(e -> zeigeAuftragDetails(selectedSubAuftragId()));
        JButton btnOk = UIUtils.createStandardAdminButton("OK", 120);
        btnOk.addActionListener(e -> dispose());

        right.add(btnAuftrag);
        right.add(btnOk);

        footer.add(left, BorderLayout.WEST);
        footer.add(right, BorderLayout.EAST);
        return footer;
    }

    /**
     * The icon is loaded at the chip's 13 px icon size, or left null when there is no path, in
     * which case AttrChip leaves out the icon slot.
     */
    private JComponent createAttrChip(String text, String iconPath,
                                      Color bg, Color fg, Color border, Color iconColor) {
        ImageIcon icon = iconPath != null && !iconPath.isBlank()
                ? SvgLoader.loadSvgIcon(iconPath, AttrChip.ICON_SIZE, AttrChip.ICON_SIZE) : null;
        return new AttrChip(text, icon, bg, fg, border, iconColor);
    }

    /**
     * Abgerundete Chip-Pille für ein Attribut;
     * optionales Icon, in der Chip-Farbe getönt.
     */
    private static final class AttrChip extends JComponent {
        private static final int ICON_SIZE = 13;
        private static final int ICON_GAP = 6;
        private final String text;
        private final ImageIcon icon;
        private final Color bg;
        private final Color fg;
        private final Color border;
        private final Color iconColor;

        private AttrChip(String text, ImageIcon icon, Color bg, Color fg, Color border, Color iconColor) {
            this.text = text;
            this.icon = icon;
            this.bg = bg;
            this.fg = fg;
            this.border = border;
            this.iconColor = iconColor;
            setOpaque(false);
            setFont(Config.getAppTextFont());
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Works on a copy of the Graphics so the antialiasing and colour changes do not leak
            // to the caller; the copy is released at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont(getFont());
            FontMetrics fm = g2.getFontMetrics();
            // Etwas Reserve zur gemessenen Textbreite.
            int textW = fm.stringWidth(text) + 4;
            int iconPart = icon != null ? ICON_SIZE + ICON_GAP : 0;
            // Width: padding + optional icon with its gap + text width with 4 px reserve + padding
            // - 3. Example: text 50 px wide with an icon gives 11 + 19 + 54 + 11 - 3 = 92 px.
            // Height: font height plus 8, at least 21; with a 16 px font that is 24.
            int bw = CHIP_PAD_HORIZONTAL + iconPart + textW + CHIP_PAD_HORIZONTAL - 3;
            int bh = Math.max(fm.getHeight() + CHIP_PAD_VERTICAL * 2, 21);
            // An arc equal to the height makes the ends fully round.
            int arc = bh;
            g2.setColor(bg);
            g2.fillRoundRect(0, 0, bw, bh, arc, arc);
            g2.setColor(border);
            g2.drawRoundRect(0, 0, bw - 1, bh - 1, arc, arc);

            // Content starts 2 px inside the nominal padding, and the icon is centred vertically
            // in the pill.
            int contentX = CHIP_PAD_HORIZONTAL - 2;
            if (icon != null) {
                int iy = (bh - ICON_SIZE) / 2;
                paintTintedIcon(g2, icon, contentX, iy, ICON_SIZE, iconColor);
                contentX += ICON_SIZE + ICON_GAP;
            }
            g2.setColor(fg);
            // Centres the text line in the pill and moves down by the ascent to reach the baseline
            // that drawString needs.
            int baseline = (bh - fm.getHeight()) / 2 + fm.getAscent();
            g2.drawString(text, contentX, baseline);
            g2.dispose();
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(getFont());
            int textW = fm.stringWidth(text) + 4;
            int iconPart = icon != null ? ICON_SIZE + ICON_GAP : 0;
            int bw = CHIP_PAD_HORIZONTAL + iconPart + textW + CHIP_PAD_HORIZONTAL - 3;
            int bh = Math.max(fm.getHeight() + CHIP_PAD_VERTICAL * 2, 21);
            return new Dimension(bw, bh);
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        /**
         * The height is fixed, but the width may grow as far as the container allows.
         */
        @Override
        public Dimension getMaximumSize() {
            Dimension pref = getPreferredSize();
            return new Dimension(Integer.MAX_VALUE, pref.height);
        }
    }

    /** Zeichnet das Icon einfarbig in der Tönungsfarbe; die Transparenz bleibt erhalten. */
    private static void paintTintedIcon(Graphics2D g2, ImageIcon icon, int x, int y, int size, Color tint) {
        if (icon == null || tint == null || size <= 0) {
            return;
        }
        Image img = icon.getImage();
        if (img == null) {
            icon.paintIcon(null, g2, x, y);
            return;
        }
        BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = bi.createGraphics();
        try {
            ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            ig.drawImage(img, 0, 0, size, size, null);
        } finally {
            ig.dispose();
        }
        int tr = tint.getRed();
        int tg = tint.getGreen();
        int tb = tint.getBlue();
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                int p = bi.getRGB(px, py);
                int a = (p >>> 24) & 0xFF;
                if (a == 0) {
                    continue;
                }
                bi.setRGB(px, py, (a << 24) | (tr << 16) | (tg << 8) | tb);
            }
        }
        g2.drawImage(bi, x, y, null);
    }

    /** Folgt der Viewport-Breite, solange diese die bevorzugte Breite erreicht; vertikal scrollbar. */
    private static final class ViewportWidthTrackingPanel extends JPanel implements Scrollable {
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // One page moves the visible height less 16 px, so one strip stays in view; for
            // example 300 px visible scrolls 284 px, and very small views still scroll 16 px.
            return Math.max(16, visibleRect.height - 16);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            Container parent = getParent();
            if (parent instanceof JViewport viewport) {
                return viewport.getWidth() >= getPreferredSize().width;
            }
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * Customer data for the strip, plus an optional load error. The string fields start empty so
     * the strip code can call isBlank without null checks.
     */
    private static final class OrderViewData {
        String errorMessage;
        int kundenId;
        boolean organisationKunde;
        String kundenName = "";
        String adresseLine = "";
        String email = "";
    }

    /**
     * View data for one tab. prodId 0 marks a sub-order without a production; statusKey holds only
     * "offen", "begonnen" or "beendet" once normalizeStatus has run; art, verarbeitung and
     * haltbarkeit hold the order's raw material, filtration and processing.
     */
    private static final class ProduktionViewData {
        long subAuftragId;
        long prodId;
        String statusKey = "offen";
        String chargeId = "";
        String datumText = "";
        String art = "";
        String verarbeitung = "";
        String haltbarkeit = "";
        String artIcon = "";
        String verarbeitungIcon = "";
        String haltbarkeitIcon = "";
        double gesamtLiter;
        /** Löschen-Button ist gesperrt (z. B. Produktion freigegeben). */
        boolean loeschenGesperrt;
        /**
         * Non-empty only when the service returned a reason; shown as the button tooltip and in
         * the warning dialog.
         */
        String loeschenSperrgrund = "";
        /**
         * Filled only for recorded productions and only with active positions that have a positive
         * quantity.
         */
        final List<GebindeRow> gebinde = new ArrayList<>();
    }

    /**
     * stueck is the quantity of one position, already cut down to a whole number while loading.
     */
    private record GebindeRow(String name, double stueck, String iconPath) { }

    /**
     * Used by the edit and order buttons. With no valid selection, for example when no entries
     * were loaded, the main order ID is used instead.
     */
    private int selectedSubAuftragId() {
        if (selectedIndex >= 0 && selectedIndex < produktionen.size()) {
            return (int) produktionen.get(selectedIndex).subAuftragId;
        }
        return currentHauptauftragId;
    }

    /**
     * Liefert die Hauptauftrag-ID für den übergebenen Kontext-Auftrag.
     * Falls der Kontext-Auftrag bereits ein Hauptauftrag ist (mind. ein Subauftrag
     * verweist auf ihn), wird seine eigene ID unverändert beibehalten -- sonst
     * würde die direkte Suche über `hauptauftrag_id` nichts finden und die Detailansicht
     * leer bleiben. Anderenfalls wird der übergeordnete Hauptauftrag über die eigene
     * `hauptauftrag_id` des Kontext-Auftrags ermittelt.
     */
    private long resolveHauptauftragScope(int contextId) throws SQLException {
        // A context ID that sub-orders already point to counts as the main order. Example: when
        // order 10 has sub-orders 11 and 12, opening 10 stays at 10, opening 11 finds no
        // sub-orders of 11 and moves up to its main order 10, and an order with neither keeps its
        // own ID.
        List<AuftragDTO> subsAlsHauptauftrag = auftragService.findByHauptauftrag(contextId);
        if (!subsAlsHauptauftrag.isEmpty()) {
            return contextId;
        }
        AuftragDTO auftrag = auftragService.findById(contextId);
        if (auftrag != null && auftrag.getHauptauftragId() != null && auftrag.getHauptauftragId() > 0) {
            return auftrag.getHauptauftragId();
        }
        return contextId;
    }

    /**
     * Builds the whole view state in one pass: icon maps by name from the product configuration,
     * container maps by ID, then one entry per non-deleted sub-order that has an active production
     * or never had one. The customer comes from the first order that has a customer ID, or from
     * the main order as a fallback. Service errors are passed on to the caller, apart from the
     * main-order customer lookup at the end.
     */
    private void loadViewData(int hauptauftragId) throws SQLException {
        orderData = new OrderViewData();

        ProductConfigurationManager pcm = ProductConfigurationManager.getInstance();
        Map<String, String> artIcons = buildIconMap(pcm.getAlleRohstoffeMitID());
        Map<String, String> filtrationIcons = buildIconMap(pcm.getAlleFiltrationenMitID());
        Map<String, String> verarbeitungIcons = buildIconMap(pcm.getAlleVerarbeitungenMitID());

        List<Map<String, Object>> alleGebinde = pcm.getAlleGebindeMitID();
        Map<Integer, String> gebindeIdToName = new HashMap<>();
        Map<Integer, Double> gebindeIdToMenge = new HashMap<>();
        Map<Integer, String> gebindeIdToIcon = new HashMap<>();
        // Entries without an ID or a name are skipped. A quantity that does not parse is left out
        // of the map, so berechneLiter falls back to reading the number from the name.
        for (Map<String, Object> gebindeItem : alleGebinde) {
            Integer id = (Integer) gebindeItem.get("id");
            String bezeichnung = (String) gebindeItem.get("bezeichnung");
            Object mengeObj = gebindeItem.get("menge");
            Object iconObj = gebindeItem.get("iconPfad");
            if (id != null && bezeichnung != null) {
                gebindeIdToName.put(id, bezeichnung);
                if (mengeObj != null) {
                    try {
                        gebindeIdToMenge.put(id, Double.parseDouble(mengeObj.toString()));
                    } catch (NumberFormatException ignored) { }
                }
                if (iconObj instanceof String icon && !icon.isBlank()) {
                    gebindeIdToIcon.put(id, icon.trim());
                }
            }
        }

        List<AuftragDTO> subauftraege = auftragService.findByHauptauftrag(hauptauftragId);
        // A main order without sub-orders is shown as one entry of its own, so opening a
        // stand-alone order still shows its production.
        if (subauftraege.isEmpty()) {
            AuftragDTO single = auftragService.findById(hauptauftragId);
            if (single != null) {
                subauftraege = List.of(single);
            }
        }

        List<ProduktionViewData> loaded = new ArrayList<>();
        int posten = 0;
        for (AuftragDTO auftrag : subauftraege) {
            if (isDeletedAuftrag(auftrag)) {
                continue;
            }
            // Tried on each order until a name is found, so an order without a customer ID does
            // not leave the strip empty when a later one has one.
            if (orderData.kundenName.isBlank()) {
                fillCustomerFromAuftrag(orderData, auftrag);
            }

            String art = safe(auftrag.getRohstoff());
            // The field named verarbeitung holds the filtration and haltbarkeit holds the
            // processing; the labels and chip colours in buildCardsRow follow this mapping.
            String verarbeitung = safe(auftrag.getFiltration());
            String haltbarkeit = safe(auftrag.getVerarbeitung());
            String artIcon = resolveProduktartIcon(artIcons, art);
            String verarbeitungIcon = resolveFiltrationIcon(filtrationIcons, verarbeitung);
            String haltbarkeitIcon = resolveVerarbeitungIcon(verarbeitungIcons, haltbarkeit);

            List<ProduktionDTO> rawProduktionen = produktionService.findByAuftrag(auftrag.getAuftragId());
            ProduktionDTO activeProduktion = null;
            boolean hatteGeloeschteProduktion = false;
            // Takes the first non-deleted production in the order the service returns them, and
            // remembers whether deleted ones were seen.
            for (ProduktionDTO produktion : rawProduktionen) {
                if (isDeleted(produktion)) {
                    hatteGeloeschteProduktion = true;
                    continue;
                }
                if (activeProduktion == null) {
                    activeProduktion = produktion;
                }
            }

            if (activeProduktion == null) {
                // Hatte der Posten nur gelöschte Produktionen, wird kein Tab erzeugt. Nur Posten,
                // zu denen nie eine Produktion existierte, erscheinen als „offen“.
                if (hatteGeloeschteProduktion) {
                    continue;
                }
                loaded.add(createViewFromAuftrag(auftrag, art, verarbeitung, haltbarkeit,
                        artIcon, verarbeitungIcon, haltbarkeitIcon));
            } else {
                loaded.add(createViewFromProduktion(activeProduktion, auftrag, art, verarbeitung, haltbarkeit,
                        artIcon, verarbeitungIcon, haltbarkeitIcon,
                        gebindeIdToName, gebindeIdToMenge, gebindeIdToIcon));
            }
            // Reached only after an entry has been added, so the count equals the number of loaded
            // entries.
            posten++;
        }

        // Sorting by sub-order ID gives a stable tab order whatever the order of the service
        // results; the list is then made immutable.
        loaded.sort(Comparator.comparingLong(p -> p.subAuftragId));
        produktionen = List.copyOf(loaded);
        postenCount = posten;
        // Runs only when no order yielded a customer ID. SQL errors here are logged and not passed
        // on, so a missing customer does not stop the dialog from opening.
        if (orderData.kundenId <= 0) {
            try {
                int kndId = new HauptauftragService().getKundenId(hauptauftragId);
                if (kndId > 0) {
                    orderData.kundenId = kndId;
                    if (orderData.kundenName.isBlank()) {
                        Kunde kunde = kundeService.findById(kndId);
                        if (kunde != null) {
                            fillKunde(orderData, kunde);
                        }
                    }
                }
            } catch (SQLException ex) {
                logger.logError("ProduktionsDetailsDialog: Kunde über Hauptauftrag laden", ex);
            }
        }
    }

    /**
     * Placeholder for a sub-order without a production: prodId 0, the status taken from the order,
     * the lot looked up by order and the date shown as a status text. It has no containers and no
     * litres, and it is never locked, so deletion is refused by the missing production instead.
     */
    private ProduktionViewData createViewFromAuftrag(AuftragDTO auftrag,
                                                     String art,
                                                     String verarbeitung,
                                                     String haltbarkeit,
                                                     String artIcon,
                                                     String verarbeitungIcon,
                                                     String haltbarkeitIcon) throws SQLException {
        ProduktionViewData prod = new ProduktionViewData();
        prod.subAuftragId = auftrag.getAuftragId();
        prod.prodId = 0;
        prod.statusKey = normalizeStatus(auftrag.getStatus());
        prod.chargeId = safe(chargeService.findChargeIdByAuftrag((int) auftrag.getAuftragId()));
        prod.datumText = formatProduktionsdatumPlaceholder(normalizeStatus(auftrag.getStatus()));
        prod.art = art;
        prod.verarbeitung = verarbeitung;
        prod.haltbarkeit = haltbarkeit;
        prod.artIcon = artIcon;
        prod.verarbeitungIcon = verarbeitungIcon;
        prod.haltbarkeitIcon = haltbarkeitIcon;
        return prod;
    }

    /**
     * The status runs through ProduktionStatus.effektiv before normalising, the lot is looked up
     * by production, and the delete lock is read from the service here, so the button can be set
     * without a new query on each tab change.
     */
    private ProduktionViewData createViewFromProduktion(ProduktionDTO produktion,
                                                        AuftragDTO auftrag,
                                                        String art,
                                                        String verarbeitung,
                                                        String haltbarkeit,
                                                        String artIcon,
                                                        String verarbeitungIcon,
                                                        String haltbarkeitIcon,
                                                        Map<Integer, String> gebindeIdToName,
                                                        Map<Integer, Double> gebindeIdToMenge,
                                                        Map<Integer, String> gebindeIdToIcon) throws SQLException {
        ProduktionViewData prod = new ProduktionViewData();
        prod.subAuftragId = auftrag.getAuftragId();
        prod.prodId = produktion.getProdId();
        prod.statusKey = normalizeStatus(
                ProduktionStatus.effektiv(produktion.getStatus(), false));
        prod.chargeId = safe(chargeService.findChargeIdByProduktion((int) produktion.getProdId()));
        prod.datumText = formatProduktionsDatum(produktion);
        prod.art = art;
        prod.verarbeitung = verarbeitung;
        prod.haltbarkeit = haltbarkeit;
        prod.artIcon = artIcon;
        prod.verarbeitungIcon = verarbeitungIcon;
        prod.haltbarkeitIcon = haltbarkeitIcon;
        applyLoeschenSperre(prod);

        List<ProduktionspositionDTO> positionen = produktionspositionService.findByProduktion(produktion.getProdId());
        for (ProduktionspositionDTO pos : positionen) {
            // Only positions with status exactly "Aktiv" count; other statuses are left out of the
            // litres and the container list.
            if (!"Aktiv".equals(pos.getStatus())) {
                continue;
            }
            Integer gebindeId = pos.getGebindeId();
            // The quantity is cut to a whole number before any use; for example 2.7 becomes 2.0,
            // and this reduced value is what the litres and the container row use.
            Double menge = (double) pos.getMenge().intValue();
            String gebindeName = gebindeIdToName.getOrDefault(gebindeId, "Gebinde " + gebindeId);
            Double gebindeMenge = gebindeIdToMenge.get(gebindeId);
            // Example: a container with stored quantity 0.75 and 12 pieces adds 9.0 litres.
            // Positions with a quantity of 0 add neither litres nor a row.
            double liter = berechneLiter(gebindeName, gebindeMenge, menge);
            if (menge != null && menge > 0) {
                prod.gesamtLiter += liter;
                String iconPath = ContainerIconCatalog.resolveGebindeIcon(gebindeIdToIcon.get(gebindeId));
                prod.gebinde.add(new GebindeRow(gebindeName, menge, iconPath));
            }
        }
        return prod;
    }

    /**
     * Open entries without a date say "noch offen"; all other statuses show a dash.
     */
    private static String formatProduktionsdatumPlaceholder(String statusKey) {
        if ("offen".equals(statusKey)) {
            return "noch offen";
        }
        return "—";
    }

    /**
     * Fills the customer only when the order has a positive customer ID, and sets the ID even when
     * the customer record is not found.
     */
    private void fillCustomerFromAuftrag(OrderViewData data, AuftragDTO auftrag) throws SQLException {
        int kndId = auftrag.getKndId();
        if (kndId > 0) {
            data.kundenId = kndId;
            Kunde kunde = kundeService.findById(kndId);
            if (kunde != null) {
                fillKunde(data, kunde);
            }
        }
    }

    /** Markiert die Produktion als loeschgesperrt, wenn der Service einen Sperrgrund liefert. */
    private void applyLoeschenSperre(ProduktionViewData prod) throws SQLException {
        if (prod.prodId <= 0) {
            return;
        }
        String grund = produktionService.begruendungLoeschenGesperrt(prod.prodId);
        if (grund != null) {
            prod.loeschenGesperrt = true;
            prod.loeschenSperrgrund = grund;
        }
    }

    /**
     * Both deleted and archived orders are hidden; an order with no delete status is shown.
     */
    private static boolean isDeletedAuftrag(AuftragDTO auftrag) {
        String ds = auftrag.getDeleteStatus();
        return ds != null && ("deleted".equals(ds) || "archived".equals(ds));
    }

    /**
     * Uses stored quantity times pieces when both are known. Otherwise it takes the digits, commas
     * and dots from the name, turns commas into dots and parses the result; for example a name
     * containing "0,75" with 4 pieces gives 3.0. Names without digits, or strings that do not
     * parse, give 0.
     */
    private static double berechneLiter(String gebindeName, Double gebindeMenge, Double menge) {
        if (gebindeMenge != null && menge != null) {
            return gebindeMenge * menge;
        }
        try {
            String s = gebindeName.replaceAll("[^0-9,.]", "").replace(",", ".");
            if (s.isEmpty()) {
                return 0;
            }
            return Double.parseDouble(s) * (menge != null ? menge : 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Prefers the first entry in progress; otherwise the last entry in sorted order, and 0 for an
     * empty list.
     */
    private int findDefaultTabIndex() {
        for (int i = 0; i < produktionen.size(); i++) {
            if ("begonnen".equals(produktionen.get(i).statusKey)) {
                return i;
            }
        }
        return produktionen.isEmpty() ? 0 : produktionen.size() - 1;
    }

    /**
     * Checks run in this order: a valid selection, a recorded production, the lock read at load
     * time, then a fresh lock query, since the production may have been released in the meantime,
     * then the user's confirmation. Deletion is a soft delete: the delete status is set to
     * "deleted" and saved, then the lot status is updated. On success the dialog closes instead of
     * reloading.
     */
    private void loescheAusgewaehlteProduktion() {
        if (selectedIndex < 0 || selectedIndex >= produktionen.size()) {
            return;
        }
        long prodId = produktionen.get(selectedIndex).prodId;
        if (prodId <= 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Für diesen Posten ist noch keine Produktion erfasst.", "Hinweis",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        ProduktionViewData auswahl = produktionen.get(selectedIndex);
        if (auswahl.loeschenGesperrt) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    auswahl.loeschenSperrgrund != null ? auswahl.loeschenSperrgrund
                    : "Löschen nicht möglich – die Produktion ist freigegeben.",
                    "Löschen nicht möglich", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Frischer Live-Check direkt vor dem Loeschen (verhindert Rennen mit
        // zwischenzeitlichem Freigeben).
        try {
            String liveSperre = produktionService.begruendungLoeschenGesperrt(prodId);
            if (liveSperre != null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), liveSperre,
                        "Löschen nicht möglich", JOptionPane.WARNING_MESSAGE);
                return;
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Prüfen der Lösch-Sperre: " + e.getMessage(), e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Löschen nicht möglich: " + e.getMessage(), "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Soll die Produktion " + prodId + " wirklich gelöscht werden?",
                "Löschen bestätigen", JOptionPane.YES_NO_OPTION);
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            ProduktionDTO prod = produktionService.findById(prodId);
            if (prod == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Produktion " + prodId + " wurde nicht gefunden.");
                return;
            }
            prod.setDeleteStatus("deleted");
            produktionService.aktualisiereProduktion(prod);
            // Charge-Status nach dem Löschen der Produktion aktualisieren.
            chargeService.aktualisiereChargeStatusNachProduktion(prodId);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Produktion " + prodId + " wurde gelöscht.");
            dispose();
        } catch (Exception e) {
            logger.logError("Fehler beim Löschen der Produktion: " + e.getMessage(), e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Löschen: " + e.getMessage());
        }
    }

    /**
     * The check, which covers soft-deleted and archived productions, is delegated to IdFilterUtils
     * using both the delete status and the archive timestamp.
     */
    private static boolean isDeleted(ProduktionDTO produktion) {
        return IdFilterUtils.isSoftDeletedOrArchived(
                produktion.getDeleteStatus(), produktion.getArchiviertAm());
    }

    /**
     * Folds free-form status texts into the three tab keys, ignoring case and outer blanks.
     * Examples: " Abgeschlossen" gives "beendet", "BEGONNEN" gives "begonnen", and anything else,
     * including null, gives "offen".
     */
    private static String normalizeStatus(String status) {
        if (status == null || status.isBlank()) {
            return "offen";
        }
        String s = status.trim().toLowerCase();
        if (s.equals("beendet") || s.equals("abgeschlossen")) {
            return "beendet";
        }
        if (s.equals("begonnen")) {
            return "begonnen";
        }
        return "offen";
    }

    /**
     * A stored date is shown in the app's display format; without one, open productions say "noch
     * offen" and the rest show a dash.
     */
    private static String formatProduktionsDatum(ProduktionDTO produktion) {
        Timestamp ts = produktion.getProduktionsdatum();
        if (ts != null) {
            LocalDate date = ts.toLocalDateTime().toLocalDate();
            return Config.formatDateForDisplay(date);
        }
        if ("offen".equals(normalizeStatus(produktion.getStatus()))) {
            return "noch offen";
        }
        return "—";
    }

    /**
     * Organisations show their name with any addition; persons show first and last name, or
     * whichever of the two is present. The address line joins street with number, the address
     * addition, the post box (organisations only), and then postal code, city and display country
     * code, with ", " between parts and blank parts left out.
     */
    private static void fillKunde(OrderViewData data, Kunde kunde) {
        data.kundenId = kunde.getId();
        boolean firma = kunde.isIstOrganisation();
        data.organisationKunde = firma;
        if (firma) {
            data.kundenName = KundeDisplayStrings.formatOrganisationMitZusatz(
                    kunde.getOrganisationsname(), kunde.getOrganisationszusatz());
        } else {
            String vorname = safe(kunde.getVorname());
            String name = safe(kunde.getName());
            if (!vorname.isEmpty() && !name.isEmpty()) {
                data.kundenName = vorname + " " + name;
            } else if (!name.isEmpty()) {
                data.kundenName = name;
            } else {
                data.kundenName = vorname;
            }
        }
        StringBuilder addr = new StringBuilder();
        appendStreet(addr, kunde.getStrasse(), kunde.getStrassennummer());
        appendLine(addr, kunde.getAdresszusatz());
        if (firma && kunde.getPostfach() != null && !kunde.getPostfach().trim().isEmpty()) {
            appendLine(addr, kunde.getPostfach()
                    + (kunde.getPostfachnummer() != null && !kunde.getPostfachnummer().trim().isEmpty()
                    ? " " + kunde.getPostfachnummer().trim() : ""));
        }
        String landRaw = kunde.getLand() != null ? kunde.getLand().trim() : "";
        String countryCode = !landRaw.isEmpty() ? Config.getDisplayCountryCode(landRaw) : "";
        // Postal code, city and country code are joined with single spaces; a blank or null
        // country code is dropped.
        String plzOrtLand = joinParts(kunde.getPlz(), kunde.getOrt(), countryCode != null && !countryCode.isBlank() ? countryCode.trim() : null);
        if (!plzOrtLand.isEmpty()) {
            if (addr.length() > 0) {
                addr.append(", ");
            }
            addr.append(plzOrtLand);
        }
        data.adresseLine = addr.toString();
        data.email = safe(kunde.getEmail());
    }

    /**
     * A missing street drops the number as well, so a number never stands alone.
     */
    private static void appendStreet(StringBuilder sb, String strasse, String nr) {
        if (strasse == null || strasse.trim().isEmpty()) {
            return;
        }
        sb.append(strasse.trim());
        if (nr != null && !nr.trim().isEmpty()) {
            sb.append(" ").append(nr.trim());
        }
    }

    private static void appendLine(StringBuilder sb, String line) {
        if (line == null || line.trim().isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(line.trim());
    }

    /**
     * Blank or null parts are skipped and the rest trimmed, so there are no double spaces.
     */
    private static String joinParts(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p != null && !p.trim().isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(p.trim());
            }
        }
        return sb.toString();
    }

    /**
     * Turns null into an empty string and trims, so later code can call isBlank and isEmpty
     * without null checks.
     */
    private static String safe(String s) {
        return s != null ? s.trim() : "";
    }

    private static String nullToDash(String s) {
        return s != null && !s.isBlank() ? s : "—";
    }

    /**
     * Rounds to whole litres; for example 1234.6 becomes "1235 L".
     */
    private static String formatLiterShort(double liter) {
        return String.format("%.0f L", liter);
    }

    /**
     * Maps each name to its trimmed icon path. Rows whose name or icon is not a String, or whose
     * icon is blank, are skipped; a repeated name keeps the last path.
     */
    private static Map<String, String> buildIconMap(List<Map<String, Object>> rows) {
        Map<String, String> map = new HashMap<>();
        if (rows == null) {
            return map;
        }
        for (Map<String, Object> row : rows) {
            Object bez = row.get("bezeichnung");
            Object icon = row.get("iconPfad");
            if (bez instanceof String b && icon instanceof String i && !i.isBlank()) {
                map.put(b, i.trim());
            }
        }
        return map;
    }

    /**
     * Looks up the stored path by name and lets ContainerIconCatalog choose the final path, which
     * it also gets when nothing is stored.
     */
    private static String resolveProduktartIcon(Map<String, String> icons, String bezeichnung) {
        String stored = icons != null && bezeichnung != null ? icons.get(bezeichnung) : null;
        return ContainerIconCatalog.resolveProduktartIcon(stored);
    }

    private static String resolveFiltrationIcon(Map<String, String> icons, String bezeichnung) {
        String stored = icons != null && bezeichnung != null ? icons.get(bezeichnung) : null;
        return ContainerIconCatalog.resolveFiltrationIcon(stored);
    }

    private static String resolveVerarbeitungIcon(Map<String, String> icons, String bezeichnung) {
        String stored = icons != null && bezeichnung != null ? icons.get(bezeichnung) : null;
        return ContainerIconCatalog.resolveVerarbeitungIcon(stored);
    }

    /**
     * Opens the order detail dialog only for an order that exists and has a customer number;
     * otherwise, or on any error, it shows a message and leaves this dialog open.
     */
    private void zeigeAuftragDetails(int auftragId) {
        try {
            AuftragDTO auftrag = auftragService.findById(auftragId);
            if (auftrag == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Auftrag " + auftragId + " wurde nicht gefunden.",
                        "Hinweis", JOptionPane.WARNING_MESSAGE);
                return;
            }
            int kndId = auftrag.getKndId();
            if (kndId <= 0) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "KundenNr fehlt – der Detail-Dialog kann nicht geöffnet werden.",
                        "Hinweis", JOptionPane.WARNING_MESSAGE);
                return;
            }
            new SubauftragDetailDialog(this, auftragId, kndId, false).setVisible(true);
        } catch (Exception e) {
            logger.logError("Fehler beim Öffnen der Auftragsdetails: " + e.getMessage(), e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Öffnen der Auftragsdetails: " + e.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Uses the same three-way key as updateSummaryLabels, so anything that is not "beendet" or
     * "begonnen" shows the open colour.
     */
    private static JComponent createStatusDot(String statusKey) {
        Color color = switch (statusKey) {
            case "beendet" -> COLOR_STATUS_BEENDET;
            case "begonnen" -> COLOR_STATUS_BEGONNEN;
            default -> COLOR_STATUS_OFFEN;
        };
        return new StatusDot(color);
    }

    /**
     * Paints a 7 px filled circle centred in its bounds; the preferred size of 10 x 10 leaves a
     * small margin in the tab row.
     */
    private static final class StatusDot extends JComponent {
        private final Color color;

        private StatusDot(Color color) {
            this.color = color;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            int size = 7;
            int x = (getWidth() - size) / 2;
            int y = (getHeight() - size) / 2;
            g2.fillOval(x, y, size, size);
            g2.dispose();
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(10, 10);
        }
    }
}
