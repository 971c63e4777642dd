/*
 * Static Swing helpers shared by the views. They load and rasterize icons and logos, build and
 * style buttons, panels, table headers, text areas and spinners, and size and center dialogs.
 * Raster images flow from createHighDPIIcon, loadClasspathRasterIcon or createScaledLogo into
 * createMultiResolutionRasterIcon, which uses the stepwise and bicubic scalers near the end of the
 * class. SVG paths go to SvgLoader instead. Most styling reads fonts and colors from Config,
 * DesignTokens, UIConstants, UIManager or the last theme context at call time, so a component
 * takes the theme active when it is built. The class holds no per-call state; listeners attached
 * here live on the components passed in.
 */
package util;

import com.formdev.flatlaf.ui.FlatButtonBorder;
import com.formdev.flatlaf.ui.FlatRoundBorder;
import com.formdev.flatlaf.ui.FlatStylingSupport;
import com.formdev.flatlaf.ui.FlatTextBorder;

import core.Config;
import core.LizenzManager;

import gui.DesignTokens;
import gui.GuiInitializer;
import gui.UIConstants;
import gui.UiThemeContext;
import gui.component.ClientThemedButton;
import gui.util.ProduktionDialogLayout;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.DocumentFilter;
import javax.swing.text.NumberFormatter;

/**
 * Klasse für UI-spezifische Hilfsmethoden.
 */
public class UIUtils {
    
    // Zentrale Icon-Konstanten
    public static final String APP_ICON_RESOURCE_PATH = "/rsc/cidaris_icon.svg";
    /**
     * Logical edge length, in pixels, for both the width and the height of ICON; higher-density
     * variants are derived from it and not from the source file size.
     */
    public static final int APP_ICON_SIZE = 32; // Standard 32x32 für Fenster-Icon
    /**
     * Each factor yields one raster variant of ceil(logical * factor) pixels per side. For a 32 px
     * logical icon this gives 32, 40, 48, 56, 64, 72, 80, 88 and 96 px variants. Declaring the
     * array above the static icon fields ensures it is already set if a static initializer reaches
     * the raster path.
     */
    private static final double[] RASTER_ICON_SCALE_FACTORS = {
            1.0, 1.25, 1.5, 1.75, 2.0, 2.25, 2.5, 2.75, 3.0
    };

    // AppIcon beim Initialisieren von UIUtils laden (statische Erstellung)
    public static final ImageIcon ICON = createHighDPIIcon(APP_ICON_RESOURCE_PATH, APP_ICON_SIZE, APP_ICON_SIZE);
    /**
     * Built once during class initialisation by painting an off-screen panel into an image; no
     * resource file is read for it.
     */
    public static final ImageIcon AGRILOGICS_LOGO = createAgriLogicsLogo();

    /** Schriftart fuer die Produktwortmarke „Cidaris" in Views und Dialogen. */
    private static final String PRODUCT_WORDMARK_FONT = "Bahnschrift";

    /** Standardpfad zum Produktlogo fuer Dialoge und Views. */
    public static final String PRODUCT_LOGO_SVG = "/rsc/cidaris_logo.svg";

    /** Breite eines Aktions-Icons in Tabellenzellen. */
    public static final int TABLE_ACTION_ICON_SLOT_WIDTH = 22;
    /** Abstand zwischen Aktions-Icons in Tabellenzellen. */
    public static final int TABLE_ACTION_ICON_GAP = 8;
    /** Eintraege pro Tabellenseite. */
    public static final int TABLE_PAGE_SIZE = 100;

    /**
     * Classpath paths for the apply*Icon helpers below. Each one loads its SVG through SvgLoader
     * at 14x14 px when it is applied to a button.
     */
    public static final String SVG_SAVE_ICON = "/rsc/Icon/svg/disk.svg";
    public static final String SVG_CLOSE_ICON = "/rsc/Icon/svg/cross-circle.svg";
    public static final String SVG_BACK_ICON = "/rsc/Icon/svg/angle-left.svg";
    public static final String SVG_FORWARD_ICON = "/rsc/Icon/svg/angle-double-right.svg";
    public static final String SVG_REFRESH_ICON = "/rsc/Icon/svg/refresh.svg";
    public static final String SVG_CANCEL_ICON = "/rsc/Icon/svg/cross.svg";
    public static final String SVG_ADD_ICON = "/rsc/Icon/svg/addieren.svg";
    public static final String SVG_EXPORT_ICON = "/rsc/Icon/svg/file-export.svg";
    public static final String SVG_PRINT_ICON = "/rsc/Icon/svg/print.svg";
    public static final String SVG_COMPLETE_ICON = "/rsc/Icon/svg/check.svg";

    /**
     * Fixed row height set by applyCatalogTableChrome on catalog tables.
     */
    public static final int CATALOG_TABLE_ROW_HEIGHT_PX = 26;
    /**
     * Inner padding of createStandardFilterBarPanel. With the bar locked to 58 px by
     * getStandardFilterBarTotalHeight, the 10 px above and below leave 38 px for the 36 px
     * controls.
     */
    public static final int FILTER_BAR_PADDING_V = 10;
    public static final int FILTER_BAR_PADDING_H = 20;
    /**
     * Horizontal gap used by createFilterBarFlowLayout between filter-bar components.
     */
    public static final int FILTER_BAR_HGAP = 8;
    /**
     * Icon edge length used by createAdminIconButton and applyAdminIconButtonSvg whenever the
     * caller passes zero or a negative size.
     */
    public static final int ADMIN_ICON_BUTTON_ICON_PX = 20;

    /**
     * Rounds the requested point size to an int and clamps it to at least 8, e.g. 14.4 becomes 14
     * and 6.7 becomes 7 and then 8. The family name is fixed; if it is not installed, AWT
     * substitutes its default logical font.
     */
    public static Font getProductWordmarkFont(float sizePoints) {
        return new Font(PRODUCT_WORDMARK_FONT, Font.BOLD, Math.max(8, Math.round(sizePoints)));
    }
    
    /**
     * App-Icon für Fenster zurückgeben
     */
    public static Image getAppIconImage() {
        // Returns null when the static icon failed to load, so code that sets window icons from
        // this must accept null.
        return ICON != null ? ICON.getImage() : null;
    }
    
    /**
     * Erstellt scharfe (multi-resolution) Icons für HiDPI-Displays basierend auf einem voll geladenen Quellbild.
     * Es wird eine kleine Skala an Zwischengrößen gerastert, Zwischengrößen werden zur Laufzeit von Swing skaliert.
     * 
     * @param fullyLoadedSource Ein Image, welches bereits vollständig geladen ist (z. B. BufferedImage)
     * @param logicalWidth Ziel-Basis-Breite (logisch pt/px)
     * @param logicalHeight Ziel-Basis-Höhe (logisch)
     * @return ImageIcon mit mehreren Auflösungen oder null, wenn nichts gerastert werden konnte
     */
    public static ImageIcon createMultiResolutionRasterIcon(Image fullyLoadedSource, int logicalWidth, int logicalHeight) {
        // Null sources and non-positive target sizes produce null right away, before any scaling
        // work is done.
        if (fullyLoadedSource == null || logicalWidth <= 0 || logicalHeight <= 0) {
            return null;
        }
        // getWidth(null) and getHeight(null) report -1 while an image is still loading, so a
        // source that is not fully loaded ends here with null instead of producing empty variants.
        int naturalW = fullyLoadedSource.getWidth(null);
        int naturalH = fullyLoadedSource.getHeight(null);
        if (naturalW <= 0 || naturalH <= 0) {
            return null;
        }

        // A BufferedImage is used as it is; any other Image is drawn once into an ARGB buffer so
        // that every variant scales from the same raster.
        BufferedImage sourceRaster = fullyLoadedSource instanceof BufferedImage bi
                ? bi
                : toBufferedImage(fullyLoadedSource);
        if (sourceRaster == null || sourceRaster.getWidth() <= 0 || sourceRaster.getHeight() <= 0) {
            return null;
        }

        // The string keys drop variants whose rounded size repeats. For a 1x1 logical icon, the
        // factors round up to only 1, 2 and 3 px, so three variants are kept instead of nine.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        ArrayList<BufferedImage> variants = new ArrayList<>();

        for (double factor : RASTER_ICON_SCALE_FACTORS) {
            int sw = (int) Math.ceil(logicalWidth * factor);
            int sh = (int) Math.ceil(logicalHeight * factor);
            String key = sw + "x" + sh;
            if (!seen.add(key)) {
                continue;
            }
            // Every variant is scaled from the full source raster, not from the previous variant,
            // so rounding errors do not add up across sizes.
            Image scaled = getUltraHighQualityScaledImage(sourceRaster, sw, sh);
            if (scaled == null) {
                continue;
            }
            BufferedImage variant = toBufferedImage(scaled);
            if (variant != null && variant.getWidth() > 0 && variant.getHeight() > 0) {
                variants.add(variant);
            }
        }

        if (variants.isEmpty()) {
            return null;
        }
        // Ascending order matters: BaseMultiResolutionImage treats the first array element as the
        // base image, whose size the ImageIcon reports. Its variant lookup also returns the first
        // image at least as large as the requested size.
        variants.sort(Comparator.<BufferedImage>comparingInt(BufferedImage::getWidth)
                .thenComparingInt(BufferedImage::getHeight));
        // A single surviving variant is wrapped directly, with no multi-resolution container.
        if (variants.size() == 1) {
            return new ImageIcon(variants.get(0));
        }
        BufferedImage[] arr = variants.toArray(new BufferedImage[0]);
        try {
            return new ImageIcon(new BaseMultiResolutionImage(arr));
        } catch (RuntimeException e) {
            return new ImageIcon(arr[arr.length - 1]);
        }
    }

    /**
     * Laedt Raster-Icons (PNG/JPEG/…) aus dem Classpath als multi-resolution Icon.
     * SVG-Pfade werden nicht unterstuetzt – dafuer {@link SvgLoader}.
     */
    public static ImageIcon loadClasspathRasterIcon(String resourcePath, int logicalWidth, int logicalHeight) {
        // Missing paths and non-positive sizes yield null without touching the class loader.
        if (resourcePath == null || logicalWidth <= 0 || logicalHeight <= 0) {
            return null;
        }
        // ClassLoader.getResource expects paths without a leading slash, unlike Class.getResource,
        // so "/rsc/x.png" is looked up as "rsc/x.png".
        String pathForLoader = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
        ClassLoader cl = UIUtils.class.getClassLoader();
        Image src = null;
        URL pngUrl = cl.getResource(pathForLoader);
        if (pngUrl == null) {
            // Second lookup with backslash separators, tried only when the path contains
            // "rsc/Icon/" and the replacement changed something; other paths skip it.
            String altPath = pathForLoader.replace("rsc/Icon/", "rsc\\Icon\\");
            if (!altPath.equals(pathForLoader)) {
                pngUrl = cl.getResource(altPath);
            }
        }
        if (pngUrl != null) {
            // ImageIcon decodes through the AWT toolkit. A probe whose reported width or height is
            // not positive means decoding failed, and src is reset so that the ImageIO path below
            // gets a chance.
            ImageIcon probe = new ImageIcon(pngUrl);
            src = probe.getImage();
            ensureImageLoaded(src, 3000);
            if (probe.getIconWidth() <= 0 || probe.getIconHeight() <= 0) {
                src = null;
            }
        }
        if (src == null) {
            // Fallback decoding through ImageIO from a stream. Every exception, including a
            // missing or unsupported resource, is swallowed, so failure shows up only as the null
            // return below.
            try (InputStream is = cl.getResourceAsStream(pathForLoader)) {
                if (is != null) {
                    BufferedImage img = ImageIO.read(is);
                    if (img != null) {
                        src = img;
                    }
                }
            } catch (Exception ignored) {
                // ignorieren
            }
        }
        if (src == null) {
            return null;
        }
        // May still return null if no scaled variant could be produced from the decoded image.
        return createMultiResolutionRasterIcon(src, logicalWidth, logicalHeight);
    }

