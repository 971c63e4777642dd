package gui.panel;
import core.Config;
import core.DBManager;

import gui.DesignTokens;
import gui.component.UnderlineTabPane;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import service.AdminApiService;
import service.ConnectorService;
import util.LogManager;
import util.PasswordFieldWithToggle;
import util.SvgLoader;
import util.UIUtils;

public class PanelAdminApi extends JPanel {
    private final static LogManager logger = LogManager.getInstance();
    private UnderlineTabPane tabbedPane;
    private PasswordFieldWithToggle apiKeyField;
    private JLabel statusLabel;
    private final AdminApiService adminApiService;
    private ConnectorService connectorService;
    
    private JButton capacityRefreshButton;
    private ImageIcon adminApiCapacityRefreshToolbarIcon;
    private ImageIcon adminApiCapacityCheckToolbarIcon;
    /** Detailbereich der Kapazitäts-Seitenleiste */
    private JScrollPane capacityDetailScroll;
    private JPanel capacityDetailBodyPanel;
    
    private static final Color JP_API_GREEN = new Color(0x63, 0x99, 0x22);
    private static final Color JP_API_BLUE = new Color(0x18, 0x5f, 0xa5);
    private static final Color JP_API_ORANGE = new Color(0xef, 0x9f, 0x27);
    private static final Color JP_API_GRAY = new Color(0x88, 0x88, 0x88);
    private static final Color JP_API_RED = new Color(0xe2, 0x4b, 0x4a);
    private static final Color JP_CONNECT_BLUE = JP_API_BLUE;
    private static final Color JP_CONNECT_INFO_BG = JP_API_INFO_BG;
    private static final Color JP_CONNECT_INFO_BORDER = new Color(0xb5, 0xd4, 0xf4);

    
    private void updateCapacities(boolean silent) {
        // A missing field counts as an empty key.
        String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";
        // With no key, a silent run still shows local data; only an explicit refresh reports the
        // missing key.
        if (apiKey.isEmpty()) {
            if (!silent) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte geben Sie einen API-Key ein",
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            } else {
                // Wenn kein API-Key vorhanden ist, lade lokale Daten
                loadLocalCapacities(false);
            }
            return;
        }
        
        // Zeige Status-Meldung nur wenn nicht silent
        if (!silent) {
            statusLabel.setText("Aktualisiere Produktionstage...");
        }
        
