package core.db.h2;

import core.Config;
import core.DBConnectionManager;
import core.DBPathHelper;
import core.DatabasePathManager;

import gui.dialog.LoadingDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.h2.tools.RunScript;
import org.h2.tools.Script;

import util.BackupManager;
import util.LogManager;

/**
 * Verwaltungsklasse für H2-Datenbankreparatur und Backup-Wiederherstellung.
 * 
 * <p>Stellt umfassende Reparatur- und Wiederherstellungsfunktionen bereit:
 * <ul>
 *   <li>H2-spezifische Datenbankreparatur</li>
 *   <li>Backup-Wiederherstellung</li>
 *   <li>Datenbankmigration (unverschlüsselt zu verschlüsselt)</li>
 * </ul>
 * 
 * @see BackupManager
 */
public class H2DBRepairManager {
	
	private static final LogManager logger = LogManager.getInstance();

	/**
	 * Guards repairCorruptedDatabase against re-entry from the same thread or another one. It is
	 * released in its finally block.
	 */
	private static final AtomicBoolean repairInProgress = new AtomicBoolean(false);


	private static final AtomicBoolean backupRestoreDialogShownThisSession = new AtomicBoolean(false);
	/** True, wenn das letzte Backup-Restore den Verschlüsselungsschlüssel nicht aus dem Backup wiederherstellen konnte (Datenbank kann dann nicht geöffnet werden). */
	private static volatile boolean lastRestoreHadMissingEncryptionKey = false;
	
	/**
	 * With these values, the waits between attempts grow by 500 ms per attempt, starting at 1000
	 * ms.
	 */
	private static final int MAX_FILE_OPERATION_RETRIES = 5;
	private static final int INITIAL_RETRY_DELAY_MS = 1000;
	private static final int RETRY_DELAY_INCREMENT_MS = 500;
	
	private static final String[] H2_EXTENSIONS = {".mv.db", ".trace.db", ".lock.db", ".temp.db"};
	
	/**
	 * These are matched as case-sensitive substrings of exception messages. English and German
	 * texts are both listed. Adding an indicator widens every isCorruption* check in this class.
	 */
	private static final String[] CORRUPTION_INDICATORS = {
	        "Store header is corrupt",
	        "File corrupted",
	        "Datei fehlerhaft beim Lesen",
	        "Double mark"
	};

	private static final String[] ENCRYPTION_ERROR_INDICATORS = {
			"Encryption error",
			"Verschlüsselungsfehler"
	};

	/**
	 * Prüft ob eine SQLException durch DB-Korruption verursacht wurde.
	 * Durchsucht die gesamte Exception-Chain.
	 *
	 * @param e die zu prüfende Exception
	 * @return true wenn das Fehlermuster einer Korruption entspricht
	 */
	public static boolean isCorruptionCause(Throwable e) {
		return matchesExceptionChain(e, CORRUPTION_INDICATORS);
	}

	/**
	 * Prüft ob eine SQLException durch einen Verschlüsselungsfehler verursacht wurde.
	 *
	 * @param e die zu prüfende Exception
	 * @return true wenn das Fehlermuster auf einen Verschlüsselungsfehler hinweist
	 */
	public static boolean isEncryptionErrorCause(Throwable e) {
		return matchesExceptionChain(e, ENCRYPTION_ERROR_INDICATORS);
	}

	/**
	 * Prüft ob ein Fehlermuster mit Korruption oder Verschlüsselungsfehler übereinstimmt.
	 *
	 * @param e die zu prüfende Exception
	 * @return true wenn Korruption oder Verschlüsselungsfehler erkannt wird
	 */
	public static boolean isCorruptionOrEncryptionCause(Throwable e) {
		return isCorruptionCause(e) || isEncryptionErrorCause(e);
	}

	/**
	 * Prueft ob eine Fehlermeldung durch DB-Korruption oder einen Verschlüsselungsfehler verursacht wurde.
	 * Fuer Faelle, in denen nur der Message-String vorliegt (z.B. getMessage()).
	 *
	 * @param message die zu prüfende Fehlermeldung
	 * @return true wenn die Meldung einem Korruptions- oder Verschlüsselungsfehlermuster entspricht
	 */
	public static boolean isCorruptionMessage(String message) {
		// This checks one string only, against both indicator lists. Causes are not examined here.
		if (message == null) return false;
		for (String indicator : CORRUPTION_INDICATORS) {
			if (message.contains(indicator)) return true;
		}
		for (String indicator : ENCRYPTION_ERROR_INDICATORS) {
			if (message.contains(indicator)) return true;
		}
		return false;
	}

	/**
	 * This walks the whole cause chain, so a match on a wrapped cause counts even when the outer
	 * message is generic. Null messages are skipped.
	 */
	private static boolean matchesExceptionChain(Throwable e, String[] indicators) {
		Throwable cause = e;
		while (cause != null) {
			String msg = cause.getMessage();
			if (msg != null) {
				for (String indicator : indicators) {
					if (msg.contains(indicator)) return true;
				}
			}
			cause = cause.getCause();
		}
		return false;
	}
	
