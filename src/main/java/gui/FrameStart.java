/*
 * Start menu frame that logs in the user, optionally jumps straight into the configured mode, and
 * otherwise shows tiles for the client terminal, production and administration. The four-argument
 * constructor does all the work and the others only supply defaults. Login runs first; if it is
 * cancelled, the constructor stops before any window setup. A successful direct start opens the
 * target frame and disposes this one; a refused or invalid direct start falls through to building
 * the normal tile menu. Tiles for client terminal and production appear only when their catalog
 * entries are not status zero or developer mode is on, and the administration tile is always
 * added.
 */
package gui;

import core.Config;
import core.LicenseChecker;
import core.LizenzManager;
import core.ShutdownManager;

import gui.component.FunctionTileButton;
import gui.component.InfoBarPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import service.ArchivReminderService;

import util.LogManager;
import util.TaskbarIconManager;
import util.UIUtils;

/**
 * Startbildschirm der Anwendung im AWT/Swing-Design des Startmenüs.
 * Bietet Zugang zu den verschiedenen Applikationen (Kundenterminal, Produktion, Admin).
 */
public class FrameStart extends JFrame {

    private static final LogManager logger = LogManager.getInstance();
    private static final Color ACCENT_AMBER = new Color(0xF5, 0xA6, 0x23);
    private static final Color ACCENT_GREEN = new Color(0x4C, 0xAF, 0x50);
    private static final Color ACCENT_BLUE  = new Color(0x42, 0xA5, 0xF5);

    /**
     * Passed on to every frame opened from here and to the license checks.
     */
    private final LizenzManager lizenz;

    /**
     * Konstruktor für den Standardstart (zeigt Fenster an).
     */
    public FrameStart(LizenzManager lizenz) {
        this(lizenz, true, false, null);
    }

    /**
     * Konstruktor mit Sichtbarkeitsschalter.
     */
    public FrameStart(LizenzManager lizenz, boolean autoShow) {
        this(lizenz, autoShow, false, null);
    }

    /** Über {@link #FrameStart(LizenzManager, boolean, boolean, Window)}. */
    public FrameStart(LizenzManager lizenz, boolean autoShow, boolean skipDirectStart) {
        this(lizenz, autoShow, skipDirectStart, null);
    }

