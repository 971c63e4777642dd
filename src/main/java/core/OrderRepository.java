/*
 * Reads and writes main orders (Tabelle_Hauptauftrag) and their sub-orders (Tabelle_Auftrag)
 * through static JDBC methods. Write methods run their statement inside DBManager.inTransaction
 * and read back the generated key or the affected-row count. On success they invalidate the
 * touched tables in the shared DatabaseCache, and they turn any SQLException into -1 or false
 * after logging it. insertOrder creates a main order and its first sub-order on one connection, so
 * the sub-order row carries the new main order ID. Read methods take a plain connection from
 * DBManager, map each row to a HashMap keyed by column name, and return an empty list on failure;
 * the two check methods count sub-order rows by normalised status.
 */
package core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import model.AuftragStatus;

import util.CommonUtils;
import util.DatabaseCache;
import util.LogManager;
import util.PerformanceMonitor;

/**
 * Repository für Auftrags-bezogene Datenbankoperationen.
 * Verwendet DBManager für Verbindungen und Transaktionen.
 */
public class OrderRepository {
	
	/**
	 * Shared singleton logger. Every failure path writes here instead of rethrowing, so callers
	 * only ever see -1, false or an empty list.
	 */
	private static final LogManager logger = LogManager.getInstance();
	/**
	 * Shared cache. After each successful write its entries for the written tables are
	 * invalidated, so later cached reads of Tabelle_Auftrag or Tabelle_Hauptauftrag are refetched.
	 */
	private static final DatabaseCache cache = DatabaseCache.getInstance();

