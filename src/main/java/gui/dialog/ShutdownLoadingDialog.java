/*
 * Keeps at most one undecorated, always-on-top, modeless window with a spinning arc and a status
 * text, shown while the program shuts down. The static methods share the single instance field and
 * touch it only on the event dispatch thread: showDialog and hideDialog queue their work, and
 * showNow waits for its work to finish. hideDialog disposes the window and clears the field, so
 * the next show builds a new window. Calls to updateStatus queued after a show from the same
 * thread run after it, because queued tasks run in order.
 */
package gui.dialog;

import core.Config;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Arc2D;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ShutdownLoadingDialog extends JDialog {
    private static ShutdownLoadingDialog instance;
    private JLabel textLabel;
    private SpinnerComponent spinner;
    private Window parentWindow;

    private static final int DIALOG_WIDTH = 300;
    private static final int DIALOG_HEIGHT = 150;

    private ShutdownLoadingDialog(Window parent) {
        super(parent, ModalityType.MODELESS);
        this.parentWindow = parent;
        setUndecorated(true);
        setAlwaysOnTop(true);
        setResizable(false);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Toolkit exclusion keeps other modal dialogs, including those of the parent, from
        // blocking input to this window.
        setModalExclusionType(ModalExclusionType.TOOLKIT_EXCLUDE);
        initUI();
        setLocationRelativeTo(parent);
    }

    /**
     * The parent only matters when the instance is first created. Later calls return the existing
     * window unchanged, whatever parent they pass.
     */
    public static ShutdownLoadingDialog getInstance(Window parent) {
        if (instance == null) {
            instance = new ShutdownLoadingDialog(parent);
        }
        return instance;
    }

    public static void showDialog(Window parent) {
        SwingUtilities.invokeLater(() -> {
            ShutdownLoadingDialog dialog = getInstance(parent);
            if (!dialog.isVisible()) {
                dialog.setAlwaysOnTop(true);
                dialog.toFront();
                dialog.spinner.start();
                dialog.setVisible(true);
                dialog.requestFocus();
            }
        });
    }

    /**
     * Zeigt den Dialog synchron im EDT.
     */
    public static void showNow(Window parent) {
        // On the event thread the work runs directly, because invokeAndWait cannot be called from
        // that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            showNowOnEdt(parent);
        } else {
            try {
                SwingUtilities.invokeAndWait(() -> showNowOnEdt(parent));
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the dialog is still shown, but
                // asynchronously.
                Thread.currentThread().interrupt();
                SwingUtilities.invokeLater(() -> showNowOnEdt(parent));
            } catch (InvocationTargetException e) {
                SwingUtilities.invokeLater(() -> showNowOnEdt(parent));
            }
        }
    }

    private static void showNowOnEdt(Window parent) {
        // A dialog that is already visible is thrown away and rebuilt. This lets a new parent take
        // effect, since getInstance would otherwise reuse the old window.
        if (instance != null && instance.isVisible()) {
            instance.spinner.stop();
            instance.setVisible(false);
            instance.dispose();
            instance = null;
        }
        ShutdownLoadingDialog dialog = getInstance(parent);
        if (!dialog.isVisible()) {
            dialog.setAlwaysOnTop(true);
            dialog.toFront();
            dialog.spinner.start();
            dialog.setVisible(true);
            dialog.requestFocus();
        }
    }

    public static void hideDialog() {
        SwingUtilities.invokeLater(() -> {
            if (instance != null) {
                instance.spinner.stop();
                if (instance.isVisible()) {
                    instance.setVisible(false);
                    instance.dispose();
                }
                // The field is cleared even when the dialog was not visible, so a later show
                // always creates a new window.
                instance = null;
            }
        });
    }

    public static void updateStatus(String status) {
        SwingUtilities.invokeLater(() -> {
            // Text sent while no dialog is visible is dropped, not stored for later.
            if (instance != null && instance.textLabel != null && instance.isVisible()) {
                instance.textLabel.setText(status);
            }
        });
    }

    private void initUI() {
        setLayout(new BorderLayout());
        getContentPane().setBackground(Color.WHITE);

        JPanel contentPanel = new JPanel(new BorderLayout(15, 15));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(25, 30, 25, 30));
        contentPanel.setBackground(Color.WHITE);
        contentPanel.setOpaque(true);

        JPanel spinnerPanel = new JPanel(new GridBagLayout());
        spinnerPanel.setOpaque(false);
        spinner = new SpinnerComponent(40, 4, new Color(0, 120, 215));
        spinnerPanel.add(spinner);

        textLabel = new JLabel("Programm wird beendet...", SwingConstants.CENTER);
        textLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        textLabel.setForeground(new Color(70, 70, 70));

        contentPanel.add(spinnerPanel, BorderLayout.CENTER);
        contentPanel.add(textLabel, BorderLayout.SOUTH);

        add(contentPanel, BorderLayout.CENTER);
        setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
    }

    @Override
    public void setVisible(boolean visible) {
        // The window is re-centred on its parent each time it is shown, because the parent may
        // have moved since the constructor placed it.
        if (visible) {
            setLocationRelativeTo(parentWindow);
        }
        super.setVisible(visible);
    }

    private static class SpinnerComponent extends JComponent {
        private final int strokeWidth;
        private final Color color;
        private int angle = 0;
        private Timer timer;

        SpinnerComponent(int size, int strokeWidth, Color color) {
            this.strokeWidth = strokeWidth;
            this.color = color;
            setPreferredSize(new Dimension(size, size));
        }

        void start() {
            // The timer is created once and reused, so stop followed by start resumes the same
            // timer. Swing timers fire on the event thread, so angle needs no locking.
            if (timer == null) {
                timer = new Timer(16, e -> {
                    // At 6 degrees every 16 ms, a full turn takes 60 ticks, about 0.96 seconds.
                    angle = (angle + 6) % 360;
                    repaint();
                });
            }
            timer.start();
        }

        void stop() {
            if (timer != null) {
                timer.stop();
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Drawing goes to a copy of the graphics context, so the hints and stroke set here do
            // not affect other painting. The copy is released at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            int pad = strokeWidth;
            // Padding by the stroke width keeps the thick line inside the bounds. For the 40 by 40
            // spinner with stroke 4, the arc box is 32 pixels wide at offset 4, so the line covers
            // 2 to 38.
            int arcSize = Math.min(getWidth(), getHeight()) - pad * 2;

            g2.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            g2.setColor(new Color(230, 230, 230));
            g2.draw(new Arc2D.Double(pad, pad, arcSize, arcSize, 0, 360, Arc2D.OPEN));

            g2.setColor(color);
            // Over the full grey ring, a blue 90 degree arc is drawn starting at the current
            // angle. Because Arc2D counts angles counter-clockwise, the arc turns
            // counter-clockwise as angle grows.
            g2.draw(new Arc2D.Double(pad, pad, arcSize, arcSize, angle, 90, Arc2D.OPEN));
            g2.dispose();
        }
    }
}
