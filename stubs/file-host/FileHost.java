/*
 * Platzhalter für den Dateiserver des Herstellers (kein Teil des Programms): liefert über HTTPS die
 * statischen Dateien aus dem Ordner files/ aus – den Modulkatalog (modules/modules.json) und die
 * Update-Beschreibung (updates/latest.json, updates/release.json).
 * Aufruf: java FileHost.java <port> <keystore.p12> <passwort> <ordner>
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FileHost {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] pass = args[2].toCharArray();
        Path root = Path.of(args[3]).toAbsolutePath().normalize();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
            String type = file.toString().endsWith(".json") ? "application/json" : "application/octet-stream";
            ex.getResponseHeaders().set("Content-Type", found ? type : "text/plain");
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + (found ? 200 : 404));
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(found ? 200 : 404, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        server.start();
        System.out.println("FileHost: https://localhost:" + port + "/ -> " + root);
    }
}
