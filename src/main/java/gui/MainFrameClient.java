package gui;

import com.formdev.flatlaf.FlatLightLaf;

import core.Config;
import core.ImmediateSaveManager;
import core.LicenseChecker;
import core.LizenzManager;
import core.ProductConfigurationManager;
import core.ProgressManager;
import core.ShutdownManager;

import dto.AuftragDTO;

import gui.component.CustomDialog;
import gui.component.GuidedTourManager;
import gui.component.ProgressIndicator;
import gui.component.SpotlightOverlay;
import gui.component.VirtualKeyboard;
import gui.dialog.DialogKundenTypAuswahl;
import gui.panel.AGBPanel;
import gui.panel.ClientVerbindungsfehlerPanel;
import gui.panel.DatenschutzPanel;
import gui.panel.GebindePanel;
import gui.panel.HilfePanel;
import gui.panel.KundenAuftragPanel;
import gui.panel.KundenBearbeitenPanel;
import gui.panel.KundenNeuPanel;
import gui.panel.KundenPanel;
import gui.panel.PanelAblaufInfo;
import gui.panel.PanelBegruessung;
import gui.panel.PanelBemerkungenPosten;
import gui.panel.PanelKundeUebersicht;
import gui.panel.PanelKundenSuchen;
import gui.panel.PanelProgrammInfo;
import gui.panel.PanelSubauftraege;
import gui.panel.SubauftragErstellenPanel;
import gui.util.ClientButtonActionHelper;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import service.AuftragService;
import service.HauptauftragService;

import util.BaseFrame;
import util.BrightnessManager;
import util.ClientTouchPanScrollSupport;
import util.LogManager;
import util.SvgLoader;
import util.ThemeColorUtils;
import util.TouchKeyboardManager;
import util.UIUtils;
import util.VirtualKeyboardFieldSupport;

/**
 * Listeners, Swing timers and SwingWorker.done all run on the event dispatch thread, so the
 * history stack, timer fields and order flags are shared here without locks; only
 * begruessungDimmed is declared volatile.
 */
public class MainFrameClient extends BaseFrame {
	
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Cards are shown by the key passed to cardPanel.add, while getCurrentPanelName, goBack and
     * cardStackContainsPanelName read Component.getName, so every caller of showPanel and
     * initialisierePanels sets both to the same string, for example "auftrag".
     */
    private final CardLayout cardLayout;
    private final JPanel cardPanel;
    /**
     * Kept to hand to LicenseChecker at start-up and to the start frame that is opened on a
     * confirmed exit.
     */
    private final LizenzManager lizenz;
    /**
     * Created with the step count from getTotalSteps and updated by updateProgress on every card
     * change.
     */
    private final ProgressIndicator progressIndicator;
    /**
     * Holds card names, not components. showPanel pushes the name that was visible before a
     * change, zeigeProgrammInfo pushes "begruessung", goBack pops one name per call, and cancel
     * and zeigeBegruessung clear it. A popped name may belong to a card that showPanel has since
     * replaced, in which case goBack shows the newer card of that name.
     */
    private final Stack<String> panelHistory;
    /** Footer mit fester Hoehe. */
    private final JPanel footerPanel;
    /**
     * Hidden together with the footer while the connection-error card is shown; updateProgress
     * toggles both.
     */
    private JPanel clientHeaderPanel;
    private final JPanel workflowBarPanel;
    /**
     * Back is the only fixed action of the workflow bar; center and next start hidden, are filled
     * per panel through setWorkflowBarCenterAction and setWorkflowBarNextAction, and are emptied
     * again by clearWorkflowBarSecondaryActions on the next card change.
     */
    private final JButton btnWorkflowBack;
    private final JButton btnWorkflowCenter;
    /** Standardgroessen aus dem Konstruktor; werden beim Zuruecksetzen der Workflow-Leiste wiederhergestellt. */
    private final Dimension workflowCenterDefaultSize;
    private final Dimension workflowNextDefaultSize;
    /**
     * Either icon may be null when its SVG cannot be loaded; every place that sets them checks for
     * null first, so the buttons fall back to text only.
     */
    private final ImageIcon icoWorkflowBack;
    private final ImageIcon icoWorkflowForward;
    private final JButton btnWorkflowNext;
    private final JButton btnCancel;
    private final JButton btnAgb;
    private final JButton btnDatenschutz;
    private final JButton btnHilfe;
    /** Rechts im Header: startet die Hilfe-Tour neu. */
    private final JButton btnGuidedHelpLighthouse;

    /**
     * One service instance per frame, used for recording the abort reason, for the existence
     * checks before the Gebinde and Subauftrag pages, for loading the Gebinde data and for id
     * conversion.
     */
    private final HauptauftragService hauptauftragService;
    private final AuftragService auftragService;

    // Inaktivitäts-Timer
    private Timer inactivityTimer;
    private Timer warningTimer;
    /**
     * Wall-clock milliseconds of the last user input inside this client; set by updateActivity and
     * when tracking is installed, read once a second by checkInactivity and checkBegruessungDim.
     */
    private long lastActivityTime;
    /**
     * Reads the client session timeout in milliseconds from Config with 60000 as default. A value
     * such as "90000" yields 90000, while "90 s" or "1.5" makes Integer.parseInt fail and also
     * yields 60000.
     */
    private static int parseSessionTimeoutConfig() {
        try {
            String val = Config.get("session.timeout.client.ms", String.valueOf(60_000));
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return 60_000;
        }
    }
    /**
     * Idle time before the warning appears. With the default 60000 the warning opens after more
     * than 60 s without input, and its 30 s countdown returns to the greeting, so an untouched
     * session ends after about 90 s.
     */
    private final int TIMEOUT_MS = parseSessionTimeoutConfig();
    private final int WARNING_MS = 10_000;
    /**
     * Refers only to the most recently created warning; showWarningDialog replaces the reference
     * each time, and checkInactivity does not create another while this one is visible.
     */
    private JDialog warningDialog;
    private JDialog inactivityDialog;
    /**
     * Kept so cleanupActivityTracking can remove them again; both are registered JVM-wide with
     * Toolkit and KeyboardFocusManager, not on this frame.
     */
    private AWTEventListener activityAwtListener;
    private KeyEventDispatcher activityKeyDispatcher;
    
    // Automatischer Speichermanager
    private ImmediateSaveManager saveManager;
    /**
     * Created late in the constructor, after the first updateProgress call has already run, which
     * is why every user of it checks for null.
     */
    private GuidedTourManager guidedTourManager;
    private SpotlightOverlay spotlightOverlay;
    private VirtualKeyboard virtualKeyboard;
    /**
     * Non-null exactly while the outside-tap listener is registered; the install method returns
     * early when it is set and the uninstall method clears it.
     */
    private AWTEventListener virtualKeyboardOutsideClickListener;
    /**
     * Stays false when the constructor leaves early after a failed license or Gebinde check.
     */
    private boolean erfolgreichInitialisiert = false; // Flag für erfolgreiche Initialisierung
    /** Auftrag, den der Client gerade im Arbeitsablauf bearbeitet (für Abbruchgrund). */
    private long currentHauptauftragId = -1;
    /** Wird beim Anzeigen der Ablauf-Info gesetzt; danach wird kein Abbruchgrund mehr gesetzt. */
    private boolean aktuellerAuftragErfolgreichBeendet;
    /**
     * Reason waiting for the next zeigeBegruessung: cancel sets "Admin-Abbruch" and the expired
     * warning sets "Timeout"; zeigeBegruessung falls back to "Zurück zum Start" when it is null
     * and then clears it. currentHauptauftragId uses -1 for no order, and any id of zero or below
     * is skipped when an abort is recorded.
     */
    private String pendingAbbruchgrund;
    /** Panel für Verbindungsfehler. */
    private ClientVerbindungsfehlerPanel clientVerbindungsfehlerPanel;
    /** Panel, das nach wiederhergestellter Verbindung erneut angezeigt wird. */
    private String panelNameBeforeConnectivityError;
    
    // Exit-Funktionalität für Client-Frame
    private final int EXIT_TOUCH_COUNT = 5; // 5x innerhalb von 2 Sekunden
    /**
     * The touch exit needs EXIT_TOUCH_COUNT presses whose first and last lie less than this many
     * milliseconds apart.
     */
    private final long EXIT_TOUCH_WINDOW_MS = 2000;
    /**
     * The last five press times, oldest first; a zero in the first slot means fewer than five
     * presses since the last reset.
     */
    private long[] lastTouchTimestamps = new long[EXIT_TOUCH_COUNT];

    /** Inaktivität auf der Begrüßungsseite bis zur Helligkeitsabsenkung (60 s). */
    private static final int BEGRUESSUNG_DIM_TIMEOUT_MS = 60_000;
    /** Gewünschte Zielhelligkeit des Bildschirms in Prozent (15 = deutlich dunkler). */
    private static final int DIM_BRIGHTNESS_PERCENT = 15;
    /** Ladetext der Footer-Navigation. */
    private static final String FOOTER_NAV_LOADING_TEXT = "Bitte warten...";
    private static final long FOOTER_NAV_LOAD_DELAY_MS = 500;
    /**
     * Polls once a second whether the greeting has been idle long enough to dim; dimOverlay is the
     * dark layer used when the system brightness cannot be changed.
     */
    private Timer begruessungDimTimer;
    private JPanel dimOverlay;
    /** True, solange die Begrüßungsseite abgedunkelt ist (System-Helligkeit oder Overlay). */
    private volatile boolean begruessungDimmed = false;



    /**
     * Without an anchor window positionFrameOnAnchorScreen returns at once and the frame keeps its
     * default location before being maximised.
     */
    public MainFrameClient(LizenzManager lizenz) {
        this(lizenz, null);
    }

