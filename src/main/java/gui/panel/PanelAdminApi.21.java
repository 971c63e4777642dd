package gui.panel;
import core.Config;
import core.ConnectionManager;
import core.DBManager;

import gui.DesignTokens;
import gui.component.StatusBadgeTableValue;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;
import util.UIUtils;

public class PanelAdminApi extends JPanel {

    private JLabel statusLabel;

    /**
     * Both "show past" flags start true, so nothing is hidden by date until the user turns them
     * off.
     */
    private boolean showPastOnlineSignups = true;
    private TableRowSorter<DefaultTableModel> onlineSignupsTableSorter;

    private boolean showPastCapacities = true;
    private TableRowSorter<DefaultTableModel> capacityTableSorter;

    /** Tabelle Online-Anmeldungen. */
    private JTable onlineSignupsTable;

    /** Datenmodell der Online-Anmeldungen-Tabelle. */
    private DefaultTableModel onlineSignupsTableModel;

    /** Standard: Kalender-Ansicht. */
    private boolean signupsCalendarMode = true;
    private JPanel signupsViewSwitchCard;
    private CardLayout signupsViewSwitchLayout;
    private SignupsCalendarPanel signupsCalendarPanel;

    private JPanel signupsEmptyPanel;
    private JLabel signupsNoConnectionLabel;
    /**
     * updateSignupsTableVisibility reads only "API_ERROR" and "NO_INTERNET" from this field. Any
     * other value shows the normal view.
     */
    private String lastSignupsError;

    private CapacityCalendarPanel capacityCalendarPanel;
    private boolean capacityCalendarMode = true;

    
    /**
     * This is a plain string comparison. It only orders correctly when both dates sort like dates
     * as text, as yyyy-MM-dd does. A missing import start never covers the range, and a missing
     * display start is always covered.
     */
    private boolean importRangeCoversDisplayRange(String importFromDate, String displayFromDate) {
        if (importFromDate == null) return false;
        if (displayFromDate == null) return true;
        return importFromDate.compareTo(displayFromDate) <= 0;
    }

    /**
     * Entries without a numeric "id" are dropped. When an ID appears twice, the later entry
     * replaces the earlier one.
     */
    private java.util.Map<Long, java.util.Map<String, Object>> indexSignupsById(java.util.List<java.util.Map<String, Object>> serverSigs) {
        java.util.Map<Long, java.util.Map<String, Object>> serverSignups = new java.util.HashMap<>();
        if (serverSigs != null) {
            for (java.util.Map<String, Object> sig : serverSigs) {
                Object idObj = sig.get("id");
                if (idObj instanceof Number) {
                    serverSignups.put(((Number) idObj).longValue(), sig);
                }
            }
        }
        return serverSignups;
    }

