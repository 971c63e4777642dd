package core.db.h2;

import core.Config;
import core.DBConnectionManager;
import core.DBPathHelper;
import core.DatabasePathManager;

import gui.dialog.ShutdownLoadingDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import util.LogManager;

/**
 * H2-Datenbankserver-Verwaltung
 * 
 * Diese Klasse verwaltet den H2-Datenbankserver (TCP-Server):
 * - Starten des H2-Datenbankservers
 * - Stoppen des H2-Datenbankservers
 * - Client-Verbindungen trennen (beim Shutdown)
 * - Port-Freigabe (Prozess killen)
 * - baseDir-Ermittlung
 * - Shutdown-Signal via SYSTEM_SHUTDOWN_SIGNAL
 * - SERVER_READY Koordination
 * 
 */
@SuppressWarnings("deprecation")
public class H2ServerManager {
    /**
     * All state is static. h2Server is read and replaced only under serverLock.
     * createAndStartH2Server and handleServerStartFailure run only from startH2Server while it
     * holds the lock.
     */
    private static final LogManager logger = LogManager.getInstance();
    
    /** H2 Database Server (nur für Shared-DB, NAS oder OneDrive) */
    private static org.h2.tools.Server h2Server;
    
    /** Lock für H2-Server-Operationen */
    private static final Object serverLock = new Object();
    
    // ===================================================================
    // SHUTDOWN-KONFIGURATION (Wartezeiten)
    // ===================================================================
    
    /** Wartezeit in Millisekunden nach dem Schreiben des Shutdown-Signals in die DB, 
     * bevor Clients getrennt werden. WICHTIG: DB bleibt erreichbar! 
     * Clients können nur "Gracefully Disconnect" ausführen, wenn die DB erreichbar ist. */
    private static final int CLIENT_NOTIFICATION_WAIT_MS = 5000; // 5 Sekunden
    
    /** Wartezeit in Millisekunden vor erneutem Versuch, Port freizugeben */
    private static final int PORT_RELEASE_RETRY_DELAY_MS = 2000; // 2 Sekunden
    
    /** Wartezeit in Millisekunden nach Kill-Prozess, bevor Port als frei geprüft wird */
    private static final int PORT_RELEASE_AFTER_KILL_WAIT_MS = 3000; // 3 Sekunden
    
    /** Wartezeit in Millisekunden nach Server-Start, bevor Server-Status geprüft wird */
    private static final int SERVER_VERIFY_DELAY_MS = 1000; // 1 Sekunde
    
    /**
     * Prüft, ob der H2 Database Server läuft
     */
    public static boolean isH2ServerRunning() {
        // isRunning(false) tells H2 not to trace a failure. The lock keeps this check from seeing
        // h2Server while start or stop is replacing it.
        synchronized (serverLock) {
            try {
                return h2Server != null && h2Server.isRunning(false);
            } catch (Exception e) {
                logger.logDebug("Fehler beim Prüfen des H2-Server-Status: " + e.getMessage());
                return false;
            }
        }
    }
    
