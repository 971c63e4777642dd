package core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

import util.LogManager;

/**
 * Optimiert Grafikdarstellung und Schriftart für scharfe Anzeige
 * auf hochauflösenden Monitoren mit Windows-Skalierung.
 */
public class GraphicsOptimizer {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Initialisiert alle Grafikoptimierungen
     */
    public static void initialize() {
        // Liest den optionalen UI-Skalierungswert aus der Config:
        // Wert "auto" (oder leer) → automatische DPI-Erkennung (Standard)
        // Wert z.B. "1.5"         → feste Skalierung (1.0 = 100%, 1.5 = 150%, 2.0 = 200%)
        // Ein manuell gesetzter Zahlenwert wirkt global für ALLE Monitore der Anwendung.
        String uiScale = Config.get("ui.scale", "auto");
        // Blank text, whitespace-only text and "auto" in any letter case all take the automatic
        // branch. Every later use takes the trimmed value, so " 1.5 " is stored as "1.5".
        if (uiScale != null && !"auto".equalsIgnoreCase(uiScale.trim()) && !uiScale.trim().isEmpty()) {
            try {
                // Nutzer hat explizit einen Skalierungswert gesetzt – validieren und verwenden
                Double.parseDouble(uiScale.trim());
                // Java 2D reads this property when the graphics environment starts up. It only
                // takes effect if initialize() runs before the first window or toolkit use.
                System.setProperty("sun.java2d.uiScale", uiScale.trim());
                logger.logInfo("UI-Skalierung: manuell auf " + uiScale.trim() + " gesetzt");
            } catch (NumberFormatException e) {
                // Ungültiger Wert → Warnung loggen, auf Auto zurückfallen
                logger.logWarning("Ungültiger ui.scale-Wert: '" + uiScale + "' – verwende automatische Skalierung");
                // The fallback also clears any value set earlier, for example from the command
                // line, so a rejected config value never leaves an older fixed scale in force.
                enableAutoDPI();
            }
        } else {
            // Kein Wert / auto → automatische DPI-Skalierung
            enableAutoDPI();
        }

        // Subpixel-Anti-Aliasing aktivieren (LCD-Bildschirme)
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
        // These text anti-aliasing properties are read when AWT and Swing start up, so they must
        // be set before the first component exists. setupUIManager puts the same keys into the
        // UIManager defaults as well.
        System.setProperty("swing.aatext", "true");

        // Hardware-Beschleunigung deaktivieren (D3D, OpenGL, XRender)
        System.setProperty("sun.java2d.d3d", "false");
        // Java 2D reads these pipeline switches once, at startup. Setting them after the graphics
        // environment has started has no effect.
        System.setProperty("sun.java2d.opengl", "false");
        System.setProperty("sun.java2d.xrender", "false");

        // Beschleunigungsschwelle auf 0 setzen
        System.setProperty("sun.java2d.accthreshold", "0");

        // Headless-Modus deaktiviert (wichtig für Swing)
        System.setProperty("java.awt.headless", "false");

        // Toolkit-Einstellungen setzen
        setupRenderingHints();

        // UIManager Optimierung
        setupUIManager();
    }

    /**
     * Aktiviert die automatische DPI-Erkennung ohne festen Skalierungswert,
     * indem ein gesetzter sun.java2d.uiScale-Wert entfernt wird.
     */
    private static void enableAutoDPI() {
        // The property is removed rather than set to "1.0", because a fixed "1.0" would turn off
        // scaling on every monitor.
        System.clearProperty("sun.java2d.uiScale");
        logger.logInfo("UI-Skalierung: automatisch (Per-Monitor-DPI)");
    }

    /**
     * Ermittelt den DPI-Skalierungsfaktor für eine bestimmte Komponente
     * über die Default-Transformation ihrer GraphicsConfiguration.
     * Ohne Komponente oder Konfiguration wird der Faktor des Primärmonitors verwendet.
     *
     * @param component Komponente deren Monitor-Skalierung abgefragt wird
     * @return Skalierungsfaktor (1.0 = Normal, 2.0 = 200% usw.)
     */
    public static double getScaleForComponent(Component component) {
        if (component != null) {
            // This returns null while the component is not yet part of a displayable hierarchy.
            // Such components get the primary monitor's scale instead.
            GraphicsConfiguration gc = component.getGraphicsConfiguration();
            if (gc != null) {
                AffineTransform tx = gc.getDefaultTransform();
                // The larger axis scale wins, e.g. scaleX 1.25 and scaleY 1.5 give 1.5.
                return Math.max(tx.getScaleX(), tx.getScaleY());
            }
        }
        return getDefaultScale();
    }

    /**
     * Ermittelt den DPI-Skalierungsfaktor des Primärmonitors.
     *
     * @return Skalierungsfaktor (1.0 = Normal, 2.0 = 200% usw.), bei Fehler 1.0
     */
    public static double getDefaultScale() {
        try {
            // A headless environment throws here. The catch below then reports 1.0, as on a 100%
            // display.
            GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration();
            AffineTransform tx = gc.getDefaultTransform();
            return Math.max(tx.getScaleX(), tx.getScaleY());
        } catch (Exception e) {
            return 1.0;
        }
    }

