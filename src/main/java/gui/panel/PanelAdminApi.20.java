package gui.panel;
import core.Config;
import core.DBManager;

import gui.DesignTokens;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import service.AdminApiService;
import service.ConnectorService;
import util.LogManager;
import util.PasswordFieldWithToggle;
import util.UIUtils;

public class PanelAdminApi extends JPanel {

    private static final LogManager logger = LogManager.getInstance();
    
    // Referenzen fuer externe Aufrufer und Dialoge
    private PasswordFieldWithToggle apiKeyField;
    
    // Online-Anmeldungen: true = alle, false = nur zukuenftige (ab heute)
    private boolean showPastOnlineSignups = true;
    
    // Services fuer Datenbank und API-Zugriff
    private final AdminApiService adminApiService;
    private ConnectorService connectorService;
    
    // Tabellen- und Kontrollreferenzen
    private JTable localCapacityTable;
    private DefaultTableModel localCapacityTableModel;

    // Anmeldungen: true = Kalender, false = Tabelle
    private boolean signupsCalendarMode = true;
    private CapacityCalendarPanel capacityCalendarPanel;
    private JPanel capacityDetailBodyPanel;
    // Produktionstage: true = Kalender, false = Tabelle
    private boolean capacityCalendarMode = true;
    /** Freier Tag fuer "Tag hinzufuegen" im Produktionstag-Kalender (Dialog-Default-Datum). */
    private LocalDate capacityCalendarSelectedFreeDay;

    private static final Color JP_API_BORDER_LIGHT = new Color(232, 233, 236);
    private static final Color JP_API_INFO_BG = new Color(230, 241, 251);
    private static final Color JP_API_SYNC_PILL_BG = new Color(234, 243, 222);
    private static final Color JP_API_SYNC_PILL_FG = new Color(39, 80, 10);
    private static final Color JP_API_PILL_LOCAL_BG = DesignTokens.BG_PAGE_ADMIN;
    private static final Color JP_API_DANGER_TEXT = new Color(163, 45, 45);
    private static final Color JP_API_BAR_BG = new Color(238, 239, 241);
    private static final Color SIGNUP_CAL_STRIPE_LOCAL = new Color(200, 204, 210);
    private static final Color WIZARD_BADGE_INTERN_FG = new Color(12, 68, 124);

