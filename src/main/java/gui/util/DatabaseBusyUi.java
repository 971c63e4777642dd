/*
 * Shows a busy notice over the application while a database backup runs: the main window is
 * dimmed, mouse input over it is blocked, and a card shows a spinner and a percentage bar. Each
 * begin call suppresses the connection manager's fallback warning and then, on the Swing event
 * thread, picks a host window. It either swaps the host's glass pane for the overlay or opens an
 * unfocusable borderless window centred on the first screen. Reported progress and a 90 ms
 * smoothing timer only ever raise the bar. The end call drives the bar to 100, removes the overlay
 * after a short pause and lifts the suppression. All overlay state sits in static fields, so at
 * most one notice exists and each new begin replaces the previous one.
 */
package gui.util;

import core.Config;
import core.DBConnectionManager;

import gui.FrameStart;
import gui.MainFrameAddIn;
import gui.MainWindow;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import util.BaseFrame;

/**
 * Hinweis für langlaufende DB-Aufgaben (automatisches und manuelles Backup).
 * <ul>
 *   <li><b>Glasfenster:</b> Ist das Hostfenster ein {@link RootPaneContainer}, wird dessen Glaspanel verwendet —
 *   <b>kein</b> zweites OS-Fenster.</li>
 *   <li><b>Hostfenster:</b> {@link BaseFrame}, {@link MainFrameAddIn}, {@link FrameStart}, {@link MainWindow}
 *   (bzw. ein sichtbares Frame mit Titel „Cidaris …“).</li>
 *   <li><b>Ausnahmen:</b> Beim automatischen Backup entfällt die Meldung, wenn im Hostfenster eine Komponente
 *   sichtbar ist, die {@link DatabaseBusyExempt} implementiert.</li>
 *   <li><b>Kein Hostfenster ermittelbar:</b> kleines {@link JWindow} ohne Fokus in der Bildschirmmitte.</li>
 * </ul>
 */
public final class DatabaseBusyUi {
    /** Deckkraft der Abdunklung hinter der Hinweiskarte. */
    private static final float OVERLAY_SCRIM_ALPHA = 0.28f;
    /** Breite des Fortschrittsbalkens. */
    private static final int PROGRESS_BAR_WIDTH = 340;
    /** Höhe des Fortschrittsbalkens. */
    private static final int PROGRESS_BAR_HEIGHT = 16;
    /**
     * Borderless window used when no glass pane is available; null while the glass pane variant is
     * shown or nothing is shown.
     */
    private static JWindow overlayFallbackWindow;
    /**
     * Host resolved when the overlay was shown; hideOverlayUnsafe needs it to put the original
     * glass pane back.
     */
    private static Window overlayHostWindow;
    /**
     * Glass pane that the overlay replaced, saved with its visibility so hiding restores exactly
     * what was there before.
     */
    private static Component savedGlassPane;
    private static boolean savedGlassVisible;
    /**
     * True only while the overlay panel is installed as a glass pane, which selects the restore
     * branch in hideOverlayUnsafe.
     */
    private static boolean overlayUsesGlassPane;
    /**
     * Kept so its animation timer can be stopped on hide; the timer keeps running until then.
     */
    private static CircularProgressIndicator overlaySpinner;
    /**
     * Bar of the current overlay; null means no bar is up, which endOnEdt and the smoothing timer
     * both check.
     */
    private static JProgressBar overlayProgressBar;
    private static Timer progressSmoothTimer;
    /**
     * Highest percent reported so far, clamped to 0..100 and reset to 0 for each new overlay.
     */
    private static int progressSmoothValue;

    private DatabaseBusyUi() {}

    /**
     * Passes true so the notice is skipped while an exempt view is showing; the warning is still
     * suppressed in that case.
     */
    public static void beginAutoBackupOnEdt() {
        beginOnEdt(
                "Automatisches Backup läuft …",
                "Die Datenbank wird kurz für die Sicherung vorbereitet. Verbindungsaufbau oder Abfragen können in dieser Zeit länger dauern — bitte warten.",
                true
        );
    }

    /**
     * Manuelle Sicherung: gleicher Hinweis wie beim automatischen Backup, andere Überschrift.
     */
    public static void beginManualBackupOnEdt() {
        // Passes false, so outside headless mode the notice is always shown.
        beginOnEdt(
                "Backup läuft …",
                "Die Datenbank wird kurz für die Sicherung vorbereitet. Verbindungsaufbau oder Abfragen können in dieser Zeit länger dauern — bitte warten.",
                false
        );
    }

