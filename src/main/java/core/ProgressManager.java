package core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-sicherer Fortschritts-Manager
 * 
 * Verwendet ConcurrentHashMap für sicheren Zugriff aus mehreren Threads
 */
public class ProgressManager {

    // Thread-sichere Map für Schritt-Abschlüsse
    private static final Map<Integer, Boolean> stepCompletion = new ConcurrentHashMap<>();
    
    // Thread-sichere Kunden-ID
    private static volatile int currentKundenId = -1;
    /**
     * -1 means no id is set, as after resetProgress.
     */
    private static volatile int currentAuftragId = -1;

    /** Setzt eine neue Kunden-ID und setzt den Fortschritt zurück (thread-sicher) */
    public static synchronized void setKundenId(int kundenId) {
        currentKundenId = kundenId;
        // A new customer throws away all step flags. setAuftragId keeps them.
        stepCompletion.clear();
    }

    /** Setzt die Auftrag-ID (thread-sicher) */
    public static synchronized void setAuftragId(int auftragId) {
        currentAuftragId = auftragId;
    }

    /** Markiert einen Schritt als abgeschlossen */
    public static void markStepCompleted(int step) {
        stepCompletion.put(step, true);
    }

    /** Prüft, ob ein Schritt bereits abgeschlossen wurde */
    public static boolean isStepCompleted(int step) {
        // Steps never marked count as not completed.
        return stepCompletion.getOrDefault(step, false);
    }

    /** Setzt den gesamten Fortschritt zurück (thread-sicher) */
    public static synchronized void resetProgress() {
        stepCompletion.clear();
        currentKundenId = -1;
        currentAuftragId = -1;
    }

    /** Getter für Kunden-ID */
    public static int getCurrentKundenId() {
        return currentKundenId;
    }

    /** Getter für Auftrag-ID */
    public static int getCurrentAuftragId() {
        return currentAuftragId;
    }
}
