/*
 * Keeps user accounts in an in-memory map keyed by the trimmed, lower-cased login, backed by a
 * database table reached through BenutzerRepo and by a properties file that maps each login to its
 * password hash. A single lazily created instance loads on construction: database first, then the
 * file when the database fails or is empty, copying file users into an empty table. After loading,
 * it promotes an administrator if needed and runs a one-time permission migration. authenticate
 * sets the shared currentAccount, which the self-service, session and logout methods read, and
 * every account write goes through persistAccount.
 */
package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import model.UserAccount;

import repo.BenutzerRepo;

import util.AuditLogUtil;
import util.LogManager;

/**
 * UserManager verwaltet die Benutzerauthentifizierung, Profile und Rollen.
 * Die Persistenz erfolgt in der Tabelle Tabelle_Benutzer, mit Datei-Backup in users.properties.
 */
public class UserManager {
    private static final LogManager logger = LogManager.getInstance();
    private static final util.SecurityManager securityManager = util.SecurityManager.getInstance();

    /**
     * Must stay volatile for the double-checked locking in getInstance, so that no thread sees a
     * reference to a partly constructed manager.
     */
    private static volatile UserManager instance;
    private static final String DEFAULT_ADMIN_USER = "admin";
    /**
     * Resolved once when the class loads. The file holds one property per account, with the login
     * as key and the password hash as value, as written by saveUsersToEncryptedFile.
     */
    private static final String USER_FILE_PATH = DBPathHelper.getBasePath() + File.separator + "config" + File.separator + "users.properties";
    /**
     * Keys come from normalizeLogin, so " Bob" and "bob" address the same entry. getAccount
     * returns the stored objects themselves, and listAccounts copies only the references, so
     * changing an account obtained from either changes cached state.
     */
    private final Map<String, UserAccount> accountsByLogin = new ConcurrentHashMap<>();
    /**
     * Null means nobody is logged in. Only a successful authenticate starts a session.
     * updateOwnProfile and updateAccount refresh it, and logout, deleteUserInternal and
     * resetToDefaultAdmin clear it.
     */
    private volatile UserAccount currentAccount;
    private final BenutzerRepo benutzerRepo = new BenutzerRepo();

    /** Technischer Benutzername für automatische Hintergrundoperationen (kein Menschenkonto). */
    public static final String SYSTEM_USER_ID = "SYSTEM";

    /**
     * The first getInstance call therefore pays for database access, file reading and the
     * migrations.
     */
    private UserManager() {
        loadUsers();
    }

    /**
     * Reads the volatile field once into a local, so the fast path needs one volatile read. The
     * second check inside the lock stops two threads that both saw null from building two
     * managers.
     */
    public static UserManager getInstance() {
        UserManager result = instance;
        if (result == null) {
            synchronized (UserManager.class) {
                result = instance;
                if (result == null) {
                    instance = result = new UserManager();
                }
            }
        }
        return result;
    }

    /**
     * The order matters: both sources are merged before the administrator check, and the
     * permission migration sees the final role of every account.
     */
    private void loadUsers() {
        boolean fromDb = tryLoadFromDatabase();
        // A reachable but empty table also falls back to the file, so an installation that has
        // only the file keeps its users.
        if (!fromDb || accountsByLogin.isEmpty()) {
            loadUsersFromEncryptedFile();
            if (!accountsByLogin.isEmpty()) {
                // Runs only when the file produced accounts; migrateFileUsersToDatabaseIfPossible
                // then inserts them only into a table that is still empty.
                migrateFileUsersToDatabaseIfPossible();
            }
        }
        ensureAdministratorExistsAfterMigration();
        migrateAssignedPermissionsToFullSetIfNeeded();
        if (accountsByLogin.isEmpty()) {
            logger.logInfo("UserManager initialisiert – keine Benutzer vorhanden, Erstinstallation erforderlich");
        } else {
            logger.logInfo("UserManager initialisiert mit " + accountsByLogin.size() + " Benutzern");
        }
    }

    /**
     * Lädt Benutzer aus der Datenbank neu (nach DB-Setup/Login).
     */
    public synchronized void reloadFromDatabase() {
        // Unlike loadUsers, a reachable but empty table does not fall back to the file here; the
        // map simply stays empty.
        accountsByLogin.clear();
        if (!tryLoadFromDatabase()) {
            loadUsersFromEncryptedFile();
            migrateFileUsersToDatabaseIfPossible();
        }
        ensureAdministratorExistsAfterMigration();
        migrateAssignedPermissionsToFullSetIfNeeded();
    }

