package repo;

import core.db.DatabaseDialects;

import dto.ProduktionsfreigabeHistorieDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Repository für Produktionsfreigabe.
 * CRUD-Operationen für Tabelle_Produktionsfreigabe und Historie.
 */
public class ProduktionsfreigabeRepo {

    /** Produktionsfreigabe: Spalten für den UPSERT in setFreigabeBulk */
    private static final List<String> FREIGABE_UPSERT_COLUMNS = Arrays.asList("Prod_ID", "Freigegeben", "User_ID", "Datum");
    /**
     * The upsert matches existing rows by Prod_ID alone, so repeated calls for one production
     * overwrite its single current Freigabe row.
     */
    private static final List<String> FREIGABE_UPSERT_KEY_COLUMNS = List.of("Prod_ID");

    /**
     * The SQL is built on every call, so it follows whatever DatabaseDialects.current() returns at
     * that moment.
     */
    private static String freigabeUpsertSql() {
        return DatabaseDialects.current().buildUpsertSql(
                "Tabelle_Produktionsfreigabe", FREIGABE_UPSERT_COLUMNS, FREIGABE_UPSERT_KEY_COLUMNS);
    }

    /**
     * Setzt die Freigabe für eine Produktion (UPSERT).
     *
     * @param conn            Datenbankverbindung
     * @param prodId          Produktion ID
     * @param freigegeben     Freigabe-Status (true = freigegeben, false = gesperrt)
     * @param userId          User ID des Benutzers, der die Änderung durchführt
     * @param grund           Grund der Änderung
     * @param begruendung     Freitext-Begründung (optional)
     * @throws SQLException bei Datenbankfehlern
     */
    public void setFreigabe(Connection conn, long prodId, boolean freigegeben, 
                           String userId, String grund, String begruendung) throws SQLException {
        // Passing null makes both the Freigabe row and the history entry use the current time.
        setFreigabe(conn, prodId, freigegeben, userId, grund, begruendung, null);
    }

    /**
     * Setzt die Freigabe für eine Produktion mit optionalem Zeitstempel (UPSERT).
     * Verwendet SQL UPDATE oder INSERT, je nachdem ob bereits ein Eintrag existiert.
     *
     * @param conn            Datenbankverbindung
     * @param prodId          Produktion ID
     * @param freigegeben     Freigabe-Status (true = freigegeben, false = gesperrt)
     * @param userId          User ID des Benutzers, der die Änderung durchführt
     * @param grund           Grund der Änderung
     * @param begruendung     Freitext-Begründung (optional)
     * @param datum           Zeitstempel der Änderung (optional, verwendet aktuelle Zeit wenn null)
     * @throws SQLException bei Datenbankfehlern
     */
    public void setFreigabe(Connection conn, long prodId, boolean freigegeben, 
                           String userId, String grund, String begruendung, Timestamp datum) throws SQLException {
        // Prüfen ob Eintrag bereits existiert
        String checkSql = "SELECT COUNT(*) FROM Tabelle_Produktionsfreigabe WHERE Prod_ID = ?";
        boolean exists = false;
        try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
            checkStmt.setLong(1, prodId);
            try (java.sql.ResultSet rs = checkStmt.executeQuery()) {
                // COUNT(*) always yields one row. Any count above zero selects the UPDATE path.
                if (rs.next() && rs.getInt(1) > 0) {
                    exists = true;
                }
            }
        }

