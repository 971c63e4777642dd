package gui.component;

import core.Config;
import core.GraphicsOptimizer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import util.ImageUtils;
import util.LogManager;

/**
 * Button für hochauflösende Bildschirme mit automatischer Skalierung der Icons
 */
public class HiDPIButton extends JButton {
    
    /**
     * Stays null while no image has loaded. If a later load fails, the previous image is kept.
     */
    private BufferedImage iconImage;
    private String iconPath;
    private int iconSize;
    /**
     * Only the icon-only constructor sets this. It makes the button square and makes
     * paintComponent draw iconImage itself. The text-and-icon variant sets it as Swing's icon
     * instead.
     */
    private boolean iconOnly = false;
    /** Zuletzt verwendeter Monitor-Skalierungsfaktor – zur Erkennung von Monitorwechsel. */
    private double lastScale = -1.0;
    
    /**
     * Konstruktor für einen Button mit Text
     * 
     * @param text Text des Buttons
     */
    public HiDPIButton(String text) {
        super(text);
        setupButton();
    }
    
    /**
     * Konstruktor für einen Button nur mit Icon
     * 
     * @param iconPath Pfad zum Icon
     * @param iconSize Gewünschte Icon-Größe
     */
    public HiDPIButton(String iconPath, int iconSize) {
        this.iconPath = iconPath;
        this.iconSize = iconSize;
        this.iconOnly = true;
        loadIcon();
        setupButton();
        // Only the icon constructors register this, so a text-only button never reloads anything
        // on a monitor change.
        addMonitorChangeListener();
    }
    
    /**
     * Konstruktor für einen Button mit Text und Icon
     * 
     * @param text Text des Buttons
     * @param iconPath Pfad zum Icon
     * @param iconSize Gewünschte Icon-Größe
     */
    public HiDPIButton(String text, String iconPath, int iconSize) {
        super(text);
        this.iconPath = iconPath;
        this.iconSize = iconSize;
        loadIcon();
        setupButton();
        addMonitorChangeListener();
    }

    /** Lauscht auf GraphicsConfiguration-Änderung (Monitorwechsel) und skaliert Icon neu. */
    private void addMonitorChangeListener() {
        addPropertyChangeListener("graphicsConfiguration", evt -> {
            double newScale = GraphicsOptimizer.getScaleForComponent(this);
            // lastScale starts at -1.0, so the first graphicsConfiguration event always reloads.
            // This happens when the button is first placed in a window. Later events reload only
            // when the factor actually changes.
            if (newScale != lastScale) {
                lastScale = newScale;
                loadIcon();
                revalidate();
                repaint();
            }
        });
    }
    
    /**
     * Richtet den Button ein mit Standard-Styling
     */
    private void setupButton() {
        // Standard-Styling (einheitlich)
        setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        // This base colour is repeated in mouseExited. Change both together, or hovering will
        // switch the button to a different colour.
        setBackground(new Color(70, 130, 180));
        setForeground(Color.WHITE);
        setFocusPainted(false);
        setBorderPainted(false);
        setOpaque(true);
        
        // Hover-Effekt
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Hovering overwrites the background. Leaving restores the fixed base colour, so
                // any background a caller set is lost after the first hover.
                setBackground(new Color(100, 150, 200));
            }
            @Override
            public void mouseExited(MouseEvent e) {
                setBackground(new Color(70, 130, 180));
            }
        });
    }
    
    /**
     * Lädt und skaliert das Icon
     */
    private void loadIcon() {
        try {
            // Icon ohne DPI-Skalierung laden
            BufferedImage original = ImageUtils.loadImageWithoutDPI(iconPath);
            // A null image keeps the previous icon and size and logs nothing.
            if (original == null) {
                return;
            }
            
            iconImage = ImageUtils.scaleImage(original, iconSize, iconSize);
            
            // Setze Button-Größe basierend auf Icon
            if (iconOnly) {
                // Adds 5 px on each side, e.g. iconSize 16 gives a 26 x 26 button.
                int btnSize = iconSize + 10; // Etwas Padding um das Icon
                setPreferredSize(new Dimension(btnSize, btnSize));
                setMinimumSize(new Dimension(btnSize, btnSize));
            } else {
                setIcon(new ImageIcon(iconImage));
            }
            
        } catch (Exception e) {
            // Any load or scale error is only logged. The button keeps its earlier icon and size.
            LogManager.getInstance().logWarning("Fehler beim Laden des Icons " + iconPath + ": " + e.getMessage());
        }
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        // Icon zeichnen
        if (iconImage != null && iconOnly) {
            // Centres the icon. E.g. (26 - 16) / 2 = 5. With an odd difference the extra pixel
            // goes to the right or bottom.
            int x = (getWidth() - iconImage.getWidth()) / 2;
            int y = (getHeight() - iconImage.getHeight()) / 2;
            g.drawImage(iconImage, x, y, this);
        }
    }
    
    /**
     * Aktualisiert das Icon
     * 
     * @param iconPath Neuer Pfad zum Icon
     */
    public void setIcon(String iconPath) {
        this.iconPath = iconPath;
        // This overloads JButton.setIcon(Icon). For icon-only buttons the image appears only
        // through paintComponent; text buttons get Swing's icon property set in loadIcon.
        loadIcon();
        repaint();
    }
    
    /**
     * Setzt die Icon-Größe
     * 
     * @param iconSize Neue Icon-Größe
     */
    public void setIconSize(int iconSize) {
        // There is no revalidate here, so a new preferred size takes effect at the next layout
        // pass.
        this.iconSize = iconSize;
        loadIcon();
        repaint();
    }
    
    /**
     * Gibt das aktuelle Icon-Image zurück
     */
    public BufferedImage getIconImage() {
        return iconImage;
    }
    
    // === Convenience-Methoden ===
    
    /**
     * Erstellt einen Toolbar-Button (16px Icon)
     * @param iconPath Pfad zum Icon
     * @return HiDPIButton für Toolbar
     */
    public static HiDPIButton createToolbarButton(String iconPath) {
        // Icon-only factories. The size is the icon edge in pixels; the button adds 10 px.
        return new HiDPIButton(iconPath, 16);
    }
    
    /**
     * Erstellt einen Menü-Button (20px Icon)
     * @param iconPath Pfad zum Icon
     * @return HiDPIButton für Menüs
     */
    public static HiDPIButton createMenuButton(String iconPath) {
        return new HiDPIButton(iconPath, 20);
    }
    
    /**
     * Erstellt einen großen Button (32px Icon)
     * @param iconPath Pfad zum Icon
     * @return HiDPIButton für große Buttons
     */
    public static HiDPIButton createLargeButton(String iconPath) {
        return new HiDPIButton(iconPath, 32);
    }
    
    /**
     * Erstellt einen Toolbar-Button mit Text
     * @param text Button-Text
     * @param iconPath Pfad zum Icon
     * @return HiDPIButton mit Text und Icon
     */
    public static HiDPIButton createToolbarButtonWithText(String text, String iconPath) {
        return new HiDPIButton(text, iconPath, 16);
    }
    
    /**
     * Erstellt einen Menü-Button mit Text
     * @param text Button-Text
     * @param iconPath Pfad zum Icon
     * @return HiDPIButton mit Text und Icon
     */
    public static HiDPIButton createMenuButtonWithText(String text, String iconPath) {
        return new HiDPIButton(text, iconPath, 20);
    }
}