    /**
     * Returns true when the query succeeds, even with zero rows. The map is cleared only after
     * findAll returned, so a failing query leaves earlier entries in place. Rows without a login
     * are skipped. When two logins normalize to the same key, the later row replaces the earlier
     * one.
     */
    private boolean tryLoadFromDatabase() {
        try {
            List<UserAccount> list = DBManager.inTransaction(conn -> benutzerRepo.findAll(conn));
            accountsByLogin.clear();
            for (UserAccount a : list) {
                if (a.getLoginName() != null) {
                    accountsByLogin.put(normalizeLogin(a.getLoginName()), a);
                }
            }
            logger.logInfo("Benutzer aus DB geladen: " + accountsByLogin.size());
            return true;
        } catch (Exception e) {
            logger.logInfo("Benutzer-DB noch nicht verfügbar: " + e.getMessage());
            return false;
        }
    }

    private void migrateFileUsersToDatabaseIfPossible() {
        try {
            long dbCount = DBManager.inTransaction(conn -> benutzerRepo.countAll(conn));
            // Any existing row stops the migration, so file users are never mixed into a table
            // that already has accounts.
            if (dbCount > 0) {
                return;
            }
            List<UserAccount> toInsert = new ArrayList<>(accountsByLogin.values());
            DBManager.inTransactionVoid(conn -> {
                for (UserAccount a : toInsert) {
                    // Checks each login inside the same transaction, so a login that is already
                    // stored is not inserted twice.
                    if (benutzerRepo.findByLogin(conn, a.getLoginName()) == null) {
                        benutzerRepo.insert(conn, a);
                    }
                }
            });
            logger.logInfo("Legacy users.properties nach Tabelle_Benutzer migriert: " + toInsert.size());
        } catch (Exception e) {
            // Failures are only logged; the file accounts stay in memory for this run.
            logger.logWarning("Migration users.properties → DB übersprungen: " + e.getMessage());
        }
    }

    private void ensureAdministratorExistsAfterMigration() {
        // Only active administrators count. An inactive ADMINISTRATOR does not prevent a
        // promotion.
        boolean hasAdmin = accountsByLogin.values().stream()
                .anyMatch(a -> a.getRole() == UserRole.ADMINISTRATOR && a.isActive());
        if (hasAdmin || accountsByLogin.isEmpty()) {
            return;
        }
        // Takes the first account in ConcurrentHashMap iteration order. That order follows
        // hashing, not file or table order, so which account gets promoted cannot be chosen by
        // ordering the data.
        UserAccount first = accountsByLogin.values().iterator().next();
        first.setRole(UserRole.ADMINISTRATOR);
        // Extras are cleared because accountHasPermission grants administrators everything
        // regardless of assigned extras.
        first.setAssignedExtras(EnumSet.noneOf(UserPermission.class));
        persistAccount(first);
        logger.logInfo("Kein Administrator vorhanden – Benutzer hochgestuft: " + first.getLoginName());
    }

    /**
     * Einmalige Migration: Legacy-Zusatzrechte von Nicht-Admins auf den vollständigen
     * Rechtesatz ihrer Rolle erweitern.
     */
    private void migrateAssignedPermissionsToFullSetIfNeeded() {
        // The Config flag makes this a one-time step; once it is "true", later starts and reloads
        // skip the loop.
        if ("true".equalsIgnoreCase(Config.get("user.permissions.store.full", "false"))) {
            return;
        }
        if (accountsByLogin.isEmpty()) {
            // With no accounts there is nothing to migrate, so the flag is set at once and the
            // first accounts created later are never expanded.
            Config.setValue("user.permissions.store.full", "true");
            Config.saveProperties();
            return;
        }
        int changed = 0;
        for (UserAccount a : accountsByLogin.values()) {
            // Administrators need no stored extras, and without a role there is no set to expand
            // against.
            if (a.getRole() == null || a.getRole() == UserRole.ADMINISTRATOR) {
                continue;
            }
            EnumSet<UserPermission> legacy = a.getAssignedExtras();
            EnumSet<UserPermission> full = a.getRole().expandLegacyExtrasToFullSet(legacy);
            // Persists whenever the role's expansion differs from what is stored. Example: two
            // stored legacy extras that the role expands to a larger set are rewritten with that
            // set.
            if (!full.equals(legacy)) {
                a.setAssignedExtras(full);
                persistAccount(a);
                changed++;
            } else if (legacy.isEmpty()) {
                a.setAssignedExtras(full);
                persistAccount(a);
                changed++;
            }
        }
        // Written after the loop whatever persistAccount returned, so the migration does not run
        // again on the next start.
        Config.setValue("user.permissions.store.full", "true");
        Config.saveProperties();
        if (changed > 0) {
            logger.logInfo("Benutzerrechte auf vollständige Vergabe migriert: " + changed);
        }
    }

