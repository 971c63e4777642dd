package gui.component;

import java.util.Locale;
import java.util.Objects;

/**
 * Einheitliche Darstellung von Listeneinträgen in administrativen Verwaltungs-Ansichten
 * (z. B. Lohnarten, Bereiche) mit Status-Badge und optionalem Zusatz-Badge:
 * Anzeige immer ohne Prefix (z. B. kein "Status:", kein "Inhaltsarten:"),
 * semantische Farben über {@link StatusBadgeTableValue.Semantic},
 * kleines Rechteck daneben wenn Inhaltsarten/Zusatz vorhanden.
 * Spezialeinträge (z. B. „Keine Bereiche vorhanden.“) werden über {@link #systemMessage} ohne Badge dargestellt.
 */
public final class VerwaltungListenEintrag {

	private final String bezeichnung;

	/** Teil nach der Bezeichnung ohne Prefix (z. B. "  "), kein "Status:" / kein "Inhaltsarten:". */
	private final String detailSuffix;

	/** Nur der Status-Text; wird im Badge nur angezeigt. */
	private final String statusText;

	/** Zusatz-Badge rechts (z. B. Inhaltsarten-Name wie "Verpackung"). Leer = kein zweites Badge. */
	private final String zusatzBadgeText;

	private final StatusBadgeTableValue.Semantic zusatzBadgeSemantic;

	/** Wenn true: Text wird als reine Nachricht ohne Status-Badge dargestellt (z. B. „Keine Bereiche vorhanden.“). */
	private final boolean systemMessage;

	private VerwaltungListenEintrag(String bezeichnung, String detailSuffix, String statusText,
			String zusatzBadgeText, StatusBadgeTableValue.Semantic zusatzBadgeSemantic, boolean systemMessage) {
		this.bezeichnung = bezeichnung;
		// Null suffix and extra-badge text are stored as "", and a null semantic as NEUTRAL. The
		// status text may stay null.
		this.detailSuffix = detailSuffix != null ? detailSuffix : "";
		this.statusText = statusText;
		this.zusatzBadgeText = zusatzBadgeText != null ? zusatzBadgeText : "";
		this.zusatzBadgeSemantic = zusatzBadgeSemantic != null ? zusatzBadgeSemantic : StatusBadgeTableValue.Semantic.NEUTRAL;
		this.systemMessage = systemMessage;
	}

	/**
	 * Spezialeintrag für Systemmeldungen (z. B. „Keine Bereiche vorhanden.“).
	 * Wird ohne Status-Badge dargestellt.
	 */
	public static VerwaltungListenEintrag systemMessage(String text) {
		// The message text is stored as the bezeichnung. getBezeichnung hides it, but
		// getAnzeigeText returns it.
		return new VerwaltungListenEintrag(text, "", null, "", StatusBadgeTableValue.Semantic.NEUTRAL, true);
	}

	/**
	 * Standard-Eintrag mit Bezeichnung und Status (Status als farbiges Badge).
	 */
	public static VerwaltungListenEintrag mitStatus(String bezeichnung, String detailSuffix, String statusText) {
		return new VerwaltungListenEintrag(bezeichnung, detailSuffix, statusText, "",
				StatusBadgeTableValue.Semantic.NEUTRAL, false);
	}

	/**
	 * Eintrag mit Status-Badge und optionalem Zusatz-Badge rechts (z. B. Inhaltsarten).
	 * Inhaltsart wird als kleines Ticket/Rechteck neben dem Status angezeigt, ohne "Inhaltsarten:"-Prefix.
	 *
	 * @param bezeichnung               Hauptbezeichnung
	 * @param detailSuffix              Weiterer Text nach der Bezeichnung ohne Prefix (z. B. "  ")
	 * @param statusText                Status (wird im Badge angezeigt, z. B. "Aktiv" / "Deaktiviert")
	 * @param hatVerpackung             true = Zusatz-Badge für Inhaltsart "Verpackung"
	 * @param verpackungBezeichnung     Wort(e) dieser Zeile (z. B. "Ampullen") – wird im Badge angezeigt; null/leer → Fallback "Verpackung"
	 */
	public static VerwaltungListenEintrag mitStatusUndVerpackung(String bezeichnung, String detailSuffix,
			String statusText, boolean hatVerpackung, String verpackungBezeichnung) {
		String zusatz;
		StatusBadgeTableValue.Semantic semantic;
		if (hatVerpackung) {
			// A null or blank label falls back to "Verpackung". Otherwise the label is trimmed.
			zusatz = (verpackungBezeichnung != null && !verpackungBezeichnung.isBlank())
					? verpackungBezeichnung.trim()
					: "Verpackung";
			semantic = StatusBadgeTableValue.Semantic.INFO;
		} else {
			zusatz = "";
			semantic = StatusBadgeTableValue.Semantic.NEUTRAL;
		}
		return new VerwaltungListenEintrag(bezeichnung, detailSuffix, statusText, zusatz, semantic, false);
	}

