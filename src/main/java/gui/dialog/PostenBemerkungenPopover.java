/*
 * Shows a non-modal dialog with the customer remark and the producer remark of one order item,
 * each loaded fresh from the database by showForPosten, which also places the dialog beside an
 * anchor component. The dialog keeps both texts and the role being edited as its own state.
 * rebuildBody rebuilds both blocks from that state, so every switch between bubble, empty row and
 * edit area goes through startEdit, the cancel button or persist, each followed by rebuildBody.
 * persist trims the input and stores an empty result as null through the service for that role. It
 * then updates the local text and notifies the optional callback.
 */
package gui.dialog;

import core.Config;

import dto.AuftragDTO;

import gui.DesignTokens;
import gui.RemarkSemanticColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.function.BiConsumer;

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
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import model.Kunde;

import service.AuftragService;
import service.KundeService;
import service.ProduktionService;

import util.KundeDisplayStrings;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Nicht-modale Detail-Ansicht der beiden Bemerkungen eines Postens (Kunde + Produzent).
 *
 * <p>Jede Bemerkung wird als Bubble mit Sektion-Overline (Icon + Label "Kunde" bzw.
 * Eigenbetrieb-Anzeigename) und dem Volltext angezeigt. Ein Klick auf eine vorhandene Bubble
 * schaltet in den Edit-Modus dieser Bubble - die andere Bubble bleibt als Text sichtbar.
 *
 * <p>Speichern je Rolle:
 * <ul>
 *   <li>Kunde → {@code AuftragService.aktualisiereBemerkung}</li>
 *   <li>Produzent → {@code ProduktionService.aktualisiereProduzentenBemerkungByAuftrag}</li>
 * </ul>
 *
 * <p>Bearbeiten erfordert {@code editable=true}. Ohne dieses Recht sind die Texte nur lesbar.
 */
public class PostenBemerkungenPopover extends JDialog {

    /**
     * Static, so the static factory and the Eigenbetrieb lookup can log before any instance
     * exists.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * The role decides which text, accent colour, label, icon and save call a block uses.
     */
    public enum Rolle { KUNDE, PRODUZENT }

    /**
     * Serves as the starting width, as the lower bound for the width in rebuildBody, and in the
     * HTML wrap width of the bubbles.
     */
    private static final int DIALOG_WIDTH = 420;
    private static final int DIALOG_MIN_WIDTH = 380;

    private final long auftragId;
    private final boolean editable;
    private final BiConsumer<Rolle, String> onSaved;

    private final AuftragService auftragService = new AuftragService();
    private final ProduktionService produktionService = new ProduktionService();
    /** Wird einmal beim Öffnen aus den Eigenbetrieb-Stammdaten ermittelt. */
    private final String produzentAuthorLabel;

    /**
     * Mutable copies of the remarks, replaced only after a successful save; null or
     * whitespace-only text is shown as the empty row.
     */
    private String kundeText;
    private String produzentText;

    /**
     * Null means no block is in edit mode; a single field allows at most one role in edit mode at
     * a time.
     */
    private Rolle editingRolle = null;

    /**
     * One panel for the whole dialog lifetime, cleared and refilled by each rebuildBody.
     */
    private final JPanel body = new JPanel();

    /**
     * @param editable darf der Benutzer Bubbles editieren
     * @param onSaved  Callback nach erfolgreichem Speichern; darf {@code null} sein
     */
    public PostenBemerkungenPopover(Window owner, long auftragId,
                                    String kundeText, String produzentText,
                                    boolean editable,
                                    BiConsumer<Rolle, String> onSaved) {
        // MODELESS keeps the owner window usable while the dialog is open.
        super(owner, "Bemerkungen", Dialog.ModalityType.MODELESS);
        this.auftragId = auftragId;
        this.kundeText = kundeText;
        this.produzentText = produzentText;
        this.editable = editable;
        this.onSaved = onSaved;
        // Must be resolved before buildUi, because createRemarkBlock reads it for the producer
        // label.
        this.produzentAuthorLabel = resolveEigenbetriebAnzeigename();
        buildUi();
    }

