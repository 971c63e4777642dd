package gui.panel;

import java.util.List;

/**
 * Aktionen der Traceability-Wartung (Reports, Exports, Dialoge).
 */
public interface TraceabilityMaintenanceActions {
    void showTraceabilityReport(int chargeId);

    void showRueckrufReport(String produktbezeichnung);

    void showRueckrufAnschreiben(List<String> chargennummern);

    void showTraceabilityStatus();

    /**
     * The flag chooses whether user-defined products are exported apart from the others; how that
     * is done is up to the implementation.
     */
    void exportData(boolean benutzerdefinierteProdukteSeparat);

    void aendereChargeStatus();

    /**
     * Öffnet den Traceability-Detaildialog für eine Charge.
     *
     * @param chargeId Charge-ID
     * @param chargenNummer Chargennummer
     */
    void openTraceabilityDetailDialog(int chargeId, String chargenNummer);
}
