/*
 * Shows the master key once in a modal window, with instructions to store it apart from the
 * backups, and offers buttons to copy it or close. showIfNeeded is the entry point: it skips
 * everything once the config flag master.key.shown is true, fetches the key from
 * PasswordEncryption, and shows the dialog. After the dialog closes it sets the flag and saves the
 * properties, so later calls return at once. The constructor builds a north area (accent bar,
 * header texts, separator) and a center column (instructions, key field, buttons).
 */
package gui.dialog;

import core.Config;
import core.PasswordEncryption;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import util.SetupDialogLayout;
import util.TaskbarIconManager;
import util.UIUtils;

/**
 * Zeigt den Master-Key
 * einmalig an und weist den Nutzer an: Key sicher aufbewahren (z.B.
 * Passwortmanager), niemals mit den Backups zusammen. Ohne Key kein
 * Wiederherstellen bei Datenverlust.
 */
public class MasterKeyDisplayDialog extends JDialog {

    /**
     * The width is also passed to the accent bar, so the stripe matches the initial dialog width.
     */
    private static final int DIALOG_WIDTH = 560;
    private static final int DIALOG_HEIGHT = 520;
    private static final Color PRIMARY_TEXT_COLOR = Color.BLACK;
    private static final Color DIVIDER_COLOR = new Color(230, 235, 242);

    /**
     * The dialog is modal (third super argument), so setVisible blocks the caller until dispose.
     * masterKey may be null; the field then shows a placeholder and the copy button does nothing.
     */
    public MasterKeyDisplayDialog(JFrame parent, String masterKey) {
        super(parent, "Master-Key – Sicher aufbewahren", true);
        setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());
        setResizable(true);
        TaskbarIconManager.setAppIcon(this);

