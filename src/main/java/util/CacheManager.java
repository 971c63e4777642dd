/*
 * Keeps a process-wide, time-limited in-memory cache in three separate ConcurrentHashMaps, one for
 * single objects, one for lists and one for maps, each keyed by string and holding values wrapped
 * with their insertion time and lifetime in milliseconds. Readers drop an expired entry lazily
 * when they meet it, while a daemon thread sweeps all three maps every 60 seconds and writers
 * sweep them whenever their target map has reached 1000 entries. Lists and maps are copied on the
 * way in and again on the way out. getInstance creates the single instance and starts the sweeper;
 * shutdown stops the sweeper and empties every map.
 */
package util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * CacheManager
 * 
 * Thread-safe Cache-Implementierung mit TTL (Time-To-Live) Unterstützung.
 * 
 * Features:
 * - Generic Cache für verschiedene Datentypen
 * - Automatische TTL-basierte Expiration
 * - Thread-safe Operationen
 * - Automatische Bereinigung
 * - Singleton-Pattern für globale Verfügbarkeit
 * 
 */
public class CacheManager {
    
    private static final Logger LOGGER = Logger.getLogger(CacheManager.class.getName());
    
    // Singleton-Instanz
    private static CacheManager instance;
    
    // Cache-Storage: Key -> CacheEntry<Data>
    private final Map<String, CacheEntry<?>> dataCache = new ConcurrentHashMap<>();
    /**
     * Lists live in their own map, so the same key can name an object, a list and a map at once;
     * get, getList and getMap each look only in their own map.
     */
    private final Map<String, CacheEntry<List<?>>> listCache = new ConcurrentHashMap<>();
    /**
     * Maps stored here are HashMap copies made by putMap, so later changes to the caller's map do
     * not reach the cache.
     */
    private final Map<String, CacheEntry<Map<?, ?>>> mapCache = new ConcurrentHashMap<>();
    
    // Konfiguration
    private static final int DEFAULT_TTL_SECONDS = 300; // 5 Minuten
    /**
     * The limit applies to each of the three maps on its own, so up to 3000 entries can exist
     * together; it is checked only before a put, never by the background sweep.
     */
    private static final int MAX_CACHE_SIZE = 1000;
    /**
     * Used both as the delay before the first sweep and as the period between sweeps.
     */
    private static final int CLEANUP_INTERVAL_SECONDS = 60; // 1 Minute
    
    // Cleanup-Scheduler
    private final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
    
    /**
     * CacheEntry - Hält Daten mit Zeitstempel und TTL
     */
    private static class CacheEntry<T> {
        private final T data;
        /**
         * Wall-clock milliseconds at insertion; also the sort key for evicting the oldest entry,
         * so putting a key again gives it a fresh timestamp.
         */
        private final long timestamp;
        /**
         * Lifetime in milliseconds, already converted from seconds by the put methods.
         */
        private final long ttl;
        
    /**
 * Konstruktor - Erstellt einen neuen CacheEntry
 *
 * @param data die zu speichernden Daten
 * @param timestamp Erstellungszeitpunkt in Millisekunden
 * @param ttl Lebensdauer in Millisekunden
 */
        public CacheEntry(T data, long timestamp, long ttl) {
            this.data = data;
            this.timestamp = timestamp;
            this.ttl = ttl;
        }
        
        public T getData() { return data; }
        public long getTimestamp() { return timestamp; }
    /**
 * Prüft, ob Wert abgelaufen ist
 *
 * @return boolean - true wenn Wert abgelaufen ist
 */        
        public boolean isExpired() {
            // Strictly greater: an entry put at 1,000,000 ms with the default 300,000 ms TTL is
            // still valid at 1,300,000 and expired from 1,300,001. A TTL of 0 expires one
            // millisecond later, and a negative TTL is expired at once. Because this reads the
            // wall clock, moving the system clock shifts every expiry.
            return System.currentTimeMillis() - timestamp > ttl;
        }
    }
    
    /**
     * Privater Konstruktor für Singleton
     */
    private CacheManager() {
        // Starte automatische Bereinigung
        startCleanupTask();
        
    LOGGER.info("CacheManager initialisiert");
    }
    
    /**
     * Singleton-Getter
     */
    public static synchronized CacheManager getInstance() {
        // The synchronized method makes the null check and the creation atomic, so the
        // constructor, and with it the scheduled sweep, runs once; shutdown leaves this field set,
        // so later calls return the same instance without its background sweep.
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }
    
