/*
 * Shows a modal checklist of whether the database can be switched back to H2 and, once the report
 * says it is ready, saves that switch. The constructor builds the UI, resolves the export
 * directory and starts runChecks at once. runChecks evaluates readiness on a SwingWorker, then
 * fills the table and summary and enables the switch button from the report. performSwitch reuses
 * that stored report, asks for confirmation and hands it to H2SwitchService. The nested table
 * model and renderer turn check items into three columns with colored status words.
 */
package gui.dialog;

import core.Config;
import core.db.migration.H2MigrationState;
import core.db.migration.H2SwitchReadinessChecker;
import core.db.migration.H2SwitchService;
import core.db.migration.MariaDbSetupGuard;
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
 * Dialog zur Prüfung der H2↔MariaDB-Umzugsbereitschaft (Rückmigration MariaDB→H2).
 */
public class H2SwitchWizardDialog extends JDialog {

	/**
	 * Read-only field showing either the resolved export directory or a hint with the default base
	 * path when no export exists yet.
	 */
	private final JTextField exportPathField = new JTextField(40);
	private final JLabel summaryLabel = new JLabel(" ");
	private final ChecklistTableModel tableModel = new ChecklistTableModel();
	private final JButton switchButton;
	private final JButton refreshButton;

	/**
	 * May be null when no export was found; the background check reads it, and each finished check
	 * replaces it with the report's directory when that is non-null.
	 */
	private Path currentExportDir;
	/**
	 * Null until the first check completes successfully; performSwitch refuses to act without it.
	 */
	private MigrationSwitchReport lastReport;

