/*
 * Presents a modal window whose text area shows the results of database checks and repairs, all
 * run through one DatabaseAdminService instance. The constructor lays out a header, the output
 * area and a button row, then immediately starts a diagnostic. Each later action writes its result
 * into the same text area and replaces the previous text, except when a permission repair fails:
 * then the error is appended. The permission-repair button starts disabled, and only runDiagnostic
 * can turn it on, for a file database whose report mentions a read-only or non-writable file.
 * Every service call runs on the Swing event thread, so the window cannot react to input while a
 * call is in progress.
 */
package gui.dialog;

import core.Config;
import core.DatabasePathManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import service.DatabaseAdminService;

import util.UIUtils;

/**
 * Dialog für Datenbank-Diagnose und -Reparatur.
 * Zeigt detaillierte Informationen über Datenbankprobleme und bietet Lösungsansätze.
 */
public class DatabaseDiagnosticDialog extends JDialog {
    
    /**
     * One service instance per dialog, shared by the diagnostic, repair, cache and disconnect
     * actions, so every button acts through the same object.
     */
    private final DatabaseAdminService databaseAdminService = new DatabaseAdminService();
    /**
     * Single output sink for every action; the user cannot edit it, and each result replaces it
     * wholesale, so earlier reports are not kept.
     */
    private JTextArea diagnosticOutput;
    private JButton btnRefresh;
    private JButton btnClose;
    /**
     * Its enabled state is owned by runDiagnostic, which switches it on only after a diagnostic
     * finds a write-permission problem on a file database.
     */
    private JButton btnFixPermissions;
    
    /**
     * Builds the layout in BorderLayout regions (header north, scrollable output center, buttons
     * south) and, as the last step, starts the first diagnostic so the window opens with a report
     * instead of an empty area. The parent is both the modal owner and the reference for
     * centering; setLocationRelativeTo centers on the screen when it is null.
     */
    public DatabaseDiagnosticDialog(JFrame parent) {
        super(parent, "Datenbank-Diagnose", true);
        setSize(700, 500);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());
        getContentPane().setBackground(Config.getAppContentBgColor());
        
        // Header mit Titel und Info
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBorder(new EmptyBorder(10, 15, 10, 15));
        headerPanel.setBackground(Config.getAppContentBgColor());
        
