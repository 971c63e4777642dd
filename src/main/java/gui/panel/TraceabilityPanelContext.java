/*
 * Declares what a traceability panel obtains from its host: the admin frame, the service
 * instances, a show-deleted/archived flag it can read and write, hooks for logging, refresh and
 * footer status, a detail-dialog opener taking an id and a type string, a maintenance trigger with
 * an archive flag, and the current compliance configuration.
 */
package gui.panel;

import dto.TraceabilityComplianceConfig;

import gui.MainFrameAdmin;

import service.AuditLogService;
import service.AuftragService;
import service.AuftragspositionService;
import service.HauptauftragService;
import service.KundeService;
import service.ProduktionService;
import service.ProduktionsfreigabeService;
import service.TraceabilityAdminService;

public interface TraceabilityPanelContext {
    MainFrameAdmin getMainFrameAdmin();

    ProduktionService getProduktionService();
    AuftragService getAuftragService();
    HauptauftragService getHauptauftragService();
    KundeService getKundeService();
    AuftragspositionService getAuftragspositionService();
    TraceabilityAdminService getTraceabilityAdminService();
    ProduktionsfreigabeService getProduktionsfreigabeService();
    AuditLogService getAuditLogService();

    boolean isZeigeGeloeschteArchivierte();
    void setZeigeGeloeschteArchivierte(boolean value);

    void logMessage(String message);
    void refreshData();
    void updateFooterStatus();

    void openTraceabilityDetailDialog(int id, String typ);
    void triggerTraceabilityMaintenance(boolean archiviereAlt);

    TraceabilityComplianceConfig getCurrentComplianceConfig();
}
