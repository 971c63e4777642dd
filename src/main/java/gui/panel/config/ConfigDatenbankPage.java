/*
 * Builds the database page of the critical settings as one GridBagLayout panel. Which rows exist
 * depends on whether the configuration names a server database or H2, and, for H2, on whether
 * db.shared.enabled is on. Controls read their starting values from Config when the page is built.
 * Their listeners write keys such as db.path, db.shared.enabled, h2.host and db.shared.path
 * through Config.setValue, then persist them with Config.saveProperties, usually followed by a
 * restart offer. Long file and database work runs on worker threads that post their results back
 * with SwingUtilities.invokeLater. Private helpers build the connection-info dialogs, the CSV
 * export/import and the XML connection files, and share the host callbacks, the overview box and
 * one DatabaseAdminService.
 */
package gui.panel.config;

import core.Config;
import core.DBPathHelper;
import core.DbBetriebmodus;
import core.SharedConfigManager;
import core.db.h2.H2DatabaseEncryption;

import gui.panel.ConfigFormRowBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import service.DatabaseAdminService;

import util.ConfigGUIUtils;
import util.LogManager;
import util.PasswordFieldWithToggle;
import util.UIUtils;

/**
 * Kritische Einstellungen → Datenbank.
 * Spaltenlayout: 0 Label, 1 Input, 2 Button, 3 Status.
 */
public final class ConfigDatenbankPage {

    /**
     * One logger for the whole class. The worker-thread paths (move, network copy, copy retries)
     * and the CSV export/import write their details here, because their dialogs show only a short
     * message.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Fixed pixel widths for the label column and the value column of the connection-info dialogs.
     * Both addInfoRow with four arguments and addPasswordInfoRow use them, so plain rows and the
     * password row line up in one grid.
     */
    private static final int CONNECTION_INFO_LABEL_WIDTH = 160;
    private static final int CONNECTION_INFO_VALUE_WIDTH = 320;

    /**
     * Supplies the dialog anchor for showIPAddressDialog. It also provides the callbacks that open
     * the shared-config tab and rebuild this page after shared config is switched on or off.
     */
    private final ConfigCriticalHost host;
    /**
     * Built once per page from the same host. buildPanel asks it to add the database info box at
     * the top, before every other section.
     */
    private final ConfigDatenbankOverview overview;
    /**
     * The single service instance that the CSV export and import use for table names, chunked
     * reads, duplicate checks, row inserts and identity continuation after an import.
     */
    private final DatabaseAdminService databaseAdminService = new DatabaseAdminService();

    /**
     * Private so that pages are made only through create. Each call builds a new instance and
     * panel, so no state carries over when the page is rebuilt.
     */
    private ConfigDatenbankPage(ConfigCriticalHost host) {
        this.host = host;
        this.overview = new ConfigDatenbankOverview(host);
    }

    /**
     * Builds a new page object and returns its finished panel. After this, the page object stays
     * reachable only through the listeners that capture it.
     */
    public static JPanel create(ConfigCriticalHost host) {
        return new ConfigDatenbankPage(host).buildPanel();
    }

    /**
     * Only delegates to the SSL section helper. buildPanel calls it only when a server database is
     * configured, and it adds its rows at the current gbc row.
     */
    private void addServerDatabaseSslSection(JPanel panel, GridBagConstraints gbc) {
        ConfigDatenbankSslSection.add(panel, gbc);
    }

