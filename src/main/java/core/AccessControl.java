/*
 * Static permission gate for the desktop client: checks read the current account or role from the
 * UserManager singleton, and each require method either returns or ends in deny, which logs,
 * audits ACCESS_DENIED and throws AccessDeniedException. The invoice-export check adds an optional
 * second-person confirmation, switched on by config, and writes its own audit record before the
 * caller's export logic runs.
 */
package core;

import gui.dialog.SecondUserConfirmDialog;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.EnumSet;

import javax.swing.FocusManager;
import javax.swing.SwingUtilities;

import model.UserAccount;

import service.AuditLogService;

import util.AuditLogUtil;
import util.LogManager;

/**
 * Berechtigungsprüfungen (Desktop-Client). Bei fehlender Berechtigung:
 * Audit {@code ACCESS_DENIED} und {@link AccessDeniedException}.
 */
public final class AccessControl {

	private static final LogManager logger = LogManager.getInstance();

	private AccessControl() {
	}

	public static boolean isAuthenticated() {
		return UserManager.getInstance().isAuthenticated();
	}

	/**
	 * Interaktive GUI-Session ist identisch mit angemeldetem Benutzer, gleicher
	 * Zustand wie {@link #isAuthenticated()}.
	 */
	public static boolean isInteractiveSession() {
		return isAuthenticated();
	}

	public static UserAccount currentAccount() {
		return UserManager.getInstance().getCurrentAccount();
	}

	/**
	 * The account's own role takes precedence; if there is no account, or its role is null,
	 * UserManager's current user role is used.
	 */
	public static UserRole currentRole() {
		UserAccount acc = currentAccount();
		if (acc != null && acc.getRole() != null) {
			return acc.getRole();
		}
		return UserManager.getInstance().getCurrentUserRole();
	}

	/**
	 * A null permission or an unauthenticated session yields false; administrators pass every
	 * check, whether via the account or via the role fallback.
	 */
	public static boolean hasPermission(UserPermission permission) {
		if (permission == null) {
			return false;
		}
		if (!isAuthenticated()) {
			return false;
		}
		UserAccount acc = currentAccount();
		if (acc != null) {
			if (acc.getRole() == UserRole.ADMINISTRATOR) {
				return true;
			}
			return acc.getEffectivePermissions().contains(permission);
		}
		UserRole role = UserManager.getInstance().getCurrentUserRole();
		if (role == UserRole.ADMINISTRATOR) {
			return true;
		}
		// Without an account, only the role's permissions are used, with an empty extra set.
		return role.effectivePermissions(EnumSet.noneOf(UserPermission.class)).contains(permission);
	}

	public static void requireAuthenticated() {
		if (!isAuthenticated()) {
			deny("Nicht angemeldet", null);
		}
	}

	public static void requirePermission(UserPermission permission) {
		// Because this equals isAuthenticated, a logged-out caller is denied with the permission
		// attached before hasPermission is reached.
		if (!isInteractiveSession()) {
			deny("Nicht angemeldet", permission);
		}
		if (!hasPermission(permission)) {
			deny("Keine Berechtigung: " + permission, permission);
		}
	}

	/** Fachdaten schreiben. */
	public static void requireWriteAccess() {
		requirePermission(UserPermission.FACHDATEN_SCHREIBEN);
	}

	/** Stammdatenverwaltung. */
	public static void requireStammdatenverwaltung() {
		requirePermission(UserPermission.STAMMDATENVERWALTUNG);
	}

	public static void requireAdministrator() {
		requireAuthenticated();
		// The check is on the role, not a permission; CONFIG_KRITISCH is only the value carried by
		// the exception.
		if (currentRole() != UserRole.ADMINISTRATOR) {
			deny("Nur Administrator", UserPermission.CONFIG_KRITISCH);
		}
	}

	/**
	 * Rechnungsexport (ERP-Transfer / Datei-Export): Berechtigung prüfen,
	 * optional Vier-Augen-Bestätigung, Audit <em>vor</em> Fachlogik.
	 *
	 * @param details optionale Kurz-Details für Audit-Feld ({@code details})
	 */
	public static void requireRechnungExportAndAudit(String details) {
		requireAuthenticated();
		// The login check comes first, so a logged-out user is denied with no permission attached.
		requirePermission(UserPermission.RECHNUNG_EXPORT);
		if (isVierAugenExportEnabled()) {
			// Ohne aktives Fenster (Programm nicht im Vordergrund) warf getWindowAncestor(null) eine NPE
			Window aktiv = FocusManager.getCurrentManager().getActiveWindow();
			// Owner resolution tries the active window's ancestor, then the keyboard focus
			// manager's active window; a null owner is still passed on.
			Window owner = aktiv != null ? SwingUtilities.getWindowAncestor(aktiv) : null;
			if (owner == null) {
				owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
			}
			String second = SecondUserConfirmDialog.confirmDifferentUserWithPermission(
					owner, UserPermission.RECHNUNG_EXPORT, "Vier-Augen: Rechnungs-/ERP-Export");
			if (second == null) {
				deny("Vier-Augen-Bestätigung abgebrochen oder fehlgeschlagen", UserPermission.RECHNUNG_EXPORT);
			}
			// Example: details "Datei" and second user "u2" give "Datei; vierAugenBy=u2"; null
			// details give "vierAugenBy=u2".
			details = (details != null ? details + "; " : "") + "vierAugenBy=" + second;
		}
		String user = UserManager.getInstance().getCurrentUser();
		try {
			// With no details the audit field is "start"; a null user becomes "UNKNOWN" in the
			// target field.
			new AuditLogService().log(user, "RECHNUNG_EXPORT", "ERPTransfer", user != null ? user : "UNKNOWN",
					"Export", null, details != null ? details : "start", null, null, null);
		} catch (Exception e) {
			logger.logError("Audit RECHNUNG_EXPORT fehlgeschlagen – Export abgebrochen (Fail-Safe)", e);
			// A failed audit is turned into a denial, so the caller's export cannot run unaudited.
			throw new AccessDeniedException("Export abgebrochen: Audit-Protokollierung fehlgeschlagen.",
					UserPermission.RECHNUNG_EXPORT);
		}
	}

	private static boolean isVierAugenExportEnabled() {
		try {
			// Only a case-insensitive "true" enables it; any error while reading the config leaves
			// it disabled.
			return "true".equalsIgnoreCase(Config.get("security.rechnung.export.vier_augen", "false"));
		} catch (Exception e) {
			return false;
		}
	}

	private static void deny(String message, UserPermission perm) {
		String user = UserManager.getInstance().getCurrentUser();
		logger.logWarning("AccessDenied user=" + user + " msg=" + message);
		// Audit failure is only logged so the denial below is still thrown.
		try {
			AuditLogUtil.logAccessDenied(user != null ? user : "UNKNOWN", message);
		} catch (Exception e) {
			logger.logError("Audit ACCESS_DENIED fehlgeschlagen", e);
		}
		throw new AccessDeniedException(message, perm);
	}
}
