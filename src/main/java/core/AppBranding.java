package core;

/**
 * Zentrale Produkt-Identität für Desktop-GUI und Distribution.
 */
public final class AppBranding {

	/** Einheitliche Marken-Schreibweise. */
	public static final String PRODUCT_NAME = "Fruvana";

	/** Untertitel neben Wortmarke und Versionszeilen (sachliche Bezeichnung). */
	public static final String PRODUCT_TAGLINE = "INTELLIGENTE MOSTEREI-SOFTWARE";

	/** Fachliche Einordnung unter dem Untertitel. */
	public static final String PRODUCT_DOMAIN_LINE = "Produktionsmanagement & Rückverfolgbarkeit";

	/** Website-Adressen. */
	public static final String WEBSITE_HOST = "fruvana.example";
	public static final String WEBSITE_URL = "https://www.fruvana.example";
	public static final String WEBSITE_URL_SHORT = "https://fruvana.example";

	/** Basis-URL für gehostete Dateien. */
	public static final String FILES_BASE_URL = "https://files.fruvana.example";

	public static final String WIDGET_EMBED_URL = "https://widget.fruvana.example/embed.js";
	public static final String API_BASE_URL = "https://api.fruvana.example/v1";

	// System-Mailadresse und SMTP-Host des Herstellers
	public static final String SYSTEM_MAIL = "system@fruvana.example";
	public static final String SYSTEM_SMTP_HOST = "smtp.hosting.example";
	public static final String HELP_DIENSTE_URL = "https://fruvana.example/hilfe/#dienste";

	/** Vertreiber / Kooperationspartner. */
	public static final String DISTRIBUTOR_NAME = "Beispiel Vertriebspartner AG";
	public static final String DISTRIBUTOR_WEBSITE = "https://vertriebspartner.example/";
	public static final String DISTRIBUTOR_ROLE = "Vertreiber";
	public static final String DISTRIBUTOR_CONTACT = "hello@vertriebspartner.example";
	public static final String DISTRIBUTOR_LOGO_RESOURCE = "/rsc/ew-logo.svg";

	public static final String PUBLIC_COPYRIGHT = "© 2026 Fruvana";

	public static final String CONNECT_PRODUCT_NAME = "Fruvana Connect";

	/** Schriftart-Hinweis für die Wortmarke. */
	public static final String WORDMARK_FONT_METHOD_HINT = "Bahnschrift";

	private AppBranding() {
	}

	/** Produktkennung mit Version. */
	public static String productVersionLine(String version) {
		// A null version gives the literal text "null" after the "v".
		return PRODUCT_NAME + " v" + version;
	}

	/** PDF-Producer — Langfassung für Metadaten. */
	public static String pdfProducer() {
		return PRODUCT_NAME + " - " + PRODUCT_DOMAIN_LINE;
	}

	/** Fußzeile / Kopfzeile mit Domain, ASCII-Trenner. */
	public static String pdfBrandHostLine() {
		// Uses only ASCII separators, a hyphen and a pipe, unlike the en dash used in windowTitle.
		return PRODUCT_NAME + " - " + PRODUCT_DOMAIN_LINE + " | " + WEBSITE_HOST;
	}

	/** PDF-Dokumenttitel einer Produktion. */
	public static String productionDocumentTitle(int prodId) {
		return "Produktion Nr. " + prodId;
	}

	/** Eigentümerblock für den About-Dialog. */
	public static String aboutOwnershipLines() {
		return PUBLIC_COPYRIGHT + "\n" + "Vertreiber: " + DISTRIBUTOR_NAME + "\n"
				+ DISTRIBUTOR_WEBSITE + "\n" + DISTRIBUTOR_CONTACT;
	}

	/**
	 * Gibt die konfigurierte Files-URL getrimmt zurück; ist sie leer oder
	 * null, wird der übergebene Wert unverändert zurückgegeben.
	 */
	public static String resolveFilesUrl(String configured) {
		// Unlike resolveProductWebsiteUrl there is no fallback here. Null stays null, and a blank
		// value is returned untrimmed.
		if (configured != null && !configured.isBlank()) {
			return configured.trim();
		}
		return configured;
	}

	/** Konfigurierte Website-URL, sonst die Standard-Website. */
	public static String resolveProductWebsiteUrl(String configured) {
		if (configured != null && !configured.isBlank()) {
			return configured.trim();
		}
		return WEBSITE_URL;
	}

	/** Fenstertitel immer mit einheitlicher Marke. */
	public static String windowTitle(String suffix) {
		// A null or blank suffix gives the bare product name; otherwise an en dash separates name
		// and suffix.
		if (suffix == null || suffix.isBlank()) {
			return PRODUCT_NAME;
		}
		return PRODUCT_NAME + " – " + suffix;
	}

	/**
	 * Kundenzeile: Lizenznehmer, ohne gültige Lizenz der Vertreiber,
	 * jeweils mit Produktname.
	 */
	public static String clientLegalSubtitle() {
		String name = Config.getLicensee();
		// The placeholder licensee counts as no licence. It is compared trimmed and
		// case-insensitively, and the distributor name replaces it.
		if (name == null || name.isBlank() || "Unlizenzierte Version".equalsIgnoreCase(name.trim())) {
			name = DISTRIBUTOR_NAME;
		}
		return name.trim() + " & " + PRODUCT_NAME;
	}
}
