/*
 * Keeps OAuth access and refresh tokens per sender address in the table Tabelle_OAuth_Tokens:
 * values are encrypted with PasswordEncryption before they are written and decrypted after they
 * are read. Every public method first rejects a blank address, then calls
 * DatabaseInitializer.ensureOAuthTokensTableExists, then opens its own connection from DBManager.
 * Every query is keyed by the trimmed, lowercased address. saveTokens checks whether a row exists
 * and then updates or inserts it. The two getters pass the stored value through
 * migrateTokenIfNeeded before decrypting it. Failures are logged through LogManager and returned
 * as false or null rather than thrown.
 */
package util;

import core.DBManager;
import core.DatabaseInitializer;
import core.PasswordEncryption;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * OAuth-Token-Manager für sichere Speicherung von OAuth-Tokens
 * Tokens werden verschlüsselt in der Datenbank gespeichert (wie Passwörter)
 */
public class OAuthTokenManager {
    
    /**
     * A single shared logger, fetched once when the class loads; every outcome in this class is
     * reported through its logOAuth method.
     */
    private static final LogManager logger = LogManager.getInstance();
    
    /**
     * Speichert Access Token und Refresh Token für einen Sender
     * Tokens werden verschlüsselt in der Datenbank gespeichert
     * 
     * @param senderEmail E-Mail-Adresse des Senders
     * @param accessToken Der Access Token (wird verschlüsselt)
     * @param refreshToken Der Refresh Token (wird verschlüsselt, optional)
     * @return true bei Erfolg, false bei Fehler
     */
    public static boolean saveTokens(String senderEmail, String accessToken, String refreshToken) {
        // The blank check uses trim, so an address of only spaces is rejected like null. A new
        // Exception is built only to give the log entry a cause, since no real exception exists
        // here.
        if (senderEmail == null || senderEmail.trim().isEmpty()) {
            logger.logOAuth("ERROR", "Sender-E-Mail-Adresse ist leer", new Exception("E-Mail fehlt"));
            return false;
        }
        if (accessToken == null || accessToken.trim().isEmpty()) {
            logger.logOAuth("ERROR", "Access Token ist leer", new Exception("Access Token fehlt"));
            return false;
        }
        
        // Stelle sicher, dass die Tabelle existiert
        DatabaseInitializer.ensureOAuthTokensTableExists();
        
        // The connection is opened in try-with-resources, so it is closed on every return inside
        // the block, including the early return after a failed encryption.
        try (Connection conn = DBManager.getConnection()) {
            // Verschlüssele Tokens (wie Passwörter)
            String encryptedAccessToken = PasswordEncryption.encryptPassword(accessToken);
            // The refresh token is optional: null or whitespace-only becomes null and is written
            // as SQL NULL. On an existing row this replaces any refresh token saved earlier.
            String encryptedRefreshToken = (refreshToken != null && !refreshToken.trim().isEmpty()) 
                    ? PasswordEncryption.encryptPassword(refreshToken) : null;
            
            // A null result from encryptPassword stands for a failed encryption, so the method
            // stops before any SELECT, UPDATE or INSERT runs.
            if (encryptedAccessToken == null) {
                logger.logOAuth("ERROR", "Fehler beim Verschlüsseln des Access Tokens", new Exception("Verschlüsselung fehlgeschlagen"));
                return false;
            }
            
            // Prüfe, ob bereits Tokens für diesen Sender existieren
            String checkSql = "SELECT TokenID FROM Tabelle_OAuth_Tokens WHERE SenderEmail = ?";
            try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
                checkStmt.setString(1, senderEmail.trim().toLowerCase());
                try (ResultSet rs = checkStmt.executeQuery()) {
                    // A returned row selects the UPDATE branch and an empty result selects the
                    // INSERT branch. Both writes run on the same connection while this ResultSet
                    // is still open.
                    if (rs.next()) {
                        // Update existierende Tokens
                        String updateSql = "UPDATE Tabelle_OAuth_Tokens SET AccessToken = ?, RefreshToken = ?, " +
                                         "UpdatedAt = CURRENT_TIMESTAMP WHERE SenderEmail = ?";
                        // UpdatedAt is set from the database clock through CURRENT_TIMESTAMP, not
                        // from the application's time.
                        try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                            updateStmt.setString(1, encryptedAccessToken);
                            if (encryptedRefreshToken != null) {
                                updateStmt.setString(2, encryptedRefreshToken);
                            } else {
                                updateStmt.setString(2, null);
                            }
                            updateStmt.setString(3, senderEmail.trim().toLowerCase());
                            // A count of zero affected rows is treated as a failure even though no
                            // SQLException occurred.
                            int rowsUpdated = updateStmt.executeUpdate();
                            if (rowsUpdated > 0) {
                                logger.logOAuth("INFO", "OAuth-Tokens für " + senderEmail + " erfolgreich aktualisiert");
                                return true;
                            } else {
                                logger.logOAuth("ERROR", "Fehler beim Aktualisieren der OAuth-Tokens", new Exception("Update fehlgeschlagen"));
                                return false;
                            }
                        }
                    } else {
                        // Insert neue Tokens
                        String insertSql = "INSERT INTO Tabelle_OAuth_Tokens (SenderEmail, AccessToken, RefreshToken) VALUES (?, ?, ?)";
                        // Only SenderEmail, AccessToken and RefreshToken are given values. Any
                        // other columns receive whatever the table definition assigns.
                        try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                            insertStmt.setString(1, senderEmail.trim().toLowerCase());
                            insertStmt.setString(2, encryptedAccessToken);
                            if (encryptedRefreshToken != null) {
                                insertStmt.setString(3, encryptedRefreshToken);
                            } else {
                                insertStmt.setString(3, null);
                            }
                            int rowsInserted = insertStmt.executeUpdate();
                            if (rowsInserted > 0) {
                                logger.logOAuth("INFO", "OAuth-Tokens für " + senderEmail + " erfolgreich gespeichert");
                                return true;
                            } else {
                                logger.logOAuth("ERROR", "Fehler beim Speichern der OAuth-Tokens", new Exception("Insert fehlgeschlagen"));
                                return false;
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Any SQLException raised while connecting, checking, updating or inserting ends up
            // here and makes the method return false.
            logger.logOAuth("ERROR", "Fehler beim Speichern der OAuth-Tokens in die Datenbank", e);
            return false;
        }
    }
    
    /**
     * Lädt Access Token für einen Sender
     * @param senderEmail E-Mail-Adresse des Senders
     * @return Der Access Token oder null, falls nicht vorhanden
     */
    public static String getAccessToken(String senderEmail) {
        if (senderEmail == null || senderEmail.trim().isEmpty()) {
            return null;
        }
        
        // Stelle sicher, dass die Tabelle existiert
        DatabaseInitializer.ensureOAuthTokensTableExists();
        
        try (Connection conn = DBManager.getConnection()) {
            String sql = "SELECT AccessToken FROM Tabelle_OAuth_Tokens WHERE SenderEmail = ?";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, senderEmail.trim().toLowerCase());
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        String encryptedToken = rs.getString("AccessToken");
                        // A NULL or blank stored value counts as no token, so the method returns
                        // null without writing a log entry.
                        if (encryptedToken != null && !encryptedToken.trim().isEmpty()) {
                            // Migriere Token zum aktuellen Master Key falls nötig
                            migrateTokenIfNeeded(conn, senderEmail, "AccessToken", encryptedToken);
                            
                            // Entschlüssele Token
                            String decryptedToken = PasswordEncryption.decryptPassword(encryptedToken);
                            // Decryption works on the value as it was read, before any migration.
                            // A null result is logged, and control falls through to the common
                            // null return.
                            if (decryptedToken != null) {
                                return decryptedToken;
                            } else {
                                logger.logOAuth("ERROR", "Fehler beim Entschlüsseln des Access Tokens für " + senderEmail, 
                                              new Exception("Entschlüsselung fehlgeschlagen"));
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.logOAuth("ERROR", "Fehler beim Laden des Access Tokens aus der Datenbank", e);
        }
        // A single null return covers a missing row, a blank stored value, a failed decryption and
        // an SQL error, so callers cannot tell these cases apart.
        return null;
    }
    
    /**
     * Lädt Refresh Token für einen Sender
     * @param senderEmail E-Mail-Adresse des Senders
     * @return Der Refresh Token oder null, falls nicht vorhanden
     */
    public static String getRefreshToken(String senderEmail) {
        if (senderEmail == null || senderEmail.trim().isEmpty()) {
            return null;
        }
        
        // Stelle sicher, dass die Tabelle existiert
        DatabaseInitializer.ensureOAuthTokensTableExists();
        
        try (Connection conn = DBManager.getConnection()) {
            String sql = "SELECT RefreshToken FROM Tabelle_OAuth_Tokens WHERE SenderEmail = ?";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, senderEmail.trim().toLowerCase());
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        String encryptedToken = rs.getString("RefreshToken");
                        // This mirrors the access-token path for the RefreshToken column. A token
                        // saved with no refresh token is stored as NULL and therefore yields null
                        // here.
                        if (encryptedToken != null && !encryptedToken.trim().isEmpty()) {
                            // Migriere Token zum aktuellen Master Key falls nötig
                            migrateTokenIfNeeded(conn, senderEmail, "RefreshToken", encryptedToken);
                            
                            // Entschlüssele Token
                            String decryptedToken = PasswordEncryption.decryptPassword(encryptedToken);
                            if (decryptedToken != null) {
                                return decryptedToken;
                            } else {
                                logger.logOAuth("ERROR", "Fehler beim Entschlüsseln des Refresh Tokens für " + senderEmail, 
                                              new Exception("Entschlüsselung fehlgeschlagen"));
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.logOAuth("ERROR", "Fehler beim Laden des Refresh Tokens aus der Datenbank", e);
        }
        return null;
    }
    
    /**
     * Migriert einen OAuth-Token zum aktuellen Master Key, falls er mit einem alten gespeichert wurde
     */
    private static void migrateTokenIfNeeded(Connection conn, String senderEmail, String column, String encryptedValue) {
        // Migration uses the caller's connection while the caller's ResultSet is still open. Its
        // failure never reaches the caller, which goes on to decrypt the value it already read.
        try {
            // A non-null result is taken as the re-encrypted value and written back. A null result
            // leaves the row untouched.
            String migrated = PasswordEncryption.migrateEncryptedValue(encryptedValue);
            if (migrated != null) {
                // The column name cannot be bound as a parameter, so it is placed directly into
                // the SQL text. Callers pass only the fixed names "AccessToken" or "RefreshToken".
                String sql = "UPDATE Tabelle_OAuth_Tokens SET " + column + " = ? WHERE SenderEmail = ?";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, migrated);
                    stmt.setString(2, senderEmail.trim().toLowerCase());
                    stmt.executeUpdate();
                    logger.logOAuth("INFO", "OAuth-Token (" + column + ") für " + senderEmail + " zum aktuellen Master-Key migriert");
                }
            }
        } catch (SQLException e) {
            // Only the exception message is logged, at WARNING level, because a failed write-back
            // does not stop the token from being returned.
            logger.logOAuth("WARNING", "Fehler bei der Migration des OAuth-Tokens (" + column + "): " + e.getMessage());
        }
    }
    
    /**
     * Löscht OAuth-Tokens für einen Sender aus der Datenbank
     * 
     * @param senderEmail E-Mail-Adresse des Senders
     * @return true bei Erfolg, false bei Fehler
     */
    public static boolean deleteTokens(String senderEmail) {
        if (senderEmail == null || senderEmail.trim().isEmpty()) {
            return false;
        }
        
        // Stelle sicher, dass die Tabelle existiert
        DatabaseInitializer.ensureOAuthTokensTableExists();
        
        try (Connection conn = DBManager.getConnection()) {
            String sql = "DELETE FROM Tabelle_OAuth_Tokens WHERE SenderEmail = ?";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, senderEmail.trim().toLowerCase());
                int rowsDeleted = stmt.executeUpdate();
                // Both branches return true, so calling delete again or for an address that was
                // never saved still counts as success. The method returns false only for a blank
                // address or an SQLException.
                if (rowsDeleted > 0) {
                    logger.logOAuth("INFO", "OAuth-Tokens für " + senderEmail + " erfolgreich gelöscht");
                    return true;
                } else {
                    logger.logOAuth("INFO", "Keine OAuth-Tokens für " + senderEmail + " in der Datenbank gefunden (bereits gelöscht oder nie vorhanden)");
                    // Kein Fehler, es gibt einfach nichts zu löschen
                    return true;
                }
            }
        } catch (SQLException e) {
            logger.logOAuth("ERROR", "Fehler beim Löschen der OAuth-Tokens aus der Datenbank", e);
            return false;
        }
    }
    
