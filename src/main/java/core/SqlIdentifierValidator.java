package core;

import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * Hilfsklasse zur Validierung von SQL-Identifikatoren (Tabellenname, Spaltenname).
 * Verhindert SQL-Injection durch strikte Whitelist-Validierung.
 */
public final class SqlIdentifierValidator {

    /** Erlaubte Zeichen fuer SQL-Identifikatoren: Buchstaben, Ziffern, Unterstrich. Muss mit Buchstabe oder Unterstrich beginnen. */
    private static final Pattern SAFE_IDENTIFIER = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]{0,127}$");

    private SqlIdentifierValidator() {
        // Hilfsklasse - keine Instanziierung
    }

    /**
     * Validiert und bereinigt einen SQL-Identifikator (Tabelle oder Spalte).
     *
     * @param identifier der zu validierende Bezeichner
     * @param type beschreibt den Typ fuer Fehlermeldungen (z.B. "Tabellenname")
     * @return der validierte, getrimmte Identifikator
     * @throws SQLException wenn der Bezeichner ungueltig ist
     */
    public static String validateIdentifier(String identifier, String type) throws SQLException {
        // Null, empty and whitespace-only input are all rejected with the same "darf nicht leer
        // sein" message.
        if (identifier == null || identifier.trim().isEmpty()) {
            throw new SQLException(type + " darf nicht leer sein");
        }
        String trimmed = identifier.trim();
        // Accepts 1 to 128 characters after trimming. For example " kunden_2 " returns "kunden_2",
        // while "2x", "a-b" and quoted names are rejected.
        if (!SAFE_IDENTIFIER.matcher(trimmed).matches()) {
            throw new SQLException("Ungueltiger " + type + ": " + trimmed
                + " (nur Buchstaben, Zahlen und Unterstriche erlaubt)");
        }
        return trimmed;
    }
}
