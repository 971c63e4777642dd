/*
 * Handles user-defined "Sonstiges:" container entries in the production save dialog's container
 * combos. It finds a container's database id through client properties on the combo and a search
 * of all containers. It shows a hidden edit button when that container's master data is
 * incomplete. After an edit in GebindeDialog, it writes the new label and id back into the combo.
 * Before closing, it gathers incomplete container names from the database for the order and from
 * the combos, and it blocks closing with an error message. The shared state is held in combo
 * client properties: "gebindeId_<label>", "sonstigesGebindeId" and "isProgrammaticChange".
 */
package gui.util;

import core.ProductConfigurationManager;

import gui.dialog.GebindeDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import util.LogManager;
import util.SonstigesGebindeSupport;
import util.SvgLoader;
import util.UIUtils;

/**
 * Benutzerdefinierte Sonstiges-Gebinde im Produktions-Speicherdialog: Bearbeiten-Button und Prüflogik.
 */
public final class ProduktionSonstigesGebindeUi {

	/** Kantenlänge des Bearbeiten-Buttons. */
	private static final int EDIT_BUTTON_SIZE = 28;

	private static final LogManager LOGGER = LogManager.getInstance();

	private ProduktionSonstigesGebindeUi() {
	}

	/**
	 * Creates a fixed 28-pixel square, borderless button with the SVG icon, or a text glyph if the
	 * icon cannot be loaded. The same size is set for the preferred, minimum and maximum hints so
	 * layouts do not stretch it. It starts hidden; aktualisiereBearbeitenButton decides when it
	 * appears.
	 */
	public static JButton createBearbeitenButton() {
		JButton btn = new JButton();
		javax.swing.ImageIcon icon = SvgLoader.loadSvgIcon(
				"/rsc/Icon/svg/file-edit.svg", 18, 18);
		if (icon != null) {
			btn.setIcon(icon);
		} else {
			btn.setText("\u270e");
		}
		Dimension size = new Dimension(EDIT_BUTTON_SIZE, EDIT_BUTTON_SIZE);
		btn.setPreferredSize(size);
		btn.setMinimumSize(size);
		btn.setMaximumSize(size);
		btn.setMargin(new Insets(0, 0, 0, 0));
		btn.setFocusPainted(false);
		btn.setContentAreaFilled(false);
		btn.setBorderPainted(false);
		btn.setToolTipText("Benutzerdefiniertes Gebinde bearbeiten (Liter, Kategorie, Verpackung)");
		btn.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
		btn.setVisible(false);
		return btn;
	}

	/**
	 * Walks up the owner chain from the dialog and returns the first Frame, or null if no window
	 * in the chain is a Frame.
	 */
	public static Frame resolveOwnerFrame(Window dialog) {
		Window w = dialog;
		while (w != null) {
			if (w instanceof Frame) {
				return (Frame) w;
			}
			w = w.getOwner();
		}
		return null;
	}

	public static Integer resolveSonstigesGebindeId(JComboBox<String> gebindeCombo, String selectedGebinde) {
		// Only labels starting with "Sonstiges: " are resolved; null and standard containers
		// return null.
		if (selectedGebinde == null || !selectedGebinde.startsWith("Sonstiges: ")) {
			return null;
		}
		// Lookup order: per-name cache on the combo, then a database search by exact label, then
		// the combo-wide last stored id.
		Integer gebindeId = (Integer) gebindeCombo.getClientProperty("gebindeId_" + selectedGebinde);
		if (gebindeId != null) {
			return gebindeId;
		}
		try {
			List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
			for (Map<String, Object> gebindeItem : alleGebinde) {
				String gebindeName = (String) gebindeItem.get("bezeichnung");
				if (selectedGebinde.equals(gebindeName)) {
					gebindeId = (Integer) gebindeItem.get("id");
					if (gebindeId != null) {
						gebindeCombo.putClientProperty("gebindeId_" + selectedGebinde, gebindeId);
					}
					// Returns null if the matching row has no id. Errors are logged and fall through
					// to the fallback below.
					return gebindeId;
				}
			}
		} catch (Exception ex) {
			LOGGER.logError("Fehler beim Suchen der Gebinde-ID", ex);
		}
		// Only for a label the Gebinde list does not hold: this fallback ignores the label and
		// returns whatever id was stored last for this combo.
		Object sonstigesId = gebindeCombo.getClientProperty("sonstigesGebindeId");
		if (sonstigesId instanceof Integer) {
			return (Integer) sonstigesId;
		}
		return null;
	}

