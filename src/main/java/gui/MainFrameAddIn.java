/*
 * Builds a maximized window whose centre area switches between module screens with a CardLayout,
 * with a header above and a footer below. The footer uses a second CardLayout to toggle between
 * the standard navigation bar and a bar for the quantity-report layout screen. Most show methods
 * first check the module license, switch to the "loading" card, build their panel once and cache
 * it in a field, then add it under a fixed card name and show it. Most panels are built in a
 * CompletableFuture and attached on the event thread; the admin API and ERP transfer screens load
 * data in a SwingWorker first. Load failures go through handlePanelLoadError, and the menu buttons
 * dispose this frame and open the admin frame.
 */
package gui;

import com.formdev.flatlaf.FlatLightLaf;

import core.Config;
import core.ErpTransferConfig;
import core.LicenseChecker;
import core.LizenzManager;
import core.ShutdownManager;

import gui.component.LoadingPanel;
import gui.panel.KundenVerwaltungPanel;
import gui.panel.LabelPrintModuleRootPanel;
import gui.panel.MengenrapportLayoutPflegePanel;
import gui.panel.PanelAdminApi;
import gui.panel.PanelDatenauswertungChartJS;
import gui.panel.PanelErpTransfer;
import gui.panel.PanelRueckverfolgbarkeit;
import gui.panel.ProduktionAdminPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import util.ClientTouchPanScrollSupport;
import util.LogManager;
import util.TaskbarIconManager;
import util.TouchKeyboardManager;
import util.UIUtils;

/**
 * Haupt-Frame für die AddIn-Version.
 * Die Module werden per CardLayout im Inhaltsbereich angezeigt.
 */
public class MainFrameAddIn extends JFrame {

    /**
     * Shared logger singleton; used for look-and-feel warnings and module load errors.
     */
    private static final LogManager logger = LogManager.getInstance();
    
    // UI Komponenten
    private CardLayout cardLayout = new CardLayout();
    /**
     * Holds the "loading" card from initializeUI plus each module panel, added lazily under names
     * such as "produktion" or "datenauswertung"; every show call passes this panel together with
     * cardLayout.
     */
    private JPanel cardPanel = new JPanel(cardLayout);
    /**
     * Built once in initializeUI and placed at the top of the main container.
     */
    private JPanel headerPanel;
    /**
     * Holds the "standard" footer card and, once created, the "mengenLayout" card.
     */
    private JPanel footerContainer;
    /** Wechselt zwischen Standard-Footer und Footer der Mengenrapport-Layoutpflege. */
    private CardLayout footerCardLayout;
    /**
     * Set before the layout-page footer is built, so ensureMengenrapportLayoutFooterPanel adds the
     * "mengenLayout" card only once.
     */
    private boolean mengenLayoutFooterAngelegt;
    
    // Panels (Lazy-Loading)
    private ProduktionAdminPanel produktionPanel = null;
    private KundenVerwaltungPanel kundenVerwaltungPanel = null;
    private PanelDatenauswertungChartJS datenauswertungPanel = null;
    /**
     * Padded wrapper card registered as "mengenrapportLayout"; it is non-null exactly when
     * mengenrapportLayoutPanel has been created.
     */
    private JPanel mengenrapportLayoutCard = null;
    /**
     * Inner layout panel; refreshData is called on it every time the layout page is shown.
     */
    private MengenrapportLayoutPflegePanel mengenrapportLayoutPanel = null;
    private PanelRueckverfolgbarkeit rueckverfolgbarkeitPanel = null;
    /**
     * Reused directly when its dashboard cache is fresh; otherwise its initial data is fetched in
     * a SwingWorker.
     */
    private PanelAdminApi adminApiPanel = null;
    private LabelPrintModuleRootPanel labelPrintModulePanel = null;
    /**
     * Created only after ErpTransferConfig.load succeeded; once set, later calls show it without
     * reloading the configuration.
     */
    private PanelErpTransfer erpTransferPanel = null;
    
