package core;

import util.DatabaseCache;
import util.LogManager;

/**
 * Zentrale Cache-Invalidierung für die Datenbanktabellen
 */
public class DBCacheManager {

    private static final LogManager logger = LogManager.getInstance();
    private static final DatabaseCache cache = DatabaseCache.getInstance();
    
    /**
     * Invalidiert den Cache für die Kundentabelle
     */
    public static void invalidateCustomerCache() {
        cache.invalidateTable("Tabelle_Kunde");
        logger.logInfo("Kunden-Cache invalidiert");
    }
    
    /**
     * Invalidiert den Cache für die Auftragstabelle
     */
    public static void invalidateOrderCache() {
        cache.invalidateTable("Tabelle_Auftrag");
        logger.logInfo("Auftrag-Cache invalidiert");
    }
    
    /**
     * Invalidiert den Cache für die Produktionstabelle
     */
    public static void invalidateMainDatabaseCache() {
        cache.invalidateTable("Tabelle_Produktion");
        logger.logInfo("MainDatabase-Cache invalidiert");
    }
    
    /**
     * Invalidiert alle Caches
     */
    public static void invalidateAllCaches() {
        // Clears every entry, not only those for the three tables handled above.
        cache.clear();
        logger.logInfo("Alle Caches invalidiert");
    }
    
    /**
     * Leert alle Caches und baut die Datenbankverbindung neu auf
     */
    public static void clearAllCachesAndReconnect() {
        // Caches are cleared before disconnecting. The connection is rebuilt after the 1000 ms
        // pause even if the sleep was interrupted, in which case only a warning is logged.
        logger.logInfo("Leere alle Caches und baue Datenbankverbindung neu auf...");
        
        // Alle Caches invalidieren
        invalidateAllCaches();
        
        // Verbindung trennen
        DBConnectionManager.disconnect();
        
        // Kurze Pause
        if (!safeSleep(1000)) {
            logger.logWarning("Cache-Clear-Thread wurde unterbrochen");
        }
        
        // Neuverbindung aufbauen
        DBConnectionManager.connect();
        
        logger.logInfo("Cache-Clear und Reconnect abgeschlossen");
    }
    
    /**
     * Sichere Sleep-Methode mit Exception-Handling
     */
    private static boolean safeSleep(long milliseconds) {
        // Returns false instead of throwing when interrupted. Re-setting the flag lets later code
        // on this thread still see the interruption.
        try {
            Thread.sleep(milliseconds);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // Restore interrupted status
            return false;
        }
    }
}
