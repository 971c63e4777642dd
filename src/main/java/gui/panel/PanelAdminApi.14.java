package gui.panel;

import core.AdminApiConfig;
import core.ApiKeyPrefixes;
import core.Config;
import core.SharedConfigManager;

import gui.DesignTokens;
import gui.component.UnderlineTabPane;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import util.ConfigGUIUtils;
import util.LogManager;
import util.PasswordFieldWithToggle;
import util.SvgLoader;
import util.UIUtils;

/**
 * Admin-API-Ansicht: Einstellungs- und Footer-Panel mit Verbindungstest,
 * Dashboard-Aktualisierung und Speichern der Einstellungen.
 */
public class PanelAdminApi extends JPanel {
    private static final LogManager logger = LogManager.getInstance();
    
    private UnderlineTabPane tabbedPane;
    private PasswordFieldWithToggle apiKeyField;
    private JLabel statusLabel;
    private JButton dashboardRefreshButton;

    // Status- und Rahmenfarben
    private static final Color JP_API_GRAY = new Color(0x88, 0x88, 0x88);
    private static final Color JP_API_BORDER_LIGHT = new Color(0xE8, 0xE9, 0xEC);

    /**
     * Builds the settings form. Each control is filled from AdminApiConfig when the form is built,
     * not when the save button is clicked.
     */
    private JPanel createSettingsPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        JPanel contentPanel = ConfigGUIUtils.createConfigPanel();
        contentPanel.setBackground(Config.getAppContentBgColor());
        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();
        
        int y = 0;
        
        // Admin API Enabled
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 1; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Nordlicht Connect aktivieren:"), gbc);
        gbc.gridx = 1;
        JCheckBox enabledCheckBox = new JCheckBox();
        enabledCheckBox.setSelected(AdminApiConfig.isAdminApiEnabled());
        enabledCheckBox.setFont(Config.getAppTextFont());
        enabledCheckBox.setBackground(Config.getAppContentBgColor());
        contentPanel.add(enabledCheckBox, gbc);
        y++;
        
        // The separator spans three columns: the label, the field and the action-button column.
        // The width, weight and fill are reset right after so later rows are not stretched.
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 3; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        contentPanel.add(new JSeparator(), gbc);
        gbc.gridwidth = 1; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE;
        y++;
        
        // Base URL
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Base URL:"), gbc);
        gbc.gridx = 1;
        JTextField baseUrlField = new JTextField(AdminApiConfig.getBaseUrl());
        baseUrlField.setFont(Config.getAppTextFont());
        ConfigGUIUtils.applyConfigInputSize(baseUrlField);
        contentPanel.add(baseUrlField, gbc);
        y++;
        
