/*
 * Builds the Swing panel for the backup tab and runs the restore flow behind it. `build` chooses
 * one of four backup sections by database mode: a read-only server-database overview with an edit
 * dialog, a client-mode notice, full H2 file-backup controls, or a fallback notice. It then
 * appends the logging and performance fields in every case. Most backup rows write their setting
 * as soon as the user acts. The logging and performance fields are written only by one save action
 * registered on the `ConfigEditHost`, which checks every field before it writes anything. A
 * restore picks a file, asks twice for confirmation, copies or imports it on a background thread
 * and then restarts the program.
 */
package gui.panel.config;

import core.Config;
import core.DBConnectionManager;
import core.DBManager;
import core.DBPathHelper;
import core.SharedStoragePath;
import core.TraceabilityConfig;
import core.db.backup.BackupSettings;
import core.db.backup.OnlineBackupCopyService;
import core.db.backup.ServerDbDumpBackupStrategy;

import gui.dialog.LoadingDialog;
import gui.dialog.ServerDbBackupSettingsDialog;
import gui.panel.ConfigFormRowBuilder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

import util.BackupManager;
import util.ConfigGUIUtils;
import util.LogManager;
import util.UIUtils;

/**
 * Backup-Tab im Konfigurationspanel: H2-/Server-Backup-Einstellungen,
 * Restore-Dialog, Log-/Performance-Felder.
 */
public final class ConfigBackupPage {

    /**
     * Shared logger, used mainly by the restore threads, which have no UI element for reporting
     * errors until they return to the event dispatch thread.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Pixel width at which the HTML status text wraps. It is also reused as the preferred width of
     * the filler panels in the input column, so those rows keep the same width as rows that have a
     * real input.
     */
    private static final int BACKUP_STATUS_HTML_WRAP_PX = 320;
    /**
     * Wrap width for the restore hint, which spans all four grid columns and so gets a much wider
     * body than a single status cell.
     */
    private static final int BACKUP_RESTORE_HINT_WRAP_PX = 842;

    /**
     * Receives the field registrations, the dirty-state sync and the tab save action from `build`;
     * the save action later calls back into it to report success.
     */
    private final ConfigEditHost host;

    /**
     * Instances are created only through `create`, so each instance builds exactly one panel.
     */
    private ConfigBackupPage(ConfigEditHost host) {
        this.host = host;
    }

    /**
     * Builds a new panel on every call; nothing is cached between calls, so each call registers
     * its fields with the host again.
     */
    public static JPanel create(ConfigEditHost host) {
        return new ConfigBackupPage(host).build();
    }

    /**
     * Puts untrusted plain text into a label as wrapping HTML and keeps the raw text as the
     * tooltip. A null input is treated as empty, which renders an empty body and removes the
     * tooltip.
     */
    private static void setBackupStatusLabelHtml(JLabel label, String plainText) {
        if (plainText == null) {
            plainText = "";
        }
        // "&" must be escaped first; otherwise the "&" in the "&lt;" and "&gt;" produced next
        // would be escaped again. For example, "a<b & c" becomes "a&lt;b &amp; c".
        String escaped = plainText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        label.setText(
                "<html><body style='width:" + BACKUP_STATUS_HTML_WRAP_PX + "px'>" + escaped + "</body></html>");
        // A null tooltip removes it entirely instead of showing an empty tooltip box.
        label.setToolTipText(plainText.isEmpty() ? null : plainText);
    }

    /**
     * Picks the notice text shown in place of the H2 controls. Client mode is checked first, so a
     * client that also reports a server database still gets the client text.
     */
    private static String nonH2BackupTabPlaceholderText() {
        if (Config.isClientMode()) {
            return "Client-Modus aktiv: Backups werden ausschliesslich am Server-PC erstellt. "
                    + "Die H2-Backup-Einstellungen sind hier nicht verf\u00fcgbar.";
        }
        if (Config.isServerDatabase()) {
            return Config.getServerDatabaseBackupStatusMessage();
        }
        return "Die H2-Backup-Einstellungen sind f\u00fcr die aktuelle Datenbankkonfiguration nicht verf\u00fcgbar.";
    }

