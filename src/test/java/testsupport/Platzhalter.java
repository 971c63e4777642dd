/*
 * Launches an external helper server from the stubs directory as a child process. It picks a free
 * local port and puts it in place of the "<port>" marker in the command line. Then it polls with
 * TCP connects until the server accepts. The combined output goes to a log file per instance,
 * readable through protokoll(), and close() ends the process. Static helpers create TLS material
 * once per JVM for the SMTP variant, install it as the JVM-wide default SSLContext and manage
 * folders below target/test-stubs. A missing Python, Python module or openssl skips the test
 * through JUnit assumptions instead of failing it.
 */
package testsupport;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Assumptions;

/**
 * Startet einen Platzhalter aus stubs/ als eigenen Prozess auf einem freien Port (erstes Argument jedes
 * Platzhalters) und wartet, bis er lauscht. Java-Platzhalter laufen mit dem JDK des Tests, die
 * Python-Platzhalter mit /usr/bin/python3 (SMTP braucht Debian python3-aiosmtpd; fehlt es, wird der Test
 * übersprungen). Daten und Protokolle liegen unter target/test-stubs/.
 */
public final class Platzhalter implements AutoCloseable {

    /**
     * Made absolute once, against the working directory at class load.
     */
    public static final Path ORDNER = Path.of("target", "test-stubs").toAbsolutePath();
    private static final String PYTHON = "/usr/bin/python3";
    /**
     * Cached PEM path shared by all instances, written only inside the synchronized tls().
     */
    private static Path pem;

    public final int port;
    private final Process prozess;
    private final Path log;

