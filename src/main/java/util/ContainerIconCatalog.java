package util;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Verwaltet die verfügbaren SVG-Pfade für Produktart-Container-Icons: neue Dateien im Icon-Ordner
 * erscheinen automatisch in der Auswahl und im Editor.
 */
public final class ContainerIconCatalog {
    /**
     * Every catalog entry is this prefix followed by a bare file name. normalizePath and all
     * discovery methods rely on its leading and trailing slash.
     */
    public static final String CONTAINER_ICON_DIR = "/rsc/Icon/svg/container/";
    public static final String DEFAULT_PRODUKTART_ICON = CONTAINER_ICON_DIR + "apple-crate.svg";
    /** Standard für Filtrations-Icons */
    public static final String DEFAULT_FILTRATION_ICON = CONTAINER_ICON_DIR + "filter.svg";

    /** Standard für Verarbeitungs-Icons */
    public static final String DEFAULT_VERARBEITUNG_ICON = CONTAINER_ICON_DIR + "clock-five.svg";

    public static final String DEFAULT_VERPACKUNG_ICON = CONTAINER_ICON_DIR + "boxes.svg";

    public static final String DEFAULT_GEBINDE_ICON = CONTAINER_ICON_DIR + "box-open.svg";

    /**
     * Computed during class initialization, so the directories, classpath and jars are scanned
     * once per class loader. The list is then shared by all callers. List.copyOf in
     * discoverIconPaths makes it unmodifiable.
     */
    private static final List<String> ICON_PATHS = discoverIconPaths();

    private ContainerIconCatalog() {}

    /**
     * Returns the shared unmodifiable list itself, so any attempt to add or remove entries throws
     * UnsupportedOperationException.
     */
    public static List<String> getAllIconPaths() {
        return ICON_PATHS;
    }

