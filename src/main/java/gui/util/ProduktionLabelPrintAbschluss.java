/*
 * Builds the closing step of the production save dialog, where finishing can also send a
 * production label to the printer configured under LabelPrint. handhabeAbschliessenKlick is the
 * entry point. It checks the caller's block, then either saves without printing, asks via the
 * modal confirmation dialog, or prints directly once the user has chosen to skip the dialog. The
 * caller's save function receives the print choice, and druckeProduktionsetikett can then collect
 * order, customer, production and charge data into a LabelPrintContext. One lazily created
 * LabelPrintService is shared by all print calls.
 */
package gui.util;

import core.LicenseChecker;
import core.LizenzManager;

import dto.AuftragDTO;

import gui.panel.LabelPrintSetupPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;

import service.AuftragService;
import service.KundeService;
import service.LabelPrintContext;
import service.LabelPrintKonfigurationAusConfig;
import service.LabelPrintService;
import service.LosService;
import service.ProduktionService;

import util.LogManager;
import util.UIUtils;

/**
 * Optionaler Abschluss mit Produktionsetikett am unter LabelPrint konfigurierten Drucker
 * (Nutzung über {@link LicenseChecker#istLabelPrintAktiv}).
 */
public final class ProduktionLabelPrintAbschluss {

	/**
	 * These labels are shared by abschlussButtonLabel and the confirmation dialog's buttons, so
	 * the save dialog and the dialog use the same wording.
	 */
	public static final String BUTTON_BEENDEN = "Beenden";
	public static final String BUTTON_DRUCKEN_UND_BEENDEN = "Drucken & Beenden";
	public static final String BUTTON_BEENDEN_OHNE_DRUCK = "Beenden ohne Druck";

	private ProduktionLabelPrintAbschluss() {
	}

	/** Beschriftung der Abschluss-Taste (Produktions-Speicherdialog). */
	public static String abschlussButtonLabel(boolean labelPrintModulAktiv) {
		return labelPrintModulAktiv ? BUTTON_DRUCKEN_UND_BEENDEN : BUTTON_BEENDEN;
	}

	/** Prüft, ob das LabelPrint-Modul aktiv ist. */
	public static boolean istModulAktiv(LizenzManager lizenzManager) {
		return LicenseChecker.istLabelPrintAktiv(lizenzManager);
	}

	/**
	 * Abschluss-Klick im Produktions-Speicherdialog behandeln: ggf. Bestätigungsdialog, dann Speichern mit Druck-Option.
	 *
	 * @param auftragIdFuerAnzeige ID für den Dialogtext bzw. {@code 0}, wenn der Auftrag erst beim Speichern angelegt wird
	 * @param sonstigesBlockiert   {@code true} = sofort abbrechen
	 */
	public static boolean handhabeAbschliessenKlick(JDialog parent, boolean labelPrintModulAktiv,
			int auftragIdFuerAnzeige, BooleanSupplier sonstigesBlockiert,
			Function<Boolean, Boolean> speichernMitAbschluss) {
		// A null supplier counts as not blocked; a true result ends the click without saving or
		// showing any dialog.
		if (sonstigesBlockiert != null && sonstigesBlockiert.getAsBoolean()) {
			return false;
		}
		// Both the caller's flag and a fresh module check must be true; otherwise saving runs with
		// print set to false and no dialog is shown.
		boolean labelPrintVerfuegbar = labelPrintModulAktiv && istModulAktiv(null);
		if (!labelPrintVerfuegbar) {
			// A null result from the save function is treated as failure, here and in the two
			// later calls.
			Boolean ok = speichernMitAbschluss.apply(false);
			return ok == null ? false : ok.booleanValue();
		}
		// The skip preference is read from LabelPrintSetupPanel, so once it is set every later
		// click saves with printing and no confirmation.
		if (!LabelPrintSetupPanel.isProduktionDruckAbschlussBestaetigungUebersprungen()) {
			DruckErgebnis res = zeigeDruckUndAbschliessenBestaetigung(parent, auftragIdFuerAnzeige);
			if (!res.fortfahren) {
				return false;
			}
			// The preference is stored only when the user chose to print and ticked the checkbox;
			// the checkbox is ignored for "Beenden ohne Druck".
			if (res.naechstesMalOhneDialog && res.mitDruck) {
				LabelPrintSetupPanel.setProduktionDruckAbschlussBestaetigungUebersprungen(true);
			}
			Boolean ok = speichernMitAbschluss.apply(res.mitDruck);
			return ok == null ? false : ok.booleanValue();
		}
		Boolean ok = speichernMitAbschluss.apply(true);
		return ok == null ? false : ok.booleanValue();
	}

