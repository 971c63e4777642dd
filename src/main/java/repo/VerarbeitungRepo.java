/*
 * Loads and stores rows of Tabelle_Verarbeitung as VerarbeitungDTO objects and manages the
 * _GebindeFreigabe rows that link them to Gebinde IDs. Every read maps a row through mapRow, which
 * fills the base fields and hands the ErpTransfer columns to ErpTransferJdbc, and then loads the
 * Staffel data for that ID through ErpTransferStaffelSupport. Insert and update bind the same
 * fifteen columns in the same order and then save the Staffel data. Delete removes the Staffel
 * data before the row itself. The caller owns the connection and any transaction around these
 * calls.
 */
package repo;

import dto.ErpTransferStammdatenTyp;
import dto.VerarbeitungDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerarbeitungRepo {

	/**
	 * Every SELECT in this class uses this list. mapRow reads columns by name, so their order here
	 * does not matter, but each column it reads, such as Haltbarkeit_Tage or Icon_Pfad, must stay
	 * listed.
	 */
	private static final String SELECT_COLS = "Verarbeitung_ID, Bezeichnung, Status, ProduktionsKonto_Verarbeitung_Kategorie_ID, Haltbarkeit_Tage, Icon_Pfad, ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, ErpTransferMwstId, ErpTransferMwstSatz, ErpTransferErfolgskonto, ErpTransferZusatztext, ErpTransferSyncStatus, ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus";

	private static VerarbeitungDTO mapRow(ResultSet rs) throws SQLException {
		int tage = rs.getInt("Haltbarkeit_Tage");
		// getInt returns 0 for SQL NULL, and wasNull refers only to the last column read, so this
		// check must come right after the read. A NULL Haltbarkeit_Tage therefore becomes null,
		// not 0.
		Integer haltbarkeitTage = rs.wasNull() ? null : tage;
		VerarbeitungDTO dto = new VerarbeitungDTO(
			rs.getInt("Verarbeitung_ID"),
			rs.getString("Bezeichnung"),
			rs.getString("Status"),
			haltbarkeitTage
		);
		int vk = rs.getInt("ProduktionsKonto_Verarbeitung_Kategorie_ID");
		// Same pattern: a NULL category ID stays null instead of turning into 0.
		dto.setProdIstVerarbeitungKategorieId(rs.wasNull() ? null : vk);
		dto.setIconPfad(readIconPfad(rs));
		ErpTransferJdbc.read(rs, dto);
		return dto;
	}

	private static VerarbeitungDTO mapRowWithStaffeln(Connection conn, ResultSet rs) throws SQLException {
		VerarbeitungDTO dto = mapRow(rs);
		// This runs one more load per row on the same connection while the caller's ResultSet is
		// still open, so a list of N rows issues N extra loads.
		ErpTransferStaffelSupport.load(conn, ErpTransferStammdatenTyp.VERARBEITUNG,
			dto.getVerarbeitungId(), dto);
		return dto;
	}

	private static void setIconPfad(PreparedStatement stmt, int index, String iconPfad) throws SQLException {
		// Blank or whitespace-only paths are stored as NULL and all others are trimmed, e.g. "
		// icons/a.png " is written as "icons/a.png". readIconPfad applies the same rule when
		// reading.
		if (iconPfad != null && !iconPfad.isBlank()) {
			stmt.setString(index, iconPfad.trim());
		} else {
			stmt.setNull(index, java.sql.Types.VARCHAR);
		}
	}

	private static String readIconPfad(ResultSet rs) throws SQLException {
		String icon = rs.getString("Icon_Pfad");
		// A stored blank value reads back as null, so a DTO never carries an empty icon path.
		return rs.wasNull() || icon == null || icon.isBlank() ? null : icon.trim();
	}

	/**
	 * Lädt eine Haltbarkeit anhand der ID.
	 * 
	 * @param conn Connection
	 * @param verarbeitungId ID der Haltbarkeit
	 * @return VerarbeitungDTO oder null wenn nicht gefunden
	 * @throws SQLException Bei Datenbankfehlern
	 */
	public VerarbeitungDTO findById(Connection conn, int verarbeitungId) throws SQLException {
		String sql = "SELECT " + SELECT_COLS + " FROM Tabelle_Verarbeitung WHERE Verarbeitung_ID = ?";
		
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setInt(1, verarbeitungId);
			
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					return mapRowWithStaffeln(conn, rs);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Sucht eine Haltbarkeit anhand der Bezeichnung.
	 * 
	 * @param conn Connection
	 * @param bezeichnung Bezeichnung der Haltbarkeit
	 * @return VerarbeitungDTO oder null wenn nicht gefunden
	 * @throws SQLException Bei Datenbankfehlern
	 */
	public VerarbeitungDTO findByBezeichnung(Connection conn, String bezeichnung) throws SQLException {
		// A null or blank name returns null without querying the database.
		if (bezeichnung == null || bezeichnung.isBlank()) {
			return null;
		}

		String sql = "SELECT " + SELECT_COLS + " FROM Tabelle_Verarbeitung WHERE Bezeichnung = ?";

		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			// The name is trimmed before comparison, so " Filet " finds "Filet". If several rows
			// share the name, only the first row the database returns is used.
			stmt.setString(1, bezeichnung.trim());
			
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					return mapRowWithStaffeln(conn, rs);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Lädt alle Haltbarkeiten.
	 * 
	 * @param conn Connection
	 * @return Liste aller Haltbarkeiten
	 * @throws SQLException Bei Datenbankfehlern
	 */
	public List<VerarbeitungDTO> findAll(Connection conn) throws SQLException {
		String sql = "SELECT " + SELECT_COLS + " FROM Tabelle_Verarbeitung ORDER BY Bezeichnung";

		List<VerarbeitungDTO> results = new ArrayList<>();
		
		try (PreparedStatement stmt = conn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery()) {
			
			while (rs.next()) {
				results.add(mapRowWithStaffeln(conn, rs));
			}
		}
		
		return results;
	}

	/**
	 * Lädt alle aktiven Haltbarkeiten.
	 * 
	 * @param conn Connection
	 * @return Liste aller aktiven Haltbarkeiten
	 * @throws SQLException Bei Datenbankfehlern
	 */
	public List<VerarbeitungDTO> findAktive(Connection conn) throws SQLException {
		// The literal 'Aktiv' matches the status that insert writes when the DTO has none.
		String sql = "SELECT " + SELECT_COLS + " FROM Tabelle_Verarbeitung WHERE Status = 'Aktiv' ORDER BY Bezeichnung";

		List<VerarbeitungDTO> results = new ArrayList<>();
		
		try (PreparedStatement stmt = conn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery()) {
			
			while (rs.next()) {
				results.add(mapRowWithStaffeln(conn, rs));
			}
		}
		
		return results;
	}
	
	/**
	 * Fügt eine neue Haltbarkeit ein.
	 *
	 * @param conn      Connection
	 * @param dto VerarbeitungDTO mit den Daten
	 * @return Generierte ID der neuen Haltbarkeit
	 * @throws SQLException Bei Datenbankfehlern
	 */
	public int insert(Connection conn, VerarbeitungDTO dto) throws SQLException {
		String sql = "INSERT INTO Tabelle_Verarbeitung (Bezeichnung, Status, ProduktionsKonto_Verarbeitung_Kategorie_ID, Haltbarkeit_Tage, Icon_Pfad, ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, ErpTransferMwstId, ErpTransferMwstSatz, ErpTransferErfolgskonto, ErpTransferZusatztext, ErpTransferSyncStatus, ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			
			stmt.setString(1, dto.getBezeichnung());
			// A null status defaults to "Aktiv". update has no such default and binds the status
			// as given.
			stmt.setString(2, dto.getStatus() != null ? dto.getStatus() : "Aktiv");

			// Buchhaltungs-felder
			if (dto.getProdIstVerarbeitungKategorieId() != null) {
				stmt.setInt(3, dto.getProdIstVerarbeitungKategorieId());
			} else {
				stmt.setNull(3, java.sql.Types.INTEGER);
			}

			if (dto.getHaltbarkeitTage() != null) {
				stmt.setInt(4, dto.getHaltbarkeitTage());
			} else {
				stmt.setNull(4, java.sql.Types.INTEGER);
			}

			setIconPfad(stmt, 5, dto.getIconPfad());
			// The SQL lists ten ErpTransfer columns after Icon_Pfad, and they fill placeholders 6
			// to 15.
			ErpTransferJdbc.bind(stmt, 6, dto);
			
			stmt.executeUpdate();
			
			try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
				if (generatedKeys.next()) {
					int id = generatedKeys.getInt(1);
					// Staffel data can only be saved once the generated ID is known, which is why
					// this step follows the insert.
					ErpTransferStaffelSupport.save(conn, ErpTransferStammdatenTyp.VERARBEITUNG, id, dto);
					return id;
				} else {
					// When the driver returns no key, the row has already been inserted but no
					// Staffel data is saved.
					throw new SQLException("Fehler beim Abrufen der generierten Verarbeitung_ID");
				}
			}
		}
	}
	
	/**
	 * Aktualisiert eine bestehende Haltbarkeit.
	 *
	 * @param conn      Connection
	 * @param dto VerarbeitungDTO mit den zu aktualisierenden Daten
	 * @throws SQLException Bei Datenbankfehlern
	 */
	public void update(Connection conn, VerarbeitungDTO dto) throws SQLException {
		String sql = "UPDATE Tabelle_Verarbeitung SET Bezeichnung = ?, Status = ?, ProduktionsKonto_Verarbeitung_Kategorie_ID = ?, Haltbarkeit_Tage = ?, Icon_Pfad = ?, ErpTransferArtikelNr = ?, ErpTransferEinheit = ?, ErpTransferPreis = ?, ErpTransferMwstId = ?, ErpTransferMwstSatz = ?, ErpTransferErfolgskonto = ?, ErpTransferZusatztext = ?, ErpTransferSyncStatus = ?, ErpTransferRechnungsbezeichnung = ?, ErpTransferMengenPreisModus = ? WHERE Verarbeitung_ID = ?";

		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			
			stmt.setString(1, dto.getBezeichnung());
			stmt.setString(2, dto.getStatus());

			// Buchhaltungs-felder
			if (dto.getProdIstVerarbeitungKategorieId() != null) {
				stmt.setInt(3, dto.getProdIstVerarbeitungKategorieId());
			} else {
				stmt.setNull(3, java.sql.Types.INTEGER);
			}

			if (dto.getHaltbarkeitTage() != null) {
				stmt.setInt(4, dto.getHaltbarkeitTage());
			} else {
				stmt.setNull(4, java.sql.Types.INTEGER);
			}

			setIconPfad(stmt, 5, dto.getIconPfad());
			ErpTransferJdbc.bind(stmt, 6, dto);
			// Position 16 is the WHERE placeholder, right after the fifteen SET columns at 1 to
			// 15.
			stmt.setInt(16, dto.getVerarbeitungId());
			
			int affectedRows = stmt.executeUpdate();
			// A missing ID raises an error before any Staffel data is written.
			if (affectedRows == 0) {
				throw new SQLException("Keine Haltbarkeit mit ID " + dto.getVerarbeitungId() + " gefunden");
			}
			ErpTransferStaffelSupport.save(conn, ErpTransferStammdatenTyp.VERARBEITUNG, dto.getVerarbeitungId(), dto);
		}
	}
	
	/**
	 * Löscht eine Haltbarkeit.
	 * 
	 * @param conn Connection
	 * @param verarbeitungId ID der zu löschenden Haltbarkeit
	 * @throws SQLException Bei Datenbankfehlern oder Fremdschlüssel-Verletzung
	 */
	public void delete(Connection conn, int verarbeitungId) throws SQLException {
		// The Staffel data is removed first. If no row with this ID exists, that delete has
		// already run by the time the exception below is thrown.
		ErpTransferStaffelSupport.delete(conn, ErpTransferStammdatenTyp.VERARBEITUNG, verarbeitungId);
		String sql = "DELETE FROM Tabelle_Verarbeitung WHERE Verarbeitung_ID = ?";
		
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setInt(1, verarbeitungId);
			
			int affectedRows = stmt.executeUpdate();
			if (affectedRows == 0) {
				throw new SQLException("Keine Haltbarkeit mit ID " + verarbeitungId + " gefunden");
			}
		}
	}
	
	
	public boolean existierenFreigaben(Connection conn, int verarbeitungId) throws SQLException {
		// This counts every link for the ID whether Zulaessig is true or false, so a pair marked
		// as not allowed still counts.
		String sql = "SELECT COUNT(*) FROM _GebindeFreigabe WHERE Verarbeitung_ID = ?";

		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setInt(1, verarbeitungId);

			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					return rs.getInt(1) > 0;
				}
			}
		}

		return false;
	}

	/**
	 * Setzt die Zulässigkeit eines Gebindes für eine Haltbarkeit.
	 * 
	 * @param conn Connection
	 * @param verarbeitungId ID der Haltbarkeit
	 * @param gebindeId ID des Gebindes
	 * @param zulaessig true = erlaubt, false = nicht erlaubt
	 * @return true wenn erfolgreich
	 * @throws SQLException Bei Datenbankfehlern
	 */
	public boolean setzeGebindeFreigabe(Connection conn, int verarbeitungId, int gebindeId, boolean zulaessig) throws SQLException {
		// Prüfen ob Eintrag existiert
		String checkSql = "SELECT COUNT(*) FROM _GebindeFreigabe WHERE Verarbeitung_ID = ? AND Gebinde_ID = ?";
		
		try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
			checkStmt.setInt(1, verarbeitungId);
			checkStmt.setInt(2, gebindeId);
			
			try (ResultSet rs = checkStmt.executeQuery()) {
				// An existing pair is updated in place, otherwise a new row is inserted. The
				// check's ResultSet stays open while the update or insert runs on the same
				// connection.
				if (rs.next() && rs.getInt(1) > 0) {
					// UPDATE
					String updateSql = "UPDATE _GebindeFreigabe SET Zulaessig = ? WHERE Verarbeitung_ID = ? AND Gebinde_ID = ?";
					try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
						updateStmt.setBoolean(1, zulaessig);
						updateStmt.setInt(2, verarbeitungId);
						updateStmt.setInt(3, gebindeId);
						
						// This returns true when the write changed at least one row.
						return updateStmt.executeUpdate() > 0;
					}
				} else {
					// INSERT
					String insertSql = "INSERT INTO _GebindeFreigabe (Verarbeitung_ID, Gebinde_ID, Zulaessig) VALUES (?, ?, ?)";
					try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
						insertStmt.setInt(1, verarbeitungId);
						insertStmt.setInt(2, gebindeId);
						insertStmt.setBoolean(3, zulaessig);
						
						return insertStmt.executeUpdate() > 0;
					}
				}
			}
		}
	}
	
	/**
	 * Lädt alle Gebinde-Freigaben.
	 * 
	 * @param conn Connection
	 * @return Liste von Maps mit Freigabe-Daten
	 * @throws SQLException Bei Datenbankfehlern
	 */
	public List<Map<String, Object>> findeAlleGebindeFreigaben(Connection conn) throws SQLException {
		// The INNER JOINs drop links whose Verarbeitung_ID or Gebinde_ID has no row in its table.
		// The result is sorted by Verarbeitung name, then by Gebinde name.
		String sql = "SELECT gf.Verarbeitung_ID, gf.Gebinde_ID, gf.Zulaessig, "
				+ "h.Bezeichnung as HaltbarkeitBezeichnung, g.Bezeichnung as GebindeBezeichnung "
				+ "FROM _GebindeFreigabe gf "
				+ "INNER JOIN Tabelle_Verarbeitung h ON gf.Verarbeitung_ID = h.Verarbeitung_ID "
				+ "INNER JOIN Tabelle_Gebinde g ON gf.Gebinde_ID = g.Gebinde_ID "
				+ "ORDER BY h.Bezeichnung, g.Bezeichnung";
		
		List<Map<String, Object>> freigaben = new ArrayList<>();
		
		try (PreparedStatement stmt = conn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery()) {
			
			while (rs.next()) {
				Map<String, Object> freigabe = new HashMap<>();
				// Each row becomes a new map with five fixed camelCase keys; IDs are boxed as
				// Integer and Zulaessig as Boolean.
				freigabe.put("verarbeitungId", rs.getInt("Verarbeitung_ID"));
				freigabe.put("gebindeId", rs.getInt("Gebinde_ID"));
				freigabe.put("zulaessig", rs.getBoolean("Zulaessig"));
				freigabe.put("haltbarkeitBezeichnung", rs.getString("HaltbarkeitBezeichnung"));
				freigabe.put("gebindeBezeichnung", rs.getString("GebindeBezeichnung"));
				
				freigaben.add(freigabe);
			}
		}
		
		return freigaben;
	}
}
