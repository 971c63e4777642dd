/*
 * Runs a modal four-step Swing wizard that moves the application's data from the current local H2
 * database onto a MariaDB or MySQL server. The steps show the H2 credentials being kept, then save
 * and test the target server settings, then run the migration in a background worker, then run
 * readiness checks and activate the server and restart. The steps share state through fields such
 * as currentStep, migrationCompleted, currentExportDir and lastReport. Next only moves forward
 * once the current step's condition holds: the target is saved and reachable, and the migration
 * has succeeded. Activation needs the latest report to be ready.
 */
package gui.dialog;

import core.Config;
import core.DatabasePathManager;
import core.ShutdownManager;
import core.db.DatabaseType;
import core.db.migration.H2ToMariaDbMigrationService;
import core.db.migration.MariaDbMigrationConnectionFactory;
import core.db.migration.MariaDbMigrationState;
import core.db.migration.MariaDbSetupGuard;
import core.db.migration.MariaDbSwitchReadinessChecker;
import core.db.migration.MariaDbSwitchService;
import core.db.migration.MariaDbTargetDataCleaner;
import core.db.migration.MigrationCheckStatus;
import core.db.migration.MigrationExportPaths;
import core.db.migration.MigrationH2CredentialPreserver;
import core.db.migration.MigrationPreBackupHelper;
import core.db.migration.MigrationProgressListener;
import core.db.migration.MigrationResult;
import core.db.migration.MigrationSwitchCheckItem;
import core.db.migration.MigrationSwitchReport;
import core.db.migration.MigrationUserMessages;
import core.db.relational.RelationalDatabaseProvider;

import gui.component.ProgressIndicator;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import util.ConfigGUIUtils;
import util.UIUtils;

/**
 * Schrittweiser Assistent: bisherige Zugangsdaten sichern → Zielserver (MariaDB/MySQL) → Migration → Aktivierung.
 */
public class MariaDbSetupWizardDialog extends JDialog {

    /**
     * Step indices are consecutive: goBack subtracts one, and showStep passes the index to the
     * four-segment progress indicator. Inserting or reordering steps means keeping these values
     * contiguous and matching the card order.
     */
    private static final int STEP_PRESERVED = 0;
    private static final int STEP_MARIADB_CONFIG = 1;
    private static final int STEP_MIGRATION = 2;
    private static final int STEP_SWITCH = 3;

    /**
     * Cards are registered under the names "preserved", "mariadb", "migration" and "switch" in
     * buildStepPanels. showStep selects them by those exact strings.
     */
    private final CardLayout stepLayout = new CardLayout();
    private final JPanel stepPanel = new JPanel(stepLayout);
    /**
     * One segment per step constant, so the count must match STEP_SWITCH + 1.
     */
    private final ProgressIndicator progressIndicator = new ProgressIndicator(4);

    private final JButton backButton = new JButton("Zurück");
    private final JButton nextButton = new JButton("Weiter");
    private final JButton cancelButton = new JButton("Abbrechen");

    /**
     * The item strings are compared literally in initializeMariaDbFields and
     * saveAndValidateTarget. Any selection other than "MySQL" is treated as MariaDB.
     */
    private final JComboBox<String> serverTypeCombo = new JComboBox<>(new String[]{"MariaDB", "MySQL"});
    private final JTextField hostField = new JTextField(24);
    private final JTextField portField = new JTextField(6);
    private final JTextField nameField = new JTextField(24);
    /**
     * Only the item "Ja" enables SSL when the target is saved. "Nein" and anything else mean off.
     */
    private final JComboBox<String> sslCombo = new JComboBox<>(new String[]{"Nein", "Ja"});
    private final JTextField userField = new JTextField(24);
    private final JPasswordField passwordField = new JPasswordField(24);
    private final JLabel configStatusLabel = new JLabel(" ");

    /**
     * updateMigrationTableProgress uses the phase to map table counts into a range of the overall
     * bar. Only EXPORT and IMPORT move that bar there; NONE, PREBACKUP and VALIDATE leave it where
     * it is.
     */
    private static final int MIGRATION_PHASE_NONE = -1;
    private static final int MIGRATION_PHASE_PREBACKUP = 0;
    private static final int MIGRATION_PHASE_EXPORT = 1;
    private static final int MIGRATION_PHASE_IMPORT = 2;
    private static final int MIGRATION_PHASE_VALIDATE = 3;

    private final JLabel migrationInfoLabel = new JLabel(" ");
    /**
     * A single-line, read-only field, so only the most recent message is visible at any time.
     */
    private final JTextField migrationLogField = new JTextField();
    private final JLabel migrationDataSummaryLabel = new JLabel(" ");
    private final JProgressBar migrationOverallProgressBar = createMigrationProgressBar();
    private final JProgressBar migrationStepProgressBar = createMigrationProgressBar();
    /**
     * An indeterminate bar used as a busy indicator in the footer. It is hidden until
     * setMigrationLoading(true) is called.
     */
    private final JProgressBar migrationLoadingSpinner = createMigrationLoadingSpinner();
    private final JLabel migrationEtaLabel = new JLabel(" ");
    private final JButton migrationStartButton = new JButton("Migration starten");
    /**
     * Button label states: START before a run and while pending, RUNNING after the worker's first
     * phase or table event, RETRY after a failure, DONE after success.
     */
    private static final String MIGRATION_BTN_START = "Migration starten";
    private static final String MIGRATION_BTN_RUNNING = "Migration läuft…";
    private static final String MIGRATION_BTN_RETRY = "Migration erneut starten";
    private static final String MIGRATION_BTN_DONE = "Migration abgeschlossen";

    private final JTextField exportPathField = new JTextField(40);
    private final JLabel switchSummaryLabel = new JLabel(" ");
    private final ChecklistTableModel checklistModel = new ChecklistTableModel();
    private final JButton switchButton = new JButton("Zielserver aktivieren");

    private int currentStep = STEP_PRESERVED;
    private int migrationPhase = MIGRATION_PHASE_NONE;
    private Path currentExportDir;
    private MigrationSwitchReport lastReport;
    /**
     * Set to true only in MigrationBackgroundTask.done on success, and cleared there on failure.
     * It gates Next on the migration step, disables Back there, and changes the cancel
     * confirmation text.
     */
    private boolean migrationCompleted;
    /**
     * Row counts from the last successful run. They are kept so that returning to the migration
     * step can rebuild the summary label without rerunning.
     */
    private Map<String, Long> lastImportedRowCounts = Collections.emptyMap();

    /**
     * H2 credentials and path are read once, in the constructor, before saveAndValidateTarget
     * writes any target settings. The first step therefore keeps showing the original values.
     */
    private final String preservedH2User;
    private final String preservedH2Password;
    private final String preservedH2Path;

    /**
     * migrationWorkStarted separates "pending" (button disabled, label still START) from "worker
     * is reporting". migrationInProgress blocks Back, Cancel and window close, and enables the ETA
     * computation.
     */
    private boolean migrationWorkStarted;
    private boolean migrationInProgress;
    /**
     * Wall-clock start of the current run. A value of 0 makes updateMigrationEta do nothing.
     */
    private long migrationStartedAtMillis;
    /**
     * A Swing timer fires on the event thread every second, so the ETA keeps ticking between
     * progress events. It is started and stopped only by startMigrationEtaDisplay and
     * stopMigrationEtaDisplay.
     */
    private final Timer migrationEtaTimer = new Timer(1000, e -> updateMigrationEta());