    private Platzhalter(String name, List<String> befehl) throws IOException, InterruptedException {
        port = freierPort();
        // Both factories put "<port>" as the third element; only that first occurrence is
        // replaced.
        befehl.set(befehl.indexOf("<port>"), Integer.toString(port));
        Files.createDirectories(ORDNER);
        log = ORDNER.resolve(name + "-" + port + ".log");
        // Standard error is merged into standard output, so the log holds both streams.
        prozess = new ProcessBuilder(befehl).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Up to 300 attempts, each failed one followed by 100 ms of sleep, i.e. at least about 30
        // s before giving up. A child that has exited ends the wait early.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (IOException e) {
                if (!prozess.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        // On failure the child is terminated and the exception carries the log collected so far.
        prozess.destroy();
        throw new IllegalStateException(name + " lauscht nicht auf " + port + ":\n" + protokoll());
    }

    /** Java-Platzhalter, z. B. {@code java("connector-api/ConnectorApi.java", key, ordner)}. */
    public static Platzhalter java(String datei, String... args) throws Exception {
        // Runs the .java file directly with the java launcher of the running JDK. The port comes
        // first and the extra arguments follow.
        List<String> b = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("stubs", datei).toString(), "<port>"));
        b.addAll(List.of(args));
        // The log is named after the bare file name, e.g. ConnectorApi.java-<port>.log.
        return new Platzhalter(Path.of(datei).getFileName().toString(), b);
    }

    /** Python-Platzhalter; überspringt den Test, wenn /usr/bin/python3 (oder ein nötiges Modul) fehlt. */
    public static Platzhalter python(String datei, String modul, String... args) throws Exception {
        Assumptions.assumeTrue(Files.isExecutable(Path.of(PYTHON)), PYTHON + " fehlt");
        if (modul != null) {
            // Probes the module in a separate interpreter; exit code 0 means it can be imported.
            Assumptions.assumeTrue(new ProcessBuilder(PYTHON, "-c", "import " + modul).start().waitFor() == 0,
                    "Python-Modul " + modul + " fehlt (Debian python3-" + modul + ")");
        }
        List<String> b = new ArrayList<>(List.of(PYTHON, Path.of("stubs", datei).toString(), "<port>"));
        b.addAll(List.of(args));
        return new Platzhalter(Path.of(datei).getFileName().toString(), b);
    }

    /**
     * SMTP-Platzhalter mit STARTTLS: erzeugt einmal je JVM Zertifikat (keytool, openssl) und Truststore und
     * setzt diesen als Standard-SSLContext der JVM, auch wenn eine frühere Testklasse ihn schon benutzt hat.
     */
    public static Platzhalter smtp(Path maildir) throws Exception {
        // The PEM path and the mail folder follow the port as arguments.
        return python("smtp/smtp_server.py", "aiosmtpd", tls().toString(), maildir.toString());
    }

    private static synchronized Path tls() throws Exception {
        // Checked under the class lock, so certificate generation runs once per JVM even with
        // concurrent callers.
        if (pem == null) {
            // ordner wipes earlier TLS files before new ones are written.
            Path dir = ordner("tls");
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            String p12 = dir.resolve("server.p12").toString(), crt = dir.resolve("server.crt").toString();
            Path trust = dir.resolve("truststore.p12");
            ausfuehren(keytool, "-genkeypair", "-keystore", p12, "-storetype", "PKCS12", "-storepass", "changeit",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1");
            ausfuehren(keytool, "-exportcert", "-keystore", p12, "-storepass", "changeit", "-alias", "server", "-file", crt);
            ausfuehren(keytool, "-importcert", "-noprompt", "-keystore", trust.toString(), "-storetype", "PKCS12",
                    "-storepass", "changeit", "-alias", "stubs", "-file", crt);
            Path ausgabe = dir.resolve("server.pem");
            // Converts the PKCS12 store into a PEM with an unencrypted key for the Python server.
            // If this fails, pem stays null and the next call starts over.
            Assumptions.assumeTrue(new ProcessBuilder("openssl", "pkcs12", "-in", p12, "-passin", "pass:changeit",
                    "-nodes", "-out", ausgabe.toString()).redirectErrorStream(true).start().waitFor() == 0, "openssl fehlt");
            // Replaces the JVM-wide default, so client code using the default context trusts the
            // generated certificate.
            SSLContext.setDefault(vertrauen(trust));
            pem = ausgabe;
        }
        return pem;
    }

    /** TLS-Kontext, der den Zertifikaten im PKCS12-Speicher {@code datei} (Passwort changeit) vertraut. */
    public static SSLContext vertrauen(Path datei) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(datei.toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only trust managers are set, no key managers, and the default source of randomness is
        // used.
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Bisherige Ausgabe des Platzhalters (Anfragen, Zustellungen). */
    public String protokoll() {
        try {
            return Files.readString(log, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Neueste Datei eines Ordners (z. B. zuletzt abgelegte Mail), falls vorhanden. */
    public static Optional<Path> neueste(Path ordner) throws IOException {
        // A missing folder yields an empty result instead of an exception.
        if (!Files.isDirectory(ordner)) {
            return Optional.empty();
        }
        try (Stream<Path> s = Files.list(ordner)) {
            // Considers regular files only and picks the one modified last.
            return s.filter(Files::isRegularFile).max(Comparator.comparingLong(p -> p.toFile().lastModified()));
        }
    }

    /** Leerer Ordner unter target/test-stubs/. */
    public static Path ordner(String name) throws IOException {
        Path p = ORDNER.resolve(name);
        // Deletes, then recreates, so the returned folder is always empty.
        loeschen(p);
        return Files.createDirectories(p);
    }

    @Override
    public void close() throws InterruptedException {
        prozess.destroy();
        // Waiting after destroy ensures the process has ended before the caller continues.
        prozess.waitFor();
    }

    private static int freierPort() throws IOException {
        // Port 0 lets the OS choose; the socket is closed on return so the child can bind that
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void ausfuehren(String... befehl) throws Exception {
        Process p = new ProcessBuilder(befehl).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot block the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", befehl) + ":\n" + out);
        }
    }

    private static void loeschen(Path p) throws IOException {
        if (Files.exists(p)) {
            try (Stream<Path> s = Files.walk(p)) {
                // Reverse order puts children before their parents, so each directory is empty
                // when it is deleted.
                for (Path x : s.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(x);
                }
            }
        }
    }
}
