package gui.panel;

import core.AdminApiConfig;
import core.ApiKeyPrefixes;
import core.Config;
import core.DBManager;
import core.ShutdownManager;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import service.AdminApiService;
import service.ConnectorService;
import util.LogManager;
import util.ModuleDisabledPanelHelper;
import util.PasswordFieldWithToggle;
import util.UIUtils;

public class PanelAdminApi extends JPanel {
    private static final LogManager logger = LogManager.getInstance();

	private PasswordFieldWithToggle apiKeyField;
	private JLabel statusLabel;

	private final AdminApiService adminApiService;

	private ConnectorService connectorService; // Für Sync-Funktionen

	private JTable localCapacityTable;
	private DefaultTableModel localCapacityTableModel;

	// ========================================
	// LOKALE PRODUKTIONSTAGE
	// ========================================
	private void loadLocalCapacities(boolean isInitialLoad, List<Map<String, Object>> preloadedServerCaps) {
		// A missing field gives an empty key, and an empty key skips every server call below.
		String apiKey = apiKeyField != null ? apiKeyField.getText().trim() : "";

		// Wenn nur initiale Prüfung: Verbindung prüfen und Button-Status aktualisieren
		if (isInitialLoad) {
			// The initial load only checks the connection. The table is left as it is.
			checkConnectionStatus(apiKey);
			return; // Beim initialen Laden nur Verbindung prüfen, nicht die Liste laden
		}

		// Automatisches Laden: Tabelle aus lokaler Datenbank aktualisieren
		try (Connection conn = DBManager.getConnection()) {
			localCapacityTableModel.setRowCount(0);

			// Vergangene Produktionstage in der DB auf CLOSED setzen (z. B. unveränderte OPEN-Zeilen)
			try {
				// This runs before the SELECT below, so past days already show as CLOSED in the
				// table. A failure here is only logged, and the list still loads.
				persistPastOnlineCapacitiesClosedInDb(conn, apiKey);
			} catch (SQLException e) {
				logger.logError("Vergangene Produktionstage konnten nicht auf CLOSED gesetzt werden", e);
			}

			// DELETED is hidden regardless of case or surrounding spaces. A NULL status becomes ''
			// and stays visible.
			String sql = "SELECT Online_Capacity_ID, Day_Date, Max_Kg, Reserved_Local_Kg, " +
			            "Registered_Kg, Status, Last_Sync_At " +
			            "FROM Tabelle_Online_Capacity " +
			            "WHERE UPPER(TRIM(COALESCE(Status, ''))) <> 'DELETED' ORDER BY Online_Capacity_ID DESC";

			// Serverdaten aus Parameter verwenden oder selbst laden
			Map<String, Map<String, Object>> serverCapacities = new HashMap<>();
			// A non-null preloaded list wins even when empty, and then no server request is made.
			// Entries are keyed by dayDate, so for a repeated date the last entry wins.
			if (preloadedServerCaps != null) {
				for (Map<String, Object> cap : preloadedServerCaps) {
					String dayDate = (String) cap.get("dayDate");
					if (dayDate != null) {
						serverCapacities.put(dayDate, cap);
					}
				}
			} else if (!apiKey.isEmpty()) {
				// Fallback: Serverdaten selbst laden
				try {
					List<Map<String, Object>> serverCaps = adminApiService.getCapacities(
						apiKey, "1900-01-01", null);
					// Any error while loading server data leaves the map empty. Then every local
					// row shows "Nicht synchronisiert" and no server-only rows are added.
					if (serverCaps != null) {
						for (Map<String, Object> cap : serverCaps) {
							String dayDate = (String) cap.get("dayDate");
							if (dayDate != null) {
								serverCapacities.put(dayDate, cap);
							}
						}
					}
				} catch (Exception e) {
					// Fehler beim Laden der Serverdaten - ignorieren, zeige nur lokale Daten
				}
			}

			// Remote: vergangene Produktionstage geschlossen halten
			if (!apiKey.isEmpty() && !serverCapacities.isEmpty()) {
				// This sets "status" to CLOSED inside the shared server maps. It must run before
				// the rows are built, so past days that were just closed on both sides compare as
				// "Synchronisiert".
				closePastCapacitiesOnRemoteApi(serverCapacities, apiKey);
			}

			// This collects the dates of local rows so addServerOnlyCapacityRows does not list the
			// same day twice.
			Set<String> linkedCapacityDayDates = new HashSet<>();

			try (PreparedStatement pstmt = conn.prepareStatement(sql);
			     ResultSet rs = pstmt.executeQuery()) {

				while (rs.next()) {
					java.sql.Date dayDate = rs.getDate("Day_Date");
					String formattedDate = "";
					String dayDateStr = "";
					if (dayDate != null) {
						// Anzeigeformat über Config.formatDateForDisplay
						formattedDate = Config.formatDateForDisplay(dayDate.toLocalDate());
						// The yyyy-MM-dd form must match the server's dayDate keys, or the lookup
						// below never finds a server entry.
						dayDateStr = dayDate.toLocalDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
						linkedCapacityDayDates.add(dayDateStr);
					}

					double maxKg = rs.getDouble("Max_Kg");
					double reservedLocalKg = rs.getDouble("Reserved_Local_Kg");
					double registeredKg = rs.getDouble("Registered_Kg");
					// There is no clamping, so this goes negative when overbooked. For example,
					// 100 - 30 - 20 = 50, but 100 - 80 - 40 = -20.
					double freeKg = maxKg - reservedLocalKg - registeredKg; // Freigabe = Verfügbar
					Timestamp lastSyncAt = rs.getTimestamp("Last_Sync_At");

					String lastSyncStr = "";
					if (lastSyncAt != null) {
						lastSyncStr = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(lastSyncAt);
					}

					// Prüfe ob Server-Daten da sind und ob sie synchron sind
					String serverStatus = "Nicht synchronisiert";
					Map<String, Object> serverCap = serverCapacities.get(dayDateStr);
					if (serverCap != null) {
						// Server-Daten vorhanden: Prüfe ob Kapazität und Status übereinstimmen
						double serverMaxKg = serverCap.get("maxKg") instanceof Number ?
							((Number) serverCap.get("maxKg")).doubleValue() : 0.0;
						// Prüfe ob reservedLocalKg übereinstimmt
						double serverReservedKg = serverCap.get("reservedLocalKg") instanceof Number ?
							((Number) serverCap.get("reservedLocalKg")).doubleValue() : 0.0;
						// Prüfe ob Status übereinstimmt
						String serverStatusStr = (String) serverCap.get("status");
						String localStatusStr = rs.getString("Status");
						// Kilogram values match within 0.01 to absorb double rounding. The status
						// match is exact and case-sensitive. Registered_Kg is not compared. A
						// local NULL status never counts as synchronised.
						if (Math.abs(serverMaxKg - maxKg) < 0.01 &&
							Math.abs(serverReservedKg - reservedLocalKg) < 0.01 &&
							localStatusStr != null && localStatusStr.equals(serverStatusStr)) {
							serverStatus = "Synchronisiert";
						} else {
							serverStatus = "Abweichend";
						}
					}

					LocalDate rowLocalDate = dayDate != null ? dayDate.toLocalDate() : null;
					String availabilityDisplay = getCapacityAvailabilityDisplayForRow(
							rowLocalDate, rs.getString("Status"));
					long capacityId = rs.getLong("Online_Capacity_ID");

					Object[] row = {
						capacityId,  // ID als Long
						formattedDate,
						maxKg,  // Max. Kapazität
						reservedLocalKg,  // Reserviert
						registeredKg,  // Belegt
						freeKg,  // Freigabe (Verfügbar)
						availabilityDisplay,
						serverStatus,  // Server-Status (Sync-Status)
						lastSyncStr  // Letzte Sync (Zeitstempel)
					};
					localCapacityTableModel.addRow(row);
				}
			}
			// This must follow the loop, because only then does linkedCapacityDayDates hold every
			// local date.
			addServerOnlyCapacityRows(serverCapacities, linkedCapacityDayDates);
			rebuildCapacityMonthFilterOptions();
			applyCapacitiesFilter();

			// The count is taken after filtering, so the label reports visible rows, not all
			// loaded rows.
			int visibleRowCount = localCapacityTable != null
					? localCapacityTable.getRowCount() : localCapacityTableModel.getRowCount();
			statusLabel.setText("Lokale Produktionstage geladen: " + visibleRowCount);

		} catch (Exception e) {
			statusLabel.setText("Fehler beim Laden der lokalen Produktionstage");
			javax.swing.JOptionPane.showMessageDialog(
				util.UIUtils.dialogParent(this),
				"Fehler beim Laden. Bitte überprüfen Sie die Verbindung und den API-Key.",
				"Fehler",
				javax.swing.JOptionPane.ERROR_MESSAGE);
			// Rows added before the failure stay in the model.
			updateCapacityTableVisibility();
		}
	}

