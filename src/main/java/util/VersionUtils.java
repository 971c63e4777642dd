/*
 * Compares dotted version strings numerically, segment by segment. compare trims each string, cuts
 * off any suffix after '-' or '+', turns the dot-separated parts into integers, then walks both
 * arrays in parallel; isNewer is compare greater than zero.
 */
package util;

/**
 * Versionsvergleiche fuer Update-Pruefungen (z. B. 1.1.10 vs. 1.1.9).
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * Vergleicht zwei Versionsnummern (z. B. 1.1.10 vs. 1.1.9).
     *
     * @return negative Zahl wenn a kleiner als b, 0 bei gleicher Version, sonst positiv
     */
    public static int compare(String a, String b) {
        if (a == null || b == null) {
            throw new IllegalArgumentException("Version darf nicht null sein");
        }
        int[] segmentsA = parseSegments(normalize(a));
        int[] segmentsB = parseSegments(normalize(b));
        // Missing segments count as 0, so "1.2" equals "1.2.0", and "1.1.10" beats "1.1.9" because
        // 10 > 9 rather than by string order.
        int len = Math.max(segmentsA.length, segmentsB.length);
        for (int i = 0; i < len; i++) {
            int va = i < segmentsA.length ? segmentsA[i] : 0;
            int vb = i < segmentsB.length ? segmentsB[i] : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    public static boolean isNewer(String candidate, String current) {
        return compare(candidate, current) > 0;
    }

    private static String normalize(String version) {
        String v = version.trim();
        // "1.2.0-beta+5" becomes "1.2.0", so pre-release and build tags are ignored and
        // "1.2.0-beta" equals "1.2.0".
        int dash = v.indexOf('-');
        if (dash >= 0) {
            v = v.substring(0, dash);
        }
        int plus = v.indexOf('+');
        if (plus >= 0) {
            v = v.substring(0, plus);
        }
        return v;
    }

    private static int[] parseSegments(String version) {
        String[] parts = version.split("\\.");
        int[] segments = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Everything from the first non-digit on is dropped: "3rc1" gives 3, while "rc1" gives
            // an empty string and therefore 0.
            String digits = parts[i].replaceAll("[^0-9].*", "");
            if (digits.isEmpty()) {
                segments[i] = 0;
            } else {
                try {
                    segments[i] = Integer.parseInt(digits);
                } catch (NumberFormatException e) {
                    segments[i] = 0;
                }
            }
        }
        return segments;
    }
}
