/*
 * Builds the security settings page: a title, a hint that access is governed by user roles and
 * rights, and one checkbox for the four-eyes rule on invoice or ERP export. The checkbox starts
 * from the config value "security.rechnung.export.vier_augen" and writes it back on every click.
 */
package gui.panel.config;

import core.Config;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.ConfigGUIUtils;

public final class ConfigSicherheitPage {
	private ConfigSicherheitPage() {
	}

	public static JPanel create(ConfigCriticalHost host) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(Config.getAppConfigContentBgColor());
		panel.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
		GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// weightx 0 keeps columns at their preferred width instead of spreading them across the
		// panel.
		gbc.weightx = 0;

		JLabel sectionTitle = new JLabel("Sicherheit");
		sectionTitle.setFont(Config.getAppFontH3());
		sectionTitle.setForeground(Config.getAppTextColor());
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		gbc.insets = new Insets(0, 0, 12, 0);
		panel.add(sectionTitle, gbc);
		gbc.gridwidth = 1;
		// The title row uses bottom-only spacing, and all later rows use these 6/12 insets.
		gbc.insets = new Insets(6, 12, 6, 12);
		gbc.gridy++;

		JLabel hint = new JLabel("<html>Zugang zu Konfiguration und Export steuern <b>Benutzerrollen und Rechte</b> (Benutzerverwaltung).<br>"
				+ "Geteilte Admin-/Critical-Passwörter werden nicht mehr verwendet.</html>");
		hint.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(hint, gbc);
		gbc.gridy++;

		// Only "true", in any case, checks the box. A missing key defaults to "false", and any
		// other value leaves the box unchecked.
		boolean vierAugen = "true".equalsIgnoreCase(
				Config.get("security.rechnung.export.vier_augen", "false"));
		JCheckBox cbVierAugen = new JCheckBox("Vier-Augen-Prinzip für Rechnungs-/ERP-Export (zweiter Benutzer mit Export-Recht)");
		cbVierAugen.setSelected(vierAugen);
		cbVierAugen.setOpaque(false);
		cbVierAugen.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
		// Each click writes and saves the properties at once, so the page needs no separate save
		// action.
		cbVierAugen.addActionListener(e -> {
			Config.setValue("security.rechnung.export.vier_augen", cbVierAugen.isSelected() ? "true" : "false");
			Config.saveProperties();
		});
		panel.add(cbVierAugen, gbc);
		gbc.gridy++;

		return panel;
	}
}