    /**
     * Private constructor, reached only through showDialog after its guards have passed.
     * Application modality blocks input to other windows until this dialog closes.
     */
    private MariaDbSetupWizardDialog(Window owner) {
        super(owner, "Assistent: Daten auf Server umziehen", Dialog.ModalityType.APPLICATION_MODAL);
        migrationEtaTimer.setRepeats(true);
        setMinimumSize(new Dimension(760, 560));
        setLocationRelativeTo(owner);
        getContentPane().setBackground(Config.getAppContentBgColor());
        setLayout(new BorderLayout(0, 12));

        preservedH2User = Config.getDatabaseUser();
        preservedH2Password = Config.getDatabasePassword();
        // Path preference: the path manager's current path, then the configured path, then a dash
        // shown as a placeholder when both are null or blank.
        String pathFromManager = DatabasePathManager.getCurrentDatabasePath();
        String path = (pathFromManager != null && !pathFromManager.isBlank())
                ? pathFromManager
                : Config.getDatabasePath();
        preservedH2Path = (path != null && !path.isBlank()) ? path : "—";
        // Hands the credentials read here to the preserver before any later step overwrites
        // configuration values.
        MigrationH2CredentialPreserver.capture(preservedH2User, preservedH2Password);

        add(buildHeader(), BorderLayout.NORTH);
        buildStepPanels();
        stepPanel.setBackground(Config.getAppContentBgColor());
        stepPanel.setBorder(new EmptyBorder(0, 16, 0, 16));
        add(stepPanel, BorderLayout.CENTER);
        add(buildFooter(), BorderLayout.SOUTH);

        // Fields are reset before the first card is shown, so only the server type carries over
        // from configuration.
        initializeMariaDbFields();
        showStep(STEP_PRESERVED);

        // Closing from the title bar goes through the same confirmation as the Cancel button. The
        // close is ignored while a migration is running.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                confirmCancelAndClose();
            }
        });
    }

    /**
     * Shows nothing but an information box when the feature guard refuses or a server database is
     * already configured. Otherwise it opens the wizard, and because the dialog is modal,
     * setVisible blocks until it is disposed.
     */
    public static void showDialog(Window owner) {
        if (!MariaDbSetupGuard.isMariaDbFeatureAllowed()) {
            JOptionPane.showMessageDialog(owner,
                    "Der Umzug auf einen Server-Datenbank steht erst nach abgeschlossener Erstinstallation zur Verfügung.\n"
                            + "Bitte zuerst den Ersteinrichtungs-Assistenten abschliessen (lokaler Eigenbetrieb oder Verbindung zu bestehendem Server).",
                    "Datenbank-Assistent", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (Config.isServerDatabase()) {
            JOptionPane.showMessageDialog(owner,
                    "Der Zielserver ist bereits aktiv — Assistent nicht erforderlich.",
                    "Datenbank-Assistent", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        MariaDbSetupWizardDialog dialog = new MariaDbSetupWizardDialog(owner);
        dialog.setSize(800, 600);
        dialog.setVisible(true);
    }

    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout(0, 8));
        header.setBackground(Config.getAppContentBgColor());
        header.setBorder(new EmptyBorder(14, 16, 0, 16));

        JLabel title = new JLabel("Daten auf den Server umziehen (Schritt für Schritt)");
        title.setFont(Config.getAppFontH4());
        title.setForeground(Config.getAppTextColor());
        header.add(title, BorderLayout.NORTH);

        progressIndicator.setBorder(new EmptyBorder(8, 0, 4, 0));
        header.add(progressIndicator, BorderLayout.CENTER);

        JLabel intro = new JLabel("<html><div style='width:720px;color:#505050;font-size:11px'>"
                + "(1) Bisherige Zugangsdaten &nbsp;|&nbsp; (2) Zielserver &nbsp;|&nbsp; (3) Migration &nbsp;|&nbsp; (4) Prüfen und aktivieren"
                + "</div></html>");
        header.add(intro, BorderLayout.SOUTH);
        return header;
    }

    /**
     * The card names here must match the ones used in showStep's stepLayout.show calls.
     */
    private void buildStepPanels() {
        stepPanel.add(buildPreservedStep(), "preserved");
        stepPanel.add(buildMariaDbConfigStep(), "mariadb");
        stepPanel.add(buildMigrationStep(), "migration");
        stepPanel.add(buildSwitchStep(), "switch");
    }

    private JPanel buildPreservedStep() {
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setBackground(Config.getAppContentBgColor());
        JLabel stepTitle = new JLabel("Bisherige Zugangsdaten");
        stepTitle.setFont(Config.getAppFontH5());
        panel.add(stepTitle, BorderLayout.NORTH);

        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setBackground(Config.getAppContentBgColor());
        // The operating mode line is chosen from the shared-database flag: multi-user network mode
        // when it is set, single-user local mode otherwise.
        center.add(MigrationWizardUiHelper.createPreservedCredentialsPanel(
                "Zur Aufbewahrung",
                "Bitte sicher aufbewahren (Notiz, Passwort-Manager). Nach der Aktivierung gelten die neuen "
                        + "Zugangsdaten auf der nächsten Seite — die bisherigen Daten benötigen Sie ggf. "
                        + "für Backup, Rückfall oder direkten Zugriff.",
                preservedH2User,
                preservedH2Password,
                "Datenbankpfad: " + preservedH2Path,
                Config.isSharedDatabaseEnabled() ? "Betriebsmodus: Mehrplatz (Netzwerk)" : "Betriebsmodus: Einzelplatz (lokal)"));

        JLabel hint = new JLabel("<html><div style='width:680px;color:#505050;font-size:11px'>"
                + "Mit &laquo;Weiter&raquo; zur Eingabe der Zugangsdaten für den Zielserver."
                + "</div></html>");
        hint.setBorder(new EmptyBorder(14, 0, 0, 0));
        center.add(hint);
        panel.add(center, BorderLayout.CENTER);
        return panel;
    }

    private JPanel buildMariaDbConfigStep() {
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setBackground(Config.getAppContentBgColor());
        JLabel stepTitle = new JLabel("Zugangsdaten des Zielservers");
        stepTitle.setFont(Config.getAppFontH5());
        panel.add(stepTitle, BorderLayout.NORTH);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(Config.getAppContentBgColor());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 4, 6, 8);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // row++ places the seven fields in grid rows 0 to 6, each with its label in column 0.
        int row = 0;
        addFormRow(form, gbc, row++, "Server-Typ", serverTypeCombo);
        addFormRow(form, gbc, row++, "Host", hostField);
        addFormRow(form, gbc, row++, "Port", portField);
        addFormRow(form, gbc, row++, "Datenbank", nameField);
        addFormRow(form, gbc, row++, "SSL", sslCombo);
        addFormRow(form, gbc, row++, "Benutzer", userField);
        addFormRow(form, gbc, row++, "Passwort", passwordField);

        ConfigGUIUtils.applyConfigInputSize(serverTypeCombo);
        ConfigGUIUtils.applyConfigInputSize(hostField);
        ConfigGUIUtils.applyConfigInputSize(portField);
        ConfigGUIUtils.applyConfigInputSize(nameField);
        ConfigGUIUtils.applyConfigInputSize(sslCombo);
        ConfigGUIUtils.applyConfigInputSize(userField);
        ConfigGUIUtils.applyConfigInputSize(passwordField);

        panel.add(form, BorderLayout.CENTER);
        configStatusLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        configStatusLabel.setBorder(new EmptyBorder(8, 0, 0, 0));
        panel.add(configStatusLabel, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel buildMigrationStep() {
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setBackground(Config.getAppContentBgColor());
        JLabel stepTitle = new JLabel("Datenmigration");
        stepTitle.setFont(Config.getAppFontH5());
        panel.add(stepTitle, BorderLayout.NORTH);

        // The export base path is resolved and written into the label once, when the panel is
        // built.
        migrationInfoLabel.setText("<html><div style='width:680px'>"
                + "Exportiert bestehende Daten nach <b>" + MigrationExportPaths.getMigrationExportBasePath().toAbsolutePath() + "</b> "
                + "und überträgt sie auf den Zielserver.<br>"
                + "Die bisherige Datenbank bleibt unverändert. Vorhandene Daten auf dem Zielserver werden entfernt und neu aufgebaut."
                + "</div></html>");
        migrationInfoLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));

        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setBackground(Config.getAppContentBgColor());
        center.add(migrationInfoLabel);
        panel.add(center, BorderLayout.CENTER);

        JPanel south = new JPanel();
        south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
        south.setBackground(Config.getAppContentBgColor());
        south.add(createMigrationProgressBlock("Gesamtfortschritt", migrationOverallProgressBar));
        migrationEtaLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
        migrationEtaLabel.setForeground(new Color(90, 90, 90));
        migrationEtaLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        migrationEtaLabel.setVisible(false);
        south.add(Box.createVerticalStrut(2));
        south.add(migrationEtaLabel);
        south.add(Box.createVerticalStrut(6));
        south.add(createMigrationProgressBlock("Aktueller Teilschritt", migrationStepProgressBar));
        south.add(Box.createVerticalStrut(8));
        south.add(createMigrationLogBlock());
        south.add(Box.createVerticalStrut(6));
        migrationDataSummaryLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
        migrationDataSummaryLabel.setForeground(new Color(80, 80, 80));
        migrationDataSummaryLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        migrationDataSummaryLabel.setVisible(false);
        south.add(migrationDataSummaryLabel);
        // Puts the bars, log, button and run flags into the "ready" state before the panel is
        // first shown.
        resetMigrationProgressBars();
        panel.add(south, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Static because it is called from field initializers. The maximum height is fixed so
     * BoxLayout stretches the bar only horizontally.
     */
    private static JProgressBar createMigrationProgressBar() {
        JProgressBar bar = new JProgressBar(0, 100);
        bar.setStringPainted(true);
        bar.setPreferredSize(new Dimension(640, 22));
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        return bar;
    }

    private static JProgressBar createMigrationLoadingSpinner() {
        JProgressBar spinner = new JProgressBar();
        spinner.setIndeterminate(true);
        spinner.setStringPainted(false);
        spinner.setPreferredSize(new Dimension(28, 28));
        spinner.setMaximumSize(new Dimension(28, 28));
        // The style client property is a look-and-feel hint. It has an effect only where the
        // installed look and feel reads it.
        spinner.putClientProperty("JProgressBar.style", "circular");
        spinner.setVisible(false);
        return spinner;
    }

    /**
     * Visibility changes alter the footer's FlowLayout, so the parent is revalidated and
     * repainted. The parent can be null only before buildFooter has added the spinner.
     */
    private void setMigrationLoading(boolean loading) {
        migrationLoadingSpinner.setVisible(loading);
        migrationLoadingSpinner.setIndeterminate(loading);
        Container parent = migrationLoadingSpinner.getParent();
        if (parent != null) {
            parent.revalidate();
            parent.repaint();
        }
    }

    /**
     * Back is enabled only past the first step, while no migration runs, and not on the migration
     * step after a success. Cancel is disabled for as long as a migration runs.
     */
    private void refreshBackButtonState() {
        boolean allowBack = currentStep > STEP_PRESERVED
                && !migrationInProgress
                && !(currentStep == STEP_MIGRATION && migrationCompleted);
        backButton.setEnabled(allowBack);
        cancelButton.setEnabled(!migrationInProgress);
    }

    /**
     * Returns silently while a migration runs, so neither Cancel nor the close box can abort the
     * worker. The message warns differently once the data has been migrated but not activated, and
     * only a Yes answer disposes the dialog.
     */
    private void confirmCancelAndClose() {
        if (migrationInProgress) {
            return;
        }
        String body;
        if (migrationCompleted) {
            body = "Die Migration war erfolgreich, der Zielserver ist aber noch nicht aktiviert.<br><br>"
                    + "Möchten Sie den Assistenten <b>wirklich abbrechen</b>? Cidaris verwendet "
                    + "weiterhin die lokale Datenbank.";
        } else {
            body = "Möchten Sie den Assistenten <b>wirklich abbrechen</b>?<br><br>"
                    + "Eine dauerhafte Umschaltung auf den Server erfolgt erst im letzten Schritt nach der Aktivierung.";
        }
        int choice = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "<html><body style='width:420px'>" + body + "</body></html>",
                "Assistent abbrechen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice == JOptionPane.YES_OPTION) {
            dispose();
        }
    }

    /** Vor Background-Start: Button sperren, Laufrad und Restdauer-Anzeige starten. */
    private void setMigrationPending() {
        // Cleared so that the next listener event switches the label to RUNNING exactly once.
        migrationWorkStarted = false;
        migrationInProgress = true;
        migrationStartedAtMillis = System.currentTimeMillis();
        refreshBackButtonState();
        setMigrationLoading(true);
        migrationStartButton.setEnabled(false);
        migrationStartButton.setText(MIGRATION_BTN_START);
        // The step bar stays indeterminate until the first phase or table event replaces it.
        migrationStepProgressBar.setIndeterminate(true);
        migrationStepProgressBar.setString("Migration starten…");
        startMigrationEtaDisplay();
    }

    /** Erstes echtes UI-Event bestätigt, dass der Worker-Thread aktiv ist. */
    private void activateMigrationRunningUi() {
        // Every phase and table event calls this. The flag makes the label change happen only on
        // the first one.
        if (migrationWorkStarted) {
            return;
        }
        migrationWorkStarted = true;
        migrationStartButton.setText(MIGRATION_BTN_RUNNING);
    }

    /**
     * The button stays disabled after success, so a completed migration cannot be started again
     * from this step.
     */
    private void setMigrationButtonCompleted() {
        migrationInProgress = false;
        stopMigrationEtaDisplay();
        refreshBackButtonState();
        setMigrationLoading(false);
        migrationStartButton.setEnabled(false);
        migrationStartButton.setText(MIGRATION_BTN_DONE);
    }

    /**
     * The button is re-enabled with a retry label, and the flags allow Back and Cancel again.
     */
    private void setMigrationButtonRetry() {
        migrationInProgress = false;
        stopMigrationEtaDisplay();
        refreshBackButtonState();
        setMigrationLoading(false);
        migrationStartButton.setEnabled(true);
        migrationStartButton.setText(MIGRATION_BTN_RETRY);
    }

    private JPanel createMigrationProgressBlock(String title, JProgressBar bar) {
        JPanel block = new JPanel();
        block.setLayout(new BoxLayout(block, BoxLayout.Y_AXIS));
        block.setBackground(Config.getAppContentBgColor());
        block.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel label = new JLabel(title);
        label.setFont(Config.getAppFont().deriveFont(Font.BOLD, 11f));
        label.setForeground(new Color(80, 80, 80));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        block.add(label);
        block.add(Box.createVerticalStrut(4));
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);
        block.add(bar);
        return block;
    }

    private JPanel createMigrationLogBlock() {
        JPanel block = new JPanel();
        block.setLayout(new BoxLayout(block, BoxLayout.Y_AXIS));
        block.setBackground(Config.getAppContentBgColor());
        block.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel label = new JLabel("Log");
        label.setFont(Config.getAppFont().deriveFont(Font.BOLD, 11f));
        label.setForeground(new Color(80, 80, 80));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        block.add(label);
        block.add(Box.createVerticalStrut(4));
        migrationLogField.setEditable(false);
        migrationLogField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        migrationLogField.setBackground(new Color(245, 245, 245));
        migrationLogField.setForeground(new Color(60, 60, 60));
        migrationLogField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 200, 200)),
                BorderFactory.createEmptyBorder(4, 6, 4, 6)));
        migrationLogField.setPreferredSize(new Dimension(640, 26));
        migrationLogField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
        migrationLogField.setAlignmentX(Component.LEFT_ALIGNMENT);
        block.add(migrationLogField);
        return block;
    }

    private void setMigrationLogLine(String message) {
        setMigrationLogLine(message, new Color(60, 60, 60));
    }

    private void setMigrationLogLine(String message, Color color) {
        // Each message replaces the previous one, prefixed with the local time as HH:mm:ss. Moving
        // the caret to the end keeps the tail of an over-long line visible.
        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        migrationLogField.setForeground(color);
        migrationLogField.setText("[" + time + "] " + message);
        migrationLogField.setCaretPosition(migrationLogField.getText().length());
    }

    /**
     * Called when the migration step is entered without a completed run, before every start, and
     * on failure. It clears the run flags, the phase, both bars, the log, the button and the
     * summary.
     */
    private void resetMigrationProgressBars() {
        stopMigrationEtaDisplay();
        migrationWorkStarted = false;
        migrationInProgress = false;
        migrationStartedAtMillis = 0L;
        refreshBackButtonState();
        migrationPhase = MIGRATION_PHASE_NONE;
        migrationOverallProgressBar.setIndeterminate(false);
        migrationOverallProgressBar.setValue(0);
        migrationOverallProgressBar.setString("0 %");
        migrationStepProgressBar.setIndeterminate(false);
        migrationStepProgressBar.setValue(0);
        migrationStepProgressBar.setString("Bereit");
        setMigrationLogLine("Bereit");
        setMigrationLoading(false);
        migrationStartButton.setEnabled(true);
        migrationStartButton.setText(MIGRATION_BTN_START);
        migrationDataSummaryLabel.setVisible(false);
        migrationDataSummaryLabel.setText(" ");
    }

    /**
     * Anchors on the overall bar, in percent: pre-backup 2, export tables 3 to 8, import start and
     * target reset 9, schema 10, import tables 20 to 85, validation 85. Success sets 100, and an
     * online-backup phase sets 5 directly.
     */
    private static final int OVERALL_PREBACKUP = 2;
    private static final int OVERALL_EXPORT_BEGIN = 3;
    private static final int OVERALL_EXPORT_DONE = 8;
    private static final int OVERALL_IMPORT_STEP_START = 9;
    private static final int OVERALL_IMPORT_RESET = 9;
    private static final int OVERALL_IMPORT_SCHEMA = 10;
    private static final int OVERALL_IMPORT_TABLES_BEGIN = 20;
    private static final int OVERALL_IMPORT_DONE = 85;

    /**
     * Maps free-text phase messages to bar states by substring, checked in this order, with the
     * first match winning. For example, "Schritt 2/3: Import" reaches the import branch and sets
     * overall to 9. A message that matches no branch changes neither bar nor phase.
     */
    private void updateMigrationProgressFromPhase(String phase) {
        if (phase.contains("Sicherungs-Backup")) {
            migrationPhase = MIGRATION_PHASE_PREBACKUP;
            setMigrationOverallProgress(OVERALL_PREBACKUP);
            migrationStepProgressBar.setIndeterminate(true);
            migrationStepProgressBar.setString("Sicherungs-Backup…");
        } else if (phase.contains("vorbereiten") || phase.contains("zurücksetzen") || phase.contains("leeren")) {
            migrationPhase = MIGRATION_PHASE_IMPORT;
            setMigrationOverallProgress(OVERALL_IMPORT_RESET);
            migrationStepProgressBar.setIndeterminate(true);
            migrationStepProgressBar.setString("Zieldatenbank vorbereiten…");
        } else if (phase.contains("Tabellenstruktur") || phase.contains("Schema prüfen")
                || phase.contains("Schema erstellen")) {
            migrationPhase = MIGRATION_PHASE_IMPORT;
            setMigrationOverallProgress(OVERALL_IMPORT_SCHEMA);
            migrationStepProgressBar.setIndeterminate(true);
            migrationStepProgressBar.setString("Schema anlegen…");
        } else if (phase.contains("Schritt 1/3") || phase.toLowerCase().contains("exportieren")) {
            migrationPhase = MIGRATION_PHASE_EXPORT;
            migrationStepProgressBar.setIndeterminate(true);
            migrationStepProgressBar.setString("Export starten…");
            setMigrationOverallProgress(OVERALL_EXPORT_BEGIN);
        } else if (phase.contains("Online-Sicherungskopie") || phase.contains("Online-Backup")) {
            migrationStepProgressBar.setIndeterminate(false);
            migrationStepProgressBar.setValue(8);
            migrationStepProgressBar.setString("Online-Backup erstellt");
            setMigrationOverallProgress(5);
        } else if (phase.contains("Schritt 2/3") || phase.toLowerCase().contains("import")) {
            migrationPhase = MIGRATION_PHASE_IMPORT;
            migrationStepProgressBar.setIndeterminate(true);
            migrationStepProgressBar.setString("Import starten…");
            setMigrationOverallProgress(OVERALL_IMPORT_STEP_START);
        } else if (phase.contains("Schritt 3/3") || phase.toLowerCase().contains("validieren")) {
            migrationPhase = MIGRATION_PHASE_VALIDATE;
            migrationStepProgressBar.setIndeterminate(true);
            migrationStepProgressBar.setString("Validierung…");
            setMigrationOverallProgress(OVERALL_IMPORT_DONE);
        }
    }

    private static String formatTableCountProgress(int currentTable, int totalTables) {
        return currentTable + " von " + totalTables;
    }

    /**
     * Example: export phase, table 3 of 12, gives step 25 and overall 3 + round(5 × 0.25) = 4.
     * Import phase, table 6 of 8, gives step 75 and overall 20 + round(65 × 0.75) = 69. Totals of
     * zero or less are ignored to avoid dividing by zero.
     */
    private void updateMigrationTableProgress(int currentTable, int totalTables) {
        if (totalTables <= 0) {
            return;
        }
        migrationStepProgressBar.setIndeterminate(false);
        int stepPercent = (int) Math.round(100.0 * currentTable / totalTables);
        migrationStepProgressBar.setValue(stepPercent);
        migrationStepProgressBar.setString(formatTableCountProgress(currentTable, totalTables));

        int overallPercent;
        switch (migrationPhase) {
            case MIGRATION_PHASE_EXPORT:
                overallPercent = OVERALL_EXPORT_BEGIN
                        + (int) Math.round((OVERALL_EXPORT_DONE - OVERALL_EXPORT_BEGIN) * (stepPercent / 100.0));
                break;
            case MIGRATION_PHASE_IMPORT:
                overallPercent = OVERALL_IMPORT_TABLES_BEGIN
                        + (int) Math.round((OVERALL_IMPORT_DONE - OVERALL_IMPORT_TABLES_BEGIN) * (stepPercent / 100.0));
                break;
            default:
                overallPercent = migrationOverallProgressBar.getValue();
                break;
        }
        if (migrationPhase == MIGRATION_PHASE_EXPORT || migrationPhase == MIGRATION_PHASE_IMPORT) {
            // Capped at 84, so table progress never reaches the validation anchor of 85. Other
            // phases skip this update entirely.
            setMigrationOverallProgress(Math.min(overallPercent, OVERALL_IMPORT_DONE - 1));
        }
    }

    /**
     * Clamps the value to 0 to 100 and recomputes the ETA straight away instead of waiting for the
     * next timer tick.
     */
    private void setMigrationOverallProgress(int percent) {
        migrationOverallProgressBar.setIndeterminate(false);
        int clamped = Math.max(0, Math.min(100, percent));
        migrationOverallProgressBar.setValue(clamped);
        migrationOverallProgressBar.setString(clamped + " %");
        updateMigrationEta();
    }

    private void startMigrationEtaDisplay() {
        migrationEtaLabel.setVisible(true);
        updateMigrationEta();
        migrationEtaTimer.start();
    }

    private void stopMigrationEtaDisplay() {
        migrationEtaTimer.stop();
        migrationEtaLabel.setVisible(false);
        migrationEtaLabel.setText(" ");
    }

    /**
     * The total time is extrapolated linearly from the elapsed time and the percentage. Example:
     * at 40% after 60 s, the total is 150 000 ms and the remaining time is 90 000 ms, shown as "1
     * Min. 30 Sek.". Below 5% or under 3 s it shows a placeholder; at 95% or more, "almost done".
     */
    private void updateMigrationEta() {
        if (!migrationInProgress || migrationStartedAtMillis <= 0L) {
            return;
        }
        int percent = migrationOverallProgressBar.getValue();
        long elapsedMs = System.currentTimeMillis() - migrationStartedAtMillis;
        if (percent >= 95) {
            migrationEtaLabel.setText("Geschätzte Restdauer: fast fertig");
            return;
        }
        if (percent < 5 || elapsedMs < 3000L) {
            migrationEtaLabel.setText("Geschätzte Restdauer: wird berechnet…");
            return;
        }
        long totalEstimateMs = Math.round(elapsedMs / (percent / 100.0));
        // The remainder never drops below one second, even when the estimate has already been
        // overrun.
        long remainingMs = Math.max(1000L, totalEstimateMs - elapsedMs);
        migrationEtaLabel.setText("Geschätzte Restdauer: ca. " + formatDurationGerman(remainingMs));
    }

    /**
     * Rounds to whole seconds, with a minimum of 1. Examples: 45 000 ms gives "45 Sek."; 90 000 ms
     * gives "1 Min. 30 Sek."; 725 000 ms is 12 minutes, so the seconds are dropped and it gives
     * "12 Min."; 3 900 000 ms gives "1 Std. 5 Min.".
     */
    private static String formatDurationGerman(long millis) {
        long secs = Math.max(1L, Math.round(millis / 1000.0));
        if (secs < 60) {
            return secs + " Sek.";
        }
        long mins = secs / 60;
        if (mins < 60) {
            long remSecs = secs % 60;
            if (remSecs == 0 || mins >= 10) {
                return mins + " Min.";
            }
            return mins + " Min. " + remSecs + " Sek.";
        }
        long hours = mins / 60;
        long remMins = mins % 60;
        if (remMins == 0) {
            return hours + " Std.";
        }
        return hours + " Std. " + remMins + " Min.";
    }

    /**
     * A null or empty map yields the "no tables" text. Otherwise it counts tables with at least
     * one row and sums all rows; for example, counts {10, 0, 5} give "2 Tabellen mit Daten, 15
     * Datensätze …".
     */
    private static String formatMigrationDataSummary(Map<String, Long> rowCounts) {
        if (rowCounts == null || rowCounts.isEmpty()) {
            return "Keine Tabellen importiert";
        }
        long totalRows = rowCounts.values().stream().mapToLong(Long::longValue).sum();
        long tablesWithData = rowCounts.values().stream().filter(c -> c > 0).count();
        return tablesWithData + " Tabellen mit Daten, " + totalRows + " Datensätze auf den Zielserver übernommen";
    }

    private void showMigrationDataSummary(MigrationResult result) {
        Map<String, Long> rowCounts = result.getRowCounts();
        long totalRows = rowCounts.values().stream().mapToLong(Long::longValue).sum();
        String summary = formatMigrationDataSummary(rowCounts);
        migrationDataSummaryLabel.setText(summary);
        // Green when any row was transferred, red when the total is zero.
        migrationDataSummaryLabel.setForeground(totalRows > 0 ? new Color(0, 128, 0) : new Color(180, 0, 0));
        migrationDataSummaryLabel.setVisible(true);
    }

    /**
     * On failure only the step bar's text changes; the overall bar keeps whatever value it last
     * had.
     */
    private void finishMigrationProgressBars(boolean success) {
        migrationStepProgressBar.setIndeterminate(false);
        if (success) {
            setMigrationOverallProgress(100);
            migrationStepProgressBar.setValue(100);
            migrationStepProgressBar.setString("Abgeschlossen");
            migrationEtaLabel.setText("Geschätzte Restdauer: abgeschlossen");
        } else {
            migrationStepProgressBar.setString("Fehler");
        }
    }

    private JPanel buildSwitchStep() {
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBackground(Config.getAppContentBgColor());
        JLabel stepTitle = new JLabel("Prüfen und aktivieren");
        stepTitle.setFont(Config.getAppFontH5());
        panel.add(stepTitle, BorderLayout.NORTH);

        JPanel exportRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        exportRow.setBackground(Config.getAppContentBgColor());
        exportRow.add(new JLabel("Export (automatisch):"));
        exportPathField.setEditable(false);
        exportPathField.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
        ConfigGUIUtils.applyConfigInputSize(exportPathField);
        exportRow.add(exportPathField);

        JTable table = new JTable(checklistModel);
        table.setRowHeight(26);
        // Column 0 holds MigrationCheckStatus values, which StatusCellRenderer turns into short
        // coloured labels.
        table.getColumnModel().getColumn(0).setMaxWidth(72);
        table.getColumnModel().getColumn(0).setCellRenderer(new StatusCellRenderer());

        JPanel tableWrap = new JPanel(new BorderLayout(0, 8));
        tableWrap.setBackground(Config.getAppContentBgColor());
        tableWrap.add(exportRow, BorderLayout.NORTH);
        tableWrap.add(new JScrollPane(table), BorderLayout.CENTER);

        switchSummaryLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
        tableWrap.add(switchSummaryLabel, BorderLayout.SOUTH);
        panel.add(tableWrap, BorderLayout.CENTER);
        return panel;
    }

    /**
     * The left side holds the step-specific actions (spinner, migration start, activation), which
     * refreshFooterLeftButtons shows and hides. The right side holds the navigation buttons.
     */
    private JPanel buildFooter() {
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(Config.getAppContentBgColor());
        footer.setBorder(new EmptyBorder(0, 16, 12, 16));

        // Starts hidden and disabled. Only the switch step shows it, and only a ready report
        // enables it.
        switchButton.setEnabled(false);
        switchButton.setVisible(false);
        switchButton.addActionListener(e -> performSwitch());

        migrationStartButton.setVisible(false);
        migrationStartButton.addActionListener(e -> startMigration());

        migrationLoadingSpinner.setVisible(false);

        JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        leftButtons.setBackground(Config.getAppContentBgColor());
        leftButtons.add(migrationLoadingSpinner);
        leftButtons.add(migrationStartButton);
        leftButtons.add(switchButton);
        footer.add(leftButtons, BorderLayout.WEST);

        JPanel rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        rightButtons.setBackground(Config.getAppContentBgColor());
        backButton.addActionListener(e -> goBack());
        nextButton.addActionListener(e -> goNext());
        cancelButton.addActionListener(e -> confirmCancelAndClose());
        rightButtons.add(backButton);
        rightButtons.add(nextButton);
        rightButtons.add(cancelButton);
        footer.add(rightButtons, BorderLayout.EAST);
        return footer;
    }

    /**
     * Mutates the shared constraints object. The label column gets weight 0 and the field column
     * weight 1, so fields absorb the extra width.
     */
    private void addFormRow(JPanel form, GridBagConstraints gbc, int row, String label, JComponent field) {
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        form.add(new JLabel(label + ":"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        form.add(field, gbc);
    }

    /**
     * Only the server type is taken from configuration. Host, port, name, user and password start
     * empty each time the wizard opens.
     */
    private void initializeMariaDbFields() {
        DatabaseType targetType = Config.getMigrationTargetDatabaseType();
        serverTypeCombo.setSelectedItem(targetType == DatabaseType.MYSQL ? "MySQL" : "MariaDB");
        hostField.setText("");
        portField.setText("");
        nameField.setText("");
        sslCombo.setSelectedItem("Nein");
        userField.setText("");
        passwordField.setText("");
    }

    /**
     * Records the step, updates the indicator, recomputes Back and Cancel, and clears any status
     * text from the config step. Re-entering the migration step restores either the finished view
     * or a fresh ready state. Entering the switch step reruns the readiness checks every time.
     */
    private void showStep(int step) {
        currentStep = step;
        progressIndicator.setProgress(step, step > STEP_PRESERVED ? step : 0);
        refreshBackButtonState();
        configStatusLabel.setText(" ");

        switch (step) {
            case STEP_PRESERVED:
                stepLayout.show(stepPanel, "preserved");
                nextButton.setText("Weiter");
                nextButton.setEnabled(true);
                break;
            case STEP_MARIADB_CONFIG:
                stepLayout.show(stepPanel, "mariadb");
                nextButton.setText("Weiter");
                nextButton.setEnabled(true);
                break;
            case STEP_MIGRATION:
                stepLayout.show(stepPanel, "migration");
                nextButton.setText("Weiter");
                // Next stays disabled on this step until a run has succeeded.
                nextButton.setEnabled(migrationCompleted);
                if (migrationCompleted) {
                    finishMigrationProgressBars(true);
                    setMigrationButtonCompleted();
                    if (!lastImportedRowCounts.isEmpty()) {
                        migrationDataSummaryLabel.setText(formatMigrationDataSummary(lastImportedRowCounts));
                        long totalRows = lastImportedRowCounts.values().stream().mapToLong(Long::longValue).sum();
                        migrationDataSummaryLabel.setForeground(
                                totalRows > 0 ? new Color(0, 128, 0) : new Color(180, 0, 0));
                        migrationDataSummaryLabel.setVisible(true);
                    }
                    setMigrationLogLine("Migration abgeschlossen — mit «Weiter» fortfahren.",
                            new Color(0, 128, 0));
                } else {
                    // Also clears a retry state left by an earlier failed run.
                    resetMigrationProgressBars();
                }
                break;
            case STEP_SWITCH:
                stepLayout.show(stepPanel, "switch");
                // Next is hidden on the last step; activation happens only through the switch
                // button. It is made visible again below for every other step.
                nextButton.setVisible(false);
                // The resolver receives the directory from the last successful run, which may be
                // null when nothing was stored.
                currentExportDir = MariaDbMigrationState.resolveExportDirectory(currentExportDir);
                updateExportPathField();
                runSwitchChecks();
                break;
            default:
                break;
        }

        refreshFooterLeftButtons(step);

        if (step != STEP_SWITCH) {
            nextButton.setVisible(true);
        }
    }

    /**
     * Hiding the spinner outside the migration step keeps it from lingering in the shared footer
     * panel.
     */
    private void refreshFooterLeftButtons(int step) {
        boolean migrationStep = step == STEP_MIGRATION;
        migrationStartButton.setVisible(migrationStep);
        switchButton.setVisible(step == STEP_SWITCH);
        if (!migrationStep) {
            migrationLoadingSpinner.setVisible(false);
        }
    }

    /**
     * Moves back one step. Going back from the switch step lands on the migration step, which then
     * shows the completed state with Back disabled.
     */
    private void goBack() {
        if (currentStep > STEP_PRESERVED) {
            showStep(currentStep - 1);
        }
    }

    /**
     * The config step only advances after saving and validating. The migration step needs a
     * completed run. The switch step has no branch because Next is hidden there.
     */
    private void goNext() {
        if (currentStep == STEP_PRESERVED) {
            showStep(STEP_MARIADB_CONFIG);
        } else if (currentStep == STEP_MARIADB_CONFIG) {
            if (!saveAndValidateTarget()) {
                return;
            }
            showStep(STEP_MIGRATION);
        } else if (currentStep == STEP_MIGRATION) {
            if (!migrationCompleted) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Bitte zuerst die Migration abschliessen.", "Migration",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            showStep(STEP_SWITCH);
        }
    }

    /**
     * Runs on the calling thread in this order: required fields, numeric port, write config,
     * capture H2 credentials, store target credentials, save, validate target config, connection
     * test. Every failure shows red text, re-enables Next and returns false. Values are saved
     * before the connection test, so a failed test still leaves them in the configuration.
     */
    private boolean saveAndValidateTarget() {
        configStatusLabel.setForeground(Color.GRAY);
        configStatusLabel.setText("Speichere und prüfe Verbindung…");
        nextButton.setEnabled(false);

        String host = hostField.getText().trim();
        String portText = portField.getText().trim();
        String name = nameField.getText().trim();
        String user = userField.getText().trim();
        // The password is taken as typed. It is the only field not trimmed, and it must still be
        // non-empty.
        String password = new String(passwordField.getPassword());
        boolean ssl = "Ja".equals(sslCombo.getSelectedItem());

        if (host.isEmpty() || portText.isEmpty() || name.isEmpty() || user.isEmpty() || password.isEmpty()) {
            configStatusLabel.setForeground(Color.RED);
            configStatusLabel.setText("Host, Port, Datenbank, Benutzer und Passwort sind Pflichtfelder.");
            nextButton.setEnabled(true);
            return false;
        }

        int port;
        try {
            // Input is already trimmed, so " 3306 " parses. Text such as "33a6" throws here and is
            // reported as a non-number.
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            configStatusLabel.setForeground(Color.RED);
            configStatusLabel.setText("Port muss eine Zahl sein.");
            nextButton.setEnabled(true);
            return false;
        }

        DatabaseType targetType = "MySQL".equals(serverTypeCombo.getSelectedItem())
                ? DatabaseType.MYSQL
                : DatabaseType.MARIADB;
        Config.setMigrationTargetDatabaseType(targetType);
        Config.setValue("db.host", host);
        Config.setValue("db.port", String.valueOf(port));
        Config.setValue("db.name", name);
        Config.setValue("db.ssl.enabled", ssl ? "true" : "false");
        // Certificate verification is switched on together with SSL. When SSL is off, this key is
        // not written at all.
        if (ssl) {
            Config.setValue("db.ssl.verifyServerCertificate", "true");
        }
        MigrationH2CredentialPreserver.capture(preservedH2User, preservedH2Password);
        Config.setMariaDbMigrationTargetCredentials(user, password);

        // If saving the properties fails, the method stops before any connection is attempted.
        if (!Config.saveProperties()) {
            configStatusLabel.setForeground(Color.RED);
            configStatusLabel.setText("Konfiguration konnte nicht gespeichert werden.");
            nextButton.setEnabled(true);
            return false;
        }

        // Runs only after a successful save, and before the target checks begin.
        MigrationH2CredentialPreserver.ensureH2CredentialsActive();

        try {
            MariaDbMigrationConnectionFactory.validateMariaDbTargetConfig();
        } catch (SQLException e) {
            configStatusLabel.setForeground(Color.RED);
            configStatusLabel.setText(MigrationUserMessages.targetCheckFailure(e));
            nextButton.setEnabled(true);
            return false;
        }

        String ping = RelationalDatabaseProvider.forType(targetType)
                .testConnectionWithCredentials(host, port, name, user, password, ssl, ssl);
        // Success is signalled by the "SUCCESS|" prefix in the returned text. Any other text is
        // turned into a user message together with the SSL flag.
        if (!ping.startsWith("SUCCESS|")) {
            configStatusLabel.setForeground(Color.RED);
            configStatusLabel.setText(MigrationUserMessages.connectionTestFailure(ping, ssl));
            nextButton.setEnabled(true);
            return false;
        }

        configStatusLabel.setForeground(new Color(0, 128, 0));
        configStatusLabel.setText("Konfiguration gespeichert — Verbindung zum Zielserver OK.");
        nextButton.setEnabled(true);
        return true;
    }

    /**
     * Returns true when the target has none of the application's objects, or when the user
     * confirms deleting them. A SQL failure during validation or inspection shows an error box and
     * returns false, so the migration is not started.
     */
    private boolean confirmMariaDbWipeIfNeeded() {
        try {
            MariaDbMigrationConnectionFactory.validateMariaDbTargetConfig();
            MariaDbTargetDataCleaner.TargetState state = MariaDbTargetDataCleaner.inspectTarget();
            if (!state.hasCidarisObjects()) {
                return true;
            }
            int choice = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                    "Die Zieldatenbank enthält bereits Daten.\n\nAlles löschen und neu importieren?",
                    "Zielserver",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            return choice == JOptionPane.OK_OPTION;
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    MigrationUserMessages.targetCheckFailure(e),
                    "Migration", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * The target check and wipe confirmation run first. The reset must come before
     * setMigrationPending because the reset clears migrationInProgress and the pending step sets
     * it again. The worker is started last.
     */
    private void startMigration() {
        if (!confirmMariaDbWipeIfNeeded()) {
            return;
        }
        resetMigrationProgressBars();
        setMigrationPending();
        setMigrationLogLine("Migration starten…");
        new MigrationBackgroundTask().execute();
    }

    /**
     * Callbacks arrive on the worker thread and are forwarded to the event thread with
     * invokeLater, so Swing components are touched only there. Phase and table events switch the
     * button to RUNNING; detail messages only replace the log line.
     */
    private final class MigrationUiListener implements MigrationProgressListener {
        @Override
        public void onPhase(String phase) {
            SwingUtilities.invokeLater(() -> {
                activateMigrationRunningUi();
                setMigrationLogLine(phase);
                updateMigrationProgressFromPhase(phase);
            });
        }

        @Override
        public void onTableProgress(String tableName, int currentTable, int totalTables) {
            SwingUtilities.invokeLater(() -> {
                activateMigrationRunningUi();
                setMigrationLogLine(formatTableCountProgress(currentTable, totalTables));
                updateMigrationTableProgress(currentTable, totalTables);
            });
        }

        @Override
        public void onDetail(String message) {
            SwingUtilities.invokeLater(() -> setMigrationLogLine(message));
        }
    }

    /**
     * doInBackground runs the full migration off the event thread; done runs on the event thread
     * once it has finished.
     */
    private final class MigrationBackgroundTask extends SwingWorker<MigrationResult, Void> {
        private final MigrationProgressListener listener = new MigrationUiListener();

        @Override
        protected MigrationResult doInBackground() {
            return H2ToMariaDbMigrationService.runFullMigration(listener);
        }

        @Override
        protected void done() {
            try {
                // get rethrows any exception from doInBackground, wrapped, which lands in the
                // catch block below.
                MigrationResult result = get();
                if (result.isSuccess()) {
                    // On success the flags, row counts and export directory are stored for the
                    // later steps, the bars are finished, and Next is enabled. A run that finishes
                    // but transfers zero rows still counts as completed, but additionally shows a
                    // warning.
                    migrationCompleted = true;
                    lastImportedRowCounts = result.getRowCounts();
                    currentExportDir = result.getExportDirectory();
                    finishMigrationProgressBars(true);
                    setMigrationButtonCompleted();
                    showMigrationDataSummary(result);
                    long totalRows = lastImportedRowCounts.values().stream().mapToLong(Long::longValue).sum();
                    setMigrationLogLine(formatMigrationDataSummary(lastImportedRowCounts),
                            totalRows > 0 ? new Color(0, 128, 0) : new Color(180, 0, 0));
                    nextButton.setEnabled(true);
                    // Marks progress on the migration segment with the completed value 3.
                    progressIndicator.setProgress(STEP_MIGRATION, 3);
                    showPreBackupNoticeIfPresent(result);
                    if (totalRows == 0) {
                        JOptionPane.showMessageDialog(MariaDbSetupWizardDialog.this,
                                "<html><body style='width:420px'>Die Migration wurde ohne Fehler beendet, "
                                        + "aber es wurden <b>keine Datensätze</b> übernommen.<br><br>"
                                        + "Bitte Zugangsdaten und Export unter<br>"
                                        + "<code>Backups/migration_export/</code> prüfen und die "
                                        + "Migration erneut starten.</body></html>",
                                "Keine Daten übernommen", JOptionPane.WARNING_MESSAGE);
                    }
                } else {
                    // Reset is called before finishing the bars, so the overall bar drops to 0
                    // while the step bar's "Bereit" is overwritten by "Fehler". The retry state
                    // then re-enables the start button.
                    migrationCompleted = false;
                    lastImportedRowCounts = Collections.emptyMap();
                    resetMigrationProgressBars();
                    finishMigrationProgressBars(false);
                    setMigrationButtonRetry();
                    migrationDataSummaryLabel.setVisible(false);
                    String failureText = MigrationUserMessages.sanitizeResultMessageForUser(result.getMessage());
                    // Messages longer than 180 characters are cut to 177 characters plus an
                    // ellipsis, 178 in total, so they fit the single-line log.
                    setMigrationLogLine(failureText.length() > 180
                            ? failureText.substring(0, 177) + "…"
                            : failureText, Color.RED);
                    JOptionPane.showMessageDialog(MariaDbSetupWizardDialog.this,
                            "<html><body style='width:460px'><b>Migration fehlgeschlagen</b><br><br>"
                                    + failureText.replace("\n", "<br>")
                                    + "<br><br>Die bisherige Datenbank bleibt aktiv. "
                                    + "Der Zielserver wurde zurückgesetzt, die Konfiguration wurde wiederhergestellt."
                                    + "</body></html>",
                            "Migration fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception e) {
                // This path shows no dialog and leaves migrationCompleted and the stored row
                // counts as they were.
                finishMigrationProgressBars(false);
                setMigrationButtonRetry();
                setMigrationLogLine("Die Migration konnte nicht abgeschlossen werden.", Color.RED);
            }
        }
    }

    /**
     * A null notice means no pre-backup information is available, and no box is shown.
     */
    private void showPreBackupNoticeIfPresent(MigrationResult result) {
        String notice = MigrationPreBackupHelper.formatPostMigrationNotice(result.getPreMigrationBackupPath());
        if (notice != null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), notice,
                    "Sicherungs-Backup", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Falls back to the export base path when no run directory is known.
     */
    private void updateExportPathField() {
        if (currentExportDir != null) {
            exportPathField.setText(currentExportDir.toAbsolutePath().toString());
        } else {
            exportPathField.setText(MigrationExportPaths.getMigrationExportBasePath()
                    .toAbsolutePath().toString());
        }
    }

    /**
     * The table is cleared and activation disabled before the worker starts, so stale results
     * cannot be used to activate the server while the new checks are running.
     */
    private void runSwitchChecks() {
        switchButton.setEnabled(false);
        switchSummaryLabel.setText("Prüfungen laufen…");
        switchSummaryLabel.setForeground(Color.GRAY);
        checklistModel.setChecks(Collections.emptyList());
        new SwitchCheckBackgroundTask().execute();
    }

    /**
     * evaluate runs off the event thread. done adopts the report's export directory when it has
     * one, fills the table, and enables activation only for a ready report. On an exception,
     * activation stays disabled and lastReport keeps its previous value.
     */
    private final class SwitchCheckBackgroundTask extends SwingWorker<MigrationSwitchReport, Void> {
        @Override
        protected MigrationSwitchReport doInBackground() {
            return MariaDbSwitchReadinessChecker.evaluate(currentExportDir);
        }

        @Override
        protected void done() {
            try {
                lastReport = get();
                if (lastReport.getExportDirectory() != null) {
                    currentExportDir = lastReport.getExportDirectory();
                    updateExportPathField();
                }
                checklistModel.setChecks(lastReport.getChecks());
                switchSummaryLabel.setText(lastReport.buildActivationSummaryText());
                switchSummaryLabel.setForeground(lastReport.isReadyForSwitch() ? new Color(0, 128, 0) : new Color(180, 0, 0));
                switchButton.setEnabled(lastReport.isReadyForSwitch());
            } catch (Exception e) {
                switchSummaryLabel.setText("Die Migration konnte nicht abgeschlossen werden.");
                switchSummaryLabel.setForeground(Color.RED);
            }
        }
    }

    /**
     * The readiness check is repeated here because the button's state alone is not relied on.
     * Activation runs on the event thread after a Yes answer. On success the dialog is disposed
     * before the restart is requested; on failure the message is shown and the button follows the
     * report again.
     */
    private void performSwitch() {
        if (lastReport == null || !lastReport.isReadyForSwitch()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Nicht alle Pflichtprüfungen bestanden.", "Aktivierung", JOptionPane.WARNING_MESSAGE);
            return;
        }
        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Den Zielserver dauerhaft aktivieren?\n\nCidaris wird danach automatisch neu gestartet.",
                "Aktivierung bestätigen",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        switchButton.setEnabled(false);
        MariaDbSwitchService.SwitchResult result = MariaDbSwitchService.applySwitchToMariaDb(lastReport);
        if (result.isSuccess()) {
            dispose();
            ShutdownManager.getInstance().restartApplication();
        } else {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), result.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            switchButton.setEnabled(lastReport.isReadyForSwitch());
        }
    }

    /**
     * A null list is stored as an empty list, so getRowCount never fails. Column 0 returns the raw
     * status for the renderer, and blocking checks get a " *" suffix after their title.
     */
    private static final class ChecklistTableModel extends AbstractTableModel {
        private List<MigrationSwitchCheckItem> checks = Collections.emptyList();

        void setChecks(List<MigrationSwitchCheckItem> checks) {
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
            switch (column) {
                case 0: return "Status";
                case 1: return "Prüfung";
                default: return "Details";
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            MigrationSwitchCheckItem item = checks.get(row);
            switch (column) {
                case 0: return item.getStatus();
                case 1: return item.getTitle() + (item.isBlocking() ? " *" : "");
                default: return item.getDetail();
            }
        }
    }

    /**
     * Status values become short German labels in fixed colours. Selected rows keep the table's
     * selection foreground. Cells whose value is not a status are drawn as the default renderer
     * leaves them.
     */
    private static final class StatusCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setHorizontalAlignment(CENTER);
            if (value instanceof MigrationCheckStatus) {
                MigrationCheckStatus status = (MigrationCheckStatus) value;
                String text;
                switch (status) {
                    case PASS: text = "OK"; break;
                    case FAIL: text = "Fehler"; break;
                    case WARN: text = "Hinweis"; break;
                    case RUNNING: text = "…"; break;
                    default: text = "—"; break;
                }
                setText(text);
                if (!isSelected) {
                    Color color;
                    switch (status) {
                        case PASS: color = new Color(0, 130, 0); break;
                        case FAIL: color = new Color(200, 0, 0); break;
                        case WARN: color = new Color(200, 120, 0); break;
                        default: color = Color.GRAY;
                    }
                    setForeground(color);
                }
            }
            return this;
        }
    }
}
