package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Redacts sensitive data from log messages before they are written to disk.
 * Use for any log content that may contain tokens, secrets, or message bodies.
 */
public final class LogRedaction {

    private static final String REDACTED = "[REDACTED]";

    /** Keys whose values must be redacted when present in JSON log text. */
    private static final String[] SENSITIVE_JSON_KEYS = {
        "access_token", "refresh_token", "id_token", "token",
        "password", "client_secret", "secret", "authorization_code",
        "body", "message", "content", "text"
    };

    /**
     * Only string values of the listed keys match, and keys are matched without regard to case.
     * The key group keeps its original spelling in the output.
     */
    private static final Pattern JSON_KEY_VALUE = Pattern.compile(
        "\"(" + String.join("|", SENSITIVE_JSON_KEYS) + ")\"\\s*:\\s*\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\"",
        Pattern.CASE_INSENSITIVE
    );

    /** JWT-like token (three dot-separated base64url segments starting with "eyJ"). */
    private static final Pattern JWT_PATTERN = Pattern.compile(
        "eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"
    );

    private LogRedaction() {}

    /**
     * Redacts sensitive values from a string intended for log output.
     *
     * @param input Raw string that may contain tokens or PII
     * @return String with sensitive values replaced by placeholders
     */
    public static String redact(String input) {
        // Null or blank input is returned unchanged.
        if (input == null || input.trim().isEmpty()) {
            return input;
        }
        String result = input;
        // Redact JSON key-value for known sensitive keys (key becomes "key":"[REDACTED]")
        Matcher m = JSON_KEY_VALUE.matcher(result);
        // The replacement also collapses any spacing around the colon. REDACTED contains no $ or
        // backslash, so it needs no quoting.
        result = m.replaceAll("\"$1\":\"" + REDACTED + "\"");
        // Redact JWT/token-like strings
        result = JWT_PATTERN.matcher(result).replaceAll(REDACTED);
        return result;
    }

    /**
     * Masks the local part of an email address for safe logging, keeping only its
     * first character and the domain.
     */
    public static String redactEmail(String email) {
        if (email == null || email.trim().isEmpty()) {
            return REDACTED;
        }
        int at = email.indexOf('@');
        if (at <= 0) {
            return REDACTED;
        }
        String local = email.substring(0, at);
        String domain = email.substring(at);
        if (local.length() <= 1) {
            return "*" + domain;
        }
        return local.charAt(0) + "***" + domain;
    }
}
