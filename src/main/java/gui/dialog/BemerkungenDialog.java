package gui.dialog;

import dto.BemerkungenUebersichtDTO;

import gui.ClientModalDimmer;
import gui.DesignTokens;
import gui.RemarkSemanticColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import model.Kunde;

import service.KundeService;
import service.ProduktionService;

import util.KundeDisplayStrings;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Modal dialog that gathers every remark of a main order in one place.
 *
 * <p>Opened via {@link #showForHauptauftrag(Component, long)}.
 * Loading is synchronous and runs once on open; closing discards everything.</p>
 *
 * <p>Layout: header / scroll body / footer with
 * {@link UIUtils#applyStandardAdminDialogFooterStyle}. Sections:</p>
 * <ol>
 *   <li>"Auftrag-Bemerkung" with a single (possibly empty) customer bubble.</li>
 *   <li>"Bemerkung Produktionsposten" with one entry per item bemerkung:
 *       a divider line, a small ID pill (list symbol +
 *       {@code Posten <id>}) on the section background and two bubbles — customer
 *       and producer — with distinct colors. Empty remarks stay visible but
 *       are rendered as faded bubbles with "Keine Bemerkung" in italic.</li>
 * </ol>
 *
 * <p>Icons: {@code comment-alt.svg} (header), {@code file-edit.svg} and
 * {@code list.svg} (sections), {@code tags.svg} and {@code list.svg} (pills),
 * {@code user.svg} (customer) and {@code building.svg} (producer) for the
 * bubble author labels.</p>
 */
public class BemerkungenDialog extends JDialog {

    private static final LogManager logger = LogManager.getInstance();

    private static final int DIALOG_WIDTH = 820;
    private static final int DIALOG_MIN_WIDTH = 720;
    private static final int BODY_MAX_HEIGHT = 460;

    // Semantic bubble tints (customer / producer) — see RemarkSemanticColors.
    private static final Color KUNDE_BG = RemarkSemanticColors.KUNDE_BG;
    private static final Color KUNDE_ACCENT = RemarkSemanticColors.KUNDE_ACCENT;
    private static final Color PRODUZENT_BG = RemarkSemanticColors.PRODUZENT_BG;
    private static final Color PRODUZENT_ACCENT = RemarkSemanticColors.PRODUZENT_ACCENT;

    // Shared section chrome derived from the centralized design tokens so the
    // dialog stays theme-consistent with the rest of the app.
    private static final Color SECTION_BG = DesignTokens.BG_TABLE_ALT;

    private final long hauptauftragId;
    private final BemerkungenUebersichtDTO daten;
    /** Anzeigename für Bemerkungen des Eigenbetriebs (Kunde ID=1). */
    private final String produzentAuthorLabel;

    public BemerkungenDialog(Window owner, long hauptauftragId, BemerkungenUebersichtDTO daten) {
        super(owner, "Bemerkungen", Dialog.ModalityType.APPLICATION_MODAL);
        this.hauptauftragId = hauptauftragId;
        // A null DTO becomes an empty one with no order remark and no posten. The dialog then
        // shows an empty customer bubble and the "Keine Posten-Bemerkungen vorhanden" line instead
        // of failing on null.
        this.daten = daten != null ? daten : new BemerkungenUebersichtDTO(hauptauftragId, null, java.util.List.of());
        // This must be assigned before buildUi(), because every producer bubble reads
        // produzentAuthorLabel as its author text.
        this.produzentAuthorLabel = resolveEigenbetriebAnzeigename();
        buildUi();
    }

    private static String resolveEigenbetriebAnzeigename() {
        try {
            // The Eigenbetrieb is always looked up by the fixed customer ID 1. Every dialog
            // instance makes its own synchronous database call here.
            Kunde eigenbetrieb = new KundeService().findById(1L);
            return KundeDisplayStrings.formatEigenbetriebAnzeigename(eigenbetrieb);
        } catch (SQLException e) {
            logger.logWarning(
                    "Eigenbetrieb-Name für Bemerkungen-Dialog nicht ladbar: " + e.getMessage());
            // Only an SQLException falls back to the literal label. Any other exception propagates
            // out of the constructor, and no dialog is built.
            return "Eigenbetrieb";
        }
    }

    /**
     * Loads all remarks for a main order synchronously and shows the modal dialog.
     */
    public static void showForHauptauftrag(Component parent, long hauptauftragId) {
        Window owner = parent instanceof Window
                ? (Window) parent
                : SwingUtilities.getWindowAncestor(parent);

        BemerkungenUebersichtDTO uebersicht;
        try {
            // This runs on the calling thread and blocks it until the load returns. On failure the
            // error is logged and shown, and the method returns without creating a dialog.
            uebersicht = new ProduktionService().ladeBemerkungenUebersicht(hauptauftragId);
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der Bemerkungen für Auftrag " + hauptauftragId, e);
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(parent),
                    "Bemerkungen konnten nicht geladen werden:\n" + e.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        BemerkungenDialog dialog = new BemerkungenDialog(owner, hauptauftragId, uebersicht);
        dialog.setLocationRelativeTo(parent);
        // The dialog is APPLICATION_MODAL, so this call blocks until it is disposed. Code after
        // showForHauptauftrag runs only once the dialog has closed.
        dialog.setVisible(true);
    }

    // ══════════════════════════════════════════════════════════════
    //  UI-AUFBAU
    // ══════════════════════════════════════════════════════════════

    private void buildUi() {
        // Decorated via the native window manager.
        setUndecorated(false);
        // DISPOSE_ON_CLOSE matters here: windowClosed below fires only after a dispose, not after
        // a plain hide.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(true);

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(DesignTokens.BG_SURFACE);

        JPanel center = new JPanel(new BorderLayout(0, 0));
        center.setOpaque(true);
        center.setBackground(DesignTokens.BG_SURFACE);
        center.add(createDialogHeader(), BorderLayout.NORTH);
        center.add(createBody(), BorderLayout.CENTER);
        root.add(center, BorderLayout.CENTER);

        root.add(createFooter(), BorderLayout.SOUTH);
        setContentPane(root);

        installEscapeKey();

        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                Window owner = getOwner();
                if (owner != null) {
                    // The refocus is deferred so it runs after the disposal has finished.
                    // Otherwise the closing dialog could still hold focus when toFront() is
                    // called.
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        owner.toFront();
                        owner.requestFocusInWindow();
                    });
                }
            }
        });

        // pack() must come first. The height below is derived from the packed preferred height,
        // which includes the body's 460-px preferred viewport.
        pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Width is capped at 820 and never goes below 720. Example: a 1920-px screen gives
        // min(820, max(720, 1840)) = 820. A 760-px screen gives min(820, max(720, 680)) = 720,
        // which is wider than screen minus 80.
        int w = Math.min(DIALOG_WIDTH, Math.max(DIALOG_MIN_WIDTH, screen.width - 80));
        // Height is the preferred height with a floor of 360, capped at screen height minus 80.
        // Example: a preferred 640 on a 1080-px screen stays 640, and a preferred 300 becomes 360.
        int h = Math.min(Math.max(getPreferredSize().height, 360), screen.height - 80);
        setSize(w, h);
        // The user can shrink the dialog to 720 x 320 at most. The body then scrolls vertically.
        setMinimumSize(new Dimension(DIALOG_MIN_WIDTH, 320));

        if (UIUtils.ICON != null) {
            setIconImage(UIUtils.getAppIconImage());
        }

        ClientModalDimmer.install(this);
    }

    /** Header: comment icon + title (left), Auftrag pill flush with the right inset (right). */
    private JPanel createDialogHeader() {
        JPanel header = new JPanel(new BorderLayout(10, 0));
        header.setOpaque(true);
        header.setBackground(DesignTokens.BG_SURFACE);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                new EmptyBorder(14, 18, 10, 18)));

        // Tinted rounded tile behind the header icon.
        JPanel iconBox = new JPanel(new java.awt.GridBagLayout()) {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                // Painting works on a copy of the Graphics object, so the antialiasing hint does
                // not leak to later painting. The copy is disposed afterwards.
                java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(KUNDE_BG);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                g2.dispose();
            }
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(34, 34);
            }
        };
        iconBox.setOpaque(false);
        ImageIcon headerIcon = SvgLoader.loadSvgIconTinted(
                "/rsc/Icon/svg/comment-alt.svg", 16, 16, KUNDE_ACCENT);
        JLabel iconLbl = new JLabel();
        // If the SVG fails to load, the tinted tile stays empty but keeps its 34 x 34 size.
        if (headerIcon != null) iconLbl.setIcon(headerIcon);
        iconBox.add(iconLbl);

        JLabel title = new JLabel("Bemerkungen für Auftrag " + hauptauftragId);
        title.setFont(core.Config.getAppTextFont().deriveFont(Font.BOLD));
        title.setForeground(DesignTokens.TEXT_PRIMARY);

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        left.setOpaque(false);
        left.add(iconBox);
        left.add(title);
        header.add(left, BorderLayout.WEST);

        // The pill sits inside a vertically-centered wrap; the outer border
        // already supplies the eastern inset.
        JPanel pillWrap = new JPanel(new java.awt.GridBagLayout());
        pillWrap.setOpaque(false);
        pillWrap.add(createAuftragIdPill(hauptauftragId));
        header.add(pillWrap, BorderLayout.EAST);

        return header;
    }

    /** Sections live in a single vertical scroll body inside a {@link JScrollPane}. */
    private JComponent createBody() {
        // FillWidthScrollablePanel implements Scrollable so the viewport
        // forces its width onto the body — section shells stretch to fill
        // instead of shrinking to their preferred size. Per-bubble width is
        // then driven by each bubble's getPreferredSize() override (see
        // createRemarkBubble).
        JPanel body = new FillWidthScrollablePanel();
        // BoxLayout forces a single column — without it the FlowLayout
        // default would place sections side by side.
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(true);
        body.setBackground(DesignTokens.BG_SURFACE);
        body.setBorder(new EmptyBorder(14, 18, 14, 22));

        JPanel auftragSection = createAuftragBemerkungSection();
        auftragSection.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(auftragSection);
        body.add(Box.createVerticalStrut(12));
        JPanel postenSection = createPostenSection();
        postenSection.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(postenSection);
        body.add(Box.createVerticalGlue());

        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(DesignTokens.BG_SURFACE);
        // No horizontal bar is needed, since the body always tracks the viewport width.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        // This preferred size, 796 x 460, is what pack() uses for the body. Taller content does
        // not grow the dialog and scrolls instead.
        scroll.setPreferredSize(new Dimension(DIALOG_WIDTH - 24, BODY_MAX_HEIGHT));
        return scroll;
    }

    /**
     * {@link JPanel} that tracks the viewport's width so vertically-stacked
     * sections fill the body instead of shrinking to their preferred width.
     */
    private static final class FillWidthScrollablePanel extends JPanel implements javax.swing.Scrollable {

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // Overridden in practice by scroll.setPreferredSize in createBody, which fixes the
            // viewport's preferred size.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // One block scroll moves a page minus a 16-px overlap, and at least 16 px. Example: a
            // visible height of 400 scrolls 384.
            return Math.max(16, visibleRect.height - 16);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Returning true makes the viewport force its width onto the body. This is what lets
            // sections and bubbles reflow on resize.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Returning false keeps the body at its own preferred height, so content taller than
            // the viewport scrolls vertically.
            return false;
        }
    }

    /** Auftrag-level section: one (possibly empty) customer bubble. */
    private JPanel createAuftragBemerkungSection() {
        JPanel section = createSectionShell();
        section.add(createSectionHead("Auftrag-Bemerkung", "/rsc/Icon/svg/file-edit.svg", null), BorderLayout.NORTH);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setOpaque(false);
        content.setBorder(new EmptyBorder(10, 12, 10, 12));
        content.add(createRemarkBubble(true, daten.getAuftragBemerkungKunde()));

        section.add(content, BorderLayout.CENTER);
        return section;
    }

    /** Posten section: one entry per item with divider + Posten pill + 2 bubbles. */
    private JPanel createPostenSection() {
        JPanel section = createSectionShell();

        int count = daten.getPostenCount();
        // The count shown in the header comes from getPostenCount(), not from the size of the
        // posten list built below.
        String countLabel = count == 1 ? "1 Posten" : count + " Posten";
        section.add(createSectionHead("Bemerkung Produktionsposten",
                "/rsc/Icon/svg/list.svg", countLabel), BorderLayout.NORTH);

        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setOpaque(false);

        java.util.List<BemerkungenUebersichtDTO.PostenBemerkung> posten = daten.getPosten();
        if (posten.isEmpty()) {
            JPanel emptyWrap = new JPanel(new BorderLayout());
            emptyWrap.setOpaque(false);
            emptyWrap.setBorder(new EmptyBorder(10, 12, 10, 12));
            JLabel empty = new JLabel("Keine Posten-Bemerkungen vorhanden");
            empty.setFont(core.Config.getAppTextFont().deriveFont(Font.ITALIC));
            empty.setForeground(DesignTokens.TEXT_DISABLED);
            emptyWrap.add(empty, BorderLayout.WEST);
            list.add(emptyWrap);
        } else {
            for (int i = 0; i < posten.size(); i++) {
                // Only entries before the last one get the bottom border, so no divider trails the
                // final posten.
                list.add(createPostenItem(posten.get(i), i < posten.size() - 1));
            }
        }

        section.add(list, BorderLayout.CENTER);
        return section;
    }

    /**
     * One posten entry: a tinted head row with the Posten pill on the left,
     * then the customer and producer bubbles. The optional bottom border
     * acts as the visual separator to the next posten.
     */
    private JPanel createPostenItem(BemerkungenUebersichtDTO.PostenBemerkung p, boolean withDivider) {
        JPanel item = new JPanel(new BorderLayout(0, 0));
        item.setOpaque(false);
        if (withDivider) {
            item.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER));
        }

        // Head row: FlowLayout(LEFT) keeps the pill at the left edge. The
        // grey background still fills the full row width because the head
        // is added via BorderLayout.NORTH.
        JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        head.setOpaque(true);
        head.setBackground(SECTION_BG);
        head.setBorder(new EmptyBorder(8, 12, 8, 12));
        // The pill is labelled with the entry's getAuftragId() value.
        head.add(createPostenIdPill(p.getAuftragId()));
        item.add(head, BorderLayout.NORTH);

        JPanel remarks = new JPanel();
        remarks.setLayout(new BoxLayout(remarks, BoxLayout.Y_AXIS));
        remarks.setOpaque(false);
        remarks.setBorder(new EmptyBorder(8, 10, 8, 10));

        remarks.add(createRemarkBubble(true, p.getKundeBemerkung()));
        remarks.add(Box.createVerticalStrut(6));
        remarks.add(createRemarkBubble(false, p.getProduzentBemerkung()));

        item.add(remarks, BorderLayout.CENTER);
        return item;
    }

    /**
     * Compact remark bubble: 3-px accent stripe on the left, author line on top,
     * remark text below. Empty remarks are faded and shown as "Keine Bemerkung"
     * in italic.
     */
    private JPanel createRemarkBubble(boolean kunde, String text) {
        // Null, empty and whitespace-only remarks all count as "no text". Real text is shown
        // trimmed.
        boolean hasText = text != null && !text.trim().isEmpty();
        Color bg = kunde ? KUNDE_BG : PRODUZENT_BG;
        Color accent = kunde ? KUNDE_ACCENT : PRODUZENT_ACCENT;
        // Fade both the background tint and the accent stripe when the side
        // has no remark, so the bubble visibly recedes but stays visible.
        Color accentFg = hasText ? accent : fade(accent, 0.55f);
        Color bgPaint = hasText ? bg : fade(bg, 0.45f);
        String author = kunde ? "Kunde" : produzentAuthorLabel;
        // Author-Icon matches the section role so a glimpse of the icon
        // already disambiguates "Kunde" vs "<Eigenbetrieb>" without reading
        // the label.
        String iconPath = kunde ? "/rsc/Icon/svg/user.svg" : "/rsc/Icon/svg/building.svg";

        JPanel bubble = new JPanel(new BorderLayout(0, 3)) {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(bgPaint);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
                g2.setColor(accentFg);
                // The 3-px stripe is painted over the rounded fill, so the left edge shows square
                // corners in the accent colour.
                g2.fillRect(0, 0, 3, getHeight());
                g2.dispose();
            }

            @Override
            public Dimension getMaximumSize() {
                // Width is unbounded (so the bubble always stretches to the
                // column width) but pinned to the preferred height.
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }

            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                // Once the parent is laid out, use its width so the wrapping
                // text area reflows correctly on dialog resize.
                Container parent = getParent();
                // Before the first layout the parent width is 0, so the natural size is used.
                // After layout the bubble claims exactly the parent's width, and its height
                // follows the wrapped text.
                if (parent != null && parent.getWidth() > 0) {
                    return new Dimension(parent.getWidth(), d.height);
                }
                return d;
            }
        };
        bubble.setOpaque(false);
        bubble.setBorder(new EmptyBorder(9, 12, 9, 12));
        bubble.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Author row: tiny icon + bold label, both painted in the side's
        // accent colour so the bubble visually ties back to its sender.
        // When the side has no remark the author label fades along with the
        // text so the actor's name is still discernible but the bubble as a
        // whole recedes.
        JPanel authorRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        authorRow.setOpaque(false);
        ImageIcon authorIcon = SvgLoader.loadSvgIconTinted(iconPath, 11, 11, accentFg);
        if (authorIcon != null) {
            authorRow.add(new JLabel(authorIcon));
        }
        JLabel authorLbl = new JLabel(author);
        authorLbl.setFont(core.Config.getAppTextFont().deriveFont(Font.BOLD));
        authorLbl.setForeground(accentFg);
        authorRow.add(authorLbl);
        bubble.add(authorRow, BorderLayout.NORTH);

        // Use a JTextArea so long remarks wrap at the bubble width and grow
        // the bubble vertically. Setting columns>0 makes the text area's
        // preferred width derive from columns instead of from its
        // wrapping-driven width, which lets the textarea wrap inside
        // BoxLayout without explicit width hints.
        String display = hasText ? text.trim() : "Keine Bemerkung";
        JTextArea textArea = new JTextArea(display);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        // Remark text cannot take focus. Focus stays where Enter still triggers the default close
        // button.
        textArea.setFocusable(false);
        textArea.setOpaque(false);
        textArea.setBorder(null);
        // One column keeps the text area's own preferred width minimal. Long remarks then wrap at
        // the bubble width instead of widening it.
        textArea.setColumns(1);
        if (hasText) {
            textArea.setFont(core.Config.getAppTextFont());
            textArea.setForeground(DesignTokens.TEXT_PRIMARY);
        } else {
            textArea.setFont(core.Config.getAppTextFont().deriveFont(Font.ITALIC));
            textArea.setForeground(DesignTokens.TEXT_DISABLED);
        }
        bubble.add(textArea, BorderLayout.CENTER);

        return bubble;
    }

    /** Returns a new colour with the same RGB but the given alpha fraction (0..1). */
    private static Color fade(Color color, float alpha) {
        // The alpha is clamped to 0..255, so fractions outside 0..1 are still valid. Example: 0.55
        // gives 140.
        int a = Math.max(0, Math.min(255, Math.round(255f * alpha)));
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), a);
    }

    /** Common shell for both sections: card surface + line border. */
    private JPanel createSectionShell() {
        JPanel section = new JPanel(new BorderLayout(0, 0));
        section.setOpaque(true);
        section.setBackground(DesignTokens.BG_SURFACE);
        section.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1));
        section.setAlignmentX(Component.LEFT_ALIGNMENT);
        // BoxLayout.Y_AXIS respects getMaximumSize(); allowing unlimited
        // max-width forces the section to span the full column.
        section.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return section;
    }

    /**
     * Thin header row inside a section: icon + UPPERCASE title, optional count
     * label anchored to the right edge.
     */
    private JPanel createSectionHead(String title, String iconPath, String countLabel) {
        JPanel head = new JPanel();
        head.setLayout(new BoxLayout(head, BoxLayout.X_AXIS));
        head.setOpaque(true);
        head.setBackground(SECTION_BG);
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                new EmptyBorder(8, 12, 8, 12)));

        ImageIcon icon = SvgLoader.loadSvgIconTinted(iconPath, 13, 13, KUNDE_ACCENT);
        if (icon != null) {
            JLabel iconLbl = new JLabel(icon);
            iconLbl.setAlignmentY(0.5f);
            head.add(iconLbl);
            head.add(Box.createHorizontalStrut(6));
        }

        // toUpperCase() uses the default locale. The result depends on it for locale-sensitive
        // letters.
        JLabel titleLbl = new JLabel(title.toUpperCase());
        titleLbl.setFont(core.Config.getAppTextFont().deriveFont(Font.BOLD));
        titleLbl.setForeground(DesignTokens.TEXT_SECONDARY);
        titleLbl.setAlignmentY(0.5f);
        head.add(titleLbl);

        head.add(Box.createHorizontalGlue());

        if (countLabel != null) {
            JLabel count = new JLabel(countLabel);
            count.setFont(core.Config.getAppTextFont());
            count.setForeground(DesignTokens.TEXT_DISABLED);
            count.setAlignmentY(0.5f);
            // Fixing the minimum at the preferred size keeps the count label from being squeezed
            // when the title runs long.
            count.setMinimumSize(count.getPreferredSize());
            head.add(Box.createHorizontalStrut(8));
            head.add(count);
        }

        return head;
    }

    /** ID pill for the order itself (tags symbol + {@code Auftrag <id>} label). */
    private JPanel createAuftragIdPill(long id) {
        return createIdPill("Auftrag " + id, "/rsc/Icon/svg/tags.svg", RemarkSemanticColors.ID_AUFTRAG_BG,
                RemarkSemanticColors.ID_AUFTRAG_FG);
    }

    /** ID pill for a posten (list symbol + {@code Posten <id>} label). */
    private JPanel createPostenIdPill(long id) {
        return createIdPill("Posten " + id, "/rsc/Icon/svg/list.svg", RemarkSemanticColors.ID_POSTEN_BG,
                RemarkSemanticColors.ID_POSTEN_FG);
    }

    /** Shared pill builder: rounded background + small symbol + bold label. */
    private JPanel createIdPill(String text, String iconPath, Color bg, Color fg) {
        JPanel pill = new JPanel() {
            @Override
            protected void paintComponent(java.awt.Graphics g) {
                java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(bg);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                g2.dispose();
            }
            @Override
            public Dimension getMaximumSize() {
                // The maximum equals the preferred size, so layouts that honour maximum sizes
                // never stretch the pill beyond its content.
                return getPreferredSize();
            }
        };
        pill.setLayout(new BoxLayout(pill, BoxLayout.X_AXIS));
        pill.setOpaque(false);
        pill.setBorder(new EmptyBorder(5, 10, 5, 10));
        pill.setToolTipText(text);

        ImageIcon tag = SvgLoader.loadSvgIconTinted(iconPath, 12, 12, fg);
        // A missing icon also drops the 5-px gap, so the label starts at the left padding.
        if (tag != null) {
            JLabel iconLbl = new JLabel(tag);
            iconLbl.setAlignmentY(0.5f);
            pill.add(iconLbl);
            pill.add(Box.createHorizontalStrut(5));
        }
        JLabel lbl = new JLabel(text);
        lbl.setFont(core.Config.getAppTextFont().deriveFont(Font.BOLD));
        lbl.setForeground(fg);
        lbl.setAlignmentY(0.5f);
        pill.add(lbl);
        return pill;
    }

    /**
     * Footer with a single right-aligned close button using the shared admin-dialog footer style.
     */
    private JPanel createFooter() {
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        footer.setOpaque(true);
        footer.setBackground(DesignTokens.BG_SURFACE);
        UIUtils.applyStandardAdminDialogFooterStyle(footer);

        JButton close = UIUtils.createCloseButton("Schliessen", 140);
        close.addActionListener(e -> dispose());
        footer.add(close);

        // Enter anywhere in the dialog triggers Schliessen, which disposes the dialog.
        getRootPane().setDefaultButton(close);
        return footer;
    }

    private void installEscapeKey() {
        JRootPane root = getRootPane();
        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child component has
        // focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        root.getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disposing here, as with the close button and the window close, fires
                // windowClosed, so the owner is refocused in every case.
                dispose();
            }
        });
    }
}
