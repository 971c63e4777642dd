/*
 * Keeps one copy of the application running by holding an exclusive FileLock on a lock file in the
 * directory returned by DBPathHelper.getBasePath(). checkAndCreateLock first calls
 * isAnotherInstanceRunning, which probes the file with tryLock. If the file is not locked, it
 * reads the PID from the "pid|timestamp|version" content and asks tasklist and wmic whether that
 * process still matches. If no other instance is found, createLockFile writes fresh content and
 * keeps the channel and its lock in static fields until deleteLockFile releases them and deletes
 * the file; a shutdown hook also calls deleteLockFile. When deletion fails, a ".delete" marker
 * file is left beside the lock file, and cleanupOldLockFiles acts on it at the start of the next
 * check or create.
 */
package core;

import com.formdev.flatlaf.FlatLightLaf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import util.LogManager;

/**
 * Verwaltet das Single-Instance-Prinzip für Cidaris
 * Prüft beim Start, ob bereits eine Instanz läuft und verhindert mehrfache Starts
 * 
 */
public class SingleInstanceManager {
    
    /**
     * Shared logger used by every method, including the shutdown hook thread.
     */
    private static final LogManager logger = LogManager.getInstance();
    private static final String LOCK_FILE_NAME = "cidaris.lock";
    /**
     * Static initializers run in textual order, so LOCK_DIR is resolved before LOCK_FILE_PATH
     * below is built from it.
     */
    private static final String LOCK_DIR = getLockDirectory();
    private static final Path LOCK_FILE_PATH = Paths.get(LOCK_DIR, LOCK_FILE_NAME);
    /**
     * True only after createLockFile has obtained its FileLock; cleared again by deleteLockFile or
     * by the error path of createLockFile.
     */
    private static volatile boolean isLocked = false;
    /**
     * Channel that carries this process's lock; it must stay open for the whole run, because
     * closing the channel also releases the lock.
     */
    private static volatile RandomAccessFile lockRaf = null;
    /**
     * Lock held by this process, non-null only while an instance owns the file; deleteLockFile
     * releases it before it closes lockRaf.
     */
    private static volatile FileLock fileLock = null;
    /**
     * Keeps repeated successful createLockFile calls from adding more than one shutdown hook per
     * JVM.
     */
    private static volatile boolean shutdownHookRegistered = false;
    /**
     * Monitor used by createLockFile and deleteLockFile; local FileLock variables named lock in
     * other methods shadow this field within their own scope.
     */
    private static final Object lock = new Object(); // Für Thread-Sicherheit
    