    /**
     * Adds rows in a fixed order: title, one backup section chosen by mode, logging, then
     * performance. After that it registers the fields and the save action with the host and wraps
     * the panel. Every row shares a single `GridBagConstraints`, so any section that changes
     * `gridwidth`, `insets`, `weightx` or `fill` resets them before the next row is added.
     */
    private JPanel build() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Config.getAppConfigContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));

        // GridBagConstraints für bessere Ausrichtung
        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();

        // Backup-Einstellungen Überschrift
        JLabel backupTitleLabel = new JLabel("Backup-Einstellungen");
        backupTitleLabel.setFont(Config.getAppFontH3());
        backupTitleLabel.setForeground(Config.getAppTextColor());
        backupTitleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // The title spans all four columns with a 12-pixel bottom gap. The next lines restore
        // single-column cells with the usual 6/12 insets and advance `gridy`, so the first form
        // row lands below the title.
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        gbc.insets = new Insets(0, 0, 12, 0);
        panel.add(backupTitleLabel, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.gridy++;

        // The server-database check comes before the client-mode check, so a server database
        // always gets the read-only overview. The H2 controls appear only when neither mode
        // applies and `BackupManager` allows file backups.
        if (Config.isServerDatabase()) {
            addServerDbBackupReadOnlyOverview(panel, gbc);
        } else if (Config.isClientMode()) {
            // The notice spans the full width and stretches horizontally. `weightx` and `fill` are
            // reset afterwards so the logging rows below are not stretched as well.
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            JComponent placeholderBox = ConfigGUIUtils
                    .createConfigInfoBox(
                            "<html><body style='width:520px'>" + nonH2BackupTabPlaceholderText() + "</body></html>");
            panel.add(placeholderBox, gbc);
            gbc.gridy++;
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
        } else if (BackupManager.isH2DatabaseFileBackupAllowed()) {
            // Automatisches Backup Checkbox
            String[] backupFrequencies = { "daily", "weekly", "monthly", "on_close" };
            // Parallel to `backupFrequencies`: the display name at index i belongs to the stored
            // key at index i. Both the initial selection loop and the save listener depend on this
            // order, so the two arrays must be changed together.
            String[] backupFreqNames = { "Täglich", "Wöchentlich", "Monatlich", "Nur beim Schliessen" };
            // A missing key counts as enabled; any stored value other than "true" (in any case)
            // leaves the checkbox unchecked.
            boolean autoBackupEnabled = "true".equalsIgnoreCase(Config.get("backup.auto.enabled", "true"));
            JLabel autoBackupLabel = ConfigGUIUtils.createConfigEntryLabel("Automatisches Backup");
            JCheckBox autoBackupCheckBox = new JCheckBox();
            autoBackupCheckBox.setSelected(autoBackupEnabled);
            autoBackupCheckBox.setOpaque(false);
            autoBackupCheckBox
                    .setToolTipText("Aktiviert automatische Backups beim Programmstart gem\u00e4ss der eingestellten Frequenz.");
            JPanel autoBackupInputWrap = new JPanel(new GridBagLayout());
            autoBackupInputWrap.setOpaque(false);
            GridBagConstraints autoBackupIw = new GridBagConstraints();
            autoBackupIw.anchor = GridBagConstraints.WEST;
            autoBackupIw.gridx = 0;
            autoBackupIw.gridy = 0;
            autoBackupInputWrap.add(autoBackupCheckBox, autoBackupIw);
            // Fixes the cell at 320 by 36 pixels (preferred, minimum and maximum) so the small
            // checkbox occupies the same space as a text input in this column.
            Dimension backupInputCell = new Dimension(320, 36);
            autoBackupInputWrap.setPreferredSize(backupInputCell);
            autoBackupInputWrap.setMinimumSize(backupInputCell);
            autoBackupInputWrap.setMaximumSize(backupInputCell);
            JLabel autoBackupStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
            // A 1-by-1 filler in the action column, because this row saves on toggle and has no
            // save button.
            JPanel autoBackupActionPlaceholder = new JPanel();
            autoBackupActionPlaceholder.setOpaque(false);
            autoBackupActionPlaceholder.setPreferredSize(new java.awt.Dimension(1, 1));

            // Writes and persists the value immediately on each toggle, without going through the
            // tab save action. The status label shows whether `saveProperties` reported success.
            autoBackupCheckBox.addActionListener(e -> {
                Config.setValue("backup.auto.enabled", String.valueOf(autoBackupCheckBox.isSelected()));
                if (Config.saveProperties()) {
                    ConfigGUIUtils.showConfigStatusSuccess(autoBackupStatusLabel, "Gespeichert");
                } else {
                    ConfigGUIUtils.showConfigStatusError(autoBackupStatusLabel, "Fehler");
                }
            });
            ConfigFormRowBuilder.addRow(panel, gbc, autoBackupLabel, autoBackupInputWrap, autoBackupActionPlaceholder,
                    autoBackupStatusLabel);

            // Backup-Frequenz ComboBox
            JComboBox<String> backupFreqCombo = new JComboBox<>(backupFreqNames);
            // If the stored value matches none of the keys, the loop selects nothing and the combo
            // keeps its first entry, "Täglich". For example, a stored "hourly" opens as daily.
            String currentFreq = Config.get("backup.frequency", "daily");
            for (int i = 0; i < backupFrequencies.length; i++) {
                if (backupFrequencies[i].equals(currentFreq)) {
                    backupFreqCombo.setSelectedIndex(i);
                    break;
                }
            }
            ConfigGUIUtils.applyConfigInputSize(backupFreqCombo);
            JLabel backupFreqStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
            JButton backupFreqSaveBtn = ConfigGUIUtils.createConfigSaveButton();

            backupFreqSaveBtn.addActionListener(e -> {
                int freqIndex = backupFreqCombo.getSelectedIndex();
                // A selected index of -1 (nothing selected) falls through to the "Frequenz
                // ungültig" error.
                if (freqIndex >= 0 && freqIndex < backupFrequencies.length) {
                    String neueFreq = backupFrequencies[freqIndex];
                    String freqVorher = Config.get("backup.frequency", "daily");
                    // Saving an unchanged frequency only shows "Gespeichert". It does not call
                    // `updateBackupSchedule` or offer a restart.
                    if (neueFreq.equals(freqVorher)) {
                        ConfigGUIUtils.showConfigStatusSuccess(backupFreqStatusLabel, "Gespeichert");
                    } else {
                        // A changed frequency goes to `BackupManager` first. The restart question
                        // follows, and answering "No" keeps the new frequency stored.
                        BackupManager.getInstance().updateBackupSchedule(neueFreq);
                        ConfigGUIUtils.showConfigStatusSuccess(backupFreqStatusLabel, "Gespeichert");
                        int restart = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
                                "Die Backup-Frequenz wurde ge\u00e4ndert. M\u00f6chten Sie das Programm neu starten, damit die \u00c4nderungen wirksam werden?",
                                "Neustart f\u00fcr Backup-\u00c4nderungen",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                        if (restart == JOptionPane.YES_OPTION) {
                            ConfigEditFormSupport.restartApplication();
                        }
                    }
                } else {
                    ConfigGUIUtils.showConfigStatusError(backupFreqStatusLabel, "Frequenz ung\u00fcltig");
                }
            });
            ConfigFormRowBuilder.addRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Backup-Frequenz"),
                    backupFreqCombo,
                    backupFreqSaveBtn, backupFreqStatusLabel);

            // Backup-Aufbewahrung (Tage)
            JTextField backupRetentionField = new JTextField(
                    String.valueOf(BackupManager.getEffectiveOperationalBackupRetentionDays()));
            // The field starts with the effective retention from `BackupManager`, not the raw
            // config value, so it shows the number that rotation actually uses.
            backupRetentionField.setToolTipText(
                    "Automatische Backups im eingestellten Ordner: \u00e4ltere Sicherungen werden nach dieser Anzahl Tagen gel\u00f6scht (Rotation im laufenden Betrieb). Max. 180 Tage (ca. 6 Monate).");
            ConfigGUIUtils.applyConfigInputSize(backupRetentionField);
            JLabel backupRetentionStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
            JButton backupRetentionSaveBtn = ConfigGUIUtils.createConfigSaveButton();
            backupRetentionSaveBtn.addActionListener(e -> {
                int backupRetentionDays;
                try {
                    // Empty or non-numeric text, and numbers beyond the int range, end here with
                    // "Ungültig" and nothing is stored.
                    backupRetentionDays = Integer.parseInt(backupRetentionField.getText().trim());
                } catch (NumberFormatException ex) {
                    ConfigGUIUtils.showConfigStatusError(backupRetentionStatusLabel, "Ung\u00fcltig");
                    return;
                }
                int maxOp = 180;
                // Accepts 1 to 180 inclusive. For example, 30 is stored and 200 shows "1–180".
                // After a successful store the field is rewritten from the effective value, so it
                // always shows what `BackupManager` reports rather than the typed text.
                if (backupRetentionDays >= 1 && backupRetentionDays <= maxOp) {
                    BackupManager.getInstance().setRetentionDays(backupRetentionDays);
                    backupRetentionField
                            .setText(String.valueOf(BackupManager.getEffectiveOperationalBackupRetentionDays()));
                    ConfigGUIUtils.showConfigStatusSuccess(backupRetentionStatusLabel, "Gespeichert");
                } else {
                    ConfigGUIUtils.showConfigStatusError(backupRetentionStatusLabel, "1\u2013" + maxOp);
                }
            });
            ConfigFormRowBuilder.addRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Aufbewahrung Backup"),
                    backupRetentionField,
                    backupRetentionSaveBtn, backupRetentionStatusLabel);

            // Backup-Verzeichnis
            JTextField backupPathField = new JTextField(BackupManager.getInstance().getBackupBasePath());
            // The path is read-only here; it changes only through the two buttons in this row.
            ConfigGUIUtils.applyConfigInputSize(backupPathField);
            backupPathField.setEditable(false);
            backupPathField.setBackground(Config.getAppInputDisabledBgColor());
            JLabel backupPathStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
            JButton backupPathButton = ConfigGUIUtils.createConfigActionButton("Verzeichnis \u00e4ndern");
            backupPathButton.addActionListener(e -> {
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setDialogTitle("Backup-Verzeichnis ausw\u00e4hlen");
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // The chooser opens at the current base path, so the user starts from the folder
                // that is in use.
                fileChooser.setCurrentDirectory(new File(BackupManager.getInstance().getBackupBasePath()));
                int result = fileChooser.showOpenDialog(panel);
                if (result == JFileChooser.APPROVE_OPTION) {
                    File selectedDir = fileChooser.getSelectedFile();
                    String newPath = selectedDir.getAbsolutePath();
                    int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
                            "M\u00f6chten Sie das Backup-Verzeichnis auf '" + newPath
                                    + "' \u00e4ndern?\n\n" +
                                    "Alle zuk\u00fcnftigen Backups werden in diesem Verzeichnis gespeichert.",
                            "Backup-Verzeichnis \u00e4ndern",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    if (confirm == JOptionPane.YES_OPTION) {
                        try {
                            // If `setBackupBasePath` throws, the error dialog shows its message.
                            // The field keeps the old path because `setText` runs only after the
                            // call succeeds.
                            BackupManager.getInstance().setBackupBasePath(newPath);
                            backupPathField.setText(newPath);
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                                    "Backup-Verzeichnis erfolgreich ge\u00e4ndert!\n\n" +
                                            "Neuer Pfad: " + newPath + "\n\n" +
                                            "Das Programm muss neu gestartet werden, damit die \u00c4nderung wirksam wird.",
                                    "Verzeichnis ge\u00e4ndert",
                                    JOptionPane.INFORMATION_MESSAGE);
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                                    "Fehler beim \u00c4ndern des Backup-Verzeichnisses:\n" + ex.getMessage(),
                                    "Fehler", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            });
            JButton backupPathResetButton = ConfigGUIUtils.createConfigActionButton("Standard");
            backupPathResetButton.addActionListener(e -> {
                int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
                        "M\u00f6chten Sie das Backup-Verzeichnis auf den Standard-Pfad zur\u00fccksetzen?\n\n" +
                                "Standard: C:\\Cidaris\\Backups",
                        "Standard-Verzeichnis wiederherstellen",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (confirm == JOptionPane.YES_OPTION) {
                    try {
                        // Reset clears the config key and passes null to `BackupManager`. The
                        // field and the dialog then read the path back from `BackupManager`, so
                        // they show whatever default it resolves to rather than the literal text
                        // in the confirmation.
                        Config.setValue("backup.base.path", null);
                        Config.saveProperties();
                        BackupManager.getInstance().setBackupBasePath(null);
                        backupPathField.setText(BackupManager.getInstance().getBackupBasePath());
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                                "Backup-Verzeichnis wurde auf den Standard-Pfad zur\u00fcckgesetzt!\n\n" +
                                        "Neuer Pfad: " + BackupManager.getInstance().getBackupBasePath() + "\n\n" +
                                        "Das Programm muss neu gestartet werden, damit die \u00c4nderung wirksam wird.",
                                "Standard wiederhergestellt",
                                JOptionPane.INFORMATION_MESSAGE);
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                                "Fehler beim Zur\u00fccksetzen des Backup-Verzeichnisses:\n" + ex.getMessage(),
                                "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            // Stacks the two path buttons vertically in the action column with a 6-pixel gap. Both
            // buttons get `LEFT_ALIGNMENT` because `BoxLayout` aligns children by their X
            // alignment, and mixed values would shift them sideways.
            JPanel backupPathButtonPanel = new JPanel();
            backupPathButtonPanel.setLayout(new BoxLayout(backupPathButtonPanel, BoxLayout.Y_AXIS));
            backupPathButtonPanel.setOpaque(false);
            backupPathButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            backupPathResetButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            backupPathButtonPanel.add(backupPathButton);
            backupPathButtonPanel.add(Box.createVerticalStrut(6));
            backupPathButtonPanel.add(backupPathResetButton);
            JLabel backupPathLabel = ConfigGUIUtils.createConfigEntryLabel("Backup-Verzeichnis");
            backupPathLabel.setToolTipText(
                    "Standardpfad: Schnelle Wiederherstellung. Externe Festplatte: F\u00fcr externes Backup.");
            ConfigFormRowBuilder.addRow(panel, gbc, backupPathLabel, backupPathField, backupPathButtonPanel,
                    backupPathStatusLabel);

            // The central-register rows go between the backup directory and the backup actions.
            addOnlineBackupDirectoryRow(panel, gbc);

            // Backup-History (Read-only)
            JLabel lastBackupInfoLabel = new JLabel(BackupManager.getInstance().getLastBackupDateString());
            // The history labels are created here, before the action rows, because the workers of
            // the manual and external backup buttons update them when they finish.
            lastBackupInfoLabel.setFont(Config.getAppTextFont());
            lastBackupInfoLabel.setForeground(Config.getAppTextColor());
            JLabel backupStatusLabel = new JLabel();
            backupStatusLabel.setFont(Config.getAppTextFont());
            backupStatusLabel.setVerticalAlignment(SwingConstants.TOP);
            setBackupStatusLabelHtml(backupStatusLabel, BackupManager.getInstance().getBackupStatus());
            // An overdue backup turns the status text to the error colour; otherwise it uses the
            // normal text colour.
            if (BackupManager.getInstance().isBackupOverdue()) {
                backupStatusLabel.setForeground(Config.getAppErrorColor());
            } else {
                backupStatusLabel.setForeground(Config.getAppTextColor());
            }
            JLabel yearlyManualValueLabel = new JLabel(BackupManager.getInstance().getLastManualBackupDateString());
            yearlyManualValueLabel.setFont(Config.getAppTextFont());
            yearlyManualValueLabel.setForeground(BackupManager.getInstance().isYearlyManualBackupOverdue()
                    ? Config.getAppErrorColor()
                    : Config.getAppTextColor());
            yearlyManualValueLabel
                    .setToolTipText("Externes Backup: Mind. 1x pro Jahr auf externe Festplatte.");

            // Manuelles Backup (Standardverzeichnis) \u2013 eigene Zeile
            JLabel manualBackupLabel = ConfigGUIUtils.createConfigEntryLabel("Manuelles Backup");
            manualBackupLabel.setToolTipText(
                    "Backup im Standardverzeichnis \u2013 f\u00fcr schnelle Wiederherstellung im Alltag.");
            JLabel manualBackupStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
            JButton manualBackupButton = UIUtils.createStandardAdminButton("Backup erstellen", 150);
            manualBackupButton.setToolTipText("Backup im aktuellen Verzeichnis (Standard: schnelle Wiederherstellung)");
            manualBackupButton.addActionListener(e -> {
                // Disabling and relabelling the button while the backup runs prevents a second
                // start. The `finally` block in `done` restores both in every outcome.
                manualBackupButton.setEnabled(false);
                manualBackupButton.setText("Backup l\u00e4uft...");
                // The backup runs in `doInBackground`, off the event dispatch thread. `done` runs
                // on the event dispatch thread, where the labels are updated.
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        BackupManager.getInstance().performManualBackup();
                        return null;
                    }

                    @Override
                    protected void done() {
                        // `get()` rethrows any failure from `doInBackground` wrapped in an
                        // `ExecutionException`. That is why the catch block below unwraps
                        // `getCause` before showing the message.
                        try {
                            get();
                            ConfigGUIUtils.showConfigStatusSuccess(manualBackupStatusLabel, "Erstellt");
                            lastBackupInfoLabel.setText(BackupManager.getInstance().getLastBackupDateString());
                            String newStatus = BackupManager.getInstance().getBackupStatus();
                            setBackupStatusLabelHtml(backupStatusLabel, newStatus);
                            backupStatusLabel.setForeground(BackupManager.getInstance().isBackupOverdue()
                                    ? Config.getAppErrorColor()
                                    : Config.getAppTextColor());
                        } catch (Exception ex) {
                            // Uses the underlying cause so the dialog shows the backup error
                            // itself rather than the wrapper's text.
                            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                            ConfigGUIUtils.showConfigStatusError(manualBackupStatusLabel, "Fehler");
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                                    "Unerwarteter Fehler beim Erstellen des Backups:\n" + cause.getMessage(),
                                    "Backup-Fehler", JOptionPane.ERROR_MESSAGE);
                        } finally {
                            manualBackupButton.setEnabled(true);
                            manualBackupButton.setText("Backup erstellen");
                        }
                    }
                }.execute();
            });
            JPanel manualPlaceholder = new JPanel();
            manualPlaceholder.setOpaque(false);
            // A filler in the input column, as wide as the status wrap width, keeps this
            // button-only row aligned with the rows above.
            manualPlaceholder.setPreferredSize(new java.awt.Dimension(BACKUP_STATUS_HTML_WRAP_PX, 36));
            ConfigFormRowBuilder.addRow(panel, gbc, manualBackupLabel, manualPlaceholder, manualBackupButton,
                    manualBackupStatusLabel);

            // Externes Backup (j\u00e4hrliche Pflicht) \u2013 eigene Zeile, eigenst\u00e4ndig
            JLabel yearlyManualLabel = ConfigGUIUtils.createConfigEntryLabel("Externes Backup");
            yearlyManualLabel
                    .setToolTipText("Backup auf externe Festplatte. Pflicht: mind. 1x pro Jahr.");
            JLabel yearlyManualStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
            JButton yearlyBackupButton = UIUtils.createStandardAdminButton("Externes Backup erstellen", 150);
            yearlyBackupButton
                    .setToolTipText("Backup auf externe Festplatte. Eigenst\u00e4ndiger Vorgang.");
            yearlyBackupButton.addActionListener(e -> {
                // Refuses to start while the backup path is still the default. The user must first
                // pick another directory with "Verzeichnis ändern".
                if (BackupManager.getInstance().isBackupPathDefault()) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                            "Das externe Backup muss auf einer externen Festplatte erfolgen.\n\n"
                                    + "Bitte \u00e4ndern Sie das Backup-Verzeichnis auf eine externe Festplatte (\u201eVerzeichnis \u00e4ndern\u201c),\n"
                                    + "bevor Sie das externe Backup erstellen.",
                            "Externes Backup nicht m\u00f6glich",
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // The confirmation shows the current target path, so the user can see which drive
                // the external backup will be written to.
                int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
                        "J\u00e4hrliche Pflicht: Backup auf externe Festplatte.\n\n"
                                + "Aktuelles Ziel: " + BackupManager.getInstance().getBackupBasePath() + "\n\n"
                                + "Externes Backup jetzt erstellen?",
                        "Externes Backup",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                // Both "No" and closing the dialog end the action here, before the button is
                // disabled.
                if (confirm != JOptionPane.YES_OPTION) {
                    return;
                }
                yearlyBackupButton.setEnabled(false);
                yearlyBackupButton.setText("Backup l\u00e4uft...");
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        BackupManager.getInstance().performYearlyManualBackup();
                        return null;
                    }

                    @Override
                    protected void done() {
                        // On success, the external-backup label and the general status are
                        // refreshed. Both colours are reset to the normal text colour.
                        try {
                            get();
                            ConfigGUIUtils.showConfigStatusSuccess(yearlyManualStatusLabel, "Erstellt");
                            yearlyManualValueLabel
                                    .setText(BackupManager.getInstance().getLastManualBackupDateString());
                            yearlyManualValueLabel.setForeground(Config.getAppTextColor());
                            lastBackupInfoLabel.setText(BackupManager.getInstance().getLastBackupDateString());
                            setBackupStatusLabelHtml(backupStatusLabel, BackupManager.getInstance().getBackupStatus());
                            backupStatusLabel.setForeground(Config.getAppTextColor());
                        } catch (Exception ex) {
                            // A failure is shown only in the row's status label; unlike the manual
                            // backup, no error dialog appears.
                            ConfigGUIUtils.showConfigStatusError(yearlyManualStatusLabel, "Fehler");
                        } finally {
                            yearlyBackupButton.setEnabled(true);
                            yearlyBackupButton.setText("Externes Backup erstellen");
                        }
                    }
                }.execute();
            });
            ConfigFormRowBuilder.addRow(panel, gbc, yearlyManualLabel, yearlyManualValueLabel, yearlyBackupButton,
                    yearlyManualStatusLabel);

            // Backup-Wiederherstellung
            JLabel restoreLabel = ConfigGUIUtils.createConfigEntryLabel("Backup wiederherstellen");
            JLabel restoreStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
            JButton restoreBackupButton = UIUtils.createStandardAdminButton("Wiederherstellen", 150);
            // Opens the static restore flow; the file selection and the two confirmations all
            // happen inside that method.
            restoreBackupButton.addActionListener(e -> showSimpleBackupRestoreDialog(panel));
            JPanel restorePlaceholder = new JPanel();
            restorePlaceholder.setOpaque(false);
            restorePlaceholder.setPreferredSize(new java.awt.Dimension(BACKUP_STATUS_HTML_WRAP_PX, 36));
            ConfigFormRowBuilder.addRow(panel, gbc, restoreLabel, restorePlaceholder, restoreBackupButton,
                    restoreStatusLabel);

            // The hint spans all four columns. Its insets and `gridwidth` are set just below and
            // restored right after it is added.
            JLabel restoreTestHintLabel = new JLabel(
                    "<html><body style='width:" + BACKUP_RESTORE_HINT_WRAP_PX + "px'><i>Standard: Schnelle Wiederherstellung im Alltag. Externes Backup auf Festplatte (mind. 1x/Jahr), Wiederherstellungstest dokumentieren.</i></body></html>");
            restoreTestHintLabel.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
            restoreTestHintLabel.setForeground(Config.getAppLabelDisabledColor());
            restoreTestHintLabel.setToolTipText(
                    "Sie k\u00f6nnen eine .mv.db von jedem Speicherort w\u00e4hlen (nicht nur dem konfigurierten Backup-Ordner). "
                            + "Externe Festplatte = externes Backup. "
                            + "ISO 27001: Wiederherstellungstest dokumentieren.");
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            gbc.insets = new Insets(0, 0, 12, 0);
            panel.add(restoreTestHintLabel, gbc);
            gbc.gridwidth = 1;
            gbc.insets = new Insets(6, 12, 6, 12);
            gbc.gridy++;

            // Backup-History
            ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Letztes Backup"),
                    lastBackupInfoLabel);
            // The history rows come last in the H2 section and show the labels that the backup
            // workers above refresh.
            ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Status"),
                    backupStatusLabel);
        } else {
            // Fallback when neither mode applies and H2 file backup is not allowed. It uses the
            // same full-width notice layout as the client-mode branch.
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            JComponent placeholderBox = ConfigGUIUtils
                    .createConfigInfoBox(
                            "<html><body style='width:520px'>" + nonH2BackupTabPlaceholderText() + "</body></html>");
            panel.add(placeholderBox, gbc);
            gbc.gridy++;
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
        }

        // Log-Einstellungen
        gbc.gridx = 0;
        // The logging section is added in every branch, so its fields and the save action are
        // always registered.
        gbc.gridwidth = 4;
        gbc.insets = new Insets(24, 0, 12, 0);
        JLabel logSectionTitle = new JLabel("Logging & Diagnose");
        logSectionTitle.setFont(Config.getAppFontH3());
        logSectionTitle.setForeground(Config.getAppTextColor());
        panel.add(logSectionTitle, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.gridy++;

        // An absent or blank `log.level` falls back to the level from `TraceabilityConfig`.
        String initialLogLevel = Config.get("log.level", null);
        if (initialLogLevel == null || initialLogLevel.isBlank()) {
            initialLogLevel = TraceabilityConfig.getLogLevel();
        }
        JComboBox<String> logLevelCombo = new JComboBox<>(new String[] { "DEBUG", "INFO", "WARN", "ERROR" });
        // Maps the stored level onto one of the four combo entries; otherwise `setSelectedItem`
        // would find no match for a value such as "WARNING".
        logLevelCombo.setSelectedItem(normalizeLogLevelDisplay(initialLogLevel));
        logLevelCombo
                .setToolTipText(
                        "Mindest-Schweregrad f\u00fcr Anwendungslogs (logs/cidaris.log). Debug-Modus der App \u00fcberschreibt dies mit ALL.");
        ConfigGUIUtils.applyConfigInputSize(logLevelCombo);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Log-Level"),
                logLevelCombo);

        // Same fallback pattern: an absent or blank config value is replaced by the
        // `TraceabilityConfig` default, converted to text.
        String initialRetention = Config.get("log.retention.days");
        if (initialRetention == null || initialRetention.isBlank()) {
            initialRetention = String.valueOf(TraceabilityConfig.getLogRetentionDays());
        }
        JTextField logRetentionField = new JTextField(initialRetention);
        logRetentionField.setToolTipText(
                "Log-Eintr\u00e4ge \u00e4lter als diese Anzahl Tage werden aus logs/cidaris.log entfernt. Standard: 30.");
        ConfigGUIUtils.applyConfigInputSize(logRetentionField);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Log-Aufbewahrung (Tage)"), logRetentionField);

        // The rotation limit has no `TraceabilityConfig` fallback; a missing key simply shows
        // "100".
        JTextField logRotationMbField = new JTextField(Config.get("log.rotation.max.mb", "100"));
        logRotationMbField.setToolTipText(
                "Max. Gr\u00f6sse von logs/cidaris.log in MB. \u00c4lteste Eintr\u00e4ge werden entfernt, wenn das Limit \u00fcberschritten wird. Standard: 100.");
        ConfigGUIUtils.applyConfigInputSize(logRotationMbField);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Log-Rotation (MB)"), logRotationMbField);

        // Registered with the host under the "backup" tab id. Their values are written only by the
        // tab save action registered further down, not by these calls.
        host.registerComboField("backup.log.level", "backup", logLevelCombo);
        host.registerTextField("backup.log.retention.days", "backup", logRetentionField);
        host.registerTextField("backup.log.rotation.max.mb", "backup", logRotationMbField);

        // Performance-Einstellungen
        gbc.gridx = 0;
        // Performance section header, with the same span-and-reset pattern as the other section
        // titles.
        gbc.gridwidth = 4;
        gbc.insets = new Insets(24, 0, 12, 0);
        JLabel perfSectionTitle = new JLabel("Performance");
        perfSectionTitle.setFont(Config.getAppFontH3());
        perfSectionTitle.setForeground(Config.getAppTextColor());
        panel.add(perfSectionTitle, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.gridy++;

        // The value comes from three sources in turn: Config first, then `TraceabilityConfig` with
        // default "1000", then a literal "1000" if that call still returns null.
        String cacheSizeValue = Config.get("traceability.cache.size", null);
        if (cacheSizeValue == null || cacheSizeValue.isBlank()) {
            cacheSizeValue = TraceabilityConfig.getTraceabilityValue("traceability.cache.size", "1000");
        }
        JTextField cacheSizeField = new JTextField(cacheSizeValue != null ? cacheSizeValue : "1000");
        cacheSizeField.setToolTipText("Maximale Anzahl Eintr\u00e4ge im Traceability-Cache. Standard: 1000.");
        ConfigGUIUtils.applyConfigInputSize(cacheSizeField);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Cache-Gr\u00f6sse"),
                cacheSizeField);

        String dbOptEnabledRaw = Config.get("traceability.db.optimization.enabled", null);
        if (dbOptEnabledRaw == null || dbOptEnabledRaw.isBlank()) {
            dbOptEnabledRaw = TraceabilityConfig.getTraceabilityValue(
                    "traceability.db.optimization.enabled", "true");
        }
        JCheckBox dbOptimizationCheckBox = new JCheckBox();
        // `Boolean.parseBoolean` yields true only for "true" in any case; every other stored text
        // leaves the checkbox unchecked.
        dbOptimizationCheckBox.setSelected(Boolean.parseBoolean(dbOptEnabledRaw != null ? dbOptEnabledRaw : "true"));
        dbOptimizationCheckBox.setOpaque(false);
        dbOptimizationCheckBox.setToolTipText("Aktiviert die periodische Datenbank-Optimierung im Hintergrund.");
        JPanel dbOptInputWrap = new JPanel(new GridBagLayout());
        dbOptInputWrap.setOpaque(false);
        GridBagConstraints dbOptIw = new GridBagConstraints();
        dbOptIw.anchor = GridBagConstraints.WEST;
        dbOptIw.gridx = 0;
        dbOptIw.gridy = 0;
        dbOptInputWrap.add(dbOptimizationCheckBox, dbOptIw);
        dbOptInputWrap.setPreferredSize(new Dimension(BACKUP_STATUS_HTML_WRAP_PX, 36));
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Automatische DB-Optimierung"), dbOptInputWrap);

        // Milliseconds; the default 604800000 is 7 × 24 × 60 × 60 × 1000, that is, 7 days.
        String dbOptIntervalValue = Config.get("traceability.db.optimization.interval", null);
        if (dbOptIntervalValue == null || dbOptIntervalValue.isBlank()) {
            dbOptIntervalValue = TraceabilityConfig.getTraceabilityValue(
                    "traceability.db.optimization.interval", "604800000");
        }
        JTextField dbOptimizationIntervalField = new JTextField(
                dbOptIntervalValue != null ? dbOptIntervalValue : "604800000");
        dbOptimizationIntervalField
                .setToolTipText(
                        "Intervall der DB-Optimierung in Millisekunden. Standard: 604800000 (7 Tage).");
        ConfigGUIUtils.applyConfigInputSize(dbOptimizationIntervalField);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc,
                ConfigGUIUtils.createConfigEntryLabel("DB-Optimierungsintervall (ms)"), dbOptimizationIntervalField);

        String batchSizeValue = Config.get("traceability.batch.size", null);
        if (batchSizeValue == null || batchSizeValue.isBlank()) {
            batchSizeValue = TraceabilityConfig.getTraceabilityValue("traceability.batch.size", "100");
        }
        JTextField batchSizeField = new JTextField(batchSizeValue != null ? batchSizeValue : "100");
        batchSizeField.setToolTipText("Batch-Gr\u00f6sse f\u00fcr Traceability-Datenbankoperationen. Standard: 100.");
        ConfigGUIUtils.applyConfigInputSize(batchSizeField);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Batch-Gr\u00f6sse"), batchSizeField);

        // Only the three text fields are registered here. The optimisation checkbox is not
        // registered and is read only inside the save action.
        host.registerTextField("backup.perf.cache.size", "backup", cacheSizeField);
        host.registerTextField("backup.perf.db.optimization.interval", "backup", dbOptimizationIntervalField);
        host.registerTextField("backup.perf.batch.size", "backup", batchSizeField);

        // Called after every field of the tab has been registered, so the host works with the
        // complete set for the "backup" tab.
        host.dirtyState().syncTabAfterUiSettled("backup");
        // The save action captures these component references, so it reads their contents at the
        // time of saving, not at build time.
        host.registerTabSaveAction("backup", () -> speichereBackupLogUndPerformanceFelder(panel, logLevelCombo,
                logRetentionField, logRotationMbField, cacheSizeField, dbOptimizationCheckBox,
                dbOptimizationIntervalField, batchSizeField));

        return ConfigGUIUtils.createConfigTabContentWrapper(panel);
    }

    /**
     * Server-database mode shows the values as plain labels plus a hint box. The only way to
     * change them is the edit dialog, whose callback re-reads every value from its source and
     * refreshes the labels in place.
     */
    private void addServerDbBackupReadOnlyOverview(JPanel panel, GridBagConstraints gbc) {
        JLabel sqlDumpValue = createReadOnlyValueLabel(formatAnAus(BackupSettings.isSqlDumpEnabled()));
        JLabel freqValue = createReadOnlyValueLabel(formatBackupFrequency(Config.get("backup.frequency", "daily")));
        JLabel retentionValue = createReadOnlyValueLabel(
                BackupManager.getEffectiveOperationalBackupRetentionDays() + " Tage");
        JLabel pathValue = createReadOnlyValueLabel(BackupManager.getInstance().getBackupBasePath());
        JLabel onlineValue = createReadOnlyValueLabel(formatOnlineOverview());
        JLabel dumpToolValue = createReadOnlyValueLabel(formatDumpToolOverview());
        JLabel lastBackupValue = createReadOnlyValueLabel(formatServerLastBackupOverview());
        JLabel statusValue = new JLabel();
        statusValue.setFont(Config.getAppTextFont());
        statusValue.setVerticalAlignment(SwingConstants.TOP);
        // Status text goes through the escaping helper; its colour is set separately by
        // `applyServerStatusColor`.
        setBackupStatusLabelHtml(statusValue, formatServerStatusOverview());
        applyServerStatusColor(statusValue);

        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("SQL-Dump"),
                sqlDumpValue);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Backup-Frequenz"),
                freqValue);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Aufbewahrung Backup"),
                retentionValue);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Backup-Verzeichnis"),
                pathValue);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Zentrales Register"),
                onlineValue);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Dump-Programm"),
                dumpToolValue);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Letztes Backup"),
                lastBackupValue);
        ConfigFormRowBuilder.addLabelValueRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Status"), statusValue);

        gbc.gridx = 0;
        gbc.gridwidth = 4;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        JComponent dumpHintBox = ConfigGUIUtils.createConfigInfoBox(
                "<html><body style='width:520px'>" + Config.getServerDatabaseBackupSettingsHint() + "</body></html>");
        // The hint box is visible only while SQL dumps are off. The edit callback re-evaluates
        // this after each dialog.
        dumpHintBox.setVisible(!BackupSettings.isSqlDumpEnabled());
        panel.add(dumpHintBox, gbc);
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;

        JLabel editLabel = ConfigGUIUtils.createConfigEntryLabel("Einstellungen");
        JLabel editStatus = ConfigGUIUtils.createConfigStatusLabel();
        JButton editButton = UIUtils.createStandardAdminButton("Bearbeiten", 150);
        editButton.setToolTipText("Server-Backup- und SQL-Dump-Einstellungen bearbeiten");
        editButton.addActionListener(e -> {
            Window owner = SwingUtilities.getWindowAncestor(panel);
            // The callback re-reads every value rather than receiving them from the dialog.
            // `revalidate` and `repaint` run because showing or hiding the hint box changes the
            // layout.
            ServerDbBackupSettingsDialog.showDialog(owner, () -> {
                sqlDumpValue.setText(formatAnAus(BackupSettings.isSqlDumpEnabled()));
                freqValue.setText(formatBackupFrequency(Config.get("backup.frequency", "daily")));
                retentionValue.setText(BackupManager.getEffectiveOperationalBackupRetentionDays() + " Tage");
                pathValue.setText(BackupManager.getInstance().getBackupBasePath());
                onlineValue.setText(formatOnlineOverview());
                dumpToolValue.setText(formatDumpToolOverview());
                lastBackupValue.setText(formatServerLastBackupOverview());
                setBackupStatusLabelHtml(statusValue, formatServerStatusOverview());
                applyServerStatusColor(statusValue);
                dumpHintBox.setVisible(!BackupSettings.isSqlDumpEnabled());
                panel.revalidate();
                panel.repaint();
            });
        });
        JPanel editPlaceholder = new JPanel();
        editPlaceholder.setOpaque(false);
        editPlaceholder.setPreferredSize(new java.awt.Dimension(BACKUP_STATUS_HTML_WRAP_PX, 36));
        ConfigFormRowBuilder.addRow(panel, gbc, editLabel, editPlaceholder, editButton, editStatus);
    }

    /**
     * Red only when SQL dumps are on and `BackupManager` reports an overdue backup. With dumps
     * off, the status always uses the normal text colour, because the overdue flag does not
     * describe that case.
     */
    private static void applyServerStatusColor(JLabel statusValue) {
        if (BackupSettings.isSqlDumpEnabled() && BackupManager.getInstance().isBackupOverdue()) {
            statusValue.setForeground(Config.getAppErrorColor());
        } else {
            statusValue.setForeground(Config.getAppTextColor());
        }
    }

    /**
     * A null text becomes an empty label instead of being passed to `JLabel`.
     */
    private static JLabel createReadOnlyValueLabel(String text) {
        JLabel label = new JLabel(text != null ? text : "");
        label.setFont(Config.getAppTextFont());
        label.setForeground(Config.getAppTextColor());
        return label;
    }

    private static String formatAnAus(boolean on) {
        return on ? "An" : "Aus";
    }

    /**
     * Uses the same keys as the frequency combo. Null and any unknown key show "Täglich", matching
     * the combo's fallback to its first entry.
     */
    private static String formatBackupFrequency(String freq) {
        if (freq == null) {
            return "T\u00e4glich";
        }
        return switch (freq) {
            case "weekly" -> "W\u00f6chentlich";
            case "monthly" -> "Monatlich";
            case "on_close" -> "Nur beim Schliessen";
            default -> "T\u00e4glich";
        };
    }

    /**
     * Shows "Aus" when the online copy is disabled. When enabled, it shows "An — path", or plain
     * "An" if the path is null or blank.
     */
    private static String formatOnlineOverview() {
        if (!BackupSettings.isOnlineCopyEnabled()) {
            return "Aus";
        }
        String path = BackupSettings.getOnlinePath();
        return path != null && !path.isBlank() ? "An \u2014 " + path : "An";
    }

    /**
     * An explicitly configured dump tool path wins; otherwise the dump strategy describes the tool
     * it would use.
     */
    private static String formatDumpToolOverview() {
        String configured = BackupSettings.getDumpToolPath();
        if (configured != null && !configured.isBlank()) {
            return configured;
        }
        return ServerDbDumpBackupStrategy.describeDumpTool();
    }

    /**
     * With SQL dumps off, `BackupManager` has no dump history to report, so the label text comes
     * from Config instead.
     */
    private static String formatServerLastBackupOverview() {
        if (!BackupSettings.isSqlDumpEnabled()) {
            return Config.getServerDatabaseBackupLastBackupLabel();
        }
        return BackupManager.getInstance().getLastBackupDateString();
    }

    /**
     * Same rule as the last-backup label: `Config` supplies the message while dumps are off, and
     * `BackupManager` supplies it once they are on.
     */
    private static String formatServerStatusOverview() {
        if (!BackupSettings.isSqlDumpEnabled()) {
            return Config.getServerDatabaseBackupStatusMessage();
        }
        return BackupManager.getInstance().getBackupStatus();
    }

    /**
     * Two rows for the shared backup register: a checkbox that saves on toggle, and a read-only
     * path with change and clear buttons. The two buttons keep the checkbox and the stored enabled
     * flag in step with the path.
     */
    private void addOnlineBackupDirectoryRow(JPanel panel, GridBagConstraints gbc) {
        boolean onlineOn = BackupSettings.isOnlineCopyEnabled();
        JCheckBox onlineCheck = new JCheckBox();
        onlineCheck.setSelected(onlineOn);
        onlineCheck.setOpaque(false);
        onlineCheck.setToolTipText(
                "Gemeinsamer Ordner f\u00fcr alle PCs (NAS oder OneDrive). "
                        + "Gemappte Laufwerke werden als UNC gespeichert. "
                        + "Nur ein Rechner legt das Backup an, die anderen nutzen dasselbe Register.");
        JPanel onlineEnableWrap = new JPanel(new GridBagLayout());
        onlineEnableWrap.setOpaque(false);
        GridBagConstraints oew = new GridBagConstraints();
        oew.anchor = GridBagConstraints.WEST;
        onlineEnableWrap.add(onlineCheck, oew);
        onlineEnableWrap.setPreferredSize(new Dimension(BACKUP_STATUS_HTML_WRAP_PX, 36));
        JLabel onlineEnableStatus = ConfigGUIUtils.createConfigStatusLabel();
        JPanel onlineEnableAction = new JPanel();
        onlineEnableAction.setOpaque(false);
        onlineEnableAction.setPreferredSize(new Dimension(1, 1));
        onlineCheck.addActionListener(e -> {
            // Toggling changes only the enabled flag; the stored path stays as it is.
            BackupSettings.setOnlineCopyEnabled(onlineCheck.isSelected());
            ConfigGUIUtils.showConfigStatusSuccess(onlineEnableStatus, "Gespeichert");
        });
        ConfigFormRowBuilder.addRow(panel, gbc, ConfigGUIUtils.createConfigEntryLabel("Zentrales Register"),
                onlineEnableWrap, onlineEnableAction, onlineEnableStatus);

        String currentOnline = BackupSettings.getOnlinePath();
        JTextField onlinePathField = new JTextField();
        ConfigGUIUtils.applyConfigInputSize(onlinePathField);
        onlinePathField.setEditable(false);
        onlinePathField.setBackground(Config.getAppInputDisabledBgColor());
        applyCentralRegisterPathField(onlinePathField, currentOnline);
        JLabel onlinePathStatus = ConfigGUIUtils.createConfigStatusLabel();
        JButton onlinePathButton = ConfigGUIUtils.createConfigActionButton("Verzeichnis \u00e4ndern");
        onlinePathButton.addActionListener(e -> {
            // An empty result means the chooser or the confirmation was cancelled; nothing is
            // changed then.
            Optional<String> chosen = chooseCentralRegisterDirectory(panel, BackupSettings.getOnlinePath());
            if (chosen.isEmpty()) {
                return;
            }
            String newPath = chosen.get();
            // Choosing a path also switches the copy on. The field is then refreshed from
            // `BackupSettings` rather than from `newPath`, so it shows the value that was actually
            // stored.
            BackupSettings.setOnlinePath(newPath);
            BackupSettings.setOnlineCopyEnabled(true);
            onlineCheck.setSelected(true);
            applyCentralRegisterPathField(onlinePathField, BackupSettings.getOnlinePath());
            ConfigGUIUtils.showConfigStatusSuccess(onlinePathStatus, "Gespeichert");
        });
        JButton onlineClearButton = ConfigGUIUtils.createConfigActionButton("Leeren");
        onlineClearButton.addActionListener(e -> {
            // Clearing removes the path and disables the copy together, and unchecks the checkbox
            // to match.
            BackupSettings.setOnlinePath(null);
            BackupSettings.setOnlineCopyEnabled(false);
            onlineCheck.setSelected(false);
            applyCentralRegisterPathField(onlinePathField, "");
            ConfigGUIUtils.showConfigStatusSuccess(onlinePathStatus, "Geleert");
        });
        JPanel onlinePathButtons = new JPanel();
        onlinePathButtons.setLayout(new BoxLayout(onlinePathButtons, BoxLayout.Y_AXIS));
        onlinePathButtons.setOpaque(false);
        onlinePathButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        onlineClearButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        onlinePathButtons.add(onlinePathButton);
        onlinePathButtons.add(Box.createVerticalStrut(6));
        onlinePathButtons.add(onlineClearButton);
        JLabel onlinePathLabel = ConfigGUIUtils.createConfigEntryLabel("Register-Verzeichnis");
        onlinePathLabel.setToolTipText(
                "NAS oder OneDrive. Gemappte Laufwerke (Y:) werden als UNC (\\\\Server\\Freigabe) gespeichert, "
                        + "damit alle PCs denselben Ordner finden.");
        ConfigFormRowBuilder.addRow(panel, gbc, onlinePathLabel, onlinePathField, onlinePathButtons, onlinePathStatus);

    }

    /**
     * Folds level names from other logging vocabularies into the four combo entries. For example,
     * "fine" becomes "DEBUG", "severe" becomes "ERROR", and "trace" or blank becomes "INFO".
     * `Locale.ROOT` keeps upper-casing independent of the user's locale, so "info" cannot turn
     * into a different "I" character.
     */
    private static String normalizeLogLevelDisplay(String level) {
        if (level == null || level.isBlank()) {
            return "INFO";
        }
        return switch (level.trim().toUpperCase(Locale.ROOT)) {
            case "DEBUG", "ALL", "FINE", "FINER", "FINEST" -> "DEBUG";
            case "WARN", "WARNING" -> "WARN";
            case "ERROR", "SEVERE" -> "ERROR";
            default -> "INFO";
        };
    }

    /**
     * Checks the fields in order (log level, retention, rotation, cache, interval, batch) and
     * stops at the first failure, whose helper has already shown a dialog. Nothing is written
     * until every field has passed. Only then are the values copied into `Config` and
     * `TraceabilityConfig`, persisted, and applied to logging.
     */
    private void speichereBackupLogUndPerformanceFelder(JPanel panel, JComboBox<String> logLevelCombo,
            JTextField logRetentionField, JTextField logRotationMbField,
            JTextField cacheSizeField, JCheckBox dbOptimizationCheckBox, JTextField dbOptimizationIntervalField,
            JTextField batchSizeField) {
        // A null combo is treated like an empty selection and gets the same error dialog.
        Object selected = logLevelCombo != null ? logLevelCombo.getSelectedItem() : null;
        if (selected == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                    "Log-Level: Bitte einen g\u00fcltigen Wert w\u00e4hlen.", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Integer days = parseLogRetentionDays(panel, logRetentionField);
        if (days == null) {
            return;
        }
        Integer mb = parseLogRotationMb(panel, logRotationMbField);
        if (mb == null) {
            return;
        }
        Integer cacheSize = parsePositiveIntField(panel, cacheSizeField, "Cache-Gr\u00f6sse", 1, 1_000_000);
        if (cacheSize == null) {
            return;
        }
        // The upper bound is `Integer.MAX_VALUE`: 2,147,483,647 ms, about 24.8 days. Larger
        // entries fail parsing and get the "valid number" message.
        Integer dbInterval = parsePositiveIntField(panel, dbOptimizationIntervalField, "DB-Optimierungsintervall (ms)",
                1, Integer.MAX_VALUE);
        if (dbInterval == null) {
            return;
        }
        Integer batchSize = parsePositiveIntField(panel, batchSizeField, "Batch-Gr\u00f6sse", 1, 100_000);
        if (batchSize == null) {
            return;
        }

        // The level is written under both `log.level` and `traceability.log.level`, and into
        // `TraceabilityConfig`, so each reader finds the same value.
        String level = selected.toString();
        Config.setValue("log.level", level);
        Config.setValue("traceability.log.level", level);
        TraceabilityConfig.setTraceabilityValue("traceability.log.level", level);
        Config.setValue("log.retention.days", String.valueOf(days));
        Config.setValue("log.rotation.max.mb", String.valueOf(mb));

        String cacheStr = String.valueOf(cacheSize);
        String intervalStr = String.valueOf(dbInterval);
        String batchStr = String.valueOf(batchSize);
        // The checkbox has no parsing step; a null checkbox is saved as "false".
        String dbOptEnabled = String.valueOf(dbOptimizationCheckBox != null && dbOptimizationCheckBox.isSelected());
        Config.setValue("traceability.cache.size", cacheStr);
        TraceabilityConfig.setTraceabilityValue("traceability.cache.size", cacheStr);
        Config.setValue("traceability.db.optimization.enabled", dbOptEnabled);
        TraceabilityConfig.setTraceabilityValue("traceability.db.optimization.enabled", dbOptEnabled);
        Config.setValue("traceability.db.optimization.interval", intervalStr);
        TraceabilityConfig.setTraceabilityValue("traceability.db.optimization.interval", intervalStr);
        Config.setValue("traceability.batch.size", batchStr);
        TraceabilityConfig.setTraceabilityValue("traceability.batch.size", batchStr);

        // If the properties file cannot be saved, the method stops before `saveTraceabilityConfig`
        // and before logging is refreshed. The values set above remain in memory anyway.
        if (!Config.saveProperties()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                    "Fehler beim Speichern der Backup-/Log-/Performance-Einstellungen.", "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Runs only after Config was saved. It persists the traceability values, applies the new
        // level, and runs log maintenance so the new retention and rotation limits take effect.
        TraceabilityConfig.saveTraceabilityConfig();
        LogManager.getInstance().refreshLogLevel();
        LogManager.getInstance().performLogMaintenance();
        host.showSaveSuccess();
    }

    /**
     * Returns the parsed value when it lies within min..max inclusive; otherwise null after an
     * error dialog and focus on the field. A null field returns null without a dialog. For
     * example, with min 1, "0" gives "Cache-Grösse: Wert muss zwischen 1 und 1000000 liegen.", and
     * "3000000000" overflows int and gets the number message.
     */
    private Integer parsePositiveIntField(JPanel panel, JTextField field, String label, int min, int max) {
        if (field == null) {
            return null;
        }
        try {
            int value = Integer.parseInt(field.getText().trim());
            if (value < min || value > max) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                        label + ": Wert muss zwischen " + min + " und " + max + " liegen.", "Fehler",
                        JOptionPane.ERROR_MESSAGE);
                field.requestFocus();
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                    label + ": Bitte eine g\u00fcltige Zahl eingeben.", "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            field.requestFocus();
            return null;
        }
    }

    /**
     * Same pattern with a fixed range of 1 to 3650 days; text that is not a number, including
     * empty text, gets the number message.
     */
    private Integer parseLogRetentionDays(JPanel panel, JTextField logRetentionField) {
        try {
            int days = Integer.parseInt(logRetentionField.getText().trim());
            if (days < 1 || days > 3650) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                        "Log-Aufbewahrung (Tage): Wert muss zwischen 1 und 3650 liegen.", "Fehler",
                        JOptionPane.ERROR_MESSAGE);
                logRetentionField.requestFocus();
                return null;
            }
            return days;
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                    "Log-Aufbewahrung (Tage): Bitte eine g\u00fcltige Zahl eingeben.", "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            logRetentionField.requestFocus();
            return null;
        }
    }

    /**
     * Same pattern with a fixed range of 1 to 1000 MB.
     */
    private Integer parseLogRotationMb(JPanel panel, JTextField logRotationMbField) {
        try {
            int mb = Integer.parseInt(logRotationMbField.getText().trim());
            if (mb < 1 || mb > 1000) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                        "Log-Rotation (MB): Wert muss zwischen 1 und 1000 liegen.", "Fehler",
                        JOptionPane.ERROR_MESSAGE);
                logRotationMbField.requestFocus();
                return null;
            }
            return mb;
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                    "Log-Rotation (MB): Bitte eine g\u00fcltige Zahl eingeben.", "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            logRotationMbField.requestFocus();
            return null;
        }
    }

    // ===== BACKUP-RESTORE HELPER-METHODEN =====

    /**
     * Zeigt einfachen Dialog f\u00fcr Backup-Wiederherstellung mit JFileChooser.
     */
    public static void showSimpleBackupRestoreDialog(Component panel) {
        // The database mode decides the whole flow: a server database restores a `.sql` dump,
        // otherwise an H2 `.mv.db` file is copied over the live database file.
        boolean sqlDump = Config.isServerDatabase();

        // Standard-Backup-Verzeichnis aus BackupManager verwenden (konfigurierbar)
        String backupBasePath = BackupManager.getInstance().getBackupBasePath();
        // Chooses the start folder in order of priority: an enabled online register that exists,
        // then the configured backup path if it is a directory, then the Backups folder under the
        // database base path, and finally the user's home directory if the chosen folder does not
        // exist.
        File backupDir = new File(backupBasePath);
        File startDir = backupDir.isDirectory() ? backupDir : new File(DBPathHelper.getBasePath(), "Backups");
        if (BackupSettings.isOnlineCopyEnabled()) {
            File online = new File(OnlineBackupCopyService.getNormalizedOnlinePath());
            if (online.isDirectory()) {
                startDir = online;
            }
        }
        if (!startDir.isDirectory()) {
            startDir = new File(System.getProperty("user.home"));
        }

        // JFileChooser für Backup-Datei-Auswahl
        JFileChooser fileChooser = new JFileChooser();
        // The chooser opens in the start folder picked above.
        fileChooser.setCurrentDirectory(startDir);
        fileChooser.setDialogTitle("Backup-Datei zur Wiederherstellung ausw\u00e4hlen");

        // Dateifilter basierend auf Datenbanktyp
        fileChooser.setFileFilter(new FileFilter() {
            // Directories always pass the filter so the user can navigate.
            @Override
            public boolean accept(File f) {
                if (f.isDirectory())
                    return true;
                // The comparison ignores case, so "BACKUP.MV.DB" passes the filter as well.
                String name = f.getName().toLowerCase();
                return sqlDump ? name.endsWith(".sql") : name.endsWith(".mv.db");
            }

            @Override
            public String getDescription() {
                return sqlDump ? "SQL-Dump (*.sql)" : "Datenbankdateien (*.mv.db)";
            }
        });

        int result = fileChooser.showOpenDialog(panel);
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File selectedFile = fileChooser.getSelectedFile();

        // Guards against a directory typed or confirmed as the selection, since the chooser itself
        // allows directories for navigation.
        if (selectedFile.isDirectory()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                    sqlDump
                            ? "Bitte w\u00e4hlen Sie eine .sql Datei aus, nicht einen Ordner."
                            : "Bitte w\u00e4hlen Sie eine .mv.db Datei aus, nicht einen Ordner.",
                    "Ung\u00fcltige Auswahl", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // In SQL mode the extension is checked again here. In H2 mode the selected file is passed
        // on without a further extension check.
        if (sqlDump && !selectedFile.getName().toLowerCase().endsWith(".sql")) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
                    "Im " + Config.getServerDatabaseKindLabel() + "-Modus wird eine .sql-Dump-Datei ben\u00f6tigt.",
                    "Ung\u00fcltige Auswahl", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Sicherheits-Bestätigung
        String message = "M\u00f6chten Sie das Backup wiederherstellen?\n\n" +
                "Datei: " + selectedFile.getName() + "\n" +
                "Gr\u00f6sse: " + (selectedFile.length() / 1024 / 1024) + " MB\n\n" +
                "ACHTUNG: Alle aktuellen Daten werden \u00fcberschrieben!\n" +
                "Erstellen Sie bei Bedarf vorher ein eigenes Backup der aktuellen Datenbank.";

        // First confirmation; a warning icon, with the file name and size.
        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel), message, "Backup wiederherstellen",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        // Second confirmation, with the full absolute path and an error icon, before anything is
        // overwritten.
        String message2 = "Die aktuelle Datenbank wird durch diese Datei ersetzt:\n\n" +
                selectedFile.getAbsolutePath() + "\n\n" +
                "Das kann nicht r\u00fcckg\u00e4ngig gemacht werden.\n\n" +
                "Wirklich fortfahren?";

        int confirm2 = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel), message2, "Datenbank \u00fcberschreiben",
                JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);

        if (confirm2 != JOptionPane.YES_OPTION) {
            return;
        }

        // Both restore methods return at once and run the actual work on their own thread.
        if (sqlDump) {
            restoreSqlDump(panel, selectedFile);
            return;
        }

        restoreH2MvDbFile(panel, selectedFile);
    }

    /**
     * Stellt einen SQL-Dump wieder her, danach Neustart.
     */
    public static void restoreSqlDump(Component panel, File selectedFile) {
        // Shows the loading dialog, then imports the dump on a named background thread. On success
        // it hides the dialog and, on the event dispatch thread, shows a message and restarts. On
        // failure it logs the error, hides the dialog and shows the message without restarting.
        Component self = panel;
        LoadingDialog.showDialog("SQL-Dump wird wiederhergestellt...");

        new Thread(() -> {
            try {
                LoadingDialog.updateStatus("SQL-Dump wird importiert...");
                ServerDbDumpBackupStrategy.restoreFrom(selectedFile.toPath());

                LoadingDialog.hideDialog();

                // The result dialog and the restart are posted to the event dispatch thread
                // because this code runs on the restore thread.
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(self,
                            "SQL-Dump erfolgreich wiederhergestellt.\n\nDas Programm startet neu.",
                            "Wiederherstellung erfolgreich",
                            JOptionPane.INFORMATION_MESSAGE);
                    ConfigEditFormSupport.restartApplication();
                });
            } catch (Exception e) {
                logger.logError("Fehler beim Wiederherstellen des SQL-Dumps", e);

                LoadingDialog.hideDialog();
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(self,
                            "Fehler beim Wiederherstellen des SQL-Dumps:\n" + e.getMessage(),
                            "Wiederherstellungsfehler",
                            JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "SqlDumpRestore-Thread").start();
    }

    /**
     * Closes the database connections, waits, overwrites the live database file with the chosen
     * backup, reopens the connections and restarts. Each step reports its progress in the loading
     * dialog.
     */
    private static void restoreH2MvDbFile(Component panel, File selectedFile) {
        Component self = panel;
        LoadingDialog.showDialog("Backup wird wiederhergestellt...");

        new Thread(() -> {
            try {
                LoadingDialog.updateStatus("Verbindungen werden geschlossen...");
                logger.logInfo("Schliesse alle Datenbankverbindungen vor Backup-Wiederherstellung...");

                // A failure while closing is only logged; the copy is still attempted, and
                // `copyWithRetry` then waits out any remaining file lock.
                try {
                    DBConnectionManager.closeAllConnections();
                    // Two garbage collections with sleeps of 5000 and 2000 ms add a fixed wait of
                    // about 7 seconds before the first copy attempt.
                    System.gc();
                    Thread.sleep(5000);
                    System.gc();
                    Thread.sleep(2000);
                    logger.logInfo("Datenbankverbindungen geschlossen, warte auf Freigabe der Dateisperren...");
                } catch (Exception closeEx) {
                    logger.logWarning("Fehler beim Schliessen der Verbindungen: " + closeEx.getMessage());
                }

                // The target is the database path from Config, not the backup directory.
                String mainDatabaseDbPath = Config.getDatabasePath();

                LoadingDialog.updateStatus("Backup-Daten werden kopiert...");

                // Up to 12 attempts starting at a 1500 ms delay. In the worst case, 11 waits of
                // 1500, 2000, …, 6500 ms add 44,000 ms (44 s) on top of the initial 7 s.
                copyWithRetry(selectedFile.toPath(), Paths.get(mainDatabaseDbPath), 12, 1500);

                LoadingDialog.updateStatus("Verbindungen werden wiederhergestellt...");

                try {
                    // Connections are reopened before the restart; a failure here is only logged,
                    // and the success message still appears.
                    DBManager.reopenConnections();
                    logger.logInfo("Datenbankverbindungen nach Backup-Wiederherstellung wieder geöffnet");
                } catch (Exception reopenEx) {
                    logger.logWarning("Fehler beim Wiederöffnen der Verbindungen: " + reopenEx.getMessage());
                }

                LoadingDialog.hideDialog();

                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(self,
                            "Backup erfolgreich wiederhergestellt.\n\nDas Programm startet neu.",
                            "Wiederherstellung erfolgreich",
                            JOptionPane.INFORMATION_MESSAGE);
                    ConfigEditFormSupport.restartApplication();
                });

            } catch (Exception e) {
                // If any step fails, the error is logged and the connections are reopened so the
                // running program can continue; no restart follows.
                logger.logError("Fehler beim Wiederherstellen des Backups", e);

                try {
                    DBManager.reopenConnections();
                } catch (Exception reopenEx) {
                    logger.logWarning("Fehler beim Wiederöffnen der Verbindungen: " + reopenEx.getMessage());
                }

                LoadingDialog.hideDialog();
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(self,
                            "Fehler beim Wiederherstellen des Backups:\n" + e.getMessage(),
                            "Wiederherstellungsfehler",
                            JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "BackupRestore-Thread").start();
    }

    /**
     * Lets the user pick a directory and returns the stored form of the path from
     * `SharedStoragePath`, not the raw selection. It returns empty on cancel or when the
     * confirmation is declined. A blank current path starts at the user's home directory; a
     * current path that is not a directory leaves the chooser at its own default folder.
     */
    public static Optional<String> chooseCentralRegisterDirectory(Component parent, String currentPath) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Zentrales Register-Verzeichnis (NAS, OneDrive)");
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        String current = currentPath == null ? "" : currentPath;
        File start = current.isBlank() ? new File(System.getProperty("user.home")) : new File(current);
        if (start.isDirectory()) {
            fileChooser.setCurrentDirectory(start);
        }
        if (fileChooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return Optional.empty();
        }
        SharedStoragePath resolved = SharedStoragePath.resolve(fileChooser.getSelectedFile().getAbsolutePath());
        // Drive-letter and OneDrive targets get a warning icon; other targets get a question icon.
        int messageType = resolved.storedAsDriveLetter() || resolved.oneDrive()
                ? JOptionPane.WARNING_MESSAGE
                : JOptionPane.QUESTION_MESSAGE;
        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(parent),
                centralRegisterConfirmMessage(resolved),
                "Zentrales Register",
                JOptionPane.YES_NO_OPTION,
                messageType);
        if (confirm != JOptionPane.YES_OPTION) {
            return Optional.empty();
        }
        // The stored form is returned; for a mapped drive that `SharedStoragePath` converted, this
        // is its UNC form.
        return Optional.of(resolved.stored());
    }

    /** Setzt den Pfad ins Feld; der Tooltip nennt zusätzlich die Art des Ziels. */
    public static void applyCentralRegisterPathField(JTextField field, String path) {
        // Null becomes an empty field with no tooltip. Otherwise the tooltip is "kind: path", or
        // just the path when `describeTargetKind` returns an empty string.
        String value = path == null ? "" : path;
        field.setText(value);
        if (value.isBlank()) {
            field.setToolTipText(null);
            return;
        }
        String kind = OnlineBackupCopyService.describeTargetKind(value);
        field.setToolTipText(kind.isEmpty() ? value : kind + ": " + value);
    }

    /**
     * Adds at most one note, checked in this order: drive converted to UNC, then OneDrive, then
     * drive letter kept. The UNC note appears only when the conversion happened and the original
     * path was a Windows drive letter. The closing sentence is always appended.
     */
    private static String centralRegisterConfirmMessage(SharedStoragePath resolved) {
        StringBuilder sb = new StringBuilder();
        sb.append("Zentrales Register auf \u00ab").append(resolved.stored()).append("\u00bb setzen?\n\n");
        if (resolved.convertedToUnc() && SharedStoragePath.isWindowsDriveLetter(resolved.original())) {
            sb.append("Laufwerk ").append(resolved.driveLetter())
                    .append(": wird als UNC-Pfad gespeichert. Alle PCs finden denselben Ordner, ")
                    .append("auch wenn sie das NAS unter einem anderen Buchstaben eingebunden haben.\n\n");
        } else if (resolved.oneDrive()) {
            sb.append("Achtung: OneDrive-Pfade sind an das Windows-Konto gebunden. ")
                    .append("Andere PCs oder Benutzer sehen nicht denselben Ordner.\n\n");
        } else if (resolved.storedAsDriveLetter()) {
            sb.append("Achtung: Der Pfad verwendet den Laufwerksbuchstaben ")
                    .append(resolved.driveLetter()).append(":. ")
                    .append("Andere PCs mit einem anderen Buchstaben (z. B. Z:) finden diesen Ordner nicht. ")
                    .append("Empfohlen ist ein UNC-Pfad (\\\\Server\\Freigabe\\Ordner).\n\n");
        }
        sb.append("Alle PCs sichern dorthin. Es entsteht nicht auf jedem Rechner ein eigenes Backup.");
        return sb.toString();
    }

    /**
     * Kopiert Datei mit automatischen Wiederholungsversuchen bei gesperrter MV_STORE Datei.
     *
     * @param source Quelldatei
     * @param target Zieldatei
     * @param maxRetries Maximale Anzahl Versuche
     * @param initialDelayMs Anfängliche Verzögerung zwischen Versuchen in ms
     * @throws IOException Falls Kopie nach allen Versuchen fehlschlägt
     */
    private static void copyWithRetry(Path source, Path target, int maxRetries, int initialDelayMs) throws IOException {
        // The delay grows by 500 ms after each failed attempt, so with 1500 ms the waits are 1500,
        // 2000, 2500 ms and so on. With `maxRetries` below 1 the loop body never runs and the
        // method returns without copying.
        int delayMs = initialDelayMs;

        // Only `FileSystemException`, which Java NIO throws for locked or inaccessible files, is
        // retried. Any other `IOException` from `Files.copy` leaves the method immediately.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                // `REPLACE_EXISTING` overwrites the live database file; without it the copy would
                // fail because the target already exists.
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);

                if (attempt > 1) {
                    // Success is logged only when earlier attempts failed, which makes lock delays
                    // visible in the log.
                    LogManager.getInstance().logInfo("Dateikopie erfolgreich (Versuch " + attempt + "): " + source.getFileName());
                }
                return; // Erfolg

            } catch (FileSystemException e) {
                // The last attempt rethrows the original exception unchanged, so the caller's
                // error dialog shows its message.
                if (attempt >= maxRetries) {
                    throw e; // Letzter Versuch fehlgeschlagen
                }

                // Datei ist gesperrt - warte und versuche erneut
                LogManager.getInstance().logWarning("Datei gesperrt (Versuch " + attempt + "/" + maxRetries +
                                        ") - warte " + delayMs + "ms: " + source.getFileName());

                // Force GC um Dateisperre freizugeben
                System.gc();

                try {
                    // If the thread is interrupted, the flag is set again and the loop continues.
                    // Each later `sleep` then throws at once, so the remaining attempts run
                    // without waiting.
                    Thread.sleep(delayMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }

                // Erhöhe Verzögerung für nächsten Versuch um 500 ms
                delayMs += 500;
            }
        }
    }
}
