/*
 * Copies today's newest local database backup into a second, configured directory and then deletes
 * old dated folders there. copyLatestFromLocalBackupDir checks the enabled flag and the normalized
 * target path. It then looks in today's yyyy-MM-dd subfolder of the local base, picks one file
 * with findLatestDatabaseFile, and copies it into a folder of the same name under the online base.
 * Cleanup runs with the given retention only after that copy succeeds. Failures are logged and
 * reported as a null result instead of an exception, and describeTargetKind separately classifies
 * a path string for display.
 */
package core.db.backup;

import core.Config;
import core.DBPathHelper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Kopiert das aktuelle lokale DB-Tages-Backup zusätzlich in ein konfiguriertes
 * Online-Verzeichnis (z. B. OneDrive oder NAS).
 */
public final class OnlineBackupCopyService {

    private static final Logger LOGGER = Logger.getLogger(OnlineBackupCopyService.class.getName());

    private OnlineBackupCopyService() {
    }

    public static boolean isEnabled() {
        return BackupSettings.isOnlineCopyEnabled();
    }

    /**
     * Returns "" for a blank path, for any path containing "..", or for one Paths.get rejects.
     * Otherwise it returns the normalized absolute form, so "backup/./x" becomes "<working
     * dir>/backup/x".
     */
    public static String getNormalizedOnlinePath() {
        String raw = BackupSettings.getOnlinePath();
        if (raw.isBlank() || raw.contains("..")) {
            return "";
        }
        try {
            return Paths.get(raw).normalize().toAbsolutePath().toString();
        } catch (Exception e) {
            LOGGER.warning("Ungültiger Online-Backup-Pfad: " + raw);
            return "";
        }
    }