    /**
     * Loads the customer record with id 1 and formats its display name; on SQLException it logs a
     * warning and returns the fixed label "Eigenbetrieb".
     */
    private static String resolveEigenbetriebAnzeigename() {
        try {
            Kunde eigenbetrieb = new KundeService().findById(1L);
            return KundeDisplayStrings.formatEigenbetriebAnzeigename(eigenbetrieb);
        } catch (SQLException e) {
            logger.logWarning("Eigenbetrieb-Name für Bemerkungen-Dialog nicht ladbar: " + e.getMessage());
            return "Eigenbetrieb";
        }
    }

    // ============================================================
    // Factory
    // ============================================================

    /**
     * Lädt Kunde- und Produzenten-Bemerkung frisch aus der DB und zeigt den Dialog als
     * non-blockendes Popover neben dem übergebenen Anker an.
     *
     * @param parent    Eltern-Component für Fehlermeldungen (Dialog-Parent)
     * @param anchor    Component neben dem der Dialog platziert wird
     * @param auftragId Posten-ID
     * @param editable  darf Text bearbeitet werden
     * @param onSaved   Callback nach Speichern
     * @return das Dialog-Objekt, falls erfolgreich; {@code null} bei Ladefehler
     */
    public static PostenBemerkungenPopover showForPosten(Component parent, Component anchor,
                                                         long auftragId, boolean editable,
                                                         BiConsumer<Rolle, String> onSaved) {
        // Uses parent directly when it is a window, otherwise its window ancestor.
        Window owner = (parent instanceof Window) ? (Window) parent
                : SwingUtilities.getWindowAncestor(parent);
        String kunde = null;
        String produzent = null;
        // Both loads share one try block: any SQLException shows an error box and returns null
        // without creating a dialog. A missing order leaves the customer text null, but the
        // producer remark is still loaded.
        try {
            AuftragDTO auftrag = new AuftragService().findById(auftragId);
            if (auftrag != null) kunde = auftrag.getBemerkung();
            produzent = new ProduktionService().getProduzentenBemerkungByAuftrag(auftragId);
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der Posten-Bemerkungen " + auftragId, e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                    "Bemerkungen konnten nicht geladen werden:\n" + e.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        PostenBemerkungenPopover pop = new PostenBemerkungenPopover(
                owner, auftragId, kunde, produzent, editable, onSaved);
        // Falls back to parent when no anchor is given. The dialog already has its final size from
        // the constructor, so the position can account for it before showing.
        pop.positionNextTo(anchor != null ? anchor : parent);
        pop.setVisible(true);
        return pop;
    }

    // ============================================================
    // UI
    // ============================================================

