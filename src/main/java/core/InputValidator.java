package core;

import java.util.logging.Logger;

/**
 * Zentrale Sammlung von null-sicheren Input-Validierungs- und Hilfsmethoden.
 *
 * Verwenden Sie diese Methoden, um null-safe Operationen durchzuführen:
 * - safe(String s)        → null wird zu ""
 * - hasValue(String s)    → null oder leer = false
 * - defaultIfEmpty(...)   → null oder leer wird zu Standard
 */
public final class InputValidator {
    private static final Logger LOGGER = Logger.getLogger(InputValidator.class.getName());

    private InputValidator() {
        // Verhindere Instanziierung
    }

    // ============== NULL-CHECKS & STRING-OPERATIONEN ==============

    /**
     * Prüft ob ein String einen Wert enthält (nicht null, nicht leer, nicht nur Whitespace).
     *
     * @param value Der zu prüfende String
     * @return true wenn value nicht null und nicht nur Whitespace ist
     */
    public static boolean hasValue(String value) {
        // String.trim removes only characters up to U+0020, so a string of non-breaking spaces
        // still counts as a value.
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Konvertiert einen null-String zu einem leeren String.
     * Verhindert NullPointerException.
     *
     * @param value Der zu konvertierende String
     * @return value wenn nicht null, sonst ""
     */
    public static String safe(String value) {
        // The value is returned untrimmed. Use safeTrim when surrounding spaces matter.
        return value != null ? value : "";
    }

    /**
     * Konvertiert einen null-String zu einem getrimmten Leerstring.
     *
     * @param value Der zu konvertierende String
     * @return value.trim() wenn nicht null, sonst ""
     */
    public static String safeTrim(String value) {
        return value != null ? value.trim() : "";
    }

    /**
     * Gibt defaultValue zurück, wenn value null/leer ist.
     * Ansonsten wird der getrimmte Wert zurückgegeben.
     *
     * @param value Der zu prüfende String
     * @param defaultValue Standardwert wenn value leer ist
     * @return value.trim() wenn hasValue(value) true ist, sonst defaultValue
     */
    public static String defaultIfEmpty(String value, String defaultValue) {
        // The default is returned as given, without trimming, and may itself be null.
        return hasValue(value) ? value.trim() : defaultValue;
    }

    // ============== PFLICHTWERT-PRÜFUNGEN ==============

    /**
     * Prüft ob ein Objekt nicht null ist.
     *
     * @param value Der zu prüfende Wert
     * @param paramName Parametername für Fehlermeldung
     * @throws IllegalArgumentException wenn value null ist
     */
    public static void requireNonNull(Object value, String paramName) {
        if (value == null) {
            throw new IllegalArgumentException(paramName + " darf nicht null sein");
        }
    }

    /**
     * Prüft ob ein String nicht null oder leer ist.
     *
     * @param value Der zu prüfende String
     * @param paramName Parametername für Fehlermeldung
     * @throws IllegalArgumentException wenn value null oder leer ist
     */
    public static void requireNotEmpty(String value, String paramName) {
        if (!hasValue(value)) {
            throw new IllegalArgumentException(paramName + " darf nicht null oder leer sein");
        }
    }

    /**
     * Prüft ob eine ID positiv ist (> 0).
     *
     * @param id Die zu prüfende ID
     * @param paramName Parametername für Fehlermeldung
     * @throws IllegalArgumentException wenn id <= 0
     */
    public static void requirePositiveId(long id, String paramName) {
        // Zero is rejected as well as negative values.
        if (id <= 0) {
            throw new IllegalArgumentException(paramName + " muss positiv sein, war: " + id);
        }
    }

    // ============== STRING-LÄNGEN-VALIDIERUNG ==============

    /**
     * Prüft ob ein String innerhalb einer bestimmten Länge liegt.
     * MaxLength wird gegen trimmed-Wert gemessen.
     *
     * @param value Der zu prüfende String
     * @param maxLength Die maximal erlaubte Länge (inclusive)
     * @param paramName Parametername für Fehlermeldung
     * @return value.trim() wenn gültig, null wenn value null ist
     * @throws IllegalArgumentException wenn zu lang
     */
    public static String validateMaxLength(String value, int maxLength, String paramName) {
        // null is passed through and not treated as an error, so callers that need a value must
        // check separately.
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // The length counts UTF-16 units after trimming, e.g. "  abc  " with max 3 passes and
        // returns "abc".
        if (trimmed.length() > maxLength) {
            throw new IllegalArgumentException(
                paramName + " ist zu lang (" + trimmed.length() + " Zeichen, max " + maxLength + ")"
            );
        }
        return trimmed;
    }

    /**
     * Kürzt einen String auf maxLength (ohne Exception).
     * Loggt einen Hinweis (Level FINE) wenn gekürzt wird.
     *
     * @param value Der zu kürzende String
     * @param maxLength Die maximal erlaubte Länge
     * @return value.trim() auf max. maxLength Zeichen gekürzt
     */
    public static String truncate(String value, int maxLength) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.length() > maxLength) {
            LOGGER.fine("String wurde auf " + maxLength + " Zeichen gekürzt");
            // The cut is made by UTF-16 units, e.g. truncate(" abcdef ", 3) returns "abc".
            return trimmed.substring(0, maxLength);
        }
        return trimmed;
    }

    // ============== ZAHLEN-VALIDIERUNG ==============

    /**
     * Prüft ob eine Ganzzahl innerhalb eines Bereichs liegt.
     *
     * @param value Der zu prüfende Wert
     * @param min Minimalwert (inclusive)
     * @param max Maximalwert (inclusive)
     * @param paramName Parametername für Fehlermeldung
     * @return value wenn gültig
     * @throws IllegalArgumentException wenn außerhalb des Bereichs
     */
    public static int validateRange(int value, int min, int max, String paramName) {
        // Both bounds are inclusive. If min is greater than max, every value throws.
        if (value < min || value > max) {
            throw new IllegalArgumentException(
                paramName + " muss zwischen " + min + " und " + max + " liegen, war: " + value
            );
        }
        return value;
    }

    /**
     * Prüft ob eine Dezimalzahl nicht negativ ist.
     *
     * @param value Der zu prüfende Wert
     * @param paramName Parametername für Fehlermeldung
     * @return value wenn >= 0
     * @throws IllegalArgumentException wenn negativ
     */
    public static double validateNonNegative(double value, String paramName) {
        // NaN passes, because every comparison with NaN is false. -0.0 also passes.
        if (value < 0.0) {
            throw new IllegalArgumentException(paramName + " darf nicht negativ sein, war: " + value);
        }
        return value;
    }

    // ============== E-MAIL & TELEFON VALIDIERUNG ==============

    /**
     * Grundlegende E-Mail-Validierung (NUR Format-Prüfung, NICHT sicherheitsrelevant).
     * Dies ist für UI-Hints gedacht, nicht als echte Sicherheitsprüfung.
     *
     * @param email Der E-Mail-String
     * @return true wenn wahrscheinlich gültig aussieht
     */
    public static boolean isValidEmail(String email) {
        if (!hasValue(email)) {
            return false;
        }
        String trimmed = email.trim();
        // Einfache Prüfung: enthält @ und mindestens einen Punkt nach @
        int atIndex = trimmed.indexOf('@');
        // This rejects a missing '@' (-1) and a leading '@' (0). Only the first '@' splits the
        // string, so the domain part may contain more '@'.
        if (atIndex < 1) {
            return false;
        }
        String domain = trimmed.substring(atIndex + 1);
        // Domain muss mindestens einen Punkt enthalten (z.B. example.com)
        return domain.contains(".") && domain.length() >= 3 && !domain.startsWith(".") && !domain.endsWith(".");
    }

    /**
     * Grundlegende Telefonnummer-Validierung.
     * Akzeptiert Ziffern, Leerzeichen, Klammern, +, - und /.
     *
     * @param phone Die Telefonnummer
     * @return true wenn wahrscheinlich gültig aussieht
     */
    public static boolean isValidPhone(String phone) {
        if (!hasValue(phone)) {
            return false;
        }
        // Entferne erlaubte Zeichen: Leerzeichen, Klammern, -, /
        String cleaned = phone.trim().replaceAll("[\\s()\\-/]", "");
        // Prüfe ob nur Ziffern und optional ein + am Anfang
        return cleaned.matches("^\\+?\\d{5,20}$");
    }

    // ============== PLZ VALIDIERUNG ==============

    /**
     * Prüft ob eine PLZ (Postleitzahl) plausibel ist.
     * Nur einfache Formatprüfung: 4-5 Ziffern.
     *
     * @param plz Die PLZ
     * @return true wenn PLZ nur aus 4 bis 5 Ziffern besteht
     */
    public static boolean isValidPLZ(String plz) {
        if (!hasValue(plz)) {
            return false;
        }
        String trimmed = plz.trim();
        // PLZ besteht normalerweise nur aus Ziffern (z.B. 6210, 52062)
        return trimmed.matches("^\\d{4,5}$");
    }

    // ============== KONVERTIERUNGS-HILFSMETHODEN ==============

    /**
     * Konvertiert einen String zu einer Ganzzahl, mit Fallback bei Fehler.
     * Exception wird NICHT geworfen.
     *
     * @param value Der zu konvertierende String
     * @param defaultValue Standardwert bei Fehler
     * @return Konvertierte Zahl oder defaultValue
     */
    public static int parseIntSafe(String value, int defaultValue) {
        // Blank input returns the default without parsing. "12.5" and "3000000000", which exceeds
        // int, also return the default.
        if (!hasValue(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Konvertiert einen String zu einer Long-Zahl, mit Fallback bei Fehler.
     * Exception wird NICHT geworfen.
     *
     * @param value Der zu konvertierende String
     * @param defaultValue Standardwert bei Fehler
     * @return Konvertierte Zahl oder defaultValue
     */
    public static long parseLongSafe(String value, long defaultValue) {
        if (!hasValue(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Konvertiert einen String zu einer Dezimalzahl, mit Fallback bei Fehler.
     * Exception wird NICHT geworfen.
     *
     * @param value Der zu konvertierende String
     * @param defaultValue Standardwert bei Fehler
     * @return Konvertierte Zahl oder defaultValue
     */
    public static double parseDoubleSafe(String value, double defaultValue) {
        if (!hasValue(value)) {
            return defaultValue;
        }
        try {
            // This accepts "NaN", "Infinity" and "1e3". A decimal comma such as "1,5" fails and
            // returns the default.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