    /**
     * Blocks the calling thread until the image has loaded or the timeout expires. MediaTracker
     * needs a component, so a throwaway Container serves. The wait is never shorter than 500 ms,
     * e.g. a requested 100 ms becomes 500 ms. On interruption, the thread's interrupt flag is set
     * again and the image may be only partly loaded.
     */
    private static void ensureImageLoaded(Image image, int timeoutMs) {
        if (image == null) {
            return;
        }
        try {
            MediaTracker tracker = new MediaTracker(new Container());
            tracker.addImage(image, 0);
            tracker.waitForID(0, Math.max(500, timeoutMs));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Erstellt ein optimiertes Icon für HiDPI-Displays.
     * Bei SVG wird ein skalierbarer Loader verwendet.
     * Rasterbilder werden vollständig geladen und als multi-resolution Icon mit Zwischengrößen aufbereitet,
     * damit Swing zur Laufzeit die passende Version wählt.
     */
    public static ImageIcon createHighDPIIcon(String resourcePath, int baseWidth, int baseHeight) {
        // The extension check ignores case, so ".SVG" also goes to SvgLoader. This branch returns
        // directly and never falls through to raster decoding; a missing or zero-width SVG icon
        // and any exception all yield null.
        if (resourcePath != null && resourcePath.toLowerCase(Locale.ROOT).endsWith(".svg")) {
            try {
                ImageIcon svgIcon = SvgLoader.loadSvgIcon(resourcePath, baseWidth, baseHeight);
                if (svgIcon == null || svgIcon.getIconWidth() <= 0) {
                    return null;
                }
                return svgIcon;
            } catch (Exception e) {
                System.err.println("[UIUtils] SVG-Icon fehlgeschlagen (" + resourcePath + "): " + e.getMessage());
                return null;
            }
        }

        try {
            // Class.getResource resolves a path with a leading slash from the classpath root and
            // one without it relative to this class's package. The class-loader retry strips the
            // slash.
            URL url = UIUtils.class.getResource(resourcePath);
            if (url == null && resourcePath.startsWith("/")) {
                url = UIUtils.class.getClassLoader().getResource(resourcePath.substring(1));
            }
            if (url == null) {
                System.err.println("[UIUtils] Icon nicht gefunden: " + resourcePath);
                return null;
            }

            // ImageIO.read returns null when no installed reader accepts the format; the toolkit
            // decoder via ImageIcon is then tried, and null is returned if it too reports no size.
            Image source = ImageIO.read(url);
            if (source == null) {
                ImageIcon probe = new ImageIcon(url);
                source = probe.getImage();
                ensureImageLoaded(source, 3000);
                if (probe.getIconWidth() <= 0 || probe.getIconHeight() <= 0) {
                    System.err.println("[UIUtils] Icon konnte nicht dekodiert werden: " + resourcePath);
                    return null;
                }
            }

            // A runtime failure of the multi-resolution build is caught here on its own, so the
            // two-layer fallback below still runs instead of the outer handler returning null.
            ImageIcon icon = null;
            try {
                icon = createMultiResolutionRasterIcon(source, baseWidth, baseHeight);
            } catch (RuntimeException e) {
                System.err.println("[UIUtils] Multi-Res-Icon fehlgeschlagen, nutze Fallback 1\u00d7/2\u00d7: " + e.getMessage());
            }
            if (icon != null) {
                return icon;
            }
            // Reached when the full pipeline returned null or threw; tries a plain 1x/2x pair
            // instead.
            return createFallbackTwoLayerRasterIcon(source, baseWidth, baseHeight);
        } catch (Exception e) {
            System.err.println("[UIUtils] Fehler beim Laden des Icons " + resourcePath + ": " + e.getMessage());
            return null;
        }
    }

    /** Minimaler Multi-Res-Fallback (1× und 2×) falls Rasterpipeline scheitert. */
    private static ImageIcon createFallbackTwoLayerRasterIcon(Image source, int baseWidth, int baseHeight) {
        // Only two layers are built, e.g. 32x32 base gives images of 32 and 64 px. Any exception
        // raised while scaling or while building the container results in null.
        try {
            BufferedImage low = toBufferedImage(getUltraHighQualityScaledImage(source, baseWidth, baseHeight));
            BufferedImage hi = toBufferedImage(getUltraHighQualityScaledImage(source, baseWidth * 2, baseHeight * 2));
            return new ImageIcon(new BaseMultiResolutionImage(new Image[]{low, hi}));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a BufferedImage unchanged. Any other image is drawn once into a new ARGB buffer of
     * its own size; an image that still reports no size yields null.
     */
    private static BufferedImage toBufferedImage(Image img) {
        if (img == null) return null;
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }
        int iw = img.getWidth(null);
        int ih = img.getHeight(null);
        if (iw <= 0 || ih <= 0) {
            return null;
        }
        BufferedImage bImg = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bImg.createGraphics();
        g2d.drawImage(img, 0, 0, null);
        g2d.dispose();
        return bImg;
    }

    /**
     * Erstellt ein skaliertes Logo mit höherer Qualität
     * 
     * @param resourcePath Pfad zum Logo relativ zum Classpath oder absoluter Dateipfad
     * @param targetHeight Zielhöhe des Logos in Pixel
     * @return ImageIcon mit hochwertig skaliertem Logo
     */
    public static ImageIcon createHighDPILogo(String resourcePath, int targetHeight) {
        // Lookup order is classpath first, then an external file. A path without a leading slash
        // is normalised, e.g. "rsc/logo.png" becomes "/rsc/logo.png" and is looked up as
        // "rsc/logo.png". Any exception, including one from a null path, is reported on stderr and
        // yields null.
        try {
            String normalizedPath = resourcePath;
            if (!normalizedPath.startsWith("/")) {
                normalizedPath = "/" + normalizedPath;
            }
            String resourcePathForLoader = normalizedPath.substring(1);
            URL url = UIUtils.class.getClassLoader().getResource(resourcePathForLoader);
            if (url != null) {
                Image originalImage = new ImageIcon(url).getImage();
                return createScaledLogo(originalImage, targetHeight, "Interne Ressource: " + resourcePath);
            }
            // The leading slash is stripped again before the file check, and only a path that is
            // absolute, exists and is readable is loaded from disk. Relative file paths therefore
            // never reach the file system here.
            String cleanPath = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
            File externalFile = new File(cleanPath);
            if (externalFile.isAbsolute() && externalFile.exists() && externalFile.canRead()) {
                try {
                    Image originalImage = new ImageIcon(externalFile.toURI().toURL()).getImage();
                    return createScaledLogo(originalImage, targetHeight, "Externe Datei: " + cleanPath);
                } catch (Exception e) {
                    System.err.println("[UIUtils] Fehler beim Laden der externen Datei " + cleanPath + ": " + e.getMessage());
                }
            }
            System.err.println("[UIUtils] Logo nicht gefunden: " + resourcePath);
            return null;
        } catch (Exception e) {
            System.err.println("[UIUtils] Fehler beim Laden des Logos " + resourcePath + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Hilfsmethode zum Skalieren von Logos; wartet, bis das Bild geladen ist.
     */
    private static ImageIcon createScaledLogo(Image originalImage, int targetHeight, String source) {
        // Waits for the image, then derives the width from its aspect ratio. A 400x100 logo at
        // target height 50 gets width round(4.0 * 50) = 200. The width is clamped to at least 1
        // before the multi-resolution variants are built.
        try {
            ensureImageLoaded(originalImage, 3000);
            double aspectRatio = (double) originalImage.getWidth(null) / originalImage.getHeight(null);
            int baseWidth = (int) Math.round(aspectRatio * targetHeight);
            baseWidth = Math.max(1, baseWidth);
            return createMultiResolutionRasterIcon(originalImage, baseWidth, targetHeight);
        } catch (Exception e) {
            System.err.println("[UIUtils] Fehler beim Skalieren des Logos: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Hilfsmethode zum sicheren Laden von Icons
     */
    @SuppressWarnings("unused")
    private static ImageIcon createSafeIcon(String resourcePath) {
        try {
            // Plain unscaled icon straight from Class.getResource, without variants or waiting; a
            // missing resource or an exception is logged and yields null.
            URL url = UIUtils.class.getResource(resourcePath);
            if (url != null) {
                return new ImageIcon(url);
            } else {
                System.err.println("[UIUtils] Icon nicht gefunden: " + resourcePath);
                return null;
            }
        } catch (Exception e) {
            System.err.println("[UIUtils] Fehler beim Laden des Icons " + resourcePath + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Erstellt ein gezeichnetes Produktlogo (Dreieck mit Schriftzug)
     */
    private static ImageIcon createAgriLogicsLogo() {
        // Farben für das Logo
        Color agriGreen = new Color(67, 160, 71); // Grün für das Dreieck
        
        // Erstelle eine JPanel, um das Logo zu zeichnen
        JPanel logoPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                // Grünes Dreieck
                g2d.setColor(agriGreen);
                // Triangle with a 40 px base along y = 40 and its apex at (40, 10). Both text
                // lines start at x = 70, to the right of it.
                int[] xPoints = {20, 40, 60};
                int[] yPoints = {40, 10, 40};
                g2d.fillPolygon(xPoints, yPoints, 3);
                
                // Produktname
                g2d.setFont(new Font("Arial", Font.BOLD, 24));
                // Baselines at y 35 and 55 keep both text lines inside the 80 px tall image.
                g2d.drawString("Cidaris", 70, 35);
                
                // Untertitel
                g2d.setFont(new Font("Arial", Font.PLAIN, 14));
                g2d.drawString("INTELLIGENTE MOSTEREI-SOFTWARE", 70, 55);
                
                g2d.dispose();
            }
            
            @Override
            public Dimension getPreferredSize() {
                // This preferred size becomes the pixel size of the produced image; the panel is
                // never shown or laid out.
                return new Dimension(300, 80);
            }
        };
        
        logoPanel.setOpaque(false);
        
        // Konvertiere das Panel in ein Image
        Dimension size = logoPanel.getPreferredSize();
        // An ARGB buffer together with the non-opaque panel leaves the background transparent, so
        // only the drawn shapes and text carry color.
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        logoPanel.paint(g2d);
        g2d.dispose();
        
        return new ImageIcon(image);
    }

    /**
     * Runde Karte mit Hintergrundfüllung und durchgängiger Randlinie (auch an den Ecken sichtbar).
     *
     * @param fill Hintergrundfarbe der Karte
     * @param arcPx Eckradius in Pixel
     * @return JPanel mit abgerundetem Hintergrund und sichtbarem Rand
     */
    public static JPanel createRoundedOutlineCard(Color fill, int arcPx) {
        return createRoundedOutlineCard(fill, DesignTokens.COLOR_BORDER_STRONG, arcPx);
    }

    /**
     * Fill, outline and children are painted in separate stages: the fill in paintComponent, the
     * children clipped to the rounded shape, and the outline after everything else so it sits on
     * top of child content. A null border color falls back to the strong border token.
     */
    public static JPanel createRoundedOutlineCard(Color fill, Color borderColor, int arcPx) {
        final int arc = arcPx;
        final Color outline = borderColor != null ? borderColor : DesignTokens.COLOR_BORDER_STRONG;
        JPanel p = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth();
                int h = getHeight();
                g2.setColor(fill);
                // Drawing to w - 1 and h - 1 keeps the right and bottom edges inside the component
                // bounds. The arc value is the corner diameter, as Graphics expects.
                g2.fillRoundRect(0, 0, w - 1, h - 1, arc, arc);
                g2.dispose();
            }

            @Override
            public void paint(Graphics g) {
                // JComponent.paint runs paintComponent, paintBorder and paintChildren in that
                // order, so drawing the outline after it keeps the line visible over children
                // reaching the corners.
                super.paint(g); // paintComponent
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth();
                int h = getHeight();
                g2.setColor(outline);
                g2.drawRoundRect(0, 0, w - 1, h - 1, arc, arc);
                g2.dispose();
            }

            @Override
            public void paintChildren(Graphics g) {
                // Kinder auf abgerundete Form clippen, damit keine Eckpixel außerhalb liegen
                Graphics2D g2 = (Graphics2D) g.create();
                // The clip uses the same arc as the fill, so child backgrounds cannot cover the
                // transparent corner pixels outside the rounded shape.
                g2.clip(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), arc, arc));
                super.paintChildren(g2);
                g2.dispose();
            }
        };
        // Non-opaque, so Swing paints the parent behind the corners that lie outside the rounded
        // fill.
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder());
        return p;
    }

    /** Produktlogo aus Konfiguration oder Standard-Logo. */
    public static ImageIcon loadProductLogoIcon(int maxWidth, int maxHeight) {
        // Both bounds are clamped to at least 16 px before any loading.
        int maxW = Math.max(16, maxWidth);
        int maxH = Math.max(16, maxHeight);
        String configured = Config.getProductLogoPath();
        // A missing or blank configured path falls back to the bundled logo path.
        if (configured == null || configured.isBlank()) {
            configured = "rsc/cidaris_logo.svg";
        }
        // Backslashes become forward slashes and a leading slash is added, e.g. "rsc\\logo.svg"
        // becomes "/rsc/logo.svg", the form SvgLoader receives.
        String normalized = configured.trim().replace('\\', '/');
        String resourcePath = normalized.startsWith("/") ? normalized : "/" + normalized;
        ImageIcon logoIcon = null;
        // Only a configured path ending in ".svg" is loaded here; any other configured file is
        // skipped and the bundled fallbacks below are tried instead.
        if (normalized.toLowerCase(Locale.ROOT).endsWith(".svg")) {
            logoIcon = SvgLoader.loadSvgIcon(resourcePath, maxW, maxH);
        }
        // Three bundled resources are tried in turn, each only while no icon with a positive width
        // has been found.
        if (logoIcon == null || logoIcon.getIconWidth() <= 0) {
            logoIcon = createHighDPIIcon("/rsc/cidaris_logo.svg", maxW, maxH);
        }
        if (logoIcon == null || logoIcon.getIconWidth() <= 0) {
            logoIcon = createHighDPIIcon("/rsc/cidaris.svg", maxW, maxH);
        }
        if (logoIcon == null || logoIcon.getIconWidth() <= 0) {
            logoIcon = createHighDPIIcon("/rsc/Cidaris_logo.png", maxW, maxH);
        }
        // Null when every candidate failed; callers then fall back to the drawn brand mark.
        return logoIcon != null && logoIcon.getIconWidth() > 0 ? logoIcon : null;
    }

    /** Icon + Wortmarke als Fallback, wenn kein Produktlogo geladen werden kann. */
    public static JPanel createProductBrandMark(int iconPx) {
        // Sizes are derived from the icon edge. For 60 px: the title is 28.8 pt, the tagline
        // max(8, min(12, 8.4)) = 8.4 pt and the gap max(8, 10) = 10 px. For the minimum 20 px: the
        // title is 14 pt, the tagline 8 pt and the gap 8 px.
        int px = Math.max(20, iconPx);
        float titlePt = Math.max(14f, px * 0.48f);
        float taglinePt = Math.max(8f, Math.min(12f, px * 0.14f));
        int gap = Math.max(8, px / 6);
        // SVG loading is tried directly and then through createHighDPIIcon, which for an .svg path
        // ends up in SvgLoader again.
        ImageIcon icon = SvgLoader.loadSvgIcon(APP_ICON_RESOURCE_PATH, px, px);
        if (icon == null || icon.getIconWidth() <= 0) {
            icon = createHighDPIIcon(APP_ICON_RESOURCE_PATH, px, px);
        }
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, gap, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Without an icon the row holds only the text column, so the text is still shown.
        if (icon != null && icon.getIconWidth() > 0) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setOpaque(false);
            row.add(iconLabel);
        }
        JPanel textCol = new JPanel();
        textCol.setOpaque(false);
        textCol.setLayout(new BoxLayout(textCol, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("Cidaris");
        title.setFont(getProductWordmarkFont(titlePt));
        title.setForeground(Color.BLACK);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel tagline = new JLabel("INTELLIGENTE MOSTEREI-SOFTWARE");
        Font base = UIManager.getFont("Label.font");
        // Used only when the look and feel provides no label font; the tagline is then bold at the
        // computed size.
        if (base == null) {
            base = new Font("SansSerif", Font.BOLD, Math.round(taglinePt));
        }
        tagline.setFont(base.deriveFont(Font.BOLD, taglinePt));
        tagline.setForeground(new Color(40, 40, 40));
        tagline.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A small top inset separates tagline and title: max(2, px / 28), e.g. 2 px at 60 px and 3
        // px at 84 px.
        tagline.setBorder(BorderFactory.createEmptyBorder(Math.max(2, px / 28), 1, 0, 0));
        textCol.add(title);
        textCol.add(tagline);
        row.add(textCol);
        return row;
    }

    /**
     * Produktlogo als Panel; ohne ladbares Logo wird die Wortmarke verwendet.
     *
     * @param maxWidth  maximale Breite (mind. 16)
     * @param maxHeight maximale Hoehe (mind. 16)
     */
    public static JPanel createProductLogoLabel(int maxWidth, int maxHeight) {
        // The logo is fitted to the aspect ratio given here. With the header's 340x68 bound,
        // renderW = round(68 * 2.963) = 201, which fits. With a 100x68 bound the width is capped
        // at 100 and the height becomes round(100 / 2.963) = 34.
        int maxW = Math.max(16, maxWidth);
        int maxH = Math.max(16, maxHeight);
        double aspect = 2.963076923076923; // Seitenverhaeltnis des Produktlogos
        int renderH = maxH;
        int renderW = (int) Math.round(renderH * aspect);
        if (renderW > maxW) {
            renderW = maxW;
            renderH = Math.max(1, (int) Math.round(renderW / aspect));
        }
        ImageIcon logoIcon = loadProductLogoIcon(renderW, renderH);
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Preferred, minimum and maximum are all set to the icon size so enclosing layouts neither
        // stretch nor squeeze the logo.
        if (logoIcon != null && logoIcon.getIconWidth() > 0) {
            JLabel label = new JLabel(logoIcon);
            label.setOpaque(false);
            wrap.add(label, BorderLayout.WEST);
            Dimension size = new Dimension(logoIcon.getIconWidth(), logoIcon.getIconHeight());
            wrap.setPreferredSize(size);
            wrap.setMinimumSize(size);
            wrap.setMaximumSize(new Dimension(size.width, size.height));
        } else {
            // Icon size for the fallback mark is min(maxH, max(28, maxH - 2)). A 68 px bound gives
            // 66. A 16 px bound gives 16, which createProductBrandMark then raises to its own
            // minimum of 20.
            int iconPx = Math.min(maxH, Math.max(28, maxH - 2));
            return createProductBrandMark(iconPx);
        }
        return wrap;
    }

    /**
     * Vertriebspartner-Logo (rsc/ew-logo.svg), HiDPI/Multi-Res; ohne Logo ein Text-Fallback.
     */
    public static JPanel createDistributorLogoLabel(int maxWidth, int maxHeight) {
        int maxW = Math.max(16, maxWidth);
        int maxH = Math.max(16, maxHeight);
        // Same fitting rule as the product logo: with a 60x40 bound, the 94 px natural width
        // exceeds 60, so the result is 60 by round(60 / 2.35) = 26.
        double aspect = 188d / 80d; // ew-logo.svg viewBox
        int renderH = maxH;
        int renderW = (int) Math.round(renderH * aspect);
        if (renderW > maxW) {
            renderW = maxW;
            renderH = Math.max(1, (int) Math.round(renderW / aspect));
        }
        ImageIcon logoIcon = SvgLoader.loadSvgIcon("/rsc/ew-logo.svg", renderW, renderH);
        // The second attempt goes through createHighDPIIcon, which for an .svg path calls
        // SvgLoader once more.
        if (logoIcon == null || logoIcon.getIconWidth() <= 0) {
            logoIcon = createHighDPIIcon("/rsc/ew-logo.svg", renderW, renderH);
        }
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (logoIcon != null && logoIcon.getIconWidth() > 0) {
            JLabel label = new JLabel(logoIcon);
            label.setOpaque(false);
            wrap.add(label, BorderLayout.WEST);
            Dimension size = new Dimension(logoIcon.getIconWidth(), logoIcon.getIconHeight());
            wrap.setPreferredSize(size);
            wrap.setMinimumSize(size);
            wrap.setMaximumSize(new Dimension(size.width, size.height));
        } else {
            // Without a logo, a fixed bold 12 pt text label in a fixed color takes its place in
            // the WEST slot.
            JLabel fallback = new JLabel("Muster Vertrieb GmbH");
            Font base = UIManager.getFont("Label.font");
            if (base == null) {
                base = new Font("SansSerif", Font.PLAIN, 12);
            }
            fallback.setFont(base.deriveFont(Font.BOLD, 12f));
            fallback.setForeground(new Color(0xF4, 0x74, 0x58));
            wrap.add(fallback, BorderLayout.WEST);
        }
        return wrap;
    }

    /**
     * Erstellt einen Header-Panel mit dem Produktlogo links.
     */
    public static JPanel erstelleHeaderPanel() {
        // The matte line at the bottom is 1 px, giving 1 + 16 + 16 = 33 px of vertical border. A
        // fixed 104 px height therefore leaves 71 px for the 68 px tall logo.
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBackground(Color.WHITE);
        headerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(16, 16, 16, 16)
        ));
        headerPanel.setPreferredSize(new Dimension(0, 104));

        JPanel logoLabel = createProductLogoLabel(340, 68);
        // BorderLayout stretches its WEST child to full height. The single-cell GridBag wrapper
        // keeps the logo at its preferred size, vertically centered and anchored left.
        JPanel logoWrap = new JPanel(new GridBagLayout());
        logoWrap.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        logoWrap.add(logoLabel, gbc);

        headerPanel.add(logoWrap, BorderLayout.WEST);

        return headerPanel;
    }
    
    /**
     * Erstellt einen Info-Panel mit Lizenznehmer-Informationen und Programmname
     */
    public static JPanel erstelleInfoPanel(String lizenznehmer) {
        // Fixed preferred width of 300 px with height left to the parent. The vertical glue before
        // the name pushes it to the bottom when the panel is taller than its content.
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBackground(Color.WHITE);
        infoPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        infoPanel.setPreferredSize(new Dimension(300, 0));
        
        // Lizenznehmer Label
        JLabel lizenzLabel = new JLabel("Lizenznehmer:");
        lizenzLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        lizenzLabel.setForeground(Color.BLACK); // Schwarz
        infoPanel.add(lizenzLabel);
        
        // Lizenznehmer Name
        JLabel lizenznehmerLabel = new JLabel(lizenznehmer);
        lizenznehmerLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        lizenznehmerLabel.setForeground(Color.BLACK); // Schwarz
        infoPanel.add(lizenznehmerLabel);
        
        infoPanel.add(Box.createVerticalStrut(20));
        
        // Programmname (unten)
        JLabel logoLabel = new JLabel("Cidaris");
        logoLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 18f));
        logoLabel.setForeground(Color.BLACK); // Schwarz
        logoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        infoPanel.add(Box.createVerticalGlue());
        infoPanel.add(logoLabel);
        
        return infoPanel;
    }
    
    /**
     * Erstellt einen Footer-Panel mit den Buttons
     */
    public static JPanel erstelleFooterPanel() {
        // Right-aligned flow with 20 px gaps. Buttons are added in the order back, then exit, so
        // the exit button ends up at the far right.
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        footer.setBackground(Color.WHITE);
        // Horizontale Trennlinie über dem Footer
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));
        
        // Zurück Button
        JButton btnZurueck = new JButton("Zur\u00fcck");
        styleButton(btnZurueck);
        footer.add(btnZurueck);
        
        // Programm beenden Button
        JButton btnBeenden = new JButton("Programm beenden");
        styleButton(btnBeenden);
        footer.add(btnBeenden);
        
        return footer;
    }
    
