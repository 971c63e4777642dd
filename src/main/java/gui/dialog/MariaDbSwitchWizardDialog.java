/*
 * Checks whether the application is ready to switch to MariaDB and, once every required check
 * passes, saves db.type=mariadb permanently. showDialog first refuses if MariaDbSetupGuard does
 * not allow the feature, then builds a modal dialog whose constructor resolves the export
 * directory and starts the first check run. runChecks evaluates readiness on a SwingWorker
 * background thread and, back on the event thread, fills the checklist table, the summary and the
 * export path. The switch button is enabled only when the report is ready. performSwitch uses the
 * same stored lastReport, asks for confirmation and applies it through MariaDbSwitchService.
 */
package gui.dialog;

import core.Config;
import core.db.migration.MariaDbMigrationState;
import core.db.migration.MariaDbSetupGuard;
import core.db.migration.MariaDbSwitchReadinessChecker;
import core.db.migration.MariaDbSwitchService;
import core.db.migration.MigrationCheckStatus;
import core.db.migration.MigrationExportPaths;
import core.db.migration.MigrationSwitchCheckItem;
import core.db.migration.MigrationSwitchReport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import util.ConfigGUIUtils;
import util.UIUtils;

/**
 * Pruefliste und Umschaltung auf MariaDB dauerhaft speichern.
 */
public class MariaDbSwitchWizardDialog extends JDialog {

    /**
     * Read-only display of the export directory, or a hint when there is none.
     */
    private final JTextField exportPathField = new JTextField(40);
    private final JLabel summaryLabel = new JLabel(" ");
    private final ChecklistTableModel tableModel = new ChecklistTableModel();
    private final JButton switchButton;
    private final JButton refreshButton;

    /**
     * May be null before any export exists. Replaced by the directory a check report returns, when
     * that is not null.
     */
    private Path currentExportDir;
    /**
     * Report of the most recent successful check run, and the only input performSwitch uses. It
     * stays at the previous value if a run throws, but the switch button stays disabled in that
     * case.
     */
    private MigrationSwitchReport lastReport;

    private MariaDbSwitchWizardDialog(Window owner, Path initialExportDir) {
        // Application-modal, so the setVisible call in showDialog blocks until the dialog is
        // disposed.
        super(owner, "Auf MariaDB umschalten", Dialog.ModalityType.APPLICATION_MODAL);
        setMinimumSize(new Dimension(720, 520));
        setLocationRelativeTo(owner);
        getContentPane().setBackground(Config.getAppContentBgColor());
        setLayout(new BorderLayout(12, 12));

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Config.getAppContentBgColor());
        header.setBorder(new EmptyBorder(12, 16, 0, 16));
        JLabel title = new JLabel("Umschalt-Assistent (Phase 6)");
        title.setFont(Config.getAppFontH4());
        title.setForeground(Config.getAppTextColor());
        header.add(title, BorderLayout.NORTH);

        JLabel intro = new JLabel(
                "<html><div style='width:640px'>Alle Schritte müssen erfolgreich sein, "
                        + "bevor <b>db.type=mariadb</b> dauerhaft gespeichert wird. "
                        + "Die Migration muss zuvor abgeschlossen sein (Export + Import + Validierung).</div></html>");
        intro.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        intro.setForeground(new Color(80, 80, 80));
        header.add(intro, BorderLayout.SOUTH);
        add(header, BorderLayout.NORTH);

        JPanel center = new JPanel(new BorderLayout(8, 8));
        center.setBackground(Config.getAppContentBgColor());
        center.setBorder(new EmptyBorder(8, 16, 8, 16));

        JPanel exportPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        exportPanel.setBackground(Config.getAppContentBgColor());
        exportPanel.add(new JLabel("Export-Verzeichnis (automatisch):"));
        exportPathField.setEditable(false);
        exportPathField.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
        ConfigGUIUtils.applyConfigInputSize(exportPathField);
        exportPanel.add(exportPathField);
        center.add(exportPanel, BorderLayout.NORTH);

