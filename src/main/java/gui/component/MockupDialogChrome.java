/*
 * Static factories for the parts of a dialog: a bordered root shell, a title bar with dot, title
 * and close button, a content header, a bordered table card, a footer and its two button styles,
 * plus helpers that let the window be dragged by its title bar and closed with Escape. Each
 * factory call returns new components that share only colors and fonts. The two install helpers
 * add listeners or bindings to components passed in by the caller, so calling them again on the
 * same component adds them again.
 */
package gui.component;

import core.Config;

import gui.DesignTokens;
import gui.RemarkSemanticColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import util.SvgLoader;

/**
 * Gemeinsame Dialog-Chrome: Shell, Titelleiste, Inhaltskopf, Tabellen-Karte und Footer.
 */
public final class MockupDialogChrome {

    private MockupDialogChrome() {}

    /** Dialog-Shell: Fläche mit Rand, {@link BorderLayout} für Titlebar / Card / Footer. */
    public static JPanel createRootShell() {
        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(DesignTokens.BG_SURFACE);
        root.setBorder(BorderFactory.createLineBorder(Config.getAppBorderColor(), 1));
        return root;
    }

    /** Dialog-Titelleiste mit Punkt, Titel und Schließen-Kreuz. */
    public static JPanel createTitlebar(String title, Runnable onClose) {
        // The 8-pixel gap separates the left dot-and-title group from the close button on the east
        // side.
        JPanel bar = new JPanel(new BorderLayout(8, 0));
        bar.setOpaque(true);
        bar.setBackground(DesignTokens.BG_TABLE_ALT);
        bar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                new EmptyBorder(10, 14, 10, 10)));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        left.setOpaque(false);
        // The dot is an anonymous panel that fills a circle at its own size; FlowLayout honours
        // its 9x9 preferred size.
        JPanel dot = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(RemarkSemanticColors.TITLE_DOT);
                g2.fillOval(0, 0, getWidth(), getHeight());
                g2.dispose();
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(9, 9);
            }
        };
        dot.setOpaque(false);
        left.add(dot);
        JLabel titleLbl = new JLabel(title);
        titleLbl.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12.5f));
        titleLbl.setForeground(DesignTokens.TEXT_SECONDARY);
        left.add(titleLbl);
        bar.add(left, BorderLayout.WEST);

        JButton close = new JButton();
        // The close icon is tinted with the disabled text color; if the SVG cannot be loaded, a
        // text glyph in the same color is used instead.
        ImageIcon closeIcon = SvgLoader.loadSvgIconTinted(
                "/rsc/Icon/svg/cross.svg", 14, 14, DesignTokens.TEXT_DISABLED);
        if (closeIcon != null) {
            close.setIcon(closeIcon);
        } else {
            close.setText("\u2715");
            close.setForeground(DesignTokens.TEXT_DISABLED);
        }
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.setFocusPainted(false);
        close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        close.setToolTipText("Schliessen");
        // The button itself closes nothing; it only runs onClose, and with a null callback
        // clicking it has no effect.
        close.addActionListener(e -> {
            if (onClose != null) {
                onClose.run();
            }
        });
        bar.add(close, BorderLayout.EAST);
        return bar;
    }

    /** Verschiebt das Fenster per Ziehen an der Titelzeile. */
    public static void installTitlebarDrag(Window window, JComponent titlebar) {
        // A one-element array lets both listeners share the press point, which is in title bar
        // coordinates.
        final Point[] offset = {null};
        titlebar.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                offset[0] = e.getPoint();
            }
        });
        // Motion events need their own listener registration, separate from the press listener.
        titlebar.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // A drag that was not preceded by a press on the title bar is ignored.
                if (offset[0] == null) {
                    return;
                }
                Point loc = window.getLocation();
                // Moves the window by the pointer's distance from the press point: pressed at
                // (100,10) and dragged to (130,15) moves it by (30,5). Because the title bar moves
                // with the window, later events stay relative to the same point.
                window.setLocation(loc.x + e.getX() - offset[0].x,
                        loc.y + e.getY() - offset[0].y);
            }
        });
    }

    /** Inhaltskopf – Überschrift links. */
    public static JPanel createHeaderTitle(String title) {
        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(true);
        header.setBackground(DesignTokens.BG_SURFACE);
        header.setBorder(new EmptyBorder(14, 18, 10, 18));
        JLabel titleLbl = new JLabel(title);
        titleLbl.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        titleLbl.setForeground(DesignTokens.TEXT_PRIMARY);
        header.add(titleLbl, BorderLayout.WEST);
        return header;
    }

    /** Tabellen-Karte: Fläche mit 1-px-Rand. */
    public static JPanel wrapTableCard(JComponent tableOrScroll) {
        // The outer panel supplies the side and bottom margins; the inner card draws the 1-pixel
        // border around the table.
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(true);
        wrap.setBackground(DesignTokens.BG_SURFACE);
        wrap.setBorder(new EmptyBorder(0, 18, 14, 18));
        JPanel card = new JPanel(new BorderLayout());
        card.setOpaque(true);
        card.setBackground(DesignTokens.BG_SURFACE);
        card.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1));
        card.add(tableOrScroll, BorderLayout.CENTER);
        wrap.add(card, BorderLayout.CENTER);
        return wrap;
    }

    /** Footer-Leiste mit Hairline oben; Aktionen per {@link #createSecondaryFooterButton} / {@link #createPrimaryFooterButton}. */
    public static JPanel createFooter() {
        // Returned empty; callers add the footer buttons themselves.
        JPanel footer = new JPanel(new BorderLayout(8, 0));
        footer.setOpaque(true);
        footer.setBackground(DesignTokens.BG_SURFACE);
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, DesignTokens.COLOR_BORDER),
                new EmptyBorder(11, 18, 11, 18)));
        return footer;
    }

    /** Sekundärbutton mit optionalem Icon führend. */
    public static JButton createSecondaryFooterButton(String text, ImageIcon icon) {
        JButton btn = new JButton(text);
        btn.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        btn.setBackground(DesignTokens.BG_SURFACE);
        btn.setForeground(DesignTokens.TEXT_PRIMARY);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
                new EmptyBorder(6, 12, 6, 12)));
        if (icon != null) {
            btn.setIcon(icon);
            btn.setHorizontalTextPosition(SwingConstants.RIGHT);
            btn.setIconTextGap(5);
        }
        // Measured after font, border and icon are set, so the minimum width of 120 applies to the
        // full content. A natural width of 90 becomes 120, 150 stays 150, and the height is always
        // 32.
        Dimension pref = btn.getPreferredSize();
        btn.setPreferredSize(new Dimension(Math.max(pref.width, 120), 32));
        return btn;
    }

    /** Primärbutton. */
    public static JButton createPrimaryFooterButton(String text) {
        JButton btn = new JButton(text);
        btn.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        btn.setBackground(RemarkSemanticColors.PRIMARY_BTN);
        btn.setForeground(Color.WHITE);
        // Opaque with no painted border, so the primary color fills the whole button; the empty
        // border still adds the padding.
        btn.setOpaque(true);
        btn.setFocusPainted(false);
        btn.setBorderPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setBorder(new EmptyBorder(6, 16, 6, 16));
        Dimension pref = btn.getPreferredSize();
        // Same sizing rule as the secondary button, with a minimum width of 100.
        btn.setPreferredSize(new Dimension(Math.max(pref.width, 100), 32));
        return btn;
    }

    /** ESC schließt den Dialog. */
    public static void installEscapeToClose(JDialog dialog) {
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus. The action key
        // "close" replaces any other action of that name on this root pane, and the dialog is
        // disposed rather than hidden.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        dialog.getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
    }
}
