package gui.panel;
import core.Config;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import service.AdminApiService;
import util.LogManager;
import util.PasswordFieldWithToggle;
import util.UIUtils;

public class PanelAdminApi extends JPanel {
    
    private static final LogManager logger = LogManager.getInstance();
    
    // UI Komponenten
    private PasswordFieldWithToggle apiKeyField;
    private JLabel statusLabel;
    
    // Tabelle für Kapazitäten (Produktionstage)
    private JTable capacityTable;
    private DefaultTableModel capacityTableModel;
    
    // Tabelle für Anmeldungen
    private JTable signupsTable;
    private DefaultTableModel signupsTableModel;
    private TableRowSorter<DefaultTableModel> signupsTableSorter;
    private boolean showPastSignups = false;
    
    // Tabelle für Widget Origins
    private JTable widgetOriginsTable;
    private DefaultTableModel widgetOriginsTableModel;
    
    // Ladestatus-Komponenten für alle drei Bereiche
    private JProgressBar capacityProgressBar;
    private JPanel capacityLoadingPanel;
    private JProgressBar signupsProgressBar;
    private JPanel signupsLoadingPanel;
    private JProgressBar widgetOriginsProgressBar;
    private JPanel widgetOriginsLoadingPanel;
    
    // Admin API Service
    private final AdminApiService adminApiService;
    
    // Status-Codes für verschiedene Bereiche: "API_ERROR" für API-Fehler, "NO_INTERNET" für fehlende Verbindung
    private String lastCapacityError = null;
    private String lastSignupsError = null;
    private String lastWidgetOriginsError = null;