    /**
     * Prüft, ob OAuth-Tokens für einen Sender in der Datenbank gespeichert sind
     * 
     * @param senderEmail E-Mail-Adresse des Senders
     * @return true wenn Tokens vorhanden sind, false sonst
     */
    public static boolean hasTokens(String senderEmail) {
        if (senderEmail == null || senderEmail.trim().isEmpty()) {
            return false;
        }
        
        // Stelle sicher, dass die Tabelle existiert
        DatabaseInitializer.ensureOAuthTokensTableExists();
        
        try (Connection conn = DBManager.getConnection()) {
            // COUNT(*) without GROUP BY always yields exactly one row, so rs.next() is expected to
            // succeed even when no tokens exist.
            String sql = "SELECT COUNT(*) as count FROM Tabelle_OAuth_Tokens WHERE SenderEmail = ?";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, senderEmail.trim().toLowerCase());
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        int count = rs.getInt("count");
                        // Any count above zero counts as present. For example, one saved row gives
                        // a count of 1 and returns true.
                        return count > 0;
                    }
                }
            }
        } catch (SQLException e) {
            logger.logOAuth("ERROR", "Fehler beim Prüfen der OAuth-Tokens in der Datenbank", e);
        }
        // Reached after an SQLException, so an error reads the same as having no tokens.
        return false;
    }
}
