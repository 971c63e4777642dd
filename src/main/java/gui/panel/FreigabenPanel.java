/*
 * Lets an administrator maintain two sets of releases side by side: which Filtrationen are allowed
 * per Rohstoff, and which Gebinde are allowed per Verarbeitung. Each side is a
 * FreigabeAssignmentCard. refreshData fills its selector, its selection listener loads a checklist
 * of all entries marked with their current release, and its save listener writes the checked
 * states back through ProductConfigurationManager. A selected name is turned into an ID by
 * matching bezeichnung. Errors are logged and turned into placeholder texts or error dialogs
 * instead of being passed on.
 */
package gui.panel;

import core.ProductConfigurationManager;

import gui.DesignTokens;
import gui.component.verwaltung.FreigabeAssignmentCard;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import util.ContainerIconCatalog;
import util.LogManager;
import util.UIUtils;

public class FreigabenPanel extends JPanel {
	/** Logger für Fehlerbehandlung und Debugging */
	private static final LogManager logger = LogManager.getInstance();

	/** Kategorie für Sonstiges Produkte */
	private static final String KATEGORIE_SONSTIGES = "Sonstiges";
	/**
	 * Placeholders for a successfully filled selector; the texts for a missing connection, an
	 * empty list or a load error are written inline.
	 */
	private static final String PLACEHOLDER_ART = "– Bitte Rohstoff auswählen –";
	private static final String PLACEHOLDER_VERARBEITUNG = "– Bitte Verarbeitung auswählen –";

	/** UI-Komponenten für Filtrationsfreigaben */
	private FreigabeAssignmentCard verarbeitungCard;

	/** UI-Komponenten für Gebindefreigaben */
	private FreigabeAssignmentCard gebindeCard;

	/**
	 * Standard-Konstruktor für das Freigaben-Panel.
	 * 
	 * Initialisiert das Panel mit Layout, Event-Handlern und lädt initiale Daten.
	 */
	public FreigabenPanel() {
		setLayout(new BorderLayout());
		setBackground(DesignTokens.BG_PAGE_ADMIN);

		// Builds both cards first. refreshData, queued with invokeLater, then runs as a later
		// event-thread task and fills their selectors.
		initializeComponents();

		// Initial panel setup
		SwingUtilities.invokeLater(this::refreshData);
	}

	/**
	 * Initialisiert alle UI-Komponenten des Panels.
	 */
	private void initializeComponents() {
		verarbeitungCard = new FreigabeAssignmentCard(
			"Filtrationsfreigaben",
			"Wählen Sie einen Rohstoff aus und aktivieren Sie die gewünschten Filtrationen.",
			"Rohstoff",
			"Zulässige Filtrationen:",
			"Bitte zuerst einen Rohstoff auswählen",
			FreigabeAssignmentCard.defaultFiltrationEmptyIcon()
		);
		// This card's selector lists Rohstoffe and its checklist lists Filtrationen. A selection
		// triggers loadFiltrationFreigaben and the save button triggers saveVerarbeitungFreigaben.
		verarbeitungCard.setSelectionListener(this::loadFiltrationFreigaben);
		verarbeitungCard.setSaveListener(this::saveVerarbeitungFreigaben);

		gebindeCard = new FreigabeAssignmentCard(
			"Gebinde-Freigaben",
			"Wählen Sie eine Verarbeitung aus und aktivieren Sie die zulässigen Gebinde.",
			"Verarbeitung",
			"Zulässige Gebinde:",
			"Bitte zuerst eine Verarbeitung auswählen",
			FreigabeAssignmentCard.defaultGebindeEmptyIcon()
		);
		// This card's selector lists Verarbeitungen and its checklist lists only active Gebinde.
		gebindeCard.setSelectionListener(this::loadGebindeFreigaben);
		gebindeCard.setSaveListener(this::saveGebindeFreigaben);

		// One row with two equal columns and a 16-pixel gap, so both cards share the width evenly.
		JPanel grid = new JPanel(new GridLayout(1, 2, 16, 0));
		grid.setBackground(DesignTokens.BG_PAGE_ADMIN);
		grid.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		grid.add(verarbeitungCard);
		grid.add(gebindeCard);
		add(grid, BorderLayout.CENTER);
	}

	// ===== DATEN-LADE-METHODEN =====

	/**
	 * Aktualisiert alle Daten in beiden Bereichen.
	 * 
	 * Lädt frische Daten aus der Datenbank und aktualisiert die UI-Komponenten.
	 */
	public void refreshData() {
		// The two refreshes are independent. Each catches its own exceptions, so a failure on one
		// side only changes that card's placeholder.
		refreshVerarbeitungData();
		refreshGebindeData();
	}

