package gui.component;

import core.GraphicsOptimizer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import util.ImageUtils;
import util.LogManager;

/**
 * Panel für hochauflösende Bildschirme mit automatischer DPI-Skalierung
 */
public class HiDPIImagePanel extends JPanel {
    
    private BufferedImage baseImage;
    private String imagePath;
    /**
     * -1 means "no target size". Only when both values are greater than 0 is the target used.
     */
    private int targetWidth = -1;
    private int targetHeight = -1;
    /** Zuletzt verwendeter Monitor-Skalierungsfaktor – zur Erkennung von Monitorwechsel. */
    private double lastScale = -1.0;

    /**
     * Konstruktor für ein Bild mit automatischer Größe
     * 
     * @param imagePath Pfad zum Bild
     */
    public HiDPIImagePanel(String imagePath) {
        this.imagePath = imagePath;
        // Not opaque, so the parent shows through transparent pixels of the image.
        setOpaque(false);
        loadImage();
        addMonitorChangeListener();
    }
    
    /**
     * Konstruktor für ein Bild mit fester Zielgröße
     * 
     * @param imagePath Pfad zum Bild
     * @param targetWidth Ziel-Breite
     * @param targetHeight Ziel-Höhe
     */
    public HiDPIImagePanel(String imagePath, int targetWidth, int targetHeight) {
        this.imagePath = imagePath;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        setOpaque(false);
        loadImage();
        addMonitorChangeListener();
    }

    /** Lauscht auf GraphicsConfiguration-Änderung (Monitorwechsel) und lädt Bild neu bei DPI-Änderung. */
    private void addMonitorChangeListener() {
        addPropertyChangeListener("graphicsConfiguration", evt -> {
            double newScale = GraphicsOptimizer.getScaleForComponent(this);
            // lastScale starts at -1.0, so the first graphicsConfiguration event always reloads
            // the image. After that, it reloads only when the factor changes.
            if (newScale != lastScale) {
                lastScale = newScale;
                loadImage();
                revalidate();
                repaint();
            }
        });
    }
    
    /**
     * Lädt und skaliert das Bild
     */
    private void loadImage() {
        try {
            // Bild OHNE Swing-DPI-Skalierung laden (wird manuell skaliert)
            BufferedImage original = ImageUtils.loadImageWithoutDPI(imagePath);
            // A null image keeps the previous image and preferred size.
            if (original == null) {
                return;
            }
            
            int displayWidth;
            int displayHeight;
            
            // If only one dimension is positive, e.g. (32, 0), the original image size is used for
            // both.
            if (targetWidth > 0 && targetHeight > 0) {
                // Feste Zielgröße angegeben - verwende diese als logische Größe
                displayWidth = targetWidth;
                displayHeight = targetHeight;
            } else {
                // Keine Größe angegeben - verwende Originalgröße
                displayWidth = original.getWidth();
                displayHeight = original.getHeight();
            }
            
            // Bild auf Zielgröße in physischen Pixeln des Monitors skalieren
            double scale = GraphicsOptimizer.getScaleForComponent(this);
            baseImage = ImageUtils.scaleImage(original, (int) Math.round(displayWidth * scale),
                    (int) Math.round(displayHeight * scale));
            if (baseImage == null) {
                return;
            }
            
            // Setze Panel-Größe
            setPreferredSize(new Dimension(displayWidth, displayHeight));
            setMinimumSize(new Dimension(displayWidth, displayHeight));
            
        } catch (Exception e) {
            LogManager.getInstance().logWarning("Fehler beim Laden des Bildes " + imagePath + ": " + e.getMessage());
        }
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        if (baseImage != null) {
            Graphics2D g2d = (Graphics2D) g;
            
            // Hochwertige Interpolation für bessere Qualität
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            
            // Bild auf die aktuelle Panelgröße zeichnen
            int x = 0;
            int y = 0;
            // Fills the whole panel. If the layout changes its proportions, the aspect ratio is
            // not kept.
            int width = getWidth();
            int height = getHeight();
            g2d.drawImage(baseImage, x, y, width, height, this);
        }
    }
    
    /**
     * Aktualisiert das Bild
     * 
     * @param imagePath Neuer Pfad zum Bild
     */
    public void setImage(String imagePath) {
        this.imagePath = imagePath;
        loadImage();
        repaint();
    }
    
    /**
     * Setzt die Zielgröße für das Bild
     * 
     * @param width Ziel-Breite
     * @param height Ziel-Höhe
     */
    public void setTargetSize(int width, int height) {
        this.targetWidth = width;
        // Values of 0 or less switch back to the original image size on the reload below.
        this.targetHeight = height;
        // Bild NEU laden (nicht nur skalieren), damit es nicht verpixelt ist
        loadImage();
        repaint();
    }
    
    /**
     * Gibt das aktuelle skalierte Bild zurück
     */
    public BufferedImage getScaledImage() {
        return baseImage;
    }
    
    /**
     * Gibt die aktuelle Monitor-Skalierung zurück (Standard-Monitor)
     *
     * @return Skalierungsfaktor
     */
    public static double getCurrentDPIScale() {
        // Uses the default screen, which can differ from the monitor a component is on. See the
        // overload below.
        return GraphicsOptimizer.getDefaultScale();
    }

    /**
     * Gibt den Skalierungsfaktor des Monitors zurück, auf dem die Komponente dargestellt wird.
     *
     * @param component Komponente (z. B. der Button, in dem das Icon angezeigt wird)
     * @return Skalierungsfaktor des Monitors der Komponente
     */
    public static double getCurrentDPIScale(Component component) {
        return GraphicsOptimizer.getScaleForComponent(component);
    }
    
    // === Convenience-Methoden ===
    
    /**
     * Erstellt ein Logo-Panel (Standard-Größe)
     * @param logoPath Pfad zum Logo
     * @return HiDPIImagePanel für Logo
     */
    public static HiDPIImagePanel createLogoPanel(String logoPath) {
        return new HiDPIImagePanel(logoPath);
    }
    
    /**
     * Erstellt ein Icon-Panel
     * @param iconPath Pfad zum Icon
     * @param size Gewünschte Größe
     * @return HiDPIImagePanel für Icon
     */
    public static HiDPIImagePanel createIconPanel(String iconPath, int size) {
        // Always square, e.g. size 20 gives a 20 x 20 panel.
        return new HiDPIImagePanel(iconPath, size, size);
    }
    
    /**
     * Erstellt ein Toolbar-Icon-Panel (16px)
     * @param iconPath Pfad zum Icon
     * @return HiDPIImagePanel für Toolbar
     */
    public static HiDPIImagePanel createToolbarIconPanel(String iconPath) {
        return createIconPanel(iconPath, 16);
    }
    
    /**
     * Erstellt ein Menü-Icon-Panel (20px)
     * @param iconPath Pfad zum Icon
     * @return HiDPIImagePanel für Menüs
     */
    public static HiDPIImagePanel createMenuIconPanel(String iconPath) {
        return createIconPanel(iconPath, 20);
    }
    
    /**
     * Erstellt ein großes Icon-Panel (32px)
     * @param iconPath Pfad zum Icon
     * @return HiDPIImagePanel für große Icons
     */
    public static HiDPIImagePanel createLargeIconPanel(String iconPath) {
        return createIconPanel(iconPath, 32);
    }
}
