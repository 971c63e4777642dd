package util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Image-Cache mit automatischer Skalierung
 * 
 * Features:
 * - Cache für Bilder mit Größenlimit und Ablaufzeit
 * - Automatische 406x100 Skalierung für Kundenlogos
 * - Thread-sichere Implementierung
 * - Statistiken
 */
public class ImageCache {
    
    /**
     * Cache-Eintrag für ein Bild
     */
    private static class CachedImage {
        private final BufferedImage image;
        /**
         * The timestamp is set once, when the entry is stored. Expiry counts from storage, and a
         * cache hit does not extend it.
         */
        private final long timestamp;
        private final long size;
        private final String path;
        
        public CachedImage(BufferedImage image, String path) {
            this.image = image;
            this.path = path;
            this.timestamp = System.currentTimeMillis();
            this.size = calculateSize(image);
        }
        
        /**
         * The long cast keeps the product in long. For example, 406x100 gives 162,400 bytes. The
         * estimate assumes 4 bytes per pixel whatever the image type.
         */
        private long calculateSize(BufferedImage img) {
            if (img == null) return 0;
            // Ungefähre Speichergröße in Bytes
            return (long) img.getWidth() * img.getHeight() * 4; // ARGB = 4 Bytes pro Pixel
        }
        
        /**
         * 30 * 60 * 1000 = 1,800,000 ms.
         */
        public boolean isExpired() {
            // 30 Minuten Ablaufzeit
            return System.currentTimeMillis() - timestamp > 30 * 60 * 1000;
        }
        
        public BufferedImage getImage() {
            return image;
        }
        
        public long getSize() {
            return size;
        }
        
        public String getPath() {
            return path;
        }
    }
    
    // Thread-sicher
    private static final ConcurrentMap<String, CachedImage> cache = new ConcurrentHashMap<>();
    /**
     * Both getImage overloads count toward these; isCached does not. clearCache resets them.
     */
    private static final AtomicLong cacheHits = new AtomicLong(0);
    private static final AtomicLong cacheMisses = new AtomicLong(0);
    
    // Größenlimits
    private static final long MAX_CACHE_SIZE = 50 * 1024 * 1024; // 50 MB
    private static final long MAX_AGE_MS = 30 * 60 * 1000; // 30 Minuten
    
    /**
     * Lädt ein Bild mit Caching
     */
    public static BufferedImage getImage(String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        
        // The canonical form lets different spellings of the same file share one entry. Relative
        // paths resolve against the working directory.
        String normalizedPath = normalizePath(path);
        
        // Prüfe Cache
        CachedImage cached = cache.get(normalizedPath);
        if (cached != null && !cached.isExpired()) {
            cacheHits.incrementAndGet();
            return cached.getImage();
        }
        
        cacheMisses.incrementAndGet();
        
        // Lade Bild vom Disk
        BufferedImage image = loadImageFromDisk(path);
        if (image != null) {
            // Speichere im Cache
            cache.put(normalizedPath, new CachedImage(image, normalizedPath));
            cleanupCache();
        }
        
        return image;
    }
    
    /**
     * Lädt ein Bild mit automatischer Skalierung
     */
    public static BufferedImage getImage(String path, int width, int height) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        
        // The key is the normalized path plus the size, such as "..._406x100". Each size of a file
        // is therefore its own entry, separate from the unscaled entry for the same path.
        String cacheKey = normalizePath(path) + "_" + width + "x" + height;
        
        // Prüfe Cache für skaliertes Bild
        CachedImage cached = cache.get(cacheKey);
        if (cached != null && !cached.isExpired()) {
            cacheHits.incrementAndGet();
            return cached.getImage();
        }
        
        cacheMisses.incrementAndGet();
        
        // Lade Originalbild
        // The original is read straight from disk and is not cached. Only the scaled copy is
        // stored.
        BufferedImage originalImage = loadImageFromDisk(path);
        
        if (originalImage != null) {
            // Skaliere auf gewünschte Größe
            BufferedImage scaledImage = scaleImage(originalImage, width, height);
            if (scaledImage != null) {
                cache.put(cacheKey, new CachedImage(scaledImage, cacheKey));
                cleanupCache();
            }
            return scaledImage;
        }
        
