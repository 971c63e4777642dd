package util;

import core.Config;
import core.SharedConfigManager;

/**
 * Auswaehlbare Schemata fuer Los-IDs.
 * <p>
 * Jedes Format hat einen Config-Wert, einen Anzeigenamen, ein Muster,
 * ein Beispiel und ein Limit fuer die laufende Nummer.
 * <p>
 * Konfiguriert wird das Format ueber {@link #CONFIG_KEY}.
 */
public enum LosNummerFormat {

	/**
	 * Declaration order is the order of values(), which LosAnzeige.laufendeNummer(String) walks.
	 * The last argument is the highest laufende Nummer that LosAnzeige.format accepts, so 1000 is
	 * rejected for DATUM.
	 */
	DATUM("datum", "Datum + laufende Nr. (Standard)",
			"L{JJMMTT}-{lfd. Nr.}", "L250915-3",
			999),
	JAHR("jahr", "Jahr + laufende Nr.",
			"L{JJJJ}-{lfd. Nr.}", "L2025-147",
			99999),
	FORTLAUFEND("fortlaufend", "Rein fortlaufend",
			"L{lfd. Nr.}", "L1074",
			999999);

	/** Config-Key, ueber den das Format konfiguriert wird. */
	public static final String CONFIG_KEY = "los.nummer.format";
	public static final String CONFIG_CATEGORY = "LOSNUMMER";

	/**
	 * This value is stored in the configuration. Changing it makes existing settings fall back to
	 * DATUM without notice.
	 */
	private final String configWert;
	private final String anzeigeName;
	private final String muster;
	private final String beispiel;
	private final int maxLfd;

	LosNummerFormat(String configWert, String anzeigeName, String muster, String beispiel, int maxLfd) {
		this.configWert = configWert;
		this.anzeigeName = anzeigeName;
		this.muster = muster;
		this.beispiel = beispiel;
		this.maxLfd = maxLfd;
	}

	/** Stabiler Config-Wert, nicht der Anzeigename. */
	public String configWert() {
		return configWert;
	}

	/** Kurzname fuer Beschriftungen. */
	public String anzeigeName() {
		return anzeigeName;
	}

	/** Aufbau der Los-ID, z.B. {@code L{JJMMTT}-{lfd. Nr.}}. */
	public String muster() {
		return muster;
	}

	/** Konkretes Beispiel, passend zum jeweiligen Muster/Format. */
	public String beispiel() {
		return beispiel;
	}

	/** Limit der laufenden Nummern fuer dieses Format. */
	public int maxLfd() {
		return maxLfd;
	}

	/** Beschriftung fuer Dropdowns: Kurzname · Beispiel. */
	@Override
	public String toString() {
		return anzeigeName + "  \u00b7  " + beispiel;
	}

	/**
	 * Format zum Config-Wert. Unbekannte oder leere Eingaben fallen auf
	 * {@link #DATUM} zurueck.
	 */
	public static LosNummerFormat fromConfigWert(String raw) {
		if (raw == null || raw.isBlank()) {
			return DATUM;
		}
		String trimmed = raw.trim();
		for (LosNummerFormat f : values()) {
			// Matching happens after trimming and ignores case, so " JAHR " selects JAHR.
			if (f.configWert.equalsIgnoreCase(trimmed)) {
				return f;
			}
		}
		return DATUM;
	}

	/**
	 * Aktuell konfiguriertes Los-ID-Format; die geteilte Konfiguration hat
	 * Vorrang vor der lokalen.
	 */
	public static LosNummerFormat aktuell() {
		String shared = SharedConfigManager.get(CONFIG_KEY, null);
		// A blank shared value counts as unset, and the local value applies. Without a local
		// value, DATUM is used.
		if (shared != null && !shared.isBlank()) {
			return fromConfigWert(shared);
		}
		return fromConfigWert(Config.get(CONFIG_KEY, DATUM.configWert));
	}
}
