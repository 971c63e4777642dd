/*
 * Prepares the application's relational database at startup and keeps its schema in step with a
 * central table and column catalogue. initializeDatabaseIfNeeded chooses between a network-share
 * path, an embedded H2 file and an H2 client connecting over TCP. For a missing file it generates
 * a password, builds the schema and only then writes the credentials to Config; for an existing
 * database it checks that every expected table is present and creates what is missing. All schema
 * work funnels into createMainDatabaseTablesInternal, which creates tables through
 * DatabaseColumnDefinitions, adds missing columns, indexes and foreign keys, and restarts ID
 * counters, each step tolerating objects that already exist. A thread-local build mode switches
 * that pipeline to a leaner variant for migration targets, and a version-plus-timestamp pair in
 * Config lets server databases skip full maintenance within a configurable interval.
 */
package core;

import core.db.DatabaseDialects;
import core.db.SqlDialect;
import core.db.h2.H2DBRepairManager;
import core.db.h2.H2DatabaseEncryption;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import util.BackupManager;
import util.LogManager;

public class DatabaseInitializer {
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Login name written to Config and used for the application account whenever this class
     * creates a new database, both for local files and for network-share files.
     */
    private static final String DEFAULT_USER = "cidaris_user";
    
    
    
    /**
     * Lowest ID handed out for the tables in TABLES_WITH_MIN_ID. initializeAutoIncrementSequences
     * restarts their counters at this value when a table is empty and never below it when it holds
     * rows; the constant and requiresMinId are public so other code can apply the same floor.
     */
    public static final int MIN_ID_THRESHOLD = 1000;
    
    
    /**
     * Table and ID-column pairs whose generated IDs start at MIN_ID_THRESHOLD. requiresMinId
     * compares both entries case-sensitively, so a caller spelling the table differently gets the
     * ordinary start value of 1.
     */
    private static final String[][] TABLES_WITH_MIN_ID = {
        {"Tabelle_Kunde", "CustomerID"},                    
        {"Tabelle_Hauptauftrag", "Hauptauftrag_ID"},          
        {"Tabelle_Auftrag", "Auftrag_ID"},                          
        {"Tabelle_Produktion", "Prod_ID"},                          
        {"Tabelle_Herkunft", "Herkunft_ID"}                          
    };
    
    
    /**
     * Length of generated database passwords, used both for the PasswordEncryption call and for
     * the SecureRandom fallback.
     */
    private static final int PASSWORD_LENGTH = 16;

    /**
     * Turns the configured db.path into the extension-less base path that the H2 URLs here are
     * built from. Traces: null or blank config gives DBPathHelper's default; "/data/Main.mv.db"
     * gives "/data/Main"; "/data/" gives "/data/MainDatabase" with a warning; ".mv.db" alone
     * becomes empty after stripping and falls back to the default.
     */
    private static String getDefaultDbPath() {
        String dbPath = Config.getDatabasePath(); 
        
        if (dbPath == null || dbPath.trim().isEmpty()) {
            String fallbackPath = DBPathHelper.getDefaultDatabasePath();
            logger.logDebug("Verwende Fallback-Datenbankpfad: " + fallbackPath);
            return fallbackPath;
        }
        
        
        // String.replace removes every occurrence of ".mv.db", not only a trailing one, leaving
        // the base name to which H2 adds its own file extension.
        String pathWithoutExt = dbPath.replace(".mv.db", "");
        
        
        if (pathWithoutExt.endsWith("/") || pathWithoutExt.endsWith("\\")) {
            
            pathWithoutExt = pathWithoutExt + "MainDatabase";
            logger.logWarning("Datenbankpfad war nur ein Verzeichnis - wurde korrigiert zu: " + pathWithoutExt);
        } else if (pathWithoutExt.trim().isEmpty()) {
            
            String fallbackPath = DBPathHelper.getDefaultDatabasePath();
            logger.logWarning("Datenbankpfad war leer nach .mv.db-Entfernung - verwende Fallback: " + fallbackPath);
            return fallbackPath;
        }
        
        return pathWithoutExt;
    }
    
    
    /**
     * Shows the confirm dialog on the Swing event thread and hands the answer back to whichever
     * thread called. The one-element array carries the result out of the lambda, because a lambda
     * cannot assign a local variable, and invokeAndWait blocks until the dialog is closed. Any
     * exception, such as an interrupt or a headless environment, is logged and counts as a
     * refusal, so no database is created without an explicit yes.
     */
    private static boolean askUserToCreateNewDatabase(String dbPath) {
        boolean[] result = new boolean[]{false};
        
        try {
            
            // Calling invokeAndWait from the event thread itself throws an Error, which the catch
            // below would not handle, so the dialog is shown directly in that case.
            if (SwingUtilities.isEventDispatchThread()) {
                result[0] = showCreateDbDialog(dbPath);
            } else {
                SwingUtilities.invokeAndWait(() -> {
                    result[0] = showCreateDbDialog(dbPath);
                });
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Anzeigen des Datenbank-Dialogs", e);
        }
        
        return result[0];
    }
    
    
    /**
     * Returns true only for the Yes button; No or closing the window yields false. The path shown
     * is the base path plus .mv.db, which is exactly the file the caller found missing.
     */
    private static boolean showCreateDbDialog(String dbPath) {
        String message = "Die Datenbankdatei wurde nicht gefunden:\n\n" +
                        dbPath + ".mv.db\n\n" +
                        "Der Datenbankordner existiert, aber die Datei fehlt.\n" +
                        "Soll eine neue, leere Datenbank erstellt werden?\n\n" +
                        "Hinweis: Alle bisherigen Daten gehen verloren, falls die\n" +
                        "alte Datenbank nicht wiederhergestellt werden kann.";
        
        int choice = JOptionPane.showConfirmDialog(
            null,
            message,
            "Datenbank nicht gefunden",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );
        
        return (choice == JOptionPane.YES_OPTION);
    }
    
    /**
     * Startup entry point; returns true when the database is usable and false on any failure,
     * never throwing. Network mode is delegated entirely. Otherwise the configuration is
     * validated, and the branch depends on whether this instance owns a local file: with no .mv.db
     * file and not in H2 client mode a new database is created, otherwise the existing local or
     * remote one is opened, checked and completed. The actions list only feeds the closing log
     * line.
     */
    public static boolean initializeDatabaseIfNeeded() {
        try {
            List<String> actions = new ArrayList<>();
            
            
            if (Config.isNetworkDatabaseEnabled()) {
                return initializeNetworkDatabase();
            }
            
            
            // Fails early when no password can be generated, the path cannot be resolved, or the
            // parent directory cannot be created or written to.
            if (!validateConfiguration()) {
                logger.logError("Konfigurationsvalidierung fehlgeschlagen", new Exception("Ungültige Konfiguration"));
                return false;
            }
            
            String mainDbPath = getDatabasePath();
            
            if (mainDbPath == null || mainDbPath.trim().isEmpty()) {
                logger.logError("Hauptdatenbankpfad ist null oder leer", new Exception("Ungültiger Datenbankpfad"));
                return false;
            }
            
            File mainDbFile = new File(mainDbPath + ".mv.db");
            
            // In H2 client mode the file lives on the server, so the local file test is bypassed
            // and the remote schema is checked in the else branch instead.
            DbBetriebmodus betriebmodus = DbBetriebmodus.current();
            if (!betriebmodus.isH2Client() && !mainDbFile.exists()) {
                
                
                // After a completed first-time setup a missing file only leads to a new database
                // when its folder still exists and the user confirms; before setup completion the
                // database is created without asking.
                if (Config.isFirstTimeSetupCompleted()) {
                    
                    
                    File dbFolder = mainDbFile.getParentFile();
                    
                    
                    if (dbFolder == null || !dbFolder.exists()) {
                        logger.logError("Erstinstallation ist abgeschlossen, aber Datenbankordner fehlt: " + 
                                      (dbFolder != null ? dbFolder.getAbsolutePath() : "null"), 
                                      new Exception("Datenbankordner und -datei fehlen: " + mainDbPath));
                        return false;
                    }
                    
                    
                    logger.logWarning("Datenbankdatei fehlt, aber Ordner existiert: " + dbFolder.getAbsolutePath());
                    
                    
                    boolean userWantsNewDb = askUserToCreateNewDatabase(mainDbPath);
                    
                    if (!userWantsNewDb) {
                        
                        logger.logInfo("Benutzer hat Erstellung einer neuen Datenbank abgelehnt.");
                        return false;
                    }
                    
                    
                    logger.logInfo("Benutzer hat Erstellung einer neuen Datenbank bestätigt.");
                }
                
                
                // Only a warning: the stale value is overwritten by saveMainDatabaseConfig once
                // the new database has been built.
                String existingPasswordInConfig = Config.getValue("db.password");
                if (existingPasswordInConfig != null && !existingPasswordInConfig.trim().isEmpty()) {
                    logger.logWarning("WARNUNG: Config enthält bereits ein Passwort, aber Datenbank existiert nicht.");
                    logger.logWarning("Die Datenbank wird neu erstellt. Das alte Passwort in der Config wird überschrieben.");
                    logger.logWarning("Datenbankpfad aus Config: " + mainDbPath);
                }
                
                if (!createNewMainDatabase(mainDbPath)) {
                    logger.logError("Konnte neue Hauptdatenbank nicht erstellen", new Exception("Hauptdatenbank-Erstellung fehlgeschlagen"));
                    return false;
                }
                actions.add("Hauptdatenbank erstellt");
            } else {
                if (betriebmodus.isH2Client()) {
                    logger.logInfo("Client-Modus: Prüfe Tabellen auf Remote-Server " + Config.getH2ServerHost());
                }
                try {
                    String existingPassword;
                    
                    
                    // Shared mode keeps its password behind a different Config getter;
                    // checkMainDatabaseTables and the one-argument createMainDatabaseTables make
                    // the same choice, so all three use one credential.
                    if (Config.isSharedDatabaseEnabled()) {
                        existingPassword = Config.getSharedDatabasePassword();
                    } else {
                        existingPassword = Config.getDatabasePassword();
                    }
                    
                    // An existing file cannot be opened without its stored password, and this
                    // branch never generates a new one, so startup fails. The deletion hint is
                    // only logged for local files, since in client mode the file is on the server.
                    if (existingPassword == null || existingPassword.trim().isEmpty()) {
                        logger.logError("KRITISCH: Datenbank existiert, aber Passwort fehlt in Config. Die Datenbank kann nicht geöffnet werden.", 
                                     new Exception("Passwort fehlt in Config"));
                        if (!betriebmodus.isH2Client()) {
                            logger.logError("Lösung: Bitte löschen Sie die Datenbankdatei und starten Sie die Anwendung neu, um eine neue Datenbank mit korrektem Passwort zu erstellen.", 
                                     new Exception("Datenbankdatei: " + mainDbFile.getAbsolutePath()));
                        }
                        return false;
                    }
                    
                    // checkMainDatabaseTables returns false both for a missing table and for any
                    // connection error; createMainDatabaseTables then completes the schema or
                    // fails, and a failure returns false so a later repair pass can try again.
                    if (!checkMainDatabaseTables(mainDbPath)) {
                        
                        logger.logDebug("Fehlende Tabellen erkannt - erstelle automatisch...");
                        if (!createMainDatabaseTables(mainDbPath)) {
                            logger.logWarning("Tabellen-Erstellung nicht möglich - wird nach Reparatur erneut versucht");
                            return false;
                        }
                        actions.add("Hauptdatenbank-Tabellen aktualisiert");
                    }
                } catch (Exception e) {
                    logger.logError("Hauptdatenbank ist nicht zugänglich", e);
                    return false;
                }
            }
            
            
            if (actions.isEmpty()) {
                logger.logInfo("Datenbankinitialisierung abgeschlossen: Alle Datenbanken und Tabellen vorhanden");
            } else {
                logger.logInfo("Datenbankinitialisierung abgeschlossen: " + String.join(", ", actions));
            }
            
            return true;
            
        } catch (Exception e) {
            logger.logError("Kritischer Fehler bei der Datenbankinitialisierung", e);
            return false;
        }
    }

    /**
     * Pre-flight check before any database work: an 8-character test password proves
     * PasswordEncryption is usable, the resolved path must be non-blank, and the path's parent
     * directory is created if absent and must be writable. Returns false and logs on the first
     * failed condition. A path without a parent, such as a bare file name, skips both directory
     * checks.
     */
    private static boolean validateConfiguration() {
        try {
            
            try {
                String testPassword = PasswordEncryption.generateSecurePassword(8);
                if (testPassword == null || testPassword.trim().isEmpty()) {
                    logger.logError("PasswordEncryption.generateSecurePassword() gibt leeres Passwort zurück", new Exception("Passwort-Generierung fehlgeschlagen"));
                    return false;
                }
            } catch (Exception e) {
                logger.logError("PasswordEncryption nicht verfügbar", e);
                return false;
            }
            
            
            String mainDbPath = getDatabasePath();
            if (mainDbPath == null || mainDbPath.trim().isEmpty()) {
                logger.logError("Datenbankpfad ist null oder leer nach Fallback", new Exception("Ungültiger Datenbankpfad"));
                return false;
            }
            
            
            File dbDir = new File(mainDbPath).getParentFile();
            if (dbDir != null && !dbDir.exists()) {
                if (!dbDir.mkdirs()) {
                    logger.logError("Konnte Datenbankverzeichnis nicht erstellen: " + dbDir.getAbsolutePath(), new IOException("Verzeichnis-Erstellung fehlgeschlagen"));
                    return false;
                }
            }

            
            if (dbDir != null && !dbDir.canWrite()) {
                logger.logError("Keine Schreibrechte im Datenbankverzeichnis: " + dbDir.getAbsolutePath(), new IOException("Keine Schreibrechte"));
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            logger.logError("Fehler bei der Konfigurationsvalidierung", e);
            return false;
        }
    }

    
    
    /**
     * Canonical names of every table the schema must contain. isExpectedSchemaPresent requires all
     * of them, and matchExpectedTables returns names in exactly this spelling, which is what the
     * createTable helpers test against. A name listed here that the pipeline never creates keeps
     * the schema looking incomplete, so checkMainDatabaseTables reports false on every start.
     */
    private static final String[] ALL_EXPECTED_TABLES = {
        "Tabelle_Kunde",
        "Tabelle_Auftrag",
        "Tabelle_Hauptauftrag",
        "Tabelle_Produktion",
        "Tabelle_Los",
        "Tabelle_Einsatz",
        "Tabelle_Herkunft",
        "Tabelle_Audit_Trail",
        "Tabelle_AuditLog",
        "Tabelle_OAuth_Tokens",
        "Tabelle_Auftragsposition",
        "Tabelle_Produktionsposition",
        "Tabelle_Online_Signup",
        "Tabelle_Online_Capacity",
        "Tabelle_Rohstoff",
        "Tabelle_Verarbeitung",
        "Tabelle_Filtration",
        "Tabelle_Verpackungseinheit",
        "Tabelle_Gebinde",
        "Tabelle_ErpTransferMengenStaffel",
        "Tabelle_ErpTransferZusatzartikel",
        "Tabelle_ErpTransferMwstCode",
        "Tabelle_ErpTransferEinstellung",
        "_GebindeFreigabe",
        "_FiltrationFreigabe",
        
        "Tabelle_Kategorie",
        "Tabelle_Rapport_Mapping",
        "Tabelle_Rapport_Mengen_Layout",
        "Tabelle_Rapport_Mengen_Zeile",
        "Tabelle_Rapport_Mengen_Match",
        "Tabelle_Sorte_Mapping",
        
        "Tabelle_Los_Status_Historie",
        
        "Tabelle_Produktionsfreigabe",
        "Tabelle_Produktionsfreigabe_Historie",
        
        "Tabelle_Benutzer",
        
        "SYSTEM_SHUTDOWN_SIGNAL",
        
        "SYSTEM_SHARED_CONFIG"
    };

    
    
    
    
    /**
     * Raising this forces a full schema maintenance run on server databases:
     * canSkipMariaDbFullSchemaMaintenance refuses to skip while the version stored in Config is
     * lower.
     */
    private static final int SCHEMA_MAINTENANCE_VERSION = 4;
    /**
     * Config keys for the last completed maintenance version and its completion time in epoch
     * milliseconds; both are written only by markMariaDbFullSchemaMaintenanceCompleted.
     */
    private static final String CONFIG_SCHEMA_MAINTENANCE_VERSION = "db.schema.maintenance.version";
    private static final String CONFIG_SCHEMA_MAINTENANCE_LAST_MS = "db.schema.maintenance.last_full_ms";
    /**
     * Default for db.schema.maintenance.interval_hours; 24 hours is 86,400,000 ms in the skip
     * check.
     */
    private static final int DEFAULT_SCHEMA_MAINTENANCE_INTERVAL_HOURS = 24;

    /**
     * STANDARD runs existence checks and seeds default rows. MIGRATION_FRESH skips the seed rows
     * and the ID counter restarts, and creates indexes and foreign key constraints without first
     * querying whether they exist.
     */
    private enum SchemaBuildMode {
        
        STANDARD,
        
        MIGRATION_FRESH
    }

    /**
     * Per-thread so a migration build on one thread does not alter a normal build on another;
     * createTablesOnConnectionForMigration sets it and removes it in finally, returning reused
     * threads to STANDARD.
     */
    private static final ThreadLocal<SchemaBuildMode> schemaBuildMode = ThreadLocal.withInitial(() -> SchemaBuildMode.STANDARD);

    private static boolean isMigrationFreshSchemaBuild() {
        return schemaBuildMode.get() == SchemaBuildMode.MIGRATION_FRESH;
    }
    
    /**
     * Opens a short-lived connection with the configured credentials and reports whether every
     * expected table exists. The URL is chosen as in createMainDatabaseTables: a TCP URL to the
     * configured H2 server in client mode, an encrypted file URL when an encryption key is loaded,
     * else buildDatabaseUrl. With a key, key and user password are combined into the connection
     * password. Any exception, such as a wrong password or a locked file, yields false instead of
     * propagating.
     */
    private static boolean checkMainDatabaseTables(String dbPath) {
        try {
            String password;
            
            
            if (Config.isSharedDatabaseEnabled()) {
                password = Config.getSharedDatabasePassword();
            } else {
                password = Config.getDatabasePassword();
            }
            
            String user = Config.getDatabaseUser();
            
            // Returning false sends the caller on to createMainDatabaseTables, which then logs the
            // missing password.
            if (password == null) {
                return false;
            }
            
            String encryptionKey = H2DatabaseEncryption.loadH2EncryptionKey();
            String url;
            String connectionPassword;

            if (DbBetriebmodus.current().isH2Client()) {
                String dbName = extractDatabaseName(dbPath);
                url = H2DatabaseEncryption.createEncryptedTcpUrl(
                    Config.getH2ServerHost(), Config.getH2ServerPort(), dbName, encryptionKey);
                connectionPassword = H2DatabaseEncryption.combinePassword(encryptionKey, password);
            } else if (encryptionKey != null) {
                url = H2DatabaseEncryption.createEncryptedH2Url(dbPath, false, encryptionKey);
                connectionPassword = H2DatabaseEncryption.combinePassword(encryptionKey, password);
            } else {
                url = buildDatabaseUrl(dbPath, password);
                connectionPassword = password;
            }
            try (Connection conn = DriverManager.getConnection(url, user, connectionPassword)) {
                return isExpectedSchemaPresent(conn);
            }
            
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Creates the directory including parents when needed and returns whether that succeeded; an
     * already existing directory returns true without any writability check.
     */
    private static boolean ensureDirectoryExists(String dirPath, String description) {
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    logger.logError("Konnte " + description + " nicht erstellen: " + dir.getAbsolutePath(), new IOException("Verzeichnis-Erstellung fehlgeschlagen"));
                    return false;
                }
                logger.logDebug(description + " erstellt: " + dir.getAbsolutePath());
            }
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen von " + description, e);
            return false;
        }
    }
    
    /**
     * Creates a fresh database at dbPath with a newly generated password. Order matters: the
     * directory is ensured, the password generated, the schema built (which connects as, or sets
     * up, DEFAULT_USER), and only after that succeeds are path, user and password written to
     * Config. If saving then fails, the file exists but its password is not recorded, which is why
     * that case is logged as critical.
     */
    private static boolean createNewMainDatabase(String dbPath) {
        try {
            logger.logDebug("Erstelle neue Hauptdatenbank: " + dbPath);
            
            
            String existingEncryptedPassword = Config.getValue("db.password");
            boolean hasExistingPassword = (existingEncryptedPassword != null && !existingEncryptedPassword.trim().isEmpty());
            if (hasExistingPassword) {
                logger.logWarning("Hinweis: Config enthält bereits ein verschlüsseltes Passwort.");
                logger.logWarning("Da die Datenbank nicht existiert, wird ein neues Passwort generiert und das alte überschrieben.");
            }
            
            
            File dbDir = new File(dbPath).getParentFile();
            if (dbDir != null && !ensureDirectoryExists(dbDir.getAbsolutePath(), "Datenbankverzeichnis")) {
                logger.logError("Konnte Datenbankverzeichnis nicht erstellen", new Exception("Verzeichnis-Erstellung fehlgeschlagen"));
                return false;
            }
            
            
            String plainPassword = generateSecurePasswordWithFallback();
            if (plainPassword == null || plainPassword.trim().isEmpty()) {
                logger.logError("Konnte kein sicheres Passwort generieren", new Exception("Passwort-Generierung fehlgeschlagen"));
                return false;
            }
            logger.logDebug("Sicheres Passwort generiert (Länge: " + plainPassword.length() + ")");
            
            
            if (!createMainDatabaseTables(dbPath, plainPassword, DEFAULT_USER)) {
                logger.logError("Tabellenerstellung fehlgeschlagen", new Exception("Tabellen-Erstellung fehlgeschlagen"));
                return false;
            }
            logger.logInfo("Datenbank und Tabellen erfolgreich erstellt");

            
            if (!saveMainDatabaseConfig(dbPath, plainPassword)) {
                Exception configException = new Exception("Konfigurationsspeicherung fehlgeschlagen");
                logger.logError("Konfigurationsspeicherung fehlgeschlagen", configException);
                logger.logError("KRITISCH: Datenbank wurde erstellt, aber Passwort konnte nicht in Config gespeichert werden!", configException);
                logger.logError("Die Datenbank kann beim nächsten Start nicht geöffnet werden.", configException);
                return false;
            }
            logger.logDebug("Konfiguration erfolgreich gespeichert");
            logger.logInfo("Hauptdatenbank erfolgreich erstellt und konfiguriert");
            return true;
            
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen der neuen Hauptdatenbank", e);
            return false;
        }
    }
    
    /**
     * Returns a PASSWORD_LENGTH password from PasswordEncryption, or, when that throws or returns
     * blank, one drawn with SecureRandom from a 70-character alphabet of letters, digits and eight
     * symbols. The fallback alphabet contains no single quote and no backslash, the two characters
     * createMainDatabaseTables rejects when it embeds a password in CREATE USER. Returns null only
     * when the fallback itself throws.
     */
    private static String generateSecurePasswordWithFallback() {
        try {
            String password = PasswordEncryption.generateSecurePassword(PASSWORD_LENGTH);
            if (password != null && !password.trim().isEmpty()) {
                return password;
            }
        } catch (Exception e) {
            logger.logWarning("PasswordEncryption.generateSecurePassword fehlgeschlagen: " + e.getMessage());
        }
        
        try {
            logger.logDebug("FALLBACK: Verwende einfache Passwort-Generierung");
            StringBuilder password = new StringBuilder();
            String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*";
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < PASSWORD_LENGTH; i++) {
                password.append(chars.charAt(random.nextInt(chars.length())));
            }
            logger.logDebug("FALLBACK: Passwort erfolgreich generiert (Länge: " + password.length() + ")");
            return password.toString();
        } catch (Exception e) {
            logger.logError("FALLBACK: Passwort-Generierung fehlgeschlagen", e);
            return null;
        }
    }
    