    /**
     * Kopiert die jüngste DB-Sicherung aus {@code localBackupBasePath/yyyy-MM-dd/} nach
     * {@code onlinePath/yyyy-MM-dd/}.
     */
    public static Path copyLatestFromLocalBackupDir(String localBackupBasePath, int retentionDays) {
        // Returns the written target path, or null when the copy is disabled, the path is invalid,
        // no source file exists or the copy fails; callers must read null as "no second copy
        // made".
        if (!isEnabled()) {
            return null;
        }
        String online = getNormalizedOnlinePath();
        if (online.isBlank()) {
            LOGGER.warning("Online-Kopie aktiv, aber kein gültiger Pfad konfiguriert");
            return null;
        }
        Path localBase;
        try {
            localBase = Paths.get(localBackupBasePath).normalize().toAbsolutePath();
        } catch (Exception e) {
            LOGGER.warning("Lokaler Backup-Pfad ungültig für Online-Kopie: " + localBackupBasePath);
            return null;
        }
        Path onlineBase = Paths.get(online);
        // Both sides went through normalize().toAbsolutePath(), so "base/./x" and "base/x" compare
        // equal; this keeps a folder from being copied onto itself.
        if (onlineBase.equals(localBase)) {
            LOGGER.info("Online-Verzeichnis entspricht dem lokalen Backup-Ordner — keine Zweitkopie");
            return null;
        }

        // The folder name uses the yyyy-MM-dd pattern, which cleanup later matches, so these day
        // folders are the ones subject to rotation.
        String day = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
        Path localDay = localBase.resolve(day);
        Optional<Path> source = findLatestDatabaseFile(localDay);
        if (source.isEmpty()) {
            LOGGER.warning("Keine lokale DB-Backup-Datei für Online-Kopie in " + localDay);
            return null;
        }

        try {
            Files.createDirectories(onlineBase);
            Path targetDir = onlineBase.resolve(day);
            Files.createDirectories(targetDir);
            // The target keeps the source file name, and REPLACE_EXISTING makes a second run on
            // the same day overwrite that file instead of failing.
            Path target = targetDir.resolve(source.get().getFileName());
            Files.copy(source.get(), target, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.info("DB-Backup nach Online-Verzeichnis kopiert: " + target);
            // Rotation errors are logged inside cleanup and never change the returned target.
            cleanupOldOnlineDayFolders(onlineBase, retentionDays);
            return target;
        } catch (IOException e) {
            LOGGER.warning("Online-Kopie fehlgeschlagen: " + e.getMessage());
            return null;
        }
    }

    /**
     * Candidates are regular files ending in ".mv.db" or ".sql", compared case-insensitively,
     * excluding names that start with "zusatz_". Returns empty when the folder is missing or
     * unreadable, or when no file matches.
     */
    public static Optional<Path> findLatestDatabaseFile(Path dayDir) {
        if (dayDir == null || !Files.isDirectory(dayDir)) {
            return Optional.empty();
        }
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dayDir)) {
            for (Path p : stream) {
                if (!Files.isRegularFile(p)) continue;
                String name = p.getFileName().toString();
                String lower = name.toLowerCase(Locale.ROOT);
                if (lower.startsWith("zusatz_")) continue;
                if (lower.endsWith(".mv.db") || lower.endsWith(".sql")) {
                    files.add(p);
                }
            }
        } catch (IOException e) {
            LOGGER.warning("Online-Kopie: Verzeichnis lesen fehlgeschlagen: " + e.getMessage());
            return Optional.empty();
        }
        if (files.isEmpty()) {
            return Optional.empty();
        }
        // Sorting puts the preferred extension first, then the newest modification time; if a time
        // can't be read, the names are compared case-insensitively in descending order. Example:
        // with a server database, "a.sql" beats a newer "b.mv.db" because their ranks are 2 and 1.
        boolean preferSql = Config.isServerDatabase();
        files.sort((a, b) -> {
            int rank = Integer.compare(fileRank(b, preferSql), fileRank(a, preferSql));
            if (rank != 0) return rank;
            try {
                return Files.getLastModifiedTime(b).compareTo(Files.getLastModifiedTime(a));
            } catch (IOException e) {
                return b.getFileName().toString().compareToIgnoreCase(a.getFileName().toString());
            }
        });
        return Optional.of(files.get(0));
    }

    /**
     * Rank 2 goes to ".sql" when preferSql is set and to ".mv.db" otherwise; every other candidate
     * gets rank 1.
     */
    private static int fileRank(Path path, boolean preferSql) {
        String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (preferSql) {
            return lower.endsWith(".sql") ? 2 : 1;
        }
        return lower.endsWith(".mv.db") ? 2 : 1;
    }

    private static void cleanupOldOnlineDayFolders(Path onlineBase, int retentionDays) {
        // Retention is clamped to at least 1, and only folders dated strictly before the cutoff
        // are deleted. Example: retentionDays 0 becomes 1, so the cutoff is yesterday; yesterday's
        // folder is kept and the folder from two days ago is removed.
        int retention = Math.max(1, retentionDays);
        LocalDate cutoff = LocalDate.now().minusDays(retention);
        try (Stream<Path> stream = Files.list(onlineBase)) {
            // Only directories named with exactly four-two-two digits are touched. A name that
            // fits the pattern but isn't a real date, such as month 13, fails in LocalDate.parse
            // and is logged per folder without stopping the others.
            stream.filter(Files::isDirectory)
                    .filter(p -> p.getFileName().toString().matches("\\d{4}-\\d{2}-\\d{2}"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(dir -> {
                        try {
                            LocalDate d = LocalDate.parse(dir.getFileName().toString());
                            if (d.isBefore(cutoff)) {
                                deleteRecursively(dir);
                                LOGGER.info("Altes Online-Backup gelöscht: " + dir.getFileName());
                            }
                        } catch (Exception ex) {
                            LOGGER.warning("Online-Rotation: " + dir + ": " + ex.getMessage());
                        }
                    });
        } catch (IOException e) {
            LOGGER.warning("Online-Rotation fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Reverse path order lists children before their parents, so each directory is already empty
     * when its turn comes. Each failed deletion is only logged, and a parent that still holds
     * children then fails too, which can leave a partly deleted folder.
     */
    private static void deleteRecursively(Path path) throws IOException {
        try (Stream<Path> walk = Files.walk(path)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    LOGGER.warning("Konnte nicht löschen: " + p);
                }
            });
        }
    }

    /** Kurzbeschreibung des Zielorts (OneDrive vs. NAS vs. sonstiger Ordner). */
    public static String describeTargetKind(String path) {
        // Null or blank input gives "". Otherwise the checks run in order, so a path passing both
        // helper tests gets the first label, and anything else is "Ordner".
        if (path == null || path.isBlank()) {
            return "";
        }
        if (DBPathHelper.isOneDrivePath(path)) {
            return "OneDrive";
        }
        if (DBPathHelper.isNetworkPath(path)) {
            return "NAS/Netzwerk";
        }
        return "Ordner";
    }
}
