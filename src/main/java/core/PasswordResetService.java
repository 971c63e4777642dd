/*
 * Issues and redeems six-digit password-reset codes sent by e-mail. requestReset throttles each
 * normalized key and finds the account by login or e-mail. It stores only a SHA-256 hash of the
 * code, with a 20-minute expiry, in the user table. It then mails the plain code through the API
 * or system SMTP, and deletes the stored hash if sending fails. completeReset reloads that hash,
 * compares it in constant time, counts wrong guesses per login in memory, and on a match sets the
 * new password and clears the token.
 */
package core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import model.UserAccount;

import service.AuditLogService;

import util.EmailService;
import util.LogManager;
import util.SystemMailService;

/**
 * Passwort-Reset per E-Mail (API- oder System-SMTP-Versand).
 *
 * <p>Benötigt in DB: {@code Tabelle_Benutzer.Login_Name},
 * {@code .Reset_Token_Hash}, {@code .Reset_Expires_At}.</p>
 */
public final class PasswordResetService {

    private static final LogManager logger = LogManager.getInstance();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int OTP_VALID_MINUTES = 20;
    /**
     * Requests for the same normalized key within 60,000 ms of the last accepted one get the
     * generic reply and send nothing.
     */
    private static final long COOLDOWN_MS = 60_000L;
    /**
     * After the fifth wrong code for one login, the stored token is deleted, so a new code must be
     * requested.
     */
    private static final int MAX_OTP_ATTEMPTS = 5;

    /**
     * Maps the trimmed, lower-cased input as typed (login or e-mail) to the time of its last
     * accepted request in milliseconds.
     */
    private final ConcurrentHashMap<String, Long> lastRequestByKey = new ConcurrentHashMap<>();
    /**
     * Keyed by the account's normalized login name rather than the raw input, so guesses made via
     * the login and via the e-mail count together.
     */
    private final ConcurrentHashMap<String, Integer> failedOtpAttemptsByLogin = new ConcurrentHashMap<>();

    /**
     * Eagerly created singleton with a private constructor, so both maps are shared by every
     * caller in the process.
     */
    private static final PasswordResetService INSTANCE = new PasswordResetService();

    public static PasswordResetService getInstance() {
        return INSTANCE;
    }

    private PasswordResetService() {
    }

    /**
     * Result handed to the UI: accepted tells whether the input was taken, and userMessage is
     * shown as is.
     */
    public static final class RequestResult {
        public final boolean accepted;
        public final String userMessage;

        public RequestResult(boolean accepted, String userMessage) {
            this.accepted = accepted;
            this.userMessage = userMessage;
        }
    }