        // The server call and the table sync run off the event thread. done() runs on the event
        // thread and is the only place that touches labels and dialogs.
        new SwingWorker<List<Map<String, Object>>, Void>() {
            @Override
            protected List<Map<String, Object>> doInBackground() throws Exception {
                // 1. Lade alle Kapazitäten vom Server
                List<Map<String, Object>> serverCapacities = adminApiService.getCapacities(
                    apiKey,
                    "1900-01-01",
                    null
                );
                
                // A null list means the server request failed. done() turns it into an error
                // message.
                if (serverCapacities == null) {
                    return null; // Fehler beim Laden der Server-Daten
                }
                
                // 2. Lade alle lokalen Kapazitäten für Vergleich
                DBManager.inTransaction(conn -> {
                    
                    // Erstelle Map für lokale Daten
                    String selectSql = "SELECT Day_Date, Max_Kg, Reserved_Local_Kg, Status, Last_Sync_At FROM Tabelle_Online_Capacity";
                    // Keys use the same yyyy-MM-dd form as the server's dayDate strings, so both
                    // maps line up. Rows without Day_Date are dropped, and a repeated date
                    // replaces the earlier entry.
                    Map<String, Map<String, Object>> localCapacities = new HashMap<>();
                    
                    try (PreparedStatement pstmt = conn.prepareStatement(selectSql);
                         ResultSet rs = pstmt.executeQuery()) {
                        while (rs.next()) {
                            java.sql.Date dayDate = rs.getDate("Day_Date");
                            if (dayDate != null) {
                                LocalDate date = dayDate.toLocalDate();
                                String dayDateStr = date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                Map<String, Object> localCap = new HashMap<>();
                                localCap.put("dayDate", dayDateStr);
                                localCap.put("maxKg", rs.getDouble("Max_Kg"));
                                localCap.put("reservedLocalKg", rs.getDouble("Reserved_Local_Kg"));
                                localCap.put("status", rs.getString("Status"));
                                localCap.put("lastSyncAt", rs.getTimestamp("Last_Sync_At"));
                                localCapacities.put(dayDateStr, localCap);
                            }
                        }
                    }
                    
                    // Erstelle Map für Server-Daten
                    Map<String, Map<String, Object>> serverCapMap = new HashMap<>();
                    // Server entries without dayDate are ignored, and for a repeated date the last
                    // entry wins.
                    for (Map<String, Object> serverCap : serverCapacities) {
                        String dayDate = (String) serverCap.get("dayDate");
                        if (dayDate != null) {
                            serverCapMap.put(dayDate, serverCap);
                        }
                    }
                    
                    // 3. Iteriere über lokale Daten und vergleiche mit Server
                    int uploadedCount = 0;
                    int updatedCount = 0;
                    
                    for (Map.Entry<String, Map<String, Object>> localEntry : localCapacities.entrySet()) {
                        String dayDate = localEntry.getKey();
                        Map<String, Object> localCap = localEntry.getValue();
                        Map<String, Object> serverCap = serverCapMap.get(dayDate);
                        
                        // ResultSet.getDouble returns 0 for SQL NULL, so these values are never
                        // null here.
                        double localMaxKg = ((Number) localCap.get("maxKg")).doubleValue();
                        double localReservedKg = ((Number) localCap.get("reservedLocalKg")).doubleValue();
                        String localStatus = (String) localCap.get("status");
                        
                        boolean needsUpload = false;
                        
                        if (serverCap == null) {
                            // Daten fehlen auf dem Server → hochladen
                            needsUpload = true;
                        } else {
                            // Vergleiche Daten
                            double serverMaxKg = serverCap.get("maxKg") instanceof Number ? 
                                ((Number) serverCap.get("maxKg")).doubleValue() : 0.0;
                            // A missing or non-numeric server value counts as 0.0, so it matches a
                            // local 0.
                            double serverReservedKg = serverCap.get("reservedLocalKg") instanceof Number ? 
                                ((Number) serverCap.get("reservedLocalKg")).doubleValue() : 0.0;
                            // Differences below 0.01 kg count as equal. For example, local 100.004
                            // against server 100.0 differs by 0.004 and is not uploaded, while
                            // 100.02 differs by 0.02 and is uploaded. A missing server status
                            // never equals the local one, so it forces an upload.
                            String serverStatus = (String) serverCap.get("status");
                            
                            // Prüfe ob Daten unterschiedlich sind
                            if (Math.abs(serverMaxKg - localMaxKg) >= 0.01 ||
                                Math.abs(serverReservedKg - localReservedKg) >= 0.01 ||
                                !localStatus.equals(serverStatus)) {
                                needsUpload = true;
                            }
                        }
                        
                        if (needsUpload) {
                            // 4. Hochladen per API
                            Map<String, Object> result = adminApiService.createOrUpdateCapacity(
                                dayDate,
                                localMaxKg,
                                localReservedKg,
                                localStatus,
                                apiKey
                            );
                            
                            // Only a non-null result counts as uploaded and stamps Last_Sync_At.
                            // Otherwise the day is compared again on the next run.
                            if (result != null) {
                                // Erfolgreich hochgeladen
                                uploadedCount++;
                                // 5. Aktualisiere lokale Daten: Last_Sync_At setzen
                                connectorService.updateLocalCapacitySyncTime(dayDate);
                            }
                        }
                    }
                    
                    // 6. Aktualisiere Registered_Kg für alle lokalen Einträge von Server
                    for (Map<String, Object> serverCap : serverCapacities) {
                        String dayDate = (String) serverCap.get("dayDate");
                        if (dayDate == null) continue;
                        
                        // Days whose local row counts as deleted per isOnlineCapacityStatusDeleted
                        // are skipped, so the server values leave that row untouched.
                        Map<String, Object> localCapPreserve = localCapacities.get(dayDate);
                        if (localCapPreserve != null) {
                            String locSt = (String) localCapPreserve.get("status");
                            if (isOnlineCapacityStatusDeleted(locSt)) {
                                continue;
                            }
                        }
                        
                        double serverRegisteredKg = serverCap.get("registeredKg") instanceof Number ? 
                            ((Number) serverCap.get("registeredKg")).doubleValue() : 0.0;
                        
                        // Prüfe ob lokaler Eintrag existiert
                        String updateSql = "UPDATE Tabelle_Online_Capacity SET Registered_Kg = ?, Last_Sync_At = CURRENT_TIMESTAMP, Updated_At = CURRENT_TIMESTAMP WHERE Day_Date = ?";
                        // An UPDATE runs first and an INSERT only if no row matched, which
                        // together give an upsert keyed by Day_Date. Both paths raise
                        // updatedCount.
                        try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                            // BigDecimal.valueOf uses the double's shortest decimal string, so
                            // 12.5 binds as 12.5 and not as a long binary expansion.
                            updateStmt.setBigDecimal(1, BigDecimal.valueOf(serverRegisteredKg));
                            // A server dayDate not in yyyy-MM-dd form throws here. The exception
                            // leaves doInBackground, and done() reports it through its catch
                            // block.
                            LocalDate date = LocalDate.parse(dayDate, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                            updateStmt.setDate(2, java.sql.Date.valueOf(date));
                            int rowsAffected = updateStmt.executeUpdate();
                            
                            if (rowsAffected == 0) {
                                // Lokaler Eintrag existiert nicht → erstellen
                                String insertSql = "INSERT INTO Tabelle_Online_Capacity (Day_Date, Max_Kg, Reserved_Local_Kg, Registered_Kg, Status, Created_At, Updated_At, Last_Sync_At) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)";
                                try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                                    insertStmt.setDate(1, java.sql.Date.valueOf(date));
                                    
                                    double serverMaxKg = serverCap.get("maxKg") instanceof Number ? 
                                        ((Number) serverCap.get("maxKg")).doubleValue() : 0.0;
                                    double serverReservedKg = serverCap.get("reservedLocalKg") instanceof Number ? 
                                        ((Number) serverCap.get("reservedLocalKg")).doubleValue() : 0.0;
                                    String serverStatus = (String) serverCap.get("status");
                                    // New rows take the server's values, and a missing status
                                    // becomes OPEN.
                                    if (serverStatus == null) serverStatus = "OPEN";
                                    
                                    insertStmt.setBigDecimal(2, BigDecimal.valueOf(serverMaxKg));
                                    insertStmt.setBigDecimal(3, BigDecimal.valueOf(serverReservedKg));
                                    insertStmt.setBigDecimal(4, BigDecimal.valueOf(serverRegisteredKg));
                                    insertStmt.setString(5, serverStatus);
                                    insertStmt.executeUpdate();
                                    updatedCount++;
                                }
                            } else {
                                updatedCount++;
                            }
                        }
                    }
                    
                    return new int[]{uploadedCount, updatedCount};
                });
                
                // done() uses this list to redraw the view with the server's data.
                return serverCapacities;
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows anything thrown in doInBackground, such as SQL or date-parse
                    // errors, wrapped in another exception, and the catch below handles it.
                    List<Map<String, Object>> serverCapacities = get();
                    if (serverCapacities == null) {
                        if (!silent) {
                            statusLabel.setText("Fehler beim Laden der Server-Daten");
                        }
                        // This dialog appears in silent mode too; only the status label follows
                        // silent.
                        JOptionPane.showMessageDialog(PanelAdminApi.this,
                            "Fehler beim Laden der Server-Daten",
                            "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    
                    // UI aktualisieren
                    loadLocalCapacities(false, serverCapacities);
                    
                    if (!silent) {
                        statusLabel.setText("Aktualisierung erfolgreich");
                        // The success icon appears only for an explicit refresh.
                        flashAdminApiToolbarRefreshSuccess(capacityRefreshButton, adminApiCapacityRefreshToolbarIcon, adminApiCapacityCheckToolbarIcon);
                    }
                    
                } catch (Exception e) {
                    if (!silent) {
                        statusLabel.setText("Fehler beim Aktualisieren");
                    }
                    logger.logError("Fehler beim Aktualisieren der Produktionstage", e);
                    JOptionPane.showMessageDialog(PanelAdminApi.this,
                        "Fehler beim Aktualisieren. Bitte überprüfen Sie die Verbindung und den API-Key.",
                        "Fehler",
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
    private JPanel buildCapacityDetailSidebar(Color borderColor) {
        JPanel sidebar = new JPanel(new BorderLayout(0, 10));
        sidebar.setOpaque(true);
        sidebar.setBackground(Config.getAppContentBgColor());
        // The 1 px left border separates the sidebar from the content beside it.
        sidebar.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 1, 0, 0, borderColor),
            BorderFactory.createEmptyBorder(14, 14, 14, 14)));
        JLabel detailHeader = new JLabel("DETAIL");
        detailHeader.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
        detailHeader.setForeground(DesignTokens.TEXT_SECONDARY);
        capacityDetailBodyPanel = new JPanel();
        capacityDetailBodyPanel.setLayout(new BoxLayout(capacityDetailBodyPanel, BoxLayout.Y_AXIS));
        capacityDetailBodyPanel.setOpaque(false);
        capacityDetailScroll = new JScrollPane(capacityDetailBodyPanel);
        capacityDetailScroll.setBorder(BorderFactory.createEmptyBorder());
        capacityDetailScroll.getViewport().setBackground(Config.getAppContentBgColor());
        // Without a horizontal scrollbar, the detail content has to fit the sidebar width.
        capacityDetailScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(detailHeader, BorderLayout.NORTH);
        top.add(capacityDetailScroll, BorderLayout.CENTER);
        sidebar.add(top, BorderLayout.CENTER);
        sidebar.add(buildCapacityLegendPanel(borderColor), BorderLayout.SOUTH);
        // This is called last, once capacityDetailBodyPanel and capacityDetailScroll are assigned.
        refreshCapacityDetailFromSelection();
        return sidebar;
    }
    private JPanel buildCapacityLegendPanel(Color borderColor) {
        JPanel wrap = new JPanel();
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
        wrap.setOpaque(false);
        wrap.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor),
            BorderFactory.createEmptyBorder(12, 0, 0, 0)));
        JLabel legTitle = legendCaptionLabel("Legende");
        wrap.add(legTitle);
        wrap.add(Box.createVerticalStrut(8));
        wrap.add(legendStripeRow(JP_API_GREEN, "Offen / buchbar"));
        wrap.add(Box.createVerticalStrut(6));
        wrap.add(legendStripeRow(JP_API_BLUE, "Nur intern"));
        wrap.add(Box.createVerticalStrut(6));
        wrap.add(legendStripeRow(JP_API_GRAY, "Geschlossen"));
        wrap.add(Box.createVerticalStrut(10));
        JLabel ausTitle = legendCaptionLabel("Auslastung");
        wrap.add(ausTitle);
        wrap.add(Box.createVerticalStrut(6));
        wrap.add(legendBarRow(JP_API_GREEN, "niedrig (<60%)"));
        wrap.add(Box.createVerticalStrut(4));
        wrap.add(legendBarRow(JP_API_ORANGE, "mittel (60–90%)"));
        wrap.add(Box.createVerticalStrut(4));
        wrap.add(legendBarRow(JP_API_RED, "hoch (>90%)"));
        return wrap;
    }
    private static JLabel legendCaptionLabel(String text) {
        JLabel l = new JLabel(text);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        l.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
        l.setForeground(DesignTokens.TEXT_SECONDARY);
        return l;
    }
    private static JPanel legendStripeRow(Color stripe, String text) {
        return legendStripeRow(stripe, text, null);
    }
    /**
     * The icon goes between the stripe and the text, and null leaves it out.
     */
    private static JPanel legendStripeRow(Color stripe, String text, Icon legendIcon) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setOpaque(false);
        JPanel s = new JPanel();
        // Equal preferred, minimum and maximum sizes keep the stripe at 4x20 in any layout.
        s.setPreferredSize(new Dimension(4, 20));
        s.setMinimumSize(new Dimension(4, 20));
        s.setMaximumSize(new Dimension(4, 20));
        s.setBackground(stripe);
        JLabel t = new JLabel(text);
        t.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        t.setForeground(DesignTokens.TEXT_PRIMARY);
        row.add(s);
        if (legendIcon != null) {
            row.add(new JLabel(legendIcon));
        }
        row.add(t);
        return row;
    }
    private static JPanel legendBarRow(Color barColor, String text) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setOpaque(false);
        JPanel b = new JPanel();
        // The bar is fixed at 24x4, the same way as the stripe in legendStripeRow.
        b.setPreferredSize(new Dimension(24, 4));
        b.setMinimumSize(new Dimension(24, 4));
        b.setMaximumSize(new Dimension(24, 4));
        b.setBackground(barColor);
        JLabel t = new JLabel(text);
        t.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        t.setForeground(DesignTokens.TEXT_SECONDARY);
        row.add(b);
        row.add(t);
        return row;
    }
    /** Toolbar-Button, Breite an Text angepasst */
    private JButton createCapacityToolbarButton(String text) {
        // The width is 14 px per character, clamped to 110..340. For example, 3 characters give 42
        // and become 110, 12 give 168, and 30 give 420 and become 340.
        int w = Math.max(110, Math.min(340, 14 * text.length()));
        return UIUtils.createStandardAdminButton(text, w);
    }
    private JButton createCapacityToolbarRefreshIconButton(ImageIcon refreshIcon) {
        JButton b = new JButton();
        b.putClientProperty("JButton.buttonType", "toolBarButton");
        b.setText("");
        b.setHorizontalAlignment(SwingConstants.CENTER);
        b.setVerticalAlignment(SwingConstants.CENTER);
        b.setFocusPainted(false);
        b.setMargin(new Insets(4, 6, 4, 6));
        // A passed icon is preferred, otherwise refresh.svg is loaded at 16 px. If both are
        // missing, the button has no icon and shows only its tooltip.
        ImageIcon ic = refreshIcon != null ? refreshIcon : loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/refresh.svg", 16);
        if (ic != null) {
            b.setIcon(ic);
            // Setting the same icon as disabled icon keeps Swing from drawing a greyed copy while
            // the button is disabled.
            b.setDisabledIcon(ic);
        }
        b.setToolTipText("Aktualisieren");
        applyViewModeToggleChrome(b);
        // Preferred, minimum and maximum are equal, so the button stays a fixed 36x36 square.
        int size = 36;
        b.setPreferredSize(new Dimension(size, size));
        b.setMinimumSize(new Dimension(size, size));
        b.setMaximumSize(new Dimension(size, size));
        return b;
    }
    /** Schrift und abgerundeter Filterstil für die Jahr/Monat-Auswahl. */
    private static void styleAdminApiPeriodFilterCombos(JComboBox<?> yearCombo, JComboBox<?> monthCombo) {
        Font font = Config.getAppTextFont();
        // A null combo skips the font but is still passed to the rounded style.
        if (yearCombo != null) yearCombo.setFont(font);
        if (monthCombo != null) monthCombo.setFont(font);
        UIUtils.applyRoundedFilterFieldStyle(yearCombo, monthCombo);
    }
    /** Toolbar Aktualisieren: zeigt für 3 Sekunden das Erfolgssymbol. */
    private void flashAdminApiToolbarRefreshSuccess(JButton button, ImageIcon refreshIcon, ImageIcon checkIcon) {
        // Does nothing unless the button and both icons are present.
        if (button == null || refreshIcon == null || checkIcon == null) return;
        button.setIcon(checkIcon);
        button.setDisabledIcon(checkIcon);
        // The timer fires on the event thread and runs once. Each call starts its own timer, so an
        // earlier timer can restore the refresh icon before a later flash's 3 seconds are up.
        Timer restore = new Timer(3000, ev -> {
            button.setIcon(refreshIcon);
            button.setDisabledIcon(refreshIcon);
        });
        restore.setRepeats(false);
        restore.start();
    }
    private static ImageIcon loadAdminApiViewModeSvgIcon(String resource, int size) {
        return SvgLoader.loadSvgIcon(resource, size);
    }
    /**
     * The single-size loader is tried first, and the general loader is the fallback.
     */
    private static ImageIcon loadAdminApiViewModeSvgIconSingle(String resource, int size) {
        ImageIcon single = SvgLoader.loadSvgIconSingle(resource, size, size);
        if (single != null) return single;
        return loadAdminApiViewModeSvgIcon(resource, size);
    }
    /** Link-Button, der zum angegebenen Tab wechselt (Standard-Icon: info.svg). */
    private JButton createSetupWizardTabLinkButton(String linkText, int tabIndex) {
        return createSetupWizardTabLinkButton(linkText, tabIndex, "/rsc/Icon/svg/info.svg");
    }
    /** Wie {@link #createSetupWizardTabLinkButton} mit anpassbarem Icon vor dem Text. */
    private JButton createSetupWizardTabLinkButton(String linkText, int tabIndex, String iconResource) {
        JButton tabLink = new JButton(linkText);
        tabLink.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        tabLink.setForeground(JP_CONNECT_BLUE);
        tabLink.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        tabLink.setContentAreaFilled(false);
        tabLink.setBorderPainted(false);
        tabLink.setFocusPainted(false);
        tabLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        tabLink.setHorizontalAlignment(SwingConstants.LEFT);
        ImageIcon linkIc = loadAdminApiViewModeSvgIconSingle(iconResource, 16);
        if (linkIc != null) {
            tabLink.setIcon(linkIc);
            tabLink.setIconTextGap(8);
            tabLink.setHorizontalTextPosition(SwingConstants.RIGHT);
            tabLink.setVerticalTextPosition(SwingConstants.CENTER);
        }
        // tabbedPane is read at click time, so it may be assigned after this button is built.
        // tabIndex is not checked here.
        tabLink.addActionListener(e -> tabbedPane.setSelectedIndex(tabIndex));
        return tabLink;
    }
    /** Info-Box mit Info-SVG und HTML-Text. */
    private JPanel createSetupWizardInfoHintPanel(String htmlBody) {
        JPanel box = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        box.setOpaque(true);
        box.setBackground(JP_CONNECT_INFO_BG);
        box.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(JP_CONNECT_INFO_BORDER, 1),
            BorderFactory.createEmptyBorder(10, 12, 10, 12)));
        ImageIcon infoIc = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/info.svg", 16);
        if (infoIc != null) {
            box.add(new JLabel(infoIc));
        }
        // htmlBody is inserted as is, so markup in it renders and it must be a valid HTML
        // fragment. The inline style sets size and colour over the label font.
        JLabel text = new JLabel("<html><body style='font-size:12px;color:#0C447C;line-height:1.6'>" + htmlBody + "</body></html>");
        text.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        box.add(text);
        return box;
    }
}
