/*
 * Reads and writes customer rows in Tabelle_Kunde over a JDBC Connection that the caller supplies,
 * and turns each selected row into a Kunde through the one shared mapper, mapResultSetToKunde.
 * Every SELECT names the same columns, and the mapper reads them by name, so column order in a
 * query does not matter. The search methods build their SQL from fixed text plus the filter
 * fragments from IdFilterUtils, and they bind every user value as a parameter. Because of that,
 * the placeholders appended to the SQL must match the binding code in count and order. The write
 * methods insert a row with a generated or an explicit id, update a row in full, change its status
 * or soft-delete it. The existiert... methods reduce a COUNT(*) to a boolean.
 */
package repo;

import core.DBSequenceManager;
import core.IdFilterUtils;
import core.db.DatabaseDialects;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.Kunde;

import util.CommonUtils;
import util.KundeDisplayStrings;
import util.LogManager;

/**
 * The class holds no mutable state. Each method opens and closes only its own statements and
 * result sets, while the Connection, its transaction and its closing stay with the caller.
 */
public class KundeRepo {
    /**
     * Must equal the number of "LIKE ?" placeholders in kundeClientSucheAlleFelderLikeSql, which
     * is 18. bindKundeClientSucheAlleFelderLike binds this many values per search term, so any
     * mismatch shifts every later parameter index.
     */
    private static final int KUNDE_CLIENT_SUCHSPALTEN_ANZAHL = 18;
    /**
     * Looks up one row by primary key with no status or delete condition, so rows with Status =
     * FALSE or flagged by loescheKunde are still returned.
     */
    public Kunde findById(Connection conn, long kundeId) throws SQLException {
        final String sql = "SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, AgroKundenNr, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status FROM Tabelle_Kunde WHERE CustomerID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, kundeId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToKunde(rs);
                }
            }
        }
        // Reached only when the query yields no row, so callers must treat null as "no customer
        // with this id".
        return null;
    }
    /**
     * Matches a single term against 16 text columns; Titel, Organisationszusatz2 and AgroKundenNr
     * are not among them.
     */
    public List<Kunde> sucheKunden(Connection conn, String suchbegriff) throws SQLException {
        // A null term becomes "", so the pattern is "%%". That pattern matches every row in which
        // at least one of the searched columns is non-null, because LIKE on a NULL column is never
        // true.
        final String q = (suchbegriff == null ? "" : suchbegriff);
        final String searchTerm = "%" + q.toLowerCase() + "%";
        final String sql = "SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, AgroKundenNr, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status FROM Tabelle_Kunde WHERE " +
                       IdFilterUtils.buildCustomerIdFilterExcludingEigenbetrieb(null) + 
                       "  AND " + IdFilterUtils.buildKundeDeleteStatusExcludeDeleted() + "  AND (" +
                       "LOWER(Anrede) LIKE ? OR LOWER(Organisationsname) LIKE ? OR LOWER(Organisationszusatz) LIKE ? OR " +
                       "LOWER(Name) LIKE ? OR LOWER(Vorname) LIKE ? OR LOWER(Strasse) LIKE ? OR " +
                       "LOWER(Strassennummer) LIKE ? OR LOWER(Adresszusatz) LIKE ? OR LOWER(Postfach) LIKE ? OR " +
                       "LOWER(Postfachnummer) LIKE ? OR LOWER(Land) LIKE ? OR LOWER(PLZ) LIKE ? OR " +
                       "LOWER(Ort) LIKE ? OR LOWER(Tel1) LIKE ? OR LOWER(Tel2) LIKE ? OR LOWER(Email) LIKE ?) " +
                       "ORDER BY CustomerID ASC";
        final List<Kunde> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The 16 bindings correspond one-to-one to the 16 "LIKE ?" placeholders in the OR
            // group above, and all of them get the same pattern. Adding a column to the SQL
            // requires raising this bound.
            for (int i = 1; i <= 16; i++) {
                stmt.setString(i, searchTerm);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToKunde(rs));
                }
            }
        }
        return results;
    }
    /**
     * The column list leaves out CustomerID so the database generates it. Positions 20 and 21
     * (Organisationszusatz2, AgroKundenNr) come at the end here, unlike in the SELECT lists, so
     * the setter indexes must follow this INSERT's column order.
     */
    public long insert(Connection conn, Kunde kunde) throws SQLException {
        final String sql = "INSERT INTO Tabelle_Kunde (IstOrganisation, Organisationsname, Organisationszusatz, Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status, Organisationszusatz2, AgroKundenNr) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setBoolean(1, kunde.isIstOrganisation());
            stmt.setString(2, kunde.getOrganisationsname());
            stmt.setString(3, kunde.getOrganisationszusatz());
            stmt.setString(4, kunde.getTitel());
            stmt.setString(5, kunde.getAnrede());
            stmt.setString(6, kunde.getName());
            stmt.setString(7, kunde.getVorname());
            stmt.setString(8, kunde.getStrasse());
            stmt.setString(9, kunde.getStrassennummer());
            stmt.setString(10, kunde.getAdresszusatz());
            stmt.setString(11, kunde.getPostfach());
            stmt.setString(12, kunde.getPostfachnummer());
            stmt.setString(13, kunde.getLand());
            stmt.setString(14, kunde.getPlz());
            stmt.setString(15, kunde.getOrt());
            stmt.setString(16, kunde.getTel1());
            stmt.setString(17, kunde.getTel2());
            stmt.setString(18, kunde.getEmail());
            stmt.setBoolean(19, kunde.isStatus());
            stmt.setString(20, kunde.getOrganisationszusatz2());
            stmt.setString(21, kunde.getAgroKundenNr());
            stmt.executeUpdate();
            // RETURN_GENERATED_KEYS above makes the new CustomerID readable here. If the driver
            // returns no key, the row may already be written but the method throws instead of
            // returning an id.
            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return generatedKeys.getLong(1);
                } else {
                    throw new SQLException("Fehler beim Abrufen der generierten CustomerID");
                }
            }
        }
    }
    /**
     * Writes the row with the CustomerID taken from the Kunde object, so the id shifts all other
     * parameters up by one compared with insert. The caller must choose an id that is not already
     * in use, or executeUpdate fails.
     */
    public long insertWithId(Connection conn, Kunde kunde) throws SQLException {
        final String sql = "INSERT INTO Tabelle_Kunde (CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status, Organisationszusatz2, AgroKundenNr) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, kunde.getId());
            stmt.setBoolean(2, kunde.isIstOrganisation());
            stmt.setString(3, kunde.getOrganisationsname());
            stmt.setString(4, kunde.getOrganisationszusatz());
            stmt.setString(5, kunde.getTitel());
            stmt.setString(6, kunde.getAnrede());
            stmt.setString(7, kunde.getName());
            stmt.setString(8, kunde.getVorname());
            stmt.setString(9, kunde.getStrasse());
            stmt.setString(10, kunde.getStrassennummer());
            stmt.setString(11, kunde.getAdresszusatz());
            stmt.setString(12, kunde.getPostfach());
            stmt.setString(13, kunde.getPostfachnummer());
            stmt.setString(14, kunde.getLand());
            stmt.setString(15, kunde.getPlz());
            stmt.setString(16, kunde.getOrt());
            stmt.setString(17, kunde.getTel1());
            stmt.setString(18, kunde.getTel2());
            stmt.setString(19, kunde.getEmail());
            stmt.setBoolean(20, kunde.isStatus());
            stmt.setString(21, kunde.getOrganisationszusatz2());
            stmt.setString(22, kunde.getAgroKundenNr());
            stmt.executeUpdate();
            // The sequence repair runs only after the row with the explicit id has been written.
            // It takes no connection argument, so it works outside the caller's statement.
            try {
                DBSequenceManager.repairCustomerIdSequenceBeforeInsert();
            } catch (Exception seqEx) {
                LogManager.getInstance().logWarning("KundeRepo: Sequenz-Reparatur nach insertWithId fehlgeschlagen: " + seqEx.getMessage());
            }
            return kunde.getId();
        }
    }
    /**
     * Overwrites all 21 data columns of the row whose CustomerID equals kunde.getId(). The id is
     * bound last at position 22 because the WHERE clause follows the SET list.
     */
    public void update(Connection conn, Kunde kunde) throws SQLException {
        final String sql = "UPDATE Tabelle_Kunde SET IstOrganisation = ?, Organisationsname = ?, Organisationszusatz = ?, Titel = ?, Anrede = ?, Name = ?, Vorname = ?, Strasse = ?, Strassennummer = ?, Adresszusatz = ?, Postfach = ?, Postfachnummer = ?, Land = ?, PLZ = ?, Ort = ?, Tel1 = ?, Tel2 = ?, Email = ?, Status = ?, Organisationszusatz2 = ?, AgroKundenNr = ? WHERE CustomerID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setBoolean(1, kunde.isIstOrganisation());
            stmt.setString(2, kunde.getOrganisationsname());
            stmt.setString(3, kunde.getOrganisationszusatz());
            stmt.setString(4, kunde.getTitel());
            stmt.setString(5, kunde.getAnrede());
            stmt.setString(6, kunde.getName());
            stmt.setString(7, kunde.getVorname());
            stmt.setString(8, kunde.getStrasse());
            stmt.setString(9, kunde.getStrassennummer());
            stmt.setString(10, kunde.getAdresszusatz());
            stmt.setString(11, kunde.getPostfach());
            stmt.setString(12, kunde.getPostfachnummer());
            stmt.setString(13, kunde.getLand());
            stmt.setString(14, kunde.getPlz());
            stmt.setString(15, kunde.getOrt());
            stmt.setString(16, kunde.getTel1());
            stmt.setString(17, kunde.getTel2());
            stmt.setString(18, kunde.getEmail());
            stmt.setBoolean(19, kunde.isStatus());
            stmt.setString(20, kunde.getOrganisationszusatz2());
            stmt.setString(21, kunde.getAgroKundenNr());
            stmt.setLong(22, kunde.getId());
            
            int affectedRows = stmt.executeUpdate();
            // Zero affected rows means no row had that id. This is turned into an exception, so a
            // caller cannot mistake a missing customer for a successful save.
            if (affectedRows == 0) {
                throw new SQLException("Kein Kunde mit ID " + kunde.getId() + " gefunden");
            }
        }
    }
    /**
     * Combines an optional free-text search with status and type filters, each appended only when
     * set. The placeholder count therefore ranges from 0 to 16, and only the text search adds any.
     */
    public List<Kunde> findeMitFilter(Connection conn, String suchtext, String statusFilter, String typFilter, int maxResults) throws SQLException {
        String sql = "SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, " +
                    "Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, " +
                    "AgroKundenNr, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status " +
                    "FROM Tabelle_Kunde WHERE " +
                    IdFilterUtils.buildCustomerIdFilterExcludingEigenbetrieb(null) + " AND " + IdFilterUtils.buildKundeDeleteStatusExcludeDeleted();
        
        // Null and "" both skip the text condition entirely, unlike sucheKunden, where an empty
        // term still adds 16 "%%" conditions.
        if (suchtext != null && !suchtext.isEmpty()) {
            sql += " AND (LOWER(Anrede) LIKE ? OR LOWER(Organisationsname) LIKE ? " +
                   "OR LOWER(Organisationszusatz) LIKE ? OR LOWER(Name) LIKE ? OR LOWER(Vorname) LIKE ? " +
                   "OR LOWER(Strasse) LIKE ? OR LOWER(Strassennummer) LIKE ? OR LOWER(Adresszusatz) LIKE ? " +
                   "OR LOWER(Postfach) LIKE ? OR LOWER(Postfachnummer) LIKE ? " +
                   "OR LOWER(PLZ) LIKE ? OR LOWER(Ort) LIKE ? OR LOWER(Land) LIKE ? " +
                   "OR LOWER(Tel1) LIKE ? OR LOWER(Tel2) LIKE ? OR LOWER(Email) LIKE ?)";
        }
        
        // "Alle" and null add no condition and "Aktiv" selects Status = TRUE. Every other value,
        // for example "Inaktiv" or a typo, selects Status = FALSE.
        if (statusFilter != null && !statusFilter.equals("Alle")) {
            sql += statusFilter.equals("Aktiv") ? " AND Status = TRUE" : " AND Status = FALSE";
        }
        
        // Any typFilter other than the exact strings "Person" and "Organisation", including null,
        // leaves both kinds in the result.
        if ("Person".equals(typFilter)) {
            sql += " AND IstOrganisation = FALSE";
        } else if ("Organisation".equals(typFilter)) {
            sql += " AND IstOrganisation = TRUE";
        }
        
        // Final ORDER BY für CustomerID ASC (niedrigste ID zuerst)
        sql += " ORDER BY CustomerID";
        
        // This repeats the suchtext check used for the SQL, so that 16 values are bound exactly
        // when the 16 placeholders were appended.
        final List<Kunde> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            int paramIndex = 1;
            
            // Parameter für Suchtext setzen
            if (suchtext != null && !suchtext.isEmpty()) {
                String searchTerm = "%" + suchtext.toLowerCase() + "%";
                // The bound pattern is lower-cased to match LOWER(column) on the SQL side, which
                // makes the search case-insensitive. For example, "Meier" becomes "%meier%".
                for (int i = 0; i < 16; i++) { // 16 Suchfelder
                    stmt.setString(paramIndex++, searchTerm);
                }
            }
            
            // Up to maxResults + 1 rows are fetched. For maxResults = 50, up to 51 rows are read,
            // so a caller can tell that more than 50 matches exist when it receives 51. A value of
            // 0 or less sets no limit.
            if (maxResults > 0) {
                stmt.setMaxRows(maxResults + 1);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToKunde(rs));
                }
            }
        }
        
        return results;
    }
    /**
     * Changes only the Status flag. Like update, it throws when no row carries the id.
     */
    public void updateStatus(Connection conn, long kundeId, boolean status) throws SQLException {
        final String sql = "UPDATE Tabelle_Kunde SET Status = ? WHERE CustomerID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setBoolean(1, status);
            stmt.setLong(2, kundeId);
            
            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Kein Kunde mit ID " + kundeId + " gefunden");
            }
        }
    }
    /**
     * A soft delete: the row stays in the table with DeleteStatus 'deleted' and Status FALSE.
     * findById, findeNachName and findeNachOrganisationsname have no DeleteStatus condition and
     * can still return it. The existiert... checks require Status = TRUE and so no longer count
     * it.
     */
    public void loescheKunde(Connection conn, long kundeId) throws SQLException {
        final String sql = "UPDATE Tabelle_Kunde SET DeleteStatus = 'deleted', Status = FALSE WHERE CustomerID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, kundeId);
            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Kein Kunde mit ID " + kundeId + " gefunden");
            }
        }
    }
    /**
     * Compares both sides lower-cased for an exact, case-insensitive match. The query has no ORDER
     * BY, so when several rows share the name, which one is returned depends on the database. It
     * also has no status or delete filter.
     */
    public Kunde findeNachOrganisationsname(Connection conn, String organisationsname) throws SQLException {
        final String sql = "SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, AgroKundenNr, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status FROM Tabelle_Kunde WHERE LOWER(Organisationsname) = LOWER(?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, organisationsname);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToKunde(rs);
                }
            }
        }
        return null;
    }
    /**
     * Case-insensitive exact match on Name only, not Vorname. It has no ordering or filters, so
     * with several matches an arbitrary first row is returned, as in findeNachOrganisationsname.
     */
    public Kunde findeNachName(Connection conn, String name) throws SQLException {
        final String sql = "SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, AgroKundenNr, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status FROM Tabelle_Kunde WHERE LOWER(Name) = LOWER(?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToKunde(rs);
                }
            }
        }
        return null;
    }
    public List<Kunde> findeAktivePrivatpersonenMitNachname(Connection conn, String nachname) throws SQLException {
        // A null or blank name returns an empty mutable list without querying the database.
        if (nachname == null || nachname.trim().isEmpty()) return new ArrayList<>();
        // TRIM is applied to both the column and the parameter, so " Muster " in the database
        // matches "muster" as input. Only active, non-organisation rows are returned.
        final String sql = "SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, AgroKundenNr, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status FROM Tabelle_Kunde WHERE " +
                           IdFilterUtils.buildCustomerIdFilterExcludingEigenbetrieb(null) + " AND " + IdFilterUtils.buildKundeDeleteStatusExcludeDeleted() + " AND Status = TRUE AND IstOrganisation = FALSE AND LOWER(TRIM(Name)) = LOWER(TRIM(?))";
        final List<Kunde> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, nachname.trim());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToKunde(rs));
                }
            }
        }
        return results;
    }
    public List<Kunde> findeAktiveOrganisationenMitOrganisationsname(Connection conn, String organisationsname) throws SQLException {
        // Returns an empty mutable list for null or blank input, mirroring the person variant
        // above.
        if (organisationsname == null || organisationsname.trim().isEmpty()) return new ArrayList<>();
        // Organisation counterpart of the query above: IstOrganisation = TRUE and a trimmed,
        // case-insensitive comparison on Organisationsname.
        final String sql = "SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, AgroKundenNr, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status FROM Tabelle_Kunde WHERE " +
                           IdFilterUtils.buildCustomerIdFilterExcludingEigenbetrieb(null) + " AND " + IdFilterUtils.buildKundeDeleteStatusExcludeDeleted() + " AND Status = TRUE AND IstOrganisation = TRUE AND LOWER(TRIM(Organisationsname)) = LOWER(TRIM(?))";
        final List<Kunde> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, organisationsname.trim());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToKunde(rs));
                }
            }
        }
        return results;
    }
    public List<Kunde> findeAlleFuerExport(Connection conn) throws SQLException {
        // The columns appear in a different order than in the other queries, which is harmless
        // because mapResultSetToKunde reads columns by name.
        final String sql = "SELECT Anrede, Titel, IstOrganisation, Organisationsname, Organisationszusatz, " +
                           "Organisationszusatz2, AgroKundenNr, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Postfach, " +
                           "Postfachnummer, PLZ, Ort, Land, Tel1, Tel2, Email, Status, CustomerID " +
                           "FROM Tabelle_Kunde WHERE " +
                           IdFilterUtils.buildCustomerIdFilterExcludingEigenbetrieb(null) + " AND " + IdFilterUtils.buildKundeDeleteStatusExcludeDeleted() + " " +
                           "ORDER BY COALESCE(Organisationsname, Name, Vorname)";
        final List<Kunde> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                results.add(mapResultSetToKunde(rs));
            }
        }
        return results;
    }
    
    /**
     * Sucht Kunden nach zwei Namensfeldern und PLZ, je nach Typ in den Personen- oder Organisationsfeldern,
     * optional eingeschränkt auf Tel1/Tel2.
     */
    public List<Kunde> sucheKundenErweitert(Connection conn, String feld1, String feld2, String plz, 
                                            String typ, String telefonEmail) throws SQLException {
        // The condition starts with a fixed prefix ending in " AND ", so exactly one type branch
        // below must always be appended to complete the WHERE clause.
        StringBuilder sql = new StringBuilder(
            "SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, " +
            "Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, " +
            "AgroKundenNr, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status " +
            "FROM Tabelle_Kunde WHERE " +
            IdFilterUtils.buildCustomerIdFilterExcludingEigenbetrieb(null) + " AND " + IdFilterUtils.buildKundeDeleteStatusExcludeDeleted() + " AND "
        );
        
        // TYP-Filter basierend auf entity type
        if (KundeDisplayStrings.istPrivatKundenTyp(typ)) {
            // Privat-Typ: Suche in Namen-Feldern
            sql.append("((LOWER(Name) LIKE ? OR LOWER(Vorname) LIKE ?) AND " +
                      "(LOWER(Vorname) LIKE ? OR LOWER(Name) LIKE ?) AND " +
                      "LOWER(PLZ) LIKE ?) AND IstOrganisation = FALSE");
        } else {
            // Organisations-Typ: Suche in Organisationsfeldern
            sql.append("((LOWER(Organisationsname) LIKE ? OR LOWER(Organisationszusatz) LIKE ?) AND " +
                      "(LOWER(Organisationszusatz) LIKE ? OR LOWER(Organisationsname) LIKE ?) AND " +
                      "LOWER(PLZ) LIKE ?) AND IstOrganisation = TRUE");
        }
        
        // Optionaler Filter auf Tel1/Tel2
        if (telefonEmail != null && !telefonEmail.trim().isEmpty()) {
            // This adds two placeholders after the five fixed ones, so the telephone values must
            // be bound at positions 6 and 7.
            sql.append(" AND (LOWER(Tel1) LIKE ? OR LOWER(Tel2) LIKE ?)");
        }
        
        final List<Kunde> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            // A null field becomes "%%", which still excludes rows whose columns for that
            // condition are all NULL.
            String pattern1 = "%" + (feld1 != null ? feld1.toLowerCase() : "") + "%";
            String pattern2 = "%" + (feld2 != null ? feld2.toLowerCase() : "") + "%";
            String plzPattern = "%" + (plz != null ? plz.toLowerCase() : "") + "%";
            
            // Hauptsuchparameter setzen
            stmt.setString(1, pattern1); // feld1
            stmt.setString(2, pattern1); // feld1
            stmt.setString(3, pattern2); // feld2
            stmt.setString(4, pattern2); // feld2
            stmt.setString(5, plzPattern); // PLZ
            
            // The counter starts after the five fixed parameters. It must stay in step with the
            // optional telephone condition appended above.
            int paramIndex = 6;
            // Telefon-Suche in Tel1 und Tel2
            if (telefonEmail != null && !telefonEmail.trim().isEmpty()) {
                String telefonPattern = "%" + telefonEmail.toLowerCase() + "%";
                stmt.setString(paramIndex++, telefonPattern); // tel1
                stmt.setString(paramIndex++, telefonPattern); // tel2
            }
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToKunde(rs));
                }
            }
        }
        return results;
    }

    /** Alle durchsuchten Spalten der Client-Suche (inkl. beider Organisationszusatz-Spalten). */
    private static String kundeClientSucheAlleFelderLikeSql() {
        return "(LOWER(Anrede) LIKE ? OR LOWER(Titel) LIKE ? OR LOWER(Organisationsname) LIKE ? OR LOWER(Organisationszusatz) LIKE ? OR "
                + "LOWER(Name) LIKE ? OR LOWER(Vorname) LIKE ? OR LOWER(Strasse) LIKE ? OR LOWER(Strassennummer) LIKE ? OR "
                + "LOWER(Adresszusatz) LIKE ? OR LOWER(Organisationszusatz2) LIKE ? OR LOWER(Postfach) LIKE ? OR LOWER(Postfachnummer) LIKE ? OR "
                + "LOWER(PLZ) LIKE ? OR LOWER(Ort) LIKE ? OR LOWER(Land) LIKE ? OR LOWER(Tel1) LIKE ? OR LOWER(Tel2) LIKE ? OR LOWER(Email) LIKE ?)";
    }

    /**
     * Binds the same pattern to 18 consecutive positions and returns the next free index. The
     * caller can chain calls this way: starting at 1, the next term begins at 19.
     */
    private static int bindKundeClientSucheAlleFelderLike(PreparedStatement stmt, int paramIndex, String pattern) throws SQLException {
        for (int i = 0; i < KUNDE_CLIENT_SUCHSPALTEN_ANZAHL; i++) {
            stmt.setString(paramIndex++, pattern);
        }
        return paramIndex;
    }

    /**
     * Null and blank values are skipped. The rest are trimmed and lower-cased once here, so the
     * later "%"+term+"%" already matches LOWER(column).
     */
    private static void addClientSuchbegriff(List<String> terms, String value) {
        if (value != null && !value.trim().isEmpty()) {
            terms.add(value.trim().toLowerCase());
        }
    }

    /**
     * Flexible Mehrfeld-Suche in der Normal-Suche von Client mit {@code Kunden}.
     * AND zwischen allen gesetzten Feldern, jedes Feld gegen alle Kundenspalten.
     */
    public List<Kunde> sucheKundenNormaleClientSuche(Connection conn, String feld1, String feld2, String plz,
                                                     String typ, String telefonEmail) throws SQLException {
        // Collects up to three non-blank terms. A term counts when it appears in any of the 18
        // columns, and each term must be satisfied, because the groups are joined with AND.
        List<String> terms = new ArrayList<>();
        addClientSuchbegriff(terms, feld1);
        addClientSuchbegriff(terms, feld2);
        addClientSuchbegriff(terms, plz);
        // With no usable term, the method returns an immutable empty list without a query, so the
        // telephone filter alone never triggers a search here.
        if (terms.isEmpty()) {
            return Collections.emptyList();
        }

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, Titel, Anrede, ");
        sql.append("Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, AgroKundenNr, Postfach, Postfachnummer, ");
        sql.append("Land, PLZ, Ort, Tel1, Tel2, Email, Status ");
        sql.append("FROM Tabelle_Kunde WHERE ");
        sql.append(IdFilterUtils.buildCustomerIdFilterExcludingEigenbetrieb(null));
        sql.append(" AND ").append(IdFilterUtils.buildKundeDeleteStatusExcludeDeleted());

        // Whenever istPrivatKundenTyp returns false, the search is restricted to organisations.
        // Persons and organisations are never mixed in one result.
        if (KundeDisplayStrings.istPrivatKundenTyp(typ)) {
            sql.append(" AND IstOrganisation = FALSE");
        } else {
            sql.append(" AND IstOrganisation = TRUE");
        }

        // Appends one OR group per term. For feld1 "muster" and plz "8000", two groups are added
        // and there are 36 placeholders before any telephone condition.
        for (int i = 0; i < terms.size(); i++) {
            sql.append(" AND ").append(kundeClientSucheAlleFelderLikeSql());
        }

        if (telefonEmail != null && !telefonEmail.trim().isEmpty()) {
            sql.append(" AND (LOWER(Tel1) LIKE ? OR LOWER(Tel2) LIKE ?)");
        }

        sql.append(" ORDER BY CustomerID ASC");

        final List<Kunde> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            int paramIndex = 1;
            // Binds the terms in the same order the groups were appended. In the two-term example,
            // positions 1–18 get "%muster%", positions 19–36 get "%8000%", and the telephone
            // values, if present, take 37 and 38.
            for (String term : terms) {
                paramIndex = bindKundeClientSucheAlleFelderLike(stmt, paramIndex, "%" + term + "%");
            }
            if (telefonEmail != null && !telefonEmail.trim().isEmpty()) {
                String telefonPattern = "%" + telefonEmail.trim().toLowerCase() + "%";
                stmt.setString(paramIndex++, telefonPattern);
                stmt.setString(paramIndex, telefonPattern);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToKunde(rs));
                }
            }
        }
        return results;
    }

    /**
     * Compares the value only against Tel1 and Tel2, restricted to persons or organisations
     * according to typ.
     */
    public List<Kunde> sucheKundenNachTelefonEmail(Connection conn, String telefonEmail, String typ) throws SQLException {
        String sql = "SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, " +
                    "Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, " +
                    "AgroKundenNr, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status " +
                    "FROM Tabelle_Kunde WHERE " +
                    IdFilterUtils.buildCustomerIdFilterExcludingEigenbetrieb(null) + " AND " + IdFilterUtils.buildKundeDeleteStatusExcludeDeleted() + " AND ";
        
        // TYP-Filter basierend auf entity type
        if (KundeDisplayStrings.istPrivatKundenTyp(typ)) {
            sql += "IstOrganisation = FALSE";
        } else {
            sql += "IstOrganisation = TRUE";
        }
        
        // Telefon-Suche in Tel1 und Tel2
        sql += " AND (LOWER(Tel1) LIKE ? OR LOWER(Tel2) LIKE ?)";
        
        final List<Kunde> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // A null input becomes "%%". That matches every row of the chosen type that has a
            // non-null Tel1 or Tel2.
            String telefonPattern = "%" + (telefonEmail != null ? telefonEmail.toLowerCase() : "") + "%";
            stmt.setString(1, telefonPattern);
            stmt.setString(2, telefonPattern);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToKunde(rs));
                }
            }
        }
        return results;
    }

    /**
     * Sucht nur nach verifizierten Kunden (mit Email oder Telefon).
     */
    public List<Kunde> sucheVerifizierteKunden(Connection conn, String suchtext, String typ) throws SQLException {
        // Finds rows of the chosen type that have at least one filled contact field and whose
        // email or normalised telephone contains the search text.
        String sql = "SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, " +
                    "Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, " +
                    "AgroKundenNr, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status " +
                    "FROM Tabelle_Kunde WHERE " +
                    IdFilterUtils.buildCustomerIdFilterExcludingEigenbetrieb(null) + " AND " + IdFilterUtils.buildKundeDeleteStatusExcludeDeleted() + " AND ";
        
        // TYP-Filter basierend auf entity type
        if (KundeDisplayStrings.istPrivatKundenTyp(typ)) {
            sql += "IstOrganisation = FALSE";
        } else {
            sql += "IstOrganisation = TRUE";
        }
        
        // Kontaktfelder müssen gefüllt sein (verifiziert)
        sql += " AND (Email IS NOT NULL AND Email != '' OR Tel1 IS NOT NULL AND Tel1 != '' OR Tel2 IS NOT NULL AND Tel2 != '')";
        
        // Intelligente Suche: Email, Tel1, Tel2 mit Suchtext
        sql += " AND (LOWER(Email) LIKE ? OR " +
               "LOWER(REPLACE(REPLACE(REPLACE(REPLACE(Tel1, ' ', ''), '-', ''), '(', ''), ')', '')) LIKE ? OR " +
               "LOWER(REPLACE(REPLACE(REPLACE(REPLACE(Tel2, ' ', ''), '-', ''), '(', ''), ')', '')) LIKE ?)";
        
        final List<Kunde> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Normalisiere Suchtext: Entferne Sonderzeichen
            String normalizedSuchtext = (suchtext != null ? suchtext : "").toLowerCase()
                .replaceAll("[\\s\\-\\(\\)]", "");
            
            // Entferne führende 0041, 0, +41 oder 41 für bessere Telefoniesuche
            String searchPattern = normalizedSuchtext;
            // The prefixes are tested in this order. "0041..." must be checked before the plain
            // "0" case, or only one character would be dropped. For example, "+41 79 123 45 67"
            // normalises to "+41791234567", and the "+41" branch yields "791234567".
            if (searchPattern.startsWith("0041")) {
                searchPattern = searchPattern.substring(4);
            } else if (searchPattern.startsWith("0")) {
                searchPattern = searchPattern.substring(1);
            } else if (searchPattern.startsWith("+41")) {
                searchPattern = searchPattern.substring(3);
            } else if (searchPattern.startsWith("41") && searchPattern.length() >= 10) {
                searchPattern = searchPattern.substring(2);
            }
            
            String emailPattern = "%" + (suchtext != null ? suchtext.toLowerCase().trim() : "") + "%";
            String finalPattern = "%" + searchPattern + "%";
            
            stmt.setString(1, emailPattern);
            stmt.setString(2, finalPattern);
            stmt.setString(3, finalPattern);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Kunde kunde = mapResultSetToKunde(rs);
                    results.add(kunde);
                }
            }
        }
        return results;
    }
    /**
     * Returns every row with Status = TRUE that passes both IdFilterUtils fragments, in ascending
     * id order.
     */
    public List<Kunde> findeAlleAktive(Connection conn) throws SQLException {
        final String sql = "SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, " +
                           "Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, " +
                           "AgroKundenNr, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status " +
                           "FROM Tabelle_Kunde WHERE " + IdFilterUtils.buildCustomerIdFilterExcludingEigenbetrieb(null) + " " + 
                           " AND Status = TRUE " +
                           "  AND " + IdFilterUtils.buildKundeDeleteStatusExcludeDeleted() + 
                           " ORDER BY CustomerID ASC";
        final List<Kunde> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                results.add(mapResultSetToKunde(rs));
            }
        }
        return results;
    }
    
    /**
     * Sucht aktive Kunden nach Name oder PLZ.
     */
    public List<Kunde> sucheKundenNachNameUndPLZ(Connection conn, String name, String plz) throws SQLException {
        // The base condition ends with a trailing space, so each optional branch below can append
        // its own "AND ..." directly.
        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, ");
        sql.append("Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, ");
        sql.append("AgroKundenNr, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status ");
        sql.append("FROM Tabelle_Kunde WHERE " + IdFilterUtils.buildCustomerIdFilterExcludingEigenbetrieb(null) + 
                   " AND Status = TRUE AND " + IdFilterUtils.buildKundeDeleteStatusExcludeDeleted() + " ");
        
        final List<Object> params = new ArrayList<>();
        
        // With both values given, the clause is an OR. A row matches on the name fields or on the
        // PLZ, so entering both widens the result rather than narrowing it. The LIKE has no LOWER,
        // so case sensitivity follows the database collation.
        if (name != null && !name.trim().isEmpty() && plz != null && !plz.trim().isEmpty()) {
            // Beide Parameter vorhanden
            sql.append("AND ((Organisationsname LIKE ? OR Name LIKE ? OR Vorname LIKE ?) OR PLZ LIKE ?) ");
            params.add("%" + name + "%");
            params.add("%" + name + "%");
            params.add("%" + name + "%");
            params.add("%" + plz + "%");
        } else if (name != null && !name.trim().isEmpty()) {
            // Nur Name
            sql.append("AND (Organisationsname LIKE ? OR Name LIKE ? OR Vorname LIKE ?) ");
            params.add("%" + name + "%");
            params.add("%" + name + "%");
            params.add("%" + name + "%");
        } else if (plz != null && !plz.trim().isEmpty()) {
            // Nur PLZ
            sql.append("AND PLZ LIKE ? ");
            params.add("%" + plz + "%");
        }
        
        sql.append("ORDER BY Organisationsname, Name");
        
        final List<Kunde> results = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            // Parameter setzen
            for (int i = 0; i < params.size(); i++) {
                stmt.setObject(i + 1, params.get(i));
            }
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToKunde(rs));
                }
            }
        }
        return results;
    }
    
    /**
     * Hole die höchste verwendete CustomerID
     */
    public int getMaxCustomerId(Connection conn) throws SQLException {
        // On an empty table, MAX returns one row containing NULL, and getInt turns SQL NULL into
        // 0. The method therefore also yields 0 in that case.
        final String sql = "SELECT MAX(CustomerID) FROM Tabelle_Kunde";
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        return 0;
    }
    
    /**
     * Prüft ob ein Kunde mit den gegebenen Daten bereits existiert
     * @param kundenName Kundenname (Organisationsname, Name oder Vor- und Nachname kombiniert)
     * @param plz Postleitzahl
     * @param ort Ort
     * @param tel1 Telefonnummer 1
     * @return true wenn ein ähnlicher Kunde gefunden wurde, false bei Eindeutigkeit
     * @throws SQLException Bei Datenbankfehlern
     */
    public boolean existiertDuplikat(Connection conn, String kundenName, String plz, String ort, String tel1)
            throws SQLException {
        // Without a usable Tel1, no duplicate is reported, whatever the name and address.
        if (tel1 == null || tel1.trim().isEmpty()) return false;
        // The input is normalised in Java and the column in SQL by normalizedPhoneColumnSql. A
        // match needs both normalisations to produce the same string, and LOWER on both sides also
        // removes case differences.
        String telNorm = CommonUtils.normalizePhoneForDuplicateLookup(tel1.trim());
        if (telNorm.isEmpty()) return false;
        String tel1NormSql = normalizedPhoneColumnSql("Tel1");
        
        // Prüfe auf exakte Übereinstimmung von Name, PLZ, Ort und Telefonnummer
        String sql = "SELECT COUNT(*) FROM Tabelle_Kunde WHERE " +
                     "((Organisationsname = ?) OR (Name = ?) OR (CONCAT(Vorname, ' ', Name) = ?)) AND " +
                     "PLZ = ? AND Ort = ? AND LOWER(" + tel1NormSql + ") = LOWER(?) AND Status = TRUE";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, kundenName);
            stmt.setString(2, kundenName);
            stmt.setString(3, kundenName);
            stmt.setString(4, plz);
            stmt.setString(5, ort);
            stmt.setString(6, telNorm);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    return count > 0; // true wenn mindestens ein Duplikat gefunden wurde
                }
            }
        }
        return false;
    }
    
    /**
     * Prüft, ob ein aktiver Kunde mit gleichem Namen, PLZ und Ort existiert; geprüft wird nur,
     * wenn Name, PLZ und Ort gefüllt sind.
     * @param kundenName Kundenname (Organisationsname, Name oder Vor- und Nachname kombiniert)
     * @param plz Postleitzahl
     * @param ort Ort
     * @return true wenn ein Kunde mit denselben Eckdaten existiert
     */
    public boolean existiertKundeOhneTelefon(Connection conn, String kundenName, String plz, String ort)
            throws SQLException {
        // Nicht prüfen, wenn Name, PLZ oder Ort fehlen
        if (kundenName == null || kundenName.trim().isEmpty() || 
            plz == null || plz.trim().isEmpty() || 
            ort == null || ort.trim().isEmpty()) {
            return false;
        }
        
        // This is the same name test as in existiertDuplikat without the telephone condition. Here
        // all three values are trimmed before binding.
        String sql = "SELECT COUNT(*) FROM Tabelle_Kunde WHERE " +
                     "((Organisationsname = ?) OR (Name = ?) OR (CONCAT(Vorname, ' ', Name) = ?)) AND " +
                     "PLZ = ? AND Ort = ? AND Status = TRUE";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, kundenName.trim());
            stmt.setString(2, kundenName.trim());
            stmt.setString(3, kundenName.trim());
            stmt.setString(4, plz.trim());
            stmt.setString(5, ort.trim());
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    return count > 0; // Kunde mit gleichen Eckdaten gefunden
                }
            }
        }
        return false;
    }

    /**
     * Normalisiert eine Telefon- oder sonstige Spalte für SQL-Vergleiche:
     * - Basis ohne Leerzeichen, Bindestriche und Klammern
     * - Führendes {@code 00} → {@code +}
     * Als {@code CASE}-Ausdruck in SQL.
     */
    private static String normalizedPhoneColumnSql(String tableColumn) {
        // Removes spaces, hyphens and parentheses from the column, and COALESCE turns NULL into ''
        // so the expression never yields NULL. For example, "0041 (79) 123-45" becomes
        // "00417912345".
        String inner =
                "REPLACE(REPLACE(REPLACE(REPLACE(COALESCE(" + tableColumn
                        + ",''), ' ', ''), '-', ''), '(', ''), ')', '')";
        // The concatenation expression comes from the current database dialect. SUBSTRING(..., 3)
        // drops the first two characters, so "00417912345" becomes "+417912345".
        String oo = DatabaseDialects.current().sqlConcat("'+'", "SUBSTRING(" + inner + ", 3)");
        // Only values that start with "00" are rewritten. Everything else is compared in its
        // stripped form.
        return "(CASE WHEN " + inner + " LIKE '00%' THEN " + oo + " ELSE " + inner + " END)";
    }

    /**
     * Prüft ob eine Telefonnummer bereits existiert, und zwar UNABHÄNGIG von anderen Daten wie Name/Adresse
     * @param phoneNumber Die zu prüfende Telefonnummer
     * @return true wenn ein Kunde mit dieser Telefonnummer gefunden wird
     * @throws SQLException Bei Datenbankfehlern
     */
    public boolean existiertTelefonnummer(Connection conn, String phoneNumber) throws SQLException {
        // Null or blank input, or input that normalises to an empty string, counts as "not found"
        // without a query.
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) return false;
        String needle = CommonUtils.normalizePhoneForDuplicateLookup(phoneNumber.trim());
        if (needle.isEmpty()) return false;
        String t1 = normalizedPhoneColumnSql("Tel1");
        String t2 = normalizedPhoneColumnSql("Tel2");
        // A match in either Tel1 or Tel2 of any active row counts. Name and address are not
        // considered.
        String sql = "SELECT COUNT(*) FROM Tabelle_Kunde WHERE Status = TRUE AND (" +
                     "LOWER(" + t1 + ") = LOWER(?) OR " +
                     "LOWER(" + t2 + ") = LOWER(?))";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, needle);
            stmt.setString(2, needle);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    return count > 0;
                }
            }
        }
        return false;
    }
    
    /**
     * Prüft ob eine E-Mail-Adresse bereits existiert, und zwar UNABHÄNGIG von anderen Daten wie Name/Adresse
     * @param email Die zu prüfende E-Mail-Adresse
     * @return true wenn ein Kunde mit dieser E-Mail-Adresse gefunden wird
     * @throws SQLException Bei Datenbankfehlern
     */
    public boolean existiertEmail(Connection conn, String email) throws SQLException {
        String sql = "SELECT COUNT(*) FROM Tabelle_Kunde WHERE Email = ? AND Status = TRUE";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, email.trim());
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    return count > 0;
                }
            }
        }
        return false;
    }

    /**
     * Sucht einen Kunden mit gleicher Agro-Kundennummer (ohne Berücksichtigung von Gross-/Kleinschreibung
     * und umgebenden Leerzeichen).
     * @param excludeCustomerId auszuschliessende CustomerID (0 = kein Ausschluss)
     */
    public Kunde findeNachAgroKundenNr(Connection conn, String agroKundenNr, long excludeCustomerId) throws SQLException {
        if (agroKundenNr == null || agroKundenNr.trim().isEmpty()) {
            return null;
        }
        // Rows whose AgroKundenNr is NULL or only blanks never match. The stored value is trimmed
        // and lower-cased, and the input is trimmed here and lower-cased in SQL.
        String sql = "SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, " +
                "Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Organisationszusatz2, " +
                "AgroKundenNr, Postfach, Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status " +
                "FROM Tabelle_Kunde WHERE AgroKundenNr IS NOT NULL AND TRIM(AgroKundenNr) <> '' " +
                "AND LOWER(TRIM(AgroKundenNr)) = LOWER(?) ";
        // Only a positive id adds the exclusion, and it is bound at position 2. This lets a record
        // being edited be checked without matching itself.
        if (excludeCustomerId > 0) {
            sql += "AND CustomerID <> ? ";
        }
        // With several matches, ordering by id and LIMIT 1 returns the lowest CustomerID.
        sql += "ORDER BY CustomerID LIMIT 1";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, agroKundenNr.trim());
            if (excludeCustomerId > 0) {
                stmt.setLong(2, excludeCustomerId);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToKunde(rs);
                }
            }
        }
        return null;
    }
    
    /**
     * Prüft ob eine Adresse bereits existiert, und zwar UNABHÄNGIG von anderen Daten wie Name/Telefonnummer
     * @param plz Die zu prüfende Postleitzahl
     * @param ort Der zu prüfende Ort
     * @return true wenn ein Kunde mit dieser Adresse gefunden wird
     * @throws SQLException Bei Datenbankfehlern
     */
    public boolean existiertAdresse(Connection conn, String plz, String ort) throws SQLException {
        // Both PLZ and Ort must be non-blank, or the method returns false without a query.
        if (plz == null || plz.trim().isEmpty() || ort == null || ort.trim().isEmpty()) {
            return false;
        }
        
        // Any active customer at the same trimmed PLZ and Ort counts, whatever the name or street.
        String sql = "SELECT COUNT(*) FROM Tabelle_Kunde WHERE PLZ = ? AND Ort = ? AND Status = TRUE";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, plz.trim());
            stmt.setString(2, ort.trim());
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    return count > 0;
                }
            }
        }
        return false;
    }
    
    /**
     * Mappt die aktuelle ResultSet-Zeile auf ein Kunde-Objekt.
     * AgroKundenNr wird getrimmt; fehlt die Spalte oder ist sie leer, wird null übernommen.
     * 
     * Erwartete Spalten in der ResultSet:
     * - CustomerID
     * - IstOrganisation  
     * - Organisationsname
     * - Organisationszusatz
     * - Organisationszusatz2
     * - Titel
     * - Anrede
     * - Name
     * - Vorname
     * - Strasse
     * - Strassennummer
     * - Adresszusatz
     * - Postfach
     * - Postfachnummer
     * - Land
     * - PLZ
     * - Ort
     * - Tel1
     * - Tel2
     * - Email
     * - Status
     * - AgroKundenNr (optional)
     */
    private Kunde mapResultSetToKunde(ResultSet rs) throws SQLException {
        // A missing column makes getString throw an SQLException. This is caught, and agro stays
        // null, so result sets without AgroKundenNr can still be mapped.
        String agro = null;
        try {
            agro = rs.getString("AgroKundenNr");
            // NULL and whitespace-only values both become null. Other values are trimmed, so "
            // A123 " is stored as "A123".
            if (rs.wasNull() || (agro != null && agro.isBlank())) {
                agro = null;
            } else if (agro != null) {
                agro = agro.trim();
            }
        } catch (SQLException ignored) {
            agro = null;
        }
        // The arguments are passed by position, so their order must match the Kunde constructor's
        // parameter order. Organisationszusatz2 follows Organisationszusatz, and agro comes last.
        return new Kunde(
            rs.getInt("CustomerID"),
            rs.getBoolean("IstOrganisation"),
            rs.getString("Organisationsname"),
            rs.getString("Organisationszusatz"), 
            rs.getString("Organisationszusatz2"),
            rs.getString("Titel"),
            rs.getString("Anrede"),
            rs.getString("Name"),
            rs.getString("Vorname"),
            rs.getString("Strasse"),
            rs.getString("Strassennummer"),
            rs.getString("Adresszusatz"),
            rs.getString("Postfach"),
            rs.getString("Postfachnummer"),
            rs.getString("Land"),
            rs.getString("PLZ"),
            rs.getString("Ort"),
            rs.getString("Tel1"),
            rs.getString("Tel2"),
            rs.getString("Email"),
            rs.getBoolean("Status"),
            agro
        );
    }
}
