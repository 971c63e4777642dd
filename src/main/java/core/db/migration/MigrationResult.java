/*
 * Immutable outcome of one migration run, built only through the static factories. A success
 * result carries row counts and an optional backup path, a failure carries only a message and
 * directory, and a validation failure carries row counts plus per-table mismatch counts. The
 * constructor replaces null maps with empty ones, so the map getters never return null.
 * newRowCountMap gives callers an insertion-ordered map to fill before passing it in.
 */
package core.db.migration;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MigrationResult {
    private final boolean success;
    private final String message;
    private final Path exportDirectory;
    private final Map<String, Long> rowCounts;
    private final Map<String, Long> validationMismatches;
    private final String preMigrationBackupPath;

    private MigrationResult(boolean success, String message, Path exportDirectory,
                              Map<String, Long> rowCounts, Map<String, Long> validationMismatches,
                              String preMigrationBackupPath) {
        this.success = success;
        this.message = message;
        this.exportDirectory = exportDirectory;
        // The map is wrapped, not copied, so later changes to the caller's map still show through
        // this result.
        this.rowCounts = rowCounts == null ? Collections.emptyMap() : Collections.unmodifiableMap(rowCounts);
        this.validationMismatches = validationMismatches == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(validationMismatches);
        this.preMigrationBackupPath = preMigrationBackupPath;
    }

    public static MigrationResult success(String message, Path exportDirectory, Map<String, Long> rowCounts) {
        // Passes a null backup path, so getPreMigrationBackupPath returns null for results made
        // through this overload.
        return success(message, exportDirectory, rowCounts, null);
    }

    public static MigrationResult success(String message, Path exportDirectory, Map<String, Long> rowCounts,
                                          String preMigrationBackupPath) {
        // A success result always has an empty mismatch map.
        return new MigrationResult(true, message, exportDirectory, rowCounts, Collections.emptyMap(),
                preMigrationBackupPath);
    }

    public static MigrationResult failure(String message, Path exportDirectory) {
        // A plain failure keeps no row counts and no backup path.
        return new MigrationResult(false, message, exportDirectory, Collections.emptyMap(), Collections.emptyMap(),
                null);
    }

    public static MigrationResult validationFailure(String message, Path exportDirectory,
                                                     Map<String, Long> rowCounts, Map<String, Long> mismatches) {
        // Unlike failure, this keeps the row counts next to the mismatches, while the success flag
        // stays false.
        return new MigrationResult(false, message, exportDirectory, rowCounts, mismatches, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Path getExportDirectory() {
        return exportDirectory;
    }

    public Map<String, Long> getRowCounts() {
        return rowCounts;
    }

    public Map<String, Long> getValidationMismatches() {
        return validationMismatches;
    }

    /** Pfad der vor der Migration erstellten Sicherung oder null. */
    public String getPreMigrationBackupPath() {
        return preMigrationBackupPath;
    }

    public static Map<String, Long> newRowCountMap() {
        // A LinkedHashMap iterates in the order entries were put, so row counts read back in that
        // same table order.
        return new LinkedHashMap<>();
    }
}
