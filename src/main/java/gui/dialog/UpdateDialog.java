/*
 * Shows a modal, undecorated update dialog that loads the release notes and the download size
 * while it is being built, then blocks in setVisible until it is disposed. Pressing the download
 * button starts a worker thread that saves the main update file and every additional file to
 * temporary files. The worker then hands control back to the Swing event thread. There callUpdater
 * writes a manifest for the additional files, launches the external updater through cmd, and asks
 * ShutdownManager to end the application if the updater is still running after half a second.
 * Fields written by the worker, namely downloadedFile and downloadedAdditionalFiles, are read
 * later on the event thread in callUpdater.
 */
package gui.dialog;

import core.Config;
import core.ShutdownManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import util.LogManager;
import util.SSLHelper;
import util.SimpleJson;
import util.UIUtils;

/**
 * Dialog zum Herunterladen und Installieren von Cidaris-Updates.
 *
 * <p>Der Dialog führt den Anwender durch den folgenden Ablauf:
 * <ol>
 *   <li>Anzeige von Release Notes und Versionsinformationen (von {@code release.json} geladen)</li>
 *   <li>Download der Update-Datei mit Fortschrittsanzeige</li>
 *   <li>Aufruf des externen CidarisUpdater.exe</li>
 * </ol>
 *
 * <p>Die Update-Datei wird temporär heruntergeladen und dem Updater als Pfadargument übergeben,
 * der dann in einem separaten Prozess den tatsächlichen Austausch durchführt.
 *
 * <p>{@code isUpdateInstalled()} gibt zurück, ob der Download abgeschlossen und der Updater angestossen wurde.
 */
public class UpdateDialog extends JDialog {
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Used when the caller passes a null or blank release URL.
     */
    private static final String DEFAULT_RELEASE_URL = "https://files.vendor.example/updates/release.json";
    private static final String DEFAULT_TARGET_JAR = "Cidaris_Version.jar";
    private final String version;
    private final String downloadUrl;
    private final String releaseDate;
    private final String releaseUrl;
    /**
     * Each entry is {target path relative to the working directory, download URL}. It is never
     * null after construction, because a null argument becomes an empty list.
     */
    private final List<String[]> additionalFiles;
    /**
     * Trimmed name, or null when none was given. Null lets ermittleZielJarDateiname fall through
     * to the config, the running JAR and then the default.
     */
    private final String targetJarName;
    private JTextArea changelogArea;
    private JLabel lblCurrentVersion;
    private JLabel lblNewVersion;
    private JLabel lblUpdateDate;
    private JLabel lblSize;
    private JLabel lblStatus;
    private JProgressBar progressBar;
    private JButton btnDownload;
    private JButton btnCancel;
    private JButton btnClose;
    private JCheckBox chkAutoStart;
    /**
     * Worker created by startDownload. cancelDownload interrupts it, and the worker checks the
     * interrupt flag.
     */
    private Thread downloadThread;
    /**
     * Written on the worker thread and read on the event thread when callUpdater receives it.
     */
    private Path downloadedFile;
    // Temporäre Pfade der heruntergeladenen Zusatzdateien, in der Reihenfolge von additionalFiles
    private List<Path> downloadedAdditionalFiles = new ArrayList<>();
    /**
     * Set on the event thread just before callUpdater runs, so it is already true even if the
     * updater then fails to start.
     */
    private boolean updateInstalled = false;

    /**
     * Delegates with a null target name, so the JAR name is resolved from config, the running JAR
     * or the default.
     */
    public UpdateDialog(Frame parent, String version, String downloadUrl, String releaseDate,
                        String releaseUrl, List<String[]> additionalFiles) {
        this(parent, version, downloadUrl, releaseDate, releaseUrl, additionalFiles, null);
    }