    /**
     * Speichert Daten im Cache mit Standard-TTL
     */
    public <T> void put(String key, T data) {
        // The default TTL is 300 seconds, stored as 300,000 ms.
        put(key, data, DEFAULT_TTL_SECONDS);
    }
    
    /**
     * Speichert Daten im Cache mit spezifischer TTL
     */
    public <T> void put(String key, T data, int ttlSeconds) {
        // Null keys and values are rejected with a warning instead of an exception;
        // ConcurrentHashMap would throw on either.
        if (key == null || data == null) {
            LOGGER.warning("Cache put: Ungültige Parameter (key=" + key + ", data=" + data + ")");
            return;
        }
        
        // Größenlimit prüfen
        if (dataCache.size() >= MAX_CACHE_SIZE) {
            // Sweeps all three maps first, so a full object map only forces an eviction when it
            // still holds at least 1000 live entries.
            cleanupExpiredEntries();
            if (dataCache.size() >= MAX_CACHE_SIZE) {
                // Noch immer zu groß - entferne ältesten Eintrag
                LOGGER.warning("Cache voll, älteste Einträge werden entfernt");
                // Evicts a single entry, the one with the smallest timestamp.
                removeOldestEntries();
            }
        }
        
        // Multiplying by 1000L widens to long before the product: 3,000,000 seconds gives
        // 3,000,000,000 ms, which would overflow an int.
        CacheEntry<T> entry = new CacheEntry<>(data, System.currentTimeMillis(), ttlSeconds * 1000L);
        // Replaces any earlier entry under the same key, giving it a new timestamp and TTL.
        dataCache.put(key, entry);
        
    LOGGER.fine("Cache put: " + key + " (TTL: " + ttlSeconds + "s)");
    }
    
    /**
     * Speichert eine Liste im Cache
     */
    @SuppressWarnings("unchecked")
    public <T> void putList(String key, List<T> data) {
        // Delegates with the 300-second default.
        putList(key, data, DEFAULT_TTL_SECONDS);
    }
    
    @SuppressWarnings("unchecked")
    public <T> void putList(String key, List<T> data, int ttlSeconds) {
        if (key == null || data == null) {
            LOGGER.warning("Cache putList: Ungültige Parameter");
            return;
        }
        
        // Same size check as put, but eviction only touches the list map.
        if (listCache.size() >= MAX_CACHE_SIZE) {
            cleanupExpiredEntries();
            if (listCache.size() >= MAX_CACHE_SIZE) {
                removeOldestListEntries();
            }
        }
        
    // Erzeuge eine defensive Kopie
    CacheEntry<List<?>> entry = new CacheEntry<>(
        new ArrayList<>(data),
        System.currentTimeMillis(),
        ttlSeconds * 1000L
    );
    // The stored ArrayList is a shallow copy: later adds or removes on the caller's list are not
    // seen, but the element objects themselves are shared.
    listCache.put(key, entry);
        
    LOGGER.fine("Cache putList: " + key + " (TTL: " + ttlSeconds + "s)");
    }
    
    /**
     * Speichert eine Map im Cache
     */
    public <K, V> void putMap(String key, Map<K, V> data) {
        // Delegates with the 300-second default.
        putMap(key, data, DEFAULT_TTL_SECONDS);
    }
    
    @SuppressWarnings("unchecked")
    public <K, V> void putMap(String key, Map<K, V> data, int ttlSeconds) {
        if (key == null || data == null) {
            LOGGER.warning("Cache putMap: Ungültige Parameter");
            return;
        }
        
        // Same size check as put, but eviction only touches the map cache.
        if (mapCache.size() >= MAX_CACHE_SIZE) {
            cleanupExpiredEntries();
            if (mapCache.size() >= MAX_CACHE_SIZE) {
                removeOldestMapEntries();
            }
        }
        
    // Erzeuge eine defensive Kopie
        CacheEntry<Map<?, ?>> entry = new CacheEntry<>(
            new HashMap<>(data),
            System.currentTimeMillis(),
            ttlSeconds * 1000L
        );
    // The HashMap copy is shallow, so keys and values are shared with the caller's map.
    mapCache.put(key, entry);
        
    LOGGER.fine("Cache putMap: " + key + " (TTL: " + ttlSeconds + "s)");
    }
    
