/*
 * Runs the login-gated main window. The constructor first shows a LoginDialog. If UserManager then
 * reports an authenticated user, it builds the frame and menu bar, makes the frame visible and
 * wires the menu actions; otherwise it shuts down through ShutdownManager. The Datei menu offers
 * settings, logout and exit, and the Hilfe menu offers an about box. Logging out disposes the
 * frame and constructs a new MainWindow, which starts again at the login dialog. The settings
 * choices only show information dialogs, and the user management entry is gated by a permission
 * check.
 */
package gui;

import core.AccessControl;
import core.AppBranding;
import core.Config;
import core.ShutdownManager;
import core.UserManager;
import core.UserPermission;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import util.JavaInfoUtil;
import util.LogManager;

/**
 * Hauptfenster der Cidaris Anwendung.
 * 
 * Funktionen:
 * - Login-Dialog
 * - Hauptmenü nach erfolgreicher Anmeldung
 * - Abmelden und Einstellungen
 */
public class MainWindow extends JFrame {

    /**
     * Static, because the static main method uses it as well as every instance.
     */
    private static final LogManager logger = LogManager.getInstance();
    private static final long serialVersionUID = 1L;
        
    private JPanel mainPanel;
    private JMenuBar menuBar;
    private JMenu fileMenu, helpMenu;
    private JMenuItem exitItem, aboutItem, settingsItem, logoutItem;
    
    /**
     * Singleton reference. Its authentication state, not the dialog's own flag, decides whether
     * the window gets built.
     */
    private UserManager userManager;

    /**
     * Konstruktor der Hauptklasse.
     * Startet die Anwendung und zeigt den Login-Dialog.
     */
    public MainWindow() {
        this.userManager = UserManager.getInstance();
        
        // Login-Dialog anzeigen
        showLoginDialog();
        
        // Wenn erfolgreich angemeldet, Hauptfenster anzeigen
        if (userManager.isAuthenticated()) {
            // Order matters. The menu bar must exist before setupWindow makes the frame visible,
            // so it is part of the first layout. setupEventListeners uses the items created by
            // createMenuBar and must come after it.
            initializeUI();
            createMenuBar();
            setupWindow();
            setupEventListeners();
        } else {
            // A failed or cancelled login ends the application, so the frame is never built or
            // shown.
            ShutdownManager.getInstance().shutdown();
        }
    }
    
    /**
     * Zeigt den Login-Dialog an und wartet auf Authentifizierung.
     */
    private void showLoginDialog() {
        LoginDialog loginDialog = new LoginDialog(this);
        loginDialog.setVisible(true);
        
        // The dialog's result is read right after setVisible returns and only drives this warning.
        if (!loginDialog.isAuthenticated()) {
            logger.logWarning("Anmeldung fehlgeschlagen oder abgebrochen");
        }
    }
    

    
    /**
     * Initialisiert die Benutzeroberfläche.
     */
    private void initializeUI() {
        // Set after login, so the title can include the user who has just been authenticated.
        setTitle("Cidaris - " + userManager.getCurrentUser());
        // Closing the frame does nothing by itself; the ShutdownManager listener registered next
        // handles the close.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        ShutdownManager.getInstance().registerWindowListener(this);
        // At least 800 by 600 pixels, taken from UIConstants.
        setMinimumSize(new Dimension(UIConstants.MIN_WINDOW_WIDTH, UIConstants.MIN_WINDOW_HEIGHT));
        
        // Hauptpanel erstellen
        mainPanel = new JPanel(new BorderLayout(UIConstants.PADDING, UIConstants.PADDING));
        // The gaps and the empty border all use UIConstants.PADDING (10 px), so content sits 10 px
        // inside the frame and 10 px apart.
        mainPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(UIConstants.PADDING, UIConstants.PADDING, UIConstants.PADDING, UIConstants.PADDING));
        
