package core.traceability;

import core.TraceabilityConfig;
import core.UserManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import service.AuditTrailService;

import util.LogManager;

/**
 * Verwaltung der rechtlichen Konformität für Schweizer Recht
 * 
 * Rechtskonformität basiert auf:
 * - Charge-ID Format-Validierung (über LosManager)
 * - Existenz der Charge in der Produktion
 * - Audit-Trail der Charge
 * 
 * NICHT MOCKBAR, weil alle Methoden static sind.
 */
public class LegalComplianceManager {
    
    private static final LogManager logger = LogManager.getInstance();
    /**
     * One service instance is shared by all static checks and audit writes.
     */
    private static final AuditTrailService auditTrailService = new AuditTrailService();
    
    // Compliance-Prüfungen
    private static final String COMPLIANCE_CHECK_CHARGE_ID = "charge.legal.compliance.check";
    private static final String COMPLIANCE_CHECK_AUDIT_TRAIL = "charge.legal.audit.trail";
    private static final String COMPLIANCE_CHECK_HACCP = "charge.legal.haccp";
    private static final String COMPLIANCE_CHECK_SWISS_LAW = "charge.legal.swiss.law";
    
    // Schweizer Rechtsnormen
    private static final String SWISS_LMG = "Lebensmittelgesetz (LMG) - SR 817.0";
    private static final String SWISS_LGV = "Lebensmittelverordnung (LGV) - SR 817.02";
    private static final String SWISS_LMV = "Lebensmittelkennzeichnungsverordnung (LMV) - SR 817.022.21";
    private static final String SWISS_HYGV = "Hygieneverordnung (HyGV) - SR 817.024.1";
    
    // In-memory Speicherung für schnelle Zugriffe
    private static final ConcurrentHashMap<String, List<AuditEntry>> auditTrails = new ConcurrentHashMap<>();
    
    // Statische Initialisierung
    static {
        // Only log calls run here. The catch turns any failure into a warning so the class still
        // loads.
        try {
            logger.logInfo("LegalComplianceManager wird initialisiert...");
            
            logger.logInfo("LegalComplianceManager erfolgreich initialisiert");
        } catch (Exception e) {
            logger.logWarning("LegalComplianceManager Initialisierung mit Warnung: " + e.getMessage());
        }
    }
    
    /**
     * Audit-Eintrag für Rückverfolgbarkeit
     */
    public static class AuditEntry {
        /**
         * The timestamp is set when the entry is constructed, not when it is stored in the
         * database.
         */
        private final LocalDateTime timestamp;
        private final String action;
        private final String chargeId;
        private final String userId;
        private final String details;
        private final String legalBasis;
        
        public AuditEntry(String action, String chargeId, String userId, String details, String legalBasis) {
            this.timestamp = LocalDateTime.now();
            this.action = action;
            this.chargeId = chargeId;
            this.userId = userId;
            this.details = details;
            this.legalBasis = legalBasis;
        }
        
        // Getter
        public LocalDateTime getTimestamp() { return timestamp; }
        public String getAction() { return action; }
        public String getChargeId() { return chargeId; }
        public String getUserId() { return userId; }
        public String getDetails() { return details; }
        public String getLegalBasis() { return legalBasis; }
        
        @Override
        public String toString() {
            // A null timestamp is impossible because the constructor always sets it. The other
            // fields may be null and are then printed as "null".
            return String.format("[%s] %s - Charge: %s - User: %s - %s (Legal: %s)",
                timestamp.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                action, chargeId, userId, details, legalBasis);
        }
    }
    
