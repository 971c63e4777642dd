/*
 * Builds the system settings page as one Swing panel in a GridBagLayout. create stacks a title, a
 * bordered info box, a read-only OAuth client-id status row and three boolean flags, all placed
 * through one shared GridBagConstraints whose gridy is advanced between sections. The info box
 * reads version, Java, database, operating system and memory values once, at build time; only the
 * H2 server status is filled in later, by a background SwingWorker. The version row's button opens
 * a modal dialog that writes app.version through Config and, after a successful save, updates the
 * info box labels in place.
 */
package gui.panel.config;

import core.Config;
import core.DBManager;
import core.DatabasePathManager;
import core.ExternalServicesConfig;

import gui.panel.ConfigFormRowBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import util.ConfigGUIUtils;
import util.JavaInfoUtil;
import util.UIUtils;

/** Systemkonfigurationsseite (Systeminformationen, OAuth-Installationsinfo, Entwicklerflags). */
public final class ConfigSystemPage {

	/**
	 * Private constructor so the class cannot be instantiated; every member is static.
	 */
	private ConfigSystemPage() {
	}

	/**
	 * Assembles the page top to bottom using one constraints object. Every block that spans four
	 * columns sets gridwidth back to 1 afterwards, so the next form row starts from single-cell
	 * defaults. host is not used while building; it is captured for the version dialog, which
	 * needs the parent frame.
	 */
	public static JPanel create(ConfigCriticalHost host) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(Config.getAppConfigContentBgColor());
		panel.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));

		GridBagConstraints gbc = ConfigGUIUtils.createConfigGridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// With weightx at 0.0, these cells take no extra horizontal space when the panel is wider
		// than its content.
		gbc.weightx = 0.0;

		JLabel sectionTitle = new JLabel("System");
		sectionTitle.setFont(Config.getAppFontH3());
		sectionTitle.setForeground(Config.getAppTextColor());
		gbc.gridx = 0;
		// The heading spans all four columns with 12px below it. gridy is not set here, so the row
		// comes from whatever createConfigGridBagConstraints initialised.
		gbc.gridwidth = 4;
		gbc.insets = new Insets(0, 0, 12, 0);
		panel.add(sectionTitle, gbc);

		gbc.gridwidth = 1;
		// These 6/12 insets stay on gbc for the spacer, the info box and the strut rows that
		// follow, because create never resets them.
		gbc.insets = new Insets(6, 12, 6, 12);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(Box.createVerticalStrut(18), gbc);
		gbc.gridwidth = 1;

		gbc.gridy++;
		// addInfoBox places the box at the current gridy and does not advance it, which is why
		// create increments gridy before the next strut.
		addInfoBox(panel, gbc, host);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(Box.createVerticalStrut(12), gbc);
		gbc.gridwidth = 1;

		// The client id is read only to decide between "set" and "missing"; the value itself is
		// never put on screen.
		String oauthClientId = ExternalServicesConfig.getSMTPOAuthClientId();
		addOAuthClientIdInstallInfo(panel, gbc, oauthClientId);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		panel.add(Box.createVerticalStrut(6), gbc);
		gbc.gridwidth = 1;

		// Each flag is shown with its current value from Config.get and is written back under the
		// same key. The keys app.developer and app.develop differ only in their ending, so keep
		// each label paired with its own key when editing. Only the first entry gets a help text.
		ConfigCriticalFormSupport.addBooleanConfigEntry(panel, gbc, "Entwicklermodus", Config.get("app.developer"), "app.developer",
				"Passwortgeschützt. Aktiviert Status-0-Module (in Entstehung) zur Entwicklung/Tests.");
		ConfigCriticalFormSupport.addBooleanConfigEntry(panel, gbc, "Status Entwicklung", Config.get("app.develop"), "app.develop");
		ConfigCriticalFormSupport.addBooleanConfigEntry(panel, gbc, "Debugmodus", Config.get("app.debug"), "app.debug");

		return panel;
	}

	/** Nur Anzeige: Wert kommt aus dem Installationspaket, nicht änderbar in der GUI. */
	private static void addOAuthClientIdInstallInfo(JPanel panel, GridBagConstraints gbc, String clientId) {
		// Builds a display-only label/value row. Foreground color and tooltip are both driven by
		// the same configured flag, so the two always agree.
		JLabel label = ConfigGUIUtils.createConfigEntryLabel("OAuth Client-ID");
		label.setToolTipText("Wird mit der Installation geliefert (external_services_config.properties)");
		// A null id or a blank one counts as missing. For example, "   " yields "fehlt in
		// Installations-Config", just as null does.
		boolean configured = clientId != null && !clientId.isBlank();
		JLabel valueLabel = new JLabel(configured ? "aus Installation (gesetzt)" : "fehlt in Installations-Config");
		valueLabel.setFont(Config.getAppTextFont());
		valueLabel.setForeground(configured ? new Color(0, 120, 60) : new Color(160, 40, 40));
		valueLabel.setToolTipText(configured
				? "Wert aus dem Installationspaket – nicht hier änderbar"
				: "Bitte smtp.oauth.client.id im Deployment-Paket setzen");
		// The shared row layout is applied to gbc before the row builder consumes it, so this row
		// lines up with the boolean entries added after it.
		ConfigCriticalFormSupport.applyConfigRowLayout(gbc);
		ConfigFormRowBuilder.addLabelValueRowExpandable(panel, gbc, label, valueLabel);
	}

	/**
	 * Builds a bordered panel with the title in NORTH and a four-column inner grid in CENTER. The
	 * version row uses all four columns: caption, value, edit button and status. Every other row
	 * puts its caption in column 0 and lets the value span columns 1 to 3 via gridwidth 3. After
	 * each such row, gridwidth is set back to 1.
	 */
	private static void addInfoBox(JPanel panel, GridBagConstraints gbc, ConfigCriticalHost host) {
		JPanel infoBox = new JPanel(new BorderLayout());
		infoBox.setBackground(Config.getAppConfigContentBgColor());
		infoBox.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
				BorderFactory.createEmptyBorder(15, 15, 15, 15)));

		JLabel infoTitle = new JLabel("Systeminformationen");
		infoTitle.setFont(Config.getAppFontH4());
		infoTitle.setForeground(Config.getAppTextColor());
		infoBox.add(infoTitle, BorderLayout.NORTH);

		JPanel infoContent = new JPanel(new GridBagLayout());
		infoContent.setBackground(new Color(248, 249, 250));
		// The inner grid uses its own constraints, so its row counting never disturbs the outer
		// gbc.
		GridBagConstraints infoGbc = new GridBagConstraints();
		infoGbc.insets = new Insets(5, 0, 5, 15);
		infoGbc.anchor = GridBagConstraints.WEST;

		// All value labels share this preferred width, so the value column lines up across rows.
		final int DISPLAY_FIELD_WIDTH = 450;

		JLabel versionLabel = new JLabel("Versionsnummer:");
		versionLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		versionLabel.setForeground(new Color(73, 80, 87));
		// The version is read at build time. Only the edit dialog changes this label later, after
		// a successful save.
		JLabel versionDisplayLabel = new JLabel(Config.getVersion());
		versionDisplayLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		versionDisplayLabel.setPreferredSize(new Dimension(DISPLAY_FIELD_WIDTH, 25));
		versionDisplayLabel.setForeground(new Color(52, 58, 64));
		versionDisplayLabel.setHorizontalAlignment(SwingConstants.LEFT);
		versionDisplayLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
				BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		versionDisplayLabel.setOpaque(true);
		versionDisplayLabel.setBackground(new Color(248, 249, 250));
		JButton versionEditButton = new JButton("Ändern");
		versionEditButton.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 10f));
		versionEditButton.setPreferredSize(new Dimension(70, 25));
		versionEditButton.setBackground(new Color(0, 123, 255));
		versionEditButton.setForeground(Color.WHITE);
		versionEditButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		versionEditButton.setFocusPainted(false);
		// The status starts as a single space rather than empty text; the timer in the dialog
		// restores the same placeholder.
		JLabel versionStatusLabel = new JLabel(" ");
		versionStatusLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 10f));
		versionStatusLabel.setPreferredSize(new Dimension(60, 20));
		infoGbc.gridx = 0; infoGbc.gridy = 0; infoContent.add(versionLabel, infoGbc);
		infoGbc.gridx = 1; infoContent.add(versionDisplayLabel, infoGbc);
		infoGbc.gridx = 2; infoContent.add(versionEditButton, infoGbc);
		infoGbc.gridx = 3; infoContent.add(versionStatusLabel, infoGbc);
		// The listener captures both labels, so the dialog can update the visible row directly
		// instead of rebuilding the page.
		versionEditButton.addActionListener(e -> showVersionEditPopup(host, versionDisplayLabel, versionStatusLabel));

		infoGbc.gridy++;
		JLabel javaVersionLabel = new JLabel("Java-Version:");
		javaVersionLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		javaVersionLabel.setForeground(new Color(73, 80, 87));
		String javaVersion = System.getProperty("java.version");
		String javaVendor = System.getProperty("java.vendor");
		// If java.version is missing, "Unbekannt" is shown, and the vendor is still appended when
		// present. For example, "21.0.1" with vendor "V" gives "21.0.1 (V)".
		String javaVersionDisplay = javaVersion != null ? javaVersion : "Unbekannt";
		if (javaVendor != null && !javaVendor.isEmpty()) javaVersionDisplay += " (" + javaVendor + ")";
		JLabel javaVersionDisplayLabel = new JLabel(javaVersionDisplay);
		javaVersionDisplayLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
		javaVersionDisplayLabel.setPreferredSize(new Dimension(DISPLAY_FIELD_WIDTH, 25));
		javaVersionDisplayLabel.setForeground(new Color(52, 58, 64));
		javaVersionDisplayLabel.setHorizontalAlignment(SwingConstants.LEFT);
		javaVersionDisplayLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
				BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		javaVersionDisplayLabel.setOpaque(true);
		javaVersionDisplayLabel.setBackground(new Color(248, 249, 250));
		infoGbc.gridx = 0; infoContent.add(javaVersionLabel, infoGbc);
		infoGbc.gridx = 1; infoGbc.gridwidth = 3; infoContent.add(javaVersionDisplayLabel, infoGbc);
		infoGbc.gridwidth = 1;

		infoGbc.gridy++;
		JLabel javaHomeLabel = new JLabel("Java Home:");
		javaHomeLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		javaHomeLabel.setForeground(new Color(73, 80, 87));
		String javaHome = JavaInfoUtil.getJavaHome();
		// A null or whitespace-only Java home falls back to "Unbekannt".
		String javaHomeDisplay = javaHome != null && !javaHome.trim().isEmpty() ? javaHome : "Unbekannt";
		JLabel javaHomeDisplayLabel = new JLabel(javaHomeDisplay);
		javaHomeDisplayLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
		javaHomeDisplayLabel.setPreferredSize(new Dimension(DISPLAY_FIELD_WIDTH, 25));
		javaHomeDisplayLabel.setForeground(new Color(52, 58, 64));
		javaHomeDisplayLabel.setHorizontalAlignment(SwingConstants.LEFT);
		javaHomeDisplayLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
				BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		javaHomeDisplayLabel.setOpaque(true);
		javaHomeDisplayLabel.setBackground(new Color(248, 249, 250));
		infoGbc.gridx = 0; infoContent.add(javaHomeLabel, infoGbc);
		infoGbc.gridx = 1; infoGbc.gridwidth = 3; infoContent.add(javaHomeDisplayLabel, infoGbc);
		infoGbc.gridwidth = 1;

		infoGbc.gridy++;
		infoGbc.gridx = 0; infoGbc.gridwidth = 4; infoContent.add(Box.createVerticalStrut(10), infoGbc);
		infoGbc.gridwidth = 1;
		infoGbc.gridy++;

		infoGbc.gridy++;
		JLabel dbTypeLabel = new JLabel("Datenbanktyp:");
		dbTypeLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		dbTypeLabel.setForeground(new Color(73, 80, 87));
		// The database type text is formatted by ConfigCriticalFormSupport; this page only
		// displays it.
		JLabel dbTypeDisplayLabel = new JLabel(ConfigCriticalFormSupport.formatDatabaseOverviewTypeText());
		dbTypeDisplayLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
		dbTypeDisplayLabel.setPreferredSize(new Dimension(DISPLAY_FIELD_WIDTH, 25));
		dbTypeDisplayLabel.setForeground(new Color(52, 58, 64));
		dbTypeDisplayLabel.setHorizontalAlignment(SwingConstants.LEFT);
		dbTypeDisplayLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
				BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		dbTypeDisplayLabel.setOpaque(true);
		dbTypeDisplayLabel.setBackground(new Color(248, 249, 250));
		infoGbc.gridx = 0; infoContent.add(dbTypeLabel, infoGbc);
		infoGbc.gridx = 1; infoGbc.gridwidth = 3; infoContent.add(dbTypeDisplayLabel, infoGbc);
		infoGbc.gridwidth = 1;

		// The operating-mode row appears only for non-server databases. The shared-database flag
		// selects both the text and the color.
		if (!Config.isServerDatabase()) {
			infoGbc.gridy++;
			JLabel dbStatusLabel = new JLabel("Betriebsmodus:");
			dbStatusLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
			dbStatusLabel.setForeground(new Color(73, 80, 87));
			boolean sharedDbEnabled = Config.isSharedDatabaseEnabled();
			String dbStatusText = sharedDbEnabled ? "Mehrplatz (Netzwerk)" : "Einzelplatz (lokal)";
			Color dbStatusColor = sharedDbEnabled ? new Color(0, 128, 0) : new Color(73, 80, 87);
			JLabel dbStatusDisplayLabel = new JLabel(dbStatusText);
			dbStatusDisplayLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
			dbStatusDisplayLabel.setPreferredSize(new Dimension(DISPLAY_FIELD_WIDTH, 25));
			dbStatusDisplayLabel.setForeground(dbStatusColor);
			dbStatusDisplayLabel.setHorizontalAlignment(SwingConstants.LEFT);
			dbStatusDisplayLabel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
					BorderFactory.createEmptyBorder(2, 5, 2, 5)));
			dbStatusDisplayLabel.setOpaque(true);
			dbStatusDisplayLabel.setBackground(new Color(248, 249, 250));
			infoGbc.gridx = 0; infoContent.add(dbStatusLabel, infoGbc);
			infoGbc.gridx = 1; infoGbc.gridwidth = 3; infoContent.add(dbStatusDisplayLabel, infoGbc);
			infoGbc.gridwidth = 1;
		}

		infoGbc.gridy++;
		// The caption switches between "target" and "path", using the same isServerDatabase check
		// as the value below. The two assume the setting does not change while the box is built.
		JLabel dbPathLabel = new JLabel(Config.isServerDatabase() ? "Datenbankziel:" : "Datenbankpfad:");
		dbPathLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		dbPathLabel.setForeground(new Color(73, 80, 87));
		// Precedence for the value: a server database always shows host:port/name and ignores the
		// path manager. Otherwise the current path is used, then Config.getDatabasePath, and
		// finally "Nicht gesetzt". For example, host "db", port 5432 and name "app" show
		// "db:5432/app".
		String dbPath = DatabasePathManager.getCurrentDatabasePath();
		if (Config.isServerDatabase()) {
			dbPath = Config.getDatabaseHost() + ":" + Config.getDatabasePort() + "/" + Config.getDatabaseName();
		} else if (dbPath == null || dbPath.trim().isEmpty()) {
			dbPath = Config.getDatabasePath();
		}
		if (dbPath == null || dbPath.trim().isEmpty()) dbPath = "Nicht gesetzt";
		// Text longer than 60 characters keeps its last 57 characters behind "...", so the display
		// is exactly 60 characters long. For example, a 75-character path shows "..." followed by
		// characters 18 to 74.
		String dbPathDisplay = dbPath.length() > 60 ? "..." + dbPath.substring(dbPath.length() - 57) : dbPath;
		JLabel dbPathDisplayLabel = new JLabel(dbPathDisplay);
		dbPathDisplayLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
		dbPathDisplayLabel.setPreferredSize(new Dimension(DISPLAY_FIELD_WIDTH, 25));
		dbPathDisplayLabel.setForeground(new Color(52, 58, 64));
		dbPathDisplayLabel.setHorizontalAlignment(SwingConstants.LEFT);
		dbPathDisplayLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
				BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		dbPathDisplayLabel.setOpaque(true);
		dbPathDisplayLabel.setBackground(new Color(248, 249, 250));
		// The full value goes into the tooltip only when it was truncated.
		if (dbPath.length() > 60) dbPathDisplayLabel.setToolTipText(dbPath);
		infoGbc.gridx = 0; infoContent.add(dbPathLabel, infoGbc);
		infoGbc.gridx = 1; infoGbc.gridwidth = 3; infoContent.add(dbPathDisplayLabel, infoGbc);
		infoGbc.gridwidth = 1;

		// The H2 status row exists only in shared, non-server mode. It is added showing "Laden..."
		// so the page can appear before the status is known.
		if (!Config.isServerDatabase() && Config.isSharedDatabaseEnabled()) {
			infoGbc.gridy++;
			JLabel h2ServerLabel = new JLabel("H2-Server Status:");
			h2ServerLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
			h2ServerLabel.setForeground(new Color(73, 80, 87));
			JLabel h2ServerDisplayLabel = new JLabel("Laden...");
			h2ServerDisplayLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
			h2ServerDisplayLabel.setPreferredSize(new Dimension(DISPLAY_FIELD_WIDTH, 25));
			h2ServerDisplayLabel.setForeground(new Color(100, 100, 100));
			h2ServerDisplayLabel.setHorizontalAlignment(SwingConstants.LEFT);
			h2ServerDisplayLabel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
					BorderFactory.createEmptyBorder(2, 5, 2, 5)));
			h2ServerDisplayLabel.setOpaque(true);
			h2ServerDisplayLabel.setBackground(new Color(248, 249, 250));
			infoGbc.gridx = 0; infoContent.add(h2ServerLabel, infoGbc);
			infoGbc.gridx = 1; infoGbc.gridwidth = 3; infoContent.add(h2ServerDisplayLabel, infoGbc);
			infoGbc.gridwidth = 1;
			// isH2ServerRunning runs off the event thread in doInBackground, and done runs on the
			// event thread, so the label is updated there. get rethrows a failure or interruption,
			// and a null result fails when unboxed; each of these is caught and shown as "Fehler".
			new SwingWorker<Boolean, Void>() {
				@Override protected Boolean doInBackground() { return DBManager.isH2ServerRunning(); }
				@Override protected void done() {
					try {
						boolean running = get();
						h2ServerDisplayLabel.setText(running ? "Läuft" : "Gestoppt");
						h2ServerDisplayLabel.setForeground(running ? new Color(0, 128, 0) : Color.RED);
					} catch (Exception e) {
						h2ServerDisplayLabel.setText("Fehler");
						h2ServerDisplayLabel.setForeground(Color.RED);
					}
				}
			}.execute();
		}

		infoGbc.gridy++;
		JLabel osLabel = new JLabel("Betriebssystem:");
		osLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		osLabel.setForeground(new Color(73, 80, 87));
		String osName = System.getProperty("os.name");
		String osVersion = System.getProperty("os.version");
		String osArch = System.getProperty("os.arch");
		// Missing parts are dropped, and a missing name becomes "Unbekannt". For example, "Linux",
		// "6.1" and "amd64" give "Linux 6.1 (amd64)".
		String osDisplay = (osName != null ? osName : "Unbekannt") + (osVersion != null ? " " + osVersion : "") + (osArch != null ? " (" + osArch + ")" : "");
		JLabel osDisplayLabel = new JLabel(osDisplay);
		osDisplayLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
		osDisplayLabel.setPreferredSize(new Dimension(DISPLAY_FIELD_WIDTH, 25));
		osDisplayLabel.setForeground(new Color(52, 58, 64));
		osDisplayLabel.setHorizontalAlignment(SwingConstants.LEFT);
		osDisplayLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
				BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		osDisplayLabel.setOpaque(true);
		osDisplayLabel.setBackground(new Color(248, 249, 250));
		infoGbc.gridx = 0; infoContent.add(osLabel, infoGbc);
		infoGbc.gridx = 1; infoGbc.gridwidth = 3; infoContent.add(osDisplayLabel, infoGbc);
		infoGbc.gridwidth = 1;

		infoGbc.gridy++;
		infoGbc.gridx = 0; infoGbc.gridwidth = 4; infoContent.add(Box.createVerticalStrut(10), infoGbc);
		infoGbc.gridwidth = 1;
		// Speicher-Info
		infoGbc.gridy++;
		// Memory is a one-time snapshot taken when the page is built and is not refreshed.
		// totalMemory is the heap the JVM currently holds, and freeMemory is the unused part of
		// that heap.
		Runtime runtime = Runtime.getRuntime();
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		infoGbc.gridy++;
		JLabel totalMemoryLabel = new JLabel("Total Java Memory:");
		totalMemoryLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		totalMemoryLabel.setForeground(new Color(73, 80, 87));
		// Bytes are divided by 1024 and printed with three decimals in the default locale. For
		// example, 268435456 bytes gives "262144.000 kB", or "262144,000 kB" under a German
		// locale.
		String totalMemoryText = String.format("%.3f kB", totalMemory / 1024.0);
		JLabel totalMemoryDisplayLabel = new JLabel(totalMemoryText);
		totalMemoryDisplayLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
		totalMemoryDisplayLabel.setPreferredSize(new Dimension(DISPLAY_FIELD_WIDTH, 25));
		totalMemoryDisplayLabel.setForeground(new Color(52, 58, 64));
		totalMemoryDisplayLabel.setHorizontalAlignment(SwingConstants.LEFT);
		totalMemoryDisplayLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
				BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		totalMemoryDisplayLabel.setOpaque(true);
		totalMemoryDisplayLabel.setBackground(new Color(248, 249, 250));
		infoGbc.gridx = 0; infoContent.add(totalMemoryLabel, infoGbc);
		infoGbc.gridx = 1; infoGbc.gridwidth = 3; infoContent.add(totalMemoryDisplayLabel, infoGbc);
		infoGbc.gridwidth = 1;
		infoGbc.gridy++;
		JLabel freeMemoryLabel = new JLabel("Free Java Memory:");
		freeMemoryLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		freeMemoryLabel.setForeground(new Color(73, 80, 87));
		String freeMemoryText = String.format("%.3f kB", freeMemory / 1024.0);
		JLabel freeMemoryDisplayLabel = new JLabel(freeMemoryText);
		freeMemoryDisplayLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
		freeMemoryDisplayLabel.setPreferredSize(new Dimension(DISPLAY_FIELD_WIDTH, 25));
		freeMemoryDisplayLabel.setForeground(new Color(52, 58, 64));
		freeMemoryDisplayLabel.setHorizontalAlignment(SwingConstants.LEFT);
		freeMemoryDisplayLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
				BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		freeMemoryDisplayLabel.setOpaque(true);
		freeMemoryDisplayLabel.setBackground(new Color(248, 249, 250));
		infoGbc.gridx = 0; infoContent.add(freeMemoryLabel, infoGbc);
		infoGbc.gridx = 1; infoGbc.gridwidth = 3; infoContent.add(freeMemoryDisplayLabel, infoGbc);
		infoGbc.gridwidth = 1;

		infoBox.add(infoContent, BorderLayout.CENTER);

		// The whole box spans the four outer columns. gridwidth is then restored to 1 and gridy is
		// left for the caller to advance.
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(infoBox, gbc);
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
	}

	/**
	 * Opens a modal dialog owned by the host's parent frame. setVisible(true) at the end blocks
	 * until the dialog is disposed. The save handler validates the input, asks for confirmation,
	 * saves, and reflects the outcome in the two labels passed in.
	 */
	private static void showVersionEditPopup(ConfigCriticalHost host, JLabel versionDisplayLabel, JLabel versionStatusLabel) {
		JDialog versionDialog = new JDialog(host.getParentFrame(), "Versionsnummer ändern", true);
		versionDialog.setLayout(new BorderLayout(10, 10));
		versionDialog.setLocationRelativeTo(host.getParentFrame());
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 24, 16, 24));
		JLabel titleLabel = new JLabel("Versionsnummer bearbeiten");
		titleLabel.setFont(Config.getAppFontH4());
		titleLabel.setForeground(Config.getAppTextColor());
		titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		mainPanel.add(titleLabel);
		mainPanel.add(Box.createVerticalStrut(20));
		JPanel currentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		currentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		currentPanel.setOpaque(false);
		JLabel currentVersionLabel = new JLabel("Aktuelle Version: ");
		currentVersionLabel.setFont(Config.getAppTextFont());
		currentVersionLabel.setForeground(Config.getAppLabelDisabledColor());
		JLabel currentVersionValue = new JLabel(Config.getVersion());
		currentVersionValue.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
		currentVersionValue.setForeground(Config.getAppTextColor());
		currentPanel.add(currentVersionLabel);
		currentPanel.add(currentVersionValue);
		mainPanel.add(currentPanel);
		mainPanel.add(Box.createVerticalStrut(16));
		JLabel newVersionLabel = new JLabel("Neue Version:");
		newVersionLabel.setFont(Config.getAppTextFont());
		newVersionLabel.setForeground(Config.getAppTextColor());
		newVersionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		mainPanel.add(newVersionLabel);
		mainPanel.add(Box.createVerticalStrut(6));
		JTextField newVersionField = new JTextField(20);
		// The maximum height of 32 stops BoxLayout from stretching the field vertically, while the
		// unbounded width lets it fill the dialog.
		newVersionField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
		newVersionField.setFont(Config.getAppTextFont());
		newVersionField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
				BorderFactory.createEmptyBorder(6, 10, 6, 10)));
		newVersionField.setAlignmentX(Component.LEFT_ALIGNMENT);
		mainPanel.add(newVersionField);
		mainPanel.add(Box.createVerticalStrut(20));
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
		buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		buttonPanel.setOpaque(false);
		JButton cancelButton = UIUtils.createCancelButton("Abbrechen", 150);
		// Cancel only disposes the dialog; Config and the labels stay untouched.
		cancelButton.addActionListener(e -> versionDialog.dispose());
		JButton saveButton = UIUtils.createSaveButton(150);
		// Checks run in a fixed order: empty input, then unchanged input, then confirmation; each
		// early return keeps the dialog open. Comparison uses the trimmed text, so " 1.2 " counts
		// as identical to "1.2".
		saveButton.addActionListener(e -> {
			String newVersion = newVersionField.getText().trim();
			if (newVersion.isEmpty()) {
				UIUtils.showMessageDialog(versionDialog, "Bitte geben Sie eine gültige Versionsnummer ein.",
						"Ungültige Eingabe", JOptionPane.WARNING_MESSAGE);
				newVersionField.requestFocus();
				return;
			}
			if (newVersion.equals(Config.getVersion())) {
				UIUtils.showMessageDialog(versionDialog, "Die neue Versionsnummer ist identisch mit der aktuellen Version.",
						"Keine Änderung", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			int confirm = UIUtils.showConfirmDialog(versionDialog,
					"Möchten Sie die Versionsnummer von '" + Config.getVersion() + "' auf '" + newVersion + "' ändern?",
					"Versionsnummer ändern", JOptionPane.YES_NO_OPTION);
			if (confirm != JOptionPane.YES_OPTION) return;
			try {
				// The new value is stored under app.version and then persisted. saveProperties
				// returning false and an exception both lead to the "Fehler" status.
				Config.setValue("app.version", newVersion);
				boolean success = Config.saveProperties();
				// On success, the info box label shows the new version right away. The message
				// states that the change takes effect on the next start. The dialog is disposed
				// only after the user closes the success message.
				if (success) {
					versionDisplayLabel.setText(newVersion);
					versionStatusLabel.setText("Gespeichert");
					versionStatusLabel.setForeground(new Color(0, 128, 0));
					UIUtils.showMessageDialog(versionDialog,
							"Versionsnummer erfolgreich geändert!\n\nNeue Version: " + newVersion + "\n\nDie Änderung wird beim nächsten Start wirksam.",
							"Erfolg", JOptionPane.INFORMATION_MESSAGE);
					versionDialog.dispose();
					// The Swing Timer fires once, on the event thread, after 3000 ms. It clears
					// the "Gespeichert" status back to the blank placeholder.
					Timer timer = new Timer(3000, evt -> {
						versionStatusLabel.setText(" ");
						versionStatusLabel.setForeground(Color.BLACK);
					});
					timer.setRepeats(false);
					timer.start();
				} else {
					// Both failure paths leave the dialog open, so the user can correct the input
					// and retry.
					versionStatusLabel.setText("Fehler");
					versionStatusLabel.setForeground(Color.RED);
					UIUtils.showErrorDialog(versionDialog, "Fehler beim Speichern der Versionsnummer.", "Speicherfehler");
				}
			} catch (Exception ex) {
				versionStatusLabel.setText("Fehler");
				versionStatusLabel.setForeground(Color.RED);
				UIUtils.showErrorDialog(versionDialog, "Fehler beim Speichern: " + ex.getMessage(), "Fehler");
			}
		});
		buttonPanel.add(cancelButton);
		buttonPanel.add(saveButton);
		mainPanel.add(buttonPanel);
		versionDialog.add(mainPanel);
		// pack computes the natural size, and the width is then raised to at least 420. For
		// example, a preferred size of 380x250 becomes 420x250. Using that size as the minimum
		// stops the user from shrinking the dialog below it.
		versionDialog.pack();
		Dimension pref = versionDialog.getPreferredSize();
		versionDialog.setSize(Math.max(420, pref.width), pref.height);
		versionDialog.setMinimumSize(versionDialog.getSize());
		// Focus is requested through invokeLater because setVisible(true) blocks for a modal
		// dialog. The queued task runs once the dialog is shown, so the cursor starts in the input
		// field.
		SwingUtilities.invokeLater(() -> {
			newVersionField.requestFocus();
			newVersionField.selectAll();
		});
		versionDialog.setVisible(true);
	}
}
