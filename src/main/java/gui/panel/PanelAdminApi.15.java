package gui.panel;
import core.Config;
import core.DBManager;

import gui.DesignTokens;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.table.DefaultTableModel;

import service.AdminApiService;
import service.ConnectorService;
import util.LogManager;
import util.PasswordFieldWithToggle;
import util.UIUtils;

/**
 * Panel für Admin-Bereich: Server-API-Konfiguration
 */
public class PanelAdminApi extends JPanel {
    private static final LogManager logger = LogManager.getInstance();
    
    // Connector-Komponenten
    private PasswordFieldWithToggle apiKeyField; // API-Key für Connector
    private JTable onlineSignupsTable;
    private DefaultTableModel onlineSignupsTableModel;
    private JTable localCapacityTable;
    private DefaultTableModel localCapacityTableModel;

    // Services
    private final AdminApiService adminApiService;
    private ConnectorService connectorService;

    /**
     * Builds the connector view: online signups in the top half, local capacity days in the bottom
     * half, each table with its own toolbar.
     */
    private JPanel createConnectorPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        // SplitPane für beide Tabellen - Online-Anmeldungen oben, Lokale Kapazitäten unten
        javax.swing.JSplitPane splitPane = new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT);
        // The divider starts 400 px from the top; afterwards a resize splits extra or lost space
        // equally between both tables because of weight 0.5.
        splitPane.setDividerLocation(400); // Feste Startposition
        splitPane.setResizeWeight(0.5); // Beide Panels erhalten proportional die Hälfte beim Resizing
        
        // Online-Anmeldungen Panel (oben)
        JPanel signupsPanel = new JPanel(new BorderLayout());
        signupsPanel.setBackground(Config.getAppContentBgColor());
        
        // Toolbar für Anmeldungen
        JPanel signupsToolbar = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        signupsToolbar.setBackground(Config.getAppContentBgColor());

        // Aktualisieren-Button: Online-Anmeldungen aktualisieren
        JButton importButton = createAdminApiButton("Aktualisieren", false);
        importButton.addActionListener(e -> updateOnlineSignups());
        
        // Refresh aus DB Button
        JButton refreshSignupsButton = createAdminApiButton("Aktualisieren", false);
        refreshSignupsButton.addActionListener(e -> loadOnlineSignups());
        
        // Both buttons carry the same label. The first runs updateOnlineSignups, the second
        // loadOnlineSignups.
        signupsToolbar.add(importButton);
        signupsToolbar.add(refreshSignupsButton);
        
        // Tabelle für Online-Anmeldungen
        String[] signupColumnNames = {"ID", "Server-ID", "Datum", "Menge (kg)", "Kunde", "Telefon", "E-Mail", "Synchronisationsstatus", "Importiert am"};
        // Cells are read-only; changes go only through the dialogs.
        onlineSignupsTableModel = new DefaultTableModel(signupColumnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        onlineSignupsTable = new JTable(onlineSignupsTableModel);
        onlineSignupsTable.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        onlineSignupsTable.getTableHeader().setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        onlineSignupsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Sortable Header
        javax.swing.table.TableRowSorter<DefaultTableModel> signupsSorter = new javax.swing.table.TableRowSorter<>(onlineSignupsTableModel);
        // With sorting on, view row indexes differ from model indexes, so code that reads the
        // selected row must map it through convertRowIndexToModel before using the model.
        onlineSignupsTable.setRowSorter(signupsSorter);

        UIUtils.applyCatalogTableChrome(onlineSignupsTable);

        JScrollPane signupsScrollPane = new JScrollPane(onlineSignupsTable);
        
        signupsPanel.add(signupsToolbar, BorderLayout.NORTH);
        signupsPanel.add(signupsScrollPane, BorderLayout.CENTER);
        
        // Kapazitäten Panel (unten)
        // Lokale Tagesplanung
        JPanel capacityPanel = new JPanel(new BorderLayout());
        capacityPanel.setBackground(Config.getAppContentBgColor());
        
        // Toolbar für Kapazitäten
        JPanel capacityToolbar = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        capacityToolbar.setBackground(Config.getAppContentBgColor());
        
        JButton addCapacityButton = createAdminApiButton("Hinzufügen", true);
        addCapacityButton.addActionListener(e -> showAddLocalCapacityDialog());
        
        JButton editCapacityButton = createAdminApiButton("Bearbeiten", false);
        editCapacityButton.addActionListener(e -> editSelectedLocalCapacity());
        
        JButton syncButton = createAdminApiButton("Zum Server synchronisieren", false);
        syncButton.addActionListener(e -> syncCapacitiesToServer());
        
        JButton refreshCapacityButton = createAdminApiButton("Aktualisieren", false);
        refreshCapacityButton.addActionListener(e -> loadLocalCapacities(false)); // Manuelles Refresh
        
        capacityToolbar.add(addCapacityButton);
        capacityToolbar.add(editCapacityButton);
        capacityToolbar.add(syncButton);
        capacityToolbar.add(refreshCapacityButton);
        
        // Tabelle für lokale Kapazitäten
        String[] capacityColumnNames = {"Datum", "Max. Kapazität (kg)", "Reserviert (kg)", "Angemeldet (kg)", "Verfügbar (kg)", "Verfügbarkeit", "Letzte Synchronisation"};
        // Read-only as well; capacity days are changed only through the add and edit dialogs.
        localCapacityTableModel = new DefaultTableModel(capacityColumnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        localCapacityTable = new JTable(localCapacityTableModel);
        localCapacityTable.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        localCapacityTable.getTableHeader().setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        localCapacityTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Sortable Header
        javax.swing.table.TableRowSorter<DefaultTableModel> capacitySorter = new javax.swing.table.TableRowSorter<>(localCapacityTableModel);
        localCapacityTable.setRowSorter(capacitySorter);

        UIUtils.applyCatalogTableChrome(localCapacityTable);

        JScrollPane capacityScrollPane = new JScrollPane(localCapacityTable);
        
        // MouseAdapter für Bearbeitung per Doppelklick
        localCapacityTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Under single selection, the first click of a double-click already selects the
                // row that editSelectedLocalCapacity then works on.
                if (e.getClickCount() == 2) {
                    editSelectedLocalCapacity();
                }
            }
        });
        
        capacityPanel.add(capacityToolbar, BorderLayout.NORTH);
        capacityPanel.add(capacityScrollPane, BorderLayout.CENTER);
        
        // Füge beide Panels zum SplitPane hinzu
        splitPane.setTopComponent(signupsPanel);
        splitPane.setBottomComponent(capacityPanel);
        panel.add(splitPane, BorderLayout.CENTER);
        
        return panel;
    }

    /**
     * Footer bar for the admin dialogs: a top border line, with both buttons styled and aligned
     * right.
     */
    private JPanel buildAdminApiDialogFooter(JButton secondaryLeft, JButton primaryRight) {
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        footer.setOpaque(true);
        footer.setBackground(Config.getAppContentBgColor());
        footer.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, DesignTokens.COLOR_BORDER),
            BorderFactory.createEmptyBorder(8, 16, 12, 16)
        ));
        // Fixed widths: 200 for the secondary button, 220 for the primary.
        UIUtils.applyStandardAdminButtonStyle(secondaryLeft, 200);
        UIUtils.applyStandardAdminButtonStyle(primaryRight, 220);
        // In a right-aligned FlowLayout the first component added ends up left, so primaryRight
        // sits left of secondaryLeft, which is the rightmost button.
        footer.add(primaryRight);
        footer.add(secondaryLeft);
        return footer;
    }

    /**
     * Used only for the planning-limit date shown in messages, e.g. 31.12. of next year.
     */
    private static final DateTimeFormatter CAPACITY_PLANNING_LIMIT_MESSAGE_FMT =
        DateTimeFormatter.ofPattern("dd.MM.yyyy").withLocale(Locale.GERMAN);

    private static final String SVG_TRASH_ICON = "/rsc/Icon/svg/trash.svg";
    private static final String SVG_INFO_ICON = "/rsc/Icon/svg/info.svg";
    private static final String SVG_CALENDAR_ICON = "/rsc/Icon/svg/calendar.svg";

    private static javax.swing.ImageIcon onlineSignupSyncCloudIconRaster;

    private static javax.swing.ImageIcon onlineSignupServerOnlyCloudIconRaster;

    private static javax.swing.ImageIcon onlineSignupLocalOnlyCloudIconRaster;

    /** Kalender: horizontaler Rand innerhalb der Monatsrahmen. */
    private static final int CALENDAR_MONTH_BLOCK_PAD_X = 8;
    /** Kalender: Höhe des Bandes mit Monatstitel. */
    private static final int CALENDAR_MONTH_TITLE_BAND_H = 32;
    /** Kalender: Höhe der Zeile mit den Wochentagen Mo–So in jedem Monat. */
    private static final int CALENDAR_DOW_ROW_H = 22;

    private static LocalDate maxAllowedCapacityPlanningDate() {
        // The planning horizon ends on 31 December of the following year. In any year Y the limit
        // is 31.12. of Y+1, so up to almost two years ahead.
        return LocalDate.of(LocalDate.now().getYear() + 1, 12, 31);
    }

    private static String formatCapacityPlanningLimitDate() {
        return maxAllowedCapacityPlanningDate().format(CAPACITY_PLANNING_LIMIT_MESSAGE_FMT);
    }

    private static java.util.Date capacityPlanningSpinnerMinDate() {
        // The minimum is midnight today in the system zone, so today itself can be chosen and
        // earlier days cannot.
        return java.util.Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static java.util.Date capacityPlanningSpinnerMaxDate() {
        // The maximum is 23:59:59 on the limit day, so the whole last day stays selectable even
        // when the spinner value carries a time of day.
        return java.util.Date.from(
            maxAllowedCapacityPlanningDate().atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Dialog zum Hinzufügen eines neuen lokalen Produktionstags */
    private void showAddLocalCapacityDialog() {
        // Without a preset, the date starts at today.
        showAddLocalCapacityDialog(null);
    }

    /**
     * Dialog zum Hinzufügen eines lokalen Produktionstags. Ist {@code presetDay} angegeben, wird das Datum
     * vorbefüllt; Tage in der Vergangenheit oder nach der Planungsgrenze werden abgelehnt.
     */
    private void showAddLocalCapacityDialog(LocalDate presetDay) {
        // Preset days are checked before the dialog is built, so an invalid day shows a hint and
        // no dialog opens.
        if (presetDay != null && presetDay.isBefore(LocalDate.now())) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Produktionstage in der Vergangenheit können nicht angelegt werden.",
                "Hinweis",
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (presetDay != null && presetDay.isAfter(maxAllowedCapacityPlanningDate())) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Produktionstage dürfen höchstens bis zum " + formatCapacityPlanningLimitDate() + " angelegt werden.",
                "Hinweis",
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        JDialog dialog = new JDialog(
                (java.awt.Frame) javax.swing.SwingUtilities.getWindowAncestor(this),
                "Produktionstag hinzufügen", true);
        dialog.setLayout(new java.awt.BorderLayout());
        
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBackground(Config.getAppContentBgColor());
        formPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 16, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new java.awt.Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST;
        
        // Datum
        gbc.gridx = 0; gbc.gridy = 0;
        formPanel.add(new JLabel("Datum:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        java.util.Date spinMin = capacityPlanningSpinnerMinDate();
        java.util.Date spinMax = capacityPlanningSpinnerMaxDate();
        java.util.Date initialSpin = spinMin;
        // SpinnerDateModel throws IllegalArgumentException if the start value lies outside
        // min..max. The clamp keeps construction from failing, e.g. if the day changes between the
        // preset check and here.
        if (presetDay != null) {
            initialSpin = java.util.Date.from(
                presetDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
            if (initialSpin.before(spinMin)) {
                initialSpin = spinMin;
            }
            if (initialSpin.after(spinMax)) {
                initialSpin = spinMax;
            }
        }
        JSpinner dateSpinner = new JSpinner(new SpinnerDateModel(
            initialSpin,
            spinMin,
            spinMax,
            Calendar.DAY_OF_MONTH));
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(dateSpinner, "dd.MM.yyyy");
        dateSpinner.setEditor(dateEditor);
        dateSpinner.setFont(Config.getAppTextFont());
        formPanel.add(dateSpinner, gbc);
        
        // Maximale Produktionsmenge
        gbc.gridx = 0; gbc.gridy = 1;
        // The GridBagConstraints object is shared across rows, so fill and weight must be reset
        // for every label column.
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Max. Produktionsmenge (kg):"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JTextField maxKgField = new JTextField(30);
        maxKgField.setFont(Config.getAppTextFont());
        formPanel.add(maxKgField, gbc);
        
        // Reservierte Menge (lokal)
        gbc.gridx = 0; gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Reserviert lokal (kg):"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JTextField reservedLocalKgField = new JTextField(30);
        reservedLocalKgField.setFont(Config.getAppTextFont());
        // Reserved starts at "0" so the field can be left as is.
        reservedLocalKgField.setText("0");
        formPanel.add(reservedLocalKgField, gbc);
        
        gbc.gridx = 0; gbc.gridy = 3;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        formPanel.add(new JLabel("Status:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        JComboBox<String> statusCombo = new JComboBox<>(new String[]{"Offen", "Geschlossen", "Nur intern"});
        statusCombo.setFont(Config.getAppTextFont());
        // New days start with status "Offen".
        statusCombo.setSelectedItem("Offen"); // Standard: Offen
        UIUtils.applyRoundedFilterFieldStyle(statusCombo);
        formPanel.add(statusCombo, gbc);
        
        // Buttons
        JButton cancelButton = new JButton("Abbrechen");
        cancelButton.addActionListener(e -> dialog.dispose());
        
        JButton saveButton = new JButton("Speichern");
        saveButton.addActionListener(e -> {
            try {
                java.util.Date dateValue = (java.util.Date) dateSpinner.getValue();
                // Converts with the same system zone used for the spinner bounds, so the chosen
                // day does not shift.
                LocalDate dayDate = dateValue.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                // Both limits are checked again on save because the spinner bounds are fixed when
                // the dialog is built and the dialog may stay open past midnight.
                if (dayDate.isBefore(LocalDate.now())) {
                    JOptionPane.showMessageDialog(dialog,
                        "Produktionstage in der Vergangenheit können nicht angelegt werden.",
                        "Hinweis",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (dayDate.isAfter(maxAllowedCapacityPlanningDate())) {
                    JOptionPane.showMessageDialog(dialog,
                        "Produktionstage dürfen höchstens bis zum " + formatCapacityPlanningLimitDate() + " angelegt werden.",
                        "Hinweis",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                String maxKgStr = maxKgField.getText().trim();
                
                if (maxKgStr.isEmpty()) {
                    JOptionPane.showMessageDialog(dialog, "Bitte geben Sie eine maximale Produktionsmenge ein", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // A comma is accepted as the decimal mark: "12,5" becomes 12.5. Input like
                // "1.234,5" becomes "1.234.5", fails to parse and ends in the "Ungültige
                // Zahleneingabe" message.
                double maxKg = Double.parseDouble(maxKgStr.replace(",", "."));
                // Zero and negative amounts are rejected; the reserved amount below may be zero.
                if (maxKg <= 0) {
                    JOptionPane.showMessageDialog(dialog, "Die maximale Produktionsmenge muss grösser als 0 sein", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // Reservierte Menge (lokal)
                String reservedLocalKgStr = reservedLocalKgField.getText().trim();
                // An empty reserved field counts as 0.
                double reservedLocalKg = 0.0;
                if (!reservedLocalKgStr.isEmpty()) {
                    reservedLocalKg = Double.parseDouble(reservedLocalKgStr.replace(",", "."));
                    if (reservedLocalKg < 0) {
                        JOptionPane.showMessageDialog(dialog, "Die reservierte Menge darf nicht negativ sein", "Fehler", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                
                // Status: Anzeigetext in internen Statuswert umwandeln
                String statusDisplay = (String) statusCombo.getSelectedItem();
                // The table stores the internal status value, not the label shown in the combo
                // box.
                String status = getStatusValue(statusDisplay);
                
                // Lokal in der Datenbank speichern
                try (var conn = DBManager.getConnection()) {
                    // Prüfe auf vorhandenen Datensatz (ggf. soft-gelöscht)
                    String checkSql = "SELECT Status FROM Tabelle_Online_Capacity WHERE Day_Date = ?";
                    try (var checkStmt = conn.prepareStatement(checkSql)) {
                        // java.sql.Date.valueOf(LocalDate) takes the calendar day as is, with no
                        // time-zone shift.
                        checkStmt.setDate(1, java.sql.Date.valueOf(dayDate));
                        try (var rs = checkStmt.executeQuery()) {
                            if (rs.next()) {
                                String existingStatus = rs.getString("Status");
                                // A row that exists and is not deleted turns "add" into "edit":
                                // this dialog closes first, then the edit flow opens for the same
                                // date.
                                if (!isOnlineCapacityStatusDeleted(existingStatus)) {
                                    dialog.dispose();
                                    JOptionPane.showMessageDialog(UIUtils.dialogParent(PanelAdminApi.this),
                                        "Ein Produktionstag für dieses Datum existiert bereits. Bitte verwenden Sie 'Bearbeiten'.",
                                        "Hinweis",
                                        JOptionPane.INFORMATION_MESSAGE);
                                    editLocalCapacityForDate(dayDate);
                                    return;
                                }
                                // Soft-gelöschter Tag: vorhandenen Datensatz reaktivieren
                                String reviveSql = "UPDATE Tabelle_Online_Capacity SET Max_Kg = ?, Reserved_Local_Kg = ?, Registered_Kg = 0, Status = ?, Last_Sync_At = NULL, Updated_At = CURRENT_TIMESTAMP WHERE Day_Date = ?";
                                try (var rev = conn.prepareStatement(reviveSql)) {
                                    // BigDecimal.valueOf goes through Double.toString, so 0.1 is
                                    // stored as 0.1 rather than its long binary expansion.
                                    rev.setBigDecimal(1, java.math.BigDecimal.valueOf(maxKg));
                                    rev.setBigDecimal(2, java.math.BigDecimal.valueOf(reservedLocalKg));
                                    rev.setString(3, status);
                                    rev.setDate(4, java.sql.Date.valueOf(dayDate));
                                    rev.executeUpdate();
                                }
                                // Upload happens only when an API key is entered; otherwise the
                                // day is saved locally only.
                                String apiKeyRev = apiKeyField != null ? apiKeyField.getText().trim() : "";
                                if (!apiKeyRev.isEmpty()) {
                                    // The day as a yyyy-MM-dd string, used both for the upload and
                                    // as the key for updating the local sync time.
                                    String dayDateStrRev = dayDate.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                    Map<String, Object> resultRev = adminApiService.createOrUpdateCapacity(dayDateStrRev, maxKg, reservedLocalKg, status, apiKeyRev);
                                    // A null result means the upload failed. The local row is
                                    // already written and the dialog stays open, so pressing save
                                    // again takes the existing-row branch.
                                    if (resultRev == null) {
                                        JOptionPane.showMessageDialog(dialog, "Fehler beim Hochladen zum Server", "Fehler", JOptionPane.ERROR_MESSAGE);
                                        return;
                                    }
                                    // The sync time is set only after a successful upload; without
                                    // an API key, Last_Sync_At stays NULL.
                                    connectorService.updateLocalCapacitySyncTime(dayDateStrRev);
                                }
                                JOptionPane.showMessageDialog(dialog, "Produktionstag erfolgreich gespeichert und aktualisiert", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                                dialog.dispose();
                                loadLocalCapacities();
                                return;
                            }
                        }
                    }
                    
                    // Neuen Datensatz erstellen (Last_Sync_At = NULL, wird beim Upload gesetzt)
                    String insertSql = "INSERT INTO Tabelle_Online_Capacity (Day_Date, Max_Kg, Reserved_Local_Kg, Status, Created_At, Updated_At) VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)";
                    // New rows leave Last_Sync_At unset; it is filled only after a successful
                    // upload below.
                    try (var insertStmt = conn.prepareStatement(insertSql)) {
                        insertStmt.setDate(1, java.sql.Date.valueOf(dayDate));
                        insertStmt.setBigDecimal(2, java.math.BigDecimal.valueOf(maxKg));
                        insertStmt.setBigDecimal(3, java.math.BigDecimal.valueOf(reservedLocalKg));
                        insertStmt.setString(4, status);
                        insertStmt.executeUpdate();
                    }
                    
                    // Auch zum Server hochladen (erstelle oder update)
                    String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
                    if (!apiKey.isEmpty()) {
                        String dayDateStr = dayDate.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                        Map<String, Object> result = adminApiService.createOrUpdateCapacity(dayDateStr, maxKg, reservedLocalKg, status, apiKey);
                        if (result == null) {
                            JOptionPane.showMessageDialog(dialog, "Fehler beim Hochladen zum Server", "Fehler", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // Update Last_Sync_At für diesen einzelnen Datensatz
                        connectorService.updateLocalCapacitySyncTime(dayDateStr);
                    }
                    
                    JOptionPane.showMessageDialog(dialog, "Produktionstag erfolgreich gespeichert und aktualisiert", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                    dialog.dispose();
                    loadLocalCapacities();
                }
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog, "Ungültige Zahleneingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                logger.logError("Fehler beim Speichern des Produktionstags", ex);
                JOptionPane.showMessageDialog(dialog, "Fehler beim Speichern. Bitte überprüfen Sie Ihre Eingaben.", "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
        
        dialog.add(formPanel, java.awt.BorderLayout.CENTER);
        dialog.add(buildAdminApiDialogFooter(cancelButton, saveButton), java.awt.BorderLayout.SOUTH);
        
        // Enter in the form triggers save.
        dialog.getRootPane().setDefaultButton(saveButton);
        dialog.pack();
        // After pack the dialog is kept at least 480 x 320 px.
        if (dialog.getWidth() < 480) dialog.setSize(480, dialog.getHeight());
        if (dialog.getHeight() < 320) dialog.setSize(dialog.getWidth(), 320);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
}