    /**
     * Holt Daten aus dem Cache
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // A null key counts as a miss, never an exception.
        if (key == null) return null;
        
        CacheEntry<?> entry = dataCache.get(key);
        if (entry == null) {
            LOGGER.fine("Cache miss: " + key);
            return null;
        }
        
        // An expired entry is removed on read, so it disappears even between background sweeps.
        if (entry.isExpired()) {
            dataCache.remove(key);
            LOGGER.fine("Cache expired: " + key);
            return null;
        }
        
    LOGGER.fine("Cache hit: " + key);
        // Unchecked cast: because of erasure, a wrong T throws ClassCastException at the caller's
        // assignment, not here.
        return (T) entry.getData();
    }
    
    /**
     * Holt eine Liste aus dem Cache
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        if (key == null) return null;
        
        // Looks only in the list map; an object or map stored under the same key is not seen.
        CacheEntry<List<?>> entry = listCache.get(key);
        if (entry == null) {
            LOGGER.fine("Cache list miss: " + key);
            return null;
        }
        
        if (entry.isExpired()) {
            listCache.remove(key);
            LOGGER.fine("Cache list expired: " + key);
            return null;
        }
        
    LOGGER.fine("Cache list hit: " + key);
        // Erzeuge Kopie statt die interne Collection zu exponieren
        return new ArrayList<>((List<T>) entry.getData());
    }
    
    /**
     * Holt eine Map aus dem Cache
     */
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMap(String key) {
        if (key == null) return null;
        
        // Looks only in the map cache; an object or list stored under the same key is not seen.
        CacheEntry<Map<?, ?>> entry = mapCache.get(key);
        if (entry == null) {
            LOGGER.fine("Cache map miss: " + key);
            return null;
        }
        
        if (entry.isExpired()) {
            mapCache.remove(key);
            LOGGER.fine("Cache map expired: " + key);
            return null;
        }
        
    LOGGER.fine("Cache map hit: " + key);
        // Erzeuge Kopie statt die interne Map zu exponieren
        return new HashMap<>(((Map<K, V>) entry.getData()));
    }
    
    /**
     * Prüft ob ein Key im Cache vorhanden ist (und nicht abgelaufen)
     */
    public boolean contains(String key) {
        if (key == null) return false;
        
        // Looks only in the object map; lists and maps need containsList or containsMap.
        CacheEntry<?> entry = dataCache.get(key);
        if (entry == null) return false;
        
        // Same lazy expiry as get, so a true result can still be followed by null from get if the
        // entry expires in between.
        if (entry.isExpired()) {
            dataCache.remove(key);
            return false;
        }
        
        return true;
    }
    
    /**
     * Prüft ob ein List-Key im Cache vorhanden ist
     */
    public boolean containsList(String key) {
        if (key == null) return false;
        
        CacheEntry<List<?>> entry = listCache.get(key);
        if (entry == null) return false;
        
        if (entry.isExpired()) {
            listCache.remove(key);
            return false;
        }
        
        return true;
    }
    
    /**
     * Prüft ob ein Map-Key im Cache vorhanden ist
     */
    public boolean containsMap(String key) {
        if (key == null) return false;
        
        CacheEntry<Map<?, ?>> entry = mapCache.get(key);
        if (entry == null) return false;
        
        if (entry.isExpired()) {
            mapCache.remove(key);
            return false;
        }
        
        return true;
    }
    
    /**
     * Entfernt einen Eintrag aus allen Caches
     */
    public void remove(String key) {
        if (key == null) return;
        
        // Removes the key from all three maps, since one key may be in use in each.
        dataCache.remove(key);
        listCache.remove(key);
        mapCache.remove(key);
        
    LOGGER.fine("Cache remove: " + key);
    }
    
    /**
     * Entfernt alle Einträge mit einem bestimmten Prefix
     */
    public void removeByPrefix(String prefix) {
        if (prefix == null) return;
        
        // removeIf on the key-set view deletes the matching mappings from the map itself; an empty
        // prefix matches every key.
        dataCache.keySet().removeIf(key -> key.startsWith(prefix));
        listCache.keySet().removeIf(key -> key.startsWith(prefix));
        mapCache.keySet().removeIf(key -> key.startsWith(prefix));
        
    // Logged even when nothing matched; no count of removed entries is kept.
    LOGGER.info("Cache removeByPrefix: " + prefix + " - Einträge entfernt");
    }
    