    public boolean authenticate(String username, String password) {
        if (username == null || password == null) {
            logger.logWarning("Ungültige Anmeldedaten: Benutzername oder Passwort ist null");
            return false;
        }

        // Lookup uses the normalized key, so login case and surrounding spaces do not matter for a
        // match.
        UserAccount account = accountsByLogin.get(normalizeLogin(username));
        // Unknown and inactive accounts give the same false result and the same failed-login audit
        // entry.
        if (account == null || !account.isActive()) {
            logger.logWarning("Anmeldeversuch mit unbekanntem/inaktivem Benutzer: " + username);
            AuditLogUtil.logLoginFailed(username);
            return false;
        }

        try {
            boolean ok = securityManager.verifyPassword(password, account.getPasswordHash());
            if (ok) {
                // Only a matching password replaces the session; a failed attempt leaves any
                // earlier session in place.
                currentAccount = account;
                logger.logInfo("Benutzer erfolgreich angemeldet: " + account.getLoginName());
                AuditLogUtil.logLogin(account.getLoginName());
            } else {
                logger.logWarning("Fehlgeschlagener Anmeldeversuch für Benutzer: " + username);
                AuditLogUtil.logLoginFailed(username);
            }
            return ok;
        } catch (Exception e) {
            // An exception from password verification counts as a failed login and is audited like
            // one.
            logger.logError("Fehler bei der Authentifizierung", e);
            AuditLogUtil.logLoginFailed(username);
            return false;
        }
    }

    /**
     * Verifiziert Zugangsdaten ohne die aktuelle Sitzung zu wechseln.
     */
    public boolean verifyCredentials(String username, String password) {
        // Same checks as authenticate, but without touching currentAccount or writing audit
        // entries. changePassword and deleteUser rely on this.
        if (username == null || password == null) {
            return false;
        }
        UserAccount account = accountsByLogin.get(normalizeLogin(username));
        if (account == null || !account.isActive()) {
            return false;
        }
        try {
            return securityManager.verifyPassword(password, account.getPasswordHash());
        } catch (Exception e) {
            logger.logError("Fehler bei Credential-Prüfung", e);
            return false;
        }
    }

    /**
     * Prüft Berechtigung für einen bestimmten Benutzer.
     */
    public boolean accountHasPermission(String username, UserPermission permission) {
        // getAccount returns null for a null name, so a null username also yields false.
        UserAccount account = getAccount(username);
        if (account == null || permission == null || !account.isActive()) {
            return false;
        }
        // Administrators short-circuit to true, which is why their assigned extras are kept empty
        // elsewhere. An inactive administrator was already rejected above.
        if (account.getRole() == UserRole.ADMINISTRATOR) {
            return true;
        }
        return account.getEffectivePermissions().contains(permission);
    }

    public boolean createUser(String username, String password) {
        if (username == null || password == null || username.isEmpty() || password.isEmpty()) {
            logger.logWarning("Ungültige Benutzerdaten für die Erstellung");
            return false;
        }

        // userExists normalizes the name, so "Bob" is refused when "bob" exists.
        if (userExists(username)) {
            logger.logWarning("Benutzername bereits vorhanden: " + username);
            return false;
        }

        try {
            UserAccount account = new UserAccount();
            // The login is stored trimmed but with its case kept; only the map key is lower-cased.
            account.setLoginName(username.trim());
            // The name fields are filled with the login because updateOwnProfile and the file
            // loader expect them to be non-null.
            account.setVorname(username.trim());
            account.setNachname(username.trim());
            account.setTelefon("");
            account.setEmail("");
            account.setPasswordHash(securityManager.hashPassword(password));
            account.setDefaultLanguage("de");
            // The very first account becomes ADMINISTRATOR and every later one MITARBEITER.
            // Example: on an empty map "anna" is admin, and a following "ben" is MITARBEITER.
            account.setRole(accountsByLogin.isEmpty() ? UserRole.ADMINISTRATOR : UserRole.MITARBEITER);
            account.setAssignedExtras(EnumSet.noneOf(UserPermission.class));
            account.setActive(true);
            // The map entry is added only after the database write succeeded, so a failed write
            // leaves no cached account behind.
            if (!persistAccount(account)) {
                return false;
            }
            accountsByLogin.put(normalizeLogin(account.getLoginName()), account);
            logger.logInfo("Neuer Benutzer erstellt: " + username + " Rolle=" + account.getRole());
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen des Benutzers", e);
            return false;
        }
    }