        JLabel titleLabel = new JLabel("Datenbank-Diagnose");
        // Derives a 16-point bold variant from the configured header font, keeping its family.
        titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 16f));
        titleLabel.setForeground(Config.getAppTextColor());
        headerPanel.add(titleLabel, BorderLayout.WEST);
        
        JLabel infoLabel = new JLabel("Identifiziert und löst Datenbankprobleme");
        infoLabel.setFont(Config.getAppTextFont());
        infoLabel.setForeground(Color.GRAY);
        headerPanel.add(infoLabel, BorderLayout.EAST);
        
        add(headerPanel, BorderLayout.NORTH);
        
        // Hauptinhalt mit ScrollPane
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(10, 15, 10, 15));
        contentPanel.setBackground(Config.getAppContentBgColor());
        
        // Diagnose-Ausgabe
        diagnosticOutput = new JTextArea();
        diagnosticOutput.setEditable(false);
        diagnosticOutput.setFont(Config.getAppTextFont());
        diagnosticOutput.setBackground(Color.WHITE);
        diagnosticOutput.setForeground(Config.getAppTextColor());
        diagnosticOutput.setMargin(new Insets(8, 8, 8, 8));
        
        JScrollPane scrollPane = new JScrollPane(diagnosticOutput);
        // This is only a preferred size; inside the fixed 700x500 window the center region gets
        // whatever space the header and button rows leave.
        scrollPane.setPreferredSize(new Dimension(650, 350));
        scrollPane.setBorder(BorderFactory.createLineBorder(new Color(192, 192, 192)));
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        
        add(contentPanel, BorderLayout.CENTER);
        
        // Button-Panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 24, 0));
        // Right-aligned row with 24-pixel gaps between buttons; the larger bottom padding of 15
        // keeps the buttons off the window edge.
        buttonPanel.setBorder(new EmptyBorder(10, 15, 15, 15));
        buttonPanel.setBackground(Config.getAppContentBgColor());
        
        // Re-runs the same check the constructor starts; runDiagnostic disables this button until
        // the result is shown.
        btnRefresh = UIUtils.createStandardAdminButton("Diagnose ausführen", 180);
        btnRefresh.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                runDiagnostic();
            }
        });
        
        btnFixPermissions = UIUtils.createStandardAdminButton("Berechtigungen reparieren", 220);
        // For a server database the button gets a tooltip naming the configured server kind; the
        // tooltip is set once here and is not removed later.
        if (Config.isServerDatabase()) {
            btnFixPermissions.setEnabled(false);
            btnFixPermissions.setToolTipText("Nur für H2-Dateidatenbanken — bei " + Config.getServerDatabaseKindLabel() + " nicht anwendbar");
        }
        btnFixPermissions.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fixPermissions();
            }
        });
        // This disable applies in every case, so the button always starts off; only the outcome of
        // runDiagnostic decides whether it becomes usable.
        btnFixPermissions.setEnabled(false); // Standardmäßig deaktiviert
        
        btnClose = UIUtils.createStandardAdminButton("Schliessen", 150);
        UIUtils.applyCloseIcon(btnClose); // Icon hinzufügen
        // Closing disposes the dialog, which ends the modal wait in showDialog.
        btnClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        
        buttonPanel.add(btnRefresh);
        buttonPanel.add(btnFixPermissions);
        buttonPanel.add(btnClose);
        // Buttons appear left to right in this order. The first diagnostic is started only after
        // this point because runDiagnostic touches btnRefresh and btnFixPermissions, which must
        // already exist.
        add(buttonPanel, BorderLayout.SOUTH);
        
        // Initial-Diagnose ausführen
        runDiagnostic();
    }
    
    /**
     * Führt die Datenbank-Diagnose aus und aktualisiert die Anzeige.
     */
    private void runDiagnostic() {
        // Shown at once as feedback; the report or the error text later replaces it entirely.
        diagnosticOutput.setText("Führe Datenbank-Diagnose aus...\n\n");
        // Disabling refresh keeps a second click from queuing another check while this one waits
        // in the event queue; the finally block re-enables it.
        btnRefresh.setEnabled(false);
        
        // Diagnose später auf dem Event-Dispatch-Thread ausführen, damit der Hinweistext zuerst erscheint
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // The call blocks the event thread until it returns, and its text becomes the
                    // whole output.
                    String result = databaseAdminService.testDatabaseConnection();
                    diagnosticOutput.setText(result);
                    
                    // Prüfe, ob Berechtigungsprobleme vorliegen (nur bei Datei-DB)
                    if (!Config.isServerDatabase()
                            && (result.contains("schreibgeschützt") || result.contains("nicht beschreibbar"))) {
                        // Enabling rests on plain substring matches in the report: for a file
                        // database, either German phrase for read-only or not writable unlocks the
                        // repair. Anything else, and any server database, locks it.
                        btnFixPermissions.setEnabled(true);
                    } else {
                        btnFixPermissions.setEnabled(false);
                    }
                    
                } catch (Exception e) {
                    // On failure only the exception message is shown, and the repair button keeps
                    // the state the previous diagnostic gave it; a null message prints as the word
                    // null.
                    diagnosticOutput.setText("Fehler bei der Diagnose:\n" + e.getMessage());
                } finally {
                    // Runs on success and failure alike, so refresh is always usable again once
                    // the queued check ends.
                    btnRefresh.setEnabled(true);
                }
            }
        });
    }
    
    /**
     * Versucht, die Datenbankberechtigungen zu reparieren.
     */
    private void fixPermissions() {
        // Nothing happens unless the user confirms; closing the prompt or choosing No returns
        // without touching the database.
        int choice = JOptionPane.showConfirmDialog(
            UIUtils.dialogParent(this),
            "Möchten Sie versuchen, die Datenbankberechtigungen zu reparieren?\n\n" +
            "Dies wird:\n" +
            "• Die Datenbankverbindung schliessen\n" +
            "• Die Dateiberechtigungen prüfen\n" +
            "• Einen Neustart der Anwendung empfehlen\n\n" +
            "WARNUNG: Stellen Sie sicher, dass keine anderen Programme die Datenbank verwenden!",
            "Berechtigungen reparieren",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );
        
        if (choice == JOptionPane.YES_OPTION) {
            // Connections are closed before the file is inspected, and this method does not
            // reconnect, which is why the report ends by recommending a restart. Any exception
            // from disconnect or from later steps lands in the catch below.
            try {
                // Trenne alle Datenbankverbindungen
                databaseAdminService.disconnect();
                
                // Prüfe und repariere Datenbankdatei-Berechtigungen
                String dbPath = DatabasePathManager.getCurrentDatabasePath();
                // The path from DatabasePathManager is used as given; File resolves a relative
                // path against the process working directory.
                File dbFile = new File(dbPath);
                
                StringBuilder result = new StringBuilder();
                result.append("=== Berechtigungsreparatur ===\n\n");
                
                // A missing file skips every permission check and the completion message; only a
                // short not-found report is shown.
                if (dbFile.exists()) {
                    result.append("✅ Datenbankdatei gefunden\n");
                    result.append("   Pfad: ").append(dbPath).append("\n\n");
                    
                    // Prüfe Berechtigungen
                    result.append("Aktuelle Berechtigungen:\n");
                    result.append("   Lesbar: ").append(dbFile.canRead() ? "✅" : "❌").append("\n");
                    result.append("   Beschreibbar: ").append(dbFile.canWrite() ? "✅" : "❌").append("\n");
                    // Read, write and execute are each shown as a check or cross symbol, taken
                    // from the File checks at this moment.
                    result.append("   Ausführbar: ").append(dbFile.canExecute() ? "✅" : "❌").append("\n\n");
                    
                    // Versuche Berechtigungen zu reparieren
                    if (!dbFile.canWrite()) {
                        // Only attempted when the file is not writable. Passing true for
                        // ownerOnly requests write access for the file owner only. The call
                        // returns false if the permission could not be changed.
                        boolean success = dbFile.setWritable(true, true);
                        // When the file was already writable, no line is added here, so the report
                        // goes straight from the permission list to the directory section.
                        if (success) {
                            result.append("✅ Schreibberechtigung erfolgreich gesetzt\n");
                        } else {
                            result.append("❌ Konnte Schreibberechtigung nicht setzen\n");
                            result.append("   Möglicherweise Administratorrechte erforderlich\n");
                        }
                    }
                    
                    // Prüfe Verzeichnisberechtigungen
                    File parentDir = dbFile.getParentFile();
                    // getParentFile is null when the path has no directory part, for example a
                    // bare name such as data.db; the directory section is then left out. The
                    // directory is only reported, never changed.
                    if (parentDir != null) {
                        result.append("\nVerzeichnisberechtigungen:\n");
                        result.append("   Verzeichnis: ").append(parentDir.getAbsolutePath()).append("\n");
                        result.append("   Lesbar: ").append(parentDir.canRead() ? "✅" : "❌").append("\n");
                        result.append("   Beschreibbar: ").append(parentDir.canWrite() ? "✅" : "❌").append("\n");
                        result.append("   Ausführbar: ").append(parentDir.canExecute() ? "✅" : "❌").append("\n");
                    }
                    
                    result.append("\n💡 Empfehlungen:\n");
                    result.append("• Starten Sie die Anwendung neu\n");
                    result.append("• Schliessen Sie alle anderen Programme, die die Datenbank verwenden\n");
                    result.append("• Führen Sie die Anwendung als Administrator aus (falls nötig)\n");
                    result.append("• Prüfen Sie, ob Antivirensoftware die Datei blockiert\n");
                    
                    // Replaces the earlier output with the repair report before the modal info box
                    // opens, so the report is visible behind it. The completion message follows
                    // whenever the file exists, whether or not setWritable succeeded.
                    diagnosticOutput.setText(result.toString());
                    
                    // Zeige Erfolgsmeldung
                    JOptionPane.showMessageDialog(
                        UIUtils.dialogParent(this),
                        "Berechtigungsreparatur abgeschlossen.\n\nBitte starten Sie die Anwendung neu, um die Änderungen zu übernehmen.",
                        "Reparatur abgeschlossen",
                        JOptionPane.INFORMATION_MESSAGE
                    );
                    
                } else {
                    result.append("❌ Datenbankdatei existiert nicht!\n");
                    result.append("   Pfad: ").append(dbPath).append("\n\n");
                    diagnosticOutput.setText(result.toString());
                }
                
            } catch (Exception e) {
                // Unlike the other paths, this appends: the output keeps the last report, followed
                // by the error, and the same message also appears in an error box.
                diagnosticOutput.append("\n❌ Fehler bei der Berechtigungsreparatur:\n" + e.getMessage());
                JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    "Fehler bei der Berechtigungsreparatur:\n" + e.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE
                );
            }
        }
    }
    
    /**
     * Zeigt den Diagnose-Dialog an.
     * 
     * @param parent Das übergeordnete Fenster
     */
    public static void showDialog(JFrame parent) {
        // Because the dialog is modal, setVisible on the next line blocks, and showDialog returns
        // only once the user closes the dialog.
        DatabaseDiagnosticDialog dialog = new DatabaseDiagnosticDialog(parent);
        dialog.setVisible(true);
    }
    
    /**
     * Builds a centered row of four plain JButtons with emoji labels, 14-point fonts and the
     * configured button and text colors, each wired to one of the actions below or to dispose.
     * This row is separate from the button row the constructor builds.
     */
    private JPanel createActionButtonsPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        panel.setBackground(Config.getAppContentBgColor());
        
        JButton testButton = new JButton("🔍 Verbindung testen");
        JButton repairButton = new JButton("🔧 Automatisch reparieren");
        JButton clearCacheButton = new JButton("🗑️ Cache leeren & neu verbinden");
        JButton closeButton = new JButton("❌ Schliessen");
        
        // Button-Styling
        testButton.setFont(testButton.getFont().deriveFont(Font.PLAIN, 14f));
        repairButton.setFont(repairButton.getFont().deriveFont(Font.PLAIN, 14f));
        clearCacheButton.setFont(clearCacheButton.getFont().deriveFont(Font.PLAIN, 14f));
        closeButton.setFont(closeButton.getFont().deriveFont(Font.PLAIN, 14f));
        
        testButton.setBackground(Config.getAppButtonBgColor());
        repairButton.setBackground(Config.getAppButtonBgColor());
        clearCacheButton.setBackground(Config.getAppButtonBgColor());
        closeButton.setBackground(Config.getAppButtonBgColor());
        testButton.setForeground(Config.getAppTextColor());
        repairButton.setForeground(Config.getAppTextColor());
        clearCacheButton.setForeground(Config.getAppTextColor());
        closeButton.setForeground(Config.getAppTextColor());
        
        // Event Listeners
        testButton.addActionListener(e -> testDatabaseConnection());
        // The lambdas call the private action methods, so each click acts on this dialog's
        // diagnosticOutput and service.
        repairButton.addActionListener(e -> repairDatabase());
        clearCacheButton.addActionListener(e -> clearCacheAndReconnect());
        closeButton.addActionListener(e -> dispose());
        
        panel.add(testButton);
        panel.add(repairButton);
        panel.add(clearCacheButton);
        panel.add(closeButton);
        
        return panel;
    }
    
    /**
     * Same check as runDiagnostic, but it leaves both buttons untouched, so the repair button
     * keeps its last state and repeated clicks can queue several checks.
     */
    private void testDatabaseConnection() {
        diagnosticOutput.setText("Teste Datenbankverbindung...\n\n");
        
        SwingUtilities.invokeLater(() -> {
            try {
                String result = databaseAdminService.testDatabaseConnection();
                diagnosticOutput.setText(result);
            } catch (Exception e) {
                diagnosticOutput.setText("Fehler beim Testen der Verbindung:\n" + e.getMessage());
            }
        });
    }
    
    /**
     * After confirmation, shows a placeholder and queues solveDatabaseProblem on the event thread;
     * its returned text, or the exception message, replaces the output.
     */
    private void repairDatabase() {
        int choice = JOptionPane.showConfirmDialog(
            UIUtils.dialogParent(this),
            "Möchten Sie versuchen, die Datenbank automatisch zu reparieren?\n\n" +
            "Dies wird verschiedene Reparaturmethoden versuchen.",
            "Datenbank reparieren",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE
        );
        
        if (choice == JOptionPane.YES_OPTION) {
            diagnosticOutput.setText("Repariere Datenbank...\n\n");
            
            SwingUtilities.invokeLater(() -> {
                try {
                    String result = databaseAdminService.solveDatabaseProblem();
                    diagnosticOutput.setText(result);
                } catch (Exception e) {
                    diagnosticOutput.setText("Fehler bei der Reparatur:\n" + e.getMessage());
                }
            });
        }
    }
    
    /**
     * Leert alle Caches und baut die Datenbankverbindung neu auf.
     */
    private void clearCacheAndReconnect() {
        // Asks before acting; on No the output is left unchanged.
        int choice = JOptionPane.showConfirmDialog(
            UIUtils.dialogParent(this),
            "Möchten Sie alle Caches leeren und die Datenbankverbindung neu aufbauen?\n\n" +
            "Dies wird alle zwischengespeicherten Daten entfernen und frische Daten aus der Datenbank laden.",
            "Cache leeren & neu verbinden",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE
        );
        
        if (choice == JOptionPane.YES_OPTION) {
            diagnosticOutput.setText("Leere Caches und baue Verbindung neu auf...\n\n");
            
            SwingUtilities.invokeLater(() -> {
                try {
                    // Cache leeren und neu verbinden
                    databaseAdminService.clearAllCachesAndReconnect();
                    
                    // This report is built only after clearAllCachesAndReconnect returns; if that
                    // call throws, the text is never shown and the error message replaces the
                    // placeholder.
                    String result = "✅ Cache geleert und Verbindung neu aufgebaut!\n\n";
                    result += "Alle zwischengespeicherten Daten wurden entfernt.\n";
                    result += "Die Anwendung lädt jetzt frische Daten aus der Datenbank.\n\n";
                    
                    // Test der neuen Verbindung
                    result += "Teste neue Verbindung...\n\n";
                    // A connection test runs right after the reconnect and its report is appended;
                    // an exception from this test also discards the success lines above.
                    result += databaseAdminService.testDatabaseConnection();
                    
                    diagnosticOutput.setText(result);
                } catch (Exception e) {
                    diagnosticOutput.setText("Fehler beim Cache leeren:\n" + e.getMessage());
                }
            });
        }
    }
}