    /**
     * Fordert einen Reset-Code an. Antwort ist bei gültiger Eingabe neutral (User-Enumeration).
     */
    public RequestResult requestReset(String loginOrEmail) {
        String genericOk = "Falls ein Konto mit diesen Angaben existiert, erhalten Sie in Kürze einen Code per E-Mail.";
        // Null or whitespace-only input normalizes to an empty key, which is the only case where
        // requestReset returns accepted=false.
        String key = normalizeKey(loginOrEmail);
        if (key.isEmpty()) {
            return new RequestResult(false, "Bitte Login-Name oder E-Mail eingeben.");
        }
        long now = System.currentTimeMillis();
        // Example: with a request at now=1,000,000, a second at 1,030,000 differs by 30,000 <
        // 60,000, so it returns early without updating the timestamp. A third at 1,070,000
        // proceeds.
        Long last = lastRequestByKey.get(key);
        if (last != null && now - last < COOLDOWN_MS) {
            return new RequestResult(true, genericOk);
        }
        // The timestamp is recorded before the account lookup, so unknown and known inputs are
        // throttled alike.
        lastRequestByKey.put(key, now);

        boolean apiOk = EmailService.isSystemOtpViaApiAvailable();
        boolean smtpOk = SystemMailService.isSystemEmailAvailable();
        // When neither channel is available, no token is stored and the reply adds a hint to
        // contact an administrator.
        if (!apiOk && !smtpOk) {
            logger.logWarning("Passwort-Reset: weder API noch System-SMTP verfügbar");
            audit("PASSWORD_RESET_REQUESTED", key, "mail_unavailable");
            return new RequestResult(true, genericOk
                    + "\n\nHinweis: E-Mail-Versand ist derzeit nicht möglich. Bitte wenden Sie sich an einen "
                    + "Administrator (Passwort-Reset in der Benutzerverwaltung).");
        }

        UserAccount account = findAccount(loginOrEmail);
        // The audit subject is the real login name when an account is found, otherwise the
        // normalized input.
        audit("PASSWORD_RESET_REQUESTED", account != null ? account.getLoginName() : key,
                account != null ? "user_found" : "user_unknown");

        // Unknown, inactive or e-mail-less accounts get the same generic reply as a successful
        // send.
        if (account == null || !account.isActive()) {
            return new RequestResult(true, genericOk);
        }
        String email = account.getEmail();
        if (email == null || email.isBlank()) {
            logger.logWarning("Passwort-Reset: User ohne E-Mail: " + account.getLoginName());
            return new RequestResult(true, genericOk);
        }
        try {
            String otp = generateOtp();
            String hash = hashOtp(otp);
            Instant expires = Instant.now().plus(OTP_VALID_MINUTES, ChronoUnit.MINUTES);
            // Overwrites any earlier token for this login, so only the most recently issued code
            // can match.
            storeToken(account.getLoginName(), hash, expires);
            // A fresh code resets the wrong-guess counter for this login.
            failedOtpAttemptsByLogin.remove(normalizeKey(account.getLoginName()));
            String subject = "Cidaris – Passwort zurücksetzen";
            String body = "Guten Tag " + account.getDisplayName() + ",\n\n"
                    + "Ihr Code zum Zurücksetzen des Passworts lautet:\n\n"
                    + "    " + otp + "\n\n"
                    + "Der Code ist " + OTP_VALID_MINUTES
                    + " Minuten gültig und nur einmal verwendbar.\n"
                    + "Falls Sie keinen Reset angefordert haben, ignorieren Sie diese E-Mail.\n\n"
                    + "Cidaris";
            // The hash is stored before sending, and if sending returns false, clearToken removes
            // it so no unsent code stays valid.
            boolean sent = sendSystemOtp(email.trim(), subject, body);
            if (!sent) {
                logger.logWarning("Passwort-Reset: System-OTP-Versand fehlgeschlagen für "
                        + account.getLoginName());
                // Token nur behalten wenn E-Mail raus ist – sonst Token löschen
                clearToken(account.getLoginName());
            }
        } catch (Exception e) {
            // Exceptions from generating, storing or sending still end in the generic reply, so
            // the caller sees no difference from success.
            logger.logError("Passwort-Reset Anfrage fehlgeschlagen", e);
        }
        return new RequestResult(true, genericOk);
    }

    /**
     * Verschickt den One-Time-Code: primär über die API,
     * wenn {@link EmailService#isSystemOtpViaApiAvailable()} – sonst System-SMTP
     * ({@link SystemMailService}).
     */
    private static boolean sendSystemOtp(String to, String subject, String body) {
        // The API is tried first, and a false result from it falls through to SMTP. False is
        // returned only when no available channel delivers.
        if (EmailService.isSystemOtpViaApiAvailable()) {
            boolean viaApi = EmailService.sendEmailViaAPI(to, subject, body);
            if (viaApi) {
                return true;
            }
            logger.logWarning("Passwort-Reset: API-Versand fehlgeschlagen – versuche System-SMTP");
        }
        if (SystemMailService.isSystemEmailAvailable()) {
            return SystemMailService.sendSystemEmail(to, subject, body);
        }
        return false;
    }

