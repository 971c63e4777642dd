package gui.component;

import java.time.Instant;
import java.util.Objects;

import javax.swing.Icon;

import util.RelativeTimeFormat;

/**
 * Wertobjekt für eine Status-Zelle: enthält Anzeigetext, semantische Einfärbung
 * (wird vom Renderer auf konkrete Farben gemappt) und optional einen Tooltip.
 *
 * <ul>
 *   <li>{@link Semantic#SUCCESS} – positiv/abgeschlossen (z.&nbsp;B. „beendet")</li>
 *   <li>{@link Semantic#WARNING} – zu beachten/offen (z.&nbsp;B. „offen")</li>
 *   <li>{@link Semantic#INFO} – laufend/aktiv (z.&nbsp;B. „begonnen")</li>
 *   <li>{@link Semantic#NEUTRAL} – verrechnet/unbestimmt (z.&nbsp;B. „verrechnet")</li>
 *   <li>{@link Semantic#DANGER} – Fehler/kritisch</li>
 * </ul>
 *
 * Optionaler {@link #leadingIcon}: Icon links vom Status-Text.
 *
 * Optionales {@link #relativeSince}: Zeitstempel des letzten Status-Wechsels, aus dem eine
 * relative Zeitanzeige abgeleitet werden kann (siehe {@link #forProduktionStatus(String, Object)}).
 */
public final class StatusBadgeTableValue {

	/**
	 * Only the meaning is stored here. The renderer chooses the concrete colors.
	 */
	public enum Semantic {
		SUCCESS, WARNING, INFO, NEUTRAL, DANGER
	}

	private final String text;
	private final Semantic semantic;
	private final String tooltip;

	/** Optionales Icon links vom Status-Text. */
	private final Icon leadingIcon;

	/**
	 * Zeitstempel des letzten Status-Wechsels für eine relative Zeitanzeige.
	 * {@code null} bedeutet keine relative Darstellung.
	 */
	private final Instant relativeSince;

	public StatusBadgeTableValue(String text, Semantic semantic, String tooltip) {
		this(text, semantic, tooltip, null, null);
	}

	public StatusBadgeTableValue(String text, Semantic semantic, String tooltip, Icon leadingIcon) {
		this(text, semantic, tooltip, leadingIcon, null);
	}

	public StatusBadgeTableValue(String text, Semantic semantic, String tooltip, Icon leadingIcon, Instant relativeSince) {
		// Null text becomes "" and a null semantic becomes NEUTRAL, so getText and getSemantic
		// never return null.
		this.text = text != null ? text : "";
		this.semantic = semantic != null ? semantic : Semantic.NEUTRAL;
		this.tooltip = tooltip;
		this.leadingIcon = leadingIcon;
		this.relativeSince = relativeSince;
	}

	/**
	 * Erstellt einen {@code StatusBadgeTableValue} für eine Produktions-Spalte: der
	 * {@code statusGeaendertAm}-Wert wird per {@link RelativeTimeFormat#toInstant(Object)}
	 * in einen {@link Instant} umgewandelt und als {@link #relativeSince} übernommen.
	 */
	public static StatusBadgeTableValue forProduktionStatus(String status, Object statusGeaendertAmObj) {
		// The status is trimmed before it is matched and stored. since stays null when toInstant
		// gives no instant, and then no relative time is shown.
		String t = status != null ? status.trim() : "";
		Instant since = RelativeTimeFormat.toInstant(statusGeaendertAmObj);
		Semantic semantic = semanticForProduktionStatus(t);
		return new StatusBadgeTableValue(t, semantic, null, null, since);
	}

	/**
	 * Standard-Semantik der Produktions-Statuswerte; unbekannte oder leere Werte
	 * sind neutral.
	 */
	private static Semantic semanticForProduktionStatus(String t) {
		if (t == null || t.isEmpty()) {
			return Semantic.NEUTRAL;
		}
		// Matching ignores case. "abgeschlossen" and "verrechnet" map to NEUTRAL explicitly, which
		// is the same result as the fallback for unknown values.
		if (t.equalsIgnoreCase("offen")) {
			return Semantic.WARNING;
		}
		if (t.equalsIgnoreCase("begonnen")) {
			return Semantic.INFO;
		}
		if (t.equalsIgnoreCase("beendet")) {
			return Semantic.SUCCESS;
		}
		if (t.equalsIgnoreCase("abgeschlossen")) {
			return Semantic.NEUTRAL;
		}
		if (t.equalsIgnoreCase("verrechnet")) {
			return Semantic.NEUTRAL;
		}
		return Semantic.NEUTRAL;
	}

	public String getText() {
		return text;
	}

	public Semantic getSemantic() {
		return semantic;
	}

	public String getTooltip() {
		return tooltip;
	}

	public Icon getLeadingIcon() {
		return leadingIcon;
	}

	public Instant getRelativeSince() {
		return relativeSince;
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof StatusBadgeTableValue)) {
			return false;
		}
		StatusBadgeTableValue that = (StatusBadgeTableValue) o;
		// Equality covers all five fields, including the icon and timestamp. Two badges with the
		// same text but different times are not equal.
		return Objects.equals(text, that.text) && semantic == that.semantic && Objects.equals(tooltip, that.tooltip)
				&& Objects.equals(leadingIcon, that.leadingIcon) && Objects.equals(relativeSince, that.relativeSince);
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, semantic, tooltip, leadingIcon, relativeSince);
	}
}