    /**
     * Startet den H2 Database Server (für Shared-DB, NAS oder OneDrive)
     * WICHTIG: 
     * - Startet IMMER den Server, wenn NAS-Datei verwendet wird (unabhängig von Shared-DB)
     * - Prüft auf NAS-Pfade und warnt, wenn h2.host auf localhost gesetzt ist
     * - Überspringt Server-Start für lokale Datenbanken (ausser NAS)
     * - Überspringt Server-Start im Client-Modus
     * 
     * @return true wenn Server erfolgreich gestartet wurde oder nicht benötigt wird, false bei Fehler
     */
    public static boolean startH2Server() {
        // The whole start, including port-freeing waits of several seconds, runs under serverLock.
        // isH2ServerRunning and stopH2Server block until it finishes.
        synchronized (serverLock) {
            try {
                // PRÜFUNG: Im Client-Modus keinen lokalen Server starten
                if (Config.isClientMode()) {
                    // Client mode is checked before any path lookup. Such a process never starts
                    // or replaces a local server and reports success.
                    logger.logInfo("Client-Modus erkannt (Server: " + Config.getH2ServerHost() + ":" + Config.getH2ServerPort() + ") - lokaler H2-Server wird nicht gestartet");
                    return true; // Kein Fehler - im Client-Modus ist kein lokaler Server nötig
                }
                
                String serverHost = Config.getH2ServerHost();
                int serverPort = Config.getH2ServerPort();
                
                // PRÜFUNG: NAS-Pfad verwenden? (unabhängig von Shared-DB)
                // H2 Database Server muss IMMER verwendet werden, wenn die Datei auf einer NAS liegt
                String dbPath = DatabasePathManager.getCurrentDatabasePath();
                // A null path is neither a network nor a synced-folder path, so only the
                // shared-database flag can then require the server.
                boolean isNAS = dbPath != null && DBPathHelper.isNetworkPath(dbPath);
                boolean isOneDrive = dbPath != null && DBPathHelper.isOneDrivePath(dbPath);
                boolean isSharedDb = Config.isSharedDatabaseEnabled();
                
                // H2-Server wird nur für folgende Szenarien benötigt:
                // 1. Shared-DB: Mehrere Clients erhalten via TCP auf Server-PC Zugriff
                // 2. NAS: Dateibasierte DB darf nicht von mehreren PCs direkt geöffnet werden (Locking-Konflikte)
                //    → Server auf einem PC, Clients verbinden via TCP
                // 3. OneDrive: Datenbank im OneDrive-Ordner
                // Bei lokaler DB ohne Shared-DB: KEIN Server nötig
                if (!isSharedDb && !isNAS && !isOneDrive) {
                    logger.logInfo("Lokale Datenbank erkannt - H2-Server wird nicht gestartet (nicht benötigt)");
                    return true; // Kein Fehler, da lokale DB keinen Server benötigt
                }
                // OneDrive: TCP-Server IMMER starten.
                // OneDrive synchronisiert DB-Dateien NICHT zuverlässig zwischen PCs.
                if (isOneDrive) {
                    logger.logWarning("=== ONEDRIVE-DATENBANK ERKANNT ===");
                    logger.logWarning("Datenbankpfad: " + dbPath);
                    logger.logWarning("WICHTIG: OneDrive kann zu Problemen mit H2-Datenbanken führen!");
                    logger.logWarning("Probleme können auftreten:");
                    logger.logWarning("   • OneDrive synchronisiert Lock-Dateien nicht korrekt");
                    logger.logWarning("   • Dateien können als 'nur online' markiert werden");
                    logger.logWarning("   • Synchronisationskonflikte können Datenbankfehler verursachen");
                    logger.logWarning("Empfehlungen:");
                    logger.logWarning("   • Verwenden Sie H2 im TCP-Server-Modus (wird automatisch verwendet)");
                    logger.logWarning("   • Stellen Sie sicher, dass die Datei 'Immer auf diesem Gerät verfügbar' ist");
                    logger.logWarning("   • Vermeiden Sie gleichzeitigen Zugriff von mehreren PCs auf OneDrive-Dateien");
                    logger.logWarning("   • Erwägen Sie die Verwendung einer NAS oder eines lokalen Netzwerklaufwerks");
                }
                if (isNAS) {
                    logger.logInfo("=== NAS-DATENBANK ERKANNT ===");
                    logger.logInfo("Datenbankpfad: " + dbPath);
                    logger.logInfo("WICHTIG: Der Datenbankserver muss auf einem PC laufen, der Zugriff auf die NAS hat!");
                    logger.logInfo("Server-Host: " + serverHost);
                    logger.logInfo("Andere PCs müssen sich über TCP zu diesem Server-PC verbinden.");
                    
                    // Warnung: Wenn h2.host auf "localhost" gesetzt ist, aber die DB auf NAS liegt,
                    // bedeutet das, dass der aktuelle PC der Server-PC sein muss
                    if ("localhost".equalsIgnoreCase(serverHost) || "127.0.0.1".equals(serverHost)) {
                        logger.logWarning("WARNUNG: h2.host ist auf 'localhost' gesetzt, aber die DB liegt auf einer NAS!");
                        logger.logWarning("Auf Client-PCs muss h2.host auf die IP-Adresse des Server-PCs gesetzt sein!");
                        logger.logWarning("Server-PC sollte h2.host auf seine eigene IP-Adresse setzen (nicht localhost)!");
                    }
                }
                
                // Prüfe, ob Server bereits läuft
                if (h2Server != null && h2Server.isRunning(false)) {
                    // A running instance is kept as is, even if port or baseDir settings changed
                    // since it was created.
                    logger.logInfo("Datenbankserver läuft bereits auf " + serverHost + ":" + serverPort);
                    return true;
                }
                
                logger.logInfo("Starte Datenbankserver auf " + serverHost + ":" + serverPort);
                
                // Für NAS: Prüfe Dateiberechtigungen und korrigiere falls nötig
                if (isNAS && dbPath != null) {
                    H2DBPermissionManager.DatabaseFilePermissionResult permissionResult = 
                        H2DBPermissionManager.ensureDatabaseFileWritable(dbPath);
                    if (!permissionResult.isWritable()) {
                        logger.logError("NAS-Datenbankdatei ist nicht beschreibbar: " + permissionResult.getErrorMessage(), 
                            permissionResult.getException());
                        // An unwritable file does not stop the start; the server is started
                        // anyway.
                        logger.logWarning("Bitte prüfen Sie die Dateiberechtigungen auf der NAS!");
                        logger.logWarning("Die Datei muss für den Benutzer, der Cidaris ausführt, beschreibbar sein!");
                        // Versuche trotzdem zu starten
                    } else if (permissionResult.wasFixed()) {
                        logger.logInfo("NAS-Datenbankdatei-Berechtigungen erfolgreich korrigiert");
                    } else {
                        logger.logInfo("Schreibrechte für NAS-Datenbankdatei bestätigt");
                    }
                }
                
                // Port bereits belegt? → alten Server-Prozess beenden BEVOR erster Verbindungsversuch
                ensurePortAvailable(serverPort);
                
                // The port was freed just above, before the first createTcpServer call. getBaseDir
                // may return null, and createTcpServer then starts without -baseDir.
                String baseDir = getBaseDir();
                return createAndStartH2Server(serverPort, serverHost, baseDir);
                
            } catch (Exception e) {
                logger.logError("Unerwarteter Fehler beim Starten des Datenbankservers", e);
                return false;
            }
        }
    }
    
    /**
     * Prüft ob der Port frei ist und beendet ggf. den blockierenden Prozess.
     * Muss VOR dem ersten createTcpServer()-Aufruf aufgerufen werden.
     */
    private static void ensurePortAvailable(int port) {
        if (!isPortInUse(port)) {
            return; // Port frei, alles gut
        }
        logger.logWarning("Port " + port + " ist bereits belegt, versuche zu befreien...");
        killProcessOnPort(port);
        
        // Warte mehrfach, prüfe zwischendurch
        int maxRetries = 3;
        int retryCount = 0;
        // There are at most 3 rounds of a 2 s wait, each followed by another kill if the port is
        // still busy. On Windows killProcessOnPort adds about 1 s per call, so the worst case is
        // roughly 4 kills plus 6 s of waiting, all while startH2Server holds serverLock. Off
        // Windows the kills only log, so this loop just waits.
        while (isPortInUse(port) && retryCount < maxRetries) {
            // When an interrupt ends a sleep, safeSleep restores the interrupt flag. Every later
            // safeSleep call in this start sequence, including the verify delay in
            // createAndStartH2Server, then returns false at once without waiting.
            if (!safeSleep(PORT_RELEASE_RETRY_DELAY_MS)) {
                logger.logWarning("Port-Freigabe unterbrochen");
                break;
            }
            retryCount++;
            
            // Versuche erneut, falls Port noch belegt
            if (isPortInUse(port)) {
                logger.logWarning("Port " + port + " ist immer noch belegt, versuche erneut zu befreien (Versuch " + retryCount + "/" + maxRetries + ")...");
                killProcessOnPort(port);
            }
        }
        
        // Failure to free the port is only logged. The start is attempted anyway, and
        // handleServerStartFailure gets one more try.
        if (isPortInUse(port)) {
            logger.logError("Port " + port + " konnte nach " + maxRetries + " Versuchen nicht freigegeben werden", 
                new Exception("Port-Freigabe fehlgeschlagen"));
            logger.logDebug("Versuche Datenbankserver trotzdem zu starten...");
        } else {
            logger.logDebug("Port " + port + " wurde erfolgreich freigegeben");
        }
    }
    
