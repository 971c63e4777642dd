/*
 * Reminds the user that finished orders older than a given number of years are still unarchived,
 * and offers three choices. Archiving asks for confirmation, calls HauptauftragService with the
 * year threshold and reports the count it returns. Postponing stores a next-check timestamp three
 * months ahead, and switching off stores a flag. Both settings go through speichereReminderConfig
 * into the local config and, where writable, into the shared config.
 */
package gui.dialog;

import core.Config;
import core.SharedConfigManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.time.LocalDateTime;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import service.HauptauftragService;

import util.LogManager;
import util.UIUtils;

/**
 * Dialog zur Erinnerung an die Archivierung alter Aufträge.
 */
public class ArchivReminderDialog extends JDialog {

    private static final LogManager logger = LogManager.getInstance();
    /**
     * Used only in the message and confirmation text; the service picks the orders itself from
     * jahre, so the archived count can differ.
     */
    private final int anzahl;
    /**
     * Age threshold in years, shown in the message and passed to the service.
     */
    private final int jahre;

    public ArchivReminderDialog(Window parent, int anzahl, int jahre) {
        super(parent, "Archivierung empfohlen", ModalityType.APPLICATION_MODAL);
        this.anzahl = anzahl;
        this.jahre = jahre;
        initComponents();
        pack();
        // Called after pack so that it works with the packed size.
        UIUtils.fitAndCenterDialog(this, parent, 24);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        setMinimumSize(new Dimension(520, 260));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(25, 30, 20, 30));
        mainPanel.setBackground(Color.WHITE);

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBackground(Color.WHITE);

        // Titel
        JLabel titleLabel = new JLabel("Archivierung empfohlen");
        titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 18f));
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        contentPanel.add(titleLabel);
        contentPanel.add(Box.createVerticalStrut(20));

        // Nachricht
        String nachricht = String.format(
                "<html><div style='text-align: center; width: 420px;'>" +
                "<p>Es gibt <b>%d</b> Auftr\u00e4ge, die seit \u00fcber <b>%d</b> Jahren abgeschlossen " +
                "und noch nicht archiviert sind.</p>" +
                "<p>Zur besseren Performance k\u00f6nnen Sie diese archivieren.</p>" +
                "</div></html>", anzahl, jahre);
        // The HTML div has a fixed width of 420 pixels so the text wraps inside the 520 pixel
        // minimum width; the two %d fields take the count and the years.
        JLabel messageLabel = new JLabel(nachricht);
        messageLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
        messageLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        contentPanel.add(messageLabel);
        contentPanel.add(Box.createVerticalStrut(25));

        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 0));
        buttonPanel.setBackground(Color.WHITE);

        JButton btnJetzt = UIUtils.createStandardAdminButton("Jetzt archivieren", 170);
        btnJetzt.addActionListener(e -> jetztArchivieren());
        buttonPanel.add(btnJetzt);

        JButton btnSpaeter = UIUtils.createStandardAdminButton("Sp\u00e4ter erinnern", 160);
        btnSpaeter.addActionListener(e -> spaeterErinnern());
        buttonPanel.add(btnSpaeter);

        JButton btnNie = UIUtils.createStandardAdminButton("Nicht mehr erinnern", 180);
        btnNie.addActionListener(e -> nichtMehrErinnern());
        buttonPanel.add(btnNie);

        contentPanel.add(buttonPanel);

        mainPanel.add(contentPanel, BorderLayout.CENTER);
        add(mainPanel, BorderLayout.CENTER);

        // Enter triggers the archive button, which still asks for confirmation first.
        getRootPane().setDefaultButton(btnJetzt);
    }

    private void jetztArchivieren() {
        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "M\u00f6chten Sie die " + anzahl + " Auftr\u00e4ge jetzt archivieren?",
                "Archivierung best\u00e4tigen",
                JOptionPane.YES_NO_OPTION);
        // Any answer other than yes, including closing the confirm box, leaves the dialog open and
        // changes nothing.
        if (confirm != JOptionPane.YES_OPTION) return;

        try {
            int archiviert = new HauptauftragService().archiviereReminderKandidaten(jahre);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    archiviert + " Auftrag/Auftr\u00e4ge wurden archiviert.",
                    "Archivierung",
                    JOptionPane.INFORMATION_MESSAGE);
            // The dialog closes only after a successful run; on an exception it stays open with
            // the error message shown.
            dispose();
        } catch (Exception e) {
            logger.logError("Fehler bei Archiv-Reminder-Archivierung", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler bei der Archivierung: " + e.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * 3 Monate verschieben: naechste Pruefung wird in 3 Monaten ausgewertet.
     */
    private void spaeterErinnern() {
        // LocalDateTime.toString gives ISO-8601 text, and plusMonths clamps to the last valid day,
        // so the 31st becomes the 30th in a 30-day target month.
        String naechste = LocalDateTime.now().plusMonths(3).toString();
        speichereReminderConfig("archiv.reminder.naechste_pruefung", naechste);
        dispose();
    }

    /**
     * Feature deaktivieren.
     */
    private void nichtMehrErinnern() {
        // Stored as the text true, like every value written through speichereReminderConfig.
        speichereReminderConfig("archiv.reminder.aus", "true");
        dispose();
    }

    /**
     * Writes and saves the local value before the shared copy, so a shared-config failure leaves
     * the local setting in place. Any exception is only logged, and the callers dispose the dialog
     * either way.
     */
    private static void speichereReminderConfig(String key, String value) {
        try {
            Config.setValue(key, value);
            Config.saveProperties();
            // Zusaetzlich in die geteilte Konfiguration schreiben, falls aktiv und beschreibbar
            if (SharedConfigManager.isEnabled() && !SharedConfigManager.isReadOnly()) {
                SharedConfigManager.set(key, value);
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Speichern der Archiv-Reminder-Config: " + key, e);
        }
    }
}