        // The Freigabe row is written before the history entry. If insertHistorie then throws, for
        // example on a blank grund, the row change stays unless the caller rolls back its
        // transaction on conn.
        if (exists) {
            // UPDATE wenn Eintrag existiert
            String updateSql = "UPDATE Tabelle_Produktionsfreigabe SET Freigegeben = ?, User_ID = ?, Datum = ? WHERE Prod_ID = ?";
            try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                updateStmt.setBoolean(1, freigegeben);
                updateStmt.setString(2, userId);
                // Übergebenes Datum verwenden, sonst aktuelle Zeit
                Timestamp updateDatum = datum != null ? datum : new Timestamp(System.currentTimeMillis());
                updateStmt.setTimestamp(3, updateDatum);
                updateStmt.setLong(4, prodId);
                updateStmt.executeUpdate();
            }
        } else {
            // INSERT wenn Eintrag nicht existiert
            String insertSql = "INSERT INTO Tabelle_Produktionsfreigabe (Prod_ID, Freigegeben, User_ID, Datum) VALUES (?, ?, ?, ?)";
            try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                insertStmt.setLong(1, prodId);
                insertStmt.setBoolean(2, freigegeben);
                insertStmt.setString(3, userId);
                // Übergebenes Datum verwenden, sonst aktuelle Zeit
                Timestamp insertDatum = datum != null ? datum : new Timestamp(System.currentTimeMillis());
                insertStmt.setTimestamp(4, insertDatum);
                insertStmt.executeUpdate();
            }
        }

        // Historie-Eintrag erstellen mit dem übergebenen Zeitstempel
        insertHistorie(conn, prodId, freigegeben, userId, grund, begruendung, datum);
    }

    /**
     * Erstellt einen Historie-Eintrag für eine Freigabe-Änderung.
     *
     * @param conn            Datenbankverbindung
     * @param prodId          Produktion ID
     * @param freigegeben     Freigabe-Status
     * @param userId          User ID
     * @param grund           Grund (Pflichtfeld)
     * @param begruendung     Freitext-Begründung (optional)
     * @return Generierte Historie_ID
     * @throws SQLException bei Datenbankfehlern
     */
    public long insertHistorie(Connection conn, long prodId, boolean freigegeben, 
                              String userId, String grund, String begruendung) throws SQLException {
        return insertHistorie(conn, prodId, freigegeben, userId, grund, begruendung, null);
    }

    /**
     * Erstellt einen Historie-Eintrag für eine Freigabe-Änderung mit optionalem Zeitstempel.
     *
     * @param conn            Datenbankverbindung
     * @param prodId          Produktion ID
     * @param freigegeben     Freigabe-Status
     * @param userId          User ID
     * @param grund           Grund (Pflichtfeld)
     * @param begruendung     Freitext-Begründung (optional)
     * @param datum           Zeitstempel der Änderung (optional, verwendet aktuelle Zeit wenn null)
     * @return Generierte Historie_ID
     * @throws SQLException bei Datenbankfehlern
     */
    public long insertHistorie(Connection conn, long prodId, boolean freigegeben, 
                              String userId, String grund, String begruendung, Timestamp datum) throws SQLException {
        String sql = "INSERT INTO Tabelle_Produktionsfreigabe_Historie " +
                     "(Prod_ID, Freigegeben, User_ID, Datum, Grund, Begruendung) " +
                     "VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
            stmt.setLong(1, prodId);
            stmt.setBoolean(2, freigegeben);
            stmt.setString(3, userId);
            // Übergebenes Datum verwenden, sonst aktuelle Zeit
            Timestamp historieDatum = datum != null ? datum : new Timestamp(System.currentTimeMillis());
            stmt.setTimestamp(4, historieDatum);
            // This check runs after binding but before executeUpdate, so a null or blank grund
            // inserts nothing. It is raised as SQLException, so callers cannot tell it apart from
            // a database error by type. A valid grund is stored untrimmed.
            if (grund == null || grund.trim().isEmpty()) {
                throw new SQLException("Grund ist Pflichtfeld und darf nicht leer sein");
            }
            stmt.setString(5, grund);
            // Null, empty and whitespace-only texts are all stored as NULL. Other texts are stored
            // untrimmed.
            if (begruendung != null && !begruendung.trim().isEmpty()) {
                stmt.setString(6, begruendung);
            } else {
                stmt.setNull(6, java.sql.Types.VARCHAR);
            }

            stmt.executeUpdate();
            // Historie_ID is read from the first generated-key column. If the driver returns no
            // key row, this throws even though the history row was already inserted.
            try (java.sql.ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeys.getLong(1);
                } else {
                    throw new SQLException("Fehler beim Abrufen der generierten Historie_ID");
                }
            }
        }
    }

    /**
     * Ruft alle Historie-Einträge für eine Produktion ab.
     *
     * @param conn    Datenbankverbindung
     * @param prodId  Produktion ID
     * @return Liste der Historie-Einträge (sortiert nach Datum absteigend)
     * @throws SQLException bei Datenbankfehlern
     */
    public List<ProduktionsfreigabeHistorieDTO> findHistorieByProdId(Connection conn, long prodId) throws SQLException {
        // Newest entries come first. Entries with equal Datum come back in no fixed order. With no
        // history, the result is an empty list, never null.
        String sql = "SELECT Historie_ID, Prod_ID, Freigegeben, User_ID, Datum, Grund, Begruendung " +
                     "FROM Tabelle_Produktionsfreigabe_Historie WHERE Prod_ID = ? ORDER BY Datum DESC";
        List<ProduktionsfreigabeHistorieDTO> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            try (java.sql.ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToDTO(rs));
                }
            }
        }
        return results;
    }

    /**
     * Prüft, ob für eine Produktion bereits Freigabe-Daten existieren.
     *
     * @param conn    Datenbankverbindung
     * @param prodId  Produktion ID
     * @return true, wenn Freigabe-Daten existieren, sonst false
     * @throws SQLException bei Datenbankfehlern
     */
    public boolean existiertFreigabe(Connection conn, long prodId) throws SQLException {
        String sql = "SELECT COUNT(*) FROM Tabelle_Produktionsfreigabe WHERE Prod_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            try (java.sql.ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                }
            }
        }
        return false;
    }

    /**
     * Ruft den Freigabe-Status für eine Produktion ab.
     *
     * @param conn    Datenbankverbindung
     * @param prodId  Produktion ID
     * @return Freigabe-Status (true = freigegeben, false = gesperrt, null = keine Freigabe-Daten vorhanden)
     * @throws SQLException bei Datenbankfehlern
     */
    public Boolean getFreigabeStatus(Connection conn, long prodId) throws SQLException {
        String sql = "SELECT Freigegeben FROM Tabelle_Produktionsfreigabe WHERE Prod_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            try (java.sql.ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // getBoolean reads SQL NULL as false, so null is returned only when no row
                    // exists.
                    return rs.getBoolean("Freigegeben");
                }
            }
        }
        return null;
    }

    /**
     * Ruft Freigabe-Status für mehrere Produktionen ab (Batch).
     *
     * @param conn    Datenbankverbindung
     * @param prodIds Liste von Prod_IDs
     * @return Map von Prod_ID zu Freigegeben-Status
     * @throws SQLException bei Datenbankfehlern
     */
    public java.util.Map<Long, Boolean> getFreigabeStatusByProdIds(Connection conn, List<Long> prodIds) throws SQLException {
        java.util.Map<Long, Boolean> result = new java.util.HashMap<>();
        if (prodIds == null || prodIds.isEmpty()) {
            return result;
        }

        // IN-Klausel mit Platzhaltern
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < prodIds.size(); i++) {
            if (i > 0) placeholders.append(", ");
            placeholders.append("?");
        }

        // There is one placeholder per list element, so the statement grows with the list.
        // Duplicate IDs are bound twice but yield one map entry. IDs without a Freigabe row are
        // absent from the map rather than mapped to false.
        String sql = "SELECT Prod_ID, Freigegeben FROM Tabelle_Produktionsfreigabe WHERE Prod_ID IN (" + placeholders + ")";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < prodIds.size(); i++) {
                // Each element is unboxed, so a null element throws NullPointerException.
                stmt.setLong(i + 1, prodIds.get(i));
            }
            try (java.sql.ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getLong("Prod_ID"), rs.getBoolean("Freigegeben"));
                }
            }
        }
        return result;
    }

    /**
     * Setzt die Freigabe für mehrere Produktionen (Bulk).
     * Erstellt für jede Produktion einen Historie-Eintrag.
     *
     * @param conn            Datenbankverbindung
     * @param prodIds         Liste von Produktion IDs
     * @param freigegeben      Freigabe-Status
     * @param userId          User ID
     * @param grund           Grund (Pflichtfeld)
     * @param begruendung     Freitext-Begründung (optional)
     * @throws SQLException bei Datenbankfehlern
     */
    public void setFreigabeBulk(Connection conn, List<Long> prodIds, boolean freigegeben,
                                String userId, String grund, String begruendung) throws SQLException {
        if (prodIds == null || prodIds.isEmpty()) {
            return;
        }

        // One timestamp serves the whole call, so every Freigabe row and history entry of one bulk
        // call carries the same Datum.
        Timestamp now = new Timestamp(System.currentTimeMillis());

        String upsertFreigabeSql = freigabeUpsertSql();

        // All upserts run before any history insert. Whether a failure in the history batch undoes
        // the upserts depends on the caller's transaction on conn.
        try (PreparedStatement upsertStmt = conn.prepareStatement(upsertFreigabeSql)) {
            for (Long prodId : prodIds) {
                // Bind positions 1 to 4 must follow the order of FREIGABE_UPSERT_COLUMNS.
                // Reordering that list without changing these calls writes values into the wrong
                // columns.
                upsertStmt.setLong(1, prodId);
                upsertStmt.setBoolean(2, freigegeben);
                upsertStmt.setString(3, userId);
                upsertStmt.setTimestamp(4, now);
                upsertStmt.addBatch();
            }
            upsertStmt.executeBatch();
        }

        // Historie-Einträge erstellen
        String historieSql = "INSERT INTO Tabelle_Produktionsfreigabe_Historie " +
                             "(Prod_ID, Freigegeben, User_ID, Datum, Grund, Begruendung) " +
                             "VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement histStmt = conn.prepareStatement(historieSql)) {
            for (Long prodId : prodIds) {
                histStmt.setLong(1, prodId);
                histStmt.setBoolean(2, freigegeben);
                histStmt.setString(3, userId);
                histStmt.setTimestamp(4, now);
                histStmt.setString(5, grund);
                // Same NULL rule as in insertHistorie. No generated keys are requested here, so
                // the new Historie_IDs are not available to the caller.
                if (begruendung != null && !begruendung.trim().isEmpty()) {
                    histStmt.setString(6, begruendung);
                } else {
                    histStmt.setNull(6, java.sql.Types.VARCHAR);
                }
                histStmt.addBatch();
            }
            histStmt.executeBatch();
        }
    }

    /**
     * Ruft Freigabe-Daten für eine Produktion ab (User_ID, Datum, Freigegeben).
     *
     * @param conn    Datenbankverbindung
     * @param prodId  Produktion ID
     * @return Map mit Freigabe-Daten (enthält "userId", "datum", "freigegeben") oder null, wenn keine Freigabe-Daten existieren
     * @throws SQLException bei Datenbankfehlern
     */
    public java.util.Map<String, Object> getFreigabeDaten(Connection conn, long prodId) throws SQLException {
        String sql = "SELECT Freigegeben, User_ID, Datum FROM Tabelle_Produktionsfreigabe WHERE Prod_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            try (java.sql.ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    java.util.Map<String, Object> daten = new java.util.HashMap<>();
                    // Callers read these fixed keys back. A NULL Freigegeben appears as false and
                    // a NULL Datum as null.
                    daten.put("freigegeben", rs.getBoolean("Freigegeben"));
                    daten.put("userId", rs.getString("User_ID"));
                    daten.put("datum", rs.getTimestamp("Datum"));
                    return daten;
                }
            }
        }
        return null;
    }

    /**
     * Mappt ResultSet zu ProduktionsfreigabeHistorieDTO
     */
    private ProduktionsfreigabeHistorieDTO mapResultSetToDTO(java.sql.ResultSet rs) throws SQLException {
        // getBoolean turns a NULL Freigegeben into false. Begruendung is null wherever the insert
        // stored NULL for a blank text.
        ProduktionsfreigabeHistorieDTO dto = new ProduktionsfreigabeHistorieDTO();
        dto.setHistorieId(rs.getLong("Historie_ID"));
        dto.setProdId(rs.getLong("Prod_ID"));
        dto.setFreigegeben(rs.getBoolean("Freigegeben"));
        dto.setUserId(rs.getString("User_ID"));
        dto.setDatum(rs.getTimestamp("Datum"));
        dto.setGrund(rs.getString("Grund"));
        dto.setBegruendung(rs.getString("Begruendung"));
        return dto;
    }
}
