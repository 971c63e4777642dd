/*
 * Builds a read-only Swing panel that lists tenant-wide settings. For most settings it looks up a
 * string by key with SharedConfigManager.get, then passes the label, value and key to
 * addSharedConfigEntry, which appends one four-column grid row. create and the helper share one
 * GridBagConstraints object. Each header, spacer and entry increments gridy after adding itself,
 * so rows appear in call order, and any new row must keep that pattern. Values whose keys look
 * sensitive are masked, boolean strings are reformatted, and no field can be edited. License
 * module rows come from LicenseChecker's module list, after a reload call.
 */
package gui.panel.config;

import core.AdminApiConfig;
import core.Config;
import core.ExternalServicesConfig;
import core.LicenseChecker;
import core.SharedConfigManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.ConfigGUIUtils;

/**
 * Config-Seite „Shared Config": zeigt an, welche Einstellungen tenant-weit aus der zentralen DB kommen.
 */
public final class ConfigSharedConfigPage {
	private ConfigSharedConfigPage() {
	}

	/**
	 * Returns a fresh panel on each call. Every value is read once here, so the page shows a
	 * snapshot from the moment it was built.
	 */
	public static JPanel create(ConfigCriticalHost host) {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// These settings carry into every cell added later, including the helper's cells. The
		// weightx of 1.0 lets all four columns share extra width, and the 10-pixel insets space
		// each cell.
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.NORTHWEST;

		gbc.gridx = 0;
		gbc.gridy = 0;
		JLabel titleLabel = new JLabel("Shared Config (Tenant-weite Einstellungen)");
		titleLabel.setFont(core.Config.getAppFont().deriveFont(java.awt.Font.BOLD, 16f));
		titleLabel.setForeground(new java.awt.Color(0, 100, 200));
		gbc.gridx = 0;
		// Full-width rows span all four columns and then reset gridwidth to 1. Without the reset,
		// the next entry's label would also span four columns and push the other cells out of
		// line.
		gbc.gridwidth = 4;
		panel.add(titleLabel, gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		JLabel warningLabel = new JLabel("<html><b>INFO:</b> Diese Seite ist rein informativ.<br>" +
				"Änderungen erfolgen über die regulären Konfigurationsseiten und werden bei aktiver Shared Config automatisch synchronisiert.</html>");
		warningLabel.setFont(core.Config.getAppFont().deriveFont(java.awt.Font.PLAIN, 12f));
		warningLabel.setForeground(new java.awt.Color(0, 90, 150));
		// The outer line border frames the notice, and the inner 10-pixel empty border keeps its
		// text off that line.
		warningLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new java.awt.Color(0, 120, 200), 2),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(warningLabel, gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		gbc.gridx = 0;
		gbc.gridwidth = 4;
		// A 20-pixel strut in its own full-width row separates sections. It still takes a gridy
		// step like any other row.
		panel.add(Box.createVerticalStrut(20), gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		JLabel designTitle = new JLabel("Design & Branding");
		designTitle.setFont(core.Config.getAppFont().deriveFont(Font.BOLD, 14f));
		designTitle.setForeground(new java.awt.Color(0, 100, 200));
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(designTitle, gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		// Each call adds exactly one row and advances gridy itself, so entries can be reordered or
		// added without touching the row counter here.
		addSharedConfigEntry(panel, gbc, "Hintergrundfarbe",
				SharedConfigManager.get("app.content.bg.color"), "app.content.bg.color");
		addSharedConfigEntry(panel, gbc, "Header-Hintergrundfarbe",
				SharedConfigManager.get("app.header.bg.color"), "app.header.bg.color");
		addSharedConfigEntry(panel, gbc, "Footer-Hintergrundfarbe",
				SharedConfigManager.get("app.footer.bg.color"), "app.footer.bg.color");
		addSharedConfigEntry(panel, gbc, "Button-Hintergrundfarbe",
				SharedConfigManager.get("app.button.bg.color"), "app.button.bg.color");
		addSharedConfigEntry(panel, gbc, "Textfarbe",
				SharedConfigManager.get("app.text.color"), "app.text.color");
		addSharedConfigEntry(panel, gbc, "Warnungsfarbe",
				SharedConfigManager.get("app.warning.color"), "app.warning.color");
		addSharedConfigEntry(panel, gbc, "Erfolgsfarbe",
				SharedConfigManager.get("app.success.color"), "app.success.color");
		addSharedConfigEntry(panel, gbc, "Fehlerfarbe",
				SharedConfigManager.get("app.error.color"), "app.error.color");
		addSharedConfigEntry(panel, gbc, "Rahmenfarbe",
				SharedConfigManager.get("app.border.color"), "app.border.color");
		addSharedConfigEntry(panel, gbc, "Padding",
				SharedConfigManager.get("app.padding"), "app.padding");
		addSharedConfigEntry(panel, gbc, "Abstand",
				SharedConfigManager.get("app.spacing"), "app.spacing");
		addSharedConfigEntry(panel, gbc, "Rahmenradius",
				SharedConfigManager.get("app.border.radius"), "app.border.radius");
		addSharedConfigEntry(panel, gbc, "Kundenlogo-Pfad",
				SharedConfigManager.get("ui.logo.customer.path"), "ui.logo.customer.path");
		addSharedConfigEntry(panel, gbc, "Kundenlogo-Höhe",
				SharedConfigManager.get("ui.logo.customer.height"), "ui.logo.customer.height");

		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(Box.createVerticalStrut(20), gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		JLabel oauthTitle = new JLabel("OAuth & E-Mail-Konfiguration");
		oauthTitle.setFont(core.Config.getAppFont().deriveFont(Font.BOLD, 14f));
		oauthTitle.setForeground(new java.awt.Color(0, 100, 200));
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(oauthTitle, gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		addSharedConfigEntry(panel, gbc, "OAuth Client ID",
				SharedConfigManager.get("smtp.oauth.client.id"), "smtp.oauth.client.id");
		// This value comes from a dedicated getter rather than SharedConfigManager.get. The key is
		// still passed because it contains "secret", which makes the helper show only "********"
		// or "(nicht gesetzt)".
		addSharedConfigEntry(panel, gbc, "OAuth Client Secret (verschlüsselt)",
				ExternalServicesConfig.getSMTPOAuthClientSecret(), "smtp.oauth.client.secret");
		addSharedConfigEntry(panel, gbc, "OAuth Redirect URI",
				SharedConfigManager.get("smtp.oauth.redirect.uri"), "smtp.oauth.redirect.uri");
		addSharedConfigEntry(panel, gbc, "SMTP Auth-Methode",
				SharedConfigManager.get("smtp.auth.method"), "smtp.auth.method");
		addSharedConfigEntry(panel, gbc, "SMTP Host",
				SharedConfigManager.get("smtp.host"), "smtp.host");
		addSharedConfigEntry(panel, gbc, "SMTP Port",
				SharedConfigManager.get("smtp.port"), "smtp.port");
		addSharedConfigEntry(panel, gbc, "SMTP STARTTLS aktivieren",
				SharedConfigManager.get("smtp.starttls.enable"), "smtp.starttls.enable");
		addSharedConfigEntry(panel, gbc, "SMTP SSL aktivieren",
				SharedConfigManager.get("smtp.ssl.enable"), "smtp.ssl.enable");
		addSharedConfigEntry(panel, gbc, "E-Mail Absender",
				SharedConfigManager.get("smtp.from.email"), "smtp.from.email");
		addSharedConfigEntry(panel, gbc, "E-Mail Absender-Name",
				SharedConfigManager.get("smtp.from.name"), "smtp.from.name");

		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(Box.createVerticalStrut(20), gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		JLabel sicherheitTitle = new JLabel("Sicherheit & Admin");
		sicherheitTitle.setFont(core.Config.getAppFont().deriveFont(Font.BOLD, 14f));
		sicherheitTitle.setForeground(new java.awt.Color(0, 100, 200));
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(sicherheitTitle, gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		JLabel sicherheitHint = new JLabel("Zugang über Benutzerrollen/-rechte (kein Shared Admin-Passwort).");
		sicherheitHint.setFont(core.Config.getAppFont().deriveFont(Font.ITALIC, 12f));
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(sicherheitHint, gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(Box.createVerticalStrut(20), gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		JLabel adminApiTitle = new JLabel("Admin-API");
		adminApiTitle.setFont(core.Config.getAppFont().deriveFont(Font.BOLD, 14f));
		adminApiTitle.setForeground(new java.awt.Color(0, 100, 200));
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(adminApiTitle, gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;
		addSharedConfigEntry(panel, gbc, "Admin-API aktiviert",
				SharedConfigManager.get("admin.api.enabled"), "admin.api.enabled");
		addSharedConfigEntry(panel, gbc, "Admin-API Base URL",
				SharedConfigManager.get("admin.api.base.url"), "admin.api.base.url");
		addSharedConfigEntry(panel, gbc, "Umgebung",
				SharedConfigManager.get("admin.api.environment"), "admin.api.environment");
		// The key ends with ".key", so the helper masks whatever AdminApiConfig.getAdminApiKey
		// returns.
		addSharedConfigEntry(panel, gbc, "Admin-API Key",
				AdminApiConfig.getAdminApiKey(), "admin.api.admin.key");
		// This key ends with ".verified" and contains none of the sensitive words, so its value is
		// shown in clear, and "true" or "false" gets the boolean display.
		addSharedConfigEntry(panel, gbc, "Admin-API Key verifiziert",
				SharedConfigManager.get("admin.api.admin.key.verified"), "admin.api.admin.key.verified");
		addSharedConfigEntry(panel, gbc, "Setup-Schritt",
				SharedConfigManager.get("admin.api.setup.max.step"), "admin.api.setup.max.step");
		// "admin.api.key.header" does not end with ".key", so the header name is shown unmasked.
		addSharedConfigEntry(panel, gbc, "Key-Header",
				SharedConfigManager.get("admin.api.key.header"), "admin.api.key.header");
		addSharedConfigEntry(panel, gbc, "Timeout (ms)",
				SharedConfigManager.get("admin.api.timeout.ms"), "admin.api.timeout.ms");
		addSharedConfigEntry(panel, gbc, "Retry max",
				SharedConfigManager.get("admin.api.retry.max"), "admin.api.retry.max");
		addSharedConfigEntry(panel, gbc, "Retry delay (ms)",
				SharedConfigManager.get("admin.api.retry.delay.ms"), "admin.api.retry.delay.ms");
		addSharedConfigEntry(panel, gbc, "Capacity aktiviert",
				SharedConfigManager.get("admin.api.capacity.enabled"), "admin.api.capacity.enabled");
		addSharedConfigEntry(panel, gbc, "Capacity Auto-Sync",
				SharedConfigManager.get("admin.api.capacity.auto.sync"), "admin.api.capacity.auto.sync");
		addSharedConfigEntry(panel, gbc, "Capacity Sync-Intervall (ms)",
				SharedConfigManager.get("admin.api.capacity.sync.interval.ms"), "admin.api.capacity.sync.interval.ms");
		addSharedConfigEntry(panel, gbc, "Signups aktiviert",
				SharedConfigManager.get("admin.api.signups.enabled"), "admin.api.signups.enabled");
		addSharedConfigEntry(panel, gbc, "Signups Auto-Sync",
				SharedConfigManager.get("admin.api.signups.auto.sync"), "admin.api.signups.auto.sync");
		addSharedConfigEntry(panel, gbc, "Signups Sync-Intervall (ms)",
				SharedConfigManager.get("admin.api.signups.sync.interval.ms"), "admin.api.signups.sync.interval.ms");
		addSharedConfigEntry(panel, gbc, "Widget Origins aktiviert",
				SharedConfigManager.get("admin.api.widget.origins.enabled"), "admin.api.widget.origins.enabled");
		addSharedConfigEntry(panel, gbc, "Widget Origins Auto-Sync",
				SharedConfigManager.get("admin.api.widget.origins.auto.sync"), "admin.api.widget.origins.auto.sync");
		addSharedConfigEntry(panel, gbc, "Mail aktiviert",
				SharedConfigManager.get("admin.api.mail.enabled"), "admin.api.mail.enabled");
		addSharedConfigEntry(panel, gbc, "Mail Auto-Sync",
				SharedConfigManager.get("admin.api.mail.auto.sync"), "admin.api.mail.auto.sync");
		addSharedConfigEntry(panel, gbc, "Infrastruktur aktiviert",
				SharedConfigManager.get("admin.api.infra.enabled"), "admin.api.infra.enabled");
		addSharedConfigEntry(panel, gbc, "Health-Check-Intervall (ms)",
				SharedConfigManager.get("admin.api.infra.health.check.interval.ms"), "admin.api.infra.health.check.interval.ms");
		addSharedConfigEntry(panel, gbc, "Logging aktiviert",
				SharedConfigManager.get("admin.api.logging.enabled"), "admin.api.logging.enabled");
		addSharedConfigEntry(panel, gbc, "Log-Level",
				SharedConfigManager.get("admin.api.log.level"), "admin.api.log.level");
		addSharedConfigEntry(panel, gbc, "Log-Retention (Tage)",
				SharedConfigManager.get("admin.api.log.retention.days"), "admin.api.log.retention.days");
		addSharedConfigEntry(panel, gbc, "Security Encryption",
				SharedConfigManager.get("admin.api.security.encryption.enabled"), "admin.api.security.encryption.enabled");
		addSharedConfigEntry(panel, gbc, "Audit Trail",
				SharedConfigManager.get("admin.api.security.audit.trail.enabled"), "admin.api.security.audit.trail.enabled");
		addSharedConfigEntry(panel, gbc, "SSL Verify",
				SharedConfigManager.get("admin.api.security.ssl.verify"), "admin.api.security.ssl.verify");
		addSharedConfigEntry(panel, gbc, "Cache Size",
				SharedConfigManager.get("admin.api.cache.size"), "admin.api.cache.size");
		addSharedConfigEntry(panel, gbc, "Cache TTL (ms)",
				SharedConfigManager.get("admin.api.cache.ttl.ms"), "admin.api.cache.ttl.ms");
		addSharedConfigEntry(panel, gbc, "Batch Size",
				SharedConfigManager.get("admin.api.batch.size"), "admin.api.batch.size");
		addSharedConfigEntry(panel, gbc, "Debug-Modus",
				SharedConfigManager.get("admin.api.debug.mode"), "admin.api.debug.mode");
		addSharedConfigEntry(panel, gbc, "Debug Detailed Errors",
				SharedConfigManager.get("admin.api.debug.detailed.errors"), "admin.api.debug.detailed.errors");
		addSharedConfigEntry(panel, gbc, "Test-Modus",
				SharedConfigManager.get("admin.api.test.mode"), "admin.api.test.mode");

		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(Box.createVerticalStrut(20), gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		// Runs before the license.module.* lookups below. Moving it after them would put those
		// reads ahead of the reload.
		SharedConfigManager.reloadLicenseModulesFromDatabase();
		JLabel licenseModulesTitle = new JLabel("Lizenz-Modulaktivierung");
		licenseModulesTitle.setFont(core.Config.getAppFont().deriveFont(Font.BOLD, 14f));
		licenseModulesTitle.setForeground(new java.awt.Color(0, 100, 200));
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(licenseModulesTitle, gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		addSharedConfigEntry(panel, gbc, "Lizenz gültig bis",
				SharedConfigManager.get("license.valid.until"), "license.valid.until");

		// Alle bekannten Module (inkl. inaktiver) anzeigen
		for (String code : LicenseChecker.getAllModuleCodesIncludingInactive()) {
			// Null or blank codes would produce keys like "license.module." or
			// "license.module.null", so they get no row.
			if (code == null || code.isBlank()) {
				continue;
			}
			String name = LicenseChecker.getModuleName(code);
			// Example: code "ABC" with no usable name gives the label "Modul (ABC)", and with name
			// "Export" it gives "Export (ABC)". The label shows the code untrimmed.
			String label = (name != null && !name.isBlank() ? name : "Modul") + " (" + code + ")";
			// The key uses the trimmed code, so " ABC " reads "license.module.ABC", the same key
			// as "ABC".
			addSharedConfigEntry(panel, gbc, label, SharedConfigManager.get("license.module." + code.trim()),
					"license.module." + code.trim());
		}

		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(Box.createVerticalStrut(20), gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;

		// The filler is the last row and takes weighty 1.0 with fill BOTH, so it absorbs all
		// leftover height and keeps the rows above packed at the top. Its background matches the
		// content color so the empty area blends in.
		JPanel filler = new JPanel();
		filler.setBackground(core.Config.getAppConfigContentBgColor());
		filler.setOpaque(true);
		gbc.weighty = 1.0;
		// fill stays BOTH on the shared constraints from here on, so any row added after the
		// filler would stretch vertically too.
		gbc.fill = GridBagConstraints.BOTH;
		panel.add(filler, gbc);
		return panel;
	}

	/**
	 * Adds one row: description in column 0, a disabled text field in column 1, an empty spacer in
	 * column 2 and a status label in column 3. It then advances gridy, which is the only row
	 * advance the callers rely on for entries.
	 */
	private static void addSharedConfigEntry(JPanel panel, GridBagConstraints gbc, String beschreibung, String wert, String key) {
		// A null value becomes an empty string so the trim and comparisons below cannot fail. A
		// masked entry then shows "(nicht gesetzt)", and any other entry shows an empty field.
		if (wert == null) {
			wert = "";
		}

		JLabel label = ConfigGUIUtils.createConfigEntryLabel(beschreibung);
		String displayValue = wert;
		// Matching uses the lowercased key, so "SMTP.Password" is masked like "smtp.password". A
		// null key matches nothing and is never masked.
		String keyLower = key != null ? key.toLowerCase() : "";
		// Sensitive means the key contains "password", "secret" or "token", or ends with ".key"
		// but not ".key.header" or ".key.tested". Example: "smtp.oauth.client.secret" and
		// "admin.api.admin.key" are masked, while "admin.api.admin.key.verified" is not.
		boolean isSensitive = keyLower.contains("password") || keyLower.contains("secret") || keyLower.contains("token")
				|| (keyLower.endsWith(".key") && !keyLower.endsWith(".key.header") && !keyLower.endsWith(".key.tested"));

		if (isSensitive) {
			// The mask hides length: any non-blank value becomes eight asterisks, and a
			// whitespace-only value counts as not set.
			displayValue = wert.trim().isEmpty() ? "(nicht gesetzt)" : "********";
		} else if ("true".equalsIgnoreCase(wert) || "false".equalsIgnoreCase(wert)) {
			displayValue = ConfigCriticalFormSupport.configToDisplay(wert, "boolean");
		}

		JTextField textField = new JTextField(displayValue, 20);
		textField.setEditable(false);
		// With setEditable(false) and setEnabled(false) both set, the field accepts no input or
		// focus, and the explicit background keeps a uniform disabled color.
		textField.setEnabled(false);
		textField.setBackground(core.Config.getAppInputDisabledBgColor());
		ConfigGUIUtils.applyConfigInputSize(textField);
		textField.setToolTipText("Wird bei aktiver Shared Config automatisch aus der zentralen Datenbank synchronisiert.");

		JLabel statusLabel = ConfigGUIUtils.createConfigStatusLabel();
		// Client mode shows "(aus DB)", and every other mode shows "Auto-Sync". The text depends
		// only on the mode, never on the entry.
		statusLabel.setText(Config.isClientMode() ? "(aus DB)" : "Auto-Sync");
		statusLabel.setForeground(new Color(120, 120, 120));

		gbc.gridx = 0;
		panel.add(label, gbc);
		gbc.gridx = 1;
		panel.add(textField, gbc);
		gbc.gridx = 2;
		// The empty label fills column 2 so each entry row has four cells, matching the
		// four-column headers.
		panel.add(new JLabel(""), gbc);
		gbc.gridx = 3;
		panel.add(statusLabel, gbc);
		gbc.gridy++;
	}
}