	/**
	 * Zentrale Reparaturfunktion für scheinbar korrupte Datenbanken.
	 *
	 * <p>Implementiert eine dreistufige Strategie in dieser Reihenfolge:
	 * <ol>
	 *   <li><b>Backup-Wiederherstellung:</b> Prüft ob ein gültiges Backup existiert (ZIP oder .mv.db)
	 *       und bietet dem Benutzer die Wiederherstellung an</li>
	 *   <li><b>H2-Reparatur:</b> Versucht H2-spezifische Reparaturfunktionen (SHUTDOWN COMPACT)</li>
	 *   <li><b>Neue Datenbank:</b> Erstellt als letzte Option eine neue leere Datenbank</li>
	 * </ol>
	 *
	 * @param dbPath vollständiger Pfad zur .mv.db-Datei
	 * @return true wenn irgendeine Reparaturstrategie erfolgreich war
	 */
	public static boolean repairCorruptedDatabase(String dbPath) {
		if (dbPath == null || dbPath.trim().isEmpty()) {
			logger.logWarning("repairCorruptedDatabase: dbPath ist null oder leer");
			return false;
		}
		// The flag is taken before any repair step and cleared only in the finally block, so a
		// repair that reopens the database and fails again cannot start a second repair inside the
		// first one. The null-path check above returns before the flag is touched.
		if (!repairInProgress.compareAndSet(false, true)) {
			logger.logWarning("Reparatur bereits aktiv - rekursiver Aufruf verhindert");
			return false;
		}

		try {
			logger.logInfo("Starte Reparatur der korrupten Datenbank: " + dbPath);

			// Strategie 1: Backup-Wiederherstellung
			if (attemptBackupRestore(dbPath)) {
				return true;
			}

			// Strategie 2: H2-spezifische Reparatur
			if (attemptH2Repair(dbPath)) {
				return true;
			}

			// Strategie 3: Neue Datenbank erstellen (Letzte Option)
			return attemptNewDatabaseCreation(dbPath);
		} catch (Exception e) {
			logger.logError("Fehler bei der Datenbankreparatur", e);
			return false;
		} finally {
			repairInProgress.set(false);
		}
	}
	
	/**
	 * Returns false when no backup exists, the dialog was already shown, the user declines, or the
	 * restore fails. In all these cases the caller moves on to the next strategy.
	 */
	private static boolean attemptBackupRestore(String dbPath) {
		if (backupRestoreDialogShownThisSession.get()) {
			logger.logInfo("Backup-Dialog bereits in dieser Sitzung gezeigt - überspringe, um Wiederholung zu vermeiden");
			return false;
		}

		logger.logInfo("Suche nach Backup...");
		String backupPath = findLatestBackup(dbPath);
		if (backupPath == null) {
			logger.logWarning("Kein Backup gefunden");
			return false;
		}

		logger.logInfo("Backup gefunden: " + backupPath);
		// The flag is set before the dialog appears, so a declined or failed restore is not
		// offered again in this session. A later repair goes straight to the H2 repair. Nothing in
		// this class clears the flag.
		backupRestoreDialogShownThisSession.set(true);
		boolean userAcceptedRestore = showBackupRestoreDialog(backupPath, dbPath);

		if (!userAcceptedRestore) {
			logger.logInfo("Benutzer hat Backup-Wiederherstellung abgelehnt");
			return false;
		}

		LoadingDialog.showDialog("Backup wird wiederhergestellt...");
		try {
			if (!restoreFromBackup(dbPath, backupPath)) {
				return false;
			}
			logger.logInfo("Datenbank erfolgreich aus Backup wiederhergestellt");
			return true;
		} finally {
			LoadingDialog.hideDialog();
		}
	}
	
	private static boolean attemptH2Repair(String dbPath) {
		logger.logInfo("Frage Benutzer nach H2-Reparatur...");
		if (!showH2RepairDialog(dbPath)) {
			logger.logInfo("Benutzer hat H2-Reparatur abgelehnt");
			return false;
		}

		LoadingDialog.showDialog("Datenbank wird repariert...");
		try {
			if (repairH2Database(dbPath)) {
				logger.logInfo("H2-Datenbank erfolgreich repariert");
				return true;
			}
			logger.logWarning("H2-Reparatur fehlgeschlagen");
			return false;
		} finally {
			LoadingDialog.hideDialog();
		}
	}
	
	private static boolean attemptNewDatabaseCreation(String dbPath) {
		logger.logWarning("Keine Reparatur möglich - letzte Option: neue Datenbank");
		if (!showNewDatabaseDialog(dbPath)) {
			logger.logInfo("Benutzer hat neue Datenbank abgelehnt - Reparatur abgebrochen");
			return false;
		}

		logger.logWarning("Benutzer hat neue Datenbank genehmigt");
		LoadingDialog.showDialog("Neue Datenbank wird erstellt...");
		try {
			return createNewDatabase(dbPath);
		} finally {
			LoadingDialog.hideDialog();
		}
	}

	public static String findLatestBackup(String dbPath) {
		return BackupManager.getInstance().findLatestBackup(dbPath);
	}
	
