/*
 * Reads and writes rows of Tabelle_Kunde through JDBC, using only static methods so callers never
 * need an instance. The two writers bind every column through a prepared statement inside
 * DBManager.inTransaction. After a successful write they tell the shared DatabaseCache to
 * invalidate the table. The search and the single-name lookup check that same cache first and
 * store fresh results with a 300-second lifetime. The name and address getters come in pairs: the
 * int-only form opens and closes its own connection, while the Connection form runs on one the
 * caller owns. Database errors are logged and turned into false, an empty string or an empty list
 * instead of being rethrown.
 */
package core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.CommonUtils;
import util.DatabaseCache;
import util.LogManager;
import util.PerformanceMonitor;

/**
 * Holds no instance state; the logger, the cache and the lifetime are static and shared by every
 * caller.
 */
public class CustomerRepository {
    private static final LogManager logger = LogManager.getInstance();
    private static final DatabaseCache cache = DatabaseCache.getInstance();
    /**
     * Lifetime passed to cacheValue for both the search result lists and the single customer
     * names.
     */
    private static final int CACHE_TTL_SECONDS = 300; // 5 Minuten

    // === CRUD Methoden ===

    public static boolean updateCustomer(int kndId, boolean istOrganisation, String organisationsname,
            String organisationszusatz, String titel, String anrede,
            String name, String vorname, String strasse, String strassennummer,
            String adresszusatz, String postfach, String postfachnummer,
            String land, String plz, String ort, String tel1, String tel2,
            String email, boolean status) {

        // Rejects zero and negative IDs before any connection is opened. The
        // IllegalArgumentException is only handed to the logger and never thrown, so the caller
        // just sees false.
        if (kndId <= 0) {
            logger.logError("updateCustomer: Ungültige Kunden-ID: " + kndId, new IllegalArgumentException("Kunden-ID muss positiv sein"));
            return false;
        }

        try {
            // The UPDATE runs inside DBManager.inTransaction on the connection it supplies; the
            // SQLException handler below covers failures that surface from that call.
            return DBManager.inTransaction(conn -> {
                // Placeholder order is fixed: the 19 SET columns come first, then CustomerID in
                // the WHERE clause. The indices 1 to 20 below must follow this exact sequence, so
                // adding a column also shifts the index of the ID.
                String updateQuery = "UPDATE Tabelle_Kunde SET " +
                        "IstOrganisation = ?, " +
                        "Organisationsname = ?, " +
                        "Organisationszusatz = ?, " +
                        "Titel = ?, " +
                        "Anrede = ?, " +
                        "Name = ?, " +
                        "Vorname = ?, " +
                        "Strasse = ?, " +
                        "Strassennummer = ?, " +
                        "Adresszusatz = ?, " +
                        "Postfach = ?, " +
                        "Postfachnummer = ?, " +
                        "Land = ?, " +
                        "PLZ = ?, " +
                        "Ort = ?, " +
                        "Tel1 = ?, " +
                        "Tel2 = ?, " +
                        "Email = ?, " +
                        "Status = ? " +
                        "WHERE CustomerID = ?";

                // Only the statement is closed here; the connection is left to inTransaction.
                try (PreparedStatement pstmt = conn.prepareStatement(updateQuery)) {
                    pstmt.setBoolean(1, istOrganisation);
                    CommonUtils.setNullableString(pstmt, 2, organisationsname);
                    CommonUtils.setNullableString(pstmt, 3, organisationszusatz);
                    CommonUtils.setNullableString(pstmt, 4, titel);
                    CommonUtils.setNullableString(pstmt, 5, anrede);
                    CommonUtils.setNullableString(pstmt, 6, name);
                    CommonUtils.setNullableString(pstmt, 7, vorname);
                    CommonUtils.setNullableString(pstmt, 8, strasse);
                    CommonUtils.setNullableString(pstmt, 9, strassennummer);
                    CommonUtils.setNullableString(pstmt, 10, adresszusatz);
                    CommonUtils.setNullableString(pstmt, 11, postfach);
                    CommonUtils.setNullableString(pstmt, 12, postfachnummer);
                    CommonUtils.setNullableString(pstmt, 13, land);
                    CommonUtils.setNullableString(pstmt, 14, plz);
                    CommonUtils.setNullableString(pstmt, 15, ort);
                    CommonUtils.setNullableString(pstmt, 16, tel1);
                    CommonUtils.setNullableString(pstmt, 17, tel2);
                    CommonUtils.setNullableString(pstmt, 18, email);
                    pstmt.setBoolean(19, status);
                    // Index 20 binds the WHERE clause, so an ID with no matching row leaves the
                    // update count at 0 and changes nothing.
                    pstmt.setInt(20, kndId);

                    int updated = pstmt.executeUpdate();
                    // The cache is invalidated only when a row actually changed. With 0 updated
                    // rows nothing is logged and false is returned, the same result as for an
                    // invalid ID or an SQL error.
                    if (updated > 0) {
                        // Cache für Kunden-Tabelle invalidieren
                        cache.invalidateTable("Tabelle_Kunde");
                        logger.logInfo("Kunde erfolgreich aktualisiert: ID " + kndId);
                    }
                    return updated > 0;
                }
            });
        } catch (SQLException e) {
            logger.logError("Fehler beim Aktualisieren des Kunden", e);
            return false;
        }
    }

