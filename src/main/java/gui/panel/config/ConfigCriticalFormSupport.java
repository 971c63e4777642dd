/*
 * Builds the rows of a critical-settings form on a GridBag panel. Each row has a label, an input,
 * a save button and a status label. A click on the save button confirms the change, writes the key
 * into Config, persists it and reports the result on that row's status label. Boolean keys appear
 * as a Ja/Nein combo through the configToDisplay/displayToConfig pair, and addConfigEntry picks a
 * Mehrplatz/Einzelplatz combo, a password field or a text field from the value and key. A
 * successful save of certain keys triggers follow-up work: a log level refresh, an SSL cache
 * reset, a database path update with a restart offer, or a background catalog test. The large
 * dialog helpers grow option panes to a minimum size and centre them on the parent's window.
 */
package gui.panel.config;

import core.Config;
import core.ConnectionManager;
import core.DBPathHelper;
import core.DatabasePathManager;
import core.ModuleCatalogClient;
import core.ShutdownManager;
import core.db.DataSourceFactory;

import gui.panel.ConfigEditorLayoutSupport;
import gui.panel.ConfigFormRowBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import util.ConfigGUIUtils;
import util.LogManager;
import util.PasswordFieldWithToggle;
import util.UIUtils;

/** Static form helpers for critical config UI (booleans, text/password fields, dialogs). */
final class ConfigCriticalFormSupport {

	private ConfigCriticalFormSupport() {
	}

	/**
	 * Passes the fixed values 12 and 24 to ConfigEditorLayoutSupport so every row built here
	 * shares them; it has to run before each addRow call.
	 */
	static void applyConfigRowLayout(GridBagConstraints gbc) {
		ConfigEditorLayoutSupport.applyConfigRowLayout(gbc, 12, 24);
	}

	/**
	 * Maps a stored config string to the text shown in the form. For "boolean", "true" in any case
	 * becomes "Ja" and anything else, e.g. "yes" or "1", becomes "Nein". Other types pass through
	 * unchanged, and null becomes "".
	 */
	static String configToDisplay(String configValue, String type) {
		if (configValue == null) {
			return "";
		}
		switch (type) {
		case "boolean":
			return "true".equalsIgnoreCase(configValue) ? "Ja" : "Nein";
		default:
			return configValue;
		}
	}

	/**
	 * Inverse of configToDisplay: for "boolean" only an exact "Ja" maps to "true", so "ja" and
	 * "Nein" both give "false". A null input gives "" whatever the type.
	 */
	static String displayToConfig(String displayValue, String type) {
		if (displayValue == null) {
			return "";
		}
		switch (type) {
		case "boolean":
			return "Ja".equals(displayValue) ? "true" : "false";
		default:
			return displayValue;
		}
	}

	static void restartApplication() {
		ShutdownManager.getInstance().restartApplication();
	}

	/**
	 * MYSQL and MARIADB get server labels; every other configured type value falls through to the
	 * embedded H2 label.
	 */
	static String formatDatabaseOverviewTypeText() {
		String s;
		switch (Config.getConfiguredDatabaseType()) {
		case MYSQL:
			s = "MySQL (Server)";
			break;
		case MARIADB:
			s = "MariaDB (Server)";
			break;
		default:
			s = "H2 (eingebettet)";
			break;
		}
		return s;
	}

	static void addBooleanConfigEntry(JPanel panel, GridBagConstraints gbc, String beschreibung, String wert,
			String key) {
		addBooleanConfigEntry(panel, gbc, beschreibung, wert, key, null);
	}

