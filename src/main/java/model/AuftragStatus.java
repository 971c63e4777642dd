package model;

import java.util.Locale;
import java.util.Optional;

/**
 * Lifecycle der Spalte <code>Tabelle_Auftrag.Status</code>.
 *
 * <p>Zwei Achsen trennen die UI von der Datenhaltung:
 * <ul>
 *   <li><b>dbValue</b> – kleingeschriebener Schlüssel in der Datenbank
 *       ({@code offen}, {@code begonnen}, …)</li>
 *   <li><b>label</b> – deutscher Anzeigetext</li>
 * </ul>
 *
 * <p><b>Reihenfolge:</b>
 * <pre>
 * offen → begonnen → beendet → abgeschlossen → verrechnet
 * </pre>
 *
 * <p><b>Schreibschutz:</b> {@code abgeschlossen} und {@code verrechnet} sind
 * schreibgeschützt.
 *
 * <p><b>Produktion fertig:</b> ab {@link #BEENDET} ({@code BEENDET}, {@code ABGESCHLOSSEN},
 * {@code VERRECHNET}).
 */
public enum AuftragStatus {
    /**
     * Declaration order is used by values() in filterLabels and buildSqlSchreibgeschuetztWerte, so
     * it sets the label order and the SQL list order. isAtLeast compares rank, not ordinal, so
     * rank must keep rising in step with this order.
     */
    OFFEN("offen", "Offen", 0, false),
    BEGONNEN("begonnen", "Begonnen", 1, false),
    BEENDET("beendet", "Beendet", 2, false),
    ABGESCHLOSSEN("abgeschlossen", "Abgeschlossen", 3, true),
    VERRECHNET("verrechnet", "Verrechnet", 4, true);

    /** Wert in der Datenbank (Spalte Tabelle_Auftrag.Status). */
    private final String dbValue;
    /** Deutscher Anzeigetext. */
    private final String label;
    /** Reihenfolge im Lifecycle (grösser = weiter fortgeschritten). */
    private final int rank;
    /** {@code true} = Status ist schreibgeschützt. */
    private final boolean writeProtected;

    AuftragStatus(String dbValue, String label, int rank, boolean writeProtected) {
        this.dbValue = dbValue;
        this.label = label;
        this.rank = rank;
        this.writeProtected = writeProtected;
    }

    /** Datenbankwert (z. B. für PreparedStatement-Parameter). */
    public String dbValue() {
        return dbValue;
    }

    /** Deutscher Anzeigetext. */
    public String label() {
        return label;
    }

    /** Lifecycle-Rang (0 = {@link #OFFEN} … 4 = {@link #VERRECHNET}). */
    public int rank() {
        return rank;
    }

    /** Ab {@link #ABGESCHLOSSEN} schreibgeschützt. */
    public boolean isWriteProtected() {
        return writeProtected;
    }

    /**
     * Prüft direkt auf einen Rohwert aus der Datenbank (ohne vorheriges Parsen).
     *
     * @param raw Datenbankwert (z. B. {@code resultSet.getString("Status")})
     * @return {@code true} wenn der Status schreibgeschützt ist
     */
    public static boolean istSchreibgeschuetzt(String raw) {
        // Blank or unknown values fall back to OFFEN, which is not write-protected, so an
        // unreadable status counts as writable.
        return fromDbValue(raw).isWriteProtected();
    }

    /**
     * Prüft, ob dieser Status mindestens den Rang von {@code other} erreicht hat.
     *
     * <pre>
     * BEENDET.isAtLeast(BEENDET)       → true
     * BEENDET.isAtLeast(ABGESCHLOSSEN) → false
     * ABGESCHLOSSEN.isAtLeast(BEENDET) → true
     * </pre>
     *
     * @param other Vergleichsstatus
     * @return {@code true} wenn {@code this.rank() >= other.rank()}
     */
    public boolean isAtLeast(AuftragStatus other) {
        // A null argument gives false instead of an exception.
        return other != null && this.rank >= other.rank;
    }

    /**
     * Wandelt einen Datenbankwert in einen Enum-Wert um.
     *
     * <p>Akzeptiert die kanonischen Kleinbuchstaben aus der DB sowie leicht
     * abgewandelte Altwerte (z. B. {@code erledigt} → {@link #BEENDET}).
     * Leere oder unbekannte Werte werden als {@link #OFFEN} behandelt.
     *
     * @param raw Wert aus {@code Tabelle_Auftrag.Status} (nullable)
     * @return passender Enum-Wert oder {@link #OFFEN} als Fallback
     */
    public static AuftragStatus fromDbValue(String raw) {
        // tryParse also rejects blanks. This check only returns OFFEN early.
        if (raw == null || raw.isBlank()) {
            return OFFEN;
        }
        return tryParse(raw).orElse(OFFEN);
    }

    /**
     * Wie {@link #fromDbValue(String)}, aber ohne Fallback – für Validierung.
     *
     * @param raw Wert aus der Datenbank (nullable)
     * @return {@link Optional#empty()} wenn leer oder unbekannt
     */
    public static Optional<AuftragStatus> tryParse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // Input is trimmed and lowercased, and labels are lowercased too, so " Beendet " and
        // "BEENDET" both match BEENDET.
        String s = raw.trim().toLowerCase(Locale.GERMAN);
        for (AuftragStatus st : values()) {
            if (st.dbValue.equals(s) || st.label.toLowerCase(Locale.GERMAN).equals(s)) {
                return Optional.of(st);
            }
        }
        // Legacy aliases are checked only after no canonical value or label matched.
        if ("fertig".equals(s) || "erledigt".equals(s)) {
            return Optional.of(BEENDET);
        }
        // Both the underscore and the space spelling are accepted.
        if ("in_bearbeitung".equals(s) || "in bearbeitung".equals(s)) {
            return Optional.of(BEGONNEN);
        }
        return Optional.empty();
    }

    /**
     * Anzeigetexte aller Status in Lifecycle-Reihenfolge ({@code Offen}, {@code Begonnen}, …).
     */
    public static String[] filterLabels() {
        // One entry per constant in declaration order. With the current constants that is five
        // labels, from "Offen" to "Verrechnet".
        AuftragStatus[] values = values();
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = values[i].label;
        }
        return labels;
    }

    /**
     * {@code true} wenn der Status {@link #BEENDET} oder höher ist.
     *
     * @param raw Datenbankwert eines Auftrags (nullable)
     */
    public static boolean istProduktionFertig(String raw) {
        return fromDbValue(raw).isAtLeast(BEENDET);
    }

    /** SQL-Liste {@link #BEENDET}, {@link #ABGESCHLOSSEN}. */
    public static final String SQL_FERTIG_WERTE =
            "'" + BEENDET.dbValue + "', '" + ABGESCHLOSSEN.dbValue + "'";

    /** SQL-Liste aller schreibgeschützten Statuswerte (z. B. für {@code IN (…)}). */
    public static final String SQL_SCHREIBGESCHUETZT_WERTE = buildSqlSchreibgeschuetztWerte();

    /**
     * Runs during static initialisation after the constants exist, so values() is usable here.
     * With the current flags the result is "'abgeschlossen', 'verrechnet'". If no constant were
     * write-protected it would be an empty string.
     */
    private static String buildSqlSchreibgeschuetztWerte() {
        StringBuilder sb = new StringBuilder();
        for (AuftragStatus st : values()) {
            if (st.writeProtected) {
                // The separator is added only between entries, never before the first one.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append('\'').append(st.dbValue).append('\'');
            }
        }
        return sb.toString();
    }
}
