package gui.panel;

import core.AdminApiConfig;
import core.Config;
import gui.dialog.LoadingDialog;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import service.AdminApiService;
import service.ConnectorService;
import util.LogManager;
import util.PasswordFieldWithToggle;
import util.RetryWithTimeout;
import util.UIUtils;

/**
 * Admin panel for the online API: edits local production capacities, uploads them to the server
 * and shows online signups.
 */
public class PanelAdminApi extends JPanel {

    // ============================================================
    // STATE / UI FIELDS
    // ============================================================

    private static final LogManager logger = LogManager.getInstance();

    private PasswordFieldWithToggle apiKeyField;
    private JLabel statusLabel;
    private final AdminApiService adminApiService;
    private ConnectorService connectorService;
    private JTable onlineSignupsTable;
    private DefaultTableModel onlineSignupsTableModel;
    private JTable localCapacityTable;
    private DefaultTableModel localCapacityTableModel;

    /** Toolbar refresh icon of the signups refresh button. */
    private ImageIcon adminApiSignupsRefreshToolbarIcon;
    /** Check icon shown after signups were read successfully from the server. */
    private ImageIcon adminApiSignupsCheckToolbarIcon;
    private JButton signupsRefreshButton;

    /**
     * Dialog to edit local capacity (max kg, reserved local kg, status)
     */
    private void showEditLocalCapacityDialog(LocalDate dayDate, double maxKg, double reservedLocalKg, String statusStr) {
        // Modal: setVisible below blocks until the dialog is disposed.
        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), "Produktionstag bearbeiten", true);
        dialog.setLayout(new BorderLayout());

        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBackground(Config.getAppContentBgColor());
        formPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 16, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST;

        gbc.gridx = 0;
        gbc.gridy = 0;
        formPanel.add(new JLabel("Datum:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        String dateStrFormatted = Config.formatDateForDisplay(dayDate);
        JLabel dateLabel = new JLabel(dateStrFormatted);
        dateLabel.setFont(Config.getAppTextFont());
        formPanel.add(dateLabel, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Max. Produktionsmenge (kg):"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JTextField maxKgField = new JTextField(30);
        maxKgField.setFont(Config.getAppTextFont());
        maxKgField.setText(String.valueOf(maxKg));
        formPanel.add(maxKgField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Reserviert lokal (kg):"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JTextField reservedLocalKgField = new JTextField(30);
        reservedLocalKgField.setFont(Config.getAppTextFont());
        reservedLocalKgField.setText(String.valueOf(reservedLocalKg));
        formPanel.add(reservedLocalKgField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Status:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        String[] statusOptions = { "Offen", "Geschlossen", "Nur intern" };
        JComboBox<String> statusCombo = new JComboBox<>(statusOptions);
        statusCombo.setFont(Config.getAppTextFont());
        // Stored status values are mapped to the display texts of the combo. getStatusValue maps
        // the selection back before saving.
        statusCombo.setSelectedItem(getStatusDisplayText(statusStr));
        UIUtils.applyRoundedFilterFieldStyle(statusCombo);
        formPanel.add(statusCombo, gbc);

        JButton cancelButton = new JButton("Abbrechen");
        cancelButton.addActionListener(e -> dialog.dispose());

        JButton saveButton = new JButton("Speichern");
        saveButton.addActionListener(e -> {
            try {
                String maxKgStrInput = maxKgField.getText().trim();
                if (maxKgStrInput.isEmpty()) {
                    JOptionPane.showMessageDialog(dialog, "Bitte geben Sie eine maximale Produktionsmenge ein", "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Accepts a comma as decimal separator, e.g. "12,5" becomes 12.5. Non-numeric text
                // ends in the NumberFormatException handler below.
                double maxKgValue = Double.parseDouble(maxKgStrInput.replace(",", "."));
                if (maxKgValue <= 0) {
                    JOptionPane.showMessageDialog(dialog, "Die maximale Produktionsmenge muss grösser als 0 sein",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                String reservedLocalKgStrInput = reservedLocalKgField.getText().trim();
                // An empty reserved field means 0 kg. Only negative values are rejected, so 0 is
                // allowed.
                double reservedLocalKgValue = 0.0;
                if (!reservedLocalKgStrInput.isEmpty()) {
                    reservedLocalKgValue = Double.parseDouble(reservedLocalKgStrInput.replace(",", "."));
                    if (reservedLocalKgValue < 0) {
                        JOptionPane.showMessageDialog(dialog, "Die reservierte Menge darf nicht negativ sein", "Fehler",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                String statusDisplay = (String) statusCombo.getSelectedItem();
                String status = getStatusValue(statusDisplay);

                // Update in database
                try (Connection conn = core.DBManager.getConnection()) {
                    // Only updates an existing day, matched by Day_Date. Zero affected rows means
                    // the day was never created and ends in "nicht gefunden"; nothing is inserted.
                    String updateSql = "UPDATE Tabelle_Online_Capacity SET Max_Kg = ?, Reserved_Local_Kg = ?, Status = ?, Updated_At = CURRENT_TIMESTAMP WHERE Day_Date = ?";
                    try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                        // BigDecimal.valueOf goes through Double.toString, so 12.5 is stored as
                        // 12.5 rather than its full binary expansion.
                        updateStmt.setBigDecimal(1, java.math.BigDecimal.valueOf(maxKgValue));
                        updateStmt.setBigDecimal(2, java.math.BigDecimal.valueOf(reservedLocalKgValue));
                        updateStmt.setString(3, status);
                        updateStmt.setDate(4, java.sql.Date.valueOf(dayDate));

                        int rowsAffected = updateStmt.executeUpdate();
                        if (rowsAffected > 0) {
                            // Automatically upload to server
                            String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
                            // Without an API key the edit stays local only and no sync time is
                            // recorded. If the upload fails, the local row is already updated, but
                            // the sync time is not set and the dialog stays open.
                            if (!apiKey.isEmpty()) {
                                // The server receives ISO dates (yyyy-MM-dd), while the table
                                // shows dd.MM.yyyy.
                                String dayDateStr = dayDate.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                Map<String, Object> result = adminApiService.createOrUpdateCapacity(
                                        dayDateStr, maxKgValue, reservedLocalKgValue, status, apiKey);
                                if (result != null) {
                                    connectorService.updateLocalCapacitySyncTime(dayDateStr);
                                } else {
                                    JOptionPane.showMessageDialog(dialog, "Fehler beim Hochladen zum Server", "Fehler",
                                            JOptionPane.ERROR_MESSAGE);
                                    return;
                                }
                            }

                            JOptionPane.showMessageDialog(dialog, "Produktionstag erfolgreich aktualisiert", "Erfolg",
                                    JOptionPane.INFORMATION_MESSAGE);
                            dialog.dispose();
                            // Reloaded only after a successful save, so the table shows the new
                            // values and sync time.
                            loadLocalCapacities();
                        } else {
                            JOptionPane.showMessageDialog(dialog, "Produktionstag nicht gefunden", "Fehler",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }

            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog, "Ungültige Zahleneingabe", "Fehler",
                        JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                logger.logError("Fehler beim Aktualisieren des Produktionstags", ex);
                JOptionPane.showMessageDialog(dialog, "Fehler beim Aktualisieren. Bitte überprüfen Sie Ihre Eingaben.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });

        dialog.add(formPanel, BorderLayout.CENTER);
        dialog.add(buildAdminApiDialogFooter(cancelButton, saveButton), BorderLayout.SOUTH);

        // Enter in any field triggers Speichern, including its validation.
        dialog.getRootPane().setDefaultButton(saveButton);

        // Sizes from the content first, then enforces a minimum of 480 x 320 so the form is not
        // cramped.
        dialog.pack();
        if (dialog.getWidth() < 480) {
            dialog.setSize(480, dialog.getHeight());
        }
        if (dialog.getHeight() < 320) {
            dialog.setSize(dialog.getWidth(), 320);
        }
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Checks the connection and loads online signups when the "Anmeldungen" tab is opened (silent, no success popup).
     */
    private void refreshSignupsOnTabOpen() {
        // The connection status is refreshed even when no key is configured. With an empty key
        // only the table visibility is updated and nothing is fetched.
        String apiKey = resolveConfiguredApiKey();
        checkConnectionStatus(apiKey);
        if (apiKey.isEmpty()) {
            updateSignupsTableVisibility();
            return;
        }
        updateOnlineSignupsSilent(apiKey);
    }

    /**
     * Updates online signups in the background
     */
    private void updateOnlineSignups() {
        // A missing key is reported with a popup here, unlike the silent tab-open path.
        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie einen API-Key ein", "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        updateOnlineSignupsWithKey(apiKey, true);
    }

    private void updateOnlineSignupsSilent(String apiKey) {
        updateOnlineSignupsWithKey(apiKey, false);
    }

    private void updateOnlineSignupsWithKey(String apiKey, boolean showSuccessMessage) {
        statusLabel.setText("Aktualisiere Anmeldungen...");

        // Manual refresh requests a full sync with spinner and success flash. The silent tab-open
        // refresh passes false for all three.
        final boolean fullSync = showSuccessMessage;
        final String displayFromDate = computeSignupsDisplayFromDate();
        final boolean showSpinner = showSuccessMessage;
        // Shared by the watchdog timer and done(). Whichever of the two flips it first reports the
        // outcome, and the other returns without touching the UI. A result that arrives after a
        // timeout is therefore discarded and the table is left as it was.
        final java.util.concurrent.atomic.AtomicBoolean finished = new java.util.concurrent.atomic.AtomicBoolean(false);

        // Total budget is all attempts (retries plus the first call) as computed by
        // RetryWithTimeout, plus 5000 ms of slack. The watchdog should fire only after the
        // service's own retry loop would have given up.
        final long loadingTimeoutMs = RetryWithTimeout.calculateTotalTimeout(
                AdminApiConfig.getMaxRetries() + 1,
                AdminApiConfig.getRetryDelay(),
                AdminApiConfig.getApiTimeout()) + 5000L;

        // javax.swing.Timer takes an int delay. The long budget is clamped to Integer.MAX_VALUE
        // rather than cast directly, so a huge configured timeout cannot wrap to a negative delay.
        final javax.swing.Timer loadingWatchdog = new javax.swing.Timer((int) Math.min(Integer.MAX_VALUE, loadingTimeoutMs), e -> {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            statusLabel.setText("Zeitüberschreitung beim Laden");
            LoadingDialog.hideDialog(SwingUtilities.getWindowAncestor(this));
            JOptionPane.showMessageDialog(this,
                    "Zeitüberschreitung: Die Anmeldungen konnten nicht rechtzeitig vom Server geladen werden.\n\n"
                            + "Bitte die Internetverbindung und den API-Timeout in den Einstellungen prüfen.",
                    "Zeitüberschreitung", JOptionPane.ERROR_MESSAGE);
        });
        loadingWatchdog.setRepeats(false);

        if (showSpinner) {
            LoadingDialog.showDialog("Anmeldungen werden vom Server geladen...");
            // The watchdog runs only together with the spinner. A silent refresh has no overall
            // timeout and reports only through done().
            loadingWatchdog.start();
        }

        javax.swing.SwingWorker<Integer, Void> worker = new javax.swing.SwingWorker<>() {
            // Written in doInBackground and read in done() only after get() returned normally. On
            // failure it is never used.
            private Map<Long, Map<String, Object>> serverSignups = new HashMap<>();

            @Override
            protected Integer doInBackground() throws Exception {
                ConnectorService.SignupImportResult result = connectorService.importOnlineSignupsDetailed(apiKey, fullSync);
                if (!result.isFetchSucceeded()) {
                    Throwable cause = result.getFailureCause();
                    // Timeout-like causes are rethrown as TimeoutException and all other fetch
                    // failures as IOException with the cause. done() uses this to pick between the
                    // timeout text and the generic error text.
                    if (isTimeoutRelatedException(cause)) {
                        throw new java.util.concurrent.TimeoutException(
                                "Zeitüberschreitung beim Laden der Anmeldungen vom Server");
                    }
                    throw new java.io.IOException(
                            "Anmeldungen konnten nicht vom Server geladen werden",
                            cause);
                }
                serverSignups = buildSignupDisplayMapFromImport(result, apiKey, displayFromDate);
                return result.getImportedCount();
            }

            @Override
            protected void done() {
                // Stopped first in every case, so a watchdog that has not fired yet cannot fire
                // after the result is handled.
                loadingWatchdog.stop();
                // Lost the race to the watchdog. It has already hidden the spinner and shown the
                // timeout message, so this returns before the try block and its finally, and never
                // reads serverSignups.
                if (!finished.compareAndSet(false, true)) {
                    return;
                }
                try {
                    int importedCount = get();

                    populateOnlineSignupsTableFromDb(serverSignups);

                    if (importedCount > 0) {
                        statusLabel.setText(importedCount + " neue Anmeldungen importiert, "
                                + onlineSignupsTableModel.getRowCount() + " insgesamt");
                    } else {
                        // Counts the view rows when the table exists, so the message matches what
                        // the current filter shows rather than the whole model.
                        int visibleRowCount = onlineSignupsTable != null
                                ? onlineSignupsTable.getRowCount()
                                : onlineSignupsTableModel.getRowCount();
                        statusLabel.setText("Keine neuen Anmeldungen, " + visibleRowCount + " angezeigt");
                        updateSignupsTableVisibility();
                    }

                    if (showSuccessMessage) {
                        flashAdminApiToolbarRefreshSuccess(
                                signupsRefreshButton,
                                adminApiSignupsRefreshToolbarIcon,
                                adminApiSignupsCheckToolbarIcon);
                    }
                } catch (Exception e) {
                    // get() wraps anything thrown in doInBackground in an ExecutionException.
                    // Unwrap it so the timeout check sees the real cause.
                    Throwable cause = e instanceof java.util.concurrent.ExecutionException ? e.getCause() : e;
                    boolean timeout = isTimeoutRelatedException(cause);
                    statusLabel.setText(timeout ? "Zeitüberschreitung beim Laden" : "Fehler beim Aktualisieren");
                    logger.logError("Fehler beim Aktualisieren der Anmeldungen", cause != null ? cause : e);

                    String userMessage = timeout
                            ? "Zeitüberschreitung: Die Anmeldungen konnten nicht rechtzeitig vom Server geladen werden.\n\n"
                                    + "Bitte die Internetverbindung und den API-Timeout in den Einstellungen prüfen."
                            : "Fehler beim Aktualisieren der Anmeldungen. Bitte überprüfen Sie die Verbindung und den API-Key.";

                    JOptionPane.showMessageDialog(PanelAdminApi.this, userMessage,
                            timeout ? "Zeitüberschreitung" : "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                } finally {
                    if (showSpinner) {
                        LoadingDialog.hideDialog(SwingUtilities.getWindowAncestor(PanelAdminApi.this));
                    }
                }
            }
        };

        worker.execute();
    }

    /**
     * Synchronizes selected capacity to server
     */
    private void syncSelectedCapacityToServer() {
        int selectedRow = localCapacityTable.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Produktionstag aus",
                "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie einen API-Key ein", "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The selected index refers to the sorted or filtered view; the model row is needed to
        // read the underlying data.
        int modelRow = localCapacityTable.convertRowIndexToModel(selectedRow);
        // Column 1 holds the day as a dd.MM.yyyy string. Anything else fails to parse and aborts
        // before any DB access.
        String dateStr = (String) localCapacityTableModel.getValueAt(modelRow, 1);
        LocalDate dayDate;
        try {
            dayDate = LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Parsen des Datums", "Fehler",
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        statusLabel.setText("Lade Produktionstag zum Server hoch...");
        // Runs later on the event dispatch thread, so the label and dialogs inside can be updated
        // directly.
        SwingUtilities.invokeLater(() -> {
            try (Connection conn = core.DBManager.getConnection()) {
                // Re-reads the stored values instead of the table cells, so the upload sends what
                // is actually saved for that day.
                String sql = "SELECT Max_Kg, Reserved_Local_Kg, Status FROM Tabelle_Online_Capacity WHERE Day_Date = ?";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setDate(1, java.sql.Date.valueOf(dayDate));
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) {
                            double maxKg = rs.getDouble("Max_Kg");
                            double reservedLocalKg = rs.getDouble("Reserved_Local_Kg");
                            String status = rs.getString("Status");

                            String dayDateStr = dayDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                            Map<String, Object> result = adminApiService.createOrUpdateCapacity(
                                    dayDateStr, maxKg, reservedLocalKg, status, apiKey);

                            // A null result from the service counts as a failed upload. The sync
                            // time is recorded only on success.
                            if (result != null) {
                                connectorService.updateLocalCapacitySyncTime(dayDateStr);
                                statusLabel.setText("Produktionstag erfolgreich hochgeladen");
                                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                                        "Produktionstag erfolgreich zum Server hochgeladen", "Erfolg",
                                    JOptionPane.INFORMATION_MESSAGE);
                                loadLocalCapacities();
                            } else {
                                statusLabel.setText("Fehler beim Hochladen");
                                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                                        "Fehler beim Hochladen des Produktionstags", "Fehler",
                                    JOptionPane.ERROR_MESSAGE);
                            }
                        } else {
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Produktionstag nicht gefunden",
                                "Fehler", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            } catch (Exception e) {
                statusLabel.setText("Fehler beim Hochladen");
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Hochladen. Bitte überprüfen Sie die Verbindung und den API-Key.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Synchronizes all local capacities to server
     */
    private void syncCapacitiesToServer() {
        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie einen API-Key ein", "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        statusLabel.setText("Synchronisiere Produktionstage zum Server...");
        SwingUtilities.invokeLater(() -> {
            try {
                // Zero synced days is reported as information, not as an error. The table is
                // reloaded only when something was synced.
                int syncedCount = connectorService.syncCapacitiesToServer(apiKey);
                if (syncedCount > 0) {
                    statusLabel.setText(syncedCount + " Produktionstage erfolgreich synchronisiert");
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            syncedCount + " Produktionstage erfolgreich zum Server synchronisiert", "Erfolg",
                            JOptionPane.INFORMATION_MESSAGE);
                    loadLocalCapacities();
                } else {
                    statusLabel.setText("Keine Produktionstage zum Synchronisieren");
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Keine Produktionstage zum Synchronisieren",
                            "Info", JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (Exception e) {
                statusLabel.setText("Fehler beim Synchronisieren");
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Synchronisieren. Bitte überprüfen Sie die Verbindung und den API-Key.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

}
