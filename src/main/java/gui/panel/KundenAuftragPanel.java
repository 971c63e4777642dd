package gui.panel;

import core.Config;
import core.ProductConfigurationManager;

import dto.AuftragDTO;
import dto.HauptauftragDTO;

import gui.ClientWorkflowBarContributor;
import gui.MainFrameClient;
import gui.component.ClientProduktAuswahlPanel;
import gui.component.CustomDialog;

import java.awt.BorderLayout;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.swing.JPanel;

import service.AuftragService;
import service.HauptauftragService;

import util.BasePanel;
import util.LogManager;
import util.UIUtils;

/**
 * Client-KundenAuftragPanel: erfasst Produkt, Verarbeitung und Haltbarkeit über
 * {@link ClientProduktAuswahlPanel} und springt danach ins Gebindepanel.
 *
 * <p>{@link #contributeWorkflowBar(MainFrameClient)} setzt den „Weiter →"-Button der
 * Workflow-Bar; der eigentliche Flow (Hauptauftrag/Subauftrag anlegen → Gebinde-Screen)
 * steckt im Bar-Callback {@code speichereAuftrag()}.
 */
public class KundenAuftragPanel extends BasePanel implements ClientWorkflowBarContributor {

	private ClientProduktAuswahlPanel produktAuswahl;

	private int kndId;
	private MainFrameClient mainFrameClient;
	private Integer hauptauftragId; // null = neuer Auftrag, sonst neuer Subauftrag zu diesem Hauptauftrag
	private HauptauftragService hauptauftragService;
	private AuftragService auftragService;

	/** Neuer Auftrag für eine bestehende Kunden-ID. */
	public KundenAuftragPanel(MainFrameClient mainFrameClient, int kndId) {
		// The literal null can only match the private Integer constructor, which marks a brand-new
		// Hauptauftrag.
		this(mainFrameClient, kndId, null);
	}

	/** Subauftrag zu einem bestehenden Hauptauftrag. */
	public KundenAuftragPanel(MainFrameClient mainFrameClient, int kndId, int hauptauftragId) {
		// Explicit boxing is required here. Passing the int directly would resolve to this same
		// constructor and invoke itself recursively.
		this(mainFrameClient, kndId, Integer.valueOf(hauptauftragId));
	}

	private KundenAuftragPanel(MainFrameClient mainFrameClient, int kndId, Integer hauptauftragId) {
		super(false); // kein Standard-Header

		this.kndId = kndId;
		this.mainFrameClient = mainFrameClient;
		this.hauptauftragId = hauptauftragId;
		this.hauptauftragService = new HauptauftragService();
		this.auftragService = new AuftragService();

		LogManager.getInstance().logDebug("KundenAuftragPanel: kndId=" + kndId + ", hauptauftragId=" + hauptauftragId);

		initUI();
	}

	private void initUI() {
		JPanel titlePanel = UIUtils.createPanelTitlePanel("Auftrag erfassen");
		contentPanel.add(titlePanel, BorderLayout.NORTH);

		// Produkt-Auswahl
		produktAuswahl = new ClientProduktAuswahlPanel();
		contentPanel.add(produktAuswahl, BorderLayout.CENTER);
	}

	/* ---------- ClientWorkflowBarContributor ---------- */

	// Primary rechts: „Weiter →" speichert den Auftrag und öffnet das Gebindepanel.
	@Override
	public void contributeWorkflowBar(MainFrameClient frame) {
		frame.setWorkflowBarNextAction("Weiter \u2192", this::speichereAuftrag, true, this, false); // Produktauswahl → Gebindepanel
		// Tour-Ziel: nur der „Weiter"-Button.
		frame.setWorkflowBarTourTargetNames(null, "btnWeiter");
	}

