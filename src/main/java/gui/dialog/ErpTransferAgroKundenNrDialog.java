/*
 * Asks for an AgroOffice customer number for one given customer in a modal dialog and returns the
 * typed text, or null when the user cancels. show builds the dialog, wires OK, Cancel, Enter and
 * Escape to a shared one-element result holder, and then blocks in setVisible until one of those
 * handlers disposes the dialog. Only after that does it read the holder. Closing the window by its
 * frame button leaves the holder at null.
 */
package gui.dialog;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import model.Kunde;

import util.UIUtils;

/**
 * Dialog zur Erfassung der AgroOffice-Kundennummer beim Export.
 */
public final class ErpTransferAgroKundenNrDialog {
    private ErpTransferAgroKundenNrDialog() {
    }

    /**
     * @return eingegebene Kundennummer oder {@code null} bei Abbruch
     */
    public static String show(Component parent, Kunde kunde) {
        // No dialog is shown without a customer, because the message text needs its name and ID.
        if (kunde == null) {
            return null;
        }
        // The dialog's owner is the parent itself when it is a window, otherwise the window
        // containing it, or no owner when parent is null.
        Window owner = null;
        if (parent instanceof Window w) {
            owner = w;
        } else if (parent != null) {
            owner = SwingUtilities.getWindowAncestor(parent);
        }

        JDialog dialog = new JDialog(owner, "AgroOffice-Kundennummer", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setResizable(false);

        JPanel main = new JPanel(new BorderLayout(0, 12));
        main.setBorder(BorderFactory.createEmptyBorder(16, 20, 8, 20));
        main.setBackground(Config.getAppContentBgColor());

        JLabel msg = new JLabel("<html><body style='width:360px'>"
                + "Für den Export wird die AgroOffice-Kundennummer benötigt.<br>"
                + "Kunde: " + escapeHtml(kunde.getVollstaendigerName())
                + " (Cidaris-ID " + kunde.getId() + ")<br><br>"
                + "Bitte AgroOffice-Kundennummer eingeben:</body></html>");
        msg.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
        msg.setForeground(Config.getAppTextColor());
        main.add(msg, BorderLayout.NORTH);

        JTextField field = new JTextField(24);
        field.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
        main.add(field, BorderLayout.CENTER);

        // A one-element array is used because the lambdas below cannot assign a local variable;
        // the modal setVisible call returns only after dispose, so the value is final by the time
        // it is read.
        final String[] result = {null};
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttons.setOpaque(false);
        buttons.setBorder(BorderFactory.createEmptyBorder(8, 20, 16, 20));

        JButton ok = UIUtils.createStandardAdminButton("OK", 120);
        JButton cancel = UIUtils.createStandardAdminButton("Abbrechen", 120);
        ok.addActionListener(e -> {
            // The text is returned exactly as typed, without trimming, so an empty or blank string
            // is a possible result distinct from null.
            result[0] = field.getText();
            dialog.dispose();
        });
        cancel.addActionListener(e -> {
            result[0] = null;
            dialog.dispose();
        });
        buttons.add(ok);
        buttons.add(cancel);

        // Enter anywhere in the dialog triggers OK.
        dialog.getRootPane().setDefaultButton(ok);
        // Escape behaves like Cancel while the dialog has focus.
        dialog.getRootPane().registerKeyboardAction(
                e -> {
                    result[0] = null;
                    dialog.dispose();
                },
                "Cancel",
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Config.getAppContentBgColor());
        root.add(main, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);

        dialog.setContentPane(root);
        dialog.pack();
        dialog.setLocationRelativeTo(owner != null ? owner : parent);
        // Queued instead of called directly because setVisible blocks; the modal loop then
        // processes this request once the dialog is showing.
        javax.swing.SwingUtilities.invokeLater(field::requestFocusInWindow);
        dialog.setVisible(true);
        return result[0];
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        // The ampersand is replaced first so that the entities produced by the later replacements
        // are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