    public boolean createUser(UserAccount account, String plainPassword) {
        if (account == null || plainPassword == null || plainPassword.isEmpty()
                || account.getLoginName() == null || account.getLoginName().isBlank()) {
            return false;
        }
        // The permission check is skipped while no accounts exist, so the first account can be
        // created before anyone has logged in.
        if (!accountsByLogin.isEmpty()) {
            AccessControl.requirePermission(UserPermission.BENUTZERVERWALTUNG);
        }
        if (userExists(account.getLoginName())) {
            return false;
        }
        try {
            // The first account is forced to ADMINISTRATOR whatever role the caller set.
            if (accountsByLogin.isEmpty()) {
                account.setRole(UserRole.ADMINISTRATOR);
                account.setAssignedExtras(EnumSet.noneOf(UserPermission.class));
            } else if (account.getRole() == null) {
                account.setRole(UserRole.MITARBEITER);
            }
            if (account.getRole() != null) {
                UserRole role = account.getRole();
                EnumSet<UserPermission> grants = account.getAssignedExtras();
                // A non-admin with no extras receives the role's defaults, and any extra the role
                // forbids is then removed. Example: a MITARBEITER submitted with an empty set ends
                // up with MITARBEITER defaults minus forbidden ones.
                if (role != UserRole.ADMINISTRATOR) {
                    if (grants.isEmpty()) {
                        grants = role.defaultPermissions();
                    }
                    grants.removeIf(role::isPermissionForbidden);
                } else {
                    grants = EnumSet.noneOf(UserPermission.class);
                }
                account.setAssignedExtras(grants);
            }
            account.setPasswordHash(securityManager.hashPassword(plainPassword));
            // A language the caller set is kept; only null becomes "de".
            if (account.getDefaultLanguage() == null) {
                account.setDefaultLanguage("de");
            }
            if (!persistAccount(account)) {
                return false;
            }
            accountsByLogin.put(normalizeLogin(account.getLoginName()), account);
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen des Benutzers", e);
            return false;
        }
    }

    public boolean changePassword(String username, String oldPassword, String newPassword) {
        AccessControl.requireAuthenticated();
        String sessionLogin = getCurrentUser();
        // The login comparison is normalized. Someone other than the session user passes only with
        // BENUTZERVERWALTUNG, and even then the old password must match below.
        if ((sessionLogin == null || !normalizeLogin(sessionLogin).equals(normalizeLogin(username)))
                && !AccessControl.hasPermission(UserPermission.BENUTZERVERWALTUNG)) {
            logger.logWarning("Passwortänderung verweigert: nur eigenes Konto");
            return false;
        }
        if (!verifyCredentials(username, oldPassword)) {
            logger.logWarning("Passwortänderung fehlgeschlagen: Falsches altes Passwort");
            return false;
        }

        try {
            // Looked up again because verifyCredentials returns only a boolean.
            UserAccount account = accountsByLogin.get(normalizeLogin(username));
            if (account == null) {
                return false;
            }
            account.setPasswordHash(securityManager.hashPassword(newPassword));
            if (!persistAccount(account)) {
                return false;
            }
            // The audit entry records the change with a null old value and a fixed text, so no
            // hash is written to the audit log.
            AuditLogUtil.logUpdate("Tabelle_Benutzer", account.getLoginName(),
                    "Password", null, "geändert (Self-Service/Benutzer)");
            logger.logInfo("Passwort für Benutzer geändert: " + username);
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Ändern des Passworts", e);
            return false;
        }
    }

    /**
     * Aktualisiert Vorname, Nachname, Telefon und E-Mail des aktuell angemeldeten Benutzers
     * mit Audit-Log (Self-Service, kein BENUTZERVERWALTUNG nötig).
     */
    public boolean updateOwnProfile(UserAccount partial) {
        AccessControl.requireAuthenticated();
        // Requires a session because the target is always the logged-in account, never a login
        // taken from the argument.
        if (partial == null || currentAccount == null) {
            return false;
        }
        String sessionLogin = currentAccount.getLoginName();
        // A login in partial is optional, but if it is present it must match the session login
        // after normalization.
        if (partial.getLoginName() != null && !normalizeLogin(partial.getLoginName())
                .equals(normalizeLogin(sessionLogin))) {
            logger.logWarning("updateOwnProfile: Login-Mismatch, abgelehnt");
            return false;
        }
        String vorname = partial.getVorname() != null ? partial.getVorname().trim() : "";
        String nachname = partial.getNachname() != null ? partial.getNachname().trim() : "";
        String telefon = partial.getTelefon() != null ? partial.getTelefon().trim() : "";
        String email = partial.getEmail() != null ? partial.getEmail().trim() : "";
        // All four fields must be non-blank after trimming; role, permissions and other fields of
        // partial are ignored.
        if (vorname.isEmpty() || nachname.isEmpty() || telefon.isEmpty() || email.isEmpty()) {
            return false;
        }
        try {
            UserAccount existing = accountsByLogin.get(normalizeLogin(sessionLogin));
            if (existing == null) {
                return false;
            }
            String oldSummary = existing.getVorname() + "|" + existing.getNachname()
                    + "|" + existing.getTelefon() + "|" + existing.getEmail();
            existing.setVorname(vorname);
            existing.setNachname(nachname);
            existing.setTelefon(telefon);
            existing.setEmail(email);
            if (!persistAccount(existing)) {
                return false;
            }
            // Points the session at the stored object so later reads of currentAccount see the new
            // profile.
            currentAccount = existing;
            String newSummary = vorname + "|" + nachname + "|" + telefon + "|" + email;
            AuditLogUtil.logUpdate("Tabelle_Benutzer", existing.getLoginName(),
                    "Profil", oldSummary, newSummary);
            logger.logInfo("Eigenes Profil aktualisiert: " + sessionLogin);
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Aktualisieren des eigenen Profils", e);
            return false;
        }
    }

