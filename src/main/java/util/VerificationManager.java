/*
 * Issues numeric one-time codes per contact and checks them against a configured lifetime.
 * generateCode normalizes the contact, draws random digits and stores a VerificationCode in a
 * shared concurrent map keyed by that normalized contact. validateCode looks the entry up, rejects
 * it on a type mismatch or when it is too old, and deletes it once it matches or has expired. A
 * scheduler started in the static initializer sweeps expired entries, so caller threads and that
 * background thread share the map.
 */
package util;

import core.ExternalServicesConfig;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Manager für Verifikationscodes (SMS/E-Mail)
 * 
 * Generiert zufällige Codes, speichert sie pro Kontakt und validiert sie
 * unter Berücksichtigung der konfigurierten Gültigkeitsdauer.
 */
public class VerificationManager {
    private static final LogManager logger = LogManager.getInstance();
    
    // Gespeicherte Codes (normalisierter Kontakt -> Code)
    private static final Map<String, VerificationCode> codes = new ConcurrentHashMap<>();
    /**
     * Runs cleanupExpiredCodes on one thread, first five minutes after class initialization and
     * then every five minutes.
     */
    private static final ScheduledExecutorService cleanupExecutor = Executors.newScheduledThreadPool(1);
    
    static {
        // Abgelaufene Codes alle 5 Minuten bereinigen
        cleanupExecutor.scheduleAtFixedRate(() -> cleanupExpiredCodes(), 5L, 5L, TimeUnit.MINUTES);
    }
    
    /**
     * Generiert einen Verifikationscode und speichert ihn für den Kontakt
     */
    public static String generateCode(String contact, String type) {
        // A blank or null contact yields null instead of a code, so callers must check for null
        // before sending anything.
        if (contact == null || contact.trim().isEmpty()) {
            logger.logWarning("VerificationManager: Kontakt ist leer");
            return null;
        }
        
        String normalizedContact = normalizeContact(contact);
        
        // Code-Länge basierend auf Typ bestimmen
        int codeLength;
        // An unknown or null type falls back to six digits; putting the literal first keeps a null
        // type from throwing here.
        if ("SMS".equals(type)) {
            codeLength = ExternalServicesConfig.getSMSVerificationCodeLength();
        } else if ("EMAIL".equals(type)) {
            codeLength = ExternalServicesConfig.getEmailVerificationCodeLength();
        } else {
            codeLength = 6; // Standard
        }
        
        // Zufälligen Code generieren (Ziffern 0-9)
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        // Each digit is drawn independently from 0 to 9, so leading zeros survive, e.g. "047319"
        // for length 6, which is why the code stays a String.
        for (int i = 0; i < codeLength; i++) {
            code.append(random.nextInt(10)); // 0-9
        }
        String codeString = code.toString();
        
        // Code speichern
        VerificationCode verificationCode = new VerificationCode(codeString, normalizedContact, type);
        // put replaces any earlier entry for the same contact, whatever its type, so requesting a
        // new code invalidates the previous one.
        codes.put(normalizedContact, verificationCode);
        
        logger.logInfo("VerificationManager: Code generiert für " + type + ": " + normalizedContact);
        
        return codeString;
    }
    
