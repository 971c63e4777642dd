/*
 * Supplies a view-only settings section: createContent wraps a product overview panel in a
 * transparent BorderLayout container and keeps a reference to it. loadFromConfig only asks that
 * panel to reload, and applyToConfig writes nothing. The section sorts with order 15 in the left
 * column and may fill the free column height.
 */
package gui.panel.erptansfer;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Kompakte Übersicht übertragbarer Produkte.
 */
public class ErpTransferProdukteSection implements ErpTransferSettingsSection {

	/**
	 * Stays null until createContent runs, which is why loadFromConfig checks for null.
	 */
	private ErpTransferProdukteUebersichtPanel uebersicht;

	@Override
	public String getTitle() {
		return "Übertragbare Produkte";
	}

	@Override
	public String getDescription() {
		return "Nur Ansicht. Doppelklick oder «Bearbeiten» öffnet den Stammdaten-Dialog (Artikel-Nr., Preis, Sync-Status).";
	}

	@Override
	public int getOrder() {
		return 15;
	}

	@Override
	public Column getColumn() {
		return Column.LEFT;
	}

	@Override
	public boolean fillsAvailableSpace() {
		return true;
	}

	@Override
	public JComponent createContent() {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		uebersicht = new ErpTransferProdukteUebersichtPanel();
		p.add(uebersicht, BorderLayout.CENTER);
		return p;
	}

	@Override
	public void applyToConfig() {
		// Nur Anzeige – keine Config-Schreibzugriffe
	}

	@Override
	public void loadFromConfig() {
		// If loadFromConfig is called before createContent, it does nothing instead of failing.
		if (uebersicht != null)
			uebersicht.reload();
	}
}