    public static void endOnEdt() {
        // Without a display only the warning suppression set by begin has to be undone.
        if (GraphicsEnvironment.isHeadless()) {
            DBConnectionManager.setFallbackWarningTemporarilySuppressed(false);
            return;
        }
        runOnEdt(() -> {
            stopProgressSmoothTimer();
            // Setting 100 before teardown lets the bar visibly finish; since values only rise, the
            // bar reads "100 %".
            setProgressValueUnsafe(100);
            // No bar means no overlay is up (for example an exempt view skipped it), so there is
            // nothing to leave on screen at 100 %.
            if (overlayProgressBar == null) {
                hideOverlayUnsafe();
                DBConnectionManager.setFallbackWarningTemporarilySuppressed(false);
                return;
            }
            // The 550 ms one-shot delay keeps the full bar visible briefly; the suppression is
            // lifted only once the overlay is gone.
            Timer hideDelay = new Timer(550, e -> {
                hideOverlayUnsafe();
                DBConnectionManager.setFallbackWarningTemporarilySuppressed(false);
            });
            hideDelay.setRepeats(false);
            hideDelay.start();
        });
    }


    /**
     * Callable from any thread; a caller off the event thread blocks until the value is applied,
     * and out-of-range values are clamped later.
     */
    public static void updateProgressOnEdt(int percent) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        runOnEdt(() -> setProgressValueUnsafe(percent));
    }

    private static void beginOnEdt(String title, String subtitle, boolean skipWhenViewExempt) {
        if (GraphicsEnvironment.isHeadless()) {
            // Headless mode still suppresses the warning so begin and end stay paired, but no UI
            // is built.
            DBConnectionManager.setFallbackWarningTemporarilySuppressed(true);
            return;
        }
        runOnEdt(() -> {
            // Set before the exempt check, so the warning stays suppressed for the whole backup
            // even when no notice appears.
            DBConnectionManager.setFallbackWarningTemporarilySuppressed(true);
            // The check walks the live component tree, which is why it runs inside the
            // event-thread block.
            if (skipWhenViewExempt && isActiveViewDatabaseBusyExempt()) {
                return;
            }
            showOverlay(title, subtitle);
        });
    }

    private static boolean isActiveViewDatabaseBusyExempt() {
        Window host = resolveCidarisHostWindow();
        if (host == null) {
            return false;
        }
        // Searches the whole host tree, so an exempt component anywhere inside it, including
        // inside the root pane, stops the notice.
        return containsShowingExemptComponent(host);
    }

    private static boolean containsShowingExemptComponent(Component c) {
        // isShowing is true only when the component and all its ancestors are visible and
        // displayed, so hidden exempt views do not count.
        if (c instanceof DatabaseBusyExempt && c.isShowing()) {
            return true;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                if (containsShowingExemptComponent(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs inline on the event thread, otherwise waits with invokeAndWait, so callers see the UI
     * change completed on return.
     */
    private static void runOnEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the method returns; the runnable may or may
                // not have run.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                // Unchecked causes are rethrown unchanged; any other cause is wrapped in a
                // RuntimeException.
                Throwable c = e.getCause();
                if (c instanceof RuntimeException) {
                    throw (RuntimeException) c;
                }
                if (c instanceof Error) {
                    throw (Error) c;
                }
                throw new RuntimeException(c);
            }
        }
    }

    /**
     * Nur für Hauptfenster dieser Codebasis.
     * JFrame/JDialog werden <b>nicht</b> pauschal akzeptiert.
     */
    private static boolean isCidarisMainHost(Window w) {
        // Only these four types count as main windows; generic frames are reached only through the
        // title fallback below.
        return w instanceof BaseFrame
                || w instanceof MainFrameAddIn
                || w instanceof FrameStart
                || w instanceof MainWindow;
    }

    /**
     * Ermittelt das Cidaris-Hauptfenster, ausgehend vom aktiven bzw. fokussierten Fenster; sonst {@code null}.
     */
    private static Window resolveCidarisHostWindow() {
        // Three starting points are tried in order: the active window, the focused window, then
        // the window holding the permanent focus owner.
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Window fromPermanentFocus = null;
        Component fo = kfm.getPermanentFocusOwner();
        if (fo != null) {
            fromPermanentFocus = SwingUtilities.getWindowAncestor(fo);
        }
        Window[] starts = {
                kfm.getActiveWindow(),
                kfm.getFocusedWindow(),
                fromPermanentFocus
        };
        for (Window start : starts) {
            if (start == null) {
                continue;
            }
            // Walking the owner chain maps a dialog owned by a main window to that main window.
            for (Window p = start; p != null; p = p.getOwner()) {
                if (isCidarisMainHost(p)) {
                    return p;
                }
            }
        }
        // Without a focused match, the first visible, displayable main window in Window.getWindows
        // order wins.
        for (Window win : Window.getWindows()) {
            if (isCidarisMainHost(win) && win.isDisplayable() && win.isVisible()) {
                return win;
            }
        }
        // Fallback: sichtbares Frame mit Cidaris-Titel, unabhängig vom Typ. Kein Dialog.
        for (Window win : Window.getWindows()) {
            if (!(win instanceof Frame) || win instanceof Dialog) {
                continue;
            }
            Frame fr = (Frame) win;
            if (!fr.isDisplayable() || !fr.isShowing()) {
                continue;
            }
            String title = fr.getTitle();
            // Case-insensitive prefix test; a title shorter than the prefix simply fails to match.
            if (title != null && title.regionMatches(true, 0, "Cidaris", 0, "Cidaris".length())) {
                return fr;
            }
        }
        return null;
    }

    /**
     * Centres a box on the first screen device. Example for 1920x1080: w = min(560, max(320,
     * 1840)) = 560, h = min(340, max(220, 1000)) = 340, x = (1920 - 560) / 2 = 680, y = (1080 -
     * 340) / 2 = 370.
     */
    private static Rectangle fallbackOverlayBoundsWhenNoHost() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = ge.getScreenDevices();
        Rectangle screen;
        // With no reported devices the toolkit's screen size is used, anchored at 0,0.
        if (devices.length == 0) {
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            screen = new Rectangle(0, 0, d.width, d.height);
        } else {
            screen = devices[0].getDefaultConfiguration().getBounds();
        }
        // The lower bounds win on tiny screens: at 300 px width w is 320, so x becomes -10 and the
        // box overhangs.
        int w = Math.min(560, Math.max(320, screen.width - 80));
        int h = Math.min(340, Math.max(220, screen.height - 80));
        int x = screen.x + (screen.width - w) / 2;
        int y = screen.y + (screen.height - h) / 2;
        return new Rectangle(x, y, w, h);
    }

    private static void showOverlay(String title, String subtitle) {
        // Tearing down first restores any previous glass pane before the saved fields are
        // overwritten; otherwise the old overlay would be saved as the original.
        hideOverlayUnsafe();
        Window host = resolveCidarisHostWindow();
        overlayHostWindow = host;
        if (host instanceof RootPaneContainer) {
            showOverlayOnGlassPane((RootPaneContainer) host, title, subtitle);
            return;
        }
        // A null host or one that is not a RootPaneContainer gets the separate window, owned by
        // the host only when it is a Frame.
        Frame ownerFrame = (host instanceof Frame) ? (Frame) host : null;
        showOverlayFallbackWindow(ownerFrame, title, subtitle);
    }

    private static void showOverlayOnGlassPane(RootPaneContainer host, String title, String subtitle) {
        JRootPane root = host.getRootPane();
        if (root == null) {
            // No root pane to attach to, so the separate window is used instead.
            showOverlayFallbackWindow(host instanceof Frame ? (Frame) host : null, title, subtitle);
            return;
        }
        // Saved before replacement so hideOverlayUnsafe can reinstate both the panel and its
        // visibility.
        savedGlassPane = root.getGlassPane();
        savedGlassVisible = savedGlassPane != null && savedGlassPane.isVisible();
        overlayUsesGlassPane = true;
        JPanel glass = buildBusyOverlayPanel(title, subtitle);
        root.setGlassPane(glass);
        // Erst Glaspanel setzen, dann sichtbar machen.
        glass.setVisible(true);
        // Revalidate and repaint make the new glass pane take effect at once.
        if (host instanceof Component) {
            Component c = (Component) host;
            c.revalidate();
            c.repaint();
        }
    }

    private static void showOverlayFallbackWindow(Frame owner, String title, String subtitle) {
        overlayUsesGlassPane = false;
        JWindow w = new JWindow(owner);
        overlayFallbackWindow = w;
        // Not focusable, so keyboard focus stays in the application window beneath.
        w.setFocusableWindowState(false);
        try {
            w.setAlwaysOnTop(false);
        } catch (SecurityException ignored) {
            // Stapelreihenfolge bleibt dann unverändert.
        }
        JPanel content = buildBusyOverlayPanel(title, subtitle);
        w.setLayout(new BorderLayout());
        w.add(content, BorderLayout.CENTER);
        // Transparent window and content pane backgrounds leave the overlay's own scrim as the
        // only dimming.
        Color transparent = new Color(0, 0, 0, 0);
        w.setBackground(transparent);
        Container root = w.getContentPane();
        if (root instanceof JComponent) {
            JComponent jcp = (JComponent) root;
            jcp.setOpaque(false);
            jcp.setBackground(transparent);
        }
        // Placement always comes from the screen-centred box, never from the owner's bounds.
        w.setBounds(fallbackOverlayBoundsWhenNoHost());
        w.setVisible(true);
        w.toFront();
    }

    /**
     * Besides building the panel, this publishes the spinner and bar to the static fields and
     * starts the smoothing timer, so it must follow hideOverlayUnsafe.
     */
    private static JPanel buildBusyOverlayPanel(String title, String subtitle) {
        JPanel overlay = new JPanel(new GridBagLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                int w = Math.max(1, getWidth());
                int h = Math.max(1, getHeight());
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    // Before the regular painting, the whole panel gets 28 % translucent black;
                    // the panel is non-opaque, so super paints no background over it.
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, OVERLAY_SCRIM_ALPHA));
                    g2.setColor(Color.BLACK);
                    g2.fillRect(0, 0, w, h);
                } finally {
                    g2.dispose();
                }
                super.paintComponent(g);
            }
        };
        overlay.setOpaque(false);
        overlay.setDoubleBuffered(true);
        // Listeners make the overlay the target of mouse events over its area, so components
        // beneath receive none; keys are not blocked here.
        installInputBlocker(overlay);

        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setOpaque(true);
        card.setBackground(Config.getAppContentBgColor());
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true),
                new EmptyBorder(16, 20, 16, 20)
        ));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // The subtitle is escaped because the label renders HTML; the 300 px div wraps long text
        // inside the card.
        JLabel subLabel = new JLabel(
                "<html><div style='text-align:center;width:300px'>"
                        + escapeHtmlPlain(subtitle)
                        + "</div></html>");
        subLabel.setFont(Config.getAppTextFont());
        subLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        CircularProgressIndicator spinner = new CircularProgressIndicator();
        spinner.setAlignmentX(Component.CENTER_ALIGNMENT);
        overlaySpinner = spinner;

        JProgressBar progressBar = createBusyProgressBar();
        progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        overlayProgressBar = progressBar;
        // Started here, together with the bar, so creeping begins as soon as a bar exists.
        startProgressSmoothTimer();

        card.add(titleLabel);
        card.add(Box.createVerticalStrut(12));
        card.add(spinner);
        card.add(Box.createVerticalStrut(14));
        card.add(subLabel);
        card.add(Box.createVerticalStrut(14));
        card.add(progressBar);

        // One cell with full weights and CENTER anchor keeps the card centred at its preferred
        // size whatever the overlay's size.
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = java.awt.GridBagConstraints.CENTER;
        overlay.add(card, gbc);
        return overlay;
    }

    private static JProgressBar createBusyProgressBar() {
        JProgressBar bar = new JProgressBar(0, 100);
        bar.setIndeterminate(false);
        bar.setValue(0);
        bar.setStringPainted(true);
        bar.setString("0 %");
        // Equal preferred, minimum and maximum sizes stop BoxLayout from stretching the bar to the
        // card width.
        bar.setPreferredSize(new Dimension(PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT));
        bar.setMaximumSize(new Dimension(PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT));
        bar.setMinimumSize(new Dimension(PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT));
        bar.setBorderPainted(true);
        bar.setForeground(Config.getUiSpecialActionColor());
        return bar;
    }

    private static void setProgressValueUnsafe(int percent) {
        // Clamps, then only raises both the target and the bar. Example: bar at 40, report 30
        // keeps 40; report 150 becomes 100.
        int p = Math.max(0, Math.min(100, percent));
        progressSmoothValue = Math.max(progressSmoothValue, p);
        if (overlayProgressBar != null) {
            int current = overlayProgressBar.getValue();
            int next = Math.max(current, p);
            overlayProgressBar.setValue(next);
            overlayProgressBar.setString(next + " %");
        }
    }

    private static void startProgressSmoothTimer() {
        stopProgressSmoothTimer();
        progressSmoothValue = 0;
        // Every 90 ms the bar creeps up by 1 toward max(reported, 88) and goes idle at 92. Since
        // reports are written to the bar directly, the bar is never below the reported value, so
        // creeping in effect fills only up to 88, about 8 s from zero.
        progressSmoothTimer = new Timer(90, e -> {
            if (overlayProgressBar == null) {
                return;
            }
            int displayed = overlayProgressBar.getValue();
            if (displayed >= 92) {
                return;
            }
            int cap = Math.max(progressSmoothValue, 88);
            if (displayed < cap) {
                int next = Math.min(cap, displayed + 1);
                overlayProgressBar.setValue(next);
                overlayProgressBar.setString(next + " %");
            }
        });
        progressSmoothTimer.start();
    }

    /**
     * Stopping and clearing the reference prevents a later start from leaving two timers running.
     */
    private static void stopProgressSmoothTimer() {
        if (progressSmoothTimer != null) {
            progressSmoothTimer.stop();
            progressSmoothTimer = null;
        }
    }

    private static void installInputBlocker(JPanel panel) {
        MouseAdapter block = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                e.consume();
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                e.consume();
            }
            @Override
            public void mouseClicked(MouseEvent e) {
                e.consume();
            }
        };
        panel.addMouseListener(block);
        panel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                e.consume();
            }
            @Override
            public void mouseMoved(MouseEvent e) {
                e.consume();
            }
        });
    }

    /**
     * Ampersand is replaced first so the entities added afterwards are not escaped again; null
     * yields an empty string.
     */
    private static String escapeHtmlPlain(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Ruhiger „Kreisbogen“, der rotiert.
     */
    private static final class CircularProgressIndicator extends JComponent implements ActionListener {
        /**
         * Fixed 56 px square, enforced through preferred, minimum and maximum size.
         */
        private static final int SIZE = 56;
        /** ~22 Bilder pro Sekunde */
        private static final int DELAY_MS = 45;
        private final Timer timer;
        private int rotationDegrees;

        CircularProgressIndicator() {
            setPreferredSize(new Dimension(SIZE, SIZE));
            setMaximumSize(new Dimension(SIZE, SIZE));
            setMinimumSize(new Dimension(SIZE, SIZE));
            setOpaque(false);
            // The timer starts in the constructor and runs until stopAnimation, which
            // hideOverlayUnsafe calls.
            timer = new Timer(DELAY_MS, this);
            timer.start();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // 18 degrees per 45 ms tick gives a full turn every 20 ticks, 900 ms.
            rotationDegrees = (rotationDegrees + 18) % 360;
            repaint();
        }

        void stopAnimation() {
            if (timer != null) {
                timer.stop();
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            final int w = getWidth();
            final int h = getHeight();
            final int inset = 3;
            // A 3 px inset keeps the 4 px round-capped stroke inside the bounds: at 56 px the arc
            // is 50 px wide and starts at 3.
            final int arcSize = Math.min(w, h) - 2 * inset;
            // Translating to the centre, rotating and translating back spins the arc about the
            // component's middle.
            g2.translate(w / 2.0, h / 2.0);
            g2.rotate(Math.toRadians(rotationDegrees));
            g2.translate(-w / 2.0, -h / 2.0);
            g2.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.setColor(new Color(0x1565C0));
            int ax = (w - arcSize) / 2;
            int ay = (h - arcSize) / 2;
            // A 270 degree arc starting at 45 leaves a 90 degree gap, which makes the rotation
            // visible.
            g2.drawArc(ax, ay, arcSize, arcSize, 45, 270);
            g2.dispose();
        }
    }

    private static void hideOverlayUnsafe() {
        // The progress state is reset first so timers and updates see no bar while teardown runs.
        stopProgressSmoothTimer();
        overlayProgressBar = null;
        progressSmoothValue = 0;
        if (overlaySpinner != null) {
            try {
                overlaySpinner.stopAnimation();
            } catch (Exception ignored) {
                // ignore stop errors while tearing down busy overlay
            }
            overlaySpinner = null;
        }
        // The original glass pane is restored only for the glass pane variant and only when one
        // was saved.
        if (overlayUsesGlassPane && overlayHostWindow instanceof RootPaneContainer) {
            JRootPane root = ((RootPaneContainer) overlayHostWindow).getRootPane();
            if (root != null && savedGlassPane != null) {
                root.setGlassPane(savedGlassPane);
                savedGlassPane.setVisible(savedGlassVisible);
                if (overlayHostWindow instanceof Component) {
                    ((Component) overlayHostWindow).revalidate();
                }
            }
        }
        // Cleared unconditionally so the next show starts with no leftover host or saved pane.
        savedGlassPane = null;
        savedGlassVisible = false;
        overlayUsesGlassPane = false;
        overlayHostWindow = null;

        // Errors while hiding or disposing are ignored so teardown completes and the field is
        // still cleared.
        if (overlayFallbackWindow != null) {
            try {
                overlayFallbackWindow.setVisible(false);
                overlayFallbackWindow.dispose();
            } catch (Exception ignored) {
                // ignore dispose errors while tearing down busy overlay
            }
            overlayFallbackWindow = null;
        }
    }
}
