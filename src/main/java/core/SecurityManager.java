package core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import util.LogManager;

/**
 * Zentrale Sicherheitsklasse für Authentifizierung und Autorisierung.
 * Implementiert sichere Passwort-Verwaltung, Session-Management und Zugangskontrolle.
 * Verwendet PBKDF2-Hashing für bessere Sicherheit.
 */
public class SecurityManager {

    private static final LogManager logger = LogManager.getInstance();
    
    // Enhanced session management
    private static final ConcurrentHashMap<String, SecuritySession> activeSessions = new ConcurrentHashMap<>();
    /**
     * Sliding timeout: each successful validateSession moves the expiry 8 hours past that check.
     */
    private static final long SESSION_TIMEOUT = TimeUnit.HOURS.toMillis(8); // 8 hours
    
    // Enhanced security settings
    private static final ConcurrentHashMap<String, LoginAttempt> loginAttempts = new ConcurrentHashMap<>();
    private static final int MAX_LOGIN_ATTEMPTS = 5;
    /**
     * Measured from the last failed attempt, not the first.
     */
    private static final long LOCKOUT_DURATION = TimeUnit.MINUTES.toMillis(15); // 15 minutes
    
    // Hashing-Konfiguration
    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * These four values must match between hashPassword and verifyPassword. Changing any of them
     * makes existing stored hashes fail verification.
     */
    private static final int SALT_LENGTH = 32; // 32 Bytes = 256 Bits
    private static final int PBKDF2_ITERATIONS = 100000;
    private static final int HASH_KEY_LENGTH = 256; // Bits

    // Admin area access control
    private static boolean adminAreaEnabled = true;

    /**
     * Authentifiziert einen Benutzer mit Benutzername und Passwort.
     * Unterstützt derzeit nur den Admin-Zugang über den Hash in der Konfiguration.
     * 
     * @param username Der Benutzername
     * @param password Das Passwort
     * @return Session-ID bei Erfolg, null bei Fehler
     */
    public static String authenticateUser(String username, String password) {
        // Check for account lockout
        if (isAccountLocked(username)) {
            // The lock is checked before the password, so even the right password is refused while
            // locked, and refused tries add no more failures.
            logger.logWarning("Login-Versuch für gesperrten Account: " + username);
            return null;
        }
        // Any username gets an attempt entry, including names that can never log in.
        if (!validatePassword(username, password)) {
            recordFailedLogin(username);
            logger.logWarning("Fehlgeschlagene Authentifizierung für: " + username);
            return null;
        }
        clearFailedLogins(username);
        String sessionId = createSession(username);
        logger.logInfo("Erfolgreiche Authentifizierung für: " + username);
        return sessionId;
    }

    /**
     * Validiert das Passwort für einen Benutzer.
     * Nur der Benutzer "admin" wird gegen den Hash in der Konfiguration geprüft.
     */
    private static boolean validatePassword(String username, String password) {
        if (password == null || password.isEmpty()) {
            return false;
        }

        // Config-basierter Admin-Login
        if ("admin".equals(username)) {
            // Exact, case-sensitive match. Every other username fails.
            return validateAdminPassword(password);
        }

        return false;
    }

    /**
     * Validiert das Admin-Passwort mit sicherer Hash-Prüfung.
     */
    private static boolean validateAdminPassword(String password) {
        try {
            String storedHash = Config.getValue("admin.password.hash");
            // While no hash is configured, admin login always fails, and changeAdminPassword
            // allows the first set without an old password.
            if (storedHash == null || storedHash.isEmpty()) {
                logger.logDebug("Admin-Passwort noch nicht gesetzt – Validierung schlägt fehl");
                return false;
            }
            return verifyPassword(password, storedHash);
        } catch (Exception e) {
            logger.logError("Fehler bei Admin-Passwort-Validierung", e);
            return false;
        }
    }

