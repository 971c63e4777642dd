/*
 * Tests the module catalog check against a separate HTTPS file-host process that is started once
 * for the whole class. Setup creates a fresh self-signed keystore with keytool, picks a free port,
 * launches the host with the running JDK's java launcher, waits until the port accepts connections
 * and then makes every HttpsURLConnection in this JVM trust that certificate. The single test then
 * points module.catalog.url at a good URL, at a missing file and at plain http.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Platzhalter;
import testsupport.TestDatenbank;

/** D3 "Katalog testen" gegen den Platzhalter stubs/file-host (als eigener Prozess gestartet). */
class ModuleCatalogClientTest {

    private static Process fileHost;
    private static int port;

    @BeforeAll
    static void starteFileHost() throws Exception {
        TestDatenbank.start();
        Path dir = Files.createDirectories(Path.of("target", "test-filehost"));
        Path ks = dir.resolve("server.p12");
        // keytool -genkeypair refuses an alias that already exists in the keystore, so a keystore
        // left over from an earlier run is removed first.
        Files.deleteIfExists(ks);
        // Taking keytool and java from java.home makes the child processes use the same JDK as the
        // test run.
        Path bin = Path.of(System.getProperty("java.home"), "bin");
        Process keytool = new ProcessBuilder(bin.resolve("keytool").toString(), "-genkeypair", "-keystore", ks.toString(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
        assertTrue(keytool.waitFor() == 0);
        // Port 0 lets the operating system choose a free port; the socket is closed right away so
        // the file host can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        fileHost = new ProcessBuilder(bin.resolve("java").toString(), "stubs/file-host/FileHost.java",
                String.valueOf(port), ks.toString(), "changeit", "stubs/file-host/files")
                .redirectOutput(dir.resolve("file-host.log").toFile()).redirectErrorStream(true).start();
        // Polls up to 100 times with 200 ms pauses, about 20 seconds in all; if the host never
        // answers, the loop simply ends and the test fails at the first fetch.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        // Dem selbst erzeugten Zertifikat des Platzhalters vertrauen (wie start.sh mit seinem Truststore)
        HttpsURLConnection.setDefaultSSLSocketFactory(Platzhalter.vertrauen(ks).getSocketFactory());
    }

    @AfterAll
    static void stoppeFileHost() {
        if (fileHost != null) {
            fileHost.destroy();
        }
    }

    @Test
    void katalogTestenMeldetErreichbarUndFalscheUrl() {
        Config.setValue("module.catalog.url", "https://localhost:" + port + "/modules/modules.json");
        String ok = ModuleCatalogClient.testCatalogFetch();
        assertTrue(ok.startsWith(ModuleCatalogClient.TEST_SUCCESS) && ok.contains("CoreLogic"), ok);

        Config.setValue("module.catalog.url", "https://localhost:" + port + "/modules/fehlt.json");
        assertTrue(ModuleCatalogClient.testCatalogFetch().startsWith(ModuleCatalogClient.TEST_ERROR));
        // Plain http sent to the TLS port must also come back as an error, not as a success.
        Config.setValue("module.catalog.url", "http://localhost:" + port + "/modules/modules.json");
        assertTrue(ModuleCatalogClient.testCatalogFetch().startsWith(ModuleCatalogClient.TEST_ERROR));
    }
}