    public static boolean insertCustomer(boolean istOrganisation, String organisationsname,
            String organisationszusatz, String titel, String anrede,
            String name, String vorname, String strasse, String strassennummer,
            String adresszusatz, String postfach, String postfachnummer,
            String land, String plz, String ort, String tel1, String tel2,
            String email, boolean status) {

        try {
            // Called before the transaction is entered, so it runs outside it and ahead of the
            // INSERT below.
            DBSequenceManager.repairCustomerIdSequenceBeforeInsert();
            return DBManager.inTransaction(conn -> {
                // CustomerID is absent from the column list, so the 19 placeholders map to indices
                // 1 to 19 and the ID is generated by the database.
                String sql = "INSERT INTO Tabelle_Kunde (IstOrganisation, Organisationsname, Organisationszusatz, " +
                        "Titel, Anrede, Name, Vorname, Strasse, Strassennummer, Adresszusatz, Postfach, " +
                        "Postfachnummer, Land, PLZ, Ort, Tel1, Tel2, Email, Status) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                // RETURN_GENERATED_KEYS is what lets getGeneratedKeys below hand back the new
                // CustomerID.
                try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    stmt.setBoolean(1, istOrganisation);
                    CommonUtils.setNullableString(stmt, 2, organisationsname);
                    CommonUtils.setNullableString(stmt, 3, organisationszusatz);
                    CommonUtils.setNullableString(stmt, 4, titel);
                    CommonUtils.setNullableString(stmt, 5, anrede);
                    CommonUtils.setNullableString(stmt, 6, name);
                    CommonUtils.setNullableString(stmt, 7, vorname);
                    CommonUtils.setNullableString(stmt, 8, strasse);
                    CommonUtils.setNullableString(stmt, 9, strassennummer);
                    CommonUtils.setNullableString(stmt, 10, adresszusatz);
                    CommonUtils.setNullableString(stmt, 11, postfach);
                    CommonUtils.setNullableString(stmt, 12, postfachnummer);
                    CommonUtils.setNullableString(stmt, 13, land);
                    CommonUtils.setNullableString(stmt, 14, plz);
                    CommonUtils.setNullableString(stmt, 15, ort);
                    CommonUtils.setNullableString(stmt, 16, tel1);
                    CommonUtils.setNullableString(stmt, 17, tel2);
                    CommonUtils.setNullableString(stmt, 18, email);
                    stmt.setBoolean(19, status);

                    int rowsInserted = stmt.executeUpdate();
                    // true requires both a counted row and a returned key. If no key comes back,
                    // the method reports false even though executeUpdate counted an inserted row.
                    if (rowsInserted > 0) {
                        ResultSet keys = stmt.getGeneratedKeys();
                        if (keys.next()) {
                            // The new ID is only logged; callers receive just the boolean and must
                            // look the customer up again to learn it.
                            int newCustomerId = keys.getInt(1);
                            logger.logInfo("Neuer Kunde erstellt mit ID: " + newCustomerId);

                            // Cache für Kunden-Tabelle invalidieren
                            cache.invalidateTable("Tabelle_Kunde");
                            return true;
                        }
                    }
                    return false;
                }
            });
        } catch (SQLException e) {
            logger.logError("Fehler beim Erstellen des Kunden", e);
            return false;
        }
    }

    // === Suchmethoden ===

    public static List<Map<String, Object>> searchCustomers(String suchbegriff) {
        // Null is treated as the empty term, which gives the pattern %%. That pattern matches any
        // row where at least one of the nine searched columns is non-null.
        final String searchTerm = suchbegriff == null ? "" : suchbegriff;
        
        if (suchbegriff == null) {
            logger.logWarning("searchCustomers: Suchbegriff ist null, verwende leeren String");
        }
        
        try {
            // The whole lookup, cache hits included, runs inside PerformanceMonitor.measureMethod
            // under this label. Any exception from it ends in the catch below and yields an empty
            // list, which looks the same as a search with no matches.
            return PerformanceMonitor.getInstance().measureMethod(
                "CustomerRepository.searchCustomers",
                () -> {
                    // SQL-Query für die Suche
                    String sql = "SELECT CustomerID, IstOrganisation, Organisationsname, Organisationszusatz, " +
                            "Organisationszusatz2, Anrede, Name, Vorname, Strasse, Strassennummer, " +
                            "Adresszusatz, Postfach, Postfachnummer, PLZ, Ort, Land, Tel1, Tel2 " +
                            "FROM Tabelle_Kunde WHERE CustomerID >= 1000 " +
                            "AND (Anrede LIKE ? OR Organisationsname LIKE ? OR Name LIKE ? OR Vorname LIKE ? " +
                            "OR Strasse LIKE ? OR Adresszusatz LIKE ? OR Postfach LIKE ? OR " +
                            "Ort LIKE ? OR Tel1 LIKE ?) " +
                            "ORDER BY COALESCE(Organisationsname, Name, Vorname)";

                    // Cache-Schlüssel erstellen
                    String cacheKey = DatabaseCache.generateQueryKey("kundensuche", searchTerm.toLowerCase());
                    
                    // Cache prüfen
                    List<Map<String, Object>> cachedResult = cache.getCachedResult(cacheKey);
                    // The key is built from the lower-cased term, so searches that differ only in
                    // letter case share one cached list for up to 300 seconds. A hit returns
                    // before any connection is opened.
                    if (cachedResult != null) {
                        logger.logDebug("Kundensuche-Ergebnis aus Cache geladen");
                        return cachedResult;
                    }

                    // Ergebnis-Liste erstellen
                    List<Map<String, Object>> results = new ArrayList<>();
                    
                    // Reached only on a cache miss. The connection and the statement are closed by
                    // try-with-resources, and the list is handed to cacheValue afterwards even
                    // when it is empty.
                    try (Connection conn = DBManager.getConnection();
                         PreparedStatement stmt = conn.prepareStatement(sql)) {
                        // The term is wrapped in % on both sides, so "berg" matches any searched
                        // column that contains it. Only rows with a CustomerID of at least 1000
                        // are considered, and Email is neither searched nor returned.
                        String pattern = "%" + searchTerm + "%";
                        
                        // Parameter setzen
                        for (int i = 1; i <= 9; i++) {
                            // All nine LIKE placeholders get the same pattern; the loop bound must
                            // match the number of OR conditions in the query.
                            stmt.setString(i, pattern);
                        }
                        
                        try (ResultSet rs = stmt.executeQuery()) {
                            while (rs.next()) {
                                // Each row becomes a new HashMap whose keys repeat the selected
                                // column names exactly, with the ID as Integer and the flag as
                                // Boolean.
                                Map<String, Object> customer = new HashMap<>();
                                customer.put("CustomerID", rs.getInt("CustomerID"));
                                customer.put("IstOrganisation", rs.getBoolean("IstOrganisation"));
                                customer.put("Organisationsname", rs.getString("Organisationsname"));
                                customer.put("Organisationszusatz", rs.getString("Organisationszusatz"));
                                customer.put("Organisationszusatz2", rs.getString("Organisationszusatz2"));
                                customer.put("Anrede", rs.getString("Anrede"));
                                customer.put("Name", rs.getString("Name"));
                                customer.put("Vorname", rs.getString("Vorname"));
                                customer.put("Strasse", rs.getString("Strasse"));
                                customer.put("Strassennummer", rs.getString("Strassennummer"));
                                customer.put("Adresszusatz", rs.getString("Adresszusatz"));
                                customer.put("Postfach", rs.getString("Postfach"));
                                customer.put("Postfachnummer", rs.getString("Postfachnummer"));
                                customer.put("PLZ", rs.getString("PLZ"));
                                customer.put("Ort", rs.getString("Ort"));
                                customer.put("Land", rs.getString("Land"));
                                customer.put("Tel1", rs.getString("Tel1"));
                                customer.put("Tel2", rs.getString("Tel2"));
                                results.add(customer);
                            }
                        }
                    }
                    
                    // Ergebnis cachen
                    cache.cacheValue(cacheKey, results, CACHE_TTL_SECONDS);
                    logger.logDebug("Kundensuche abgeschlossen: " + results.size() + " Ergebnisse");
                    return results;
                }
            );
        } catch (Exception e) {
            logger.logError("Fehler bei der Kundensuche", e);
            return new ArrayList<>();
        }
    }

    // === Getter-Methoden ===

    public static String getCustomerName(int kndId) {
        // Cache-Schlüssel für den Kundennamen
        String cacheKey = DatabaseCache.generateTableKey("Tabelle_Kunde", "name", String.valueOf(kndId));
        // The cast expects a String under this key. Only null counts as a miss, so a cached empty
        // string is returned as a hit.
        String cachedName = (String) cache.getCachedValue(cacheKey);
        
        if (cachedName != null) {
            return cachedName;
        }
        
        // Korrekte Verwendung von Try-with-Resources für Connection
        try (Connection conn = DBManager.getConnection()) {
            // Delegates to the Connection overload, which catches its own SQLException and returns
            // an empty string. That empty string is then passed to cacheValue like a real name.
            // The catch here is reached by failures such as getConnection or closing the
            // connection.
            String name = getCustomerName(conn, kndId);
            
            // Ergebnis im Cache speichern
            cache.cacheValue(cacheKey, name, CACHE_TTL_SECONDS);
            
            return name;
        } catch (SQLException e) {
            logger.logError("Fehler beim Abrufen des Kundennamens für ID: " + kndId, e);
            return "";
        }
    }

    /**
     * Runs on a caller-supplied connection and closes only its own statement, so it can share one
     * connection with other lookups.
     */
    public static String getCustomerName(Connection conn, int kndId) {
        String sql = "SELECT IstOrganisation, Organisationsname, Organisationszusatz, Name, Vorname " +
                "FROM Tabelle_Kunde WHERE CustomerID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, kndId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Organisations and persons are formatted differently. An organisation with a
                    // blank Organisationsname falls through to the empty result and does not use
                    // Name or Vorname.
                    boolean isFirma = rs.getBoolean("IstOrganisation");

                    if (isFirma) {
                        String organisationsname = rs.getString("Organisationsname");
                        String organisationszusatz = rs.getString("Organisationszusatz");

                        // Blank checks use trim, but the values are returned untrimmed. For
                        // example, Organisationsname "Alpha AG" with Organisationszusatz "Werk 2"
                        // gives "Alpha AG Werk 2", and with a blank Zusatz just "Alpha AG".
                        if (organisationsname != null && !organisationsname.trim().isEmpty()) {
                            if (organisationszusatz != null && !organisationszusatz.trim().isEmpty()) {
                                return organisationsname + " " + organisationszusatz;
                            }
                            return organisationsname;
                        }
                    } else {
                        String vorname = rs.getString("Vorname");
                        String name = rs.getString("Name");

                        // Puts first name before last name, with one space only when both are
                        // non-blank. Vorname "V" and Name "N" give "V N", Name alone gives "N",
                        // and both blank give the empty result below.
                        StringBuilder fullName = new StringBuilder();
                        if (vorname != null && !vorname.trim().isEmpty()) {
                            fullName.append(vorname);
                        }
                        if (name != null && !name.trim().isEmpty()) {
                            if (fullName.length() > 0) {
                                fullName.append(" ");
                            }
                            fullName.append(name);
                        }
                        if (fullName.length() > 0) {
                            return fullName.toString();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden des Kundennamens für Kunde " + kndId, e);
        }
        // Reached for a missing customer, a blank name or an SQL error; callers cannot tell these
        // cases apart.
        return "";
    }

    /**
     * Opens its own connection for a single lookup; unlike getCustomerName, the result is not
     * cached.
     */
    public static String getCustomerAddress(int kndId) {
        // Korrekte Verwendung von Try-with-Resources für Connection
        try (Connection conn = DBManager.getConnection()) {
            return getCustomerAddress(conn, kndId);
        } catch (SQLException e) {
            logger.logError("Fehler beim Öffnen der Verbindung", e);
            return "";
        }
    }

    /**
     * The caller owns the connection. Land is not selected, so the country never appears in the
     * formatted address.
     */
    public static String getCustomerAddress(Connection conn, int kndId) {
        String sql = "SELECT Strasse, Strassennummer, Adresszusatz, Postfach, Postfachnummer, " +
                "PLZ, Ort FROM Tabelle_Kunde WHERE CustomerID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, kndId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String strasse = rs.getString("Strasse");
                    String strassennummer = rs.getString("Strassennummer");
                    String adresszusatz = rs.getString("Adresszusatz");
                    String postfach = rs.getString("Postfach");
                    String postfachnummer = rs.getString("Postfachnummer");
                    String plz = rs.getString("PLZ");
                    String ort = rs.getString("Ort");

                    StringBuilder adresse = new StringBuilder();

                    // A street wins over a post box: the Postfach fields are used only when
                    // Strasse is blank. Strassennummer and Postfachnummer appear only next to
                    // their main field.
                    if (strasse != null && !strasse.trim().isEmpty()) {
                        adresse.append(strasse);
                        if (strassennummer != null && !strassennummer.trim().isEmpty()) {
                            adresse.append(" ").append(strassennummer);
                        }
                    } else if (postfach != null && !postfach.trim().isEmpty()) {
                        adresse.append("Postfach ").append(postfach);
                        if (postfachnummer != null && !postfachnummer.trim().isEmpty()) {
                            adresse.append(" ").append(postfachnummer);
                        }
                    }

                    // Each later part gets a separator only if something precedes it, so the text
                    // never starts with a comma or a space.
                    if (adresszusatz != null && !adresszusatz.trim().isEmpty()) {
                        if (adresse.length() > 0) {
                            adresse.append(", ");
                        }
                        adresse.append(adresszusatz);
                    }

                    if (plz != null && !plz.trim().isEmpty()) {
                        if (adresse.length() > 0) {
                            adresse.append(", ");
                        }
                        adresse.append(plz);
                    }

                    // Ort follows PLZ with a space. For example, Strasse "Hauptweg",
                    // Strassennummer "5", PLZ "12345" and Ort "Stadt" give "Hauptweg 5, 12345
                    // Stadt". With a blank PLZ the same row gives "Hauptweg 5 Stadt".
                    if (ort != null && !ort.trim().isEmpty()) {
                        if (adresse.length() > 0) {
                            adresse.append(" ");
                        }
                        adresse.append(ort);
                    }

                    // An existing row whose fields are all blank also yields an empty string, the
                    // same as a missing row.
                    return adresse.toString();
                }
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der Kundenadresse für Kunde " + kndId, e);
        }
        return "";
    }

    public static String getCustomerEmail(int kndId) {
        // Korrekte Verwendung von Try-with-Resources für Connection
        try (Connection conn = DBManager.getConnection()) {
            String sql = "SELECT Email FROM Tabelle_Kunde WHERE CustomerID = ?";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setInt(1, kndId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // Returns the column as read, so a NULL Email yields null, whereas a
                        // missing row or an SQL error yields an empty string.
                        return rs.getString("Email");
                    }
                }
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der E-Mail-Adresse", e);
        }
        return "";
    }

    // === Bulk-Operationen ===

    /**
     * Lädt alle aktiven Kunden in einer Abfrage
     */
    public static List<Map<String, Object>> getAllActiveCustomers() {
        try {
            // Measured under its own label. Any exception is logged and turned into an empty list,
            // the same result as when no customer is active.
            return PerformanceMonitor.getInstance().measureMethod(
                "CustomerRepository.getAllActiveCustomers",
                () -> {
                    // No cache is consulted and there is no lower bound on CustomerID; the only
                    // filter is Status = true. COALESCE sorts by the first non-null of
                    // Organisationsname, Name and Vorname, so persons without an organisation name
                    // sort by Name. An empty but non-null Organisationsname is used for sorting as
                    // it stands.
                    String sql = "SELECT CustomerID, IstOrganisation, Organisationsname, " +
                            "Organisationszusatz, Organisationszusatz2, Anrede, Name, Vorname, " +
                            "Strasse, Strassennummer, Adresszusatz, Postfach, Postfachnummer, " +
                            "PLZ, Ort, Land, Tel1, Tel2, Email " +
                            "FROM Tabelle_Kunde WHERE Status = true " +
                            "ORDER BY COALESCE(Organisationsname, Name, Vorname)";
                    
                    List<Map<String, Object>> results = new ArrayList<>();
                    try (Connection conn = DBManager.getConnection();
                         PreparedStatement stmt = conn.prepareStatement(sql);
                         ResultSet rs = stmt.executeQuery()) {
                        
                        while (rs.next()) {
                            // The map keys match those of searchCustomers plus Email, one new map
                            // per row.
                            Map<String, Object> customer = new HashMap<>();
                            customer.put("CustomerID", rs.getInt("CustomerID"));
                            customer.put("IstOrganisation", rs.getBoolean("IstOrganisation"));
                            customer.put("Organisationsname", rs.getString("Organisationsname"));
                            customer.put("Organisationszusatz", rs.getString("Organisationszusatz"));
                            customer.put("Organisationszusatz2", rs.getString("Organisationszusatz2"));
                            customer.put("Anrede", rs.getString("Anrede"));
                            customer.put("Name", rs.getString("Name"));
                            customer.put("Vorname", rs.getString("Vorname"));
                            customer.put("Strasse", rs.getString("Strasse"));
                            customer.put("Strassennummer", rs.getString("Strassennummer"));
                            customer.put("Adresszusatz", rs.getString("Adresszusatz"));
                            customer.put("Postfach", rs.getString("Postfach"));
                            customer.put("Postfachnummer", rs.getString("Postfachnummer"));
                            customer.put("PLZ", rs.getString("PLZ"));
                            customer.put("Ort", rs.getString("Ort"));
                            customer.put("Land", rs.getString("Land"));
                            customer.put("Tel1", rs.getString("Tel1"));
                            customer.put("Tel2", rs.getString("Tel2"));
                            customer.put("Email", rs.getString("Email"));
                            results.add(customer);
                        }
                    }
                    return results;
                }
            );
        } catch (Exception e) {
            logger.logError("Fehler beim Laden aller aktiven Kunden", e);
            return new ArrayList<>();
        }
    }
}
