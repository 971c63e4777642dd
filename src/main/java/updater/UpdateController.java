/*
 * Fetches a JSON release descriptor from a fixed server address and turns it into an update
 * decision for the running program. Every public check first calls leseOnlineVersionJson, which
 * returns null for a non-200 status, an HTML content type or a body not starting with a brace. It
 * then reads version, jarUrl, date, releaseUrl and the files array, and compares the version with
 * Config.getVersion through isUpdateAvailable. The caller then gets a queued dialog, a boolean, or
 * a dialog followed by process exit. Failures are logged through log and never thrown, and every
 * check makes a fresh request.
 */
package updater;

import core.Config;
import core.FileInitializer;

import gui.dialog.UpdateDialog;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;

import javax.swing.SwingUtilities;

import starter.SplashScreen;

import util.LogManager;
import util.SSLHelper;
import util.SimpleJson;
import util.VersionUtils;

/**
 * Controller für Update-Prüfungen.
 */
public class UpdateController {

    /**
     * Shared logger instance that log forwards every message to before also appending it to the
     * update log file.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Relative to the working directory; readLastVersion reads only its first line and
     * saveLastVersion replaces the whole content.
     */
    private static final String LAST_KNOWN_VERSION_FILE = "config/last_version.txt";
    private static final String ONLINE_VERSION_URL = "https://files.updates.example/updates/latest.json";
    private static final String CONFIG_FILE = "config/config.properties";

    /**
     * Prüft auf Online-Updates und zeigt UpdateDialog mit Patchnotes.
     */
    public static void checkOnlineVersion() {
        // Catch-all: network, parse and dialog errors all end in a log line, so callers never see
        // an exception.
        try {
            log("[Update-Controller] Starte Online-Version-Prüfung...");

            String json = leseOnlineVersionJson();
            // Null means the response was rejected by the fetch checks and the reason is already
            // logged, so the method ends silently here.
            if (json == null) return;

            String latestVersion = SimpleJson.getString(json, "version");
            if (latestVersion == null) return;

            // Weitere Update-Informationen extrahieren
            String downloadUrl = SimpleJson.getString(json, "jarUrl");
            // Unlike version, these values are not null-checked and reach the dialog exactly as
            // SimpleJson returns them.
            String releaseDate = SimpleJson.getString(json, "date");
            String releaseUrl = SimpleJson.getString(json, "releaseUrl");

            // Zusätzliche Dateien aus Array extrahieren (target -> url Mapping)
            List<String[]> additionalFiles = SimpleJson.getObjectArray(json, "files", "target", "url");

            // Equal or older online versions take the else branch, so the dialog appears only for
            // a strictly newer version.
            if (isUpdateAvailable(latestVersion)) {
                log("[Update-Controller]  Neue Version verfügbar: " + latestVersion);
                if (!additionalFiles.isEmpty()) {
                    log("[Update-Controller]  " + additionalFiles.size() + " zusätzliche Datei(en) im Update");
                }

                // Swing components belong on the event dispatch thread; invokeLater queues the
                // construction there, and this method returns without waiting for it.
                SwingUtilities.invokeLater(() -> {
                    new UpdateDialog(null, latestVersion, downloadUrl, releaseDate,
                            releaseUrl, additionalFiles);
                });
            } else {
                log("[Update-Controller]  Keine neue Version verfügbar. Aktuell: " + Config.getVersion());
            }

        } catch (Exception e) {
            log("[Update-Controller]  Fehler beim Online-Check: " + e.getMessage());
        }
    }

    /**
     * Prüft synchron ob ein Update verfügbar ist und gibt das Ergebnis zurück.
     *
     * @return true wenn ein Update verfügbar ist, false sonst
     */
    public static boolean checkOnlineVersionSync() {
        // Same fetch and parse as checkOnlineVersion but without any UI, so false covers both "no
        // update" and "check failed"; callers cannot tell these apart.
        try {
            log("[Update-Controller] Starte synchrone Online-Version-Prüfung...");

            String json = leseOnlineVersionJson();
            if (json == null) {
                log("[Update-Controller] Keine Antwort vom Server");
                return false;
            }

            String latestVersion = SimpleJson.getString(json, "version");
            // A descriptor without a version key counts as no update.
            if (latestVersion == null) return false;

            boolean updateAvailable = isUpdateAvailable(latestVersion);

            if (updateAvailable) {
                log("[Update-Controller] Neue Version verfügbar: " + latestVersion +
                    " (aktuell: " + Config.getVersion() + ")");
            } else {
                log("[Update-Controller] Keine neue Version verfügbar. Aktuell: " + Config.getVersion());
            }

            return updateAvailable;

        } catch (Exception e) {
            log("[Update-Controller] Fehler beim synchronen Online-Check: " + e.getMessage());
            return false;
        }
    }

