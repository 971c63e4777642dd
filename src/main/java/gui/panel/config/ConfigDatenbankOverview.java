/*
 * Builds the "Datenbank-Übersicht" box on a configuration panel and keeps it current. The box
 * shows rows for database type, path or server target and operating mode, an H2 server status row,
 * and a connection-statistics panel that is filled asynchronously. addDatabaseInfoBox creates the
 * components, keeps references to them in fields and starts a background load; the refresh button
 * starts the same load with forRefresh set to true. A SwingWorker reads the H2 server state and
 * the pool statistics off the event dispatch thread, and its done() rewrites the status label and
 * rebuilds the statistics panel on the EDT. The load-running flag stops loads from overlapping,
 * and the remembered pool kind picks the shape of the next loading placeholder.
 */
package gui.panel.config;

import core.Config;
import core.DBManager;
import core.DatabasePathManager;

import gui.dialog.DatabaseDiagnosticDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

final class ConfigDatenbankOverview {

	/**
	 * Shared logger; only the background load writes warnings to it when fetching statistics or
	 * finishing the load fails.
	 */
	private static final LogManager logger = LogManager.getInstance();

	/**
	 * Width for the wide path field; it is also reused as the CSS pixel width of the HikariCP hint
	 * text.
	 */
	private static final int DATABASE_INFO_VALUE_FIELD_WIDTH = 480;
	/**
	 * Width for the short value cells: type, mode, H2 status and every pool-statistic value.
	 */
	private static final int DATABASE_INFO_SHORT_VALUE_FIELD_WIDTH = 280;

	/**
	 * Classpath icon resources, loaded lazily by ensureDatabaseOverviewRefreshIconsLoaded and
	 * scaled to a square of DATABASE_OVERVIEW_ICON_PX.
	 */
	private static final String DATABASE_OVERVIEW_REFRESH_SVG = "/rsc/Icon/svg/refresh.svg";
	private static final String DATABASE_OVERVIEW_CHECK_SVG = "/rsc/Icon/svg/check.svg";
	private static final String DATABASE_OVERVIEW_ERR_SVG = "/rsc/Icon/svg/cross-circle.svg";
	private static final int DATABASE_OVERVIEW_ICON_PX = 18;

	/**
	 * Supplies the parent frame that the diagnosis dialog is opened on.
	 */
	private final ConfigCriticalHost host;

	/**
	 * Set in addDatabaseInfoBox; helpers that touch the button return early while it is still
	 * null.
	 */
	private JButton databaseOverviewRefreshButton;
	/**
	 * Refresh, success and error icons; every use checks for null and falls back to text or to no
	 * icon.
	 */
	private Icon databaseOverviewRefreshIcon;
	private Icon databaseOverviewRefreshOkIcon;
	private Icon databaseOverviewRefreshErrIcon;
	/**
	 * The label references below are assigned by addDatabaseInfoBox, and the refresh code skips
	 * any that are still null.
	 */
	private JLabel databaseOverviewDbTypeDisplayLabel;
	private JLabel databaseOverviewDbPathLabel;
	private JLabel databaseOverviewDbPathDisplayLabel;
	private JLabel databaseOverviewDbModeLabel;
	private JLabel databaseOverviewDbModeDisplayLabel;
	private JLabel databaseOverviewH2ServerLabel;
	private JLabel databaseOverviewH2StatusLabel;
	/**
	 * Container whose children are removed and rebuilt on every load, first as a placeholder and
	 * then as the real statistics.
	 */
	private JPanel databaseOverviewPoolStatsPanel;
	/**
	 * One-shot timer that restores the button after a successful refresh; it is non-null only
	 * while the check icon is showing.
	 */
	private Timer databaseOverviewRefreshFeedbackTimer;
	/**
	 * Guard against overlapping loads: set when a load starts and cleared in the worker's finally
	 * block. The field is volatile so that its writes are visible across threads.
	 */
	private volatile boolean databaseOverviewStatsLoadRunning;
	/** null = noch kein Poolstats-Abruf erfolgreich. */
	private Boolean databaseOverviewLastPoolWasHikari;

	/**
	 * Only stores the host; no components exist until addDatabaseInfoBox runs.
	 */
	ConfigDatenbankOverview(ConfigCriticalHost host) {
		this.host = host;
	}

	/**
	 * Only the refresh icon is tested, so all three icons are loaded together exactly once, and
	 * the other two are not loaded again on a later call.
	 */
	private void ensureDatabaseOverviewRefreshIconsLoaded() {
		if (databaseOverviewRefreshIcon != null) {
			return;
		}
		databaseOverviewRefreshIcon = SvgLoader.loadSvgIcon(DATABASE_OVERVIEW_REFRESH_SVG, DATABASE_OVERVIEW_ICON_PX, DATABASE_OVERVIEW_ICON_PX);
		databaseOverviewRefreshOkIcon = SvgLoader.loadSvgIcon(DATABASE_OVERVIEW_CHECK_SVG, DATABASE_OVERVIEW_ICON_PX, DATABASE_OVERVIEW_ICON_PX);
		databaseOverviewRefreshErrIcon = SvgLoader.loadSvgIcon(DATABASE_OVERVIEW_ERR_SVG, DATABASE_OVERVIEW_ICON_PX, DATABASE_OVERVIEW_ICON_PX);
	}

