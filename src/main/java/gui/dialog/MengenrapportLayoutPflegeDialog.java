/*
 * Shows a modal dialog that embeds a MengenrapportLayoutPflegePanel above a right-aligned footer
 * with a single close button. showDialog finds an owner window, builds the dialog, sets the
 * application icon and shows it. Because the modality is application-wide, the setVisible call
 * blocks until the dialog is disposed by the button or the window close.
 */
package gui.dialog;

import core.Config;

import gui.panel.MengenrapportLayoutPflegePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import util.TaskbarIconManager;
import util.UIUtils;

/**
 * Eigenständiger Dialog für Mengenrapport-Konto-Zuordnung.
 */
public class MengenrapportLayoutPflegeDialog extends JDialog {

    private final MengenrapportLayoutPflegePanel panel = new MengenrapportLayoutPflegePanel();

    public MengenrapportLayoutPflegeDialog(Window owner) {
        super(owner, "Mengenrapport: Auswertungskategorien & Konten-Zuordnung",
                Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The content pane takes the panel's background, so the non-opaque footer below it blends
        // in with the panel.
        getContentPane().setBackground(panel.getBackground());
        setFont(Config.getAppFont());
        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(panel, BorderLayout.CENTER);

        JPanel fuss = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 10));
        fuss.setOpaque(false);
        JButton schliessen = UIUtils.createCloseButton("Schliessen", 120);
        schliessen.addActionListener(e -> dispose());
        fuss.add(schliessen);
        getContentPane().add(fuss, BorderLayout.SOUTH);

        // pack sizes the window first. If it comes out smaller than 960x580, the following
        // setMinimumSize enlarges the window. Centering runs afterwards, so it uses the final
        // size.
        pack();
        setMinimumSize(new Dimension(960, 580));
        setLocationRelativeTo(owner);
        // Data is loaded after the layout is complete and before the dialog becomes visible.
        panel.refreshData();
    }

    public static void showDialog(Component owner) {
        Window w = owner != null ? SwingUtilities.getWindowAncestor(owner) : null;
        // A null component, or one not inside any window, falls back to the active window. That
        // may also be null, in which case the dialog has no owner.
        if (w == null) {
            w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        }
        MengenrapportLayoutPflegeDialog d = new MengenrapportLayoutPflegeDialog(w);
        TaskbarIconManager.setAppIcon(d);
        d.setVisible(true);
    }
}
