package util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-sicherer In-Memory Log-Store für zentrale Log-Kategorien.
 * Unterstützt Filterung nach Kategorie und ein Listener für neue Einträge.
 */
public final class CentralUILogStore {

    // Kategorien
    public static final String TRACEABILITY = "TRACEABILITY";
    public static final String ADMIN_API = "ADMIN_API";
    public static final String HERKUNFT = "HERKUNFT";

    private static final int MAX_ENTRIES = 5000;
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    // Eintrag-Modell
    public static class LogEntry {
        public final long timestamp;
        public final String category;
        public final String message;
        public final String formattedLine; // z.B. [14:32:05] Text

        LogEntry(long ts, String cat, String msg) {
            this.timestamp = ts;
            this.category = cat;
            this.message = msg;
            String time = LocalDateTime.now().format(TIME_FMT);
            this.formattedLine = "[" + time + "] " + msg;
        }
    }

    // Listener für neue Einträge
    public interface LogListener {
        void onLogAdded(LogEntry entry);
    }

    // Singleton
    private static volatile CentralUILogStore instance;
    private final List<LogEntry> entries = Collections.synchronizedList(new ArrayList<>());
    private final List<LogListener> listeners = new CopyOnWriteArrayList<>();

    private CentralUILogStore() {}

    /**
     * Double-checked locking here depends on the instance field being volatile.
     */
    public static CentralUILogStore getInstance() {
        if (instance == null) {
            synchronized (CentralUILogStore.class) {
                if (instance == null) {
                    instance = new CentralUILogStore();
                }
            }
        }
        return instance;
    }

    /**
     * Fügt einen Log-Eintrag hinzu und benachrichtigt Listener.
     */
    public void log(String category, String message) {
        // Nulls become empty strings, so category filters can use equals safely.
        if (category == null) category = "";
        if (message == null) message = "";
        long ts = System.currentTimeMillis();
        LogEntry entry = new LogEntry(ts, category, message);
        // A synchronizedList still needs this explicit lock to make add plus trim one atomic step.
        synchronized (entries) {
            entries.add(entry);
            // Once the list is full, the oldest entries are dropped first to keep at most 5000.
            // Each removal at index 0 shifts the whole list.
            while (entries.size() > MAX_ENTRIES) {
                entries.remove(0);
            }
        }
        // Listeners run on the logging thread after the lock is released. The copy-on-write list
        // lets listeners be added or removed during notification, and one failing listener does
        // not stop the others.
        for (LogListener l : listeners) {
            try { l.onLogAdded(entry); } catch (Exception e) { LogManager.getInstance().logError("CentralUILogStore listener error", e); }
        }
    }

    /**
     * Gibt die Einträge einer Kategorie zurück (alle, falls keine Kategorie angegeben).
     */
    public List<LogEntry> getEntries(String categoryFilter) {
        List<LogEntry> result;
        // Iterating a synchronizedList requires holding its lock. The caller gets a snapshot, and
        // the entries in it are shared.
        synchronized (entries) {
            // A null or empty filter means all categories, so entries with an empty category
            // cannot be selected on their own.
            if (categoryFilter == null || categoryFilter.isEmpty()) {
                result = new ArrayList<>(entries);
            } else {
                result = new ArrayList<>();
                for (LogEntry e : entries) {
                    if (categoryFilter.equals(e.category)) result.add(e);
                }
            }
        }
        return result;
    }

    /**
     * Löscht Einträge für eine Kategorie (alle, falls keine Kategorie angegeben).
     */
    public void clear(String categoryFilter) {
        synchronized (entries) {
            if (categoryFilter == null || categoryFilter.isEmpty()) {
                entries.clear();
            } else {
                entries.removeIf(e -> categoryFilter.equals(e.category));
            }
        }
    }

    /**
     * Registriert einen Listener für neue Log-Einträge.
     */
    public void addListener(LogListener listener) {
        listeners.add(listener);
    }

    /**
     * Entfernt einen Listener.
     */
    public void removeListener(LogListener listener) {
        listeners.remove(listener);
    }

    /**
     * Convenience: Einen Callback registrieren, der nur Einträge einer bestimmten Kategorie erhält.
     */
    public static abstract class CategoryLogListener implements LogListener {
        private final String category;
    /**
 * Konstruktor - Erstellt einen neuen CategoryLogListener
 *
 * @param category die Kategorie, deren Einträge weitergereicht werden
 */
        protected CategoryLogListener(String category) {
            this.category = category;
        }
    /**
 * Gibt category zurück
 *
 * @return String - Wert
 */
        public String getCategory() { return category; }
        
        @Override
    /**
 * Reicht nur Einträge der eigenen Kategorie weiter
 *
 * @param entry der neue Log-Eintrag
 */
        public void onLogAdded(LogEntry entry) {
            // The category must not be null, or the first notification throws a
            // NullPointerException. That exception is caught and logged in log().
            if (category.equals(entry.category)) {
                onEntryForCategory(entry);
            }
        }

    /**
 * Wird für jeden neuen Eintrag der eigenen Kategorie aufgerufen
 *
 * @param entry der neue Log-Eintrag
 */
        public abstract void onEntryForCategory(LogEntry entry);
    }
}