	/**
	 * Etikett an den unter LabelPrint konfigurierten Drucker senden.
	 *
	 * @param produktionsdatumSpinner optional; wenn {@code null}, wird das aktuelle Tagesdatum auf dem Etikett verwendet
	 */
	public static void druckeProduktionsetikett(JDialog parent, long auftragId,
			JSpinner produktionsdatumSpinner, AuftragService auftragService, KundeService kundeService,
			ProduktionService produktionService, LosService chargeService) {
		try {
			// A missing order or a production id of zero or less logs a warning and returns
			// without printing.
			AuftragDTO auftrag = auftragService.findById(auftragId);
			if (auftrag == null) {
				LogManager.getInstance().logWarning("Kein Auftrag für Etikettendruck (Auftrag " + auftragId + ")");
				return;
			}
			int kndId = auftrag.getKndId();
			// Ids of zero or below skip the customer lookup, and the label then shows "-" as the
			// customer name.
			model.Kunde kunde = kndId > 0 ? kundeService.findById(kndId) : null;
			String kundenname = kunde != null ? kunde.getVollstaendigerName() : "-";
			String produktname = LabelPrintContext.artUndVerarbeitungFuerProduktionsetikett(
					auftrag.getRohstoff(), auftrag.getFiltration());
			long prodId = produktionService.findProdIdByAuftrag(auftragId);
			if (prodId <= 0L) {
				LogManager.getInstance().logWarning("Keine Prod-ID für Etikettendruck (Auftrag " + auftragId + ")");
				return;
			}
			String chargeId = null;
			// A failed charge lookup is logged only; chargeId stays null and the label is still
			// printed.
			try {
				chargeId = chargeService.findChargeIdByAuftrag((int) auftragId);
			} catch (SQLException ex) {
				LogManager.getInstance().logWarning("Charge für Etikett: " + ex.getMessage());
			}
			// The spinner value is cast to java.util.Date and converted in the system default time
			// zone; without a spinner or value, today's date is used.
			java.util.Date produktionsdatumUtilDate = produktionsdatumSpinner != null
					? (java.util.Date) produktionsdatumSpinner.getValue()
					: null;
			LocalDate prodDatum = LocalDate.now();
			if (produktionsdatumUtilDate != null) {
				prodDatum = produktionsdatumUtilDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			}
			LabelPrintContext ctx = LabelPrintContext.fuerProduktion(String.valueOf(auftragId), kundenname,
					produktname, String.valueOf(prodId), chargeId, prodDatum);
			getSharedLabelPrintService().drucken(ctx, parent);
		} catch (Exception ex) {
			LogManager.getInstance().logError("Etikettendruck nach Abschluss", ex);
		}
	}

	private static LabelPrintService sharedLabelPrintService;

	/**
	 * The first check skips the lock once the service exists. Inside the lock the null check is
	 * repeated, so two threads that both saw null create only one instance.
	 */
	private static LabelPrintService getSharedLabelPrintService() {
		if (sharedLabelPrintService != null) {
			return sharedLabelPrintService;
		}
		synchronized (ProduktionLabelPrintAbschluss.class) {
			if (sharedLabelPrintService == null) {
				sharedLabelPrintService = new LabelPrintService(new LabelPrintKonfigurationAusConfig());
			}
			return sharedLabelPrintService;
		}
	}