    /**
     * Zeigt den UpdateDialog und beendet bei erfolgreicher Installation.
     */
    public static void showUpdateDialogAndExit() {
        // Unlike checkOnlineVersion, the dialog is built and shown on the calling thread, with no
        // invokeLater.
        try {
            log("[Update-Controller] Zeige UpdateDialog...");

            String json = leseOnlineVersionJson();
            if (json == null) {
                log("[Update-Controller] Keine Update-Informationen verfügbar");
                return;
            }

            String latestVersion = SimpleJson.getString(json, "version");
            if (latestVersion == null) return;

            String downloadUrl = SimpleJson.getString(json, "jarUrl");
            String releaseDate = SimpleJson.getString(json, "date");
            String releaseUrl = SimpleJson.getString(json, "releaseUrl");

            // Zusätzliche Dateien aus Array extrahieren (target -> url Mapping)
            List<String[]> additionalFiles = SimpleJson.getObjectArray(json, "files", "target", "url");

            // UpdateDialog anzeigen
            UpdateDialog dialog = new UpdateDialog(null, latestVersion, downloadUrl,
                                                    releaseDate, releaseUrl, additionalFiles);
            // isUpdateInstalled is read right after setVisible returns, so the exit decision
            // depends on the dialog's state at that point.
            dialog.setVisible(true);

            // Nach Dialog-Schluss prüfen ob Update installiert wurde
            if (dialog.isUpdateInstalled()) {
                log("[Update-Controller] Update installiert - beende Programm");
                // Ends the JVM with status 0 right away, so no code after this call runs.
                System.exit(0);
            } else {
                log("[Update-Controller] UpdateDialog geschlossen ohne Installation - Programm läuft weiter");
            }

        } catch (Exception e) {
            log("[Update-Controller] Fehler beim Anzeigen des UpdateDialogs: " + e.getMessage());
        }
    }