    // Lizenzkontrolle
    private LizenzManager lizenz;
    
    /** Ladeanimation (Lazy Load von Modulen). */
    private LoadingPanel loadingPanel;

    /**
     * @param lizenz Lizenzmanager
     */
    public MainFrameAddIn(LizenzManager lizenz) {
        // A null anchor makes positionFrameOnAnchorScreen return at once, so the frame keeps the
        // default location.
        this(lizenz, null);
    }

    /**
     * @param lizenz            Lizenzmanager
     * @param anchorWindow      Fenster, auf dessen Monitor der Frame positioniert wird; {@code null} = Standardposition
     */
    public MainFrameAddIn(LizenzManager lizenz, Window anchorWindow) {
        this.lizenz = lizenz;
        
        setTitle("Cidaris Module");
        setSize(1200, 800);
        // Closing the window does nothing by itself; shutdown handling comes from the listener
        // registered on ShutdownManager.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        ShutdownManager.getInstance().registerWindowListener(this);
        
        // Runs before initializeUI, so the frame already sits on the anchor's monitor when the
        // maximized state is requested there.
        positionFrameOnAnchorScreen(anchorWindow);
        
        initializeUI();
        setupWindowListeners();
    }

    /**
     * Positioniert {@code this} auf denselben Monitor wie das GraphicsConfiguration des {@code anchorWindow};
     * nutzt {@link Toolkit#getScreenInsets(GraphicsConfiguration)} inkl. Taskbar am betreffenden Schirm.
     */
    private void positionFrameOnAnchorScreen(Window anchorWindow) {
        // Without an anchor, or when it has no graphics configuration, the default location is
        // kept.
        if (anchorWindow == null) {
            return;
        }
        java.awt.GraphicsConfiguration gc = anchorWindow.getGraphicsConfiguration();
        if (gc == null) {
            return;
        }
        java.awt.Rectangle bounds = gc.getBounds();
        java.awt.Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        // Offsets 40 pixels inside the usable area; for example, a monitor at bounds x=1920, y=0
        // with a 40-pixel top taskbar gives location (1960, 80).
        int x = bounds.x + insets.left + 40;
        int y = bounds.y + insets.top + 40;
        setLocation(x, y);
    }
    
    /**
     * Zeigt direkt das angegebene Panel an (ohne Lizenz).
     * 
     * @param startPanel Das anzuzeigende Panel
     * @param name Der Name für das CardLayout
     */
    public MainFrameAddIn(JPanel startPanel, String name) {
        // No license here, so every LicenseChecker call from this frame receives null; this
        // constructor also keeps JFrame's default close operation.
        this.lizenz = null;
        
        setTitle("Cidaris Module");
        setSize(1200, 800);
        
        initializeUI();
        setupWindowListeners();
        
        // Wenn ein Panel übergeben wurde, füge es direkt hinzu
        if (startPanel != null) {
            // Added after the "loading" card from initializeUI and shown in its place; a null
            // panel leaves the loading card visible.
            cardPanel.add(startPanel, name);
            cardLayout.show(cardPanel, name);
        }
    }
    
