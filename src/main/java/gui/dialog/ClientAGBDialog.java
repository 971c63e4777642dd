/*
 * Shows a modal, undecorated terms dialog as a card with a header in the app button theme color
 * (title, close button, optional help line), a read-only wrapping text area in a scroll pane, and
 * a two-button footer. Only Accept runs the caller's onAccept callback, before disposing. Decline,
 * the close button and Escape just dispose, so the caller learns of acceptance only through that
 * callback. The constructor builds the parts, packs, sizes the window to 4:3 within screen limits,
 * centers it on the parent, and then passes it to the rounded-frame and dimmer helpers.
 */
package gui.dialog;

import core.Config;

import gui.ClientModalDimmer;
import gui.ClientWindowShape;
import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import util.SvgLoader;
import util.ThemeColorUtils;

/**
 * AGB-Dialog: 16px Außenrand, zentrierte Karte, SVG-✕,
 * Escape schließt, Ablehnen unten links; optional Hilfezeile „Bitte lesen …“.
 */
public class ClientAGBDialog extends JDialog {

    /**
     * Together with DIALOG_WIDTH_OUTER_EXTRA this caps the window width at 968 px on wide screens.
     */
    private static final int MAX_CARD_WIDTH = 920;
    private static final int DIALOG_WIDTH_OUTER_EXTRA = 48;
    /**
     * Floor for the window width, applied both to the first width and to a width recomputed from a
     * capped height.
     */
    private static final int MIN_DIALOG_WIDTH = 700;
    /** Mindesthöhe der Karte */
    private static final int MIN_CARD_HEIGHT = 480;
    /** Bevorzugte Höhe der ScrollPane */
    private static final int SCROLL_PREF_HEIGHT = 380;
    /** Seitenverhältnis (Breite : Höhe); Höhe wird aus der Breite berechnet */
    private static final double ASPECT_WIDTH = 4.0;
    private static final double ASPECT_HEIGHT = 3.0;

