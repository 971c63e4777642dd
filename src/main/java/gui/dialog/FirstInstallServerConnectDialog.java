/*
 * Runs a modal first-install step that points the application at an existing database, either an
 * H2 multi-user server in the LAN or a MariaDB/MySQL server. Two radio buttons switch a CardLayout
 * between two forms, and each form's fields are read into a request object for the matching
 * connect service. Test and Connect run the service calls on background threads and hand results
 * back to the event thread, which colours the status label. A successful connect sets
 * setupCompleted, disposes the dialog and asks ShutdownManager to restart the application.
 * showDialog blocks until the dialog is disposed and reports whether setup completed.
 */
package gui.dialog;

import core.Config;
import core.ShutdownManager;
import core.db.DatabaseType;
import core.db.h2.H2ClientConnectService;
import core.db.migration.MigrationUserMessages;
import core.db.migration.ServerDbClientSwitchService;
import core.db.relational.RelationalDatabaseProvider;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import util.ConfigGUIUtils;
import util.SetupDialogLayout;
import util.UIUtils;

public class FirstInstallServerConnectDialog extends JDialog {

    /**
     * Card names for the cards panel; the radio listeners pass them to cardLayout.show, so they
     * must match the names given in cards.add.
     */
    private static final String CARD_H2 = "h2";
    private static final String CARD_SERVER = "server";

    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cards = new JPanel(cardLayout);
    /**
     * Starts as a single space rather than empty text so the label keeps a line of height before
     * the first message; setStatus falls back to the same space on null.
     */
    private final JLabel statusLabel = new JLabel(" ");

    /**
     * Written only on the event thread after a successful connect, and read by showDialog once the
     * modal setVisible returns; it stays false unless a connect succeeded.
     */
    private boolean setupCompleted;

    private final JTextField h2HostField = new JTextField(24);
    /**
     * Port 9092 and user "sa" are prefilled defaults, while host, database and key start empty.
     */
    private final JTextField h2PortField = new JTextField("9092", 6);
    private final JTextField h2DbField = new JTextField(24);
    private final JTextField h2UserField = new JTextField("sa", 24);
    private final JPasswordField h2PasswordField = new JPasswordField(24);
    private final JTextField h2EncKeyField = new JTextField(24);

    /**
     * The display strings are compared literally in readServerRequest: only "MySQL" maps to
     * DatabaseType.MYSQL, and any other selection maps to MARIADB.
     */
    private final JComboBox<String> serverTypeCombo = new JComboBox<>(new String[]{"MariaDB", "MySQL"});
    private final JTextField srvHostField = new JTextField(24);
    private final JTextField srvPortField = new JTextField("3306", 6);
    private final JTextField srvNameField = new JTextField(24);
    /**
     * "Ja" and "Nein" are matched as literal strings by updateSslVerifyEnabled and
     * readServerRequest, so renaming an item changes behaviour.
     */
    private final JComboBox<String> sslCombo = new JComboBox<>(new String[]{"Nein", "Ja"});
    private final JComboBox<String> sslVerifyCombo = new JComboBox<>(new String[]{"Nein", "Ja"});
    private final JTextField srvUserField = new JTextField(24);
    private final JPasswordField srvPasswordField = new JPasswordField(24);

    /**
     * Private, so callers go through showDialog; builds the accent bar, header, type radios, card
     * forms, status label and button row from top to bottom.
     */
    private FirstInstallServerConnectDialog(JFrame parent) {
        // The true flag makes the dialog modal, which is why setVisible in showDialog does not
        // return until the dialog is disposed or hidden.
        super(parent, "Mit bestehendem Server verbinden", true);
        setSize(700, 720);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());
        getContentPane().setBackground(SetupDialogLayout.BG_COLOR);

        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(SetupDialogLayout.BG_COLOR);
        main.add(SetupDialogLayout.createAccentBar(700), BorderLayout.NORTH);

        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(SetupDialogLayout.BG_COLOR);

        content.add(SetupDialogLayout.createHeaderPanel(4, 4, "Server-Verbindung"), BorderLayout.NORTH);