    private static String encryptPasswordWithFallback(String plainPassword) {
        try {
            String encrypted = PasswordEncryption.encryptPassword(plainPassword);
            if (encrypted != null && !encrypted.trim().isEmpty()) {
                return encrypted;
            }
        } catch (Exception e) {
            logger.logWarning("PasswordEncryption.encryptPassword fehlgeschlagen: " + e.getMessage());
        }
        
        try {
            logger.logDebug("FALLBACK: Verwende Base64-Verschlüsselung");
            String encrypted = Base64.getEncoder().encodeToString(plainPassword.getBytes("UTF-8"));
            logger.logDebug("FALLBACK: Verschlüsselung erfolgreich");
            return encrypted;
        } catch (Exception e) {
            logger.logError("FALLBACK: Verschlüsselung fehlgeschlagen", e);
            return null;
        }
    }

    /**
     * Variant for existing databases: reads the password (shared or normal, as in
     * initializeDatabaseIfNeeded) and user from Config and delegates. A null password is logged
     * and returns false; an empty one is passed on unchanged.
     */
    private static boolean createMainDatabaseTables(String dbPath) {
        String password;
        
        
        if (Config.isSharedDatabaseEnabled()) {
            password = Config.getSharedDatabasePassword();
        } else {
            password = Config.getDatabasePassword();
        }
        
        String user = Config.getDatabaseUser();
        
        if (password == null) {
            logger.logError("Kein Datenbankpasswort in Konfiguration gefunden", new Exception("Passwort fehlt"));
            return false;
        }
        
        return createMainDatabaseTables(dbPath, password, user);
    }
    
    /**
     * Connects and builds or completes the schema. isNewDatabase is true when the local .mv.db
     * file is absent, except in client mode, where it is forced false because the file is on the
     * server. A new file reached through an AUTO_SERVER URL is built as SA and the application
     * user is added afterwards; every other case connects as the given user. Corruption or
     * wrong-key failures, as recognised by H2DBRepairManager, are logged only as warnings because
     * repair runs on the next connection attempt.
     */
    private static boolean createMainDatabaseTables(String dbPath, String password, String user) {
        try {
            
            File dbFile = new File(dbPath + ".mv.db");
            boolean isNewDatabase = !dbFile.exists();
            
            String url;
            String encryptionKey = H2DatabaseEncryption.loadH2EncryptionKey();
            boolean isEncrypted = (encryptionKey != null);
            String connectionPassword;

            if (DbBetriebmodus.current().isH2Client()) {
                String dbName = extractDatabaseName(dbPath);
                url = H2DatabaseEncryption.createEncryptedTcpUrl(
                    Config.getH2ServerHost(), Config.getH2ServerPort(), dbName, encryptionKey);
                connectionPassword = H2DatabaseEncryption.combinePassword(encryptionKey, password);
                isNewDatabase = false;
                logger.logInfo("Client-Modus: Verwende TCP-URL für Tabellenerstellung: " + Config.getH2ServerHost() + ":" + Config.getH2ServerPort());
            } else if (isEncrypted && encryptionKey != null) {
                url = H2DatabaseEncryption.createEncryptedH2Url(dbPath, false, encryptionKey);
                connectionPassword = H2DatabaseEncryption.combinePassword(encryptionKey, password);
            } else {
                url = buildDatabaseUrl(dbPath, password);
                connectionPassword = password;
            }
            
            
            // buildDatabaseUrl adds AUTO_SERVER=TRUE only for a file that does not exist yet while
            // no H2 server answers; for encrypted URLs the flag depends on what
            // H2DatabaseEncryption builds, so this test picks the SA path in both cases.
            boolean usesAutoServer = url.contains("AUTO_SERVER=TRUE");
            
            
            
            if (isNewDatabase && usesAutoServer) {
                
                // New database: build the schema as SA, then create the application user as admin
                String saPassword = H2DatabaseEncryption.combinePassword(encryptionKey, "");
                // Try-with-resources closes the SA connection on every exit, including the early
                // false return when table creation fails.
                try (Connection saConn = DriverManager.getConnection(url, "SA", saPassword)) {
                    
                    
                    if (!createMainDatabaseTablesInternal(saConn, "Hauptdatenbank")) {
                        logger.logError("Tabellenerstellung als SA fehlgeschlagen", new Exception("Tabellenerstellung fehlgeschlagen"));
                        return false;
                    }
                    
                    
                    
                    // The account is only created when INFORMATION_SCHEMA.USERS lists no user with
                    // this name; an existing account keeps its current password.
                    String checkUserSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.USERS WHERE USER_NAME = ?";
                    try (PreparedStatement checkStmt = saConn.prepareStatement(checkUserSql)) {
                        checkStmt.setString(1, user);
                        try (ResultSet rs = checkStmt.executeQuery()) {
                            if (rs.next() && rs.getInt(1) == 0) {
                                
                                
                                
                                // User name and password are spliced into the DDL text, so the
                                // name must be an identifier of 1 to 64 characters starting with a
                                // letter or underscore, and a password containing a single quote
                                // or backslash is refused. Either violation throws, lands in the
                                // SA catch block and returns false.
                                if (!user.matches("^[A-Za-z_][A-Za-z0-9_]{0,63}$")) {
                                    throw new SQLException("Ungültiger Benutzername: " + user);
                                }
                                
                                
                                if (password.contains("'") || password.contains("\\")) {
                                    throw new SQLException("Passwort enthält ungültige Zeichen");
                                }
                                
                                
                                // ADMIN gives the account full rights without separate grants; if
                                // the database rejects that form, the catch below creates a plain
                                // user and then promotes it with ALTER USER ... ADMIN TRUE.
                                String createUserSql = "CREATE USER IF NOT EXISTS " + user + " PASSWORD '" + password + "' ADMIN";
                                try (Statement stmt = saConn.createStatement()) {
                                    try {
                                        
                                        executeDdl(stmt, createUserSql);
                                        logger.logInfo("Benutzer " + user + " wurde als Admin erstellt (hat automatisch alle Rechte inkl. PUBLIC)");
                                    } catch (Exception createEx) {
                                        
                                        logger.logInfo("Direkte Admin-Erstellung nicht unterstützt, verwende zweistufigen Prozess: " + createEx.getMessage());
                                        String createUserNormalSql = "CREATE USER IF NOT EXISTS " + user + " PASSWORD '" + password + "'";
                                        executeDdl(stmt, createUserNormalSql);
                                        
                                        
                                        String alterUserSql = "ALTER USER " + user + " ADMIN TRUE";
                                        executeDdl(stmt, alterUserSql);
                                        logger.logInfo("Benutzer " + user + " wurde erstellt und als Admin gesetzt");
                                    }
                                }
                            }
                        }
                    }
                    
                    return true;
                    
                } catch (Exception saException) {
                    logger.logError("Fehler bei SA-Verbindung für Tabellenerstellung: " + saException.getMessage(), saException);
                    return false;
                }
            } else {
                
                // Existing database, client mode or a URL without AUTO_SERVER: the schema is built
                // directly under the application login.
                try (Connection conn = DriverManager.getConnection(url, user, connectionPassword)) {
                    return createMainDatabaseTablesInternal(conn, "Hauptdatenbank");
                }
            }
            
        } catch (Exception e) {
            
            if (isCorruptionOrEncryptionError(e)) {
                logger.logWarning("Datenbank ist korrupt oder hat falschen Verschlüsselungsschlüssel - Tabellen können nicht erstellt werden. Die Reparatur wird beim nächsten Verbindungsversuch automatisch eingeleitet.");
            } else {
                logger.logError("Fehler beim Erstellen der Hauptdatenbank-Tabellen: " + e.getMessage(), e);
            }
            return false;
        }
    }
    
    private static boolean isCorruptionOrEncryptionError(Throwable e) {
        return H2DBRepairManager.isCorruptionOrEncryptionCause(e);
    }
    
