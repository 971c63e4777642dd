/*
 * Supplies German text for the database configuration page: an HTML hint for server-database mode
 * built from the SERVER_DB display label and Config's server database kind label, plus the
 * Mehrplatz section title.
 */
package gui.panel.config;

import core.Config;
import core.DbBetriebmodus;

/** Labels for database config page. */
final class ConfigDatenbankLabels {

	private ConfigDatenbankLabels() {
	}

	static String serverDbBetriebsmodusHintHtml() {
		String kind = Config.getServerDatabaseKindLabel();
		return "<html><span style='color:#505050;font-size:11px'>Aktueller Betriebsmodus: <b>"
				+ DbBetriebmodus.SERVER_DB.getDisplayLabel()
				+ "</b>.<br>Der Schalter Einzelplatz/Mehrplatz gilt nur für H2 und ist bei Server-Datenbanken deaktiviert.<br>"
				+ "Mehrere Arbeitsplätze regeln Sie über dieselbe " + kind
				+ "-Verbindung (Host, Port, Datenbank) auf allen PCs.</span></html>";
	}

	static String mehrplatzSectionTitle() {
		return "Mehrplatz-Einstellungen";
	}
}