        // API-Key (aus zentraler Konfiguration editierbar)
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("API-Key:"), gbc);
        gbc.gridx = 1;
        // Keys are reloaded from the database before reading, so the field shows the currently
        // stored key rather than a value cached earlier. A null or empty key shows as an empty
        // field.
        SharedConfigManager.reloadApiKeysFromDatabase();
        String savedApiKey = AdminApiConfig.getAdminApiKey();
        apiKeyField = new PasswordFieldWithToggle(1,
            savedApiKey != null && !savedApiKey.isEmpty() ? savedApiKey : "");
        apiKeyField.setFont(Config.getAppTextFont());
        apiKeyField.setToolTipText("Geben Sie Ihren Admin API-Key ein");
        ConfigGUIUtils.applyConfigInputSize(apiKeyField);
        contentPanel.add(apiKeyField, gbc);
        gbc.gridx = 2;
        JButton testButton = ConfigGUIUtils.createConfigActionButton("Verbindung testen");
        // SVG-Icon analog zum Aktualisieren-Button
        ImageIcon testIcon = loadAdminApiViewModeSvgIcon("/rsc/Icon/svg/cloud.svg", 14);
        if (testIcon != null) {
            testButton.setIcon(testIcon);
            testButton.setHorizontalTextPosition(SwingConstants.RIGHT);
            testButton.setIconTextGap(6);
            // Sizing is applied again only when an icon was actually loaded, so it accounts for
            // the icon.
            ConfigGUIUtils.applyConfigActionButtonSize(testButton);
        }
        testButton.addActionListener(e -> testConnection());
        contentPanel.add(testButton, gbc);
        y++;
        
        // Timeout
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 1;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Timeout (ms):"), gbc);
        gbc.gridx = 1;
        JTextField timeoutField = new JTextField(String.valueOf(AdminApiConfig.getApiTimeout()));
        timeoutField.setFont(Config.getAppTextFont());
        ConfigGUIUtils.applyConfigInputSize(timeoutField);
        contentPanel.add(timeoutField, gbc);
        y++;
        
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 3; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        contentPanel.add(new JSeparator(), gbc);
        gbc.gridwidth = 1; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE;
        y++;
        
        // Auto-Sync Settings
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 3; gbc.anchor = GridBagConstraints.LINE_START;
        JLabel syncHeader = ConfigGUIUtils.createConfigTitleLabel("Automatische Synchronisation:");
        contentPanel.add(syncHeader, gbc);
        y++;
        gbc.gridwidth = 1;
        
        // Kapazitäten Auto-Sync
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Produktionstage automatisch synchronisieren:"), gbc);
        gbc.gridx = 1;
        JCheckBox capacityAutoSyncCheckBox = new JCheckBox();
        capacityAutoSyncCheckBox.setSelected(AdminApiConfig.getAdminApiBoolean("admin.api.capacity.auto.sync", false));
        capacityAutoSyncCheckBox.setFont(Config.getAppTextFont());
        capacityAutoSyncCheckBox.setBackground(Config.getAppContentBgColor());
        contentPanel.add(capacityAutoSyncCheckBox, gbc);
        y++;
        
        // Kapazitäten Sync-Intervall
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Produktionstage Sync-Intervall (ms):"), gbc);
        gbc.gridx = 1;
        // When the key is missing, the default is 3600000 ms, which is 1 hour.
        JTextField capacityIntervalField = new JTextField(String.valueOf(AdminApiConfig.getAdminApiLong("admin.api.capacity.sync.interval.ms", 3600000L)));
        capacityIntervalField.setFont(Config.getAppTextFont());
        capacityIntervalField.setToolTipText("Intervall in Millisekunden (z.B. 3600000 = 1 Stunde)");
        ConfigGUIUtils.applyConfigInputSize(capacityIntervalField);
        contentPanel.add(capacityIntervalField, gbc);
        y++;
        
        // Signups Auto-Sync
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Anmeldungen automatisch synchronisieren:"), gbc);
        gbc.gridx = 1;
        JCheckBox signupsAutoSyncCheckBox = new JCheckBox();
        signupsAutoSyncCheckBox.setSelected(AdminApiConfig.getAdminApiBoolean("admin.api.signups.auto.sync", false));
        signupsAutoSyncCheckBox.setFont(Config.getAppTextFont());
        signupsAutoSyncCheckBox.setBackground(Config.getAppContentBgColor());
        contentPanel.add(signupsAutoSyncCheckBox, gbc);
        y++;
        
        // Signups Sync-Intervall
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Anmeldungen Sync-Intervall (ms):"), gbc);
        gbc.gridx = 1;
        JTextField signupsIntervalField = new JTextField(String.valueOf(AdminApiConfig.getAdminApiLong("admin.api.signups.sync.interval.ms", 3600000L)));
        signupsIntervalField.setFont(Config.getAppTextFont());
        signupsIntervalField.setToolTipText("Intervall in Millisekunden (z.B. 3600000 = 1 Stunde)");
        ConfigGUIUtils.applyConfigInputSize(signupsIntervalField);
        contentPanel.add(signupsIntervalField, gbc);
        y++;
        
        // Widget Origins Auto-Sync
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Widget-Origins automatisch synchronisieren:"), gbc);
        gbc.gridx = 1;
        JCheckBox widgetOriginsAutoSyncCheckBox = new JCheckBox();
        widgetOriginsAutoSyncCheckBox.setSelected(AdminApiConfig.getAdminApiBoolean("admin.api.widget.origins.auto.sync", false));
        widgetOriginsAutoSyncCheckBox.setFont(Config.getAppTextFont());
        widgetOriginsAutoSyncCheckBox.setBackground(Config.getAppContentBgColor());
        contentPanel.add(widgetOriginsAutoSyncCheckBox, gbc);
        y++;
        
        // Mail Auto-Sync
        gbc.gridx = 0; gbc.gridy = y;
        contentPanel.add(ConfigGUIUtils.createConfigEntryLabel("Mail automatisch synchronisieren:"), gbc);
        gbc.gridx = 1;
        JCheckBox mailAutoSyncCheckBox = new JCheckBox();
        mailAutoSyncCheckBox.setSelected(AdminApiConfig.getAdminApiBoolean("admin.api.mail.auto.sync", false));
        mailAutoSyncCheckBox.setFont(Config.getAppTextFont());
        mailAutoSyncCheckBox.setBackground(Config.getAppContentBgColor());
        contentPanel.add(mailAutoSyncCheckBox, gbc);
        y++;
        
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 1; gbc.anchor = GridBagConstraints.LINE_START;
        JButton saveButton = util.UIUtils.createStandardAdminButton("Einstellungen speichern", 220);
        // Only the button is disabled in read-only mode; the listener is still attached.
        if (SharedConfigManager.isReadOnly()) {
            saveButton.setEnabled(false);
            saveButton.setToolTipText("Client-Modus: Änderungen nur am Server-PC möglich");
        }
        // Fields are written in order and the handler stops at the first invalid one. Every early
        // return below skips saveAdminApiConfig, so a click persists nothing unless all checks
        // pass, even though values already set above stay set.
        saveButton.addActionListener(e -> {
            boolean enabled = enabledCheckBox.isSelected();

            // Basis-Konfiguration speichern
            AdminApiConfig.setAdminApiBoolean("admin.api.enabled", enabled);
            AdminApiConfig.setAdminApiValue("admin.api.base.url", baseUrlField.getText());
            // The key is trimmed before the prefix checks, so surrounding spaces do not affect
            // validation or the stored value.
            String newApiKey = apiKeyField.getText().trim();
            // An empty key skips all prefix checks and is still handed to setAdminApiKey, so
            // clearing the field is allowed.
            if (!newApiKey.isEmpty()) {
                // Key-Präfix prüfen: nur Admin-Keys werden akzeptiert.
                if (ApiKeyPrefixes.isConnector(newApiKey)) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Der eingegebene Key ist ein Connector-Key (CD_PROD_CONN_\u2026).\n\n"
                        + "Bitte verwenden Sie den Admin API-Key (CD_PROD_ADM_\u2026).",
                        "Falscher Key-Typ", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (ApiKeyPrefixes.isWidget(newApiKey)) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Der eingegebene Key ist ein Widget-Key (CD_PROD_WIDG_\u2026).\n\n"
                        + "Bitte verwenden Sie den Admin API-Key (CD_PROD_ADM_\u2026).",
                        "Falscher Key-Typ", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // Any non-empty key that is not an admin key ends up here, including keys of
                // unknown types.
                if (!ApiKeyPrefixes.isAdmin(newApiKey)) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Der eingegebene Key hat kein g\u00fcltiges Admin-Pr\u00e4fix.\n\n"
                        + "Ein g\u00fcltiger Admin-Key beginnt mit \"CD_PROD_ADM_\".",
                        "Ung\u00fcltiger Key", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            // A failure to encrypt the key aborts the whole save; the timeout and sync settings
            // below are not written.
            try {
                AdminApiConfig.setAdminApiKey(newApiKey);
            } catch (IllegalStateException secEx) {
                // Verschluesselung fehlgeschlagen — Speichern abbrechen
                javax.swing.JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Der API-Key konnte nicht sicher verschl\u00fcsselt gespeichert werden.\n\n"
                    + secEx.getMessage(),
                    "Sicherheitsfehler",
                    javax.swing.JOptionPane.ERROR_MESSAGE);
                return;
            }
            updateInteractionButtons();
            // API-Key im Sync-Manager setzen
            if (!newApiKey.isEmpty()) {
                // Failures here are only logged, so a sync-manager problem never blocks saving the
                // settings.
                try {
                    service.AdminApiSyncManager.getInstance().updateApiKey(newApiKey);
                } catch (Exception ex) {
                    logger.logWarning("Fehler beim Aktualisieren des API-Keys im Sync-Manager: " + ex.getMessage());
                }
            }
            try {
                // Only the number format is checked here; any int, including zero or negative
                // values, is stored as entered.
                AdminApiConfig.setAdminApiInteger("admin.api.timeout.ms", Integer.parseInt(timeoutField.getText()));
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Ungültiger Timeout-Wert", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // Auto-Sync Einstellungen speichern
            AdminApiConfig.setAdminApiBoolean("admin.api.capacity.auto.sync", capacityAutoSyncCheckBox.isSelected());
            try {
                // The text is parsed untrimmed, so leading or trailing spaces cause the
                // invalid-value message. Values under 1000 ms are rejected. For example, 999 fails
                // and 1000 passes.
                long capacityInterval = Long.parseLong(capacityIntervalField.getText());
                if (capacityInterval < 1000) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Produktionstage Sync-Intervall muss mindestens 1000 ms (1 Sekunde) betragen", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                AdminApiConfig.setAdminApiLong("admin.api.capacity.sync.interval.ms", capacityInterval);
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Ungültiger Produktionstage Sync-Intervall-Wert", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // The auto-sync flag is set before its interval is validated, so an invalid interval
            // still leaves the flag set in memory but unsaved.
            AdminApiConfig.setAdminApiBoolean("admin.api.signups.auto.sync", signupsAutoSyncCheckBox.isSelected());
            try {
                long signupsInterval = Long.parseLong(signupsIntervalField.getText());
                if (signupsInterval < 1000) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Anmeldungen Sync-Intervall muss mindestens 1000 ms (1 Sekunde) betragen", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                AdminApiConfig.setAdminApiLong("admin.api.signups.sync.interval.ms", signupsInterval);
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Ungültiger Anmeldungen Sync-Intervall-Wert", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            AdminApiConfig.setAdminApiBoolean("admin.api.widget.origins.auto.sync", widgetOriginsAutoSyncCheckBox.isSelected());
            AdminApiConfig.setAdminApiBoolean("admin.api.mail.auto.sync", mailAutoSyncCheckBox.isSelected());
            
            // Konfiguration speichern (unabhängig davon, ob aktiviert oder nicht)
            AdminApiConfig.saveAdminApiConfig();
            
            // Sync-Manager mit dem neuen Key neu konfigurieren
            if (!newApiKey.isEmpty()) {
                try {
                    service.AdminApiSyncManager syncManager = service.AdminApiSyncManager.getInstance();
                    syncManager.updateApiKey(newApiKey);
                    syncManager.reloadConfiguration();
                } catch (Exception ex) {
                    logger.logWarning("Fehler beim Aktualisieren des Sync-Managers: " + ex.getMessage());
                }
            }
            
            // The dialog is modal, so the panel swap below happens only after the user closes it.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Einstellungen gespeichert", "Info", JOptionPane.INFORMATION_MESSAGE);
            
            // Bei deaktivierter API den Hinweis statt der Tabs anzeigen
            if (!enabled) {
                removeAll();
                showAdminApiDisabledMessage();
                revalidate();
                repaint();
            }
        });
        contentPanel.add(saveButton, gbc);
        
        JScrollPane scrollPane = new JScrollPane(contentPanel);
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Footer-Panel: Status-Zeile links + Aktualisieren-Button rechts.
     */
    private JPanel createFooterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, JP_API_BORDER_LIGHT),
                BorderFactory.createEmptyBorder(8, 20, 8, 20)));

        statusLabel = new JLabel("Bereit");
        statusLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        statusLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        // The status starts as "Bereit" with a gray dot until another state is shown.
        statusLabel.setIcon(createStatusDotIcon(JP_API_GRAY));
        statusLabel.setIconTextGap(8);

        // Sekundärer Button zum Aktualisieren des Dashboards
        JButton refreshButton = createAdminApiButton("Dashboard aktualisieren", false);
        ImageIcon refreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 13, 13);
        if (refreshIcon != null) {
            refreshButton.setIcon(refreshIcon);
            refreshButton.setHorizontalTextPosition(SwingConstants.RIGHT);
            refreshButton.setIconTextGap(6);
            // Eigene Breite für "Dashboard aktualisieren" – breit genug für Icon + Text ohne Überlapp
            refreshButton.setPreferredSize(null);
            refreshButton.setMinimumSize(null);
            int h = refreshButton.getPreferredSize().height;
            // The button is at least 220 px wide. For example, a computed width of 180 becomes
            // 220, and 250 stays 250. The height keeps its computed value.
            int w = Math.max(220, refreshButton.getPreferredSize().width);
            java.awt.Dimension size = new java.awt.Dimension(w, h);
            refreshButton.setPreferredSize(size);
            refreshButton.setMinimumSize(size);
        }
        // The argument true is passed on every manual refresh from the footer.
        refreshButton.addActionListener(e -> loadDashboardData(true));
        this.dashboardRefreshButton = refreshButton;

        JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        east.setOpaque(false);
        east.add(refreshButton);

        panel.add(statusLabel, BorderLayout.WEST);
        panel.add(east, BorderLayout.EAST);
        return panel;
    }

    /**
     * Zeigt oder verbirgt den Dashboard-Aktualisieren-Button:
     * nur im Dashboard-Tab (Tab-Index 0) sichtbar.
     */
    private void updateDashboardRefreshButtonVisibility() {
        // The footer may not be built yet, in which case there is no button to toggle.
        if (dashboardRefreshButton == null) return;
        // A missing tab pane counts as not on the dashboard tab, so the button is hidden.
        boolean overviewActive = (tabbedPane != null && tabbedPane.getSelectedIndex() == 0);
        dashboardRefreshButton.setVisible(overviewActive);
        // The parent is re-laid out so the FlowLayout reclaims or restores the button's space.
        Container parent = dashboardRefreshButton.getParent();
        if (parent != null) {
            parent.revalidate();
            parent.repaint();
        }
    }
}
