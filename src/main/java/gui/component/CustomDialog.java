/*
 * Builds and shows an undecorated, application-modal message box in several kinds (error, warning,
 * info, success, two yes/no confirms and a masked PIN prompt), and reports what the user chose.
 * Each public static show method resolves an owner window, constructs the dialog and blocks in
 * setVisible(true) until the dialog is disposed. It then reads the private result field, and for
 * the PIN kind the password field, from that disposed instance. Every button, Enter in the PIN
 * field and Escape first set result and then call dispose, so the value is in place before the
 * blocked caller resumes.
 */
package gui.component;

import core.Config;

import gui.ClientModalDimmer;
import gui.ClientWindowShape;
import gui.DesignTokens;
import gui.UIConstants;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import util.SvgLoader;
import util.ThemeColorUtils;

public class CustomDialog extends JDialog {

    /**
     * Selects the accent color, the drawn glyph and the button set; CONFIRM and CONFIRM_INFO get
     * the same buttons and differ only in color and glyph.
     */
    public enum DialogType {
        ERROR,
        WARNING,
        INFO,
        SUCCESS,
        CONFIRM_INFO,
        CONFIRM,
        PIN_INPUT
    }

    /**
     * NO is set only by the left confirm button; CANCEL comes from Escape, the PIN cancel button,
     * or the initial value.
     */
    public enum DialogResult {
        YES,
        NO,
        CANCEL
    }

    /**
     * Starts as CANCEL so a dialog disposed without any button press reads as neither confirmed
     * nor declined.
     */
    private DialogResult result = DialogResult.CANCEL;
    /**
     * Created only for PIN_INPUT and null for every other kind, which is why the focus code and
     * showPinInput check it before use.
     */
    private JPasswordField pinField;
    /**
     * Null means the default German labels chosen in createButtonPanel; the No text goes on the
     * left button.
     */
    private String customConfirmNoText;
    private String customConfirmYesText;
    /**
     * Null or blank (after trim) means the drawn vector glyph is used instead of an SVG badge.
     */
    private String customSvgIconPath;
    /**
     * Bounds for adjustSize; the maximum also fixes the message wrap width in createBody, 600 -
     * 120 = 480.
     */
    private static final int DIALOG_MIN_WIDTH = 460;
    private static final int DIALOG_MAX_WIDTH = 600;
    /**
     * Both icon variants report and paint a 48x48 circle; the SVG inner image of 26 pixels is
     * centered in it at an offset of (48 - 26) / 2 = 11.
     */
    private static final int ICON_SIZE = 48;
    private static final int SVG_BADGE_INNER_SIZE = 26;
    private static final float MESSAGE_FONT_SIZE = 17f;

    private CustomDialog(Window owner, String title, String message, DialogType type) {
        this(owner, title, message, type, null, null, null);
    }

    private CustomDialog(Window owner, String title, String message, DialogType type, String customNoText, String customYesText) {
        this(owner, title, message, type, customNoText, customYesText, null);
    }

    /**
     * Order matters: the custom texts and icon path must be stored before buildUI, because
     * createButtonPanel and createIcon read them. pack must run before adjustSize so the preferred
     * size reflects the wrapped message. Centering comes after sizing so it uses the final bounds,
     * and with a null owner the dialog is centered on the screen.
     */
    private CustomDialog(Window owner, String title, String message, DialogType type, String customNoText, String customYesText, String customSvgIconPath) {
        super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        setUndecorated(true);
        this.customConfirmNoText = customNoText;
        this.customConfirmYesText = customYesText;
        this.customSvgIconPath = customSvgIconPath;
        buildUI(title, message, type);
        pack();
        adjustSize();
        setLocationRelativeTo(owner);
        gui.ClientWindowShape.applyRoundedFrame(this, 12);
        gui.ClientModalDimmer.install(this);
    }

    // ========================================
    // DYNAMISCHE DIALOG-GRÖSSE
    // ========================================

