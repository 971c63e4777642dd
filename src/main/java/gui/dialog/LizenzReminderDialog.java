package gui.dialog;

import core.Config;
import core.DBPathHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import util.SvgLoader;
import util.UIUtils;

/**
 * Modaler Reminder-Dialog, der die Nutzer über den nahenden Lizenzablauf informiert.
 */
public class LizenzReminderDialog extends JDialog {

  /**
   * This stays false unless OK is pressed. Closing the window or choosing "Später erinnern" both
   * return false.
   */
  private boolean reminderShown = false;

  /**
   * Formatiert ein Datum im ISO-Format (YYYY-MM-DD) in deutsches Format (dd.MM.yyyy).
   * 
   * @param ablaufdatum Datum im Format YYYY-MM-DD
   * @return Datum im Format dd.MM.yyyy
   */
  private String formatDatum(String ablaufdatum) {
    try {
      // Parse ISO-Format YYYY-MM-DD
      LocalDate date = LocalDate.parse(ablaufdatum);
      return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    } catch (Exception e) {
      // Falls Parsing fehlschlägt, Originalwert zurückgeben
      return ablaufdatum;
    }
  }

  /**
   * Hilfsmethode: Speichert das Datum (heute + 3 Tage), bis zu dem der Reminder
   * unterdrückt wird, in license_reminder_suppressed.txt im Basisverzeichnis.
   */
  private void suppressReminderFor3Days() {
    try {
      String basePath = DBPathHelper.getBasePath();
      File suppressFile = new File(basePath, "license_reminder_suppressed.txt");
      suppressFile.getParentFile().mkdirs();
      try (FileWriter writer = new FileWriter(suppressFile)) {
        // The ISO form written by toString() is what isReminderSuppressed() reads back with
        // LocalDate.parse.
        LocalDate suppressUntil = LocalDate.now().plusDays(3);
        writer.write(suppressUntil.toString());
      }
    } catch (IOException e) {
      // Ignoriere Fehler
    }
  }

  /**
   * Prüft, ob der Lizenz-Reminder bis zum gespeicherten Datum unterdrückt ist.
   * Diese Methode löscht die Datei automatisch, wenn das Datum abgelaufen ist.
   * 
   * @return true wenn der Reminder noch unterdrückt ist
   */
  public static boolean isReminderSuppressed() {
    try {
      String basePath = DBPathHelper.getBasePath();
      File suppressFile = new File(basePath, "license_reminder_suppressed.txt");
      if (!suppressFile.exists()) {
        return false;
      }
      String suppressUntilStr = new String(Files.readAllBytes(suppressFile.toPath()))
          .trim();
      LocalDate suppressUntil = LocalDate.parse(suppressUntilStr);
      // The stored day is inclusive. A file written on day D holds D+3, so the reminder stays
      // suppressed through D+3 and returns on D+4.
      if (!LocalDate.now().isAfter(suppressUntil)) {
        return true;
      }
      // Datei wird nicht mehr gebraucht wenn Datum abgelaufen -> automatisch löschen
      suppressFile.delete();
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Erstellt einen neuen Lizenz-Reminder-Dialog.
   * 
   * @param parent Parent Frame
   * @param verbleibendeTage Anzahl der Tage bis zum Ablauf
   * @param ablaufdatum Ablaufdatum der Lizenz
   * @param demoModus true wenn Demo-Modus aktiv
   * @param lizenznehmer Name des Lizenznehmers
   */
  public LizenzReminderDialog(Frame parent, long verbleibendeTage, String ablaufdatum,
      boolean demoModus, String lizenznehmer) {
    super(parent, "Lizenz-Reminder", true);
    initComponents(verbleibendeTage, ablaufdatum, demoModus, lizenznehmer);
    // Centring happens after initComponents(), because that is where the size (500x380) is set.
    setLocationRelativeTo(parent);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  private void initComponents(long verbleibendeTage, String ablaufdatum, boolean demoModus,
      String lizenznehmer) {
    setLayout(new BorderLayout());
    // The size is fixed rather than packed, so long text wraps within the 350px HTML width.
    setSize(500, 380);

    // Hauptpanel
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setBorder(BorderFactory.createEmptyBorder(25, 30, 20, 30));

    // Content Panel (Icon + Text)
    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

    // Icon
    JPanel iconPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    JLabel iconLabel = new JLabel();
    ImageIcon lizenzIcon = loadLizenzIcon();
    if (lizenzIcon != null) {
      iconLabel.setIcon(lizenzIcon);
    }
    iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
    iconPanel.add(iconLabel);
    contentPanel.add(iconPanel);
    contentPanel.add(Box.createVerticalStrut(15));

    // Titel
    JLabel titleLabel = new JLabel("Lizenz läuft bald ab!");
    titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 18));
    titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    contentPanel.add(titleLabel);
    contentPanel.add(Box.createVerticalStrut(20));

    // Nachricht
    String formatiertesDatum = formatDatum(ablaufdatum);
    String nachricht;
    if (demoModus) {
      // The demo text has no licensee line.
      nachricht = String.format(
          "<html><div style='text-align: center; width: 350px;'><p>Die Demoversion läuft in <b>%d Tagen</b> ab.</p>"
              + "<p>Bitte kontaktieren Sie uns für eine Vollversion.</p>" + "<br><p style='color: #666;'>"
              + "Ablaufdatum: %s</p></div></html>",
          verbleibendeTage, formatiertesDatum);
    } else {
      nachricht = String.format(
          "<html><div style='text-align: center; width: 350px;'><p>Ihre Lizenz läuft in <b>%d Tagen</b> ab.</p>"
              + "<p>Bitte kontaktieren Sie uns für eine Verlängerung.</p><br><p style='color: #666;'>"
              + "Ablaufdatum: %s<br>" + "Lizenznehmer: %s</p></div></html>",
          verbleibendeTage, formatiertesDatum,
          (lizenznehmer == null || lizenznehmer.isEmpty()) ? "Unbekannt" : lizenznehmer);
    }

    JLabel messageLabel = new JLabel(nachricht);
    messageLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13));
    messageLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
    messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    contentPanel.add(messageLabel);
    contentPanel.add(Box.createVerticalStrut(25));

