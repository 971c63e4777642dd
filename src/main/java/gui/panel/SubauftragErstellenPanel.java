package gui.panel;

import core.Config;
import core.ProductConfigurationManager;

import dto.AuftragDTO;

import gui.ClientWorkflowBarContributor;
import gui.MainFrameClient;
import gui.component.ClientProduktAuswahlPanel;
import gui.component.CustomDialog;

import java.awt.BorderLayout;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.swing.JPanel;

import service.AuftragService;

import util.BasePanel;
import util.LogManager;
import util.UIUtils;

/**
 * Panel für die Erstellung von Subaufträgen (Postenaufgabe) in einer Wiederholschleife.
 * Der Nutzer kann mehrere Subaufträge hintereinander hinzufügen.
 */
public class SubauftragErstellenPanel extends BasePanel implements ClientWorkflowBarContributor {

    private ClientProduktAuswahlPanel produktAuswahl;
    private int kndId;
    private int hauptauftragId;
    private MainFrameClient mainFrameClient;
    private AuftragService auftragService;

    /**
     * Konstruktor für das SubauftragErstellenPanel.
     * 
     * @param mainFrameClient Referenz auf das Hauptfenster
     * @param kndId Die ID des Kunden
     * @param hauptauftragId Die ID des Hauptauftrags
     */
    public SubauftragErstellenPanel(MainFrameClient mainFrameClient, int kndId, int hauptauftragId) {
        super(false);
        this.kndId = kndId;
        this.hauptauftragId = hauptauftragId;
        this.mainFrameClient = mainFrameClient;
        
        // Erstelle Service-Klasse
        this.auftragService = new AuftragService();
        
        // Erstelle das Titel-Panel
        JPanel titlePanel = UIUtils.createPanelTitlePanel("Subauftrag (Posten) hinzufügen");
        contentPanel.add(titlePanel, BorderLayout.NORTH);

        // Produktauswahl-Komponente
        produktAuswahl = new ClientProduktAuswahlPanel();
        contentPanel.add(produktAuswahl, BorderLayout.CENTER);
    }
    
    @Override
    public void contributeWorkflowBar(MainFrameClient frame) {
        frame.setWorkflowBarCenterAction("Fertig - Auftrag abschliessen", this::hauptauftragAbschliessen, this, false);
        frame.setWorkflowBarNextAction("Posten hinzufügen →", this::speichereSubauftrag, true, this, false);
        frame.setWorkflowBarTourTargetNames(null, "btnWeiter");
    }

    /**
     * Speichert den aktuellen Subauftrag und setzt die Auswahl zurück.
     */
    private void speichereSubauftrag() {
        // Nothing is written unless the selection is complete; the panel shows its own hint
        // otherwise.
        if (!produktAuswahl.validateAndShowIncompleteHint(this)) {
            return;
        }

        try {
            String art = produktAuswahl.getResolvedArt();
            String haltbarkeit = produktAuswahl.getSelectedHaltbarkeit();
            String verarbeitung = produktAuswahl.getSelectedVerarbeitung();

            // Today's date goes through the display format and back to a Timestamp. If that parse
            // yields null, the current date and time are used instead.
            String datum = Config.formatDateForDisplay(LocalDate.now());
            
            // Konvertiere String zu Timestamp für die Datenbank
            java.sql.Timestamp timestamp = Config.parseGermanDateToTimestamp(datum);
            if (timestamp == null) {
                timestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());
            }

            // Erstelle AuftragDTO für den neuen Subauftrag
            AuftragDTO auftragDTO = new AuftragDTO();
            auftragDTO.setHauptauftragId((long) hauptauftragId); // Setze die Hauptauftrag-ID
            auftragDTO.setKndId(kndId);
            auftragDTO.setRohstoff(art);
            auftragDTO.setVerarbeitung(haltbarkeit); // Note: verarbeitung wird zu haltbarkeit gemappt
            // The panel's verarbeitung value is stored as the order's filtration.
            auftragDTO.setFiltration(verarbeitung);
            auftragDTO.setDatum(timestamp);
            auftragDTO.setStatus("offen");

            // Speichere Subauftrag über AuftragService
            long subauftragId = auftragService.erstelleAuftrag(auftragDTO);
            
            // A positive ID means the sub-order was created. Only then is the product type
            // registered and the form reset for the next item.
            if (subauftragId > 0) {
                ProductConfigurationManager.getInstance().ensureTemporaereSonstigesProduktArtIfMissing(art);

                produktAuswahl.resetSelection();
                
                CustomDialog.showInfo(
                    this,
                    "Erfolg",
                    "Posten erfolgreich hinzugefügt! Sie können weitere Posten hinzufügen oder 'Fertig' klicken.");
            } else {
                CustomDialog.showError(this, "Fehler", "Fehler beim Erstellen des Postens.");
            }
            
        } catch (SQLException e) {
            LogManager.getInstance().logError("Fehler beim Speichern des Subauftrags", e);
            CustomDialog.showError(
                this,
                "Fehler",
                "Fehler beim Speichern des Subauftrags: " + e.getMessage());
        }
    }

    /**
     * Schließt den Hauptauftrag ab und kehrt zur Startseite zurück.
     */
    private void hauptauftragAbschliessen() {
        boolean confirmed = CustomDialog.showConfirm(
            this, 
            "Auftrag abschliessen", 
            "Möchten Sie den Auftrag abschliessen und zur Übersicht zurückkehren?");
        
        // Cancelling keeps the panel open. Confirming only navigates away; no order data is
        // written here.
        if (confirmed) {
            // Kehre zur Startseite zurück
            mainFrameClient.zeigeStartseite();
        }
    }
}