    /**
     * Marks a production day as deleted, first in the local database and then, if an API key is
     * entered, on the server. The local update is never rolled back: a failed server call only
     * shows a warning. The table is reloaded on every path after a successful database step.
     */
    private void performSoftDeleteLocalCapacityAtModelRow(int modelRow) {
        Object serverSyncCol = localCapacityTableModel.getValueAt(modelRow, 7);
        // Rows marked "Nur auf Server" have no local record, so the update below would match
        // nothing. Column 7 holds this sync state.
        if (serverSyncCol != null && "Nur auf Server".equals(serverSyncCol.toString().trim())) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Dieser Produktionstag ist nur auf dem Server gespeichert, nicht lokal in der Datenbank.\n\n" +
                "Nach Implementierung der API (Status DELETED) können Sie den Eintrag dort entfernen oder zuerst „Aktualisieren“ nutzen.",
                "Nur auf Server", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Object idObj = localCapacityTableModel.getValueAt(modelRow, 0);
        // The ID cell may hold a Number or another value. Other values go through
        // parseCapacityCellDouble and are truncated to a long.
        long capacityId = idObj instanceof Number ? ((Number) idObj).longValue() : (long) parseCapacityCellDouble(idObj);
        String dateStr = String.valueOf(localCapacityTableModel.getValueAt(modelRow, 1));
        LocalDate dayDate;
        try {
            // Column 1 holds the date in the configured display pattern, not ISO. The same pattern
            // must be used here, or every delete stops with the format error.
            dayDate = LocalDate.parse(dateStr.trim(), DateTimeFormatter.ofPattern(Config.getDateFormatPattern()));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Ungültiges Datumsformat in der Tabelle.",
                "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The server call and the sync-time update both key the day by its ISO date.
        String dayDateIso = dayDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
            "Produktionstag " + dateStr + " wirklich entfernen?\n\n" +
            "Der Tag wird als gelöscht markiert (Status DELETED), Kapazitätswerte werden auf 0 gesetzt und die Sync-Zeit zurückgesetzt. Er erscheint nicht mehr in dieser Übersicht.",
            "Löschen bestätigen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        try (Connection conn = DBManager.getConnection()) {
            // The status test ignores case and surrounding spaces and treats NULL as empty, so a
            // row already DELETED is never updated twice. Clearing Last_Sync_At marks the row as
            // not yet synced.
            String upd = "UPDATE Tabelle_Online_Capacity SET Max_Kg = 0, Reserved_Local_Kg = 0, Registered_Kg = 0, Status = ?, Last_Sync_At = NULL, Updated_At = CURRENT_TIMESTAMP " +
                "WHERE Online_Capacity_ID = ? AND UPPER(TRIM(COALESCE(Status, ''))) <> ?";
            try (PreparedStatement ps = conn.prepareStatement(upd)) {
                ps.setString(1, "DELETED");
                ps.setLong(2, capacityId);
                ps.setString(3, "DELETED");
                int n = ps.executeUpdate();
                // Zero rows means the ID is gone or the row was already deleted. The reload drops
                // the stale row from the view.
                if (n == 0) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Eintrag konnte nicht entfernt werden (nicht gefunden oder bereits entfernt).",
                        "Hinweis", JOptionPane.INFORMATION_MESSAGE);
                    loadLocalCapacities();
                    return;
                }
            }
        } catch (Exception ex) {
            logger.logError("Soft-Delete Produktionstag fehlgeschlagen", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Speichern.", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // With no API key the server step is skipped without any message, so the day stays deleted
        // only locally.
        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
        if (!apiKey.isEmpty()) {
            Map<String, Object> result = adminApiService.softDeleteCapacity(dayDateIso, apiKey);
            if (result != null) {
                // The sync time is stamped only when the server returns a result.
                connectorService.updateLocalCapacitySyncTime(dayDateIso);
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Lokal entfernt, die Übernahme auf den Server ist fehlgeschlagen. Bitte später „Aktualisieren“ ausführen.",
                    "Synchronisation", JOptionPane.WARNING_MESSAGE);
            }
        }
        loadLocalCapacities();
    }

    /**
     * Rebuilds the detail pane. In calendar mode with a free day picked, it shows the "add" view.
     * Otherwise it shows the selected table row, or a hint when nothing is selected.
     */
    private void refreshCapacityDetailFromSelection() {
        if (capacityDetailBodyPanel == null) return;
        capacityDetailBodyPanel.removeAll();

        if (capacityCalendarMode && capacityCalendarSelectedFreeDay != null) {
            Map<LocalDate, Integer> dayIdx = buildVisibleCapacityDayMap();
            Integer existingMr = dayIdx.get(capacityCalendarSelectedFreeDay);
            // The picked day already has a production day. The free-day state is cleared and that
            // row is selected, so the recursive call takes the row branch and ends. If the row is
            // filtered out of the view, convertRowIndexToView gives -1 and the call shows the
            // no-selection hint.
            if (existingMr != null) {
                capacityCalendarSelectedFreeDay = null;
                if (localCapacityTable != null) {
                    int vr = localCapacityTable.convertRowIndexToView(existingMr);
                    if (vr >= 0) {
                        localCapacityTable.getSelectionModel().setSelectionInterval(vr, vr);
                    }
                }
                refreshCapacityDetailFromSelection();
                return;
            }

            LocalDate d = capacityCalendarSelectedFreeDay;
            String dateDisplay = Config.formatDateForDisplay(d);
            // This always evaluates to 264 px.
            int detailInnerMaxW = Math.max(160, 264);

            JPanel headerStripe = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            headerStripe.setOpaque(false);
            headerStripe.setAlignmentX(Component.LEFT_ALIGNMENT);
            JPanel stripeBar = new JPanel();
            stripeBar.setPreferredSize(new Dimension(4, 32));
            stripeBar.setBackground(SIGNUP_CAL_STRIPE_LOCAL);
            JPanel titles = new JPanel(new GridLayout(2, 1, 0, 2));
            titles.setOpaque(false);
            JLabel t1 = new JLabel("Kein Produktionstag");
            t1.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 14f));
            JLabel t2 = new JLabel(dateDisplay);
            t2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
            t2.setForeground(DesignTokens.TEXT_SECONDARY);
            titles.add(t1);
            titles.add(t2);
            headerStripe.add(stripeBar);
            headerStripe.add(titles);
            capacityDetailBodyPanel.add(headerStripe);
            capacityDetailBodyPanel.add(Box.createVerticalStrut(10));

            JTextArea hint = new JTextArea("Für dieses Datum ist kein Produktionstag angelegt.");
            hint.setLineWrap(true);
            hint.setWrapStyleWord(true);
            hint.setEditable(false);
            hint.setFocusable(false);
            hint.setOpaque(false);
            hint.setBorder(BorderFactory.createEmptyBorder());
            hint.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
            hint.setForeground(DesignTokens.TEXT_SECONDARY);
            hint.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The text area needs a width before getPreferredSize, so that it wraps the text and
            // reports the height of the wrapped lines. Without the width it reports one long line.
            hint.setSize(detailInnerMaxW, Short.MAX_VALUE);
            Dimension hintPref = hint.getPreferredSize();
            hint.setPreferredSize(new Dimension(detailInnerMaxW, hintPref.height));
            hint.setMaximumSize(new Dimension(detailInnerMaxW, hintPref.height));
            capacityDetailBodyPanel.add(hint);
            capacityDetailBodyPanel.add(Box.createVerticalStrut(14));

            JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            btnRow.setOpaque(false);
            btnRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            btnRow.setMaximumSize(new Dimension(detailInnerMaxW, 40));
            // The button is capped at 200 px inside the 264 px column.
            int addBtnW = Math.min(200, detailInnerMaxW);
            JButton addBtn = UIUtils.createStandardAdminButton("Hinzufügen", addBtnW);
            LocalDate dayForAdd = d;
            // isBefore excludes today, so a day can still be added on the current date.
            boolean pastDay = dayForAdd.isBefore(LocalDate.now());
            addBtn.setEnabled(!pastDay);
            if (pastDay) {
                addBtn.setToolTipText("Produktionstage in der Vergangenheit können nicht angelegt werden.");
            }
            addBtn.addActionListener(e -> showAddLocalCapacityDialog(dayForAdd));
            btnRow.add(addBtn);
            capacityDetailBodyPanel.add(btnRow);

            capacityDetailBodyPanel.revalidate();
            capacityDetailBodyPanel.repaint();
            if (capacityCalendarPanel != null) {
                capacityCalendarPanel.repaint();
            }
            return;
        }

        int sel = localCapacityTable != null ? localCapacityTable.getSelectedRow() : -1;
        if (sel < 0) {
            JLabel hint = new JLabel("Tag auswählen für Details.");
            hint.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC, 13f));
            hint.setForeground(DesignTokens.TEXT_SECONDARY);
            hint.setAlignmentX(Component.LEFT_ALIGNMENT);
            capacityDetailBodyPanel.add(hint);
            capacityDetailBodyPanel.revalidate();
            capacityDetailBodyPanel.repaint();
            if (capacityCalendarPanel != null) {
                capacityCalendarPanel.repaint();
            }
            return;
        }
        // The table may be sorted or filtered. Model values must be read through the model index.
        int modelRow = localCapacityTable.convertRowIndexToModel(sel);
        Object idObj = localCapacityTableModel.getValueAt(modelRow, 0);
        long id = idObj instanceof Number ? ((Number) idObj).longValue() : (long) parseCapacityCellDouble(idObj);
        String dateDisplay = String.valueOf(localCapacityTableModel.getValueAt(modelRow, 1));
        // Columns 2 to 5 hold max, reserved, registered and available kg. Column 6 holds the
        // availability text.
        double maxKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(modelRow, 2));
        double resKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(modelRow, 3));
        double anmKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(modelRow, 4));
        double verfKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(modelRow, 5));
        String availability = String.valueOf(localCapacityTableModel.getValueAt(modelRow, 6));
        Color stripe = capacityStripeColorForAvailabilityDisplay(availability);

        JPanel headerStripe = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        headerStripe.setOpaque(false);
        headerStripe.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel stripeBar = new JPanel();
        stripeBar.setPreferredSize(new Dimension(4, 32));
        stripeBar.setBackground(stripe);
        JPanel titles = new JPanel(new GridLayout(2, 1, 0, 2));
        titles.setOpaque(false);
        JLabel t1 = new JLabel("Tag #" + id);
        t1.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 14f));
        JLabel t2 = new JLabel(dateDisplay);
        t2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        t2.setForeground(DesignTokens.TEXT_SECONDARY);
        titles.add(t1);
        titles.add(t2);
        headerStripe.add(stripeBar);
        headerStripe.add(titles);
        capacityDetailBodyPanel.add(headerStripe);
        capacityDetailBodyPanel.add(Box.createVerticalStrut(10));

        capacityDetailBodyPanel.add(detailKeyValueRow("Verfügbarkeit", availabilityBadge(availability)));
        capacityDetailBodyPanel.add(detailKeyValueRow("Max. Kapazität", formatCapacityKgDeCH(maxKg) + " kg", false));
        capacityDetailBodyPanel.add(detailKeyValueRow("Reserviert", formatCapacityKgDeCH(resKg) + " kg", false));
        capacityDetailBodyPanel.add(detailKeyValueRow("Angemeldet", formatCapacityKgDeCH(anmKg) + " kg", false));
        // An available value of zero or below is shown in the danger colour.
        capacityDetailBodyPanel.add(detailKeyValueRow("Verfügbar", formatCapacityKgDeCH(verfKg) + " kg", verfKg <= 0));

        int pct = capacityUtilizationPercentForDisplay(maxKg, resKg, anmKg);
        Color barCol = capacityLoadBarColorForPercent(pct);
        JLabel ausLabel = new JLabel("Auslastung");
        ausLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        ausLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        ausLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        capacityDetailBodyPanel.add(Box.createVerticalStrut(6));
        capacityDetailBodyPanel.add(ausLabel);
        JProgressBar bar = new JProgressBar(0, 100);
        bar.setValue(pct);
        bar.setStringPainted(false);
        bar.setForeground(barCol);
        bar.setBackground(JP_API_BAR_BG);
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 8));
        bar.setPreferredSize(new Dimension(200, 8));
        capacityDetailBodyPanel.add(bar);
        JLabel pctLab = new JLabel(pct + "%");
        pctLab.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        pctLab.setForeground(barCol);
        pctLab.setAlignmentX(Component.LEFT_ALIGNMENT);
        capacityDetailBodyPanel.add(pctLab);

        capacityDetailBodyPanel.add(Box.createVerticalStrut(10));
        JPanel btnRow = new JPanel(new GridLayout(1, 2, 6, 0));
        btnRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        JButton edit = UIUtils.createStandardAdminButton("Bearbeiten", 120);
        edit.addActionListener(e -> editSelectedLocalCapacity());
        JButton del = UIUtils.createStandardAdminButton("Löschen", 120);
        del.setEnabled(true);
        del.setToolTipText("Produktionstag als gelöscht markieren (Status DELETED), aus der Übersicht entfernen.");
        // The delete button keeps the model row from when this pane was built. The pane is rebuilt
        // on each call of this method.
        int modelRowForDel = modelRow;
        del.addActionListener(e -> performSoftDeleteLocalCapacityAtModelRow(modelRowForDel));
        btnRow.add(edit);
        btnRow.add(del);
        capacityDetailBodyPanel.add(btnRow);

        capacityDetailBodyPanel.revalidate();
        capacityDetailBodyPanel.repaint();
        if (capacityCalendarPanel != null) {
            capacityCalendarPanel.repaint();
        }
    }

    private static JPanel detailKeyValueRow(String key, JComponent valueComp) {
        return detailKeyValueRow(key, valueComp, false);
    }

    /**
     * dangerValue only colours JLabel values; other components keep their own colours.
     */
    private static JPanel detailKeyValueRow(String key, JComponent valueComp, boolean dangerValue) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, JP_API_BORDER_LIGHT));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        JLabel k = new JLabel(key);
        k.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
        k.setForeground(DesignTokens.TEXT_SECONDARY);
        if (valueComp instanceof JLabel && dangerValue) {
            valueComp.setForeground(JP_API_DANGER_TEXT);
        }
        row.add(k, BorderLayout.WEST);
        row.add(valueComp, BorderLayout.EAST);
        return row;
    }

    /**
     * This overload applies the danger colour itself and passes false on.
     */
    private static JPanel detailKeyValueRow(String key, String valueText, boolean danger) {
        JLabel v = new JLabel(valueText);
        v.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 13f));
        if (danger) {
            v.setForeground(JP_API_DANGER_TEXT);
        }
        return detailKeyValueRow(key, v, false);
    }

    /**
     * The colour is chosen by exact text match on "Offen" and "Nur intern". Any other text,
     * including "null", gets the neutral style.
     */
    private static JLabel availabilityBadge(String availability) {
        JLabel lab = new JLabel(availability);
        lab.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
        lab.setOpaque(true);
        lab.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        if ("Offen".equals(availability)) {
            lab.setBackground(JP_API_SYNC_PILL_BG);
            lab.setForeground(JP_API_SYNC_PILL_FG);
        } else if ("Nur intern".equals(availability)) {
            lab.setBackground(JP_API_INFO_BG);
            lab.setForeground(WIZARD_BADGE_INTERN_FG);
        } else {
            lab.setBackground(JP_API_PILL_LOCAL_BG);
            lab.setForeground(DesignTokens.TEXT_SECONDARY);
        }
        return lab;
    }

    private void loadOnlineSignups() {
        loadOnlineSignups(false);
    }
    
    /**
     * The initial load only checks the connection and sets the table visibility. No signups are
     * fetched.
     */
    private void loadOnlineSignups(boolean isInitialLoad) {
        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
        
        if (isInitialLoad) {
            checkConnectionStatus(apiKey);
            updateSignupsTableVisibility();
            return;
        }
        
        final String fromDate = computeSignupsDisplayFromDate();
        final String apiKeyFinal = apiKey;
        
        // The fetch runs off the event thread. done() runs on it, so the table is filled there.
        new SwingWorker<Map<Long, Map<String, Object>>, Void>() {
            @Override
            protected Map<Long, Map<String, Object>> doInBackground() {
                return fetchServerSignupsForDisplay(apiKeyFinal, fromDate);
            }
            
            @Override
            protected void done() {
                Map<Long, Map<String, Object>> serverSignups;
                try {
                    serverSignups = get();
                } catch (Exception e) {
                    // Any failure falls back to an empty map, so the table is still filled from
                    // the database, just without server data.
                    serverSignups = new HashMap<>();
                }
                populateOnlineSignupsTableFromDb(serverSignups);
            }
        }.execute();
    }
    
    /**
     * Gives the earliest signup date to show. Today is used only when past signups are hidden and
     * the table view is active. The calendar view always asks for all signups, and "1900-01-01"
     * stands for no lower bound.
     */
    private String computeSignupsDisplayFromDate() {
        if (!showPastOnlineSignups && !signupsCalendarMode) {
            return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        }
        return "1900-01-01";
    }
    
    /**
     * Without an API key no request is made. Errors are swallowed, and both cases return an empty
     * map keyed like a successful fetch.
     */
    private Map<Long, Map<String, Object>> fetchServerSignupsForDisplay(String apiKey, String fromDate) {
        if (apiKey == null || apiKey.isEmpty()) {
            return new HashMap<>();
        }
        try {
            List<Map<String, Object>> signups = adminApiService.getSignups(apiKey, fromDate, null, null);
            return indexSignupsById(signups);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }
    
    private Map<Long, Map<String, Object>> buildSignupDisplayMapFromImport(
            ConnectorService.SignupImportResult result, String apiKey, String displayFromDate) {
        // The signups from an import are reused only if that fetch succeeded and its start date
        // covers the display range. Otherwise a fresh fetch with the display start date is made,
        // so no shown days are missing.
        if (result != null && result.isFetchSucceeded()
                && importRangeCoversDisplayRange(result.getFromDate(), displayFromDate)) {
            return indexSignupsById(result.getFetchedSignups());
        }
        return fetchServerSignupsForDisplay(apiKey, displayFromDate);
    }
}