    /** Admin setzt Passwort ohne altes Passwort (Benutzerverwaltung). */
    public boolean adminResetPassword(String username, String newPassword) {
        // Gated by BENUTZERVERWALTUNG, then delegates to resetPassword, which needs no old
        // password.
        AccessControl.requirePermission(UserPermission.BENUTZERVERWALTUNG);
        return resetPassword(username, newPassword);
    }

    public boolean resetPassword(String username, String newPassword) {
        UserAccount account = accountsByLogin.get(normalizeLogin(username));
        // An unknown login or a null or empty new password gives false with nothing changed.
        if (account == null || newPassword == null || newPassword.isEmpty()) {
            return false;
        }
        try {
            account.setPasswordHash(securityManager.hashPassword(newPassword));
            if (!persistAccount(account)) {
                return false;
            }
            logger.logInfo("Passwort zurückgesetzt für: " + username);
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Zurücksetzen des Passworts", e);
            return false;
        }
    }

    /** Aktualisiert Profildaten eines bestehenden Kontos (ohne Passwortwechsel). */
    public boolean updateAccount(UserAccount updated) {
        // Only the login of updated is used for lookup; the stored login and password hash are
        // never overwritten here.
        AccessControl.requirePermission(UserPermission.BENUTZERVERWALTUNG);
        if (updated == null || updated.getLoginName() == null || updated.getLoginName().isBlank()) {
            return false;
        }
        String key = normalizeLogin(updated.getLoginName());
        UserAccount existing = accountsByLogin.get(key);
        if (existing == null) {
            return false;
        }
        try {
            // A null role becomes AUDITOR, the same fallback that getUserRole uses.
            UserRole newRole = updated.getRole() != null ? updated.getRole() : UserRole.AUDITOR;
            boolean wasAdmin = existing.getRole() == UserRole.ADMINISTRATOR && existing.isActive();
            // Protects the only active administrator: the change is refused if it would take away
            // the role or deactivate the account.
            if (wasAdmin && isLastActiveAdministrator(existing.getLoginName())) {
                if (newRole != UserRole.ADMINISTRATOR) {
                    logger.logWarning("Letzten Administrator nicht degradieren: " + updated.getLoginName());
                    return false;
                }
                if (!updated.isActive()) {
                    logger.logWarning("Letzten Administrator nicht deaktivieren: " + updated.getLoginName());
                    return false;
                }
            }
            // A separate guard for a map holding exactly one account that is an administrator,
            // active or not, so a single-user installation cannot lose its administrator.
            if (accountsByLogin.size() == 1 && existing.getRole() == UserRole.ADMINISTRATOR
                    && newRole != UserRole.ADMINISTRATOR) {
                logger.logWarning("Einzigen Benutzer nicht von Administrator degradieren: "
                        + updated.getLoginName());
                return false;
            }

            // Unlike createUser, an empty set is not filled from role defaults here;
            // administrators get an empty set and other roles lose only their forbidden extras.
            EnumSet<UserPermission> grants = updated.getAssignedExtras();
            if (newRole == UserRole.ADMINISTRATOR) {
                grants = EnumSet.noneOf(UserPermission.class);
            } else {
                grants.removeIf(newRole::isPermissionForbidden);
            }
            // Captured before the mutation so that a Permissions audit entry is written only when
            // the effective set really changed.
            String oldPerms = existing.getEffectivePermissions().toString();
            existing.setVorname(updated.getVorname());
            existing.setNachname(updated.getNachname());
            existing.setTelefon(updated.getTelefon());
            existing.setEmail(updated.getEmail());
            existing.setAbteilung(updated.getAbteilung());
            existing.setPersonalnummer(updated.getPersonalnummer());
            existing.setVorgesetzterLogin(updated.getVorgesetzterLogin());
            existing.setDefaultLanguage(updated.getDefaultLanguage());
            existing.setRole(newRole);
            existing.setAssignedExtras(grants);
            existing.setActive(updated.isActive());
            if (!persistAccount(existing)) {
                return false;
            }
            // When someone edits their own account, the session is pointed at the updated object.
            if (currentAccount != null && key.equals(normalizeLogin(currentAccount.getLoginName()))) {
                currentAccount = existing;
            }
            String newPerms = existing.getEffectivePermissions().toString();
            if (!oldPerms.equals(newPerms)) {
                AuditLogUtil.logUpdate("Tabelle_Benutzer", existing.getLoginName(),
                        "Permissions", oldPerms, newPerms);
            }
            AuditLogUtil.logUpdate("Tabelle_Benutzer", existing.getLoginName(),
                    "Record", null, "aktualisiert Rolle=" + newRole.name());
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Aktualisieren des Benutzers", e);
            return false;
        }
    }