	/**
	 * Stellt eine Datenbank aus einem Backup wieder her.
	 *
	 * @param dbPath       Pfad zur Datenbankdatei
	 * @param backupPath   Pfad zur Backup-Datei
	 * @return true wenn die Wiederherstellung erfolgreich war
	 */
	private static boolean restoreFromBackup(String dbPath, String backupPath) {
		if (dbPath == null || backupPath == null) {
			logger.logWarning("restoreFromBackup: dbPath oder backupPath ist null");
			return false;
		}

		try {
			logger.logInfo("Stelle Datenbank aus Backup wieder her: " + backupPath + " -> " + dbPath);
			
			File backupFile = new File(backupPath);
			File dbFile = new File(dbPath);
			
			if (!backupFile.exists()) {
				logger.logWarning("Backup-Datei existiert nicht: " + backupPath);
				return false;
			}
			
			// Unterstütze sowohl ZIP- als auch .mv.db-Backups
			String lowerBackupPath = backupPath.toLowerCase();
			boolean isZipBackup = lowerBackupPath.endsWith(".zip");
			boolean isMvDbBackup = lowerBackupPath.endsWith(".mv.db");
			
			if (!isZipBackup && !isMvDbBackup) {
				logger.logWarning("Nicht unterstütztes Backup-Format: " + backupPath);
				return false;
			}
			
			File resolvedBackupFile = backupFile;
			Path tempDir = null;

			if (isZipBackup) { // ZIP-Backup → in temp-Verzeichnis entpacken
				LoadingDialog.updateStatus("ZIP-Backup wird entpackt...");
				tempDir = Files.createTempDirectory("cidaris_restore_");
				resolvedBackupFile = extractMvDbFromZipBackup(backupFile, tempDir);

				if (resolvedBackupFile == null) {
					logger.logError("Konnte keine .mv.db Datei aus ZIP-Backup extrahieren: " + backupPath,
							new Exception("ZIP-Extraktion fehlgeschlagen"));
					deleteTempDir(tempDir);
					return false;
				}
				logger.logInfo("ZIP-Backup extrahiert nach: " + resolvedBackupFile.getAbsolutePath());
			}
			
			// The order matters. The key is restored first so the copied file opens with the key
			// that belongs to the backup. The corrupt file is moved aside before the copy, so the
			// copy cannot destroy it. It is moved back when the copy throws or the target is still
			// missing after the copy.
			try {
				LoadingDialog.updateStatus("Verschlüsselungsschlüssel wird wiederhergestellt...");
				// The key is looked up beside the original backup file, not beside the extracted
				// temp copy. If the ZIP cannot be extracted, the method returns earlier and this
				// flag keeps its value from the previous restore.
				lastRestoreHadMissingEncryptionKey = !restoreEncryptionKeyFromBackup(backupFile);

				LoadingDialog.updateStatus("Korrupte Datenbank wird gesichert...");
				// If the move fails, null is returned and the copy below overwrites the corrupt
				// file in place. No rollback is possible in that case.
				String corruptedBackupPath = archiveCorruptDatabase(dbFile, dbPath);

				LoadingDialog.updateStatus("Backup-Daten werden kopiert...");
				try {
					copyBackupToTarget(resolvedBackupFile, dbFile, dbPath);
				} catch (Exception copyException) {
					rollbackCorruptDatabase(corruptedBackupPath, dbFile);
					throw copyException;
				}

				if (dbFile.exists()) {
					logger.logInfo("Datenbank erfolgreich aus Backup wiederhergestellt: " + dbPath);
					return true;
				}

				logger.logError("Wiederhergestellte Datenbankdatei existiert nicht: " + dbPath,
						new Exception("Backup-Wiederherstellung fehlgeschlagen"));
				rollbackCorruptDatabase(corruptedBackupPath, dbFile);
				return false;
			} finally {
				// This runs on every exit, including the rollback path. For a plain .mv.db backup,
				// tempDir is null and nothing is deleted.
				deleteTempDir(tempDir);
			}
		} catch (Exception e) {
			logger.logError("Fehler bei der Backup-Wiederherstellung", e);
			return false;
		}
	}