    private void populateOnlineSignupsTableFromDb(java.util.Map<Long, java.util.Map<String, Object>> serverSignups) {
        if (serverSignups == null) serverSignups = new java.util.HashMap<>();
        try (Connection conn = DBManager.getConnection()) {
            onlineSignupsTableModel.setRowCount(0);
            String sql = "SELECT Online_Signup_ID, Server_Signup_ID, Day_Date, Amount_Kg, Customer_Name, Phone, Email, Note, Status, Imported_At FROM Tabelle_Online_Signup ORDER BY Online_Signup_ID DESC";
            java.util.Set<Long> linkedServerSignupIds = new java.util.HashSet<>();
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        java.sql.Date dayDate = rs.getDate("Day_Date");
                        String formattedDate = "";
                        if (dayDate != null) {
                            formattedDate = Config.formatDateForDisplay(dayDate.toLocalDate());
                        }
                        // getLong returns 0 for SQL NULL, so any value of 0 or less counts as "not
                        // linked to a server entry".
                        long serverSignupId = rs.getLong("Server_Signup_ID");
                        if (serverSignupId > 0) {
                            linkedServerSignupIds.add(serverSignupId);
                        }
                        java.sql.Timestamp importedAt = rs.getTimestamp("Imported_At");
                        String importedAtStr = "";
                        if (importedAt != null) {
                            importedAtStr = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(importedAt);
                        }
                        String serverStatus = "Nicht auf Server";
                        java.util.Map<String, Object> serverSig = serverSignups.get(serverSignupId);
                        if (serverSig != null) {
                            String serverStatusStr = (String) serverSig.get("status");
                            if ("IMPORTED".equals(serverStatusStr)) {
                                serverStatus = "Importiert";
                            } else if ("RECEIVED".equals(serverStatusStr)) {
                                serverStatus = "Empfangen";
                            } else if ("CONFIRMED".equals(serverStatusStr)) {
                                serverStatus = "Bestätigt";
                            } else {
                                // An unknown server status is shown as the raw text, and a missing
                                // one stays null.
                                serverStatus = serverStatusStr;
                            }
                        }
                        String localStatus = rs.getString("Status");
                        StatusBadgeTableValue combinedStatus = createSignupStatusBadge(localStatus, serverStatus);
                        String note = rs.getString("Note");
                        if (note == null) note = "";
                        // The column order must match the model. Column 2 is read by the date
                        // filter, and columns 0 and 1 are sorted numerically. A blank server ID
                        // shows as "" and sorts last.
                        Object[] row = new Object[] {
                            rs.getLong("Online_Signup_ID"),
                            serverSignupId > 0 ? serverSignupId : "",
                            formattedDate,
                            rs.getBigDecimal("Amount_Kg"),
                            rs.getString("Customer_Name"),
                            rs.getString("Phone"),
                            rs.getString("Email"),
                            note,
                            combinedStatus,
                            importedAtStr
                        };
                        onlineSignupsTableModel.addRow(row);
                    }
                }
            }
            // Server-only rows must be added before the month options are rebuilt and the filter
            // is applied, so that their months appear and they get filtered too.
            addOnlineSignupRowsForServerOnlyEntries(serverSignups, linkedServerSignupIds);
            rebuildSignupMonthFilterOptions();
            applyOnlineSignupsFilter();
            // This counts the rows left after filtering, not every loaded row.
            int visibleRowCount = onlineSignupsTable != null ? onlineSignupsTable.getRowCount() : onlineSignupsTableModel.getRowCount();
            statusLabel.setText("Online-Anmeldungen geladen: " + visibleRowCount);
            updateSignupsTableVisibility();
        } catch (Exception e) {
            statusLabel.setText("Fehler beim Laden der Online-Anmeldungen");
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Laden. Bitte überprüfen Sie die Verbindung und den API-Key.",
                "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void addOnlineSignupRowsForServerOnlyEntries(
            java.util.Map<Long, java.util.Map<String, Object>> serverSignups,
            java.util.Set<Long> linkedServerSignupIds) {
        if (serverSignups == null || serverSignups.isEmpty()) {
            return;
        }
        for (java.util.Map.Entry<Long, java.util.Map<String, Object>> e : serverSignups.entrySet()) {
            Long sid = e.getKey();
            // Only server entries that no local row references are added, so an imported signup
            // never shows twice. HashMap order is arbitrary, but the later sort fixes the display
            // order.
            if (sid != null && !linkedServerSignupIds.contains(sid)) {
                Object[] row = buildOnlineSignupTableRowFromServerSignup(e.getValue(), sid);
                if (row != null) {
                    onlineSignupsTableModel.addRow(row);
                }
            }
        }
    }

    /**
     * Tabellenzeile für einen Eintrag, der nur in der API existiert (kein lokaler Import).
     */
    private Object[] buildOnlineSignupTableRowFromServerSignup(java.util.Map<String, Object> signup, long serverSignupId) {
        if (signup == null) {
            return null;
        }
        // A server entry without a readable yyyy-MM-dd dayDate gets no row, because both the date
        // filter and the calendar need a date.
        String dayDateStr = signup.get("dayDate") != null ? signup.get("dayDate").toString().trim() : "";
        if (dayDateStr.isEmpty()) {
            return null;
        }
        java.time.LocalDate dayDate;
        try {
            dayDate = java.time.LocalDate.parse(dayDateStr, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } catch (Exception ex) {
            return null;
        }
        String formattedDate = Config.formatDateForDisplay(dayDate);
        // amountKg may be a number or numeric text. Anything else becomes 0.
        double amountKg = 0.0;
        Object amountObj = signup.get("amountKg");
        if (amountObj instanceof Number) {
            amountKg = ((Number) amountObj).doubleValue();
        } else if (amountObj != null) {
            try {
                amountKg = Double.parseDouble(amountObj.toString());
            } catch (NumberFormatException ignored) {
                amountKg = 0.0;
            }
        }
        String customerName = signup.get("customerName") != null ? String.valueOf(signup.get("customerName")) : "";
        String phone = signup.get("phone") != null ? String.valueOf(signup.get("phone")) : "";
        String email = signup.get("email") != null ? String.valueOf(signup.get("email")) : "";
        String note = signup.get("note") != null ? String.valueOf(signup.get("note")) : "";
        String serverStatusRaw = signup.get("status") != null ? String.valueOf(signup.get("status")) : "";
        String serverStatusGerm = mapServerSignupStatusToGermanLabel(serverStatusRaw);

        StatusBadgeTableValue combinedStatus = new StatusBadgeTableValue(
            "Nur auf Server",
            StatusBadgeTableValue.Semantic.WARNING,
            "Kein lokaler Eintrag · nur über API; Status: " + serverStatusGerm + ".",
            getOnlineSignupServerOnlyCloudIcon());

        // The local ID stays blank so the row sorts after the linked ones, and "—" marks that
        // nothing was imported.
        return new Object[] {
            "",
            serverSignupId,
            formattedDate,
            java.math.BigDecimal.valueOf(amountKg),
            customerName,
            phone,
            email,
            note,
            combinedStatus,
            "—"
        };
    }

    private static String mapServerSignupStatusToGermanLabel(String serverStatusStr) {
        if (serverStatusStr == null || serverStatusStr.isEmpty()) {
            return "Nicht auf Server";
        }
        // Matching ignores case, and both spellings of cancelled are accepted. Unknown values pass
        // through unchanged.
        switch (serverStatusStr.toUpperCase()) {
            case "IMPORTED":
                return "Importiert";
            case "CONFIRMED":
                return "Bestätigt";
            case "RECEIVED":
                return "Empfangen";
            case "CANCELLED":
            case "CANCELED":
                return "Storniert";
            default:
                return serverStatusStr;
        }
    }

    private void updateSignupsTableVisibility() {
        if (signupsEmptyPanel == null || onlineSignupsTable == null) return;
        Container parent = signupsEmptyPanel.getParent();
        // Nothing happens until the empty panel sits in a CardLayout container. The card names
        // used below must match the ones it was registered with.
        if (!(parent instanceof JPanel)) return;
        JPanel containerPanel = (JPanel) parent;
        LayoutManager layout = containerPanel.getLayout();
        if (!(layout instanceof CardLayout)) return;
        CardLayout cardLayout = (CardLayout) layout;

        // Messages are chosen in this order: no API key first, then no internet (from a live check
        // or the last load error), then an API error, and only then the table or calendar. The key
        // must not be null; empty means none is set.
        String apiKey = getCurrentApiKey();
        boolean noApiKey = apiKey.isEmpty();
        boolean noInternet = !noApiKey && !ConnectionManager.isGeneralInternetAvailable();
        boolean apiError = !noApiKey && "API_ERROR".equals(lastSignupsError);
        boolean noInternetError = !noApiKey && "NO_INTERNET".equals(lastSignupsError);
        if (noApiKey) {
            setNoConnectionMessage(signupsNoConnectionLabel, true, false, false);
            cardLayout.show(containerPanel, "signupsNoConn");
            return;
        }
        if (noInternet || noInternetError) {
            setNoConnectionMessage(signupsNoConnectionLabel, false, true, false);
            cardLayout.show(containerPanel, "signupsNoConn");
            return;
        }
        if (apiError) {
            setNoConnectionMessage(signupsNoConnectionLabel, false, false, true);
            cardLayout.show(containerPanel, "signupsNoConn");
            return;
        }
        boolean isEmpty = onlineSignupsTable.getRowCount() == 0;
        // The empty card appears only in table mode. The calendar is shown even with zero rows.
        if (isEmpty && !signupsCalendarMode) {
            cardLayout.show(containerPanel, "signupsEmpty");
        } else {
            cardLayout.show(containerPanel, "signupsMain");
            if (signupsViewSwitchLayout != null && signupsViewSwitchCard != null) {
                signupsViewSwitchLayout.show(signupsViewSwitchCard, signupsCalendarMode ? "signupsCal" : "signupsTable");
            }
            if (signupsCalendarPanel != null) {
                signupsCalendarPanel.revalidate();
                signupsCalendarPanel.repaint();
            }
        }
    }

    private void applyOnlineSignupsFilter() {
        if (onlineSignupsTableSorter == null) return;
        // today is taken once when the filter is installed. The past-date cut-off stays at that
        // day until this method runs again.
        LocalDate today = LocalDate.now();
        String datePattern = Config.getDateFormatPattern();
        DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern(datePattern);
        final String monthKey = getSelectedSignupMonthKey();
        final String yearKey = getSelectedSignupYearKey();

        // Column 2 holds the date text from Config.formatDateForDisplay and is parsed back with
        // Config.getDateFormatPattern(), so both must use the same pattern. A null date hides the
        // row. A date that cannot be parsed, including the blank one written for rows without
        // Day_Date, keeps the row visible.
        onlineSignupsTableSorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                DefaultTableModel model = entry.getModel();
                int rowIndex = entry.getIdentifier();
                Object dateValue = model.getValueAt(rowIndex, 2);
                if (dateValue == null) return false;
                LocalDate signupDate;
                try {
                    signupDate = LocalDate.parse(dateValue.toString(), dateFmt);
                } catch (Exception ex) {
                    return true;
                }
                // Past rows are hidden only in table mode. The calendar always gets every date.
                boolean hidePast = !showPastOnlineSignups && !signupsCalendarMode;
                if (hidePast && signupDate.isBefore(today)) {
                    return false;
                }
                // "__ALL__" means the whole year in yearKey. If yearKey is not a number, every
                // dated row is hidden. Any other monthKey must have the form yyyy-MM to match a
                // row.
                if ("__ALL__".equals(monthKey)) {
                    try {
                        int y = Integer.parseInt(yearKey);
                        if (signupDate.getYear() != y) {
                            return false;
                        }
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                }
                if (!"__ALL__".equals(monthKey)) {
                    String rowMonth = signupDate.format(DateTimeFormatter.ofPattern("yyyy-MM"));
                    if (!rowMonth.equals(monthKey)) {
                        return false;
                    }
                }
                return true;
            }
        });
        applyDefaultOnlineSignupsSort();
        updateSignupsKpiFromVisibleRows();
        updateSignupsTableVisibility();
        if (signupsCalendarPanel != null) {
            signupsCalendarPanel.revalidate();
            signupsCalendarPanel.repaint();
        }
        refreshSignupDetailPanel();
        if (statusLabel != null && onlineSignupsTable != null) {
            statusLabel.setText("Online-Anmeldungen geladen: " + onlineSignupsTable.getRowCount());
        }
    }

    private void applyDefaultOnlineSignupsSort() {
        if (onlineSignupsTableSorter == null) return;
        java.util.Comparator<Object> numericCellComparator = (a, b) ->
            Long.compare(longValueForAdminApiSort(a), longValueForAdminApiSort(b));
        // The comparators and sort keys are set again on every filter change, so a sort the user
        // picked by clicking is replaced.
        onlineSignupsTableSorter.setComparator(0, numericCellComparator);
        onlineSignupsTableSorter.setComparator(1, numericCellComparator);
        // Rows are sorted by server ID, newest first, then by local ID. Blank IDs map to
        // Long.MIN_VALUE and sort last. For server IDs 7, blank and 3 the order is 7, 3, blank.
        // Rows without a server link come last, ordered by their local ID.
        onlineSignupsTableSorter.setSortKeys(java.util.Arrays.asList(
            new RowSorter.SortKey(1, SortOrder.DESCENDING),
            new RowSorter.SortKey(0, SortOrder.DESCENDING)
        ));
    }

    /**
     * Non-numeric cells, such as the blank ID strings, count as the smallest value. Long.compare
     * is used rather than subtraction, so even Long.MIN_VALUE cannot overflow.
     */
    private static long longValueForAdminApiSort(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return Long.MIN_VALUE;
    }

    private void applyCapacitiesFilter() {
        if (capacityTableSorter == null) return;
        LocalDate today = LocalDate.now();
        String datePattern = Config.getDateFormatPattern();
        DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern(datePattern);
        final String monthKey = getSelectedCapacityMonthKey();
        final String yearKey = getSelectedCapacityYearKey();

        capacityTableSorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                DefaultTableModel model = entry.getModel();
                int rowIndex = entry.getIdentifier();
                Object dateValue = model.getValueAt(rowIndex, 1); // DayDate column
                if (dateValue == null) return false;

                LocalDate capacityDate;
                try {
                    capacityDate = LocalDate.parse(dateValue.toString(), dateFmt);
                } catch (Exception ex) {
                    return true;
                }

                // The capacity filter follows the same rules as the signup filter, with the date
                // in column 1. Unlike the signup filter, it does not update the KPIs or the status
                // label.
                boolean hidePast = !showPastCapacities && !capacityCalendarMode;
                if (hidePast && capacityDate.isBefore(today)) {
                    return false;
                }
                if ("__ALL__".equals(monthKey)) {
                    try {
                        int y = Integer.parseInt(yearKey);
                        if (capacityDate.getYear() != y) {
                            return false;
                        }
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                }
                if (!"__ALL__".equals(monthKey)) {
                    String rowMonth = capacityDate.format(DateTimeFormatter.ofPattern("yyyy-MM"));
                    if (!rowMonth.equals(monthKey)) {
                        return false;
                    }
                }
                return true;
            }
        });
        applyDefaultCapacitySort();
        updateCapacityTableVisibility();
        if (capacityCalendarPanel != null) {
            capacityCalendarPanel.revalidate();
            capacityCalendarPanel.repaint();
        }
        refreshCapacityDetailFromSelection();
    }

    private void applyDefaultCapacitySort() {
        if (capacityTableSorter == null) return;
        java.util.Comparator<Object> idComparator = (a, b) ->
            Long.compare(longValueForAdminApiSort(a), longValueForAdminApiSort(b));
        capacityTableSorter.setComparator(0, idComparator);
        // Capacities are sorted by ID, newest first. Non-numeric IDs come last.
        capacityTableSorter.setSortKeys(java.util.Collections.singletonList(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
    }

    /**
     * The message text starts empty and is set later through labelRef[0]. Pass an array of length
     * at least 1 to get the label back.
     */
    private JPanel createNoConnectionMessagePanel(JLabel[] labelRef) {
        JPanel emptyPanel = new JPanel(new GridBagLayout());
        emptyPanel.setBackground(Config.getAppContentBgColor());
        emptyPanel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
        
        JLabel msgLabel = new JLabel("");
        msgLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        msgLabel.setForeground(Config.getAppTextColor());
        msgLabel.setHorizontalAlignment(SwingConstants.CENTER);
        msgLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        if (labelRef != null && labelRef.length > 0) {
            labelRef[0] = msgLabel;
        }
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The weights let the single cell fill the panel, so the label stays centred.
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        emptyPanel.add(msgLabel, gbc);
        
        return emptyPanel;
    }

    private JPanel createEmptyCapacityPanel() {
        JPanel emptyPanel = new JPanel(new GridBagLayout());
        emptyPanel.setBackground(DesignTokens.BG_PAGE_ADMIN);
        emptyPanel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
        
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setOpaque(false);
        contentPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        // Logo/Icon (falls vorhanden)
        ImageIcon icon = loadDokumentierenIcon();
        // The icon and its spacing are added only when an icon loads. Otherwise the text is shown
        // alone.
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            contentPanel.add(iconLabel);
            contentPanel.add(Box.createVerticalStrut(20));
        }
        
        JLabel emptyLabel = new JLabel("Keine Produktionstage vorhanden");
        emptyLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        emptyLabel.setForeground(Config.getAppTextColor());
        emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        emptyLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        contentPanel.add(emptyLabel);
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        emptyPanel.add(contentPanel, gbc);
        
        return emptyPanel;
    }

}
