/*
 * Shows a caller-owned ErpTransferStammdatenPanel in a modal, scrollable dialog with cancel and
 * apply buttons, and reports whether apply was chosen. The panel keeps the edited values; the
 * dialog only decides whether they are taken. Apply first runs the panel's Erfolgskonto check and
 * keeps the dialog open if that check fails. showDialog detaches the panel from its parent before
 * and after, so the panel can move between containers.
 */
package gui.dialog;

import core.Config;

import gui.DesignTokens;
import gui.panel.erptansfer.ErpTransferStammdatenPanel;
import gui.util.StammdatenBearbeitenDialogLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import util.UIUtils;

/**
 * Modaler Dialog für ERPTransfer-Stammdaten.
 * «Übernehmen» schließt den Dialog, sofern das Erfolgskonto gültig ist.
 */
public final class ErpTransferStammdatenBearbeitenDialog extends JDialog {

    private static final int DIALOG_WIDTH = 560;
    private static final int HEIGHT_PAD = 28;
    private static final int SCREEN_MARGIN = 40;

    /**
     * False unless apply passed the Erfolgskonto check; cancel and closing the window both leave
     * it false.
     */
    private boolean uebernommen;

    private ErpTransferStammdatenBearbeitenDialog(Window owner, ErpTransferStammdatenPanel panel) {
        super(owner, "ERPTransfer bearbeiten", Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setFont(Config.getAppFont());

        JPanel shell = new JPanel(new BorderLayout());
        shell.setBackground(DesignTokens.BG_SURFACE);

        panel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        JPanel body = StammdatenBearbeitenDialogLayout.createBody();
        body.setBorder(BorderFactory.createEmptyBorder(8, 12, 12, 12));
        body.add(panel);

        JScrollPane scroll = StammdatenBearbeitenDialogLayout.wrapBody(body);
        shell.add(scroll, BorderLayout.CENTER);

        JButton btnAbbrechen = StammdatenBearbeitenDialogLayout.createCancelButton(() -> {
            uebernommen = false;
            dispose();
        });
        JButton btnUebernehmen = UIUtils.createSaveButton("Übernehmen", 130);
        btnUebernehmen.addActionListener(e -> {
            // The panel shows its own notice when the check fails; returning here keeps the dialog
            // open with the input intact.
            if (!panel.ensureErfolgskontoOrNotify(this)) {
                return;
            }
            uebernommen = true;
            dispose();
        });

        JPanel footer = StammdatenBearbeitenDialogLayout.createFooter(btnAbbrechen, btnUebernehmen);
        shell.add(footer, BorderLayout.SOUTH);
        setContentPane(shell);

        // The first pack at a provisional height of 700 sets the real insets. The final height is
        // then body + footer + frame insets + scroll insets + 28; for example 600 + 50 + 30 + 2 +
        // 28 = 710. The width is at least 560, or the body width plus 40.
        int contentW = Math.max(DIALOG_WIDTH, body.getPreferredSize().width + 40);
        setPreferredSize(new Dimension(contentW, 700));
        pack();
        body.invalidate();
        int bodyH = Math.max(body.getPreferredSize().height, panel.getPreferredSize().height + 24);
        int footerH = footer.getPreferredSize().height;
        Insets di = getInsets();
        int frameH = di != null ? di.top + di.bottom : 0;
        Insets si = scroll.getInsets();
        int scrollH = si != null ? si.top + si.bottom : 0;
        int contentH = bodyH + footerH + frameH + scrollH + HEIGHT_PAD;
        setMinimumSize(new Dimension(520, 520));
        setPreferredSize(new Dimension(contentW, contentH));
        setSize(contentW, contentH);

        UIUtils.fitAndCenterDialog(this, owner, SCREEN_MARGIN);
        Image icon = UIUtils.getAppIconImage();
        if (icon != null) {
            setIconImage(icon);
        }
    }

    /**
     * @return {@code true} wenn «Übernehmen» gewählt wurde
     */
    public static boolean showDialog(Window owner, ErpTransferStammdatenPanel panel) {
        if (panel == null) {
            return false;
        }
        // A Swing component has one parent at a time, so the panel is removed from its current
        // container before the dialog adds it to its body.
        if (panel.getParent() != null) {
            panel.getParent().remove(panel);
        }
        ErpTransferStammdatenBearbeitenDialog dlg = new ErpTransferStammdatenBearbeitenDialog(owner, panel);
        dlg.setVisible(true);
        // dispose does not detach the panel from the dialog body, so it is removed again here,
        // leaving the caller free to place it elsewhere.
        if (panel.getParent() != null) {
            panel.getParent().remove(panel);
        }
        return dlg.uebernommen;
    }
}
