/*
 * Keeps the migration's progress in configuration properties: the path of the last validated
 * export, when and whether validation passed, and when the switch was applied. Each record or
 * clear method writes its keys and saves the properties right away. resolveExportDirectory picks
 * the export bundle used by later checks, preferring an explicit path, then the recorded one, then
 * the newest valid H2 export.
 */
package core.db.migration;

import core.Config;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Persistenter Zustand für validierten MariaDB-Export (config.properties).
 */
public final class MariaDbMigrationState {

    public static final String KEY_LAST_EXPORT = "migration.mariadb.last_export_path";
    public static final String KEY_VALIDATED_AT = "migration.mariadb.validated_at";
    public static final String KEY_VALIDATION_OK = "migration.mariadb.validation_ok";
    public static final String KEY_SWITCHED_AT = "migration.mariadb.switched_at";

    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    private MariaDbMigrationState() {
    }

    /**
     * A null directory leaves all keys unchanged and saves nothing.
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

    public static void clearValidationState() {
        Config.setValue(KEY_VALIDATION_OK, "false");
        // Only the flag and timestamp are reset; the last export path is kept, so
        // resolveExportDirectory can still fall back to it.
        Config.setValue(KEY_VALIDATED_AT, "");
        Config.saveProperties();
    }

    public static Path getLastExportPath() {
        String raw = Config.get(KEY_LAST_EXPORT, "");
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return Path.of(raw.trim());
    }

    public static boolean isLastValidationOk() {
        return Boolean.parseBoolean(Config.get(KEY_VALIDATION_OK, "false"));
    }

    /**
     * Stored values are ISO local date-times and are shown as day.month.year hour:minute; a blank
     * value yields a dash and an unparsable one is returned unchanged.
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
     * Export-Verzeichnis: explizit, letzter bestätigter Migrationslauf oder neuester gültiger Export.
     */
    public static Path resolveExportDirectory(Path preferred) {
        Path resolved = resolveIfValid(preferred);
        if (resolved != null) {
            return resolved;
        }
        resolved = resolveIfValid(getLastExportPath());
        if (resolved != null) {
            return resolved;
        }
        // May return null when no valid H2 export is found; the readiness check treats that as a
        // missing export.
        return MigrationExportPaths.findLatestValidExport("h2");
    }

    private static Path resolveIfValid(Path path) {
        return MigrationExportPaths.resolveIfValidExport(path, "h2");
    }

    /**
     * Example: C:\exports\..\run1 becomes C:/run1, so the stored value always uses forward
     * slashes.
     */
    private static String normalizePath(Path path) {
        return path.toAbsolutePath().normalize().toString().replace('\\', '/');
    }
}