    /**
     * Ermittelt das Lock-Verzeichnis für Cidaris
     * 
     */
    private static String getLockDirectory() {
        // The lock file shares its base directory with the database files, so instances that use
        // the same base path exclude each other.
        return DBPathHelper.getBasePath();
    }
    
    
    /**
     * Prüft, ob bereits eine Cidaris-Instanz läuft (mit FileLock-Prüfung)
     * 
     */
    public static boolean isAnotherInstanceRunning() {
        // Any unexpected failure in the outer catch returns false, so an error during the check
        // lets startup continue.
        try {
            // Stelle sicher, dass das Verzeichnis existiert
            File lockDir = new File(LOCK_DIR);
            if (!lockDir.exists()) {
                // The result of mkdirs is not checked; if the directory still cannot be created,
                // later file operations throw and the outer catch returns false.
                lockDir.mkdirs();
            }
            
            // Bereinige alte Lock-Dateien bevor wir prüfen
            cleanupOldLockFiles();
            
            // cleanupOldLockFiles has already run at this point, so a file named by a ".delete"
            // marker, or one older than two full hours and not locked, is gone before this
            // existence check.
            File lockFile = LOCK_FILE_PATH.toFile();
            
            // Wenn Lock-Datei existiert, prüfe ob sie gesperrt ist
            if (lockFile.exists()) {
                // tryLock returns null when another process holds a lock on the file. It throws
                // OverlappingFileLockException when this same JVM already holds one, for example
                // after its own createLockFile call; both cases are reported as a running
                // instance.
                try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw")) {
                    FileLock lock = raf.getChannel().tryLock();
                    
                    // A null lock means another process currently holds the file.
                    if (lock == null) {
                        // Datei ist gesperrt - andere Instanz läuft
                        logger.logWarning("Lock-Datei ist bereits gesperrt - andere Instanz läuft");
                        return true;
                    } else {
                        // Datei ist nicht gesperrt - prüfe Inhalt
                        lock.release(); // Gib das Lock sofort frei
                        
                        try {
                            // The content written by createLockFile looks like
                            // "12345|<timestamp>|<version>", and only parts[0], here "12345", is
                            // used. An empty file splits into a single empty string, which gives
                            // an empty pid and takes the deletion branch below.
                            String lockContent = Files.readString(LOCK_FILE_PATH);
                            String[] parts = lockContent.split("\\|");
                            String pid = parts.length >= 1 ? parts[0].trim() : "";
                            
                            // A file without a PID cannot name its owner, so it counts as stale.
                            if (pid.isEmpty()) {
                                // Ungültige Lock-Datei - lösche sie
                                logger.logWarning("Ungültige Lock-Datei gefunden - wird gelöscht");
                            try {
                                deleteLockFile();
                                // deleteLockFile also releases the static lock fields; in a
                                // process that has not locked anything yet, those fields are null
                                // and only the file is removed.
                                return false;
                            }
                            catch ( Exception e ) {
                                // A failed deletion still allows startup, because the probe above
                                // found nothing holding the file.
                                logger.logInfo( "Lock-Datei konnte nicht gelöscht werden (wird beim nächsten Start versucht): " + e.getMessage() );
                                // Trotzdem zurückgeben, dass keine andere Instanz läuft
                                return false;
                            }
                        }
                            
                            // Prüfe ob der Prozess noch läuft
                            if (!isProcessRunning(pid) || !isCidarisProcess(pid)) {
                                // Alte Lock-Datei - lösche sie
                                logger.logInfo("Alte Lock-Datei gefunden - Prozess läuft nicht mehr");
                            // Reached when tasklist finds no java.exe with that PID, when the
                            // command fails, or when wmic shows a command line with neither
                            // marker. isProcessRunning already calls isCidarisProcess itself, so
                            // the second call in the condition only repeats that query.
                            try {
                                deleteLockFile();
                                return false;
                            }
                            catch ( Exception e ) {
                                logger.logInfo( "Lock-Datei konnte nicht gelöscht werden (wird beim nächsten Start versucht): " + e.getMessage() );
                                // Trotzdem zurückgeben, dass keine andere Instanz läuft
                                return false;
                            }
                        }
                        else {
                                // Andere Instanz läuft
                        logger.logWarning("Andere Cidaris-Instanz läuft bereits (PID: " + pid + ")");
                        // Both checks passed: the file is unlocked, but its PID still belongs to a
                        // matching Java process.
                        return true;
                            }
                        }
                        catch ( Exception readException ) {
                            // A file that cannot be read, for example because of an I/O error, is
                            // handled like an invalid one and removed.
                            logger.logWarning("Lock-Datei kann nicht gelesen werden - wird gelöscht");
                            try {
                                deleteLockFile();
                                return false;
                            }
                            catch ( Exception e ) {
                                logger.logInfo("Lock-Datei konnte nicht gelöscht werden (wird beim nächsten Start versucht): " + e.getMessage() );
                                // Trotzdem zurückgeben, dass keine andere Instanz läuft
                                return false;
                            }
                        }
                    }
                } catch (OverlappingFileLockException e) {
                    // Datei ist bereits gesperrt
                    logger.logWarning("Lock-Datei ist bereits gesperrt - andere Instanz läuft");
                    // Thrown when this JVM already holds an overlapping lock on the file, so the
                    // running instance is this one or one of its threads.
                    return true;
                } catch (IOException e) {
                    // Datei kann nicht geöffnet werden - wahrscheinlich gesperrt
                    logger.logWarning("Lock-Datei kann nicht geöffnet werden - andere Instanz läuft möglicherweise");
                    // An IOException while opening the file or calling tryLock is read as "in
                    // use", so startup is refused instead of allowed.
                    return true;
                }
            }
            
            // Lock-Datei existiert nicht
            return false;
            
        } catch (Exception e) {
            // Also catches failures from mkdirs or cleanup that were not handled further in.
            logger.logError("Fehler bei der Single-Instance-Prüfung", e);
            // Im Fehlerfall wird der Start erlaubt
            return false;
        }
    }
    
    /**
     * Erstellt die Lock-Datei für die aktuelle Instanz (mit FileLock)
     * 
     */
    public static boolean createLockFile() {
        // Returns early when a valid lock from an earlier successful call is already held, so
        // calling createLockFile twice does not rewrite the file.
        synchronized (lock) {
            // Wenn bereits ein gültiges FileLock gehalten wird, ist alles in Ordnung
            if (isLocked && fileLock != null && fileLock.isValid()) {
                logger.logDebug("Lock-Datei ist bereits erstellt und gesperrt");
                return true;
            }
        }
        synchronized (lock) {
            // All file work runs under the monitor, so deleteLockFile from the shutdown hook
            // cannot run halfway through creation. cleanupOldLockFiles may call deleteLockFile
            // here; Java monitors are reentrant, so this does not deadlock.
            try {
                // Stelle sicher, dass das Verzeichnis existiert
                File lockDir = new File(LOCK_DIR);
                if (!lockDir.exists()) {
                    lockDir.mkdirs();
                }
                
                // Bereinige alte Lock-Dateien bevor wir eine neue erstellen
                cleanupOldLockFiles();
                
            	// This is the same file that isAnotherInstanceRunning checked; its probe is
            	// repeated here because the file may have changed since that check.
            	File lockFile = LOCK_FILE_PATH.toFile();
            	
                // Prüfe, ob bereits eine Lock-Datei existiert und ob sie gesperrt ist
                if (lockFile.exists()) {
                    // Both the raf and the probe lock are closed by try-with-resources before the
                    // file is rewritten. An IOException from opening the file is not caught here;
                    // it goes to the outer catch, which returns false.
                    try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
                         FileLock lock = raf.getChannel().tryLock()) {
                        
                        // Another process holds the file, so this call gives up without
                        // overwriting its content.
                        if (lock == null) {
                            // Datei ist gesperrt - andere Instanz läuft bereits
                            logger.logWarning("Lock-Datei ist bereits gesperrt - andere Instanz läuft");
                            return false;
                        } else {
                            // Datei ist nicht gesperrt - wird neu geschrieben
                            lock.release();
                        }
                    } catch (OverlappingFileLockException e) {
                        // Datei ist bereits gesperrt
                        logger.logWarning("Lock-Datei ist bereits gesperrt - andere Instanz läuft");
                        // This JVM already holds a lock on the file through another channel.
                        return false;
                    }
                }
                
                // Erstelle Lock-Datei mit Prozess-ID und Zeitstempel
                String pid = getCurrentProcessId();
                // The timestamp is only written for reference; the reading side uses nothing but
                // the PID field.
                String timestamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                // Falls back to "0.0.0" when the configuration has no app.version entry.
                String version = Config.get("app.version", "0.0.0");
                
                // The "|" separator must match the split in isAnotherInstanceRunning, which takes
                // the first field as the PID.
                String lockContent = pid + "|" + timestamp + "|" + version;
                
                // FileWriter truncates the file, so leftover content from an earlier run cannot
                // follow the new PID.
                try (FileWriter writer = new FileWriter(lockFile)) {
                    writer.write(lockContent);
                    writer.flush();
                }
                
                // Öffne RandomAccessFile für das Locking
                lockRaf = new RandomAccessFile(lockFile, "rw");
                // The lock is taken only after the content is written, on a fresh channel that
                // stays open in lockRaf. Between the write and this call the file is briefly
                // unlocked.
                fileLock = lockRaf.getChannel().tryLock();
                
                // Another process took the lock in the gap after the write; the channel is closed
                // and the static field is cleared so that no half-open state remains.
                if (fileLock == null) {
                    logger.logWarning("Konnte Lock-Datei nicht sperren");
                    try {
                        lockRaf.close();
                    } catch (Exception e) {
                        // Ignoriere Fehler beim Schließen
                    }
                    lockRaf = null;
                    return false;
                }
                
                // Set only after the lock exists, which is what the early-return check at the top
                // relies on.
                isLocked = true;
                logger.logInfo("Lock-Datei erstellt und gesperrt: " + LOCK_FILE_PATH);
                
                // Registriere Shutdown-Hook zum Löschen der Lock-Datei
                if (!shutdownHookRegistered) {
                    try {
                        // The hook calls deleteLockFile on JVM exit; that method takes the monitor
                        // itself, so the hook does not need to synchronize.
                        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                            try {
                                logger.logInfo("SingleInstanceManager Shutdown-Hook ausgeführt");
                                deleteLockFile();
                            } catch (Exception e) {
                                logger.logError("Fehler im SingleInstanceManager Shutdown-Hook", e);
                            }
                        }, "SingleInstanceManager-Shutdown-Hook"));
                        // The flag is set only after addShutdownHook succeeds, so a failed
                        // registration is tried again on the next successful call.
                        shutdownHookRegistered = true;
                        // Logged at debug level because registration happens at most once per JVM.
                        logger.logDebug("Shutdown-Hook registriert");
                    } catch (IllegalStateException e) {
                        // Shutdown-Hook kann nicht registriert werden, wenn Shutdown bereits in Gang ist
                        logger.logDebug("Shutdown-Hook konnte nicht registriert werden (Shutdown bereits in Gang)");
                    } catch (Exception e) {
                        // A failure to register only loses cleanup on exit; the lock is still
                        // held, and the method still returns true.
                        logger.logWarning("Fehler beim Registrieren des Shutdown-Hooks: " + e.getMessage());
                    }
                }
                
                // The caller now owns the lock until deleteLockFile runs or the process ends.
                return true;
                
            } catch (Exception e) {
                // Undoes any partly built state, releasing the lock and then closing the channel,
                // so that a later call starts from nothing; the written file may stay on disk.
                logger.logError("Fehler beim Erstellen der Lock-Datei", e);
                if (fileLock != null) {
                    try {
                        fileLock.release();
                    } catch (Exception ex) {
                        // Ignoriere Fehler beim Freigeben
                    }
                    fileLock = null;
                }
                if (lockRaf != null) {
                    try {
                        lockRaf.close();
                    } catch (Exception ex) {
                        // Ignoriere Fehler beim Schließen
                    }
                    lockRaf = null;
                }
                isLocked = false;
                return false;
            }
        }
    }
    
    /**
     * Löscht die Lock-Datei (beim Beenden)
     * 
     */
    public static void deleteLockFile() {
        // The order matters: FileLock.release throws ClosedChannelException once its channel is
        // closed, so the lock is released before lockRaf is closed. This method is also called
        // from isAnotherInstanceRunning and cleanupOldLockFiles, to remove a file that this
        // process never locked.
        synchronized (lock) {
            // Gib zuerst das FileLock frei
            if (fileLock != null) {
                try {
                    fileLock.release();
                    logger.logInfo("FileLock freigegeben");
                } catch (Exception e) {
                    logger.logWarning("Fehler beim Freigeben des FileLocks: " + e.getMessage());
                }
                fileLock = null;
            }
            
            // Schließe dann die RandomAccessFile
            if (lockRaf != null) {
                try {
                    lockRaf.close();
                    logger.logInfo("RandomAccessFile geschlossen");
                } catch (Exception e) {
                    logger.logWarning("Fehler beim Schliessen des RandomAccessFile: " + e.getMessage());
                }
                lockRaf = null;
            }
            
            // Versuche nun, die Lock-Datei zu löschen
            final int maxAttempts = 5;
            // Each failure falls into one of the two catch blocks below. Up to five attempts are
            // made with one second of sleep between them, so the method waits about four seconds
            // before it writes the marker.
            try {
                if (Files.exists(LOCK_FILE_PATH)) {
                    // An interrupt during a sleep restores the interrupt flag and leaves the loop
                    // without writing a marker.
                    for (int attempt = 1; attempt <= maxAttempts; attempt++) {
                        try {
                            // Setze ggf. Schreibschutz-Attribute zurück (nur für Windows gedacht, ignoriert Fehler sonst)
                            try {
                                // Clears DOS attributes that can block deletion; filesystems
                                // without a DOS attribute view throw, and that is ignored.
                                Files.setAttribute(LOCK_FILE_PATH, "dos:readonly", false);
                                Files.setAttribute(LOCK_FILE_PATH, "dos:hidden", false);
                            } catch (Exception ignore) {
                                // Ignoriere, wenn Attribute nicht unterstützt werden
                            }
                            
                            Files.delete(LOCK_FILE_PATH);
                            // isLocked is cleared only once the file is really gone, or when it
                            // was already absent.
                            isLocked = false;
                            logger.logInfo("Lock-Datei erfolgreich gelöscht: " + LOCK_FILE_PATH);
                            
                            // Lösche auch ein mögliches Delete-Marker
                            Path deleteMarkerPath = LOCK_FILE_PATH.resolveSibling(LOCK_FILE_NAME + ".delete");
                            // A marker left by an earlier failed run is no longer needed once the
                            // lock file is deleted.
                            if (Files.exists(deleteMarkerPath)) {
                                try {
                                    Files.delete(deleteMarkerPath);
                                    logger.logInfo("Delete-Marker ebenfalls gelöscht");
                                } catch (Exception markerException) {
                                    logger.logDebug("Konnte Delete-Marker nicht löschen: " + markerException.getMessage());
                                }
                            }
                            // Success ends the retry loop at once.
                            return;
                            
                        } catch (FileSystemException fse) {
                            // Lock-Datei von anderem Prozess belegt
                            if (attempt < maxAttempts) {
                                // FileSystemException covers errors such as access denied while
                                // another process still has the file open.
                                logger.logDebug("Versuch " + attempt + " fehlgeschlagen (Lock-Datei noch belegt), warte 1000ms…");
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ie) {
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            } else {
                                // On the fifth failure the marker tells cleanupOldLockFiles to
                                // delete the file at the next start; the loop then ends because
                                // attempt equals maxAttempts.
                                logger.logInfo("Lock-Datei wird von anderem Prozess verwendet - setze Delete-Marker für nächsten Start");
                                try {
                                    // Erstelle eine Marker-Datei, die beim nächsten Start zeigt, dass die Lock-Datei gelöscht werden soll
                                    Path deleteMarkerPath = LOCK_FILE_PATH.resolveSibling(LOCK_FILE_NAME + ".delete");
                                    // Only the existence of the marker is checked later, never its
                                    // content.
                                    Files.writeString(deleteMarkerPath, "delete_on_next_start");
                                    logger.logInfo("Delete-Marker gesetzt für nächsten Start");
                                } catch (Exception markerException) {
                                    logger.logWarning("Konnte Delete-Marker nicht setzen: " + markerException.getMessage());
                                }
                            }
                        } catch (Exception deleteException) {
                            // Other exceptions follow the same retry and marker steps as
                            // FileSystemException, with warning-level logging.
                            if (attempt < maxAttempts) {
                                logger.logWarning("Versuch " + attempt + " fehlgeschlagen, warte 1000ms...");
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ie) {
                                    Thread.currentThread().interrupt();
                                    break; // Unterbreche Versuche bei Interruption
                                }
                            } else {
                                // The "5" in this message matches maxAttempts.
                                logger.logWarning("Lock-Datei konnte nach 5 Versuchen nicht gelöscht werden - setze Delete-Marker");
                                try {
                                    // Erstelle Delete-Marker für nächsten Start
                                    Path deleteMarkerPath = LOCK_FILE_PATH.resolveSibling(LOCK_FILE_NAME + ".delete");
                                    Files.writeString(deleteMarkerPath, "delete_on_next_start");
                                    logger.logInfo("Delete-Marker gesetzt für nächsten Start");
                                } catch (Exception markerException) {
                                    logger.logWarning("Konnte Delete-Marker nicht setzen: " + markerException.getMessage());
                                }
                            }
                        }
                    }
                } else {
                    // Nothing to delete, but a leftover marker is still removed so that it does
                    // not trigger a needless cleanup next time.
                    logger.logInfo("Lock-Datei existiert nicht - bereits gelöscht");
                    isLocked = false;
                    
                    // Lösche auch ein mögliches Delete-Marker
                    Path deleteMarkerPath = LOCK_FILE_PATH.resolveSibling(LOCK_FILE_NAME + ".delete");
                    if (Files.exists(deleteMarkerPath)) {
                        try {
                            Files.delete(deleteMarkerPath);
                            logger.logInfo("Delete-Marker ebenfalls gelöscht");
                        } catch (Exception markerException) {
                            logger.logDebug("Konnte Delete-Marker nicht löschen: " + markerException.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
            // Reached if Files.exists or the marker handling throws outside the retry loop; a
            // marker is still attempted.
            logger.logWarning("Unerwarteter Fehler beim Löschen der Lock-Datei: " + e.getMessage());
                // Versuche trotzdem einen Delete-Marker zu setzen
                try {
                    Path deleteMarkerPath = LOCK_FILE_PATH.resolveSibling(LOCK_FILE_NAME + ".delete");
                    Files.writeString(deleteMarkerPath, "delete_on_next_start");
                    logger.logInfo("Delete-Marker gesetzt für nächsten Start");
                } catch (Exception markerException) {
                    logger.logWarning("Konnte Delete-Marker nicht setzen: " + markerException.getMessage());
                }
            }
        }
    }
    
    /**
     * Prüft, ob ein Prozess mit der gegebenen PID noch läuft (Windows-spezifisch)
     * 
     */
    private static boolean isProcessRunning(String pid) {
        // Both handles are kept outside the try so that finally can close the reader and destroy
        // the child process on every path.
        Process process = null;
        BufferedReader reader = null;
        
        try {
            // Windows-spezifische Implementierung
            ProcessBuilder processBuilder = new ProcessBuilder(
                "tasklist", "/FI", "PID eq " + pid, "/FI", "IMAGENAME eq java.exe");
            // tasklist exists only on Windows. Elsewhere, start throws, the method returns false,
            // and the file counts as stale unless the tryLock probe already found it held.
            process = processBuilder.start();
            
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // The two /FI filters already narrow the output to rows for that PID and java.exe; the
            // loop ends at the first row that also passes isCidarisProcess.
            while ((line = reader.readLine()) != null) {
                // Header and message lines from tasklist contain neither the PID nor java.exe, so
                // they are skipped.
                if (line.contains(pid) && line.contains("java.exe")) {
                    // Prüfe, ob es wirklich Cidaris ist
                    if (isCidarisProcess(pid)) {
                        return true;
                    }
                }
            }
            // No matching row means the recorded process is gone or is not a java.exe process.
            return false;
            
        } catch (Exception e) {
            // Errors count as "not running", which makes the caller treat the lock file as stale.
            logger.logError("Fehler bei der Prozessprüfung", e);
            return false;
        } finally {
            // Output may be left partly unread after an early return, so destroy also ends the
            // child process.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // Ignoriere Fehler beim Schließen
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    // Ignoriere Fehler beim Beenden des Prozesses
                }
            }
        }
    }
    
    /**
     * Bereinigt alte Lock-Dateien, die von abgestürzten Prozessen stammen
     * 
     */
    private static void cleanupOldLockFiles() {
        // Runs before every check and every create, and all of its failures are only logged.
        try {
            // Prüfe auf Delete-Marker
            Path deleteMarkerPath = LOCK_FILE_PATH.resolveSibling(LOCK_FILE_NAME + ".delete");
            // The marker exists only if an earlier deleteLockFile gave up after its retries.
            if (Files.exists(deleteMarkerPath)) {
                logger.logInfo("Delete-Marker gefunden, lösche alte Lock-Datei");
                try {
                    // If the lock file is already gone, only the marker is removed.
                    if (Files.exists(LOCK_FILE_PATH)) {
                        // Versuche zuerst FileLock freizugeben
                        if (fileLock != null) {
                            try {
                                // Releases any lock this process holds so that it cannot block its
                                // own deletion; the static fields keep their references.
                                fileLock.release();
                            } catch (Exception e) {
                                // Ignoriere Fehler beim Freigeben
                            }
                        }
                        if (lockRaf != null) {
                            try {
                                lockRaf.close();
                            } catch (Exception e) {
                                // Ignoriere Fehler beim Schließen
                            }
                        }
                        
                        // Versuche Attribute zurücksetzen
                        try {
                            // Same attribute reset as in deleteLockFile; it is ignored where DOS
                            // attributes are not supported.
                            Files.setAttribute(LOCK_FILE_PATH, "dos:readonly", false);
                            Files.setAttribute(LOCK_FILE_PATH, "dos:hidden", false);
                        } catch (Exception e) {
                            // Ignoriere, wenn Attribute nicht unterstützt werden
                        }
                        
                        // Throws if the file is still in use, which leads to the catch below.
                        Files.delete(LOCK_FILE_PATH);
                        logger.logInfo("Alte Lock-Datei gelöscht");
                    }
                    // Lösche das Delete-Marker
                    Files.delete(deleteMarkerPath);
                    // Reached only after the lock file was deleted or was found already absent.
                    logger.logInfo("Delete-Marker gelöscht");
                } catch (Exception e) {
                    // The marker is removed even when the lock file could not be deleted, so each
                    // marker leads to at most one forced deletion.
                    logger.logWarning("Konnte alte Lock-Datei oder Delete-Marker nicht löschen: " + e.getMessage());
                    // Versuche trotzdem Delete-Marker zu löschen
                    try {
                        if (Files.exists(deleteMarkerPath)) {
                            Files.delete(deleteMarkerPath);
                            logger.logInfo("Delete-Marker gelöscht (Lock-Datei wird noch verwendet)");
                        }
                    } catch (Exception markerException) {
                        logger.logDebug("Konnte Delete-Marker nicht löschen: " + markerException.getMessage());
                    }
                }
            }
            
            // Prüfe auf sehr alte Lock-Dateien (älter als 1 Stunde)
            if (Files.exists(LOCK_FILE_PATH)) {
                // The age test uses the file's modification time, which is set when createLockFile
                // writes the file and is not updated while the instance runs.
                try {
                    long lastModified = Files.getLastModifiedTime(LOCK_FILE_PATH).toMillis();
                    long currentTime = System.currentTimeMillis();
                    // Integer division rounds down, so 119 minutes gives 1 and does not pass the
                    // "> 1" test, while 7,200,000 ms gives 2 and does. The file must therefore be
                    // at least two full hours old.
                    long ageInHours = (currentTime - lastModified) / (1000 * 60 * 60);
                    
                    // Keeps a long-running instance that still holds the lock from having its file
                    // deleted just because the file is old.
                    boolean heldElsewhere = false;
                    if (ageInHours > 1) {
                        // The probe runs only for old files, and its lock and channel are closed
                        // by try-with-resources before any deletion.
                        try (RandomAccessFile raf = new RandomAccessFile(LOCK_FILE_PATH.toFile(), "rw");
                             FileLock probe = raf.getChannel().tryLock()) {
                            // A null probe means another process holds the lock.
                            heldElsewhere = probe == null;
                        } catch (OverlappingFileLockException e) {
                            heldElsewhere = true;
                        }
                    }
                    
                    // Deletes only files that are old and held by no one, including none held by
                    // this JVM, which would have raised OverlappingFileLockException.
                    if (ageInHours > 1 && !heldElsewhere) {
                        logger.logWarning("Lock-Datei ist älter als 1 Stunde - wird gelöscht");
                        deleteLockFile();
                    }
                } catch (Exception e) {
                    // Covers errors from reading the modification time or opening the probe.
                    logger.logWarning("Konnte Alter der Lock-Datei nicht prüfen: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Covers failures in the marker handling outside its own try blocks.
            logger.logWarning("Fehler beim Bereinigen alter Lock-Dateien: " + e.getMessage());
        }
    }
    
    /**
     * Prüft, ob der Prozess mit der gegebenen PID ein Cidaris-Prozess ist
     * 
     */
    private static boolean isCidarisProcess(String pid) {
        // Same resource pattern as isProcessRunning: the child process is always destroyed in
        // finally.
        Process process = null;
        BufferedReader reader = null;
        
        try {
            // Verwende wmic um Prozessdetails zu erhalten
            ProcessBuilder processBuilder = new ProcessBuilder(
                "wmic", "process", "where", "ProcessId=" + pid, "get", "CommandLine", "/format:csv");
            // wmic is a Windows command; where it is missing, start throws and the method returns
            // false.
            process = processBuilder.start();
            
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            
            // Every output line is checked, header included; the CSV header holds neither marker.
            while ((line = reader.readLine()) != null) {
                if (line.contains("starter.Main") || line.contains("Cidaris")) {
                    // A case-sensitive substring match on "starter.Main" or "Cidaris" anywhere in
                    // the command line is enough.
                    return true;
                }
            }
            // A command line without either marker is treated as a different program that reused
            // the PID.
            return false;
            
        } catch (Exception e) {
            // A failed query counts as "not this application", so isAnotherInstanceRunning then
            // treats the lock file as stale.
            logger.logError("Fehler bei der Cidaris-Prozessprüfung", e);
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // Ignoriere Fehler beim Schließen
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e1) {
                    // Ignoriere Fehler beim Beenden des Prozesses
                }
            }
        }
    }
    
    /**
     * Gibt die aktuelle Prozess-ID zurück (aus dem Namen der Runtime-MXBean)
     * 
     */
    private static String getCurrentProcessId() {
        try {
            // On common JVMs the name has the form "pid@host", for example "12345@host", which
            // gives "12345"; a name without "@" is returned whole.
            String processName = ManagementFactory.getRuntimeMXBean().getName();
            return processName.split("@")[0];
        } catch (Exception e) {
            logger.logError("Fehler beim Ermitteln der Prozess-ID", e);
            // "unknown" is then written as the PID field, and later readers check it like any
            // other PID.
            return "unknown";
        }
    }
    
    /**
     * Zeigt eine Warnung an, dass bereits eine Instanz läuft
     * 
     */
    public static void showAlreadyRunningWarning() {
        try {
            // FlatLaf für den Dialog initialisieren
            try {
                // FlatLightLaf.setup changes the look and feel for the whole JVM; the two
                // UIManager.put calls copy the panel and label colors into the option pane.
                FlatLightLaf.setup();
                UIManager.put("OptionPane.background", UIManager.getColor("Panel.background"));
                UIManager.put("OptionPane.messageForeground", UIManager.getColor("Label.foreground"));
            } catch (Exception e) {
                logger.logWarning("FlatLaf konnte nicht initialisiert werden für Warnung: " + e.getMessage());
            }
            
            // The null parent centers the dialog on screen. The call blocks until the user closes
            // it, so the caller returns only after that.
            JOptionPane.showMessageDialog(
                null,
                "Cidaris läuft bereits.\n\nBitte schliessen Sie zuerst die andere Instanz,\nbevor Sie eine neue starten.",
                "Cidaris läuft bereits",
                JOptionPane.WARNING_MESSAGE
            );
        } catch (Exception e) {
            // The fallback shows the same dialog again; an exception thrown by this second call
            // reaches the caller.
            logger.logError("Fehler beim Anzeigen der Warnung", e);
            // Fallback ohne FlatLaf
            JOptionPane.showMessageDialog(
                null,
                "Cidaris läuft bereits.\n\nBitte schliessen Sie zuerst die andere Instanz,\nbevor Sie eine neue starten.",
                "Cidaris läuft bereits",
                JOptionPane.WARNING_MESSAGE
            );
        }
    }
    
    /**
     * Prüft auf eine laufende Instanz und erstellt andernfalls die Lock-Datei
     * 
     */
    public static boolean checkAndCreateLock() {
        // Refuses startup with a dialog when another instance is found; otherwise it returns the
        // result of createLockFile, which repeats cleanup and the lock probe under the monitor.
        if (isAnotherInstanceRunning()) {
            showAlreadyRunningWarning();
            return false;
        }
        
        return createLockFile();
    }
}
