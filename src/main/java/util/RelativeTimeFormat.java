/*
 * Converts assorted date objects to an Instant and describes as German text how long ago an
 * Instant lies, such as "vor 3 Stunden", and also checks whether it lies within NEU_SCHWELLE. The
 * overloads without a now argument use Instant.now(); passing now explicitly gives repeatable
 * results.
 */
package util;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Relative Zeitangabe mit festem Bezugspunkt „jetzt“.
 */
public final class RelativeTimeFormat {

    /** Zeitspanne, innerhalb der ein Zeitpunkt als „neu“ gilt. */
    public static final Duration NEU_SCHWELLE = Duration.ofHours(1);

    private RelativeTimeFormat() {}

    /**
     * Subclasses are tested before java.util.Date: Timestamp keeps its time part, and
     * java.sql.Date goes through toLocalDate because its toInstant throws
     * UnsupportedOperationException. Date-only values map to midnight in the system zone, and
     * unsupported types give null.
     */
    public static Instant toInstant(Object datumObj) {
        if (datumObj == null) {
            return null;
        }
        if (datumObj instanceof Instant) {
            return (Instant) datumObj;
        }
        if (datumObj instanceof LocalDateTime) {
            return ((LocalDateTime) datumObj).atZone(ZoneId.systemDefault()).toInstant();
        }
        if (datumObj instanceof LocalDate) {
            return ((LocalDate) datumObj).atStartOfDay(ZoneId.systemDefault()).toInstant();
        }
        if (datumObj instanceof Timestamp) {
            return ((Timestamp) datumObj).toInstant();
        }
        if (datumObj instanceof Date) {
            return ((Date) datumObj).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant();
        }
        if (datumObj instanceof java.util.Date) {
            return ((java.util.Date) datumObj).toInstant();
        }
        return null;
    }

    /** Klammerzusatz inkl. Klammern; {@code null} wenn {@code then} null ist. */
    public static String formatVorInKlammern(Instant then) {
        return formatVorInKlammern(then, Instant.now());
    }

    public static String formatVorInKlammern(Instant then, Instant now) {
        String body = formatVor(then, now);
        return body != null ? "(" + body + ")" : null;
    }

    /**
     * „vor X Minuten/Stunden/…“ oder „vor weniger als 1 Minute“.
     */
    public static String formatVor(Instant then, Instant now) {
        if (then == null || now == null) {
            return null;
        }
        // A then after now is clamped to zero and reported as under a minute.
        Duration d = Duration.between(then, now);
        if (d.isNegative()) {
            d = Duration.ZERO;
        }
        // Each unit truncates, e.g. 90 minutes yield "vor 1 Stunde".
        long minutes = d.toMinutes();
        if (minutes < 1) {
            return "vor weniger als 1 Minute";
        }
        if (minutes < 60) {
            return minutes == 1 ? "vor 1 Minute" : "vor " + minutes + " Minuten";
        }
        long hours = d.toHours();
        if (hours < 24) {
            return hours == 1 ? "vor 1 Stunde" : "vor " + hours + " Stunden";
        }
        long days = d.toDays();
        if (days < 30) {
            return days == 1 ? "vor 1 Tag" : "vor " + days + " Tagen";
        }
        // Months are 30-day blocks and years 365-day blocks, so 360 to 729 days all read "vor 1
        // Jahr".
        long months = days / 30;
        if (months < 12) {
            return months == 1 ? "vor 1 Monat" : "vor " + months + " Monaten";
        }
        long years = days / 365;
        return years <= 1 ? "vor 1 Jahr" : "vor " + years + " Jahren";
    }

    /** {@code true}, wenn {@code then} innerhalb von {@link #NEU_SCHWELLE} vor {@link Instant#now()} liegt. */
    public static boolean isNeu(Instant then) {
        return isNeu(then, Instant.now());
    }

    public static boolean isNeu(Instant then, Instant now) {
        if (then == null || now == null) {
            return false;
        }
        Duration d = Duration.between(then, now);
        // A then exactly one hour old, or in the future, is not new.
        return !d.isNegative() && d.compareTo(NEU_SCHWELLE) < 0;
    }
}