    /**
     * Membership is checked after normalization and is case-sensitive. If filter.svg was
     * discovered, then "filter.svg", "rsc/Icon/svg/container/filter.svg" and "\\other\\filter.svg"
     * all normalize to "/rsc/Icon/svg/container/filter.svg" and match.
     */
    public static boolean isValidIconPath(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }
        String normalized = normalizePath(path);
        return ICON_PATHS.contains(normalized);
    }

    /**
     * Absoluter Ressourcenpfad (führt mit / und liegt unter rsc/Icon/svg/container/).
     */
    public static String normalizePath(String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        // Trims the input and converts backslashes to slashes so Windows-style stored paths map
        // the same way. For example, " icons\\pear.svg " becomes "icons/pear.svg" here and
        // "/icons/pear.svg" after the slash check.
        String p = path.trim().replace('\\', '/');
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        // A path outside the icon directory keeps only its last segment, so "/icons/pear.svg"
        // becomes "/rsc/Icon/svg/container/pear.svg". A path already under the directory,
        // including a subfolder path, is returned unchanged. Nothing here checks that the file
        // exists.
        if (!p.startsWith(CONTAINER_ICON_DIR)) {
            // Dateiname oder abweichender Pfad → zuordnen
            String fileName = p.contains("/") ? p.substring(p.lastIndexOf('/') + 1) : p;
            p = CONTAINER_ICON_DIR + fileName;
        }
        return p;
    }

    public static String getFallbackIconPath() {
        // Returns the first catalog entry. That is the alphabetically first discovered SVG when a
        // directory or the classpath yielded files, or "citrus.svg" when the built-in list was
        // used.
        return ICON_PATHS.isEmpty() ? CONTAINER_ICON_DIR + "cube.svg" : ICON_PATHS.get(0);
    }

    public static String getDefaultProduktartIconPath() {
        return DEFAULT_PRODUKTART_ICON;
    }

    /**
     * A null or blank path goes straight to the default. Otherwise the normalized path is kept
     * only if SvgLoader.loadSvgIcon returns non-null at 16×16. So a loadable file missing from the
     * catalog is still accepted, while a catalog entry whose SVG fails to load yields the default.
     * The four resolve methods below follow the same steps and differ only in their default.
     */
    public static String resolveProduktartIcon(String storedPath) {
        if (storedPath != null && !storedPath.isBlank()) {
            String normalized = normalizePath(storedPath);
            if (SvgLoader.loadSvgIcon(normalized, 16, 16) != null) {
                return normalized;
            }
        }
        return DEFAULT_PRODUKTART_ICON;
    }

    /**
     * Standard-Pfad für Filtrations-Icons
     */
    public static String getDefaultFiltrationIconPath() {
        return DEFAULT_FILTRATION_ICON;
    }
    /**
     * Löst Filtrations-Icon auf: normalisiert und prüft, ob SVG lesbar ist
     */
    public static String resolveFiltrationIcon(String storedPath) {
        if (storedPath != null && !storedPath.isBlank()) {
            String normalized = normalizePath(storedPath);
            // The loaded icon serves only as an existence and readability check. It is discarded,
            // and only the normalized path is returned.
            if (SvgLoader.loadSvgIcon(normalized, 16, 16) != null) {
                return normalized;
            }
        }
        return DEFAULT_FILTRATION_ICON;
    }

    /**
     * Standard-Pfad für Verarbeitungs-Icons
     */
    public static String getDefaultVerarbeitungIconPath() {
        return DEFAULT_VERARBEITUNG_ICON;
    }
    
    /**
     * Löst Verarbeitungs-Icon auf: normalisiert und prüft, ob SVG lesbar ist
     */
    public static String resolveVerarbeitungIcon(String storedPath) {
        if (storedPath != null && !storedPath.isBlank()) {
            String normalized = normalizePath(storedPath);
            if (SvgLoader.loadSvgIcon(normalized, 16, 16) != null) {
                return normalized;
            }
        }
        return DEFAULT_VERARBEITUNG_ICON;
    }

    /**
     * Standard-Pfad für Verpackungs-Icons
     */
    public static String getDefaultVerpackungIconPath() {
        return DEFAULT_VERPACKUNG_ICON;
    }
    
    /**
     * Löst Verpackungs-Icon auf: normalisiert und prüft, ob SVG lesbar ist
     */
    public static String resolveVerpackungIcon(String storedPath) {
        if (storedPath != null && !storedPath.isBlank()) {
            String normalized = normalizePath(storedPath);
            if (SvgLoader.loadSvgIcon(normalized, 16, 16) != null) {
                return normalized;
            }
        }
        return DEFAULT_VERPACKUNG_ICON;
    }
    
    /**
     * Standard-Pfad für Gebinde-Icons
     */
    public static String getDefaultGebindeIconPath() {
        return DEFAULT_GEBINDE_ICON;
    }
    
    /**
     * Löst Gebinde-Icon auf: normalisiert und prüft, ob SVG lesbar ist
     */
    public static String resolveGebindeIcon(String storedPath) {
        if (storedPath != null && !storedPath.isBlank()) {
            String normalized = normalizePath(storedPath);
            if (SvgLoader.loadSvgIcon(normalized, 16, 16) != null) {
                return normalized;
            }
        }
        return DEFAULT_GEBINDE_ICON;
    }

    /**
     * Sources are tried in order and never merged. If a directory holds at least one SVG, icons
     * that exist only inside a jar are not listed.
     */
    private static List<String> discoverIconPaths() {
        List<String> fromFs = discoverFromFileSystem();
        if (!fromFs.isEmpty()) {
            return List.copyOf(fromFs);
        }
        List<String> fromJar = discoverFromClasspathJar();
        if (!fromJar.isEmpty()) {
            return List.copyOf(fromJar);
        }
        return List.copyOf(defaultIconList());
    }

    /**
     * Candidate directories are scanned in order, and the scan stops at the first one that yields
     * SVGs. Files match by a case-insensitive ".svg" suffix, are sorted by full resource path, and
     * an IOException while listing skips that directory silently.
     */
    private static List<String> discoverFromFileSystem() {
        List<String> paths = new ArrayList<>();
        for (Path dir : candidateDirectories()) {
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> stream = Files.list(dir)) {
                stream.filter(
                                p ->
                                        p.getFileName().toString()
                                                .toLowerCase()
                                                .endsWith(".svg"))
                        .map(p -> CONTAINER_ICON_DIR + p.getFileName().toString())
                        .sorted()
                        .forEach(paths::add);
            } catch (IOException ignored) {
            }
            // Breaks only on a non-empty result, so an empty or SVG-less directory falls through
            // to the next candidate.
            if (!paths.isEmpty()) {
                break;
            }
        }
        return paths;
    }

    /**
     * The order is <user.dir>/src/rsc/..., then <user.dir>/rsc/..., then the class resource
     * folder. The resource folder is added only when its URL uses the file protocol, for example
     * unpacked classes. Any failure converting the URL just leaves it out.
     */
    private static List<Path> candidateDirectories() {
        List<Path> dirs = new ArrayList<>();
        String userDir = System.getProperty("user.dir");
        if (userDir != null) {
            dirs.add(Path.of(userDir, "src", "rsc", "Icon", "svg", "container"));
            dirs.add(Path.of(userDir, "rsc", "Icon", "svg", "container"));
        }
        try {
            URL resource = ContainerIconCatalog.class.getResource(CONTAINER_ICON_DIR);
            if (resource != null && "file".equals(resource.getProtocol())) {
                dirs.add(Path.of(resource.toURI()));
            }
        } catch (Exception ignored) {
        }
        return dirs;
    }

    /**
     * Asks the class loader for every resource named after the directory. The name has no leading
     * slash because ClassLoader names are already absolute. Jar and file roots are both handled,
     * results from several roots are appended and sorted together at the end, and duplicates are
     * kept. Any exception ends the loop with a logged warning but keeps the paths collected so
     * far.
     */
    private static List<String> discoverFromClasspathJar() {
        List<String> paths = new ArrayList<>();
        try {
            Enumeration<URL> resources =
                    ContainerIconCatalog.class.getClassLoader().getResources("rsc/Icon/svg/container");
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    collectFromJar(url, paths);
                } else if ("file".equals(url.getProtocol())) {
                    Path dir = Path.of(url.toURI());
                    if (Files.isDirectory(dir)) {
                        try (Stream<Path> stream = Files.list(dir)) {
                            stream.filter(
                                            p ->
                                                    p.getFileName()
                                                            .toString()
                                                            .toLowerCase()
                                                            .endsWith(".svg"))
                                    .map(p -> CONTAINER_ICON_DIR + p.getFileName().toString())
                                    .sorted()
                                    .forEach(paths::add);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogManager.getInstance().logWarning("Container-Icons aus Classpath: " + e.getMessage());
        }
        Collections.sort(paths);
        return paths;
    }

    /**
     * Opens the jar through its URL connection, walks all entries and keeps only .svg files that
     * sit directly in the prefix folder. For example, "rsc/Icon/svg/container/sub/x.svg" is
     * skipped because the rest of its name contains a slash. The JarFile is closed by
     * try-with-resources.
     */
    private static void collectFromJar(URL jarUrl, List<String> paths) throws IOException {
        JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
        try (JarFile jar = connection.getJarFile()) {
            String prefix = "rsc/Icon/svg/container/";
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                if (name.startsWith(prefix) && name.toLowerCase().endsWith(".svg")) {
                    String fileName = name.substring(prefix.length());
                    if (!fileName.contains("/")) {
                        paths.add(CONTAINER_ICON_DIR + fileName);
                    }
                }
            }
        }
    }

    /**
     * Last-resort list, returned in this fixed order rather than sorted. It contains every default
     * icon named above, plus cube.svg.
     */
    private static List<String> defaultIconList() {
        return List.of(
                CONTAINER_ICON_DIR + "citrus.svg",
                CONTAINER_ICON_DIR + "apple-crate.svg",
                CONTAINER_ICON_DIR + "apple-whole.svg",
                CONTAINER_ICON_DIR + "blueberries.svg",
                CONTAINER_ICON_DIR + "blood.svg",
                CONTAINER_ICON_DIR + "box-open.svg",
                CONTAINER_ICON_DIR + "boxes.svg",
                CONTAINER_ICON_DIR + "clock-five.svg",
                CONTAINER_ICON_DIR + "cube.svg",
                CONTAINER_ICON_DIR + "filter.svg",
                CONTAINER_ICON_DIR + "gears.svg",
                CONTAINER_ICON_DIR + "glass.svg",
                CONTAINER_ICON_DIR + "grape.svg",
                CONTAINER_ICON_DIR + "heat.svg",
                CONTAINER_ICON_DIR + "milk-alt.svg",
                CONTAINER_ICON_DIR + "pear.svg",
                CONTAINER_ICON_DIR + "thermometer-half.svg");
    }
}
