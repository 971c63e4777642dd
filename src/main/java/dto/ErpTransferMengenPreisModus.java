/*
 * Quantity price modes for the ERP transfer, each with a lowercase code. fromCode maps text back
 * to a mode and falls back to AUS.
 */
package dto;

import java.util.Locale;

/** Modus für Mengenpreise beim ERP-Transfer. */
public enum ErpTransferMengenPreisModus {

	AUS("aus"),
	RABATT("rabatt"),
	FIX("fix"),
	NACH_GEBINDE("nach_gebinde");

	public final String code;

	ErpTransferMengenPreisModus(String code) {
		this.code = code;
	}

	public static ErpTransferMengenPreisModus fromCode(String raw) {
		if (raw == null || raw.isBlank()) {
			return AUS;
		}
		// Trimmed and lower-cased with Locale.ROOT, so " Rabatt " matches RABATT whatever the
		// system locale is. Null, blank or unknown input yields AUS.
		String t = raw.trim().toLowerCase(Locale.ROOT);
		for (ErpTransferMengenPreisModus m : values()) {
			if (m.code.equals(t)) {
				return m;
			}
		}
		return AUS;
	}
}
