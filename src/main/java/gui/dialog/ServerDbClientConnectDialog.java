/*
 * A modal Swing dialog that collects MySQL or MariaDB connection settings, checks them, tests them
 * on a worker thread and, after the user confirms, hands them to ServerDbClientSwitchService and
 * restarts the application. Callers go through showDialog, which refuses with an info message when
 * either guard fails and otherwise builds, sizes and shows the dialog. The form fields are the
 * shared state: the user fills them, or importFromXml does from a connection file.
 * readRequestOrShowError turns them into a ConnectRequest for both testConnection and
 * connectAndRestart. Progress and errors go to one status label, green for progress and red for
 * errors.
 */
package gui.dialog;

import core.Config;
import core.ShutdownManager;
import core.db.DatabaseType;
import core.db.migration.MariaDbSetupGuard;
import core.db.migration.MigrationUserMessages;
import core.db.migration.ServerDbClientSwitchService;
import core.db.relational.RelationalDatabaseProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import util.ConfigGUIUtils;
import util.UIUtils;

/**
 * Same-PC client connect to an already-provisioned MySQL/MariaDB.
 * Does not import or migrate data (unlike the server-mode wizard).
 */
public class ServerDbClientConnectDialog extends JDialog {

    /**
     * The item texts are compared literally elsewhere: readRequestOrShowError maps only "MySQL" to
     * MYSQL, and importFromXml selects these exact strings, so renaming an item changes both
     * mappings.
     */
    private final JComboBox<String> serverTypeCombo = new JComboBox<>(new String[]{"MySQL", "MariaDB"});
    private final JTextField hostField = new JTextField(24);
    private final JTextField portField = new JTextField(6);
    private final JTextField nameField = new JTextField(24);
    /**
     * Both SSL combos use the strings "Nein" and "Ja", which updateSslVerifyEnabled,
     * readRequestOrShowError and importFromXml compare by text.
     */
    private final JComboBox<String> sslCombo = new JComboBox<>(new String[]{"Nein", "Ja"});
    private final JComboBox<String> sslVerifyCombo = new JComboBox<>(new String[]{"Nein", "Ja"});
    private final JTextField userField = new JTextField(24);
    private final JPasswordField passwordField = new JPasswordField(24);
    /**
     * Starts as a single space so the label keeps its row height while empty; setStatus also falls
     * back to a space for a null message.
     */
    private final JLabel statusLabel = new JLabel(" ");

    /**
     * Private, so the guards in showDialog cannot be bypassed.
     */
    private ServerDbClientConnectDialog(Window owner) {
        super(owner, "Mit bestehender Server-Datenbank verbinden", Dialog.ModalityType.APPLICATION_MODAL);
        getContentPane().setBackground(Config.getAppContentBgColor());
        setLayout(new BorderLayout(0, 12));

        add(buildHeader(), BorderLayout.NORTH);
        add(buildFormPanel(), BorderLayout.CENTER);
        add(buildFooter(), BorderLayout.SOUTH);

        // Fields are reset and the SSL verify state is applied explicitly before the listener is
        // attached, so the verify combo starts disabled and set to "Nein".
        clearConnectionFields();
        serverTypeCombo.setSelectedItem("MariaDB");
        updateSslVerifyEnabled();
        sslCombo.addActionListener(e -> updateSslVerifyEnabled());
    }