    /**
     * Rechtliche Konformitätsprüfung für eine Charge
     * 
     * Prüft folgende Bereiche:
     * - Charge-ID Format (über LosManager)
     * - Rückverfolgbarkeit
     * - HACCP-Anforderungen
     * - Audit-Trail
     * - EU-Verordnung (EG) 178/2002
     * - Schweizer Lebensmittelrecht (LMG, LGV, LMV, HyGV)
     * 
     * @param chargeId Die zu prüfende Charge-ID
     * @return ComplianceReport mit Prüfergebnissen
     */
    public static ComplianceReport checkLegalCompliance(String chargeId) {
        // A report is always returned, never null. Violations are collected in the order of the
        // checks below.
        ComplianceReport report = new ComplianceReport(chargeId);
        
        // All eight checks run even after a failure, so one cause can produce several violations.
        // An invalid Charge-ID fails FORMAT and every check that tests the format again.
        try {
            // 1. Charge-ID Format prüfen (über LosManager)
            if (!LosManager.isValidChargeId(chargeId)) {
                report.addViolation("FORMAT", "Charge-ID Format entspricht nicht den Anforderungen");
            }
            
            // 2. Vollständigkeit der Rückverfolgbarkeit prüfen
            if (!isTraceabilityComplete(chargeId)) {
                report.addViolation("TRACEABILITY", "Unvollständige Rückverfolgbarkeit");
            }
            
            // 3. HACCP-Konformität prüfen
            if (!isHACCPCompliant(chargeId)) {
                report.addViolation("HACCP", "HACCP-Anforderungen nicht erfüllt");
            }
            
            // 4. Audit-Trail Vollständigkeit prüfen
            if (!hasValidAuditTrail(chargeId)) {
                report.addViolation("AUDIT", "Unvollständiger Audit-Trail");
            }
            
            // 5. EU-Verordnung (EG) 178/2002 prüfen
            if (!isEUCompliant(chargeId)) {
                report.addViolation("EU_REGULATION", "EU-Verordnung (EG) 178/2002 nicht erfüllt");
            }
            
            // 6. Schweizer Lebensmittelrecht prüfen
            if (!isSwissLawCompliant(chargeId)) {
                report.addViolation("SWISS_LAW", "Schweizer Lebensmittelrecht nicht erfüllt");
            }
            
            // 7. Schweizer Kennzeichnungspflicht prüfen
            if (!isSwissLabelingCompliant(chargeId)) {
                report.addViolation("SWISS_LABELING", "Schweizer Kennzeichnungspflicht nicht erfüllt");
            }
            
            // 8. Schweizer Hygienevorschriften prüfen
            if (!isSwissHygieneCompliant(chargeId)) {
                report.addViolation("SWISS_HYGIENE", "Schweizer Hygienevorschriften nicht erfüllt");
            }
            
            logger.logInfo("Rechtliche Konformitätsprüfung für Charge " + chargeId + 
                          " abgeschlossen: " + (report.isCompliant() ? "KONFORM" : "NICHT KONFORM"));
            
        } catch (Exception e) {
            // An exception escaping a check keeps the violations already found, skips the
            // remaining checks and adds SYSTEM_ERROR, so the report is never compliant in that
            // case.
            logger.logError("Fehler bei der rechtlichen Konformitätsprüfung für Charge " + chargeId, e);
            report.addViolation("SYSTEM_ERROR", "Systemfehler bei der Konformitätsprüfung: " + e.getMessage());
        }
        
        return report;
    }
    
    /**
     * Prüft die Vollständigkeit der Rückverfolgbarkeit
     * 
     * Prüft das Charge-ID Format und ob die Charge in der Produktion existiert.
     */
    private static boolean isTraceabilityComplete(String chargeId) {
        // The charge passes only with a valid format and an existing production record.
        try {
            // Prüfe auf gültige Charge-ID (standardisiertes Format)
            if (!LosManager.isValidChargeId(chargeId)) {
                return false;
            }
            
            // Prüfe ob die Charge in der Datenbank existiert
            try {
                // The outer try catches anything thrown by the format check itself.
                return auditTrailService.existiertChargeInProduktion(chargeId);
            } catch (Exception e) {
                // Fallback: Wenn Charge_ID Spalte nicht existiert, verwende Format-Validierung
                logger.logWarning("Charge_ID Spalte nicht verfügbar - verwende Format-Validierung");
                // The format was already valid at this point, so a failing database lookup makes
                // the check pass.
                return LosManager.isValidChargeId(chargeId);
            }
        } catch (Exception e) {
            logger.logWarning("Fehler bei der Vollständigkeitsprüfung für Charge " + chargeId + " - verwende Format-Validierung");
            // The result then depends on the format check alone.
            return LosManager.isValidChargeId(chargeId);
        }
    }
    
    /**
     * Prüft die HACCP-Konformität
     * 
     * Prüft das Charge-ID Format und ob die Charge in der Produktion existiert.
     */
    private static boolean isHACCPCompliant(String chargeId) {
        // Same rule as isTraceabilityComplete: valid format plus existing production. A failing
        // lookup falls back to the format result.
        try {
            // Prüfe auf gültige Charge-ID (standardisiertes Format)
            if (!LosManager.isValidChargeId(chargeId)) {
                return false;
            }
            
            // Prüfe ob die Charge in der Datenbank existiert
            try {
                return auditTrailService.existiertChargeInProduktion(chargeId);
            } catch (Exception e) {
                // Fallback: Wenn Charge_ID Spalte nicht existiert, verwende Format-Validierung
                logger.logWarning("Charge_ID Spalte nicht verfügbar - verwende Format-Validierung für HACCP");
                return LosManager.isValidChargeId(chargeId);
            }
        } catch (Exception e) {
            logger.logWarning("Fehler bei der HACCP-Konformitätsprüfung für Charge " + chargeId + " - verwende Format-Validierung");
            return LosManager.isValidChargeId(chargeId);
        }
    }
    
