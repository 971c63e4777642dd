package core;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.logging.Logger;

/**
 * Zentrale Verwaltung für Internetverbindungs-Tests.
 * Stellt einheitliche Methoden bereit, um zu prüfen, ob das Internet verfügbar ist
 * oder ob der Modulkatalog erreichbar ist.
 */
public class ConnectionManager {
    private static final Logger LOGGER = Logger.getLogger(ConnectionManager.class.getName());
    
    // Timeout für Verbindungstests in Millisekunden (3 Sekunden)
    private static final int INTERNET_TIMEOUT = 3000;
    private static final int CATALOG_TIMEOUT = 5000;
    
    // Cache für Verbindungsstatus (wird beim ersten Aufruf gesetzt)
    private static volatile Boolean internetAvailable = null;
    private static volatile Boolean catalogReachableCached = null;
    private static volatile long catalogReachableCacheTime = 0;
    /** Cache-Dauer für Katalog-Erreichbarkeit (1 Minute): spart wiederholte Socket-Aufbauten. */
    private static final long CATALOG_REACHABLE_CACHE_MS = 60_000L;

    private ConnectionManager() {
        // Verhindere Instanziierung
    }

    /**
     * Prüft, ob Internet verfügbar ist UND ob der Modulkatalog erreichbar ist.
     * Verwendet Caching, um wiederholte Tests zu vermeiden.
     * 
     * @return true, wenn Internet verfügbar ist UND der Modulkatalog erreichbar ist
     */
    public static boolean isInternetAvailable() {
        // Once set, the value is returned for the rest of the run, including a cached false. The
        // one-minute catalog expiry does not refresh it.
        if (internetAvailable != null) {
            return internetAvailable;
        }

        // Zuerst prüfen: Ist überhaupt eine Internetverbindung vorhanden?
        if (!isGeneralInternetAvailable()) {
            LOGGER.info("Keine allgemeine Internetverbindung verfügbar");
            internetAvailable = false;
            return false;
        }

        // Dann prüfen: Ist der Modulkatalog erreichbar?
        if (!isModuleCatalogReachable()) {
            LOGGER.warning("Internetverbindung vorhanden, aber Modulkatalog nicht erreichbar");
            internetAvailable = false;
            return false;
        }

        internetAvailable = true;
        return true;
    }

    /**
     * Prüft, ob eine allgemeine Internetverbindung verfügbar ist.
     * Testet mehrere zuverlässige DNS-Server-Ports (TCP).
     * 
     * @return true, wenn eine Internetverbindung verfügbar ist
     */
    public static boolean isGeneralInternetAvailable() {
        // Testet mehrere zuverlässige DNS-Server-Ports (TCP), Standard: Google, Cloudflare, OpenDNS
        // (Einstellung internet.check.targets, "host:port" kommagetrennt)
        String[] entries = Config.getInternetCheckTargets().split(",");
        String[][] targets = new String[entries.length][];
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i].trim();
            int colon = entry.lastIndexOf(':');
            targets[i] = new String[] {entry.substring(0, colon), entry.substring(colon + 1)};
        }

        // Targets are tried in order and the first successful connect wins. When offline, the
        // worst case is 3 × 3000 ms = 9 s.
        for (String[] target : targets) {
            try (Socket socket = new Socket()) {
                // Only a TCP connect to port 443; no data is sent.
                socket.connect(
                    new InetSocketAddress(target[0], Integer.parseInt(target[1])),
                    INTERNET_TIMEOUT
                );
                return true; // Verbindung erfolgreich, Internet verfügbar
            } catch (Exception e) {
                // Dieser Test fehlgeschlagen, versuche nächsten
                continue;
            }
        }

        return false; // Alle Tests fehlgeschlagen
    }

    /**
     * Prüft, ob der konfigurierte Modulkatalog erreichbar ist.
     * Verwendet einen Cache mit Ablaufzeit, um wiederholte Socket-Tests zu vermeiden.
     *
     * @return true, wenn der Modulkatalog-Server erreichbar ist
     */
    public static boolean isModuleCatalogReachable() {
        long now = System.currentTimeMillis();
        // The two volatile fields are read separately. Concurrent callers may both run the
        // uncached check, and the last write wins.
        if (catalogReachableCached != null && (now - catalogReachableCacheTime) < CATALOG_REACHABLE_CACHE_MS) {
            return catalogReachableCached;
        }
        boolean result = checkModuleCatalogReachableUncached();
        catalogReachableCached = result;
        // The time is taken before the probe, so the probe's own duration (up to 5 s) counts
        // toward the 60 s window.
        catalogReachableCacheTime = now;
        return result;
    }

    /** Führt den eigentlichen Socket-Test durch (ohne Cache). */
    private static boolean checkModuleCatalogReachableUncached() {
        try {
            String url = Config.getModuleCatalogUrl();
            if (url == null || url.isBlank()) {
                LOGGER.warning("module.catalog.url ist nicht konfiguriert");
                return false;
            }

            // A malformed URL throws IllegalArgumentException here; the outer catch turns it into
            // false.
            URI uri = URI.create(url.trim());
            String host = uri.getHost();
            if (host == null || host.isBlank()) {
                LOGGER.warning("Modulkatalog-URL ohne Host: " + url);
                return false;
            }

            // getPort returns -1 when the URL has no port. Only "http" maps to 80; https, other
            // schemes and a missing scheme map to 443.
            int port = uri.getPort();
            if (port <= 0) {
                port = "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
            }

            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), CATALOG_TIMEOUT);
                return true;
            } catch (Exception e) {
                LOGGER.warning("Modulkatalog nicht erreichbar (" + host + ":" + port + "): " + e.getMessage());
                return false;
            }
        } catch (Exception e) {
            LOGGER.warning("Fehler beim Prüfen des Modulkatalogs: " + e.getMessage());
            return false;
        }
    }

    /**
     * Setzt den Cache zurück. Nützlich, wenn sich die Verbindung geändert hat.
     */
    public static void resetCache() {
        // The next isInternetAvailable call reruns both checks.
        internetAvailable = null;
        catalogReachableCached = null;
        catalogReachableCacheTime = 0;
    }
}
