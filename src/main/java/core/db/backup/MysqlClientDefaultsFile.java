/*
 * Writes the configured database user, password, host and port into a temporary client option
 * file, so that its path can be passed to the MySQL command-line tools, and deletes the file on
 * close. create builds the file and path returns it. Because the class is AutoCloseable, a
 * try-with-resources block around the tool run removes the file even when the tool fails.
 */
package core.db.backup;

import core.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Temporäre Optionsdatei für {@code mysqldump}/{@code mysql} ({@code --defaults-extra-file=<pfad>}),
 * damit Benutzer und Passwort nicht auf der Kommandozeile stehen. Nur der Eigentümer darf sie lesen;
 * {@link #close()} löscht sie.
 */
final class MysqlClientDefaultsFile implements AutoCloseable {

    private final Path path;

    private MysqlClientDefaultsFile(Path path) {
        this.path = path;
    }

    /** Schreibt {@code [client]} mit denselben Zugangsdaten, die auch die JDBC-Verbindung nutzt. */
    static MysqlClientDefaultsFile create() throws IOException {
        // On POSIX systems the file is created with rw------- from the start; on Windows the temp
        // folder lies in the user profile and is private to the user already.
        Path file = FileSystems.getDefault().supportedFileAttributeViews().contains("posix")
                ? Files.createTempFile("cidaris-client-", ".cnf",
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
                : Files.createTempFile("cidaris-client-", ".cnf");
        // User and password are quoted, the host is only trimmed, and the port is written as
        // returned by Config.
        String content = "[client]\n"
                + "user=" + quote(Config.getDatabaseUser()) + "\n"
                + "password=" + quote(Config.getDatabasePassword()) + "\n"
                + "host=" + Config.getDatabaseHost().trim() + "\n"
                + "port=" + Config.getDatabasePort() + "\n"
                // TCP like JDBC; for host "localhost" the client would otherwise take the local socket
                + "protocol=TCP\n";
        // If writing fails, the empty temp file is deleted before the exception is rethrown, so no
        // stray file is left.
        try {
            Files.writeString(file, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Files.deleteIfExists(file);
            throw e;
        }
        return new MysqlClientDefaultsFile(file);
    }

    /**
     * Quoted option value, so '#', spaces and quotes in a password survive; backslash, quote and
     * line breaks are escaped the way the option file parser expects.
     */
    private static String quote(String value) {
        // null becomes an empty quoted value. Backslashes are escaped first so the escapes added
        // afterwards are not doubled; for example a"b\c becomes "a\"b\\c".
        String v = value == null ? "" : value;
        return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    Path path() {
        return path;
    }

    @Override
    public void close() throws IOException {
        // deleteIfExists makes a repeated close harmless.
        Files.deleteIfExists(path);
    }
}
