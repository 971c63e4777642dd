package service;

import core.DBManager;

import dto.LosDTO;

import java.sql.SQLException;

import repo.AuditTrailRepo;

import util.LogManager;

/**
 * Service für AuditTrail-Einträge je Produktion.
 */
public class AuditTrailService {
    
    private static final LogManager logger = LogManager.getInstance();
    private final AuditTrailRepo auditTrailRepo;
    
    public AuditTrailService() {
        this.auditTrailRepo = new AuditTrailRepo();
    }
    
    /**
     * Fügt einen Audit-Eintrag hinzu.
     * 
     * @param prodId Produktions-ID
     * @param action Aktion des Eintrags
     * @param userId Benutzer-GPID
     * @param details Optionale Details (JSON oder Text)
     * @param legalBasis Rechtsgrundlage
     * @throws SQLException bei DB-Fehler
     */
    public void fuegeAuditEintragHinzu(long prodId, String action, String userId, String details, String legalBasis) 
            throws SQLException {
        // Insert and info log share one transaction. Unlike AuditLogService.log, SQLException
        // propagates to the caller.
        DBManager.inTransactionVoid(conn -> {
            auditTrailRepo.insert(conn, prodId, action, userId, details, legalBasis);
            logger.logInfo("Audit-Eintrag hinzugefügt: " + action + " für Produktion " + prodId);
        });
    }
    
    /**
     * Prüft ob es bereits Audit-Einträge für eine Produktion gibt.
     * 
     * @param prodId Produktions-ID
     * @return true wenn Audit-Trail existiert
     */
    public boolean existiertLosFuerProduktion(long prodId) throws SQLException {
        return DBManager.inTransaction(conn -> auditTrailRepo.existiertLosFuerProduktion(conn, prodId));
    }

    /**
     * Prüft ob ein gültiger Audit-Trail für eine Produktion existiert.
     *
     * @param prodId Produktions-ID
     * @return true wenn ein gültiger Audit-Trail existiert
     */
    public boolean hatGueltigenAuditTrail(long prodId) throws SQLException {
        return DBManager.inTransaction(conn -> auditTrailRepo.hatGueltigenAuditTrail(conn, prodId));
    }

    /**
     * Prüft über die ProdId des Warenloses, ob für dessen Produktion Audit-Einträge existieren.
     *
     * @param losId LosId
     * @return true wenn bereits für die Produktion ein Audit-Trail existiert; false bei leerer
     *         oder unbekannter LosId
     */
    public boolean existiertChargeInProduktion(String losId) throws SQLException {
        // Returns false for a blank or unknown losId, so "no such Los" looks the same as "no audit
        // trail".
        if (losId == null || losId.isBlank()) return false;
        // Each call creates a new LosService and looks up the trimmed id.
        LosDTO los = new LosService().findById(losId.trim());
        if (los == null) return false;
        return existiertLosFuerProduktion(los.getProdId());
    }
    
    /**
     * Prüft über die ProdId des Warenloses, ob ein gültiger Audit-Trail vorhanden ist.
     *
     * @param losId LosId
     * @return true wenn ein gültiger Audit-Trail existiert; false bei leerer oder unbekannter LosId
     */
    public boolean hatGueltigenAuditTrail(String losId) throws SQLException {
        // This String overload is picked for a lot id. Passing a long calls the ProdId variant
        // directly, with no Los lookup.
        if (losId == null || losId.isBlank()) return false;
        LosDTO los = new LosService().findById(losId.trim());
        if (los == null) return false;
        return hatGueltigenAuditTrail(los.getProdId());
    }

    /**
     * Fügt einen Audit-Eintrag für ein Warenlos hinzu (löst intern ProdId über LOS auf).
     *
     * @param losId      LosId
     * @param action     Aktion des Eintrags
     * @param userId     GPID
     * @param details    JSON (z. B. &#123;"chargenbezeichnung": "..."&#125;)
     * @param legalBasis Rechtsgrundlage
     */
    public void fuegeAuditEintragHinzu(String losId, String action, String userId,
                                       String details, String legalBasis) throws SQLException {
        // A blank losId returns with no log at all, and an unknown one only logs a warning. In
        // neither case is anything written or thrown, so the caller cannot tell that no entry was
        // made.
        if (losId == null || losId.isBlank()) return;
        LosDTO los = new LosService().findById(losId.trim());
        if (los == null) {
            logger.logWarning("Kein Warenlos für Audit: " + losId);
            return;
        }
        // The Los lookup runs outside this insert's transaction, and the long overload opens its
        // own.
        fuegeAuditEintragHinzu(los.getProdId(), action, userId, details, legalBasis);
    }
}
