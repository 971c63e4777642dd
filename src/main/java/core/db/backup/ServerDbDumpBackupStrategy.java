/*
 * Creates a logical SQL dump of the server database in a backup directory and hands restores on to
 * SqlDumpRestore. dumpTo checks isAllowed, creates the directory, and builds a file name from the
 * backup type and the current time. It first tries the external dump tool that DumpToolLocator
 * finds, with the tool's stdout written into that file. If the tool is missing, fails, times out
 * or leaves an empty file, JdbcLogicalDumpWriter writes the same path instead. The tool receives
 * its connection options through a temporary defaults file that is closed when the run ends.
 */
package core.db.backup;

import core.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Backup-Strategie für Server-MariaDB/MySQL.
 * <p>
 * Nutzt bevorzugt {@code mysqldump}/{@code mariadb-dump}; ohne Dump-Tool JDBC-Fallback.
 */
public final class ServerDbDumpBackupStrategy {

    private static final Logger LOGGER = Logger.getLogger(ServerDbDumpBackupStrategy.class.getName());

    /**
     * Upper bound on the wait for the dump tool. When it expires the process is killed and an
     * IOException is thrown, which dumpTo turns into the JDBC fallback.
     */
    private static final long DUMP_TIMEOUT_MINUTES = 30;

    private ServerDbDumpBackupStrategy() {
    }

    /**
     * SQL-Dump nur mit Server-Datenbank (nicht im Client-Modus) und wenn SQL-Dump aktiviert ist.
     */
    public static boolean isAllowed() {
        // Client mode refuses dumps even with a server database, and the settings flag is
        // consulted only after both config checks pass.
        if (Config.isClientMode() || !Config.isServerDatabase()) {
            return false;
        }
        return BackupSettings.isSqlDumpEnabled();
    }

    /** Beschreibung des verwendeten Dump-Tools. */
    public static String describeDumpTool() {
        return DumpToolLocator.describeDumpTool();
    }

    /** Erstellt logischen Dump als .sql im übergebenen Verzeichnis. */
    public static Path dumpTo(Path backupDir, String backupType) throws IOException {
        // These two exceptions are unchecked, so they reach the caller outside the declared
        // IOException.
        if (!isAllowed()) {
            throw new IllegalStateException("SQL-Dump ist nicht aktiviert.");
        }
        if (backupDir == null) {
            throw new IllegalArgumentException("Backup-Verzeichnis fehlt");
        }
        Files.createDirectories(backupDir);
        Path sqlFile = backupDir.resolve(buildDumpFileName(backupType));
        Path dumpTool = DumpToolLocator.resolveDumpTool();
        if (dumpTool != null) {
            // Any exception from the tool run, including a timeout or an interrupt, is caught
            // here, and the code falls through to the JDBC writer.
            try {
                dumpWithTool(dumpTool, sqlFile);
                // A tool can exit with 0 yet write nothing, so an empty or missing file also
                // counts as failure and the JDBC writer gets the same path.
                if (Files.isRegularFile(sqlFile) && Files.size(sqlFile) > 0) {
                    LOGGER.info("SQL-Dump mit " + dumpTool.getFileName() + " erstellt: " + sqlFile);
                    return sqlFile;
                }
                LOGGER.warning("Dump-Tool lieferte leere Datei — JDBC-Fallback");
            } catch (Exception e) {
                LOGGER.warning("Dump-Tool fehlgeschlagen, JDBC-Fallback: " + e.getMessage());
            }
        } else {
            LOGGER.info("Kein mysqldump/mariadb-dump gefunden — JDBC-Fallback");
        }
        try {
            JdbcLogicalDumpWriter.writeDump(sqlFile);
        } catch (Exception e) {
            throw new IOException("SQL-Dump fehlgeschlagen: " + e.getMessage(), e);
        }
        // The fallback must also leave a non-empty regular file; otherwise the dump counts as
        // failed.
        if (Files.isRegularFile(sqlFile) && Files.size(sqlFile) > 0) {
            return sqlFile;
        }
        throw new IOException("SQL-Dump ist leer: " + sqlFile);
    }

