package gui.panel;

import core.Config;

import gui.ClientWorkflowBarContributor;
import gui.DesignTokens;
import gui.MainFrameClient;
import gui.component.CustomDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import service.HauptauftragService;

import util.BasePanel;
import util.LogManager;
import util.UIUtils;

/**
 * Panel für das Erfassen von Bemerkungen zum Hauptauftrag.
 * Basiert auf BasePanel mit eigenem Content-Bereich.
 */
public class PanelBemerkungenPosten extends BasePanel implements ClientWorkflowBarContributor {

	private MainFrameClient mainFrameClient;
	private int hauptauftragId;

	private int kndId;
	
	// UI Komponenten
	private JTextArea taBemerkungen;
	private boolean bemerkungenNichtGeladen;
	private HauptauftragService hauptauftragService;

	/**
	 * Hauptkonstruktor für PanelBemerkungenPosten.
	 * @param mainFrameClient Referenz zum Hauptfenster
	 * @param hauptauftragId ID des aktuellen Hauptauftrags
	 * @param kndId ID des Kunden
	 */
	public PanelBemerkungenPosten(MainFrameClient mainFrameClient, int hauptauftragId, int kndId) {
		super(false);
		
		this.mainFrameClient = mainFrameClient;
		this.kndId = kndId;

		hauptauftragService = new HauptauftragService();

		LogManager.getInstance().logDebug("PanelBemerkungenPosten.Constructor: Empfangene hauptauftragId = " + hauptauftragId + ", kndId = " + kndId);

		// aktuelle hauptauftragId setzen
		this.hauptauftragId = hauptauftragId;

		LogManager.getInstance().logDebug("PanelBemerkungenPosten.Constructor: Verwende Hauptauftrag-ID: " + hauptauftragId);
		
		initUI();
	}
	