    /**
     * Setzt Toolkit-Einstellungen für optimale Grafikanzeige
     */
    private static void setupRenderingHints() {
        try {
            Toolkit toolkit = Toolkit.getDefaultToolkit();

            // Dynamisches Layout aktivieren
            toolkit.setDynamicLayout(true);

        } catch (Exception e) {
            // Fallback wenn Toolkit-Manipulation nicht möglich
            logger.logWarning("Dynamic Layout konnte nicht aktiviert werden: " + e.getMessage());
        }
    }

    /**
     * Optimiert UIManager-Einstellungen für scharfe Darstellung
     */
    private static void setupUIManager() {
        // Keine fetten Metal-Schriftarten
        UIManager.put("swing.boldMetal", Boolean.FALSE);

        // Fokus-Ränder deaktivieren
        UIManager.put("Button.focus", new Color(0, 0, 0, 0));
        // Alpha 0 makes the focus colour fully transparent. The keys stay present, so code that
        // reads them still gets a Color and not null.
        UIManager.put("TextField.focus", new Color(0, 0, 0, 0));
        UIManager.put("TextArea.focus", new Color(0, 0, 0, 0));
        UIManager.put("ComboBox.focus", new Color(0, 0, 0, 0));
        UIManager.put("List.focus", new Color(0, 0, 0, 0));
        UIManager.put("Table.focus", new Color(0, 0, 0, 0));

        // Anti-Aliasing für Text aktivieren
        UIManager.put("swing.aatext", Boolean.TRUE);
        // These are only UIManager default entries. They do not change the system properties of
        // the same names that initialize() sets.
        UIManager.put("awt.useSystemAAFontSettings", "lcd");
    }

    /**
     * Optimiert Graphics2D-Objekt für beste Qualität
     */
    public static void applyRenderingHints(Graphics2D g2d) {
        // Anti-Aliasing für geometrische Formen
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Subpixel-Anti-Aliasing für Text (LCD-optimiert)
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

        // Hohe Rendering-Qualität
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

        // Fraktionale Metriken für präzise Positionierung
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // Hohe Interpolations-Qualität
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        // Alpha-Interpolation für bessere Transparenz
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        // Farbqualität optimieren
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_QUALITY);

        // Stroke-Genauigkeit für dünne Linien
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);
    }

    /**
     * Optimiert spezifische Komponente für scharfe Darstellung
     */
    public static void optimizeComponent(JComponent component) {
        // Beim Anzeigen neu zeichnen
        component.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // componentShown fires when the component becomes visible, not when it moves to
                // another monitor. Each call to optimizeComponent adds one more listener, so
                // calling it twice repaints twice.
                component.repaint();
            }
        });

        // Property setzen um anzuzeigen dass Komponente optimiert ist
        component.putClientProperty("GraphicsOptimizer", Boolean.TRUE);
    }

    /**
     * Optimiert JFrame für High-DPI
     */
    public static void optimizeFrame(JFrame frame) {
        // Beim Anzeigen neu zeichnen
        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Like optimizeComponent, each call adds another listener, and the repaint happens
                // only on becoming visible.
                frame.repaint();
            }
        });
    }

    /**
     * Optimiert JDialog für High-DPI
     */
    public static void optimizeDialog(JDialog dialog) {
        // This overrides any close operation the caller set, so closing the dialog releases its
        // native resources.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                dialog.repaint();
            }
        });
    }

    /**
     * Prüft ob System High-DPI Unterstützung hat
     */
    public static boolean isHighDPIDisplay() {
        // The test is strictly greater than 1.0, so a 100% display gives false and a scale of 1.25
        // gives true.
        return getDefaultScale() > 1.0;
    }

    /**
     * Prüft ob die Komponente auf High-DPI angezeigt wird
     */
    public static boolean isHighDPIDisplay(Component component) {
        // A null or not yet displayable component is judged by the primary monitor's scale.
        return getScaleForComponent(component) > 1.0;
    }

    /**
     * Gibt detaillierte Informationen über die Grafikumgebung zurück.
     */
    public static String getGraphicsInfo() {
        StringBuilder info = new StringBuilder();

        // Alle Monitore durchlaufen
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Unlike getDefaultScale, nothing here catches exceptions. In a headless environment the
        // failure reaches the caller.
        for (GraphicsDevice gd : ge.getScreenDevices()) {
            GraphicsConfiguration gc = gd.getDefaultConfiguration();
            AffineTransform tx = gc.getDefaultTransform();
            // Example line: "Scale=1.5x1.5, Mode=2560x1440", after the device ID.
            info.append("Monitor ").append(gd.getIDstring()).append(": ")
                    .append("Scale=").append(tx.getScaleX()).append("x")
                    .append(tx.getScaleY())
                    .append(", Mode=").append(gd.getDisplayMode().getWidth())
                    .append("x").append(gd.getDisplayMode().getHeight())
                    .append("\n");
        }

        // This covers only the primary monitor. The lines above give each device's own scale.
        info.append("High DPI (Primary): ").append(isHighDPIDisplay()).append("\n");
        // Konfigurierter Skalierungswert aus der Config (Standard: auto)
        info.append("ui.scale Config: ").append(Config.get("ui.scale", "auto")).append("\n");

        return info.toString();
    }
}
