/*
 * Static helpers for category combo boxes in production dialogs. Each combo holds Item entries,
 * and index 0 is a placeholder with a null id. fuelleCombo rebuilds the entries and restores the
 * previous selection through waehle. If a stored id is missing from the current list, waehle has
 * stelleFallsFehlend insert it right after the placeholder. That entry's label comes from the
 * caller or from KategorieService. Getters read the selected id or label, and the styling helpers
 * give three account combos the same background.
 */
package gui.component;

import dto.KategorieAuswahlEintrag;

import gui.util.ProduktionDialogLayout;
import gui.util.ProduktionErfassenVorlage;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import service.KategorieService;

import util.LogManager;

/**
 * Gemeinsame Einbindung von Kategorien in Produktionsdialoge inkl. Nachziehen, wenn eine gespeicherte
 * {@code kategorie_id} nicht mehr in der aktuellen Kategorienliste für die gewählte Produktion auftaucht.
 */
public final class ProduktionskontoAuswahl {

	private static final LogManager LOGGER = LogManager.getInstance();

	private ProduktionskontoAuswahl() {
	}

	/**
	 * A null kategorieId marks the placeholder; toString returns the label, which is what the
	 * combo displays.
	 */
	public static final class Item {
		public final Integer kategorieId;
		public final String label;

