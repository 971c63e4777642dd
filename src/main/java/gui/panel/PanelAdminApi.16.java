package gui.panel;
import core.Config;
import core.DBManager;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import service.AdminApiService;
import service.ConnectorService;
import util.LogManager;
import util.PasswordFieldWithToggle;
import util.UIUtils;

/**
 * Panel für Admin-Verwaltung (Online-API)
 */
public class PanelAdminApi extends JPanel {
    
    private static final LogManager logger = LogManager.getInstance();

    private PasswordFieldWithToggle apiKeyField;

    
    
    // Service
    private final AdminApiService adminApiService;
    private ConnectorService connectorService;
    
    // Tabellen-Model für Admin-API (Produktionstage)
    private JTable localCapacityTable;
    private DefaultTableModel localCapacityTableModel;

    /**
     * This is the result of one series day. Each value feeds one counter in the summary.
     */
    private enum CapacitySeriesDayOutcome {
        CREATED,
        SKIPPED_PAST,
        SKIPPED_EXISTS,
        SKIPPED_BEYOND_PLANNING_HORIZON,
        FAILED
    }

    /**
     * Ein Tag in der Serie: anlegen, reaktivieren (gelöschter Eintrag) oder überspringen.
     */
    private CapacitySeriesDayOutcome attemptInsertCapacitySeriesDay(
            LocalDate dayDate,
            double maxKg,
            double reservedLocalKg,
            String status) {
        // Today itself is allowed, because only dates strictly before today are skipped.
        if (dayDate.isBefore(LocalDate.now())) {
            return CapacitySeriesDayOutcome.SKIPPED_PAST;
        }
        // The horizon is checked again per day, so each day is judged against the limit at the
        // moment it is written.
        if (dayDate.isAfter(maxAllowedCapacityPlanningDate())) {
            return CapacitySeriesDayOutcome.SKIPPED_BEYOND_PLANNING_HORIZON;
        }
        // Each day opens its own connection. A failure on one day does not roll back days already
        // written.
        try (Connection conn = DBManager.getConnection()) {
            String checkSql = "SELECT Status FROM Tabelle_Online_Capacity WHERE Day_Date = ?";
            try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
                checkStmt.setDate(1, java.sql.Date.valueOf(dayDate));
                try (ResultSet rs = checkStmt.executeQuery()) {
                    // A row already exists for this date. Only a row whose status counts as
                    // deleted is revived. Any other existing row is left untouched and reported as
                    // SKIPPED_EXISTS.
                    if (rs.next()) {
                        String existingStatus = rs.getString("Status");
                        if (!isOnlineCapacityStatusDeleted(existingStatus)) {
                            return CapacitySeriesDayOutcome.SKIPPED_EXISTS;
                        }
                        // Reviving a soft-deleted row also resets Registered_Kg to 0 and
                        // Last_Sync_At to NULL. The day then counts as new and unsynced until the
                        // server call below succeeds.
                        String reviveSql =
                                "UPDATE Tabelle_Online_Capacity SET Max_Kg = ?, Reserved_Local_Kg = ?, Registered_Kg = 0, Status = ?, "
                                        + "Last_Sync_At = NULL, Updated_At = CURRENT_TIMESTAMP WHERE Day_Date = ?";
                        try (PreparedStatement rev = conn.prepareStatement(reviveSql)) {
                            rev.setBigDecimal(1, BigDecimal.valueOf(maxKg));
                            rev.setBigDecimal(2, BigDecimal.valueOf(reservedLocalKg));
                            rev.setString(3, status);
                            rev.setDate(4, java.sql.Date.valueOf(dayDate));
                            rev.executeUpdate();
                        }
                        // The API key is read from the field for every day, so its current content
                        // decides whether the server is contacted.
                        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
                        if (!apiKey.isEmpty()) {
                            String dayDateStr = dayDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                            Map<String, Object> result =
                                    adminApiService.createOrUpdateCapacity(dayDateStr, maxKg, reservedLocalKg, status, apiKey);
                            // A null server result makes this day FAILED. The local row written
                            // above stays in place, and only the sync time is not recorded.
                            if (result == null) {
                                return CapacitySeriesDayOutcome.FAILED;
                            }
                            // The sync time is set only after the server accepted the day. Without
                            // an API key the day stays local-only but still counts as CREATED.
                            connectorService.updateLocalCapacitySyncTime(dayDateStr);
                        }
                        return CapacitySeriesDayOutcome.CREATED;
                    }
                }
            }

            // The insert is reached only when no row exists for this date.
            String insertSql =
                    "INSERT INTO Tabelle_Online_Capacity (Day_Date, Max_Kg, Reserved_Local_Kg, Status, Created_At, Updated_At) "
                            + "VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)";
            try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                insertStmt.setDate(1, java.sql.Date.valueOf(dayDate));
                insertStmt.setBigDecimal(2, BigDecimal.valueOf(maxKg));
                insertStmt.setBigDecimal(3, BigDecimal.valueOf(reservedLocalKg));
                insertStmt.setString(4, status);
                insertStmt.executeUpdate();
            }