        add(mainPanel);
    }
    
    /**
     * Setzt Fenster-spezifische Einstellungen.
     */
    private void setupWindow() {
        // Fenster zentrieren
        setLocationRelativeTo(null);
        
        // Fenster sichtbar machen
        setVisible(true);
    }

    
    /**
     * Erstellt die Menüleiste.
     */
    private void createMenuBar() {
        // The bar uses the primary colour with white menu titles. The dropped-down items get the
        // page background and text colour through styleMenuItem.
        menuBar = new JMenuBar();
        menuBar.setBackground(UIConstants.PRIMARY_COLOR);
        
        // Datei-Menü
        fileMenu = new JMenu("Datei");
        fileMenu.setForeground(Color.WHITE);
        fileMenu.setFont(UIConstants.NORMAL_FONT);
        
        // Hilfe-Menü
        helpMenu = new JMenu("Hilfe");
        helpMenu.setForeground(Color.WHITE);
        helpMenu.setFont(UIConstants.NORMAL_FONT);
        
        // Menu-Items erstellen
        exitItem = new JMenuItem("Beenden");
        aboutItem = new JMenuItem("Über");
        settingsItem = new JMenuItem("Einstellungen");
        logoutItem = new JMenuItem("Abmelden");
        
        // Menu-Items styling
        styleMenuItem(exitItem);
        styleMenuItem(aboutItem);
        styleMenuItem(settingsItem);
        styleMenuItem(logoutItem);
        
        // Menüs zusammenbauen
        fileMenu.add(settingsItem);
        // Separators group settings, logout and exit; the Hilfe menu holds only the about item.
        fileMenu.addSeparator();
        fileMenu.add(logoutItem);
        fileMenu.addSeparator();
        fileMenu.add(exitItem);
        helpMenu.add(aboutItem);
        
        menuBar.add(fileMenu);
        menuBar.add(helpMenu);
        
        // Set before the frame is made visible.
        setJMenuBar(menuBar);
    }


    
    /**
     * Styled ein Menu-Item.
     */
    private void styleMenuItem(JMenuItem item) {
        // Gives every menu item the same font and colours, so items look alike whichever menu they
        // are in.
        item.setFont(UIConstants.NORMAL_FONT);
        item.setBackground(UIConstants.BACKGROUND_COLOR);
        item.setForeground(UIConstants.TEXT_COLOR);
    }
    
    /**
     * Richtet Event-Listener ein.
     */
    private void setupEventListeners() {
        // Exit-Button
        exitItem.addActionListener(e -> ShutdownManager.getInstance().shutdown());
        
        // About-Button
        aboutItem.addActionListener(e -> showAboutDialog());
        
        // Settings-Button
        settingsItem.addActionListener(e -> showSettingsDialog());
        
        // Logout-Button
        logoutItem.addActionListener(e -> handleLogout());
    }
    
    /**
     * Behandelt das Abmelden des Benutzers.
     */
    private void handleLogout() {
        // Logs out before disposing, so the new window starts with no authenticated user and its
        // constructor shows the login dialog again.
        userManager.logout();
        logger.logInfo("Benutzer abgemeldet");
        
        // Fenster schließen und neu öffnen (Login-Dialog anzeigen)
        dispose();
        // The new instance is not stored. It either shows itself after a successful login or shuts
        // the application down.
        new MainWindow();
    }
    
    /**
     * Bestätigt das Beenden der Anwendung.
     */
    private void confirmExit() {
        int result1 = JOptionPane.showConfirmDialog(
            this, 
            "Möchten Sie das Programm wirklich beenden?", 
            "Beenden bestätigen", 
            JOptionPane.YES_NO_OPTION, 
            JOptionPane.QUESTION_MESSAGE
        );
        
        if (result1 == JOptionPane.YES_OPTION) {
            int result2 = JOptionPane.showConfirmDialog(
                this, 
                "Sind Sie ganz sicher, dass Sie das Programm beenden möchten?", 
                "Wirklich beenden?", 
                JOptionPane.YES_NO_OPTION, 
                JOptionPane.WARNING_MESSAGE
            );
            
            if (result2 == JOptionPane.YES_OPTION) {
                userManager.logout();
                ShutdownManager.getInstance().shutdown();
            }
        }
    }
    
    /**
     * Zeigt den About-Dialog.
     */
    private void showAboutDialog() {
        StringBuilder aboutText = new StringBuilder();
        // The text is built from version, branding and runtime lines separated by blank lines;
        // JOptionPane shows the newline characters as line breaks.
        aboutText.append(AppBranding.productVersionLine(Config.getVersion())).append("\n\n");
        aboutText.append("Produktwebsite: ").append("https://www.produkt.example").append("\n\n");
        aboutText.append(AppBranding.aboutOwnershipLines()).append("\n\n");
        aboutText.append("Java Version: ").append(JavaInfoUtil.getJavaVersion()).append("\n");
        aboutText.append("Java Home: ").append(JavaInfoUtil.getJavaHome()).append("\n");
        aboutText.append("OS: ").append(JavaInfoUtil.getOsInfo());
        
        JOptionPane.showMessageDialog(
            this,
            aboutText.toString(),
            "Über Cidaris",
            JOptionPane.INFORMATION_MESSAGE
        );
    }
    
    /**
     * Zeigt den Einstellungen-Dialog.
     */
    private void showSettingsDialog() {
        String[] options = {"Benutzerverwaltung", "Datenbankeinstellungen", "Sicherheitseinstellungen", "Abbrechen"};

        
        // Returns the index of the chosen button (0 to 3), or JOptionPane.CLOSED_OPTION (-1) if
        // the dialog is closed. options[3] is the preselected button.
        int choice = JOptionPane.showOptionDialog(
                this,
                "Wählen Sie die gewünschten Einstellungen:",
                "Einstellungen",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[3]
        );
        
        // Only 0 to 2 have cases, so Abbrechen (3) and closing the dialog (-1) fall through and
        // nothing happens.
        switch (choice) {
            case 0 -> showUserManagementDialog();
            case 1 -> showDatabaseSettingsDialog();
            case 2 -> showSecuritySettingsDialog();
        }
    }
    
    /**
     * Zeigt Benutzerverwaltung--Information.
     */
    private void showUserManagementDialog() {
        // Without the BENUTZERVERWALTUNG permission, only a warning is shown and the method
        // returns before the information text.
        if (!AccessControl.hasPermission(UserPermission.BENUTZERVERWALTUNG)) {
            JOptionPane.showMessageDialog(this, "Keine Berechtigung für die Benutzerverwaltung.", "Benutzerverwaltung", JOptionPane.WARNING_MESSAGE);
            return;
        }
        JOptionPane.showMessageDialog(this,
                "Benutzerverwaltung: Administration → Konfiguration → Benutzerverwaltung.\n(Rollen, Rechte, Passwort-Reset)",
                "Benutzerverwaltung",
                JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Zeigt Datenbank-Information.
     */
    private void showDatabaseSettingsDialog() {
        // Shows a fixed information message only; no settings are read or changed here.
        JOptionPane.showMessageDialog(
            this,
            "Datenbankeinstellungen werden in einer zukünftigen Version verfügbar sein.",
            "Datenbankeinstellungen",
            JOptionPane.INFORMATION_MESSAGE
        );
    }
    
    /**
     * Zeigt Sicherheitseinstellungen-Information.
     */
    private void showSecuritySettingsDialog() {
        // Like the database entry, this only points the user to the admin configuration area.
        JOptionPane.showMessageDialog(
            this,
            "Sicherheitseinstellungen sind im Admin-Bereich unter Konfiguration verfügbar.",
            "Sicherheitseinstellungen",
            JOptionPane.INFORMATION_MESSAGE
        );
    }
    
    /**
     * Main-Methode zum Starten der Anwendung.
     */
    public static void main(String[] args) {
        // Look and Feel setzen
        SwingUtilities.invokeLater(() -> {
            try {
                // The platform's native look and feel is tried first. If that fails, the error is
                // logged and the window is still built with the current look and feel.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
            	logger.logError("Fehler beim Setzen des Look & Feel", e);
            }
            
            // Created on the event dispatch thread, so the login dialog and all window
            // construction run there.
            new MainWindow();
        });
    }
}
