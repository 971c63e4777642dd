/*
 * Builds the maximized admin window: a header on top, a left sidebar showing licensee, version,
 * active modules and a logo, a central card area with an info bar beneath it, and a footer with
 * home and exit actions. Each admin view is a card in one CardLayout. The show methods check
 * AccessControl permissions, create their panel on first use, add it under a card name and switch
 * to it. Slow views show the "loading" card first and build their panel in a later event-queue
 * run. The master-data view races its load callback against a 20-second timer through one shared
 * flag.
 */
package gui;

import com.formdev.flatlaf.FlatLightLaf;

import core.AccessControl;
import core.Config;
import core.GraphicsOptimizer;
import core.LicenseChecker;
import core.LizenzManager;
import core.ModuleConfig;
import core.SharedConfigManager;
import core.ShutdownManager;
import core.UserPermission;

import gui.component.InfoBarPanel;
import gui.component.LoadingPanel;
import gui.panel.AdminPanel;
import gui.panel.BenutzerSelbstEinstellungenPanel;
import gui.panel.BenutzerVerwaltungPanel;
import gui.panel.BetriebsangabenPanel;
import gui.panel.ConfigCriticalEditPanel;
import gui.panel.ConfigEditPanel;
import gui.panel.ConfigPanel;
import gui.panel.DatenschutzPanel;
import gui.panel.KundenVerwaltungPanel;
import gui.panel.PanelDatenauswertungChartJS;
import gui.panel.ProduktionAdminPanel;
import gui.panel.StammdatenverwaltungPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import util.BaseFrame;
import util.ClientTouchPanScrollSupport;
import util.LogManager;
import util.SvgLoader;
import util.TaskbarIconManager;
import util.TouchKeyboardManager;
import util.UIUtils;

/**
 * Admin-Hauptfenster mit CardLayout für verschiedene Ansichten.
 */
public class MainFrameAdmin extends BaseFrame {

    // ========== LOGGING & UI-KOMPONENTEN ==========
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Card names used: loading, admin, produktion, config, datenschutz, configEdit,
     * configCriticalEdit, containerLogic, betriebsangaben, benutzerverwaltung,
     * meineeinstellungen, kundenVerwaltung, datenauswertung.
     */
    public CardLayout cardLayout = new CardLayout();
    /**
     * Holds every view as a card; CardLayout resolves a card name to the component most recently
     * added under that name, which is what lets setLizenz and the user-management views swap in
     * new instances.
     */
    public JPanel cardPanel = new JPanel(cardLayout);
    /**
     * May be null; the sidebar code then falls back to configuration values, and setLizenz
     * replaces it and rebuilds the dependent parts.
     */
    LizenzManager lizenz;
    AdminPanel adminPanel;     // Hauptauswahl-Panel

    // Lazy-loaded Panels für On-Demand-Initialisierung
    public ProduktionAdminPanel produktionPanel = null;  // Admin-Auswertungen
    /**
     * These view fields stay null until their show method first runs; after that the same instance
     * is reused on every later open, except where a show method explicitly replaces it.
     */
    ConfigPanel           configPanel   = null;
    ConfigEditPanel       configEditPanel = null;
    ConfigCriticalEditPanel configCriticalEditPanel = null;  // Kritische Einstellungen
    StammdatenverwaltungPanel stammdatenverwaltungPanel = null;  // Stammdatenverwaltung
    BetriebsangabenPanel betriebsangabenPanel = null;
    /**
     * Unlike most views, this panel and meineEinstellungenPanel are discarded and recreated on
     * each open, so they never show stale data.
     */
    BenutzerVerwaltungPanel benutzerVerwaltungPanel = null;
    BenutzerSelbstEinstellungenPanel meineEinstellungenPanel = null;
    public KundenVerwaltungPanel kundenVerwaltungPanel = null;  // Kundenverwaltung
    PanelDatenauswertungChartJS datenauswertungPanel = null;
    DatenschutzPanel datenschutzPanel = null;

    // Linkes Panel mit Lizenznehmer-Info
    final JPanel leftPanel;

    // Zugriffsstatus für den Admin-Bereich
    boolean criticalAccessGranted = false;
    /**
     * Set to true by each successful ensureAdminAccess and cleared again by resetAdminSession.
     */
    boolean adminAccessGranted = false;
    private static final long ADMIN_SESSION_TIMEOUT_MS = 30 * 60 * 1000L;
    /**
     * Delay of the one-shot Swing timer in zeigeStammdatenverwaltungPanel: 20000 ms equals 20 s,
     * after which the panel is shown even if its load callback has not fired.
     */
    private static final int CONTAINER_LOGIC_LOAD_TIMEOUT_MS = 20000;  // Lade-Timeout Stammdatenverwaltung (20 s)
    /**
     * Wall-clock milliseconds of the last successful ensureAdminAccess; 0 means no access has been
     * recorded since construction or the last reset.
     */
    private long lastAdminActivityTimestamp = 0L;

    // Modul-Cache (lazy loading)
    List<String[]> cachedModule = null;
    /**
     * Null means the module names have not been loaded yet and the next sidebar build will load
     * them; a non-null list, even an empty one, is reused as is until ladeModuleNeu clears it.
     */
    private List<String> cachedAktivierteModuleNamen = null;
    private static boolean moduleWarningsLogged = false;
    /**
     * Shown under the card name "loading" while slow views are being built; its animation is
     * restarted each time the master-data view starts loading.
     */
    private LoadingPanel loadingPanel;

    /**
     * Konstruktor für Rückwärtskompatibilität
     */
    public MainFrameAdmin(LizenzManager lizenz) {
        // With a null anchor, positionFrameOnAnchorScreen returns at once and the frame keeps the
        // default position chosen by BaseFrame.
        this(lizenz, null);
    }