	private void speichereAuftrag() {
		// Validierung mit Hinweisdialog vor dem Weiterleiten
		if (!produktAuswahl.validateAndShowIncompleteHint(this)) {
			return;
		}

		try {
			// Auswahl aus dem Produkt-Panel auslesen
			String art = produktAuswahl.getResolvedArt();
			String haltbarkeit = produktAuswahl.getSelectedHaltbarkeit();
			String verarbeitung = produktAuswahl.getSelectedVerarbeitung();

			// Create produktionDatum from current date (German timestamp)
			String germanDate = Config.formatDateForDisplay(java.time.LocalDate.now());
			// The display string for today is parsed back into a Timestamp. If parsing returns
			// null, the current date and time of day are used instead.
			java.sql.Timestamp produktionDatum = Config.parseGermanDateToTimestamp(germanDate);
			if (produktionDatum == null) {
				produktionDatum = java.sql.Timestamp.valueOf(LocalDateTime.now());
			}

			if (hauptauftragId != null) {
				// Fall A: Neuer Subauftrag zu bestehendem Hauptauftrag
				AuftragDTO auftragDTO = new AuftragDTO();
				auftragDTO.setHauptauftragId(hauptauftragId.longValue());
				auftragDTO.setKndId(kndId);
				auftragDTO.setRohstoff(art);
				auftragDTO.setVerarbeitung(haltbarkeit);
				auftragDTO.setFiltration(verarbeitung);
				auftragDTO.setDatum(produktionDatum);
				auftragDTO.setStatus("offen");

				// Any id of 0 or less counts as a failed insert, and an error dialog is shown.
				long subauftragId = auftragService.erstelleAuftrag(auftragDTO);

				// Temporäre Sonstiges-Produktart sicherstellen, falls noch nicht vorhanden.
				if (subauftragId > 0) {
					// The temporary product type is ensured only after the Auftrag insert
					// succeeded.
					ProductConfigurationManager.getInstance().ensureTemporaereSonstigesProduktArtIfMissing(art);
				}

				if (subauftragId > 0) {
					// Navigate to gebinde-karton panel for this subauftrag
					mainFrameClient.zeigeGebindePanel(kndId, hauptauftragId.intValue(), (int) subauftragId);
				} else {
					CustomDialog.showError(this, "Fehler",
							"Fehler beim Hinzufügen des Subauftrags.\n\nBitte versuchen Sie es erneut.");
				}

			} else {
				// Fall B: Neuer Hauptauftrag + neuer Subauftrag
				HauptauftragDTO hauptauftragDTO = new HauptauftragDTO();
				hauptauftragDTO.setKndId(kndId);
				hauptauftragDTO.setDatum(produktionDatum);
				hauptauftragDTO.setStatus("offen");

				// The Hauptauftrag is written first. If the Auftrag insert then fails, the new
				// Hauptauftrag stays in place and stays set as current, because nothing here
				// removes it.
				long neueHauptauftragId = hauptauftragService.erstelleHauptauftrag(hauptauftragDTO);

				if (neueHauptauftragId > 0) {
					// Save this hauptauftrag ID in MainFrameClient for later reference
					mainFrameClient.setzeAktuellenHauptauftrag(neueHauptauftragId);

					AuftragDTO auftragDTO = new AuftragDTO();
					auftragDTO.setHauptauftragId(neueHauptauftragId);
					auftragDTO.setKndId(kndId);
					auftragDTO.setRohstoff(art);
					auftragDTO.setVerarbeitung(haltbarkeit);
					auftragDTO.setFiltration(verarbeitung);
					auftragDTO.setDatum(produktionDatum);
					auftragDTO.setStatus("offen");

					long newAuftragId = auftragService.erstelleAuftrag(auftragDTO);

					// Temporäre Sonstiges-Produktart sicherstellen, falls noch nicht vorhanden.
					if (newAuftragId > 0) {
						ProductConfigurationManager.getInstance().ensureTemporaereSonstigesProduktArtIfMissing(art);
					}

					if (newAuftragId > 0) {
						// Navigate to Gebindekarton panel for data entry
						mainFrameClient.zeigeGebindePanel(kndId, (int) neueHauptauftragId, (int) newAuftragId);
					} else {
						CustomDialog.showError(this, "Fehler", "Keine Auftrag-ID generiert.");
					}
				} else {
					CustomDialog.showError(this, "Fehler", "Hauptauftrag konnte nicht erstellt werden.");
				}
			}
		} catch (SQLException e) {
			LogManager.getInstance().logError("Fehler beim Speichern des Auftrags", e);
			CustomDialog.showError(this, "Fehler", "Fehler beim Speichern des Auftrags: " + e.getMessage());
		}
	}
}
