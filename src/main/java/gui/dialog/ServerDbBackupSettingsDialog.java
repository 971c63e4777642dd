/*
 * Builds a modal settings dialog for server-database backups, in which every row writes its
 * setting at once through Config, BackupSettings or BackupManager and reports the outcome in its
 * own status label; there is no dialog-wide save. The constructor builds a scroll pane and footer,
 * then calls rebuildForm, which empties formPanel and fills it from the stored SQL-dump flag: when
 * the flag is off, it shows only the toggle row and an info box; when it is on, it also adds the
 * operational rows for schedule, retention, directories, dump tool, manual and external backups,
 * and restore. Toggling the SQL-dump checkbox stores the flag and calls rebuildForm again, so the
 * layout always follows the stored flag. Manual and external backups run in SwingWorkers whose
 * done() callbacks, on the event thread, refresh the shared last-backup and status labels.
 * showDialog blocks until the dialog is disposed and then runs the caller's callback.
 */
package gui.dialog;

import core.Config;
import core.db.backup.BackupSettings;
import core.db.backup.ServerDbDumpBackupStrategy;

import gui.panel.ConfigFormRowBuilder;
import gui.panel.config.ConfigBackupPage;
import gui.panel.config.ConfigEditFormSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import util.BackupManager;
import util.ConfigGUIUtils;
import util.UIUtils;

/**
 * Popup for server database backup and SQL-dump settings.
 */
public final class ServerDbBackupSettingsDialog extends JDialog {

    /** Wrap width for the backup status HTML. */
    private static final int BACKUP_STATUS_HTML_WRAP_PX = 320;
    /** Wrap width for the restore hint HTML. */
    private static final int BACKUP_RESTORE_HINT_WRAP_PX = 842;

    /**
     * Kept so that rebuildForm can re-centre the dialog over the same window after each re-pack;
     * it is the owner passed to the super constructor.
     */
    private final Window ownerWindow;
    /**
     * The one GridBagLayout container that rebuildForm empties and refills; every row helper adds
     * into it, and it is also the parent passed to the file choosers and to the restore dialog.
     */
    private final JPanel formPanel;
    /**
     * Wraps formPanel so that the form can still be scrolled when fitDialogToUsableScreen makes
     * the dialog smaller than the form's packed height.
     */
    private final JScrollPane scrollPane;

    /**
     * Private, so instances come only from showDialog. Both BorderLayout regions are added before
     * rebuildForm because rebuildForm packs and re-centres the dialog, which needs the complete
     * component tree to compute a size.
     */
    private ServerDbBackupSettingsDialog(Window owner) {
        // APPLICATION_MODAL makes setVisible(true) in showDialog block the caller until the dialog
        // is disposed.
        super(owner, "Server-Backup / SQL-Dump", ModalityType.APPLICATION_MODAL);
        this.ownerWindow = owner;
        // With DISPOSE_ON_CLOSE, the window's close box ends the dialog the same way the footer
        // button does, and both release the modal block in showDialog.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setBackground(Config.getAppConfigContentBgColor());
        setLayout(new BorderLayout());

        formPanel = new JPanel(new GridBagLayout());
        // formPanel, the scroll pane and its viewport are all non-opaque, so the content-pane
        // background set above shows through behind the rows.
        formPanel.setOpaque(false);
        formPanel.setBorder(BorderFactory.createEmptyBorder(12, 24, 12, 24));

        scrollPane = new JScrollPane(formPanel);
        scrollPane.setBorder(null);
        // Scrolls 16 pixels per wheel notch or arrow click instead of the much smaller default
        // step.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);

        add(scrollPane, BorderLayout.CENTER);
        add(buildFooter(), BorderLayout.SOUTH);

        // Builds the first form; rebuildForm already packs and centres, and the same three steps
        // are repeated here for the finished constructor state.
        rebuildForm();
        pack();
        UIUtils.fitDialogToUsableScreen(this, 24);
        setLocationRelativeTo(owner);
    }

    /**
     * Because the dialog is application-modal, setVisible(true) returns only after the user closes
     * it, so onClosed runs after every setting in the dialog has already been written. A null
     * callback is skipped.
     */
    public static void showDialog(Window owner, Runnable onClosed) {
        ServerDbBackupSettingsDialog dialog = new ServerDbBackupSettingsDialog(owner);
        dialog.setVisible(true);
        if (onClosed != null) {
            onClosed.run();
        }
    }

    /**
     * The footer holds only a right-aligned close button. Closing disposes the dialog without
     * saving anything, so a frequency or retention value that was edited but not confirmed with
     * its own save button is dropped.
     */
    private JPanel buildFooter() {
        JPanel footer = new JPanel(new BorderLayout());
        UIUtils.applyStandardAdminDialogFooterStyle(footer);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        right.setOpaque(false);
        JButton closeBtn = UIUtils.createCloseButton("Schliessen", 150);
        closeBtn.addActionListener(e -> dispose());
        right.add(closeBtn);
        footer.add(right, BorderLayout.EAST);
        return footer;
    }