	/**
	 * The combo is preset through configToDisplay, so a null or non-"true" wert preselects "Nein".
	 * Nothing is written until the button is clicked. The click then runs the optional password
	 * gate, the confirmation, setValue and saveProperties in that order. Key-specific follow-ups
	 * run only when saveProperties succeeds.
	 */
	static void addBooleanConfigEntry(JPanel panel, GridBagConstraints gbc, String beschreibung, String wert,
			String key, String tooltip) {
		JLabel label = ConfigGUIUtils.createConfigEntryLabel(beschreibung);
		if (tooltip != null) {
			label.setToolTipText(tooltip);
		}

		JLabel statusLabel = ConfigGUIUtils.createConfigStatusLabel();

		// Dropdown für Boolean-Werte
		String[] options = { "Ja", "Nein" };
		String aktuellerWert = configToDisplay(wert, "boolean");
		JComboBox<String> comboBox = new JComboBox<>(options);
		comboBox.setSelectedItem(aktuellerWert);
		if (tooltip != null) {
			comboBox.setToolTipText(tooltip);
		}
		ConfigGUIUtils.applyConfigInputSize(comboBox);
		JButton button = ConfigGUIUtils.createConfigSaveButton();

		applyConfigRowLayout(gbc);
		ConfigFormRowBuilder.addRow(panel, gbc, label, comboBox, button, statusLabel);

		// Action-Listener für Änderung
		button.addActionListener(e -> {
			// The value is read at click time, so the value saved is the latest selection, not the
			// one present when the row was built.
			String ausgewaehlt = (String) comboBox.getSelectedItem();
			String neuerWert = displayToConfig(ausgewaehlt, "boolean");

			// Changing "app.developer" in either direction needs the unlock password first. A
			// cancelled or wrong entry returns before the confirmation, and Config stays
			// untouched.
			if ("app.developer".equals(key) && !promptDeveloperModePassword(panel)) {
				return;
			}

			int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
					"Sind Sie sicher, dass Sie '" + beschreibung + "' auf '" + ausgewaehlt + "' ändern möchten?",
					"Änderung bestätigen", JOptionPane.YES_NO_OPTION);

			// Any answer other than Yes, including closing the dialog, discards the selection;
			// setValue and saveProperties run only inside this branch.
			if (confirm == JOptionPane.YES_OPTION) {
				Config.setValue(key, neuerWert);
				if (Config.saveProperties()) {
					ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "Gespeichert");

					// WICHTIG: Benachrichtige LogManager bei Debug-Einstellung
					if ("app.debug".equals(key)) {
						// The log level is re-read after the save, so a debug toggle takes effect
						// in the running application.
						LogManager.getInstance().refreshLogLevel();
					}

					if ("app.developer".equals(key)) {
						JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
								"Entwicklermodus wurde geändert.\n"
										+ "Status-0-Module (in Entstehung) sind "
										+ ("true".equals(neuerWert) ? "jetzt" : "nicht mehr") + " sichtbar/nutzbar.\n"
										+ "Bitte die Anwendung neu starten, damit alle Ansichten aktualisiert werden.",
								"Entwicklermodus", JOptionPane.INFORMATION_MESSAGE);
					}

					// SSL/TLS-Einstellungen: Provider-Cache zurücksetzen
					if ("db.ssl.enabled".equals(key) || "db.ssl.verifyServerCertificate".equals(key)) {
						// Both SSL keys influence how data sources are created, so the provider
						// cache is cleared and the next connection picks up the new setting.
						DataSourceFactory.resetProviderCache();
					}
				} else {
					JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
							"Fehler beim Speichern der Konfiguration.", "SpeicherFehler", JOptionPane.ERROR_MESSAGE);
					ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler");
				}
			}
		});
	}

	/**
	 * Returns true only when OK is chosen and Config.verifyDeveloperModeUnlockPassword accepts the
	 * entry. A wrong entry shows an error dialog and returns false, and Cancel or closing returns
	 * false without a message. A null array is checked as "".
	 */
	private static boolean promptDeveloperModePassword(Component parent) {
		JPasswordField passwordField = new JPasswordField(16);
		JPanel msg = new JPanel(new BorderLayout(0, 8));
		msg.add(new JLabel("Passwort für Entwicklermodus:"), BorderLayout.NORTH);
		msg.add(passwordField, BorderLayout.CENTER);
		int result = JOptionPane.showConfirmDialog(UIUtils.dialogParent(parent), msg, "Entwicklermodus schützen",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result != JOptionPane.OK_OPTION) {
			return false;
		}
		char[] entered = passwordField.getPassword();
		try {
			String pwd = entered != null ? new String(entered) : "";
			if (Config.verifyDeveloperModeUnlockPassword(pwd)) {
				return true;
			}
			JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
					"Falsches Passwort. Entwicklermodus wurde nicht geändert.", "Authentifizierung fehlgeschlagen",
					JOptionPane.ERROR_MESSAGE);
			return false;
		} finally {
			// This runs on every exit from the try, including both returns, so the entered
			// characters are overwritten with zeros once the check is done.
			if (entered != null) {
				Arrays.fill(entered, '\0');
			}
		}
	}

	static void addConfigEntry(JPanel panel, GridBagConstraints gbc, String beschreibung, String wert, String key) {
		addConfigEntry(panel, gbc, beschreibung, wert, key, null);
	}

	/**
	 * A wert of "true" or "false" in any case yields the Mehrplatz/Einzelplatz combo. Otherwise a
	 * key containing password/Password/passwort/Passwort gets a toggleable password field, and any
	 * other key gets a text field. In client mode, keys Config marks as shared receive the
	 * DB-overridden styling, and their save listener is attached as well.
	 */
	static void addConfigEntry(JPanel panel, GridBagConstraints gbc, String beschreibung, String wert, String key,
			String tooltip) {
		// Im Client-Modus werden geteilte Keys gesondert dargestellt
		boolean isDbOverridden = Config.isClientMode() && Config.isSharedConfigKey(key);

		JLabel label = ConfigGUIUtils.createConfigEntryLabel(beschreibung);
		if (tooltip != null) {
			label.setToolTipText(tooltip); // Tooltip direkt am Label setzen
		}

		JLabel statusLabel = ConfigGUIUtils.createConfigStatusLabel();
		applyConfigRowLayout(gbc);

		// Boolesche Werte als Mehrplatz/Einzelplatz-Auswahl
		if (wert != null && (wert.equalsIgnoreCase("true") || wert.equalsIgnoreCase("false"))) {
			// Dropdown für Boolean-Werte (Mehrplatz/Einzelplatz)
			String[] options = { "Mehrplatz (Netzwerk)", "Einzelplatz (lokal)" };
			// "true" preselects the first option (Mehrplatz), and "false" preselects the second
			// (Einzelplatz).
			String aktuellerWert = wert.equalsIgnoreCase("true") ? options[0] : options[1];

			JComboBox<String> comboBox = new JComboBox<>(options);
			comboBox.setSelectedItem(aktuellerWert);
			ConfigGUIUtils.applyConfigInputSize(comboBox);

			if (tooltip != null) {
				comboBox.setToolTipText(tooltip);
			} else {
				comboBox.setToolTipText(
						"Wählen Sie 'Mehrplatz (Netzwerk)', wenn mehrere PCs gleichzeitig auf die Datenbank zugreifen sollen. "
								+ "'Einzelplatz (lokal)' ist für Einzelbenutzer oder Standalone-Betrieb.");
			}

			ConfigGUIUtils.applyConfigInputSize(comboBox);
			JButton button = ConfigGUIUtils.createConfigSaveButton();

			ConfigFormRowBuilder.addRow(panel, gbc, label, comboBox, button, statusLabel);

			// Styling für DB-überschriebene Felder
			if (isDbOverridden) {
				ConfigGUIUtils.applyDbOverriddenStyle(label, comboBox, button, statusLabel);
			}

			// Action-Listener für automatische Pfad-Anpassung
			button.addActionListener(e -> {
				String neuerWert = comboBox.getSelectedItem().equals(options[0]) ? "true" : "false";

				int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
						"Sind Sie sicher, dass Sie '" + beschreibung + "' auf '" + comboBox.getSelectedItem()
								+ "' ändern möchten?",
						"Änderung bestätigen", JOptionPane.YES_NO_OPTION);

				if (confirm == JOptionPane.YES_OPTION) {
					// The old value is captured before setValue, so the path update and restart
					// prompt further down run only when db.shared.enabled really changes.
					String alterWert = Config.get(key, "");
					Config.setValue(key, neuerWert);

					// When switching to Einzelplatz, db.path is replaced only if it is empty or
					// starts with "//", a backslash or "/net/" in any case. The replacement is the
					// default local path plus ".mv.db", with backslashes turned into slashes. A
					// local path such as "C:/data/x.mv.db" is kept.
					if ("db.shared.enabled".equals(key) && "false".equals(neuerWert)) {
						String localDefault = DBPathHelper.getDefaultDatabasePath() + ".mv.db";
						String currentPath = Config.get("db.path", "");
						if (currentPath.isEmpty() || currentPath.startsWith("//") || currentPath.startsWith("\\")
								|| currentPath.toLowerCase().startsWith("/net/")) {
							Config.setValue("db.path", localDefault.replace("\\", "/"));
						}
					}

					// Switching to Mehrplatz only shows a hint before saving; db.path is left as
					// it is, and the shared location comes from db.shared.path below.
					if ("db.shared.enabled".equals(key) && "true".equals(neuerWert)) {
						JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
								"Bitte wählen Sie im Feld 'Shared-Pfad' einen Netzwerkordner für die zentrale Datenbank.",
								"Netzwerkpfad wählen", JOptionPane.INFORMATION_MESSAGE);
					}

					if (Config.saveProperties()) {
						ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "Gespeichert");

						// This runs only after a successful save and when the new value differs
						// case-insensitively from the old one.
						if ("db.shared.enabled".equals(key) && !neuerWert.equalsIgnoreCase(alterWert)) {
							// WICHTIG: DatabasePathManager über die Änderung informieren!
							if ("true".equalsIgnoreCase(neuerWert)) {
								String sharedPath = Config.get("db.shared.path", "");
								// A blank db.shared.path leaves DatabasePathManager unchanged.
								// Otherwise the trimmed path is used as the file when it ends in
								// ".mv.db", or else it is treated as a folder: "//srv/daten"
								// becomes "//srv/daten/MainDatabase.mv.db".
								if (sharedPath != null && !sharedPath.trim().isEmpty()) {
									String normalizedPath = sharedPath.trim();
									if (normalizedPath.toLowerCase().endsWith(".mv.db")) {
										DatabasePathManager.updateDatabasePath(normalizedPath);
									} else {
										if (!normalizedPath.endsWith("/") && !normalizedPath.endsWith("\\")) {
											normalizedPath += "/";
										}
										DatabasePathManager
												.updateDatabasePath(normalizedPath + "MainDatabase.mv.db");
									}
								}
							} else {
								// Zurück zu lokalem Pfad
								DatabasePathManager.updateDatabasePath(Config.getDatabasePath());
							}

							// Restart abfragen
							int restart = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
									"Das Programm muss neu gestartet werden. Jetzt neu starten?", "Neustart erforderlich",
									JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
							// Only Yes restarts through ShutdownManager; on No the saved values
							// remain written.
							if (restart == JOptionPane.YES_OPTION) {
								restartApplication();
							}
						}
					} else {
						JOptionPane.showMessageDialog(UIUtils.dialogParent(panel),
								"Fehler beim Speichern der Konfiguration.", "SpeicherFehler", JOptionPane.ERROR_MESSAGE);
						ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler");
					}
				}
			});
		} else {
			// Diese Passwort-Keys werden hier nicht angezeigt
			if (key.equals("app.admin.password") || key.equals("critical.settings.password")) {
				// Both keys return before addRow, so no row is added for them and the label
				// created above is never shown.
				return;
			}

			// Für Passwort-Keys PasswordFieldWithToggle verwenden
			if (key.contains("password") || key.contains("Password") || key.contains("passwort")
					|| key.contains("Passwort")) {
				// A null wert shows as an empty field.
				PasswordFieldWithToggle passwordField = new PasswordFieldWithToggle(20, wert != null ? wert : "");
				ConfigGUIUtils.applyConfigInputSize(passwordField);
				if (tooltip != null) {
					passwordField.setToolTipText(tooltip);
				}
				JButton button = ConfigGUIUtils.createConfigSaveButton();

				ConfigFormRowBuilder.addRow(panel, gbc, label, passwordField, button, statusLabel);

				// Styling für DB-überschriebene Felder
				if (isDbOverridden) {
					ConfigGUIUtils.applyDbOverriddenStyle(label, passwordField, button, statusLabel);
				}

				// Action-Listener für Änderung
				button.addActionListener(e -> {
					String newValue = passwordField.getText();

					// Sicherheitsabfrage bei Modulkatalog-Änderung
					if (key.startsWith("module.catalog.")) {
						int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
								"Sind Sie sicher, dass Sie den Modulkatalog ändern möchten?\n\n"
										+ "Eine falsche URL kann dazu führen, dass Modulnamen nicht aktualisiert werden.",
								"Modulkatalog ändern", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if (confirm != JOptionPane.YES_OPTION) {
							return;
						}
					}

					// On failure only the status label changes; unlike the combo rows, no error
					// dialog appears.
					Config.setValue(key, newValue);
					if (Config.saveProperties()) {
						ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "Gespeichert");
					} else {
						ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler");
					}
				});
			} else {
				// Für normale Texte JTextField verwenden
				JTextField textField = new JTextField(wert != null ? wert : "");
				ConfigGUIUtils.applyConfigInputSize(textField);
				if (tooltip != null) {
					textField.setToolTipText(tooltip);
				}
				JButton button = ConfigGUIUtils.createConfigSaveButton();

				// Zeile zum Panel hinzufügen
				ConfigFormRowBuilder.addRow(panel, gbc, label, textField, button, statusLabel);

				// Styling für DB-überschriebene Felder
				if (isDbOverridden) {
					ConfigGUIUtils.applyDbOverriddenStyle(label, textField, button, statusLabel);
				}

				// Action-Listener für Änderung
				button.addActionListener(e -> {
					String newValue = textField.getText();

					// Sicherheitsabfrage bei Modulkatalog-Änderung
					if (key.startsWith("module.catalog.")) {
						// Here "Aktueller Wert" is wert, the value passed when the row was built;
						// empty values appear as "(leer)".
						int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
								"Sind Sie sicher, dass Sie den Modulkatalog ändern möchten?\n\n"
										+ "Eine falsche URL kann dazu führen, dass Modulnamen nicht aktualisiert werden.\n\n"
										+ "Aktueller Wert: " + (wert != null && !wert.isEmpty() ? wert : "(leer)")
										+ "\nNeuer Wert: "
										+ (newValue != null && !newValue.isEmpty() ? newValue : "(leer)"),
								"Modulkatalog ändern", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if (confirm != JOptionPane.YES_OPTION) {
							return;
						}
					}

					Config.setValue(key, newValue);
					if (Config.saveProperties()) {
						ConfigGUIUtils.showConfigStatusSuccess(statusLabel, "Gespeichert");

						// Modulkatalog-URL geändert: Testen?
						if (key.startsWith("module.catalog.")) {
							// After a catalog key is saved, the user can test the fetch. The
							// button is disabled and relabelled, and the cache reset and
							// testCatalogFetch run on a new thread so the event thread stays
							// responsive.
							int choice = JOptionPane.showConfirmDialog(UIUtils.dialogParent(panel),
									"Modulkatalog-URL geändert. Möchten Sie den Abruf jetzt testen?", "Modulkatalog-Test",
									JOptionPane.YES_NO_OPTION);
							if (choice == JOptionPane.YES_OPTION) {
								button.setEnabled(false);
								button.setText("Teste...");
								new Thread(() -> {
									// Cache leeren für sofortigen Test
									ConnectionManager.resetCache();
									String rawResult = ModuleCatalogClient.testCatalogFetch();

									// The result is split at the first '|': the text before it
									// picks the message type and the rest is shown. For example,
									// "WARNING|Timeout" shows "Timeout" as a warning, and a result
									// without '|' is shown whole as an error.
									String type = rawResult.contains("|")
											? rawResult.substring(0, rawResult.indexOf('|'))
											: "";
									String message = rawResult.contains("|")
											? rawResult.substring(rawResult.indexOf('|') + 1)
											: rawResult;

									// The button and dialog are updated on the event thread, and
									// the button goes back to "Speichern" whatever the outcome.
									SwingUtilities.invokeLater(() -> {
										button.setEnabled(true);
										button.setText("Speichern");
										int messageType = "SUCCESS".equals(type)
												? JOptionPane.INFORMATION_MESSAGE
												: ("WARNING".equals(type) ? JOptionPane.WARNING_MESSAGE
														: JOptionPane.ERROR_MESSAGE);
										JOptionPane.showMessageDialog(UIUtils.dialogParent(panel), message,
												"Modulkatalog-Test", messageType);
									});
								}).start();
							}
						}
					} else {
						ConfigGUIUtils.showConfigStatusError(statusLabel, "Fehler");
					}
				});
			}
		}
	}

	/**
	 * The JOptionPane dialog is built by hand so it can be enlarged before showing. The dialog
	 * from createDialog is modal, so setVisible blocks and the choice is read afterwards. Closing
	 * the window leaves a non-Integer value, which maps to CLOSED_OPTION.
	 */
	static int showLargeConfirmDialog(Component parent, String title, String messageHtml, int optionType,
			int messageType, int minWidth, int minHeight) {
		JOptionPane optionPane = new JOptionPane(messageHtml, messageType, optionType);
		JDialog dialog = optionPane.createDialog(getDialogAnchor(parent), title);
		dialog.setMinimumSize(new Dimension(minWidth, minHeight));
		// Each axis keeps the larger of the packed and minimum size. With a 500×200 minimum, a
		// packed 300×150 becomes 500×200 and a packed 600×150 becomes 600×200.
		dialog.setSize(Math.max(minWidth, dialog.getWidth()), Math.max(minHeight, dialog.getHeight()));
		dialog.setLocationRelativeTo(getDialogAnchor(parent));
		dialog.setVisible(true);
		Object value = optionPane.getValue();
		return value instanceof Integer ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
	}

	/**
	 * This sizes and places the dialog the same way as showLargeConfirmDialog, but with a single
	 * default button and no returned choice.
	 */
	static void showLargeMessageDialog(Component parent, String title, String messageHtml, int messageType,
			int minWidth, int minHeight) {
		JOptionPane optionPane = new JOptionPane(messageHtml, messageType, JOptionPane.DEFAULT_OPTION);
		JDialog dialog = optionPane.createDialog(getDialogAnchor(parent), title);
		dialog.setMinimumSize(new Dimension(minWidth, minHeight));
		dialog.setSize(Math.max(minWidth, dialog.getWidth()), Math.max(minHeight, dialog.getHeight()));
		dialog.setLocationRelativeTo(getDialogAnchor(parent));
		dialog.setVisible(true);
	}

	/**
	 * Dialogs centre on the whole window that contains parent. It falls back to parent itself when
	 * it has no window ancestor, and returns null for a null parent.
	 */
	static Component getDialogAnchor(Component parent) {
		if (parent == null) {
			return null;
		}

		Component anchor = SwingUtilities.getWindowAncestor(parent);
		return anchor != null ? anchor : parent;
	}
}