    /**
     * @param targetJarName Dateiname der Ziel-JAR im App-Verzeichnis; null oder leer wird als null gespeichert.
     * @param additionalFiles Zusatzdateien als {@code String[]{pfad-im-app-verzeichnis, download-url}},
     *                      leer lassen wenn keine vorhanden.
     */
    public UpdateDialog(Frame parent, String version, String downloadUrl, String releaseDate,
                        String releaseUrl, List<String[]> additionalFiles, String targetJarName) {
        // Modal dialog: the setVisible(true) at the end of the constructor blocks the caller until
        // dispose, after which the caller can read isUpdateInstalled.
        super(parent, "Cidaris Update", true);

        this.version = version;
        this.downloadUrl = downloadUrl;
        this.releaseDate = releaseDate;
        this.releaseUrl = releaseUrl != null && !releaseUrl.isBlank() ? releaseUrl : DEFAULT_RELEASE_URL;
        this.additionalFiles = additionalFiles != null ? additionalFiles : new ArrayList<>();
        // A blank name is treated like null. For example, " app.jar " is stored as "app.jar".
        this.targetJarName = (targetJarName != null && !targetJarName.isBlank()) ? targetJarName.trim() : null;

        // Must come before initComponents, because its pack call makes the dialog displayable, and
        // decoration can no longer be changed after that.
        setUndecorated(true);

        initComponents();
        setLocationRelativeTo(parent);
        // Replaces the size computed by pack with a fixed 1000x600 window.
        setSize(1000, 600);
        // A null argument centers the dialog on the screen using the final size, which replaces
        // the earlier placement relative to the parent.
        setLocationRelativeTo(null);
        setResizable(false);
        // Window-close requests are ignored. Only the close button, which calls dispose, ends the
        // dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Both network calls run on the constructing thread before the dialog is shown, so the
        // dialog appears only after each has returned or failed.
        loadChangelog();
        fetchFileSize();
        if (lblUpdateDate != null && releaseDate != null && !releaseDate.isBlank()) {
            lblUpdateDate.setText("Veröffentlicht am: " + releaseDate);
        }

        // Blocks here because the dialog is modal. The constructor returns only after dispose.
        setVisible(true);
    }

    private void initComponents() {
        // App-Symbol für Update-Dialog setzen
        try {
            javax.swing.ImageIcon updateIcon = UIUtils.createHighDPIIcon("/rsc/cidaris_icon.svg", 32, 32);
            if (updateIcon != null) {
                setIconImage(updateIcon.getImage());
            }
        } catch (Exception e) {
            // Ignorieren falls Icon nicht geladen werden kann
        }

        JPanel mainPanel = new JPanel(new BorderLayout(20, 20));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        setLayout(new BorderLayout());

        JLabel header = new JLabel(" Cidaris Update auf Version " + version);
        header.setFont(header.getFont().deriveFont(Font.BOLD, 16f));

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(header, BorderLayout.WEST);
        mainPanel.add(topPanel, BorderLayout.NORTH);

        changelogArea = new JTextArea(15, 50);
        changelogArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(changelogArea);

        JPanel centerPanel = new JPanel(new BorderLayout(10, 10));
        centerPanel.setBorder(BorderFactory.createTitledBorder("Release Notes"));
        centerPanel.add(scroll, BorderLayout.CENTER);
        mainPanel.add(centerPanel, BorderLayout.CENTER);

        lblCurrentVersion = new JLabel("Aktuelle Version: " + Config.getVersion());
        lblNewVersion = new JLabel("Neue Version: " + version);
        lblUpdateDate = new JLabel("Veröffentlicht am: " + (releaseDate != null && !releaseDate.isBlank() ? releaseDate : "(wird geladen)"));
        lblSize = new JLabel("Download-Grösse: (wird geladen)");
        lblStatus = new JLabel("Status: bereit");

        // Five rows, one for each status label added below, in a fixed order.
        JPanel infoPanel = new JPanel(new GridLayout(5, 1));
        infoPanel.add(lblCurrentVersion);
        infoPanel.add(lblNewVersion);
        infoPanel.add(lblUpdateDate);
        infoPanel.add(lblSize);
        infoPanel.add(lblStatus);

        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);