        JTable table = new JTable(tableModel);
        table.setRowHeight(28);
        // The narrow status column uses StatusCellRenderer to show a short colored label instead
        // of the raw status.
        table.getColumnModel().getColumn(0).setMaxWidth(72);
        table.getColumnModel().getColumn(0).setCellRenderer(new StatusCellRenderer());
        table.getColumnModel().getColumn(1).setPreferredWidth(200);
        table.getColumnModel().getColumn(2).setPreferredWidth(380);
        center.add(new JScrollPane(table), BorderLayout.CENTER);

        summaryLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
        summaryLabel.setBorder(new EmptyBorder(8, 0, 0, 0));
        center.add(summaryLabel, BorderLayout.SOUTH);
        add(center, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        buttons.setBackground(Config.getAppContentBgColor());
        buttons.setBorder(new EmptyBorder(0, 16, 12, 16));

        refreshButton = new JButton("Prüfungen aktualisieren");
        refreshButton.addActionListener(e -> runChecks());

        switchButton = new JButton("Auf MariaDB umschalten");
        // Stays disabled until a check run reports that the switch is ready.
        switchButton.setEnabled(false);
        switchButton.addActionListener(e -> performSwitch());

        JButton closeButton = new JButton("Schliessen");
        UIUtils.applyCloseIcon(closeButton);
        // Closing only disposes the dialog; nothing is saved.
        closeButton.addActionListener(e -> dispose());

        buttons.add(refreshButton);
        buttons.add(switchButton);
        buttons.add(closeButton);
        add(buttons, BorderLayout.SOUTH);

        // The given directory is resolved through MariaDbMigrationState. A null result is allowed,
        // and updateExportPathField shows it as a hint.
        currentExportDir = MariaDbMigrationState.resolveExportDirectory(initialExportDir);
        updateExportPathField();
        // Starts the first check run right away. The run is asynchronous, so the constructor
        // returns before any results arrive.
        runChecks();
    }

