/*
 * Renders SVG resources to images with Batik and wraps them as Swing icons, either as
 * multi-resolution icons for scaled displays, as single-resolution icons or as icons tinted in one
 * colour. A resource is first looked up on the classpath in three path spellings, then as a file
 * under the working directory. Names not found are remembered and skipped on later calls.
 * loadSvgIcon supersamples, scales down to the base size, adds variants at fixed scale factors and
 * caches the result by path and size. The other loaders render again on each call.
 */
package util;

import core.GraphicsOptimizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * Optimierter SVG-Loader mit:
 * - Multi-Resolution Support fuer bessere Retina-Darstellung
 * - Korrekte HiDPI-Rendering
 */
public class SvgLoader {
    private static final LogManager logger = LogManager.getInstance();

    // Cache: Schluessel = "path_WxH_mres_ss"
    private static final Map<String, ImageIcon> iconCache = new ConcurrentHashMap<>();
    /**
     * Holds resource names that were not found. They are checked before each load, so a missing
     * name logs one warning and then returns null at once. clearCache does not empty this set.
     */
    private static final Set<String> missingResources = ConcurrentHashMap.newKeySet();
    
    /**
     * Laedt eine SVG-Datei als BufferedImage; Fehler werden geloggt.
     */
    public static BufferedImage loadSvg(String resource, int baseWidth, int baseHeight) {
        // loadSvgRaw already catches render errors itself. This catch handles what escapes it,
        // e.g. the exception a ConcurrentHashMap key set throws when the resource name is null.
        try {
            return loadSvgRaw(resource, baseWidth, baseHeight);
        } catch (Exception e) {
            logger.logWarning("Fehler beim Laden der SVG " + resource + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * width and height are passed to Batik as target pixel size hints. The result is null when the
     * resource is missing or cannot be rendered.
     */
    public static BufferedImage loadSvgRaw(String resource, int width, int height) {
        if (missingResources.contains(resource)) {
            return null;
        }

        InputStream is = getSvgInputStream(resource);

        if (is == null) {
            // add returns true only for the call that first records the name, so concurrent misses
            // log a single warning.
            if (missingResources.add(resource)) {
                logger.logWarning("SVG-Ressource nicht gefunden: " + resource);
            }
            return null;
        }

        try (InputStream stream = is) {
            TranscoderInput input = new TranscoderInput(stream);
            BufferedImageTranscoder transcoder = new BufferedImageTranscoder();
            transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, (float) width);
            transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, (float) height);

            // The output is null because the nested transcoder keeps the rendered image in a field
            // instead of writing it out. A fresh transcoder per call keeps images from different
            // calls apart.
            transcoder.transcode(input, null);
            return transcoder.getBufferedImage();
        } catch (Exception e) {
            logger.logWarning("Fehler beim Rendern der SVG " + resource + ": " + e.getMessage());
            return null;
        }
	}

	/**
	 * Returns the first stream found. For "icons/a.svg" the lookups are: relative to this class's
	 * package, then "/icons/a.svg" from the classpath root, then "icons/a.svg" through the class
	 * loader, then the file system fallback.
	 */
	private static InputStream getSvgInputStream(String resource) {
		// 1. Versuche zuerst relativ zur Klasse
		InputStream is = SvgLoader.class.getResourceAsStream(resource);

		// 2. Wenn nicht gefunden: Versuche mit umgekehrtem fuehrendem /
		if (is == null) {
			String altPath = resource.startsWith("/") ? resource.substring(1) : "/" + resource;
			is = SvgLoader.class.getResourceAsStream(altPath);
		}

		// 3. Wenn noch nicht gefunden: Versuche ohne / als Classpath-Resource
		if (is == null) {
			String resourcePath = resource.startsWith("/") ? resource.substring(1) : resource;
			is = SvgLoader.class.getClassLoader().getResourceAsStream(resourcePath);
		}

		if (is == null) {
			is = tryOpenSvgFromProjectSource(resource);
		}

		return is;
	}

	/**
	 * Fallback: SVG aus dem Projektverzeichnis lesen (src/, Arbeitsverzeichnis, target/classes).
	 */
	private static InputStream tryOpenSvgFromProjectSource(String resource) {
		if (resource == null || resource.isBlank()) return null;
		String rel = resource.startsWith("/") ? resource.substring(1) : resource;
		// The working directory defaults to "." when user.dir is unset. Candidates are tried in
		// order, src first, and the first regular file that opens wins. Open failures are logged
		// at debug level and the next candidate is tried.
		Path userDir = Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
		Path[] candidates = new Path[] {
				userDir.resolve("src").resolve(rel),
				userDir.resolve(rel),
				userDir.resolve("target").resolve("classes").resolve(rel)
		};
		for (Path p : candidates) {
			try {
				if (!Files.isRegularFile(p)) continue;
				return Files.newInputStream(p);
			} catch (Exception ex) {
				logger.logDebug("SVG Datei-Fallback fehlgeschlagen für " + p + ": " + ex.getMessage());
			}
		}
		return null;
	}
    
    /**
     * Groesserer Wert aus Bildschirmaufloesung (Toolkit) und GraphicsOptimizer-Skalierung, mindestens 1.0.
     */
    public static double getOsDpiScale() {
        double scale = 1.0;
        try {
            // For example, a 144 dpi screen gives 144 / 96 = 1.5. Exceptions from either source,
            // such as in a headless environment, are ignored and leave the previous value in
            // place.
            scale = Math.max(scale, Toolkit.getDefaultToolkit().getScreenResolution() / 96.0);
        } catch (Exception ignored) {}
        try {
            scale = Math.max(scale, GraphicsOptimizer.getDefaultScale());
        } catch (Exception ignored) {}
        return Math.max(1.0, scale);
    }

    /** Hochqualitatives Skalieren nach dem Supersampling-Render. */
    private static BufferedImage downscaleHighQuality(BufferedImage source, int targetW, int targetH) {
        // Returns the source object itself when there is nothing to scale, so the caller may get
        // back the same image instance it passed in.
        if (source == null || targetW <= 0 || targetH <= 0) return source;
        if (source.getWidth() == targetW && source.getHeight() == targetH) return source;

        // An ARGB target keeps transparent regions; bicubic interpolation smooths the reduction
        // from the supersampled render.
        BufferedImage out = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = out.createGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.drawImage(source, 0, 0, targetW, targetH, null);
        } finally {
            g2.dispose();
        }
        return out;
    }