    /**
     * Admin-Hauptfenster mit Anker-Fenster für Monitor-Zuordnung.
     */
    public MainFrameAdmin(LizenzManager lizenz, Window anchorWindow) {
        // Title and initial size go to BaseFrame; the size only matters until the frame is
        // maximized further down.
        super("Cidaris Admin", 1200, 800);
        this.lizenz = lizenz;
        // The close button alone does nothing; closing is handled by the window listener that
        // ShutdownManager registers for this frame.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        ShutdownManager.getInstance().registerWindowListener(this);

        // Grafik-Optimierungen für schnelleres Rendering
        GraphicsOptimizer.initialize();

        // FlatLAF Look & Feel initialisieren
        try {
            // Theme setup is wrapped so that any failure only logs a warning and the window is
            // still built with whatever look and feel is active.
            GuiInitializer.initialize(UiThemeContext.ADMIN);

            // FlatLAF explizit setzen
            UIManager.setLookAndFeel(new FlatLightLaf());

            // The frame's existing components were created before the look and feel switch, so
            // they are re-skinned here.
            SwingUtilities.updateComponentTreeUI(this);
        } catch (Exception e) {
            logger.logWarning("Fehler bei der FlatLaf-Initialisierung: " + e.getMessage());
        }

        // App-Icon für Taskleiste setzen
        TaskbarIconManager.setAppIcon(this);

        // Frame auf dem Monitor des Anker-Fensters öffnen
        positionFrameOnAnchorScreen(anchorWindow);

        // Jetzt Vollbild setzen
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        // Keeps the native title bar and window decorations while maximized.
        setUndecorated(false);

        // Re-apply taskbar icon on window state changes (e.g. restore from maximize)
        addWindowStateListener(new WindowStateListener() {
            @Override
            public void windowStateChanged(WindowEvent e) {
                // Deferred to the event queue so the icon is applied after the state change itself
                // has been processed.
                SwingUtilities.invokeLater(() -> TaskbarIconManager.setAppIcon(MainFrameAdmin.this));
            }
        });

        ShutdownManager.getInstance().registerWindowListener(this);

        // Main container mit BorderLayout
        JPanel mainContainer = new JPanel(new BorderLayout());
        // Backgrounds are read from UIManager after the look and feel was set above, so they match
        // the active theme.
        mainContainer.setBackground(UIManager.getColor("Panel.background"));

        // Header-Panel oben
        JPanel headerPanel = UIUtils.erstelleHeaderPanel();
        mainContainer.add(headerPanel, BorderLayout.NORTH);

        // Mittlerer Container: CardPanel für verschiedene Ansichten
        cardPanel.setBackground(UIManager.getColor("Panel.background"));

        // LoadingPanel als Standard-Panel hinzufügen
        loadingPanel = new LoadingPanel();
        // Added before all other cards, which makes "loading" the first card in the layout.
        cardPanel.add(loadingPanel, "loading");

        // Panels initialisieren
        initialisierePanels();

        // Linkes Panel erstellen
        leftPanel = erstelleLinkesPanel();

        // Container für den Inhalt
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(UIManager.getColor("Panel.background"));

        // Linkes Panel Container
        JPanel leftBorderPanel = new JPanel(new BorderLayout());
        leftBorderPanel.add(leftPanel, BorderLayout.CENTER);
        // A 2-pixel line on the right edge only separates the sidebar from the content area.
        leftBorderPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 2, UIManager.getColor("Component.borderColor")));

        // Zentrum mit Info-Balken unten
        JPanel centerWrapper = new JPanel(new BorderLayout());
        centerWrapper.setBackground(UIManager.getColor("Panel.background"));
        centerWrapper.add(cardPanel, BorderLayout.CENTER);
        // The info bar sits below the card area, so it stays visible whichever view is shown.
        centerWrapper.add(new InfoBarPanel(this, lizenz), BorderLayout.SOUTH);
        contentPanel.add(centerWrapper, BorderLayout.CENTER);

        // Footer panel mit Buttons
        JPanel footerPanel = erstelleFooterPanel();

        // Alle Komponenten zum Hauptcontainer hinzufügen
        mainContainer.add(leftBorderPanel, BorderLayout.WEST);
        mainContainer.add(contentPanel, BorderLayout.CENTER);
        mainContainer.add(footerPanel, BorderLayout.SOUTH);

        // Main container zum Frame hinzufügen
        getContentPane().add(mainContainer);

        // Admin-Panel als default anzeigen
        cardLayout.first(cardPanel);
        // first() selects the "loading" card; show("admin") then switches to the main selection
        // panel, so the window opens on the admin view.
        cardLayout.show(cardPanel, "admin");

        // Tastaturunterstützung im System-Keyboard-Modus aktivieren
        if (TouchKeyboardManager.getInstance().isSystemKeyboardMode()) {
            // Keyboard support is installed only when the touch keyboard manager runs in system
            // keyboard mode; otherwise nothing is added.
            TouchKeyboardManager.getInstance().installKeyboardSupport(this);
        }
        // Touch-Pan für Scrollbereiche installieren
        ClientTouchPanScrollSupport.install(ClientTouchPanScrollSupport.forWindow(MainFrameAdmin.class));
    }

    /**
     * Setzt die Position so, dass die Admin-Ansicht auf dem gleichen Monitor wie der Anker erscheint.
     */
    private void positionFrameOnAnchorScreen(Window anchorWindow) {
        // Without an anchor window or its graphics configuration, the frame position is left
        // unchanged.
        if (anchorWindow == null) {
            return;
        }
        GraphicsConfiguration gc = anchorWindow.getGraphicsConfiguration();
        if (gc == null) {
            return;
        }
        Rectangle bounds = gc.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

        // The offset is measured from the usable screen area, with taskbar insets excluded.
        // Example: an anchor on a second monitor with bounds x=1920, y=0 and zero insets gives
        // (1960, 40). Placing the frame on that monitor first means the later maximize fills that
        // same monitor.
        int x = bounds.x + insets.left + 40;
        int y = bounds.y + insets.top + 40;
        setLocation(x, y);
    }

    /**
     * Erstellt das linke Panel mit Lizenznehmer- und Version-Info
     */
    private JPanel erstelleLinkesPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(UIManager.getColor("Panel.background"));
        panel.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        // Under BorderLayout.WEST only the preferred width counts, so 280 px fixes the sidebar
        // width; the height of 0 is ignored because WEST stretches to the container height.
        panel.setPreferredSize(new Dimension(280, 0));
        panel.setMinimumSize(new Dimension(260, 0));

        // Lizenznehmer-Info
        panel.add(erstelleLizenznehmerPanel());
        panel.add(Box.createVerticalStrut(20));

        // Version-Info
        panel.add(erstelleVersionPanel());
        panel.add(Box.createVerticalStrut(20));

        // Module-Info
        panel.add(erstelleModulePanel());
        // The glue takes all leftover height and pushes the logo to the bottom edge. This only
        // works because every section and the logo panel cap their maximum height.
        panel.add(Box.createVerticalGlue());

        // Logo + Copyright am unteren Rand
        panel.add(erstelleLogoPanel());

        return panel;
    }

    /** Sidebar-Sektion mit den Lizenznehmer-Daten. */
    private JPanel erstelleLizenznehmerPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(UIManager.getColor("Panel.background"));
        applySidebarSectionWidth(panel);

        panel.add(sektionsLabel("Lizenznehmer"));
        panel.add(Box.createVerticalStrut(6));

        // All three values stay null when no LizenzManager is present, which sends each of them
        // into its configuration fallback below.
        String licensee = null;
        List<String> adresszeilen = null;
        String country = null;
        if (lizenz != null) {
            licensee = lizenz.getLizenznehmer();
            adresszeilen = lizenz.getAdresszeilen();
            country = lizenz.getLand();
        }

        // Fallback auf die Konfiguration, falls LizenzManager keine Daten hat (z.B. unlizenzierte Version)
        if ((licensee == null || licensee.trim().isEmpty() || licensee.equals("Unlizenzierte Version"))) {
            // The placeholder text "Unlizenzierte Version" counts as missing data here. If the
            // configuration value is also blank, the display value falls back to that same
            // placeholder, so the bold label always has text.
            licensee = Config.getLicensee();
        }

        // Adresszeilen: Priorität auf LizenzManager, Fallback auf die Konfiguration
        String address1 = "";
        String address2 = "";
        String address3 = "";
        String address4 = "";

        // The license's address list wins whenever it has at least one entry, even if all entries
        // are blank. Only a null or empty list reads the four app.licensee.address keys from the
        // configuration.
        if (adresszeilen != null && !adresszeilen.isEmpty()) {
            // Aus LizenzManager
            for (int i = 0; i < adresszeilen.size() && i < 4; i++) {
                // At most four entries are used. A null or blank entry leaves its slot as "",
                // which addInfoZeile later skips; for example [A, "", C] yields address1=A,
                // address2 empty and address3=C.
                String adresse = adresszeilen.get(i);
                if (adresse != null && !adresse.trim().isEmpty()) {
                    switch (i) {
                        case 0: address1 = adresse; break;
                        case 1: address2 = adresse; break;
                        case 2: address3 = adresse; break;
                        case 3: address4 = adresse; break;
                    }
                }
            }
        } else {
            // Fallback auf die Konfiguration, falls LizenzManager keine Daten hat
            address1 = Config.getValue("app.licensee.address1", "");
            address2 = Config.getValue("app.licensee.address2", "");
            address3 = Config.getValue("app.licensee.address3", "");
            address4 = Config.getValue("app.licensee.address4", "");
        }

        // Land: Priorität auf LizenzManager, Fallback auf die Konfiguration
        if (country == null || country.trim().isEmpty()) {
            // The country code comes from the license when it is non-blank; otherwise it comes
            // from app.licensee.country, with "" as the default.
            country = Config.getValue("app.licensee.country", "");
        }

        // Stelle sicher, dass licensee nie null ist (für unlizenzierte Version)
        String displayLicensee = (licensee != null && !licensee.trim().isEmpty() && !licensee.equals("Unlizenzierte Version"))
            ? licensee : "Unlizenzierte Version";

        // Lizenznehmer hervorgehoben
        panel.add(wertLabel(displayLicensee, true));
        panel.add(Box.createVerticalStrut(3));

        // Adresszeilen einzeln darunter
        addInfoZeile(panel, address1);
        addInfoZeile(panel, address2);

        // Dritte Adresszeile mit Ländervorwahl
        if (address3 != null && !address3.trim().isEmpty()) {
            // The third line is prefixed with the trimmed country code and a hyphen: country "DE"
            // and line "12345 Town" give "DE-12345 Town". This line is added directly, so unlike
            // the other lines it never becomes a mail link.
            String addressWithCountry;
            if (country != null && !country.trim().isEmpty()) {
                addressWithCountry = country.trim() + "-" + address3.trim();
            } else {
                addressWithCountry = address3.trim();
            }
            panel.add(wertLabel(addressWithCountry, false));
            panel.add(Box.createVerticalStrut(2));
        }

        // Vierte Adresszeile
        addInfoZeile(panel, address4);
        // The height can only be locked after every row is added, because the preferred height
        // depends on the rows that were actually shown.
        lockSidebarSectionHeight(panel);

        return panel;
    }

    /** Kleine Sektionsüberschrift in Großbuchstaben. */
    private JLabel sektionsLabel(String text) {
        // The bold style of this heading is also what aktualisiereModulePanel uses to tell the
        // heading apart from the module rows it removes.
        JLabel label = new JLabel(text.toUpperCase());
        label.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD, 11f));
        label.setForeground(DesignTokens.TEXT_SECONDARY);
        applySidebarLabelWidth(label);
        return label;
    }

    private void applySidebarLabelWidth(JLabel label) {
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        Dimension pref = label.getPreferredSize();
        // Etwas Reserve in der Breite
        Dimension sized = new Dimension(pref.width + 8, pref.height);
        // Preferred width plus 8 px of reserve, e.g. 120 becomes 128. Setting the minimum to the
        // same size stops BoxLayout from shrinking the label below its text. The unbounded maximum
        // width with a fixed height lets the label span the section without growing taller.
        label.setPreferredSize(sized);
        label.setMinimumSize(sized);
        label.setMaximumSize(new Dimension(Integer.MAX_VALUE, sized.height));
    }

    /**
     * In a Y-axis BoxLayout, children only line up flush left when they share the same X
     * alignment, so every section uses LEFT_ALIGNMENT.
     */
    private void applySidebarSectionWidth(JPanel panel) {
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    }

    /** Fixiert die Höhe einer Sektion auf ihre bevorzugte Höhe. */
    private void lockSidebarSectionHeight(JPanel panel) {
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        Dimension pref = panel.getPreferredSize();
        // Capping the maximum height at the preferred height stops the sidebar's BoxLayout from
        // stretching the section vertically. Math.max keeps the cap at no less than 1 px when the
        // section is empty.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(1, pref.height)));
    }

    private JLabel wertLabel(String text, boolean hervorgehoben) {
        JLabel label = new JLabel(text);
        // The font size is the larger of the base size and the configured app text size.
        // Highlighted labels use 13 and plain ones 12, so an app font of 14 gives 14 for both, and
        // an app font of 10 gives 13 and 12.
        float size = Math.max(hervorgehoben ? 13f : 12f, Config.getAppTextFont().getSize2D());
        label.setFont(UIManager.getFont("Label.font").deriveFont(hervorgehoben ? Font.BOLD : Font.PLAIN, size));
        label.setForeground(hervorgehoben ? DesignTokens.TEXT_PRIMARY : DesignTokens.TEXT_SECONDARY);
        applySidebarLabelWidth(label);
        return label;
    }

    private void addInfoZeile(JPanel panel, String text) {
        // Null or blank lines add neither a label nor the spacing strut, so missing address lines
        // leave no gaps.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        String wert = text.trim();
        // Any value containing "@" is treated as an e-mail address and rendered as a clickable
        // mail link; everything else becomes a plain grey label.
        panel.add(wert.contains("@") ? emailLink(wert) : wertLabel(wert, false));
        panel.add(Box.createVerticalStrut(2));
    }

    private JLabel emailLink(String email) {
        JLabel label = new JLabel(email);
        label.setFont(UIManager.getFont("Label.font").deriveFont(Math.max(12f, Config.getAppTextFont().getSize2D())));
        label.setForeground(DesignTokens.COLOR_SELECTION);
        applySidebarLabelWidth(label);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // When the desktop does not support the mail action, the click does nothing.
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
                        // The mailto URI is built by plain concatenation. A malformed address or a
                        // desktop failure throws an exception that is caught and logged as a
                        // warning.
                        Desktop.getDesktop().mail(new URI("mailto:" + email));
                    }
                } catch (Exception ex) {
                    logger.logWarning("E-Mail-Link konnte nicht geöffnet werden: " + ex.getMessage());
                }
            }
        });
        return label;
    }

    /** Abgerundetes Badge mit der Versionsnummer. */
    private JComponent versionBadge(String version) {
        JLabel badge = new JLabel(version);
        // When the icon cannot be loaded, the badge shows its text without an icon.
        ImageIcon icon = SvgLoader.loadSvgIconTinted(
            "/rsc/Icon/svg/tags.svg", 13, DesignTokens.TEXT_SECONDARY);
        if (icon != null) {
            badge.setIcon(icon);
            badge.setIconTextGap(6);
        }
        badge.setFont(UIManager.getFont("Label.font")
            .deriveFont(Font.BOLD, Math.max(12f, Config.getAppTextFont().getSize2D())));
        badge.setForeground(DesignTokens.TEXT_PRIMARY);
        badge.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));

        // The wrapper paints a rounded fill and a border behind the label. Because the wrapper is
        // not opaque, super.paintComponent adds no rectangular background, and the label is
        // painted on top afterwards as a child.
        JPanel wrapper = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(DesignTokens.BG_PAGE_ADMIN);
                // Width and height are reduced by 1 so the 1-pixel outline stays inside the
                // component bounds; both arcs are 12 px.
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
                g2.setColor(DesignTokens.COLOR_BORDER);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        // Non-opaque, so the corners outside the rounded shape show the sidebar background.
        wrapper.setOpaque(false);
        wrapper.add(badge, BorderLayout.CENTER);
        wrapper.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Minimum, preferred and maximum are all set to the preferred width plus 12, e.g. 96
        // becomes 108. This stops BoxLayout from stretching the badge to the sidebar width or
        // squeezing it.
        Dimension pref = wrapper.getPreferredSize();
        Dimension fixed = new Dimension(pref.width + 12, pref.height);
        wrapper.setPreferredSize(fixed);
        wrapper.setMinimumSize(fixed);
        wrapper.setMaximumSize(fixed);
        return wrapper;
    }

    /**
     * Erstellt Version-Panel (einheitlich in Breite wie andere Sektionen).
     */
    private JPanel erstelleVersionPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(UIManager.getColor("Panel.background"));
        applySidebarSectionWidth(panel);

        panel.add(sektionsLabel("Version"));
        panel.add(Box.createVerticalStrut(6));
        panel.add(versionBadge(Config.getVersion()));
        lockSidebarSectionHeight(panel);

        return panel;
    }

    /**
     * Erstellt Modul-Panel (einheitlich in Breite wie andere Sektionen).
     */
    private JPanel erstelleModulePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(UIManager.getColor("Panel.background"));
        applySidebarSectionWidth(panel);

        panel.add(sektionsLabel("Aktivierte Module"));
        panel.add(Box.createVerticalStrut(6));

        // Lade aktivierte Modulnamen verzögert
        if (cachedAktivierteModuleNamen == null) {
            // Zeige "Lade Module..." während des Ladens
            SwingUtilities.invokeLater(() -> {
                // This runnable runs in a later event-queue pass, after the section has already
                // been added with the placeholder label. It fills the cache and then updates the
                // captured section panel in place. Later builds find the cache filled and render
                // it directly.
                try {
                    // LicenseChecker initialisieren
                    LicenseChecker.getModuleName("01");

                    // A null or empty code array leaves the cache as an empty list and logs a
                    // warning, so the section shows the no-modules hint.
                    String[] alleModuleCodes = LicenseChecker.getAllModuleCodes(lizenz);
                    cachedAktivierteModuleNamen = new ArrayList<>();

                    if (alleModuleCodes != null && alleModuleCodes.length > 0) {
                        List<String> modulesWithUnknownName = new ArrayList<>();
                        List<String> modulesWithName = new ArrayList<>();

                        for (String code : alleModuleCodes) {
                            // Blank codes are skipped. A name is added only when LicenseChecker
                            // reports the module as active and returns a non-blank name.
                            if (code != null && !code.trim().isEmpty()) {
                                // Prüfe, ob Modul lizenziert UND aktiviert ist
                                if (LicenseChecker.isModuleActive(lizenz, code)) {
                                    String name = LicenseChecker.getModuleName(code);
                                    if (name != null && !name.trim().isEmpty()) {
                                        // Names are kept in the order the codes were returned, and
                                        // that order is the display order.
                                        cachedAktivierteModuleNamen.add(name);
                                        if (name.startsWith("Unbekanntes Modul")) {
                                            modulesWithUnknownName.add(code + "=" + name);
                                        } else {
                                            modulesWithName.add(code + "=" + name);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        logger.logWarning("Keine Modul-Codes gefunden");
                    }
                    // The count logged here is the number of active module names kept, not the
                    // number of codes checked.
                    logger.logInfo("Aktivierte Module geladen: " + cachedAktivierteModuleNamen.size());
                    // Aktualisiere Panel
                    aktualisiereModulePanel(panel);
                } catch (Exception e) {
                    logger.logError("Fehler beim Laden der Module", e);
                    // On any failure the cache becomes an empty list rather than null, so the hint
                    // is shown and later sidebar rebuilds do not retry the load until
                    // ladeModuleNeu clears the cache.
                    cachedAktivierteModuleNamen = new ArrayList<>();
                    aktualisiereModulePanel(panel);
                }
            });

            // This placeholder is italic and not bold, so aktualisiereModulePanel removes it once
            // the names arrive.
            JLabel loadingLabel = new JLabel("Lade Module...");
            loadingLabel.setFont(UIManager.getFont("Label.font").deriveFont(Font.ITALIC, 11f));
            loadingLabel.setForeground(new Color(100, 100, 100));
            applySidebarLabelWidth(loadingLabel);
            panel.add(loadingLabel);
        } else {
            aktualisiereModulePanel(panel);
        }

        // Locks the height to fit the placeholder; aktualisiereModulePanel locks it again after
        // the content changes.
        lockSidebarSectionHeight(panel);
        return panel;
    }

    /**
     * Aktualisiert das Modul-Panel mit den geladenen Modulnamen
     */
    private void aktualisiereModulePanel(JPanel panel) {
        // Entferne alle Module-spezifischen Komponenten (behalte nur das Label)
        List<Component> toRemove = new ArrayList<>();
        // Every child except a JLabel with a bold font is removed. In practice that keeps only the
        // heading from sektionsLabel and drops struts, the placeholder, module rows and the hint.
        // The method can therefore run repeatedly without duplicating rows.
        for (Component comp : panel.getComponents()) {
            if (!(comp instanceof JLabel) || comp.getFont() == null || !comp.getFont().isBold()) {
                toRemove.add(comp);
            }
        }
        for (Component comp : toRemove) {
            panel.remove(comp);
        }

        // Replaces the heading's spacing strut, which was removed together with the other
        // non-label children.
        panel.add(Box.createVerticalStrut(6));

        if (cachedAktivierteModuleNamen != null && !cachedAktivierteModuleNamen.isEmpty()) {
            // The check icon is loaded once and shared by every row; if it fails to load, the rows
            // show text only.
            ImageIcon haken = SvgLoader.loadSvgIconTinted(
                "/rsc/Icon/svg/check.svg", 13, DesignTokens.COLOR_SUCCESS);
            for (String moduleName : cachedAktivierteModuleNamen) {
                JLabel module = new JLabel(moduleName);
                if (haken != null) {
                    module.setIcon(haken);
                    module.setIconTextGap(8);
                }
                module.setFont(UIManager.getFont("Label.font")
                    .deriveFont(Math.max(12f, Config.getAppTextFont().getSize2D())));
                module.setForeground(DesignTokens.TEXT_PRIMARY);
                // The tooltip repeats the full name for cases where the fixed sidebar width cuts
                // the label text short.
                module.setToolTipText(moduleName);
                applySidebarLabelWidth(module);
                panel.add(module);
                panel.add(Box.createVerticalStrut(3));
            }
        } else {
            // A null or empty cache, including the empty list left by a load failure, shows a
            // warning-styled hint instead of module rows.
            JLabel noActiveLabel = erstelleHinweisLabel("Keine Module aktiviert", "WARNING");
            panel.add(noActiveLabel);
            panel.add(Box.createVerticalStrut(5));
        }

        // The panel was already laid out with the old content, so its height cap is recomputed and
        // a revalidate and repaint are requested.
        lockSidebarSectionHeight(panel);
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Erstellt das Logo-Panel mit Vertreiber-Logo und Copyright
     */
    private JPanel erstelleLogoPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBackground(UIManager.getColor("Panel.background"));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 0, 4, 0));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);  // An Panel-Position ausrichten

        // Content Panel für Logo und Copyright untereinander
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBackground(UIManager.getColor("Panel.background"));
        contentPanel.setOpaque(true);
        contentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);  // An Panel-Position ausrichten

        // UIUtils supplies the distributor logo scaled into a 200×48 area.
        JPanel logoLabel = UIUtils.createDistributorLogoLabel(200, 48);
        logoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);  // An Panel-Position ausrichten
        logoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        logoLabel.setToolTipText("https://vertrieb.example/ öffnen");
        // A click opens the distributor website in the default browser when the Desktop API is
        // supported; any failure is logged as an error.
        logoLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    if (java.awt.Desktop.isDesktopSupported()) {
                        java.awt.Desktop.getDesktop().browse(new java.net.URI("https://vertrieb.example/"));
                    }
                } catch (Exception ex) {
                    util.LogManager.getInstance().logError("Vertreiber-Website konnte nicht geöffnet werden", ex);
                }
            }
        });
        contentPanel.add(logoLabel);

        // Copyright darunter
        contentPanel.add(Box.createVerticalStrut(6));

        JLabel copyright = new JLabel("© 2026 Cidaris");
        copyright.setFont(UIManager.getFont("Label.font").deriveFont(10f));
        copyright.setForeground(UIManager.getColor("Label.foreground"));
        copyright.setAlignmentX(Component.LEFT_ALIGNMENT);  // An Panel-Position ausrichten
        Dimension copyPref = copyright.getPreferredSize();
        copyright.setMinimumSize(copyPref);
        copyright.setMaximumSize(new Dimension(Integer.MAX_VALUE, copyPref.height));
        contentPanel.add(copyright);

        panel.add(contentPanel, BorderLayout.CENTER);
        // Höhe auf die bevorzugte Höhe fixieren, damit das Panel nicht wächst
        Dimension logoPref = panel.getPreferredSize();
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(1, logoPref.height)));

        return panel;
    }

    /**
     * Initialisiert das Haupt-Panel; weitere Panels werden bei Bedarf geladen.
     */
    private void initialisierePanels() {
        // Nur Haupt-Panel sofort laden
        adminPanel = new AdminPanel(this);
        // Only the selection panel is built up front. setLizenz calls this again, which adds a new
        // AdminPanel under "admin", and CardLayout then shows the newer instance for that name.
        cardPanel.add(adminPanel, "admin");

        // Panels werden bei Bedarf lazy-loaded
    }

    /**
     * Erstellt das Footer-Panel mit Aktionen für Startseite und Beenden.
     */
    private JPanel erstelleFooterPanel() {
        // The home action leads to zeigeStartseite, which closes this window; the exit action goes
        // through ShutdownManager for the whole application.
        return UIUtils.createAdminMainFrameFooter(
            lizenz,
            e -> zeigeStartseite(),
            e -> ShutdownManager.getInstance().shutdown()
        );
    }

    /**
     * Used by the master-data view, which receives the current license at construction.
     */
    public LizenzManager getLizenz() { return lizenz; }

    /**
     * Zeigt das Admin-Hauptpanel.
     */
    public void zeigeAdminPanel() {
        // Revalidate and repaint make sure the card area is redrawn right after the switch.
        cardLayout.show(cardPanel, "admin");
        revalidate();
        repaint();
    }

    /**
     * Zeigt Admin-Auswertungen (ProduktionAdminPanel).
     */
    public void zeigeProduktionPanel() {
        // App-Icon vor Panel-Wechsel erneut setzen
        TaskbarIconManager.setAppIcon(this);

        // On first use, the loading card is shown and the panel is built in a later event-queue
        // pass, so the loading card can paint before construction occupies the event thread. Later
        // calls switch straight to the existing card.
        if (produktionPanel == null) {
            // Lazy Loading
            cardLayout.show(cardPanel, "loading");
            revalidate();
            repaint();

            javax.swing.SwingUtilities.invokeLater(() -> {
                produktionPanel = new ProduktionAdminPanel(lizenz, this);
                cardPanel.add(produktionPanel, "produktion");

                // Panel anzeigen
                cardLayout.show(cardPanel, "produktion");
                revalidate();
                repaint();

                // App-Icon nach Erstellen erneut setzen
                TaskbarIconManager.setAppIcon(this);
            });
        } else {
            // Panel ist bereits geladen
            cardLayout.show(cardPanel, "produktion");
            revalidate();
            repaint();
        }
    }

    /**
     * Prüft, ob der Admin-Zugriff noch als angemeldet gilt.
     */
    private boolean isAdminSessionValid() {
        if (!adminAccessGranted) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - lastAdminActivityTimestamp;
        if (elapsed > ADMIN_SESSION_TIMEOUT_MS) {
            adminAccessGranted = false;
            logger.logInfo("Admin-Session nach Inaktivität abgelaufen");
            return false;
        }
        return true;
    }

    /**
     * Prüft den Zugriff auf den Admin-Bereich über den aktuell angemeldeten Benutzer.
     */
    private boolean ensureAdminAccess() {
        // Access is granted when the current user holds at least one of these six permissions.
        // Otherwise a warning dialog is shown, false is returned, and adminAccessGranted is left
        // unchanged.
        if (!AccessControl.hasPermission(UserPermission.MODUL_KONFIGURATION)
                && !AccessControl.hasPermission(UserPermission.CONFIG_ALLGEMEIN)
                && !AccessControl.hasPermission(UserPermission.CONFIG_KRITISCH)
                && !AccessControl.hasPermission(UserPermission.STAMMDATENVERWALTUNG)
                && !AccessControl.hasPermission(UserPermission.BETRIEBSANGABEN)
                && !AccessControl.hasPermission(UserPermission.BENUTZERVERWALTUNG)) {
            JOptionPane.showMessageDialog(this,
                "Keine Berechtigung für die Konfiguration.",
                "Zugriff verweigert",
                JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // Every successful check sets the flag again and stamps the current time.
        adminAccessGranted = true;
        lastAdminActivityTimestamp = System.currentTimeMillis();
        return true;
    }

    /**
     * Prüft eine spezifische Berechtigung für einen Admin-Bereich.
     */
    private boolean ensurePermission(UserPermission permission, String bereich) {
        // Access is checked in two stages: first the general admin check, which shows its own
        // dialog on failure, then the specific permission. A user holding only BETRIEBSANGABEN
        // passes the first stage but gets "Keine Berechtigung für: Allgemeine Einstellungen" when
        // opening the general settings.
        if (!ensureAdminAccess()) {
            return false;
        }
        if (!AccessControl.hasPermission(permission)) {
            JOptionPane.showMessageDialog(this,
                "Keine Berechtigung für: " + bereich,
                "Zugriff verweigert",
                JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Zeigt das Konfigurations-Panel.
     */
    public void zeigeConfigPanel() {
        // This view needs only general admin access, not a specific permission.
        if (!ensureAdminAccess()) {
            return;
        }
        if (configPanel == null) {
            configPanel = new ConfigPanel(this);
            cardPanel.add(configPanel, "config");
        }
        cardLayout.show(cardPanel, "config");
        revalidate();
        repaint();
    }

    /**
     * Zeigt das integrierte Datenschutz-Info-Panel.
     */
    public void zeigeDatenschutzPanel() {
        if (!ensureAdminAccess()) {
            return;
        }
        // The first open builds the panel; each later open keeps the same instance but reloads its
        // content.
        if (datenschutzPanel == null) {
            datenschutzPanel = new DatenschutzPanel(this);
            cardPanel.add(datenschutzPanel, "datenschutz");
        } else {
            // Bei wiederholtem Öffnen: Inhalt neu laden
            datenschutzPanel.reloadContent();
        }
        cardLayout.show(cardPanel, "datenschutz");
        revalidate();
        repaint();
    }

    /**
     * Zeigt das Panel für allgemeine Einstellungen.
     */
    public void zeigeConfigEditPanel() {
        // Both the permission check and the lazy creation must succeed before the card exists; on
        // denial the current view stays as it is.
        if (!ensurePermission(UserPermission.CONFIG_ALLGEMEIN, "Allgemeine Einstellungen")) {
            return;
        }
        if (configEditPanel == null) {
            configEditPanel = new ConfigEditPanel(this);
            cardPanel.add(configEditPanel, "configEdit");
        }
        cardLayout.show(cardPanel, "configEdit");
        revalidate();
        repaint();
    }

    /**
     * Zeigt das Panel für kritische Einstellungen und aktiviert den Shared-Tab,
     * falls die geteilte Konfiguration aktiv ist.
     */
    public void zeigeSharedConfigEditPanel() {
        if (!ensurePermission(UserPermission.CONFIG_KRITISCH, "Kritische Einstellungen")) {
            return;
        }
        // This shares its field and the card "configCriticalEdit" with
        // zeigeConfigCriticalEditPanel, so whichever method runs first creates the single instance
        // both of them use.
        if (configCriticalEditPanel == null) {
            configCriticalEditPanel = new ConfigCriticalEditPanel(this);
            cardPanel.add(configCriticalEditPanel, "configCriticalEdit");
        }
        // Panel anzeigen
        cardLayout.show(cardPanel, "configCriticalEdit");
        // Aktiviere Shared-Tab falls vorhanden
        if (SharedConfigManager.isEnabled()) {
            // The tab is selected after the card is shown, and only when the shared configuration
            // is enabled; otherwise the panel keeps whatever tab it last had.
            configCriticalEditPanel.showSharedConfigTab();
        }
        revalidate();
        repaint();
    }

    /**
     * Zeigt das Panel für kritische Einstellungen.
     */
    public void zeigeConfigCriticalEditPanel() {
        if (!ensurePermission(UserPermission.CONFIG_KRITISCH, "Kritische Einstellungen")) {
            return;
        }
        if (configCriticalEditPanel == null) {
            configCriticalEditPanel = new ConfigCriticalEditPanel(this);
            cardPanel.add(configCriticalEditPanel, "configCriticalEdit");
        }
        cardLayout.show(cardPanel, "configCriticalEdit");
        revalidate();
        repaint();
    }

    /**
     * Öffnet die Stammdatenverwaltung.
     * Zeigt zunächst einen Ladebildschirm; nach 20 s wird das Panel mit Warnung dennoch angezeigt.
     */
    public void zeigeStammdatenverwaltungPanel() {
        // STAMMDATENVERWALTUNG must be held in addition to general admin access.
        if (!ensurePermission(UserPermission.STAMMDATENVERWALTUNG, "Stammdatenverwaltung")) {
            return;
        }
        // The first open builds the panel asynchronously; later opens show the existing
        // "containerLogic" card straight away.
        if (stammdatenverwaltungPanel == null) {
            // Sofort Ladebildschirm anzeigen (ab 20 s wird das Panel ggf. mit Warnung geöffnet)
            cardLayout.show(cardPanel, "loading");
            // The animation is restarted because the loading card may have been shown and stopped
            // before.
            if (loadingPanel != null) {
                loadingPanel.restartAnimation();
            }
            revalidate();
            repaint();

            // The load callback, the timeout timer and the error path all share this one flag.
            // compareAndSet(false, true) lets only the first of them act, so the panel or the
            // error is shown exactly once and later arrivals do nothing.
            AtomicBoolean loadFinished = new AtomicBoolean(false);
            // A Swing timer fires on the event thread, so showing the panel here needs no extra
            // hand-off.
            javax.swing.Timer loadTimeout = new javax.swing.Timer(CONTAINER_LOGIC_LOAD_TIMEOUT_MS, e -> {
                if (loadFinished.compareAndSet(false, true)) {
                    logger.logWarning("Stammdatenverwaltung: Lade-Timeout nach 20 s – Panel wird angezeigt.");
                    showStammdatenverwaltungPanelOrFallback(true);
                }
            });
            // One-shot: without this the timer would keep firing every 20 s, although later
            // firings would lose the flag race anyway.
            loadTimeout.setRepeats(false);
            loadTimeout.start();

            // Construction is deferred so the loading card shown above can paint first.
            SwingUtilities.invokeLater(() -> {
                try {
                    // The third argument is the completion callback. When it wins the race, it
                    // stops the timer and shows the panel without the timeout warning.
                    stammdatenverwaltungPanel = new StammdatenverwaltungPanel(this, getLizenz(), () -> {
                        if (loadFinished.compareAndSet(false, true)) {
                            loadTimeout.stop();
                            showStammdatenverwaltungPanelOrFallback(false);
                        }
                    });
                    // The card is registered once the constructor returns; showing it is left to
                    // the callback or the timeout.
                    cardPanel.add(stammdatenverwaltungPanel, "containerLogic");
                    // Angezeigt wird das Panel über den Callback nach dem Laden
                } catch (Exception ex) {
                    // A construction failure is always logged. The error dialog and the switch to
                    // the config card happen only if neither the timer nor the callback has
                    // already finished; otherwise only the log entry remains.
                    logger.logError("Fehler beim Erstellen der Stammdatenverwaltung", ex);
                    if (loadFinished.compareAndSet(false, true)) {
                        loadTimeout.stop();
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Die Stammdatenverwaltung konnte nicht geöffnet werden:\n" + ex.getMessage(),
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                        cardLayout.show(cardPanel, "config");
                        revalidate();
                        repaint();
                    }
                }
            });
        } else {
            cardLayout.show(cardPanel, "containerLogic");
            revalidate();
            repaint();
        }
    }

    /**
     * Zeigt das Stammdaten-Panel (nach Lade-Timeout oder erfolgreichem Laden) oder eine Fehlermeldung.
     */
    private void showStammdatenverwaltungPanelOrFallback(boolean timedOut) {
        // When the panel exists, its card is shown, and after a timeout a warning is added that
        // the data may still be incomplete. When no panel exists, an error is shown and the view
        // switches to the config card.
        if (stammdatenverwaltungPanel != null) {
            cardLayout.show(cardPanel, "containerLogic");
            if (timedOut) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Das Laden der Stammdaten dauert ungewöhnlich lange.\n" +
                    "Das Panel wurde geöffnet – bitte \u201eDaten aktualisieren\u201c verwenden, falls Karten fehlen.",
                    "Lade-Timeout", JOptionPane.WARNING_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Die Stammdatenverwaltung konnte nicht geladen werden.",
                "Fehler", JOptionPane.ERROR_MESSAGE);
            cardLayout.show(cardPanel, "config");
        }
        revalidate();
        repaint();
    }

    /**
     * Zeigt das Betriebsangaben-Panel.
     */
    public void zeigeBetriebsangabenPanel() {
        if (!ensurePermission(UserPermission.BETRIEBSANGABEN, "Betriebsangaben")) {
            return;
        }
        if (betriebsangabenPanel == null) {
            betriebsangabenPanel = new BetriebsangabenPanel(this);
            cardPanel.add(betriebsangabenPanel, "betriebsangaben");
        }
        cardLayout.show(cardPanel, "betriebsangaben");
        revalidate();
        repaint();
    }

    /**
     * Zeigt das Benutzerverwaltungs-Panel.
     */
    public void zeigeBenutzerVerwaltungPanel() {
        if (!ensurePermission(UserPermission.BENUTZERVERWALTUNG, "Benutzerverwaltung")) {
            return;
        }
        // Panel bei jedem Öffnen neu erstellen
        if (benutzerVerwaltungPanel != null) {
            // The old instance is removed before the new one is added under the same name, so the
            // container holds only one user-management panel and each open starts with freshly
            // loaded data.
            cardPanel.remove(benutzerVerwaltungPanel);
        }
        benutzerVerwaltungPanel = new BenutzerVerwaltungPanel(this);
        cardPanel.add(benutzerVerwaltungPanel, "benutzerverwaltung");
        cardLayout.show(cardPanel, "benutzerverwaltung");
        revalidate();
        repaint();
    }

    /**
     * Zeigt die Einstellungen des aktuell angemeldeten Benutzers (Benutzer ohne BENUTZERVERWALTUNG).
     */
    public void zeigeMeineEinstellungenPanel() {
        // Only a logged-in user is required here; no admin permission is checked.
        if (!AccessControl.isAuthenticated()) {
            JOptionPane.showMessageDialog(this, "Nicht angemeldet.", "Zugriff verweigert", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Users allowed to manage all users are redirected to the full user management, which runs
        // its own permission checks.
        if (AccessControl.hasPermission(UserPermission.BENUTZERVERWALTUNG)) {
            zeigeBenutzerVerwaltungPanel();
            return;
        }
        // This view is also rebuilt on every open, using the same remove-then-add order as the
        // user management.
        if (meineEinstellungenPanel != null) {
            cardPanel.remove(meineEinstellungenPanel);
        }
        meineEinstellungenPanel = new BenutzerSelbstEinstellungenPanel(this);
        cardPanel.add(meineEinstellungenPanel, "meineeinstellungen");
        cardLayout.show(cardPanel, "meineeinstellungen");
        revalidate();
        repaint();
    }

    /**
     * Zeigt den PDF-Tab (PDF-Dokumente wählen) im Einstellungen-Panel.
     */
    public void zeigePdfLayoutPanel() {
        // The general check runs first, and zeigeConfigEditPanel then adds the CONFIG_ALLGEMEIN
        // check. The null check covers the case where that second check refused access before the
        // panel was ever built.
        if (!ensureAdminAccess()) {
            return;
        }
        // The card must be shown before the tab is selected, because the tab switch acts on the
        // panel that this call may create.
        zeigeConfigEditPanel();
        if (configEditPanel != null) {
            configEditPanel.showPdfDokumenteTab();
        }
    }

    /**
     * Zeigt den Client-Einstellungen-Tab im Einstellungen-Panel.
     */
    public void zeigeClientEinstellungenPanel() {
        // Same order as zeigePdfLayoutPanel: general check, then the settings panel with its own
        // permission check, then the tab switch if the panel exists.
        if (!ensureAdminAccess()) {
            return;
        }
        zeigeConfigEditPanel();
        if (configEditPanel != null) {
            configEditPanel.showClientEinstellungenTab();
        }
    }

    /**
     * Zeigt das Kundenverwaltung-Panel.
     */
    public void zeigeKundenVerwaltungPanel() {
        // This view needs only general admin access; its panel is created once and reused.
        if (!ensureAdminAccess()) {
            return;
        }
        if (kundenVerwaltungPanel == null) {
            kundenVerwaltungPanel = new KundenVerwaltungPanel(this);
            cardPanel.add(kundenVerwaltungPanel, "kundenVerwaltung");
        }
        cardLayout.show(cardPanel, "kundenVerwaltung");
        revalidate();
        repaint();
    }

    /**
     * Zeigt das Datenauswertung-Panel mit Chart.js.
     */
    public void zeigeDatenauswertungPanel() {
        if (!ensureAdminAccess()) {
            return;
        }
        // Created once on first open and reused afterwards, like the other lazily built views.
        if (datenauswertungPanel == null) {
            datenauswertungPanel = new PanelDatenauswertungChartJS(this);
            cardPanel.add(datenauswertungPanel, "datenauswertung");
        }
        cardLayout.show(cardPanel, "datenauswertung");
        revalidate();
        repaint();
    }

    /**
     * Zeigt wieder die Auswahlseite (FrameStart) und schließt den Admin-Bereich.
     */
    public void zeigeStartseite() {
        // A new FrameStart is opened with the license and this frame, and this window is then
        // disposed. All lazily created views are released along with it.
        new FrameStart(lizenz, true, true, this);
        dispose();
    }

    /**
     * Überschreibt setVisible, um das App-Icon für die Taskleiste zu setzen
     * UND um Vollbild beizubehalten
     */
    @Override
    public void setVisible(boolean visible) {
        // The preparation below runs only on a hidden-to-visible transition; calls made while
        // already visible skip straight to the superclass.
        boolean wasVisible = isVisible();
        // pack lays out every component and the frame is maximized before it first appears, so it
        // never shows at its initial 1200×800 size.
        if (visible && !wasVisible) {
            // GraphicsOptimizer beim Sichtbarwerden initialisieren
            GraphicsOptimizer.initialize();

            // App-Icon setzen bevor das Fenster sichtbar wird
            TaskbarIconManager.setAppIcon(this);

            // pack() aufrufen, um alle Komponenten zu layouten
            pack();
            revalidate();
            repaint();

            // Sofort Vollbild setzen
            setExtendedState(JFrame.MAXIMIZED_BOTH);
        }

        super.setVisible(visible);

        // Nach super.setVisible() erneut Vollbild setzen (damit es nicht überschrieben wird)
        if (visible) {
            // Queued on the event thread so the maximize runs after the show itself has been
            // processed.
            SwingUtilities.invokeLater(() -> {
                setExtendedState(JFrame.MAXIMIZED_BOTH);
            });
        }

        // Wenn sichtbar, Modul-Anzeige mit kleiner Verzögerung aktualisieren
        if (visible) {
            // Each setVisible(true), including repeated ones, schedules a one-shot 100 ms timer
            // that rebuilds the whole sidebar through aktualisiereModulAnzeige, using the module
            // cache when it is filled.
            javax.swing.Timer modulTimer = new javax.swing.Timer(100, evt -> {
                aktualisiereModulAnzeige();
                ((javax.swing.Timer)evt.getSource()).stop();
            });
            modulTimer.setRepeats(false);
            modulTimer.start();
        }
    }

    /**
     * Setzt den LizenzManager neu.
     */
    public void setLizenz(LizenzManager neueLizenz) {
        // Replacing the license refreshes both the admin card and every sidebar section, since the
        // licensee data and the active modules depend on it.
        this.lizenz = neueLizenz;
        // Admin-Panel neu initialisieren
        initialisierePanels();
        // Only the card container is refreshed here; the newly added admin card becomes the one
        // shown for "admin" the next time that name is selected.
        cardPanel.revalidate();
        cardPanel.repaint();

        // Left-Panel neu aufbauen
        leftPanel.removeAll();
        // leftPanel is final and keeps its BoxLayout, border and size limits; only its children
        // are replaced. The order of sections, struts and glue must match erstelleLinkesPanel and
        // aktualisiereModulAnzeige.
        leftPanel.add(erstelleLizenznehmerPanel());
        leftPanel.add(Box.createVerticalStrut(20));
        leftPanel.add(erstelleVersionPanel());
        leftPanel.add(Box.createVerticalStrut(20));
        leftPanel.add(erstelleModulePanel());
        leftPanel.add(Box.createVerticalGlue());
        leftPanel.add(erstelleLogoPanel());
        leftPanel.revalidate();
        leftPanel.repaint();
    }

    /**
     * Setzt den Zugriffsstatus zurück.
     */
    public void resetAdminSession() {
        // Clears both access flags and the timestamp, putting the state back to what a freshly
        // built frame has.
        adminAccessGranted = false;
        criticalAccessGranted = false;
        lastAdminActivityTimestamp = 0L;
    }
    /**
     * Lädt die aktivierten Module aus ModuleConfig mit Cache.
     */
    private List<String[]> ladeModuleMitCache() {
        if (cachedModule == null) {
            try {
                cachedModule = ModuleConfig.getModulesAsList(false);
            } catch (Exception e) {
                cachedModule = new ArrayList<>();
            }
        }
        return cachedModule;
    }

    /**
     * Lädt Module neu (nach Konfigurationsänderung).
     */
    public void ladeModuleNeu() {
        // Zuerst ModuleConfig neu laden
        ModuleConfig.forceLoadModulesFromWeb();
        // Dann alle Caches löschen
        cachedModule = null;
        // The module data is reloaded from the web before any cache is cleared. Clearing the names
        // cache makes the rebuild below show the placeholder and load the names again.
        cachedAktivierteModuleNamen = null;
        moduleWarningsLogged = false;
        // LicenseChecker's own module cache is cleared too, so the reload does not return the old
        // names.
        LicenseChecker.clearModuleCache();
        // This rebuild happens right away, so the sidebar shows the placeholder until the deferred
        // load finishes.
        aktualisiereModulAnzeige();
    }

    /**
     * Aktualisiert die Modul-Anzeige im linken Panel.
     */
    public void aktualisiereModulAnzeige() {
        // Panel neu erstellen, um Modul-Anzeige zu aktualisieren
        leftPanel.removeAll();
        // Every sidebar section is rebuilt, not only the module list, so licensee and version data
        // are read afresh as well.
        leftPanel.add(erstelleLizenznehmerPanel());
        leftPanel.add(Box.createVerticalStrut(20));
        leftPanel.add(erstelleVersionPanel());
        leftPanel.add(Box.createVerticalStrut(20));
        leftPanel.add(erstelleModulePanel());
        leftPanel.add(Box.createVerticalGlue());
        leftPanel.add(erstelleLogoPanel());
        // Revalidate and repaint are needed because the children were swapped after the sidebar
        // had already been laid out.
        leftPanel.revalidate();
        leftPanel.repaint();
    }

    /**
     * Erstellt ein Hinweis-Label mit dezentem Look & Feel.
     * @param text Der anzuzeigende Text
     * @param type Typ des Hinweises: "ERROR", "WARNING", "INFO"
     */
    private JLabel erstelleHinweisLabel(String text, String type) {
        JLabel label = new JLabel(text);
        label.setFont(UIManager.getFont("Label.font").deriveFont(Font.ITALIC, 11f));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The type is upper-cased, so "warning" also matches, and any unrecognised value gets the
        // INFO style. A null type is not handled, because toUpperCase is called on it directly.
        switch (type.toUpperCase()) {
            case "ERROR":
                label.setForeground(Color.RED);
                label.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(220, 53, 69), 1),
                    BorderFactory.createEmptyBorder(5, 8, 5, 8)));
                label.setBackground(new Color(248, 215, 218));
                // JLabels do not paint their background unless they are opaque, so this call is
                // what makes the tinted fill visible.
                label.setOpaque(true);
                break;
            case "WARNING":
                label.setForeground(new Color(133, 100, 4));
                label.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(255, 193, 7), 1),
                    BorderFactory.createEmptyBorder(5, 8, 5, 8)));
                label.setBackground(new Color(255, 243, 205));
                label.setOpaque(true);
                break;
            case "INFO":
            default:
                label.setForeground(new Color(12, 84, 162));
                label.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(13, 110, 253), 1),
                    BorderFactory.createEmptyBorder(5, 8, 5, 8)));
                label.setBackground(new Color(207, 226, 255));
                label.setOpaque(true);
                break;
        }

        return label;
    }
}
