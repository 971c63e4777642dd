/*
 * Reads and changes production records in Tabelle_Produktion and their positions in
 * Tabelle_Produktionsposition, all through static methods. The list loaders share one SELECT that
 * joins order, main order and customer, skip soft-deleted rows, sort newest first, and turn each
 * row into a map through mapProduktionListRow. Read methods run inside
 * PerformanceMonitor.measureMethod and log any exception, then return an empty list or map. Write
 * methods run in DBManager.inTransaction, invalidate cached Tabelle_Produktion data only when a
 * row actually changed, and return false on SQLException. The two position methods work on a
 * Connection the caller supplies and leave it open.
 */
package core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.DatabaseCache;
import util.LogManager;
import util.PerformanceMonitor;

public class MainDatabaseRepository {
	private static final LogManager logger = LogManager.getInstance();
	/**
	 * Shared cache singleton; this class only invalidates the Tabelle_Produktion entries after
	 * successful writes and never reads from it.
	 */
	private static final DatabaseCache cache = DatabaseCache.getInstance();

	/**
	 * The trailing space lets callers append a WHERE clause directly. The LEFT JOINs keep
	 * productions without an order or customer, with those columns NULL. For a person with Vorname
	 * NULL and Name "Meier", KundenName is " Meier". With no customer at all, IstOrganisation is
	 * NULL, so the ELSE branch yields a single space.
	 */
	private static final String PRODUKTION_LIST_SELECT =
		"SELECT p.Prod_ID, h.Knd_ID, a.Rohstoff, a.Verarbeitung, a.Filtration, " +
		"p.Produktionsdatum, p.Status, " +
		"CASE WHEN k.IstOrganisation = TRUE THEN COALESCE(k.Organisationsname, '') " +
		"ELSE CONCAT(COALESCE(k.Vorname, ''), ' ', COALESCE(k.Name, '')) END as KundenName, " +
		"k.Ort as KundenOrt " +
		"FROM Tabelle_Produktion p " +
		"LEFT JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
		"LEFT JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID " +
		"LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID ";