        btnDownload = new JButton("Download starten");
        btnCancel = new JButton("Download abbrechen");
        btnCancel.setEnabled(false);
        btnClose = new JButton("Schliessen");
        chkAutoStart = new JCheckBox("Cidaris nach Update automatisch starten", true);

        // These listeners run on the event thread. The close button's dispose ends the modal block
        // in the constructor.
        btnDownload.addActionListener(this::startDownload);
        btnCancel.addActionListener(e -> cancelDownload());
        btnClose.addActionListener(e -> dispose());

        JPanel southPanel = new JPanel(new BorderLayout());
        JPanel btnPanel = new JPanel();
        btnPanel.add(btnDownload);
        btnPanel.add(btnCancel);
        btnPanel.add(btnClose);

        southPanel.add(infoPanel, BorderLayout.NORTH);
        southPanel.add(progressBar, BorderLayout.CENTER);
        southPanel.add(chkAutoStart, BorderLayout.WEST);
        southPanel.add(btnPanel, BorderLayout.SOUTH);
        mainPanel.add(southPanel, BorderLayout.SOUTH);

        add(mainPanel, BorderLayout.CENTER);
        // Makes the dialog displayable and computes a preferred size, which the constructor's
        // setSize then overrides.
        pack();
    }

    private void loadChangelog() {
        // A non-200 response and any IOException both fall back to the default text, so the text
        // area is never left empty.
        try {
            // The two 5000 values are passed to SSLHelper for this request only. The download
            // requests use the overload without them.
            HttpURLConnection conn = SSLHelper.openConnection(releaseUrl, 5000, 5000);
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Reads the body as UTF-8 line by line and rejoins it with \n, so the parser sees
                // \n line ends whatever the server sent.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();

                String releaseInfo = parseReleaseJson(sb.toString());
                changelogArea.setText(releaseInfo);
                // Moves the caret to the start so the scroll pane shows the top of the notes
                // rather than the end.
                changelogArea.setCaretPosition(0);
            } else {
                logger.logWarning("Release-Informationen konnten nicht geladen werden (HTTP " + responseCode + ")");
                changelogArea.setText(getDefaultChangelogText());
            }

            conn.disconnect();
        } catch (IOException e) {
            logger.logWarning("Release-Informationen konnten nicht geladen werden: " + e.getMessage());
            changelogArea.setText(getDefaultChangelogText());
        }
    }

    /**
     * Builds readable text from release.json and returns the raw JSON when nothing usable was
     * found or parsing throws. If SimpleJson yields version 2.1, channel official and changes [A],
     * the result is "Offizielles Release 2.1", an empty line, "Änderungen:" and "  • A".
     */
    private String parseReleaseJson(String json) {
        // Einfaches JSON-Parsing für release.json
        try {
            StringBuilder sb = new StringBuilder();
            String ver = SimpleJson.getString(json, "version");
            String channel = SimpleJson.getString(json, "channel");

            if (ver != null) {
                // Calling equalsIgnoreCase on the literal also handles a null channel, which falls
                // to the plain "Version" heading.
                if ("official".equalsIgnoreCase(channel)) {
                    sb.append("Offizielles Release ").append(ver).append("\n");
                } else {
                    sb.append("Version ").append(ver).append("\n");
                }
            }

            String date = SimpleJson.getString(json, "releaseDate");
            if (date != null) sb.append("Veröffentlicht: ").append(date).append("\n");
            // This separator line is always appended. The final trim removes it again when nothing
            // follows.
            sb.append("\n");

            String notes = SimpleJson.getString(json, "notes");
            if (notes != null) sb.append(notes).append("\n\n");

            // isEmpty is called without a null check, so a null list would end in the catch block
            // and the raw JSON would be shown.
            java.util.List<String> changes = SimpleJson.getStringArray(json, "changes");
            if (!changes.isEmpty()) {
                sb.append("Änderungen:\n");
                for (String change : changes) sb.append("  • ").append(change).append("\n");
            }

            String result = sb.toString().trim();
            // An empty result means none of the fields were found, so the raw JSON is shown
            // instead of a blank area.
            return result.isEmpty() ? json : result;
        } catch (Exception e) {
            logger.logWarning("release.json konnte nicht geparst werden: " + e.getMessage());
            return json; // Fallback: rohen JSON-Text anzeigen
        }
    }

    private String getDefaultChangelogText() {
        // Only the version is filled in. The rest of the text is fixed.
        return "Cidaris Update auf Version " + version +
               "\n\nDie Release Notes konnten leider nicht geladen werden." +
               "\n\nNeuerungen und Fehlerbehebungen dieser Version finden Sie unter:" +
               "\nhttps://files.vendor.example/updates" +
               "\n\nSie können das Update trotzdem wie gewohnt herunterladen und installieren.";
    }

    /**
     * Sends a HEAD request so only the headers are fetched, then converts the Content-Length from
     * bytes to megabytes. For example, 5242880 / 1024 / 1024 = 5.0 MB.
     */
    private void fetchFileSize() {
        try {
            HttpURLConnection conn = SSLHelper.openConnection(downloadUrl);
            conn.setRequestMethod("HEAD");
            conn.connect();
            long size = conn.getContentLengthLong();
            double sizeMB = (double) size / 1024 / 1024;
            // String.format uses the default locale, so the decimal separator can be a comma, as
            // in "5,0".
            lblSize.setText("Download-Grösse: " + String.format("%.1f", sizeMB) + " MB");
        } catch (IOException e) {
            lblSize.setText("Download-Grösse: unbekannt");
        }
    }

    /**
     * Runs on the event thread. It switches the buttons at once so the download cannot be started
     * twice while a worker is running.
     */
    private void startDownload(ActionEvent e) {
        btnDownload.setEnabled(false);
        btnCancel.setEnabled(true);
        lblStatus.setText("Download läuft...");

        // All network and file work runs off the event thread, and every UI change inside goes
        // through invokeLater.
        downloadThread = new Thread(() -> {
            try {
                // Haupt-JAR herunterladen
                HttpURLConnection dlConn = SSLHelper.openConnection(downloadUrl);

                try (InputStream in = dlConn.getInputStream()) {
                    // Only a URL ending in ".zip" gives a .zip temporary file. Every other URL,
                    // including one with a query string, gives .jar.
                    String ext = downloadUrl.endsWith(".zip") ? ".zip" : ".jar";
                    downloadedFile = Files.createTempFile("Cidaris_Update_", ext);
                    // Used only to compute the percentage value for the progress bar.
                    long totalBytes = dlConn.getContentLengthLong();

                    try (OutputStream out = Files.newOutputStream(downloadedFile, StandardOpenOption.CREATE)) {
                        byte[] buffer = new byte[4096];
                        long downloaded = 0L;
                        int bytesRead;

                        while ((bytesRead = in.read(buffer)) != -1) {
                            // Abbruch durch den Anwender
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            out.write(buffer, 0, bytesRead);
                            downloaded += bytesRead;
                            // Percentage of the bytes read so far. For example, 2048 of 8192 bytes
                            // gives 100.0 * 2048 / 8192 = 25. The value is captured by the lambda,
                            // so each update shows its own count.
                            int percent = (int) (100.0 * downloaded / totalBytes);
                            SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
                        }
                    }
                }

                // Zusatzdateien herunterladen (falls vorhanden)
                downloadedAdditionalFiles.clear();
                for (int i = 0; i < additionalFiles.size(); i++) {
                    String[] fileInfo = additionalFiles.get(i);
                    String zielpfad = fileInfo[0];
                    String fileUrl = fileInfo[1];
                    // Copied into final locals because the invokeLater lambda can only capture
                    // effectively final values.
                    final int fileIndex = i + 1;
                    final int totalFiles = additionalFiles.size();
                    SwingUtilities.invokeLater(() -> lblStatus.setText("Lade Zusatzdatei " + fileIndex + "/" + totalFiles + ": " + zielpfad + "..."));

                    // Takes the text after the last '/', so a URL ending in /lib/x.dll gives a
                    // temp file name ending in "_x.dll". A URL without '/' gives the whole URL,
                    // because lastIndexOf returns -1.
                    String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
                    Path tempFile = Files.createTempFile("Cidaris_Extra_", "_" + fileName);
                    HttpURLConnection extraConn = SSLHelper.openConnection(fileUrl);
                    // Unlike the main file, this loop reports no progress and does not check for
                    // interruption.
                    try (InputStream in = extraConn.getInputStream();
                         OutputStream out = Files.newOutputStream(tempFile, StandardOpenOption.CREATE)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                    downloadedAdditionalFiles.add(tempFile);
                    logger.logInfo("Zusatzdatei heruntergeladen: " + zielpfad + " -> " + tempFile);
                }

                // Nach einem Abbruch den Updater nicht starten
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                // The status text, the flag and the updater launch all run together on the event
                // thread.
                SwingUtilities.invokeLater(() -> {
                    lblStatus.setText("Download abgeschlossen. Starte Updater...");
                    updateInstalled = true;
                    callUpdater(downloadedFile);
                });
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() -> {
                    lblStatus.setText("Fehler beim Download: " + ex.getMessage());
                    btnDownload.setEnabled(true);
                    btnCancel.setEnabled(false);
                });
            }
        });
        downloadThread.start();
    }

    /**
     * Acts only while the worker is alive. interrupt only sets a flag, so the worker stops at its
     * next check, while the UI is reset here at once.
     */
    private void cancelDownload() {
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadThread.interrupt();
            lblStatus.setText("Download abgebrochen.");
            progressBar.setValue(0);
            btnDownload.setEnabled(true);
            btnCancel.setEnabled(false);
        }
    }

    /**
     * Ermittelt die App-Datei, die der externe Updater ersetzen soll. Reihenfolge:
     *   0. Explizit übergebener Zielname ({@code targetJarName})
     *   1. Aus der Config ({@code update.target.jar})
     *   2. Name der aktuell laufenden JAR (ableitbar aus {@code CodeSource})
     *   3. Standard-Fallback "Cidaris_Version.jar"
     */
    private String ermittleZielJarDateiname() {
        // 0. Explizit übergebener Zielname
        if (targetJarName != null) {
            return targetJarName;
        }
        // 1. Aus der Config
        String konfiguriert = Config.get("update.target.jar", "").trim();
        // A blank or whitespace-only config value counts as not configured.
        if (!konfiguriert.isEmpty()) {
            return konfiguriert;
        }
        // 2. Aus aktueller JAR-Datei ableiten
        String laufend = erkenneLaufendeJarDatei();
        // A null result means the class was not loaded from a .jar file.
        if (laufend != null && !laufend.isEmpty()) {
            return laufend;
        }
        // 3. Fallback
        return DEFAULT_TARGET_JAR;
    }

    /**
     * Ermittelt den Namen der EXE-Datei, die dem Updater als Ziel übergeben wird.
     * Reihenfolge: Config ({@code update.target.exe}) → Fallback "Cidaris.exe".
     */
    private String ermittleZielExeDateiname() {
        // A blank or whitespace-only value falls back to the fixed EXE name.
        String konfiguriert = Config.get("update.target.exe", "").trim();
        return konfiguriert.isEmpty() ? "Cidaris.exe" : konfiguriert;
    }

    /**
     * Ermittelt den Dateinamen der aktuell laufenden JAR über den CodeSource
     * dieser Klasse. Gibt {@code null} zurück, wenn nicht aus einer JAR heraus
     * ausgeführt wird (z. B. direkt aus IDE).
     */
    private String erkenneLaufendeJarDatei() {
        try {
            // For a JAR run, the code source location is the JAR file itself. For classes loaded
            // from a directory, the last name segment does not end in .jar, so the method returns
            // null.
            CodeSource cs = UpdateDialog.class.getProtectionDomain().getCodeSource();
            if (cs == null || cs.getLocation() == null) {
                return null;
            }
            // Going through toURI decodes escaped characters such as %20 in the path. A location
            // that cannot become a file path throws, and the catch below turns that into null.
            Path p = Paths.get(cs.getLocation().toURI());
            String name = p.getFileName().toString();
            if (!name.toLowerCase().endsWith(".jar")) {
                return null; // Kein JAR-Lauf (class auf disk etc.)
            }
            return name;
        } catch (Exception e) {
            logger.logWarning("Laufende JAR-Datei konnte nicht ermittelt werden: " + e.getMessage());
            return null;
        }
    }

    private void callUpdater(Path file) {
        try {
            // All paths are resolved against the working directory (user.dir), not against the JAR
            // location. The updater is expected under updates in that directory.
            Path baseDir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
            File updaterExe = baseDir.resolve("updates/CidarisUpdater.exe").toFile();
            Path jarPath = baseDir.resolve(ermittleZielJarDateiname());
            Path exePath = baseDir.resolve(ermittleZielExeDateiname());
            // The running JVM's home directory is passed to the updater as its sixth argument.
            String jrePath = System.getProperty("java.home");
            logger.logInfo("Update-Ziel JAR: " + jarPath.getFileName() + ", EXE: " + exePath.getFileName());

            // Updater-Datei prüfen
            if (!updaterExe.exists()) {
                throw new IOException("Updater nicht gefunden: " + updaterExe.getAbsolutePath());
            }

            // Manifest für Zusatzdateien erstellen (falls vorhanden)
            String manifestParam = "";
            // The manifest is written only when every additional file was downloaded. Each line
            // has the form "absolute temp path|target path", for example
            // "...\Cidaris_Extra_123_x.dll|lib/x.dll". Its quoted path becomes a seventh argument.
            // Without additional files there are six.
            if (!additionalFiles.isEmpty() && downloadedAdditionalFiles.size() == additionalFiles.size()) {
                Path manifestFile = Files.createTempFile("update-manifest", ".txt");
                try (BufferedWriter writer = Files.newBufferedWriter(manifestFile)) {
                    for (int i = 0; i < additionalFiles.size(); i++) {
                        String zielpfad = additionalFiles.get(i)[0];
                        Path tempPath = downloadedAdditionalFiles.get(i);
                        writer.write(tempPath.toAbsolutePath() + "|" + zielpfad);
                        writer.newLine();
                    }
                }
                manifestParam = " \"" + manifestFile.toAbsolutePath() + "\"";
                logger.logInfo("Manifest erstellt: " + manifestFile.toAbsolutePath());
            }

            // Updater über "cmd /c start /wait" aufrufen
            String command = String.format(
                "cmd /c start \"Cidaris Updater\" /wait \"%s\" \"%s\" \"%s\" \"%s\" \"%s\" \"%s\"",
                updaterExe.getAbsolutePath(),
                file.toAbsolutePath(),
                jarPath.toAbsolutePath(),
                exePath.toAbsolutePath(),
                version,
                jrePath
            ) + manifestParam;

            logger.logInfo("Starte Updater...");
            logger.logInfo("Command: " + command);

            // The returned process is cmd, not the updater itself.
            Process process = Runtime.getRuntime().exec(command);

            // Prüfe, ob Prozess überhaupt gestartet wurde
            try {
                // Gives the process half a second, so that an immediate failure shows up as a
                // finished process in the check below.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the exception cleared.
                Thread.currentThread().interrupt();
                logger.logWarning("Thread unterbrochen während Updater-Start");
            }

            // Prüfe ob Prozess noch läuft (nicht sofort gescheitert)
            try {
                // exitValue throws IllegalThreadStateException while the process is still running.
                // Getting a value here means it has already exited, and that is reported as a
                // failed start.
                int exitValue = process.exitValue();
                // Wenn wir hier ankommen, ist der Prozess bereits beendet
                throw new IOException("Updater-Prozess wurde sofort beendet (Exit-Code: " + exitValue + ")");
            } catch (IllegalThreadStateException e) {
                // Prozess läuft noch - Erfolg!
                logger.logInfo("Updater-Prozess läuft erfolgreich");

                // UI sofort aktualisieren
                SwingUtilities.invokeLater(() -> {
                    // Queued on the event queue. It swaps the dialog's content for the
                    // installation screen.
                    showLoadingScreen();
                });

                // Kurze Pause für UI-Update
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e2) {
                    Thread.currentThread().interrupt();
                    logger.logWarning("Thread unterbrochen während UI-Update");
                }

                // Jetzt erst Cidaris herunterfahren
                ShutdownManager.getInstance().shutdownWithFallback(90000);

                logger.logWarning("Shutdown abgeschlossen, aber Prozess läuft noch - das sollte nicht passieren");
            }

        } catch (IOException ex) {
            logger.logError("Fehler beim Starten des Updaters", ex);
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    "Fehler beim Starten des Updaters:\n" + ex.getMessage() +
                    "\n\nBitte starten Sie das Update manuell neu.",
                    "Update Fehler",
                    JOptionPane.ERROR_MESSAGE
                );
            });
        } catch (Exception ex) {
            // Catches every other failure, such as an invalid path, so it also ends in a message
            // to the user instead of an uncaught exception.
            logger.logError("Fehler beim Update-Prozess", ex);
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    "Fehler beim Update:\n" + ex.getMessage() +
                    "\n\nBitte starten Sie das Update manuell neu.",
                    "Update Fehler",
                    JOptionPane.ERROR_MESSAGE
                );
            });
        }
    }

    /**
     * Replaces everything in the content pane. revalidate and repaint are needed because the
     * components change while the dialog is already displayed.
     */
    private void showLoadingScreen() {
        // Content-Pane leeren und durch Ladebildschirm ersetzen
        getContentPane().removeAll();

        JPanel loadingPanel = new JPanel(new BorderLayout());
        loadingPanel.setBackground(Config.getAppContentBgColor());
        loadingPanel.setBorder(BorderFactory.createEmptyBorder(50, 50, 50, 50));

        // Spinner/Animation
        JProgressBar spinner = new JProgressBar();
        spinner.setIndeterminate(true);
        spinner.setStringPainted(false);
        // The fixed preferred size keeps the indeterminate bar small inside the centered
        // FlowLayout.
        spinner.setPreferredSize(new Dimension(50, 50));

        // Titel
        JLabel loadingLabel = new JLabel("Update wird installiert...");
        loadingLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);
        loadingLabel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));

        // Status
        JLabel statusLabel = new JLabel("Bitte warten Sie, bis der Update-Prozess abgeschlossen ist.");
        statusLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusLabel.setForeground(new Color(100, 100, 100));
        statusLabel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        // Zusammenbauen
        JPanel spinnerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        spinnerPanel.setBackground(Config.getAppContentBgColor());
        spinnerPanel.add(spinner);

        loadingPanel.add(spinnerPanel, BorderLayout.CENTER);
        loadingPanel.add(loadingLabel, BorderLayout.SOUTH);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Config.getAppContentBgColor());
        mainPanel.add(loadingPanel, BorderLayout.CENTER);
        mainPanel.add(statusLabel, BorderLayout.SOUTH);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // UI neu zeichnen
        revalidate();
        repaint();
    }

    /**
     * True once the download finished and the updater launch was reached. It is never reset, even
     * if the launch later failed.
     */
    public boolean isUpdateInstalled() {
        return updateInstalled;
    }

}
