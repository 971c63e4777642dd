/*
 * Gives client windows rounded corners by setting a rounded-rectangle window shape and keeping it
 * in step with the window size. For undecorated frames and dialogs it first makes the window, root
 * pane and layered pane backgrounds fully transparent so nothing shows outside the curve. The
 * shape is recomputed on every resize and show, and once more on the event thread after setup.
 */
package gui;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/** Hilfsfunktion zum Erzwingen einer echten Rundung des Fensterrahmens im Kundenbereich. */
public final class ClientWindowShape {
    private ClientWindowShape() {}

    /** Macht bei undekorierten Fenstern den Bereich außerhalb der Rundung transparent. */
    private static void configureTransparentSurround(Window window) {
        // Only undecorated windows are touched, because a translucent window background is not
        // allowed on a decorated window.
        boolean undecorated = false;
        if (window instanceof JDialog d) {
            undecorated = d.isUndecorated();
        } else if (window instanceof JFrame f) {
            undecorated = f.isUndecorated();
        }
        if (!undecorated) {
            return;
        }
        if (!(window instanceof RootPaneContainer rpc)) {
            return;
        }

        window.setBackground(new Color(0, 0, 0, 0));

        JRootPane rp = rpc.getRootPane();
        rp.setOpaque(false);
        rp.setBackground(new Color(0, 0, 0, 0));

        JLayeredPane layered = rp.getLayeredPane();
        if (layered != null) {
            layered.setOpaque(false);
            layered.setBackground(new Color(0, 0, 0, 0));
        }
    }

    /** Wendet eine abgerundete Form auf das Fenster an und passt sie bei Größenänderung an. */
    public static void applyRoundedFrame(Window window, int cornerArc) {
        configureTransparentSurround(window);

        // Uses the current size on each call, so a 400x300 window with arc 16 gets a 400x300 shape
        // with 16-pixel corner arcs.
        Runnable update = () -> {
            if (!window.isDisplayable()) return;
            int w = window.getWidth();
            int h = window.getHeight();
            // Before layout the size can be zero, which would give an empty shape.
            if (w > 0 && h > 0) {
                window.setShape(new RoundRectangle2D.Double(0, 0, w, h, cornerArc, cornerArc));
            }
        };

        window.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                update.run();
            }

            @Override
            public void componentShown(ComponentEvent e) {
                update.run();
            }
        });
        // Covers the case where the window already has its size and shows no further resize event.
        SwingUtilities.invokeLater(update);
    }
}