    /**
     * Konstruktor mit Sichtbarkeitsschalter und optionalem Direktstart-Skip.
     *
     * @param skipDirectStart wenn {@code true}, wird der Direktstart übersprungen.
     * @param anchorWindow optionales Fenster für Dialog-Parent und Positionierung des Startmenüs.
     */
    public FrameStart(LizenzManager lizenz, boolean autoShow, boolean skipDirectStart, Window anchorWindow) {
        this.lizenz = lizenz;
        Window loginOwner = anchorWindow != null ? anchorWindow : null;
        // Runs before the theme is set up; on cancel the constructor returns and the frame is
        // neither laid out nor shown.
        if (!LoginDialog.requireLoginOrExit(loginOwner)) {
            return; // Login abgebrochen
        }
        GuiInitializer.initialize(UiThemeContext.ADMIN);

        setTitle("Startmenü");
        // Closing is left to the listener registered with the shutdown manager, which asks before
        // exiting.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); // Abfrage erfolgt über WindowListener
        ShutdownManager.getInstance().registerWindowListener(this); // Registriere für Schließabfrage
        TaskbarIconManager.setAppIcon(this);

        setMinimumSize(new Dimension(800, 500));
        setPreferredSize(new Dimension(1000, 600));

        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.setBackground(Config.getAppContentBgColor());
        contentPane.setFont(Config.getAppFont());
        setContentPane(contentPane);

        contentPane.add(UIUtils.erstelleHeaderPanel(), BorderLayout.NORTH);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(final WindowEvent e) {
                // Runs once when the window first opens; the archive reminder is deferred and its
                // exceptions only logged, so a failing reminder never stops the start menu.
                LicenseChecker.showInternetUnavailableInfoIfPending(FrameStart.this);
                SwingUtilities.invokeLater(() -> {
                    try {
                        ArchivReminderService.maybeShowReminder(FrameStart.this);
                    } catch (Exception ex) {
                        logger.logError("Archiv-Reminder beim Start fehlgeschlagen", ex);
                    }
                });
            }
        });

        // Developer Mode hat Vorrang vor Direktstart.
        if (Config.isDeveloperModeEnabled()) {
            logger.logDebug("Entwicklermodus aktiv – Direktstart wird übersprungen, Startmenü wird angezeigt.");
        }

        // Direktstart nur, wenn kein Dev Mode aktiv ist.
        if (!skipDirectStart && !Config.isDeveloperModeEnabled() && Config.isDirectStartEnabled()) {
            logger.logDebug("Direktstart aktiviert – Starte direkt in Modus: " + Config.getStartMode());
            // Lower-cased so a configured value like "Kunde" matches the case label.
            String mode = Config.getStartMode().toLowerCase();
            // Stays true only if the selected mode really opened; any branch that sets it false
            // makes the full menu get built instead.
            boolean directStartHandled = true;

            switch (mode) {
                case "kunde" -> {
                    if (LicenseChecker.isKnownCatalogStatusZero("09")
                            && !Config.isDeveloperModeEnabled()) {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                                "Das Kundenterminal ist derzeit nicht verfügbar (Modul in Entstehung).",
                                "Direktstart", JOptionPane.WARNING_MESSAGE);
                        directStartHandled = false;
                        break;
                    }
                    // A failed module check leaves the constructor here without building the menu
                    // and without disposing.
                    if (!LicenseChecker.checkKundeModule(lizenz, this)) {
                        return;
                    }
                    // A cancelled or mismatched PIN setup does not abort; it falls back to the
                    // tile menu.
                    if (!ClientExitPinSetup.ensureConfigured(this)) {
                        directStartHandled = false;
                        break;
                    }
                    MainFrameClient client = new MainFrameClient(lizenz, this);
                    // When the client frame fails to initialise, the constructor returns without
                    // building the menu and without disposing.
                    if (!client.istErfolgreichInitialisiert()) {
                        return;
                    }
                }
                case "produktion" -> {
                    if (LicenseChecker.isKnownCatalogStatusZero("01")
                            && !Config.isDeveloperModeEnabled()) {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                                "Die Produktion ist derzeit nicht verfügbar (Modul in Entstehung).",
                                "Direktstart", JOptionPane.WARNING_MESSAGE);
                        directStartHandled = false;
                        break;
                    }
                    new MainFrameProduction(lizenz, this).setVisible(true);
                }
                // Administration has no catalog or PIN check, so this mode always counts as
                // handled.
                case "admin" -> new MainFrameAdmin(lizenz, this).setVisible(true);
                default -> {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Ungültiger Startmodus \"" + Config.getStartMode()
                                    + "\". Bitte korrigieren Sie die Konfiguration oder wählen Sie manuell.",
                            "Ungültiger Direktstart", JOptionPane.WARNING_MESSAGE);
                    directStartHandled = false;
                }
            }

            // This frame is only a launcher here, so it is disposed once the target frame is up.
            if (directStartHandled) {
                dispose();
                return;
            }
        }

        contentPane.add(new InfoBarPanel(this, lizenz), BorderLayout.SOUTH);

        initLayout(contentPane);

        pack();
        // Placed after pack so getWidth and getHeight hold the real frame size used for centring.
        applyInitialLocation(anchorWindow);
        if (autoShow) {
            setVisible(true);
        }
    }

    /**
     * Zentriert das Startmenü auf dem übergebenen Fenster, sonst auf dem Bildschirm.
     */
    private void applyInitialLocation(Window anchorWindow) {
        if (anchorWindow != null) {
            GraphicsConfiguration gc = anchorWindow.getGraphicsConfiguration();
            if (gc != null) {
                Rectangle bounds = gc.getBounds();
                Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
                int availableX = bounds.x + insets.left;
                int availableY = bounds.y + insets.top;
                int availableWidth = bounds.width - insets.left - insets.right;
                int availableHeight = bounds.height - insets.top - insets.bottom;
                // Centres within the usable screen area minus taskbar insets; e.g. a 1920x1080
                // screen with a 40-pixel bottom inset and a 1000x600 frame gives x = 460 and y =
                // (1040 - 600) / 2 = 220. Math.max keeps an oversized frame pinned to the top-left
                // of that area.
                int x = availableX + Math.max(0, (availableWidth - getWidth()) / 2);
                int y = availableY + Math.max(0, (availableHeight - getHeight()) / 2);
                setLocation(x, y);
                return;
            }
        }
        // Without an anchor or its graphics configuration, the frame is centred on the default
        // screen.
        setLocationRelativeTo(null);
    }

    /**
     * Initialisiert das Layout mit Kacheln für die verschiedenen Applikationen.
     */
    private void initLayout(JPanel contentPane) {
        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.setBackground(Color.WHITE);
        centerPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        contentPane.add(centerPanel, BorderLayout.CENTER);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;

        // Titel mittig oben
        JLabel lblTitel = new JLabel("Wählen Sie die gewünschte Applikation");
        lblTitel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 28f));
        lblTitel.setForeground(Config.getAppTextColor());
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The title spans three columns, matching the most tiles that can appear in the row below.
        gbc.gridwidth = 3;
        gbc.insets = new Insets(10, 10, 30, 10);
        centerPanel.add(lblTitel, gbc);

        // Kacheln in der Mitte angeordnet
        gbc.gridwidth = 1;
        gbc.gridy = 1;
        gbc.insets = new Insets(10, 10, 10, 10);
        // Advances only when a tile is added, so a hidden tile leaves no empty cell in the row.
        int col = 0;

        if (!LicenseChecker.isKnownCatalogStatusZero("09")
                || Config.isDeveloperModeEnabled()) {
            gbc.gridx = col++;
            centerPanel.add(createTile("Kundenterminal", "Kundenbestellungen erfassen",
                    "/rsc/Icon/svg/point-of-sale-bill.svg", ACCENT_AMBER, e -> {
                        if (!LicenseChecker.checkKundeModule(lizenz, this)) {
                            return;
                        }
                        // As with the direct start, the client terminal opens only after a license
                        // check and a configured exit PIN.
                        if (!ClientExitPinSetup.ensureConfigured(this)) {
                            return;
                        }
                        MainFrameClient client = new MainFrameClient(lizenz, this);
                        if (!client.istErfolgreichInitialisiert()) {
                            return; // Frame nicht schließen
                        }
                        // Disposed only after the client frame reports successful initialisation,
                        // so on failure the user stays in the menu.
                        dispose();
                    }), gbc);
        }

        if (!LicenseChecker.isKnownCatalogStatusZero("01")
                || Config.isDeveloperModeEnabled()) {
            gbc.gridx = col++;
            centerPanel.add(createTile("Produktion", "Produktion erfassen & verwalten",
                    "/rsc/Icon/svg/conveyor-belt.svg", ACCENT_GREEN, e -> {
                        new MainFrameProduction(lizenz, this).setVisible(true);
                        dispose();
                    }), gbc);
        }

        gbc.gridx = col;
        centerPanel.add(createTile("Administration", "Konfiguration & Verwaltung",
                "/rsc/Icon/svg/module.svg", ACCENT_BLUE, e -> {
                    MainFrameAdmin adminFrame = new MainFrameAdmin(lizenz, this);
                    adminFrame.setVisible(true);
                    dispose();
                }), gbc);
    }

    /**
     * Erstellt eine Kachel (FunctionTileButton) für eine Applikation.
     */
    private FunctionTileButton createTile(String title, String description, String iconPath, Color accent, ActionListener action) {
        FunctionTileButton tile = new FunctionTileButton(title, description, iconPath, accent);
        // A null action yields a tile that does nothing when clicked.
        if (action != null) {
            tile.addActionListener(action);
        }
        return tile;
    }
}