    /**
     * Erstellt den UpdateDialog und reagiert auf dessen Schliessen.
     * Beendet das Programm nur, wenn ein Update installiert wurde.
     */
    public static void showUpdateDialog() {
        try {
            log("[Update-Controller] Zeige UpdateDialog...");

            String json = leseOnlineVersionJson();
            if (json == null) {
                log("[Update-Controller] Keine Update-Informationen verfügbar");
                return;
            }

            String latestVersion = SimpleJson.getString(json, "version");
            if (latestVersion == null) return;

            String downloadUrl = SimpleJson.getString(json, "jarUrl");
            String releaseDate = SimpleJson.getString(json, "date");
            String releaseUrl = SimpleJson.getString(json, "releaseUrl");

            // Zusätzliche Dateien aus Array extrahieren (target -> url Mapping)
            List<String[]> additionalFiles = SimpleJson.getObjectArray(json, "files", "target", "url");

            // UpdateDialog mit Listener erstellen
            UpdateDialog dialog = new UpdateDialog(null, latestVersion, downloadUrl,
                                                    releaseDate, releaseUrl, additionalFiles);

            // windowClosed fires only after the dialog has been disposed, not on a close request,
            // so the exit decision waits until then and this method returns right after
            // registering.
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    if (dialog.isUpdateInstalled()) {
                        log("[Update-Controller] Update installiert - beende Programm");
                        // Same exit as in showUpdateDialogAndExit, but taken from the window event
                        // callback.
                        System.exit(0);
                    } else {
                        log("[Update-Controller] UpdateDialog geschlossen ohne Installation - SplashScreen startet Hauptprogramm");

                        SwingUtilities.invokeLater(() -> {
                            // Finde den SplashScreen unter den Fenstern ohne Besitzer
                            for (Window window : Window.getOwnerlessWindows()) {
                                if (window instanceof SplashScreen) {
                                    log("[Update-Controller] SplashScreen wird Hauptprogramm starten");
                                }
                            }
                        });
                    }
                }
            });

        } catch (Exception e) {
            log("[Update-Controller] Fehler beim Anzeigen des UpdateDialogs: " + e.getMessage());
        }
    }

    /**
     * Speichert die aktuelle Version, wenn sie von der zuletzt bekannten abweicht.
     */
    public static void checkForLocalUpdateInfo() {
        // Stores the running version only when it differs from the stored one, so repeated starts
        // of the same version leave the file untouched.
        String currentVersion = Config.getVersion();
        // A missing or empty file becomes "", which differs from any non-empty current version, so
        // the first run writes the file.
        String lastVersion = readLastVersion().orElse("");

        if (!lastVersion.equals(currentVersion)) {
            saveLastVersion(currentVersion);
        }
    }

    /**
     * Vergleicht Versionen mit VersionUtils.
     */
    private static boolean isUpdateAvailable(String latestVersion) {
        // The local version always comes from Config, not from the stored last-version file.
        String currentVersion = Config.getVersion();

        // Update nur wenn latestVersion WIRKLICH neuer ist
        if (VersionUtils.isNewer(latestVersion, currentVersion)) {
            return true;
        }

        // Warnung wenn lokale Version neuer ist
        if (VersionUtils.compare(latestVersion, currentVersion) < 0) {
            // Informational only: a newer local version still yields false, just with an extra log
            // line.
            log("[Update-Controller] Lokale Version ist neuer als die Online-Version (" +
                currentVersion + " > " + latestVersion + ") – kein Update.");
        }

        return false;
    }

    /**
     * Empty is returned when the file is absent, has no lines, or reading throws.
     */
    private static Optional<String> readLastVersion() {
        File file = new File(LAST_KNOWN_VERSION_FILE);
        if (!file.exists()) return Optional.empty();

        try (Scanner scanner = new Scanner(file)) {
            if (scanner.hasNextLine()) {
                // Trimming means a trailing newline or stray spaces in the file do not cause a
                // mismatch in checkForLocalUpdateInfo.
                return Optional.of(scanner.nextLine().trim());
            }
        } catch (Exception e) {
            log("Fehler beim Lesen der letzten Version: " + e.getMessage());
        }

        return Optional.empty();
    }

    /**
     * FileWriter without an append flag truncates the file; if the config directory does not
     * exist, the IOException is logged and nothing is stored.
     */
    private static void saveLastVersion(String version) {
        try (FileWriter writer = new FileWriter(LAST_KNOWN_VERSION_FILE)) {
            writer.write(version);
            log("Letzte bekannte Version gespeichert: " + version);
        } catch (IOException e) {
            log("Fehler beim Speichern der aktuellen Version: " + e.getMessage());
        }
    }

    /**
     * Aktualisiert app.version in config.properties.
     */
    private static void updateConfigVersion(String version) {
        log("Aktualisiere app.version in config.properties...");
        try {
            File configFile = new File(CONFIG_FILE);
            if (!configFile.exists()) {
                log("config.properties nicht gefunden: " + CONFIG_FILE);
                return;
            }

            Properties props = new Properties();
            try (FileReader reader = new FileReader(configFile)) {
                props.load(reader);
            }

            props.setProperty("app.version", version);

            try (FileWriter writer = new FileWriter(configFile)) {
                props.store(writer, null);
            }

            log("config.properties aktualisiert: app.version=" + version);
        } catch (IOException e) {
            log("Fehler beim Aktualisieren der config.properties: " + e.getMessage());
        }
    }

    /**
     * Lädt JSON vom Update-Server.
     * Liefert null bei Fehlerstatus, HTML-Antwort oder ungültigem Inhalt.
     */
    private static String leseOnlineVersionJson() throws IOException {
        // Opened outside the try, so an error here propagates as IOException to the caller's catch
        // and no disconnect is needed.
        HttpURLConnection conn = SSLHelper.openConnection(ONLINE_VERSION_URL, 5000, 5000);

        try {
            // getResponseCode performs the request; an exception here still reaches the finally
            // block and disconnects.
            int responseCode = conn.getResponseCode();

            // Prüfe ob Server eine erfolgreiche Antwort geliefert hat
            if (responseCode != 200) {
                log("[Update-Controller] Server antwortete mit HTTP " + responseCode);
                return null;
            }

            // Prüfe Content-Type (sollte JSON sein, nicht HTML)
            String contentType = conn.getContentType();
            // A missing content type is allowed through; only an explicit HTML type is rejected
            // before the body is read.
            if (contentType != null && contentType.contains("text/html")) {
                log("[Update-Controller] Server liefert HTML statt JSON - Update-Endpoint nicht verfügbar");
                return null;
            }

            // Decoded as UTF-8 and joined without separators; line breaks between JSON tokens are
            // only whitespace, so parsing is unaffected.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                String response = sb.toString().trim();

                // Validiere dass es wirklich JSON ist
                if (response.isEmpty() || !response.startsWith("{")) {
                    log("[Update-Controller] Ungültige Antwort vom Server (kein JSON): " +
                        response.substring(0, Math.min(response.length(), 100)));
                    return null;
                }

                return response;
            }
        } finally {
            // Runs on every path, including the early null returns and read errors.
            conn.disconnect();
        }
    }

    /**
     * Hilfsmethode für Logging
     */
    private static void log(String msg) {
        // Callers already add "[Update-Controller]", so lines carry both prefixes.
        String fullMsg = "[CONTROLLER] " + msg;

        // Log Manager
        logger.logInfo(fullMsg);

        // Zusätzlich in update.log schreiben
        try {
            // Each call opens, appends to and closes the file; CREATE makes the first call create
            // it, and a write failure becomes a warning so logging never throws.
            Path updateLogPath = Paths.get(FileInitializer.getPath("logs", "update.log"));
            Files.write(updateLogPath,
                       (fullMsg + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                       StandardOpenOption.CREATE,
                       StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.logWarning("Fehler beim Schreiben in Update-Log: " + e.getMessage());
        }
    }
}
