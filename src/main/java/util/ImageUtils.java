package util;

import core.GraphicsOptimizer;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

/**
 * Utility-Klasse für das Laden und Verwalten von Bildern.
 */
public class ImageUtils {
    
    private static final LogManager logger = LogManager.getInstance();
    
    /**
     * Erstellt ein ImageIcon aus dem angegebenen Pfad.
     * 
     * @param resourcePath Der Pfad zum Bild
     * @return Ein ImageIcon oder null, wenn das Bild nicht gefunden wird
     */
    public static ImageIcon createScaledIcon(String resourcePath) {
        // Passing -1 for both dimensions keeps the original pixel size.
        return createScaledIcon(resourcePath, -1, -1);
    }
    
    /**
     * Erstellt ein hochauflösendes skaliertes ImageIcon aus dem angegebenen Pfad.
     * Unterstützt Multi-Resolution für scharfe Darstellung auf HiDPI-Bildschirmen.
     * 
     * @param resourcePath Der Pfad zum Bild
     * @param targetWidth Zielbreite (-1 für Originalgröße)
     * @param targetHeight Zielhöhe (-1 für Originalgröße)
     * @return Ein hochauflösendes skaliertes ImageIcon oder null, wenn das Bild nicht gefunden wird
     */
    public static ImageIcon createScaledIcon(String resourcePath, int targetWidth, int targetHeight) {
        try {
            // Lade Bild ohne DPI-spezifische Verarbeitung
            BufferedImage original = loadImageWithoutDPI(resourcePath);
            if (original == null) {
                logger.logDebug("Bild nicht gefunden: " + resourcePath);
                return null;
            }
            
            // Verwende die angegebenen Dimensionen direkt ohne DPI-Skalierung
            int baseWidth = targetWidth > 0 ? targetWidth : original.getWidth();
            int baseHeight = targetHeight > 0 ? targetHeight : original.getHeight();
            
            // Verwende Multi-Resolution Icon für scharfe Darstellung
            return UIUtils.createMultiResolutionRasterIcon(original, baseWidth, baseHeight);
        } catch (Exception e) {
            System.out.println("Fehler beim Laden des Bildes " + resourcePath + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Skaliert einen java.awt.Image auf die gewünschte Breite und Höhe
     * und gibt ein BufferedImage zurück.
     *
     * @param src Das zu skalierende Image
     * @param width Zielbreite
     * @param height Zielhöhe
     * @return Das skalierte BufferedImage oder null
     */
    public static BufferedImage scaleImage(java.awt.Image src, int width, int height) {
        // Non-positive targets return null here, instead of the exception the BufferedImage
        // constructor would throw.
        if (src == null || width <= 0 || height <= 0) return null;
        int sw = src.getWidth(null);
        int sh = src.getHeight(null);
        // getWidth(null) gives -1 while the size is not yet known, for example for an image still
        // loading. Null is returned then.
        if (sw <= 0 || sh <= 0) return null;
        // When the size already matches, the source instance itself is returned, not a copy.
        // Changes to the result therefore affect the source.
        if (src instanceof BufferedImage && sw == width && sh == height) {
            return (BufferedImage) src;
        }
        // ARGB keeps the transparency of the source.
        BufferedImage bImg = new BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g2d = bImg.createGraphics();
        
        // Optimierte Skalierungseinstellungen für bessere Qualität
        applyBicubicScaleHints(g2d);
        
        g2d.drawImage(src, 0, 0, width, height, null);
        g2d.dispose();
        return bImg;
    }
    
    /**
     * Wendet optimierte Rendering-Hints für bessere bikubische Skalierung an.
     * 
     * @param g2d Das Graphics2D-Objekt
     */
    private static void applyBicubicScaleHints(java.awt.Graphics2D g2d) {
        // Qualitativ hochwertige Bikubische Interpolation
        g2d.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, 
            java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        
        // Optimale Qualitätseinstellungen
        g2d.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, 
            java.awt.RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, 
            java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        
        // Verbesserte Alpha- und Farbinterpolation
        g2d.setRenderingHint(java.awt.RenderingHints.KEY_ALPHA_INTERPOLATION, 
            java.awt.RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2d.setRenderingHint(java.awt.RenderingHints.KEY_COLOR_RENDERING, 
            java.awt.RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    }
    
    /**
     * Lädt ein Bild ohne DPI-spezifische Verarbeitung.
     * 
     * @param resourcePath Der Pfad zum Bild
     * @return Das BufferedImage oder null, wenn das Bild nicht gefunden wird
     */
    public static BufferedImage loadImageWithoutDPI(String resourcePath) {
        try {
            // Fehlende Ressource: kein Bild
            java.net.URL resourceUrl = ImageUtils.class.getResource(resourcePath);
            if (resourceUrl == null) {
                return null;
            }
            
            // Versuche zuerst, das Bild direkt zu laden
            BufferedImage image = ImageIO.read(resourceUrl);
            if (image != null) {
                return image;
            }
            
            // Falls das nicht funktioniert, versuche mit ImageIO.createImageInputStream
            try (InputStream is = ImageUtils.class.getResourceAsStream(resourcePath)) {
                if (is == null) {
                    return null;
                }
                
                try (ImageInputStream iis = ImageIO.createImageInputStream(is)) {
                    if (iis == null) {
                        return null;
                    }
                    
                    // Verwende den ersten passenden Image-Reader
                    java.util.Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
                    if (readers.hasNext()) {
                        ImageReader reader = readers.next();
                        try {
                            reader.setInput(iis);
                            BufferedImage result = reader.read(0);
                            
                            // Überprüfe, ob Metadaten vorhanden sind, ignoriere diese aber
                            IIOMetadata metadata = reader.getImageMetadata(0);
                            if (metadata != null) {
                                // Metadaten werden ignoriert, um DPI-Informationen zu vermeiden
                                logger.logDebug("DPI-Metadaten für " + resourcePath + " ignoriert");
                            }
                            
                            return result;
                        } finally {
                            // Dispose runs in finally, so the reader is released even when read
                            // throws.
                            reader.dispose();
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            logger.logWarning("Fehler beim Laden des Bildes ohne DPI: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * Erstellt ein Icon für Buttons mit der angegebenen Größe.
     * 
     * @param resourcePath Der Pfad zum Bild
     * @param buttonSize Die Größe des Buttons
     * @return Ein ImageIcon für den Button
     */
    public static ImageIcon createButtonIcon(String resourcePath, int buttonSize) {
        // Always square. A non-square image is stretched to buttonSize x buttonSize.
        return createScaledIcon(resourcePath, buttonSize, buttonSize);
    }
    
    /**
     * Erstellt ein Icon für Toolbar-Buttons.
     * 
     * @param resourcePath Der Pfad zum Bild
     * @return Ein ImageIcon für die Toolbar
     */
    public static ImageIcon createToolbarIcon(String resourcePath) {
        return createButtonIcon(resourcePath, 16); // Standard-Toolbar-Größe
    }
    
    /**
     * Erstellt ein Icon für Menü-Items.
     * 
     * @param resourcePath Der Pfad zum Bild
     * @return Ein ImageIcon für Menü-Items
     */
    public static ImageIcon createMenuIcon(String resourcePath) {
        return createButtonIcon(resourcePath, 20); // Standard-Menü-Größe
    }
    
    /**
     * Erstellt ein Icon für große Buttons.
     * 
     * @param resourcePath Der Pfad zum Bild
     * @return Ein ImageIcon für große Buttons
     */
    public static ImageIcon createLargeButtonIcon(String resourcePath) {
        return createButtonIcon(resourcePath, 32); // Standard-Button-Größe
    }
    
    /**
     * Überprüft, ob eine Bild-Ressource existiert.
     * 
     * @param resourcePath Der Pfad zum Bild
     * @return true, wenn das Bild existiert, false sonst
     */
    public static boolean imageExists(String resourcePath) {
        // Only tests the lookup, not whether the data can be decoded. A null path ends in false
        // through the catch.
        try {
            return ImageUtils.class.getResource(resourcePath) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ermittelt den aktuellen DPI-Skalierungsfaktor für eine bestimmte Komponente.
     * 
     * @param component Die Komponente, für die der DPI-Skalierungsfaktor ermittelt werden soll
     * @return Der DPI-Skalierungsfaktor
     */
    public static double getCurrentDPIScale(java.awt.Component component) {
        return GraphicsOptimizer.getScaleForComponent(component);
    }
    
    /**
     * Ermittelt den aktuellen DPI-Skalierungsfaktor.
     * 
     * @return Der DPI-Skalierungsfaktor
     */
    public static double getCurrentDPIScale() {
        return GraphicsOptimizer.getDefaultScale();
    }
    
    /**
     * Gibt Informationen über die aktuelle DPI-Konfiguration zurück.
     * 
     * @return String mit DPI-Informationen
     */
    public static String getDPIInfo() {
        // Reads only the default screen. In a headless environment this call throws
        // HeadlessException.
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getDefaultScreenDevice().getDefaultConfiguration();
        // The scale of the default transform reflects desktop scaling; at 150 % it is 1.5.
        AffineTransform tx = gc.getDefaultTransform();
        
        StringBuilder info = new StringBuilder();
        info.append("DPI-Informationen:\n");
        info.append("ScaleX: ").append(tx.getScaleX()).append("\n");
        info.append("ScaleY: ").append(tx.getScaleY()).append("\n");
        info.append("Bildschirmauflösung: ").append(java.awt.Toolkit.getDefaultToolkit().getScreenResolution()).append(" DPI\n");
        
        return info.toString();
    }
    
    /**
     * Debug-Methode zum Testen der DPI-Unabhängigkeit.
     * Gibt Informationen über ein spezifisches Bild zurück.
     * 
     * @param resourcePath Der Pfad zum Bild
     * @return String mit Bild-Informationen
     */
    public static String getImageDebugInfo(String resourcePath) {
        // Any exception becomes a message string, so callers get text instead of an exception.
        try {
            BufferedImage image = loadImageWithoutDPI(resourcePath);
            if (image == null) {
                return "Bild konnte nicht geladen werden: " + resourcePath;
            }
            
            StringBuilder info = new StringBuilder();
            info.append("Bild-Informationen für: ").append(resourcePath).append("\n");
            info.append("Breite: ").append(image.getWidth()).append(" Pixel\n");
            info.append("Höhe: ").append(image.getHeight()).append(" Pixel\n");
            info.append("Typ: ").append(image.getType()).append("\n");
            info.append("Farbspektrum: ").append(image.getColorModel().getColorSpace().getType()).append("\n");
            
            return info.toString();
        } catch (Exception e) {
            return "Fehler beim Laden der Bild-Informationen: " + e.getMessage();
        }
    }
    
    /**
     * Testet die DPI-Erkennung und gibt detaillierte Informationen zurück.
     * 
     * @return String mit DPI-Testergebnissen
     */
    public static String testDPIDetection() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        AffineTransform tx = gd.getDefaultConfiguration().getDefaultTransform();
        
        StringBuilder result = new StringBuilder();
        result.append("=== DPI-Erkennung Test ===\n");
        result.append("Scale X: ").append(tx.getScaleX()).append("\n");
        result.append("Scale Y: ").append(tx.getScaleY()).append("\n");
        result.append("Bildschirmauflösung: ").append(java.awt.Toolkit.getDefaultToolkit().getScreenResolution()).append(" DPI\n");
        result.append("Bildschirmgrösse: ").append(java.awt.Toolkit.getDefaultToolkit().getScreenSize()).append("\n");
        result.append("========================\n");
        
        return result.toString();
    }
}