    /**
     * Erstellt und startet den H2-TCP-Server.
     * Port-Freigabe wurde bereits durch ensurePortAvailable() versucht.
     */
    private static boolean createAndStartH2Server(int serverPort, String serverHost, String baseDir) {
        try {
            // Assigned before start() so that, if start() throws, handleServerStartFailure can
            // still stop this unstarted instance before creating a new one.
            h2Server = createTcpServer(serverPort, baseDir);
            // start() binds the port, so a busy port surfaces here as an SQLException.
            h2Server.start();
            
            // Warte kurz, um sicherzustellen, dass der Server gestartet ist
            safeSleep(SERVER_VERIFY_DELAY_MS);
            
            // Prüfe, ob Server tatsächlich läuft
            if (h2Server.isRunning(false)) {
                logger.logInfo("Datenbankserver erfolgreich gestartet auf " + serverHost + ":" + serverPort);
                return true;
            } else {
                logger.logError("Datenbankserver konnte nicht gestartet werden", 
                    new Exception("Datenbankserver-Start fehlgeschlagen"));
                return false;
            }
        } catch (SQLException e) {
            // Only SQLException takes the retry path. Any other exception from create or start
            // propagates to startH2Server, which logs it and returns false.
            return handleServerStartFailure(e, serverPort, serverHost, baseDir);
        }
    }
    
    /**
     * Behandelt Fehler beim Starten des H2-Servers.
     * Unterscheidet zwischen Port-Konflikt und anderen Fehlern.
     */
    private static boolean handleServerStartFailure(SQLException e, int serverPort, String serverHost, String baseDir) {
        // Falls Port bereits belegt, versuche erneut zu befreien
        // Prüfe auf verschiedene Fehlermeldungen (deutsch/englisch)
        if (e.getMessage() != null && 
            (e.getMessage().contains("Port") || 
             e.getMessage().contains("already in use") ||
             e.getMessage().contains("belegt"))) {
            // Reached only when the message contains "Port", "already in use" or "belegt". Any
            // other SQLException goes straight to the final error log without a retry.
            logger.logWarning("Datenbankserver konnte nicht gestartet werden - Port möglicherweise noch belegt. Versuche erneute Port-Freigabe...");
            
            // Versuche Port erneut zu befreien (falls erste Versuche fehlgeschlagen)
            killProcessOnPort(serverPort);
            
            // Zusätzliche Wartezeit
            safeSleep(PORT_RELEASE_AFTER_KILL_WAIT_MS);
            
            // Stoppe alte Server-Instanz falls vorhanden
            if (h2Server != null) {
                try {
                    h2Server.stop();
                } catch (Exception ignored) {
                }
            }
            
            // Versuche erneut zu starten
            try {
                h2Server = createTcpServer(serverPort, baseDir);
                
                h2Server.start();
                safeSleep(SERVER_VERIFY_DELAY_MS);
                
                if (h2Server.isRunning(false)) {
                    logger.logInfo("Datenbankserver erfolgreich gestartet nach erneuter Port-Freigabe");
                    return true;
                }
            } catch (Exception retryException) {
                logger.logError("Datenbankserver konnte auch nach erneuter Port-Freigabe nicht gestartet werden", 
                    retryException);
            }
        }
        
        // Server konnte nicht gestartet werden
        logger.logError("Fehler beim Starten des Datenbankservers", e);
        // Also reached when the retry started but did not report running after the verify delay.
        // In that case the original exception e is logged, not the retry's outcome.
        return false;
    }
    
    /**
     * Erstellt einen H2-TCP-Server mit konfigurierten Parametern.
     * 
     * @param serverPort Server-Port
     * @param baseDir Base-Directory für Datenbanken
     * @return H2-Server-Instanz
     * @throws SQLException bei Fehler
     */
    private static org.h2.tools.Server createTcpServer(int serverPort, String baseDir) throws SQLException {
        if (baseDir != null && !baseDir.isEmpty()) {
            logger.logDebug("H2 Server mit baseDir: " + baseDir);
            // -baseDir makes database names resolve against the directory from getBaseDir(), so
            // clients and testH2ServerConnection pass only the bare name. -tcpAllowOthers accepts
            // connections from other hosts. -ifExists refuses to create a database that does not
            // already exist.
            return org.h2.tools.Server.createTcpServer(
                "-tcp", 
                "-tcpAllowOthers", 
                "-tcpPort", String.valueOf(serverPort), 
                "-baseDir", baseDir,
                "-ifExists"
            );
        } else {
            logger.logWarning("H2 Server ohne baseDir gestartet (Fallback)");
            return org.h2.tools.Server.createTcpServer(
                "-tcp", 
                "-tcpAllowOthers", 
                "-tcpPort", String.valueOf(serverPort),
                "-ifExists"
            );
        }
    }
    