	/**
	 * Stops a pending restore so that an older success timer cannot reset the button after a newer
	 * refresh has changed its icon or text.
	 */
	private void cancelDatabaseOverviewRefreshFeedbackTimer() {
		if (databaseOverviewRefreshFeedbackTimer != null) {
			databaseOverviewRefreshFeedbackTimer.stop();
			databaseOverviewRefreshFeedbackTimer = null;
		}
	}

	/**
	 * Clears the icon and puts back the label text; the button's font is left as it is.
	 */
	private void restoreDatabaseOverviewRefreshButtonDefaultAppearance() {
		if (databaseOverviewRefreshButton == null) {
			return;
		}
		databaseOverviewRefreshButton.setIcon(null);
		databaseOverviewRefreshButton.setText("Aktualisieren");
	}

	/**
	 * Success shows the check icon for 3000 ms and then restores the button through the timer.
	 * Failure shows the error icon, blocks on a modal error dialog, and restores the button as
	 * soon as the dialog is closed.
	 */
	private void flashDatabaseOverviewRefreshFeedback(boolean success) {
		if (databaseOverviewRefreshButton == null) {
			return;
		}
		// Any earlier feedback timer is cancelled first, so two quick successful refreshes restore
		// the button only once, 3 s after the later one.
		cancelDatabaseOverviewRefreshFeedbackTimer();
		ensureDatabaseOverviewRefreshIconsLoaded();
		if (success) {
			if (databaseOverviewRefreshOkIcon != null) {
				databaseOverviewRefreshButton.setIcon(databaseOverviewRefreshOkIcon);
			}
			// The Swing timer callback runs on the EDT; it clears the field so that the cancel
			// helper sees no pending timer.
			databaseOverviewRefreshFeedbackTimer = new Timer(3000, ev -> {
				restoreDatabaseOverviewRefreshButtonDefaultAppearance();
				databaseOverviewRefreshFeedbackTimer = null;
			});
			// Without this the timer would restore the button every 3 s.
			databaseOverviewRefreshFeedbackTimer.setRepeats(false);
			databaseOverviewRefreshFeedbackTimer.start();
		} else {
			if (databaseOverviewRefreshErrIcon != null) {
				databaseOverviewRefreshButton.setIcon(databaseOverviewRefreshErrIcon);
			}
			// showMessageDialog is modal, so the error icon stays visible until the user dismisses
			// the dialog.
			JOptionPane.showMessageDialog(databaseOverviewRefreshButton, "Die Datenbank-Übersicht konnte nicht aktualisiert werden.", "Fehler", JOptionPane.ERROR_MESSAGE);
			restoreDatabaseOverviewRefreshButtonDefaultAppearance();
		}
	}