    /**
     * Löscht den gesamten Cache
     */
    public void clear() {
        dataCache.clear();
        listCache.clear();
        mapCache.clear();
        
    LOGGER.info("Cache komplett geleert");
    }
    
    /**
     * Gibt Statistiken über den Cache zurück
     */
    public CacheStats getStats() {
        // Sizes include entries that are expired but not yet swept; the six values come from
        // separate traversals, so under concurrent writes they need not describe one single
        // moment.
        return new CacheStats(
            dataCache.size(),
            listCache.size(),
            mapCache.size(),
            getExpiredCount(dataCache),
            getExpiredCount(listCache),
            getExpiredCount(mapCache)
        );
    }
    
    /**
     * Startet automatische Bereinigung
     */
    private void startCleanupTask() {
        // The first sweep runs 60 seconds after construction, then every 60 seconds; the single
        // worker thread keeps scheduled sweeps from overlapping each other, though they can still
        // run alongside sweeps called from the put methods.
        cleanupExecutor.scheduleAtFixedRate(
            this::cleanupExpiredEntries,
            CLEANUP_INTERVAL_SECONDS,
            CLEANUP_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        );
    }
    
    /**
     * Bereinigt abgelaufene Einträge
     */
    private void cleanupExpiredEntries() {
        // These counters only feed the log line at the end.
        int removedData = 0, removedList = 0, removedMap = 0;
        
        // Bereinige dataCache
        Iterator<Map.Entry<String, CacheEntry<?>>> dataIter = dataCache.entrySet().iterator();
        // ConcurrentHashMap iterators are weakly consistent, so removing through them while other
        // threads put or sweep throws no ConcurrentModificationException; entries added during the
        // loop may or may not be visited.
        while (dataIter.hasNext()) {
            if (dataIter.next().getValue().isExpired()) {
                dataIter.remove();
                removedData++;
            }
        }
        
        // Bereinige listCache
        Iterator<Map.Entry<String, CacheEntry<List<?>>>> listIter = listCache.entrySet().iterator();
        while (listIter.hasNext()) {
            if (listIter.next().getValue().isExpired()) {
                listIter.remove();
                removedList++;
            }
        }
        
        // Bereinige mapCache
        Iterator<Map.Entry<String, CacheEntry<Map<?, ?>>>> mapIter = mapCache.entrySet().iterator();
        while (mapIter.hasNext()) {
            if (mapIter.next().getValue().isExpired()) {
                mapIter.remove();
                removedMap++;
            }
        }
        
        // Logs only when at least one entry was removed, keeping quiet sweeps out of the log.
        if (removedData > 0 || removedList > 0 || removedMap > 0) {
            LOGGER.fine("Cache cleanup: " + removedData + " data, " + removedList + " list, " + removedMap + " map entries removed");
        }
    }
    
    /**
     * Entfernt den ältesten Eintrag wenn Cache voll ist
     */
    private void removeOldestEntries() {
        // Scans every entry to find the smallest timestamp, linear in the map size; if another
        // thread removes that key first, nothing else is evicted.
        dataCache.entrySet().stream()
            .min(Comparator.comparingLong(entry -> entry.getValue().getTimestamp()))
            .ifPresent(entry -> dataCache.remove(entry.getKey()));
    }
    
    /**
     * Same single-oldest eviction, applied to the list map.
     */
    private void removeOldestListEntries() {
        listCache.entrySet().stream()
            .min(Comparator.comparingLong(entry -> entry.getValue().getTimestamp()))
            .ifPresent(entry -> listCache.remove(entry.getKey()));
    }
    
    /**
     * Same single-oldest eviction, applied to the map cache.
     */
    private void removeOldestMapEntries() {
        mapCache.entrySet().stream()
            .min(Comparator.comparingLong(entry -> entry.getValue().getTimestamp()))
            .ifPresent(entry -> mapCache.remove(entry.getKey()));
    }
    
    /**
     * Zählt abgelaufene Einträge
     */
    private int getExpiredCount(Map<String, ?> cache) {
        // Counts entries that are expired at call time without removing them.
        return (int) cache.values().stream()
            .filter(entry -> entry instanceof CacheEntry)
            .map(entry -> (CacheEntry<?>) entry)
            .filter(CacheEntry::isExpired)
            .count();
    }
    
