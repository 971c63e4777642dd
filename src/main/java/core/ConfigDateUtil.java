/*
 * Static date helpers that format Date, LocalDate and LocalDateTime values for display with a
 * caller-supplied pattern, and turn German dd.MM.yyyy text or a LocalDate into a
 * java.sql.Timestamp. Null input gives an empty string from the formatters and null from the
 * Timestamp converters. Pattern and parse errors that a method catches are logged through the
 * shared LogManager. The method then returns a fallback string or null.
 */
package core;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import util.LogManager;

/**
 * Datum-Hilfslogik für {@link Config} (Anzeige, Parsing).
 */
final class ConfigDateUtil {
    private static final LogManager logger = LogManager.getInstance();

    private ConfigDateUtil() {
    }

    /**
     * Only SimpleDateFormat's pattern rules are checked here, after trimming. The LocalDate and
     * LocalDateTime overloads use DateTimeFormatter.ofPattern, whose letter set is not the same.
     */
    static boolean isValidDateFormatPattern(String pattern) {
        if (pattern == null || pattern.trim().isEmpty()) {
            return false;
        }
        try {
            new SimpleDateFormat(pattern.trim());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * An invalid pattern falls back to Date.toString(), so the caller still gets text, just not in
     * the configured layout.
     */
    static String formatDateForDisplay(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            return format.format(date);
        } catch (IllegalArgumentException e) {
            logger.logWarning("Fehler beim Formatieren des Datums: " + e.getMessage());
            return date.toString();
        }
    }

    static String formatDateForDisplay(LocalDate localDate, String pattern) {
        if (localDate == null) {
            return "";
        }
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
            return localDate.format(formatter);
        } catch (IllegalArgumentException | DateTimeParseException e) {
            logger.logWarning("Fehler beim Formatieren des LocalDate: " + e.getMessage());
            return localDate.toString();
        }
    }

    /**
     * The dd and MM fields need two digits each, so "5.03" for the day part fails, is logged, and
     * yields null. A valid date is combined with the current wall-clock time, not midnight, so two
     * calls on the same text give different Timestamps.
     */
    static Timestamp parseGermanDateToTimestamp(String germanDate) {
        if (germanDate == null || germanDate.trim().isEmpty()) {
            return null;
        }

        try {
            LocalDate localDate = LocalDate.parse(germanDate.trim(),
                    DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            LocalTime currentTime = LocalTime.now();
            LocalDateTime localDateTime = localDate.atTime(currentTime);
            return Timestamp.valueOf(localDateTime);
        } catch (DateTimeParseException e) {
            logger.logWarning("Fehler beim Parsen des deutschen Datums '" + germanDate + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * The Timestamp is set to midnight at the start of that day. Timestamp.valueOf reads the
     * LocalDateTime in the JVM default time zone.
     */
    static Timestamp localDateToTimestamp(LocalDate localDate) {
        if (localDate == null) {
            return null;
        }

        try {
            LocalDateTime localDateTime = localDate.atStartOfDay();
            return Timestamp.valueOf(localDateTime);
        } catch (IllegalArgumentException e) {
            logger.logWarning("Fehler beim Konvertieren des LocalDate zu Timestamp: " + e.getMessage());
            return null;
        }
    }

    static String formatDateTimeForDisplay(LocalDateTime localDateTime, String datePattern) {
        if (localDateTime == null) {
            return "";
        }
        // Dropping nanoseconds makes the ss field the finest unit shown, so 14:07:09.5 is
        // displayed as 14:07:09.
        LocalDateTime sec = localDateTime.withNano(0);
        // A null date pattern falls back to dd.MM.yyyy. The time part is always appended, so an
        // empty pattern leaves a leading space before HH:mm:ss.
        String pattern = (datePattern != null ? datePattern.trim() : "dd.MM.yyyy") + " HH:mm:ss";
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
            return sec.format(formatter);
        } catch (IllegalArgumentException e) {
            logger.logWarning("Fehler beim Formatieren Datum/Zeit: " + e.getMessage());
            // The fallback is the ISO text with T turned into a space. LocalDateTime.toString
            // omits zero seconds, so 14:07:00 shows as 14:07.
            return sec.toString().replace('T', ' ');
        }
    }
}
