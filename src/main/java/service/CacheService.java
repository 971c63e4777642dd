/*
 * Wraps static DBCacheManager invalidations in instance methods; each one calls its delegate first
 * and writes the info line only after that call returns without throwing.
 */
package service;

import core.DBCacheManager;

import util.LogManager;

public class CacheService
{
	private static final LogManager logger = LogManager.getInstance();
	
    /**
     * Invalidiert den Kunden-Cache
     */
    public void invalidateCustomerCache() {
        DBCacheManager.invalidateCustomerCache();
        logger.logInfo("Kunden-Cache invalidiert");
    }
    
    /**
     * Invalidiert den Auftrag-Cache
     */
    public void invalidateOrderCache() {
        DBCacheManager.invalidateOrderCache();
        logger.logInfo("Auftrag-Cache invalidiert");
    }
    
    /**
     * Invalidiert den MainDatabase-Cache
     */
    public void invalidateMainDatabaseCache() {
        DBCacheManager.invalidateMainDatabaseCache();
        logger.logInfo("MainDatabase-Cache invalidiert");
    }

    /**
     * Clears every cache through one DBCacheManager call rather than calling the three single
     * invalidations above.
     */
    public void invalidateAllCaches() {
        DBCacheManager.invalidateAllCaches();
        logger.logInfo("Alle Caches invalidiert");
    }
}