    /**
     * Setzt neues Passwort, wenn OTP gültig.
     *
     * @return Erfolg + Meldung für UI
     */
    public RequestResult completeReset(String loginOrEmail, String otp, String newPassword) {
        // Only presence is checked here: a blank login or code, or an empty password, returns
        // accepted=false.
        if (loginOrEmail == null || loginOrEmail.isBlank() || otp == null || otp.isBlank()
                || newPassword == null || newPassword.isEmpty()) {
            return new RequestResult(false, "Bitte alle Felder ausfüllen.");
        }
        UserAccount account = findAccount(loginOrEmail);
        // Unknown or inactive users get the same message as a wrong or expired code.
        if (account == null || !account.isActive()) {
            audit("PASSWORD_RESET_FAILED", normalizeKey(loginOrEmail), "unknown_user");
            return new RequestResult(false, "Code ungültig oder abgelaufen.");
        }
        try {
            TokenRow token = loadToken(account.getLoginName());
            // A missing row, a null hash or expiry, or an expiry in the past all count as no valid
            // code, and the wrong-guess counter is left unchanged.
            if (token == null || token.hash == null || token.expires == null
                    || Instant.now().isAfter(token.expires)) {
                audit("PASSWORD_RESET_FAILED", account.getLoginName(), "expired_or_missing");
                return new RequestResult(false, "Code ungültig oder abgelaufen.");
            }
            String attemptKey = normalizeKey(account.getLoginName());
            // The submitted code is trimmed and hashed the same way as when it was issued, then
            // compared as Base64 strings.
            if (!secureEquals(token.hash, hashOtp(otp.trim()))) {
                audit("PASSWORD_RESET_FAILED", account.getLoginName(), "bad_code");
                // merge starts at 1 and adds 1 per wrong guess. Example: the fifth wrong code
                // yields failures=5 ≥ 5, so the token and counter are removed, and a sixth attempt
                // then fails as expired_or_missing.
                int failures = failedOtpAttemptsByLogin.merge(attemptKey, 1, Integer::sum);
                if (failures >= MAX_OTP_ATTEMPTS) {
                    clearToken(account.getLoginName());
                    failedOtpAttemptsByLogin.remove(attemptKey);
                    audit("PASSWORD_RESET_FAILED", account.getLoginName(), "too_many_attempts");
                }
                return new RequestResult(false, "Code ungültig oder abgelaufen.");
            }
            failedOtpAttemptsByLogin.remove(attemptKey);
            // The token is cleared after the password call whether or not it succeeded, so a
            // matching code is spent on its first use.
            boolean ok = UserManager.getInstance().resetPassword(account.getLoginName(), newPassword);
            clearToken(account.getLoginName());
            if (ok) {
                audit("PASSWORD_RESET_COMPLETED", account.getLoginName(), "ok");
                return new RequestResult(true, "Passwort wurde geändert. Sie können sich jetzt anmelden.");
            }
            return new RequestResult(false, "Passwort konnte nicht gespeichert werden.");
        } catch (Exception e) {
            logger.logError("Passwort-Reset Abschluss fehlgeschlagen", e);
            // Exceptions from loading the token, hashing or updating the password become a failed
            // result with an audit entry instead of propagating.
            audit("PASSWORD_RESET_FAILED", account.getLoginName(), "exception");
            return new RequestResult(false, "Passwort-Reset fehlgeschlagen.");
        }
    }

    /**
     * Looks up by the trimmed login name first. Only if that yields null does it scan all accounts
     * for an e-mail equal to the input, ignoring case and surrounding spaces, and return the first
     * hit.
     */
    private UserAccount findAccount(String loginOrEmail) {
        UserManager um = UserManager.getInstance();
        UserAccount byLogin = um.getAccount(loginOrEmail.trim());
        if (byLogin != null) {
            return byLogin;
        }
        String needle = loginOrEmail.trim().toLowerCase(Locale.ROOT);
        for (UserAccount a : um.listAccounts()) {
            if (a.getEmail() != null && needle.equals(a.getEmail().trim().toLowerCase(Locale.ROOT))) {
                return a;
            }
        }
        return null;
    }

