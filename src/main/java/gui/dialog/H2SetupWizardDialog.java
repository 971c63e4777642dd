/*
 * Runs a modal three-step Swing wizard that moves the application from a MariaDB or MySQL server
 * database to H2. showDialog opens it only when the setup guard allows it and a server database is
 * active. The constructor captures the current server login, then builds the header, three card
 * panels and the footer. Back and Next call showStep, which swaps cards and refreshes buttons and
 * the progress indicator. Migration and readiness checks run in SwingWorkers whose done() methods
 * set the shared fields migrationCompleted, currentExportDir and lastReport on the event thread,
 * and performSwitch acts only on a ready lastReport.
 */
package gui.dialog;

import core.Config;
import core.db.migration.H2MigrationState;
import core.db.migration.H2SwitchReadinessChecker;
import core.db.migration.H2SwitchService;
import core.db.migration.MariaDbSetupGuard;
import core.db.migration.MariaDbToH2MigrationService;
import core.db.migration.MigrationCheckStatus;
import core.db.migration.MigrationExportPaths;
import core.db.migration.MigrationPreBackupHelper;
import core.db.migration.MigrationProgressListener;
import core.db.migration.MigrationResult;
import core.db.migration.MigrationSwitchCheckItem;
import core.db.migration.MigrationSwitchReport;
import core.db.migration.MigrationUserMessages;

import gui.component.ProgressIndicator;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import util.ConfigGUIUtils;
import util.UIUtils;

/**
 * Schritt-für-Schritt-Umschaltung MariaDB → H2.
 */
public class H2SetupWizardDialog extends JDialog {

    /**
     * Step indices also serve as progress-indicator positions for ProgressIndicator(3), and goBack
     * and showStep compare them numerically, so the order 0, 1, 2 must be kept.
     */
    private static final int STEP_PREPARE = 0;
    private static final int STEP_MIGRATION = 1;
    private static final int STEP_SWITCH = 2;

    /**
     * The cards are registered under the names "prepare", "migration" and "switch" in
     * buildStepPanels, and showStep selects them by those same strings, so a rename must change
     * both places.
     */
    private final CardLayout stepLayout = new CardLayout();
    private final JPanel stepPanel = new JPanel(stepLayout);
    private final ProgressIndicator progressIndicator = new ProgressIndicator(3);

    private final JButton backButton = new JButton("Zurück");
    private final JButton nextButton = new JButton("Weiter");
    private final JButton cancelButton = new JButton("Abbrechen");

    private final JLabel prepareInfoLabel = new JLabel(" ");

    /**
     * Shared by the progress listener, the migration task's done() and showStep; the last writer
     * wins, so the label shows only the most recent phase or result.
     */
    private final JLabel migrationStatusLabel = new JLabel(" ");
    private final JButton migrationStartButton = new JButton("Rückmigration starten");
    /**
     * Read-only display of the export directory; its text is set only by updateExportPathField.
     */
    private final JTextField exportPathField = new JTextField(40);

    private final JLabel switchSummaryLabel = new JLabel(" ");
    private final ChecklistTableModel checklistModel = new ChecklistTableModel();
    private final JButton switchButton = new JButton("Auf H2 umschalten");

    /**
     * Holds the index of the visible card; goBack and goNext branch on it.
     */
    private int currentStep = STEP_PREPARE;
    /**
     * Null until a successful migration, a readiness report or resolveExportDirectory supplies a
     * directory; updateExportPathField falls back to the base export path while it is null.
     */
    private Path currentExportDir;
    /**
     * Null until the first readiness check finishes; a failed check leaves the previous report in
     * place because get() throws before the assignment.
     */
    private MigrationSwitchReport lastReport;
    /**
     * Set to true only in the migration task's done() on success, and no line resets it, so it
     * stays true for the dialog's lifetime.
     */
    private boolean migrationCompleted;

    /** MariaDB-Zugangsdaten vor der Umschaltung – bleiben für Schritt 1–2 sichtbar. */
    private final String preservedMariaDbUser;
    private final String preservedMariaDbPassword;
    private final String preservedMariaDbTarget;