	/**
	 * Fügt einen neuen Auftrag ein
	 *
	 * @param kndId Kunden-ID
	 * @param art Auftragsart
	 * @param datum Erstellungsdatum
	 * @return Auftrag_ID oder -1 bei Fehler
	 */
	public static int insertOrder(int kndId, String art, String datum) {
		try {
			// The main-order insert and the sub-order insert both use the conn handed in by
			// inTransaction, so the sub-order's Hauptauftrag_ID refers to a row created on the
			// same connection.
			return DBManager.inTransaction(conn -> {
				// Schritt 1: Hauptauftrag erstellen
				int hauptauftragId = insertMainOrderInternal(conn, kndId, datum, null);
				// -1 is the helper's failure marker. Returning it here skips the sub-order insert
				// and hands -1 straight to the caller.
				if (hauptauftragId == -1) {
					logger.logError("Fehler beim Erstellen des Hauptauftrags", new Exception("Hauptauftrag konnte nicht erstellt werden"));
					return -1;
				}
				
				// Schritt 2: Ersten Auftrag für diesen Hauptauftrag erstellen
				String sql = "INSERT INTO Tabelle_Auftrag (Hauptauftrag_ID, Knd_ID, Rohstoff, Datum, Status) VALUES (?, ?, ?, ?, 'begonnen')";
				try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
					stmt.setInt(1, hauptauftragId);
					stmt.setInt(2, kndId);
					stmt.setString(3, art);

					// Parse date
					Timestamp timestamp = Config.parseGermanDateToTimestamp(datum);
					// parseGermanDateToTimestamp returning null does not stop the insert; the
					// current local date and time is stored in its place.
					if (timestamp != null) {
						stmt.setTimestamp(4, timestamp);
					} else {
						stmt.setTimestamp(4, Timestamp.valueOf(java.time.LocalDateTime.now()));
					}

					int rowsInserted = stmt.executeUpdate();

					// Only a positive row count together with a readable generated key yields an
					// ID; every other outcome returns -1.
					if (rowsInserted > 0) {
						ResultSet keys = stmt.getGeneratedKeys();
						if (keys.next()) {
							int orderId = keys.getInt(1);
							// Both tables are invalidated because this call wrote a row into each
							// of them.
							cache.invalidateTable("Tabelle_Auftrag");
							cache.invalidateTable("Tabelle_Hauptauftrag");
							logger.logInfo("Auftrag erfolgreich erstellt mit ID: " + orderId);
							return orderId;
						}
					}
					return -1;
				}
			});
		} catch (SQLException e) {
			logger.logError("Fehler beim Einfügen des Auftrags", e);
			return -1;
		}
	}
	
	/**
	 * Interne Methode für Hauptauftrag-Erstellung innerhalb einer Transaktion
	 */
	private static int insertMainOrderInternal(Connection conn, int kndId, String datum, String bemerkung) {
		// Runs on the caller's connection and never opens or closes it, so the caller owns the
		// transaction. SQLExceptions are caught here and become -1, which is why insertOrder
		// checks for -1 rather than expecting an exception.
		try {
			String sql = "INSERT INTO Tabelle_Hauptauftrag (Knd_ID, Datum, Bemerkung) VALUES (?, ?, ?)";

			try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
				stmt.setInt(1, kndId);

				// Parse date
				Timestamp timestamp = Config.parseGermanDateToTimestamp(datum);
				if (timestamp != null) {
					stmt.setTimestamp(2, timestamp);
				} else {
					stmt.setTimestamp(2, Timestamp.valueOf(java.time.LocalDateTime.now()));
				}

				// bemerkung may be null, and insertOrder always passes null, so the value goes
				// through CommonUtils.setNullableString rather than setString.
				CommonUtils.setNullableString(stmt, 3, bemerkung);

				int rowsInserted = stmt.executeUpdate();

				if (rowsInserted > 0) {
					ResultSet keys = stmt.getGeneratedKeys();
					if (keys.next()) {
						int hauptauftragId = keys.getInt(1);
						logger.logInfo("Hauptauftrag erstellt mit ID: " + hauptauftragId);
						cache.invalidateTable("Tabelle_Hauptauftrag");
						cache.invalidateTable("Tabelle_Auftrag");
						return hauptauftragId;
					}
				}
				return -1;
			}
		} catch (SQLException e) {
			logger.logError("Fehler beim Einfügen des Hauptauftrags", e);
			return -1;
		}
	}
	
	/**
	 * Erstellt einen neuen Hauptauftrag
	 *
	 * @param kndId Kunden-ID
	 * @param datum Erstellungsdatum
	 * @param bemerkung Bemerkung
	 * @return Hauptauftrag_ID oder -1 bei Fehler
	 */
	public static int insertMainOrder(int kndId, String datum, String bemerkung) {
		try {
			// Wraps the internal helper in its own transaction so that it can be called on its
			// own. The helper catches its own SQLExceptions, so this catch only sees errors raised
			// by inTransaction itself.
			return DBManager.inTransaction(conn -> 
				insertMainOrderInternal(conn, kndId, datum, bemerkung)
			);
		} catch (SQLException e) {
			logger.logError("Fehler beim Erstellen des Hauptauftrags", e);
			return -1;
		}
	}
	
	/**
	 * Erstellt einen Subauftrag zu einem bestehenden Hauptauftrag
	 *
	 * @param hauptauftragId Hauptauftrag-ID
	 * @param kndId Kunden-ID
	 * @param art Auftragsart
	 * @param datum Erstellungsdatum
	 * @return Auftrag_ID oder -1 bei Fehler
	 */
	public static int insertSubOrder(int hauptauftragId, int kndId, String art, String datum) {
		try {
			// Unlike insertOrder, no main order is created here. hauptauftragId is used exactly as
			// given and is not checked, and only Tabelle_Auftrag is invalidated on success.
			return DBManager.inTransaction(conn -> {
				String sql = "INSERT INTO Tabelle_Auftrag (Hauptauftrag_ID, Knd_ID, Rohstoff, Datum, Status) VALUES (?, ?, ?, ?, 'begonnen')";
				try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
					stmt.setInt(1, hauptauftragId);
					stmt.setInt(2, kndId);
					stmt.setString(3, art);

					// Parse date
					Timestamp timestamp = Config.parseGermanDateToTimestamp(datum);
					// Same date fallback as in insertOrder: an unparseable datum is replaced by
					// the current time.
					if (timestamp != null) {
						stmt.setTimestamp(4, timestamp);
					} else {
						stmt.setTimestamp(4, Timestamp.valueOf(java.time.LocalDateTime.now()));
					}

					int rowsInserted = stmt.executeUpdate();

					if (rowsInserted > 0) {
						ResultSet keys = stmt.getGeneratedKeys();
						if (keys.next()) {
							int subOrderId = keys.getInt(1);
							cache.invalidateTable("Tabelle_Auftrag");
							logger.logInfo("Subauftrag erfolgreich erstellt mit ID: " + subOrderId);
							return subOrderId;
						}
					}
					return -1;
				}
			});
		} catch (SQLException e) {
			logger.logError("Fehler beim Erstellen des Subauftrags", e);
			return -1;
		}
	}
	
	/**
	 * Erstellt einen Subauftrag mit erweiterten Parametern
	 *
	 * @param hauptauftragId Hauptauftrag-ID
	 * @param kndId Kunden-ID
	 * @param art Auftragsart (Rohstoff)
	 * @param haltbarkeit Haltbarkeit (optional)
	 * @param verarbeitung Verarbeitungsinfo (optional)
	 * @param datum Erstellungsdatum
	 * @return Auftrag_ID oder -1 bei Fehler
	 */
	public static int insertSubOrder(int hauptauftragId, int kndId, String art, String haltbarkeit, 
	                                 String verarbeitung, String datum) {
		try {
			return DBManager.inTransaction(conn -> {
				String sql = "INSERT INTO Tabelle_Auftrag (Hauptauftrag_ID, Knd_ID, Rohstoff, Verarbeitung, Filtration, Datum, Status) " +
						"VALUES (?, ?, ?, ?, ?, ?, 'begonnen')";
				try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
					stmt.setInt(1, hauptauftragId);
					stmt.setInt(2, kndId);
					stmt.setString(3, art);
					// Either optional value may be null, so both go through setNullableString.
					// This pushes the timestamp to placeholder 6.
					CommonUtils.setNullableString(stmt, 4, haltbarkeit);
					CommonUtils.setNullableString(stmt, 5, verarbeitung);

					// Parse date
					Timestamp timestamp = Config.parseGermanDateToTimestamp(datum);
					if (timestamp != null) {
						stmt.setTimestamp(6, timestamp);
					} else {
						stmt.setTimestamp(6, Timestamp.valueOf(java.time.LocalDateTime.now()));
					}

					int rowsInserted = stmt.executeUpdate();

					if (rowsInserted > 0) {
						ResultSet keys = stmt.getGeneratedKeys();
						if (keys.next()) {
							int subOrderId = keys.getInt(1);
							cache.invalidateTable("Tabelle_Auftrag");
							logger.logInfo("Subauftrag mit erweiterten Parametern erstellt mit ID: " + subOrderId);
							return subOrderId;
						}
					}
					return -1;
				}
			});
		} catch (SQLException e) {
			logger.logError("Fehler beim Erstellen des Subauftrags", e);
			return -1;
		}
	}
	
	/**
	 * Lädt alle Hauptaufträge mit Kundeninformationen
	 * @return Liste von Hauptauftrag-Daten als Maps
	 */
	public static java.util.List<java.util.Map<String, Object>> loadMainOrders() {
		try {
			// The query runs inside PerformanceMonitor.measureMethod under this label, and its
			// list is returned as is. Any exception from the query or the monitor is logged and
			// replaced by an empty list, so an empty result can mean either no orders or a
			// failure.
			return PerformanceMonitor.getInstance().measureMethod("OrderRepository.loadMainOrders", () -> {
				// Only main orders with an ID of 1000 or higher are listed, newest Datum first.
				// Organisations show Organisationsname and people show 'Vorname Name'. The LEFT
				// JOIN keeps main orders that have no matching customer. For those rows
				// IstOrganisation is NULL, so the ELSE branch yields a single space as KundenName
				// and KundenOrt is null.
				String sql = "SELECT ha.Hauptauftrag_ID, ha.Knd_ID, ha.Datum, ha.Bemerkung, ha.Status, " +
						"CASE WHEN k.IstOrganisation = TRUE THEN COALESCE(k.Organisationsname, '') " +
						"ELSE CONCAT(COALESCE(k.Vorname, ''), ' ', COALESCE(k.Name, '')) END as KundenName, " +
						"k.Ort as KundenOrt " +
						"FROM Tabelle_Hauptauftrag ha " +
						"LEFT JOIN Tabelle_Kunde k ON ha.Knd_ID = k.CustomerID " +
						"WHERE ha.Hauptauftrag_ID >= 1000 " +
						"ORDER BY ha.Datum DESC";
				
				java.util.List<java.util.Map<String, Object>> results = new java.util.ArrayList<>();
				
				// Uses a plain connection from DBManager rather than a transaction.
				// try-with-resources closes the result set, then the statement, then the
				// connection.
				try (Connection conn = DBManager.getConnection();
				     PreparedStatement stmt = conn.prepareStatement(sql);
				     ResultSet rs = stmt.executeQuery()) {
					
					while (rs.next()) {
						java.util.Map<String, Object> order = new java.util.HashMap<>();
						order.put("Hauptauftrag_ID", rs.getInt("Hauptauftrag_ID"));
						order.put("Knd_ID", rs.getInt("Knd_ID"));
						// Datum is read with getString, so the map holds the driver's text form of
						// the column rather than a Timestamp.
						order.put("Datum", rs.getString("Datum"));
						order.put("Bemerkung", rs.getString("Bemerkung"));
						order.put("Status", rs.getString("Status"));
						order.put("KundenName", rs.getString("KundenName"));
						order.put("KundenOrt", rs.getString("KundenOrt"));
						results.add(order);
					}
				}
				
				return results;
			});
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Hauptaufträge", e);
			return new java.util.ArrayList<>();
		}
	}
	
	/**
	 * Lädt alle Subaufträge für einen Hauptauftrag
	 * @param hauptauftragId Hauptauftrag-ID
	 * @return Liste von Subauftrag-Daten als Maps
	 */
	public static java.util.List<java.util.Map<String, Object>> loadSubOrders(int hauptauftragId) {
		try {
			return PerformanceMonitor.getInstance().measureMethod("OrderRepository.loadSubOrders", () -> {
				// Selects the rows of one main order, newest first. An unknown hauptauftragId
				// gives an empty list, which looks the same as a failure.
				String sql = "SELECT Auftrag_ID, Hauptauftrag_ID, Knd_ID, Rohstoff, Verarbeitung, Filtration, Datum, Status, Bemerkung " +
						"FROM Tabelle_Auftrag " +
						"WHERE Hauptauftrag_ID = ? " +
						"ORDER BY Datum DESC";
				
				java.util.List<java.util.Map<String, Object>> results = new java.util.ArrayList<>();
				
				try (Connection conn = DBManager.getConnection();
				     PreparedStatement stmt = conn.prepareStatement(sql)) {
					
					stmt.setInt(1, hauptauftragId);
					
					try (ResultSet rs = stmt.executeQuery()) {
						while (rs.next()) {
							java.util.Map<String, Object> order = new java.util.HashMap<>();
							order.put("Auftrag_ID", rs.getInt("Auftrag_ID"));
							order.put("Hauptauftrag_ID", rs.getInt("Hauptauftrag_ID"));
							order.put("Knd_ID", rs.getInt("Knd_ID"));
							order.put("Rohstoff", rs.getString("Rohstoff"));
							order.put("Verarbeitung", rs.getString("Verarbeitung"));
							order.put("Filtration", rs.getString("Filtration"));
							order.put("Datum", rs.getString("Datum"));
							order.put("Status", rs.getString("Status"));
							order.put("Bemerkung", rs.getString("Bemerkung"));
							results.add(order);
						}
					}
				}
				
				return results;
			});
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Subaufträge", e);
			return new java.util.ArrayList<>();
		}
	}

	/**
	 * Aktualisiert den Status eines Hauptauftrags
	 * @param hauptauftragId Hauptauftrag-ID
	 * @param status Neuer Status
	 * @return true wenn erfolgreich
	 */
	public static boolean updateMainOrderStatus(int hauptauftragId, String status) {
		try {
			// status is written exactly as given and is not checked against any known values. A
			// non-matching ID updates zero rows and returns false without touching the cache.
			return DBManager.inTransaction(conn -> {
				String sql = "UPDATE Tabelle_Hauptauftrag SET Status = ? WHERE Hauptauftrag_ID = ?";
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setString(1, status);
					stmt.setInt(2, hauptauftragId);

					int updated = stmt.executeUpdate();
					// The cache is invalidated only when a row actually changed.
					if (updated > 0) {
						cache.invalidateTable("Tabelle_Hauptauftrag");
						logger.logInfo("Hauptauftrag-Status aktualisiert: ID " + hauptauftragId + " -> " + status);
					}
					return updated > 0;
				}
			});
		} catch (SQLException e) {
			logger.logError("Fehler beim Aktualisieren des Hauptauftrag-Status", e);
			return false;
		}
	}
	
	/**
	 * Prüft ob alle Subaufträge eines Hauptauftrags abgeschlossen sind
	 * @param hauptauftragId Hauptauftrag-ID
	 * @return true wenn alle Subaufträge "Fertig" sind
	 */
	public static boolean areAllSubOrdersCompleted(int hauptauftragId) {
		// Worked example: 3 sub-orders, 2 of them in a finished status, gives total 3 and
		// completed 2, so the result is false.
		try {
			// Alle in AuftragStatus.SQL_FERTIG_WERTE gelisteten Varianten zaehlen als abgeschlossen.
			String sql = "SELECT COUNT(*) as total, " +
					"SUM(CASE WHEN LOWER(TRIM(COALESCE(Status, ''))) IN (" + AuftragStatus.SQL_FERTIG_WERTE + 
					") THEN 1 ELSE 0 END) as completed " +
					"FROM Tabelle_Auftrag WHERE Hauptauftrag_ID = ?";
			
			try (Connection conn = DBManager.getConnection()) {
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setInt(1, hauptauftragId);
					
					try (ResultSet rs = stmt.executeQuery()) {
						if (rs.next()) {
							int total = rs.getInt("total");
							int completed = rs.getInt("completed");
							// total > 0 makes a main order with no sub-orders count as not
							// completed. In that case COUNT(*) is 0 and SUM is NULL, which getInt
							// reads as 0, so without the check 0 == 0 would return true.
							return total > 0 && total == completed;
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.logError("Fehler beim Pr\u00fcfen der Subauftrag-Abschl\u00fcsse", e);
		}
		
		// Reached on SQLException. This aggregate query without GROUP BY always returns exactly
		// one row, so the normal path never gets here.
		return false;
	}
	
	/**
	 * Prüft ob ein Hauptauftrag bereits gestartet wurde (mindestens ein Subauftrag hat Status
	 * "begonnen", "beendet", "abgeschlossen" oder "in_bearbeitung")
	 * @param hauptauftragId Hauptauftrag-ID
	 * @return true wenn bereits gestartet
	 */
	public static boolean isMainOrderStarted(int hauptauftragId) {
		try {
			// Applies the same normalisation as areAllSubOrdersCompleted: a NULL status counts as
			// empty, then it is trimmed and lower-cased. Every insert in this class sets
			// 'begonnen', so any sub-order created here makes the main order count as started.
			// Rows with only NULL or other statuses do not.
			String sql = "SELECT COUNT(*) FROM Tabelle_Auftrag " +
					"WHERE Hauptauftrag_ID = ? AND LOWER(TRIM(COALESCE(Status, ''))) IN ('begonnen', 'beendet', 'abgeschlossen', 'in_bearbeitung')";
			
			try (Connection conn = DBManager.getConnection()) {
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setInt(1, hauptauftragId);
					
					try (ResultSet rs = stmt.executeQuery()) {
						if (rs.next()) {
							return rs.getInt(1) > 0;
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.logError("Fehler beim Pr\u00fcfen des Hauptauftrag-Status", e);
		}
		
		// Also the result when the query fails, so a database error reads as 'not started'.
		return false;
	}

	/**
	 * Aktualisiert die Bemerkung eines Auftrags
	 *
	 * @param auftragId Auftrag-ID
	 * @param bemerkung Neue Bemerkung
	 * @return true wenn erfolgreich
	 */
	public static boolean updateOrderRemark(int auftragId, String bemerkung) {
		try {
			// The remark of a single sub-order is set. A null bemerkung is passed through
			// setNullableString, and only Tabelle_Auftrag is invalidated when a row changed.
			return DBManager.inTransaction(conn -> {
				String sql = "UPDATE Tabelle_Auftrag SET Bemerkung = ? WHERE Auftrag_ID = ?";
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					CommonUtils.setNullableString(stmt, 1, bemerkung);
					stmt.setInt(2, auftragId);

					int updated = stmt.executeUpdate();
					if (updated > 0) {
						cache.invalidateTable("Tabelle_Auftrag");
						logger.logInfo("Auftrag-Bemerkung aktualisiert: ID " + auftragId);
					}
					return updated > 0;
				}
			});
		} catch (SQLException e) {
			logger.logError("Fehler beim Aktualisieren der Auftrag-Bemerkung", e);
			return false;
		}
	}

	/**
	 * Aktualisiert die Bemerkung eines Hauptauftrags
	 *
	 * @param hauptauftragId Hauptauftrag-ID
	 * @param bemerkung Neue Bemerkung
	 * @return true wenn erfolgreich
	 */
	public static boolean updateMainOrderRemark(int hauptauftragId, String bemerkung) {
		try {
			// Same pattern as updateOrderRemark but on Tabelle_Hauptauftrag, so only that table's
			// cache entries are dropped. A missing ID yields false.
			return DBManager.inTransaction(conn -> {
				String sql = "UPDATE Tabelle_Hauptauftrag SET Bemerkung = ? WHERE Hauptauftrag_ID = ?";
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					CommonUtils.setNullableString(stmt, 1, bemerkung);
					stmt.setInt(2, hauptauftragId);

					int updated = stmt.executeUpdate();
					if (updated > 0) {
						cache.invalidateTable("Tabelle_Hauptauftrag");
						logger.logInfo("Hauptauftrag-Bemerkung aktualisiert: ID " + hauptauftragId);
					}
					return updated > 0;
				}
			});
		} catch (SQLException e) {
			logger.logError("Fehler beim Aktualisieren der Hauptauftrag-Bemerkung", e);
			return false;
		}
	}
}