    /**
     * Initialisiert die Benutzeroberfläche
     */
    private void initializeUI() {
        // FlatLaf Look and Feel setzen
        try {
            // Applies the admin theme context, installs FlatLaf globally and refreshes this
            // frame's tree; any failure is only logged, so the UI continues with the current look
            // and feel.
            GuiInitializer.initialize(UiThemeContext.ADMIN);
            UIManager.setLookAndFeel(new FlatLightLaf());
            SwingUtilities.updateComponentTreeUI(this);
        } catch (Exception e) {
            logger.logWarning("Fehler bei der FlatLaf-Initialisierung: " + e.getMessage());
        }
        
        // Fenster nach dem Öffnen maximieren
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        
        // Standard-Window-Decoration verwenden
        setUndecorated(false);
        
        // ContentPane konfigurieren
        JPanel contentPane = (JPanel) getContentPane();
        // Zero gaps and an empty border let header, content and footer sit flush against the frame
        // edges.
        contentPane.setLayout(new BorderLayout(0, 0));
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        contentPane.setBackground(Config.getAppContentBgColor());
        
        // Haupt-Container
        JPanel mainContainer = new JPanel(new BorderLayout(0, 0));
        mainContainer.setBackground(Config.getAppContentBgColor());
        
        // Header
        headerPanel = UIUtils.erstelleHeaderPanel();
        mainContainer.add(headerPanel, BorderLayout.NORTH);
        
        // Card Panel für Inhalte
        cardPanel.setBackground(Config.getAppContentBgColor());
        
        // The loading card is added first, so it is the initial card and the one each lazy load
        // switches to while it works.
        loadingPanel = new LoadingPanel();
        cardPanel.add(loadingPanel, "loading");

        // Second CardLayout for the footer; only "standard" exists until the layout page is first
        // opened.
        footerCardLayout = new CardLayout();
        footerContainer = new JPanel(footerCardLayout);
        footerContainer.setOpaque(false);

        // Needs lizenz to be assigned already, which both constructors do before calling
        // initializeUI.
        JPanel standardFooter = erstelleFooterPanel();
        footerContainer.add(standardFooter, "standard");
        footerCardLayout.show(footerContainer, "standard");

        mainContainer.add(cardPanel, BorderLayout.CENTER);
        mainContainer.add(footerContainer, BorderLayout.SOUTH);
        
        contentPane.add(mainContainer, BorderLayout.CENTER);
        
        // Icon setzen (für Alt+Tab und Taskleiste)
        TaskbarIconManager.setAppIcon(this);
        
        // Keeps the loading card visible until a show method switches to a module.
        cardLayout.show(cardPanel, "loading");

        // Tastatur-Unterstützung installieren (nur touch-Modus)
        if (TouchKeyboardManager.getInstance().isSystemKeyboardMode()) {
            // Keyboard support is only installed in system keyboard mode.
            TouchKeyboardManager.getInstance().installKeyboardSupport(this);
        }
        // Installs touch pan scrolling configured for this frame class.
        ClientTouchPanScrollSupport.install(ClientTouchPanScrollSupport.forWindow(MainFrameAddIn.class));
    }
    
    /**
     * Setzt die Fenstereigenschaften und WindowListener
     */
    private void setupWindowListeners() {
        // WindowListener für Shutdown registrieren
        ShutdownManager.getInstance().registerWindowListener(this);
    }
    
    /**
     * Erstellt das Footer-Panel mit den Navigationsbuttons
     */
    private JPanel erstelleFooterPanel() {
        // "Menü" calls zeigeAdminPanel, which disposes this frame; the exit button hands over to
        // ShutdownManager.shutdown; the current license, possibly null, is passed to the factory.
        return UIUtils.createAdminMainFrameFooter(
            lizenz,
            "Menü",
            e -> zeigeAdminPanel(),
            e -> ShutdownManager.getInstance().shutdown(),
            Config.getAppContentBgColor(),
            true
        );
    }

    /**
     * Guards against use before initializeUI created the footer; called by every show method so
     * the layout-page footer does not stay visible on other screens.
     */
    private void showStandardFooter() {
        if (footerCardLayout != null && footerContainer != null) {
            footerCardLayout.show(footerContainer, "standard");
        }
    }

    /**
     * Ensures the card first; if the layout panel is still null no "mengenLayout" card exists and
     * CardLayout.show leaves the current footer unchanged.
     */
    private void showMengenrapportLayoutFooter() {
        ensureMengenrapportLayoutFooterPanel();
        if (footerCardLayout != null && footerContainer != null) {
            footerCardLayout.show(footerContainer, "mengenLayout");
        }
    }

