/*
 * Places migration exports in a "migration_export" folder under the backup base path. Each export
 * gets its own timestamped subdirectory with a "data" folder inside. It can also find the most
 * recent export whose manifest loads and whose source type matches.
 */
package core.db.migration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.stream.Stream;

import util.BackupManager;

/**
 * Standard-Speicherort für H2↔MariaDB-Migrationsexporte.
 */
public final class MigrationExportPaths {
    public static final String DATA_SUBDIR = "data";

    private MigrationExportPaths() {
    }

    public static Path getMigrationExportBasePath() {
        return Path.of(BackupManager.getInstance().getBackupBasePath(), "migration_export");
    }

    public static Path createExportDirectory() throws IOException {
        String timestamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss"));
        Path base = getMigrationExportBasePath().resolve(timestamp);
        Files.createDirectories(base);
        Files.createDirectories(base.resolve(DATA_SUBDIR));
        return base;
    }

    /**
     * Returns null when the base folder is missing, when no subfolder holds a valid manifest, or
     * when listing the folder fails.
     */
    public static Path findLatestValidExport(String requiredSourceType) {
        Path base = getMigrationExportBasePath();
        if (!Files.isDirectory(base)) {
            return null;
        }
        try (Stream<Path> dirs = Files.list(base)) {
            return dirs
                    .filter(Files::isDirectory)
                    .filter(p -> isValidExportForSource(p, requiredSourceType))
                    .max(Comparator.comparingLong(MigrationExportPaths::exportDirectorySortKey))
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    public static Path resolveIfValidExport(Path path, String requiredSourceType) {
        if (path == null || !Files.isDirectory(path)) {
            return null;
        }
        return isValidExportForSource(path, requiredSourceType) ? path : null;
    }

    private static boolean isValidExportForSource(Path dir, String requiredSourceType) {
        try {
            MigrationExportManifest manifest = MigrationExportManifest.load(dir);
            // A null source type accepts any manifest that loads.
            if (requiredSourceType == null) {
                return true;
            }
            return requiredSourceType.equalsIgnoreCase(manifest.getSourceType());
        } catch (Exception e) {
            return false;
        }
    }

    private static long exportDirectorySortKey(Path dir) {
        Path manifest = dir.resolve(MigrationExportManifest.FILE_NAME);
        try {
            // Falls back to the directory's own modification time, and then to 0 if that cannot be
            // read either.
            if (Files.exists(manifest)) {
                return Files.getLastModifiedTime(manifest).toMillis();
            }
        } catch (IOException ignored) {
        }
        try {
            return Files.getLastModifiedTime(dir).toMillis();
        } catch (IOException ignored) {
            return 0L;
        }
    }
}
