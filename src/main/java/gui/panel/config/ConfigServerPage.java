/*
 * Builds the database-server settings page as one GridBagLayout panel: a title, a read-only label
 * showing whether shared-DB server mode is on, a red warning when the database path looks like a
 * network share, and three groups of editable rows for H2, the connection pool, and save and sync
 * intervals. Each row is added through ConfigCriticalFormSupport.addConfigEntry with a value read
 * through Config.get and given a fallback. Full-width items set gridwidth to 4, then restore it to
 * 1 and advance gridy. All values and checks are read once, when the panel is built.
 */
package gui.panel.config;

import core.Config;
import core.DatabasePathManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.ConfigGUIUtils;

/**
 * Section DB-Server (H2, HikariCP, Server-spezifische Einstellungen).
 */
public final class ConfigServerPage {

    private ConfigServerPage() {}

    public static JPanel create(ConfigCriticalHost host) {
        // bottomInset sets both the empty border under the panel and the height of the final
        // spacer, so the bottom gap matches the 24-pixel left indent.
        final int bottomInset = Math.max(24, 24);
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Config.getAppConfigContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 24, bottomInset, 0));
        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;

        // Titel: Datenbankserver Konfiguration
        JLabel titleH2 = new JLabel("Datenbankserver Konfiguration");
        titleH2.setFont(Config.getAppFontH3());
        titleH2.setForeground(Config.getAppTextColor());
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        gbc.insets = new Insets(0, 0, 12, 0);
        panel.add(titleH2, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(6, 12, 6, 12);

        gbc.gridy++;
        // Betriebsarten-Label (nur Anzeige)
        boolean isSharedDbEnabled = Config.isSharedDatabaseEnabled();
        String betriebsartText;
        // The mode text is chosen once, from the shared-DB setting at build time, and the label
        // has no listener to update it later.
        if (isSharedDbEnabled) {
            betriebsartText = "<html><b>Betriebsart:</b> Serverbetrieb (H2 Server Mode) - Mehrere Clients<br>Shared-DB ist aktiviert</html>";
        } else {
            betriebsartText = "<html><b>Betriebsart:</b> Lokaler Einzelplatzbetrieb (H2 Embedded)<br>Shared-DB ist deaktiviert</html>";
        }
        JLabel betriebsartenLabel = new JLabel(betriebsartText);
        betriebsartenLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
        betriebsartenLabel.setForeground(new Color(80, 80, 80));
        betriebsartenLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        panel.add(betriebsartenLabel, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        // NAS/SMB Warnung (laut H2-Betriebskonzept: Live-DB auf NAS/SMB ist verboten)
        String dbPath = DatabasePathManager.getCurrentDatabasePath();
        boolean isNAS = false;

        // A null or blank path skips detection and leaves isNAS false.
        if (dbPath != null && !dbPath.trim().isEmpty()) {
            // Normalisiere Pfad für Prüfung
            String normalizedPath = dbPath.trim();

            // Prüfe auf UNC-Pfade (\\server\share)
            if (normalizedPath.startsWith("\\\\")) {
                // The Java literal of four backslashes is the two-character UNC prefix, so a path
                // such as \\nas\db is flagged without touching the file system.
                isNAS = true;
            } else {
                // Prüfe auf Mapped Network Drives (z.B. Z:, Y:, etc.)
                if (normalizedPath.toLowerCase().matches("^[a-z]:.*")) {
                    // Drive-letter paths such as Z:\data\app.db are checked through their
                    // canonical path, built from the untrimmed dbPath, and are flagged if that
                    // path starts with the UNC prefix. A missing file is not checked, any
                    // exception leaves isNAS false, and paths like /var/db never match either
                    // test.
                    try {
                        File file = new File(dbPath);
                        if (file.exists()) {
                            // Versuche den tatsächlichen Pfad zu ermitteln
                            String canonicalPath = file.getCanonicalPath();
                            // Prüfe ob der kanonische Pfad ein UNC-Pfad ist
                            if (canonicalPath.toLowerCase().startsWith("\\\\")) {
                                isNAS = true;
                            }
                        }
                    } catch (Exception e) {
                        // Ignoriere Fehler - behandle nur offensichtliche UNC-Pfade
                    }
                }
            }
        }

        // The warning row is added only for a detected network path and advances gridy itself, so
        // the rows below follow directly in either case.
        if (isNAS) {
            JLabel nasWarningLabel = new JLabel("<html><b style='color:red;'>⚠️ WARNUNG:</b> Live-Datenbank auf NAS/SMB erkannt!<br>"
                    + "Laut H2-Betriebskonzept ist eine Live-DB auf NAS/SMB <b>VERBOTEN</b>.<br>"
                    + "Bitte verschieben Sie die Datenbank auf einen lokalen Pfad auf dem DB-Server.<br>"
                    + "Erlaubt sind nur Backups, Exporte und Archivdaten auf NAS.</html>");
            nasWarningLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
            nasWarningLabel.setForeground(new Color(200, 0, 0));
            nasWarningLabel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(200, 0, 0), 2),
                    BorderFactory.createEmptyBorder(5, 10, 10, 10)));
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            panel.add(nasWarningLabel, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
        }

        // H2-Konfiguration - immer anzeigen, auch wenn Shared-DB deaktiviert ist
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Server Host", Config.get("h2.host", "localhost"),
                "h2.host", "Hostname oder IP-Adresse des Datenbankservers. 'localhost' für BASIC (lokale Verbindung), IP-Adresse für MIDDLE/PRO (Netzwerk-Zugriff).");
        // Each entry passes a label, the current value read through Config.get with a fallback
        // such as 9092, the config key, and a help text.
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Server Port", Config.get("h2.port", "9092"),
                "h2.port", "Port-Nummer für den Datenbankserver. Standard: 9092. Muss frei und erreichbar sein. Wird nur im MIDDLE/PRO-Modus verwendet.");
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Sperr-Timeout (ms)",
                Config.get("h2.lock_timeout", "5000"), "h2.lock_timeout", "Timeout für Datenbanksperren in Millisekunden. Höhere Werte bei langsamen Netzwerken, niedrigere bei schnellen Verbindungen.");

        // HikariCP Konfiguration
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        // A 20-pixel vertical strut across all four columns separates the H2 rows from the pool
        // group.
        panel.add(Box.createVerticalStrut(20), gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        JLabel titleHikariCP = new JLabel("Verbindungspool Konfiguration");
        titleHikariCP.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        titleHikariCP.setForeground(new Color(0, 150, 100));
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        panel.add(titleHikariCP, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        // Pool keys share the hikaricp. prefix; times are in milliseconds, so the 300000 fallback
        // for max lifetime is 5 minutes and 60000 is 1 minute.
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Maximum Pool Size",
                Config.get("hikaricp.maximum_pool_size", "20"), "hikaricp.maximum_pool_size", "Maximale Anzahl gleichzeitiger Datenbankverbindungen. Empfohlen: 10-50 je nach Systemleistung und Benutzeranzahl.");
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Minimum Idle", Config.get("hikaricp.minimum_idle", "2"),
                "hikaricp.minimum_idle", "Mindestanzahl ständig verfügbarer Verbindungen. Sollte 1-5 sein, um schnelle Antwortzeiten zu gewährleisten.");
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Connection Timeout (ms)",
                Config.get("hikaricp.connection_timeout", "30000"), "hikaricp.connection_timeout", "Maximale Wartezeit für eine neue Verbindung in Millisekunden. Bei Netzwerkproblemen erhöhen (30000-60000).");
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Idle Timeout (ms)",
                Config.get("hikaricp.idle_timeout", "60000"), "hikaricp.idle_timeout", "Zeit in Millisekunden, nach der ungenutzte Verbindungen geschlossen werden. Standard: 60000 (1 Minute).");
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Max Lifetime (ms)",
                Config.get("hikaricp.max_lifetime", "300000"), "hikaricp.max_lifetime", "Maximale Lebensdauer einer Verbindung in Millisekunden. Standard: 300000 (5 Minuten). Verhindert Verbindungsprobleme.");
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Keepalive Time (ms)",
                Config.get("hikaricp.keepalive_time", "60000"), "hikaricp.keepalive_time", "Intervall für Keep-Alive-Signale in Millisekunden. Hält Verbindungen aktiv und erkennt Ausfälle frühzeitig.");
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Validation Timeout (ms)",
                Config.get("hikaricp.validation_timeout", "5000"), "hikaricp.validation_timeout", "Timeout für Verbindungsvalidierung in Millisekunden. Kurze Werte (3000-5000) für schnelle Fehlererkennung.");
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Leak Detection Threshold (ms)",
                Config.get("hikaricp.leak_detection_threshold", "30000"), "hikaricp.leak_detection_threshold", "Schwellenwert für Leak-Erkennung in Millisekunden. Verbindungen, die länger als dieser Wert gehalten werden, werden als Leak gemeldet.");

        // Server-spezifische Einstellungen
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        // The same 20-pixel separator comes before the server-specific group.
        panel.add(Box.createVerticalStrut(20), gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        JLabel titleServer = new JLabel("Server-spezifische Einstellungen");
        titleServer.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        titleServer.setForeground(new Color(150, 0, 150));
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        panel.add(titleServer, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        // The shown value comes from app.autosave.interval, with the value of server.save.interval
        // (or 10000) as its fallback, but the row's key is app.autosave.interval; a setup with
        // only server.save.interval=5000 shows 5000, and the row edits app.autosave.interval.
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Save Interval (ms)",
                Config.get("app.autosave.interval", Config.get("server.save.interval", "10000")), "app.autosave.interval", "Intervall für automatisches Speichern in Millisekunden. Niedrigere Werte = häufigeres Speichern, höhere = bessere Performance.");
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Sync Interval (ms)",
                Config.get("db.sync.interval", "60000"), "db.sync.interval", "Intervall für Datenbank-Synchronisation in Millisekunden. Bei Multi-PC-Betrieb wichtig für Datenkonsistenz.");

        // Leerer Platzhalter am unteren Rand: gleicher Abstand wie Panel-Einrückung links
        gbc.gridx = 0;
        // With weighty 0 the strut gets no extra vertical space, so it adds exactly bottomInset
        // pixels under the last row, on top of the border.
        gbc.gridwidth = 4;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(Box.createVerticalStrut(bottomInset), gbc);

        return panel;
    }
}
