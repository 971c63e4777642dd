package core.db.migration;

import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * Prüft INSERT-Statements vor dem Ausführen.
 * Verhindert INSERTs ohne Spalten oder mit leerem {@code VALUES ()}.
 */
final class SqlInsertValidator {

    /**
     * Matches one or more empty tuples directly before the final semicolon, for example "VALUES
     * ();" or "VALUES (), ();".
     */
    private static final Pattern EMPTY_VALUE_TUPLE = Pattern.compile(
            "(?is)VALUES\\s*(?:\\(\\s*\\)\\s*,?\\s*)+;\\s*$");
    /**
     * Matches "INSERT INTO t () VALUES". The table name is taken as one non-whitespace token.
     */
    private static final Pattern EMPTY_COLUMN_LIST = Pattern.compile(
            "(?is)INSERT\\s+INTO\\s+[^\\s]+\\s*\\(\\s*\\)\\s*VALUES");

    private SqlInsertValidator() {
    }

    static void validateOrThrow(String tableName, String sql) throws SQLException {
        if (sql == null || sql.isBlank()) {
            throw new SQLException("Leeres INSERT-Statement für Tabelle " + tableName);
        }
        String trimmed = sql.trim();
        // Case-insensitive check on the first 11 characters, which is the length of "INSERT INTO".
        // Leading whitespace was already trimmed.
        if (!trimmed.regionMatches(true, 0, "INSERT INTO", 0, 11)) {
            throw new SQLException("Kein INSERT-Statement für Tabelle " + tableName + ": "
                    + preview(trimmed));
        }
        if (EMPTY_COLUMN_LIST.matcher(trimmed).find()) {
            throw new SQLException("INSERT ohne Spalten für Tabelle " + tableName + ": "
                    + preview(trimmed));
        }
        if (EMPTY_VALUE_TUPLE.matcher(trimmed).find() || trimmed.matches("(?is).*VALUES\\s*\\(\\s*\\)\\s*;")) {
            throw new SQLException("INSERT mit leerem VALUES-Tupel für Tabelle " + tableName + ": "
                    + preview(trimmed));
        }
    }

    static String preview(String sql) {
        if (sql == null) {
            return "";
        }
        String oneLine = sql.replaceAll("\\s+", " ").trim();
        // Collapses all whitespace to single spaces and caps the result at 240 characters: 237
        // characters plus "...".
        return oneLine.length() <= 240 ? oneLine : oneLine.substring(0, 237) + "...";
    }

    /**
     * Ersetzt leere Hex-Literale ({@code 0x} ohne Ziffern) durch {@code X''} und entfernt
     * eine überzählige schließende Klammer vor dem abschließenden Semikolon.
     */
    static String sanitizeForImport(String sql) {
        if (sql == null || sql.isEmpty()) {
            return sql;
        }
        // The lookahead keeps the following comma or parenthesis, so "(0x, 5)" becomes "(X'', 5)".
        String sanitized = sql.replaceAll("(?i)0x(?=[,)])", "X''");
        // Only a surplus closing parenthesis is removed; a last value that is a nested call, as
        // in "(1, f(2));", keeps both.
        if (hasSurplusClosingParenthesis(sanitized)) {
            sanitized = sanitized.replaceAll("\\)\\s*\\)\\s*;\\s*$", ");");
        }
        return sanitized;
    }

    /**
     * Counts parentheses outside quoted strings; a doubled quote inside a string flips the state
     * twice and so keeps it.
     */
    private static boolean hasSurplusClosingParenthesis(String sql) {
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                inString = !inString;
            } else if (!inString && c == '(') {
                depth++;
            } else if (!inString && c == ')') {
                depth--;
            }
        }
        return depth < 0;
    }
}