    // Button Panel - Zwei Buttons: OK und später erinnern
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));

    // OK Button (schließt Dialog, Reminder gilt als bestätigt)
    JButton okButton = new JButton("OK");
    UIUtils.applyStandardAdminButtonStyle(okButton, 180);
    okButton.addActionListener(e -> {
      reminderShown = true;
      dispose();
    });

    // Später erinnern Button (schließt Dialog und unterdrückt den Reminder für drei Tage)
    JButton remindLaterButton = new JButton("Später erinnern");
    UIUtils.applyStandardAdminButtonStyle(remindLaterButton, 180);
    remindLaterButton.addActionListener(e -> {
      suppressReminderFor3Days();
      reminderShown = false;
      dispose();
    });

    buttonPanel.add(okButton);
    buttonPanel.add(remindLaterButton);
    contentPanel.add(buttonPanel);

    mainPanel.add(contentPanel, BorderLayout.CENTER);
    add(mainPanel, BorderLayout.CENTER);

    // Standard-Button für Enter-Taste (OK wird als Standard gesetzt)
    getRootPane().setDefaultButton(okButton);
  }

  /**
   * Zeigt den Reminder-Dialog an und wartet auf Benutzerbestätigung.
   * 
   * @return true wenn der Reminder mit OK bestätigt wurde, false sonst
   */
  public boolean showReminder() {
    // This blocks because the dialog is modal, and returns only after dispose().
    setVisible(true);
    return reminderShown;
  }

  /**
   * Lädt das Lizenz-Icon aus den Ressourcen.
   */
  private ImageIcon loadLizenzIcon() {
    return SvgLoader.loadSvgIcon("/rsc/Icon/svg/license.svg", 48, 48);
  }

  /**
   * Statische Hilfsmethode zum Anzeigen des Dialogs.
   * 
   * @param parent Parent Frame
   * @param verbleibendeTage Anzahl der Tage bis zum Ablauf
   * @param ablaufdatum Ablaufdatum der Lizenz
   * @param demoModus true wenn Demo-Modus aktiv
   * @param lizenznehmer Name des Lizenznehmers
   * @return true wenn der Reminder mit OK bestätigt wurde, false sonst
   */
  public static boolean showLizenzReminder(Frame parent, long verbleibendeTage, String ablaufdatum,
      boolean demoModus, String lizenznehmer) {
    LizenzReminderDialog dialog = new LizenzReminderDialog(parent, verbleibendeTage, ablaufdatum,
        demoModus, lizenznehmer);
    return dialog.showReminder();
  }
}
