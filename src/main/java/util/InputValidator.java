package util;

import core.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Eingabe-Validierung
 * 
 * Diese Klasse stellt Methoden zur Validierung von Benutzereingaben
 * bereit, um Sicherheit und Datenintegrität zu gewährleisten.
 */
public class InputValidator {
    
    // Protokollierung für Sicherheitslogs
    private static final Logger LOGGER = Logger.getLogger(InputValidator.class.getName());
    
    // Regex-Pattern für verschiedene Eingabetypen
    private static final Pattern EMAIL_PATTERN = 
        Pattern.compile("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    
    // Telefonnummer: optionales +, dann 6 bis 20 Zeichen (Ziffern, Leerzeichen, -, (, ))
    private static final Pattern PHONE_PATTERN = 
        Pattern.compile("^\\+?[0-9\\s\\-\\(\\)]{6,20}$");
    
    /**
     * The value must be exactly 4 or 5 digits, with no letters or spaces.
     */
    private static final Pattern POSTAL_CODE_PATTERN = 
        Pattern.compile("^[0-9]{4,5}$");
    
    /**
     * One or more digits with an optional single trailing letter. "12a" passes; "12 a" and "12-14"
     * fail.
     */
    private static final Pattern HOUSE_NUMBER_PATTERN = 
        Pattern.compile("^[0-9]+[a-zA-Z]?$");
    
    /**
     * The value must be 2 to 50 characters: Latin letters, German umlauts, ß, whitespace, hyphen
     * and apostrophe.
     */
    private static final Pattern NAME_PATTERN = 
        Pattern.compile("^[a-zA-ZäöüÄÖÜß\\s\\-']{2,50}$");
    
    // SQL-Injection-Schutz
    private static final Pattern SQL_INJECTION_PATTERN = 
        Pattern.compile("(?i)\\b(SELECT|INSERT|UPDATE|DELETE|DROP|CREATE|ALTER|EXEC|UNION|SCRIPT|JAVASCRIPT|ONLOAD|ONERROR|ONCLICK)\\b");
    
    // XSS-Schutz
    private static final Pattern XSS_PATTERN = 
        Pattern.compile("(?i)(<script|javascript:|vbscript:|onload|onerror|onclick|onmouseover|onfocus|onblur)");
    
    // Spezielle Zeichen, die in bestimmten Kontexten problematisch sind
    private static final Pattern SPECIAL_CHAR_PATTERN = 
        Pattern.compile("[<>\"'&]");
    
    /**
     * Validiert eine E-Mail-Adresse
     * 
     * @param email Die zu validierende E-Mail-Adresse
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validateEmail(String email) {
        // A null or all-blank address is rejected here, so every later step can assume at least
        // one non-space character.
        if (email == null || email.trim().isEmpty()) {
            return new ValidationResult(false, "E-Mail-Adresse ist erforderlich");
        }
        
        // The address is trimmed and lower-cased before any check, so all later checks and the
        // length limit apply to this normalised form and never to the raw input.
        String trimmedEmail = email.trim().toLowerCase();
        
        // Sicherheitscheck
        ValidationResult securityCheck = validateSecurity(trimmedEmail);
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        
        // Erweiterte E-Mail-Validierung
        if (!trimmedEmail.contains("@")) {
            return new ValidationResult(false, "E-Mail nicht korrekt");
        }
        
        String[] parts = trimmedEmail.split("@");
        if (parts.length != 2) {
            return new ValidationResult(false, "E-Mail nicht korrekt");
        }
        
        String domain = parts[1];
        
        // Prüfe Domain-Format
        if (!domain.contains(".")) {
            return new ValidationResult(false, "E-Mail nicht korrekt");
        }
        
        // Domain darf nicht mit einem Punkt enden
        if (domain.endsWith(".")) {
            return new ValidationResult(false, "E-Mail nicht korrekt");
        }
        
        // Prüfe auf ungültige Zeichen am Anfang/Ende
        if (trimmedEmail.startsWith("@") || trimmedEmail.endsWith("@")) {
            return new ValidationResult(false, "E-Mail nicht korrekt");
        }
        
        if (!EMAIL_PATTERN.matcher(trimmedEmail).matches()) {
            return new ValidationResult(false, "E-Mail nicht korrekt");
        }
        
        // The limit of 100 is checked last and counts the trimmed, lower-cased form.
        if (trimmedEmail.length() > 100) {
            return new ValidationResult(false, "E-Mail nicht korrekt");
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Validiert eine Telefonnummer
     * @param phone Die zu validierende Telefonnummer
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validatePhone(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return new ValidationResult(true, null); // Telefonnummer ist optional
        }
        String trimmedPhone = phone.trim();
        // Sicherheitscheck
        ValidationResult securityCheck = validateSecurity(trimmedPhone);
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        // The 6 to 20 count covers digits, spaces, '-' and parentheses after the optional '+'. For
        // example, "+49 30 123456" passes.
        if (!PHONE_PATTERN.matcher(trimmedPhone).matches()) {
            return new ValidationResult(false, "Ungültige Telefonnummer");
        }
        return new ValidationResult(true, null);
    }
    
    /**
     * Validiert eine Postleitzahl
     * 
     * @param postalCode Die zu validierende Postleitzahl
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validatePostalCode(String postalCode) {
        if (postalCode == null || postalCode.trim().isEmpty()) {
            return new ValidationResult(false, "Postleitzahl ist erforderlich");
        }
        
        String trimmedPostalCode = postalCode.trim();
        
        // Sicherheitscheck
        ValidationResult securityCheck = validateSecurity(trimmedPostalCode);
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        
        if (!POSTAL_CODE_PATTERN.matcher(trimmedPostalCode).matches()) {
            return new ValidationResult(false, "Postleitzahl muss 4 oder 5 Ziffern haben");
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Validiert eine Hausnummer
     * 
     * @param houseNumber Die zu validierende Hausnummer
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validateHouseNumber(String houseNumber) {
        if (houseNumber == null || houseNumber.trim().isEmpty()) {
            return new ValidationResult(false, "Hausnummer ist erforderlich");
        }
        
        String trimmedHouseNumber = houseNumber.trim();
        
        // Sicherheitscheck
        ValidationResult securityCheck = validateSecurity(trimmedHouseNumber);
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        
        if (!HOUSE_NUMBER_PATTERN.matcher(trimmedHouseNumber).matches()) {
            return new ValidationResult(false, "Ungültige Hausnummer");
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Validiert einen Namen (Vorname oder Nachname)
     * 
     * @param name Der zu validierende Name
     * @param fieldName Der Name des Feldes für Fehlermeldungen
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validateName(String name, String fieldName) {
        if (name == null || name.trim().isEmpty()) {
            return new ValidationResult(false, fieldName + " ist erforderlich");
        }
        
        String trimmedName = name.trim();
        
        // Sicherheitscheck; den Apostroph erlaubt NAME_PATTERN (z. B. O'Brien)
        ValidationResult securityCheck = validateSecurity(trimmedName.replace("'", ""));
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        
        if (!NAME_PATTERN.matcher(trimmedName).matches()) {
            return new ValidationResult(false, fieldName + " enthält ungültige Zeichen");
        }
        
        // Zusätzliche Namensprüfungen
        if (trimmedName.length() < 2) {
            return new ValidationResult(false, fieldName + " muss mindestens 2 Zeichen lang sein");
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Validiert eine Straße
     * 
     * @param street Die zu validierende Straße
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validateStreet(String street) {
        if (street == null || street.trim().isEmpty()) {
            return new ValidationResult(false, "Strasse ist erforderlich");
        }
        
        String trimmedStreet = street.trim();
        
        // Sicherheitscheck
        ValidationResult securityCheck = validateSecurity(trimmedStreet);
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        
        // Straßenvalidierung: mindestens 3 Zeichen, nicht zu lang
        if (trimmedStreet.length() < 3) {
            return new ValidationResult(false, "Strassenname muss mindestens 3 Zeichen lang sein");
        }
        
        if (trimmedStreet.length() > 100) {
            return new ValidationResult(false, "Strassenname ist zu lang (max. 100 Zeichen)");
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Validiert einen Ort
     * 
     * @param city Der zu validierende Ort
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validateCity(String city) {
        if (city == null || city.trim().isEmpty()) {
            return new ValidationResult(false, "Ort ist erforderlich");
        }
        
        String trimmedCity = city.trim();
        
        // Sicherheitscheck
        ValidationResult securityCheck = validateSecurity(trimmedCity);
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        
        // Ortsvalidierung: mindestens 2 Zeichen, nicht zu lang
        if (trimmedCity.length() < 2) {
            return new ValidationResult(false, "Ort muss mindestens 2 Zeichen lang sein");
        }
        
        if (trimmedCity.length() > 50) {
            return new ValidationResult(false, "Ort ist zu lang (max. 50 Zeichen)");
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Validiert eine Menge (Quantity)
     * 
     * @param quantity Die zu validierende Menge
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validateQuantity(String quantity) {
        if (quantity == null || quantity.trim().isEmpty()) {
            return new ValidationResult(false, "Menge ist erforderlich");
        }
        
        String trimmedQuantity = quantity.trim();
        
        // Sicherheitscheck
        ValidationResult securityCheck = validateSecurity(trimmedQuantity);
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        
        // Mengenvalidierung: nur Zahlen
        try {
            // Integer.parseInt accepts a leading '+' or '-'. Values outside the int range throw,
            // so "99999999999" gets the "must be a number" message instead of the "too large" one.
            int value = Integer.parseInt(trimmedQuantity);
            // Zero passes. The accepted range is 0 to 999999 inclusive, so "1000000" is rejected.
            if (value < 0) {
                return new ValidationResult(false, "Menge muss positiv sein");
            }
            if (value > 999999) {
                return new ValidationResult(false, "Menge ist zu gross (max. 999.999)");
            }
        } catch (NumberFormatException e) {
            return new ValidationResult(false, "Menge muss eine Zahl sein");
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Validiert einen Benutzernamen
     * 
     * @param username Der zu validierende Benutzername
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validateUsername(String username) {
        if (username == null || username.trim().isEmpty()) {
            return new ValidationResult(false, "Benutzername ist erforderlich");
        }
        
        String trimmedUsername = username.trim();
        
        // Sicherheitscheck
        ValidationResult securityCheck = validateSecurity(trimmedUsername);
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        
        // The length checks run before the character check, so a 2-character name with invalid
        // characters gets the length message.
        if (trimmedUsername.length() < 3) {
            return new ValidationResult(false, "Benutzername muss mindestens 3 Zeichen lang sein");
        }
        
        if (trimmedUsername.length() > 20) {
            return new ValidationResult(false, "Benutzername ist zu lang (max. 20 Zeichen)");
        }
        
        if (!trimmedUsername.matches("^[a-zA-Z0-9_]+$")) {
            return new ValidationResult(false, "Benutzername darf nur Buchstaben, Zahlen und Unterstriche enthalten");
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Validiert ein Passwort
     * 
     * @param password Das zu validierende Passwort
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validatePassword(String password) {
        if (password == null || password.trim().isEmpty()) {
            return new ValidationResult(false, "Passwort ist erforderlich");
        }
        
        // The length limits of 6 to 50 count the password after trimming, so leading and trailing
        // spaces are not counted. The security check also applies here, so a password containing a
        // quote, '&' or a listed keyword is rejected.
        String trimmedPassword = password.trim();
        
        // Sicherheitscheck
        ValidationResult securityCheck = validateSecurity(trimmedPassword);
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        
        if (trimmedPassword.length() < 6) {
            return new ValidationResult(false, "Passwort muss mindestens 6 Zeichen lang sein");
        }
        
        if (trimmedPassword.length() > 50) {
            return new ValidationResult(false, "Passwort ist zu lang (max. 50 Zeichen)");
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Validiert eine Bemerkung
     * 
     * @param remark Die zu validierende Bemerkung
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validateRemark(String remark) {
        if (remark == null || remark.trim().isEmpty()) {
            return new ValidationResult(true, null); // Bemerkung ist optional
        }
        
        String trimmedRemark = remark.trim();
        
        // Sicherheitscheck
        ValidationResult securityCheck = validateSecurity(trimmedRemark);
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        
        // The 500-character limit counts the trimmed remark; blank remarks are valid.
        if (trimmedRemark.length() > 500) {
            return new ValidationResult(false, "Bemerkung ist zu lang (max. 500 Zeichen)");
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Sicherheitsvalidierung gegen SQL-Injection und XSS
     * 
     * @param input Die zu überprüfende Eingabe
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validateSecurity(String input) {
        // A null input counts as valid. Each public validator rejects null or blank input before
        // calling this, so only direct callers reach this branch.
        if (input == null) {
            return new ValidationResult(true, null);
        }
        
        // Die Eingabe selbst wird nicht protokolliert, da sie Passwörter enthalten kann
        // SQL-Injection-Schutz
        if (SQL_INJECTION_PATTERN.matcher(input).find()) {
            LOGGER.warning("SQL-Injection-Versuch erkannt");
            // All three checks return the same user message, so the caller cannot tell which rule
            // fired; only the log line differs.
            return new ValidationResult(false, "Ungültige Zeichen in der Eingabe");
        }
        
        // XSS-Schutz
        if (XSS_PATTERN.matcher(input).find()) {
            LOGGER.warning("XSS-Versuch erkannt");
            return new ValidationResult(false, "Ungültige Zeichen in der Eingabe");
        }
        
        // Prüfung auf spezielle Zeichen
        if (SPECIAL_CHAR_PATTERN.matcher(input).find()) {
            LOGGER.warning("Spezielle Zeichen erkannt");
            return new ValidationResult(false, "Ungültige Zeichen in der Eingabe");
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Bereinigt eine Eingabe von gefährlichen Zeichen
     * 
     * @param input Die zu bereinigende Eingabe
     * @return Die bereinigte Eingabe
     */
    public static String sanitizeString(String input) {
        // A null input yields an empty string instead of null, so callers can chain string calls
        // on the result.
        if (input == null) {
            return "";
        }
        
        // Entferne gefährliche Zeichen
        String sanitized = input.replaceAll("[<>\"'&]", "");
        
        // Entferne SQL-Keywords (nur ganze Wörter, z. B. nicht "alter" in "Walter")
        sanitized = sanitized.replaceAll("(?i)\\b(SELECT|INSERT|UPDATE|DELETE|DROP|CREATE|ALTER|EXEC|UNION)\\b", "");
        
        // Entferne XSS-Keywords
        sanitized = sanitized.replaceAll("(?i)(<script|javascript:|vbscript:|onload|onerror|onclick)", "");
        
        return sanitized.trim();
    }
    
    /**
     * Validiert eine numerische ID
     * 
     * @param id Die zu validierende ID
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validateId(String id) {
        if (id == null || id.trim().isEmpty()) {
            return new ValidationResult(false, "ID ist erforderlich");
        }
        
        String trimmedId = id.trim();
        
        // Sicherheitscheck
        ValidationResult securityCheck = validateSecurity(trimmedId);
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        
        try {
            // As with the quantity, "+7" passes and anything beyond the int range is reported as
            // not a number. Only 1 and above are accepted.
            int value = Integer.parseInt(trimmedId);
            if (value <= 0) {
                return new ValidationResult(false, "ID muss eine positive Zahl sein");
            }
        } catch (NumberFormatException e) {
            return new ValidationResult(false, "ID muss eine Zahl sein");
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Validiert ein Datum
     * 
     * @param date Das zu validierende Datum im Format TT.MM.YYYY
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validateDate(String date) {
        if (date == null || date.trim().isEmpty()) {
            return new ValidationResult(false, "Datum ist erforderlich");
        }
        
        String trimmedDate = date.trim();
        
        // Sicherheitscheck
        ValidationResult securityCheck = validateSecurity(trimmedDate);
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        
        // Einfache Datumsvalidierung: Format TT.MM.YYYY
        if (!trimmedDate.matches("^\\d{1,2}\\.\\d{1,2}\\.\\d{4}$")) {
            return new ValidationResult(false, "Datum muss im Format TT.MM.YYYY sein");
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Validiert ein Datum im konfigurierten Datumsformat
     * 
     * @param date Das zu validierende Datum
     * @return ValidationResult mit Erfolg/Fehler und Nachricht
     */
    public static ValidationResult validateDateWithConfig(String date) {
        if (date == null || date.trim().isEmpty()) {
            return new ValidationResult(false, "Datum ist erforderlich");
        }
        
        String trimmedDate = date.trim();
        
        // Sicherheitscheck
        ValidationResult securityCheck = validateSecurity(trimmedDate);
        if (!securityCheck.isValid()) {
            return securityCheck;
        }
        
        try {
            // The pattern is read from Config on every call, so a changed format applies at once.
            // A fresh SimpleDateFormat per call means no formatter state is shared between
            // threads.
            String pattern = Config.getDateFormatPattern();
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            // Non-lenient parsing rejects impossible dates such as 31.02 instead of rolling them
            // over into the next month.
            sdf.setLenient(false);
            sdf.parse(trimmedDate);
            return new ValidationResult(true, null);
        } catch (ParseException e) {
            return new ValidationResult(false, "Datum muss im Format " + Config.getDateFormatPattern() + " sein");
        }
    }
    
    /**
     * Ergebnisklasse für Validierungen
     */
    public static class ValidationResult {
        private final boolean isValid;
        private final String errorMessage;
        
        public ValidationResult(boolean isValid, String errorMessage) {
            this.isValid = isValid;
            this.errorMessage = errorMessage;
        }
        
        public boolean isValid() {
            return isValid;
        }
        
        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
