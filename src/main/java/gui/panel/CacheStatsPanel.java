/*
 * Shows a live view of the shared CacheManager statistics and offers buttons to clear or
 * invalidate parts of the cache. The constructor builds the layout, which fills the label and
 * text-area fields, then starts a Swing timer that re-reads the stats every five seconds. Each
 * refresh, whether from the timer, the refresh button or after a clear or invalidation, goes
 * through updateStats. updateStats writes the summary labels and then rebuilds the detail text.
 * Clearing calls CacheManager directly after a confirmation, while the three invalidation buttons
 * go through a CacheService held by the panel, and cleanup stops the timer when the panel is
 * discarded.
 */
package gui.panel;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serial;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

import service.CacheService;

import util.BasePanel;
import util.CacheManager;
import util.LogManager;
import util.UIUtils;

/**
 * Panel für Cache-Statistiken und Verwaltung.
 */
public class CacheStatsPanel extends BasePanel {
    
    @Serial
    private static final long serialVersionUID = 1L;
    
    /**
     * Owned by this panel and used only by the three invalidation handlers; statistics and full
     * clearing go to the CacheManager singleton instead.
     */
    private final CacheService cacheService = new CacheService();
    /**
     * Summary labels are created in createStatsPanel, so they stay null until initializeUI runs,
     * and updateStats overwrites their text on every refresh.
     */
    private JLabel totalEntriesLabel;
    private JLabel dataEntriesLabel;
    private JLabel listEntriesLabel;
    private JLabel mapEntriesLabel;
    private JLabel expiredEntriesLabel;
    private JLabel hitRateLabel;
    /**
     * Read-only text area in the east panel whose whole content updateDetailedStats replaces on
     * each refresh.
     */
    private JTextArea statsTextArea;
    /**
     * Assigned by startRefreshTimer and stopped by cleanup; it is null only before the constructor
     * reaches startRefreshTimer.
     */
    private Timer refreshTimer;
    
    public CacheStatsPanel() {
        super(true);
        // initializeUI must run before the timer starts because it assigns the labels and the text
        // area that every timer tick writes to.
        initializeUI();
        startRefreshTimer();
    }
    
    /**
     * Initialisiert die Benutzeroberfläche.
     */
    private void initializeUI() {
        // Main content panel
        JPanel mainPanel = new JPanel(new BorderLayout(20, 20));
        mainPanel.setBackground(Config.getAppContentBgColor());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(30, 40, 30, 40));
        