    public boolean deleteUser(String username, String password) {
        // Checks the password of the account being deleted; deleteUserInternal then also requires
        // BENUTZERVERWALTUNG for the session.
        if (!verifyCredentials(username, password)) {
            logger.logWarning("Benutzerlöschung fehlgeschlagen: Falsches Passwort");
            return false;
        }
        return deleteUserInternal(username);
    }

    public boolean deleteUserInternal(String username) {
        AccessControl.requirePermission(UserPermission.BENUTZERVERWALTUNG);
        UserAccount account = accountsByLogin.get(normalizeLogin(username));
        if (account == null) {
            return false;
        }
        // Counts all active administrators, including the target. Example: active admin A and
        // inactive admin B give a count of 1, so deleting B is refused as well.
        if (account.getRole() == UserRole.ADMINISTRATOR) {
            long admins = accountsByLogin.values().stream()
                    .filter(a -> a.getRole() == UserRole.ADMINISTRATOR && a.isActive())
                    .count();
            if (admins <= 1) {
                logger.logWarning("Letzten Administrator nicht löschen: " + username);
                return false;
            }
        }
        try {
            try {
                DBManager.inTransactionVoid(conn -> {
                    // The repository receives username as given, while the map removal below uses
                    // the normalized key.
                    benutzerRepo.deleteByLogin(conn, username);
                });
            } catch (Exception dbEx) {
                logger.logWarning("DB-Löschen fehlgeschlagen: " + dbEx.getMessage());
                // A database failure returns before the map, the session or the file is touched.
                return false;
            }
            accountsByLogin.remove(normalizeLogin(username));
            // The case-insensitive comparison ends the session when the logged-in account is
            // deleted.
            if (currentAccount != null && username.equalsIgnoreCase(currentAccount.getLoginName())) {
                currentAccount = null;
            }
            // Rewrites the file from the map so the deleted login also disappears from the backup.
            saveUsersToEncryptedFile();
            logger.logInfo("Benutzer gelöscht: " + username);
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Löschen des Benutzers", e);
            return false;
        }
    }

    public String getCurrentUser() {
        return currentAccount != null ? currentAccount.getLoginName() : null;
    }

    /**
     * Liefert den aktuellen Benutzernamen oder {@link #SYSTEM_USER_ID} für automatische Vorgänge
     * ohne angemeldeten Benutzer.
     */
    public String getCurrentUserOrSystem() {
        String user = getCurrentUser();
        // A blank stored login is treated like no session.
        return user != null && !user.isBlank() ? user : SYSTEM_USER_ID;
    }

    /**
     * Ermittelt den logischen Benutzernamen für Audit-Felder (angemeldeter Benutzer oder SYSTEM).
     */
    public static String resolveUserIdOrSystem(String userId) {
        // An explicit id wins unless it is blank or one of the old "System"/"system" spellings;
        // otherwise the session user or SYSTEM_USER_ID is used.
        if (userId != null) {
            String trimmed = userId.trim();
            if (!trimmed.isEmpty() && !isLegacySystemStub(trimmed)) {
                return trimmed;
            }
        }
        try {
            return UserManager.getInstance().getCurrentUserOrSystem();
        } catch (Exception e) {
            return SYSTEM_USER_ID;
        }
    }

    /** Vereinheitlicht alte pseudo-Benutzer in UserId-Feldern auf {@link #SYSTEM_USER_ID}. */
    public static String normalizeStoredUserId(String userId) {
        // Example: null or "  " gives "SYSTEM", " system " gives "SYSTEM", and " bob " gives
        // "bob".
        if (userId == null || userId.isBlank()) {
            return SYSTEM_USER_ID;
        }
        String trimmed = userId.trim();
        if (isLegacySystemStub(trimmed)) {
            return SYSTEM_USER_ID;
        }
        return trimmed;
    }

