/*
 * Reads and writes the backup options through the shared Config store: SQL dump on or off, copying
 * to an online folder and that folder's path, and the dump tool path. Each setter writes one key
 * and then persists the whole property set at once. Getters trim path values and turn null into an
 * empty string, so callers can test them with isBlank. tryPersistUncUpgrade rewrites a stored
 * drive path into UNC form, at most once per time window, using a timestamp shared by all threads.
 */
package core.db.backup;

import core.Config;
import core.SharedStoragePath;

import java.util.logging.Logger;

/**
 * Persistente Backup-Einstellungen (SQL-Dump, Online-Ablage, Dump-Pfad).
 */
public final class BackupSettings {

    public static final String KEY_SERVERDB_ENABLED = "backup.serverdb.enabled";
    public static final String KEY_ONLINE_ENABLED = "backup.online.enabled";
    public static final String KEY_ONLINE_PATH = "backup.online.path";
    public static final String KEY_DUMP_TOOL_PATH = "backup.dump.tool.path";

    private static final Logger LOGGER = Logger.getLogger(BackupSettings.class.getName());
    /**
     * Five minutes (300,000 ms) must pass between UNC upgrade attempts.
     */
    private static final long UNC_UPGRADE_RETRY_MS = 300_000L;
    /**
     * Zero means no attempt has been made yet in this JVM. The field is volatile so that every
     * thread reads the latest attempt time.
     */
    private static volatile long lastUncUpgradeAttemptMs;

    private BackupSettings() {}

    public static boolean isSqlDumpEnabled() {
        return Boolean.parseBoolean(Config.get(KEY_SERVERDB_ENABLED, "false"));
    }

    /**
     * Returns true only when the flag is set and a non-blank path is stored. An enabled flag with
     * no path counts as disabled.
     */
    public static boolean isOnlineCopyEnabled() {
        if (!Boolean.parseBoolean(Config.get(KEY_ONLINE_ENABLED, "false"))) {
            return false;
        }
        String path = getOnlinePath();
        return path != null && !path.isBlank();
    }

    public static String getOnlinePath() {
        String path = Config.get(KEY_ONLINE_PATH, "");
        return path == null ? "" : path.trim();
    }

    public static String getDumpToolPath() {
        String path = Config.get(KEY_DUMP_TOOL_PATH, "");
        return path == null ? "" : path.trim();
    }

    public static void setSqlDumpEnabled(boolean enabled) {
        Config.setValue(KEY_SERVERDB_ENABLED, String.valueOf(enabled));
        Config.saveProperties();
    }

    public static void setOnlineCopyEnabled(boolean enabled) {
        Config.setValue(KEY_ONLINE_ENABLED, String.valueOf(enabled));
        Config.saveProperties();
    }

    /**
     * Blank input clears the key by storing null. Any other input is trimmed and passed through
     * SharedStoragePath.toStoredPath before it is saved.
     */
    public static void setOnlinePath(String path) {
        if (path == null || path.isBlank()) {
            Config.setValue(KEY_ONLINE_PATH, null);
        } else {
            Config.setValue(KEY_ONLINE_PATH, SharedStoragePath.toStoredPath(path.trim()));
        }
        Config.saveProperties();
    }

    /**
     * Speichert Laufwerkspfad als UNC (höchstens ein Versuch alle 5 min).
     */
    public static boolean tryPersistUncUpgrade() {
        String current = getOnlinePath();
        if (current.isBlank() || SharedStoragePath.isUnc(current)) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Example: the last attempt was at 1,000,000 ms and now is 1,200,000 ms. The gap of
        // 200,000 is below 300,000, so the method returns false without trying.
        if (lastUncUpgradeAttemptMs > 0L && now - lastUncUpgradeAttemptMs < UNC_UPGRADE_RETRY_MS) {
            return false;
        }
        // The time is recorded before the conversion runs. An attempt that yields no UNC path
        // therefore still blocks retries for five minutes.
        lastUncUpgradeAttemptMs = now;

        String upgraded = SharedStoragePath.toStoredPath(current);
        // The path is saved only if the conversion produced a UNC path that differs from the
        // current one, ignoring case.
        if (!SharedStoragePath.isUnc(upgraded) || upgraded.equalsIgnoreCase(current)) {
            return false;
        }
        Config.setValue(KEY_ONLINE_PATH, upgraded);
        Config.saveProperties();
        LOGGER.info("Zentrales Register: Laufwerkspfad als UNC gespeichert: " + upgraded);
        return true;
    }

    public static void setDumpToolPath(String path) {
        if (path == null || path.isBlank()) {
            Config.setValue(KEY_DUMP_TOOL_PATH, null);
        } else {
            Config.setValue(KEY_DUMP_TOOL_PATH, path.trim());
        }
        Config.saveProperties();
    }
}
