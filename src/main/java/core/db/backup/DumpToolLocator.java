/*
 * Finds the mysqldump or mariadb-dump executable and the matching command-line client on disk.
 * resolveDumpTool tries the configured path first. It then tries a candidate list built from the
 * MARIADB_HOME and MYSQL_HOME variables and from MariaDB or MySQL folders under the Windows
 * program directories. resolveClientTool prefers a client in the dump tool's own folder. Candidate
 * order follows the configured database type, and the first candidate that is an existing regular
 * file wins. A null result means nothing was found, which describeDumpTool reports as the JDBC
 * fallback.
 */
package core.db.backup;

import core.Config;
import core.db.DatabaseType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

final class DumpToolLocator {

    private static final Logger LOGGER = Logger.getLogger(DumpToolLocator.class.getName());

    private DumpToolLocator() {}

    static Path resolveDumpTool() {
        String configured = BackupSettings.getDumpToolPath();
        // A configured path that is not a regular file is logged and then ignored, so the
        // automatic search still runs.
        if (!configured.isBlank()) {
            Path p = Paths.get(configured);
            if (Files.isRegularFile(p)) {
                return p.toAbsolutePath().normalize();
            }
            LOGGER.warning("Konfiguriertes Dump-Tool nicht gefunden: " + configured);
        }

        for (Path candidate : dumpCandidates()) {
            if (Files.isRegularFile(candidate)) {
                LOGGER.info("Dump-Tool gefunden: " + candidate);
                return candidate.toAbsolutePath().normalize();
            }
        }
        return null;
    }

    static Path resolveClientTool(Path dumpTool) {
        if (dumpTool != null) {
            Path sibling = clientNextToDump(dumpTool);
            // A client beside the dump tool wins, keeping dump and client from the same directory.
            // Otherwise the general search runs.
            if (sibling != null && Files.isRegularFile(sibling)) {
                return sibling;
            }
        }
        for (Path candidate : clientCandidates()) {
            if (Files.isRegularFile(candidate)) {
                return candidate.toAbsolutePath().normalize();
            }
        }
        return null;
    }

    static String describeDumpTool() {
        Path tool = resolveDumpTool();
        if (tool != null) {
            return tool.toString();
        }
        return "nicht gefunden (JDBC-Fallback)";
    }

    private static Path clientNextToDump(Path dumpTool) {
        Path dir = dumpTool.getParent();
        if (dir == null) {
            return null;
        }
        String dumpName = dumpTool.getFileName().toString().toLowerCase(Locale.ROOT);
        // The .exe suffix of the dump tool decides whether the client name also gets .exe.
        boolean windows = dumpName.endsWith(".exe");
        if (dumpName.contains("mariadb-dump")) {
            return dir.resolve(windows ? "mariadb.exe" : "mariadb");
        }
        // Beside mysqldump, a mysql client is preferred. When it is absent, the mariadb name is
        // returned without a check, and the caller's isRegularFile test decides whether it is
        // used.
        if (dumpName.contains("mysqldump")) {
            Path mysql = dir.resolve(windows ? "mysql.exe" : "mysql");
            if (Files.isRegularFile(mysql)) {
                return mysql;
            }
            return dir.resolve(windows ? "mariadb.exe" : "mariadb");
        }
        return null;
    }

    private static List<Path> dumpCandidates() {
        List<Path> out = new ArrayList<>();
        // With MYSQL configured, the mysql names come first. Any other configured type puts the
        // mariadb names first.
        boolean preferMysql = Config.getConfiguredDatabaseType() == DatabaseType.MYSQL;
        String[] dumpNames = preferMysql
                ? new String[]{"mysqldump.exe", "mysqldump", "mariadb-dump.exe", "mariadb-dump"}
                : new String[]{"mariadb-dump.exe", "mariadb-dump", "mysqldump.exe", "mysqldump"};
        addBinTools(out, dumpNames);
        return out;
    }

    private static List<Path> clientCandidates() {
        List<Path> out = new ArrayList<>();
        boolean preferMysql = Config.getConfiguredDatabaseType() == DatabaseType.MYSQL;
        String[] clientNames = preferMysql
                ? new String[]{"mysql.exe", "mysql", "mariadb.exe", "mariadb"}
                : new String[]{"mariadb.exe", "mariadb", "mysql.exe", "mysql"};
        addBinTools(out, clientNames);
        return out;
    }

    /**
     * The order matters: MARIADB_HOME candidates come before MYSQL_HOME ones, and both come before
     * the program folder scan.
     */
    private static void addBinTools(List<Path> out, String[] names) {
        addEnvHome(out, "MARIADB_HOME", names);
        addEnvHome(out, "MYSQL_HOME", names);
        scanProgramFiles(out, names);
    }

    private static void addEnvHome(List<Path> out, String env, String[] names) {
        String home = System.getenv(env);
        if (home == null || home.isBlank()) {
            return;
        }
        Path bin = Paths.get(home, "bin");
        for (String name : names) {
            // Paths are added without checking that they exist; resolveDumpTool and
            // resolveClientTool test each one.
            out.add(bin.resolve(name));
        }
    }

    private static void scanProgramFiles(List<Path> out, String[] names) {
        String[] roots = {System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)")};
        for (String root : roots) {
            if (root == null || root.isBlank()) {
                continue;
            }
            File rootDir = new File(root);
            // listFiles returns null for a directory that is missing or cannot be read, and such a
            // directory is skipped.
            File[] children = rootDir.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (!child.isDirectory()) {
                    continue;
                }
                String n = child.getName().toLowerCase(Locale.ROOT);
                // Only folders whose lowercase name starts with "mariadb", or equals exactly
                // "mysql", are searched. For example, "MariaDB Server" matches but "MySQL Router"
                // does not.
                if (!n.startsWith("mariadb") && !n.equals("mysql")) {
                    continue;
                }
                addBinDir(out, new File(child, "bin"), names);
                // Inside a matched folder, subfolders whose names start with "mysql" are searched
                // one level deeper, for example a "MySQL Server" folder inside "MySQL".
                File[] nested = child.listFiles();
                if (nested == null) {
                    continue;
                }
                for (File inner : nested) {
                    if (inner.isDirectory() && inner.getName().toLowerCase(Locale.ROOT).startsWith("mysql")) {
                        addBinDir(out, new File(inner, "bin"), names);
                    }
                }
            }
        }
    }

    private static void addBinDir(List<Path> out, File bin, String[] names) {
        // Unlike addEnvHome, this adds names only when the bin folder exists.
        if (bin == null || !bin.isDirectory()) {
            return;
        }
        for (String name : names) {
            out.add(new File(bin, name).toPath());
        }
    }
}
