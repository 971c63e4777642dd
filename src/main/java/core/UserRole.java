/*
 * Maps role names to four roles and derives each role's permission set. fromString turns stored or
 * typed text into a role, defaultPermissions gives the starting set, and isPermissionForbidden
 * gives the hard exclusions. effectivePermissions and expandLegacyExtrasToFullSet combine a
 * caller's set with those two and drop every excluded permission. The enum keeps no mutable state,
 * and every permission set it returns is newly built.
 */
package core;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Cidaris-Rollenmodell mit Standard- und ausgeschlossenen Berechtigungen je Rolle.
 */
public enum UserRole {

    ADMINISTRATOR("Administrator"),
    BETRIEBSLEITER("Betriebsleiter"),
    MITARBEITER("Mitarbeiter"),
    AUDITOR("Auditor");

    private final String displayName;

    UserRole(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Input is trimmed and upper-cased first, so " admin " becomes "ADMIN" and yields
     * BETRIEBSLEITER, not ADMINISTRATOR. "administrator" reaches the default branch and matches
     * the constant name. Null, blank and unknown text all fall back to AUDITOR.
     */
    public static UserRole fromString(String name) {
        if (name == null || name.trim().isEmpty()) {
            return AUDITOR;
        }
        String n = name.trim().toUpperCase();
        switch (n) {
            case "ADMIN":
            case "VERWALTER":
                return BETRIEBSLEITER;
            case "PRODUKTION":
                return MITARBEITER;
            case "LESEZUGRIFF":
            case "LESERZUGRIFF":
                return AUDITOR;
            case "SYSTEM_ADMIN":
            case "SUPER_ADMIN":
                return ADMINISTRATOR;
            default:
                for (UserRole r : values()) {
                    if (r.name().equals(n)) {
                        return r;
                    }
                }
                return AUDITOR;
        }
    }

    /**
     * Every call builds a fresh mutable EnumSet, so callers may change the result without
     * affecting later calls.
     */
    public EnumSet<UserPermission> defaultPermissions() {
        switch (this) {
            case ADMINISTRATOR:
                return EnumSet.allOf(UserPermission.class);
            case BETRIEBSLEITER: {
                EnumSet<UserPermission> set = EnumSet.allOf(UserPermission.class);
                set.remove(UserPermission.CONFIG_KRITISCH);
                return set;
            }
            case MITARBEITER:
                return EnumSet.of(UserPermission.FACHDATEN_SCHREIBEN, UserPermission.MODUL_PRODUKTIONSDATEN);
            case AUDITOR:
                return EnumSet.of(
                    UserPermission.AUDIT_LESEN,
                    UserPermission.MODUL_DATENAUSWERTUNG,
                    UserPermission.MODUL_RUECKVERFOLGBARKEIT);
            default:
                return EnumSet.noneOf(UserPermission.class);
        }
    }

    /** Berechtigungen, die für diese Rolle technisch ausgeschlossen sind. */
    public boolean isPermissionForbidden(UserPermission perm) {
        // A null permission is never reported as forbidden. MITARBEITER uses a fixed blocklist,
        // while AUDITOR works as an allowlist: everything outside its three defaults is forbidden,
        // so no assignment can widen an auditor beyond them.
        if (perm == null || this == ADMINISTRATOR) {
            return false;
        }
        if (this == BETRIEBSLEITER) {
            return perm == UserPermission.CONFIG_KRITISCH;
        }
        if (this == MITARBEITER) {
            return perm == UserPermission.CONFIG_KRITISCH
                    || perm == UserPermission.BENUTZERVERWALTUNG
                    || perm == UserPermission.RECHNUNG_EXPORT;
        }
        if (this == AUDITOR) {
            return perm != UserPermission.AUDIT_LESEN
                    && perm != UserPermission.MODUL_DATENAUSWERTUNG
                    && perm != UserPermission.MODUL_RUECKVERFOLGBARKEIT;
        }
        return true;
    }

    /**
     * Wirksame Rechte: Administrator immer alle; sonst die zugewiesenen Rechte
     * (ohne Zuweisung die Rollen-Defaults), ausgeschlossene Rechte entfallen.
     */
    public EnumSet<UserPermission> effectivePermissions(Set<UserPermission> assignedPermissions) {
        // A non-empty assignment replaces the defaults instead of adding to them. Example for
        // MITARBEITER with {RECHNUNG_EXPORT, AUDIT_LESEN}: RECHNUNG_EXPORT is forbidden and
        // dropped, and the default FACHDATEN_SCHREIBEN is not added, giving {AUDIT_LESEN}.
        if (this == ADMINISTRATOR) {
            return EnumSet.allOf(UserPermission.class);
        }
        EnumSet<UserPermission> effective = EnumSet.noneOf(UserPermission.class);
        if (assignedPermissions != null && !assignedPermissions.isEmpty()) {
            for (UserPermission p : assignedPermissions) {
                if (p != null && !isPermissionForbidden(p)) {
                    effective.add(p);
                }
            }
        } else {
            effective.addAll(defaultPermissions());
        }
        effective.removeIf(this::isPermissionForbidden);
        return effective;
    }

    /**
     * Rollen-Defaults plus erlaubte Legacy-Zusatzrechte; für Administrator ein leerer Satz.
     */
    public EnumSet<UserPermission> expandLegacyExtrasToFullSet(
            Set<UserPermission> legacyExtras) {
        // Unlike effectivePermissions, the administrator gets an empty set here, not all
        // permissions.
        if (this == ADMINISTRATOR) {
            return EnumSet.noneOf(UserPermission.class);
        }
        EnumSet<UserPermission> full = defaultPermissions();
        if (legacyExtras != null) {
            for (UserPermission p : legacyExtras) {
                if (p != null && !isPermissionForbidden(p)) {
                    full.add(p);
                }
            }
        }
        full.removeIf(this::isPermissionForbidden);
        return full;
    }

    /**
     * Judged from role defaults only, never from assigned permissions: true for ADMINISTRATOR,
     * BETRIEBSLEITER and MITARBEITER (whose defaults hold FACHDATEN_SCHREIBEN), false for AUDITOR.
     */
    public boolean darfSchreiben() {
        return defaultPermissions().contains(UserPermission.FACHDATEN_SCHREIBEN)
                || this == ADMINISTRATOR
                || this == BETRIEBSLEITER;
    }

    public boolean istAdministrator() {
        return this == ADMINISTRATOR;
    }

    /** @deprecated Verwende {@link #istAdministrator()} */
    @Deprecated
    public boolean istAdmin() {
        // Also true for BETRIEBSLEITER, so for that role it answers differently from
        // istAdministrator.
        return this == ADMINISTRATOR || this == BETRIEBSLEITER;
    }

    public static Set<UserPermission> unmodifiableCopy(EnumSet<UserPermission> set) {
        // The argument is copied before wrapping, so later changes to it do not show through the
        // returned view.
        return Collections.unmodifiableSet(EnumSet.copyOf(set));
    }
}
