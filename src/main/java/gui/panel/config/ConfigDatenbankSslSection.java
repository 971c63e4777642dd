/*
 * Appends the TLS/SSL block to a database configuration form: a spacer and a heading spanning four
 * columns, an HTML hint, and then two Ja/Nein rows for db.ssl.enabled and
 * db.ssl.verifyServerCertificate. Both rows save through ConfigCriticalFormSupport, whose listener
 * resets the data source provider cache after either key is saved.
 */
package gui.panel.config;

import core.Config;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** SSL section of database configuration (shown for server databases). */
final class ConfigDatenbankSslSection {

	private ConfigDatenbankSslSection() {
	}

	/**
	 * The caller passes the shared gbc with gridy at the next free row. Each full-width item sets
	 * gridwidth to 4, then restores it to 1 and advances gridy, so the following rows start with
	 * single-cell width.
	 */
	static void add(JPanel panel, GridBagConstraints gbc) {
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(Box.createVerticalStrut(10), gbc);
		gbc.gridy++;

		JLabel titleSsl = new JLabel("TLS / SSL (Server-Datenbank)");
		titleSsl.setFont(Config.getAppFontH4());
		titleSsl.setForeground(Config.getAppTextColor());
		panel.add(titleSsl, gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		JLabel sslHint = new JLabel("<html><span style='color:#505050;font-size:11px'>Gilt für Server-Datenbanken "
				+ "(<code>db.type=mysql</code> oder <code>mariadb</code>, weitere Engines analog)." + " Nach Änderungen "
				+ "ggf. Anwendung neu starten oder Verbindung in der Übersicht aktualisieren.</span></html>");
		sslHint.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(sslHint, gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		// Both keys default to "true" when absent, so a fresh configuration preselects "Ja" for
		// encryption and for the certificate check.
		ConfigCriticalFormSupport.addBooleanConfigEntry(panel, gbc, "TLS/SSL aktivieren",
				Config.get("db.ssl.enabled", "true"), "db.ssl.enabled",
				"Verschlüsselte Verbindung zum Datenbankserver (empfohlen).");

		ConfigCriticalFormSupport.addBooleanConfigEntry(panel, gbc, "Server-Zertifikat prüfen",
				Config.get("db.ssl.verifyServerCertificate", "true"), "db.ssl.verifyServerCertificate",
				"Ja: volle Zertifikats- und Hostname-Prüfung (JVM muss dem CA vertrauen). "
						+ "Nein: TLS verschlüsselt ohne CA-Prüfung — typisch für NAS/Hosting wie server44.");
	}
}