        // Title
        JLabel titleLabel = new JLabel("Cache-Statistiken");
        titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 28f));
        titleLabel.setForeground(Config.getAppTextColor());
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        // Statistics panel
        JPanel statsPanel = createStatsPanel();
        
        // Action buttons panel
        JPanel actionsPanel = createActionsPanel();
        
        // Details panel
        JPanel detailsPanel = createDetailsPanel();
        
        // Layout
        mainPanel.add(titleLabel, BorderLayout.NORTH);
        mainPanel.add(statsPanel, BorderLayout.CENTER);
        mainPanel.add(actionsPanel, BorderLayout.SOUTH);
        
        // contentPanel comes from BasePanel; the title, summary grid and buttons take the center
        // and the detail text sits to their east.
        contentPanel.add(mainPanel, BorderLayout.CENTER);
        // Both panels are built by this point, so the refresh that follows can fill every field;
        // run earlier, a null field would throw inside updateStats and only be logged.
        contentPanel.add(detailsPanel, BorderLayout.EAST);
        
        // Initial update
        updateStats();
    }
    
    /**
     * Erstellt das Statistics-Panel.
     */
    private JPanel createStatsPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(Config.getAppBorderColor(), 2),
            "Aktuelle Statistiken",
            TitledBorder.LEFT,
            TitledBorder.TOP,
            Config.getAppFont().deriveFont(Font.BOLD, 14f),
            Config.getAppTextColor()
        ));
        
        // One constraints object is reused for all six labels, so every field set for an earlier
        // label carries over and must be reset where it should change, as gridwidth is at row 1
        // and gridx at row 2.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 15, 10, 15);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        // Create stats labels
        totalEntriesLabel = createStatLabel("Gesamte Einträge: 0");
        dataEntriesLabel = createStatLabel("Daten-Einträge: 0");
        listEntriesLabel = createStatLabel("Listen-Einträge: 0");
        mapEntriesLabel = createStatLabel("Map-Einträge: 0");
        expiredEntriesLabel = createStatLabel("Abgelaufene Einträge: 0");
        hitRateLabel = createStatLabel("Cache-Hit-Rate: 0%");
        
        // Layout in row pairs
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2;
        // Grid of four rows and two columns: the total and the hit rate span both columns in rows
        // 0 and 3, with data and list in row 1 and map and expired in row 2.
        panel.add(totalEntriesLabel, gbc);
        
        gbc.gridy = 1; gbc.gridwidth = 1;
        panel.add(dataEntriesLabel, gbc);
        gbc.gridx = 1;
        panel.add(listEntriesLabel, gbc);
        
        gbc.gridx = 0; gbc.gridy = 2;
        panel.add(mapEntriesLabel, gbc);
        gbc.gridx = 1;
        panel.add(expiredEntriesLabel, gbc);
        
        gbc.gridx = 0; gbc.gridy = 3; gbc.gridwidth = 2;
        panel.add(hitRateLabel, gbc);
        
        return panel;
    }
    
    /**
     * Erstellt das Actions-Panel.
     */
    private JPanel createActionsPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
        
        JButton refreshButton = createActionButton("Aktualisieren", "🔄");
        JButton clearCacheButton = createActionButton("Cache leeren", "🗑️");
        JButton invalidateCustomerButton = createActionButton("Kunden-Cache", "👥");
        JButton invalidateOrderButton = createActionButton("Auftrag-Cache", "📋");
        JButton invalidateMainDatabaseButton = createActionButton("MainDatabase-Cache", "🏭");
        
        // Event handlers
        refreshButton.addActionListener(e -> updateStats());
        clearCacheButton.addActionListener(e -> clearAllCaches());
        invalidateCustomerButton.addActionListener(e -> invalidateCustomerCache());
        invalidateOrderButton.addActionListener(e -> invalidateOrderCache());
        invalidateMainDatabaseButton.addActionListener(e -> invalidateMainDatabaseCache());
        
        panel.add(refreshButton);
        panel.add(clearCacheButton);
        panel.add(invalidateCustomerButton);
        panel.add(invalidateOrderButton);
        panel.add(invalidateMainDatabaseButton);
        
        return panel;
    }
    
    /**
     * Erstellt das Details-Panel.
     */
    private JPanel createDetailsPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        // Width 400 is the preferred width for the EAST slot; the height of 0 does not matter
        // there because BorderLayout stretches east components to the full height.
        panel.setPreferredSize(new Dimension(400, 0));
        panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(Config.getAppBorderColor(), 2),
            "Detaillierte Statistiken",
            TitledBorder.LEFT,
            TitledBorder.TOP,
            Config.getAppFont().deriveFont(Font.BOLD, 14f),
            Config.getAppTextColor()
        ));
        
        statsTextArea = new JTextArea();
        statsTextArea.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        statsTextArea.setEditable(false);
        statsTextArea.setBackground(new Color(248, 249, 250));
        statsTextArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // The scroll pane lets the detail text grow past the panel height without changing the
        // layout.
        JScrollPane scrollPane = new JScrollPane(statsTextArea);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }
    
    /**
     * Erstellt ein Statistik-Label.
     */
    private JLabel createStatLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        label.setForeground(Config.getAppTextColor());
        label.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        return label;
    }
    
    /**
     * Erstellt einen Aktions-Button.
     */
    private JButton createActionButton(String text, String icon) {
        // The icon is joined in front of the label with one space, for example "🔄 Aktualisieren";
        // the font set on the next line replaces whatever font the helper assigned.
        var button = UIUtils.createStandardAdminButton(icon + " " + text, 180);
        button.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        return button;
    }
    
    /**
     * Aktualisiert die Statistiken.
     */
    private void updateStats() {
        try {
            // One stats object feeds all five count labels and the hit rate, so those figures come
            // from a single call.
            var stats = CacheManager.getInstance().getStats();
            
            // Update labels
            totalEntriesLabel.setText("Gesamte Einträge: " + stats.getTotalEntries());
            dataEntriesLabel.setText("Daten-Einträge: " + stats.getDataEntries());
            listEntriesLabel.setText("Listen-Einträge: " + stats.getListEntries());
            mapEntriesLabel.setText("Map-Einträge: " + stats.getMapEntries());
            expiredEntriesLabel.setText("Abgelaufene Einträge: " + stats.getTotalExpired());
            
            // Calculate hit rate (simplified)
            double hitRate = stats.getTotalEntries() > 0 ? 
                (double) (stats.getTotalEntries() - stats.getTotalExpired()) / stats.getTotalEntries() * 100 : 0;
            // The rate is the share of entries not yet expired rather than counted lookups: with
            // 20 total and 5 expired it is 15 / 20 * 100 = 75.0%, and with no entries the guard
            // yields 0 instead of dividing by zero, shown as 0.0%.
            hitRateLabel.setText(String.format("Cache-Hit-Rate: %.1f%%", hitRate));
            
            // Update detailed stats
            updateDetailedStats();
            
        } catch (Exception e) {
            // Any exception, including one thrown from updateDetailedStats, is logged and
            // swallowed, so a failed refresh leaves the texts as far as they had been updated and
            // the timer keeps firing.
            LogManager.getInstance().logError("Fehler beim Aktualisieren der Cache-Statistiken", e);
        }
    }
    
    /**
     * Aktualisiert die detaillierten Statistiken.
     */
    private void updateDetailedStats() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Cache-Details ===\n\n");
        
        // Fetches the stats again instead of receiving them from updateStats, so these figures
        // come from a second call; exceptions are left for updateStats to catch.
        var stats = CacheManager.getInstance().getStats();
        
        sb.append("📊 Allgemeine Statistiken:\n");
        sb.append("   • Gesamte Einträge: ").append(stats.getTotalEntries()).append("\n");
        sb.append("   • Abgelaufene Einträge: ").append(stats.getTotalExpired()).append("\n");
        // Active entries are total minus expired, the same figure used as the numerator of the hit
        // rate.
        sb.append("   • Aktive Einträge: ").append(stats.getTotalEntries() - stats.getTotalExpired()).append("\n\n");
        
        sb.append("🗂️ Cache-Typen:\n");
        sb.append("   • Daten-Cache: ").append(stats.getDataEntries()).append(" Einträge\n");
        sb.append("   • Listen-Cache: ").append(stats.getListEntries()).append(" Einträge\n");
        sb.append("   • Map-Cache: ").append(stats.getMapEntries()).append(" Einträge\n\n");
        
        sb.append("⏰ Abgelaufene Einträge:\n");
        sb.append("   • Daten: ").append(stats.getExpiredData()).append("\n");
        sb.append("   • Listen: ").append(stats.getExpiredList()).append("\n");
        sb.append("   • Maps: ").append(stats.getExpiredMap()).append("\n\n");
        
        sb.append("💾 Speicherverbrauch:\n");
        sb.append("   • Geschätzt: ").append(estimateMemoryUsage(stats)).append(" KB\n");
        // These lines are fixed text and are not read from the stats object.
        sb.append("   • Max. Grösse: 1000 Einträge\n");
        sb.append("   • TTL Standard: 5 Minuten\n\n");
        
        sb.append("🔄 Cache-Verwaltung:\n");
        sb.append("   • Automatische Bereinigung: Aktiv\n");
        sb.append("   • Bereinigungsintervall: 1 Minute\n");
        sb.append("   • LRU-Strategie: Aktiv\n");
        
        // setText replaces the whole content, so the report never accumulates across refreshes.
        statsTextArea.setText(sb.toString());
    }
    
    /**
     * Schätzt den Speicherverbrauch, vereinfacht als Anzahl der Einträge.
     */
    private String estimateMemoryUsage(CacheManager.CacheStats stats) {
        // Simplified estimation
        int totalEntries = stats.getTotalEntries();
        // Returns the total entry count unchanged as a string, so 42 entries give "42".
        return String.valueOf(totalEntries); // Number of entries
    }
    
    /**
     * Startet den Refresh-Timer.
     */
    private void startRefreshTimer() {
        // A javax.swing.Timer fires on the event dispatch thread, so updateStats changes the Swing
        // components from that thread; it repeats every 5000 ms, the first time after one full
        // delay.
        refreshTimer = new Timer(5000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateStats();
            }
        });
        // Once started the timer keeps firing and keeps this panel reachable until cleanup stops
        // it.
        refreshTimer.start();
    }
    
    /**
     * Leert alle Caches.
     */
    private void clearAllCaches() {
        int choice = JOptionPane.showConfirmDialog(
            UIUtils.dialogParent(this),
            "Möchten Sie wirklich alle Caches leeren?\n\nDies wird alle zwischengespeicherten Daten entfernen.",
            "Cache leeren",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );
        
        // Only an explicit yes clears; choosing no or closing the dialog does nothing.
        if (choice == JOptionPane.YES_OPTION) {
            CacheManager.getInstance().clear();
            // The refresh runs before the modal message, so the new counts are already set while
            // the message is shown.
            updateStats();
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Alle Caches wurden erfolgreich geleert.",
                "Cache geleert",
                JOptionPane.INFORMATION_MESSAGE
            );
        }
    }
    
    /**
     * Invalidiert den Kunden-Cache.
     */
    private void invalidateCustomerCache() {
        // Unlike clearing, invalidation asks for no confirmation; the refresh right after makes
        // the counts match the cache after the call.
        cacheService.invalidateCustomerCache();
        updateStats();
        JOptionPane.showMessageDialog(
            UIUtils.dialogParent(this),
            "Kunden-Cache wurde invalidiert.",
            "Cache invalidiert",
            JOptionPane.INFORMATION_MESSAGE
        );
    }
    
    /**
     * Invalidiert den Auftrag-Cache.
     */
    private void invalidateOrderCache() {
        // Same sequence as the customer cache: invalidate through the service, refresh, then
        // report.
        cacheService.invalidateOrderCache();
        updateStats();
        JOptionPane.showMessageDialog(
            UIUtils.dialogParent(this),
            "Auftrag-Cache wurde invalidiert.",
            "Cache invalidiert",
            JOptionPane.INFORMATION_MESSAGE
        );
    }
    
    /**
     * Invalidiert den MainDatabase-Cache.
     */
    private void invalidateMainDatabaseCache() {
        // Same sequence again, for the MainDatabase cache.
        cacheService.invalidateMainDatabaseCache();
        updateStats();
        JOptionPane.showMessageDialog(
            UIUtils.dialogParent(this),
            "MainDatabase-Cache wurde invalidiert.",
            "Cache invalidiert",
            JOptionPane.INFORMATION_MESSAGE
        );
    }
    
    /**
     * Bereinigt die Ressourcen.
     */
    public void cleanup() {
        // The null check covers a call before startRefreshTimer has run; stopping an already
        // stopped Swing timer has no effect, so repeated calls do nothing more.
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }
}