    /**
     * Core schema pipeline shared by every entry point on an open connection. It snapshots
     * existing tables, creates the missing ones, then re-reads tables and columns to widen, drop,
     * add columns, align foreign key types, build indexes and constraints, restart ID counters and
     * add cross-table foreign keys. Each table helper skips names already present, so on a
     * complete schema nothing is created. Any exception aborts the run and is logged with type,
     * cause and full stack trace before false is returned.
     */
    private static boolean createMainDatabaseTablesInternal(Connection conn, String databaseName) {
        try {
            List<String> createdTables = new ArrayList<>();
            boolean migrationFresh = isMigrationFreshSchemaBuild();

            // Names are matched in exact and upper-case spelling, because H2 reports unquoted
            // identifiers in upper case while other databases may report them as written;
            // existingTables then holds the canonical spellings from ALL_EXPECTED_TABLES.
            Set<String> exactDbTableNames = loadExactTableNames(conn);
            Set<String> existingTables = matchExpectedTables(exactDbTableNames, ALL_EXPECTED_TABLES);

            
            // First type alignment, covering tables that already existed before this run; child ID
            // columns are brought to the parent's type before any foreign key is added further
            // down.
            ensureMariaDbFkColumnTypes(conn, existingTables);

            try (Statement stmt = conn.createStatement()) {
                // Creation order follows the foreign keys declared inline: Produktion precedes
                // Los, Produktionsfreigabe and both history tables, and Produktionsposition
                // precedes Los_Status_Historie. Keys between Auftrag, Hauptauftrag, Kunde, Einsatz
                // and Herkunft are not declared inline but added later by
                // ensureCorePerformanceIndexesAndConstraints, so those tables may be created in
                // any order.
                createTableKunde(stmt, existingTables, createdTables);
                createTableAuftrag(stmt, existingTables, createdTables);
                createTableHauptauftrag(stmt, existingTables, createdTables);
                createTableProduktion(stmt, existingTables, createdTables);
                createTableLos(stmt, existingTables, createdTables);
                createTableEinsatz(stmt, existingTables, createdTables);
                createTableHerkunft(stmt, existingTables, createdTables);

                createTableAuftragsposition(stmt, existingTables, createdTables);
                createTableProduktionsposition(stmt, existingTables, createdTables);
                createTableLosStatusHistorie(stmt, existingTables, createdTables);
                createTableProduktionsfreigabe(stmt, existingTables, createdTables);
                createTableProduktionsfreigabeHistorie(stmt, existingTables, createdTables);
                createTableAuditTrail(stmt, existingTables, createdTables);
                createTableAuditLog(stmt, existingTables, createdTables);
                createTableOAuthTokens(stmt, existingTables, createdTables);
                createTableBenutzer(stmt, existingTables, createdTables);
                createTableOnlineSignup(stmt, existingTables, createdTables);
                createTableOnlineCapacity(stmt, existingTables, createdTables);
                createStammdatenTables(stmt, existingTables, createdTables);
                createKategorieSchemaTables(stmt, existingTables, createdTables);
                createTableSystemShutdownSignal(stmt, existingTables, createdTables);
                createTableSystemSharedConfig(stmt, existingTables, createdTables);
            }

            // Re-read after creation so the later steps see the tables just built; the names are
            // upper-cased because the checks below compare against upper-case literals.
            Set<String> allDbTables = toUpperCaseSet(loadExactTableNames(conn));
            // Column snapshot with keys such as TABELLE_KUNDE.NAME; ensureAllColumnsExistCached
            // consults and extends it instead of querying once per column.
            Set<String> allDbColumns = getAllColumnsFromDb(conn);

            
            if (allDbTables.contains("SYSTEM_SHARED_CONFIG")) {
                ensureSystemSharedConfigValueColumn(conn);
            }

            
            if (allDbTables.contains("TABELLE_EIGENBETRIEB")) {
                removeEigenbetriebTableIfExists(conn);
            }
            
            
            
            // Second attempt for the token table through its own existence query, reached only
            // when it is still missing after the creation round; the name is recorded without
            // duplicating an existing entry.
            if (!allDbTables.contains("TABELLE_OAUTH_TOKENS")) {
                if (ensureOAuthTokensTableExists(conn)) {
                    if (!createdTables.contains("Tabelle_OAuth_Tokens")) {
                        createdTables.add("Tabelle_OAuth_Tokens");
                    }
                }
            }
            
            
            // Adds columns that DatabaseColumnDefinitions defines but tables created by older
            // schema versions lack; freshly created tables already have them.
            ensureAllColumnsExistCached(conn, allDbColumns);

            // Read again because tables and columns may have been added since the last snapshot;
            // the second type alignment now also covers tables created in this run.
            Set<String> tablesAfterSchema = loadExactTableNames(conn);
            allDbTables = toUpperCaseSet(tablesAfterSchema);
            ensureMariaDbFkColumnTypes(conn, matchExpectedTables(tablesAfterSchema, ALL_EXPECTED_TABLES));

            
            // The DeleteStatus and archive indexes need the DeleteStatus, ArchiviertAm and
            // AbgeschlossenAm columns, so this step runs after the column pass.
            ensureDeleteStatusIndex(conn);

            ensureCorePerformanceIndexesAndConstraints(conn);
            
            if (!createdTables.isEmpty()) {
                logger.logInfo(databaseName + "-Tabellen geprüft: " + createdTables.size() + " Tabellen erstellt (" + String.join(", ", createdTables) + ")");
            }
            
            // Skipped for migration builds; in standard builds counters are restarted for the
            // tables in the allDbTables snapshot taken just above.
            if (!migrationFresh) {
                initializeAutoIncrementSequences(conn, allDbTables);
            }
            
            createHauptauftragStatusTrigger(conn);
            // The foreign keys between the groups created by separate helpers run last, when every
            // referenced table exists.
            addStammdatenForeignKeys(conn);
            addKategorieForeignKeys(conn);
            
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen der " + databaseName + "-Tabellen: " + e.getMessage(), e);
            logger.logError("Exception-Typ: " + e.getClass().getName(), e);
            if (e.getCause() != null) {
                logger.logError("Ursache: " + e.getCause().getMessage(), e.getCause());
            }
            
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            logger.logError("Stack-Trace:\n" + sw.toString(), e);
            return false;
        }
    }

    
    
    
    /**
     * Only for server databases: for each listed child column that references a parent ID, reads
     * both column types and, when they are not compatible, changes the child column to the
     * parent's integer type through the dialect. A pair is skipped when either table is not in
     * existingTables or the parent type cannot be read. A failed change is logged and the loop
     * continues with the next pair.
     */
    private static void ensureMariaDbFkColumnTypes(Connection conn, Set<String> existingTables) {
        if (!DatabaseDialects.current().getDatabaseType().isServerDatabase()) {
            return;
        }
        // Each row is child table, child column, parent table, parent column.
        String[][] foreignKeys = {
            {"Tabelle_Auftrag", "Hauptauftrag_ID", "Tabelle_Hauptauftrag", "Hauptauftrag_ID"},
            {"Tabelle_Auftrag", "Knd_ID", "Tabelle_Kunde", "CustomerID"},
            {"Tabelle_Hauptauftrag", "Knd_ID", "Tabelle_Kunde", "CustomerID"},
            {"Tabelle_Produktion", "Auftrag_ID", "Tabelle_Auftrag", "Auftrag_ID"},
            {"Tabelle_Einsatz", "Herkunft_ID", "Tabelle_Herkunft", "Herkunft_ID"},
            {"Tabelle_Herkunft", "Knd_ID", "Tabelle_Kunde", "CustomerID"}
        };
        SqlDialect dialect = DatabaseDialects.current();
        for (String[] fk : foreignKeys) {
            if (!existingTables.contains(fk[0]) || !existingTables.contains(fk[2])) {
                continue;
            }
            String parentType = queryColumnType(conn, fk[2], fk[3]);
            if (parentType == null) {
                continue;
            }
            String childType = queryColumnType(conn, fk[0], fk[1]);
            if (childType != null && isCompatibleForeignKeyColumnType(childType, parentType)) {
                continue;
            }
            // Example: parent "int(10) unsigned" with child "bigint" gives INT UNSIGNED as the new
            // child definition.
            String targetDef = toForeignKeyColumnDefinition(parentType);
            try {
                dialect.modifyColumn(conn, fk[0], fk[1], targetDef);
                logger.logInfo("MariaDB FK-Typ angepasst: " + fk[0] + "." + fk[1] + " ("
                    + childType + " -> " + targetDef + ", Referenz " + fk[2] + "." + fk[3] + " " + parentType + ")");
            } catch (SQLException e) {
                logger.logWarning("MariaDB FK-Typ-Migration " + fk[0] + "." + fk[1] + ": " + e.getMessage());
            }
        }
    }