    /**
     * Shows the dialog; only shows an info message if the feature is not yet
     * available or a server database is already in use.
     */
    public static void showDialog(Window owner) {
        if (!MariaDbSetupGuard.isMariaDbFeatureAllowed()) {
            JOptionPane.showMessageDialog(owner,
                    "Der Umzug auf einen Server-Datenbank steht erst nach abgeschlossener Erstinstallation zur Verfügung.\nBitte zuerst den Ersteinrichtungs-Assistenten abschliessen (lokaler Eigenbetrieb oder Verbindung zu bestehendem Server).",
                    "Server-Verbindung",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (Config.isServerDatabase()) {
            JOptionPane.showMessageDialog(owner,
                    "Cidaris ist bereits mit " + Config.getServerDatabaseKindLabel()
                            + " verbunden.\n\nVerbindungsdaten können unter Kritische Einstellungen → Datenbank angepasst werden.",
                    "Server-Verbindung",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        ServerDbClientConnectDialog dialog = new ServerDbClientConnectDialog(owner);
        // pack() runs first so getPreferredSize reflects the built layout. The size is then raised
        // to at least 640 by 620 with 24 pixels of extra height. For example, a preferred size of
        // 600x580 becomes 640x620, and 700x610 becomes 700x634.
        dialog.pack();
        Dimension preferred = dialog.getPreferredSize();
        int width = Math.max(640, preferred.width);
        int height = Math.max(620, preferred.height + 24);
        dialog.setMinimumSize(new Dimension(620, 560));
        dialog.setPreferredSize(new Dimension(width, height));
        dialog.setSize(width, height);
        UIUtils.fitAndCenterDialog(dialog, owner, 40);
        // The dialog is application-modal, so this call blocks until the dialog is disposed.
        dialog.setVisible(true);
    }

    // ==================== UI BUILDERS ====================

    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout(0, 8));
        header.setBackground(Config.getAppContentBgColor());
        header.setBorder(new EmptyBorder(14, 16, 0, 16));

        JLabel title = new JLabel("Bestehende MySQL/MariaDB nutzen");
        title.setFont(Config.getAppFontH4());
        title.setForeground(Config.getAppTextColor());
        header.add(title, BorderLayout.NORTH);

        // The fixed 560px div width makes the HTML label wrap its text instead of widening the
        // dialog.
        JLabel intro = new JLabel("<html><div style='width:560px;color:#505050;font-size:11px'>Verbindet diesen PC direkt mit einer <b>bereits befüllten</b> Server-Datenbank. Es werden <b>keine Daten importiert oder gelöscht</b>.<br><br><b>Nicht</b> den Assistenten „Daten auf Server umziehen“ verwenden, wenn die MySQL-Datenbank schon produktiv genutzt wird — der würde den Zielserver leeren.</div></html>");
        intro.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        header.add(intro, BorderLayout.CENTER);

        return header;
    }

    private JPanel buildFormPanel() {
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(Config.getAppContentBgColor());
        wrapper.setBorder(new EmptyBorder(0, 16, 0, 16));

        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(Config.getAppContentBgColor());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 4, 6, 8);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;
        addFormRow(form, gbc, row++, "Server-Typ", serverTypeCombo);
        addFormRow(form, gbc, row++, "Host", hostField);
        addFormRow(form, gbc, row++, "Port", portField);
        addFormRow(form, gbc, row++, "Datenbank", nameField);
        addFormRow(form, gbc, row++, "TLS/SSL", sslCombo);
        addFormRow(form, gbc, row++, "Zertifikat prüfen", sslVerifyCombo);
        addFormRow(form, gbc, row++, "Benutzer", userField);
        addFormRow(form, gbc, row++, "Passwort", passwordField);

        ConfigGUIUtils.applyConfigInputSize(serverTypeCombo);
        ConfigGUIUtils.applyConfigInputSize(hostField);
        ConfigGUIUtils.applyConfigInputSize(portField);
        ConfigGUIUtils.applyConfigInputSize(nameField);
        ConfigGUIUtils.applyConfigInputSize(sslCombo);
        ConfigGUIUtils.applyConfigInputSize(sslVerifyCombo);
        ConfigGUIUtils.applyConfigInputSize(userField);
        ConfigGUIUtils.applyConfigInputSize(passwordField);

        hostField.setToolTipText("IP oder Hostname des MySQL/MariaDB-Servers (nicht localhost, wenn DB remote liegt)");
        portField.setToolTipText("Standard: 3306");
        sslVerifyCombo.setToolTipText("Bei Hosting/NAS oft „Nein“ (TLS ohne CA-Prüfung)");

        // The form sits in NORTH so it keeps its preferred height; the status label sits below it
        // in SOUTH.
        wrapper.add(form, BorderLayout.NORTH);

        statusLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        statusLabel.setBorder(new EmptyBorder(12, 4, 0, 4));
        wrapper.add(statusLabel, BorderLayout.SOUTH);

        return wrapper;
    }

    private JPanel buildFooter() {
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(Config.getAppContentBgColor());
        footer.setBorder(new EmptyBorder(8, 16, 14, 16));

        JButton importButton = UIUtils.createStandardAdminButton(
                "Aus XML importieren …", 200);
        importButton.addActionListener(e -> importFromXml());

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        left.setBackground(Config.getAppContentBgColor());
        left.add(importButton);
        footer.add(left, BorderLayout.WEST);

        JButton cancelButton = new JButton("Abbrechen");
        // Cancel only disposes; nothing typed is saved.
        cancelButton.addActionListener(e -> dispose());

        JButton testButton = new JButton("Verbindung testen");
        testButton.addActionListener(e -> testConnection());

        JButton connectButton = UIUtils.createStandardAdminButton("Verbinden und neu starten", 220);
        connectButton.addActionListener(e -> connectAndRestart());

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.setBackground(Config.getAppContentBgColor());
        right.add(cancelButton);
        right.add(testButton);
        right.add(connectButton);
        footer.add(right, BorderLayout.EAST);

        return footer;
    }

    // ==================== LOGIC ====================

    private void clearConnectionFields() {
        hostField.setText("");
        portField.setText("");
        nameField.setText("");
        userField.setText("");
        passwordField.setText("");
        sslCombo.setSelectedItem("Nein");
        sslVerifyCombo.setSelectedItem("Nein");
    }

    /**
     * With SSL off, certificate verification is disabled and forced back to "Nein".
     * readRequestOrShowError also ANDs both flags, so verification cannot be requested without
     * SSL.
     */
    private void updateSslVerifyEnabled() {
        boolean ssl = "Ja".equals(sslCombo.getSelectedItem());
        sslVerifyCombo.setEnabled(ssl);
        if (!ssl) {
            sslVerifyCombo.setSelectedItem("Nein");
        }
    }

    /**
     * Reuses the caller's GridBagConstraints, so its insets, anchor and fill carry over to every
     * row. The label column gets weightx 0 and the field column weightx 1.0, so only the fields
     * absorb extra width.
     */
    private static void addFormRow(JPanel form, GridBagConstraints gbc, int row, String label, Component field) {
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        JLabel lbl = ConfigGUIUtils.createConfigEntryLabel(label + ":");
        form.add(lbl, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        form.add(field, gbc);
    }

    /**
     * Returns null after setting a red status when input is invalid; both callers stop on null.
     */
    private ServerDbClientSwitchService.ConnectRequest readRequestOrShowError() {
        String host = hostField.getText().trim();
        String portText = portField.getText().trim();
        String name = nameField.getText().trim();
        String user = userField.getText().trim();
        // Unlike the other fields, the password is not trimmed, so leading and trailing spaces are
        // kept.
        String password = new String(passwordField.getPassword());

        // Because the other values are trimmed first, a whitespace-only host, port, database or
        // user counts as missing.
        if (host.isEmpty() || portText.isEmpty() || name.isEmpty() || user.isEmpty() || password.isEmpty()) {
            setStatus("Host, Port, Datenbank, Benutzer und Passwort sind Pflichtfelder.", true);
            return null;
        }

        int port;
        try {
            // Any value that fits in an int is accepted here, including 0 or 70000. Text such as
            // "33o6", or a number beyond the int range, throws NumberFormatException and shows the
            // port error.
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            setStatus("Port muss eine Zahl sein.", true);
            return null;
        }

        ServerDbClientSwitchService.ConnectRequest request = new ServerDbClientSwitchService.ConnectRequest();
        // Any selection other than "MySQL" maps to MARIADB.
        request.databaseType = "MySQL".equals(serverTypeCombo.getSelectedItem())
                ? DatabaseType.MYSQL : DatabaseType.MARIADB;
        request.host = host;
        request.port = port;
        request.databaseName = name;
        request.user = user;
        request.password = password;
        request.sslEnabled = "Ja".equals(sslCombo.getSelectedItem());
        request.verifyServerCertificate = request.sslEnabled && "Ja".equals(sslVerifyCombo.getSelectedItem());
        return request;
    }

    /**
     * Checks the input, then runs the test on a named worker thread so the dialog stays responsive
     * during the network call. The result is applied back on the event thread.
     */
    private void testConnection() {
        ServerDbClientSwitchService.ConnectRequest request = readRequestOrShowError();
        if (request == null) {
            return;
        }

        // Status and wait cursor are set before the thread starts, so feedback appears right away.
        setStatus("Verbindung wird geprüft …", false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        new Thread(() -> {
            String ping = RelationalDatabaseProvider.forType(request.databaseType)
                    .testConnectionWithCredentials(request.host, request.port, request.databaseName,
                            request.user, request.password, request.sslEnabled,
                            request.verifyServerCertificate);
            SwingUtilities.invokeLater(() -> {
                // If the dialog was disposed while the test ran, for example through Cancel, the
                // result is dropped instead of touching a closed window.
                if (!isDisplayable()) {
                    return;
                }
                setCursor(Cursor.getDefaultCursor());
                // The provider reports success as a string beginning with "SUCCESS|". Any other
                // string is turned into a user message by connectionTestFailure, which also
                // receives the SSL flag.
                if (ping.startsWith("SUCCESS|")) {
                    setStatus("Verbindung erfolgreich.", false);
                } else {
                    setStatus(MigrationUserMessages.connectionTestFailure(ping, request.sslEnabled), true);
                }
            });
        }, "server-db-connect-test").start();
    }

    /**
     * Runs the same test as testConnection, then asks for confirmation, saves the connection and
     * restarts. The dialog stays disabled throughout, and each path that does not end in a restart
     * re-enables it.
     */
    private void connectAndRestart() {
        ServerDbClientSwitchService.ConnectRequest request = readRequestOrShowError();
        if (request == null) {
            return;
        }

        setStatus("Verbindung wird geprüft …", false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Blocks input to the dialog while the worker runs, so a second click cannot start a
        // parallel switch.
        setEnabled(false);

        new Thread(() -> {
            try {
                String ping = RelationalDatabaseProvider.forType(request.databaseType)
                        .testConnectionWithCredentials(request.host, request.port, request.databaseName,
                                request.user, request.password, request.sslEnabled,
                                request.verifyServerCertificate);
                // On a failed test the worker schedules the UI reset and returns, so it never
                // reaches the confirmation.
                if (!ping.startsWith("SUCCESS|")) {
                    SwingUtilities.invokeLater(() -> {
                        if (!isDisplayable()) {
                            return;
                        }
                        setEnabled(true);
                        setCursor(Cursor.getDefaultCursor());
                        setStatus(MigrationUserMessages.connectionTestFailure(ping, request.sslEnabled), true);
                    });
                    return;
                }

                // The confirmation, the apply call and the restart all run inside this invokeLater
                // block on the event thread, because they open dialogs. Exceptions thrown here are
                // handled by the inner catch, not by the worker's outer catch.
                SwingUtilities.invokeLater(() -> {
                    if (!isDisplayable()) {
                        return;
                    }
                    int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(ServerDbClientConnectDialog.this),
                            "<html><body style='width:420px'>Cidaris mit dieser Server-Datenbank verbinden?<br><br><b>"
                                    + request.host + ":" + request.port + "/" + request.databaseName + "</b><br>Typ: "
                                    + request.databaseType.getConfigValue()
                                    + "<br><br>Es werden <b>keine Daten migriert oder gelöscht</b>. Die Anwendung startet danach neu.</body></html>",
                            "Verbindung bestätigen",
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    // Answering No or closing the prompt restores the cursor and enabled state and
                    // clears the status.
                    if (confirm != JOptionPane.YES_OPTION) {
                        setEnabled(true);
                        setCursor(Cursor.getDefaultCursor());
                        setStatus(" ", false);
                        return;
                    }

                    setStatus("Verbindung wird gespeichert …", false);
                    try {
                        ServerDbClientSwitchService.SwitchResult result =
                                ServerDbClientSwitchService.applyConnectToExistingServer(request);
                        // A failed result is shown both as a popup and in the status label, and
                        // the dialog becomes usable again.
                        if (!result.isSuccess()) {
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(ServerDbClientConnectDialog.this),
                                    result.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
                            setStatus(result.getMessage(), true);
                            setEnabled(true);
                            setCursor(Cursor.getDefaultCursor());
                            return;
                        }
                        // The owner is looked up before dispose() so the loading dialog and any
                        // later message still have a parent window.
                        Window owner = SwingUtilities.getWindowAncestor(ServerDbClientConnectDialog.this);
                        ShutdownLoadingDialog.showNow(owner);
                        dispose();
                        // By this point the switch result was successful. If the restart cannot be
                        // started, the loading dialog is hidden and the user is asked to restart
                        // by hand.
                        boolean restarted = ShutdownManager.getInstance().restartApplication();
                        if (!restarted) {
                            ShutdownLoadingDialog.hideDialog();
                            JOptionPane.showMessageDialog(owner,
                                    result.getMessage()
                                            + "\n\nDer automatische Neustart konnte nicht gestartet werden.\nBitte Cidaris manuell neu starten.",
                                    "Neustart erforderlich",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    } catch (Exception applyEx) {
                        // Covers exceptions from applyConnectToExistingServer and from the restart
                        // sequence; the dialog is re-enabled so the user can retry.
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(ServerDbClientConnectDialog.this),
                                "Verbindung konnte nicht umgestellt werden:\n" + applyEx.getMessage(), "Fehler",
                                JOptionPane.ERROR_MESSAGE);
                        setStatus(applyEx.getMessage(), true);
                        setEnabled(true);
                        setCursor(Cursor.getDefaultCursor());
                    }
                });
            } catch (Exception ex) {
                // Reached when the provider lookup or the connection test throws on the worker
                // thread; the error display moves to the event thread like the other paths.
                SwingUtilities.invokeLater(() -> {
                    if (!isDisplayable()) {
                        return;
                    }
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(ServerDbClientConnectDialog.this),
                            "Verbindung konnte nicht umgestellt werden:\n" + ex.getMessage(), "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                    setStatus(ex.getMessage(), true);
                    setEnabled(true);
                    setCursor(Cursor.getDefaultCursor());
                });
            }
        }, "server-db-connect-apply").start();
    }

    /**
     * Reads the file as plain text and finds values by string search, not with an XML parser. Only
     * fields whose elements are found are overwritten; the rest keep what the user typed.
     */
    private void importFromXml() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Server-Verbindung importieren");
        fileChooser
                .setFileFilter(new FileNameExtensionFilter("Cidaris Verbindungsdatei (*.xml)", "xml"));
        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            File file = fileChooser.getSelectedFile();
            String content = readUtf8File(file);
            // Only the substring "<cidaris-connection" is required; the rest of the structure is
            // not checked.
            if (!content.contains("<cidaris-connection")) {
                throw new IllegalArgumentException("Keine gültige Cidaris-Verbindungsdatei.");
            }

            // An absent dbType, or a value other than mysql or mariadb in any letter case, leaves
            // the server type as it was.
            String dbType = extractXmlAttribute(content, "dbType");
            if (dbType != null) {
                if ("mysql".equalsIgnoreCase(dbType)) {
                    serverTypeCombo.setSelectedItem("MySQL");
                } else if ("mariadb".equalsIgnoreCase(dbType)) {
                    serverTypeCombo.setSelectedItem("MariaDB");
                }
            }

            // The host element wins; the ip element is used only when host is missing or blank.
            String host = firstNonBlank(extractXmlElement(content, "host"), extractXmlElement(content, "ip"));
            String port = extractXmlElement(content, "port");
            String dbName = extractXmlElement(content, "dbName");
            String dbUser = extractXmlElement(content, "dbUser");
            String dbPassword = extractXmlElement(content, "dbPassword");
            String sslEnabled = extractXmlElement(content, "sslEnabled");

            // A present but empty element still sets the field to empty text. Port is the one
            // exception: it needs a non-blank value.
            if (host != null) {
                hostField.setText(host);
            }
            if (port != null && !port.isBlank()) {
                portField.setText(port);
            }
            if (dbName != null) {
                nameField.setText(dbName);
            }
            if (dbUser != null) {
                userField.setText(dbUser);
            }
            if (dbPassword != null) {
                passwordField.setText(dbPassword);
            }
            if (sslEnabled != null) {
                // Only "true", in any letter case and after trimming, selects "Ja"; every other
                // value selects "Nein". The verify combo is then updated to match.
                sslCombo.setSelectedItem("true".equalsIgnoreCase(sslEnabled.trim()) ? "Ja" : "Nein");
                updateSslVerifyEnabled();
            }

            // The values are not validated at this point; the status only prompts the user to run
            // the connection test.
            setStatus("Verbindungsdatei importiert — bitte prüfen und „Verbindung testen“.", false);
        } catch (Exception ex) {
            // Fields set before the failure keep their imported values; only the popup reports the
            // error.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Import fehlgeschlagen:\n" + ex.getMessage(), "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Decodes the file as UTF-8 line by line and joins the lines with '\n', so CRLF endings become
     * LF and the result always ends with a newline.
     */
    private static String readUtf8File(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Returns b, possibly null, when a is null or blank.
     */
    private static String firstNonBlank(String a, String b) {
        if (a != null && !a.isBlank()) {
            return a;
        }
        return b;
    }

    /**
     * Finds only the first exact "<tag>" occurrence, so an opening tag with attributes or inner
     * spaces is not matched. The inner text is trimmed before unescaping, so "<port> 3306 </port>"
     * yields "3306". A missing opening or closing tag yields null.
     */
    private static String extractXmlElement(String xml, String tagName) {
        String openTag = "<" + tagName + ">";
        String closeTag = "</" + tagName + ">";
        int start = xml.indexOf(openTag);
        if (start < 0) {
            return null;
        }
        start += openTag.length();
        int end = xml.indexOf(closeTag, start);
        if (end < 0) {
            return null;
        }
        return unescapeXml(xml.substring(start, end).trim());
    }

    /**
     * Takes the first occurrence of name="…" anywhere in the text, up to the next double quote.
     * The value is not trimmed; a missing closing quote yields null.
     */
    private static String extractXmlAttribute(String xml, String attrName) {
        String needle = attrName + "=\"";
        int idx = xml.indexOf(needle);
        if (idx < 0) {
            return null;
        }
        int start = idx + needle.length();
        int end = xml.indexOf('"', start);
        if (end < 0) {
            return null;
        }
        return unescapeXml(xml.substring(start, end));
    }

    /**
     * Replaces the five predefined XML entities, so "a &amp; b" becomes "a & b". Numeric character
     * references are left as they are.
     */
    private static String unescapeXml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
                .replace("&quot;", "\"").replace("&apos;", "'");
    }

    /**
     * Every call in this class runs on the event thread, either from a button handler or through
     * invokeLater. Errors show in red and all other messages in dark green (0, 128, 0).
     */
    private void setStatus(String message, boolean error) {
        statusLabel.setText(message != null ? message : " ");
        statusLabel.setForeground(error ? Color.RED : new Color(0, 128, 0));
    }
}
