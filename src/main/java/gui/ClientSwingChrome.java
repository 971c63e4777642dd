package gui;

import gui.component.ClientThemedButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.RootPaneContainer;

/**
 * Abgerundete Ecken nach LAF für Swing-{@link JButton} ({@code JButton.buttonType=roundRect}).
 * Owner-Fenster-Runden siehe {@link ClientWindowShape#applyRoundedFrame(java.awt.Window, int)}.
 */
public final class ClientSwingChrome {

    private ClientSwingChrome() {
    }

    /**
     * Setzt für alle plain {@link JButton}s im Inhaltsbaum des Fensters den Button-Typ {@code roundRect}
     * (FlatLaf-spezifisch). {@link ClientThemedButton}s und ihre Kinder bleiben unverändert.
     *
     * @param window {@link javax.swing.JFrame} oder {@link javax.swing.JDialog}
     */
    public static void applyFlatLafRoundRectToJButtonTree(Window window) {
        // Only windows with a root pane have a content pane. Any other Window is left unchanged.
        if (!(window instanceof RootPaneContainer rpc)) {
            return;
        }
        Component root = rpc.getContentPane();
        if (root != null) {
            visit(root);
        }
    }

    private static void visit(Component c) {
        if (c instanceof JButton) {
            // Returning before the recursion leaves both the themed button and all of its children
            // untouched.
            if (c instanceof ClientThemedButton) {
                return;
            }
            ((JButton) c).putClientProperty("JButton.buttonType", "roundRect");
        }
        // A JButton is also a Container, so the children of plain buttons are visited too.
        if (c instanceof Container cont) {
            for (Component child : cont.getComponents()) {
                visit(child);
            }
        }
    }
}