    /**
     * Fährt den CacheManager ordnungsgemäß herunter
     */
    public void shutdown() {
    LOGGER.info("CacheManager wird heruntergefahren...");
        
    // shutdown() interrupt laufende Tasks nicht automatisch.
    cleanupExecutor.shutdown();
        try {
            // Waits up to 5 seconds for a running sweep, then interrupts it with shutdownNow and
            // waits 2 more seconds.
            if (!cleanupExecutor.awaitTermination(5L, TimeUnit.SECONDS)) {
                LOGGER.warning("CacheManager cleanupExecutor konnte nicht ordnungsgemäss beendet werden, erzwinge Beendigung");
                cleanupExecutor.shutdownNow();
                if (!cleanupExecutor.awaitTermination(2L, TimeUnit.SECONDS)) {
                    LOGGER.warning("CacheManager cleanupExecutor konnte auch nach shutdownNow() nicht beendet werden");
                }
            }
        } catch (InterruptedException e) {
            LOGGER.warning("Unterbrechung beim Herunterfahren des CacheManagers: " + e.getMessage());
            cleanupExecutor.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interruption after shutdown
            // goes on to clear the maps.
            Thread.currentThread().interrupt();
        }
        
        // Leere den Cache
        clear();
        
        LOGGER.info("CacheManager heruntergefahren");
    }
    
    /**
     * Statistik-Klasse für Cache-Informationen
     */
    public static class CacheStats {
        /**
         * CacheStats is an immutable snapshot taken by getStats; its values do not follow later
         * cache changes.
         */
        private final int dataEntries;
        private final int listEntries;
        private final int mapEntries;
        private final int expiredData;
        private final int expiredList;
        private final int expiredMap;
        
    /**
 * Konstruktor - Erstellt neue CacheStats
 *
 * @param dataEntries Anzahl Daten-Einträge
 * @param listEntries Anzahl Listen-Einträge
 * @param mapEntries Anzahl Map-Einträge
 * @param expiredData Anzahl abgelaufener Daten-Einträge
 * @param expiredList Anzahl abgelaufener Listen-Einträge
 * @param expiredMap Anzahl abgelaufener Map-Einträge
 */
        public CacheStats(int dataEntries, int listEntries, int mapEntries, 
                         int expiredData, int expiredList, int expiredMap) {
            this.dataEntries = dataEntries;
            this.listEntries = listEntries;
            this.mapEntries = mapEntries;
            this.expiredData = expiredData;
            this.expiredList = expiredList;
            this.expiredMap = expiredMap;
        }
    /**
 * Gibt total Entries zurück
 *
 * @return int - Wert
 */
        
        public int getTotalEntries() { return dataEntries + listEntries + mapEntries; }
    /**
 * Gibt total Expired zurück
 *
 * @return int - Wert
 */
        public int getTotalExpired() { return expiredData + expiredList + expiredMap; }
        
        public int getDataEntries() { return dataEntries; }
        public int getListEntries() { return listEntries; }
        public int getMapEntries() { return mapEntries; }
        public int getExpiredData() { return expiredData; }
        public int getExpiredList() { return expiredList; }
        public int getExpiredMap() { return expiredMap; }
        
        @Override
    /**
 * Gibt das Ergebnis als String zurück
 *
 * @return String - Das formatierte String
 */
        public String toString() {
            // Per-type expired counts are left out of this text; only their total appears.
            return String.format("CacheStats{total=%d, expired=%d, data=%d, list=%d, map=%d}",
                getTotalEntries(), getTotalExpired(), dataEntries, listEntries, mapEntries);
        }
    }
    
    /**
     * Daemon-Thread-Factory für Cleanup-Thread
     */
    private static class DaemonThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        // The fixed name marks the sweep thread in thread dumps.
        Thread t = new Thread(r, "CacheManager-Cleanup");
            // Daemon, so the sweep thread never keeps the JVM alive when shutdown is not called.
            t.setDaemon(true);
        // Logs only the thread name and the exception message, not the stack trace.
        t.setUncaughtExceptionHandler((th, ex) -> {
        LOGGER.severe("Unbehandelte Ausnahme in CacheManager Thread " + th.getName() + ": " + ex.getMessage());
            });
            return t;
        }
    }
}