    /**
     * Stoppt den H2 Database Server.
     * Mit verkürzten Wartezeiten für schnellen Shutdown.
     * 
     * @return true, wenn Server erfolgreich gestoppt wurde, false bei Fehler
     */
    public static boolean stopH2Server() {
        synchronized (serverLock) {
            try {
                if (h2Server != null) {
                    logger.logInfo("Stoppe Datenbankserver...");
                    h2Server.stop();
                    
                    // Warte, bis Server tatsächlich gestoppt ist (mit Timeout)
                    int attempts = 0;
                    // 20 rounds of 200 ms, so at most about 4 s. An interrupt ends the wait early
                    // and falls through to the force-stop check.
                    while (h2Server.isRunning(false) && attempts < 20) { // Maximal 4 Sekunden warten
                        if (!safeSleep(200)) {
                            break; // Abbruch bei Unterbrechung
                        }
                        attempts++;
                    }
                    
                    if (h2Server.isRunning(false)) {
                        logger.logWarning("Datenbankserver konnte nicht ordnungsgemäss gestoppt werden, verwende Force-Stop");
                        // Zusätzlich Force-Stop versuchen
                        h2Server.shutdown();
                        safeSleep(1000); // Kurze Wartezeit für Force-Stop
                        
                        if (h2Server.isRunning(false)) {
                            logger.logError("Datenbankserver läuft noch immer, beende Port-Prozesse", 
                                new Exception("Datenbankserver Force-Stop erforderlich"));
                            // Beende fremde Prozesse, die auf dem Port lauschen, als letzter Ausweg
                            final int serverPort = Config.getIntValue("h2.port", 9092);
                            killProcessOnPort(serverPort);
                        }
                    } else {
                        logger.logInfo("Datenbankserver erfolgreich gestoppt");
                    }
                    // Cleared even if the server still reports running after the force-stop.
                    // isH2ServerRunning() then returns false, and the next startH2Server() creates
                    // a new instance.
                    h2Server = null;
                }
                // Returns true also when the stop needed the force-stop or the port kill. It
                // returns false only when an exception escaped.
                return true;
            } catch (Exception e) {
                logger.logError("Fehler beim Stoppen des Datenbankservers", e);
                // Versuche trotzdem zu bereinigen
                try {
                    if (h2Server != null) {
                        // The same shutdown, pause and port kill as above, run when the normal
                        // path threw. The field is cleared only if these steps do not throw
                        // themselves.
                        h2Server.shutdown();
                        safeSleep(1000); // Kurze Wartezeit für Force-Stop
                        final int serverPort = Config.getIntValue("h2.port", 9092);
                        killProcessOnPort(serverPort); // Beende Prozesse
                        h2Server = null;
                    }
                } catch (Exception ex) {
                    logger.logError("Fehler beim Force-Stop des H2 TCP-Servers", ex);
                }
                return false;
            }
        }
    }
    