    private static boolean isLegacySystemStub(String userId) {
        // Exact matches only, so "SYSTEM" is passed through unchanged and mixed forms such as
        // "sYstem" are not matched.
        return "System".equals(userId) || "system".equals(userId);
    }

    public UserAccount getCurrentAccount() {
        return currentAccount;
    }

    public boolean isAuthenticated() {
        return currentAccount != null;
    }

    public void logout() {
        if (currentAccount != null) {
            String user = currentAccount.getLoginName();
            logger.logInfo("Benutzer abgemeldet: " + user);
            AuditLogUtil.logLogout(user);
            currentAccount = null;
        }
    }

    public boolean isDefaultAdminUser(String username) {
        // Exact, case-sensitive comparison, unlike the normalized lookups used for accounts.
        return DEFAULT_ADMIN_USER.equals(username);
    }

    public int getUserCount() {
        return accountsByLogin.size();
    }

    public boolean userExists(String username) {
        return username != null && accountsByLogin.containsKey(normalizeLogin(username));
    }

    public UserAccount getAccount(String username) {
        if (username == null) {
            return null;
        }
        return accountsByLogin.get(normalizeLogin(username));
    }

    /**
     * Menschenlesbare Anzeige fuer Auswertungen (Anzeigename mit Login).
     * Kennt der Manager das Konto nicht, wird der getrimmte gespeicherte Wert geliefert.
     */
    public String formatUserDisplay(String loginOrUserId) {
        // Example: "system" gives "SYSTEM", an unknown " xy " gives "xy", and a known login gives
        // the account's display text with its login.
        if (loginOrUserId == null || loginOrUserId.isBlank()) {
            return SYSTEM_USER_ID;
        }
        String key = loginOrUserId.trim();
        if (isLegacySystemStub(key) || SYSTEM_USER_ID.equals(key)) {
            return SYSTEM_USER_ID;
        }
        UserAccount account = getAccount(key);
        return account != null ? account.getDisplayWithLogin() : key;
    }

    public List<UserAccount> listAccounts() {
        // A new list so callers can iterate while the map changes; the accounts inside are the
        // cached objects.
        return new ArrayList<>(accountsByLogin.values());
    }

    public boolean hasAdministrator() {
        return accountsByLogin.values().stream()
                .anyMatch(a -> a.getRole() == UserRole.ADMINISTRATOR && a.isActive());
    }

    public long countActiveAdministrators() {
        return accountsByLogin.values().stream()
                .filter(a -> a.getRole() == UserRole.ADMINISTRATOR && a.isActive())
                .count();
    }

    public boolean isLastActiveAdministrator(String login) {
        if (login == null || login.isBlank()) {
            return false;
        }
        UserAccount account = getAccount(login);
        if (account == null || account.getRole() != UserRole.ADMINISTRATOR || !account.isActive()) {
            return false;
        }
        // When the only account is this active administrator, it is the last one without counting.
        if (accountsByLogin.size() == 1) {
            return true;
        }
        // Otherwise the result is true when this account is the only active administrator.
        return countActiveAdministrators() <= 1;
    }

    public UserRole getUserRole(String username) {
        UserAccount a = getAccount(username);
        if (a != null && a.getRole() != null) {
            return a.getRole();
        }
        // Unknown accounts and accounts without a role fall back to AUDITOR.
        return UserRole.AUDITOR;
    }

    public UserRole getCurrentUserRole() {
        if (currentAccount != null && currentAccount.getRole() != null) {
            return currentAccount.getRole();
        }
        // Without a session the same AUDITOR fallback applies, so hasRole(UserRole.AUDITOR) is
        // also true when nobody is logged in.
        return UserRole.AUDITOR;
    }

    public boolean hasRole(UserRole role) {
        return getCurrentUserRole() == role;
    }

