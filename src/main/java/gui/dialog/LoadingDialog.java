/*
 * Shows one shared, undecorated, always-on-top, modeless dialog with a spinning arc and a wrapped
 * status text while work is in progress. The static showDialog, updateStatus and hideDialog
 * methods post their work with SwingUtilities.invokeLater, so they may be called from any thread
 * and take effect on the event thread in the order they were posted. All three share the static
 * instance: it is created on the first show, reused by later shows, and disposed and cleared by
 * hide. The dialog centers on the window of a given component, or else on the active application
 * window.
 */
package gui.dialog;

import core.Config;

import gui.UIConstants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Arc2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class LoadingDialog extends JDialog {

    /**
     * The dialog's fixed size. applyStatusText resets to this size after every text change, so
     * long text wraps instead of enlarging the window.
     */
    private static final int DIALOG_WIDTH = 384;
    private static final int DIALOG_HEIGHT = 216;
    /**
     * Maximum pixel width of one status line, measured with the label's font. It stays below the
     * 384 px width minus the 24 px side padding on each side.
     */
    private static final int TEXT_WRAP_WIDTH = 300;
    private static final int SPINNER_SIZE = 40;

    /**
     * The single shared dialog, or null when none exists. It is read and written only inside
     * invokeLater tasks, so only on the event thread.
     */
    private static LoadingDialog instance;

    private final JLabel textLabel;
    private final SpinnerComponent spinner;
    /**
     * Component whose window the dialog centers on. showDialog replaces it on each call. It may be
     * null, and centering then falls back to the active application window.
     */
    private Component relativeTo;

    /**
     * Builds the layout, sets the initial text and centers the dialog. It neither shows the dialog
     * nor starts the spinner; showDialog does both.
     */
    private LoadingDialog(String initialText, Component relativeTo) {
        // The owner is the window of relativeTo, or null. Because the dialog is modeless, the rest
        // of the application keeps taking input while it is shown.
        super(resolveWindow(relativeTo), ModalityType.MODELESS);
        this.relativeTo = relativeTo;

        setUndecorated(true);
        setAlwaysOnTop(true);
        setResizable(false);
        // Closing the window has no effect; only hideDialog removes the dialog.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Not blocked by other modal dialogs
        setModalExclusionType(ModalExclusionType.TOOLKIT_EXCLUDE);

        // A GridBagLayout holding one child with default constraints centers the stack inside the
        // fixed-size panel.
        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 200, 200)),
                BorderFactory.createEmptyBorder(16, 24, 16, 24)));
        content.setBackground(Color.WHITE);
        content.setPreferredSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));

        JPanel stack = new JPanel();
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        stack.setOpaque(false);

        spinner = new SpinnerComponent(SPINNER_SIZE, 4, new Color(0, 120, 215));
        // Each row is wrapped in a centered FlowLayout panel so the spinner and the label stay
        // horizontally centered inside the vertical BoxLayout.
        JPanel spinnerRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        spinnerRow.setOpaque(false);
        spinnerRow.setAlignmentX(Component.CENTER_ALIGNMENT);
        spinnerRow.add(spinner);
        stack.add(spinnerRow);

        stack.add(Box.createVerticalStrut(14));

        textLabel = new JLabel("", SwingConstants.CENTER);
        textLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // If the application font cannot be obtained or derived, any exception falls back to a
        // plain 14 pt SansSerif font.
        try {
            textLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        } catch (Exception ignored) {
            textLabel.setFont(new Font("SansSerif", Font.PLAIN, 14));
        }
        textLabel.setForeground(new Color(70, 70, 70));
        JPanel textRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        textRow.setOpaque(false);
        textRow.setAlignmentX(Component.CENTER_ALIGNMENT);
        textRow.add(textLabel);
        stack.add(textRow);
        // This must run after the font is set, because wrapping measures the text with this
        // label's font metrics.
        applyStatusText(initialText);

        content.add(stack);
        setContentPane(content);
        setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        centerOnRelative();
    }
    public static void showDialog(String text) {
        showDialog(text, null);
    }

    /**
     * Queued on the event thread. If a dialog already exists it is reused: its anchor and text are
     * replaced, a hidden dialog gets its spinner restarted and is shown, and a visible one is
     * recentered. Either way it is brought to the front, so repeated calls never stack dialogs.
     */
    public static void showDialog(String text, Component relativeTo) {
        SwingUtilities.invokeLater(() -> {
            // The anchor is the explicit component if given, otherwise the window that is active
            // when the task runs.
            Component anchor = relativeTo != null ? relativeTo : findActiveAppWindow();
            if (instance != null) {
                instance.relativeTo = anchor;
                instance.applyStatusText(text);
                if (!instance.isVisible()) {
                    instance.spinner.start();
                    instance.centerOnRelative();
                    instance.setVisible(true);
                } else {
                    instance.centerOnRelative();
                }
                instance.toFront();
                return;
            }
            instance = new LoadingDialog(text, anchor);
            instance.spinner.start();
            instance.setVisible(true);
            instance.toFront();
        });
    }

    /**
     * Changes only the text of a visible dialog, and never opens one. Because it is queued too, a
     * call made right after showDialog runs after that show.
     */
    public static void updateStatus(String text) {
        SwingUtilities.invokeLater(() -> {
            if (instance != null && instance.isVisible()) {
                instance.applyStatusText(text);
            }
        });
    }

    public static void hideDialog() {
        hideDialog(null);
    }

    /**
     * Stops the timer before disposing so no further spinner repaints are scheduled. It clears
     * instance so the next showDialog builds a fresh dialog. The focus request is posted as a
     * further task, so it runs after events already queued by hiding, and it runs even when no
     * dialog existed.
     */
    public static void hideDialog(Window focusAfter) {
        SwingUtilities.invokeLater(() -> {
            if (instance != null) {
                instance.spinner.stop();
                instance.setVisible(false);
                instance.dispose();
                instance = null;
            }
            if (focusAfter != null) {
                SwingUtilities.invokeLater(() -> {
                    focusAfter.toFront();
                    focusAfter.requestFocusInWindow();
                });
            }
        });
    }

    /**
     * Recenters on every show, so the dialog follows the anchor window's current position.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            centerOnRelative();
        }
        super.setVisible(visible);
    }

    /**
     * Uses the window of relativeTo, then the active application window. If both are null,
     * setLocationRelativeTo(null) centers the dialog on the screen.
     */
    private void centerOnRelative() {
        Window anchor = resolveWindow(relativeTo);
        if (anchor == null) {
            anchor = findActiveAppWindow();
        }
        setLocationRelativeTo(anchor);
    }

    /**
     * Returns the component itself if it is a window, otherwise its window ancestor. That ancestor
     * is null for a component that is not inside any window.
     */
    private static Window resolveWindow(Component c) {
        if (c == null) {
            return null;
        }
        if (c instanceof Window w) {
            return w;
        }
        return javax.swing.SwingUtilities.getWindowAncestor(c);
    }

    /**
     * Tries the active window, then the focused window, then the first showing window from
     * Window.getWindows(). It returns null if none of them qualifies.
     */
    private static Window findActiveAppWindow() {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Window active = kfm.getActiveWindow();
        if (isUsableAnchor(active)) {
            return active;
        }
        Window focused = kfm.getFocusedWindow();
        if (isUsableAnchor(focused)) {
            return focused;
        }
        for (Window w : Window.getWindows()) {
            if (isUsableAnchor(w) && w.isShowing()) {
                return w;
            }
        }
        return null;
    }

    /**
     * Rejects windows that are not displayable and rejects both loading dialog types, so the
     * dialog never centers on itself or on a shutdown dialog.
     */
    private static boolean isUsableAnchor(Window w) {
        return w != null
                && w.isDisplayable()
                && !(w instanceof LoadingDialog)
                && !(w instanceof ShutdownLoadingDialog);
    }

    /**
     * Clearing the preferred size makes the label size itself from the new text. The fixed dialog
     * size is then restored and the dialog recentered before the layout is revalidated.
     */
    private void applyStatusText(String text) {
        textLabel.setText(formatCenteredStatus(text, textLabel.getFontMetrics(textLabel.getFont())));
        textLabel.setPreferredSize(null);
        setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        centerOnRelative();
        revalidate();
        repaint();
    }

    /**
     * Null or blank text becomes a single space, so the label keeps the height of one line. One
     * wrapped line is returned as plain text. Several lines become an HTML body with lines joined
     * by <br> and centered; for example, if "A B" is too wide but each word fits, the result is
     * that body containing "A<br>B".
     */
    private static String formatCenteredStatus(String text, FontMetrics fm) {
        String raw = text != null ? text.trim() : "";
        if (raw.isEmpty()) {
            return " ";
        }

        List<String> lines = wrapWords(raw, fm, TEXT_WRAP_WIDTH);
        if (lines.size() == 1) {
            return lines.get(0);
        }

        StringBuilder html = new StringBuilder("<html><body style='margin:0;padding:0;text-align:center'>");
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                html.append("<br>");
            }
            html.append(UIConstants.escapeHtml(lines.get(i)));
        }
        html.append("</body></html>");
        return html.toString();
    }

    /**
     * Greedy wrap: a word is added to the current line while the joined line still measures at
     * most maxWidth, otherwise the line is closed and the word starts the next one. Example with a
     * 300 px limit: if "alpha beta" measures 280 px and "alpha beta gamma" measures 340 px, the
     * lines are "alpha beta" and "gamma". Splitting on \s+ collapses runs of whitespace and
     * newlines.
     */
    private static List<String> wrapWords(String text, FontMetrics fm, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();

        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (fm.stringWidth(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }

            if (line.length() > 0) {
                lines.add(line.toString());
                line.setLength(0);
            }

            if (fm.stringWidth(word) <= maxWidth) {
                line.append(word);
            } else {
                // A word wider than maxWidth on its own gets its own line and is not split. The
                // current line stays empty, so the next word starts fresh.
                lines.add(word);
            }
        }

        if (line.length() > 0) {
            lines.add(line.toString());
        }
        // Keeps the result non-empty even if no word was found.
        if (lines.isEmpty()) {
            lines.add(text);
        }
        return lines;
    }

    /**
     * A square, fixed-size ring: a light grey full circle with a 90-degree colored arc drawn over
     * it. A Swing timer rotates the arc.
     */
    public static class SpinnerComponent extends JComponent {
        private final int strokeWidth;
        private final Color color;
        /**
         * Start angle of the colored arc in degrees, from 0 to 354 in steps of 6.
         */
        private int angle = 0;
        private Timer timer;

        public SpinnerComponent(int size, int strokeWidth, Color color) {
            this.strokeWidth = strokeWidth;
            this.color = color;
            Dimension dim = new Dimension(size, size);
            setPreferredSize(dim);
            setMinimumSize(dim);
            setMaximumSize(dim);
        }

        public void start() {
            if (timer == null) {
                // The timer is created once and reused on restart. Each 16 ms tick advances 6
                // degrees, so 60 ticks (about 0.96 s) make one full turn. Swing timers fire on the
                // event thread, so angle changes only there.
                timer = new Timer(16, e -> {
                    angle = (angle + 6) % 360;
                    repaint();
                });
            }
            timer.start();
        }

        /**
         * Leaves angle unchanged, so a later start resumes from the same position.
         */
        public void stop() {
            if (timer != null) {
                timer.stop();
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Paints on a copy so the hints and stroke do not leak into other painting; the copy
            // is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // The arc is inset by the stroke width because a stroke is centered on its path. For
            // the 40 px spinner with a 4 px stroke, the circle's box runs from 4 to 36, a 32 px
            // diameter.
            int pad = strokeWidth;
            int arcSize = Math.min(getWidth(), getHeight()) - pad * 2;
            g2.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            g2.setColor(new Color(230, 230, 230));
            g2.draw(new Arc2D.Double(pad, pad, arcSize, arcSize, 0, 360, Arc2D.OPEN));

            g2.setColor(color);
            // Arc2D angles start at 3 o'clock and grow counter-clockwise, so an increasing angle
            // turns the arc counter-clockwise.
            g2.draw(new Arc2D.Double(pad, pad, arcSize, arcSize, angle, 90, Arc2D.OPEN));
            g2.dispose();
        }
    }
}