    /**
     * Matches the row on the lower-cased login name, so the token does not depend on how the login
     * is capitalized.
     */
    private void storeToken(String login, String hash, Instant expires) throws Exception {
        DBManager.inTransactionVoid(conn -> {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "UPDATE Tabelle_Benutzer SET Reset_Token_Hash=?, Reset_Expires_At=?, Updated_At=CURRENT_TIMESTAMP "
                            + "WHERE LOWER(Login_Name)=?")) {
                stmt.setString(1, hash);
                stmt.setTimestamp(2, Timestamp.from(expires));
                stmt.setString(3, login.trim().toLowerCase(Locale.ROOT));
                stmt.executeUpdate();
            }
        });
    }

    /**
     * Returns null when no row matches, otherwise the stored hash and expiry, either of which may
     * be null.
     */
    private TokenRow loadToken(String login) throws Exception {
        return DBManager.inTransaction(conn -> {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT Reset_Token_Hash, Reset_Expires_At FROM Tabelle_Benutzer WHERE LOWER(Login_Name)=?")) {
                stmt.setString(1, login.trim().toLowerCase(Locale.ROOT));
                try (ResultSet rs = stmt.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    TokenRow row = new TokenRow();
                    row.hash = rs.getString("Reset_Token_Hash");
                    Timestamp ts = rs.getTimestamp("Reset_Expires_At");
                    row.expires = ts != null ? ts.toInstant() : null;
                    return row;
                }
            }
        });
    }

    /**
     * Failures are only logged, so callers continue even if the token remains in the database.
     */
    private void clearToken(String login) {
        try {
            DBManager.inTransactionVoid(conn -> {
                try (PreparedStatement stmt = conn.prepareStatement(
                        "UPDATE Tabelle_Benutzer SET Reset_Token_Hash=NULL, Reset_Expires_At=NULL, Updated_At=CURRENT_TIMESTAMP "
                                + "WHERE LOWER(Login_Name)=?")) {
                    stmt.setString(1, login.trim().toLowerCase(Locale.ROOT));
                    stmt.executeUpdate();
                }
            });
        } catch (Exception e) {
            logger.logWarning("Reset-Token konnte nicht gelöscht werden: " + e.getMessage());
        }
    }

    /**
     * Exceptions from AuditLogService are logged and swallowed, so auditing never aborts a reset
     * flow.
     */
    private void audit(String action, String userId, String detail) {
        try {
            new AuditLogService().log(userId, action, "Benutzerkonten",
                    userId, "PasswortReset", null, detail, null, null, null);
        } catch (Exception e) {
            logger.logError("Audit für Passwort-Reset fehlgeschlagen", e);
        }
    }

    private static String generateOtp() {
        // nextInt(900000) yields 0..899999, so n ranges from 100000 to 999999 and the code always
        // has exactly six digits.
        int n = 100000 + RANDOM.nextInt(900000);
        return String.valueOf(n);
    }

    /**
     * Unsalted SHA-256 of the code's UTF-8 bytes; the 32-byte digest encodes to a 44-character
     * Base64 string.
     */
    private static String hashOtp(String otp) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] dig = md.digest(otp.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(dig);
    }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte, and null on either side
     * never matches.
     */
    private static boolean secureEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return MessageDigest.isEqual(
                a.getBytes(StandardCharsets.UTF_8),
                b.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Shared key form for the cooldown map, the guess counter and audit entries: null becomes
     * empty, and other input is trimmed and lower-cased with Locale.ROOT, so the default locale
     * does not affect it.
     */
    private static String normalizeKey(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Holder for the single row read by loadToken.
     */
    private static final class TokenRow {
        String hash;
        Instant expires;
    }
}
