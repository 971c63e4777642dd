/*
 * Makes an unprompted backup before any migration and returns its absolute path, or null when no
 * backup was written. Client mode skips it entirely. With H2 configured, it writes an online
 * backup zip through a migration connection. With MariaDB configured, it copies the H2 .mv.db
 * file. Both go into a folder named for the current date under the backup base path, and every
 * exception is logged as a warning rather than thrown.
 */
package core.db.migration;

import core.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import util.BackupManager;
import util.LogManager;
import util.MigrationLogger;

/**
 * Still erstellte Backups vor einer Migration (ohne Dialog) für alle Migrationspfade.
 */
public final class MigrationPreBackupHelper {
    private static final LogManager logger = LogManager.getInstance();
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss");

    private MigrationPreBackupHelper() {
    }

    /**
     * Bei konfiguriertem MariaDB: Kopie der H2-Datei sichern.
     * Bei konfiguriertem H2: H2 Online-Backup. Im Client-Modus wird nichts gesichert.
     *
     * @return Pfad des Backups oder {@code null}, wenn nichts gesichert wurde
     */
    public static String createSilentPreMigrationBackup() {
        // In client mode this returns before any file or connection is touched.
        if (Config.isClientMode()) {
            return null;
        }
        try {
            switch (Config.getConfiguredDatabaseType()) {
                case H2:
                    return createSilentH2OnlineBackup();
                case MARIADB:
                    return createSilentH2FileBackup();
                default:
                    return null;
            }
        } catch (Exception e) {
            MigrationLogger.logWarning("Pre-Migration-Backup fehlgeschlagen: " + e.getMessage());
            logger.logWarning("Pre-Migration-Backup: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when there is no backup path, so no notice is shown in that case.
     */
    public static String formatPostMigrationNotice(String backupPath) {
        if (backupPath == null || backupPath.isBlank()) {
            return null;
        }
        return "Zusätzliches Sicherungs-Backup wurde erstellt:\n" + backupPath;
    }

    private static Path resolveStandardBackupDirectory() throws IOException {
        // One folder per calendar day, named by the current date in ISO form and created if it is
        // missing.
        Path dir = Paths.get(BackupManager.getInstance().getBackupBasePath(),
                LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE));
        Files.createDirectories(dir);
        return dir;
    }

    private static String createSilentH2OnlineBackup() throws SQLException, IOException {
        Path backupDir = resolveStandardBackupDirectory();
        String fileName = "MainDatabase_vor_Migration_"
                + LocalDateTime.now().format(TIMESTAMP) + ".zip";
        Path target = backupDir.resolve(fileName);
        boolean[] owned = new boolean[1];
        // The connection is closed by try-with-resources as soon as the backup call returns.
        try (Connection conn = H2MigrationConnectionFactory.openConnection(owned)) {
            H2DataExporter.createH2OnlineBackup(conn, target);
        }
        // The path is returned only if the zip exists and is larger than zero bytes; otherwise
        // null.
        if (Files.isRegularFile(target) && Files.size(target) > 0) {
            String path = target.toAbsolutePath().normalize().toString();
            MigrationLogger.logBackup("Pre-Migration (H2)", path, true);
            logger.logInfo("Pre-Migration-Backup: " + path);
            return path;
        }
        return null;
    }

    private static String createSilentH2FileBackup() throws IOException {
        String dbPath = Config.getResolvedProductionDatabasePath();
        // Without a configured production path, or when that path is not a regular file, no copy
        // is made.
        if (dbPath == null || dbPath.isBlank()) {
            return null;
        }
        Path source = Path.of(dbPath);
        if (!Files.isRegularFile(source)) {
            return null;
        }
        Path backupDir = resolveStandardBackupDirectory();
        // For example, "main.mv.db" becomes "main_vor_Migration_<timestamp>.mv.db".
        String baseName = source.getFileName().toString().replace(".mv.db", "");
        String fileName = baseName + "_vor_Migration_" + LocalDateTime.now().format(TIMESTAMP)
                + ".mv.db";
        Path target = backupDir.resolve(fileName);
        // REPLACE_EXISTING lets a second copy made within the same second overwrite the first.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        if (Files.isRegularFile(target) && Files.size(target) > 0) {
            String path = target.toAbsolutePath().normalize().toString();
            MigrationLogger.logBackup("Pre-Migration (H2-Datei)", path, true);
            logger.logInfo("Pre-Migration-Backup: " + path);
            return path;
        }
        return null;
    }

}
