/*
 * Classifies API key strings by their fixed role prefix, connector, admin or widget, so every key
 * check uses the same prefix constants.
 */
package core;

/**
 * Vereinheitlichte Rollen-Prefixe fuer API-Keys, um konsistente
 * Key-Validierung sicherzustellen.
 */
public final class ApiKeyPrefixes {

	public static final String CONNECTOR = "CD_PROD_CONN_";
	public static final String ADMIN = "CD_PROD_ADM_";
	public static final String WIDGET = "CD_PROD_WIDG_";

	private ApiKeyPrefixes() {}

	public static boolean isConnector(String key) {
		return startsWith(key, CONNECTOR);
	}

	public static boolean isAdmin(String key) {
		return startsWith(key, ADMIN);
	}

	public static boolean isWidget(String key) {
		return startsWith(key, WIDGET);
	}

	/**
	 * Case-sensitive prefix match; a null key matches no role.
	 */
	private static boolean startsWith(String key, String prefix) {
		return key != null && key.startsWith(prefix);
	}
}