    /**
     * Laedt eine SVG-Datei als scharfe OS-skalierte Multi-Resolution-ImageIcon.
     */
    public static ImageIcon loadSvgIcon(String resource, int width, int height) {
        // The key holds only path and size, not the display scale, so a cached icon is kept after
        // a scale change until clearCache is called.
        String cacheKey = resource + "_" + width + "x" + height + "_mres_ss";

        ImageIcon cached = iconCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        double osScale = getOsDpiScale();
        // Renders at no less than twice the size. For a 16x16 icon at OS scale 1.5, the
        // supersample factor is 2.0, so 32x32 is rendered and then reduced to the 16x16 base
        // image.
        double supersample = Math.max(2.0, osScale);
        int ssW = (int) Math.ceil(width * supersample);
        int ssH = (int) Math.ceil(height * supersample);
        BufferedImage hiBase = loadSvgRaw(resource, ssW, ssH);

        if (hiBase == null) {
            return null;
        }
        BufferedImage baseImage = downscaleHighQuality(hiBase, width, height);

        List<BufferedImage> variants = new ArrayList<>();
        // Basisgroesse als erste Variante
        variants.add(baseImage);

        // Variant sizes are rounded up, e.g. a 16-pixel icon at 1.25 gives 20 pixels. Variants
        // that fail to render are left out.
        double[] scales = {1.25, 1.5, 1.75, 2.0, 2.25, 2.5, 2.75, 3.0};
        for (double s : scales) {
            int sw = (int) Math.ceil(width * s);
            int sh = (int) Math.ceil(height * s);

            BufferedImage variant = null;
            // When the supersample factor equals one of the scales, e.g. 2.0, the supersampled
            // render already has that size and is reused instead of rendered again.
            if (Math.abs(s - supersample) < 0.01) {
                variant = hiBase;
            } else {
                variant = loadSvgRaw(resource, sw, sh);
            }
            if (variant != null) variants.add(variant);
        }

        ImageIcon icon;
        // With no usable variant beyond the base image, a plain single-resolution icon is
        // returned.
        if (variants.size() > 1) {
            BaseMultiResolutionImage multiRes =
                new BaseMultiResolutionImage(variants.toArray(new BufferedImage[0]));
            icon = new ImageIcon(multiRes);
        } else {
            icon = new ImageIcon(baseImage);
        }

        // Two threads missing the cache together both render the icon, and the later put replaces
        // the earlier entry.
        iconCache.put(cacheKey, icon);
        return icon;
    }
    
