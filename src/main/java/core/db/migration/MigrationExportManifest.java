/*
 * Stores export metadata as a Properties file named migration.manifest in the export directory. An
 * exporter sets the metadata, one row count per table and the ordered table list, then calls
 * write. load reads the file back and rejects any version other than "1", and the getters fall
 * back to defaults when a key is absent.
 */
package core.db.migration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Manifest für Export-/Import-Kompatibilität zwischen H2 und MariaDB.
 */
public final class MigrationExportManifest {
    public static final String FILE_NAME = "migration.manifest";
    /**
     * load accepts only this exact string, so a manifest with no version key is rejected as well.
     */
    public static final String VERSION = "1";

    public static final String SOURCE_H2 = "h2";
    public static final String SOURCE_MARIADB = "mariadb";

    public static final String BACKUP_H2_ONLINE = "h2_online_backup.zip";
    public static final String BACKUP_H2_TARGET = "h2_target_backup.mv.db";

    private static final String KEY_VERSION = "export.version";
    private static final String KEY_TIMESTAMP = "export.timestamp";
    private static final String KEY_SOURCE_TYPE = "source.type";
    private static final String KEY_SOURCE_PATH = "source.path";
    private static final String KEY_BACKUP_FILE = "backup.file";
    /**
     * This key is written only for H2 sources and is read only as a fallback when backup.file is
     * blank.
     */
    private static final String KEY_H2_BACKUP_LEGACY = "h2.backup.file";
    private static final String KEY_TABLES = "export.tables";
    private static final String ROW_COUNT_PREFIX = "rows.";

    private final Properties properties = new Properties();

    public void setExportMeta(String sourceType, String sourcePath, String backupFileName) {
        properties.setProperty(KEY_VERSION, VERSION);
        // Each call stamps the current local time, so calling it again overwrites the earlier
        // timestamp.
        properties.setProperty(KEY_TIMESTAMP, LocalDateTime.now()
                .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        // A null source type is stored as h2, and a null path is stored as an empty string.
        properties.setProperty(KEY_SOURCE_TYPE, sourceType != null ? sourceType : SOURCE_H2);
        properties.setProperty(KEY_SOURCE_PATH, sourcePath != null ? sourcePath : "");
        // A null or blank backup name leaves any backup keys that were stored earlier unchanged.
        if (backupFileName != null && !backupFileName.isBlank()) {
            properties.setProperty(KEY_BACKUP_FILE, backupFileName);
            if (SOURCE_H2.equals(sourceType)) {
                properties.setProperty(KEY_H2_BACKUP_LEGACY, backupFileName);
            }
        }
    }

    public void setTableRowCount(String tableName, long rowCount) {
        // Stored as a string under "rows." plus the table name; for example, users with 42 rows
        // becomes rows.users=42.
        properties.setProperty(ROW_COUNT_PREFIX + tableName, Long.toString(rowCount));
    }

    /**
     * Joins the names with commas in the given order; for example, ["a","b"] gives "a,b". A null
     * or empty array stores an empty list.
     */
    public void finalizeTableList(String[] tableNames) {
        if (tableNames == null || tableNames.length == 0) {
            properties.setProperty(KEY_TABLES, "");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tableNames.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(tableNames[i]);
        }
        properties.setProperty(KEY_TABLES, sb.toString());
    }

    public void write(Path exportDir) throws IOException {
        Path manifestPath = exportDir.resolve(FILE_NAME);
        // Files.newOutputStream truncates an existing manifest, and Properties.store adds a
        // comment line and a date line before the entries.
        try (OutputStream out = Files.newOutputStream(manifestPath)) {
            properties.store(out, "Cidaris DB Migration Export");
        }
    }

    public static MigrationExportManifest load(Path exportDir) throws IOException {
        Path manifestPath = exportDir.resolve(FILE_NAME);
        if (!Files.isRegularFile(manifestPath)) {
            throw new IOException("Manifest nicht gefunden: " + manifestPath);
        }
        MigrationExportManifest manifest = new MigrationExportManifest();
        try (InputStream in = Files.newInputStream(manifestPath)) {
            manifest.properties.load(in);
        }
        // A missing version property returns null here, which also fails this check.
        if (!VERSION.equals(manifest.properties.getProperty(KEY_VERSION))) {
            throw new IOException("Unbekannte Export-Version: "
                    + manifest.properties.getProperty(KEY_VERSION));
        }
        return manifest;
    }

    public String getSourceType() {
        // A manifest without a source type is treated as coming from H2.
        return properties.getProperty(KEY_SOURCE_TYPE, SOURCE_H2);
    }

    public boolean isFromH2() {
        return SOURCE_H2.equalsIgnoreCase(getSourceType());
    }

    public boolean isFromMariaDb() {
        return SOURCE_MARIADB.equalsIgnoreCase(getSourceType());
    }

    public String[] getTableNames() {
        String raw = properties.getProperty(KEY_TABLES, "");
        if (raw.isBlank()) {
            return new String[0];
        }
        // The parts are not trimmed, so "a, b" yields "a" and " b".
        return raw.split(",");
    }

    public long getRowCount(String tableName) {
        // A listed table with no count entry defaults to 0, and an unparsable value also gives 0.
        String value = properties.getProperty(ROW_COUNT_PREFIX + tableName, "0");
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Only tables named in export.tables are included, in list order; row entries for any other
     * table are ignored.
     */
    public Map<String, Long> getAllRowCounts() {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (String table : getTableNames()) {
            counts.put(table, getRowCount(table));
        }
        return counts;
    }

    public String getSourcePath() {
        return properties.getProperty(KEY_SOURCE_PATH, "");
    }

    public String getBackupFileName() {
        String backup = properties.getProperty(KEY_BACKUP_FILE, "");
        if (backup != null && !backup.isBlank()) {
            return backup;
        }
        // Falls back to the legacy H2 key and returns an empty string if neither key is set.
        return properties.getProperty(KEY_H2_BACKUP_LEGACY, "");
    }

    public String getExportTimestamp() {
        return properties.getProperty(KEY_TIMESTAMP, "");
    }
}