    /**
     * Rebuilds the whole form from the stored settings, then re-lays out and re-sizes the dialog,
     * because the two branches produce forms of very different heights.
     */
    private void rebuildForm() {
        // Removing every component first, together with its listeners, keeps a rebuild after the
        // SQL-dump toggle from stacking a second copy of each row below the old ones.
        formPanel.removeAll();
        // This one constraints object is passed on to every row helper, so where each later row
        // lands depends on the grid position that the earlier rows leave in it.
        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();

        JLabel title = new JLabel("Server-Backup / SQL-Dump");
        title.setFont(Config.getAppFontH3());
        title.setForeground(Config.getAppTextColor());
        gbc.gridx = 0;
        // The title spans the four columns that each addRow call fills (label, input, action,
        // status), with a 12-pixel gap below it.
        gbc.gridwidth = 4;
        gbc.insets = new java.awt.Insets(0, 0, 12, 0);
        formPanel.add(title, gbc);
        // The constraints are reset to a single cell with 6/12-pixel insets before the rows,
        // because every addRow call receives this same object and inherits whatever it holds.
        gbc.gridwidth = 1;
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.gridy++;

        addSqlDumpOptionRow(gbc);

        // The branch reads the persisted flag; when called from the checkbox listener, that flag
        // has just been written, so the form matches the new choice.
        if (!BackupSettings.isSqlDumpEnabled()) {
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            // The info box HTML is wrapped at 520 pixels, so a long hint text breaks into lines
            // instead of widening the dialog.
            formPanel.add(ConfigGUIUtils.createConfigInfoBox(
                    "<html><body style='width:520px'>"
                            + Config.getServerDatabaseBackupSettingsHint() + "</body></html>"), gbc);
            // Spanning, weight and fill are put back to their single-cell values so that the
            // constraints leave this branch in the same state that addOperationalBackupRows leaves
            // them in.
            gbc.gridy++;
            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.NONE;
        } else {
            addOperationalBackupRows(gbc);
        }

        // Components were swapped in a panel that may already be showing, so revalidate and
        // repaint are needed for the new rows to be laid out and drawn; pack then resizes the
        // dialog to the new content.
        formPanel.revalidate();
        formPanel.repaint();
        pack();
        UIUtils.fitDialogToUsableScreen(this, 24);
        setLocationRelativeTo(ownerWindow);
    }

    /**
     * Adds the SQL-dump toggle row. Its listener stores the flag, notifies BackupManager, persists
     * the properties, shows the result, informs the user, and finally rebuilds the form.
     */
    private void addSqlDumpOptionRow(GridBagConstraints gbc) {
        JLabel dumpLabel = ConfigGUIUtils.createConfigEntryLabel("SQL-Dump (logisches Backup)");
        dumpLabel.setToolTipText(
                "Optionaler SQL-Dump der " + Config.getServerDatabaseKindLabel()
                        + "-Datenbank. Standard aus — serverseitige Sicherung bleibt empfohlen."
                        + " Nur auf einem Admin-PC aktivieren. Tool: "
                        + ServerDbDumpBackupStrategy.describeDumpTool());
        JCheckBox dumpCheckBox = new JCheckBox();
        // The initial state comes from the stored flag, which is the same value that rebuildForm
        // branches on.
        dumpCheckBox.setSelected(BackupSettings.isSqlDumpEnabled());
        dumpCheckBox.setOpaque(false);

        JPanel dumpInputWrap = new JPanel(new GridBagLayout());
        dumpInputWrap.setOpaque(false);
        GridBagConstraints dumpIw = new GridBagConstraints();
        dumpIw.anchor = GridBagConstraints.WEST;
        dumpInputWrap.add(dumpCheckBox, dumpIw);
        // The wrapper is fixed at 320×36, the same input-cell size used by the other checkbox
        // rows, so that checkboxes line up with the text-field rows below.
        dumpInputWrap.setPreferredSize(new Dimension(320, 36));
        dumpInputWrap.setMinimumSize(dumpInputWrap.getPreferredSize());
        dumpInputWrap.setMaximumSize(dumpInputWrap.getPreferredSize());

        JLabel dumpStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
        // A 1×1 placeholder fills the action column, so that addRow gets a component for each of
        // its four cells even though this row has no button.
        JPanel dumpActionPlaceholder = new JPanel();
        dumpActionPlaceholder.setOpaque(false);
        dumpActionPlaceholder.setPreferredSize(new Dimension(1, 1));

        dumpCheckBox.addActionListener(e -> {
            BackupSettings.setSqlDumpEnabled(dumpCheckBox.isSelected());
            // BackupManager is notified before saveProperties, so it reacts to the changed
            // in-memory value even when writing the properties fails and the status label shows
            // "Fehler".
            BackupManager.getInstance().onOperationalBackupSettingsChanged();
            if (Config.saveProperties()) {
                ConfigGUIUtils.showConfigStatusSuccess(dumpStatusLabel, "Gespeichert");
            } else {
                ConfigGUIUtils.showConfigStatusError(dumpStatusLabel, "Fehler");
            }

            // The message text reads isSelected() again, so it describes the state the user has
            // just chosen; it is shown before the form is rebuilt.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    dumpCheckBox.isSelected()
                            ? "SQL-Dump ist aktiv. Die Einstellungen unten wurden aktualisiert.\n\n"
                            + "Nur auf einem Rechner aktivieren. Dump-Tool: "
                            + ServerDbDumpBackupStrategy.describeDumpTool()
                            : "SQL-Dump ist deaktiviert. Cidaris erstellt keine "
                            + Config.getServerDatabaseKindLabel() + "-Backups mehr — bitte serverseitig sichern.",
                    "SQL-Dump", JOptionPane.INFORMATION_MESSAGE);
            // Done last: the rebuild discards this very checkbox and its status label and replaces
            // them with fresh ones built from the stored flag, so the status text set above
            // disappears with them.
            rebuildForm();
        });