    /**
     * Stellt MariaDB/MySQL aus einem .sql-Dump wieder her.
     * Nutzt bevorzugt {@code mysql}/{@code mariadb}-Client, sonst JDBC-Fallback.
     */
    public static void restoreFrom(Path sqlFile) throws IOException {
        try {
            // IOExceptions pass through unchanged, while SQLException and other failures are
            // wrapped, so only non-IO errors get the added message prefix.
            SqlDumpRestore.restore(sqlFile);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Wiederherstellung aus SQL-Dump fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    private static void dumpWithTool(Path dumpTool, Path sqlFile) throws IOException, InterruptedException {
        // try-with-resources closes the defaults file after the process ends or on any exception.
        try (MysqlClientDefaultsFile defaults = MysqlClientDefaultsFile.create()) {
            List<String> cmd = new ArrayList<>();
            cmd.add(dumpTool.toString());
            cmd.add("--defaults-extra-file=" + defaults.path().toAbsolutePath());
            // These are standard dump options: a consistent snapshot of transactional tables
            // without locking, stored routines, triggers and events included, binary columns
            // written as hex, and utf8mb4 text.
            cmd.add("--single-transaction");
            cmd.add("--routines");
            cmd.add("--triggers");
            cmd.add("--events");
            cmd.add("--hex-blob");
            cmd.add("--default-character-set=utf8mb4");
            SqlDumpRestore.appendSslArgs(cmd);
            cmd.add(Config.getDatabaseName());

            // stderr goes to a separate temp file, so stdout, which holds only the SQL, fills the
            // dump file.
            Path errLog = Files.createTempFile("cidaris-dump-err-", ".log");
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectOutput(sqlFile.toFile());
            pb.redirectError(errLog.toFile());

            Process process = pb.start();
            boolean finished;
            try {
                finished = process.waitFor(DUMP_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                // On interrupt the process is killed and awaited, so it stops writing the dump
                // file before the interrupt is rethrown.
                process.destroyForcibly().waitFor();
                throw e;
            }
            if (!finished) {
                process.destroyForcibly();
                Files.deleteIfExists(errLog);
                throw new IOException("SQL-Dump-Timeout nach " + DUMP_TIMEOUT_MINUTES + " Minuten");
            }
            int code = process.exitValue();
            if (code != 0) {
                // Only the last 2000 characters of the error log go into the exception message.
                String err = readTail(errLog, 2000);
                Files.deleteIfExists(errLog);
                throw new IOException("Dump-Tool Exit " + code + ": " + err);
            }
            Files.deleteIfExists(errLog);
        }
    }

    /**
     * Example: type " nightly run " is trimmed to "nightly run", sanitized to "nightly_run", and
     * gives "Produktionsdatenbank_SQL_nightly_run_<yyyy-MM-dd_HH-mm-ss>.sql". Null or blank input
     * becomes "manual", and two calls in the same second give the same name.
     */
    static String buildDumpFileName(String backupType) {
        String type = backupType != null && !backupType.isBlank() ? backupType.trim() : "manual";
        String stamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        return "Produktionsdatenbank_SQL_" + sanitize(type) + "_" + stamp + ".sql";
    }

    private static String sanitize(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        // Each character other than a letter, digit, "_" or "-" becomes "_", so the length stays
        // the same. "backup" is returned only for empty input, which buildDumpFileName never
        // passes.
        return sb.length() == 0 ? "backup" : sb.toString();
    }

    private static String readTail(Path log, int maxChars) throws IOException {
        if (!Files.isRegularFile(log)) {
            return "";
        }
        // A read error here propagates as an IOException and replaces the exit-code message.
        String text = Files.readString(log, StandardCharsets.UTF_8);
        if (text.length() <= maxChars) {
            return text;
        }
        return text.substring(text.length() - maxChars);
    }

}