	/**
	 * Aktualisiert die Daten für die Verarbeitungsfreigaben.
	 * 
	 * Lädt alle verfügbaren Rohstoffe (ohne Sonstiges) und aktualisiert die Auswahl.
	 */
	private void refreshVerarbeitungData() {
		try {
			List<String> arten = new ArrayList<>();
			// Without a connection the selector is emptied with an explanatory placeholder and no
			// query is made.
			if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
				verarbeitungCard.setSelectorItems(List.of(), "– Keine DB-Verbindung –");
				return;
			}

			List<String> alleArten = ProductConfigurationManager.getInstance().getAlleRohstoffe();

			// An empty result gets its own placeholder. If every entry is a Sonstiges variant, the
			// filtered list is empty but still shows PLACEHOLDER_ART.
			if (alleArten.isEmpty()) {
				verarbeitungCard.setSelectorItems(List.of(), "– Keine Rohstoffe vorhanden –");
				return;
			}

			for (String art : alleArten) {
				// Sonstiges entries are left out of the Rohstoff selector, so "Sonstiges" and "
				// sonstiges " are both skipped.
				if (!isSonstigesKategorie(art)) {
					arten.add(art);
				}
			}

			verarbeitungCard.setSelectorItems(arten, PLACEHOLDER_ART);
		} catch (Exception e) {
			// Any exception, not only a database error, is logged and leaves an empty selector
			// with the error placeholder.
			logger.logError("Fehler beim Laden der Produktarten für Verarbeitungsfreigaben", e);
			verarbeitungCard.setSelectorItems(List.of(), "– Fehler beim Laden der Daten –");
		}
	}

	/**
	 * Aktualisiert die Daten für die Gebindefreigaben.
	 * 
	 * Lädt alle verfügbaren Verarbeitungen und aktualisiert die Auswahl.
	 */
	private void refreshGebindeData() {
		try {
			List<String> haltbarkeiten = new ArrayList<>();
			if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
				gebindeCard.setSelectorItems(List.of(), "– Keine DB-Verbindung –");
				return;
			}

			List<String> alleHaltbarkeiten = ProductConfigurationManager.getInstance().getAlleVerarbeitungen();

			if (alleHaltbarkeiten.isEmpty()) {
				gebindeCard.setSelectorItems(List.of(), "– Keine Verarbeitungen vorhanden –");
				return;
			}
			
			// Unlike the Rohstoff side, every Verarbeitung is listed without filtering.
			haltbarkeiten.addAll(alleHaltbarkeiten);

			gebindeCard.setSelectorItems(haltbarkeiten, PLACEHOLDER_VERARBEITUNG);
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Haltbarkeiten für Gebinde-Freigaben", e);
			gebindeCard.setSelectorItems(List.of(), "– Fehler beim Laden der Daten –");
		}
	}

	// ===== VERARBEITUNGSFREIGABEN-METHODEN =====

	/**
	 * Lädt die Filtrationen für die ausgewählte Produktart.
	 * 
	 * Zeigt alle verfügbaren Filtrationen mit ihren aktuellen Freigabestatus an.
	 */
	private void loadFiltrationFreigaben() {
		String selectedArt = verarbeitungCard.getSelectedValue();
		// A null selection shows the card's default empty state instead of a checklist.
		if (selectedArt == null) {
			verarbeitungCard.showEmptyState();
			return;
		}

		try {
			List<Map<String, Object>> alleVerarbeitungen = ProductConfigurationManager.getInstance()
				.getAlleFiltrationenMitID();
			List<String> zulaessigeVerarbeitung = ProductConfigurationManager.getInstance()
				.getZulaessigeFiltration(selectedArt);

			// Both lists are fetched before this check. When no Filtrationen exist at all, a
			// specific message replaces the checklist.
			if (alleVerarbeitungen.isEmpty()) {
				verarbeitungCard.showEmptyState("Keine Filtrationen vorhanden");
				return;
			}

			List<FreigabeAssignmentCard.CheckEntry> entries = new ArrayList<>();
			for (Map<String, Object> verarbeitung : alleVerarbeitungen) {
				String bezeichnung = (String) verarbeitung.get("bezeichnung");
				// The map values are cast directly, so each entry must carry a String bezeichnung
				// and an Integer id.
				int id = (Integer) verarbeitung.get("id");
				// A String iconPfad is resolved through the catalog; any other value, including a
				// missing key, falls back to the default filtration icon.
				String iconPfad = verarbeitung.get("iconPfad") instanceof String s
					? ContainerIconCatalog.resolveFiltrationIcon(s)
					: ContainerIconCatalog.getDefaultFiltrationIconPath();
				// Releases are matched by name: an entry starts checked when its bezeichnung
				// appears in the allowed list for the selected Rohstoff.
				boolean zulaessig = zulaessigeVerarbeitung.contains(bezeichnung);
				entries.add(new FreigabeAssignmentCard.CheckEntry(id, bezeichnung, iconPfad, zulaessig));
			}

			verarbeitungCard.showChecklist(entries);
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Verarbeitungsfreigaben für " + selectedArt, e);
			// After logging, the card falls back to its default empty state.
			verarbeitungCard.showEmptyState();
		}
	}

	/**
	 * Speichert die Verarbeitungsfreigaben für die ausgewählte Produktart.
	 * 
	 * Überträgt die Checkbox-Zustände in die Datenbank.
	 */
	private void saveVerarbeitungFreigaben() {
		String selectedArt = verarbeitungCard.getSelectedValue();
		if (selectedArt == null) {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
				"Bitte wählen Sie einen Rohstoff aus.", 
				"Hinweis", JOptionPane.WARNING_MESSAGE);
			return;
		}

		try {
			// Get product ID from name
			List<Map<String, Object>> produktArten = ProductConfigurationManager.getInstance().getAlleRohstoffeMitID();
			// -1 marks "not found". The loop takes the first Rohstoff whose bezeichnung equals the
			// selected name exactly.
			int rohstoffId = -1;
			for (Map<String, Object> art : produktArten) {
				if (selectedArt.equals(art.get("bezeichnung"))) {
					rohstoffId = (Integer) art.get("id");
					break;
				}
			}

			if (rohstoffId == -1) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
					"Rohstoff nicht gefunden.", 
					"Fehler", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Collect selected filtrationen
			List<String> zulaessigeVerarbeitung = new ArrayList<>();
			// Only checked entries are collected, by label. The whole list goes to
			// setFiltrationsFreigaben in one call, so unchecked Filtrationen are expressed only by
			// their absence.
			for (FreigabeAssignmentCard.CheckEntry entry : verarbeitungCard.getChecklistEntries()) {
				if (entry.isSelected()) {
					zulaessigeVerarbeitung.add(entry.getLabel());
				}
			}

			// Save to database
			boolean success = ProductConfigurationManager.getInstance()
				.setFiltrationsFreigaben(rohstoffId, zulaessigeVerarbeitung);

			// Success only triggers the card's save feedback; a false result opens an error
			// dialog.
			if (success) {
				verarbeitungCard.flashSaveSuccess();
			} else {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Fehler beim Speichern der Filtrationsfreigaben.",
					"Fehler", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception e) {
			logger.logError("Fehler beim Speichern der Verarbeitungsfreigaben", e);
			// The raw exception message is shown to the user after the error is logged.
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Fehler beim Speichern: " + e.getMessage(),
				"Fehler", JOptionPane.ERROR_MESSAGE);
		}
	}

	// ===== GEBINDEFREIGABEN-METHODEN =====

	/**
	 * Lädt die Gebinde für die ausgewählte Verarbeitung.
	 * 
	 * Zeigt alle verfügbaren aktiven Gebinde mit ihren aktuellen Freigabestatus an.
	 */
	private void loadGebindeFreigaben() {
		String selectedHaltbarkeit = gebindeCard.getSelectedValue();
		if (selectedHaltbarkeit == null) {
			gebindeCard.showEmptyState();
			return;
		}

		try {
			List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
			List<String> zulaessigeGebinde = ProductConfigurationManager.getInstance()
				.getZulaessigeGebinde(selectedHaltbarkeit);

			// Nur aktive Gebinde für die Auswahl verwenden
			List<Map<String, Object>> aktiveGebinde = filterAktiveGebinde(alleGebinde);

			// Only active Gebinde enter the checklist. Saving walks the checklist entries, so
			// releases of inactive Gebinde are not written from this card.
			if (aktiveGebinde.isEmpty()) {
				gebindeCard.showEmptyState("Keine Gebinde vorhanden");
				return;
			}

			List<FreigabeAssignmentCard.CheckEntry> entries = new ArrayList<>();
			for (Map<String, Object> gebindeItem : aktiveGebinde) {
				String bezeichnung = (String) gebindeItem.get("bezeichnung");
				int id = (Integer) gebindeItem.get("id");
				// Same icon rule as for Filtrationen: a String path is resolved, anything else
				// gets the default Gebinde icon.
				String iconPfad = gebindeItem.get("iconPfad") instanceof String s
					? ContainerIconCatalog.resolveGebindeIcon(s) : ContainerIconCatalog.getDefaultGebindeIconPath();
				boolean zulaessig = zulaessigeGebinde.contains(bezeichnung);
				entries.add(new FreigabeAssignmentCard.CheckEntry(id, bezeichnung, iconPfad, zulaessig));
			}

			gebindeCard.showChecklist(entries);
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Gebinde-Freigaben für " + selectedHaltbarkeit, e);
			gebindeCard.showEmptyState();
		}
	}

	/**
	 * Speichert die Gebindefreigaben für die ausgewählte Verarbeitung.
	 * 
	 * Überträgt die Checkbox-Zustände in die Datenbank.
	 */
	private void saveGebindeFreigaben() {
		String selectedHaltbarkeit = gebindeCard.getSelectedValue();
		if (selectedHaltbarkeit == null) {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
				"Bitte wählen Sie eine Verarbeitung aus.", 
				"Hinweis", JOptionPane.WARNING_MESSAGE);
			return;
		}

		try {
			// Get verarbeitung ID from name
			List<Map<String, Object>> haltbarkeiten = ProductConfigurationManager.getInstance()
				.getAlleVerarbeitungenMitID();
			// -1 marks "not found"; the first Verarbeitung whose bezeichnung equals the selected
			// name supplies the ID.
			int verarbeitungId = -1;
			for (Map<String, Object> haltbarkeit : haltbarkeiten) {
				if (selectedHaltbarkeit.equals(haltbarkeit.get("bezeichnung"))) {
					verarbeitungId = (Integer) haltbarkeit.get("id");
					break;
				}
			}

			if (verarbeitungId == -1) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
					"Verarbeitung nicht gefunden.", 
					"Fehler", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Save each checkbox state
			boolean success = true;
			// Unlike the filtration save, each Gebinde is written separately by its entry ID, with
			// its checked or unchecked state. A failed write does not stop the loop, so the
			// remaining entries are still saved, and a single failure turns the result into the
			// partial-error dialog.
			for (FreigabeAssignmentCard.CheckEntry entry : gebindeCard.getChecklistEntries()) {
				boolean freigabeSuccess = ProductConfigurationManager.getInstance()
					.setGebindeFreigabe(verarbeitungId, entry.getId(), entry.isSelected());
				if (!freigabeSuccess) {
					success = false;
				}
			}

			if (success) {
				gebindeCard.flashSaveSuccess();
			} else {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Fehler beim Speichern einiger Gebindefreigaben.",
					"Fehler", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception e) {
			logger.logError("Fehler beim Speichern der Gebindefreigaben", e);
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Fehler beim Speichern: " + e.getMessage(),
				"Fehler", JOptionPane.ERROR_MESSAGE);
		}
	}

	// ===== HILFSMETHODEN =====

	/**
	 * Prüft, ob die gegebene Bezeichnung die Sonstiges-Kategorie ist.
	 * Toleriert umgebende Leerzeichen (auch NBSP) und vergleicht case-insensitive.
	 *
	 * @param bezeichnung Die zu prüfende Bezeichnung.
	 * @return true, wenn die Bezeichnung Sonstiges ist, sonst false.
	 */
	private static boolean isSonstigesKategorie(String bezeichnung) {
		// Null is never Sonstiges. For example, "Sonstiges" followed by a non-breaking space
		// becomes "Sonstiges" after the replace and trim and matches, while "Sonstige" does not.
		if (bezeichnung == null) return false;
		// Ersetze NBSP (\u00A0) durch normales Leerzeichen, trimme, dann prüfe case-insensitive
		String n = bezeichnung.replace('\u00A0', ' ').trim();
		return KATEGORIE_SONSTIGES.equalsIgnoreCase(n);
	}

	/**
	 * Filtert alle Gebinde und gibt nur aktive zurück.
	 * 
	 * @param alleGebinde Liste aller Gebinde mit Statusinformationen
	 * @return Liste nur der aktiven Gebinde
	 */
	private static List<Map<String, Object>> filterAktiveGebinde(List<Map<String, Object>> alleGebinde) {
		List<Map<String, Object>> aktiveGebinde = new ArrayList<>();
		
		for (Map<String, Object> gebindeItem : alleGebinde) {
			// statusString wins when present. Only if it is missing does the Boolean status
			// decide, and null or false counts as inactive.
			String statusStr = (String) gebindeItem.get("statusString");
			if (statusStr == null) {
				Boolean status = (Boolean) gebindeItem.get("status");
				statusStr = status != null && status ? "Aktiv" : "inaktiv";
			}
			
			// The comparison is case-sensitive, so a statusString of "aktiv" is dropped. A Boolean
			// true is mapped to "Aktiv" and kept.
			if ("Aktiv".equals(statusStr)) {
				aktiveGebinde.add(gebindeItem);
			}
		}
		
		// Returns a new list and leaves the input list unchanged.
		return aktiveGebinde;
	}
}