        ConfigFormRowBuilder.addRow(formPanel, gbc, dumpLabel, dumpInputWrap, dumpActionPlaceholder, dumpStatusLabel);
    }

    /**
     * Adds the operational rows in order: auto-backup toggle, frequency, retention, backup
     * directory, central register, dump tool, manual backup, external backup, restore, hint, last
     * backup, status.
     */
    private void addOperationalBackupRows(GridBagConstraints gbc) {
        // The two arrays are parallel: combo index i shows backupFreqNames[i] and stores
        // backupFrequencies[i], so they must keep the same length and order. For example, a stored
        // "weekly" selects index 1, shown as "Wöchentlich".
        String[] backupFrequencies = { "daily", "weekly", "monthly", "on_close" };
        String[] backupFreqNames = { "Täglich", "Wöchentlich", "Monatlich", "Nur beim Schliessen" };

        // A missing key counts as enabled; any stored value other than a case-insensitive "true"
        // counts as disabled.
        boolean autoBackupEnabled = "true".equalsIgnoreCase(Config.get("backup.auto.enabled", "true"));
        JLabel autoBackupLabel = ConfigGUIUtils.createConfigEntryLabel("Automatisches Backup");
        JCheckBox autoBackupCheckBox = new JCheckBox();
        autoBackupCheckBox.setSelected(autoBackupEnabled);
        autoBackupCheckBox.setOpaque(false);
        autoBackupCheckBox.setToolTipText("Aktiviert automatische Backups beim Programmstart gemäss der eingestellten Frequenz.");
        JPanel autoBackupInputWrap = new JPanel(new GridBagLayout());
        autoBackupInputWrap.setOpaque(false);
        GridBagConstraints autoBackupIw = new GridBagConstraints();
        autoBackupIw.anchor = GridBagConstraints.WEST;
        autoBackupInputWrap.add(autoBackupCheckBox, autoBackupIw);
        // This shared 320×36 cell size keeps the checkbox wrapper as wide as the text fields in
        // the rows below.
        java.awt.Dimension backupInputCell = new java.awt.Dimension(320, 36);
        autoBackupInputWrap.setPreferredSize(backupInputCell);
        autoBackupInputWrap.setMinimumSize(backupInputCell);
        autoBackupInputWrap.setMaximumSize(backupInputCell);

        JLabel autoBackupStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
        JPanel autoBackupActionPlaceholder = new JPanel();
        autoBackupActionPlaceholder.setOpaque(false);
        autoBackupActionPlaceholder.setPreferredSize(new java.awt.Dimension(1, 1));
        // The listener persists the flag at once and reports success or failure; unlike the
        // SQL-dump toggle, it does not notify BackupManager.
        autoBackupCheckBox.addActionListener(e -> {
            Config.setValue("backup.auto.enabled", String.valueOf(autoBackupCheckBox.isSelected()));
            if (Config.saveProperties()) {
                ConfigGUIUtils.showConfigStatusSuccess(autoBackupStatusLabel, "Gespeichert");
            } else {
                ConfigGUIUtils.showConfigStatusError(autoBackupStatusLabel, "Fehler");
            }
        });
        ConfigFormRowBuilder.addRow(formPanel, gbc, autoBackupLabel, autoBackupInputWrap, autoBackupActionPlaceholder, autoBackupStatusLabel);

        JComboBox<String> backupFreqCombo = new JComboBox<>(backupFreqNames);
        String currentFreq = Config.get("backup.frequency", "daily");
        // When the stored value matches none of the keys, for example "hourly", the loop selects
        // nothing, and the combo keeps its first item, "Täglich". Pressing save then sends
        // "daily", because it differs from "hourly".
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
            // The bounds check also covers −1, which getSelectedIndex returns when nothing is
            // selected.
            int freqIndex = backupFreqCombo.getSelectedIndex();
            if (freqIndex >= 0 && freqIndex < backupFrequencies.length) {
                String neueFreq = backupFrequencies[freqIndex];
                String freqVorher = Config.get("backup.frequency", "daily");
                // When the choice equals the stored value, the row reports success without calling
                // BackupManager or offering a restart.
                if (neueFreq.equals(freqVorher)) {
                    ConfigGUIUtils.showConfigStatusSuccess(backupFreqStatusLabel, "Gespeichert");
                    return;
                }
                // The new key goes to BackupManager; this dialog never writes backup.frequency
                // itself, so the value read at 243 next time is whatever BackupManager stores.
                BackupManager.getInstance().updateBackupSchedule(neueFreq);
                ConfigGUIUtils.showConfigStatusSuccess(backupFreqStatusLabel, "Gespeichert");
                // The schedule is already updated before this question; answering "no" keeps the
                // new frequency and only skips the restart.
                int restart = JOptionPane.showConfirmDialog(
                        UIUtils.dialogParent(this),
                        "Die Backup-Frequenz wurde geändert. Möchten Sie das Programm neu starten, damit die Änderungen wirksam werden?",
                        "Neustart für Backup-Änderungen",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (restart == JOptionPane.YES_OPTION) {
                    ConfigEditFormSupport.restartApplication();
                }
            } else {
                ConfigGUIUtils.showConfigStatusError(backupFreqStatusLabel, "Frequenz ungültig");
            }
        });
        ConfigFormRowBuilder.addRow(formPanel, gbc, ConfigGUIUtils.createConfigEntryLabel("Backup-Frequenz"),
                backupFreqCombo, backupFreqSaveBtn, backupFreqStatusLabel);

        // The field shows BackupManager's effective retention value, not the raw configuration
        // entry.
        JTextField backupRetentionField = new JTextField(String.valueOf(BackupManager.getEffectiveOperationalBackupRetentionDays()));
        backupRetentionField.setToolTipText("Automatische Backups im eingestellten Ordner: ältere Sicherungen werden nach dieser Anzahl Tagen gelöscht (Rotation im laufenden Betrieb). Max. 180 Tage (ca. 6 Monate).");
        ConfigGUIUtils.applyConfigInputSize(backupRetentionField);
        JLabel backupRetentionStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
        JButton backupRetentionSaveBtn = ConfigGUIUtils.createConfigSaveButton();
        backupRetentionSaveBtn.addActionListener(e -> {
            int backupRetentionDays;
            try {
                // Trimming lets " 30 " parse as 30; an empty field or text such as "30d" throws
                // and shows "Ungültig" without saving.
                backupRetentionDays = Integer.parseInt(backupRetentionField.getText().trim());
            } catch (NumberFormatException ex) {
                ConfigGUIUtils.showConfigStatusError(backupRetentionStatusLabel, "Ungültig");
                return;
            }
            // Accepted range is 1 to 180 days inclusive; for example, 0 or 181 is rejected with
            // the label "1–180".
            int maxOp = 180;
            if (backupRetentionDays < 1 || backupRetentionDays > maxOp) {
                ConfigGUIUtils.showConfigStatusError(backupRetentionStatusLabel, "1–" + maxOp);
                return;
            }
            BackupManager.getInstance().setRetentionDays(backupRetentionDays);
            // The field is refilled with the effective value after saving, so it shows what
            // BackupManager actually uses even if that differs from the number typed.
            backupRetentionField.setText(String.valueOf(BackupManager.getEffectiveOperationalBackupRetentionDays()));
            ConfigGUIUtils.showConfigStatusSuccess(backupRetentionStatusLabel, "Gespeichert");
        });
        ConfigFormRowBuilder.addRow(formPanel, gbc, ConfigGUIUtils.createConfigEntryLabel("Aufbewahrung Backup"),
                backupRetentionField, backupRetentionSaveBtn, backupRetentionStatusLabel);

        addBackupDirectoryRow(gbc);
        addOnlineBackupDirectoryRow(gbc);
        addDumpToolPathRow(gbc);

        // These two labels are created here but placed only at the bottom of the form; the manual
        // and external backup callbacks keep a reference to them and update their text after a
        // successful run.
        JLabel lastBackupInfoLabel = new JLabel(BackupManager.getInstance().getLastBackupDateString());
        lastBackupInfoLabel.setFont(Config.getAppTextFont());
        lastBackupInfoLabel.setForeground(Config.getAppTextColor());

        JLabel backupStatusLabel = new JLabel();
        backupStatusLabel.setFont(Config.getAppTextFont());
        backupStatusLabel.setVerticalAlignment(SwingConstants.TOP);
        // The status text goes through the escaping helper and turns the error color when the
        // backup is overdue; the manual backup callback repeats the same rule.
        setBackupStatusLabelHtml(backupStatusLabel, BackupManager.getInstance().getBackupStatus());
        if (BackupManager.getInstance().isBackupOverdue()) {
            backupStatusLabel.setForeground(Config.getAppErrorColor());
        } else {
            backupStatusLabel.setForeground(Config.getAppTextColor());
        }

        // This label becomes the value cell of the external-backup row and shows the last external
        // (yearly) backup date, in the error color when that yearly backup is overdue.
        JLabel yearlyManualValueLabel = new JLabel(BackupManager.getInstance().getLastManualBackupDateString());
        yearlyManualValueLabel.setFont(Config.getAppTextFont());
        yearlyManualValueLabel.setForeground(BackupManager.getInstance().isYearlyManualBackupOverdue()
                ? Config.getAppErrorColor() : Config.getAppTextColor());
        yearlyManualValueLabel.setToolTipText("Externes Backup: Mind. 1x pro Jahr auf externe Festplatte.");

        JLabel manualBackupLabel = ConfigGUIUtils.createConfigEntryLabel("Manuelles Backup");
        manualBackupLabel.setToolTipText("Backup im Standardverzeichnis – für schnelle Wiederherstellung im Alltag.");
        JLabel manualBackupStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
        JButton manualBackupButton = UIUtils.createStandardAdminButton("Backup erstellen", 150);
        manualBackupButton.setToolTipText("Backup im aktuellen Verzeichnis (Standard: schnelle Wiederherstellung)");
        // The button is disabled and relabelled before the worker starts, so it cannot be clicked
        // again while a backup is running.
        manualBackupButton.addActionListener(e -> {
            manualBackupButton.setEnabled(false);
            manualBackupButton.setText("Backup läuft...");
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // The backup runs off the event thread so the dialog stays responsive; any
                    // exception is kept by the SwingWorker and thrown again by get() in done().
                    BackupManager.getInstance().performManualBackup();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        ConfigGUIUtils.showConfigStatusSuccess(manualBackupStatusLabel, "Erstellt");
                        lastBackupInfoLabel.setText(BackupManager.getInstance().getLastBackupDateString());
                        setBackupStatusLabelHtml(backupStatusLabel, BackupManager.getInstance().getBackupStatus());
                        backupStatusLabel.setForeground(BackupManager.getInstance().isBackupOverdue()
                                ? Config.getAppErrorColor() : Config.getAppTextColor());
                    } catch (Exception ex) {
                        // The cause is used when there is one, and otherwise the exception itself,
                        // so that the message dialog always has a Throwable to read from.
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        ConfigGUIUtils.showConfigStatusError(manualBackupStatusLabel, "Fehler");
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(ServerDbBackupSettingsDialog.this),
                                "Unerwarteter Fehler beim Erstellen des Backups:\n" + cause.getMessage(),
                                "Backup-Fehler",
                                JOptionPane.ERROR_MESSAGE);
                    } finally {
                        // The finally block restores the button after both success and failure.
                        manualBackupButton.setEnabled(true);
                        manualBackupButton.setText("Backup erstellen");
                    }
                }
            }.execute();
        });
        JPanel manualPlaceholder = new JPanel();
        manualPlaceholder.setOpaque(false);
        // An empty 320×36 panel takes the input column so that the button lines up with the
        // buttons of the rows above.
        manualPlaceholder.setPreferredSize(new Dimension(320, 36));
        ConfigFormRowBuilder.addRow(formPanel, gbc, manualBackupLabel, manualPlaceholder, manualBackupButton,
                manualBackupStatusLabel);

        JLabel yearlyManualLabel = ConfigGUIUtils.createConfigEntryLabel("Externes Backup");
        yearlyManualLabel.setToolTipText("Backup auf externe Festplatte. Pflicht: mind. 1x pro Jahr.");
        JLabel yearlyManualStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
        JButton yearlyBackupButton = UIUtils.createStandardAdminButton("Externes Backup erstellen", 150);
        yearlyBackupButton.setToolTipText("Backup auf externe Festplatte. Eigenständiger Vorgang.");
        // The external backup is refused while the base path is still the default, needs a
        // confirmation that names the current target, and then runs in a worker like the manual
        // backup.
        yearlyBackupButton.addActionListener(e -> {
            if (BackupManager.getInstance().isBackupPathDefault()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Das externe Backup muss auf einer externen Festplatte erfolgen.\n\n"
                        + "Bitte ändern Sie das Backup-Verzeichnis auf eine externe Festplatte („Verzeichnis ändern“),\n"
                        + "bevor Sie das externe Backup erstellen.",
                        "Externes Backup nicht möglich",
                        JOptionPane.WARNING_MESSAGE);
                // Returning here leaves the button enabled and starts no worker.
                return;
            }
            int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                    "Jährliche Pflicht: Backup auf externe Festplatte.\n\n"
                    + "Aktuelles Ziel: " + BackupManager.getInstance().getBackupBasePath() + "\n\n"
                    + "Externes Backup jetzt erstellen?",
                    "Externes Backup",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
            // The button is disabled only after both checks pass, so a refusal or a cancelled
            // confirmation leaves it usable.
            yearlyBackupButton.setEnabled(false);
            yearlyBackupButton.setText("Backup läuft...");
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    BackupManager.getInstance().performYearlyManualBackup();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        ConfigGUIUtils.showConfigStatusSuccess(yearlyManualStatusLabel, "Erstellt");
                        yearlyManualValueLabel.setText(BackupManager.getInstance().getLastManualBackupDateString());
                        // After success, both value labels are set straight to the normal text
                        // color; the overdue checks are not asked again.
                        yearlyManualValueLabel.setForeground(Config.getAppTextColor());
                        lastBackupInfoLabel.setText(BackupManager.getInstance().getLastBackupDateString());
                        setBackupStatusLabelHtml(backupStatusLabel, BackupManager.getInstance().getBackupStatus());
                        backupStatusLabel.setForeground(Config.getAppTextColor());
                    } catch (Exception ex) {
                        // A failure here only marks the status label "Fehler"; unlike the manual
                        // backup, it shows no message dialog.
                        ConfigGUIUtils.showConfigStatusError(yearlyManualStatusLabel, "Fehler");
                    } finally {
                        yearlyBackupButton.setEnabled(true);
                        yearlyBackupButton.setText("Externes Backup erstellen");
                    }
                }
            }.execute();
        });
        ConfigFormRowBuilder.addRow(formPanel, gbc, yearlyManualLabel, yearlyManualValueLabel, yearlyBackupButton,
                yearlyManualStatusLabel);

        JLabel restoreLabel = ConfigGUIUtils.createConfigEntryLabel("Backup wiederherstellen");
        JLabel restoreStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
        JButton restoreBackupButton = UIUtils.createStandardAdminButton("Wiederherstellen", 150);
        // Restoring is handed to ConfigBackupPage with formPanel as parent; the status label of
        // this row is placed in the form but never set here.
        restoreBackupButton.addActionListener(e -> ConfigBackupPage.showSimpleBackupRestoreDialog(formPanel));
        JPanel restorePlaceholder = new JPanel();
        restorePlaceholder.setOpaque(false);
        restorePlaceholder.setPreferredSize(new Dimension(320, 36));
        ConfigFormRowBuilder.addRow(formPanel, gbc, restoreLabel, restorePlaceholder, restoreBackupButton, restoreStatusLabel);

        // The hint wraps at BACKUP_RESTORE_HINT_WRAP_PX pixels and spans all four columns, so it
        // reads as a note under the restore row.
        JLabel restoreTestHintLabel = new JLabel(
                "<html><body style='width:" + BACKUP_RESTORE_HINT_WRAP_PX + "px'><i>"
                        + "Standard: Schnelle Wiederherstellung im Alltag. "
                        + "Externes Backup auf Festplatte (mind. 1x/Jahr), Wiederherstellungstest dokumentieren."
                        + "</i></body></html>");
        restoreTestHintLabel.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
        restoreTestHintLabel.setForeground(Config.getAppLabelDisabledColor());
        restoreTestHintLabel.setToolTipText(
                "Sie können eine .sql von jedem Speicherort wählen (nicht nur dem konfigurierten Backup-Ordner). "
                        + "Externe Festplatte = externes Backup. ISO 27001: Wiederherstellungstest dokumentieren.");
        // The same span-then-reset sequence as the title: four columns with a 12-pixel bottom gap,
        // then back to single cells with the standard insets for the rows that follow.
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        gbc.insets = new java.awt.Insets(0, 0, 12, 0);
        formPanel.add(restoreTestHintLabel, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.gridy++;

        // The last two rows show the labels created earlier, which the worker callbacks update.
        ConfigFormRowBuilder.addLabelValueRow(formPanel, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Letztes Backup"), lastBackupInfoLabel);
        ConfigFormRowBuilder.addLabelValueRow(formPanel, gbc, ConfigGUIUtils.createConfigEntryLabel("Status"), backupStatusLabel);
    }

    /**
     * The path field is read-only; the path changes only through the chooser button, after a
     * confirmation, or through the reset button.
     */
    private void addBackupDirectoryRow(GridBagConstraints gbc) {
        JTextField backupPathField = new JTextField(BackupManager.getInstance().getBackupBasePath());
        ConfigGUIUtils.applyConfigInputSize(backupPathField);
        backupPathField.setEditable(false);
        backupPathField.setBackground(Config.getAppInputDisabledBgColor());
        JLabel backupPathStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
        JButton backupPathButton = ConfigGUIUtils.createConfigActionButton("Verzeichnis ändern");
        backupPathButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Backup-Verzeichnis auswählen");
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // The chooser opens at the current base path and accepts directories only.
            fileChooser.setCurrentDirectory(new File(BackupManager.getInstance().getBackupBasePath()));
            // Cancelling or closing the chooser leaves the path unchanged.
            if (fileChooser.showOpenDialog(formPanel) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            File selectedDir = fileChooser.getSelectedFile();
            String newPath = selectedDir.getAbsolutePath();
            int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                    "Möchten Sie das Backup-Verzeichnis auf '" + newPath + "' ändern?\n\n"
                            + "Alle zukünftigen Backups werden in diesem Verzeichnis gespeichert.",
                    "Backup-Verzeichnis ändern",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
            try {
                // The field is updated only after setBackupBasePath returns; if it throws, the old
                // path stays in the field and the error message is shown instead.
                BackupManager.getInstance().setBackupBasePath(newPath);
                backupPathField.setText(newPath);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Backup-Verzeichnis erfolgreich geändert!\n\nNeuer Pfad: " + newPath
                                + "\n\nDas Programm muss neu gestartet werden, damit die Änderung wirksam wird.",
                        "Verzeichnis geändert",
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Ändern des Backup-Verzeichnisses:\n" + ex.getMessage(),
                        "Fehler",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
        JButton backupPathResetButton = ConfigGUIUtils.createConfigActionButton("Standard");
        backupPathResetButton.addActionListener(e -> {
            int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                    "Möchten Sie das Backup-Verzeichnis auf den Standard-Pfad zurücksetzen?\n\n"
                            + "Standard: C:\\Cidaris\\Backups",
                    "Standard-Verzeichnis wiederherstellen",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
            try {
                // The configuration key is cleared and saved before BackupManager is reset, and
                // the field then shows whatever path BackupManager reports as its default; the
                // boolean result of saveProperties is not checked.
                Config.setValue("backup.base.path", null);
                Config.saveProperties();
                BackupManager.getInstance().setBackupBasePath(null);
                backupPathField.setText(BackupManager.getInstance().getBackupBasePath());
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Backup-Verzeichnis wurde auf den Standard-Pfad zurückgesetzt!\n\n"
                                + "Neuer Pfad: " + BackupManager.getInstance().getBackupBasePath()
                                + "\n\nDas Programm muss neu gestartet werden, damit die Änderung wirksam wird.",
                        "Standard wiederhergestellt",
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Zurücksetzen des Backup-Verzeichnisses:\n" + ex.getMessage(),
                        "Fehler",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
        // The change and reset buttons are stacked vertically, left-aligned, with a 6-pixel gap,
        // and fill the action cell of this row.
        JPanel backupPathButtonPanel = new JPanel();
        backupPathButtonPanel.setLayout(new BoxLayout(backupPathButtonPanel, BoxLayout.Y_AXIS));
        backupPathButtonPanel.setOpaque(false);
        backupPathButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        backupPathResetButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        backupPathButtonPanel.add(backupPathButton);
        backupPathButtonPanel.add(Box.createVerticalStrut(6));
        backupPathButtonPanel.add(backupPathResetButton);
        JLabel backupPathLabel = ConfigGUIUtils.createConfigEntryLabel("Backup-Verzeichnis");
        backupPathLabel.setToolTipText("Standardpfad: Schnelle Wiederherstellung. Externe Festplatte: Für externes Backup.");
        ConfigFormRowBuilder.addRow(formPanel, gbc, backupPathLabel, backupPathField, backupPathButtonPanel, backupPathStatusLabel);
    }

    /**
     * Adds two rows for the central register: an enable checkbox, and a path row whose choose and
     * clear buttons also set that checkbox.
     */
    private void addOnlineBackupDirectoryRow(GridBagConstraints gbc) {
        boolean onlineOn = BackupSettings.isOnlineCopyEnabled();
        JCheckBox onlineCheck = new JCheckBox();
        onlineCheck.setSelected(onlineOn);
        onlineCheck.setOpaque(false);
        onlineCheck.setToolTipText(
                "Gemeinsamer Ordner für alle PCs (NAS oder OneDrive). Gemappte Laufwerke werden als UNC gespeichert. "
                        + "Nur ein Rechner legt das Backup an, die anderen nutzen dasselbe Register.");

        JPanel onlineEnableWrap = new JPanel(new GridBagLayout());
        onlineEnableWrap.setOpaque(false);
        GridBagConstraints oew = new GridBagConstraints();
        oew.anchor = GridBagConstraints.WEST;
        onlineEnableWrap.add(onlineCheck, oew);
        onlineEnableWrap.setPreferredSize(new Dimension(320, 36));
        JLabel onlineEnableStatus = ConfigGUIUtils.createConfigStatusLabel();
        JPanel onlineEnableAction = new JPanel();
        onlineEnableAction.setOpaque(false);
        onlineEnableAction.setPreferredSize(new Dimension(1, 1));
        // The checkbox writes only BackupSettings and always reports "Gespeichert"; it does not
        // call Config.saveProperties itself.
        onlineCheck.addActionListener(e -> {
            BackupSettings.setOnlineCopyEnabled(onlineCheck.isSelected());
            ConfigGUIUtils.showConfigStatusSuccess(onlineEnableStatus, "Gespeichert");
        });
        ConfigFormRowBuilder.addRow(formPanel, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Zentrales Register"),
                onlineEnableWrap, onlineEnableAction, onlineEnableStatus);

        String currentOnline = BackupSettings.getOnlinePath();
        JTextField onlinePathField = new JTextField();
        ConfigGUIUtils.applyConfigInputSize(onlinePathField);
        onlinePathField.setEditable(false);
        onlinePathField.setBackground(Config.getAppInputDisabledBgColor());
        // The field text is set through ConfigBackupPage's helper rather than setText, both here
        // and after every change.
        ConfigBackupPage.applyCentralRegisterPathField(onlinePathField, currentOnline);
        JLabel onlinePathStatus = ConfigGUIUtils.createConfigStatusLabel();
        JButton onlinePathButton = ConfigGUIUtils.createConfigActionButton("Verzeichnis ändern");
        onlinePathButton.addActionListener(e -> {
            Optional<String> chosen = ConfigBackupPage.chooseCentralRegisterDirectory(
                    formPanel, BackupSettings.getOnlinePath());
            // An empty Optional means the user cancelled, and nothing is changed.
            if (chosen.isEmpty()) {
                return;
            }
            String newPath = chosen.get();
            // Choosing a path also enables the online copy and ticks the checkbox, so both rows
            // agree; the field is then refilled from BackupSettings, so it shows the path in its
            // stored form rather than as chosen.
            BackupSettings.setOnlinePath(newPath);
            BackupSettings.setOnlineCopyEnabled(true);
            onlineCheck.setSelected(true);
            ConfigBackupPage.applyCentralRegisterPathField(onlinePathField, BackupSettings.getOnlinePath());
            ConfigGUIUtils.showConfigStatusSuccess(onlinePathStatus, "Gespeichert");
        });
        JButton onlineClearButton = ConfigGUIUtils.createConfigActionButton("Leeren");
        onlineClearButton.addActionListener(e -> {
            // Clearing removes the path, disables the copy and unticks the checkbox, keeping the
            // two rows consistent in the other direction.
            BackupSettings.setOnlinePath(null);
            BackupSettings.setOnlineCopyEnabled(false);
            onlineCheck.setSelected(false);
            ConfigBackupPage.applyCentralRegisterPathField(onlinePathField, "");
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
        ConfigFormRowBuilder.addRow(formPanel, gbc, onlinePathLabel, onlinePathField, onlinePathButtons, onlinePathStatus);
    }

    /**
     * Adds the dump-program row: a read-only field, a "Datei wählen" button that stores an
     * absolute file path, and an "Auto" button that clears it.
     */
    private void addDumpToolPathRow(GridBagConstraints gbc) {
        JTextField toolField = new JTextField(BackupSettings.getDumpToolPath());
        // When no path is stored, the field shows the text from describeDumpTool() instead, so its
        // content is then a description, not a stored setting.
        if (toolField.getText().isBlank()) {
            toolField.setText(ServerDbDumpBackupStrategy.describeDumpTool());
        }
        ConfigGUIUtils.applyConfigInputSize(toolField);
        toolField.setEditable(false);
        toolField.setBackground(Config.getAppInputDisabledBgColor());
        toolField.setToolTipText("mysqldump oder mariadb-dump. Leer = automatische Suche, sonst JDBC-Fallback.");
        JLabel toolStatus = ConfigGUIUtils.createConfigStatusLabel();
        JButton toolBrowse = ConfigGUIUtils.createConfigActionButton("Datei wählen");
        toolBrowse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("mysqldump / mariadb-dump auswählen");
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (chooser.showOpenDialog(formPanel) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            String path = chooser.getSelectedFile().getAbsolutePath();
            // The stored value is the absolute path of the chosen file, and the field shows
            // exactly that path.
            BackupSettings.setDumpToolPath(path);
            toolField.setText(path);
            ConfigGUIUtils.showConfigStatusSuccess(toolStatus, "Gespeichert");
        });
        JButton toolClear = ConfigGUIUtils.createConfigActionButton("Auto");
        toolClear.addActionListener(e -> {
            // A null path returns to automatic selection; the field again shows describeDumpTool()
            // so that the user can see which tool will be used.
            BackupSettings.setDumpToolPath(null);
            toolField.setText(ServerDbDumpBackupStrategy.describeDumpTool());
            ConfigGUIUtils.showConfigStatusSuccess(toolStatus, "Automatisch");
        });
        JPanel toolButtons = new JPanel();
        toolButtons.setLayout(new BoxLayout(toolButtons, BoxLayout.Y_AXIS));
        toolButtons.setOpaque(false);
        toolBrowse.setAlignmentX(Component.LEFT_ALIGNMENT);
        toolClear.setAlignmentX(Component.LEFT_ALIGNMENT);
        toolButtons.add(toolBrowse);
        toolButtons.add(Box.createVerticalStrut(6));
        toolButtons.add(toolClear);
        ConfigFormRowBuilder.addRow(formPanel, gbc,
                ConfigGUIUtils.createConfigEntryLabel("Dump-Programm"), toolField, toolButtons, toolStatus);
    }

    /**
     * Escapes plain status text before it is wrapped in HTML, so '<' or '&' in a message cannot
     * become markup. '&' must be replaced first; otherwise the '&' of "&lt;" would be escaped
     * again. For example, "a<b & c" becomes "a&lt;b &amp; c". A null status is treated as empty.
     */
    private static void setBackupStatusLabelHtml(JLabel label, String plainText) {
        if (plainText == null) {
            plainText = "";
        }
        String escaped = plainText
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
        // The HTML body width makes long status text wrap at BACKUP_STATUS_HTML_WRAP_PX pixels
        // instead of stretching the value column.
        label.setText("<html><body style='width:" + BACKUP_STATUS_HTML_WRAP_PX + "px'>"
                + escaped + "</body></html>");
        // The tooltip carries the unescaped text, since it is plain text; for an empty status it
        // is set to null, which turns the tooltip off.
        label.setToolTipText(plainText.isEmpty() ? null : plainText);
    }
}
