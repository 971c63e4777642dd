/*
 * Keeps the local H2 login under separate migration.h2.preserved.* config keys so that it survives
 * a switch to MariaDB. Restoring copies the preserved values back into db.user, db.password and
 * db.shared.password, sets db.type to h2 and saves. The ensure and repair methods restore only
 * when H2 is configured, a preserved user exists and db.user differs from it. The repair method
 * additionally skips the restore when the last validation is reported as OK. clearPreserved blanks
 * all three keys and saves.
 */
package core.db.migration;

import core.Config;

import util.LogManager;
import util.MigrationLogger;

/**
 * Sichert lokale H2-Zugangsdaten vor der MariaDB-Migration und stellt sie bei Bedarf wieder her.
 */
public final class MigrationH2CredentialPreserver {
    public static final String KEY_PRESERVED_USER = "migration.h2.preserved.user";
    public static final String KEY_PRESERVED_PASSWORD = "migration.h2.preserved.password";
    public static final String KEY_PRESERVED_SHARED_PASSWORD = "migration.h2.preserved.shared.password";

    private static final LogManager logger = LogManager.getInstance();

    private MigrationH2CredentialPreserver() {
    }

    /**
     * Unlike capturePreservingOnly, this saves the config to disk right away.
     */
    public static void capture(String h2User, String h2Password) {
        capturePreservingOnly(h2User, h2Password);
        Config.saveProperties();
        MigrationLogger.logStep("PRESERVE", "H2-Zugangsdaten für Rollback gesichert (Benutzer: " + h2User + ")");
    }

    /** Sichert Zugangsdaten nur in der Config-Map (ohne sofortige Platten-persistenz). */
    public static void capturePreservingOnly(String h2User, String h2Password) {
        // A blank user or password is not written, so a value preserved earlier stays in place.
        if (h2User != null && !h2User.isBlank()) {
            Config.setValue(KEY_PRESERVED_USER, h2User);
        }
        if (h2Password != null && !h2Password.isBlank()) {
            Config.setValue(KEY_PRESERVED_PASSWORD, h2Password);
        }
        // The shared password is always overwritten, and it is stored as empty when none is set.
        String sharedPassword = Config.getValue("db.shared.password");
        Config.setValue(KEY_PRESERVED_SHARED_PASSWORD,
                sharedPassword != null && !sharedPassword.isBlank() ? sharedPassword : "");
    }

    public static void restoreH2Credentials() {
        String user = Config.getValue(KEY_PRESERVED_USER);
        // With no preserved user, nothing is changed and nothing is saved.
        if (user == null || user.isBlank()) {
            return;
        }
        Config.setValue("db.type", "h2");
        Config.setValue("db.user", user);
        String password = Config.getValue(KEY_PRESERVED_PASSWORD);
        // A blank preserved password leaves the current db.password as it is.
        if (password != null && !password.isBlank()) {
            Config.setValue("db.password", password);
        }
        String sharedPassword = Config.getValue(KEY_PRESERVED_SHARED_PASSWORD);
        if (sharedPassword != null && !sharedPassword.isBlank()) {
            Config.setValue("db.shared.password", sharedPassword);
        }
        Config.saveProperties();
        logger.logInfo("H2-Zugangsdaten wiederhergestellt (Benutzer: " + user + ")");
        MigrationLogger.logStep("RESTORE", "H2-Zugangsdaten wiederhergestellt (Benutzer: " + user + ")");
    }

    /**
     * Stellt sicher, dass bei {@code db.type=h2} die gesicherten H2-Zugangsdaten aktiv sind.
     */
    public static void ensureH2CredentialsActive() {
        if (!Config.isH2Database()) {
            return;
        }
        String preservedUser = Config.getValue(KEY_PRESERVED_USER);
        if (preservedUser == null || preservedUser.isBlank()) {
            return;
        }
        // The comparison is exact and case-sensitive. For example, preserved "sa" against a
        // current "mariadb_user" triggers a restore.
        if (!preservedUser.equals(Config.getDatabaseUser())) {
            logger.logWarning("H2-Benutzer in Config weicht ab — stelle gesicherte Zugangsdaten wieder her ("
                    + Config.getDatabaseUser() + " -> " + preservedUser + ")");
            restoreH2Credentials();
        }
    }

    /**
     * Stellt nach einem fehlgeschlagenen Validierungslauf die gesicherten H2-Zugangsdaten wieder her,
     * wenn {@code db.user} vom gesicherten Benutzer abweicht.
     */
    public static void repairIfPendingMigrationFailed() {
        if (!Config.isH2Database()) {
            return;
        }
        String preservedUser = Config.getValue(KEY_PRESERVED_USER);
        if (preservedUser == null || preservedUser.isBlank()) {
            return;
        }
        // When the last MariaDB validation is reported as OK, the current credentials are left
        // alone.
        if (MariaDbMigrationState.isLastValidationOk()) {
            return;
        }
        if (!preservedUser.equals(Config.getDatabaseUser())) {
            logger.logWarning("Nach fehlgeschlagener MariaDB-Migration: H2-Zugangsdaten werden repariert ("
                    + Config.getDatabaseUser() + " -> " + preservedUser + ")");
            restoreH2Credentials();
        }
    }

    public static void clearPreserved() {
        // The keys are blanked rather than removed; restoreH2Credentials treats a blank user as
        // nothing preserved.
        Config.setValue(KEY_PRESERVED_USER, "");
        Config.setValue(KEY_PRESERVED_PASSWORD, "");
        Config.setValue(KEY_PRESERVED_SHARED_PASSWORD, "");
        Config.saveProperties();
    }
}