    private H2SetupWizardDialog(Window owner) {
        super(owner, "Assistent: Auf H2 umschalten", ModalityType.APPLICATION_MODAL);
        setMinimumSize(new Dimension(760, 560));
        setLocationRelativeTo(owner);

        getContentPane().setBackground(Config.getAppContentBgColor());
        setLayout(new BorderLayout(0, 12));

        // These reads must stay ahead of buildStepPanels, because the step builders pass these
        // final fields into the credentials panels and would see null if they were read later.
        // Example target: host db.local, port 3306, name app gives "db.local:3306/app".
        preservedMariaDbUser = core.Config.getDatabaseUser();
        preservedMariaDbPassword = core.Config.getDatabasePassword();
        preservedMariaDbTarget = core.Config.getDatabaseHost()
                + ":" + core.Config.getDatabasePort()
                + "/" + core.Config.getDatabaseName();

        add(buildHeader(), BorderLayout.NORTH);
        buildStepPanels();
        stepPanel.setBackground(Config.getAppContentBgColor());
        stepPanel.setBorder(new EmptyBorder(0, 16, 0, 16));
        add(stepPanel, BorderLayout.CENTER);
        add(buildFooter(), BorderLayout.SOUTH);

        // Starts on the first card, which also disables Back and sets the progress to (0, 0).
        showStep(STEP_PREPARE);
    }