    /** Wechsel von Mehrplatz (Netzwerk) auf Einzelplatz über den Pfad-Auswahldialog. */
    private void performSafeSwitchToLocal(JPanel panel, JComboBox<String> sharedDbCombo,
            JLabel sharedDbStatusLabel, JPanel einzelplatzPanel, JPanel mehrplatzPanel) {
        // The choice dialog returns null when the user cancels. The user had already moved the
        // combo to the local entry, so it is set back to the network entry and nothing else
        // changes.
        core.db.LocalModeSwitchService.PathChoice path =
                gui.dialog.LocalModeSwitchChoiceDialog.show(util.UIUtils.dialogParent(panel));
        if (path == null) {
            sharedDbCombo.setSelectedItem("Mehrplatz (Netzwerk)");
            return;
        }

        // The wait cursor is set before the worker starts and cleared as the first step back on
        // the event thread, so every outcome resets it, failures included.
        setCursorWait(panel, true);
        // prepareSwitchToLocal runs off the event thread because it may take some time. Every
        // dialog and component change that follows is posted back with invokeLater, because Swing
        // components may only be touched on the event thread.
        new Thread(() -> {
            core.db.LocalModeSwitchService.Result prepared =
                    core.db.LocalModeSwitchService.prepareSwitchToLocal(path);
            SwingUtilities.invokeLater(() -> {
                setCursorWait(panel, false);
                // When preparation fails, the combo returns to the network entry and the status
                // label shows the abort. The page then still matches the configuration in force,
                // which this failure did not change.
                if (!prepared.isSuccess()) {
                    sharedDbCombo.setSelectedItem("Mehrplatz (Netzwerk)");
                    util.ConfigGUIUtils.showConfigStatusError(sharedDbStatusLabel, "Abbruch");
                    JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel), prepared.getMessage(),
                            "Wechsel fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // finalResult starts as the preparation result. It is replaced by the finalize
                // result when the extra setup dialog runs, so the success message always shows the
                // text of the last step that ran.
                core.db.LocalModeSwitchService.Result finalResult = prepared;
                // For a fresh local database the setup dialog must run on the event thread,
                // between preparation and finalize. finalize receives whether that dialog was
                // confirmed and decides success from it. A declined dialog takes the abort branch,
                // which resets the combo as above.
                if (prepared.needsEigenbetriebDialog()) {
                    java.awt.Window owner = SwingUtilities.getWindowAncestor(panel);
                    // The setup dialog takes a JFrame. If the window holding the panel is a
                    // dialog, or the panel has no window, null is passed instead.
                    javax.swing.JFrame frame = owner instanceof javax.swing.JFrame
                            ? (javax.swing.JFrame) owner : null;
                    boolean eigenOk = gui.dialog.FirstTimeSetupDialog.showEigenbetriebOnly(frame);
                    core.db.LocalModeSwitchService.Result finalize =
                            core.db.LocalModeSwitchService.finalizeFreshAfterEigenbetrieb(eigenOk);
                    if (!finalize.isSuccess()) {
                        sharedDbCombo.setSelectedItem("Mehrplatz (Netzwerk)");
                        util.ConfigGUIUtils.showConfigStatusError(sharedDbStatusLabel, "Abbruch");
                        JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel), finalize.getMessage(),
                                "Wechsel abgebrochen", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    finalResult = finalize;
                }

                // Reached only after every step has succeeded. The combo, the two settings panels
                // and the status label are brought in line with local mode before the restart
                // question is asked.
                sharedDbCombo.setSelectedItem("Einzelplatz (lokal)");
                einzelplatzPanel.setVisible(true);
                mehrplatzPanel.setVisible(false);
                panel.revalidate();
                panel.repaint();
                util.ConfigGUIUtils.showConfigStatusSuccess(sharedDbStatusLabel, "Gespeichert");

                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel), finalResult.getMessage(),
                        "Lokal umgestellt", JOptionPane.INFORMATION_MESSAGE);
                int restart = JOptionPane.showConfirmDialog(util.UIUtils.dialogParent(panel),
                        "Das Programm muss neu gestartet werden. Jetzt neu starten?",
                        "Neustart erforderlich", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Declining the restart keeps the new settings stored; they take effect on the
                // next program start.
                if (restart == JOptionPane.YES_OPTION) {
                    ConfigCriticalFormSupport.restartApplication();
                }
            });
        }, "switch-to-local").start();
    }

    /**
     * Puts the cursor on the top-level window as well as on the component, so it shows over the
     * whole window and not only over the panel. A null component is ignored. A component that has
     * no window yet only gets its own cursor.
     */
    private static void setCursorWait(Component c, boolean wait) {
        if (c == null) {
            return;
        }
        java.awt.Window w = SwingUtilities.getWindowAncestor(c);
        java.awt.Cursor cursor = java.awt.Cursor.getPredefinedCursor(
                wait ? java.awt.Cursor.WAIT_CURSOR : java.awt.Cursor.DEFAULT_CURSOR);
        if (w != null) {
            w.setCursor(cursor);
        }
        c.setCursor(cursor);
    }

    /**
     * Adds the box for changing the database operating mode, but only after first-time setup is
     * complete. With a server database it offers the H2 wizard and a fresh local start. With H2 it
     * offers connecting to an existing server database and the migration wizard. Both branches
     * leave gbc.gridwidth at 1 and gbc.gridy on the next free row, which buildPanel relies on for
     * the rows it adds afterwards.
     */
    private void addDatabaseSetupWizardSection(JPanel panel, GridBagConstraints gbc) {
        // This early return leaves gbc untouched, so buildPanel's next row lands where this
        // section would have started.
        if (!Config.isFirstTimeSetupCompleted()) {
            return;
        }

        // The strut spans all four page columns (label, input, button, status) to put space above
        // the section title.
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;
        panel.add(Box.createVerticalStrut(15), gbc);
        gbc.gridy++;

        JLabel sectionTitle = new JLabel("Datenbank-Betriebsart wechseln");
        sectionTitle.setFont(Config.getAppFontH4());
        sectionTitle.setForeground(Config.getAppTextColor());
        panel.add(sectionTitle, gbc);
        gbc.gridy++;

        JPanel box = new JPanel(new BorderLayout(0, 12));
        box.setBackground(Config.getAppConfigContentBgColor());
        box.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
                BorderFactory.createEmptyBorder(14, 16, 14, 16)));

        // The server branch ends with its own return, so the H2 buttons further down are built
        // only when the configuration names H2.
        if (Config.isServerDatabase()) {
            JLabel hint = new JLabel("<html><span style='color:#505050;font-size:11px'>"
                    + "<b>Daten übernehmen:</b> Assistent migriert Server-Daten nach lokalem H2.<br>"
                    + "<b>Neu beginnen:</b> Leere lokale H2 anlegen und Eigenbetrieb neu einrichten "
                    + "(Server-Daten bleiben unberührt)."
                    + "</span></html>");
            JButton wizardButton = UIUtils.createStandardAdminButton(
                    "Assistent: Auf H2 umschalten …", 260);
            wizardButton.setToolTipText("Geführter Dialog: Rückmigration, Prüfung, db.type=h2 speichern");
            wizardButton.addActionListener(e ->
                    gui.dialog.H2SetupWizardDialog.showDialog(SwingUtilities.getWindowAncestor(panel)));

            JButton freshLocalButton = UIUtils.createStandardAdminButton(
                    "Neu beginnen (lokale leere DB) …", 260);
            freshLocalButton.setToolTipText(
                    "Wechselt auf lokales H2 ohne Server-Daten — Eigenbetrieb wird neu eingerichtet");
            // performFreshLocalFromServerDb asks for its own confirmation, so the button needs no
            // check of its own.
            freshLocalButton.addActionListener(e -> performFreshLocalFromServerDb(panel));

            hint.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
            box.add(hint, BorderLayout.CENTER);
            wizardButton.setFocusPainted(false);
            freshLocalButton.setFocusPainted(false);
            JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            buttonRow.setBackground(Config.getAppConfigContentBgColor());
            buttonRow.add(wizardButton);
            buttonRow.add(freshLocalButton);
            box.add(buttonRow, BorderLayout.SOUTH);
            // The box spans the four page columns. gridwidth goes back to 1 afterwards because the
            // rows that follow expect single-column cells.
            gbc.gridwidth = 4;
            gbc.anchor = GridBagConstraints.LINE_START;
            panel.add(box, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
            return;
        }

        JLabel hint = new JLabel("<html><span style='color:#505050;font-size:11px'>"
                + "<b>Bestehende Server-DB:</b> Direkt verbinden (keine Migration, keine Daten löschen).<br>"
                + "<b>Neuer Umzug:</b> Assistent exportiert aus H2 und importiert auf leeren Zielserver."
                + "</span></html>");
        // In the H2 branch the widths differ from the server branch (300 and 320 instead of 260),
        // and the connect button comes first in the row.
        JButton wizardButton = UIUtils.createStandardAdminButton(
                "Assistent: Daten auf Server umziehen …", 300);
        wizardButton.setToolTipText("Geführter Dialog: Zielserver, Migration, Prüfung, Aktivierung");
        wizardButton.addActionListener(e ->
                gui.dialog.MariaDbSetupWizardDialog.showDialog(SwingUtilities.getWindowAncestor(panel)));
        // Bestehende Server-DB direkt anbinden (ohne Migration)
        JButton clientConnectButton = UIUtils.createStandardAdminButton(
                "Mit bestehender Server-Datenbank verbinden …", 320);
        clientConnectButton.setToolTipText(
                "Verbindet diesen PC mit einer bereits befüllten MySQL/MariaDB — ohne Migration");
        clientConnectButton.addActionListener(e ->
                gui.dialog.ServerDbClientConnectDialog.showDialog(SwingUtilities.getWindowAncestor(panel)));

        clientConnectButton.setFocusPainted(false);
        hint.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        box.add(hint, BorderLayout.CENTER);
        wizardButton.setFocusPainted(false);
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        buttonRow.setBackground(Config.getAppConfigContentBgColor());
        buttonRow.add(clientConnectButton);
        buttonRow.add(wizardButton);
        box.add(buttonRow, BorderLayout.SOUTH);
        gbc.gridwidth = 4;
        gbc.anchor = GridBagConstraints.LINE_START;
        panel.add(box, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;
    }

    /**
     * Switches a server-database installation to a new, empty local H2 in three steps. First,
     * prepareSwitchToLocal runs with the FRESH choice on a worker thread. Next, the setup dialog
     * runs on the event thread. Last, finalizeFreshAfterEigenbetrieb receives that dialog's
     * outcome. Unlike the combo-driven flow there is no combo or status label to reset, so
     * failures only show a message. Nothing starts unless the first dialog is confirmed with yes.
     */
    private void performFreshLocalFromServerDb(JPanel panel) {
        int confirm = JOptionPane.showConfirmDialog(util.UIUtils.dialogParent(panel),
                "<html><body style='width:420px'>"
                        + "Lokale leere Datenbank anlegen und Eigenbetrieb neu einrichten?<br><br>"
                        + "Die Server-Datenbank bleibt unverändert und wird von diesem PC nicht mehr genutzt."
                        + "</body></html>",
                "Neu beginnen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }
        // As in the combo flow, the first step on the event thread clears the cursor, so every
        // branch below resets it.
        setCursorWait(panel, true);
        new Thread(() -> {
            core.db.LocalModeSwitchService.Result prepared =
                    core.db.LocalModeSwitchService.prepareSwitchToLocal(
                            core.db.LocalModeSwitchService.PathChoice.FRESH);
            SwingUtilities.invokeLater(() -> {
                setCursorWait(panel, false);
                if (!prepared.isSuccess()) {
                    JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel), prepared.getMessage(),
                            "Wechsel fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Same frame lookup as in the combo flow: an owner that is not a JFrame becomes
                // null for the setup dialog.
                java.awt.Window owner = SwingUtilities.getWindowAncestor(panel);
                javax.swing.JFrame frame = owner instanceof javax.swing.JFrame
                        ? (javax.swing.JFrame) owner : null;
                boolean eigenOk = gui.dialog.FirstTimeSetupDialog.showEigenbetriebOnly(frame);
                core.db.LocalModeSwitchService.Result finalize =
                        core.db.LocalModeSwitchService.finalizeFreshAfterEigenbetrieb(eigenOk);
                if (!finalize.isSuccess()) {
                    JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel), finalize.getMessage(),
                            "Wechsel abgebrochen", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // The success message and the restart question come only after finalize has
                // succeeded. A declined setup dialog ends in the warning above and offers no
                // restart.
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel), finalize.getMessage(),
                        "Lokal umgestellt", JOptionPane.INFORMATION_MESSAGE);
                int restart = JOptionPane.showConfirmDialog(util.UIUtils.dialogParent(panel),
                        "Das Programm muss neu gestartet werden. Jetzt neu starten?",
                        "Neustart erforderlich", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (restart == JOptionPane.YES_OPTION) {
                    ConfigCriticalFormSupport.restartApplication();
                }
            });
        }, "fresh-local-from-server").start();
    }

    /**
     * Builds the page from top to bottom with one shared GridBagConstraints whose gridy moves on
     * after each row. Every section helper called here must leave gridwidth at 1 and gridy on the
     * next free row. isMariaDb and isSharedEnabled are read once and fix which sections exist. A
     * later mode change only toggles the visibility of the two settings panels until the page is
     * rebuilt or the program restarts.
     */
    private JPanel buildPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Config.getAppConfigContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(12, 24, 0, 0));

        GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;

        JLabel titleDatenbank = new JLabel("Datenbank");
        titleDatenbank.setFont(Config.getAppFontH3());
        titleDatenbank.setForeground(Config.getAppTextColor());
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        // The title gets its own bottom inset. The standard 6/12 insets are set right after it for
        // every later row that uses this gbc.
        gbc.insets = new Insets(0, 0, 12, 0);
        panel.add(titleDatenbank, gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.gridy++;

        overview.addDatabaseInfoBox(panel, gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        panel.add(Box.createVerticalStrut(12), gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        // isMariaDb is true for any server database Config reports, not only one kind.
        // isSharedEnabled uses Boolean.parseBoolean, so only "true" in any letter case counts as
        // network mode, and any other text, such as "yes", counts as local.
        boolean isMariaDb = Config.isServerDatabase();
        boolean isSharedEnabled = Boolean.parseBoolean(Config.get("db.shared.enabled", "false"));

        // One-element arrays hold the mode combo, its save button and its status label. They are
        // filled only in the H2 branch but read by listeners wired further down, and a lambda may
        // capture only effectively final variables. With a server database they stay null, and the
        // later null check uses that to skip the wiring.
        @SuppressWarnings("unchecked")
        JComboBox<String>[] sharedDbComboRef = new JComboBox[1];
        JButton[] sharedDbSaveButtonRef = new JButton[1];
        JLabel[] sharedDbStatusLabelRef = new JLabel[1];

        if (isMariaDb) {
            // --- MariaDB: kein Einzel-/Mehrplatz (nur lokale H2-Pfade) ---
            JLabel titleBetriebsmodus = new JLabel("Betriebsmodus");
            titleBetriebsmodus.setFont(Config.getAppFontH4());
            titleBetriebsmodus.setForeground(Config.getAppTextColor());
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            panel.add(titleBetriebsmodus, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;

            JLabel mariadbBetriebHint = new JLabel(ConfigDatenbankLabels.serverDbBetriebsmodusHintHtml());
            mariadbBetriebHint.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            panel.add(mariadbBetriebHint, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            panel.add(Box.createVerticalStrut(15), gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
        } else { // H2
            // --- Block 1: Betriebsmodus (Einzelplatz vs Mehrplatz Netzwerk) ---
            JLabel titleBetriebsmodus = new JLabel("Betriebsmodus");
            titleBetriebsmodus.setFont(Config.getAppFontH4());
            titleBetriebsmodus.setForeground(Config.getAppTextColor());
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            panel.add(titleBetriebsmodus, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
            JLabel sharedDbLabel = ConfigGUIUtils.createConfigEntryLabel("Modus");
            // The option texts are compared as literals in the listeners below and in the
            // switch-to-local flow. Changing a text here means changing every comparison with
            // "Mehrplatz (Netzwerk)" and "Einzelplatz (lokal)".
            String[] options = {"Mehrplatz (Netzwerk)", "Einzelplatz (lokal)"};
            String aktuellerWert = isSharedEnabled ? options[0] : options[1];
            JComboBox<String> sharedDbCombo = new JComboBox<>(options);
            sharedDbCombo.setSelectedItem(aktuellerWert);
            sharedDbCombo.setToolTipText(
                "Einzelplatz: Lokale Datenbank für einen PC. Mehrplatz: Zentrale Datenbank für mehrere PCs im Netzwerk.");
            ConfigGUIUtils.applyConfigInputSize(sharedDbCombo);
            JButton sharedDbSaveButton = ConfigGUIUtils.createConfigSaveButton();
            JLabel sharedDbStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
            sharedDbComboRef[0] = sharedDbCombo;
            sharedDbSaveButtonRef[0] = sharedDbSaveButton;
            sharedDbStatusLabelRef[0] = sharedDbStatusLabel;
            ConfigCriticalFormSupport.applyConfigRowLayout(gbc);
            ConfigFormRowBuilder.addRow(panel, gbc, sharedDbLabel, sharedDbCombo, sharedDbSaveButton, sharedDbStatusLabel);
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            panel.add(Box.createVerticalStrut(15), gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
        }

        // --- Block 2: Datenbank-Zugangsdaten ---
        JLabel titleZugangsdaten = new JLabel("Datenbank-Zugangsdaten");
        titleZugangsdaten.setFont(Config.getAppFontH4());
        titleZugangsdaten.setForeground(Config.getAppTextColor());
        gbc.gridx = 0;
        gbc.gridwidth = 4;
        panel.add(titleZugangsdaten, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        // Host, port and database-name rows exist only for a server database; H2 shows only user
        // and password. Each addConfigEntry row is bound to the config key passed as its fifth
        // argument.
        if (Config.isServerDatabase()) {
            String kind = Config.getServerDatabaseKindLabel();
            ConfigCriticalFormSupport.addConfigEntry(panel, gbc, kind + "-Host", Config.getDatabaseHost(),
                    "db.host", "Hostname oder IP des " + kind + "-Servers (für alle Arbeitsplätze gleich)");
            ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Port", String.valueOf(Config.getDatabasePort()),
                    "db.port", "TCP-Port des " + kind + "-Servers (Standard MySQL/MariaDB: 3306)");
            ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "Datenbank", Config.getDatabaseName(),
                    "db.name", "Name der Datenbank (Schema) auf dem " + kind + "-Server");
        }
        // When db.user is absent, "sa" is shown. The tooltip text depends on the database kind,
        // while the key stays db.user for both.
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "DB-Benutzer", Config.get("db.user", "sa"),
                "db.user", Config.isServerDatabase()
                        ? "Benutzername für die Server-Datenbankverbindung"
                        : "Benutzername für die Datenbankverbindung. Standard: 'sa'");
        ConfigCriticalFormSupport.addConfigEntry(panel, gbc, "DB-Passwort", Config.getDatabasePassword(),
                "db.password", Config.isServerDatabase()
                        ? "Passwort für die Server-Datenbank (Auge-Icon zum Anzeigen)"
                        : "Passwort für die lokale Datenbank (Einzelplatz-Modus)");

        // The button and hint for setting up further workstations appear only for a server
        // database. H2 installations reach the same dialog through the server-role panel inside
        // the network settings.
        if (Config.isServerDatabase()) {
            JButton connectionInfoButton = UIUtils.createStandardAdminButton(
                    "Verbindungsinfo für weitere Anmeldung anzeigen", 320);
            connectionInfoButton.setToolTipText(
                    "Host, Port, Datenbank, Benutzer und Passwort anzeigen — zum Einrichten eines weiteren PCs "
                            + "oder zum Kopieren/Exportieren der Verbindungsdaten");
            connectionInfoButton.addActionListener(e -> showConnectionInfoDialog(panel));
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            gbc.anchor = GridBagConstraints.LINE_START;
            panel.add(connectionInfoButton, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;

            JLabel connectionInfoHint = new JLabel(
                    "<html><span style='color:#505050;font-size:11px'>"
                            + "Zum Einrichten eines weiteren Arbeitsplatzes: Verbindungsdaten anzeigen, Passwort bei Bedarf einblenden, "
                            + "kopieren oder als Datei exportieren (Import unter «Mit bestehender Server-Datenbank verbinden»)."
                            + "</span></html>");
            connectionInfoHint.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
            gbc.gridx = 0;
            gbc.gridwidth = 4;
            panel.add(connectionInfoHint, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
        }

        if (Config.isServerDatabase()) {
            addServerDatabaseSslSection(panel, gbc);
        }

        // Placed after the credentials, and after the SSL rows for a server database. The helper
        // may add nothing at all when first-time setup is not complete.
        addDatabaseSetupWizardSection(panel, gbc);

        gbc.gridx = 0;
        gbc.gridwidth = 4;
        panel.add(Box.createVerticalStrut(15), gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        // --- Panel 1: Einzelplatz-Einstellungen ---
        JPanel einzelplatzPanel = new JPanel(new GridBagLayout());
        einzelplatzPanel.setBackground(Config.getAppConfigContentBgColor());
        einzelplatzPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
                "Einzelplatz-Einstellungen", TitledBorder.LEFT, TitledBorder.TOP,
                Config.getAppFont().deriveFont(Font.BOLD, 14f), new Color(100, 100, 100)),
            BorderFactory.createEmptyBorder(10, 10, 10, 10)
        ));
        GridBagConstraints epGbc = new GridBagConstraints();
        epGbc.insets = new Insets(6, 12, 6, 12);
        epGbc.fill = GridBagConstraints.HORIZONTAL;
        epGbc.anchor = GridBagConstraints.WEST;
        // The displayed path falls back from db.path to the path manager's current path and then
        // to the text "Nicht gesetzt". The chooser below checks for that exact text, so the two
        // must stay identical.
        String currentDbPathTemp = Config.getDatabasePath();
        if (currentDbPathTemp == null || currentDbPathTemp.trim().isEmpty()) {
            currentDbPathTemp = core.DatabasePathManager.getCurrentDatabasePath();
        }
        if (currentDbPathTemp == null || currentDbPathTemp.trim().isEmpty()) {
            currentDbPathTemp = "Nicht gesetzt";
        }
        // A final copy of the resolved path, because the chooser listener captures it and
        // currentDbPathTemp is reassigned above.
        final String currentDbPath = currentDbPathTemp;
        
        JLabel dbPathLabel = ConfigGUIUtils.createConfigEntryLabel("Datenbank-Pfad:");
        JTextField dbPathField = new JTextField(currentDbPath);
        // Read-only: the field changes only through the chooser or the move flow. Both write
        // db.path first and then update this field.
        dbPathField.setEditable(false);
        dbPathField.setBackground(Config.getAppInputDisabledBgColor());
        dbPathField.setToolTipText(currentDbPath);
        ConfigGUIUtils.applyConfigInputSize(dbPathField);
        JButton selectDbButton = UIUtils.createStandardAdminButton("Ändern...", 100);
        JLabel dbPathStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
        
        // Row 0 of the local panel follows the page's four-column layout: label, stretching input
        // (weightx 1), button, status.
        epGbc.gridx = 0; epGbc.gridy = 0; einzelplatzPanel.add(dbPathLabel, epGbc);
        epGbc.gridx = 1; epGbc.weightx = 1.0; einzelplatzPanel.add(dbPathField, epGbc);
        epGbc.gridx = 2; epGbc.weightx = 0.0; einzelplatzPanel.add(selectDbButton, epGbc);
        epGbc.gridx = 3; einzelplatzPanel.add(dbPathStatusLabel, epGbc);
        
        // Warnung wenn Live-DB auf NAS/SMB liegt
        if (isLiveDbOnNas(currentDbPath)) {
            JLabel nasWarningLabel = new JLabel("<html><b style='color:red;'>⚠️ WARNUNG:</b> Live-Datenbank auf NAS/SMB erkannt!<br>" +
                "Laut H2-Betriebskonzept ist eine Live-DB auf NAS/SMB <b>VERBOTEN</b>.<br>" +
                "Bitte verschieben Sie die Datenbank auf einen lokalen Pfad.<br>" +
                "Erlaubt sind nur Backups, Exporte und Archivdaten auf NAS.</html>");
            nasWarningLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
            nasWarningLabel.setForeground(new Color(200, 0, 0));
            nasWarningLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 0, 0), 2),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)
            ));
            epGbc.gridx = 0; epGbc.gridy = 1; epGbc.gridwidth = 4;
            einzelplatzPanel.add(nasWarningLabel, epGbc);
            epGbc.gridwidth = 1;
        }
        
        // The move button goes to row 2 when the NAS warning takes row 1, and to row 1 otherwise.
        // isLiveDbOnNas is called a second time here and must give the same answer as above for
        // the rows not to overlap. For the text "Nicht gesetzt" it returns false.
        epGbc.gridx = 2; epGbc.gridy = isLiveDbOnNas(currentDbPath) ? 2 : 1; 
        epGbc.weightx = 0.0;
        JButton moveDbButton = UIUtils.createStandardAdminButton("MainDatabase verschieben", 220);
        moveDbButton.setToolTipText("Erstellt ein Backup und verschiebt die Datenbank an einen neuen Speicherort");
        moveDbButton.addActionListener(e -> moveSingleDatabase(panel, dbPathField));
        einzelplatzPanel.add(moveDbButton, epGbc);
        
        JLabel moveInfoLabel = new JLabel("<html><i>Info: Die Datenbank wird als Backup gespeichert und dann " +
            "an den neuen Speicherort verschoben. Das Programm startet automatisch neu.</i></html>");
        moveInfoLabel.setForeground(Config.getAppLabelDisabledColor());
        moveInfoLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
        // gridy++ puts the info text on the row after the move button, spanning all four columns.
        epGbc.gridx = 0; epGbc.gridy++; epGbc.gridwidth = 4;
        einzelplatzPanel.add(moveInfoLabel, epGbc);
        epGbc.gridwidth = 1;

        // Offers only folders and names ending in .mv.db, in any letter case. After confirmation
        // the path is normalized to forward slashes, written to db.path and to the path manager,
        // and saved. The field, the status label and the restart offer change only when saving
        // succeeded. Exceptions show an error status and message.
        selectDbButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Datenbankdatei auswählen");
            fileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".mv.db");
                }
                @Override
                public String getDescription() {
                    return "H2 Datenbankdateien (*.mv.db)";
                }
            });
            // When the current file exists, the chooser opens in its folder with that file
            // preselected. Otherwise it opens the default database folder, if that exists. Any
            // exception while working out these paths is swallowed, so the chooser still opens at
            // its own default location.
            if (currentDbPath != null && !currentDbPath.equals("Nicht gesetzt")) {
                try {
                    File currentFile = new File(currentDbPath);
                    if (currentFile.exists()) {
                        fileChooser.setCurrentDirectory(currentFile.getParentFile());
                        fileChooser.setSelectedFile(currentFile);
                    } else {
                        String defaultPath = new File(DBPathHelper.getDefaultDatabasePath()).getParent();
                        File defaultDir = new File(defaultPath);
                        if (defaultDir.exists()) {
                            fileChooser.setCurrentDirectory(defaultDir);
                        }
                    }
                } catch (Exception ignored) {}
            }
            int result = fileChooser.showOpenDialog(panel);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                // A typed name whose file does not exist is dropped without a message, so a new
                // database file cannot be created from here.
                if (selectedFile != null && selectedFile.exists()) {
                    String selectedPath = selectedFile.getAbsolutePath();
                    int confirm = JOptionPane.showConfirmDialog(util.UIUtils.dialogParent(panel),
                        "Möchten Sie diese Datenbankdatei verwenden?\n\nPfad: " + selectedPath + 
                        "\n\nDas Programm muss neu gestartet werden.",
                        "Datenbank auswählen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (confirm == JOptionPane.YES_OPTION) {
                        try {
                            // Example: a selection of C:\data\Main.mv.db is stored as
                            // C:/data/Main.mv.db.
                            String normalizedPath = selectedPath.replace("\\", "/");
                            Config.setValue("db.path", normalizedPath);
                            core.DatabasePathManager.updateDatabasePath(normalizedPath);
                            if (Config.saveProperties()) {
                                dbPathField.setText(normalizedPath);
                                dbPathField.setToolTipText(normalizedPath);
                                util.ConfigGUIUtils.showConfigStatusSuccess(dbPathStatusLabel, "Gespeichert");
                                int restart = JOptionPane.showConfirmDialog(util.UIUtils.dialogParent(panel),
                                    "Jetzt neu starten?", "Neustart erforderlich", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                if (restart == JOptionPane.YES_OPTION) {
                                    ConfigCriticalFormSupport.restartApplication();
                                }
                            } else {
                                util.ConfigGUIUtils.showConfigStatusError(dbPathStatusLabel, "Fehler");
                            }
                        } catch (Exception ex) {
                            util.ConfigGUIUtils.showConfigStatusError(dbPathStatusLabel, "Fehler");
                            JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel),
                                "Fehler: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });
        
        // The local panel spans all four columns and stretches with weightx 1. weightx goes back
        // to 0 afterwards so the following rows do not take extra width.
        gbc.gridx = 0; gbc.gridwidth = 4; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0; gbc.anchor = GridBagConstraints.NORTHWEST;
        panel.add(einzelplatzPanel, gbc);
        gbc.gridwidth = 1; gbc.weightx = 0.0; gbc.gridy++;

        // --- Panel 2: Mehrplatz-Einstellungen (Server + Client) ---
        JPanel mehrplatzPanel = new JPanel(new GridBagLayout());
        mehrplatzPanel.setBackground(Config.getAppConfigContentBgColor());
        mehrplatzPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
                ConfigDatenbankLabels.mehrplatzSectionTitle(), TitledBorder.LEFT, TitledBorder.TOP,
                Config.getAppFont().deriveFont(Font.BOLD, 14f), new Color(100, 100, 100)),
            BorderFactory.createEmptyBorder(10, 10, 10, 10)
        ));
        GridBagConstraints mpGbc = new GridBagConstraints();
        mpGbc.insets = new Insets(6, 12, 6, 12);
        mpGbc.fill = GridBagConstraints.HORIZONTAL;
        mpGbc.anchor = GridBagConstraints.WEST;

        // h2.host defaults to localhost, and the client host field starts with that value.
        String currentServerHost = Config.get("h2.host", "localhost");
        // isClientMode comes from the current operating mode, not from the radio buttons. It
        // selects the initial radio button, the visible sub-panel and the "Client-Modus aktiv"
        // status.
        boolean isClientMode = DbBetriebmodus.current().isH2Client();

        // PC-Rolle Auswahl (für Mehrplatz: Server oder Client)
        JLabel roleLabel = ConfigGUIUtils.createConfigEntryLabel("PC-Rolle:");
        JRadioButton serverModeRadio = new JRadioButton("Zentraler PC (Server) - Datenbank liegt hier");
        serverModeRadio.setFont(Config.getAppTextFont());
        serverModeRadio.setBackground(Config.getAppConfigContentBgColor());
        serverModeRadio.setSelected(!isClientMode);
        JRadioButton clientModeRadio = new JRadioButton("Client-PC - Verbindung zu zentralem Server");
        clientModeRadio.setFont(Config.getAppTextFont());
        clientModeRadio.setBackground(Config.getAppConfigContentBgColor());
        clientModeRadio.setSelected(isClientMode);
        // The ButtonGroup makes the two radios exclusive. Their listeners only toggle the
        // sub-panels; the client role itself is stored only by the client save button.
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(serverModeRadio);
        modeGroup.add(clientModeRadio);

        mpGbc.gridx = 0; mpGbc.gridy = 0; mpGbc.gridwidth = 3;
        mehrplatzPanel.add(roleLabel, mpGbc);
        mpGbc.gridy++;
        mehrplatzPanel.add(serverModeRadio, mpGbc);
        mpGbc.gridy++;
        mehrplatzPanel.add(clientModeRadio, mpGbc);
        mpGbc.gridy++;
        mpGbc.gridwidth = 1;

        mpGbc.gridx = 0; mpGbc.gridwidth = 3;
        mehrplatzPanel.add(Box.createVerticalStrut(10), mpGbc);
        mpGbc.gridy++;
        mpGbc.gridwidth = 1;

        // Server-PC Panel
        JPanel serverPanel = new JPanel(new GridBagLayout());
        serverPanel.setBackground(Config.getAppConfigContentBgColor());
        GridBagConstraints spGbc = new GridBagConstraints();
        spGbc.insets = new Insets(6, 12, 6, 12);
        spGbc.fill = GridBagConstraints.HORIZONTAL;
        spGbc.anchor = GridBagConstraints.WEST;
        JButton connectionInfoButton = UIUtils.createStandardAdminButton(
            "Verbindungsinfo für Clients anzeigen", 250);
        // Opens the same connection-info dialog as the server-database button.
        // showConnectionInfoDialog picks the variant from Config.isServerDatabase when clicked,
        // which here means the H2 variant.
        connectionInfoButton.addActionListener(e -> showConnectionInfoDialog(panel));
        spGbc.gridx = 0; spGbc.gridy = 0;
        serverPanel.add(connectionInfoButton, spGbc);
        
        JLabel serverHint = new JLabel("<html><i>Als Server-PC stellen Sie anderen PCs die Datenbank bereit.</i></html>");
        serverHint.setForeground(Config.getAppLabelDisabledColor());
        serverHint.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
        spGbc.gridy++;
        serverPanel.add(serverHint, spGbc);

        mpGbc.gridx = 0; mpGbc.gridwidth = 3;
        mehrplatzPanel.add(serverPanel, mpGbc);
        mpGbc.gridy++;

        // Client-PC Panel (nur wenn Client ausgewählt)
        JPanel clientPanel = new JPanel(new GridBagLayout());
        clientPanel.setBackground(Config.getAppConfigContentBgColor());
        clientPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
            BorderFactory.createEmptyBorder(10, 10, 10, 10)
        ));
        GridBagConstraints cpGbc = new GridBagConstraints();
        cpGbc.insets = new Insets(6, 12, 6, 12);
        cpGbc.fill = GridBagConstraints.HORIZONTAL;
        cpGbc.anchor = GridBagConstraints.WEST;

        // Server IP Feld mit Label links (wie die anderen Felder)
        JLabel hostLabel = ConfigGUIUtils.createConfigEntryLabel("Server-IP:");
        JTextField hostField = new JTextField(currentServerHost);
        hostField.setToolTipText("IPv4-Adresse des zentralen Servers (z.B. 192.168.1.100). Die IP finden Sie auf dem Server-PC unter 'Verbindungsinfo für Clients'.");
        ConfigGUIUtils.applyConfigInputSize(hostField);
        cpGbc.gridx = 0; cpGbc.gridy = 0;
        clientPanel.add(hostLabel, cpGbc);
        cpGbc.gridx = 1;
        clientPanel.add(hostField, cpGbc);

        // Port
        JLabel portLabel = ConfigGUIUtils.createConfigEntryLabel("Port:");
        String currentPort = Config.get("h2.port", "9092");
        JTextField portField = new JTextField(currentPort);
        portField.setToolTipText("Port des H2-Servers (Standard: 9092)");
        ConfigGUIUtils.applyConfigInputSize(portField);
        cpGbc.gridx = 0; cpGbc.gridy = 1;
        clientPanel.add(portLabel, cpGbc);
        cpGbc.gridx = 1;
        clientPanel.add(portField, cpGbc);

        // Datenbankname
        JLabel dbNameLabel = ConfigGUIUtils.createConfigEntryLabel("Datenbankname:");
        // Aus db.shared.path nur den Datenbanknamen extrahieren (ohne Pfad)
        String currentSharedPath = Config.get("db.shared.path", "");
        // db.shared.path may hold a bare name, a full file path or a folder with a trailing slash,
        // and extractDatabaseName reduces it for display. Examples: "Z:/db/Main.mv.db" gives
        // "Main", and empty gives "MainDatabase". A folder value such as "Z:/db/" is shown whole,
        // because nothing follows its last slash.
        String dbNameOnly = extractDatabaseName(currentSharedPath);
        JTextField dbNameField = new JTextField(dbNameOnly);
        dbNameField.setToolTipText("Nur der Datenbankname, z.B. 'MainDatabase'");
        ConfigGUIUtils.applyConfigInputSize(dbNameField);
        cpGbc.gridx = 0; cpGbc.gridy = 2;
        clientPanel.add(dbNameLabel, cpGbc);
        cpGbc.gridx = 1;
        clientPanel.add(dbNameField, cpGbc);

        // DB-Benutzer
        JLabel dbUserLabel = ConfigGUIUtils.createConfigEntryLabel("DB-Benutzer:");
        String currentDbUser = Config.get("db.user", "sa");
        JTextField dbUserField = new JTextField(currentDbUser);
        dbUserField.setToolTipText("Benutzername für die Datenbank (Standard: sa)");
        ConfigGUIUtils.applyConfigInputSize(dbUserField);
        cpGbc.gridx = 0; cpGbc.gridy = 3;
        clientPanel.add(dbUserLabel, cpGbc);
        cpGbc.gridx = 1;
        clientPanel.add(dbUserField, cpGbc);

        // DB-Passwort
        JLabel sharedPwdLabel = ConfigGUIUtils.createConfigEntryLabel("DB-Passwort:");
        String sharedPwd = Config.get("db.shared.password", "");
        // The field starts with db.shared.password, not with the local db.password that the
        // credentials block above edits.
        PasswordFieldWithToggle sharedPwdField = new PasswordFieldWithToggle(20, sharedPwd);
        sharedPwdField.setToolTipText("Passwort für die Shared-Datenbank");
        sharedPwdField.applyConfigSize(320, 36);
        cpGbc.gridx = 0; cpGbc.gridy = 4;
        clientPanel.add(sharedPwdLabel, cpGbc);
        cpGbc.gridx = 1;
        clientPanel.add(sharedPwdField, cpGbc);
        
        // Verschlüsselungs-Key (wichtig für verschlüsselte Datenbanken)
        JLabel encKeyLabel = ConfigGUIUtils.createConfigEntryLabel("Verschlüsselungs-Key:");
        String savedEncKey = Config.get("h2.encryption.key", "");
        JTextField encKeyField = new JTextField(savedEncKey);
        encKeyField.setToolTipText("H2-Verschlüsselungsschlüssel vom Server (aus 'Verbindungsinfo für Clients')");
        // The placeholder is a client property. A look-and-feel that does not read this key
        // ignores it and shows an empty field.
        encKeyField.putClientProperty("JTextField.placeholderText", "Key vom Server kopieren");
        ConfigGUIUtils.applyConfigInputSize(encKeyField);
        cpGbc.gridx = 0; cpGbc.gridy = 5;
        clientPanel.add(encKeyLabel, cpGbc);
        cpGbc.gridx = 1;
        clientPanel.add(encKeyField, cpGbc);
        
        // Hinweis für Verschlüsselungs-Key
        JLabel encKeyHintLabel = new JLabel("<html><small style='color:#666'>⚠ Muss identisch mit Server sein!</small></html>");
        cpGbc.gridx = 1; cpGbc.gridy = 6;
        clientPanel.add(encKeyHintLabel, cpGbc);

        // Client-Buttons (Import, Test, Speichern)
        JPanel clientButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 24, 0));
        clientButtonPanel.setBackground(Config.getAppConfigContentBgColor());
        JButton importBtn = UIUtils.createStandardAdminButton("Aus Datei importieren", 150);
        importBtn.setToolTipText("Verbindungskonfiguration aus XML-Datei vom Server importieren");
        // Importing only fills these six fields. Nothing reaches Config until the save button
        // runs.
        importBtn.addActionListener(e -> importConnectionConfig(panel, hostField, portField, dbNameField, dbUserField, sharedPwdField, encKeyField));
        JButton testBtn = UIUtils.createStandardAdminButton("Verbindung testen", 140);
        JButton saveBtn = ConfigGUIUtils.createConfigSaveButton();
        clientButtonPanel.add(importBtn);
        clientButtonPanel.add(testBtn);
        clientButtonPanel.add(saveBtn);
        cpGbc.gridx = 0; cpGbc.gridy = 7; cpGbc.gridwidth = 2;
        clientPanel.add(clientButtonPanel, cpGbc);

        // Status-Label für Client-Verbindung
        JLabel clientStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
        cpGbc.gridy = 8;
        clientPanel.add(clientStatusLabel, cpGbc);
        
        // Status anzeigen wenn Client-Modus aktiv
        if (isClientMode) {
            util.ConfigGUIUtils.showConfigStatusSuccess(clientStatusLabel, "Client-Modus aktiv");
        }

        mpGbc.gridx = 0; mpGbc.gridwidth = 3;
        mehrplatzPanel.add(clientPanel, mpGbc);
        mpGbc.gridy++;

        // Panels nach Auswahl ein-/ausblenden
        serverPanel.setVisible(!isClientMode);
        clientPanel.setVisible(isClientMode);

        // Listener für Radio-Buttons
        serverModeRadio.addActionListener(e -> {
            // Choosing the server role sets h2.host to localhost in the in-memory Config right
            // away. No save follows here, so it reaches the file only when a later action calls
            // Config.saveProperties.
            serverPanel.setVisible(true);
            clientPanel.setVisible(false);
            // Wenn Server-Modus, setze h2.host auf localhost
            Config.setValue("h2.host", "localhost");
            mehrplatzPanel.revalidate();
            mehrplatzPanel.repaint();
        });

        clientModeRadio.addActionListener(e -> {
            serverPanel.setVisible(false);
            clientPanel.setVisible(true);
            mehrplatzPanel.revalidate();
            mehrplatzPanel.repaint();
        });

        // Speichern-Button Listener
        saveBtn.addActionListener(e -> {
            // Host and database name are required. An empty port becomes 9092 and must parse to
            // 1..65535: "0" and "70000" are rejected, and "abc" throws and is rejected the same
            // way. An empty user becomes "sa", and an empty key needs a second confirmation. The
            // name passes through extractDatabaseName, so a typed full path such as
            // D:/db/Main.mv.db is stored as "Main".
            String newHost = hostField.getText().trim();
            String newPort = portField.getText().trim();
            String newDbName = extractDatabaseName(dbNameField.getText().trim());
            String newDbUser = dbUserField.getText().trim();
            char[] newPwdChars = sharedPwdField.getPassword();
            String newPwd = new String(newPwdChars);
            java.util.Arrays.fill(newPwdChars, '\0'); // Passwort-Char-Array leeren
            String newEncKey = encKeyField.getText().trim();

            if (newHost.isEmpty()) {
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel), "Bitte Server-IP eingeben.", "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (newPort.isEmpty()) newPort = "9092";
            try {
                int p = Integer.parseInt(newPort);
                if (p < 1 || p > 65535) throw new NumberFormatException();
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel), "Ungültiger Port (1-65535).", "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (newDbName.isEmpty()) {
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel), "Bitte Datenbanknamen eingeben.", "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (newDbUser.isEmpty()) newDbUser = "sa";
            
            // Verschlüsselungs-Key prüfen (wichtig!)
            if (newEncKey.isEmpty()) {
                int choice = JOptionPane.showConfirmDialog(util.UIUtils.dialogParent(panel),
                    "Kein Verschlüsselungs-Key angegeben!\n\n" +
                    "Bei verschlüsselten Datenbanken wird die Verbindung fehlschlagen.\n" +
                    "Den Key finden Sie auf dem Server unter 'Verbindungsinfo für Clients'.\n\n" +
                    "Trotzdem speichern?", "Hinweis",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (choice != JOptionPane.YES_OPTION) return;
            }

            // Alle Client-Einstellungen speichern
            Config.setValue("h2.host", newHost);
            Config.setValue("h2.port", newPort);
            Config.setValue("db.shared.path", newDbName);  // Speichere nur den Datenbanknamen
            // Saving the client form also turns db.shared.enabled on, so this button also switches
            // the installation into network mode.
            Config.setValue("db.shared.enabled", "true");
            Config.setValue("db.user", newDbUser);
            // An empty password field keeps the stored db.shared.password, so a client can save a
            // new host or port without retyping the password. As a result, a stored password
            // cannot be cleared through this form.
            if (!newPwd.isEmpty()) {
                Config.setValue("db.shared.password", newPwd);
            }
            // Verschlüsselungs-Key speichern
            Config.setValue("h2.encryption.key", newEncKey);

            // The confirmation and the restart question appear only when saving succeeded. The
            // values set above stay in memory either way.
            if (Config.saveProperties()) {
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel),
                    "Client-Verbindung gespeichert.\n\nServer: " + newHost + ":" + newPort + "\nDatenbank: " + newDbName + "\n\nNeustart erforderlich!",
                    "Gespeichert", JOptionPane.INFORMATION_MESSAGE);
                int restart = JOptionPane.showConfirmDialog(util.UIUtils.dialogParent(panel),
                    "Jetzt neu starten?", "Neustart", JOptionPane.YES_NO_OPTION);
                if (restart == JOptionPane.YES_OPTION) {
                    ConfigCriticalFormSupport.restartApplication();
                }
            }
        });

        // Test-Button Listener
        testBtn.addActionListener(e -> {
            // Reads the same fields as the save button but checks less. Host and name are
            // required, and empty port and user get their defaults. The port is not range-checked,
            // so a bad port reaches the driver and its error text is shown.
            String tHost = hostField.getText().trim();
            String tPort = portField.getText().trim();
            String tDbName = extractDatabaseName(dbNameField.getText().trim());
            String tDbUser = dbUserField.getText().trim();
            char[] tPwdChars = sharedPwdField.getPassword();
            String tPwd = new String(tPwdChars);
            java.util.Arrays.fill(tPwdChars, '\0'); // Passwort-Char-Array leeren
            String tEncKey = encKeyField.getText().trim();

            if (tHost.isEmpty() || tDbName.isEmpty()) {
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel), "Server-IP und Datenbankname erforderlich.", "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (tPort.isEmpty()) tPort = "9092";
            if (tDbUser.isEmpty()) tDbUser = "sa";
            
            // Warnung bei fehlendem Verschlüsselungs-Key
            if (tEncKey.isEmpty()) {
                int choice = JOptionPane.showConfirmDialog(util.UIUtils.dialogParent(panel),
                    "Kein Verschlüsselungs-Key angegeben!\n\n" +
                    "Bei verschlüsselten Datenbanken wird die Verbindung fehlschlagen.\n" +
                    "Den Key finden Sie auf dem Server unter 'Verbindungsinfo für Clients'.\n\n" +
                    "Trotzdem fortfahren?", "Hinweis",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (choice != JOptionPane.YES_OPTION) return;
            }

            // Async Test (nicht-blockierend)
            final String fHost = tHost;
            final String fPort = tPort;
            final String fDbName = tDbName;
            final String fDbUser = tDbUser;
            final String fPwd = tPwd;
            final String fEncKey = tEncKey;
            
            // Button deaktivieren während Test läuft
            testBtn.setEnabled(false);
            // The button stays disabled and relabelled while the worker runs. The catch below
            // takes every exception, so the invokeLater block always runs and re-enables it.
            testBtn.setText("Teste...");
            
            // Opening a TCP connection can block for a long time, so it runs on a separate thread.
            // The captured values are final copies made above, because t-prefixed locals are
            // reassigned.
            new Thread(() -> {
                boolean success = false;
                String errorMsg = "";
                try {
                    // JDBC URL aufbauen
                    String jdbcUrl = "jdbc:h2:tcp://" + fHost + ":" + fPort + "/" + fDbName;
                    // Bei verschlüsselten Datenbanken: CIPHER=AES im URL und Passwort-Format "key password"
                    String combinedPwd = fPwd;
                    if (fEncKey != null && !fEncKey.isEmpty()) {
                        jdbcUrl += ";CIPHER=AES";
                        combinedPwd = fEncKey + " " + fPwd;
                    }
                    // try-with-resources closes the test connection at once. Success means the
                    // connection opened and was not already closed.
                    try (java.sql.Connection testConn = java.sql.DriverManager.getConnection(jdbcUrl, fDbUser, combinedPwd)) {
                        success = testConn != null && !testConn.isClosed();
                    }
                } catch (Exception ex) {
                    // Only the exception message is kept. A message of null shows as the text
                    // "null" in the error dialog.
                    errorMsg = ex.getMessage();
                }
                
                final boolean ok = success;
                final String err = errorMsg;
                SwingUtilities.invokeLater(() -> {
                    testBtn.setEnabled(true);
                    testBtn.setText("Verbindung testen");
                    if (ok) {
                        JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel),
                            "Verbindung erfolgreich!\n\nServer: " + fHost + ":" + fPort + "\nDatenbank: " + fDbName,
                            "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel),
                            "Verbindung fehlgeschlagen!\n\n" + err + "\n\nPrüfen Sie:\n" +
                            "• Läuft der H2-Server auf dem zentralen PC?\n" +
                            "• Ist die IP-Adresse/Port korrekt?\n" +
                            "• Ist der Datenbankname korrekt?\n" +
                            "• Ist der Verschlüsselungs-Key korrekt?",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                });
            }).start();
        });

        gbc.gridx = 0; gbc.gridwidth = 4; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0; gbc.anchor = GridBagConstraints.NORTHWEST;
        panel.add(mehrplatzPanel, gbc);
        gbc.weightx = 0.0;
        gbc.gridwidth = 1; gbc.gridy++;
        
        // At most one of the two settings panels is visible, and with a server database neither
        // is.
        einzelplatzPanel.setVisible(!isMariaDb && !isSharedEnabled);
        mehrplatzPanel.setVisible(!isMariaDb && isSharedEnabled);
        
        // --- Listener für Combo-Box Änderungen (Panel-Sichtbarkeit) ---
        if (!isMariaDb && sharedDbComboRef[0] != null) {
            // Unwrapped from the one-element arrays filled in the H2 branch. The null check above
            // guarantees all three are set here.
            JComboBox<String> sharedDbCombo = sharedDbComboRef[0];
            JButton sharedDbSaveButton = sharedDbSaveButtonRef[0];
            JLabel sharedDbStatusLabel = sharedDbStatusLabelRef[0];
            
            // The combo listener only previews: it swaps which settings panel is visible and
            // writes nothing until the save button is pressed.
            sharedDbCombo.addActionListener(e -> {
                boolean isNetwork = "Mehrplatz (Netzwerk)".equals(sharedDbCombo.getSelectedItem());
                einzelplatzPanel.setVisible(!isNetwork);
                mehrplatzPanel.setVisible(isNetwork);
                panel.revalidate();
                panel.repaint();
            });
            
            sharedDbSaveButton.addActionListener(e -> {
                // switchingToLocal holds when the new value is local and Config is currently
                // shared, or Config reports client mode. Such a switch goes through the
                // path-choice flow with its worker thread instead of the plain confirm-and-save
                // below.
                String neuerWert = "Mehrplatz (Netzwerk)".equals(sharedDbCombo.getSelectedItem()) ? "true" : "false";
                final boolean switchingToLocal = "false".equals(neuerWert)
                        && ("true".equalsIgnoreCase(Config.get("db.shared.enabled", "false"))
                        || Config.isClientMode());

                if (switchingToLocal) {
                    performSafeSwitchToLocal(panel, sharedDbCombo, sharedDbStatusLabel,
                            einzelplatzPanel, mehrplatzPanel);
                    return;
                }
                
                // The plain path covers switching into network mode and saving local mode again
                // when the installation is already local.
                int confirm = JOptionPane.showConfirmDialog(util.UIUtils.dialogParent(panel),
                    "Sind Sie sicher, dass Sie den Modus auf '" + sharedDbCombo.getSelectedItem() + "' ändern möchten?",
                    "Änderung bestätigen", JOptionPane.YES_NO_OPTION);
                if (confirm == JOptionPane.YES_OPTION) {
                    // The old value is kept to decide whether the mode really changed. The panel
                    // swap and the restart question follow only on a real change, compared without
                    // regard to letter case.
                    String alterWert = Config.get("db.shared.enabled", "false");
                    Config.setValue("db.shared.enabled", neuerWert);
                    if ("false".equals(neuerWert)) {
                        // The local default is the DBPathHelper path plus ".mv.db", stored with
                        // forward slashes. Example: db.path "//nas/share/Main.mv.db" is replaced
                        // by it, while "C:/data/Main.mv.db" is kept.
                        String localDefault = DBPathHelper.getDefaultDatabasePath() + ".mv.db";
                        String cPath = Config.get("db.path", "");
                        // Resets db.path to the local default when it is empty or looks like a
                        // network path: it starts with // or a backslash, or with /net/
                        // (case-insensitive).
                        if (cPath.isEmpty() || cPath.startsWith("//") || cPath.startsWith("\\") || cPath.toLowerCase().startsWith("/net/")) {
                            Config.setValue("db.path", localDefault.replace("\\", "/"));
                        }
                        // Local mode always points h2.host back to localhost, whatever server
                        // address a client had stored.
                        Config.setValue("h2.host", "localhost");
                    }
                    if (Config.saveProperties()) {
                        util.ConfigGUIUtils.showConfigStatusSuccess(sharedDbStatusLabel, "Gespeichert");
                        if (!neuerWert.equalsIgnoreCase(alterWert)) {
                            boolean isNetwork = "true".equalsIgnoreCase(neuerWert);
                            einzelplatzPanel.setVisible(!isNetwork);
                            mehrplatzPanel.setVisible(isNetwork);
                            panel.revalidate();
                            panel.repaint();
                            int restart = JOptionPane.showConfirmDialog(util.UIUtils.dialogParent(panel),
                                "Das Programm muss neu gestartet werden. Jetzt neu starten?",
                                "Neustart erforderlich", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                            if (restart == JOptionPane.YES_OPTION) {
                                ConfigCriticalFormSupport.restartApplication();
                            }
                        }
                    } else {
                        JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel),
                            "Fehler beim Speichern.", "Fehler", JOptionPane.ERROR_MESSAGE);
                        util.ConfigGUIUtils.showConfigStatusError(sharedDbStatusLabel, "Fehler");
                    }
                }
            });
        }
        
        // --- Block 5: Auto-Refresh Einstellungen (nur im Mehrplatz-Modus) ---
        if (isSharedEnabled && !isMariaDb) {
            // The refresh row appears only for H2 in network mode, as read at build time. It uses
            // the page's four-column row layout.
            ConfigCriticalFormSupport.applyConfigRowLayout(gbc);
            JLabel refreshLabel = ConfigGUIUtils.createConfigEntryLabel("Auto-Refresh Intervall (Sek.)");
            refreshLabel.setToolTipText("Automatisches Aktualisieren der Produktionsdaten im Mehrplatz-Betrieb. 0 = deaktiviert.");
            String currentRefreshValue = Config.get("data.refresh.interval.seconds", String.valueOf(30));
            JTextField refreshField = new JTextField(currentRefreshValue);
            ConfigGUIUtils.applyConfigInputSize(refreshField);
            refreshField.setToolTipText("Intervall in Sekunden (min. 5, 0 = deaktiviert). Standard: 30");
            JButton refreshSaveBtn = ConfigGUIUtils.createConfigSaveButton();
            JLabel refreshStatusLabel = ConfigGUIUtils.createConfigStatusLabel();
            
            // A negative number gives "Ungültig". A value from 1 to 4 is raised to 5 and written
            // back into the field, while 0 is kept and, per the tooltip, turns refreshing off.
            // Example: "3" is saved as 5. Text that is not a number lands in the catch and also
            // gives "Ungültig".
            refreshSaveBtn.addActionListener(e -> {
                try {
                    int seconds = Integer.parseInt(refreshField.getText().trim());
                    if (seconds < 0) {
                        util.ConfigGUIUtils.showConfigStatusError(refreshStatusLabel, "Ungültig");
                        return;
                    }
                    if (seconds > 0 && seconds < 5) {
                        seconds = 5;
                        refreshField.setText(String.valueOf(seconds));
                    }
                    Config.setValue("data.refresh.interval.seconds", String.valueOf(seconds));
                    // The refresh manager gets the new interval only after the save succeeded, so
                    // the running program and the stored file agree.
                    if (Config.saveProperties()) {
                        util.ConfigGUIUtils.showConfigStatusSuccess(refreshStatusLabel, "Gespeichert");
                        // Sofort anwenden
                        core.DataRefreshManager.getInstance().updateInterval(seconds);
                    } else {
                        util.ConfigGUIUtils.showConfigStatusError(refreshStatusLabel, "Fehler");
                    }
                } catch (NumberFormatException ex) {
                    util.ConfigGUIUtils.showConfigStatusError(refreshStatusLabel, "Ungültig");
                }
            });
            
            gbc.gridx = 0; panel.add(refreshLabel, gbc);
            gbc.gridx = 1; panel.add(refreshField, gbc);
            gbc.gridx = 2; panel.add(refreshSaveBtn, gbc);
            gbc.gridx = 3; panel.add(refreshStatusLabel, gbc);
            gbc.gridy++;
        }
        
        // --- Block 6: Datenbank-Umstellung (nur bei aktiviertem Mehrplatz-Modus) ---
        gbc.gridx = 0; gbc.gridwidth = 4; gbc.fill = GridBagConstraints.HORIZONTAL; 
        // This strut is added in every mode, even when the conversion block below is left out.
        panel.add(Box.createVerticalStrut(15), gbc);
        gbc.gridwidth = 1; gbc.gridy++;
        
        // The conversion and shared-config blocks exist only for H2 in network mode, as read at
        // build time, matching the refresh row above.
        if (isSharedEnabled && !isMariaDb) {
            JPanel umstellungPanel = new JPanel(new GridBagLayout());
            umstellungPanel.setBackground(Config.getAppConfigContentBgColor());
            umstellungPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
                    "Datenbank-Umstellung", TitledBorder.LEFT, TitledBorder.TOP,
                    Config.getAppFont().deriveFont(Font.BOLD, 14f), new Color(100, 100, 100)),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)
            ));
            GridBagConstraints uGbc = new GridBagConstraints();
            uGbc.insets = new Insets(6, 12, 6, 12);
            uGbc.fill = GridBagConstraints.HORIZONTAL;
            uGbc.anchor = GridBagConstraints.WEST;
            // The lookup order is reversed compared with the local panel: the path manager first,
            // then db.path. A null result becomes empty text.
            String umstellungDbPath = core.DatabasePathManager.getCurrentDatabasePath();
            if (umstellungDbPath == null || umstellungDbPath.trim().isEmpty()) {
                umstellungDbPath = Config.getDatabasePath();
            }
            JTextField umstellungDbField = new JTextField(umstellungDbPath != null ? umstellungDbPath : "");
            umstellungDbField.setEditable(false);
            umstellungDbField.setBackground(Config.getAppInputDisabledBgColor());
            ConfigGUIUtils.applyConfigInputSize(umstellungDbField);
            // isLocalDatabase picks the buttons. A local current database offers choosing an
            // existing network database or copying the local one out. A network database offers
            // copying it back to local.
            boolean isLocalDb = isLocalDatabase(umstellungDbPath);
            if (isLocalDb) {
                JButton selectNetworkBtn = UIUtils.createStandardAdminButton("Netzwerk-DB auswählen", 200);
                selectNetworkBtn.addActionListener(e -> selectNetworkDatabase(panel, umstellungDbField));
                JButton copyLocalBtn = UIUtils.createStandardAdminButton("Lokale DB ins Netzwerk kopieren", 220);
                copyLocalBtn.addActionListener(e -> copyLocalDatabase(panel, umstellungDbField));
                uGbc.gridx = 0; uGbc.gridy = 0; umstellungPanel.add(selectNetworkBtn, uGbc);
                uGbc.gridx = 1; umstellungPanel.add(copyLocalBtn, uGbc);
                JLabel infoLabel = new JLabel("<html><i>Wählen Sie eine bestehende Netzwerk-DB oder kopieren Sie die lokale DB.</i></html>");
                infoLabel.setForeground(Config.getAppLabelDisabledColor());
                infoLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
                uGbc.gridx = 0; uGbc.gridy = 1; uGbc.gridwidth = 2; umstellungPanel.add(infoLabel, uGbc);
            } else {
                JButton switchToLocalBtn = UIUtils.createStandardAdminButton("Auf lokale DB umstellen", 200);
                switchToLocalBtn.addActionListener(e -> switchToLocalDatabase(panel, umstellungDbField));
                uGbc.gridx = 0; uGbc.gridy = 0; umstellungPanel.add(switchToLocalBtn, uGbc);
                JLabel infoLabel = new JLabel("<html><i>Die Netzwerk-DB wird als lokale Kopie erstellt.</i></html>");
                infoLabel.setForeground(Config.getAppLabelDisabledColor());
                infoLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
                uGbc.gridy = 1; umstellungPanel.add(infoLabel, uGbc);
            }
            gbc.gridx = 0; gbc.gridwidth = 4; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0; gbc.anchor = GridBagConstraints.NORTHWEST;
            panel.add(umstellungPanel, gbc);
            gbc.weightx = 0.0;
            gbc.gridwidth = 1; gbc.gridy++;
            gbc.gridx = 0; gbc.gridwidth = 4; panel.add(Box.createVerticalStrut(15), gbc);
            gbc.gridwidth = 1; gbc.gridy++;
            
            // --- Block: Shared Config (Tenant-weit) ---
            JPanel sharedConfigPanel = baueSharedConfigPanel();
            // baueSharedConfigPanel sets no border of its own, so the titled border that matches
            // the other blocks is added here.
            sharedConfigPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
                    "Shared Config (Tenant-weite Einstellungen)", TitledBorder.LEFT, TitledBorder.TOP,
                    Config.getAppFont().deriveFont(Font.BOLD, 14f), new Color(100, 100, 100)),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)
            ));
            gbc.gridx = 0; gbc.gridwidth = 4; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0; gbc.anchor = GridBagConstraints.NORTHWEST;
            panel.add(sharedConfigPanel, gbc);
            gbc.weightx = 0.0;
            gbc.gridwidth = 1; gbc.gridy++;
            gbc.gridx = 0; gbc.gridwidth = 4; panel.add(Box.createVerticalStrut(15), gbc);
            gbc.gridwidth = 1; gbc.gridy++;
        }
        
        // --- Export/Import (Einzelplatz oder Server-Datenbank) ---
        if (isMariaDb || !isSharedEnabled) {
            // Export/import appears for a server database or for local H2, that is, exactly when
            // the network blocks above are left out.
            gbc.gridx = 0; gbc.gridwidth = 4;
            panel.add(Box.createVerticalStrut(10), gbc);
            gbc.gridy++;
            panel.add(new JSeparator(), gbc);
            gbc.gridy++;
            panel.add(Box.createVerticalStrut(12), gbc);
            gbc.gridy++;

            JLabel exportTitle = new JLabel("Export / Import");
            exportTitle.setFont(Config.getAppFontH4());
            exportTitle.setForeground(Config.getAppTextColor());
            panel.add(exportTitle, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;

            // Hinweis
            JLabel exportInfo = new JLabel("<html><i>Export speichert alle Tabellen als CSV-Dateien (Backup oder Transfer). " +
                "Import lädt CSV-Dateien in die Datenbank und überspringt Dubletten automatisch.</i></html>");
            exportInfo.setForeground(Config.getAppLabelDisabledColor());
            exportInfo.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
            gbc.gridx = 0; gbc.gridwidth = 4;
            panel.add(exportInfo, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;

            // The button labels take the name from db.path. A null or blank path gives
            // "MainDatabase". The name reaches the dialogs only for their titles.
            String dbLabelName = extractDatabaseName(Config.getDatabasePath());
            JPanel exportImportPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
            exportImportPanel.setBackground(Config.getAppConfigContentBgColor());
            JButton csvExportBtn = UIUtils.createStandardAdminButton(dbLabelName + " exportieren", 220);
            csvExportBtn.addActionListener(e -> exportDatabaseDialog(panel, dbLabelName));
            JButton csvImportBtn = UIUtils.createStandardAdminButton(dbLabelName + " importieren", 220);
            csvImportBtn.addActionListener(e -> importDatabaseDialog(panel, dbLabelName));
            exportImportPanel.add(csvExportBtn);
            exportImportPanel.add(csvImportBtn);
            gbc.gridx = 0; gbc.gridwidth = 4;
            panel.add(exportImportPanel, gbc);
            gbc.gridwidth = 1;
            gbc.gridy++;
        }
        
        // --- Spacer ---
        JPanel filler = new JPanel();
        filler.setBackground(Config.getAppConfigContentBgColor());
        filler.setOpaque(true);
        // The filler takes all leftover height (weighty 1, fill BOTH), so the real rows stay
        // packed at the top of the page.
        gbc.weighty = 1.0; gbc.fill = GridBagConstraints.BOTH;
        panel.add(filler, gbc);

        return panel;
    }
    
    /**
     * Five-argument variant used by the IP dialog. It adds a plain label and a plain value label
     * with an optional colour, and it advances gbc.gridy itself. The four-argument overload
     * further down leaves gridy to its caller.
     */
    private void addInfoRow(JPanel panel, GridBagConstraints gbc, String label, String value, Color valueColor) {
        JLabel labelComp = new JLabel(label);
        labelComp.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        labelComp.setPreferredSize(new Dimension(150, 25));
        JLabel valueComp = new JLabel(value);
        valueComp.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        if (valueColor != null) {
            valueComp.setForeground(valueColor);
        }
        gbc.gridx = 0;
        panel.add(labelComp, gbc);
        gbc.gridx = 1;
        panel.add(valueComp, gbc);
        gbc.gridy++;
    }

    /**
     * Shows a modal dialog with every IPv4 address of the interfaces that are up and not loopback.
     * Two or more addresses are numbered, for example "IP-Adresse 1:" and "IP-Adresse 2:". The
     * configured host appears only when it is not "localhost", and the port comes from h2.port,
     * defaulting to 9092. Any exception while enumerating turns into a red error row instead of
     * ending the dialog.
     */
    private void showIPAddressDialog() {
        Component anchor = host.getDialogAnchor();
        Frame owner = anchor instanceof Frame
                ? (Frame) anchor
                : (Frame) SwingUtilities.getWindowAncestor(anchor);
        JDialog dialog = new JDialog(owner, "IP-Adresse für andere PCs", true);
        dialog.setSize(500, 400);
        dialog.setLocationRelativeTo(anchor);
        dialog.setLayout(new BorderLayout());
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBackground(Config.getAppContentBgColor());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        JLabel titleLabel = new JLabel("IP-Adresse für andere PCs");
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        titleLabel.setForeground(new Color(0, 120, 200));
        gbc.gridwidth = 2;
        contentPanel.add(titleLabel, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;
        contentPanel.add(Box.createVerticalStrut(10), gbc);
        gbc.gridy++;
        JLabel hintLabel = new JLabel("<html>Die folgende IP-Adresse wird von anderen PCs benötigt,<br>um sich mit diesem Server zu verbinden:</html>");
        hintLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        hintLabel.setForeground(new Color(80, 80, 80));
        gbc.gridwidth = 2;
        contentPanel.add(hintLabel, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;
        contentPanel.add(Box.createVerticalStrut(15), gbc);
        gbc.gridy++;
        try {
            List<String> networkIPs = new ArrayList<>();
            // Unlike getLocalIPAddress, nothing here filters virtual adapters or address ranges:
            // every qualifying interface adds all of its IPv4 addresses.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            networkIPs.add(address.getHostAddress());
                        }
                    }
                }
            }
            if (networkIPs.isEmpty()) {
                addInfoRow(contentPanel, gbc, "IP-Adresse:", "Keine gefunden", Color.RED);
            } else {
                for (int i = 0; i < networkIPs.size(); i++) {
                    String ip = networkIPs.get(i);
                    String label = networkIPs.size() > 1 ? "IP-Adresse " + (i + 1) + ":" : "IP-Adresse:";
                    addInfoRow(contentPanel, gbc, label, ip, new Color(0, 128, 0));
                }
            }
            // "localhost" is hidden because it means this PC; only a host set to another address
            // is useful to show here.
            String serverHost = Config.get("h2.host", "localhost");
            if (!"localhost".equals(serverHost)) {
                contentPanel.add(Box.createVerticalStrut(10), gbc);
                gbc.gridy++;
                addInfoRow(contentPanel, gbc, "Konfigurierter Server Host:", serverHost, null);
            }
            int serverPort = Config.getIntValue("h2.port", 9092);
            contentPanel.add(Box.createVerticalStrut(10), gbc);
            gbc.gridy++;
            addInfoRow(contentPanel, gbc, "Server Port:", String.valueOf(serverPort), null);
        } catch (Exception ex) {
            addInfoRow(contentPanel, gbc, "Fehler:", "Fehler beim Abrufen der IP-Adresse: " + ex.getMessage(), Color.RED);
        }
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        contentPanel.add(Box.createVerticalGlue(), gbc);
        JScrollPane scrollPane = new JScrollPane(contentPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        dialog.add(scrollPane, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBackground(Config.getAppContentBgColor());
        JButton closeButton = new JButton("Schliessen");
        util.UIUtils.applyCloseIcon(closeButton);
        closeButton.addActionListener(e -> dialog.dispose());
        buttonPanel.add(closeButton);
        dialog.add(buttonPanel, BorderLayout.SOUTH);
        // The dialog is modal, so this call returns only after the close button disposes it.
        dialog.setVisible(true);
    }

    /**
     * Builds the shared-config block. The status comes from SharedConfigManager. When enabled, it
     * shows the source, a read-only note for clients, the edit and IP buttons, and a disable
     * button unless read-only. When disabled, activation is offered except on an H2 client. Both
     * toggles end with host.reloadDatenbankPage, so the page is rebuilt with the new status.
     */
    private JPanel baueSharedConfigPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Config.getAppConfigContentBgColor());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 12, 6, 12);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        
        gbc.gridx = 0; gbc.gridy = 0;
        
        boolean isEnabled = SharedConfigManager.isEnabled();
        String statusText = isEnabled ? "Aktiviert" : "Nicht aktiv";
        JLabel statusLabel = new JLabel("Status: " + statusText);
        statusLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        statusLabel.setForeground(isEnabled ? Config.getAppSuccessColor() : Config.getAppLabelDisabledColor());
        gbc.gridx = 0; gbc.gridwidth = 1;
        panel.add(statusLabel, gbc);
        gbc.gridy++;
        
        if (isEnabled) {
            boolean isReadOnly = SharedConfigManager.isReadOnly();
            JLabel sourceLabel = new JLabel("<html>Quelle: <b>H2-Datenbank (SYSTEM_SHARED_CONFIG)</b></html>");
            sourceLabel.setFont(Config.getAppTextFont());
            gbc.gridx = 0; gbc.gridwidth = 1;
            panel.add(sourceLabel, gbc);
            gbc.gridy++;
            
            if (isReadOnly) {
                JLabel readOnlyLabel = new JLabel("Modus: Read-Only (Client-PC)");
                readOnlyLabel.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
                readOnlyLabel.setForeground(new Color(200, 100, 0));
                gbc.gridx = 0;
                panel.add(readOnlyLabel, gbc);
                gbc.gridy++;
            }
            
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 24, 0));
            buttonPanel.setBackground(Config.getAppConfigContentBgColor());
            JButton editButton = UIUtils.createStandardAdminButton("Shared Config bearbeiten", 200);
            editButton.addActionListener(e -> host.showSharedConfigTab());
            buttonPanel.add(editButton);

            JButton showIPButton = UIUtils.createStandardAdminButton("IP-Adresse anzeigen", 150);
            showIPButton.addActionListener(e -> showIPAddressDialog());
            buttonPanel.add(showIPButton);

            // A read-only client gets no disable button. Only a PC that can write the shared
            // settings may remove them.
            if (!isReadOnly) {
                JButton disableButton = UIUtils.createStandardAdminButton("Deaktivieren", 150);
                disableButton.addActionListener(e -> {
                    int confirm = JOptionPane.showConfirmDialog(util.UIUtils.dialogParent(panel),
                            "Möchten Sie die Shared Config wirklich deaktivieren?\n\nAlle tenant-weiten Einstellungen werden gelöscht.\nLokale Config wird verwendet.",
                            "Shared Config deaktivieren", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (confirm == JOptionPane.YES_OPTION) {
                        SharedConfigManager.disableSharedConfig();
                        JOptionPane.showMessageDialog(util.UIUtils.dialogParent(panel),
                                "Shared Config wurde deaktiviert.",
                                "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                        // The page is rebuilt through the host so the status label and the buttons
                        // read the new state.
                        host.reloadDatenbankPage();
                    }
                });
                buttonPanel.add(disableButton);
            }
            
            gbc.gridx = 0;
            panel.add(buttonPanel, gbc);
            gbc.gridy++;
            
        } else {
            JLabel infoLabel = new JLabel("Shared Config ist nicht aktiviert.");
            infoLabel.setFont(Config.getAppTextFont());
            infoLabel.setForeground(Config.getAppLabelDisabledColor());
            gbc.gridx = 0; gbc.gridwidth = 1;
            panel.add(infoLabel, gbc);
            gbc.gridy++;

            // The client check uses the current operating mode. A client sees a hint instead of
            // the activation button.
            if (!DbBetriebmodus.current().isH2Client()) {
                JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 24, 0));
                buttonPanel.setBackground(Config.getAppConfigContentBgColor());
                JButton createButton = UIUtils.createStandardAdminButton("Shared Config aktivieren", 250);
                createButton.addActionListener(e -> {
                    Component dialogParent = SwingUtilities.getWindowAncestor(panel);
                    // When the panel is not in a window yet, getWindowAncestor returns null and
                    // the panel itself becomes the dialog parent.
                    if (dialogParent == null) dialogParent = panel;
                    int confirm = ConfigCriticalFormSupport.showLargeConfirmDialog(dialogParent,
                            "Shared Config aktivieren",
                            "<html><div style='width: 420px;'>Möchten Sie die Shared Config aktivieren?<br><br>Tenant-weite Einstellungen aus den lokalen Config-Dateien werden in die Datenbank migriert.</div></html>",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 560, 260);
                    if (confirm == JOptionPane.YES_OPTION) {
                        // After createNewSharedConfig succeeds, the manager is initialized and
                        // reloaded. If reload reports false, the shared properties are merged into
                        // Config directly, so the values take effect either way.
                        if (SharedConfigManager.createNewSharedConfig()) {
                            core.SharedConfigManager.initialize();
                            if (!core.SharedConfigManager.reload()) {
                                Config.mergeSharedConfig(core.SharedConfigManager.getSharedProperties());
                            }
                            ConfigCriticalFormSupport.showLargeMessageDialog(dialogParent,
                                    "Erfolg",
                                    "<html><div style='width: 380px;'>Shared Config erfolgreich aktiviert.</div></html>",
                                    JOptionPane.INFORMATION_MESSAGE, 520, 240);
                            host.reloadDatenbankPage();
                        } else {
                            ConfigCriticalFormSupport.showLargeMessageDialog(dialogParent,
                                    "Fehler",
                                    "<html><div style='width: 380px;'>Fehler beim Aktivieren der Shared Config.</div></html>",
                                    JOptionPane.ERROR_MESSAGE, 520, 240);
                        }
                    }
                });
                buttonPanel.add(createButton);
                gbc.gridx = 0;
                panel.add(buttonPanel, gbc);
                gbc.gridy++;
            } else {
                JLabel clientHint = new JLabel("Aktivierung nur am Server-PC möglich.");
                clientHint.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
                clientHint.setForeground(Config.getAppLabelDisabledColor());
                gbc.gridx = 0;
                panel.add(clientHint, gbc);
                gbc.gridy++;
            }
        }
        
        return panel;
    }
    
    /**
     * Extrahiert nur den Datenbanknamen aus einem Pfad.
     * z.B. "C:/HMI/DB/MainDatabase.mv.db" -> "MainDatabase"
     * z.B. "//host/share/MainDatabase.mv.db" -> "MainDatabase"
     * z.B. "MainDatabase" -> "MainDatabase"
     */
    private String extractDatabaseName(String path) {
        // Steps: trim, remove a trailing ".mv.db" in any letter case (six characters), then keep
        // the text after the last / or \. Example: "D:\db\Prod.MV.DB" becomes "D:\db\Prod" and
        // then "Prod". A value ending in a separator is returned whole, because nothing follows
        // it. Only an empty result, as from ".mv.db", becomes "MainDatabase".
        if (path == null || path.trim().isEmpty()) {
            return "MainDatabase";
        }
        String result = path.trim();
        
        // Entferne .mv.db Endung falls vorhanden
        if (result.toLowerCase().endsWith(".mv.db")) {
            result = result.substring(0, result.length() - 6);
        }
        
        // Extrahiere nur den Dateinamen (letzter Teil nach / oder \)
        int lastSlash = Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\'));
        // The second condition skips a separator in the last position. For "Z:/db/", lastSlash is
        // 5 and the length minus 1 is also 5, so the text is kept.
        if (lastSlash >= 0 && lastSlash < result.length() - 1) {
            result = result.substring(lastSlash + 1);
        }
        
        // Falls leer, Standardwert zurückgeben
        return result.isEmpty() ? "MainDatabase" : result;
    }

    
    /**
     * Prüft, ob eine Datenbank lokal ist
     */
    private boolean isLocalDatabase(String dbPath) {
        // Blank input counts as local. A path starting with a backslash or // counts as network,
        // and so does /mnt/ or /net/. A drive-letter path counts as network only when its file
        // exists and either its canonical path is UNC or wmic reports drive type 4. Any other
        // form, such as /home/..., counts as local, and so does any exception. Example:
        // "/mnt/share/Main.mv.db" gives false.
        if (dbPath == null || dbPath.trim().isEmpty()) {
            return true; // Standard-Pfad ist lokal
        }
        String lower = dbPath.toLowerCase();
        // UNC-Pfade (\\server\share) sind IMMER Netzwerk
        if (lower.startsWith("\\") || lower.startsWith("//")) {
            // In a Java literal, "\\" is one backslash, so any path that starts with a single
            // backslash already counts as network here.
            return false;
        }
        // Unix/Linux Netzwerk-Pfade
        if (lower.startsWith("/mnt/") || lower.startsWith("/net/")) {
            return false;
        }
        if (lower.startsWith("\\\\")) {
            return false;
        }
        // The pattern runs on the lowercased text: one letter, a colon, then anything. Both "C:/x"
        // and "c:\x" match.
        if (lower.matches("^[a-z]:.*")) {
            try {
                File file = new File(dbPath);
                // A drive-letter file that does not exist yet counts as local without any drive
                // check.
                if (!file.exists()) {
                    return true; // Nicht vorhanden = wahrscheinlich lokal (zu kopieren)
                }
                
                // Prüfe ob UNC-Pfad (beginnt mit \\)
                String canonicalPath = file.getCanonicalPath();
                // The canonical path shows a UNC target when Java resolves the given path to a
                // share.
                if (canonicalPath.toLowerCase().startsWith("\\\\")) {
                    return false; // UNC-Pfad = Netzwerk
                }
                
                // Prüfe Laufwerkstyp
                String driveLetter = lower.substring(0, 2);
                if (isNetworkDriveByType(driveLetter)) {
                    return false; // NAS-Laufwerk
                }
                
                // Lokale Pfade
                return true;
            } catch (Exception e) {
                return true; // Bei Fehler lokal annehmen
            }
        }
        return true;
    }
    
    /**
     * Prüft ob ein Laufwerk ein Netzwerklaufwerk ist (anhand des Typs)
     */
    private boolean isNetworkDriveByType(String driveLetter) {
        // Runs cmd /c wmic logicaldisk where DeviceID="X:" get DriveType /value and reads its
        // output until a line contains "DriveType=". Example: "DriveType=4" splits to "4" and
        // gives true, while "DriveType=3" gives false. No such line, a start failure where cmd is
        // absent, or any exception gives false, so the caller treats the drive as local. The
        // calling thread waits for the output.
        try {
            // Verwende wmic um Laufwerkstyp zu prüfen
            // DriveType: 0=Unknown, 1=No Root, 2=Removable, 3=Fixed, 4=Network, 5=CD, 6=RAM
            ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "wmic", "logicaldisk", "where", 
                "DeviceID=\"" + driveLetter.substring(0, 1) + ":\"", "get", "DriveType", "/value");
            Process process = pb.start();
            
            java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("DriveType=")) {
                    // Splitting on "=" and taking part 1 drops the key. trim removes the trailing
                    // carriage return that the command output can carry.
                    String driveType = line.split("=")[1].trim();
                    // DriveType 4 = Network Drive (NAS/SMB)
                    return "4".equals(driveType);
                }
            }
            
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Prüft ob die Live-DB auf einem NAS/SMB-Laufwerk liegt (verboten laut H2-Konzept)
     */
    private boolean isLiveDbOnNas(String dbPath) {
        // A narrower test than isLocalDatabase. It reports NAS only for a leading double
        // backslash, or for a drive path whose existing file has a canonical path starting with a
        // double backslash. It makes no check for //, /mnt/ or the drive type. A file that does
        // not exist gives false, so no warning appears for it.
        if (dbPath == null || dbPath.trim().isEmpty()) {
            return false;
        }
        
        String lower = dbPath.toLowerCase().trim();
        
        // UNC-Pfade sind immer Netzwerk
        if (lower.startsWith("\\\\")) {
            return true;
        }
        
        // Prüfe Laufwerksbuchstaben
        if (lower.matches("^[a-z]:.*")) {
            try {
                File file = new File(dbPath);
                
                // Wenn Datei nicht existiert, können wir nicht prüfen
                // Aber Live-Datenbanken sollten immer existieren
                if (!file.exists()) {
                    return false;
                }
                
                // Prüfe ob UNC-Pfad
                String canonicalPath = file.getCanonicalPath();
                if (canonicalPath.toLowerCase().startsWith("\\\\")) {
                    return true; // NAS/SMB
                }
                
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Verschiebt eine einzelne Datenbank an einen neuen Speicherort (mit Backup)
     */
    private void moveSingleDatabase(JPanel parentPanel, JTextField dbPathField) {
        
        // Steps in order: backup, close connections, copy with retries, update the config,
        // restart. The backup comes first so the data exists elsewhere even if the copy fails. The
        // path lookup matches the local panel. The file is copied, not deleted, so the source
        // stays in place. Config changes only after the copy succeeded, and on any failure the
        // connections are reopened on the old path.
        String currentDbPath = Config.getDatabasePath();
        if (currentDbPath == null || currentDbPath.trim().isEmpty()) {
            currentDbPath = core.DatabasePathManager.getCurrentDatabasePath();
        }
        
        if (currentDbPath == null || currentDbPath.trim().isEmpty()) {
            JOptionPane.showMessageDialog(parentPanel, "Kein Datenbankpfad konfiguriert.", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        File currentDbFile = new File(currentDbPath);
        if (!currentDbFile.exists()) {
            JOptionPane.showMessageDialog(parentPanel, "Die aktuelle Datenbank wurde nicht gefunden:\n" + currentDbPath, "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Ordner-Auswahl (nicht Datei)
        JFileChooser folderChooser = new JFileChooser();
        folderChooser.setDialogTitle("Neuen Speicherort für die Datenbank wählen");
        folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (currentDbFile.getParentFile() != null && currentDbFile.getParentFile().exists()) {
            folderChooser.setCurrentDirectory(currentDbFile.getParentFile());
        }
        
        if (folderChooser.showOpenDialog(parentPanel) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        
        File targetDir = folderChooser.getSelectedFile();
        String dbFileName = currentDbFile.getName();
        // The target keeps the source file name. Example: source C:/data/Main.mv.db and folder
        // D:\new give D:\new\Main.mv.db, with the platform separator.
        String targetPath = targetDir.getAbsolutePath() + File.separator + dbFileName;
        File targetFile = new File(targetPath);
        
        if (targetFile.exists()) {
            int overwrite = JOptionPane.showConfirmDialog(parentPanel,
                "Die Datei existiert bereits:\n" + targetPath + "\n\nÜberschreiben?",
                "Datei überschreiben", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (overwrite != JOptionPane.YES_OPTION) {
                return;
            }
        }
        
        int confirm = JOptionPane.showConfirmDialog(parentPanel,
            "Die Datenbank wird als Backup gespeichert und verschoben:\n\n" +
            "Von: " + currentDbPath + "\n" +
            "Nach: " + targetPath + "\n\n" +
            "Das Programm startet danach automatisch neu.",
            "Datenbank verschieben", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }
        
        // Starte den Prozess in einem separaten Thread
        gui.dialog.LoadingDialog.showDialog("Datenbank wird verschoben...");
        
        // currentDbPath is reassigned above, so it is not effectively final and cannot go into the
        // lambda. This copy can.
        String sourcePath = currentDbPath;
        new Thread(() -> {
            try {
                // 1. Backup erstellen
                gui.dialog.LoadingDialog.updateStatus("Backup wird erstellt...");
                // The backup is requested with purpose "move". A null result counts as failure and
                // goes to the catch as an IOException, before any connection is closed.
                String backupPath = util.BackupManager.getInstance().backupDatabaseForMigration(
                        sourcePath, "move", false);
                if (backupPath == null) {
                    throw new java.io.IOException("Backup konnte nicht erstellt werden.");
                }
                
                // 2. Datenbankverbindungen schließen
                gui.dialog.LoadingDialog.updateStatus("Verbindungen werden geschlossen...");
                try {
                    core.DBConnectionManager.closeAllConnections();
                    // After closing, a garbage-collection hint and a 3-second pause give H2 time
                    // to release its file handles before the copy. A failure to close is only
                    // logged; the copy retries deal with locks that remain.
                    System.gc();
                    Thread.sleep(3000);
                } catch (Exception closeEx) {
                    logger.logWarning("Fehler beim Schliessen der Verbindungen: " + closeEx.getMessage());
                }
                
                // 3. Datenbank kopieren mit Retry-Logik
                gui.dialog.LoadingDialog.updateStatus("Datenbank wird kopiert...");
                // The copy overwrites an existing target (REPLACE_EXISTING), which the user has
                // already confirmed. A false result means every attempt failed or a non-lock error
                // occurred.
                if (!copyDatabaseWithRetry(currentDbFile, targetFile, dbFileName)) {
                    throw new java.io.IOException("Datenbank konnte nicht kopiert werden (Datei gesperrt).");
                }
                
                // 4. Konfiguration aktualisieren
                gui.dialog.LoadingDialog.updateStatus("Konfiguration wird aktualisiert...");
                // Stored with forward slashes, like the other path writers on this page, and
                // passed to both Config and the path manager.
                String normalizedPath = targetPath.replace("\\", "/");
                Config.setValue("db.path", normalizedPath);
                core.DatabasePathManager.updateDatabasePath(normalizedPath);
                if (!Config.saveProperties()) {
                    throw new java.io.IOException("Konfiguration konnte nicht gespeichert werden.");
                }
                
                // 5. Erfolg anzeigen
                gui.dialog.LoadingDialog.hideDialog();
                // The loading dialog is hidden before the success message. The restart runs only
                // after that message is dismissed.
                SwingUtilities.invokeLater(() -> {
                    dbPathField.setText(normalizedPath);
                    dbPathField.setToolTipText(normalizedPath);
                    JOptionPane.showMessageDialog(parentPanel,
                        "Datenbank erfolgreich verschoben.\n\n" +
                        "Backup: " + backupPath + "\n\n" +
                        "Das Programm startet neu.",
                        "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                    ConfigCriticalFormSupport.restartApplication();
                });
                
            } catch (Exception ex) {
                logger.logError("Fehler beim Verschieben der Datenbank", ex);
                try {
                    // Reopening runs on every failure, including a failed backup that happened
                    // before the connections were closed, so the program continues on the old
                    // database.
                    core.DBConnectionManager.reopenConnections();
                } catch (Exception reopenEx) {
                    logger.logWarning("Fehler beim Wiederöffnen der Verbindungen: " + reopenEx.getMessage());
                }
                gui.dialog.LoadingDialog.hideDialog();
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parentPanel,
                    "Fehler beim Verschieben der Datenbank:\n" + ex.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE));
            }
        }, "MoveDatabase-Thread").start();
    }
    
    /**
     * Kopiert eine Datenbank mit Retry-Logik für H2-Dateisperren
     */
    private boolean copyDatabaseWithRetry(File sourceFile, File targetFile, String databaseName) {
        // Up to five attempts. After a lock error the wait grows by one second each time: 2, 3, 4
        // and 5 seconds, 14 seconds at most. Any other file-system error or exception ends at once
        // with false. An interrupt during a wait restores the interrupt flag and returns false.
        int maxRetries = 5;
        int retryDelay = 2000;
        
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                logger.logInfo("Kopiere " + databaseName + " (Versuch " + attempt + "/" + maxRetries + ")...");
                Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.logInfo(databaseName + " erfolgreich kopiert: " + targetFile.getAbsolutePath());
                return true;
            } catch (java.nio.file.FileSystemException e) {
                // FileSystemException has no lock flag, so locks are recognized from the
                // lowercased message text: "gesperrt", "locked" or "cannot access". A null message
                // counts as empty and is therefore treated as a non-lock error.
                String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
                if (msg.contains("gesperrt") || msg.contains("locked") || msg.contains("cannot access")) {
                    logger.logWarning(databaseName + " ist gesperrt (Versuch " + attempt + "/" + maxRetries + "): " + e.getMessage());
                    if (attempt < maxRetries) {
                        try {
                            Thread.sleep(retryDelay);
                            retryDelay += 1000;
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    logger.logError("Fehler beim Kopieren der " + databaseName, e);
                    return false;
                }
            } catch (Exception e) {
                logger.logError("Unerwarteter Fehler beim Kopieren der " + databaseName, e);
                return false;
            }
        }
        return false;
    }

    // ===== CSV Export/Import =====
    private void exportDatabaseDialog(Component parent, String dbType) {
        // Writes one CSV file per table, named table.csv, into the chosen folder; FileWriter
        // truncates any existing file. Rows are read in chunks of 2000 through
        // exportTableDataChunk, and the header comes from the first chunk's metadata. A table that
        // fails is counted and named in the final message. A failure with the folder or the table
        // list shows an error. Everything runs on the calling thread.
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export-Ordner für " + dbType + "-Datenbank wählen");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int result = chooser.showSaveDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            try {
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("Export-Ordner konnte nicht erstellt werden.");
                }
                // Tabellen über Metadaten holen
                List<String> tables = databaseAdminService.getAllTableNames();
                // Counters for the final message. A skipped table may leave a partly written CSV
                // file behind in the folder.
                int exportCount = 0;
                int skippedCount = 0;
                List<String> skippedTables = new ArrayList<>();
                for (String table : tables) {
                    try {
                        File csvFile = new File(dir, table + ".csv");
                        try (FileWriter fw = new FileWriter(csvFile)) {
                            // Example: 4500 rows are read as chunks of 2000, 2000 and 500, and the
                            // 500-row chunk ends the loop. With exactly 4000 rows a third, empty
                            // chunk ends it. An empty table produces a file with only the header.
                            int chunkSize = 2000; // Batch-Größe
                            int offset = 0;
                            boolean headerWritten = false;
                            while (true) {
                                // ExportData is closed after each chunk, which releases its result
                                // set before the next query starts.
                                try (DatabaseAdminService.ExportData exportData =
                                        databaseAdminService.exportTableDataChunk(table, offset, chunkSize)) {
                                    ResultSet rs = exportData.getResultSet();
                                    ResultSetMetaData meta = exportData.getMetaData();
                                    int colCount = meta.getColumnCount();

                                    // Header schreiben (einmalig)
                                    if (!headerWritten) {
                                        // Column names are written unquoted and joined with
                                        // commas; the import splits the header the same way.
                                        for (int i = 1; i <= colCount; i++) {
                                            fw.write(meta.getColumnName(i));
                                            if (i < colCount) fw.write(",");
                                        }
                                        fw.write("\n");
                                        headerWritten = true;
                                    }

                                    // Daten exportieren
                                    int rowsInChunk = 0;
                                    while (rs.next()) {
                                        for (int i = 1; i <= colCount; i++) {
                                            // Quotes are doubled first, and the value is then
                                            // wrapped when it contains a comma, a newline or a
                                            // quote. Example: a"b becomes a""b and then "a""b".
                                            // NULL is written as an empty field, so after export
                                            // NULL and empty text look the same.
                                            String val = rs.getString(i);
                                            if (val != null) {
                                                val = val.replace("\"", "\"\"");
                                                if (val.contains(",") || val.contains("\n") || val.contains("\"")) {
                                                    val = "\"" + val + "\"";
                                                }
                                            } else {
                                                val = "";
                                            }
                                            fw.write(val);
                                            if (i < colCount) fw.write(",");
                                        }
                                        fw.write("\n");
                                        rowsInChunk++;
                                    }

                                    // Chunk zu klein = fertig
                                    if (rowsInChunk < chunkSize) {
                                        break;
                                    }
                                    // The offset moves by the rows actually read. The loop only
                                    // gets here after a full chunk, so this adds 2000 each time.
                                    offset += rowsInChunk;
                                } // In-Place schließen vor nächstem Chunk
                            }
                        }
                        exportCount++;
                    } catch (SQLException sqlEx) {
                        // Tabelle existiert nicht mehr oder SQL-Fehler - überspringen
                        skippedCount++;
                        // The table is skipped and the loop continues, so one bad table does not
                        // stop the export of the others.
                        skippedTables.add(table);
                        logger.logWarning("Tabelle '" + table + "' konnte nicht exportiert werden: " + sqlEx.getMessage());
                    } catch (Exception ex) {
                        // Andere Fehler (z.B. Dateisystem) - überspringen
                        skippedCount++;
                        skippedTables.add(table);
                        logger.logWarning("Tabelle '" + table + "' konnte nicht exportiert werden: " + ex.getMessage());
                    }
                }
                // The count includes only tables whose file was written completely.
                String message = "Export erfolgreich! " + exportCount + " Tabellen als CSV exportiert nach: " + dir.getAbsolutePath();
                if (skippedCount > 0) {
                    message += "\n\n" + skippedCount + " Tabelle(n) übersprungen: " + String.join(", ", skippedTables);
                }
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(parent),
                    message,
                    "Export abgeschlossen", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                logger.logError("Fehler beim Export der Datenbank", ex);
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(parent),
                    "Fehler beim Export: " + ex.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Lokaler Import von CSV-Dateien mit Zeilenauswahl je Tabelle
     */
    private void importDatabaseDialog(Component parent, String dbType) {
        // For each database table it looks for table.csv in the chosen folder. Tables whose file
        // is missing, empty or header-only are skipped without entering the report. Each remaining
        // table opens a modal dialog with a checkbox per row. Import applies the checked rows,
        // while Skip or closing the window counts every row as skipped. Rows whose first-column
        // value already exists are skipped, and identity numbering continues when at least one row
        // went in.
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Import-Ordner mit CSV-Dateien für " + dbType + "-Datenbank wählen");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int result = chooser.showOpenDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            StringBuilder report = new StringBuilder();
            int totalImported = 0, totalSkipped = 0;
            try {
                List<String> tables = databaseAdminService.getAllTableNames();
                for (String table : tables) {
                    File csvFile = new File(dir, table + ".csv");
                    if (!csvFile.exists()) continue;

                    List<String[]> allRows = new ArrayList<>();
                    // A one-element wrapper because the header is read inside the try block. The
                    // final copy made after the block is what the anonymous model captures.
                    String[][] columnsWrapper = new String[1][]; // Mutable wrapper für innere Klasse
                    try (BufferedReader br = new BufferedReader(new FileReader(csvFile))) {
                        String line = br.readLine();
                        // continue inside try-with-resources still closes the reader before the
                        // next table.
                        if (line == null) continue;
                        // The header is split on plain commas, matching the export, which writes
                        // the column names unquoted.
                        columnsWrapper[0] = line.split(",");
                        while ((line = br.readLine()) != null) {
                            // A quoted value may span several physical lines; they are joined
                            // until the quotes are balanced, and the result becomes one row.
                            String next;
                            while (hasOpenQuote(line) && (next = br.readLine()) != null) {
                                line = line + "\n" + next;
                            }
                            // colCount comes from the header, so short rows are padded to the
                            // header width.
                            allRows.add(parseCsvLine(line, columnsWrapper[0].length));
                        }
                    }
                    // A file with only a header yields no rows and is skipped without appearing in
                    // the report.
                    if (columnsWrapper[0] == null || allRows.isEmpty()) continue;
                    final String[] columns = columnsWrapper[0];

                    // All rows start checked. The model and the two select buttons share this
                    // array, so the checkboxes are the only record of the choice.
                    boolean[] selected = new boolean[allRows.size()];
                    Arrays.fill(selected, true);
                    // Tabelle zur Auswahl anzeigen
                    DefaultTableModel model = new DefaultTableModel() {
                        // Column 0 is an editable Boolean checkbox and the other columns show CSV
                        // values. parseCsvLine padded short rows, so index col - 1 stays in range
                        // for them.
                        @Override
                        public int getColumnCount() { return columns.length + 1; }
                        @Override
                        public int getRowCount() { return allRows.size(); }
                        @Override
                        public String getColumnName(int col) {
                            return col == 0 ? "Import" : columns[col - 1];
                        }
                        @Override
                        public Object getValueAt(int row, int col) {
                            return col == 0 ? selected[row] : allRows.get(row)[col - 1];
                        }
                        @Override
                        public boolean isCellEditable(int row, int col) { return col == 0; }
                        @Override
                        public void setValueAt(Object aValue, int row, int col) {
                            if (col == 0) selected[row] = (Boolean) aValue;
                        }
                        @Override
                        public Class<?> getColumnClass(int col) { return col == 0 ? Boolean.class : String.class; }
                    };
                    JTable tableView = new JTable(model);
                    tableView.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                    tableView.getColumnModel().getColumn(0).setPreferredWidth(60);
                    util.UIUtils.applyCatalogTableChrome(tableView);
                    JScrollPane scroll = new JScrollPane(tableView);
                    // The width is 120 plus 120 per column, capped at 900. Example: 3 columns give
                    // 480 and 10 columns give 900, with horizontal scrolling beyond that.
                    scroll.setPreferredSize(new Dimension(Math.min(900, 120 + columns.length * 120), 400));

                    JPanel importPanel = new JPanel(new BorderLayout(10, 10));
                    importPanel.add(new JLabel("Tabelle: " + table), BorderLayout.NORTH);
                    importPanel.add(scroll, BorderLayout.CENTER);
                    JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                    JButton btnAll = new JButton("Alle auswählen");
                    JButton btnNone = new JButton("Alle abwählen");
                    JButton btnImport = new JButton("Importieren");
                    JButton btnSkip = new JButton("Überspringen");
                    btnPanel.add(btnAll); btnPanel.add(btnNone); btnPanel.add(btnImport); btnPanel.add(btnSkip);
                    importPanel.add(btnPanel, BorderLayout.SOUTH);
                    // A modal dialog with no owner. setVisible further down blocks until one of
                    // the buttons disposes it.
                    JDialog dialog = new JDialog((Frame)null, "Import: " + table, true);
                    dialog.setContentPane(importPanel);
                    dialog.pack();
                    btnAll.addActionListener(ev -> {
                        for (int i = 0; i < selected.length; i++) selected[i] = true;
                        model.fireTableDataChanged();
                    });
                    btnNone.addActionListener(ev -> {
                        for (int i = 0; i < selected.length; i++) selected[i] = false;
                        model.fireTableDataChanged();
                    });
                    // Import/Überspringen als Aktion
                    boolean[] doImport = {false};
                    // doImport is an array so the button lambdas can set it. Closing the window
                    // with its title-bar button leaves it false, which counts all rows as skipped.
                    btnImport.addActionListener(ev -> { doImport[0] = true; dialog.dispose(); });
                    btnSkip.addActionListener(ev -> { doImport[0] = false; dialog.dispose(); });
                    dialog.setLocationRelativeTo(parent);
                    // Execution continues only after the modal dialog closes, so selected already
                    // holds the final choice here.
                    dialog.setVisible(true);
                    int imported = 0, skipped = 0;
                    if (doImport[0]) {
                        for (int i = 0; i < allRows.size(); i++) {
                            if (!selected[i]) { skipped++; continue; }
                            String[] values = allRows.get(i);
                            try {
                                // Dublettenprüfung anhand der ersten Spalte
                                if (databaseAdminService.existsInTable(table, columns[0], values[0])) {
                                    skipped++;
                                    continue;
                                }
                                // A row that fails to insert is counted as skipped without a
                                // message of its own, so the report shows only the totals.
                                databaseAdminService.insertRow(table, columns, values);
                                imported++;
                            } catch (Exception ex) {
                                skipped++;
                            }
                        }
                        // Identity continuation uses the first column and runs only when at least
                        // one row was inserted.
                        if (imported > 0) databaseAdminService.continueIdentityAfterImport(table, columns[0]);
                    } else {
                        // Skipping counts every parsed row, including unchecked ones.
                        skipped += allRows.size();
                    }
                    // One report line per imported table, in the order of the database's table
                    // list.
                    report.append(table).append(": ").append(imported).append(" importiert, ").append(skipped).append(" übersprungen\n");
                    totalImported += imported;
                    totalSkipped += skipped;
                }
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(parent),
                    "Import abgeschlossen!\n" + report +
                    "\nGesamt: " + totalImported + " importiert, " + totalSkipped + " übersprungen.");
            } catch (Exception ex) {
                logger.logError("Fehler beim Import der Datenbank", ex);
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(parent),
                    "Fehler beim Import: " + ex.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // Hilfsmethode für korrektes CSV-Parsing (Anführungszeichen, Kommas in Werten)
    private String[] parseCsvLine(String line, int colCount) {
        // Splits one CSV line into fields. A double quote flips the in-quotes state and is itself
        // dropped, except a doubled quote inside quotes, which stands for one quote (as the export
        // writes it). Commas between quotes stay inside the field. Example: x,"a,""b""",y gives
        // x | a,"b" | y. Rows shorter than colCount are padded with empty strings, and longer rows
        // keep their extra fields.
        List<String> result = new ArrayList<>();
        boolean inQuotes = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                sb.append(c);
                i++;
            } else if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == ',' && !inQuotes) {
                result.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        result.add(sb.toString());
        // Falls weniger Spalten als erwartet, mit leeren Strings auffüllen
        while (result.size() < colCount) result.add("");
        return result.toArray(new String[0]);
    }

    // True when the text holds an odd number of double quotes, i.e. a quoted value is still open.
    private static boolean hasOpenQuote(String line) {
        int count = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '"') count++;
        }
        return count % 2 != 0;
    }
    
    /**
     * Wählt eine Netzwerk-Datenbank aus
     */
    private void selectNetworkDatabase(JPanel parentPanel, JTextField currentDbField) {
        // Picks an existing .mv.db file and accepts it only when isLocalDatabase calls it network.
        // It then writes db.path (the file), db.shared.enabled true and db.shared.path (the parent
        // folder with a trailing slash), saves, and restarts at once without asking. Example:
        // Z:\db\Main.mv.db gives db.shared.path "Z:/db/". The local database file is left
        // untouched.
        try {
            // Datei-Chooser für Netzwerk-Datenbank
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Netzwerk-Datenbank auswählen");
            fileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".mv.db");
                }
                @Override
                public String getDescription() {
                    return "Datenbankdateien (*.mv.db)";
                }
            });
            
            // Starte im Home-Verzeichnis
            fileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
            
            int result = fileChooser.showOpenDialog(parentPanel);
            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }
            
            File selectedFile = fileChooser.getSelectedFile();
            // A typed name in the chooser can point to a file that does not exist, which is
            // reported here.
            if (!selectedFile.exists()) {
                JOptionPane.showMessageDialog(parentPanel, 
                    "Die ausgewählte Datei existiert nicht:\n" + selectedFile.getAbsolutePath(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // Prüfe ob es eine Netzwerk-DB ist
            boolean isNetwork = !isLocalDatabase(selectedFile.getAbsolutePath());
            // A file on a mapped drive counts as network only when wmic reports drive type 4 or
            // its canonical path is UNC, so a mapped drive of another type is refused here.
            if (!isNetwork) {
                JOptionPane.showMessageDialog(parentPanel,
                    "Bitte wählen Sie eine Datenbank auf einem Netzwerk-Laufwerk aus.\n" +
                    "Lokale Datenbanken können nicht als Netzwerk-DB verwendet werden.",
                    "Hinweis", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // Bestätigung
            int confirm = JOptionPane.showConfirmDialog(parentPanel,
                "Möchten Sie auf die Netzwerk-Datenbank umstellen?\n\n" +
                "Neue Datenbank: " + selectedFile.getAbsolutePath() + "\n\n" +
                "Die aktuelle lokale Datenbank bleibt erhalten.",
                "Netzwerk-DB auswählen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
            
            // Konfiguration aktualisieren
            Config.setValue("db.path", selectedFile.getAbsolutePath().replace("\\", "/"));
            Config.setValue("db.shared.enabled", "true");
            // The parent folder ends in a slash. showH2ConnectionInfoDialog reads such a value as
            // a folder and takes the database name from db.path instead.
            Config.setValue("db.shared.path", selectedFile.getParent().replace("\\", "/") + "/");
            
            if (!Config.saveProperties()) {
                throw new IOException("Fehler beim Speichern der Konfiguration");
            }
            
            // UI aktualisieren
            currentDbField.setText(selectedFile.getAbsolutePath());
            
            JOptionPane.showMessageDialog(parentPanel,
                "Erfolgreich auf Netzwerk-Datenbank umgestellt!\n\n" +
                "Neue Datenbank: " + selectedFile.getAbsolutePath() + "\n\n" +
                "Das Programm wird neu gestartet.",
                "Erfolg", JOptionPane.INFORMATION_MESSAGE);
            
            // Automatischer Neustart
            ConfigCriticalFormSupport.restartApplication();
            
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentPanel, 
                "Fehler beim Auswählen der Netzwerk-Datenbank:\n" + ex.getMessage(),
                "Fehler", JOptionPane.ERROR_MESSAGE);
            logger.logError("Fehler beim Auswählen der Netzwerk-Datenbank", ex);
        }
    }
    
    /**
     * Kopiert die lokale Datenbank ins Netzwerk
     */
    private void copyLocalDatabase(JPanel parentPanel, JTextField currentDbField) {
        // Copies the db.path file into the chosen folder under the fixed name MainDatabase.mv.db,
        // whatever the source is called. It then points the config at the copy as the shared
        // database and restarts. Connections are closed and a 2-second pause follows before the
        // copy; on failure they are reopened. Unlike selectNetworkDatabase, the target folder is
        // not checked for being a network location.
        try {
            // Ordner-Auswahl für Netzwerk
            JFileChooser folderChooser = new JFileChooser();
            folderChooser.setDialogTitle("Zielordner für Netzwerk-DB auswählen");
            folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            folderChooser.setCurrentDirectory(new File(System.getProperty("user.home")));

            int result = folderChooser.showOpenDialog(parentPanel);
            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }

            File targetDir = folderChooser.getSelectedFile();

            // db.path is used without the path-manager fallback that the local panel applies.
            String currentDbPath = Config.getDatabasePath();
            File currentDbFile = new File(currentDbPath);

            if (!currentDbFile.exists()) {
                JOptionPane.showMessageDialog(parentPanel, 
                    "Die aktuelle Datenbank wurde nicht gefunden:\n" + currentDbPath,
                    "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Example: folder D:\share gives D:\share\MainDatabase.mv.db.
            String targetPath = targetDir.getAbsolutePath() + File.separator + "MainDatabase.mv.db";
            File targetFile = new File(targetPath);

            if (targetFile.exists()) {
                int overwrite = JOptionPane.showConfirmDialog(parentPanel,
                    "Die Datei " + targetPath + " existiert bereits.\n\n" +
                    "Möchten Sie sie überschreiben?",
                    "Datei überschreiben", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (overwrite != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            int confirm = JOptionPane.showConfirmDialog(parentPanel,
                "Möchten Sie die lokale Datenbank kopieren?\n\n" +
                "Von: " + currentDbPath + "\n" +
                "Nach: " + targetPath + "\n\n" +
                "Die lokale Datenbank bleibt erhalten.",
                "Lokale DB kopieren", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }

            // Fortschrittsanzeige
            JProgressBar progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
            progressBar.setString("Kopiere Datenbank...");
            // The progress dialog is modal and cannot be closed by the user. setVisible at the end
            // blocks this method until a worker's invokeLater block disposes the dialog.
            JDialog progressDialog = new JDialog((Frame)SwingUtilities.getWindowAncestor(parentPanel), 
                "Kopiere Datenbank", true);
            progressDialog.setLayout(new BorderLayout());
            progressDialog.add(progressBar, BorderLayout.CENTER);
            progressDialog.setSize(400, 100);
            progressDialog.setLocationRelativeTo(parentPanel);
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            // The worker is started through invokeLater. The queued start is dispatched by the
            // modal dialog's own event loop after setVisible has been called, so the dialog is
            // open while the copy runs.
            SwingUtilities.invokeLater(() -> {
                new Thread(() -> {
                    try {
                        // 10%: Prüfe Quelldatei
                        progressBar.setValue(10);
                        progressBar.setString("Prüfe Quell-Datei...");

                        // Read and write rights are checked before any connection is closed. A
                        // failure here still reaches the catch, which reopens connections.
                        if (!currentDbFile.canRead()) {
                            throw new IOException("Keine Leserechte für die Quell-Datei");
                        }

                        // 30%: Prüfe Zielordner
                        progressBar.setValue(30);
                        progressBar.setString("Prüfe Ziel-Ordner...");

                        if (!targetDir.canWrite()) {
                            throw new IOException("Keine Schreibrechte im Zielordner");
                        }

                        // 40%: Datenbankverbindungen schließen um Lock freizugeben
                        progressBar.setValue(40);
                        progressBar.setString("Schliesse Datenbankverbindungen...");
                        
                        // Closing first releases H2's lock on the file, and the 2-second pause
                        // gives it time. A failure to close is logged and the copy is tried
                        // anyway.
                        try {
                            core.DBConnectionManager.closeAllConnections();
                            // Warte etwas mehr, damit H2 die Dateien freigeben kann
                            Thread.sleep(2000);
                            logger.logInfo("Datenbankverbindungen geschlossen, warte auf Freigabe der Dateisperren...");
                        } catch (Exception closeEx) {
                            logger.logWarning("Fehler beim Schliessen der Verbindungen: " + closeEx.getMessage());
                        }

                        // 50%: Kopiere Datenbank
                        progressBar.setValue(50);
                        progressBar.setString("Kopiere Datenbank...");

                        // A single copy with no retries, unlike the move flow. A remaining lock
                        // goes straight to the catch.
                        Files.copy(currentDbFile.toPath(), targetFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);

                        // 80%: Aktualisiere Konfiguration
                        progressBar.setValue(80);
                        progressBar.setString("Aktualisiere Konfiguration...");

                        // db.path gets the full target file, and db.shared.path gets the folder
                        // with a trailing slash. Example: D:\share gives "D:/share/".
                        Config.setValue("db.path", targetPath.replace("\\", "/"));
                        Config.setValue("db.shared.enabled", "true");
                        Config.setValue("db.shared.path", targetDir.getAbsolutePath().replace("\\", "/") + "/");

                        if (!Config.saveProperties()) {
                            throw new IOException("Fehler beim Speichern der Konfiguration");
                        }

                        // 100%: Fertig
                        progressBar.setValue(100);
                        progressBar.setString("Fertig!");

                        SwingUtilities.invokeLater(() -> {
                            progressDialog.dispose();
                            currentDbField.setText(targetPath);

                            JOptionPane.showMessageDialog(parentPanel,
                                "Datenbank erfolgreich kopiert!\n\n" +
                                "Neue Netzwerk-DB: " + targetPath + "\n\n" +
                                "Das Programm wird neu gestartet.",
                                "Erfolg", JOptionPane.INFORMATION_MESSAGE);

                            ConfigCriticalFormSupport.restartApplication();
                        });

                    } catch (Exception ex) {
                        // Reopening runs on every failure, including the rights checks that happen
                        // before the close.
                        try {
                            core.DBConnectionManager.reopenConnections();
                        } catch (Exception reopenEx) {
                            logger.logWarning("Fehler beim Wiederöffnen der Verbindungen: " + reopenEx.getMessage());
                        }
                        SwingUtilities.invokeLater(() -> {
                            progressDialog.dispose();
                            JOptionPane.showMessageDialog(parentPanel,
                                "Fehler beim Kopieren der Datenbank:\n" + ex.getMessage(),
                                "Fehler", JOptionPane.ERROR_MESSAGE);
                            logger.logError("Fehler beim Kopieren der Datenbank", ex);
                        });
                    }
                }).start();
            });

            // Blocks here while the worker runs; the method returns after the dialog is disposed.
            progressDialog.setVisible(true);

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentPanel,
                "Fehler beim Kopieren der Datenbank:\n" + ex.getMessage(),
                "Fehler", JOptionPane.ERROR_MESSAGE);
            logger.logError("Fehler beim Kopieren der Datenbank", ex);
        }
    }
    
    /**
     * Stellt die Verbindung auf lokale Datenbank um
     */
    private void switchToLocalDatabase(JPanel parentPanel, JTextField currentDbField) {
        // Copies the db.path file to the default local path plus ".mv.db". It then sets db.path to
        // that copy, turns db.shared.enabled off, empties db.shared.path, saves and restarts. The
        // network file stays in place. An existing local file is overwritten only after a yes.
        try {
            String currentDbPath = Config.getDatabasePath();
            File currentDbFile = new File(currentDbPath);
            
            if (!currentDbFile.exists()) {
                JOptionPane.showMessageDialog(parentPanel, 
                    "Die aktuelle Netzwerk-Datenbank wurde nicht gefunden:\n" + currentDbPath,
                    "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // Lokalen Pfad bestimmen
            String localDbPath = DBPathHelper.getDefaultDatabasePath() + ".mv.db";
            // This is the same local target that the combo's local switch writes when it resets
            // db.path.
            File localDbFile = new File(localDbPath);
            
            // Erstelle Verzeichnis falls nötig
            localDbFile.getParentFile().mkdirs();
            
            // Prüfe ob lokale DB bereits existiert
            if (localDbFile.exists()) {
                int overwrite = JOptionPane.showConfirmDialog(parentPanel,
                    "Die lokale Datenbank " + localDbPath + " existiert bereits.\n\n" +
                    "Möchten Sie sie überschreiben?",
                    "Datei überschreiben", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (overwrite != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            
            // Bestätigung
            int confirm = JOptionPane.showConfirmDialog(parentPanel,
                "Möchten Sie auf lokale Datenbank umstellen?\n\n" +
                "Von: " + currentDbPath + "\n" +
                "Nach: " + localDbPath + "\n\n" +
                "Die Netzwerk-Datenbank bleibt erhalten.",
                "Auf lokale DB umstellen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
            
            // Fortschrittsanzeige
            JProgressBar progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
            progressBar.setString("Kopiere Datenbank...");
            
            JDialog progressDialog = new JDialog((Frame)SwingUtilities.getWindowAncestor(parentPanel), 
                "Kopiere Datenbank", true);
            progressDialog.setLayout(new BorderLayout());
            progressDialog.add(progressBar, BorderLayout.CENTER);
            progressDialog.setSize(400, 100);
            progressDialog.setLocationRelativeTo(parentPanel);
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            
            // Kopiere in separatem Thread
            SwingUtilities.invokeLater(() -> {
                // The copy runs on its own thread; the progress dialog below blocks until this
                // thread disposes it.
                new Thread(() -> {
                    try {
                        // 10% - Prüfe Quelldatei
                        progressBar.setValue(10);
                        progressBar.setString("Prüfe Netzwerk-DB...");
                        
                        if (!currentDbFile.canRead()) {
                            throw new IOException("Keine Leserechte für die Netzwerk-Datenbank");
                        }
                        
                        // 30% - Erstelle Zielordner
                        progressBar.setValue(30);
                        progressBar.setString("Erstelle lokalen Ordner...");
                        
                        // The folder was already created before the confirmation; this repeats it
                        // in case it disappeared meanwhile.
                        if (!localDbFile.getParentFile().exists()) {
                            localDbFile.getParentFile().mkdirs();
                        }
                        
                        // 50% - Kopiere Datenbank
                        progressBar.setValue(50);
                        progressBar.setString("Kopiere Datenbank...");
                        
                        // A single copy without closing connections or retrying. Any failure shows
                        // the message and leaves the config unchanged.
                        Files.copy(currentDbFile.toPath(), localDbFile.toPath(), 
                                StandardCopyOption.REPLACE_EXISTING);
                        
                        // 80% - Aktualisiere Konfiguration
                        progressBar.setValue(80);
                        progressBar.setString("Aktualisiere Konfiguration...");
                        
                        // Written only after the copy succeeded, so a failed copy never points
                        // db.path at a partial local file.
                        Config.setValue("db.path", localDbPath.replace("\\", "/"));
                        Config.setValue("db.shared.enabled", "false");
                        Config.setValue("db.shared.path", "");
                        
                        if (!Config.saveProperties()) {
                            throw new IOException("Fehler beim Speichern der Konfiguration");
                        }
                        
                        // 100% - Fertig
                        progressBar.setValue(100);
                        progressBar.setString("Fertig!");
                        
                        SwingUtilities.invokeLater(() -> {
                            progressDialog.dispose();
                            currentDbField.setText(localDbPath);
                            
                            JOptionPane.showMessageDialog(parentPanel,
                                "Erfolgreich auf lokale Datenbank umgestellt!\n\n" +
                                "Neue lokale DB: " + localDbPath + "\n\n" +
                                "Das Programm wird neu gestartet.",
                                "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                            
                            // Automatischer Neustart
                            ConfigCriticalFormSupport.restartApplication();
                        });
                        
                    } catch (Exception ex) {
                        SwingUtilities.invokeLater(() -> {
                            progressDialog.dispose();
                            JOptionPane.showMessageDialog(parentPanel,
                                "Fehler beim Umstellen auf lokale Datenbank:\n" + ex.getMessage(),
                                "Fehler", JOptionPane.ERROR_MESSAGE);
                            logger.logError("Fehler beim Umstellen auf lokale Datenbank", ex);
                        });
                    }
                }).start();
            });
            
            // Blocks until a worker's invokeLater block disposes the progress dialog.
            progressDialog.setVisible(true);
            
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentPanel,
                "Fehler beim Umstellen auf lokale Datenbank:\n" + ex.getMessage(),
                "Fehler", JOptionPane.ERROR_MESSAGE);
            logger.logError("Fehler beim Umstellen auf lokale Datenbank", ex);
        }
    }

    /**
     * Zeigt Dialog mit Verbindungsinformationen für andere PCs
     */
    private void showConnectionInfoDialog(JPanel parentPanel) {
        // The choice is made from Config.isServerDatabase at click time, so buttons built for
        // either mode show the dialog of the current mode.
        if (Config.isServerDatabase()) {
            showMariaDbConnectionInfoDialog(parentPanel);
            return;
        }
        showH2ConnectionInfoDialog(parentPanel);
    }

    /**
     * Shows the server-database settings. A blank host, name or user is replaced by "(nicht
     * konfiguriert)". That placeholder starts with "(", which is how the URL builder below
     * recognizes it and puts in localhost or a fixed schema name. A null password becomes empty.
     * Copy and export get lambdas that run only on a click, with the same values the dialog shows.
     */
    private void showMariaDbConnectionInfoDialog(JPanel parentPanel) {
        String kind = Config.getServerDatabaseKindLabel();
        String dbTypeValue = Config.getDatabaseType();
        String host = Config.getDatabaseHost();
        if (host == null || host.isBlank()) {
            host = "(nicht konfiguriert)";
        }
        final String mariaHost = host;
        final String port = String.valueOf(Config.getDatabasePort());
        String dbName = Config.getDatabaseName();
        if (dbName == null || dbName.isBlank()) {
            dbName = "(nicht konfiguriert)";
        }
        final String mariaDbName = dbName;
        String dbUser = Config.getDatabaseUser();
        if (dbUser == null || dbUser.isBlank()) {
            dbUser = "(nicht konfiguriert)";
        }
        final String mariaDbUser = dbUser;
        String dbPassword = Config.getDatabasePassword();
        final String mariaDbPassword = dbPassword != null ? dbPassword : "";
        final boolean sslEnabled = Config.isDatabaseSslEnabled();
        String sslText = sslEnabled ? "Ja" : "Nein";
        String sslVerifyText = Config.isDatabaseSslVerifyServerCertificate() ? "Ja" : "Nein";
        // The dialect for the configured type builds the URL, including the SSL and
        // certificate-check flags shown in the rows below.
        String jdbcUrl = core.db.DatabaseDialects.relationalForType(Config.getConfiguredDatabaseType())
                .buildJdbcUrl(
                        mariaHost.startsWith("(") ? "localhost" : mariaHost,
                        Config.getDatabasePort(),
                        mariaDbName.startsWith("(") ? "cidaris" : mariaDbName,
                        sslEnabled,
                        Config.isDatabaseSslVerifyServerCertificate());

        JDialog dialog = createConnectionInfoShell(parentPanel);

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBackground(Config.getAppContentBgColor());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 25, 20, 25));
        GridBagConstraints gbc = newConnectionInfoGridConstraints();

        addConnectionInfoTitle(contentPanel, gbc,
                "Verbindungsdaten für " + kind + "-Clients (db.type=" + dbTypeValue + ")");
        gbc.gridy++;
        contentPanel.add(Box.createVerticalStrut(10), gbc);
        gbc.gridy++;

        addInfoRow(contentPanel, gbc, kind + "-Host:", mariaHost);
        gbc.gridy++;
        addInfoRow(contentPanel, gbc, "Port:", port);
        gbc.gridy++;
        addConnectionInfoHint(contentPanel, gbc,
                "<html><b style='color:#cc6600'>⚠ Port " + port
                        + " muss am " + kind + "-Server in der Firewall freigegeben sein (TCP eingehend).</b></html>");
        gbc.gridy++;
        // The localhost warning uses isLocalHostAddress, an exact comparison, so a host name that
        // merely resolves to this PC gets no warning.
        if (isLocalHostAddress(mariaHost)) {
            addConnectionInfoHint(contentPanel, gbc,
                    "<html><b style='color:#cc6600'>⚠ localhost funktioniert nur auf diesem PC. "
                            + "Clients benötigen die erreichbare Netzwerk-Adresse des " + kind + "-Servers.</b></html>");
            gbc.gridy++;
        }
        addInfoRow(contentPanel, gbc, "Datenbank:", mariaDbName);
        gbc.gridy++;
        addInfoRow(contentPanel, gbc, "SSL:", sslText);
        gbc.gridy++;
        addInfoRow(contentPanel, gbc, "Zertifikat prüfen:", sslVerifyText);
        gbc.gridy++;
        addInfoRow(contentPanel, gbc, "Datenbank-Benutzer:", mariaDbUser);
        gbc.gridy++;
        addPasswordInfoRow(contentPanel, gbc, "Datenbank-Passwort:", mariaDbPassword);
        gbc.gridy++;

        addConnectionInfoHint(contentPanel, gbc,
                "<html><span style='color:#505050;font-size:11px'>"
                        + "Kein H2-Verschlüsselungs-Key nötig — " + kind + " nutzt TLS auf Verbindungsebene (SSL-Einstellung oben).<br>"
                        + "Passwort mit dem Auge-Icon einblenden, falls Sie es auf einem weiteren PC eingeben."
                        + "</span></html>");
        gbc.gridy++;

        contentPanel.add(Box.createVerticalStrut(15), gbc);
        gbc.gridy++;
        addJdbcUrlRow(contentPanel, gbc, jdbcUrl);

        // The dialog is passed as the parent of the export, so its file chooser opens over this
        // dialog and not over the page.
        finishConnectionInfoDialog(dialog, contentPanel, parentPanel,
                () -> buildMariaDbConnectionInfoClipboardText(mariaHost, port, mariaDbName, sslText,
                        mariaDbUser, mariaDbPassword, jdbcUrl),
                () -> exportMariaDbConnectionConfig(dialog, mariaHost, port, mariaDbName,
                        mariaDbUser, mariaDbPassword, sslEnabled));
    }

    /**
     * The address comes from getLocalIPAddress, the port from h2.port (default 9092) and the user
     * from db.user (default sa). The password is db.shared.password, falling back to db.password
     * when that is empty. The key comes from H2DatabaseEncryption. A null key shows "(nicht
     * verfügbar)", and that same text is what copy and export receive.
     */
    private void showH2ConnectionInfoDialog(JPanel parentPanel) {
        String ipAddress = getLocalIPAddress();
        String port = Config.get("h2.port", "9092");
        String dbUser = Config.get("db.user", "sa");
        String sharedDbPath = Config.get("db.shared.path", "");

        String tempPassword = Config.get("db.shared.password", "");
        if (tempPassword.isEmpty()) {
            tempPassword = Config.getDatabasePassword();
        }
        final String sharedDbPassword = tempPassword;

        String encryptionKey = H2DatabaseEncryption.loadH2EncryptionKey();
        final String h2EncKey = encryptionKey != null ? encryptionKey : "(nicht verfügbar)";

        JDialog dialog = createConnectionInfoShell(parentPanel);

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBackground(Config.getAppContentBgColor());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 25, 20, 25));
        GridBagConstraints gbc = newConnectionInfoGridConstraints();

        addConnectionInfoTitle(contentPanel, gbc, "Verbindungsdaten für Netzwerk-Clients");
        gbc.gridy++;
        contentPanel.add(Box.createVerticalStrut(10), gbc);
        gbc.gridy++;

        addInfoRow(contentPanel, gbc, "IP-Adresse:", ipAddress);
        gbc.gridy++;
        addInfoRow(contentPanel, gbc, "Port:", port);
        gbc.gridy++;
        addConnectionInfoHint(contentPanel, gbc,
                "<html><b style='color:#cc6600'>⚠ Dieser Port muss in der Firewall des Server-PCs freigegeben sein (TCP eingehend).</b></html>");
        gbc.gridy++;
        addInfoRow(contentPanel, gbc, "Datenbank-Benutzer:", dbUser);
        gbc.gridy++;
        addPasswordInfoRow(contentPanel, gbc, "Datenbank-Passwort:", sharedDbPassword);
        gbc.gridy++;
        addInfoRow(contentPanel, gbc, "Verschlüsselungs-Key:", h2EncKey);
        gbc.gridy++;
        addConnectionInfoHint(contentPanel, gbc,
                "<html><b style='color:#cc6600'>⚠ Der Verschlüsselungs-Key muss auf allen Clients identisch sein!</b>"
                        + "<br><span style='color:#505050;font-size:11px'>Passwort mit dem Auge-Icon einblenden, falls Sie es auf einem weiteren PC eingeben.</span></html>");
        gbc.gridy++;

        contentPanel.add(Box.createVerticalStrut(15), gbc);
        gbc.gridy++;

        // When db.shared.path ends with "/", it holds a folder, as the network-selection flows
        // write it, so the name comes from db.path instead. Otherwise the stored value is used,
        // usually a bare name from the client save. Example: "Z:/db/" with db.path
        // "Z:/db/Main.mv.db" gives "Main".
        String dbNameForUrl = extractDatabaseName(sharedDbPath.endsWith("/")
                ? Config.getDatabasePath() : sharedDbPath);
        // Built without ;CIPHER=AES, even when a key exists, and the shown URL is what copy and
        // export receive. The client test builds its own URL with the cipher part.
        String jdbcUrl = "jdbc:h2:tcp://" + ipAddress + ":" + port + "/" + dbNameForUrl;
        addJdbcUrlRow(contentPanel, gbc, jdbcUrl);

        finishConnectionInfoDialog(dialog, contentPanel, parentPanel,
                () -> buildH2ConnectionInfoClipboardText(ipAddress, port, dbUser, sharedDbPassword,
                        h2EncKey, jdbcUrl),
                () -> exportConnectionConfig(dialog, ipAddress, port, dbUser, sharedDbPassword,
                        h2EncKey, dbNameForUrl));
    }

    /**
     * Wraps the content in a centered GridBag cell and adds the button bar. It packs the dialog so
     * its size follows the content (the shell is not resizable), places it over the owning window
     * or the panel, and shows it. The shell is application-modal, so this call returns only after
     * the dialog closes.
     */
    private void finishConnectionInfoDialog(JDialog dialog, JPanel contentPanel, JPanel parentPanel,
            Supplier<String> copyTextSupplier, Runnable exportAction) {
        JPanel centered = new JPanel(new GridBagLayout());
        centered.setBackground(Config.getAppContentBgColor());
        GridBagConstraints centerGbc = new GridBagConstraints();
        centerGbc.anchor = GridBagConstraints.CENTER;
        centerGbc.insets = new Insets(4, 8, 4, 8);
        centered.add(contentPanel, centerGbc);
        dialog.add(centered, BorderLayout.CENTER);

        dialog.add(buildConnectionInfoButtonPanel(dialog, parentPanel, copyTextSupplier, exportAction),
                BorderLayout.SOUTH);

        // pack runs before setLocationRelativeTo so the centering uses the final size.
        dialog.pack();
        java.awt.Window owner = SwingUtilities.getWindowAncestor(parentPanel);
        dialog.setLocationRelativeTo(owner != null ? owner : parentPanel);
        dialog.setVisible(true);
    }

    /**
     * The owner is the panel's window, which may be null when the panel is not displayed.
     * APPLICATION_MODAL blocks input to every other window of the program while the dialog is
     * open.
     */
    private JDialog createConnectionInfoShell(JPanel parentPanel) {
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parentPanel),
                "Verbindungsinformationen für andere PCs", java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setLayout(new BorderLayout());
        dialog.setResizable(false);
        // The program icon is set only when the shared icon has been loaded.
        if (util.UIUtils.ICON != null) {
            dialog.setIconImage(util.UIUtils.ICON.getImage());
        }
        return dialog;
    }

    /**
     * fill NONE and weightx 0 keep every component at its preferred size, so the fixed widths of
     * the rows decide the dialog width.
     */
    private GridBagConstraints newConnectionInfoGridConstraints() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 4, 6, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        return gbc;
    }

    /**
     * Sets gridy to 0 itself, so it must be the first thing added. It leaves gridy on the row
     * after the hint. The callers then add one more, which leaves an empty grid row that
     * GridBagLayout gives zero height.
     */
    private void addConnectionInfoTitle(JPanel contentPanel, GridBagConstraints gbc, String title) {
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(Config.getAppFontH4());
        titleLabel.setForeground(Config.getAppTextColor());
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        contentPanel.add(titleLabel, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        JLabel hinweisLabel = new JLabel("<html><body style='width:380px'>"
                + "Diese Daten werden auf anderen PCs benötigt, um sich mit dieser Datenbank zu verbinden:"
                + "</body></html>");
        hinweisLabel.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12f));
        hinweisLabel.setForeground(new Color(100, 100, 100));
        gbc.gridwidth = 2;
        contentPanel.add(hinweisLabel, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;
    }

    /** Hinweise in kompaktem Dialog mit Zeilenumbruch darstellen (wie JDBC-URL, nicht in einer langen Zeile). */
    private void addConnectionInfoHint(JPanel contentPanel, GridBagConstraints gbc, String html) {
        // Wraps the text in a 380-pixel body only when it starts with <html> (case-sensitive
        // check) and has no "width:" yet, so hints with their own width stay as they are. Example:
        // "<html><b>x</b></html>" becomes "<html><body
        // style='width:380px'><b>x</b></body></html>". Unlike addJdbcUrlRow, it does not advance
        // gridy.
        String wrapped = html;
        if (html != null && html.startsWith("<html>") && !html.contains("width:")) {
            wrapped = html.replaceFirst("(?i)<html>", "<html><body style='width:380px'>")
                    .replaceFirst("(?i)</html>", "</body></html>");
        }
        JLabel hint = new JLabel(wrapped);
        hint.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        contentPanel.add(hint, gbc);
        gbc.gridwidth = 1;
    }

    /**
     * Adds a label row and a wrapping, read-only text area, and advances gridy past both.
     */
    private void addJdbcUrlRow(JPanel contentPanel, GridBagConstraints gbc, String jdbcUrl) {
        JLabel jdbcLabel = new JLabel("JDBC-URL:");
        jdbcLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        contentPanel.add(jdbcLabel, gbc);
        gbc.gridy++;

        // Mehrzeilig umbrechen statt horizontal scrollen
        JTextArea jdbcField = new JTextArea(jdbcUrl);
        jdbcField.setEditable(false);
        jdbcField.setLineWrap(true);
        jdbcField.setWrapStyleWord(true);
        jdbcField.setFont(Config.getAppTextFont());
        jdbcField.setBackground(new Color(245, 245, 245));
        jdbcField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(192, 192, 192)),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)));
        jdbcField.setRows(3);
        // The area is fixed at 492 by 72 with three rows, so a long URL wraps inside it instead of
        // widening the non-resizable dialog.
        Dimension jdbcSize = new Dimension(492, 72);
        jdbcField.setPreferredSize(jdbcSize);
        jdbcField.setMaximumSize(jdbcSize);
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        contentPanel.add(jdbcField, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;
    }

    /**
     * The copy button asks for confirmation first. The supplier runs only after yes, so the text
     * with the password is built only then. Export runs the given action directly. The buttons
     * appear in the order export, copy, close.
     */
    private JPanel buildConnectionInfoButtonPanel(JDialog dialog, JPanel parentPanel,
            Supplier<String> copyTextSupplier, Runnable exportAction) {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttonPanel.setBackground(Config.getAppContentBgColor());
        buttonPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));

        JButton copyButton = UIUtils.createStandardAdminButton("In Zwischenablage kopieren", 200);
        copyButton.setToolTipText("Kopiert Host, Port, Benutzer und Passwort (Klartext) — Zwischenablage danach leeren");
        copyButton.addActionListener(e -> {
            int confirm = JOptionPane.showConfirmDialog(dialog,
                    "Die Zwischenablage enthält danach auch das Datenbank-Passwort im Klartext.\n"
                            + "Nur auf vertrauenswürdigen PCs nutzen und die Zwischenablage danach leeren.\n\n"
                            + "Jetzt kopieren?",
                    "Passwort in Zwischenablage", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
            // The clipboard gets the text with no owner (null), so no callback runs when other
            // content replaces it later.
            StringSelection selection = new StringSelection(copyTextSupplier.get());
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
            JOptionPane.showMessageDialog(dialog, "Verbindungsinformationen wurden in die Zwischenablage kopiert.",
                    "Kopiert", JOptionPane.INFORMATION_MESSAGE);
        });

        JButton exportButton = UIUtils.createStandardAdminButton("Als Datei exportieren", 160);
        exportButton.addActionListener(e -> exportAction.run());

        JButton closeButton = UIUtils.createCloseButton("Schliessen", 100);
        closeButton.addActionListener(e -> dialog.dispose());

        buttonPanel.add(exportButton);
        buttonPanel.add(copyButton);
        buttonPanel.add(closeButton);
        return buttonPanel;
    }

    /**
     * One labelled line per value. An empty password prints "(kein Passwort)", while the key is
     * printed as given, including the placeholder text when no key was loaded.
     */
    private static String buildH2ConnectionInfoClipboardText(String ipAddress, String port, String dbUser,
            String sharedDbPassword, String h2EncKey, String jdbcUrl) {
        StringBuilder info = new StringBuilder();
        info.append("=== Verbindungsinformationen (H2) ===\n");
        info.append("IP-Adresse: ").append(ipAddress).append("\n");
        info.append("Port: ").append(port).append("\n");
        info.append("DB-Benutzer: ").append(dbUser).append("\n");
        info.append("DB-Passwort: ").append(sharedDbPassword.isEmpty() ? "(kein Passwort)" : sharedDbPassword).append("\n");
        info.append("Verschlüsselungs-Key: ").append(h2EncKey).append("\n");
        info.append("JDBC-URL: ").append(jdbcUrl).append("\n");
        return info.toString();
    }

    /**
     * The kind, the type and the certificate-check flag are read from Config again at copy time;
     * the other values come from the dialog.
     */
    private static String buildMariaDbConnectionInfoClipboardText(String host, String port, String dbName,
            String sslText, String dbUser, String dbPassword, String jdbcUrl) {
        String kind = Config.getServerDatabaseKindLabel();
        String dbType = Config.getDatabaseType();
        StringBuilder info = new StringBuilder();
        info.append("=== Verbindungsinformationen (").append(kind).append(", db.type=").append(dbType).append(") ===\n");
        info.append(kind).append("-Host: ").append(host).append("\n");
        info.append("Port: ").append(port).append("\n");
        info.append("Datenbank: ").append(dbName).append("\n");
        info.append("SSL: ").append(sslText).append("\n");
        info.append("Zertifikat prüfen: ").append(Config.isDatabaseSslVerifyServerCertificate() ? "Ja" : "Nein").append("\n");
        info.append("DB-Benutzer: ").append(dbUser).append("\n");
        info.append("DB-Passwort: ").append(dbPassword.isEmpty() ? "(kein Passwort)" : dbPassword).append("\n");
        info.append("JDBC-URL: ").append(jdbcUrl).append("\n");
        return info.toString();
    }

    private static boolean isLocalHostAddress(String host) {
        if (host == null) {
            return false;
        }
        String normalized = host.trim().toLowerCase();
        return "localhost".equals(normalized) || "127.0.0.1".equals(normalized)
                || "::1".equals(normalized);
    }

    /**
     * Fügt eine Info-Zeile mit Label und nicht editierbarem Textfeld hinzu.
     */
    private void addInfoRow(JPanel panel, GridBagConstraints gbc, String label, String value) {
        // A bold label fixed at 160 pixels wide, and a read-only text field with equal preferred,
        // minimum and maximum size (320 by 28), so the value column never shrinks or grows. A null
        // value becomes empty. gridy is left to the caller.
        JLabel labelComp = new JLabel(label);
        labelComp.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
        labelComp.setPreferredSize(new Dimension(CONNECTION_INFO_LABEL_WIDTH, 25));
        gbc.gridx = 0;
        panel.add(labelComp, gbc);

        JTextField valueField = new JTextField(value != null ? value : "");
        valueField.setEditable(false);
        valueField.setFont(Config.getAppTextFont());
        valueField.setBackground(new Color(245, 245, 245));
        Dimension valueSize = new Dimension(CONNECTION_INFO_VALUE_WIDTH, 28);
        valueField.setPreferredSize(valueSize);
        valueField.setMinimumSize(valueSize);
        valueField.setMaximumSize(valueSize);
        gbc.gridx = 1;
        panel.add(valueField, gbc);
    }

    /**
     * Passwort standardmäßig verborgen, mit Auge-Icon zum Ein-/Ausblenden.
     */
    private void addPasswordInfoRow(JPanel panel, GridBagConstraints gbc, String label, String password) {
        // Same sizes as the plain row, so the columns align. The field is read-only and starts
        // hidden; a null password becomes empty.
        JLabel labelComp = new JLabel(label);
        labelComp.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
        labelComp.setPreferredSize(new Dimension(CONNECTION_INFO_LABEL_WIDTH, 25));
        gbc.gridx = 0;
        panel.add(labelComp, gbc);

        String value = password != null ? password : "";
        PasswordFieldWithToggle passwordField = new PasswordFieldWithToggle(20, value);
        passwordField.setEditable(false);
        passwordField.setToolTipText("Auge-Icon: Passwort ein-/ausblenden");
        Dimension valueSize = new Dimension(CONNECTION_INFO_VALUE_WIDTH, 28);
        passwordField.setPreferredSize(valueSize);
        passwordField.setMinimumSize(valueSize);
        passwordField.setMaximumSize(valueSize);
        gbc.gridx = 1;
        panel.add(passwordField, gbc);
    }

    /**
     * Exportiert die Verbindungskonfiguration in eine XML-Datei fuer Netzwerk-Clients.
     */
    private void exportConnectionConfig(Component parent, String ip, String port,
            String dbUser, String dbPassword, String encryptionKey, String dbName) {
        // Writes a version 2.0 XML file with ip, port, dbUser, dbPassword, dbName and
        // encryptionKey, each with escaped text. The password and the key are stored as plain
        // text. importConnectionConfig reads these same element names. Write errors show a message
        // and nothing else.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Verbindungskonfiguration exportieren");
        fileChooser.setSelectedFile(new File("cidaris_connection.xml"));
        fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Cidaris Verbindungsdatei (*.xml)", "xml"));

        if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // ".xml" is appended when the name lacks it, checked in any letter case. Example:
            // "conn" becomes "conn.xml", while "conn.XML" is kept.
            if (!file.getName().toLowerCase().endsWith(".xml")) {
                file = new File(file.getAbsolutePath() + ".xml");
            }
            try {
                // A new formatter per call, using the default time zone, for the created
                // attribute.
                String created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
                StringBuilder xml = new StringBuilder();
                xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                xml.append("<cidaris-connection version=\"2.0\" created=\"").append(escapeXmlAttr(created)).append("\">\n");
                xml.append("  <ip>").append(escapeXmlText(ip)).append("</ip>\n");
                xml.append("  <port>").append(escapeXmlText(port)).append("</port>\n");
                xml.append("  <dbUser>").append(escapeXmlText(dbUser != null ? dbUser : "")).append("</dbUser>\n");
                xml.append("  <dbPassword>").append(escapeXmlText(dbPassword != null ? dbPassword : "")).append("</dbPassword>\n");
                xml.append("  <dbName>").append(escapeXmlText(dbName != null ? dbName : "")).append("</dbName>\n");
                xml.append("  <encryptionKey>").append(escapeXmlText(encryptionKey != null ? encryptionKey : "")).append("</encryptionKey>\n");
                xml.append("</cidaris-connection>");

                // Written as UTF-8, matching the encoding in the XML declaration. An existing file
                // is overwritten.
                try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
                    writer.print(xml.toString());
                }

                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(parent),
                        "Verbindungskonfiguration exportiert nach:\n" + file.getAbsolutePath() +
                        "\n\nDiese Datei auf den Client-PCs importieren.\n\n" +
                        "Hinweis: Die Datei enthält sensible Daten – nur an sicheren Orten speichern und transportieren " +
                        "(z. B. verschlüsseltes USB-Medium oder geschützter Netzwerkpfad).",
                        "Export erfolgreich", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(parent),
                        "Fehler beim Exportieren:\n" + ex.getMessage(),
                        "Export fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Version 2.1 adds a dbType attribute. It writes host instead of ip, sslEnabled as true or
     * false, and no encryption key. The proposed file name contains the db type. The same
     * append-.xml and UTF-8 rules apply as in exportConnectionConfig.
     */
    private void exportMariaDbConnectionConfig(Component parent, String host, String port,
            String dbName, String dbUser, String dbPassword, boolean sslEnabled) {
        String kind = Config.getServerDatabaseKindLabel();
        String dbType = Config.getDatabaseType();
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle(kind + "-Verbindungskonfiguration exportieren");
        fileChooser.setSelectedFile(new File("cidaris_" + dbType + "_connection.xml"));
        fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Cidaris Verbindungsdatei (*.xml)", "xml"));

        if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            if (!file.getName().toLowerCase().endsWith(".xml")) {
                file = new File(file.getAbsolutePath() + ".xml");
            }
            try {
                String created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
                StringBuilder xml = new StringBuilder();
                xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                // The type goes into an attribute, so it uses the attribute escaping, which also
                // covers quotes.
                xml.append("<cidaris-connection version=\"2.1\" dbType=\"")
                        .append(escapeXmlAttr(dbType)).append("\" created=\"")
                        .append(escapeXmlAttr(created)).append("\">\n");
                xml.append("  <host>").append(escapeXmlText(host)).append("</host>\n");
                xml.append("  <port>").append(escapeXmlText(port)).append("</port>\n");
                xml.append("  <dbName>").append(escapeXmlText(dbName != null ? dbName : "")).append("</dbName>\n");
                xml.append("  <dbUser>").append(escapeXmlText(dbUser != null ? dbUser : "")).append("</dbUser>\n");
                xml.append("  <dbPassword>").append(escapeXmlText(dbPassword != null ? dbPassword : "")).append("</dbPassword>\n");
                xml.append("  <sslEnabled>").append(sslEnabled).append("</sslEnabled>\n");
                xml.append("</cidaris-connection>");

                try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
                    writer.print(xml.toString());
                }

                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(parent),
                        kind + "-Verbindungskonfiguration exportiert nach:\n" + file.getAbsolutePath() +
                        "\n\nAuf Client-PCs unter Kritische Einstellungen → Datenbank › Mit bestehender Server-Datenbank verbinden "
                        + "die XML importieren (oder Verbindungsdaten manuell übernehmen).\n\n"
                        + "Hinweis: Die Datei enthält sensible Daten – sicher aufbewahren und transportieren.",
                        "Export erfolgreich", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(parent),
                        "Fehler beim Exportieren:\n" + ex.getMessage(),
                        "Export fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private String escapeXmlAttr(String value) {
        if (value == null) {
            return "";
        }
        // & must be replaced first. Otherwise the &lt; produced by a later step would turn into
        // &amp;lt;. Example: a&<b becomes a&amp;&lt;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("'", "&apos;");
    }

    /**
     * Element text needs only &, < and >, with & replaced first for the same reason as in
     * escapeXmlAttr. Quotes pass through unchanged; unescapeXmlText still decodes &quot; and
     * &apos;, so values from either escaper come back unchanged.
     */
    private String escapeXmlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Importiert Verbindungsinformationen aus einer Datei fuer Netzwerk-Clients.
     */
    private boolean importConnectionConfig(Component parent, JTextField hostField,
            JTextField portField, JTextField dbNameField, JTextField dbUserField,
            PasswordFieldWithToggle sharedPwdField, JTextField encKeyField) {
        // Reads the whole file as UTF-8 and requires the root element that both export methods
        // write. It then fills the six client fields. Missing elements give an empty host, port
        // 9092, an empty name, user sa, an empty password and an empty key. Nothing is saved here.
        // It returns true after filling the fields, and false on cancel or error.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Verbindungskonfiguration importieren");
        fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Cidaris Verbindungsdatei (*.xml)", "xml"));

        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            try {
                String content;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new java.io.FileInputStream(file), "UTF-8"))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    content = sb.toString();
                }
                // A substring check on the root tag. Any file containing it passes, and the
                // elements are then looked up one by one.
                if (!content.contains("<cidaris-connection")) {
                    throw new Exception("Keine gültige Cidaris-XML-Verbindungsdatei.");
                }

                String ip = extractXmlElement(content, "ip");
                String port = extractXmlElement(content, "port");
                String dbUser = extractXmlElement(content, "dbUser");
                String dbPassword = extractXmlElement(content, "dbPassword");
                String dbName = extractXmlElement(content, "dbName");
                String encKey = extractXmlElement(content, "encryptionKey");

                // Only the element names of the H2 export are read. Other elements, such as host
                // or sslEnabled, are ignored.
                hostField.setText(ip != null ? ip : "");
                portField.setText(port != null ? port : "9092");
                dbNameField.setText(dbName != null ? dbName : "");
                dbUserField.setText(dbUser != null ? dbUser : "sa");
                sharedPwdField.setText(dbPassword != null ? dbPassword : "");
                encKeyField.setText(encKey != null ? encKey : "");

                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(parent),
                        "Verbindungskonfiguration importiert!\n\n" +
                        "Server: " + ip + ":" + port + "\n" +
                        "Datenbank: " + dbName + "\n\n" +
                        "Bitte 'Speichern' klicken, um die Konfiguration zu übernehmen.",
                        "Import erfolgreich", JOptionPane.INFORMATION_MESSAGE);
                // The fields now hold unsaved values. The page's save button must run for them to
                // reach Config.
                return true;
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(parent),
                        "Fehler beim Importieren:\n" + ex.getMessage(),
                        "Import fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
            }
        }
        return false;
    }

    /**
     * Finds the first exact open tag, without attributes, and the first matching close tag after
     * it. It returns the trimmed, unescaped text between them, or null when either tag is absent.
     * Example: "<port> 9092 </port>" gives "9092", while <port a="1"> is not found.
     */
    private String extractXmlElement(String xml, String tagName) {
        String openTag = "<" + tagName + ">";
        String closeTag = "</" + tagName + ">";
        int start = xml.indexOf(openTag);
        if (start < 0) {
            return null;
        }
        start += openTag.length();
        int end = xml.indexOf(closeTag, start);
        if (end < 0) {
            return null;
        }
        String content = xml.substring(start, end).trim();
        return unescapeXmlText(content);
    }

    private String unescapeXmlText(String value) {
        if (value == null) {
            return "";
        }
        // &amp; is decoded after &lt; and &gt;, so the escaped text &amp;lt; becomes &lt; and not
        // <.
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
                .replace("&quot;", "\"").replace("&apos;", "'");
    }

    /**
     * Ermittelt die lokale IP-Adresse (nicht loopback)
     * Bevorzugt echte Netzwerk-Adapter gegenüber virtuellen Adaptern (VMware, VirtualBox, Docker, VPN etc.)
     */
    private String getLocalIPAddress() {
        // Order of preference: the first non-virtual 192.168.* address is returned at once.
        // Otherwise the first non-virtual 10.* or 172.* address wins. Otherwise the first virtual
        // address with one of these prefixes is used, then the local host address. Any exception
        // gives "Nicht ermittelbar", which then shows up in the dialog and in the URL. Example: a
        // virtual 192.168.* seen first becomes the fallback, and a later real 10.* becomes the
        // result.
        try {
            String bestIP = null;
            String fallbackIP = null;
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                // Loopback und inaktive Interfaces ignorieren
                if (iface.isLoopback() || !iface.isUp()) continue;
                
                // Erkenne virtuelle Adapter anhand des Namens
                String ifaceName = iface.getName().toLowerCase();
                String displayName = iface.getDisplayName() != null ? iface.getDisplayName().toLowerCase() : "";
                // Virtual adapters are recognized by substrings anywhere in the name or display
                // name. A short part such as "tun", "tap" or "br-" also matches longer names that
                // merely contain it.
                boolean isVirtual = ifaceName.contains("vmnet") || ifaceName.contains("vmware") ||
                                   ifaceName.contains("virtualbox") || ifaceName.contains("vbox") ||
                                   ifaceName.contains("docker") || ifaceName.contains("veth") ||
                                   ifaceName.contains("virbr") || ifaceName.contains("br-") ||
                                   ifaceName.contains("vpn") || ifaceName.contains("tun") ||
                                   ifaceName.contains("tap") || ifaceName.contains("wsl") ||
                                   ifaceName.contains("hyper-v") || ifaceName.contains("loopback") ||
                                   displayName.contains("virtual") || displayName.contains("vmware") ||
                                   displayName.contains("virtualbox") || displayName.contains("hyper-v") ||
                                   displayName.contains("vpn") || displayName.contains("tunnel");
                
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    // Nur IPv4 Adressen
                    if (addr instanceof Inet4Address) {
                        String ip = addr.getHostAddress();
                        
                        // Prüfe auf private IP-Bereiche (192.168.x.x, 10.x.x.x, 172.x.x.x)
                        // Private IPs sind auch bei VMware/VirtualBox vorhanden!
                        boolean isPrivate = ip.startsWith("192.168.") ||
                                          ip.startsWith("10.") ||
                                          ip.startsWith("172.");
                        
                        // Only the three prefixes count. Any IPv4 address starting with "172."
                        // passes this test, and addresses without one of these prefixes are never
                        // chosen in the loop.
                        if (isPrivate) {
                            // Bevorzugte IP: 192.168.x.x (typisches Heimnetzwerk)
                            if (ip.startsWith("192.168.")) {
                                if (!isVirtual) {
                                    // 192.168.x.x + NICHT virtuell = beste Wahl!
                                    return ip;
                                }
                                // 192.168.x.x + virtuell = erstes als Fallback
                                if (fallbackIP == null) fallbackIP = ip;
                            } 
                            // Als Alternative: 10.x.x.x oder 172.x.x.x
                            else {
                                // A non-virtual 10.* or 172.* address seen after bestIP is set
                                // falls to the else-if and can still become the fallback if none
                                // is set yet.
                                if (!isVirtual && bestIP == null) {
                                    bestIP = ip;
                                } else if ((ip.startsWith("10.") || ip.startsWith("172.")) && fallbackIP == null) {
                                    fallbackIP = ip;
                                }
                            }
                        }
                    }
                }
            }
            // Keine ideale IP gefunden - beste alternative zurückgeben
            if (bestIP != null) return bestIP;
            if (fallbackIP != null) return fallbackIP;
            
            // Als letzter Fallback: Adresse des lokalen Hosts
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            // The text goes straight into the dialog, the JDBC URL, the clipboard and the export
            // file in place of an address.
            return "Nicht ermittelbar";
        }
    }
}
