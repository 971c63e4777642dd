package service;

import core.DBManager;
import core.UserManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import repo.AuditLogRepo;

import util.LogManager;

/**
 * Audit-Log Service - Schreibt alle Datenänderungen in die AuditLog-Tabelle.
 */
public class AuditLogService {
    
    private static final LogManager logger = LogManager.getInstance();
    private final AuditLogRepo auditLogRepo = new AuditLogRepo();
    
    /**
     * Loggt eine Datenänderung in die AuditLog-Tabelle.
     * Fehler werden protokolliert und nicht weitergereicht.
     * 
     * @param userId      Benutzer-GPID (wird übergeben - kein getCurrentUser() Aufruf)
     * @param aktion      z. B. INSERT, UPDATE, DELETE, LOGIN, LOGOUT
     * @param tabelle     Betroffene Tabelle
     * @param datensatzId Primary Key des geänderten Datensatzes
     * @param feldname    Betroffenes Feld (NULL bei INSERT/DELETE ganzer Datensatz)
     * @param alterWert   Wert vor der Änderung (NULL bei INSERT)
     * @param neuerWert   Wert nach der Änderung (NULL bei DELETE)
     * @param begruendung Begründung für die Änderung
     * @param chargeId    ChargeID (Produktions-ID) des Warenloses, NULL bei allgemeinen Log-Einträgen
     * @param legalBasis  Rechtsgrundlage
     */
    public void log(String userId, String aktion, String tabelle, String datensatzId,
                    String feldname, String alterWert, String neuerWert, String begruendung,
                    String chargeId, String legalBasis) {
        try {
            // Each entry is written in the transaction opened here, not in the caller's. If the
            // caller's work later rolls back, this row is not undone. Use logWithConnection when
            // the entry must commit or roll back together with the change.
            DBManager.inTransaction(conn -> {
                logWithConnection(conn, userId, aktion, tabelle, datensatzId, feldname,
                                  alterWert, neuerWert, begruendung, chargeId, legalBasis);
                return null;
            });
            
        } catch (Exception e) {
            // Failures are logged and then swallowed, so a failed audit write never aborts the
            // calling operation. The row is lost and only this error log remains.
            logger.logError("Fehler beim Schreiben in AuditLog: " + e.getMessage(), e);
        }
    }
    
    /**
     * Loggt innerhalb einer bestehenden Transaktion (wichtig für DELETE!).
     * WICHTIG: Die Connection muss vorher geöffnet sein und wird NICHT committet!
     */
    public void logWithConnection(Connection conn, String userId, String aktion, 
                                  String tabelle, String datensatzId, String feldname,
                                  String alterWert, String neuerWert, String begruendung,
                                  String chargeId, String legalBasis) throws SQLException {
        // Immer resolveUserIdOrSystem verwenden - nie getCurrentUser()
        String effectiveUserId = resolveUserId(userId);
        
        // A non-numeric chargeId does not fail here: toProdId turns it into null, so the entry is
        // stored without a charge reference.
        auditLogRepo.insert(conn, effectiveUserId, aktion, tabelle, datensatzId, 
            feldname, alterWert, neuerWert, null, begruendung, toProdId(chargeId), legalBasis);
        
        // Only reached if the insert did not throw.
        logger.logDebug("AuditLog: " + aktion + " " + tabelle + " " + datensatzId + " (User: " + effectiveUserId + ")");
    }
    
    /**
     * Loggt ein INSERT innerhalb einer bestehenden Transaktion und erstellt für jedes übergebene Feld
     * einen eigenen Audit-Eintrag mit AlterWert=null und NeuerWert=&lt;Feldwert&gt;.
     * 
     * <p>Wird verwendet, damit spätere UPDATE-Einträge für dieselben Felder als
     * „alter: &lt;wert&gt;" erkennbar sind.</p>
     *
     * @param conn         aktive DB-Verbindung (Transaktion)
     * @param tabelle      betroffene Tabelle
     * @param datensatzId  PK des neuen Datensatzes
     * @param initialFields Feldname -> Wert (neuer Wert). Leere Feldnamen werden ignoriert;
     *                     ist die Map null/leer, wird nur ein Eintrag für den Datensatz geschrieben.
     * @param chargeId     ChargeID für Cross-Referenz
     * @param legalBasis   Rechtsgrundlage
     */
    public void logInsertWithFieldsWithConnection(Connection conn, String tabelle, String datensatzId,
            Map<String, String> initialFields, String chargeId, String legalBasis) throws SQLException {
        if (initialFields == null || initialFields.isEmpty()) {
            // Minimaler Eintrag nur für den Datensatz-INSERT
            logWithConnection(conn, null, "INSERT", tabelle, datensatzId, null, null, null, null, chargeId, legalBasis);
            return;
        }
        // One row per field, all in the caller's transaction. If one insert throws, later fields
        // are not logged and the exception reaches the caller, which decides on rollback.
        for (Map.Entry<String, String> e : initialFields.entrySet()) {
            String feldname = e.getKey();
            if (feldname == null || feldname.trim().isEmpty()) continue;
            // A null value is stored as "", so an empty NeuerWert can stand for either null or an
            // empty string.
            String neuerWert = e.getValue() != null ? e.getValue().trim() : "";
            // Keys are trimmed, so "menge" and "menge " both yield rows for field "menge".
            logWithConnection(conn, null, "INSERT", tabelle, datensatzId, feldname.trim(),
                    null, neuerWert, null, chargeId, legalBasis);
        }
    }
    
