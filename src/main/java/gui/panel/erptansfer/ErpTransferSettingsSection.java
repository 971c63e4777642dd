package gui.panel.erptansfer;

import javax.swing.JComponent;

/**
 * Beschreibt einen wiederverwendbaren Abschnitt der ERPTransfer-Einstellungen.
 * Einträge werden über {@link ErpTransferSettingsRegistry} bereitgestellt.
 */
public interface ErpTransferSettingsSection {

	/** Spalte im Einstellungs-Grid. */
	enum Column {
		LEFT,
		RIGHT
	}

	String getTitle();

	/** Kurzer Hinweistext zum Abschnitt. */
	String getDescription();

	/**
	 * Sortierung; kleinere Werte kommen zuerst.
	 */
	default int getOrder() {
		// Sections without their own value sort after explicit small values such as 15. Equal
		// values keep registration order.
		return 100;
	}

	/** Zielspalte im Einstellungs-Grid. */
	default Column getColumn() {
		return Column.LEFT;
	}

	/** Ob die Karte die freie Spaltenhöhe ausfüllen darf (z. B. Produktetabelle). */
	default boolean fillsAvailableSpace() {
		// By default a card keeps its preferred height and does not stretch.
		return false;
	}

	/** Erzeugt die UI-Komponenten dieses Abschnitts. */
	JComponent createContent();

	/** Schreibt die aktuelle UI in {@link core.Config}. */
	void applyToConfig();

	/**
	 * Validierung vor dem Übernehmen (optional). <code>null</code> = OK.
	 */
	default String validateBeforeApply() {
		// A non-null return is the message that blocks the apply.
		return null;
	}

	/** Liest {@link core.Config} in die UI. */
	void loadFromConfig();
}