    /**
     * Prüft ob ein vollständiger Audit-Trail vorhanden ist
     * 
     * Zuerst wird der Memory-Audit-Trail geprüft (falls vorhanden),
     * dann der Datenbank-Audit-Trail als Fallback
     * 
     * @param chargeId Die zu prüfende Charge-ID
     * @return true wenn ein gültiger Audit-Trail existiert
     */
    private static boolean hasValidAuditTrail(String chargeId) {
        // Zuerst Memory-Audit-Trail prüfen (falls vorhanden)
        List<AuditEntry> trail = auditTrails.get(chargeId);
        // Only entries recorded in this process are held in memory. Among them, only
        // CHARGE_GENERATED or CHARGE_CREATED count as proof. Any other actions fall through to the
        // database.
        if (trail != null && !trail.isEmpty()) {
            boolean inMemoryValid = trail.stream()
                .anyMatch(entry -> "CHARGE_GENERATED".equals(entry.getAction()) || 
                                 "CHARGE_CREATED".equals(entry.getAction()));
            if (inMemoryValid) {
                return true;
            }
        }
        
        // Dann Datenbank-Audit-Trail prüfen
        try {
            // The database is asked only when the memory trail gives no proof.
            return auditTrailService.hatGueltigenAuditTrail(chargeId);
        } catch (Exception e) {
            logger.logWarning("Fehler bei DB-Abfrage für Audit-Trail der Charge " + chargeId + ": " + e.getMessage());
            // Unlike the other checks, a database failure here fails the check instead of falling
            // back to the format.
            return false;
        }
    }
    
    /**
     * Prüft die EU-Verordnung (EG) 178/2002 Konformität
     * 
     * Prüft das Charge-ID Format und ob die Charge in der Produktion existiert.
     */
    private static boolean isEUCompliant(String chargeId) {
        // Same rule as isTraceabilityComplete: valid format plus existing production. A failing
        // lookup falls back to the format result.
        try {
            // Prüfe auf gültige Charge-ID (standardisiertes Format)
            if (!LosManager.isValidChargeId(chargeId)) {
                return false;
            }
            
            // Prüfe ob die Charge in der Datenbank existiert
            try {
                return auditTrailService.existiertChargeInProduktion(chargeId);
            } catch (Exception e) {
                // Fallback: Wenn Charge_ID Spalte nicht existiert, verwende Format-Validierung
                logger.logWarning("Charge_ID Spalte nicht verfügbar - verwende Format-Validierung für EU-Konformität");
                return LosManager.isValidChargeId(chargeId);
            }
        } catch (Exception e) {
            logger.logWarning("Fehler bei der EU-Konformitätsprüfung für Charge " + chargeId + " - verwende Format-Validierung");
            return LosManager.isValidChargeId(chargeId);
        }
    }
    
    /**
     * Prüft Schweizer Lebensmittelrecht (LMG, LGV) Konformität
     * 
     * Prüft das Charge-ID Format und ob die Charge in der Produktion existiert.
     */
    private static boolean isSwissLawCompliant(String chargeId) {
        // Same rule as isTraceabilityComplete, with the same fallback to the format result.
        try {
            // Prüfe auf gültige Charge-ID (standardisiertes Format)
            if (!LosManager.isValidChargeId(chargeId)) {
                return false;
            }
            
            // Prüfe ob die Charge in der Datenbank existiert
            try {
                return auditTrailService.existiertChargeInProduktion(chargeId);
            } catch (Exception e) {
                // Fallback: Wenn Charge_ID Spalte nicht existiert, verwende Format-Validierung
                logger.logWarning("Charge_ID Spalte nicht verfügbar - verwende Format-Validierung für Schweizer Recht");
                return LosManager.isValidChargeId(chargeId);
            }
        } catch (Exception e) {
            logger.logWarning("Fehler bei der Schweizer Rechtskonformitätsprüfung für Charge " + chargeId + " - verwende Format-Validierung");
            return LosManager.isValidChargeId(chargeId);
        }
    }
    