    /**
     * Convenience-Methode: Loggt ein UPDATE innerhalb einer bestehenden Transaktion.
     */
    public void logUpdateWithConnection(Connection conn, String tabelle, String datensatzId,
                                        String feldname, String alterWert, String neuerWert,
                                        String begruendung, String chargeId, String legalBasis) throws SQLException {
        logWithConnection(conn, null, "UPDATE", tabelle, datensatzId, 
            feldname, alterWert, neuerWert, begruendung, chargeId, legalBasis);
    }
    
    
    /**
     * Convenience-Methode: Loggt ein INSERT.
     */
    public void logInsert(String tabelle, String datensatzId, String chargeId, String legalBasis) {
        log(null, "INSERT", tabelle, datensatzId, null, null, null, null, chargeId, legalBasis);
    }

    /**
     * Convenience-Methode: Loggt ein INSERT und schreibt für jedes übergebene Feld einen eigenen
     * Audit-Eintrag (AlterWert=null, NeuerWert=Feldwert).
     */
    public void logInsertWithFields(String tabelle, String datensatzId, Map<String, String> initialFields,
                                    String chargeId, String legalBasis) {
        // With no fields, a single record-level INSERT row is written instead.
        if (initialFields == null || initialFields.isEmpty()) {
            logInsert(tabelle, datensatzId, chargeId, legalBasis);
            return;
        }
        // Each field goes through log() and gets its own transaction. A failed field is only
        // logged and the loop continues, so only some fields may be recorded.
        for (Map.Entry<String, String> e : initialFields.entrySet()) {
            String feldname = e.getKey();
            if (feldname == null || feldname.trim().isEmpty()) continue;
            String neuerWert = e.getValue() != null ? e.getValue().trim() : "";
            log(null, "INSERT", tabelle, datensatzId, feldname.trim(), null, neuerWert, null, chargeId, legalBasis);
        }
    }
    
    /**
     * Convenience-Methode: Loggt ein UPDATE.
     */
    public void logUpdate(String tabelle, String datensatzId, String feldname,
                          String alterWert, String neuerWert, String begruendung, String chargeId, String legalBasis) {
        log(null, "UPDATE", tabelle, datensatzId, feldname, alterWert, neuerWert, begruendung, chargeId, legalBasis);
    }
    
    /**
     * Convenience-Methode: Loggt ein DELETE.
     */
    public void logDelete(String tabelle, String datensatzId, String begruendung, String chargeId, String legalBasis) {
        log(null, "DELETE", tabelle, datensatzId, null, null, null, begruendung, chargeId, legalBasis);
    }
    
    /**
     * Loggt einen Login.
     */
    public void logLogin(String userId) {
        log(userId, "LOGIN", "Benutzerkonten", userId, null, null, null, null, null, null);
    }
    
    /**
     * Loggt einen Logout.
     */
    public void logLogout(String userId) {
        log(userId, "LOGOUT", "Benutzerkonten", userId, null, null, null, null, null, null);
    }

    /**
     * Loggt einen fehlgeschlagenen LOGIN-Versuch.
     *
     * @param attemptedUsername GPID/Benutzername, der verwendet wurde (kann null sein)
     */
    public void logLoginFailed(String attemptedUsername) {
        // The trimmed name, or "unbekannt", is used both as the user and as the record id.
        String user = (attemptedUsername != null && !attemptedUsername.trim().isEmpty())
                ? attemptedUsername.trim()
                : "unbekannt";
        log(user, "LOGIN_FAILED", "Benutzerkonten", user, null, null, null, null, null, null);
    }

    /**
     * Loggt einen Access Denied Vorfall.
     *
     * @param userId  Benutzer-GPID (kann leer/null sein => UNKNOWN)
     * @param details Kurzbeschreibung der blockierten Operation
     */
    public void logAccessDenied(String userId, String details) {
        String user = (userId != null && !userId.trim().isEmpty()) ? userId.trim() : "UNKNOWN";
        // The details text goes into the NeuerWert slot under field name "Berechtigung".
        log(user, "ACCESS_DENIED", "Benutzerkonten", user, "Berechtigung", null, details, null, null, null);
    }
    
    /**
     * Sucht Audit-Log Einträge nach Datum.
     */
    public List<Map<String, Object>> findByDateRange(LocalDate from, LocalDate to) throws SQLException {
        // Unlike the log methods, read failures are thrown to the caller as SQLException.
        return DBManager.inTransaction(conn -> auditLogRepo.findByDateRange(conn, from, to));
    }

    /**
     * Never throws. For example, " 42 " gives 42, while "L-7", blank or null give null.
     */
    private static Long toProdId(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    /**
     * Zentrale Hilfsmethode: Ermittelt die effektiv zu loggende BenutzerID.
     * Verwendet UserManager.resolveUserIdOrSystem() für konsistentes Verhalten.
     *
     * @param userId Die im Aufruf übergebene UserId (kann null sein)
     * @return Die effektiv zu loggende UserId
     */
    private String resolveUserId(String userId) {
        // All convenience methods pass null, so the user recorded for them is whatever this
        // resolution returns for null.
        return UserManager.resolveUserIdOrSystem(userId);
    }
}
