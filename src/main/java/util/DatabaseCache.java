/*
 * Singleton layer over CacheManager for data read from the database. It copies ResultSets into
 * lists of row maps, stores single values and maps with time-to-live in seconds, and removes
 * groups of entries by key prefix. Every key passes through generateCacheKey, which adds
 * "db_cache_", lowercases and replaces characters outside [a-z0-9_] with underscores. Because of
 * this, keys built with generateTableKey or generateQueryKey share the prefixes that
 * invalidateTable and invalidateQueryType remove.
 */
package util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DatabaseCache {
    
    private static final Logger LOGGER = Logger.getLogger(DatabaseCache.class.getName());
    /**
     * Created on the first getInstance call. Access goes through that synchronized method.
     */
    private static DatabaseCache instance;
    private final CacheManager cacheManager;
    
    
    /**
     * TTLs in seconds. getTTLForQueryType maps query types onto these three values.
     */
    private static final int DEFAULT_QUERY_TTL = 600;    // 10 Minuten
    private static final int SHORT_QUERY_TTL = 60;       // 1 Minute
    private static final int LONG_QUERY_TTL = 1800;      // 30 Minuten
    
    private DatabaseCache() {
        this.cacheManager = CacheManager.getInstance();
        LOGGER.info("DatabaseCache initialisiert");
    }
    
    
    public static synchronized DatabaseCache getInstance() {
        if (instance == null) {
            instance = new DatabaseCache();
        }
        return instance;
    }
    
    
    public void cacheResultSet(String queryKey, ResultSet resultSet) throws SQLException {
        cacheResultSet(queryKey, resultSet, DEFAULT_QUERY_TTL);
    }
    
    
    /**
     * A null key or result set is logged and ignored. The conversion reads the result set to its
     * end, so the caller cannot iterate it again afterwards. If reading throws SQLException, it
     * propagates and nothing is stored.
     */
    public void cacheResultSet(String queryKey, ResultSet resultSet, int ttlSeconds) throws SQLException {
        if (queryKey == null || resultSet == null) {
            LOGGER.warning("DatabaseCache: Ungültige Parameter für cacheResultSet");
            return;
        }
        
        
        List<Map<String, Object>> data = convertResultSetToList(resultSet);
        
        
        String cacheKey = generateCacheKey(queryKey);
        cacheManager.putList(cacheKey, data, ttlSeconds);
        
        LOGGER.fine("DatabaseCache: ResultSet gecacht für Key: " + cacheKey);
    }
    
    
    /**
     * Besides returning the list, it records a hit or miss in PerformanceMonitor under the raw
     * queryKey rather than the normalized key. A null key returns null and records nothing.
     */
    public List<Map<String, Object>> getCachedResult(String queryKey) {
        if (queryKey == null) {
            return null;
        }
        
        String cacheKey = generateCacheKey(queryKey);
        List<Map<String, Object>> cachedData = cacheManager.getList(cacheKey);
        
        if (cachedData != null) {
            LOGGER.fine("DatabaseCache: Cache-Hit für Key: " + cacheKey);
            PerformanceMonitor.getInstance().recordCacheHit(queryKey);
        } else {
            LOGGER.fine("DatabaseCache: Cache-Miss für Key: " + cacheKey);
            PerformanceMonitor.getInstance().recordCacheMiss(queryKey);
        }
        
        return cachedData;
    }
    
    
    /**
     * Only checks presence through containsList. Unlike getCachedResult, it records no hit or
     * miss.
     */
    public boolean isCached(String queryKey) {
        if (queryKey == null) {
            return false;
        }
        
        String cacheKey = generateCacheKey(queryKey);
        return cacheManager.containsList(cacheKey);
    }
    
    
    public void cacheValue(String key, Object value) {
        cacheValue(key, value, DEFAULT_QUERY_TTL);
    }
    
    
    public void cacheValue(String key, Object value, int ttlSeconds) {
        if (key == null) {
            return;
        }
        
        String cacheKey = generateCacheKey(key);
        cacheManager.put(cacheKey, value, ttlSeconds);
        
        LOGGER.fine("DatabaseCache: Wert gecacht für Key: " + cacheKey);
    }
    
    
    /**
     * The caller picks T. The value is returned as stored, with no type check here.
     */
    public <T> T getCachedValue(String key) {
        if (key == null) {
            return null;
        }
        
        String cacheKey = generateCacheKey(key);
        T value = cacheManager.get(cacheKey);
        
        if (value != null) {
            LOGGER.fine("DatabaseCache: Cache-Hit für Wert: " + cacheKey);
        } else {
            LOGGER.fine("DatabaseCache: Cache-Miss für Wert: " + cacheKey);
        }
        
        return value;
    }
    
    
    /**
     * Maps default to the long TTL of 1800s, while values and result sets default to 600s.
     */
    public <K, V> void cacheMap(String key, Map<K, V> data) {
        cacheMap(key, data, LONG_QUERY_TTL);
    }
    
    
    public <K, V> void cacheMap(String key, Map<K, V> data, int ttlSeconds) {
        if (key == null || data == null) {
            return;
        }
        
        String cacheKey = generateCacheKey(key);
        cacheManager.putMap(cacheKey, data, ttlSeconds);
        
        LOGGER.fine("DatabaseCache: Map gecacht für Key: " + cacheKey);
    }
    
    
    public <K, V> Map<K, V> getCachedMap(String key) {
        if (key == null) {
            return null;
        }
        
        String cacheKey = generateCacheKey(key);
        Map<K, V> data = cacheManager.getMap(cacheKey);
        
        if (data != null) {
            LOGGER.fine("DatabaseCache: Cache-Hit für Map: " + cacheKey);
        } else {
            LOGGER.fine("DatabaseCache: Cache-Miss für Map: " + cacheKey);
        }
        
        return data;
    }
    
    
    /**
     * Example: invalidateTable("Kunden") removes every key starting with "db_cache_table_kunden_".
     * That includes the key made from generateTableKey("Kunden", "42"), which is "table_kunden_42"
     * and becomes "db_cache_table_kunden_42" when stored.
     */
    public void invalidateTable(String tableName) {
        if (tableName == null) {
            return;
        }
        
        String prefix = generateCacheKey("table_" + tableName.toLowerCase() + "_");
        cacheManager.removeByPrefix(prefix);
        
        LOGGER.info("DatabaseCache: Cache invalidiert für Tabelle: " + tableName);
    }
    
    
    public void invalidateQueryType(String queryType) {
        if (queryType == null) {
            return;
        }
        
        String prefix = generateCacheKey("query_" + queryType.toLowerCase() + "_");
        cacheManager.removeByPrefix(prefix);
        
        LOGGER.info("DatabaseCache: Cache invalidiert für Query-Typ: " + queryType);
    }
    
    
    public void remove(String key) {
        if (key == null) {
            return;
        }
        
        String cacheKey = generateCacheKey(key);
        cacheManager.remove(cacheKey);
        
        LOGGER.fine("DatabaseCache: Eintrag entfernt: " + cacheKey);
    }
    
    
    public CacheManager.CacheStats getStats() {
        return cacheManager.getStats();
    }
    
    
    public void clear() {
        cacheManager.clear();
        LOGGER.info("DatabaseCache: Cache komplett geleert");
    }
    
    
    /**
     * Rows are HashMaps keyed by getColumnName, so column order is lost. If two columns share a
     * name, the later one overwrites the earlier. An empty result set gives an empty list, which
     * is still cached.
     */
    private List<Map<String, Object>> convertResultSetToList(ResultSet resultSet) throws SQLException {
        List<Map<String, Object>> data = new ArrayList<>();
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        
        while (resultSet.next()) {
            Map<String, Object> row = new HashMap<>();
            
            for (int i = 1; i <= columnCount; i++) {
                String columnName = metaData.getColumnName(i);
                Object value = resultSet.getObject(i);
                row.put(columnName, value);
            }
            
            data.add(row);
        }
        
        return data;
    }
    
    
    /**
     * Example: "Query_Search_Müller-1" becomes "db_cache_query_search_m_ller_1". Different inputs
     * can therefore collide, as "a-b" and "a.b" both become "a_b". A null key would throw, which
     * is why the public methods check for null first.
     */
    private String generateCacheKey(String key) {
        return "db_cache_" + key.toLowerCase().replaceAll("[^a-z0-9_]", "_");
    }
    
    
    /**
     * Lowercases only the table name and joins the parameters with "_" unchanged; generateCacheKey
     * normalizes them later. For example, ("Artikel", "5", "X") gives "table_artikel_5_X". A null
     * tableName throws NullPointerException.
     */
    public static String generateTableKey(String tableName, String... parameters) {
        StringBuilder key = new StringBuilder("table_" + tableName.toLowerCase());
        
        if (parameters != null && parameters.length > 0) {
            key.append("_");
            key.append(String.join("_", parameters));
        }
        
        return key.toString();
    }
    
    
    /**
     * Same pattern with a "query_" prefix, matching the prefix that invalidateQueryType removes.
     */
    public static String generateQueryKey(String queryType, String... parameters) {
        StringBuilder key = new StringBuilder("query_" + queryType.toLowerCase());
        
        if (parameters != null && parameters.length > 0) {
            key.append("_");
            key.append(String.join("_", parameters));
        }
        
        return key.toString();
    }
    
    
    public static String generateConfigKey(String configType, String... parameters) {
        StringBuilder key = new StringBuilder("config_" + configType.toLowerCase());
        
        if (parameters != null && parameters.length > 0) {
            key.append("_");
            key.append(String.join("_", parameters));
        }
        
        return key.toString();
    }
    
    
    /**
     * Matching ignores case. "config" and "settings" get 1800s, and "search" and "filter" get 60s.
     * "lookup", "reference", any other type and null all get 600s.
     */
    public static int getTTLForQueryType(String queryType) {
        if (queryType == null) {
            return DEFAULT_QUERY_TTL;
        }
        
        switch (queryType.toLowerCase()) {
            case "config":
            case "settings":
                return LONG_QUERY_TTL;
                
            case "lookup":
            case "reference":
                return DEFAULT_QUERY_TTL;
                
            case "search":
            case "filter":
                return SHORT_QUERY_TTL;
                
            default:
                return DEFAULT_QUERY_TTL;
        }
    }
}