	private H2SwitchWizardDialog(Window owner, Path initialExportDir) {
		super(owner, "Auf H2 umschalten", Dialog.ModalityType.APPLICATION_MODAL);
		setMinimumSize(new Dimension(720, 520));
		setLocationRelativeTo(owner);

		getContentPane().setBackground(Config.getAppContentBgColor());
		setLayout(new BorderLayout(12, 12));

		JPanel header = new JPanel(new BorderLayout());
		header.setBackground(Config.getAppContentBgColor());
		header.setBorder(new EmptyBorder(12, 16, 0, 16));
		JLabel title = new JLabel("Rückmigrations-Assistent");
		title.setFont(Config.getAppFontH4());
		title.setForeground(Config.getAppTextColor());
		header.add(title, BorderLayout.NORTH);
		JLabel intro = new JLabel(
				"<html><div style='width:640px'>Alle Pflichtprüfungen müssen OK sein, bevor <b>db.type=h2</b> dauerhaft gespeichert wird. " +
						"Voraussetzung: abgeschlossene MariaDB→H2-Migration (Export + H2-Backup + Import + Validierung).</div></html>");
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
		ConfigGUIUtils.applyConfigInputSize(exportPathField);
		exportPanel.add(exportPathField);
		center.add(exportPanel, BorderLayout.NORTH);

		JTable table = new JTable(tableModel);
		table.setRowHeight(28);
		table.getColumnModel().getColumn(0).setMaxWidth(72);
		table.getColumnModel().getColumn(0).setCellRenderer(new StatusCellRenderer());
		center.add(new JScrollPane(table), BorderLayout.CENTER);

		summaryLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		center.add(summaryLabel, BorderLayout.SOUTH);

		add(center, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
		buttons.setBackground(Config.getAppContentBgColor());
		buttons.setBorder(new EmptyBorder(0, 16, 12, 16));

		refreshButton = new JButton("Prüfungen aktualisieren");
		refreshButton.addActionListener(e -> runChecks());

		switchButton = new JButton("Auf H2 umschalten");
		// Stays disabled until a finished check reports readiness, so the switch cannot start
		// before any evaluation.
		switchButton.setEnabled(false);
		switchButton.addActionListener(e -> performSwitch());

		JButton closeButton = new JButton("Schliessen");
		UIUtils.applyCloseIcon(closeButton);
		closeButton.addActionListener(e -> dispose());

		buttons.add(refreshButton);
		buttons.add(switchButton);
		buttons.add(closeButton);
		add(buttons, BorderLayout.SOUTH);

		// The resolver may return null, which updateExportPathField covers with its hint text
		// instead of a path.
		currentExportDir = H2MigrationState.resolveExportDirectory(initialExportDir);
		updateExportPathField();
		// Checks start during construction, so their results usually arrive while the modal dialog
		// is already showing.
		runChecks();
	}

	/**
	 * Entry point that refuses to open the wizard until MariaDbSetupGuard allows the MariaDB
	 * feature. Because the dialog is application-modal, setVisible blocks the caller until it is
	 * disposed.
	 */
	public static void showDialog(Window owner, Path initialExportDir) {
		if (!MariaDbSetupGuard.isMariaDbFeatureAllowed()) {
			JOptionPane.showMessageDialog(owner,
					"Der Umzug auf einen Server-Datenbank steht erst nach abgeschlossener Erstinstallation zur Verfügung.\n"
							+ "Bitte zuerst den Ersteinrichtungs-Assistenten abschliessen (lokaler Eigenbetrieb oder Verbindung zu bestehendem Server).",
					"Umschaltung",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		H2SwitchWizardDialog dialog = new H2SwitchWizardDialog(owner, initialExportDir);
		dialog.setSize(760, 560);
		dialog.setVisible(true);
	}

	/**
	 * The null branch tells the user to run the MariaDB to H2 export first and names the default
	 * export base path.
	 */
	private void updateExportPathField() {
		if (currentExportDir != null) {
			exportPathField.setText(currentExportDir.toAbsolutePath().toString());
		} else {
			exportPathField.setText("Noch kein Export — zuerst „MariaDB → H2“ ausführen "
					+ "(Standard: " + MigrationExportPaths.getMigrationExportBasePath().toAbsolutePath() + ")");
		}
	}

	/**
	 * Both buttons are disabled and the table is emptied before the worker starts, so no second
	 * run or switch can begin while results are pending. lastReport keeps its old value until the
	 * new run finishes.
	 */
	private void runChecks() {
		refreshButton.setEnabled(false);
		switchButton.setEnabled(false);
		summaryLabel.setText("Prüfungen laufen…");
		tableModel.setChecks(Collections.emptyList());

		new SwingWorker<MigrationSwitchReport, Void>() {
			@Override
			protected MigrationSwitchReport doInBackground() {
				// Runs off the event thread, so the readiness evaluation does not freeze the
				// dialog while it works.
				return H2SwitchReadinessChecker.evaluate(currentExportDir);
			}

			@Override
			protected void done() {
				// Refresh is re-enabled whether the evaluation succeeded or threw, so the user can
				// always retry.
				refreshButton.setEnabled(true);
				try {
					// get() rethrows a failure from evaluate as an ExecutionException. The catch
					// branch then shows its message in red and leaves the switch button disabled.
					lastReport = get();
					// A report without a directory keeps the previously shown path instead of
					// clearing it.
					if (lastReport.getExportDirectory() != null) {
						currentExportDir = lastReport.getExportDirectory();
						updateExportPathField();
					}
					tableModel.setChecks(lastReport.getChecks());
					summaryLabel.setText(lastReport.buildSummaryText());
					summaryLabel.setForeground(lastReport.isReadyForSwitch()
							? new Color(0, 128, 0)
							: new Color(180, 0, 0));
					switchButton.setEnabled(lastReport.isReadyForSwitch());
				} catch (Exception e) {
					summaryLabel.setText("Fehler: " + e.getMessage());
					summaryLabel.setForeground(Color.RED);
				}
			}
		}.execute();
	}

	/**
	 * Acts on the report from the last completed check without re-running the checks. The guard
	 * below also blocks the case where no check has finished yet.
	 */
	private void performSwitch() {
		if (lastReport == null || !lastReport.isReadyForSwitch()) {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Nicht alle Pflichtprüfungen bestanden.",
					"Umschaltung blockiert",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
				"<html><body style='width:420px'><b>db.type=h2</b> dauerhaft speichern?<br><br>" +
						"Cidaris danach <b>neu starten</b>. MariaDB-Daten bleiben auf dem Server.</body></html>",
				"Umschaltung bestätigen",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
		if (confirm != JOptionPane.YES_OPTION) {
			return;
		}

		// Disabling the button first stops a second click while the switch is saved.
		switchButton.setEnabled(false);
		// Runs synchronously on the event thread, so the dialog stays unresponsive until the
		// service returns.
		H2SwitchService.SwitchResult result = H2SwitchService.applySwitchToH2(lastReport);
		if (result.isSuccess()) {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					result.getMessage(),
					"Umschaltung gespeichert",
					JOptionPane.INFORMATION_MESSAGE);
			// The dialog closes only after a successful save. On failure it stays open with the
			// button re-enabled from the same report.
			dispose();
		} else {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					result.getMessage(),
					"Fehler",
					JOptionPane.ERROR_MESSAGE);
			switchButton.setEnabled(lastReport.isReadyForSwitch());
		}
	}

	/**
	 * Holds the current check items and never keeps a null list, because setChecks replaces null
	 * with an empty list.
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
			// Always three columns: status, title and detail; any column index above 1 maps to the
			// detail.
			return 3;
		}

		@Override
		public String getColumnName(int column) {
			return switch (column) {
				case 0 -> "Status";
				case 1 -> "Prüfung";
				default -> "Details";
			};
		}

		@Override
		public Object getValueAt(int row, int column) {
			MigrationSwitchCheckItem item = checks.get(row);
			return switch (column) {
				case 0 -> item.getStatus();
				// Blocking checks get a trailing asterisk, so a blocking check titled "Backup"
				// shows as "Backup *".
				case 1 -> item.getTitle() + (item.isBlocking() ? " *" : "");
				default -> item.getDetail();
			};
		}
	}

	/**
	 * Renders the status column as short German words centered in the cell.
	 */
	private static final class StatusCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setHorizontalAlignment(SwingConstants.CENTER);
			// Values that are not a MigrationCheckStatus keep the default text and color from the
			// superclass call.
			if (value instanceof MigrationCheckStatus status) {
				setText(switch (status) {
					case PASS -> "OK";
					case FAIL -> "Fehler";
					case WARN -> "Hinweis";
					case RUNNING -> "…";
					default -> "—";
				});
				// Selected rows keep the table's selection foreground so the colored text does not
				// clash with the highlight.
				if (!isSelected) {
					setForeground(switch (status) {
						case PASS -> new Color(0, 130, 0);
						case FAIL -> new Color(200, 0, 0);
						case WARN -> new Color(200, 120, 0);
						default -> Color.GRAY;
					});
				}
			}
			return this;
		}
	}
}
