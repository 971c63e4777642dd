package repo;

import core.db.CustomerSqlFragments;

import dto.HerkunftDTO;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Repository für Herkunft-bezogene Datenbank-Operationen
 * Stellt DAO-Methoden für Herkunft bereit, die keine Service-Layer Abhängigkeiten haben
 */
public class HerkunftRepo {
    
    /**
     * Findet eine Herkunft anhand der Herkunft_ID
     * 
     * @param conn Die Datenbankverbindung
     * @param herkunftId Die Herkunft_ID
     * @return HerkunftDTO oder null, falls nicht gefunden
     * @throws SQLException bei Datenbankfehlern
     */
    public HerkunftDTO findById(Connection conn, long herkunftId) throws SQLException {
        String sql = "SELECT Herkunft_ID, Knd_ID, Herkunftsart, Sorte, Menge_kg, " +
                     "Produktionsmethode, Parzelle, Eingangsdatum, Herkunftsland, Bemerkung " +
                     "FROM Tabelle_Herkunft WHERE Herkunft_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, herkunftId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToDTO(rs);
                }
            }
        }
        // null signals that no row has this Herkunft_ID.
        return null;
    }
    
    /**
     * Holt alle Herkunft aus der Datenbank
     * 
     * @param conn Die Datenbankverbindung
     * @return Liste aller Herkunft als Maps (id, name, Herkunftsart, Sorte)
     * @throws SQLException bei Datenbankfehlern
     */
    public List<Map<String, Object>> findAll(Connection conn) throws SQLException {
        // Sorted by ascending id, unlike findByKunde.
        String sql = "SELECT Herkunft_ID, Herkunftsart, Sorte FROM Tabelle_Herkunft ORDER BY Herkunft_ID";
        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                // The id is stored as an Integer, so callers reading the map must cast it to
                // Integer, not Long. The map keys are Herkunft_ID, Herkunft_Name, Herkunftsart and
                // Sorte.
                row.put("Herkunft_ID", rs.getInt("Herkunft_ID"));
                String herkunftsart = rs.getString("Herkunftsart");
                String sorte = rs.getString("Sorte");
                String herkunftName = buildHerkunftDisplayName(herkunftsart, sorte, rs.getInt("Herkunft_ID"));
                row.put("Herkunft_Name", herkunftName);
                row.put("Herkunftsart", herkunftsart);
                row.put("Sorte", sorte);
                results.add(row);
            }
        }
        return results;
    }

    /**
     * Builds the label from the trimmed parts and falls back to the id when both parts are null or
     * blank. For example, (" Bio ", "Gala") gives "Bio - Gala", ("", "Gala") gives "Gala", and
     * (null, " ") with id 7 gives "Herkunft 7".
     */
    private static String buildHerkunftDisplayName(String herkunftsart, String sorte, int herkunftId) {
        if (herkunftsart != null && !herkunftsart.trim().isEmpty()) {
            if (sorte != null && !sorte.trim().isEmpty()) {
                return herkunftsart.trim() + " - " + sorte.trim();
            }
            return herkunftsart.trim();
        }
        if (sorte != null && !sorte.trim().isEmpty()) {
            return sorte.trim();
        }
        return "Herkunft " + herkunftId;
    }
    
    /**
     * Findet alle Herkunft für einen bestimmten Kunden
     * 
     * @param conn Die Datenbankverbindung
     * @param kndId Die Kunden-ID
     * @return Liste aller Herkunft für den Kunden
     * @throws SQLException bei Datenbankfehlern
     */
    public List<HerkunftDTO> findByKunde(Connection conn, int kndId) throws SQLException {
        // Newest first, assuming higher ids are newer. The list is empty when the customer has
        // none.
        String sql = "SELECT Herkunft_ID, Knd_ID, Herkunftsart, Sorte, Menge_kg, " +
                     "Produktionsmethode, Parzelle, Eingangsdatum, Herkunftsland, Bemerkung " +
                     "FROM Tabelle_Herkunft WHERE Knd_ID = ? ORDER BY Herkunft_ID DESC";
        List<HerkunftDTO> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, kndId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToDTO(rs));
                }
            }
        }
        return results;
    }
    
    /**
     * Löscht alle Herkunft eines bestimmten Kunden
     * 
     * @param conn Die Datenbankverbindung
     * @param kndId Die Kunden-ID
     * @throws SQLException bei Datenbankfehlern
     */
    public void deleteByKunde(Connection conn, int kndId) throws SQLException {
        String sql = "DELETE FROM Tabelle_Herkunft WHERE Knd_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, kndId);
            // Deleting for a customer without any Herkunft rows is not an error.
            stmt.executeUpdate();
        }
    }
    
    /**
     * Fügt eine neue Herkunft in die Datenbank ein
     * 
     * @param conn Die Datenbankverbindung
     * @param dto Das HerkunftDTO-Objekt
     * @return Die generierte Herkunft_ID
     * @throws SQLException bei Datenbankfehlern
     */
    public long insert(Connection conn, HerkunftDTO dto) throws SQLException {
        String sql = "INSERT INTO Tabelle_Herkunft (Knd_ID, Herkunftsart, Sorte, " +
                     "Menge_kg, Produktionsmethode, Parzelle, Eingangsdatum, Herkunftsland, " +
                     "Bemerkung) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // A customer id of 0 or below is stored as NULL rather than as a number. This matches
            // how mapResultSetToDTO reads a NULL Knd_ID back as 0.
            if (dto.getKndId() > 0) {
                stmt.setInt(1, dto.getKndId());
            } else {
                stmt.setNull(1, Types.INTEGER);
            }
            stmt.setString(2, dto.getHerkunftsart());
            stmt.setString(3, dto.getSorte());
            if (dto.getMengeKg() != null) {
                stmt.setDouble(4, dto.getMengeKg());
            } else {
                stmt.setNull(4, Types.DOUBLE);
            }
            stmt.setString(5, dto.getProduktionsmethode());
            stmt.setString(6, dto.getParzelle());
            if (dto.getEingangsdatum() != null) {
                stmt.setDate(7, dto.getEingangsdatum());
            } else {
                stmt.setNull(7, Types.DATE);
            }
            stmt.setString(8, dto.getHerkunftsland());
            stmt.setString(9, dto.getBemerkung());
            stmt.executeUpdate();
            // The generated Herkunft_ID is the first key column. An insert that yields no key is
            // reported as an SQLException.
            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeys.getLong(1);
                } else {
                    throw new SQLException("Fehler beim Abrufen der generierten Herkunft_ID");
                }
            }
        }
    }
    
    /**
     * Aktualisiert eine bestehende Herkunft in der Datenbank
     * 
     * @param conn Die Datenbankverbindung
     * @param dto Das HerkunftDTO-Objekt mit aktualisierten Daten
     * @throws SQLException bei Datenbankfehlern
     */
    public void update(Connection conn, HerkunftDTO dto) throws SQLException {
        String sql = "UPDATE Tabelle_Herkunft SET Knd_ID = ?, Herkunftsart = ?, " +
                     "Sorte = ?, Menge_kg = ?, Produktionsmethode = ?, Parzelle = ?, " +
                     "Eingangsdatum = ?, Herkunftsland = ?, Bemerkung = ? " +
                     "WHERE Herkunft_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            if (dto.getKndId() > 0) {
                stmt.setInt(1, dto.getKndId());
            } else {
                stmt.setNull(1, Types.INTEGER);
            }
            stmt.setString(2, dto.getHerkunftsart());
            stmt.setString(3, dto.getSorte());
            if (dto.getMengeKg() != null) {
                stmt.setDouble(4, dto.getMengeKg());
            } else {
                stmt.setNull(4, Types.DOUBLE);
            }
            stmt.setString(5, dto.getProduktionsmethode());
            stmt.setString(6, dto.getParzelle());
            if (dto.getEingangsdatum() != null) {
                stmt.setDate(7, dto.getEingangsdatum());
            } else {
                stmt.setNull(7, Types.DATE);
            }
            stmt.setString(8, dto.getHerkunftsland());
            stmt.setString(9, dto.getBemerkung());
            stmt.setLong(10, dto.getHerkunftId());
            int affectedRows = stmt.executeUpdate();
            // Zero affected rows means no Herkunft_ID matched, and this is reported as an
            // exception rather than silently ignored.
            if (affectedRows == 0) {
                throw new SQLException("Keine Herkunft mit ID " + dto.getHerkunftId() + " gefunden");
            }
        }
    }
    
    /**
     * Findet alle Rohstoffe (Herkunft), die für eine bestimmte Produktion-ID verwendet wurden
     * 
     * @param conn Die Datenbankverbindung
     * @param prodId Die Produktion-ID
     * @return Liste aller verwendeten Rohstoffe als Maps
     * @throws SQLException bei Datenbankfehlern
     */
    public List<Map<String, Object>> findeRohstoffeFuerCharge(Connection conn, long prodId) throws SQLException {
        // Optional columns are only selected when they exist, and only then read from the result
        // set. Reading a column that was not selected would throw. The map always carries both
        // keys, with null when the column is absent.
        boolean hasEingangsdatum = checkColumnExists(conn, "Tabelle_Herkunft", "Eingangsdatum");
        boolean hasHerkunftsland = checkColumnExists(conn, "Tabelle_Herkunft", "Herkunftsland");
        StringBuilder selectCols = new StringBuilder(
            "SELECT h.Sorte, h.Menge_kg, h.Herkunftsart, h.Parzelle, h.Bemerkung");
        if (hasEingangsdatum) {
            selectCols.append(", h.Eingangsdatum");
        }
        if (hasHerkunftsland) {
            selectCols.append(", h.Herkunftsland");
        }
        // The LEFT JOIN keeps Herkunft rows that have no matching customer, in which case PLZ and
        // Ort are null. The inner join on Einsatz has no DISTINCT, so a Herkunft linked twice to
        // the same Prod_ID yields two rows.
        selectCols.append(", " + CustomerSqlFragments.kundeDisplayNameCase("k", "h.Knd_ID")
                + " as Lieferant, k.PLZ, k.Ort " +
                "FROM Tabelle_Herkunft h " +
                "JOIN Tabelle_Einsatz e ON h.Herkunft_ID = e.Herkunft_ID " +
                "LEFT JOIN Tabelle_Kunde k ON h.Knd_ID = k.CustomerID " +
                "WHERE e.Prod_ID = ?");
        String sql = selectCols.toString();
        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("Sorte", rs.getString("Sorte"));
                    double mengeRaw = rs.getDouble("Menge_kg");
                    // The wasNull check must follow getDouble directly so that a NULL amount stays
                    // null instead of becoming 0.0.
                    row.put("Menge_kg", rs.wasNull() ? null : mengeRaw);
                    row.put("Herkunftsart", rs.getString("Herkunftsart"));
                    row.put("Parzelle", rs.getString("Parzelle"));
                    if (hasEingangsdatum) {
                        row.put("Eingangsdatum", rs.getDate("Eingangsdatum"));
                    } else {
                        row.put("Eingangsdatum", null);
                    }
                    if (hasHerkunftsland) {
                        row.put("Herkunftsland", rs.getString("Herkunftsland"));
                    } else {
                        row.put("Herkunftsland", null);
                    }
                    row.put("Bemerkung", rs.getString("Bemerkung"));
                    row.put("Lieferant", rs.getString("Lieferant"));
                    row.put("PLZ", rs.getString("PLZ"));
                    row.put("Ort", rs.getString("Ort"));
                    results.add(row);
                }
            }
        }
        return results;
    }

    /**
     * Alle Herkunft-IDs aus Einsaetzen aller Chargen, die zu irgendeinem Unterauftrag
     * des Hauptauftrags gehoeren.
     */
    public Set<Long> findeHerkunftIdsVerknuepftMitHauptauftrag(Connection conn, long hauptauftragId)
            throws SQLException {
        Set<Long> ids = new LinkedHashSet<>();
        // DISTINCT removes repeats across charges, and the LinkedHashSet keeps the order the
        // database returns. No ORDER BY is given, so that order is not fixed.
        String sql = "SELECT DISTINCT e.Herkunft_ID FROM Tabelle_Einsatz e " +
                "INNER JOIN Tabelle_Los c ON e.Prod_ID = c.Prod_ID " +
                "INNER JOIN Tabelle_Produktion p ON c.Prod_ID = p.Prod_ID " +
                "INNER JOIN Tabelle_Auftrag a ON p.Auftrag_ID = a.Auftrag_ID " +
                "WHERE a.Hauptauftrag_ID = ? AND e.Herkunft_ID IS NOT NULL";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, hauptauftragId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    long hid = rs.getLong("Herkunft_ID");
                    // Zero and negative ids are dropped, so the set only holds positive ids.
                    if (!rs.wasNull() && hid > 0) {
                        ids.add(hid);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Alle Herkunft-IDs aus Einsaetzen der Chargen dieses Produktionsauftrags.
     */
    public Set<Long> findeHerkunftIdsVerknuepftMitAuftrag(Connection conn, long auftragId) throws SQLException {
        Set<Long> ids = new LinkedHashSet<>();
        String sql = "SELECT DISTINCT e.Herkunft_ID FROM Tabelle_Einsatz e " +
                "INNER JOIN Tabelle_Los c ON e.Prod_ID = c.Prod_ID " +
                "INNER JOIN Tabelle_Produktion p ON c.Prod_ID = p.Prod_ID " +
                "WHERE p.Auftrag_ID = ? AND e.Herkunft_ID IS NOT NULL";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, auftragId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    long hid = rs.getLong("Herkunft_ID");
                    // Zero and negative ids are dropped here as in the Hauptauftrag variant.
                    if (!rs.wasNull() && hid > 0) {
                        ids.add(hid);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Loescht eine Herkunft, wenn keine {@code Tabelle_Einsatz}-Zeilen mehr referenzieren.
     */
    public boolean loescheHerkunftWennKeinEinsatzMehr(Connection conn, long herkunftId) throws SQLException {
        // Ids of 0 or below return false without touching the database.
        if (herkunftId <= 0) {
            return false;
        }
        // The Herkunft is deleted only when no Einsatz row refers to it. The method returns false
        // when it is still referenced or when no row was deleted.
        String cntSql = "SELECT COUNT(*) FROM Tabelle_Einsatz WHERE Herkunft_ID = ?";
        try (PreparedStatement cnt = conn.prepareStatement(cntSql)) {
            cnt.setLong(1, herkunftId);
            try (ResultSet rs = cnt.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) {
                    return false;
                }
            }
        }
        String delSql = "DELETE FROM Tabelle_Herkunft WHERE Herkunft_ID = ?";
        try (PreparedStatement del = conn.prepareStatement(delSql)) {
            del.setLong(1, herkunftId);
            return del.executeUpdate() > 0;
        }
    }

    /**
     * Löscht eine Herkunft anhand der Herkunft_ID
     *
     * @param conn Die Datenbankverbindung
     * @param herkunftId Die Herkunft_ID
     * @throws SQLException bei Datenbankfehlern
     */
    public void delete(Connection conn, long herkunftId) throws SQLException {
        // Unlike loescheHerkunftWennKeinEinsatzMehr, a missing row is reported by throwing rather
        // than by returning false.
        String sql = "DELETE FROM Tabelle_Herkunft WHERE Herkunft_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, herkunftId);
            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Keine Herkunft mit ID " + herkunftId + " gefunden");
            }
        }
    }
    
    /**
     * Ermittelt die Menge, die bereits für eine bestimmte Produktion-ID verwendet wurde
     * 
     * @param conn Die Datenbankverbindung
     * @param prodId Die Produktion-ID
     * @param excludeHerkunftId Optional: Herkunft_ID, die von der Berechnung ausgeschlossen werden soll (z.B. bei Update)
     * @return Die bereits zugewiesene Menge in kg (0.0, wenn keine Zuweisungen vorhanden)
     * @throws SQLException bei Datenbankfehlern
     */
    public Double getBereitsZugewieseneMenge(Connection conn, long prodId, Long excludeHerkunftId) throws SQLException {
        // COALESCE turns an empty SUM into 0. SUM skips NULL amounts. A Herkunft linked to the
        // same Prod_ID by two Einsatz rows is counted twice: 100 kg linked twice gives 200.
        String sql = "SELECT COALESCE(SUM(h.Menge_kg), 0) as gesamtMenge " +
                     "FROM Tabelle_Herkunft h " +
                     "JOIN Tabelle_Einsatz e ON h.Herkunft_ID = e.Herkunft_ID " +
                     "WHERE e.Prod_ID = ?";
        // The extra condition and its binding at index 2 must be added under the same null test,
        // or the placeholder count no longer matches the bound parameters.
        if (excludeHerkunftId != null) {
            sql += " AND h.Herkunft_ID != ?";
        }
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            if (excludeHerkunftId != null) {
                stmt.setLong(2, excludeHerkunftId);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble("gesamtMenge");
                }
            }
        }
        // Only reached if the aggregate returns no row, and keeps the result at 0.0 rather than
        // null.
        return 0.0;
    }
    
    /**
     * Findet alle Herkunft-IDs für eine bestimmte Produktion-ID ohne positiven Menge_kg Wert
     * 
     * @param conn Die Datenbankverbindung
     * @param prodId Die Produktion-ID
     * @return Liste der Herkunft_ID's ohne positiven Menge_kg Wert
     * @throws SQLException bei Datenbankfehlern
     */
    public List<Long> findeHerkunftIdsOhnePositiveMengeFuerCharge(Connection conn, long prodId) throws SQLException {
        List<Long> ids = new ArrayList<>();
        String sql = "SELECT h.Herkunft_ID " +
                     "FROM Tabelle_Herkunft h " +
                     "INNER JOIN Tabelle_Einsatz e ON h.Herkunft_ID = e.Herkunft_ID " +
                     "WHERE e.Prod_ID = ? AND (h.Menge_kg IS NULL OR h.Menge_kg <= 0)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getLong("Herkunft_ID"));
                }
            }
        }
        return ids;
    }
    
    /**
     * Aktualisiert die Menge_kg einer Herkunft
     * 
     * @param conn Die Datenbankverbindung
     * @param herkunftId Die Herkunft_ID
     * @param mengeKg Die neue Menge in kg
     * @return Die Anzahl der aktualisierten Zeilen
     * @throws SQLException bei Datenbankfehlern
     */
    public int updateMengeKg(Connection conn, long herkunftId, double mengeKg) throws SQLException {
        String sql = "UPDATE Tabelle_Herkunft SET Menge_kg = ? WHERE Herkunft_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setDouble(1, mengeKg);
            stmt.setLong(2, herkunftId);
            // Returns the affected row count without checking it, so 0 for an unknown id is left
            // to the caller.
            return stmt.executeUpdate();
        }
    }
    
    /**
     * Findet die Menge_kg für eine bestimmte Produktion-ID
     * 
     * @param conn Die Datenbankverbindung
     * @param prodId Die Produktion-ID
     * @return Die Menge_kg oder null, wenn nicht vorhanden
     * @throws SQLException bei Datenbankfehlern
     */
    public Double findMengeByCharge(Connection conn, long prodId) throws SQLException {
        // Only a positive amount is returned. When several Herkunft rows qualify, no ORDER BY is
        // given, so the database decides which one LIMIT 1 keeps.
        String sql = "SELECT h.Menge_kg FROM Tabelle_Herkunft h INNER JOIN Tabelle_Einsatz e ON h.Herkunft_ID = e.Herkunft_ID WHERE e.Prod_ID = ? AND h.Menge_kg IS NOT NULL AND h.Menge_kg > 0 LIMIT 1";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    double menge = rs.getDouble("Menge_kg");
                    return rs.wasNull() ? null : menge;
                }
            }
        }
        return null;
    }
    
    /**
     * Fügt eine neue Herkunft mit dynamischen Spalten ein
     * Prüft automatisch, welche Spalten in der Tabelle existieren
     * 
     * @param conn Die Datenbankverbindung
     * @param kndId Die Kunden-ID
     * @param herkunftsart Die Herkunftsart (Pflichtfeld)
     * @param produktionsmethode Die Produktionsmethode (optional, nur wenn Spalte existiert)
     * @param sorte Die Sorte (optional, nur wenn Spalte existiert)
     * @param mengeKg Die Menge in kg (optional)
     * @return Die generierte Herkunft_ID
     * @throws SQLException bei Datenbankfehlern
     */
    public long insertWithDynamicColumns(Connection conn, int kndId, String herkunftsart, 
                                        String produktionsmethode, String sorte, Double mengeKg) throws SQLException {
        // The column list, the placeholder list and the bindings below follow the same three
        // conditions in the same order. Changing one without the others shifts every later
        // parameter index.
        boolean hasProduktionsmethode = checkColumnExists(conn, "Tabelle_Herkunft", "Produktionsmethode");
        boolean hasSorte = checkColumnExists(conn, "Tabelle_Herkunft", "Sorte");
        StringBuilder sqlBuilder = new StringBuilder("INSERT INTO Tabelle_Herkunft (Herkunftsart, Knd_ID");
        if (hasProduktionsmethode) {
            sqlBuilder.append(", Produktionsmethode");
        }
        // Sorte is left out entirely when it is null or the column is absent, so the column
        // default applies. Produktionsmethode is bound whenever its column exists, even with a
        // null value.
        if (hasSorte && sorte != null) {
            sqlBuilder.append(", Sorte");
        }
        if (mengeKg != null) {
            sqlBuilder.append(", Menge_kg");
        }
        sqlBuilder.append(") VALUES (?, ?");
        if (hasProduktionsmethode) {
            sqlBuilder.append(", ?");
        }
        if (hasSorte && sorte != null) {
            sqlBuilder.append(", ?");
        }
        if (mengeKg != null) {
            sqlBuilder.append(", ?");
        }
        sqlBuilder.append(")");
        try (PreparedStatement stmt = conn.prepareStatement(sqlBuilder.toString(), Statement.RETURN_GENERATED_KEYS)) {
            int paramIndex = 1;
            stmt.setString(paramIndex++, herkunftsart);
            // Unlike insert, kndId is written as given, so 0 is stored as 0 and not as NULL.
            stmt.setInt(paramIndex++, kndId);
            if (hasProduktionsmethode) {
                stmt.setString(paramIndex++, produktionsmethode);
            }
            if (hasSorte && sorte != null) {
                stmt.setString(paramIndex++, sorte);
            }
            if (mengeKg != null) {
                stmt.setDouble(paramIndex++, mengeKg);
            }
            stmt.executeUpdate();
            // As in insert, a missing generated key raises an SQLException.
            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeys.getLong(1);
                } else {
                    throw new SQLException("Fehler beim Abrufen der generierten Herkunft_ID");
                }
            }
        }
    }
    
    /**
     * Anzahl unterschiedlicher Herkunft-Zeilen für eine Charge (über Einsatz).
     */
    public int countDistinctHerkunftForCharge(Connection conn, long prodId) throws SQLException {
        // COUNT DISTINCT counts a Herkunft once however many Einsatz rows link it to the charge,
        // and gives 0 when there are none.
        String sql = "SELECT COUNT(DISTINCT h.Herkunft_ID) AS cnt FROM Tabelle_Herkunft h "
                + "INNER JOIN Tabelle_Einsatz e ON h.Herkunft_ID = e.Herkunft_ID WHERE e.Prod_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("cnt");
                }
            }
        }
        return 0;
    }

    /**
     * Alle eindeutigen Herkunft-Zeilen für die Charge (über Einsätze), sortiert nach Herkunft_ID.
     */
    public List<Map<String, Object>> findDistinctHerkunftRowsForCharge(Connection conn, long prodId) throws SQLException {
        // Herkunft_ID is one of the DISTINCT columns, so repeated Einsatz links to the same
        // Herkunft collapse into one row.
        String sql = "SELECT DISTINCT h.Herkunft_ID, h.Herkunftsart, h.Sorte, h.Menge_kg, h.Bemerkung "
                + "FROM Tabelle_Herkunft h "
                + "INNER JOIN Tabelle_Einsatz e ON h.Herkunft_ID = e.Herkunft_ID "
                + "WHERE e.Prod_ID = ? ORDER BY h.Herkunft_ID";
        List<Map<String, Object>> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, prodId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    // As in findAll, Herkunft_ID goes into the map as an Integer.
                    row.put("Herkunft_ID", rs.getInt("Herkunft_ID"));
                    row.put("Herkunftsart", rs.getString("Herkunftsart"));
                    row.put("Sorte", rs.getString("Sorte"));
                    double mengeRaw = rs.getDouble("Menge_kg");
                    row.put("Menge_kg", rs.wasNull() ? null : mengeRaw);
                    row.put("Bemerkung", rs.getString("Bemerkung"));
                    results.add(row);
                }
            }
        }
        return results;
    }

    /**
     * Prüft, ob eine Spalte in einer Tabelle existiert
     * 
     * @param conn Die Datenbankverbindung
     * @param tableName Der Tabellenname
     * @param columnName Der Spaltenname
     * @return true, wenn die Spalte existiert, false sonst
     * @throws SQLException bei Datenbankfehlern
     */
    private boolean checkColumnExists(Connection conn, String tableName, String columnName) throws SQLException {
        return SchemaCache.columnExists(conn, tableName, columnName);
    }
    
    /**
     * Mappt ein ResultSet auf ein HerkunftDTO
     * 
     * @param rs Das ResultSet
     * @return Ein HerkunftDTO-Objekt
     * @throws SQLException bei Datenbankfehlern
     */
    private HerkunftDTO mapResultSetToDTO(ResultSet rs) throws SQLException {
        // The wasNull check has to follow getDouble directly, because it reports on the last
        // column read. Without it, a NULL Menge_kg would come back as 0.0 instead of null.
        double mengeKg = rs.getDouble("Menge_kg");
        Double mengeKgObj = rs.wasNull() ? null : mengeKg;
        Date eingangsdatum = rs.getDate("Eingangsdatum");
        String herkunftsland = rs.getString("Herkunftsland");
        return new HerkunftDTO(
            rs.getLong("Herkunft_ID"),
            rs.getInt("Knd_ID"),
            rs.getString("Herkunftsart"),
            rs.getString("Sorte"),
            mengeKgObj,
            rs.getString("Produktionsmethode"),
            rs.getString("Parzelle"),
            eingangsdatum,
            herkunftsland,
            rs.getString("Bemerkung")
        );
    }
}
