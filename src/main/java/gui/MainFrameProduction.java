/*
 * Builds a maximized production window with a header, a central card area and a footer, but no
 * admin navigation sidebar. The constructor sets the theme and places the frame on the anchor
 * window's monitor. It then fills the centre with the production panel if the CoreLogic license
 * check passes, or with a notice if it fails. In the footer, the start action opens a FrameStart
 * and then disposes this frame; the other action shuts down through ShutdownManager.
 */
package gui;

import com.formdev.flatlaf.FlatLightLaf;

import core.Config;
import core.LicenseChecker;
import core.LizenzManager;
import core.ShutdownManager;

import gui.panel.ProduktionPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import util.BaseFrame;
import util.LogManager;
import util.TaskbarIconManager;
import util.TouchKeyboardManager;
import util.UIUtils;

/**
 * Eigenständiger Produktions-Frame (ohne Admin-Navigationssidebar).
 */
public class MainFrameProduction extends BaseFrame {
    private CardLayout cardLayout;
    private JPanel cardPanel;
    private final LizenzManager lizenz;
    
    /**
     * Konstruktor mit Lizenzmanager.
     * 
     * @param lizenz Der LizenzManager für die Anwendung
     */
    public MainFrameProduction(LizenzManager lizenz) {
        // Without an anchor window, the frame is not moved to any particular monitor.
        this(lizenz, null);
    }

    public MainFrameProduction(LizenzManager lizenz, Window anchorWindow) {
        super("Cidaris – Produktion", 1000, 600);
        this.lizenz = lizenz;
        // Closing the window does nothing by itself; the close is left to the window listener that
        // ShutdownManager registers on the next line.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        ShutdownManager.getInstance().registerWindowListener(this);

        try {
            GuiInitializer.initialize(UiThemeContext.ADMIN);
            UIManager.setLookAndFeel(new FlatLightLaf());
            // Restyles any components created before the look and feel changed. A failure in this
            // block is only logged, and the frame is still built.
            SwingUtilities.updateComponentTreeUI(this);
        } catch (Exception e) {
            LogManager.getInstance().logError("Fehler bei der FlatLaf-Initialisierung", e);
        }

        TaskbarIconManager.setAppIcon(this);

        // Positionierung auf dem Monitor des Ankerfensters
        positionFrameOnAnchorScreen(anchorWindow);

        // Maximiert starten
        setExtendedState(MAXIMIZED_BOTH);
        setUndecorated(false);

        // UI: Header + Card-Content + Footer mit Admin-Controls
        JPanel header = UIUtils.erstelleHeaderPanel();
        getContentPane().add(header, BorderLayout.NORTH);

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setBackground(Config.getAppContentBgColor());
        cardPanel.setFont(Config.getAppFont());
        getContentPane().add(cardPanel, BorderLayout.CENTER);

        // Start: Produktion (nur wenn Lizenz CoreLogic freigeschaltet, sonst Hinweis im Center)
        if (LicenseChecker.checkCoreLogicModule(lizenz, this)) {
            ProduktionPanel produktionPanel = new ProduktionPanel(lizenz);
            cardPanel.add(produktionPanel, "produktion");
            cardLayout.show(cardPanel, "produktion");
        } else {
            JLabel info = new JLabel("<html><center>Das Modul 'CoreLogic' ist nicht freigeschaltet.<br>Bitte Lizenz überprüfen.</center></html>");
            info.setHorizontalAlignment(SwingConstants.CENTER);
            info.setFont(Config.getAppFont().deriveFont(16f));
            cardPanel.add(info, "gesperrt");
            cardLayout.show(cardPanel, "gesperrt");
        }

        JPanel footer = UIUtils.createAdminMainFrameFooter(
                lizenz,
                e -> {
                    // The successor frame is created before dispose, so this frame is still valid
                    // when it is passed in.
                    new FrameStart(lizenz, true, true, this);
                    dispose();
                },
                e -> ShutdownManager.getInstance().shutdown()
        );
        getContentPane().add(footer, BorderLayout.SOUTH);

        if (TouchKeyboardManager.getInstance().isSystemKeyboardMode()) {
            TouchKeyboardManager.getInstance().installKeyboardSupport(this);
        }

        // Runs once the constructor has returned, so layout is recomputed with header, cards and
        // footer all in place.
        SwingUtilities.invokeLater(() -> {
            revalidate();
            repaint();
        });
    }

    private void positionFrameOnAnchorScreen(Window anchorWindow) {
        if (anchorWindow == null) {
            return;
        }
        GraphicsConfiguration gc = anchorWindow.getGraphicsConfiguration();
        if (gc == null) {
            return;
        }
        Rectangle bounds = gc.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        // The frame sits 40 px inside the usable top-left corner of the anchor's screen. For
        // example, a monitor at x=1920, y=0 with a 40 px top taskbar gives (1960, 80).
        int x = bounds.x + insets.left + 40;
        int y = bounds.y + insets.top + 40;
        setLocation(x, y);
    }

    @Override
    public void setVisible(boolean visible) {
        // Maximizes before showing and once more on the event queue after showing, so the state is
        // applied again once the window is on screen. Hiding skips both steps.
        if (visible) {
            setExtendedState(MAXIMIZED_BOTH);
        }
        super.setVisible(visible);
        if (visible) {
            SwingUtilities.invokeLater(() -> setExtendedState(MAXIMIZED_BOTH));
        }
    }
}