    /**
     * Erstellt eine neue Benutzersession.
     * @param username Der Benutzername
     * @return Session-ID
     */
    private static String createSession(String username) {
        String sessionId = generateSecureToken();
        long expirationTime = System.currentTimeMillis() + SESSION_TIMEOUT;
        
        SecuritySession session = new SecuritySession(username, sessionId, expirationTime);
        activeSessions.put(sessionId, session);
        
        logger.logDebug("Session erstellt für: " + username);
        return sessionId;
    }

    /**
     * Validiert eine Session-ID.
     * @param sessionId Die zu prüfende Session-ID
     * @return true wenn Session gültig ist
     */
    public static boolean validateSession(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            return false;
        }
        
        SecuritySession session = activeSessions.get(sessionId);
        if (session == null) {
            return false;
        }
        
        // Prüfe Ablaufzeit
        if (System.currentTimeMillis() > session.getExpirationTime()) {
            activeSessions.remove(sessionId);
            logger.logDebug("Session abgelaufen: " + sessionId);
            return false;
        }
        
        // Verlängere Session bei Aktivität
        session.setExpirationTime(System.currentTimeMillis() + SESSION_TIMEOUT);
        return true;
    }

    /**
     * Beendet eine Session.
     * @param sessionId Die zu beendende Session-ID
     */
    public static void invalidateSession(String sessionId) {
        if (sessionId != null) {
            SecuritySession session = activeSessions.remove(sessionId);
            if (session != null) {
                logger.logDebug("Session beendet für: " + session.getUsername());
            }
        }
    }

    /**
     * Prüft, ob ein Account gesperrt ist.
     * @param username Der Benutzername
     * @return true wenn Account gesperrt ist
     */
    private static boolean isAccountLocked(String username) {
        LoginAttempt attempt = loginAttempts.get(username);
        if (attempt == null) {
            return false;
        }
        
        // Prüfe ob Sperrzeit abgelaufen ist
        if (System.currentTimeMillis() - attempt.getLastAttempt() > LOCKOUT_DURATION) {
            loginAttempts.remove(username);
            return false;
        }
        
        // Fewer than 5 failures inside the window never lock.
        return attempt.getFailedAttempts() >= MAX_LOGIN_ATTEMPTS;
    }

    /**
     * Zeichnet einen fehlgeschlagenen Login-Versuch auf.
     * @param username Der Benutzername
     */
    private static void recordFailedLogin(String username) {
        LoginAttempt attempt = loginAttempts.get(username);
        if (attempt == null) {
            attempt = new LoginAttempt();
            loginAttempts.put(username, attempt);
        }
        
        attempt.incrementFailedAttempts();
        attempt.setLastAttempt(System.currentTimeMillis());
        
        logger.logWarning("Fehlgeschlagener Login-Versuch für: " + username + 
                         " (Versuch " + attempt.getFailedAttempts() + "/" + MAX_LOGIN_ATTEMPTS + ")");
    }

    
    /**
     * Löscht Login-Versuche für einen Benutzer nach erfolgreichem Login.
     * @param username Der Benutzername
     */
    private static void clearFailedLogins(String username) {
        loginAttempts.remove(username);
    }

    /**
     * Hashed ein Passwort mit PBKDF2WithHmacSHA256.
     * Erzeugt einen zufälligen Salt der Länge SALT_LENGTH.
     * Rückgabeformat: Base64(Salt || Hash)
     * 
     * @param password Das zu hashende Passwort
     * @return Der Salt+Hash-String in Base64
     */
    public static String hashPassword(String password) {
        try {
            // 1) Zufälligen Salt erzeugen
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            random.nextBytes(salt);

            // 2) PBKDF2 mit dem Salt
            PBEKeySpec spec = new PBEKeySpec(
                password.toCharArray(),
                salt,
                PBKDF2_ITERATIONS,
                HASH_KEY_LENGTH
            );
            SecretKeyFactory factory = SecretKeyFactory.getInstance(HASH_ALGORITHM);
            byte[] hash = factory.generateSecret(spec).getEncoded();
            spec.clearPassword(); // Passwort aus Speicher löschen

            // 3) Salt + Hash zusammenführen (Salt zuerst)
            byte[] combined = new byte[salt.length + hash.length];
            System.arraycopy(salt, 0, combined, 0, salt.length);
            System.arraycopy(hash, 0, combined, salt.length, hash.length);

            return Base64.getEncoder().encodeToString(combined);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            logger.logError("Fehler beim Hashen des Passworts", e);
            // Rethrown unchecked; validateAdminPassword and changeAdminPassword catch it.
            throw new RuntimeException("Passwort-Hashing fehlgeschlagen", e);
        }
    }

    /**
     * Prüft ein Passwort gegen einen gespeicherten Salt+Hash-String.
     * Gibt false immer dann zurück, wenn das Format nicht erkannt wird.
     * 
     * @param password Das zu prüfende Klartext-Passwort
     * @param hash Der gespeicherte Salt+Hash-String (Base64)
     * @return true wenn das Passwort übereinstimmt
     */
    public static boolean verifyPassword(String password, String hash) {
        try {
            // Invalid Base64, or fewer than SALT_LENGTH decoded bytes, throws. The catch below
            // then returns false.
            byte[] combined = Base64.getDecoder().decode(hash);

            // Salt und Hash trennen (gleiche Reihenfolge wie in hashPassword)
            byte[] salt = new byte[SALT_LENGTH];
            // Takes whatever follows the salt. If that is not 32 bytes long, isEqual returns
            // false.
            byte[] storedHash = new byte[combined.length - SALT_LENGTH];
            System.arraycopy(combined, 0, salt, 0, salt.length);
            System.arraycopy(combined, salt.length, storedHash, 0, storedHash.length);

            // Gleichen PBKDF2-Aufruf mit gespeichertem Salt durchführen
            PBEKeySpec spec = new PBEKeySpec(
                password.toCharArray(),
                salt,
                PBKDF2_ITERATIONS,
                HASH_KEY_LENGTH
            );
            SecretKeyFactory factory = SecretKeyFactory.getInstance(HASH_ALGORITHM);
            byte[] computedHash = factory.generateSecret(spec).getEncoded();
            spec.clearPassword();

            // Zeitkonstanter Vergleich (schützt gegen Timing-Angriffe)
            return MessageDigest.isEqual(storedHash, computedHash);
        } catch (Exception e) {
            logger.logError("Fehler bei Passwort-Verifizierung", e);
            return false;
        }
    }

    /**
     * Generiert ein sicheres Zufalls-Token für Session-IDs.
     * @return 32-Byte Base64-kodiertes Token (256 Bit Entropie)
     */
    private static String generateSecureToken() {
        SecureRandom random = new SecureRandom();
        // 32 random bytes give a 44-character Base64 session id.
        byte[] token = new byte[32]; // 256 Bits
        random.nextBytes(token);
        return Base64.getEncoder().encodeToString(token);
    }

    /**
     * Überprüft, ob der Admin-Bereich zugänglich ist.
     * @param sessionId Die Session-ID des Benutzers
     * @return true wenn Zugriff erlaubt ist
     */
    public static boolean hasAdminAccess(String sessionId) {
        if (!adminAreaEnabled || sessionId == null) {
            return false;
        }
        
        // This lookup neither checks nor extends the expiry. That happens only in validateSession
        // and cleanupExpiredSessions.
        SecuritySession session = activeSessions.get(sessionId);
        if (session == null) {
            return false;
        }
        
        return "admin".equals(session.getUsername());
    }

    /**
     * Aktiviert oder deaktiviert den Admin-Bereich.
     * @param enabled true um Admin-Bereich zu aktivieren
     */
    public static void setAdminAreaEnabled(boolean enabled) {
        adminAreaEnabled = enabled;
        logger.logInfo("Admin-Bereich " + (enabled ? "aktiviert" : "deaktiviert"));
    }

    /**
     * Ändert das Admin-Passwort mit PBKDF2-Hashing.
     * Wenn noch kein Admin-Hash vorhanden ist (frische Installation),
     * kann das Passwort ohne Altpasswort-Prüfung gesetzt werden.
     * @param oldPassword Aktuelles Passwort (kann leer sein, wenn kein Hash existiert)
     * @param newPassword Neues Passwort (min. 8 Zeichen)
     * @return true bei Erfolg
     */
    public static boolean changeAdminPassword(String oldPassword, String newPassword) {
        String storedHash = Config.getValue("admin.password.hash");
        // A missing or empty config value counts as a fresh installation.
        boolean isInitialSetup = storedHash == null || storedHash.isEmpty();

        if (!isInitialSetup) {
            if (!validateAdminPassword(oldPassword)) {
                logger.logWarning("Admin-Passwort-Änderung fehlgeschlagen: Altes Passwort falsch");
                return false;
            }
        } else {
            // Beim ersten Setzen muss oldPassword leer oder null sein
            if (oldPassword != null && !oldPassword.isEmpty()) {
                logger.logWarning("Admin-Passwort-Änderung: Kein bestehendes Passwort, aber altes Passwort angegeben");
                return false;
            }
        }
        
        // Validate new password strength
        if (newPassword == null || newPassword.length() < 8) {
            logger.logWarning("Admin-Passwort-Änderung fehlgeschlagen: Neues Passwort zu schwach");
            return false;
        }
        
        try {
            String newHash = hashPassword(newPassword);
            // Replaces the old hash. Sessions already open stay valid.
            Config.setValue("admin.password.hash", newHash);
            logger.logInfo("Admin-Passwort erfolgreich geändert");
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Ändern des Admin-Passworts", e);
            return false;
        }
    }

    /**
     * Bereinigt abgelaufene Sessions.
     */
    public static void cleanupExpiredSessions() {
        long currentTime = System.currentTimeMillis();
        int cleaned = 0;
        
        // Iteration über keySet() ist bei ConcurrentHashMap auch bei gleichzeitigen Änderungen zulässig
        for (String sessionId : activeSessions.keySet()) {
            SecuritySession session = activeSessions.get(sessionId);
            if (session != null && currentTime > session.getExpirationTime()) {
                activeSessions.remove(sessionId);
                cleaned++;
            }
        }
        
        if (cleaned > 0) {
            logger.logDebug("Bereinigt " + cleaned + " abgelaufene Sessions");
        }
    }

    // Interne Klassen
    
    /**
     * Repräsentiert eine Sicherheitssession.
     */
    private static class SecuritySession {
        private final String username;
        private final String sessionId;
        /**
         * Not final, because validateSession extends it on each successful check.
         */
        private long expirationTime;
        
        public SecuritySession(String username, String sessionId, long expirationTime) {
            this.username = username;
            this.sessionId = sessionId;
            this.expirationTime = expirationTime;
        }
        
        public String getUsername() { return username; }
        public String getSessionId() { return sessionId; }
        public long getExpirationTime() { return expirationTime; }
        public void setExpirationTime(long expirationTime) { this.expirationTime = expirationTime; }
    }
    
    /**
     * Repräsentiert Login-Versuche für Account-Lockout.
     */
    private static class LoginAttempt {
        /**
         * Only recordFailedLogin increments this. The entry is removed rather than reset, on
         * success or once the lock expires.
         */
        private int failedAttempts = 0;
        private long lastAttempt = 0;
        
        public void incrementFailedAttempts() { failedAttempts++; }
        public int getFailedAttempts() { return failedAttempts; }
        public long getLastAttempt() { return lastAttempt; }
        public void setLastAttempt(long lastAttempt) { this.lastAttempt = lastAttempt; }
    }
}