    public void loadUsersFromEncryptedFile() {
        try {
            File userFile = new File(USER_FILE_PATH);
            // A missing file is not an error; the map stays as it was.
            if (!userFile.exists()) {
                logger.logInfo("Benutzerdatei existiert nicht");
                return;
            }
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(userFile)) {
                // Read with java.util.Properties, the format that saveUsersToEncryptedFile writes.
                props.load(fis);
            }
            for (String username : props.stringPropertyNames()) {
                String hash = props.getProperty(username);
                // Entries with a blank hash are skipped, and so are logins already in the map, so
                // database accounts win over file entries with the same login.
                if (hash != null && !hash.trim().isEmpty() && !accountsByLogin.containsKey(normalizeLogin(username))) {
                    UserAccount a = new UserAccount();
                    a.setLoginName(username);
                    a.setVorname(username);
                    a.setNachname(username);
                    a.setTelefon("");
                    a.setEmail("");
                    a.setPasswordHash(hash.trim());
                    a.setDefaultLanguage("de");
                    // Every file account becomes BETRIEBSLEITER with empty extras, and its name
                    // fields are filled with the login.
                    a.setRole(UserRole.BETRIEBSLEITER);
                    a.setAssignedExtras(EnumSet.noneOf(UserPermission.class));
                    a.setActive(true);
                    accountsByLogin.put(normalizeLogin(username), a);
                }
            }
            // Logs the size of the whole map, not only the number of entries read from the file.
            logger.logInfo("Benutzer aus Datei geladen: " + accountsByLogin.size());
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Benutzer aus Datei", e);
        }
    }

    public void saveUsersToEncryptedFile() {
        try {
            File userFile = new File(USER_FILE_PATH);
            File parent = userFile.getParentFile();
            // Creates the config directory on first save.
            if (parent != null) {
                parent.mkdirs();
            }
            Properties props = new Properties();
            // Stores only the login and the hash; accounts missing either are left out, and the
            // file is replaced completely on each save.
            for (UserAccount a : accountsByLogin.values()) {
                if (a.getLoginName() != null && a.getPasswordHash() != null) {
                    props.setProperty(a.getLoginName(), a.getPasswordHash());
                }
            }
            try (FileOutputStream fos = new FileOutputStream(userFile)) {
                props.store(fos, "Beispielsoft Benutzerdaten (Hash; Legacy-Backup)");
            }
            logger.logInfo("Benutzer-Backup in Datei gespeichert: " + props.size());
        } catch (Exception e) {
            logger.logError("Fehler beim Speichern der Benutzerdatei", e);
        }
    }

    public void resetToDefaultAdmin() {
        try {
            // Clears the map and the session before touching the database, so memory is reset even
            // if the deletion fails.
            accountsByLogin.clear();
            currentAccount = null;
            try {
                DBManager.inTransactionVoid(conn -> {
                    // Deletes every stored row inside one transaction, looking each one up by its
                    // login.
                    for (UserAccount a : benutzerRepo.findAll(conn)) {
                        benutzerRepo.deleteByLogin(conn, a.getLoginName());
                    }
                });
            } catch (Exception dbEx) {
                logger.logWarning("DB-Reset Benutzer: " + dbEx.getMessage());
            }
            // Writes the now empty map, which leaves the file with no accounts. No account is
            // created here; the next createUser call makes the first account ADMINISTRATOR because
            // the map is empty.
            saveUsersToEncryptedFile();
            logger.logInfo("Benutzerverwaltung zurückgesetzt – neuer Admin muss angelegt werden");
        } catch (Exception e) {
            logger.logError("Fehler beim Zurücksetzen der Benutzerverwaltung", e);
        }
    }

    public void loadUsersFromDatabase() {
        // Same as reloadFromDatabase, including the file fallback and the migrations.
        reloadFromDatabase();
    }

    public void saveUsersToDatabase() {
        try {
            // Upserts every cached account through a single inTransactionVoid call.
            DBManager.inTransactionVoid(conn -> {
                for (UserAccount a : accountsByLogin.values()) {
                    UserAccount existing = benutzerRepo.findByLogin(conn, a.getLoginName());
                    if (existing == null) {
                        benutzerRepo.insert(conn, a);
                    } else {
                        // Copies the database id into the cached account so that update targets
                        // the existing row.
                        a.setId(existing.getId());
                        benutzerRepo.update(conn, a);
                    }
                }
            });
            logger.logInfo("Benutzer in DB gespeichert: " + accountsByLogin.size());
        } catch (Exception e) {
            logger.logError("Fehler beim Speichern der Benutzer in DB", e);
        }
    }

    /**
     * Every create, change and delete path that writes an account goes through here: insert if the
     * login is unknown, otherwise update by the stored id.
     */
    private boolean persistAccount(UserAccount account) {
        try {
            DBManager.inTransactionVoid(conn -> {
                UserAccount existing = benutzerRepo.findByLogin(conn, account.getLoginName());
                if (existing == null) {
                    benutzerRepo.insert(conn, account);
                } else {
                    account.setId(existing.getId());
                    benutzerRepo.update(conn, account);
                }
            });
        } catch (Exception e) {
            logger.logWarning("DB-Persistenz Benutzer fehlgeschlagen: " + e.getMessage());
            return false;
        }
        // The file backup is rewritten only after the database write succeeded; a failure returns
        // false before this point.
        saveUsersToEncryptedFile();
        return true;
    }

    private static String normalizeLogin(String login) {
        // Locale.ROOT keeps the key independent of the system locale, for example the Turkish
        // rules for dotted and dotless i. A null login throws, which is why callers check for null
        // first.
        return login.trim().toLowerCase(Locale.ROOT);
    }
}