    /**
     * True, wenn in der Kette der Ausnahme eine Timeout-Bedeutung gefunden wird
     * (z. B. {@link java.util.concurrent.TimeoutException}, Socket-Timeout, SQL-Timeout
     * oder eine Meldung, die auf einen Timeout hinweist).
     */
    private static boolean isTimeoutRelatedException(Throwable t) {
        // Walks the whole cause chain. For example, a generic exception wrapping a
        // SocketTimeoutException still returns true.
        for (Throwable e = t; e != null; e = e.getCause()) {
            if (e instanceof java.util.concurrent.TimeoutException
                    || e instanceof java.net.SocketTimeoutException
                    || e instanceof java.sql.SQLTimeoutException) {
                return true;
            }
            String msg = e.getMessage();
            if (msg != null) {
                // A fixed locale keeps lowercasing the same regardless of the platform default.
                // Matching is by substring, so a message such as "Read timed out" counts as a
                // timeout.
                String m = msg.toLowerCase(Locale.GERMAN);
                if (m.contains("timeout")
                        || m.contains("timed out")
                        || m.contains("zeitüberschreitung")
                        || m.contains("zeitueberschreitung")) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Lädt die Kapazitäten (Produktionstage) von der API
     */
    private void loadCapacities() {
        // The key is trimmed, so a whitespace-only key counts as empty. It is read once and
        // captured by the lambda, so edits to the field after the click do not affect this load.
        String apiKey = apiKeyField.getText().trim();
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte geben Sie einen API-Key ein", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Ladeanimation anzeigen
        if (capacityLoadingPanel != null) {
            capacityLoadingPanel.setVisible(true);
            capacityProgressBar.setIndeterminate(true);
        }
        statusLabel.setText("Lade Produktionstage...");
        
        // Verwende SwingUtilities.invokeLater, um UI-Updates nach dem nächsten Repaint-Zyklus durchzuführen
        SwingUtilities.invokeLater(() -> {
            try {
                // Ab frühestem Datum, ohne Enddatum
                String fromDate = "1900-01-01";
                String toDate = null;
                List<Map<String, Object>> capacities = adminApiService.getCapacities(apiKey, fromDate, toDate);
                if (capacities != null) {
                    // Fehler-Code zurücksetzen
                    lastCapacityError = null;
                    // Tabelle leeren
                    capacityTableModel.setRowCount(0);
                    for (Map<String, Object> capacity : capacities) {
                    	// Rows with a deleted status are skipped before any formatting. A status
                    	// or dayDate value that is not a String throws ClassCastException. That
                    	// lands in the catch below after setRowCount(0), so the table keeps only
                    	// the rows added before the bad entry.
                    	if (isOnlineCapacityStatusDeleted((String) capacity.get("status"))) {
                    		continue;
                    	}
                        // Format date from yyyy-MM-dd to display format
                        String dayDateStr = (String) capacity.get("dayDate");
                        String formattedDate = dayDateStr;
                        if (dayDateStr != null && !dayDateStr.isEmpty()) {
                            try {
                                // The API delivers yyyy-MM-dd. Any text that does not parse is
                                // shown as received instead of dropping the row.
                                java.time.LocalDate date = java.time.LocalDate.parse(dayDateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                formattedDate = Config.formatDateForDisplay(date);
                            } catch (Exception e) {
                                // Fallback to original if parsing fails
                                formattedDate = dayDateStr;
                            }
                        }
                        
                        Object[] row = {
                            formattedDate,
                            capacity.get("maxKg"),
                            capacity.get("reservedLocalKg"),
                            capacity.get("registeredKg"),
                            capacity.get("freeKg"),
                            getStatusDisplayText((String) capacity.get("status"))
                        };
                        capacityTableModel.addRow(row);
                    }
                    // Update status label with visible row count
                    int visibleRowCount = (capacityTable != null) ? capacityTable.getRowCount() : capacityTableModel.getRowCount();
                    statusLabel.setText("Produktionstage geladen: " + visibleRowCount);
                    updateCapacityTableVisibility();
                } else {
                    lastCapacityError = "API_ERROR";
                    statusLabel.setText("Fehler beim Laden der Produktionstage");
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Laden der Produktionstage. Bitte überprüfen Sie den API-Key und die Verbindung.", 
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                    updateCapacityTableVisibility();
                }
            } catch (Exception e) {
                // Fehler-Code setzen: NO_INTERNET bei Netzwerkfehlern, sonst API_ERROR
                lastCapacityError = isNetworkRelatedException(e) ? "NO_INTERNET" : "API_ERROR";
                statusLabel.setText("Fehler beim Laden der Produktionstage");
                logger.logError("Fehler beim Laden der Produktionstage", e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Produktionstage. Bitte überprüfen Sie die Verbindung und den API-Key.",
                    "Fehler", JOptionPane.ERROR_MESSAGE);
                updateCapacityTableVisibility();
            } finally {
                // Ladeanimation ausblenden (läuft immer, auch bei Fehlern)
                if (capacityLoadingPanel != null) {
                    capacityLoadingPanel.setVisible(false);
                    capacityProgressBar.setIndeterminate(false);
                }
            }
        });
    }

    
    /**
     * Lädt die Anmeldungen von der API
     */
    private void loadSignups() {
        String apiKey = apiKeyField.getText().trim();
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte geben Sie einen API-Key ein", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Ladeanimation anzeigen
        if (signupsLoadingPanel != null) {
            signupsLoadingPanel.setVisible(true);
            signupsProgressBar.setIndeterminate(true);
        }
        statusLabel.setText("Lade Anmeldungen...");
        
        // Verwende SwingUtilities.invokeLater, um UI-Updates nach dem nächsten Repaint-Zyklus durchzuführen
        SwingUtilities.invokeLater(() -> {
            try {
                // Ohne Datumseinschränkung
                String fromDate = null;
                String toDate = null;
                List<Map<String, Object>> signups = adminApiService.getSignups(apiKey, fromDate, toDate, null);
                if (signups != null) {
                    // Fehler-Code zurücksetzen
                    lastSignupsError = null;
                    // Clear table rows
                    signupsTableModel.setRowCount(0);
                    for (Map<String, Object> signup : signups) {
                        // Format date from yyyy-MM-dd to display format
                        String dayDateStr = (String) signup.get("dayDate");
                        String formattedDate = dayDateStr;
                        if (dayDateStr != null && !dayDateStr.isEmpty()) {
                            // Same conversion as for capacities. The result must stay parseable by
                            // the dd.MM.yyyy pattern in applySignupsFilter, or past rows are no
                            // longer hidden.
                            try {
                                java.time.LocalDate date = java.time.LocalDate.parse(dayDateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                formattedDate = Config.formatDateForDisplay(date);
                            } catch (Exception e) {
                                // Fallback to original if parsing fails
                                formattedDate = dayDateStr;
                            }
                        }
                        
                        Object[] row = {
                            signup.get("id"),
                            formattedDate,
                            signup.get("amountKg"),
                            signup.get("customerName"),
                            signup.get("phone"),
                            signup.get("email"),
                            signup.get("status")
                        };
                        signupsTableModel.addRow(row);
                    }
                    // Apply filter after loading to respect current filter setting
                    applySignupsFilter();
                    // Update status label with visible row count
                    int visibleRowCount = (signupsTable != null) ? signupsTable.getRowCount() : signupsTableModel.getRowCount();
                    statusLabel.setText("Anmeldungen geladen: " + visibleRowCount);
                    updateSignupsTableVisibility();
                } else {
                    lastSignupsError = "API_ERROR";
                    statusLabel.setText("Fehler beim Laden der Anmeldungen");
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Laden der Anmeldungen. Bitte überprüfen Sie den API-Key und die Verbindung.", 
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                    updateSignupsTableVisibility();
                }
            } catch (Exception e) {
                // Fehler-Code setzen: NO_INTERNET bei Netzwerkfehlern, sonst API_ERROR
                lastSignupsError = isNetworkRelatedException(e) ? "NO_INTERNET" : "API_ERROR";
                statusLabel.setText("Fehler beim Laden der Anmeldungen");
                logger.logError("Fehler beim Laden der Anmeldungen", e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Anmeldungen. Bitte überprüfen Sie die Verbindung und den API-Key.",
                    "Fehler", JOptionPane.ERROR_MESSAGE);
                updateSignupsTableVisibility();
            } finally {
                // Ladeanimation ausblenden (läuft immer, auch bei Fehlern)
                if (signupsLoadingPanel != null) {
                    signupsLoadingPanel.setVisible(false);
                    signupsProgressBar.setIndeterminate(false);
                }
            }
        });
    }

    /**
     * Lädt die Widget Origins von der API
     */
    private void loadWidgetOrigins() {
        loadWidgetOrigins(false);
    }
    
    /**
     * Lädt die Widget Origins von der API
     * @param isInitialLoad true: ohne API-Key wird keine Fehlermeldung angezeigt
     */
    private void loadWidgetOrigins(boolean isInitialLoad) {
        String apiKey = apiKeyField.getText().trim();
        if (apiKey.isEmpty()) {
            // During the initial load a missing key is normal. The table state is refreshed
            // without an error dialog.
            if (isInitialLoad) {
                // Stiller Modus beim initialen Laden - nur Tabelle aktualisieren
                updateWidgetOriginsTableVisibility();
                return;
            } else {
                // Normaler Modus bei manuellem Aktualisieren
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte geben Sie einen API-Key ein", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        
        // Ladeanimation anzeigen
        if (widgetOriginsLoadingPanel != null) {
            widgetOriginsLoadingPanel.setVisible(true);
            widgetOriginsProgressBar.setIndeterminate(true);
        }
        statusLabel.setText("Lade Widget-Origins...");
        
        // SwingWorker für Hintergrundverarbeitung verwenden
        new SwingWorker<Void, Void>() {
            private List<Map<String, Object>> origins;
            
            // Runs off the event thread. If getWidgetOrigins throws here, origins stays null and
            // done() takes the API_ERROR branch; the catch in done() only sees exceptions raised
            // by done's own code, so that exception is never logged.
            @Override
            protected Void doInBackground() {
                // Hintergrundarbeit (blockierende API-Anfrage)
                origins = adminApiService.getWidgetOrigins(apiKey);
                return null;
            }
            
            @Override
            protected void done() {
                try {
                    if (origins != null) {
                        // Fehler-Code zurücksetzen
                        lastWidgetOriginsError = null;
                        // The old rows are cleared only when the API returned a list, so a failed
                        // load leaves the previous rows in place.
                        widgetOriginsTableModel.setRowCount(0);
                        // Sortieren nach ID (aufsteigend)
                        ArrayList<Map<String, Object>> sortedOrigins = new ArrayList<>(origins);
                        // Sort key for each origin. Numeric ids use intValue, so 7.9 sorts as 7; a
                        // null or non-numeric id becomes "null" or unparsable text and sorts as 0,
                        // ahead of all positive ids. List.sort is stable, so origins with equal
                        // keys keep the order the API returned.
                        sortedOrigins.sort(Comparator.comparingInt(m -> {
                            Object idObj = m.get("id");
                            if (idObj instanceof Number) {
                                return ((Number) idObj).intValue();
                            }
                            try {
                                return Integer.parseInt(String.valueOf(idObj));
                            } catch (NumberFormatException ex) {
                                return 0;
                            }
                        }));
                        for (Map<String, Object> origin : sortedOrigins) {
                            // Format createdAt von ISO String zu lokalem Datum/Zeit
                            String createdAtStr = (String) origin.get("createdAt");
                            String formattedCreatedAt = createdAtStr;
                            if (createdAtStr != null && !createdAtStr.isEmpty()) {
                                try {
                                    java.time.Instant instant = java.time.Instant.parse(createdAtStr);
                                    java.time.LocalDateTime dateTime = java.time.LocalDateTime.ofInstant(instant, java.time.ZoneId.systemDefault());
                                    String datePattern = Config.getDateFormatPattern();
                                    String timePattern = "HH:mm:ss";
                                    String fullPattern = datePattern + " " + timePattern;
                                    formattedCreatedAt = dateTime.format(DateTimeFormatter.ofPattern(fullPattern));
                                } catch (Exception e) {
                                    // Fallback to original if parsing fails
                                    formattedCreatedAt = createdAtStr;
                                }
                            }

                            // The fourth column starts empty for every origin.
                            Object[] row = { origin.get("id"), origin.get("origin"), formattedCreatedAt, "" };
                            widgetOriginsTableModel.addRow(row);
                        }
                        int visibleRowCount = (widgetOriginsTable != null) ? widgetOriginsTable.getRowCount() : widgetOriginsTableModel.getRowCount();
                        statusLabel.setText("Widget-Origins geladen: " + visibleRowCount);
                        updateWidgetOriginsTableVisibility();
                    } else {
                        lastWidgetOriginsError = "API_ERROR";
                        statusLabel.setText("Fehler beim Laden der Widget-Origins");
                        JOptionPane.showMessageDialog(PanelAdminApi.this,
                            "Fehler beim Laden der Widget-Origins. Bitte überprüfen Sie den API-Key und die Verbindung.", 
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                        updateWidgetOriginsTableVisibility();
                    }
                } catch (Exception e) {
                    // Fehler-Code setzen: NO_INTERNET bei Netzwerkfehlern, sonst API_ERROR
                    lastWidgetOriginsError = isNetworkRelatedException(e) ? "NO_INTERNET" : "API_ERROR";
                    statusLabel.setText("Fehler beim Laden der Widget-Origins");
                    logger.logError("Fehler beim Laden der Widget-Origins", e);
                    JOptionPane.showMessageDialog(PanelAdminApi.this,
                        "Fehler beim Laden der Widget-Origins. Bitte überprüfen Sie die Verbindung und den API-Key.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                    updateWidgetOriginsTableVisibility();
                } finally {
                    // Ladeanimation ausblenden (läuft immer, auch bei Fehlern)
                    if (widgetOriginsLoadingPanel != null) {
                        widgetOriginsLoadingPanel.setVisible(false);
                        widgetOriginsProgressBar.setIndeterminate(false);
                    }
                }
            }
        }.execute();
    }

    
    /**
     * Passt den Filter für die Anmeldungen in Abhängigkeit von showPastSignups an
     */
    private void applySignupsFilter() {
        // Returns without effect until the signups table and its sorter exist.
        if (signupsTableSorter == null) {
            return;
        }
        
        if (!showPastSignups) {
            // Filter to show only active (today and future, excluding past)
            java.time.LocalDate today = java.time.LocalDate.now();
            
            // The filter captures today once, when applySignupsFilter runs, so rows are compared
            // against that day until the filter is set again. loadSignups sets it again after
            // every load.
            signupsTableSorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() {
                @Override
                public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                    DefaultTableModel model = entry.getModel();
                    int rowIndex = entry.getIdentifier();
                    
                    // Get date from column 1 (index 1) - this is index 1 in the model
                    Object dateValue = model.getValueAt(rowIndex, 1);
                    if (dateValue == null) {
                        return false;
                    }
                    
                    try {
                        // Parse date from display format dd.MM.yyyy
                        String dateStr = dateValue.toString();
                        // Only text in the form dd.MM.yyyy parses here. A null date hides the row,
                        // while any text that does not parse keeps the row visible in the filtered
                        // view.
                        java.time.LocalDate signupDate = java.time.LocalDate.parse(dateStr, 
                            java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));
                        
                        // Include only dates that are today or later (not past)
                        return !signupDate.isBefore(today);
                    } catch (Exception e) {
                        // If date parsing fails, include the row to be safe
                        return true;
                    }
                }
            });
        } else {
            // No filter - show all
            signupsTableSorter.setRowFilter(null);
        }
    }

    /**
     * Zeigt einen Dialog zum Hinzufügen eines Produktionstags
     */
    private void showAddCapacityDialog() {
        String apiKey = apiKeyField.getText().trim();
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte geben Sie einen API-Key ein", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Erstelle einen benutzerdefinierten Dialog
        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), "Produktionstag hinzufügen", true);
        dialog.setLayout(new BorderLayout());
        
        // Inhaltspanel
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBackground(Config.getAppContentBgColor());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 16, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST; // Left alignment for labels
        gbc.fill = GridBagConstraints.HORIZONTAL; // Fill field horizontally
        
        // Datum
        gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0.0;
        contentPanel.add(new JLabel("Datum:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; // Give the input field weight
        JSpinner dateSpinner = new JSpinner(new SpinnerDateModel());
        // Starts the spinner at today, at local midnight.
        dateSpinner.setValue(java.sql.Date.valueOf(java.time.LocalDate.now()));
        // Uses the same date pattern as the rest of the app, so the spinner text matches the dates
        // shown in the tables.
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(dateSpinner, Config.getDateFormatPattern());
        dateSpinner.setEditor(dateEditor);
        dateSpinner.setFont(Config.getAppTextFont());
        contentPanel.add(dateSpinner, gbc);
        
        // Max kg
        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0.0;
        contentPanel.add(new JLabel("Max. Kapazität (kg):"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; // Give the input field weight
        JTextField maxKgField = new JTextField(30);
        maxKgField.setFont(Config.getAppTextFont());
        contentPanel.add(maxKgField, gbc);
        
        // Reserved local kg (optional)
        gbc.gridx = 0; gbc.gridy = 2; gbc.weightx = 0.0;
        contentPanel.add(new JLabel("Reserviert lokal (kg):"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; // Give the input field weight
        JTextField reservedField = new JTextField(30);
        reservedField.setFont(Config.getAppTextFont());
        reservedField.setToolTipText("Optional");
        contentPanel.add(reservedField, gbc);
        
        // Status
        gbc.gridx = 0; gbc.gridy = 3;
        contentPanel.add(new JLabel("Status:"), gbc);
        gbc.gridx = 1;
        JComboBox<String> statusCombo = new JComboBox<>(new String[]{"Offen", "Geschlossen", "Nur intern"});
        statusCombo.setSelectedItem("Offen");
        statusCombo.setFont(Config.getAppTextFont());
        statusCombo.setToolTipText("Optional - Standard: Offen");
        UIUtils.applyRoundedFilterFieldStyle(statusCombo);
        contentPanel.add(statusCombo, gbc);
        
        // Standardisierte Buttons unten rechts
        JButton cancelButton = new JButton("Abbrechen");
        cancelButton.addActionListener(e -> dialog.dispose());
        
        JButton okButton = new JButton("Hinzufügen");
        okButton.addActionListener(e -> {
            // Parse date properly
            java.util.Date selectedDate = (java.util.Date) dateSpinner.getValue();
            // SpinnerDateModel holds a java.util.Date. Going through java.sql.Date.toLocalDate
            // uses the default time zone, so the day the user saw in the spinner is the day sent.
            // The result is formatted as yyyy-MM-dd for the API.
            java.time.LocalDate localDate = new java.sql.Date(selectedDate.getTime()).toLocalDate();
            String dayDate = localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            
            String maxKgText = maxKgField.getText().trim();
            if (maxKgText.isEmpty()) {
                JOptionPane.showMessageDialog(dialog,
                    "Bitte geben Sie eine maximale Kapazität ein", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            try {
                // The parseDouble calls here and for reserved kg both report bad input through the
                // NumberFormatException catch below. For example, "12,5" is rejected because only
                // a dot is accepted as the decimal separator, while "12.5" passes.
                double maxKg = Double.parseDouble(maxKgText);
                // Zero and negative maximum capacity are rejected. The reserved amount below may
                // be 0.
                if (maxKg <= 0) {
                    JOptionPane.showMessageDialog(dialog,
                        "Die maximale Produktionsmenge muss grösser als 0 sein", "Fehler",
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // Stays null when the field is empty, so the optional value is passed as null
                // rather than 0.
                Double reservedLocalKg = null;
                String reservedText = reservedField.getText().trim();
                if (!reservedText.isEmpty()) {
                    reservedLocalKg = Double.parseDouble(reservedText);
                    if (reservedLocalKg < 0) {
                        JOptionPane.showMessageDialog(dialog,
                            "Die reservierte Menge darf nicht negativ sein", "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                
                // Anzeigetext des Status in den API-Wert umrechnen
                String statusDisplay = (String) statusCombo.getSelectedItem();
                // The combo shows German display texts; the API expects the value returned by
                // getStatusValue, so the combo entries and that mapping must stay in sync.
                String status = getStatusValue(statusDisplay);
                
                Map<String, Object> result = adminApiService.createOrUpdateCapacity(
                    dayDate, maxKg, reservedLocalKg, status, apiKey);
                
                // A null result keeps the dialog open with the inputs intact, so the user can
                // correct them and retry. On success the dialog closes first and the capacity list
                // reloads with the key from the field at that moment.
                if (result != null) {
                    dialog.dispose();
                    loadCapacities();
                } else {
                    JOptionPane.showMessageDialog(dialog,
                        "Fehler beim Hinzufügen der Kapazität. Bitte überprüfen Sie den API-Key und die Eingaben.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog,
                    "Ungültige Zahleneingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
        
        // Content
        dialog.add(contentPanel, BorderLayout.CENTER);
        // Footer mit den Buttons
        dialog.add(buildAdminApiDialogFooter(cancelButton, okButton), BorderLayout.SOUTH);
        // Enter-Taste aktiviert den Hinzufügen-Button (OK)
        dialog.getRootPane().setDefaultButton(okButton);
        
        // Nutze pack() damit der Dialog sich an die Inhalte anpasst
        dialog.pack();
        
        // Stelle Mindestgrösse sicher für besseres UI
        if (dialog.getWidth() < 480) {
            dialog.setSize(480, dialog.getHeight());
        }
        if (dialog.getHeight() < 320) {
            dialog.setSize(dialog.getWidth(), 320);
        }
        
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

}