        // N: Akzent-Streifen + Header
        JPanel northPanel = new JPanel(new BorderLayout());
        // The accent bar sits at the top of the north panel and the header panel takes its center,
        // so the stripe is always above the logo text.
        northPanel.add(SetupDialogLayout.createAccentBar(DIALOG_WIDTH), BorderLayout.NORTH);
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
        headerPanel.setBorder(new EmptyBorder(24, 32, 16, 32));
        headerPanel.setBackground(Color.WHITE);
        JLabel logoLabel = new JLabel("Cidaris");
        logoLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 26f));
        logoLabel.setForeground(PRIMARY_TEXT_COLOR);
        logoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        headerPanel.add(logoLabel);
        headerPanel.add(Box.createRigidArea(new Dimension(0, 6)));
        JLabel titleLabel = new JLabel("Master-Key – Was Sie jetzt tun müssen");
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 15f));
        titleLabel.setForeground(PRIMARY_TEXT_COLOR);
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        headerPanel.add(titleLabel);
        headerPanel.add(Box.createRigidArea(new Dimension(0, 12)));
        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        separator.setForeground(DIVIDER_COLOR);
        // The maximum size caps the separator at 400 pixels wide. Without it, the vertical
        // BoxLayout would stretch it across the whole header.
        separator.setMaximumSize(new Dimension(400, 1));
        separator.setAlignmentX(Component.CENTER_ALIGNMENT);
        headerPanel.add(separator);
        northPanel.add(headerPanel, BorderLayout.CENTER);
        add(northPanel, BorderLayout.NORTH);

        // C: Inhalt
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(new EmptyBorder(12, 32, 24, 32));
        content.setBackground(Color.WHITE);

        // A read-only JTextArea with word wrap is used so the long instruction lines wrap to the
        // dialog width instead of being cut off.
        JTextArea stepsArea = new JTextArea(
            "Ohne diesen Key können Sie bei einem Datenverlust Ihre Backups nicht wiederherstellen.\n\n" +
            "SO GEHEN SIE VOR:\n\n" +
            "• Kopieren Sie den Key (Button unten) oder notieren Sie ihn.\n" +
            "• Bewahren Sie ihn an einem sicheren Ort auf (Passwortmanager, Tresor, verschlüsselte Datei).\n" +
            "• WICHTIG: Speichern Sie den Key NIEMALS zusammen mit Ihren Backups.\n" +
            "• Bei Wiederherstellung: Key + Backup + config-Ordner werden benötigt."
        );
        stepsArea.setEditable(false);
        stepsArea.setLineWrap(true);
        stepsArea.setWrapStyleWord(true);
        stepsArea.setBackground(Color.WHITE);
        stepsArea.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        stepsArea.setBorder(new EmptyBorder(0, 0, 16, 0));
        stepsArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(stepsArea);

        JLabel keyLabel = new JLabel("Ihr Master-Key");
        // This derives from the label's own default font, not the application font used by the
        // other texts.
        keyLabel.setFont(keyLabel.getFont().deriveFont(Font.BOLD, 12f));
        keyLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(keyLabel);
        content.add(Box.createRigidArea(new Dimension(0, 6)));

        // The 32 columns only set the preferred width; the maximum size below lets the field grow
        // wider.
        JTextField keyField = new JTextField(masterKey != null ? masterKey : "(nicht verfügbar)", 32);
        keyField.setEditable(false);
        keyField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        keyField.setBackground(SetupDialogLayout.CARD_BG_COLOR);
        keyField.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(SetupDialogLayout.CARD_BORDER_COLOR, 1),
            BorderFactory.createEmptyBorder(10, 12, 10, 12)));
        // Setting the caret to 0 keeps the start of a long key visible instead of its end.
        keyField.setCaretPosition(0);
        keyField.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The maximum height of 44 stops BoxLayout from stretching the field vertically, while
        // Integer.MAX_VALUE lets it take the full column width.
        keyField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        content.add(keyField);

        content.add(Box.createRigidArea(new Dimension(0, 24)));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 0));
        buttonPanel.setBackground(Color.WHITE);
        buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton copyBtn = UIUtils.createStandardAdminButton("Key in Zwischenablage kopieren", 220);
        copyBtn.addActionListener(e -> {
            // A null or empty key copies nothing and shows no message. A null clipboard owner
            // means no callback when other content replaces the key.
            if (masterKey != null && !masterKey.isEmpty()) {
                StringSelection ss = new StringSelection(masterKey);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Key kopiert. Speichern Sie ihn jetzt z.B. in Ihrem Passwortmanager.", "Kopiert", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        JButton okBtn = UIUtils.createStandardAdminButton("Fertig – Key sicher verwahrt", 150);
        // dispose ends the modal loop, so setVisible in showIfNeeded returns and the shown flag
        // gets written.
        okBtn.addActionListener(e -> dispose());
        buttonPanel.add(copyBtn);
        buttonPanel.add(okBtn);
        content.add(buttonPanel);

        add(content, BorderLayout.CENTER);
        // Pressing Enter triggers the finish button and closes the dialog.
        getRootPane().setDefaultButton(okBtn);
    }

    /**
     * Zeigt den Dialog, wenn master.key.shown noch nicht gesetzt ist und ein Key vorhanden ist.
     * Nach dem Anzeigen wird master.key.shown=true gespeichert.
     * @return immer true
     */
    public static boolean showIfNeeded(JFrame parent) {
        // The flag is compared case-insensitively; a missing entry defaults to "false", so a fresh
        // config shows the dialog.
        if ("true".equalsIgnoreCase(Config.get("master.key.shown", "false"))) {
            return true;
        }
        String key = PasswordEncryption.getMasterKeyForDisplay();
        // The flag stays unset here, so a later call checks again and shows the key once one
        // exists.
        if (key == null || key.isEmpty()) {
            return true; // kein Key – nichts anzeigen
        }
        MasterKeyDisplayDialog dialog = new MasterKeyDisplayDialog(parent, key);
        // This blocks until the dialog closes, whether by the finish button or by the window's
        // close control. The flag is written only afterwards, whichever way the user closed it.
        dialog.setVisible(true);
        Config.setValue("master.key.shown", "true");
        Config.saveProperties();
        // Every path returns true, so callers can't use the result to tell whether the dialog was
        // shown.
        return true;
    }
}