    /**
     * Styled einen Button im Standard-Stil
     */
    public static void styleButton(JButton button) {
        // Colors and border come from UIManager at call time, so the button follows the look and
        // feel installed at that moment.
        button.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        button.setBackground(UIManager.getColor("Button.background"));
        button.setForeground(UIManager.getColor("Button.foreground"));
        button.setFocusPainted(false);
        button.setBorder(UIManager.getBorder("Button.border"));
    }

    /**
     * Erstellt einen standardisierten Admin-Button
     * 
     * @param text Button-Text
     * @param primary true für Hauptaktionen (breiter Button), false für Standard-Buttons
     * @return Konfigurierter JButton
     */
    public static JButton createAdminButton(String text, boolean primary) {
        // Font rule: the app text font with bold or italic removed, the text font as it is when
        // already plain, or the app font at 14 pt plain when no text font is configured.
        JButton button = new JButton(text);
        Font adminTf = Config.getAppTextFont();
        button.setFont(adminTf != null && (adminTf.isBold() || adminTf.isItalic()) ? adminTf.deriveFont(Font.PLAIN) : adminTf != null ? adminTf : Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        button.setHorizontalAlignment(SwingConstants.CENTER);
        
        // Fixed widths depend on the role, 120 px for primary and 100 px for standard, at 36 px
        // height. The minimum size is left unset.
        if (primary) {
            button.setPreferredSize(new Dimension(120, 36));
            button.setMaximumSize(new Dimension(120, 36));
        } else {
            button.setPreferredSize(new Dimension(100, 36));
            button.setMaximumSize(new Dimension(100, 36));
        }
        
        button.setBackground(Color.WHITE);
        button.setForeground(Config.getAppTextColor());
        button.setOpaque(false);
        button.setMargin(new Insets(5, 12, 5, 12));
        button.setFocusPainted(false);
        button.setBorder(new FlatButtonBorder());
        
        // Hover-Effekt: andere Hintergrundfarbe bei Ueberfahren
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                button.setBackground(new Color(220, 220, 220));
            }
            
            @Override
            public void mouseExited(MouseEvent e) {
                button.setBackground(new Color(240, 240, 240));
            }
        });
        
        return button;
    }

    /**
     * Erstellt einheitliche Admin-Dialog-Buttons:
     * weißer Hintergrund, feste Höhe 36px, Breite mindestens {@code width}.
     */
    public static JButton createStandardAdminButton(String text, int width) {
        JButton button = new JButton(text);
        applyStandardAdminButtonStyle(button, width);
        return button;
    }

    /**
     * Standard-Style fuer Admin-Dialog-Buttons mit fester Hoehe 36px und Mindestbreite {@code width}.
     */
    public static void applyStandardAdminButtonStyle(JButton button, int width) {
        // The base style runs first, and it may add the cancel icon. Only then is the natural
        // preferred width read, so text and icon fit. Width 200 with a natural width of 140 gives
        // 200x36; a natural width of 230 gives 230x36.
        applyStandardAdminButtonStyle(button);
        int height = 36;
        int effectiveWidth = Math.max(width, button.getPreferredSize().width);
        Dimension size = new Dimension(effectiveWidth, height);
        button.setPreferredSize(size);
        button.setMinimumSize(size);
    }

    /**
     * Standard-Style fuer Admin-Dialog-Buttons ohne feste Groesse.
     */
    public static void applyStandardAdminButtonStyle(JButton button) {
        // Text is never bold or italic on these buttons: a styled app text font is derived to
        // plain, and without a text font the app font at 14 pt plain is used.
        Font textFont = Config.getAppTextFont();
        if (textFont != null) {
            // Keine Bold-Variante fuer Button-Text
            button.setFont(!textFont.isBold() && !textFont.isItalic() ? textFont : textFont.deriveFont(Font.PLAIN));
        } else {
            button.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        }
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setBackground(Color.WHITE);
        button.setForeground(Config.getAppTextColor());
        button.setOpaque(false);
        button.setContentAreaFilled(true);
        button.setBorderPainted(true);
        button.setMargin(new Insets(5, 12, 5, 12));
        button.setFocusPainted(false);
        button.setBorder(new FlatButtonBorder());
        // The icon is set last, after font, margin and border, so the later size computation in
        // the width overload includes it.
        applyStandardAdminButtonDefaultIcon(button);
    }

    /** Standard-Icon für Admin-Dialog-Buttons mit dem Text "Abbrechen". */
    private static void applyStandardAdminButtonDefaultIcon(JButton button) {
        if (button == null) {
            return;
        }
        // Exact, case-sensitive text match without trimming; "abbrechen" or " Abbrechen" get no
        // icon.
        if ("Abbrechen".equals(button.getText())) {
            applyCancelIcon(button);
        }
    }

    /**
     * Liest den Text aus einer (ggf. editierbaren) JComboBox.
     */
    public static String getEditableComboText(JComboBox<?> combo) {
        // For editable combos the editor's current text wins, even if it has not yet been
        // committed to the selection. Results are trimmed, and null combos or null values give "".
        if (combo == null) {
            return "";
        }
        if (combo.isEditable() && combo.getEditor() != null) {
            Object editorItem = combo.getEditor().getItem();
            if (editorItem != null) {
                return editorItem.toString().trim();
            }
        }
        Object selected = combo.getSelectedItem();
        return selected != null ? selected.toString().trim() : "";
    }

    /**
     * Uebernimmt gespeicherte / vorausgefuellte Combo-Werte in den editierbaren Editor.
     */
    public static void setEditableComboText(JComboBox<String> combo, String value) {
        // A non-empty value is matched against the items ignoring case and takes the item's own
        // spelling. For example, " apfel " selects an existing "Apfel". An unmatched value is
        // appended as a new item first, while an empty value is selected as "" without adding
        // anything.
        if (combo == null) {
            return;
        }
        String text = value != null ? value.trim() : "";
        if (!text.isEmpty()) {
            boolean found = false;
            for (int i = 0; i < combo.getItemCount(); i++) {
                String item = combo.getItemAt(i);
                if (item != null && text.equalsIgnoreCase(item.trim())) {
                    found = true;
                    text = item;
                    break;
                }
            }
            if (!found) {
                combo.addItem(text);
            }
        }
        combo.setSelectedItem(text);
        if (combo.isEditable() && combo.getEditor() != null) {
            combo.getEditor().setItem(text);
        }
    }

    /** Trennlinie oben und Innenabstand fuer Fusszeilen von Admin-Dialogen. */
    public static void applyStandardAdminDialogFooterStyle(JPanel footer) {
        // The top line uses the look-and-feel border color, falling back to a light grey when none
        // is defined.
        footer.setOpaque(false);
        Color borderColor = UIManager.getColor("Component.borderColor");
        if (borderColor == null) {
            borderColor = new Color(200, 200, 200);
        }
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor),
                BorderFactory.createEmptyBorder(8, 16, 12, 16)));
    }

    /** Anzahl Seiten fuer {@code gesamt} Eintraege; 0 bei leerer Tabelle oder ungueltiger Seitengroesse. */
    public static int tablePageCount(int gesamt, int pageSize) {
        // Ceiling division: 250 entries at 100 per page give (250 + 99) / 100 = 3 pages, and 200
        // give exactly 2. Zero entries or a non-positive page size give 0.
        if (gesamt <= 0 || pageSize <= 0) {
            return 0;
        }
        return (gesamt + pageSize - 1) / pageSize;
    }

    /** Beschriftung fuer die Seitenanzeige, z. B. "Seite 1 / 3 · 250 Einträge". */
    public static String formatTablePageCountLabel(int aktuelleSeite0, int gesamt, int pageSize) {
        // The page index is zero-based. (0, 250, 100) yields "Seite 1 / 3 · 250 Einträge". A
        // single page, or an invalid page size that yields 0 pages, shows only the entry count,
        // e.g. "80 Einträge".
        if (gesamt <= 0) {
            return "0 Eintr\u00e4ge";
        }
        int seitenAnzahl = tablePageCount(gesamt, pageSize);
        if (seitenAnzahl > 1) {
            return "Seite " + (aktuelleSeite0 + 1) + " / " + seitenAnzahl + " \u00b7 " + gesamt + " Eintr\u00e4ge";
        }
        return gesamt + " Eintr\u00e4ge";
    }

    /** Pfeil-Button fuer die Seitennavigation; anfangs unsichtbar. */
    public static JButton createTablePageNavButton(String pfeil, String tooltip) {
        // Starts from the standard admin style with a 44 px minimum width, then overrides font,
        // preferred size and margin. The button is created hidden so pagination code can show it
        // only when needed.
        JButton btn = createStandardAdminButton(pfeil, 44);
        btn.setFont(Config.getAppFont().deriveFont(Font.BOLD, 20f));
        btn.setPreferredSize(new Dimension(44, 30));
        btn.setMargin(new Insets(0, 0, 0, 0));
        btn.setToolTipText(tooltip);
        btn.setFocusPainted(false);
        btn.setVisible(false);
        return btn;
    }

    /**
     * Convenience overloads that fill in the default slot width of 22 px and the default gap of 8
     * px.
     */
    public static int tableActionIconIndexFromRight(int clickXInCell, int cellWidth, int iconCount) {
        return tableActionIconIndexFromRight(clickXInCell, cellWidth, iconCount, TABLE_ACTION_ICON_SLOT_WIDTH);
    }

    public static int tableActionIconIndexFromRight(int clickXInCell, int cellWidth, int iconCount, int iconSlotWidth) {
        return tableActionIconIndexFromRight(clickXInCell, cellWidth, iconCount, iconSlotWidth, TABLE_ACTION_ICON_GAP);
    }

    /**
     * Ermittelt, welches rechtsbuendig angeordnete Aktions-Icon angeklickt wurde (0 = ganz rechts).
     *
     * @return Index des Icons oder -1, wenn kein Icon getroffen wurde
     */
    public static int tableActionIconIndexFromRight(int clickXInCell, int cellWidth, int iconCount, int iconSlotWidth,
            int iconGap) {
        // Icons are laid out from the right edge. With cell width 100, three icons, slot 22 and
        // gap 8: icon 0 covers [78, 100), icon 1 [48, 70) and icon 2 [18, 40). A click at 50
        // returns 1, while a click at 75 falls in a gap and returns -1.
        if (clickXInCell < 0 || cellWidth <= 0 || iconCount <= 0 || iconSlotWidth <= 0) {
            return -1;
        }
        int offsetFromRight = 0;
        for (int i = 0; i < iconCount; i++) {
            int left = cellWidth - offsetFromRight - iconSlotWidth;
            int right = cellWidth - offsetFromRight;
            if (clickXInCell >= left && clickXInCell < right) {
                return i;
            }
            offsetFromRight += iconSlotWidth;
            // The gap is added only between icons, never after the last one. A zero or negative
            // gap places the slots edge to edge.
            if (i < iconCount - 1 && iconGap > 0) {
                offsetFromRight += iconGap;
            }
        }
        return -1;
    }

    /** Quadratischer, randloser Icon-Button fuer Tabellenzellen; Text nur wenn kein Icon vorhanden ist. */
    public static JButton createTableCellIconButton(ImageIcon icon, String fallbackText, int size) {
        // An icon takes precedence over the fallback text. With neither, the button stays empty,
        // and the fixed square size keeps the table layout stable.
        JButton button = new JButton();
        if (icon != null) {
            button.setIcon(icon);
        } else if (fallbackText != null && !fallbackText.isEmpty()) {
            button.setText(fallbackText);
        }
        Dimension d = new Dimension(size, size);
        button.setPreferredSize(d);
        button.setMinimumSize(d);
        button.setMaximumSize(d);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        // No fill and no border, so only the icon or text is drawn over the cell background.
        button.setBorderPainted(false);
        return button;
    }

    /** Menue-Button ("weitere Aktionen") fuer Tabellenzellen. */
    public static JButton createTableCellMenuDotsButton(int size) {
        // When the SVG cannot be loaded, a vertical ellipsis character stands in as text.
        ImageIcon menuIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/menu-dots.svg", size, size);
        JButton button = createTableCellIconButton(menuIcon, "\u22ee", size);
        button.setToolTipText("Weitere Aktionen");
        return button;
    }

    /** Legt die Icon-Zeile rechtsbuendig und vertikal zentriert in ein transparentes Panel. */
    public static JPanel wrapTableActionIconsVerticallyCentered(JPanel iconsRow) {
        // A null row still yields an empty transparent panel, so callers can always add the result
        // to a cell.
        if (iconsRow == null) {
            JPanel empty = new JPanel(new GridBagLayout());
            empty.setOpaque(false);
            return empty;
        }
        iconsRow.setOpaque(false);
        JPanel wrap = new JPanel(new GridBagLayout());
        wrap.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        // With both weights at 1.0 the single cell takes all the space, and the EAST anchor pins
        // the row to the right edge while keeping it vertically centered.
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        wrap.add(iconsRow, gbc);
        return wrap;
    }

    /**
     * Defaults the minimum width to 200 px.
     */
    public static JButton createStandardAdminButton(String text) {
        return createStandardAdminButton(text, 200);
    }

    /**
     * Pattern shared by the apply*Icon helpers: load the 14 px SVG, place it left of the text with
     * a 6 px gap, and leave the button untouched when loading returns null. They do not resize;
     * the create* variants call finalizeStandardAdminButtonSizeAfterIcon afterwards.
     */
    public static void applySaveIcon(JButton button) {
        if (button == null) {
            return;
        }
        ImageIcon icon = SvgLoader.loadSvgIcon(SVG_SAVE_ICON, 14, 14);
        if (icon != null) {
            button.setIcon(icon);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            button.setIconTextGap(6);
        }
    }

    public static JButton createSaveButton(int width) {
        return createSaveButton("Speichern", width);
    }

    public static JButton createSaveButton(String text, int width) {
        JButton button = createStandardAdminButton(text, width);
        applySaveIcon(button);
        // Order matters: the style sets a fixed size, the icon is added next, and the final step
        // measures again so the icon does not clip the text.
        finalizeStandardAdminButtonSizeAfterIcon(button, width);
        return button;
    }

    /**
     * Like the other icon helpers, but it also centers icon and text on both axes.
     */
    public static void applyCloseIcon(JButton button) {
        if (button == null) {
            return;
        }
        ImageIcon icon = SvgLoader.loadSvgIcon(SVG_CLOSE_ICON, 14, 14);
        if (icon != null) {
            button.setIcon(icon);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            button.setVerticalTextPosition(SwingConstants.CENTER);
            button.setVerticalAlignment(SwingConstants.CENTER);
            button.setHorizontalAlignment(SwingConstants.CENTER);
            button.setIconTextGap(6);
        }
    }

    public static void applyBackIcon(JButton button) {
        if (button == null) {
            return;
        }
        ImageIcon icon = SvgLoader.loadSvgIcon(SVG_BACK_ICON, 14, 14);
        if (icon != null) {
            button.setIcon(icon);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            button.setIconTextGap(6);
        }
    }

    /** Icon rechts vom Text; die Groesse wird so erweitert, dass Text und Icon Platz haben. */
    public static void applyForwardIcon(JButton button) {
        // The icon goes right of the text. The height of a previously fixed size is kept and the
        // width only grows: a fixed 200x36 with a natural 214x38 becomes 214x36.
        if (button == null) {
            return;
        }
        ImageIcon icon = SvgLoader.loadSvgIcon(SVG_FORWARD_ICON, 14, 14);
        if (icon == null) {
            return;
        }
        button.setIcon(icon);
        button.setHorizontalTextPosition(SwingConstants.LEFT);
        button.setIconTextGap(6);
        Dimension locked = button.getPreferredSize();
        // The stored preferred size is cleared first, because getPreferredSize returns a set value
        // as it is instead of measuring the new icon and text.
        button.setPreferredSize(null);
        Dimension natural = button.getPreferredSize();
        int height = locked != null && locked.height > 0 ? locked.height : natural.height;
        int width = Math.max(natural.width, locked != null ? locked.width : 0);
        Dimension size = new Dimension(width, height);
        button.setPreferredSize(size);
        button.setMinimumSize(size);
    }

    public static void applyRefreshIcon(JButton button) {
        if (button == null) {
            return;
        }
        ImageIcon icon = SvgLoader.loadSvgIcon(SVG_REFRESH_ICON, 14, 14);
        if (icon != null) {
            button.setIcon(icon);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            button.setIconTextGap(6);
        }
    }

    /**
     * Defaults the button text to "Schliessen".
     */
    public static JButton createCloseButton(int width) {
        return createCloseButton("Schliessen", width);
    }

    public static JButton createCloseButton(String text, int width) {
        JButton button = createStandardAdminButton(text, width);
        applyCloseIcon(button);
        finalizeStandardAdminButtonSizeAfterIcon(button, width);
        return button;
    }

    /** Berechnet die Groesse nach dem Setzen eines Icons neu (Hoehe 36px, Breite mindestens {@code width}). */
    private static void finalizeStandardAdminButtonSizeAfterIcon(JButton button, int width) {
        if (button == null) {
            return;
        }
        // Clearing both sizes lets the look and feel measure text plus icon. Width 120 with a
        // natural 134 becomes 134x36; the height is always 36.
        button.setPreferredSize(null);
        button.setMinimumSize(null);
        int height = 36;
        int effectiveWidth = Math.max(width, button.getPreferredSize().width);
        Dimension size = new Dimension(effectiveWidth, height);
        button.setPreferredSize(size);
        button.setMinimumSize(size);
    }

    /**
     * Same pattern as the other icon helpers; also applied automatically by the standard admin
     * style to buttons labelled "Abbrechen".
     */
    public static void applyCancelIcon(JButton button) {
        if (button == null) {
            return;
        }
        ImageIcon icon = SvgLoader.loadSvgIcon(SVG_CANCEL_ICON, 14, 14);
        if (icon != null) {
            button.setIcon(icon);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            button.setIconTextGap(6);
        }
    }

    /**
     * No explicit icon call: the standard style already adds the cancel icon when the text is
     * exactly "Abbrechen", and the width overload measures after adding it.
     */
    public static JButton createCancelButton(String text, int width) {
        return createStandardAdminButton(text, width);
    }

    /**
     * Loads the add icon with the shared 14 px size and 6 px gap; nothing changes if loading
     * fails.
     */
    public static void applyAddIcon(JButton button) {
        if (button == null) {
            return;
        }
        ImageIcon icon = SvgLoader.loadSvgIcon(SVG_ADD_ICON, 14, 14);
        if (icon != null) {
            button.setIcon(icon);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            button.setIconTextGap(6);
        }
    }

    public static JButton createAddButton(String text, int width) {
        JButton button = createStandardAdminButton(text, width);
        applyAddIcon(button);
        finalizeStandardAdminButtonSizeAfterIcon(button, width);
        return button;
    }

    /**
     * Loads the export icon with the shared 14 px size and 6 px gap; nothing changes if loading
     * fails.
     */
    public static void applyExportIcon(JButton button) {
        if (button == null) {
            return;
        }
        ImageIcon icon = SvgLoader.loadSvgIcon(SVG_EXPORT_ICON, 14, 14);
        if (icon != null) {
            button.setIcon(icon);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            button.setIconTextGap(6);
        }
    }

    public static JButton createExportButton(String text, int width) {
        JButton button = createStandardAdminButton(text, width);
        applyExportIcon(button);
        finalizeStandardAdminButtonSizeAfterIcon(button, width);
        return button;
    }

    /**
     * Loads the print icon with the shared 14 px size and 6 px gap; nothing changes if loading
     * fails.
     */
    public static void applyPrintIcon(JButton button) {
        if (button == null) {
            return;
        }
        ImageIcon icon = SvgLoader.loadSvgIcon(SVG_PRINT_ICON, 14, 14);
        if (icon != null) {
            button.setIcon(icon);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            button.setIconTextGap(6);
        }
    }

    /**
     * Loads the check icon with the shared 14 px size and 6 px gap; nothing changes if loading
     * fails.
     */
    public static void applyCompleteIcon(JButton button) {
        if (button == null) {
            return;
        }
        ImageIcon icon = SvgLoader.loadSvgIcon(SVG_COMPLETE_ICON, 14, 14);
        if (icon != null) {
            button.setIcon(icon);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            button.setIconTextGap(6);
        }
    }

    /** Druck-Icon bei aktivem Etikettendruck, sonst Haken; Breite mindestens 160px. */
    public static void applyProduktionAbschlussIcon(JButton button, boolean labelPrintModulAktiv) {
        // Null buttons are ignored before any icon or size is touched.
        if (button == null) {
            return;
        }
        if (labelPrintModulAktiv) {
            applyPrintIcon(button);
        } else {
            applyCompleteIcon(button);
        }
        // All three stored sizes are cleared so the natural size reflects the chosen icon. The
        // maximum stays unset afterwards.
        button.setPreferredSize(null);
        button.setMinimumSize(null);
        button.setMaximumSize(null);
        Dimension natural = button.getPreferredSize();
        int height = 36;
        // Width is the natural width plus 12 px, but at least 160: a natural 170 gives 182, and a
        // natural 130 gives 160. The height is fixed at 36.
        int width = Math.max(natural != null ? natural.width + 12 : 160, 160);
        Dimension size = new Dimension(width, height);
        button.setPreferredSize(size);
        button.setMinimumSize(size);
    }

    /** Grosser Kachel-Button mit Icon, der beim Klick {@code action} ausfuehrt. */
    public static JButton createTileButton(String text, Icon icon, Runnable action) {
        // Fixed 200x150 tile whose colors and border come from UIManager at call time.
        JButton button = new JButton(text, icon);
        button.setFont(Config.getAppButtonFont());
        button.setBackground(UIManager.getColor("Button.background"));
        button.setForeground(UIManager.getColor("Button.foreground"));
        button.setBorder(UIManager.getBorder("Button.border"));
        button.setFocusPainted(false);
        button.setPreferredSize(new Dimension(200, 150));
        // The Runnable is run on each action event, which Swing delivers on the event dispatch
        // thread.
        button.addActionListener(e -> action.run());
        return button;
    }

    /**
     * Filled-Button in Tenant-Farbe mit Standard-Eckenrundung.
     */
    public static JButton createStyledButton(String text, boolean primary) {
        // Defaults to the tenant color and an 8 px corner arc.
        return createStyledButton(text, primary, null, 8);
    }

    /**
     * Primary gives a tenant-filled button and secondary a tenant outline. Both use the button
     * font at 14 pt bold and the size passed in.
     */
    public static JButton createInlineStyledButton(String text, boolean primary, Dimension size) {
        Font font = Config.getAppButtonFont().deriveFont(Font.BOLD, 14f);
        if (primary) {
            return ClientThemedButton.tenantFilled(text, size, font, null);
        }
        return ClientThemedButton.outlineTenant(text, size, font);
    }

    public static JButton createStyledButton(String text, boolean primary, java.awt.Color customColor) {
        return createStyledButton(text, primary, customColor, 8);
    }

    /**
     * Filled-Button: Tenant-Basisfarbe bzw. Override.
     * Rundung und Kontrast werden von {@link ClientThemedButton} gesetzt.
     */
    public static JButton createStyledButton(String text, boolean primary, java.awt.Color customColor, int cornerArcPx) {
        // Role decides both size constant and font: 22 pt bold for primary, 18 pt bold for
        // secondary. A null custom color keeps the tenant color.
        Dimension size = primary ? UIConstants.CLIENT_BUTTON_PRIMARY : UIConstants.CLIENT_BUTTON_SECONDARY;
        float fontSize = primary ? 22f : 18f;
        Font font = Config.getAppButtonFont().deriveFont(Font.BOLD, fontSize);
        return ClientThemedButton.tenantFilled(text, size, font, customColor, cornerArcPx);
    }
    
    /**
     * Erstellt einen standardisierten Footer-Button (MainFrame)
     * @param text Button-Text
     * @param size Button-Größe
     * @param listener ActionListener
     * @param withHoverEffect Hover-Effekt aktivieren
     * @return Konfigurierter Button
     */
    public static JButton createFooterButton(String text, Dimension size, java.awt.event.ActionListener listener, boolean withHoverEffect) {
        // Uses the look-and-feel label font at 14 pt plain, or the app button font when no label
        // font is defined. Preferred, minimum and maximum are all pinned to the given size.
        JButton button = new JButton(text);
        button.setFont(UIManager.getFont("Label.font")!=null?UIManager.getFont("Label.font").deriveFont(Font.PLAIN, 14f):Config.getAppButtonFont().deriveFont(Font.PLAIN, 14f)); // Systemschriftart
        button.setPreferredSize(size);
        button.setMinimumSize(size);
        button.setMaximumSize(size);
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setFocusPainted(false);
        
        // "Programm beenden" rot mit weißem Text, sonst weiß mit schwarzem Text
        boolean isExitButton = "Programm beenden".equals(text);
        final Color normalBg = isExitButton ? UIConstants.EXIT_BUTTON_RED : Color.WHITE;
        final Color normalFg = isExitButton ? Color.WHITE : Color.BLACK;
        button.setBackground(normalBg);
        button.setForeground(normalFg);
        // Non-opaque so the parent shows through the rounded corners of the FlatLaf border.
        button.setOpaque(false); // Wichtig für Border mit abgerundeten Ecken
        button.setMargin(new Insets(5, 15, 5, 15));
        button.setBorder(new FlatButtonBorder());
        
        // Optional: Hover-Effekt. Bei "Programm beenden" (rot) leicht abdunkeln.
        if (withHoverEffect) {
            // The exit button darkens its red by 15% on hover; every other button switches to the
            // light grey background.
            final Color hoverBg = isExitButton ? ThemeColorUtils.darkenForPressed(UIConstants.EXIT_BUTTON_RED, 0.15f)
                    : UIConstants.LIGHT_GRAY_BG;
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent evt) {
                    button.setBackground(hoverBg);
                }
                
                @Override
                public void mouseExited(MouseEvent evt) {
                    button.setBackground(normalBg);
                }
            });
        }
        
        button.addActionListener(listener);
        return button;
    }

    /**
     * Footer-Navigationsbutton im Client-Stil, ohne Icons.
     */
    public static JButton createClientFooterNavButton(String text, Dimension size, java.awt.event.ActionListener listener) {
        // The footer font is the label font at 14 pt plain, or the app button font if no label
        // font exists.
        Font base = UIManager.getFont("Label.font");
        if (base == null) {
            base = Config.getAppButtonFont();
        }
        Font f = base.deriveFont(Font.PLAIN, 14f);
        JButton button = ClientThemedButton.footerNav(text, size, f, listener);
        button.setHorizontalAlignment(SwingConstants.CENTER);
        // All four icon slots are cleared after creation, so no icon supplied by the themed
        // factory remains visible in any button state.
        button.setIcon(null);
        button.setRolloverIcon(null);
        button.setPressedIcon(null);
        button.setDisabledIcon(null);
        return button;
    }

    /**
     * MainFrame-Footer im Admin-Stil mit Button "Startseite" und "Programm beenden".
     */
    public static JPanel createAdminMainFrameFooter(LizenzManager lizenz, ActionListener onStartseite, ActionListener onShutdown) {
        // Defaults: label "Startseite", white background, no hover.
        return createAdminMainFrameFooter(lizenz, "Startseite", onStartseite, onShutdown, Color.WHITE, false);
    }

    /**
     * MainFrame-Footer: Start-/Menu-Button und Beenden, rechtsbuendig.
     *
     * @param startButtonLabel      Beschriftung des Start-/Menu-Buttons
     * @param footerBackground      Hintergrund des Footers (null = weiß)
     * @param withFooterButtonHover Hover-Effekt der Footer-Buttons
     */
    public static JPanel createAdminMainFrameFooter(LizenzManager lizenz, String startButtonLabel,
            ActionListener onStartOrMenu, ActionListener onShutdown, Color footerBackground,
            boolean withFooterButtonHover) {
        // Right-aligned flow with 20 px gaps, so the exit button, added last, ends up at the far
        // right.
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        footer.setBackground(footerBackground != null ? footerBackground : Color.WHITE);
        // Horizontale Trennlinie über dem Footer
        Color top = UIManager.getColor("Component.borderColor");
        // The 2 px top line uses the look-and-feel border color or a fallback constant.
        if (top == null) {
            top = UIConstants.BORDER_GRAY_FALLBACK;
        }
        footer.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, top));

        JButton btnStart = createFooterButton(startButtonLabel, UIConstants.FOOTER_BUTTON_SIZE_ADMIN,
                onStartOrMenu, withFooterButtonHover);
        JButton btnBeenden = createFooterButton("Programm beenden", UIConstants.FOOTER_BUTTON_SIZE_ADMIN,
                onShutdown, withFooterButtonHover);
        // Icons are applied after both buttons exist because the helper requires both and does
        // nothing if either is null.
        applyAdminMainFrameNavButtonIcons(btnStart, btnBeenden);

        footer.add(btnStart);
        footer.add(btnBeenden);

        // LizenzManager als Client-Property am Footer-Panel ablegen.
        if (lizenz != null) {
            // Stored under a fixed client-property key; code that needs the license manager later
            // reads it back from the footer with the same key.
            footer.putClientProperty("cidaris.lizenzContext", lizenz);
        }
        return footer;
    }

    /**
     * Icons fuer MainFrame-Footer-Buttons (Start/Menu und Beenden).
     */
    public static void applyAdminMainFrameNavButtonIcons(JButton startOrMenuButton, JButton exitButton) {
        // Both buttons must be given; each icon is set only if its SVG loads, at 18 px with an 8
        // px gap.
        if (startOrMenuButton == null || exitButton == null) {
            return;
        }
        int iconPx = 18;
        ImageIcon iconHome = SvgLoader.loadSvgIcon("/rsc/Icon/svg/house-chimney.svg", iconPx, iconPx);
        if (iconHome != null) {
            startOrMenuButton.setIcon(iconHome);
            startOrMenuButton.setHorizontalTextPosition(SwingConstants.RIGHT);
            startOrMenuButton.setIconTextGap(8);
        }
        ImageIcon iconExit = SvgLoader.loadSvgIcon("/rsc/Icon/svg/exit.svg", iconPx, iconPx);
        if (iconExit != null) {
            exitButton.setIcon(iconExit);
            exitButton.setHorizontalTextPosition(SwingConstants.RIGHT);
            exitButton.setIconTextGap(8);
        }
    }

    /**
     * Erstellt ein nicht editierbares DefaultTableModel mit den angegebenen Spaltennamen.
     */
    public static DefaultTableModel createReadOnlyTableModel(String[] columns) {
        // Starts with zero rows; rows are added later through the model, and isCellEditable
        // returns false for every cell.
        return new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false; // Keine Spalte editierbar
            }
        };
    }
    
    /**
     * Versteckt eine Tabellenspalte visuell (Breite 0)
     */
    public static void hideTableColumn(JTable table, int columnIndex) {
        // Minimum width is lowered before the maximum because TableColumn raises a maximum that is
        // below the current minimum. Without this order the column would keep its default minimum
        // width. Out-of-range indexes are ignored.
        if (columnIndex >= 0 && columnIndex < table.getColumnCount()) {
            table.getColumnModel().getColumn(columnIndex).setMinWidth(0);
            table.getColumnModel().getColumn(columnIndex).setMaxWidth(0);
            table.getColumnModel().getColumn(columnIndex).setWidth(0);
            table.getColumnModel().getColumn(columnIndex).setPreferredWidth(0);
        }
    }
    
    /**
     * Setzt Spaltenbreiten für eine Tabelle
     * 0 bedeutet: Spalte wird ausgeblendet
     */
    public static void setTableColumnWidths(JTable table, int... widths) {
        // Widths are applied by view position. Extra values beyond the column count are ignored,
        // and columns without a value keep their width. A 0 hides the column, and other values
        // pass to setPreferredWidth, which clamps them to the column's minimum and maximum.
        for (int i = 0; i < widths.length && i < table.getColumnCount(); i++) {
            if (widths[i] == 0) {
                hideTableColumn(table, i);
            } else {
                table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
            }
        }
    }
    
    /**
     * Styled einen Tabellen-Header
     */
    public static void styleTableHeader(JTable table, Color bgColor, Color fgColor, Font font) {
        // Expects a table with a header; there is no null check here.
        table.getTableHeader().setBackground(bgColor);
        table.getTableHeader().setForeground(fgColor);
        table.getTableHeader().setFont(font);
    }

    /** Hintergrund des Katalog-Tabellenkopfs je nach Theme-Kontext. */
    public static Color catalogTableHeaderBackground() {
        // Theme choice follows the last applied theme context: only CLIENT yields client colors,
        // and any other value, including null, yields admin colors.
        return GuiInitializer.getLastThemeContext() == UiThemeContext.CLIENT
                ? DesignTokens.TABLE_HEADER_BG_CLIENT
                : DesignTokens.TABLE_HEADER_BG_ADMIN;
    }

    public static Color catalogTableHeaderForeground() {
        return GuiInitializer.getLastThemeContext() == UiThemeContext.CLIENT
                ? DesignTokens.TABLE_HEADER_FG_CLIENT
                : DesignTokens.TABLE_HEADER_FG_ADMIN;
    }

    /** Ueberschriften fett, mindestens in Grundschrift-Groesse. */
    public static Font catalogTableHeaderFont() {
        // Falls back from the app text font to the app font. Because the header font is that same
        // font, the result is simply the font in bold at its own size, e.g. 13 pt plain becomes 13
        // pt bold.
        Font base = Config.getAppTextFont();
        if (base == null) {
            base = Config.getAppFont();
        }
        float stdSize = base != null ? base.getSize2D() : 14f;
        Font header = base != null ? base : Config.getAppFont();
        return header.deriveFont(Font.BOLD, Math.max(stdSize, header.getSize2D()));
    }

    /**
     * Katalog-Tabellen: Spaltenueberschriften fett mit Theme-Hintergrund und -Schriftfarbe.
     */
    public static void applyCatalogTableHeaderStyle(JTable table) {
        if (table == null || table.getTableHeader() == null) {
            return;
        }
        // Font fallback chain is header font, then the look-and-feel table header font, then the
        // app font; each result is turned bold.
        Font base = table.getTableHeader().getFont();
        if (base == null) {
            base = UIManager.getFont("TableHeader.font");
        }
        if (base == null) {
            base = Config.getAppFont().deriveFont(Font.BOLD);
        } else {
            base = base.deriveFont(Font.BOLD);
        }
        styleTableHeader(table, catalogTableHeaderBackground(), catalogTableHeaderForeground(), base);
    }

    /**
     * Katalog-Tabellen: Theme-Hintergrund/-Schrift, Versalien, Trennlinie unten;
     * die Spalte mit {@code centerHeaderText} wird zentriert.
     */
    public static void applyUppercaseCatalogTableHeader(JTable table, String centerHeaderText) {
        if (table == null || table.getTableHeader() == null) {
            return;
        }
        JTableHeader header = table.getTableHeader();
        Color bg;
        Color fg;
        // Colors are taken once here. Unlike createCatalogTableHeaderRenderer, this renderer does
        // not follow a later theme switch.
        if (GuiInitializer.getLastThemeContext() == UiThemeContext.CLIENT) {
            bg = DesignTokens.TABLE_HEADER_BG_CLIENT;
            fg = DesignTokens.TABLE_HEADER_FG_CLIENT;
        } else {
            bg = DesignTokens.TABLE_HEADER_BG_ADMIN;
            fg = DesignTokens.TABLE_HEADER_FG_ADMIN;
        }
        // The app text font size is the lower bound for the header size, and this same lower bound
        // is applied again inside the renderer.
        float stdSize = Config.getAppTextFont().getSize2D();
        Font headerFont = header.getFont() != null ? header.getFont() : Config.getAppTextFont();
        headerFont = headerFont.deriveFont(java.awt.Font.BOLD, Math.max(stdSize, headerFont.getSize2D()));
        header.setFont(headerFont);
        header.setBackground(bg);
        header.setForeground(fg);
        final Color headerBg = bg;
        final Color headerFg = fg;
        final String centerKey = centerHeaderText;
        // Replaces the header's default renderer, so columns without their own renderer get
        // uppercase text, theme colors, a bottom divider and 8/12 px padding.
        header.setDefaultRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel lab = (JLabel) super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                String text = value != null ? value.toString() : "";
                // Uppercasing uses German rules.
                lab.setText(text.isEmpty() ? "" : text.toUpperCase(Locale.GERMAN));
                // The renderer reads the font from the header, then the table, then the app text
                // font on every call, so later font changes are picked up at the next repaint.
                Font base = t != null && t.getTableHeader() != null && t.getTableHeader().getFont() != null
                        ? t.getTableHeader().getFont()
                        : (t != null && t.getFont() != null ? t.getFont() : Config.getAppTextFont());
                lab.setFont(base.deriveFont(java.awt.Font.BOLD, Math.max(stdSize, base.getSize2D())));
                lab.setForeground(headerFg);
                lab.setBackground(headerBg);
                lab.setOpaque(true);
                // Centering compares against the already uppercased text. Pass "MENGE" to center a
                // column titled "Menge"; passing "Menge" matches nothing.
                boolean center = centerKey != null && centerKey.equals(lab.getText());
                lab.setHorizontalAlignment(center ? SwingConstants.CENTER : SwingConstants.LEFT);
                lab.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                        BorderFactory.createEmptyBorder(8, 12, 8, 12)));
                return lab;
            }
        });
        // Font and renderer affect header height, so layout is refreshed and the header repainted
        // at once.
        header.revalidate();
        header.repaint();
    }

    /** Katalog-Tabellenkopf ohne zentrierte Spalte. */
    public static void applyUppercaseCatalogTableHeader(JTable table) {
        applyUppercaseCatalogTableHeader(table, null);
    }

    /** Zentrierter Katalog-Spaltenkopf. */
    public static TableCellRenderer createCatalogTableHeaderCenterRenderer() {
        return createCatalogTableHeaderRenderer(true, false);
    }

    /** Einheitlicher Katalog-Spaltenkopf, optional mit Trennlinie rechts. */
    public static TableCellRenderer createCatalogTableHeaderRenderer(boolean center, boolean showRightDivider) {
        // Theme colors are read on every render call, so this renderer follows a theme switch on
        // the next repaint. Alignment is CENTER or LEADING, and a null border removes the default
        // renderer's border when no divider is requested.
        return new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                JLabel lab = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                lab.setHorizontalAlignment(center ? SwingConstants.CENTER : SwingConstants.LEADING);
                UiThemeContext ctx = GuiInitializer.getLastThemeContext();
                if (ctx == UiThemeContext.CLIENT) {
                    lab.setBackground(DesignTokens.TABLE_HEADER_BG_CLIENT);
                    lab.setForeground(DesignTokens.TABLE_HEADER_FG_CLIENT);
                } else {
                    lab.setBackground(DesignTokens.TABLE_HEADER_BG_ADMIN);
                    lab.setForeground(DesignTokens.TABLE_HEADER_FG_ADMIN);
                }
                lab.setOpaque(true);
                JTableHeader hdr = table != null ? table.getTableHeader() : null;
                // Font fallback chain: header font, the look-and-feel table header font, the table
                // font in bold, then the app font in bold.
                Font headerFont = hdr != null ? hdr.getFont() : null;
                if (headerFont == null) {
                    headerFont = UIManager.getFont("TableHeader.font");
                }
                if (headerFont == null && table != null && table.getFont() != null) {
                    headerFont = table.getFont().deriveFont(java.awt.Font.BOLD);
                }
                if (headerFont == null) {
                    headerFont = Config.getAppFont().deriveFont(java.awt.Font.BOLD);
                }
                lab.setFont(headerFont);
                // The divider is a 1 px line on the right with 10 px horizontal padding inside the
                // cell.
                if (showRightDivider) {
                    lab.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createMatteBorder(0, 0, 0, 1, DesignTokens.COLOR_BORDER),
                            BorderFactory.createEmptyBorder(0, 10, 0, 10)));
                } else {
                    lab.setBorder(null);
                }
                return lab;
            }
        };
    }
    
    /**
     * Erstellt einen Button für spezielle Aktionen in der reservierten Farbe aus der Config.
     * 
     * @param text Button-Text
     * @return Konfigurierter JButton mit reservierter Farbe
     */
    public static JButton createSpecialActionButton(String text) {
        // Primary size and font with the reserved special-action color from Config instead of the
        // tenant color.
        return createStyledButton(text, true, Config.getUiSpecialActionColor());
    }

    /**
     * Gemeinsame Groesse fuer Richtungswechsel-Buttons (Zurueck / Weiter) im Client-Workflow:
     * Breite 210px, Hoehe aus Config, mindestens 48px.
     */
    public static Dimension getClientWorkflowEdgeButtonSize() {
        // Height is read from the configuration as text and parsed, and is never below 48. "56"
        // gives 56, "40" gives 48, and "abc" gives 48 through the NumberFormatException handler.
        // The width is always 210.
        int outlineH = 48;
        try {
            String v = Config.get("ui.client.footer.button.height", String.valueOf(outlineH));
            outlineH = Math.max(48, Integer.parseInt(v.trim()));
        } catch (NumberFormatException ignored) {
            outlineH = 48;
        }
        return new Dimension(210, outlineH);
    }

    /** Filled-Primary im Client-Footer: Mindesthoehe 48px. */
    public static JButton createClientFooterPrimaryButton(String text) {
        return createClientFooterPrimaryButton(text, 8);
    }

    /**
     * Filled-Primary mit expliziter Eckenrundung.
     * {@code cornerArcPx=0} fuer rechteckige Ecken.
     */
    public static JButton createClientFooterPrimaryButton(String text, int cornerArcPx) {
        // Same height rule as getClientWorkflowEdgeButtonSize. The width is at least 180 or the
        // primary minimum from UIConstants, whichever is larger, and the font is reset from 22 pt
        // to 16 pt bold.
        JButton button = createStyledButton(text, true, null, cornerArcPx);
        int h = 48;
        try {
            String v = Config.get("ui.client.footer.button.height", String.valueOf(h));
            h = Math.max(48, Integer.parseInt(v.trim()));
        } catch (NumberFormatException ignored) {
            h = 48;
        }
        int w = Math.max(UIConstants.CLIENT_FOOTER_PRIMARY_MIN.width, 180);
        Dimension d = new Dimension(w, h);
        button.setPreferredSize(d);
        button.setMinimumSize(d);
        button.setMaximumSize(d);
        button.setFont(Config.getAppButtonFont().deriveFont(Font.BOLD, 16f));
        return button;
    }

    /**
     * Outline-Button (Sekundaer) in Tenant-Farbe.
     */
    public static JButton createOutlineButton(String text, Dimension size) {
        return createOutlineButton(text, size, 8);
    }

    public static JButton createOutlineButton(String text, Dimension size, int cornerArcPx) {
        // A null size falls back to a copy of the client footer button size, so the shared
        // constant object is not passed on.
        Dimension d = size != null ? size : new Dimension(UIConstants.FOOTER_BUTTON_SIZE_CLIENT.width, UIConstants.FOOTER_BUTTON_SIZE_CLIENT.height);
        return ClientThemedButton.outlineTenant(text, d, Config.getAppButtonFont().deriveFont(Font.BOLD, 16f), cornerArcPx);
    }

    /** Outline-Button fuer gefaehrliche Aktionen; Standardgroesse 160x56. */
    public static JButton createOutlineDangerButton(String text, Dimension size) {
        // A null size falls back to 160x56; the font is the app button font at 16 pt bold.
        Dimension d = size != null ? size : new Dimension(160, 56);
        return ClientThemedButton.outlineDanger(text, d, Config.getAppButtonFont().deriveFont(Font.BOLD, 16f));
    }

    /** Primaerer Dialog-Button in der Groesse {@link UIConstants#CLIENT_BUTTON_DIALOG}. */
    public static JButton createDialogPrimaryButton(String text) {
        // Starts from the styled primary button, then pins all three sizes to the dialog constant
        // and lowers the font to 16 pt bold.
        JButton b = createStyledButton(text, true, null);
        Dimension d = UIConstants.CLIENT_BUTTON_DIALOG;
        b.setPreferredSize(d);
        b.setMinimumSize(d);
        b.setMaximumSize(d);
        b.setFont(Config.getAppButtonFont().deriveFont(Font.BOLD, 16f));
        return b;
    }

    /** Neutraler Dialog-Button (z. B. Abbrechen). */
    public static JButton createDialogNeutralButton(String text) {
        // Neutral styling comes from ClientThemedButton; the font here is the app font at 14 pt
        // plain.
        Dimension d = UIConstants.CLIENT_BUTTON_DIALOG;
        return ClientThemedButton.dialogNeutral(text, d, Config.getAppFont().deriveFont(Font.PLAIN, 14f));
    }

    /** Card-Dialog: Abbrechen-Button. */
    public static JButton createDialogCardCancelButton(String text) {
        return ClientThemedButton.dialogCardCancel(text, Config.getAppFont().deriveFont(Font.PLAIN, 15f));
    }

    /** Card-Dialog: primaere Aktion. */
    public static JButton createDialogCardPrimaryButton(String text) {
        return ClientThemedButton.dialogCardPrimary(text, Config.getAppButtonFont().deriveFont(Font.BOLD, 16f));
    }

    /** Card-Dialog: Fussleiste mit Abbrechen links und primaerer Aktion im restlichen Platz. */
    public static JPanel createDialogCardFooterBar(JButton cancelButton, JButton primaryButton) {
        // BorderLayout with a 14 px gap: the cancel button keeps its preferred width in WEST, and
        // the primary button stretches over the remaining width in CENTER.
        JPanel footer = new JPanel(new BorderLayout(14, 0));
        Color footerBg = new Color(0xF8, 0xF8, 0xFA);
        footer.setBackground(footerBg);
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, UIConstants.GRID_LINE_COLOR),
                BorderFactory.createEmptyBorder(14, 20, 16, 20)));
        JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        west.setOpaque(false);
        west.setBackground(footerBg);
        west.add(cancelButton);
        JPanel center = new JPanel(new BorderLayout(0, 0));
        center.setOpaque(false);
        center.setBackground(footerBg);
        center.add(primaryButton, BorderLayout.CENTER);
        footer.add(west, BorderLayout.WEST);
        footer.add(center, BorderLayout.CENTER);
        return footer;
    }

    /**
     * Inline Outline-Button fuer Tabellenzeilen; feste Groesse 120x40.
     */
    public static JButton createInlineOutlineButton(String text) {
        Dimension d = new Dimension(120, 40);
        return ClientThemedButton.inlineOutlineTenant(text, d, Config.getAppButtonFont().deriveFont(Font.BOLD, 14f));
    }

    /**
     * Standard-Tabellenoptik fuer Datenkataloge: App-Schrift, Katalog-Headerstil,
     * ohne Gitter, feste Zeilenhoehe, Spalten nicht verschiebbar.
     */
    public static void applyCatalogTableChrome(JTable table) {
        // The app text font is set on table and header before the header style runs, so
        // applyCatalogTableHeaderStyle derives its bold font from it. A null table reaches that
        // call and is rejected there.
        if (table != null) {
            Font appTableFont = Config.getAppTextFont();
            table.setFont(appTableFont);
            JTableHeader header = table.getTableHeader();
            if (header != null) {
                header.setFont(appTableFont);
            }
        }
        applyCatalogTableHeaderStyle(table);
        if (table == null) {
            return;
        }
        // No grid lines, a fixed row height, themed selection colors with white text, and columns
        // that cannot be dragged to new positions.
        table.setShowGrid(false);
        table.setRowHeight(CATALOG_TABLE_ROW_HEIGHT_PX);
        table.setSelectionBackground(DesignTokens.COLOR_SELECTION);
        table.setSelectionForeground(java.awt.Color.WHITE);
        JTableHeader header = table.getTableHeader();
        if (header != null) {
            header.setReorderingAllowed(false);
        }
    }

    /**
     * Reine Anzeige-Tabelle: keine Auswahl, kein Fokus, kein Drag, Spalten nicht verschiebbar.
     */
    public static void applyNonInteractiveReadOnlyTableBehavior(JTable table) {
        if (table == null) {
            return;
        }
        // All three selection modes and focus are switched off so clicks neither highlight rows
        // nor take keyboard focus.
        table.setRowSelectionAllowed(false);
        table.setColumnSelectionAllowed(false);
        table.setCellSelectionEnabled(false);
        table.setFocusable(false);
        table.setDragEnabled(false);
        JTableHeader header = table.getTableHeader();
        if (header != null) {
            header.setFocusable(false);
            header.setReorderingAllowed(false);
        }
    }

    /**
     * Empty-State fuer Tabellen-Karten, Hintergrund aus der Config.
     */
    public static JLabel createTableEmptyPlaceholder(String message) {
        // An opaque label using the content background so the placeholder can replace a table area
        // seamlessly.
        JLabel label = new JLabel(message, SwingConstants.CENTER);
        label.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 16f));
        label.setForeground(DesignTokens.TEXT_SECONDARY);
        label.setBackground(Config.getAppContentBgColor());
        label.setOpaque(true);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        return label;
    }

    /** Empty-State mit Icon ueber dem Text (z. B. Datenbank offline). */
    public static JLabel createTableEmptyPlaceholder(String message, Icon icon) {
        // Text is placed below the icon and centered, with 16 px between them.
        JLabel label = new JLabel(message, icon, SwingConstants.CENTER);
        label.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 16f));
        label.setForeground(DesignTokens.TEXT_SECONDARY);
        label.setBackground(Config.getAppContentBgColor());
        label.setOpaque(true);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setVerticalTextPosition(SwingConstants.BOTTOM);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setIconTextGap(16);
        label.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        return label;
    }

    /** Datenbank offline: SVG + Kurztext. */
    public static JLabel createDatabaseUnavailableEmptyPlaceholder() {
        // Icon path and message come from Config; the icon is 48 px and the font is raised to 18
        // pt.
        Icon icon = SvgLoader.loadSvgIcon(Config.getDatabaseUnavailableEmptyStateIconPath(), 48, 48);
        JLabel label = createTableEmptyPlaceholder(Config.getDatabaseUnavailableShortMessage(), icon);
        label.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 18f));
        return label;
    }

    /** Setzt Text und optionales Icon eines bestehenden Empty-State-Labels. */
    public static void applyTableEmptyPlaceholderState(JLabel label, String message, Icon icon) {
        // A null icon removes any existing icon but leaves the text position settings as they
        // were.
        if (label == null) {
            return;
        }
        label.setText(message);
        label.setIcon(icon);
        if (icon != null) {
            label.setVerticalTextPosition(SwingConstants.BOTTOM);
            label.setHorizontalTextPosition(SwingConstants.CENTER);
            label.setIconTextGap(16);
        }
    }

    /**
     * A null label is accepted, because applyTableEmptyPlaceholderState returns early and the font
     * change is guarded.
     */
    public static void applyDatabaseUnavailableEmptyPlaceholder(JLabel label) {
        Icon icon = SvgLoader.loadSvgIcon(Config.getDatabaseUnavailableEmptyStateIconPath(), 48, 48);
        applyTableEmptyPlaceholderState(label, Config.getDatabaseUnavailableShortMessage(), icon);
        if (label != null) {
            label.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 18f));
        }
    }

    /**
     * Einheitliche Nachricht fuer JOptionPane: Text ohne HTML wird als nicht editierbare
     * JTextArea dargestellt und ab 520px Breite umgebrochen.
     */
    public static Object optionPaneMessage(Object message) {
        // Non-strings and empty strings pass through unchanged. So does text starting with
        // "<html>" in any case after trimming, which JOptionPane then renders as HTML.
        if (!(message instanceof String text) || text.isEmpty()) {
            return message;
        }
        String trimmed = text.trim();
        if (trimmed.regionMatches(true, 0, "<html>", 0, 6)) {
            return message;
        }
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setOpaque(false);
        area.setFocusable(false);
        // Wrapping is off at first so the preferred width is the longest line; wrapping is turned
        // on only when that exceeds 520 px.
        area.setLineWrap(false);
        area.setWrapStyleWord(true);
        Font font = UIManager.getFont("OptionPane.messageFont");
        if (font == null) {
            font = UIManager.getFont("Label.font");
        }
        if (font != null) {
            area.setFont(font);
        }
        Color fg = UIManager.getColor("OptionPane.messageForeground");
        if (fg == null) {
            fg = UIManager.getColor("Label.foreground");
        }
        if (fg != null) {
            area.setForeground(fg);
        }
        area.setBorder(null);
        Dimension pref = area.getPreferredSize();
        int maxWidth = 520;
        if (pref.width > maxWidth) {
            area.setLineWrap(true);
            // Giving the area a 520 px width makes JTextArea compute the wrapped height, which
            // then becomes the fixed preferred height at that width.
            area.setSize(maxWidth, Integer.MAX_VALUE);
            pref = area.getPreferredSize();
            area.setPreferredSize(new Dimension(maxWidth, pref.height));
        }
        return area;
    }

    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        // The parent is resolved to its window so the dialog centers on the whole frame rather
        // than on a nested component.
        JOptionPane.showMessageDialog(dialogParent(parent), optionPaneMessage(message), title, messageType);
    }

    public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
        return JOptionPane.showConfirmDialog(dialogParent(parent), optionPaneMessage(message), title, optionType);
    }

    public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
        return JOptionPane.showConfirmDialog(dialogParent(parent), optionPaneMessage(message), title, optionType, messageType);
    }

    /**
     * Zeigt eine Fehlermeldung an.
     */
    public static void showErrorDialog(Component parent, String message, String title) {
        showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Zeigt eine standardisierte Datenbankfehlermeldung an.
     */
    public static void showDatabaseErrorDialog(Component parent, String contextMessage, Exception e) {
        // The exception message is appended after the context text and a colon, e.g. "Speichern
        // fehlgeschlagen: timeout". The exception must not be null.
        showMessageDialog(parent, contextMessage + ": " + e.getMessage(), "Datenbankfehler", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Skaliert ein Bild mit hoher Qualität
     */
    public static Image getHighQualityScaledImage(Image srcImg, int w, int h) {
        // An image already at the target size is returned as it is, which may be a
        // non-BufferedImage; otherwise it is drawn once into a new ARGB image with bicubic
        // interpolation and quality hints.
        if (srcImg.getWidth(null) == w && srcImg.getHeight(null) == h) {
            return srcImg;
        }
        
        BufferedImage resizedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = resizedImg.createGraphics();
        
        // Sehr hohe Qualitäts-Rendering-Hinweise für bessere Skalierung
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                           RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                           RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                           RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                           RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        
        // Zusätzliche Hinweise für bessere Bildqualität
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                           RenderingHints.VALUE_STROKE_PURE);
        
        // A single drawImage call does the whole resize; for strong reductions the stepwise path
        // below is used instead.
        g2.drawImage(srcImg, 0, 0, w, h, null);
        g2.dispose();
        
        return resizedImg;
    }
    
    /**
     * Skaliert ein Bild mit höchster Qualität (stufenweise für kleine Zielgrößen)
     */
    public static Image getUltraHighQualityScaledImage(Image srcImg, int w, int h) {
        // Same-size input is returned unchanged; targets under 100 px in either dimension go
        // through the stepwise path, larger ones through one bicubic pass.
        if (srcImg.getWidth(null) == w && srcImg.getHeight(null) == h) {
            return srcImg;
        }
        
        // Für Zielgrößen unter 100x100 stufenweise Skalierung verwenden
        if (w < 100 || h < 100) {
            return getStepwiseScaledImage(srcImg, w, h);
        }
        
        return getHighQualityScaledImage(srcImg, w, h);
    }
    
    /**
     * Stufenweise Skalierung für starke Verkleinerungen (z. B. Icons)
     */
    private static Image getStepwiseScaledImage(Image srcImg, int targetW, int targetH) {
        // When the target is at least as large in both dimensions, there is nothing to reduce step
        // by step, so one bicubic pass scales directly.
        int currentW = srcImg.getWidth(null);
        int currentH = srcImg.getHeight(null);
        
        // Wenn bereits kleiner als Zielgröße, verwende direkte Skalierung
        if (targetW >= currentW && targetH >= currentH) {
            return getHighQualityScaledImage(srcImg, targetW, targetH);
        }
        
        Image currentImg = srcImg;
        
        // Stufenweise Verkleinerung um maximal 50% pro Schritt
        while (currentW > targetW * 2 || currentH > targetH * 2) {
            // Each pass halves a dimension but never goes below the target, until both are within
            // twice the target. For 512 down to 32 the steps are 256, 128, 64, and a final pass
            // then takes 64 to 32.
            int newW = Math.max(targetW, currentW / 2);
            int newH = Math.max(targetH, currentH / 2);
            
            BufferedImage tempImg = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = tempImg.createGraphics();
            
            // Bestmögliche Qualität für jeden Schritt
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                               RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                               RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                               RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                               RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                               RenderingHints.VALUE_STROKE_PURE);
            
            g2.drawImage(currentImg, 0, 0, newW, newH, null);
            g2.dispose();
            
            currentImg = tempImg;
            currentW = newW;
            currentH = newH;
        }
        
        // Finale Skalierung auf Zielgröße
        return getHighQualityScaledImage(currentImg, targetW, targetH);
    }
    
    /**
     * Erstellt einen Panel-Titel in Schwarz, linksbündig, mit der Unterüberschrift-Schrift aus der Config
     * 
     * @param title Titel-Text
     * @param fontSize Schriftgröße in Punkten
     * @return Konfigurierter JLabel
     */
    public static JLabel createPanelTitle(String title, float fontSize) {
        // Uses the configured subheader font in bold at the given size, in black and left-aligned.
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(Config.getAppSubHeaderFont()
                .deriveFont(Font.BOLD, fontSize));
        titleLabel.setForeground(Color.BLACK);
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        return titleLabel;
    }
    
    /**
     * Top-Leiste auf Admin-Hauptseiten: linksbuendiger Seitentitel in Hintergrundfarbe.
     */
    public static JPanel createAdminPageTitlePanel(String title) {
        // A null title becomes an empty label; the header font at 24 pt bold and the text color
        // come from Config.
        JPanel titlePanel = new JPanel(new BorderLayout());
        titlePanel.setOpaque(true);
        titlePanel.setBackground(Config.getAppContentBgColor());
        titlePanel.setBorder(BorderFactory.createEmptyBorder(12, 16, 4, 16));
        JLabel titleLabel = new JLabel(title != null ? title : "");
        titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 24f));
        titleLabel.setForeground(Config.getAppTextColor());
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        titlePanel.add(titleLabel, BorderLayout.WEST);
        return titlePanel;
    }

    /**
     * Erstellt einen Panel-Titel-Bereich mit Hintergrund in der Akzentfarbe
     * 
     * @param title Titel-Text
     * @param fontSize Schriftgröße in Punkten
     * @return Panel mit Titel
     */
    public static JPanel createPanelTitlePanel(String title, float fontSize) {
        // Height is pinned to 55 px through preferred, minimum and maximum, while the width may
        // stretch. The background is the configured accent color.
        JPanel titlePanel = new JPanel(new BorderLayout());
        // Standard-Akzentfarbe
        titlePanel.setBackground(Config.getAppButtonThemeColor());
        titlePanel.setBorder(BorderFactory.createEmptyBorder(12, 15, 12, 15));
        titlePanel.setPreferredSize(new Dimension(0, 55));
        titlePanel.setMinimumSize(new Dimension(0, 55));
        titlePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 55));
        titlePanel.setOpaque(true);
        
        JLabel titleLabel = createPanelTitle(title, fontSize);
        titlePanel.add(titleLabel, BorderLayout.CENTER);
        
        return titlePanel;
    }
    
    /**
     * Erstellt einen Panel-Titel-Bereich mit Standard-Größe
     */
    public static JPanel createPanelTitlePanel(String title) {
        // The title size comes from the configured panel title size.
        return createPanelTitlePanel(title, Config.getAppPanelTitleFontSize());
    }
    
    /**
     * Erstellt einen Panel-Titel-Bereich mit Untertitel und Standard-Akzentfarbe.
     * 
     * @param title Haupt-Titel-Text (wird fett dargestellt)
     * @param subtitle Untertitel-Text (wird regulär dargestellt)
     * @return Panel mit Titel und Untertitel
     */
    public static JPanel createPanelTitlePanelWithSubtitle(String title, String subtitle) {
        // The title size comes from the configured panel title size.
        return createPanelTitlePanelWithSubtitle(title, subtitle, Config.getAppPanelTitleFontSize());
    }
    
    /**
     * Erstellt einen Panel-Titel-Bereich mit Untertitel, eigener Schriftgröße und Standard-Akzentfarbe.
     * 
     * @param title Haupt-Titel-Text (wird fett dargestellt)
     * @param subtitle Untertitel-Text (wird regulär dargestellt)
     * @param fontSize Schriftgröße für den Haupt-Titel in Punkten
     * @return Panel mit Titel und Untertitel
     */
    public static JPanel createPanelTitlePanelWithSubtitle(String title, String subtitle, float fontSize) {
        // Standard-Akzentfarbe verwenden
        return createPanelTitlePanelWithSubtitle(title, subtitle, fontSize, Config.getAppButtonThemeColor());
    }
    
    /**
     * Erstellt einen Panel-Titel-Bereich mit Untertitel und benutzerdefinierter Hintergrundfarbe.
     * 
     * @param title Haupt-Titel-Text (wird fett dargestellt)
     * @param subtitle Untertitel-Text (wird regulär dargestellt)
     * @param fontSize Schriftgröße für den Haupt-Titel in Punkten
     * @param backgroundColor Hintergrundfarbe des Titel-Panels
     * @return Panel mit Titel und Untertitel
     */
    public static JPanel createPanelTitlePanelWithSubtitle(String title, String subtitle, float fontSize, Color backgroundColor) {
        // Pinned to 65 px, ten more than the plain title panel, to fit the subtitle placed in
        // SOUTH under the title in CENTER.
        JPanel titlePanel = new JPanel(new BorderLayout());
        titlePanel.setBackground(backgroundColor);
        titlePanel.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
        titlePanel.setPreferredSize(new Dimension(0, 65));
        titlePanel.setMinimumSize(new Dimension(0, 65));
        titlePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 65));
        titlePanel.setOpaque(true);
        
        // Haupt-Titel
        JLabel titleLabel = createPanelTitle(title, fontSize);
        titlePanel.add(titleLabel, BorderLayout.CENTER);
        
        // Untertitel (ohne Fettung)
        JLabel subtitleLabel = new JLabel(subtitle);
        subtitleLabel.setFont(Config.getAppSubHeaderFont()
                .deriveFont(Font.PLAIN, 13f));
        subtitleLabel.setForeground(new Color(50, 50, 50));
        subtitleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        titlePanel.add(subtitleLabel, BorderLayout.SOUTH);
        
        return titlePanel;
    }
    
    /**
     * Erstellt einen Panel-Titel-Bereich mit Icon
     * 
     * @param title Titel-Text
     * @param fontSize Schriftgröße in Punkten
     * @param svgIconPath Pfad zum SVG-Icon (z.B. "/rsc/Icon/svg/users.svg")
     * @param iconSize Größe des Icons in Pixeln
     * @return JPanel mit Icon und Titel
     */
    public static JPanel createPanelTitlePanelWithIcon(String title, float fontSize, 
                                                       String svgIconPath, int iconSize) {
        // Same 55 px accent bar as createPanelTitlePanel; the icon is added only if it loads, and
        // the title sits 8 px to its right.
        JPanel titlePanel = new JPanel(new BorderLayout());
        // Standard-Akzentfarbe
        titlePanel.setBackground(Config.getAppButtonThemeColor());
        titlePanel.setBorder(BorderFactory.createEmptyBorder(12, 15, 12, 15));
        titlePanel.setPreferredSize(new Dimension(0, 55));
        titlePanel.setMinimumSize(new Dimension(0, 55));
        titlePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 55));
        titlePanel.setOpaque(true);
        
        // Content-Panel mit Icon und Titel
        JPanel contentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        contentPanel.setOpaque(false);
        
        // Icon laden
        ImageIcon icon = SvgLoader.loadSvgIcon(svgIconPath, iconSize, iconSize);
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            contentPanel.add(iconLabel);
        }
        
        // Titel-Label
        JLabel titleLabel = createPanelTitle(title, fontSize);
        contentPanel.add(titleLabel);
        
        titlePanel.add(contentPanel, BorderLayout.CENTER);
        
        return titlePanel;
    }
    
    /**
     * Erstellt ein Bemerkungsfeld (TextArea) mit einheitlicher Formatierung.
     * WICHTIG: Begrenzt auf 500 Zeichen maximal!
     * 
     * @param rows Anzahl der Zeilen
     * @param columns Anzahl der Spalten
     * @return Konfigurierte JTextArea
     */
    public static JTextArea createBemerkungTextArea(int rows, int columns) {
        // Wraps at word boundaries and uses the app font at 12 pt plain.
        JTextArea textArea = new JTextArea(rows, columns);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        
        textArea.setOpaque(true);
        // Farben zusaetzlich per FlatLaf-Style setzen
        textArea.setBackground(DesignTokens.BG_SURFACE);
        textArea.setForeground(DesignTokens.TEXT_PRIMARY);
        // Colors are also written as a FlatLaf style so the theme cannot override them. Masking
        // with 0xFFFFFF drops alpha, e.g. ARGB 0xFFF5F5F5 becomes "#F5F5F5".
        textArea.putClientProperty("FlatLaf.style",
                String.format(Locale.ROOT,
                "background: #%06X; foreground: #%06X",
                DesignTokens.BG_SURFACE.getRGB() & 0xFFFFFF,
                DesignTokens.TEXT_PRIMARY.getRGB() & 0xFFFFFF));
        
        // Setze Document-Filter, um max. 500 Zeichen zu begrenzen
        ((AbstractDocument) textArea.getDocument()).setDocumentFilter(new DocumentFilter() {
            // The limit counts all characters, including line breaks.
            private static final int MAX_LENGTH = 500;
            
            @Override
            public void insertString(FilterBypass fb, int offset, String string, 
                AttributeSet attr) throws BadLocationException {
                // Null inserts are ignored entirely.
                if (string == null) return;
                
                String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
                int newLength = currentText.length() + string.length();
                
                // Over-long inserts are cut to the remaining space: with 495 characters present,
                // pasting 10 inserts only the first 5. At exactly 500 nothing is inserted.
                if (newLength <= MAX_LENGTH) {
                    super.insertString(fb, offset, string, attr);
                } else {
                    // Nur bis zur Max-Länge einfügen
                    int remaining = MAX_LENGTH - currentText.length();
                    if (remaining > 0) { 
                        super.insertString(fb, offset, string.substring(0, remaining), attr);
                    }
                }
            }
            
            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, 
                AttributeSet attrs) throws BadLocationException {
                // A null replacement passes through unchanged, since it adds no text.
                if (text == null) {
                    super.replace(fb, offset, length, text, attrs);
                    return;
                }
                
                String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
                // The replaced length is subtracted first. With 500 characters, a 3-character
                // selection and 5 new characters, the result would be 502, so only the first 3 of
                // the new characters are inserted.
                int newLength = currentText.length() - length + text.length();
                
                if (newLength <= MAX_LENGTH) {
                    super.replace(fb, offset, length, text, attrs);
                } else {
                    // Nur bis zur Max-Länge ersetzen
                    int remaining = MAX_LENGTH - (currentText.length() - length);
                    // With no room left, the selection is still removed so deleting by overtyping
                    // keeps working.
                    if (remaining > 0) {
                        super.replace(fb, offset, length, text.substring(0, remaining), attrs);
                    } else {
                        // Kein Platz, nur löschen
                        super.replace(fb, offset, length, "", attrs);
                    }
                }
            }
        });
        
        return textArea;
    }
    
    /**
     * Erstellt ein Bemerkungsfeld mit Anzeige der verbleibenden Zeichen.
     * 
     * @param rows Anzahl der Zeilen
     * @param columns Anzahl der Spalten
     * @return Panel mit scrollbarem Bemerkungsfeld und Zeichenzaehler darunter
     */
    public static JPanel createBemerkungTextAreaWithCounter(int rows, int columns) {
        // The label starts at "500 Zeichen verfügbar", which holds for an area that is empty when
        // created.
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBackground(Config.getAppContentBgColor());
        
        JTextArea textArea = createBemerkungTextArea(rows, columns);
        JScrollPane scrollPane = new JScrollPane(textArea);
        
        // Zeichenzaehler-Label
        JLabel counterLabel = new JLabel("500 Zeichen verf\u00fcgbar");
        counterLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
        counterLabel.setForeground(new Color(100, 100, 100));
        counterLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        counterLabel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        
        // Listener: Aktualisiere Zaehler bei Aenderung
        textArea.getDocument().addDocumentListener(new DocumentListener() {
            // The limit here repeats the filter limit in createBemerkungTextArea; the two values
            // must stay equal.
            private static final int MAX_LENGTH = 500;
            
            private void updateCounter() {
                // Computes the remaining count from the full text on each change and clamps it at
                // 0.
                int currentLength = textArea.getText().length();
                int remaining = MAX_LENGTH - currentLength;
                if (remaining < 0) remaining = 0;
                
                // Aendere Farbe wenn Limit naeher kommt
                if (remaining < 50) {
                    // Color thresholds: under 50 left is red, under 100 orange, otherwise grey. So
                    // 460 characters give 40 in red, and 420 give 80 in orange.
                    counterLabel.setForeground(new Color(200, 0, 0)); // Rot
                } else if (remaining < 100) {
                    counterLabel.setForeground(new Color(255, 140, 0)); // Orange
                } else {
                    counterLabel.setForeground(new Color(100, 100, 100)); // Grau
                }
                
                counterLabel.setText(remaining + " Zeichen verf\u00fcgbar");
            }
            
            // All three document events refresh the counter, so inserts, removals and attribute
            // changes all update it.
            @Override
            public void insertUpdate(DocumentEvent e) { updateCounter(); }
            
            @Override
            public void removeUpdate(DocumentEvent e) { updateCounter(); }
            
            @Override
            public void changedUpdate(DocumentEvent e) { updateCounter(); }
        });
        
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(counterLabel, BorderLayout.SOUTH);
        
        return panel;
    }
    
    /**
     * Erstellt ein Bemerkungsfeld, dessen verbleibende Zeichen in einem extern platzierten Label angezeigt werden.
     * 
     * @param rows Anzahl der Zeilen fuer JTextArea
     * @param columns Anzahl der Spalten fuer JTextArea
     * @param counterLabel JLabel zum Anzeigen der verbleibenden Zeichen (optional)
     * @return Konfiguriertes JTextArea mit Update-Listener fuer counterLabel
     */
    public static JTextArea createBemerkungTextAreaWithLabel(int rows, int columns, JLabel counterLabel) {
        // Without a label, this returns the plain 500-character area with no counter listener.
        JTextArea textArea = createBemerkungTextArea(rows, columns);
        
        if (counterLabel != null) {
            // Initialisiere Label
            counterLabel.setText("500 Zeichen verf\u00fcgbar");
            // The external label is initialised to the empty-area state; placement is up to the
            // caller.
            counterLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
            counterLabel.setForeground(new Color(100, 100, 100));
            counterLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            
            // Listener: Aktualisiere Label bei TextArea-Aenderung
            textArea.getDocument().addDocumentListener(new DocumentListener() {
                // Must equal the filter limit in createBemerkungTextArea for the count to be
                // correct.
                private static final int MAX_LENGTH = 500;
                
                private void updateCounter() {
                    int currentLength = textArea.getText().length();
                    int remaining = MAX_LENGTH - currentLength;
                    if (remaining < 0) remaining = 0;
                    
                    // Aendere Farbe wenn Limit naeher kommt
                    if (remaining < 50) {
                        counterLabel.setForeground(new Color(200, 0, 0)); // Rot
                    } else if (remaining < 100) {
                        counterLabel.setForeground(new Color(255, 140, 0)); // Orange
                    } else {
                        counterLabel.setForeground(new Color(100, 100, 100)); // Grau
                    }
                    
                    counterLabel.setText(remaining + " Zeichen verf\u00fcgbar");
                }
                
                @Override
                public void insertUpdate(DocumentEvent e) { updateCounter(); }
                
                @Override
                public void removeUpdate(DocumentEvent e) { updateCounter(); }
                
                @Override
                public void changedUpdate(DocumentEvent e) { updateCounter(); }
            });
        }
        
        return textArea;
    }
    
    /**
     * Wendet einen numerischen Filter auf ein Textfeld an.
     * Erlaubt nur Ziffern und hoechstens einen Punkt als Dezimaltrennzeichen.
     * 
     * @param field Das Textfeld, auf das der Filter angewendet wird
     */
    public static void applyNumericFilter(JTextField field) {
        ((AbstractDocument) field.getDocument()).setDocumentFilter(new DocumentFilter() {
            // Edits that fail the pattern are dropped silently, with no beep or message.
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) 
                    throws BadLocationException {
                // Inserts are checked with the new text appended after the existing text.
                if (string != null && isNumericInput(fb.getDocument().getText(0, fb.getDocument().getLength()), string)) {
                    super.insertString(fb, offset, string, attr);
                }
            }
            
            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) 
                    throws BadLocationException {
                if (text != null) {
                    String current = fb.getDocument().getText(0, fb.getDocument().getLength());
                    // Replacements are checked against the full resulting text, built from the
                    // text before the offset, the new text and the text after the replaced range.
                    String newText = current.substring(0, offset) + text + current.substring(offset + length);
                    if (isNumericInput("", newText)) {
                        super.replace(fb, offset, length, text, attrs);
                    }
                } else {
                    // Null replacements pass through unchecked.
                    super.replace(fb, offset, length, text, attrs);
                }
            }
            
            private boolean isNumericInput(String existing, String input) {
                // Muster: Ziffern, optional ein Punkt, weitere Ziffern
                String combined = existing + input;
                // Allows digits with at most one dot: "12.5", "12." and "." pass, while "1.2.3",
                // "-1" and "1,5" are rejected. An empty result also passes.
                return combined.matches("[0-9]*\\.?[0-9]*");
            }
        });
    }
    
    /**
     * Setzt die FlatLaf-Outline von Spinner, Editor und Textfeld auf null (kein Fehler-/Warnrahmen).
     */
    public static void applyNeutralFlatLafSpinnerOutline(JSpinner spinner) {
        // FlatLaf reads the outline property per component, so it is cleared on the spinner, its
        // editor and the inner text field separately.
        if (spinner == null) {
            return;
        }
        spinner.putClientProperty("JComponent.outline", null);
        JComponent editor = spinner.getEditor();
        if (editor == null) {
            return;
        }
        editor.putClientProperty("JComponent.outline", null);
        if (editor instanceof JSpinner.DefaultEditor) {
            JFormattedTextField tf = ((JSpinner.DefaultEditor) editor).getTextField();
            if (tf != null) {
                tf.putClientProperty("JComponent.outline", null);
            }
        }
    }

    /**
     * Ganzzahl-Spinner mit App-Textschrift, Format ohne Tausendertrennzeichen und einer
     * Breite passend zur Spaltenanzahl.
     */
    public static void configureIntegerSpinner(JSpinner spinner, int editorColumns) {
        if (spinner == null) {
            return;
        }
        Font font = Config.getAppTextFont();
        spinner.setFont(font);
        // The "#" pattern formats without grouping, so 1234 shows as 1234 rather than 1,234.
        // Setting a new editor replaces the old one, which is why the outline is cleared only
        // afterwards.
        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner, "#");
        JFormattedTextField tf = editor.getTextField();
        tf.setFont(font);
        // At least two columns, whatever the caller asks for.
        tf.setColumns(Math.max(2, editorColumns));
        tf.setHorizontalAlignment(SwingConstants.RIGHT);
        spinner.setEditor(editor);
        applyNeutralFlatLafSpinnerOutline(spinner);
        // The width is measured from the font. With a digit width of 8, 4 columns, a max advance
        // of 14 and 4 px insets on each side, the text part is 32 + 14 + 8 = 54 px. The height is
        // max(36, font height + insets + 8).
        FontMetrics fm = tf.getFontMetrics(font);
        int digitW = Math.max(fm.charWidth('0'), 8);
        // getMaxAdvance returns -1 when the font cannot say, and the digit width is used instead.
        int extra = fm.getMaxAdvance() > 0 ? fm.getMaxAdvance() : digitW;
        int textW = (digitW * tf.getColumns()) + extra;
        Insets fieldInsets = tf.getInsets();
        textW += fieldInsets.left + fieldInsets.right;
        int h = Math.max(36,
                fm.getHeight() + fieldInsets.top + fieldInsets.bottom + 8);
        // The arrow column is as wide as the spinner is tall, so the total width is the text width
        // plus the height plus 8; the example above gives 54 + 36 + 8 = 98 by 36.
        int arrowCol = h; // quadratischer Pfeilbereich
        Dimension size = new Dimension(textW + arrowCol + 8, h);
        spinner.setPreferredSize(size);
        spinner.setMinimumSize(size);
        spinner.setMaximumSize(size);
    }

    /**
     * JSpinner fuer Jahreszahlen ohne Tausendertrenner: nur Ziffern, rechtsbuendig, max. 4 Stellen.
     */
    public static void configureYearSpinnerNoGrouping(JSpinner spinner) {
        if (spinner == null) {
            return;
        }
        // Locale.ROOT fixes ASCII digits, and grouping is off, so 1234 is shown as 1234.
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.ROOT);
        nf.setGroupingUsed(false);
        nf.setMinimumIntegerDigits(1);
        nf.setMaximumIntegerDigits(4);
        NumberFormatter formatter = new NumberFormatter(nf);
        formatter.setValueClass(Integer.class);
        // Invalid keystrokes are refused as they are typed, and every valid edit commits at once,
        // so the spinner value follows typing without Enter.
        formatter.setAllowsInvalid(false);
        formatter.setCommitsOnValidEdit(true);
        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner);
        JFormattedTextField tf = editor.getTextField();
        tf.setFormatterFactory(new DefaultFormatterFactory(formatter));
        tf.setColumns(4);
        tf.setHorizontalAlignment(SwingConstants.RIGHT);
        // The formatter factory is replaced on the new editor's text field before the editor is
        // installed on the spinner.
        spinner.setEditor(editor);
        applyNeutralFlatLafSpinnerOutline(spinner);
    }

    /**
     * FlatLaf-Outline und Fokusrahmen eines RadioButtons entfernen.
     */
    public static void applyNeutralFlatLafRadioButton(JRadioButton radioButton) {
        if (radioButton == null) {
            return;
        }
        // Removes the focus rectangle and any error or warning outline from the radio button.
        radioButton.setFocusPainted(false);
        radioButton.putClientProperty("JComponent.outline", null);
    }

    /**
     * Checkbox ohne Fokusrahmen und Outline, transparent; Farben kommen aus dem FlatLaf-Theme.
     */
    public static void applyFlatLafThemedCheckBox(JCheckBox checkBox) {
        if (checkBox == null) {
            return;
        }
        // Removes focus painting and outline and makes the check box transparent so it takes the
        // parent's background.
        checkBox.setFocusPainted(false);
        checkBox.putClientProperty("JComponent.outline", null);
        checkBox.setOpaque(false);
    }

    /**
     * Spaltengewichte fuer die Produktionsuebersicht: Kunde breit, uebrige Spalten schmal.
     */
    public static Map<String, Double> produktionUebersichtColumnWeights() {
        // The keys must equal the table model's column names exactly. The weights sum to 7.35, so
        // the customer column gets 2.6 / 7.35, about 35%, of the flexible width. The map cannot be
        // modified.
        LinkedHashMap<String, Double> w = new LinkedHashMap<>();
        w.put("Kunde", 2.6);
        w.put("Rohstoff", 1.35);
        w.put("Filtration", 1.15);
        w.put("Verarbeitung", 1.25);
        w.put("Produktionsdatum", 1.0);
        return Collections.unmodifiableMap(w);
    }

    /** Journalmodus: schmale Spalten kompakt, Kunde hat den Rest. */
    public static Map<String, Double> journalColumnWeights() {
        // Sum 7.3: the customer column takes 4.2 / 7.3, about 58%, of the flexible width.
        LinkedHashMap<String, Double> w = new LinkedHashMap<>();
        w.put("Kunde", 4.2);
        w.put("Rohstoff", 1.0);
        w.put("Filtration", 1.0);
        w.put("Verarbeitung", 1.1);
        return Collections.unmodifiableMap(w);
    }

    /** Spaltengewichte fuer die Kundenverwaltung. */
    public static Map<String, Double> kundenVerwaltungColumnWeights() {
        // Sum 7.15: the name column gets about 25% of the flexible width and status about 13%.
        LinkedHashMap<String, Double> w = new LinkedHashMap<>();
        w.put("Name / Organisation", 1.8);
        w.put("Adresse", 1.6);
        w.put("Telefon", 1.1);
        w.put("E-Mail", 1.7);
        w.put("Status", 0.95);
        return Collections.unmodifiableMap(w);
    }

    /**
     * Verteilt die Breite des JScrollPane-Viewports proportional auf die gewichteten Spalten.
     * Spalten ohne Gewicht behalten ihre bevorzugte Breite; Mindestbreite je Spalte 40px.
     */
    public static void distributeTableViewportByColumnWeights(JTable table, JScrollPane scrollPane,
            Map<String, Double> weightsByModelColumnName) {
        // Null inputs and empty maps leave the table as it is.
        if (table == null || scrollPane == null || weightsByModelColumnName == null || weightsByModelColumnName.isEmpty()) {
            return;
        }
        TableColumnModel cm = table.getColumnModel();
        // Uses the extent width, or the viewport width if that is not yet known; before the first
        // layout both are 0 and nothing changes.
        int viewportW = scrollPane.getViewport().getExtentSize().width;
        if (viewportW <= 0) {
            viewportW = scrollPane.getViewport().getWidth();
        }
        if (viewportW <= 0) {
            return;
        }

        double weightSum = 0.0;
        int fixedSum = 0;
        double[] weights = new double[cm.getColumnCount()];
        for (int i = 0; i < cm.getColumnCount(); i++) {
            int modelIx = cm.getColumn(i).getModelIndex();
            String name = table.getModel().getColumnName(modelIx);
            Double w = weightsByModelColumnName.get(name);
            // Columns are iterated by view position, but weights are looked up by model column
            // name, so reordered columns keep their weights. Missing, zero or negative weights
            // mark a fixed column.
            double weight = w != null && w > 0 ? w : 0.0;
            weights[i] = weight;
            if (weight > 0) {
                weightSum += weight;
            } else {
                // Feste Spaltenbreite (z. B. Icons), nicht neu verteilen
                fixedSum += cm.getColumn(i).getPreferredWidth();
            }
        }
        // Without any weighted column there is nothing to distribute.
        if (weightSum <= 0) {
            return;
        }
        // Flexible space is the viewport width minus the preferred widths of the fixed columns.
        int remaining = viewportW - fixedSum;
        if (remaining <= 0) {
            // When fixed columns already fill the viewport, every weighted column drops to its
            // minimum, at least 40 px.
            for (int i = 0; i < cm.getColumnCount(); i++) {
                if (weights[i] <= 0) {
                    continue;
                }
                TableColumn col = cm.getColumn(i);
                int min = Math.max(col.getMinWidth(), 40);
                if (col.getPreferredWidth() != min || col.getWidth() != min) {
                    col.setPreferredWidth(min);
                    col.setWidth(min);
                }
            }
            return;
        }
        int assigned = 0;
        int lastFlexIx = -1;
        for (int i = 0; i < cm.getColumnCount(); i++) {
            if (weights[i] <= 0) {
                continue;
            }
            lastFlexIx = i;
            TableColumn col = cm.getColumn(i);
            int min = Math.max(col.getMinWidth(), 40);
            // Targets are rounded shares of the flexible space, raised to the column minimum, and
            // a column is touched only when its width actually differs.
            int target = (int) Math.round(remaining * (weights[i] / weightSum));
            target = Math.max(min, target);
            assigned += target;

            if (col.getPreferredWidth() != target || col.getWidth() != target) {
                col.setPreferredWidth(target);
                col.setWidth(target);
            }
        }
        // Rundungsdifferenz auf die letzte flexible Spalte verteilen, damit keine Luecke entsteht
        if (lastFlexIx >= 0 && assigned != remaining) {
            TableColumn last = cm.getColumn(lastFlexIx);
            // With three equal weights and 100 px, each column gets 33 and the last grows to 34.
            // If 40 px minimums push the total above the space, the last column shrinks, but never
            // below its own minimum.
            int adj = last.getPreferredWidth() + (remaining - assigned);
            adj = Math.max(Math.max(last.getMinWidth(), 40), adj);
            last.setPreferredWidth(adj);
            last.setWidth(adj);
        }
    }

    /**
     * Verteilt die Spaltenbreiten sofort und danach bei jeder Groessenaenderung des Viewports neu.
     */
    public static void bindTableColumnWeightsToViewport(JTable table, JScrollPane scrollPane,
            Map<String, Double> weightsByModelColumnName) {
        // Null arguments leave the table as it is.
        if (table == null || scrollPane == null || weightsByModelColumnName == null) {
            return;
        }
        // An empty map, or one whose only key is "", installs nothing.
        if (weightsByModelColumnName.isEmpty()
                || (weightsByModelColumnName.size() == 1 && weightsByModelColumnName.containsKey(""))) {
            return;
        }
        // Map.copyOf takes a snapshot, so later changes to the caller's map do not reach the
        // listener. It throws on null keys or values.
        java.util.Map<String, Double> weights = Map.copyOf(weightsByModelColumnName);
        distributeTableViewportByColumnWeights(table, scrollPane, weights);
        // Each call adds another listener, so binding the same scroll pane twice runs the
        // distribution twice per resize.
        scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                distributeTableViewportByColumnWeights(table, scrollPane, weights);
            }
        });
    }

    /**
     * Stellt sicher, dass die Komponente einen FlatLaf-Border besitzt, der
     * {@link com.formdev.flatlaf.ui.FlatStylingSupport.StyleableBorder} implementiert, damit
     * {@code FlatLaf.style} wirkt. Ist bereits ein StyleableBorder gesetzt, bleibt er unveraendert; sonst wird
     * fuer JComboBox ein {@link com.formdev.flatlaf.ui.FlatRoundBorder} und fuer Textfelder ein
     * {@link com.formdev.flatlaf.ui.FlatTextBorder} gesetzt. Andere Komponenten bleiben unveraendert.
     */
    public static void ensureFlatLafStyleableBorder(JComponent field) {
        if (field == null) {
            return;
        }
        // An existing styleable border is kept as it is, so custom FlatLaf borders survive.
        if (field.getBorder() instanceof FlatStylingSupport.StyleableBorder) {
            return;
        }
        // Only combo boxes and text fields get a new border; other component types keep theirs,
        // and FlatLaf.style may then have no visible effect.
        if (field instanceof JComboBox) {
            field.setBorder(new FlatRoundBorder());
        } else if (field instanceof JTextField || field instanceof JPasswordField || field instanceof JFormattedTextField) {
            field.setBorder(new FlatTextBorder());
        }
    }

    /**
     * Setzt einen FlatLaf-Stil-String (z. B. {@code "arc: 15"}) auf einer Komponente und sorgt bei Bedarf
     * fuer einen StyleableBorder, damit der Stil sichtbar wirkt.
     */
    public static void applyFlatLafComponentStyle(JComponent field, String style) {
        if (field == null || style == null || style.isBlank()) {
            return;
        }
        // The border is ensured first so border keys in the style, such as arc or borderColor,
        // take effect. Setting the property replaces any earlier style string completely.
        ensureFlatLafStyleableBorder(field);
        field.putClientProperty("FlatLaf.style", style);
    }

    /**
     * Einheitliche Filter-Kopfleiste mit Innenabstand
     * {@link #FILTER_BAR_PADDING_V}/{@link #FILTER_BAR_PADDING_H}.
     */
    public static JPanel createStandardFilterBarPanel(java.awt.Color background) {
        // A null background falls back to white; the panel uses BorderLayout with the standard
        // padding.
        JPanel filterPanel = new JPanel(new BorderLayout());
        filterPanel.setBackground(background != null ? background : Color.WHITE);
        filterPanel.setBorder(BorderFactory.createEmptyBorder(FILTER_BAR_PADDING_V, FILTER_BAR_PADDING_H,
                FILTER_BAR_PADDING_V, FILTER_BAR_PADDING_H));
        filterPanel.setOpaque(true);
        return filterPanel;
    }

    /**
     * Gesamt-Hoehe der Filter-Kopfleiste inklusive vertikalem Innenabstand.
     */
    public static int getStandardFilterBarTotalHeight() {
        // Fixed total of 58 px, made up of 10 px padding above and below plus 38 px of content.
        return 58;
    }

    /**
     * Setzt Min/Pref/Max der Filter-Kopfleiste auf die einheitliche Gesamt-Hoehe.
     */
    public static void lockStandardFilterBarHeight(JPanel filterPanel) {
        if (filterPanel == null) {
            return;
        }
        int h = getStandardFilterBarTotalHeight();
        // The preferred width of 0 and the unlimited maximum width let the bar stretch
        // horizontally only.
        filterPanel.setPreferredSize(new Dimension(0, h));
        filterPanel.setMinimumSize(new Dimension(0, h));
        filterPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
    }

    /** Quadratischer Icon-Button (36px) mit FlatLaf-Rand. */
    public static void applyAdminIconButtonStyle(JButton button) {
        if (button == null) {
            return;
        }
        // Square 36 px, matching the height of the filter-bar text buttons.
        int size = 36;
        Dimension dim = new Dimension(size, size);
        button.setPreferredSize(dim);
        button.setMinimumSize(dim);
        button.setMaximumSize(dim);
        button.setFocusPainted(false);
        button.setContentAreaFilled(true);
        // Non-opaque with the content area filled, so the FlatButtonBorder's rounded corners show
        // the parent behind them.
        button.setOpaque(false);
        button.setBackground(Color.WHITE);
        button.setBorderPainted(true);
        button.setBorder(new FlatButtonBorder());
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setRolloverEnabled(true);
    }

    /**
     * Einheitlicher SVG-Icon-Button fuer Filterleisten mit Standard-Icongroesse.
     */
    public static JButton createAdminIconButton(String tooltip, String svgPath) {
        return createAdminIconButton(tooltip, svgPath, ADMIN_ICON_BUTTON_ICON_PX);
    }

    public static JButton createAdminIconButton(String tooltip, String svgPath, int iconPx) {
        JButton btn = new JButton();
        // A non-positive size falls back to the default icon size.
        int px = iconPx > 0 ? iconPx : ADMIN_ICON_BUTTON_ICON_PX;
        applyAdminIconButtonSvg(btn, svgPath, px);
        // The text is cleared so only the icon is shown.
        btn.setText("");
        applyAdminIconButtonStyle(btn);
        // A blank tooltip sets none; otherwise it is turned into wrapped HTML.
        if (tooltip != null && !tooltip.isBlank()) {
            btn.setToolTipText(formatAdminIconButtonTooltip(tooltip));
            ToolTipManager.sharedInstance().registerComponent(btn);
        }
        return btn;
    }

    /** Setzt das SVG-Icon und eine getoente Variante fuer den deaktivierten Zustand. */
    public static void applyAdminIconButtonSvg(JButton button, String svgPath, int iconPx) {
        // Missing button or path leaves the button unchanged.
        if (button == null || svgPath == null || svgPath.isBlank()) {
            return;
        }
        int px = iconPx > 0 ? iconPx : ADMIN_ICON_BUTTON_ICON_PX;
        ImageIcon enabled = SvgLoader.loadSvgIcon(svgPath, px, px);
        // The disabled icon is the same SVG tinted with the disabled-text color. Each icon is set
        // only if it loaded, so a failed load keeps any icon already set.
        ImageIcon disabled = SvgLoader.loadSvgIconTinted(svgPath, px, px, DesignTokens.TEXT_DISABLED);
        if (enabled != null) {
            button.setIcon(enabled);
        }
        if (disabled != null) {
            button.setDisabledIcon(disabled);
        }
    }

    /** HTML-Tooltip mit escaptem Text und Zeilenumbruechen; null bei leerem Text. */
    public static String formatAdminIconButtonTooltip(String raw) {
        // Null or empty input returns null, which removes the tooltip.
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        // The ampersand is escaped first. Escaping it afterwards would turn the &lt; and &gt;
        // entities into &amp;lt; and &amp;gt;.
        String esc = raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Line breaks become <br> inside a 260 px wide body, e.g. "a<b\nc" renders as
        // "a&lt;b<br>c".
        return "<html><body style='width:260px;font-size:12px'>" + esc.replace("\n", "<br>") + "</body></html>";
    }

    /** Filterleisten-Icon-Button im gleichen Stil wie Admin-Icon-Buttons. */
    public static void applyFilterBarIconButtonStyle(JButton button) {
        // Shares the admin icon button style, so filter bars and admin pages use identical icon
        // buttons.
        applyAdminIconButtonStyle(button);
    }

    /** Textbutton in der Filterleiste: Admin-Standard, Hoehe wie Icon-Buttons. */
    public static void applyFilterBarTextButtonStyle(JButton button) {
        if (button == null) {
            return;
        }
        applyStandardAdminButtonStyle(button);
        int h = 36; // Hoehe = Icon-Button
        // Smaller vertical margins than the admin default so the text fits the 36 px height.
        button.setMargin(new Insets(2, 12, 2, 12));
        button.setPreferredSize(null);
        button.setMinimumSize(null);
        button.setMaximumSize(null);
        // Sizes are cleared first so the natural width is measured. The height is then pinned to
        // 36, with the minimum width freed to 0 and the maximum width unlimited.
        Dimension pref = button.getPreferredSize();
        Dimension size = new Dimension(Math.max(pref.width, 1), h);
        button.setPreferredSize(size);
        button.setMinimumSize(new Dimension(0, h));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
    }

    /** Seiten-Navigation in der Filterleiste: 44px breit, Hoehe wie Icon-Buttons. */
    public static void applyFilterBarPageNavButtonStyle(JButton button) {
        if (button == null) {
            return;
        }
        // Fixed 44x36 with no margin, so the arrow glyph has the whole button face.
        int h = 36;
        Dimension size = new Dimension(44, h);
        button.setPreferredSize(size);
        button.setMinimumSize(size);
        button.setMaximumSize(size);
        button.setMargin(new Insets(0, 0, 0, 0));
    }

    /** Einheitliches FlowLayout fuer Filterleisten. */
    public static FlowLayout createFilterBarFlowLayout(int align) {
        // No vertical gap, and baseline alignment is off so components are centered vertically
        // instead of lined up on text baselines.
        FlowLayout layout = new FlowLayout(align, FILTER_BAR_HGAP, 0);
        layout.setAlignOnBaseline(false);
        return layout;
    }

    /** Einheitliches JLabel fuer Filterleisten. */
    public static JLabel createFilterBarLabel(String text) {
        JLabel label = new JLabel(text != null ? text : "");
        label.setFont(Config.getAppTextFont());
        label.setForeground(Config.getAppTextColor());
        return label;
    }

    /**
     * Hoehe und Randfarben fuer Filter-Eingabefelder; die Farben werden ueber {@code FlatLaf.style} gesetzt.
     */
    public static void applyRoundedFilterFieldStyle(JComponent field) {
        if (field == null) {
            return;
        }
        // Control heights are delegated to ProduktionDialogLayout; this method adds only the
        // border colors.
        ProduktionDialogLayout.applyFilterBarControlHeights(field);
        java.awt.Color borderColor = UIManager.getColor("Button.borderColor");
        if (borderColor == null) {
            borderColor = UIManager.getColor("Component.borderColor");
        }
        if (borderColor == null) {
            borderColor = new java.awt.Color(200, 200, 200);
        }
        // The focused border color falls back to the normal border color, so focus then causes no
        // color change.
        java.awt.Color focusedBorderColor = UIManager.getColor("Button.focusedBorderColor");
        if (focusedBorderColor == null) {
            focusedBorderColor = borderColor;
        }
        // Colors are written as #RRGGBB with alpha masked off, e.g. ARGB 0xFFC8C8C8 becomes
        // "#C8C8C8".
        applyFlatLafComponentStyle(field,
                String.format(Locale.ROOT,
                        "borderColor: #%06X; focusedBorderColor: #%06X",
                        borderColor.getRGB() & 0xFFFFFF,
                        focusedBorderColor.getRGB() & 0xFFFFFF));
    }

    /**
     * Wendet {@link #applyRoundedFilterFieldStyle(JComponent)} auf mehrere Filterfelder an.
     */
    public static void applyRoundedFilterFieldStyle(JComponent... fields) {
        // A null array is ignored, and null elements are skipped by the single-field overload.
        if (fields == null) {
            return;
        }
        for (JComponent field : fields) {
            applyRoundedFilterFieldStyle(field);
        }
    }

    /**
     * Begrenzt den Dialog auf den nutzbaren Bildschirmbereich (ohne Taskleisten) und zentriert ihn dort.
     */
    public static void fitDialogToUsableScreen(JDialog dialog, int margin) {
        // The screen comes from the dialog's owner or the default device. The dialog is shrunk to
        // fit the usable area and then centered on that area, not on its owner.
        if (dialog == null) {
            return;
        }
        GraphicsConfiguration gc = graphicsConfigurationForDialog(dialog, null);
        fitDialogSizeToUsableScreen(dialog, margin, gc);
        Rectangle usable = usableScreenArea(gc, margin);
        centerDialogInRectangle(dialog, usable);
    }

    /** Liefert das Fenster der Komponente als Dialog-Parent, sonst die Komponente selbst. */
    public static Component dialogParent(Component c) {
        // Windows are returned as they are. Other components are replaced by their window, or
        // returned themselves when they have none. Null stays null, which JOptionPane treats as no
        // parent.
        if (c == null) {
            return null;
        }
        if (c instanceof Window) {
            return c;
        }
        Window w = SwingUtilities.getWindowAncestor(c);
        return w != null ? w : c;
    }

    /**
     * Begrenzt den Dialog auf den nutzbaren Bildschirmbereich und zentriert ihn relativ zum Fenster von relativeTo.
     */
    public static void fitAndCenterDialog(JDialog dialog, Component relativeTo, int margin) {
        // Same fitting as fitDialogToUsableScreen, but centered on the window of relativeTo.
        if (dialog == null) {
            return;
        }
        GraphicsConfiguration gc = graphicsConfigurationForDialog(dialog, relativeTo);
        fitDialogSizeToUsableScreen(dialog, margin, gc);
        centerDialogRelativeTo(dialog, relativeTo);
    }

    /**
     * Zentriert relativ zum Fenster von relativeTo.
     * Fallback auf den eigenen Besitzer, wenn kein Fenster ermittelbar ist.
     */
    public static void centerDialogRelativeTo(JDialog dialog, Component relativeTo) {
        if (dialog == null) {
            return;
        }
        // Uses the window ancestor of relativeTo, or relativeTo itself when it is a window without
        // one.
        Window target = null;
        if (relativeTo != null) {
            target = SwingUtilities.getWindowAncestor(relativeTo);
            if (target == null && relativeTo instanceof Window) {
                target = (Window) relativeTo;
            }
        }
        if (target == null) {
            target = dialog.getOwner();
        }
        // With neither a target nor an owner, setLocationRelativeTo(null) centers the dialog on
        // the screen.
        dialog.setLocationRelativeTo(target);
    }

    /**
     * Oeffnet den Druckdialog des PrinterJobs und zentriert ihn relativ zum besitzenden Programmfenster.
     */
    public static boolean showPrinterJobDialog(Component owner, PrinterJob job) {
        if (job == null) {
            return false;
        }
        // The owner's window is resolved before the dialog opens; the listener captures it for
        // repositioning.
        Window relativeTo = owner instanceof Window w
                ? w
                : owner != null ? SwingUtilities.getWindowAncestor(owner) : null;
        // An application-wide AWT listener sees every window event while the print dialog is open,
        // and acts only on WINDOW_OPENED events of windows that look like the JDK print dialog.
        AWTEventListener listener = event -> {
            if (!(event instanceof WindowEvent) || ((WindowEvent) event).getID() != WindowEvent.WINDOW_OPENED) {
                return;
            }
            Window opened = ((WindowEvent) event).getWindow();
            if (!isJdkPrintDialog(opened)) {
                return;
            }
            TaskbarIconManager.setAppIcon(opened);
            // Repositioning is deferred until after the open event so the dialog's own initial
            // placement does not override it. A dialog already closed by then is skipped.
            SwingUtilities.invokeLater(() -> {
                if (opened.isDisplayable()) {
                    opened.setLocationRelativeTo(relativeTo);
                }
            });
        };
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // Registered only for the duration of printDialog, which blocks until the user closes the
        // dialog, and removed in finally even if it throws.
        toolkit.addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
        try {
            return job.printDialog();
        } finally {
            toolkit.removeAWTEventListener(listener);
        }
    }

    /**
     * Recognises the print dialog by class name first, then by the exact trimmed title "Drucken"
     * or "Print"; any non-Dialog window is rejected.
     */
    private static boolean isJdkPrintDialog(Window window) {
        if (!(window instanceof Dialog)) {
            return false;
        }
        Dialog dialog = (Dialog) window;
        String className = dialog.getClass().getName();
        if (className.contains("ServiceDialog") || className.contains("PrintDialog")) {
            return true;
        }
        String title = dialog.getTitle();
        if (title == null) {
            return false;
        }
        String t = title.trim();
        return "Drucken".equals(t) || "Print".equals(t);
    }

    /**
     * Screen choice: the dialog's owner, then the window of relativeTo or relativeTo itself, then
     * the default screen device.
     */
    private static GraphicsConfiguration graphicsConfigurationForDialog(JDialog dialog, Component relativeTo) {
        Window window = dialog != null ? dialog.getOwner() : null;
        if (window == null && relativeTo != null) {
            window = SwingUtilities.getWindowAncestor(relativeTo);
            if (window == null && relativeTo instanceof Window) {
                window = (Window) relativeTo;
            }
        }
        if (window != null) {
            return window.getGraphicsConfiguration();
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    }

    private static Rectangle usableScreenArea(GraphicsConfiguration gc, int margin) {
        // Screen insets exclude taskbars. A 1920x1080 screen with a 40 px bottom bar and margin 20
        // gives x 20, y 20, width 1880 and height 1000. Each side is at least 100 px.
        Rectangle screenBounds = gc.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        return new Rectangle(
                screenBounds.x + insets.left + margin,
                screenBounds.y + insets.top + margin,
                Math.max(100, screenBounds.width - insets.left - insets.right - margin * 2),
                Math.max(100, screenBounds.height - insets.top - insets.bottom - margin * 2));
    }

    private static void fitDialogSizeToUsableScreen(JDialog dialog, int margin, GraphicsConfiguration gc) {
        Rectangle usable = usableScreenArea(gc, margin);

        // The dialog is only shrunk to the usable area, never enlarged.
        Dimension currentSize = dialog.getSize();
        int targetWidth = Math.min(currentSize.width, usable.width);
        int targetHeight = Math.min(currentSize.height, usable.height);

        // Mindestgroesse an den verfuegbaren Bildschirmbereich anpassen
        Dimension currentMin = dialog.getMinimumSize();
        // The minimum size is capped first because a window's setSize does not go below its
        // minimum size; otherwise the shrink would have no effect.
        if (currentMin != null) {
            int minWidth = Math.min(currentMin.width, usable.width);
            int minHeight = Math.min(currentMin.height, usable.height);
            dialog.setMinimumSize(new Dimension(minWidth, minHeight));
        }

        dialog.setSize(targetWidth, targetHeight);
    }

    /**
     * After fitting, the dialog is no larger than the area, so integer halving of the leftover
     * space centers it within the usable bounds.
     */
    private static void centerDialogInRectangle(JDialog dialog, Rectangle area) {
        Dimension size = dialog.getSize();
        int x = area.x + (area.width - size.width) / 2;
        int y = area.y + (area.height - size.height) / 2;
        dialog.setLocation(x, y);
    }

    /**
     * Prueft, ob die Verpackung (Ist) groesser als die Menge (Ist) ist.
     * Nur bei aktiver Verpackungseingabe; leere oder ungueltige Felder ergeben false.
     */
    public static boolean istVerpackungIstGroesserAlsMengeIst(String mengeText, String verpackungText, boolean verpackungEingabeAktiv) {
        // An inactive packaging input always gives false, whatever the texts contain.
        if (!verpackungEingabeAktiv) {
            return false;
        }
        try {
            String mt = mengeText == null ? "" : mengeText.trim();
            String vt = verpackungText == null ? "" : verpackungText.trim();
            if (mt.isEmpty() || vt.isEmpty()) {
                return false;
            }
            // Commas are read as decimal points: "10,5" and "11" compare as 11 > 10.5, giving
            // true. Equal values give false, and unparsable text gives false through the exception
            // handler.
            double m = Double.parseDouble(mt.replace(',', '.'));
            double v = Double.parseDouble(vt.replace(',', '.'));
            return v > m;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Warnhinweis, wenn Verpackung (Ist) &gt; Menge (Ist) in mindestens einer Zeile.
     *
     * @return {@code true}, wenn kein Konflikt besteht oder der Benutzer trotz Warnung speichern moechte
     */
    public static boolean bestaetigeSpeichernWennVerpackungGroesserAlsMenge(Component parent,
            boolean konfliktInMindestensEinerZeile) {
        // With no conflict, this returns true without showing a dialog.
        if (!konfliktInMindestensEinerZeile) {
            return true;
        }
        int choice = JOptionPane.showConfirmDialog(dialogParent(parent),
                "In mindestens einer Zeile ist die Verpackung (Ist) gr\u00f6sser als die Menge (Ist).\n\n"
                        + "Trotzdem speichern?",
                "Eingabe pr\u00fcfen",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Only an explicit yes saves; no, or closing the dialog, returns false.
        return choice == JOptionPane.YES_OPTION;
    }

}
