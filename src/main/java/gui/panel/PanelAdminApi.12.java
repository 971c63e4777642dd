package gui.panel;
import core.Config;

import gui.DesignTokens;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;

import service.AdminApiService;
import util.PasswordFieldWithToggle;
import util.UIUtils;

/**
 * Admin-API panel. Setup-wizard step 3 creates production days through AdminApiService, using the
 * API key obtained earlier in the wizard.
 */
public class PanelAdminApi extends JPanel {

	/** PasswordFieldWithToggle für API-Key-Eingabe (Setup-Wizard Info-Tab) */
	private PasswordFieldWithToggle apiKeyField;
	private final AdminApiService adminApiService;
	private JPanel setupContentPanel;
	/**
	 * Same colour as JP_API_BLUE, used for the primary button in this step.
	 */
	private static final Color JP_CONNECT_BLUE = PanelAdminApi.JP_API_BLUE;
	private JSpinner setupWizardCapacityDateSpinner;
	private JComboBox<String> setupWizardCapacityStatusCombo;
	private JTextField setupWizardCapacityMaxKgField;
	private JTextField setupWizardCapacityReservedField;
	private JPanel setupWizardCapacityListInner;
	private JScrollPane setupWizardCapacityListScroll;

	/**
	 * Setup-Wizard Schritt 3: Formular zum Anlegen eines Produktionstags samt Liste der vorhandenen Tage.
	 */
	private void showStep3_Capacity() {
		// The single cell with weighty 1.0 and a NORTHWEST anchor pins the card to the top instead
		// of centring it vertically.
		JPanel outer = new JPanel(new GridBagLayout());
		outer.setOpaque(false);
		GridBagConstraints ogbc = new GridBagConstraints();
		ogbc.gridx = 0;
		ogbc.gridy = 0;
		ogbc.weightx = 1.0;
		ogbc.weighty = 1.0;
		ogbc.anchor = GridBagConstraints.NORTHWEST;
		ogbc.fill = GridBagConstraints.HORIZONTAL;
		ogbc.insets = new Insets(0, 0, 0, 0);

		JPanel card = new JPanel(new GridBagLayout());
		card.setBackground(Color.WHITE);
		card.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
			BorderFactory.createEmptyBorder(20, 20, 20, 20)
		));
		card.setMaximumSize(new Dimension(680, Integer.MAX_VALUE));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0, 0, 14, 0);
		JLabel stepTitle = new JLabel("Schritt 3: Produktionstag anlegen");
		// deriveFont is applied twice, giving a 14 pt bold font.
		stepTitle.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f).deriveFont(Font.BOLD));
		stepTitle.setForeground(Config.getAppTextColor());
		card.add(stepTitle, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(0, 0, 8, 0);
		JLabel introLead = new JLabel("Legen Sie einen Produktionstag an.");
		introLead.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
		introLead.setForeground(Config.getAppTextColor());
		card.add(introLead, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(0, 0, 12, 0);
		JLabel introExplain = new JLabel("<html><body style='font-size:12px;color:#333;line-height:1.7'>Ein Verarbeitungstag definiert, wann Kunden ihre Fr\u00fcchte anmelden k\u00f6nnen. Sie m\u00fcssen mindestens einen Tag mit Status \u00abOffen\u00bb anlegen, damit Kunden sich anmelden k\u00f6nnen.</body></html>");
		introExplain.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		card.add(introExplain, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(0, 0, 16, 0);
		card.add(createSetupWizardInfoHintPanel("Nach dem Anlegen k\u00f6nnen Sie weitere Tage im Tab <b>\u00abProduktionstage\u00bb</b> verwalten."),
				gbc);

		// The spinner starts on the earliest allowed date and steps one day at a time, bounded by
		// the planning limits.
		Date spinMin = capacityPlanningSpinnerMinDate();
		Date spinMax = capacityPlanningSpinnerMaxDate();
		setupWizardCapacityDateSpinner = new JSpinner(new SpinnerDateModel(spinMin, spinMin, spinMax, Calendar.DAY_OF_MONTH));
		JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(setupWizardCapacityDateSpinner,
				Config.getDateFormatPattern());
		setupWizardCapacityDateSpinner.setEditor(dateEditor);
		setupWizardCapacityDateSpinner.setFont(Config.getAppTextFont());

		setupWizardCapacityStatusCombo = new JComboBox<>(new String[]{"Offen", "Nur intern", "Geschlossen"});
		setupWizardCapacityStatusCombo.setSelectedItem("Offen");
		setupWizardCapacityStatusCombo.setFont(Config.getAppTextFont());
		UIUtils.applyRoundedFilterFieldStyle(setupWizardCapacityStatusCombo);

		setupWizardCapacityMaxKgField = new JTextField();
		setupWizardCapacityMaxKgField.setFont(Config.getAppTextFont());
		setupWizardCapacityMaxKgField.putClientProperty("JTextField.placeholderText", "z.B. 5000");

		setupWizardCapacityReservedField = new JTextField("0");
		setupWizardCapacityReservedField.setFont(Config.getAppTextFont());
		setupWizardCapacityReservedField.putClientProperty("JTextField.placeholderText", "0");

		// Zeile: Datum + Status
		gbc.gridy++;
		gbc.insets = new Insets(0, 0, 12, 0);
		gbc.gridwidth = 1;
		gbc.weightx = 0.5;
		JPanel dateCell = new JPanel(new BorderLayout(0, 4));
		dateCell.setOpaque(false);
		JLabel dateLbl = new JLabel("Datum");
		dateLbl.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		dateLbl.setForeground(DesignTokens.TEXT_SECONDARY);
		dateCell.add(dateLbl, BorderLayout.NORTH);
		dateCell.add(setupWizardCapacityDateSpinner, BorderLayout.CENTER);
		JPanel statusCell = new JPanel(new BorderLayout(0, 4));
		statusCell.setOpaque(false);
		JLabel statusLbl = new JLabel("Status");
		statusLbl.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		statusLbl.setForeground(DesignTokens.TEXT_SECONDARY);
		statusCell.add(statusLbl, BorderLayout.NORTH);
		statusCell.add(setupWizardCapacityStatusCombo, BorderLayout.CENTER);
		JPanel rowDates = new JPanel(new GridLayout(1, 2, 12, 0));
		rowDates.setOpaque(false);
		rowDates.add(dateCell);
		rowDates.add(statusCell);
		// Each row panel spans both grid columns, and its GridLayout splits the width evenly with
		// a 12 px gap, so the 1 / 0.5 values set just above never reach card.add.
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		card.add(rowDates, gbc);

		// Zeile: Max. Menge + Reserviert
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.weightx = 0.5;
		JPanel maxCell = new JPanel(new BorderLayout(0, 4));
		maxCell.setOpaque(false);
		JLabel maxLbl = new JLabel("Max. Produktionsmenge (kg)");
		maxLbl.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		maxLbl.setForeground(DesignTokens.TEXT_SECONDARY);
		maxCell.add(maxLbl, BorderLayout.NORTH);
		maxCell.add(setupWizardCapacityMaxKgField, BorderLayout.CENTER);
		JPanel resCell = new JPanel(new BorderLayout(0, 4));
		resCell.setOpaque(false);
		JLabel resLbl = new JLabel("Reserviert lokal (kg)");
		resLbl.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		resLbl.setForeground(DesignTokens.TEXT_SECONDARY);
		resCell.add(resLbl, BorderLayout.NORTH);
		resCell.add(setupWizardCapacityReservedField, BorderLayout.CENTER);
		JPanel rowNums = new JPanel(new GridLayout(1, 2, 12, 0));
		rowNums.setOpaque(false);
		rowNums.add(maxCell);
		rowNums.add(resCell);
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		card.add(rowNums, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(2, 0, 10, 0);
		// The anchor is EAST only for the button row; it is set back to WEST below because gbc is
		// reused.
		gbc.anchor = GridBagConstraints.EAST;
		JButton addCapBtn = new JButton("Hinzuf\u00fcgen");
		addCapBtn.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
		addCapBtn.setBackground(JP_CONNECT_BLUE);
		addCapBtn.setForeground(Color.WHITE);
		addCapBtn.setOpaque(true);
		addCapBtn.setFocusPainted(false);
		addCapBtn.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
		addCapBtn.addActionListener(e -> {
			Date sel = (Date) setupWizardCapacityDateSpinner.getValue();
			// Converting through java.sql.Date in the default time zone drops the time of day, so
			// only the calendar day is compared and sent.
			LocalDate dayDate = new java.sql.Date(sel.getTime()).toLocalDate();
			// LocalDate.now() is read at click time, so a day that was still today when the
			// spinner was built is rejected after midnight.
			if (dayDate.isBefore(LocalDate.now())) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Produktionstage in der Vergangenheit k\u00f6nnen nicht angelegt werden.",
					"Hinweis", JOptionPane.WARNING_MESSAGE);
				return;
			}
			if (dayDate.isAfter(maxAllowedCapacityPlanningDate())) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Produktionstage d\u00fcrfen h\u00f6chstens bis zum " + formatCapacityPlanningLimitDate()
						+ " angelegt werden.",
					"Hinweis", JOptionPane.WARNING_MESSAGE);
				return;
			}
			// The service receives the day as ISO text, e.g. 2024-05-01.
			String dayDateStr = dayDate.format(DateTimeFormatter.ISO_LOCAL_DATE);

			String maxText = setupWizardCapacityMaxKgField.getText().trim();
			if (maxText.isEmpty()) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Bitte geben Sie eine maximale Produktionsmenge (kg) ein.",
					"Hinweis", JOptionPane.WARNING_MESSAGE);
				return;
			}
			double maxKg;
			try {
				// A comma is accepted as the decimal separator, so "5000,5" parses as 5000.5.
				maxKg = Double.parseDouble(maxText.replace(',', '.'));
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Ung\u00fcltige Zahl bei Max. Produktionsmenge.",
					"Fehler", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Zero and negative capacities are rejected; only a strictly positive maximum reaches
			// the service.
			if (maxKg <= 0.0) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Die maximale Produktionsmenge muss gr\u00f6sser als 0 sein.",
					"Hinweis", JOptionPane.WARNING_MESSAGE);
				return;
			}

			// Leeres Feld gilt als 0 kg reserviert
			double reservedParsed = 0.0;
			String resText = setupWizardCapacityReservedField.getText().trim();
			if (!resText.isEmpty()) {
				try {
					reservedParsed = Double.parseDouble(resText.replace(',', '.'));
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Ung\u00fcltige Zahl bei Reserviert lokal.",
						"Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Any non-negative reserve passes; it is not compared with the maximum.
				if (reservedParsed < 0.0) {
					JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Die reservierte Menge darf nicht negativ sein.",
						"Hinweis", JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			double reservedKgForApi = reservedParsed;

			String statusDisplay = (String) setupWizardCapacityStatusCombo.getSelectedItem();
			// The combo shows display labels, and getStatusValue turns the chosen label into the
			// value sent to the API.
			String status = getStatusValue(statusDisplay);
			String apiKey = getSetupWizardApiKey();
			// Without a key the request is not attempted, and the button stays enabled.
			if (apiKey.isEmpty()) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Es ist kein API-Key verf\u00fcgbar. Bitte kehren Sie zu Schritt 1 zur\u00fcck.",
					"API-Key fehlt", JOptionPane.WARNING_MESSAGE);
				return;
			}

			// Disabling before the deferred call blocks double clicks. The call still runs on the
			// event thread, just after the current event finishes.
			addCapBtn.setEnabled(false);
			SwingUtilities.invokeLater(() -> {
				try {
					Map<String, Object> result = adminApiService.createOrUpdateCapacity(dayDateStr, maxKg,
							reservedKgForApi, status, apiKey);
					// A null result counts as failure. The inputs are kept so they can be
					// corrected, and finally re-enables the button.
					if (result == null) {
						JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
							"Fehler beim Hinzuf\u00fcgen des Produktionstags. Bitte pr\u00fcfen Sie den API-Key und die Eingaben.",
							"Fehler", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// After a successful call, the key that worked is copied into the Info-tab
					// field.
					if (apiKeyField != null) {
						apiKeyField.setText(apiKey);
					}
					// Refresh the capacity data before resetting the form and reloading the
					// wizard's own list.
					updateCapacities(true);
					// Reset to the same defaults as at construction: empty maximum, "0" reserved,
					// status "Offen".
					setupWizardCapacityMaxKgField.setText("");
					setupWizardCapacityReservedField.setText("0");
					setupWizardCapacityStatusCombo.setSelectedItem("Offen");
					reloadSetupWizardCapacityRows();
				} finally {
					// This runs on every path, including a null result or an exception from the
					// service.
					addCapBtn.setEnabled(true);
				}
			});
		});
		JPanel addRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		addRow.setOpaque(false);
		addRow.add(addCapBtn);
		card.add(addRow, gbc);

		// Liste der bereits angelegten Produktionstage
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 10, 0);
		setupWizardCapacityListInner = new JPanel();
		setupWizardCapacityListInner.setLayout(new BoxLayout(setupWizardCapacityListInner, BoxLayout.Y_AXIS));
		setupWizardCapacityListInner.setOpaque(false);
		setupWizardCapacityListScroll = createSetupWizardEntryListScroll(setupWizardCapacityListInner);
		card.add(setupWizardCapacityListScroll, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(0, 0, 0, 0);
		JPanel linkWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		linkWrap.setOpaque(false);
		linkWrap.add(createSetupWizardTabLinkButton("Produktionstag im Tab \u00abProduktionstage\u00bb anlegen", 1,
				"/rsc/Icon/svg/calendar.svg"));
		card.add(linkWrap, gbc);

		outer.add(card, ogbc);
		setupContentPanel.add(outer, BorderLayout.NORTH);
		// The first list load is deferred until this step's components have been added to
		// setupContentPanel.
		SwingUtilities.invokeLater(this::reloadSetupWizardCapacityRows);
	}
}