	/**
	 * An unresolvable id returns false, so such a row neither shows the edit button nor counts as
	 * incomplete.
	 */
	public static boolean sonstigesGebindeBrauchtBearbeitung(JComboBox<String> gebindeCombo, String selectedGebinde) {
		Integer gebindeId = resolveSonstigesGebindeId(gebindeCombo, selectedGebinde);
		return gebindeId != null && SonstigesGebindeSupport.istUnvollstaendig(gebindeId.intValue());
	}

	/**
	 * The button is shown whenever the selected container is incomplete, but is enabled only while
	 * the combo is enabled, so a disabled row shows it greyed out.
	 */
	public static void aktualisiereBearbeitenButton(JComboBox<String> gebindeCombo, JButton editButton) {
		if (gebindeCombo == null || editButton == null) {
			return;
		}
		String sel = (String) gebindeCombo.getSelectedItem();
		boolean braucht = sonstigesGebindeBrauchtBearbeitung(gebindeCombo, sel);
		editButton.setVisible(braucht);
		editButton.setEnabled(braucht && gebindeCombo.isEnabled());
	}

	/**
	 * Öffnet den Gebinde-Dialog für das gewählte Sonstiges-Gebinde und übernimmt gespeicherte Änderungen in die Combo.
	 */
	public static void bearbeiteSonstigesInZeile(JDialog parent, JComboBox<String> gebindeCombo,
			Runnable nachUebernahme) {
		// Non-Sonstiges selections are ignored without a message; a Sonstiges label without an id
		// shows an error dialog instead.
		String selectedGebinde = (String) gebindeCombo.getSelectedItem();
		if (selectedGebinde == null || !selectedGebinde.startsWith("Sonstiges: ")) {
			return;
		}
		Integer gebindeId = resolveSonstigesGebindeId(gebindeCombo, selectedGebinde);
		if (gebindeId == null) {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
					"Das Gebinde konnte nicht in der Datenbank gefunden werden.",
					"Fehler", JOptionPane.ERROR_MESSAGE);
			return;
		}
		GebindeDialog gebindeDialog = new GebindeDialog(resolveOwnerFrame(parent), gebindeId, true);
		gebindeDialog.setVisible(true);
		// The saved state is read as soon as setVisible returns; if nothing was saved, the combo
		// stays untouched and the callback is not run.
		if (!gebindeDialog.isGespeichert()) {
			return;
		}
		uebernehmeSonstigesAusDialog(gebindeCombo, selectedGebinde, gebindeDialog);
		if (nachUebernahme != null) {
			nachUebernahme.run();
		}
	}

	public static void uebernehmeSonstigesAusDialog(JComboBox<String> gebindeCombo, String alteBezeichnung,
			GebindeDialog gebindeDialog) {
		// A null or blank label from the dialog keeps the old label; otherwise the trimmed label
		// is put into canonical form by SonstigesGebindeSupport.
		String neueBezeichnung = gebindeDialog.getBezeichnung();
		if (neueBezeichnung != null && !neueBezeichnung.isBlank()) {
			neueBezeichnung = SonstigesGebindeSupport.kanonischeBezeichnung(neueBezeichnung.trim());
		} else {
			neueBezeichnung = alteBezeichnung;
		}
		Integer neueGebindeId = gebindeDialog.getGespeicherteGebindeId();

		// The flag is set to true while items and selection change and back to false right after.
		gebindeCombo.putClientProperty("isProgrammaticChange", true);
		// Example: old "Sonstiges: A" and new "Sonstiges: B" removes A, adds B only if the combo
		// lacks it, then selects B. With an unchanged label, only the selection is set again.
		if (!alteBezeichnung.equals(neueBezeichnung)) {
			gebindeCombo.removeItem(alteBezeichnung);
			boolean exists = false;
			for (int i = 0; i < gebindeCombo.getItemCount(); i++) {
				if (neueBezeichnung.equals(gebindeCombo.getItemAt(i))) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				gebindeCombo.addItem(neueBezeichnung);
			}
		}
		gebindeCombo.setSelectedItem(neueBezeichnung);
		gebindeCombo.putClientProperty("isProgrammaticChange", false);

		// The new id is stored both as the per-label cache and as the combo-wide fallback read by
		// resolveSonstigesGebindeId, but only when the dialog returned an id.
		if (neueGebindeId != null) {
			gebindeCombo.putClientProperty("gebindeId_" + neueBezeichnung, neueGebindeId);
			gebindeCombo.putClientProperty("sonstigesGebindeId", neueGebindeId);
		}

		entferneStandardSonstigesAusCombo(gebindeCombo);
	}

	/** Entfernt den Standard-Eintrag für Sonstiges aus der Combo. */
	public static void entferneStandardSonstigesAusCombo(JComboBox<String> combo) {
		SonstigesGebindeSupport.entferneStandardSonstigesAusCombo(combo);
	}

	public static Set<String> sammleUnvollstaendigeNamen(long auftragIdOrZero,
			List<JComboBox<String>> gebindeCombos, Predicate<Integer> istZeileLeer) throws SQLException {
		// Insertion order keeps the database names first, then the combo selections, and a name
		// found in both appears once.
		LinkedHashSet<String> namen = new LinkedHashSet<>();
		// An order id of zero skips the database query, so for a new order only the combos are
		// checked. An SQLException from this query propagates to the caller.
		if (auftragIdOrZero > 0L) {
			namen.addAll(SonstigesGebindeSupport.findeUnvollstaendigeBezeichnungenFuerAuftrag(auftragIdOrZero));
		}
		for (int i = 0; i < gebindeCombos.size(); i++) {
			// A null predicate skips no rows; index i must match the position of the combo in the
			// list.
			if (istZeileLeer != null && istZeileLeer.test(i)) {
				continue;
			}
			JComboBox<String> combo = gebindeCombos.get(i);
			String sel = (String) combo.getSelectedItem();
			if (sel != null && sonstigesGebindeBrauchtBearbeitung(combo, sel)) {
				namen.add(sel);
			}
		}
		return namen;
	}

	public static void zeigeUnvollstaendigesDialog(Component parent, Set<String> namen,
			boolean abschlussVerhindert) {
		StringBuilder sb = new StringBuilder();
		sb.append("Für diesen Auftrag sind Sonstiges-Gebinde mit unvollständigen Stammdaten hinterlegt:\n\n");
		for (String n : namen) {
			sb.append("• ").append(n).append("\n");
		}
		sb.append("\nBitte ergänzen Sie im Produktionsdialog bei den betreffenden Gebinde-Zeilen ");
		sb.append("Literangabe, Kategorie (Kontierung) und Verpackung.");
		// A blocked close adds the extra sentence and uses an error icon; the hint shown on load
		// uses a warning icon.
		if (abschlussVerhindert) {
			sb.append("\n\nDer Auftrag kann erst abgeschlossen werden, wenn alle Angaben ergänzt sind.");
			JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), sb.toString(),
					"Benutzerdefiniertes Gebinde – Angaben ergänzen", JOptionPane.ERROR_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), sb.toString(),
					"Benutzerdefiniertes Gebinde – Angaben ergänzen", JOptionPane.WARNING_MESSAGE);
		}
	}

	public static boolean istAbschlussWegenSonstigesGebindeBlockiert(Component parent, long auftragIdOrZero,
			List<JComboBox<String>> gebindeCombos, Predicate<Integer> istZeileLeer) {
		try {
			Set<String> namen = sammleUnvollstaendigeNamen(auftragIdOrZero, gebindeCombos, istZeileLeer);
			// No incomplete names means closing goes ahead without any dialog.
			if (namen.isEmpty()) {
				return false;
			}
			zeigeUnvollstaendigesDialog(parent, namen, true);
			return true;
		} catch (SQLException e) {
			LOGGER.logWarning("Prüfung unvollständiger Sonstiges-Gebinde vor Abschluss: " + e.getMessage());
			JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
					"Unvollständige Sonstiges-Gebinde konnten nicht geprüft werden.\n"
							+ "Der Auftrag wird aus Sicherheitsgründen nicht abgeschlossen.",
					"Prüfung fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
			return true;
		}
	}

	public static void zeigeHinweisBeimLaden(Component parent, long auftragIdOrZero,
			List<JComboBox<String>> combos, Predicate<Integer> istZeileLeer) {
		try {
			Set<String> namen = sammleUnvollstaendigeNamen(auftragIdOrZero, combos, istZeileLeer);
			if (!namen.isEmpty()) {
				zeigeUnvollstaendigesDialog(parent, namen, false);
			}
		} catch (SQLException e) {
			LOGGER.logWarning("Hinweis zu unvollständigen Sonstiges-Gebinden: " + e.getMessage());
		}
	}

	/**
	 * Maps each row through the function in list order, so the combo at index i belongs to row i,
	 * matching the indices passed to istZeileLeer.
	 */
	public static List<JComboBox<String>> combosAusZeilen(List<?> zeilen,
			java.util.function.Function<Object, JComboBox<String>> comboFn) {
		List<JComboBox<String>> list = new ArrayList<>();
		for (Object z : zeilen) {
			list.add(comboFn.apply(z));
		}
		return list;
	}
}
