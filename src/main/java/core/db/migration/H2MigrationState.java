/*
 * Keeps track of the H2 migration in persistent configuration. It records the export directory of
 * the last successful migration, when that migration was validated and whether validation passed,
 * and when the switch was applied. Each record call saves the properties at once. An export folder
 * is resolved in this order: the folder the caller gives, then the last recorded export, then the
 * newest valid MariaDB export found on disk.
 */
package core.db.migration;

import core.Config;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Merkt sich den letzten erfolgreichen Migrations-Export und dessen Abgleich.
 */
public final class H2MigrationState {

    public static final String KEY_LAST_EXPORT = "migration.h2.last_export_path";
    public static final String KEY_VALIDATED_AT = "migration.h2.validated_at";
    public static final String KEY_VALIDATION_OK = "migration.h2.validation_ok";
    public static final String KEY_SWITCHED_AT = "migration.h2.switched_at";

    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    private H2MigrationState() {
    }

    /**
     * A null directory records nothing. Otherwise the path, the current time and the success flag
     * are written together and saved.
     */
    public static void recordSuccessfulMigration(Path exportDir) {
        if (exportDir == null) {
            return;
        }
        Config.setValue(KEY_LAST_EXPORT, normalizePath(exportDir));
        Config.setValue(KEY_VALIDATED_AT, LocalDateTime.now().format(ISO));
        Config.setValue(KEY_VALIDATION_OK, "true");
        Config.saveProperties();
    }

    public static void recordSwitchApplied() {
        Config.setValue(KEY_SWITCHED_AT, LocalDateTime.now().format(ISO));
        Config.saveProperties();
    }

    public static Path getLastExportPath() {
        // A blank stored value means no export has been recorded, and the method returns null.
        String raw = Config.get(KEY_LAST_EXPORT, "");
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return Path.of(raw.trim());
    }

    public static boolean isLastValidationOk() {
        // Anything other than true, ignoring case, counts as not validated, including a missing
        // key.
        return Boolean.parseBoolean(Config.get(KEY_VALIDATION_OK, "false"));
    }

    /**
     * A stored ISO timestamp is shown in the form day.month.year hour:minute. A blank value shows
     * a dash, and text that cannot be parsed is returned as stored.
     */
    public static String getValidatedAtDisplay() {
        String raw = Config.get(KEY_VALIDATED_AT, "");
        if (raw == null || raw.isBlank()) {
            return "—";
        }
        try {
            return LocalDateTime.parse(raw.trim(), ISO)
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
        } catch (DateTimeParseException e) {
            return raw;
        }
    }

    /**
     * Verwendet den angegebenen Ordner oder fällt auf den letzten Migrations-Export zurück.
     */
    public static Path resolveExportDirectory(Path preferred) {
        // Each candidate must pass the export validity check for MariaDB. A recorded path that no
        // longer holds a valid export falls through to the on-disk search.
        Path resolved = resolveIfValid(preferred);
        if (resolved != null) {
            return resolved;
        }
        resolved = resolveIfValid(getLastExportPath());
        if (resolved != null) {
            return resolved;
        }
        return MigrationExportPaths.findLatestValidExport("mariadb");
    }

    private static Path resolveIfValid(Path path) {
        return MigrationExportPaths.resolveIfValidExport(path, "mariadb");
    }

    /**
     * The path is made absolute and normalized, with forward slashes, so C:\x\.\exp is stored as
     * C:/x/exp.
     */
    private static String normalizePath(Path path) {
        return path.toAbsolutePath().normalize().toString().replace('\\', '/');
    }
}
