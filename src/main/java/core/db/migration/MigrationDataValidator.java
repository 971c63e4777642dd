/*
 * Compares the row counts recorded in an export manifest with the actual counts in a target
 * database and returns only the tables that differ. It also checks whether a named backup file
 * exists in an export directory and is not empty.
 */
package core.db.migration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import util.MigrationLogger;

/**
 * Gemeinsame Zeilen- und Datei-Validierung für H2↔MariaDB-Migration.
 */
final class MigrationDataValidator {
    private MigrationDataValidator() {
    }

    /**
     * Returns a map from table name to the actual count found in the target. For example, a
     * manifest count of 120 against 118 rows gives {table=118}, and an empty map means every count
     * matched.
     */
    static Map<String, Long> validateRowCounts(
            Path exportDir,
            Supplier<Connection> connectionSupplier,
            String targetLabel) throws SQLException, IOException {
        MigrationExportManifest manifest = MigrationExportManifest.load(exportDir);
        Map<String, Long> mismatches = new LinkedHashMap<>();
        // The supplied connection is closed when this method finishes, so the supplier must hand
        // out a connection the caller may close.
        try (Connection conn = connectionSupplier.get();
             Statement stmt = conn.createStatement()) {
            for (Map.Entry<String, Long> entry : manifest.getAllRowCounts().entrySet()) {
                String table = entry.getKey();
                long expected = entry.getValue();
                long actual = countRows(stmt, table);
                if (expected != actual) {
                    mismatches.put(table, actual);
                    MigrationLogger.logValidation("Zeilenanzahl " + table, false,
                            "Export=" + expected + ", " + targetLabel + "=" + actual);
                } else {
                    MigrationLogger.logValidation("Zeilenanzahl " + table, true, expected + " Zeilen");
                }
            }
        }
        return mismatches;
    }

    private static long countRows(Statement stmt, String table) throws SQLException {
        // The table name from the manifest is put into the query exactly as it is stored.
        try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table)) {
            if (!rs.next()) {
                return 0L;
            }
            return rs.getLong(1);
        } catch (SQLException ignored) {
            return -1L;
        }
    }

    static boolean backupFileExists(Path exportDir, String backupFileName) {
        if (backupFileName == null || backupFileName.isBlank()) {
            return false;
        }
        Path backup = exportDir.resolve(backupFileName);
        try {
            // Returns true only for a regular file larger than zero bytes; a blank name or an I/O
            // error gives false.
            return Files.isRegularFile(backup) && Files.size(backup) > 0L;
        } catch (IOException e) {
            return false;
        }
    }
}