    /**
     * @param agbText    anzuzeigender Text
     * @param guidedMode {@code true}: Hilfezeile unter der Titelzeile anzeigen
     */
    public ClientAGBDialog(Window parent, String agbText, boolean guidedMode, Runnable onAccept) {
        // APPLICATION_MODAL blocks the other windows of the application, and setVisible(true) on
        // this dialog returns only after it is disposed.
        super(parent, "Allgemeine Geschäftsbedingungen", Dialog.ModalityType.APPLICATION_MODAL);
        // Without a native title bar, moving comes from installHeaderDrag and closing from the ✕
        // button, Escape and the footer.
        setUndecorated(true);
        setResizable(true);

        JPanel outer = new JPanel(new GridBagLayout());
        outer.setOpaque(false);
        // Transparent 16 px margin around the card; the card fills the rest through the GridBag
        // constraints below.
        outer.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

        // Modaler Kartenkörper (Tenant-farbige Header-Zeile oben, scrollbarer Inhalt, Footer unten)
        JPanel card = new JPanel(new BorderLayout(0, 0));
        card.setOpaque(true);
        card.setBackground(DesignTokens.BG_SURFACE);
        card.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
            new EmptyBorder(0, 0, 0, 0)
        ));

        // Titelzeile: [Titel/Hilfe] links, SVG-✕ rechts
        JPanel headerBar = buildHeaderBar(guidedMode);
        card.add(headerBar, BorderLayout.NORTH);

        // Nur lesbarer Text in der Schriftfamilie der Anwendung
        JTextArea agbTextArea = new JTextArea(agbText);
        // The text takes no focus and has no highlighter, so keyboard focus can go to the default
        // Accept button and Enter triggers it.
        agbTextArea.setEditable(false);
        agbTextArea.setFocusable(false);
        agbTextArea.setRequestFocusEnabled(false);
        agbTextArea.setHighlighter(null);
        agbTextArea.setLineWrap(true);
        agbTextArea.setWrapStyleWord(true);
        agbTextArea.setFont(createAgbBodyFont());
        agbTextArea.setForeground(DesignTokens.TEXT_PRIMARY);
        agbTextArea.setBackground(DesignTokens.BG_SURFACE);
        agbTextArea.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Puts the caret at the start so the scroll pane shows the beginning of the text.
        agbTextArea.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(agbTextArea);
        scrollPane.setBorder(null);
        scrollPane.getViewport().setBackground(DesignTokens.BG_SURFACE);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Always evaluates to 652. This preferred size only feeds pack(), because the final window
        // size is set explicitly by setSize further down.
        int scrollPrefW = Math.max(320, 652);
        scrollPane.setPreferredSize(new Dimension(scrollPrefW, SCROLL_PREF_HEIGHT));
        // Lets the scroll pane shrink to 280 x 160 when the window is smaller than preferred.
        scrollPane.setMinimumSize(new Dimension(280, 160));

        JPanel scrollWrap = new JPanel(new BorderLayout());
        scrollWrap.setOpaque(true);
        scrollWrap.setBackground(DesignTokens.BG_SURFACE);
        scrollWrap.setBorder(new EmptyBorder(20, 20, 20, 20));
        scrollWrap.add(scrollPane, BorderLayout.CENTER);
        card.add(scrollWrap, BorderLayout.CENTER);

        JPanel footer = buildFooterBar(onAccept);
        card.add(footer, BorderLayout.SOUTH);

        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1;
        gc.weighty = 1;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.BOTH;
        // weightx/weighty 1 with fill BOTH stretch the card over the whole area inside the 16 px
        // margin.
        outer.add(card, gc);
        setContentPane(outer);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Deferred to a later event-dispatch cycle after opening: re-applies the body font
                // and the no-focus settings, then focuses the default button (Accept, set in
                // buildFooterBar) if one is set.
                SwingUtilities.invokeLater(() -> {
                    agbTextArea.setFont(createAgbBodyFont());
                    agbTextArea.setFocusable(false);
                    agbTextArea.setRequestFocusEnabled(false);
                    agbTextArea.setHighlighter(null);
                    Component d = getRootPane().getDefaultButton();
                    if (d != null) {
                        d.requestFocusInWindow();
                    }
                });
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // Once the dialog is closed, the owner is brought to the front and refocused on
                // the next cycle; nothing happens when there is no owner.
                Window owner = getOwner();
                if (owner != null) {
                    SwingUtilities.invokeLater(() -> {
                        owner.toFront();
                        owner.requestFocusInWindow();
                    });
                }
            }
        });

        installHeaderDrag(headerBar);
        installEscapeKey();

        // pack() only supplies the preferred width used as the starting point below; the size it
        // sets is replaced by setSize.
        pack();
        Dimension pref = getPreferredSize();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Example on a 1920 x 1080 screen: maxW = min(968, 1856) = 968 and maxH = 1000. A
        // preferred width of 700 or less gives w = 700 and h = 525, which stays within bounds.
        int maxW = (int) Math.min(MAX_CARD_WIDTH + DIALOG_WIDTH_OUTER_EXTRA, screen.getWidth() - 64);
        int maxH = (int) screen.getHeight() - 80;
        // Raises the width to MIN_DIALOG_WIDTH, then caps it at maxW; on a screen narrower than
        // 764 px the cap wins and the width falls below 700.
        int w = Math.min(Math.max(pref.width, MIN_DIALOG_WIDTH), maxW);
        // Height follows from width at 4:3, e.g. 700 → 525, and is then raised to at least
        // MIN_CARD_HEIGHT.
        int h = (int) Math.round(w * ASPECT_HEIGHT / ASPECT_WIDTH);
        h = Math.max(MIN_CARD_HEIGHT, h);
        // Example on a 1024 x 600 screen: maxW = 960, maxH = 520, w = 700, h = 525 > 520. So h =
        // 520, w = round(693.3) = 693 → raised to 700, h = 525 → capped to 520. The result is 700
        // x 520, and the ratio gives way to the minimum width and the screen height.
        if (h > maxH) {
            h = maxH;
            w = (int) Math.round(h * ASPECT_WIDTH / ASPECT_HEIGHT);
            w = Math.max(MIN_DIALOG_WIDTH, Math.min(w, maxW));
            h = (int) Math.round(w * ASPECT_HEIGHT / ASPECT_WIDTH);
            h = Math.min(Math.max(h, MIN_CARD_HEIGHT), maxH);
        }
        // Overrides the size from pack(); the setResizable(true) flag above still allows later
        // changes.
        setSize(w, h);
        setLocationRelativeTo(parent);
        // Both helpers receive the dialog only after its final size and position are set.
        ClientWindowShape.applyRoundedFrame(this, 12);
        ClientModalDimmer.install(this);
    }

    /**
     * Tenant-farbige Kopfzeile mit Titel und SVG-✕. Bei {@code guidedMode} zusätzlich die Hilfezeile unter dem Titel.
     */
    private JPanel buildHeaderBar(boolean guidedMode) {
        // The header background is the app button theme color, with a contrasting text color from
        // ThemeColorUtils.
        Color tenantColor = Config.getAppButtonThemeColor();
        Color headerFg = ThemeColorUtils.getTextColorOnBackground(tenantColor);
        // The muted help color depends only on the red channel of the header text: a dark
        // foreground (red below 128) gives gray 68, a light one gives gray 221.
        Color helpMutedFg = (headerFg.getRed() < 128)
            ? new Color(68, 68, 68)
            : new Color(221, 221, 221);
        // Turns the color into a CSS hex string for the HTML label, e.g. (68, 68, 68) → "#444444".
        String helpHtmlColor = String.format("#%02x%02x%02x",
            helpMutedFg.getRed(), helpMutedFg.getGreen(), helpMutedFg.getBlue());

        JPanel bar = new JPanel();
        bar.setLayout(new BoxLayout(bar, BoxLayout.Y_AXIS));
        bar.setOpaque(true);
        bar.setBackground(tenantColor);
        // In guided mode the bottom padding shrinks from 12 to 8, because the help row adds a 6 px
        // strut and its own 4 px bottom border.
        bar.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
            new EmptyBorder(12, 20, guidedMode ? 8 : 12, 20)
        ));

        JPanel titleRow = new JPanel(new BorderLayout(12, 0));
        titleRow.setOpaque(false);
        // BoxLayout Y_AXIS aligns children by alignmentX, so the title row and help row both use
        // LEFT_ALIGNMENT to line up on the left.
        titleRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel titleLabel = new JLabel("Allgemeine Geschäftsbedingungen");
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 15f));
        titleLabel.setForeground(headerFg);
        titleRow.add(titleLabel, BorderLayout.WEST);

        JButton btnClose = new JButton();
        // If the SVG loader returns null, the button falls back to an 18 pt ✕ glyph; the tooltip
        // is set only with the icon.
        ImageIcon closeIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross.svg", 20, 20);
        if (closeIcon != null) {
            btnClose.setIcon(closeIcon);
            btnClose.setToolTipText("Schliessen");
        } else {
            btnClose.setText("\u2715");
            btnClose.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 18f));
        }
        styleHeaderGhostButton(btnClose, headerFg);
        // Closing here only disposes; onAccept is not run.
        btnClose.addActionListener(e -> dispose());
        titleRow.add(btnClose, BorderLayout.EAST);
        bar.add(titleRow);

        if (guidedMode) {
            bar.add(Box.createVerticalStrut(6));
            JLabel helpLabel = new JLabel(
                "<html><div style='color:" + helpHtmlColor + ";text-align:left;'>"
                    + "Bitte lesen Sie die Geschäftsbedingungen aufmerksam durch. "
                    + "Wenn Sie einverstanden sind, tippen Sie unten auf <b>Akzeptieren</b>. "
                    + "Erst dann wird Ihr Auftrag abgeschlossen."
                    + "</div></html>"
            );
            helpLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
            helpLabel.setHorizontalAlignment(JLabel.LEFT);
            helpLabel.setBorder(new EmptyBorder(0, 0, 4, 0));
            JPanel helpRow = new JPanel(new BorderLayout());
            helpRow.setOpaque(false);
            helpRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            helpRow.add(helpLabel, BorderLayout.WEST);
            bar.add(helpRow);
        }
        return bar;
    }

    /**
     * Footer mit gleichbreiten Buttons (Ablehnen links, Akzeptieren rechts) per {@link GridLayout}(1,2).
     * Der Footer steht bei {@link BorderLayout#SOUTH}; {@link GridLayout} verteilt die beiden Spalten gleich.
     */
    private JPanel buildFooterBar(Runnable onAccept) {
        // GridLayout(1, 2) gives both buttons equal width, and the order of add() below puts
        // Decline on the left and Accept on the right.
        JPanel footer = new JPanel(new GridLayout(1, 2, 0, 0));
        footer.setOpaque(true);
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, DesignTokens.COLOR_BORDER));

        // Akzeptieren: Tenant-Hintergrund, Vordergrund kontrastierend dazu
        Color tenant = Config.getAppButtonThemeColor();
        Color tenantText = ThemeColorUtils.getTextColorOnBackground(tenant);
        JButton btnAkzeptieren = new JButton("Akzeptieren");
        btnAkzeptieren.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        btnAkzeptieren.setOpaque(true);
        btnAkzeptieren.setBackground(tenant);
        btnAkzeptieren.setForeground(tenantText);
        btnAkzeptieren.setFocusPainted(false);
        btnAkzeptieren.setBorderPainted(false);
        btnAkzeptieren.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnAkzeptieren.setBorder(BorderFactory.createEmptyBorder(14, 8, 14, 8));
        // onAccept may be null. If present, it runs while the dialog is still shown, before
        // dispose().
        btnAkzeptieren.addActionListener(e -> {
            if (onAccept != null) {
                onAccept.run();
            }
            dispose();
        });

        // Ablehnen: Trennlinie rechts
        JButton btnAblehnen = new JButton("Ablehnen");
        btnAblehnen.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        btnAblehnen.setOpaque(true);
        btnAblehnen.setBackground(DesignTokens.BG_TABLE_ALT);
        btnAblehnen.setForeground(DesignTokens.TEXT_SECONDARY);
        btnAblehnen.setFocusPainted(false);
        btnAblehnen.setBorderPainted(false);
        btnAblehnen.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A translucent white line on the right edge separates Decline from Accept, inside the
        // same 14/8 padding.
        btnAblehnen.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(255, 255, 255, 50)),
            BorderFactory.createEmptyBorder(14, 8, 14, 8)
        ));
        btnAblehnen.addActionListener(e -> dispose());

        footer.add(btnAblehnen);
        footer.add(btnAkzeptieren);
        // Enter in the dialog triggers Accept, and windowOpened focuses this button.
        getRootPane().setDefaultButton(btnAkzeptieren);
        return footer;
    }

    private void installHeaderDrag(JPanel headerBar) {
        // A one-element array holds the press point so the press, release and drag listeners can
        // share and change it.
        final Point[] dragStart = { null };
        headerBar.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    dragStart[0] = e.getPoint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                dragStart[0] = null;
            }
        });
        headerBar.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragStart[0] == null || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                Point loc = ClientAGBDialog.this.getLocation();
                // The header moves with the window, so each drag event is measured against the
                // same grab point. Example: pressed at (100, 10), dragged to (130, 25) → window
                // moves 30 px right and 15 px down.
                ClientAGBDialog.this.setLocation(
                    loc.x + e.getX() - dragStart[0].x,
                    loc.y + e.getY() - dragStart[0].y
                );
            }
        });
    }

    private void installEscapeKey() {
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component has focus; it only
        // disposes, like Decline.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeAgbDialog");
        getRootPane().getActionMap().put("closeAgbDialog", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
    }

    private static void styleHeaderGhostButton(JButton b, Color foreground) {
        b.setForeground(foreground);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setMargin(new Insets(2, 6, 2, 6));
    }

    /**
     * Schriftfamilie der Anwendung als reguläre 13pt-Font.
     */
    private static Font createAgbBodyFont() {
        // Only the family is taken from the app font; weight, posture and the 13 pt size are set
        // explicitly, so any bold or italic style of the app font is dropped.
        String family = Config.getAppFont().getFamily();
        Map<TextAttribute, Object> attrs = new HashMap<>();
        attrs.put(TextAttribute.FAMILY, family);
        attrs.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
        attrs.put(TextAttribute.POSTURE, TextAttribute.POSTURE_REGULAR);
        attrs.put(TextAttribute.SIZE, 13f);
        return new Font(attrs);
    }
}
