package util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Zentrale Los-ID-Logik: Erzeugung, Validierung und Anzeige von Los-IDs
 * in allen drei Formaten ({@link LosNummerFormat}). Ohne explizit
 * angegebenes Format gilt der Formatwert aus der Konfiguration
 * ({@link LosNummerFormat#aktuell()}).
 * <p>
 * Die Pruefungen {@link #istKanonisch} und {@link #istGueltig} akzeptieren
 * jede der drei Formen, unabhaengig vom konfigurierten Format. Erzeugt wird
 * immer im uebergebenen bzw. aktuell konfigurierten Format.
 */
public final class LosAnzeige {

	/** Datums-Format der Los-ID: JJMMTT, z.B. {@code 250915} = 15. September 2025. */
	private static final DateTimeFormatter JJMMTT = DateTimeFormatter.ofPattern("yyMMdd");

	// --- Kanonische Los-IDs (alle drei Formen) ---
	private static final Pattern DATUM      = Pattern.compile("^L(\\d{6})-(\\d+)$");
	private static final Pattern JAHR       = Pattern.compile("^L(\\d{4})-(\\d+)$");
	private static final Pattern FORTLAUFEND = Pattern.compile("^L(\\d+)$");

	// --- Aeltere Formen (nur zum Wiedererkennen, nicht zum Erzeugen) ---
	private static final Pattern LEGACY_CH          = Pattern.compile("^CH-\\d{4}-\\d{3}-\\d{2,5}$");
	private static final Pattern LEGACY_CH_COMPACT  = Pattern.compile("^CH-\\d{7}-\\d{2,5}$");
	private static final Pattern LEGACY_LOS         = Pattern.compile("^LOS-\\d{4}-\\d{3}-\\d{1,5}$");
	private static final Pattern LEGACY_LOS_COMPACT = Pattern.compile("^LOS-\\d{7}-\\d{1,5}$");

	private LosAnzeige() {}

	/**
	 * Los-ID mit dem aktuell konfigurierten Format bauen.
	 *
	 * @throws IllegalStateException wenn die laufende Nummer das Limit des
	 *         Formats ueberschreitet.
	 * @throws IllegalArgumentException bei fehlendem Datum (DATUM/JAHR) oder
	 *         ungueltiger laufender Nummer.
	 */
	public static String format(LocalDate produktionsdatum, int lfdNr) {
		return format(LosNummerFormat.aktuell(), produktionsdatum, lfdNr);
	}

	/** Los-ID in einem explizit angegebenen Format bauen. */
	public static String format(LosNummerFormat format, LocalDate produktionsdatum, int lfdNr) {
		// A null format falls back to DATUM, not to the configured format. Only the two-argument
		// overload reads the configuration.
		LosNummerFormat f = format != null ? format : LosNummerFormat.DATUM;
		if (lfdNr < 1) {
			throw new IllegalArgumentException("Laufende Nummer muss positiv sein.");
		}
		if (lfdNr > f.maxLfd()) {
			throw new IllegalStateException("Limit für Los-IDs erreicht (max. "
					+ f.maxLfd() + " für Format «" + f.anzeigeName() + "»).");
		}
		return switch (f) {
			case DATUM -> {
				requireDatum(produktionsdatum);
				// yy keeps only the last two digits of the year. Numbers are not zero-padded: 15
				// September 2025 with number 3 gives "L250915-3", and "L250915-10" sorts before
				// "L250915-9" as text.
				yield "L" + JJMMTT.format(produktionsdatum) + "-" + lfdNr;
			}
			case JAHR -> {
				requireDatum(produktionsdatum);
				// Only years with exactly four digits produce an ID that matches the JAHR pattern.
				yield "L" + produktionsdatum.getYear() + "-" + lfdNr;
			}
			// The date is ignored here, so null is allowed.
			case FORTLAUFEND -> "L" + lfdNr;
		};
	}

	/**
	 * Gemeinsamer Anfang aller Los-IDs eines Produktionsdatums im
	 * uebergebenen Format (ohne laufende Nummer und ohne Platzhalter).
	 */
	public static String likePrefix(LosNummerFormat format, LocalDate produktionsdatum) {
		LosNummerFormat f = format != null ? format : LosNummerFormat.DATUM;
		return switch (f) {
			case DATUM -> {
				requireDatum(produktionsdatum);
				yield "L" + JJMMTT.format(produktionsdatum) + "-";
			}
			case JAHR -> {
				requireDatum(produktionsdatum);
				yield "L" + produktionsdatum.getYear() + "-";
			}
			// Every canonical ID in all three formats starts with "L", so this prefix alone does
			// not separate the formats.
			case FORTLAUFEND -> "L";
		};
	}

	/**
	 * Tagesprefix fuer das Format {@link LosNummerFormat#DATUM}.
	 */
	public static String tagesPrefix(LocalDate produktionsdatum) {
		return likePrefix(LosNummerFormat.DATUM, produktionsdatum);
	}

	/** Ob {@code losId} zur kanonischen Form des uebergebenen Formats passt. */
	public static boolean passtZumFormat(LosNummerFormat format, String losId) {
		if (losId == null || losId.isBlank()) {
			return false;
		}
		String id = losId.trim();
		LosNummerFormat f = format != null ? format : LosNummerFormat.DATUM;
		return switch (f) {
			case DATUM -> DATUM.matcher(id).matches();
			case JAHR -> JAHR.matcher(id).matches();
			case FORTLAUFEND -> FORTLAUFEND.matcher(id).matches();
		};
	}

	/**
	 * Laufende Nummer aus der Los-ID im angegebenen Format, oder {@code -1},
	 * wenn die ID nicht zu diesem Format passt.
	 */
	public static int laufendeNummer(LosNummerFormat format, String losId) {
		if (losId == null) {
			return -1;
		}
		String id = losId.trim();
		LosNummerFormat f = format != null ? format : LosNummerFormat.DATUM;
		switch (f) {
			case DATUM -> {
				Matcher m = DATUM.matcher(id);
				// Leading zeros are accepted, so "L250915-007" yields 7.
				return m.matches() ? parseInt(m.group(2)) : -1;
			}
			case JAHR -> {
				Matcher m = JAHR.matcher(id);
				return m.matches() ? parseInt(m.group(2)) : -1;
			}
			case FORTLAUFEND -> {
				Matcher m = FORTLAUFEND.matcher(id);
				return m.matches() ? parseInt(m.group(1)) : -1;
			}
		}
		// This is never reached for a non-null format. The compiler does not treat a switch
		// statement as exhaustive, so the return is still required.
		return -1;
	}

	/**
	 * Laufende Nummer aus der Los-ID in einem <b>beliebigen</b> der drei
	 * Formate, oder {@code -1}, wenn kein Format zur ID passt. DATUM wird
	 * geprueft bevor JAHR geprueft wird: eine reine Jahres-ID
	 * ({@code L2025-123}) ist keine gueltige DATUM-ID (nur 6 Ziffern an der
	 * Datumsstelle), also eindeutig trennbar.
	 */
	public static int laufendeNummer(String losId) {
		if (losId == null) {
			return -1;
		}
		for (LosNummerFormat f : LosNummerFormat.values()) {
			int n = laufendeNummer(f, losId);
			// Only a positive number counts as a hit, so an ID whose number is 0 or too large for
			// an int yields -1. The three patterns are disjoint, so the order of values() does not
			// change the result.
			if (n > 0) {
				return n;
			}
		}
		return -1;
	}

	/** Ob {@code losId} in irgendeiner der drei kanonischen Formen vorliegt. */
	public static boolean istKanonisch(String losId) {
		if (losId == null) {
			return false;
		}
		String id = losId.trim();
		return DATUM.matcher(id).matches()
				|| JAHR.matcher(id).matches()
				|| FORTLAUFEND.matcher(id).matches();
	}

	/**
	 * Ob {@code losId} irgendeine der drei kanonischen Formen erfuellt —
	 * bewusst <b>ohne</b> Einschraenkung auf das aktuell konfigurierte
	 * Format. Aeltere Formen werden nur zum Wiedererkennen akzeptiert,
	 * nicht zum Erzeugen.
	 */
	public static boolean istGueltig(String losId) {
		if (losId == null || losId.isBlank()) {
			return false;
		}
		String id = losId.trim();
		return istKanonisch(id)
				|| LEGACY_CH.matcher(id).matches()
				|| LEGACY_CH_COMPACT.matcher(id).matches()
				|| LEGACY_LOS.matcher(id).matches()
				|| LEGACY_LOS_COMPACT.matcher(id).matches();
	}

	/**
	 * Liefert die Los-ID getrimmt und sonst unveraendert; es wird kein
	 * Anzeige-Prefix ergaenzt. {@code null} ergibt einen leeren String.
	 */
	public static String mitPrefix(String losId) {
		if (losId == null) {
			return "";
		}
		return losId.trim();
	}

	/**
	 * Nimmt eine (ggf. mit „L “ versehene) <b>angezeigte</b> Los-ID und liefert
	 * die <b>technische</b> ID zurueck. Uebergibt eine bereits technische
	 * bzw. reine ID unveraendert.
	 */
	public static String ohnePrefix(String angezeigt) {
		if (angezeigt == null) {
			return "";
		}
		String trimmed = angezeigt.trim();
		// "N/A" in any letter case counts as no ID.
		if (trimmed.isEmpty() || "N/A".equalsIgnoreCase(trimmed)) {
			return "";
		}
		// This runs first so that a canonical ID such as "L2025-147" is returned whole and never
		// reaches the prefix stripping below.
		if (istKanonisch(trimmed)) {
			return trimmed;
		}
		// String.trim only strips characters up to U+0020, so a non-breaking space survives
		// trimming and needs its own check. The result is everything after the first two
		// characters, trimmed again, e.g. "L 1074" gives "1074".
		if (trimmed.startsWith("L ") || trimmed.startsWith("L\u00A0")) {
			return trimmed.substring(2).trim();
		}
		return trimmed; // alte CH-/LOS-Los-IDs bleiben unveraendert
	}

	private static void requireDatum(LocalDate produktionsdatum) {
		if (produktionsdatum == null) {
			throw new IllegalArgumentException("Produktionsdatum ist erforderlich");
		}
	}

	/**
	 * Digit runs beyond the int range also end up as -1, the same value as an ID that does not
	 * match.
	 */
	private static int parseInt(String raw) {
		try {
			return Integer.parseInt(raw);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
