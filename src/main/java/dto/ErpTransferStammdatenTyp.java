/*
 * Five categories with a lenient parser: fromName trims and upper-cases with Locale.ROOT, and maps
 * ART to ROHSTOFF and HALTBARKEIT to VERARBEITUNG. It returns null for blank or unknown input
 * instead of throwing.
 */
package dto;

import java.util.Locale;

public enum ErpTransferStammdatenTyp {
    ROHSTOFF,
    VERARBEITUNG,
    FILTRATION,
    GEBINDE,
    VERPACKUNG;

    public static ErpTransferStammdatenTyp fromName(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String key = raw.trim().toUpperCase(Locale.ROOT);
        if ("ART".equals(key)) {
            return ROHSTOFF;
        }
        if ("HALTBARKEIT".equals(key)) {
            return VERARBEITUNG;
        }
        try {
            return ErpTransferStammdatenTyp.valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
