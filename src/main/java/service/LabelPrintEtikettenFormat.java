/*
 * Maps label-size strings in many spellings onto a fixed list of canonical strings, parallel
 * display texts and an integer millimetre pair. normalize tries a case-insensitive exact match
 * first, then reads two numbers from the text and compares them with each canonical entry in
 * either order. display and parseMm both go through normalize, so every input ends on a listed
 * entry or the default.
 */
package service;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Zentrale Zuordnung: kanonischer Wert (Config) ↔ Anzeige in Auswahllisten ↔ Rasterbreite.
 */
public final class LabelPrintEtikettenFormat {

    public static final String DEFAULT = "62mm x 100mm";
    public static final String EPSON_TM_T20_80X50 = "80mm x 50mm";

    /**
     * Index i pairs with index i in DISPLAY, so both arrays must keep the same length and order.
     */
    public static final String[] CANONICAL = {
            DEFAULT,
            EPSON_TM_T20_80X50,
            "62mm x 29mm"
    };

    public static final String[] DISPLAY = {
            "62 \u00d7 100 mm",
            "80 \u00d7 50 mm",
            "62 \u00d7 29 mm"
    };

    /**
     * Finds the first number pair anywhere in the text, such as 62mm x 29mm or 62x29, with an
     * optional mm after each number.
     */
    private static final Pattern MM_PAIR = Pattern.compile(
            "(\\d+)\\s*(?:mm\\s*)?[x\u00d7*]\\s*(\\d+)\\s*(?:mm)?",
            Pattern.CASE_INSENSITIVE);

    private LabelPrintEtikettenFormat() {
    }

    /** Kanonisiert Config-/Listeneingaben (alt und neu). */
    public static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return DEFAULT;
        }
        String trimmed = raw.trim();
        for (String k : CANONICAL) {
            if (k.equalsIgnoreCase(trimmed)) {
                return k;
            }
        }
        // Example: 29 x 62 has no exact match, parses to [29, 62] and equals [62, 29] swapped,
        // giving 62mm x 29mm.
        int[] mm = parseMmLoose(trimmed);
        if (mm != null) {
            for (String k : CANONICAL) {
                // parseMm calls normalize again, but a canonical string returns in the first loop,
                // so this recursion ends.
                int[] cm = parseMm(k);
                if (dimensionsEqual(mm, cm)) {
                    return k;
                }
            }
        }
        return DEFAULT;
    }

    public static String display(String canonicalValue) {
        String norm = normalize(canonicalValue);
        for (int i = 0; i < CANONICAL.length; i++) {
            if (CANONICAL[i].equals(norm)) {
                return DISPLAY[i];
            }
        }
        return DISPLAY[0];
    }

    /** @return beide Maße in mm in der Reihenfolge des kanonischen Formats */
    public static int[] parseMm(String canonicalOrAny) {
        int[] mm = parseMmLoose(normalize(canonicalOrAny));
        return mm != null ? mm : new int[] { 62, 100 };
    }

    /**
     * Upper-cases with Locale.ROOT so matching does not depend on the default locale; null or
     * blank names give false.
     */
    public static boolean istEpsonTmT20Serie(String druckerName) {
        if (druckerName == null || druckerName.isBlank()) {
            return false;
        }
        String u = druckerName.toUpperCase(Locale.ROOT);
        return u.contains("TM-T20")
                || u.contains("TM T20")
                || u.contains("M267E");
    }

    private static int[] parseMmLoose(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String cleaned = raw.trim()
                .replace('\u00d7', 'x')
                .replace('*', 'x')
                .toLowerCase(Locale.ROOT);
        Matcher m = MM_PAIR.matcher(cleaned);
        if (!m.find()) {
            return null;
        }
        try {
            return new int[] {
                    Integer.parseInt(m.group(1)),
                    Integer.parseInt(m.group(2))
            };
        } catch (NumberFormatException e) {
            // Digit runs too large for an int yield null instead of an exception.
            return null;
        }
    }

    private static boolean dimensionsEqual(int[] a, int[] b) {
        return (a[0] == b[0] && a[1] == b[1]) || (a[0] == b[1] && a[1] == b[0]);
    }
}
