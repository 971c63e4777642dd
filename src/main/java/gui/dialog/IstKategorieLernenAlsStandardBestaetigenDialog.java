package gui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import util.UIUtils;

/**
 * Rückfrage: Rohstoff, Verarbeitung und/oder Filtration als Standard-Produktionskontierung merken.
 */
public final class IstKategorieLernenAlsStandardBestaetigenDialog {

	/**
	 * Ergebnis des Dialogs: {@code accepted} ist nur bei Bestätigung mit OK gesetzt.
	 */
	public static final class Result {
		/**
		 * False both when no axis was offered and when the dialog was not confirmed with OK; the
		 * three flags are then false as well.
		 */
		public final boolean accepted;
		/** Rohstoff als Standard merken. */
		public final boolean rohstoff;
		/** Verarbeitung als Standard merken. */
		public final boolean verarbeitung;
		/** Filtration als Standard merken. */
		public final boolean filtration;

		public Result(boolean accepted, boolean rohstoff, boolean verarbeitung, boolean filtration) {
			this.accepted = accepted;
			this.rohstoff = rohstoff;
			this.verarbeitung = verarbeitung;
			this.filtration = filtration;
		}
	}

	private IstKategorieLernenAlsStandardBestaetigenDialog() {
	}

	/**
	 * Zeigt je gesetzter Achse eine (vorausgewählte) Checkbox. Ohne Achse wird sofort ein nicht
	 * akzeptiertes Ergebnis geliefert.
	 */
	public static Result show(Component parent, String produktartAnzeige, String verarbeitungAnzeige, String haltbarkeitAnzeige,
			boolean hasRohstoff,
			boolean hasVerarbeitung, boolean hasFiltration,
			String rohstoffKontoAnzeige, String verarbeitungKontoAnzeige, String filtrationKontoAnzeige) {
		// With no axis there is nothing to ask, so no dialog is shown and the caller gets a
		// not-accepted, all-false result.
		if (!hasRohstoff && !hasVerarbeitung && !hasFiltration) {
			return new Result(false, false, false, false);
		}
		// Null or blank display texts become null, so the labels fall back to shorter wording
		// instead of showing empty quotes.
		String vLabel = (verarbeitungAnzeige != null && !verarbeitungAnzeige.isBlank())
				? verarbeitungAnzeige.trim()
				: null;
		String hLabel = (haltbarkeitAnzeige != null && !haltbarkeitAnzeige.isBlank())
				? haltbarkeitAnzeige.trim()
				: null;
		String rohstoffKonto = (rohstoffKontoAnzeige != null && !rohstoffKontoAnzeige.isBlank()) ? rohstoffKontoAnzeige.trim() : null;
		String verarbeitungKonto = (verarbeitungKontoAnzeige != null && !verarbeitungKontoAnzeige.isBlank()) ? verarbeitungKontoAnzeige.trim() : null;
		String filtrationKonto = (filtrationKontoAnzeige != null && !filtrationKontoAnzeige.isBlank()) ? filtrationKontoAnzeige.trim() : null;

		JCheckBox cbR = hasRohstoff
		        ? new JCheckBox(
		                rohstoffKonto != null ? ("Rohstoff „" + rohstoffKonto + "“ als Standard merken") : "Rohstoff als Standard merken")
		        : null;
		JCheckBox cbV = hasVerarbeitung
		        ? new JCheckBox(buildMerkenLabel("Filtration", verarbeitungKonto, hLabel != null ? ("Verarbeitung „" + hLabel + "“") : null))
		        : null;
		JCheckBox cbF = hasFiltration
		        ? new JCheckBox(buildMerkenLabel("Filtration", filtrationKonto, vLabel != null ? ("Filtration „" + vLabel + "“") : null))
		        : null;
		// Every offered checkbox starts selected, so pressing OK without changes remembers all
		// offered axes.
		if (cbR != null) {
			cbR.setSelected(true);
		}
		if (cbV != null) {
			cbV.setSelected(true);
		}
		if (cbF != null) {
			cbF.setSelected(true);
		}

		JPanel inner = new JPanel();
		inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));
		inner.setOpaque(false);
		if (cbR != null) {
			cbR.setAlignmentX(Component.LEFT_ALIGNMENT);
			inner.add(cbR);
			inner.add(Box.createVerticalStrut(6));
		}
		if (cbV != null) {
			cbV.setAlignmentX(Component.LEFT_ALIGNMENT);
			inner.add(cbV);
			inner.add(Box.createVerticalStrut(6));
		}
		if (cbF != null) {
			cbF.setAlignmentX(Component.LEFT_ALIGNMENT);
			inner.add(cbF);
		}

		JPanel panel = new JPanel(new BorderLayout(0, 10));
		JLabel titel = new JLabel();
		if (hasRohstoff) {
			String art = (produktartAnzeige != null && !produktartAnzeige.isBlank()) ? produktartAnzeige.trim() : "dieser Rohstoff";
			// The title is rendered as HTML, so the product name is escaped; for example "A<B"
			// then shows literally instead of being read as a tag.
			titel.setText("<html><b>" + escapeHtml(art) + "</b> — "
			        + "Standard-Produktionskontierung speichern?</html>");
		} else {
			titel.setText(
			        "<html><b>Standard-Produktionskontierung speichern?</b>"
			                + "<br/><span style=\"color:#555555;font-weight:normal;\">"
			                + "Bezug: Filtration und Verarbeitung gemäss Auftrag."
			                + "</span></html>");
		}
		panel.add(titel, BorderLayout.NORTH);
		panel.add(inner, BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		int opt = JOptionPane.showConfirmDialog(UIUtils.dialogParent(parent),
		        panel, "Produktionsstandard", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Cancel, closing the window or any other non-OK answer discards the checkbox states.
		if (opt != JOptionPane.OK_OPTION) {
			return new Result(false, false, false, false);
		}
		// An axis that was not offered has no checkbox and is always reported as false.
		return new Result(true,
		        cbR != null && cbR.isSelected(),
		        cbV != null && cbV.isSelected(),
		        cbF != null && cbF.isSelected());
	}

	/**
	 * For example ("Filtration", "4200", "X") gives "Filtration „4200“ für X merken"; a null konto
	 * or bezug leaves out that part.
	 */
	private static String buildMerkenLabel(String achse, String konto, String bezug) {
		StringBuilder sb = new StringBuilder(achse);
		if (konto != null) {
			sb.append(" „").append(konto).append("“");
		}
		if (bezug != null) {
			sb.append(" für ").append(bezug);
		}
		sb.append(" merken");
		return sb.toString();
	}

	/**
	 * Null yields an empty string. "&" is replaced first so the entities added by the later
	 * replacements are not escaped a second time.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