    /**
     * Testet, ob die Datenbank über den H2-Server erreichbar ist
     */
    public static boolean testH2ServerConnection() {
        try {
            // h2.host ist der Server-Host (IP-Adresse des Server-PC), nicht der DB-Pfad!
            String serverHost = Config.getValue("h2.host", "localhost");
            int serverPort = Config.getIntValue("h2.port", 9092);
            
            // Datenbankname aus dem DB-Pfad extrahieren (ohne ".mv.db" und Pfad)
            String dbPath = Config.getDatabasePath();
            if (dbPath == null || dbPath.trim().isEmpty()) {
                // Falls back to db.shared.path, and to the name "MainDatabase" if that key is
                // unset.
                dbPath = Config.get("db.shared.path", "MainDatabase");
            }
            String database = extractDatabaseName(dbPath);
            if (database == null || database.trim().isEmpty()) {
                logger.logWarning("Datenbankname leer - verwende 'MainDatabase' als Fallback");
                database = "MainDatabase";
            }
            
            // Lade Verschlüsselungs-Key und Passwort
            String encryptionKey = H2DatabaseEncryption.loadH2EncryptionKey();
            String dbPassword = Config.isSharedDatabaseEnabled() ? 
                Config.getSharedDatabasePassword() : Config.getDatabasePassword();
            // When an encryption key exists, H2 expects the file key and the user password in one
            // string separated by a space, and the URL must then carry CIPHER=AES. Without a key
            // only the plain database password is sent. The conditions here and at the CIPHER
            // append must stay in step.
            String combinedPassword = encryptionKey != null && !encryptionKey.isEmpty() ? 
                encryptionKey + " " + dbPassword : dbPassword;
            
            // Erstelle TCP-Verbindungs-URL
            StringBuilder urlBuilder = new StringBuilder();
            // Only the bare database name goes into the URL; the server resolves it against its
            // -baseDir.
            urlBuilder.append("jdbc:h2:tcp://").append(serverHost).append(":").append(serverPort).append("/").append(database);
            
            if (encryptionKey != null && !encryptionKey.isEmpty()) {
                urlBuilder.append(";CIPHER=AES");
            }
            
            // Lock timeout in ms from h2.lock_timeout, default 5000.
            urlBuilder.append(";LOCK_TIMEOUT=").append(Config.getIntValue("h2.lock_timeout", 5000));
            urlBuilder.append(";DB_CLOSE_ON_EXIT=FALSE");
            
            String testUrl = urlBuilder.toString();
            // The regex drops everything from ";CIPHER=AES" to the end, so the options after it
            // are not logged. Without a key there is no CIPHER part and the whole URL is logged.
            logger.logDebug("H2 Server-Verbindungstest mit URL: " + testUrl.replaceAll(";CIPHER=AES.*", ";CIPHER=AES;..."));
            
            // WICHTIG: Connection muss geschlossen werden (try-with-resources)
            try (Connection conn = DriverManager.getConnection(testUrl, Config.getDatabaseUser(), combinedPassword);
                 PreparedStatement stmt = conn.prepareStatement("SELECT 1");
                 ResultSet rs = stmt.executeQuery()) {
                // The result set, statement and connection close in reverse order when this block
                // ends, also when the check fails.
                return rs.next() && rs.getInt(1) == 1;
            }
        } catch (SQLException e) {
            logger.logWarning("H2 Server-Verbindungstest fehlgeschlagen: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Extrahiert den Datenbanknamen aus einem Pfad (entfernt Pfad und Dateiendung).
     * 
     * Beispiele:
     * - "C:/Daten/H2/MainDatabase.mv.db" -> "MainDatabase"
     * - "MainDatabase.mv.db" -> "MainDatabase"
     * - "MainDatabase" -> "MainDatabase"
     * 
     * @param dbPath Der Datenbankpfad
     * @return Der extrahierte Datenbankname, Standard: "MainDatabase"
     */
    private static String extractDatabaseName(String dbPath) {
        if (dbPath == null || dbPath.trim().isEmpty()) {
            return "MainDatabase";
        }
        
        // Leerzeichen am Rand entfernen
        String result = dbPath.trim();
        
        // Entferne .mv.db Erweiterung
        if (result.toLowerCase().endsWith(".mv.db")) {
            // ".mv.db" is 6 characters, so "C:/Daten/H2/MainDatabase.mv.db" becomes
            // "C:/Daten/H2/MainDatabase". The suffix test ignores case, but the kept part keeps
            // its original case.
            result = result.substring(0, result.length() - 6);
        }
        
        // Extrahiere nur den Dateinamen (ohne Pfad)
        int lastSlash = Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\'));
        // Cuts after the last / or \, whichever comes later. A trailing separator is left alone,
        // so "Daten/" stays "Daten/" instead of becoming empty.
        if (lastSlash >= 0 && lastSlash < result.length() - 1) {
            result = result.substring(lastSlash + 1);
        }
        
        // Fallback falls leer
        return result.isEmpty() ? "MainDatabase" : result;
    }
    
    /**
     * Prüft, ob ein Port bereits verwendet wird
     */
    public static boolean isPortInUse(int port) {
        try {
            // Binding a ServerSocket on all interfaces is the probe, and any IOException, not only
            // "address in use", reports the port as taken. The socket is closed at once so the
            // probe itself does not hold the port.
            java.net.ServerSocket socket = new java.net.ServerSocket(port);
            socket.close();
            return false;
        } catch (java.io.IOException e) {
            return true;
        }
    }
    
    /**
     * Beendet den Prozess, der auf einem bestimmten Port lauscht (nur Windows).
     * Ruft nur netstat/taskkill auf, wenn Betriebssystem Windows ist.
     */
    public static void killProcessOnPort(int port) {
        // Off Windows nothing is killed, so the callers' retry loops only wait.
        if (!DBPathHelper.isWindows()) {
            logger.logWarning("Port-Freigabe nicht unterstützt auf dieser Plattform (nur Windows). Port " + port + " muss ggf. manuell freigegeben werden (z.B. lsof -i :" + port + " auf Unix).");
            return;
        }
        try {
            // netstat columns: protocol, local address, remote address, state, PID. Only TCP rows whose
            // local address ends in exactly ":port" and whose remote address ends in ":0" (listening)
            // count; PID 0 and this program's own PID are never killed. The exit codes are not
            // checked; success is judged only by the port probe below.
            String ownPid = String.valueOf(ProcessHandle.current().pid());
            Process process = new ProcessBuilder("netstat", "-ano").redirectErrorStream(true).start();
            Set<String> pids = new LinkedHashSet<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] col = line.trim().split("\\s+");
                    String pid = col[col.length - 1];
                    if (col.length >= 5 && col[0].equals("TCP") && col[1].endsWith(":" + port) && col[2].endsWith(":0")
                            && !pid.equals("0") && !pid.equals(ownPid)) {
                        pids.add(pid);
                    }
                }
            }
            process.waitFor();
            for (String pid : pids) {
                new ProcessBuilder("taskkill", "/f", "/pid", pid).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
            }
            
            // Warte kurz, bis Prozesse beendet sind
            safeSleep(1000);
            
            // Prüfe, ob Port jetzt frei ist
            if (!isPortInUse(port)) {
                logger.logInfo("Port " + port + " wurde erfolgreich freigegeben");
            } else {
                logger.logWarning("Port " + port + " konnte nicht vollständig freigegeben werden");
            }
        } catch (java.io.IOException e) {
            logger.logError("Fehler beim Freigeben von Port " + port + " (IO)", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, so its later sleeps end at once.
            Thread.currentThread().interrupt();
            logger.logError("Port-Freigabe unterbrochen für Port " + port, e);
        } catch (RuntimeException e) {
            logger.logError("Fehler beim Freigeben von Port " + port, e);
        }
    }
    
    /**
     * Sichere Sleep-Methode mit Interrupt-Behandlung.
     * 
     * @param milliseconds Wartezeit in Millisekunden
     * @return true wenn erfolgreich, false wenn unterbrochen
     */
    private static boolean safeSleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.logDebug("Wartezeit unterbrochen: " + milliseconds + "ms");
            return false;
        }
    }

    /**
     * Wartet die angegebene Zeit und zeigt sekündlich einen Countdown im Shutdown-Dialog.
     * 
     * @return true wenn die Wartezeit vollständig abgelaufen ist, false bei Unterbrechung
     */
    private static boolean waitForClientDisconnectCountdown(long waitMs) {
        // Negative waits are clamped to 0; the loop is skipped and true is returned at once.
        long remainingMs = Math.max(0, waitMs);
        while (remainingMs > 0) {
            // Rounds up to whole seconds so the dialog never shows 0 s while time remains. With
            // 5000 ms it shows 5, 4, 3, 2, 1; with 4500 ms it also starts at 5.
            long secondsRemaining = (remainingMs + 999) / 1000;
            ShutdownLoadingDialog.updateStatus("Warte auf Client-Trennung (" + secondsRemaining + "s)...");
            // The last step sleeps only the remainder, e.g. 500 ms of a 4500 ms wait, so the total
            // equals waitMs.
            long sleepMs = Math.min(1000L, remainingMs);
            if (!safeSleep(sleepMs)) {
                ShutdownLoadingDialog.updateStatus("Warte auf Client-Trennung unterbrochen - fahre fort...");
                return false;
            }
            remainingMs -= sleepMs;
        }
        return true;
    }
    
    // ===================================================================
    // baseDir-Ermittlung
    // ===================================================================
    
    /**
     * Ermittle das baseDir für den H2 TCP Server aus den konfigurierten Datenbankpfaden.
     * Prüft, ob das übergeordnete Verzeichnis existiert.
     * 
     * @return Das konfigurierte baseDir oder null, wenn keines gefunden wurde
     */
    private static String getBaseDir() {
        // Sources are tried in order. The first non-blank one wins even if its parent directory
        // does not exist, and the later sources are then not tried.
        try {
            // Primär: aufgelöster Produktions-Datenbankpfad aus Config
            String dbPath = Config.getResolvedProductionDatabasePath();
            // Fallback: DatabasePathManager
            if (dbPath == null || dbPath.trim().isEmpty()) {
                dbPath = DatabasePathManager.getCurrentDatabasePath();
            }
            // Fallback: Original Config getDatabasePath()
            if (dbPath == null || dbPath.trim().isEmpty()) {
                dbPath = Config.getDatabasePath();
            }
            // Fallback: db.shared.path - nur explizit konfigurierte Pfade verwenden
            if (dbPath == null || dbPath.trim().isEmpty()) {
                // The default is the empty string, not a database name, so without any configured
                // path the method returns null.
                dbPath = Config.get("db.shared.path", "");
            }
            
            if (dbPath != null && !dbPath.trim().isEmpty()) {
                // Entferne .mv.db Extension, wenn vorhanden
                if (dbPath.toLowerCase().endsWith(".mv.db")) {
                    dbPath = dbPath.substring(0, dbPath.length() - 6);
                }
                File dbFile = new File(dbPath);
                File parentDir = dbFile.getParentFile();
                if (parentDir != null && parentDir.exists() && parentDir.isDirectory()) {
                    // Absoluter Pfad bereinigen und Backslashes in Slashes konvertieren
                    String baseDir = parentDir.getAbsolutePath().replace("\\", "/");
                    logger.logDebug("H2 Server baseDir ermittelt: " + baseDir);
                    return baseDir;
                }
            }
        } catch (Exception e) {
            logger.logWarning("Fehler beim Ermitteln des H2 Server baseDir: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Ermittelt das konfigurierte baseDir für öffentlichen Zugriff
     * 
     * @return Das konfigurierte baseDir oder null, wenn keines gefunden wurde
     */
    public static String getConfiguredBaseDir() {
        // Same result as getBaseDir(), including null.
        return getBaseDir();
    }
    
    // ===================================================================
    // CLIENT DISCONNECT (Shared-DB Shutdown)
    // ===================================================================
    
    
    /**
     * Trennt alle Remote-Clients vom Datenbankserver.
     * 
     * Wird VOR dem Stoppen des H2 Database Servers beim Anwendungs-Shutdown
     * für Shared-DB aufgerufen, um Netzwerk-Clients sauber zu informieren,
     * dass der Server herunterfährt.
     * 
     * WICHTIG: Diese Methode ist im Client-Modus no-op.
     * Clients werden vom Server getrennt, nicht anders herum.
     * 
     * @return Anzahl der getrennten Clients, oder -1 bei Fehler
     */
    public static int disconnectAllRemoteClients() {
        // Nur bei Shared-DB aktuell relevant
        if (!Config.isSharedDatabaseEnabled()) {
            // Non-shared setups return 0 without connecting, even when a server runs for a network
            // path.
            logger.logDebug("Shared-DB nicht aktiviert - Client-Disconnect nicht nötig");
            return 0;
        }
        
        // Im Client-Modus: Nicht von hier aus Clients trennen
        if (Config.isClientMode()) {
            logger.logDebug("Client-Modus erkannt - Client-Disconnect wird vom Server durchgeführt");
            return 0;
        }
        
        // Prüfen, ob H2-Server läuft
        if (!isH2ServerRunning()) {
            logger.logDebug("H2-Server läuft nicht - keine Clients zu trennen");
            return 0;
        }

        logger.logInfo("=== Trenne alle Remote-Client-Verbindungen (Shared-DB Shutdown) ===");

        int disconnectedCount = 0;
        try {
            // Verbindung zur Hauptdatenbank
            try (Connection conn = DBConnectionManager.getConnection()) {
                if (conn == null || conn.isClosed()) {
                    logger.logWarning("Keine Datenbankverbindung verfügbar für Client-Disconnect");
                    return -1;
                }

                // Aktuelle Session-ID ermitteln
                long currentSessionId = -1;
                try (PreparedStatement stmt = conn.prepareStatement("SELECT SESSION_ID()");
                     ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        currentSessionId = rs.getLong(1);
                    }
                }

                // Zuerst prüfen, ob überhaupt Remote-Sessions existieren
                int remoteSessionCount = countRemoteSessions(conn, currentSessionId);
                // With no other session the method returns before writing or clearing the shutdown
                // signal, so the row stays as it was.
                if (remoteSessionCount == 0) {
                    logger.logInfo("Keine aktiven Client-Sessions gefunden");
                    return 0;
                }

                logger.logInfo("Sende Shutdown-Signal an " + remoteSessionCount + " verbundene Client(s)...");
                ShutdownLoadingDialog.updateStatus("Informiere " + remoteSessionCount + " Client(s) über Shutdown...");

                // SCHRITT 1: Shutdown-Signal in der Datenbank setzen
                writeShutdownSignal(conn);

                logger.logInfo("Warte " + CLIENT_NOTIFICATION_WAIT_MS + "ms");
                // Warte auf Client-Benachrichtigung - DB bleibt erreichbar!
                // Clients können nur "Gracefully Disconnect" ausführen, wenn die DB erreichbar ist.
                if (!waitForClientDisconnectCountdown(CLIENT_NOTIFICATION_WAIT_MS)) {
                    logger.logWarning("Wartezeit für Client-Benachrichtigung wurde unterbrochen - fahre mit Trennung fort");
                }

                ShutdownLoadingDialog.updateStatus("Trenne Client-Verbindungen...");

                // SCHRITT 2: Remote-Sessions trennen
                // Nur Sessions mit abweichender SESSION_ID
                String sessionQuery = "SELECT SESSION_ID, USER_NAME, CLIENT_ADDR, CLIENT_INFO " +
                    "FROM INFORMATION_SCHEMA.SESSIONS " +
                    "WHERE SESSION_ID <> ?";

                try (PreparedStatement stmt = conn.prepareStatement(sessionQuery)) {
                    stmt.setLong(1, currentSessionId);

                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            long sessionId = rs.getLong("SESSION_ID");
                            String userName = rs.getString("USER_NAME");
                            String clientAddr = rs.getString("CLIENT_ADDR");
                            String clientInfo = rs.getString("CLIENT_INFO");
                            String clientDisplay = (clientInfo != null && !clientInfo.isEmpty()) ? clientInfo :
                                                   (clientAddr != null ? clientAddr : "unbekannt");

                            logger.logInfo("Trenne Client-Session: ID=" + sessionId +
                                ", User=" + userName +
                                ", Adresse=" + (clientAddr != null ? clientAddr : "lokal") +
                                ", Info=" + (clientInfo != null ? clientInfo : "-"));

                            ShutdownLoadingDialog.updateStatus("Trenne Client: " + clientDisplay + "...");

                            // Session abbrechen mit CANCEL_SESSION
                            try (PreparedStatement cancelStmt = conn.prepareStatement(
                                    "CALL CANCEL_SESSION(?)")) {
                                cancelStmt.setLong(1, sessionId);
                                cancelStmt.execute();
                                // Counts successful CANCEL_SESSION calls, not confirmed
                                // disconnects. The recount after the 1 s pause below shows how
                                // many sessions are really left.
                                disconnectedCount++;
                                logger.logInfo("Client-Session " + sessionId + " erfolgreich abgebrochen");
                            } catch (SQLException cancelEx) {
                                logger.logWarning("Konnte Session " + sessionId + " nicht abbrechen: " + cancelEx.getMessage());
                            }
                        }
                    }
                }

                if (disconnectedCount > 0) {
                    ShutdownLoadingDialog.updateStatus(disconnectedCount + " Client(s) getrennt");
                    logger.logInfo("Insgesamt " + disconnectedCount + " Client-Session(s) abgebrochen");

                    // Prüfe ob Sessions wirklich beendet wurden
                    safeSleep(1000); // Kurz warten
                    // countRemoteSessions returns 0 on a query error, so an error here is logged
                    // as "Alle Client-Sessions erfolgreich getrennt".
                    int remainingSessions = countRemoteSessions(conn, currentSessionId);
                    if (remainingSessions > 0) {
                        logger.logWarning("Noch " + remainingSessions + " Client-Session(s) aktiv nach Abbruch - werden beim H2-Server-Stop zwangsgetrennt");
                    } else {
                        logger.logInfo("Alle Client-Sessions erfolgreich getrennt");
                    }
                }

                // Shutdown-Signal zurücksetzen (für nächsten Start)
                clearShutdownSignal(conn);

            } // Verbindung wird automatisch geschlossen
        } catch (SQLException e) {
            // Returns -1 on any SQLException, including one thrown after the signal was written.
            // The signal then stays set until the next clear.
            logger.logWarning("Fehler beim Trennen der Client-Verbindungen: " + e.getMessage());
            return -1;
        }
        return disconnectedCount;
    }

    /**
     * Zählt die Anzahl der Remote-Client-Sessions (exklusive aktueller Session).
     * 
     * @param conn Datenbankverbindung
     * @param currentSessionId Aktuelle Session-ID
     * @return Anzahl der Remote-Sessions
     */
    private static int countRemoteSessions(Connection conn, long currentSessionId) {
        String countQuery = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS " +
            "WHERE SESSION_ID <> ?";
        try (PreparedStatement countStmt = conn.prepareStatement(countQuery)) {
            countStmt.setLong(1, currentSessionId);
            try (ResultSet countRs = countStmt.executeQuery()) {
                if (countRs.next()) {
                    return countRs.getInt(1);
                }
            }
        } catch (SQLException e) {
            logger.logDebug("Fehler beim Zählen der Remote-Sessions: " + e.getMessage());
        }
        // 0 covers both "no other sessions" and a failed query; callers cannot tell them apart.
        return 0;
    }

    /**
     * Schreibt das Shutdown-Signal in die Datenbank.
     * MERGE INTO stellt sicher, dass der Eintrag existiert (oder erstellt wird).
     * 
     * @param conn Datenbankverbindung
     */
    private static void writeShutdownSignal(Connection conn) {
        try {
            // Server-Hostname ermitteln
            String hostInfo = InetAddress.getLocalHost().getHostName();
            
            // MERGE INTO: UPDATE wenn ID=1 existiert, sonst INSERT
            String mergeSql = "MERGE INTO SYSTEM_SHUTDOWN_SIGNAL " +
                    "(ID, SHUTDOWN_REQUESTED, SIGNAL_TIMESTAMP, SERVER_INFO) " +
                    "VALUES (1, TRUE, CURRENT_TIMESTAMP, ?)";
            
            try (PreparedStatement stmt = conn.prepareStatement(mergeSql)) {
                stmt.setString(1, hostInfo);
                stmt.executeUpdate();
                logger.logInfo("Shutdown-Signal in DB geschrieben (Server: " + hostInfo + ")");
            }
        } catch (Exception e) {
            logger.logWarning("Fehler beim Schreiben des Shutdown-Signals: " + e.getMessage());
            // Nicht kritisch - Trennung wird trotzdem fortgesetzt
        }
    }

    /**
     * Setzt das Shutdown-Signal zurück.
     * 
     * @param conn Datenbankverbindung
     */
    static void clearShutdownSignal(Connection conn) {
        // Affects only an existing row with ID 1. With no row the update changes nothing and
        // raises no error.
        String clearSql = "UPDATE SYSTEM_SHUTDOWN_SIGNAL SET " +
                "SHUTDOWN_REQUESTED = FALSE, " +
                "SIGNAL_TIMESTAMP = NULL, " +
                "SERVER_INFO = NULL " +
                "WHERE ID = 1";
        try (PreparedStatement stmt = conn.prepareStatement(clearSql)) {
            stmt.executeUpdate();
            logger.logDebug("Shutdown-Signal zurückgesetzt");
        } catch (SQLException e) {
            logger.logDebug("Fehler beim Zurücksetzen des Shutdown-Signals: " + e.getMessage());
        }
    }

    /**
     * Prüft, ob ein Shutdown-Signal in der Datenbank vorhanden ist.
     * 
     * @return true wenn Shutdown angefordert wurde, sonst false
     */
    public static boolean isShutdownSignalActive() {
        try (Connection conn = DBConnectionManager.getConnection()) {
            if (conn == null || conn.isClosed()) {
                return false;
            }
            String sql = "SELECT SHUTDOWN_REQUESTED FROM SYSTEM_SHUTDOWN_SIGNAL WHERE ID = 1";
            try (PreparedStatement stmt = conn.prepareStatement(sql);
                 ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // JDBC getBoolean maps SQL NULL to false, so a NULL flag counts as no shutdown
                    // request.
                    return rs.getBoolean("SHUTDOWN_REQUESTED");
                }
            }
        } catch (SQLException e) {
            logger.logDebug("Fehler beim Prüfen des Shutdown-Signals: " + e.getMessage());
        }
        return false;
    }

    /**
     * Setzt Shutdown-Signal beim Programmstart zurück, um alte Signale zu löschen.
     */
    public static void clearShutdownSignalOnStartup() {
        // Nur für Server-Modus relevant
        if (!Config.isSharedDatabaseEnabled() || Config.isClientMode()) {
            // Clients and non-shared setups leave the row alone; only the server process resets
            // it.
            return;
        }
        
        try (Connection conn = DBConnectionManager.getConnection()) {
            if (conn != null && !conn.isClosed()) {
                clearShutdownSignal(conn);
                logger.logInfo("Shutdown-Signal beim Start zurückgesetzt (Server-Modus)");
            }
        } catch (SQLException e) {
            logger.logDebug("Fehler beim Zurücksetzen des Shutdown-Signals beim Start: " + e.getMessage());
        }
    }
    
    /**
     * Setzt das SERVER_READY Flag.
     * Clients können mit waitForServerReady() auf dieses Flag warten.
     * 
     * @param ready true wenn Server bereit, false wenn nicht
     */
    public static void setServerReady(boolean ready) {
        // Nur für Server-Modus relevant
        if (!Config.isSharedDatabaseEnabled() || Config.isClientMode()) {
            return;
        }
        
        // Fallback-Warnung für diesen internen Verbindungsaufbau unterdrücken
        DBConnectionManager.setFallbackWarningTemporarilySuppressed(true);
        try (Connection conn = DBConnectionManager.getConnection()) {
            if (conn == null || conn.isClosed()) {
                return;
            }
            
            // Only updates the existing row ID=1 and never creates it. If the row is missing,
            // isServerReady() keeps returning false and waitForServerReady() runs into its
            // timeout.
            String updateSql = "UPDATE SYSTEM_SHUTDOWN_SIGNAL SET SERVER_READY = ? WHERE ID = 1";
            try (PreparedStatement stmt = conn.prepareStatement(updateSql)) {
                stmt.setBoolean(1, ready);
                stmt.executeUpdate();
                logger.logInfo("SERVER_READY auf " + ready + " gesetzt");
            }
        } catch (SQLException e) {
            logger.logDebug("Fehler beim Setzen von SERVER_READY: " + e.getMessage());
        } finally {
            DBConnectionManager.setFallbackWarningTemporarilySuppressed(false);
        }
    }
    
    /**
     * Prüft, ob der Server laut DB-Flag bereit ist.
     * 
     * @return true wenn SERVER_READY = true
     */
    public static boolean isServerReady() {
        try (Connection conn = DBConnectionManager.getConnection()) {
            if (conn == null || conn.isClosed()) {
                return false;
            }
            
            String sql = "SELECT SERVER_READY FROM SYSTEM_SHUTDOWN_SIGNAL WHERE ID = 1";
            try (PreparedStatement stmt = conn.prepareStatement(sql);
                 ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // A NULL SERVER_READY reads as false, the same as "not ready".
                    return rs.getBoolean("SERVER_READY");
                }
            }
        } catch (SQLException e) {
            logger.logDebug("Fehler beim Prüfen von SERVER_READY: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * Wartet bis SERVER_READY true ist oder Timeout erreicht wird.
     * 
     * @param timeoutMs Maximale Wartezeit in Millisekunden
     * @return true wenn Server innerhalb der Timeout-Zeit bereit wurde
     */
    public static boolean waitForServerReady(long timeoutMs) {
        long startTime = System.currentTimeMillis();
        long pollInterval = 500; // Alle 500ms prüfen
        
        logger.logInfo("Warte auf SERVER_READY (Timeout: " + timeoutMs + "ms)...");
        
        // A timeout of 0 or less returns false without a single check. Each check opens a new
        // connection, so a slow connect can push the total wait past timeoutMs.
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            if (isServerReady()) {
                long elapsed = System.currentTimeMillis() - startTime;
                logger.logInfo("Server ist bereit nach " + elapsed + "ms");
                return true;
            }
            
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.logDebug("waitForServerReady unterbrochen");
                return false;
            }
        }
        
        logger.logWarning("Timeout beim Warten auf SERVER_READY (" + timeoutMs + "ms)");
        return false;
    }
}