    /**
     * Validiert einen Verifikationscode
     */
    public static boolean validateCode(String contact, String code, String type) {
        if (contact == null || contact.trim().isEmpty()) {
            return false;
        }
        if (code == null || code.trim().isEmpty()) {
            return false;
        }
        
        // Same normalization as generateCode, so " ABC " finds the entry stored under "abc".
        String normalizedContact = normalizeContact(contact);
        
        VerificationCode storedCode = codes.get(normalizedContact);
        
        if (storedCode == null) {
            logger.logDebug("VerificationManager: Kein Code gefunden für " + normalizedContact);
            return false;
        }
        
        // Prüfen ob der Typ übereinstimmt
        if (!type.equals(storedCode.getType())) {
            logger.logDebug("VerificationManager: Typ stimmt nicht überein für " + normalizedContact);
            return false;
        }
        
        // Prüfen ob Code abgelaufen ist
        int validityMinutes;
        // Every type other than SMS, including one defaulted to six digits in generateCode, is
        // checked against the e-mail lifetime.
        if ("SMS".equals(type)) {
            validityMinutes = ExternalServicesConfig.getSMSVerificationCodeValidityMinutes();
        } else {
            validityMinutes = ExternalServicesConfig.getEmailVerificationCodeValidityMinutes();
        }
        
        // The expired entry is removed here as well, so the same stale code cannot be retried
        // before the next sweep.
        if (storedCode.isExpired(validityMinutes)) {
            logger.logDebug("VerificationManager: Code abgelaufen für " + normalizedContact);
            codes.remove(normalizedContact);
            return false;
        }
        
        // Code validieren
        boolean isValid = code.trim().equals(storedCode.getCode());
        
        // Only a match consumes the entry; a wrong code leaves it in place, so further attempts
        // work until it expires or is replaced.
        if (isValid) {
            logger.logInfo("VerificationManager: Code erfolgreich validiert für " + normalizedContact);
            // Code entfernen nach erfolgreicher Validierung
            codes.remove(normalizedContact);
        } else {
            logger.logDebug("VerificationManager: Code ungültig für " + normalizedContact);
        }
        
        return isValid;
    }
    
    public static boolean isVerified(String contact, String type) {
        return false;
    }
    
    /**
     * Entfernt einen gespeicherten Code für den Kontakt
     */
    public static void removeCode(String contact) {
        if (contact == null) {
            return;
        }
        String normalizedContact = normalizeContact(contact);
        codes.remove(normalizedContact);
    }
    
    /**
     * Normalisiert den Kontakt (z.B. Telefonnummer/E-Mail)
     * - Leerzeichen am Rand entfernen
     * - Kleinbuchstaben
     */
    private static String normalizeContact(String contact) {
        // Trimming and lower-casing make lookups ignore case and surrounding spaces.
        if (contact == null) return "";
        return contact.trim().toLowerCase();
    }
    
    /**
     * Bereinigt abgelaufene Codes (wird periodisch aufgerufen)
     */
    private static void cleanupExpiredCodes() {
        // The sweep ignores each entry's type and uses the longer lifetime. With SMS 5 and e-mail
        // 10 minutes, a 7-minute-old SMS code survives the sweep, but validateCode already rejects
        // it under its own 5-minute limit.
        int validityMinutes = Math.max(
            ExternalServicesConfig.getSMSVerificationCodeValidityMinutes(),
            ExternalServicesConfig.getEmailVerificationCodeValidityMinutes()
        );
        
        int removed = 0;
        // ConcurrentHashMap iteration is weakly consistent, so removing entries inside the loop or
        // concurrent puts do not throw ConcurrentModificationException.
        for (Map.Entry<String, VerificationCode> entry : codes.entrySet()) {
            VerificationCode code = entry.getValue();
            if (code.isExpired(validityMinutes)) {
                codes.remove(entry.getKey());
                removed++;
            }
        }
        
        if (removed > 0) {
            logger.logDebug("VerificationManager: " + removed + " abgelaufene Codes bereinigt");
        }
    }
    
    /**
     * Anzahl gespeicherter Codes (für Debugging/Monitoring)
     */
    public static int getCodeCount() {
        // Includes expired entries that the sweep has not removed yet.
        return codes.size();
    }
    
    /**
     * Verifikationscode mit Zeitstempel
     */
    public static class VerificationCode {
        private String code;
        /**
         * Creation time in milliseconds, set once in the constructor; it is the only input to
         * isExpired.
         */
        private long timestamp;
        private String contact;
        private String type;
        
        public VerificationCode(String code, String contact, String type) {
            this.code = code;
            this.contact = contact;
            this.type = type;
            this.timestamp = System.currentTimeMillis();
        }
        
        public String getCode() {
            return code;
        }
        
        public long getTimestamp() {
            return timestamp;
        }
        
        public String getContact() {
            return contact;
        }
        
        public String getType() {
            return type;
        }
        
        public boolean isExpired(int validityMinutes) {
            // The 1000L factor makes the product long; 10 minutes gives 600000 ms. Expiry needs
            // strictly more time than that, so a code exactly at the limit still counts as valid.
            long validityMillis = validityMinutes * 60 * 1000L;
            return (System.currentTimeMillis() - timestamp) > validityMillis;
        }
    }
}