            String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
            if (!apiKey.isEmpty()) {
                String dayDateStr = dayDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                Map<String, Object> result =
                        adminApiService.createOrUpdateCapacity(dayDateStr, maxKg, reservedLocalKg, status, apiKey);
                if (result == null) {
                    return CapacitySeriesDayOutcome.FAILED;
                }
                connectorService.updateLocalCapacitySyncTime(dayDateStr);
            }
            return CapacitySeriesDayOutcome.CREATED;
        } catch (Exception ex) {
            logger.logError("Serie: Fehler beim Anlegen des Produktionstags " + dayDate, ex);
            return CapacitySeriesDayOutcome.FAILED;
        }
    }

    /**
     * Zeiträume mit Wochentagen: jeder Kalendertag im Bereich wird geprüft und an den ausgewählten Wochentagen angelegt.
     */
    private void showAddLocalCapacitySeriesDialog() {
        JDialog dialog = new JDialog(
                (Frame) SwingUtilities.getWindowAncestor(this),
                "Serie hinzufügen",
                true);
        dialog.setLayout(new BorderLayout());

        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBackground(Config.getAppContentBgColor());
        formPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 16, 20));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 10, 8, 10);
        gbc.anchor = GridBagConstraints.WEST;

        LocalDate today = LocalDate.now();

        gbc.gridx = 0;
        gbc.gridy = 0;
        formPanel.add(new JLabel("Von:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        Date spinMin = capacityPlanningSpinnerMinDate();
        Date spinMax = capacityPlanningSpinnerMaxDate();
        JSpinner startSpinner = new JSpinner(
                new SpinnerDateModel(Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant()), spinMin, spinMax, Calendar.DAY_OF_MONTH));
        JSpinner.DateEditor startEd = new JSpinner.DateEditor(startSpinner, "dd.MM.yyyy");
        startSpinner.setEditor(startEd);
        startSpinner.setFont(Config.getAppTextFont());
        formPanel.add(startSpinner, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Bis:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        // The default end is four weeks ahead, clamped to the planning limit. Example: today 02.03
        // gives 30.03 unless the limit is earlier.
        LocalDate defaultEnd = today.plusWeeks(4);
        if (defaultEnd.isAfter(maxAllowedCapacityPlanningDate())) {
            defaultEnd = maxAllowedCapacityPlanningDate();
        }
        JSpinner endSpinner = new JSpinner(
                new SpinnerDateModel(Date.from(defaultEnd.atStartOfDay(ZoneId.systemDefault()).toInstant()), spinMin, spinMax, Calendar.DAY_OF_MONTH));
        JSpinner.DateEditor endEd = new JSpinner.DateEditor(endSpinner, "dd.MM.yyyy");
        endSpinner.setEditor(endEd);
        endSpinner.setFont(Config.getAppTextFont());
        formPanel.add(endSpinner, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JLabel dowHint = new JLabel(
                "<html>Wochentage (nur ausgewählte werden angelegt):</html>");
        dowHint.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        formPanel.add(dowHint, gbc);
        gbc.gridy = 3;
        JPanel dowRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        dowRow.setOpaque(false);
        // Index i must match between order, dowLabels and dowBoxes. Index 0 is Monday and "Mo",
        // index 6 is Sunday and "So".
        DayOfWeek[] order = {
                DayOfWeek.MONDAY,
                DayOfWeek.TUESDAY,
                DayOfWeek.WEDNESDAY,
                DayOfWeek.THURSDAY,
                DayOfWeek.FRIDAY,
                DayOfWeek.SATURDAY,
                DayOfWeek.SUNDAY
        };
        String[] dowLabels = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
        JCheckBox[] dowBoxes = new JCheckBox[7];
        for (int i = 0; i < 7; i++) {
            // All seven weekdays start checked, so by default every day in the range is attempted.
            dowBoxes[i] = new JCheckBox(dowLabels[i], true);
            dowBoxes[i].setFont(Config.getAppTextFont());
            dowRow.add(dowBoxes[i]);
        }
        formPanel.add(dowRow, gbc);
        gbc.gridwidth = 1;

        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Max. Produktionsmenge (kg):"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JTextField maxKgField = new JTextField(24);
        maxKgField.setFont(Config.getAppTextFont());
        formPanel.add(maxKgField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Reserviert lokal (kg):"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JTextField reservedLocalKgField = new JTextField(24);
        reservedLocalKgField.setFont(Config.getAppTextFont());
        reservedLocalKgField.setText("0");
        formPanel.add(reservedLocalKgField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 6;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Status:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JComboBox<String> statusCombo = new JComboBox<>(new String[]{"Offen", "Geschlossen", "Nur intern"});
        statusCombo.setFont(Config.getAppTextFont());
        statusCombo.setSelectedItem("Offen");
        UIUtils.applyRoundedFilterFieldStyle(statusCombo);
        formPanel.add(statusCombo, gbc);

        JButton cancelButton = new JButton("Abbrechen");
        cancelButton.addActionListener(e -> dialog.dispose());

        JButton saveButton = new JButton("Serie anlegen");
        saveButton.addActionListener(e -> {
            Date sv = (Date) startSpinner.getValue();
            Date ev = (Date) endSpinner.getValue();
            // The same system zone is used as when the spinner values were built, so start-of-day
            // maps back to the same calendar date.
            LocalDate start = sv.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate end = ev.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // Equal start and end is accepted and yields a single day.
            if (end.isBefore(start)) {
                JOptionPane.showMessageDialog(dialog, "Das Enddatum liegt vor dem Startdatum.", "Hinweis", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Typed-in dates are checked against the planning limit here as well as by the spinner
            // bounds.
            if (start.isAfter(maxAllowedCapacityPlanningDate()) || end.isAfter(maxAllowedCapacityPlanningDate())) {
                JOptionPane.showMessageDialog(dialog,
                        "Produktionstage dürfen höchstens bis zum " + formatCapacityPlanningLimitDate() + " angelegt werden.",
                        "Hinweis",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            boolean anyDow = false;
            EnumSet<DayOfWeek> allowed = EnumSet.noneOf(DayOfWeek.class);
            for (int i = 0; i < 7; i++) {
                if (dowBoxes[i].isSelected()) {
                    anyDow = true;
                    allowed.add(order[i]);
                }
            }
            if (!anyDow) {
                JOptionPane.showMessageDialog(dialog, "Bitte mindestens einen Wochentag auswählen.", "Hinweis", JOptionPane.WARNING_MESSAGE);
                return;
            }

            String maxKgStr = maxKgField.getText().trim();
            if (maxKgStr.isEmpty()) {
                JOptionPane.showMessageDialog(dialog, "Bitte geben Sie eine maximale Produktionsmenge ein.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            double maxKg;
            double reservedLocalKg;
            try {
                // A comma is accepted as the decimal separator, so "12,5" becomes 12.5. "1.000,5"
                // becomes "1.000.5" and ends as invalid input.
                maxKg = Double.parseDouble(maxKgStr.replace(",", "."));
                // Zero is rejected, so each created day has a positive maximum.
                if (maxKg <= 0) {
                    JOptionPane.showMessageDialog(dialog, "Die maximale Produktionsmenge muss grösser als 0 sein.", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                String reservedLocalKgStr = reservedLocalKgField.getText().trim();
                // An empty reserved field means 0. Only a negative value is rejected.
                reservedLocalKg = 0;
                if (!reservedLocalKgStr.isEmpty()) {
                    reservedLocalKg = Double.parseDouble(reservedLocalKgStr.replace(",", "."));
                    if (reservedLocalKg < 0) {
                        JOptionPane.showMessageDialog(dialog, "Die reservierte Menge darf nicht negativ sein.", "Fehler", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog, "Ungültige Zahleneingabe.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }

            String statusDisplay = (String) statusCombo.getSelectedItem();
            // The combo shows display labels. getStatusValue turns the label into the value that
            // is stored and sent.
            String status = getStatusValue(statusDisplay);

            int nCreated = 0;
            int nSkipPast = 0;
            int nSkipExists = 0;
            int nSkipHorizon = 0;
            int nFail = 0;
            // The range is inclusive on both ends. Example: Monday to the following Sunday with
            // only Mo and Fr checked gives 2 attempts.
            for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
                // Unchecked weekdays are skipped silently and do not show up in any counter of the
                // summary.
                if (!allowed.contains(d.getDayOfWeek())) {
                    continue;
                }
                CapacitySeriesDayOutcome o =
                        attemptInsertCapacitySeriesDay(d, maxKg, reservedLocalKg, status);
                switch (o) {
                    case CREATED -> nCreated++;
                    case SKIPPED_PAST -> nSkipPast++;
                    case SKIPPED_EXISTS -> nSkipExists++;
                    case SKIPPED_BEYOND_PLANNING_HORIZON -> nSkipHorizon++;
                    case FAILED -> nFail++;
                    default -> {
                    }
                }
            }

            // The dialog is disposed before reloading and before the summary appears. That is why
            // the summary uses the panel as its parent.
            dialog.dispose();
            loadLocalCapacities();
            StringBuilder summary = new StringBuilder();
            // The created count is always shown, even when it is 0. Each skip or failure line
            // appears only when its count is above 0.
            summary.append(String.format(Locale.GERMANY, "Neu angelegt: %d", nCreated));
            if (nSkipExists > 0) {
                summary.append(String.format(Locale.GERMANY, "%nÜbersprungen (bereits vorhanden): %d", nSkipExists));
            }
            if (nSkipPast > 0) {
                summary.append(String.format(Locale.GERMANY, "%nÜbersprungen (Vergangenheit): %d", nSkipPast));
            }
            if (nSkipHorizon > 0) {
                summary.append(String.format(Locale.GERMANY, "%nÜbersprungen (nach %s): %d",
                        formatCapacityPlanningLimitDate(), nSkipHorizon));
            }
            if (nFail > 0) {
                summary.append(String.format(Locale.GERMANY, "%nFehler (z. B. Server): %d", nFail));
            }
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    summary.toString(),
                    "Serie hinzufügen",
                    JOptionPane.INFORMATION_MESSAGE);
        });

        dialog.add(formPanel, BorderLayout.CENTER);
        dialog.add(buildAdminApiDialogFooter(cancelButton, saveButton), BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(saveButton);
        dialog.pack();
        // The dialog is at least 520x420 after packing, and larger only if its content needs more.
        if (dialog.getWidth() < 520) {
            dialog.setSize(520, dialog.getHeight());
        }
        if (dialog.getHeight() < 420) {
            dialog.setSize(dialog.getWidth(), 420);
        }
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
    
    /**
     * Lädt den Produktionstag zum Datum aus der Datenbank und öffnet den Bearbeiten-Dialog
     * @param dayDate Der Tag des Produktionstages
     */
    private void editLocalCapacityForDate(LocalDate dayDate) {
        try (Connection conn = DBManager.getConnection()) {
            // The row is matched by date only, and its status is not filtered.
            String selectSql = "SELECT Max_Kg, Reserved_Local_Kg, Status FROM Tabelle_Online_Capacity WHERE Day_Date = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
                pstmt.setDate(1, java.sql.Date.valueOf(dayDate));
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        // A NULL amount makes doubleValue throw. The catch below then reports it
                        // as a load error.
                        double maxKg = rs.getBigDecimal("Max_Kg").doubleValue();
                        double reservedLocalKg = rs.getBigDecimal("Reserved_Local_Kg").doubleValue();
                        String statusStr = rs.getString("Status");
                        
                        showEditLocalCapacityDialog(dayDate, maxKg, reservedLocalKg, statusStr);
                    } else {
                        JOptionPane.showMessageDialog(
                            UIUtils.dialogParent(this), 
                            "Produktionstag für dieses Datum nicht gefunden", 
                            "Fehler", 
                            JOptionPane.ERROR_MESSAGE
                        );
                    }
                }
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Laden des Produktionstags", e);
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Fehler beim Laden des Produktionstags. Bitte versuchen Sie es erneut.",
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }
    
    /**
     * Öffnet den Bearbeiten-Dialog für den in der Tabelle ausgewählten Produktionstag
     */
    private void editSelectedLocalCapacity() {
        int selectedRow = localCapacityTable.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Bitte wählen Sie einen Produktionstag aus",
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        
        // The view index is converted to a model index, so the right row is read when the table is
        // sorted or filtered.
        int modelRow = localCapacityTable.convertRowIndexToModel(selectedRow);
        
        // Column 7 holds the sync state. Rows marked "Nur auf Server" have no local row, so they
        // are not editable here.
        Object serverSyncCol = localCapacityTableModel.getValueAt(modelRow, 7); // Server Sync Spalte
        if (serverSyncCol != null && "Nur auf Server".equals(serverSyncCol.toString().trim())) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Dieser Produktionstag ist nur auf dem Online-Server gespeichert, nicht in Ihrer "
                    + "lokalen Datenbank.\n\n"
                    + "Wählen Sie „Aktualisieren“, um Daten vom Server zu übernehmen, oder legen Sie "
                    + "den Tag über „Hinzufügen“ manuell an.",
                "Nur auf Server",
                JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        // Hole Daten aus dem Tabellen-Model
        String dateStr = (String) localCapacityTableModel.getValueAt(modelRow, 1);
        // The cell values are read as text and parsed again when the dialog is opened.
        String maxKgStr = String.valueOf(localCapacityTableModel.getValueAt(modelRow, 2));
        String reservedLocalKgStr = String.valueOf(localCapacityTableModel.getValueAt(modelRow, 3));
        String statusDisplay = (String) localCapacityTableModel.getValueAt(modelRow, 6);
        // The status column shows the display label, which is mapped back to the stored value
        // here.
        String statusStr = getStatusValue(statusDisplay);
        
        LocalDate dayDate;
        try {
            // The date column is expected as dd.MM.yyyy. Any other text ends with an error message
            // and no dialog.
            dayDate = LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this), 
                "Fehler beim Parsen des Datums", 
                "Fehler", 
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        
        showEditLocalCapacityDialog(dayDate, Double.parseDouble(maxKgStr), Double.parseDouble(reservedLocalKgStr), statusStr);
    }
}