    /**
     * Returns the COLUMN_TYPE text, such as "bigint(20) unsigned", for a column matched
     * case-insensitively inside the dialect's schema, or null when no row matches or the query
     * fails.
     */
    private static String queryColumnType(Connection conn, String tableName, String columnName) {
        String sql = "SELECT COLUMN_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE "
            + DatabaseDialects.current().getInformationSchemaCondition()
            + " AND UPPER(TABLE_NAME) = UPPER(?) AND UPPER(COLUMN_NAME) = UPPER(?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, tableName);
            ps.setString(2, columnName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString("COLUMN_TYPE") : null;
            }
        } catch (SQLException e) {
            logger.logDebug("Spaltentyp nicht lesbar (" + tableName + "." + columnName + "): " + e.getMessage());
            return null;
        }
    }

    /**
     * Compares lower-cased types with spaces removed. Equal strings match; otherwise signedness
     * must agree and both must start with bigint. Examples: "bigint(20)" against "bigint" is
     * compatible, "bigint unsigned" against "bigint" is not, and "int(11)" against "int" is not,
     * since display widths are only tolerated for bigint.
     */
    private static boolean isCompatibleForeignKeyColumnType(String childType, String parentType) {
        if (childType == null || parentType == null) {
            return false;
        }
        String child = childType.toLowerCase().replace(" ", "");
        String parent = parentType.toLowerCase().replace(" ", "");
        if (child.equals(parent)) {
            return true;
        }
        boolean childUnsigned = child.contains("unsigned");
        boolean parentUnsigned = parent.contains("unsigned");
        if (childUnsigned != parentUnsigned) {
            return false;
        }
        return child.startsWith("bigint") && parent.startsWith("bigint");
    }

    /**
     * Maps a parent type to the DDL for the child column: bigint and int keep their signedness and
     * drop any display width, and any other type becomes BIGINT. bigint is tested first because
     * "bigint" does not start with "int"; "tinyint(1)" likewise does not and ends up as BIGINT.
     */
    private static String toForeignKeyColumnDefinition(String parentColumnType) {
        String normalized = parentColumnType.toLowerCase();
        if (normalized.startsWith("bigint")) {
            return normalized.contains("unsigned") ? "BIGINT UNSIGNED" : "BIGINT";
        }
        if (normalized.startsWith("int")) {
            return normalized.contains("unsigned") ? "INT UNSIGNED" : "INT";
        }
        return "BIGINT";
    }
    
    /**
     * Every DDL statement in this class passes through the dialect's adaptDdl, so the text is
     * written once and rewritten for the active database before execution.
     */
    private static void executeDdl(Statement stmt, String sql) throws SQLException {
        stmt.execute(DatabaseDialects.current().adaptDdl(sql));
    }

    /**
     * The dialect supplies the WHERE condition that limits INFORMATION_SCHEMA rows to this
     * database's schema; the columns query below uses the same condition.
     */
    private static String informationSchemaTablesSql() {
        return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE "
            + DatabaseDialects.current().getInformationSchemaCondition();
    }

    private static String informationSchemaColumnsSql() {
        return "SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE "
            + DatabaseDialects.current().getInformationSchemaCondition();
    }

    /**
     * Returns table names as the database reports them. A failed query is logged and yields an
     * empty set, which makes every table look missing to the callers.
     */
    private static Set<String> loadExactTableNames(Connection conn) {
        Set<String> tables = new HashSet<>();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(informationSchemaTablesSql())) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        } catch (Exception e) {
            logger.logWarning("Fehler beim Laden der Tabellennamen: " + e.getMessage());
        }
        return tables;
    }

    /**
     * Upper-cased copy used for the case-insensitive membership checks in
     * createMainDatabaseTablesInternal and initializeAutoIncrementSequences.
     */
    private static Set<String> toUpperCaseSet(Set<String> exactNames) {
        Set<String> upper = new HashSet<>(exactNames.size());
        for (String name : exactNames) {
            upper.add(name.toUpperCase());
        }
        return upper;
    }

    /**
     * Returns the expected names, in their canonical spelling, that the database holds either
     * upper-cased or verbatim. Example: a database listing TABELLE_KUNDE yields "Tabelle_Kunde"; a
     * name stored in another mixed case, such as "tabelle_kunde", is not matched.
     */
    private static Set<String> matchExpectedTables(Set<String> exactDbTableNames, String[] expectedTableNames) {
        Set<String> existing = new HashSet<>();
        for (String tableName : expectedTableNames) {
            if (exactDbTableNames.contains(tableName.toUpperCase())
                || exactDbTableNames.contains(tableName)) {
                existing.add(tableName);
            }
        }
        return existing;
    }
    
    /**
     * Builds keys such as TABELLE_KUNDE.NAME for every column in the schema. The set is mutable
     * because ensureAllColumnsExistCached adds keys as it creates columns; a failed query leaves
     * it empty, so every defined column then looks missing.
     */
    private static Set<String> getAllColumnsFromDb(Connection conn) {
        Set<String> columns = new HashSet<>();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(informationSchemaColumnsSql())) {
            while (rs.next()) {
                String key = rs.getString("TABLE_NAME").toUpperCase() + "." + 
                           rs.getString("COLUMN_NAME").toUpperCase();
                columns.add(key);
            }
        } catch (Exception e) {
            logger.logWarning("Fehler beim Laden der Spaltennamen: " + e.getMessage());
        }
        return columns;
    }
    
    /**
     * Shared body of the createTable helpers: returns when the name is in existingTables,
     * otherwise runs the CREATE statement built by DatabaseColumnDefinitions, with suffixDdl
     * carrying keys and constraints or null for none, and records the name in createdTables.
     */
    private static void createTableFromDefinitions(Statement stmt, String tableName, Set<String> existingTables,
            List<String> createdTables, String suffixDdl) throws Exception {
        if (existingTables.contains(tableName)) {
            return;
        }
        executeDdl(stmt, DatabaseColumnDefinitions.buildCreateTableIfNotExistsSql(tableName, suffixDdl));
        createdTables.add(tableName);
    }

    private static void createTableKunde(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Kunde", existingTables, createdTables, null);
    }

    private static void createTableAuftrag(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Auftrag", existingTables, createdTables, null);
    }

    private static void createTableHauptauftrag(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Hauptauftrag", existingTables, createdTables, null);
    }

    private static void createTableProduktion(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Produktion", existingTables, createdTables, null);
    }

    /**
     * Unlike the neighbouring core tables, Los declares its key to Produktion inline, so
     * Produktion must already exist when this runs.
     */
    private static void createTableLos(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Los", existingTables, createdTables,
            "FOREIGN KEY (Prod_ID) REFERENCES Tabelle_Produktion(Prod_ID)");
    }

    private static void createTableEinsatz(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Einsatz", existingTables, createdTables, null);
    }

    private static void createTableHerkunft(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Herkunft", existingTables, createdTables, null);
    }

    /**
     * References both Produktion and Produktionsposition, which is why it is created after
     * createTableProduktionsposition.
     */
    private static void createTableLosStatusHistorie(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Los_Status_Historie", existingTables, createdTables,
            "FOREIGN KEY (Prod_ID) REFERENCES Tabelle_Produktion(Prod_ID), FOREIGN KEY (Produktionsposition_ID) REFERENCES Tabelle_Produktionsposition(Produktionsposition_ID)");
    }

    /**
     * ON DELETE CASCADE removes these rows together with their Produktion row; the unique key on
     * Prod_ID is added later by ensureCorePerformanceIndexesAndConstraints.
     */
    private static void createTableProduktionsfreigabe(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Produktionsfreigabe", existingTables, createdTables,
            "FOREIGN KEY (Prod_ID) REFERENCES Tabelle_Produktion(Prod_ID) ON DELETE CASCADE");
    }

    private static void createTableProduktionsfreigabeHistorie(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Produktionsfreigabe_Historie", existingTables, createdTables,
            "FOREIGN KEY (Prod_ID) REFERENCES Tabelle_Produktion(Prod_ID) ON DELETE CASCADE");
    }

    private static void createTableAuditTrail(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Audit_Trail", existingTables, createdTables, null);
    }

    private static void createTableAuditLog(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_AuditLog", existingTables, createdTables, null);
    }

    private static void createTableOAuthTokens(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_OAuth_Tokens", existingTables, createdTables, null);
    }

    private static void createTableBenutzer(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Benutzer", existingTables, createdTables, null);
    }

    /**
     * References Auftrag, which the pipeline creates in its first group before any position table.
     */
    private static void createTableAuftragsposition(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Auftragsposition", existingTables, createdTables,
            "FOREIGN KEY (Auftrag_ID) REFERENCES Tabelle_Auftrag(Auftrag_ID)");
    }

    private static void createTableProduktionsposition(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Produktionsposition", existingTables, createdTables,
            "FOREIGN KEY (Prod_ID) REFERENCES Tabelle_Produktion(Prod_ID)");
    }

    /**
     * The CHECK constraints only apply when this call creates the table, while the two indexes run
     * on every pass; IF NOT EXISTS makes repeats harmless, and the unique index stops two rows
     * from sharing a Server_Signup_ID.
     */
    private static void createTableOnlineSignup(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Online_Signup", existingTables, createdTables,
            "CONSTRAINT chk_online_signup_status CHECK (Status IN ('CONFIRMED','IMPORTED','CANCELLED','RECEIVED')), CONSTRAINT chk_online_signup_amount CHECK (Amount_Kg > 0)");
        executeDdl(stmt, "CREATE UNIQUE INDEX IF NOT EXISTS idx_online_signup_server_id ON Tabelle_Online_Signup(Server_Signup_ID)");
        executeDdl(stmt, "CREATE INDEX IF NOT EXISTS idx_online_signup_status_date ON Tabelle_Online_Signup(Status, Day_Date)");
    }

    /**
     * At most one row per Day_Date; Status is limited to four values and the three kilogram
     * columns must be zero or more. Like every suffix constraint here, these apply only when the
     * table is created by this call.
     */
    private static void createTableOnlineCapacity(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Online_Capacity", existingTables, createdTables,
            "CONSTRAINT UQ_ONLINE_CAPACITY_DAY UNIQUE (Day_Date), CONSTRAINT chk_online_capacity_status CHECK (Status IN ('OPEN','CLOSED','OWN_ONLY','DELETED')), CONSTRAINT chk_online_capacity_nonneg CHECK (Max_Kg >= 0 AND Reserved_Local_Kg >= 0 AND Registered_Kg >= 0)");
    }

    /**
     * Seeds the single row with ID 1 and both flags false, but only when this call created the
     * table and not during a migration build; an existing table keeps its row unchanged.
     */
    private static void createTableSystemShutdownSignal(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        boolean neu = !existingTables.contains("SYSTEM_SHUTDOWN_SIGNAL");
        createTableFromDefinitions(stmt, "SYSTEM_SHUTDOWN_SIGNAL", existingTables, createdTables, null);
        if (neu && createdTables.contains("SYSTEM_SHUTDOWN_SIGNAL") && !isMigrationFreshSchemaBuild()) {
            executeDdl(stmt,
                "INSERT INTO SYSTEM_SHUTDOWN_SIGNAL (ID, SHUTDOWN_REQUESTED, SERVER_READY) VALUES (1, FALSE, FALSE)");
        }
    }

    /**
     * Built with hand-written DDL instead of DatabaseColumnDefinitions. The dialect maps the
     * VARCHAR(1000000) value type for the active database, and a CATEGORY index is added
     * alongside.
     */
    private static void createTableSystemSharedConfig(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        if (!existingTables.contains("SYSTEM_SHARED_CONFIG")) {
            String configValueType = DatabaseDialects.current().mapColumnType("VARCHAR(1000000)");
            executeDdl(stmt,
                "CREATE TABLE IF NOT EXISTS SYSTEM_SHARED_CONFIG (" +
                "CONFIG_KEY VARCHAR(255) NOT NULL PRIMARY KEY, " +
                "CONFIG_VALUE " + configValueType + ", " +
                "CATEGORY VARCHAR(50) NOT NULL, " +
                "UPDATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                "UPDATED_BY VARCHAR(100)" +
                ")");

            executeDdl(stmt, "CREATE INDEX IF NOT EXISTS IDX_SHARED_CONFIG_CATEGORY ON SYSTEM_SHARED_CONFIG(CATEGORY)");
            createdTables.add("SYSTEM_SHARED_CONFIG");
            logger.logInfo("SYSTEM_SHARED_CONFIG Tabelle erstellt");
        }
    }

    /**
     * Widens CONFIG_VALUE to LONGTEXT only when it is a bounded character column shorter than
     * 100,000 characters. Text types, a missing column, a null or non-positive length and lengths
     * of 100,000 or more are left alone. Example: VARCHAR(4000) is widened, VARCHAR(1000000) is
     * not. Failures only log a warning.
     */
    private static void ensureSystemSharedConfigValueColumn(Connection conn) {
        try (Statement stmt = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(
                "SELECT DATA_TYPE, CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE "
                    + DatabaseDialects.current().getInformationSchemaCondition()
                    + " AND UPPER(TABLE_NAME) = 'SYSTEM_SHARED_CONFIG' AND UPPER(COLUMN_NAME) = 'CONFIG_VALUE'")) {
                if (!rs.next()) {
                    return;
                }
                String dataType = rs.getString("DATA_TYPE");
                if (dataType != null) {
                    String normalized = dataType.toLowerCase();
                    if ("longtext".equals(normalized) || "mediumtext".equals(normalized) || "text".equals(normalized)) {
                        return;
                    }
                }
                long maxLen = rs.getLong("CHARACTER_MAXIMUM_LENGTH");
                // getLong returns 0 for SQL NULL, so wasNull is what separates an unbounded column
                // from a real length.
                if (rs.wasNull() || maxLen <= 0 || maxLen >= 100_000L) {
                    return;
                }
                SqlDialect dialect = DatabaseDialects.current();
                dialect.modifyColumn(conn, "SYSTEM_SHARED_CONFIG", "CONFIG_VALUE", "LONGTEXT");
                logger.logInfo("SYSTEM_SHARED_CONFIG.CONFIG_VALUE auf LONGTEXT erweitert (Shared Config / Rechtstexte)");
            }
        } catch (SQLException e) {
            logger.logWarning("Konnte CONFIG_VALUE nicht prüfen/erweitern (Shared Config): " + e.getMessage());
        }
    }
    
    private static String resolveActualTableName(Connection conn, String tableName) {
        
        try {
            String sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, tableName);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("TABLE_NAME");
                    }
                }
            }
        } catch (SQLException e) {
            
        }
        
        
        return tableName;
    }
    
    
    private static boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
        
        try {
            String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(?) AND UPPER(COLUMN_NAME) = UPPER(?)";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, tableName);
                stmt.setString(2, columnName);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next() && rs.getInt(1) > 0) {
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            
        }
        
        
        try (PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + tableName + " LIMIT 0");
             ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                String actualColumnName = metaData.getColumnName(i);
                
                if (columnName.equals(actualColumnName) || columnName.equalsIgnoreCase(actualColumnName)) {
                    return true;
                }
            }
        } catch (SQLException e) {
            
        }
        
        return false;
    }
    
    /**
     * Builds an H2 URL for unencrypted access after normalising the path as getDefaultDbPath does.
     * It probes h2.host and h2.port with a one-second socket connect: if a server answers, a TCP
     * URL naming only the file's base name is returned, otherwise a local file URL. An existing
     * file gets DB_CLOSE_ON_EXIT=FALSE and a new one AUTO_SERVER=TRUE, the flag
     * createMainDatabaseTables uses to build a new schema as SA.
     */
    private static String buildDatabaseUrl(String dbPath, String password) {
        
        if (dbPath == null || dbPath.trim().isEmpty()) {
            logger.logError("KRITISCH: dbPath ist null oder leer in buildDatabaseUrl - verwende Fallback", new Exception("Ungültiger Datenbankpfad"));
            dbPath = DBPathHelper.getDefaultDatabasePath();
        } else {
            dbPath = dbPath.replace(".mv.db", "");
            if (dbPath.trim().isEmpty()) {
                logger.logError("KRITISCH: dbPath ist leer nach .mv.db-Entfernung - verwende Fallback", new Exception("Ungültiger Datenbankpfad"));
                dbPath = DBPathHelper.getDefaultDatabasePath();
            } else if (dbPath.endsWith("/") || dbPath.endsWith("\\")) {
                dbPath = dbPath + "MainDatabase";
                logger.logWarning("Datenbankpfad war nur ein Verzeichnis in buildDatabaseUrl - wurde korrigiert zu: " + dbPath);
            }
        }
        
        String serverHost = Config.getValue("h2.host", "localhost");
        int serverPort = Config.getIntValue("h2.port", DBConnectionManager.DEFAULT_H2_SERVER_PORT);
        
        File dbFile = new File(dbPath + ".mv.db");
        
        try {
            // The socket only tests reachability and is closed at once; a refused connection or
            // the 1000 ms timeout lands in the catch branch, which is the normal path when no
            // server runs.
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(serverHost, serverPort), 1000);
            socket.close();
            
            logger.logInfo("H2-Server läuft - verwende TCP-Verbindung");
            String dbName = extractDatabaseName(dbPath);
            
            String tcpUrl = String.format(
                "jdbc:h2:tcp://%s:%s/%s;MODE=MySQL;LOCK_TIMEOUT=5000",
                serverHost, serverPort, dbName
            );
            return tcpUrl;
            
        } catch (Exception e) {
            logger.logInfo("FALLBACK: H2-Server nicht verfügbar - verwende lokale Datei-Verbindung");
            String localUrl;
            if (dbFile.exists()) {
                localUrl = String.format("jdbc:h2:file:%s;MODE=MySQL;LOCK_TIMEOUT=5000;DB_CLOSE_ON_EXIT=FALSE", dbPath);
            } else {
                
                localUrl = String.format("jdbc:h2:file:%s;MODE=MySQL;LOCK_TIMEOUT=5000;AUTO_SERVER=TRUE", dbPath);
            }
            return localUrl;
        }
    }
    
    
    /**
     * Writes path (with .mv.db added back), type h2, DEFAULT_USER and the password, marks the
     * database initialised with a millisecond timestamp, persists Config, reloads it and reads the
     * password back. Success requires the stored raw value to be non-blank and
     * Config.getDatabasePassword to return exactly the generated password, so a storage or
     * decoding round trip that alters it is caught before startup goes on.
     */
    private static boolean saveMainDatabaseConfig(String dbPath, String plainPassword) {
        try {
            
            Config.setValue("db.path", dbPath + ".mv.db");
            logger.logDebug("Datenbankpfad gesetzt: " + dbPath + ".mv.db");
            
            
            Config.setValue("db.type", "h2");
            Config.setValue("db.user", DEFAULT_USER);
            Config.setValue("db.password", plainPassword);
            logger.logDebug("Passwort verschlüsselt gespeichert");
            
            
            Config.setValue("db.initialized", "true");
            Config.setValue("db.initialized.timestamp", String.valueOf(System.currentTimeMillis()));
            
            
            if (!Config.saveProperties()) {
                logger.logError("Konnte Konfiguration nicht speichern", new Exception("Config.saveProperties() fehlgeschlagen"));
                return false;
            }
            logger.logDebug("Konfiguration erfolgreich gespeichert");
            
            
            // Reloading before reading back makes the checks below see the state as Config loads
            // it, not merely the values set above.
            Config.reloadConfig();
            
            String encryptedPassword = Config.getValue("db.password");
            String retrievedPassword = Config.getDatabasePassword();
            
            if (encryptedPassword == null || encryptedPassword.trim().isEmpty()) {
                logger.logError("KRITISCH: Verschlüsseltes Passwort fehlt nach Speichern", new Exception("Passwort-Validierung fehlgeschlagen"));
                return false;
            }
            
            if (retrievedPassword == null || retrievedPassword.trim().isEmpty()) {
                logger.logError("KRITISCH: Passwort kann nicht aus Config gelesen werden", new Exception("Passwort-Validierung fehlgeschlagen"));
                return false;
            }
            
            if (!retrievedPassword.equals(plainPassword)) {
                logger.logError("KRITISCH: Gespeichertes Passwort stimmt nicht mit generiertem Passwort überein", new Exception("Passwort-Validierung fehlgeschlagen"));
                return false;
            }
            
            logger.logDebug("Passwort-Validierung erfolgreich");
            
            logger.logDebug("Hauptdatenbankkonfiguration erfolgreich gespeichert und validiert");
            return true;
            
        } catch (Exception e) {
            logger.logError("Fehler beim Speichern der Hauptdatenbankkonfiguration", e);
            return false;
        }
    }
    
    private static String getConfigPath() {
        return Config.getConfigFilePath();
    }
    
    private static boolean saveConfigWithBackup(File configFile, Properties props, String comment) {
        try {
            
            if (configFile.exists()) {
                BackupManager.getInstance().backupConfigFile(configFile);
            }
            
            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                props.store(fos, comment);
                logger.logInfo("Konfiguration erfolgreich gespeichert: " + configFile.getAbsolutePath());
                return true;
            }
            
        } catch (Exception e) {
            logger.logError("Fehler beim Speichern der Konfiguration", e);
            return false;
        }
    }
    
    /**
     * Wraps getDefaultDbPath with one more fallback to DBPathHelper's default when the result is
     * null or blank.
     */
    private static String getDatabasePath() {
        String path = getDefaultDbPath();
        
        
        if (path == null || path.trim().isEmpty()) {
            path = DBPathHelper.getDefaultDatabasePath();
            logger.logInfo("FALLBACK: Verwende Standard-Datenbankpfad: " + path);
        }
        
        return path;
    }

    
    
    /**
     * Returns a copy so callers cannot change the array that isExpectedSchemaPresent relies on.
     */
    public static String[] getExpectedTableNames() {
        return ALL_EXPECTED_TABLES.clone();
    }
    
    
    
    /**
     * Column names defined for the table in DatabaseColumnDefinitions, in that map's key order. An
     * unknown table or one without columns gives an immutable empty list; otherwise a new mutable
     * list is returned.
     */
    public static List<String> getCanonicalTableColumnNames(String tableName) {
        Map<String, Map<String, String>> defs = DatabaseColumnDefinitions.getMainDatabaseColumnDefinitions();
        Map<String, String> cols = defs.get(tableName);
        if (cols == null || cols.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(cols.keySet());
    }
    
    
    
    public static boolean tableColumnExists(Connection conn, String tableName, String columnName) throws SQLException {
        return DatabaseColumnDefinitions.columnExists(conn, tableName, columnName);
    }
    
    
    
    /**
     * Runs the standard pipeline on a caller-owned connection; the connection is neither committed
     * nor closed here.
     */
    public static boolean createTablesOnConnection(Connection conn) {
        try {
            return createMainDatabaseTablesInternal(conn, "Datenbank");
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen der Tabellen auf Verbindung", e);
            return false;
        }
    }

    
    
    /**
     * Runs the pipeline in MIGRATION_FRESH mode for this thread only: no seed rows, no counter
     * restarts, and indexes and constraints are created without existence checks. remove in
     * finally restores STANDARD even when the build throws.
     */
    public static boolean createTablesOnConnectionForMigration(Connection conn) {
        schemaBuildMode.set(SchemaBuildMode.MIGRATION_FRESH);
        try {
            return createMainDatabaseTablesInternal(conn, "Datenbank (Migration)");
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen der Migrations-Tabellen", e);
            return false;
        } finally {
            schemaBuildMode.remove();
        }
    }

    
    
    
    /**
     * Schema maintenance on DBManager's transactional connection. Server databases inside the
     * maintenance interval with all tables present only get the cheap missing-column pass;
     * everything else runs the full pipeline, and a successful full run on a server database
     * records version and time so the following starts can skip. Non-server databases never skip,
     * because canSkipMariaDbFullSchemaMaintenance returns false for them.
     */
    public static boolean createTablesOnly() {
        try {
            return DBManager.inTransaction(conn -> {
                if (canSkipMariaDbFullSchemaMaintenance(conn)) {
                    // Even on the fast path missing columns are added, so a column newly defined
                    // in DatabaseColumnDefinitions appears without waiting for the interval to
                    // expire.
                    ensureAllColumnsExistCached(conn, getAllColumnsFromDb(conn));
                    logger.logInfo(serverDbLabel()
                        + ": Schema vollstaendig — Wartung uebersprungen (intervallbasiert, naechste Pruefung in hoechstens "
                        + Config.getIntValue("db.schema.maintenance.interval_hours", DEFAULT_SCHEMA_MAINTENANCE_INTERVAL_HOURS)
                        + " h)");
                    return true;
                }
                boolean ok = createMainDatabaseTablesInternal(conn, "Datenbank");
                if (ok && Config.isServerDatabase()) {
                    markMariaDbFullSchemaMaintenanceCompleted();
                }
                return ok;
            });
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen der Tabellen über HikariCP", e);
            return false;
        }
    }

    private static String serverDbLabel() {
        return Config.getServerDatabaseKindLabel();
    }

    /**
     * Allows skipping only when all of these hold: a server database, a stored maintenance version
     * of at least SCHEMA_MAINTENANCE_VERSION, a recorded last full run younger than the interval,
     * and every expected table present. Example with the 24 h default: a run recorded 23 h ago
     * skips, one recorded 24 h ago does not.
     */
    private static boolean canSkipMariaDbFullSchemaMaintenance(Connection conn) {
        if (!Config.isServerDatabase()) {
            return false;
        }
        
        
        int storedVersion = Config.getIntValue(CONFIG_SCHEMA_MAINTENANCE_VERSION, 0);
        if (storedVersion < SCHEMA_MAINTENANCE_VERSION) {
            if (storedVersion == 0) {
                logger.logInfo(serverDbLabel() + ": Erstmalige Schema-Wartung (Version " + SCHEMA_MAINTENANCE_VERSION + ")");
            } else {
                logger.logInfo(serverDbLabel() + ": Schema-Wartungsversion " + storedVersion
                    + " -> " + SCHEMA_MAINTENANCE_VERSION + " — vollstaendige Wartung erforderlich");
            }
            return false;
        }
        long lastFullMs = parseConfigLong(CONFIG_SCHEMA_MAINTENANCE_LAST_MS, 0L);
        if (lastFullMs <= 0L) {
            return false;
        }
        // The product is computed in long, since 1000 hours is 3.6 billion ms and would not fit in
        // an int.
        long intervalMs = (long) Config.getIntValue(
            "db.schema.maintenance.interval_hours", DEFAULT_SCHEMA_MAINTENANCE_INTERVAL_HOURS) * 3_600_000L;
        if (System.currentTimeMillis() - lastFullMs >= intervalMs) {
            logger.logInfo(serverDbLabel() + ": Wartungsintervall abgelaufen — vollstaendige Schema-Pruefung");
            return false;
        }
        if (!isExpectedSchemaPresent(conn)) {
            logger.logWarning(serverDbLabel() + ": Tabellen unvollstaendig — vollstaendige Schema-Wartung");
            return false;
        }
        return true;
    }

    /**
     * True only when every name in ALL_EXPECTED_TABLES is matched; matchExpectedTables returns
     * each expected name at most once, so equal sizes mean none is missing. Extra tables in the
     * database do not matter.
     */
    private static boolean isExpectedSchemaPresent(Connection conn) {
        Set<String> existingTables = matchExpectedTables(loadExactTableNames(conn), ALL_EXPECTED_TABLES);
        return existingTables.size() == ALL_EXPECTED_TABLES.length;
    }

    /**
     * Stores completion time and the current version in Config and persists them; if saving fails
     * the values never reach the file, so the next start runs full maintenance again.
     */
    private static void markMariaDbFullSchemaMaintenanceCompleted() {
        Config.setValue(CONFIG_SCHEMA_MAINTENANCE_LAST_MS, String.valueOf(System.currentTimeMillis()));
        Config.setValue(CONFIG_SCHEMA_MAINTENANCE_VERSION, String.valueOf(SCHEMA_MAINTENANCE_VERSION));
        if (!Config.saveProperties()) {
            logger.logWarning(serverDbLabel() + ": Schema-Wartungsstand konnte nicht in config.properties gespeichert werden — beim naechsten Start erneut volle Wartung");
        } else {
            logger.logInfo(serverDbLabel() + ": Schema-Wartung abgeschlossen (Version " + SCHEMA_MAINTENANCE_VERSION
                + ", Schnellstart fuer " + Config.getIntValue(
                "db.schema.maintenance.interval_hours", DEFAULT_SCHEMA_MAINTENANCE_INTERVAL_HOURS) + " h)");
        }
    }

    /**
     * Reads a long from Config, trimming whitespace, and returns defaultValue for a missing, blank
     * or non-numeric value. Example: " 123 " gives 123, "abc" gives the default.
     */
    private static long parseConfigLong(String key, long defaultValue) {
        String raw = Config.getValue(key, String.valueOf(defaultValue));
        if (raw == null || raw.isBlank()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    
    
    
    /**
     * Checks INFORMATION_SCHEMA case-insensitively within the dialect's schema and creates the
     * token table only when it is absent. Returns true only when it created the table; an existing
     * table returns false, and a failure is logged and also returns false.
     */
    private static boolean ensureOAuthTokensTableExists(Connection conn) {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                 "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE "
                     + DatabaseDialects.current().getInformationSchemaCondition()
                     + " AND UPPER(TABLE_NAME) = UPPER('Tabelle_OAuth_Tokens')")) {
            if (rs.next() && rs.getInt(1) == 0) {
                executeDdl(stmt,
                    DatabaseColumnDefinitions.buildCreateTableIfNotExistsSql("Tabelle_OAuth_Tokens", null));
                return true;
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Prüfen/Erstellen der Tabelle_OAuth_Tokens", e);
        }
        return false;
    }
    
    
    
    
    /**
     * Standalone variant that runs the check inside DBManager.inTransaction; an exception from the
     * transaction is logged and turns into false.
     */
    public static boolean ensureOAuthTokensTableExists() {
        try {
            return DBManager.inTransaction(conn -> {
                return ensureOAuthTokensTableExists(conn);
            });
        } catch (Exception e) {
            logger.logError("Fehler beim Sicherstellen der Tabelle_OAuth_Tokens", e);
            return false;
        }
    }
    
    
    /**
     * Aligns each listed table's ID counter with its data through the dialect's
     * restartAutoIncrement: an empty table restarts at MIN_ID_THRESHOLD or 1, a filled one at
     * calculateNextId of its current maximum. Tables not in allDbTables are skipped, and SQL
     * errors on one table are swallowed so the others still run.
     */
    private static void initializeAutoIncrementSequences(Connection conn, Set<String> allDbTables) {
        
        
        try {
            
            String[][] tablesAndColumns = {
                {"Tabelle_Kunde", "CustomerID"},
                {"Tabelle_Auftrag", "Auftrag_ID"},
                {"Tabelle_Hauptauftrag", "Hauptauftrag_ID"},
                {"Tabelle_Produktion", "Prod_ID"},
                {"Tabelle_Los", "Los_ID"},
                {"Tabelle_Einsatz", "Einsatz_ID"},
                {"Tabelle_Herkunft", "Herkunft_ID"},
                
                {"Tabelle_Audit_Trail", "Audit_ID"},
                {"Tabelle_AuditLog", "AuditLog_ID"},
                {"Tabelle_OAuth_Tokens", "TokenID"},
                {"Tabelle_Kategorie", "Kategorie_ID"},
                {"Tabelle_Rapport_Mapping", "Mapping_ID"},
                {"Tabelle_Sorte_Mapping", "Mapping_ID"}
            };
            
            for (String[] tableColumn : tablesAndColumns) {
                String tableName = tableColumn[0];
                String columnName = tableColumn[1];
                
                
                // The skip is by column name, so Los_ID is never restarted, and any other entry
                // using a column of that name would be skipped as well.
                if ("Los_ID".equals(columnName)) {
                    continue;
                }
                
                try {
                    
                    if (allDbTables.contains(tableName.toUpperCase())) {
                        
                        
                        boolean isEmpty = false;
                        try (Statement countStmt = conn.createStatement();
                             ResultSet rs = countStmt.executeQuery("SELECT COUNT(*) FROM " + tableName)) {
                            if (rs.next() && rs.getInt(1) == 0) {
                                isEmpty = true;
                            }
                        }
                        
                        if (isEmpty) {
                            
                            int startId = requiresMinId(tableName, columnName) ? MIN_ID_THRESHOLD : 1;
                            DatabaseDialects.current().restartAutoIncrement(conn, tableName, columnName, startId);
                        } else {
                            
                            try (Statement maxStmt = conn.createStatement();
                                 ResultSet rs = maxStmt.executeQuery("SELECT MAX(" + columnName + ") FROM " + tableName)) {
                                if (rs.next()) {
                                    int maxId = rs.getInt(1);
                                    int nextId = calculateNextId(tableName, columnName, maxId);
                                    
                                    DatabaseDialects.current().restartAutoIncrement(conn, tableName, columnName, nextId);
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    
                }
            }
        } catch (Exception e) {
            
        }
    }
    
    
    /**
     * Public so other code can decide whether IDs must respect MIN_ID_THRESHOLD. Matching is exact
     * and case-sensitive on both names: ("Tabelle_Kunde", "CustomerID") is true, ("TABELLE_KUNDE",
     * "CustomerID") is false.
     */
    public static boolean requiresMinId(String tableName, String columnName) {
        
        for (String[] tableColumn : TABLES_WITH_MIN_ID) {
            if (tableColumn[0].equals(tableName) && tableColumn[1].equals(columnName)) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Next counter value after maxId. For Tabelle_Kunde: maxId 1 gives 1000, 40 gives 1000, 1500
     * gives 1501. For the other threshold tables the result is max(maxId + 1, 1000), so 40 gives
     * 1000 and 1000 gives 1001. All remaining tables get maxId + 1, so 40 gives 41. Existing rows
     * below the threshold keep their IDs; only new IDs jump.
     */
    private static int calculateNextId(String tableName, String columnName, int maxId) {
        if (requiresMinId(tableName, columnName)) {
            
            if (tableName.equals("Tabelle_Kunde") && columnName.equals("CustomerID")) {
                
                
                
                if (maxId == 1) {
                    
                    return MIN_ID_THRESHOLD;
                } else if (maxId >= MIN_ID_THRESHOLD) {
                    
                    return maxId + 1;
                } else {
                    
                    return MIN_ID_THRESHOLD;
                }
            } else {
                
                return Math.max(maxId + 1, MIN_ID_THRESHOLD);
            }
        }
        
        return maxId + 1;
    }
    
    /**
     * Network-share branch of startup. With an unreachable share it refuses once first-time setup
     * is complete, otherwise it makes a local copy through DatabasePathManager and creates a fresh
     * local database. With a reachable share, an existing file gets its tables checked and
     * completed, while a missing file is only created before setup completion. Returns false on
     * any failure.
     */
    private static boolean initializeNetworkDatabase() {
        try {
            logger.logInfo("=== INITIALISIERE NETZLAUFWERK-DATENBANKEN ===");
            
            
            if (!Config.validateNetworkDatabaseConfig()) {
                logger.logError("Netzlaufwerk-Konfiguration ist ungültig", new Exception("Ungültige Netzlaufwerk-Konfiguration"));
                return false;
            }
            
            
            if (!DatabasePathManager.isNetworkReachable()) {
                
                
                if (Config.isFirstTimeSetupCompleted()) {
                    
                    logger.logError("Erstinstallation ist abgeschlossen - bei nicht erreichbarem Netzlaufwerk darf keine lokale Kopie/neue DB erstellt werden.", new Exception("first.time.setup.completed=true"));
                    return false;
                }
                
                logger.logWarning("FALLBACK: Netzlaufwerk nicht erreichbar - erstelle lokale Kopie");
                
                
                // The local copy must exist before initializeLocalDatabase, which creates the
                // database at DatabasePathManager's current path.
                if (!DatabasePathManager.createLocalCopy()) {
                    logger.logError("Konnte keine lokale Kopie erstellen", new Exception("Lokale Kopie-Erstellung fehlgeschlagen"));
                    return false;
                }
                
                logger.logInfo("FALLBACK: Initialisiere lokale Datenbank");
                return initializeLocalDatabase();
            }
            
            
            String networkMainPath = Config.getNetworkDatabasePath();
            if (networkMainPath == null || networkMainPath.trim().isEmpty()) {
                logger.logError("Netzlaufwerk-Hauptdatenbankpfad ist leer", new Exception("Ungültiger Netzlaufwerk-Pfad"));
                return false;
            }
            
            File networkMainFile = new File(networkMainPath);
            logger.logInfo("Netzlaufwerk Hauptdatenbankpfad: " + networkMainFile.getAbsolutePath());
            
            
            if (networkMainFile.exists()) {
                logger.logInfo("Netzlaufwerk Hauptdatenbank existiert bereits: " + networkMainFile.getAbsolutePath());
                
                
                try {
                    if (!checkMainDatabaseTables(networkMainPath)) {
                        logger.logInfo("Netzlaufwerk Hauptdatenbank ist leer - erstelle Tabellen...");
                        if (!createMainDatabaseTables(networkMainPath)) {
                            logger.logError("Konnte Tabellen in Netzlaufwerk Hauptdatenbank nicht erstellen", new Exception("Tabellen-Erstellung fehlgeschlagen"));
                            return false;
                        }
                    }
                } catch (Exception e) {
                    logger.logError("Netzlaufwerk Hauptdatenbank ist nicht zugänglich", e);
                    return false;
                }
            } else {
                
                
                if (Config.isFirstTimeSetupCompleted()) {
                    
                    logger.logError("Erstinstallation ist abgeschlossen - automatische Erstellung einer neuen Netzlaufwerk-Datenbank ist nicht erlaubt.", new Exception("first.time.setup.completed=true"));
                    return false;
                }
                
                logger.logInfo("Netzlaufwerk Hauptdatenbank existiert nicht - erstelle neue Hauptdatenbank...");
                if (!createNewNetworkMainDatabase(networkMainPath)) {
                    logger.logError("Konnte neue Netzlaufwerk Hauptdatenbank nicht erstellen", new Exception("Hauptdatenbank-Erstellung fehlgeschlagen"));
                    return false;
                }
            }
            
            
            logger.logInfo("Netzlaufwerk-Datenbankinitialisierung erfolgreich abgeschlossen");
            return true;
            
        } catch (Exception e) {
            logger.logError("Fehler bei der Netzlaufwerk-Datenbankinitialisierung", e);
            return false;
        }
    }
    
    /**
     * Creates a new database at DatabasePathManager's current path; its own setup-completion check
     * repeats the caller's guard, so it also refuses when reached after setup from anywhere else.
     */
    private static boolean initializeLocalDatabase() {
        try {
            logger.logInfo("=== INITIALISIERE LOKALE DATENBANK (FALLBACK) ===");
            
            
            
            if (Config.isFirstTimeSetupCompleted()) {
                
                logger.logError("Erstinstallation ist abgeschlossen - automatische Erstellung einer lokalen Datenbank ist nicht erlaubt.", new Exception("first.time.setup.completed=true"));
                return false;
            }
            
            
            String localMainPath = DatabasePathManager.getCurrentDatabasePath();
            if (!createNewMainDatabase(localMainPath)) {
                logger.logError("Konnte lokale Hauptdatenbank nicht erstellen", new Exception("Lokale Hauptdatenbank-Erstellung fehlgeschlagen"));
                return false;
            }
            
            logger.logInfo("Lokale Datenbankinitialisierung erfolgreich abgeschlossen");
            return true;
            
        } catch (Exception e) {
            logger.logError("Fehler bei der lokalen Datenbankinitialisierung", e);
            return false;
        }
    }
    
    
    /**
     * Creates the network database in an order that matters: ensure the directory, generate a
     * password, open one connection as DEFAULT_USER with that password, save the credentials to
     * Config and only then build the tables. The table step reads the password back from Config
     * through the one-argument createMainDatabaseTables, so it must follow saveMainDatabaseConfig.
     * A first H2 connection to a nonexistent file creates the database with the connecting user as
     * administrator.
     */
    private static boolean createNewNetworkMainDatabase(String dbPath) {
        try {
            logger.logInfo("Erstelle neue Netzlaufwerk Hauptdatenbank: " + dbPath);
            
            
            File dbFile = new File(dbPath);
            File dbDir = dbFile.getParentFile();
            if (dbDir != null && !ensureDirectoryExists(dbDir.getAbsolutePath(), "Netzlaufwerk-Verzeichnis")) {
                return false;
            }
            
            
            String plainPassword = generateSecurePasswordWithFallback();
            if (plainPassword == null || plainPassword.trim().isEmpty()) {
                logger.logError("Konnte kein sicheres Passwort generieren", new Exception("Passwort-Generierung fehlgeschlagen"));
                return false;
            }
            logger.logDebug("Sicheres Passwort generiert (Länge: " + plainPassword.length() + ")");
            
            
            String h2Path = dbPath;
            if (h2Path == null || h2Path.trim().isEmpty()) {
                logger.logError("KRITISCH: dbPath ist null oder leer in createNewNetworkMainDatabase - verwende Fallback", new Exception("Ungültiger Datenbankpfad"));
                h2Path = DBPathHelper.getDefaultDatabasePath();
            } else {
                // Strips the six-character .mv.db suffix, so "/mnt/share/Main.mv.db" becomes
                // "/mnt/share/Main"; a trailing separator then gets MainDatabase appended, as in
                // getDefaultDbPath.
                if (h2Path.endsWith(".mv.db")) {
                    h2Path = h2Path.substring(0, h2Path.length() - 6);
                }
                if (h2Path.trim().isEmpty()) {
                    logger.logError("KRITISCH: h2Path ist leer nach .mv.db-Entfernung - verwende Fallback", new Exception("Ungültiger Datenbankpfad"));
                    h2Path = DBPathHelper.getDefaultDatabasePath();
                } else if (h2Path.endsWith("/") || h2Path.endsWith("\\")) {
                    h2Path = h2Path + "MainDatabase";
                    logger.logWarning("Datenbankpfad war nur ein Verzeichnis in createNewNetworkMainDatabase - wurde korrigiert zu: " + h2Path);
                }
            }
            
            // A plain jdbc:h2:<path> URL in MySQL mode, without the encryption or AUTO_SERVER
            // options used for local files.
            String url = "jdbc:h2:" + h2Path + ";MODE=MySQL";
            String user = DEFAULT_USER;
            
            logger.logInfo("Netzlaufwerk Hauptdatenbank URL: " + url);
            logger.logInfo("Netzlaufwerk Hauptdatenbank Benutzer: " + user);
            
            try (Connection conn = DriverManager.getConnection(url, user, plainPassword)) {
                if (conn == null || conn.isClosed()) {
                    logger.logError("Netzlaufwerk Hauptdatenbank-Verbindung fehlgeschlagen", new Exception("Verbindung ist null oder geschlossen"));
                    return false;
                }
                logger.logInfo("Netzlaufwerk Hauptdatenbank-Verbindung erfolgreich");
            }
            
            
            if (!saveMainDatabaseConfig(dbPath, plainPassword)) {
                logger.logError("Konnte Netzlaufwerk Hauptdatenbank-Konfiguration nicht speichern", new Exception("Konfigurationsspeicherung fehlgeschlagen"));
                return false;
            }
            
            
            if (!createMainDatabaseTables(dbPath)) {
                logger.logError("Konnte Tabellen in Netzlaufwerk Hauptdatenbank nicht erstellen", new Exception("Tabellen-Erstellung fehlgeschlagen"));
                return false;
            }
            
            logger.logInfo("Netzlaufwerk Hauptdatenbank erfolgreich erstellt: " + dbPath);
            return true;
            
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen der Netzlaufwerk Hauptdatenbank", e);
            return false;
        }
    }
    
    
    /**
     * Copies the local database file to a network path and switches Config to network mode.
     * Connections are closed first and two seconds allowed before copying; then the four arguments
     * are validated, the file copied with retries, a test connection opened with the given
     * credentials, Config updated and a migration backup taken. Every failure before the Config
     * update returns false with Config unchanged; a missing backup only logs a warning.
     */
    public static boolean migrateToNetworkDatabase(String networkHost, String networkPath, String networkUser, String networkPassword) {
        try {
            logger.logInfo("=== STARTE DATENBANK-MIGRATION AUF NETZLAUFWERK ===");
            
            
            
            try {
                DBManager.disconnect();
                
                // The loop sleeps 20 times 100 ms; an interrupt restores the interrupt flag and
                // ends the wait early but does not abort the migration.
                int maxWaitTime = 2000;
                int checkInterval = 100;
                int waited = 0;
                while (waited < maxWaitTime) {
                    try {
                        Thread.sleep(checkInterval);
                        waited += checkInterval;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        logger.logWarning("Warten auf Verbindungs-Schliessung unterbrochen");
                        break;
                    }
                }
                logger.logInfo("Datenbankverbindungen geschlossen");
            } catch (Exception e) {
                logger.logWarning("Fehler beim Schliessen der Datenbankverbindungen: " + e.getMessage());
            }
            
            
            if (networkHost == null || networkHost.trim().isEmpty()) {
                logger.logError("Netzlaufwerk-Host ist leer", new Exception("Ungültiger Host"));
                return false;
            }
            if (networkPath == null || networkPath.trim().isEmpty()) {
                logger.logError("Netzlaufwerk-Pfad ist leer", new Exception("Ungültiger Pfad"));
                return false;
            }
            if (networkUser == null || networkUser.trim().isEmpty()) {
                logger.logError("Netzlaufwerk-Benutzer ist leer", new Exception("Ungültiger Benutzer"));
                return false;
            }
            if (networkPassword == null || networkPassword.trim().isEmpty()) {
                logger.logError("Netzlaufwerk-Passwort ist leer", new Exception("Ungültiges Passwort"));
                return false;
            }
            
            
            // The configured path is used as the file name as it stands; saveMainDatabaseConfig
            // stores db.path with the .mv.db extension.
            String localMainPath = Config.getDatabasePath();
            
            logger.logInfo("Lokale Hauptdatenbank: " + localMainPath);
            logger.logInfo("Container-Tabellen sind jetzt in MainDatabase integriert");
            
            File localMainFile = new File(localMainPath);
            
            
            if (!localMainFile.exists()) {
                logger.logError("Lokale Hauptdatenbank existiert nicht: " + localMainPath, new FileNotFoundException(localMainPath));
                return false;
            }
            
            
            File networkMainFile = new File(networkPath);
            
            
            File networkMainDir = networkMainFile.getParentFile();
            if (networkMainDir != null && !networkMainDir.exists()) {
                if (!networkMainDir.mkdirs()) {
                    logger.logError("Konnte Netzlaufwerk-Hauptverzeichnis nicht erstellen: " + networkMainDir.getAbsolutePath(), new IOException("Verzeichnis-Erstellung fehlgeschlagen"));
                    return false;
                }
                logger.logInfo("Netzlaufwerk-Hauptverzeichnis erstellt: " + networkMainDir.getAbsolutePath());
            }
            
            
            logger.logInfo("Kopiere Datenbank auf Netzlaufwerk...");
            
            if (!copyDatabaseWithRetry(localMainFile, networkMainFile, "Hauptdatenbank")) {
                return false;
            }
            
            
            logger.logInfo("Teste Netzlaufwerk-Verbindungen...");
            // The copy must open with the supplied credentials before Config is switched, so a bad
            // copy or wrong login leaves the application configured for the local database.
            if (!testNetworkDatabaseConnection(networkPath, networkUser, networkPassword)) {
                logger.logError("Netzlaufwerk-Hauptdatenbank-Verbindungstest fehlgeschlagen", new Exception("Verbindungstest fehlgeschlagen"));
                return false;
            }
            
            
            logger.logInfo("Aktualisiere Konfiguration für Netzlaufwerk-Modus...");
            if (!Config.setNetworkDatabaseConfig(true, networkHost, networkPath, networkUser, networkPassword)) {
                logger.logError("Konnte Konfiguration nicht aktualisieren", new Exception("Konfigurationsaktualisierung fehlgeschlagen"));
                return false;
            }
            
            
            logger.logInfo("Erstelle Backup der lokalen Datenbanken...");
            String backupBasePath = BackupManager.getInstance().getBackupBasePath();
            String backupMainPath;
            
            try {
                
                backupMainPath = BackupManager.getInstance().backupDatabaseForMigration(localMainFile.getAbsolutePath(), "migration");
                if (backupMainPath != null) {
                    logger.logInfo("Hauptdatenbank-Backup erstellt: " + backupMainPath);
                } else {
                    logger.logWarning("Hauptdatenbank-Backup fehlgeschlagen - Migration wird trotzdem fortgesetzt");
                }
                
                logger.logInfo("Backup-Verzeichnis: " + backupBasePath + File.separator + "database");
            } catch (Exception e) {
                logger.logWarning("Backup-Erstellung fehlgeschlagen: " + e.getMessage());
            }
            
            logger.logInfo("=== DATENBANK-MIGRATION ERFOLGREICH ABGESCHLOSSEN ===");
            logger.logInfo("Netzlaufwerk-Host: " + networkHost);
            logger.logInfo("Netzlaufwerk-Hauptdatenbank: " + networkPath);
            logger.logInfo("Lokale Backups: " + backupBasePath + File.separator + "database");
            
            return true;
            
        } catch (Exception e) {
            logger.logError("Fehler bei der Datenbank-Migration", e);
            return false;
        }
    }
    
    
    /**
     * Normalises the path like createNewNetworkMainDatabase, opens a plain H2 connection and runs
     * SELECT 1; true only when a row comes back. Any exception, including a rejected login, is
     * logged and gives false.
     */
    private static boolean testNetworkDatabaseConnection(String dbPath, String user, String password) {
        try {
            String h2Path = dbPath;
            if (h2Path == null || h2Path.trim().isEmpty()) {
                logger.logError("KRITISCH: dbPath ist null oder leer in testNetworkDatabaseConnection - verwende Fallback", new Exception("Ungültiger Datenbankpfad"));
                h2Path = DBPathHelper.getDefaultDatabasePath();
            } else {
                if (h2Path.endsWith(".mv.db")) {
                    h2Path = h2Path.substring(0, h2Path.length() - 6);
                }
                if (h2Path.trim().isEmpty()) {
                    logger.logError("KRITISCH: h2Path ist leer nach .mv.db-Entfernung - verwende Fallback", new Exception("Ungültiger Datenbankpfad"));
                    h2Path = DBPathHelper.getDefaultDatabasePath();
                } else if (h2Path.endsWith("/") || h2Path.endsWith("\\")) {
                    h2Path = h2Path + "MainDatabase";
                    logger.logWarning("Datenbankpfad war nur ein Verzeichnis in testNetworkDatabaseConnection - wurde korrigiert zu: " + h2Path);
                }
            }
            
            String url = "jdbc:h2:" + h2Path + ";MODE=MySQL";
            
            try (Connection conn = DriverManager.getConnection(url, user, password);
                 PreparedStatement stmt = conn.prepareStatement("SELECT 1");
                 ResultSet rs = stmt.executeQuery()) {
                
                if (conn != null && !conn.isClosed() && rs.next()) {
                    logger.logInfo("Netzlaufwerk-Datenbankverbindung erfolgreich: " + dbPath);
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            logger.logError("Netzlaufwerk-Datenbankverbindung fehlgeschlagen: " + dbPath, e);
            return false;
        }
    }
    
    
    /**
     * Switches Config out of network mode first, then restores the local file from a migration
     * backup when one is found, and points db.path at DBPathHelper's default local file. Without a
     * backup directory or backup file the current local file is kept and the method still returns
     * true.
     */
    public static boolean rollbackToLocalDatabase() {
        try {
            logger.logInfo("=== STARTE ROLLBACK ZU LOKALEN DATENBANKEN ===");
            
            
            if (!Config.setNetworkDatabaseConfig(false, "", "", "", "")) {
                logger.logError("Konnte Netzlaufwerk-Modus nicht deaktivieren", new Exception("Konfigurationsdeaktivierung fehlgeschlagen"));
                return false;
            }
            
            
            // The rollback target is always DBPathHelper's default location with .mv.db appended,
            // whatever local path was in use before the migration.
            String localMainPath = DBPathHelper.getDefaultDatabasePath() + ".mv.db";
            File localMainFile = new File(localMainPath);
            
            
            File localMainDir = localMainFile.getParentFile();
            if (localMainDir != null && !localMainDir.exists()) {
                localMainDir.mkdirs();
            }
            
            
            String backupBasePath = BackupManager.getInstance().getBackupBasePath();
            String backupDir = backupBasePath + File.separator + "database";
            File backupDirFile = new File(backupDir);
            if (backupDirFile.exists()) {
                // Only entries whose names start with migration_ are considered, and the last
                // element of the listFiles array is used; inside it the file must be named
                // MainDatabase_backup.mv.db.
                File[] backupDirs = backupDirFile.listFiles((dir, name) -> name.startsWith("migration_"));
                if (backupDirs != null && backupDirs.length > 0) {
                    
                    File latestBackup = backupDirs[backupDirs.length - 1];
                    File backupMainFile = new File(latestBackup, "MainDatabase_backup.mv.db");
                    
                    if (backupMainFile.exists()) {
                        Files.copy(backupMainFile.toPath(), localMainFile.toPath(), 
                                 StandardCopyOption.REPLACE_EXISTING);
                        logger.logInfo("Lokale Datenbank aus Backup wiederhergestellt");
                    }
                }
            }
            
            
            Config.setValue("db.path", localMainPath);
            Config.saveProperties();
            
            logger.logInfo("=== ROLLBACK ZU LOKALEN DATENBANKEN ERFOLGREICH ABGESCHLOSSEN ===");
            return true;
            
        } catch (Exception e) {
            logger.logError("Fehler beim Rollback zu lokalen Datenbanken", e);
            return false;
        }
    }
    
    
    /**
     * Copies with REPLACE_EXISTING and retries up to five attempts only when the
     * FileSystemException message reads like a lock, in German or English wording. Waits grow by
     * one second per retry: 2, 3, 4 and 5 seconds before attempts 2 to 5, 14 seconds in total. Any
     * other error, an interrupt or a fifth lock failure returns false.
     */
    private static boolean copyDatabaseWithRetry(File sourceFile, File targetFile, String databaseName) {
        int maxRetries = 5;
        int retryDelay = 2000;
        int attempt = 1;
        
        while (attempt <= maxRetries) {
            try {
                logger.logInfo("Kopiere " + databaseName + " (Versuch " + attempt + "/" + maxRetries + ")...");
                
                
                Files.copy(sourceFile.toPath(), targetFile.toPath(), 
                          StandardCopyOption.REPLACE_EXISTING);
                
                logger.logInfo(databaseName + " erfolgreich kopiert: " + targetFile.getAbsolutePath());
                return true;
                
            } catch (FileSystemException e) {
                if (e.getMessage().contains("gesperrt") || e.getMessage().contains("locked") || 
                    e.getMessage().contains("Der Prozess kann nicht auf die Datei zugreifen")) {
                    
                    logger.logWarning(databaseName + " ist gesperrt (Versuch " + attempt + "/" + maxRetries + "): " + e.getMessage());
                    
                    if (attempt < maxRetries) {
                        logger.logInfo("Warte " + (retryDelay / 1000) + " Sekunden vor dem nächsten Versuch...");
                        try {
                            long startTime = System.currentTimeMillis();
                            long maxWaitTime = retryDelay + 1000;
                            // The wait is split into sleeps of at most 100 ms until retryDelay
                            // milliseconds have passed since startTime.
                            while (System.currentTimeMillis() - startTime < retryDelay) {
                                long elapsed = System.currentTimeMillis() - startTime;
                                if (elapsed >= maxWaitTime) {
                                    logger.logWarning("Wartezeit überschritt Timeout - breche ab");
                                    break;
                                }
                                long remaining = Math.min(100, retryDelay - elapsed);
                                if (remaining > 0) {
                                    Thread.sleep(remaining);
                                } else {
                                    break;
                                }
                            }
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            logger.logError("Warten unterbrochen", ie);
                            return false;
                        }
                        retryDelay += 1000;
                        attempt++;
                    } else {
                        logger.logError("Konnte " + databaseName + " nach " + maxRetries + " Versuchen nicht kopieren - Datei ist gesperrt", e);
                        return false;
                    }
                } else {
                    logger.logError("Fehler beim Kopieren der " + databaseName, e);
                    return false;
                }
            } catch (Exception e) {
                logger.logError("Unerwarteter Fehler beim Kopieren der " + databaseName, e);
                return false;
            }
        }
        
        return false;
    }
    
    
    private static boolean tryUnlockDatabaseFile(String filePath) {
        try {
            logger.logInfo("Versuche Datenbankdatei freizugeben: " + filePath);
            
            
            try (RandomAccessFile file = new RandomAccessFile(filePath, "rw")) {
                
                file.getChannel().force(true);
                
                
            }
            
            
            
            
            int maxWaitTime = 1000;
            int checkInterval = 100;
            int waited = 0;
            File file = new File(filePath);
            while (waited < maxWaitTime) {
                try {
                    Thread.sleep(checkInterval);
                    waited += checkInterval;
                    
                    
                    if (file.exists() && file.canRead() && file.canWrite()) {
                        
                        logger.logInfo("Datenbankdatei erfolgreich freigegeben: " + filePath);
                        return true;
                    }
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    logger.logWarning("Warten auf Datei-Freigabe unterbrochen");
                    break;
                }
            }
            
            
            if (file.exists() && file.canRead() && file.canWrite()) {
                logger.logInfo("Datenbankdatei erfolgreich freigegeben: " + filePath);
                return true;
            }
            
            return false;
            
        } catch (Exception e) {
            logger.logWarning("Konnte Datenbankdatei nicht freigeben: " + e.getMessage());
            return false;
        }
    }
    
    
    private static boolean createSafeDatabaseCopy(File sourceFile, File targetFile, String databaseName) {
        try {
            logger.logInfo("Erstelle sichere Kopie der " + databaseName + "...");
            
            
            if (copyDatabaseWithRetry(sourceFile, targetFile, databaseName)) {
                return true;
            }
            
            
            logger.logInfo("Normale Kopie fehlgeschlagen - versuche alternative Methoden...");
            
            
            if (tryUnlockDatabaseFile(sourceFile.getAbsolutePath())) {
                logger.logInfo("Datei freigegeben - versuche erneut zu kopieren...");
                if (copyDatabaseWithRetry(sourceFile, targetFile, databaseName)) {
                    return true;
                }
            }
            
            
            logger.logInfo("Kopiere über Zwischendatei...");
            File tempFile = new File(targetFile.getParentFile(), "temp_" + targetFile.getName());
            
            try {
                Files.copy(sourceFile.toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.logInfo(databaseName + " erfolgreich über Zwischendatei kopiert");
                return true;
            } catch (Exception e) {
                
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                throw e;
            }
            
        } catch (Exception e) {
            logger.logError("Alle Kopiermethoden für " + databaseName + " fehlgeschlagen", e);
            return false;
        }
    }
    
    
    /**
     * Self-test of the password utilities only: PasswordEncryption.testEncryption must pass and a
     * requested 12-character password must come back with exactly 12 characters. No database is
     * touched.
     */
    public static boolean testInitialization() {
        try {
            logger.logInfo("Starte Datenbankinitialisierungstest...");
            
            
            if (!PasswordEncryption.testEncryption()) {
                Exception ex = new Exception("Verschlüsselungstest fehlgeschlagen");
                logger.logError("Verschlüsselungstest fehlgeschlagen", ex);
                return false;
            }
            
            
            String testPassword = PasswordEncryption.generateSecurePassword(12);
            if (testPassword == null || testPassword.length() != 12) {
                Exception ex = new Exception("Passwort-Generierungstest fehlgeschlagen");
                logger.logError("Passwort-Generierungstest fehlgeschlagen", ex);
                return false;
            }
            
            logger.logInfo("Datenbankinitialisierungstest erfolgreich");
            return true;
            
        } catch (Exception e) {
            logger.logError("Datenbankinitialisierungstest fehlgeschlagen", e);
            return false;
        }
    }
    
    
    private static Map<String, Map<String, String>> getMainDatabaseColumnDefinitions() {
        return DatabaseColumnDefinitions.getMainDatabaseColumnDefinitions();
    }
    
    
    /**
     * Compares every column defined in DatabaseColumnDefinitions with the TABLE.COLUMN snapshot
     * and adds each missing one with ALTER TABLE ... ADD COLUMN, its definition mapped by the
     * dialect. Definitions containing PRIMARY KEY or AUTO_INCREMENT are skipped, so such columns
     * only ever come from CREATE TABLE. A failed add is logged unless the message says the column
     * already exists, and processing continues with the next column.
     */
    private static void ensureAllColumnsExistCached(Connection conn, Set<String> existingColumns) {
        try {
            List<String> addedColumns = new ArrayList<>();
            Map<String, Map<String, String>> columnDefinitions = getMainDatabaseColumnDefinitions();
            
            
            for (Map.Entry<String, Map<String, String>> tableEntry : columnDefinitions.entrySet()) {
                String tableName = tableEntry.getKey();
                Map<String, String> columns = tableEntry.getValue();
                
                
                
                
                
                
                for (Map.Entry<String, String> columnEntry : columns.entrySet()) {
                    String columnName = columnEntry.getKey();
                    String columnDefinition = columnEntry.getValue();
                    
                    
                    if (columnDefinition.contains("PRIMARY KEY") || 
                        columnDefinition.contains("AUTO_INCREMENT")) {
                        continue;
                    }
                    
                    
                    String key = tableName.toUpperCase() + "." + columnName.toUpperCase();
                    if (!existingColumns.contains(key)) {
                        
                        try {
                            String mappedDef = DatabaseDialects.current().mapColumnType(columnDefinition);
                            String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + mappedDef;
                            try (Statement stmt = conn.createStatement()) {
                                executeDdl(stmt, sql);
                                addedColumns.add(tableName + "." + columnName);
                                logger.logInfo("Spalte " + tableName + "." + columnName + " hinzugefügt");
                                
                                
                                // Keeping the caller's set current means a later pass with the
                                // same set does not try this column again.
                                existingColumns.add(key);
                            }
                        } catch (SQLException e) {
                            
                            
                            // Messages about an existing column stay quiet, covering a column that
                            // appeared after the snapshot was taken.
                            if (!e.getMessage().contains("already exists") && 
                                !e.getMessage().contains("Duplicate")) {
                                logger.logWarning("Konnte Spalte " + tableName + "." + columnName + " nicht hinzufügen: " + e.getMessage());
                            }
                        }
                    }
                }
            }
            
            if (!addedColumns.isEmpty()) {
                logger.logInfo("Fehlende Spalten hinzugefügt: " + addedColumns.size() + " Spalten (" + 
                             String.join(", ", addedColumns) + ")");
            }
            
        } catch (Exception e) {
            logger.logError("Fehler beim Prüfen/Hinzufügen fehlender Spalten", e);
        }
    }
    
    
    /**
     * Public maintenance entry that adds every missing defined column, not only DeleteStatus, then
     * builds the DeleteStatus, customer search and archive indexes, all in one DBManager
     * transaction. Errors are logged, not thrown.
     */
    public static void ensureDeleteStatusColumns() {
        try {
            DBManager.inTransaction(conn -> {
                ensureAllColumnsExistCached(conn, getAllColumnsFromDb(conn));
                ensureDeleteStatusIndex(conn);
                return null;
            });
            
        } catch (Exception e) {
            logger.logError("Fehler beim Hinzufügen der DeleteStatus-Spalten", e);
        }
    }
    
    
    /**
     * Creates a DeleteStatus index on each listed table, named from the table name without its
     * prefix: Tabelle_Produktionsposition gives IDX_PRODUKTIONSPOSITION_DELETESTATUS. Each index
     * is attempted separately so one failure does not stop the rest, and messages about existing
     * indexes are silenced. The customer search and archive helpers run afterwards even if the
     * statement could not be created.
     */
    private static void ensureDeleteStatusIndex(Connection conn) {
        String[] tabellen = {
            "Tabelle_Kunde",
            "Tabelle_Auftrag", 
            "Tabelle_Hauptauftrag",
            "Tabelle_Produktion",
            "Tabelle_Los",
            "Tabelle_Einsatz",
            "Tabelle_Herkunft",
            "Tabelle_Auftragsposition",
            "Tabelle_Produktionsposition"
        };
        
        
        try (Statement stmt = conn.createStatement()) {
            for (String tabelle : tabellen) {
                String indexName = "IDX_" + tabelle.replace("Tabelle_", "").toUpperCase() + "_DELETESTATUS";
                try {
                    executeDdl(stmt,
                        "CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tabelle + "(DeleteStatus)");
                } catch (SQLException e) {
                    
                    if (!e.getMessage().contains("already exists") && 
                        !e.getMessage().contains("Duplicate")) {
                        logger.logWarning("Konnte Index für " + tabelle + ".DeleteStatus nicht erstellen: " + e.getMessage());
                    }
                }
            }
        } catch (SQLException e) {
            logger.logWarning("Fehler beim Erstellen der DeleteStatus-Indizes: " + e.getMessage());
        }
        
        
        ensureKundeSearchIndexes(conn);

        ensureArchivPerformanceIndexes(conn);
    }

    /**
     * Composite DeleteStatus, ArchiviertAm indexes on the three top-level tables plus
     * single-column AbgeschlossenAm indexes, each created through addIndexIfMissing, which checks
     * for the name first.
     */
    private static void ensureArchivPerformanceIndexes(Connection conn) {
        addIndexIfMissing(conn, "Tabelle_Hauptauftrag", "IDX_HAUPTAUFTRAG_DELETESTATUS_ARCHIVIERT",
            "DeleteStatus, ArchiviertAm");
        addIndexIfMissing(conn, "Tabelle_Auftrag", "IDX_AUFTRAG_DELETESTATUS_ARCHIVIERT",
            "DeleteStatus, ArchiviertAm");
        addIndexIfMissing(conn, "Tabelle_Produktion", "IDX_PRODUKTION_DELETESTATUS_ARCHIVIERT",
            "DeleteStatus, ArchiviertAm");
        addIndexIfMissing(conn, "Tabelle_Hauptauftrag", "IDX_HAUPTAUFTRAG_ABGESCHLOSSENAM", "AbgeschlossenAm");
        addIndexIfMissing(conn, "Tabelle_Auftrag", "IDX_AUFTRAG_ABGESCHLOSSENAM", "AbgeschlossenAm");
    }

    /**
     * Adds lookup indexes for the joins between the order, production, lot and position tables,
     * then the unique and foreign key constraints that CREATE TABLE did not declare inline. Every
     * step goes through an if-missing helper, so a rerun on a complete schema mostly queries
     * INFORMATION_SCHEMA.
     */
    private static void ensureCorePerformanceIndexesAndConstraints(Connection conn) {
        addIndexIfMissing(conn, "Tabelle_Auftrag", "IDX_AUFTRAG_HAUPTAUFTRAG", "Hauptauftrag_ID");
        addIndexIfMissing(conn, "Tabelle_Auftrag", "IDX_AUFTRAG_HAUPTAUFTRAG_AUFTRAG", "Hauptauftrag_ID, Auftrag_ID");
        addIndexIfMissing(conn, "Tabelle_Auftrag", "IDX_AUFTRAG_KND", "Knd_ID");
        addIndexIfMissing(conn, "Tabelle_Produktion", "IDX_PRODUKTION_AUFTRAG", "Auftrag_ID");
        addIndexIfMissing(conn, "Tabelle_Produktion", "IDX_PRODUKTION_AUFTRAG_PROD", "Auftrag_ID, Prod_ID");
        addIndexIfMissing(conn, "Tabelle_Produktion", "IDX_PRODUKTION_DATUM", "Produktionsdatum");
        addIndexIfMissing(conn, "Tabelle_Los", "IDX_LOS_PROD", "Prod_ID");
        addIndexIfMissing(conn, "Tabelle_Einsatz", "IDX_EINSATZ_PROD", "Prod_ID");
        addIndexIfMissing(conn, "Tabelle_Einsatz", "IDX_EINSATZ_HERKUNFT", "Herkunft_ID");
        addIndexIfMissing(conn, "Tabelle_Einsatz", "IDX_EINSATZ_PROD_HERKUNFT", "Prod_ID, Herkunft_ID");
        addIndexIfMissing(conn, "Tabelle_Produktionsposition", "IDX_PRODPOS_PROD_STATUS", "Prod_ID, Status");
        addIndexIfMissing(conn, "Tabelle_Auftragsposition", "IDX_AUFTRAGSPOS_AUFTRAG", "Auftrag_ID");
        addIndexIfMissing(conn, "Tabelle_Produktionsfreigabe_Historie", "IDX_FREIGABE_HIST_PROD_DATUM", "Prod_ID, Datum");
        addIndexIfMissing(conn, "Tabelle_Los_Status_Historie", "IDX_LOS_HIST_PROD_DATUM", "Prod_ID, Datum");

        // The UNIQUE constraints on Prod_ID allow at most one Produktionsfreigabe row and, further
        // down, one Los row per production.
        addConstraintIfMissing(conn, "Tabelle_Produktionsfreigabe", "UQ_PRODUKTIONSFREIGABE_PROD",
            "ALTER TABLE Tabelle_Produktionsfreigabe ADD CONSTRAINT UQ_PRODUKTIONSFREIGABE_PROD UNIQUE (Prod_ID)");
        addConstraintIfMissing(conn, "Tabelle_Auftrag", "FK_AUFTRAG_HAUPTAUFTRAG",
            "ALTER TABLE Tabelle_Auftrag ADD CONSTRAINT FK_AUFTRAG_HAUPTAUFTRAG FOREIGN KEY (Hauptauftrag_ID) REFERENCES Tabelle_Hauptauftrag(Hauptauftrag_ID)");
        addConstraintIfMissing(conn, "Tabelle_Auftrag", "FK_AUFTRAG_KUNDE",
            "ALTER TABLE Tabelle_Auftrag ADD CONSTRAINT FK_AUFTRAG_KUNDE FOREIGN KEY (Knd_ID) REFERENCES Tabelle_Kunde(CustomerID)");
        addConstraintIfMissing(conn, "Tabelle_Produktion", "FK_PRODUKTION_AUFTRAG",
            "ALTER TABLE Tabelle_Produktion ADD CONSTRAINT FK_PRODUKTION_AUFTRAG FOREIGN KEY (Auftrag_ID) REFERENCES Tabelle_Auftrag(Auftrag_ID)");
        addConstraintIfMissing(conn, "Tabelle_Einsatz", "FK_EINSATZ_HERKUNFT",
            "ALTER TABLE Tabelle_Einsatz ADD CONSTRAINT FK_EINSATZ_HERKUNFT FOREIGN KEY (Herkunft_ID) REFERENCES Tabelle_Herkunft(Herkunft_ID)");
        addConstraintIfMissing(conn, "Tabelle_Einsatz", "FK_EINSATZ_PRODUKTION",
            "ALTER TABLE Tabelle_Einsatz ADD CONSTRAINT FK_EINSATZ_PRODUKTION FOREIGN KEY (Prod_ID) REFERENCES Tabelle_Produktion(Prod_ID)");
        addConstraintIfMissing(conn, "Tabelle_Los", "UQ_LOS_PROD",
            "ALTER TABLE Tabelle_Los ADD CONSTRAINT UQ_LOS_PROD UNIQUE (Prod_ID)");
    }

    /**
     * Adds one constraint from ready-made DDL. In standard mode it returns when a constraint of
     * that name exists or, for a foreign key, when the column already belongs to any foreign key,
     * so an equivalent key under another name is not duplicated. Before a foreign key, the column
     * gets an IDX_FK_<name> index if none covers it; in migration mode the index and constraint
     * are attempted unchecked. Duplicate errors are silent, other failures log a warning plus both
     * column types.
     */
    private static void addConstraintIfMissing(Connection conn, String tableName, String constraintName, String ddl) {
        // Example: for "... FOREIGN KEY (Knd_ID) REFERENCES Tabelle_Kunde(CustomerID)" fkColumn is
        // Knd_ID; for a UNIQUE constraint it is null, so only the name check applies.
        final String fkColumn = extractForeignKeyColumn(ddl);
        if (!isMigrationFreshSchemaBuild()) {
            if (constraintExists(conn, tableName, constraintName)) {
                return;
            }
            if (fkColumn != null && foreignKeyOnColumnExists(conn, tableName, fkColumn)) {
                logger.logDebug("FK-Spalte " + tableName + "." + fkColumn
                    + " bereits referenziert — überspringe " + constraintName);
                return;
            }
        }
        if (fkColumn != null && !isMigrationFreshSchemaBuild() && !columnHasIndex(conn, tableName, fkColumn)) {
            addIndexIfMissing(conn, tableName, "IDX_FK_" + constraintName, fkColumn);
        } else if (fkColumn != null && isMigrationFreshSchemaBuild()) {
            addIndexIfMissing(conn, tableName, "IDX_FK_" + constraintName, fkColumn);
        }
        try (Statement stmt = conn.createStatement()) {
            executeDdl(stmt, ddl);
        } catch (SQLException e) {
            if (isDuplicateConstraintError(e)) {
                logger.logDebug("Constraint bereits vorhanden (" + constraintName + "): " + e.getMessage());
                return;
            }
            logger.logWarning("Constraint konnte nicht hinzugefuegt werden (" + constraintName + "): " + e.getMessage());
            logForeignKeyTypeMismatchHint(conn, ddl);
        }
    }

    /**
     * Creates a plain index unless one of that name exists on the table, skipping the check in
     * migration mode. The DDL has no IF NOT EXISTS, so a duplicate surfaces as an SQLException
     * that isDuplicateConstraintError recognises and ignores. columnSpec may list several
     * comma-separated columns.
     */
    private static void addIndexIfMissing(Connection conn, String tableName, String indexName, String columnSpec) {
        if (!isMigrationFreshSchemaBuild() && indexExists(conn, tableName, indexName)) {
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            executeDdl(stmt, "CREATE INDEX " + indexName + " ON " + tableName + "(" + columnSpec + ")");
        } catch (SQLException e) {
            if (isDuplicateConstraintError(e)) {
                return;
            }
            logger.logWarning("Index " + indexName + " auf " + tableName + " konnte nicht erstellt werden: " + e.getMessage());
        }
    }

    /**
     * Looks up the index name in INFORMATION_SCHEMA.STATISTICS, ignoring case; a failed query
     * returns false, so the caller attempts the creation and relies on the duplicate check.
     */
    private static boolean indexExists(Connection conn, String tableName, String indexName) {
        String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.STATISTICS WHERE "
            + DatabaseDialects.current().getInformationSchemaCondition()
            + " AND UPPER(TABLE_NAME) = UPPER(?) AND UPPER(INDEX_NAME) = UPPER(?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, tableName);
            ps.setString(2, indexName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            logger.logDebug("Index-Prüfung fehlgeschlagen (" + indexName + "): " + e.getMessage());
            return false;
        }
    }

    /**
     * True when any index listed in STATISTICS includes the column, at any position within a
     * composite index; a failed query returns false, which only leads to one more index attempt.
     */
    private static boolean columnHasIndex(Connection conn, String tableName, String columnName) {
        String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.STATISTICS WHERE "
            + DatabaseDialects.current().getInformationSchemaCondition()
            + " AND UPPER(TABLE_NAME) = UPPER(?) AND UPPER(COLUMN_NAME) = UPPER(?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, tableName);
            ps.setString(2, columnName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            logger.logDebug("Index-Spalten-Prüfung fehlgeschlagen (" + tableName + "." + columnName + "): " + e.getMessage());
            return false;
        }
    }

    /**
     * Diagnostic after a failed constraint: parses child table, key column and referenced table
     * and column from the DDL and logs both column types side by side. DDL without FOREIGN KEY,
     * REFERENCES or ALTER TABLE produces no output.
     */
    private static void logForeignKeyTypeMismatchHint(Connection conn, String ddl) {
        final String fkColumn = extractForeignKeyColumn(ddl);
        final String[] reference = extractForeignKeyReference(ddl);
        if (fkColumn == null || reference == null) {
            return;
        }
        final String childTable = extractAlterTableName(ddl);
        if (childTable == null) {
            return;
        }
        final String childType = queryColumnType(conn, childTable, fkColumn);
        final String parentType = queryColumnType(conn, reference[0], reference[1]);
        logger.logWarning("FK-Diagnose " + childTable + "." + fkColumn + " (" + childType + ") -> "
            + reference[0] + "." + reference[1] + " (" + parentType + ")");
    }

    /**
     * Returns the table name after ALTER TABLE, stopping at whitespace or a parenthesis: "ALTER
     * TABLE Tabelle_Los ADD ..." gives Tabelle_Los.
     */
    private static String extractAlterTableName(String ddl) {
        if (ddl == null) {
            return null;
        }
        final Matcher m = Pattern.compile("(?i)ALTER\\s+TABLE\\s+([^\\s(]+)").matcher(ddl);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * Returns {table, column} from REFERENCES table(column): "REFERENCES
     * Tabelle_Kunde(CustomerID)" gives {"Tabelle_Kunde", "CustomerID"}; a composite column list
     * stays a single string.
     */
    private static String[] extractForeignKeyReference(String ddl) {
        if (ddl == null) {
            return null;
        }
        final Matcher m = Pattern.compile("(?i)REFERENCES\\s+([^\\s(]+)\\s*\\(\\s*([^)]+)\\s*\\)").matcher(ddl);
        return m.find() ? new String[]{m.group(1).trim(), m.group(2).trim()} : null;
    }

    /**
     * Looks up the constraint by table and name in TABLE_CONSTRAINTS ignoring case; a failed query
     * counts as absent.
     */
    private static boolean constraintExists(Connection conn, String tableName, String constraintName) {
        final String checkSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE "
            + DatabaseDialects.current().getInformationSchemaCondition()
            + " AND UPPER(TABLE_NAME) = UPPER(?) AND UPPER(CONSTRAINT_NAME) = UPPER(?)";
        try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
            checkStmt.setString(1, tableName);
            checkStmt.setString(2, constraintName);
            try (ResultSet rs = checkStmt.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            logger.logDebug("Constraint-Prüfung fehlgeschlagen: " + e.getMessage());
            return false;
        }
    }

    /**
     * Detects any foreign key on the column through KEY_COLUMN_USAGE rows that name a referenced
     * table, whatever the constraint is called; a failed query returns false and the constraint is
     * then attempted.
     */
    private static boolean foreignKeyOnColumnExists(Connection conn, String tableName, String columnName) {
        final String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE WHERE "
            + DatabaseDialects.current().getInformationSchemaCondition()
            + " AND UPPER(TABLE_NAME) = UPPER(?) AND UPPER(COLUMN_NAME) = UPPER(?)"
            + " AND REFERENCED_TABLE_NAME IS NOT NULL";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, tableName);
            ps.setString(2, columnName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Returns the text inside the FOREIGN KEY parentheses, trimmed; null when the DDL declares no
     * foreign key, as for UNIQUE constraints.
     */
    private static String extractForeignKeyColumn(String ddl) {
        if (ddl == null) {
            return null;
        }
        final Matcher m = Pattern.compile("(?i)FOREIGN\\s+KEY\\s*\\(\\s*([^)]+)\\s*\\)").matcher(ddl);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * Treats an SQLException as an already-exists case when its lower-cased message contains
     * "duplicate", "already exists" or "errno: 121"; a null message never counts.
     */
    private static boolean isDuplicateConstraintError(SQLException e) {
        String msg = e.getMessage();
        if (msg == null) {
            return false;
        }
        String lower = msg.toLowerCase();
        return lower.contains("duplicate")
            || lower.contains("already exists")
            || lower.contains("errno: 121");
    }

    /**
     * Creates single-column indexes on Tabelle_Kunde for the search columns; indexColumns[i] pairs
     * with indexNames[i], so both arrays must keep the same length and order. Organisationsname is
     * indexed under IDX_KUNDE_FIRMENNAME.
     */
    private static void ensureKundeSearchIndexes(Connection conn) {
        String[] indexColumns = {
            "Name", "Vorname", "Organisationsname", "Ort", "Status", "CustomerID"
        };
        String[] indexNames = {
            "IDX_KUNDE_NAME", "IDX_KUNDE_VORNAME", "IDX_KUNDE_FIRMENNAME",
            "IDX_KUNDE_ORT", "IDX_KUNDE_STATUS", "IDX_KUNDE_CUSTOMERID"
        };
        try (Statement stmt = conn.createStatement()) {
            for (int i = 0; i < indexColumns.length; i++) {
                try {
                    executeDdl(stmt, "CREATE INDEX IF NOT EXISTS " + indexNames[i]
                        + " ON Tabelle_Kunde(" + indexColumns[i] + ")");
                } catch (SQLException e) {
                    if (!e.getMessage().contains("already exists") && !e.getMessage().contains("Duplicate")) {
                        logger.logWarning("Konnte Index " + indexNames[i] + " für Tabelle_Kunde nicht erstellen: " + e.getMessage());
                    }
                }
            }
        } catch (SQLException e) {
            logger.logWarning("Fehler beim Erstellen der Kunden-Indizes: " + e.getMessage());
        }
    }
    
    
    // Only drops the legacy status trigger; no trigger is created anymore.
    private static void createHauptauftragStatusTrigger(Connection conn) {
        try {
            
            try (Statement stmt = conn.createStatement()) {
                // A failing DROP is swallowed so the rest of the schema pipeline continues; IF
                // EXISTS makes repeated runs no-ops.
                executeDdl(stmt, "DROP TRIGGER IF EXISTS TRG_UPDATE_HAUPTAUFTRAG_STATUS");
            } catch (SQLException e) {
                
            }
            
            
            
        } catch (Exception e) {
            logger.logWarning("Fehler beim Erstellen des Hauptauftrag-Status-Triggers: " + e.getMessage());
            
        }
    }
    
    
    /**
     * Drops Tabelle_Eigenbetrieb when INFORMATION_SCHEMA lists it in any letter case; failures are
     * logged as warnings and never propagate.
     */
    private static void removeEigenbetriebTableIfExists(Connection conn) {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER('Tabelle_Eigenbetrieb')")) {
            
            if (rs.next() && rs.getInt(1) > 0) {
                logger.logInfo("Entferne alte Tabelle_Eigenbetrieb...");
                executeDdl(stmt, "DROP TABLE IF EXISTS Tabelle_Eigenbetrieb");
                logger.logInfo("Tabelle_Eigenbetrieb erfolgreich entfernt");
            }
        } catch (Exception e) {
            logger.logWarning("Fehler beim Entfernen der Tabelle_Eigenbetrieb: " + e.getMessage());
        }
    }
    
    
    
    
    /**
     * Standalone variant in its own DBManager transaction; it returns true even when the inner
     * step only logged a warning, and false only when the transaction itself throws.
     */
    public static boolean removeEigenbetriebTableIfExists() {
        try {
            return DBManager.inTransaction(conn -> { removeEigenbetriebTableIfExists(conn); return true; });
        } catch (Exception e) {
            logger.logWarning("Fehler beim Entfernen der Tabelle_Eigenbetrieb: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Creates these tables in foreign key order: Verpackungseinheit before Gebinde, and Rohstoff,
     * Verarbeitung, Filtration and Gebinde before the two link tables. Rohstoff, Verarbeitung and
     * Filtration each allow a Bezeichnung once; the link tables use composite primary keys, so
     * each pair appears at most once.
     */
    private static void createStammdatenTables(Statement stmt, Set<String> existingTables, List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Rohstoff", existingTables, createdTables, "UNIQUE (Bezeichnung)");
        createTableFromDefinitions(stmt, "Tabelle_Verarbeitung", existingTables, createdTables, "UNIQUE (Bezeichnung)");
        createTableFromDefinitions(stmt, "Tabelle_Filtration", existingTables, createdTables, "UNIQUE (Bezeichnung)");
        createTableFromDefinitions(stmt, "Tabelle_Verpackungseinheit", existingTables, createdTables, null);
        createTableFromDefinitions(stmt, "Tabelle_Gebinde", existingTables, createdTables,
            "FOREIGN KEY (Verpackungseinheit_ID) REFERENCES Tabelle_Verpackungseinheit(Verpackungseinheit_ID)");
        createTableFromDefinitions(stmt, "Tabelle_ErpTransferMengenStaffel", existingTables, createdTables, null);
        createTableFromDefinitions(stmt, "Tabelle_ErpTransferZusatzartikel", existingTables, createdTables, null);
        createTableFromDefinitions(stmt, "Tabelle_ErpTransferMwstCode", existingTables, createdTables, null);
        createTableFromDefinitions(stmt, "Tabelle_ErpTransferEinstellung", existingTables, createdTables, null);
        createTableFromDefinitions(stmt, "_GebindeFreigabe", existingTables, createdTables,
            "PRIMARY KEY (Verarbeitung_ID, Gebinde_ID), FOREIGN KEY (Verarbeitung_ID) REFERENCES Tabelle_Verarbeitung(Verarbeitung_ID), FOREIGN KEY (Gebinde_ID) REFERENCES Tabelle_Gebinde(Gebinde_ID)");
        createTableFromDefinitions(stmt, "_FiltrationFreigabe", existingTables, createdTables,
            "PRIMARY KEY (Rohstoff_ID, Filtration_ID), FOREIGN KEY (Rohstoff_ID) REFERENCES Tabelle_Rohstoff(Rohstoff_ID), FOREIGN KEY (Filtration_ID) REFERENCES Tabelle_Filtration(Filtration_ID)");
    }
    
    
    /**
     * Kategorie is created first because the mapping tables reference it, including through its
     * Konto column, which the UNIQUE constraint on Konto makes a valid reference target.
     * Rapport_Mapping allows each combination of its four keys once and Sorte_Mapping each
     * Freitext once; the report layout tables and their default rows follow.
     */
    private static void createKategorieSchemaTables(Statement stmt, Set<String> existingTables,
            List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Kategorie", existingTables, createdTables,
            "CONSTRAINT UQ_KATEGORIE_KONTO UNIQUE (Konto)");
        createTableFromDefinitions(stmt, "Tabelle_Rapport_Mapping", existingTables, createdTables,
            "CONSTRAINT FK_RM_VERARB FOREIGN KEY (Verarbeitung_Kat_ID) REFERENCES Tabelle_Kategorie(Kategorie_ID), " +
            "CONSTRAINT FK_RM_ARTKAT FOREIGN KEY (Art_Kat_ID) REFERENCES Tabelle_Kategorie(Kategorie_ID), " +
            "CONSTRAINT FK_RM_GEBINDE FOREIGN KEY (Gebinde_Konto) REFERENCES Tabelle_Kategorie(Konto), " +
            "CONSTRAINT FK_RM_RAPPORT FOREIGN KEY (Rapport_Konto) REFERENCES Tabelle_Kategorie(Konto), " +
            "CONSTRAINT UQ_RM_VAGAR UNIQUE (Verarbeitung_Kat_ID, Art_Kat_ID, Gebinde_Konto, Rapport_Konto)");
        createTableFromDefinitions(stmt, "Tabelle_Sorte_Mapping", existingTables, createdTables,
            "CONSTRAINT UQ_SORTE_FREITEXT UNIQUE (Freitext), " +
            "CONSTRAINT FK_SM_KATEGORIE FOREIGN KEY (Kategorie_ID) REFERENCES Tabelle_Kategorie(Kategorie_ID)");
        createRapportMengenLayoutTables(stmt, existingTables, createdTables);
    }

    /**
     * Zeile and Match rows are deleted with their layout, and each layout needs distinct
     * Sortierung values, which the seed meets by stepping in tens. Seeding uses the statement's
     * connection once all three tables exist.
     */
    private static void createRapportMengenLayoutTables(Statement stmt, Set<String> existingTables,
            List<String> createdTables) throws Exception {
        createTableFromDefinitions(stmt, "Tabelle_Rapport_Mengen_Layout", existingTables, createdTables, null);
        createTableFromDefinitions(stmt, "Tabelle_Rapport_Mengen_Zeile", existingTables, createdTables,
            "CONSTRAINT FK_RMZ_LAYOUT FOREIGN KEY (Layout_ID) REFERENCES Tabelle_Rapport_Mengen_Layout(Layout_ID) ON DELETE CASCADE, CONSTRAINT UQ_RMZ_LAYOUT_SORT UNIQUE (Layout_ID, Sortierung)");
        createTableFromDefinitions(stmt, "Tabelle_Rapport_Mengen_Match", existingTables, createdTables,
            "CONSTRAINT FK_RMM_LAYOUT FOREIGN KEY (Layout_ID) REFERENCES Tabelle_Rapport_Mengen_Layout(Layout_ID) ON DELETE CASCADE");
        seedRapportMengenLayoutDefaults(stmt.getConnection());
    }

    // Seeds the default quantity report layout only when no layout exists yet.
    private static void seedRapportMengenLayoutDefaults(Connection conn) throws SQLException {
        // Migration targets receive no default layout.
        if (isMigrationFreshSchemaBuild()) {
            return;
        }
        
        // Any existing layout row suppresses seeding, so defaults are only ever written into an
        // empty layout table.
        try (Statement check = conn.createStatement()) {
            try (ResultSet rs = check.executeQuery("SELECT COUNT(*) AS c FROM Tabelle_Rapport_Mengen_Layout")) {
                if (rs.next() && rs.getInt("c") > 0) {
                    return;
                }
            }
        }
        
        // Aggregation keys shared by the row and match inserts below: each DATEN row shows one
        // key, each SUMME_KEYS row a comma-separated list. summeGesamt holds all eleven keys,
        // summePasteur the four 1.2 keys.
        final String k1 = "1.1_Süssmost_gepresst";
        final String k2k = "1.2_Kleinflaschen";
        final String k2b = "1.2_25L_Ballon";
        final String k2bib = "1.2_Bag-in-Box";
        final String k2u = "1.2_Übrige_Gebinde";
        final String k3 = "1.3_Apfelwein";
        final String k4 = "1.4_Apfelschaumwein";
        final String k5 = "1.5_Mischsäfte";
        final String k6s = "1.6_Schorle";
        final String k6a = "1.6_Andere_Fruchtsäfte";
        final String k157 = "1.57_Traubensaft";
        final String summePasteur = k2k + "," + k2b + "," + k2bib + "," + k2u;
        final String summeGesamt = k2k + "," + k2b + "," + k2bib + "," + k2u + "," + k1 + "," + k3 + "," + k4 + "," + k5 + "," + k6s + "," + k6a + "," + k157;
        
        int layoutId;
        // RETURN_GENERATED_KEYS yields the new layout's ID, which every Zeile and Match row below
        // references.
        try (PreparedStatement ins = conn.prepareStatement(
                "INSERT INTO Tabelle_Rapport_Mengen_Layout (Name, Gueltig_ab_Jahr) VALUES (?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ins.setString(1, "Standard Obstverarbeitung");
            ins.setInt(2, 2000);
            ins.executeUpdate();
            try (ResultSet keys = ins.getGeneratedKeys()) {
                keys.next();
                layoutId = keys.getInt(1);
            }
        }
        
        String insZ = "INSERT INTO Tabelle_Rapport_Mengen_Zeile "
                + "(Layout_ID, Sortierung, Anzeige_Nr, Anzeige_Text, Zeilen_Typ, Aggregations_Schluessel, Summe_Schluessel_Liste) "
                + "VALUES (?,?,?,?,?,?,?)";
        try (PreparedStatement ps = conn.prepareStatement(insZ)) {
            // Sortierung runs 10, 20, ..., 120 over the twelve rows inserted below.
            int s = 10;
            addZeile(ps, layoutId, s, "1.1", "Süssmost selber gepresst", "SUMME_KEYS", null, summeGesamt);
            s += 10;
            addZeile(ps, layoutId, s, "1.2", "Süssmost pasteurisiert – Kleinflaschen (PET+Glas) bis 3 Liter",
                    "DATEN", k2k, null);
            s += 10;
            addZeile(ps, layoutId, s, "1.2", "Süssmost pasteurisiert – 25-Liter Ballon", "DATEN", k2b, null);
            s += 10;
            addZeile(ps, layoutId, s, "1.2", "Süssmost pasteurisiert – Bag-in-Box", "DATEN", k2bib, null);
            s += 10;
            addZeile(ps, layoutId, s, "1.2", "Süssmost pasteurisiert – Übrige Gebinde", "DATEN", k2u, null);
            s += 10;
            addZeile(ps, layoutId, s, "1.2", "Süssmost pasteurisiert – Total pasteurisiert", "SUMME_KEYS",
                    null, summePasteur);
            s += 10;
            addZeile(ps, layoutId, s, "1.3", "Apfelwein", "DATEN", k3, null);
            s += 10;
            addZeile(ps, layoutId, s, "1.4", "Apfelschaumwein", "DATEN", k4, null);
            s += 10;
            addZeile(ps, layoutId, s, "1.5", "Übrige Säfte – Mischsäfte", "DATEN", k5, null);
            s += 10;
            addZeile(ps, layoutId, s, "1.6", "Übrige Säfte – verdünnter Saft (Schorle)", "DATEN", k6s, null);
            s += 10;
            addZeile(ps, layoutId, s, "1.6", "Übrige Säfte – andere reine Fruchtsäfte (z.B. Birnen)", "DATEN", k6a, null);
            s += 10;
            addZeile(ps, layoutId, s, "1.57", "Übrige Säfte – Traubensaft", "DATEN", k157, null);
        }
        // Runs after all rows exist, because it reads the generated ID of the 1.1 row to make it
        // the parent of the 1.2 rows.
        setRapportZeile12ParentToHeader(conn, layoutId);
        
        
        String insM = "INSERT INTO Tabelle_Rapport_Mengen_Match "
                + "(Layout_ID, Reihenfolge, Aggregations_Schluessel, Rapport_Konto, Match_Art_Konto, Gebinde_Konto_Prefix) "
                + "VALUES (?,?,?,?,?,?)";
        try (PreparedStatement pm = conn.prepareStatement(insM)) {
            // Reihenfolge runs 10 to 100 over ten rules, and k6a receives no rule in this seed.
            // The k157 rule sets Match_Art_Konto, the others Rapport_Konto; the three 1.2 rules
            // carrying a Gebinde prefix come before the unprefixed k2u rule.
            int o = 10;
            addMatch(pm, layoutId, o, k157, null, "1300", null);
            o += 10;
            addMatch(pm, layoutId, o, k1, "3100", null, null);
            o += 10;
            addMatch(pm, layoutId, o, k2bib, "3200", null, "22");
            o += 10;
            addMatch(pm, layoutId, o, k2b, "3200", null, "23");
            o += 10;
            addMatch(pm, layoutId, o, k2k, "3200", null, "21");
            o += 10;
            addMatch(pm, layoutId, o, k2u, "3200", null, null);
            o += 10;
            addMatch(pm, layoutId, o, k3, "3310", null, null);
            o += 10;
            addMatch(pm, layoutId, o, k4, "3320", null, null);
            o += 10;
            addMatch(pm, layoutId, o, k5, "3500", null, null);
            o += 10;
            addMatch(pm, layoutId, o, k6s, "3410", null, null);
        }
        
        logger.logInfo("Standard-Layout Mengenrapport (Tabellen + Referenzdaten) angelegt.");
    }

    /**
     * Binds the seven columns in INSERT order and executes immediately; null keys or lists are
     * stored as SQL NULL.
     */
    private static void addZeile(PreparedStatement ps, int layoutId, int sort, String nr, String text,
            String typ, String schluessel, String summeListe) throws SQLException {
        ps.setInt(1, layoutId);
        ps.setInt(2, sort);
        ps.setString(3, nr);
        ps.setString(4, text);
        ps.setString(5, typ);
        ps.setString(6, schluessel);
        ps.setString(7, summeListe);
        ps.executeUpdate();
    }

    /**
     * Argument order differs from the column names: rapport binds to Rapport_Konto, art to
     * Match_Art_Konto and gebindePrefix to Gebinde_Konto_Prefix.
     */
    private static void addMatch(PreparedStatement ps, int layoutId, int ord, String schluessel,
            String rapport, String art, String gebindePrefix) throws SQLException {
        ps.setInt(1, layoutId);
        ps.setInt(2, ord);
        ps.setString(3, schluessel);
        ps.setString(4, rapport);
        ps.setString(5, art);
        ps.setString(6, gebindePrefix);
        ps.executeUpdate();
    }
    
    /**
     * Finds the first SUMME_KEYS row numbered 1.1 in the layout by Sortierung and sets it as
     * Parent_Zeile_ID of every 1.2 row, which in the seed are the four DATEN rows and the
     * pasteurised total. Without such a row only a warning is logged.
     */
    private static void setRapportZeile12ParentToHeader(Connection conn, int layoutId) throws SQLException {
        Integer headerId = null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT Zeile_ID FROM Tabelle_Rapport_Mengen_Zeile "
                        + "WHERE Layout_ID = ? AND Anzeige_Nr = '1.1' AND Zeilen_Typ = 'SUMME_KEYS' "
                        + "ORDER BY Sortierung")) {
            ps.setInt(1, layoutId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    headerId = rs.getInt(1);
                }
            }
        }
        if (headerId == null) {
            logger.logWarning("Rapport-Standardlayout: keine 1.1-Summenzeile gefunden — Parent-Zuordnung übersprungen");
            return;
        }
        try (PreparedStatement upd = conn.prepareStatement(
                "UPDATE Tabelle_Rapport_Mengen_Zeile SET Parent_Zeile_ID = ? "
                        + "WHERE Layout_ID = ? AND Anzeige_Nr = '1.2'")) {
            upd.setInt(1, headerId);
            upd.setInt(2, layoutId);
            upd.executeUpdate();
        }
    }
    
    /**
     * Links Gebinde to Kategorie and Auftrag to Rohstoff, Verarbeitung and Filtration through
     * addConstraintIfMissing, so reruns skip keys that already exist under any name.
     */
    private static void addKategorieForeignKeys(Connection conn) {
        
        addConstraintIfMissing(conn, "Tabelle_Gebinde", "FK_GEBINDE_KATEGORIE",
            "ALTER TABLE Tabelle_Gebinde ADD CONSTRAINT FK_GEBINDE_KATEGORIE " +
            "FOREIGN KEY (Kategorie_ID) REFERENCES Tabelle_Kategorie(Kategorie_ID)");
        
        addConstraintIfMissing(conn, "Tabelle_Auftrag", "FK_AUFTRAG_ROHSTOFF",
            "ALTER TABLE Tabelle_Auftrag ADD CONSTRAINT FK_AUFTRAG_ROHSTOFF " +
            "FOREIGN KEY (Rohstoff_ID) REFERENCES Tabelle_Rohstoff(Rohstoff_ID)");
        
        addConstraintIfMissing(conn, "Tabelle_Auftrag", "FK_AUFTRAG_VERARBEITUNG",
            "ALTER TABLE Tabelle_Auftrag ADD CONSTRAINT FK_AUFTRAG_VERARBEITUNG " +
            "FOREIGN KEY (Verarbeitung_ID) REFERENCES Tabelle_Verarbeitung(Verarbeitung_ID)");
        
        addConstraintIfMissing(conn, "Tabelle_Auftrag", "FK_AUFTRAG_FILTRATION",
            "ALTER TABLE Tabelle_Auftrag ADD CONSTRAINT FK_AUFTRAG_FILTRATION " +
            "FOREIGN KEY (Filtration_ID) REFERENCES Tabelle_Filtration(Filtration_ID)");
    }
    
    /**
     * Links both position tables to Gebinde and Verpackungseinheit, again skipping columns that
     * already carry a foreign key.
     */
    private static void addStammdatenForeignKeys(Connection conn) {
        
        addConstraintIfMissing(conn, "Tabelle_Auftragsposition", "FK_Auftragsposition_Gebinde",
            "ALTER TABLE Tabelle_Auftragsposition ADD CONSTRAINT FK_Auftragsposition_Gebinde " +
            "FOREIGN KEY (Gebinde_ID) REFERENCES Tabelle_Gebinde(Gebinde_ID)");
        
        addConstraintIfMissing(conn, "Tabelle_Auftragsposition", "FK_Auftragsposition_Verpackungseinheit",
            "ALTER TABLE Tabelle_Auftragsposition ADD CONSTRAINT FK_Auftragsposition_Verpackungseinheit " +
            "FOREIGN KEY (Verpackungseinheit_ID) REFERENCES Tabelle_Verpackungseinheit(Verpackungseinheit_ID)");
        
        addConstraintIfMissing(conn, "Tabelle_Produktionsposition", "FK_Produktionsposition_Gebinde",
            "ALTER TABLE Tabelle_Produktionsposition ADD CONSTRAINT FK_Produktionsposition_Gebinde " +
            "FOREIGN KEY (Gebinde_ID) REFERENCES Tabelle_Gebinde(Gebinde_ID)");
        
        addConstraintIfMissing(conn, "Tabelle_Produktionsposition", "FK_Produktionsposition_Verpackungseinheit",
            "ALTER TABLE Tabelle_Produktionsposition ADD CONSTRAINT FK_Produktionsposition_Verpackungseinheit " +
            "FOREIGN KEY (Verpackungseinheit_ID) REFERENCES Tabelle_Verpackungseinheit(Verpackungseinheit_ID)");
    }
    
    /**
     * Reduces a path to its last segment without .mv.db for the TCP URL. Examples:
     * "C:\data\MainDatabase.mv.db" gives "MainDatabase", "/srv/db/Main" gives "Main"; null, blank
     * or an empty result gives "MainDatabase". A path ending in a separator keeps its full text,
     * since the cut only happens when something follows the last separator.
     */
    private static String extractDatabaseName(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "MainDatabase";
        }
        
        String result = path.trim();
        
        if (result.toLowerCase().endsWith(".mv.db")) {
            result = result.substring(0, result.length() - 6);
        }
        
        int lastSlash = Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\'));
        if (lastSlash >= 0 && lastSlash < result.length() - 1) {
            result = result.substring(lastSlash + 1);
        }
        
        return result.isEmpty() ? "MainDatabase" : result;
    }
}