    private void adjustSize() {
        // Only the width is clamped and the packed height is kept. A preferred width of 380
        // becomes 460 and 720 becomes 600, while the message height that was already computed at
        // the 480 wrap width stays intact.
        Dimension pref = getPreferredSize();
        int width = Math.max(DIALOG_MIN_WIDTH, Math.min(pref.width, DIALOG_MAX_WIDTH));
        int height = pref.height;
        setSize(width, height);
    }

    // ========================================
    // AUFBAU
    // ========================================

    private void buildUI(String title, String message, DialogType type) {
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Config.getAppContentBgColor());
        // Draws a 1-pixel gray outline around the whole dialog; the inner empty border has zero
        // insets and adds no space.
        root.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(180, 180, 180), 1),
                new EmptyBorder(0, 0, 0, 0)));

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(Config.getAppContentBgColor());

        // The vertical BoxLayout stacks, top to bottom, the accent strip, the icon-and-text body
        // and the button row.
        content.add(createHeaderStrip(type));
        JPanel body = createBody(title, message, type);
        content.add(body);
        content.add(createButtonPanel(type));

        root.add(content);
        setContentPane(root);

        // Listener that adjusts focus when the dialog opens and returns it to the owner when the
        // dialog closes.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Deferred so the focus requests run after the window is actually shown; for
                // PIN_INPUT the password field then takes focus, since createButtonPanel queues no
                // button focus for that kind.
                SwingUtilities.invokeLater(() -> {
                    toFront();
                    requestFocusInWindow();
                    if (type == DialogType.PIN_INPUT && pinField != null) {
                        pinField.requestFocusInWindow();
                    }
                });
            }

            // dispose fires windowClosed, so every close path hands focus back to the owner
            // window, deferred past the disposal.
            @Override
            public void windowClosed(WindowEvent e) {
                Window owner = getOwner();
                if (owner != null) {
                    SwingUtilities.invokeLater(() -> {
                        owner.toFront();
                        owner.requestFocusInWindow();
                    });
                }
            }
        });

        // The content panel is the drag handle, so press-and-drag on its own area moves the
        // undecorated dialog.
        installDrag(content);
        installEscapeKey();
    }

    /**
     * Mehrzeiliger, nicht editierbarer Meldungstext mit Zeilenumbruch und
     * LCD-Text-Antialiasing.
     */
    private static JTextArea createDialogMessageArea(String message) {
        // Paints through a copy of the Graphics with LCD text antialiasing and integer metrics,
        // then disposes the copy so the hints do not carry over to other painting.
        JTextArea messageArea = new JTextArea(message) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                        RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
                super.paintComponent(g2);
                g2.dispose();
            }
        };
        messageArea.setFont(Config.getAppFont().deriveFont(Font.PLAIN, MESSAGE_FONT_SIZE));
        messageArea.setForeground(Config.getAppTextColor());
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setEditable(false);
        messageArea.setOpaque(false);
        messageArea.setBorder(null);
        // Kept out of focus traversal so keyboard focus goes to the buttons or the PIN field; the
        // caret color just matches the text.
        messageArea.setFocusable(false);
        messageArea.setCaretColor(messageArea.getForeground());
        return messageArea;
    }

    // ========================================
    // HEADER LEISTE (farbiger Streifen oben)
    // ========================================

    private JPanel createHeaderStrip(DialogType type) {
        Color accentColor = getAccentColor(type);

        JPanel strip = new JPanel(new BorderLayout());
        strip.setBackground(accentColor);
        // A 6-pixel-high colored band in the type's accent color; its zero preferred width leaves
        // the width to the dialog.
        strip.setPreferredSize(new Dimension(0, 6));
        return strip;
    }

    // ========================================
    // BODY
    // ========================================

    private JPanel createBody(String title, String message, DialogType type) {
        // The horizontal gap of 16 separates the icon in WEST from the text column in CENTER.
        JPanel body = new JPanel(new BorderLayout(16, 0));
        body.setBackground(Config.getAppContentBgColor());
        body.setBorder(new EmptyBorder(20, 24, 10, 24));

        JLabel iconLabel = new JLabel(createIcon(type));
        // Top alignment keeps the icon level with the title when the message wraps to many lines.
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        body.add(iconLabel, BorderLayout.WEST);

        JPanel textPanel = new JPanel();
        textPanel.setBackground(Config.getAppContentBgColor());
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(Config.getAppFontH4());
        titleLabel.setForeground(Config.getAppTextColor());
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        textPanel.add(titleLabel);

        textPanel.add(Box.createVerticalStrut(8));

        JTextArea messageArea = createDialogMessageArea(message);
        // Giving the area a 480-pixel width first makes its wrapped layout compute the height for
        // that width. The preferred size is then pinned to 480 by that height, so a long message
        // adds lines instead of widening the dialog past the clamp.
        int messageWrapWidth = DIALOG_MAX_WIDTH - 120;
        messageArea.setSize(messageWrapWidth, 8191);
        messageArea.invalidate();
        messageArea.setPreferredSize(new Dimension(
                messageWrapWidth, messageArea.getPreferredSize().height));
        messageArea.setMaximumSize(new Dimension(messageWrapWidth, Integer.MAX_VALUE));

        // Caps the wrapper's maximum height at its preferred height so the vertical BoxLayout
        // never stretches the message block, while the width may still grow.
        JPanel messageWrap = new JPanel(new BorderLayout(0, 0)) {
            @Override
            public Dimension getMaximumSize() {
                Dimension p = getPreferredSize();
                return new Dimension(Integer.MAX_VALUE, p.height);
            }
        };
        messageWrap.setBackground(Config.getAppContentBgColor());
        messageWrap.add(messageArea, BorderLayout.NORTH);
        messageWrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        textPanel.add(messageWrap);

        if (type == DialogType.PIN_INPUT) {
            textPanel.add(Box.createVerticalStrut(12));
            // A 15-column field whose maximum size of 250x40 stops the BoxLayout from stretching
            // it across the text column.
            pinField = new JPasswordField(15);
            pinField.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 18f));
            pinField.setMaximumSize(new Dimension(250, 40));
            pinField.setAlignmentX(Component.LEFT_ALIGNMENT);
            pinField.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(UIConstants.BORDER_GRAY, 1),
                    new EmptyBorder(6, 10, 6, 10)));
            textPanel.add(pinField);

            // Enter in the field confirms exactly like the OK button, setting YES before closing.
            pinField.addActionListener(e -> {
                result = DialogResult.YES;
                dispose();
            });
        }

        body.add(textPanel, BorderLayout.CENTER);
        return body;
    }

    // ========================================
    // BUTTON PANEL
    // ========================================

    private JPanel createButtonPanel(DialogType type) {
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(Config.getAppContentBgColor());
        wrapper.setBorder(new EmptyBorder(6, 24, 20, 24));

        JSeparator sep = new JSeparator();
        sep.setForeground(new Color(230, 230, 230));
        wrapper.add(sep, BorderLayout.NORTH);

        // Right-aligned row with 10-pixel gaps; the separator above it sits in the wrapper's
        // NORTH.
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        btnPanel.setBackground(Config.getAppContentBgColor());

        switch (type) {
            case CONFIRM_INFO:
            case CONFIRM: {
                // The left button is the negative answer and the right one the positive;
                // showConfirm's leftButtonText lands here as the No text.
                String noText = customConfirmNoText != null ? customConfirmNoText : "Nein";
                String yesText = customConfirmYesText != null ? customConfirmYesText : "Ja";

                JButton btnNo = createStyledButton(noText, false);
                btnNo.addActionListener(e -> { result = DialogResult.NO; dispose(); });
                btnPanel.add(btnNo);

                JButton btnYes = createStyledButton(yesText, true);
                btnYes.addActionListener(e -> { result = DialogResult.YES; dispose(); });
                btnPanel.add(btnYes);

                // Queued during construction so the Yes button holds focus once the dialog is
                // shown.
                SwingUtilities.invokeLater(btnYes::requestFocusInWindow);
                break;
            }
            // Cancel sets CANCEL, which makes showPinInput return null; no focus is queued here so
            // the windowOpened handler can give it to the PIN field.
            case PIN_INPUT: {
                JButton btnCancel = createStyledButton("Abbrechen", false);
                btnCancel.addActionListener(e -> { result = DialogResult.CANCEL; dispose(); });
                btnPanel.add(btnCancel);

                JButton btnOk = createStyledButton("OK", true);
                btnOk.addActionListener(e -> { result = DialogResult.YES; dispose(); });
                btnPanel.add(btnOk);
                break;
            }
            // ERROR, WARNING, INFO and SUCCESS get a single OK that sets YES; their show methods
            // return nothing, so the result is not read.
            default: {
                JButton btnClose = createStyledButton("OK", true);
                btnClose.addActionListener(e -> { result = DialogResult.YES; dispose(); });
                btnPanel.add(btnClose);
                SwingUtilities.invokeLater(btnClose::requestFocusInWindow);
                break;
            }
        }

        wrapper.add(btnPanel, BorderLayout.CENTER);
        return wrapper;
    }

    /**
     * Paints the whole button itself: a rounded 8-pixel-radius fill, then the text centered.
     * Content area, border and focus painting are switched off so only this drawing shows. Hover
     * changes the fill: primary darkens the theme color by 0.16, secondary goes from light gray
     * 240 to 220.
     */
    private JButton createStyledButton(String text, boolean primary) {
        JButton btn = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                Color bg;
                if (primary) {
                    Color fill = Config.getAppButtonThemeColor();
                    bg = getModel().isRollover() ? ThemeColorUtils.darkenForPressed(fill, 0.16f) : fill;
                } else {
                    bg = getModel().isRollover() ? new Color(220, 220, 220) : new Color(240, 240, 240);
                }

                g2.setColor(bg);
                int ra = 8;
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), ra, ra);

                g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                int textX = (getWidth() - fm.stringWidth(getText())) / 2;
                // The baseline is placed so the ascent-to-descent box is vertically centered; for
                // height 44, ascent 14 and descent 4 that gives (44 + 14 - 4) / 2 = 27.
                int textY = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                g2.setColor(getForeground());
                g2.drawString(getText(), textX, textY);

                g2.dispose();
            }
        };

        btn.setFont(Config.getAppFontH5());

        if (primary) {
            // The primary text color is derived from the theme fill through ThemeColorUtils, so it
            // follows whatever color is configured.
            btn.setForeground(ThemeColorUtils.getTextColorOnBackground(Config.getAppButtonThemeColor()));
        } else {
            btn.setForeground(new Color(80, 80, 80));
        }

        btn.setPreferredSize(new Dimension(160, 44));
        btn.setMinimumSize(new Dimension(130, 44));
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return btn;
    }

    // ========================================
    // FARBEN UND ICONS
    // ========================================

    private Color getAccentColor(DialogType type) {
        // Shared by the header strip and both icon variants. CONFIRM uses the warning color like
        // WARNING, while CONFIRM_INFO and PIN_INPUT use the special-action color like INFO.
        switch (type) {
            case ERROR:
                return Config.getAppErrorColor();
            case WARNING:
                return Config.getAppWarningColor();
            case INFO:
            case CONFIRM_INFO:
                return DesignTokens.COLOR_SPECIAL_ACTION;
            case SUCCESS:
                return Config.getAppSuccessColor();
            case CONFIRM:
                return Config.getAppWarningColor();
            case PIN_INPUT:
                return DesignTokens.COLOR_SPECIAL_ACTION;
            default:
                return DesignTokens.COLOR_SPECIAL_ACTION;
        }
    }

    /**
     * Tries the custom SVG badge first; if the path is blank or loading returns null, it falls
     * back to a glyph drawn with 2D shapes.
     */
    private Icon createIcon(DialogType type) {
        final Color color = getAccentColor(type);

        if (customSvgIconPath != null && !customSvgIconPath.trim().isEmpty()) {
            Icon svgBadge = createSvgBadgeIcon(customSvgIconPath.trim(), color);
            if (svgBadge != null) {
                return svgBadge;
            }
        }

        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // The background disk is the accent color at alpha 30 of 255, a faint tint under
                // the full-color strokes.
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 30));
                g2.fillOval(x, y, ICON_SIZE, ICON_SIZE);

                g2.setColor(color);
                g2.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

                // All glyph coordinates are offsets from the circle center, which is x + 24, y +
                // 24 for the 48-pixel icon.
                int cx = x + ICON_SIZE / 2;
                int cy = y + ICON_SIZE / 2;

                switch (type) {
                    case ERROR:
                        // ERROR draws two diagonals spanning ±10 pixels, forming an X.
                        g2.drawLine(cx - 10, cy - 10, cx + 10, cy + 10);
                        g2.drawLine(cx + 10, cy - 10, cx - 10, cy + 10);
                        break;
                    case WARNING:
                    case CONFIRM:
                        // WARNING and CONFIRM draw an exclamation mark: a stroke from 12 above
                        // center to 2 below it, then a 5-pixel dot from 7 to 12 below it.
                        g2.drawLine(cx, cy - 12, cx, cy + 2);
                        g2.fillOval(cx - 2, cy + 7, 5, 5);
                        break;
                    case INFO:
                    case CONFIRM_INFO:
                        // INFO and CONFIRM_INFO draw the inverse: the dot on top and the stroke
                        // beneath it.
                        g2.fillOval(cx - 2, cy - 12, 5, 5);
                        g2.drawLine(cx, cy - 4, cx, cy + 12);
                        break;
                    case SUCCESS:
                        g2.drawLine(cx - 10, cy, cx - 3, cy + 8);
                        g2.drawLine(cx - 3, cy + 8, cx + 10, cy - 8);
                        break;
                    case PIN_INPUT:
                        // PIN_INPUT draws a padlock: a 20x16 rounded body starting 2 above center,
                        // a 14-wide upper half-arc as the shackle, and a keyhole dot.
                        g2.drawRoundRect(cx - 10, cy - 2, 20, 16, 4, 4);
                        g2.drawArc(cx - 7, cy - 14, 14, 16, 0, 180);
                        g2.fillOval(cx - 2, cy + 4, 5, 5);
                        break;
                    default:
                        break;
                }
                g2.dispose();
            }

            @Override
            public int getIconWidth() { return ICON_SIZE; }

            @Override
            public int getIconHeight() { return ICON_SIZE; }
        };
    }

    /**
     * Loads the SVG tinted in the accent color at 26x26; a null result tells createIcon to use the
     * drawn glyph instead.
     */
    private Icon createSvgBadgeIcon(String svgPath, Color color) {
        ImageIcon svg = SvgLoader.loadSvgIconTinted(svgPath, SVG_BADGE_INNER_SIZE, SVG_BADGE_INNER_SIZE, color);
        if (svg == null) return null;

        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Paints the same translucent disk as the drawn glyph, so both icon styles share
                // one background.
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 30));
                g2.fillOval(x, y, ICON_SIZE, ICON_SIZE);

                int ix = x + (ICON_SIZE - SVG_BADGE_INNER_SIZE) / 2;
                int iy = y + (ICON_SIZE - SVG_BADGE_INNER_SIZE) / 2;
                svg.paintIcon(c, g2, ix, iy);

                g2.dispose();
            }

            @Override
            public int getIconWidth() { return ICON_SIZE; }

            @Override
            public int getIconHeight() { return ICON_SIZE; }
        };
    }

    // ========================================
    // INTERAKTION
    // ========================================

    private void installDrag(JComponent handle) {
        // A one-element array lets the anonymous listeners update the press point that they share.
        Point[] dragStart = {null};

        handle.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                dragStart[0] = e.getPoint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                dragStart[0] = null;
            }
        });

        handle.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragStart[0] != null) {
                    Point loc = getLocation();
                    // The press point is in handle coordinates, and the dialog moves with the
                    // cursor, so each drag event moves it by the cursor's offset from that point.
                    // A press at (50,10) and a drag event at (55,12) move the dialog by (5,2),
                    // after which the cursor is again at (50,10) relative to the handle.
                    setLocation(loc.x + e.getX() - dragStart[0].x,
                            loc.y + e.getY() - dragStart[0].y);
                }
            }
        });
    }

    private void installEscapeKey() {
        // Bound on the root pane for the whole focused window, so Escape cancels no matter which
        // child holds focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeDialog");
        getRootPane().getActionMap().put("closeDialog", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                result = DialogResult.CANCEL;
                dispose();
            }
        });
    }

    // ========================================
    // STATISCHE API-METHODEN
    // ========================================

    public static void showError(Component parent, String title, String message) {
        // Each show method blocks in setVisible until the modal dialog is disposed.
        Window owner = getOwnerWindow(parent);
        CustomDialog dlg = new CustomDialog(owner, title, message, DialogType.ERROR);
        dlg.setVisible(true);
    }

    public static void showWarning(Component parent, String title, String message) {
        Window owner = getOwnerWindow(parent);
        CustomDialog dlg = new CustomDialog(owner, title, message, DialogType.WARNING);
        dlg.setVisible(true);
    }

    public static void showInfo(Component parent, String title, String message) {
        Window owner = getOwnerWindow(parent);
        CustomDialog dlg = new CustomDialog(owner, title, message, DialogType.INFO);
        dlg.setVisible(true);
    }

    public static void showInfo(Component parent, String title, String message, String svgIconPath) {
        Window owner = getOwnerWindow(parent);
        CustomDialog dlg = new CustomDialog(owner, title, message, DialogType.INFO, null, null, svgIconPath);
        dlg.setVisible(true);
    }

    public static void showSuccess(Component parent, String title, String message) {
        Window owner = getOwnerWindow(parent);
        CustomDialog dlg = new CustomDialog(owner, title, message, DialogType.SUCCESS);
        dlg.setVisible(true);
    }

    /**
     * True only for YES; the No button and Escape both give false.
     */
    public static boolean showConfirm(Component parent, String title, String message) {
        Window owner = getOwnerWindow(parent);
        CustomDialog dlg = new CustomDialog(owner, title, message, DialogType.CONFIRM);
        dlg.setVisible(true);
        return dlg.result == DialogResult.YES;
    }

    /**
     * leftButtonText becomes the negative (No) label and rightButtonText the positive one; null
     * keeps the default label.
     */
    public static boolean showConfirm(Component parent, String title, String message, String leftButtonText, String rightButtonText) {
        Window owner = getOwnerWindow(parent);
        CustomDialog dlg = new CustomDialog(owner, title, message, DialogType.CONFIRM, leftButtonText, rightButtonText);
        dlg.setVisible(true);
        return dlg.result == DialogResult.YES;
    }

    public static boolean showConfirmInfo(Component parent, String title, String message) {
        Window owner = getOwnerWindow(parent);
        CustomDialog dlg = new CustomDialog(owner, title, message, DialogType.CONFIRM_INFO);
        dlg.setVisible(true);
        return dlg.result == DialogResult.YES;
    }

    public static boolean showConfirmInfo(Component parent, String title, String message, String leftButtonText, String rightButtonText) {
        Window owner = getOwnerWindow(parent);
        CustomDialog dlg = new CustomDialog(owner, title, message, DialogType.CONFIRM_INFO, leftButtonText, rightButtonText);
        dlg.setVisible(true);
        return dlg.result == DialogResult.YES;
    }

    /**
     * Returns the typed characters once the dialog is confirmed by OK or Enter, which gives an
     * empty string when the field is empty. Cancel or Escape returns null. The field is read from
     * the instance after it has been disposed.
     */
    public static String showPinInput(Component parent, String title, String message) {
        Window owner = getOwnerWindow(parent);
        CustomDialog dlg = new CustomDialog(owner, title, message, DialogType.PIN_INPUT);
        dlg.setVisible(true);
        if (dlg.result == DialogResult.YES && dlg.pinField != null) {
            return new String(dlg.pinField.getPassword());
        }
        return null;
    }

    /**
     * A null parent gives a null owner, so the dialog centers on the screen; a component outside
     * any window also yields null through getWindowAncestor.
     */
    private static Window getOwnerWindow(Component comp) {
        if (comp == null) return null;
        if (comp instanceof Window) return (Window) comp;
        return SwingUtilities.getWindowAncestor(comp);
    }
}