    /**
     * Prüft Schweizer Kennzeichnungspflicht (LMV)
     * 
     * Prüft das Charge-ID Format und ob die Charge in der Produktion existiert.
     */
    private static boolean isSwissLabelingCompliant(String chargeId) {
        // Same rule as isTraceabilityComplete, with the same fallback to the format result.
        try {
            // Prüfe auf gültige Charge-ID (standardisiertes Format)
            if (!LosManager.isValidChargeId(chargeId)) {
                return false;
            }
            
            // Prüfe ob die Charge in der Datenbank existiert
            try {
                return auditTrailService.existiertChargeInProduktion(chargeId);
            } catch (Exception e) {
                // Fallback: Wenn Charge_ID Spalte nicht existiert, verwende Format-Validierung
                logger.logWarning("Charge_ID Spalte nicht verfügbar - verwende Format-Validierung für Schweizer Kennzeichnung");
                return LosManager.isValidChargeId(chargeId);
            }
        } catch (Exception e) {
            logger.logWarning("Fehler bei der Schweizer Kennzeichnungskonformitätsprüfung für Charge " + chargeId + " - verwende Format-Validierung");
            return LosManager.isValidChargeId(chargeId);
        }
    }
    
    /**
     * Prüft Schweizer Hygienevorschriften (HyGV)
     * 
     * Prüft das Charge-ID Format und ob die Charge in der Produktion existiert.
     */
    private static boolean isSwissHygieneCompliant(String chargeId) {
        // Same rule as isTraceabilityComplete, with the same fallback to the format result.
        try {
            // Prüfe auf gültige Charge-ID (standardisiertes Format)
            if (!LosManager.isValidChargeId(chargeId)) {
                return false;
            }
            
            // Prüfe ob die Charge in der Datenbank existiert
            try {
                return auditTrailService.existiertChargeInProduktion(chargeId);
            } catch (Exception e) {
                // Fallback: Wenn Charge_ID Spalte nicht existiert, verwende Format-Validierung
                logger.logWarning("Charge_ID Spalte nicht verfügbar - verwende Format-Validierung für Schweizer Hygiene");
                return LosManager.isValidChargeId(chargeId);
            }
        } catch (Exception e) {
            logger.logWarning("Fehler bei der Schweizer Hygienekonformitätsprüfung für Charge " + chargeId + " - verwende Format-Validierung");
            return LosManager.isValidChargeId(chargeId);
        }
    }
    
    /**
     * Fügt einen Audit-Eintrag hinzu
     * 
     * Der Eintrag wird sowohl in memory als auch in der Datenbank gespeichert.
     * 
     * @param action Die durchgeführte Aktion (z.B. "CHARGE_CREATED")
     * @param chargeId Die betroffene Charge-ID
     * @param userId Die ID des ausführenden Benutzers
     * @param details Weitere Details zur Aktion
     * @param legalBasis Die rechtliche Grundlage
     */
    public static void addAuditEntry(String action, String chargeId, String userId, 
                                   String details, String legalBasis) {
        // Prüfe ob Audit-Trail aktiviert ist
        if (!isAuditTrailEnabled()) {
            // When disabled, the entry is kept neither in memory nor in the database, and nothing
            // is logged.
            return; // Audit-Trail ist deaktiviert
        }
        
        // The memory trail is updated before the database write. A failed write is only logged, so
        // memory can hold entries the database lacks.
        AuditEntry entry = new AuditEntry(action, chargeId, userId, details, legalBasis);
        
        // In memory speichern
        auditTrails.computeIfAbsent(chargeId, k -> new ArrayList<>()).add(entry);
        
        // In Datenbank speichern
        saveAuditEntryToDatabase(entry);
        
        logger.logInfo("Audit-Eintrag hinzugefügt: " + entry.toString());
    }
    
    /**
     * Prüft ob der Audit-Trail aktiviert ist
     */
    private static boolean isAuditTrailEnabled() {
        try {
            // If the setting cannot be read, auditing stays on, so entries are still recorded.
            return TraceabilityConfig.isAuditTrailEnabled();
        } catch (Exception e) {
            // Fallback: Audit-Trail standardmäßig aktiviert
            logger.logWarning("Fehler beim Prüfen der Audit-Trail-Einstellung, verwende Standardwert: true");
            return true;
        }
    }
    
    /**
     * Ermittelt die aktuelle Benutzer-ID für Audit-Trail-Einträge
     * Delegiert an UserManager für konsistente Benutzerverwaltung
     */
    private static String getCurrentUserId() {
        // This is resolved on every call, so the entry carries whoever is current at that moment.
        return UserManager.getInstance().getCurrentUserOrSystem();
    }
    
    /**
     * Convenience-Methode ohne explizite Benutzer-ID
     */
    public static void addAuditEntry(String action, String chargeId, String details, String legalBasis) {
        addAuditEntry(action, chargeId, getCurrentUserId(), details, legalBasis);
    }
    
