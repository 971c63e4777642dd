/*
 * Exposes one shared object that hashes and checks passwords by passing its arguments straight to
 * the static methods of core.SecurityManager and returning their results unchanged.
 */
package util;

/**
 * Passwort-Hashing für Benutzerkonten (Singleton für {@code core.UserManager}).
 * Delegiert an die PBKDF2-Implementierung in {@link core.SecurityManager}.
 */
public final class SecurityManager {

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final SecurityManager INSTANCE = new SecurityManager();

    private SecurityManager() {
    }

    public static SecurityManager getInstance() {
        return INSTANCE;
    }

    /** Liefert Base64(Salt || Hash) zum Speichern in {@code Password_Hash}. */
    public String hashPassword(String plain) {
        // The qualified name is required because the simple name SecurityManager here means this
        // class itself.
        return core.SecurityManager.hashPassword(plain);
    }

    /** false bei falschem Passwort oder unlesbarem gespeichertem Hash. */
    public boolean verifyPassword(String plain, String storedHash) {
        return core.SecurityManager.verifyPassword(plain, storedHash);
    }
}
