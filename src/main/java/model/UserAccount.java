/*
 * Holds one user account's profile, login, password hash, role and extra permissions as a plain
 * mutable bean. Display names come from the trimmed first name, last name and login. Effective
 * permissions come from the role combined with the assigned extras.
 */
package model;

import java.time.Instant;
import java.util.EnumSet;

import core.UserPermission;
import core.UserRole;

/**
 * Ein Benutzerkonto, entspricht einer Zeile in {@code Tabelle_Benutzer}
 * (Abbildung in {@code repo.BenutzerRepo}).
 */
public class UserAccount {

    private long id;
    private String loginName;
    private String vorname;
    private String nachname;
    private String telefon;
    private String email;
    private String abteilung;
    private String personalnummer;
    private String passwordHash;
    private String vorgesetzterLogin;
    private String defaultLanguage;
    private UserRole role;
    /** Zugewiesene Rechte; nie null. */
    private EnumSet<UserPermission> assignedExtras = EnumSet.noneOf(UserPermission.class);
    private boolean active;
    private Instant createdAt;
    private Instant updatedAt;

    public UserAccount() {
    }

    /** Vor- und Nachname; ohne Namen der Login-Name (nie null, wird sortiert und verglichen). */
    public String getDisplayName() {
        // Trims each part and the joined result; e.g. vorname " A " and nachname null give "A",
        // while both null give the trimmed login, or "" when the login is null too.
        String name = (trim(vorname) + " " + trim(nachname)).trim();
        return name.isEmpty() ? trim(loginName) : name;
    }

    /** Anzeige als "Vorname Nachname (login)"; ohne Namen nur der Login-Name. */
    public String getDisplayWithLogin() {
        String name = getDisplayName();
        String login = trim(loginName);
        // Example: names "A B" and login "ab" give "A B (ab)"; without names the display name
        // already is the login, so no suffix is added.
        return name.equals(login) || login.isEmpty() ? name : name + " (" + login + ")";
    }

    /** Rollen-Defaults bzw. zugewiesene Rechte gemäss {@link UserRole#effectivePermissions}; ohne Rolle keine. */
    public EnumSet<UserPermission> getEffectivePermissions() {
        // Without a role the assigned extras are ignored and the result is an empty set.
        return role != null ? role.effectivePermissions(assignedExtras) : EnumSet.noneOf(UserPermission.class);
    }

    private static String trim(String s) {
        // Null-safe trim; null becomes "".
        return s != null ? s.trim() : "";
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getLoginName() { return loginName; }
    public void setLoginName(String loginName) { this.loginName = loginName; }

    public String getVorname() { return vorname; }
    public void setVorname(String vorname) { this.vorname = vorname; }

    public String getNachname() { return nachname; }
    public void setNachname(String nachname) { this.nachname = nachname; }

    public String getTelefon() { return telefon; }
    public void setTelefon(String telefon) { this.telefon = telefon; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getAbteilung() { return abteilung; }
    public void setAbteilung(String abteilung) { this.abteilung = abteilung; }

    public String getPersonalnummer() { return personalnummer; }
    public void setPersonalnummer(String personalnummer) { this.personalnummer = personalnummer; }

    public String getPasswordHash() { return passwordHash; }
    public void setPasswordHash(String passwordHash) { this.passwordHash = passwordHash; }

    public String getVorgesetzterLogin() { return vorgesetzterLogin; }
    public void setVorgesetzterLogin(String vorgesetzterLogin) { this.vorgesetzterLogin = vorgesetzterLogin; }

    public String getDefaultLanguage() { return defaultLanguage; }
    public void setDefaultLanguage(String defaultLanguage) { this.defaultLanguage = defaultLanguage; }

    public UserRole getRole() { return role; }
    public void setRole(UserRole role) { this.role = role; }

    /**
     * Returns the held set itself, so changes made by the caller change this account.
     */
    public EnumSet<UserPermission> getAssignedExtras() { return assignedExtras; }
    public void setAssignedExtras(EnumSet<UserPermission> assignedExtras) {
        // Null is replaced by an empty set so the never-null rule on assignedExtras holds.
        this.assignedExtras = assignedExtras != null ? assignedExtras : EnumSet.noneOf(UserPermission.class);
    }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(Instant updatedAt) { this.updatedAt = updatedAt; }
}