    /**
     * Shows an information message and returns without opening the dialog when the guard disallows
     * the feature. Otherwise it blocks until the modal dialog closes.
     */
    public static void showDialog(Window owner, Path initialExportDir) {
        if (!MariaDbSetupGuard.isMariaDbFeatureAllowed()) {
            JOptionPane.showMessageDialog(owner,
                    "Der Umzug auf einen Server-Datenbank steht erst nach abgeschlossener Erstinstallation zur Verfügung.\n"
                            + "Bitte zuerst den Ersteinrichtungs-Assistenten abschliessen (lokaler Eigenbetrieb oder Verbindung zu bestehendem Server).",
                    "Umschaltung", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        MariaDbSwitchWizardDialog dialog = new MariaDbSwitchWizardDialog(owner, initialExportDir);
        // Setting the size after construction overrides the 720x520 minimum as the starting size.
        dialog.setSize(760, 560);
        dialog.setVisible(true);
    }

    /**
     * For a null directory, the text includes the default export base path from
     * MigrationExportPaths.
     */
    private void updateExportPathField() {
        if (currentExportDir != null) {
            exportPathField.setText(currentExportDir.toAbsolutePath().toString());
        } else {
            exportPathField.setText("Noch kein Export — zuerst \u201eH2 \u2192 MariaDB\u201c ausführen (Standard: "
                    + MigrationExportPaths.getMigrationExportBasePath().toAbsolutePath() + ")");
        }
    }

    /**
     * Disables both buttons and empties the table for the run, so no second run and no switch can
     * start meanwhile. done() always re-enables refresh, whether the run succeeded or failed.
     */
    private void runChecks() {
        refreshButton.setEnabled(false);
        switchButton.setEnabled(false);
        summaryLabel.setText("Prüfungen laufen…");
        summaryLabel.setForeground(Color.GRAY);
        tableModel.setChecks(Collections.emptyList());

        SwingWorker<MigrationSwitchReport, Void> worker = new SwingWorker<MigrationSwitchReport, Void>() {
            @Override
            protected MigrationSwitchReport doInBackground() {
                return MariaDbSwitchReadinessChecker.evaluate(currentExportDir);
            }

            @Override
            protected void done() {
                refreshButton.setEnabled(true);
                try {
                    // get() rethrows a failure of evaluate, wrapped in an ExecutionException. The
                    // catch below then shows the message while the table stays empty and the
                    // switch button stays disabled.
                    lastReport = get();
                    // A null directory in the report does not clear the currently known path.
                    if (lastReport.getExportDirectory() != null) {
                        currentExportDir = lastReport.getExportDirectory();
                        updateExportPathField();
                    }
                    tableModel.setChecks(lastReport.getChecks());
                    summaryLabel.setText(lastReport.buildSummaryText());
                    // Green when ready, red otherwise.
                    summaryLabel.setForeground(lastReport.isReadyForSwitch() ? new Color(0, 128, 0) : new Color(180, 0, 0));
                    switchButton.setEnabled(lastReport.isReadyForSwitch());
                } catch (Exception e) {
                    summaryLabel.setText("Fehler bei Prüfungen: " + e.getMessage());
                    summaryLabel.setForeground(Color.RED);
                }
            }
        };
        worker.execute();
    }

    /**
     * Re-checks the stored report so the switch proceeds only from a ready report, then asks for
     * confirmation. applySwitchToMariaDb is called directly on the event thread, so the dialog
     * waits for it to return.
     */
    private void performSwitch() {
        if (lastReport == null || !lastReport.isReadyForSwitch()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Nicht alle Pflichtprüfungen sind bestanden.",
                    "Umschaltung blockiert", JOptionPane.WARNING_MESSAGE);
            return;
        }

        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "<html><body style='width:420px'><b>db.type=mariadb</b> dauerhaft speichern?<br><br>"
                        + "Cidaris muss danach <b>neu gestartet</b> werden.<br>"
                        + "H2-Daten bleiben als Export/Backup erhalten.<br><br>"
                        + "Fortfahren?</body></html>",
                "Umschaltung bestätigen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Any answer other than Yes, including closing the confirmation, cancels without changes.
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        // On success the dialog is disposed. On failure the button is re-enabled from the same
        // report, so the user can try again without rerunning the checks.
        switchButton.setEnabled(false);
        MariaDbSwitchService.SwitchResult result = MariaDbSwitchService.applySwitchToMariaDb(lastReport);
        if (result.isSuccess()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    result.getMessage(),
                    "Umschaltung gespeichert", JOptionPane.INFORMATION_MESSAGE);
            dispose();
        } else {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    result.getMessage(),
                    "Umschaltung fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
            switchButton.setEnabled(lastReport.isReadyForSwitch());
        }
    }

    /**
     * Three-column read-only model: the raw status object, which the renderer formats, then the
     * title, then the detail text.
     */
    private static final class ChecklistTableModel extends AbstractTableModel {
        private List<MigrationSwitchCheckItem> checks = Collections.emptyList();

        void setChecks(List<MigrationSwitchCheckItem> checks) {
            // A null list becomes an empty one, so the row count and cell lookups never see null.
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
            MigrationSwitchCheckItem item = checks.get(row);
            switch (column) {
                case 0:
                    return item.getStatus();
                case 1:
                    // Blocking checks get a trailing " *"; for example, a blocking item titled
                    // "Connection" shows as "Connection *".
                    return item.getTitle() + (item.isBlocking() ? " *" : "");
                default:
                    return item.getDetail();
            }
        }
    }

    /**
     * Maps each status to a short German label and a color. Values that are not a
     * MigrationCheckStatus keep the default text from the superclass.
     */
    private static final class StatusCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setHorizontalAlignment(SwingConstants.CENTER);
            if (value instanceof MigrationCheckStatus) {
                MigrationCheckStatus status = (MigrationCheckStatus) value;
                String text;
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
                        // RUNNING shows an ellipsis, and any other status shows a dash.
                        text = "…";
                        break;
                    default:
                        text = "—";
                        break;
                }
                setText(text);
                // Selected rows keep the selection foreground set by the superclass, so the text
                // stays readable on the highlight.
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
                            break;
                    }
                    setForeground(color);
                }
            }
            return this;
        }
    }
}
