/*
 * Opens a modal, view-only window that wraps a fresh ErpTransferProdukteUebersichtPanel with a
 * title, a hint and a single close button. Listing and editing are done by that panel; this class
 * supplies only the frame, the size and the footer.
 */
package gui.dialog;

import core.Config;

import gui.DesignTokens;
import gui.panel.erptansfer.ErpTransferProdukteUebersichtPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.UIUtils;

/**
 * Ansicht aller übertragbaren Produkte.
 */
public class ErpTransferProdukteUebersichtDialog extends JDialog {

    public ErpTransferProdukteUebersichtDialog(Window owner) {
        super(owner, "ERPTransfer — Übertragbare Produkte", Dialog.ModalityType.APPLICATION_MODAL);
        // The icon is set only when the application provides one.
        if (UIUtils.getAppIconImage() != null) {
            setIconImage(UIUtils.getAppIconImage());
        }
        initUi();
        // Sets a fixed starting size and a minimum size, then calls fitAndCenterDialog with a
        // margin of 16.
        setSize(920, 560);
        setMinimumSize(new Dimension(720, 420));
        UIUtils.fitAndCenterDialog(this, owner, 16);
    }

    private void initUi() {
        setLayout(new BorderLayout());
        getContentPane().setBackground(Config.getAppContentBgColor());

        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setOpaque(false);
        root.setBorder(BorderFactory.createEmptyBorder(16, 18, 14, 18));

        JLabel title = new JLabel("Übertragbare Produkte");
        title.setFont(Config.getAppFontH5());
        title.setForeground(DesignTokens.TEXT_PRIMARY);

        // The HTML wrapper lets the hint break across lines when the dialog is narrower than the
        // text.
        JLabel hint = new JLabel(
                "<html>Nur Ansicht — Doppelklick oder «Bearbeiten» öffnet den Stammdaten-Dialog.</html>");
        hint.setFont(Config.getAppTextFont());
        hint.setForeground(DesignTokens.TEXT_SECONDARY);

        JPanel north = new JPanel(new BorderLayout(0, 6));
        north.setOpaque(false);
        north.add(title, BorderLayout.NORTH);
        north.add(hint, BorderLayout.CENTER);
        root.add(north, BorderLayout.NORTH);

        // Each dialog builds its own panel, so every opening starts from a new instance.
        root.add(new ErpTransferProdukteUebersichtPanel(), BorderLayout.CENTER);

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(footer);
        JButton schliessenBtn = UIUtils.createCloseButton("Schliessen", 120);
        schliessenBtn.addActionListener(e -> dispose());
        footer.add(schliessenBtn);
        root.add(footer, BorderLayout.SOUTH);

        add(root, BorderLayout.CENTER);
    }

    /**
     * Blocks the caller until the dialog is closed, because it is application-modal.
     */
    public static void show(Frame owner) {
        new ErpTransferProdukteUebersichtDialog(owner).setVisible(true);
    }
}
