/*
 * Offers three helpers for database problems. testDatabaseConnection builds a text report from a
 * pool connection. fixReadOnlyProblem steps up from fixing file permissions to reopening
 * connections and, last, createWritableDatabaseCopy. That method copies the local H2 file into a
 * fixed folder under the user home and points the database path at the copy. The current
 * DbBetriebmodus decides which steps apply: file steps are skipped for server databases and H2
 * client mode. Every copy attempt that closes the connections reopens them afterwards, on success
 * or failure.
 */
package core;

import core.db.h2.H2DBPermissionManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import util.LogManager;

/**
 * Diagnose und Hilfe bei Datenbankproblemen (Verbindungstest, Schreibschutz, lokale Kopie).
 * Wird über die Fassade {@link DBManager} aufgerufen und ruft selbst keine DBManager-Fassaden auf,
 * die hierher zurückdelegieren.
 */
public class DBDiagnosticManager {

    /**
     * One logger shared by all static methods.
     */
    private static final LogManager logger = LogManager.getInstance();

    /** H2-Fehlercode "Database is read only". */
    private static final int H2_READ_ONLY = 90097;

    /**
     * Kopiert die aktuelle H2-Datenbankdatei nach ~/Cidaris/database (wie die lokale Kopie des
     * Netzlaufwerk-Modus), macht die Kopie beschreibbar und stellt die Verbindungen auf sie um.
     * Nur im Einzelplatz-Modus: im Mehrplatz-Betrieb würde eine lokale Kopie die Daten aufteilen.
     */
    public static boolean createWritableDatabaseCopy() {
        // A copy is refused in any mode other than local H2; the caller only gets false plus a log
        // warning.
        if (!DbBetriebmodus.current().isLocalH2()) {
            logger.logWarning("Lokale Datenbankkopie nur im Einzelplatz-Modus (H2 lokal) möglich");
            return false;
        }
        String dbPath = DatabasePathManager.getCurrentDatabasePath();
        if (dbPath == null || dbPath.trim().isEmpty()) {
            return false;
        }
        // The H2 file name is the normalized configured path with the ".mv.db" suffix added.
        File source = new File(DBPathHelper.normalizeDatabasePath(dbPath.trim()) + ".mv.db");
        // The target name is fixed, so a later call replaces the earlier copy because of
        // REPLACE_EXISTING.
        File target = new File(System.getProperty("user.home") + File.separator + "Cidaris" + File.separator + "database",
                "MainDatabase_local.mv.db");
        // Checked before the connections are closed, so a missing file leaves the running
        // connections untouched.
        if (!source.isFile()) {
            logger.logWarning("Datenbankdatei nicht gefunden - keine lokale Kopie möglich: " + source.getAbsolutePath());
            return false;
        }
        // Verbindungen schliessen, damit H2 die Datei vollständig geschrieben hat und die Kopie konsistent ist
        DBConnectionManager.closeAllConnections();
        try {
            // The files are compared in canonical form, so relative paths and links resolve. When
            // the app already runs on the copy, nothing is copied and only the permission and path
            // steps run.
            if (!source.getCanonicalFile().equals(target.getCanonicalFile())) {
                Files.createDirectories(target.toPath().getParent());
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Die Kopie übernimmt die Rechte bzw. das Schreibschutz-Attribut des Originals
            H2DBPermissionManager.DatabaseFilePermissionResult perm = H2DBPermissionManager.ensureDatabaseFileWritable(target.getPath());
            // ensureDatabaseFileWritable may also clear a read-only attribute; only a result that
            // is still not writable stops here.
            if (!perm.isWritable()) {
                logger.logError("Lokale Datenbankkopie ist nicht beschreibbar: " + perm.getErrorMessage(), perm.getException());
                return false;
            }
            DatabasePathManager.updateDatabasePath(target.getPath());
            // The path is read back because updateDatabasePath reports nothing; a mismatch means
            // the switch did not take effect.
            if (!target.getPath().equals(DatabasePathManager.getCurrentDatabasePath())) {
                logger.logWarning("Datenbankpfad konnte nicht auf die lokale Kopie umgestellt werden");
                return false;
            }
            logger.logInfo("Lokale beschreibbare Datenbankkopie wird verwendet: " + target.getAbsolutePath());
            return true;
        } catch (Exception e) {
            logger.logError("Fehler beim Erstellen der lokalen Datenbankkopie", e);
            return false;
        } finally {
            // Runs on every exit after closeAllConnections, including returns and exceptions
            // inside the try, so connections are reopened either on the copy or on the old path.
            DBConnectionManager.reopenConnections();
        }
    }

    /** Baut eine Testverbindung über den Verbindungspool auf und liefert einen Diagnosetext. */
    public static String testDatabaseConnection() {
        StringBuilder sb = new StringBuilder("=== Datenbankverbindungstest ===\n\n");
        DbBetriebmodus modus = DbBetriebmodus.current();
        // Server databases have no file path, so dbPath stays null and both the path line and the
        // permission report are skipped.
        String dbPath = modus.isServerDb() ? null : DatabasePathManager.getCurrentDatabasePath();
        sb.append("Betriebsmodus: ").append(modus.getDisplayLabel()).append('\n');
        if (dbPath != null) {
            sb.append("Datenbankpfad: ").append(dbPath).append('\n');
        }
        sb.append('\n');
        // The elapsed time covers getting a pool connection plus the test query.
        long start = System.currentTimeMillis();
        try (Connection conn = DBConnectionManager.getConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT 1")) {
            rs.next();
            DatabaseMetaData md = conn.getMetaData();
            sb.append("✅ Verbindung hergestellt (").append(System.currentTimeMillis() - start).append(" ms)\n");
            sb.append("Datenbank: ").append(md.getDatabaseProductName()).append(' ').append(md.getDatabaseProductVersion()).append('\n');
            sb.append("Testabfrage: ✅\n");
            // A connection can open and still be read-only; the report shows that case as a
            // failure too.
            sb.append(conn.isReadOnly() ? "❌ Die Verbindung ist schreibgeschützt (read-only)\n" : "Schreibzugriff: ✅\n");
        } catch (SQLException e) {
            logger.logWarning("Datenbankverbindungstest fehlgeschlagen: " + e.getMessage());
            sb.append("❌ Verbindung fehlgeschlagen: ").append(e.getMessage()).append('\n');
            sb.append("SQL-State: ").append(e.getSQLState()).append(", Fehlercode: ").append(e.getErrorCode()).append('\n');
            if (e.getErrorCode() == H2_READ_ONLY) {
                sb.append("❌ Die Datenbank ist schreibgeschützt (read-only)\n");
            }
        }
        // The pool counts appear only when the stats hold Boolean.TRUE under hikariCPMode; a
        // missing or other value is reported as a single connection.
        Map<String, Object> stats = DBConnectionManager.getPoolStats();
        sb.append("Verbindungspool: ").append(Boolean.TRUE.equals(stats.get("hikariCPMode"))
                ? "aktiv (" + stats.get("activeConnections") + " belegt, " + stats.get("totalConnections") + " gesamt)"
                : "nicht aktiv (Einzelverbindung)").append('\n');
        // In H2 client mode the file lies on the other PC, so a local permission check would test
        // the wrong file.
        if (modus.isH2Client()) {
            sb.append("\nDie Datenbankdatei liegt auf dem Server-PC - Dateirechte bitte dort prüfen.\n");
        } else if (dbPath != null) {
            sb.append('\n').append(H2DBPermissionManager.checkDatabasePermissions(dbPath));
        }
        return sb.toString();
    }

    /**
     * Versucht, eine schreibgeschützte H2-Datenbank wieder beschreibbar zu machen: Dateirechte
     * korrigieren, Verbindungen neu aufbauen, zuletzt auf eine lokale Kopie ausweichen.
     */
    public static String fixReadOnlyProblem() {
        StringBuilder sb = new StringBuilder("=== Schreibschutz-Problem beheben ===\n\n");
        DbBetriebmodus modus = DbBetriebmodus.current();
        // Both modes keep the file off this PC, so the method returns at once without touching
        // connections.
        if (modus.isServerDb() || modus.isH2Client()) {
            return sb.append("Nicht anwendbar: Die Datenbankdatei liegt nicht auf diesem PC (")
                    .append(modus.getDisplayLabel()).append(").\n").toString();
        }
        String dbPath = DatabasePathManager.getCurrentDatabasePath();
        sb.append("Schritt 1: Dateiberechtigungen prüfen und korrigieren...\n");
        H2DBPermissionManager.DatabaseFilePermissionResult perm = H2DBPermissionManager.ensureDatabaseFileWritable(dbPath);
        if (perm.isWritable()) {
            sb.append(perm.wasFixed() ? "✅ Schreibschutz der Datei aufgehoben\n\n" : "✅ Datei ist beschreibbar\n\n");
            // When nothing had to be fixed and a fresh connection can already write, the method
            // stops. If the permissions were just fixed, it reconnects anyway, because connections
            // opened earlier may still be read-only.
            if (!perm.wasFixed() && isConnectionWritable()) {
                return sb.append("✅ Die Datenbankverbindung ist beschreibbar - kein Schreibschutz festgestellt.\n").toString();
            }
            sb.append("Schritt 2: Datenbankverbindungen neu aufbauen...\n");
            // Closing before reopening makes the new connections see the current file state.
            DBConnectionManager.closeAllConnections();
            DBConnectionManager.reopenConnections();
            if (isConnectionWritable()) {
                return sb.append("✅ Die Verbindung ist wieder beschreibbar. Versuchen Sie die Operation erneut.\n").toString();
            }
            sb.append("❌ Die Verbindung bleibt schreibgeschützt\n\n");
        } else {
            sb.append("❌ ").append(perm.getErrorMessage()).append("\n\n");
        }
        // Reached when the file stays unwritable or the connection stays read-only after
        // reconnecting.
        sb.append("Schritt 3: Lokale beschreibbare Kopie erstellen...\n");
        if (createWritableDatabaseCopy()) {
            return sb.append("✅ Lokale Kopie erstellt, die Anwendung verwendet jetzt diese Kopie.\n")
                    .append("   Versuchen Sie die Operation erneut.\n").toString();
        }
        sb.append("❌ Lokale Kopie konnte nicht erstellt werden\n\n");
        // The last fallback adds the permission report for the original path, so the user sees why
        // the copy failed.
        return sb.append(H2DBPermissionManager.checkDatabasePermissions(dbPath)).toString();
    }

    /**
     * Opens a pool connection and closes it again; a null connection or an SQLException counts as
     * not writable.
     */
    private static boolean isConnectionWritable() {
        try (Connection conn = DBConnectionManager.getConnection()) {
            return conn != null && !conn.isReadOnly();
        } catch (SQLException e) {
            logger.logWarning("Testverbindung fehlgeschlagen: " + e.getMessage());
            return false;
        }
    }
}