	/** Einheitliche Anzeige-Felder in der Datenbank-Übersicht (hellgrauer Hintergrund). */
	private JLabel createDatabaseOverviewValueLabel(String text, int width, int height) {
		JLabel label = new JLabel(text);
		label.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
		// A fixed preferred size keeps the value column the same width across rows in the
		// GridBagLayout.
		label.setPreferredSize(new Dimension(width, height));
		label.setForeground(Config.getAppTextColor());
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(200, 200, 200), 1), BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		label.setOpaque(true);
		label.setBackground(new Color(248, 249, 250));
		return label;
	}

	/**
	 * Switches wording between a server database and a local H2 file: server mode uses the target
	 * and workstation labels and hides both H2 rows. The mode rows are made visible in either
	 * case.
	 */
	private void applyDatabaseOverviewTypeDependentUi() {
		boolean serverDb = Config.isServerDatabase();
		String serverKind = Config.getServerDatabaseKindLabel();
		if (databaseOverviewDbTypeDisplayLabel != null) {
			databaseOverviewDbTypeDisplayLabel.setText(ConfigCriticalFormSupport.formatDatabaseOverviewTypeText());
			// The tooltip repeats the server kind label from Config, so a change of server type is
			// reflected on the next refresh.
			databaseOverviewDbTypeDisplayLabel.setToolTipText(serverDb ? "Zentraler " + serverKind + "-Server — mehrere PCs verbinden sich mit denselben Zugangsdaten."
						: "Lokale H2-Datenbankdatei auf diesem PC.");
		}
		if (databaseOverviewDbPathLabel != null) {
			databaseOverviewDbPathLabel.setText(serverDb ? "Datenbankziel:" : "Datenbankpfad:");
		}
		if (databaseOverviewDbModeLabel != null) {
			databaseOverviewDbModeLabel.setVisible(true);
			databaseOverviewDbModeLabel.setText(serverDb ? "Arbeitsplätze:" : "Betriebsmodus:");
		}
		if (databaseOverviewDbModeDisplayLabel != null) {
			databaseOverviewDbModeDisplayLabel.setVisible(true);
		}
		if (databaseOverviewH2ServerLabel != null) {
			databaseOverviewH2ServerLabel.setVisible(!serverDb);
		}
		if (databaseOverviewH2StatusLabel != null) {
			databaseOverviewH2StatusLabel.setVisible(!serverDb);
		}
	}

	/**
	 * Does nothing until addDatabaseInfoBox has created the display labels. The path is resolved
	 * in this order: for a server it is host:port/name; for a local database it is the current
	 * path from DatabasePathManager, then the configured path, and finally "Nicht gesetzt".
	 */
	private void refreshDatabaseOverviewStaticLabelsFromConfig() {
		if (databaseOverviewDbPathDisplayLabel == null || databaseOverviewDbModeDisplayLabel == null) {
			return;
		}
		applyDatabaseOverviewTypeDependentUi();
		String dbPath;
		if (Config.isServerDatabase()) {
			dbPath = Config.getDatabaseHost() + ":" + Config.getDatabasePort() + "/" + Config.getDatabaseName();
		} else {
			dbPath = DatabasePathManager.getCurrentDatabasePath();
			if (dbPath == null || dbPath.trim().isEmpty()) {
				dbPath = Config.getDatabasePath();
			}
			if (dbPath == null || dbPath.trim().isEmpty()) {
				dbPath = "Nicht gesetzt";
			}
		}
		// Text longer than 60 characters is cut to "..." plus its last 57 characters, exactly 60
		// in total. For example, a 75-character path shows characters 18 to 74 after the dots, so
		// the end of the path, with the file name, stays visible.
		String dbPathDisplay = dbPath.length() > 60 ? "..." + dbPath.substring(dbPath.length() - 57) : dbPath;
		databaseOverviewDbPathDisplayLabel.setText(dbPathDisplay);
		// The tooltip carries the full, untruncated path.
		databaseOverviewDbPathDisplayLabel.setToolTipText(dbPath.length() > 60 ? dbPath : dbPath);

		// A server database always shows green "Gemeinsame <kind>". A local database shows green
		// for multi-user mode and grey for single-user mode, and its tooltip is cleared so that
		// the server text does not remain after switching type.
		if (Config.isServerDatabase()) {
			String kind = Config.getServerDatabaseKindLabel();
			databaseOverviewDbModeDisplayLabel.setText("Gemeinsame " + kind);
			databaseOverviewDbModeDisplayLabel.setForeground(new Color(0, 128, 0));
			databaseOverviewDbModeDisplayLabel.setToolTipText("Mehrere Arbeitsplätze über dieselbe " + kind + "-Verbindung auf jedem PC — nicht über den H2-Betriebsmodus.");
		} else {
			boolean sharedDbEnabled = Config.isSharedDatabaseEnabled();
			String dbStatusText = sharedDbEnabled ? "Mehrplatz (Netzwerk)" : "Einzelplatz (lokal)";
			Color dbStatusColor = sharedDbEnabled ? new Color(0, 128, 0) : new Color(73, 80, 87);
			databaseOverviewDbModeDisplayLabel.setText(dbStatusText);
			databaseOverviewDbModeDisplayLabel.setForeground(dbStatusColor);
			databaseOverviewDbModeDisplayLabel.setToolTipText(null);
		}
	}

	/**
	 * Builds a loading layout that matches what buildPoolStatsContent will produce: italic grey
	 * "Aktualisiere…" cells in the same rows and widths, so the panel does not jump in size. When
	 * useHikariLayout is false, only the connection-mode row is built, like the direct-connection
	 * layout.
	 */
	private void buildPoolStatsPlaceholder(JPanel container, boolean useHikariLayout) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 0, 5, 15);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 0;
		String busy = "Aktualisiere…";
		Color busyFg = new Color(100, 100, 100);
		JLabel modeLabel = new JLabel("Verbindungsmodus:");
		modeLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		modeLabel.setForeground(new Color(73, 80, 87));
		JLabel modeValue = new JLabel(busy);
		modeValue.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12f));
		modeValue.setPreferredSize(new Dimension(DATABASE_INFO_SHORT_VALUE_FIELD_WIDTH, 25));
		modeValue.setForeground(busyFg);
		modeValue.setHorizontalAlignment(SwingConstants.LEFT);
		modeValue.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(200, 200, 200), 1), BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		modeValue.setOpaque(true);
		modeValue.setBackground(new Color(248, 249, 250));
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		container.add(modeLabel, gbc);
		gbc.gridx = 1;
		gbc.weightx = 0.0;
		container.add(modeValue, gbc);
		if (!useHikariLayout) {
			return;
		}
		// Each entry holds only a label, because every value cell shows the same busy text.
		String[][] statKeys = {{"Aktive Verbindungen"}, {"Idle Verbindungen"}, {"Gesamt Verbindungen"}, {"Wartende Threads"}};
		for (String[] entry : statKeys) {
			gbc.gridy++;
			gbc.gridx = 0;
			JLabel label = new JLabel(entry[0] + ":");
			label.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
			label.setForeground(new Color(73, 80, 87));
			JLabel valueLabel = new JLabel(busy);
			valueLabel.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12f));
			valueLabel.setPreferredSize(new Dimension(DATABASE_INFO_SHORT_VALUE_FIELD_WIDTH, 25));
			valueLabel.setForeground(busyFg);
			valueLabel.setHorizontalAlignment(SwingConstants.LEFT);
			valueLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(200, 200, 200), 1), BorderFactory.createEmptyBorder(2, 5, 2, 5)));
			valueLabel.setOpaque(true);
			valueLabel.setBackground(new Color(248, 249, 250));
			gbc.weightx = 0.0;
			container.add(label, gbc);
			gbc.gridx = 1;
			gbc.weightx = 0.0;
			container.add(valueLabel, gbc);
		}
		// The strut and the hint span both columns; gridwidth stays 2 for the hint as well.
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		container.add(Box.createVerticalStrut(10), gbc);
		gbc.gridy++;
		// Reads hikaricp.minimum_idle with a default of 2, the same as the real content, so the
		// hint text does not change when the data arrives.
		int minimumIdle = Config.getIntValue("hikaricp.minimum_idle", 2);
		JLabel explanationLabel = new JLabel("<html><div style='font-size: 10px; color: #666; width: "
			+ DATABASE_INFO_VALUE_FIELD_WIDTH + "px; text-align: left;'><b>Hinweis:</b> HikariCP hält mindestens "
			+ minimumIdle + " Verbindung(en) im Pool bereit, auch wenn sie nicht aktiv genutzt werden. Dies gewährleistet schnelle Antwortzeiten. Die Idle-Verbindungen werden automatisch verwaltet und sind normal.</div></html>");
		explanationLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 10f));
		explanationLabel.setForeground(new Color(100, 100, 100));
		gbc.weightx = 0.0;
		container.add(explanationLabel, gbc);
	}

	/** Wird nur im EDT ausgeführt — setzt Refresh-Button und „Aktualisieren“-Platzhalter. */
	private void prepareDatabaseOverviewRefreshUiOnEdt() {
		// Cancelling first stops a pending success timer from restoring "Aktualisieren" while the
		// reload is running.
		cancelDatabaseOverviewRefreshFeedbackTimer();
		ensureDatabaseOverviewRefreshIconsLoaded();
		if (databaseOverviewRefreshButton != null) {
			// The text is cleared so that only the refresh icon shows; if the icon is missing, the
			// ↻ character in the app text font stands in for it.
			databaseOverviewRefreshButton.setText("");
			if (databaseOverviewRefreshIcon != null) {
				databaseOverviewRefreshButton.setIcon(databaseOverviewRefreshIcon);
			} else {
				databaseOverviewRefreshButton.setText("↻");
				databaseOverviewRefreshButton.setFont(Config.getAppTextFont());
			}
		}
		// Re-reads Config so that the static rows reflect any settings changed since the box was
		// built.
		refreshDatabaseOverviewStaticLabelsFromConfig();
		// The H2 status is only touched for a local database, because the row is hidden for server
		// databases.
		if (databaseOverviewH2StatusLabel != null && !Config.isServerDatabase()) {
			databaseOverviewH2StatusLabel.setText("Aktualisiere…");
			databaseOverviewH2StatusLabel.setForeground(new Color(100, 100, 100));
		}
		if (databaseOverviewPoolStatsPanel != null) {
			// null (no successful fetch yet) and true both choose the four-row HikariCP
			// placeholder; only a remembered false chooses the short one.
			boolean useHikariPlaceholder = (databaseOverviewLastPoolWasHikari == null) || Boolean.TRUE.equals(databaseOverviewLastPoolWasHikari);
			databaseOverviewPoolStatsPanel.removeAll();
			buildPoolStatsPlaceholder(databaseOverviewPoolStatsPanel, useHikariPlaceholder);
			databaseOverviewPoolStatsPanel.revalidate();
			databaseOverviewPoolStatsPanel.repaint();
		}
	}

	/**
	 * Returns at once while a load is running, so repeated clicks are ignored. The initial load
	 * (forRefresh false) leaves the "Laden..." and "Verbindungsstatistiken werden geladen..."
	 * texts in place instead of preparing the refresh UI.
	 */
	private void startDatabaseOverviewStatsLoad(boolean forRefresh) {
		if (databaseOverviewStatsLoadRunning) {
			return;
		}
		databaseOverviewStatsLoadRunning = true;
		// Captured once, so that the finally block re-enables the button only if this load
		// disabled it.
		boolean toggleRefreshButton = forRefresh && (databaseOverviewRefreshButton != null);
		if (toggleRefreshButton) {
			databaseOverviewRefreshButton.setEnabled(false);
			prepareDatabaseOverviewRefreshUiOnEdt();
		}
		// doInBackground runs on a worker thread and done() runs on the EDT, so every component
		// change happens in done().
		new SwingWorker<Object[], Void>() {
			@Override
			protected Object[] doInBackground() {
				// This call is outside the try block, so an exception here fails the whole
				// background task and reaches done() through get().
				boolean h2Running = DBManager.isH2ServerRunning();
				Map<String, Object> stats = null;
				try {
					// A failure to fetch statistics is only logged; stats stays null, and the load
					// still counts as successful.
					stats = DBManager.getPoolStats();
				} catch (Exception e) {
					logger.logWarning("Fehler beim Abrufen der Verbindungsstatistiken: " + e.getMessage());
				}
				// The result is a pair: index 0 is the H2 running flag as a Boolean, and index 1
				// is the statistics map or null.
				return new Object[] { h2Running, stats };
			}

			@Override
			protected void done() {
				boolean refreshOk = true;
				try {
					// get() rethrows a background failure wrapped in ExecutionException, which
					// lands in the catch block below.
					Object[] result = get();
					boolean h2Running = (Boolean) result[0];
					@SuppressWarnings("unchecked")
					Map<String, Object> poolStats = (Map<String, Object>) result[1];
					// The path is resolved again, this time from the local sources only, to decide
					// whether an H2 server is needed.
					boolean sharedDbEnabled = Config.isSharedDatabaseEnabled();
					String dbPath = DatabasePathManager.getCurrentDatabasePath();
					if (dbPath == null || dbPath.trim().isEmpty()) {
						dbPath = Config.getDatabasePath();
					}
					if (dbPath == null || dbPath.trim().isEmpty()) {
						dbPath = "Nicht gesetzt";
					}
					if (databaseOverviewH2StatusLabel != null && !Config.isServerDatabase()) {
						// H2-Server wird benötigt bei Mehrplatz, UNC-Pfad oder OneDrive-Pfad
						boolean h2Needed = sharedDbEnabled
							|| (dbPath != null && (dbPath.startsWith("//") || dbPath.startsWith("\\\\")
								|| dbPath.toLowerCase().contains("onedrive")));
						// There are three states: running is green; stopped while needed is red;
						// stopped while not needed is grey. For example, with multi-user mode off,
						// a path beginning with two backslashes still counts as needed and shows
						// red when the server is stopped.
						if (h2Running) {
							databaseOverviewH2StatusLabel.setText("Läuft");
							databaseOverviewH2StatusLabel.setForeground(new Color(0, 128, 0));
						} else if (h2Needed) {
							databaseOverviewH2StatusLabel.setText("Gestoppt (wird benötigt)");
							databaseOverviewH2StatusLabel.setForeground(Color.RED);
						} else {
							databaseOverviewH2StatusLabel.setText("Gestoppt (nicht benötigt)");
							databaseOverviewH2StatusLabel.setForeground(new Color(100, 100, 100));
						}
					}
					// The pool kind is only remembered after a fetch that returned data; if the
					// map has no hikariCPMode key, false is stored. A null result keeps the
					// previous value.
					if (poolStats != null) {
						databaseOverviewLastPoolWasHikari = (Boolean) poolStats.getOrDefault("hikariCPMode", false);
					}
					if (databaseOverviewPoolStatsPanel != null) {
						databaseOverviewPoolStatsPanel.removeAll();
						// With null statistics the panel is left empty, and refreshOk stays true.
						if (poolStats != null) {
							buildPoolStatsContent(databaseOverviewPoolStatsPanel, poolStats);
						}
						databaseOverviewPoolStatsPanel.revalidate();
						databaseOverviewPoolStatsPanel.repaint();
					}
				} catch (Exception e) {
					// On failure the H2 row shows red "Fehler", the statistics panel is emptied
					// and a warning is logged; the refresh feedback then takes the error path.
					refreshOk = false;
					if (databaseOverviewH2StatusLabel != null && !Config.isServerDatabase()) {
						databaseOverviewH2StatusLabel.setText("Fehler");
						databaseOverviewH2StatusLabel.setForeground(Color.RED);
					}
					if (databaseOverviewPoolStatsPanel != null) {
						databaseOverviewPoolStatsPanel.removeAll();
						databaseOverviewPoolStatsPanel.revalidate();
						databaseOverviewPoolStatsPanel.repaint();
					}
					logger.logWarning("Datenbank-Übersicht: Laden fehlgeschlagen: " + e.getMessage());
				} finally {
					// Runs on every outcome: clears the guard so the next load can start,
					// re-enables the button and, for refresh loads only, shows the success or
					// error feedback.
					databaseOverviewStatsLoadRunning = false;
					if (toggleRefreshButton && databaseOverviewRefreshButton != null) {
						databaseOverviewRefreshButton.setEnabled(true);
					}
					if (forRefresh) {
						flashDatabaseOverviewRefreshFeedback(refreshOk);
					}
				}
			}
		}.execute();
	}

	/**
	 * Fügt die Datenbank-Übersicht hinzu (Box, Labels, Statistiken asynchron, Refresh-Verkabelung).
	 */
	void addDatabaseInfoBox(JPanel panel, GridBagConstraints gbc) {
		// Stops a feedback timer left from an earlier build, because the button field is about to
		// point to a new button.
		cancelDatabaseOverviewRefreshFeedbackTimer();
		JPanel infoBox = new JPanel(new BorderLayout());
		infoBox.setBackground(Config.getAppConfigContentBgColor());
		infoBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Config.getAppBorderColor(), 1), BorderFactory.createEmptyBorder(15, 15, 15, 15)));

		JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.setBackground(Config.getAppConfigContentBgColor());
		JLabel infoTitle = new JLabel("Datenbank-Übersicht");
		infoTitle.setFont(Config.getAppFontH4());
		infoTitle.setForeground(Config.getAppTextColor());
		titlePanel.add(infoTitle, BorderLayout.WEST);

		JButton refreshButton = UIUtils.createStandardAdminButton("Aktualisieren", 150);
		refreshButton.setFocusPainted(false);
		JButton diagnoseButton = UIUtils.createStandardAdminButton("Datenbankdiagnose", 150);
		diagnoseButton.setFocusPainted(false);
		diagnoseButton.setToolTipText("Verbindung testen, Diagnose ausführen und Datenbankberechtigungen reparieren");
		// Each click opens the diagnosis dialog on the host's parent frame.
		diagnoseButton.addActionListener(e -> DatabaseDiagnosticDialog.showDialog(host.getParentFrame()));
		JPanel titleButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		titleButtons.setBackground(Config.getAppConfigContentBgColor());
		titleButtons.add(diagnoseButton);
		titleButtons.add(refreshButton);
		titlePanel.add(titleButtons, BorderLayout.EAST);

		infoBox.add(titlePanel, BorderLayout.NORTH);

		JPanel infoContent = new JPanel(new GridBagLayout());
		infoContent.setBackground(Config.getAppConfigContentBgColor());
		GridBagConstraints infoGbc = new GridBagConstraints();
		infoGbc.insets = new Insets(5, 0, 5, 10);
		infoGbc.anchor = GridBagConstraints.WEST;
		infoGbc.fill = GridBagConstraints.HORIZONTAL;

		// True for any server database as reported by Config.isServerDatabase; it decides every
		// server-versus-local label built below.
		boolean mariaDbOverview = Config.isServerDatabase();
		String serverKind = Config.getServerDatabaseKindLabel();

		int overviewRow = 0;

		infoGbc.gridx = 0;
		infoGbc.gridy = overviewRow;
		JLabel dbTypeLabel = new JLabel("Datenbanktyp:");
		dbTypeLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		dbTypeLabel.setForeground(new Color(73, 80, 87));
		JLabel dbTypeDisplayLabel = createDatabaseOverviewValueLabel(ConfigCriticalFormSupport.formatDatabaseOverviewTypeText(), DATABASE_INFO_SHORT_VALUE_FIELD_WIDTH, 25);
		dbTypeDisplayLabel.setToolTipText(mariaDbOverview
				? "Zentraler " + serverKind + "-Server — mehrere PCs verbinden sich mit denselben Zugangsdaten."
				: "Lokale H2-Datenbankdatei auf diesem PC.");
		infoGbc.weightx = 0.0;
		infoContent.add(dbTypeLabel, infoGbc);
		infoGbc.gridx = 1;
		infoContent.add(dbTypeDisplayLabel, infoGbc);
		overviewRow++;

		infoGbc.gridy = overviewRow;
		infoGbc.gridx = 0;
		databaseOverviewDbPathLabel = new JLabel(mariaDbOverview ? "Datenbankziel:" : "Datenbankpfad:");
		databaseOverviewDbPathLabel.setFont(Config.getAppFontH5());
		databaseOverviewDbPathLabel.setForeground(Config.getAppTextColor());
		// For a server database, the DatabasePathManager value is replaced by host:port/name; the
		// "Nicht gesetzt" fallback applies to both modes.
		String dbPath = DatabasePathManager.getCurrentDatabasePath();
		if (mariaDbOverview) {
			dbPath = Config.getDatabaseHost() + ":" + Config.getDatabasePort() + "/" + Config.getDatabaseName();
		} else if (dbPath == null || dbPath.trim().isEmpty()) {
			dbPath = Config.getDatabasePath();
		}
		if (dbPath == null || dbPath.trim().isEmpty()) {
			dbPath = "Nicht gesetzt";
		}
		// Uses the same 60/57 truncation as refreshDatabaseOverviewStaticLabelsFromConfig, and the
		// tooltip below keeps the full text.
		String dbPathDisplay = dbPath.length() > 60 ? "..." + dbPath.substring(dbPath.length() - 57) : dbPath;
		databaseOverviewDbPathDisplayLabel = new JLabel(dbPathDisplay);
		databaseOverviewDbPathDisplayLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
		databaseOverviewDbPathDisplayLabel.setPreferredSize(new Dimension(DATABASE_INFO_VALUE_FIELD_WIDTH, 28));
		databaseOverviewDbPathDisplayLabel.setForeground(Config.getAppTextColor());
		databaseOverviewDbPathDisplayLabel.setHorizontalAlignment(SwingConstants.LEFT);
		databaseOverviewDbPathDisplayLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Config.getAppBorderColor(), 1), BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		databaseOverviewDbPathDisplayLabel.setOpaque(true);
		databaseOverviewDbPathDisplayLabel.setBackground(Config.getAppConfigContentBgColor());
		databaseOverviewDbPathDisplayLabel.setToolTipText(dbPath);
		infoGbc.weightx = 0.0;
		infoContent.add(databaseOverviewDbPathLabel, infoGbc);
		infoGbc.gridx = 1;
		infoContent.add(databaseOverviewDbPathDisplayLabel, infoGbc);
		overviewRow++;

		infoGbc.gridy = overviewRow;
		infoGbc.gridx = 0;
		databaseOverviewDbModeLabel = new JLabel(mariaDbOverview ? "Arbeitsplätze:" : "Betriebsmodus:");
		databaseOverviewDbModeLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		databaseOverviewDbModeLabel.setForeground(new Color(73, 80, 87));
		String dbStatusText;
		Color dbStatusColor;
		if (mariaDbOverview) {
			dbStatusText = "Gemeinsame " + serverKind;
			dbStatusColor = new Color(0, 128, 0);
		} else {
			boolean sharedDbEnabled = Config.isSharedDatabaseEnabled();
			dbStatusText = sharedDbEnabled ? "Mehrplatz (Netzwerk)" : "Einzelplatz (lokal)";
			dbStatusColor = sharedDbEnabled ? new Color(0, 128, 0) : new Color(73, 80, 87);
		}
		databaseOverviewDbModeDisplayLabel = createDatabaseOverviewValueLabel(dbStatusText, DATABASE_INFO_SHORT_VALUE_FIELD_WIDTH, 25);
		databaseOverviewDbModeDisplayLabel.setForeground(dbStatusColor);
		// Only the server mode gets a tooltip here; the local mode label is built without one.
		if (mariaDbOverview) {
			databaseOverviewDbModeDisplayLabel.setToolTipText("Mehrere Arbeitsplätze über dieselbe " + serverKind + "-Verbindung auf jedem PC — nicht über den H2-Betriebsmodus.");
		}
		infoGbc.weightx = 0.0;
		infoContent.add(databaseOverviewDbModeLabel, infoGbc);
		infoGbc.gridx = 1;
		infoContent.add(databaseOverviewDbModeDisplayLabel, infoGbc);
		overviewRow++;

		infoGbc.gridy = overviewRow;
		infoGbc.gridx = 0;
		databaseOverviewH2ServerLabel = new JLabel("H2-Server Status:");
		databaseOverviewH2ServerLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		databaseOverviewH2ServerLabel.setForeground(new Color(73, 80, 87));
		// Shows "Laden..." until the first background load's done() replaces it.
		databaseOverviewH2StatusLabel = new JLabel("Laden...");
		databaseOverviewH2StatusLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
		databaseOverviewH2StatusLabel.setPreferredSize(new Dimension(DATABASE_INFO_SHORT_VALUE_FIELD_WIDTH, 25));
		databaseOverviewH2StatusLabel.setForeground(new Color(100, 100, 100));
		databaseOverviewH2StatusLabel.setHorizontalAlignment(SwingConstants.LEFT);
		databaseOverviewH2StatusLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(200, 200, 200), 1), BorderFactory.createEmptyBorder(2, 5, 2, 5)));
		databaseOverviewH2StatusLabel.setOpaque(true);
		databaseOverviewH2StatusLabel.setBackground(new Color(248, 249, 250));
		infoGbc.weightx = 0.0;
		infoContent.add(databaseOverviewH2ServerLabel, infoGbc);
		infoGbc.gridx = 1;
		infoContent.add(databaseOverviewH2StatusLabel, infoGbc);
		// The H2 rows are still added to the grid in server mode, only hidden, so
		// applyDatabaseOverviewTypeDependentUi can show them again after a type change.
		databaseOverviewH2ServerLabel.setVisible(!mariaDbOverview);
		databaseOverviewH2StatusLabel.setVisible(!mariaDbOverview);
		infoGbc.gridy++;

		infoGbc.gridx = 0;
		infoGbc.gridwidth = 2;
		infoContent.add(Box.createVerticalStrut(10), infoGbc);
		infoGbc.gridwidth = 1;

		// gridy is incremented twice before the pool panel is added, so the panel sits two rows
		// below the strut; the row between has no components and takes no height.
		infoGbc.gridy++;
		JPanel poolStatsPanel = new JPanel(new GridBagLayout());
		poolStatsPanel.setOpaque(false);
		JLabel poolStatsLoadingLabel = new JLabel("Verbindungsstatistiken werden geladen...");
		poolStatsLoadingLabel.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 11f));
		poolStatsLoadingLabel.setForeground(new Color(100, 100, 100));
		poolStatsPanel.add(poolStatsLoadingLabel);
		infoGbc.gridy++;
		infoGbc.gridx = 0;
		infoGbc.gridwidth = 2;
		infoGbc.weightx = 0.0;
		// fill NONE keeps the statistics panel at its preferred size; the previous values are
		// restored right after it is added.
		infoGbc.fill = GridBagConstraints.NONE;
		infoContent.add(poolStatsPanel, infoGbc);
		infoGbc.gridwidth = 1;
		infoGbc.fill = GridBagConstraints.HORIZONTAL;

		// The fields are bound before the load starts, so that done() and the placeholder code
		// find the new components.
		databaseOverviewRefreshButton = refreshButton;
		databaseOverviewDbTypeDisplayLabel = dbTypeDisplayLabel;
		databaseOverviewPoolStatsPanel = poolStatsPanel;
		refreshButton.setToolTipText("Datenbank-Übersicht aktualisieren");
		// The initial load runs without refresh feedback and leaves the button enabled.
		startDatabaseOverviewStatsLoad(false);

		infoBox.add(infoContent, BorderLayout.CENTER);

		// Clicks start a refresh load; one that arrives while a load is running is dropped by the
		// running flag.
		refreshButton.addActionListener(e -> startDatabaseOverviewStatsLoad(true));

		// The box spans four columns of the caller's grid at the caller's current gridy.
		// Afterwards gridwidth, fill and anchor are set to 1, HORIZONTAL and NORTHWEST, rather
		// than back to their earlier values.
		gbc.gridx = 0;
		gbc.gridwidth = 4;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.anchor = GridBagConstraints.LINE_START;
		panel.add(infoBox, gbc);
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
	}

	/**
	 * Chooses between two layouts using the hikariCPMode entry, where a missing key means false.
	 * The HikariCP layout shows four counters and a hint; the other layout shows only an orange
	 * "Direkte Verbindung (Fallback)" row.
	 */
	private void buildPoolStatsContent(JPanel container, Map<String, Object> poolStats) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 0, 5, 15);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 0;
		
		boolean hikariCPMode = (Boolean) poolStats.getOrDefault("hikariCPMode", false);
		
		if (hikariCPMode) {
			gbc.gridx = 0;
			JLabel connectionModeLabel = new JLabel("Verbindungsmodus:");
			connectionModeLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
			connectionModeLabel.setForeground(new Color(73, 80, 87));
			JLabel connectionModeDisplayLabel = new JLabel("HikariCP Connection Pool");
			connectionModeDisplayLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
			connectionModeDisplayLabel.setPreferredSize(new Dimension(DATABASE_INFO_SHORT_VALUE_FIELD_WIDTH, 25));
			connectionModeDisplayLabel.setForeground(new Color(0, 128, 0));
			connectionModeDisplayLabel.setHorizontalAlignment(SwingConstants.LEFT);
			connectionModeDisplayLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(200, 200, 200), 1), BorderFactory.createEmptyBorder(2, 5, 2, 5)));
			connectionModeDisplayLabel.setOpaque(true);
			connectionModeDisplayLabel.setBackground(new Color(248, 249, 250));
			gbc.weightx = 0.0;
			container.add(connectionModeLabel, gbc);
			gbc.gridx = 1;
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			container.add(connectionModeDisplayLabel, gbc);
			gbc.gridwidth = 1;
			
			// Each counter is read as a Number and shown as its int value, so any numeric type
			// works and a missing key shows 0.
			String[][] statEntries = {
				{"Aktive Verbindungen", String.valueOf(((Number) poolStats.getOrDefault("activeConnections", 0)).intValue())},
				{"Idle Verbindungen", String.valueOf(((Number) poolStats.getOrDefault("idleConnections", 0)).intValue())},
				{"Gesamt Verbindungen", String.valueOf(((Number) poolStats.getOrDefault("totalConnections", 0)).intValue())},
				{"Wartende Threads", String.valueOf(((Number) poolStats.getOrDefault("threadsAwaitingConnection", 0)).intValue())}
			};
			
			for (String[] entry : statEntries) {
				gbc.gridy++;
				gbc.gridx = 0;
				JLabel label = new JLabel(entry[0] + ":");
				label.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
				label.setForeground(new Color(73, 80, 87));
				JLabel valueLabel = new JLabel(entry[1]);
				valueLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
				valueLabel.setPreferredSize(new Dimension(DATABASE_INFO_SHORT_VALUE_FIELD_WIDTH, 25));
				// Compares the text form, so a waiting-thread count of anything but 0 is shown in
				// orange; all other counters use dark grey.
				boolean isWaiting = "Wartende Threads".equals(entry[0]) && !"0".equals(entry[1]);
				valueLabel.setForeground(isWaiting ? Color.ORANGE : new Color(52, 58, 64));
				valueLabel.setHorizontalAlignment(SwingConstants.LEFT);
				valueLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(200, 200, 200), 1), BorderFactory.createEmptyBorder(2, 5, 2, 5)));
				valueLabel.setOpaque(true);
				valueLabel.setBackground(new Color(248, 249, 250));
				gbc.weightx = 0.0;
				container.add(label, gbc);
				gbc.gridx = 1;
				gbc.gridwidth = 1;
				gbc.weightx = 0.0;
				container.add(valueLabel, gbc);
				gbc.gridwidth = 1;
			}
			
			gbc.gridy++;
			gbc.gridx = 0;
			gbc.gridwidth = 2;
			container.add(Box.createVerticalStrut(10), gbc);
			
			gbc.gridy++;
			// The hint reads the same minimum-idle setting and default of 2 as the placeholder.
			int minimumIdle = Config.getIntValue("hikaricp.minimum_idle", 2);
			JLabel explanationLabel = new JLabel("<html><div style='font-size: 10px; color: #666; width: " + DATABASE_INFO_VALUE_FIELD_WIDTH + "px; text-align: left;'><b>Hinweis:</b> HikariCP hält mindestens " + minimumIdle + " Verbindung(en) im Pool bereit, auch wenn sie nicht aktiv genutzt werden. Dies gewährleistet schnelle Antwortzeiten. Die Idle-Verbindungen werden automatisch verwaltet und sind normal.</div></html>");
			explanationLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 10f));
			explanationLabel.setForeground(new Color(100, 100, 100));
			gbc.weightx = 0.0;
			container.add(explanationLabel, gbc);
			
		} else {
			// The direct-connection layout is one row whose value is orange, with no counters and
			// no hint.
			gbc.gridx = 0;
			JLabel connectionModeLabel = new JLabel("Verbindungsmodus:");
			connectionModeLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
			connectionModeLabel.setForeground(new Color(73, 80, 87));
			JLabel connectionModeDisplayLabel = new JLabel("Direkte Verbindung (Fallback)");
			connectionModeDisplayLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
			connectionModeDisplayLabel.setPreferredSize(new Dimension(DATABASE_INFO_SHORT_VALUE_FIELD_WIDTH, 25));
			connectionModeDisplayLabel.setForeground(Color.ORANGE);
			connectionModeDisplayLabel.setHorizontalAlignment(SwingConstants.LEFT);
			connectionModeDisplayLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(200, 200, 200), 1), BorderFactory.createEmptyBorder(2, 5, 2, 5)));
			connectionModeDisplayLabel.setOpaque(true);
			connectionModeDisplayLabel.setBackground(new Color(248, 249, 250));
			gbc.weightx = 0.0;
			container.add(connectionModeLabel, gbc);
			gbc.gridx = 1;
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			container.add(connectionModeDisplayLabel, gbc);
		}
	}
}
