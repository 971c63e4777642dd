/*
 * Dims the whole client sales frame while modal dialogs are open by swapping in a translucent
 * glass pane that also swallows mouse input. install hooks a dialog's open and close events to
 * enter and exit, which share a per-frame reference count and the saved original glass pane under
 * one lock. Only the first open dialog swaps the pane in and only the last close puts the old one
 * back. Modeless dialogs and dialogs with no client frame are ignored.
 */
package gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Verdunkelt die gesamte Client-Verkaufsfläche einschließlich Header, solange modale Dialoge offen sind
 * (ref-count-basiert, {@code MODELESS}-Dialoge nicht).
 */
public final class ClientModalDimmer {

    /**
     * Alpha out of 255 for the black overlay, so 140 gives roughly 55 percent dimming.
     */
    private static final int DIM_ALPHA = 140;

    /**
     * Guards both maps below together, so a count and its saved glass pane always change as one
     * step.
     */
    private static final Object LOCK = new Object();
    /**
     * Weak keys let a disposed client frame be garbage-collected even if its dialogs never closed.
     */
    private static final Map<MainFrameClient, Integer> REF_COUNT = new WeakHashMap<>();
    private static final Map<MainFrameClient, SavedGlass> SAVED_GLASS = new WeakHashMap<>();

    private ClientModalDimmer() {
    }

    public static void install(JDialog dialog) {
        install(dialog, null);
    }

    public static void install(JDialog dialog, MainFrameClient clientFrame) {
        if (dialog == null) {
            return;
        }
        // Modeless dialogs leave the frame usable, so dimming it would block input for no reason.
        if (dialog.getModalityType() == Dialog.ModalityType.MODELESS) {
            return;
        }

        // An explicitly passed frame wins; otherwise the owner chain and then the open windows are
        // searched.
        MainFrameClient client = clientFrame != null ? clientFrame : findClientFrame(dialog.getOwner());
        if (client == null) {
            return;
        }

        // windowClosed arrives when the dialog is disposed, so exit runs once per opened dialog
        // that is later disposed.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                enter(client);
                repaintClientDimLayer(client);
            }

            @Override
            public void windowClosed(WindowEvent e) {
                exit(client);
                // Detaches the listener so the closed dialog keeps no reference to the client
                // through it.
                dialog.removeWindowListener(this);
            }
        });
    }

    /**
     * Erzwingt vollständiges Neuzeichnen der Glasscheibe & übergeordneter Container ({@link #enter}/{@link #exit}
     * können Container-Layout triggern).
     */
    private static void repaintClientDimLayer(MainFrameClient client) {
        if (client == null) {
            return;
        }
        // Deferred so the repaint runs after the current event and any layout triggered by the
        // glass-pane swap, and outside the lock held by enter.
        SwingUtilities.invokeLater(() -> {
            // The frame may have been disposed before the deferred task runs.
            if (!client.isDisplayable()) {
                return;
            }
            client.validate();
            JRootPane rp = client.getRootPane();
            if (rp != null) {
                rp.validate();
            }
            Component gp = client.getGlassPane();
            if (gp != null && gp.isVisible()) {
                gp.revalidate();
                gp.repaint();
            }
            client.repaint();
        });
    }

    /**
     * Walks the owner chain first; if that finds nothing, the first displayable client frame in
     * the window list is used.
     */
    private static MainFrameClient findClientFrame(Window start) {
        Window w = start;
        while (w != null) {
            if (w instanceof MainFrameClient c) {
                return c;
            }
            w = w.getOwner();
        }
        for (Window win : Window.getWindows()) {
            if (win instanceof MainFrameClient c && win.isDisplayable()) {
                return c;
            }
        }
        return null;
    }

    private static void enter(MainFrameClient frame) {
        synchronized (LOCK) {
            // Nested modals stack: the first open gives 1 and dims, a second gives 2 and changes
            // nothing; closing back down to 0 restores.
            int n = REF_COUNT.getOrDefault(frame, 0) + 1;
            REF_COUNT.put(frame, n);
            if (n != 1) {
                return;
            }
            Component prev = frame.getGlassPane();
            // Remembers the previous pane and its visibility so exit can put both back exactly.
            SAVED_GLASS.put(frame, new SavedGlass(prev, prev.isVisible()));
            JPanel dim = createDimPanel();
            frame.setGlassPane(dim);
            dim.setVisible(true);
            frame.revalidate();
            repaintClientDimLayer(frame);
        }
    }

    private static void exit(MainFrameClient frame) {
        synchronized (LOCK) {
            int n = REF_COUNT.getOrDefault(frame, 0);
            // A close without a matching open is ignored, so the count cannot go negative.
            if (n <= 0) {
                return;
            }
            n--;
            if (n > 0) {
                REF_COUNT.put(frame, n);
                return;
            }
            REF_COUNT.remove(frame);
            SavedGlass saved = SAVED_GLASS.remove(frame);
            if (saved == null) {
                return;
            }
            frame.setGlassPane(saved.glassPane);
            saved.glassPane.setVisible(saved.visible);
            frame.revalidate();
        }
    }

    private static JPanel createDimPanel() {
        JPanel dim = new JPanel(null) {
            @Override
            protected void paintComponent(Graphics g) {
                // Clamped to at least 1 pixel so fillRect always gets a non-empty area.
                int w = Math.max(1, getWidth());
                int h = Math.max(1, getHeight());
                // Works on a copy so the composite and color changes do not leak into the caller's
                // Graphics.
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setComposite(AlphaComposite.SrcOver);
                    g2.setColor(new Color(0, 0, 0, DIM_ALPHA));
                    g2.fillRect(0, 0, w, h);
                } finally {
                    g2.dispose();
                }
            }
        };
        // Non-opaque so the frame content stays visible under the translucent fill.
        dim.setOpaque(false);
        dim.setDoubleBuffered(true);
        // A glass pane with mouse listeners receives the mouse events itself, so consuming them
        // keeps clicks off the components underneath.
        dim.addMouseListener(new MouseAdapter() {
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
        });
        dim.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                e.consume();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                e.consume();
            }
        });
        return dim;
    }

    private static final class SavedGlass {
        final Component glassPane;
        final boolean visible;

        SavedGlass(Component glassPane, boolean visible) {
            this.glassPane = glassPane;
            this.visible = visible;
        }
    }
}
