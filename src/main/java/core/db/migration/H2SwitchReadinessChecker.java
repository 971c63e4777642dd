/*
 * Builds a readiness report for switching the configured database back to H2 after a MariaDB→H2
 * export. It runs a fixed sequence of checks and adds one pass, fail or warn item per check to a
 * list. The checks cover the current db.type, the source server connection, the H2 target path,
 * the export bundle and its manifest, the H2 file backup, the exported .sql files, row counts, the
 * H2 schema and the recorded migration state. Most checks only append an item and continue, so one
 * report can carry several failures. A missing export directory or an unreadable manifest ends the
 * run early and returns the items gathered so far.
 */
package core.db.migration;

import core.Config;
import core.DatabaseInitializer;
import core.db.DatabaseType;
import core.db.h2.H2Dialect;
import core.db.relational.RelationalDatabaseProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Prüft, ob nach erfolgreicher Rückmigration auf H2 umgestellt werden darf.
 */
public final class H2SwitchReadinessChecker {

    private H2SwitchReadinessChecker() {}

    /**
     * preferredExportDir goes to H2MigrationState.resolveExportDirectory, which picks the bundle
     * to use. The returned report carries that resolved path, or null when none is found.
     */
    public static MigrationSwitchReport evaluate(Path preferredExportDir) {
        List<MigrationSwitchCheckItem> checks = new ArrayList<>();
        Path exportDir = null;

        // Running on H2 already, or on an unknown type, adds a failure but does not stop the run,
        // so the remaining checks still appear in the report.
        if (Config.getConfiguredDatabaseType() == DatabaseType.H2) {
            checks.add(MigrationSwitchCheckItem.fail("mode", "Aktueller Datenbanktyp",
                    "Bereits db.type=h2 — Umschaltung nicht nötig", true));
        } else if (!Config.getConfiguredDatabaseType().isServerDatabase()) {
            checks.add(MigrationSwitchCheckItem.fail("mode", "Aktueller Datenbanktyp",
                    "Unbekannter db.type: " + Config.getDatabaseType(), true));
        } else {
            String kind = Config.getServerDatabaseKindLabel();
            checks.add(MigrationSwitchCheckItem.pass("mode", "Aktueller Datenbanktyp",
                    kind + " aktiv — Rückmigration vorbereitet", true));
        }

        // The connection test runs for the configured type even when the mode check above failed.
        // Its result string is parsed by prefix below.
        String ping = RelationalDatabaseProvider.forType(Config.getConfiguredDatabaseType()).testConnection();
        String sourceKind = Config.getServerDatabaseKindLabel();
        // On success the prefix is cut off and line breaks are joined, so "SUCCESS|A\nB" becomes
        // the detail "A | B". On failure every "ERROR|" is removed from the text.
        if (ping.startsWith("SUCCESS|")) {
            checks.add(MigrationSwitchCheckItem.pass("mariadb_connection", sourceKind + "-Quellverbindung",
                    ping.substring("SUCCESS|".length()).replace("\n", " | "),
                    true));
        } else {
            checks.add(MigrationSwitchCheckItem.fail("mariadb_connection", sourceKind + "-Quellverbindung",
                    ping.replace("ERROR|", ""), true));
        }

        String h2Path = Config.getResolvedProductionDatabasePath();
        if (h2Path != null && !h2Path.isBlank()) {
            Path h2File = Path.of(h2Path);
            String detail = h2Path;
            // A missing file still passes, since the import creates it; only the detail differs. A
            // set path p yields "p (existiert)" or "p (wird bei Import angelegt)".
            if (Files.isRegularFile(h2File)) {
                detail += " (existiert)";
            } else {
                detail += " (wird bei Import angelegt)";
            }
            checks.add(MigrationSwitchCheckItem.pass("h2_path", "H2-Zielpfad", detail, true));
        } else {
            checks.add(MigrationSwitchCheckItem.fail("h2_path", "H2-Zielpfad", "db.path ist nicht gesetzt", true));
        }

        exportDir = H2MigrationState.resolveExportDirectory(preferredExportDir);
        // None of the later checks can run without an export bundle, so the report is returned
        // here with a null export directory.
        if (exportDir == null) {
            checks.add(MigrationSwitchCheckItem.fail("export_bundle", "Export-Bündel",
                    "Kein gültiges MariaDB→H2-Export — zuerst „MariaDB → H2“ ausführen", true));
            return MigrationSwitchReport.of(null, checks);
        }
        checks.add(MigrationSwitchCheckItem.pass("export_bundle", "Export-Bündel",
                exportDir.toAbsolutePath().toString(), true));

        try {
            // A manifest whose source is not MariaDB adds a failure but the run continues. Only an
            // IOException while loading ends the run.
            MigrationExportManifest manifest = MigrationExportManifest.load(exportDir);
            if (!manifest.isFromMariaDb()) {
                checks.add(MigrationSwitchCheckItem.fail("manifest_source", "Export-Herkunft",
                        "Export stammt von " + manifest.getSourceType() + ", erwartet: mariadb", true));
            } else {
                checks.add(MigrationSwitchCheckItem.pass("manifest", "Export-Manifest",
                        "MariaDB-Export vom " + manifest.getExportTimestamp(), true));
            }
        } catch (IOException e) {
            checks.add(MigrationSwitchCheckItem.fail("manifest", "Export-Manifest", e.getMessage(), true));
            return MigrationSwitchReport.of(exportDir, checks);
        }

        // The manifest is loaded again here. A load failure at this point only yields a warning,
        // and so does a missing backup file.
        try {
            MigrationExportManifest manifest = MigrationExportManifest.load(exportDir);
            if (MigrationDataValidator.backupFileExists(exportDir, manifest.getBackupFileName())) {
                checks.add(MigrationSwitchCheckItem.pass("h2_backup", "H2-Datei-Backup",
                        manifest.getBackupFileName(), false));
            } else {
                checks.add(MigrationSwitchCheckItem.warn("h2_backup", "H2-Datei-Backup",
                        "Kein h2_target_backup.mv.db — ggf. vor erstem Import"));
            }
        } catch (IOException e) {
            checks.add(MigrationSwitchCheckItem.warn("h2_backup", "H2-Datei-Backup", e.getMessage()));
        }

        // Counts the entries under data/ whose names end in .sql. A missing data directory leaves
        // the count at zero and so produces the failure item below.
        Path dataDir = exportDir.resolve("data");
        long sqlFiles = 0;
        try {
            if (Files.isDirectory(dataDir)) {
                try (Stream<Path> stream = Files.list(dataDir)) {
                    sqlFiles = stream.filter(p -> p.toString().endsWith(".sql")).count();
                }
            }
        } catch (IOException e) {
            checks.add(MigrationSwitchCheckItem.fail("sql_export", "SQL-Exportdateien", e.getMessage(), true));
        }
        if (sqlFiles > 0) {
            checks.add(MigrationSwitchCheckItem.pass("sql_export", "SQL-Exportdateien",
                    sqlFiles + " Tabellen-Dateien", true));
        } else {
            checks.add(MigrationSwitchCheckItem.fail("sql_export", "SQL-Exportdateien",
                    "Keine .sql-Dateien gefunden", true));
        }

        try {
            // validateRowCounts returns one entry per table whose counts differ, and the detail
            // reports the map size. Two differing tables give "2 Tabelle(n) weichen ab".
            Map<String, Long> mismatches = H2DataImporter.validateRowCounts(exportDir);
            if (mismatches.isEmpty()) {
                checks.add(MigrationSwitchCheckItem.pass("row_validation", "Datenvalidierung",
                        "Zeilenanzahl Export und H2 stimmen überein", true));
            } else {
                checks.add(MigrationSwitchCheckItem.fail("row_validation", "Datenvalidierung",
                        mismatches.size() + " Tabelle(n) weichen ab", true));
            }
        } catch (IOException | SQLException e) {
            checks.add(MigrationSwitchCheckItem.fail("row_validation", "Datenvalidierung", e.getMessage(), true));
        }

        try {
            int expected = DatabaseInitializer.getExpectedTableNames().length;
            int present = countPresentTablesOnH2();
            // Compares how many expected table names exist on H2 with the expected total. 12 of 12
            // passes and 10 of 12 fails; other tables on H2 are not counted.
            if (present >= expected) {
                checks.add(MigrationSwitchCheckItem.pass("schema", "H2-Schema",
                        present + " von " + expected + " Tabellen vorhanden", true));
            } else {
                checks.add(MigrationSwitchCheckItem.fail("schema", "H2-Schema",
                        "Nur " + present + " von " + expected + " Tabellen", true));
            }
        } catch (SQLException e) {
            checks.add(MigrationSwitchCheckItem.fail("schema", "H2-Schema", e.getMessage(), true));
        }

        if (H2MigrationState.isLastValidationOk()) {
            checks.add(MigrationSwitchCheckItem.pass("migration_state", "Letzte Rückmigration",
                    "Validiert am " + H2MigrationState.getValidatedAtDisplay(), false));
        } else {
            checks.add(MigrationSwitchCheckItem.warn("migration_state", "Letzte Rückmigration",
                    "Kein bestätigter Lauf in der Config"));
        }

        return MigrationSwitchReport.of(exportDir, checks);
    }

    /**
     * Opens one H2 connection through H2MigrationConnectionFactory and asks the H2 dialect, name
     * by name, whether each expected table exists. The try-with-resources closes the connection
     * when counting ends or throws. An SQLException reaches evaluate, which records it as a failed
     * schema item.
     */
    private static int countPresentTablesOnH2() throws SQLException {
        H2Dialect dialect = H2Dialect.INSTANCE;
        int count = 0;
        boolean[] owned = new boolean[1];
        try (Connection conn = H2MigrationConnectionFactory.openConnection(owned)) {
            for (String table : DatabaseInitializer.getExpectedTableNames()) {
                if (dialect.tableExists(conn, table)) {
                    count++;
                }
            }
        }
        return count;
    }
}