		public Item(Integer kategorieId, String label) {
			this.kategorieId = kategorieId;
			this.label = label != null ? label : "";
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Labels are built as "Bezeichnung (Konto)" after the placeholder; a null list yields a combo
	 * holding only the placeholder.
	 */
	public static JComboBox<Item> buildCombo(List<KategorieAuswahlEintrag> eintraege) {
		Vector<Item> v = new Vector<>();
		v.add(new Item(null, "\u2014 keine Auswahl \u2014"));
		if (eintraege != null) {
			for (KategorieAuswahlEintrag e : eintraege) {
				v.add(new Item(e.getKategorieId(), e.getBezeichnung() + " (" + e.getKonto() + ")"));
			}
		}
		JComboBox<Item> box = new JComboBox<>(v);
		box.setMaximumRowCount(24);
		ProduktionDialogLayout.applyProduktionsAchsenComboStyle(box);
		return box;
	}

	/** Lädt Liste neu und erhält gewählte {@code kategorie_id} falls vorhanden, sonst Nachziehung. */
	public static void fuelleCombo(JComboBox<Item> box, List<KategorieAuswahlEintrag> eintraege,
	    KategorieService kategorieService) {
		if (box == null) {
			return;
		}
		// The selection must be read before removeAllItems, because clearing the combo discards
		// it.
		Integer selectedId = getGewaehlteId(box);
		box.removeAllItems();
		box.addItem(new Item(null, "\u2014 keine Auswahl \u2014"));
		if (eintraege != null) {
			for (KategorieAuswahlEintrag e : eintraege) {
				box.addItem(new Item(e.getKategorieId(), e.getBezeichnung() + " (" + e.getKonto() + ")"));
			}
		}
		// Passing no label means a stored id missing from the new list gets its label from the
		// service.
		waehle(box, selectedId, null, kategorieService);
	}

	/**
	 * Zero and negative ids count as no category, e.g. 0 → null and 7 → 7.
	 */
	public static Integer nullIfUngueltig(Integer id) {
		return id != null && id.intValue() > 0 ? id : null;
	}

	/**
	 * Wenn {@code kategorieId} > 0 und nicht in der Combo: Eintrag zwischen „keine Auswahl“ und restlichen
	 * Einträgen einfügen (Label aus {@code vorbereitetesLabel} oder Lookup).
	 */
	public static void stelleFallsFehlend(JComboBox<Item> box, int kategorieId, String vorbereitetesLabel,
	    KategorieService kategorieService) {
		// Nothing happens if the id is already present, if no label and no service are available,
		// or if the lookup throws SQLException (it is then logged).
		if (box == null || kategorieId <= 0) {
			return;
		}
		for (int i = 0; i < box.getItemCount(); i++) {
			Item it = box.getItemAt(i);
			if (it.kategorieId != null && it.kategorieId.intValue() == kategorieId) {
				return;
			}
		}
		String label = vorbereitetesLabel;
		if (label == null || label.isBlank()) {
			if (kategorieService == null) {
				return;
			}
			try {
				label = kategorieService.formatKategorieAnzeigeMitKonto(kategorieId);
			} catch (SQLException e) {
				LOGGER.logWarning("Kategorie #" + kategorieId + " für Combo ergänzen: " + e.getMessage());
				return;
			}
		}
		// Index 1 places the entry directly after the placeholder, which is expected at index 0.
		box.insertItemAt(new Item(kategorieId, label), 1);
	}

	/**
	 * @param id gespeicherte Kategorie-ID (ungültig → „keine Auswahl“).
	 * @param vorbereitetesLabel optionales Label (z. B. aus SQL-JOIN beim Laden).
	 */
	public static void waehle(JComboBox<Item> box, Integer id, String vorbereitetesLabel,
	    KategorieService kategorieService) {
		if (box == null) {
			return;
		}
		Integer kid = nullIfUngueltig(id);
		if (kid != null) {
			stelleFallsFehlend(box, kid, vorbereitetesLabel, kategorieService);
		}
		// Selects the first matching entry; if the id could not be inserted, the placeholder at
		// index 0 is selected.
		for (int i = 0; i < box.getItemCount(); i++) {
			Item it = box.getItemAt(i);
			if (kid == null && it.kategorieId == null) {
				box.setSelectedIndex(i);
				return;
			}
			if (kid != null && kid.equals(it.kategorieId)) {
				box.setSelectedIndex(i);
				return;
			}
		}
		box.setSelectedIndex(0);
	}

	public static Integer getGewaehlteId(JComboBox<Item> box) {
		if (box == null) {
			return null;
		}
		Item it = (Item) box.getSelectedItem();
		return it != null ? it.kategorieId : null;
	}

	/** Aktuell gewähltes Item-Label (ohne Platzhalter „keine Auswahl“). */
	public static String getGewaehlteLabel(JComboBox<Item> box) {
		if (box == null) {
			return null;
		}
		Item it = (Item) box.getSelectedItem();
		if (it == null || it.kategorieId == null) {
			return null;
		}
		// A blank label is reported as null, the same as the placeholder.
		String label = it.label != null ? it.label.trim() : "";
		return label.isEmpty() ? null : label;
	}

	/**
	 * Eine gemeinsame Zeile für Rohstoff / Verarbeitung / Filtration.
	 */
	public static JPanel createDreiKontenZeile(JComboBox<Item> rohstoff, JComboBox<Item> verarbeitung,
	    JComboBox<Item> filtration) {
		applyKontenComboStyle(rohstoff);
		applyKontenComboStyle(verarbeitung);
		applyKontenComboStyle(filtration);
		return ProduktionErfassenVorlage.createDreiSpaltenZeile(
		    ProduktionErfassenVorlage.createLabeledColumn("Konto Rohstoff", rohstoff, true),
		    ProduktionErfassenVorlage.createLabeledColumn("Konto Verarbeitung", verarbeitung, true),
		    ProduktionErfassenVorlage.createLabeledColumn("Konto Filtration", filtration, true));
	}

	/**
	 * setOpaque is needed for the background color to be painted.
	 */
	private static void applyKontenComboStyle(JComboBox<Item> box) {
		if (box == null) {
			return;
		}
		box.setOpaque(true);
		box.setBackground(ProduktionErfassenVorlage.FOOTER_BG);
	}

	/** Gleicher Hintergrund für die Konten-Combos wie in {@link #createDreiKontenZeile}. */
	public static void styleKontenCombos(JComboBox<Item> rohstoff, JComboBox<Item> verarbeitung,
	    JComboBox<Item> filtration) {
		applyKontenComboStyle(rohstoff);
		applyKontenComboStyle(verarbeitung);
		applyKontenComboStyle(filtration);
	}
}
