/*
 * Restores the database from a .sql dump in one of two ways: by feeding the file to a command-line
 * client on stdin, or by splitting it into statements that run over JDBC. restore checks the file
 * and asks DumpToolLocator for a client derived from the dump tool lookup. It tries the client
 * first and falls back to JDBC on any client failure. The JDBC path runs inside one transaction
 * with foreign key checks turned off and follows DELIMITER lines. appendSslArgs is shared with the
 * dump strategy, so both tools get the same TLS switches.
 */
package core.db.backup;

import core.Config;
import core.DBManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Wiederherstellung von MariaDB/MySQL aus logischen SQL-Dumps.
 */
final class SqlDumpRestore {

    private static final Logger LOGGER = Logger.getLogger(SqlDumpRestore.class.getName());
    private static final long CLIENT_TIMEOUT_MINUTES = 30;

    private SqlDumpRestore() {
    }

    static void restore(Path sqlFile) throws IOException, SQLException {
        if (sqlFile == null || !Files.isRegularFile(sqlFile)) {
            throw new IOException("SQL-Dump-Datei nicht gefunden: " + sqlFile);
        }
        // A null client means the JDBC path is the only one tried.
        Path client = DumpToolLocator.resolveClientTool(DumpToolLocator.resolveDumpTool());
        if (client != null) {
            try {
                restoreWithClient(client, sqlFile);
                LOGGER.info("SQL-Dump per Client wiederhergestellt: " + client);
                return;
            } catch (Exception e) {
                LOGGER.warning("Client-Restore fehlgeschlagen, JDBC-Fallback: " + e.getMessage());
            }
        }
        restoreWithJdbc(sqlFile);
        LOGGER.info("SQL-Dump per JDBC wiederhergestellt: " + sqlFile);
    }

    private static void restoreWithClient(Path client, Path sqlFile) throws IOException, InterruptedException {
        try (MysqlClientDefaultsFile defaults = MysqlClientDefaultsFile.create()) {
            List<String> cmd = new ArrayList<>();
            cmd.add(client.toString());
            cmd.add("--defaults-extra-file=" + defaults.path().toAbsolutePath());
            cmd.add("--default-character-set=utf8mb4");
            appendSslArgs(cmd);
            cmd.add(Config.getDatabaseName());

            ProcessBuilder pb = new ProcessBuilder(cmd);
            // The dump file becomes the client's stdin. stdout and stderr are merged into one temp
            // log, whose tail is used for the error message.
            pb.redirectInput(sqlFile.toFile());
            pb.redirectErrorStream(true);
            Path log = Files.createTempFile("cidaris-restore-", ".log");
            pb.redirectOutput(log.toFile());

            Process process = pb.start();
            boolean finished;
            try {
                finished = process.waitFor(CLIENT_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                process.destroyForcibly().waitFor();
                throw e;
            }
            if (!finished) {
                process.destroyForcibly();
                throw new IOException("SQL-Restore-Timeout nach " + CLIENT_TIMEOUT_MINUTES + " Minuten");
            }
            int code = process.exitValue();
            if (code != 0) {
                String err = readTail(log, 2000);
                Files.deleteIfExists(log);
                throw new IOException("SQL-Client-Restore fehlgeschlagen (Exit " + code + "): " + err);
            }
            Files.deleteIfExists(log);
        }
    }

    private static void restoreWithJdbc(Path sqlFile) throws IOException, SQLException {
        try (Connection conn = DBManager.getConnection();
             Statement stmt = conn.createStatement();
             BufferedReader reader = Files.newBufferedReader(sqlFile, StandardCharsets.UTF_8)) {

            boolean previousAutoCommit = conn.getAutoCommit();
            // Turning autocommit off makes the statements join one transaction, which is either
            // committed at the end or rolled back on error.
            conn.setAutoCommit(false);
            try {
                // With foreign key checks off, rows and tables load in dump order whatever their
                // references. The checks are turned back on only on the success path, just before
                // commit.
                stmt.execute("SET FOREIGN_KEY_CHECKS=0");
                String delimiter = ";";
                StringBuilder pending = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    // Blank lines and lines starting with "--" or "#" are dropped before
                    // buffering.
                    if (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.startsWith("#")) {
                        continue;
                    }
                    // Matches "DELIMITER " case-insensitively over its 10 characters, trailing
                    // space included. "DELIMITER ;;" sets the delimiter to ";;", and that line
                    // itself is never executed.
                    if (trimmed.regionMatches(true, 0, "DELIMITER ", 0, 10)) {
                        delimiter = trimmed.substring(10).trim();
                        continue;
                    }
                    // Lines build up until the trimmed buffer ends with the current delimiter.
                    // Example: "CREATE TABLE t (" then "id INT);" runs as "CREATE TABLE t (\nid
                    // INT)". With ";;" as delimiter, inner ";" lines of a trigger body don't end
                    // the statement.
                    pending.append(line).append('\n');
                    String soFar = pending.toString();
                    String trimmedPending = soFar.trim();
                    if (trimmedPending.endsWith(delimiter)) {
                        // The delimiter is cut off and the text trimmed; a lone delimiter gives an
                        // empty statement, which is skipped.
                        String sql = trimmedPending.substring(0, trimmedPending.length() - delimiter.length()).trim();
                        pending.setLength(0);
                        if (!sql.isEmpty()) {
                            stmt.execute(sql);
                        }
                    }
                }
                // Trailing text without a final delimiter still runs as one last statement.
                String remainder = pending.toString().trim();
                if (!remainder.isEmpty()) {
                    stmt.execute(remainder);
                }
                stmt.execute("SET FOREIGN_KEY_CHECKS=1");
                conn.commit();
            } catch (SQLException | IOException e) {
                // A failed rollback is only logged, so the original error is the one rethrown.
                try {
                    conn.rollback();
                } catch (SQLException rollbackEx) {
                    LOGGER.warning("Rollback nach SQL-Restore: " + rollbackEx.getMessage());
                }
                throw e;
            } finally {
                // Runs after either commit or rollback, so the connection's earlier autocommit
                // mode is restored before it is closed.
                conn.setAutoCommit(previousAutoCommit);
            }
        }
    }

    /**
     * Adds nothing when SSL is off. Otherwise it adds "--ssl-mode=REQUIRED" for the MySQL setting
     * and "--ssl" for anything else.
     */
    static void appendSslArgs(List<String> cmd) {
        if (!Config.isDatabaseSslEnabled()) {
            return;
        }
        if (Config.isMySqlDatabase()) {
            cmd.add("--ssl-mode=REQUIRED");
        } else {
            cmd.add("--ssl");
        }
    }

    /**
     * Unlike the strategy's readTail, a read error gives placeholder text here, so the exit-code
     * exception is still thrown.
     */
    private static String readTail(Path log, int maxChars) {
        try {
            String text = Files.readString(log, StandardCharsets.UTF_8);
            if (text.length() <= maxChars) {
                return text;
            }
            return text.substring(text.length() - maxChars);
        } catch (IOException e) {
            return "(Restore-Log nicht lesbar)";
        }
    }
}