    /**
     * Both guards must pass: the first-installation guard and an active server database. Otherwise
     * an information message is shown and nothing opens. Because the dialog is application-modal,
     * setVisible blocks the caller until dispose.
     */
    public static void showDialog(Window owner) {
        if (!MariaDbSetupGuard.isMariaDbFeatureAllowed()) {
            JOptionPane.showMessageDialog(owner,
                    "Der Umzug auf einen Server-Datenbank steht erst nach abgeschlossener Erstinstallation zur Verfügung.\n"
                            + "Bitte zuerst den Ersteinrichtungs-Assistenten abschliessen (lokaler Eigenbetrieb oder Verbindung zu bestehendem Server).",
                    "H2-Assistent",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (!Config.isServerDatabase()) {
            JOptionPane.showMessageDialog(owner,
                    "Aktuell db.type=h2 – für Server-nach-H2 zuerst auf MariaDB oder MySQL betreiben.",
                    "H2-Assistent",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        H2SetupWizardDialog dialog = new H2SetupWizardDialog(owner);
        // Explicit size of 800x600, which sits above the 760x560 minimum set in the constructor.
        dialog.setSize(800, 600);
        dialog.setVisible(true);
    }

    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout(0, 8));
        header.setBackground(Config.getAppContentBgColor());
        header.setBorder(new EmptyBorder(14, 16, 0, 16));

        JLabel title = new JLabel("MariaDB nach H2 (Schritt für Schritt)");
        title.setFont(Config.getAppFontH4());
        header.add(title, BorderLayout.NORTH);

        progressIndicator.setBorder(new EmptyBorder(8, 0, 4, 0));
        header.add(progressIndicator, BorderLayout.CENTER);

        // The fixed HTML width makes the JLabel wrap its text instead of widening the header.
        JLabel intro = new JLabel(
                "<html><div style='width:720px;color:#505050;font-size:11px'>"
                        + "(1) Voraussetzungen &nbsp;|&nbsp; (2) Rückmigration &nbsp;|&nbsp; (3) Prüfen und db.type=h2 speichern"
                        + "</div></html>");
        header.add(intro, BorderLayout.SOUTH);
        return header;
    }

    private void buildStepPanels() {
        stepPanel.add(buildPrepareStep(), "prepare");
        stepPanel.add(buildMigrationStep(), "migration");
        stepPanel.add(buildSwitchStep(), "switch");
    }

    private JPanel buildPrepareStep() {
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setBackground(Config.getAppContentBgColor());
        JLabel stepTitle = new JLabel("Voraussetzungen");
        stepTitle.setFont(Config.getAppFontH5());
        panel.add(stepTitle, BorderLayout.NORTH);

        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setBackground(Config.getAppContentBgColor());

        // Read once while the panel is built, so this text does not follow later config changes.
        // goNext re-reads the path itself and blocks when it is blank, and the placeholder is only
        // for display.
        String h2Path = Config.getResolvedProductionDatabasePath();
        if (h2Path == null || h2Path.isBlank()) {
            h2Path = "— nicht gesetzt —";
        }
        center.add(MigrationWizardUiHelper.createPreservedCredentialsPanel(
                "Bisherige MariaDB-Zugangsdaten",
                "Bitte sicher aufbewahren. Nach der Umschaltung auf H2 gelten wieder die lokalen H2-Zugangsdaten — "
                        + "die MariaDB-Daten benötigen Sie ggf. für Server-Zugriff oder Rückfall.",
                preservedMariaDbUser,
                preservedMariaDbPassword,
                "Server: " + preservedMariaDbTarget));
        center.add(Box.createVerticalStrut(12));

        prepareInfoLabel.setText("<html><div style='width:680px'><b>H2-Ziel (db.path):</b> " + h2Path + "<br><br>"
                + "Die Rückmigration exportiert MariaDB-Daten, sichert die H2-Datei und importiert aus dem Export nach "
                + "H2. MariaDB auf dem Server bleibt unverändert.</div></html>");
        prepareInfoLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        center.add(prepareInfoLabel);
        panel.add(center, BorderLayout.CENTER);
        return panel;
    }

    private JPanel buildMigrationStep() {
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setBackground(Config.getAppContentBgColor());
        JLabel stepTitle = new JLabel("Rückmigration");
        stepTitle.setFont(Config.getAppFontH5());
        panel.add(stepTitle, BorderLayout.NORTH);

        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setBackground(Config.getAppContentBgColor());

        center.add(MigrationWizardUiHelper.createPreservedCredentialsPanel(
                "Zur Aufbewahrung — bisherige MariaDB-Zugangsdaten",
                "Vor dem Start der Rückmigration: MariaDB-Benutzer und Passwort sicher notieren.",
                preservedMariaDbUser,
                preservedMariaDbPassword,
                "Server: " + preservedMariaDbTarget));
        center.add(Box.createVerticalStrut(12));

        // The base export path is resolved once at build time; the actual run directory appears
        // later in exportPathField on step 3.
        JLabel info = new JLabel("<html><div style='width:680px'>Export nach <b>"
                + MigrationExportPaths.getMigrationExportBasePath().toAbsolutePath()
                + "</b> (automatisch, ohne Dateiauswahl).</div></html>");
        info.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        center.add(info);
        panel.add(center, BorderLayout.CENTER);

        JPanel south = new JPanel(new BorderLayout(0, 8));
        south.setBackground(Config.getAppContentBgColor());
        migrationStatusLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        south.add(migrationStatusLabel, BorderLayout.NORTH);
        // The listener is attached once. The button is disabled while a run is in progress and is
        // re-enabled in done() whatever the outcome, so the migration can be retried.
        migrationStartButton.addActionListener(e -> startMigration());
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        btnRow.setBackground(Config.getAppContentBgColor());
        btnRow.add(migrationStartButton);
        south.add(btnRow, BorderLayout.SOUTH);
        panel.add(south, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel buildSwitchStep() {
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBackground(Config.getAppContentBgColor());
        JLabel stepTitle = new JLabel("Prüfen und dauerhaft umschalten");
        stepTitle.setFont(Config.getAppFontH5());
        panel.add(stepTitle, BorderLayout.NORTH);

        JPanel exportRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        exportRow.setBackground(Config.getAppContentBgColor());
        exportRow.add(new JLabel("Export (automatisch):"));
        exportPathField.setEditable(false);
        ConfigGUIUtils.applyConfigInputSize(exportPathField);
        exportRow.add(exportPathField);

        JTable table = new JTable(checklistModel);
        table.setRowHeight(26);
        // Column 0 is narrow and uses StatusCellRenderer, which expects the MigrationCheckStatus
        // value that the model returns for that column.
        table.getColumnModel().getColumn(0).setMaxWidth(72);
        table.getColumnModel().getColumn(0).setCellRenderer(new StatusCellRenderer());

        JPanel tableWrap = new JPanel(new BorderLayout(0, 8));
        tableWrap.setBackground(Config.getAppContentBgColor());
        tableWrap.add(exportRow, BorderLayout.NORTH);
        tableWrap.add(new JScrollPane(table), BorderLayout.CENTER);
        switchSummaryLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
        tableWrap.add(switchSummaryLabel, BorderLayout.SOUTH);
        panel.add(tableWrap, BorderLayout.CENTER);

        // Stays disabled until a readiness report says the switch is possible;
        // H2SwitchCheckBackgroundTask.done() is the only place that enables it from a report.
        switchButton.setEnabled(false);
        switchButton.addActionListener(e -> performSwitch());
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        btnRow.setBackground(Config.getAppContentBgColor());
        btnRow.add(switchButton);
        panel.add(btnRow, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel buildFooter() {
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        footer.setBackground(Config.getAppContentBgColor());
        footer.setBorder(new EmptyBorder(0, 16, 12, 16));

        backButton.addActionListener(e -> goBack());
        nextButton.addActionListener(e -> goNext());
        // Cancel only disposes the dialog; it makes no further call, so a migration that has
        // already run is not undone here.
        cancelButton.addActionListener(e -> dispose());

        footer.add(backButton);
        footer.add(nextButton);
        footer.add(cancelButton);
        return footer;
    }

    /**
     * The second progress argument equals step for every index used: 0 gives (0, 0), 1 gives (1,
     * 1) and 2 gives (2, 2). Back is enabled from step 1 onwards.
     */
    private void showStep(int step) {
        currentStep = step;
        progressIndicator.setProgress(step, step > 0 ? step : 0);
        backButton.setEnabled(step > 0);

        switch (step) {
            case STEP_PREPARE:
                stepLayout.show(stepPanel, "prepare");
                nextButton.setText("Weiter");
                nextButton.setEnabled(true);
                nextButton.setVisible(true);
                break;
            case STEP_MIGRATION:
                stepLayout.show(stepPanel, "migration");
                nextButton.setText("Weiter");
                // Next on the migration card depends on migrationCompleted, so coming back after a
                // successful run allows moving forward again at once.
                nextButton.setEnabled(migrationCompleted);
                nextButton.setVisible(true);
                migrationStatusLabel.setText(migrationCompleted ? "Rückmigration abgeschlossen."
                        : "Bitte Rückmigration starten.");
                break;
            case STEP_SWITCH:
                stepLayout.show(stepPanel, "switch");
                // Next is hidden on the last card, so the switch button is the only way forward
                // from here.
                nextButton.setVisible(false);
                // Each entry into step 3 resolves the export directory from the current value
                // (null if no migration succeeded in this dialog), shows it, and starts a fresh
                // readiness check.
                currentExportDir = H2MigrationState.resolveExportDirectory(currentExportDir);
                updateExportPathField();
                runSwitchChecks();
                break;
            default:
                break;
        }
    }

    private void goBack() {
        // Only moves one card back; the earlier step's state, such as migrationCompleted, is kept.
        if (currentStep > STEP_PREPARE) {
            showStep(currentStep - 1);
        }
    }

    private void goNext() {
        if (currentStep == STEP_PREPARE) {
            // The path is read live from Config rather than from the text built at construction.
            String h2Path = Config.getResolvedProductionDatabasePath();
            if (h2Path == null || h2Path.isBlank()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "H2-Zielpfad (db.path) ist nicht gesetzt.",
                        "Schritt 1",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            showStep(STEP_MIGRATION);
        } else if (currentStep == STEP_MIGRATION) {
            // This repeats the disabled Next button as a guard; there is no branch for the switch
            // step because Next is hidden there.
            if (!migrationCompleted) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Bitte zuerst die Rückmigration abschliessen.",
                        "Schritt 2",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            showStep(STEP_SWITCH);
        }
    }

    /**
     * A new worker is created for each click because a SwingWorker instance can execute only once.
     */
    private void startMigration() {
        migrationStartButton.setEnabled(false);
        migrationStatusLabel.setText("Rückmigration läuft…");
        new H2MigrationBackgroundTask().execute();
    }

    /**
     * UI-Fortschritts-Listener für die Hintergrund-Migration.
     */
    private final class H2MigrationUiListener implements MigrationProgressListener {

        /**
         * Callbacks arrive on the worker thread, so each label update is posted to the event
         * thread with invokeLater.
         */
        @Override
        public void onPhase(String phase) {
            SwingUtilities.invokeLater(() -> migrationStatusLabel.setText(phase));
        }

        @Override
        public void onTableProgress(String tableName, int currentTable, int totalTables) {
            // Example: table "orders" as table 3 of 12 shows "Tabelle 3/12: orders".
            SwingUtilities.invokeLater(() -> migrationStatusLabel.setText(
                    "Tabelle " + currentTable + "/" + totalTables + ": " + tableName));
        }

        @Override
        public void onDetail(String message) {
            SwingUtilities.invokeLater(() -> migrationStatusLabel.setText(message));
        }
    }

    /** Hintergrund-Task für die Rückmigration MariaDB → H2. */
    private final class H2MigrationBackgroundTask extends SwingWorker<MigrationResult, Void> {

        /**
         * Each task instance owns its own listener, and all of them write to the same status
         * label.
         */
        private final MigrationProgressListener listener = new H2MigrationUiListener();

        @Override
        protected MigrationResult doInBackground() {
            // Runs off the event thread and returns the service result unchanged; all UI work
            // waits for done().
            return MariaDbToH2MigrationService.runFullMigration(listener);
        }

        @Override
        protected void done() {
            // done() runs on the event thread. get() rethrows failures from doInBackground, and
            // those failures, including a null result, end in the catch block's generic message.
            migrationStartButton.setEnabled(true);
            try {
                MigrationResult result = get();
                if (result.isSuccess()) {
                    migrationCompleted = true;
                    // This directory becomes the starting point passed to resolveExportDirectory
                    // when step 3 is opened.
                    currentExportDir = result.getExportDirectory();
                    migrationStatusLabel.setForeground(new Color(0, 128, 0));
                    migrationStatusLabel.setText("Rückmigration erfolgreich.");
                    nextButton.setEnabled(true);
                    // Marks step 2 as complete (1, 2) before the user presses Next.
                    progressIndicator.setProgress(STEP_MIGRATION, STEP_MIGRATION + 1);
                    showPreBackupNoticeIfPresent(result);
                } else {
                    migrationStatusLabel.setForeground(Color.RED);
                    migrationStatusLabel
                            .setText(MigrationUserMessages.sanitizeResultMessageForUser(result.getMessage()));
                }
            } catch (Exception e) {
                migrationStatusLabel.setForeground(Color.RED);
                migrationStatusLabel.setText("Die Migration konnte nicht abgeschlossen werden.");
            }
        }
    }

    private void showPreBackupNoticeIfPresent(MigrationResult result) {
        // A null notice means there is nothing to report, and no dialog appears.
        String notice = MigrationPreBackupHelper.formatPostMigrationNotice(
                result.getPreMigrationBackupPath());
        if (notice != null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), notice, "Sicherungs-Backup",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private void updateExportPathField() {
        // Falls back to the base export path while no specific run directory is known.
        exportPathField.setText(currentExportDir != null
                ? currentExportDir.toAbsolutePath().toString()
                : MigrationExportPaths.getMigrationExportBasePath().toAbsolutePath().toString());
    }

    private void runSwitchChecks() {
        // The switch button is disabled and the table is cleared first, so rows and readiness from
        // an earlier check cannot be acted on while a new check runs.
        switchButton.setEnabled(false);
        switchSummaryLabel.setText("Prüfungen laufen…");
        checklistModel.setChecks(Collections.emptyList());
        new H2SwitchCheckBackgroundTask().execute();
    }

    /** Hintergrund-Task für die Umschalt-Checkliste (Readiness-Prüfung). */
    private final class H2SwitchCheckBackgroundTask extends SwingWorker<MigrationSwitchReport, Void> {

        @Override
        protected MigrationSwitchReport doInBackground() {
            // Reads currentExportDir when the background thread runs and lets the readiness
            // checker evaluate that directory.
            return H2SwitchReadinessChecker.evaluate(currentExportDir);
        }

        @Override
        protected void done() {
            try {
                lastReport = get();
                // A directory reported by the checker replaces the current one and is shown in the
                // field.
                if (lastReport.getExportDirectory() != null) {
                    currentExportDir = lastReport.getExportDirectory();
                    updateExportPathField();
                }
                checklistModel.setChecks(lastReport.getChecks());
                switchSummaryLabel.setText(lastReport.buildSummaryText());
                // Summary colour and switch button both follow isReadyForSwitch: green and enabled
                // when ready, dark red and disabled otherwise.
                switchSummaryLabel.setForeground(lastReport.isReadyForSwitch() ? new Color(0, 128, 0) : new Color(180, 0, 0));
                switchButton.setEnabled(lastReport.isReadyForSwitch());
            } catch (Exception e) {
                // On failure lastReport keeps its previous value, and the switch button stays
                // disabled from runSwitchChecks.
                switchSummaryLabel.setText("Die Migration konnte nicht abgeschlossen werden.");
                switchSummaryLabel.setForeground(Color.RED);
            }
        }
    }

    private void performSwitch() {
        // Checked again here because lastReport is null before the first check completes.
        if (lastReport == null || !lastReport.isReadyForSwitch()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Nicht alle Pflichtprüfungen bestanden.",
                    "Umschaltung",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "<html><body style='width:420px'><b>db.type=h2</b> dauerhaft speichern?<br><br>"
                        + "Cidaris muss danach <b>neu gestartet</b> werden.</body></html>",
                "Umschaltung bestätigen",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Only an explicit Yes continues; No or closing the confirmation returns without any
        // change.
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }
        switchButton.setEnabled(false);
        // The switch is applied synchronously on the event thread with the last report. On success
        // the dialog closes; on failure the button is re-enabled according to that report.
        H2SwitchService.SwitchResult result = H2SwitchService.applySwitchToH2(lastReport);
        if (result.isSuccess()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), result.getMessage(),
                    "Umschaltung gespeichert", JOptionPane.INFORMATION_MESSAGE);
            dispose();
        } else {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), result.getMessage(), "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            switchButton.setEnabled(lastReport.isReadyForSwitch());
        }
    }

    /**
     * Backs the checklist table with one row per MigrationSwitchCheckItem and three fixed columns:
     * status, title and detail.
     */
    private static final class ChecklistTableModel extends AbstractTableModel {

        private List<MigrationSwitchCheckItem> checks = Collections.emptyList();

        void setChecks(List<MigrationSwitchCheckItem> checks) {
            // A null list becomes an empty one so getRowCount never fails, and
            // fireTableDataChanged makes the JTable reload every row.
            this.checks = checks != null ? checks : Collections.emptyList();
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return checks.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            // Every column index above 1 is named "Details", which matches getValueAt.
            switch (column) {
            case 0:
                return "Status";
            case 1:
                return "Prüfung";
            default:
                return "Details";
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Column 0 returns the status enum itself for the renderer. Column 1 marks blocking
            // checks with " *", so a blocking title "Export" shows "Export *". Every other column
            // returns the detail text.
            MigrationSwitchCheckItem item = checks.get(row);
            switch (column) {
                case 0:
                    return item.getStatus();
                case 1:
                    return item.getTitle() + (item.isBlocking() ? " *" : "");
                default:
                    return item.getDetail();
            }
        }
    }

    private static final class StatusCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // The super call applies selection colours and the default text from value; the code
            // below replaces only the text and the colour for status values and leaves any other
            // value as rendered.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setHorizontalAlignment(CENTER);
            if (value instanceof MigrationCheckStatus) {
                MigrationCheckStatus status = (MigrationCheckStatus) value;
                String text;
                // PASS, FAIL, WARN and RUNNING get labels, and any other constant shows "—".
                switch (status) {
                    case PASS:
                        text = "OK";
                        break;
                    case FAIL:
                        text = "Fehler";
                        break;
                    case WARN:
                        text = "Hinweis";
                        break;
                    case RUNNING:
                        text = "…";
                        break;
                    default:
                        text = "—";
                        break;
                }
                setText(text);
                // The colour is changed only for unselected cells so the table's selection
                // foreground stays readable; RUNNING and all other statuses are drawn gray.
                if (!isSelected) {
                    Color color;
                    switch (status) {
                        case PASS:
                            color = new Color(0, 130, 0);
                            break;
                        case FAIL:
                            color = new Color(200, 0, 0);
                            break;
                        case WARN:
                            color = new Color(200, 120, 0);
                            break;
                        default:
                            color = Color.GRAY;
                    }
                    setForeground(color);
                }
            }
            return this;
        }
    }
}