    private void buildUi() {
        // Called once from the constructor, after all fields it reads are set.
        setUndecorated(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(true);
        setMinimumSize(new Dimension(DIALOG_MIN_WIDTH, 220));
        setFocusableWindowState(true);

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(DesignTokens.BG_SURFACE);

        root.add(createHeader(), BorderLayout.NORTH);

        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(true);
        body.setBackground(DesignTokens.BG_SURFACE);
        body.setBorder(new EmptyBorder(12, 16, 8, 16));
        rebuildBody();

        root.add(body, BorderLayout.CENTER);
        root.add(createFooter(), BorderLayout.SOUTH);

        setContentPane(root);
        if (UIUtils.ICON != null) {
            setIconImage(UIUtils.getAppIconImage());
        }
        // pack computes the preferred size. The dialog then gets the fixed start width of 420 and
        // a height of at least 240.
        pack();
        int h = Math.max(getPreferredSize().height, 240);
        setSize(DIALOG_WIDTH, h);

        // ESC schließt den Dialog
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        // Bound under WHEN_IN_FOCUSED_WINDOW so ESC closes the dialog from any focused child,
        // including the text area.
        getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { dispose(); }
        });
    }

    private JPanel createHeader() {
        JPanel header = new JPanel(new BorderLayout(10, 0));
        header.setOpaque(true);
        header.setBackground(DesignTokens.BG_SURFACE);
        // Bottom matte line separates the header from the body; the empty border adds the inner
        // padding.
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                new EmptyBorder(12, 16, 10, 16)));

        JLabel title = new JLabel("Bemerkungen");
        title.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        title.setForeground(DesignTokens.TEXT_PRIMARY);
        header.add(title, BorderLayout.WEST);

        // Posten-Kontext als Pill rechts
        JLabel pill = new JLabel("Posten " + auftragId);
        pill.setOpaque(true);
        pill.setBackground(RemarkSemanticColors.ID_POSTEN_BG);
        pill.setForeground(RemarkSemanticColors.ID_POSTEN_FG);
        pill.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        pill.setBorder(new EmptyBorder(3, 8, 3, 8));
        pill.setToolTipText("Posten / Subauftrag " + auftragId);
        header.add(pill, BorderLayout.EAST);

        return header;
    }

    private JPanel createFooter() {
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        footer.setOpaque(true);
        footer.setBackground(DesignTokens.BG_SURFACE);
        UIUtils.applyStandardAdminDialogFooterStyle(footer);
        // The only footer button; it disposes the dialog without saving any open edit.
        JButton close = UIUtils.createCloseButton("Schliessen", 140);
        close.addActionListener(e -> dispose());
        footer.add(close);
        // Enter closes the dialog as long as the focused component does not consume Enter itself.
        getRootPane().setDefaultButton(close);
        return footer;
    }

    /**
     * Rebuilds both blocks from the current texts and editingRolle.
     */
    private void rebuildBody() {
        body.removeAll();
        body.add(createRemarkBlock(Rolle.KUNDE));
        body.add(Box.createVerticalStrut(12));
        body.add(createRemarkBlock(Rolle.PRODUZENT));
        // revalidate and repaint are needed because the children are swapped while the dialog may
        // already be visible.
        body.revalidate();
        body.repaint();
        // Bei wachsendem Inhalt im Edit-Modus Höhe nachziehen
        pack();
        // pack resets the size to the preferred size, so the width becomes the larger of the
        // packed width and 420. For example, a packed size of 360×300 becomes 420×300.
        int h = Math.max(getPreferredSize().height, 240);
        setSize(Math.max(getWidth(), DIALOG_WIDTH), h);
    }

    /** Erzeugt einen Block pro Rolle: Sektion-Overline + (Edit ↔ Bubble). */
    private JPanel createRemarkBlock(Rolle rolle) {
        // Every visual difference between the two blocks is selected from this one flag.
        boolean kunde = (rolle == Rolle.KUNDE);
        Color accent = kunde ? RemarkSemanticColors.KUNDE_ACCENT : RemarkSemanticColors.PRODUZENT_ACCENT;
        Color bg = kunde ? RemarkSemanticColors.KUNDE_BG : RemarkSemanticColors.PRODUZENT_BG;
        String label = kunde ? "Kunde" : produzentAuthorLabel;
        String iconPath = kunde ? "/rsc/Icon/svg/user.svg" : "/rsc/Icon/svg/building.svg";
        String text = kunde ? kundeText : produzentText;

        // Whitespace-only text counts as no remark, so it shows the empty row instead of an empty
        // bubble.
        boolean hasText = text != null && !text.trim().isEmpty();

        JPanel block = new JPanel();
        block.setLayout(new BoxLayout(block, BoxLayout.Y_AXIS));
        block.setOpaque(false);
        block.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Sektion-Overline: Icon + bold Label
        JPanel authorRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        authorRow.setOpaque(false);
        authorRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        ImageIcon icon = SvgLoader.loadSvgIconTinted(iconPath, 14, 14, accent);
        if (icon != null) {
            JLabel iconLbl = new JLabel(icon);
            iconLbl.setAlignmentY(Component.CENTER_ALIGNMENT);
            authorRow.add(iconLbl);
        }
        JLabel author = new JLabel(label);
        author.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        author.setForeground(accent);
        author.setAlignmentY(Component.CENTER_ALIGNMENT);
        authorRow.add(author);
        block.add(authorRow);
        block.add(Box.createVerticalStrut(6));

        // Edit mode takes precedence over the bubble. The edit area gets the untrimmed stored
        // text, while the bubble shows the trimmed text.
        if (editingRolle == rolle) {
            block.add(createEditArea(rolle, accent, text));
        } else if (hasText) {
            block.add(createBubble(rolle, bg, accent, text.trim()));
        } else {
            block.add(createEmptyRow(rolle));
        }
        return block;
    }

    private JPanel createBubble(Rolle rolle, Color bg, Color accent, String text) {
        // Custom painting draws a rounded background with a 6 px arc and a 3 px accent stripe at
        // the left edge. setOpaque(false) below keeps Swing from filling a plain rectangle first.
        JPanel bubble = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(bg);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
                g2.setColor(accent);
                g2.fillRect(0, 0, 3, getHeight());
                g2.dispose();
            }
            // Caps the height at the preferred height so the vertical BoxLayout can stretch the
            // bubble in width but never in height.
            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        bubble.setOpaque(false);
        bubble.setBorder(new EmptyBorder(9, 12, 9, 12));
        bubble.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The click handler and hand cursor are added only when editing is allowed, so read-only
        // bubbles do not react to clicks.
        if (editable) {
            bubble.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            bubble.setToolTipText("Klicken zum Bearbeiten");
            bubble.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) { startEdit(rolle); }
            });
        }

        // HTML-Wrap mit Erwartungsbreite des Dialogs (Body-Padding abziehen)
        int htmlWidth = Math.max(DIALOG_MIN_WIDTH - 100, DIALOG_WIDTH - 80);
        // Escaping must run before the newline replacement; otherwise the inserted <br> tags would
        // be escaped into visible text.
        JLabel textLbl = new JLabel("<html><body style='width:" + htmlWidth + "px'>"
                + escapeHtml(text).replace("\n", "<br>") + "</body></html>");
        textLbl.setFont(Config.getAppTextFont());
        textLbl.setForeground(DesignTokens.TEXT_PRIMARY);
        bubble.add(textLbl, BorderLayout.CENTER);
        return bubble;
    }

    /**
     * Shown when a role has no text; the add button appears only in editable mode and opens the
     * same edit area as a bubble click.
     */
    private JPanel createEmptyRow(Rolle rolle) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel empty = new JLabel("Keine Bemerkung");
        empty.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
        empty.setForeground(DesignTokens.TEXT_DISABLED);
        row.add(empty, BorderLayout.WEST);

        if (editable) {
            JButton add = UIUtils.createAddButton("Hinzufügen", 140);
            add.addActionListener(e -> startEdit(rolle));
            row.add(add, BorderLayout.EAST);
        }
        return row;
    }

    private JPanel createEditArea(Rolle rolle, Color accent, String current) {
        JPanel area = new JPanel();
        area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
        area.setOpaque(false);
        area.setAlignmentX(Component.LEFT_ALIGNMENT);

        JTextArea ta = UIUtils.createBemerkungTextArea(4, 28);
        // A null remark starts as an empty text area.
        ta.setText(current != null ? current : "");
        ta.setFont(Config.getAppTextFont());
        ta.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(accent, 1),
                new EmptyBorder(6, 8, 6, 8)));
        ta.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the height at 100 px so the BoxLayout does not stretch the text area over the whole
        // dialog.
        ta.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
        area.add(ta);

        area.add(Box.createVerticalStrut(8));

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton cancel = UIUtils.createStandardAdminButton("Abbrechen", 120);
        // Cancel only leaves edit mode. The typed text is lost because rebuildBody rebuilds from
        // the stored text.
        cancel.addActionListener(e -> {
            editingRolle = null;
            rebuildBody();
        });
        JButton save = UIUtils.createSaveButton("Speichern", 130);
        // Reads the text area at click time and passes it to persist untrimmed.
        save.addActionListener(e -> persist(rolle, ta.getText()));
        actions.add(cancel);
        actions.add(save);
        area.add(actions);

        // Fokus + Cursor ans Ende
        SwingUtilities.invokeLater(() -> {
            ta.requestFocusInWindow();
            ta.setCaretPosition(ta.getText().length());
        });
        return area;
    }

    // ============================================================
    // Edit / Persist
    // ============================================================

    private void startEdit(Rolle rolle) {
        // Repeats the permission check so no caller can start editing in read-only mode.
        if (!editable) return;
        // Switching roles while one edit is open discards the unsaved text of the first role,
        // because the rebuild drops its edit area.
        editingRolle = rolle;
        rebuildBody();
    }

    private void persist(Rolle rolle, String raw) {
        // Trims the input; an empty result is stored as null, which clears the remark. For
        // example, "  abc \n" is stored as "abc" and "   " as null.
        String neu = (raw != null) ? raw.trim() : "";
        String toStore = neu.isEmpty() ? null : neu;
        try {
            if (rolle == Rolle.KUNDE) {
                auftragService.aktualisiereBemerkung(auftragId, toStore);
                kundeText = toStore;
            } else {
                // A false result means no production exists for this order item. The message box
                // is shown, edit mode ends, and neither the local text nor the callback changes.
                boolean ok = produktionService.aktualisiereProduzentenBemerkungByAuftrag(auftragId, toStore);
                if (!ok) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Für diesen Posten existiert noch keine Produktion.\n"
                                    + "Bitte zuerst eine Produktion anlegen.",
                            "Hinweis", JOptionPane.INFORMATION_MESSAGE);
                    editingRolle = null;
                    rebuildBody();
                    return;
                }
                produzentText = toStore;
            }
            // The callback runs only after a successful save and receives the stored value, which
            // may be null.
            if (onSaved != null) onSaved.accept(rolle, toStore);
            editingRolle = null;
            rebuildBody();
        } catch (SQLException ex) {
            logger.logError("Fehler beim Speichern der " + rolle + "-Bemerkung für Posten " + auftragId, ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Speichern fehlgeschlagen:\n" + ex.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ============================================================
    // Helpers
    // ============================================================

    private void positionNextTo(Component anchor) {
        // Without a visible anchor there is no screen position to read, so the dialog is centred
        // on its owner instead.
        if (anchor == null || !anchor.isShowing()) {
            setLocationRelativeTo(getOwner());
            return;
        }
        // getLocationOnScreen requires a showing component, which the check above ensures.
        Point p = anchor.getLocationOnScreen();
        Dimension size = getSize();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

        // Standard: rechts neben dem Anker
        int x = p.x + anchor.getWidth() + 8;
        int y = p.y;

        // With the anchor at x=1500 instead, 1708+420 exceeds 1912, so x becomes max(8,
        // 1500-420-8) = 1072 and the dialog sits to the left.
        if (x + size.width > screen.width - 8) {
            // weniger Platz rechts → links vom Anker
            x = Math.max(8, p.x - size.width - 8);
        }
        // Moves the dialog up so its bottom stays 8 px above the screen edge, but never above y=8.
        if (y + size.height > screen.height - 8) {
            y = Math.max(8, screen.height - size.height - 8);
        }
        setLocation(x, y);
    }

    /**
     * Escapes the characters that would otherwise be read as HTML inside the JLabel; null becomes
     * an empty string.
     */
    private static String escapeHtml(String s) {
        if (s == null) return "";
        // "&" is replaced first so the ampersands of the later entities are not escaped a second
        // time.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
