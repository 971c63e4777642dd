/*
 * Static entry points for audit records of inserts, field updates, deletes, logins, logouts,
 * failed logins and denied access, each forwarding to one shared AuditLogService. The shorter
 * overloads pass null for the justification, charge id and legal basis the service accepts.
 * Overloads that take a Connection call the service's connection-based variants and let
 * SQLException reach the caller, while the others declare no checked exception. auditValue turns
 * field values into the strings that update records carry as old and new values.
 */
package util;

import core.UserManager;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import service.AuditLogService;

/**
 * Statische Hilfsmethoden für das Audit-Log; delegiert an {@link AuditLogService}.
 */
public final class AuditLogUtil {

    /**
     * One service instance for every caller and thread, created when the class is loaded.
     */
    private static final AuditLogService auditLogService = new AuditLogService();

    /**
     * Private so the class is only used through its static methods.
     */
    private AuditLogUtil() {
    }

    public static void logInsert(String tabelle, String datensatzId) {
        // chargeId and legalBasis are passed as null.
        auditLogService.logInsert(tabelle, datensatzId, null, null);
    }

    public static void logInsert(String tabelle, String datensatzId, String chargeId, String legalBasis) {
        auditLogService.logInsert(tabelle, datensatzId, chargeId, legalBasis);
    }

    public static void logInsertWithFields(String tabelle, String datensatzId, Map<String, String> initialFields) {
        auditLogService.logInsertWithFields(tabelle, datensatzId, initialFields, null, null);
    }

    public static void logInsertWithFields(String tabelle, String datensatzId, Map<String, String> initialFields,
                                           String chargeId, String legalBasis) {
        auditLogService.logInsertWithFields(tabelle, datensatzId, initialFields, chargeId, legalBasis);
    }

    /**
     * Unlike the other insert overloads, this one uses the caller's connection and declares
     * SQLException.
     */
    public static void logInsertWithFields(Connection conn, String tabelle, String datensatzId,
                                           Map<String, String> initialFields, String chargeId, String legalBasis)
            throws SQLException {
        auditLogService.logInsertWithFieldsWithConnection(conn, tabelle, datensatzId, initialFields, chargeId, legalBasis);
    }

    /**
     * Null becomes an empty string rather than "null", so a cleared field shows as empty in the
     * audit record.
     */
    public static String auditValue(Object o) {
        if (o == null) {
            return "";
        }
        // Timestamp and java.sql.Date are checked before java.util.Date because both extend it;
        // otherwise they would get the java.util.Date toString form instead of the ISO
        // LocalDateTime or LocalDate form.
        if (o instanceof Timestamp) {
            return String.valueOf(((Timestamp) o).toLocalDateTime());
        }
        if (o instanceof Date) {
            return String.valueOf(((Date) o).toLocalDate());
        }
        if (o instanceof java.util.Date) {
            return ((java.util.Date) o).toString();
        }
        return String.valueOf(o);
    }

    public static void logUpdate(String tabelle, String datensatzId, String feldname, String alterWert, String neuerWert) {
        // Justification, chargeId and legalBasis are passed as null.
        auditLogService.logUpdate(tabelle, datensatzId, feldname, alterWert, neuerWert, null, null, null);
    }

    public static void logUpdate(Connection conn, String tabelle, String datensatzId, String feldname,
                                  String alterWert, String neuerWert) throws SQLException {
        // Same as the plain update but on the caller's connection, so SQLException reaches the
        // caller.
        auditLogService.logUpdateWithConnection(conn, tabelle, datensatzId, feldname, alterWert, neuerWert, null, null, null);
    }

    public static void logUpdate(String tabelle, String datensatzId, String feldname, String alterWert,
                                 String neuerWert, String begruendung, String chargeId, String legalBasis) {
        auditLogService.logUpdate(tabelle, datensatzId, feldname, alterWert, neuerWert, begruendung, chargeId, legalBasis);
    }

    public static void logDelete(String tabelle, String datensatzId) {
        // Justification, chargeId and legalBasis are passed as null.
        auditLogService.logDelete(tabelle, datensatzId, null, null, null);
    }

    public static void logDelete(String tabelle, String datensatzId, String begruendung, String chargeId, String legalBasis) {
        auditLogService.logDelete(tabelle, datensatzId, begruendung, chargeId, legalBasis);
    }

    public static void logLogin(String userId) {
        // Login and logout normalize the user id through UserManager before handing it on; failed
        // logins and access denials pass their input unchanged.
        auditLogService.logLogin(UserManager.normalizeStoredUserId(userId));
    }

    public static void logLogout(String userId) {
        auditLogService.logLogout(UserManager.normalizeStoredUserId(userId));
    }

    /**
     * Protokolliert einen fehlgeschlagenen Login-Versuch.
     */
    public static void logLoginFailed(String attemptedUsername) {
        // The username is passed as attempted, since a failed login may not match any stored user.
        auditLogService.logLoginFailed(attemptedUsername);
    }

    public static void logAccessDenied(String userId, String details) {
        auditLogService.logAccessDenied(userId, details);
    }
}