	/**
	 * Setzt lokale Zeilen mit Day_Date vor heute auf Status CLOSED und meldet sie bei gesetztem API-Key
	 * ebenfalls als CLOSED an die API.
	 */
	private void persistPastOnlineCapacitiesClosedInDb(Connection conn, String apiKey) throws SQLException {
		// "Before today" uses the system default zone, so rows dated today stay open.
		LocalDate today = LocalDate.now();
		java.sql.Date todaySql = java.sql.Date.valueOf(today);

		String selectSql = "SELECT Day_Date, Max_Kg, Reserved_Local_Kg FROM Tabelle_Online_Capacity "
				+ "WHERE Day_Date < ? AND UPPER(TRIM(COALESCE(Status, ''))) NOT IN ('CLOSED', 'DELETED')";

		// These three lists are parallel, and index i describes the same row in each.
		List<LocalDate> days = new ArrayList<>();
		List<Double> maxKgs = new ArrayList<>();
		List<Double> resKgs = new ArrayList<>();

		try (PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
			pstmt.setDate(1, todaySql);
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					java.sql.Date dd = rs.getDate("Day_Date");
					if (dd == null) {
						continue;
					}
					days.add(dd.toLocalDate());
					maxKgs.add(rs.getDouble("Max_Kg"));
					resKgs.add(rs.getDouble("Reserved_Local_Kg"));
				}
			}
		}

		// With no past open rows, neither the UPDATE nor any API call happens.
		if (days.isEmpty()) {
			return;
		}

		// This uses the same WHERE as the SELECT, so it closes the rows just read.
		String updateSql = "UPDATE Tabelle_Online_Capacity SET Status = 'CLOSED', Updated_At = CURRENT_TIMESTAMP "
				+ "WHERE Day_Date < ? AND UPPER(TRIM(COALESCE(Status, ''))) NOT IN ('CLOSED', 'DELETED')";

		try (PreparedStatement pstmt = conn.prepareStatement(updateSql)) {
			pstmt.setDate(1, todaySql);
			pstmt.executeUpdate();
		}

		// The local close happens even without a key. Only reporting to the server needs one.
		if (apiKey == null || apiKey.isEmpty()) {
			return;
		}

		// Each day is sent separately. A failure is logged and does not stop the loop or undo the
		// local CLOSED.
		for (int i = 0; i < days.size(); i++) {
			LocalDate d = days.get(i);
			String dayDateStr = d.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			try {
				Map<String, Object> result = adminApiService.createOrUpdateCapacity(
					dayDateStr, maxKgs.get(i), resKgs.get(i), "CLOSED", apiKey);
				if (result != null) {
					// The sync time is only stamped when the server returned a result.
					connectorService.updateLocalCapacitySyncTime(dayDateStr);
				} else {
					logger.logWarning("API: CLOSED für vergangenen Produktionstag " + dayDateStr + " nicht übernommen (keine Antwort)");
				}
			} catch (Exception ex) {
				logger.logWarning("API: CLOSED für vergangenen Produktionstag " + dayDateStr + " fehlgeschlagen: " + ex.getMessage());
			}
		}
	}

	/**
	 * Setzt auf dem Server alle Produktionstage mit Datum vor heute auf CLOSED, wenn sie noch nicht so stehen.
	 */
	private void closePastCapacitiesOnRemoteApi(Map<String, Map<String, Object>> serverCapacities, String apiKey) {
		if (apiKey == null || apiKey.isEmpty() || serverCapacities == null || serverCapacities.isEmpty()) {
			return;
		}
		LocalDate today = LocalDate.now();
		DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd");

		for (Map.Entry<String, Map<String, Object>> entry : serverCapacities.entrySet()) {
			String dayDateStr = entry.getKey();
			Map<String, Object> cap = entry.getValue();
			if (dayDateStr == null || dayDateStr.isEmpty() || cap == null) {
				continue;
			}
			LocalDate d;
			try {
				// Keys that are not yyyy-MM-dd are skipped and left untouched on the server.
				d = LocalDate.parse(dayDateStr.trim(), iso);
			} catch (Exception e) {
				continue;
			}
			if (!d.isBefore(today)) {
				continue;
			}
			// A missing status is treated as OPEN, so that day gets closed.
			String st = cap.get("status") != null ? cap.get("status").toString().trim() : "OPEN";
			if ("CLOSED".equalsIgnoreCase(st)) {
				continue;
			}

			// Non-numeric values fall back to 0 and are still sent with CLOSED.
			double maxKg = 0;
			Object maxObj = cap.get("maxKg");
			if (maxObj instanceof Number) {
				maxKg = ((Number) maxObj).doubleValue();
			} else if (maxObj != null) {
				try {
					maxKg = Double.parseDouble(maxObj.toString());
				} catch (NumberFormatException nfe) {
					maxKg = 0;
				}
			}
			double reserved = 0;
			Object resObj = cap.get("reservedLocalKg");
			if (resObj instanceof Number) {
				reserved = ((Number) resObj).doubleValue();
			} else if (resObj != null) {
				try {
					reserved = Double.parseDouble(resObj.toString());
				} catch (NumberFormatException nfe) {
					reserved = 0;
				}
			}

			try {
				Map<String, Object> result = adminApiService.createOrUpdateCapacity(dayDateStr, maxKg, reserved, "CLOSED", apiKey);
				if (result != null) {
					cap.put("status", "CLOSED");
				} else {
					logger.logWarning("API: Vergangener Server-Produktionstag " + dayDateStr + " konnte nicht auf CLOSED gesetzt werden");
				}
			} catch (Exception ex) {
				logger.logWarning("API: Schliessen vergangenen Server-Produktionstags " + dayDateStr + " fehlgeschlagen: " + ex.getMessage());
			}
		}
	}

	/**
	 * Fügt Zeilen für Produktionstage hinzu, die nur auf dem Server existieren, lokal aber nicht.
	 * Gelöschte Remote-Tage erscheinen nicht.
	 */
	private void addServerOnlyCapacityRows(Map<String, Map<String, Object>> serverCapacities, Set<String> linkedDayDates) {
		if (serverCapacities == null || serverCapacities.isEmpty() || linkedDayDates == null) {
			return;
		}
		for (Map.Entry<String, Map<String, Object>> entry : serverCapacities.entrySet()) {
			String dayDateStr = entry.getKey();
			// Days that also exist locally were already shown from the database.
			if (dayDateStr == null || dayDateStr.isEmpty() || linkedDayDates.contains(dayDateStr)) {
				continue;
			}
			Map<String, Object> cap = entry.getValue();
			if (cap == null) {
				continue;
			}
			LocalDate dayDate;
			try {
				dayDate = LocalDate.parse(dayDateStr.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			} catch (Exception e) {
				continue;
			}
			String formattedDate = Config.formatDateForDisplay(dayDate);

			double maxKg = 0;
			Object maxObj = cap.get("maxKg");
			if (maxObj instanceof Number) {
				maxKg = ((Number) maxObj).doubleValue();
			} else if (maxObj != null) {
				try {
					maxKg = Double.parseDouble(maxObj.toString());
				} catch (NumberFormatException ex) {
					maxKg = 0;
				}
			}
			double reservedLocalKg = 0;
			Object resObj = cap.get("reservedLocalKg");
			if (resObj instanceof Number) {
				reservedLocalKg = ((Number) resObj).doubleValue();
			} else if (resObj != null) {
				try {
					reservedLocalKg = Double.parseDouble(resObj.toString());
				} catch (NumberFormatException ex) {
					reservedLocalKg = 0;
				}
			}
			double registeredKg = 0;
			Object regObj = cap.get("registeredKg");
			if (regObj instanceof Number) {
				registeredKg = ((Number) regObj).doubleValue();
			} else if (regObj != null) {
				try {
					registeredKg = Double.parseDouble(regObj.toString());
				} catch (NumberFormatException ex) {
					registeredKg = 0;
				}
			}
			double freeKg = maxKg - reservedLocalKg - registeredKg;
			// A missing status defaults to OPEN. Deleted days are dropped even though their values
			// were already parsed.
			String statusEn = cap.get("status") != null ? cap.get("status").toString() : "OPEN";
			if (isOnlineCapacityStatusDeleted(statusEn)) {
				continue;
			}
			String availabilityDisplay = getCapacityAvailabilityDisplayForRow(dayDate, statusEn);
			// This stays 0 when the server sends no numeric id.
			long serverCapacityId = 0L;
			Object capIdObj = cap.get("id");
			if (capIdObj instanceof Number) {
				serverCapacityId = ((Number) capIdObj).longValue();
			}

			// There is no local Last_Sync_At for these rows, so "—" fills that column.
			Object[] row = {
				serverCapacityId,
				formattedDate,
				maxKg,
				reservedLocalKg,
				registeredKg,
				freeKg,
				availabilityDisplay,
				"Nur auf Server",
				"—"
			};
			localCapacityTableModel.addRow(row);
		}
	}

	/**
	 * Zeigt Nachricht, dass AdminAPI deaktiviert ist
	 */
	private void showAdminApiDisabledMessage() {
		String[] features = {
			"Synchronisation mit externen Systemen",
			"Verwaltung der Produktionstage",
			"API-Key-Verwaltung",
			"Externe Kommunikation"
		};

		ModuleDisabledPanelHelper.showModuleDisabledMessage(
			this,
			"08",
			"rsc/Icon/svg/toggle-off.svg",
			features,
			() -> {
				// "Jetzt aktivieren" wurde geklickt - Cidaris Connect aktivieren
				try {
					// The flag is saved before the restart so the new process starts with the
					// module enabled. On any exception there is no restart.
					AdminApiConfig.setAdminApiBoolean("admin.api.enabled", true);
					AdminApiConfig.saveAdminApiConfig();

					// Erfolgsmeldung
					javax.swing.JOptionPane.showMessageDialog(
						this,
						"Cidaris Connect wurde erfolgreich aktiviert.\n\nDie Anwendung wird jetzt neu gestartet.",
						"Erfolg",
						javax.swing.JOptionPane.INFORMATION_MESSAGE
					);

					// Anwendung neu starten
					ShutdownManager.getInstance().restartApplication();
				} catch (Exception ex) {
					LogManager.getInstance().logError("Fehler beim Aktivieren von Cidaris Connect", ex);
					javax.swing.JOptionPane.showMessageDialog(
						this,
						"Fehler beim Aktivieren von Cidaris Connect:\n" + ex.getMessage(),
						"Fehler",
						javax.swing.JOptionPane.ERROR_MESSAGE
					);
				}
			}
		);
	}

	private void loadConfiguration() {
	}

	private void testConnection() {
		String apiKey = apiKeyField.getText().trim();

		if (apiKey.isEmpty()) {
			// An empty key also clears a previous verification.
			AdminApiConfig.setAdminApiKeyVerified(false);
			updateInteractionButtons();
			javax.swing.JOptionPane.showMessageDialog(
				util.UIUtils.dialogParent(this),
				"Bitte geben Sie einen API-Key ein",
				"Fehler",
				javax.swing.JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Connector and widget keys are rejected with their own message before the general
		// admin-prefix check. These returns leave the verified flag unchanged.
		if (ApiKeyPrefixes.isConnector(apiKey)) {
			javax.swing.JOptionPane.showMessageDialog(
				util.UIUtils.dialogParent(this),
				"Der eingegebene Key ist ein Connector-Key (CD_PROD_CONN_…).\n\nBitte verwenden Sie den Admin API-Key (CD_PROD_ADM_…).",
				"Falscher Key-Typ", javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (ApiKeyPrefixes.isWidget(apiKey)) {
			javax.swing.JOptionPane.showMessageDialog(
				util.UIUtils.dialogParent(this),
				"Der eingegebene Key ist ein Widget-Key (CD_PROD_WIDG_…).\n\nBitte verwenden Sie den Admin API-Key (CD_PROD_ADM_…).",
				"Falscher Key-Typ", javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (!ApiKeyPrefixes.isAdmin(apiKey)) {
			javax.swing.JOptionPane.showMessageDialog(
				util.UIUtils.dialogParent(this),
				"Der eingegebene Key hat kein gültiges Admin-Präfix.\n\nEin gültiger Admin-Key beginnt mit \"CD_PROD_ADM_\".",
				"Ungültiger Key", javax.swing.JOptionPane.WARNING_MESSAGE);
			return;
		}

		statusLabel.setText("Verbindung wird getestet...");

		// Verbindung auf dem EDT prüfen
		SwingUtilities.invokeLater(() -> {
			boolean success = adminApiService.ping(apiKey);
			// The flag follows the ping result before the key is stored. It stays true even if
			// storing fails below.
			AdminApiConfig.setAdminApiKeyVerified(success);
			updateInteractionButtons();

			if (success) {
				statusLabel.setText("Verbindung erfolgreich");
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Verbindung erfolgreich",
					"Erfolg",
					JOptionPane.INFORMATION_MESSAGE);

				// Verschlüsselt speichern nach erfolgreichem Test
				try {
					// The key is stored only after a successful ping. If encryption fails, the
					// method returns before saveAdminApiConfig.
					AdminApiConfig.setAdminApiKey(apiKey);
				} catch (IllegalStateException secEx) {
					statusLabel.setText("Sicheres Speichern fehlgeschlagen");
					JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Der API-Key konnte nicht sicher verschlüsselt gespeichert werden.\n\n"
							+ secEx.getMessage(),
						"Sicherheitsfehler",
						JOptionPane.ERROR_MESSAGE);
					return;
				}
				AdminApiConfig.saveAdminApiConfig();
			} else {
				statusLabel.setText("Verbindung fehlgeschlagen");
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Verbindung fehlgeschlagen. Bitte überprüfen Sie den API-Key.",
					"Fehler",
					JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Prüft die Verbindung im Hintergrund und aktualisiert Statusanzeige, Verifikationsstatus und Buttons
	 * @param apiKey Der API-Key für die Verbindungsprüfung
	 */
	private void checkConnectionStatus(String apiKey) {
		if (apiKey == null || apiKey.trim().isEmpty()) {
			AdminApiConfig.setAdminApiKeyVerified(false);
			statusLabel.setText("Nicht verbunden (kein API-Key)");
			updateInteractionButtons();
			return;
		}

		final String apiKeyTrimmed = apiKey.trim();
		// The ping runs off the EDT, and done() applies the result on the EDT.
		new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() {
				try {
					return adminApiService.ping(apiKeyTrimmed);
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void done() {
				boolean success;
				try {
					// A null result or an interrupted or failed get() counts as not connected.
					success = Boolean.TRUE.equals(get());
				} catch (Exception e) {
					success = false;
				}
				AdminApiConfig.setAdminApiKeyVerified(success);
				statusLabel.setText(success ? "Verbunden" : "Nicht verbunden");
				updateInteractionButtons();
			}
		}.execute();
	}

	/**
	 * This walks the whole cause chain, so a wrapped unknown-host, connect or timeout error still
	 * counts. A null argument gives false.
	 */
	private static boolean isNetworkRelatedException(Throwable t) {
		Throwable cur = t;
		while (cur != null) {
			if (cur instanceof UnknownHostException
					|| cur instanceof ConnectException
					|| cur instanceof SocketTimeoutException) {
				return true;
			}
			cur = cur.getCause();
		}
		return false;
	}
}