        JPanel middle = new JPanel(new BorderLayout(0, 10));
        middle.setBorder(new EmptyBorder(8, 36, 8, 36));
        middle.setBackground(SetupDialogLayout.BG_COLOR);

        JRadioButton h2Radio = new JRadioButton("H2-Mehrplatz-Client (Cidaris-Server-PC im LAN)");
        h2Radio.setBackground(SetupDialogLayout.BG_COLOR);
        // CardLayout initially shows the first card added, which is the H2 card, so the
        // preselected radio and the visible form agree from the start.
        h2Radio.setSelected(true);
        JRadioButton srvRadio = new JRadioButton("Server-Datenbank (MariaDB / MySQL)");
        srvRadio.setBackground(SetupDialogLayout.BG_COLOR);
        ButtonGroup typeGroup = new ButtonGroup();
        typeGroup.add(h2Radio);
        typeGroup.add(srvRadio);
        JPanel typePanel = new JPanel();
        typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.Y_AXIS));
        typePanel.setBackground(SetupDialogLayout.BG_COLOR);
        typePanel.add(h2Radio);
        typePanel.add(srvRadio);
        middle.add(typePanel, BorderLayout.NORTH);

        cards.setBackground(SetupDialogLayout.BG_COLOR);
        cards.add(buildH2Form(), CARD_H2);
        cards.add(buildServerForm(), CARD_SERVER);
        // Anonymous JScrollPane subclass whose instance initializer removes the border and paints
        // the viewport in the dialog background colour.
        middle.add(new JScrollPane(cards) {{
            setBorder(BorderFactory.createEmptyBorder());
            getViewport().setBackground(SetupDialogLayout.BG_COLOR);
        }}, BorderLayout.CENTER);

        statusLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        statusLabel.setBorder(new EmptyBorder(8, 0, 0, 0));
        middle.add(statusLabel, BorderLayout.SOUTH);
        content.add(middle, BorderLayout.CENTER);

        h2Radio.addActionListener(e -> cardLayout.show(cards, CARD_H2));
        srvRadio.addActionListener(e -> cardLayout.show(cards, CARD_SERVER));
        sslCombo.addActionListener(e -> updateSslVerifyEnabled());
        // Called once up front because sslCombo starts on its first item "Nein", so the verify
        // combo must start disabled.
        updateSslVerifyEnabled();

        JButton btnConnect = UIUtils.createStandardAdminButton("Verbinden", 150);
        // The branch is chosen at click time from the radio state; with only two radios in the
        // group, not-H2 means the server form.
        btnConnect.addActionListener(e -> {
            if (h2Radio.isSelected()) {
                connectH2();
            } else {
                connectServerDb();
            }
        });

        JButton btnTest = UIUtils.createStandardAdminButton("Testen", 150);
        btnTest.addActionListener(e -> {
            if (h2Radio.isSelected()) {
                testH2();
            } else {
                testServerDb();
            }
        });

        JButton btnCancel = UIUtils.createStandardAdminButton("Abbrechen", 150);
        btnCancel.addActionListener(e -> confirmCancel());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 14));
        buttons.setBackground(SetupDialogLayout.BG_COLOR);
        buttons.add(btnConnect);
        buttons.add(btnTest);
        buttons.add(btnCancel);

        JPanel buttonArea = new JPanel(new BorderLayout());
        buttonArea.setBackground(SetupDialogLayout.BG_COLOR);
        buttonArea.setBorder(new EmptyBorder(6, 40, 22, 40));
        buttonArea.add(buttons, BorderLayout.CENTER);
        content.add(buttonArea, BorderLayout.SOUTH);

        main.add(content, BorderLayout.CENTER);
        add(main, BorderLayout.CENTER);

        // Without DO_NOTHING_ON_CLOSE the JDialog default would hide the window, setVisible would
        // return and showDialog would report false; here the close box instead goes through
        // confirmCancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                confirmCancel();
            }
        });
    }

    /**
     * Lays out six label and field rows with one shared GridBagConstraints that addRow mutates per
     * row.
     */
    private JPanel buildH2Form() {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(SetupDialogLayout.BG_COLOR);
        form.setBorder(new EmptyBorder(12, 0, 0, 0));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 4, 6, 8);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        int row = 0;
        addRow(form, gbc, row++, "Server-IP", h2HostField);
        addRow(form, gbc, row++, "Port", h2PortField);
        addRow(form, gbc, row++, "Datenbankname", h2DbField);
        addRow(form, gbc, row++, "Benutzer", h2UserField);
        addRow(form, gbc, row++, "Passwort", h2PasswordField);
        addRow(form, gbc, row++, "Verschlüsselungs-Key", h2EncKeyField);
        h2HostField.setToolTipText("IP des Cidaris-Server-PCs (aus „Verbindungsinfo für Clients“)");
        h2EncKeyField.setToolTipText("Key vom Server unter „Verbindungsinfo für Clients“");
        applySizes(h2HostField, h2PortField, h2DbField, h2UserField, h2PasswordField, h2EncKeyField);
        // After the six rows row equals 6, so the glue takes the next row, spans both columns and,
        // with weighty 1, absorbs spare height to keep the fields at the top.
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.gridwidth = 2;
        gbc.weighty = 1;
        form.add(Box.createVerticalGlue(), gbc);
        return form;
    }

    /**
     * Same grid as the H2 form but with eight rows and no trailing glue.
     */
    private JPanel buildServerForm() {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(SetupDialogLayout.BG_COLOR);
        form.setBorder(new EmptyBorder(12, 0, 0, 0));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 4, 6, 8);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        int row = 0;
        addRow(form, gbc, row++, "Server-Typ", serverTypeCombo);
        addRow(form, gbc, row++, "Host", srvHostField);
        addRow(form, gbc, row++, "Port", srvPortField);
        addRow(form, gbc, row++, "Datenbank", srvNameField);
        addRow(form, gbc, row++, "TLS/SSL", sslCombo);
        addRow(form, gbc, row++, "Zertifikat prüfen", sslVerifyCombo);
        addRow(form, gbc, row++, "Benutzer", srvUserField);
        addRow(form, gbc, row++, "Passwort", srvPasswordField);
        applySizes(serverTypeCombo, srvHostField, srvPortField, srvNameField, sslCombo, sslVerifyCombo,
                srvUserField, srvPasswordField);
        return form;
    }

    /**
     * Places the label in column 0 with weightx 0 and the field in column 1 with weightx 1, so
     * extra width goes only to the fields; a colon is appended to each label.
     */
    private static void addRow(JPanel form, GridBagConstraints gbc, int row, String label, Component field) {
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        form.add(ConfigGUIUtils.createConfigEntryLabel(label + ":"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        form.add(field, gbc);
    }

    private static void applySizes(Component... components) {
        for (Component c : components) {
            ConfigGUIUtils.applyConfigInputSize(c);
        }
    }

    /**
     * Keeps the verify combo in step with TLS: it is enabled only while TLS is "Ja", and switching
     * TLS to "Nein" resets it to "Nein".
     */
    private void updateSslVerifyEnabled() {
        boolean ssl = "Ja".equals(sslCombo.getSelectedItem());
        sslVerifyCombo.setEnabled(ssl);
        if (!ssl) {
            sslVerifyCombo.setSelectedItem("Nein");
        }
    }

    /**
     * Unlike readServerRequest, nothing is checked here: text fields are trimmed, the port stays a
     * string and the password is taken verbatim.
     */
    private H2ClientConnectService.ConnectRequest readH2Request() {
        H2ClientConnectService.ConnectRequest req = new H2ClientConnectService.ConnectRequest();
        req.host = h2HostField.getText().trim();
        req.port = h2PortField.getText().trim();
        req.databaseName = h2DbField.getText().trim();
        req.user = h2UserField.getText().trim();
        req.password = new String(h2PasswordField.getPassword());
        req.encryptionKey = h2EncKeyField.getText().trim();
        return req;
    }

    /**
     * Returns null after showing a red status when a required field is empty or the port is not an
     * integer, so every caller must check for null before use.
     */
    private ServerDbClientSwitchService.ConnectRequest readServerRequest() {
        String host = srvHostField.getText().trim();
        String portText = srvPortField.getText().trim();
        String name = srvNameField.getText().trim();
        String user = srvUserField.getText().trim();
        // The password is not trimmed, so surrounding spaces are kept; only a zero-length password
        // fails the required-field check.
        String password = new String(srvPasswordField.getPassword());
        if (host.isEmpty() || portText.isEmpty() || name.isEmpty() || user.isEmpty() || password.isEmpty()) {
            setStatus("Host, Port, Datenbank, Benutzer und Passwort sind Pflichtfelder.", true);
            return null;
        }
        int port;
        try {
            // For example "3306" parses to 3306, while "33o6" throws and yields the "Port muss
            // eine Zahl sein." status.
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            setStatus("Port muss eine Zahl sein.", true);
            return null;
        }
        ServerDbClientSwitchService.ConnectRequest request = new ServerDbClientSwitchService.ConnectRequest();
        request.databaseType = "MySQL".equals(serverTypeCombo.getSelectedItem())
                ? DatabaseType.MYSQL : DatabaseType.MARIADB;
        request.host = host;
        request.port = port;
        request.databaseName = name;
        request.user = user;
        request.password = password;
        request.sslEnabled = "Ja".equals(sslCombo.getSelectedItem());
        // Certificate verification is forced off whenever TLS is off, whatever the verify combo
        // shows.
        request.verifyServerCertificate = request.sslEnabled && "Ja".equals(sslVerifyCombo.getSelectedItem());
        return request;
    }

    /**
     * Reads the form on the event thread, then a worker runs testConnection and, only if that
     * succeeds, verifyEigenbetriebPresent, whose result replaces the first one. The dialog stays
     * enabled during a test, unlike during connect.
     */
    private void testH2() {
        H2ClientConnectService.ConnectRequest req = readH2Request();
        setStatus("Verbindung wird geprüft …", false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new Thread(() -> {
            H2ClientConnectService.Result result = H2ClientConnectService.testConnection(req);
            if (result.isSuccess()) {
                result = H2ClientConnectService.verifyEigenbetriebPresent(req);
            }
            // Copies the result into an effectively final variable because result is reassigned
            // above and the lambda cannot capture it.
            H2ClientConnectService.Result finalResult = result;
            SwingUtilities.invokeLater(() -> {
                // Once the dialog has been disposed it is no longer displayable, and the callback
                // leaves it untouched.
                if (!isDisplayable()) {
                    return;
                }
                setCursor(Cursor.getDefaultCursor());
                setStatus(finalResult.getMessage(), !finalResult.isSuccess());
            });
        }, "first-install-h2-test").start();
    }

    /**
     * Validates first, and an invalid form returns before any thread starts. Success is recognised
     * only by the "SUCCESS|" prefix of the provider's reply; any other reply is passed with the
     * TLS flag to MigrationUserMessages for the user-facing text.
     */
    private void testServerDb() {
        ServerDbClientSwitchService.ConnectRequest request = readServerRequest();
        if (request == null) {
            return;
        }
        setStatus("Verbindung wird geprüft …", false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new Thread(() -> {
            String ping = RelationalDatabaseProvider.forType(request.databaseType).testConnectionWithCredentials(
                    request.host, request.port, request.databaseName,
                    request.user, request.password, request.sslEnabled,
                    request.verifyServerCertificate);
            SwingUtilities.invokeLater(() -> {
                if (!isDisplayable()) {
                    return;
                }
                setCursor(Cursor.getDefaultCursor());
                if (ping.startsWith("SUCCESS|")) {
                    setStatus("Verbindung erfolgreich.", false);
                } else {
                    setStatus(MigrationUserMessages.connectionTestFailure(ping, request.sslEnabled), true);
                }
            });
        }, "first-install-srv-test").start();
    }

    /**
     * Disables the whole dialog so no second click can start another connect while
     * persistClientConnection runs on the worker thread; only the failure path re-enables it.
     */
    private void connectH2() {
        H2ClientConnectService.ConnectRequest req = readH2Request();
        setEnabled(false);
        setStatus("Verbindung wird geprüft und gespeichert …", false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new Thread(() -> {
            H2ClientConnectService.Result result = H2ClientConnectService.persistClientConnection(req, true);
            SwingUtilities.invokeLater(() -> {
                if (!isDisplayable()) {
                    return;
                }
                setCursor(Cursor.getDefaultCursor());
                if (!result.isSuccess()) {
                    setEnabled(true);
                    setStatus(result.getMessage(), true);
                    // A failure is shown twice, in the status label and in a modal error box,
                    // after which the user can edit the form and retry.
                    JOptionPane.showMessageDialog(this, result.getMessage(),
                            "Verbindung fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Set before dispose so the flag is already true when the modal setVisible in
                // showDialog returns.
                setupCompleted = true;
                JOptionPane.showMessageDialog(this, result.getMessage()
                                + "\n\nCidaris startet neu und verbindet sich mit dem Server.",
                        "Verbindung gespeichert", JOptionPane.INFORMATION_MESSAGE);
                // The owner is captured before dispose so the manual-restart notice still has a
                // parent frame after this dialog is gone.
                Window owner = getOwner();
                dispose();
                // A false return from restartApplication means no restart happened, so the user is
                // asked to restart by hand.
                if (!ShutdownManager.getInstance().restartApplication()) {
                    JOptionPane.showMessageDialog(owner, "Bitte Cidaris manuell neu starten.", "Neustart erforderlich",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }, "first-install-h2-connect").start();
    }

    /**
     * Follows the same disable, worker, callback and restart flow as connectH2, but returns early
     * on invalid input and shows the service's success message without the appended restart note.
     */
    private void connectServerDb() {
        ServerDbClientSwitchService.ConnectRequest request = readServerRequest();
        if (request == null) {
            return;
        }
        setEnabled(false);
        setStatus("Verbindung wird geprüft und gespeichert …", false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new Thread(() -> {
            ServerDbClientSwitchService.SwitchResult result =
                    ServerDbClientSwitchService.applyConnectToExistingServer(request, true);
            SwingUtilities.invokeLater(() -> {
                if (!isDisplayable()) {
                    return;
                }
                setCursor(Cursor.getDefaultCursor());
                if (!result.isSuccess()) {
                    setEnabled(true);
                    setStatus(result.getMessage(), true);
                    JOptionPane.showMessageDialog(this, result.getMessage(),
                            "Verbindung fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                setupCompleted = true;
                JOptionPane.showMessageDialog(this, result.getMessage(),
                        "Verbindung gespeichert", JOptionPane.INFORMATION_MESSAGE);
                Window owner = getOwner();
                dispose();
                if (!ShutdownManager.getInstance().restartApplication()) {
                    JOptionPane.showMessageDialog(owner, "Bitte Cidaris manuell neu starten.", "Neustart erforderlich",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }, "first-install-srv-connect").start();
    }

    /**
     * Only YES shuts the application down; NO or closing the confirmation box leaves this dialog
     * open with its state unchanged.
     */
    private void confirmCancel() {
        int choice = JOptionPane.showConfirmDialog(
                this,
                "Möchten Sie die Installation wirklich abbrechen?",
                "Installation abbrechen",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (choice == JOptionPane.YES_OPTION) {
            ShutdownManager.getInstance().shutdown();
        }
    }

    private void setStatus(String message, boolean error) {
        statusLabel.setText(message != null ? message : " ");
        // Errors are shown in red and all other messages in a dark green of RGB 0,128,0.
        statusLabel.setForeground(error ? Color.RED : new Color(0, 128, 0));
    }

    /**
     * Blocks until the modal dialog is disposed and returns true only after a connect succeeded.
     */
    public static boolean showDialog(JFrame parent) {
        FirstInstallServerConnectDialog dialog = new FirstInstallServerConnectDialog(parent);
        dialog.setVisible(true);
        return dialog.setupCompleted;
    }
}