    /** Footer der Layoutpflege: „Zurück zur Datenauswertung“ sowie Menü und Programm beenden. */
    private void ensureMengenrapportLayoutFooterPanel() {
        // Returns until the layout panel exists, so it only takes effect when called after
        // ensureMengenrapportLayoutCard created that panel.
        if (mengenLayoutFooterAngelegt || mengenrapportLayoutPanel == null) {
            return;
        }
        // Flag is set before building, so a repeated call cannot add a second "mengenLayout" card.
        mengenLayoutFooterAngelegt = true;

        Color bg = Config.getAppContentBgColor();
        // Takes the border colour from the active theme and falls back to a fixed gray when the
        // theme has none.
        Color topLine = UIManager.getColor("Component.borderColor");
        if (topLine == null) {
            topLine = UIConstants.BORDER_GRAY_FALLBACK;
        }

        JPanel bar = new JPanel(new BorderLayout(0, 0));
        bar.setBackground(bg);
        // A 2-pixel top line separates the footer from the content; the first row adds a 1-pixel
        // line below itself.
        bar.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, topLine));

        JPanel zeile1 = new JPanel(new BorderLayout(0, 0));
        zeile1.setBackground(bg);
        zeile1.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, topLine));

        JPanel zurueckWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        zurueckWrap.setOpaque(false);

        // Back button is 280 wide and uses the admin footer button height, so both rows line up.
        int h = UIConstants.FOOTER_BUTTON_SIZE_ADMIN.height;
        // The back action calls zeigeDatenauswertungDirekt, which also switches the footer back to
        // "standard".
        JButton btnZurueckDatenauswertung = UIUtils.createFooterButton("Zurück zur Datenauswertung",
            new Dimension(280, h), e -> zeigeDatenauswertungDirekt(), true);
        UIUtils.applyBackIcon(btnZurueckDatenauswertung);
        zurueckWrap.add(btnZurueckDatenauswertung);
        zeile1.add(zurueckWrap, BorderLayout.EAST);

        JPanel navZeile = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        navZeile.setBackground(bg);

        // Menu and exit buttons trigger the same actions as in the standard footer.
        JButton btnMenu = UIUtils.createFooterButton("Menü", UIConstants.FOOTER_BUTTON_SIZE_ADMIN,
            e -> zeigeAdminPanel(), true);
        JButton btnBeenden = UIUtils.createFooterButton("Programm beenden", UIConstants.FOOTER_BUTTON_SIZE_ADMIN,
            e -> ShutdownManager.getInstance().shutdown(), true);
        UIUtils.applyAdminMainFrameNavButtonIcons(btnMenu, btnBeenden);

        navZeile.add(btnMenu);
        navZeile.add(btnBeenden);

        // Stores the license on the bar under this client property key; skipped when the frame
        // runs without a license.
        if (lizenz != null) {
            bar.putClientProperty("cidaris.lizenzContext", lizenz);
        }

        bar.add(zeile1, BorderLayout.NORTH);
        bar.add(navZeile, BorderLayout.SOUTH);

        // Registered under the name that showMengenrapportLayoutFooter shows.
        footerContainer.add(bar, "mengenLayout");
    }
    
    /**
     * Zeigt die Startseite an (schließt dieses Fenster)
     */
    public void zeigeStartseite() {
        // Schließt dieses Fenster und öffnet FrameStart
        new FrameStart(lizenz, true, true, this);
        // The start frame is created with this frame as an argument before this frame is disposed.
        dispose();
    }
    
    /**
     * Zeigt das normale Admin-Panel (schließt dieses Fenster)
     */
    public void zeigeAdminPanel() {
        // Disposes this frame first, then opens the admin frame and passes this frame to it.
        dispose();
        new MainFrameAdmin(lizenz, this).setVisible(true);
    }
    
    /**
     * Zeigt das Produktionsdaten-Panel an (direkt, ohne Dialog)
     * Lazy-Loading: Panel wird erst beim ersten Aufruf erstellt
     */
    public void zeigeProduktionsdaten() {
        // Resets the footer in case the layout page was shown before.
        showStandardFooter();
        // Zeige Loading-Panel sofort
        cardLayout.show(cardPanel, "loading");
        revalidate();
        repaint();

        // supplyAsync runs on the common ForkJoinPool, so the panel constructor runs off the event
        // thread; the first call creates the panel and later calls return the cached one.
        CompletableFuture.supplyAsync(() -> {
            if (produktionPanel == null) {
                produktionPanel = new ProduktionAdminPanel(lizenz, null);
            }
            return produktionPanel;
        }).thenAcceptAsync(panel -> SwingUtilities.invokeLater(() -> {
            if (panel != null && panel.getParent() != cardPanel) {
                cardPanel.add(panel, "produktion");
            }
            cardLayout.show(cardPanel, "produktion");
            revalidate();
            repaint();
        })).exceptionally(ex -> {
            handlePanelLoadError("Produktionsdaten", ex);
            return null;
        });
    }
    
    /**
     * Zeigt das Kundenverwaltung-Panel an.
     * Wichtig: zuerst Coremodul-Lizenz prüfen und ohne Lizenz kein Panel hinzufügen.
     */
    public void zeigeKundendaten() {
        // Lizenzprüfung: Kundenstammdaten erfolgen über das Coremodul.
        if (!LicenseChecker.checkCoreLogicModule(lizenz, this)) {
            // A failed core-module check returns without switching cards, so the current screen
            // stays.
            return;
        }

        showStandardFooter();
        cardLayout.show(cardPanel, "loading");
        revalidate();
        repaint();

        CompletableFuture.supplyAsync(() -> {
            if (kundenVerwaltungPanel == null) {
                kundenVerwaltungPanel = new KundenVerwaltungPanel(lizenz);
            }
            return kundenVerwaltungPanel;
        }).thenAcceptAsync(panel -> SwingUtilities.invokeLater(() -> {
            if (panel != null && panel.getParent() != cardPanel) {
                cardPanel.add(panel, "kundenVerwaltung");
            }
            cardLayout.show(cardPanel, "kundenVerwaltung");
            revalidate();
            repaint();
        })).exceptionally(ex -> {
            handlePanelLoadError("Kundenverwaltung", ex);
            return null;
        });
    }
    
    /**
     * Zeigt das Datenauswertungs-Panel an (mit ChartJS)
     * Lazy-Loading: Panel wird erst beim ersten Aufruf erstellt
     */
    public void zeigeDatenauswertung() {
        // Lizenzprüfung
        if (!LicenseChecker.checkDatenauswertungModule(lizenz, this)) {
            return;
        }
        
        showStandardFooter();
        cardLayout.show(cardPanel, "loading");
        revalidate();
        repaint();

        CompletableFuture.supplyAsync(() -> {
            if (datenauswertungPanel == null) {
                // The analysis panel receives this frame as its constructor argument.
                datenauswertungPanel = new PanelDatenauswertungChartJS(this);
            }
            return datenauswertungPanel;
        }).thenAcceptAsync(panel -> SwingUtilities.invokeLater(() -> {
            if (panel != null && panel.getParent() != cardPanel) {
                cardPanel.add(panel, "datenauswertung");
            }
            cardLayout.show(cardPanel, "datenauswertung");
            revalidate();
            repaint();
        })).exceptionally(ex -> {
            handlePanelLoadError("Datenauswertung", ex);
            return null;
        });
    }

    /**
     * Zeigt die Format- und Mengenkonfiguration des Mengenrapports an.
     */
    public void zeigeMengenrapportLayoutPflege() {
        // Needs both the analysis module and active production accounting; either failing check
        // returns without changing the screen.
        if (!LicenseChecker.checkDatenauswertungModule(lizenz, this)) {
            return;
        }
        if (!LicenseChecker.istProduktionskontierungAktiv(lizenz)) {
            return;
        }
        // The card is built synchronously on the calling thread, then refreshData reloads the
        // layout data on every visit before the card and its footer are shown.
        ensureMengenrapportLayoutCard();
        mengenrapportLayoutPanel.refreshData();
        cardLayout.show(cardPanel, "mengenrapportLayout");
        showMengenrapportLayoutFooter();
        revalidate();
        repaint();
    }

    /**
     * Blendet Format-/Mengenseite aus und zeigt wieder {@link PanelDatenauswertungChartJS}.
     */
    public void zeigeDatenauswertungDirekt() {
        // Switches back to the analysis screen without the loading card when the panel already
        // exists.
        if (!LicenseChecker.checkDatenauswertungModule(lizenz, this)) {
            return;
        }
        showStandardFooter();
        // If the analysis panel was never built, the full lazy load with its loading card runs
        // instead.
        if (datenauswertungPanel == null) {
            zeigeDatenauswertung();
            return;
        }
        // Re-adds the panel if it was taken out of cardPanel.
        if (datenauswertungPanel.getParent() != cardPanel) {
            cardPanel.add(datenauswertungPanel, "datenauswertung");
        }
        cardLayout.show(cardPanel, "datenauswertung");
        revalidate();
        repaint();
    }

    /** Lazy laden (ohne Lizenzprüfung zusätzlich — aufrufende Pfade prüfen bereits). */
    private void ensureMengenrapportLayoutCard() {
        // Built only once; later calls reuse the wrapper, the inner panel and the footer.
        if (mengenrapportLayoutCard != null) {
            return;
        }
        mengenrapportLayoutCard = new JPanel(new BorderLayout(0, 0));
        mengenrapportLayoutCard.setBackground(Config.getAppContentBgColor());
        mengenrapportLayoutCard.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 12));
        mengenrapportLayoutPanel = new MengenrapportLayoutPflegePanel();
        mengenrapportLayoutCard.add(mengenrapportLayoutPanel, BorderLayout.CENTER);
        cardPanel.add(mengenrapportLayoutCard, "mengenrapportLayout");
        // The inner panel exists now, so the layout-page footer can be created.
        ensureMengenrapportLayoutFooterPanel();
    }
    
    /**
     * Zeigt das Rückverfolgbarkeit-Panel an
     * Lazy-Loading: Panel wird erst beim ersten Aufruf erstellt
     */
    public void zeigeChargennummer() {
        // Erfordert Modul 02
        if (!LicenseChecker.checkModuleAccess(lizenz, "02", this)) {
            // Access depends on module code "02".
            return;
        }
        showStandardFooter();
        cardLayout.show(cardPanel, "loading");
        revalidate();
        repaint();

        CompletableFuture.supplyAsync(() -> {
            if (rueckverfolgbarkeitPanel == null) {
                // The constructor receives null.
                rueckverfolgbarkeitPanel = new PanelRueckverfolgbarkeit(null);
            }
            return rueckverfolgbarkeitPanel;
        }).thenAcceptAsync(panel -> SwingUtilities.invokeLater(() -> {
            if (panel != null && panel.getParent() != cardPanel) {
                cardPanel.add(panel, "rueckverfolgbarkeit");
            }
            cardLayout.show(cardPanel, "rueckverfolgbarkeit");
            revalidate();
            repaint();
        })).exceptionally(ex -> {
            handlePanelLoadError("Rückverfolgbarkeit", ex);
            return null;
        });
    }
    
    /**
     * Zeigt das AdminAPI-Panel an
     * Lazy-Loading: Panel wird erst beim ersten Aufruf erstellt.
     */
    public void zeigeAdminApi() {
        // Erfordert Modul 08
        if (!LicenseChecker.checkModuleAccess(lizenz, "08", this)) {
            // Access depends on module code "08".
            return;
        }
        showStandardFooter();

        // Fast path: with a cached panel and a fresh dashboard cache, the card is shown at once
        // and the data is refreshed in the background instead of behind the loading card.
        if (adminApiPanel != null && adminApiPanel.hasFreshDashboardCache()) {
            if (adminApiPanel.getParent() != cardPanel) {
                cardPanel.add(adminApiPanel, "adminApi");
            }
            // The skip flag is raised only around showing the card and lowered right after, before
            // the background refresh starts.
            adminApiPanel.setSkipAddNotifyDataLoad(true);
            cardLayout.show(cardPanel, "adminApi");
            adminApiPanel.setSkipAddNotifyDataLoad(false);
            adminApiPanel.refreshDashboardInBackground();
            revalidate();
            repaint();
            return;
        }

        cardLayout.show(cardPanel, "loading");
        if (loadingPanel != null) {
            // Restarts the loading animation so the indicator runs again on repeated loads.
            loadingPanel.restartAnimation();
        }
        revalidate();
        repaint();

        // Deferred so the loading card can be painted before the panel is built on the event
        // thread.
        SwingUtilities.invokeLater(() -> {
            if (adminApiPanel == null) {
                adminApiPanel = new PanelAdminApi(null);
            }
            // The flag is raised before the panel is added to cardPanel and stays raised until the
            // worker finishes, in both the success and the error branch.
            adminApiPanel.setSkipAddNotifyDataLoad(true);
            if (adminApiPanel.getParent() != cardPanel) {
                cardPanel.add(adminApiPanel, "adminApi");
            }
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() {
                    // The blocking fetch runs on the worker thread, keeping the event thread free
                    // while the loading card shows.
                    adminApiPanel.fetchInitialDataBlocking();
                    return null;
                }

                @Override
                protected void done() {
                    // get rethrows a failure from doInBackground; only after a successful fetch is
                    // the data applied on the event thread and the card shown.
                    try {
                        get();
                        adminApiPanel.applyInitialDataToUi();
                        cardLayout.show(cardPanel, "adminApi");
                        adminApiPanel.setSkipAddNotifyDataLoad(false);
                    } catch (Exception ex) {
                        adminApiPanel.setSkipAddNotifyDataLoad(false);
                        // Reports the error under the module name shown in the dialog, which then
                        // returns to the admin frame.
                        handlePanelLoadError("Cidaris Connect", ex);
                        return;
                    }
                    revalidate();
                    repaint();
                }
            }.execute();
        });
    }
    
    /**
     * Zeigt das LabelPrint-Modul an.
     * Ohne gültige Lizenz (LicenseChecker.checkLabelPrintModule) wird das Admin-Panel angezeigt.
     */
    public void zeigeLabelPrint() {
        // Unlike most modules, a failed license check here opens the admin frame instead of
        // keeping the current screen.
        if (!LicenseChecker.checkLabelPrintModule(lizenz, this)) {
            zeigeAdminPanel();
            return;
        }
        showStandardFooter();
        cardLayout.show(cardPanel, "loading");
        revalidate();
        repaint();

        CompletableFuture.supplyAsync(() -> {
            if (labelPrintModulePanel == null) {
                labelPrintModulePanel = new LabelPrintModuleRootPanel();
            }
            return labelPrintModulePanel;
        }).thenAcceptAsync(panel -> SwingUtilities.invokeLater(() -> {
            if (panel != null && panel.getParent() != cardPanel) {
                cardPanel.add(panel, "labelPrint");
            }
            cardLayout.show(cardPanel, "labelPrint");
            revalidate();
            repaint();
        })).exceptionally(ex -> {
            handlePanelLoadError("LabelPrint", ex);
            return null;
        });
    }
    
    /**
     * Zeigt das ERPTransfer-Modul an.
     * Die Konfiguration wird vor dem ersten Anzeigen im Hintergrund geladen.
     */
    public void zeigeErpTransfer() {
        // A failed license check opens the admin frame, as in zeigeLabelPrint.
        if (!LicenseChecker.checkErpTransferModule(lizenz, this)) {
            zeigeAdminPanel();
            return;
        }
        showStandardFooter();
        // A cached panel is shown directly and the configuration is not loaded again.
        if (erpTransferPanel != null) {
            if (erpTransferPanel.getParent() != cardPanel) {
                cardPanel.add(erpTransferPanel, "erpTransfer");
            }
            cardLayout.show(cardPanel, "erpTransfer");
            revalidate();
            repaint();
            return;
        }
        cardLayout.show(cardPanel, "loading");
        if (loadingPanel != null) {
            loadingPanel.restartAnimation();
        }
        revalidate();
        repaint();
        SwingUtilities.invokeLater(() -> {
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() {
                    // Loads the ERP transfer configuration on the worker thread.
                    ErpTransferConfig.load();
                    return null;
                }
                @Override
                protected void done() {
                    try {
                        get();
                        // The panel is created on the event thread only after the load succeeded;
                        // after a failure it stays null, so the next call loads again.
                        if (erpTransferPanel == null) {
                            erpTransferPanel = new PanelErpTransfer();
                        }
                        if (erpTransferPanel.getParent() != cardPanel) {
                            cardPanel.add(erpTransferPanel, "erpTransfer");
                        }
                        cardLayout.show(cardPanel, "erpTransfer");
                    } catch (Exception ex) {
                        handlePanelLoadError("ERPTransfer", ex);
                        return;
                    }
                    revalidate();
                    repaint();
                }
            }.execute();
        });
    }

    /**
     * Turns a load failure into a user message, logs it, shows a modal error dialog and then
     * leaves via zeigeAdminPanel.
     */
    private void handlePanelLoadError(String moduleName, Throwable ex) {
        // Walks to the innermost cause; for example, a CompletionException wrapping an
        // IllegalStateException with message "x" yields root IllegalStateException, and "x" is
        // shown.
        Throwable root = ex;
        while (root != null && root.getCause() != null) {
            root = root.getCause();
        }
        String userMessage;
        // Linkage and class initialization errors get a fixed message asking for a full restart.
        if (root instanceof LinkageError || root instanceof ExceptionInInitializerError) {
            userMessage = "Das Modul ist zurzeit nicht verfügbar.\nBitte beenden Sie Cidaris vollständig und starten Sie die Anwendung erneut.\nBesteht der Fehler weiterhin, wenden Sie sich an Ihren Administrator.";
        } else if (root != null && root.getMessage() != null && !root.getMessage().isBlank()
                && !root.getMessage().contains("Exception Details") && !(root instanceof Error)) {
            userMessage = root.getMessage();
        } else {
            userMessage = "Das Modul ist zurzeit nicht verfügbar.\nBitte starten Sie die Anwendung erneut.\nBesteht der Fehler weiterhin, wenden Sie sich an Ihren Administrator.";
        }
        // Logs the original wrapped exception, not only the root, together with the module name.
        logger.logError("Fehler beim Laden des Moduls '" + moduleName + "'", ex);
        final String msg = userMessage;
        // Posted to the event thread because this method is also reached from CompletableFuture
        // handlers on pool threads; once the modal dialog closes, zeigeAdminPanel disposes this
        // frame.
        SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(this,
                    "Modul «" + moduleName + "» konnte nicht geladen werden:\n\n" + msg,
                    "Ladefehler", JOptionPane.ERROR_MESSAGE);
            zeigeAdminPanel();
        });
    }

    /**
     * Gibt den Lizenzmanager zurück
     */
    public LizenzManager getLizenz() {
        // Returns null when the frame was built with the panel constructor.
        return lizenz;
    }
    
    /**
     * Setzt den Lizenzmanager
     */
    public void setLizenz(LizenzManager lizenz) {
        // Later license checks and frames opened from here use the new value; the footer already
        // built keeps whatever it received at construction.
        this.lizenz = lizenz;
    }
}