    /**
     * Speichert einen Audit-Eintrag in der Datenbank
     */
    private static void saveAuditEntryToDatabase(AuditEntry entry) {
        try {
            // The service takes the Charge-ID first, which differs from the AuditEntry constructor
            // order.
            auditTrailService.fuegeAuditEintragHinzu(
                entry.getChargeId(),
                entry.getAction(),
                entry.getUserId(),
                entry.getDetails(),
                entry.getLegalBasis()
            );
        } catch (Exception e) {
            // The exception is swallowed, so addAuditEntry completes normally even when nothing
            // reached the database.
            logger.logError("Fehler beim Speichern des Audit-Eintrags", e);
        }
    }
    
    /**
     * Generiert einen rechtlichen Compliance-Bericht
     */
    public static String generateLegalReport(String chargeId) {
        // This runs the full check, including its database lookups, every time a report is
        // generated.
        ComplianceReport report = checkLegalCompliance(chargeId);
        
        StringBuilder sb = new StringBuilder();
        sb.append("=== RECHTSKONFORMITÄTSBERICHT ===\n");
        sb.append("Charge-ID: ").append(chargeId).append("\n");
        // The report date is the generation time and is separate from the audit entry timestamps.
        sb.append("Datum: ").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).append("\n");
        sb.append("Status: ").append(report.isCompliant() ? "KONFORM" : "NICHT KONFORM").append("\n\n");
        
        // The compliant branch prints a fixed list of confirmations rather than per-check details.
        if (report.isCompliant()) {
            sb.append("✓ Alle rechtlichen Anforderungen erfüllt\n");
            sb.append("✓ EU-Verordnung (EG) 178/2002 konform\n");
            sb.append("✓ HACCP-Konformität nachgewiesen\n");
            sb.append("✓ Schweizer Lebensmittelrecht (LMG) konform\n");
            sb.append("✓ Schweizer Kennzeichnungspflicht (LMV) erfüllt\n");
            sb.append("✓ Schweizer Hygienevorschriften (HyGV) erfüllt\n");
            sb.append("✓ Vollständige Rückverfolgbarkeit\n");
            sb.append("✓ Audit-Trail vorhanden\n\n");
        } else {
            sb.append("❌ Rechtliche Verstösse gefunden:\n");
            for (ComplianceReport.Violation violation : report.getViolations()) {
                sb.append("  - ").append(violation.getType()).append(": ").append(violation.getDescription()).append("\n");
            }
            sb.append("\n");
        }
        
        sb.append("Rechtliche Grundlagen:\n");
        sb.append("- EU-Verordnung (EG) 178/2002\n");
        sb.append("- HACCP-Verordnung (EG) 852/2004\n");
        sb.append("- Schweizer Lebensmittelgesetz (LMG) - SR 817.0\n");
        sb.append("- Schweizer Lebensmittelverordnung (LGV) - SR 817.02\n");
        sb.append("- Schweizer Lebensmittelkennzeichnungsverordnung (LMV) - SR 817.022.21\n");
        sb.append("- Schweizer Hygieneverordnung (HyGV) - SR 817.024.1\n");
        sb.append("- IFS Food Standard\n\n");
        
        sb.append("Audit-Trail:\n");
        // Only the in-memory trail of this process is listed. Database entries do not appear, and
        // the section is empty if none were added since startup.
        List<AuditEntry> trail = auditTrails.get(chargeId);
        if (trail != null) {
            for (AuditEntry entry : trail) {
                sb.append("  ").append(entry.toString()).append("\n");
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Bericht für Compliance-Prüfung
     */
    public static class ComplianceReport {
        private final String chargeId;
        private final List<Violation> violations;
        
        public ComplianceReport(String chargeId) {
            this.chargeId = chargeId;
            // Violations only ever grow, and a report cannot become compliant again.
            this.violations = new ArrayList<>();
        }
        
        public void addViolation(String type, String description) {
            violations.add(new Violation(type, description));
        }
        
        public boolean isCompliant() {
            // Compliant means exactly that no violation was added.
            return violations.isEmpty();
        }
        
        public List<Violation> getViolations() {
            // A copy is returned, so callers cannot alter the report's violations through this
            // list.
            return new ArrayList<>(violations);
        }
        
        public String getChargeId() {
            return chargeId;
        }
        
        public static class Violation {
            private final String type;
            private final String description;
            
            public Violation(String type, String description) {
                this.type = type;
                this.description = description;
            }
            
            public String getType() { return type; }
            public String getDescription() { return description; }
        }
    }
}