	/**
	 * Callers get an empty list both when there are no rows and when loading failed, so the two
	 * cases cannot be told apart from the result.
	 */
	public static List<Map<String, Object>> loadMainDatabase() {
		try {
			return PerformanceMonitor.getInstance().measureMethod("MainDatabaseRepository.loadMainDatabase", () -> {
				// A NULL DeleteStatus counts as active, so restored rows appear again. Rows with
				// ArchiviertAm set are not filtered out here.
				String sql = PRODUKTION_LIST_SELECT +
					"WHERE (p.DeleteStatus IS NULL OR p.DeleteStatus = 'active') " +
					"ORDER BY p.Produktionsdatum DESC";
				List<Map<String, Object>> results = new ArrayList<>();
				// Try-with-resources closes the ResultSet, statement and connection in reverse
				// order, even when mapping a row throws.
				try (Connection conn = DBManager.getConnection();
					 PreparedStatement stmt = conn.prepareStatement(sql);
					 ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						results.add(mapProduktionListRow(rs));
					}
				}
				return results;
			});
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Produktionsdaten", e);
			return new ArrayList<>();
		}
	}

	// -----------------------------------------------------------------------
	// Soft-Delete / Archive / Restore / PermanentlyDelete
	// -----------------------------------------------------------------------

	public static boolean deleteMainDatabase(int MainDatabaseId) {
		// Soft delete: the row stays in the table but drops out of every list query, because they
		// only accept a NULL or 'active' DeleteStatus.
		try {
			return DBManager.inTransaction(conn -> {
				String sql = "UPDATE Tabelle_Produktion SET DeleteStatus = 'deleted' WHERE Prod_ID = ?";
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setInt(1, MainDatabaseId);
					// The update count is the result. An unknown ID gives 0, so false is returned
					// with no log entry, while deleting an already deleted row matches again and
					// returns true.
					int updated = stmt.executeUpdate();
					if (updated > 0) {
						cache.invalidateTable("Tabelle_Produktion");
						logger.logInfo("Produktionseintrag als gelöscht markiert (Soft-Delete): ID " + MainDatabaseId);
					}
					return updated > 0;
				}
			});
		} catch (SQLException e) {
			logger.logError("Fehler beim Soft-Delete des Produktionseintrags", e);
			return false;
		}
	}

	public static boolean archiveMainDatabase(int MainDatabaseId) {
		try {
			return DBManager.inTransaction(conn -> {
				// The ArchiviertAm IS NULL condition makes archiving one-shot. A second call
				// matches 0 rows, returns false and keeps the first timestamp.
				String sql = "UPDATE Tabelle_Produktion SET ArchiviertAm = CURRENT_TIMESTAMP " +
					"WHERE Prod_ID = ? AND ArchiviertAm IS NULL";
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setInt(1, MainDatabaseId);
					int updated = stmt.executeUpdate();
					if (updated > 0) {
						cache.invalidateTable("Tabelle_Produktion");
						logger.logInfo("Produktionseintrag archiviert: ID " + MainDatabaseId);
					}
					return updated > 0;
				}
			});
		} catch (SQLException e) {
			logger.logError("Fehler beim Archivieren des Produktionseintrags", e);
			return false;
		}
	}

	public static boolean permanentlyDeleteMainDatabase(int MainDatabaseId) {
		try {
			return DBManager.inTransaction(conn -> {
				// This statement removes only the Tabelle_Produktion row; positions in
				// Tabelle_Produktionsposition are not touched by it. Any SQLException becomes
				// false.
				String sql = "DELETE FROM Tabelle_Produktion WHERE Prod_ID = ?";
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setInt(1, MainDatabaseId);
					int deleted = stmt.executeUpdate();
					if (deleted > 0) {
						cache.invalidateTable("Tabelle_Produktion");
						logger.logInfo("Produktionseintrag endgültig gelöscht: ID " + MainDatabaseId);
					}
					return deleted > 0;
				}
			});
		} catch (SQLException e) {
			logger.logError("Fehler beim endgültigen Löschen des Produktionseintrags", e);
			return false;
		}
	}

	public static boolean restoreMainDatabase(int MainDatabaseId) {
		try {
			return DBManager.inTransaction(conn -> {
				// Clearing DeleteStatus to NULL is what the list filters treat as active. The
				// prior state is not checked, so restoring an active row also returns true.
				String sql = "UPDATE Tabelle_Produktion SET DeleteStatus = NULL WHERE Prod_ID = ?";
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setInt(1, MainDatabaseId);
					int updated = stmt.executeUpdate();
					if (updated > 0) {
						cache.invalidateTable("Tabelle_Produktion");
						logger.logInfo("Produktionseintrag wiederhergestellt: ID " + MainDatabaseId);
					}
					return updated > 0;
				}
			});
		} catch (SQLException e) {
			logger.logError("Fehler beim Wiederherstellen des Produktionseintrags", e);
			return false;
		}
	}

	// -----------------------------------------------------------------------
	// CRUD-Loads
	// -----------------------------------------------------------------------

	public static List<Map<String, Object>> loadMainDatabaseByCustomer(int kndId) {
		try {
			return PerformanceMonitor.getInstance().measureMethod("MainDatabaseRepository.loadMainDatabaseByCustomer", () -> {
				// Although the joins are LEFT JOINs, the condition on h.Knd_ID means productions
				// without a main order never match here.
				String sql = PRODUKTION_LIST_SELECT +
					"WHERE h.Knd_ID = ? AND (p.DeleteStatus IS NULL OR p.DeleteStatus = 'active') " +
					"ORDER BY p.Produktionsdatum DESC";
				List<Map<String, Object>> results = new ArrayList<>();
				try (Connection conn = DBManager.getConnection();
					 PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setInt(1, kndId);
					// The ResultSet is opened in its own try because the parameter must be bound
					// before executeQuery.
					try (ResultSet rs = stmt.executeQuery()) {
						while (rs.next()) {
							results.add(mapProduktionListRow(rs));
						}
					}
				}
				return results;
			});
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Produktionsdaten für Kunde " + kndId, e);
			return new ArrayList<>();
		}
	}

	public static List<Map<String, Object>> loadMainDatabaseByDateRange(String startDate, String endDate) {
		try {
			return PerformanceMonitor.getInstance().measureMethod("MainDatabaseRepository.loadMainDatabaseByDateRange", () -> {
				String sql = PRODUKTION_LIST_SELECT +
					"WHERE p.Produktionsdatum BETWEEN ? AND ? " +
					"AND (p.DeleteStatus IS NULL OR p.DeleteStatus = 'active') " +
					"ORDER BY p.Produktionsdatum DESC";
				List<Map<String, Object>> results = new ArrayList<>();
				try (Connection conn = DBManager.getConnection();
					 PreparedStatement stmt = conn.prepareStatement(sql)) {
					// If either date fails to parse to a non-null value, both bounds fall back to
					// the current moment. The two now() calls are separate, so the range only
					// covers rows stamped within that instant. BETWEEN includes both ends.
					Timestamp startTimestamp = Config.parseGermanDateToTimestamp(startDate);
					Timestamp endTimestamp = Config.parseGermanDateToTimestamp(endDate);

					if (startTimestamp != null && endTimestamp != null) {
						stmt.setTimestamp(1, startTimestamp);
						stmt.setTimestamp(2, endTimestamp);
					} else {
						stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
						stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
					}

					try (ResultSet rs = stmt.executeQuery()) {
						while (rs.next()) {
							results.add(mapProduktionListRow(rs));
						}
					}
				}
				return results;
			});
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Produktionsdaten für Zeitraum " + startDate + " bis " + endDate, e);
			return new ArrayList<>();
		}
	}

	public static Map<String, Object> loadMainDatabaseStatistics() {
		try {
			return PerformanceMonitor.getInstance().measureMethod("MainDatabaseRepository.loadMainDatabaseStatistics", () -> {
				// COUNT(CASE ...) counts only non-NULL CASE results, that is, rows with the named
				// status. For three active rows with statuses 'abgeschlossen', 'abgeschlossen' and
				// NULL, the counts are total 3, completed 2 and in progress 0. The DISTINCT counts
				// ignore NULL customers and raw materials.
				String sql = "SELECT COUNT(*) as total_MainDatabases, " +
					"COUNT(CASE WHEN p.Status = 'abgeschlossen' THEN 1 END) as completed_MainDatabases, " +
					"COUNT(CASE WHEN p.Status = 'in_bearbeitung' THEN 1 END) as in_progress_MainDatabases, " +
					"COUNT(DISTINCT h.Knd_ID) as unique_customers, " +
					"COUNT(DISTINCT a.Rohstoff) as unique_products " +
					"FROM Tabelle_Produktion p " +
					"LEFT JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
					"LEFT JOIN Tabelle_Hauptauftrag h ON a.Hauptauftrag_ID = h.Hauptauftrag_ID " +
					"WHERE (p.DeleteStatus IS NULL OR p.DeleteStatus = 'active')";
				Map<String, Object> statistics = new HashMap<>();
				try (Connection conn = DBManager.getConnection();
					 PreparedStatement stmt = conn.prepareStatement(sql);
					 ResultSet rs = stmt.executeQuery()) {
					// An aggregate without GROUP BY returns one row even for an empty table, so
					// all five keys are present as zeros. An empty map comes only from the error
					// path.
					if (rs.next()) {
						statistics.put("total_MainDatabases", rs.getInt("total_MainDatabases"));
						statistics.put("completed_MainDatabases", rs.getInt("completed_MainDatabases"));
						statistics.put("in_progress_MainDatabases", rs.getInt("in_progress_MainDatabases"));
						statistics.put("unique_customers", rs.getInt("unique_customers"));
						statistics.put("unique_products", rs.getInt("unique_products"));
					}
				}
				return statistics;
			});
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Produktionsstatistiken", e);
			return new HashMap<>();
		}
	}

	public static List<Map<String, Object>> loadMainDatabaseByType(String rohstoff) {
		try {
			return PerformanceMonitor.getInstance().measureMethod("MainDatabaseRepository.loadMainDatabaseByType", () -> {
				String sql = PRODUKTION_LIST_SELECT +
					"WHERE a.Rohstoff = ? AND (p.DeleteStatus IS NULL OR p.DeleteStatus = 'active') " +
					"ORDER BY p.Produktionsdatum DESC";
				List<Map<String, Object>> results = new ArrayList<>();
				try (Connection conn = DBManager.getConnection();
					 PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setString(1, rohstoff);
					try (ResultSet rs = stmt.executeQuery()) {
						while (rs.next()) {
							results.add(mapProduktionListRow(rs));
						}
					}
				}
				return results;
			});
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Produktionsdaten für Rohstoff " + rohstoff, e);
			return new ArrayList<>();
		}
	}

	public static boolean updateMainDatabaseStatus(int MainDatabaseId, String status) {
		try {
			return DBManager.inTransaction(conn -> {
				// The status text is written unchanged. The statistics query only counts
				// 'abgeschlossen' and 'in_bearbeitung', so other values show up only in the total.
				String sql = "UPDATE Tabelle_Produktion SET Status = ? WHERE Prod_ID = ?";
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setString(1, status);
					stmt.setInt(2, MainDatabaseId);
					int updated = stmt.executeUpdate();
					if (updated > 0) {
						cache.invalidateTable("Tabelle_Produktion");
						logger.logInfo("Produktionsstatus aktualisiert: ID " + MainDatabaseId + " -> " + status);
					}
					return updated > 0;
				}
			});
		} catch (SQLException e) {
			logger.logError("Fehler beim Aktualisieren des Produktionsstatus", e);
			return false;
		}
	}

	// -----------------------------------------------------------------------
	// Produktionspositionen
	// -----------------------------------------------------------------------

	/**
	 * Lädt alle Produktionspositionen für eine Produktion.
	 *
	 * @param conn   Datenbankverbindung
	 * @param prodId Produktions-ID
	 * @return Liste von Maps mit Positionsdaten (gebindeId, gebindeName, menge,
	 *         karton, verpackungseinheitId)
	 */
	public static List<Map<String, Object>> loadMainDatabasePositions(Connection conn, int prodId) {
		List<Map<String, Object>> positions = new ArrayList<>();
		try {
			// Hole alle Gebinde (alle Bezeichnungen)
			List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
			Map<Integer, String> gebindeIdToName = new HashMap<>();
			Map<Integer, Integer> gebindeIdToVeId = new HashMap<>(); // Verpackungseinheit_ID für jedes Gebinde
			for (Map<String, Object> gebindeItem : alleGebinde) {
				// The casts expect Integer and String values; any other type throws
				// ClassCastException, which the outer catch logs.
				Integer id = (Integer) gebindeItem.get("id");
				String bezeichnung = (String) gebindeItem.get("bezeichnung");
				Integer veId = (Integer) gebindeItem.get("verpackungseinheitId");
				if (id != null && bezeichnung != null) {
					gebindeIdToName.put(id, bezeichnung);
					if (veId != null) {
						gebindeIdToVeId.put(id, veId);
					}
				}
			}

			// Lade Positionen direkt mit JDBC
			// Wir laden nur aktive Positionen (Status = 'Aktiv')
			String sql = "SELECT Gebinde_ID, Menge, AnzVerpackungseinheit " +
				"FROM Tabelle_Produktionsposition " +
				"WHERE Prod_ID = ? AND Status = 'Aktiv' " +
				"ORDER BY Produktionsposition_ID";
			// Only the statement is closed here; the caller keeps ownership of conn.
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				stmt.setInt(1, prodId);
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						// getInt yields 0 for a NULL Gebinde_ID, which then simply misses the
						// lookup map unless a Gebinde with ID 0 exists.
						Integer gebindeId = rs.getInt("Gebinde_ID");
						String gebindeName = gebindeIdToName.get(gebindeId);
						// Positions whose Gebinde is not in the configuration are left out, so the
						// result can hold fewer entries than there are rows.
						if (gebindeName == null) {
							// Gebinde nicht gefunden - überspringe diese Position
							logger.logWarning("MainDatabaseRepository: Gebinde_ID " + gebindeId + " nicht gefunden");
							continue;
						}
						Map<String, Object> position = new HashMap<>();
						position.put("gebindeId", gebindeId);
						position.put("gebindeName", gebindeName);

						// Menge laden (kann NULL sein)
						Integer menge = rs.getInt("Menge");
						// getInt returns 0 for SQL NULL, so wasNull is what separates a stored 0
						// from NULL. The boxed value itself is never null.
						if (!rs.wasNull() && menge != null) {
							position.put("menge", menge);
						} else {
							position.put("menge", null);
						}

						// AnzVerpackungseinheit als karton speichern (kann NULL sein)
						Integer karton = rs.getInt("AnzVerpackungseinheit");
						if (!rs.wasNull() && karton != null) {
							position.put("karton", karton);
						} else {
							position.put("karton", null);
						}

						// Verpackungseinheit_ID für Gebinde aus Gebinde-Tabelle holen
						Integer veId = gebindeIdToVeId.get(gebindeId);
						// May be null when the Gebinde has no Verpackungseinheit configured.
						position.put("verpackungseinheitId", veId);
						
						positions.add(position);
					}
				}
			}
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Produktionspositionen für Prod_ID " + prodId, e);
		}
		// After an exception the positions collected so far are returned, not an empty list.
		return positions;
	}

	/**
	 * Speichert Produktionspositionen für eine Produktion.
	 */
	public static boolean saveMainDatabasePositions(Connection conn, int prodId, List<Map<String, Object>> positions) {
		// Replaces all positions of one production: delete, then reinsert. The method neither
		// commits nor rolls back, so whether a failure partway undoes the delete depends on the
		// caller's transaction on conn.
		try {
			// Validiere Verbindung
			if (conn == null || conn.isClosed()) {
				logger.logError("MainDatabaseRepository: Verbindung ist null oder geschlossen", 
					new SQLException("Verbindung nicht verfügbar"));
				return false;
			}

			// Lösche alte Positionen für diese Produktion
			try (PreparedStatement delStmt = conn.prepareStatement(
					"DELETE FROM Tabelle_Produktionsposition WHERE Prod_ID = ?")) {
				delStmt.setInt(1, prodId);
				delStmt.executeUpdate();
			}

			// Lade Gebinde-Mapping (Bezeichnung -> Gebinde_ID und Gebinde_ID -> Verpackungseinheit_ID)
			Map<String, Integer> gebindeNameToId = new HashMap<>();
			Map<Integer, Integer> gebindeIdToVeId = new HashMap<>();
			// Unlike the loader, this mapping is read through conn itself. It includes active
			// Gebinde plus every 'Sonstiges: ' entry regardless of status. With duplicate names,
			// the row later in Sortierung order wins.
			String gebindeSql = "SELECT g.Gebinde_ID, g.Bezeichnung, g.Verpackungseinheit_ID FROM Tabelle_Gebinde g " +
				"WHERE g.Status = 'Aktiv' OR g.Bezeichnung LIKE 'Sonstiges: %' " +
				"ORDER BY g.Sortierung";
			try (PreparedStatement gebindeStmt = conn.prepareStatement(gebindeSql)) {
				// The ResultSet is closed when its statement closes at the end of this try block.
				ResultSet gebindeRs = gebindeStmt.executeQuery();
				while (gebindeRs.next()) {
					Integer id = gebindeRs.getInt("Gebinde_ID");
					String bezeichnung = gebindeRs.getString("Bezeichnung");
					Integer veId = gebindeRs.getInt("Verpackungseinheit_ID");
					// Needed because getInt gives 0 for NULL, which would otherwise be stored as a
					// real Verpackungseinheit ID.
					if (gebindeRs.wasNull()) veId = null;
					if (id != null && bezeichnung != null) {
						gebindeNameToId.put(bezeichnung, id);
						// Speichere auch Verpackungseinheit_ID für jedes Gebinde
						if (veId != null) {
							gebindeIdToVeId.put(id, veId);
						}
					}
				}
			}

			// Speichere Positionen
			String sqlPosition = "INSERT INTO Tabelle_Produktionsposition " +
				"(Prod_ID, Gebinde_ID, Menge, Menge_Typ, Verpackungseinheit_ID, AnzVerpackungseinheit, AnzVerpackungseinheit_Typ, Status) " +
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
			
			for (Map<String, Object> position : positions) {
				String gebindeName = (String) position.get("gebindeName");
				// Blank names and the placeholder "Bitte Auswählen" are skipped silently.
				if (gebindeName == null || gebindeName.trim().isEmpty() || "Bitte Auswählen".equals(gebindeName)) {
					continue;
				}
				
				Integer gebindeId = gebindeNameToId.get(gebindeName);

				// Prüfe ob es ein temporäres Gebinde ist (beginnt mit "Sonstiges: ")
				// Dann müssen wir ggf. die Gebinde_ID des temporären Gebindes laden
				if (gebindeId == null && gebindeName.startsWith("Sonstiges: ")) {
					// Versuche, das temporäre Gebinde zu finden
					try {
						String sql = "SELECT Gebinde_ID FROM Tabelle_Gebinde WHERE Bezeichnung = ?";
						try (PreparedStatement stmt = conn.prepareStatement(sql)) {
							stmt.setString(1, gebindeName);
							try (ResultSet rs = stmt.executeQuery()) {
								if (rs.next()) {
									gebindeId = rs.getInt("Gebinde_ID");
								}
							}
						}
					} catch (SQLException e) {
						logger.logWarning("MainDatabaseRepository: Fehler beim Laden des temporären Gebindes '" + gebindeName + "': " + e.getMessage());
					}
					// Falls das temporäre Gebinde nicht gefunden wurde, verwende "Sonstiges"
					if (gebindeId == null) {
						gebindeId = gebindeNameToId.get("Sonstiges");
					}
				}

				// An unresolved Gebinde skips only this position; the save still reports success.
				if (gebindeId == null) {
					logger.logWarning("MainDatabaseRepository: Gebinde_ID für '" + gebindeName + "' nicht gefunden");
					continue;
				}

				Object mengeObj = position.get("menge");
				Object kartonObj = position.get("karton");

				// Values may be of any type and are compared as trimmed text, so Integer 12
				// becomes "12". Null and blank both count as empty.
				String mengeStr = mengeObj != null ? mengeObj.toString().trim() : "";
				String kartonStr = kartonObj != null ? kartonObj.toString().trim() : "";

				// Überspringe Positionen mit leeren Werten
				if (mengeStr.isEmpty() && kartonStr.isEmpty()) {
					continue;
				}

				// Validiere Verbindung vor jedem Insert
				try {
					// isValid waits up to 2 seconds. Failing here aborts with false after the
					// delete and any earlier inserts have already run on conn.
					if (conn.isClosed() || !conn.isValid(2)) {
						logger.logError("MainDatabaseRepository: Verbindung ist ungültig oder geschlossen während der Schleife", 
							new SQLException("Verbindung ungültig"));
						return false;
					}
				} catch (SQLException e) {
					logger.logError("MainDatabaseRepository: Fehler beim Validieren der Verbindung in der Schleife", e);
					return false;
				}

				// Verwende try-with-resources um sicherzustellen, dass PreparedStatement geschlossen wird
				try (PreparedStatement posPs = conn.prepareStatement(sqlPosition)) {
					posPs.setInt(1, prodId);
					posPs.setInt(2, gebindeId);

					// Menge (kann NULL sein)
					if (!mengeStr.isEmpty()) {
						// Text that is not a whole number, such as "12,5" or "abc", is stored as
						// NULL instead of failing the save.
						try {
							posPs.setInt(3, Integer.parseInt(mengeStr));
						} catch (NumberFormatException e) {
							posPs.setNull(3, java.sql.Types.INTEGER);
						}
					} else {
						posPs.setNull(3, java.sql.Types.INTEGER);
					}

					// Menge_Typ: Für "Sonstiges: X" verwende die Einheit aus der Gebinde-Tabelle
					String mengeTyp = "Stueck"; // Standard: Stueck
					// The unit is read by the resolved ID. After the fallback to plain
					// "Sonstiges", this is that Gebinde's Einheit, and a blank Einheit keeps
					// "Stueck".
					if (gebindeName.startsWith("Sonstiges: ")) {
						// Lade die Einheit des temporären Gebindes
						try {
							String sql = "SELECT Einheit FROM Tabelle_Gebinde WHERE Gebinde_ID = ?";
							try (PreparedStatement stmt = conn.prepareStatement(sql)) {
								stmt.setInt(1, gebindeId);
								try (ResultSet rs = stmt.executeQuery()) {
									if (rs.next()) {
										String einheit = rs.getString("Einheit");
										if (einheit != null && !einheit.trim().isEmpty()) {
											mengeTyp = einheit.trim();
										}
									}
								}
							}
						} catch (SQLException e) {
							logger.logWarning("MainDatabaseRepository: Fehler beim Laden der Einheit für Gebinde_ID " + gebindeId + ": " + e.getMessage());
						}
					}
					posPs.setString(4, mengeTyp);

					// Verpackungseinheit_ID aus Tabelle_Gebinde (NULL, falls keine hinterlegt)
					Integer veId = gebindeIdToVeId.get(gebindeId);
					if (veId != null) {
						posPs.setInt(5, veId);
					} else {
						posPs.setNull(5, java.sql.Types.INTEGER);
					}

					// AnzVerpackungseinheit (Karton) - kann NULL sein
					if (!kartonStr.isEmpty()) {
						try {
							posPs.setInt(6, Integer.parseInt(kartonStr));
						} catch (NumberFormatException e) {
							posPs.setNull(6, java.sql.Types.INTEGER);
						}
					} else {
						posPs.setNull(6, java.sql.Types.INTEGER);
					}

					// AnzVerpackungseinheit_Typ (immer "Stueck" für Positionen)
					posPs.setString(7, "Stueck");

					// Status (immer "Aktiv" für gespeicherte Positionen)
					posPs.setString(8, "Aktiv");

					posPs.executeUpdate();
				}
			}
			
			// Also true when every position was skipped and nothing was inserted.
			return true;
		} catch (Exception e) {
			logger.logError("Fehler beim Speichern der Produktionspositionen für Prod_ID " + prodId, e);
			return false;
		}
	}

	// -----------------------------------------------------------------------
	// Private Hilfsmethode
	// -----------------------------------------------------------------------

	private static Map<String, Object> mapProduktionListRow(ResultSet rs) throws SQLException {
		Map<String, Object> row = new HashMap<>();
		// The key is renamed from Prod_ID to Produktions_ID for callers. Knd_ID becomes 0 when the
		// production has no main order, because getInt maps NULL to 0.
		row.put("Produktions_ID", rs.getInt("Prod_ID"));
		row.put("Knd_ID", rs.getInt("Knd_ID"));
		row.put("Rohstoff", rs.getString("Rohstoff"));
		row.put("Verarbeitung", rs.getString("Verarbeitung"));
		row.put("Filtration", rs.getString("Filtration"));
		// The date is read as a string, so its format is whatever the driver renders. The column
		// labels must match PRODUKTION_LIST_SELECT.
		row.put("Produktionsdatum", rs.getString("Produktionsdatum"));
		row.put("Status", rs.getString("Status"));
		row.put("KundenName", rs.getString("KundenName"));
		row.put("KundenOrt", rs.getString("KundenOrt"));
		return row;
	}
}