    public static ImageIcon loadSvgIcon(String resource, int size) {
        return loadSvgIcon(resource, size, size);
    }

    /**
     * Eingefaerbtes Icon in einer einzigen Aufloesung: sichtbare Pixel erhalten die Farbe, Alpha bleibt erhalten.
     */
    public static ImageIcon loadSvgIconTinted(String resource, int width, int height, Color color) {
        // Renders at exactly the requested size, without supersampling or caching. A null colour
        // returns the untinted icon.
        BufferedImage src = loadSvgRaw(resource, width, height);
        if (src == null || color == null) {
            return src != null ? new ImageIcon(src) : null;
        }
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // The colour's own alpha is dropped and each pixel keeps its source alpha. For example,
        // red over a pixel with alpha 128 gives 0x80FF0000, while fully transparent pixels stay
        // zero.
        int rgb = color.getRGB() & 0x00FFFFFF;
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                int a = (src.getRGB(xx, yy) >>> 24) & 0xFF;
                if (a == 0) continue;
                out.setRGB(xx, yy, (a << 24) | rgb);
            }
        }
        return new ImageIcon(out);
    }

    public static ImageIcon loadSvgIconTinted(String resource, int size, Color color) {
        return loadSvgIconTinted(resource, size, size, color);
    }

    /**
     * Renders at the exact size without supersampling, variants or caching.
     */
    public static ImageIcon loadSvgIconSingle(String resource, int width, int height) {
        BufferedImage bi = loadSvgRaw(resource, width, height);
        return bi != null ? new ImageIcon(bi) : null;
    }

    public static ImageIcon loadSvgIconSingle(String resource, int size) {
        return loadSvgIconSingle(resource, size, size);
    }

    /**
     * Empties only the icon cache; remembered missing resources stay.
     */
    public static void clearCache() {
        iconCache.clear();
        logger.logDebug("SVG-Icon-Cache geleert");
    }

    public static int getCacheSize() {
        return iconCache.size();
    }
    
    public static double getCurrentDPIScale(Component component) {
        return GraphicsOptimizer.getScaleForComponent(component);
    }

    public static double getCurrentDPIScale() {
        return GraphicsOptimizer.getDefaultScale();
    }
    
    /**
     * createImage returns ARGB images, so SVG areas without a fill stay transparent.
     * getBufferedImage is null until a transcode has finished.
     */
    private static class BufferedImageTranscoder extends ImageTranscoder {
        private BufferedImage image;
        
        @Override
        public BufferedImage createImage(int width, int height) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        
        @Override
        public void writeImage(BufferedImage img, TranscoderOutput output) {
            this.image = img;
        }
        
        public BufferedImage getBufferedImage() {
            return image;
        }
    }
}
