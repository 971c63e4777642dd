/*
 * Builds the checklist shown before switching the configuration to the server database. evaluate
 * runs its checks in a fixed order, each adding a pass, warn or fail item: current database mode,
 * target settings, a live connection test, the export bundle, its manifest and backup file, the
 * SQL files under data/, row counts compared with the target, the expected tables on the target,
 * and the recorded validation state. Most failures are recorded and evaluation continues; a
 * missing export directory or an unreadable manifest ends it early. The collected items and the
 * export path go into a MigrationSwitchReport.
 */
package core.db.migration;

import core.Config;
import core.DatabaseInitializer;
import core.db.DatabaseDialects;
import core.db.DatabaseType;
import core.db.relational.RelationalDatabaseProvider;
import core.db.relational.RelationalSqlDialect;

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
 * Prüft vor der Umschaltung auf MariaDB, ob alle Voraussetzungen erfüllt sind.
 */
public final class MariaDbSwitchReadinessChecker {

    private MariaDbSwitchReadinessChecker() {
    }

    public static MigrationSwitchReport evaluate(Path preferredExportDir) {
        List<MigrationSwitchCheckItem> checks = new ArrayList<>();
        Path exportDir = null;

        // Only a local H2 database passes; an already active server database and any other type
        // both fail.
        if (Config.getConfiguredDatabaseType().isServerDatabase()) {
            checks.add(MigrationSwitchCheckItem.fail("mode", "Aktueller Datenbanktyp",
                "Zielserver bereits aktiv — Aktivierung nicht nötig", true));
        } else if (Config.getConfiguredDatabaseType() != DatabaseType.H2) {
            checks.add(MigrationSwitchCheckItem.fail("mode", "Aktueller Datenbanktyp",
                "Unbekannter Datenbanktyp: " + Config.getDatabaseType(), true));
        } else {
            checks.add(MigrationSwitchCheckItem.pass("mode", "Aktueller Datenbanktyp",
                "Lokale Datenbank aktiv — Umzug vorbereitet", true));
        }

        try {
            // Validation throws on the first missing setting, and its message becomes the failure
            // detail; on success the detail shows host, port, database and user but not the
            // password.
            MariaDbMigrationConnectionFactory.validateMariaDbTargetConfig();
            checks.add(MigrationSwitchCheckItem.pass("mariadb_config", "Zielserver-Konfiguration",
                Config.getDatabaseHost() + ":" + Config.getDatabasePort()
                    + "/" + Config.getDatabaseName()
                    + " (Benutzer: " + Config.getMariaDbMigrationTargetUser() + ")", true));
        } catch (SQLException e) {
            checks.add(MigrationSwitchCheckItem.fail("mariadb_config", "Zielserver-Konfiguration",
                e.getMessage() + " — Host, Datenbank, Benutzer und Passwort prüfen", true));
        }

        // The provider reports its result as text, where a "SUCCESS|" prefix means the connection
        // worked and anything else is a failure. Example: "SUCCESS|a\nb" gives the detail "a | b";
        // on failure only the "ERROR|" marker is removed.
        String ping = RelationalDatabaseProvider
            .forType(Config.getMigrationTargetDatabaseType()).testConnection();
        if (ping.startsWith("SUCCESS|")) {
            String detail = ping.substring("SUCCESS|".length()).replace("\n", " | ");
            checks.add(MigrationSwitchCheckItem.pass("mariadb_connection", "Verbindung Zielserver",
                detail, true));
        } else {
            checks.add(MigrationSwitchCheckItem.fail("mariadb_connection", "Verbindung Zielserver",
                ping.replace("ERROR|", ""), true));
        }

        exportDir = MariaDbMigrationState.resolveExportDirectory(preferredExportDir);
        // Without an export directory none of the remaining checks can run, so the report is
        // returned with a null directory.
        if (exportDir == null) {
            checks.add(MigrationSwitchCheckItem.fail("export_bundle", "Export-Bündel",
                "Kein gültiger Export — zuerst die Migration ausführen", true));
            return MigrationSwitchReport.of(null, checks);
        }
        checks.add(MigrationSwitchCheckItem.pass("export_bundle", "Export-Bündel",
            exportDir.toAbsolutePath().toString(), true));

        try {
            MigrationExportManifest manifest = MigrationExportManifest.load(exportDir);
            if (!manifest.isFromH2()) {
                checks.add(MigrationSwitchCheckItem.fail("manifest_source", "Export-Herkunft",
                    "Export stammt von " + manifest.getSourceType() + ", erwartet: h2", true));
            } else {
                checks.add(MigrationSwitchCheckItem.pass("manifest", "Export-Manifest",
                    "Export vom " + manifest.getExportTimestamp()
                        + ", Quelle: " + manifest.getSourcePath(), true));
            }
        } catch (IOException e) {
            checks.add(MigrationSwitchCheckItem.fail("manifest", "Export-Manifest",
                e.getMessage(), true));
            // An unreadable manifest ends evaluation here, so the backup, SQL file, row count,
            // schema and state checks are left out of the report.
            return MigrationSwitchReport.of(exportDir, checks);
        }

        try {
            // The manifest is read again for its backup file name; a missing or empty backup file
            // only warns.
            MigrationExportManifest manifest = MigrationExportManifest.load(exportDir);
            if (MigrationDataValidator.backupFileExists(exportDir, manifest.getBackupFileName())) {
                checks.add(MigrationSwitchCheckItem.pass("h2_backup", "Online-Sicherungskopie",
                    manifest.getBackupFileName(), false));
            } else {
                checks.add(MigrationSwitchCheckItem.warn("h2_backup", "Online-Sicherungskopie",
                    "Datei fehlt oder leer: " + manifest.getBackupFileName()));
            }
        } catch (IOException e) {
            checks.add(MigrationSwitchCheckItem.fail("h2_backup", "Online-Sicherungskopie",
                e.getMessage(), false));
        }

        Path dataDir = exportDir.resolve("data");
        long sqlFiles = 0;
        try {
            // A missing data directory leaves the count at zero, which the next branch reports as
            // a failure.
            if (Files.isDirectory(dataDir)) {
                try (Stream<Path> stream = Files.list(dataDir)) {
                    sqlFiles = stream.filter(p -> p.toString().endsWith(".sql")).count();
                }
            }
        } catch (IOException e) {
            checks.add(MigrationSwitchCheckItem.fail("sql_export", "SQL-Exportdateien",
                e.getMessage(), true));
        }
        if (sqlFiles > 0) {
            checks.add(MigrationSwitchCheckItem.pass("sql_export", "SQL-Exportdateien",
                sqlFiles + " Tabellen-Dateien in data/", true));
        } else {
            checks.add(MigrationSwitchCheckItem.fail("sql_export", "SQL-Exportdateien",
                "Keine .sql-Dateien in " + dataDir, true));
        }

        try {
            // Any entry in the returned map counts as a mismatch, and only the number of entries
            // is reported; read or connection errors fail this check with their own message.
            Map<String, Long> mismatches = MariaDbDataImporter.validateRowCounts(exportDir);
            if (mismatches.isEmpty()) {
                checks.add(MigrationSwitchCheckItem.pass("row_validation", "Datenvalidierung",
                    "Zeilenanzahl Export und Zielserver stimmen überein", true));
            } else {
                checks.add(MigrationSwitchCheckItem.fail("row_validation", "Datenvalidierung",
                    mismatches.size() + " Tabelle(n) weichen ab — Migration erneut ausführen", true));
            }
        } catch (IOException | SQLException e) {
            checks.add(MigrationSwitchCheckItem.fail("row_validation", "Datenvalidierung",
                e.getMessage(), true));
        }

        try {
            int expected = DatabaseInitializer.getExpectedTableNames().length;
            int present = countPresentTablesOnMariaDb();
            // Example: with 12 expected names and 11 found, the check fails with "Nur 11 von 12
            // Tabellen".
            if (present >= expected) {
                checks.add(MigrationSwitchCheckItem.pass("schema", "Tabellen auf Zielserver",
                    present + " von " + expected + " erwarteten Tabellen vorhanden", true));
            } else {
                checks.add(MigrationSwitchCheckItem.fail("schema", "Tabellen auf Zielserver",
                    "Nur " + present + " von " + expected + " Tabellen — Import prüfen", true));
            }
        } catch (SQLException e) {
            checks.add(MigrationSwitchCheckItem.fail("schema", "Tabellen auf Zielserver",
                e.getMessage(), true));
        }

        // Reads the flag stored by MariaDbMigrationState; its absence only warns, as the checks
        // above already inspect the export itself.
        if (MariaDbMigrationState.isLastValidationOk()) {
            checks.add(MigrationSwitchCheckItem.pass("migration_state", "Letzte Migration",
                "Validiert am " + MariaDbMigrationState.getValidatedAtDisplay(), false));
        } else {
            checks.add(MigrationSwitchCheckItem.warn("migration_state", "Letzte Migration",
                "Kein bestätigter Migrationslauf in der Config — Prüfungen basieren auf Export"));
        }

        return MigrationSwitchReport.of(exportDir, checks);
    }

    /**
     * Opens its own connection through the factory and asks the target dialect about each expected
     * table name in turn, so the count never exceeds the number of expected names.
     */
    private static int countPresentTablesOnMariaDb() throws SQLException {
        String[] expected = DatabaseInitializer.getExpectedTableNames();
        RelationalSqlDialect dialect =
            DatabaseDialects.relationalForType(Config.getMigrationTargetDatabaseType());
        int count = 0;
        try (Connection conn = MariaDbMigrationConnectionFactory.openConnection()) {
            for (String table : expected) {
                if (dialect.tableExists(conn, table)) {
                    count++;
                }
            }
        }
        return count;
    }
}
