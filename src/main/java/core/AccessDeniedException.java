/*
 * Unchecked exception for failed authorization checks, carrying the required permission, or null
 * when none applies, such as when the user is not logged in.
 */
package core;

/**
 * Wird geworfen, wenn eine Berechtigungsprüfung scheitert.
 */
public class AccessDeniedException extends RuntimeException {

	private final UserPermission requiredPermission;

	public AccessDeniedException(String message) {
		this(message, null);
	}

	public AccessDeniedException(String message, UserPermission requiredPermission) {
		super(message);
		this.requiredPermission = requiredPermission;
	}

	public UserPermission getRequiredPermission() {
		return requiredPermission;
	}
}