	/**
	 * Initialisiert die Benutzeroberfläche mit eigenem Content-Bereich
	 */
	private void initUI() {
		
		// With an id of zero or less nothing is added to the content panel, and taBemerkungen is
		// never created.
		if (hauptauftragId <= 0) {
			return;
		}
		
		// ContentPanel Layout setzen
		contentPanel.setLayout(new BorderLayout(20, 20)); // Größere Abstände für besseren Abstand zum Rand
		contentPanel.setBackground(Config.getAppContentBgColor());
		
		// ========== NORTH: Header + Bemerkungen (gefüllt) ==========
		JPanel northPanel = new JPanel(new BorderLayout(15, 15));
		northPanel.setBackground(Config.getAppContentBgColor());
		
		// Titel über dem Panel
		JPanel titlePanel = UIUtils.createPanelTitlePanel("Bemerkungen");
		northPanel.add(titlePanel, BorderLayout.NORTH);
		
		// Bemerkungen-Panel
		JPanel bemerkungenPanel = erzeugeBemerkungenPanel();
		// Leicht eingerückt unter dem Titel (nur horizontal)
		JPanel bemerkungenPadded = new JPanel(new BorderLayout());
		bemerkungenPadded.setOpaque(false);
		bemerkungenPadded.setBackground(Config.getAppContentBgColor());
		// The indent is 10 px at the top and 20 px on each side, with none at the bottom.
		bemerkungenPadded.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 20));
		bemerkungenPadded.add(bemerkungenPanel, BorderLayout.CENTER);
		northPanel.add(bemerkungenPadded, BorderLayout.CENTER);
		
		// Placed in NORTH, the card keeps its preferred height instead of stretching to the full
		// panel height.
		contentPanel.add(northPanel, BorderLayout.NORTH);
	}

	@Override
	public void contributeWorkflowBar(MainFrameClient frame) {
		// The Next action saves the field through weiter(), whether it is empty or not, unless the
		// stored remark could not be loaded, and then opens the overview.
		frame.setWorkflowBarNextAction(
				"Weiter →",
				this::weiter,
				true,
				this,
				false);
		// Bemerkungen sind optional – Profil-Tour trotzdem auf einem aktiven Button starten
		frame.setWorkflowBarTourTargetNames(null, "btnWeiter");
	}

	
	/**
	 * Erzeugt das zentrale Bemerkungen-Panel
	 */
	private JPanel erzeugeBemerkungenPanel() {
		if (hauptauftragId <= 0) {
			JPanel errorPanel = new JPanel(new BorderLayout());
			errorPanel.setBackground(Config.getAppContentBgColor());
			JLabel errorLabel = new JLabel("Fehler: Keine gültige Auftrag-ID verfügbar");
			errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
			errorLabel.setForeground(Color.RED);
			errorPanel.add(errorLabel, BorderLayout.CENTER);
			return errorPanel;
		}
		
		JPanel card = UIUtils.createRoundedOutlineCard(DesignTokens.BG_SURFACE, 12);
		card.setLayout(new BorderLayout(0, 0));
		JPanel body = new JPanel(new BorderLayout(10, 10));
		body.setOpaque(false);
		body.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		
		JLabel lblBemerkungen = createStyledLabel("Optional: Geben Sie hier Ihre Bemerkungen zum Auftrag ein:", true);
		lblBemerkungen.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		body.add(lblBemerkungen, BorderLayout.NORTH);
		
		taBemerkungen = UIUtils.createBemerkungTextArea(6, 40);
		taBemerkungen.setName("taBemerkungen");
		taBemerkungen.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f));
		taBemerkungen.setBackground(DesignTokens.BG_SURFACE);
		taBemerkungen.setForeground(DesignTokens.TEXT_PRIMARY);
		taBemerkungen.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
		taBemerkungen.setToolTipText("Geben Sie hier spezielle Anweisungen, Wünsche oder Hinweise zum Auftrag ein...");
		
		// Bereits gespeicherte Bemerkungen laden
		try {
			String bestehendeBemerkungen = hauptauftragService.getBemerkung(hauptauftragId);
			// Only non-blank stored text is shown; null or whitespace leaves the field empty. A
			// failed load is logged and shown, and the field stays read-only.
			if (bestehendeBemerkungen != null && !bestehendeBemerkungen.trim().isEmpty()) {
				taBemerkungen.setText(bestehendeBemerkungen);
			}
		} catch (SQLException e) {
			LogManager.getInstance().logError("Fehler beim Laden der Bemerkungen", e);
			bemerkungenNichtGeladen = true;
			taBemerkungen.setEditable(false);
			JLabel lblLadefehler = new JLabel("Die gespeicherten Bemerkungen konnten nicht geladen werden.");
			lblLadefehler.setForeground(Color.RED);
			body.add(lblLadefehler, BorderLayout.SOUTH);
		}
		
		JScrollPane bemerkungenScrollPane = new JScrollPane(taBemerkungen);
		bemerkungenScrollPane.setBorder(BorderFactory.createEmptyBorder());
		bemerkungenScrollPane.setOpaque(false);
		// The scroll pane is transparent, but the viewport is painted in the surface colour. This
		// makes the area below short text match the card.
		bemerkungenScrollPane.getViewport().setOpaque(true);
		bemerkungenScrollPane.getViewport().setBackground(DesignTokens.BG_SURFACE);
		JPanel innerField = UIUtils.createRoundedOutlineCard(DesignTokens.BG_SURFACE, 12);
		innerField.setLayout(new BorderLayout(0, 0));
		innerField.add(bemerkungenScrollPane, BorderLayout.CENTER);
		body.add(innerField, BorderLayout.CENTER);
		card.add(body, BorderLayout.CENTER);

		return card;
	}
	

	private void weiter() {
		if (bemerkungenNichtGeladen) {
			mainFrameClient.zeigePanelKundeUebersicht(hauptauftragId);
			return;
		}
		// The text is trimmed before saving, so an all-whitespace entry is stored as an empty
		// string.
		String bemerkungen = taBemerkungen.getText().trim();
		
		// Bemerkungen in Datenbank speichern
		try {
			// Prüfe zuerst, ob der Hauptauftrag existiert
			if (hauptauftragService.findById(hauptauftragId) == null) {
				// A missing order shows an error and keeps the user on this panel without saving
				// anything.
				CustomDialog.showError(this, "Auftrag nicht gefunden", 
						"Fehler: Auftrag mit ID " + hauptauftragId + " wurde nicht gefunden!\n\n" +
						"Bitte überprüfen Sie die Auftrag-ID und versuchen Sie es erneut.");
				return;
			}
			
			// Navigation to the overview only happens after this update returns without an
			// exception.
			hauptauftragService.aktualisiereBemerkung(hauptauftragId, bemerkungen);
		} catch (SQLException e) {
			// Database errors and all other exceptions are handled the same way. They are logged
			// and shown with type, message, order id and the entered text, and the user stays on
			// this panel with the input kept.
			LogManager.getInstance().logError("Fehler beim Speichern der Bemerkungen", e);
			String fehlerDetails = "Fehler beim Speichern der Bemerkungen:\n\n" +
					"Fehlertyp: " + e.getClass().getSimpleName() + "\n" +
					"Fehlermeldung: " + e.getMessage() + "\n\n" +
					"Auftrag-ID: " + hauptauftragId + "\n" +
					"Bemerkungen: " + bemerkungen + "\n\n" +
					"Bitte überprüfen Sie die Datenbankverbindung und versuchen Sie es erneut.";
			
			CustomDialog.showError(this, "Fehler", fehlerDetails);
			return;
		} catch (Exception e) {
			LogManager.getInstance().logError("Fehler beim Speichern der Bemerkungen", e);
			String fehlerDetails = "Fehler beim Speichern der Bemerkungen:\n\n" +
					"Fehlertyp: " + e.getClass().getSimpleName() + "\n" +
					"Fehlermeldung: " + e.getMessage() + "\n\n" +
					"Auftrag-ID: " + hauptauftragId + "\n" +
					"Bemerkungen: " + bemerkungen + "\n\n" +
					"Bitte überprüfen Sie die Datenbankverbindung und versuchen Sie es erneut.";
			
			CustomDialog.showError(this, "Fehler", fehlerDetails);
			return;
		}
		
		// Übersicht anzeigen
		mainFrameClient.zeigePanelKundeUebersicht(hauptauftragId);
	}
	
	/**
	 * Erstellt ein gestyltes Label mit einheitlicher Formatierung
	 */
	private JLabel createStyledLabel(String text, boolean bold) {
		JLabel label = new JLabel(text);
		label.setFont(bold ? Config.getAppSubHeaderFont() : Config.getAppTextFont());
		label.setForeground(Config.getAppTextColor());
		return label;
	}
	
	/**
	 * Gibt die eingegebenen Bemerkungen zurück
	 */
	public String getBemerkungen() {
		// This returns the untrimmed text, unlike the value that weiter() saves.
		return taBemerkungen.getText();
	}
}