	public boolean isSystemMessage() {
		return systemMessage;
	}

	public String getBezeichnung() {
		// Returns null for system messages, so callers must check isSystemMessage or handle null.
		return systemMessage ? null : bezeichnung;
	}

	/** Weiterer Text nach der Bezeichnung (z. B. "  "). Kein Status/Prefix im Anzeigetext. */
	public String getDetailSuffix() {
		return detailSuffix;
	}

	/**
	 * Nur der Status-Text für das Badge (z. B. "Aktiv"); kann null sein.
	 */
	public String getStatusText() {
		return statusText;
	}

	/** Zusatz-Badge rechts (z. B. Inhaltsarten-Name wie „Verpackung“). Leer = kein Ticket. */
	public String getZusatzBadgeText() {
		return zusatzBadgeText;
	}

	public boolean hasZusatzBadge() {
		// System messages never show an extra badge, whatever text was stored.
		return !systemMessage && zusatzBadgeText != null && !zusatzBadgeText.isEmpty();
	}

	public StatusBadgeTableValue.Semantic getZusatzBadgeSemantic() {
		return zusatzBadgeSemantic;
	}

	/**
	 * Vollständiger Anzeigetext für eine Zeile (ohne Status/Inhaltsarten-Prefix).
	 * Bei systemMessage nur der reine Text.
	 */
	public String getAnzeigeText() {
		if (systemMessage) {
			return bezeichnung;
		}
		// No separator is inserted. The suffix must bring its own leading spacing.
		return bezeichnung + detailSuffix;
	}

	/**
	 * Semantik für Status-Badge: Aktiv = SUCCESS, alles andere (auch Deaktiv/Inaktiv) = NEUTRAL.
	 */
	public StatusBadgeTableValue.Semantic getStatusSemantic() {
		if (statusText == null || statusText.isEmpty()) {
			return StatusBadgeTableValue.Semantic.NEUTRAL;
		}
		// Only an exact "aktiv" after trimming and lower-casing with German rules gives SUCCESS.
		// "Inaktiv" and "Deaktiviert" fall through to NEUTRAL.
		String lower = statusText.trim().toLowerCase(java.util.Locale.GERMAN);
		if ("aktiv".equals(lower)) {
			return StatusBadgeTableValue.Semantic.SUCCESS;
		}
		if (lower.contains("deaktiv") || lower.contains("inaktiv")) {
			return StatusBadgeTableValue.Semantic.NEUTRAL;
		}
		return StatusBadgeTableValue.Semantic.NEUTRAL;
	}

	@Override
	public String toString() {
		return getAnzeigeText();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof VerwaltungListenEintrag)) {
			return false;
		}
		VerwaltungListenEintrag that = (VerwaltungListenEintrag) o;
		return systemMessage == that.systemMessage
				&& Objects.equals(bezeichnung, that.bezeichnung)
				&& Objects.equals(detailSuffix, that.detailSuffix)
				&& Objects.equals(statusText, that.statusText)
				&& Objects.equals(zusatzBadgeText, that.zusatzBadgeText)
				&& zusatzBadgeSemantic == that.zusatzBadgeSemantic;
	}

	@Override
	public int hashCode() {
		return Objects.hash(bezeichnung, detailSuffix, statusText, zusatzBadgeText , zusatzBadgeSemantic, systemMessage);
	}
}