	/**
	 * Modaler Bestätigungsdialog vor dem Abschluss (nur relevant bei aktivem Modul; Drucker unter LabelPrint konfiguriert).
	 *
	 * @param auftragId Anzeige-ID oder {@code 0} für noch nicht gespeicherte Neuaufträge
	 */
	public static DruckErgebnis zeigeDruckUndAbschliessenBestaetigung(JDialog parent, int auftragId) {
		// Without an active module, no dialog is shown and the result is "continue without print".
		if (!istModulAktiv(null)) {
			return new DruckErgebnis(true, false, false);
		}
		JDialog confirm = new JDialog(parent, "Drucken & Beenden", true);
		confirm.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// A one-element array holds the result because the listeners below may only capture
		// effectively final variables.
		final DruckErgebnis[] holder = new DruckErgebnis[1];
		confirm.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window counts as cancel only if no button has already stored a
				// result.
				if (holder[0] == null) {
					holder[0] = DruckErgebnis.abgebrochen();
				}
			}
		});

		JPanel content = new JPanel(new BorderLayout(0, 12));
		content.setBorder(new EmptyBorder(16, 20, 12, 20));

		String auftragHint = auftragId > 0
				? "<p><b>Auftrag " + auftragId + "</b></p>"
				: "<p><i>Der Auftrag wird beim Beenden angelegt.</i></p>";
		JLabel msg = new JLabel("<html><body style='width:380px'><p>"
				+ "Die Produktion wird beendet. Optional wird ein Produktionsetikett an den unter LabelPrint konfigurierten Drucker gesendet."
				+ "</p>"
				+ auftragHint
				+ "</body></html>");

		JCheckBox naechstesMalCb = new JCheckBox("Nächstes Mal sofort drucken");
		naechstesMalCb.setOpaque(false);
		JPanel box = new JPanel();
		box.setLayout(new javax.swing.BoxLayout(box, javax.swing.BoxLayout.Y_AXIS));
		box.setOpaque(false);
		box.add(msg);
		box.add(javax.swing.Box.createVerticalStrut(8));
		box.add(naechstesMalCb);

		JPanel south = new JPanel(new FlowLayout(FlowLayout.TRAILING, 10, 0));
		UIUtils.applyStandardAdminDialogFooterStyle(south);
		JButton btnAbbrechen = UIUtils.createStandardAdminButton("Abbrechen", 120);
		JButton btnOhneDruck = UIUtils.createStandardAdminButton(BUTTON_BEENDEN_OHNE_DRUCK, 220);
		JButton btnOk = UIUtils.createStandardAdminButton(BUTTON_DRUCKEN_UND_BEENDEN, 220);

		btnAbbrechen.addActionListener(ev -> {
			holder[0] = DruckErgebnis.abgebrochen();
			confirm.dispose();
		});
		btnOhneDruck.addActionListener(ev -> {
			holder[0] = new DruckErgebnis(true, false, false);
			confirm.dispose();
		});
		btnOk.addActionListener(ev -> {
			// Only this button reads the checkbox; the other two always return false for it.
			holder[0] = new DruckErgebnis(true, true, naechstesMalCb.isSelected());
			confirm.dispose();
		});

		south.add(btnAbbrechen);
		south.add(btnOhneDruck);
		south.add(btnOk);
		content.add(box, BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
		confirm.setContentPane(content);
		// Enter triggers "Drucken & Beenden".
		confirm.getRootPane().setDefaultButton(btnOk);
		confirm.pack();
		confirm.setLocationRelativeTo(parent);
		// The dialog is modal, so this call blocks until a button or the window close disposes it;
		// the result is read only afterwards.
		confirm.setVisible(true);
		// If nothing was stored, the result falls back to cancel.
		return holder[0] != null ? holder[0] : DruckErgebnis.abgebrochen();
	}

	/**
	 * Immutable result of the confirmation: whether to continue, whether to print, and whether to
	 * skip the dialog next time.
	 */
	public static final class DruckErgebnis {
		public final boolean fortfahren;
		public final boolean mitDruck;
		public final boolean naechstesMalOhneDialog;

		public DruckErgebnis(boolean fortfahren, boolean mitDruck, boolean naechstesMalOhneDialog) {
			this.fortfahren = fortfahren;
			this.mitDruck = mitDruck;
			this.naechstesMalOhneDialog = naechstesMalOhneDialog;
		}

		/**
		 * Cancel result with all three flags false.
		 */
		public static DruckErgebnis abgebrochen() {
			return new DruckErgebnis(false, false, false);
		}
	}
}
