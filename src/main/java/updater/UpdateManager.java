/*
 * Runs a one-time update check that is skipped entirely when app.developer is "true" in any letter
 * case. It fetches a JSON descriptor, applies the same status, content-type and leading-brace
 * checks as UpdateController, and reads version and jarUrl. If the online version differs from the
 * built-in LOCAL_VERSION, the user is asked through a yes/no dialog; on yes, an http or https
 * jarUrl is handed to the Windows URL handler via rundll32. The online version is then written to
 * the last-version file. All output goes to the console and every error is caught.
 */
package updater;

import core.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JOptionPane;

import util.SSLHelper;
import util.SimpleJson;

/**
 * UpdateManager
 * -------------
 * Prüft auf Online-Updates für Cidaris und informiert den Benutzer.
 * Im Entwicklermodus (app.developer=true) wird das Ganze komplett übersprungen.
 */
public class UpdateManager {

    /**
     * The same file UpdateController reads and writes, so both classes overwrite each other's
     * stored value.
     */
    private static final String LAST_KNOWN_VERSION_FILE = "config/last_version.txt";
    private static final String ONLINE_VERSION_URL = "https://files.updates.example/updates/latest-version.json";
    /**
     * Compared by plain string equality, so any online value other than 2.9.3, higher or lower,
     * leads to the prompt.
     */
    private static final String LOCAL_VERSION = "2.9.3";

    /**
     * Öffentliche Methode: prüft auf Updates oder bricht ab,
     * wenn sich das Programm im Entwicklermodus befindet.
     */
    public static void checkForUpdate() {
        // Entwicklermodus erkennen (default: false)
        boolean isDevMode = Config.get("app.developer", "false").equalsIgnoreCase("true");

        // Checked before any network access, so developer mode makes no request at all.
        if (isDevMode) {
            System.out.println("[UPDATE] Entwicklermodus aktiv – Updateprüfung übersprungen.");
            return;
        }

        try {
            // Online-Version prüfen
            HttpURLConnection conn = SSLHelper.openConnection(ONLINE_VERSION_URL, 5000, 5000);
            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();
            // Any status other than 200 ends the check without a prompt.
            if (responseCode != 200) {
                System.out.println("[UPDATE] Server antwortete mit HTTP " + responseCode);
                conn.disconnect();
                return;
            }

            // Prüfe Content-Type (sollte JSON sein, nicht HTML)
            String contentType = conn.getContentType();
            if (contentType != null && contentType.contains("text/html")) {
                System.out.println("[UPDATE] Server liefert HTML statt JSON - Update-Endpoint nicht verfügbar.");
                conn.disconnect();
                return;
            }

            // Read as UTF-8 with line breaks dropped, matching UpdateController's reading of the
            // descriptor.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            conn.disconnect();

            String json = sb.toString().trim();

            // Validiere dass es wirklich JSON ist
            if (json.isEmpty() || !json.startsWith("{")) {
                System.out.println("[UPDATE] Ungültige Antwort vom Server (kein JSON).");
                return;
            }

            String onlineVersion = SimpleJson.getString(json, "version");
            if (onlineVersion == null) {
                return;
            }

            String jarUrl = SimpleJson.getString(json, "jarUrl");

            // Vergleiche online Version mit lokaler Version
            if (!LOCAL_VERSION.equals(onlineVersion)) {
                int response = JOptionPane.showConfirmDialog(
                        null,
                        "Es ist eine neue Version von Cidaris verfügbar (" + onlineVersion + ").\n" +
                        "Möchten Sie jetzt aktualisieren?",
                        "Update verfügbar",
                        JOptionPane.YES_NO_OPTION
                );

                // A missing jarUrl, or a user choosing No or closing the dialog, skips the
                // download step.
                if (response == JOptionPane.YES_OPTION && jarUrl != null) {
                    if (isWebUrl(jarUrl)) {
                        // URL als eigenes Argument übergeben, damit sie nicht aufgetrennt wird
                        Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", jarUrl});
                    } else {
                        System.err.println("[UPDATE] Ungültige Download-URL: " + jarUrl);
                    }
                }

                // Update-Merker aktualisieren
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(LAST_KNOWN_VERSION_FILE))) {
                    // Runs after the prompt whatever the user chose, so a declined update is still
                    // recorded as the last known version.
                    writer.write(onlineVersion);
                } catch (IOException e) {
                    System.err.println("[UPDATE] Fehler beim Schreiben der letzten bekannten Version: " + e.getMessage());
                }

            } else {
                System.out.println("[UPDATE] Keine neue Version verfügbar.");
            }

        } catch (Exception e) {
            System.err.println("[UPDATE] Fehler bei der Update-Prüfung: " + e.getMessage());
        }
    }

    private static boolean isWebUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return uri.getHost() != null
                    && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
        } catch (URISyntaxException e) {
            return false;
        }
    }

}
