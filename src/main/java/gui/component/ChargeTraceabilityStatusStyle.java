/*
 * Maps free-text lot or position status strings to dot and pill colors, an optional icon resource
 * path and a tooltip sentence. resolveChargeStatus trims the status and lowercases it with the
 * German locale. It then tests exact words and substrings in a fixed order, and the first matching
 * rule wins. resolve adds a neutral fallback, and applyPillColors hands only the badge colors of a
 * recognized status to a PillColors target. statusDescription runs a similar ordered chain for
 * tooltips, and the class keeps no state.
 */
package gui.component;

import java.awt.Color;
import java.util.Locale;

/**
 * Farben für Los-/Positionsstatus – Punkt in der Rückverfolgung sowie Status-Pills.
 * Danger-Farbe für Rückruf: {@code #B00218}
 */
public final class ChargeTraceabilityStatusStyle {

    /** Icon für Pills; {@code null} = kein Icon (z. B. neutral/gelöscht). */
    public record Appearance(Color dotColor, Color badgeBg, Color badgeFg, String iconPath) {}

    /** Ziel für {@link #applyPillColors}. */
    public interface PillColors {
        /**
         * Receives the badge background first, then the badge foreground.
         */
        void set(Color bg, Color fg);
    }

    private static final Color AB_BG = new Color(0xD4, 0xED, 0xDA);
    private static final Color AB_FG = new Color(0x1E, 0x6B, 0x2E);

    private static final Color OFFEN_BG = new Color(0xFC, 0xF3, 0xE6);
    private static final Color OFFEN_FG = new Color(0x8B, 0x5A, 0x2B);

    private static final Color BEGONNEN_BG = new Color(0xD1, 0xEC, 0xFF);
    private static final Color BEGONNEN_FG = new Color(0x00, 0x4A, 0x7A);

    private static final Color NEUTRAL_BG = new Color(0xEC, 0xEC, 0xEC);
    private static final Color NEUTRAL_FG = new Color(0x33, 0x33, 0x33);

    private static final Color DANGER_BG = new Color(0xFF, 0xE5, 0xE8);
    private static final Color DANGER_FG = new Color(0xB0, 0x02, 0x18);

    private ChargeTraceabilityStatusStyle() {}

    /** Wie {@link #resolveChargeStatus}, aber mit neutraler Darstellung als Fallback. */
    public static Appearance resolve(String status) {
        // resolveChargeStatus gives null for blank or unrecognized input, so resolve never returns
        // null.
        Appearance appearance = resolveChargeStatus(status);
        return appearance != null ? appearance : neutralAppearance();
    }

    /** Darstellung für bekannte Stati; {@code null} bei leerem oder unbekanntem Status. */
    public static Appearance resolveChargeStatus(String status) {
        if (status == null || status.isBlank()) {
            return null;
        }
        // Trimming and lowercasing let the exact tests and substring tests ignore case and
        // padding, e.g. " Teilweise Zurückgenommen " becomes "teilweise zurückgenommen".
        String c = status.trim().toLowerCase(Locale.GERMAN);
        // Grün – vollständig freigegeben / aktiv
        if ("aktiv".equals(c) || "initialstatus".equals(c)) {
            return new Appearance(AB_FG, AB_BG, AB_FG, "/rsc/Icon/svg/check.svg");
        }
        // Blau – teilweise
        if (c.contains("teilweise")) {
            // This test comes before the returned rule, so "teilweise zurückgenommen" is blue
            // rather than orange.
            return new Appearance(BEGONNEN_FG, BEGONNEN_BG, BEGONNEN_FG,
                    "/rsc/Icon/svg/diamond-exclamation.svg");
        }
        // Orange – retourniert / zurückgenommen
        if (c.contains("retourniert") || c.contains("zurückgenommen") || c.contains("zurueckgenommen")) {
            return new Appearance(OFFEN_FG, OFFEN_BG, OFFEN_FG, "/rsc/Icon/svg/arrows-repeat.svg");
        }
        // Rot – Rückruf / gesperrt (z. B. „Gesperrt (kein Rückruf)“)
        if (c.contains("rückruf") || c.contains("rueckruf")) {
            // "Gesperrt (kein Rückruf)" contains "rückruf" and stops here before the gesperrt
            // rule, but both rules yield the same danger appearance.
            return new Appearance(DANGER_FG, DANGER_BG, DANGER_FG, "/rsc/Icon/svg/diamond-exclamation.svg");
        }
        if (c.contains("gesperrt")) {
            return new Appearance(DANGER_FG, DANGER_BG, DANGER_FG, "/rsc/Icon/svg/diamond-exclamation.svg");
        }
        // Neutral – gelöscht / archiviert
        if (c.contains("gelöscht") || c.contains("geloescht") || c.contains("archiviert")) {
            // A null icon path means the pill shows no icon.
            return new Appearance(NEUTRAL_FG, NEUTRAL_BG, NEUTRAL_FG, null);
        }
        // Unmatched text gives null: resolve then substitutes neutral, and applyPillColors leaves
        // its target untouched.
        return null;
    }

    /** Kurzbeschreibung für Tooltips. */
    public static String statusDescription(String status) {
        if (status == null || status.isBlank()) {
            return null;
        }
        String c = status.trim().toLowerCase(Locale.GERMAN);
        if ("aktiv".equals(c) || "initialstatus".equals(c)) {
            return "Los ist aktiv.";
        }
        // Only the umlaut spelling counts here, so "teilweise zurueckgenommen" falls to the
        // general returned text below, and "teilweise" alone matches no rule and yields null.
        if (c.contains("teilweise") && c.contains("zurückgenommen")) {
            return "Nur ein Teil des Loses/der Positionen wurde zurückgenommen.";
        }
        if (c.contains("retourniert") || c.contains("zurückgenommen") || c.contains("zurueckgenommen")) {
            return "Ware wurde zurückgenommen – nach einem Rückruf oder direkt ohne vorherigen Rückruf.";
        }
        if (c.contains("rückruf") || c.contains("rueckruf")) {
            return "Rückruf für dieses Los erfasst.";
        }
        if (c.contains("gesperrt")) {
            return "Los oder Position ist gesperrt.";
        }
        // Deleted and archived get separate texts here, though they share one appearance.
        if (c.contains("gelöscht") || c.contains("geloescht")) {
            return "Los ist gelöscht.";
        }
        if (c.contains("archiviert")) {
            return "Los ist archiviert.";
        }
        return null;
    }

    /** Färbt das Ziel nur bei bekanntem Status; sonst bleibt es unverändert. */
    public static boolean applyPillColors(String status, PillColors target) {
        Appearance appearance = resolveChargeStatus(status);
        // Returns false without calling the target when the status is unknown or blank or the
        // target is null.
        if (appearance == null || target == null) {
            return false;
        }
        target.set(appearance.badgeBg(), appearance.badgeFg());
        return true;
    }

    /**
     * Builds a new Appearance object on every call.
     */
    private static Appearance neutralAppearance() {
        return new Appearance(NEUTRAL_FG, NEUTRAL_BG, NEUTRAL_FG, null);
    }

}