    /**
     * @param anchorWindow optionales Fenster, auf dessen Bildschirm das Clientfenster positioniert wird
     */
    public MainFrameClient(LizenzManager lizenz, Window anchorWindow) {
        super("Cidaris – Kunde", 1000, 600);
        this.lizenz = lizenz;
        this.panelHistory = new Stack<>();
        this.hauptauftragService = new HauptauftragService();
        this.auftragService = new AuftragService();

        // Registered globally before any module check, so LicenseChecker calls made later,
        // including checkKundeModule below, see this manager.
        LicenseChecker.setGlobalLizenzManager(lizenz);
        
        try {
            // Theme and FlatLaf are set before any child component is built, so every component
            // created below uses them; updateComponentTreeUI refreshes the frame's own tree. A
            // failure is only logged and construction continues with the previous look and feel.
            GuiInitializer.initialize(UiThemeContext.CLIENT);
            UIManager.setLookAndFeel(new FlatLightLaf());
            SwingUtilities.updateComponentTreeUI(this);
        } catch (Exception e) {
            logger.logError("Fehler bei der FlatLaf-Initialisierung", e);
        }
        
        // Randloses, maximiertes Fenster auf dem Bildschirm des Ankerfensters
        setUndecorated(true);
        // setUndecorated just above runs before the frame is shown, since Swing only allows that
        // change while the frame is not displayable. The location then places the frame on the
        // anchor's monitor before it is maximised.
        positionFrameOnAnchorScreen(anchorWindow);
        setExtendedState(JFrame.MAXIMIZED_BOTH);

        // Closing the window does nothing by itself; the listener below only records
        // "Exit-Abbruch" for the order in progress and does not dispose the frame.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                brecheAktuellenHauptauftragAb("Exit-Abbruch");
            }
        });
        ShutdownManager.getInstance().registerWindowListener(this);

        // Normal windows stay below others; kiosk mode below switches to full screen, keeps the
        // frame on top, optionally blocks the Windows key and adds the focus-reclaiming listener.
        setAlwaysOnTop(false);

        if (Config.isClientKioskMode()) {
            setFullScreenMode();
            setAlwaysOnTop(true);
            if (Config.isClientKioskWindowsKeyBlock()) {
                installWindowsKeyBlocker();
            }
            installFocusBinding();
        }
        
        // Main Container
        JPanel mainContainer = new JPanel(new BorderLayout());
        mainContainer.setBackground(Config.getAppContentBgColor());
        
        // Header mit Logo und Progress Bar
        clientHeaderPanel = new JPanel(new BorderLayout());
        clientHeaderPanel.setBackground(java.awt.Color.WHITE);
        clientHeaderPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
            BorderFactory.createEmptyBorder(12, 20, 12, 20)
        ));
        // BorderLayout ignores the preferred width of the north component and stretches it across,
        // so only the 90 px height takes effect.
        clientHeaderPanel.setPreferredSize(new Dimension(0, 90)); // Feste Höhe für bessere Darstellung

        // Shows the configured customer logo scaled to at most 60 px high, or a text wordmark when
        // no usable logo exists.
        JComponent logoComponent = createHeaderLogoComponent();
        clientHeaderPanel.add(logoComponent, BorderLayout.WEST);

        // Fortschrittsanzeige in der Mitte, Hilfe-Button rechts daneben
        int totalSteps = getTotalSteps();
        // getTotalSteps derives the count from the card-to-step mapping, currently 8 steps
        // numbered 0 to 7.
        progressIndicator = new ProgressIndicator(totalSteps);
        progressIndicator.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        JPanel headerCenterRow = new JPanel(new BorderLayout(12, 0));
        headerCenterRow.setOpaque(false);
        headerCenterRow.add(progressIndicator, BorderLayout.CENTER);
        // Icon edge in pixels for the lighthouse SVG; if the SVG fails to load the button has
        // neither icon nor text.
        int lhPx = 32;
        btnGuidedHelpLighthouse = new JButton();
        btnGuidedHelpLighthouse.setName("guidedHelpLighthouse");
        ImageIcon lhIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/lighthouse.svg", lhPx, lhPx);
        if (lhIcon != null) {
            btnGuidedHelpLighthouse.setIcon(lhIcon);
        }
        btnGuidedHelpLighthouse.setBorderPainted(false);
        btnGuidedHelpLighthouse.setContentAreaFilled(false);
        btnGuidedHelpLighthouse.setFocusPainted(false);
        btnGuidedHelpLighthouse.setMargin(new Insets(0, 0, 0, 0));
        btnGuidedHelpLighthouse.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnGuidedHelpLighthouse.setToolTipText("Hilfe zu diesem Schritt erneut anzeigen");
        // Starts hidden; updateGuidedHelpLighthouseVisibility shows it only while guided mode is
        // on and a card other than the greeting is visible.
        btnGuidedHelpLighthouse.setVisible(false);
        btnGuidedHelpLighthouse.addActionListener(e -> replayGuidedTourForCurrentPanel());
        // A GridBagLayout with full weights centres the button vertically inside the header row
        // instead of stretching it to the row height.
        JPanel lighthouseWrap = new JPanel(new GridBagLayout());
        lighthouseWrap.setOpaque(false);
        GridBagConstraints lhGbc = new GridBagConstraints();
        lhGbc.gridx = 0;
        lhGbc.gridy = 0;
        lhGbc.anchor = GridBagConstraints.CENTER;
        lhGbc.weightx = 1.0;
        lhGbc.weighty = 1.0;
        lighthouseWrap.add(btnGuidedHelpLighthouse, lhGbc);
        headerCenterRow.add(lighthouseWrap, BorderLayout.EAST);
        clientHeaderPanel.add(headerCenterRow, BorderLayout.CENTER);
        
        // Footer-Bereich mit fester Höhe
        footerPanel = new JPanel(new BorderLayout());
        footerPanel.setBackground(Config.getAppFooterBgColor());
        // BorderLayout uses the preferred height for the south edge, so the footer is 62 px tall
        // and spans the full width.
        footerPanel.setPreferredSize(new Dimension(0, 62));
        footerPanel.setMinimumSize(new Dimension(0, 62));
        footerPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(2, 0, 0, 0, Config.getAppBorderColor()),
            BorderFactory.createEmptyBorder(6, 12, 6, 12)
        ));
        
        // Workflow-Leiste: Zurück | Zentrum | Weiter
        workflowBarPanel = new JPanel(new BorderLayout(16, 0));
        workflowBarPanel.setBackground(Config.getAppContentBgColor());
        workflowBarPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Config.getAppBorderColor()),
                BorderFactory.createEmptyBorder(10, 20, 10, 20)));
        int navIcon = 22;
        icoWorkflowBack = SvgLoader.loadSvgIcon("/rsc/Icon/svg/angle-double-left.svg", navIcon, navIcon);
        icoWorkflowForward = SvgLoader.loadSvgIcon("/rsc/Icon/svg/angle-double-right.svg", navIcon, navIcon);
        // Back and next share one size from UIUtils so both ends of the bar match; its height is
        // reused for the center button.
        Dimension workflowEdgeBtnSize = UIUtils.getClientWorkflowEdgeButtonSize();
        int outlineH = workflowEdgeBtnSize.height;
        btnWorkflowBack = erstelleFooterButton("Zurück", e -> performWorkflowBack());
        if (icoWorkflowBack != null) {
            btnWorkflowBack.setIcon(icoWorkflowBack);
            btnWorkflowBack.setHorizontalTextPosition(SwingConstants.RIGHT);
            btnWorkflowBack.setIconTextGap(10);
        }
        btnWorkflowBack.setPreferredSize(workflowEdgeBtnSize);
        btnWorkflowBack.setMinimumSize(workflowEdgeBtnSize);
        btnWorkflowBack.setMaximumSize(workflowEdgeBtnSize);
        JPanel workflowWest = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        workflowWest.setOpaque(false);
        workflowWest.add(btnWorkflowBack);
        // Evaluates to 360, so the center button is 360 px wide at the edge-button height.
        int outlineW = Math.max(320, 360);
        btnWorkflowCenter = UIUtils.createClientFooterPrimaryButton("");
        Dimension workflowCenterDim = new Dimension(outlineW, outlineH);
        btnWorkflowCenter.setPreferredSize(workflowCenterDim);
        btnWorkflowCenter.setMinimumSize(workflowCenterDim);
        btnWorkflowCenter.setMaximumSize(workflowCenterDim);
        // Center and next stay hidden until the visible panel contributes an action through the
        // setWorkflowBar methods.
        btnWorkflowCenter.setVisible(false);
        JPanel workflowCenterWrap = new JPanel(new BorderLayout());
        workflowCenterWrap.setOpaque(false);
        workflowCenterWrap.add(btnWorkflowCenter, BorderLayout.CENTER);
        btnWorkflowNext = UIUtils.createClientFooterPrimaryButton("Weiter \u2192");
        btnWorkflowNext.setPreferredSize(workflowEdgeBtnSize);
        btnWorkflowNext.setMinimumSize(workflowEdgeBtnSize);
        btnWorkflowNext.setMaximumSize(workflowEdgeBtnSize);
        btnWorkflowNext.setVisible(false);
        // Remembered so clearWorkflowBarSecondaryActions can undo sizes a panel set through
        // applyWorkflowBarProminentSizes.
        workflowCenterDefaultSize = btnWorkflowCenter.getPreferredSize();
        workflowNextDefaultSize = workflowEdgeBtnSize;
        JPanel workflowEast = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        workflowEast.setOpaque(false);
        workflowEast.add(btnWorkflowNext);
        workflowBarPanel.add(workflowWest, BorderLayout.WEST);
        workflowBarPanel.add(workflowCenterWrap, BorderLayout.CENTER);
        workflowBarPanel.add(workflowEast, BorderLayout.EAST);
        
        // Footer-Navigation
        btnCancel = erstelleFooterButton("Abbrechen", e -> cancel());
        // AGB and Datenschutz go through the same run methods that the public
        // zeigeAGBWieFooterButton and zeigeDatenschutzWieFooterButton call, so panels that open
        // them get identical loading behaviour.
        btnAgb = erstelleFooterButton("AGB", e -> runFooterAgbAction());
        btnDatenschutz = erstelleFooterButton("Datenschutz", e -> runFooterDatenschutzAction());
        btnDatenschutz.setToolTipText("Datenschutzerklärung anzeigen");
        // Hilfe mit verzögerter Ladeanzeige öffnen
        btnHilfe = erstelleFooterButton("Hilfe",
                e -> ClientButtonActionHelper.runWithDelayedLoading(this, FOOTER_NAV_LOADING_TEXT,
                        FOOTER_NAV_LOAD_DELAY_MS, this::zeigeHilfePanel));
        // Footer buttons sit centred with 10 px gaps; whether cancel is enabled is decided by
        // updateProgress for each card.
        JPanel footerNavRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        footerNavRow.setOpaque(false);
        footerNavRow.add(btnCancel);
        footerNavRow.add(btnAgb);
        footerNavRow.add(btnDatenschutz);
        footerNavRow.add(btnHilfe);
        footerPanel.add(footerNavRow, BorderLayout.CENTER);
        
        // Card Layout für verschiedene Panels
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setBackground(Config.getAppContentBgColor());

        // Virtuelle Tastatur initialisieren
        virtualKeyboard = new VirtualKeyboard();
        // The on-screen keyboard starts hidden; its visibility is decided later from the
        // virtual.keyboard.mode setting.
        virtualKeyboard.setVisible(false);

        // Focus-Listener für die Anwendung hinzufügen
        addFocusListener(new FocusAdapter() {
            // When the frame loses focus, on_focus mode hides the keyboard after a short delay
            // unless a text field holds focus by then.
            @Override
            public void focusLost(FocusEvent e) {
                hideVirtualKeyboardOnFocusLost();
            }
        });
        
        // License-Check für Kunde-Modul
        if (!LicenseChecker.checkKundeModule(lizenz, this)) {
            // A failed module check disposes the frame and returns before it is ever made visible,
            // leaving erfolgreichInitialisiert false; callers can tell this case by
            // istErfolgreichInitialisiert.
            dispose();
            return;
        }
        
        // Prüfe, ob Gebinde initialisiert wurden
        if (!ProductConfigurationManager.getInstance().areGebindeInitialized()) {
            // The error dialog uses this not yet visible frame as parent; afterwards the frame is
            // disposed and construction stops.
            CustomDialog.showError(this,
                "Gebinde nicht initialisiert",
                "Client-Bereich kann nicht gestartet werden.\n\n" +
                "Bitte erstellen Sie zuerst Gebinde mit allen Abhängigkeiten\n" +
                "(Verarbeitungen, Filtrationen)\n" +
                "im Admin-Bereich.");
            dispose();
            return;
        }
        
        // Panels initialisieren
        initialisierePanels();

        // Content mit Workflow-Leiste (Zurück | Weiter) unter den Panels
        JPanel contentStack = new JPanel(new BorderLayout());
        // initialisierePanels has just added the greeting, program info and connection-error cards
        // and shown the greeting. The workflow bar sits below the cards inside the center region,
        // so header and footer enclose both.
        contentStack.setBackground(Config.getAppContentBgColor());
        contentStack.add(cardPanel, BorderLayout.CENTER);
        contentStack.add(workflowBarPanel, BorderLayout.SOUTH);

        // Panels zusammenfügen
        mainContainer.add(clientHeaderPanel, BorderLayout.NORTH);
        mainContainer.add(contentStack, BorderLayout.CENTER);
        // After assembly, updateProgress runs once for the greeting card, which hides the workflow
        // bar; guidedTourManager is still null at that point. The keyboard then takes the frame's
        // south edge below the main container.
        mainContainer.add(footerPanel, BorderLayout.SOUTH);
        
        // Progress-Bar aktualisieren
        updateProgress();
        
        // Virtuelle Tastatur ganz unten im Fenster
        add(virtualKeyboard, BorderLayout.SOUTH);
        // Main Container hinzufügen
        add(mainContainer);
        guidedTourManager = new GuidedTourManager();
        spotlightOverlay = new SpotlightOverlay(guidedTourManager);
        // The spotlight overlay becomes the glass pane, so showOverlay and hideOverlay toggle it.
        setGlassPane(spotlightOverlay);
        spotlightOverlay.setVisible(false);
        // Follows the content setup because it adds the overlay to the layered pane of the
        // finished frame.
        initialisiereDimOverlay();
        // Autostart only switches the manager on; a tour begins the next time showPanel or another
        // zeige method shows a card.
        if (Config.isClientGuidedAutostart()) {
            guidedTourManager.setActive(true);
        }
        updateGuidedHelpLighthouseVisibility();
        // In "system" mode the platform keyboard manager serves the fields and the built-in
        // keyboard stays unused. Any other value wires the built-in keyboard to the fields now in
        // the card panel, and panels added later get the same through
        // addActivityListenersToComponent.
        String keyboardMode = Config.get("virtual.keyboard.mode", "disabled");
        if ("system".equals(keyboardMode)) {
            // System-Bildschirmtastatur verwenden
            TouchKeyboardManager.getInstance().installKeyboardSupport(this);
        } else {
            // Virtuelle Tastatur an alle Eingabefelder anbinden
            installVirtualKeyboardSupport(cardPanel);
            updateVirtualKeyboardVisibility();
            // Only on_focus needs the global outside-tap listener, because only in that mode the
            // keyboard is shown and hidden per field.
            if ("on_focus".equals(keyboardMode)) {
                installVirtualKeyboardOutsideTapDismiss();
            }
        }
        
        // Automatischer Speichermanager initialisieren
        saveManager = new ImmediateSaveManager();
        
        // Inaktivitäts-Tracking initialisieren
        installActivityTracking();
        
        // Shortcut installieren
        installShortcut();

        // Touch-Drag-Scrolling fuer alle Panels
        ClientTouchPanScrollSupport.install(ClientTouchPanScrollSupport.forWindow(MainFrameClient.class));

        // Set only after every setup step above has run, just before the frame is shown.
        erfolgreichInitialisiert = true;
        setVisible(true);
    }

    /**
     * Positioniert das randlose Clientfenster auf dem Monitor des Ankerfensters.
     */
    private void positionFrameOnAnchorScreen(Window anchorWindow) {
        // A null anchor, or one without a graphics configuration, leaves the location unchanged.
        if (anchorWindow == null) return;
        GraphicsConfiguration gc = anchorWindow.getGraphicsConfiguration();
        if (gc == null) return;
        Rectangle bounds = gc.getBounds();
        // Example: a second monitor at bounds x=1920, y=0 with zero insets gives the location
        // (1960, 40), which puts the frame's corner on that monitor.
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        // Auf den Monitor des Ankers setzen, mit 40 px Abstand innerhalb der Bildschirm-Insets
        int x = bounds.x + insets.left + 40;
        int y = bounds.y + insets.top + 40;
        setLocation(x, y);
    }

    /**
     * Liefert {@code true}, wenn der Konstruktor alle Initialisierungen vollständig durchlaufen hat.
     */
    public boolean istErfolgreichInitialisiert() {
        return erfolgreichInitialisiert;
    }

    
    /**
     * Adds the three cards that exist for the whole session. The greeting is added first and shown
     * explicitly, which makes it the starting card. An exception is logged and swallowed, so the
     * frame can open with fewer cards; getCurrentPanelName then returns an empty string.
     */
    private void initialisierePanels() {
        try {
            PanelBegruessung begruessungPanel = new PanelBegruessung(this);
            begruessungPanel.setName("begruessung");
            cardPanel.add(begruessungPanel, "begruessung");

            PanelProgrammInfo programmInfoPanel = new PanelProgrammInfo(this);
            programmInfoPanel.setName("programmInfo");
            cardPanel.add(programmInfoPanel, "programmInfo");

            // Kept in a field because showClientVerbindungsfehler calls present on it, and
            // recovery and zeigeBegruessung call stopRecovery.
            clientVerbindungsfehlerPanel = new ClientVerbindungsfehlerPanel(this);
            clientVerbindungsfehlerPanel.setName("clientVerbindungsfehler");
            cardPanel.add(clientVerbindungsfehlerPanel, "clientVerbindungsfehler");
            
            // Activity-Listener für alle Panels hinzufügen
            this.addActivityListenersToComponent(begruessungPanel);
            this.addActivityListenersToComponent(programmInfoPanel);
            
            // Begrüssungs-Panel als erstes anzeigen
            cardLayout.show(cardPanel, "begruessung");
            logger.logInfo("Begrüssungs-Panel erfolgreich geladen und angezeigt");
            
        } catch (Exception e) {
            logger.logError("Fehler beim Laden des Begrüssungs-Panels: " + e.getMessage(), e);
        }
    }

    /**
     * True, wenn das Verbindungsfehler-Panel angezeigt wird.
     */
    public boolean isClientVerbindungsfehlerPanelAktiv() {
        // Compares the visible card's name; on the error page goBack, cancel and zeigeBegruessung
        // all return without doing anything.
        return "clientVerbindungsfehler".equals(getCurrentPanelName());
    }

    private boolean cardStackContainsPanelName(String name) {
        // Null or empty names never match, so onClientVerbindungWiederhergestellt can pass a
        // cleared field straight in.
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (Component c : cardPanel.getComponents()) {
            if (name.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zeigt die dauerhafte Fehlermeldung statt weiterzuladen.
     */
    private void showClientVerbindungsfehler(String titel, String detail, Throwable cause) {
        // Before initialisierePanels has created the error panel there is nothing to show, so the
        // call is ignored.
        if (clientVerbindungsfehlerPanel == null) {
            return;
        }
        // Example: title "Verbindungsproblem" and detail "Timeout" log "Verbindungsproblem:
        // Timeout"; a null or empty detail logs the title alone. Without a cause, a new exception
        // with a fixed text is logged.
        String logMsg = titel + (detail != null && !detail.isEmpty() ? ": " + detail : "");
        logger.logError(logMsg, cause != null ? cause : new Exception("Verbindungsfehler"));
        String aktuell = getCurrentPanelName();
        // The card to return to is stored only when coming from another card; a second failure
        // while the error page is up keeps the first stored name instead of storing the error page
        // itself.
        if (!"clientVerbindungsfehler".equals(aktuell)) {
            panelNameBeforeConnectivityError = aktuell;
        }
        cardLayout.show(cardPanel, "clientVerbindungsfehler");
        // The inactivity timer is stopped so no warning counts down over the error page;
        // onClientVerbindungWiederhergestellt resumes it.
        pauseInactivityTimer();
        // updateProgress hides header, footer, progress and workflow bar for this card.
        updateProgress();
        checkAndShowOrHideOnScreenKeyboard();
        clientVerbindungsfehlerPanel.present();
    }

    /**
     * Wenn das Throwable wie ein typischer DB-/Netz-/Timeout-Fehler wirkt und wir den Verbindungsabbruch-Screen
     * zeigen konnten, {@code true} (Aufrufer fuehrt {@code return} aus). Sonst {@code false} (z. B.
     * fachlicher Fehler ohne DB-Bezug).
     */
    public boolean handleOptionalConnectivityFailure(Throwable t, String kontext) {
        // Returns false for null or for failures the heuristic does not recognise, so the caller
        // can treat those as ordinary errors.
        if (t == null || !isLikelyConnectivityFailure(t)) {
            return false;
        }
        // For a local database, the text gets a blank line and "Datenbank: " with the connection
        // display, but only when that display is not blank; for a server database the kind label
        // and "-Ziel: " with the display are appended in every case.
        String msg = kontext != null ? kontext : "Die Verbindung zur Datenbank ist gestört.";
        if (Config.isServerDatabase()) {
            msg += "\n\n" + Config.getServerDatabaseKindLabel()
                    + "-Ziel: " + Config.getDatabaseConnectionDisplay();
        } else {
            String ziel = Config.getDatabaseConnectionDisplay();
            if (ziel != null && !ziel.trim().isEmpty()) {
                msg += "\n\nDatenbank: " + ziel;
            }
        }
        showClientVerbindungsfehler("Verbindungsproblem", msg, t);
        return true;
    }

    /**
     * Setzt nach wiederhergestellter Verbindung den davor aktiven Arbeitsbereich (oder den Kundenbereich) fort.
     */
    public void onClientVerbindungWiederhergestellt() {
        // Stops the error panel's recovery and resumes the inactivity timer, which also refreshes
        // the activity time. It consumes the stored card name so a later failure starts fresh.
        if (clientVerbindungsfehlerPanel != null) {
            clientVerbindungsfehlerPanel.stopRecovery();
        }
        resumeInactivityTimer();
        String ziel = panelNameBeforeConnectivityError;
        panelNameBeforeConnectivityError = null;
        // The stored card is shown again only if a card with that name still exists; otherwise, or
        // when nothing was stored, the client start page opens and creates the customer card if
        // needed. Showing the stored card directly does not push history.
        if (ziel != null && !"clientVerbindungsfehler".equals(ziel) && cardStackContainsPanelName(ziel)) {
            cardLayout.show(cardPanel, ziel);
        } else {
            zeigeClientStart();
        }
        updateProgress();
        checkAndShowOrHideOnScreenKeyboard();
    }

    /**
     * Lower-cases with Locale.ROOT so matching does not depend on the default locale's case rules.
     * Example: "Connection refused" becomes "connection refused" and matches "connection". Null or
     * empty text never matches.
     */
    private static boolean isConnectivityLikeMessage(String msg) {
        if (msg == null || msg.isEmpty()) {
            return false;
        }
        String m = msg.toLowerCase(Locale.ROOT);
        return m.contains("timeout")
                || m.contains("timed out")
                || m.contains("connection")
                || m.contains("connect ")
                || m.contains("verbindung")
                || m.contains("refused")
                || m.contains("reset")
                || m.contains("broken pipe")
                || m.contains("could not connect")
                || m.contains("no route")
                || m.contains("unreachable")
                || m.contains("host ")
                || m.contains("kommunikation")
                || m.contains("communication")
                || m.contains("network")
                || m.contains("i/o error");
    }

    /**
     * Heuristik: typische DB/Netz/Timeout-Fehler in Ursachenkette (SQL, Socket, Cause).
     */
    private static boolean isLikelyConnectivityFailure(Throwable t) {
        // Walks the throwable and each of its causes. Socket-level and timeout exception types
        // match by type alone; SQLException and IOException match by SQL state or message.
        // Example: a RuntimeException wrapping an SQLException with state "08001" returns true at
        // the second link.
        for (Throwable x = t; x != null; x = x.getCause()) {
            if (x instanceof SocketTimeoutException
                    || x instanceof UnknownHostException
                    || x instanceof ConnectException
                    || x instanceof NoRouteToHostException) {
                return true;
            }
            if (x instanceof TimeoutException) {
                return true;
            }
            // SQL states starting with "08" form the standard connection-exception class, so they
            // count whatever the message says.
            if (x instanceof SQLException se) {
                String st = se.getSQLState();
                if (st != null && st.startsWith("08")) {
                    return true;
                }
                if (isConnectivityLikeMessage(se.getMessage())) {
                    return true;
                }
            }
            // Other IOExceptions count only when their message contains one of the connectivity
            // words.
            if (x instanceof IOException && isConnectivityLikeMessage(x.getMessage())) {
                return true;
            }
        }
        return false;
    }

    private JComponent createHeaderLogoComponent() {
        ImageIcon localLogo = Config.getLocalKundenlogoIcon();
        if (localLogo != null && localLogo.getImage() != null) {
            Image img = localLogo.getImage();
            int maxH = 60;
            int w = img.getWidth(null);
            int h = img.getHeight(null);
            // Example: an 800×200 logo is taller than 60 px and is scaled to 240×60 (800·60/200).
            // A logo up to 60 px high is used unscaled, and an image whose width or height is 0 or
            // below falls back to the text label.
            if (w > 0 && h > 0 && h > maxH) {
                int newW = w * maxH / h;
                img = UIUtils.getHighQualityScaledImage(img, newW, maxH);
            } else if (w <= 0 || h <= 0 || h > maxH) {
                return createTextLogoLabel();
            }
            JLabel logoLabel = new JLabel(new ImageIcon(img));
            logoLabel.setVerticalAlignment(SwingConstants.CENTER);
            return logoLabel;
        }
        return createTextLogoLabel();
    }

    private JLabel createTextLogoLabel() {
        // Text fallback for the header when no local logo is usable, drawn in the wordmark font at
        // 42 pt.
        JLabel logoLabel = new JLabel("Cidaris");
        logoLabel.setFont(UIUtils.getProductWordmarkFont(42f));
        logoLabel.setForeground(Color.BLACK);
        return logoLabel;
    }

    // Button-Styling-Methode mit konsistenter Umrandung
    private void styleAppButton(JButton button) {
        // Gives a button the large standard size and the theme colour. The hover listener below
        // reads the theme colour on each event, so a changed theme takes effect on the next hover.
        button.setFont(Config.getAppButtonFont());
        button.setPreferredSize(UIConstants.BUTTON_SIZE_LARGE);
        button.setMinimumSize(UIConstants.BUTTON_SIZE_LARGE);
        button.setMaximumSize(UIConstants.BUTTON_SIZE_LARGE);
        // Theme-Grundfarbe als Buttonfarbe und passender Text (hell/dunkel)
        Color themeBg = Config.getAppButtonThemeColor();
        button.setBackground(themeBg);
        button.setForeground(ThemeColorUtils.getTextColorOnBackground(themeBg));
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
            BorderFactory.createEmptyBorder(5, 15, 5, 15)
        ));
        
        // Einheitlicher Hover-Effekt
        button.addMouseListener(new java.awt.event.MouseListener() {
            @Override public void mouseClicked(java.awt.event.MouseEvent e) {}
            @Override public void mousePressed(java.awt.event.MouseEvent e) {}
            @Override public void mouseReleased(java.awt.event.MouseEvent e) {}

            @Override
            public void mouseEntered(java.awt.event.MouseEvent e) {
                // darker() derives the hover shade from the current theme colour; the text colour
                // is recomputed so it stays readable on the darker background.
                Color h = Config.getAppButtonThemeColor().darker();
                button.setBackground(h);
                button.setForeground(ThemeColorUtils.getTextColorOnBackground(h));
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                Color bg = Config.getAppButtonThemeColor();
                button.setBackground(bg);
                button.setForeground(ThemeColorUtils.getTextColorOnBackground(bg));
            }
        });
    }
    
    // Hilfsmethode für Textfelder mit konsistenter Umrandung
    private JTextField createStyledTextField(String text, int columns) {
        // Builds a bordered white text field whose width is derived from the column count.
        JTextField textField = new JTextField(text, columns);
        textField.setFont(Config.getAppTextFont());
        textField.setBackground(java.awt.Color.WHITE);
        textField.setForeground(Config.getAppTextColor());
        textField.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
            BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));
        
        // Feste Größe für bessere Darstellung
        textField.setPreferredSize(new Dimension(columns * 10 + 20, 36));
        
        return textField;
    }
    
    // Hilfsmethode für Labels
    private JLabel createStyledLabel(String text, boolean bold) {
        JLabel label = new JLabel(text);
        // bold selects the sub-header font instead of the text font; no other style changes.
        label.setFont(bold ? Config.getAppSubHeaderFont() : Config.getAppTextFont());
        label.setForeground(Config.getAppTextColor());
        return label;
    }
    
    // Hilfsmethode für Panels
    private JPanel createStyledPanel(String title) {
        JPanel panel = new JPanel();
        panel.setBackground(Config.getAppContentBgColor());
        // A null or empty title leaves the panel without a border; otherwise a titled line border
        // in app colours and fonts is set.
        if (title != null && !title.isEmpty()) {
            panel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Config.getAppBorderColor()),
                title,
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                Config.getAppSubHeaderFont(),
                Config.getAppTextColor()
            ));
        }
        return panel;
    }
    
    // Hilfsmethode für ComboBoxen mit konsistenter Umrandung
    private JComboBox<String> createStyledComboBox(String[] items) {
        JComboBox<String> comboBox = new JComboBox<>(items);
        comboBox.setFont(Config.getAppTextFont());
        comboBox.setBackground(java.awt.Color.WHITE);
        comboBox.setForeground(Config.getAppTextColor());
        
        // Feste Größe für bessere Darstellung
        comboBox.setPreferredSize(new Dimension(160, 36));
        
        return comboBox;
    }
    
    /** Zurück-Button der unteren Workflow-Leiste (Panel-spezifisch oder Standard-Navigation). */
    private void performWorkflowBack() {
        // A visible panel that implements ClientWorkflowBarContributor can take over Back; the
        // standard history navigation runs only when its handleWorkflowBack returns false.
        JPanel visible = findVisibleCardPanel();
        if (visible instanceof ClientWorkflowBarContributor c && c.handleWorkflowBack()) {
            return;
        }
        goBack();
    }

    /**
     * Moves one step back through panelHistory. The target card is shown without pushing history,
     * so repeated calls walk further back. Returning to the greeting goes through
     * zeigeBegruessung, which records an abort reason for an unfinished order and clears the
     * history. With an empty history the client start page opens.
     */
    public void goBack() {
        if (isClientVerbindungsfehlerPanelAktiv()) {
            return;
        }
        if (!panelHistory.isEmpty()) {
            String previousPanel = panelHistory.pop();
            
            if ("begruessung".equals(previousPanel)) {
                zeigeBegruessung();
            } else {
                // Prüfen, ob das Panel noch existiert
                boolean panelExists = false;
                // Checks that a card with the popped name still exists, since CardLayout.show with
                // an unknown name leaves the current card unchanged.
                for (Component comp : cardPanel.getComponents()) {
                    if (previousPanel.equals(comp.getName())) {
                        panelExists = true;
                        break;
                    }
                }
                
                if (panelExists) {
                    cardLayout.show(cardPanel, previousPanel);
                    updateProgress();
                    checkAndShowOrHideOnScreenKeyboard();
                } else {
                    // Wenn das Panel nicht mehr existiert, zum Client-Start gehen
                    logger.logWarning("Panel '" + previousPanel + "' existiert nicht mehr, gehe zum Client-Start");
                    zeigeClientStart();
                }
            }
            
        } else {
            // Wenn keine Historie vorhanden ist, immer zum Client-Start gehen
            zeigeClientStart();
        }
    }
    
    /**
     * Asks for confirmation first. On yes, "Admin-Abbruch" is stored before zeigeBegruessung so
     * that call records it instead of its default. Nothing happens on the error page or when the
     * dialog is declined.
     */
    private void cancel() {        
        if (isClientVerbindungsfehlerPanelAktiv()) {
            return;
        }
        boolean confirmed = CustomDialog.showConfirm(this, "Zum Start zurückkehren", 
            "Möchten Sie zum Startbildschirm zurückkehren?\nAlle nicht gespeicherten Eingaben gehen verloren.");
            
        if (confirmed) {
            pendingAbbruchgrund = "Admin-Abbruch";
            panelHistory.clear();
            zeigeBegruessung();
        }
    }

    /**
     * Setzt den aktuellen Auftrag für den Client-Workflow.
     */
    public void setzeAktuellenHauptauftrag(long hauptauftragId) {
        // Only stores the id for a later abort; the zeige methods for order pages set the same
        // field themselves.
        this.currentHauptauftragId = hauptauftragId;
    }

    /**
     * Setzt den Abbruchgrund für den aktuellen Hauptauftrag und beendet den Workflow.
     */
    private void brecheAktuellenHauptauftragAb(String grund) {
        // Nothing is recorded once the flow-info page has marked the order as finished, or when no
        // id above zero is set. A service failure is logged and not rethrown. Whenever the service
        // call is reached, the id is reset to -1 afterwards, so one stored id is aborted at most
        // once.
        if (aktuellerAuftragErfolgreichBeendet) {
            return;
        }
        if (currentHauptauftragId <= 0) {
            return;
        }
        long haId = currentHauptauftragId;
        try {
            hauptauftragService.brecheHauptauftragAb(haId, grund);
            logger.logInfo("Abbruchgrund '" + grund + "' gesetzt für Hauptauftrag " + haId);
        } catch (Exception e) {
            logger.logError("Fehler beim Setzen des Abbruchgrunds für Hauptauftrag " + haId, e);
        }
        currentHauptauftragId = -1;
    }
    
    /**
     * Derives the step from the visible card's name and then updates progress, header, footer,
     * workflow bar, cancel button and lighthouse to match. Example: on "gebinde" the step is 3,
     * and the completed count is how many of steps 0, 1 and 2 ProgressManager reports as done.
     * Cards without a step, such as "hilfe", leave the indicator's progress as it was.
     */
    private void updateProgress() {
        String currentPanel = getCurrentPanelName();
        logger.logDebug("Aktuelles Panel: " + currentPanel);
        
        // Bestimme, welcher Step gerade aktiv ist
        int currentStep = getStepForPanel(currentPanel);
        logger.logDebug("Aktueller Schritt: " + currentStep);
        
        if (progressIndicator != null) {
            // The progress bar is hidden on the final flow-info page and on the error page, and
            // shown on every other card.
            progressIndicator.setVisible(!"ablaufInfo".equals(currentPanel)
                    && !"clientVerbindungsfehler".equals(currentPanel));
        }
        
        // Fortschritt nur für Panels mit eigenem Schritt setzen
        if (currentStep >= 0) {
            int completedSteps = getCompletedSteps(currentStep);
            logger.logDebug("Abgeschlossene Schritte: " + completedSteps);
            progressIndicator.setProgress(currentStep, completedSteps);
        }

        boolean verbindungsfehlerSeite = "clientVerbindungsfehler".equals(currentPanel);
        if (clientHeaderPanel != null) {
            clientHeaderPanel.setVisible(!verbindungsfehlerSeite);
        }
        if (footerPanel != null) {
            footerPanel.setVisible(!verbindungsfehlerSeite);
        }
        applyWorkflowChrome(currentPanel);
        if (btnCancel != null) {
            // Cancel is disabled on the greeting, the flow-info page and the error page, and
            // enabled on every other card.
            btnCancel.setEnabled(!"begruessung".equals(currentPanel) && !"ablaufInfo".equals(currentPanel)
                    && !verbindungsfehlerSeite);
        }
        updateGuidedHelpLighthouseVisibility();
        // FlatLaf-Rundung auf alle Buttons des Fensters anwenden
        ClientSwingChrome.applyFlatLafRoundRectToJButtonTree(this);
    }

    /**
     * Visible only while guided mode is active and some card other than the greeting is showing.
     */
    private void updateGuidedHelpLighthouseVisibility() {
        if (btnGuidedHelpLighthouse == null) {
            return;
        }
        String panel = getCurrentPanelName();
        boolean visible = guidedTourManager != null && guidedTourManager.isActive()
                && panel != null && !panel.isEmpty()
                && !"begruessung".equals(panel);
        btnGuidedHelpLighthouse.setVisible(visible);
    }

    /**
     * Replays the tour for the visible card; for the new-customer card in wizard mode the panel
     * supplies the tour name to use instead of "kundenNeu".
     */
    private void replayGuidedTourForCurrentPanel() {
        if (guidedTourManager == null || !guidedTourManager.isActive()) {
            return;
        }
        JPanel panel = findVisibleCardPanel();
        String name = getCurrentPanelName();
        if (panel == null || name == null || name.isEmpty()) {
            return;
        }
        if ("kundenNeu".equals(name) && panel instanceof KundenNeuPanel knp && knp.isWizardModeActive()) {
            name = knp.getGuidedTourNameForReplay();
        }
        guidedTourManager.startTourForPanel(name, panel);
    }

    /** Richtet die untere Workflow-Leiste passend zum aktuellen Panel ein. */
    private void applyWorkflowChrome(String currentPanel) {
        // Hides the bar on the greeting, on the error page or when no card is visible; otherwise
        // back is disabled on the flow-info page. Center and next are always cleared before the
        // visible panel contributes, so actions from a previous card never stay attached.
        if (workflowBarPanel == null || btnWorkflowBack == null) {
            return;
        }
        if (shouldHideWorkflowBar(currentPanel)) {
            workflowBarPanel.setVisible(false);
            return;
        }
        workflowBarPanel.setVisible(true);
        boolean isBegruessung = "begruessung".equals(currentPanel);
        btnWorkflowBack.setVisible(!isBegruessung);
        if (!isBegruessung) {
            boolean isAblaufInfoPanel = "ablaufInfo".equals(currentPanel);
            btnWorkflowBack.setEnabled(!isAblaufInfoPanel);
        }
        clearWorkflowBarSecondaryActions();
        JPanel visibleCard = findVisibleCardPanel();
        if (visibleCard instanceof ClientWorkflowBarContributor c) {
            c.contributeWorkflowBar(this);
        }
    }

    private boolean shouldHideWorkflowBar(String currentPanel) {
        return currentPanel == null
                || currentPanel.isEmpty()
                || "begruessung".equals(currentPanel)
                || "clientVerbindungsfehler".equals(currentPanel);
    }

    /**
     * CardLayout keeps only the current card visible, so the first visible JPanel child is the
     * shown card; null if none is visible or the visible one is not a JPanel.
     */
    private JPanel findVisibleCardPanel() {
        for (Component comp : cardPanel.getComponents()) {
            if (comp.isVisible() && comp instanceof JPanel panel) {
                return panel;
            }
        }
        return null;
    }

    private void clearWorkflowBarSecondaryActions() {
        // Removes the action listeners, tour names, custom sizes and icon left by the previous
        // panel and hides both buttons, which returns them to their constructor state.
        for (JButton b : new JButton[] { btnWorkflowCenter, btnWorkflowNext }) {
            stripWorkflowButtonListeners(b);
        }
        btnWorkflowCenter.setName(null);
        btnWorkflowNext.setName(null);
        btnWorkflowCenter.setVisible(false);
        btnWorkflowNext.setVisible(false);
        if (workflowCenterDefaultSize != null) {
            btnWorkflowCenter.setPreferredSize(workflowCenterDefaultSize);
            btnWorkflowCenter.setMinimumSize(workflowCenterDefaultSize);
            btnWorkflowCenter.setMaximumSize(workflowCenterDefaultSize);
        }
        if (workflowNextDefaultSize != null) {
            btnWorkflowNext.setPreferredSize(workflowNextDefaultSize);
            btnWorkflowNext.setMinimumSize(workflowNextDefaultSize);
            btnWorkflowNext.setMaximumSize(workflowNextDefaultSize);
        }
        btnWorkflowNext.setIcon(null);
        btnWorkflowNext.setHorizontalTextPosition(SwingConstants.TRAILING);
    }

    /**
     * Setzt Preferred/Min/Max-Groessen fuer den mittleren und den Weiter-Button der Workflow-Leiste.
     */
    public void applyWorkflowBarProminentSizes(Dimension outlineButton, Dimension primaryButton) {
        // Sizes set here last only until the next card change, when
        // clearWorkflowBarSecondaryActions restores the defaults. A null argument leaves that
        // button's size unchanged.
        if (outlineButton != null && btnWorkflowCenter != null) {
            btnWorkflowCenter.setPreferredSize(outlineButton);
            btnWorkflowCenter.setMinimumSize(outlineButton);
            btnWorkflowCenter.setMaximumSize(outlineButton);
        }
        if (primaryButton != null && btnWorkflowNext != null) {
            btnWorkflowNext.setPreferredSize(primaryButton);
            btnWorkflowNext.setMinimumSize(primaryButton);
            btnWorkflowNext.setMaximumSize(primaryButton);
        }
    }

    /**
     * Removes all listeners, not only those added by this class, so a button has exactly one
     * action after each set call.
     */
    private static void stripWorkflowButtonListeners(JButton b) {
        if (b == null) {
            return;
        }
        for (ActionListener al : b.getActionListeners()) {
            b.removeActionListener(al);
        }
    }

    public void setWorkflowBarCenterAction(String text, Runnable action, Component loadingParent) {
        // Uses the delayed loading display by default.
        setWorkflowBarCenterAction(text, action, loadingParent, true);
    }

    public void setWorkflowBarCenterAction(String text, Runnable action, Component loadingParent, boolean useDelayedLoading) {
        // A null text or action leaves the button as it was, which is hidden after a card change.
        // Otherwise the old listener is replaced, so calling this twice for one card keeps only
        // the second action. The loading display attaches to loadingParent, or to this frame when
        // that is null.
        if (text == null || action == null || btnWorkflowCenter == null) {
            return;
        }
        stripWorkflowButtonListeners(btnWorkflowCenter);
        btnWorkflowCenter.setText(text);
        Component parent = loadingParent != null ? loadingParent : this;
        if (useDelayedLoading) {
            btnWorkflowCenter.addActionListener(e -> ClientButtonActionHelper.runWithDelayedLoading(parent, action));
        } else {
            btnWorkflowCenter.addActionListener(e -> action.run());
        }
        btnWorkflowCenter.setVisible(true);
    }

    public void setWorkflowBarNextAction(String text, Runnable action, boolean enabled, Component loadingParent) {
        setWorkflowBarNextAction(text, action, enabled, loadingParent, true);
    }

    public void setWorkflowBarNextAction(String text, Runnable action, boolean enabled, Component loadingParent,
            boolean useDelayedLoading) {
        // Same replacement rules as the center action. Forward-looking labels get the double-arrow
        // icon and lose a trailing arrow from the text: "Weiter →" is shown as "Weiter" with the
        // text left of the icon and a 10 px gap. Without the icon the text position is reset to
        // TRAILING.
        if (text == null || action == null || btnWorkflowNext == null) {
            return;
        }
        stripWorkflowButtonListeners(btnWorkflowNext);
        boolean showForwardIcon = shouldShowWorkflowForwardNavIcon(text);
        btnWorkflowNext.setText(showForwardIcon ? stripTrailingForwardArrowFromLabel(text) : text);
        btnWorkflowNext.setIcon(showForwardIcon && icoWorkflowForward != null ? icoWorkflowForward : null);
        btnWorkflowNext.setHorizontalTextPosition(showForwardIcon && icoWorkflowForward != null
                ? SwingConstants.LEFT
                : SwingConstants.TRAILING);
        if (showForwardIcon && icoWorkflowForward != null) {
            btnWorkflowNext.setIconTextGap(10);
        }
        Component parent = loadingParent != null ? loadingParent : this;
        if (useDelayedLoading) {
            btnWorkflowNext.addActionListener(e -> ClientButtonActionHelper.runWithDelayedLoading(parent, action));
        } else {
            btnWorkflowNext.addActionListener(e -> action.run());
        }
        // enabled applies right away; setWorkflowBarNextEnabled can change it later while the
        // button stays visible.
        btnWorkflowNext.setEnabled(enabled);
        btnWorkflowNext.setVisible(true);
    }

    /**
     * Rechts-Icon (Doppel-Pfeil) für die untere rechte Workflow-Aktion; spiegelt {@link #icoWorkflowBack} links.
     */
    private static boolean shouldShowWorkflowForwardNavIcon(String text) {
        // Order matters: an arrow anywhere returns true before the "Weiteres" check, and
        // "Weiteres" is tested before the broader "Weiter" prefix. Examples: "Weiter zur
        // Übersicht" gives true, "Weiteres Gebinde" false, "Weiteres →" true, "Speichern" false.
        if (text == null) {
            return false;
        }
        String t = text.trim();
        if ("Start".equals(t)) {
            return true;
        }
        if ("Weiter →".equals(t) || "Weiter".equals(t)) {
            return true;
        }
        if ("Auswählen".equals(t)) {
            return true;
        }
        if (t.contains("→")) {
            return true;
        }
        if (t.startsWith("Weiteres")) {
            return false;
        }
        if (t.startsWith("Weiter")) {
            return true;
        }
        return false;
    }

    /** Ohne Pfeil im Text, damit Icon + Text nicht doppelt gezeigt wird. */
    private static String stripTrailingForwardArrowFromLabel(String text) {
        // Examples: "Weiter →" becomes "Weiter" and "Start→" becomes "Start"; a label without a
        // trailing arrow is returned unchanged and untrimmed. A lone "→" stays as is because its
        // length is 1.
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.endsWith(" →")) {
            return t.substring(0, t.length() - 2).trim();
        }
        if (t.endsWith("→") && t.length() > 1) {
            return t.substring(0, t.length() - 1).trim();
        }
        return text;
    }

    /** Komponentennamen für den Hilfe-Assistenten. */
    public void setWorkflowBarTourTargetNames(String centerComponentName, String nextComponentName) {
        // Names are only set here; clearWorkflowBarSecondaryActions resets them to null on the
        // next card change. A null argument keeps the current name.
        if (btnWorkflowCenter != null && centerComponentName != null) {
            btnWorkflowCenter.setName(centerComponentName);
        }
        if (btnWorkflowNext != null && nextComponentName != null) {
            btnWorkflowNext.setName(nextComponentName);
        }
    }

    /** Nur wirksam, wenn die Schaltfläche sichtbar ist. */
    public void setWorkflowBarNextEnabled(boolean enabled) {
        // While next is hidden no action is attached to it, so the call is ignored then.
        if (btnWorkflowNext != null && btnWorkflowNext.isVisible()) {
            btnWorkflowNext.setEnabled(enabled);
        }
    }
    
    /**
     * Returns the name of the first visible card, an empty string when that card has no name, and
     * also an empty string when no card is visible. Callers compare against fixed names, so the
     * empty string matches none of them.
     */
    private String getCurrentPanelName() {
        for (Component comp : cardPanel.getComponents()) {
            if (comp.isVisible()) {
                String name = comp.getName();
                logger.logDebug("Gefundenes Panel: " + name);
                return (name != null) ? name : "";
            }
        }
        return "";
    }
    
    /**
     * Takes the highest step over the listed cards and adds one; "ablaufInfo" maps to 7, so the
     * indicator gets 8 steps. Changing a step number in getStepForPanel changes this count too.
     */
    private int getTotalSteps() {
        // Maximale Schritte basierend auf dem Ablauf
        // begruessung=0, ablaufInfo=7
        // Also brauchen wir 8 Steps (0-7)
        int maxStep = -1;
        String[] panelNames = {"begruessung", "kunden", "auftrag", "gebinde", "subauftragErstellen", 
                              "bemerkungenPosten", "kundeUebersicht", "ablaufInfo"};
        
        for (String panelName : panelNames) {
            int step = getStepForPanel(panelName);
            if (step > maxStep) {
                maxStep = step;
            }
        }
        
        return maxStep + 1; // +1 weil Index von 0 beginnt
    }
    
    /**
     * Maps card names to workflow steps 0 to 7, with several cards sharing a step, such as
     * "kunden", "kundenSuchen" and "kundenNeu" for step 1. Program info, help, terms, privacy, the
     * error page and any unknown name return -1, which updateProgress treats as no step.
     */
    private int getStepForPanel(String panelName) {
        if (panelName == null || panelName.isEmpty()) {
            return -1;
        }
        
        logger.logDebug("Prüfe Panel: " + panelName);
        
        // Step 0: Begrüßungsseite
        if ("begruessung".equals(panelName)) {
            return 0;
        }
        // Programminfo (aufgerufen von der Begrüßung): kein eigener Fortschrittsschritt
        if ("programmInfo".equals(panelName)) {
            return -1;
        }
        // Step 1: Kunden-Seiten
        if ("kunden".equals(panelName) ||
            "kundenSuchen".equals(panelName) ||
            "kundenNeu".equals(panelName)) {
            return 1;
        }
        // Step 2: Auftrag erstellen
        else if ("auftrag".equals(panelName)) {
            return 2;
        }
        // Step 3: Gebinde auswählen
        else if ("gebinde".equals(panelName)) {
            return 3;
        }
        // Step 4: Subauftrag
        else if ("subauftragErstellen".equals(panelName) ||
                 "subauftraege".equals(panelName)) {
            return 4;
        }
        // Step 5: Bemerkungen
        else if ("bemerkungenPosten".equals(panelName)) {
            return 5;
        }
        // Step 6: Kundenübersicht
        else if ("kundeUebersicht".equals(panelName)) {
            return 6;
        }
        // Step 7: Ablauf Info (letzte Seite)
        else if ("ablaufInfo".equals(panelName)) {
            return 7;
        }
        // Hilfe-Seiten: kein eigener Schritt
        else if ("agb".equals(panelName) || 
                 "hilfe".equals(panelName) || 
                 "datenschutz".equals(panelName)) {
            return -1;
        }
        // Verbindungsfehler: kein eigener Schritt
        else if ("clientVerbindungsfehler".equals(panelName)) {
            return -1;
        }
        
        // Standard: Kein Step
        return -1;
    }
    
    /**
     * Counts completed steps before currentStep; example: currentStep 4 with steps 0, 1 and 3
     * completed gives 3. A currentStep of 0 or below gives 0.
     */
    private int getCompletedSteps(int currentStep) {
        // Zähle die abgeschlossenen Steps vor dem aktuellen
        int completed = 0;
        for (int i = 0; i < currentStep; i++) {
            if (isStepCompleted(i)) {
                completed++;
            }
        }
        return completed;
    }
    
    // Hilfs-Methode um zu prüfen ob ein Schritt abgeschlossen ist
    private boolean isStepCompleted(int step) {
        // Completion state comes from ProgressManager, which lives outside this frame.
        return ProgressManager.isStepCompleted(step);
    }
    
    /**
     * Common path for showing a newly built panel. Order matters: the history push reads the old
     * visible card before the new card is added, and older cards with the same name are removed
     * before adding so the name resolves to this panel. The inactivity timer is stopped during the
     * change and restarted 100 ms later.
     */
    public void showPanel(JPanel panel, String name) {
        // Leaving a dimmed greeting brings the brightness back before the next page appears.
        if ("begruessung".equals(getCurrentPanelName())) {
            restoreBegruessungBrightness();
        }
        if (inactivityTimer != null && inactivityTimer.isRunning()) {
            inactivityTimer.stop();
        }
        String currentPanelName = getCurrentPanelName();
        // When no card was visible an empty name is pushed; goBack later finds no card with that
        // name and opens the client start page.
        panelHistory.push(currentPanelName);
        // Older panels with the same name are removed, so show() and goBack reach the newest
        // panel with that name.
        for (Component comp : cardPanel.getComponents()) {
            if (comp != panel && name.equals(comp.getName())) {
                cardPanel.remove(comp);
            }
        }
        cardPanel.add(panel, name);
        cardLayout.show(cardPanel, name);
        updateProgress();
        // Hauptfenster nach dem Panelwechsel in den Vordergrund holen
        SwingUtilities.invokeLater(() -> {
            toFront();
            requestFocusInWindow();
        });
        // The tour is skipped for the customer search card. For the new-customer card in
        // three-step wizard mode the panel names the tour; every other card uses its card name.
        // Starting it later lets the new card be laid out first.
        if (guidedTourManager != null && guidedTourManager.isActive() && !"kundenSuchen".equals(name)) {
            final String tourName;
            if ("kundenNeu".equals(name) && panel instanceof KundenNeuPanel knp && knp.isThreeStepWizardMode()) {
                tourName = knp.getGuidedTourNameOnPanelShow();
            } else {
                tourName = name;
            }
            SwingUtilities.invokeLater(() -> guidedTourManager.startTourForPanel(tourName, panel));
        }
        // Timer verzögert neu starten
        Timer restartTimer = new Timer(100, e -> {
            if (inactivityTimer != null && !inactivityTimer.isRunning()) {
                inactivityTimer.start();
            }
            ((Timer)e.getSource()).stop();
        });
        restartTimer.setRepeats(false);
        restartTimer.start();
    }

    /**
     * Stops the idle check and closes a visible warning; resumeInactivityTimer starts the check
     * again.
     */
    public void pauseInactivityTimer() {
        if (inactivityTimer != null && inactivityTimer.isRunning()) {
            inactivityTimer.stop();
        }
        if (warningDialog != null && warningDialog.isVisible()) {
            warningDialog.dispose();
        }
    }

    /**
     * Restarts the idle check and counts the call as activity, so idle time starts from zero
     * again.
     */
    public void resumeInactivityTimer() {
        if (inactivityTimer != null && !inactivityTimer.isRunning()) {
            inactivityTimer.start();
        }
        updateActivity();
    }
    
    public void zeigeStartseite() {
        // Shows the customer card directly, without creating it, pushing history or starting a
        // tour; if no card named "kunden" exists, CardLayout.show leaves the current card.
        cardLayout.show(cardPanel, "kunden");
        updateProgress();
        checkAndShowOrHideOnScreenKeyboard();
    }
        
    /**
     * Reuses the customer card when one exists, showing it without a history push and starting its
     * tour if guided mode is on; otherwise it builds a new one and goes through showPanel, which
     * does push history. A connectivity failure while building switches to the error page; other
     * exceptions are logged.
     */
    public void zeigeClientStart() {
        try {
            // Zuerst prüfen, ob Panel bereits existiert
            Component existingPanel = null;
            for (Component comp : cardPanel.getComponents()) {
                if ("kunden".equals(comp.getName())) {
                    existingPanel = comp;
                    break;
                }
            }
            
            if (existingPanel == null) {
                // Panel neu erstellen und hinzufügen
                KundenPanel kundenPanel = new KundenPanel(this);
                kundenPanel.setName("kunden");
                this.addActivityListenersToComponent(kundenPanel);
                showPanel(kundenPanel, "kunden");
            } else {
                // Bestehendes Panel anzeigen
                cardLayout.show(cardPanel, "kunden");
                updateProgress();
                Component panel = existingPanel;
                if (guidedTourManager != null && guidedTourManager.isActive() && panel instanceof JPanel) {
                    SwingUtilities.invokeLater(() -> guidedTourManager.startTourForPanel("kunden", (JPanel) panel));
                }
            }
            
            checkAndShowOrHideOnScreenKeyboard();
            logger.logInfo("KundenPanel erfolgreich geladen und angezeigt");
            
        } catch (Exception e) {
            if (handleOptionalConnectivityFailure(e, "Der Kundenbereich konnte nicht geladen werden.")) {
                return;
            }
            logger.logError("Fehler beim Laden des KundenPanels: " + e.getMessage(), e);
        }
    }
    
    /**
     * Returns to the greeting and resets the whole workflow. The abort reason is recorded before
     * any flag is cleared, because brecheAktuellenHauptauftragAb reads the finished flag and the
     * order id. Guided mode is switched off on every return. On the error page the call is ignored
     * and the recovery keeps running.
     */
    public void zeigeBegruessung() {
        if (isClientVerbindungsfehlerPanelAktiv()) {
            return;
        }
        if (!aktuellerAuftragErfolgreichBeendet) {
            String grund = pendingAbbruchgrund != null ? pendingAbbruchgrund : "Zurück zum Start";
            brecheAktuellenHauptauftragAb(grund);
        }
        pendingAbbruchgrund = null;
        aktuellerAuftragErfolgreichBeendet = false;
        if (clientVerbindungsfehlerPanel != null) {
            clientVerbindungsfehlerPanel.stopRecovery();
        }
        panelNameBeforeConnectivityError = null;
        panelHistory.clear();
        currentHauptauftragId = -1;
        deactivateGuidedMode();
        cardLayout.show(cardPanel, "begruessung");
        updateProgress();
        checkAndShowOrHideOnScreenKeyboard();
    }
    
    // Programm-Info Methode (aufgerufen von der Begrüßung)
    public void zeigeProgrammInfo() {
        // History gets "begruessung" rather than the current card name, so Back from program info
        // leads through zeigeBegruessung. The card already exists and is shown directly instead of
        // through showPanel.
        panelHistory.push("begruessung");
        restoreBegruessungBrightness();
        cardLayout.show(cardPanel, "programmInfo");
        updateProgress();
        if (guidedTourManager != null && guidedTourManager.isActive()) {
            for (Component comp : cardPanel.getComponents()) {
                if ("programmInfo".equals(comp.getName()) && comp instanceof JPanel jp) {
                    SwingUtilities.invokeLater(() -> guidedTourManager.startTourForPanel("programmInfo", jp));
                    break;
                }
            }
        }
        checkAndShowOrHideOnScreenKeyboard();
    }

    public void zeigeKundenBearbeitenPanel(int kndId, String anrede, String adressZ1, String adressZ2, String adressZ3, String adressZ4, String plz, String ort, String land, String tel1, String tel2, String email) {
        // Each call builds a fresh panel; showPanel removes the previous edit card so only the
        // newest stays.
        KundenBearbeitenPanel bearbeitenPanel = new KundenBearbeitenPanel(this, kndId, anrede, adressZ1, adressZ2, adressZ3, adressZ4, plz, ort, land, tel1, tel2, email);
        bearbeitenPanel.setName("kundenBearbeiten");
        this.addActivityListenersToComponent(bearbeitenPanel);
        showPanel(bearbeitenPanel, "kundenBearbeiten");
        checkAndShowOrHideOnScreenKeyboard();
    }

    public void zeigeKundenAuftragPanel(int kndId) {
        // This overload does not set currentHauptauftragId; the panel receives only the customer
        // id.
        logger.logDebug("MainFrameClient.zeigeKundenAuftragPanel: Kunden-ID = " + kndId);
        KundenAuftragPanel auftragPanel = new KundenAuftragPanel(this, kndId);
        auftragPanel.setName("auftrag");
        this.addActivityListenersToComponent(auftragPanel);
        showPanel(auftragPanel, "auftrag");
        checkAndShowOrHideOnScreenKeyboard();
    }
    
    public void zeigeKundenAuftragPanel(int kndId, int hauptauftragId) {
        // With the order id stored, leaving the workflow from this page records an abort reason
        // for that order.
        currentHauptauftragId = hauptauftragId;
        KundenAuftragPanel auftragPanel = new KundenAuftragPanel(this, kndId, hauptauftragId);
        auftragPanel.setName("auftrag");
        this.addActivityListenersToComponent(auftragPanel);
        showPanel(auftragPanel, "auftrag");
        checkAndShowOrHideOnScreenKeyboard();
    }
    
    public void zeigeSubauftragErstellenPanel(int kndId, int hauptauftragId) {
        // Same pattern as the order page: store the order id, build a fresh card, wire keyboard
        // support and show it through showPanel.
        currentHauptauftragId = hauptauftragId;
        SubauftragErstellenPanel subauftragPanel = new SubauftragErstellenPanel(this, kndId, hauptauftragId);
        subauftragPanel.setName("subauftragErstellen");
        this.addActivityListenersToComponent(subauftragPanel);
        showPanel(subauftragPanel, "subauftragErstellen");
        checkAndShowOrHideOnScreenKeyboard();
    }
    
    public void zeigeGebindePanel(int kundenId, int hauptauftragId) {
        // Sets the id and logs, then delegates with subauftragId -1 and no return to the overview;
        // the delegate sets the same id again.
        currentHauptauftragId = hauptauftragId;
        logger.logInfo("MainFrameClient.zeigeGebindePanel: kundenId = " + kundenId + ", hauptauftragId = " + hauptauftragId);
        zeigeGebindePanel(kundenId, hauptauftragId, -1, false);
    }
    
    public void zeigeGebindePanel(int kundenId, int hauptauftragId, int subauftragId) {
        // Convenience overload that does not return to the customer overview after saving.
        zeigeGebindePanel(kundenId, hauptauftragId, subauftragId, false);
    }

    /**
     * @param returnToKundeUebersichtAfterSave wird an das GebindePanel weitergegeben (nach dem Speichern zur
     *        Kundenübersicht zurückkehren)
     */
    public void zeigeGebindePanel(int kundenId, int hauptauftragId, int subauftragId,
            boolean returnToKundeUebersichtAfterSave) {
        // Stored before validation, so an invalid id is kept too; brecheAktuellenHauptauftragAb
        // skips ids of zero or below.
        currentHauptauftragId = hauptauftragId;
        logger.logInfo("MainFrameClient.zeigeGebindePanel: kundenId = " + kundenId
                + ", hauptauftragId = " + hauptauftragId + ", subauftragId = " + subauftragId
                + ", returnToKundeUebersichtAfterSave = " + returnToKundeUebersichtAfterSave);

        // A missing order id shows an error and opens the client start page without touching the
        // database.
        if (hauptauftragId <= 0) {
            CustomDialog.showError(this, "Kein Auftrag ausgewählt",
                    "Fehler: Kein gültiger Auftrag ausgewählt!\n\n" +
                    "Bitte erstellen Sie zuerst einen Auftrag über den normalen Workflow:\n" +
                    "1. Kunde auswählen\n" +
                    "2. Auftrag erstellen\n" +
                    "3. Dann zu Gebindeauswahl");
            zeigeClientStart();
            return;
        }

        // Loads the value handed to GebindePanel off the event thread and builds the panel in
        // done, which runs on the event thread. Outcomes: an SQLException leads to the error page
        // or an error dialog, null to a "not found" dialog, and any other value to the Gebinde
        // card.
        new SwingWorker<String, Void>() {
            // The exception is kept in a field instead of being thrown so done can tell a database
            // error apart from a missing order, since both make doInBackground return null. done
            // reads it after get, which makes the value written on the worker thread visible.
            private SQLException sqlFehler;

            @Override
            protected String doInBackground() {
                try {
                    return hauptauftragService.ladeVerarbeitungFuerGebinde(hauptauftragId, subauftragId);
                } catch (SQLException e) {
                    sqlFehler = e;
                    return null;
                }
            }

            @Override
            protected void done() {
                try {
                    String haltbarkeit = get();

                    if (sqlFehler != null) {
                        if (!handleOptionalConnectivityFailure(sqlFehler,
                                "Beim Öffnen der Gebindeauswahl ist die Datenbank nicht erreichbar.")) {
                            CustomDialog.showError(MainFrameClient.this, "Datenbankfehler",
                                    "Fehler beim Prüfen der Auftrag-ID: " + sqlFehler.getMessage() +
                                    "\n\nBitte versuchen Sie es erneut.");
                            zeigeClientStart();
                        }
                        return;
                    }

                    if (haltbarkeit == null) {
                        CustomDialog.showError(MainFrameClient.this, "Auftrag nicht gefunden",
                                "Fehler: Auftrag mit ID " + hauptauftragId + " existiert nicht in der Datenbank!\n\n" +
                                "Bitte erstellen Sie zuerst einen gültigen Auftrag über den normalen Workflow.");
                        zeigeClientStart();
                        return;
                    }

                    GebindePanel gebindePanel = new GebindePanel(MainFrameClient.this, hauptauftragId, haltbarkeit,
                            subauftragId, returnToKundeUebersichtAfterSave);
                    gebindePanel.setName("gebinde");
                    addActivityListenersToComponent(gebindePanel);
                    showPanel(gebindePanel, "gebinde");
                    checkAndShowOrHideOnScreenKeyboard();
                } catch (Exception e) {
                    logger.logError("Fehler beim Laden des GebindePanels", e);
                    if (!handleOptionalConnectivityFailure(e,
                            "Beim Laden der Gebindeauswahl ist ein Verbindungsproblem aufgetreten.")) {
                        zeigeClientStart();
                    }
                }
            }
        }.execute();
    }

    public void zeigePanelSubauftraege(int hauptauftragId, int kndId) {
        currentHauptauftragId = hauptauftragId;
        logger.logInfo("MainFrameClient.zeigePanelSubauftraege: hauptauftragId = " + hauptauftragId + ", kndId = " + kndId);

        // Same shape as the Gebinde path: validate the id, check existence in the background, then
        // build the card in done.
        if (hauptauftragId <= 0) {
            CustomDialog.showError(this, "Kein Auftrag ausgewählt",
                    "Fehler: Kein gültiger Auftrag ausgewählt!\n\n" +
                    "Bitte erstellen Sie zuerst einen Auftrag über den normalen Workflow:\n" +
                    "1. Kunde auswählen\n" +
                    "2. Auftrag erstellen\n" +
                    "3. Gebinde auswählen\n" +
                    "4. Dann zu Subaufträgen");
            zeigeClientStart();
            return;
        }

        new SwingWorker<Boolean, Void>() {
            private SQLException sqlFehler;

            @Override
            protected Boolean doInBackground() {
                try {
                    // true when the order exists; on SQLException the worker returns false and
                    // keeps the exception for done.
                    return hauptauftragService.findById(hauptauftragId) != null;
                } catch (SQLException e) {
                    sqlFehler = e;
                    return false;
                }
            }

            @Override
            protected void done() {
                try {
                    boolean existiert = get();

                    if (sqlFehler != null) {
                        if (!handleOptionalConnectivityFailure(sqlFehler,
                                "Beim Öffnen der Subaufträge ist die Datenbank nicht erreichbar.")) {
                            CustomDialog.showError(MainFrameClient.this, "Datenbankfehler",
                                    "Fehler beim Prüfen der Auftrag-ID: " + sqlFehler.getMessage() +
                                    "\n\nBitte versuchen Sie es erneut.");
                            zeigeClientStart();
                        }
                        return;
                    }

                    if (!existiert) {
                        CustomDialog.showError(MainFrameClient.this, "Auftrag nicht gefunden",
                                "Fehler: Auftrag mit ID " + hauptauftragId + " existiert nicht in der Datenbank!\n\n" +
                                "Bitte erstellen Sie zuerst einen gültigen Auftrag über den normalen Workflow.");
                        zeigeClientStart();
                        return;
                    }

                    PanelSubauftraege panel = new PanelSubauftraege(MainFrameClient.this, hauptauftragId, kndId);
                    panel.setName("subauftraege");
                    addActivityListenersToComponent(panel);
                    showPanel(panel, "subauftraege");
                    checkAndShowOrHideOnScreenKeyboard();
                } catch (Exception e) {
                    logger.logError("Fehler beim Laden des SubauftraegePanel", e);
                    if (!handleOptionalConnectivityFailure(e,
                            "Beim Laden der Subaufträge ist ein Verbindungsproblem aufgetreten.")) {
                        zeigeClientStart();
                    }
                }
            }
        }.execute();
    }

    public void zeigePanelBemerkungenPosten(int hauptauftragId, int kndId) {
        currentHauptauftragId = hauptauftragId;
        logger.logInfo("MainFrameClient.zeigePanelBemerkungenPosten: hauptauftragId = " + hauptauftragId + ", kndId = " + kndId);
        
        // Unlike the Gebinde and Subauftrag pages, an invalid id here only shows the error and
        // stays on the current card; no database check is made.
        if (hauptauftragId <= 0) {
            CustomDialog.showError(this, "Fehler", 
                "Fehler: Ungültige Auftrag-ID (" + hauptauftragId + ")!");
            return;
        }
        
        PanelBemerkungenPosten panel = new PanelBemerkungenPosten(this, hauptauftragId, kndId);
        panel.setName("bemerkungenPosten");
        this.addActivityListenersToComponent(panel);
        showPanel(panel, "bemerkungenPosten");
        checkAndShowOrHideOnScreenKeyboard();
    }
    
    /**
     * Konvertiert eine Auftrag-ID in eine Hauptauftrag-ID.
     * Falls es bereits eine Hauptauftrag-ID ist, wird sie zurückgegeben.
     * Falls es eine Subauftrag-ID ist, wird die zugehörige Hauptauftrag-ID zurückgegeben.
     * 
     * @param auftragId Die auftrag_id (kann Haupt- oder Subauftrag-ID sein)
     * @return Die hauptauftrag_id oder -1 bei Fehler
     */
    public int konvertiereZuHauptauftragId(int auftragId) {
        // Runs its queries on the calling thread; the async variant below moves them to a worker.
        // Example: id 42, not found as a main order but found as an order whose main order is 7,
        // returns 7. A found order without main order id, no order at all, an SQLException or an
        // id of zero or below all give -1.
        if (auftragId <= 0) {
            return -1;
        }
        
        try {
            // Versuche zuerst, es als Hauptauftrag zu suchen
            if (hauptauftragService.findById(auftragId) != null) {
                logger.logInfo("MainFrameClient.konvertiereZuHauptauftragId: " + auftragId + " ist bereits ein Hauptauftrag");
                return auftragId;
            }
            
            // Falls nicht, versuche es als Subauftrag zu suchen
            AuftragDTO auftrag = auftragService.findById(auftragId);
            if (auftrag != null && auftrag.getHauptauftragId() != null) {
                int hauptauftragId = auftrag.getHauptauftragId().intValue();
                logger.logInfo("MainFrameClient.konvertiereZuHauptauftragId: " + auftragId + 
                              " ist ein Subauftrag, Hauptauftrag-ID: " + hauptauftragId);
                return hauptauftragId;
            }
            
            logger.logWarning("MainFrameClient.konvertiereZuHauptauftragId: Konnte Hauptauftrag-ID für " + auftragId + " nicht ermitteln");
            return -1;
            
        } catch (SQLException e) {
            logger.logError("Fehler beim Konvertieren der Auftrag-ID zu Hauptauftrag-ID: " + auftragId, e);
            return -1;
        }
    }
    
    /**
     * Konvertiert Auftrag-ID asynchron (SAFE FÜR EDT); ruft den Callback bei Fehler mit -1 auf.
     */
    public void konvertiereZuHauptauftragIdAsync(int auftragId, java.util.function.IntConsumer callback) {
        // An id of zero or below calls the callback at once on the caller's thread; otherwise it
        // is called from done on the event thread, with -1 if get fails.
        if (auftragId <= 0) {
            callback.accept(-1);
            return;
        }
        
        new javax.swing.SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() {
                return konvertiereZuHauptauftragId(auftragId);
            }
            
            @Override
            protected void done() {
                try {
                    int result = get();
                    callback.accept(result);
                } catch (Exception e) {
                    logger.logError("Fehler bei async Konvertierung der Auftrag-ID: " + auftragId, e);
                    callback.accept(-1);
                }
            }
        }.execute();
    }
    
    public void zeigePanelKundeUebersicht(int hauptauftragId) {
        currentHauptauftragId = hauptauftragId;
        // The id is stored before the check, as on the other order pages; an invalid id shows an
        // error and keeps the current card.
        if (hauptauftragId <= 0) {
            CustomDialog.showError(this, "Fehler", 
                "Fehler: Ungültige Auftrag-ID (" + hauptauftragId + ")!");
            return;
        }
        
        PanelKundeUebersicht panel = new PanelKundeUebersicht(this, hauptauftragId);
        panel.setName("kundeUebersicht");
        this.addActivityListenersToComponent(panel);
        showPanel(panel, "kundeUebersicht");
        checkAndShowOrHideOnScreenKeyboard();
    }
    
    public void zeigePanelKundenSuchen() {
        // Opens the search without phone prefill and without a preselected customer type.
        zeigePanelKundenSuchen(null, null);
    }
    
    public void zeigePanelKundenSuchen(String telefonNummer) {
        zeigePanelKundenSuchen(telefonNummer, null);
    }

    /**
     * Kundensuche mit optionaler Telefon-Vorbefuellung und optionaler Vorauswahl des Kundentyps.
     *
     * @param kundenTypVorwahl vorgewaehlter Kundentyp oder null
     */
    public void zeigePanelKundenSuchen(String telefonNummer, String kundenTypVorwahl) {
        try {
            // The panel constructor takes the type before the phone number, the reverse of this
            // method's parameter order. Failures are only logged and the current card stays.
            PanelKundenSuchen panel = new PanelKundenSuchen(this, kundenTypVorwahl, telefonNummer);
            panel.setName("kundenSuchen");
            this.addActivityListenersToComponent(panel);
            showPanel(panel, "kundenSuchen");
            checkAndShowOrHideOnScreenKeyboard();
            logger.logInfo("PanelKundenSuchen erfolgreich geladen und angezeigt");
        } catch (Exception e) {
            logger.logError("Fehler beim Laden des PanelKundenSuchen: " + e.getMessage(), e);
        }
    }
    
    /** Gleiches Verhalten wie der AGB-Button im Footer (mit verzögerter Ladeanzeige). */
    public void zeigeAGBWieFooterButton() {
        runFooterAgbAction();
    }

    /** Gleiches Verhalten wie der Datenschutz-Button im Footer (mit verzögerter Ladeanzeige). */
    public void zeigeDatenschutzWieFooterButton() {
        runFooterDatenschutzAction();
    }

    /**
     * The text is loaded by AGBPanel.loadAGBTextStatic in the background under a loading display,
     * and the card is built in the callback with that text, unlike zeigeAGBPanel, which lets the
     * panel load it itself.
     */
    private void runFooterAgbAction() {
        // AGB-Text im Hintergrund laden, Seite erst nach Abschluss anzeigen.
        ClientButtonActionHelper.runWithDelayedLoading(this, FOOTER_NAV_LOADING_TEXT, FOOTER_NAV_LOAD_DELAY_MS,
                AGBPanel::loadAGBTextStatic, agbText -> {
            try {
                AGBPanel agbPanel = new AGBPanel(this, agbText);
                agbPanel.setName("agb");
                addActivityListenersToComponent(agbPanel);
                showPanel(agbPanel, "agb");
                checkAndShowOrHideOnScreenKeyboard();
            } catch (Exception ex) {
                logger.logError("Fehler beim Laden des AGBPanels: " + ex.getMessage(), ex);
            }
        });
    }

    private void runFooterDatenschutzAction() {
        // Runs zeigeDatenschutzPanel under the same loading text and delay as the footer help
        // button.
        ClientButtonActionHelper.runWithDelayedLoading(this, FOOTER_NAV_LOADING_TEXT, FOOTER_NAV_LOAD_DELAY_MS,
                this::zeigeDatenschutzPanel);
    }
    
    // Methode für AGB-Anzeige
    public void zeigeAGBPanel() {
        try {
            // Builds the terms card with its own loading; failures are logged and the current card
            // stays.
            AGBPanel agbPanel = new AGBPanel(this);
            agbPanel.setName("agb");
            this.addActivityListenersToComponent(agbPanel);
            showPanel(agbPanel, "agb");
            checkAndShowOrHideOnScreenKeyboard();
            logger.logInfo("AGBPanel erfolgreich geladen und angezeigt");
        } catch (Exception e) {
            logger.logError("Fehler beim Laden des AGBPanels: " + e.getMessage(), e);
        }
    }

    
    // Methode für Hilfe-Anzeige
    public void zeigeHilfePanel() {
        try {
            // HilfePanel is built without a reference to this frame, unlike the other cards.
            HilfePanel hilfePanel = new HilfePanel();
            hilfePanel.setName("hilfe");
            this.addActivityListenersToComponent(hilfePanel);
            showPanel(hilfePanel, "hilfe");
            checkAndShowOrHideOnScreenKeyboard();
            logger.logInfo("HilfePanel erfolgreich geladen und angezeigt");
        } catch (Exception e) {
            logger.logError("Fehler beim Laden des HilfePanels: " + e.getMessage(), e);
        }
    }
    
    // Methode für Datenschutz-Anzeige
    public void zeigeDatenschutzPanel() {
        try {
            DatenschutzPanel datenschutzPanel = new DatenschutzPanel(this);
            datenschutzPanel.setName("datenschutz");
            this.addActivityListenersToComponent(datenschutzPanel);
            showPanel(datenschutzPanel, "datenschutz");
            checkAndShowOrHideOnScreenKeyboard();
            logger.logInfo("DatenschutzPanel erfolgreich geladen und angezeigt");
        } catch (Exception e) {
            logger.logError("Fehler beim Laden des DatenschutzPanels: " + e.getMessage(), e);
        }
    }
    
    // Methode für Ablauf Info Panel
    public void zeigeAblaufInfoPanel() {
        // Auftrag als erfolgreich abgeschlossen markieren (kein automatischer Abbruchgrund mehr)
        aktuellerAuftragErfolgreichBeendet = true;
        // Together with the flag set just above, this stops any automatic abort reason:
        // zeigeBegruessung skips recording once the order is marked finished, and then resets the
        // flag for the next customer.
        pendingAbbruchgrund = null;
        try {
            PanelAblaufInfo ablaufInfoPanel = new PanelAblaufInfo(this);
            ablaufInfoPanel.setName("ablaufInfo");
            this.addActivityListenersToComponent(ablaufInfoPanel);
            showPanel(ablaufInfoPanel, "ablaufInfo");
            checkAndShowOrHideOnScreenKeyboard();
            logger.logInfo("PanelAblaufInfo erfolgreich geladen und angezeigt");
        } catch (Exception e) {
            logger.logError("Fehler beim Laden des PanelAblaufInfo: " + e.getMessage(), e);
        }
    }
    
    /**
     * Zeigt nach Auswahl des Kundentyps das KundenNeuPanel für das Erstellen eines neuen Kunden an.
     */
    public void zeigeKundenNeuPanel() {
        zeigeKundenNeuPanel(false);
    }
    
    public void zeigeKundenNeuPanel(boolean returnToKundenSuchen) {
        try {
            // The customer type is chosen first; getSelectedTyp is read straight after setVisible,
            // and null means no type was chosen, in which case no panel opens.
            DialogKundenTypAuswahl typDlg = new DialogKundenTypAuswahl(this, null, isGuidedModeActive());
            typDlg.setVisible(true);
            if (typDlg.getSelectedTyp() == null) {
                return;
            }
            KundenNeuPanel panel = new KundenNeuPanel(this, returnToKundenSuchen, typDlg.getSelectedTyp());
            panel.setName("kundenNeu");
            addActivityListenersToComponent(panel);
            showPanel(panel, "kundenNeu");
            checkAndShowOrHideOnScreenKeyboard();
            logger.logInfo("KundenNeuPanel erfolgreich geladen und angezeigt");
        } catch (Exception e) {
            logger.logError("Fehler beim Laden des KundenNeuPanel: " + e.getMessage(), e);
        }
    }

    /**
     * Wird von den Panels aufgerufen, wenn sich Daten geändert haben
     */
    public void notifyDataChanged() {
        // Marks pending changes through the static ImmediateSaveManager method; the instance only
        // shows that the constructor got that far.
        if (saveManager != null) {
            ImmediateSaveManager.markAsChanged();
        }
    }
    
    /**
     * Three sources feed lastActivityTime: a global AWT listener, a key dispatcher and window
     * focus gains. Two repeating Swing timers then poll it each second, one for the warning and
     * one for greeting dimming. cleanupActivityTracking undoes every registration made here.
     */
    private void installActivityTracking() {
        lastActivityTime = System.currentTimeMillis();

        // Globale AWT-Events (Maus, Tastatur, Eingabemethoden): greifen auch bei eigenen JDialogs.
        activityAwtListener = event -> {
            // Only input on components of this frame or of windows it owns counts, so input in a
            // window not owned by this frame does not keep the session alive.
            if (event.getSource() instanceof Component) {
                Component source = (Component) event.getSource();
                if (istAktivitaetVonUnsereApp(source)) {
                    updateActivity();
                }
            }
        };

        // Mouse, mouse motion, key and input-method events; focus and window events are not in the
        // mask.
        long eventMask = AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                | AWTEvent.KEY_EVENT_MASK | AWTEvent.INPUT_METHOD_EVENT_MASK;
        Toolkit.getDefaultToolkit().addAWTEventListener(activityAwtListener, eventMask);
        
        // Tastatur-Ereignisse zuverlässig über einen KeyboardFocusManager-Dispatcher erfassen
        activityKeyDispatcher = e -> {
            // Checks the focus owner instead of the event source; returning false lets the key
            // reach its component as usual.
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (focusOwner != null && istAktivitaetVonUnsereApp(focusOwner)) {
                updateActivity();
            }
            return false; // nicht abfangen, weitergeben
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(activityKeyDispatcher);

        // Regaining focus restarts the idle check if it was stopped and counts as activity.
        this.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                if (inactivityTimer != null && !inactivityTimer.isRunning()) {
                    inactivityTimer.start();
                }
                updateActivity();
            }

        });
        // Timer starten - Warnung nicht im Begrüßungs-Panel
        inactivityTimer = new Timer(1000, e -> checkInactivity());
        // Repeats every second, so the warning opens within about one second after TIMEOUT_MS has
        // passed.
        inactivityTimer.setRepeats(true);
        inactivityTimer.start();

        begruessungDimTimer = new Timer(1000, e -> checkBegruessungDim());
        begruessungDimTimer.setRepeats(true);
        begruessungDimTimer.start();

        logger.logInfo("Inaktivitäts-Timer gestartet (Timeout: " + TIMEOUT_MS + "ms)");
    }

    private void initialisiereDimOverlay() {
        // A plain panel painting a translucent black fill over the whole frame; while visible it
        // receives pointer and key input, so any touch undims.
        dimOverlay = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // Alpha 140 of 255 is about 55 % opacity.
                g.setColor(new Color(0, 0, 0, 140)); // ~55 % schwarz
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        dimOverlay.setOpaque(false);
        dimOverlay.setVisible(false);
        dimOverlay.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        dimOverlay.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { restoreBegruessungBrightness(); }
            @Override public void mousePressed(MouseEvent e) { restoreBegruessungBrightness(); }
            @Override public void mouseReleased(MouseEvent e) { restoreBegruessungBrightness(); }
        });
        dimOverlay.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseMoved(MouseEvent e) { restoreBegruessungBrightness(); }
            @Override public void mouseDragged(MouseEvent e) { restoreBegruessungBrightness(); }
        });
        // Focusable so the key listener can receive key presses once the overlay holds focus.
        dimOverlay.setFocusable(true);
        dimOverlay.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) { restoreBegruessungBrightness(); }
        });
        // Absolute Positionierung über setBounds()
        dimOverlay.setLayout(null);
        // Über dem Inhalt in der MODAL_LAYER einordnen
        getLayeredPane().add(dimOverlay, JLayeredPane.MODAL_LAYER);
        // Bounds bei Fenstergröße nachziehen
        addComponentListener(new ComponentAdapter() {
            // The overlay uses absolute bounds in the layered pane, so its size is reset when the
            // frame resizes; while hidden it is sized on activation instead.
            @Override
            public void componentResized(ComponentEvent e) {
                if (dimOverlay != null && dimOverlay.isVisible()) {
                    dimOverlay.setBounds(0, 0, getWidth(), getHeight());
                }
            }
        });
    }

    private void checkBegruessungDim() {
        // Dims only on the greeting, only once until restored and only while the client is in the
        // foreground. Example: at 59 s idle nothing happens; the first tick at 60 s or more dims.
        if (!istBegruessungAktiv() || begruessungDimmed) return;
        if (!isClientForegroundForTimeout()) return;
        long elapsed = System.currentTimeMillis() - lastActivityTime;
        if (elapsed >= BEGRUESSUNG_DIM_TIMEOUT_MS) {
            activateBegruessungDim();
        }
    }

    private void activateBegruessungDim() {
        // The flag is set before trying, so a failing system call is not retried every second.
        // When BrightnessManager cannot dim, the overlay is shown on the next event cycle at full
        // frame size.
        if (begruessungDimmed) return;
        begruessungDimmed = true;
        boolean systemOk = BrightnessManager.dimSystem(DIM_BRIGHTNESS_PERCENT);
        if (!systemOk && dimOverlay != null) {
            SwingUtilities.invokeLater(() -> {
                dimOverlay.setBounds(0, 0, getWidth(), getHeight());
                dimOverlay.setVisible(true);
            });
        }
        logger.logDebug("Begrüssung: Helligkeit abgesenkt (System=" + systemOk + ")");
    }

    private void restoreBegruessungBrightness() {
        // Undoes both dim methods regardless of which one was used: system brightness is restored
        // and the overlay hidden.
        if (!begruessungDimmed) return;
        begruessungDimmed = false;
        BrightnessManager.restoreSystem();
        if (dimOverlay != null) {
            dimOverlay.setVisible(false);
        }
    }

    // Bindet die Tastaturunterstützung an die Eingabefelder einer Komponente an
    private void addActivityListenersToComponent(Component component) {
        // Installs keyboard support only; activity itself is tracked globally by
        // installActivityTracking. In "system" mode the platform keyboard manager gets focus
        // listeners, otherwise every text field below the component gets the built-in keyboard's
        // listeners.
        if (component instanceof Container) {
            String keyboardMode = Config.get("virtual.keyboard.mode", "disabled");
            if ("system".equals(keyboardMode)) {
                TouchKeyboardManager.getInstance().installFocusListeners((Container) component);
            } else {
                installVirtualKeyboardSupport((Container) component);
            }
        }
    }
    
    // Cleanup-Methode
    private void cleanupActivityTracking() {
        // Toolkit listeners and focus dispatchers are global, so without removal they would keep
        // running after the frame is gone. It also stops all three timers and restores brightness,
        // so a dimmed screen is not left dark.
        if (activityAwtListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(activityAwtListener);
            activityAwtListener = null;
        }
        if (activityKeyDispatcher != null) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(activityKeyDispatcher);
            activityKeyDispatcher = null;
        }
        if (inactivityTimer != null) {
            inactivityTimer.stop();
            inactivityTimer = null;
        }
        if (begruessungDimTimer != null) {
            begruessungDimTimer.stop();
            begruessungDimTimer = null;
        }
        if (warningTimer != null) {
            warningTimer.stop();
            warningTimer = null;
        }
        restoreBegruessungBrightness();
    }
    
    /**
     * True, wenn die Quelle zur Client-UI gehört: Kind dieses Frames oder in einem Fenster,
     * dessen Owner-Kette dieses Frame enthält.
     */
    private boolean istAktivitaetVonUnsereApp(Component source) {
        // Accepts a component inside this frame, or one in any window whose owner chain reaches
        // this frame, such as dialogs opened with this frame as owner.
        if (source == null) {
            return false;
        }
        if (SwingUtilities.isDescendingFrom(source, this)) {
            return true;
        }
        Window w = SwingUtilities.getWindowAncestor(source);
        if (w == null) {
            return false;
        }
        return isWindowOwnedByThisClient(w);
    }

    private boolean isWindowOwnedByThisClient(Window w) {
        for (Window x = w; x != null; x = x.getOwner()) {
            if (x == this) {
                return true;
            }
        }
        return false;
    }

    private void updateActivity() {
        // Besides stamping the time, any input undims the greeting and closes a visible warning
        // and its countdown, so the session continues without a reset.
        lastActivityTime = System.currentTimeMillis();
        if (begruessungDimmed) restoreBegruessungBrightness();
        if (warningDialog != null && warningDialog.isVisible()) {
            warningDialog.dispose();
            if (warningTimer != null && warningTimer.isRunning()) {
                warningTimer.stop();
            }
        }
        if (inactivityDialog != null && inactivityDialog.isVisible()) {
            inactivityDialog.dispose();
        }
    }

    /**
     * Prüft, ob das Begrüßungs-Panel aktuell angezeigt wird
     */
    private boolean istBegruessungAktiv() {
        // Tests by panel class rather than card name, so it matches the greeting whatever it is
        // named.
        for (Component comp : cardPanel.getComponents()) {
            if (comp.isVisible() && comp instanceof PanelBegruessung) {
                return true;
            }
        }
        return false;
    }
    
    private void checkInactivity() {
        // Runs each second. Nothing happens while the client is in the background or a warning is
        // visible, on the greeting, where idle time leads to dimming instead, or on the error
        // page. Strictly more than TIMEOUT_MS must have passed.
        if (!isClientForegroundForTimeout()) {
            return;
        }
        long now = System.currentTimeMillis();
        if ((now - lastActivityTime > TIMEOUT_MS)
                && (warningDialog == null || !warningDialog.isVisible())) {

            if (!istBegruessungAktiv()) {
                if (isClientVerbindungsfehlerPanelAktiv()) {
                    return;
                }
                showWarningDialog(); // Nur anzeigen wenn NICHT im Begrüßungs-Panel
            }
        }
    }

    private boolean isWindowFocused() {
        // The frame counts as focused when it, the focused window, the focus owner or the
        // permanent focus owner belongs to this client, so an owned dialog with focus keeps the
        // timer counting.
        if (this.isFocusOwner() || this.hasFocus() || this.isActive()) {
            return true;
        }
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Window fw = kfm.getFocusedWindow();
        if (fw != null && isWindowOwnedByThisClient(fw)) {
            return true;
        }
        Component fo = kfm.getFocusOwner();
        if (fo != null && istAktivitaetVonUnsereApp(fo)) {
            return true;
        }
        Component pfo = kfm.getPermanentFocusOwner();
        if (pfo != null && istAktivitaetVonUnsereApp(pfo)) {
            return true;
        }
        return false;
    }

    /**
     * Inaktivitäts-Timer soll nur im Vordergrund der App ticken.
     * Ohne Fokus gilt die App auch dann als im Vordergrund, wenn der Mauszeiger über einem
     * sichtbaren Fenster des Clients liegt.
     */
    private boolean isClientForegroundForTimeout() {
        // Without focus, the client still counts as in front when the mouse pointer lies inside
        // any showing window owned by it. Example: pointer over the maximised frame while another
        // program holds focus returns true. Missing pointer info or a headless toolkit returns
        // false.
        if (isWindowFocused()) {
            return true;
        }
        if (!isShowing() || !isVisible()) {
            return false;
        }
        try {
            PointerInfo pi = MouseInfo.getPointerInfo();
            if (pi == null) {
                return false;
            }
            Point p = pi.getLocation();
            for (Window w : Window.getWindows()) {
                if (!w.isShowing() || !w.isVisible()) {
                    continue;
                }
                if (!isWindowOwnedByThisClient(w)) {
                    continue;
                }
                if (w.getBounds().contains(p)) {
                    return true;
                }
            }
        } catch (HeadlessException e) {
            return false;
        }
        return false;
    }


    private void showWarningDialog() {
        // Dialog vorbereiten
        warningDialog = new JDialog(this, "Inaktivität", false); // non-blocking Dialog
        // Undecorated and kept on top so it stays over the kiosk frame; non-modal so input still
        // reaches the frame and resets activity there.
        warningDialog.setUndecorated(true);
        warningDialog.setAlwaysOnTop(true);
        warningDialog.setModal(false);  // NICHT MODAL!
        warningDialog.setLayout(new BorderLayout());

        // Label für Nachricht
        JLabel label = new JLabel("", SwingConstants.CENTER);
        // The text is HTML so the message can break lines and show the seconds in bold.
        label.setFont(Config.getAppHeaderFont()); // sehr große Schrift
        label.setForeground(Config.getAppErrorColor());
        label.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.CENTER);

        // Panel für Border und Hintergrund
        JPanel content = new JPanel(new BorderLayout());
        // A red 5 px border marks the warning; the listeners that reset activity are attached to
        // this content panel and the label.
        content.setBackground(Config.getAppContentBgColor());
        content.setBorder(BorderFactory.createLineBorder(Color.RED, 5));
        content.add(label, BorderLayout.CENTER);

        warningDialog.setContentPane(content);
        warningDialog.setSize(600, 220);
        warningDialog.setLocationRelativeTo(this); // relativ zum Hauptfenster
        warningDialog.getContentPane().setBackground(Config.getAppContentBgColor());

        // Countdown initialisieren
        final int[] countdown = {30}; // in Sekunden
        // One-element array because the lambda below needs a mutable counter; the countdown starts
        // at 30 s.
        label.setText("<html><div style='text-align:center;'>Keine Aktivität erkannt.<br>" +
                      "Rückkehr in <b>" + countdown[0] + "</b> Sekunden...</div></html>");

        // Timer für Countdown
        warningTimer = new Timer(1000, null);
        // Ticks once a second: the first tick changes 30 to 29, and when the counter reaches 0 the
        // timeout branch runs, about 30 s after the dialog opened.
        warningTimer.addActionListener(e -> {
            countdown[0]--;
            if (countdown[0] > 0) {
                label.setText("<html><div style='text-align:center;'>Keine Aktivität erkannt.<br>" +
                              "Rückkehr in <b>" + countdown[0] + "</b> Sekunden...</div></html>");
            } else {
                warningTimer.stop();
                warningDialog.dispose();
                pendingAbbruchgrund = "Timeout";

                // Andere Dialoge schließen
                for (Window window : Window.getWindows()) {
                    // Every other visible JDialog in the JVM is disposed before returning to the
                    // greeting, including ones not owned by this frame.
                    if (window instanceof JDialog && window != warningDialog) {
                        if (window.isVisible()) {
                            window.dispose();
                        }
                    }
                }
                // Zurück zum Startpanel
                zeigeBegruessung();
            }
        });

        // Jede Aktivität zurücksetzen
        var dialogMotionListener = new java.awt.event.MouseMotionAdapter() {
            // These repeat the global activity tracking for the dialog's own components.
            @Override public void mouseMoved(java.awt.event.MouseEvent e) { updateActivity(); }
            @Override public void mouseDragged(java.awt.event.MouseEvent e) { updateActivity(); }
        };
        var dialogPressListener = new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) { updateActivity(); }
            @Override public void mouseReleased(java.awt.event.MouseEvent e) { updateActivity(); }
        };
        // Listener an content und label statt am Dialog selbst
        content.addMouseMotionListener(dialogMotionListener);
        label.addMouseMotionListener(dialogMotionListener);
        content.addMouseListener(dialogPressListener);
        label.addMouseListener(dialogPressListener);
        content.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override public void keyPressed(java.awt.event.KeyEvent e) { updateActivity(); }
        });
        label.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override public void keyPressed(java.awt.event.KeyEvent e) { updateActivity(); }
        });
        content.setFocusable(true);
        // Focus goes to the content panel when the dialog opens, so its key listener receives key
        // presses.
        warningDialog.addWindowListener(new WindowAdapter() {
            @Override public void windowOpened(WindowEvent e) { content.requestFocusInWindow(); }
        });


        // Countdown starten und Dialog anzeigen
        warningTimer.start();
        warningDialog.setVisible(true);
    }

    /**
     * Ctrl+K leads to the PIN-protected exit instead of a direct return.
     */
    private final class GoToFrameStartShortcutAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Exit-Workflow mit PIN-Eingabe verwenden
            handlePinExitFlow();
        }
    }

    /**
     * Ctrl+T opens the inactivity warning at once, regardless of idle time.
     */
    private final class TestInactivityShortcutAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            logger.logInfo("Test-Shortcut gedrückt - zeige Inaktivitäts-Dialog");
            showWarningDialog();
        }
    }

    /**
     * Ctrl+D shows a plain information dialog.
     */
    private final class TestSimpleDialogShortcutAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            logger.logInfo("Einfacher Test-Dialog wird angezeigt");
            CustomDialog.showInfo(MainFrameClient.this, "Test", "Test-Dialog funktioniert!");
        }
    }

    private void installShortcut() {
        // Bindings use WHEN_IN_FOCUSED_WINDOW, so they fire wherever focus sits inside this frame.
        // Ctrl+K is bound twice, on the root pane and on the card panel, to the same action.
        KeyStroke keyStroke = KeyStroke.getKeyStroke("control K");
        Action goToFrameStart = new GoToFrameStartShortcutAction();

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "goToFrameStart");
        getRootPane().getActionMap().put("goToFrameStart", goToFrameStart);

        // Test-Shortcut für Inaktivitäts-Dialog
        KeyStroke testKeyStroke = KeyStroke.getKeyStroke("control T");
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(testKeyStroke, "testInactivityDialog");
        getRootPane().getActionMap().put("testInactivityDialog", new TestInactivityShortcutAction());

        // Einfacher Test-Shortcut
        KeyStroke simpleTestKeyStroke = KeyStroke.getKeyStroke("control D");
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(simpleTestKeyStroke, "testSimpleDialog");
        getRootPane().getActionMap().put("testSimpleDialog", new TestSimpleDialogShortcutAction());

        cardPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "goToFrameStartCardPanel");
        cardPanel.getActionMap().put("goToFrameStartCardPanel", goToFrameStart);
    }
    
    // Touch-Exit-Funktionalität
    private void installTouchExit(JPanel targetPanel) {
        // Counts presses on the given panel. Each press shifts the five stored times left and
        // appends the new one. Example: presses at 0, 300, 600, 900 and 1200 ms fill the array;
        // 1200 − 0 is under 2000, so the times are reset and the exit dialog is queued. Without a
        // trigger, each further press compares against the press four before it.
        targetPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                synchronized (lastTouchTimestamps) {
                    // Verschiebe alle Timestamps nach links
                    System.arraycopy(lastTouchTimestamps, 1, lastTouchTimestamps, 0, EXIT_TOUCH_COUNT - 1);
                    lastTouchTimestamps[EXIT_TOUCH_COUNT - 1] = System.currentTimeMillis();
                    
                    // Prüfe, ob innerhalb des 2-Sekunden-Fensters genug Touches waren
                    if (lastTouchTimestamps[0] > 0 && 
                        (lastTouchTimestamps[EXIT_TOUCH_COUNT - 1] - lastTouchTimestamps[0]) < EXIT_TOUCH_WINDOW_MS) {
                        // Timestamps zurücksetzen
                        for (int i = 0; i < EXIT_TOUCH_COUNT; i++) {
                            lastTouchTimestamps[i] = 0;
                        }
                        
                        // Exit-Dialog anzeigen
                        SwingUtilities.invokeLater(() -> showExitDialog());
                    }
                }
            }
        });
    }
    
    // PIN-geschützte Exit-Funktionalität
    private void handlePinExitFlow() {
        // PIN-Eingabe Dialog verwenden
        String enteredPin = CustomDialog.showPinInput(this, "PIN erforderlich", 
            "Bitte geben Sie den PIN ein:");
        
        // A cancelled PIN dialog returns null; the frame is raised and focused again later.
        if (enteredPin == null) {
            // Dialog wurde abgebrochen - Fokus zurück zum Hauptfenster
            SwingUtilities.invokeLater(() -> {
                toFront();
                requestFocusInWindow();
            });
            return;
        }
        
        String correctPin = Config.getClientExitPin();
        // An empty configured PIN rejects every entry, so this exit path stays closed until a PIN
        // is configured.
        if (!correctPin.isEmpty() && correctPin.equals(enteredPin)) {
            // PIN korrekt - Bestätigungsdialog anzeigen
            boolean confirmed = CustomDialog.showConfirm(this, "Vorgang abbrechen", 
                "Möchten Sie wirklich zum Startbildschirm zurückkehren?\nAlle nicht gespeicherten Eingaben gehen verloren.");
                
            if (confirmed) {
                // The order is aborted with "Exit-Abbruch" before the start frame opens and this
                // frame is disposed, which also removes the global listeners through dispose.
                brecheAktuellenHauptauftragAb("Exit-Abbruch");
                // Zurück zum FrameStart
                new FrameStart(lizenz, true, true, this);
                dispose();
            } else {
                // User hat "Nein" geklickt - Fokus zurück zum Hauptfenster
                SwingUtilities.invokeLater(() -> {
                    this.toFront();
                    this.requestFocusInWindow();
                });
            }
        } else {
            // PIN falsch
            CustomDialog.showError(this, "Fehler", "Falscher PIN! Zugriff verweigert.");
            // Fokus zurück zum Hauptfenster
            SwingUtilities.invokeLater(() -> {
                this.toFront();
                this.requestFocusInWindow();
            });
        }
    }
    
    // Exit-Dialog ohne PIN-Eingabe (wird vom Touch-Exit verwendet)
    private void showExitDialog() {
        // Same as the PIN path after confirmation, but records "Kundenabbruch" and needs no PIN.
        boolean confirmed = CustomDialog.showConfirm(this, "Vorgang abbrechen", 
            "Möchten Sie wirklich zum Startbildschirm zurückkehren?\nAlle nicht gespeicherten Eingaben gehen verloren.");
            
        if (confirmed) {
            brecheAktuellenHauptauftragAb("Kundenabbruch");
            new FrameStart(lizenz, true, true, this);
            dispose();
        }
    }
    
    private void updateVirtualKeyboardVisibility() {
        if (virtualKeyboard == null) {
            return;
        }
        // Only "always" shows the keyboard; on_focus, disabled and unknown modes start hidden.
        String mode = Config.get("virtual.keyboard.mode", "disabled");
        
        // Statische Modi: Sichtbarkeit sofort setzen
        switch (mode) {
            case "always":
                virtualKeyboard.setVisible(true);
                break;
            case "on_focus":
                virtualKeyboard.setVisible(false);
                break;
            case "disabled":
                virtualKeyboard.setVisible(false);
                break;
            default:
                virtualKeyboard.setVisible(false);
                break;
        }
    }
    
    private void showVirtualKeyboardOnFocus() {
        if (virtualKeyboard == null) {
            return;
        }
        // Retargets the keyboard to the focused text component and sets its input mode from that
        // field; in "always" mode the keyboard is already visible, so only the target changes.
        String mode = Config.get("virtual.keyboard.mode", "disabled");
        if ("disabled".equals(mode)) {
            return;
        }

        Component focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (focusedComponent instanceof JComponent jc
                && (focusedComponent instanceof JTextField
                        || focusedComponent instanceof JTextArea
                        || focusedComponent instanceof JPasswordField)) {
            virtualKeyboard.setInputMode(VirtualKeyboardFieldSupport.resolveInputMode(jc));
            virtualKeyboard.setTarget(jc);
            virtualKeyboard.setLastTarget(jc);
        }
        if ("on_focus".equals(mode)) {
            virtualKeyboard.setVisible(true);
        }
    }
    
    private void hideVirtualKeyboardOnFocusLost() {
        if (virtualKeyboard == null) {
            return;
        }
        // Waits 300 ms before deciding, so moving focus from one text field to another does not
        // hide and reshow the keyboard.
        String mode = Config.get("virtual.keyboard.mode", "disabled");
        
        if ("on_focus".equals(mode)) {
            // Kleine Verzögerung für bessere UX
            Timer hideTimer = new Timer(300, e -> {
                // Prüfe ob ein anderes Textfeld den Fokus hat
                Component focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                // Hides and clears the target only when focus did not land in another text field.
                if (focusedComponent == null || 
                    (!(focusedComponent instanceof JTextField) && 
                     !(focusedComponent instanceof JTextArea) && 
                     !(focusedComponent instanceof JPasswordField))) {
                    virtualKeyboard.setVisible(false);
                    virtualKeyboard.setTarget(null);
                }
                ((Timer)e.getSource()).stop();
            });
            hideTimer.setRepeats(false);
            hideTimer.start();
        }
    }

    /** Blendet im Modus on_focus die Tastatur bei einem Klick außerhalb von Eingabefeldern aus. */
    private void installVirtualKeyboardOutsideTapDismiss() {
        // One global mouse listener; the guard prevents a second registration.
        if (virtualKeyboardOutsideClickListener != null) {
            return;
        }
        // Hides the keyboard on a press in this client's windows, except on the keyboard itself or
        // on a text input. Example: tapping an empty area of a form hides it; tapping another text
        // field keeps it.
        virtualKeyboardOutsideClickListener = event -> {
            if (!(event instanceof MouseEvent me)) {
                return;
            }
            if (me.getID() != MouseEvent.MOUSE_PRESSED) {
                return;
            }
            if (virtualKeyboard == null || !virtualKeyboard.isVisible()) {
                return;
            }
            if (!"on_focus".equals(Config.get("virtual.keyboard.mode", "disabled"))) {
                return;
            }
            Component src = me.getComponent();
            if (src == null || !src.isShowing()) {
                return;
            }
            Window w = SwingUtilities.getWindowAncestor(src);
            if (!istClientUiFensterOderOwnedDialog(w)) {
                return;
            }
            Component deepest;
            // The deepest component is looked up at the press location relative to the source; an
            // error from the lookup ends the check without hiding.
            try {
                deepest = SwingUtilities.getDeepestComponentAt(src, me.getX(), me.getY());
            } catch (Exception ex) {
                return;
            }
            if (deepest != null && SwingUtilities.isDescendingFrom(deepest, virtualKeyboard)) {
                return;
            }
            if (istTexteingabeKomponenteFuerVirtuelleTastatur(deepest)) {
                return;
            }
            virtualKeyboard.setVisible(false);
            virtualKeyboard.setTarget(null);
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(virtualKeyboardOutsideClickListener, AWTEvent.MOUSE_EVENT_MASK);
    }

    private void uninstallVirtualKeyboardOutsideTapDismiss() {
        // Called from dispose so the JVM-wide listener does not outlive the frame.
        if (virtualKeyboardOutsideClickListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(virtualKeyboardOutsideClickListener);
            virtualKeyboardOutsideClickListener = null;
        }
    }

    private boolean istClientUiFensterOderOwnedDialog(Window w) {
        // Walks the owner chain up from w; a null window returns false.
        for (Window cur = w; cur != null; cur = cur.getOwner()) {
            if (cur == this) {
                return true;
            }
        }
        return false;
    }

    private static boolean istTexteingabeKomponenteFuerVirtuelleTastatur(Component c) {
        // Covers more types than installVirtualKeyboardSupport: formatted fields and editable
        // editor panes also count as text inputs, so taps on them keep the keyboard.
        if (c == null) {
            return false;
        }
        if (c instanceof JTextField || c instanceof JTextArea || c instanceof JPasswordField
                || c instanceof JFormattedTextField) {
            return true;
        }
        return c instanceof JEditorPane && ((JEditorPane) c).isEditable();
    }

    private void installVirtualKeyboardSupport(Container root) {
        // Recursively adds focus listeners to every text field, password field and text area under
        // root; text components themselves are not searched further. Only components present at
        // call time are covered.
        for (Component c : root.getComponents()) {
            if (c instanceof JTextField || c instanceof JPasswordField || c instanceof JTextArea) {
                c.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        showVirtualKeyboardOnFocus();
                    }
                    @Override
                    public void focusLost(FocusEvent e) {
                        hideVirtualKeyboardOnFocusLost();
                    }
                });
            } else if (c instanceof Container) {
                installVirtualKeyboardSupport((Container) c);
            }
        }
    }
    
    public void checkAndShowOrHideOnScreenKeyboard() {
        // Resets visibility after a card change: hidden in system mode, shown in always mode, and
        // hidden otherwise until a field gains focus in on_focus mode.
        String mode = Config.get("virtual.keyboard.mode", "disabled");
        if ("system".equals(mode)) {
            if (virtualKeyboard != null) {
                virtualKeyboard.setVisible(false);
            }
            return;
        }
        if (virtualKeyboard != null) {
            if ("always".equals(mode)) {
                virtualKeyboard.setVisible(true);
            } else {
                // In allen anderen Modi ist die Tastatur standardmäßig versteckt
                virtualKeyboard.setVisible(false);
            }
        }
    }
    
    private boolean isAnyTextFieldVisible(Container root) {
        // Searches recursively but only descends into visible containers, so fields inside a
        // hidden panel do not count.
        for (Component c : root.getComponents()) {
            if ((c instanceof JTextField || c instanceof JPasswordField || c instanceof JTextArea) && c.isVisible()) {
                return true;
            }
            if (c instanceof Container) {
                if (c.isVisible() && isAnyTextFieldVisible((Container)c)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public void showOverlay() {
        // The glass pane is the spotlight overlay set in the constructor; repaint makes it draw at
        // once.
        Component glass = getGlassPane();
        if (glass != null) {
            glass.setVisible(true);
            glass.repaint();
        }
    }

    public void hideOverlay() {
        Component glass = getGlassPane();
        if (glass != null) {
            glass.setVisible(false);
        }
    }

    public boolean isGuidedModeActive() {
        return guidedTourManager != null && guidedTourManager.isActive();
    }

    public void toggleGuidedMode() {
        // Flips the tour state, stores it in Config and refreshes, so the lighthouse button
        // follows the new state.
        if (guidedTourManager == null) return;
        boolean newState = !guidedTourManager.isActive();
        guidedTourManager.setActive(newState);
        Config.setClientGuidedMode(newState);
        updateProgress();
    }

    /**
     * Aktiviert den geführten Hilfemodus.
     */
    public void activateGuidedMode() {
        if (guidedTourManager == null) return;
        // Switches the tour on and stores that in Config even if it was already on.
        guidedTourManager.setActive(true);
        Config.setClientGuidedMode(true);
        updateProgress();
    }

    public void deactivateGuidedMode() {
        // Called from every zeigeBegruessung, so each new customer starts with guided mode off
        // unless it is switched on again.
        if (guidedTourManager == null) return;
        guidedTourManager.setActive(false);
        Config.setClientGuidedMode(false);
        updateProgress();
    }

    public GuidedTourManager getGuidedTourManager() {
        return guidedTourManager;
    }

    private void refreshButtonColors() {
        //Falls Buttons dynamisch neu gezeichnet werden müssen:
        String currentPanelName = getCurrentPanelName();
        // Revalidates the card panel only when a card is visible, then repaints the whole frame.
        if (currentPanelName != null && !currentPanelName.isEmpty()) {
            //Panel neu aufbauen
            cardPanel.revalidate();
            cardPanel.repaint();
        }

        //Auch das gesamte Fenster neu zeichnen
        this.repaint();
    }
    
    @Override
    public void dispose() {
        // Cleanup runs before super.dispose; an early dispose from the constructor, before
        // tracking is installed, finds null fields and skips them.
        cleanupActivityTracking();
        uninstallVirtualKeyboardOutsideTapDismiss();
        super.dispose();
    }
    
    /**
     * Aktiviert den Vollbildmodus
     */
    private void setFullScreenMode() {
        try {
            // Uses the default screen device, not the anchor's, for full-screen mode. If full
            // screen is unsupported, the frame is maximised and kept on top instead. Errors are
            // only logged.
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            
            if (gd.isFullScreenSupported()) {
                gd.setFullScreenWindow(this);
                logger.logInfo("Vollbildmodus aktiviert");
            } else {
                // Fallback: Maximiert
                setExtendedState(JFrame.MAXIMIZED_BOTH);
                setAlwaysOnTop(true);
                logger.logInfo("Vollbildmodus nicht unterstützt, verwende maximiert");
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Aktivieren des Vollbildmodus", e);
        }
    }
    
    /**
     * Beendet den Vollbildmodus
     */
    private void exitFullScreenMode() {
        try {
            // Leaves full-screen only if this frame holds it, and drops always-on-top in either
            // case.
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            
            if (gd.getFullScreenWindow() == this) {
                gd.setFullScreenWindow(null);
                logger.logInfo("Vollbildmodus beendet");
            }
            
            setAlwaysOnTop(false);
        } catch (Exception e) {
            logger.logError("Fehler beim Beenden des Vollbildmodus", e);
        }
    }
    
    /**
     * Installiert einen erweiterten Windows-Tasten-Blocker
     */
    private void installWindowsKeyBlocker() {
        // Blocks the Windows key at three levels in kiosk mode: a focus dispatcher that swallows
        // that key and any key with the Meta modifier, a Toolkit listener that consumes them, and
        // an empty root-pane binding. These act only on key events that Java receives.
        try {
            // Globaler Key-Event-Dispatcher für alle Windows-Kombinationen
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
                // Returning true stops dispatch, so the event never reaches a component.
                @Override
                public boolean dispatchKeyEvent(KeyEvent e) {
                    // Blockiere echte Windows-Taste
                    if (e.getKeyCode() == KeyEvent.VK_WINDOWS) {
                        logger.logInfo("Windows-Taste blockiert: " + e.getID());
                        return true; // Event konsumiert
                    }
                    
                    // Blockiere alle Meta-Kombinationen (Windows + X)
                    if (e.isMetaDown()) {
                        logger.logInfo("Windows-Kombination blockiert: " + e.getKeyCode());
                        return true; // Event konsumiert
                    }
                    
                    return false;
                }
            });
            
            // Zusätzlicher AWT-Event-Listener für noch tiefere Blockierung
            Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
                @Override
                public void eventDispatched(AWTEvent event) {
                    if (event instanceof KeyEvent) {
                        KeyEvent ke = (KeyEvent) event;
                        if (ke.getKeyCode() == KeyEvent.VK_WINDOWS) {
                            logger.logInfo("Windows-Taste über AWT blockiert");
                            ke.consume();
                        }
                        if (ke.isMetaDown()) {
                            logger.logInfo("Windows-Kombination über AWT blockiert");
                            ke.consume();
                        }
                    }
                }
            }, AWTEvent.KEY_EVENT_MASK);
            
            // Root-Pane spezifischer Blocker
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_WINDOWS, 0), "blockWindows");
            
            getRootPane().getActionMap().put("blockWindows", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    logger.logInfo("Windows-Taste über Root-Pane blockiert");
                }
            });
            
            logger.logInfo("Erweiterter Windows-Taste-Blocker installiert");
        } catch (Exception e) {
            logger.logError("Fehler beim Installieren des Windows-Taste-Blockers", e);
        }
    }
    
    /**
     * Protokolliert das Entfernen des Windows-Tasten-Blockers
     */
    private void removeWindowsKeyBlocker() {
        try {
            logger.logInfo("Windows-Taste-Blocker entfernt");
        } catch (Exception e) {
            logger.logError("Fehler beim Entfernen des Windows-Taste-Blockers", e);
        }
    }
    
    /**
     * Installiert einen Windows-Tasten-Monitor, der aggressiv das Fenster zurückholt
     */
    private void installWindowsKeyMonitor() {
        // Every 100 ms it puts the frame back on top and requests focus when the frame lacks it.
        Timer monitorTimer = new Timer(100, e -> {
            try {
                // Prüfe ob Fenster noch im Vordergrund ist
                if (!isAlwaysOnTop()) {
                    setAlwaysOnTop(true);
                    logger.logInfo("Fenster wieder in den Vordergrund gebracht");
                }
                
                // Prüfe ob Fenster noch Fokus hat
                if (!hasFocus() && !isFocusOwner()) {
                    requestFocus();
                    logger.logInfo("Fokus wiederhergestellt");
                }
            } catch (Exception ex) {
                logger.logError("Fehler im Windows-Taste-Monitor", ex);
            }
        });
        monitorTimer.setRepeats(true);
        monitorTimer.start();
        
        logger.logInfo("Windows-Taste-Monitor installiert");
    }
    
    /**
     * Installiert eine Binding um den Fokus bei Fensterverlust wiederherzustellen
     */
    private void installFocusBinding() {
        // Kiosk only, and in addition to the focus listener in installActivityTracking. Losing
        // focus stops the countdown and closes a running warning, unless the focus goes to that
        // warning itself, which takes the focus when it opens.
        this.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                if (inactivityTimer != null && !inactivityTimer.isRunning()) {
                    inactivityTimer.start();
                }
                updateActivity();
            }
            @Override
            public void windowLostFocus(WindowEvent e) {
                // Inaktivitäts-Logik pausieren bei Fokusverlust
                if (inactivityTimer != null && inactivityTimer.isRunning()) {
                    inactivityTimer.stop();
                }
                if (e.getOppositeWindow() != warningDialog) {
                    if (warningDialog != null && warningDialog.isVisible()) {
                        warningDialog.dispose();
                    }
                    if (warningTimer != null && warningTimer.isRunning()) {
                        warningTimer.stop();
                    }
                }

                // Verhindere unbeabsichtigten Fokusverlust - Owned-Dialoge erlauben
                Window opposite = e.getOppositeWindow();
                // A dialog whose owner is this frame may take focus; any other window, or focus
                // leaving for no Java window, puts the frame on top again and requests focus.
                boolean isOwnDialog = opposite instanceof Dialog
                        && ((Dialog) opposite).getOwner() == MainFrameClient.this;
                if (opposite == null || (!isOwnDialog && !SwingUtilities.isDescendingFrom(opposite, MainFrameClient.this))) {
                    setAlwaysOnTop(true);
                    requestFocus();
                    logger.logInfo("Fokus wiederhergestellt und Fenster wieder in den Vordergrund gebracht");
                }
            }
        });
    }
    
    private JButton erstelleFooterButton(String text, ActionListener listener) {
        // All footer buttons share the client footer size from UIConstants.
        return UIUtils.createClientFooterNavButton(text, UIConstants.FOOTER_BUTTON_SIZE_CLIENT, listener);
    }
}