	/**
	 * Verschiebt die korrupte Datenbankdatei in einen Backup-Pfad,
	 * damit sie bei einem Wiederherstellungsfehler nicht verloren geht.
	 *
	 * @param dbFile           die zu sichernde Datenbankdatei
	 * @param dbPath           originaler Pfad der Datenbankdatei
	 * @return pfad der gesicherten Datei oder null wenn nichts gesichert wurde
	 */
	private static String archiveCorruptDatabase(File dbFile, String dbPath) {
		if (!dbFile.exists()) return null;
		String corruptedPath = dbPath + ".corrupted." + System.currentTimeMillis();
		try {
			Files.move(dbFile.toPath(), Paths.get(corruptedPath),
					StandardCopyOption.REPLACE_EXISTING);
			logger.logInfo("Korrupte Datenbank gesichert als: " + corruptedPath);
			return corruptedPath;
		} catch (Exception e) {
			logger.logWarning("Konnte korrupte Datenbank nicht umbenennen, versuche Überschreiben: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Stellt die korrupte Datenbank wieder her, wenn die Wiederherstellung fehlgeschlagen ist.
	 * Wird von {@link #restoreFromBackup} aufgerufen, wenn das Kopieren fehlschlägt oder die Zieldatei danach fehlt.
	 */
	private static void rollbackCorruptDatabase(String corruptedBackupPath, File dbFile) {
		if (corruptedBackupPath == null) return;
		File corruptedFile = new File(corruptedBackupPath);
		if (!corruptedFile.exists()) return;
		try {
			Files.move(corruptedFile.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			logger.logInfo("Korrupte Datenbank wiederhergestellt nach fehlgeschlagener Restaurierung");
		} catch (Exception e) {
			logger.logWarning("Konnte korrupte Datenbank nicht wiederherstellen: " + e.getMessage());
		}
	}

	/**
	 * Stellt den H2-Verschlüsselungsschlüssel aus dem Backup wieder her.
	 * Wird vor dem Kopieren der .mv.db aufgerufen, damit die Datenbank beim anschließenden
	 * Öffnen mit dem zum Backup gehörenden Schlüssel entschlüsselt werden kann.
	 *
	 * @param backupZipFile Backup-Datei (ihr Verzeichnis wird als Start für die Suche nach config/ genutzt)
	 * @return true wenn der Schlüssel wiederhergestellt wurde
	 */
	private static boolean restoreEncryptionKeyFromBackup(File backupZipFile) {
		try {
			File backupDir = backupZipFile.getParentFile();
			if (backupDir == null) return false;
			File backupConfigDir = new File(backupDir, "config");
			File backupKeyFile = new File(backupConfigDir, "h2_encryption.properties");
			if (!backupKeyFile.exists()) {
				logger.logWarning("Kein Verschlüsselungsschlüssel im Backup-Ordner gefunden: " + backupConfigDir
						+ " - die wiederhergestellte Datenbank kann ohne diesen Schlüssel nicht geöffnet werden.");
				return false;
			}

			String basePath = DBPathHelper.getBasePath();
			String targetConfigPath = basePath + File.separator + "config" + File.separator + "h2_encryption.properties";
			File targetKeyFile = new File(targetConfigPath);

			// The current key is copied to a file with a timestamp suffix before it is
			// overwritten. A key that does not belong to the restored data can then still be
			// recovered by hand.
			if (targetKeyFile.exists()) { // Aktuellen Schlüssel sichern, bevor er ersetzt wird
				File keyBackup = new File(targetConfigPath + ".before_restore." + System.currentTimeMillis());
				Files.copy(targetKeyFile.toPath(), keyBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
				logger.logInfo("Aktueller Verschlüsselungsschlüssel gesichert als: " + keyBackup.getName());
			}
			// If the target config folder does not exist, Files.copy throws. This method then
			// returns false, and the restore is reported as missing its key.
			Files.copy(backupKeyFile.toPath(), targetKeyFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			logger.logInfo("Verschlüsselungsschlüssel aus Backup wiederhergestellt: " + backupKeyFile.getAbsolutePath());
			return true;
		} catch (Exception e) {
			logger.logWarning("Konnte Verschlüsselungsschlüssel nicht aus Backup wiederherstellen: " + e.getMessage());
			return false;
		}
	}

	/** True, wenn das zuletzt ausgeführte Backup-Restore den Schlüssel nicht wiederherstellen konnte. */
	public static boolean wasLastRestoreMissingEncryptionKey() {
		return lastRestoreHadMissingEncryptionKey;
	}

	private static void copyBackupToTarget(File resolvedBackupFile, File dbFile, String dbPath) throws Exception {
		// A full .mv.db path is copied as one file. For any other form, every H2 side file that
		// exists next to the source is copied. After a ZIP restore, the temp directory usually
		// holds only the .mv.db file.
		if (dbPath.endsWith(".mv.db")) {
			Files.copy(resolvedBackupFile.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			String baseBackupPath = DBPathHelper.removeMvDbExtension(resolvedBackupFile.getAbsolutePath());
			String baseDbPath = DBPathHelper.removeMvDbExtension(dbPath);

			for (String ext : H2_EXTENSIONS) {
				File sourceFile = new File(baseBackupPath + ext);
				File targetFile = new File(baseDbPath + ext);
				if (sourceFile.exists()) {
					Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					logger.logInfo("H2-Datei kopiert: " + ext);
				}
			}
		}
	}
	
	/**
	 * Extrahiert die .mv.db-Datei aus einem ZIP-Backup.
	 *
	 * @param zipFilePath Pfad zur ZIP-Datei
	 * @param targetDir   Zielverzeichnis für die extrahierten Dateien
	 * @return die extrahierte .mv.db-Datei oder null wenn nicht gefunden
	 */
	private static File extractMvDbFromZipBackup(File zipFilePath, Path targetDir) {
		try (ZipFile zip = new ZipFile(zipFilePath)) {
			// Suche nach .mv.db-Datei im ZIP
			Enumeration<? extends ZipEntry> entries = zip.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory() && entry.getName().endsWith(".mv.db")) {
					// Only the last name component of the entry is kept, so folders inside the ZIP
					// are flattened and the file lands directly in targetDir. Only the first
					// .mv.db entry in ZIP order is extracted; any others are ignored.
					Path extractedPath = targetDir.resolve(new File(entry.getName()).getName());
					try (InputStream is = zip.getInputStream(entry)) {
						Files.copy(is, extractedPath, StandardCopyOption.REPLACE_EXISTING);
					}
					logger.logInfo("ZIP-Eintrag extrahiert: " + entry.getName());
					return extractedPath.toFile();
				}
			}
			logger.logWarning("Keine .mv.db Datei im ZIP-Backup gefunden: " + zipFilePath.getAbsolutePath());
		} catch (Exception e) {
			logger.logError("Fehler beim Entpacken des ZIP-Backups: " + zipFilePath.getAbsolutePath(), e);
		}
		return null;
	}

	/** Löscht ein temporäres Verzeichnis samt Inhalt rekursiv. */
	private static void deleteTempDir(Path tempDir) {
		if (tempDir == null) return;
		try {
			// Reverse order puts children before their parent directories, so each directory is
			// empty when its delete is attempted. Individual delete failures are ignored silently.
			Files.walk(tempDir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (Exception e) {
			logger.logWarning("Konnte temporäres Verzeichnis nicht löschen: " + tempDir);
		}
	}
	
	/**
	 * Repariert eine H2-Datenbank mit H2-spezifischen Tools.
	 * Berücksichtigt die verschlüsselte H2-Verbindung (Passkey).
	 * 
	 * @param dbPath Pfad zur Datenbankdatei
	 * @return true wenn die Reparatur erfolgreich war (SHUTDOWN COMPACT)
	 */
	public static boolean repairH2Database(String dbPath) {
		if (dbPath == null || dbPath.trim().isEmpty()) {
			logger.logWarning("repairH2Database: dbPath ist null oder leer");
			return false;
		}
		try {
			logger.logInfo("Versuche H2-spezifische Reparatur: " + dbPath);

			// H2-Reparatur nutzt die verschlüsselte Standardverbindung
			String h2Path = DBPathHelper.removeMvDbExtension(dbPath);
			String encryptionKey = H2DatabaseEncryption.loadH2EncryptionKey();
			if (encryptionKey == null) {
				logger.logError("KRITISCH: H2-Verschlüsselungsschlüssel nicht verfügbar für Reparatur!",
						new Exception("Verschlüsselungsschlüssel fehlt"));
				return false;
			}
			String repairUrl = "jdbc:h2:" + h2Path + ";CIPHER=AES;DB_CLOSE_ON_EXIT=TRUE;DB_CLOSE_DELAY=0;AUTO_SERVER=FALSE";
			String user = Config.getDatabaseUser();
			// H2 expects the file-encryption key and the user password in one string, separated by
			// a space, whenever CIPHER is set. Swapping the order or dropping the space makes the
			// open fail.
			String password = encryptionKey + " " + Config.getDatabasePassword();

			logger.logInfo("H2-Reparatur: Verwende verschlüsselte Verbindung");
			try (Connection repairConn = DriverManager.getConnection(repairUrl, user, password)) {
				// SHUTDOWN COMPACT rewrites the store and closes the database. Success here only
				// means the file could be opened and rewritten. Opening is usually where a corrupt
				// store already fails, and that case goes to handleH2RepairFailure.
				try (PreparedStatement repairStmt = repairConn.prepareStatement("SHUTDOWN COMPACT")) {
					repairStmt.execute();
				}
				logger.logInfo("H2-Reparatur erfolgreich (SHUTDOWN COMPACT)");
				return true;
			} catch (Exception openException) {
				return handleH2RepairFailure(openException);
			}
		} catch (Exception e) {
			logger.logWarning("H2-Reparatur fehlgeschlagen: " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Behandelt Fehler bei der H2-Reparatur.
	 * WICHTIG: H2 kann Datenbanken NICHT automatisch reparieren.
	 * Bei korrupten Datenbanken kommt die Fehlermeldung:
	 * "Store header is corrupt"
	 * "Double mark for position ..."
	 * 
	 * Diese Fehler können NICHT durch H2 allein behoben werden!
	 * 
	 * @param exception Die aufgetretene Exception
	 * @return false immer, da H2 nicht reparieren kann
	 */
	private static boolean handleH2RepairFailure(Exception exception) {
		// This always returns false. Corruption and other errors are told apart only in the log
		// text.
		String errorMsg = exception.getMessage();
		if (errorMsg != null && isCorruptionMessage(errorMsg)) {
			logger.logWarning("Datenbank ist zu korrupt, um geöffnet zu werden: " + errorMsg);
			logger.logInfo("H2 kann eine so schwer beschädigte Datenbank nicht automatisch reparieren.");
			return false;
		}
		logger.logWarning("Unerwarteter H2-Reparaturfehler: " + errorMsg);
		return false;
	}
	
	/**
	 * Erstellt eine neue, leere H2-Datenbank.
	 * 
	 * @param dbPath Pfad zur Datenbankdatei
	 * @return true wenn die Datenbank erstellt wurde und mindestens die Datei existiert
	 */
	public static boolean createNewDatabase(String dbPath) {
		if (dbPath == null || dbPath.trim().isEmpty()) {
			logger.logWarning("createNewDatabase: dbPath ist null oder leer");
			return false;
		}
		try {
			logger.logInfo("Erstelle neue Datenbank: " + dbPath);
			
			// Stelle sicher, dass das Verzeichnis existiert
			File dbDir = new File(dbPath).getParentFile();
			// mkdirs returning false counts as failure, so an existing folder must be ruled out
			// first, which the exists check does.
			if (dbDir != null && !dbDir.exists()) {
				if (!dbDir.mkdirs()) {
					logger.logError("Konnte Datenbankverzeichnis nicht erstellen: " + dbDir.getAbsolutePath(), 
							new Exception("Verzeichnis-Erstellung fehlgeschlagen"));
					return false;
				}
				logger.logInfo("Datenbankverzeichnis erstellt: " + dbDir.getAbsolutePath());
			}
			
			// Normalisiere Pfad für H2
			String h2Path = DBPathHelper.normalizeDatabasePath(dbPath);
			// Beschädigte Datei als Backup beiseite legen, sonst öffnet H2 sie erneut
			archiveCorruptDatabase(new File(h2Path + ".mv.db"), h2Path + ".mv.db");
			
			// Hole DB-Credentials für Erstellung
			String user = Config.getDatabaseUser();
			String password = Config.getDatabasePassword();
			String encryptionKey = H2DatabaseEncryption.loadH2EncryptionKey();
			if (encryptionKey == null) {
				logger.logError("KRITISCH: H2-Verschlüsselungsschlüssel konnte nicht geladen oder erstellt werden!",
						new Exception("Verschlüsselungsschlüssel fehlt"));
				return false;
			}

			// Erstelle die neue Datenbank (wird beim ersten Zugriff erstellt)
			String localUrl = "jdbc:h2:" + h2Path + ";CIPHER=AES" + ";MODE=MySQL";
			String combinedPassword = encryptionKey + " " + password;
			
			try (Connection conn = DriverManager.getConnection(localUrl, user, combinedPassword)) {
				if (conn != null && !conn.isClosed()) {
					logger.logInfo("Datenbank erfolgreich erstellt");
				}
			}
			
			// WICHTIG: Prüfe, ob die Datenbankdatei tatsächlich existiert
			// H2 erstellt die .mv.db Datei nur, wenn tatsächlich eine Verbindung aufgebaut wurde
			File createdDbFile = new File(h2Path + ".mv.db");
			if (createdDbFile.exists()) {
				logger.logInfo("Datenbankdatei bestätigt: " + createdDbFile.getAbsolutePath() + 
						" (Grösse: " + createdDbFile.length() + " bytes)");
				return true;
			} else {
				logger.logError("Datenbankdatei wurde nicht erstellt: " + h2Path + ".mv.db", 
						new Exception("Datenbankdatei-Erstellung fehlgeschlagen"));
				return false;
			}
		} catch (Exception e) {
			logger.logError("Fehler beim Erstellen der neuen Datenbank", e);
			return false;
		}
	}
	
	
	/**
	 * Migriert eine unverschlüsselte Datenbank zu einer verschlüsselten Datenbank.
	 * 
	 * Prozess:
	 * 1. Schließt alle Verbindungen
	 * 2. Erstellt Backup der original Datenbank
	 * 3. Exportiert alle Daten in SQL Script
	 * 4. Verschiebt die unverschlüsselte Datenbank in ein Archiv
	 * 5. Erstellt neue verschlüsselte Datenbank
	 * 6. Importiert alle Daten
	 * 
	 * @param dbPath Pfad zur Datenbankdatei
	 * @param unencryptedUrl JDBC URL für unverschlüsselte Datenbank
	 * @param encryptedUrl JDBC URL für verschlüsselte Datenbank
	 * @param dbUser Datenbank-Benutzer
	 * @param dbPassword Datenbank-Passwort
	 * @param encryptionKey Verschlüsselungsschlüssel
	 * @return true wenn Migration erfolgreich, false sonst
	 */
	public static boolean migrateDatabaseToEncrypted(String dbPath, String unencryptedUrl, String encryptedUrl,
													  String dbUser, String dbPassword, String encryptionKey) {
		if (dbPath == null || unencryptedUrl == null || encryptedUrl == null
				|| dbUser == null || dbPassword == null || encryptionKey == null) {
			logger.logError("migrateDatabaseToEncrypted: Pflichtparameter ist null",
					new IllegalArgumentException("Alle Parameter müssen gesetzt sein"));
			return false;
		}
		File scriptFile = null;
		LoadingDialog.showDialog("Datenbank wird verschlüsselt...");
		try {
			logger.logInfo("=== STARTE MIGRATION: Unverschlüsselt -> Verschlüsselt ===");
			// Here dbPath is the path without the .mv.db extension, unlike
			// repairCorruptedDatabase, which expects the full .mv.db path.
			File dbFile = new File(dbPath + ".mv.db");
			if (!dbFile.exists()) {
				logger.logError("Datenbankdatei existiert nicht: " + dbFile.getAbsolutePath(),
						new Exception("Datei nicht gefunden"));
				return false;
			}

			LoadingDialog.updateStatus("Verbindungen werden geschlossen...");
			// Connections are closed before the copy so the file is not locked and the backup is
			// taken from a consistent state.
			closeConnectionsAndWait(3000);

			// Backup erstellen
			LoadingDialog.updateStatus("Sicherheitskopie wird erstellt...");
			String backupPath = dbPath + "_unencrypted_backup_" + System.currentTimeMillis() + ".mv.db";
			retryFileOperation(() -> {
				Files.copy(dbFile.toPath(), new File(backupPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
				return null;
			}, "Backup-Erstellung");
			logger.logInfo("Backup erstellt: " + backupPath);

			LoadingDialog.updateStatus("Daten werden exportiert...");
			String scriptPath = dbPath + "_migration_script_" + System.currentTimeMillis() + ".sql";
			scriptFile = new File(scriptPath);
			// The export uses the unencrypted URL, so it must run while the old file is still in
			// place. Script.process opens its own connection, which is why connections are closed
			// again afterwards.
			Script.process(unencryptedUrl, dbUser, dbPassword, scriptPath, "", "");
			logger.logInfo("Daten exportiert nach: " + scriptPath);

			closeConnectionsAndWait(2000);

			// Archiviere die alte unverschlüsselte Datenbank
			LoadingDialog.updateStatus("Alte Datenbank wird archiviert...");
			// If a later step fails, the original stays under oldDbPath and its copy under
			// backupPath. Neither is moved back to dbPath.
			String oldDbPath = dbPath + "_old_unencrypted_" + System.currentTimeMillis() + ".mv.db";
			if (dbFile.exists()) {
				retryFileOperation(() -> {
					Files.move(dbFile.toPath(), new File(oldDbPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
					return null;
				}, "Verschieben der alten Datenbank");
				logger.logInfo("Alte Datenbank verschoben nach: " + oldDbPath);
			}

			// Neue verschlüsselte Datenbank erstellen
			LoadingDialog.updateStatus("Verschlüsselte Datenbank wird erstellt...");
			String combinedPassword = encryptionKey + " " + dbPassword;
			try (Connection encryptedConn = DriverManager.getConnection(encryptedUrl, dbUser, combinedPassword)) {
				if (encryptedConn != null && !encryptedConn.isClosed()) {
					logger.logInfo("Neue verschlüsselte Datenbank erstellt");
				}
			}

			// Daten importieren
			LoadingDialog.updateStatus("Daten werden importiert...");
			if (scriptFile != null && scriptFile.exists()) {
				// The last argument is false, so the import stops at the first failing statement
				// and throws. The exception is caught below and the method returns false.
				RunScript.execute(encryptedUrl, dbUser, combinedPassword, scriptPath, StandardCharsets.UTF_8, false);
				logger.logInfo("Daten erfolgreich importiert");
			} else {
				logger.logError("SQL-Script-Datei nicht gefunden: " + scriptPath,
						new Exception("Script-Datei fehlt"));
				return false;
			}

			logger.logInfo("=== MIGRATION ERFOLGREICH ABGESCHLOSSEN ===");
			logger.logInfo("Alte unverschlüsselte Datenbank: " + oldDbPath);
			logger.logInfo("Backup: " + backupPath);
			return true;
		} catch (Exception e) {
			logger.logError("Fehler bei der Datenbankmigration", e);
			return false;
		} finally {
			// The SQL script is deleted on success and on failure. The backup and the archived
			// database are always kept.
			deleteFileQuietly(scriptFile);
			LoadingDialog.hideDialog();
		}
	}
	
	/**
	 * Failures are only logged, so the operation that follows always runs, even without a backup.
	 */
	public static void createBackupBeforeOperation() {
		try {
			String dbPath = DatabasePathManager.getCurrentDatabasePath();
			if (dbPath == null || dbPath.trim().isEmpty()) return;
			BackupManager.getInstance().createAutomaticBackup(dbPath);
		} catch (Exception e) {
			logger.logWarning("Fehler beim Erstellen des automatischen Backups: " + e.getMessage());
		}
	}

	public static boolean showBackupRestoreDialog(String backupPath, String dbPath) {
		String message1 = """
				Die Datenbank ist beschädigt und kann nicht geöffnet werden.

				Ein Backup wurde gefunden:
				""" + backupPath + """


				Möchten Sie die Datenbank aus diesem Backup wiederherstellen?

				WARNUNG: Dies überschreibt die aktuelle (beschädigte) Datenbank.""";

		// Two confirmations are required. Declining either one leaves the database untouched.
		if (!showConfirmDialogOnEDT(message1, "Backup-Wiederherstellung", JOptionPane.WARNING_MESSAGE)) {
			return false;
		}

		String message2 = """
				Die aktuelle Datenbankdatei wird unwiderruflich durch das Backup ersetzt.

				Backup:
				""" + backupPath + """


				Zieldatenbank:
				""" + dbPath + """


				Wirklich fortfahren?""";

		return showConfirmDialogOnEDT(message2, "Datenbank überschreiben", JOptionPane.ERROR_MESSAGE);
	}
	
	public static boolean showH2RepairDialog(String dbPath) {
		String message = """
				Die Datenbank ist beschädigt und kann nicht geöffnet werden.

				Möchten Sie versuchen, die Datenbank automatisch zu reparieren?

				HINWEIS: Dies versucht eine H2-spezifische Reparatur.
				Falls dies fehlschlägt, wird ein Backup-Wiederherstellung angeboten.""";
		return showConfirmDialogOnEDT(message, "Datenbank-Reparatur", JOptionPane.QUESTION_MESSAGE);
	}
	
	public static boolean showNewDatabaseDialog(String dbPath) {
		String message = """
				Die Datenbank kann nicht repariert werden.

				Möchten Sie eine neue, leere Datenbank erstellen?

				WARNUNG: Alle bestehenden Daten gehen verloren!
				Die aktuelle Datenbank wird als Backup gesichert.""";

		return showConfirmDialogOnEDT(message, "Neue Datenbank erstellen", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Zeigt einen Dialog wenn die Wiederherstellung ohne Verschlüsselungsschlüssel erfolgte
	 * und die Datenbank deshalb nicht geöffnet werden kann (Schlüssel fehlte im Backup).
	 *
	 * @return true wenn der Benutzer eine neue, leere Datenbank erstellen möchte
	 */
	public static boolean showRestoreIncompleteMissingKeyDialog(String dbPath) {
		String basePath = DBPathHelper.getBasePath();
		String targetConfigPath = basePath + File.separator + "config" + File.separator + "h2_encryption.properties";
		String message = "Die Datenbank wurde aus dem Backup wiederhergestellt, aber der Verschlüsselungsschlüssel (h2_encryption.properties) fehlte im Backup.\n\n"
				+ "Ohne diesen Schlüssel kann die verschlüsselte Datenbank nicht geöffnet werden.\n\n"
				+ "Mögliche Lösungen:\n"
				+ "• Prüfen Sie im Backup-Ordner ob config/h2_encryption.properties existiert. Kopieren Sie diese Datei nach:\n"
				+ "  " + targetConfigPath + "\n"
				+ "  und starten Sie Cidaris neu.\n\n"
				+ "• Oder erstellen Sie eine neue, leere Datenbank (alle Daten gehen verloren).\n\n"
				+ "Möchten Sie eine neue Datenbank erstellen?";
		return showConfirmDialogOnEDT(message, "Wiederherstellung unvollständig – Verschlüsselungsschlüssel fehlt", JOptionPane.WARNING_MESSAGE);
	}

	private static boolean showConfirmDialogOnEDT(String message, String title, int messageType) {
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				return showConfirmDialogImpl(message, title, messageType);
			} else {
				boolean[] result = {false};
				// invokeAndWait must not be called on the event dispatch thread, hence the branch
				// above. The one-element array carries the result out of the lambda, because a
				// lambda cannot assign a captured local variable.
				SwingUtilities.invokeAndWait(() -> result[0] = showConfirmDialogImpl(message, title, messageType));
				return result[0];
			}
		} catch (Exception e) {
			logger.logError("Fehler beim Anzeigen des Dialogs: " + title, e);
			return false;
		}
	}

	private static boolean showConfirmDialogImpl(String message, String title, int messageType) {
		// Closing the window returns CLOSED_OPTION, which is also treated as no.
		int result = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION, messageType);
		return (result == JOptionPane.YES_OPTION);
	}

	@FunctionalInterface
	private interface FileOperation {
		Void execute() throws Exception;
	}

	/**
	 * Wiederholt eine Dateioperation mit linear wachsender Wartezeit und schliesst H2-Verbindungen
	 * bei FileSystemException (meist verursacht durch gesperrte Dateien).
	 */
	private static void retryFileOperation(FileOperation operation, String operationName) throws Exception {
		int retryDelay = INITIAL_RETRY_DELAY_MS;
		for (int attempt = 1; attempt <= MAX_FILE_OPERATION_RETRIES; attempt++) {
			try {
				operation.execute();
				if (attempt > 1) logger.logInfo(operationName + " erfolgreich (Versuch " + attempt + ")");
				return;
			} catch (FileSystemException e) {
				if (attempt >= MAX_FILE_OPERATION_RETRIES) {
					logger.logError(operationName + " nach " + MAX_FILE_OPERATION_RETRIES + " Versuchen fehlgeschlagen", e);
					throw e;
				}
				logger.logWarning(operationName + " fehlgeschlagen (Versuch " + attempt + "/" + MAX_FILE_OPERATION_RETRIES
						+ ") - warte " + retryDelay + "ms...");
				safeSleep(retryDelay);
				retryDelay += RETRY_DELAY_INCREMENT_MS;
				DBConnectionManager.closeAllConnections();
			}
		}
	}

	private static void closeConnectionsAndWait(int waitMs) {
		logger.logInfo("Schliesse alle Verbindungen...");
		DBConnectionManager.closeAllConnections();
		logger.logInfo("Warte auf Freigabe der Dateisperren...");
		safeSleep(waitMs);
	}

	private static void deleteFileQuietly(File file) {
		if (file != null && file.exists()) {
			try {
				Files.delete(file.toPath());
			} catch (Exception e) {
				logger.logWarning("Konnte temporäre Datei nicht löschen: " + file.getAbsolutePath());
			}
		}
	}

	/**
	 * Pausiert den aktuellen Thread für die angegebene Anzahl Millisekunden.
	 * 
	 * WARUM: Manchmal muss auf das Abschließen von Datenbankoperationen gewartet werden.
	 * 
	 * BEISPIEL:
	 * <p>
	 * <code>safeSleep(1000); // Wartet 1 Sekunde</code>
	 * 
	 * @param milliseconds Wartezeit in Millisekunden
	 * @return true bei erfolgreichem Warten, false bei Unterbrechung
	 */
	private static boolean safeSleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
			return true;
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared, so callers further up still
			// see the interruption. Callers here ignore the return value and continue.
			Thread.currentThread().interrupt();
			logger.logDebug("Wartezeit unterbrochen: " + milliseconds + "ms");
			return false;
		}
	}
}
