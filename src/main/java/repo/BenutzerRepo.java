/*
 * Maps user accounts between UserAccount objects and rows of Tabelle_Benutzer over a JDBC
 * connection that the caller owns and this class never closes. Each reader selects one fixed
 * column list and turns every row into a UserAccount through mapRow. insert and update both bind
 * their first thirteen parameters through bindWritable, so the column order in both statements
 * must match it. Permissions live in one text column as comma-separated enum names, written by
 * serializePermissions and read back by parsePermissions, and login names are matched
 * case-insensitively by lowercasing both sides.
 */
package repo;

import core.UserPermission;
import core.UserRole;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import model.UserAccount;

/**
 * Repository für {@code Tabelle_Benutzer}.
 * Alle Datenbankzugriffe für Benutzerkonten.
 */
public class BenutzerRepo {

    // ------------------------------------------------------------------
    // Lesen
    // ------------------------------------------------------------------

    /** Alle Benutzer, sortiert nach Login-Name. */
    public List<UserAccount> findAll(Connection conn) throws SQLException {
        // These column labels must include every label mapRow reads by name. An empty table yields
        // an empty list, never null.
        String sql = "SELECT Benutzer_ID, Login_Name, Vorname, Nachname, Telefon, Email, " +
                     "Abteilung, Personalnummer, Password_Hash, Vorgesetzter_Login, " +
                     "Default_Language, Rolle, Assigned_Permissions, Aktiv, Created_At, Updated_At " +
                     "FROM Tabelle_Benutzer ORDER BY Login_Name ASC";
        List<UserAccount> list = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) list.add(mapRow(rs));
        }
        return list;
    }

    /** Benutzer über Login-Name, oder {@code null}. */
    public UserAccount findByLogin(Connection conn, String loginName) throws SQLException {
        // Null or blank input returns null without a query. The argument is trimmed and lowercased
        // with Locale.ROOT and compared with LOWER(Login_Name), so " Admin " finds a row stored as
        // "admin" or "ADMIN". If several rows differ only in case, only the first returned row is
        // mapped.
        if (loginName == null || loginName.isBlank()) return null;
        String sql = "SELECT Benutzer_ID, Login_Name, Vorname, Nachname, Telefon, Email, " +
                     "Abteilung, Personalnummer, Password_Hash, Vorgesetzter_Login, " +
                     "Default_Language, Rolle, Assigned_Permissions, Aktiv, Created_At, Updated_At " +
                     "FROM Tabelle_Benutzer WHERE LOWER(Login_Name) = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, loginName.trim().toLowerCase(Locale.ROOT));
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return mapRow(rs);
            }
        }
        return null;
    }

    /** Anzahl aktiver Benutzer mit der angegebenen Rolle. */
    public long countByRole(Connection conn, UserRole role) throws SQLException {
        // Only active users are counted. The role is matched by its enum name, so role must not be
        // null because name() is called on it directly.
        String sql = "SELECT COUNT(*) FROM Tabelle_Benutzer WHERE Rolle = ? AND Aktiv = TRUE";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, role.name());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        }
        return 0;
    }

    /** Anzahl aller Benutzer. */
    public long countAll(Connection conn) throws SQLException {
        // Counts every row, active or inactive, and returns 0 only if the driver returns no row.
        try (PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM Tabelle_Benutzer");
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) return rs.getLong(1);
        }
        return 0;
    }

    // ------------------------------------------------------------------
    // Schreiben
    // ------------------------------------------------------------------

    /** Neuen Benutzer einfügen; setzt {@link UserAccount#setId(long)} mit generierter ID. */
    public long insert(Connection conn, UserAccount u) throws SQLException {
        String sql = "INSERT INTO Tabelle_Benutzer " +
                     "(Login_Name, Vorname, Nachname, Telefon, Email, " +
                     "Abteilung, Personalnummer, Password_Hash, Vorgesetzter_Login, " +
                     "Default_Language, Rolle, Assigned_Permissions, Aktiv) " +
                     "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Created_At and Updated_At are not written here. RETURN_GENERATED_KEYS lets the new
        // Benutzer_ID be read back.
        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bindWritable(stmt, u);
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                // If the driver returns no key, u keeps its previous id and the method returns -1
                // instead of throwing.
                if (keys.next()) {
                    long id = keys.getLong(1);
                    u.setId(id);
                    return id;
                }
            }
        }
        return -1;
    }

    /** Bestehenden Benutzer per {@code Benutzer_ID} aktualisieren. */
    public void update(Connection conn, UserAccount u) throws SQLException {
        // The SET columns 1 to 13 follow the order of bindWritable. The database stamps Updated_At
        // with CURRENT_TIMESTAMP, and Created_At is left unchanged.
        String sql = "UPDATE Tabelle_Benutzer SET " +
                     "Login_Name=?, Vorname=?, Nachname=?, Telefon=?, Email=?, " +
                     "Abteilung=?, Personalnummer=?, Password_Hash=?, Vorgesetzter_Login=?, " +
                     "Default_Language=?, Rolle=?, Assigned_Permissions=?, Aktiv=?, " +
                     "Updated_At=CURRENT_TIMESTAMP " +
                     "WHERE Benutzer_ID=?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            bindWritable(stmt, u);
            // Benutzer_ID is parameter 14, the first one after bindWritable's thirteen. If no row
            // has this id, nothing changes and no error is raised.
            stmt.setLong(14, u.getId());
            stmt.executeUpdate();
        }
    }

    /** Benutzer physisch löschen. */
    public void deleteByLogin(Connection conn, String loginName) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "DELETE FROM Tabelle_Benutzer WHERE LOWER(Login_Name) = ?")) {
            // Uses the same trim-and-lowercase matching as findByLogin, so every row whose login
            // differs only in case is removed. loginName must not be null, because trim is called
            // on it directly.
            stmt.setString(1, loginName.trim().toLowerCase(Locale.ROOT));
            stmt.executeUpdate();
        }
    }

    // ------------------------------------------------------------------
    // Interna
    // ------------------------------------------------------------------

    private void bindWritable(PreparedStatement stmt, UserAccount u) throws SQLException {
        // Fills parameters 1 to 13 in the column order shared by insert and update. Vorname,
        // Nachname, Telefon and Email become "" when null. Abteilung, Personalnummer and
        // Vorgesetzter_Login become SQL NULL when null or blank, so "  " is stored as NULL.
        stmt.setString(1,  u.getLoginName());
        stmt.setString(2,  nullToEmpty(u.getVorname()));
        stmt.setString(3,  nullToEmpty(u.getNachname()));
        stmt.setString(4,  nullToEmpty(u.getTelefon()));
        stmt.setString(5,  nullToEmpty(u.getEmail()));
        stmt.setString(6,  blankToNull(u.getAbteilung()));
        stmt.setString(7,  blankToNull(u.getPersonalnummer()));
        stmt.setString(8,  u.getPasswordHash());
        stmt.setString(9,  blankToNull(u.getVorgesetzterLogin()));
        // A missing language is stored as "de" and a missing role as AUDITOR, so these two columns
        // never receive null from here.
        stmt.setString(10, u.getDefaultLanguage() != null ? u.getDefaultLanguage() : "de");
        stmt.setString(11, u.getRole() != null ? u.getRole().name() : UserRole.AUDITOR.name());
        // A null or empty permission set is stored as "".
        stmt.setString(12, serializePermissions(u.getAssignedExtras()));
        stmt.setBoolean(13, u.isActive());
    }

    /**
     * Reads by column label, so any query feeding it must select all of these columns. Role text
     * goes through UserRole.fromString and permission text through parsePermissions.
     */
    private static UserAccount mapRow(ResultSet rs) throws SQLException {
        UserAccount u = new UserAccount();
        u.setId(rs.getLong("Benutzer_ID"));
        u.setLoginName(rs.getString("Login_Name"));
        u.setVorname(rs.getString("Vorname"));
        u.setNachname(rs.getString("Nachname"));
        u.setTelefon(rs.getString("Telefon"));
        u.setEmail(rs.getString("Email"));
        u.setAbteilung(rs.getString("Abteilung"));
        u.setPersonalnummer(rs.getString("Personalnummer"));
        u.setPasswordHash(rs.getString("Password_Hash"));
        u.setVorgesetzterLogin(rs.getString("Vorgesetzter_Login"));
        u.setDefaultLanguage(rs.getString("Default_Language"));
        u.setRole(UserRole.fromString(rs.getString("Rolle")));
        u.setAssignedExtras(parsePermissions(rs.getString("Assigned_Permissions")));
        u.setActive(rs.getBoolean("Aktiv"));

        // Each timestamp is copied only when its column is not NULL; otherwise its setter is not
        // called.
        Timestamp created = rs.getTimestamp("Created_At");
        if (created != null) u.setCreatedAt(created.toInstant());
        Timestamp updated = rs.getTimestamp("Updated_At");
        if (updated != null) u.setUpdatedAt(updated.toInstant());
        return u;
    }

    /**
     * EnumSet iterates in declaration order, but the names are sorted alphabetically, so the
     * stored text depends only on which permissions are present. For example, a set holding only
     * STAMMDATENVERWALTUNG gives "STAMMDATENVERWALTUNG", and null or empty gives "".
     */
    static String serializePermissions(EnumSet<UserPermission> set) {
        if (set == null || set.isEmpty()) return "";
        return set.stream()
                .map(Enum::name)
                .sorted()
                .collect(Collectors.joining(","));
    }

    /**
     * Always returns a mutable set, which is empty for null or blank text. Each comma-separated
     * part is trimmed and empty parts are skipped. GEBINDE_VERWALTUNG is read as
     * STAMMDATENVERWALTUNG, and names that valueOf cannot resolve are dropped. For example,
     * "GEBINDE_VERWALTUNG, STAMMDATENVERWALTUNG,," yields a one-element set, because EnumSet
     * ignores the duplicate.
     */
    static EnumSet<UserPermission> parsePermissions(String raw) {
        EnumSet<UserPermission> set = EnumSet.noneOf(UserPermission.class);
        if (raw == null || raw.isBlank()) return set;
        for (String part : raw.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) continue;
            try {
                if ("GEBINDE_VERWALTUNG".equals(p)) {
                    set.add(UserPermission.STAMMDATENVERWALTUNG);
                } else {
                    set.add(UserPermission.valueOf(p));
                }
            } catch (IllegalArgumentException ignored) {
                // unbekannte Berechtigung ignorieren
            }
        }
        return set;
    }

    /**
     * These helpers normalise text in opposite directions for bindWritable: nullToEmpty turns only
     * null into "", while blankToNull turns null or whitespace-only text into null.
     */
    private static String nullToEmpty(String s)  { return s  == null ? ""   : s; }
    private static String blankToNull(String s)   { return (s == null || s.isBlank()) ? null : s; }
}
