/*
 * Shows a modal choice between setting up a local business on this PC and connecting to an
 * existing server, and reports the choice to the caller. The constructor builds the whole layout
 * up front. The static showDialog blocks until the dialog is disposed, then reads the two fields
 * that the Continue handler set. Closing the window and the Cancel button both go to the same
 * yes/no confirmation, so the dialog returns a mode only through Continue.
 */
package gui.dialog;

import core.Config;
import core.ShutdownManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import util.SetupDialogLayout;
import util.UIUtils;

/**
 * Modaler Auswahldialog: Eigenbetrieb lokal einrichten oder mit bestehendem Server verbinden.
 */
public class SetupModeChoiceDialog extends JDialog {

    /** Gewählter Einrichtungsmodus. */
    public enum Mode {
        LOCAL,
        SERVER
    }

    /**
     * Starts as LOCAL to match the preselected radio button. It is only read when confirmed is
     * true, so its value after a cancel does not matter.
     */
    private Mode selectedMode = Mode.LOCAL;
    /**
     * Only the Continue handler sets this to true. Any other way out of the dialog leaves it
     * false, and showDialog then returns null.
     */
    private boolean confirmed;

    public SetupModeChoiceDialog(JFrame parent) {
        // The true flag makes the dialog modal, which is what lets showDialog block on setVisible
        // until the dialog is disposed.
        super(parent, "Einrichtungsmodus wählen", true);
        setSize(700, 560);
        setLocationRelativeTo(parent);
        setResizable(false);
        setLayout(new BorderLayout());
        getContentPane().setBackground(SetupDialogLayout.BG_COLOR);

        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(SetupDialogLayout.BG_COLOR);
        // The accent bar is given 700, the same width as the dialog, so it spans the full top
        // edge.
        main.add(SetupDialogLayout.createAccentBar(700), BorderLayout.NORTH);

        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(SetupDialogLayout.BG_COLOR);
        content.add(SetupDialogLayout.createHeaderPanel(3, 4,
                        "Wie möchten Sie starten?"),
                BorderLayout.NORTH);

        JPanel middle = new JPanel();
        middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
        middle.setBorder(new EmptyBorder(16, 44, 10, 44));
        middle.setBackground(SetupDialogLayout.BG_COLOR);

        JLabel intro = new JLabel(
                "<html><div style='width:560px;color:#37374b;font-size:12px;'>"
                        + "Wählen Sie, ob Sie auf diesem PC einen <b>neuen Betrieb</b> einrichten "
                        + "oder sich mit einem <b>bereits laufenden Cidaris-Server</b> verbinden."
                        + "</div></html>");
        intro.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
        intro.setAlignmentX(Component.LEFT_ALIGNMENT);
        middle.add(intro);
        middle.add(Box.createRigidArea(new Dimension(0, 18)));

        JRadioButton localRadio = new JRadioButton(
                "Eigenbetrieb lokal einrichten (Einzelplatz / neuer Server-PC)");
        localRadio.setFont(Config.getAppFont().deriveFont(Font.BOLD, 13f));
        localRadio.setBackground(SetupDialogLayout.BG_COLOR);
        // Preselecting this button keeps the screen in line with the field default LOCAL. Pressing
        // Continue without touching anything therefore yields LOCAL.
        localRadio.setSelected(true);
        localRadio.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel localHint = new JLabel(
                "<html><div style='width:540px;color:#6e7382;font-size:11px;margin-left:22px;'>"
                        + "Ideal für den ersten PC. Firmendaten werden hier erfasst und eine lokale Datenbank angelegt."
                        + "</div></html>");
        localHint.setAlignmentX(Component.LEFT_ALIGNMENT);

        JRadioButton serverRadio = new JRadioButton("Mit bestehendem Server verbinden (Client)");
        serverRadio.setFont(Config.getAppFont().deriveFont(Font.BOLD, 13f));
        serverRadio.setBackground(SetupDialogLayout.BG_COLOR);
        serverRadio.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel serverHint = new JLabel(
                "<html><div style='width:540px;color:#6e7382;font-size:11px;margin-left:22px;'>"
                        + "Für weitere PCs im Netzwerk. Eigenbetrieb muss bereits auf dem Server existieren "
                        + "(H2-Mehrplatz oder MariaDB/MySQL). Keine lokale Eigenbetrieb-Einrichtung."
                        + "</div></html>");
        serverHint.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The group keeps exactly one of the two buttons selected. Because one starts selected,
        // the Continue handler never sees both of them unselected.
        ButtonGroup group = new ButtonGroup();
        group.add(localRadio);
        group.add(serverRadio);

        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(SetupDialogLayout.CARD_BG_COLOR);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(SetupDialogLayout.CARD_BORDER_COLOR),
                new EmptyBorder(16, 16, 16, 16)));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(localRadio);
        card.add(Box.createRigidArea(new Dimension(0, 4)));
        card.add(localHint);
        card.add(Box.createRigidArea(new Dimension(0, 16)));
        card.add(serverRadio);
        card.add(Box.createRigidArea(new Dimension(0, 4)));
        card.add(serverHint);
        middle.add(card);

        content.add(middle, BorderLayout.CENTER);

        JButton btnContinue = UIUtils.createStandardAdminButton("Weiter", 150);
        btnContinue.addActionListener(e -> {
            // The mode is read from the buttons only at click time, not on each toggle. If
            // serverRadio is selected the result is SERVER, otherwise LOCAL.
            selectedMode = serverRadio.isSelected() ? Mode.SERVER : Mode.LOCAL;
            confirmed = true;
            // Disposing ends the modal loop, so the blocked setVisible call in showDialog returns
            // and sees confirmed set to true.
            dispose();
        });

        JButton btnCancel = UIUtils.createStandardAdminButton("Abbrechen", 150);
        btnCancel.addActionListener(e -> confirmCancel());

        content.add(SetupDialogLayout.createButtonArea(btnContinue, btnCancel),
                BorderLayout.SOUTH);

        main.add(content, BorderLayout.CENTER);
        add(main, BorderLayout.CENTER);

        // Pressing Enter anywhere in the dialog fires Continue.
        getRootPane().setDefaultButton(btnContinue);
        // The focus request is queued instead of made now. It then runs after the dialog has been
        // made visible, while the window is displayable.
        SwingUtilities.invokeLater(btnContinue::requestFocusInWindow);

        // The dialog ignores the window close button so that the listener below can route the
        // close to confirmCancel. Without this the dialog would close at once, and showDialog
        // would return null without asking.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                confirmCancel();
            }
        });
    }

    /**
     * Asks the user to confirm cancelling the installation. On No, or if the question box is
     * closed, nothing happens and the choice dialog stays open. On Yes, control passes to
     * ShutdownManager while confirmed stays false.
     */
    private void confirmCancel() {
        int choice = JOptionPane.showConfirmDialog(
                this,
                "Möchten Sie die Installation wirklich abbrechen?",
                "Installation abbrechen",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (choice == JOptionPane.YES_OPTION) {
            ShutdownManager.getInstance().shutdown();
        }
    }

    /** Zeigt den Dialog modal an und liefert den gewählten Modus oder null bei Abbruch. */
    public static Mode showDialog(JFrame parent) {
        SetupModeChoiceDialog dialog = new SetupModeChoiceDialog(parent);
        dialog.setVisible(true);
        // A null result means the user did not press Continue. For example, if the user picks the
        // server option and presses Continue, this returns SERVER.
        return dialog.confirmed ? dialog.selectedMode : null;
    }
}