        return null;
    }
    
    /**
     * Lädt ein Bild als hochauflösendes skaliertes Icon für scharfe Darstellung
     * 
     * @param path Pfad zum Bild
     * @param width Zielbreite
     * @param height Zielhöhe
     * @return hochauflösendes skaliertes Icon oder null
     */
    public static Icon getIcon(String path, int width, int height) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        
        // Uses the cached unscaled image. Width and height go only to the icon factory, so no
        // sized entry is created.
        BufferedImage original = getImage(path);
        if (original != null) {
            return UIUtils.createMultiResolutionRasterIcon(original, width, height);
        }
        
        return null;
    }
    
    /**
     * Lädt ein Bild mit automatischer 406x100 Skalierung für Kundenlogos
     */
    public static BufferedImage getKundenLogo(String path) {
        return getImage(path, 406, 100);
    }
    
    /**
     * Lädt ein Icon mit automatischer 406x100 Skalierung für Kundenlogos
     */
    public static Icon getKundenLogoIcon(String path) {
        return getIcon(path, 406, 100);
    }
    
    /**
     * Lädt ein Bild mit automatischer 200x50 Skalierung für Hauptlogos
     */
    public static BufferedImage getHauptLogo(String path) {
        return getImage(path, 200, 50);
    }
    
    /**
     * Lädt ein Icon mit automatischer 200x50 Skalierung für Hauptlogos
     */
    public static Icon getHauptLogoIcon(String path) {
        return getIcon(path, 200, 50);
    }
    
    /**
     * Lädt ein Icon mit automatischer 16x16 Skalierung für Standard-Icons
     */
    public static Icon getStandardIcon(String path) {
        return getIcon(path, 16, 16);
    }
    
    /**
     * Lädt ein Icon mit automatischer 32x32 Skalierung für größere Icons
     */
    public static Icon getKleinesIcon(String path) {
        return getIcon(path, 32, 32);
    }
    
    /**
     * Lädt ein Icon mit automatischer 64x64 Skalierung für Hauptfunktionen
     */
    public static Icon getGrossesIcon(String path) {
        return getIcon(path, 64, 64);
    }
    
    /**
     * Lädt ein Bild vom Disk
     */
    private static BufferedImage loadImageFromDisk(String path) {
        // 1. Versuche aus Ressourcen zu laden (für JAR-Dateien)
        try {
            String resourcePath = path;
            // ClassLoader resource names take no leading slash.
            if (resourcePath.startsWith("/")) {
                resourcePath = resourcePath.substring(1); // Entferne führenden Slash für Ressourcen
            }
            
            URL resourceUrl = ImageCache.class.getClassLoader().getResource(resourcePath);
            // A found resource ends the lookup even if ImageIO.read returns null. Only exceptions
            // fall through to the file system.
            if (resourceUrl != null) {
                return ImageIO.read(resourceUrl);
            }
        } catch (Exception e) {
            // Ignoriere Fehler, versuche vom Dateisystem zu laden
        }
        
        // 2. Versuche vom Dateisystem zu laden
        try {
            // A missing file is reported on stderr and gives null instead of an exception.
            File file = new File(path);
            if (!file.exists()) {
                System.err.println("Bild nicht gefunden: " + path);
                return null;
            }
            
            return ImageIO.read(file);
        } catch (IOException e) {
            System.err.println("Fehler beim Laden des Bildes " + path + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Skaliert ein Bild
     */
    private static BufferedImage scaleImage(BufferedImage original, int width, int height) {
        if (original == null) return null;
        
        // Einheitliche Größe - keine DPI-spezifischen Skalierungen
        int w = width;
        int h = height;
        
        // Erstelle neues Bild mit der exakten Zielgröße
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        
        Graphics2D g2d = scaled.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        g2d.drawImage(original, 0, 0, w, h, null);
        g2d.dispose();
        
        return scaled;
    }
    
    /**
     * Normalisiert den Pfad für Konsistenz
     */
    private static String normalizePath(String path) {
        if (path == null) return null;
        
        try {
            File file = new File(path);
            return file.getCanonicalPath();
        } catch (IOException e) {
            return path.replace("\\", "/");
        }
    }
    
    /**
     * Bereinigt den Cache bei Größenüberschreitung
     */
    private static void cleanupCache() {
        // Runs after every insert. Nothing is evicted while the estimated total stays at or below
        // 50 MB (52,428,800 bytes).
        long currentSize = getCurrentCacheSize();
        
        if (currentSize > MAX_CACHE_SIZE) {
            // Entferne abgelaufene Einträge
            cache.entrySet().removeIf(entry -> entry.getValue().isExpired());
            
            // Wenn immer noch zu groß, entferne älteste Einträge
            currentSize = getCurrentCacheSize();
            if (currentSize > MAX_CACHE_SIZE) {
                // If the cache is still over the limit, the oldest half by store time is removed,
                // using integer division: 9 entries lose 4, and a single entry is never removed.
                cache.entrySet().stream()
                    .sorted((e1, e2) -> Long.compare(e1.getValue().timestamp, e2.getValue().timestamp))
                    .limit(cache.size() / 2) // Entferne älteste 50%
                    .forEach(entry -> cache.remove(entry.getKey()));
            }
        }
    }
    
    /**
     * Berechnet die aktuelle Cache-Größe
     */
    private static long getCurrentCacheSize() {
        return cache.values().stream()
            .mapToLong(CachedImage::getSize)
            .sum();
    }
    
    /**
     * Löscht den Cache
     */
    public static void clearCache() {
        cache.clear();
        cacheHits.set(0);
        cacheMisses.set(0);
    }
    
    /**
     * Entfernt ein spezifisches Bild aus dem Cache
     */
    public static void removeFromCache(String path) {
        if (path != null) {
            // Only the unscaled entry is removed. Sized entries keyed with "_WxH" stay in the
            // cache.
            String normalizedPath = normalizePath(path);
            cache.remove(normalizedPath);
        }
    }
    
    /**
     * Gibt Cache-Statistiken zurück
     */
    public static String getCacheStats() {
        long hits = cacheHits.get();
        long misses = cacheMisses.get();
        long total = hits + misses;
        // The total > 0 check avoids 0/0. For example, 3 hits and 1 miss give 75.0.
        double hitRate = total > 0 ? (double) hits / total * 100 : 0;
        
        return String.format(
            "Cache-Statistiken:\n" +
            "Einträge: %d\n" +
            "Grösse: %.2f MB\n" +
            "Hits: %d\n" +
            "Misses: %d\n" +
            "Hit-Rate: %.1f%%",
            cache.size(),
            getCurrentCacheSize() / 1024.0 / 1024.0,
            hits,
            misses,
            hitRate
        );
    }
    
    /**
     * Gibt alle gecachten Pfade zurück
     */
    public static Set<String> getCachedPaths() {
        // Returns the live key view of the map, not a copy. Removing a key from it removes the
        // cache entry, and later changes show through.
        return cache.keySet();
    }
    
    /**
     * Prüft ob ein Bild im Cache ist
     */
    public static boolean isCached(String path) {
        if (path == null) return false;
        
        String normalizedPath = normalizePath(path);
        CachedImage cached = cache.get(normalizedPath);
        return cached != null && !cached.isExpired();
    }
    
    /**
     * Asynchrones Laden von Bildern
     */
    public static void loadImageAsync(String path, Consumer<BufferedImage> onSuccess, Consumer<Exception> onError) {
        // Starts one new thread per call, and both callbacks run on the Swing event thread. A null
        // result, including one from a null or blank path, reaches onError as an IOException.
        new Thread(() -> {
            try {
                BufferedImage image = getImage(path);
                if (image != null) {
                    SwingUtilities.invokeLater(() -> onSuccess.accept(image));
                } else {
                    SwingUtilities.invokeLater(() -> onError.accept(new IOException("Bild konnte nicht geladen werden")));
                }
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> onError.accept(e));
            }
        }).start();
    }
    
    /**
     * Asynchrones Laden von Bildern mit Skalierung
     */
    public static void loadImageAsync(String path, int width, int height, Consumer<BufferedImage> onSuccess, Consumer<Exception> onError) {
        // Same as the unscaled variant. Failures in scaling, such as a size of zero, reach
        // onError.
        new Thread(() -> {
            try {
                BufferedImage image = getImage(path, width, height);
                if (image != null) {
                    SwingUtilities.invokeLater(() -> onSuccess.accept(image));
                } else {
                    SwingUtilities.invokeLater(() -> onError.accept(new IOException("Bild konnte nicht geladen werden")));
                }
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> onError.accept(e));
            }
        }).start();
    }
}
